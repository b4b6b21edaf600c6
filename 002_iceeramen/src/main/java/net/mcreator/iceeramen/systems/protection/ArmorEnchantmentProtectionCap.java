/*
 * Clamps a protection-point total to at most 12, leaving lower values unchanged, and publishes a
 * 0.48 damage-reduction ceiling beside it.
 */
package net.mcreator.iceeramen.systems.protection;

public final class ArmorEnchantmentProtectionCap {
    public static final int MAX_PROTECTION_POINTS = 12;
    public static final float MAX_DAMAGE_REDUCTION = 0.48F;

    private ArmorEnchantmentProtectionCap() {
    }

    public static float capProtectionPoints(float protectionPoints) {
        return Math.min(protectionPoints, MAX_PROTECTION_POINTS);
    }
}
