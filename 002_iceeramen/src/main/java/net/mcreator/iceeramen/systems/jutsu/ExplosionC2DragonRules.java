/*
 * Pure rules for C2 dragon flight, dives and tail state; callers pass in current values and keep
 * what comes back. For flight, wantedVelocity turns input into a target velocity and approach
 * eases toward it. turn and nextBank drive heading and roll, and visualPitch gives the displayed
 * pitch. For dives, startDiveSpeed and nextDiveSpeed set the speed, diveHeading turns the nose,
 * and diveArrived, diveStuck and diveMaxTicks supply the end tests. Tail bones hide from the tip
 * inward as missiles are spent.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Pure C2 dragon flight, dive and tail rules. */
public final class ExplosionC2DragonRules {
    public static final int FLAG_MISSILE = 1, FLAG_MINE = 1 << 1, FLAG_ASCEND = 1 << 2;
    public static final double CRUISE_SPEED = .90D, CLIMB_SPEED = .55D, RESPONSE = .20D;
    public static final float TURN_RATE = 7F, MAX_VISUAL_PITCH = 28F, MAX_BANK = 26F;
    public static final double CAMERA_DISTANCE = 16D;
    public static final int MOUTH_TICKS = 18, MOUTH_RELEASE_TICK = MOUTH_TICKS / 2;
    public static final double DIVE_SPEED = 1.6D;
    public static final double DIVE_START_SPEED = .80D;
    public static final double DIVE_ACCELERATION = .06D;
    public static final float DIVE_TURN_RATE = 9F, DIVE_MAX_PITCH = 80F;
    public static final int DIVE_MAX_TICKS = 120;
    public static final double DIVE_AIM_RANGE = 96D;
    public static final double DIVE_HOMING_RADIUS = 4D;
    public static final double DIVE_HOMING_LEASH = 12D;
    public static final double DIVE_MIN_DISTANCE_FROM_RIDER = 6.0D;
    public static final int DIVE_ARM_TICKS = 3;
    public static final double DIVE_STALL_FRACTION = .35D;
    public static final int DIVE_STALL_TICKS = 2;
    public static final float CRASH_PITCH = 55F;
    public static final double CRASH_RANGE = 40D;
    public static final int CRASH_MAX_TICKS = 60;
    public static final double DIVE_CONTACT_RADIUS = 2.5D;
    public static final double MISSILE_ACQUIRE_RANGE = 48D;
    public static final double MISSILE_ASSIST_CONE_DEGREES = 14D;
    public static final double MISSILE_HIT_RADIUS = 1.1D;
    public static final double MINE_GRAVITY = .06D, MINE_RADIUS = .45D;
    public static final int NPC_VOLLEY = 3, TAIL_BONES = 10;
    private static final double JAW_CYCLE = 1.8D;

    /**
     * aimed selects the dive tick limit: 120 for DISMOUNT, TIMEOUT, SILENCED and CANCELLED, and 60
     * for BROKEN, OWNER_GONE or a null cause.
     */
    public enum EndCause {
        DISMOUNT(true),
        TIMEOUT(true),
        SILENCED(true),
        CANCELLED(true),
        BROKEN(false),
        OWNER_GONE(false);

        public final boolean aimed;

        EndCause(boolean aimed) {
            this.aimed = aimed;
        }
    }

    /**
     * Raises speed to at least 0.8, adds 0.06 and caps the result at 1.6: 0 gives 0.86, and 1.58
     * gives 1.6.
     */
    public static double nextDiveSpeed(double speed) {
        return Math.min(DIVE_SPEED, Math.max(DIVE_START_SPEED, speed) + DIVE_ACCELERATION);
    }

    public static double startDiveSpeed(Vector3d motion) {
        return Math.max(DIVE_START_SPEED, Math.min(DIVE_SPEED, motion == null ? 0D : motion.func_72433_c()));
    }

