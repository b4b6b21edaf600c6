package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure math for Kin's bell jutsu: the senbon windup and flight, the string
 * bells, the genjutsu ring-and-hold, the ripples and the decoy feints. Every
 * formula returns plain numbers or vectors; the entities ({@link KinBellEntities})
 * and the casts ({@link KinBellSenbon} / {@link KinBellGenjutsu}) consume this class.
 */
public final class KinBellMath {

    /**
     * Static holder only; never instantiated.
     */
    private KinBellMath() {}

    // ------------------------------------------------------------------ ids

    /** Senbon-chain jutsu. */
    public static final String SENBON_ID = "npc_bell_senbon";
    /** Bell genjutsu. */
    public static final String GENJUTSU_ID = "npc_bell_genjutsu";

    // ------------------------------------------------------------------ senbon

    /** Closest distance the cast fires from. */
    public static final double SENBON_MIN_RANGE = 7.0;
    /** Farthest distance the cast fires from. */
    public static final double SENBON_MAX_RANGE = 20.0;
    /** Personal cooldown of the senbon throw. */
    public static final int SENBON_COOLDOWN_TICKS = 70;
    /** Casting-rig ticks before the bells leave the hand. */
    public static final int WINDUP_TICKS = 9;
    /** Cast tick on which the bells give their "jingle" tell. */
    public static final int JINGLE_TICK = 2;
    /** Extra flight delay for the SILENT senbon behind the bells. */
    public static final int SILENT_DELAY_TICKS = 2;

    /** Bell flight speed, blocks/tick. */
    public static final double BELL_SPEED = 1.15;
    /** Silent-senbon speed - faster than the bells. */
    public static final double SILENT_SPEED = 1.45;

    /** Lateral miss of the BELL cloud relative to the aim point. */
    public static final double BELL_MISS = 0.85;
    /** Max predictive lead distance. */
    public static final double MAX_LEAD = 2.5;
    /** Hard flight cap. */
    public static final double MAX_FLIGHT = 26.0;
    /** Proximity that counts as a landed hit. */
    public static final double HIT_REACH = 0.18;

    /** Damage from the bell cloud. */
    public static final float BELL_DAMAGE = 2f;
    /** Damage from the silent senbon that follow. */
    public static final float SILENT_DAMAGE = 3f;
    /** Ticks a landed hit sticks the bell/needle. */
    public static final int STICK_TICKS = 30;
    /** Entity lifetime. */
    public static final int MAX_LIFETIME_TICKS = 71;

    /** Last tick of the rig's throw arc driven by {@link #throwRig}. */
    public static final int RIG_END_TICK = 18;
    /** Aim height, as a fraction of the target's height. */
    public static final double AIM_HEIGHT_FRACTION = 0.62;

    // ------------------------------------------------------------------ string bells

    /** Most string bells a caster keeps laid at once. */
    public static final int MAX_STRING_BELLS = 2;
    /** String-bell lifetime. */
    public static final int STRING_BELL_TICKS = 300;
    /** Sideways offset of a string bell off the kin/target line. */
    public static final double STRING_BELL_SIDE = 5.5;
    /** Offset of a string bell from the target toward the caster. */
    public static final double STRING_BELL_FORWARD = 2.0;
    /** Length of a string bell's swing after a ring. */
    public static final int STRING_RING_TICKS = 16;
    /** Throw ticks on which the laid string bells ring, one per bell. */
    public static final int[] STRING_RING_AT = new int[]{1, 5};

    // ------------------------------------------------------------------ genjutsu

