/*
 * Draws the client-side look of the water dragon projectile: a procedural water body built from
 * tinted quads, plus a box-model dragon head laid over it. ModelRegisterHandler, on the model
 * registry event, registers a factory so that projectiles of the WATER_DRAGON type are drawn by
 * CustomRender. For each frame, CustomRender takes a direction, an eased charge and wait progress,
 * and an animation age from the entity. renderVortexBody then chooses the geometry to emit: while
 * charging, a column rising from below and arcs around the head; once charge is high enough or the
 * projectile is released, a neck socket, a long tube and four foam spirals trailing behind. Each
 * generated quad goes through drawQuad and vertex at full light into buffers keyed on one plain
 * texture, so vertex colour sets the look. The head is drawn twice from
 * ModelWaterDragonJutsuFixed, once with a base tint and once as a slightly larger, fainter shell.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Holder class with no state of its own. It exists to group the registration handler, the renderer
 * and the model, and it is marked client-only along with them.
 */
@OnlyIn(Dist.CLIENT)
public class WaterDragonRenderer {

    /**
     * The instance method below runs only after an instance of this class has been registered on
     * the event bus that fires ModelRegistryEvent. It ties the WATER_DRAGON entity type to
     * CustomRender.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The factory lambda creates a new CustomRender for each renderer manager it is given,
            // and the renderer itself holds no per-entity state.
            RenderingRegistry.registerEntityRenderingHandler(
                    WaterDragonProjectiles.WATER_DRAGON,
                    renderManager -> new CustomRender(renderManager)
            );
        }
    }

    /**
     * Renders one projectile per call and keeps no per-entity state. Every shape is rebuilt each
     * frame from the entity's getters, partialTicks and a mixed seed, so equal inputs give equal
     * geometry. Along each body piece, t runs from 0 at the head end to 1 at the far end. Points
     * are offsets from the entity's render origin, placed with the one matrix stack entry read in
     * renderVortexBody.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<WaterDragonProjectiles.WaterDragonProjectile> {

        /**
         * Returned by func_110775_a and used only by the head model passes. The procedural pieces
         * use WATER_BODY_TEXTURE.
         */
        private static final ResourceLocation texture =
                new ResourceLocation("iceeramen:textures/entities/waterdragon.png");

        // Plain white texture, tinted per vertex for the water body and foam.
        private static final ResourceLocation WATER_BODY_TEXTURE =
                new ResourceLocation("minecraft:textures/block/white_concrete.png");
        /**
         * Both render types are built the same way from the same white texture. The body and foam
         * builders are fetched separately in renderVortexBody, and the quads written to them
         * differ only in vertex colour and alpha.
         */
        private static final RenderType WATER_BODY_RENDER = RenderType.func_228644_e_(WATER_BODY_TEXTURE);
        private static final RenderType WATER_FOAM_RENDER = RenderType.func_228644_e_(WATER_BODY_TEXTURE);

