/*
 * Schedules 48 charge motes so that each reaches the bomb at its own tick between 4 and 22, with
 * every value derived from a seed and no stored state. arrivalRank orders the motes, and
 * arrivalTick spreads those ranks evenly over that span. startTick, travelProgress and
 * contactVisibility build each mote's flight and its brief contact flash around that arrival.
 * absorbedFraction and radiusScale count the arrivals so far to grow the bomb, and the same seed
 * always yields the same schedule.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.minecraft.util.math.MathHelper;

/**
 * Pure timing plan for the charge motes of the gathering bomb.
 */
final class KuramaBombChargeVisualPlan {
    static final int MOTE_COUNT = 48;
    static final int BLUE_MOTE_COUNT = 32;
    static final int RED_MOTE_COUNT = 16;
    static final float FIRST_ARRIVAL_TICK = 4.0F;
    static final float LAST_ARRIVAL_TICK = 22.0F;
    static final float RELEASE_TICK = 26.0F;
    static final float INITIAL_RADIUS_SCALE = 0.18F;

    private static final int[] COPRIME_STEPS = { 1, 5, 7, 11, 13, 17, 19, 23, 25, 29, 31, 35, 37, 41, 43, 47 };

    private KuramaBombChargeVisualPlan() {
    }

    /**
     * Every index with remainder 2 when divided by 3 is red, which gives 16 of the 48 motes and
     * matches RED_MOTE_COUNT.
     */
    static boolean isRedMote(int index) {
        requireMoteIndex(index);
        return index % 3 == 2;
    }

    /**
     * Deterministic multiplicative congruence: index is multiplied by a step that is coprime with
     * 48 and offset by a seed-derived phase, guaranteeing forty-eight unique arrival ranks.
     */
    static int arrivalRank(int index, int seed) {
        requireMoteIndex(index);
        final int step = COPRIME_STEPS[Math.floorMod(mix(seed ^ 0x4b555241), COPRIME_STEPS.length)];
        final int offset = Math.floorMod(mix(seed ^ 0x54424243), MOTE_COUNT);
        return Math.floorMod(index * step + offset, MOTE_COUNT);
    }

    static float arrivalTick(int index, int seed) {
        final int rank = arrivalRank(index, seed);
        // Rank 0 arrives at tick 4 and rank 47 at tick 22. Example: rank 10 arrives at 4 +
        // 18*10/47 ≈ 7.83.
        return FIRST_ARRIVAL_TICK + (LAST_ARRIVAL_TICK - FIRST_ARRIVAL_TICK) * rank / (MOTE_COUNT - 1);
    }

    static float startTick(int index, int seed) {
        // Each flight lasts 5 to 8 ticks, set by a per-mote pseudo-random value. The max makes
        // early motes start at tick 0, which shortens their flights.
        final float travelTicks = 5.0F + 3.0F * random01(seed, index, 20903);
        return Math.max(0.0F, arrivalTick(index, seed) - travelTicks);
    }

    static float travelProgress(float authoredAgeTicks, int index, int seed) {
        final float start = startTick(index, seed);
        final float arrival = arrivalTick(index, seed);
        if (arrival <= start) {
            return authoredAgeTicks >= arrival ? 1.0F : 0.0F;
        }
        return smooth(MathHelper.func_76131_a((authoredAgeTicks - start) / (arrival - start), 0.0F, 1.0F));
    }

    static float absorbedFraction(float authoredAgeTicks, int seed) {
        int absorbed = 0;
        // Because ranks are unique, each arrival tick adds exactly one mote to this count.
        for (int index = 0; index < MOTE_COUNT; index++) {
            if (authoredAgeTicks >= arrivalTick(index, seed)) {
                absorbed++;
            }
        }
        return (float) absorbed / (float) MOTE_COUNT;
    }

    static float radiusScale(float authoredAgeTicks, int seed) {
        final float absorbed = absorbedFraction(authoredAgeTicks, seed);
        // The scale starts at 0.18 with no arrivals and reaches 1.0 once all 48 have arrived.
        // Example: at 24 arrivals it is 0.18 + 0.82*0.5 = 0.59.
        return INITIAL_RADIUS_SCALE + (1.0F - INITIAL_RADIUS_SCALE) * absorbed;
    }

    static float contactVisibility(float authoredAgeTicks, int index, int seed) {
        // The flash lasts two ticks after arrival and fades from 1. One tick after arrival,
        // smooth(0.5) leaves 0.5.
        final float contactAge = authoredAgeTicks - arrivalTick(index, seed);
        if (contactAge < 0.0F || contactAge >= 2.0F) {
            return 0.0F;
        }
        return 1.0F - smooth(contactAge * 0.5F);
    }

    private static float smooth(float value) {
        final float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static float random01(int seed, int index, int salt) {
        // Mixing the index and salt into the seed lets different motes and different uses draw
        // separate values. The low 24 bits are divided by their maximum, giving 0 through 1
        // inclusive.
        final int mixed = mix(seed ^ index * 0x9E3779B9 ^ salt);
        return (mixed & 0x00FFFFFF) / 16777215.0F;
    }

    /**
     * Alternating xor-shifts and multiplications spread the input bits across the whole result, so
     * nearby seeds give unrelated steps and offsets.
     */
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    private static void requireMoteIndex(int index) {
        if (index < 0 || index >= MOTE_COUNT) {
            throw new IllegalArgumentException("Mote index is outside the charge plan: " + index);
        }
    }
}