    /** Range of the genjutsu. */
    public static final double GENJUTSU_RANGE = 12.0;
    /** Ring ticks of the genjutsu, 14 apart. */
    public static final int[] RING_TICKS = new int[]{0, 14, 28};
    /** Tell phase length. */
    public static final int TELL_TICKS = 36;
    /** Full hold length (also the ceiling of the contest-scaled hold). */
    public static final int HOLD_TICKS = 80;
    /** Floor under the contest-scaled hold. */
    public static final int HOLD_MIN_TICKS = 50;
    /** Panic presses, minimum. */
    public static final int PRESS_MIN = 1;
    /** Panic presses, maximum. */
    public static final int PRESS_MAX = 3;
    /** Lingering slow left behind when a hold expires. */
    public static final int SLOW_LINGER_TICKS = 30;
    /**
     * Amplifier that goes with the lingering slow above.
     */
    public static final int SLOW_AMPLIFIER = 1;
    /** Slow applied to an NPC target. */
    public static final int NPC_SLOW_TICKS = 50;
    /**
     * Amplifier that goes with NPC_SLOW_TICKS.
     */
    public static final int NPC_SLOW_AMPLIFIER = 1;
    /** Ticks a hold is shortened by when the held target is hit. */
    public static final int SELF_HIT_SHORTEN_TICKS = 16;
    /** Damage that breaks the tell. */
    public static final float TELL_BREAK_DAMAGE = 1f;
    /** Genjutsu cooldown. */
    public static final int GENJUTSU_COOLDOWN_TICKS = 320;
    /** Delay before the follow-up after a hold. */
    public static final int FOLLOW_UP_DELAY_TICKS = 10;
    /** Ripple lifetime after a ring. */
    public static final int RIPPLE_TICKS = 22;

    // ------------------------------------------------------------------ panic / distraction

    /** Decoy directions (degrees off the base yaw). */
    public static final float[] DECOY_ANGLES = new float[]{72f, -72f, 158f};
    /** Decoy radius bounds from the caster. */
    public static final double DECOY_MIN_RADIUS = 4.5;
    /**
     * decoyRadius needs DECOY_MIN_RADIUS to stay at or below this.
     */
    public static final double DECOY_MAX_RADIUS = 11.0;
    /** Feint lunge cadence: lunge period, lunge length, lunge depth (blocks). */
    public static final int FEINT_PERIOD_TICKS = 30;
    /**
     * A lunge lasts 10 of every 30 ticks, so three staggered decoys take turns without
     * overlapping.
     */
    public static final int FEINT_TICKS = 10;
    /**
     * Subtracted from the radius at full lunge: a decoy at 4.5 blocks dips to 2.5, bob aside.
     */
    public static final double FEINT_DEPTH = 2.0;

    // ------------------------------------------------------------------ casting pose

    /** Throw keyframes: tick, then four rig values. */
    private static final float[][] THROW_KEYS = new float[][]{
            {0f, 0f, 6f, 10f, 5f},
            {3f, -8f, 16f, 150f, 105f},
            {8f, -10f, 18f, 158f, 112f},
            {9f, -3f, 12f, 118f, 48f},
            {11f, 10f, 8f, 72f, 4f},
            {18f, 0f, 6f, 10f, 5f}
    };

