/*
 * Computes the Twin Rising Dragons timeline and the pose and placement values drawn from it, as
 * pure functions of a tick age or a weapon index. The throw, fall, land and fade ticks chain
 * forward from THROW_START, so shotTick, fallStart, landTick and lifetime build on one another.
 * heightAt, climbAt, paperOpenAt and rig all key their phases to these same ticks. rig combines a
 * fade weight with the piecewise body pose from poseAt, while spiralPoint and scatterOffset give
 * positions for the paper spirals and the thrown weapons.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Deterministic timing and show geometry for Twin Rising Dragons.
 */
public final class TentenTwinRisingDragonsMath {
    public static final String NPC_JUTSU_ID =
            "npc_twin_rising_dragons";

    public static final int PLANT_TICKS = 8;
    public static final int CLIMB_START = 6;
    public static final int CLIMB_END = 22;
    public static final int LEAP_START = 10;
    public static final int LEAP_END = 22;
    public static final int THROW_START = LEAP_END;
    public static final int THROW_GAP_TICKS = 2;
    public static final int WEAPONS = 10;
    public static final int HANG_AFTER_TICKS = 4;
    public static final int FALL_TICKS = 10;
    public static final int FADE_TICKS = 6;

    public static final double APEX_HEIGHT = 5.0D;
    public static final double SPIRAL_HEIGHT = 7.2D;
    public static final double SPIRAL_RADIUS = 1.05D;
    public static final double SPIRAL_TURNS_PER_BLOCK = 0.34D;
    public static final float PAPER_WIDTH = 0.46F;
    public static final float SPIN_DEGREES_PER_TICK = 4.0F;
    public static final double SCATTER_RADIUS = 1.6D;

    public static final double CAST_MIN_RANGE = 6.0D;
    public static final double CAST_MAX_RANGE = 20.0D;
    public static final double COLUMN_CLEARANCE = 7.0D;

    public static final int COOLDOWN_TICKS = 380;
    public static final double BREAK_DISTANCE = 2.5D;

    private TentenTwinRisingDragonsMath() {
    }

    /**
     * Weapon i leaves at 22 + 2i, so the ten weapons leave on ticks 22 through 40.
     */
    public static int shotTick(int index) {
        return THROW_START
                + index * THROW_GAP_TICKS;
    }

    /**
     * Hangs 4 ticks after the last shot: 40 + 4 = 44, which makes landTick 54 and lifetime 60.
     */
    public static int fallStart() {
        return shotTick(WEAPONS - 1)
                + HANG_AFTER_TICKS;
    }

    public static int landTick() {
        return fallStart() + FALL_TICKS;
    }

    public static int lifetime() {
        return landTick() + FADE_TICKS;
    }

    /**
     * Over ten weapons this puts kunai at indices 0, 3, 6 and 9, with six shuriken; floorMod keeps
     * negative indices in the same pattern.
     */
    public static int weaponKind(int index) {
        // Every third weapon is a kunai (0), the rest shuriken (1).
        return Math.floorMod(index, 3) == 0
                ? 0
                : 1;
    }

    /**
     * Alternates weapons between spiral 0 and spiral 1 by index parity.
     */
    public static int spiralOf(int index) {
        return Math.floorMod(index, 2);
    }

    /**
     * Ease-out rise, hold at the apex, then ease-in fall. Age 16 gives 5 × 0.75 = 3.75, ages 22 to
     * 44 give 5, age 49 gives 5 × (1 − 0.25) = 3.75, and the height is 0 from age 54 on.
     */
    public static double heightAt(float age) {
        if (age <= LEAP_START) {
            return 0.0D;
        }
        if (age < LEAP_END) {
            double normalized =
                    (age - LEAP_START)
                            / (double) (LEAP_END - LEAP_START);
            double eased =
                    1.0D - (1.0D - normalized)
                            * (1.0D - normalized);
            return APEX_HEIGHT * eased;
        }
        int fallStart = fallStart();
        if (age <= fallStart) {
            return APEX_HEIGHT;
        }
        if (age < landTick()) {
            double normalized =
                    (age - fallStart) / (double) FALL_TICKS;
            return APEX_HEIGHT
                    * (1.0D - normalized * normalized);
        }
        return 0.0D;
    }

    /**
     * A smoothstep climb from tick 6 to tick 22 (age 14 gives 0.5), multiplied by a linear fade
     * over the 6 ticks after landing, so the value returns to 0 from tick 60.
     */
    public static float climbAt(float age) {
        float rise = MathHelper.func_76131_a(
                (age - CLIMB_START)
                        / (float) (CLIMB_END - CLIMB_START),
                0.0F,
                1.0F);
        float smooth = rise * rise * (3.0F - 2.0F * rise);
        float out = MathHelper.func_76131_a(
                (age - landTick()) / (float) FADE_TICKS,
                0.0F,
                1.0F);
        return smooth * (1.0F - out);
    }

