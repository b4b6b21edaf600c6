/*
 * Finds the stretches of each owned ink patch's wavy border that no nearby wet patch covers, and
 * turns each stretch into a thin quad that leans into the patch. Wet patches are first indexed by
 * every block column their bounds reach, and each one gets a cached contour polygon. Each side of
 * an owned patch is then walked through its eight contour segments. Each segment is probed just
 * outside the border and cut wherever a neighbour polygon's edge crosses it. Each piece whose
 * midpoint lies in no neighbour becomes a quad.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.util.math.vector.Vector3d;

/** Builds outline quads for the edges of owned ink patches that no neighbouring wet patch covers. */
public final class SaiInkPoolOutlineMath {
    /**
     * Outward shift, in blocks, of each probe, so a neighbour whose border lies on the same line
     * is tested from its own side rather than exactly on the shared edge.
     */
    private static final double PROBE_OFFSET = 1.0E-5D;

    private SaiInkPoolOutlineMath() { }

    /**
     * Axis-aligned ink rectangle at height y; exposed has bit 1 << side set (side 0 west to 3
     * north) when that side bulges inward, and seed shapes the bulge.
     */
    public static final class Patch {
        public final double x0, z0, x1, z1, y;
        public final int seed, exposed;
        /**
         * Built the first time the patch is used as a wet patch; every field it depends on is
         * final, so it stays valid in later outline calls with the same instance.
         */
        private PaintedPatch prepared;

        public Patch(double x0, double z0, double x1, double z1, double y, int seed, int exposed) {
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1;
            this.y = y; this.seed = seed; this.exposed = exposed;
        }

        private Vector3d contour(int v) {
            return SaiInkPoolSurfaceMath.contour(x0, z0, x1, z1, y + 0.004D, exposed, seed, v);
        }

        /**
         * Pulls a border point toward the centre by min(lift, a quarter of its distance to the
         * centre), giving the quad its inner edge. For a 1x1 patch lift is min(0.035, 0.1) =
         * 0.035, so a point 0.5 from the centre moves 0.035. A point already at the centre is
         * returned unchanged, which avoids dividing by zero.
         */
        private Vector3d inside(Vector3d edge) {
            Vector3d toward = new Vector3d((x0 + x1) * 0.5D - edge.field_72450_a, 0.0D,
                (z0 + z1) * 0.5D - edge.field_72449_c);
            double length = Math.sqrt(toward.func_189985_c());
            double lift = Math.min(0.035D, Math.min(x1 - x0, z1 - z0) * 0.1D);
            return length < 1.0E-6D ? edge
                : edge.func_178787_e(toward.func_186678_a(Math.min(lift, length * 0.25D) / length));
        }
    }

