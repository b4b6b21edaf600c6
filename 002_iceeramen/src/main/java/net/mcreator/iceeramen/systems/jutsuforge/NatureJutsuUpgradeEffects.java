package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps nature-jutsu upgrade tiers to concrete gameplay effect values and
 * damage projections.
 */
public final class NatureJutsuUpgradeEffects {

    /** Canonical requirement ids of the families with dedicated effects. */
    public static final String GREAT_FIREBALL_ID = "fire_great_fireball";
    public static final String DESTROYER_FLAME_ID = "fire_destroyer_flame";
    public static final String VACUUM_WAVE_ID = "wind_release_vacuum_wave";
    public static final String BREAKTHROUGH_ID = "wind_release_breakthrough";
    public static final String WATER_DRAGON_ID = "water_release_water_dragon";

    public static final int HALF_SECOND_TICKS = 10;
    /** Water Dragon shots open the first three slots, then recycle them. */
    public static final int WATER_DRAGON_FORMATION_SLOTS = 3;
    public static final double WATER_DRAGON_SPLASH_RATIO = 0.7D;

    private NatureJutsuUpgradeEffects() {
    }

    /**
     * A damage response declared by a family. LEGACY delegates to the service's
     * tier scaling; the others project linearly toward a tier-V target.
     */
    public enum DamageCurve {
        /**
         * NaN marks LEGACY because isLegacy tests finiteness. A new curve needs a finite target or
         * it silently becomes legacy.
         */
        LEGACY(Double.NaN),
        DESTROYER_FLAME_INITIAL(24.0D),
        VACUUM_WAVE_HIT(18.0D),
        BREAKTHROUGH_PULSE(8.0D),
        WATER_DRAGON_DIRECT(20.0D),
        WATER_DRAGON_SPLASH(14.0D);

        private final double tierVTarget;

        DamageCurve(double tierVTarget) {
            this.tierVTarget = tierVTarget;
        }

        boolean isLegacy() {
            return !Double.isFinite(this.tierVTarget);
        }

        double getTierVTarget() {
            return this.tierVTarget;
        }
    }

    /** Unit of a displayed effect value. */
    public enum ValueKind {
        NUMBER, BLOCKS, SECONDS, PERCENT, MULTIPLIER
    }

    /** Immutable effect key, value and unit. */
    public static final class EffectValue {
        private final String key;
        private final double value;
        private final ValueKind kind;

        private EffectValue(String key, double value, ValueKind kind) {
            this.key = key;
            this.value = value;
            this.kind = kind;
        }

        public String getKey() {
            return this.key;
        }

        public double getValue() {
            return this.value;
        }

        public ValueKind getKind() {
            return this.kind;
        }
    }

    /**
     * Display projection of per-tier effect values for a requirement. Families
     * without dedicated effects show the tier damage multiplier.
     */
    public static List<EffectValue> effectValues(String requirementId, NatureJutsuUpgradeTier tier) {
        NatureJutsuUpgradeTier checkedTier = requireTier(tier);
        // Capacity three matches the most values any family adds.
        List<EffectValue> values = new ArrayList<EffectValue>(3);
        // Ids must match exactly. A null id falls through to the damage multiplier branch.
        if (GREAT_FIREBALL_ID.equals(requirementId)) {
            double scale = additiveFifteenPercentScale(checkedTier);
            values.add(effect("travel_speed", 1.35D * scale, ValueKind.NUMBER));
            values.add(effect("size", 100.0D * scale, ValueKind.PERCENT));
            values.add(effect("impact_radius", 5.0D * scale, ValueKind.BLOCKS));
        } else if (DESTROYER_FLAME_ID.equals(requirementId)) {
            // Tier 0 has no linger, so its linger tick damage displays as zero.
            int level = checkedTier.getLevel();
            // Linger lasts one second per level, matching destroyerFlameLingerTicks, with two
            // pulses per second. Level 3 gives 3 seconds and 6 pulses.
            values.add(effect("linger_duration", level, ValueKind.SECONDS));
            values.add(effect("linger_tick_damage",
                    level == 0 ? 0.0D : destroyerFlameTickDamage(checkedTier), ValueKind.NUMBER));
            values.add(effect("linger_pulses", level * 2.0D, ValueKind.NUMBER));
        } else if (VACUUM_WAVE_ID.equals(requirementId)) {
            values.add(effect("shot_count", vacuumWaveShotCount(checkedTier), ValueKind.NUMBER));
        } else if (BREAKTHROUGH_ID.equals(requirementId)) {
            values.add(effect("range", breakthroughRange(checkedTier), ValueKind.BLOCKS));
        } else if (WATER_DRAGON_ID.equals(requirementId)) {
            values.add(effect("dragon_count", waterDragonCount(checkedTier), ValueKind.NUMBER));
            values.add(effect("splash_radius", waterDragonSplashRadius(checkedTier), ValueKind.BLOCKS));
        } else {
            values.add(effect("damage_multiplier", checkedTier.getDamageMultiplier(), ValueKind.MULTIPLIER));
        }
        return Collections.unmodifiableList(values);
    }

    /** Scale of {@code 1 + 0.15 * level}. */
    public static double additiveFifteenPercentScale(NatureJutsuUpgradeTier tier) {
        // Level 2 gives 1.3, so Great Fireball shows speed 1.755, size 130% and impact radius 6.5.
        return 1.0D + 0.15D * requireTier(tier).getLevel();
    }

