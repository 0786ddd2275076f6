/*
 * Sends MediaPlayer errors to the view's reportError with the what and extra codes. Returning true
 * marks them handled, so MediaPlayer does not go on to call the completion listener.
 */
package app.video;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final SplashVideoView view;

    public ErrorListener(SplashVideoView view) {
        this.view = view;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        view.reportError(what, extra, null);
        return true;
    }
}