    /**
     * The paper opens linearly over ticks 4 to 10 and fades over the same post-landing window as
     * climbAt.
     */
    public static float paperOpenAt(float age) {
        float open = MathHelper.func_76131_a(
                (age - (CLIMB_START - 2))
                        / 6.0F,
                0.0F,
                1.0F);
        float out = MathHelper.func_76131_a(
                (age - landTick()) / (float) FADE_TICKS,
                0.0F,
                1.0F);
        return open * (1.0F - out);
    }

    public static Vector3d spiralPoint(
            int spiral,
            double height,
            float yawDegrees,
            float spinDegrees) {
        // The spiral twists 0.34 turns per block, so at the full 7.2-block height a point has
        // turned about 2.45 turns past its base angle.
        double angle = baseAngle(spiral, yawDegrees)
                + Math.toRadians(spinDegrees)
                + height * SPIRAL_TURNS_PER_BLOCK
                        * Math.PI * 2.0D;
        return new Vector3d(
                Math.cos(angle) * SPIRAL_RADIUS,
                height,
                Math.sin(angle) * SPIRAL_RADIUS);
    }

    public static double baseAngle(
            int spiral,
            float yawDegrees) {
        // The two spirals start half a turn apart, with spiral 0 at yaw + π and spiral 1 at yaw,
        // in radians.
        double yaw = Math.toRadians(yawDegrees) + Math.PI * 0.5D;
        return yaw + (spiral == 0 ? Math.PI * 0.5D : -Math.PI * 0.5D);
    }

    /**
     * Kunai return a fixed constant vector with no scatter; each shuriken sits on a 1.6-block ring
     * at its index times a fixed angle step.
     */
    public static Vector3d scatterOffset(int index) {
        if (weaponKind(index) == 0) {
            return Vector3d.field_186680_a;
        }
        double angle = index * 2.399963229728653D;
        return new Vector3d(
                Math.cos(angle) * SCATTER_RADIUS,
                0.0D,
                Math.sin(angle) * SCATTER_RADIUS);
    }

    /**
     * Returns the blend weight followed by the four pose angles.
     */
    public static float[] rig(float age) {
        // The weight fades in over the first 4 ticks and out over ticks 54 to 58, each ramp shaped
        // by RockLeeTaijutsuMath.smootherstep.
        float blendIn =
                MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F);
        float blendOut = MathHelper.func_76131_a(
                (age - landTick()) / 4.0F,
                0.0F,
                1.0F);
        float weight = RockLeeTaijutsuMath.smootherstep(blendIn)
                * (1.0F
                        - RockLeeTaijutsuMath.smootherstep(
                                blendOut));
        float[] pose = poseAt(age);
        return new float[]{
                weight, pose[0], pose[1], pose[2], pose[3]
        };
    }

    private static float[] poseAt(float age) {
        // Each phase returns right, left, head pitch and torso, in the same order that rig copies
        // them.
        if (age < LEAP_START) {
            return new float[]{22.0F, 34.0F, 18.0F, 12.0F};
        }
        // The leap blends to (12, 22, 150, 40), which is exactly the throw phase's pose at up = 0,
        // so the two phases join without a jump.
        if (age < LEAP_END) {
            float progress =
                    RockLeeTaijutsuMath.smootherstep(
                            (age - LEAP_START)
                                    / (float) (LEAP_END
                                            - LEAP_START));
            float right = 22.0F - 10.0F * progress;
            float left = 34.0F - 12.0F * progress;
            float headPitch =
                    18.0F + (150.0F - 18.0F) * progress;
            float torso = 12.0F + 28.0F * progress;
            return new float[]{right, left, headPitch, torso};
        }
        if (age < fallStart()) {
            // Repeating snap while the weapons are thrown.
            float cycle = 4.0F;
            // The snap cycle restarts every 4 ticks from LEAP_END; up rises over the first 35% of
            // each cycle and falls over the remaining 65%.
            float local = (age - LEAP_END) % cycle;
            float phase = local / cycle;
            float up = phase < 0.35F
                    ? RockLeeTaijutsuMath.smootherstep(
                            phase / 0.35F)
                    : 1.0F
                            - RockLeeTaijutsuMath.smootherstep(
                                    (phase - 0.35F)
                                            / 0.65F);
            float right = 12.0F + 10.0F * up;
            float left = 22.0F;
            float headPitch =
                    150.0F + (58.0F - 150.0F) * up;
            float torso = 40.0F + (10.0F - 40.0F) * up;
            return new float[]{right, left, headPitch, torso};
        }

        // Samples the throw pose just before fallStart, which stays in the throw branch and cannot
        // recurse further, then blends it toward the landing pose over FALL_TICKS.
        float[] snap = poseAt(fallStart() - 0.001F);
        float fall = RockLeeTaijutsuMath.smootherstep(
                (age - fallStart()) / (float) FALL_TICKS);
        float[] landing =
                new float[]{4.0F, 34.0F, 20.0F, 8.0F};
        float[] out = new float[4];
        for (int index = 0; index < 4; index++) {
            out[index] = snap[index]
                    + (landing[index] - snap[index]) * fall;
        }
        return out;
    }
}
