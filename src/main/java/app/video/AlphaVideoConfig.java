/*
 * Describes how a video frame splits into a colour (RGB) region and an optional alpha region, plus
 * the alpha, denoise, preview and luma-key settings applied with them. The full constructor stores
 * every value and then checks it. The four alpha and denoise values must lie in [0, 1], and
 * PACKED_ALPHA needs an alpha region. The mask constructor fills the other settings with defaults
 * and can swap in the full-frame RGB region or drop the alpha region. equals, hashCode and
 * toString cover all fourteen fields, so instances behave as values.
 */
package app.video;

import app.util.HashCodes;

import kotlin.jvm.internal.Intrinsics;

public final class AlphaVideoConfig {
    /**
     * Shared preset that uses PACKED_ALPHA with the two given regions and default settings.
     */
    public static final AlphaVideoConfig TOP_BOTTOM;
    public final AlphaMode mode;
    public final AlphaVideoRegion rgbRegion;
    public final AlphaVideoRegion alphaRegion;
    public final boolean alphaInverted;
    public final boolean rgbPremultiplied;
    public final boolean alphaSampleNearest;
    /**
     * alphaThreshold, alphaFeather and both denoise thresholds are checked in the constructor to
     * lie in [0, 1] inclusive.
     */
    public final float alphaThreshold;
    public final float alphaFeather;
    public final boolean alphaDenoise;
    public final float alphaDenoiseThreshold;
    public final float alphaDenoiseSupportThreshold;
    public final PreviewMode previewMode;
    /**
     * The constructor does not range-check lumaThreshold or lumaFeather. The mask constructor sets
     * them to 0.08 and 0.12.
     */
    public final float lumaThreshold;
    public final float lumaFeather;

    static {
        new AlphaVideoConfig(AlphaMode.PACKED_ALPHA, new AlphaVideoRegion(0.0F, 0.0F, 0.5F, 1.0F),
                new AlphaVideoRegion(0.5F, 0.0F, 0.5F, 1.0F), 16376);
        // The mask 16376 has neither the 2 bit nor the 4 bit set, so both regions passed here are
        // kept as given.
        TOP_BOTTOM = new AlphaVideoConfig(AlphaMode.PACKED_ALPHA, new AlphaVideoRegion(0.0F, 0.0F, 1.0F, 0.5F),
                new AlphaVideoRegion(0.0F, 0.5F, 1.0F, 0.5F), 16376);
        new AlphaVideoConfig(AlphaMode.LUMA_KEY, null, null, 4094);
        new AlphaVideoConfig(AlphaMode.RAW, null, null, 16382);
    }

    // Bit 2 of mask selects the full-frame RGB region, bit 4 drops the alpha region
    public AlphaVideoConfig(AlphaMode mode, AlphaVideoRegion rgbRegion, AlphaVideoRegion alphaRegion, int mask) {
        // Every setting except the regions gets a default: the three flags and denoise off,
        // thresholds and feather 0, PreviewMode.NONE, luma 0.08 and 0.12. For example, mask 16382
        // has both the 2 and 4 bits set, which gives rgbRegion = FULL and alphaRegion = null.
        this(mode, (mask & 2) != 0 ? AlphaVideoRegion.FULL : rgbRegion, (mask & 4) != 0 ? null : alphaRegion, false,
                false, false, 0.0F, 0.0F, false, 0.0F, 0.0F, PreviewMode.NONE, 0.08F, 0.12F);
    }

