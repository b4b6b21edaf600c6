/*
 * Holds hover settings built and validated by a nested builder. The builder's constructor needs a
 * positive, finite hover height; duration and cooldown each take a tick range with 0 < min <= max,
 * and phaseCooldownScales takes two scales ordered Phase III <= Phase II <= 1. build refuses to
 * create a profile unless both ranges were set, and the private constructor copies every builder
 * field into final fields, so a profile does not change after creation. cooldownScaleForPhase maps
 * a phase number to 1 or to one of the two stored scales.
 */
package net.mcreator.iceeramen.systems.missions;

/**
 * Immutable hover settings for an NPC.
 *
 * <p>Holds the terrain hover height, the duration and cooldown tick ranges, and the cooldown scales
 * for later combat phases. It contains data and bounds only, no movement code.</p>
 */
public final class NpcAerialCombatProfile {
    private final double terrainHoverHeight;
    private final int durationMinTicks;
    private final int durationMaxTicks;
    private final int cooldownMinTicks;
    private final int cooldownMaxTicks;
    /**
     * Both scales default to 1.0 when phaseCooldownScales is never called; when set, each lies in
     * (0, 1] with phase three not above phase two.
     */
    private final double phaseTwoCooldownScale;
    private final double phaseThreeCooldownScale;

    private NpcAerialCombatProfile(Builder builder) {
        this.terrainHoverHeight = builder.terrainHoverHeight;
        this.durationMinTicks = builder.durationMinTicks;
        this.durationMaxTicks = builder.durationMaxTicks;
        this.cooldownMinTicks = builder.cooldownMinTicks;
        this.cooldownMaxTicks = builder.cooldownMaxTicks;
        this.phaseTwoCooldownScale = builder.phaseTwoCooldownScale;
        this.phaseThreeCooldownScale = builder.phaseThreeCooldownScale;
    }

    public static Builder builder(double terrainHoverHeight) {
        return new Builder(terrainHoverHeight);
    }

    public double getTerrainHoverHeight() {
        return terrainHoverHeight;
    }

    public int getDurationMinTicks() {
        return durationMinTicks;
    }

    public int getDurationMaxTicks() {
        return durationMaxTicks;
    }

    public int getCooldownMinTicks() {
        return cooldownMinTicks;
    }

    public int getCooldownMaxTicks() {
        return cooldownMaxTicks;
    }

    public double getPhaseTwoCooldownScale() {
        return phaseTwoCooldownScale;
    }

    public double getPhaseThreeCooldownScale() {
        return phaseThreeCooldownScale;
    }

    /** Monotonic cadence compression; higher phases never wait longer than lower phases. */
    public double cooldownScaleForPhase(int phaseNumber) {
        // Phase numbers of 1 or below, including zero and negatives, get no scaling; 2 returns the
        // phase-two scale and every number from 3 up returns the phase-three scale, for example
        // phase 5 with scales 0.8 and 0.6 gives 0.6.
        if (phaseNumber <= 1) {
            return 1.0D;
        }
        return phaseNumber == 2 ? phaseTwoCooldownScale : phaseThreeCooldownScale;
    }

    public static final class Builder {
        private final double terrainHoverHeight;
        /**
         * Left at zero until a setter runs; build treats a zero minimum as unset, which works
         * because requireTickRange rejects minimums below 1.
         */
        private int durationMinTicks;
        private int durationMaxTicks;
        private int cooldownMinTicks;
        private int cooldownMaxTicks;
        private double phaseTwoCooldownScale = 1.0D;
        private double phaseThreeCooldownScale = 1.0D;

        private Builder(double terrainHoverHeight) {
            requirePositiveFinite(terrainHoverHeight, "terrain hover height");
            this.terrainHoverHeight = terrainHoverHeight;
        }

        public Builder duration(int minimumTicks, int maximumTicks) {
            requireTickRange(minimumTicks, maximumTicks, "duration");
            this.durationMinTicks = minimumTicks;
            this.durationMaxTicks = maximumTicks;
            return this;
        }

        public Builder cooldown(int minimumTicks, int maximumTicks) {
            requireTickRange(minimumTicks, maximumTicks, "cooldown");
            this.cooldownMinTicks = minimumTicks;
            this.cooldownMaxTicks = maximumTicks;
            return this;
        }

        public Builder phaseCooldownScales(double phaseTwo, double phaseThree) {
            requirePositiveFinite(phaseTwo, "Phase II cooldown scale");
            requirePositiveFinite(phaseThree, "Phase III cooldown scale");
            // Checked after positivity: (0.8, 0.6) passes, (1.2, 0.5) fails because phase two
            // exceeds 1, and (0.6, 0.8) fails because phase three exceeds phase two.
            if (phaseTwo > 1.0D || phaseThree > phaseTwo) {
                throw new IllegalArgumentException(
                    "NPC aerial phase cooldown scales must satisfy Phase III <= Phase II <= 1.");
            }
            this.phaseTwoCooldownScale = phaseTwo;
            this.phaseThreeCooldownScale = phaseThree;
            return this;
        }

        /**
         * Only the minimums are checked here; a range that was set already has max >= min from
         * requireTickRange.
         */
        public NpcAerialCombatProfile build() {
            if (durationMinTicks <= 0) {
                throw new IllegalStateException(
                    "NPC aerial profile must configure a duration.");
            }
            if (cooldownMinTicks <= 0) {
                throw new IllegalStateException(
                    "NPC aerial profile must configure a cooldown.");
            }
            return new NpcAerialCombatProfile(this);
        }

        private static void requireTickRange(int minimumTicks, int maximumTicks, String label) {
            // Equal bounds are allowed, so (40, 40) gives a fixed length, while (0, 10) or (30,
            // 20) throw.
            if (minimumTicks <= 0 || maximumTicks < minimumTicks) {
                throw new IllegalArgumentException(
                    "NPC aerial profile " + label + " requires 0 < minimum <= maximum.");
            }
        }

        private static void requirePositiveFinite(double value, String label) {
            // NaN fails every comparison, so it needs its own test; infinities and values at or
            // below zero throw as well.
            if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D) {
                throw new IllegalArgumentException(
                    "NPC aerial profile requires positive finite " + label + ".");
            }
        }
    }
}
