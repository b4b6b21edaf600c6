package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.IntPredicate;

/**
 * Pure timing, size and aim rules for the C3 statue, shared by the server and
 * the client renderer.
 */
public final class ExplosionC3Rules {
    private ExplosionC3Rules() {
    }

    /* ---------------------------------------------------------------------
     * Scale and model size.
     * ------------------------------------------------------------------- */

    public static final float SCALE = 1.40F;

    /** Model width in authored units. */
    public static final double AUTHORED_WIDTH_UNITS = 155.0;
    /** Model height in authored units. */
    public static final double AUTHORED_HEIGHT_UNITS = 112.0;
    /** Model depth in authored units. */
    public static final double AUTHORED_DEPTH_UNITS = 63.0;
    /** Height of the blast origin above the feet, in authored units. */
    public static final double BLAST_ORIGIN_UNITS = 38.225;
    public static final double UNITS_PER_BLOCK = 16.0;

    /* ---------------------------------------------------------------------
     * Phase timeline, in ticks (1 tick = 50 ms).
     * ------------------------------------------------------------------- */

    /** Longest a C3 aim can be held before it drops on its own. */
    public static final int AIM_MAX_HOLD_TICKS = 100;
    /**
     * isAimPreviewStale allows (100 + 20) ticks, which is 6000 ms.
     */
    public static final int AIM_STALE_GRACE_TICKS = 20;

    public static final int GROW_TICKS = 5;
    /** Scale the statue starts growing from. */
    public static final float GROW_START = 0.12F;

    public static final int FALL_TICKS = 50;
    public static final int FLASH_TICKS = 6; // 300 ms
    /**
     * 44. The overlay ramps from 0 at tick 44 to full at 48.
     */
    public static final int FLASH_START_TICK = FALL_TICKS - FLASH_TICKS;
    public static final int OVERLAY_RAMP_TICKS = 4;

    /**
     * 47. The sphere swells over 3 ticks and reaches full size at the impact tick, 50.
     */
    public static final int SPHERE_START_TICK = FALL_TICKS - 3;
    public static final int SCREEN_FLASH_TICK = FALL_TICKS - 3;
    public static final double SCREEN_FLASH_REACH = 40.0D;
    public static final float SCREEN_FLASH_ALPHA = 0.85F;
    public static final int SCREEN_FLASH_TICKS = 6;
    public static final int FALL_CUE_TICKS = 23;

    public static final int FIZZLE_TICKS = 14;
    public static final int KATSU_TICK = 43;
    /** Hard lifetime cap for a statue. */
    public static final int MAX_AGE_TICKS = 90;
    public static final float SPIN_DEGREES_PER_TICK = 0.9F;

    /** Smallest fall height above the ground. */
    public static final double MIN_DROP = 2.0D;
    /** Downward search cap when resolving the aimed ground surface. */
    public static final int GROUND_SEARCH_DEPTH = 64;

    public static final double BLAST_CENTER_LIFT = 1.0D;

    /**
     * Block hits are pulled back this far along the look direction, off the
     * struck face.
     */
    public static final double AIM_FACE_NUDGE = 0.05D;

    static double clamp01(double value) {
        return value < 0.0D ? 0.0D : value > 1.0D ? 1.0D : value;
    }

    public static double widthBlocks() {
        // 155 * 1.4 / 16 = 13.5625 blocks. Height is 9.8 and depth 5.5125; the blast origin sits
        // about 3.34 blocks up.
        return AUTHORED_WIDTH_UNITS * SCALE / UNITS_PER_BLOCK;
    }

    public static double heightBlocks() {
        return AUTHORED_HEIGHT_UNITS * SCALE / UNITS_PER_BLOCK;
    }

    public static double depthBlocks() {
        return AUTHORED_DEPTH_UNITS * SCALE / UNITS_PER_BLOCK;
    }

    public static double blastOriginHeight() {
        return BLAST_ORIGIN_UNITS * SCALE / UNITS_PER_BLOCK;
    }

    /* ---------------------------------------------------------------------
     * Pure curves consumed by the client renderer.
     * ------------------------------------------------------------------- */

    /** Scale multiplier while the statue grows in. */
    public static double growScale(double age) {
        // Hold at full scale once growth completes; the eased curve's endpoint
        // need not come out as exactly 1.0.
        if (age >= GROW_TICKS) {
            return 1.0D;
        }
        // At age 0 this gives GROW_START, 0.12. The curve passes above 1.0 before settling back.
        double u = clamp01(age / GROW_TICKS);
        double c1 = 1.70158D;
        double c3 = c1 + 1.0D;
        double easeOutBack = 1.0D + c3 * Math.pow(u - 1.0D, 3.0D)
                + c1 * Math.pow(u - 1.0D, 2.0D);
        // Ease-out-back overshoot from GROW_START up to full scale.
        return GROW_START + (1.0D - GROW_START) * easeOutBack;
    }

