package net.mcreator.iceeramen.gui.scroll;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** User-level dark/light UI switch. setDark() pushes the change to the
 *  palette and the widget layer, which route their colours through here. */
@OnlyIn(Dist.CLIENT)
public final class ScrollTheme {

    private ScrollTheme() {
    }

    public static final String OPTIONS_KEY = "iceeramenUiTheme";

    /** alpha byte marking a colour drawn on a filled material (see onFill) */
    private static final int FILL_MARK = 254;

    static final int DARK_PAPER_LIT = 0xFF54452F;
    static final int DARK_WASHI = 0xFF3E3324;
    static final int DARK_PAPER = 0xFF342A1E;
    static final int DARK_PAPER_DEEP = 0xFF2B2318;
    static final int DARK_PAPER_LINE = 0xFF6B5839;
    static final int DARK_PAPER_TRACK = 0xFF241D15;

    private static boolean dark;

    public static boolean isDark() {
        return dark;
    }

    public static void setDark(boolean on) {
        // Setting the current value is a no-op, so apply() runs only on a real change. Since dark
        // starts false, loading "light" at startup never calls apply().
        if (dark == on) return;
        dark = on;
        apply();
    }

    /** master-switch propagation: palette basis + widget-layer tables */
    static void apply() {
        ScrollPalette.applyTheme(dark);
        ScrollWidgets.applyTheme();
        ScrollKit.applyTheme();
        // Cached entries exist only for dark mode, so every switch starts the cache empty.
        TEXT_CACHE.clear();
    }

    /** light/dark pair */
    public static int pick(int light, int darkColor) {
        return dark ? darkColor : light;
    }

    public static float pick(float light, float darkValue) {
        return dark ? darkValue : light;
    }

    /** Filled-button fill: deep ink in light mode, light parchment in dark mode. */
    public static int brush() {
        return dark ? 0xFFE9DCBE : 0xFF2A2118;
    }

    /** Label on a filled button: cream in light mode, fill-marked deep ink
     *  in dark mode. */
    public static int brushText() {
        return dark ? onFill(0xFF2A2118) : 0xFFFBF3E4;
    }

    /** Stamp-seal painting colour. In dark mode a near-black seal is
     *  recoloured to cream; everything else passes through. */
    public static int stamp(int argb) {
        // The cut-off is luminance 0.03. Alpha is kept in both branches.
        if (!dark || ScrollPalette.luminance(argb) > 0.03f) {
            return argb;
        }
        return (argb & 0xFF000000) | 0xEDE1C6;
    }

    /** Rule lines: in dark mode three known dark hairline colours are lifted
     *  to lighter browns; everything else passes through. */
    public static int line(int argb) {
        if (!dark) {
            return argb;
        }
        switch (argb & 0xFFFFFF) {
            case 0x2A2118:
            case 0x3A2E22:
                return (argb & 0xFF000000) | 0x8A7250;
            case 0x4A3B2A:
                return (argb & 0xFF000000) | 0x7A6446;
            default:
                return argb;
        }
    }

    /** Page/bezel field colours: in dark mode bright tones are remapped onto
     *  a dark brown ramp by their luminance, so brighter sheets stay brighter
     *  than deeper ones. Deep tones pass through unchanged. */
    public static int paperTone(int lightArgb) {
        if (!dark) {
            return lightArgb;
        }
        float l = ScrollPalette.luminance(lightArgb);
        if (l < 0.30f) {
            return lightArgb; // deep bezel: kept as is
        }
        // Luminance 0.35 gives t = 0 (0x1C160F) and 0.92 gives t = 1 (0x58492F). Luminance between
        // 0.30 and 0.35, or above 0.92, gives t outside 0..1.
        float t = (l - 0.35f) / (0.92f - 0.35f);
        int c = ScrollPalette.mix(0xFF1C160F, 0xFF58492F, t);
        return (lightArgb & 0xFF000000) | (c & 0xFFFFFF);
    }

    /** Text/art drawn ON a filled material (button ink, corner dots). In dark
     *  mode the alpha is set to the fill mark so text() draws it unchanged. */
    public static int onFill(int argb) {
        // 0xFE is FILL_MARK (254). Any colour whose alpha is already 254 is treated by text() as
        // fill-marked, even in light mode.
        return dark ? (0xFE000000 | (argb & 0xFFFFFF)) : argb;
    }

