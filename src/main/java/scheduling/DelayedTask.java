/*
 * Runs view work after a delay. For what 11 it hides the placeholder, unless the view has stopped
 * by the time the task fires. A null sink is skipped, and any other what does nothing.
 */
package scheduling;

import app.ui.SurfaceSink;
import app.video.SplashVideoView;

/**
 * Work the view posts with a delay. what 11 is the hide task: the sink hides its placeholder.
 */
public final class DelayedTask implements Runnable {

    public final int what;

    public final SplashVideoView view;

    public DelayedTask(int what, SplashVideoView view) {
        this.what = what;
        this.view = view;
    }

    @Override
    public final void run() {
        if (what == 11 && !view.stopped) {
            SurfaceSink surfaceGate = view.surfaceGate;
            if (surfaceGate != null) {
                surfaceGate.hidePlaceholder();
            }
        }
    }
}
