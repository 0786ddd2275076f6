/*
 * Lets the host hear that playback has reached its end.
 */
package app.common;

/**
 * Handed in by the host. Called on the main thread.
 */
public interface PlaybackEvents {
    void onPlaybackCompleted();
}
