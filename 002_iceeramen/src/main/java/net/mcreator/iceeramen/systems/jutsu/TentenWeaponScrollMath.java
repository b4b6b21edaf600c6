/*
 * Supplies the fixed numbers and pure helpers for a scroll-fired weapon volley: how many weapons a
 * phase fires, which are kunai or shuriken with their damage, speed and turn budget, when each one
 * leaves the scroll, where it sits on the paper and how it is fanned, and how a flying weapon
 * homes in. Timing chains through shotTick: scrollLifetime is built from the last shot's tick, and
 * openAt and holdRig both start their roll-up at that lifetime minus ROLL_UP_TICKS. steer runs
 * homingHolds first and returns null once it fails. No method keeps state between calls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Weapon Scroll geometry, weapon rotation and homing guidance helpers.
 * Kept deterministic and side-effect free.
 */
public final class TentenWeaponScrollMath {
    public static final String NPC_JUTSU_ID = "npc_weapon_scroll";

    /**
     * These four tick counts make up the scroll timeline: unroll, one shot every SHOT_GAP_TICKS, a
     * hold after the last shot, then the roll-up.
     */
    public static final int UNROLL_TICKS = 8;
    public static final int SHOT_GAP_TICKS = 3;
    public static final int HOLD_TICKS = 6;
    public static final int ROLL_UP_TICKS = 6;
    public static final int OPENING_VOLLEY = 4;
    public static final int FULL_VOLLEY = 7;
    public static final double CAST_MIN_RANGE = 5.0D;
    public static final double CAST_MAX_RANGE = 22.0D;
    public static final int COOLDOWN_TICKS = 150;

    public static final int KIND_KUNAI = 0;
    public static final int KIND_SHURIKEN = 1;

    /**
     * Both tables are read by shot index and clamped to their last entry, so they cover at most
     * FULL_VOLLEY distinct shots; fan angles alternate centre, then ±7, then ±14 degrees.
     */
    private static final double[] FAN_DEGREES = {0, -7, 7, 0, -14, 14, 0};
    private static final double[] PAPER_SLOTS = {0.50, 0.30, 0.70, 0.50, 0.15, 0.85, 0.50};

    public static final float KUNAI_DAMAGE = 6.0F;
    public static final float SHURIKEN_DAMAGE = 4.0F;
    public static final float KUNAI_VELOCITY = 1.50F;
    public static final float SHURIKEN_VELOCITY = 1.30F;

    /** Per-tick turn budget. */
    public static final double KUNAI_MAX_TURN_DEGREES = 3.5D;
    public static final double SHURIKEN_MAX_TURN_DEGREES = 2.0D;
    public static final double HOMING_CONE_DEGREES = 40.0D;
    public static final double HOMING_FINAL_STRAIGHT = 3.0D;
    public static final int MAX_FLIGHT_TICKS = 40;
    public static final int STICK_TICKS = 30;
    public static final float SHURIKEN_SPIN_DEGREES_PER_TICK = 52.0F;
    public static final double WIND_DEFLECT_RADIUS = 1.9D;

    public static final float SCROLL_WIDTH = 1.0F;
    public static final float SCROLL_HEIGHT = 0.5F;
    public static final double SCROLL_FORWARD = 0.56D;
    public static final double SCROLL_HEIGHT_ABOVE_FEET = 1.14D;

    private TentenWeaponScrollMath() {
    }

    public static int volleySize(int phaseNumber) {
        // Phase 1 or lower (including zero or negative) fires 4 weapons; phase 2 and above fire 7.
        return phaseNumber >= 2 ? FULL_VOLLEY : OPENING_VOLLEY;
    }

    public static int weaponKind(int index) {
        // floorMod keeps negative indices in 0..2, so indices 0, 3, 6 and also -3 are kunai and
        // the rest are shuriken.
        return Math.floorMod(index, 3) == 0 ? KIND_KUNAI : KIND_SHURIKEN;
    }

