/*
 * Loads a rigid mesh from a JSON resource, checks its layout, bakes each part's local transform
 * into its vertices, and emits those vertices posed by a rig. `get` loads lazily and keeps one
 * shared result per resource-manager instance, and `invalidate` drops it. `load` rejects any file
 * whose format, version, UV origin, node set or mesh count differ from what is expected, then
 * hands each mesh entry to `parseMesh`. `parseMesh` turns every quad face into four vertices with
 * V flipped. `render` multiplies each baked vertex and normal by the world matrix the pose gives
 * for that part's node, then writes it through the matrix stack's current pose and normal
 * matrices.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.kurama.KuramaRigSampler;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

/** Immutable data-authored rigid mesh representation for Kurama's presentation layer. */
final class KuramaMeshData {
    /**
     * Resource read by `load`; it is also named in the message when reading fails.
     */
    static final ResourceLocation RESOURCE =
            new ResourceLocation("iceeramen", "models/entity/kurama_boss_mesh.json");
    /**
     * Shared cache state, read and written only inside the synchronized `get` and `invalidate`;
     * managers are compared by reference.
     */
    private static IResourceManager cachedManager;
    private static KuramaMeshData cached;

    /**
     * Taken from the JSON `texture.resource` string.
     */
    private final ResourceLocation texture;
    /**
     * One buffer per JSON mesh entry, kept in file order.
     */
    private final List<MeshBuffer> meshes;

    private KuramaMeshData(ResourceLocation texture, List<MeshBuffer> meshes) {
        this.texture = texture;
        this.meshes = meshes;
    }

