package net.mcreator.iceeramen.systems.jutsu;

/**
 * C1 Spiders and birds: the numbers that decide landing, commitment, facing, contact and the
 * launch, kept as pure math.
 */
public final class ExplosionC1Math {

    public static final double SPIDER_GRAVITY = 0.08;
    public static final double SPIDER_STEP_HEIGHT = 1.0;
    public static final double SPIDER_MAX_TURN_DEGREES = 20.0;
    public static final double SPIDER_ARRIVE_DISTANCE = 0.9;
    public static final double SPIDER_ABOVE_ESCAPE_HEIGHT = 1.6;
    public static final int SPIDER_FUSE_TICKS = 8;

    /** Total width of the spider fan. */
    public static final double SPIDER_FAN_DEGREES = 120.0;

    public static final double SPIDER_DROP_HORIZONTAL_SPEED = 0.2;
    public static final double SPIDER_DROP_UPWARD_SPEED = 0.16;
    public static final int SPIDER_MAX_TARGETS = 4;
    public static final double SPIDER_CONTACT_REACH = 0.3;

    /** Swarms retry target acquisition every this many ticks. */
    public static final int RETARGET_INTERVAL_TICKS = 10;

    /** Birds: the launch window, its speed ramp, and the burst geometry defaults. */
    public static final int BIRD_LAUNCH_TICKS = 10;
    public static final double BIRD_LAUNCH_SPEED = 0.42;
    public static final int BIRD_SPEED_RAMP_TICKS = 6;
    public static final double BIRD_FAN_RADIUS = 1.8;
    public static final double BIRD_SWARM_SPREAD = 1.1;
    public static final double BIRD_CONTACT_REACH = 0.35;

    /** Leg gait phase advance per tick at full stride. */
    public static final double SPIDER_GAIT_RADIANS_PER_TICK = 0.95;

    private ExplosionC1Math() {
    }

    /** Once committed, always committed; otherwise commit when close to the aim point. */
    public static boolean shouldCommit(boolean alreadyCommitted, double distanceToAim) {
        return alreadyCommitted || distanceToAim < 2.5;
    }

    /** Max heading turn per tick; cables commit hard but not instantly. */
    public static double birdMaxTurnRadians() {
        return Math.toRadians(8.0);
    }

    /** Launch speed, then a short ramp up to cruise speed. */
    public static double birdSpeed(int age) {
        if (age < BIRD_LAUNCH_TICKS) {
            return BIRD_LAUNCH_SPEED;
        }
        // Age 13 gives ramp 0.5 and speed 0.485; from age 16 on, speed holds at 0.55.
        double ramp = Math.min(1.0, (age - BIRD_LAUNCH_TICKS) / (double) BIRD_SPEED_RAMP_TICKS);
        return BIRD_LAUNCH_SPEED + (0.55 - BIRD_LAUNCH_SPEED) * ramp;
    }

    /** Clamped turn toward {@code desired}. */
    public static double[] turnToward(double[] current, double[] desired, double maxRadians) {
        return ExplosiveTagBalance.turnToward(
                ExplosiveTagBalance.normalize(current),
                ExplosiveTagBalance.normalize(desired),
                maxRadians);
    }

    /** Unsigned angle between two directions, in radians. */
    public static double angleBetween(double[] a, double[] b) {
        double[] na = ExplosiveTagBalance.normalize(a);
        double[] nb = ExplosiveTagBalance.normalize(b);
        double dot = na[0] * nb[0] + na[1] * nb[1] + na[2] * nb[2];
        // Rounding can push the dot just past ±1, where acos would return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
    }

    /**
     * A ring-plus-sine drift around the aim point that de-syncs the flock; it shrinks to
     * nothing as the aim point closes in.
     */
    public static double[] birdSwarmOffset(int slot, int count, int age, double distanceToAim) {
        double phase = 2.0 * Math.PI * slot / Math.max(1, count);
        // 0 at distance 2.5 or less, 1 at 8.5 or more; at 5.5 the radius is 0.55. The drift
        // vanishes at the same 2.5 where shouldCommit commits.
        double closing = Math.max(0.0, Math.min(1.0, (distanceToAim - 2.5) / 6.0));
        double radius = BIRD_SWARM_SPREAD * closing;
        double swirl = phase + age * 0.12;
        return new double[] {
                Math.cos(swirl) * radius,
                Math.sin(age * 0.15 + phase) * radius * 0.5,
                Math.sin(swirl) * radius
        };
    }

