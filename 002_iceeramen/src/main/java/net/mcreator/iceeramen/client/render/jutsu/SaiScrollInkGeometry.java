/*
 * Builds a two-turn spiral ink stroke around an origin as a mesh with a fixed vertex and quad
 * layout: 97 samples along the spiral each give two edge vertices, and each end gets a half-disc
 * cap. Every vertex depth comes from SaiInkRenderMath.paperDepth plus a constant offset. The quad
 * index table is built once and shared by every mesh, so only positions change between calls.
 */
package net.mcreator.iceeramen.client.render.jutsu;

/** Fixed-topology Archimedean spiral stroke with rounded end caps. */
public final class SaiScrollInkGeometry {
    public static final int SPIRAL_SEGMENTS = 96;

    private static final int CAP_SEGMENTS = 8;
    /**
     * Edge vertex 2i lies on the +normal side of sample i and 2i + 1 on the -normal side.
     */
    private static final int EDGE_VERTICES = (SPIRAL_SEGMENTS + 1) * 2;
    /**
     * Each cap stores its center followed by seven arc points.
     */
    private static final int CAP_VERTICES = CAP_SEGMENTS;
    private static final int[] QUADS = topology();
    /**
     * Returned for invalid input; it has zero vertices and zero quads.
     */
    private static final Mesh EMPTY = new Mesh(new float[0], new int[0]);

    private SaiScrollInkGeometry() {}

    public static Mesh spiral(
            float originX, float originY, float length, int direction,
            float authoredWidth, float authoredHeight, float nearWorld, float depth
    ) {
        if (!Float.isFinite(originX) || !Float.isFinite(originY) || !Float.isFinite(length)
                || !Float.isFinite(authoredWidth) || !Float.isFinite(authoredHeight)
                || !Float.isFinite(nearWorld) || !Float.isFinite(depth)
                || length < 1e-6F || authoredWidth <= 0 || authoredHeight <= 0) {
            return EMPTY;
        }
        float[] positions = new float[(EDGE_VERTICES + CAP_VERTICES * 2) * 3];
        // Total sweep of 4π radians, two turns, while the radius grows linearly from 0 to length.
        double start = 2 * Math.PI * 2;
        for (int i = 0; i <= SPIRAL_SEGMENTS; i++) {
            double r = i / (double) SPIRAL_SEGMENTS;
            double angle = direction + start * r;
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            double cx = originX + c * length * r;
            double cy = originY + s * length * r;
            // Derivative of the spiral with respect to r, up to the factor length; its squared
            // length is 1 + (4πr)², so it is never zero and the normal is always defined.
            double dx = c - start * r * s;
            double dy = s + start * r * c;
            double tangentLength = Math.sqrt(dx * dx + dy * dy);
            double nx = -dy / tangentLength;
            double ny = dx / tangentLength;
            // Half width is 0.22 of its peak at both ends and peaks at r 0.5; for length 10 that
            // is about 0.198 at the ends and 0.9 in the middle.
            double halfWidth = length * 0.09 * (0.22 + 0.78 * Math.pow(Math.max(0, Math.sin(Math.PI * r)), 0.6));
            put(positions, i * 2, cx + nx * halfWidth, cy + ny * halfWidth,
                    authoredWidth, authoredHeight, nearWorld, depth);
            put(positions, i * 2 + 1, cx - nx * halfWidth, cy - ny * halfWidth,
                    authoredWidth, authoredHeight, nearWorld, depth);
            if (i == 0 || i == SPIRAL_SEGMENTS) {
                int cap = EDGE_VERTICES + (i == 0 ? 0 : CAP_VERTICES);
                put(positions, cap, cx, cy, authoredWidth, authoredHeight, nearWorld, depth);
                double base = Math.atan2(ny, nx);
                // The end cap starts on the opposite edge so both half-turns sweep around the outside of the stroke.
                double capStart = base + (i == 0 ? 0 : Math.PI);
                for (int j = 1; j < CAP_SEGMENTS; j++) {
                    // Arc points at base + πj/8 for j 1 to 7 fill the half circle between the two
                    // edge vertices, which sit at angles base and base + π.
                    double a = capStart + Math.PI * j / CAP_SEGMENTS;
                    put(positions, cap + j, cx + Math.cos(a) * halfWidth, cy + Math.sin(a) * halfWidth,
                            authoredWidth, authoredHeight, nearWorld, depth);
                }
            }
        }
        return new Mesh(positions, QUADS);
    }

    private static void put(
            float[] out, int vertex, double x, double y,
            float width, float height, float near, float depth
    ) {
        out[vertex * 3] = (float) x;
        out[vertex * 3 + 1] = (float) y;
        // x is divided by the width but y by half the height before the depth lookup.
        out[vertex * 3 + 2] = SaiInkRenderMath.paperDepth(
                (float) x / width, (float) y * 2 / height, near) + depth;
    }

    private static int[] topology() {
        int[] quads = new int[(SPIRAL_SEGMENTS + CAP_SEGMENTS * 2) * 4];
        for (int i = 0; i < SPIRAL_SEGMENTS; i++) {
            int q = i * 4;
            int a = i * 2;
            quads[q] = a;
            quads[q + 1] = a + 1;
            // Corners run left i, right i, right i+1, left i+1, around the quad's edge.
            quads[q + 2] = a + 3;
            quads[q + 3] = a + 2;
        }
        for (int cap = 0; cap < 2; cap++) {
            int center = EDGE_VERTICES + cap * CAP_VERTICES;
            int edgeStart = cap == 0 ? 0 : EDGE_VERTICES - 1;
            int edgeEnd = cap == 0 ? 1 : EDGE_VERTICES - 2;
            for (int j = 0; j < CAP_SEGMENTS; j++) {
                int q = (SPIRAL_SEGMENTS + cap * CAP_SEGMENTS + j) * 4;
                // Cap wedges are triangles stored as quads whose first and last corners are both
                // the cap center.
                quads[q] = center;
                // The first and last wedges use the stroke's edge vertices instead of arc points,
                // closing the cap onto the stroke.
                quads[q + 1] = j == 0 ? edgeStart : center + j;
                quads[q + 2] = j == CAP_SEGMENTS - 1 ? edgeEnd : center + j + 1;
                quads[q + 3] = center;
            }
        }
        return quads;
    }

    public static final class Mesh {
        private final float[] points;
        private final int[] quads;

        private Mesh(float[] points, int[] quads) {
            this.points = points;
            this.quads = quads;
        }

        public int vertexCount() { return points.length / 3; }
        public int quadCount() { return quads.length / 4; }
        public int vertexIndex(int quad, int corner) { return quads[quad * 4 + corner]; }
        public float x(int vertex) { return points[vertex * 3]; }
        public float y(int vertex) { return points[vertex * 3 + 1]; }
        public float z(int vertex) { return points[vertex * 3 + 2]; }
    }
}
