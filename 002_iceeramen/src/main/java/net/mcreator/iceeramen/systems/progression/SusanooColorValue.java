/*
 * Wraps a packed 24-bit RGB value in 000000 to FFFFFF, built from a raw int, from random HSB
 * values, or by parsing black, white or a hex string. Random and parsed hex colors get saturation
 * of at least 0.735 and brightness of at least 0.890. isVibrantPackedRgb checks the lower 0.72 and
 * 0.88 with a small tolerance, which leaves room for rounding to 8-bit channels. Equality, hashing
 * and the hex string all come from the packed int.
 */
package net.mcreator.iceeramen.systems.progression;

import java.awt.Color;
import java.util.Locale;
import java.util.Random;

/** Packed 24-bit Susanoo color; explicit values are black, white, or hex raised to a vibrant hue. */
public final class SusanooColorValue {
    public static final int BLACK_RGB = 0x000000;
    public static final int WHITE_RGB = 0xFFFFFF;
    public static final float MIN_SATURATION = 0.72F;
    public static final float MIN_BRIGHTNESS = 0.88F;
    public static final float VIBRANT_QUANTIZATION_TOLERANCE = 0.0001F;
    public static final float MIN_DEFINED_HUE_SATURATION = 0.1F;

    private static final float ENCODED_MIN_SATURATION = 0.735F;
    private static final float ENCODED_MIN_BRIGHTNESS = 0.890F;

    private final int packedRgb;

    /**
     * Rejects negative ints and anything above 0xFFFFFF, so callers that convert from
     * Color.HSBtoRGB must clear its alpha byte first.
     */
    private SusanooColorValue(int packedRgb) {
        if (packedRgb < BLACK_RGB || packedRgb > WHITE_RGB)
            throw new IllegalArgumentException(
                    "Susanoo RGB must be between 000000 and FFFFFF: " + packedRgb + ".");
        this.packedRgb = packedRgb;
    }

    public static SusanooColorValue ofPackedRgb(int packedRgb) {
        return new SusanooColorValue(packedRgb);
    }

    public static SusanooColorValue randomVibrant(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Random Susanoo color generation requires a random source.");
        float hue = random.nextFloat();
        // Hue is uniform over [0,1), while saturation and brightness are drawn between their
        // encode floors and 1.
        float saturation = ENCODED_MIN_SATURATION + random.nextFloat() * (1F - ENCODED_MIN_SATURATION);
        float brightness = ENCODED_MIN_BRIGHTNESS + random.nextFloat() * (1F - ENCODED_MIN_BRIGHTNESS);
        // HSBtoRGB sets the alpha byte to 0xFF; the mask clears it so the constructor's range
        // check passes.
        return ofPackedRgb(Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF);
    }

    public static boolean isVibrantPackedRgb(int packedRgb) {
        if (packedRgb < BLACK_RGB || packedRgb > WHITE_RGB)
            return false;
        float[] hsb = Color.RGBtoHSB((packedRgb >>> 16) & 0xFF, (packedRgb >>> 8) & 0xFF, packedRgb & 0xFF,
                null);
        // Black and white both have saturation 0, so they are never vibrant even though
        // parseExplicit accepts them.
        return hsb[1] + VIBRANT_QUANTIZATION_TOLERANCE >= MIN_SATURATION
                && hsb[2] + VIBRANT_QUANTIZATION_TOLERANCE >= MIN_BRIGHTNESS;
    }

    public boolean isVibrant() {
        return isVibrantPackedRgb(packedRgb);
    }

    public static SusanooColorValue parseExplicit(String raw) {
        // A null input becomes the empty string, which fails the length check and throws.
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if ("black".equals(normalized))
            return ofPackedRgb(BLACK_RGB);
        if ("white".equals(normalized))
            return ofPackedRgb(WHITE_RGB);
        if (normalized.startsWith("#"))
            normalized = normalized.substring(1);
        if (normalized.length() != 6 || !normalized.matches("[0-9a-f]{6}"))
            throw new IllegalArgumentException(
                    "Susanoo color must be random, black, white, or six hexadecimal digits.");
        int rgb = Integer.parseInt(normalized, 16);
        // Black and white return before the hue checks, since their zero saturation would
        // otherwise be rejected as near-gray.
        if (rgb == BLACK_RGB || rgb == WHITE_RGB)
            return ofPackedRgb(rgb);
        float[] hsb = Color.RGBtoHSB((rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF, null);
        if (hsb[1] < MIN_DEFINED_HUE_SATURATION)
            throw new IllegalArgumentException(
                    "Near-gray Susanoo colors have no stable hue; use black or white.");
        // These only raise values and keep the hue. For "800000" (hue 0, saturation 1, brightness
        // about 0.50), brightness becomes 0.890 and the result is E30000.
        hsb[1] = Math.max(ENCODED_MIN_SATURATION, hsb[1]);
        hsb[2] = Math.max(ENCODED_MIN_BRIGHTNESS, hsb[2]);
        return ofPackedRgb(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0xFFFFFF);
    }

    public int getPackedRgb() {
        return packedRgb;
    }

    public float getRed() {
        return ((packedRgb >>> 16) & 0xFF) / 255F;
    }

    public float getGreen() {
        return ((packedRgb >>> 8) & 0xFF) / 255F;
    }

    public float getBlue() {
        return (packedRgb & 0xFF) / 255F;
    }

    public boolean isBlack() {
        return packedRgb == BLACK_RGB;
    }

    public boolean isWhite() {
        return packedRgb == WHITE_RGB;
    }

    public String toHex() {
        return String.format(Locale.ROOT, "%06X", packedRgb);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof SusanooColorValue && packedRgb == ((SusanooColorValue) other).packedRgb;
    }

    @Override
    public int hashCode() {
        return packedRgb;
    }

    @Override
    public String toString() {
        return toHex();
    }
}
