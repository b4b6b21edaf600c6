/*
 * Turns the successive positions of a moving point into a short-lived trail, and then computes
 * flame samples from that trail with stateless functions. A caller passes the new position to
 * History.recordMovement once per tick. That call drops expired sections and resets on bad input,
 * on time going backwards or on a large jump. It then adds points at SAMPLE_SPACING steps along
 * the line from its cursor, and a ContactResolver can move or reject each point. A renderer reads
 * the sections through size and get, takes a budget from emissionAttempts, maps each ordinal to an
 * index with sectionIndexForAttempt and builds the sample with visualSample.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Plans Amaterasu Flame Control's world-fire trail: a bounded history of path sections and
 * deterministic visual samples derived from them.
 *
 * The quality tier and the distance tier together only choose how many emission attempts are made;
 * a sample's position and orientation depend solely on its source section, the tick, the seed and
 * the ordinal.
 */
public final class AmaterasuFlameControlTrailPlan {
    /**
     * Age limit shared by prune, visualSample's freshness and the remaining lifetime it reports.
     */
    public static final int TRAIL_LIFETIME_TICKS = 40;
    public static final double SAMPLE_SPACING = 0.55D;
    public static final double MIN_RECORD_SPEED = 0.035D;
    public static final double DISCONTINUITY_DISTANCE = 3.25D;
    public static final int MAX_INSERTIONS_PER_TICK = 8;
    public static final int MAX_HISTORY = 72;
    public static final int HARD_EMISSION_CEILING = 18;
    public static final int MAX_ATTEMPTS_PER_SECTION = 3;
    public static final double CONTACT_FOOTPRINT_RADIUS = 4.80D;
    public static final double MAX_TRAIL_RADIUS = 1.75D;
    public static final double MAX_TRAIL_HEIGHT = 4.80D;
    public static final double MAX_TRAIL_MOTION = 0.14D;
    public static final double MAX_CONTACT_HEIGHT = 0.36D;
    public static final double MIN_TRAIL_DENSITY = 0.28D;
    public static final float NEW_SECTION_SCALE = 1.55F;
    public static final float OLD_SECTION_SCALE = 0.55F;

    /**
     * Rows are selected by quality tier and columns by distance tier. For example, quality 0 with
     * distance 0 gives 18 attempts, and quality 2 with distance 2 gives 1.
     */
    private static final int[][] EMISSION_ATTEMPTS = {{18, 10, 5}, {10, 6, 3},
            {4, 2, 1}};

    private AmaterasuFlameControlTrailPlan() {
    }

    /** Resolves a prospective trail probe to the point to store; a null or non-finite result skips the section. */
    public interface ContactResolver {
        /**
         * The sequence passed in has already been consumed, so a rejected point leaves a gap in
         * the numbering.
         */
        @Nullable
        Vector3d resolve(Vector3d pathPoint, Vector3d pathDirection, int sequence);
    }

    /** Immutable historical slot. Its tick, tangent and sequence never update after construction. */
    public static final class Section {
        private final Vector3d position;
        private final Vector3d pathTangent;
        private final long birthTick;
        /**
         * Used as a noise key by visualSample, so each section's flames keep the same shape from
         * frame to frame.
         */
        private final int sequence;

        /**
         * Only History.recordMovement creates sections.
         */
        private Section(Vector3d position, Vector3d pathTangent, long birthTick, int sequence) {
            this.position = position;
            this.pathTangent = pathTangent;
            this.birthTick = birthTick;
            this.sequence = sequence;
        }

        public Vector3d getPosition() {
            return this.position;
        }

        public Vector3d getPathTangent() {
            return this.pathTangent;
        }

        public long getBirthTick() {
            return this.birthTick;
        }

        public int getSequence() {
            return this.sequence;
        }
    }

    /** Immutable presentation sample derived from one historical section. */
    public static final class VisualSample {
        private final Vector3d position;
        private final Vector3d motion;
        private final float scale;
        private final double density;
        private final int remainingLifetime;

        /**
         * Only visualSample builds these, after checking that every field is finite.
         */
        private VisualSample(Vector3d position, Vector3d motion, float scale, double density, int remainingLifetime) {
            this.position = position;
            this.motion = motion;
            this.scale = scale;
            this.density = density;
            this.remainingLifetime = remainingLifetime;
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

        public double getDensity() {
            return this.density;
        }

        public int getRemainingLifetime() {
            return this.remainingLifetime;
        }
    }

