/*
 * Cuts a four-vertex ripple quad down to the part inside an axis-aligned XZ rectangle, carrying Y
 * along by linear interpolation. clipInto() does this with no allocation, in reusable Workspace
 * arrays, and returns a vertex count. clip() does it with lists and returns either one quad or a
 * fan of triangles. Both paths cut against minX, maxX, minZ and maxZ in that order, keeping the
 * part on the inner side of each edge. They drop repeated vertices and return nothing for a result
 * of zero area.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.vector.Vector3d;

/** Clipping of ripple quads against an XZ rectangle. */
public final class SaiInkRippleGeometry {
    private SaiInkRippleGeometry() {
    }

    /** Packed xyz coordinates; polygon has room for a quad clipped by four planes. */
    public static final class Workspace {
        /**
         * The caller writes the source quad here as x,y,z for four vertices, and clipInto() only
         * reads it.
         */
        public final double[] quad = new double[12];
        /**
         * Holds 12 vertices; each edge can add at most one vertex to a convex shape, so four edges
         * take a quad to at most 8. It is swapped with scratch on every pass, so read it only
         * after clipInto() returns.
         */
        public double[] polygon = new double[36];
        /**
         * Output buffer for the current pass; it trades places with polygon after each edge.
         */
        private double[] scratch = new double[36];
    }

    /** Clips the workspace quad to an XZ rectangle; returns the vertex count left in polygon, or 0. */
    public static int clipInto(Workspace workspace, double minX, double minZ,
                               double maxX, double maxZ) {
        // Summing the bounds catches NaN or infinity in any of them with one test; an empty or
        // inverted rectangle is rejected too.
        if (!Double.isFinite(minX + minZ + maxX + maxZ)
                || maxX <= minX || maxZ <= minZ) {
            return 0;
        }
        for (double value : workspace.quad) {
            if (!Double.isFinite(value)) return 0;
        }
        // Clipping works on polygon, so quad stays intact for the next call.
        System.arraycopy(workspace.quad, 0, workspace.polygon, 0, 12);
        int vertexCount = 4;
        // The loop stops early once a pass leaves no vertices.
        for (int plane = 0; plane < 4 && vertexCount > 0; plane++) {
            // Index of the clipped coordinate within each packed triple: 0 for X on planes 0–1, 2
            // for Z on planes 2–3.
            int axis = plane < 2 ? 0 : 2;
            // Even planes are min bounds and keep values at or above them; odd planes are max
            // bounds and keep values at or below.
            boolean keepGreater = (plane & 1) == 0;
            double bound = plane == 0 ? minX : plane == 1 ? maxX : plane == 2 ? minZ : maxZ;
            int nextCount = 0;
            // Each edge is walked from the last vertex to the first, so the closing edge is tested
            // too.
            int previousIndex = (vertexCount - 1) * 3;
            double previous = workspace.polygon[previousIndex + axis];
            boolean previousInside = keepGreater ? previous >= bound : previous <= bound;
            for (int offset = 0; offset < vertexCount * 3; offset += 3) {
                double current = workspace.polygon[offset + axis];
                boolean currentInside = keepGreater ? current >= bound : current <= bound;
                // A change of side means this edge crosses the bound; the crossing point is added
                // before the current vertex.
                if (currentInside != previousInside) {
                    // The denominator is never zero here, because the two ends lie on opposite
                    // sides. Example: previous x 0, current x 4, bound 1 gives 0.25, so Y and Z
                    // move a quarter of the way.
                    double fraction = (bound - previous) / (current - previous);
                    double crossedX = axis == 0 ? bound : workspace.polygon[previousIndex]
                            + (workspace.polygon[offset] - workspace.polygon[previousIndex]) * fraction;
                    double crossedY = workspace.polygon[previousIndex + 1] + (workspace.polygon[offset + 1]
                            - workspace.polygon[previousIndex + 1]) * fraction;
                    double crossedZ = axis == 2 ? bound : workspace.polygon[previousIndex + 2]
                            + (workspace.polygon[offset + 2] - workspace.polygon[previousIndex + 2]) * fraction;
                    // The clipped coordinate is set to the bound exactly, not interpolated, so
                    // rounding cannot place it just outside.
                    nextCount = append(workspace.scratch, nextCount, crossedX, crossedY, crossedZ);
                }
                if (currentInside) {
                    nextCount = append(workspace.scratch, nextCount, workspace.polygon[offset],
                            workspace.polygon[offset + 1], workspace.polygon[offset + 2]);
                }
                previousIndex = offset;
                previous = current;
                previousInside = currentInside;
            }
            // A closing vertex equal to the first one would make a zero-length edge, so it is
            // dropped.
            if (nextCount > 1 && same(workspace.scratch, 0, (nextCount - 1) * 3)) nextCount--;
            // Swapping buffers makes this pass's output the next pass's input without copying.
            double[] temporary = workspace.polygon;
            workspace.polygon = workspace.scratch;
            workspace.scratch = temporary;
            vertexCount = nextCount;
        }
        // Fewer than three vertices encloses no area.
        if (vertexCount < 3) return 0;
        double area = 0.0;
        // Sums twice the signed area of the fan triangles from vertex 0. A total of zero means the
        // vertices are collinear in XZ.
        for (int i = 1; i < vertexCount - 1; i++) area += cross(workspace.polygon, i * 3, (i + 1) * 3);
        return area == 0.0 ? 0 : vertexCount;
    }

