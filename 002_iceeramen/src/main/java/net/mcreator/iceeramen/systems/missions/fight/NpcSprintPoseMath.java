/*
 * Computes a 0-to-1 sprint pose blend factor from limb swing, alongside fixed lean, arm and
 * head-follow constants for the pose.
 */
package net.mcreator.iceeramen.systems.missions.fight;

public final class NpcSprintPoseMath {
    public static final float LEAN_DEGREES = 42.0F;
    public static final float ARM_BACK_DEGREES = 58.0F;
    public static final float ARM_TUCK_DEGREES = 6.0F;
    public static final float HEAD_FOLLOW = 0.5F;
    public static final float MIN_SWING = 0.12F;
    public static final float FULL_SWING = 0.45F;

    private NpcSprintPoseMath() {}

    public static float blend(boolean nativeSprint, float limbSwingAmount, boolean inWater, boolean riding) {
        // Water, riding, a non-native sprint or a NaN swing all disable the pose entirely.
        if (!nativeSprint || inWater || riding || Float.isNaN(limbSwingAmount)) return 0.0F;
        // Linear ramp, then clamped: a swing of 0.285 gives (0.285 - 0.12) / 0.33 = 0.5, while
        // 0.12 or less gives 0 and 0.45 or more gives 1.
        float fraction = (limbSwingAmount - MIN_SWING) / (FULL_SWING - MIN_SWING);
        return Math.max(0.0F, Math.min(1.0F, fraction));
    }
}