    /** Text drawn directly on a material fill: in dark mode a light fill keeps
     *  the original ink (via onFill). Light mode: identity. */
    public static int textOver(int fill, int argb) {
        return (dark && ScrollPalette.luminance(fill) > 0.18f) ? onFill(argb) : argb;
    }

    /** Text/ink colour. Fill-marked colours are drawn opaque and never
     *  remapped; otherwise dark mode lifts the ink via lightInk (cached).
     *  Light mode: identity. */
    public static int text(int argb) {
        int alpha = argb >>> 24;
        // Checked before the dark test, so a fill-marked colour is made opaque in either mode.
        if (alpha == FILL_MARK) {
            return 0xFF000000 | (argb & 0xFFFFFF);
        }
        if (!dark) {
            return argb;
        }
        int rgb = argb & 0xFFFFFF;
        Integer cached = TEXT_CACHE.get(rgb);
        if (cached == null) {
            // Only the RGB is cached and alpha is re-applied below, so one entry serves every
            // alpha of an ink.
            cached = lightInk(0xFF000000 | rgb) & 0xFFFFFF;
            TEXT_CACHE.put(rgb, cached);
        }
        return (argb & 0xFF000000) | cached;
    }

    private static final Map<Integer, Integer> TEXT_CACHE = new HashMap<>();

    /** Refit a light-mode dark ink for the dark page. Inks listed in
     *  {@link #INK_MAP} use their hand-picked replacement; anything else is
     *  mixed towards a light cream (at most 12 steps) until it reaches a
     *  contrast of 4.5 against the dark washi. Alpha kept. */
    static int lightInk(int argb) {
        int rgb = argb & 0xFFFFFF;
        // Entries match on RGB only and the first match wins; the input alpha is kept.
        for (int[] pair : INK_MAP) {
            if ((pair[0] & 0xFFFFFF) == rgb) {
                return (argb & 0xFF000000) | (pair[1] & 0xFFFFFF);
            }
        }
        int c = 0xFF000000 | rgb;
        // Stops as soon as contrast reaches 4.5. After 12 mixes the loop ends regardless, so the
        // result can still fall short.
        for (int i = 0; i < 12 && ScrollPalette.contrast(c, DARK_WASHI) < 4.5f; i++) {
            c = ScrollPalette.mix(c, 0xFFFFF4E0, 0.14f);
        }
        return (argb & 0xFF000000) | (c & 0xFFFFFF);
    }

    /** Hand-picked dark-mode replacements for known light-mode inks. */
    private static final int[][] INK_MAP = {
        {0xFF2A2118, 0xFFF1E6CC},
        {0xFF3A2E22, 0xFFE2D4B4},
        {0xFF4A3B2A, 0xFFD6C6A2},
        {0xFF6E5B42, 0xFFB09C78},
        {0xFFB89B6A, 0xFF8A7654},
        {0xFF7A6648, 0xFF8E7E64},
        {0xFF2A1A04, 0xFFF1E6CC},
    };

    /* ---- baked art: dark-mode texture twins ---- */

    private static final Map<ResourceLocation, ResourceLocation> DARK_TEXTURES = new HashMap<>();

    static ResourceLocation texture(ResourceLocation light) {
        // Null passes through. The table is only consulted in dark mode.
        if (!dark || light == null) {
            return light;
        }
        ResourceLocation swapped = DARK_TEXTURES.get(light);
        return swapped == null ? light : swapped;
    }

    static void registerDarkTexture(ResourceLocation light, ResourceLocation darkCopy) {
        // A second registration for the same light texture replaces the first.
        DARK_TEXTURES.put(light, darkCopy);
    }

    /* ---- options persistence hooks ---- */

    /** false leaves the entry for other handlers */
    public static boolean tryLoadOption(String key, String value) {
        if (!OPTIONS_KEY.equals(key)) {
            return false;
        }
        // Anything but "dark" (trimmed, any case), including null or empty, selects light.
        setDark("dark".equalsIgnoreCase(value == null ? "" : value.trim()));
        return true;
    }

    public static String serializeOption() {
        // Produces e.g. "iceeramenUiTheme:dark", which tryLoadOption reads back as key and value.
        return OPTIONS_KEY + ":" + (dark ? "dark" : "light");
    }
}