    /** Turn yaw and pitch toward a direction, limited to the dive turn rate per call. */
    public static float[] diveHeading(float yaw, float pitch, Vector3d toward) {
        if (toward == null || toward.func_189985_c() < 1.0E-12D) return new float[]{yaw, pitch};
        double flat = Math.sqrt(toward.field_72450_a * toward.field_72450_a + toward.field_72449_c * toward.field_72449_c);
        // Yaw uses atan2(-x, z), which inverts wantedVelocity's ahead vector (-sin, 0, cos);
        // straight up or down keeps the current yaw. Pitch is negative when climbing and is held
        // within ±80.
        float targetYaw = flat < 1.0E-6D ? yaw : (float) Math.toDegrees(Math.atan2(-toward.field_72450_a, toward.field_72449_c));
        float targetPitch = (float) -Math.toDegrees(Math.atan2(toward.field_72448_b, flat));
        targetPitch = Math.max(-DIVE_MAX_PITCH, Math.min(DIVE_MAX_PITCH, targetPitch));
        double dyaw = wrap(targetYaw - yaw), dpitch = targetPitch - pitch;
        // Yaw error is weighted by cos(pitch), and the combined step is scaled down to 9 degrees.
        // Example: dyaw 90 at pitch 0 turns 9; at pitch 80 the cost is about 15.6, scale about
        // 0.58, and the resulting 52-degree yaw step is cut to 18.
        double cost = Math.sqrt(dyaw * Math.cos(Math.toRadians(pitch)) * dyaw * Math.cos(Math.toRadians(pitch))
                + dpitch * dpitch);
        double scale = cost <= DIVE_TURN_RATE ? 1D : DIVE_TURN_RATE / cost;
        // The yaw step is capped at 18 degrees per call.
        double yawStep = Math.max(-18D, Math.min(18D, dyaw * scale));
        return new float[]{yaw + (float) yawStep,
                pitch + (float) (dpitch * scale)};
    }

    /**
     * Arrival means being within max(1.5, 1.5×speed), or being already near (previous distance
     * under 4×speed) while the distance grows, which means the target was passed. At speed 1.6 the
     * reach is 2.4 and the pass test applies under 6.4.
     */
    public static boolean diveArrived(double distance, double previousDistance, double speed) {
        double reach = Math.max(1.5D, speed * 1.5D);
        return distance <= reach || previousDistance < speed * 4D && distance > previousDistance + 1.0E-6D;
    }

    /**
     * A dive counts as stuck only after tick 3, with at least 2 stalled ticks and movement below
     * 35% of the wanted distance.
     */
    public static boolean diveStuck(double moved, double wanted, int stalledTicks, int diveTicks) {
        return diveTicks > DIVE_ARM_TICKS && stalledTicks >= DIVE_STALL_TICKS
                && moved < wanted * DIVE_STALL_FRACTION;
    }

    public static int diveMaxTicks(EndCause cause) {
        return cause != null && cause.aimed ? DIVE_MAX_TICKS : CRASH_MAX_TICKS;
    }

    private ExplosionC2DragonRules() {
    }

    /**
     * missilesLeft 4 spends 2, so tail_09 and beyond are hidden and tail_09 is returned; nothing
     * spent gives null.
     */
    public static String hiddenTailRoot(int missilesLeft) {
        int spent = spent(missilesLeft);
        return spent <= 0 ? null : tailBone(11 - spent);
    }

    public static boolean tailBoneHidden(String bone, int missilesLeft) {
        if (bone == null || !bone.startsWith("tail_")) return false;
        int index;
        try {
            // Parses the suffix after "tail_", so tail_05 becomes 5; a non-numeric suffix counts
            // as not hidden.
            index = Integer.parseInt(bone.substring(5));
        } catch (NumberFormatException ignored) {
            return false;
        }
        int spent = spent(missilesLeft);
        return spent > 0 && index >= 11 - spent;
    }

    static int spent(int missilesLeft) {
        // missilesLeft is held to 0..6, so spent runs from 0 to 6 and the cap of 10 is never
        // reached; negative input counts as 6 spent.
        return Math.min(TAIL_BONES, 6 - Math.max(0, Math.min(6, missilesLeft)));
    }

    static String tailBone(int index) {
        return index < 10 ? "tail_0" + index : "tail_" + index;
    }

    public static double jawClipSeconds(double mouthAge) {
        // !(mouthAge >= 0) also rejects NaN. Ages 0 to 18 map linearly to 0 to 1.8 clip seconds,
        // so release tick 9 is 0.9 s; any other age returns -1, which Model.sample treats as a
        // closed mouth.
        return !(mouthAge >= 0D) || mouthAge > MOUTH_TICKS ? -1D
                : mouthAge / MOUTH_TICKS * JAW_CYCLE;
    }

    public static boolean canSpit(int charges, long now, long readyAt, boolean mouthBusy) {
        return charges > 0 && now >= readyAt && !mouthBusy;
    }

    public static Vector3d wantedVelocity(float forward, float strafe, boolean ascend,
            float yaw, float pitch) {
        // At yaw 0, ahead is +z and left is +x. Input longer than 1, such as forward and strafe
        // both 1, is normalised so diagonals stay at CRUISE_SPEED. With forward 1 and pitch 30 the
        // dragon sinks at 0.45; with no forward input it holds height.
        double r = Math.toRadians(yaw);
        Vector3d ahead = new Vector3d(-Math.sin(r), 0D, Math.cos(r));
        Vector3d left = new Vector3d(Math.cos(r), 0D, Math.sin(r));
        Vector3d horizontal = ahead.func_186678_a(forward).func_178787_e(left.func_186678_a(strafe));
        if (horizontal.func_189985_c() > 1D) horizontal = horizontal.func_72432_b();
        horizontal = horizontal.func_186678_a(CRUISE_SPEED);
        // Ascend climbs; otherwise forward flight follows the look pitch.
        double vertical = ascend ? CLIMB_SPEED : forward > 0F
                ? -Math.sin(Math.toRadians(pitch)) * CRUISE_SPEED * forward : 0D;
        return new Vector3d(horizontal.field_72450_a, vertical, horizontal.field_72449_c);
    }

