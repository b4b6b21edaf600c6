/*
 * Lists the eight named Susanoo colors with float RGB components in 0 to 1, converts each to a
 * SusanooColorValue, and fixes which SusanooType each maps to. Lookup by id trims and lowercases
 * the input. findById returns null for blank or unknown ids, and requireById turns that into an
 * exception naming the caller's source.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

/** Named legacy Susanoo colors and their fixed legacy type mapping. */
public enum SusanooColor {
    BLUE("blue", 0.24f, 0.52f, 1f),
    GOLD("gold", 1f, 0.72f, 0.18f),
    GREEN("green", 0.20f, 0.92f, 0.40f),
    ORANGE("orange", 1f, 0.34f, 0.10f),
    PINK("pink", 1f, 0.35f, 0.70f),
    PURPLE("purple", 0.62f, 0.28f, 1f),
    RED("red", 1f, 0.18f, 0.16f),
    YELLOW("yellow", 1f, 0.92f, 0.24f);

    private final String id;
    private final float red;
    private final float green;
    private final float blue;

    SusanooColor(String id, float red, float green, float blue) {
        this.id = id;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public String getId() {
        return id;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public SusanooColorValue toColorValue() {
        // Each channel is scaled to 0 to 255 and rounded to nearest by adding 0.5 before
        // truncating. parseExplicit can then lift saturation: PINK packs to FF59B3, whose
        // saturation of about 0.65 is raised to 0.735.
        int rgb = ((int) (red * 255f + 0.5f) << 16)
                | ((int) (green * 255f + 0.5f) << 8)
                | (int) (blue * 255f + 0.5f);
        return SusanooColorValue.parseExplicit(String.format(Locale.ROOT, "%06X", rgb));
    }

    public SusanooType getLegacyType() {
        switch (this) {
        case BLUE:
            return SusanooType.MADARA;
        case GOLD:
        case GREEN:
            return SusanooType.SHISUI;
        case ORANGE:
        case PINK:
            return SusanooType.ITACHI;
        case PURPLE:
        case RED:
        case YELLOW:
            return SusanooType.SASUKE;
        }
        // Java does not count an enum switch as covering every case, so the method needs this
        // throw to compile; each of the eight constants returns above.
        throw new IllegalStateException("Unsupported legacy Susanoo color " + this + ".");
    }

    public static SusanooColor findById(String id) {
        if (id == null || id.trim().isEmpty())
            return null;
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (SusanooColor color : values())
            if (color.id.equals(normalized))
                return color;
        return null;
    }

    public static SusanooColor requireById(String id, String source) {
        SusanooColor color = findById(id);
        if (color == null)
            throw new IllegalStateException(source + " references unknown Susanoo color '" + id + "'.");
        return color;
    }
}
