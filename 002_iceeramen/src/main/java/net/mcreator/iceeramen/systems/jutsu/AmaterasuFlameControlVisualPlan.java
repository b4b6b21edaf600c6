/*
 * Computes where each particle of a swirling column of black flame should appear and how it should
 * move, using only static constants and hashing, with no randomness. planFor gives the particle
 * count for each layer. sample takes one ordinal in 0..count-1 of a layer, plus a seed, tick age,
 * formation progress, anchor and an optional top bend, which bendForVelocity can derive from a
 * velocity. Each layer sampler places its particle on a shape built from wallRadius,
 * deterministicNoise and a bent centerline. Every sampler that yields a particle finishes in
 * boundedSample, which clamps the result and packages it as a Sample. The column rises 15 units
 * above the anchor at full formation.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Presentation plan for the continuous black-flame ribbon: per-layer emission counts and
 * deterministic particle samples.
 */
public final class AmaterasuFlameControlVisualPlan {
    /**
     * Each of these three constants equals the total of a quality-0 row in PLAN_COUNTS:
     * 84+28+30+12+18+12+8 = 192 near, 128 medium and 80 far.
     */
    public static final int NEAR_FULL_ATTEMPTS = 192;
    public static final int MEDIUM_FULL_ATTEMPTS = 128;
    public static final int FAR_FULL_ATTEMPTS = 80;
    /**
     * No row of PLAN_COUNTS sums to more than this; the largest, quality 0 at near distance,
     * totals exactly 192.
     */
    public static final int HARD_ATTEMPT_CEILING = 192;

    /**
     * Horizontal limits measured from the anchor: the ribbon, core, rib and eddy layers stay
     * within 6.7, the base and wisp layers within 6.35, and the top disc within 8.9. wallRadius
     * reaches exactly 6.7 at the top (0.34 + 6.12 + 0.24).
     */
    public static final double MAX_SPAWN_RADIUS = 6.700D;
    public static final double MAX_ACCENT_RADIUS = 6.350D;
    public static final double MAX_CROWN_RADIUS = 8.900D;
    /**
     * How far above the current formed height (progress times 15) a particle may sit before
     * boundedSample pulls it down.
     */
    public static final double MAX_VERTICAL_OVERSHOOT = 0.220D;

    /**
     * The top bend is capped to 0.65 horizontally before use; BEND_SPEED_DEAD_ZONE makes
     * bendForVelocity ignore horizontal speeds of 0.025 or less.
     */
    public static final double MAX_INERTIAL_BEND = 0.650D;
    public static final double INERTIAL_BEND_STRENGTH = 1.000D;
    public static final double BEND_SPEED_DEAD_ZONE = 0.025D;

    /**
     * Rotation speeds are radians added per tick of age; negative values turn the opposite way.
     */
    public static final double RIBBON_ROTATION_SPEED = 0.520D;
    public static final double CORE_ROTATION_SPEED = 0.380D;
    public static final double RIB_ROTATION_SPEED = 0.470D;
    public static final double EDDY_ANCHOR_ROTATION_SPEED = 0.270D;
    public static final double EDDY_COUNTER_ROTATION_SPEED = -0.660D;
    /** Fast bottom disc rotor and its slower counter-rotating top disc. */
    public static final double BOTTOM_DISC_ROTATION_SPEED = 0.720D;
    public static final double TOP_DISC_ROTATION_SPEED = -0.360D;
    public static final double WISP_ROTATION_SPEED = 0.320D;
    /**
     * Radius of the fully formed bottom disc; the top disc is capped by TOP_DISC_RADIUS and also
     * by 1.25 times wallRadius at the current height.
     */
    public static final double BOTTOM_DISC_RADIUS = 3.300D;
    public static final double TOP_DISC_RADIUS = 8.250D;

    /**
     * These aliases equal the disc speeds; BASE_WISP_ROTATION_SPEED is a separate value and is not
     * tied to WISP_ROTATION_SPEED.
     */
    @Deprecated public static final double BASE_COLLAR_ROTATION_SPEED = BOTTOM_DISC_ROTATION_SPEED;
    @Deprecated public static final double BASE_WISP_ROTATION_SPEED = 0.490D;
    @Deprecated public static final double CROWN_ROTATION_SPEED = TOP_DISC_ROTATION_SPEED;

    /** Golden angle in radians. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));

    /**
     * Ordinals index the columns of each PLAN_COUNTS row and of EmissionPlan, so the constant
     * order must match the table's column order. The layer numbers 0 to 6 that each sampler passes
     * to deterministicNoise follow the same order.
     */
    public enum Layer {
        RIBBON,
        CORE,
        RIB,
        EDDY,
        BASE,
        CROWN,
        WISP
    }

    /**
     * Immutable result of boundedSample: a clamped spawn position and motion, orbit data (center,
     * radius, angle), and per-tick spin, rise, drift and turbulence values.
     */
    public static final class Sample {
        private final Vector3d position;
        private final Vector3d motion;
        private final float scale;
        private final Vector3d orbitCenter;
        private final double orbitRadius;
        private final double orbitAngle;
        private final double angularVelocity;
        private final double verticalVelocity;
        /**
         * Negative radialDrift points toward the orbit center; boundedSample keeps it within plus
         * or minus 0.02.
         */
        private final double radialDrift;
        private final double turbulence;

        private Sample(Vector3d position, Vector3d motion, float scale, Vector3d orbitCenter,
                double orbitRadius, double orbitAngle, double angularVelocity,
                double verticalVelocity, double radialDrift, double turbulence) {
            this.position = position;
            this.motion = motion;
            this.scale = scale;
            this.orbitCenter = orbitCenter;
            this.orbitRadius = orbitRadius;
            this.orbitAngle = orbitAngle;
            this.angularVelocity = angularVelocity;
            this.verticalVelocity = verticalVelocity;
            this.radialDrift = radialDrift;
            this.turbulence = turbulence;
        }

