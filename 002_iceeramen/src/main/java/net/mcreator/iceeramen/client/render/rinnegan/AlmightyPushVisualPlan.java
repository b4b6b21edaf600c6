package net.mcreator.iceeramen.client.render.rinnegan;

import net.minecraft.util.math.MathHelper;

/** Deterministic visual decisions shared by the Push renderer and particle ledger. */
public final class AlmightyPushVisualPlan {
    /** Number of trailing rings behind the leading pressure sphere. */
    public static final int TRAILING_RING_COUNT = 3;

    /** Resting heartbeat radius between beats. */
    public static final float CHARGING_MINIMUM_RADIUS = 1.0F;

    /** Primary heartbeat peak radius. */
    public static final float CHARGING_MAXIMUM_RADIUS = 1.5F;

    /** Smaller secondary heartbeat peak. */
    public static final float CHARGING_SECONDARY_BEAT_RADIUS = 1.3F;

    /** One second of logical ticks between heartbeats. */
    public static final float CHARGING_HEARTBEAT_PERIOD_TICKS = 20.0F;
    /**
     * Phase timeline in ticks: rise to 1.5 by 3, fall by 6, rise to 1.3 by 9, fall by 12, then
     * rest until 20. These values must stay increasing and below the period.
     */
    private static final float PRIMARY_BEAT_PEAK_TICKS = 3.0F;
    private static final float PRIMARY_BEAT_END_TICKS = 6.0F;
    private static final float SECONDARY_BEAT_PEAK_TICKS = 9.0F;
    private static final float SECONDARY_BEAT_END_TICKS = 12.0F;

    /** Tempo multiplier reached at the end of the charge ramp and held afterwards. */
    public static final float CHARGING_FINAL_TEMPO_MULTIPLIER = 2.5F;

    private AlmightyPushVisualPlan() {
    }

    public static float frontRadius(float maximumRadius, float progress) {
        return Math.max(0.0F, maximumRadius) * MathHelper.func_76131_a(progress, 0.0F, 1.0F);
    }

    /** Pressure sphere alpha, capped well below opaque. */
    public static float pressureSphereAlpha(float fade) {
        return MathHelper.func_76131_a(fade, 0.0F, 1.0F) * 0.34F;
    }

    /**
     * Two heartbeat peaks followed by a resting interval, each edge eased with a
     * quintic smoothstep.
     */
    public static float chargingPulseRadius(float elapsedTicks, float maximumChargeTicks) {
        // Phase comes from the integrated clock, so speeding up never makes the phase jump.
        float phase = chargingHeartbeatClock(elapsedTicks, maximumChargeTicks)
                % CHARGING_HEARTBEAT_PERIOD_TICKS;
        if (phase < PRIMARY_BEAT_PEAK_TICKS) {
            return smoothLerp(CHARGING_MINIMUM_RADIUS, CHARGING_MAXIMUM_RADIUS,
                    phase / PRIMARY_BEAT_PEAK_TICKS);
        }
        if (phase < PRIMARY_BEAT_END_TICKS) {
            return smoothLerp(CHARGING_MAXIMUM_RADIUS, CHARGING_MINIMUM_RADIUS,
                    (phase - PRIMARY_BEAT_PEAK_TICKS) /
                            (PRIMARY_BEAT_END_TICKS - PRIMARY_BEAT_PEAK_TICKS));
        }
        if (phase < SECONDARY_BEAT_PEAK_TICKS) {
            return smoothLerp(CHARGING_MINIMUM_RADIUS, CHARGING_SECONDARY_BEAT_RADIUS,
                    (phase - PRIMARY_BEAT_END_TICKS) /
                            (SECONDARY_BEAT_PEAK_TICKS - PRIMARY_BEAT_END_TICKS));
        }
        if (phase < SECONDARY_BEAT_END_TICKS) {
            return smoothLerp(CHARGING_SECONDARY_BEAT_RADIUS, CHARGING_MINIMUM_RADIUS,
                    (phase - SECONDARY_BEAT_PEAK_TICKS) /
                            (SECONDARY_BEAT_END_TICKS - SECONDARY_BEAT_PEAK_TICKS));
        }
        return CHARGING_MINIMUM_RADIUS;
    }

    public static float chargingPulseAlpha(float elapsedTicks, float maximumChargeTicks) {
        float radius = chargingPulseRadius(elapsedTicks, maximumChargeTicks);
        // Rest gives alpha 0.16, the primary peak 0.38, and the secondary peak (pulse 0.6) about
        // 0.292.
        float pulse = (radius - CHARGING_MINIMUM_RADIUS) /
                (CHARGING_MAXIMUM_RADIUS - CHARGING_MINIMUM_RADIUS);
        return 0.16F + MathHelper.func_76131_a(pulse, 0.0F, 1.0F) * 0.22F;
    }

    /** Cumulative heartbeat clock: accelerates linearly over the charge, then runs at the final tempo. */
    static float chargingHeartbeatClock(float elapsedTicks, float maximumChargeTicks) {
        float clampedElapsed = Float.isFinite(elapsedTicks) ? Math.max(0.0F, elapsedTicks) : 0.0F;
        // A non-positive or non-finite length gives a constant-tempo clock.
        if (!Float.isFinite(maximumChargeTicks) || maximumChargeTicks <= 0.0F) {
            return clampedElapsed;
        }
        float rampElapsed = Math.min(clampedElapsed, maximumChargeTicks);
        float accelerationTicks = CHARGING_FINAL_TEMPO_MULTIPLIER - 1.0F;
        // With max 120: elapsed 60 gives 60 + 1.5*3600/240 = 82.5, and elapsed 120 gives 210.
        float integratedRamp = rampElapsed + accelerationTicks * rampElapsed * rampElapsed /
                (2.0F * maximumChargeTicks);
        // Past the ramp the clock runs at 2.5x, so elapsed 130 gives 210 + 25 = 235.
        float extendedHold = (clampedElapsed - rampElapsed) * CHARGING_FINAL_TEMPO_MULTIPLIER;
        return integratedRamp + extendedHold;
    }

