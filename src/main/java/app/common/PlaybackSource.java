/*
 * Lets the host learn the decoded video's width and height as they change.
 */
package app.common;

/**
 * Handed in by the host. Called on the main thread.
 */
public interface PlaybackSource {
    void onVideoSizeChanged(int width, int height);
}
