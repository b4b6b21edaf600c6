/*
 * Builds sphere meshes for the truth-seeking orbs once, at four detail levels, and draws up to
 * eight orbs per call at offsets sampled from TenseiganTruthSeekingOrbClientState. The
 * shouldRender gates decide whether a caller draws at all. renderAtPlayerRoot samples the rig,
 * estimates each orb's on-screen radius from camera distance, field of view and the pose's scale,
 * and picks a mesh level from Lod before emitting vertices. renderDetachedSphere draws a single
 * orb at a given local position with the same mesh and level logic. A per-thread Samples stack
 * lends out sample buffers, so nested calls on one thread never share a buffer.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the truth-seeking orbs of the Tenseigan chakra mode as textured
 * spheres around a player's visual rig.
 *
 * <p>Caller owns matrix-stack transforms. The caller has already translated to
 * the player's model-local root; this renderer only adds the per-orb offsets
 * sampled from the client state.
 *
 * <p>The geometry cache is local-axis-relative and immutable; per-call sample
 * buffers are reused per thread.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TenseiganTruthSeekingOrbRenderer {

    public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/truthseekingorb.png");
    /**
     * Base orb radius in model units. Formation orbs that are not yet available are shrunk from
     * it, and SusanooTruthSeekingOrbVisuals can scale it further.
     */
    public static final float ORB_RADIUS = 0.08125f;

    /** Dimensions of the full-detail sphere mesh. */
    static final int LATITUDE_BANDS = 8;
    static final int LONGITUDE_SEGMENTS = 16;
    /**
     * 8 bands by 16 segments gives 128 quads and 512 vertices. buildLods checks the finest mesh
     * against VERTEX_COUNT, so any mismatch with Lod.SEGMENTS[0] fails at class load.
     */
    static final int QUAD_COUNT = LATITUDE_BANDS * LONGITUDE_SEGMENTS;
    static final int VERTEX_COUNT = QUAD_COUNT * 4;
    /**
     * Floor for the packed light passed to the mesh; both public render methods take Math.max of
     * the caller's value and this.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    private static final RenderType ORB_RENDER =
            RenderType.func_228644_e_(TEXTURE);
    /**
     * Built during class initialisation and indexed by LOD level; each entry is a flat list of
     * quads, four vertices per quad.
     */
    private static final SphereVertex[][] LOD_VERTICES = buildLods();
    /**
     * One Samples per thread, so different threads never share sample buffers; within a thread,
     * its depth counter gives nested calls separate buffers.
     */
    private static final ThreadLocal<Samples> SAMPLES =
            ThreadLocal.withInitial(Samples::new);

    /** Projected-screen-radius LOD thresholds. */
    static final class Lod {
        /**
         * Indexed by LOD level: segments around the sphere, with half as many latitude bands. A
         * level is chosen when the projected radius reaches its MIN_RADIUS_PIXELS entry, and the
         * last entry is 0, so every non-negative radius lands on some level.
         */
        static final int[] SEGMENTS = {16, 12, 8, 6};
        static final float[] MIN_RADIUS_PIXELS = {17.0f, 7.5f, 4.0f, 0.0f};
        private Lod() {}
        /**
         * Scans from the finest level and returns the first whose threshold is met, falling
         * through to the coarsest. Example: 10 px fails 17 but meets 7.5, giving level 1 (12
         * segments); 2 px meets none of the first three and returns 3; positive infinity returns
         * 0.
         */
        static int forProjectedRadius(float radiusPixels) {
            // NaN or negative projections stay on the full-detail sphere.
            if (!(radiusPixels >= 0.0f)) return 0;
            for (int lod = 0; lod < MIN_RADIUS_PIXELS.length - 1; lod++) {
                if (radiusPixels >= MIN_RADIUS_PIXELS[lod]) return lod;
            }
            return MIN_RADIUS_PIXELS.length - 1;
        }
        /**
         * Quads in the mesh for a level, matching buildSphere's bands times segments: level 1
         * gives 6 × 12 = 72.
         */
        static int quadCount(int lod) {
            return (SEGMENTS[lod] / 2) * SEGMENTS[lod];
        }
    }

    /**
     * Stack of reusable RenderSample objects. depth counts how many are currently lent out, and
     * the buffer list only grows.
     */
    private static final class Samples {
        final List<TenseiganTruthSeekingOrbClientState.RenderSample> buffers =
                new ArrayList<>();
        int depth;

        /**
         * Returns the buffer at the current depth, creating it the first time that depth is
         * reached, then bumps depth. Each call must be matched by a decrement, which
         * renderAtPlayerRoot does in its finally block.
         */
        TenseiganTruthSeekingOrbClientState.RenderSample acquire() {
            if (depth == buffers.size()) buffers.add(
                    new TenseiganTruthSeekingOrbClientState.RenderSample());
            return buffers.get(depth++);
        }
    }

    private TenseiganTruthSeekingOrbRenderer() {}

    /**
     * Combines the entity gate with first-person suppression, so the local player's own orbs are
     * hidden in first person except in previews.
     */
    public static boolean shouldRender(AbstractClientPlayerEntity player) {
        return shouldRender((LivingEntity) player) && !shouldSkipFirstPersonOwner(player);
    }

    /** Entity-neutral liveness/control gate. */
    public static boolean shouldRender(LivingEntity entity) {
        // Every condition must hold. A null entity returns false before any other check, and the
        // last check asks the client state whether the chakra mode is active for this entity.
        return entity != null && !entity.field_70128_L && entity.func_70089_S()
                && !entity.func_175149_v() && !entity.func_82150_aj()
                && TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(entity);
    }

    /** First-person suppression applies only to the local player outside previews. */
    public static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
        if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) return false;
        Minecraft mc = Minecraft.func_71410_x();
        // Matches by reference against the client's player, then requires the first-person view
        // setting.
        return mc != null && mc.field_71439_g == player && mc.field_71474_y != null
                && mc.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * Unlike shouldSkipFirstPersonOwner, this matches the owner to the local player by
     * func_110124_au equality rather than by reference. It is off in HUD previews but not in
     * full-model previews.
     */
    public static boolean shouldRenderFirstPersonAbilityOrbs(LivingEntity owner) {
        if (owner == null || IceeHudPreviewRenderContext.isActive()) return false;
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.field_71439_g != null
                && mc.field_71439_g.func_110124_au().equals(owner.func_110124_au())
                && mc.field_71474_y != null
                && mc.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * Convenience overload that passes the anchor as its own authority owner.
     */
    public static void renderAtPlayerRoot(MatrixStack matrixStack,
                                          IRenderTypeBuffer buffer,
                                          LivingEntity anchor,
                                          float partialTicks,
                                          int packedLight) {
        // Living callers do not have a distinct claimant unless they opt into
        // the helper-aware overload below. Their anchor remains authoritative.
        renderAtPlayerRoot(matrixStack, buffer, anchor, anchor, partialTicks, packedLight);
    }

    public static void renderAtPlayerRoot(MatrixStack matrixStack,
                                          IRenderTypeBuffer buffer,
                                          LivingEntity anchor,
                                          LivingEntity authorityOwner,
                                          float partialTicks,
                                          int packedLight) {
        // Returns before acquiring a sample buffer, so these early exits leave the depth counter
        // untouched.
        if (matrixStack == null || buffer == null || anchor == null || authorityOwner == null) return;
        Samples samples = SAMPLES.get();
        TenseiganTruthSeekingOrbClientState.RenderSample rig = samples.acquire();
        // The finally block releases the acquired buffer on every path, including the early return
        // for a rig whose size is not 8.
        try {
            TenseiganTruthSeekingOrbClientState.sampleInto(
                    anchor, authorityOwner, partialTicks, rig);
            // Drop malformed/incomplete client data instead of rendering a
            // partial field whose identity or placement cannot be trusted.
            if (rig.size != 8) return;
            IVertexBuilder builder = buffer.getBuffer(ORB_RENDER);
            // Pixels per model unit at the anchor's camera distance, times the largest axis scale
            // of the current pose; an orb's radius times this is its on-screen radius. It is
            // infinity when full detail is forced, which makes every orb pick level 0.
            float pixelsPerRadius = forceFullDetail() ? Float.POSITIVE_INFINITY
                    : pixelsPerUnitAtDistance(cameraDistance(
                            anchor, partialTicks))
                            * matrixScale(matrixStack.func_227866_c_().func_227870_a_());
            for (int index = 0; index < rig.size; index++) {
                if (!rig.visible[index]) continue;
                // Formation orbs that are not yet available grow with their alpha: alpha 0.5 gives
                // 0.35 + 0.325 = 0.675 of the base radius, and alpha 1 gives the full radius.
                // Every other orb starts at 1.
                float radiusScale = rig.available[index]
                        || rig.mode[index] != TenseiganTruthSeekingOrbClientState.ControlMode.FORMATION
                        ? 1.0f
                        : 0.35f + 0.65f * rig.alpha[index];
                radiusScale *= SusanooTruthSeekingOrbVisuals.sphereScale(anchor, rig.mode[index]);
                float radius = ORB_RADIUS * radiusScale;
                // Each orb's offset is pushed and popped on its own, so translations never
                // accumulate across orbs.
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(rig.x[index], rig.y[index], rig.z[index]);
                    renderSphere(matrixStack, builder, radius, Math.max(packedLight, FULL_LIGHT),
                            rig.alpha[index], Lod.forProjectedRadius(radius * pixelsPerRadius));
                } finally { matrixStack.func_227865_b_(); }
            }
        } finally { samples.depth--; }
    }

    /**
     * Draws one orb at a position in the current local space without sampling any client state. A
     * radius of zero or less, or an alpha at or below 0.001, draws nothing.
     */
    public static void renderDetachedSphere(MatrixStack matrixStack,
                                            IRenderTypeBuffer buffer,
                                            Vector3d localPosition,
                                            float radius,
                                            int packedLight,
                                            float alpha) {
        if (matrixStack == null || buffer == null || localPosition == null
                || radius <= 0.0f || alpha <= 0.001f) return;
        matrixStack.func_227860_a_();
        matrixStack.func_227861_a_(localPosition.field_72450_a, localPosition.field_72448_b,
                localPosition.field_72449_c);
        Matrix4f pose = matrixStack.func_227866_c_().func_227870_a_();
        // The distance comes from the pose's own translation rather than from an entity, so this
        // works for callers that have no entity. The translation is applied first, so the estimate
        // measures to the orb itself.
        int lod = forceFullDetail() ? 0
                : Lod.forProjectedRadius(radius * matrixScale(pose)
                        * pixelsPerUnitAtDistance(eyeDistance(pose)));
        renderSphere(matrixStack,
                buffer.getBuffer(ORB_RENDER), radius, Math.max(packedLight, FULL_LIGHT),
                MathHelper.func_76131_a(alpha, 0.0f, 1.0f), lod);
        matrixStack.func_227865_b_();
    }

    private static boolean forceFullDetail() {
        // HUD and full-model previews use their own projections, so they
        // always get the full-detail sphere.
        return !ModeRenderOptimizations.orbLod()
                || IceeHudPreviewRenderContext.isActive()
                || IceePlayerFullModelRenderContext.isActive();
    }

    /**
     * Uses viewport height / (2 tan(fov / 2)) / distance. Example: fov 70 and a 1080-pixel
     * viewport give about 771 pixels per unit at distance 1 and about 77 at distance 10, where a
     * 0.08125 orb covers about 6.3 px and picks level 2. Distances under 0.001, or a missing
     * client or options, return infinity, which means full detail.
     */
    private static float pixelsPerUnitAtDistance(double distance) {
        Minecraft mc = Minecraft.func_71410_x();
        if (distance < 0.001d || mc == null || mc.field_71474_y == null) return Float.POSITIVE_INFINITY;
        // FOV is clamped to 1..179 degrees so the tangent stays finite and positive.
        double fov = MathHelper.func_151237_a(
                mc.field_71474_y.field_74334_X, 1.0d, 179.0d);
        double viewportHeight = Math.max(1, mc.func_228018_at_().func_198091_l());
        return (float) ((viewportHeight
                / (2.0d * Math.tan(Math.toRadians(fov) * 0.5d))) / distance);
    }

    /**
     * Distance from the active camera to the entity's interpolated position, with y raised by half
     * of func_213302_cg; each coordinate is blended between its previous and current value by
     * partialTicks. Returns 0 without a game renderer, which pixelsPerUnitAtDistance turns into
     * full detail.
     */
    private static double cameraDistance(LivingEntity entity, float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71460_t == null) return 0.0d;
        Vector3d cam = mc.field_71460_t.func_215316_n().func_216785_c();
        double x = MathHelper.func_219803_d(partialTicks, entity.field_70169_q,
                entity.func_226277_ct_()) - cam.field_72450_a;
        double y = MathHelper.func_219803_d(partialTicks, entity.field_70167_r,
                entity.func_226278_cu_()) + entity.func_213302_cg() * 0.5d - cam.field_72448_b;
        double z = MathHelper.func_219803_d(partialTicks, entity.field_70166_s,
                entity.func_226281_cx_()) - cam.field_72449_c;
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Transforms the origin point (w = 1) by the pose and returns the length of the result, so
     * only the pose's translation contributes.
     */
    private static double eyeDistance(Matrix4f pose) {
        Vector4f eye = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
        eye.func_229372_a_(pose);
        return Math.sqrt(eye.func_195910_a() * eye.func_195910_a()
                + eye.func_195913_b() * eye.func_195913_b()
                + eye.func_195914_c() * eye.func_195914_c());
    }

    /**
     * Largest length of the three unit axes after transformation; axisLength uses w = 0, which
     * drops translation. A uniform scale of 2 gives 2, and a non-uniform pose uses its biggest
     * axis.
     */
    private static float matrixScale(Matrix4f pose) {
        return Math.max(axisLength(pose, 1.0f, 0.0f, 0.0f),
                Math.max(axisLength(pose, 0.0f, 1.0f, 0.0f),
                        axisLength(pose, 0.0f, 0.0f, 1.0f)));
    }

    private static float axisLength(Matrix4f pose, float x, float y, float z) {
        Vector4f axis = new Vector4f(x, y, z, 0.0f);
        axis.func_229372_a_(pose);
        return MathHelper.func_76129_c(axis.func_195910_a() * axis.func_195910_a()
                + axis.func_195913_b() * axis.func_195913_b()
                + axis.func_195914_c() * axis.func_195914_c());
    }

    /**
     * lod indexes LOD_VERTICES and must lie in 0..3. The mesh is a unit sphere, so each vertex
     * position also serves as its normal, and only the position is scaled by radius.
     */
    static void renderSphere(MatrixStack matrixStack, IVertexBuilder builder,
                             float radius, int packedLight, float alpha, int lod) {
        MatrixStack.Entry pose = matrixStack.func_227866_c_();
        Matrix4f positionMatrix = pose.func_227870_a_();
        Matrix3f normalMatrix = pose.func_227872_b_();
        // Alpha is rounded and then clamped to 0..255; 0.5 becomes 128.
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        // With the option on and a BufferBuilder, whole vertices are written with pre-transformed
        // position and normal. Otherwise the chained per-element calls below emit the same
        // vertices.
        if (ModeRenderOptimizations.fastGeoVertices() && builder instanceof BufferBuilder) {
            // Half a byte step above the target so float-to-byte conversion lands on it.
            final float color = 1.0019608f;
            // Example: alphaByte 128 gives 128.5 / 255, so converting back to a byte lands on 128
            // rather than just below it.
            final float vertexAlpha = (alphaByte + 0.5f) / 255.0f;
            Vector4f position = new Vector4f();
            Vector3f normal = new Vector3f();
            for (SphereVertex vertex : LOD_VERTICES[lod]) {
                position.func_195911_a(
                        vertex.x * radius, vertex.y * radius, vertex.z * radius, 1.0f);
                position.func_229372_a_(positionMatrix);
                normal.func_195905_a(vertex.x, vertex.y, vertex.z);
                normal.func_229188_a_(normalMatrix);
                builder.func_225588_a_(
                        position.func_195910_a(), position.func_195913_b(), position.func_195914_c(),
                        color, color, color, vertexAlpha,
                        vertex.u, vertex.v, OverlayTexture.field_229196_a_, packedLight,
                        normal.func_195899_a(), normal.func_195900_b(), normal.func_195902_c());
            }
            // Skips the generic path; without this return every vertex would be emitted twice.
            return;
        }
        for (SphereVertex v : LOD_VERTICES[lod]) {
            builder.func_227888_a_(positionMatrix,
                            v.x * radius, v.y * radius, v.z * radius)
                    .func_225586_a_(255, 255, 255, alphaByte)
                    .func_225583_a_(v.u, v.v)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(packedLight)
                    .func_227887_a_(normalMatrix, v.x, v.y, v.z)
                    .func_181675_d();
        }
    }

    /**
     * The array is sized from Lod.SEGMENTS, so every level Lod can return has a mesh.
     */
    private static SphereVertex[][] buildLods() {
        SphereVertex[][] lods = new SphereVertex[Lod.SEGMENTS.length][];
        for (int lod = 0; lod < lods.length; lod++) {
            // Latitude bands are half the segment count, so the levels have 8×16, 6×12, 4×8 and
            // 3×6 quads.
            lods[lod] = buildSphere(Lod.SEGMENTS[lod] / 2, Lod.SEGMENTS[lod]);
        }
        if (lods[0].length != VERTEX_COUNT) {
            throw new IllegalStateException(
                    "Tenseigan truth-seeking orb full-detail mesh changed size");
        }
        return lods;
    }

    /**
     * Quads run south to north by band, then around by segment, with corners in the order (phi0,
     * theta0), (phi1, theta0), (phi1, theta1), (phi0, theta1). v runs from 1 at the south pole to
     * 0 at the north, and u runs from 0 to 1 around; the last segment ends at u = 1 and theta =
     * 2π, so the texture seam gets its own vertices. Quads touching a pole have two corners at the
     * same point.
     */
    private static SphereVertex[] buildSphere(int latitudeBands, int longitudeSegments) {
        SphereVertex[] v = new SphereVertex[latitudeBands * longitudeSegments * 4];
        int i = 0;
        for (int lat = 0; lat < latitudeBands; lat++) {
            double phi0 = -Math.PI / 2.0d + Math.PI * lat / latitudeBands;
            double phi1 = -Math.PI / 2.0d + Math.PI * (lat + 1) / latitudeBands;
            float v0 = 1.0f - (float) lat / latitudeBands;
            float v1 = 1.0f - (float) (lat + 1) / latitudeBands;
            for (int lon = 0; lon < longitudeSegments; lon++) {
                double theta0 = 2.0d * Math.PI * lon / longitudeSegments;
                double theta1 = 2.0d * Math.PI * (lon + 1) / longitudeSegments;
                float u0 = (float) lon / longitudeSegments;
                float u1 = (float) (lon + 1) / longitudeSegments;
                v[i++] = sphereVertex(phi0, theta0, u0, v0);
                v[i++] = sphereVertex(phi1, theta0, u0, v1);
                v[i++] = sphereVertex(phi1, theta1, u1, v1);
                v[i++] = sphereVertex(phi0, theta1, u1, v0);
            }
        }
        // Guards the index arithmetic; the array holds exactly four vertices per quad.
        if (i != v.length) {
            throw new IllegalStateException(
                    "Tenseigan truth-seeking orb sphere topology is incomplete");
        }
        return v;
    }

    /**
     * Converts latitude phi and longitude theta into a point on the unit sphere with y up.
     */
    private static SphereVertex sphereVertex(double phi, double theta, float u, float v) {
        double ringRadius = Math.cos(phi);
        float x = (float) (ringRadius * Math.cos(theta));
        float y = (float) Math.sin(phi);
        float z = (float) (ringRadius * Math.sin(theta));

        // Snap pole vertices exactly onto the vertical axis.
        if (Math.abs(ringRadius) < 1.0e-7d) {
            x = 0.0f;
            z = 0.0f;
        }
        return new SphereVertex(x, y, z, u, v);
    }

    /**
     * Immutable unit-sphere position with texture coordinates, shared by every render call.
     */
    private static final class SphereVertex {
        private final float x;
        private final float y;
        private final float z;
        private final float u;
        private final float v;

        private SphereVertex(float x, float y, float z, float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
        }
    }
}