        public Vector3d getPosition() {
            return this.position;
        }

        public Vector3d getMotion() {
            return this.motion;
        }

        public float getScale() {
            return this.scale;
        }

        public Vector3d getOrbitCenter() {
            return this.orbitCenter;
        }

        public double getOrbitRadius() {
            return this.orbitRadius;
        }

        public double getOrbitAngle() {
            return this.orbitAngle;
        }

        public double getAngularVelocity() {
            return this.angularVelocity;
        }

        public double getVerticalVelocity() {
            return this.verticalVelocity;
        }

        public double getRadialDrift() {
            return this.radialDrift;
        }

        public double getTurbulence() {
            return this.turbulence;
        }
    }

    /**
     * Wraps a private copy of one PLAN_COUNTS row, indexed by Layer ordinal.
     */
    public static final class EmissionPlan {
        private final int[] counts;

        private EmissionPlan(int[] counts) {
            this.counts = counts;
        }

        public int getCount(Layer layer) {
            return this.counts[layer.ordinal()];
        }

        /**
         * For planFor(0, 0) this is 192; for planFor(2, 2) it is 14+2+2+1+2+2+1 = 24.
         */
        public int getTotalAttempts() {
            int total = 0;
            for (int count : this.counts) {
                total += count;
            }
            return total;
        }
    }

    /**
     * Indexed as [qualityTier][distanceTier][0]; tier 0 is the highest quality and the nearest
     * distance.
     */
    private static final int[][][][] PLAN_COUNTS = {
            {
                    {{84, 28, 30, 12, 18, 12, 8}},
                    {{60, 20, 20, 8, 10, 6, 4}},
                    {{40, 10, 10, 4, 8, 4, 4}}
            },
            {
                    {{60, 20, 20, 8, 10, 6, 4}},
                    {{48, 14, 14, 6, 8, 4, 2}},
                    {{32, 6, 6, 2, 6, 2, 2}}
            },
            {
                    {{24, 5, 5, 2, 4, 2, 2}},
                    {{18, 3, 3, 2, 3, 2, 1}},
                    {{14, 2, 2, 1, 2, 2, 1}}
            }
    };

    private AmaterasuFlameControlVisualPlan() {
    }

