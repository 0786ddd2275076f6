/*
 * Each branch runs on whichever handler posted the task and does nothing once the view is stopped.
 * VideoSizeListener posts what 1 to the GL handler and what 2 to the main handler.
 */
package app.video;

import app.common.PlaybackSource;
import logging.PlaybackLogger;

/**
 * x and y carry the video width and height, or for what 0 the failure's what and extra. what picks
 * the target: logger, renderer or playback listener.
 */
public final class SizeChangeTask implements Runnable {

    public final int what;

    public final SplashVideoView view;

    public final int x;

    public final int y;

    public SizeChangeTask(SplashVideoView view, int x, int y, int what) {
        this.what = what;
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        int width = x;
        int height = y;
        switch (what) {
            case 0:
                if (!view.stopped) {
                    PlaybackLogger logger = view.logger;
                    if (logger != null) {
                        // The two values go through unchanged as the two arguments of
                        // onStateChanged.
                        logger.onStateChanged(x, y);
                    }
                }
                return;
            case 1:
                if (!view.stopped) {
                    FrameRenderer frameRenderer = view.renderer;
                    // Both dimensions are written before updateGeometry is called.
                    frameRenderer.videoWidth = width;
                    frameRenderer.videoHeight = height;
                    frameRenderer.updateGeometry();
                }
                return;
            default:
                if (!view.stopped) {
                    PlaybackSource playbackListener = view.playbackListener;
                    if (playbackListener != null) {
                        // Skipped when no playback listener is set.
                        playbackListener.onVideoSizeChanged(width, height);
                    }
                }
                return;
        }
    }
}