    /** Raw local charge derivative in multiples of the authored heartbeat rate. */
    static float chargingHeartbeatTempoMultiplier(float elapsedTicks, float maximumChargeTicks) {
        if (!Float.isFinite(maximumChargeTicks) || maximumChargeTicks <= 0.0F) {
            return 1.0F;
        }
        float clampedElapsed = Float.isFinite(elapsedTicks) ? Math.max(0.0F, elapsedTicks) : 0.0F;
        float rampProgress = MathHelper.func_76131_a(clampedElapsed / maximumChargeTicks, 0.0F, 1.0F);
        // Elapsed 60 of 120 gives 1.75.
        return 1.0F + (CHARGING_FINAL_TEMPO_MULTIPLIER - 1.0F) * rampProgress;
    }

    public static float trailingRadius(float frontRadius, int trailIndex) {
        if (trailIndex < 0 || trailIndex >= TRAILING_RING_COUNT) {
            throw new IllegalArgumentException("Invalid Almighty Push trail index.");
        }
        // A front of 5 gives 4.45, 3.73 and 3.01. Small fronts clamp to 0.
        return Math.max(0.0F, frontRadius - 0.55F - trailIndex * 0.72F);
    }

    public static float trailingAlpha(float fade, int trailIndex) {
        if (trailIndex < 0 || trailIndex >= TRAILING_RING_COUNT) {
            throw new IllegalArgumentException("Invalid Almighty Push trail index.");
        }
        // Base alpha is 0.52, 0.40 or 0.28 by index.
        return MathHelper.func_76131_a(fade, 0.0F, 1.0F) * (0.52F - trailIndex * 0.12F);
    }

    public static float contactFlash(float elapsedTicks) {
        // Returns 1 at tick 0, 0.5 at tick 2, and 0 from tick 4 on.
        return 1.0F - MathHelper.func_76131_a(elapsedTicks / 4.0F, 0.0F, 1.0F);
    }

    /**
     * Quality and camera distance choose a stride before particle objects are created.
     * {@code particleSettingOrdinal}: all = 0, decreased = 1, minimal = 2.
     */
    public static int particleStride(int particleSettingOrdinal, double distanceSquared) {
        // Ordinals above 2 are treated as minimal. Beyond 56 blocks the stride doubles, and beyond
        // 96 it quadruples, up to 16.
        int stride = particleSettingOrdinal <= 0 ? 1 : particleSettingOrdinal == 1 ? 2 : 4;
        if (distanceSquared > 96.0D * 96.0D) {
            stride *= 4;
        } else if (distanceSquared > 56.0D * 56.0D) {
            stride *= 2;
        }
        return stride;
    }

    public static boolean emissionDue(int elapsedTicks, int stride) {
        // Negative ages are never due. A stride of 0 or less acts as 1.
        return elapsedTicks >= 0 && elapsedTicks % Math.max(1, stride) == 0;
    }

    /**
     * Converts the authoritative age ledger into the newest pending emission. Jumps are intentional:
     * rendering an arbitrarily long historical backlog would create a particle storm and therefore
     * become the cause of a frame-rate collapse.
     */
    public static boolean shouldEmitAge(Integer previousAge, int currentAge) {
        return currentAge >= 0 && (previousAge == null || currentAge > previousAge);
    }

    /** Ring tessellation chosen by camera distance. */
    public static int meshSegments(double distanceSquared) {
        // 72 segments within 32 blocks, 48 within 64, otherwise 28.
        return distanceSquared <= 32.0D * 32.0D ? 72 : distanceSquared <= 64.0D * 64.0D ? 48 : 28;
    }

    /** Number of terrain contact samples for a given ring tessellation. */
    public static int terrainSamples(int meshSegments) {
        // 72, 48 and 28 segments map to 24, 16 and 12 samples.
        return meshSegments >= 64 ? 24 : meshSegments >= 40 ? 16 : 12;
    }

    public static double sampleAngle(int seed, int elapsedTicks, int sampleIndex) {
        return random01(seed, elapsedTicks, sampleIndex, 1374496523) * Math.PI * 2.0D;
    }

    public static double sampleRadiusScale(int seed, int elapsedTicks, int sampleIndex) {
        // Scale ranges from 0.94 to 1.06.
        return 0.94D + random01(seed, elapsedTicks, sampleIndex, 739982445) * 0.12D;
    }

    private static double random01(int seed, int age, int index, int salt) {
        // Distinct salts keep angle and radius draws independent for the same sample.
        int value = seed ^ (age * 668_265_261) ^ (index * 73_244_475) ^ salt;
        value ^= value >>> 16;
        value *= 0x7FEB_352D;
        value ^= value >>> 15;
        value *= 0x846C_A68B;
        value ^= value >>> 16;
        // Drops the sign bit, giving a value in [0, 1].
        return (value & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
    }

    private static float smoothLerp(float start, float end, float progress) {
        float clamped = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
        // Quintic 6t^5 - 15t^4 + 10t^3, which is flat at both ends; t = 0.5 gives 0.5.
        float eased = clamped * clamped * clamped *
                (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
        // Output is clamped to 1.0 to 1.5, so this helper only suits charging radii.
        return MathHelper.func_76131_a(start + (end - start) * eased,
                CHARGING_MINIMUM_RADIUS, CHARGING_MAXIMUM_RADIUS);
    }
}