    /**
     * Both tiers are clamped to 0..2 before indexing, so out-of-range input picks the nearest row
     * instead of throwing. For example, planFor(5, -1) yields the quality-0 far row {40, 10, 10,
     * 4, 8, 4, 4}, total 80. The row is copied so the shared table itself is never handed out.
     */
    public static EmissionPlan planFor(int distanceTier, int qualityTier) {
        int distance = MathHelper.func_76125_a(distanceTier, 0, 2);
        int quality = MathHelper.func_76125_a(qualityTier, 0, 2);
        int[] source = PLAN_COUNTS[quality][distance][0];
        int[] copy = new int[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return new EmissionPlan(copy);
    }

    /**
     * Reads the quality-0 near row, the densest in the table; RIBBON gives 84 and WISP gives 8.
     */
    public static int fullTopologyCount(Layer layer) {
        return PLAN_COUNTS[0][0][0][layer.ordinal()];
    }

    /**
     * Samples one particle with no inertial bend.
     */
    public static Sample sample(Layer layer, int ordinal, int count, int visualSeed,
            long ageTicks, double formation, Vector3d center) {
        // Delegates with the zero vector as bend, so every centerline stays straight above the
        // anchor.
        return sample(layer, ordinal, count, visualSeed, ageTicks, formation,
                center, Vector3d.field_186680_a);
    }

    /**
     * Samples one particle of the given layer. Returns null for invalid input or when the layer
     * emits nothing at the current formation.
     */
    public static Sample sample(Layer layer, int ordinal, int count, int visualSeed,
            long ageTicks, double formation, Vector3d center, Vector3d topBend) {
        // Any of these yields null before any geometry is computed: a null layer, an ordinal
        // outside 0..count-1, a null or non-finite center or bend, or a formation that is NaN,
        // infinite, zero or negative.
        if (layer == null || ordinal < 0 || count <= 0 || ordinal >= count || center == null
                || !isFinite(center) || topBend == null || !isFinite(topBend)
                || !Double.isFinite(formation) || formation <= 0.0D) {
            return null;
        }
        // Formation above 1 is treated as fully formed; it is already known to be positive here.
        double progress = MathHelper.func_151237_a(formation, 0.0D, 1.0D);
        // Only the horizontal part of the bend is kept, and its length is capped at 0.65; a bend
        // of (1, 5, 0) becomes (0.65, 0, 0).
        Vector3d boundedBend = capHorizontal(new Vector3d(topBend.field_72450_a, 0.0D,
                topBend.field_72449_c), MAX_INERTIAL_BEND);

        // Each sampler may still return null: the crown below progress 0.32, and any sampler whose
        // result is non-finite.
        switch (layer) {
            case RIBBON:
                return ribbonSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case CORE:
                return coreSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case RIB:
                return ribSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case EDDY:
                return eddySample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case BASE:
                return baseSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case CROWN:
                return crownSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            case WISP:
                return wispSample(ordinal, count, visualSeed, ageTicks, progress,
                        center, boundedBend);
            default:
                return null;
        }
    }

    /**
     * Converts velocity into a small horizontal bend vector pointing opposite to the motion.
     */
    public static Vector3d bendForVelocity(Vector3d velocity) {
        // A null or non-finite velocity gives no bend.
        if (!isFinite(velocity)) {
            return Vector3d.field_186680_a;
        }
        Vector3d horizontal = new Vector3d(velocity.field_72450_a, 0.0D, velocity.field_72449_c);
        double speed = horizontal.func_72433_c();
        // Horizontal speeds at or below the dead zone give no bend, so a nearly still source
        // leaves the column straight.
        if (!Double.isFinite(speed) || speed <= BEND_SPEED_DEAD_ZONE) {
            return Vector3d.field_186680_a;
        }
        // Points the bend against the motion and caps its length. Velocity (0.3, -1, 0.4) has
        // horizontal speed 0.5 and yields (-0.3, 0, -0.4); velocity (0, 0, 2) yields (0, 0,
        // -0.65).
        return capHorizontal(horizontal.func_186678_a(-INERTIAL_BEND_STRENGTH),
                MAX_INERTIAL_BEND);
    }

    /**
     * Horizontal centerline offset at a normalized height: zero at the root, growing toward the
     * top to the layer's share of the bend.
     */
    public static Vector3d centerlineOffset(Layer layer, double normalizedHeight,
            Vector3d topBend) {
        // Invalid input gives a straight centerline instead of null, so callers can add the result
        // without checking it.
        if (layer == null || !Double.isFinite(normalizedHeight) || !isFinite(topBend)) {
            return Vector3d.field_186680_a;
        }
        double t = MathHelper.func_151237_a(normalizedHeight, 0.0D, 1.0D);
        // t*t*(2 - t) is 0 and flat at the root, 0.375 at mid-height and 1 at the top, so the
        // lower column barely leans.
        double heightWeight = t * t * (2.0D - t);
        // The bend is capped again here because this method is public. A CORE point at the top
        // with bend (0.65, 0, 0) is offset by 0.65 * 0.72 = 0.468.
        return capHorizontal(new Vector3d(topBend.field_72450_a, 0.0D,
                topBend.field_72449_c), MAX_INERTIAL_BEND).func_186678_a(heightWeight
                        * INERTIAL_BEND_STRENGTH * bendMultiplier(layer));
    }

    /** Flame wall radius at a normalized height, widening toward the top. */
    public static double wallRadius(double normalizedHeight) {
        // Height is eased by t^1.28 and then smoothstep; the crown term adds up to 0.24, only
        // above t = 0.88. The radius is 0.34 at t = 0, about 0.34 + 6.12 * 0.369 = 2.60 at t =
        // 0.5, and exactly 6.70 at t = 1.
        double t = MathHelper.func_151237_a(normalizedHeight, 0.0D, 1.0D);
        double eased = smoothstep(Math.pow(t, 1.28D));
        double crown = 0.24D * smoothstep(MathHelper.func_151237_a(
                (t - 0.88D) / 0.12D, 0.0D, 1.0D));
        return MathHelper.func_151237_a(0.34D + 6.12D * eased + crown, 0.30D,
                MAX_SPAWN_RADIUS);
    }

    /**
     * Integer hash with no state: the same four inputs always give the same value in -1..1, so a
     * particle's shape is stable across calls. Products overflow and wrap as Java int arithmetic
     * defines. The salt separates independent draws for the same particle.
     */
    public static double deterministicNoise(int visualSeed, int layer, int ordinal, int salt) {
        int mixed = visualSeed * 0x632BE5AB;
        mixed ^= layer * 0x9E3779B9;
        mixed ^= ordinal * 0x85157AF5;
        mixed ^= salt * 0x58F38DED;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        // Clearing the sign bit and dividing by Integer.MAX_VALUE gives 0..1, which is then mapped
        // to -1..1.
        return ((mixed & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE) * 2.0D - 1.0D;
    }

    private static Sample ribbonSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // Ordinals are split into lanes of equal length, and any remainder folds into the last
        // lane. With count 50 there are 6 lanes of 8, and ordinals 48 and 49 join lane 5 as steps
        // 0 and 1.
        int lanes = ribbonLaneCount(count);
        int samplesPerLane = Math.max(1, count / lanes);
        int lane = Math.min(lanes - 1, ordinal / samplesPerLane);
        int step = ordinal % samplesPerLane;
        // The phase grows by 0.015 per tick, so each lane's points scroll up and wrap back to the
        // root about every 67 ticks. The lane offset and noise keep the lanes out of step.
        double verticalPhase = positiveFraction(age * 0.015D + lane * 0.173D
                + deterministicNoise(seed, 0, lane, 2) * 0.11D);
        // Steps are spaced evenly along the lane, then scaled by progress so no point sits above
        // the formed height.
        double localT = positiveFraction((double) step / samplesPerLane + verticalPhase)
                * progress;
        // Neighbouring points at plus or minus delta give the helix tangent by central difference.
        // Both are kept inside 0..progress, and delta never falls below 0.0025, so the difference
        // cannot vanish.
        double delta = Math.max(0.0025D, progress / (samplesPerLane * 2.25D));
        Vector3d point = ribbonPoint(anchor, localT, lane, lanes, seed, age, bend);
        Vector3d before = ribbonPoint(anchor, Math.max(0.0D, localT - delta), lane, lanes, seed,
                age, bend);
        Vector3d after = ribbonPoint(anchor, Math.min(progress, localT + delta), lane, lanes,
                seed, age, bend);
        Vector3d tangent = safeNormalize(after.func_178788_d(before), new Vector3d(0.0D, 1.0D,
                0.0D));
        Vector3d localCenter = localCenter(anchor, localT, Layer.RIBBON, bend);
        Vector3d radial = safeHorizontalRadial(localCenter, point);
        double speed = 0.145D + 0.028D * normalizedNoise(seed, 0, lane, 7);
        // Motion follows the helix, adds a lift that grows with height, and pulls slightly toward
        // the centerline.
        Vector3d motion = tangent.func_186678_a(speed).func_72441_c(0.0D, 0.045D + localT * 0.025D,
                0.0D).func_178788_d(radial.func_186678_a(0.012D));
        float scale = (float) (1.55D + 0.50D * normalizedNoise(seed, 0, ordinal, 11));
        double angularVelocity = RIBBON_ROTATION_SPEED + lane * 0.018D;
        double verticalVelocity = 0.025D + 0.035D * (1.0D - localT);
        double turbulence = 0.035D + 0.025D * normalizedNoise(seed, 0, ordinal, 29);
        return boundedSample(anchor, point, motion, scale, progress, MAX_SPAWN_RADIUS, localCenter,
                angularVelocity, verticalVelocity, -0.004D, turbulence);
    }

    private static Vector3d ribbonPoint(Vector3d anchor, double t, int lane, int lanes, int seed,
            long age, Vector3d bend) {
        // The same per-lane noise sets the lane's start angle and its wobble, and with salt 23 its
        // radius factor, so each lane forms one continuous strand.
        double laneNoise = deterministicNoise(seed, 0, lane, 17);
        double lanePhase = (Math.PI * 2.0D * lane) / Math.max(1, lanes) + laneNoise * 0.31D;
        double time = age;
        // The angle is the lane start, plus spin over time, plus about 4.6 turns over the full
        // height, plus a wobble of up to 0.30 rad that fades out at the top.
        double angle = lanePhase + time * (RIBBON_ROTATION_SPEED + lane * 0.018D)
                + (Math.PI * 2.0D * t) * (4.6D + lane * 0.13D)
                + 0.30D * (1.0D - t) * Math.sin(time * 0.080D + (Math.PI * 2.0D * t) * 1.35D
                        + lanePhase + laneNoise * Math.PI);
        double radialFactor = 0.72D + 0.26D * normalizedNoise(seed, 0, lane, 23);
        double modulation = 1.0D + 0.040D * Math.sin(21.362830044410593D * t + lanePhase
                + time * 0.070D) + 0.025D * Math.sin(45.867252742410976D * t + laneNoise * 4.0D);
        // The radius follows wallRadius, scaled by a per-lane factor of 0.72 to 0.98 and a small
        // ripple, and is kept between 0.42 and 6.7.
        double radius = MathHelper.func_151237_a(wallRadius(t) * radialFactor * modulation,
                0.42D, MAX_SPAWN_RADIUS);
        Vector3d localCenter = localCenter(anchor, t, Layer.RIBBON, bend);
        // Shrinks the radius by however far the centerline has drifted, so the bent helix still
        // fits within MAX_SPAWN_RADIUS of the anchor.
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_SPAWN_RADIUS);
        return localCenter.func_72441_c(Math.cos(angle) * radius, t * 15.0D,
                Math.sin(angle) * radius);
    }

