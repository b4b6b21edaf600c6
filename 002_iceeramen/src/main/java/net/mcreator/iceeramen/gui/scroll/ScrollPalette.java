/*
 * ScrollPalette holds packed ARGB colours: fixed constants for paper, ink and accents, and mutable
 * statics for the active surfaces. applyTheme rewrites those statics to either the light constants
 * or dark literals, so drawing code must read them each frame rather than keep copies. Rarity
 * tiers map case-insensitively to a base and a bright colour. Per-channel maths (mix, lighten,
 * darken, withAlpha) and WCAG luminance and contrast feed textOn and readableOnPaper, which pick
 * or darken text colours against a fill and consult ScrollTheme for the dark case.
 */
package net.mcreator.iceeramen.gui.scroll;

import java.util.Locale;

/**
 * The canvas's colours, and everything that is computed from them.
 *
 * Game chrome is PAPER: cream, ink and a few muted accents, with a light and a
 * dark set of surfaces. Rarity colours are looked up by tier name.
 */
public final class ScrollPalette {
    private ScrollPalette() {
    }

    // ---- paper ------------------------------------------------------------

    /** The light Scroll surfaces. */
    public static final int LIGHT_PAPER_LIT = 0xFFFBF5E4;
    public static final int LIGHT_WASHI = 0xFFF5ECD6;
    public static final int LIGHT_PAPER = 0xFFEADBB6;
    public static final int LIGHT_PAPER_DEEP = 0xFFE3D1A8;
    public static final int LIGHT_PAPER_LINE = 0xFFC4AF84;
    public static final int LIGHT_PAPER_TRACK = 0xFFD8C79F;

    /** Active Scroll surfaces, switched by {@link #applyTheme}. */
    public static int PAPER_LIT = LIGHT_PAPER_LIT;
    public static int WASHI = LIGHT_WASHI;
    public static int PAPER = LIGHT_PAPER;
    public static int PAPER_DEEP = LIGHT_PAPER_DEEP;
    public static int PAPER_LINE = LIGHT_PAPER_LINE;
    public static int PAPER_TRACK = LIGHT_PAPER_TRACK;

    // ---- ink --------------------------------------------------------------

    public static final int INK_FAINT = 0xFFB89B6A;
    public static final int INK_MUTED = 0xFF6E5B42;
    public static final int INK_SOFT = 0xFF4A3B2A;
    public static final int INK_FRAME = 0xFF3A2E22;
    public static final int INK = 0xFF2A2118;

    // ---- the game's own accents: lacquer, brass, steel, indigo cloth ------

    public static final int WOOD_LIT = 0xFF8A5A36;
    public static final int WOOD = 0xFF6B4228;
    public static final int WOOD_DARK = 0xFF4E2E1A;
    public static final int WOOD_EDGE = 0xFF2E1A0E;

    public static final int CRIMSON_LIT = 0xFFD2473A;
    public static final int CRIMSON = 0xFFA82E24;
    public static final int CRIMSON_DARK = 0xFF7A1C16;
    public static final int CRIMSON_EDGE = 0xFF4E100C;

    public static final int GOLD_LIT = 0xFFF2D27A;
    public static final int GOLD = 0xFFD4A83A;
    public static final int GOLD_DARK = 0xFF9C7420;
    public static final int GOLD_EDGE = 0xFF5C420E;

    public static final int STEEL_LIT = 0xFFE6EAEE;
    public static final int STEEL = 0xFFA9B1BA;
    public static final int STEEL_DARK = 0xFF7C8590;
    public static final int STEEL_EDGE = 0xFF2A2E34;

    public static final int INDIGO_CLOTH = 0xFF1C2840;
    public static final int CREAM = 0xFFFBF3E4;

    public static final int LEAF = 0xFF3E7B4A;
    public static final int LEAF_LIT = 0xFF5CA86A;

    public static final int DANGER = 0xFF8C2019;