    /**
     * Spreads launch slots over a half-circle arc: horizontal offset and lift per slot, with
     * the arc's center lifted highest.
     */
    public static double[] birdFanWeights(int slot, int count) {
        // With five slots, slot 0 sits at x -1.8 with lift 0.35 and slot 2 at x 0 with lift 1.7; a
        // single slot takes the center.
        double t = count <= 1 ? 0.5 : slot / (double) (count - 1);
        double angle = Math.PI * (1.0 - t);
        return new double[] {
                Math.cos(angle) * BIRD_FAN_RADIUS,
                Math.sin(angle) * BIRD_FAN_RADIUS * 0.75 + 0.35
        };
    }

    /** Per-slot yaw offset spreading the fan evenly across {@code SPIDER_FAN_DEGREES}. */
    public static double spiderFanOffsetDegrees(int slot, int count) {
        if (count <= 1) {
            return 0.0;
        }
        // Three spiders get -60, 0 and 60 degrees.
        return -SPIDER_FAN_DEGREES / 2.0 + SPIDER_FAN_DEGREES * slot / (double) (count - 1);
    }

    /**
     * Slot to target index, round-robin over at most {@code SPIDER_MAX_TARGETS} targets;
     * -1 when there are no targets.
     */
    public static int[] assignTargets(int spiders, int targets) {
        int[] result = new int[Math.max(0, spiders)];
        int usable = Math.min(Math.max(0, targets), SPIDER_MAX_TARGETS);
        for (int i = 0; i < result.length; i++) {
            // Six spiders on two targets get 0,1,0,1,0,1; ten targets are capped to the first
            // four. A negative spider count yields an empty array.
            result[i] = usable == 0 ? -1 : i % usable;
        }
        return result;
    }

    /** One step-height rule for getting onto a surface, mirrored by {@code ExplosionC1SpiderEntity}'s collision step. */
    public static boolean canStepUp(double ledgeHeight) {
        // The epsilon keeps a ledge of exactly 1.0 climbable despite floating-point error.
        return ledgeHeight <= SPIDER_STEP_HEIGHT + 1.0e-6;
    }

    /** Turns a planar heading at most {@code maxRadians}; wraps through +-pi. */
    public static double turnHeading(double current, double desired, double maxRadians) {
        // Wrapping the difference takes the short way round: from 170° to -170° the delta is +20°,
        // not -340°.
        double delta = wrapRadians(desired - current);
        if (Math.abs(delta) <= maxRadians) {
            return wrapRadians(desired);
        }
        return wrapRadians(current + Math.signum(delta) * maxRadians);
    }

    public static double wrapRadians(double angle) {
        // Java's % keeps the dividend's sign, so the remainder lies in (-2π, 2π); the two folds
        // bring it into [-π, π], e.g. 3π/2 becomes -π/2.
        double wrapped = angle % (2.0 * Math.PI);
        if (wrapped > Math.PI) {
            wrapped -= 2.0 * Math.PI;
        }
        if (wrapped < -Math.PI) {
            wrapped += 2.0 * Math.PI;
        }
        return wrapped;
    }

    public static boolean hasArrived(double horizontalDistance) {
        return horizontalDistance <= SPIDER_ARRIVE_DISTANCE;
    }

    /** Age at which an unlit spider lights its fuse so it goes off at expiry. */
    public static int spiderExpiryFuseStart() {
        // 152 is 160 minus SPIDER_FUSE_TICKS (8), so a fuse lit here finishes exactly at the
        // entity's hard detonation age of 160.
        return 152;
    }

    /** Diagonal-pair gait: odd left legs and even right legs form group A. */
    public static boolean isGaitGroupA(int leg, boolean left) {
        // Leg 1 on the left and leg 0 on the right are both in group A.
        return ((leg & 1) == 1) == left;
    }

    /** Phase advance for one tick, scaled by stride; zero when not moving. */
    public static double gaitPhaseStep(double stride) {
        // The negated test also returns zero for a NaN stride. Stride 0.5 advances 0.475 radians.
        if (!(stride > 0.0)) {
            return 0.0;
        }
        return SPIDER_GAIT_RADIANS_PER_TICK * Math.min(1.0, stride);
    }

    /** One shared body phase plus a half-cycle offset for group B. */
    public static double legPhase(double bodyPhase, int leg, boolean left) {
        // The π offset puts group B's lifting half-cycle where group A is down.
        return bodyPhase + (isGaitGroupA(leg, left) ? 0.0 : Math.PI);
    }

    public static float legSwingDegrees(double legPhase, float amplitude) {
        return (float) (Math.sin(legPhase) * amplitude);
    }

    /** Legs only lift during the half of their cycle where the cosine is positive. */
    public static float legLiftDegrees(double legPhase, float amplitude) {
        return (float) (Math.max(0.0, Math.cos(legPhase)) * amplitude);
    }
}
