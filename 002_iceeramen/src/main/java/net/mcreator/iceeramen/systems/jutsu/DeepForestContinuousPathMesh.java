/*
 * Builds a tube mesh along a sampled centerline and makes partly grown copies of it. build checks
 * the samples, gives each one a unit tangent, and carries a side/up frame along the path so the
 * cross-sections don't twist. It then places a ring of vertices around each center and joins
 * neighbouring rings into spans, each with one normal per face. fixedRevealSamples turns a 0–1
 * progress into sample positions. revealFromFullMesh cuts an already built mesh down to a progress
 * by reusing its leading rings and spans and adding one interpolated ring for a span that is only
 * partly grown. Mesh, Span and Ring hold the results in read-only lists.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.vector.Vector3d;

public final class DeepForestContinuousPathMesh {
    /**
     * Squared-length threshold shared by every degeneracy check below; a vector whose squared
     * length is at or under it is treated as zero.
     */
    private static final double EPSILON_SQUARED = 1.0e-12D;

    private DeepForestContinuousPathMesh() {
    }

    /**
     * Returns the path positions (0 to 1) at which the centerline should be sampled for a given
     * reveal. For example, reveal 0.55 with 4 segments gives scaled 2.2, completed 2 and a partial
     * tail, so the result is [0, 0.25, 0.5, 0.55]. Reveal 0.5 stops on a boundary and gives [0,
     * 0.25, 0.5]. Reveal 0 gives just [0].
     */
    public static double[] fixedRevealSamples(double reveal, int segments) {
        if (!Double.isFinite(reveal) || segments <= 0) {
            throw new IllegalArgumentException("Continuous path reveal requires finite progress and segments > 0.");
        }
        double clamped = clamp(reveal, 0.0D, 1.0D);
        double scaled = clamped * segments;
        // The small bias keeps a product that rounds just below a whole number from losing that
        // finished segment; the min caps the count at segments when reveal is 1.
        int completed = Math.min(segments, (int) Math.floor(scaled + 1.0e-10D));
        // Adds a trailing partial sample only when the clamped reveal is measurably past the last
        // whole boundary, so no near-duplicate sample sits right after it.
        boolean partial = completed < segments && clamped > (double) completed / segments + 1.0e-10D;
        double[] samples = new double[completed + 1 + (partial ? 1 : 0)];
        for (int index = 0; index <= completed; index++) {
            samples[index] = (double) index / segments;
        }
        if (partial) {
            samples[samples.length - 1] = clamped;
        }
        return samples;
    }

    /**
     * Needs at least two finite centers with matching positive radii, 3–16 radial sides and a
     * positive texture scale; it throws IllegalArgumentException otherwise. Rings are built first
     * and spans are made from them, so each span's end ring is the next span's start ring.
     */
    public static Mesh build(Vector3d[] centers, double[] radii, int radialSides, double textureWorldScale, boolean capStart,
            boolean capEnd) {
        if (centers == null || radii == null || centers.length != radii.length || centers.length < 2) {
            throw new IllegalArgumentException("Continuous path mesh requires at least two matching samples.");
        }
        if (radialSides < 3 || radialSides > 16 || !Double.isFinite(textureWorldScale) || textureWorldScale <= 0.0D) {
            throw new IllegalArgumentException("Continuous path mesh requires 3-16 sides and positive texture scale.");
        }
        for (int index = 0; index < centers.length; index++) {
            requireFinite(centers[index], "centerline sample " + index);
            if (!Double.isFinite(radii[index]) || radii[index] <= 0.0D) {
                throw new IllegalArgumentException(
                        "Continuous path radius must be finite and positive at sample " + index + ".");
            }
            // Neighbouring samples that are too close together are rejected, because a zero-length
            // span would leave the tangent and the face normals undefined.
            if (index > 0 && centers[index].func_72436_e(centers[index - 1]) <= EPSILON_SQUARED) {
                throw new IllegalArgumentException("Continuous path samples must not contain zero-length spans.");
            }
        }

        Vector3d[] tangents = new Vector3d[centers.length];
        for (int index = 0; index < centers.length; index++) {
            Vector3d delta;
            // The endpoints use a one-sided difference. Interior samples use the difference
            // between their two neighbours, which smooths the tangent through corners.
            if (index == 0) {
                delta = centers[1].func_178788_d(centers[0]);
            } else if (index == centers.length - 1) {
                delta = centers[index].func_178788_d(centers[index - 1]);
            } else {
                delta = centers[index + 1].func_178788_d(centers[index - 1]);
                // If the neighbours on both sides coincide, as on a path that doubles straight
                // back, the central difference collapses, so the forward difference is used
                // instead.
                if (delta.func_189985_c() <= EPSILON_SQUARED) {
                    delta = centers[index + 1].func_178788_d(centers[index]);
                }
            }
            // A degenerate delta keeps the previous tangent, and +Z is used for the first sample,
            // so every entry in tangents is a unit vector.
            tangents[index] = safeNormalize(delta, index == 0 ? new Vector3d(0.0D, 0.0D, 1.0D) : tangents[index - 1]);
        }

        List<Ring> rings = new ArrayList<>(centers.length);
        // The frame is chosen once from the first tangent and then carried forward instead of
        // being rebuilt at each sample. A fresh pick could flip between samples and twist the
        // tube.
        Vector3d priorSide = initialSide(tangents[0]);
        double arcLength = 0.0D;
        for (int index = 0; index < centers.length; index++) {
            if (index > 0) {
                // The running arc length is stored on each ring and divided by textureWorldScale
                // to get textureU, so the texture repeats at a fixed world distance along the path
                // whatever the sample spacing.
                arcLength += centers[index].func_72438_d(centers[index - 1]);
                priorSide = transportedSide(priorSide, tangents[index]);
            }
            Vector3d up = safeNormalize(priorSide.func_72431_c(tangents[index]), new Vector3d(0.0D, 1.0D, 0.0D));
            List<Vector3d> vertices = new ArrayList<>(radialSides);
            for (int sideIndex = 0; sideIndex < radialSides; sideIndex++) {
                // Vertex k lies at angle 2πk/sides around the center. With 4 sides, vertex 0 is
                // radius along side, vertex 1 is radius along up, vertex 2 is opposite vertex 0,
                // and so on. Span and interpolateRing rely on this same order.
                double angle = 2.0D * Math.PI * sideIndex / radialSides;
                Vector3d offset = priorSide.func_186678_a(Math.cos(angle) * radii[index])
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * radii[index]));
                vertices.add(centers[index].func_178787_e(offset));
            }
            rings.add(new Ring(index, centers[index], tangents[index], priorSide, up, radii[index], arcLength,
                    arcLength / textureWorldScale, vertices));
        }

        List<Span> spans = new ArrayList<>(rings.size() - 1);
        for (int index = 0; index + 1 < rings.size(); index++) {
            spans.add(new Span(index, rings.get(index), rings.get(index + 1), radialSides));
        }
        return new Mesh(rings, spans, radialSides, capStart, capEnd, arcLength);
    }

    // Only the last growthSpanCount spans grow with reveal; the leading spans are always shown.
    public static Mesh revealFromFullMesh(Mesh fullMesh, double reveal, int growthSpanCount) {
        if (fullMesh == null || !Double.isFinite(reveal) || growthSpanCount <= 0
                || growthSpanCount > fullMesh.getSpans().size()) {
            throw new IllegalArgumentException(
                    "Full-mesh reveal requires a finite progress and a valid positive growth-span count.");
        }
        double clamped = clamp(reveal, 0.0D, 1.0D);
        if (clamped >= 1.0D) {
            // Full reveal hands back the same Mesh instance rather than a copy.
            return fullMesh;
        }
        int leadingSpans = fullMesh.getSpans().size() - growthSpanCount;
        double scaled = clamped * growthSpanCount;
        int completedGrowthSpans = Math.min(growthSpanCount, (int) Math.floor(scaled + 1.0e-10D));
        double fraction = scaled - completedGrowthSpans;
        boolean partial = completedGrowthSpans < growthSpanCount && fraction > 1.0e-10D;
        int completedSpans = leadingSpans + completedGrowthSpans;
        // Rings up to completedSpans are shared with the full mesh. Ring completedSpans also
        // serves as the start of the partial span.
        List<Ring> rings = new ArrayList<>(completedSpans + 1 + (partial ? 1 : 0));
        for (int index = 0; index <= completedSpans; index++) {
            rings.add(fullMesh.getRings().get(index));
        }
        if (partial) {
            Ring start = fullMesh.getRings().get(completedSpans);
            Ring end = fullMesh.getRings().get(completedSpans + 1);
            rings.add(interpolateRing(start, end, fraction, fullMesh.getRadialSides()));
        }
        List<Span> spans = new ArrayList<>(Math.max(0, rings.size() - 1));
        for (int index = 0; index < completedSpans; index++) {
            spans.add(fullMesh.getSpans().get(index));
        }
        if (partial) {
            // The partial span is rebuilt instead of reused, because its end ring is the
            // interpolated one and its face normals must match that ring's vertices.
            spans.add(new Span(completedSpans, rings.get(completedSpans), rings.get(completedSpans + 1),
                    fullMesh.getRadialSides()));
        }

        // When every span is a growth span and reveal is 0, only ring 0 remains and spans is
        // empty, so both caps are switched off.
        boolean hasVisibleSpan = !spans.isEmpty();
        // The visible length is read from the last kept ring, which is the interpolated ring when
        // one was added.
        double visibleArcLength = rings.get(rings.size() - 1).getArcLength();
        return new Mesh(rings, spans, fullMesh.getRadialSides(), hasVisibleSpan && fullMesh.hasStartCap(),
                hasVisibleSpan && fullMesh.hasEndCap(), visibleArcLength);
    }

    /**
     * Blends every ring property linearly. The blended side is then projected onto the plane at
     * right angles to the blended tangent, so the new frame stays orthogonal.
     */
    private static Ring interpolateRing(Ring start, Ring end, double fraction, int radialSides) {
        double t = clamp(fraction, 0.0D, 1.0D);
        Vector3d center = lerp(start.getCenter(), end.getCenter(), t);
        Vector3d tangent = safeNormalize(lerp(start.getTangent(), end.getTangent(), t), start.getTangent());
        Vector3d blendedSide = lerp(start.getSide(), end.getSide(), t);
        Vector3d projectedSide = blendedSide.func_178788_d(tangent.func_186678_a(blendedSide.func_72430_b(tangent)));
        // Two sides that point in opposite directions can blend to nearly zero; in that case the
        // start ring's side is carried onto the new tangent instead.
        Vector3d side = projectedSide.func_189985_c() <= EPSILON_SQUARED
                ? transportedSide(start.getSide(), tangent)
                : projectedSide.func_72432_b();
        // Keeps the new side on the same half as the blend, so vertex 0 of the new ring lines up
        // with vertex 0 of both rings around it.
        if (side.func_72430_b(blendedSide) < 0.0D) {
            side = side.func_186678_a(-1.0D);
        }
        Vector3d up = safeNormalize(side.func_72431_c(tangent), start.getUp());
        double radius = lerp(start.getRadius(), end.getRadius(), t);
        double arcLength = lerp(start.getArcLength(), end.getArcLength(), t);
        double textureU = lerp(start.getTextureU(), end.getTextureU(), t);
        List<Vector3d> vertices = new ArrayList<>(radialSides);
        for (int sideIndex = 0; sideIndex < radialSides; sideIndex++) {
            double angle = 2.0D * Math.PI * sideIndex / radialSides;
            Vector3d offset = side.func_186678_a(Math.cos(angle) * radius)
                    .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
            vertices.add(center.func_178787_e(offset));
        }
        // The interpolated ring takes the end ring's index, since it stands in for that ring on
        // the visible mesh.
        return new Ring(end.getIndex(), center, tangent, side, up, radius, arcLength, textureU, vertices);
    }

    private static Vector3d lerp(Vector3d start, Vector3d end, double progress) {
        return start.func_186678_a(1.0D - progress).func_178787_e(end.func_186678_a(progress));
    }

    private static double lerp(double start, double end, double progress) {
        return start + (end - start) * progress;
    }

    private static Vector3d initialSide(Vector3d tangent) {
        // A tangent whose second component exceeds 0.86 in magnitude lies close to the default
        // reference. Switching to the other axis keeps the product of the two vectors clear of
        // zero.
        Vector3d reference = Math.abs(tangent.field_72448_b) > 0.86D ? new Vector3d(1.0D, 0.0D, 0.0D)
                : new Vector3d(0.0D, 1.0D, 0.0D);
        return safeNormalize(tangent.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
    }

    // Projects the previous side vector onto the plane normal to the new tangent so the frame doesn't twist.
    private static Vector3d transportedSide(Vector3d priorSide, Vector3d tangent) {
        Vector3d projected = priorSide.func_178788_d(tangent.func_186678_a(priorSide.func_72430_b(tangent)));
        Vector3d side = projected.func_189985_c() <= EPSILON_SQUARED ? initialSide(tangent) : projected.func_72432_b();
        // The sign flip keeps the new side within 90 degrees of the old one, so the frame can't
        // suddenly turn half a revolution between rings.
        return side.func_72430_b(priorSide) < 0.0D ? side.func_186678_a(-1.0D) : side;
    }

    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        // A null or near-zero vector returns the fallback unchanged, and the fallback is not
        // normalized. Every caller here passes either a unit vector or an axis.
        return value == null || value.func_189985_c() <= EPSILON_SQUARED ? fallback : value.func_72432_b();
    }

    private static void requireFinite(Vector3d value, String label) {
        if (value == null || !Double.isFinite(value.field_72450_a) || !Double.isFinite(value.field_72448_b)
                || !Double.isFinite(value.field_72449_c)) {
            throw new IllegalArgumentException("Continuous path " + label + " must be finite.");
        }
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Read-only result of build or revealFromFullMesh. totalArcLength is the arc length at the
     * last ring, which on a revealed mesh can end partway along a span.
     */
    public static final class Mesh {
        private final List<Ring> rings;
        private final List<Span> spans;
        private final int radialSides;
        private final boolean capStart;
        private final boolean capEnd;
        private final double totalArcLength;

        private Mesh(List<Ring> rings, List<Span> spans, int radialSides, boolean capStart, boolean capEnd,
                double totalArcLength) {
            // Copying before wrapping means changes to the builder's lists after construction
            // don't reach the mesh.
            this.rings = Collections.unmodifiableList(new ArrayList<>(rings));
            this.spans = Collections.unmodifiableList(new ArrayList<>(spans));
            this.radialSides = radialSides;
            this.capStart = capStart;
            this.capEnd = capEnd;
            this.totalArcLength = totalArcLength;
        }

        public List<Ring> getRings() {
            return rings;
        }

        public List<Span> getSpans() {
            return spans;
        }

        public int getRadialSides() {
            return radialSides;
        }

        public boolean hasStartCap() {
            return capStart;
        }

        public boolean hasEndCap() {
            return capEnd;
        }

        public int getCapCount() {
            return (capStart ? 1 : 0) + (capEnd ? 1 : 0);
        }

        /**
         * One quad per radial side per span; for example, 9 spans with 6 sides gives 54.
         */
        public int getSideQuadCount() {
            return spans.size() * radialSides;
        }

        public double getTotalArcLength() {
            return totalArcLength;
        }
    }

    public static final class Span {
        private final int index;
        private final Ring startRing;
        private final Ring endRing;
        private final int sideCount;
        private final List<Vector3d> sideNormals;

        /**
         * Computes one normal per side face from the edge running along the span and the edge
         * running around the start ring toward the next vertex. The modulo closes the ring, so the
         * last face uses vertex 0 as its neighbour. A degenerate face falls back to the start
         * ring's side vector.
         */
        private Span(int index, Ring startRing, Ring endRing, int sideCount) {
            this.index = index;
            this.startRing = startRing;
            this.endRing = endRing;
            this.sideCount = sideCount;
            List<Vector3d> normals = new ArrayList<>(sideCount);
            for (int side = 0; side < sideCount; side++) {
                int next = (side + 1) % sideCount;
                Vector3d startVertex = startRing.getVertices().get(side);
                Vector3d endVertex = endRing.getVertices().get(side);
                Vector3d nextStartVertex = startRing.getVertices().get(next);
                normals.add(safeNormalize(endVertex.func_178788_d(startVertex)
                        .func_72431_c(nextStartVertex.func_178788_d(startVertex)), startRing.getSide()));
            }
            this.sideNormals = Collections.unmodifiableList(normals);
        }

        public int getIndex() {
            return index;
        }

        public Ring getStartRing() {
            return startRing;
        }

        public Ring getEndRing() {
            return endRing;
        }

        public int getSideCount() {
            return sideCount;
        }

        public List<Vector3d> getSideNormals() {
            return sideNormals;
        }
    }

    /**
     * One cross-section of the tube. side, up and tangent form the local frame, and vertices holds
     * radialSides points in the angular order set by build.
     */
    public static final class Ring {
        private final int index;
        private final Vector3d center;
        private final Vector3d tangent;
        private final Vector3d side;
        private final Vector3d up;
        private final double radius;
        private final double arcLength;
        private final double textureU;
        private final List<Vector3d> vertices;

        private Ring(int index, Vector3d center, Vector3d tangent, Vector3d side, Vector3d up, double radius,
                double arcLength, double textureU, List<Vector3d> vertices) {
            this.index = index;
            this.center = center;
            this.tangent = tangent;
            this.side = side;
            this.up = up;
            this.radius = radius;
            this.arcLength = arcLength;
            this.textureU = textureU;
            this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        }

        public int getIndex() {
            return index;
        }

        public Vector3d getCenter() {
            return center;
        }

        public Vector3d getTangent() {
            return tangent;
        }

        public Vector3d getSide() {
            return side;
        }

        public Vector3d getUp() {
            return up;
        }

        public double getRadius() {
            return radius;
        }

        public double getArcLength() {
            return arcLength;
        }

        public double getTextureU() {
            return textureU;
        }

        public List<Vector3d> getVertices() {
            return vertices;
        }
    }
}