    public static float damage(int kind) {
        return kind == KIND_KUNAI ? KUNAI_DAMAGE : SHURIKEN_DAMAGE;
    }

    public static float velocity(int kind) {
        return kind == KIND_KUNAI ? KUNAI_VELOCITY : SHURIKEN_VELOCITY;
    }

    public static double maxTurnDegrees(int kind) {
        return kind == KIND_KUNAI ? KUNAI_MAX_TURN_DEGREES : SHURIKEN_MAX_TURN_DEGREES;
    }

    /**
     * True while a flying Tenten weapon may still turn: it is moving, farther than the final straight, and the
     * target lies within the homing cone of its heading.
     */
    public static boolean homingHolds(Vector3d velocity, Vector3d actor, Vector3d target) {
        // Fails at once on any null input or a near-still weapon, since a heading can't be taken
        // from a near-zero velocity.
        if (velocity == null || actor == null || target == null || velocity.func_189985_c() < 1.0E-8D) return false;
        Vector3d toTarget = target.func_178788_d(actor);
        double distance = toTarget.func_72433_c();
        // Inside the final straight the weapon stops turning, so it can't orbit a target it is
        // about to reach.
        if (distance <= HOMING_FINAL_STRAIGHT) return false;
        // Cosine of the angle between the heading and the line to the target; it passes when that
        // angle is at most 40 degrees.
        double cos = velocity.func_72432_b().func_72430_b(toTarget.func_186678_a(1.0D / distance));
        return cos >= Math.cos(Math.toRadians(HOMING_CONE_DEGREES));
    }

    /**
     * Turns the current heading toward the target by at most {@code maxTurnDegrees} and preserves speed;
     * null once homing no longer holds.
     */
    @Nullable
    public static Vector3d steer(Vector3d velocity, Vector3d actor, Vector3d target, double maxTurnDegrees) {
        if (!homingHolds(velocity, actor, target)) return null;
        double speed = velocity.func_72433_c();
        Vector3d heading = velocity.func_186678_a(1.0D / speed);
        Vector3d desired = target.func_178788_d(actor).func_72432_b();
        double dot = MathHelper.func_151237_a(heading.func_72430_b(desired), -1.0D, 1.0D);
        double turn = Math.toRadians(maxTurnDegrees);
        // If the target is already within one tick's turn, it snaps straight onto the target line
        // at unchanged speed; a kunai 2 degrees off lines up exactly.
        if (Math.acos(dot) <= turn) return desired.func_186678_a(speed);
        // Part of the target direction perpendicular to the heading; with the heading it spans the
        // plane of the turn.
        Vector3d tangent = desired.func_178788_d(heading.func_186678_a(dot));
        // Heading already parallel to the target line, so there is no plane to turn in and the
        // velocity comes back as is.
        if (tangent.func_189985_c() < 1.0E-10D) return velocity;
        // Rotates by exactly the turn budget inside that plane; a kunai 20 degrees off turns 3.5
        // and ends 16.5 degrees off.
        Vector3d turned = heading.func_186678_a(Math.cos(turn))
                .func_178787_e(tangent.func_72432_b().func_186678_a(Math.sin(turn)))
                .func_72432_b();
        return turned.func_186678_a(speed);
    }

    public static double fanDegrees(int index) {
        // Out-of-range indices clamp, so index 9 uses the last entry, 0 degrees.
        return FAN_DEGREES[MathHelper.func_76125_a(index, 0, FAN_DEGREES.length - 1)];
    }

    /** Game-ticks after entity age zero. Includes the opening unroll window. */
    public static int shotTick(int index) {
        // Index 3 fires at tick 8 + 3 × 3 = 17.
        return UNROLL_TICKS + index * SHOT_GAP_TICKS;
    }

    public static int scrollLifetime(int volleySize) {
        // A 7-weapon volley ends at shotTick(6) = 26, plus 6 + 6, giving 38 ticks; a volley size
        // of 0 is treated as 1, giving 20.
        return shotTick(Math.max(1, volleySize) - 1) + HOLD_TICKS + ROLL_UP_TICKS;
    }