    /**
     * Projects tier-0 damage to the given tier. LEGACY delegates to the service's
     * scaling; a declared curve uses {@code v0 + (v5 - v0) * level / 5}.
     */
    public static double damageAt(double tierZeroDamage, NatureJutsuUpgradeTier tier,
                                  DamageCurve curve) {
        requireNonNegativeFinite(tierZeroDamage, "Tier 0 damage");
        NatureJutsuUpgradeTier checkedTier = requireTier(tier);
        if (curve == null) {
            throw new IllegalArgumentException("A damage curve is required.");
        }
        if (curve.isLegacy()) {
            return NatureJutsuUpgradeService.scaleDamage(tierZeroDamage, checkedTier);
        }
        // With 12 at Tier 0 and a target of 18, level 2 gives 12 + 6 * 2 / 5 = 14.4. If Tier 0
        // exceeds the target, damage falls as the level rises.
        return linearProjection(tierZeroDamage, curve.getTierVTarget(), checkedTier);
    }

    /** Float variant that rejects results outside the float range. */
    public static float damageAt(float tierZeroDamage, NatureJutsuUpgradeTier tier,
                                 DamageCurve curve) {
        double result = damageAt((double) tierZeroDamage, tier, curve);
        // A NaN or negative input is already rejected by the double overload, so only overflow
        // past the float range is checked here.
        if (result > Float.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Projected nature-jutsu damage exceeds the float range: " + result);
        }
        return (float) result;
    }

    public static double linearProjection(double tierZeroValue, double tierVValue,
                                          NatureJutsuUpgradeTier tier) {
        requireNonNegativeFinite(tierZeroValue, "Tier 0 value");
        requireNonNegativeFinite(tierVValue, "Tier V value");
        NatureJutsuUpgradeTier checkedTier = requireTier(tier);
        // Floating division keeps fractional steps: 0 to 8 at level 1 gives 1.6.
        return tierZeroValue + (tierVValue - tierZeroValue) * checkedTier.getLevel() / 5.0D;
    }

    // --- Effect formulas -------------------------------------------------

    /** One second (20 ticks) of linger per level. */
    public static int destroyerFlameLingerTicks(NatureJutsuUpgradeTier tier) {
        return requireTier(tier).getLevel() * 20;
    }

    /** Tier I = 3 .. Tier V = 7. */
    public static float destroyerFlameTickDamage(NatureJutsuUpgradeTier tier) {
        return 2.0F + requireTier(tier).getLevel();
    }

    /** Tier I = 2 .. Tier V = 6 shots. */
    public static int vacuumWaveShotCount(NatureJutsuUpgradeTier tier) {
        return 1 + requireTier(tier).getLevel();
    }

    /** Tier I = 11 .. Tier V = 23 blocks. */
    public static double breakthroughRange(NatureJutsuUpgradeTier tier) {
        return 8.0D + 3.0D * requireTier(tier).getLevel();
    }

    /** Tier I = 2 .. Tier V = 6 dragons. */
    public static int waterDragonCount(NatureJutsuUpgradeTier tier) {
        return 1 + requireTier(tier).getLevel();
    }

    /** Shots 0..5 cycle through the three formation slots. */
    public static int waterDragonFormationSlot(int shotOrdinal) {
        // Six ordinals cover the most dragons this file's counts produce, six. Ordinals 3, 4 and 5
        // map back to slots 0, 1 and 2.
        if (shotOrdinal < 0 || shotOrdinal > 5) {
            throw new IllegalArgumentException(
                    "Water Dragon shot ordinal must be between 0 and 5: " + shotOrdinal);
        }
        return shotOrdinal % WATER_DRAGON_FORMATION_SLOTS;
    }

    /** Tier I = 5 .. Tier V = 9 blocks. */
    public static double waterDragonSplashRadius(NatureJutsuUpgradeTier tier) {
        return 4.0D + requireTier(tier).getLevel();
    }

    public static float waterDragonDirectDamage(float tierZeroDamage, NatureJutsuUpgradeTier tier) {
        return damageAt(tierZeroDamage, tier, DamageCurve.WATER_DRAGON_DIRECT);
    }

    /** Splash deals 70% of the projected direct damage. */
    public static float waterDragonSplashDamage(float tierZeroDirectDamage,
                                                NatureJutsuUpgradeTier tier) {
        // Splash follows the direct curve, not WATER_DRAGON_SPLASH. At Tier V the direct target of
        // 20 gives 14, the same as that curve's target.
        return (float) (waterDragonDirectDamage(tierZeroDirectDamage, tier) * WATER_DRAGON_SPLASH_RATIO);
    }

    // --- Internals -------------------------------------------------------

    private static NatureJutsuUpgradeTier requireTier(NatureJutsuUpgradeTier tier) {
        if (tier == null) {
            throw new IllegalArgumentException("A bounded nature-jutsu tier is required.");
        }
        return tier;
    }

    private static EffectValue effect(String key, double value, ValueKind kind) {
        // Every displayed value must be finite and non-negative, so a formula that yields a
        // negative value throws instead of being shown.
        requireNonNegativeFinite(value, "Nature-jutsu effect value");
        return new EffectValue(key, value, kind);
    }

    private static void requireNonNegativeFinite(double value, String label) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(label + " must be finite and non-negative: " + value);
        }
    }
}