        /**
         * Packed light for every procedural vertex and the floor for the head's light. 0xF0 is set
         * in both the block half and the sky half, which is the top level of each, so the water
         * does not darken in unlit places.
         */
        private static final int FULL_LIGHT = 0xF000F0;
        /**
         * Head size once released. While charging, it is multiplied by a factor that grows from
         * 0.46 to 1 with eased charge.
         */
        private static final float HEAD_SCALE = 1.60f;
        /**
         * RGB tint (0..1) for the first head pass. The highlight pass uses its own fixed colour.
         */
        private static final float HEAD_RED = 0.10f;
        private static final float HEAD_GREEN = 0.78f;
        private static final float HEAD_BLUE = 1.00f;
        /**
         * Tube length in blocks behind the entity after release. While charging, renderVortexBody
         * passes a shorter formedLength, down to 18% of this value.
         */
        private static final float BODY_LENGTH = 13.5f;
        /**
         * Lengthwise and around-the-tube quad counts for drawWaterTube: 18 × 12 = 216 quads, or
         * 864 vertices per frame.
         */
        private static final int BODY_SEGMENTS = 18;
        private static final int BODY_RADIAL_SEGMENTS = 12;

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            // Sets the inherited shadow radius to zero, so no ground shadow is drawn under the
            // projectile.
            this.field_76989_e = 0f;
        }

        /**
         * Per-frame entry point. Age is flight age after release, or charge ticks plus
         * partialTicks before it. Age then shifts by 4.35 per dragon index so dragons of one
         * volley do not animate in lockstep: index 2 adds 8.7. The procedural body is emitted
         * first, then the head, then the base render call.
         */
        @Override
        public void func_225623_a_(WaterDragonProjectiles.WaterDragonProjectile entityIn, float entityYaw, float partialTicks,
                                   MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
            Vector3d forward = getForward(entityIn, partialTicks);
            // Both progress values are eased with smoothstep, so changes start and finish slowly.
            // A raw 0.25 becomes 0.15625, while 0.5 stays 0.5.
            float chargeProgress = smoothstep(entityIn.getFormationProgress(partialTicks));
            float waitProgress = smoothstep(entityIn.getFormationWaitProgress(partialTicks));
            float age = entityIn.isReleased()
                    ? entityIn.getFlightAge(partialTicks)
                    : entityIn.getChargeTicks() + partialTicks;
            age += entityIn.getDragonIndex() * 4.35f;

            renderVortexBody(entityIn, matrixStackIn, bufferIn, forward, age, chargeProgress, waitProgress);

            // The head appears only after release or once eased charge passes 0.08. The column can
            // already show from visible above 0.02, so the water forms before the head does.
            if (entityIn.isReleased() || chargeProgress > 0.08f) {
                // The head uses the entity texture from func_110775_a, not the white texture the
                // procedural buffers use.
                IVertexBuilder vb = bufferIn.getBuffer(RenderType.func_228644_e_(func_110775_a(entityIn)));
                // This push limits the rotations and scales below to the head passes. The matching
                // pop comes before the base render call, so the base call sees the original pose.
                matrixStackIn.func_227860_a_();
                // First the interpolated yaw, offset by -90 degrees, turns about the vertical
                // axis. Then 90 degrees plus the interpolated pitch turns about Z. Order matters,
                // because the second rotation acts in the frame left by the first. The procedural
                // geometry does not use these rotations, since it is drawn before the push.
                matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                        MathHelper.func_219799_g(partialTicks, entityIn.field_70126_B, entityIn.field_70177_z) - 90f));
                matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
                        90f + MathHelper.func_219799_g(partialTicks, entityIn.field_70127_C, entityIn.field_70125_A)));

                // Worked example at eased charge 0.5: 1.60 × (0.46 + 0.27) = 1.168. After release
                // the scale is 1.60.
                float headScale = HEAD_SCALE * (entityIn.isReleased() ? 1f : 0.46f + chargeProgress * 0.54f);
                // headAlpha runs from 0.48 to 0.82 with charge and becomes 0.84 on release.
                // highlightAlpha runs from 0.12 to 0.20, the same as its released value at full
                // charge. At charge 0.5 they are 0.65 and 0.16.
                float headAlpha = entityIn.isReleased() ? 0.84f : 0.48f + chargeProgress * 0.34f;
                float highlightAlpha = entityIn.isReleased() ? 0.20f : 0.12f + chargeProgress * 0.08f;
                matrixStackIn.func_227862_a_(headScale, headScale, headScale);

                // A new model is built each frame, and its constructor rebuilds the whole box
                // tree. No model state carries over between frames.
                ModelWaterDragonJutsuFixed model = new ModelWaterDragonJutsuFixed();
                // Math.max compares the two packed light values as plain ints.
                model.renderHead(matrixStackIn, vb, Math.max(packedLightIn, FULL_LIGHT),
                        OverlayTexture.field_229196_a_, HEAD_RED, HEAD_GREEN, HEAD_BLUE, headAlpha);
                // The 1.035 scale multiplies on top of headScale, so the second pass is 3.5%
                // larger than the first. It gets a pale cyan tint at low alpha, sitting just
                // outside the first shell.
                matrixStackIn.func_227862_a_(1.035f, 1.035f, 1.035f);
                model.renderHead(matrixStackIn, vb, Math.max(packedLightIn, FULL_LIGHT),
                        OverlayTexture.field_229196_a_, 0.22f, 0.96f, 1f, highlightAlpha);
                // Pops the state pushed before the head rotations.
                matrixStackIn.func_227865_b_();
            }

            // The base class render runs last, outside the pushed matrix.
            super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, packedLightIn);
        }

        /**
         * Before release, visible is the larger of eased charge and 28% of eased wait, so a dragon
         * that is only waiting shows at most a faint column. After release, visible and the tube
         * length are at full value, and alpha is fixed at 0.82.
         */
        private void renderVortexBody(WaterDragonProjectiles.WaterDragonProjectile entityIn, MatrixStack matrixStack,
                                      IRenderTypeBuffer buffer, Vector3d forward, float age,
                                      float chargeProgress, float waitProgress) {
            float visible = entityIn.isReleased()
                    ? 1f
                    : Math.max(chargeProgress, waitProgress * 0.28f);
            // Nothing is drawn while visible is 0.02 or below. For example, eased charge 0 with
            // eased wait under about 0.071 gives 0.28 × wait ≤ 0.02.
            if (visible <= 0.02f) return;
            // Worked example at charge 0 and eased wait 0.5: visible = 0.14, formedLength = 13.5 ×
            // (0.18 + 0.1148) ≈ 3.98, and alpha on the next line = 0.34 + 0.0672 ≈ 0.41.
            float formedLength = BODY_LENGTH * (entityIn.isReleased()
                    ? 1f
                    : 0.18f + visible * 0.82f);

            float alpha = entityIn.isReleased() ? 0.82f : 0.34f + visible * 0.48f;
            // XOR mixes the two entity seeds with the dragon index. The int product may wrap
            // around, which only changes bits. Callers use only the low 5, 6 or 7 bits (& 31, &
            // 63, & 127) as small phase offsets.
            int seed = entityIn.getWaterDragonSeed() ^ entityIn.getVolleySeed()
                    ^ (entityIn.getDragonIndex() * 73428767);
            // side is horizontal and at right angles to forward, and up = side × forward completes
            // the frame. If forward points straight up or down, right() falls back to +X. If the
            // cross product is too short, up falls back to +Y.
            Vector3d side = right(forward);
            Vector3d up = safeNormalize(side.func_72431_c(forward), new Vector3d(0, 1, 0));
            // The matrix entry is read once here and passed to every drawing helper, so all
            // procedural vertices use this one pose and normal matrix.
            MatrixStack.Entry entry = matrixStack.func_227866_c_();
            IVertexBuilder bodyBuilder = buffer.getBuffer(WATER_BODY_RENDER);
            IVertexBuilder foamBuilder = buffer.getBuffer(WATER_FOAM_RENDER);

            // Formation pieces are emitted only before release. The crescents have their own
            // higher charge threshold.
            if (!entityIn.isReleased()) {
                drawFormationColumn(entry, bodyBuilder, foamBuilder, forward, visible,
                        chargeProgress, waitProgress, age, seed, entityIn.getDragonIndex());
                drawHeadCrescents(entry, foamBuilder, forward, side, up,
                        chargeProgress, age, seed, entityIn.getDragonIndex());
            }

            // While eased charge is 0.06 or below, only the formation column is drawn. The socket,
            // tube and spirals start just after that.
            if (!entityIn.isReleased() && chargeProgress <= 0.06f) return;

            // Socket, tube and spirals are drawn in this order. The four spiral strands differ
            // only by index, which spaces them 90 degrees apart and sets their radius.
            drawNeckSocket(entry, bodyBuilder, foamBuilder, forward, side, up,
                    visible, alpha, age, seed, entityIn.isReleased());
            drawWaterTube(entry, bodyBuilder, forward, side, up, formedLength, visible, alpha, age, seed);
            for (int strand = 0; strand < 4; strand++) {
                drawFoamHelix(entry, foamBuilder, forward, side, up, formedLength, visible, alpha, age, seed, strand);
            }
        }

        /**
         * Builds a twisting column from below the entity up to it: a skin of 14 × 10 quads plus
         * three foam ribbons wound around it. Only the horizontal part of forward is used, so the
         * column stands upright at any pitch. If forward has no horizontal part, +Z is used in its
         * place.
         */
        private void drawFormationColumn(MatrixStack.Entry entry, IVertexBuilder bodyBuilder,
                                         IVertexBuilder foamBuilder, Vector3d forward, float visible,
                                         float chargeProgress, float waitProgress, float age,
                                         int seed, int dragonIndex) {
            Vector3d vertical = new Vector3d(0, 1, 0);
            Vector3d flatForward = safeNormalize(new Vector3d(forward.field_72450_a, 0, forward.field_72449_c),
                    new Vector3d(0, 0, 1));
            Vector3d flatSide = right(flatForward);
            int columnSteps = 14;
            int radialSteps = 10;
            // Height grows from 1.72 at zero charge to 3.54 at full charge. visibility maps
            // visible 0..1 to a radius factor of 0.22..1.
            double height = 1.72D + chargeProgress * 1.82D;
            double visibility = 0.22D + visible * 0.78D;

            for (int i = 0; i < columnSteps; i++) {
                // Here t runs up the column: 0 is its bottom, height below the origin, and 1 is
                // the origin itself.
                double t0 = (double) i / columnSteps;
                double t1 = (double) (i + 1) / columnSteps;
                for (int ring = 0; ring < radialSteps; ring++) {
                    double a0 = (double) ring / radialSteps * Math.PI * 2.0D;
                    double a1 = (double) (ring + 1) / radialSteps * Math.PI * 2.0D;
                    Vector3d p00 = formationRadialPoint(flatForward, flatSide, vertical, height, visibility,
                            age, seed, dragonIndex, t0, a0);
                    Vector3d p01 = formationRadialPoint(flatForward, flatSide, vertical, height, visibility,
                            age, seed, dragonIndex, t0, a1);
                    Vector3d p11 = formationRadialPoint(flatForward, flatSide, vertical, height, visibility,
                            age, seed, dragonIndex, t1, a1);
                    Vector3d p10 = formationRadialPoint(flatForward, flatSide, vertical, height, visibility,
                            age, seed, dragonIndex, t1, a0);
                    // Alpha grows toward the top. At visible 1, the step at t0 = 0 gets 0.72 ×
                    // 0.35 × 255 ≈ 64, and the step at t0 = 13/14 gets 0.72 × 0.954 × 255 ≈ 175.
                    int alpha = MathHelper.func_76125_a(
                            (int) ((0.24D + visible * 0.48D) * (0.35D + t0 * 0.65D) * 255.0D), 0, 255);
                    // The column skin uses a fixed deep blue-cyan vertex colour. U follows height
                    // and V runs around each quad.
                    drawQuad(entry, bodyBuilder, p00, p01, p11, p10, 21, 139, 184, alpha, (float) t0, (float) t1);
                }
            }

            // Three ribbons start 120 degrees apart. Their shared offset comes from the dragon
            // index and the low 5 seed bits. Over the height they make 3.9 turns (7.8π), and
            // subtracting age × 0.52 spins them over time. Each radius is 8% larger than the skin
            // radius, so the ribbons sit outside it.
            int ribbonSteps = 24;
            for (int strand = 0; strand < 3; strand++) {
                double strandOffset = strand * (Math.PI * 2.0D / 3.0D) + dragonIndex * 0.78D + (seed & 31) * 0.045D;
                for (int i = 0; i < ribbonSteps; i++) {
                    double t0 = (double) i / ribbonSteps;
                    double t1 = (double) (i + 1) / ribbonSteps;
                    Vector3d c0 = formationCenter(flatForward, flatSide, vertical, height, age, seed, dragonIndex, t0);
                    Vector3d c1 = formationCenter(flatForward, flatSide, vertical, height, age, seed, dragonIndex, t1);
                    double angle0 = t0 * Math.PI * 7.8D - age * 0.52D + strandOffset;
                    double angle1 = t1 * Math.PI * 7.8D - age * 0.52D + strandOffset;
                    double radius0 = formationRadius(t0, visibility) * 1.08D;
                    double radius1 = formationRadius(t1, visibility) * 1.08D;
                    Vector3d radial0 = flatSide.func_186678_a(Math.cos(angle0))
                            .func_178787_e(flatForward.func_186678_a(Math.sin(angle0)));
                    Vector3d radial1 = flatSide.func_186678_a(Math.cos(angle1))
                            .func_178787_e(flatForward.func_186678_a(Math.sin(angle1)));
                    Vector3d tangent0 = flatSide.func_186678_a(-Math.sin(angle0))
                            .func_178787_e(flatForward.func_186678_a(Math.cos(angle0)));
                    Vector3d tangent1 = flatSide.func_186678_a(-Math.sin(angle1))
                            .func_178787_e(flatForward.func_186678_a(Math.cos(angle1)));
                    // Half-width across the ribbon: 0.135 at the bottom step, narrowing to about
                    // 0.082 at the top step. The upper edge of each quad is a further 10%
                    // narrower.
                    float width = 0.080f + (float) (1D - t0) * 0.055f;
                    Vector3d p0 = c0.func_178787_e(radial0.func_186678_a(radius0));
                    Vector3d p1 = c1.func_178787_e(radial1.func_186678_a(radius1));
                    // Both charge and wait add to alpha, so ribbons fade in with either one. At
                    // charge 1, wait 1 and t0 0, alpha = 0.89 × 0.30 × 255 ≈ 68.
                    int alpha = MathHelper.func_76125_a(
                            (int) ((0.22D + chargeProgress * 0.55D + waitProgress * 0.12D) * (0.30D + t0 * 0.70D) * 255.0D),
                            0, 255);
                    // Offsetting each point both ways along the circle's tangent gives a flat
                    // strip that follows the spiral rather than a tube.
                    drawQuad(entry, foamBuilder,
                            p0.func_178787_e(tangent0.func_186678_a(width)),
                            p1.func_178787_e(tangent1.func_186678_a(width * 0.9f)),
                            p1.func_178787_e(tangent1.func_186678_a(-width * 0.9f)),
                            p0.func_178787_e(tangent0.func_186678_a(-width)),
                            220, 252, 255, alpha, (float) t0, (float) t1);
                }
            }
        }

        /**
         * Returns a point on the column skin. The angle gains 3.2 turns over the height, turns
         * back by 0.42 radians per unit of age, and is offset per dragon. The point lies on a
         * circle around the swaying centre at fraction t.
         */
        private Vector3d formationRadialPoint(Vector3d flatForward, Vector3d flatSide, Vector3d vertical,
                                              double height, double visible, float age,
                                              int seed, int dragonIndex, double t, double angle) {
            Vector3d center = formationCenter(flatForward, flatSide, vertical, height, age, seed, dragonIndex, t);
            double twist = angle + t * Math.PI * 6.4D - age * 0.42D + dragonIndex * 0.84D;
            double radius = formationRadius(t, visible);
            return center
                    .func_178787_e(flatSide.func_186678_a(Math.cos(twist) * radius))
                    .func_178787_e(flatForward.func_186678_a(Math.sin(twist) * radius));
        }

        /**
         * Centre line of the column, going from height below the origin at t = 0 up to the origin
         * at t = 1. Side sway (up to 0.18) and fore-aft drift (up to 0.13) both scale with 1 - t,
         * so the bottom wobbles while the top stays pinned at the origin.
         */
        private Vector3d formationCenter(Vector3d flatForward, Vector3d flatSide, Vector3d vertical,
                                         double height, float age, int seed, int dragonIndex, double t) {
            double phase = t * Math.PI * 3.7D + age * 0.16D + (seed & 63) * 0.028D + dragonIndex * 0.65D;
            double sway = Math.sin(phase) * 0.18D * (1D - t);
            double depth = Math.cos(phase * 0.74D) * 0.13D * (1D - t);
            return vertical.func_186678_a(-height * (1D - t))
                    .func_178787_e(flatSide.func_186678_a(sway))
                    .func_178787_e(flatForward.func_186678_a(depth));
        }

        /**
         * Before multiplying by visible, the radius is 0.80 at t 0, 0.38 + 0.21 + 0.18 = 0.77 at t
         * 0.5, and about 0.38 at t 1. The sine term bulges the middle against the linear
         * narrowing.
         */
        private double formationRadius(double t, double visible) {
            double swell = Math.sin(t * Math.PI);
            return (0.38D + (1D - t) * 0.42D + swell * 0.18D) * visible;
        }

        /**
         * Draws three elliptical arcs centred 0.28 behind the origin, in the side and up plane,
         * with the up axis squashed to 62%. Each arc spans 3.85 radians, about 220 degrees. It
         * starts at -1.05 plus a phase that advances with age and differs by arc, dragon and seed
         * bits.
         */
        private void drawHeadCrescents(MatrixStack.Entry entry, IVertexBuilder builder,
                                       Vector3d forward, Vector3d side, Vector3d up,
                                       float chargeProgress, float age, int seed, int dragonIndex) {
            // Skipped while eased charge is 0.12 or below, so the arcs appear after the column
            // does.
            if (chargeProgress <= 0.12f) return;

            for (int crescent = 0; crescent < 3; crescent++) {
                int steps = 12;
                double phase = age * 0.30D + crescent * 1.65D + dragonIndex * 0.72D + (seed & 31) * 0.03D;
                // The arcs are nested at radius 0.76, 0.94 and 1.12 at zero charge, and each grows
                // by up to 0.28 with charge.
                double radius = 0.76D + crescent * 0.18D + chargeProgress * 0.28D;
                for (int i = 0; i < steps; i++) {
                    double t0 = (double) i / steps;
                    double t1 = (double) (i + 1) / steps;
                    double a0 = -1.05D + t0 * 3.85D + phase;
                    double a1 = -1.05D + t1 * 3.85D + phase;
                    Vector3d p0 = forward.func_186678_a(-0.28D)
                            .func_178787_e(side.func_186678_a(Math.cos(a0) * radius))
                            .func_178787_e(up.func_186678_a(Math.sin(a0) * radius * 0.62D));
                    Vector3d p1 = forward.func_186678_a(-0.28D)
                            .func_178787_e(side.func_186678_a(Math.cos(a1) * radius))
                            .func_178787_e(up.func_186678_a(Math.sin(a1) * radius * 0.62D));
                    Vector3d tangent0 = side.func_186678_a(-Math.sin(a0))
                            .func_178787_e(up.func_186678_a(Math.cos(a0) * 0.62D));
                    Vector3d tangent1 = side.func_186678_a(-Math.sin(a1))
                            .func_178787_e(up.func_186678_a(Math.cos(a1) * 0.62D));
                    // Outer arcs are wider: half-widths are 0.070, 0.095 and 0.120.
                    float width = 0.070f + crescent * 0.025f;
                    // Outer arcs are fainter. At charge 1, arc 0 gets 0.42 × 255 ≈ 107 and arc 2
                    // gets 0.30 × 255 ≈ 76.
                    int alpha = MathHelper.func_76125_a(
                            (int) (chargeProgress * (0.42f - crescent * 0.060f) * 255f), 0, 255);
                    drawQuad(entry, builder,
                            p0.func_178787_e(tangent0.func_186678_a(width)),
                            p1.func_178787_e(tangent1.func_186678_a(width)),
                            p1.func_178787_e(tangent1.func_186678_a(-width)),
                            p0.func_178787_e(tangent0.func_186678_a(-width)),
                            230, 253, 255, alpha, (float) t0, (float) t1);
                }
            }
        }

        /**
         * Draws a short, wide funnel joining the head to the tube: 8 × 14 quads plus three foam
         * ribbons. socketVisible rises 1.35 times faster than visible while charging, so it
         * reaches 1 at visible ≈ 0.74. Visible 0.5, for example, gives 0.675.
         */
        private void drawNeckSocket(MatrixStack.Entry entry, IVertexBuilder bodyBuilder,
                                    IVertexBuilder foamBuilder, Vector3d forward, Vector3d side,
                                    Vector3d up, float visible, float alpha, float age,
                                    int seed, boolean released) {
            float socketVisible = released ? 1f : MathHelper.func_76131_a(visible * 1.35f, 0f, 1f);
            // socketCenter places points at forward × -distance, so the negative start puts t = 0
            // at 0.08 ahead of the origin. The funnel then runs to 1.40 behind the origin.
            double startDistance = -0.08D;
            double length = 1.48D;
            int steps = 8;
            int radialSteps = 14;

            for (int i = 0; i < steps; i++) {
                double t0 = (double) i / steps;
                double t1 = (double) (i + 1) / steps;
                for (int ring = 0; ring < radialSteps; ring++) {
                    double a0 = (double) ring / radialSteps * Math.PI * 2.0D;
                    double a1 = (double) (ring + 1) / radialSteps * Math.PI * 2.0D;
                    Vector3d p00 = socketPoint(forward, side, up, startDistance, length,
                            socketVisible, age, seed, t0, a0);
                    Vector3d p01 = socketPoint(forward, side, up, startDistance, length,
                            socketVisible, age, seed, t0, a1);
                    Vector3d p11 = socketPoint(forward, side, up, startDistance, length,
                            socketVisible, age, seed, t1, a1);
                    Vector3d p10 = socketPoint(forward, side, up, startDistance, length,
                            socketVisible, age, seed, t1, a0);
                    // Alpha fades from 0.72 to 0.52 of the passed alpha along the socket. After
                    // release (alpha 0.82, socketVisible 1), the first ring gets 0.82 × 0.72 × 255
                    // ≈ 150.
                    int socketAlpha = MathHelper.func_76125_a(
                            (int) (alpha * socketVisible * (0.72D - t0 * 0.20D) * 255.0D), 0, 255);
                    drawQuad(entry, bodyBuilder, p00, p01, p11, p10, 16, 148, 196,
                            socketAlpha, (float) t0, (float) t1);
                }
            }

            // Three ribbons start 120 degrees apart, offset by the low 6 seed bits. They make 2.3
            // turns (4.6π) over the socket and sit 8% outside its skin.
            for (int strand = 0; strand < 3; strand++) {
                int ribbonSteps = 14;
                double strandOffset = strand * (Math.PI * 2.0D / 3.0D) + (seed & 63) * 0.041D;
                for (int i = 0; i < ribbonSteps; i++) {
                    double t0 = (double) i / ribbonSteps;
                    double t1 = (double) (i + 1) / ribbonSteps;
                    double angle0 = t0 * Math.PI * 4.6D - age * 0.58D + strandOffset;
                    double angle1 = t1 * Math.PI * 4.6D - age * 0.58D + strandOffset;
                    Vector3d center0 = socketCenter(forward, side, up, startDistance, length, age, seed, t0);
                    Vector3d center1 = socketCenter(forward, side, up, startDistance, length, age, seed, t1);
                    double radius0 = socketRadius(t0, socketVisible) * 1.08D;
                    double radius1 = socketRadius(t1, socketVisible) * 1.08D;
                    Vector3d radial0 = side.func_186678_a(Math.cos(angle0)).func_178787_e(up.func_186678_a(Math.sin(angle0)));
                    Vector3d radial1 = side.func_186678_a(Math.cos(angle1)).func_178787_e(up.func_186678_a(Math.sin(angle1)));
                    Vector3d tangent0 = side.func_186678_a(-Math.sin(angle0)).func_178787_e(up.func_186678_a(Math.cos(angle0)));
                    Vector3d tangent1 = side.func_186678_a(-Math.sin(angle1)).func_178787_e(up.func_186678_a(Math.cos(angle1)));
                    Vector3d p0 = center0.func_178787_e(radial0.func_186678_a(radius0));
                    Vector3d p1 = center1.func_178787_e(radial1.func_186678_a(radius1));
                    // Half-width runs from 0.165 at the mouth to about 0.126 at the last step, and
                    // each quad's far edge is 14% narrower.
                    float width = 0.120f + (float) (1D - t0) * 0.045f;
                    int foamAlpha = MathHelper.func_76125_a(
                            (int) (alpha * socketVisible * (0.52D - t0 * 0.14D) * 255.0D), 0, 255);
                    drawQuad(entry, foamBuilder,
                            p0.func_178787_e(tangent0.func_186678_a(width)),
                            p1.func_178787_e(tangent1.func_186678_a(width * 0.86f)),
                            p1.func_178787_e(tangent1.func_186678_a(-width * 0.86f)),
                            p0.func_178787_e(tangent0.func_186678_a(-width)),
                            218, 252, 255, foamAlpha, (float) t0, (float) t1);
                }
            }
        }

        /**
         * Returns a point on the socket skin. The angle gains 2.3 turns along the socket and turns
         * back with age at 0.42 per unit, around the wobbling centre.
         */
        private Vector3d socketPoint(Vector3d forward, Vector3d side, Vector3d up,
                                     double startDistance, double length, float visible,
                                     float age, int seed, double t, double angle) {
            Vector3d center = socketCenter(forward, side, up, startDistance, length, age, seed, t);
            double twist = angle + t * Math.PI * 4.6D - age * 0.42D + (seed & 127) * 0.023D;
            double radius = socketRadius(t, visible);
            return center
                    .func_178787_e(side.func_186678_a(Math.cos(twist) * radius))
                    .func_178787_e(up.func_186678_a(Math.sin(twist) * radius));
        }

        /**
         * The socket axis follows -forward. Its side wobble (up to 0.14) and up wobble (up to
         * 0.10) both shrink with 1 - t, so they are strongest at the mouth near the head.
         */
        private Vector3d socketCenter(Vector3d forward, Vector3d side, Vector3d up,
                                      double startDistance, double length, float age, int seed, double t) {
            double distance = startDistance + length * t;
            double taper = 1D - t;
            double phase = t * Math.PI * 2.7D + age * 0.14D + (seed & 127) * 0.019D;
            return forward.func_186678_a(-distance)
                    .func_178787_e(side.func_186678_a(Math.sin(phase) * 0.14D * taper))
                    .func_178787_e(up.func_186678_a(Math.cos(phase * 0.83D) * 0.10D * taper));
        }

        /**
         * Before scaling, the radius is 1.30 at the mouth (t 0) and shrinks linearly to 0.78 at t
         * 1. Visible then scales it by 0.82..1; at visible 1 and t 0.5 it is 1.04. The clamp keeps
         * mouth within 0..1.
         */
        private double socketRadius(double t, float visible) {
            double mouth = 1D - MathHelper.func_151237_a(t, 0D, 1D);
            double base = 0.78D + 0.52D * mouth;
            return base * (0.82D + visible * 0.18D);
        }

        /**
         * Skins the main body as 18 lengthwise bands of 12 quads each, using radialPoint with no
         * extra radius. length is formedLength from renderVortexBody, so the tube grows with
         * charge.
         */
        private void drawWaterTube(MatrixStack.Entry entry, IVertexBuilder builder, Vector3d forward,
                                   Vector3d side, Vector3d up, float length, float visible, float alpha,
                                   float age, int seed) {
            for (int i = 0; i < BODY_SEGMENTS; i++) {
                double t0 = (double) i / BODY_SEGMENTS;
                double t1 = (double) (i + 1) / BODY_SEGMENTS;
                for (int ring = 0; ring < BODY_RADIAL_SEGMENTS; ring++) {
                    double a0 = (double) ring / BODY_RADIAL_SEGMENTS * Math.PI * 2.0D;
                    double a1 = (double) (ring + 1) / BODY_RADIAL_SEGMENTS * Math.PI * 2.0D;
                    Vector3d p00 = radialPoint(forward, side, up, length, visible, age, seed, t0, a0, 0D);
                    Vector3d p01 = radialPoint(forward, side, up, length, visible, age, seed, t0, a1, 0D);
                    Vector3d p11 = radialPoint(forward, side, up, length, visible, age, seed, t1, a1, 0D);
                    Vector3d p10 = radialPoint(forward, side, up, length, visible, age, seed, t1, a0, 0D);

                    // shade swings between 0.74 and 0.90 with angle, position and age, which makes
                    // moving light bands on the skin. At shade 0.82, the colour comes to (14, 103,
                    // 136).
                    float shade = 0.82f + (float) Math.sin(a0 + t0 * Math.PI * 3.0D + age * 0.08f) * 0.08f;
                    int red = MathHelper.func_76125_a((int) (18f * shade), 0, 255);
                    int green = MathHelper.func_76125_a((int) (126f * shade), 0, 255);
                    int blue = MathHelper.func_76125_a((int) (166f * shade), 0, 255);
                    // Alpha fades toward the tail, to 56% at the far end. After release, the head
                    // band gets 0.82 × 255 ≈ 209 and the last band about 122.
                    int vertexAlpha = MathHelper.func_76125_a(
                            (int) (alpha * (1D - t0 * 0.44D) * 255.0D), 0, 255);
                    drawQuad(entry, builder, p00, p01, p11, p10, red, green, blue,
                            vertexAlpha, (float) t0, (float) t1);
                }
            }
        }

        /**
         * Draws one foam strip spiralling 4.125 turns (8.25π) around the tube in 26 steps. The
         * strand index sets a 90-degree start offset. Odd strands ride at 1.16 of the tube radius
         * and even strands at 1.04, so neighbouring strands sit at two heights above the skin.
         */
        private void drawFoamHelix(MatrixStack.Entry entry, IVertexBuilder builder, Vector3d forward,
                                   Vector3d side, Vector3d up, float length, float visible, float alpha,
                                   float age, int seed, int strand) {
            int ribbonSteps = 26;
            double strandOffset = strand / 4.0D * Math.PI * 2.0D + (seed & 63) * 0.037D;
            for (int i = 0; i < ribbonSteps; i++) {
                double t0 = (double) i / ribbonSteps;
                double t1 = (double) (i + 1) / ribbonSteps;
                double angle0 = t0 * Math.PI * 8.25D - age * 0.54D + strandOffset;
                double angle1 = t1 * Math.PI * 8.25D - age * 0.54D + strandOffset;
                Vector3d center0 = centerLine(forward, side, up, length, age, seed, t0);
                Vector3d center1 = centerLine(forward, side, up, length, age, seed, t1);
                double radius0 = radiusAt(t0, visible) * (1.04D + (strand % 2) * 0.12D);
                double radius1 = radiusAt(t1, visible) * (1.04D + (strand % 2) * 0.12D);
                Vector3d radial0 = side.func_186678_a(Math.cos(angle0)).func_178787_e(up.func_186678_a(Math.sin(angle0)));
                Vector3d radial1 = side.func_186678_a(Math.cos(angle1)).func_178787_e(up.func_186678_a(Math.sin(angle1)));
                Vector3d tangent0 = side.func_186678_a(-Math.sin(angle0)).func_178787_e(up.func_186678_a(Math.cos(angle0)));
                Vector3d tangent1 = side.func_186678_a(-Math.sin(angle1)).func_178787_e(up.func_186678_a(Math.cos(angle1)));
                // Half-width runs from 0.24 at the head to about 0.144 at the last step, and each
                // quad's far edge is 16% narrower.
                float width = 0.140f + (float) (1D - t0) * 0.100f;

                Vector3d p0 = center0.func_178787_e(radial0.func_186678_a(radius0));
                Vector3d p1 = center1.func_178787_e(radial1.func_186678_a(radius1));
                Vector3d p0a = p0.func_178787_e(tangent0.func_186678_a(width));
                Vector3d p0b = p0.func_178787_e(tangent0.func_186678_a(-width));
                Vector3d p1a = p1.func_178787_e(tangent1.func_186678_a(width * 0.84f));
                Vector3d p1b = p1.func_178787_e(tangent1.func_186678_a(-width * 0.84f));
                // Alpha runs from 0.66 to about 0.42 of the passed alpha along the strip. After
                // release, the first step gets 0.82 × 0.66 × 255 ≈ 138.
                int vertexAlpha = MathHelper.func_76125_a(
                        (int) (alpha * (0.66D - t0 * 0.25D) * 255.0D), 0, 255);
                drawQuad(entry, builder, p0a, p1a, p1b, p0b, 210, 250, 255,
                        vertexAlpha, (float) t0, (float) t1);
            }
        }

        /**
         * Returns a point on the tube skin at fraction t and angle. The twist adds 3.75 turns
         * along the length and turns back with age at 0.48 per unit, so the skin appears to
         * rotate. The low 7 seed bits shift the starting angle.
         */
        private Vector3d radialPoint(Vector3d forward, Vector3d side, Vector3d up, float length,
                                     float visible, float age, int seed, double t, double angle,
                                     double extraRadius) {
            Vector3d center = centerLine(forward, side, up, length, age, seed, t);
            double twist = angle + t * Math.PI * 7.5D - age * 0.48D + (seed & 127) * 0.021D;
            double radius = radiusAt(t, visible) + extraRadius;
            return center
                    .func_178787_e(side.func_186678_a(Math.cos(twist) * radius))
                    .func_178787_e(up.func_186678_a(Math.sin(twist) * radius));
        }

        /**
         * Tube axis, starting 0.12 behind the origin and running length further behind it along
         * -forward. The side and up waves share one phase at different rates, with the up wave
         * shifted by 0.7. Their amplitudes, 0.42 and 0.28, scale with 1 - t, so they are largest
         * near the head and reach zero at the tail end.
         */
        private Vector3d centerLine(Vector3d forward, Vector3d side, Vector3d up, float length,
                                    float age, int seed, double t) {
            double distance = 0.12D + length * t;
            double taper = 1D - t;
            double phase = t * Math.PI * 5.5D + age * 0.18D + (seed & 127) * 0.025D;
            double sideWave = Math.sin(phase) * 0.42D * taper;
            double upWave = Math.cos(phase * 0.82D + 0.7D) * 0.28D * taper;
            return forward.func_186678_a(-distance)
                    .func_178787_e(side.func_186678_a(sideWave))
                    .func_178787_e(up.func_186678_a(upWave));
        }

        /**
         * headBlend is a tent shape: it peaks at 1 at t 0.05 and is 0 from t 0.21 on, adding a
         * bulge of up to 0.42 behind the head. base falls from 1.14 at t 0 to 0.28 at t 1. At
         * visible 1 and t 0.05, the result is 1.109 + 0.42 ≈ 1.53.
         */
        private double radiusAt(double t, float visible) {
            double headBlend = 1D - Math.min(1D, Math.abs(t - 0.05D) / 0.16D);
            double taper = 1D - t;
            double base = 0.28D + 0.86D * Math.pow(Math.max(0D, taper), 0.72D);
            double formationPulse = 0.78D + visible * 0.22D;
            return (base + headBlend * 0.42D) * formationPulse;
        }

        /**
         * After release with a squared speed above 1.0E-5, the direction of motion is used.
         * Otherwise, the interpolated yaw and pitch give (sin yaw cos pitch, sin pitch, cos yaw
         * cos pitch). The look vector and +Z fallbacks apply only when that vector is too short to
         * normalise.
         */
        private Vector3d getForward(WaterDragonProjectiles.WaterDragonProjectile entityIn, float partialTicks) {
            Vector3d motion = entityIn.func_213322_ci();
            if (entityIn.isReleased() && motion.func_189985_c() > 1.0E-5D) {
                return safeNormalize(motion, new Vector3d(0, 0, 1));
            }
            float yaw = MathHelper.func_219799_g(partialTicks, entityIn.field_70126_B, entityIn.field_70177_z);
            float pitch = MathHelper.func_219799_g(partialTicks, entityIn.field_70127_C, entityIn.field_70125_A);
            double yawRadians = Math.toRadians(yaw);
            double pitchRadians = Math.toRadians(pitch);
            Vector3d fromRotation = new Vector3d(
                    Math.sin(yawRadians) * Math.cos(pitchRadians),
                    Math.sin(pitchRadians),
                    Math.cos(yawRadians) * Math.cos(pitchRadians)
            );
            return safeNormalize(fromRotation, safeNormalize(entityIn.func_70040_Z(), new Vector3d(0, 0, 1)));
        }

        /**
         * Emits four vertices in the order given. U runs from u0 on the first edge (p0, p3) to u1
         * on the second (p1, p2), and V runs from 0 on p0 and p1 to 1 on p2 and p3. One colour and
         * alpha apply to the whole quad.
         */
        private static void drawQuad(MatrixStack.Entry entry, IVertexBuilder builder, Vector3d p0,
                                     Vector3d p1, Vector3d p2, Vector3d p3, int red, int green,
                                     int blue, int alpha, float u0, float u1) {
            vertex(entry, builder, p0, red, green, blue, alpha, u0, 0f);
            vertex(entry, builder, p1, red, green, blue, alpha, u1, 0f);
            vertex(entry, builder, p2, red, green, blue, alpha, u1, 1f);
            vertex(entry, builder, p3, red, green, blue, alpha, u0, 1f);
        }

        /**
         * Writes one vertex: the position through the pose matrix, then colour, UV, no overlay,
         * FULL_LIGHT, and a fixed (0, 1, 0) normal through the normal matrix, then ends the
         * vertex. Every procedural quad shares that one normal, whatever its facing.
         */
        private static void vertex(MatrixStack.Entry entry, IVertexBuilder builder, Vector3d point,
                                   int red, int green, int blue, int alpha, float u, float v) {
            Matrix4f matrix = entry.func_227870_a_();
            Matrix3f normal = entry.func_227872_b_();
            builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
                            (float) point.field_72449_c)
                    .func_225586_a_(red, green, blue, alpha)
                    .func_225583_a_(u, v)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_LIGHT)
                    .func_227887_a_(normal, 0f, 1f, 0f)
                    .func_181675_d();
        }

        /**
         * Returns value normalised. If value is null or its squared length is under 1.0E-6, it
         * returns the normalised fallback instead. If the fallback is also null or too short, it
         * returns +Z, so the result is a unit vector.
         */
        private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
            if (value == null || value.func_189985_c() < 1.0E-6D) {
                return fallback == null || fallback.func_189985_c() < 1.0E-6D
                        ? new Vector3d(0, 0, 1)
                        : fallback.func_72432_b();
            }
            return value.func_72432_b();
        }

        /**
         * For dir (x, y, z), returns normalised (-z, 0, x), which is horizontal and at right
         * angles to dir's horizontal part. For example, dir (0, 0, 1) gives (-1, 0, 0). A vertical
         * dir gives the +X fallback.
         */
        private static Vector3d right(Vector3d dir) {
            return safeNormalize(new Vector3d(-dir.field_72449_c, 0, dir.field_72450_a), new Vector3d(1, 0, 0));
        }

        /**
         * Clamps to 0..1, then applies 3x² - 2x³. Inputs outside the range map to 0 or 1, and 0.25
         * maps to 0.15625.
         */
        private static float smoothstep(float value) {
            float clamped = MathHelper.func_76131_a(value, 0f, 1f);
            return clamped * clamped * (3f - 2f * clamped);
        }

        /**
         * Returns the head texture for every projectile; the entity argument is not read.
         */
        @Override
        public ResourceLocation func_110775_a(WaterDragonProjectiles.WaterDragonProjectile entity) {
            return texture;
        }
    }

    /**
     * Static box model of the dragon, with root parts Head, Skull and Body on a 128 × 128 texture.
     * All boxes are built once in the constructor, and the pose method is empty, so parts keep
     * their positions and orientation comes only from the caller's matrix stack.
     */
    public static class ModelWaterDragonJutsuFixed extends EntityModel<Entity> {

        /**
         * Each cube_rN chain is four parts deep, with its root under Head (N 1 to 13) or under
         * Body (N 14). Each level adds its own pivot offset and rotation to its parent's, and only
         * the deepest level holds boxes.
         */
        private final ModelRenderer Head;
        private final ModelRenderer cube_r1;
        private final ModelRenderer cube_r1_r1;
        private final ModelRenderer cube_r1_r1_r1;
        private final ModelRenderer cube_r1_r1_r1_r1;
        private final ModelRenderer cube_r2;
        private final ModelRenderer cube_r2_r1;
        private final ModelRenderer cube_r2_r1_r1;
        private final ModelRenderer cube_r2_r1_r1_r1;
        private final ModelRenderer cube_r3;
        private final ModelRenderer cube_r3_r1;
        private final ModelRenderer cube_r3_r1_r1;
        private final ModelRenderer cube_r3_r1_r1_r1;
        private final ModelRenderer cube_r4;
        private final ModelRenderer cube_r4_r1;
        private final ModelRenderer cube_r4_r1_r1;
        private final ModelRenderer cube_r4_r1_r1_r1;
        private final ModelRenderer cube_r5;
        private final ModelRenderer cube_r5_r1;
        private final ModelRenderer cube_r5_r1_r1;
        private final ModelRenderer cube_r5_r1_r1_r1;
        private final ModelRenderer cube_r6;
        private final ModelRenderer cube_r6_r1;
        private final ModelRenderer cube_r6_r1_r1;
        private final ModelRenderer cube_r6_r1_r1_r1;
        private final ModelRenderer cube_r7;
        private final ModelRenderer cube_r7_r1;
        private final ModelRenderer cube_r7_r1_r1;
        private final ModelRenderer cube_r7_r1_r1_r1;
        private final ModelRenderer cube_r8;
        private final ModelRenderer cube_r8_r1;
        private final ModelRenderer cube_r8_r1_r1;
        private final ModelRenderer cube_r8_r1_r1_r1;
        private final ModelRenderer cube_r9;
        private final ModelRenderer cube_r9_r1;
        private final ModelRenderer cube_r9_r1_r1;
        private final ModelRenderer cube_r9_r1_r1_r1;
        private final ModelRenderer cube_r10;
        private final ModelRenderer cube_r10_r1;
        private final ModelRenderer cube_r10_r1_r1;
        private final ModelRenderer cube_r10_r1_r1_r1;
        private final ModelRenderer cube_r11;
        private final ModelRenderer cube_r11_r1;
        private final ModelRenderer cube_r11_r1_r1;
        private final ModelRenderer cube_r11_r1_r1_r1;
        private final ModelRenderer cube_r12;
        private final ModelRenderer cube_r12_r1;
        private final ModelRenderer cube_r12_r1_r1;
        private final ModelRenderer cube_r12_r1_r1_r1;
        private final ModelRenderer cube_r13;
        private final ModelRenderer cube_r13_r1;
        private final ModelRenderer cube_r13_r1_r1;
        private final ModelRenderer cube_r13_r1_r1_r1;
        private final ModelRenderer Skull;
        private final ModelRenderer Skull_r1;
        private final ModelRenderer Skull_r1_r1;
        private final ModelRenderer Skull_r1_r1_r1;
        private final ModelRenderer Body;
        private final ModelRenderer Body_r1;
        private final ModelRenderer Body_r1_r1;
        private final ModelRenderer Body_r1_r1_r1;
        private final ModelRenderer cube_r14;
        private final ModelRenderer cube_r14_r1;
        private final ModelRenderer cube_r14_r1_r1;
        private final ModelRenderer cube_r14_r1_r1_r1;

        public ModelWaterDragonJutsuFixed() {
            field_78090_t = 128;
            field_78089_u = 128;

            // Head and Skull share the pivot (0, 20, 0), and every Head chain root uses the same
            // offset from it. Body has a pivot of its own.
            Head = new ModelRenderer(this);
            Head.func_78793_a(0.0F, 20.0F, 0.0F);
            cube_r1 = new ModelRenderer(this);
            cube_r1.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r1);
            setRotationAngle(cube_r1, 0.3491F, 0.0F, 0.1309F);
            cube_r1_r1 = new ModelRenderer(this);
            cube_r1_r1.func_78793_a(-21.2197F, -21.7804F, 7.9283F);
            cube_r1.func_78792_a(cube_r1_r1);
            setRotationAngle(cube_r1_r1, 0.3491F, 0.3491F, 1.5708F);
            cube_r1_r1_r1 = new ModelRenderer(this);
            cube_r1_r1_r1.func_78793_a(-1.0009F, -6.393F, 2.6414F);
            cube_r1_r1.func_78792_a(cube_r1_r1_r1);
            setRotationAngle(cube_r1_r1_r1, -3.1306F, -0.0886F, -0.2467F);
            cube_r1_r1_r1_r1 = new ModelRenderer(this);
            cube_r1_r1_r1_r1.func_78793_a(0.2108F, 0.4815F, 1.1875F);
            cube_r1_r1_r1.func_78792_a(cube_r1_r1_r1_r1);
            setRotationAngle(cube_r1_r1_r1_r1, -3.1306F, -0.0886F, -0.2467F);
            // Each box call takes the texture offset first, then the box corner, its size, an
            // inflate of 0 and no mirroring.
            cube_r1_r1_r1_r1.func_78784_a(118, 71).func_228303_a_(-31.5581F, -2.1F, -4.506F, 7.0F, 1.0F, 3.0F, 0.0F, false);

            cube_r2 = new ModelRenderer(this);
            cube_r2.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r2);
            setRotationAngle(cube_r2, 0.6981F, 0.0F, 0.1309F);
            cube_r2_r1 = new ModelRenderer(this);
            cube_r2_r1.func_78793_a(-21.2197F, -17.7563F, 14.8983F);
            cube_r2.func_78792_a(cube_r2_r1);
            setRotationAngle(cube_r2_r1, 0.6981F, 0.6981F, 1.5708F);
            cube_r2_r1_r1 = new ModelRenderer(this);
            cube_r2_r1_r1.func_78793_a(-1.0008F, -5.1043F, 4.6684F);
            cube_r2_r1.func_78792_a(cube_r2_r1_r1);
            setRotationAngle(cube_r2_r1_r1, -3.1246F, -0.1671F, -0.2025F);
            cube_r2_r1_r1_r1 = new ModelRenderer(this);
            cube_r2_r1_r1_r1.func_78793_a(0.2108F, 0.8586F, 0.9513F);
            cube_r2_r1_r1.func_78792_a(cube_r2_r1_r1_r1);
            setRotationAngle(cube_r2_r1_r1_r1, -3.1246F, -0.1671F, -0.2025F);
            cube_r2_r1_r1_r1.func_78784_a(120, 35).func_228303_a_(-31.5581F, -3.3291F, -5.2105F, 7.0F, 1.0F, 2.0F, 0.0F, false);

            cube_r3 = new ModelRenderer(this);
            cube_r3.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r3);
            setRotationAngle(cube_r3, -0.6981F, 0.0F, 0.1309F);
            cube_r3_r1 = new ModelRenderer(this);
            cube_r3_r1.func_78793_a(-21.2197F, -17.7563F, -14.8983F);
            cube_r3.func_78792_a(cube_r3_r1);
            setRotationAngle(cube_r3_r1, -0.6981F, -0.6981F, 1.5708F);
            cube_r3_r1_r1 = new ModelRenderer(this);
            cube_r3_r1_r1.func_78793_a(-1.0008F, -5.484F, -4.2158F);
            cube_r3_r1.func_78792_a(cube_r3_r1_r1);
            setRotationAngle(cube_r3_r1_r1, 3.1246F, 0.1671F, -0.2025F);
            cube_r3_r1_r1_r1 = new ModelRenderer(this);
            cube_r3_r1_r1_r1.func_78793_a(0.2106F, -0.7876F, 1.0108F);
            cube_r3_r1_r1.func_78792_a(cube_r3_r1_r1_r1);
            setRotationAngle(cube_r3_r1_r1_r1, 3.1246F, 0.1671F, -0.2025F);
            cube_r3_r1_r1_r1.func_78784_a(119, 99).func_228303_a_(-31.5579F, -3.2459F, 2.7274F, 7.0F, 1.0F, 2.0F, 0.0F, false);

            cube_r4 = new ModelRenderer(this);
            cube_r4.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r4);
            setRotationAngle(cube_r4, -0.3491F, 0.0F, 0.1309F);
            cube_r4_r1 = new ModelRenderer(this);
            cube_r4_r1.func_78793_a(-21.2197F, -21.7804F, -7.9283F);
            cube_r4.func_78792_a(cube_r4_r1);
            setRotationAngle(cube_r4_r1, -0.3491F, -0.3491F, 1.5708F);
            cube_r4_r1_r1 = new ModelRenderer(this);
            cube_r4_r1_r1.func_78793_a(-1.0009F, -6.5951F, -2.0863F);
            cube_r4_r1.func_78792_a(cube_r4_r1_r1);
            setRotationAngle(cube_r4_r1_r1, 3.1306F, 0.0886F, -0.2467F);
            cube_r4_r1_r1_r1 = new ModelRenderer(this);
            cube_r4_r1_r1_r1.func_78793_a(0.2107F, -0.3946F, 1.2192F);
            cube_r4_r1_r1.func_78792_a(cube_r4_r1_r1_r1);
            setRotationAngle(cube_r4_r1_r1_r1, 3.1306F, 0.0886F, -0.2467F);
            cube_r4_r1_r1_r1.func_78784_a(59, 97).func_228303_a_(-31.5579F, -1.9913F, 1.4604F, 7.0F, 1.0F, 3.0F, 0.0F, false);

            cube_r5 = new ModelRenderer(this);
            cube_r5.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r5);
            setRotationAngle(cube_r5, 0.0F, 0.0F, 0.1309F);
            cube_r5_r1 = new ModelRenderer(this);
            cube_r5_r1.func_78793_a(-21.2197F, -23.1785F, 0.0F);
            cube_r5.func_78792_a(cube_r5_r1);
            setRotationAngle(cube_r5_r1, 0.0F, 0.0F, 1.5708F);
            cube_r5_r1_r1 = new ModelRenderer(this);
            cube_r5_r1_r1.func_78793_a(-1.0009F, -6.9109F, 0.2954F);
            cube_r5_r1.func_78792_a(cube_r5_r1_r1);
            setRotationAngle(cube_r5_r1_r1, -3.1416F, 0.0F, -0.2618F);
            cube_r5_r1_r1_r1 = new ModelRenderer(this);
            cube_r5_r1_r1_r1.func_78793_a(0.2107F, 0.0463F, 1.2807F);
            cube_r5_r1_r1.func_78792_a(cube_r5_r1_r1_r1);
            setRotationAngle(cube_r5_r1_r1_r1, 3.1416F, 0.0F, -0.2618F);
            cube_r5_r1_r1_r1.func_78784_a(81, 93).func_228303_a_(-10.5579F, -5.0487F, -2.6206F, 15.0F, 3.0F, 5.0F, 0.0F, false);
            cube_r5_r1_r1_r1.func_78784_a(86, 84).func_228303_a_(-18.5579F, -5.0487F, -2.6206F, 15.0F, 4.0F, 5.0F, 0.0F, false);
            cube_r5_r1_r1_r1.func_78784_a(99, 103).func_228303_a_(-33.5579F, -1.0487F, -2.6206F, 14.0F, 2.0F, 5.0F, 0.0F, false);
            cube_r5_r1_r1_r1.func_78784_a(123, 112).func_228303_a_(-32.5579F, -2.0487F, -1.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r5_r1_r1_r1.func_78784_a(123, 13).func_228303_a_(-32.5579F, -2.0487F, 0.3794F, 7.0F, 1.0F, 1.0F, 0.0F, false);

            cube_r6 = new ModelRenderer(this);
            cube_r6.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r6);
            setRotationAngle(cube_r6, 0.0F, -0.4363F, 0.0F);
            cube_r6_r1 = new ModelRenderer(this);
            cube_r6_r1.func_78793_a(-16.3254F, -25.75F, 7.612F);
            cube_r6.func_78792_a(cube_r6_r1);
            setRotationAngle(cube_r6_r1, 0.4752F, -0.393F, 1.3762F);
            cube_r6_r1_r1 = new ModelRenderer(this);
            cube_r6_r1_r1.func_78793_a(0.0435F, -6.9824F, 0.3061F);
            cube_r6_r1.func_78792_a(cube_r6_r1_r1);
            setRotationAngle(cube_r6_r1_r1, -3.1415F, 0.8726F, 0.0001F);
            cube_r6_r1_r1_r1 = new ModelRenderer(this);
            cube_r6_r1_r1_r1.func_78793_a(0.7251F, 0.0736F, 1.0749F);
            cube_r6_r1_r1.func_78792_a(cube_r6_r1_r1_r1);
            setRotationAngle(cube_r6_r1_r1_r1, -3.1416F, 0.8726F, 0.0F);
            cube_r6_r1_r1_r1.func_78784_a(118, 58).func_228303_a_(-16.3549F, -6.4706F, 11.3045F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(26, 118).func_228303_a_(-16.3549F, -3.4706F, 11.3045F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(111, 117).func_228303_a_(-18.3549F, -0.4706F, 11.3045F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(0, 123).func_228303_a_(-10.3549F, -6.4706F, 12.3045F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(120, 32).func_228303_a_(-18.3549F, -6.4706F, 12.3045F, 8.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(0, 120).func_228303_a_(-18.3549F, -3.4706F, 12.3045F, 8.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(33, 122).func_228303_a_(-10.3549F, -3.4706F, 12.3045F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r6_r1_r1_r1.func_78784_a(17, 122).func_228303_a_(-12.3549F, -0.4706F, 12.3045F, 7.0F, 2.0F, 1.0F, 0.0F, false);

            cube_r7 = new ModelRenderer(this);
            cube_r7.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r7);
            setRotationAngle(cube_r7, 0.0F, -0.6545F, 0.0F);
            cube_r7_r1 = new ModelRenderer(this);
            cube_r7_r1.func_78793_a(-14.2905F, -25.75F, 10.9655F);
            cube_r7.func_78792_a(cube_r7_r1);
            setRotationAngle(cube_r7_r1, 0.7687F, -0.504F, 1.1338F);
            cube_r7_r1_r1 = new ModelRenderer(this);
            cube_r7_r1_r1.func_78793_a(0.1084F, -6.9824F, 0.2891F);
            cube_r7_r1.func_78792_a(cube_r7_r1_r1);
            setRotationAngle(cube_r7_r1_r1, -3.1414F, 1.3089F, 0.0002F);
            cube_r7_r1_r1_r1 = new ModelRenderer(this);
            cube_r7_r1_r1_r1.func_78793_a(0.9405F, 0.0735F, 0.8925F);
            cube_r7_r1_r1.func_78792_a(cube_r7_r1_r1_r1);
            setRotationAngle(cube_r7_r1_r1_r1, -3.1415F, 1.3089F, 0.0001F);
            cube_r7_r1_r1_r1.func_78784_a(91, 110).func_228303_a_(-18.5788F, -5.4707F, 16.9115F, 14.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r7_r1_r1_r1.func_78784_a(30, 109).func_228303_a_(-18.5788F, -1.4707F, 16.9115F, 14.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r7_r1_r1_r1.func_78784_a(122, 16).func_228303_a_(-10.5788F, -1.4707F, 17.9115F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r7_r1_r1_r1.func_78784_a(117, 121).func_228303_a_(-10.5788F, -5.4707F, 17.9115F, 7.0F, 2.0F, 1.0F, 0.0F, false);

            cube_r8 = new ModelRenderer(this);
            cube_r8.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r8);
            setRotationAngle(cube_r8, 0.0F, 0.6545F, 0.0F);
            cube_r8_r1 = new ModelRenderer(this);
            cube_r8_r1.func_78793_a(-14.2905F, -25.75F, -10.9655F);
            cube_r8.func_78792_a(cube_r8_r1);
            setRotationAngle(cube_r8_r1, -0.7687F, 0.504F, 1.1338F);
            cube_r8_r1_r1 = new ModelRenderer(this);
            cube_r8_r1_r1.func_78793_a(-0.2512F, -6.9824F, 0.1796F);
            cube_r8_r1.func_78792_a(cube_r8_r1_r1);
            setRotationAngle(cube_r8_r1_r1, 3.1414F, -1.3089F, 0.0002F);
            cube_r8_r1_r1_r1 = new ModelRenderer(this);
            cube_r8_r1_r1_r1.func_78793_a(-0.6186F, 0.0734F, 1.1395F);
            cube_r8_r1_r1.func_78792_a(cube_r8_r1_r1_r1);
            setRotationAngle(cube_r8_r1_r1_r1, 3.1415F, -1.3089F, 0.0001F);
            cube_r8_r1_r1_r1.func_78784_a(107, 2).func_228303_a_(-17.6056F, -1.4705F, -19.483F, 14.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r8_r1_r1_r1.func_78784_a(77, 0).func_228303_a_(-17.6056F, -5.4705F, -19.483F, 14.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r8_r1_r1_r1.func_78784_a(121, 114).func_228303_a_(-9.6056F, -5.4705F, -19.483F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r8_r1_r1_r1.func_78784_a(101, 121).func_228303_a_(-9.6056F, -1.4705F, -19.483F, 7.0F, 2.0F, 1.0F, 0.0F, false);

            cube_r9 = new ModelRenderer(this);
            cube_r9.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r9);
            setRotationAngle(cube_r9, 0.0F, 0.4363F, 0.0F);
            cube_r9_r1 = new ModelRenderer(this);
            cube_r9_r1.func_78793_a(-16.3254F, -25.75F, -7.612F);
            cube_r9.func_78792_a(cube_r9_r1);
            setRotationAngle(cube_r9_r1, -0.4752F, 0.393F, 1.3762F);
            cube_r9_r1_r1 = new ModelRenderer(this);
            cube_r9_r1_r1.func_78793_a(-0.2062F, -6.9825F, 0.2294F);
            cube_r9_r1.func_78792_a(cube_r9_r1_r1);
            setRotationAngle(cube_r9_r1_r1, 3.1415F, -0.8726F, 0.0001F);
            cube_r9_r1_r1_r1 = new ModelRenderer(this);
            cube_r9_r1_r1_r1.func_78793_a(-0.3573F, 0.0733F, 1.2465F);
            cube_r9_r1_r1.func_78792_a(cube_r9_r1_r1_r1);
            setRotationAngle(cube_r9_r1_r1_r1, 3.1416F, -0.8726F, 0.0F);
            cube_r9_r1_r1_r1.func_78784_a(83, 117).func_228303_a_(-15.9849F, -6.4704F, -13.2423F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(55, 117).func_228303_a_(-15.9849F, -3.4704F, -13.2423F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(116, 93).func_228303_a_(-17.9849F, -0.4704F, -13.2423F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(85, 121).func_228303_a_(-9.9849F, -6.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(121, 84).func_228303_a_(-16.9849F, -6.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(69, 121).func_228303_a_(-16.9849F, -3.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(53, 121).func_228303_a_(-17.9849F, -3.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(120, 48).func_228303_a_(-17.9849F, -6.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(120, 45).func_228303_a_(-9.9849F, -3.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);
            cube_r9_r1_r1_r1.func_78784_a(41, 82).func_228303_a_(-11.9849F, -0.4704F, -13.2423F, 7.0F, 2.0F, 1.0F, 0.0F, false);

            cube_r10 = new ModelRenderer(this);
            cube_r10.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r10);
            setRotationAngle(cube_r10, 0.0F, 0.0F, -0.4363F);
            cube_r10_r1 = new ModelRenderer(this);
            cube_r10_r1.func_78793_a(-5.4437F, -30.9498F, 0.0F);
            cube_r10.func_78792_a(cube_r10_r1);
            setRotationAngle(cube_r10_r1, 0.0F, 0.0F, 1.5708F);
            cube_r10_r1_r1 = new ModelRenderer(this);
            cube_r10_r1_r1.func_78793_a(2.8689F, -6.3664F, 0.2954F);
            cube_r10_r1.func_78792_a(cube_r10_r1_r1);
            setRotationAngle(cube_r10_r1_r1, -3.1416F, 0.0F, 0.8726F);
            cube_r10_r1_r1_r1 = new ModelRenderer(this);
            cube_r10_r1_r1_r1.func_78793_a(0.1528F, 0.1523F, 1.2807F);
            cube_r10_r1_r1.func_78792_a(cube_r10_r1_r1_r1);
            setRotationAngle(cube_r10_r1_r1_r1, 3.1416F, 0.0F, 0.8726F);
            cube_r10_r1_r1_r1.func_78784_a(116, 9).func_228303_a_(-14.6257F, -17.0124F, 2.3794F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(0, 116).func_228303_a_(-14.6257F, -17.0124F, -4.6206F, 12.0F, 2.0F, 2.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(118, 75).func_228303_a_(-8.6257F, -17.0124F, -4.6206F, 7.0F, 1.0F, 2.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(123, 0).func_228303_a_(-15.6257F, -17.0124F, 2.3794F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(121, 110).func_228303_a_(-15.6257F, -17.0124F, 3.3794F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(121, 97).func_228303_a_(-16.6257F, -17.0124F, 3.3794F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(121, 87).func_228303_a_(-16.6257F, -17.0124F, 2.3794F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(107, 0).func_228303_a_(-15.6257F, -17.0124F, -4.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(99, 101).func_228303_a_(-15.6257F, -17.0124F, -3.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(93, 17).func_228303_a_(-8.6257F, -17.0124F, -4.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(118, 62).func_228303_a_(-8.6257F, -17.0124F, 2.3794F, 7.0F, 1.0F, 2.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(41, 85).func_228303_a_(-16.6257F, -17.0124F, -4.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r10_r1_r1_r1.func_78784_a(77, 4).func_228303_a_(-16.6257F, -17.0124F, -3.6206F, 7.0F, 1.0F, 1.0F, 0.0F, false);

            cube_r11 = new ModelRenderer(this);
            cube_r11.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r11);
            setRotationAngle(cube_r11, 0.0F, 0.0F, -0.5236F);
            cube_r11_r1 = new ModelRenderer(this);
            cube_r11_r1.func_78793_a(-2.7245F, -31.3065F, 0.0F);
            cube_r11.func_78792_a(cube_r11_r1);
            setRotationAngle(cube_r11_r1, 0.0F, 0.0F, 1.5708F);
            cube_r11_r1_r1 = new ModelRenderer(this);
            cube_r11_r1_r1.func_78793_a(3.413F, -6.0921F, 0.2954F);
            cube_r11_r1.func_78792_a(cube_r11_r1_r1);
            setRotationAngle(cube_r11_r1_r1, 3.1416F, 0.0F, 1.0472F);
            cube_r11_r1_r1_r1 = new ModelRenderer(this);
            cube_r11_r1_r1_r1.func_78793_a(0.139F, 0.1651F, 1.2807F);
            cube_r11_r1_r1.func_78792_a(cube_r11_r1_r1_r1);
            setRotationAngle(cube_r11_r1_r1_r1, -3.1416F, 0.0F, 1.0472F);
            cube_r11_r1_r1_r1.func_78784_a(27, 113).func_228303_a_(-10.6935F, -17.3361F, -1.6205F, 12.0F, 2.0F, 3.0F, 0.0F, false);
            cube_r11_r1_r1_r1.func_78784_a(0, 111).func_228303_a_(-14.6935F, -17.3361F, -1.6205F, 12.0F, 2.0F, 3.0F, 0.0F, false);
            cube_r11_r1_r1_r1.func_78784_a(41, 78).func_228303_a_(-4.6935F, -17.3361F, -1.6205F, 7.0F, 1.0F, 3.0F, 0.0F, false);

            cube_r12 = new ModelRenderer(this);
            cube_r12.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r12);
            setRotationAngle(cube_r12, 0.0F, 0.0F, -0.7418F);
            cube_r12_r1 = new ModelRenderer(this);
            cube_r12_r1.func_78793_a(4.1171F, -31.154F, 0.0F);
            cube_r12.func_78792_a(cube_r12_r1);
            setRotationAngle(cube_r12_r1, 0.0F, 0.0F, 1.5708F);
            cube_r12_r1_r1 = new ModelRenderer(this);
            cube_r12_r1_r1.func_78793_a(4.6509F, -5.2088F, 0.2954F);
            cube_r12_r1.func_78792_a(cube_r12_r1_r1);
            setRotationAngle(cube_r12_r1_r1, -3.1416F, 0.0F, 1.4836F);
            cube_r12_r1_r1_r1 = new ModelRenderer(this);
            cube_r12_r1_r1_r1.func_78793_a(0.1F, 0.1912F, 1.2807F);
            cube_r12_r1_r1.func_78792_a(cube_r12_r1_r1_r1);
            setRotationAngle(cube_r12_r1_r1_r1, 3.1416F, 0.0F, 1.4836F);
            cube_r12_r1_r1_r1.func_78784_a(65, 17).func_228303_a_(-6.8913F, -18.2475F, -0.6206F, 13.0F, 1.0F, 1.0F, 0.0F, false);
            cube_r12_r1_r1_r1.func_78784_a(116, 6).func_228303_a_(-12.8913F, -22.2475F, 1.3794F, 13.0F, 1.0F, 2.0F, 0.0F, false);
            cube_r12_r1_r1_r1.func_78784_a(91, 114).func_228303_a_(-12.8913F, -22.2475F, -3.6206F, 13.0F, 1.0F, 2.0F, 0.0F, false);

            cube_r13 = new ModelRenderer(this);
            cube_r13.func_78793_a(15.4056F, -6.7566F, 1.0977F);
            Head.func_78792_a(cube_r13);
            setRotationAngle(cube_r13, 0.0F, 0.0F, -0.1745F);
            cube_r13_r1 = new ModelRenderer(this);
            cube_r13_r1.func_78793_a(-13.2686F, -28.4862F, 0.0F);
            cube_r13.func_78792_a(cube_r13_r1);
            setRotationAngle(cube_r13_r1, 0.0F, 0.0F, 1.5708F);
            cube_r13_r1_r1 = new ModelRenderer(this);
            cube_r13_r1_r1.func_78793_a(1.1233F, -6.892F, 0.2954F);
            cube_r13_r1.func_78792_a(cube_r13_r1_r1);
            setRotationAngle(cube_r13_r1_r1, -3.1416F, 0.0F, 0.349F);
            cube_r13_r1_r1_r1 = new ModelRenderer(this);
            cube_r13_r1_r1_r1.func_78793_a(0.1871F, 0.1076F, 1.2807F);
            cube_r13_r1_r1.func_78792_a(cube_r13_r1_r1_r1);
            setRotationAngle(cube_r13_r1_r1_r1, 3.1416F, 0.0F, 0.349F);
            cube_r13_r1_r1_r1.func_78784_a(66, 101).func_228303_a_(-32.6846F, -6.627F, -2.6206F, 14.0F, 2.0F, 5.0F, 0.0F, false);

            // Skull holds a single 16 × 10 × 9 box at the end of its own four-level chain.
            Skull = new ModelRenderer(this);
            Skull.func_78793_a(0.0F, 20.0F, 0.0F);
            Skull_r1 = new ModelRenderer(this);
            Skull_r1.func_78793_a(4.3928F, -32.5066F, 0.0977F);
            Skull.func_78792_a(Skull_r1);
            setRotationAngle(Skull_r1, 0.0F, 0.0F, 1.5708F);
            Skull_r1_r1 = new ModelRenderer(this);
            Skull_r1_r1.func_78793_a(-0.0902F, 0.0176F, 1.2954F);
            Skull_r1.func_78792_a(Skull_r1_r1);
            setRotationAngle(Skull_r1_r1, -3.1416F, 0.0F, 0.0F);
            Skull_r1_r1_r1 = new ModelRenderer(this);
            Skull_r1_r1_r1.func_78793_a(0.2029F, 0.0735F, 1.2807F);
            Skull_r1_r1.func_78792_a(Skull_r1_r1_r1);
            setRotationAngle(Skull_r1_r1_r1, 3.1416F, 0.0F, 0.0F);
            Skull_r1_r1_r1.func_78784_a(0, 0).func_228303_a_(-26.3929F, -8.4705F, -4.6206F, 16.0F, 10.0F, 9.0F, 0.0F, false);

            // Body holds the long trunk boxes and the cube_r14 chain. renderHead does not draw
            // Body, so only func_225598_a_ outputs it.
            Body = new ModelRenderer(this);
            Body.func_78793_a(33.5448F, 13.9744F, 1.5F);
            Body_r1 = new ModelRenderer(this);
            Body_r1.func_78793_a(-29.152F, -26.481F, -1.4023F);
            Body.func_78792_a(Body_r1);
            setRotationAngle(Body_r1, 0.0F, 0.0F, 1.5708F);
            Body_r1_r1 = new ModelRenderer(this);
            Body_r1_r1.func_78793_a(-0.0902F, 0.0176F, 1.2954F);
            Body_r1.func_78792_a(Body_r1_r1);
            setRotationAngle(Body_r1_r1, -3.1416F, 0.0F, 0.0F);
            Body_r1_r1_r1 = new ModelRenderer(this);
            Body_r1_r1_r1.func_78793_a(0.2029F, 0.0735F, 1.2807F);
            Body_r1_r1.func_78792_a(Body_r1_r1_r1);
            setRotationAngle(Body_r1_r1_r1, 3.1416F, 0.0F, 0.0F);
            Body_r1_r1_r1.func_78784_a(0, 65).func_228303_a_(4.6071F, -4.4705F, -3.6206F, 29.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(77, 6).func_228303_a_(17.6071F, -4.4705F, -3.6206F, 16.0F, 4.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(50, 84).func_228303_a_(22.6071F, -3.4705F, -3.6206F, 11.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(61, 108).func_228303_a_(23.6071F, -2.4705F, -2.6206F, 10.0F, 4.0F, 5.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(0, 52).func_228303_a_(4.6071F, -3.4705F, -2.6206F, 29.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(0, 39).func_228303_a_(4.6071F, -2.4705F, -3.6206F, 29.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(0, 26).func_228303_a_(4.6071F, -3.4705F, -4.6206F, 29.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(0, 13).func_228303_a_(-18.3929F, -4.4705F, -3.6206F, 29.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(65, 71).func_228303_a_(-18.3929F, -1.4705F, -3.6206F, 23.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(32, 97).func_228303_a_(23.6071F, -0.4705F, -3.6206F, 10.0F, 5.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(65, 58).func_228303_a_(10.6071F, -1.4705F, -3.6206F, 23.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(0, 0).func_228303_a_(-1.3929F, -5.4705F, -3.6206F, 35.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(65, 45).func_228303_a_(-13.3929F, -3.4705F, -4.6206F, 24.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(65, 19).func_228303_a_(-4.3929F, -1.4705F, -3.6206F, 26.0F, 6.0F, 7.0F, 0.0F, false);
            Body_r1_r1_r1.func_78784_a(65, 32).func_228303_a_(-13.3929F, -3.4705F, -2.6206F, 24.0F, 6.0F, 7.0F, 0.0F, false);

            cube_r14 = new ModelRenderer(this);
            cube_r14.func_78793_a(-18.1391F, -0.7309F, -0.4023F);
            Body.func_78792_a(cube_r14);
            setRotationAngle(cube_r14, 0.0F, 0.0F, -0.7854F);
            cube_r14_r1 = new ModelRenderer(this);
            cube_r14_r1.func_78793_a(5.4711F, -30.9451F, 0.0F);
            cube_r14.func_78792_a(cube_r14_r1);
            setRotationAngle(cube_r14_r1, 0.0F, 0.0F, 1.5708F);
            cube_r14_r1_r1 = new ModelRenderer(this);
            cube_r14_r1_r1.func_78793_a(4.8735F, -5.0011F, 0.2954F);
            cube_r14_r1.func_78792_a(cube_r14_r1_r1);
            setRotationAngle(cube_r14_r1_r1, 3.1416F, 0.0F, 1.5708F);
            cube_r14_r1_r1_r1 = new ModelRenderer(this);
            cube_r14_r1_r1_r1.func_78793_a(0.0915F, 0.1954F, 1.2806F);
            cube_r14_r1_r1.func_78792_a(cube_r14_r1_r1_r1);
            setRotationAngle(cube_r14_r1_r1_r1, -3.1416F, 0.0F, 1.5708F);
            cube_r14_r1_r1_r1.func_78784_a(0, 97).func_228303_a_(-16.38F, -16.2171F, -3.6206F, 9.0F, 7.0F, 7.0F, 0.0F, false);
        }


        /**
         * Left empty, so entity motion never changes the pose.
         */
        @Override
        public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { }

        /**
         * Draws all three root parts with the given light, overlay and colour. CustomRender uses
         * renderHead instead.
         */
        @Override
        public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            Skull.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            Body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }

        /**
         * Draws Head and Skull only, with the caller's colour and alpha. CustomRender calls it
         * twice per frame under different scales.
         */
        public void renderHead(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
            Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            Skull.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }

        /**
         * Sets the part's X, Y and Z rotation in radians, applied about the pivot set for that
         * part.
         */
        public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
            modelRenderer.field_78795_f = x;
            modelRenderer.field_78796_g = y;
            modelRenderer.field_78808_h = z;
        }
    }
}