    /** Bounded trail history; recorded sections are never changed by new samples. */
    public static final class History {
        /**
         * New sections are appended, so a higher index means a newer section, which is what
         * sectionIndexForAttempt relies on.
         */
        private final List<Section> sections = new ArrayList<Section>();
        /**
         * Null means no reference point yet; the next call only seeds it.
         */
        @Nullable
        private Vector3d samplingCursor;
        /**
         * Long.MIN_VALUE marks that no tick has been seen, so the backwards-time check is skipped.
         */
        private long lastTick = Long.MIN_VALUE;
        /**
         * Reset to 0 by clear, so sequence numbers and the noise keyed on them start over after
         * every reset.
         */
        private int nextSequence;

        public int recordMovement(Vector3d center, long now, double horizontalSpeed) {
            return this.recordMovement(center, now, horizontalSpeed, null);
        }

        public int recordMovement(Vector3d center, long now, double horizontalSpeed,
                @Nullable ContactResolver contactResolver) {
            // A null resolver result ends up in isFinite, which treats null as not finite.
            if (!isFinite(center) || !Double.isFinite(horizontalSpeed) || horizontalSpeed < 0D) {
                this.clear();
                return 0;
            }
            // Sections born in the future would otherwise survive prune's age test for a while.
            // The same tick repeated is allowed.
            if (this.lastTick != Long.MIN_VALUE && now < this.lastTick) {
                this.clear();
            }
            this.lastTick = now;
            // Runs before the early returns, so expired sections are removed even on ticks that
            // record nothing.
            this.prune(now);

            // The first call after a reset gives the cursor a starting point and returns 0 without
            // adding a section.
            if (this.samplingCursor == null) {
                this.samplingCursor = center;
                return 0;
            }

            final Vector3d delta = center.func_178788_d(this.samplingCursor);
            final double distanceSquared = delta.func_189985_c();
            if (!Double.isFinite(distanceSquared)
                    || distanceSquared > DISCONTINUITY_DISTANCE * DISCONTINUITY_DISTANCE) {
                // clear resets lastTick to Long.MIN_VALUE, so it is set back to now right after
                // the cursor is reseeded.
                clear();
                this.samplingCursor = center;
                this.lastTick = now;
                return 0;
            }

            // Too slow or not yet a full spacing away from the cursor: record nothing this tick.
            if (horizontalSpeed < MIN_RECORD_SPEED || distanceSquared < SAMPLE_SPACING * SAMPLE_SPACING) {
                return 0;
            }

            final double distance = Math.sqrt(distanceSquared);
            final Vector3d direction = delta.func_186678_a(1D / distance);
            // Example: a distance of 1.8 gives floor(3.27) = 3 requests, placed at 0.55, 1.10 and
            // 1.65 along the direction.
            final int requested = (int) Math.floor(distance / SAMPLE_SPACING);
            final int insertions = Math.min(MAX_INSERTIONS_PER_TICK, requested);
            Vector3d progressiveCursor = this.samplingCursor;
            int committed = 0;
            for (int i = 1; i <= insertions; i++) {
                final Vector3d pathPoint = progressiveCursor.func_178787_e(
                        direction.func_186678_a(Math.min(distance, i * SAMPLE_SPACING)));
                final int sequence = this.nextSequence++;
                final Vector3d stored = contactResolver == null
                        ? pathPoint
                        : contactResolver.resolve(pathPoint, direction, sequence);
                // Skipped points still count toward the cursor advance below, so a rejected
                // stretch is not retried next tick.
                if (!isFinite(stored)) {
                    continue;
                }
                this.sections.add(new Section(stored, direction, now, sequence));
                committed++;
            }
            // Past the per-tick insertion cap the cursor jumps to the current center instead of
            // lagging behind it.
            if (requested > MAX_INSERTIONS_PER_TICK) {
                this.samplingCursor = center;
            } else {
                // The cursor advances by whole spacings only. In the 1.8 example it moves 1.65,
                // and the remaining 0.15 is carried into the next tick's distance.
                progressiveCursor = this.samplingCursor.func_178787_e(
                        direction.func_186678_a(insertions * SAMPLE_SPACING));
                this.samplingCursor = progressiveCursor;
            }
            // The oldest sections sit at the front and are dropped first, which keeps at most
            // MAX_HISTORY sections.
            while (this.sections.size() > MAX_HISTORY) {
                this.sections.remove(0);
            }
            return committed;
        }

        public void prune(long now) {
            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            for (int i = this.sections.size() - 1; i >= 0; i--) {
                final long age = now - this.sections.get(i).birthTick;
                // A negative age means the tick went backwards; such a section is stale.
                if (age < 0L || age >= TRAIL_LIFETIME_TICKS) {
                    this.sections.remove(i);
                }
            }
        }

