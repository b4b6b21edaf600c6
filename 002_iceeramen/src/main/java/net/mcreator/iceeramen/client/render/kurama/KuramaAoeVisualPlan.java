/*
 * Turns a normalized progress value or an effect age in ticks into visibility, radius, brightness
 * and level-of-detail numbers for the AoE visuals, using only fixed constants and no state. Most
 * curves pass through smooth, an ease-in, ease-out cubic. The three bomb pulses are read from
 * parallel tables indexed by pulse number, and each accessor checks the index first. Warning and
 * impact fades share terminalVisibility and differ only in where the fade begins: 0.90 for
 * warnings and 0.68 for impacts.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.minecraft.util.math.MathHelper;

/** Immutable timing contract for the Kurama AoE renderer. No Minecraft objects or live rendering state are held. */
final class KuramaAoeVisualPlan {
    static final int BOMB_IMPACT_LIFETIME_TICKS = 34;
    static final int BOMB_PULSE_COUNT = 3;
    static final int BOMB_PULSE_BRIGHTNESS_CREST_COUNT = 2;
    static final float BOMB_PULSE_INITIAL_RADIUS_SCALE = 0.08F;
    static final float BOMB_PULSE_EXPANSION_END = 0.90F;
    static final float BOMB_PULSE_FADE_START = 0.18F;
    static final float BOMB_FLASH_END_TICK = 3.0F;
    static final float BOMB_FLASH_MIN_RADIUS = 0.18F;
    static final float BOMB_FLASH_MAX_RADIUS = 1.35F;
    static final float BOMB_FADE_START_PROGRESS = 0.68F;
    static final int ROAR_WARNING_SECTORS = 9;
    static final int SKYFALL_WARNING_SECTORS = 8;
    static final int POUNCE_WARNING_TICKS = 12;


    private static final float BOMB_PULSE_FADE_IN_END = 0.06F;
    /**
     * Pulses start four ticks apart and each ends later than the one before, so the last ends at
     * tick 34, the same as BOMB_IMPACT_LIFETIME_TICKS. Entries at the same position in these three
     * tables belong to the same pulse.
     */
    private static final int[] BOMB_PULSE_START_TICKS = { 0, 4, 8 };
    private static final int[] BOMB_PULSE_END_TICKS = { 22, 28, 34 };
    private static final float[] BOMB_PULSE_MAX_RADIUS_SCALES = { 2.0F, 2.5F, 3.0F };

    private KuramaAoeVisualPlan() {
    }

    static float warningVisibility(float progress) {
        return terminalVisibility(progress, 0.90F);
    }

    static float impactVisibility(float progress) {
        return terminalVisibility(progress, BOMB_FADE_START_PROGRESS);
    }

    /**
     * Visibility stays full up to fadeStart, then eases down, and it is zero at progress 1 or
     * beyond. The max keeps the divisor positive when fadeStart is 1 or more. Example with
     * fadeStart 0.68 and progress 0.84: (0.84−0.68)/0.32 = 0.5, smooth(0.5) is 0.5, so visibility
     * is 0.5.
     */
    static float terminalVisibility(float progress, float fadeStart) {
        if (progress >= 1.0F) {
            return 0.0F;
        }
        if (progress <= fadeStart) {
            return 1.0F;
        }
        return 1.0F - smooth((progress - fadeStart) / Math.max(0.001F, 1.0F - fadeStart));
    }

    /**
     * Math.max treats a negative radius as zero, and the result shrinks from the full radius at
     * progress 0 as smooth(progress) rises.
     */
    static float countdownRadius(float radius, float progress) {
        return Math.max(0.0F, radius) * (1.0F - smooth(progress));
    }

    /**
     * Visibility is zero before age 0 and from tick 3 on. Between those ages it eases down from 1.
     */
    static float bombFlashVisibility(float ageTicks) {
        if (ageTicks < 0.0F || ageTicks >= BOMB_FLASH_END_TICK) {
            return 0.0F;
        }
        return 1.0F - smooth(ageTicks / BOMB_FLASH_END_TICK);
    }

    /**
     * Example at 1.5 ticks: smooth(0.5) is 0.5, giving 0.18 + 1.17*0.5 = 0.765. Unlike
     * bombFlashVisibility, the age is not range-checked here.
     */
    static float bombFlashRadius(float ageTicks) {
        return Math.min(BOMB_FLASH_MAX_RADIUS,
                BOMB_FLASH_MIN_RADIUS + (BOMB_FLASH_MAX_RADIUS - BOMB_FLASH_MIN_RADIUS) * smooth(ageTicks / BOMB_FLASH_END_TICK));
    }

    static int bombPulseStartTick(int pulseIndex) {
        checkBombPulseIndex(pulseIndex);
        return BOMB_PULSE_START_TICKS[pulseIndex];
    }

    static int bombPulseEndTick(int pulseIndex) {
        checkBombPulseIndex(pulseIndex);
        return BOMB_PULSE_END_TICKS[pulseIndex];
    }

    static float bombPulseMaximumScale(int pulseIndex) {
        checkBombPulseIndex(pulseIndex);
        return BOMB_PULSE_MAX_RADIUS_SCALES[pulseIndex];
    }

    static boolean bombPulseActive(int pulseIndex, float ageTicks) {
        return ageTicks >= bombPulseStartTick(pulseIndex) && ageTicks < bombPulseEndTick(pulseIndex);
    }

    /**
     * Gives the share of this pulse's own window that has passed. For pulse 1 at age 16 it is
     * (16−4)/24 = 0.5.
     */
    static float bombPulseLocalProgress(int pulseIndex, float ageTicks) {
        final int startTick = bombPulseStartTick(pulseIndex);
        final int duration = bombPulseEndTick(pulseIndex) - startTick;
        return MathHelper.func_76131_a((ageTicks - (float) startTick) / (float) duration, 0.0F, 1.0F);
    }

