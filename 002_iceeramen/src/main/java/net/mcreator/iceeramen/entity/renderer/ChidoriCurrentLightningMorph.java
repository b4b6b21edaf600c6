/*
 * Deterministic geometry and timing helpers for lightning bolts that change shape over time. clock
 * and surgeClock turn a render age and a seed into a whole state or cycle number plus a fractional
 * phase. stateSeed turns that number into a per-state seed, and topology or surgeTopology build
 * jittered point chains from it. morphPath and morphSurgePath blend two such chains so a bolt can
 * ease from one shape into the next. All randomness comes from the stateless random01 hash, so the
 * same inputs always give the same output.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.minecraft.util.math.vector.Vector3d;

final class ChidoriCurrentLightningMorph {
    /**
     * state counts whole durations elapsed; blend is the smoothstep-eased fraction of the current
     * duration.
     */
    static final class MorphClock {
        final long state;
        final double blend;

        private MorphClock(long state, double blend) {
            this.state = state;
            this.blend = blend;
        }
    }

    /**
     * Timing of one surge slot: cycle number, raw phase in [0,1), how far the head has travelled,
     * and overall fade alpha.
     */
    static final class SurgeClock {
        final long cycle;
        final double phase;
        final double headProgress;
        final double alpha;

        private SurgeClock(long cycle, double phase, double headProgress, double alpha) {
            this.cycle = cycle;
            this.phase = phase;
            this.headProgress = headProgress;
            this.alpha = alpha;
        }
    }

    /**
     * Phases are fractions of one cycle: the head travels until 0.72, holds full alpha until 0.84,
     * then fades; the trail covers 0.58 of the path behind the head.
     */
    private static final double SURGE_CYCLE_TICKS = 10.0D;
    private static final double SURGE_TRAVEL_END = 0.72D;
    private static final double SURGE_AFTERIMAGE_END = 0.84D;
    private static final double SURGE_TRAIL_LENGTH = 0.58D;

    private ChidoriCurrentLightningMorph() {
    }

    /**
     * Each seed/salt pair gets its own start offset within one duration, so bolts do not switch
     * together. Example: duration 20, offset factor 0.25 gives stagger 5; at age 37, shifted is
     * 42, state is 2, raw blend is 0.1, and smoothstep gives 0.028. Durations are floored at 0.001
     * to avoid dividing by zero.
     */
    static MorphClock clock(double renderAge, double durationTicks, int seed, int salt) {
        double duration = Math.max(0.001D, durationTicks);
        double stagger = random01(seed, salt) * duration;
        double shifted = Math.max(0.0D, renderAge) + stagger;
        long state = (long) Math.floor(shifted / duration);
        double rawBlend = shifted / duration - (double) state;
        return new MorphClock(state, smoothstep(rawBlend));
    }

    /**
     * The high and low halves of the 64-bit state are folded into one int before hashing, so
     * states that differ only in the upper bits still give different seeds.
     */
    static int stateSeed(int seed, long state, int salt) {
        int foldedState = (int) (state ^ (state >>> 32));
        return mix(seed ^ foldedState * 668265261 ^ salt * 374761393);
    }

    /**
     * Both chains are built with the same segment count, so the points can be blended index by
     * index; blend is clamped to [0,1] and segments is raised to at least 1.
     */
    static Vector3d[] morphPath(Vector3d fromA, Vector3d toA, int seedA,
            Vector3d fromB, Vector3d toB, int seedB,
            int segments, double jitter, double blend) {
        int safeSegments = Math.max(1, segments);
        double easedBlend = clamp01(blend);
        Vector3d[] a = topology(fromA, toA, seedA, safeSegments, jitter);
        Vector3d[] b = topology(fromB, toB, seedB, safeSegments, jitter);
        Vector3d[] result = new Vector3d[safeSegments + 1];
        for (int i = 0; i <= safeSegments; i++) {
            result[i] = lerp(a[i], b[i], easedBlend);
        }
        return result;
    }

    /**
     * Same as morphPath, but it uses surge chains, which need at least 3 segments.
     */
    static Vector3d[] morphSurgePath(Vector3d fromA, Vector3d toA, int seedA,
            Vector3d fromB, Vector3d toB, int seedB,
            int segments, double macroJitter, double fineJitter, double blend) {
        int safeSegments = Math.max(3, segments);
        double easedBlend = clamp01(blend);
        Vector3d[] a = surgeTopology(fromA, toA, seedA, safeSegments, macroJitter, fineJitter);
        Vector3d[] b = surgeTopology(fromB, toB, seedB, safeSegments, macroJitter, fineJitter);
        Vector3d[] result = new Vector3d[safeSegments + 1];
        for (int i = 0; i <= safeSegments; i++) {
            result[i] = lerp(a[i], b[i], easedBlend);
        }
        return result;
    }

    /**
     * Returns segments+1 points from from to to, pushed sideways by hashed offsets scaled by
     * sin(pi*t), so the jitter is zero at the ends and largest in the middle. A non-finite from
     * falls back to the zero vector, and a non-finite to falls back to from.
     */
    static Vector3d[] topology(Vector3d from, Vector3d to, int seed, int segments, double jitter) {
        int safeSegments = Math.max(1, segments);
        Vector3d safeFrom = finite(from) ? from : Vector3d.field_186680_a;
        Vector3d safeTo = finite(to) ? to : safeFrom;
        Vector3d delta = safeTo.func_178788_d(safeFrom);
        Vector3d direction = normalize(delta, new Vector3d(0.0D, 1.0D, 0.0D));
        // When the direction is nearly vertical, the X axis is used as the cross-product
        // reference, because crossing with an almost parallel Y axis would give a near-zero side
        // vector.
        Vector3d reference = Math.abs(direction.field_72448_b) > 0.82D
            ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d side = normalize(direction.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = normalize(side.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));

        double safeJitter = Double.isFinite(jitter) ? Math.max(0.0D, jitter) : 0.0D;
        Vector3d[] points = new Vector3d[safeSegments + 1];
        for (int i = 0; i <= safeSegments; i++) {
            double t = (double) i / (double) safeSegments;
            double envelope = Math.sin(Math.PI * t);
            // Each point uses two salts (2i+70 and 2i+71), so side and up offsets are independent;
            // up offsets are capped at 0.775 of jitter, side offsets at 1.0.
            double sideOffset = (random01(seed, i * 2 + 70) - 0.5D) * 2.0D * safeJitter * envelope;
            double upOffset = (random01(seed, i * 2 + 71) - 0.5D) * 1.55D * safeJitter * envelope;
            points[i] = safeFrom.func_178787_e(delta.func_186678_a(t))
                .func_178787_e(side.func_186678_a(sideOffset))
                .func_178787_e(up.func_186678_a(upOffset));
        }
        // The endpoints are pinned exactly, because sin(pi*t) at t=1 is a tiny nonzero number, not
        // zero.
        points[0] = safeFrom;
        points[safeSegments] = safeTo;
        return points;
    }

    /**
     * Builds a two-scale bolt: large swings from four interior anchors, plus fine per-point noise,
     * both scaled by sin(pi*t).
     */
    static Vector3d[] surgeTopology(Vector3d from, Vector3d to, int seed, int segments,
            double macroJitter, double fineJitter) {
        int safeSegments = Math.max(3, segments);
        Vector3d safeFrom = finite(from) ? from : Vector3d.field_186680_a;
        Vector3d safeTo = finite(to) ? to : safeFrom;
        Vector3d delta = safeTo.func_178788_d(safeFrom);
        Vector3d direction = normalize(delta, new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d side = perpendicular(direction);
        Vector3d up = normalize(side.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));

        double safeMacro = Double.isFinite(macroJitter) ? Math.max(0.0D, macroJitter) : 0.0D;
        double safeFine = Double.isFinite(fineJitter) ? Math.max(0.0D, fineJitter) : 0.0D;
        // The first and last anchors keep zero offset, so the macro swing returns to the line at
        // both ends.
        double[] anchorTimes = {0.0D, 0.22D, 0.48D, 0.73D, 0.88D, 1.0D};
        double[] sideOffsets = new double[anchorTimes.length];
        double[] upOffsets = new double[anchorTimes.length];
        // Interior anchors 1 and 3 take initialSign and anchors 2 and 4 take the opposite sign, so
        // the bolt zigzags; the side magnitude is 0.62 to 1.10 times macroJitter before the
        // envelope.
        double initialSign = random01(seed, 230) < 0.5D ? -1.0D : 1.0D;
        for (int anchor = 1; anchor < anchorTimes.length - 1; anchor++) {
            double envelope = Math.sin(Math.PI * anchorTimes[anchor]);
            double alternatingSign = ((anchor & 1) == 0) ? -initialSign : initialSign;
            sideOffsets[anchor] = alternatingSign * safeMacro
                * (0.62D + random01(seed, anchor * 2 + 231) * 0.48D) * envelope;
            upOffsets[anchor] = (random01(seed, anchor * 2 + 232) - 0.5D)
                * 1.35D * safeMacro * envelope;
        }

        Vector3d[] points = new Vector3d[safeSegments + 1];
        for (int i = 0; i <= safeSegments; i++) {
            double t = (double) i / (double) safeSegments;
            int anchor = 0;
            while (anchor + 1 < anchorTimes.length - 1 && t > anchorTimes[anchor + 1]) anchor++;
            double interval = Math.max(1.0E-8D, anchorTimes[anchor + 1] - anchorTimes[anchor]);
            double local = clamp01((t - anchorTimes[anchor]) / interval);
            double shaped = smoothstep(local);
            double macroSide = sideOffsets[anchor] * (1.0D - shaped) + sideOffsets[anchor + 1] * shaped;
            double macroUp = upOffsets[anchor] * (1.0D - shaped) + upOffsets[anchor + 1] * shaped;
            double envelope = Math.sin(Math.PI * t);
            double fineSide = (random01(seed, i * 2 + 250) - 0.5D) * 2.0D * safeFine * envelope;
            double fineUp = (random01(seed, i * 2 + 251) - 0.5D) * 1.55D * safeFine * envelope;
            points[i] = safeFrom.func_178787_e(delta.func_186678_a(t))
                .func_178787_e(side.func_186678_a(macroSide + fineSide))
                .func_178787_e(up.func_186678_a(macroUp + fineUp));
        }
        // Pins both ends exactly, for the same reason as in topology.
        points[0] = safeFrom;
        points[safeSegments] = safeTo;
        return points;
    }

    /**
     * Returns 0 inside the gap and 1 outside it, measured as wrapped distance on a unit loop.
     * Example: halfWidth 0.1 hides fully within 0.056 and shows fully from 0.1; segment 0.95 and
     * gap 0.05 are 0.1 apart, so the result is 1.
     */
    static double travelingGapVisibility(double segmentPosition, double gapPosition, double halfWidth) {
        double delta = Math.abs(wrap01(segmentPosition) - wrap01(gapPosition));
        delta = Math.min(delta, 1.0D - delta);
        double safeHalfWidth = Math.max(0.001D, Math.min(0.49D, halfWidth));
        return smoothstep(clamp01((delta - safeHalfWidth * 0.56D) / (safeHalfWidth * 0.44D)));
    }

    /**
     * Slots are spaced evenly through the 10-tick cycle after a shared per-seed offset. Example:
     * age 13, offset 3, slot 1 of 4 (stagger 2.5) gives shifted 18.5, so cycle is 1 and phase is
     * 0.85; the head sits at 1, and alpha is about 0.989 as the fade begins.
     */
    static SurgeClock surgeClock(double renderAge, int seed, int slot, int slotCount) {
        int safeCount = Math.max(1, slotCount);
        int safeSlot = Math.floorMod(slot, safeCount);
        double commonOffset = random01(seed, 191) * SURGE_CYCLE_TICKS;
        double stagger = SURGE_CYCLE_TICKS * (double) safeSlot / (double) safeCount;
        double shifted = Math.max(0.0D, renderAge) + commonOffset + stagger;
        long cycle = (long) Math.floor(shifted / SURGE_CYCLE_TICKS);
        double phase = shifted / SURGE_CYCLE_TICKS - (double) cycle;
        double headProgress = phase < SURGE_TRAVEL_END
            ? smoothstep(phase / SURGE_TRAVEL_END) : 1.0D;
        double alpha;
        // Alpha ramps in over the first 0.06 of the phase, holds at 1, then eases to 0 over the
        // last 0.16.
        if (phase < 0.06D) alpha = smoothstep(phase / 0.06D);
        else if (phase < SURGE_AFTERIMAGE_END) alpha = 1.0D;
        else alpha = 1.0D - smoothstep(
                (phase - SURGE_AFTERIMAGE_END) / (1.0D - SURGE_AFTERIMAGE_END));
        return new SurgeClock(cycle, phase, clamp01(headProgress), clamp01(alpha));
    }

    /**
     * Segments past the head return 0. Inside the trail, brightness goes from 1 at the head down
     * to 0.38; further back it decays from 0.38 to 0.14. Example: head 0.8 and segment 0.2 to 0.4
     * give a midpoint 0.5 behind the head, so the result is about 0.41.
     */
    static double surgeSegmentVisibility(double segmentStart, double segmentEnd, SurgeClock clock) {
        if (clock == null || clock.alpha <= 0.0D) return 0.0D;
        double start = clamp01(Math.min(segmentStart, segmentEnd));
        double end = clamp01(Math.max(segmentStart, segmentEnd));
        double visibleEnd = Math.min(end, clock.headProgress);
        if (visibleEnd <= start) return 0.0D;
        double position = (start + visibleEnd) * 0.5D;
        double behindHead = Math.max(0.0D, clock.headProgress - position);
        if (behindHead <= SURGE_TRAIL_LENGTH) {
            double withinTrail = 1.0D - behindHead / SURGE_TRAIL_LENGTH;
            return 0.38D + 0.62D * smoothstep(withinTrail);
        }
        double residualAge = clamp01((behindHead - SURGE_TRAIL_LENGTH) / (1.0D - SURGE_TRAIL_LENGTH));
        return 0.14D + 0.24D * (1.0D - smoothstep(residualAge));
    }

    /**
     * Peaks when the head sits exactly on the segment end and falls off within one span on either
     * side. Example: segment 0.4 to 0.5 with head at 0.45 gives 0.5.
     */
    static double surgeLeadVisibility(double segmentStart, double segmentEnd, SurgeClock clock) {
        if (clock == null || clock.alpha <= 0.0D || clock.headProgress <= 0.0D) return 0.0D;
        double start = clamp01(Math.min(segmentStart, segmentEnd));
        double end = clamp01(Math.max(segmentStart, segmentEnd));
        double span = Math.max(0.001D, end - start);
        if (clock.headProgress < start || clock.headProgress > end + span) return 0.0D;
        return smoothstep(1.0D - Math.abs(end - clock.headProgress) / span);
    }

    static Vector3d surgeDirection(int visualSeed, long cycle, int slot, int slotCount) {
        int safeCount = Math.max(1, slotCount);
        int safeSlot = Math.floorMod(slot, safeCount);
        // Slot heights spread evenly from top to bottom; with 4 slots, y is 0.75, 0.25, -0.25 and
        // -0.75, and each slot turns a fixed angle further around the vertical.
        double y = 1.0D - 2.0D * ((double) safeSlot + 0.5D) / (double) safeCount;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        double angle = safeSlot * 2.399963229728653D;
        Vector3d direction = new Vector3d(
            Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
        // One yaw and pitch per visual seed turns the whole slot pattern together; it does not
        // change with the cycle.
        double yaw = random01(visualSeed, 192) * Math.PI * 2.0D;
        double pitch = (random01(visualSeed, 193) - 0.5D) * Math.PI;
        direction = rotatePitch(rotateYaw(direction, yaw), pitch);

        int cycleSeed = stateSeed(visualSeed, cycle, 194);
        Vector3d tangent = perpendicular(direction);
        Vector3d bitangent = normalize(direction.func_72431_c(tangent), new Vector3d(0.0D, 1.0D, 0.0D));
        // The per-cycle wobble is at most 0.1 along each perpendicular axis before normalizing, so
        // a slot keeps roughly its heading from cycle to cycle.
        double tangentJitter = (random01(cycleSeed, safeSlot * 2 + 195) - 0.5D) * 0.20D;
        double bitangentJitter = (random01(cycleSeed, safeSlot * 2 + 196) - 0.5D) * 0.20D;
        return normalize(direction.func_178787_e(tangent.func_186678_a(tangentJitter))
            .func_178787_e(bitangent.func_186678_a(bitangentJitter)), direction);
    }

    /**
     * The result always stays within 2% of radius of the centre: a random offset of up to 1.6%,
     * plus a 0.3% drift set by morphSeed.
     */
    static Vector3d surgeSourcePoint(int visualSeed, long cycle,
            int baseSeed, int morphSeed, double radius) {
        double safeRadius = Double.isFinite(radius) ? Math.max(0.0D, radius) : 0.0D;
        int cycleSeed = stateSeed(visualSeed, cycle, 201);
        int sourceSeed = cycleSeed ^ baseSeed;
        double sourceRadius = safeRadius * random01(sourceSeed, 171) * 0.016D;
        Vector3d base = sphereDirection(sourceSeed, 172).func_186678_a(sourceRadius);
        Vector3d drifted = base.func_178787_e(
            sphereDirection(morphSeed, 177).func_186678_a(safeRadius * 0.003D));
        // With radius 10, any point farther than 0.2 from the centre is pulled back onto that 0.2
        // shell.
        return clampToRadius(drifted, safeRadius * 0.020D);
    }

    static Vector3d surgeEndpointPoint(int visualSeed, long cycle,
            int baseSeed, int slot, int slotCount, double radius) {
        double safeRadius = Double.isFinite(radius) ? Math.max(0.0D, radius) : 0.0D;
        // Uses the same salt 201 as surgeSourcePoint, so source and endpoint for a cycle come from
        // the same per-cycle seed; the endpoint lies at 0.96 to 1.02 of radius.
        int cycleSeed = stateSeed(visualSeed, cycle, 201);
        double endpointRadius = safeRadius
            * (0.96D + random01(cycleSeed ^ baseSeed, 174) * 0.06D);
        return surgeDirection(visualSeed, cycle, slot, slotCount)
            .func_186678_a(endpointRadius);
    }

    private static Vector3d lerp(Vector3d a, Vector3d b, double amount) {
        return a.func_186678_a(1.0D - amount).func_178787_e(b.func_186678_a(amount));
    }

    /**
     * The threshold here is 0.86, not 0.82 as in topology, so surge chains switch reference axes a
     * little later.
     */
    private static Vector3d perpendicular(Vector3d direction) {
        Vector3d reference = Math.abs(direction.field_72448_b) > 0.86D
            ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
        return normalize(direction.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
    }

    /**
     * Spreading height evenly and angle evenly gives directions spread uniformly over the sphere.
     */
    private static Vector3d sphereDirection(int seed, int salt) {
        double y = random01(seed, salt) * 2.0D - 1.0D;
        double angle = random01(seed, salt + 1) * Math.PI * 2.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vector3d(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * Returns the zero vector for non-finite points or a radius of zero or less; points already
     * inside are returned unchanged.
     */
    private static Vector3d clampToRadius(Vector3d point, double maximumRadius) {
        if (!finite(point) || maximumRadius <= 0.0D) return Vector3d.field_186680_a;
        return point.func_189985_c() <= maximumRadius * maximumRadius
            ? point : normalize(point, Vector3d.field_186680_a).func_186678_a(maximumRadius);
    }

    private static Vector3d rotateYaw(Vector3d vector, double yaw) {
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        return new Vector3d(
            vector.field_72450_a * cosine + vector.field_72449_c * sine,
            vector.field_72448_b,
            vector.field_72449_c * cosine - vector.field_72450_a * sine);
    }

    private static Vector3d rotatePitch(Vector3d vector, double pitch) {
        double cosine = Math.cos(pitch);
        double sine = Math.sin(pitch);
        return new Vector3d(
            vector.field_72450_a,
            vector.field_72448_b * cosine + vector.field_72449_c * sine,
            vector.field_72449_c * cosine - vector.field_72448_b * sine);
    }

    /**
     * Vectors that are null or whose squared length is at most 1e-10 return the fallback, so
     * callers never divide by a near-zero length.
     */
    private static Vector3d normalize(Vector3d vector, Vector3d fallback) {
        return vector != null && vector.func_189985_c() > 1.0E-10D
            ? vector.func_72432_b() : fallback;
    }

    private static boolean finite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
            && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }

    private static double wrap01(double value) {
        double wrapped = value - Math.floor(value);
        return wrapped < 0.0D ? wrapped + 1.0D : wrapped;
    }

    /**
     * Clamps first, so inputs outside [0,1] give exactly 0 or 1.
     */
    private static double smoothstep(double value) {
        double clamped = clamp01(value);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Keeps the low 24 bits of the hash and divides by 2^24-1, so both 0 and 1 can come out.
     */
    private static double random01(int seed, int salt) {
        return (mix(seed ^ salt * -1640531527) & 0xFFFFFF) / 16777215.0D;
    }

    /**
     * Alternating shift-xor and multiply steps, so small changes in the input spread across all
     * output bits.
     */
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }
}