    /**
     * Closes 20% of the gap per call, so from rest toward 0.9 it goes 0.18, then 0.324; when both
     * vectors are nearly zero the result snaps to exactly zero.
     */
    public static Vector3d approach(Vector3d current, Vector3d wanted) {
        Vector3d next = current.func_178787_e(wanted.func_178788_d(current).func_186678_a(RESPONSE));
        return next.func_189985_c() < 1.0E-6D && wanted.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a : next;
    }

    /**
     * Turns the short way round: from 170 toward -170 the wrapped difference is +20, and the step
     * is capped at rate.
     */
    public static float turn(float current, float target, float rate) {
        return current + Math.max(-rate, Math.min(rate, wrap(target - current)));
    }

    public static float visualPitch(Vector3d velocity) {
        double horizontal = Math.sqrt(velocity.field_72450_a * velocity.field_72450_a
                + velocity.field_72449_c * velocity.field_72449_c);
        // Hovering returns 0. The 0.35 horizontal floor keeps a pure climb from reading as
        // vertical: climbing at 0.55 with no horizontal speed gives about -57.5, which is clamped
        // to -28.
        if (horizontal < 1.0E-4D && Math.abs(velocity.field_72448_b) < 1.0E-4D) return 0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(velocity.field_72448_b, Math.max(horizontal, .35D)));
        return Math.max(-MAX_VISUAL_PITCH, Math.min(MAX_VISUAL_PITCH, pitch));
    }

    public static float nextBank(float bank, float yawDelta, float strafe) {
        // Target roll is 3.5 per degree of yaw change minus 14 per unit of strafe, clamped to ±26,
        // and bank moves 18% of the way each call; a 7-degree turn from level targets 24.5 and
        // returns 4.41.
        float target = Math.max(-MAX_BANK, Math.min(MAX_BANK, yawDelta * 3.5F - strafe * 14F));
        return bank + (target - bank) * .18F;
    }

    /**
     * Bend a heading toward a target by at most maxDegrees. The result is a unit direction,
     * or zero when neither a heading nor a target is given.
     */
    public static Vector3d steer(Vector3d current, Vector3d aim, double maxDegrees) {
        if (aim == null || aim.func_189985_c() < 1.0E-8D) {
            return current == null || current.func_189985_c() < 1.0E-8D
                    ? Vector3d.field_186680_a : current.func_72432_b();
        }
        Vector3d desired = aim.func_72432_b();
        if (current == null || current.func_189985_c() < 1.0E-8D) return desired;
        Vector3d heading = current.func_72432_b();
        double dot = Math.max(-1D, Math.min(1D, heading.func_72430_b(desired)));
        double limit = Math.toRadians(maxDegrees);
        if (Math.acos(dot) <= limit) return desired;
        // Takes the part of desired that is perpendicular to heading; heading×cos(limit) plus this
        // part as a unit vector ×sin(limit) is the heading turned by exactly maxDegrees toward the
        // aim.
        Vector3d tangent = desired.func_178788_d(heading.func_186678_a(dot));
        if (tangent.func_189985_c() < 1.0E-8D) {
            // A 180-degree step has no deterministic side; choose the stable local up.
            tangent = heading.func_72431_c(Math.abs(heading.field_72448_b) < .9D
                    ? new Vector3d(0D, 1D, 0D) : new Vector3d(1D, 0D, 0D));
        }
        return heading.func_186678_a(Math.cos(limit))
                .func_178787_e(tangent.func_72432_b().func_186678_a(Math.sin(limit)))
                .func_72432_b();
    }

    public static int secondsLeft(long ageTicks) {
        // Whole seconds left of an 800-tick span, rounded up: age 0 gives 40, age 781 gives 1, and
        // ages from 800 on give 0.
        return (int) ((Math.max(0L, 800L - ageTicks) + 19L) / 20L);
    }

    static float wrap(float degrees) {
        // Java's % keeps the sign, so the two checks move the value into [-180, 180): 190 becomes
        // -170 and -190 becomes 170.
        float value = degrees % 360F;
        if (value >= 180F) value -= 360F;
        if (value < -180F) value += 360F;
        return value;
    }
}
