/*
 * Computes repeatable shapes and motion for ink splats from an integer key. unit() hashes a key
 * and a lane number into a float in [0,1), and every random-looking value here reads a different
 * lane. The same key therefore always gives the same outline and drops. The curve functions turn
 * an age or a progress into a factor between 0 and 1, or into a size.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Deterministic shape and animation math for ink splats. */
public final class SaiInkSplatMath {
    private SaiInkSplatMath() {
    }

    /**
     * Distinct lanes give unrelated values for the same key: 41 for the outline phase, 67 for the
     * ring rotation, and offsets like drop+81 or drop+101 for each drop.
     */
    public static float unit(int key, int lane) {
        int value = key ^ (lane * 0x9E3779B9);
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        // Keeps the low 24 bits and divides by 2^24, so the largest result is 16777215/16777216,
        // just under 1.
        return (value & 0x00FFFFFF) / 16777216.0F;
    }

    public static float progress(float age, int lifetime) {
        // A NaN or infinite age, or a lifetime of zero or less, counts as finished and returns 1.
        return Float.isFinite(age) && lifetime > 0 ? SaiInkRenderMath.clamp01(age / lifetime) : 1.0F;
    }

    public static float spread(float progress) {
        // A cubic ease-out completed within the first 42% of progress, rising from 0.16 to 1.
        // Example: progress 0.21 gives fast 0.5, so 0.16 + 0.84·0.875 = 0.895.
        float fast = SaiInkRenderMath.clamp01(progress / 0.42F);
        return 0.16F + 0.84F * (1.0F - (1.0F - fast) * (1.0F - fast) * (1.0F - fast));
    }

    public static float drainProgress(float fallAge) {
        return SaiInkRenderMath.smooth(fallAge / 6.0F);
    }

    public static float fallStretch(float travelPerTick, float forwardSlope) {
        return 1.15F + 2.5F * SaiInkRenderMath.clamp01(travelPerTick / 1.7F)
                * SaiInkRenderMath.clamp01(forwardSlope);
    }

    public static float groundSpread(float groundedAge) {
        return 0.65F + 0.45F * SaiInkRenderMath.smooth(groundedAge / 10.0F);
    }

    public static float groundRemaining(float groundedAge, int lifetime) {
        // The fade starts 12 ticks before lifetime and takes 12 ticks. With lifetime 30 it runs
        // from age 18 to 30; a lifetime under 12 starts the fade at age 0.
        return 1.0F - SaiInkRenderMath.smooth((groundedAge - Math.max(0, lifetime - 12)) / 12.0F);
    }

    public static float bodyRadius(float angle, int key) {
        float phase = unit(key, 41) * (float) Math.PI * 2.0F;
        // Three harmonics with 3, 7 and 17 lobes wobble the outline, and the key sets their phase.
        // The radius stays between 0.34·0.655 and 0.34·1.185.
        return 0.34F * (0.92F + 0.13F * (float) Math.sin(angle * 3.0F + phase)
                + 0.09F * (float) Math.cos(angle * 7.0F - phase)
                + 0.045F * (float) Math.sin(angle * 17.0F + phase * 2.0F));
    }

    public static float dropAngle(int key, int drop) {
        // Each drop advances the angle by a fixed step, the whole ring is turned by a per-key
        // amount, and each drop is jittered by at most ±0.175 radians.
        return drop * 2.3999631F + unit(key, 67) * (float) Math.PI * 2.0F
                + (unit(key, drop + 81) - 0.5F) * 0.35F;
    }

    private static float dropDistance(int key, int drop, float progress) {
        return 0.24F + unit(key, drop + 101) * 0.22F
                + spread(progress) * (0.14F + unit(key, drop + 131) * 0.17F) + progress * 0.06F;
    }

    public static float dropX(int key, int drop, float progress) {
        return (float) Math.cos(dropAngle(key, drop)) * dropDistance(key, drop, progress);
    }

    public static float dropY(int key, int drop, float progress) {
        // Vertical spread is squashed to 78%, and a term growing with progress squared pulls drops
        // down by up to 0.42 at the end.
        return (float) Math.sin(dropAngle(key, drop)) * dropDistance(key, drop, progress) * 0.78F
                - 0.42F * progress * progress;
    }

    public static float dropRadius(int key, int drop) {
        return 0.017F + unit(key, drop + 173) * 0.023F;
    }

    public static Vector3d fallingDropOffset(int key, int drop, float fallAge) {
        float angle = dropAngle(key, drop);
        // Age is held to 0..20, so the offset stops changing after 20 ticks.
        float age = Math.max(0.0F, Math.min(20.0F, fallAge));
        float distance = 0.26F + unit(key, drop + 401) * 0.26F + 0.20F * SaiInkRenderMath.smooth(age / 20.0F);
        // Vertical trail grows with fall age, capped at 1.4.
        float backward = Math.min(1.40F, 0.035F * age + 0.002F * age * age);
        // The factor runs from −0.35 to 0.65 times the trail, so most drops sit above zero. The
        // result goes in the Y component, while angle and distance set X and Z.
        float sideways = (unit(key, drop + 433) - 0.35F) * backward;
        return new Vector3d(Math.cos(angle) * distance, sideways, Math.sin(angle) * distance);
    }
}
