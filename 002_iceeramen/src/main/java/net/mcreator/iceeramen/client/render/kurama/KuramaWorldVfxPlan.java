/*
 * Maps camera distance squared to a detail level with a stride and ring and ground segment counts,
 * halving the counts and doubling the stride at 24 blocks and again at 48.
 */
package net.mcreator.iceeramen.client.render.kurama;

/** Side-effect-free LOD plan for Kurama world projections. */
final class KuramaWorldVfxPlan {
    static final double FULL_DISTANCE_SQUARED = 24.0D * 24.0D;
    static final double HALF_DISTANCE_SQUARED = 48.0D * 48.0D;

    private KuramaWorldVfxPlan() {}

    static Lod forDistanceSquared(double distanceSquared) {
        if (distanceSquared <= FULL_DISTANCE_SQUARED) { return new Lod(1, 64, 48); }
        if (distanceSquared <= HALF_DISTANCE_SQUARED) { return new Lod(2, 32, 24); }
        return new Lod(4, 16, 12);
    }

    static final class Lod {
        final int stride;
        final int ringSegments;
        final int groundSegments;

        private Lod(int stride, int ringSegments, int groundSegments) {
            this.stride = stride;
            this.ringSegments = ringSegments;
            this.groundSegments = groundSegments;
        }

        int count(int fullCount) {
            // Ceiling division with a floor of 1: 10 items at stride 4 give 3, and 0 items give 1.
            return Math.max(1, (fullCount + this.stride - 1) / this.stride);
        }
    }
}
