/*
 * Checks AlphaVideoConfig and AlphaVideoRegion in four areas: the top-bottom preset's regions, how
 * the int constructor's last argument picks regions, range checks on regions and tuning values,
 * and agreement of equals with hashCode. tuned builds packed-alpha configs on full regions that
 * differ only in alpha threshold and luma feather.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AlphaVideoConfigTest {

    /**
     * Every argument except the two parameters is fixed, so equality results depend only on those
     * two fields.
     */
    private static AlphaVideoConfig tuned(float alphaThreshold, float lumaFeather) {
        return new AlphaVideoConfig(AlphaMode.PACKED_ALPHA, AlphaVideoRegion.FULL, AlphaVideoRegion.FULL, false, false,
                false, alphaThreshold, 0.0F, false, 0.0F, 0.0F, PreviewMode.NONE, 0.08F, lumaFeather);
    }

    @Test
    public void topBottomPacksColourOverAlpha() {
        AlphaVideoConfig config = AlphaVideoConfig.TOP_BOTTOM;
        assertEquals(AlphaMode.PACKED_ALPHA, config.mode);
        assertEquals(new AlphaVideoRegion(0.0F, 0.0F, 1.0F, 0.5F), config.rgbRegion);
        assertEquals(new AlphaVideoRegion(0.0F, 0.5F, 1.0F, 0.5F), config.alphaRegion);
    }

    @Test
    public void maskSelectsFullColourRegionAndDropsAlphaRegion() {
        AlphaVideoRegion half = new AlphaVideoRegion(0.0F, 0.0F, 0.5F, 1.0F);
        // The asserts require three things: with 2 the colour region becomes FULL and the given
        // alpha region is kept; with 4 a luma-key config drops its alpha region; and a
        // packed-alpha config with 4 is rejected.
        AlphaVideoConfig full = new AlphaVideoConfig(AlphaMode.PACKED_ALPHA, half, half, 2);
        assertEquals(AlphaVideoRegion.FULL, full.rgbRegion);
        assertEquals(half, full.alphaRegion);
        assertNull(new AlphaVideoConfig(AlphaMode.LUMA_KEY, half, half, 4).alphaRegion);
        assertThrows(IllegalArgumentException.class, () -> new AlphaVideoConfig(AlphaMode.PACKED_ALPHA, half, half, 4));
    }

    @Test
    public void rangesAreChecked() {
        // Each region breaks a rule: left plus width reaches 1.1, the top is NaN, or the height is
        // zero.
        assertThrows(IllegalArgumentException.class, () -> new AlphaVideoRegion(0.5F, 0.0F, 0.6F, 1.0F));
        assertThrows(IllegalArgumentException.class, () -> new AlphaVideoRegion(0.0F, Float.NaN, 1.0F, 1.0F));
        assertThrows(IllegalArgumentException.class, () -> new AlphaVideoRegion(0.0F, 0.0F, 1.0F, 0.0F));
        // Alpha thresholds of 1.5 and NaN must both be rejected.
        assertThrows(IllegalArgumentException.class, () -> tuned(1.5F, 0.12F));
        assertThrows(IllegalArgumentException.class, () -> tuned(Float.NaN, 0.12F));
        // A config whose tuning arguments include -0.1 must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new AlphaVideoConfig(AlphaMode.RAW, AlphaVideoRegion.FULL,
                null, false, false, false, 0.0F, 0.0F, true, 0.5F, -0.1F, PreviewMode.NONE, 0.08F, 0.12F));
    }

    @Test
    public void equalsAndHashCodeAgree() {
        assertEquals(tuned(0.1F, 0.12F), tuned(0.1F, 0.12F));
        assertEquals(tuned(0.1F, 0.12F).hashCode(), tuned(0.1F, 0.12F).hashCode());
        assertNotEquals(tuned(0.1F, 0.12F), tuned(0.2F, 0.12F));
        assertNotEquals(tuned(0.1F, 0.12F), tuned(0.1F, 0.13F));
        // Differing thresholds must also give differing hash codes, which is a stronger check than
        // equals requires.
        assertNotEquals(tuned(0.1F, 0.12F).hashCode(), tuned(0.2F, 0.12F).hashCode());
    }
}
