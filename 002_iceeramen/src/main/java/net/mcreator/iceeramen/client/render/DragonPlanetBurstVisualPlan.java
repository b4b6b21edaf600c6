package net.mcreator.iceeramen.client.render;

/**
 * Wave color, progress, radius and alpha for the Dragon planet burst: each
 * wave starts three ticks after the previous one, from impact age 39.0, and
 * lasts LIFETIME ticks.
 */
public final class DragonPlanetBurstVisualPlan {
    public static final int WAVES = 19;
    public static final int LIFETIME = 6;

    private static final int[][] COLORS = new int[][] {
            {35, 222, 177},
            {122, 255, 212}
    };

    private DragonPlanetBurstVisualPlan() {
    }

    public static int[] color(int wave) {
        // Colors alternate by wave parity; a negative wave would give a negative index.
        return COLORS[wave % COLORS.length];
    }

    public static float progress(double impactAge, int wave) {
        // Example: wave 2 starts at age 45.0, and at age 48.0 its progress is 0.5. Progress is
        // negative before the start and 1 or more after the end.
        return (float) ((impactAge - 39.0D - wave * 3) / LIFETIME);
    }

    public static float radius(float progress) {
        float remaining = 1.0F - progress;
        // Eases out from 32 * 0.04 = 1.28 at progress 0 to 32 at progress 1. It is not clamped.
        return 32.0F * (0.04F + 0.96F * (1.0F - remaining * remaining * remaining));
    }

    public static float alpha(float progress) {
        // Zero outside [0, 1), so waves that have not started or have ended are invisible.
        return progress < 0.0F || progress >= 1.0F ? 0.0F : 0.80F * (1.0F - progress) * (1.0F - progress);
    }
}
