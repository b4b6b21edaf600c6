package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

public final class KitsuchiSandwichMath {
    public static final int RISE_TICKS = 15;
    public static final int SLAM_START_TICK = 30;
    public static final int SLAM_TICKS = 4;
    public static final int CLOSED_TICKS = 12;
    public static final int CRUMBLE_TICKS = 16;
    /**
     * Total is 30 + 4 + 12 + 16 = 62 ticks. visualRise returns 0 from here on, the same tick the
     * crumble reaches zero (46 + 16).
     */
    public static final int LIFETIME_TICKS = SLAM_START_TICK + SLAM_TICKS + CLOSED_TICKS + CRUMBLE_TICKS;
    public static final double GAP_WIDTH = 7.0D;
    public static final double WALL_LENGTH = 6.0D;
    public static final double WALL_HEIGHT = 4.5D;
    public static final double WALL_THICKNESS = 1.3D;
    public static final float CRUSH_DAMAGE = 16.0F;
    /** Tick at which the slam has closed. */
    public static final int IMPACT_FRAME_TICK = 34;
    /** Tick at which the walls begin to crumble. */
    public static final int CRUMBLE_START_TICK = 46;
    /** Extra ticks after crumbling for the visuals to finish. */
    public static final int VISUAL_TAIL_TICKS = 12;
    /**
     * 46 + 16 + 12 = 74 ticks.
     */
    public static final int VISUAL_END_TICKS = CRUMBLE_START_TICK + CRUMBLE_TICKS + VISUAL_TAIL_TICKS;
    public static final double DOME_DEPTH = 2.8D;
    public static final double ANTICIPATION_PULL = 0.2D;
    public static final int ANTICIPATION_TICKS = 3;

    private KitsuchiSandwichMath() {}

    /** Wall rise sampled in stepped frames for rendering. */
    public static double visualRise(float age) {
        if (age < 0.0F) return 0.0D;
        if (age < RISE_TICKS) {
            // Snaps to 2-tick frames and samples one frame ahead. Age 0 to 1.9 samples tick 2, and
            // age 14.5 samples 16, which is capped to 15.
            int tick = (int) Math.floor(age / 2.0F) * 2 + 2;
            return wallRise(Math.min(RISE_TICKS, tick));
        }
        if (age >= LIFETIME_TICKS) return 0.0D;
        if (age < CRUMBLE_START_TICK) return 1.0D;
        // Crumble snaps to 3-tick frames. Ages 49 to 51.9 all sample tick 49, giving 1 - 3/16 =
        // 0.8125.
        int tick = CRUMBLE_START_TICK + (int) Math.floor((age - CRUMBLE_START_TICK) / 3.0F) * 3;
        return wallRise(tick);
    }

    /** Wall offset with a short outward pull just before the slam. */
    public static double visualOffset(float age) {
        if (age >= SLAM_START_TICK - ANTICIPATION_TICKS && age < SLAM_START_TICK) {
            return wallOffset(age) + ANTICIPATION_PULL;
        }
        return wallOffset(age);
    }

    public static double wallOffset(float age) {
        // Walls start 4.15 from the center and end at 0.65, half their thickness, so their inner
        // faces meet on the center line.
        double start = WALL_THICKNESS / 2.0D + GAP_WIDTH / 2.0D;
        double end = WALL_THICKNESS / 2.0D;
        if (age <= SLAM_START_TICK) return start;
        double t = MathHelper.func_151237_a((age - SLAM_START_TICK) / SLAM_TICKS, 0.0D, 1.0D);
        // Ease-in. At age 32, t = 0.5, so the offset is 4.15 - 3.5 * 0.25 = 3.275.
        return start + (end - start) * t * t;
    }

    /** Wall height fraction: eases up, holds, then crumbles away. */
    public static double wallRise(float age) {
        if (age <= RISE_TICKS) {
            double t = MathHelper.func_151237_a(age / RISE_TICKS, 0.0D, 1.0D);
            // Cubic ease-out. Age 5 gives 1 - (2/3)^3, about 0.70.
            return 1.0D - (1.0D - t) * (1.0D - t) * (1.0D - t);
        }
        double crumble = CRUMBLE_START_TICK;
        if (age <= crumble) return 1.0D; // closed boulder stage
        return MathHelper.func_151237_a(1.0D - (age - crumble) / CRUMBLE_TICKS, 0.0D, 1.0D);
    }

    /** Body-local test that includes the target's width as clearance. */
    public static boolean caughtBetween(double along, double across, double width) {
        // With width 0.6 this accepts along up to 3.15 and across up to 3.8.
        return Math.abs(along) <= WALL_LENGTH / 2.0D + width * 0.25D
                && Math.abs(across) <= GAP_WIDTH / 2.0D + width * 0.5D;
    }

    /** Scales with level, never below the base damage. */
    public static float crushDamage(float levelScale) {
        // A scale of 0.5 still gives 16, and 1.5 gives 24.
        return CRUSH_DAMAGE * Math.max(1.0F, levelScale);
    }
}
