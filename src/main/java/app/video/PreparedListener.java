package app.video;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Marks the player prepared. Playback starts at once only if the view is already running.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final SplashVideoView view;

    public PreparedListener(SplashVideoView view) {
        this.view = view;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        if (!view.stopped) {
            try {
                Log.d(view.logTag, "onPrepared duration=" + mp.getDuration());
                view.prepared = true;
                if (view.running) {
                    view.startPlayback();
                }
            } catch (Exception e) {
                // Failures during start are reported with what -1 and extra 0.
                view.reportError(-1, 0, e);
            }
        }
    }
}