    /** Accelerating fall, normalized to 0..1. */
    public static double fallProgress(double age) {
        double u = clamp01(age / FALL_TICKS);
        // Quadratic: at age 25, half of FALL_TICKS, a quarter of the drop is covered.
        return u * u;
    }

    public static double feetY(double startY, double groundY, double age) {
        return startY - (startY - groundY) * fallProgress(age);
    }

    public static double fallSpeed(double startY, double groundY, double age) {
        double u = clamp01(age / FALL_TICKS);
        // Derivative of feetY, in blocks per tick downward. A 22-block drop reaches 44 / 50 = 0.88
        // at impact.
        return 2.0D * (startY - groundY) * u / FALL_TICKS;
    }

    public static float yawDegrees(float baseYaw, double age) {
        // The spin stops at impact, after at most 0.9 * 50 = 45 degrees.
        return baseYaw + (float) (SPIN_DEGREES_PER_TICK * Math.min(age, FALL_TICKS));
    }

    public static boolean isImpactAge(int age) {
        return age >= FALL_TICKS;
    }

    /** Normalized white blend before impact. */
    public static double whiteOverlay(double age) {
        return clamp01((age - FLASH_START_TICK) / OVERLAY_RAMP_TICKS);
    }

    /** Radius of the white sphere that swells over the last ticks of the fall. */
    public static double whiteSphereRadius(double age) {
        if (age < SPHERE_START_TICK) {
            return 0.0D;
        }
        double u = clamp01((age - SPHERE_START_TICK) / 3.0D);
        double max = widthBlocks() * 0.5D * 1.15D;
        // Full radius is 13.5625 * 0.5 * 1.15 ≈ 7.8 blocks. At tick 47 it starts at 12% of that,
        // about 0.94.
        return max * (0.12D + 0.88D * Math.pow(u, 0.6D));
    }

    public static double whiteSphereAlpha(double age) {
        if (age < SPHERE_START_TICK) {
            return 0.0D;
        }
        return 0.45D + 0.55D * clamp01((age - SPHERE_START_TICK) / 3.0D);
    }

    /* ---------------------------------------------------------------------
     * Ground telegraph.
     * ------------------------------------------------------------------- */

    /** Strengthens as the statue falls, with a 10-tick pulse. */
    public static double telegraphAlpha(double age) {
        double progress = fallProgress(age);
        double pulse = 0.5D + 0.5D * Math.sin(age * Math.PI * 2.0D / 10.0D);
        // Stays between 0.2 and 0.48.
        return 0.2D + 0.18D * progress + 0.1D * pulse;
    }

    /** Sweep ring radius, shrinking from 14 to 4 blocks every 10 ticks. */
    public static double sweepRingRadius(double age) {
        double phase = age / 10.0D;
        phase -= Math.floor(phase);
        double radius = 14.0D;
        // 14 blocks at the start of each 10-tick cycle, nearing 4 just before it wraps.
        return radius - (radius - 4.0D) * phase;
    }

    /** Ground shadow radius, widening as the statue falls and grows. */
    public static double shadowRadius(double age) {
        // At age 0 this is about 6.78 * 0.3 * 0.12 ≈ 0.24 blocks. The min caps the ease-out-back
        // overshoot.
        return widthBlocks() * 0.5D * (0.3D + 0.62D * fallProgress(age))
                * Math.min(1.0D, growScale(age));
    }

    /** The shadow darkens as the statue nears the ground. */
    public static double shadowAlpha(double age) {
        return 0.12D + 0.5D * fallProgress(age);
    }

    /** Fizzle progress over FIZZLE_TICKS. */
    public static double fizzleProgress(double ticksSinceFizzle) {
        return clamp01(ticksSinceFizzle / FIZZLE_TICKS);
    }

    /**
     * Start 22 blocks above the ground, lowered so the statue fits under a
     * ceiling, but always at least MIN_DROP above the ground.
     */
    public static double startFeetY(double groundY, double ceilingY) {
        double start = groundY + 22.0D;
        if (!Double.isNaN(ceilingY) && !Double.isInfinite(ceilingY)) {
            // Ground 64 under a ceiling at 80 gives min(86, 80 - 9.8 - 0.25) = 69.95. A ceiling at
            // 65 is clamped up to 66 by MIN_DROP.
            start = Math.min(start, ceilingY - heightBlocks() - 0.25D);
        }
        return Math.max(groundY + MIN_DROP, start);
    }