        public void clear() {
            this.sections.clear();
            this.samplingCursor = null;
            this.lastTick = Long.MIN_VALUE;
            this.nextSequence = 0;
        }

        public int size() {
            return this.sections.size();
        }

        public Section get(int index) {
            return this.sections.get(index);
        }
    }

    /**
     * Both tiers are passed through MathHelper.func_76125_a with bounds 0 and 2 before indexing
     * the 3x3 table.
     */
    public static int emissionAttempts(int distanceTier, int qualityTier) {
        final int quality = MathHelper.func_76125_a(qualityTier, 0, 2);
        final int distance = MathHelper.func_76125_a(distanceTier, 0, 2);
        return EMISSION_ATTEMPTS[quality][distance];
    }

    /** Deterministically favours newer sections while consuming a fixed particle-ordinal budget. */
    public static int sectionIndexForAttempt(int sectionCount, int ordinal, int attemptCount) {
        if (sectionCount <= 0 || ordinal < 0 || attemptCount <= 0 || ordinal >= attemptCount) {
            return -1;
        }
        // Each ordinal takes the midpoint of its slice of 0..1, and the square root pulls indices
        // toward the newer end. With 10 sections and 4 attempts, u = 0.125, 0.375, 0.625 and 0.875
        // select indices 3, 6, 7 and 9.
        final double u = (ordinal + 0.5D) / attemptCount;
        return Math.min(sectionCount - 1, (int) Math.floor(Math.sqrt(u) * sectionCount));
    }

    @Nullable
    public static VisualSample visualSample(Section section, long now, int visualSeed, int ordinal) {
        // A section born after now yields no sample, so History entries created before a backward
        // tick jump produce nothing.
        if (section == null || now < section.birthTick) {
            return null;
        }
        final long age = now - section.birthTick;
        if (age >= TRAIL_LIFETIME_TICKS) {
            return null;
        }
        // Goes from 1 at birth toward 0 at the end of life. At age 10 it is 0.75.
        final double freshness = 1D - age / (double) TRAIL_LIFETIME_TICKS;
        final double angleNoise = AmaterasuFlameControlVisualPlan.deterministicNoise(
                visualSeed, 7, section.sequence, ordinal * 31 + 5);
        final double heightNoise = normalizedNoise(visualSeed, section.sequence, ordinal, 11);
        // The ordinal term adds about 137.5 degrees per step, so successive ordinals on one
        // section spread around the circle.
        final double angle = angleNoise * Math.PI + age * 0.13D + ordinal * 2.399963229728653D;
        final boolean contactFlame = (ordinal & 1) == 0;

        // Even ordinals form a low-lying contact layer; odd ordinals rise higher as the section ages.
        double height;
        double horizontalRadius;
        if (contactFlame) {
            // With heightNoise at 1 the contact height is 0.34, which is under MAX_CONTACT_HEIGHT,
            // and the radius grows with age up to MAX_TRAIL_RADIUS.
            height = Math.min(MAX_CONTACT_HEIGHT, 0.06D + heightNoise * 0.28D);
            horizontalRadius = Math.min(MAX_TRAIL_RADIUS,
                    0.24D + (1D - freshness) * 1.15D + heightNoise * 0.35D);
        } else {
            // Height gains 0.032 per tick of age. At age 39 with heightNoise at 1 it reaches about
            // 2.90, well under MAX_TRAIL_HEIGHT.
            height = Math.min(MAX_TRAIL_HEIGHT, 0.10D + heightNoise * 1.55D + age * 0.032D);
            horizontalRadius = Math.min(MAX_TRAIL_RADIUS,
                    0.16D + (1D - freshness) * 0.82D + heightNoise * 0.20D);
        }
        final Vector3d position = section.position.func_72441_c(Math.cos(angle) * horizontalRadius, height,
                Math.sin(angle) * horizontalRadius);

        final Vector3d tangent = safeHorizontal(section.pathTangent);
        // Swapping the first and third components and negating one gives a vector perpendicular to
        // the tangent with a zero middle component.
        final Vector3d side = new Vector3d(-tangent.field_72449_c, 0D, tangent.field_72450_a);
        // The motion drifts along the path, leans sideways by the angle noise, pushes outward
        // along the placement angle and rises. Odd ordinals rise faster than the contact layer.
        Vector3d motion = tangent.func_186678_a(0.012D + freshness * 0.018D)
                .func_178787_e(side.func_186678_a(angleNoise * 0.028D))
                .func_72441_c(Math.cos(angle) * 0.018D, contactFlame ? 0.018D + freshness * 0.020D
                        : 0.045D + freshness * 0.045D, Math.sin(angle) * 0.018D);
        motion = capMotion(motion, MAX_TRAIL_MOTION);

        // At age 10 the freshness is 0.75, which gives a scale of about 0.55 + 0.81 = 1.36 and a
        // density of about 0.28 + 0.72 × 0.69 = 0.77.
        final float scale = (float) (OLD_SECTION_SCALE + (NEW_SECTION_SCALE - OLD_SECTION_SCALE)
                * Math.pow(freshness, 0.72D));
        // Old sections keep a visible minimum density.
        final double density = MIN_TRAIL_DENSITY + (1D - MIN_TRAIL_DENSITY) * Math.pow(freshness, 1.3D);
        if (!isFinite(position) || !isFinite(motion) || !Float.isFinite(scale) || !Double.isFinite(density)) {
            return null;
        }
        // At age 10 this reports 30 remaining ticks. Age is below TRAIL_LIFETIME_TICKS here, so
        // the value is at least 1.
        return new VisualSample(position, motion, scale, density, TRAIL_LIFETIME_TICKS - (int) age);
    }

