package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure geometry and timing helpers for the Preta chakra-absorption animation.
 */
public final class PretaChakraAbsorptionVisualMath {
    public static final float RADIUS = 1.3F;
    public static final float REACTION_TICKS = 8.0F;

    private PretaChakraAbsorptionVisualMath() {
    }

    public static float shellAlpha(float age, float remaining, boolean firstPerson) {
        float base = firstPerson ? 0.065F : 0.060F;
        // Fades in over the first 3 ticks and out over the last 2. At age 1.5 in first person the
        // alpha is 0.0325.
        return base * clamp(age / 3.0F) * clamp(remaining / 2.0F);
    }

    public static int streakCount(double distanceSquared, boolean minimalParticles) {
        // Squared distances avoid a square root. There are 10 streaks within 24 blocks, 6 up to
        // 48, and 3 beyond that or with minimal particles.
        if (minimalParticles || distanceSquared >= 48.0D * 48.0D) {
            return 3;
        }
        return distanceSquared >= 24.0D * 24.0D ? 6 : 10;
    }

    public static float progress(float age) {
        return clamp(age / REACTION_TICKS);
    }

    /**
     * Alpha of the reaction flash, fading out over {@link #REACTION_TICKS}; dimmer in first
     * person.
     */
    public static float reactionAlpha(float age, boolean firstPerson) {
        // At age 4, t 0.5 gives 0.616, or 0.222 in first person.
        if (age < 0.0F || age >= REACTION_TICKS) return 0.0F;
        float t = 1.0F - progress(age);
        return (firstPerson ? 0.36F : 1.0F) * (float) Math.pow(t, 0.7D);
    }

    /** Deterministic per-spoke value in [0, 1]. */
    public static float burstVariation(int seed, int spoke) {
        // The same seed and spoke always give the same value. The low 16 bits map onto [0, 1]
        // inclusive.
        int hash = seed ^ ((spoke + 1) * 0x45D9F3B);
        hash = (hash ^ (hash >>> 16)) * 0x45D9F3B;
        return (hash & 0xFFFF) / 65535.0F;
    }

    /**
     * Deterministic unit direction, spread around the vertical axis in golden-angle steps.
     */
    public static Vector3d direction(int seed, int index) {
        // y is capped at ±0.88 so no direction points straight up or down. ring keeps the vector
        // at unit length.
        double yaw = (seed & 0xFFFF) * 0.00031D + index * 2.399963229728653D;
        double y = Math.sin(index * 1.61803398875D + (seed & 0xFF) * 0.1D) * 0.88D;
        double ring = Math.sqrt(1.0D - y * y);
        return new Vector3d(Math.cos(yaw) * ring, y, Math.sin(yaw) * ring);
    }

    /** Point 0.88 ahead along the forward direction, raised by 0.4. */
    public static Vector3d focusPoint(Vector3d forward) {
        // A zero or null forward falls back to +x through normalize.
        return normalize(forward).func_186678_a(0.88D).func_72441_c(0.0D, 0.4D, 0.0D);
    }

    /**
     * Loops from 0 to 1 every 18 ticks; offset staggers the streaks.
     */
    public static float inwardPhase(float age, float offset) {
        float value = (age + offset) / 18.0F;
        return value - (float) Math.floor(value);
    }

    /**
     * Alpha for a point of the shell seen from inside, stronger toward the edges of the view
     * and at grazing angles.
     */
    public static float interiorSurfaceAlpha(Vector3d surface, Vector3d camera, Vector3d view, float alpha) {
        Vector3d toSurface = normalize(surface.func_178788_d(camera));
        double viewDot = Math.max(0.0D, Math.min(1.0D, toSurface.func_72430_b(normalize(view))));
        // The centre of the view stays almost transparent; the sides read as interior geometry.
        double depth = Math.pow(1.0D - viewDot, 0.65D);
        // A weak silhouette term keeps the body nearly invisible head-on.
        double silhouette = Math.pow(Math.max(0.0D, 1.0D - Math.abs(normalize(surface).func_72430_b(toSurface))), 0.60D);
        // 0.62 is the floor factor; the result is clamped to [0, 1].
        return clamp((float) (alpha * (0.62D + depth * 2.30D + silhouette * 0.80D)));
    }

    /** Contact point pulled inward from the shell as the reaction progresses. */
    public static Vector3d contactPoint(Vector3d contact, float age) {
        double pull = progress(age);
        // The distance shrinks from 1.3 to 0.195 at full progress.
        return normalize(contact).func_186678_a(RADIUS * (1.0D - 0.85D * pull));
    }

    /** Point on the path from the local origin toward the centre, with a slight upward arc. */
    public static Vector3d siphonPoint(Vector3d originLocal, float progress) {
        double t = clamp(progress);
        // Runs from originLocal at 0 to the centre at 1. The arc peaks 0.13 higher at 0.5.
        return originLocal.func_186678_a(1.0D - t).func_72441_c(0.0D, Math.sin(t * Math.PI) * 0.13D, 0.0D);
    }

    public static Vector3d normalize(Vector3d value) {
        // A null or near-zero vector becomes +x, so callers never get NaN.
        return value == null || value.func_189985_c() < 1.0E-8D ? new Vector3d(1.0D, 0.0D, 0.0D) : value.func_72432_b();
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
