package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure maths for Mizuki's thrown fuma shuriken: the cast timing constants, the throwing-arm rig and
 * the bowed outbound/inbound flight path of the blade.
 */
public final class MizukiFumaShurikenMath {

    /** The NPC jutsu id of the throw. */
    public static final String NPC_JUTSU_ID = "npc_fuma_shuriken";

    /** Range band in which the throw may be cast. */
    public static final double CAST_MIN_RANGE = 3.0D;
    public static final double CAST_MAX_RANGE = 18.0D;

    /** ~6.5s between throws. */
    public static final int COOLDOWN_TICKS = 130;

    /** Ticks from the start of the cast until the blade is thrown. */
    public static final int WINDUP_TICKS = 16;
    public static final int SNAP_TICK = 3;

    /** Hand to blade unfold. */
    public static final int UNFOLD_TICKS = 4;

    /** Blocks/tick of the flight leg. */
    public static final double SPEED = 0.9D;
    /** The leg's floor and ceiling in ticks. */
    public static final int MIN_LEG_TICKS = 10;
    /**
     * At the 1.15 / SPEED pace of legTicks, chords under about 7.4 blocks take the 10-tick floor
     * and chords over about 23.9 blocks take the 30-tick ceiling.
     */
    public static final int MAX_LEG_TICKS = 30;

    /** The control point's perpendicular bow as a fraction of the chord, capped at {@link #MAX_BOW}. */
    public static final double BOW = 0.32D;
    /**
     * With BOW at 0.32, the cap binds from a horizontal chord of about 14 blocks; a 10-block chord
     * bows 3.2.
     */
    public static final double MAX_BOW = 4.5D;

    /** How far past the aimed point the leg's far end is pushed on the horizontal. */
    public static final double OVERSHOOT = 2.5D;
    /** Where on the target's height the aim point sits. */
    public static final double AIM_HEIGHT_FRACTION = 0.45D;

    /** Hit reach padding of the blade. */
    public static final double HIT_REACH_HORIZONTAL = 0.6D;
    public static final double HIT_REACH_VERTICAL = 0.3D;

    /** Damage dealt by a passing blade. */
    public static final float PASS_DAMAGE = 6.0F;

    /** Knockback of a passing blade. */
    public static final double KNOCKBACK = 0.35D;

    /** Distance at which the returning blade is caught. */
    public static final double CATCH_DISTANCE = 1.1D;

    /** Hard lifetime of the blade. */
    public static final int MAX_LIFETIME_TICKS = 116;

    /** Spin per tick of the flying blade. */
    public static final float SPIN_DEGREES_PER_TICK = 47.0F;

    /** Peak bank of the blade into the throw. */
    public static final float BANK_DEGREES = 18.0F;

    /** Render scale of the thrown blade model. */
    public static final float MODEL_SCALE = 1.8F;

    /** The throw rig's own timeline ends at tick 30. */
    public static final int RIG_END_TICK = 30;
    public static final int RIG_RIGHT_ONLY = 5;

    /** Throw keyframes: the tick, then the four arm angles eased between keys. */
    private static final float[][] THROW = {
            {  0F,   0F,  6F,  10F,  5F },
            {  5F,  -6F, 18F, 150F, 72F },
            { 15F, -10F, 22F, 166F, 88F },
            { 16F,  -4F, 18F, 120F, 50F },
            { 18F,  16F, 10F,  34F,  8F },
            { 24F,   8F,  8F,  20F,  5F },
            { 30F,   0F,  6F,  10F,  5F },
    };

    private MizukiFumaShurikenMath() {}

