/*
 * Runs texture-surface work for the view. A what of 0 sets up EGL on the given SurfaceTexture at
 * the given size; any other value passes a size change to the renderer. Both do nothing once the
 * view is stopped.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class SurfaceTextureTask implements Runnable {

    public final int what;

    public final SplashVideoView view;

    public final SurfaceTexture texture;

    public final int width;

    public final int height;

    public SurfaceTextureTask(SplashVideoView view, SurfaceTexture texture, int width, int height, int what) {
        this.what = what;
        this.view = view;
        this.texture = texture;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        switch (what) {
            case 0: {
                if (!view.stopped) {
                    Object result;
                    try {
                        view.initEgl(texture, width, height);
                        result = Unit.INSTANCE;
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    // Any Throwable from initEgl is caught and reported with what -1 and the
                    // current eglGetError as extra.
                    Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (e != null) {
                        view.reportError(-1, EGL14.eglGetError(), e);
                    }
                }
                return;
            }
            default: {
                // The identity check drops a size change meant for a texture that is no longer the
                // view's current one.
                if (!view.stopped && view.surfaceTexture == texture) {
                    view.renderer.onSurfaceChanged(null, width, height);
                }
                return;
            }
        }
    }
}
