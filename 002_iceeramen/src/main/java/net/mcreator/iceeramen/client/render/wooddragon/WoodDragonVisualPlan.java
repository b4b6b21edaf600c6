/*
 * Holds fixed numbers and small pure functions for each wood dragon visual state (TRAVEL, FINAL,
 * CLEANUP). They give the clip, looping, clip time, fade alpha and culling limits. sampleSeconds
 * turns a phase in ticks into clip seconds. rotatedEnvelopeRadius and isWithinRenderDistance bound
 * the model for culling.
 */
package net.mcreator.iceeramen.client.render.wooddragon;

import net.minecraft.util.math.vector.Vector3d;

public final class WoodDragonVisualPlan {
    public static final int TRAVEL = 0;
    public static final int FINAL = 1;
    public static final int CLEANUP = 2;

    public static final float KIRIN_PRESENTATION_SCALE = 7.5F;
    /**
     * Equals KIRIN_PRESENTATION_SCALE × LINEAR_KIRIN_RATIO, 7.5 × 0.25.
     */
    public static final float PRESENTATION_SCALE = 1.875F;
    public static final float LINEAR_KIRIN_RATIO = 0.25F;
    
    public static final float WALKING_SPEED_MULTIPLIER = 2.4F;
    public static final float WALKING_AUTHORED_TICKS = 30.0F;
    /**
     * 30 / 2.4 = 12.5 live ticks per walking loop.
     */
    public static final float WALKING_LIVE_LOOP_TICKS =
            WALKING_AUTHORED_TICKS / WALKING_SPEED_MULTIPLIER;
    public static final float FINAL_LIVE_TICKS = 35.0F;
    public static final float CLEANUP_LIVE_TICKS = 8.0F;

    public static final double CULLING_PADDING = 0.5D;
    public static final double MAX_RENDER_DISTANCE = 96.0D;
    public static final double MAX_RENDER_DISTANCE_SQ =
            MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;

    private WoodDragonVisualPlan() {}

    public static String clipForState(int visualState) {
        // Every state but FINAL, CLEANUP included, plays the walking clip.
        return visualState == FINAL ? "fire_ray_start" : "walking";
    }

    public static boolean loops(int visualState) {
        return visualState != FINAL;
    }

    public static double sampleSeconds(int visualState, float synchronizedPhaseTicks) {
        float phase = Math.max(0.0F, synchronizedPhaseTicks);
        if (visualState != FINAL) {
            // Walking plays 2.4 times fast: 12.5 phase ticks give 1.5 s, the end of the 30-tick
            // clip.
            return phase * WALKING_SPEED_MULTIPLIER / 20.0D;
        }
        float clamped = Math.min(FINAL_LIVE_TICKS, phase);
        // The final clip plays at authored speed, clamped to its live duration.
        return clamped / 20.0D;
    }

    public static float alpha(int visualState, float synchronizedPhaseTicks) {
        if (visualState == TRAVEL) return 1.0F;
        if (synchronizedPhaseTicks <= 0.0F) return 1.0F;
        // Any non-TRAVEL state but CLEANUP fades over 35 ticks. For example, CLEANUP at phase 2
        // gives 1 − 2/8 = 0.75.
        float duration = visualState == CLEANUP
                ? CLEANUP_LIVE_TICKS : FINAL_LIVE_TICKS;
        if (synchronizedPhaseTicks >= duration) return 0.0F;
        return 1.0F - synchronizedPhaseTicks / duration;
    }

    public static double rotatedEnvelopeRadius(Vector3d min, Vector3d max) {
        if (min == null || max == null) {
            throw new IllegalArgumentException(
                    "Wood Dragon culling bounds cannot be null.");
        }
        // The largest absolute value per axis gives the corner farthest from the origin, so the
        // sphere holds the box under any rotation about it. For example, min (−2,0,−1) and max
        // (1,3,1) give √14 × 1.875 + 0.5 ≈ 7.52.
        double x = Math.max(Math.abs(min.field_72450_a), Math.abs(max.field_72450_a));
        double y = Math.max(Math.abs(min.field_72448_b), Math.abs(max.field_72448_b));
        double z = Math.max(Math.abs(min.field_72449_c), Math.abs(max.field_72449_c));
        return Math.sqrt(x * x + y * y + z * z) * PRESENTATION_SCALE + CULLING_PADDING;
    }

    public static boolean isWithinRenderDistance(double distanceSquared) {
        // NaN, infinite and negative inputs fail; the limit is 96² = 9216.
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= MAX_RENDER_DISTANCE_SQ;
    }
}
