/*
 * Drapes a flat quad over the terrain: the four render-relative corners are moved to world space,
 * their block-aligned XZ bounds are split into a grid of cells, and the quad is clipped to each
 * cell on four axis planes. Each vertex of every clipped piece gets its height from a
 * SurfaceSampler and is moved back to render-relative space before being passed to a QuadSink, so
 * one input quad becomes many small pieces that follow the ground.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.math.vector.Vector3d;

final class TailedBeastRaidGroundMesh {
    /**
     * Height samples are pulled this far inside the cell so a vertex on a cell edge floors to the
     * cell's own block; e.g. a vertex at x=5.0 in cell [4,5] samples at x=4.998.
     */
    private static final double INSET = 0.002D;
    private static final int MAX_CELLS = 8_192;

    private TailedBeastRaidGroundMesh() {}

    static void visit(Vector3d a,
                      Vector3d b,
                      Vector3d c,
                      Vector3d d,
                      Vector3d renderOrigin,
                      double interpolatedAnchorY,
                      SurfaceSampler surface,
                      QuadSink sink) {
        List<Vector3d> quad = Arrays.asList(a.func_178787_e(renderOrigin), b.func_178787_e(renderOrigin),
                c.func_178787_e(renderOrigin), d.func_178787_e(renderOrigin));
        double minX = Math.min(Math.min(a.field_72450_a, b.field_72450_a), Math.min(c.field_72450_a, d.field_72450_a))
                + renderOrigin.field_72450_a;
        double maxX = Math.max(Math.max(a.field_72450_a, b.field_72450_a), Math.max(c.field_72450_a, d.field_72450_a))
                + renderOrigin.field_72450_a;
        double minZ = Math.min(Math.min(a.field_72449_c, b.field_72449_c), Math.min(c.field_72449_c, d.field_72449_c))
                + renderOrigin.field_72449_c;
        double maxZ = Math.max(Math.max(a.field_72449_c, b.field_72449_c), Math.max(c.field_72449_c, d.field_72449_c))
                + renderOrigin.field_72449_c;
        int minBlockX = (int) Math.floor(minX);
        int maxBlockX = (int) Math.ceil(maxX);
        int minBlockZ = (int) Math.floor(minZ);
        int maxBlockZ = (int) Math.ceil(maxZ);
        // Grow the cell size so large quads stay within MAX_CELLS cells.
        double area = (double) (maxBlockX - minBlockX) * (maxBlockZ - minBlockZ);
        // Example: bounds of 200 by 200 blocks give area 40000, sqrt(40000/8192) ≈ 2.21, so step 3
        // and 67 by 67 = 4489 cells; bounds up to 90 by 90 keep step 1.
        int step = Math.max(1, (int) Math.ceil(Math.sqrt(area / MAX_CELLS)));
        for (int gridX = minBlockX; gridX < maxBlockX; gridX += step) {
            double maxGridX = Math.min(gridX + step, maxBlockX);
            for (int gridZ = minBlockZ; gridZ < maxBlockZ; gridZ += step) {
                double maxGridZ = Math.min(gridZ + step, maxBlockZ);
                // Clips to x >= gridX, x <= maxGridX, z >= gridZ and z <= maxGridZ in turn; fewer
                // than three vertices left means the quad misses this cell.
                List<Vector3d> clipped =
                        clip(quad, 0, gridX, true);
                clipped = clip(clipped, 0, maxGridX, false);
                clipped = clip(clipped, 2, gridZ, true);
                clipped = clip(clipped, 2, maxGridZ, false);
                if (clipped.size() < 3) continue;
                List<Vector3d> vertices = new ArrayList<>(clipped.size());
                for (Vector3d p : clipped) {
                    // Only the sampling point is clamped; the emitted vertex keeps the clipped X
                    // and Z, so the piece keeps its exact outline.
                    double worldX = Math.max(gridX + INSET,
                            Math.min(maxGridX - INSET, p.field_72450_a));
                    double worldZ = Math.max(gridZ + INSET,
                            Math.min(maxGridZ - INSET, p.field_72449_c));
                    // The clipped vertex's world Y, interpolated along its edge by clip, is the
                    // nominal height the sampler searches around.
                    double worldY = surface.surfaceY(worldX, p.field_72448_b, worldZ);
                    vertices.add(new Vector3d(p.field_72450_a - renderOrigin.field_72450_a,
                            worldY - renderOrigin.field_72448_b + interpolatedAnchorY,
                            p.field_72449_c - renderOrigin.field_72449_c));
                }
                // Clipping a quad to a cell can leave 3 to 8 vertices; only a four-vertex result
                // is emitted as one quad.
                if (vertices.size() == 4) {
                    sink.quad(vertices.get(0), vertices.get(1), vertices.get(2), vertices.get(3));
                } else {
                    // Fan the polygon into degenerate quads (triangles).
                    for (int i = 1; i < vertices.size() - 1; i++) {
                        // Example: five vertices give fans (0,1,2), (0,2,3) and (0,3,4), each sent
                        // with its last vertex repeated.
                        sink.quad(vertices.get(0), vertices.get(i), vertices.get(i + 1),
                                vertices.get(i + 1));
                    }
                }
            }
        }
    }

    // Sutherland-Hodgman clip against a single axis-aligned plane.
    private static List<Vector3d> clip(List<Vector3d> input,
                                       int axis,
                                       double plane,
                                       boolean keepGreater) {
        List<Vector3d> result = new ArrayList<>(8);
        if (input.isEmpty()) return result;
        // Starting with the last vertex as previous makes the first pass handle the closing edge
        // back to vertex 0.
        Vector3d previous = input.get(input.size() - 1);
        boolean previousInside = inside(previous, axis, plane, keepGreater);
        for (Vector3d current : input) {
            boolean currentInside = inside(current, axis, plane, keepGreater);
            if (currentInside != previousInside) {
                double previousValue = coordinate(previous, axis);
                double currentValue = coordinate(current, axis);
                // The crossing test ensures the two values differ, so the divisor is never zero;
                // e.g. previous x=0.5, current x=2.5 and plane 1 give t=0.25 and a point at x=1.0,
                // with Y interpolated the same way.
                double t = (plane - previousValue) / (currentValue - previousValue);
                result.add(previous.func_178787_e(
                        current.func_178788_d(previous).func_186678_a(t)));
            }
            if (currentInside) result.add(current);
            previous = current;
            previousInside = currentInside;
        }
        return result;
    }

    private static boolean inside(Vector3d point, int axis, double plane,
                                  boolean keepGreater) {
        // Points exactly on the plane count as inside for either side, so boundary vertices
        // survive clipping on both neighbouring cells.
        return keepGreater ? coordinate(point, axis) >= plane
                : coordinate(point, axis) <= plane;
    }

    private static double coordinate(Vector3d point, int axis) {
        return axis == 0 ? point.field_72450_a : point.field_72449_c;
    }

    /**
     * Gets a world X and Z plus the vertex's world Y as a hint, and returns the world Y to use.
     */
    interface SurfaceSampler {
        double surfaceY(double worldX, double nominalY, double worldZ);
    }

    /**
     * Receives render-relative vertices; a triangle arrives with its fourth vertex equal to the
     * third.
     */
    interface QuadSink {
        void quad(Vector3d a, Vector3d b, Vector3d c, Vector3d d);
    }
}
