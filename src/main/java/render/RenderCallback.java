/*
 * Forwards the renderer's Surface to the media thread. For what 1 it posts a ViewTask 3, so the
 * player's setSurface runs there rather than on the GL thread. Any other what does nothing.
 */
package render;

import android.view.Surface;

import app.video.SplashVideoView;
import tasks.ViewTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Renderer callback with an argument. what 1 receives the renderer's Surface and hands it to the
 * player on the media thread.
 */
public final class RenderCallback implements Function1<Object, Object> {

    public final SplashVideoView view;

    public final int what;

    public RenderCallback(SplashVideoView view, int what) {
        this.view = view;
        this.what = what;
    }

    @Override
    public final Object invoke(Object arg) {
        if (what == 1) {
            view.mediaHandler.post(new ViewTask(3, view, (Surface) arg));
        }
        return Unit.INSTANCE;
    }
}