    public static List<Vector3d[]> outline(Collection<Patch> owned, Collection<Patch> wet) {
        // Maps a block column key to the wet polygons whose bounds reach that column; a patch from
        // x0 = 2.25 to x1 = 4.0 is listed in columns 2 and 3.
        Map<Long, List<PaintedPatch>> columns = new HashMap<>();
        for (Patch patch : wet) {
            PaintedPatch polygon = patch.prepared;
            if (polygon == null) patch.prepared = polygon = new PaintedPatch(patch);
            for (int x = floor(patch.x0); x < Math.ceil(patch.x1); x++)
                for (int z = floor(patch.z0); z < Math.ceil(patch.z1); z++)
                    columns.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(polygon);
        }

        List<Vector3d[]> result = new ArrayList<>();
        for (Patch patch : owned) {
            for (int side = 0; side < 4; side++) {
                // A side with a bulge is always traced. A straight side is dropped only when a
                // single straight neighbour covers all of it.
                if ((patch.exposed & (1 << side)) == 0 && coveredFlatEdge(patch, side, columns)) continue;
                // Indices side*8 to side*8+8 span this side; index 32 wraps back to vertex 0
                // inside contour.
                for (int edge = side * 8; edge < (side + 1) * 8; edge++) {
                    Vector3d a = patch.contour(edge);
                    Vector3d b = patch.contour(edge + 1), d = b.func_178788_d(a);
                    double edgeLength = Math.sqrt(d.field_72450_a * d.field_72450_a
                        + d.field_72449_c * d.field_72449_c);
                    if (edgeLength <= 1.0E-9D) continue;
                    // Probe a hair outward from the edge so neighbours sharing the border are detected.
                    Vector3d toward = a.func_72441_c(-d.field_72449_c / edgeLength * PROBE_OFFSET, 0.0D,
                        d.field_72450_a / edgeLength * PROBE_OFFSET);
                    Set<PaintedPatch> adjacent = nearby(patch, toward, toward.func_178787_e(d), columns);
                    // Cut parameters along the segment, with 0 and 1 always present; the sorted
                    // set drops duplicate crossings, so consecutive values bound the pieces, e.g.
                    // {0, 0.4, 1} gives [0, 0.4] and [0.4, 1].
                    TreeSet<Double> cuts = new TreeSet<>(); cuts.add(0.0D); cuts.add(1.0D);
                    for (PaintedPatch neighbor : adjacent) neighbor.addCrossings(toward, d, cuts);
                    Double previous = null;
                    for (double end : cuts) {
                        if (previous == null) { previous = end; continue; }
                        double begin = previous; previous = end;
                        if (end - begin <= 1.0E-10D) continue;
                        Vector3d midpoint = toward.func_178787_e(d.func_186678_a((begin + end) * 0.5D));
                        // The cuts already split the segment at every neighbour boundary it meets,
                        // so one midpoint test decides the whole piece.
                        boolean covered = false;
                        for (PaintedPatch neighbor : adjacent)
                            if (neighbor.contains(midpoint)) { covered = true; break; }
                        if (!covered) {
                            // End cuts reuse the exact vertices a and b, so neighbouring segments
                            // share corner points.
                            Vector3d startPoint = begin == 0.0D ? a : a.func_178787_e(d.func_186678_a(begin));
                            Vector3d endPoint = end == 1.0D ? b : a.func_178787_e(d.func_186678_a(end));
                            result.add(new Vector3d[] { startPoint, endPoint,
                                patch.inside(endPoint), patch.inside(startPoint) });
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks up only the column just past the side's midpoint. The side counts as covered when a
     * straight patch there, within 0.025 in height, has bounds that contain both outward-shifted
     * corners. The corners are contour points side*8 and side*8+8, where the bulge is zero.
     */
    private static boolean coveredFlatEdge(Patch patch, int side, Map<Long, List<PaintedPatch>> columns) {
        Vector3d a = patch.contour(side * 8), b = patch.contour((side + 1) * 8);
        // Per-side shift: west -x, south +z, east +x, north -z.
        double dx = side == 0 ? -PROBE_OFFSET : side == 2 ? PROBE_OFFSET : 0.0D;
        double dz = side == 1 ? PROBE_OFFSET : side == 3 ? -PROBE_OFFSET : 0.0D;
        List<PaintedPatch> candidates = columns.get(key(floor((a.field_72450_a + b.field_72450_a) * 0.5D + dx),
            floor((a.field_72449_c + b.field_72449_c) * 0.5D + dz)));
        if (candidates == null) return false;
        for (PaintedPatch polygon : candidates) {
            Patch neighbor = polygon.patch;
            if (neighbor != patch && neighbor.exposed == 0 && Math.abs(neighbor.y - patch.y) < 0.025D
                && Math.min(a.field_72450_a, b.field_72450_a) + dx >= neighbor.x0
                && Math.max(a.field_72450_a, b.field_72450_a) + dx <= neighbor.x1
                && Math.min(a.field_72449_c, b.field_72449_c) + dz >= neighbor.z0
                && Math.max(a.field_72449_c, b.field_72449_c) + dz <= neighbor.z1)
                return true;
        }
        return false;
    }

    /**
     * Gathers wet polygons other than the owner's within 0.025 in height whose bounds touch the
     * box from a to b; the set removes repeats of a patch listed in several columns.
     */
    private static Set<PaintedPatch> nearby(Patch owner, Vector3d a, Vector3d b, Map<Long, List<PaintedPatch>> columns) {
        Set<PaintedPatch> adjacent = new HashSet<>();
        for (int x = floor(Math.min(a.field_72450_a, b.field_72450_a)); x <= floor(Math.max(a.field_72450_a, b.field_72450_a)); x++)
            for (int z = floor(Math.min(a.field_72449_c, b.field_72449_c)); z <= floor(Math.max(a.field_72449_c, b.field_72449_c)); z++) {
                List<PaintedPatch> candidates = columns.get(key(x, z));
                if (candidates == null) continue;
                for (PaintedPatch candidate : candidates) {
                    Patch p = candidate.patch;
                    if (p != owner && Math.abs(p.y - owner.y) < 0.025D
                        && Math.max(a.field_72450_a, b.field_72450_a) >= p.x0
                        && Math.min(a.field_72450_a, b.field_72450_a) <= p.x1
                        && Math.max(a.field_72449_c, b.field_72449_c) >= p.z0
                        && Math.min(a.field_72449_c, b.field_72449_c) <= p.z1)
                        adjacent.add(candidate);
                }
            }
        return adjacent;
    }

    private static final class PaintedPatch {
        final Patch patch; final Vector3d[] points;

        PaintedPatch(Patch patch) {
            this.patch = patch;
            // A patch with no exposed side has straight edges, so four corners (every eighth of
            // the 32 contour points) describe it exactly.
            int stride = patch.exposed == 0 ? 8 : 1;
            points = new Vector3d[32 / stride];
            for (int i = 0; i < points.length; i++) points[i] = patch.contour(i * stride);
        }

        /**
         * Adds each t in (0, 1) where a + t*d meets a polygon edge c + u*e with u in [0, 1].
         * Solving with 2D cross products gives t = cross(ca, e)/cross(d, e) and u = cross(ca,
         * d)/cross(d, e). A parallel edge counts only when it is collinear; its endpoints are then
         * projected onto d.
         */
        void addCrossings(Vector3d a, Vector3d d, TreeSet<Double> cuts) {
            for (int i = 0; i < points.length; i++) {
                Vector3d c = points[i], e = points[(i + 1) % points.length].func_178788_d(c);
                Vector3d ca = c.func_178788_d(a);
                double denominator = cross(d, e);
                if (Math.abs(denominator) > 1.0E-12D) {
                    double t = cross(ca, e) / denominator, u = cross(ca, d) / denominator;
                    if (t > 0.0D && t < 1.0D && u >= 0.0D && u <= 1.0D) cuts.add(t);
                } else if (Math.abs(cross(ca, d)) < 1.0E-12D) {
                    double length = d.func_189985_c();
                    double t0 = ca.func_72430_b(d) / length;
                    double t1 = ca.func_178787_e(e).func_72430_b(d) / length;
                    if (t0 > 0.0D && t0 < 1.0D) cuts.add(t0);
                    if (t1 > 0.0D && t1 < 1.0D) cuts.add(t1);
                }
            }
        }

        /**
         * Rejects points outside the bounding box, then runs an even-odd ray cast along +x in the
         * x-z plane. The straddle test ensures a.z != b.z, so the division cannot be by zero.
         */
        boolean contains(Vector3d point) {
            if (point.field_72450_a < patch.x0 || point.field_72450_a > patch.x1
                || point.field_72449_c < patch.z0 || point.field_72449_c > patch.z1)
                return false;
            boolean inside = false;
            for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
                Vector3d a = points[i], b = points[j];
                if ((a.field_72449_c > point.field_72449_c) != (b.field_72449_c > point.field_72449_c)
                    && point.field_72450_a < (b.field_72450_a - a.field_72450_a) * (point.field_72449_c - a.field_72449_c)
                        / (b.field_72449_c - a.field_72449_c) + a.field_72450_a) inside = !inside;
            }
            return inside;
        }
    }

    private static double cross(Vector3d a, Vector3d b) { return a.field_72450_a * b.field_72449_c - a.field_72449_c * b.field_72450_a; }
    private static int floor(double coordinate) { return (int) Math.floor(coordinate); }
    /**
     * Puts x in the high 32 bits and z, masked to unsigned, in the low 32; without the mask a
     * negative z would sign-extend over x.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