    public AlphaVideoConfig(AlphaMode mode, AlphaVideoRegion rgbRegion, AlphaVideoRegion alphaRegion,
            boolean alphaInverted, boolean rgbPremultiplied, boolean alphaSampleNearest, float alphaThreshold,
            float alphaFeather, boolean alphaDenoise, float alphaDenoiseThreshold, float alphaDenoiseSupportThreshold,
            PreviewMode previewMode, float lumaThreshold, float lumaFeather) {
        this.mode = mode;
        this.rgbRegion = rgbRegion;
        this.alphaRegion = alphaRegion;
        this.alphaInverted = alphaInverted;
        this.rgbPremultiplied = rgbPremultiplied;
        this.alphaSampleNearest = alphaSampleNearest;
        this.alphaThreshold = alphaThreshold;
        this.alphaFeather = alphaFeather;
        this.alphaDenoise = alphaDenoise;
        this.alphaDenoiseThreshold = alphaDenoiseThreshold;
        this.alphaDenoiseSupportThreshold = alphaDenoiseSupportThreshold;
        this.previewMode = previewMode;
        this.lumaThreshold = lumaThreshold;
        this.lumaFeather = lumaFeather;
        // Each check is written as the negation of an in-range test. NaN fails both comparisons,
        // so NaN is rejected along with out-of-range values, always with IllegalArgumentException.
        if (!(0.0F <= alphaThreshold) || !(alphaThreshold <= 1.0F)) {
            throw new IllegalArgumentException("alphaThreshold must be within [0, 1]");
        }
        if (!(0.0F <= alphaFeather) || !(alphaFeather <= 1.0F)) {
            throw new IllegalArgumentException("alphaFeather must be within [0, 1]");
        }
        if (!(0.0F <= alphaDenoiseThreshold) || !(alphaDenoiseThreshold <= 1.0F)) {
            throw new IllegalArgumentException("alphaDenoiseThreshold must be within [0, 1]");
        }
        if (!(0.0F <= alphaDenoiseSupportThreshold) || !(alphaDenoiseSupportThreshold <= 1.0F)) {
            throw new IllegalArgumentException("alphaDenoiseSupportThreshold must be within [0, 1]");
        }
        // Only PACKED_ALPHA demands an alpha region. The other modes accept null for it.
        if (mode == AlphaMode.PACKED_ALPHA) {
            if (alphaRegion == null) {
                throw new IllegalArgumentException("alphaRegion is required for packed alpha video");
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlphaVideoConfig)) {
            return false;
        }
        AlphaVideoConfig config = (AlphaVideoConfig) other;
        if (mode != config.mode) {
            return false;
        }
        // areEqual accepts null on either side and otherwise defers to AlphaVideoRegion.equals.
        if (!Intrinsics.areEqual(rgbRegion, config.rgbRegion)) {
            return false;
        }
        if (!Intrinsics.areEqual(alphaRegion, config.alphaRegion)) {
            return false;
        }
        if (alphaInverted != config.alphaInverted) {
            return false;
        }
        if (rgbPremultiplied != config.rgbPremultiplied) {
            return false;
        }
        if (alphaSampleNearest != config.alphaSampleNearest) {
            return false;
        }
        // Float.compare counts NaN as equal to itself and treats 0.0 and -0.0 as different. The
        // hashCode below follows the same rules, so it stays consistent with equals.
        if (Float.compare(alphaThreshold, config.alphaThreshold) != 0) {
            return false;
        }
        if (Float.compare(alphaFeather, config.alphaFeather) != 0) {
            return false;
        }
        if (alphaDenoise != config.alphaDenoise) {
            return false;
        }
        if (Float.compare(alphaDenoiseThreshold, config.alphaDenoiseThreshold) != 0) {
            return false;
        }
        if (Float.compare(alphaDenoiseSupportThreshold, config.alphaDenoiseSupportThreshold) != 0) {
            return false;
        }
        if (previewMode != config.previewMode) {
            return false;
        }
        if (Float.compare(lumaThreshold, config.lumaThreshold) != 0) {
            return false;
        }
        return Float.compare(lumaFeather, config.lumaFeather) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order that equals compares them, passing 31 as the
        // multiplier to each HashCodes helper. A null alphaRegion contributes 0.
        int modeHash = mode.hashCode() * 31;
        int rgbHash = (rgbRegion.hashCode() + modeHash) * 31;
        AlphaVideoRegion alphaRegion = this.alphaRegion;
        int flagsHash = HashCodes.mixBoolean(HashCodes.mixBoolean(HashCodes.mixBoolean(
                (rgbHash + (alphaRegion == null ? 0 : alphaRegion.hashCode())) * 31, 31, alphaInverted), 31,
                rgbPremultiplied), 31, alphaSampleNearest);
        int thresholdHash = HashCodes.mixFloat(alphaThreshold, flagsHash, 31);
        int denoiseHash = HashCodes.mixBoolean(HashCodes.mixFloat(alphaFeather, thresholdHash, 31), 31, alphaDenoise);
        int denoiseThresholdHash = HashCodes.mixFloat(alphaDenoiseThreshold, denoiseHash, 31);
        int supportHash = HashCodes.mixFloat(alphaDenoiseSupportThreshold, denoiseThresholdHash, 31);
        int previewHash = (previewMode.hashCode() + supportHash) * 31;
        int lumaHash = HashCodes.mixFloat(lumaThreshold, previewHash, 31);
        // The last field is added without a further multiply, which ends the chain.
        return Float.hashCode(lumaFeather) + lumaHash;
    }

    @Override
    public final String toString() {
        return "AlphaVideoConfig(mode=" + mode + ", rgbRegion=" + rgbRegion + ", alphaRegion=" + alphaRegion
                + ", alphaInverted=" + alphaInverted + ", rgbPremultiplied=" + rgbPremultiplied
                + ", alphaSampleNearest=" + alphaSampleNearest + ", alphaThreshold=" + alphaThreshold
                + ", alphaFeather=" + alphaFeather + ", alphaDenoise=" + alphaDenoise + ", alphaDenoiseThreshold="
                + alphaDenoiseThreshold + ", alphaDenoiseSupportThreshold=" + alphaDenoiseSupportThreshold
                + ", previewMode=" + previewMode + ", lumaThreshold=" + lumaThreshold + ", lumaFeather=" + lumaFeather
                + ")";
    }
}