    public static double paperSlot(int index, int volleySize) {
        // A single weapon leaves from the middle of the paper, ignoring the table.
        if (volleySize <= 1) return 0.50D;
        return PAPER_SLOTS[MathHelper.func_76125_a(index, 0, PAPER_SLOTS.length - 1)];
    }

    /** 0 closed -> 1 fully open. Rolling up at the end mirrors the opening unroll. */
    public static float openAt(float age, int volleySize) {
        float unroll = MathHelper.func_76131_a(age / (float) UNROLL_TICKS, 0.0F, 1.0F);
        float rollStart = scrollLifetime(volleySize) - ROLL_UP_TICKS;
        float rollUp = MathHelper.func_76131_a((age - rollStart) / (float) ROLL_UP_TICKS, 0.0F, 1.0F);
        // Both ramps use the smoothstep curve 3u² − 2u³. For 4 weapons the roll-up starts at tick
        // 23, so at tick 26 the result is 1 − 0.5 = 0.5, and it reaches 0 at tick 29.
        float u = unroll * unroll * (3.0F - 2.0F * unroll);
        float r = rollUp * rollUp * (3.0F - 2.0F * rollUp);
        return Math.max(0.0F, u - r);
    }

    /** Blend weight (reach in, then release during roll-up) followed by fixed pose angles in degrees. */
    public static float[] holdRig(float age, int volleySize) {
        // The reach-in ramp lasts 4.8 ticks, shorter than the 8-tick unroll.
        float reach = MathHelper.func_76131_a(age / 4.8F, 0.0F, 1.0F);
        float rollStart = scrollLifetime(volleySize) - ROLL_UP_TICKS;
        float release = MathHelper.func_76131_a((age - rollStart) / (float) ROLL_UP_TICKS, 0.0F, 1.0F);
        float blend = RockLeeTaijutsuMath.smootherstep(reach)
                * (1.0F - RockLeeTaijutsuMath.smootherstep(release));
        // Index 0 is the blend weight; indices 1 to 4 are fixed angles that do not change with
        // age.
        return new float[]{blend, 0.0F, 30.0F, 66.0F, 10.0F};
    }

    /** Yaw fan around +Y. */
    public static Vector3d fan(Vector3d direction, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Rotation about +Y that keeps height; 90 degrees turns (1, 0, 0) into (0, 0, 1).
        return new Vector3d(
                direction.field_72450_a * cos - direction.field_72449_c * sin,
                direction.field_72448_b,
                direction.field_72450_a * sin + direction.field_72449_c * cos
        );
    }

    /** Closest approach of two points moving at constant velocity over the same segment interval. */
    public static double closestApproach(Vector3d aStart, Vector3d aEnd, Vector3d bStart, Vector3d bEnd) {
        Vector3d startGap = aStart.func_178788_d(bStart);
        Vector3d relativeVelocity = (aEnd.func_178788_d(aStart)).func_178788_d(bEnd.func_178788_d(bStart));
        double lengthSq = relativeVelocity.func_189985_c();
        // Time of closest approach along the relative motion, clamped to the step. For a moving
        // from (0,0,0) to (2,0,0) past b resting at (1,1,0), t = 0.5 and the distance is 1.
        // Near-zero relative motion keeps the starting gap.
        double t = lengthSq < 1.0E-9D ? 0.0D
                : MathHelper.func_151237_a(-startGap.func_72430_b(relativeVelocity) / lengthSq, 0.0D, 1.0D);
        return startGap.func_178787_e(relativeVelocity.func_186678_a(t)).func_72433_c();
    }

    /** Bounded pursuit lead in ticks. */
    public static double leadTicks(double distance, float velocity) {
        // A speed of zero or less gives no lead; 30 blocks at speed 1.5 would be 20 ticks but is
        // capped at 14.
        return velocity <= 0.0F ? 0.0D : MathHelper.func_151237_a(distance / velocity, 0.0D, 14.0D);
    }
}