    /**
     * Reloads when nothing is cached or when a different manager instance is passed, even an equal
     * one. If `load` throws, neither field has been assigned yet, so the previous cache survives.
     */
    static synchronized KuramaMeshData get(IResourceManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("Kurama mesh requires a resource manager.");
        }
        if (cached == null || cachedManager != manager) {
            cached = load(manager);
            cachedManager = manager;
        }
        return cached;
    }

    /**
     * A null argument clears the cache unconditionally; a non-null manager clears it only if it is
     * the exact instance the cache was built from.
     */
    static synchronized void invalidate(IResourceManager manager) {
        if (manager == null || manager == cachedManager) {
            cached = null;
            cachedManager = null;
        }
    }

    ResourceLocation getTexture() {
        return texture;
    }

    /**
     * The pose must supply a world matrix for every mesh's node name. Vertices come out in runs of
     * four, one run per face, in the order `parseMesh` built them. The colour, light and overlay
     * values are passed through unchanged for every vertex.
     */
    void render(KuramaRigSampler.Pose pose, MatrixStack matrices, IVertexBuilder buffer,
            int light, int overlay, int red, int green, int blue, int alpha) {
        MatrixStack.Entry entry = matrices.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normalMatrix = entry.func_227872_b_();
        for (MeshBuffer mesh : meshes) {
            // The sixteen values are read row-major: entries 3, 7 and 11 hold the translation, and
            // the bottom row is never used.
            double[] node = pose.getWorldMatrix(mesh.node).toArray();
            for (Vertex vertex : mesh.vertices) {
                double x = node[0] * vertex.x + node[1] * vertex.y + node[2] * vertex.z + node[3];
                double y = node[4] * vertex.x + node[5] * vertex.y + node[6] * vertex.z + node[7];
                double z = node[8] * vertex.x + node[9] * vertex.y + node[10] * vertex.z + node[11];
                // Normals use only the 3x3 part, so the node's translation does not shift them.
                double nx = node[0] * vertex.nx + node[1] * vertex.ny + node[2] * vertex.nz;
                double ny = node[4] * vertex.nx + node[5] * vertex.ny + node[6] * vertex.nz;
                double nz = node[8] * vertex.nx + node[9] * vertex.ny + node[10] * vertex.nz;
                // Renormalized because the node matrix may scale. A near-zero normal is left as is
                // rather than divided by its tiny length.
                double normalLength = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (normalLength > 0.00000001D) {
                    nx /= normalLength;
                    ny /= normalLength;
                    nz /= normalLength;
                }
                buffer.func_227888_a_(matrix, (float) x, (float) y, (float) z)
                        .func_225586_a_(red, green, blue, alpha)
                        .func_225583_a_(vertex.u, vertex.v)
                        .func_227891_b_(overlay)
                        .func_227886_a_(light)
                        .func_227887_a_(normalMatrix, (float) nx, (float) ny, (float) nz)
                        .func_181675_d();
            }
        }
    }

    /**
     * Try-with-resources closes both the resource and the reader. Only an IOException is wrapped
     * into IllegalStateException; the validation errors below and Gson's own unchecked parse
     * exceptions pass through as thrown.
     */
    private static KuramaMeshData load(IResourceManager manager) {
        try (IResource resource = manager.func_199002_a(RESOURCE);
                Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
            JsonElement parsed = new JsonParser().parse(reader);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("Kurama mesh root must be an object.");
            }
            JsonObject root = parsed.getAsJsonObject();
            // The format string must match exactly and the version must be exactly 1.
            if (!"iceeramen:rigid_entity_mesh".equals(requireString(root, "format", "mesh"))
                    || requireInt(root, "version", "mesh") != 1) {
                throw new IllegalArgumentException("Unsupported Kurama mesh format/version.");
            }
            JsonObject coordinates = requireObject(root.get("coordinate_system"), "coordinate_system");
            // Only a bottom-left UV origin is accepted, because `parseMesh` flips V on that
            // assumption.
            if (!"bottom_left".equals(requireString(coordinates, "uv_origin", "coordinate_system"))) {
                throw new IllegalArgumentException("Kurama mesh expects bottom-left FBX UV coordinates.");
            }
            JsonObject textureObject = requireObject(root.get("texture"), "texture");
            ResourceLocation texture = new ResourceLocation(requireString(textureObject, "resource", "texture"));
            JsonArray nodesJson = requireArray(root, "nodes", "mesh");
            // Node names serve only to reject duplicates and to check mesh references; their order
            // is not kept.
            Set<String> nodes = new HashSet<>();
            for (JsonElement element : nodesJson) {
                String name = requireString(requireObject(element, "node"), "name", "node");
                if (!nodes.add(name)) {
                    throw new IllegalArgumentException("Duplicate Kurama mesh node " + name + ".");
                }
            }
            // Both counts are exact: 41 or 43 distinct nodes fail, as does a set of 42 without
            // `p_driver`.
            if (nodes.size() != 42 || !nodes.contains("p_driver")) {
                throw new IllegalArgumentException("Kurama mesh must contain 42 rig nodes including p_driver.");
            }
            JsonArray meshesJson = requireArray(root, "meshes", "mesh");
            if (meshesJson.size() != 151) {
                throw new IllegalArgumentException("Kurama mesh must contain 151 rendered cuboids, got "
                        + meshesJson.size() + ".");
            }
            List<MeshBuffer> buffers = new ArrayList<>(meshesJson.size());
            for (JsonElement element : meshesJson) {
                buffers.add(parseMesh(requireObject(element, "mesh entry"), nodes));
            }
            return new KuramaMeshData(texture, buffers);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load Kurama mesh resource " + RESOURCE + ".", exception);
        }
    }

    /**
     * Vertex count is four times the face count. Corners refer to the shared `positions` list by
     * index, so one position may appear in several faces.
     */
    private static MeshBuffer parseMesh(JsonObject mesh, Set<String> nodes) {
        String name = requireString(mesh, "name", "mesh entry");
        String node = requireString(mesh, "node", "mesh " + name);
        if (!nodes.contains(node)) {
            throw new IllegalArgumentException("Kurama mesh " + name + " references missing node " + node + ".");
        }
        double[] translation = requireVector(mesh, "translation", "mesh " + name);
        double[] rotation = requireVector(mesh, "rotation_degrees", "mesh " + name);
        String rotationOrder = requireString(mesh, "rotation_order", "mesh " + name);
        // Built once per entry and applied to both positions and face normals, so `render` only
        // has to apply the node matrix.
        double[] localMatrix = localMatrix(translation, rotation, rotationOrder);
        JsonArray positionsJson = requireArray(mesh, "positions", "mesh " + name);
        List<double[]> positions = new ArrayList<>(positionsJson.size());
        for (JsonElement position : positionsJson) {
            positions.add(requireVector(position, "mesh " + name + " position"));
        }
        JsonArray faces = requireArray(mesh, "faces", "mesh " + name);
        List<Vertex> vertices = new ArrayList<>(faces.size() * 4);
        for (JsonElement faceElement : faces) {
            JsonObject face = requireObject(faceElement, "mesh " + name + " face");
            // One rotated, normalized normal is shared by all four corners of the face.
            // Translation is ignored here.
            double[] normal = transformDirection(localMatrix, requireVector(face, "normal",
                    "mesh " + name + " face"));
            JsonArray faceVertices = requireArray(face, "vertices", "mesh " + name + " face");
            if (faceVertices.size() != 4) {
                throw new IllegalArgumentException("Kurama mesh " + name + " faces must be quads.");
            }
            for (JsonElement vertexElement : faceVertices) {
                JsonObject vertex = requireObject(vertexElement, "mesh " + name + " vertex");
                int positionIndex = requireInt(vertex, "position", "mesh " + name + " vertex");
                // Rejects indices outside 0 to size minus 1; an empty `positions` array therefore
                // rejects every face.
                if (positionIndex < 0 || positionIndex >= positions.size()) {
                    throw new IllegalArgumentException("Kurama mesh " + name
                            + " has invalid position index " + positionIndex + ".");
                }
                double[] uv = requireVector2(vertex, "uv", "mesh " + name + " vertex");
                double[] transformed = transformPosition(localMatrix, positions.get(positionIndex));
                // V is flipped to a top-left origin: a stored uv of [0.25, 0.1] becomes u 0.25, v
                // 0.9.
                vertices.add(new Vertex(transformed[0], transformed[1], transformed[2],
                        normal[0], normal[1], normal[2], (float) uv[0], 1.0F - (float) uv[1]));
            }
        }
        return new MeshBuffer(node, vertices.toArray(new Vertex[0]));
    }

    /**
     * A three-character order holding X, Y and Z is always a permutation of those letters. The
     * result is T times the last axis's rotation times the middle one's times the first one's, so
     * a point is turned about the first axis first, then moved by the translation.
     */
    private static double[] localMatrix(double[] translation, double[] rotation, String order) {
        if (order == null || order.length() != 3 || order.indexOf('X') < 0
                || order.indexOf('Y') < 0 || order.indexOf('Z') < 0) {
            throw new IllegalArgumentException("Unsupported Kurama mesh rotation order " + order + ".");
        }
        double[] result = identity();
        for (int i = 0; i < order.length(); i++) {
            char axis = order.charAt(i);
            // Each letter picks its angle from `rotation_degrees`: X uses index 0, Y index 1 and Z
            // index 2.
            int index = axis == 'X' ? 0 : axis == 'Y' ? 1 : 2;
            // Multiplying on the left makes later letters act after earlier ones. With "ZYX" the
            // result is Rx times Ry times Rz, so Z acts first.
            result = multiply(rotation(axis, rotation[index]), result);
        }
        // Translation goes into entries 3, 7 and 11, matching the row-major layout that `render`
        // and `transformPosition` read.
        double[] translated = identity();
        translated[3] = translation[0];
        translated[7] = translation[1];
        translated[11] = translation[2];
        return multiply(translated, result);
    }

    /**
     * Row-major 4x4 identity.
     */
    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /**
     * Rotation matrices in the same row-major layout, with degrees converted to radians. Any axis
     * other than X or Y yields the Z matrix; `localMatrix` only ever passes X, Y or Z.
     */
    private static double[] rotation(char axis, double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        if (axis == 'X') {
            return new double[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1};
        }
        if (axis == 'Y') {
            return new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1};
        }
        return new double[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /**
     * Row-major product into a fresh array, leaving both inputs untouched. Applied to a column
     * vector, `right` acts first.
     */
    private static double[] multiply(double[] left, double[] right) {
        double[] result = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int inner = 0; inner < 4; inner++) {
                    result[row * 4 + column] += left[row * 4 + inner] * right[inner * 4 + column];
                }
            }
        }
        return result;
    }

    /**
     * Affine transform of a point: the 3x3 part plus the translation column, with the bottom row
     * ignored.
     */
    private static double[] transformPosition(double[] matrix, double[] point) {
        return new double[] {
            matrix[0] * point[0] + matrix[1] * point[1] + matrix[2] * point[2] + matrix[3],
            matrix[4] * point[0] + matrix[5] * point[1] + matrix[6] * point[2] + matrix[7],
            matrix[8] * point[0] + matrix[9] * point[1] + matrix[10] * point[2] + matrix[11]
        };
    }

    /**
     * Rotates the direction with the 3x3 part and normalizes it. A result shorter than 1e-8
     * becomes straight up (0, 1, 0) instead of dividing by near zero.
     */
    private static double[] transformDirection(double[] matrix, double[] direction) {
        double x = matrix[0] * direction[0] + matrix[1] * direction[1] + matrix[2] * direction[2];
        double y = matrix[4] * direction[0] + matrix[5] * direction[1] + matrix[6] * direction[2];
        double z = matrix[8] * direction[0] + matrix[9] * direction[1] + matrix[10] * direction[2];
        double length = Math.sqrt(x * x + y * y + z * z);
        return length < 0.00000001D
                ? new double[] {0, 1, 0}
                : new double[] {x / length, y / length, z / length};
    }

    private static JsonObject requireObject(JsonElement element, String context) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("Kurama " + context + " must be an object.");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray requireArray(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray()) {
            throw new IllegalArgumentException("Kurama " + context + " is missing array " + key + ".");
        }
        return element.getAsJsonArray();
    }

    /**
     * Any JSON primitive passes the check, so numbers and booleans are returned in their string
     * form.
     */
    private static String requireString(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException("Kurama " + context + " is missing string " + key + ".");
        }
        return element.getAsString();
    }

    /**
     * Only checks that the value is a primitive; turning it into an int is left to Gson's
     * `getAsInt`.
     */
    private static int requireInt(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException("Kurama " + context + " is missing integer " + key + ".");
        }
        return element.getAsInt();
    }

    private static double[] requireVector(JsonObject object, String key, String context) {
        return requireVector(object.get(key), context + " " + key);
    }

    /**
     * Requires exactly three elements. Each one must read as a double and be finite, which rules
     * out NaN and infinity.
     */
    private static double[] requireVector(JsonElement element, String context) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("Kurama " + context + " must be a three-component vector.");
        }
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) {
            result[i] = element.getAsJsonArray().get(i).getAsDouble();
            if (!Double.isFinite(result[i])) {
                throw new IllegalArgumentException("Kurama " + context + " must be finite.");
            }
        }
        return result;
    }

    /**
     * Requires exactly two elements. Unlike `requireVector`, the components are not checked for
     * finiteness here.
     */
    private static double[] requireVector2(JsonObject object, String key, String context) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 2) {
            throw new IllegalArgumentException("Kurama " + context
                    + " must contain a two-component " + key + ".");
        }
        return new double[] {element.getAsJsonArray().get(0).getAsDouble(),
                element.getAsJsonArray().get(1).getAsDouble()};
    }

    /**
     * A node name, resolved through the pose at render time, with that node's vertices already
     * baked into its space, four per face.
     */
    private static final class MeshBuffer {
        private final String node;
        private final Vertex[] vertices;

        private MeshBuffer(String node, Vertex[] vertices) {
            this.node = node;
            this.vertices = vertices;
        }
    }

    /**
     * Baked position and unit normal in node space, plus u and the already-flipped v.
     */
    private static final class Vertex {
        private final double x;
        private final double y;
        private final double z;
        private final double nx;
        private final double ny;
        private final double nz;
        private final float u;
        private final float v;

        private Vertex(double x, double y, double z, double nx, double ny, double nz,
                float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.u = u;
            this.v = v;
        }
    }
}