    public static final int LIGHT_DISABLED_LIT = 0xFFEDE3CC;
    public static final int LIGHT_DISABLED = 0xFFE3D8BF;
    public static final int LIGHT_DISABLED_DARK = 0xFFC4AF84;
    public static final int LIGHT_DISABLED_TEXT = 0xFF7A6648;
    public static int DISABLED_LIT = LIGHT_DISABLED_LIT;
    public static int DISABLED = LIGHT_DISABLED;
    public static int DISABLED_DARK = LIGHT_DISABLED_DARK;
    /**
     * Unlike the three disabled fields above, this stays final and applyTheme never touches it, so
     * disabled text keeps its light value in the dark theme.
     */
    public static final int DISABLED_TEXT = LIGHT_DISABLED_TEXT;

    public static final int UNIQUE = 0xFFD2480F;
    public static final int UNIQUE_BRIGHT = 0xFFFFA347;

    /**
     * Switch the active surfaces between the light palette and the dark one.
     */
    static void applyTheme(boolean dark) {
        // All nine mutable surface fields change together; passing false restores each one to its
        // named light constant exactly.
        PAPER_LIT = dark ? 0xFF54452F : LIGHT_PAPER_LIT;
        WASHI = dark ? 0xFF3E3324 : LIGHT_WASHI;
        PAPER = dark ? 0xFF342A1E : LIGHT_PAPER;
        PAPER_DEEP = dark ? 0xFF2B2318 : LIGHT_PAPER_DEEP;
        PAPER_LINE = dark ? 0xFF6B5839 : LIGHT_PAPER_LINE;
        PAPER_TRACK = dark ? 0xFF241D15 : LIGHT_PAPER_TRACK;
        DISABLED_LIT = dark ? 0xFF453B2D : LIGHT_DISABLED_LIT;
        DISABLED = dark ? 0xFF3A3126 : LIGHT_DISABLED;
        DISABLED_DARK = dark ? 0xFF261F17 : LIGHT_DISABLED_DARK;
    }

    // ---- prismatic shimmer ------------------------------------------------
    //
    // Blends through the cycle once every 1.6 seconds.

    private static final int[] UNIQUE_CYCLE = {0xFFFF5A1F, 0xFFFFB02E, 0xFFFFF1C2, 0xFFFFB02E, 0xFFE0302A};

    /**
     * floorMod keeps the phase in 0..1599 even for negative times, and t spans 0 to just under 5,
     * so each of the five stops lasts 320 ms. For example, nowMs 1000 gives t 3.125, blending
     * entry 3 toward entry 4 at 0.125; nowMs 1500 gives t 4.6875, and the modulo makes the last
     * entry blend back to the first.
     */
    public static int uniqueShimmer(long nowMs) {
        long period = 1600L;
        float t = (float) Math.floorMod(nowMs, period) / period * UNIQUE_CYCLE.length;
        int i = (int) t;
        return mix(UNIQUE_CYCLE[i % UNIQUE_CYCLE.length], UNIQUE_CYCLE[(i + 1) % UNIQUE_CYCLE.length], t - i);
    }

    // ---- rarity -----------------------------------------------------------

    public static int rarity(String tier) {
        // Null becomes the empty string and lands in default, as does any unknown name; ROOT
        // lower-casing makes "RARE" match regardless of the platform locale.
        switch (tier == null ? "" : tier.toLowerCase(java.util.Locale.ROOT)) {
            case "uncommon":
                return LEAF;
            case "rare":
                return 0xFF2B5C9E;
            case "epic":
                return 0xFF7A3B7E;
            case "legendary":
                return 0xFFA87B1C;
            case "mythic":
                return 0xFFA3284E;
            case "unique":
                return UNIQUE;
            case "enhanced":
                return DANGER;
            case "common":
            default:
                return 0xFF6F7680;
        }
    }

