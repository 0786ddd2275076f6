/*
 * Runs a deferred release: what 2 releases the SurfaceTexture it holds, and any other what does
 * nothing.
 */
package cleanup;

import android.graphics.SurfaceTexture;

/**
 * Releases a target off the GL thread. what 2 releases a SurfaceTexture.
 */
public final class ReleaseTask implements Runnable {

    public final int what;

    public final Object target;

    public ReleaseTask(int what, Object target) {
        this.what = what;
        this.target = target;
    }

    @Override
    public final void run() {
        if (what == 2) {
            ((SurfaceTexture) target).release();
        }
    }
}
