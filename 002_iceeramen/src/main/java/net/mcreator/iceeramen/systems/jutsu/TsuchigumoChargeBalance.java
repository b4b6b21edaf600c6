package net.mcreator.iceeramen.systems.jutsu;

/**
 * Tsuchigumo charge, radius and damage balance. Size and damage depend on accumulated charge after the windup;
 * higher upgrade tiers charge faster and reach larger maxima, and partial charges keep a safe core.
 */
public final class TsuchigumoChargeBalance {
    public static final int TIER_ONE = 1;
    public static final int TIER_TWO = 2;
    public static final int TIER_THREE = 3;
    public static final int WINDUP_TICKS = 60;
    public static final int CHARGE_INTERVAL_TICKS = 5;
    public static final int MINIMUM_CHARGE = 20;
    public static final int MAXIMUM_CHARGE = 100;
    public static final double MINIMUM_RADIUS = 10.0D;
    public static final double MAXIMUM_RADIUS = 60.0D;
    public static final float MINIMUM_DAMAGE = 40.0F;
    public static final float MAXIMUM_DAMAGE = 200.0F;
    public static final double PARTIAL_CHARGE_SAFE_CORE_RADIUS = 2.0D;

    private static final int BASE_CHARGE_SPEED_PERCENT = 100;
    private static final int CHARGE_SPEED_PERCENT_PER_TIER = 10;

    private static final double TIER_ONE_MAXIMUM_RADIUS = 30.0D;
    private static final double TIER_TWO_MAXIMUM_RADIUS = 45.0D;
    private static final float TIER_ONE_DAMAGE_MULTIPLIER = 0.625F;
    private static final float TIER_TWO_DAMAGE_MULTIPLIER = 0.8125F;

    private TsuchigumoChargeBalance() {
    }

    /** Charge at the tier-one rate. */
    public static int chargeForTicks(int elapsedTicks) {
        return chargeForTicks(elapsedTicks, TIER_ONE);
    }

    /**
     * Charge reached after the windup ticks, advancing at the tier's charge speed and capped at the maximum.
     */
    public static int chargeForTicks(int elapsedTicks, int tier) {
        // Subtracting in long avoids int underflow for very negative inputs. Any tick within the
        // windup gives zero charge.
        long activeTicks = Math.max(0L, elapsedTicks - (long) WINDUP_TICKS);
        // At 100%, one charge accrues per 500/100 = 5 ticks. Tier three at 120% turns 100 active
        // ticks into 24, and integer division floors.
        long scaledCharge = activeTicks * chargeSpeedPercentForTier(tier) / 500L;
        return (int) Math.min(MAXIMUM_CHARGE, scaledCharge);
    }

    /** Radius, measured out from the exact center, at the full tier. */
    public static double radiusForCharge(int charge) {
        return radiusForCharge(charge, TIER_THREE);
    }

    /** Radius, measured out from the exact center, for a charge and upgrade tier. */
    public static double radiusForCharge(int charge, int tier) {
        double maximumRadius = maximumRadiusForTier(tier);
        // Charge 20..100 maps to 0..1, so anything at or below 20 gives 10 blocks. Tier one at
        // charge 60 gives 10 + 20 × 0.5 = 20.
        return MINIMUM_RADIUS + (maximumRadius - MINIMUM_RADIUS) * chargeFraction(charge);
    }

    /** Damage at the full tier, following the 40-200 charge curve. */
    public static float damageForCharge(int charge) {
        return damageForCharge(charge, TIER_THREE);
    }

    /** Tiered damage curve. The 40-200 range is scaled by the tier's damage multiplier. */
    public static float damageForCharge(int charge, int tier) {
        // Tier two at charge 60 gives (40 + 160 × 0.5) × 0.8125 = 97.5.
        float authoredDamage = MINIMUM_DAMAGE + (MAXIMUM_DAMAGE - MINIMUM_DAMAGE) * (float) chargeFraction(charge);
        return authoredDamage * damageMultiplierForTier(tier);
    }