    /**
     * Casting rig at animation age {@code age}: the keyed throw arc, its weight
     * easing in over the first ticks and out after tick 13.
     */
    public static float[] throwRig(float age) {
        // keyed leaves slot 0 at zero, and the weight is written into it below.
        float[] rig = keyed(THROW_KEYS, age);
        // The weight rises over ticks 0 to 2.
        float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 2f, 0f, 1f));
        // (age - 13) / 5 covers ticks 13 to 18, so the weight is gone by RIG_END_TICK.
        float out = 1f - RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - 13f) / 5f, 0f, 1f));
        // Either ramp alone can hold the weight down, so the rig never snaps in or out.
        rig[0] = Math.min(in, out);
        return rig;
    }

    /**
     * The hand offset at animation age {@code age}, from {@link #throwRig} via
     * {@link RockLeeTaijutsuMath#rigGrip}, held at the release pose after the windup.
     */
    public static double[] handOffset(float age) {
        // Age is held at WINDUP_TICKS (9), the release key, so after release the hand stays there
        // instead of riding the arc back to rest.
        return RockLeeTaijutsuMath.rigGrip(throwRig(Math.min(age, WINDUP_TICKS)), 1);
    }

    // ------------------------------------------------------------------ flight math

    /**
     * Aim point of the bell cloud: {@link #BELL_MISS} blocks to one side of the
     * chest, across the flat line from {@code from} ({@code side} picks the side).
     */
    public static Vector3d bellAim(Vector3d from, Vector3d chest, int side) {
        // Y is zeroed so the miss is sideways only, whatever the height gap.
        Vector3d flat = new Vector3d(chest.field_72450_a - from.field_72450_a, 0.0,
                chest.field_72449_c - from.field_72449_c);
        // With the caster straight above or below the chest there is no sideways direction, so the
        // chest comes back without a miss.
        if (flat.func_189985_c() < 1.0e-6) return chest;
        flat = flat.func_72432_b();
        // Flat turned a quarter turn in the horizontal plane: (x, z) becomes (-z, x).
        Vector3d right = new Vector3d(-flat.field_72449_c, 0.0, flat.field_72450_a);
        // Only the sign of side counts, and 0 goes the same way as +1.
        return chest.func_178787_e(right.func_186678_a(BELL_MISS * (side >= 0 ? 1 : -1)));
    }

    /**
     * Aim for the SILENT senbon: lead the target's horizontal velocity by the
     * flight time at {@link #SILENT_SPEED}, capped at {@link #MAX_LEAD}.
     */
    public static Vector3d silentAim(Vector3d origin, Vector3d chest, Vector3d horizontalVelocity) {
        // Flight time plus 2 ticks, windup not included. At 13 blocks: 13 / 1.45 + 2 ≈ 10.97
        // ticks.
        double ticks = origin.func_72438_d(chest) / SILENT_SPEED + 2.0;
        // Vertical velocity is dropped, so the lead is horizontal only.
        Vector3d lead = new Vector3d(horizontalVelocity.field_72450_a, 0.0,
                horizontalVelocity.field_72449_c).func_186678_a(ticks);
        // A target moving 0.3 blocks/tick over 10.97 ticks gives 3.29 blocks of lead, cut back to
        // 2.5 in the same direction.
        if (lead.func_72433_c() > MAX_LEAD) {
            lead = lead.func_72432_b().func_186678_a(MAX_LEAD);
        }
        return chest.func_178787_e(lead);
    }

    /** Ticks a projectile of age {@code age} has been in flight (negative before release). */
    public static float flightAge(float age, boolean silent) {
        // Negative while winding up. Bells fly from age 9 and silent senbon from age 11.
        return age - WINDUP_TICKS - (silent ? SILENT_DELAY_TICKS : 0);
    }

    /**
     * Blocks a projectile has flown {@code flightAge} ticks into its flight, capped
     * at {@code stopDistance}, or at {@link #MAX_FLIGHT} when that is negative.
     */
    public static double flown(float flightAge, boolean silent, double stopDistance) {
        // Nothing flies before release, and negative ages never give backward distance.
        if (flightAge <= 0f) return 0.0;
        double flown = flightAge * (silent ? SILENT_SPEED : BELL_SPEED);
        // Any negative stopDistance means no stop, while 0 is a real stop at the hand. A bell at
        // flight age 10 has flown 11.5 blocks.
        double cap = stopDistance >= 0 ? stopDistance : MAX_FLIGHT;
        return Math.min(flown, cap);
    }

    /** Projectile age at which it reaches a target {@code targetDistance} blocks away. */
    public static float arrivalAge(boolean silent, double targetDistance) {
        // Inverse of flightAge and flown, ignoring the cap: a bell 11.5 blocks out arrives at age
        // 19, and silent senbon 14.5 blocks out at 21.
        return (float) (WINDUP_TICKS + (silent ? SILENT_DELAY_TICKS : 0))
                + (float) (targetDistance / (silent ? SILENT_SPEED : BELL_SPEED));
    }

    /**
     * String-bell world spot: {@link #STRING_BELL_SIDE} blocks off the kin/target
     * line (the given {@code side} picks the side) and {@link #STRING_BELL_FORWARD}
     * blocks from the target toward the caster.
     */
    public static Vector3d stringBellSpot(Vector3d kin, Vector3d target, int side) {
        // Points from target to kin (the reverse of bellAim), so the forward offset moves toward
        // the caster.
        Vector3d flat = new Vector3d(kin.field_72450_a - target.field_72450_a, 0.0,
                kin.field_72449_c - target.field_72449_c);
        // When kin and target share a column, +Z is used so a spot still exists.
        if (flat.func_189985_c() < 1.0e-6) flat = new Vector3d(0.0, 0.0, 1.0);
        flat = flat.func_72432_b();
        Vector3d right = new Vector3d(-flat.field_72449_c, 0.0, flat.field_72450_a);
        // Kin 10 blocks due +Z of the target with side +1 puts the bell at (-5.5, 0, +2) from the
        // target.
        return target.func_178787_e(right.func_186678_a(STRING_BELL_SIDE * (side >= 0 ? 1 : -1)))
                .func_178787_e(flat.func_186678_a(STRING_BELL_FORWARD));
    }

    /**
     * Swing of a string bell {@code since} ticks after its ring: a sine under a
     * squared linear decay, zero outside [0, {@link #STRING_RING_TICKS}].
     *
     * @return signed swing angle in degrees
     */
    public static float stringBellSwing(float since) {
        // Zero outside the window, so callers may pass -1 or any later tick.
        if (since < 0 || since > STRING_RING_TICKS) return 0f;
        float decay = 1f - since / STRING_RING_TICKS;
        // Radians per tick and a 34-degree peak. At since 8 the decay is 0.5, so the envelope is
        // 8.5 degrees.
        return (float) Math.sin(since * 1.9) * 34f * decay * decay;
    }

    /** String-bell length cap. */
    public static final double STRING_MAX_LENGTH = 28.0;

    // ------------------------------------------------------------------ genjutsu math

    /** Is a ring scheduled on this tick? */
    public static boolean ringsAt(int tick) {
        for (int ring : RING_TICKS) {
            if (ring == tick) return true;
        }
        return false;
    }

    /** Pitch of a ring: 0.92, dropping by 0.05 per ring. */
    public static float ringPitch(int index) {
        return 0.92f - 0.05f * MathHelper.func_76125_a(index, 0, RING_TICKS.length - 1);
    }

    /** Ticks since the most recent ring at animation age {@code age}, {@code -1} before the first. */
    public static float sinceRing(float age) {
        // Keeps the last ring reached, which relies on RING_TICKS being ascending. Age 20 gives 6.
        float since = -1f;
        for (int ring : RING_TICKS) {
            if (age >= ring) since = age - ring;
        }
        return since;
    }

    /**
     * Hold length: {@link #HOLD_TICKS} scaled by {@code contestMultiplier} (a
     * non-finite or non-positive value counts as 1), clamped to
     * [{@link #HOLD_MIN_TICKS}, {@link #HOLD_TICKS}].
     */
    public static int holdTicks(double contestMultiplier) {
        // NaN, infinities, 0 and negatives all count as a plain 1.0 contest.
        double contest = Double.isFinite(contestMultiplier) && contestMultiplier > 0
                ? contestMultiplier : 1.0;
        // 0.5 gives 40, raised to 50, and 1.3 gives 104, cut to 80. A multiplier above 1 never
        // lengthens the hold.
        return MathHelper.func_76125_a((int) Math.round(HOLD_TICKS * contest),
                HOLD_MIN_TICKS, HOLD_TICKS);
    }

    /**
     * Ringing rig at animation age {@code age}: a short flick after each ring, the
     * weight easing in over the first ticks and out after {@link #TELL_TICKS}.
     */
    public static float[] ringRig(float age) {
        // Same layout as keyed: slot 0 is the weight, 1 to 4 the pose, 5 set to 1.
        float[] rig = new float[6];
        float since = sinceRing(age);
        // A half-sine flick over 5 ticks that peaks at 2.5. Rings are 14 apart, so flicks never
        // overlap.
        float flick = (since >= 0 && since < 5f) ? (float) Math.sin(since / 5f * Math.PI) : 0f;
        rig[1] = -2f;
        rig[2] = 8f + 6f * flick;
        rig[3] = 104f + 14f * flick;
        rig[4] = 46f - 12f * flick;
        // Weight rises over 4 ticks and falls over ticks 36 to 42.
        float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 4f, 0f, 1f));
        float out = 1f - RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - TELL_TICKS) / 6f, 0f, 1f));
        rig[0] = Math.min(in, out);
        rig[5] = 1f;
        return rig;
    }

    /** The bell hand's offset, from {@link #ringRig} via {@link RockLeeTaijutsuMath#rigGrip}. */
    public static double[] bellHandOffset(float age) {
        return RockLeeTaijutsuMath.rigGrip(ringRig(age), 1);
    }

    /** Ripple ring radius at {@code since} ticks after a ring (eased 0 -> 12). */
    public static double rippleRadius(float since) {
        // Before a ring the radius is 0. Past RIPPLE_TICKS it stays at 12 while alpha is already
        // 0.
        if (since < 0) return 0.0;
        double t = MathHelper.func_76131_a(since / RIPPLE_TICKS, 0f, 1f);
        // Halfway (11 ticks) the radius is 9.
        return 12.0 * (1.0 - (1.0 - t) * (1.0 - t)); // ease-out quad
    }

    /** Ripple ring alpha at {@code since} ticks after a ring (fades 1 -> 0). */
    public static float rippleAlpha(float since) {
        if (since < 0 || since > RIPPLE_TICKS) return 0f;
        float t = since / RIPPLE_TICKS;
        // Halfway the alpha is 0.25.
        return (1f - t) * (1f - t);
    }

    /** Decoy radius: the distance to Kin clamped to [{@link #DECOY_MIN_RADIUS}, {@link #DECOY_MAX_RADIUS}]. */
    public static double decoyRadius(double kinDistance) {
        return MathHelper.func_151237_a(kinDistance, DECOY_MIN_RADIUS, DECOY_MAX_RADIUS);
    }

    /**
     * Decoy {@code index}'s lunge at animation age {@code age}: zero most of the
     * time, a staggered sine-squared surge for {@link #FEINT_TICKS} of every
     * {@link #FEINT_PERIOD_TICKS}.
     */
    public static double feint(float age, int index) {
        // Each decoy is offset by 30 / 3 = 10 ticks. A negative age keeps its sign under %, so it
        // lands in the zero branch.
        float phase = (age + index * (FEINT_PERIOD_TICKS / (float) DECOY_ANGLES.length))
                % FEINT_PERIOD_TICKS;
        if (phase < 0 || phase > FEINT_TICKS) return 0.0;
        double s = Math.sin(phase / FEINT_TICKS * Math.PI);
        // Sine squared is 0 at both ends of the lunge and 1 at phase 5.
        return s * s;
    }

    /**
     * Decoy {@code index}'s horizontal offset at animation age {@code age}: its
     * angle off {@code baseYaw} with a slow sway, a radius bobbing about
     * {@code radius}, minus the {@link #feint} lunge.
     */
    public static double[] decoyOffset(int index, float baseYaw, double radius, float age) {
        // floorMod maps any index, negatives included, onto the three angles.
        int i = Math.floorMod(index, DECOY_ANGLES.length);
        double sway = 14.0 * Math.sin(age * 0.09 + i * 2.1);
        double yaw = Math.toRadians(baseYaw + DECOY_ANGLES[i] + sway);
        // The radius bobs by ±0.45 and the lunge pulls the decoy up to 2 blocks toward the caster.
        double r = radius + 0.45 * Math.sin(age * 0.13 + i * 1.3) - FEINT_DEPTH * feint(age, i);
        // (-sin, cos) follows the same yaw convention as yawToward, where yaw 0 faces +Z.
        return new double[]{-Math.sin(yaw) * r, Math.cos(yaw) * r};
    }

    /** Yaw (vanilla, degrees) pointing from {@code from} toward {@code to}. */
    public static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        // atan2 measures from +X, and -90 turns it into yaw. A target due +Z gives 90 - 90 = 0.
        return (float) Math.toDegrees(Math.atan2(toZ - fromZ, toX - fromX)) - 90f;
    }

    // ------------------------------------------------------------------ keyframes

    private static float[] keyed(float[][] keys, float age) {
        // Slot 0 stays zero for the caller.
        float[] rig = new float[6];
        // First and last keys are the fallback pair when no span contains age.
        float[] from = keys[0];
        float[] to = keys[keys.length - 1];
        // Neighbouring spans share a key tick, and the first match wins.
        for (int i = 0; i + 1 < keys.length; i++) {
            if (age >= keys[i][0] && age <= keys[i + 1][0]) {
                from = keys[i];
                to = keys[i + 1];
                break;
            }
        }
        // Guards against dividing by a zero-width span.
        float span = Math.max(0.001f, to[0] - from[0]);
        float t = RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - from[0]) / span, 0f, 1f));
        // Past the last key the pose holds on the final key.
        if (age >= keys[keys.length - 1][0]) t = 1f;
        rig[1] = from[1] + (to[1] - from[1]) * t;
        rig[2] = from[2] + (to[2] - from[2]) * t;
        rig[3] = from[3] + (to[3] - from[3]) * t;
        rig[4] = from[4] + (to[4] - from[4]) * t;
        rig[5] = 1f;
        return rig;
    }
}
