/*
 * Hands MediaPlayer completion over to the view's main handler as PlayerTask action 5. That action
 * notifies the event listener unless the view is stopped.
 */
package app.video;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final SplashVideoView view;

    public CompletionListener(SplashVideoView view) {
        this.view = view;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        view.mainHandler.post(new PlayerTask(view, 5));
    }
}
