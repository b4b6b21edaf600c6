/*
 * Pure functions that turn camera distance and animation progress or tick age into detail counts,
 * radii, alpha values and visibility factors for the tailfall warning lance and the impact rings.
 * Most curves clamp their input to 0..1, ease it with smooth, then interpolate between two fixed
 * endpoints, so out-of-range input just holds the end value.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.minecraft.util.math.MathHelper;

/** Side-effect-free calculations for warning-lance LOD and choreography. */
final class KuramaTailfallVisualPlan {
    static final float FULL_DISTANCE = 24.0F;
    static final float MEDIUM_DISTANCE = 48.0F;

    private KuramaTailfallVisualPlan() {}

    /**
     * Up to 24 blocks (576 squared) gets full detail, up to 48 (2304) gets medium, and anything
     * further gets the lowest counts.
     */
    static Lod forDistanceSquared(double distanceSquared) {
        if (distanceSquared <= FULL_DISTANCE * FULL_DISTANCE) {
            return new Lod(48, 12, 20, 14, 18, 18);
        }
        if (distanceSquared <= MEDIUM_DISTANCE * MEDIUM_DISTANCE) {
            return new Lod(32, 6, 10, 7, 9, 9);
        }
        return new Lod(24, 3, 5, 4, 5, 5);
    }

    /** Eases the closing wall from 86% to 18% of the radius. */
    static float closingRadius(float radius, float progress) {
        // Progress 0.5 eases to 0.5, giving 0.52 times the radius; a negative radius yields 0.
        return Math.max(0.0F, radius) * MathHelper.func_219799_g(
                smooth(progress), 0.86F, 0.18F);
    }

    /** Raises the lance over three ticks with a slight overshoot. */
    static float lanceRise(float ageTicks) {
        // Cubic ease-out over ages 0 to 3: it is 0 at age 0 and 1 at age 3 and later, and it rises
        // barely above 1 just before the end.
        float t = MathHelper.func_76131_a(ageTicks / 3.0F, 0.0F, 1.0F);
        float shifted = t - 1.0F;
        final float overshoot = 0.16F;
        return 1.0F + (overshoot + 1.0F) * shifted * shifted * shifted
                + overshoot * shifted * shifted;
    }

    static float lanceHeight(int seed) {
        return 8.0F + (float) KuramaRenderPrimitives.random01(seed, 0, 91.0) * 2.5F;
    }

    static float warningVisibility(float progress) {
        // Fully visible until progress 0.88, then fades out by 1; progress 0.94 gives 0.5.
        if (progress >= 1.0F) { return 0.0F; }
        return 1.0F - smooth((progress - 0.88F) / 0.12F);
    }

    /** Pulse whose period shortens from 20 to 6 ticks as progress rises. */
    static float warningUrgencyPulse(float ageTicks, float progress) {
        // The result stays between 0.72 and 1, and the max guard keeps the divisor at least 1.
        float period = MathHelper.func_219799_g(smooth(progress), 20.0F, 6.0F);
        float wave = MathHelper.func_76126_a(ageTicks * (float) Math.PI * 2.0F / Math.max(1.0F, period));
        return 0.72F + 0.28F * (wave * 0.5F + 0.5F);
    }

    /**
     * These alpha ramps all use the same eased progress, so every warning layer brightens in step.
     */
    static float warningFieldAlpha(float progress) {
        return MathHelper.func_219799_g(smooth(progress), 18.0F, 30.0F);
    }

    static float warningOuterAlpha(float progress) {
        return MathHelper.func_219799_g(smooth(progress), 165.0F, 235.0F);
    }

    static float warningSecondaryAlpha(float progress) {
        return MathHelper.func_219799_g(smooth(progress), 70.0F, 120.0F);
    }

    static float warningClosingAlpha(float progress) {
        return MathHelper.func_219799_g(smooth(progress), 110.0F, 190.0F);
    }

    static float impactBaseVisibility(float ageTicks) {
        // Full for the first tick, then fades to 0 between ages 1 and 6.
        return 1.0F - smooth((ageTicks - 1.0F) / 5.0F);
    }

    /** Ring 0 expands first; ring 1 follows one tick later. */
    static float impactRingRadius(float radius, int ring, float ageTicks) {
        float delay = ring == 0 ? 0.0F
                : ring == 1 ? 1.0F : Float.NaN;
        // Ring indices other than 0 and 1 leave delay as NaN and are rejected here.
        if (!Float.isFinite(delay)) {
            throw new IllegalArgumentException(
                    "Tailfall impact ring index must be 0 or 1: " + ring);
        }

        float local = smooth((ageTicks - delay) / 5.0F);
        float startScale = ring == 0 ? 0.25F : 0.18F;
        float endScale = ring == 0 ? 1.15F : 1.35F;
        // Ring 0 grows from 0.25 to 1.15 of the radius and ring 1 from 0.18 to 1.35, each over
        // five ticks after its delay.
        return Math.max(0.0F, radius)
                * MathHelper.func_219799_g(local, startScale, endScale);
    }

    /** Returns zero before a ring starts, then fades it over five ticks. */
    static float impactRingVisibility(int ring, float ageTicks) {
        float delay = ring == 0 ? 0.0F
                : ring == 1 ? 1.0F : Float.NaN;
        // Unlike impactRingRadius, an unknown ring index returns 0 instead of throwing; each ring
        // holds full visibility for one tick after its delay and then fades.
        if (!Float.isFinite(delay) || ageTicks < delay) { return 0.0F; }
        return 1.0F - smooth((ageTicks - delay - 1.0F) / 5.0F);
    }

    /**
     * Smoothstep of the clamped value: 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    static float smooth(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    static final class Lod {
        final int borderSegments;
        final int jetCount;
        final int streakCount;
        final int smokeCount;
        final int moteCount;
        final int emberCount;

        private Lod(int borderSegments, int jetCount, int streakCount,
                int smokeCount, int moteCount, int emberCount) {
            this.borderSegments = borderSegments;
            this.jetCount = jetCount;
            this.streakCount = streakCount;
            this.smokeCount = smokeCount;
            this.moteCount = moteCount;
            this.emberCount = emberCount;
        }
    }
}