    /**
     * A brighter variant of a rarity's colour.
     */
    public static int rarityBright(String tier) {
        // Uses the same lookup rules as rarity: null, "common" and unknown tiers all share the
        // default grey.
        switch (tier == null ? "" : tier.toLowerCase(java.util.Locale.ROOT)) {
            case "uncommon":
                return 0xFF5CD86E;
            case "rare":
                return 0xFF5CC8FF;
            case "epic":
                return 0xFFC894FF;
            case "legendary":
                return 0xFFFFD84A;
            case "mythic":
                return 0xFFFF7AEC;
            case "unique":
                return 0xFFFFA347;
            case "enhanced":
                return CRIMSON_LIT;
            case "common":
            default:
                return 0xFFC6CCD4;
        }
    }

    // ---- colour maths -----------------------------------------------------

    public static int withAlpha(int argb, int alpha) {
        // Alpha is clamped, so 300 becomes 255 and -5 becomes 0; the RGB is kept and the old alpha
        // is discarded.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear interpolation per channel; t clamped to [0,1]. */
    public static int mix(int a, int b, float t) {
        // Alpha is read with an unsigned shift so 0xFF stays 255 rather than sign-extending. For
        // example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) rounds 127.5 to 128 in each channel and gives
        // 0xFF808080.
        float u = Math.max(0f, Math.min(1f, t));
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int aa = (a >>> 24);
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int ba = (b >>> 24);
        return (Math.round(aa + (ba - aa) * u) << 24)
                | (Math.round(ar + (br - ar) * u) << 16)
                | (Math.round(ag + (bg - ag) * u) << 8)
                | Math.round(ab + (bb - ab) * u);
    }

    public static int lighten(int argb, float t) {
        // The target is white with the input's own alpha, so only the colour moves; t = 1 gives
        // white at the same alpha.
        return mix(argb, 0x00FFFFFF | (argb & 0xFF000000), t);
    }

    public static int darken(int argb, float t) {
        // The target is black with the input's own alpha, so darkening never changes transparency.
        return mix(argb, 0x00000000 | (argb & 0xFF000000), t);
    }

    /** WCAG relative luminance of the opaque colour, 0..1. */
    public static float luminance(int argb) {
        // The alpha byte is ignored, so a translucent colour is measured as if it were opaque.
        float r = lin(((argb >> 16) & 0xFF) / 255f);
        float g = lin(((argb >> 8) & 0xFF) / 255f);
        float b = lin((argb & 0xFF) / 255f);
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    private static float lin(float c) {
        // Applies the sRGB transfer curve, which is linear below the 0.03928 threshold and a 2.4
        // power above it.
        return c <= 0.03928f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
    }

    public static float contrast(int a, int b) {
        float la = luminance(a);
        float lb = luminance(b);
        // The argument order does not matter and the ratio runs from 1 to 21; black against white
        // gives (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05f) / (Math.min(la, lb) + 0.05f);
    }

    /** Ink or cream, whichever contrasts more with the fill. */
    public static int textOn(int fill) {
        // On a tie, ink wins; ink is passed through ScrollTheme.onFill, while cream is returned
        // unchanged.
        return contrast(ScrollPalette.INK, fill) >= contrast(ScrollPalette.CREAM, fill)
                ? ScrollTheme.onFill(ScrollPalette.INK)
                : ScrollPalette.CREAM;
    }

    /**
     * Darken a colour until it reaches 4.5:1 contrast on the light paper. In
     * dark mode the theme's light-ink variant is returned instead.
     */
    public static int readableOnPaper(int argb) {
        // In dark mode the contrast loop below is skipped entirely.
        if (ScrollTheme.isDark())
            return ScrollTheme.lightInk(argb);
        // The loop works on an opaque copy, and the caller's alpha is put back at the end, so only
        // the RGB is changed.
        int c = 0xFF000000 | argb;
        // The loop always measures against LIGHT_PAPER, not the active PAPER. Each step moves 15%
        // toward black, and it stops after 12 steps even if 4.5:1 has not been reached; by then
        // the channels are about 14% of their start.
        for (int i = 0; i < 12 && contrast(c, ScrollPalette.LIGHT_PAPER) < 4.5f; i++)
            c = darken(c, 0.15f);
        return (argb & 0xFF000000) | (c & 0x00FFFFFF);
    }
}