    /**
     * Twice the signed XZ area of the triangle formed by the vertex at offset 0 and the two given
     * offsets. Example: (0,0), (1,0), (0,1) in x,z gives 1·1 − 0·0 = 1.
     */
    public static double cross(double[] vertices, int secondOffset, int thirdOffset) {
        return (vertices[secondOffset] - vertices[0]) * (vertices[thirdOffset + 2] - vertices[2])
                - (vertices[secondOffset + 2] - vertices[2]) * (vertices[thirdOffset] - vertices[0]);
    }

    /**
     * Appends a vertex unless it equals the last one, and returns the new count. Crossings that
     * fall exactly on a kept vertex are therefore not duplicated.
     */
    private static int append(double[] vertices, int vertexCount, double x, double y, double z) {
        int offset = vertexCount * 3;
        if (vertexCount > 0 && vertices[offset - 3] == x && vertices[offset - 2] == y && vertices[offset - 1] == z) {
            return vertexCount;
        }
        vertices[offset] = x;
        vertices[offset + 1] = y;
        vertices[offset + 2] = z;
        return vertexCount + 1;
    }

    /**
     * Exact comparison of two packed vertices.
     */
    private static boolean same(double[] vertices, int firstOffset, int lastOffset) {
        return vertices[firstOffset] == vertices[lastOffset]
                && vertices[firstOffset + 1] == vertices[lastOffset + 1]
                && vertices[firstOffset + 2] == vertices[lastOffset + 2];
    }

    /**
     * Returns an empty list for bad input or no overlap. If the quad lies fully inside, the result
     * is the source array itself; otherwise it is the clipped quad or a list of triangles.
     */
    public static List<Vector3d[]> clip(Vector3d[] source, double minX, double minZ, double maxX, double maxZ) {
        // Only exactly four vertices are accepted, with finite bounds and min strictly below max
        // on both axes.
        if (source == null || source.length != 4 || !Double.isFinite(minX) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxZ) || maxX <= minX || maxZ <= minZ) {
            return Collections.emptyList();
        }
        // One pass gathers both a full-containment test and the quad's XZ extents. Here left and
        // back hold the min and max X, and right and front the min and max Z.
        boolean inside = true;
        double left = Double.POSITIVE_INFINITY;
        double right = Double.POSITIVE_INFINITY;
        double back = Double.NEGATIVE_INFINITY;
        double front = Double.NEGATIVE_INFINITY;
        for (Vector3d vertex : source) {
            if (vertex == null || !Double.isFinite(vertex.field_72450_a)
                    || !Double.isFinite(vertex.field_72448_b) || !Double.isFinite(vertex.field_72449_c)) {
                return Collections.emptyList();
            }
            inside &= vertex.field_72450_a >= minX && vertex.field_72450_a <= maxX
                    && vertex.field_72449_c >= minZ && vertex.field_72449_c <= maxZ;
            left = Math.min(left, vertex.field_72450_a);
            back = Math.max(back, vertex.field_72450_a);
            right = Math.min(right, vertex.field_72449_c);
            front = Math.max(front, vertex.field_72449_c);
        }
        // Fast path: nothing to cut, so no new arrays are built.
        if (inside) return Collections.singletonList(source);
        // Bounding boxes that do not overlap cannot leave any area.
        if (back < minX || left > maxX || front < minZ || right > maxZ) return Collections.emptyList();

