/*
 * Lets the host record a playback failure as its what and extra codes.
 */
package logging;

/**
 * Handed in by the host. Told of the first playback failure, on the main thread.
 */
public interface PlaybackLogger {
    void onStateChanged(int what, int extra);
}
