/*
 * Sends each video size change out twice: to the GL handler to resize the renderer (SizeChangeTask
 * what 1) and to the main handler for the playback listener (what 2).
 */
package app.video;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final SplashVideoView view;

    public VideoSizeListener(SplashVideoView view) {
        this.view = view;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        view.glHandler.post(new SizeChangeTask(view, width, height, 1));
        view.mainHandler.post(new SizeChangeTask(view, width, height, 2));
    }
}
