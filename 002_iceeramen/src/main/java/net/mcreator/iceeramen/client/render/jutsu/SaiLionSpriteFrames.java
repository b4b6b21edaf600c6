package net.mcreator.iceeramen.client.render.jutsu;

/** Pivot centers of the lion pose frames, remapped into the cropped sample area. */
public final class SaiLionSpriteFrames {
    /** {@code [view][frame]}. */
    private static final double[][] PIVOT_U = {
            {0.57552, 0.40755, 0.57422, 0.40625},
            {0.61740, 0.47790, 0.61602, 0.48204},
            {0.65104, 0.63411, 0.65885, 0.66146},
            {0.51172, 0.32812, 0.48698, 0.33464},
    };

    /**
     * Same [view][frame] layout, in raw sprite coordinates before sampled().
     */
    private static final double[][] PIVOT_V = {
            {0.60156, 0.60742, 0.58203, 0.58203},
            {0.54512, 0.54880, 0.50092, 0.50276},
            {0.49023, 0.55273, 0.45703, 0.45898},
            {0.43945, 0.45898, 0.46094, 0.46680},
    };

    private SaiLionSpriteFrames() {}

    public static double pivotU(int view, int cycleFrame) {
        // floorMod wraps any frame, including negative ones (-1 gives 3); view is not wrapped and
        // must be 0–3.
        return PIVOT_U[view][Math.floorMod(cycleFrame, 4)];
    }

    public static double pivotV(int view, int cycleFrame) {
        return PIVOT_V[view][Math.floorMod(cycleFrame, 4)];
    }

    /**
     * Offset from the quad center that anchors the source pivot to the current world position. For mirrored
     * frames the same mirror is applied to the measured center.
     */
    public static double centerX(int view, int cycleFrame, boolean mirrored) {
        double pivot = sampled(pivotU(view, cycleFrame));
        // Mirroring flips the pivot about 0.5, and ×2 converts to quad half-size units. View 0,
        // frame 0 gives 0.5 - 0.57582 ≈ -0.0758, then -0.152.
        double center = 0.5 - (mirrored ? 1 - pivot : pivot);
        return center * 2;
    }

    public static double centerY(int view, int cycleFrame) {
        return (sampled(pivotV(view, cycleFrame)) - 0.5) * 2;
    }

    public static double horizontalExtent(int view) {
        return extent(PIVOT_U[view]);
    }

    public static double verticalExtent(int view) {
        return extent(PIVOT_V[view]);
    }

    /** Conservative aspect of the union of all four frames aligned on their pivots. */
    public static double boundingAspect(int view, double cellAspect) {
        double width = cellAspect * horizontalExtent(view);
        double height = verticalExtent(view);
        return width / height;
    }

    /**
     * A quad centred on the pivot must grow to 1 + 2·|pivot - 0.5| to still cover the frame; never
     * below 1.
     */
    private static double extent(double[] centers) {
        double result = 1;
        for (double center : centers) {
            double symmetric = 1 + Math.abs(sampled(center) - 0.5) * 2;
            result = Math.max(result, symmetric);
        }
        return result;
    }

    private static double sampled(double rawSpriteCoordinate) {
        // Maps [0.002, 0.998] onto [0, 1].
        return (rawSpriteCoordinate - 0.002) / 0.996;
    }
}
