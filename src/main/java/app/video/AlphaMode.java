/*
 * Selects the alpha source that FrameRenderer builds its fragment shader around.
 */
package app.video;

/**
 * Where alpha comes from: a packed region of the frame, the colour's luminance, or nowhere (opaque).
 */
public enum AlphaMode {
    PACKED_ALPHA,
    LUMA_KEY,
    RAW
}