    static float bombPulseRadiusScale(int pulseIndex, float ageTicks) {
        final float localProgress = bombPulseLocalProgress(pulseIndex, ageTicks);
        // Expansion is measured against 90% of the window. Example for pulse 1 at local progress
        // 0.45: 0.45/0.9 = 0.5, smooth gives 0.5, and the scale is 0.08 + (2.5−0.08)*0.5 = 1.29.
        final float expansion = smooth(localProgress / BOMB_PULSE_EXPANSION_END);
        final float maximum = bombPulseMaximumScale(pulseIndex);
        return BOMB_PULSE_INITIAL_RADIUS_SCALE
                + (maximum - BOMB_PULSE_INITIAL_RADIUS_SCALE) * expansion;
    }

    static float bombPulseRadius(float gameplayRadius, int pulseIndex, float ageTicks) {
        return Math.max(0.0F, gameplayRadius) * bombPulseRadiusScale(pulseIndex, ageTicks);
    }

    static float bombPulseVisibility(int pulseIndex, float ageTicks) {
        if (!bombPulseActive(pulseIndex, ageTicks)) {
            return 0.0F;
        }
        final float localProgress = bombPulseLocalProgress(pulseIndex, ageTicks);
        // Fade-in is measured over the first 6% of the window, and from 18% a quadratic fade-out
        // runs to the end. Example for pulse 0 (22 ticks) at age 12.1: local progress is 0.55,
        // fadeProgress is (0.55−0.18)/0.82 ≈ 0.451, and fadeOut is about 0.80.
        final float fadeIn = smooth(localProgress / BOMB_PULSE_FADE_IN_END);
        final float fadeProgress = MathHelper.func_76131_a(
                (localProgress - BOMB_PULSE_FADE_START) / (1.0F - BOMB_PULSE_FADE_START), 0.0F, 1.0F);
        final float fadeOut = 1.0F - fadeProgress * fadeProgress;
        return MathHelper.func_76131_a(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    static float bombPulseBrightness(int pulseIndex, float ageTicks) {
        if (!bombPulseActive(pulseIndex, ageTicks)) {
            return 0.0F;
        }
        final float expansionProgress = Math.min(1.0F,
                bombPulseLocalProgress(pulseIndex, ageTicks) / BOMB_PULSE_EXPANSION_END);
        // The argument sweeps 0 to 2π across the expansion part of the window. The result is 0.68
        // plus 0.32 times the squared wave value, and bombPulseBrightnessCrestTick places its
        // crests at one quarter and three quarters of this sweep.
        final float wave = MathHelper.func_76126_a((float) (Math.PI * 2.0) * expansionProgress);
        return 0.68F + 0.32F * wave * wave;
    }

    static int bombPulseBrightnessCrestTick(int pulseIndex, int crestIndex) {
        checkBombPulseIndex(pulseIndex);
        if (crestIndex < 0 || crestIndex >= BOMB_PULSE_BRIGHTNESS_CREST_COUNT) {
            throw new IllegalArgumentException("Bomb pulse crest index out of range: " + crestIndex);
        }
        final int startTick = bombPulseStartTick(pulseIndex);
        final int duration = bombPulseEndTick(pulseIndex) - startTick;
        final float crestFraction = crestIndex == 0 ? 0.25F : 0.75F;
        // Example for pulse 2, which spans ticks 8 to 34: crest 1 is round(8 + 26*0.9*0.75) =
        // round(25.55) = 26.
        return Math.round((float) startTick + duration * BOMB_PULSE_EXPANSION_END * crestFraction);
    }

    static int bombSphereLatitudeSegments(int lodStride) {
        // A stride of 1 or less gives the finest sphere, 2 gives a medium one, and anything larger
        // gives the coarsest. Longitude always has twice as many segments as latitude.
        return lodStride <= 1 ? 24 : (lodStride <= 2 ? 18 : 12);
    }

    static int bombSphereLongitudeSegments(int lodStride) {
        return lodStride <= 1 ? 48 : (lodStride <= 2 ? 36 : 24);
    }

    static float chevronTravel(float progress) {
        return 1.0F - smooth(progress);
    }

    /**
     * Multiplies a settings factor by a distance factor. An ordinal of 0 or less gives 1, ordinal
     * 1 gives 2, and higher ordinals give 4. A squared distance up to 576 (distance 24) gives 1,
     * up to 2304 (distance 48) gives 2, and beyond that gives 4. Example: ordinal 1 at distance 30
     * (squared 900) yields 2*2 = 4.
     */
    static int particleStride(int particleSettingOrdinal, double distanceSquared) {
        final int settingStride = particleSettingOrdinal <= 0 ? 1 : (particleSettingOrdinal == 1 ? 2 : 4);
        final int distanceStride = distanceSquared <= 576.0 ? 1 : (distanceSquared <= 2304.0 ? 2 : 4);
        return settingStride * distanceStride;
    }


    /**
     * Applies the cubic 3t²−2t³ to the value returned by func_76131_a, so an input of 0.5 maps to
     * 0.5.
     */
    static float smooth(float value) {
        final float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Shared guard for all three pulse tables, so a bad index throws before any array is read.
     */
    private static void checkBombPulseIndex(int pulseIndex) {
        if (pulseIndex < 0 || pulseIndex >= BOMB_PULSE_COUNT) {
            throw new IllegalArgumentException("Bomb pulse index out of range: " + pulseIndex);
        }
    }
}
