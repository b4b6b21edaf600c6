/*
 * Computes seed-driven geometry for a layered visual of primary roots, interior arch roots,
 * central weave roots, canopy and enemy branches, secondary branches, short twigs, leaf clusters,
 * blossoms, pollen smoke and falling petals. Every position, thickness and reveal value is a pure
 * function of seed, index, progress and maximum radius, built on the random01 hash, so every
 * caller gets the same answer. Children are placed at a point evaluated on their parent, and their
 * reveal thresholds invert the parent's delayed smoothstep reveal, so a child starts only once its
 * parent has grown to its origin. Curved families are knot arrays evaluated by a monotone C1
 * Hermite interpolator; CurveSet caches them for one seed and radius, and every overload taking a
 * CurveSet requires that exact pair. A static initializer builds the leaf-family tables at class
 * load, and the LOD helpers keep an element only when its whole parent chain is kept.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Owns the reproducible geometry used by Deep Forest Emergence's visuals.
 *
 * <p>The packet can be rendered during a continuous reveal. Every branch has a
 * deterministic origin, parent, and visibility threshold, so enabling one child
 * can never make its parent vanish from an adjacent frame.</p>
 */
public final strictfp class DeepForestEmergenceGeometry {
    private DeepForestEmergenceGeometry() {
        // Static geometry only.
    }

    // One authoritative schedule owns the thick structural segments of the packet.
    public static final int PRIMARY_ROOT_COUNT = 18;
    public static final int MAX_PRIMARY_SEGMENTS = 24;
    /**
     * Each interior root is built from 17 knots, which gives 16 Hermite segments. With
     * seed-rotated role slots, the twelve roots split into two massive, four medium and six thin,
     * and four of them use the close start.
     */
    public static final int INTERIOR_ROOT_COUNT = 12;
    public static final int INTERIOR_ROOT_CONTROL_KNOT_COUNT = 17;
    public static final int MAX_INTERIOR_ROOT_SEGMENTS = 28;
    /**
     * A close-start root adds a random span of up to 0.06 to this value in interiorRootProfile, so
     * it starts between 0.12 and 0.18 of the maximum radius. interiorRootControlKnots also clamps
     * every knot's radial fraction at no less than 0.12.
     */
    public static final double INTERIOR_ROOT_MIN_RADIUS_FRACTION = 0.12D;
    public static final double INTERIOR_ROOT_CLOSE_START_MAX_RADIUS_FRACTION = 0.18D;
    /**
     * A regular root adds up to 0.08 to this value, so it starts between 0.20 and 0.28 of the
     * radius, clear of the close-start band.
     */
    public static final double INTERIOR_ROOT_REGULAR_MIN_RADIUS_FRACTION = 0.20D;
    /**
     * End fractions are drawn as 0.57 plus up to 0.13, so they stay below this value. The radial
     * curl in the knots can still push a knot up to the 0.72 clamp.
     */
    public static final double INTERIOR_ROOT_MAX_RADIUS_FRACTION = 0.70D;
    /**
     * interiorRoots and the weave roots share one seed but differ in structure: by
     * centralWeaveParentPrimaryIndex, weave roots 0..7 grow from primary roots 0, 5, 10, 15, 2, 7,
     * 12 and 17.
     */
    public static final int CENTRAL_WEAVE_ROOT_COUNT = 8;
    public static final int CENTRAL_WEAVE_CONTROL_KNOT_COUNT = 8;
    public static final int MAX_CENTRAL_WEAVE_SEGMENTS = 20;
    public static final int CANOPY_BRANCH_COUNT = 18;
    public static final int MAX_CANOPY_SEGMENTS = 12;
    public static final int MAX_ENEMY_BRANCHES = 8;
    public static final int MAX_ENEMY_BRANCH_SEGMENTS = 14;
    /**
     * By shortBranchUsesInterior and shortBranchUsesCanopy, the 72 twigs split into 18 on interior
     * roots (index mod 4 = 0), 18 on canopy branches and 36 on primary roots. 72 is a multiple of
     * 12, so the mod-4 and mod-3 tests agree for wrapped and unwrapped indices.
     */
    public static final int SHORT_BRANCH_COUNT = 72;
    public static final int MAX_SHORT_BRANCH_SEGMENTS = 2;
    /**
     * Branches 0-9 hang from primary roots, 10-19 from interior roots, 20-29 from weave roots and
     * 30-39 from canopy branches, as set by secondaryBranchParentType.
     */
    public static final int SECONDARY_BRANCH_COUNT = 40;
    public static final int SECONDARY_BRANCH_CONTROL_KNOT_COUNT = 7;
    /**
     * Seven knots give six legs, one per entry of the lengthFractions arrays in
     * secondaryBranchControlKnots.
     */
    public static final int MAX_SECONDARY_BRANCH_SEGMENTS =
            SECONDARY_BRANCH_CONTROL_KNOT_COUNT - 1;
    // Leaf-cluster budgets per parent family.
    public static final int PRIMARY_ROOT_LEAF_COUNT = 18;
    /**
     * leafParentIndex maps weave-leaf ordinals modulo 8, so each weave root carries two leaves.
     * leafParentProgress puts the first near progress 0.30 and the second near 0.72.
     */
    public static final int CENTRAL_WEAVE_LEAF_COUNT = 2 * CENTRAL_WEAVE_ROOT_COUNT;
    public static final int INTERIOR_ROOT_LEAF_COUNT = INTERIOR_ROOT_COUNT;
    public static final int CANOPY_BRANCH_LEAF_COUNT = CANOPY_BRANCH_COUNT;
    /**
     * Secondary-leaf ordinals 0..159 map modulo 40, so each branch gets four leaves. The integer
     * division ordinal / 40 (0..3) gives base progresses of 0.24, 0.465, 0.69 and 0.915.
     */
    public static final int LEAVES_PER_SECONDARY_BRANCH = 4;
    public static final int SECONDARY_BRANCH_LEAF_COUNT =
            LEAVES_PER_SECONDARY_BRANCH * SECONDARY_BRANCH_COUNT;
    public static final int SHORT_TWIG_LEAF_COUNT = 32;
    public static final int RETAINED_TWIG_LEAF_COUNT = 32;
    /**
     * 18 + 16 + 12 + 18 + 160 + 32 = 256 clusters, which is exactly 32 packets of eight for
     * authoredLeafParentType. The static check compares the short-twig family count with
     * SHORT_TWIG_LEAF_COUNT, which also equals 32.
     */
    public static final int LEAF_CLUSTER_COUNT = PRIMARY_ROOT_LEAF_COUNT
            + CENTRAL_WEAVE_LEAF_COUNT
            + INTERIOR_ROOT_LEAF_COUNT + CANOPY_BRANCH_LEAF_COUNT + SECONDARY_BRANCH_LEAF_COUNT
            + RETAINED_TWIG_LEAF_COUNT;
    public static final int BLOSSOM_CLUSTER_COUNT = 36;
    /**
     * Clusters 0-17 sit on short twigs and 18-35 on canopy branches (blossomUsesShortBranch).
     */
    public static final int BLOSSOM_SHORT_BRANCH_COUNT = 18;
    public static final double BLOSSOM_MIN_SCALE = 0.75D;
    public static final double BLOSSOM_MAX_SCALE = 1.15D;
    /**
     * The 192 samples form 16 packets of 12 radial slots. The packets hold 16, 32, 48, 48 and 48
     * samples for bands 0 to 4.
     */
    public static final int MAX_POLLEN_SMOKE_SAMPLES = 192;
    public static final int POLLEN_SMOKE_RADIAL_BAND_COUNT = 5;
    public static final int POLLEN_SMOKE_RADIAL_PACKET_SIZE = 12;
    public static final int POLLEN_SMOKE_VERTICAL_LAYER_COUNT = 3;
    /**
     * The central band 0 caps its half size at 3.4 instead of the 4.25 maximum
     * (pollenSmokeHalfSize).
     */
    public static final double POLLEN_SMOKE_MIN_HALF_SIZE = 2.25D;
    public static final double POLLEN_SMOKE_MAX_HALF_SIZE = 4.25D;
    public static final int MAX_FALLING_PETALS = 28;
    public static final int MAX_RENDERED_SEGMENTS = 1658;

    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * Pi times (3 minus root 5) is about 2.39996 rad. Each further ordinal within a smoke band
     * turns by this angle, so neighbouring samples never line up on one ray.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * About 0.618. Stepping (ordinal + 0.5) by this value modulo 1 spreads the radial positions
     * within a band evenly, without clumps.
     */
    private static final double GOLDEN_RATIO_CONJUGATE = (Math.sqrt(5.0D) - 1.0D) * 0.5D;
    /**
     * Band i spans these min/max fractions of the radius. Adjacent bands overlap (band 0 reaches
     * 0.18 while band 1 starts at 0.14), so the rings blend instead of leaving gaps.
     */
    private static final double[] POLLEN_SMOKE_RADIAL_MIN_FRACTIONS =
            {0.00D, 0.14D, 0.34D, 0.58D, 0.80D};
    private static final double[] POLLEN_SMOKE_RADIAL_MAX_FRACTIONS =
            {0.18D, 0.38D, 0.62D, 0.84D, 0.98D};
    /**
     * Indexed by position 0..9 inside the interior family (secondary branches 10-19). Each value
     * is an interior root index below 12.
     */
    private static final int[] SECONDARY_INTERIOR_PARENTS =
            {0, 1, 3, 4, 2, 7, 6, 5, 9, 11};
    /**
     * Indexed by position inside the weave family (branches 20-29). Each weave root 0..7 appears
     * at least once, and roots 2 and 3 appear twice, so those carry two secondary branches.
     */
    private static final int[] SECONDARY_CENTRAL_PARENTS =
            {0, 1, 3, 2, 2, 4, 6, 3, 5, 7};
    // Short-branch parent of each SHORT_TWIG leaf, indexed by its family ordinal.
    private static final int[] RETAINED_LEAF_TWIG_PARENTS = {
            18, 54, 18, 54, 13,
            22, 27, 49, 58, 63,
            9, 31, 45, 67,
            1, 3, 5, 6, 8, 10, 15, 17, 20, 25, 29, 30,
            32, 34, 37, 39, 41, 42
    };
    /**
     * Filled once by the static initializer from authoredLeafParentType. leafParentType then reads
     * it in constant time instead of re-deriving the packet rules.
     */
    private static final LeafParentType[] LEAF_PARENT_TYPES =
            new LeafParentType[LEAF_CLUSTER_COUNT];
    /**
     * A leaf's ordinal is the number of earlier leaves with the same parent family.
     * leafParentIndex and leafParentProgress turn it into a parent index and a position along that
     * parent.
     */
    private static final int[] LEAF_FAMILY_ORDINALS = new int[LEAF_CLUSTER_COUNT];

    static {
        // One running counter per family, indexed by enum ordinal. The counter's value before the
        // increment becomes the leaf's family ordinal.
        int[] familyCounts = new int[LeafParentType.values().length];
        for (int leafIndex = 0; leafIndex < LEAF_CLUSTER_COUNT; ++leafIndex) {
            LeafParentType type = authoredLeafParentType(leafIndex);
            LEAF_PARENT_TYPES[leafIndex] = type;
            LEAF_FAMILY_ORDINALS[leafIndex] = familyCounts[type.ordinal()]++;
        }
        // Checks the authored packet rules against the family budget constants. If a budget
        // constant or the tail pattern changes without the other, class initialization fails here
        // instead of leaves silently attaching to the wrong parents.
        if (familyCounts[LeafParentType.PRIMARY.ordinal()] != PRIMARY_ROOT_LEAF_COUNT
                || familyCounts[LeafParentType.CENTRAL_WEAVE.ordinal()] != CENTRAL_WEAVE_LEAF_COUNT
                || familyCounts[LeafParentType.INTERIOR.ordinal()] != INTERIOR_ROOT_LEAF_COUNT
                || familyCounts[LeafParentType.CANOPY.ordinal()] != CANOPY_BRANCH_LEAF_COUNT
                || familyCounts[LeafParentType.SECONDARY.ordinal()] != SECONDARY_BRANCH_LEAF_COUNT
                || familyCounts[LeafParentType.SHORT_TWIG.ordinal()] != SHORT_TWIG_LEAF_COUNT) {
            // An exception thrown from a static initializer surfaces as
            // ExceptionInInitializerError, so the class cannot be used at all until the schedule
            // and the budgets agree.
            throw new IllegalStateException(
                    "Deep Forest leaf-family schedule does not match its budgets.");
        }
    }

    /**
     * Assigned by primaryRootRole from a six-slot pattern. primaryRootProfileScale turns each role
     * into a thickness multiplier.
     */
    public enum PrimaryRootRole {
        THIN,
        MEDIUM,
        MASSIVE
    }

    /**
     * Same six-slot rotation as the primary roots, but here slots 2 and 4 are MEDIUM and the
     * remaining three are THIN, while for primary roots slots 2 and 4 are THIN.
     */
    public enum InteriorRootRole {
        THIN,
        MEDIUM,
        MASSIVE
    }

    /**
     * Chosen per block of ten secondary-branch indices. It decides which point, tangent and reveal
     * function the branch queries.
     */
    public enum SecondaryParentType {
        PRIMARY,
        INTERIOR,
        CENTRAL_WEAVE,
        CANOPY
    }

    /**
     * Of the 40 branches, the variant (index + seed mod 5) mod 5 gives 8 DOWNWARD, 8 SIDEWAYS and
     * 24 UPWARD. Each role has its own target direction and turn limit.
     */
    public enum SecondaryBranchRole {
        UPWARD,
        SIDEWAYS,
        DOWNWARD
    }

    /**
     * Each switch on this type in leafParentIndex, leafParentProgress, leafClusterPositionInternal
     * and leafRevealThreshold throws IllegalStateException for an unhandled constant. The LOD
     * check returns false for one.
     */
    public enum LeafParentType {
        PRIMARY,
        CENTRAL_WEAVE,
        INTERIOR,
        CANOPY,
        SECONDARY,
        SHORT_TWIG
    }

    /** Stable authored identity for one great interior arch-root. */
    public static final class InteriorRootProfile {
        private final InteriorRootRole role;
        /**
         * Both fractions scale maximumRadius. Start is 0.12..0.18 or 0.20..0.28 depending on the
         * close-start rule, and end is 0.57..0.70.
         */
        private final double startRadiusFraction;
        private final double endRadiusFraction;
        /**
         * Thicknesses at progress 0 and 1. interiorRootRadius blends them with smoothstep, so
         * thickness changes slowly near both ends.
         */
        private final double baseThickness;
        private final double tipThickness;
        /**
         * The interior-knot wave scales its positive lobes by riseAmplitude and its negative lobes
         * by dipAmplitude, so arches rise higher than they sink.
         */
        private final double riseAmplitude;
        private final double dipAmplitude;
        /**
         * curlAmplitude scales the angular wobble of the knots. curlPhase offsets the radial curl
         * (times 1.31), the angular wobble and the bark pulse. curlFrequency is drawn in
         * 1.70..3.20.
         */
        private final double curlAmplitude;
        private final double curlFrequency;
        private final double curlPhase;
        /**
         * 1 or 2 for MASSIVE roots and 2 or 3 otherwise. It sets how many half-waves the y profile
         * has, widens the sweep, and sets the bark-pulse frequency.
         */
        private final int archCount;

        /**
         * Only interiorRootProfile builds instances, so every profile comes from the seeded
         * derivation.
         */
        private InteriorRootProfile(InteriorRootRole role,
                                    double startRadiusFraction,
                                    double endRadiusFraction,
                                    double baseThickness,
                                    double tipThickness,
                                    double riseAmplitude,
                                    double dipAmplitude,
                                    double curlAmplitude,
                                    double curlFrequency,
                                    double curlPhase,
                                    int archCount) {
            this.role = role;
            this.startRadiusFraction = startRadiusFraction;
            this.endRadiusFraction = endRadiusFraction;
            this.baseThickness = baseThickness;
            this.tipThickness = tipThickness;
            this.riseAmplitude = riseAmplitude;
            this.dipAmplitude = dipAmplitude;
            this.curlAmplitude = curlAmplitude;
            this.curlFrequency = curlFrequency;
            this.curlPhase = curlPhase;
            this.archCount = archCount;
        }

        public InteriorRootRole getRole() {
            return role;
        }

        public double getStartRadiusFraction() {
            return startRadiusFraction;
        }

        public double getEndRadiusFraction() {
            return endRadiusFraction;
        }

        public double getBaseThickness() {
            return baseThickness;
        }

        public double getTipThickness() {
            return tipThickness;
        }

        public double getRiseAmplitude() {
            return riseAmplitude;
        }

        public double getDipAmplitude() {
            return dipAmplitude;
        }

        public double getCurlAmplitude() {
            return curlAmplitude;
        }

        public double getCurlFrequency() {
            return curlFrequency;
        }

        public double getCurlPhase() {
            return curlPhase;
        }

        public int getArchCount() {
            return archCount;
        }
    }

    /**
     * An immutable monotone Hermite curve over a private copy of its control
     * knots. All callers evaluate the same C1 position/tangent for a given
     * progress value.
     */
    public static final class AuthoredCurve {
        /**
         * Never exposed as an array. Callers reach knots only through getKnot, and the array
         * length fixes the segment count used for progress mapping.
         */
        private final Vector3d[] controlKnots;

        /**
         * Validation runs before the copy, so a null array, fewer than two knots, or any null or
         * non-finite knot throws IllegalArgumentException. Cloning the array means later writes
         * into the caller's array do not change this curve.
         */
        private AuthoredCurve(Vector3d[] controlKnots) {
            validateControlKnots(controlKnots);
            this.controlKnots = controlKnots.clone();
        }

        /**
         * Delegates to the shared evaluator, so a cached curve and the uncached static path return
         * the same point for the same knots and progress. The knots are validated again on each
         * call.
         */
        public Vector3d pointAt(double progress) {
            return evaluateC1Curve(controlKnots, progress);
        }

        /**
         * Derivative per unit of 0-1 progress, not per unit length. With 17 knots it is 16 times
         * the per-segment Hermite derivative.
         */
        public Vector3d tangentAt(double progress) {
            return evaluateC1CurveTangent(controlKnots, progress);
        }

        public int getKnotCount() {
            return controlKnots.length;
        }

        /**
         * Rejects indices outside 0..length-1 instead of wrapping, unlike the curve getters in
         * CurveSet.
         */
        public Vector3d getKnot(int index) {
            if (index < 0 || index >= controlKnots.length) {
                throw new IndexOutOfBoundsException(
                        "Authored curve knot " + index + " is outside 0.." + (controlKnots.length - 1));
            }
            return controlKnots[index];
        }
    }

    /**
     * Builds the interior-root, central-weave and secondary-branch curves once
     * for one seed and radius, so renderers can evaluate them without
     * rebuilding their control knots.
     */
    public static final class CurveSet {
        /**
         * Kept so validateCurveSet can refuse a set built for another seed.
         */
        private final int seed;
        /**
         * Stored exactly as passed. validateCurveSet compares its bits with the caller's radius,
         * so even a rounding difference is rejected.
         */
        private final double maximumRadius;
        private final AuthoredCurve[] interiorRoots;
        private final AuthoredCurve[] centralWeaveRoots;
        private final AuthoredCurve[] secondaryBranches;

        /**
         * Builds 12 interior, 8 weave and 40 secondary curves, 60 in all. Secondary knots are
         * derived through the uncached static parent functions, so the cached and uncached
         * secondary curves have identical knots.
         */
        private CurveSet(int seed, double maximumRadius) {
            // Double.isFinite rejects NaN and both infinities, and the second test rejects zero
            // and negative radii, before any knot is built.
            if (!Double.isFinite(maximumRadius) || maximumRadius <= 0.0D) {
                throw new IllegalArgumentException(
                        "Deep Forest curve radius must be positive and finite.");
            }
            this.seed = seed;
            this.maximumRadius = maximumRadius;
            interiorRoots = new AuthoredCurve[INTERIOR_ROOT_COUNT];
            for (int index = 0; index < interiorRoots.length; ++index) {
                interiorRoots[index] = new AuthoredCurve(
                        interiorRootControlKnots(seed, index, maximumRadius));
            }
            centralWeaveRoots = new AuthoredCurve[CENTRAL_WEAVE_ROOT_COUNT];
            for (int index = 0; index < centralWeaveRoots.length; ++index) {
                centralWeaveRoots[index] = new AuthoredCurve(
                        centralWeaveRootControlKnots(seed, index, maximumRadius));
            }
            secondaryBranches = new AuthoredCurve[SECONDARY_BRANCH_COUNT];
            for (int index = 0; index < secondaryBranches.length; ++index) {
                secondaryBranches[index] = new AuthoredCurve(
                        secondaryBranchControlKnots(seed, index, maximumRadius));
            }
        }

        public int getSeed() {
            return seed;
        }

        public double getMaximumRadius() {
            return maximumRadius;
        }

        /**
         * floorMod wraps any int, so interiorRootCurve(-1) returns root 11 and
         * interiorRootCurve(12) returns root 0, matching the wrapping of the static functions.
         */
        public AuthoredCurve interiorRootCurve(int rootIndex) {
            return interiorRoots[Math.floorMod(rootIndex, INTERIOR_ROOT_COUNT)];
        }

        public AuthoredCurve centralWeaveRootCurve(int rootIndex) {
            return centralWeaveRoots[Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT)];
        }

        public AuthoredCurve secondaryBranchCurve(int branchIndex) {
            return secondaryBranches[Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT)];
        }
    }

    /** Creates an immutable CurveSet for one visual instance. */
    public static CurveSet createCurveSet(int seed, double maximumRadius) {
        // Throws IllegalArgumentException for a non-positive or non-finite radius. The returned
        // set works only with the same seed and the bit-identical radius passed here.
        return new CurveSet(seed, maximumRadius);
    }

    /**
     * Evaluates a C1 monotone cubic through {@code controlKnots}.
     *
     * <p>Progress outside 0–1 clamps to the nearest endpoint. Endpoint and
     * interior tangents are derived from neighboring chords; extrema and flat
     * spans receive zero slope, so the evenly spaced interpolation does not
     * overshoot beyond an adjacent authored-knot extent. Each segment has C1
     * continuity across authored knots.</p>
     */
    public static Vector3d evaluateC1Curve(Vector3d[] controlKnots, double progress) {
        validateControlKnots(controlKnots);
        int segmentCount = controlKnots.length - 1;
        // Maps progress onto segment space. With 17 knots, progress 0.53 gives 0.53 × 16 = 8.48.
        double scaledProgress = clamp(progress, 0.0D, 1.0D) * segmentCount;
        // floor picks segment 8 for 8.48. The min keeps progress 1 (scaled 16) on the last real
        // segment, 15, so knot index segment + 1 never passes the array end.
        int segment = Math.min((int) Math.floor(scaledProgress), segmentCount - 1);
        // For 8.48 the local parameter is 0.48. At progress 1 the last segment is used with local
        // exactly 1, which returns the final knot.
        double local = segment == segmentCount - 1 && scaledProgress >= segmentCount
                ? 1.0D : scaledProgress - segment;
        Vector3d start = controlKnots[segment];
        Vector3d end = controlKnots[segment + 1];
        // Tangents are per unit of local parameter, since each segment spans one knot step. Both
        // endpoints of a segment share their tangents with the neighbouring segments, which gives
        // C1 continuity.
        Vector3d startTangent = curveKnotTangent(controlKnots, segment);
        Vector3d endTangent = curveKnotTangent(controlKnots, segment + 1);

        double local2 = local * local;
        double local3 = local2 * local;
        // Cubic Hermite basis weights. At local 0 they are (1, 0, 0, 0), so the start knot is
        // returned. At local 0.5 they are start 0.5, start tangent 0.125, end 0.5 and end tangent
        // −0.125.
        double startWeight = 2.0D * local3 - 3.0D * local2 + 1.0D;
        double startTangentWeight = local3 - 2.0D * local2 + local;
        double endWeight = -2.0D * local3 + 3.0D * local2;
        double endTangentWeight = local3 - local2;
        // Weighted sum of both knots and both tangents with the four basis weights.
        return start.func_186678_a(startWeight)
                .func_178787_e(startTangent.func_186678_a(startTangentWeight))
                .func_178787_e(end.func_186678_a(endWeight))
                .func_178787_e(endTangent.func_186678_a(endTangentWeight));
    }

    /**
     * Returns the derivative of {@link #evaluateC1Curve}, in branch-local units
     * per progress unit. Endpoints clamp to their adjacent segment's endpoint
     * derivative.
     */
    public static Vector3d evaluateC1CurveTangent(Vector3d[] controlKnots, double progress) {
        validateControlKnots(controlKnots);
        int segmentCount = controlKnots.length - 1;
        // Same segment and local selection as evaluateC1Curve, so position and tangent always come
        // from the same segment.
        double scaledProgress = clamp(progress, 0.0D, 1.0D) * segmentCount;
        int segment = Math.min((int) Math.floor(scaledProgress), segmentCount - 1);
        double local = segment == segmentCount - 1 && scaledProgress >= segmentCount
                ? 1.0D : scaledProgress - segment;
        Vector3d start = controlKnots[segment];
        Vector3d end = controlKnots[segment + 1];
        Vector3d startTangent = curveKnotTangent(controlKnots, segment);
        Vector3d endTangent = curveKnotTangent(controlKnots, segment + 1);

        double local2 = local * local;
        // These are the derivatives of the four Hermite weights with respect to local. At local 0
        // only the start-tangent weight is nonzero (1), so the derivative equals that knot
        // tangent.
        Vector3d derivative = start.func_186678_a(6.0D * local2 - 6.0D * local)
                .func_178787_e(startTangent.func_186678_a(
                        3.0D * local2 - 4.0D * local + 1.0D))
                .func_178787_e(end.func_186678_a(-6.0D * local2 + 6.0D * local))
                .func_178787_e(endTangent.func_186678_a(3.0D * local2 - 2.0D * local));
        // Chain rule: local changes segmentCount times as fast as progress, so 17 knots multiply
        // the result by 16.
        return derivative.func_186678_a(segmentCount);
    }

    /** Returns the eased radius revealed after {@code ageTicks} of a {@code growthTicks}-long growth. */
    public static double revealedRadius(int ageTicks, int growthTicks, double maximumRadius) {
        // growthTicks of zero or less would make the progress ratio divide by zero or run
        // backwards, so it throws. A maximumRadius of zero passes and yields zero.
        if (growthTicks <= 0 || !Double.isFinite(maximumRadius) || maximumRadius < 0.0D) {
            throw new IllegalArgumentException(
                    "Deep Forest reveal requires positive growth and finite radius.");
        }
        // The double casts avoid integer division. Negative ages clamp to 0 and ages past
        // growthTicks clamp to 1, so the radius never exceeds maximumRadius.
        double progress = clamp((double) ageTicks / (double) growthTicks, 0.0D, 1.0D);
        // Example: ageTicks 10 of 20 gives progress 0.5, smoothstep 0.5, half the maximum radius.
        // At ageTicks 5, smoothstep(0.25) is 0.15625, so growth starts slowly.
        return maximumRadius * smoothstep(progress);
    }

    /** Staggers each primary root deterministically and eases it independently. */
    public static double rootReveal(double globalReveal, int rootIndex) {
        double checked = clamp(globalReveal, 0.0D, 1.0D);
        // 7 and 18 share no factor, so roots 0..17 get 18 distinct delays from 0 up to 17/18 ×
        // 0.22 ≈ 0.208. Root 1 gets 7/18 × 0.22 ≈ 0.0856. globalForRootProgress uses the same
        // formula.
        double delay = (double) Math.floorMod(rootIndex * 7, PRIMARY_ROOT_COUNT)
                / (double) PRIMARY_ROOT_COUNT * 0.22D;
        // Rescales the remaining span to 0-1 before easing, so every root still finishes at global
        // reveal 1. Root 1 at global 0.5: (0.5 − 0.0856) / 0.9144 ≈ 0.453, smoothstep gives about
        // 0.430.
        return smoothstep(clamp((checked - delay) / (1.0D - delay), 0.0D, 1.0D));
    }

    /** Canopy starts emerging once the global reveal passes 0.24. */
    public static double canopyReveal(double globalReveal) {
        // Zero until global reveal 0.24, then eased over the remaining 0.76. Global 0.62 gives
        // (0.38 / 0.76) = 0.5, and smoothstep(0.5) = 0.5.
        return smoothstep(clamp((clamp(globalReveal, 0.0D, 1.0D) - 0.24D) / 0.76D, 0.0D, 1.0D));
    }

    /** A canopy child cannot reveal until its deterministic parent root can support its start. */
    public static double canopyBranchReveal(double globalReveal, int seed, int branchIndex) {
        // For indices 0..17 this is the same primary root that canopyBranchPoint grows the branch
        // from.
        int parent = Math.floorMod(branchIndex, PRIMARY_ROOT_COUNT);
        double support = supportedChildReveal(
                rootReveal(globalReveal, parent), canopyOriginProgress(seed, branchIndex));
        // The minimum of the canopy-wide gate and the parent support, so neither the 0.24 canopy
        // start nor the parent's growth can be skipped.
        return Math.min(canopyReveal(globalReveal), support);
    }

    /**
     * Closed-form point on primary root rootIndex. It spirals out from 3.5 % to 100 % of
     * maximumRadius along a seeded base angle, with angular bend, sideways lateral sway and a
     * vertical wave; nothing is cached.
     */
    public static Vector3d primaryRootPoint(int seed, int rootIndex,
                                            double progress, double maximumRadius) {
        double t = clamp(progress, 0.0D, 1.0D);
        // Roots are spaced 20 degrees apart (2π / 18), then jittered by up to ±0.19 rad per seed.
        double baseAngle = TWO_PI * (double) Math.floorMod(rootIndex, PRIMARY_ROOT_COUNT)
                / PRIMARY_ROOT_COUNT + signed(seed, rootIndex, 11) * 0.19D;
        // Radius grows linearly from 0.035 × maximumRadius at t = 0 to maximumRadius at t = 1, so
        // roots start just off the centre.
        double radial = maximumRadius * (0.035D + 0.965D * t);
        // The first bend term peaks at mid-root (sin πt) and the second oscillates about 1.55
        // times along the root, both turning the direction of travel.
        double bend = signed(seed, rootIndex, 17) * 0.56D * Math.sin(Math.PI * t)
                + Math.sin(t * TWO_PI * 1.55D + random01(seed, rootIndex, 19) * TWO_PI) * 0.27D;
        double angle = baseAngle + bend;
        // Sideways offset perpendicular to the root direction. Its amplitude grows from 0.18 at
        // the base to 0.54 at the tip.
        double lateral = Math.sin(t * TWO_PI * 2.15D + random01(seed, rootIndex, 23) * TWO_PI)
                * (0.18D + 0.36D * t);
        // Rotates the (radial, lateral) pair into world x/z by the bent angle.
        double x = Math.cos(angle) * radial - Math.sin(angle) * lateral;
        double z = Math.sin(angle) * radial + Math.cos(angle) * lateral;
        double wave = Math.sin(t * Math.PI * (4.0D + random01(seed, rootIndex, 29) * 2.0D)
                + random01(seed, rootIndex, 31) * TWO_PI);
        // Base height −0.18 plus a wave whose amplitude grows along the root, plus a seeded hump
        // of 0.24..0.66 that peaks mid-root.
        double y = -0.18D + wave * (0.28D + 0.42D * t)
                + Math.sin(Math.PI * t) * (0.24D + random01(seed, rootIndex, 37) * 0.42D);
        return new Vector3d(x, y, z);
    }

    /**
     * Roles follow a repeating six-slot pattern (one massive, two thin, three
     * medium). The seed offset rotates the pattern as a whole.
     */
    public static PrimaryRootRole primaryRootRole(int seed, int rootIndex) {
        int index = Math.floorMod(rootIndex, PRIMARY_ROOT_COUNT);
        // Example with seed mod 6 = 0: indices 0..5 give MASSIVE, MEDIUM, THIN, MEDIUM, THIN,
        // MEDIUM. Over 18 roots this gives 3 massive, 6 thin and 9 medium.
        int roleSlot = Math.floorMod(index + Math.floorMod(seed, 6), 6);
        if (roleSlot == 0) {
            return PrimaryRootRole.MASSIVE;
        }
        if (roleSlot == 2 || roleSlot == 4) {
            return PrimaryRootRole.THIN;
        }
        return PrimaryRootRole.MEDIUM;
    }

    /** Deterministic thickness scale for a primary root's role. */
    public static double primaryRootProfileScale(int seed, int rootIndex) {
        PrimaryRootRole role = primaryRootRole(seed, rootIndex);
        if (role == PrimaryRootRole.MASSIVE) {
            // Massive roots scale 1.42..1.65, thin 0.65..0.82 and medium 0.93..1.12. All three
            // read salt 397, so a root keeps its relative place within its range if its role
            // changes.
            return 1.42D + random01(seed, rootIndex, 397) * 0.23D;
        }
        if (role == PrimaryRootRole.THIN) {
            return 0.65D + random01(seed, rootIndex, 397) * 0.17D;
        }
        return 0.93D + random01(seed, rootIndex, 397) * 0.19D;
    }

    /**
     * Thickness tapers from 0.52 × scale at the base to 0.15 × scale at the tip. A medium root
     * with scale 1.0 goes from 0.52 to 0.15.
     */
    public static double primaryRootRadius(int seed, int rootIndex, double progress) {
        double t = clamp(progress, 0.0D, 1.0D);
        double profileScale = primaryRootProfileScale(seed, rootIndex);
        double base = 0.52D * profileScale;
        double tip = 0.15D * profileScale;
        // Bark pulse of at most ±4.5 %, twice along the root, scaled by sin πt so it is 1 at both
        // ends and the end thicknesses stay exact.
        double pulse = 1.0D + Math.sin(t * TWO_PI * 2.0D + random01(seed, rootIndex, 419) * TWO_PI)
                * Math.sin(Math.PI * t) * 0.045D;
        return (base + (tip - base) * smoothstep(t)) * pulse;
    }

    /**
     * Derives the immutable profile of one interior root directly from its
     * deterministic index. Role, start, length, thickness, and curve never
     * depend on evaluation order.
     */
    public static InteriorRootProfile interiorRootProfile(int seed, int rootIndex) {
        // Wraps the index first, so both the role and every random draw use 0..11. rootIndex 12
        // gives the same profile as 0.
        int index = Math.floorMod(rootIndex, INTERIOR_ROOT_COUNT);
        int roleSlot = Math.floorMod(index + Math.floorMod(seed, 6), 6);
        // Seed mod 6 = 0: indices 0..5 become MASSIVE, THIN, MEDIUM, THIN, MEDIUM, THIN.
        InteriorRootRole role = roleSlot == 0
                ? InteriorRootRole.MASSIVE
                : roleSlot == 2 || roleSlot == 4
                ? InteriorRootRole.MEDIUM
                : InteriorRootRole.THIN;
        double baseThickness;
        double tipThickness;
        double riseAmplitude;
        double dipAmplitude;
        double curlAmplitude;
        if (role == InteriorRootRole.MASSIVE) {
            // Every role reads the same salts (431, 433, ...), so roles differ only through their
            // ranges. A massive base thickness is 0.48..0.62.
            baseThickness = 0.48D + random01(seed, index, 431) * 0.14D;
            tipThickness = 0.15D + random01(seed, index, 433) * 0.07D;
            riseAmplitude = 5.5D + random01(seed, index, 439) * 2.5D;
            dipAmplitude = 0.9D + random01(seed, index, 443) * 0.7D;
            curlAmplitude = 0.30D + random01(seed, index, 449) * 0.18D;
        } else if (role == InteriorRootRole.MEDIUM) {
            baseThickness = 0.28D + random01(seed, index, 431) * 0.10D;
            tipThickness = 0.09D + random01(seed, index, 433) * 0.05D;
            riseAmplitude = 3.25D + random01(seed, index, 439) * 1.75D;
            dipAmplitude = 0.70D + random01(seed, index, 443) * 0.50D;
            curlAmplitude = 0.24D + random01(seed, index, 449) * 0.16D;
        } else {
            baseThickness = 0.18D + random01(seed, index, 431) * 0.07D;
            tipThickness = 0.055D + random01(seed, index, 433) * 0.04D;
            riseAmplitude = 2.3D + random01(seed, index, 439) * 0.9D;
            dipAmplitude = 0.5D + random01(seed, index, 443) * 0.4D;
            curlAmplitude = 0.18D + random01(seed, index, 449) * 0.14D;
        }
        double startRadiusFraction;
        // Four of the twelve roots start in the close band. Their start range, 0.12..0.18, never
        // meets the regular range, 0.20..0.28.
        boolean closeStart = interiorRootUsesCloseStart(seed, index);
        if (closeStart) {
            startRadiusFraction = INTERIOR_ROOT_MIN_RADIUS_FRACTION
                    + random01(seed, index, 457) * 0.06D;
        } else {
            startRadiusFraction = INTERIOR_ROOT_REGULAR_MIN_RADIUS_FRACTION
                    + random01(seed, index, 457) * 0.08D;
        }
        // The end fraction, 0.57..0.70, always lies beyond any start fraction, so each root moves
        // outward overall.
        double endRadiusFraction = 0.57D + random01(seed, index, 461) * 0.13D;
        double curlFrequency = 1.70D + random01(seed, index, 463) * 1.50D;
        double curlPhase = random01(seed, index, 467) * TWO_PI;
        double archRandom = random01(seed, index, 479);
        // floor(archRandom × 2) is 0 or 1 because archRandom is below 1. Massive roots get 1 or 2
        // arches, the other roles 2 or 3. The MEDIUM and THIN formulas are identical.
        int archCount = role == InteriorRootRole.MASSIVE
                ? 1 + (int) Math.floor(archRandom * 2.0D)
                : role == InteriorRootRole.MEDIUM
                ? 2 + (int) Math.floor(archRandom * 2.0D)
                : 2 + (int) Math.floor(archRandom * 2.0D);
        return new InteriorRootProfile(role, startRadiusFraction, endRadiusFraction,
                baseThickness, tipThickness, riseAmplitude, dipAmplitude,
                curlAmplitude, curlFrequency, curlPhase, archCount);
    }

    /**
     * Every third interior root starts in the inner band. Offsetting the law
     * with the seed rotates every close/far relationship coherently.
     */
    public static boolean interiorRootUsesCloseStart(int seed, int rootIndex) {
        // The seed offset 0..2 chooses which residue class gets the close start. With seed mod 3 =
        // 0, roots 0, 3, 6 and 9 start close.
        int index = Math.floorMod(rootIndex, INTERIOR_ROOT_COUNT);
        return Math.floorMod(index + Math.floorMod(seed, 3), 3) == 0;
    }

    /**
     * Builds the control knots of a deterministic interior arch root. The root
     * starts below ground, then rises and dips through its arches while
     * sweeping around the centre.
     */
    public static Vector3d[] interiorRootControlKnots(
            int seed, int rootIndex, double maximumRadius) {
        // Wraps the index the same way interiorRootProfile does, so the profile and the knots
        // always describe the same root.
        int index = Math.floorMod(rootIndex, INTERIOR_ROOT_COUNT);
        InteriorRootProfile profile = interiorRootProfile(seed, index);
        Vector3d[] knots = new Vector3d[INTERIOR_ROOT_CONTROL_KNOT_COUNT];
        // Roots are spaced 30 degrees apart (2π / 12), with up to ±0.11 rad of seeded jitter.
        double baseAngle = TWO_PI * (double) index / (double) INTERIOR_ROOT_COUNT
                + signed(seed, index, 487) * 0.11D;
        // Sweep angle grows with arch count. One arch gives 2.3 + 0.95 = 3.25..3.67 rad; three
        // arches give 2.3 + 2.85 + 1.15 = 6.3..6.72 rad, close to a full turn.
        double sweepMagnitude = 2.3D + profile.getArchCount() * 0.95D
                + Math.max(0, profile.getArchCount() - 2) * 1.15D
                + random01(seed, index, 493) * 0.42D;
        double sweep = signed(seed, index, 499) < 0.0D
                ? -sweepMagnitude : sweepMagnitude;
        // Role-dependent amplitude of the in-and-out radial wobble. Massive roots wobble 2.5 times
        // as much as thin ones.
        double radialCurlScale = profile.getRole() == InteriorRootRole.MASSIVE
                ? 0.045D : profile.getRole() == InteriorRootRole.MEDIUM
                ? 0.032D : 0.018D;
        for (int knot = 0; knot < knots.length; ++knot) {
            // t runs 0, 1/16, ..., 1 across the 17 knots. archT starts only after t = 0.10, so the
            // knots near the anchor lie on the arch baseline.
            double t = (double) knot / (double) (knots.length - 1);
            double archT = clamp((t - 0.10D) / 0.90D, 0.0D, 1.0D);
            double radialCurl = Math.sin(
                    archT * TWO_PI * 1.35D + profile.getCurlPhase() * 1.31D)
                    * Math.sin(Math.PI * t) * radialCurlScale;
            // Interpolates from start to end fraction plus the curl, and clamps to 0.12..0.72 so
            // the curl cannot pull a knot into the centre or past the outer band.
            double radialFraction = clamp(profile.getStartRadiusFraction()
                            + (profile.getEndRadiusFraction() - profile.getStartRadiusFraction()) * t
                            + radialCurl,
                    0.12D, 0.72D);
            // Sweeps linearly through the sweep angle, plus a wobble that vanishes at both ends
            // because of sin πt.
            double angle = baseAngle + sweep * t
                    + Math.sin(archT * TWO_PI + profile.getCurlPhase())
                    * Math.sin(Math.PI * t) * profile.getCurlAmplitude() * 0.28D;
            double y;
            if (knot == 0) {
                // The first knot sits below ground, at −0.48 to −0.64, so the root emerges from
                // the surface.
                y = -0.48D - random01(seed, index, 503) * 0.16D;
            } else if (knot == 1 || knot == knots.length - 1) {
                // The second and last knots sit on the −0.16 baseline, so the arches start and end
                // at the same height.
                y = -0.16D;
            } else {
                // For sine s, s × (1.25 − 0.25 s²) keeps ±1 at the peaks and flattens them. s = 1
                // gives a full rise of riseAmplitude, and s = −1 a full dip of dipAmplitude.
                double sine = Math.sin(profile.getArchCount() * Math.PI * archT);
                double wave = sine * (1.25D - 0.25D * sine * sine);
                y = -0.16D + (wave >= 0.0D
                        ? wave * profile.getRiseAmplitude()
                        : wave * profile.getDipAmplitude());
            }
            double radial = maximumRadius * radialFraction;
            knots[knot] = new Vector3d(Math.cos(angle) * radial, y, Math.sin(angle) * radial);
        }
        return knots;
    }

    /** Evaluates an interior arch root for 0-1 progress. */
    public static Vector3d interiorRootPoint(int seed, int rootIndex, double progress, double maximumRadius) {
        // Rebuilds and validates all 17 knots on every call. Repeated sampling should go through
        // CurveSet.interiorRootCurve, which evaluates the same knots.
        return evaluateC1Curve(interiorRootControlKnots(seed, rootIndex, maximumRadius), progress);
    }

    /** Tapered interior-root thickness with a slight bark pulse. */
    public static double interiorRootRadius(int seed, int rootIndex, double progress) {
        double t = clamp(progress, 0.0D, 1.0D);
        InteriorRootProfile profile = interiorRootProfile(seed, rootIndex);
        // Smoothstep taper from base to tip thickness. Interior roots have no role scale; the role
        // already sets the thickness ranges.
        double taper = profile.getBaseThickness()
                + (profile.getTipThickness() - profile.getBaseThickness()) * smoothstep(t);
        // The bark pulse repeats once per arch and stays within ±5.5 %. The sin πt factor keeps
        // both end thicknesses exact.
        double barkPulse = 1.0D + Math.sin(t * TWO_PI * profile.getArchCount()
                + profile.getCurlPhase()) * Math.sin(Math.PI * t) * 0.055D;
        return taper * barkPulse;
    }

    public static double interiorRootReveal(double globalReveal, int rootIndex) {
        double checked = clamp(globalReveal, 0.0D, 1.0D);
        // 5 and 12 share no factor, so the twelve roots get distinct delays from 0.08 to 0.08 +
        // 11/12 × 0.20 ≈ 0.263. Root 1 waits until about 0.163.
        double delay = interiorRootRevealDelay(rootIndex);
        return smoothstep(clamp((checked - delay) / (1.0D - delay), 0.0D, 1.0D));
    }

    public static int centralWeaveParentPrimaryIndex(int rootIndex) {
        // Multiplying by 5 modulo 18 spreads the eight weave roots over primary roots 0, 5, 10,
        // 15, 2, 7, 12 and 17, with no primary root used twice.
        return Math.floorMod(Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT) * 5,
                PRIMARY_ROOT_COUNT);
    }

    /** Central weave roots branch off near the start of their parent primary root. */
    public static double centralWeaveParentProgress(int seed, int rootIndex) {
        int index = Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT);
        // Weave roots fork between 5.5 % and 10 % along their parent, near its inner end.
        return 0.055D + random01(seed, index, 509) * 0.045D;
    }

    /** Builds a curve that leaves its parent root along the parent's direction, then weaves outward. */
    public static Vector3d[] centralWeaveRootControlKnots(
            int seed, int rootIndex, double maximumRadius) {
        int index = Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT);
        int parent = centralWeaveParentPrimaryIndex(index);
        double parentT = centralWeaveParentProgress(seed, index);
        // knots[0] is exactly the parent's point at parentT, so the weave meets its primary root
        // without a gap.
        Vector3d origin = primaryRootPoint(seed, parent, parentT, maximumRadius);
        // A central difference over ±0.01 of parent progress approximates the parent's direction.
        // The clamps keep both samples inside 0..1.
        double beforeT = Math.max(0.0D, parentT - 0.01D);
        double afterT = Math.min(1.0D, parentT + 0.01D);
        Vector3d parentTangent = safeNormalize(
                primaryRootPoint(seed, parent, afterT, maximumRadius)
                        .func_178788_d(primaryRootPoint(seed, parent, beforeT, maximumRadius)),
                new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d[] knots = new Vector3d[CENTRAL_WEAVE_CONTROL_KNOT_COUNT];
        knots[0] = origin;
        double firstLength = 0.58D + random01(seed, index, 521) * 0.18D;
        // The first leg, 0.58..0.76 long, follows the parent's direction, so the weave leaves its
        // parent smoothly.
        knots[1] = origin.func_178787_e(parentTangent.func_186678_a(firstLength));

        // The outer radius the weave aims for, 43 % to 50 % of maximumRadius.
        double endRadius = maximumRadius
                * (0.43D + random01(seed, index, 523) * 0.07D);
        // Horizontal direction from the centre to the origin. If the origin lies on the vertical
        // axis, the parent tangent's horizontal part is used instead.
        Vector3d outward = safeNormalize(new Vector3d(origin.field_72450_a, 0.0D, origin.field_72449_c),
                new Vector3d(parentTangent.field_72450_a, 0.0D, parentTangent.field_72449_c));
        // outward turned a quarter turn in the horizontal plane. It is the sideways axis for the
        // turn and the weave.
        Vector3d side = new Vector3d(-outward.field_72449_c, 0.0D, outward.field_72450_a);
        double direction = signed(seed, index, 541) < 0.0D ? -1.0D : 1.0D;
        // The turn is 0.30..0.60 rad, clockwise or counter-clockwise by seed, so the weave ends
        // off the pure radial line.
        double turn = direction * (0.30D + random01(seed, index, 547) * 0.30D);
        Vector3d targetDirection = safeNormalize(
                outward.func_186678_a(Math.cos(turn)).func_178787_e(side.func_186678_a(Math.sin(turn))),
                outward);
        double phase = random01(seed, index, 557) * TWO_PI;
        double firstRadius = Math.sqrt(knots[1].field_72450_a * knots[1].field_72450_a
                + knots[1].field_72449_c * knots[1].field_72449_c);
        // How far the outward direction advances per unit step at the start (parent tangent) and
        // end (target). The 0.25 and 0.72 floors keep the division below from blowing up when the
        // parent runs nearly sideways.
        double parentProjection = Math.max(0.25D,
                new Vector3d(parentTangent.field_72450_a, 0.0D, parentTangent.field_72449_c)
                        .func_72430_b(outward));
        double averageProjection = Math.max(0.72D, (parentProjection
                + targetDirection.func_72430_b(outward)) * 0.5D);
        // Spreads the remaining radial distance over the six later legs. Radius 10, end 4.5, first
        // radius 1.0 and projection 0.8 give 3.5 / 4.8 ≈ 0.73. The clamp holds every leg between
        // 0.72 and 1.45.
        double stepLength = clamp((endRadius - firstRadius)
                        / ((knots.length - 2) * averageProjection),
                0.72D, 1.45D);
        for (int knot = 2; knot < knots.length; ++knot) {
            // For knots 2..7, t runs 1/6..1. The leg direction turns from the parent tangent to
            // the target along a smoothstep.
            double t = (double) (knot - 1) / (double) (knots.length - 2);
            Vector3d legDirection = interpolateDirection(parentTangent, targetDirection,
                    smoothstep(t));
            // Side and vertical weave that fades to zero at t = 1, so the last leg points along
            // targetDirection.
            double weave = Math.sin(t * TWO_PI + phase) * Math.sin(Math.PI * t);
            legDirection = safeNormalize(
                    legDirection.func_178787_e(side.func_186678_a(weave * 0.075D))
                            .func_72441_c(0.0D, weave * 0.085D, 0.0D),
                    legDirection);
            // Each knot extends the previous one, so the legs chain into a connected path of
            // equal-length steps.
            knots[knot] = knots[knot - 1].func_178787_e(legDirection.func_186678_a(stepLength));
        }
        return knots;
    }

    public static Vector3d centralWeaveRootPoint(
            int seed, int rootIndex, double progress, double maximumRadius) {
        // Rebuilds all eight knots, including several primaryRootPoint calls, on every call.
        // CurveSet.centralWeaveRootCurve gives the same points from cached knots.
        return evaluateC1Curve(centralWeaveRootControlKnots(seed, rootIndex, maximumRadius), progress);
    }

    public static double centralWeaveRootRadius(int seed, int rootIndex, double progress) {
        int index = Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT);
        double t = clamp(progress, 0.0D, 1.0D);
        // Base 0.30..0.45 tapering to a tip of 0.065..0.12, blended by smoothstep.
        double base = 0.30D + random01(seed, index, 569) * 0.15D;
        double tip = 0.065D + random01(seed, index, 571) * 0.055D;
        return base + (tip - base) * smoothstep(t);
    }

    public static double centralWeaveRootReveal(
            double globalReveal, int seed, int rootIndex) {
        int index = Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT);
        int parent = centralWeaveParentPrimaryIndex(index);
        // Delays 0.10..0.205 (3 and 8 share no factor, so they are distinct). Index 1 waits until
        // 0.10 + 3/8 × 0.12 = 0.145.
        double delay = centralWeaveRevealDelay(index);
        double ownReveal = smoothstep(clamp((clamp(globalReveal, 0.0D, 1.0D) - delay)
                / (1.0D - delay), 0.0D, 1.0D));
        // The parent's reveal must pass the fork point, 0.055..0.10, before the weave can grow.
        double supportReveal = supportedChildReveal(rootReveal(globalReveal, parent),
                centralWeaveParentProgress(seed, index));
        // The minimum of the two terms means the weave waits for both its own delay and its
        // parent's support.
        return Math.min(ownReveal, supportReveal);
    }

    public static double centralWeaveRootGlobalRevealThreshold(
            int seed, int rootIndex, double progress) {
        int index = Math.floorMod(rootIndex, CENTRAL_WEAVE_ROOT_COUNT);
        double local = clamp(progress, 0.0D, 1.0D);
        // Inverts the smoothstep in centralWeaveRootReveal, so this returns the global reveal at
        // which the weave has reached the given local progress.
        double inverse = inverseSmoothstep(local);
        double delay = centralWeaveRevealDelay(index);
        double ownThreshold = delay + (1.0D - delay) * inverse;
        int parent = centralWeaveParentPrimaryIndex(index);
        double origin = centralWeaveParentProgress(seed, index);
        // Inverts supportedChildReveal: the parent's reveal must reach origin + (1 − origin) ×
        // inverse for the support term to reach the same progress.
        double requiredParent = origin + (1.0D - origin) * inverse;
        // The larger threshold wins because the reveal takes the minimum of the two terms. Leaves
        // and secondary branches on a weave use this threshold.
        return Math.max(ownThreshold, globalForRootProgress(parent, requiredParent));
    }

    /** A canopy branch forks from its primary root, rises, and spreads sideways. */
    public static Vector3d canopyBranchPoint(int seed, int branchIndex,
                                             double progress, double maximumRadius) {
        double t = clamp(progress, 0.0D, 1.0D);
        // The fork point, 0.38..0.72 along the primary root with the same index.
        double originT = canopyOriginProgress(seed, branchIndex);
        Vector3d origin = primaryRootPoint(seed, branchIndex, originT, maximumRadius);
        // The branch fans around the root's own angle, so it stays on that side of the centre.
        double rootAngle = Math.atan2(origin.field_72449_c, origin.field_72450_a);
        // The fork angle opens from ±0.32 rad at the base to ±0.70 rad at the tip, in the same
        // direction for the whole branch.
        double forkAngle = rootAngle + signed(seed, branchIndex, 47) * (0.32D + 0.38D * t);
        // Horizontal reach grows linearly up to 2.3..5.5. Height follows sin(πt/2) up to
        // 4.2..10.8, rising quickly at first and levelling off.
        double reach = (2.3D + random01(seed, branchIndex, 53) * 3.2D) * t;
        double height = (4.2D + random01(seed, branchIndex, 59) * 6.6D)
                * Math.sin(t * Math.PI * 0.5D);
        // Sway is zero at both ends, so t = 0 returns exactly the fork point on the root.
        double sway = Math.sin(t * Math.PI * 1.7D + random01(seed, branchIndex, 61) * TWO_PI)
                * Math.sin(Math.PI * t) * 0.46D;
        return origin.func_72441_c(Math.cos(forkAngle) * reach - Math.sin(forkAngle) * sway,
                height,
                Math.sin(forkAngle) * reach + Math.cos(forkAngle) * sway);
    }

    public static double canopyOriginProgress(int seed, int branchIndex) {
        // The same formula as the origin canopyBranchPoint uses, so canopyBranchReveal and
        // globalForCanopyProgress measure support at the real fork point.
        return 0.38D + random01(seed, branchIndex, 43) * 0.34D;
    }

    /** Each enemy branch starts from its deterministic parent root, never from the core. */
    public static int enemyBranchParentRootIndex(int branchIndex) {
        // Branches 0..7 map to roots 3, 8, 13, 0, 5, 10, 15 and 2, so no two enemy branches share
        // a root.
        return Math.floorMod(branchIndex * 5 + 3, PRIMARY_ROOT_COUNT);
    }

    public static double enemyBranchOriginProgress(int seed, int branchIndex) {
        // Enemy branches fork 31 % to 67 % along their parent root.
        return 0.31D + random01(seed, branchIndex, 71) * 0.36D;
    }

    public static double enemyBranchReveal(double globalReveal, int seed, int branchIndex) {
        int parent = enemyBranchParentRootIndex(branchIndex);
        double support = supportedChildReveal(rootReveal(globalReveal, parent),
                enemyBranchOriginProgress(seed, branchIndex));
        // Same gating as canopy branches: the 0.24 canopy start and the parent's growth past the
        // fork point.
        return Math.min(canopyReveal(globalReveal), support);
    }

    /** Continuously grows from a fixed root origin toward the bounded target. */
    public static Vector3d enemyBranchPoint(int seed, int branchIndex, Vector3d targetOffset,
                                            double progress, double maximumRadius) {
        // A null or non-finite target throws IllegalArgumentException before any geometry is
        // computed.
        if (targetOffset == null || !finite(targetOffset)) {
            throw new IllegalArgumentException(
                    "Deep Forest enemy branch requires a finite target offset.");
        }
        double t = clamp(progress, 0.0D, 1.0D);
        int rootIndex = enemyBranchParentRootIndex(branchIndex);
        double originT = enemyBranchOriginProgress(seed, branchIndex);
        Vector3d origin = primaryRootPoint(seed, rootIndex, originT, maximumRadius);
        // Bounding keeps the end point within the visual's horizontal radius and a fixed height
        // band.
        Vector3d boundedTarget = boundTarget(targetOffset, maximumRadius);
        // The straight-line path from the fork point (t = 0) to the bounded target (t = 1). Arch
        // and corkscrew vanish at both ends, so the endpoints are exact.
        Vector3d linear = origin.func_186678_a(1.0D - t).func_178787_e(boundedTarget.func_186678_a(t));
        // A vertical arch of 1.4..3.7 at mid-path lifts the branch over the ground between root
        // and target.
        double arch = Math.sin(Math.PI * t) * (1.4D + random01(seed, branchIndex, 73) * 2.3D);
        Vector3d direction = boundedTarget.func_178788_d(origin);
        // Horizontal perpendicular to the origin-to-target line. If the line is vertical the x
        // axis is used, so the corkscrew never has a zero-length axis.
        Vector3d side = safeNormalize(new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a),
                new Vector3d(1.0D, 0.0D, 0.0D));
        // A sideways corkscrew of at most 0.42, about 1.35 turns along the path.
        double corkscrew = Math.sin(t * TWO_PI * 1.35D + random01(seed, branchIndex, 79) * TWO_PI)
                * Math.sin(Math.PI * t) * 0.42D;
        return linear.func_178787_e(side.func_186678_a(corkscrew))
                .func_72441_c(0.0D, arch, 0.0D);
    }

    /** Secondary branches come in four families of ten, one per parent type. */
    public static SecondaryParentType secondaryBranchParentType(int branchIndex) {
        // Integer division by ten gives family 0..3. Example: branch 27 is family 2,
        // CENTRAL_WEAVE.
        int family = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT) / 10;
        if (family == 0) {
            return SecondaryParentType.PRIMARY;
        }
        if (family == 1) {
            return SecondaryParentType.INTERIOR;
        }
        if (family == 2) {
            return SecondaryParentType.CENTRAL_WEAVE;
        }
        return SecondaryParentType.CANOPY;
    }

    public static SecondaryBranchRole secondaryBranchRole(int seed, int branchIndex) {
        // The seed shifts which residue is DOWNWARD. With seed mod 5 = 0, branches 0, 5, 10, ...
        // hang down and 1, 6, 11, ... grow sideways.
        int variant = Math.floorMod(
                Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT) + Math.floorMod(seed, 5), 5);
        if (variant == 0) {
            return SecondaryBranchRole.DOWNWARD;
        }
        return variant == 1 ? SecondaryBranchRole.SIDEWAYS : SecondaryBranchRole.UPWARD;
    }

    public static int secondaryBranchParentIndex(int branchIndex) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        // Position within the family of ten, used both as table index and for the spread formula
        // below.
        int local = index % 10;
        SecondaryParentType type = secondaryBranchParentType(index);
        if (type == SecondaryParentType.INTERIOR) {
            return SECONDARY_INTERIOR_PARENTS[local];
        }
        if (type == SecondaryParentType.CENTRAL_WEAVE) {
            return SECONDARY_CENTRAL_PARENTS[local];
        }
        // Primary and canopy families spread local 0..9 over indices 0, 1, 3, 5, 7, 9, 10, 12, 14
        // and 16 (local × 18 / 10 in integer arithmetic). Both families have 18 members.
        return local * PRIMARY_ROOT_COUNT / 10;
    }

    public static double secondaryBranchParentProgress(int seed, int branchIndex) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        SecondaryParentType type = secondaryBranchParentType(index);
        // All four families read salt 577 and differ only in offset and span. Interior parents
        // allow forks as early as 18 %.
        double random = random01(seed, index, 577);
        if (type == SecondaryParentType.PRIMARY) {
            return 0.24D + random * 0.62D;
        }
        if (type == SecondaryParentType.INTERIOR) {
            return 0.18D + random * 0.68D;
        }
        if (type == SecondaryParentType.CENTRAL_WEAVE) {
            return 0.24D + random * 0.62D;
        }
        return 0.28D + random * 0.60D;
    }

    public static Vector3d secondaryBranchParentPoint(int seed, int branchIndex, double maximumRadius) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        int parent = secondaryBranchParentIndex(index);
        double parentT = secondaryBranchParentProgress(seed, index);
        SecondaryParentType type = secondaryBranchParentType(index);
        // The first matching family returns that family's parent point. The canopy family is the
        // fallback.
        if (type == SecondaryParentType.PRIMARY) {
            return primaryRootPoint(seed, parent, parentT, maximumRadius);
        }
        if (type == SecondaryParentType.INTERIOR) {
            return interiorRootPoint(seed, parent, parentT, maximumRadius);
        }
        if (type == SecondaryParentType.CENTRAL_WEAVE) {
            return centralWeaveRootPoint(seed, parent, parentT, maximumRadius);
        }
        return canopyBranchPoint(seed, parent, parentT, maximumRadius);
    }

    /** A secondary branch starts exactly on its parent's authored point. */
    public static Vector3d secondaryBranchOrigin(int seed, int branchIndex, double maximumRadius) {
        // The branch origin is exactly the parent point, so the first knot lies on the parent
        // curve.
        return secondaryBranchParentPoint(seed, branchIndex, maximumRadius);
    }

    public static Vector3d secondaryBranchParentTangent(int seed, int branchIndex, double maximumRadius) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        int parent = secondaryBranchParentIndex(index);
        double parentT = secondaryBranchParentProgress(seed, index);
        // A central difference over ±0.006 of parent progress. It is smaller than the ±0.01 used
        // for weave roots and follows tight curvature more closely.
        double beforeT = Math.max(0.0D, parentT - 0.006D);
        double afterT = Math.min(1.0D, parentT + 0.006D);
        SecondaryParentType type = secondaryBranchParentType(index);
        Vector3d before;
        Vector3d after;
        if (type == SecondaryParentType.PRIMARY) {
            before = primaryRootPoint(seed, parent, beforeT, maximumRadius);
            after = primaryRootPoint(seed, parent, afterT, maximumRadius);
        } else if (type == SecondaryParentType.INTERIOR) {
            before = interiorRootPoint(seed, parent, beforeT, maximumRadius);
            after = interiorRootPoint(seed, parent, afterT, maximumRadius);
        } else if (type == SecondaryParentType.CENTRAL_WEAVE) {
            before = centralWeaveRootPoint(seed, parent, beforeT, maximumRadius);
            after = centralWeaveRootPoint(seed, parent, afterT, maximumRadius);
        } else {
            before = canopyBranchPoint(seed, parent, beforeT, maximumRadius);
            after = canopyBranchPoint(seed, parent, afterT, maximumRadius);
        }
        // Straight up is the fallback when the two samples coincide.
        return safeNormalize(after.func_178788_d(before), new Vector3d(0.0D, 1.0D, 0.0D));
    }

    /** Total length of a secondary branch. */
    public static double secondaryBranchLength(int seed, int branchIndex) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        // Total path length 2.2..4.8, divided among the six legs by lengthFractions.
        return 2.2D + random01(seed, index, 587) * 2.6D;
    }

    public static Vector3d[] secondaryBranchControlKnots(int seed, int branchIndex, double maximumRadius) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        Vector3d origin = secondaryBranchOrigin(seed, index, maximumRadius);
        // Tangent, origin-outward normal and binormal form a local frame. The radial direction is
        // a seeded rotation about the tangent within that frame.
        Vector3d tangent = secondaryBranchParentTangent(seed, index, maximumRadius);
        Vector3d outward = safeNormalize(new Vector3d(origin.field_72450_a, 0.0D, origin.field_72449_c),
                new Vector3d(1.0D, 0.0D, 0.0D));
        // Removes from outward its component along the tangent. If they are parallel, the fallback
        // is tangent crossed with up, then the x axis, so the frame always exists.
        Vector3d normal = outward.func_178788_d(tangent.func_186678_a(outward.func_72430_b(tangent)));
        normal = safeNormalize(normal, safeNormalize(tangent.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)),
                new Vector3d(1.0D, 0.0D, 0.0D)));
        Vector3d binormal = safeNormalize(tangent.func_72431_c(normal), new Vector3d(0.0D, 1.0D, 0.0D));
        double rotation = random01(seed, index, 593) * TWO_PI;
        Vector3d radial = normal.func_186678_a(Math.cos(rotation))
                .func_178787_e(binormal.func_186678_a(Math.sin(rotation)));
        // Horizontal part of the rotated radial, used to aim DOWNWARD and SIDEWAYS branches. It
        // falls back to outward when radial is vertical.
        Vector3d horizontalRadial = safeNormalize(new Vector3d(radial.field_72450_a, 0.0D, radial.field_72449_c), outward);
        SecondaryBranchRole role = secondaryBranchRole(seed, index);
        Vector3d targetDirection;
        double[] lengthFractions;
        if (role == SecondaryBranchRole.DOWNWARD) {
            // Mostly downward, 0.88 down to 0.48 out, then limited to 150 degrees from the parent
            // tangent.
            targetDirection = safeNormalize(
                    horizontalRadial.func_186678_a(0.48D).func_72441_c(0.0D, -0.88D, 0.0D),
                    new Vector3d(0.0D, -1.0D, 0.0D));
            // A smooth hanging branch must visibly sag before its end turns down.
            targetDirection = limitDirectionTurn(tangent, targetDirection, Math.toRadians(150.0D));
            // These fractions sum to 1.00 and grow along the branch. The early legs, still close
            // to the tangent, are short, and the long last legs carry the downward turn.
            lengthFractions = new double[]{0.10D, 0.10D, 0.12D, 0.16D, 0.22D, 0.30D};
        } else if (role == SecondaryBranchRole.SIDEWAYS) {
            targetDirection = safeNormalize(
                    horizontalRadial.func_186678_a(0.92D).func_178787_e(tangent.func_186678_a(0.18D)), tangent);
            // Mostly horizontal with a slight forward bias, turned at most 72 degrees from the
            // parent.
            targetDirection = limitDirectionTurn(tangent, targetDirection, Math.toRadians(72.0D));
            lengthFractions = new double[]{1.0D / 6.0D, 1.0D / 6.0D,
                    1.0D / 6.0D, 1.0D / 6.0D, 1.0D / 6.0D, 1.0D / 6.0D};
        } else {
            // Upward branches mix radial, forward and up components, limited to a 68-degree turn.
            targetDirection = safeNormalize(radial.func_186678_a(0.66D)
                    .func_178787_e(tangent.func_186678_a(0.24D))
                    .func_72441_c(0.0D, 0.46D, 0.0D), tangent);
            targetDirection = limitDirectionTurn(tangent, targetDirection, Math.toRadians(68.0D));
            // Six equal legs: each covers a sixth of the total length.
            lengthFractions = new double[]{1.0D / 6.0D, 1.0D / 6.0D,
                    1.0D / 6.0D, 1.0D / 6.0D, 1.0D / 6.0D, 1.0D / 6.0D};
        }
        double totalLength = secondaryBranchLength(seed, index);
        Vector3d[] knots = new Vector3d[SECONDARY_BRANCH_CONTROL_KNOT_COUNT];
        knots[0] = origin;
        // Leg k points along the interpolated direction at k / 5. Leg 0 follows the parent tangent
        // exactly and leg 5 the limited target, so the branch curls smoothly away from its parent.
        for (int leg = 0; leg < lengthFractions.length; ++leg) {
            Vector3d legDirection = interpolateDirection(
                    tangent, targetDirection, (double) leg / (double) (lengthFractions.length - 1));
            knots[leg + 1] = knots[leg].func_178787_e(
                    legDirection.func_186678_a(totalLength * lengthFractions[leg]));
        }
        return knots;
    }

    /** Evaluates the seven-knot secondary branch path for 0-1 progress. */
    public static Vector3d secondaryBranchPoint(
            int seed, int branchIndex, double progress, double maximumRadius) {
        // Rebuilds seven knots, and their parent evaluations, on every call.
        // CurveSet.secondaryBranchCurve evaluates the same knots once built.
        return evaluateC1Curve(secondaryBranchControlKnots(seed, branchIndex, maximumRadius), progress);
    }

    public static double secondaryBranchRadius(int seed, int branchIndex, double progress) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        double t = clamp(progress, 0.0D, 1.0D);
        // Base 0.20..0.32 tapering to 0.045..0.08, blended by smoothstep.
        double base = 0.20D + random01(seed, index, 599) * 0.12D;
        double tip = 0.045D + random01(seed, index, 601) * 0.035D;
        return base + (tip - base) * smoothstep(t);
    }

    /** Global reveal at which the parent has grown to this branch's origin. */
    public static double secondaryBranchRevealThreshold(int seed, int branchIndex) {
        int index = Math.floorMod(branchIndex, SECONDARY_BRANCH_COUNT);
        int parent = secondaryBranchParentIndex(index);
        double parentT = secondaryBranchParentProgress(seed, index);
        SecondaryParentType type = secondaryBranchParentType(index);
        if (type == SecondaryParentType.PRIMARY) {
            // Each case inverts the parent family's own reveal, so the branch starts exactly when
            // its parent's growth reaches the fork point.
            return globalForRootProgress(parent, parentT);
        }
        if (type == SecondaryParentType.INTERIOR) {
            return globalForInteriorRootProgress(parent, parentT);
        }
        if (type == SecondaryParentType.CENTRAL_WEAVE) {
            return centralWeaveRootGlobalRevealThreshold(seed, parent, parentT);
        }
        return globalForCanopyProgress(seed, parent, parentT);
    }

    public static double secondaryBranchReveal(double globalReveal, int seed, int branchIndex) {
        double threshold = secondaryBranchRevealThreshold(seed, branchIndex);
        // Eases from the threshold to full at global 1. The 1e-8 floor keeps the division defined
        // when the threshold is 1.
        return smoothstep(clamp((clamp(globalReveal, 0.0D, 1.0D) - threshold)
                / Math.max(1.0e-8D, 1.0D - threshold), 0.0D, 1.0D));
    }

    /** Every fourth short branch grows from an interior root. */
    public static boolean shortBranchUsesInterior(int shortBranchIndex) {
        // Takes raw indices. Because 72 is a multiple of 4, indices outside 0..71 agree with their
        // wrapped value.
        return Math.floorMod(shortBranchIndex, 4) == 0;
    }

    public static boolean shortBranchUsesCanopy(int shortBranchIndex) {
        // Excludes interior twigs first, so no twig can be both interior and canopy. Example:
        // index 8 is interior even though 8 mod 3 is 2.
        return !shortBranchUsesInterior(shortBranchIndex)
                && Math.floorMod(shortBranchIndex, 3) == 2;
    }

    public static int shortBranchInteriorParentIndex(int shortBranchIndex) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        // Every fourth twig takes the next interior root in steps of 5, plus 2. Twig 0 uses root
        // 2, twig 4 root 7, twig 8 root 0 and twig 12 root 5.
        return Math.floorMod(index / 4 * 5 + 2, INTERIOR_ROOT_COUNT);
    }

    public static int shortBranchParentIndex(int shortBranchIndex) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        if (shortBranchUsesInterior(index)) {
            return shortBranchInteriorParentIndex(index);
        }
        if (shortBranchUsesCanopy(index)) {
            // Canopy twigs spread over the 18 canopy branches by index × 7 + 5. Twig 2 lands on
            // branch 1.
            return Math.floorMod(index * 7 + 5, CANOPY_BRANCH_COUNT);
        }
        // Primary twigs spread by index × 5 + 1. Twig 1 lands on root 6.
        return Math.floorMod(index * 5 + 1, PRIMARY_ROOT_COUNT);
    }

    public static double shortBranchParentProgress(int seed, int shortBranchIndex) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        if (shortBranchUsesInterior(index)) {
            // All three cases read salt 157. Interior twigs fork over 0.16..0.94, canopy over
            // 0.20..0.90 and primary over 0.14..0.90.
            return 0.16D + random01(seed, index, 157) * 0.78D;
        }
        if (shortBranchUsesCanopy(index)) {
            return 0.20D + random01(seed, index, 157) * 0.70D;
        }
        return 0.14D + random01(seed, index, 157) * 0.76D;
    }

    public static Vector3d shortBranchOrigin(int seed, int shortBranchIndex, double maximumRadius) {
        // Without a CurveSet, an interior parent's knots are rebuilt per call. Canopy and primary
        // parents are closed-form in both overloads.
        return shortBranchOriginInternal(
                null, seed, shortBranchIndex, maximumRadius);
    }

    public static Vector3d shortBranchOrigin(CurveSet curves, int seed,
                                             int shortBranchIndex, double maximumRadius) {
        // Throws IllegalArgumentException when the set is null or built for a different seed or
        // radius, so cached and uncached calls cannot disagree.
        validateCurveSet(curves, seed, maximumRadius);
        return shortBranchOriginInternal(
                curves, seed, shortBranchIndex, maximumRadius);
    }

    private static Vector3d shortBranchOriginInternal(
            CurveSet curves, int seed, int shortBranchIndex, double maximumRadius) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        int parent = shortBranchParentIndex(index);
        double parentProgress = shortBranchParentProgress(seed, index);
        if (shortBranchUsesInterior(index)) {
            // Only interior parents use the cache. Canopy and primary twigs use closed-form
            // functions with no knots to cache.
            return curves == null
                    ? interiorRootPoint(seed, parent, parentProgress, maximumRadius)
                    : curves.interiorRootCurve(parent).pointAt(parentProgress);
        }
        return shortBranchUsesCanopy(index)
                ? canopyBranchPoint(seed, parent, parentProgress, maximumRadius)
                : primaryRootPoint(seed, parent, parentProgress, maximumRadius);
    }

    public static Vector3d shortBranchPoint(
            int seed, int shortBranchIndex, double progress, double maximumRadius) {
        // A null CurveSet selects the uncached path inside the shared implementation.
        return shortBranchPointInternal(
                null, seed, shortBranchIndex, progress, maximumRadius);
    }

    public static Vector3d shortBranchPoint(CurveSet curves, int seed,
                                            int shortBranchIndex, double progress,
                                            double maximumRadius) {
        // Same seed and radius check as the other CurveSet overloads.
        validateCurveSet(curves, seed, maximumRadius);
        return shortBranchPointInternal(
                curves, seed, shortBranchIndex, progress, maximumRadius);
    }

    private static Vector3d shortBranchPointInternal(
            CurveSet curves, int seed, int shortBranchIndex, double progress,
            double maximumRadius) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        double t = clamp(progress, 0.0D, 1.0D);
        Vector3d origin = shortBranchOriginInternal(
                curves, seed, index, maximumRadius);
        // Returns the exact fork point at zero progress, skipping the frame computation.
        if (t <= 0.0D) {
            return origin;
        }
        int parent = shortBranchParentIndex(index);
        double parentT = shortBranchParentProgress(seed, index);
        // Central difference of ±0.0125 along the parent gives the twig's local parent direction.
        double beforeT = Math.max(0.0D, parentT - 0.0125D);
        double afterT = Math.min(1.0D, parentT + 0.0125D);
        Vector3d before;
        Vector3d after;
        if (shortBranchUsesInterior(index)) {
            if (curves == null) {
                before = interiorRootPoint(seed, parent, beforeT, maximumRadius);
                after = interiorRootPoint(seed, parent, afterT, maximumRadius);
            } else {
                AuthoredCurve parentCurve = curves.interiorRootCurve(parent);
                before = parentCurve.pointAt(beforeT);
                after = parentCurve.pointAt(afterT);
            }
        } else if (shortBranchUsesCanopy(index)) {
            before = canopyBranchPoint(seed, parent, beforeT, maximumRadius);
            after = canopyBranchPoint(seed, parent, afterT, maximumRadius);
        } else {
            before = primaryRootPoint(seed, parent, beforeT, maximumRadius);
            after = primaryRootPoint(seed, parent, afterT, maximumRadius);
        }
        // Falls back to +z when the two samples coincide.
        Vector3d tangent = safeNormalize(after.func_178788_d(before), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d outward = safeNormalize(new Vector3d(origin.field_72450_a, 0.0D, origin.field_72449_c),
                new Vector3d(1.0D, 0.0D, 0.0D));
        // Same frame construction as secondaryBranchControlKnots: outward with its tangent
        // component removed, with fallbacks, then a binormal.
        Vector3d normal = outward.func_178788_d(tangent.func_186678_a(outward.func_72430_b(tangent)));
        normal = safeNormalize(normal, safeNormalize(tangent.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)),
                new Vector3d(1.0D, 0.0D, 0.0D)));
        Vector3d binormal = safeNormalize(tangent.func_72431_c(normal), new Vector3d(0.0D, 1.0D, 0.0D));
        double rotation = random01(seed, index, 163) * TWO_PI;
        Vector3d radial = normal.func_186678_a(Math.cos(rotation))
                .func_178787_e(binormal.func_186678_a(Math.sin(rotation)));
        // Primary twigs lean up most (0.64), interior twigs 0.56 and canopy twigs 0.42.
        double verticalBias = shortBranchUsesCanopy(index)
                ? 0.42D
                : shortBranchUsesInterior(index) ? 0.56D : 0.64D;
        // Direction mixes the rotated radial (0.72), the vertical bias and a little of the parent
        // tangent (0.16), then is normalized. Straight up is the fallback.
        Vector3d direction = safeNormalize(radial.func_186678_a(0.72D)
                        .func_72441_c(0.0D, verticalBias, 0.0D)
                        .func_178787_e(tangent.func_186678_a(0.16D)),
                new Vector3d(0.0D, 1.0D, 0.0D));
        double minimumLength = shortBranchUsesCanopy(index)
                ? 0.85D : shortBranchUsesInterior(index) ? 0.78D : 0.72D;
        // Length is the role minimum plus 0..1.38; a canopy twig reaches 0.85..2.23.
        double length = minimumLength + random01(seed, index, 167) * 1.38D;
        // The binormal bend and the small upward lift both vanish at t = 0 and t = 1, so the tip
        // is origin + direction × length.
        double curve = signed(seed, index, 173) * Math.sin(Math.PI * t) * 0.24D;
        return origin.func_178787_e(direction.func_186678_a(length * t))
                .func_178787_e(binormal.func_186678_a(curve))
                .func_72441_c(0.0D, Math.sin(Math.PI * t) * 0.16D, 0.0D);
    }

    /** Global reveal at which the parent has grown to this short branch's origin. */
    public static double shortBranchRevealThreshold(int seed, int shortBranchIndex) {
        int index = Math.floorMod(shortBranchIndex, SHORT_BRANCH_COUNT);
        int parent = shortBranchParentIndex(index);
        double parentT = shortBranchParentProgress(seed, index);
        if (shortBranchUsesInterior(index)) {
            // Interior and primary twigs invert their parent's reveal at the fork point directly.
            return globalForInteriorRootProgress(parent, parentT);
        }
        if (!shortBranchUsesCanopy(index)) {
            return globalForRootProgress(parent, parentT);
        }
        // Canopy twigs combine the two conditions of globalForCanopyProgress: the canopy gate past
        // 0.24 and the primary root under the canopy branch reaching the point that supports this
        // progress. The larger threshold wins.
        double forkThreshold = 0.24D + 0.76D * inverseSmoothstep(parentT);
        double canopyOrigin = canopyOriginProgress(seed, parent);
        double requiredRootProgress = canopyOrigin
                + (1.0D - canopyOrigin) * inverseSmoothstep(parentT);
        double supportThreshold = globalForRootProgress(parent, requiredRootProgress);
        return Math.max(forkThreshold, supportThreshold);
    }

    public static double shortBranchReveal(double globalReveal, int seed, int shortBranchIndex) {
        double threshold = shortBranchRevealThreshold(seed, shortBranchIndex);
        // Same easing as secondaryBranchReveal, from the threshold to full at global 1.
        return smoothstep(clamp((clamp(globalReveal, 0.0D, 1.0D) - threshold)
                / Math.max(1.0e-8D, 1.0D - threshold), 0.0D, 1.0D));
    }

    /**
     * Authored parent family of one leaf cluster. In each packet of eight,
     * five leaves sit on secondary branches, one on a short twig, and the last
     * two cycle through the primary, weave, interior and canopy families.
     */
    private static LeafParentType authoredLeafParentType(int leafIndex) {
        // Position within its eight-leaf packet. Positions 0-4 and 5 are fixed, so 32 packets give
        // 160 secondary and 32 short-twig leaves.
        int packetPosition = Math.floorMod(leafIndex, 8);
        if (packetPosition < 5) {
            return LeafParentType.SECONDARY;
        }
        if (packetPosition == 5) {
            return LeafParentType.SHORT_TWIG;
        }
        // Positions 6 and 7 of each packet number the 64 remaining leaves 0..63. Leaf 14 (packet
        // 1, position 6) gets major ordinal 2, INTERIOR.
        int majorOrdinal = Math.floorDiv(leafIndex, 8) * 2 + packetPosition - 6;
        // The first 48 major ordinals cycle through four families, giving 12 each.
        if (majorOrdinal < 48) {
            switch (Math.floorMod(majorOrdinal, 4)) {
                case 0:
                    return LeafParentType.PRIMARY;
                case 1:
                    return LeafParentType.CENTRAL_WEAVE;
                case 2:
                    return LeafParentType.INTERIOR;
                default:
                    return LeafParentType.CANOPY;
            }
        }
        // The last 16 contain no interior entries: 6 primary, 4 weave and 6 canopy, which brings
        // the totals to 18, 16, 12 and 18. Leaf 198 gets tail 0, PRIMARY, and leaf 199 tail 1,
        // CENTRAL_WEAVE.
        int tail = majorOrdinal - 48;
        if (tail == 0 || tail == 3 || tail == 5 || tail == 8 || tail == 10
                || tail == 13) {
            return LeafParentType.PRIMARY;
        }
        if (tail == 1 || tail == 6 || tail == 11 || tail == 14) {
            return LeafParentType.CENTRAL_WEAVE;
        }
        return LeafParentType.CANOPY;
    }

    public static LeafParentType leafParentType(int leafIndex) {
        // Wraps any int into 0..255 before reading the table built at class load.
        return LEAF_PARENT_TYPES[Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT)];
    }

    public static int leafFamilyOrdinal(int leafIndex) {
        return LEAF_FAMILY_ORDINALS[Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT)];
    }

    public static int leafParentIndex(int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        // The family ordinal turns into a parent index by wrapping over that family's size, so
        // leaves spread evenly over parents.
        int ordinal = leafFamilyOrdinal(index);
        switch (leafParentType(index)) {
            case PRIMARY:
                return Math.floorMod(ordinal, PRIMARY_ROOT_COUNT);
            case CENTRAL_WEAVE:
                return Math.floorMod(ordinal, CENTRAL_WEAVE_ROOT_COUNT);
            case INTERIOR:
                return Math.floorMod(ordinal, INTERIOR_ROOT_COUNT);
            case CANOPY:
                return Math.floorMod(ordinal, CANOPY_BRANCH_COUNT);
            case SECONDARY:
                return Math.floorMod(ordinal, SECONDARY_BRANCH_COUNT);
            case SHORT_TWIG:
                // Twig-leaf ordinals run 0..31 and index the 32-entry table directly, with no
                // wrapping.
                return RETAINED_LEAF_TWIG_PARENTS[ordinal];
            default:
                throw new IllegalStateException("Unknown Deep Forest leaf parent.");
        }
    }

    /**
     * A leaf is kept at a level of detail only if its whole parent chain is
     * selected, so it never appears in free space.
     */
    public static boolean leafParentSelectedForLod(
            int leafIndex, int primaryCount, int centralCount, int interiorCount,
            int canopyCount, int secondaryCount,
            int twigCount) {
        // Each case checks the parent and, through the lod helpers, that parent's own parents.
        int parent = leafParentIndex(leafIndex);
        switch (leafParentType(leafIndex)) {
            case PRIMARY:
                return lodPrimarySelected(parent, primaryCount);
            case CENTRAL_WEAVE:
                return lodCentralSelected(parent, primaryCount, centralCount);
            case INTERIOR:
                return lodInteriorSelected(parent, interiorCount);
            case CANOPY:
                return lodCanopySelected(parent, primaryCount, canopyCount);
            case SECONDARY:
                return lodSecondarySelected(parent, primaryCount,
                        centralCount, interiorCount, canopyCount, secondaryCount);
            case SHORT_TWIG:
                return lodTwigSelected(parent, primaryCount, interiorCount,
                        canopyCount, twigCount);
            default:
                return false;
        }
    }

    /**
     * Primary roots have no parent, so only their own slot matters.
     */
    static boolean lodPrimarySelected(int rootIndex, int primaryCount) {
        return lodIndexSelected(rootIndex, PRIMARY_ROOT_COUNT, primaryCount);
    }

    static boolean lodCentralSelected(int rootIndex, int primaryCount, int centralCount) {
        // A weave root is kept only if its primary parent is kept too, so a weave never floats
        // without its root.
        return lodIndexSelected(rootIndex, CENTRAL_WEAVE_ROOT_COUNT, centralCount)
                && lodPrimarySelected(centralWeaveParentPrimaryIndex(rootIndex), primaryCount);
    }

    static boolean lodInteriorSelected(int rootIndex, int interiorCount) {
        return lodIndexSelected(rootIndex, INTERIOR_ROOT_COUNT, interiorCount);
    }

    static boolean lodCanopySelected(int branchIndex, int primaryCount, int canopyCount) {
        // A canopy branch depends on the primary root with the same index, the one
        // canopyBranchPoint grows from.
        return lodIndexSelected(branchIndex, CANOPY_BRANCH_COUNT, canopyCount)
                && lodPrimarySelected(branchIndex, primaryCount);
    }

    static boolean lodSecondarySelected(int branchIndex, int primaryCount, int centralCount,
                                        int interiorCount, int canopyCount,
                                        int secondaryCount) {
        // The branch's own slot is checked first. Its parent chain is consulted only if the branch
        // itself is kept.
        if (!lodIndexSelected(branchIndex, SECONDARY_BRANCH_COUNT, secondaryCount)) {
            return false;
        }
        int parent = secondaryBranchParentIndex(branchIndex);
        switch (secondaryBranchParentType(branchIndex)) {
            case PRIMARY:
                return lodPrimarySelected(parent, primaryCount);
            case CENTRAL_WEAVE:
                return lodCentralSelected(parent, primaryCount, centralCount);
            case INTERIOR:
                return lodInteriorSelected(parent, interiorCount);
            case CANOPY:
                return lodCanopySelected(parent, primaryCount, canopyCount);
            default:
                return false;
        }
    }

    static boolean lodTwigSelected(int twigIndex, int primaryCount, int interiorCount,
                                   int canopyCount, int twigCount) {
        // Twigs follow the same parent split as shortBranchParentIndex.
        if (!lodIndexSelected(twigIndex, SHORT_BRANCH_COUNT, twigCount)) {
            return false;
        }
        int parent = shortBranchParentIndex(twigIndex);
        if (shortBranchUsesInterior(twigIndex)) {
            return lodInteriorSelected(parent, interiorCount);
        }
        if (shortBranchUsesCanopy(twigIndex)) {
            return lodCanopySelected(parent, primaryCount, canopyCount);
        }
        return lodPrimarySelected(parent, primaryCount);
    }

    private static boolean lodIndexSelected(int index, int total, int count) {
        // Counts below 0 select nothing; counts above total select all.
        int boundedCount = Math.max(0, Math.min(total, count));
        for (int slot = 0; slot < boundedCount; ++slot) {
            // Picks evenly spaced indices slot × total / count. For total 18 and count 6 they are
            // 0, 3, 6, 9, 12 and 15; for count 4 they are 0, 4, 9 and 13.
            if (slot * total / Math.max(1, boundedCount) == index) {
                return true;
            }
        }
        return false;
    }

    public static boolean leafUsesSecondaryBranch(int leafIndex) {
        return leafParentType(leafIndex) == LeafParentType.SECONDARY;
    }

    public static int leafParentSecondaryBranch(int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        // For leaves on other families, index × 37 modulo 40 still yields a branch index in range.
        return leafUsesSecondaryBranch(index)
                ? leafParentIndex(index)
                : Math.floorMod(index * 37, SECONDARY_BRANCH_COUNT);
    }

    public static int leafParentShortBranch(int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        // Same pattern: leaves not on twigs get index × 37 modulo 72.
        return leafParentType(index) == LeafParentType.SHORT_TWIG
                ? leafParentIndex(index)
                : Math.floorMod(index * 37, SHORT_BRANCH_COUNT);
    }

    public static double leafParentProgress(int seed, int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        int ordinal = leafFamilyOrdinal(index);
        double random = random01(seed, index, 179);
        switch (leafParentType(index)) {
            case PRIMARY:
                return 0.18D + random * 0.70D;
            case CENTRAL_WEAVE:
                // ordinal / 8 is integer division, 0 or 1. The two leaves of one weave root sit at
                // 0.30..0.36 and 0.72..0.78 and never overlap.
                return 0.30D + ordinal / CENTRAL_WEAVE_ROOT_COUNT * 0.42D
                        + random * 0.06D;
            case INTERIOR:
                return 0.18D + random * 0.68D;
            case CANOPY:
                return 0.28D + random * 0.62D;
            case SECONDARY:
                // ordinal / 40 is 0..3, so each branch's four leaves sit in separate windows
                // starting at 0.24, 0.465, 0.69 and 0.915, each only 0.035 wide.
                return 0.24D + ordinal / SECONDARY_BRANCH_COUNT * 0.225D
                        + random * 0.035D;
            case SHORT_TWIG:
                // Twig leaves sit on the outer part of the twig, 0.42..0.98 of its length.
                return 0.42D + random * 0.56D;
            default:
                throw new IllegalStateException("Unknown Deep Forest leaf parent.");
        }
    }

    public static Vector3d leafClusterPosition(
            int seed, int leafIndex, double maximumRadius) {
        // Uncached path: weave, interior, secondary and twig parents rebuild their knots per call.
        return leafClusterPositionInternal(null, seed, leafIndex, maximumRadius);
    }

    public static Vector3d leafClusterPosition(CurveSet curves, int seed,
                                               int leafIndex, double maximumRadius) {
        // Same seed and radius check before any cached curve is used.
        validateCurveSet(curves, seed, maximumRadius);
        return leafClusterPositionInternal(curves, seed, leafIndex, maximumRadius);
    }

    private static Vector3d leafClusterPositionInternal(
            CurveSet curves, int seed, int leafIndex, double maximumRadius) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        int parent = leafParentIndex(index);
        double parentT = leafParentProgress(seed, index);
        switch (leafParentType(index)) {
            case PRIMARY:
                return primaryRootPoint(seed, parent, parentT, maximumRadius);
            case CENTRAL_WEAVE:
                // Cached and uncached evaluations use the same knots and evaluator, so either path
                // returns the same position.
                return curves == null
                        ? centralWeaveRootPoint(seed, parent, parentT, maximumRadius)
                        : curves.centralWeaveRootCurve(parent).pointAt(parentT);
            case INTERIOR:
                return curves == null
                        ? interiorRootPoint(seed, parent, parentT, maximumRadius)
                        : curves.interiorRootCurve(parent).pointAt(parentT);
            case CANOPY:
                return canopyBranchPoint(seed, parent, parentT, maximumRadius);
            case SECONDARY:
                return curves == null
                        ? secondaryBranchPoint(
                        seed, parent, parentT, maximumRadius)
                        : curves.secondaryBranchCurve(parent).pointAt(parentT);
            case SHORT_TWIG:
                // Twig leaves reuse the twig path, so the CurveSet also serves interior-parented
                // twigs.
                return shortBranchPointInternal(
                        curves, seed, parent, parentT, maximumRadius);
            default:
                throw new IllegalStateException("Unknown Deep Forest leaf parent.");
        }
    }

    /** Each leaf remains locked to its parent's authored-progress-to-global mapping. */
    public static double leafRevealThreshold(int seed, int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        int parent = leafParentIndex(index);
        double parentT = leafParentProgress(seed, index);
        switch (leafParentType(index)) {
            case PRIMARY:
                // Each leaf inverts its parent's reveal at its own progress, so it appears just as
                // its parent grows past it.
                return globalForRootProgress(parent, parentT);
            case CENTRAL_WEAVE:
                return centralWeaveRootGlobalRevealThreshold(seed, parent, parentT);
            case INTERIOR:
                return globalForInteriorRootProgress(parent, parentT);
            case CANOPY:
                return globalForCanopyProgress(seed, parent, parentT);
            case SECONDARY: {
                // Inverts secondaryBranchReveal: the branch's eased reveal reaches parentT at
                // threshold + (1 − threshold) × inverseSmoothstep(parentT).
                double branchThreshold = secondaryBranchRevealThreshold(seed, parent);
                return branchThreshold + (1.0D - branchThreshold)
                        * inverseSmoothstep(parentT);
            }
            case SHORT_TWIG: {
                // The same inversion for twig leaves, using the twig's own threshold.
                double twigThreshold = shortBranchRevealThreshold(seed, parent);
                return twigThreshold + (1.0D - twigThreshold)
                        * inverseSmoothstep(parentT);
            }
            default:
                throw new IllegalStateException("Unknown Deep Forest leaf parent.");
        }
    }

    public static double leafReveal(double globalReveal, int seed, int leafIndex) {
        double threshold = leafRevealThreshold(seed, leafIndex);
        // Leaves fade in over at most 0.10 of global reveal, and over less if the threshold is
        // above 0.9. Threshold 0.5 gives a window of 0.10, so global 0.55 yields smoothstep(0.5) =
        // 0.5.
        double revealWindow = Math.max(1.0e-8D, Math.min(0.10D, 1.0D - threshold));
        return smoothstep(clamp((clamp(globalReveal, 0.0D, 1.0D) - threshold)
                / revealWindow, 0.0D, 1.0D));
    }

    public static double leafClusterScale(int seed, int leafIndex) {
        // Scale 0.42..0.80 of the base cluster size.
        return 0.42D + random01(seed, Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT), 181) * 0.38D;
    }

    public static Vector3d leafClusterNormal(int seed, int leafIndex) {
        int index = Math.floorMod(leafIndex, LEAF_CLUSTER_COUNT);
        // A random azimuth with a vertical component in −0.55..0.55, normalized. Normals tilt at
        // most about 29 degrees (atan 0.55) off the horizontal.
        double azimuth = random01(seed, index, 191) * TWO_PI;
        double y = signed(seed, index, 193) * 0.55D;
        return safeNormalize(new Vector3d(Math.cos(azimuth), y, Math.sin(azimuth)),
                new Vector3d(0.0D, 1.0D, 0.0D));
    }

    /**
     * The first half of the blossom clusters sit near short-branch tips, the
     * rest on canopy branches.
     */
    public static Vector3d blossomPosition(int seed, int clusterIndex, double maximumRadius) {
        // Uncached path, which rebuilds an interior parent's knots when the twig sits on an
        // interior root.
        return blossomPositionInternal(
                null, seed, clusterIndex, maximumRadius);
    }

    public static Vector3d blossomPosition(CurveSet curves, int seed,
                                           int clusterIndex, double maximumRadius) {
        // Same seed and radius check as the other CurveSet overloads.
        validateCurveSet(curves, seed, maximumRadius);
        return blossomPositionInternal(
                curves, seed, clusterIndex, maximumRadius);
    }

    private static Vector3d blossomPositionInternal(
            CurveSet curves, int seed, int clusterIndex, double maximumRadius) {
        int index = Math.floorMod(clusterIndex, BLOSSOM_CLUSTER_COUNT);
        if (blossomUsesShortBranch(index)) {
            return shortBranchPointInternal(
                    curves, seed, blossomParentShortBranch(index),
                    blossomParentProgress(seed, index), maximumRadius);
        }
        // Canopy blossoms use branch index × 11 modulo 18 at 0.46..0.98 along the branch, the
        // upper part of the canopy.
        int branch = Math.floorMod(index * 11, CANOPY_BRANCH_COUNT);
        double t = 0.46D + random01(seed, index, 83) * 0.52D;
        return canopyBranchPoint(seed, branch, t, maximumRadius);
    }

    public static boolean blossomUsesShortBranch(int clusterIndex) {
        // Wraps first, so cluster 36 counts as cluster 0, a short-twig blossom.
        return Math.floorMod(clusterIndex, BLOSSOM_CLUSTER_COUNT)
                < BLOSSOM_SHORT_BRANCH_COUNT;
    }

    public static int blossomParentShortBranch(int clusterIndex) {
        int index = Math.floorMod(clusterIndex, BLOSSOM_CLUSTER_COUNT);
        // Spreads the 18 twig blossoms over twigs by index × 17 + 7 modulo 72. Cluster 0 lands on
        // twig 7.
        return Math.floorMod(index * 17 + 7, SHORT_BRANCH_COUNT);
    }

    public static double blossomParentProgress(int seed, int clusterIndex) {
        int index = Math.floorMod(clusterIndex, BLOSSOM_CLUSTER_COUNT);
        // Blossoms sit at 68 % to 99 % of the twig's length, near the tip.
        return 0.68D + random01(seed, index, 89) * 0.31D;
    }

    public static double blossomScale(int seed, int clusterIndex) {
        int index = Math.floorMod(clusterIndex, BLOSSOM_CLUSTER_COUNT);
        // Linear between BLOSSOM_MIN_SCALE and BLOSSOM_MAX_SCALE, 0.75..1.15.
        return BLOSSOM_MIN_SCALE + random01(seed, index, 97)
                * (BLOSSOM_MAX_SCALE - BLOSSOM_MIN_SCALE);
    }

    /**
     * Places a pollen-smoke sample in one of five radial bands and three
     * height layers, slowly orbiting the centre with a small wobble.
     */
    public static Vector3d pollenSmokePosition(
            int seed, int smokeIndex, float visualAge, double maximumRadius) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        int radialBand = pollenSmokeRadialBand(index);
        int ordinal = pollenSmokeRadialOrdinal(index);
        // Additive golden-ratio sequence within the band, offset by a seeded per-band shift and
        // wrapped into 0..1 with positiveModulo.
        double radialUnit = positiveModulo((ordinal + 0.5D) * GOLDEN_RATIO_CONJUGATE
                + random01(seed, radialBand, 211), 1.0D);
        double radiusFraction = POLLEN_SMOKE_RADIAL_MIN_FRACTIONS[radialBand]
                + (POLLEN_SMOKE_RADIAL_MAX_FRACTIONS[radialBand]
                - POLLEN_SMOKE_RADIAL_MIN_FRACTIONS[radialBand]) * radialUnit;
        // One seeded phase shared by all samples (index 0), a fifth of a turn per band, a
        // golden-angle step per ordinal and a small per-sample jitter.
        double phase = random01(seed, 0, 197) * TWO_PI
                + radialBand * TWO_PI / POLLEN_SMOKE_RADIAL_BAND_COUNT
                + ordinal * GOLDEN_ANGLE
                + signed(seed, index, 199) * 0.045D;
        double wobblePhase = random01(seed, index, 213) * TWO_PI;
        // Each sample orbits one way or the other by seed at 0.0007..0.0018 rad per age unit, with
        // a slow wobble of ±0.035 rad.
        double orbitDirection = random01(seed, index, 217) < 0.5D ? -1.0D : 1.0D;
        double orbitSpeed = (0.0007D + random01(seed, index, 219) * 0.0011D)
                * orbitDirection;
        double orbit = phase + visualAge * orbitSpeed
                + Math.sin(visualAge * 0.013D + wobblePhase) * 0.035D;
        // Breathes in and out by up to 1.4 % of maximumRadius. The max with 0 keeps band-0 samples
        // from crossing the centre.
        double radialDrift = Math.sin(visualAge * 0.017D + wobblePhase)
                * maximumRadius * 0.014D;
        double radius = Math.max(0.0D, radiusFraction * maximumRadius + radialDrift);
        double x = Math.cos(orbit) * radius;
        double z = Math.sin(orbit) * radius;
        int verticalLayer = pollenSmokeVerticalLayer(index);
        double heightUnit = random01(seed, index, 223);
        double baseY;
        // Layers span heights 0.28..2.28, 2.15..5.25 and 5.05..7.45. A shared bob of ±0.38
        // follows.
        if (verticalLayer == 0) {
            baseY = 0.28D + heightUnit * 2.00D;
        } else if (verticalLayer == 1) {
            baseY = 2.15D + heightUnit * 3.10D;
        } else {
            baseY = 5.05D + heightUnit * 2.40D;
        }
        double y = baseY + Math.sin(visualAge * 0.019D + wobblePhase * 1.3D) * 0.38D;
        return new Vector3d(x, y, z);
    }

    /** Validates a sample slot against the sample budget and returns it unchanged. */
    public static int pollenSmokeSampleIndex(int slot, int sampleCount) {
        // Accepts only 1..192 samples and a slot inside the count; anything else throws
        // IllegalArgumentException.
        if (sampleCount < 1 || sampleCount > MAX_POLLEN_SMOKE_SAMPLES
                || slot < 0 || slot >= sampleCount) {
            throw new IllegalArgumentException(
                    "Deep Forest smoke selection exceeds its authored budget.");
        }
        return slot;
    }

    public static int pollenSmokeRadialBand(int smokeIndex) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        // Within each 12-slot packet, band 0 gets 1 slot, band 1 gets 2 and bands 2-4 get 3 each.
        int packetSlot = Math.floorMod(index, POLLEN_SMOKE_RADIAL_PACKET_SIZE);
        if (packetSlot == 0) {
            return 0;
        }
        if (packetSlot < 3) {
            return 1;
        }
        if (packetSlot < 6) {
            return 2;
        }
        if (packetSlot < 9) {
            return 3;
        }
        return 4;
    }

    /** Position of a sample among the samples of its radial band. */
    private static int pollenSmokeRadialOrdinal(int smokeIndex) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        // Combines the packet number with the slot offset inside the band so every sample in a
        // band gets a unique ordinal. Index 14 (packet 1, slot 2) is band 1, ordinal 3; index 7 is
        // band 3, ordinal 1.
        int packet = Math.floorDiv(index, POLLEN_SMOKE_RADIAL_PACKET_SIZE);
        int packetSlot = Math.floorMod(index, POLLEN_SMOKE_RADIAL_PACKET_SIZE);
        int band = pollenSmokeRadialBand(index);
        if (band == 0) {
            return packet;
        }
        if (band == 1) {
            return packet * 2 + packetSlot - 1;
        }
        int firstSlot = band == 2 ? 3 : band == 3 ? 6 : 9;
        return packet * 3 + packetSlot - firstSlot;
    }

    public static int pollenSmokeVerticalLayer(int smokeIndex) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        // Each 24-sample block shifts the eight-slot pattern by 3, so layer assignment does not
        // repeat in step with the 12-slot radial packets.
        int macroPacket = Math.floorDiv(index, 24);
        int packetSlot = Math.floorMod(index + macroPacket * 3, 8);
        // Slots 0-3 go to the low layer, 4-6 to the middle and 7 to the top, giving 96, 72 and 24
        // of the 192 samples. Index 25 gives (25 + 3) mod 8 = 4, the middle layer.
        return packetSlot < 4 ? 0 : packetSlot < 7 ? 1 : 2;
    }

    public static double pollenSmokeHalfSize(int seed, int smokeIndex) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        // Band-0 samples, near the centre, are capped at 3.4 instead of 4.25.
        double maximum = pollenSmokeRadialBand(index) == 0
                ? 3.4D : POLLEN_SMOKE_MAX_HALF_SIZE;
        return POLLEN_SMOKE_MIN_HALF_SIZE + random01(seed, index, 241)
                * (maximum - POLLEN_SMOKE_MIN_HALF_SIZE);
    }

    /** Prevents the whole scaffold from becoming thick smoke in one frame. */
    public static double pollenSmokeReveal(double blossomProgress, int smokeIndex) {
        int index = Math.floorMod(smokeIndex, MAX_POLLEN_SMOKE_SAMPLES);
        // 13 and 192 share no factor, so the samples get distinct delays from 0 up to 0.28. Sample
        // 1 waits until 13/192 × 0.28 ≈ 0.019.
        double delay = (double) Math.floorMod(index * 13, MAX_POLLEN_SMOKE_SAMPLES)
                / MAX_POLLEN_SMOKE_SAMPLES * 0.28D;
        return smoothstep(clamp((clamp(blossomProgress, 0.0D, 1.0D) - delay)
                / (1.0D - delay), 0.0D, 1.0D));
    }

    public static Vector3d fallingPetalPosition(
            int seed, int petalIndex, float pollenAge, double maximumRadius) {
        double phase = random01(seed, petalIndex, 131) * TWO_PI;
        // The square root spreads petals evenly over the disc's area instead of crowding the
        // centre, within 0.9 of the radius.
        double radius = Math.sqrt(random01(seed, petalIndex, 137)) * maximumRadius * 0.9D;
        // Loop position in 0..9 grows with age at 0.030..0.055 per unit and wraps, so each petal
        // falls from y 9.2 to 0.2 and restarts at the top.
        double loop = positiveModulo(pollenAge * (0.030D + random01(seed, petalIndex, 139) * 0.025D)
                + random01(seed, petalIndex, 149) * 9.0D, 9.0D);
        double y = 9.2D - loop;
        // Sideways sway of ±0.7 perpendicular to the petal's radial direction.
        double sway = Math.sin(pollenAge * 0.045D + phase) * 0.7D;
        return new Vector3d(Math.cos(phase) * radius - Math.sin(phase) * sway, y,
                Math.sin(phase) * radius + Math.cos(phase) * sway);
    }

    public static double random01(int seed, int index, int salt) {
        // Each int factor is widened to long before multiplying, and overflow wraps, which is
        // harmless for hashing. Seed, index and salt all change the mixed value.
        long mixed = seed * 341873128712L + index * 132897987541L + salt * 42317861L;
        mixed ^= (mixed >>> 13);
        mixed *= 25214903917L;
        mixed ^= (mixed >>> 17);
        // Keeps the low 24 bits and divides by 2^24, so results lie in 0..1 − 2^−24 and never
        // reach 1.
        return (mixed & 0xFFFFFFL) / 16777216.0D;
    }

    private static double signed(int seed, int index, int salt) {
        // Maps random01 onto −1..1, used for symmetric jitter.
        return random01(seed, index, salt) * 2.0D - 1.0D;
    }

    private static Vector3d boundTarget(Vector3d target, double maximumRadius) {
        // Only the horizontal distance is bounded. A target at horizontal 50 with radius 10 scales
        // x and z by 0.2, so (30, y, 40) becomes (6, y', 8).
        double horizontal = Math.sqrt(target.field_72450_a * target.field_72450_a
                + target.field_72449_c * target.field_72449_c);
        // Targets already inside the radius, or nearly on the axis, keep scale 1, which avoids
        // dividing by almost zero.
        double scale = horizontal <= maximumRadius || horizontal < 1.0e-7D
                ? 1.0D : maximumRadius / horizontal;
        return new Vector3d(target.field_72450_a * scale,
                MathHelper.func_151237_a(target.field_72448_b, -1.0D, 12.0D),
                target.field_72449_c * scale);
    }

    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        // Returns the fallback instead of normalizing a near-zero vector, so frames and directions
        // never turn into NaN.
        return value.func_189985_c() < 1.0e-10D ? fallback : value.func_72432_b();
    }

    private static Vector3d interpolateDirection(Vector3d from, Vector3d to, double progress) {
        // Normalizes both inputs; a degenerate end falls back to the start, so the result is the
        // start direction.
        Vector3d start = safeNormalize(from, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d end = safeNormalize(to, start);
        double amount = clamp(progress, 0.0D, 1.0D);
        double dot = clamp(start.func_72430_b(end), -1.0D, 1.0D);
        // Nearly parallel (within about 1.8 degrees): a normalized linear blend, because the
        // spherical formula's 1 / sin(angle) would blow up.
        if (dot > 0.9995D) {
            return safeNormalize(start.func_186678_a(1.0D - amount)
                    .func_178787_e(end.func_186678_a(amount)), start);
        }
        // Nearly opposite: rotates through a perpendicular axis picked away from start, because
        // the great-circle plane is undefined.
        if (dot < -0.9995D) {
            Vector3d basis = Math.abs(start.field_72450_a) < 0.8D
                    ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
            Vector3d perpendicular = safeNormalize(start.func_72431_c(basis),
                    new Vector3d(0.0D, 0.0D, 1.0D));
            double angle = Math.PI * amount;
            return start.func_186678_a(Math.cos(angle))
                    .func_178787_e(perpendicular.func_186678_a(Math.sin(angle)));
        }
        // Spherical interpolation: constant angular speed, unit length at every amount.
        double angle = Math.acos(dot);
        double inverseSine = 1.0D / Math.sin(angle);
        return start.func_186678_a(Math.sin((1.0D - amount) * angle) * inverseSine)
                .func_178787_e(end.func_186678_a(Math.sin(amount * angle) * inverseSine));
    }

    private static Vector3d limitDirectionTurn(Vector3d from, Vector3d to, double maximumRadians) {
        Vector3d start = safeNormalize(from, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d end = safeNormalize(to, start);
        // The angle is clamped before acos so rounding just above 1 cannot give NaN.
        double angle = Math.acos(clamp(start.func_72430_b(end), -1.0D, 1.0D));
        // Beyond the limit, interpolates the fraction max / angle of the way. A 120-degree turn
        // limited to 72 degrees uses 0.6, landing exactly 72 degrees from the start.
        return angle <= maximumRadians
                ? end : interpolateDirection(start, end, maximumRadians / angle);
    }

    private static void validateControlKnots(Vector3d[] controlKnots) {
        // Fewer than two knots leaves no segment to evaluate.
        if (controlKnots == null || controlKnots.length < 2) {
            throw new IllegalArgumentException(
                    "A Deep Forest authored curve requires at least two knots.");
        }
        for (Vector3d knot : controlKnots) {
            if (knot == null || !finite(knot)) {
                throw new IllegalArgumentException(
                        "Deep Forest authored curve knots must be finite.");
            }
        }
    }

    private static void validateCurveSet(CurveSet curves, int seed, double maximumRadius) {
        // Compares the radius bit for bit, so 10.0 and 10.000000001 differ and the set is
        // rejected.
        if (curves == null || curves.getSeed() != seed
                || Double.doubleToLongBits(curves.getMaximumRadius())
                        != Double.doubleToLongBits(maximumRadius)) {
            throw new IllegalArgumentException(
                    "Deep Forest CurveSet must match the visual seed and radius.");
        }
    }

    /**
     * Per-axis harmonic-mean tangent, zero at local extrema, so the curve does
     * not overshoot a neighboring authored knot while keeping tangent
     * continuity. Endpoints use their adjacent chord.
     */
    private static Vector3d curveKnotTangent(Vector3d[] knots, int index) {
        // Endpoints use their single adjacent chord, so the curve leaves the first knot toward the
        // second and meets the last along the final chord.
        if (index <= 0) {
            return knots[1].func_178788_d(knots[0]);
        }
        if (index >= knots.length - 1) {
            return knots[knots.length - 1].func_178788_d(knots[knots.length - 2]);
        }
        Vector3d previous = knots[index - 1];
        Vector3d current = knots[index];
        Vector3d next = knots[index + 1];
        // Each axis is limited on its own, so an axis with a local extremum at this knot gets
        // slope 0 while the other axes keep theirs.
        return new Vector3d(
                monotoneCurveTangent(previous.field_72450_a, current.field_72450_a, next.field_72450_a),
                monotoneCurveTangent(previous.field_72448_b, current.field_72448_b, next.field_72448_b),
                monotoneCurveTangent(previous.field_72449_c, current.field_72449_c, next.field_72449_c));
    }

    private static double monotoneCurveTangent(double previous, double current, double next) {
        double before = current - previous;
        double after = next - current;
        // Opposite-signed or zero chords mark an extremum or a flat span, where slope 0 prevents
        // overshoot past the knot's value.
        if (before * after <= 0.0D) {
            return 0.0D;
        }
        // Harmonic mean times 2: chords 1 and 3 give 2 × 3 / 4 = 1.5, nearer the smaller chord,
        // which keeps the span monotone.
        return 2.0D * before * after / (before + after);
    }

    private static boolean finite(Vector3d value) {
        // All three components must be finite. NaN or infinity in any one fails.
        return Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }

    private static double smoothstep(double value) {
        // 3v² − 2v³: 0 and 1 at the ends with zero slope there, and 0.15625 at 0.25. Callers clamp
        // input to 0..1 first.
        return value * value * (3.0D - 2.0D * value);
    }

    private static double globalForRootProgress(int rootIndex, double rootProgress) {
        // Inverse of rootReveal: same delay, then the span rescaled by inverseSmoothstep. Root 1
        // at progress 0.5 gives 0.0856 + 0.9144 × 0.5 ≈ 0.543.
        double delay = (double) Math.floorMod(rootIndex * 7, PRIMARY_ROOT_COUNT)
                / PRIMARY_ROOT_COUNT * 0.22D;
        return delay + (1.0D - delay) * inverseSmoothstep(clamp(rootProgress, 0.0D, 1.0D));
    }

    private static double interiorRootRevealDelay(int rootIndex) {
        // The delay shared by interiorRootReveal and its inverse, so the two stay consistent.
        return 0.08D + Math.floorMod(rootIndex * 5, INTERIOR_ROOT_COUNT)
                / (double) INTERIOR_ROOT_COUNT * 0.20D;
    }

    private static double centralWeaveRevealDelay(int rootIndex) {
        // The delay shared by centralWeaveRootReveal and its threshold inverse.
        return 0.10D + Math.floorMod(rootIndex * 3, CENTRAL_WEAVE_ROOT_COUNT)
                / (double) CENTRAL_WEAVE_ROOT_COUNT * 0.12D;
    }

    private static double globalForInteriorRootProgress(int rootIndex, double rootProgress) {
        double delay = interiorRootRevealDelay(rootIndex);
        // Inverts interiorRootReveal the same way globalForRootProgress inverts rootReveal.
        return delay + (1.0D - delay) * inverseSmoothstep(clamp(rootProgress, 0.0D, 1.0D));
    }

    private static double globalForCanopyProgress(int seed, int branchIndex, double branchProgress) {
        double local = clamp(branchProgress, 0.0D, 1.0D);
        double inverse = inverseSmoothstep(local);
        // Inverts both terms of canopyBranchReveal. For origin 0.5, local 0.5 and root 0: the fork
        // gate gives 0.62 and the root must reach 0.75, which needs global ≈ 0.674. The larger
        // value wins.
        double forkThreshold = 0.24D + 0.76D * inverse;
        int parent = Math.floorMod(branchIndex, PRIMARY_ROOT_COUNT);
        double origin = canopyOriginProgress(seed, branchIndex);
        double requiredRoot = origin + (1.0D - origin) * inverse;
        return Math.max(forkThreshold, globalForRootProgress(parent, requiredRoot));
    }

    private static double supportedChildReveal(double parentReveal, double originProgress) {
        // Child progress is how far the parent reveal has moved past the fork, scaled to the
        // remaining span. Parent 0.7 and fork 0.4 give 0.5. The 1e-8 floor handles a fork at 1.
        return smoothstep(clamp((parentReveal - originProgress)
                / Math.max(1.0e-8D, 1.0D - originProgress), 0.0D, 1.0D));
    }

    private static double inverseSmoothstep(double value) {
        double target = clamp(value, 0.0D, 1.0D);
        double lower = 0.0D;
        double upper = 1.0D;
        // Bisection works because smoothstep increases on 0..1. 48 halvings shrink the bracket to
        // 2^−48, so inverseSmoothstep(0.15625) returns 0.25 to near double precision.
        for (int iteration = 0; iteration < 48; ++iteration) {
            double middle = (lower + upper) * 0.5D;
            if (smoothstep(middle) < target) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        return (lower + upper) * 0.5D;
    }

    private static double positiveModulo(double value, double divisor) {
        // Java's % keeps the dividend's sign, so a negative result is shifted up by one divisor.
        // −0.3 modulo 1 gives 0.7.
        double result = value % divisor;
        return result < 0.0D ? result + divisor : result;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Returns the nearest bound outside the range. With NaN input, Math.min and Math.max both
        // propagate NaN.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