    /** Charge speed in percent of the base rate: first tier 100%, second 110%, third 120%. */
    public static int chargeSpeedPercentForTier(int tier) {
        // Out-of-range tiers are clamped first, so tier 0 charges at 100% and tier 9 at 120%.
        return BASE_CHARGE_SPEED_PERCENT + (normalizeTier(tier) - 1) * CHARGE_SPEED_PERCENT_PER_TIER;
    }

    /** Maximum blast radius for a tier. */
    public static double maximumRadiusForTier(int tier) {
        switch (normalizeTier(tier)) {
            case TIER_ONE:
                return TIER_ONE_MAXIMUM_RADIUS;
            case TIER_TWO:
                return TIER_TWO_MAXIMUM_RADIUS;
            case TIER_THREE:
            default:
                return MAXIMUM_RADIUS;
        }
    }

    /** Damage multiplier for a tier; lower tiers scale the damage curve down. */
    public static float damageMultiplierForTier(int tier) {
        switch (normalizeTier(tier)) {
            case TIER_ONE:
                return TIER_ONE_DAMAGE_MULTIPLIER;
            case TIER_TWO:
                return TIER_TWO_DAMAGE_MULTIPLIER;
            case TIER_THREE:
            default:
                return 1.0F;
        }
    }

    public static int normalizeTier(int tier) {
        return clamp(tier, TIER_ONE, TIER_THREE);
    }

    /**
     * Rejects a missing source or a tier outside the supported range.
     */
    public static int requireUpgradeTier(int tier, String source) {
        // Unlike normalizeTier, this throws instead of clamping. A blank source is rejected before
        // the tier is checked.
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Tsuchigumo upgrade-tier validation requires a source.");
        }
        if (tier < TIER_ONE || tier > TIER_THREE) {
            throw new IllegalStateException(source + " has invalid Tsuchigumo upgrade tier " + tier + ".");
        }
        return tier;
    }

    /** Fixed one-block shell count, including the center shell. */
    public static int cascadeShellCount(double radius) {
        double normalizedRadius = normalizeRadius(radius);
        // Shells run from 0 to ceil(radius). A radius of 10 gives 11 shells, and a radius of 0
        // gives just the center shell.
        return (int) Math.ceil(normalizedRadius) + 1;
    }

    /** Radius reached by one fixed one-block shell, capped at the blast radius. */
    public static double radiusForCascadeShell(double radius, int shell) {
        double normalizedRadius = normalizeRadius(radius);
        // A shell's index is its radius in blocks. Radius 10.5, shell 11 gives 10.5, and a
        // negative shell gives 0.
        return Math.min(normalizedRadius, Math.max(0, shell));
    }

    /**
     * Maps a distance from center to the fixed one-block shell that contains it. Shell zero is the
     * exact center, so later shells resolve at {@code ceil(distance)}. Distances beyond the radius clamp to the
     * outermost shell.
     */
    public static int cascadeShellForDistance(double radius, double distance) {
        double normalizedRadius = normalizeRadius(radius);
        if (!Double.isFinite(distance)) {
            throw new IllegalArgumentException("Cascade target distance must be finite: " + distance);
        }

        double containedDistance = clamp(distance, 0.0D, normalizedRadius);
        // Distance 3.2 resolves to shell 4 and 0 to shell 0. Negative distances clamp to the
        // center and distances past the radius clamp to the last shell.
        return Math.min(cascadeShellCount(normalizedRadius) - 1, (int) Math.ceil(containedDistance));
    }

    /** Charge below maximum keeps a central safe core; maximum charge commits to the full blast. */
    public static double safeCoreRadius(int charge) {
        // Only exactly MAXIMUM_CHARGE removes the core; chargeForTicks never exceeds that value.
        return charge < MAXIMUM_CHARGE ? PARTIAL_CHARGE_SAFE_CORE_RADIUS : 0.0D;
    }

    private static double chargeFraction(int charge) {
        return clamp((charge - MINIMUM_CHARGE) / (double) (MAXIMUM_CHARGE - MINIMUM_CHARGE), 0.0D, 1.0D);
    }

    private static double normalizeRadius(double radius) {
        if (!Double.isFinite(radius)) {
            throw new IllegalArgumentException("Cascade radius must be finite: " + radius);
        }
        // A negative radius becomes 0, while NaN and infinities are rejected.
        return Math.max(0.0D, radius);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
