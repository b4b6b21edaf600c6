/*
 * Holds a Susanoo's color value and type as one immutable pair that compares and hashes by both
 * parts, so two appearances are equal exactly when color and type both match.
 */
package net.mcreator.iceeramen.systems.progression;

/** Immutable color and type pair describing a Susanoo's look. */
public final class SusanooAppearance {
    private final SusanooColorValue color;
    private final SusanooType type;

    public SusanooAppearance(SusanooColorValue color, SusanooType type) {
        // Both parts are required, so equals and hashCode never meet a null.
        if (color == null || type == null)
            throw new IllegalArgumentException("Susanoo appearance requires a color and humanoid type.");
        this.color = color;
        this.type = type;
    }

    public SusanooColorValue getColor() {
        return color;
    }

    public SusanooType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SusanooAppearance))
            return false;
        SusanooAppearance appearance = (SusanooAppearance) other;
        return color.equals(appearance.color) && type == appearance.type;
    }

    @Override
    public int hashCode() {
        return 31 * color.hashCode() + type.hashCode();
    }
}
