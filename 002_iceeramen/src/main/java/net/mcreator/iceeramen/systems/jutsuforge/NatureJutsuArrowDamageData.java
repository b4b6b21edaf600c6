/*
 * Validates and stores the authored base damage of jutsu projectiles and turns it into the damage
 * used at hit time. Values must be finite and lie from 0 up to a positive finite maximum. Writes
 * and runtime calls throw on anything else, while reads of saved data fall back without throwing.
 * At hit time the authored base is scaled by the tier captured in the projectile's persistent data
 * through NatureJutsuCastUpgradeData.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Reads, writes and applies the authored base damage of jutsu projectiles,
 * including deliberate zero-damage values.
 */
public final class NatureJutsuArrowDamageData {
    private static final int TAG_DOUBLE = 6;

    private NatureJutsuArrowDamageData() {
    }

    /**
     * The range is inclusive at both ends, so 0 is accepted as a real value; source only names the
     * value in the exception message.
     */
    public static double requireAuthoredBase(double value, double maximum, String source) {
        if (!Double.isFinite(maximum) || maximum <= 0.0D) {
            throw new IllegalArgumentException("Authored projectile damage maximum must be positive and finite.");
        }
        if (!Double.isFinite(value) || value < 0.0D || value > maximum) {
            throw new IllegalArgumentException((source == null
                    ? "Authored projectile damage" : source) + " must be finite and between 0 and " + maximum + '.');
        }
        return value;
    }

    /**
     * The fallback is validated on every call, even when the key exists, so a bad fallback throws
     * regardless of the saved data.
     */
    public static double readAuthoredBase(CompoundNBT compound, String key, double missingFallback, double maximum) {
        requireArguments(compound, key);
        double fallback = requireAuthoredBase(missingFallback, maximum, "Legacy projectile damage fallback");
        if (!compound.func_74764_b(key)) {
            return fallback;
        }
        // A key stored with any tag type other than double reads as 0, not as the fallback.
        if (!compound.func_150297_b(key, TAG_DOUBLE)) {
            return 0.0D;
        }
        double saved = compound.func_74769_h(key);
        // Out-of-range values are zeroed rather than clamped: with a maximum of 20, a saved 25 or
        // a NaN reads as 0.
        return Double.isFinite(saved) && saved >= 0.0D && saved <= maximum ? saved : 0.0D;
    }

    /**
     * Invalid values throw instead of being clamped, so this method never writes a value outside
     * the range.
     */
    public static void writeAuthoredBase(CompoundNBT compound, String key, double value, double maximum) {
        requireArguments(compound, key);
        compound.func_74780_a(key, requireAuthoredBase(value, maximum, "Authored projectile damage"));
    }

    /**
     * The public overload rejects a null projectile; the package overload works on a persistent
     * compound directly.
     */
    public static double damageAtHit(Entity projectile, String requirementId,
            double authoredBase, double maximum) {
        if (projectile == null) {
            throw new IllegalArgumentException("Projectile is required.");
        }
        return damageAtHit(projectile.getPersistentData(), requirementId, authoredBase, maximum);
    }

    static double damageAtHit(CompoundNBT persistent, String requirementId,
            double authoredBase, double maximum) {
        // The base is validated before scaling, so an invalid runtime base throws even when no
        // tier snapshot is present.
        double safeBase = requireAuthoredBase(authoredBase, maximum, "Runtime authored projectile damage");
        return NatureJutsuUpgradeService.scaleDamage(safeBase,
                NatureJutsuCastUpgradeData.getCapturedTier(persistent, requirementId));
    }

    /** Sets the projectile's base damage to the authored base scaled by the captured tier. */
    public static void prepareHit(AbstractArrowEntity projectile, String requirementId,
            double authoredBase, double maximum) {
        // Throws on a null projectile or an out-of-range base before the projectile's damage is
        // changed.
        if (projectile == null) {
            throw new IllegalArgumentException("Projectile is required.");
        }
        projectile.func_70239_b(damageAtHit(projectile, requirementId, authoredBase, maximum));
    }

    /** Resets the projectile's base damage to the unscaled authored value. */
    public static void restoreAuthoredBase(AbstractArrowEntity projectile, double authoredBase, double maximum) {
        if (projectile == null) {
            throw new IllegalArgumentException("Projectile is required.");
        }
        projectile.func_70239_b(requireAuthoredBase(authoredBase, maximum, "Runtime authored projectile damage"));
    }

    /**
     * A key must be non-empty and free of leading or trailing whitespace; e.g. " damage" is
     * rejected.
     */
    private static void requireArguments(CompoundNBT compound, String key) {
        if (compound == null || key == null || key.isEmpty() || !key.equals(key.trim())) {
            throw new IllegalArgumentException("Projectile damage data requires a compound and canonical key.");
        }
    }
}
