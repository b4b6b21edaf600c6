/*
 * Computes, without side effects, the shape of two mirrored ears, each a stack of rings running
 * from root to tip with a centre and separate width and depth radii, from an animation time, a
 * seed and a visibility fraction. sample turns visibility into a smoothed growth factor and the
 * seed into a phase offset for slow breathing and tip flutter, then calls sampleEar for sides -1
 * and 1. The results are held in Pose, Ear and Ring objects that only expose getters.
 */
package net.mcreator.iceeramen.client.render.mode;

/**
 * Pure fox-ear deformation. Rings run from root to tip.
 */
public final class TailedBeastCloakEarPose {
    /**
     * Only RING_COUNT is read in this code; EAR_COUNT matches the two ears sample builds.
     */
    public static final int EAR_COUNT = 2;
    public static final int RING_COUNT = 7;
    public static final int SIDE_COUNT = 10;

    private static final double BASE_X = 0.155D;
    private static final double BASE_Y = -0.525D;
    private static final double BASE_Z = 0.020D;
    private static final double AUTHORED_HEIGHT = 0.455D;
    private static final double AUTHORED_OUTWARD_CANT = 0.150D;
    private static final double AUTHORED_REAR_CANT = 0.090D;
    private static final double BASE_WIDTH = 0.145D;
    private static final double BASE_DEPTH = 0.086D;

    private TailedBeastCloakEarPose() {
    }

    public static Pose sample(double animationTime, long seed, float visibility) {
        // Visibility outside 0 to 1 is clamped, and smoothstep eases it, so 0.5 gives growth 0.5
        // and 0.25 gives 0.15625.
        double partial = clamp(visibility, 0.0D, 1.0D);
        double growth = smoothstep(partial);
        // The phase depends only on the seed, so different seeds breathe out of step while one
        // seed stays stable over time.
        double phase = unit(mix64(seed ^ 0x4541525F504F5345L)) * Math.PI * 2.0D;
        // Two slow sine waves make lifeScale vary by at most 2.5 percent around 1.
        double lifeScale = 1.0D
                + Math.sin(animationTime * 0.135D + phase) * 0.018D
                + Math.sin(animationTime * 0.307D + phase * 0.47D) * 0.007D;
        double tipFlutter = Math.sin(animationTime * 0.171D + phase * 1.37D) * 0.0075D;

        return new Pose(new Ear[] {
                sampleEar(-1, growth, lifeScale, tipFlutter),
                sampleEar(1, growth, lifeScale, tipFlutter)
        });
    }

    /**
     * side is -1 or 1 and mirrors only the X centre; growth 0 collapses every ring onto the root
     * centre.
     */
    private static Ear sampleEar(int side, double growth, double lifeScale, double tipFlutter) {
        Ring[] rings = new Ring[RING_COUNT];
        for (int ring = 0; ring < RING_COUNT; ++ring) {
            // t runs 0, 1/6, ..., 1 across the seven rings, root to tip.
            double t = ring / (double) (RING_COUNT - 1);
            double curve = smoothstep(t);
            double tipBias = t * t;
            // At full growth and lifeScale 1 the X centre moves from 0.155 at the root to 0.305 at
            // the tip.
            double centerX = side * (BASE_X + AUTHORED_OUTWARD_CANT * curve
                    * growth * lifeScale);
            // The Y centre runs from -0.525 at the root to -0.98 at the tip when fully grown.
            double centerY = BASE_Y - AUTHORED_HEIGHT * t * growth * lifeScale;
            // The rear cant and the flutter grow with t squared, so the tip moves most and the
            // root not at all.
            double centerZ = BASE_Z + (AUTHORED_REAR_CANT * tipBias + tipFlutter * tipBias) * growth;
            // The last ring gets radius exactly 0, which closes the ear to a point at the tip.
            double radius = t >= 1.0D
                    ? 0.0D
                    : Math.pow(1.0D - t, 0.82D);
            // Width is 0.94 at both ends and 1.0 midway, giving a slight bulge.
            double waist = 0.94D + 0.06D * Math.sin(t * Math.PI);
            // Thickness never drops below 0.28 of full size, even at zero growth; at growth 0.5 it
            // is 0.64.
            double baseScale = 0.28D + 0.72D * growth;
            double width = BASE_WIDTH * radius * waist * lifeScale * baseScale;
            double depth = BASE_DEPTH * radius * (0.96D + 0.04D * curve)
                    * lifeScale * baseScale;

            rings[ring] = new Ring(centerX, centerY, centerZ, width, depth);
        }
        return new Ear(side, rings);
    }

    /**
     * Eases 0 to 1 with 3x^2 - 2x^3, so it is flat at both ends.
     */
    private static double smoothstep(double value) {
        double clamped = clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return value < minimum
                ? minimum
                : value > maximum ? maximum : value;
    }

    /**
     * The top 53 bits times 2^-53 give a double in [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 1.1102230246251565E-16D;
    }

    /**
     * Shift-xor-multiply mixer that spreads the seed into an unrelated value for the phase.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }

    public static final class Pose {
        private final Ear[] ears;

        private Pose(Ear[] ears) {
            this.ears = ears;
        }

        public int getEarCount() {
            return ears.length;
        }

        public Ear getEar(int index) {
            return ears[index];
        }
    }

    public static final class Ear {
        private final int side;
        private final Ring[] rings;

        private Ear(int side, Ring[] rings) {
            this.side = side;
            this.rings = rings;
        }

        public int getSide() {
            return side;
        }

        public int getRingCount() {
            return rings.length;
        }

        public Ring getRing(int index) {
            return rings[index];
        }
    }

    public static final class Ring {
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final double widthRadius;
        private final double depthRadius;

        private Ring(double centerX, double centerY, double centerZ,
                double widthRadius, double depthRadius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.widthRadius = widthRadius;
            this.depthRadius = depthRadius;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterY() {
            return centerY;
        }

        public double getCenterZ() {
            return centerZ;
        }

        public double getWidthRadius() {
            return widthRadius;
        }

        public double getDepthRadius() {
            return depthRadius;
        }
    }
}
