/*
 * Lists preview choices; only the normal composed output is defined.
 */
package app.video;

/**
 * Debug preview of the alpha pass. NONE shows the composed video.
 */
public enum PreviewMode {
    NONE
}