    /** Enough probes, plus one, to cover the start height and the statue's height. */
    public static int ceilingSearchHeight() {
        return (int) Math.ceil(22.0D + heightBlocks()) + 1;
    }

    /** First offset from 1 to height that is solid, or -1. */
    public static int firstSolidAbove(IntPredicate solid, int height) {
        // A height of 0 or less tests nothing and returns -1.
        for (int offset = 1; offset <= height; offset++) {
            if (solid.test(offset)) {
                return offset;
            }
        }
        return -1;
    }

    /** First depth from 0 to depth that is solid, or -1. */
    public static int firstSolidBelow(IntPredicate solid, int depth) {
        // Depth 0 is tested too, so there are depth + 1 probes.
        for (int offset = 0; offset <= depth; offset++) {
            if (solid.test(offset)) {
                return offset;
            }
        }
        return -1;
    }

    public static boolean isAutoReleaseTick(long heldTicks) {
        // 100 ticks is 5 seconds at 20 ticks per second.
        return heldTicks >= AIM_MAX_HOLD_TICKS;
    }

    public static boolean isAimPreviewStale(long elapsedMillis) {
        // 120 ticks at 50 ms each is 6000 ms; exactly 6000 is not yet stale.
        return elapsedMillis > (AIM_MAX_HOLD_TICKS + AIM_STALE_GRACE_TICKS)
                * (1000L / 20L);
    }

    /** One aim probe's result. */
    public static final class Aim {
        public final double x;
        public final double y;
        public final double z;
        /** An entity or block was struck inside the aim range. */
        public final boolean inRange;
        /** Solid ground stands under that point. */
        public final boolean grounded;

        Aim(double x, double y, double z, boolean inRange, boolean grounded) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.inRange = inRange;
            this.grounded = grounded;
        }

        /** Whether a statue can be dropped at this aim. */
        public boolean isValid() {
            return inRange && grounded;
        }
    }

    /** Finds the ground surface below a point. */
    @FunctionalInterface
    public interface GroundProbe {
        /** Surface Y of the nearest solid block at/below `y`, or NaN. */
        double surfaceBelow(double x, double y, double z);
    }

    /**
     * Resolve the aim: entity > block hit > end of the 40-block ray, then
     * snapped to the ground below when there is any. Non-finite points are
     * rejected before the probe is asked.
     */
    public static Aim resolveAim(double eyeX, double eyeY, double eyeZ,
            double lookX, double lookY, double lookZ,
            double[] entityFeet, double[] blockHit, GroundProbe ground) {
        double x;
        double y;
        double z;
        boolean inRange;
        if (entityFeet != null) {
            x = entityFeet[0];
            y = entityFeet[1];
            z = entityFeet[2];
            inRange = true;
        } else if (blockHit != null) {
            // The hit is pulled back toward the eye so it lies in the open block in front of the
            // struck face. A top-face hit at y=64.0 with lookY -0.8 gives 64.04, and the probe
            // finds 64.0 below.
            x = blockHit[0] - lookX * AIM_FACE_NUDGE;
            y = blockHit[1] - lookY * AIM_FACE_NUDGE;
            z = blockHit[2] - lookZ * AIM_FACE_NUDGE;
            inRange = true;
        } else {
            // The ray's end is still snapped to ground for display, but inRange is false, so
            // isValid fails.
            x = eyeX + lookX * 40.0D;
            y = eyeY + lookY * 40.0D;
            z = eyeZ + lookZ * 40.0D;
            inRange = false;
        }
        boolean finite = Double.isFinite(x) && Double.isFinite(y)
                && Double.isFinite(z);
        // NaN or infinite coordinates never reach the probe.
        double surface = finite ? ground.surfaceBelow(x, y, z) : Double.NaN;
        boolean grounded = Double.isFinite(surface);
        // Without ground the raw y is kept, and a non-finite point is never in range.
        return new Aim(x, grounded ? surface : y, z, inRange && finite, grounded);
    }

    /** 0 to 1 to 0 sine pulse over 16 ticks for the aim marker. */
    public static double aimPulse(double ageTicks) {
        // 0.5 at age 0, 1 at age 4 and 0 at age 12.
        return 0.5D + 0.5D * Math.sin(ageTicks * Math.PI * 2.0D / 16.0D);
    }
}