    private static Sample coreSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // Each ordinal gets its own height phase, which scrolls upward by 0.019 to 0.025 per tick
        // and spreads core points over the formed height.
        double phase = positiveFraction(ordinal * 0.618033988750D + age * (0.019D
                + normalizedNoise(seed, 1, ordinal, 3) * 0.006D));
        double t = phase * progress;
        double u = normalizedNoise(seed, 1, ordinal, 5);
        // Even ordinals fill the inside of the column at 0.06 to 0.44 of the wall radius; odd ones
        // form an outer shell at 0.30 to 0.90.
        boolean inner = (ordinal & 1) == 0;
        double factor = inner ? 0.06D + 0.38D * Math.pow(u, 1.20D)
                : 0.30D + 0.60D * Math.sqrt(u);
        // Golden-angle steps between ordinals spread points evenly around the axis. Per-ordinal
        // spin noise and a small sine jitter keep them from moving in lockstep.
        double angle = ordinal * GOLDEN_ANGLE + seed * 0.00013D
                + age * (CORE_ROTATION_SPEED + 0.085D * normalizedNoise(seed, 1, ordinal, 9))
                + 0.16D * Math.sin(age * 0.055D + ordinal * 1.37D);
        // Capped at 0.92 of MAX_SPAWN_RADIUS, which is 6.164.
        double radius = MathHelper.func_151237_a(wallRadius(t) * factor, 0.06D,
                MAX_SPAWN_RADIUS * 0.92D);
        Vector3d localCenter = localCenter(anchor, t, Layer.CORE, bend);
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_SPAWN_RADIUS);
        Vector3d point = localCenter.func_72441_c(Math.cos(angle) * radius, t * 15.0D,
                Math.sin(angle) * radius);
        Vector3d tangent = new Vector3d(-Math.sin(angle), 0.0D, Math.cos(angle));
        Vector3d radial = safeHorizontalRadial(localCenter, point);
        Vector3d axial = centerlineDirection(anchor, t, Layer.CORE, bend);
        // Motion is a swirl plus a climb along the bent centerline that is strongest near the
        // root, minus an inward pull that is stronger for inner points.
        Vector3d motion = tangent.func_186678_a(0.085D + 0.055D * u)
                .func_178787_e(axial.func_186678_a(0.075D + 0.060D * (1.0D - t)))
                .func_178788_d(radial.func_186678_a(inner ? 0.018D : 0.008D));
        float scale = (float) (1.25D + 0.50D * normalizedNoise(seed, 1, ordinal, 13));
        double angularVelocity = CORE_ROTATION_SPEED + 0.085D * normalizedNoise(seed, 1, ordinal, 9);
        double verticalVelocity = 0.022D + 0.038D * (1.0D - t);
        return boundedSample(anchor, point, motion, scale, progress, MAX_SPAWN_RADIUS, localCenter,
                angularVelocity, verticalVelocity, inner ? -0.005D : -0.002D, 0.030D);
    }

    private static Sample ribSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // Splits ordinals into horizontal rings: 30 gives 5 rings of 6 and 20 gives 4 of 5, with
        // any remainder joining the last ring.
        int bands = ribBandCount(count);
        int pointsPerBand = Math.max(1, count / bands);
        int band = Math.min(bands - 1, ordinal / pointsPerBand);
        int pointIndex = ordinal % pointsPerBand;
        double bandNoise = deterministicNoise(seed, 2, band, 5);
        // Ring centers sit at (band + 0.48) / bands of the formed height, shifted by up to plus or
        // minus 0.12 / bands of noise. With 5 bands at full formation and no noise, band 2 sits at
        // y = 2.48 / 5 * 15 = 7.44.
        double baseT = progress * (band + 0.48D + bandNoise * 0.12D) / bands;
        // Points are evenly spaced around their ring, and each ring turns slightly faster than the
        // one below.
        double angle = (Math.PI * 2.0D * pointIndex) / pointsPerBand
                + age * (RIB_ROTATION_SPEED + band * 0.026D)
                + band * 0.283D + bandNoise;
        double yWarp = 0.18D * Math.sin(angle * 2.0D + bandNoise * Math.PI + age * 0.060D);
        // A wobble of plus or minus 0.18 tilts the ring, and the clamp keeps it between just above
        // the root and the formed height. t is then recomputed from y, so the radius and bend
        // match the warped height.
        double y = MathHelper.func_151237_a(baseT * 15.0D + yWarp, 0.03D, progress * 15.0D);
        double t = y / 15.0D;
        double radius = MathHelper.func_151237_a(wallRadius(t)
                * (0.84D + 0.13D * normalizedNoise(seed, 2, band, 17)), 0.48D,
                MAX_SPAWN_RADIUS);
        Vector3d localCenter = localCenter(anchor, t, Layer.RIB, bend);
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_SPAWN_RADIUS);
        Vector3d point = localCenter.func_72441_c(Math.cos(angle) * radius, y,
                Math.sin(angle) * radius);
        // The horizontal tangent is tilted along the centerline before normalising, so rib motion
        // is mostly circular with a slight climb.
        Vector3d tangent = new Vector3d(-Math.sin(angle), 0.0D, Math.cos(angle))
                .func_178787_e(centerlineDirection(anchor, t, Layer.RIB, bend).func_186678_a(0.120D));
        Vector3d motion = safeNormalize(tangent, new Vector3d(0.0D, 1.0D, 0.0D))
                .func_186678_a(0.125D)
                .func_178787_e(centerlineDirection(anchor, t, Layer.RIB, bend).func_186678_a(0.035D));
        float scale = (float) (1.10D + 0.35D * normalizedNoise(seed, 2, ordinal, 19));
        double angularVelocity = RIB_ROTATION_SPEED + band * 0.026D;
        return boundedSample(anchor, point, motion, scale, progress, MAX_SPAWN_RADIUS, localCenter,
                angularVelocity, 0.012D, -0.0015D, 0.025D);
    }

    private static Sample eddySample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // count/4 groups, clamped to 1..3: 12 gives 3 groups of 4, 8 gives 2 of 4, and anything
        // below 8 gives one group holding every point.
        int groups = Math.max(1, Math.min(3, count / 4));
        int pointsPerGroup = Math.max(1, count / groups);
        int group = Math.min(groups - 1, ordinal / pointsPerGroup);
        int point = ordinal % pointsPerGroup;
        // Group heights are spread between 0.18 and 0.84 of the formed height; three groups at
        // full formation sit at t = 0.29, 0.51 and 0.73.
        double t = progress * (0.18D + 0.66D * (group + 0.5D) / groups);
        // Each eddy center circles the axis slowly, with group 1 closer in at 0.46 of the wall
        // radius and the others at 0.78. Its points loop around that center the opposite way.
        double anchorAngle = age * EDDY_ANCHOR_ROTATION_SPEED + group * GOLDEN_ANGLE
                + deterministicNoise(seed, 3, group, 2);
        double anchorRadius = wallRadius(t) * (group == 1 ? 0.46D : 0.78D);
        double curl = age * (EDDY_COUNTER_ROTATION_SPEED - group * 0.055D)
                + (Math.PI * 2.0D * point) / pointsPerGroup;
        double loopRadius = 0.34D + 0.36D * normalizedNoise(seed, 3, group, 7);
        // The loop bobs by plus or minus 0.30 as it turns and is clamped to the formed height.
        double y = t * 15.0D + Math.sin(curl * 1.5D) * 0.30D;
        y = MathHelper.func_151237_a(y, 0.03D, progress * 15.0D);
        Vector3d localCenter = localCenter(anchor, t, Layer.EDDY, bend);
        // orbitCenter keeps the anchor's height because centerline offsets are horizontal; y is
        // added only to the point.
        Vector3d orbitCenter = localCenter.func_72441_c(Math.cos(anchorAngle) * anchorRadius,
                0.0D, Math.sin(anchorAngle) * anchorRadius);
        // The envelope is reserved around the eddy's own center, so the loop shrinks when that
        // center already lies far out.
        loopRadius = reserveBendEnvelope(anchor, orbitCenter, loopRadius, MAX_SPAWN_RADIUS);
        Vector3d pointPosition = orbitCenter.func_72441_c(Math.cos(curl) * loopRadius, y,
                Math.sin(curl) * loopRadius);
        Vector3d axial = centerlineDirection(anchor, t, Layer.EDDY, bend);
        Vector3d motion = new Vector3d(Math.sin(curl) * 0.105D, 0.0D, -Math.cos(curl) * 0.105D)
                .func_178787_e(axial.func_186678_a(0.060D + 0.025D * Math.cos(curl)));
        float scale = (float) (1.00D + 0.35D * normalizedNoise(seed, 3, ordinal, 13));
        double angularVelocity = EDDY_COUNTER_ROTATION_SPEED - group * 0.055D;
        // Unlike the other layers, the eddy center rather than the centerline is stored as the
        // orbit center.
        return boundedSample(anchor, pointPosition, motion, scale, progress, MAX_SPAWN_RADIUS,
                orbitCenter, angularVelocity, 0.014D, 0.0D, 0.030D);
    }

    private static Sample baseSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // The square root of ordinal/(count - 1) spreads points evenly over the disc area. With 18
        // points, ordinal 0 sits at the 0.10 hub, ordinal 4 at 0.485 of the span, and ordinal 17
        // at the rim.
        double fill = filledDiscFraction(ordinal, count);
        // The disc opens from 0.35 of BOTTOM_DISC_RADIUS (1.155) toward the full 3.3 as formation
        // completes.
        double formationRadius = BOTTOM_DISC_RADIUS * (0.35D + 0.65D * smoothstep(progress));
        double radius = 0.10D + (formationRadius - 0.10D) * fill
                * (0.93D + 0.07D * normalizedNoise(seed, 4, ordinal, 5));
        double angle = ordinal * GOLDEN_ANGLE + age * BOTTOM_DISC_ROTATION_SPEED
                + deterministicNoise(seed, 4, ordinal, 3) * 0.12D;
        double y = 0.04D + 0.08D * normalizedNoise(seed, 4, ordinal, 7);
        // Keeps the disc no higher than the formed column while the column is still very short.
        y = Math.min(y, progress * 15.0D);
        double t = y / 15.0D;
        Vector3d localCenter = localCenter(anchor, t, Layer.BASE, bend);
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_ACCENT_RADIUS);
        Vector3d point = localCenter.func_72441_c(Math.cos(angle) * radius, y,
                Math.sin(angle) * radius);
        // Fast tangential spin with a slight lift and an inward pull of 0.02.
        Vector3d motion = new Vector3d(-Math.sin(angle) * 0.170D, 0.025D, Math.cos(angle) * 0.170D)
                .func_72441_c(-Math.cos(angle) * 0.020D, 0.0D, -Math.sin(angle) * 0.020D);
        float scale = (float) (1.35D + 0.55D * normalizedNoise(seed, 4, ordinal, 17));
        return boundedSample(anchor, point, motion, scale, progress, MAX_ACCENT_RADIUS,
                localCenter, BOTTOM_DISC_ROTATION_SPEED, 0.0D, 0.0D, 0.012D);
    }

    private static Sample crownSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // The top disc appears only once the column is at least 0.32 formed; below that this layer
        // yields null for every ordinal.
        if (progress < 0.32D) {
            return null;
        }
        double fill = filledDiscFraction(ordinal, count);
        double t = progress;
        double angle = ordinal * GOLDEN_ANGLE + age * TOP_DISC_ROTATION_SPEED
                + deterministicNoise(seed, 5, ordinal, 5) * 0.12D;
        boolean outward = (ordinal & 1) == 0;
        // At full formation 1.25 * 6.7 = 8.375 exceeds TOP_DISC_RADIUS, so the disc radius is
        // 8.25.
        double discRadius = Math.min(TOP_DISC_RADIUS, wallRadius(t) * 1.25D);
        double radius = 0.10D + (discRadius - 0.10D) * fill
                * (0.93D + 0.07D * normalizedNoise(seed, 5, ordinal, 7));
        // Sits at the formed top with a shimmer of plus or minus 0.035, within the 0.22 that
        // boundedSample allows above the top.
        double y = progress * 15.0D + 0.035D * Math.sin(age * 0.090D + ordinal * 0.8D);
        Vector3d localCenter = localCenter(anchor, t, Layer.CROWN, bend);
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_CROWN_RADIUS);
        Vector3d point = localCenter.func_72441_c(Math.cos(angle) * radius, y,
                Math.sin(angle) * radius);
        // Even ordinals drift outward at 0.075 and climb faster; odd ones drift inward at 0.055.
        double radial = outward ? 0.075D : -0.055D;
        Vector3d axial = centerlineDirection(anchor, t, Layer.CROWN, bend);
        // The tangent (sin, 0, -cos) points the way the angle decreases, matching the negative
        // TOP_DISC_ROTATION_SPEED.
        Vector3d motion = new Vector3d(Math.sin(angle) * 0.130D, 0.0D, -Math.cos(angle) * 0.130D)
                .func_178787_e(axial.func_186678_a(0.105D + (outward ? 0.055D : 0.025D)))
                .func_72441_c(Math.cos(angle) * radial, 0.0D, Math.sin(angle) * radial);
        float scale = (float) (1.45D + 0.80D * normalizedNoise(seed, 5, ordinal, 11));
        return boundedSample(anchor, point, motion, scale, progress, MAX_CROWN_RADIUS,
                localCenter, TOP_DISC_ROTATION_SPEED, 0.0D, 0.0D, 0.010D);
    }

    private static Sample wispSample(int ordinal, int count, int seed, long age, double progress,
            Vector3d anchor, Vector3d bend) {
        // Heights run from 0.16 to 0.94 of the formed height and scroll up by 0.017 per tick.
        double t = progress * (0.16D + 0.78D * positiveFraction(ordinal * 0.754877666D
                + age * 0.017D));
        double angle = ordinal * GOLDEN_ANGLE + age * WISP_ROTATION_SPEED
                + deterministicNoise(seed, 6, ordinal, 2) * 0.44D;
        // Hugs the wall at 0.88 to 0.96 of its radius, capped at MAX_ACCENT_RADIUS.
        double radius = Math.min(MAX_ACCENT_RADIUS, wallRadius(t)
                * (0.88D + 0.08D * normalizedNoise(seed, 6, ordinal, 5)));
        Vector3d localCenter = localCenter(anchor, t, Layer.WISP, bend);
        radius = reserveBendEnvelope(anchor, localCenter, radius, MAX_ACCENT_RADIUS);
        Vector3d point = localCenter.func_72441_c(Math.cos(angle) * radius, t * 15.0D,
                Math.sin(angle) * radius);
        Vector3d axial = centerlineDirection(anchor, t, Layer.WISP, bend);
        // Motion is a swirl, a strong climb along the centerline and a small outward push.
        Vector3d motion = new Vector3d(-Math.sin(angle) * 0.095D, 0.0D, Math.cos(angle) * 0.095D)
                .func_178787_e(axial.func_186678_a(0.115D))
                .func_72441_c(Math.cos(angle) * 0.045D, 0.0D, Math.sin(angle) * 0.045D);
        float scale = (float) (1.15D + 0.60D * normalizedNoise(seed, 6, ordinal, 7));
        return boundedSample(anchor, point, motion, scale, progress, MAX_ACCENT_RADIUS,
                localCenter, WISP_ROTATION_SPEED, 0.040D, 0.003D, 0.045D);
    }

    /**
     * The offset is horizontal, so the result keeps the anchor's height; callers add the layer
     * height themselves.
     */
    private static Vector3d localCenter(Vector3d anchor, double t, Layer layer, Vector3d bend) {
        return anchor.func_178787_e(centerlineOffset(layer, t, bend));
    }

    private static Vector3d centerlineDirection(Vector3d anchor, double t, Layer layer,
            Vector3d bend) {
        // Central difference over plus or minus 0.01 of t, clipped at 0 and 1, including the
        // 15-unit rise. The rise is 0.3 across a full step, far more than the bend offset changes,
        // so the result leans only slightly off vertical.
        double delta = 0.010D;
        double beforeT = Math.max(0.0D, t - delta);
        double afterT = Math.min(1.0D, t + delta);
        Vector3d before = localCenter(anchor, beforeT, layer, bend)
                .func_72441_c(0.0D, beforeT * 15.0D, 0.0D);
        Vector3d after = localCenter(anchor, afterT, layer, bend)
                .func_72441_c(0.0D, afterT * 15.0D, 0.0D);
        return safeNormalize(after.func_178788_d(before), new Vector3d(0.0D, 1.0D, 0.0D));
    }

    private static double reserveBendEnvelope(Vector3d base, Vector3d localCenter,
            double requestedRadius, double envelope) {
        // Available room is the envelope minus how far the centerline has already drifted from the
        // base, but never below 0.05. With envelope 6.7 and a drift of 0.5, a requested 6.5
        // becomes 6.2. Requests below 0.05 are raised to 0.05.
        double dx = localCenter.field_72450_a - base.field_72450_a;
        double dz = localCenter.field_72449_c - base.field_72449_c;
        double centerlineDistance = Math.sqrt(dx * dx + dz * dz);
        double available = Math.max(0.05D, envelope - centerlineDistance);
        return MathHelper.func_151237_a(requestedRadius, 0.05D, available);
    }

    /**
     * The share of the top bend each layer follows: the base barely moves (0.10), while the crown
     * takes all of it.
     */
    private static double bendMultiplier(Layer layer) {
        switch (layer) {
            case RIBBON:
                return 0.82D;
            case CORE:
                return 0.72D;
            case RIB:
                return 0.94D;
            case EDDY:
                return 0.88D;
            case BASE:
                return 0.10D;
            case CROWN:
                return 1.00D;
            case WISP:
                return 0.98D;
            default:
                return 0.0D;
        }
    }

    private static Sample boundedSample(Vector3d anchor, Vector3d point, Vector3d motion,
            float scale, double progress, double maximumRadius, Vector3d orbitCenter,
            double angularVelocity, double verticalVelocity, double radialDrift,
            double turbulence) {
        // Any non-finite value or a negative turbulence drops the particle rather than clamping
        // it.
        if (!isFinite(point) || !isFinite(motion) || !Float.isFinite(scale)
                || !isFinite(orbitCenter) || !Double.isFinite(angularVelocity)
                || !Double.isFinite(verticalVelocity) || !Double.isFinite(radialDrift)
                || !Double.isFinite(turbulence) || turbulence < 0.0D) {
            return null;
        }
        // First pulls the point radially toward the anchor so it lies within maximumRadius
        // horizontally, keeping its height.
        double dx = point.field_72450_a - anchor.field_72450_a;
        double dz = point.field_72449_c - anchor.field_72449_c;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > maximumRadius && horizontal > 0.0D) {
            double shrink = maximumRadius / horizontal;
            point = new Vector3d(anchor.field_72450_a + dx * shrink, point.field_72448_b,
                    anchor.field_72449_c + dz * shrink);
        }
        // Height is then kept between the anchor and the formed top plus MAX_VERTICAL_OVERSHOOT;
        // at progress 0.5 with anchor y 64 that is 64 to 71.72.
        double maximumY = anchor.field_72448_b + progress * 15.0D + MAX_VERTICAL_OVERSHOOT;
        point = new Vector3d(point.field_72450_a, MathHelper.func_151237_a(point.field_72448_b,
                anchor.field_72448_b, maximumY), point.field_72449_c);
        // Next, the distance from the orbit center is limited by the same envelope rule used
        // during sampling, measured from that center's drift.
        double orbitDx = point.field_72450_a - orbitCenter.field_72450_a;
        double orbitDz = point.field_72449_c - orbitCenter.field_72449_c;
        double orbitRadius = Math.sqrt(orbitDx * orbitDx + orbitDz * orbitDz);
        double allowedOrbitRadius = reserveBendEnvelope(anchor, orbitCenter,
                Math.max(0.05D, orbitRadius), maximumRadius);
        if (orbitRadius > allowedOrbitRadius && orbitRadius > 0.0D) {
            double shrink = allowedOrbitRadius / orbitRadius;
            orbitDx *= shrink;
            orbitDz *= shrink;
            orbitRadius = allowedOrbitRadius;
            point = new Vector3d(orbitCenter.field_72450_a + orbitDx, point.field_72448_b,
                    orbitCenter.field_72449_c + orbitDz);
        }
        // A radius below 0.05 is widened to 0.05 in the same direction; a point exactly on the
        // center gives atan2(0, 0) = 0 and moves to +x.
        if (orbitRadius < 0.05D) {
            double fallbackAngle = Math.atan2(orbitDz, orbitDx);
            orbitRadius = 0.05D;
            orbitDx = Math.cos(fallbackAngle) * orbitRadius;
            orbitDz = Math.sin(fallbackAngle) * orbitRadius;
            point = new Vector3d(orbitCenter.field_72450_a + orbitDx, point.field_72448_b,
                    orbitCenter.field_72449_c + orbitDz);
        }
        // orbitAngle and orbitRadius are taken from the final point, so orbitCenter plus that
        // radius at that angle reproduces its horizontal position.
        double orbitAngle = Math.atan2(orbitDz, orbitDx);
        // Motion is capped at length 0.28. The scalars are then clamped: scale 0.8 to 2.4, spin
        // plus or minus 1.25, rise -0.08 to 0.12, drift plus or minus 0.02, turbulence 0 to 0.12.
        motion = capMotion(motion, 0.28D);
        return new Sample(point, motion, MathHelper.func_76131_a(scale, 0.80F, 2.40F),
                orbitCenter, orbitRadius, orbitAngle,
                MathHelper.func_151237_a(angularVelocity, -1.25D, 1.25D),
                MathHelper.func_151237_a(verticalVelocity, -0.080D, 0.120D),
                MathHelper.func_151237_a(radialDrift, -0.020D, 0.020D),
                MathHelper.func_151237_a(turbulence, 0.0D, 0.12D));
    }

    /**
     * Scales motion down to the cap while keeping its direction: (0.3, 0, 0.4) with cap 0.28
     * becomes (0.168, 0, 0.224). A non-finite length gives zero motion.
     */
    private static Vector3d capMotion(Vector3d motion, double cap) {
        double lengthSquared = motion.func_189985_c();
        if (!Double.isFinite(lengthSquared)) {
            return Vector3d.field_186680_a;
        }
        if (lengthSquared <= cap * cap) {
            return motion;
        }
        return motion.func_186678_a(cap / Math.sqrt(lengthSquared));
    }

    /**
     * Always drops the vertical part; a non-finite value or a non-positive cap gives the zero
     * vector.
     */
    private static Vector3d capHorizontal(Vector3d value, double cap) {
        if (!isFinite(value) || !Double.isFinite(cap) || cap <= 0.0D) {
            return Vector3d.field_186680_a;
        }
        double horizontalSquared = value.field_72450_a * value.field_72450_a
                + value.field_72449_c * value.field_72449_c;
        if (!Double.isFinite(horizontalSquared)) {
            return Vector3d.field_186680_a;
        }
        if (horizontalSquared <= cap * cap) {
            return new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
        }
        double scale = cap / Math.sqrt(horizontalSquared);
        return new Vector3d(value.field_72450_a * scale, 0.0D, value.field_72449_c * scale);
    }

    /**
     * A point directly above or on the center has no horizontal direction, so +x is used.
     */
    private static Vector3d safeHorizontalRadial(Vector3d center, Vector3d point) {
        return safeNormalize(new Vector3d(point.field_72450_a - center.field_72450_a, 0.0D,
                point.field_72449_c - center.field_72449_c), new Vector3d(1.0D, 0.0D, 0.0D));
    }

    /**
     * A vector with squared length below 1e-10, or a non-finite length, returns the fallback
     * rather than dividing by nearly zero.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        double lengthSquared = value.func_189985_c();
        if (!Double.isFinite(lengthSquared) || lengthSquared < 0.0000000001D) {
            return fallback;
        }
        return value.func_186678_a(1.0D / Math.sqrt(lengthSquared));
    }

    /**
     * For the table's ribbon counts these lanes divide evenly: 84/7 = 12, 60/6 = 10, 48/6 = 8,
     * 40/5 = 8, 32/4 = 8, 24/4 = 6, 18/3 = 6 and 14/2 = 7 points per lane.
     */
    private static int ribbonLaneCount(int count) {
        if (count >= 84) return 7;
        if (count >= 60) return 6;
        if (count >= 48) return 6;
        if (count >= 40) return 5;
        if (count >= 32) return 4;
        if (count >= 24) return 4;
        if (count >= 18) return 3;
        if (count >= 14) return 2;
        return 1;
    }

    /**
     * For the table's rib counts: 30/5 = 6, 20/4 = 5, 14/2 = 7, 10/2 = 5 and 6/2 = 3, while 5, 3
     * and 2 fall into one band.
     */
    private static int ribBandCount(int count) {
        if (count >= 30) return 5;
        if (count >= 20) return 4;
        if (count >= 10) return 2;
        if (count >= 6) return 2;
        return 1;
    }

    /**
     * A single point sits at a fixed 0.35 of the span instead of dividing by zero.
     */
    private static double filledDiscFraction(int ordinal, int count) {
        if (count <= 1) {
            return 0.35D;
        }
        return Math.sqrt(MathHelper.func_151237_a((double) ordinal / (count - 1), 0.0D, 1.0D));
    }

    /**
     * Computes 3x² − 2x³ on the clamped input, which is flat at 0 and at 1.
     */
    private static double smoothstep(double value) {
        double bounded = MathHelper.func_151237_a(value, 0.0D, 1.0D);
        return bounded * bounded * (3.0D - 2.0D * bounded);
    }

    /**
     * Maps -1..1 to 0..1 for use as a blend weight.
     */
    private static double normalizedNoise(int seed, int layer, int ordinal, int salt) {
        return deterministicNoise(seed, layer, ordinal, salt) * 0.5D + 0.5D;
    }

    /**
     * Fractional part in 0..1 even for negatives: -0.25 gives 0.75.
     */
    private static double positiveFraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean isFinite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }
}
