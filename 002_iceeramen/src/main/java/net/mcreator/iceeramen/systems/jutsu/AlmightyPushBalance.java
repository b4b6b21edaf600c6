package net.mcreator.iceeramen.systems.jutsu;

public final class AlmightyPushBalance {
    public static final int LEGACY_VERSION = 1;
    public static final int CURRENT_VERSION = 2;
    public static final int MIN_CHARGE_UNITS = 1;
    public static final int MAX_CHARGE_UNITS = 5;
    public static final float LEGACY_BASE_DAMAGE = 10.0F;
    public static final float LEGACY_DAMAGE_PER_CHARGE = 10.0F;
    public static final float BASE_DAMAGE = 30.0F;
    public static final float DAMAGE_PER_CHARGE = 30.0F;

    private AlmightyPushBalance() {
    }

    /**
     * Out-of-range charges throw rather than clamp. Current balance: 30 + 30 * units, so 1 gives
     * 60 and 5 gives 180.
     */
    public static float damageForCharge(int chargeUnits) {
        int clamped = requireChargeUnits(chargeUnits);
        return BASE_DAMAGE + DAMAGE_PER_CHARGE * clamped;
    }

    /**
     * Validates a saved damage against the charge and balance version recorded with it.
     *
     * <p>The saved damage must match that version's formula exactly, otherwise this throws; when it does match,
     * the damage under the current balance is returned.
     */
    public static float canonicalDamage(int saveVersion, float savedDamage, int chargeUnits) {
        int clamped = requireChargeUnits(chargeUnits);
        float expectedForSave = damageForVersion(saveVersion, clamped);
        // Exact float match against the recorded version's formula; NaN and infinities are
        // rejected first. A legacy save with charge 3 must hold exactly 40 and comes back as 120.
        if (!Float.isFinite(savedDamage) || Float.compare(savedDamage, expectedForSave) != 0) {
            throw new IllegalStateException("Almighty Push damage does not match balance version "
                    + saveVersion + " and charge " + clamped + ": " + savedDamage);
        }
        return damageForCharge(clamped);
    }

    /**
     * Infers the charge units from a saved damage under the given balance version's formula, rounded to the nearest
     * whole charge and clamped to the valid range.
     */
    public static int inferChargeUnits(float validatedCachedDamage, int saveBalanceVersion) {
        float base;
        float perCharge;
        if (saveBalanceVersion == LEGACY_VERSION) {
            base = LEGACY_BASE_DAMAGE;
            perCharge = LEGACY_DAMAGE_PER_CHARGE;
        } else if (saveBalanceVersion == CURRENT_VERSION) {
            base = BASE_DAMAGE;
            perCharge = DAMAGE_PER_CHARGE;
        } else {
            throw unsupportedVersion(saveBalanceVersion);
        }

        // Unlike the other methods, an off-range result is clamped, not thrown. Version 2 damage
        // 95 gives (95 - 30) / 30 = 2.17, rounded to 2; damage at or below base gives 1.
        int estimate = Math.round((validatedCachedDamage - base) / perCharge);
        return Math.max(MIN_CHARGE_UNITS, Math.min(MAX_CHARGE_UNITS, estimate));
    }

    public static float damageForVersion(int saveVersion, int chargeUnits) {
        int clamped = requireChargeUnits(chargeUnits);
        if (saveVersion == LEGACY_VERSION) {
            // Legacy: 10 + 10 * units.
            return LEGACY_BASE_DAMAGE + LEGACY_DAMAGE_PER_CHARGE * clamped;
        }
        if (saveVersion == CURRENT_VERSION) {
            return damageForCharge(clamped);
        }
        throw unsupportedVersion(saveVersion);
    }

    private static int requireChargeUnits(int chargeUnits) {
        if (chargeUnits < MIN_CHARGE_UNITS || chargeUnits > MAX_CHARGE_UNITS) {
            throw new IllegalStateException("Almighty Push charge units are invalid: " + chargeUnits);
        }
        return chargeUnits;
    }

    /**
     * Returned, not thrown, so callers can write "throw unsupportedVersion(...)" and the compiler
     * sees the branch end.
     */
    private static IllegalStateException unsupportedVersion(int saveVersion) {
        return new IllegalStateException("Almighty Push saved data has unsupported balance version "
                + saveVersion + ".");
    }
}
