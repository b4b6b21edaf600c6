/*
 * Turns a technique kind and an animation age in ticks into a six-slot arm rig. The rig holds a
 * blend weight, four pose channels taken from per-kind keyframe tables, and a right-arm-only flag.
 * keys picks the table. The three-argument rig finds the keyframe pair around the age, eases
 * between them and builds the weight from a wind-up ramp and a release ramp. The five-argument rig
 * adds an optional accent bump on top, and rightHand and rightShoulder turn a rig into points. All
 * shared state is static constant tables; callers track age and end tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * Keyframed arm pose timelines for the story kit techniques.
 *
 * Each timeline is eased in over BLEND_IN_TICKS and eased out on release
 * over BLEND_OUT_TICKS.
 */
public final class StoryKitPoseMath {
    private StoryKitPoseMath() {}

    /**
     * Kind ids select a table in keys(); any id outside these values falls back to the flying claw
     * table there.
     */
    public static final int KIND_FLYING_CLAW = 0;
    public static final int KIND_LARIAT      = 1;
    public static final int KIND_CHOP        = 2;
    public static final int KIND_ACROBAT     = 3;
    public static final int KIND_HAMMER      = 4;
    public static final int KIND_SANDWICH    = 5;
    public static final int KIND_GREATSWORD  = 6;
    public static final int KIND_WHIP        = 7;
    public static final int KIND_BEHEADING   = 8;
    public static final int KIND_COUNTER     = 9;
    public static final int KIND_LASER       = 10;
    public static final int KIND_PUSH        = 11;
    public static final int KIND_LANDMINE_FIST = 12;
    public static final int KIND_PETRIFY_GRAB = 13;
    public static final int KIND_STONE_LIFT = 14;
    public static final int KIND_TAG_THROW = 15;
    /**
     * One past the highest kind id, so ids run 0 to KIND_COUNT - 1.
     */
    public static final int KIND_COUNT       = 16;

    /**
     * With endTick 20 the weight falls from full at tick 20 to zero at 25, after which rig returns
     * null.
     */
    public static final int BLEND_OUT_TICKS = 5;
    /** Smooth ramp at the start ("wind up into the pose"). */
    public static final int BLEND_IN_TICKS = 3;