        // plane() always builds a new list when given a non-empty one, so the source array is
        // never written.
        List<Vector3d> polygon = Arrays.asList(source);
        polygon = plane(polygon, true, minX, true);
        polygon = plane(polygon, true, maxX, false);
        polygon = plane(polygon, false, minZ, true);
        polygon = plane(polygon, false, maxZ, false);
        // Degenerate results are dropped, matching clipInto().
        if (polygon.size() < 3 || areaTwice(polygon) == 0.0) return Collections.emptyList();
        // A result with four vertices is returned as one quad, like the input.
        if (polygon.size() == 4) return Collections.singletonList(polygon.toArray(new Vector3d[0]));

        // Three or five-plus vertices are split into a fan from vertex 0. Each triangle is padded
        // to four entries by repeating its third vertex, so every result array is four long.
        List<Vector3d[]> triangles = new ArrayList<>(polygon.size() - 2);
        Vector3d base = polygon.get(0);
        for (int i = 1; i < polygon.size() - 1; i++) {
            Vector3d second = polygon.get(i);
            Vector3d third = polygon.get(i + 1);
            // Zero-area fan slices are skipped, so fewer than size−2 triangles may come back.
            if (cross(base, second, third) != 0.0) {
                triangles.add(new Vector3d[]{base, second, third, third});
            }
        }
        return triangles;
    }

    /**
     * One clipping pass against one edge, on X or Z, using the same keep rules and interpolation
     * as clipInto().
     */
    private static List<Vector3d> plane(List<Vector3d> polygon, boolean xPlane, double bound, boolean keepGreater) {
        if (polygon.isEmpty()) return polygon;
        List<Vector3d> output = new ArrayList<>(polygon.size() + 1);
        Vector3d previous = polygon.get(polygon.size() - 1);
        double previousValue = xPlane ? previous.field_72450_a : previous.field_72449_c;
        boolean previousInside = keepGreater ? previousValue >= bound : previousValue <= bound;
        for (Vector3d current : polygon) {
            double currentValue = xPlane ? current.field_72450_a : current.field_72449_c;
            boolean currentInside = keepGreater ? currentValue >= bound : currentValue <= bound;
            if (currentInside != previousInside) {
                double fraction = (bound - previousValue) / (currentValue - previousValue);
                Vector3d crossed = new Vector3d(
                        xPlane ? bound : previous.field_72450_a + (current.field_72450_a - previous.field_72450_a) * fraction,
                        previous.field_72448_b + (current.field_72448_b - previous.field_72448_b) * fraction,
                        xPlane ? previous.field_72449_c + (current.field_72449_c - previous.field_72449_c) * fraction : bound);
                addDistinct(output, crossed);
            }
            if (currentInside) addDistinct(output, current);
            previous = current;
            previousValue = currentValue;
            previousInside = currentInside;
        }
        // Drops a closing vertex that duplicates the first.
        if (output.size() > 1 && output.get(0).equals(output.get(output.size() - 1))) {
            output.remove(output.size() - 1);
        }
        return output;
    }

    /**
     * Compares with Vector3d.equals rather than by reference, so copies of the same point are
     * merged.
     */
    private static void addDistinct(List<Vector3d> polygon, Vector3d vertex) {
        if (polygon.isEmpty() || !polygon.get(polygon.size() - 1).equals(vertex)) polygon.add(vertex);
    }

    /**
     * Fan sum from vertex 0, twice the signed area; zero marks a flat polygon.
     */
    private static double areaTwice(List<Vector3d> polygon) {
        double total = 0.0;
        for (int i = 1; i < polygon.size() - 1; i++) {
            total += cross(polygon.get(0), polygon.get(i), polygon.get(i + 1));
        }
        return total;
    }

    /**
     * Same formula as the array version, with a as the shared fan corner.
     */
    private static double cross(Vector3d a, Vector3d b, Vector3d c) {
        return (b.field_72450_a - a.field_72450_a) * (c.field_72449_c - a.field_72449_c)
                - (b.field_72449_c - a.field_72449_c) * (c.field_72450_a - a.field_72450_a);
    }
}
