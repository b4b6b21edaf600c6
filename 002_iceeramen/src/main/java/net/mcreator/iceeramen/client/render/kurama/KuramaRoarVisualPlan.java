/*
 * Works out, for each of three overlapping roar pulses, a radius scale, visibility and brightness
 * from a pulse index 0 to 2 and a fractional age in ticks. It also picks sphere segment counts per
 * detail level. Each per-pulse method first checks the index, then maps the age onto that pulse's
 * own window as progress from 0 to 1 and shapes it with smoothstep curves. It holds no state.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.minecraft.util.math.MathHelper;

/** Client-only, render-coordinate timing for Kurama's finite roar expansions. */
final class KuramaRoarVisualPlan {
    /**
     * Equals the end tick of the last pulse.
     */
    static final int DURATION_TICKS = 28;
    static final int PULSE_COUNT = 3;
    static final float START_RADIUS_SCALE = 0.08F;
    static final float EXPANSION_END_FRACTION = 0.88F;
    static final float FADE_START_FRACTION = 0.18F;
    static final float FIRST_BRIGHTNESS_CREST = 0.32F;
    static final float SECOND_BRIGHTNESS_CREST = 0.66F;

    /**
     * The windows are [0,18), [3,23) and [6,28), lasting 18, 20 and 22 ticks, with starts 3 ticks
     * apart.
     */
    private static final int[] PULSE_START_TICKS = new int[] { 0, 3, 6 };
    private static final int[] PULSE_END_TICKS = new int[] { 18, 23, 28 };
    private static final float[] PULSE_MAXIMUM_SCALES = new float[] {
        1.0F,
        1.3076923F,
        1.6153846F
    };

    private KuramaRoarVisualPlan() {
    }

    static int pulseStartTick(int pulseIndex) {
        return PULSE_START_TICKS[checkedPulse(pulseIndex)];
    }

    static int pulseEndTick(int pulseIndex) {
        return PULSE_END_TICKS[checkedPulse(pulseIndex)];
    }

    /**
     * The window is half-open, so pulse 0 is already inactive at age 18.
     */
    static boolean pulseActive(int pulseIndex, float ageTicks) {
        int pulse = checkedPulse(pulseIndex);
        return ageTicks >= PULSE_START_TICKS[pulse] && ageTicks < PULSE_END_TICKS[pulse];
    }

    static float pulseMaximumScale(int pulseIndex) {
        return PULSE_MAXIMUM_SCALES[checkedPulse(pulseIndex)];
    }

    /**
     * Not gated by `pulseActive`: before the start, progress is 0 and the start scale is used, and
     * expansion is finished by 88% of the window. For pulse 0 at age 9, progress is 0.5, 0.5/0.88
     * ≈ 0.568, and smooth gives about 0.602.
     */
    static float pulseRadiusScale(int pulseIndex, float ageTicks) {
        int pulse = checkedPulse(pulseIndex);
        float local = localProgress(pulse, ageTicks);
        float expansion = smooth(local / EXPANSION_END_FRACTION);
        return MathHelper.func_219799_g(
                expansion,
                START_RADIUS_SCALE,
                PULSE_MAXIMUM_SCALES[pulse]);
    }

    /**
     * A negative gameplay radius counts as 0.
     */
    static float pulseRadius(float gameplayRadius, int pulseIndex, float ageTicks) {
        return Math.max(0.0F, gameplayRadius) * pulseRadiusScale(pulseIndex, ageTicks);
    }

    /**
     * Stays at full strength for the first 18% of the window, then fades smoothly to 0. For pulse
     * 0 at age 9: (0.5 − 0.18)/0.82 ≈ 0.390, smooth ≈ 0.338, so visibility ≈ 0.662.
     */
    static float pulseVisibility(int pulseIndex, float ageTicks) {
        int pulse = checkedPulse(pulseIndex);
        if (!pulseActive(pulse, ageTicks)) {
            return 0.0F;
        }
        float local = localProgress(pulse, ageTicks);
        if (local <= FADE_START_FRACTION) {
            return 1.0F;
        }
        return 1.0F - smooth((local - FADE_START_FRACTION)
                / (1.0F - FADE_START_FRACTION));
    }

    /**
     * Sits at 0.72 and rises to 1.0 at progress 0.32 and 0.66. Each crest lifts brightness only
     * within 0.13 of its centre, so progress from 0.45 to 0.53 stays at 0.72.
     */
    static float pulseBrightness(int pulseIndex, float ageTicks) {
        int pulse = checkedPulse(pulseIndex);
        if (!pulseActive(pulse, ageTicks)) {
            return 0.0F;
        }
        float local = localProgress(pulse, ageTicks);
        float first = crest(local, FIRST_BRIGHTNESS_CREST, 0.13F);
        float second = crest(local, SECOND_BRIGHTNESS_CREST, 0.13F);
        return 0.72F + 0.28F * Math.max(first, second);
    }

    /**
     * For pulse 0, crest 0 is 0.32×18 = 5.76, rounded to 6, and crest 1 is 11.88, rounded to 12.
     * For pulse 2, crest 0 is 6 + 0.32×22 = 13.04, rounded to 13.
     */
    static int pulseBrightnessCrestTick(int pulseIndex, int crestIndex) {
        int pulse = checkedPulse(pulseIndex);
        float fraction;
        if (crestIndex == 0) {
            fraction = FIRST_BRIGHTNESS_CREST;
        } else if (crestIndex == 1) {
            fraction = SECOND_BRIGHTNESS_CREST;
        } else {
            throw new IllegalArgumentException("Roar crest index must be 0 or 1: " + crestIndex);
        }
        int start = PULSE_START_TICKS[pulse];
        int end = PULSE_END_TICKS[pulse];
        return Math.round(start + fraction * (end - start));
    }

    /**
     * A stride of 1 or less, including 0 and negatives, gives the finest mesh; any stride above 2
     * gives the coarsest. Longitude is always twice latitude.
     */
    static int sphereLatitudeSegments(int lodStride) {
        return lodStride <= 1 ? 24 : lodStride <= 2 ? 18 : 12;
    }

    static int sphereLongitudeSegments(int lodStride) {
        return lodStride <= 1 ? 48 : lodStride <= 2 ? 36 : 24;
    }

    private static float localProgress(int pulse, float ageTicks) {
        // The 0.001 floor guards against a zero-length window; the current windows are at least 18
        // ticks.
        float duration = PULSE_END_TICKS[pulse] - PULSE_START_TICKS[pulse];
        return MathHelper.func_76131_a(
                (ageTicks - PULSE_START_TICKS[pulse]) / Math.max(0.001F, duration),
                0.0F,
                1.0F);
    }

    /**
     * A triangular peak 1 − |value − center|/halfWidth, then smoothed. For example, progress 0.385
     * against centre 0.32 gives 0.5, and smooth(0.5) is 0.5.
     */
    private static float crest(float value, float center, float halfWidth) {
        return smooth(1.0F - Math.abs(value - center) / halfWidth);
    }

    private static int checkedPulse(int pulseIndex) {
        if (pulseIndex < 0 || pulseIndex >= PULSE_COUNT) {
            throw new IllegalArgumentException("Roar pulse index out of range: " + pulseIndex);
        }
        return pulseIndex;
    }

    /**
     * Smoothstep 3v² − 2v³ on the bounded value: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float smooth(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
