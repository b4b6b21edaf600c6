/*
 * Holds the tuning constants and stateless math for four NPC taijutsu moves named by the ID
 * strings. The math covers level-scaled damage, tick schedules summed from phase lengths, height,
 * radius and spin curves for the two lotus moves, and a keyframed arm rig for the weights-off
 * move. For the rig, weightsOffRig interpolates WEIGHTS_OFF_KEYS into a pose, rigGrip turns that
 * pose into a hand position, and heldWeightOffset hangs the weight below it. Editing a key row
 * therefore moves both the pose and the held weight. The lotus height curves take a tick count
 * measured from the start of the rise (front) or the barrage (reverse).
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.util.math.MathHelper;

public final class RockLeeTaijutsuMath {

    public static final String LEAF_HURRICANE_ID = "npc_leaf_hurricane";

    public static final String WEIGHTS_OFF_ID = "npc_weights_off";

    public static final String FRONT_LOTUS_ID = "npc_front_lotus";

    public static final String REVERSE_LOTUS_ID = "npc_reverse_lotus";

    public static final float MELEE_BASE_DAMAGE = 3.2f;

    /**
     * The variants are numbered 0 through 13, and WIND_VARIANT_COUNT equals that count, so adding
     * a variant means raising the count as well.
     */
    public static final int WIND_HURRICANE_COIL = 0;
    public static final int WIND_HURRICANE_LOW = 1;
    public static final int WIND_HURRICANE_HIGH = 2;
    public static final int WIND_DASH_STREAK = 3;
    public static final int WIND_LAUNCH_GUST = 4;
    public static final int WIND_LOTUS_IMPACT = 5;
    public static final int WIND_GATE_BURST = 6;
    public static final int WIND_SONIC_BOOM = 7;
    public static final int WIND_WEIGHTS_GUST = 8;
    public static final int WIND_CONTACT_BURST = 9;
    public static final int WIND_ROTATION_DOME = 10;
    public static final int WIND_HAKKE_FIELD = 11;

    public static final int WIND_GATE_SILENT_DRAIN = 12;
    public static final int WIND_PALMS_BARRAGE = 13;
    public static final int WIND_VARIANT_COUNT = 14;

    public static final double HURRICANE_RADIUS = 3.0;

    public static final double HURRICANE_CAST_RANGE = 3.4;

    public static final float HURRICANE_DAMAGE_MULTIPLIER = 2.8f;

    public static final int HURRICANE_COIL_TICKS = 3;

    public static final int HURRICANE_SWEEP_TICK = 4;

    public static final int HURRICANE_KICK_TICK = 7;

    public static final int HURRICANE_TOTAL_TICKS = 11;

    public static final double HURRICANE_HOP_HEIGHT = 0.55;

    public static final double HURRICANE_KNOCKBACK = 0.95;

    public static final double HURRICANE_LIFT = 0.32;

    public static final float HURRICANE_SPIN_DEGREES_PER_TICK = 84f;

    public static final int HURRICANE_COOLDOWN_TICKS = 110;

    public static final int WEIGHTS_OFF_HOLD_TICKS = 40;

    public static final int WEIGHTS_OFF_REACH_TICKS = 7;

    public static final int WEIGHTS_OFF_GRAB_TICK = 8;

    public static final int WEIGHTS_OFF_RAISE_START_TICK = 9;

    public static final int WEIGHTS_OFF_RAISE_END_TICK = 17;

    public static final int WEIGHTS_OFF_RELEASE_TICK = 26;

    public static final int WEIGHTS_OFF_DROP_TICK = 26;

    public static final int WEIGHT_FALL_TICKS = 6;

    /**
     * This equals WEIGHTS_OFF_DROP_TICK plus WEIGHT_FALL_TICKS (26 + 6).
     */
    public static final int WEIGHTS_OFF_THUD_TICK = 32;

    public static final int WEIGHTS_OFF_LOWER_START_TICK = 28;

    public static final int WEIGHTS_OFF_LOWER_END_TICK = 37;

    public static final double WEIGHTS_THUD_SHAKE_RADIUS = 20.0;

    public static final float WEIGHTS_THUD_SHAKE_STRENGTH = 1.6f;

    public static final int WEIGHTS_THUD_SHAKE_TICKS = 10;

    public static final double GATES_BURST_SHAKE_RADIUS = 14.0;

    public static final float GATES_BURST_SHAKE_STRENGTH = 0.6f;

    public static final int GATES_BURST_SHAKE_TICKS = 6;

    public static final int WEIGHTS_OFF_GUST_TICK = 38;

    public static final int WEIGHTS_OFF_BLEND_IN_TICKS = 4;

    public static final int WEIGHTS_OFF_BLEND_OUT_START_TICK = 34;

    public static final double WEIGHT_HANG = 0.17;

    public static final double WEIGHT_REST_HEIGHT = 0.07;

    /**
     * Each row is a keyframe. Column 0 is the tick; columns 1–4 are the RIG_LEAN, RIG_ABDUCT,
     * RIG_FLEX and RIG_ELBOW angles in degrees. Ticks must ascend, and the rows at 7, 9, 17, 26,
     * 28 and 37 match the reach, raise, release and lower tick constants. The last tick (40)
     * equals WEIGHTS_OFF_HOLD_TICKS and sets the upper clamp in weightsOffRig.
     */
    private static final float[][] WEIGHTS_OFF_KEYS = {
            { 0f, 0f, 6f, 0f, 4f },
            { 7f, 44f, 12f, 40f, 6f },
            { 9f, 45f, 12f, 41f, 6f },
            { 17f, 0f, 90f, 0f, 0f },
            { 26f, 0f, 85f, 0f, 2f },
            { 28f, 0f, 97f, 2f, 6f },
            { 37f, 0f, 9f, 4f, 8f },
            { 40f, 0f, 6f, 0f, 4f },
    };

    public static final double WEIGHTS_OFF_SPEED_BONUS = 0.6;

    public static final float WEIGHTS_OFF_PACE_SCALE = 0.6f;

    public static final float WEIGHTS_OFF_DAMAGE_SCALE = 1.0f;

    public static final java.util.UUID WEIGHTS_OFF_SPEED_MODIFIER_ID =
            java.util.UUID.fromString("6f0c1b8e-5a3d-4c61-9e8a-2b7d4f1c0a57");

    public static final int WEIGHT_PROP_LIFETIME_TICKS = 2400;

    public static final int FRONT_COIL_TICKS = 10;

    public static final int FRONT_DASH_TICKS = 6;

    public static final double FRONT_CAST_MIN_RANGE = 1.5;

    public static final double FRONT_CAST_MAX_RANGE = 11.0;

    public static final double FRONT_GRAB_REACH = 2.6;

    public static final int FRONT_RISE_TICKS = 12;

    public static final int FRONT_WRAP_TICKS = 4;

    public static final int FRONT_DROP_TICKS = 10;

    public static final double FRONT_LIFT = 6.0;

    public static final float FRONT_LAUNCH_MULTIPLIER = 0.75f;

    public static final float FRONT_SLAM_MULTIPLIER = 5.0f;

    public static final int FRONT_STAGGER_TICKS = 40;

    public static final float FRONT_SELF_DAMAGE_FRACTION = 0.10f;

    public static final int FRONT_WHIFF_RECOVERY_TICKS = 16;

    public static final int FRONT_COOLDOWN_TICKS = 400;

    public static final int REVERSE_GATE_TICKS = 14;

    public static final int REVERSE_VANISH_TICKS = 4;

    public static final int REVERSE_STRIKES = 4;

    public static final int REVERSE_STRIKE_GAP = 5;

    public static final int REVERSE_LAUNCH_TICKS = 8;

    public static final int REVERSE_HANG_TICKS = 2;

    public static final int REVERSE_SLAM_TICKS = 8;

    public static final double REVERSE_JUGGLE_HEIGHT = 1.8;

    public static final double REVERSE_LAUNCH_HEIGHT = 7.5;

    public static final double REVERSE_CAST_RANGE = 8.0;

    public static final double REVERSE_MIN_TARGET_HEALTH = 0.25;

    public static final float REVERSE_STRIKE_MULTIPLIER = 0.8f;

    public static final float REVERSE_SLAM_MULTIPLIER = 6.0f;

    public static final float REVERSE_ABSORBED_FRACTION = 0.0f;

    public static final int REVERSE_COLLAPSE_TICKS = 80;

    public static final float REVERSE_SELF_DAMAGE_FRACTION = 0.20f;

    public static final int REVERSE_COOLDOWN_TICKS = 1200;

    private RockLeeTaijutsuMath() {
    }

    /**
     * Adds 1.8% per level above 1, and levels at or below 1 give 1.0; level 11 gives 1.18.
     */
    public static float levelScale(int npcLevel) {
        return (float) (1.0 + Math.max(0, npcLevel - 1) * 0.018);
    }

    /**
     * The fixed bases in these damage methods equal MELEE_BASE_DAMAGE times the matching
     * multiplier constant (3.2 × 2.8 = 8.96, 3.2 × 0.75 = 2.4, 3.2 × 5 = 16, 3.2 × 0.8 ≈ 2.56, 3.2
     * × 6 = 19.2). Changing a multiplier constant alone leaves these results unchanged.
     */
    public static float leafHurricaneDamage(float levelScale) {
        return 8.96f * levelScale;
    }

    public static float frontLotusLaunchDamage(float levelScale) {
        return 2.4f * levelScale;
    }

    public static float frontLotusSlamDamage(float levelScale) {
        return 16.0f * levelScale;
    }

    public static float reverseLotusStrikeDamage(float levelScale) {
        return 2.5600002f * levelScale;
    }

    public static float reverseLotusSlamDamage(float levelScale) {
        return 19.2f * levelScale;
    }

    public static double weightsOffSpeed(double baseSpeed) {
        return baseSpeed * (1.0 + WEIGHTS_OFF_SPEED_BONUS);
    }

    /**
     * 10 + 6 gives the grab on tick 16. The air time is 12 + 4 + 10 = 26 ticks, and the stun adds
     * 8 more for 34.
     */
    public static int frontLotusGrabTick() {
        return FRONT_COIL_TICKS + FRONT_DASH_TICKS;
    }

    public static int frontLotusAirTicks() {
        return FRONT_RISE_TICKS + FRONT_WRAP_TICKS + FRONT_DROP_TICKS;
    }

    public static int frontLotusStunTicks() {
        return frontLotusAirTicks() + 8;
    }

    /**
     * The victim rises to FRONT_LIFT over 12 ticks with an ease-out, then bobs up to 0.22 higher
     * during the wrap (peak at g=14). It falls quadratically to 0 at g=26 and stays at 0 after
     * that because of the clamp. Example: g=21 gives t=0.5 and a height of 6·(1-0.25) = 4.5.
     */
    public static double frontLotusVictimHeight(double g) {
        if (g <= 0.0) {
            return 0.0;
        }
        if (g <= FRONT_RISE_TICKS) {
            return FRONT_LIFT * easeOutCubic(g / FRONT_RISE_TICKS);
        }
        double wrapEnd = FRONT_RISE_TICKS + FRONT_WRAP_TICKS;
        if (g <= wrapEnd) {
            double t = (g - FRONT_RISE_TICKS) / (double) FRONT_WRAP_TICKS;
            return FRONT_LIFT + 0.22 * Math.sin(Math.PI * t);
        }
        double t = MathHelper.func_151237_a(
                (g - wrapEnd) / (double) FRONT_DROP_TICKS, 0.0, 1.0);
        return FRONT_LIFT * (1.0 - t * t);
    }

    /**
     * The offset holds at -1.15 through the rise and eases to 0.95 across the wrap, passing -0.1
     * at g=14 where smooth(0.5)=0.5.
     */
    public static double frontLotusLeeHeightOffset(double g) {
        if (g <= FRONT_RISE_TICKS) {
            return -1.15;
        }
        double wrapEnd = FRONT_RISE_TICKS + FRONT_WRAP_TICKS;
        if (g <= wrapEnd) {
            double t = smooth((g - FRONT_RISE_TICKS) / (double) FRONT_WRAP_TICKS);
            return -1.15 + t * (0.95 - (-1.15));
        }
        return 0.95;
    }

    public static double frontLotusLeeRadius(double g) {
        if (g <= FRONT_RISE_TICKS) {
            return 0.75;
        }
        double wrapEnd = FRONT_RISE_TICKS + FRONT_WRAP_TICKS;
        if (g <= wrapEnd) {
            return 0.75 - 0.40 * smooth((g - FRONT_RISE_TICKS) / (double) FRONT_WRAP_TICKS);
        }
        return 0.35;
    }

    /**
     * No spin until the wrap ends. The spin then accelerates quadratically to 1260° (3.5 turns) at
     * g=26; g=21 gives 1260·0.25 = 315°.
     */
    public static double frontLotusSpinDegrees(double g) {
        double wrapEnd = FRONT_RISE_TICKS + FRONT_WRAP_TICKS;
        if (g <= wrapEnd) {
            return 0.0;
        }
        double t = MathHelper.func_151237_a(
                (g - wrapEnd) / (double) FRONT_DROP_TICKS, 0.0, 1.0);
        return 1260.0 * t * t;
    }

    /**
     * The first strike lands on tick 18 (14 + 4). The barrage lasts 4 × 5 = 20 ticks, the air time
     * is 20 + 8 + 2 + 8 = 38, and the stun is 48.
     */
    public static int reverseLotusFirstStrikeTick() {
        return REVERSE_GATE_TICKS + REVERSE_VANISH_TICKS;
    }

    public static int reverseLotusBarrageTicks() {
        return REVERSE_STRIKES * REVERSE_STRIKE_GAP;
    }

    public static int reverseLotusAirTicks() {
        return reverseLotusBarrageTicks()
                + REVERSE_LAUNCH_TICKS + REVERSE_HANG_TICKS + REVERSE_SLAM_TICKS;
    }

    public static int reverseLotusStunTicks() {
        return reverseLotusAirTicks() + 10;
    }

    /**
     * During the barrage the victim eases up to 1.8 over 6 ticks, plus a 0.18 bob per strike gap
     * that fades in over 3 ticks and is 0 on each strike tick. That makes b=20 return exactly 1.8,
     * where the launch eases to 7.5 by b=28. The victim hangs until b=30, then drops quadratically
     * to 0 at b=38.
     */
    public static double reverseLotusVictimHeight(double b) {
        if (b <= 0.0) {
            return 0.0;
        }
        double barrage = reverseLotusBarrageTicks();
        if (b <= barrage) {
            double rise = REVERSE_JUGGLE_HEIGHT * easeOutCubic(Math.min(1.0, b / 6.0));
            double phase = (b % REVERSE_STRIKE_GAP) / (double) REVERSE_STRIKE_GAP;
            return rise + 0.18 * Math.sin(Math.PI * phase) * Math.min(1.0, b / 3.0);
        }
        double launchEnd = barrage + REVERSE_LAUNCH_TICKS;
        if (b <= launchEnd) {
            double t = (b - barrage) / (double) REVERSE_LAUNCH_TICKS;
            return REVERSE_JUGGLE_HEIGHT
                    + (REVERSE_LAUNCH_HEIGHT - REVERSE_JUGGLE_HEIGHT) * easeOutCubic(t);
        }
        double hangEnd = launchEnd + REVERSE_HANG_TICKS;
        if (b <= hangEnd) {
            return REVERSE_LAUNCH_HEIGHT;
        }
        double t = MathHelper.func_151237_a(
                (b - hangEnd) / (double) REVERSE_SLAM_TICKS, 0.0, 1.0);
        return REVERSE_LAUNCH_HEIGHT * (1.0 - t * t);
    }

    /**
     * Returns the usable fraction of the full lift, clamped to 0–1 (3 of 6 gives 0.5). A
     * non-positive full lift returns 1 instead of dividing.
     */
    public static double lotusHeightScale(double clearLift, double fullLift) {
        if (fullLift <= 0.0) {
            return 1.0;
        }
        return MathHelper.func_151237_a(clearLift / fullLift, 0.0, 1.0);
    }

    /**
     * Returns strike index 0–3 on ticks 0, 5, 10 and 15 of the barrage, and -1 on every other
     * tick.
     */
    public static int reverseLotusStrikeAt(int b) {
        if (b < 0 || b >= reverseLotusBarrageTicks() || b % REVERSE_STRIKE_GAP != 0) {
            return -1;
        }
        return b / REVERSE_STRIKE_GAP;
    }

    public static double reverseLotusStrikeAngle(int strike) {
        double[] angles = { 0.0, 140.0, 260.0, 45.0 };
        // floorMod keeps any index in range: strike 4 wraps to 0°, and -1 wraps to 45°.
        return angles[Math.floorMod(strike, angles.length)];
    }

    /**
     * Removes fraction × maxHealth but never goes below a floor of max(1, maxHealth × floorRatio +
     * 1), and never returns more than the current health. Example: health 20, max 20, fraction 0.2
     * gives 16; health 2 gives 1. Health already at or below the floor comes back unchanged, as do
     * dead entities or a non-positive max.
     */
    public static float selfDamagedHealth(
            float health, float maxHealth, float fraction, double floorRatio) {
        if (health <= 0f || maxHealth <= 0f) {
            return health;
        }
        float floor = Math.max(1f, (float) (maxHealth * Math.max(0.0, floorRatio)) + 1f);
        float target = health - maxHealth * Math.max(0f, fraction);
        return Math.min(health, Math.max(floor, target));
    }

    public static boolean phaseAllows(int phaseNumber, double lastPhase) {
        // A lastPhase below 1 allows every phase. Otherwise phases up to the rounded value are
        // allowed, so 2.4 allows 1–2 and 2.5 allows up to 3.
        return lastPhase < 1.0 || phaseNumber <= (int) Math.round(lastPhase);
    }

    public static boolean reverseLotusWantsTarget(double targetHealthRatio) {
        return targetHealthRatio > REVERSE_MIN_TARGET_HEALTH;
    }

    /**
     * The age is clamped to 0–40 before the bracketing key pair is found, and the segment is eased
     * with smootherstep. The segment that starts at the release tick uses easeOutCubic instead.
     * Example: age 13 lies in the 9→17 segment with s=0.5, which gives lean 22.5, abduct 51, flex
     * 20.5 and elbow 3.
     */
    public static float[] weightsOffRig(float age) {
        float[][] keys = WEIGHTS_OFF_KEYS;
        float clampedAge = MathHelper.func_76131_a(age, 0f, keys[keys.length - 1][0]);
        int keyIndex = 0;
        // The loop stops at the second-to-last key so keyIndex+1 always exists. An age exactly on
        // a key stays on the earlier segment with t=1, which gives the same value.
        while (keyIndex < keys.length - 2 && clampedAge > keys[keyIndex + 1][0]) {
            keyIndex++;
        }
        float span = keys[keyIndex + 1][0] - keys[keyIndex][0];
        // This guards against division by zero if two keys share a tick.
        float t = span <= 0f ? 1f : (clampedAge - keys[keyIndex][0]) / span;
        float s = keys[keyIndex][0] == WEIGHTS_OFF_RELEASE_TICK
                ? (float) easeOutCubic(t) : smootherstep(t);

        float[] rig = new float[5];
        // Index 0 is skipped because rig[RIG_BLEND] is filled below from the blend envelope, not
        // from the key column, which holds ticks.
        for (int i = 1; i < 5; i++) {
            rig[i] = keys[keyIndex][i] + (keys[keyIndex + 1][i] - keys[keyIndex][i]) * s;
        }

        // While the arms are held up (after tick 17, before tick 26), abduct gets a tremble of up
        // to 1.1°. It is enveloped by sin(π·hold), so it is 0 at both ends and does not jump.
        if (clampedAge > WEIGHTS_OFF_RAISE_END_TICK && clampedAge < WEIGHTS_OFF_RELEASE_TICK) {
            float hold = (clampedAge - WEIGHTS_OFF_RAISE_END_TICK)
                    / (float) (WEIGHTS_OFF_RELEASE_TICK - WEIGHTS_OFF_RAISE_END_TICK);
            rig[RIG_ABDUCT] += (float) Math.sin(clampedAge * 2.3)
                    * 1.1f * (float) Math.sin(Math.PI * hold);
        }

        // The blend ramps in over ticks 0–4 and out over ticks 34–40, so it is 1 between ticks 4
        // and 34.
        float in = smootherstep(MathHelper.func_76131_a(
                clampedAge / (float) WEIGHTS_OFF_BLEND_IN_TICKS, 0f, 1f));
        float out = 1f - smootherstep(MathHelper.func_76131_a(
                (clampedAge - WEIGHTS_OFF_BLEND_OUT_START_TICK)
                        / (float) (WEIGHTS_OFF_HOLD_TICKS - WEIGHTS_OFF_BLEND_OUT_START_TICK),
                0f, 1f));
        rig[RIG_BLEND] = Math.min(in, out);

        return rig;
    }

    public static boolean weightsInHand(float age) {
        // This is true for ticks 8 through 25; from the release tick the weights are no longer in
        // hand.
        return age >= WEIGHTS_OFF_GRAB_TICK && age < WEIGHTS_OFF_RELEASE_TICK;
    }

    /**
     * These indices into the array from weightsOffRig match columns 1–4 of WEIGHTS_OFF_KEYS, plus
     * the blend at 0.
     */
    public static final int RIG_BLEND = 0;
    public static final int RIG_LEAN = 1;
    public static final int RIG_ABDUCT = 2;
    public static final int RIG_FLEX = 3;
    public static final int RIG_ELBOW = 4;

    public static final double RIG_HIP_HEIGHT = 0.75;

    public static final double RIG_SHOULDER_HEIGHT = 1.375;

    public static final double RIG_SHOULDER_SIDE = 0.3125;

    public static final double RIG_GRIP_OUT = 0.0625;

    public static final double RIG_GRIP_DOWN = 0.625;

    /**
     * The hand point is placed RIG_GRIP_DOWN below and RIG_GRIP_OUT beside the shoulder. It is
     * turned by flex in the y–z plane and then by abduct in the x–y plane. side multiplies both
     * the sideways offset and the abduct angle, so opposite signs give mirrored arms. With all
     * angles 0 and side 1 the result is (0.375, 0.75, 0), because the shoulder-minus-hip height
     * cancels the grip drop.
     */
    public static double[] rigGrip(float[] rig, int side) {
        double lean = Math.toRadians(rig[RIG_LEAN]);
        double abduct = Math.toRadians(rig[RIG_ABDUCT]) * side;
        double flex = Math.toRadians(rig[RIG_FLEX]);

        double gx = RIG_GRIP_OUT * side, gy = -RIG_GRIP_DOWN, gz = 0.0;
        double fy = gy * Math.cos(flex), fz = -gy * Math.sin(flex), fx = gx;
        double ax = fx * Math.cos(abduct) - fy * Math.sin(abduct);
        double ay = fx * Math.sin(abduct) + fy * Math.cos(abduct);
        double az = fz + gz;

        // Shoulder position relative to the hip pivot, which the lean rotates around
        double px = RIG_SHOULDER_SIDE * side + ax;
        // The point is rotated by lean about the hip rather than the origin, so the hip height is
        // removed before the rotation and added back in the returned y.
        double py = RIG_SHOULDER_HEIGHT - RIG_HIP_HEIGHT + ay, pz = az;
        double y = py * Math.cos(lean) - pz * Math.sin(lean);
        double z = py * Math.sin(lean) + pz * Math.cos(lean);
        return new double[] { px, RIG_HIP_HEIGHT + y, z };
    }

    public static double[] heldWeightOffset(float age, int side) {
        // The weight hangs WEIGHT_HANG below the computed grip, in the same body-relative frame.
        double[] grip = rigGrip(weightsOffRig(age), side);
        return new double[] { grip[0], grip[1] - WEIGHT_HANG, grip[2] };
    }

    /**
     * This is 6x⁵ − 15x⁴ + 10x³ on the input clamped to 0–1, giving zero slope and curvature at
     * both ends; 0.5 maps to 0.5.
     */
    public static float smootherstep(float t) {
        float x = MathHelper.func_76131_a(t, 0f, 1f);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /**
     * Clamps to 0–1 and starts fast, then settles: 0.5 maps to 0.875.
     */
    public static double easeOutCubic(double t) {
        double c = 1.0 - MathHelper.func_151237_a(t, 0.0, 1.0);
        return 1.0 - c * c * c;
    }

    /**
     * This is 3x² − 2x³ on the input clamped to 0–1, flat at both ends with 0.5 mapping to 0.5.
     */
    public static double smooth(double t) {
        double x = MathHelper.func_151237_a(t, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }
}