    /**
     * Rig keyframes: { age, rotX(deg), bY, bZ, ryDeg }.
     */
    static final float[][] FLYING_CLAW_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {4f, 28f, 18f, -28f, 40f},
            {7f, -6f, 30f, 150f, 20f},
            {10f, 12f, -14f, 70f, 12f},
            {14f, 8f, -6f, 40f, 8f},
            {18f, 0f, 6f, 10f, 5f},
    };

    /**
     * The last two rows are equal, so the arm stays still from tick 9 to 60. As a holding kind in
     * rig, it keeps that pose past 60 until an endTick is given.
     */
    static final float[][] LARIAT_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {5f, 20f, 92f, 4f, 0f},
            {9f, 16f, 88f, 10f, 0f},
            {60f, 16f, 88f, 10f, 0f},
    };

    static final float[][] CHOP_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {6f, -6f, -32f, 34f, 60f},
            {8f, 4f, 20f, 30f, 20f},
            {10f, 12f, 96f, 24f, 0f},
            {14f, 8f, 84f, 20f, 4f},
            {20f, 0f, 6f, 10f, 5f},
    };

    static final float[][] ACROBAT_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {4f, -10f, 46f, 30f, 20f},
            {60f, -10f, 46f, 30f, 20f},
    };

    static final float[][] HAMMER_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {8f, -14f, 12f, 172f, 30f},
            {12f, -16f, 10f, 178f, 24f},
            {15f, 30f, 8f, 60f, 4f},
            {22f, 18f, 8f, 40f, 4f},
            {28f, 0f, 6f, 10f, 5f},
    };

    static final float[][] GREATSWORD_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {6f, -4f, -28f, 40f, 50f},
            {9f, 10f, 92f, 30f, 0f},
            {12f, 8f, 80f, 26f, 4f},
            {18f, 0f, 6f, 10f, 5f},
    };

    /**
     * The pose holds from tick 12 to 120, and whip is also a holding kind, so it stays until
     * released.
     */
    static final float[][] WHIP_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {5f, -8f, 26f, 156f, 40f},
            {8f, 14f, 14f, 76f, 0f},
            {12f, 8f, 12f, 80f, 6f},
            {120f, 8f, 12f, 80f, 6f},
    };

    static final float[][] BEHEADING_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {6f, -12f, 10f, 168f, 26f},
            {7f, -12f, 10f, 172f, 22f},
            {9f, 30f, 8f, 40f, 4f},
            {12f, 22f, 8f, 30f, 4f},
            {18f, 0f, 6f, 10f, 5f},
    };

    static final float[][] COUNTER_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {3f, 6f, -24f, 72f, 64f},
            {60f, 6f, -24f, 72f, 64f},
    };

    static final float[][] SANDWICH_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {6f, 10f, 62f, 84f, 10f},
            {26f, 12f, 58f, 86f, 10f},
            {30f, 18f, 4f, 88f, 6f},
            {40f, 18f, 4f, 88f, 6f},
    };

    static final float[][] LASER_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {5f, 4f, -46f, 74f, 30f},
            {13f, 6f, -48f, 74f, 30f},
            {15f, 14f, -24f, 88f, 6f},
            {28f, 12f, -24f, 86f, 8f},
            {36f, 0f, 6f, 10f, 5f},
    };

    static final float[][] PUSH_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {8f, -8f, 34f, 92f, 14f},
            {38f, -10f, 38f, 96f, 10f},
            {42f, 14f, 24f, 98f, 0f},
            {52f, 10f, 24f, 94f, 2f},
            {58f, 0f, 6f, 10f, 5f},
    };

    static final float[][] LANDMINE_FIST_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {5f, -10f, -6f, -40f, 96f},
            {8f, -12f, -8f, -44f, 104f},
            {11f, 22f, 4f, 92f, 0f},
            {16f, 18f, 4f, 88f, 4f},
            {22f, 0f, 6f, 10f, 5f},
    };

    static final float[][] PETRIFY_GRAB_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {5f, 14f, 10f, -34f, 50f},
            {12f, 16f, 8f, -38f, 56f},
            {14f, 22f, 2f, 88f, 4f},
            {18f, 18f, 2f, 84f, 12f},
    };

    static final float[][] STONE_LIFT_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {6f, -8f, 30f, 40f, 30f},
            {24f, -10f, 34f, 58f, 24f},
            {28f, 14f, 12f, 96f, 2f},
            {40f, 10f, 12f, 90f, 6f},
    };

    static final float[][] TAG_THROW_KEYS = {
            {0f, 0f, 6f, 10f, 5f},
            {3f, -8f, 20f, 150f, 70f},
            {5f, 14f, 10f, 70f, 10f},
            {9f, 8f, 8f, 40f, 10f},
            {15f, 0f, 6f, 10f, 5f},
    };

    /**
     * Every id without its own case, including negatives and KIND_COUNT, returns the flying claw
     * table, so the result is never null.
     */
    static float[][] keys(int kind) {
        switch (kind) {
            case KIND_LARIAT:    return LARIAT_KEYS;
            case KIND_CHOP:      return CHOP_KEYS;
            case KIND_ACROBAT:   return ACROBAT_KEYS;
            case KIND_HAMMER:    return HAMMER_KEYS;
            case KIND_SANDWICH:  return SANDWICH_KEYS;
            case KIND_GREATSWORD: return GREATSWORD_KEYS;
            case KIND_WHIP:      return WHIP_KEYS;
            case KIND_BEHEADING: return BEHEADING_KEYS;
            case KIND_COUNTER:   return COUNTER_KEYS;
            case KIND_LASER:     return LASER_KEYS;
            case KIND_PUSH:      return PUSH_KEYS;
            case KIND_LANDMINE_FIST: return LANDMINE_FIST_KEYS;
            case KIND_PETRIFY_GRAB: return PETRIFY_GRAB_KEYS;
            case KIND_STONE_LIFT: return STONE_LIFT_KEYS;
            case KIND_TAG_THROW: return TAG_THROW_KEYS;
            case KIND_FLYING_CLAW:
            default:             return FLYING_CLAW_KEYS;
        }
    }

    /**
     * Read into rig slot 5. This set differs from the holding kinds in rig: chop, for example, is
     * right-arm-only but releases at the end of its timeline.
     */
    public static boolean rightArmOnly(int kind) {
        return kind == KIND_LARIAT || kind == KIND_CHOP || kind == KIND_GREATSWORD
            || kind == KIND_WHIP || kind == KIND_LANDMINE_FIST || kind == KIND_PETRIFY_GRAB
            || kind == KIND_TAG_THROW;
    }

    /** Accent beat offsets: { rotXOff, bYOff, bZOff, ryOff } over ACCENT_TICKS ticks. */
    static final float[][] ACCENTS = {
            {6f, -40f, 70f, 60f},
            {0f, 40f, -20f, 0f},
            {22f, -30f, 60f, -15f},
            {30f, 20f, -10f, 0f},
            {18f, -36f, 80f, -10f},
    };
    /**
     * Rejected by the accentKind < 0 check in rig, so passing it leaves the pose unchanged.
     */
    public static final int ACCENT_NONE   = -1;
    public static final int ACCENT_ELBOW  = 0;
    public static final int ACCENT_SPIN   = 1;
    public static final int ACCENT_THRUST = 2;
    public static final int ACCENT_SWEEP  = 3;
    public static final int ACCENT_IMPALE = 4;
    /**
     * Bounds the accent index check in rig, so it must match the row count of ACCENTS.
     */
    public static final int ACCENT_COUNT = 5;
    public static final int ACCENT_TICKS = 6;

    /**
     * {@link #rig} with an accent beat layered on as a sine bump over
     * ACCENT_TICKS starting at accentStartTick.
     */
    public static float[] rig(int kind, float age, float endTick,
                              float accentStartTick, int accentKind) {
        float[] r = rig(kind, age, endTick);
        // A null rig passes through, so a finished pose stays finished. A negative start tick or
        // an out-of-range accent kind skips the accent.
        if (r == null || accentStartTick < 0f || accentKind < 0 || accentKind >= ACCENT_COUNT) return r;
        // Example: an accent starting at tick 10, read at age 13, gives u = 3/6 = 0.5.
        float u = (age - accentStartTick) / (float) ACCENT_TICKS;
        if (u < 0f || u > 1f) return r;
        // The sine of pi*u is zero at both ends of the window and 1 at its middle. So with
        // ACCENT_THRUST at age 13, rotX gains the full 22 degrees, and at ages 10 or 16 it gains
        // nothing.
        float env = MathHelper.func_76126_a((float) Math.PI * u);
        float[] a = ACCENTS[accentKind];
        // Offsets are added after the weight in slot 0 was computed, so the accent never changes
        // slot 0.
        r[1] += a[0] * env;
        r[2] += a[1] * env;
        r[3] += a[2] * env;
        r[4] += a[3] * env;
        return r;
    }

    /**
     * Rig with the blend envelope in slot 0 and the right-arm-only flag in
     * slot 5, or null once the pose has fully blended out.
     *
     * endTick &gt;= 0 releases the pose over BLEND_OUT_TICKS from endTick.
     * endTick &lt; 0 releases it at the end of the timeline, except for the
     * kinds that hold their last pose.
     */
    public static float[] rig(int kind, float age, float endTick) {
        // Slot 0 gets the weight, slots 1 to 4 the channels in key column order, and slot 5 the
        // flag.
        float[][] keys = keys(kind);
        float[] r = new float[6];
        float[] a = keys[0];
        float[] b = keys[keys.length - 1];
        // Key ages must ascend. The first segment containing age wins, so an age exactly on a
        // shared key uses the earlier segment at u = 1, which gives the same values.
        for (int i = 0; i + 1 < keys.length; i++) {
            if (age >= keys[i][0] && age <= keys[i + 1][0]) {
                a = keys[i];
                b = keys[i + 1];
                break;
            }
        }
        // Guards the division below when two neighbouring keys share an age.
        float span = Math.max(0.001f, b[0] - a[0]);
        // Flying claw at age 5.5 lies in the 4 to 7 segment, so u = 1.5 / 3 = 0.5 before easing.
        float u = (age - a[0]) / span;
        u = MathHelper.func_76131_a(u, 0f, 1f);
        u = RockLeeTaijutsuMath.smootherstep(u);
        float atOrAfterEnd = keys[keys.length - 1][0];
        // Past the last key no segment matched, so a and b are still the first and last keys;
        // forcing u to 1 pins the last pose. A negative age clamps u to 0 and gives the first
        // pose.
        if (age >= atOrAfterEnd) u = 1f;
        r[1] = a[1] + (b[1] - a[1]) * u;
        r[2] = a[2] + (b[2] - a[2]) * u;
        r[3] = a[3] + (b[3] - a[3]) * u;
        r[4] = a[4] + (b[4] - a[4]) * u;

        // Wind-up ramp, clamped from age / BLEND_IN_TICKS, that rises over the first three ticks.
        float enter = RockLeeTaijutsuMath.smootherstep(
            MathHelper.func_76131_a(age / (float) BLEND_IN_TICKS, 0f, 1f));
        float last = keys[keys.length - 1][0];
        float env;
        // An explicit end takes priority over the timeline's own release, even for kinds that
        // would otherwise hold.
        if (endTick >= 0f) {
            // Ended: release from the pose over BLEND_OUT_TICKS after endTick.
            float hold = RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - endTick) / (float) BLEND_OUT_TICKS, 0f, 1f));
            env = 1f - hold;
        } else {
            // Kinds that hold their last pose get no release envelope; the
            // rest release over the last BLEND_OUT_TICKS of their timeline.
            boolean stable = kind == KIND_LARIAT || kind == KIND_ACROBAT || kind == KIND_SANDWICH || kind == KIND_WHIP
                || kind == KIND_COUNTER || kind == KIND_PETRIFY_GRAB || kind == KIND_STONE_LIFT;
            if (stable) {
                env = enter;
            } else {
                // Chop, whose last key is at 20, releases from tick 15 to tick 20.
                float hold = RockLeeTaijutsuMath.smootherstep(
                    MathHelper.func_76131_a((age - (last - (float) BLEND_OUT_TICKS)) / (float) BLEND_OUT_TICKS, 0f, 1f));
                env = Math.min(enter, 1f - hold);
            }
        }

        // Taking the minimum with enter again keeps an early endTick from showing more weight than
        // the wind-up allows.
        r[0] = Math.min(enter, env);
        // Once the blend has returned to neutral, stop driving the pose.
        if (r[0] <= 0.001f && age > BLEND_IN_TICKS) return null;
        r[5] = rightArmOnly(kind) ? 1f : 0f;
        return r;
    }

    /** Right hand grip point for the given rig. */
    public static double[] rightHand(float[] rig) {
        // Passes the whole rig, blend weight included, with the fixed index 1.
        return RockLeeTaijutsuMath.rigGrip(rig, 1);
    }

    /**
     * Depends only on rig[1]. A rotX of 0 gives {0.3125, 1.375, 0} and a rotX of 90 gives {0.3125,
     * 0.75, 0.625}: a point on a circle of radius 0.625 around (0.75, 0) in the last two axes.
     */
    public static double[] rightShoulder(float[] rig) {
        return new double[]{0.3125, 0.75 + 0.625 * Math.cos(Math.toRadians(rig[1])),
            0.625 * Math.sin(Math.toRadians(rig[1]))};
    }
}