    /**
     * The throw rig at {@code age}: {@code [0]} the blend weight (eased in over 5 ticks and out from
     * tick 24 to 30), {@code [1..4]} the smootherstep-eased key angles, {@code [5]} always 1.
     */
    public static float[] throwRig(float age) {
        float[] rig = new float[6];
        // Ages outside the timeline fall back to first→last keys. Below 0, t clamps to 0 and gives
        // the first key; past tick 30, t is pinned to 1 below.
        float[] from = THROW[0];
        float[] to = THROW[THROW.length - 1];
        // Both ends are inclusive, so a key tick matches the earlier segment, where t is already
        // 1.
        for (int i = 0; i + 1 < THROW.length; i++) {
            if (age >= THROW[i][0] && age <= THROW[i + 1][0]) {
                from = THROW[i];
                to = THROW[i + 1];
                break;
            }
        }
        // The floor keeps the division finite if two keys ever share a tick; the tightest pair is
        // 15→16.
        float span = Math.max(1E-3F, to[0] - from[0]);
        float t = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - from[0]) / span, 0F, 1F));
        if (age >= THROW[THROW.length - 1][0]) t = 1F;
        rig[1] = from[1] + (to[1] - from[1]) * t;
        rig[2] = from[2] + (to[2] - from[2]) * t;
        rig[3] = from[3] + (to[3] - from[3]) * t;
        rig[4] = from[4] + (to[4] - from[4]) * t;
        // The weight is the smaller of the two ramps, so it is full only from tick 5 to 24 and is
        // 0 at any negative age or from tick 30 on.
        float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 5F, 0F, 1F));
        float out = 1F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 24F) / 6F, 0F, 1F));
        rig[0] = Math.min(in, out);
        rig[RIG_RIGHT_ONLY] = 1F;
        return rig;
    }

    /** The blade's open fraction {@code 0→1}, eased from tick 2 to tick 4. */
    public static float openAt(float age) {
        // (age − 2) / 4 × 2 equals (age − 2) / 2: closed up to tick 2, half input at tick 3, fully
        // open from tick 4.
        return RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - 2F) / 4F * 2F, 0F, 1F));
    }

    /** Offset of the held blade from the rig's grip, with the rig held at the end of the windup. */
    public static double[] heldOffset(float age) {
        // Clamping to WINDUP_TICKS freezes the grip at the tick-16 key pose once the windup ends.
        float[] rig = throwRig(Math.min(age, (float) WINDUP_TICKS));
        double[] grip = RockLeeTaijutsuMath.rigGrip(rig, 1);
        return new double[] { grip[0] + 0.05D, grip[1] + 0.12D, grip[2] - 0.18D };
    }

    /** Ticks of leg for a launch-to-aim distance — distance-scaled so speed is what is constant. */
    public static int legTicks(double launchToAim) {
        // Example: 10 blocks → round(12.78) = 13 ticks, a straight-line pace of 0.9 / 1.15 ≈ 0.78
        // blocks/tick before clamping.
        return MathHelper.func_76125_a((int) Math.round(launchToAim * 1.15D / SPEED),
                MIN_LEG_TICKS, MAX_LEG_TICKS);
    }

    /**
     * The committed aim point: the target's waist, led by its motion over half the leg and pushed
     * {@link #OVERSHOOT} further along the horizontal direction from the launch.
     */
    public static Vector3d aimPoint(Vector3d launch, Vector3d targetFeet, double targetHeight,
                                    Vector3d targetMotion, int legTicks) {
        Vector3d aim = targetFeet.func_72441_c(0.0D, targetHeight * AIM_HEIGHT_FRACTION, 0.0D);
        // Lead is horizontal only. For example, 0.2 blocks/tick over a 20-tick leg shifts the aim
        // 2 blocks, and vertical motion is ignored.
        double lead = legTicks * 0.5D;
        aim = aim.func_72441_c(targetMotion.field_72450_a * lead, 0.0D, targetMotion.field_72449_c * lead);
        Vector3d flat = new Vector3d(aim.field_72450_a - launch.field_72450_a, 0.0D,
                aim.field_72449_c - launch.field_72449_c);
        // With the aim straight above or below the launch there is no horizontal direction to
        // normalise, so no overshoot is added.
        if (flat.func_189985_c() < 1.0E-6D) return aim;
        // The leg's far end lies 2.5 blocks beyond the led waist point, along the launch-to-aim
        // heading.
        return aim.func_178787_e(flat.func_72432_b().func_186678_a(OVERSHOOT));
    }

    /**
     * The control point: leg midpoint bowed horizontally perpendicular to the chord;
     * {@code side} mirrors the bow.
     */
    public static Vector3d control(Vector3d launch, Vector3d aim, int side) {
        Vector3d mid = launch.func_178787_e(aim).func_186678_a(0.5D);
        Vector3d chord = aim.func_178788_d(launch);
        Vector3d flat = new Vector3d(chord.field_72450_a, 0.0D, chord.field_72449_c);
        double length = flat.func_72433_c();
        // A vertical-only chord has no horizontal perpendicular, so the leg stays straight.
        if (length < 1.0E-6D) return mid;
        // (z, 0, −x) is the chord turned a quarter in the horizontal plane. Side +1 and −1 bow
        // opposite ways, and 0 gives a straight leg.
        Vector3d perpendicular = new Vector3d(flat.field_72449_c, 0.0D, -flat.field_72450_a)
                .func_186678_a(1.0D / length);
        double bow = Math.min(MAX_BOW, length * BOW);
        return mid.func_178787_e(perpendicular.func_186678_a(bow * side));
    }

    /** The quadratic Bezier point at {@code t}, clamped to {@code [0, 1]}. */
    public static Vector3d bezier(Vector3d launch, Vector3d control, Vector3d aim, double t) {
        double clamped = MathHelper.func_151237_a(t, 0.0D, 1.0D);
        double near = 1.0D - clamped;
        // The weights always sum to 1. At t = 0.5 they are 0.25, 0.5, 0.25, so the curve gets only
        // halfway to the control point.
        double wLaunch = near * near;
        double wControl = 2.0D * near * clamped;
        double wAim = clamped * clamped;
        return new Vector3d(
                launch.field_72450_a * wLaunch + control.field_72450_a * wControl + aim.field_72450_a * wAim,
                launch.field_72448_b * wLaunch + control.field_72448_b * wControl + aim.field_72448_b * wAim,
                launch.field_72449_c * wLaunch + control.field_72449_c * wControl + aim.field_72449_c * wAim);
    }

    /** The outbound position: launch → control → aim. */
    public static Vector3d outbound(Vector3d launch, Vector3d aim, int side, double t) {
        return bezier(launch, control(launch, aim, side), aim, t);
    }

    /** The inbound position: aim → control → the hand. */
    public static Vector3d inbound(Vector3d aim, Vector3d hand, int side, double t) {
        // This chord runs aim→hand, the reverse of outbound, so the same side bows the other way
        // in the world. With the hand near the launch, out and back form a loop.
        return bezier(aim, control(aim, hand, side), hand, t);
    }

    /**
     * The eased leg fraction at a tick: outbound slows into the aim point, inbound accelerates off
     * it.
     */
    public static double legProgress(float ticksIntoLeg, int legTicks, boolean outbound) {
        // Math.max(1, …) keeps a zero or negative leg from dividing by zero.
        double raw = MathHelper.func_151237_a((double) ticksIntoLeg / Math.max(1, legTicks), 0.0D, 1.0D);
        // The curves mirror each other: outbound(r) = 1 − inbound(1 − r). Both run at 0.65 of mean
        // pace at the aim point and 1.35 at the far ends, so the turn has no speed jump. At r =
        // 0.5: 0.5875 out, 0.4125 in.
        return outbound ? 1.0D - (1.0D - raw) * (1.0D - raw) * 0.35D - (1.0D - raw) * 0.65D
                : raw * raw * 0.35D + raw * 0.65D;
    }
}
