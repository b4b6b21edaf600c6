package net.mcreator.iceeramen.systems.story.chronicle;

import net.minecraft.util.math.MathHelper;

/**
 * The chore "work" motion, computed as plain model-channel values: the arms
 * reach down in turn over one cycle while the body shifts its weight at twice
 * that rate, and the legs bend so the feet stay planted as the hips drop.
 *
 * <p>While the actor walks, the motion fades to neutral, and it eases in
 * and out over a few ticks when it starts or stops.</p>
 */
public final class ChoreWorkPoseMath {

    private ChoreWorkPoseMath() {}

    /** Channel indices into the value array. */
    public static final int LEAN = 0;
    public static final int HIP_DROP = 1;
    public static final int ARM_R = 2;
    public static final int ARM_L = 3;
    public static final int ARM_R_YAW = 4;
    public static final int ARM_L_YAW = 5;
    public static final int LEG_R = 6;
    public static final int LEG_L = 7;
    public static final int HEAD = 8;
    public static final int CHANNELS = 9;

    /** The work cycle length, in game ticks. */
    public static final int CYCLE_TICKS = 32;

    /** Fade-in after the motion starts, in ticks. */
    public static final float EASE_IN_TICKS = 8F;
    /** Fade-out after the motion ends, in ticks. */
    public static final float EASE_OUT_TICKS = 6F;

    /** Leg length; the hip drop solves it into a bend. */
    static final float LEG_LENGTH = 12F;
    /** Resting hip drop. */
    static final float BASE_DROP = 4F;
    /** Resting forward lean. */
    static final float BASE_LEAN = 0.75F;
    /** Arm pitch at full reach and at rest. */
    static final float REACH_ARM = -0.62F;
    static final float PULL_ARM = -0.22F;
    /** The constant lowered-head tilt. */
    static final float HEAD_TILT = 0.20F;
    /** The limb-swing amount at which the motion has fully faded. */
    static final float MOVING_FULL = 0.4F;

    /**
     * The eased weight in [0, 1] given the model-local age and the ages
     * the motion started/finished at (negative finish while still running).
     */
    public static float fade(float modelAge, float startedAt, float finishedAt) {
        // Ages before startedAt clamp to weight 0. Four ticks after the start gives smooth(0.5) =
        // 0.5, and the weight is full from 8 ticks on.
        float in = smooth((modelAge - startedAt) / EASE_IN_TICKS);
        if (finishedAt < 0F) {
            return in;
        }
        // The fade-out scales whatever the ease-in has reached. A stop before the ease-in
        // completes therefore falls from the partial weight rather than from 1.
        return in * (1F - smooth((modelAge - finishedAt) / EASE_OUT_TICKS));
    }

    /**
     * How much of the motion survives the rig's walk limb-swing:
     * full while planted, zero at moving speed.
     */
    public static float stillness(float limbSwingAmount) {
        // A limb swing of 0.2 gives 1 - smooth(0.5) = 0.5, keeping half the motion. A swing of 0.4
        // or more keeps none.
        return 1F - smooth(limbSwingAmount / MOVING_FULL);
    }

    /** Smoothstep over [t=0, t=1]. */
    static float smooth(float t) {
        // Clamping lets callers pass any t, including negative values before a start and values
        // past the end.
        final float clamped = MathHelper.func_76131_a(t, 0F, 1F);
        return clamped * clamped * (3F - 2F * clamped);
    }

    /**
     * The full-strength channels at a model-local age.
     *
     * @param modelAge model-local age in ticks
     */
    public static float[] sample(float modelAge) {
        float phase = modelAge / CYCLE_TICKS;
        // This keeps phase in [0, 1), also for negative ages. For example, -8 ticks gives -0.25,
        // which wraps to 0.75.
        phase -= MathHelper.func_76141_d(phase);
        float cycle = phase * 2F * (float) Math.PI;
        // one arm at a time, feathered (never a dead swap frame)
        float armR = 0.5F + 0.5F * MathHelper.func_76134_b(cycle);
        // armR + armL is always 1. At phase 0, armR is 1, so ARM_R = -0.22 - 0.4 = -0.62
        // (REACH_ARM) and ARM_L = -0.22 (PULL_ARM).
        float armL = 1F - armR;
        // weight shift at double frequency
        float shift = 0.5F - 0.5F * MathHelper.func_76134_b(cycle * 2F);

        float[] v = new float[CHANNELS];
        v[LEAN] = BASE_LEAN - 0.04F * shift;
        // shift is 0 at ticks 0 and 16 and peaks at 1 at ticks 8 and 24, where the arms are level.
        // The drop therefore runs from 4 down to 3.75, and the lean from 0.75 down to 0.71.
        v[HIP_DROP] = BASE_DROP - 0.25F * shift;
        v[ARM_R] = PULL_ARM + -0.4F * armR;
        v[ARM_L] = PULL_ARM + -0.4F * armL;
        // the reaching arm swings a little further sideways
        v[ARM_R_YAW] = -0.12F - 0.10F * armR;
        v[ARM_L_YAW] = 0.12F + 0.10F * armL;
        // The leg bend follows the sampled drop: a drop of 4 gives acos(8/12) ≈ 0.84 rad, and a
        // drop of 3.75 gives acos(8.25/12) ≈ 0.81 rad.
        float leg = legAngle(v[HIP_DROP]);
        v[LEG_R] = leg;
        // Both legs use one angle with opposite signs.
        v[LEG_L] = -leg;
        // the head stays tipped down
        v[HEAD] = HEAD_TILT;
        return v;
    }

    /**
     * The leg angle, in radians, that keeps a leg of {@link #LEG_LENGTH}
     * on the ground when the hips drop by {@code hipDrop}.
     */
    public static float legAngle(float hipDrop) {
        // Clamping keeps the acos argument within [0, 1]. A negative drop gives 0, and a drop of
        // 12 or more gives π/2.
        float height = MathHelper.func_76131_a(LEG_LENGTH - hipDrop, 0F, LEG_LENGTH);
        return (float) Math.acos(height / LEG_LENGTH);
    }

    /**
     * The pivot points of the leaning body, in model units.
     *
     * @return [noseY, noseZ, y and z two units further along the lean, legY]
     */
    public static float[] pivots(float leanRad, float hipDrop) {
        float legY = 12F + hipDrop;
        float cos = MathHelper.func_76134_b(leanRad);
        float sin = MathHelper.func_76126_a(leanRad);
        // With a lean of 0.75 and a drop of 4: legY = 16, noseY ≈ 16 - 12·0.732 ≈ 7.22, and noseZ
        // ≈ -12·0.682 ≈ -8.18.
        float noseY = legY - LEG_LENGTH * cos;
        float noseZ = -LEG_LENGTH * sin;
        return new float[]{noseY, noseZ, noseY + 2F * cos, noseZ + 2F * sin, legY};
    }
}
