/*
 * Holds a rectangle within a frame in normalized coordinates, where 0 and 1 are the frame's edges,
 * and rejects any rectangle that leaves the unit square. Instances are immutable, and equality and
 * hashing compare all four values through Float.compare and Float.hashCode.
 */
package app.video;

public final class AlphaVideoRegion {

    /**
     * Covers the whole frame, from the top-left corner with full width and height.
     */
    public static final AlphaVideoRegion FULL = new AlphaVideoRegion(0.0f, 0.0f, 1.0f, 1.0f);

    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public AlphaVideoRegion(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Each check is a negated comparison, so NaN, for which every comparison is false, is
        // rejected too.
        if (!(0.0f <= left) || !(left <= 1.0f)) {
            throw new IllegalArgumentException("left must be within [0, 1]");
        }
        if (!(0.0f <= top) || !(top <= 1.0f)) {
            throw new IllegalArgumentException("top must be within [0, 1]");
        }
        // Width must be positive and must end inside the frame; for example, left 0.5 with width
        // 0.6 reaches 1.1 and throws.
        if (!(width > 0.0f) || !(left + width <= 1.0f)) {
            throw new IllegalArgumentException("width must stay within [0, 1]");
        }
        if (!(height > 0.0f) || !(top + height <= 1.0f)) {
            throw new IllegalArgumentException("height must stay within [0, 1]");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlphaVideoRegion)) {
            return false;
        }
        AlphaVideoRegion that = (AlphaVideoRegion) other;
        if (Float.compare(left, that.left) != 0) {
            return false;
        }
        if (Float.compare(top, that.top) != 0) {
            return false;
        }
        if (Float.compare(width, that.width) != 0) {
            return false;
        }
        return Float.compare(height, that.height) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(left);
        result = 31 * result + Float.hashCode(top);
        result = 31 * result + Float.hashCode(width);
        return 31 * result + Float.hashCode(height);
    }

    @Override
    public final String toString() {
        return "AlphaVideoRegion(left=" + left + ", top=" + top + ", width=" + width + ", height=" + height + ')';
    }
}