    /** Horizontal, bounded probe offset in path-local coordinates for contact/gameplay resolution. */
    @Nullable
    public static Vector3d contactProbePoint(Vector3d pathPoint, Vector3d pathTangent, int visualSeed, int sequence) {
        if (!isFinite(pathPoint)) {
            return null;
        }
        final Vector3d forward = safeHorizontal(pathTangent);
        final Vector3d side = new Vector3d(-forward.field_72449_c, 0D, forward.field_72450_a);
        // Both values use separate salts and ordinals 0 and 1, so the angle and radius are keyed
        // independently on the same sequence.
        final double angle = normalizedNoise(visualSeed, sequence, 0, 71) * Math.PI * 2D;
        final double radialNoise = normalizedNoise(visualSeed, sequence, 1, 89);
        // The square root pushes radii outward. For example, radial noise of 0.25 gives a radius
        // of 2.4.
        double radius = CONTACT_FOOTPRINT_RADIUS * Math.sqrt(radialNoise);
        // Every fourth probe stays close to the path.
        if ((sequence & 3) == 0) {
            radius *= 0.20D;
        }
        // The offset is made of two horizontal axes, so the probe never changes the point's middle
        // component.
        return pathPoint.func_178787_e(side.func_186678_a(Math.cos(angle) * radius))
                .func_178787_e(forward.func_186678_a(Math.sin(angle) * radius));
    }

    private static double normalizedNoise(int seed, int sequence, int ordinal, int salt) {
        final double signed = AmaterasuFlameControlVisualPlan.deterministicNoise(
                seed, 7, sequence * 67 + ordinal, salt);
        // Maps a signed value s to 0.5 + 0.5s, so an input range of -1..1 becomes 0..1.
        return 0.5D + 0.5D * signed;
    }

    /**
     * Drops the middle component and normalises the rest. A non-finite or nearly vertical input
     * falls back to (1, 0, 0).
     */
    private static Vector3d safeHorizontal(Vector3d value) {
        if (!isFinite(value)) {
            return new Vector3d(1D, 0D, 0D);
        }
        final Vector3d horizontal = new Vector3d(value.field_72450_a, 0D, value.field_72449_c);
        final double lengthSquared = horizontal.func_189985_c();
        // This threshold avoids dividing by a near-zero length, which would blow up the result.
        if (lengthSquared < 1.0E-10D) {
            return new Vector3d(1D, 0D, 0D);
        }
        return horizontal.func_186678_a(1D / Math.sqrt(lengthSquared));
    }

    /**
     * Keeps the direction and shrinks the length to the maximum when it is over. For example, a
     * length of 0.28 against 0.14 is scaled by 0.5. A non-finite length returns
     * Vector3d.field_186680_a.
     */
    private static Vector3d capMotion(Vector3d motion, double maximum) {
        final double lengthSquared = motion.func_189985_c();
        if (!Double.isFinite(lengthSquared)) {
            return Vector3d.field_186680_a;
        }
        if (lengthSquared <= maximum * maximum) {
            return motion;
        }
        return motion.func_186678_a(maximum / Math.sqrt(lengthSquared));
    }

    /**
     * Null counts as not finite, so callers can treat a missing vector and a NaN or infinite one
     * the same way.
     */
    private static boolean isFinite(@Nullable Vector3d value) {
        return value != null && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }
}
