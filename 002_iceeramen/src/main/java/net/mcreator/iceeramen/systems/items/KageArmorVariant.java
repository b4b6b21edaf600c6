/*
 * Lists the six Kage palettes and derives each one's registry paths and entity texture locations.
 * The constructors check the prefix and file names and prepend the shared texture root. A variant
 * built without a hat keeps a null hat texture, and hasHat reads that null. getRegistryPath and
 * getHatTexture refuse the head slot for a hatless variant, and KageArmorItems avoids this by
 * calling hasHat first. A failed check inside an enum constructor surfaces as an
 * ExceptionInInitializerError when the class first loads.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.Locale;

import net.minecraft.inventory.EquipmentSlotType;

public enum KageArmorVariant {
    HOKAGE("hokage", "hokageoutfit.png", "hokagehat.png"),
    KAZEKAGE("kazekage", "kazekageoutfit.png", "kazekagehat.png"),
    MIZUKAGE("mizukage", "mizukageoutfit.png", "mizukagehat.png"),
    RAIKAGE("raikage", "raikageoutfit.png", "raikagehat.png"),
    TSUCHIKAGE("tsuchikage", "tsuchikageoutfit.png", "tsuchikagehat.png"),
    /*
     * Amekage has no named hat, so it registers only the robe and pants.
     */
    AMEKAGE("amekage", "amekageoutfit.png");

    /**
     * Prefixed to each file name, so "hokagehat.png" becomes
     * "iceeramen:textures/entities/hokagehat.png".
     */
    private static final String ENTITY_TEXTURE_ROOT =
            "iceeramen:textures/entities/";

    private final String registryPrefix;
    private final String outfitTexture;
    private final String hatTexture;

    KageArmorVariant(
            String registryPrefix,
            String outfitTexture,
            String hatTexture) {
        this.registryPrefix = requirePath(registryPrefix);
        this.outfitTexture = ENTITY_TEXTURE_ROOT
                + requireFile(outfitTexture);
        this.hatTexture = ENTITY_TEXTURE_ROOT
                + requireFile(hatTexture);
    }

    KageArmorVariant(String registryPrefix, String outfitTexture) {
        this.registryPrefix = requirePath(registryPrefix);
        this.outfitTexture = ENTITY_TEXTURE_ROOT
                + requireFile(outfitTexture);
        // A null hat texture is the only marker of a hatless variant.
        this.hatTexture = null;
    }

    public String getRegistryPrefix() {
        return registryPrefix;
    }

    public String getOutfitTexture() {
        return outfitTexture;
    }

    /**
     * Throws for AMEKAGE; KageArmorItem asks for it only from a head item, and no head item is
     * built for a hatless variant.
     */
    public String getHatTexture() {
        if (!hasHat()) {
            throw new IllegalStateException(registryPrefix
                    + " does not have a named Kage hat.");
        }
        return hatTexture;
    }

    public boolean hasHat() {
        return hatTexture != null;
    }

    /**
     * HOKAGE gives "hokage_hat", "hokage_robe" and "hokage_pants"; any other slot throws.
     */
    public String getRegistryPath(EquipmentSlotType slot) {
        if (slot == EquipmentSlotType.HEAD) {
            if (!hasHat()) {
                throw new IllegalArgumentException(registryPrefix
                        + " does not register a Kage hat.");
            }
            return registryPrefix + "_hat";
        }
        if (slot == EquipmentSlotType.CHEST) {
            return registryPrefix + "_robe";
        }
        if (slot == EquipmentSlotType.LEGS) {
            return registryPrefix + "_pants";
        }
        throw new IllegalArgumentException(
                "Unsupported Kage armor slot: " + slot);
    }

    /**
     * Accepts one or more lowercase letters, digits or underscores; "Hokage", an empty string and
     * null all throw.
     */
    private static String requirePath(String value) {
        if (value == null
                || value.isEmpty()
                || !value.equals(value.toLowerCase(Locale.ROOT))
                || !value.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException(
                    "Invalid Kage armor registry prefix: " + value);
        }
        return value;
    }

    /**
     * Requires a lowercase base name of letters, digits or underscores followed by ".png", as in
     * "raikagehat.png"; null throws.
     */
    private static String requireFile(String value) {
        if (value == null || !value.matches("[a-z0-9_]+\\.png")) {
            throw new IllegalArgumentException(
                    "Invalid Kage armor texture filename: " + value);
        }
        return value;
    }
}
