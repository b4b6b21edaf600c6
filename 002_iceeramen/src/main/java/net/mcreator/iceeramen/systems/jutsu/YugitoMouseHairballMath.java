/*
 * Pure static geometry and tuning for an attack in which a ball travels in a straight line from a
 * launch point to a split point, then breaks into a fan of strands that each follow a quadratic
 * Bézier curve toward an aim point. splitDistance, ballTicks and ballPoint place and time the
 * ball; strandCount, fanYaw, fanPitch and controlPoint shape the fan; curveLength, strandTicks and
 * strandPoint move each strand and let it run on past the curve's end for a bounded overshoot. No
 * state is held, so calls can come in any order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class YugitoMouseHairballMath {

    public static final String NPC_JUTSU_ID = "npc_mouse_hairball";

    public static final int CHARGE_TICKS = 8;
    public static final double CAST_MIN_RANGE = 6.0;
    public static final double CAST_MAX_RANGE = 22.0;
    public static final int COOLDOWN_TICKS = 120;
    public static final int RECOVERY_TICKS = 22;

    /**
     * Speeds are distances per tick: tick counts divide path length by them, and overshoot
     * advances by STRAND_SPEED each tick.
     */
    public static final double BALL_SPEED = 0.80;
    public static final double SPLIT_MIN_DISTANCE = 3.5;
    public static final double SPLIT_MAX_DISTANCE = 7.0;
    public static final double SPLIT_SHARE = 0.45;

    public static final int DEFAULT_STRANDS = 5;
    public static final int MIN_STRANDS = 3;
    public static final int MAX_STRANDS = 8;
    public static final double FAN_HALF_DEGREES = 48.0;
    public static final double LIFT_DEGREES = 10.0;
    public static final double DIP_DEGREES = 6.0;
    public static final double SWING_SHARE = 0.55;
    public static final double STRAND_SPEED = 0.95;
    public static final int OVERSHOOT_TICKS = 8;

    public static final double LEAD_SHARE = 0.6;
    public static final int MAX_LEAD_TICKS = 8;
    public static final int MAX_LIFETIME_TICKS = 108;

    public static final double STRAND_HIT_RADIUS = 0.35;
    public static final double BALL_HIT_RADIUS = 0.55;
    public static final float STRAND_DAMAGE = 3.0F;
    public static final float STRAND_SPLASH_DAMAGE = 1.0F;
    public static final double STRAND_SPLASH_RADIUS = 1.20;
    public static final float BALL_DAMAGE = 5.0F;
    public static final float BALL_SPLASH_DAMAGE = 2.5F;
    public static final double BALL_SPLASH_RADIUS = 2.00;
    public static final int BURN_SECONDS = 3;

    public static final int DEFAULT_PHASE_STRANDS = 2;

    private YugitoMouseHairballMath() {
    }

    /**
     * Rounds, then clamps to 3..8, so 9.6 becomes 10 and then 8, and 2.4 becomes 2 and then 3.
     */
    public static int strandCount(double requested) {
        // NaN falls back to the default count
        if (requested != requested) {
            return DEFAULT_STRANDS;
        }
        return MathHelper.func_76125_a((int) Math.round(requested), MIN_STRANDS, MAX_STRANDS);
    }

    public static double strandsForPhase(double base, double perPhase, int phaseNumber) {
        // A negative per-phase value adds nothing, and phase 1 or lower adds nothing; base 3,
        // perPhase 2, phase 3 gives 3 + 2 * 2 = 7.
        double extra = perPhase == perPhase ? Math.max(0.0, perPhase) : DEFAULT_PHASE_STRANDS;
        return base + extra * Math.max(0, phaseNumber - 1);
    }

    /**
     * The split sits at 45% of the launch distance, kept within 3.5..7: 10 gives 4.5, 20 gives 9
     * then 7, 5 gives 2.25 then 3.5.
     */
    public static double splitDistance(double launchDistance) {
        return MathHelper.func_151237_a(launchDistance * SPLIT_SHARE, SPLIT_MIN_DISTANCE, SPLIT_MAX_DISTANCE);
    }

    public static int ballTicks(double distance) {
        // Negative distances count as zero and the flight lasts at least 2 ticks; 10 / 0.8 = 12.5
        // rounds up to 13.
        return Math.max(2, (int) Math.ceil(Math.max(0.0, distance) / BALL_SPEED));
    }

    public static Vector3d ballPoint(Vector3d from, Vector3d split, double t) {
        double u = MathHelper.func_151237_a(t, 0.0, 1.0);
        return from.func_178787_e(split.func_178788_d(from).func_186678_a(u));
    }

    public static double leadTicks(double splitToTarget) {
        // Strand travel time is capped at 8 ticks before scaling by 0.6: 3.8 gives 4 * 0.6 = 2.4,
        // and 19 gives 20, capped to 8, so 4.8.
        return Math.min(MAX_LEAD_TICKS, splitToTarget / STRAND_SPEED) * LEAD_SHARE;
    }

    public static double fanYaw(int index, int count) {
        if (count <= 1) {
            return 0.0;
        }
        // Spreads strands evenly from -48 to +48 degrees; with 5 strands that is -48, -24, 0, 24,
        // 48.
        return -FAN_HALF_DEGREES + (2.0 * FAN_HALF_DEGREES * index) / (count - 1);
    }

    public static double fanPitch(int index, int count) {
        // the middle strand of an odd fan flies level
        if (count > 2 && index == count / 2 && count % 2 == 1) {
            return 0.0;
        }
        // Even indices lift and odd ones dip, so 5 strands get 10, -6, 0, -6, 10 and 3 strands get
        // 10, 0, 10.
        return index % 2 == 0 ? LIFT_DEGREES : -DIP_DEGREES;
    }

    public static Vector3d controlPoint(Vector3d split, Vector3d aim, int index, int count) {
        Vector3d toAim = aim.func_178788_d(split);
        double length = Math.sqrt(toAim.func_189985_c());
        // When split and aim coincide there is no direction to rotate, so the curve bends nowhere.
        if (length < 1.0E-6) {
            return split;
        }
        Vector3d forward = toAim.func_186678_a(1.0 / length);
        Vector3d direction = rotate(forward, fanYaw(index, count), fanPitch(index, count));
        // The control point lies along the rotated direction at 55% of the split-to-aim distance,
        // which bows each strand outward by its fan angle.
        return split.func_178787_e(direction.func_186678_a(length * SWING_SHARE));
    }

    public static double curveLength(Vector3d from, Vector3d control, Vector3d to) {
        double length = 0.0;
        Vector3d previous = from;
        // Twelve straight chords approximate the arc, giving a length at or slightly under the
        // true curve.
        final int segments = 12;
        for (int step = 1; step <= segments; step++) {
            Vector3d point = bezier(from, control, to, step / (double) segments);
            length += Math.sqrt(point.func_72436_e(previous));
            previous = point;
        }
        return length;
    }

    public static int strandTicks(Vector3d from, Vector3d control, Vector3d to) {
        // Each leg lasts at least 3 ticks however short the curve.
        return Math.max(3, (int) Math.ceil(curveLength(from, control, to) / STRAND_SPEED));
    }

    public static Vector3d strandPoint(Vector3d from, Vector3d control, Vector3d to, int legTicks, double ticks) {
        if (ticks < 0.0) {
            return from;
        }
        if (ticks <= legTicks) {
            return bezier(from, control, to, ticks / legTicks);
        }
        // past the end of the curve the strand keeps going along its final tangent
        double over = ticks - legTicks;
        // A null result means the strand has run out its overshoot ticks.
        if (over > OVERSHOOT_TICKS) {
            return null;
        }
        Vector3d tangent = to.func_178788_d(control);
        double length = Math.sqrt(tangent.func_189985_c());
        // If the control point sits on the end point, the chord from start to end stands in for
        // the final tangent.
        if (length < 1.0E-6) {
            tangent = to.func_178788_d(from);
        }
        length = Math.sqrt(tangent.func_189985_c());
        if (length < 1.0E-6) {
            return to;
        }
        // Dividing by the length makes the step exactly STRAND_SPEED per overshoot tick.
        return to.func_178787_e(tangent.func_186678_a(STRAND_SPEED * over / length));
    }

    public static Vector3d bezier(Vector3d from, Vector3d control, Vector3d to, double t) {
        // The three weights always sum to 1; at u = 0.5 they are 0.25, 0.5, 0.25.
        double u = MathHelper.func_151237_a(t, 0.0, 1.0);
        double a = (1.0 - u) * (1.0 - u);
        double b = 2.0 * (1.0 - u) * u;
        double c = u * u;
        return new Vector3d(
                from.field_72450_a * a + control.field_72450_a * b + to.field_72450_a * c,
                from.field_72448_b * a + control.field_72448_b * b + to.field_72448_b * c,
                from.field_72449_c * a + control.field_72449_c * b + to.field_72449_c * c);
    }

    public static Vector3d rotate(Vector3d forward, double yawDegrees, double pitchDegrees) {
        double flat = Math.sqrt(forward.field_72450_a * forward.field_72450_a + forward.field_72449_c * forward.field_72449_c);
        // A straight-up or straight-down forward vector has no horizontal heading, so the yaw
        // offset is measured from +X.
        double heading = flat < 1.0E-6 ? 0.0 : Math.atan2(forward.field_72449_c, forward.field_72450_a);
        double elevation = Math.atan2(forward.field_72448_b, Math.max(1.0E-9, flat));
        double yaw = heading + Math.toRadians(yawDegrees);
        // keep the pitch just short of straight up or down
        double pitch = MathHelper.func_151237_a(elevation + Math.toRadians(pitchDegrees), -1.5697963267948967, 1.5697963267948967);
        return new Vector3d(
                Math.cos(pitch) * Math.cos(yaw),
                Math.sin(pitch),
                Math.cos(pitch) * Math.sin(yaw));
    }

    public static float strandDamage(float levelScale) {
        // A level scale below 1 counts as 1; a scale of 1.5 gives 3 * 1.5 = 4.5.
        return STRAND_DAMAGE * Math.max(1.0F, levelScale);
    }

    public static float ballDamage(float levelScale) {
        return BALL_DAMAGE * Math.max(1.0F, levelScale);
    }

    public static float volleyDamage(int strands, int landed) {
        // Landed hits are clamped to 0..strands and use the unscaled strand damage; 5 strands with
        // 7 landed gives 3 * 5 = 15.
        return STRAND_DAMAGE * Math.max(0, Math.min(strands, landed));
    }
}
