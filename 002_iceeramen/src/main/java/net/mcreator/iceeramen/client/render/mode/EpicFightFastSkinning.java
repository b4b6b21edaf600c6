/*
 * Draws an Epic Fight ClientModel by skinning its mesh on the CPU from flattened per-vertex arrays
 * instead of calling drawAnimatedModel. fastMesh copies a mesh's private fields through reflection
 * once and caches the result in a synchronized weak map keyed by the Mesh. draw uses the original
 * renderer when the option is off, when the model is a subclass, when the arguments are null, or
 * when the poses do not cover every joint the mesh uses. A single reflection failure switches the
 * fast path off for every mesh for as long as the class is loaded.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.BufferPairs;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.VertexIndicator;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

@OnlyIn(Dist.CLIENT)
public final class EpicFightFastSkinning {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<Mesh, FastMesh> MESHES =
        Collections.synchronizedMap(new WeakHashMap<Mesh, FastMesh>());
    /**
     * Set on the first failure to build a FastMesh and never cleared.
     */
    private static volatile boolean unavailable;

    private EpicFightFastSkinning() {}

    static void draw(
        ClientModel model, MatrixStack poseStack, IVertexBuilder builder,
        int light, float red, float green, float blue, float alpha,
        int overlay, OpenMatrix4f[] poses
    ) {
        if (!tryDraw(model, poseStack, builder, light, red, green, blue, alpha, overlay, poses)) {
            model.drawAnimatedModel(poseStack, builder, light, red, green, blue, alpha, overlay, poses);
        }
    }

    public static boolean tryDraw(
        ClientModel model, MatrixStack poseStack, IVertexBuilder builder,
        int light, float red, float green, float blue, float alpha,
        int overlay, OpenMatrix4f[] poses
    ) {
        // A false result here makes draw fall back to the model's own drawAnimatedModel.
        if (poseStack == null || builder == null) return false;
        FastMesh mesh = fastMesh(model);
        if (mesh == null || !mesh.supports(poses)) return false;
        mesh.draw(poseStack, builder, light, red, green, blue, alpha, overlay, poses);
        return true;
    }

    private static FastMesh fastMesh(ClientModel model) {
        // Only the exact ClientModel class is handled, so any subclass always takes the original
        // path.
        if (unavailable || !ModeRenderOptimizations.fastEpicSkinning() || model == null
            || model.getClass() != ClientModel.class || model.getMesh() == null) return null;
        Mesh key = model.getMesh();
        FastMesh cached = MESHES.get(key);
        if (cached != null) return cached;
        try {
            cached = new FastMesh(key);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // One failure disables all meshes rather than retrying for each one.
            unavailable = true;
            LOGGER.warn("Fast Epic Fight skinning unavailable; using Epic Fight's renderer", exception);
            return null;
        }
        MESHES.put(key, cached);
        return cached;
    }

    static final class FastMesh {
        /**
         * Number of vertex indicators, which is also the number of vertices written on each draw.
         */
        private final int count;
        private final float[] positions;
        private final float[] normals;
        private final float[] uvs;
        /**
         * Joint data is flattened: vertex i uses jointCounts[i] consecutive slots in joints and
         * weights.
         */
        private final int[] jointCounts;
        private final int[] joints;
        private final float[] weights;
        /**
         * Highest joint index any vertex uses, or -1 when no vertex has joints.
         */
        private final int maxJoint;

        FastMesh(Mesh mesh) throws ReflectiveOperationException {
            float[] meshPositions = (float[]) field("positions").get(mesh);
            // "noramls" is the field name as spelled in Mesh
            float[] meshNormals = (float[]) field("noramls").get(mesh);
            float[] meshUvs = (float[]) field("uvs").get(mesh);
            float[] meshWeights = (float[]) field("weights").get(mesh);
            List<VertexIndicator> indicators =
                (List<VertexIndicator>) field("vertexIndicators").get(mesh);
            // Counting the slots first sizes the flat arrays exactly; for example, indicators with
            // 2, 1 and 3 joints give 6 slots.
            int jointSlots = 0;
            for (VertexIndicator indicator : indicators) jointSlots += indicator.joint.size();
            this.count = indicators.size();
            this.positions = new float[count * 3];
            this.normals = new float[count * 3];
            this.uvs = new float[count * 2];
            this.jointCounts = new int[count];
            this.joints = new int[jointSlots];
            this.weights = new float[jointSlots];
            int slot = 0;
            int maxJoint = -1;
            for (int i = 0; i < count; i++) {
                VertexIndicator indicator = indicators.get(i);
                // Each indicator holds indices into the mesh's shared tables; the data is copied
                // so that vertex i sits at i*3 (or i*2 for uv).
                System.arraycopy(meshPositions, indicator.position * 3, positions, i * 3, 3);
                System.arraycopy(meshNormals, indicator.normal * 3, normals, i * 3, 3);
                System.arraycopy(meshUvs, indicator.uv * 2, uvs, i * 2, 2);
                jointCounts[i] = indicator.joint.size();
                for (int j = 0; j < indicator.joint.size(); j++, slot++) {
                    joints[slot] = indicator.joint.get(j);
                    // The weight index points into the mesh's weight table, and the float value
                    // itself is stored.
                    weights[slot] = meshWeights[indicator.weight.get(j)];
                    maxJoint = Math.max(maxJoint, joints[slot]);
                }
            }
            this.maxJoint = maxJoint;
        }

        boolean supports(OpenMatrix4f[] poses) {
            // This guarantees that poses[joints[slot]] stays in bounds during draw; with maxJoint
            // at -1, any non-null array passes.
            return poses != null && maxJoint < poses.length;
        }

        void draw(
            MatrixStack poseStack, IVertexBuilder builder, int light,
            float red, float green, float blue, float alpha,
            int overlay, OpenMatrix4f[] poses
        ) {
            // When BufferPairs supplies a writer for this builder, the vertices go to that writer
            // instead.
            IVertexBuilder pair = BufferPairs.writer(builder);
            if (pair != null) builder = pair;
            float[] s = new float[12];
            float[] n = new float[9];
            // The pose-stack matrices are read once per draw rather than once per vertex: s
            // becomes a row-major 3x4 matrix and n a row-major 3x3 matrix.
            readMatrix(poseStack.func_227866_c_().func_227870_a_(), s);
            readNormal(poseStack.func_227866_c_().func_227872_b_(), n);
            // slot advances across all vertices in the same order the constructor filled it, so
            // each vertex must consume exactly jointCounts[i] slots.
            int slot = 0;
            for (int i = 0; i < count; i++) {
                float px = positions[i * 3];
                float py = positions[i * 3 + 1];
                float pz = positions[i * 3 + 2];
                float nx = normals[i * 3];
                float ny = normals[i * 3 + 1];
                float nz = normals[i * 3 + 2];
                float tx = 0, ty = 0, tz = 0, ux = 0, uy = 0, uz = 0;
                for (int j = 0; j < jointCounts[i]; j++, slot++) {
                    OpenMatrix4f m = poses[joints[slot]];
                    float w = weights[slot];
                    // Linear blend skinning: each joint's transform is applied and scaled by its
                    // weight, then the results are summed. m30..m32 act as the translation, so
                    // positions take it (w = 1) and normals do not (w = 0).
                    tx += (m.m00 * px + m.m10 * py + m.m20 * pz + m.m30 * 1.0F) * w;
                    ty += (m.m01 * px + m.m11 * py + m.m21 * pz + m.m31 * 1.0F) * w;
                    tz += (m.m02 * px + m.m12 * py + m.m22 * pz + m.m32 * 1.0F) * w;
                    ux += (m.m00 * nx + m.m10 * ny + m.m20 * nz + 0.0F) * w;
                    uy += (m.m01 * nx + m.m11 * ny + m.m21 * nz + 0.0F) * w;
                    uz += (m.m02 * nx + m.m12 * ny + m.m22 * nz + 0.0F) * w;
                }
                // The pose-stack transform follows. Only the top three rows are needed, because
                // the fourth output component is never used.
                float x = s[0] * tx + s[1] * ty + s[2] * tz + s[3] * 1.0F;
                float y = s[4] * tx + s[5] * ty + s[6] * tz + s[7] * 1.0F;
                float z = s[8] * tx + s[9] * ty + s[10] * tz + s[11] * 1.0F;
                // Normals go through the normal matrix and are written without renormalising.
                float fx = n[0] * ux + n[1] * uy + n[2] * uz;
                float fy = n[3] * ux + n[4] * uy + n[5] * uz;
                float fz = n[6] * ux + n[7] * uy + n[8] * uz;
                // Writes one complete vertex: position, colour, uv, overlay, light and normal.
                builder.func_225588_a_(
                    x, y, z, red, green, blue, alpha,
                    uvs[i * 2], uvs[i * 2 + 1], overlay, light, fx, fy, fz);
            }
        }

        // Reads the matrix row by row by transforming each unit axis
        private static void readMatrix(Matrix4f matrix, float[] rows) {
            // Transforming unit axis c yields column c of the matrix, which is spread into
            // rows[c], rows[4+c] and rows[8+c]; for example, axis (0,0,0,1) places the translation
            // in rows[3], rows[7] and rows[11].
            for (int column = 0; column < 4; column++) {
                Vector4f axis = new Vector4f(
                    column == 0 ? 1.0F : 0.0F, column == 1 ? 1.0F : 0.0F,
                    column == 2 ? 1.0F : 0.0F, column == 3 ? 1.0F : 0.0F);
                axis.func_229372_a_(matrix);
                rows[column] = axis.func_195910_a();
                rows[4 + column] = axis.func_195913_b();
                rows[8 + column] = axis.func_195914_c();
            }
        }

        /**
         * Works like readMatrix with three axes, giving a row-major 3x3 matrix in rows[0..8].
         */
        private static void readNormal(Matrix3f matrix, float[] rows) {
            for (int column = 0; column < 3; column++) {
                Vector3f axis = new Vector3f(
                    column == 0 ? 1.0F : 0.0F, column == 1 ? 1.0F : 0.0F,
                    column == 2 ? 1.0F : 0.0F);
                axis.func_229188_a_(matrix);
                rows[column] = axis.func_195899_a();
                rows[3 + column] = axis.func_195900_b();
                rows[6 + column] = axis.func_195902_c();
            }
        }

        /**
         * setAccessible is needed because the fields are private; a missing name throws
         * NoSuchFieldException, which fastMesh catches as a ReflectiveOperationException.
         */
        private static Field field(String name) throws NoSuchFieldException {
            Field field = Mesh.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
