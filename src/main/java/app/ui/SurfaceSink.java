/*
 * Tells the host when playback starts and when its placeholder image can be hidden.
 */
package app.ui;

/**
 * Handed in by the host, which shows a still image under the video until frames arrive. Called on
 * the main thread.
 */
public interface SurfaceSink {
    void onPlaybackStarted();

    void hidePlaceholder();
}
