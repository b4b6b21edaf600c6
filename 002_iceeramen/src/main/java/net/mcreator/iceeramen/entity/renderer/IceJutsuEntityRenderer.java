/*
 * Client-side drawing for the ice jutsu entities. A registration handler binds each entity type to
 * one of the nested renderers when ModelRegistryEvent fires. The field and shatter renderers
 * rebuild their whole spike or shard layout every frame from the entity's visual seed, using a
 * deterministic hash, so the layout stays the same from frame to frame without storing it. Each
 * renderer moves from the entity's interpolated position to a centre the entity supplies, and
 * draws through SpikeGeometryBatch.renderUnitSpike or a model before calling super. The textures,
 * the full-light value and one shared spike render type are constants used across the renderers.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class IceJutsuEntityRenderer {
    /**
     * Given to the mirrors model in place of the packedLight argument, so the mirrors do not react
     * to world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    private static final ResourceLocation ICE_TEXTURE = new ResourceLocation("minecraft:textures/block/ice.png");
    private static final ResourceLocation DEMONIC_ICE_MIRRORS_TEXTURE = new ResourceLocation(
            "iceeramen:textures/entity/demonic_ice_mirrors.png");
    /**
     * Built once from the vanilla ice texture. The mirror-spike, spike-field and shatter renderers
     * all take their vertex buffer from this one render type.
     */
    private static final RenderType ICE_SPIKE_RENDER_TYPE = RenderType.func_228642_d_(ICE_TEXTURE);

    /**
     * The handler method is an instance method, so an instance must be registered on the bus that
     * fires ModelRegistryEvent, or none of these renderers gets bound.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The channel entity gets NoopRender, which overrides no drawing method and so adds
            // nothing beyond the inherited behaviour.
            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.ICE_SPIKE_CHANNEL,
                    renderManager -> new NoopRender<>(renderManager));
            // The standing patch and the falling patch share one renderer, which branches on
            // isCeiling and isFalling rather than on the entity type.
            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.ICE_SPIKE_PATCH, IceSpikeFieldRender::new);
            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.ICE_SPIKE_FALLING_PATCH,
                    IceSpikeFieldRender::new);
            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.ICE_SPIKE_SHATTER,
                    IceSpikeShatterRender::new);
            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.DEMONIC_ICE_MIRRORS,
                    DemonicIceMirrorsRender::new);

            RenderingRegistry.registerEntityRenderingHandler(IceJutsuEntities.DEMONIC_ICE_MIRROR_SPIKE,
                    DemonicIceMirrorSpikeRender::new);
        }
    }

    @OnlyIn(Dist.CLIENT)
    static class NoopRender<T extends Entity> extends EntityRenderer<T> {
        /**
         * The NoopRender's texture getter returns the ice texture.
         */
        NoopRender(EntityRendererManager renderManager) {
            super(renderManager);
            field_76989_e = 0F;
        }

        @Override
        public ResourceLocation func_110775_a(T entity) {
            return ICE_TEXTURE;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class DemonicIceMirrorsRender extends EntityRenderer<IceJutsuEntities.DemonicIceMirrorsEntity> {
        private final DemonicIceMirrorsModel model = new DemonicIceMirrorsModel();

        public DemonicIceMirrorsRender(EntityRendererManager renderManager) {
            super(renderManager);
            field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(IceJutsuEntities.DemonicIceMirrorsEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            // ix/iy/iz blend the last-tick position toward the current one by partialTicks.
            // Translating by the centre minus this position places the mirrors at the
            // entity-supplied centre instead of at the entity's own rendered position.
            Vector3d center = entity.getRenderMirrorCenterVec(partialTicks);
            double ix = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
            double iy = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
            double iz = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a - ix, center.field_72448_b - iy, center.field_72449_c - iz);
            // This negates X and Y. The -1.501 shift that follows is applied in the flipped frame,
            // so in world terms it moves the model up by 1.501.
            stack.func_227862_a_(-1F, -1F, 1F);
            stack.func_227861_a_(0D, -1.501D, 0D);
            // Unlike the spike renderers, the mirrors take a render type built from their own
            // texture.
            IVertexBuilder vb = buffer.getBuffer(RenderType.func_228638_b_(DEMONIC_ICE_MIRRORS_TEXTURE));
            // The model is animated from the age in ticks plus partialTicks, and every other
            // argument is zero.
            model.func_225597_a_(entity, 0F, 0F, entity.field_70173_aa + partialTicks, 0F, 0F);
            // Drawn untinted at alpha 1, with full light and the default overlay, whatever the
            // packedLight passed in.
            model.func_225598_a_(stack, vb, FULL_LIGHT, OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
            stack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(IceJutsuEntities.DemonicIceMirrorsEntity entity) {
            return DEMONIC_ICE_MIRRORS_TEXTURE;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class DemonicIceMirrorSpikeRender extends EntityRenderer<IceJutsuEntities.DemonicIceMirrorSpikeEntity> {
        public DemonicIceMirrorSpikeRender(EntityRendererManager renderManager) {
            super(renderManager);
            field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(IceJutsuEntities.DemonicIceMirrorSpikeEntity entity, float entityYaw,
                float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            // The spike is oriented from its motion vector rather than from entityYaw. The factor
            // 57.2957763671875 converts radians to degrees. For example, motion (1,0,0) gives yaw
            // 90 and pitch 0, and straight-up motion (0,1,0) gives horizontal 0 and pitch 90.
            Vector3d motion = entity.getRenderMotion();
            double horizontal = Math.sqrt(motion.field_72450_a * motion.field_72450_a
                    + motion.field_72449_c * motion.field_72449_c);
            float yaw = (float) (Math.atan2(motion.field_72450_a, motion.field_72449_c) * 57.2957763671875);
            float pitch = (float) (Math.atan2(motion.field_72448_b, horizontal) * 57.2957763671875);
            // The spike stays fully visible until tick 8, then fades linearly to zero at tick 20.
            // For example, at tick 14 fade is 6/12 = 0.5, so the alpha is 0.78 × 0.5 = 0.39.
            float fade = MathHelper.func_76131_a((20 - entity.field_70173_aa) / 12.0F, 0.0F, 1.0F);
            IVertexBuilder vb = buffer.getBuffer(ICE_SPIKE_RENDER_TYPE);

            stack.func_227860_a_();
            // Yaw is applied first, then 90 − pitch on a second axis, then a fixed 180° turn on
            // that same axis. Level motion (pitch 0) therefore tips the unit spike a full 90° on
            // that axis before the flip.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F - pitch));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180.0F));
            // The middle axis is scaled about 3.9 times more than the other two, which gives a
            // thin, long spike.
            stack.func_227862_a_(0.16F, 0.62F, 0.16F);
            // Slightly blue tint. Once fade reaches 0 the spike is still submitted, but with alpha
            // 0.
            SpikeGeometryBatch.renderUnitSpike(stack, vb, 0.82F, 0.96F, 1.0F, 0.78F * fade);
            stack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(IceJutsuEntities.DemonicIceMirrorSpikeEntity entity) {
            return ICE_TEXTURE;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class IceSpikeFieldRender extends EntityRenderer<IceJutsuEntities.IceSpikePatchEntity> {
        /**
         * These are band edges for a 58-spike layout: indices 0–9, 10–25, 26–43 and 44–57 form
         * four rings from the inside out. scaledBandBoundary rescales them to the actual spike
         * count.
         */
        private static final int[] BASE_BAND_BOUNDARIES = {0, 10, 26, 44, 58};
        private static final float MODEL_UPRIGHT_CORRECTION_DEGREES = 180.0F;
        /**
         * Each spike is placed at groundY + SPIKE_START_Y + rise × SPIKE_RISE_DISTANCE + the local
         * offset, so it starts 1.88 below the anchor and climbs 3.18 per unit of rise.
         */
        private static final float SPIKE_START_Y = -1.88F;
        private static final float SPIKE_RISE_DISTANCE = 3.18F;
        private static final float GROUND_EMBED_Y = -0.72F;
        private static final float ICE_ALPHA = 0.68F;
        /**
         * For upgraded patches this keeps outer-band spikes at least 0.5 blocks inside the field
         * radius.
         */
        private static final float UPGRADED_OUTER_SPIKE_INSET = 0.5F;
        /**
         * Passed unchanged to SpikeRenderOptimization.resolveAnchor for every spike.
         */
        private static final float[] ANCHOR_PULLBACKS = {1.0F, 0.78F, 0.56F, 0.34F};

        public IceSpikeFieldRender(EntityRendererManager renderManager) {
            super(renderManager);
            field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(IceJutsuEntities.IceSpikePatchEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            Vector3d center = entity.getRenderPatchCenterVec(partialTicks);
            double ix = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
            double iy = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
            double iz = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a - ix, center.field_72448_b - iy, center.field_72449_c - iz);
            // Ceiling patches are turned 180° here. Everything drawn afterwards, the centre spike
            // included, is upside down relative to a floor patch.
            if (entity.isCeiling()) {
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180.0F));
            }

            IVertexBuilder vb = buffer.getBuffer(ICE_SPIKE_RENDER_TYPE);
            int seed = entity.getVisualSeed();
            float age = entity.field_70173_aa + partialTicks;
            float radius = (float) entity.getFieldRadius();
            // refreshAge drives the rise timing, and sink drives how far spikes retract. Both come
            // from the entity with partialTicks so they move smoothly between ticks.
            float refreshAge = entity.getAgeSinceRefresh(partialTicks);
            float sink = entity.getSinkProgress(partialTicks);
            int fieldSpikeCount = entity.getVisualFieldSpikeCount();
            // The stride comes from the render manager's distance measure to the centre and is
            // used to skip some field spikes.
            int layoutStride = SpikeRenderOptimization.layoutStrideForDistanceSquared(
                    field_76990_c.func_78714_a(center.field_72450_a, center.field_72448_b, center.field_72449_c));
            // The centre spike uses anchor index 0 and field spikes use i + 1, so the anchor
            // resolver is told there are fieldSpikeCount + 1 spikes in total.
            renderCenterSpike(entity, stack, vb, seed, age, refreshAge, sink, fieldSpikeCount);
            renderSpikeField(entity, stack, vb, seed, age, refreshAge, sink, radius, fieldSpikeCount, layoutStride);

            stack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        private void renderCenterSpike(IceJutsuEntities.IceSpikePatchEntity entity, MatrixStack stack, IVertexBuilder vb,
                int seed, float age, float refreshAge, float sink, int fieldSpikeCount) {
            SpikeRenderOptimization.GroundAnchor anchor = resolveSpikeAnchor(entity, 0.0F, 0.0F, 0, seed,
                    fieldSpikeCount);
            // With no anchor the centre spike is simply omitted; the field spikes still draw.
            if (anchor == null)
                return;

            float emergence = spikeEmergence(refreshAge, 0.0F, 5.0F);
            float sinkAmount = unevenSink(sink, seed, 0);
            // With full emergence and no sink, rise = (1.08 + 0.12) × 1 = 1.2, within the 1.22
            // cap. The spike is then translated by −1.88 + 1.2 × 3.18 ≈ 1.94, before the −0.72
            // ground embed on a floor patch.
            float rise = MathHelper.func_76131_a((1.08F + emergence * 0.12F) * (1.0F - sinkAmount), 0.0F, 1.22F);
            // Written as a negated comparison, so a NaN rise also returns here.
            if (!(rise > 0.015F))
                return;

            // Sinking narrows the spike by up to 28% and shortens it by up to 18%. Its yaw is
            // random from salt 211, and a lean of 0 makes renderSpike skip the tilt rotation.
            renderSpike(stack, vb, anchor.dx, anchor.dz, anchor.groundY, 0.88F * (1.0F - sinkAmount * 0.28F),
                    3.86F * (1.0F - sinkAmount * 0.18F), random01(seed, 0, 211) * 360.0F, 0.0F, rise, 0.0F,
                    groundEmbedOffset(entity) + ceilingFallLocalOffset(entity, seed, 0, refreshAge));
        }

        private void renderSpikeField(IceJutsuEntities.IceSpikePatchEntity entity, MatrixStack stack,
                IVertexBuilder vb, int seed, float age, float refreshAge, float sink, float radius, int fieldSpikeCount,
                int layoutStride) {
            for (int i = 0; i < fieldSpikeCount; i++) {
                // Skipped indices cost nothing further, because the check runs before any hashing
                // or anchor lookup.
                if (!SpikeRenderOptimization.shouldRenderLayoutIndex(i, layoutStride, seed)) {
                    continue;
                }
                // With 29 spikes the bands are indices 0–4, 5–12, 13–21 and 22–28. Index 14 is in
                // band 2 (bandStart 13, bandCount 9), so its bandIndex is 1.
                int band = bandForIndex(i, fieldSpikeCount);
                int bandStart = scaledBandBoundary(fieldSpikeCount, band);
                int bandCount = scaledBandBoundary(fieldSpikeCount, band + 1) - bandStart;
                int bandIndex = i - bandStart;
                // Each property uses its own salt, so values for one spike are unrelated to each
                // other. The same seed and index give the same values on every frame, which keeps
                // the layout from flickering.
                float randA = random01(seed, i, 11);
                float randB = random01(seed, i, 29);
                float randD = random01(seed, i, 67);
                // Spikes are spread evenly around their band at slot centres. The randA term
                // shifts each one by at most ±9% of a slot. For example, bandIndex 0 of 5 with
                // randA 0.5 gives 2π × 0.1, or 36°.
                float angle = (float) (Math.PI * 2.0D)
                        * ((bandIndex + 0.5F) / Math.max(1, bandCount) + (randA - 0.5F) * 0.18F / Math.max(1, bandCount));
                // The ring fraction ranges overlap between neighbouring bands, and the outer band
                // can reach 1.05 × radius.
                float ringMin = band == 0 ? 0.10F : band == 1 ? 0.30F : band == 2 ? 0.54F : 0.78F;
                float ringMax = band == 0 ? 0.34F : band == 1 ? 0.60F : band == 2 ? 0.84F : 1.05F;
                // For radius 4 the cap is (4 − 0.5) / 4 = 0.875. For radius 2 it would be 0.75,
                // but max(ringMin, …) holds it at 0.78, which pins every outer spike to ring 0.78.
                if (entity.getUpgradeTier() > 0 && band == 3) {
                    ringMax = Math.min(ringMax, Math.max(ringMin,
                            (radius - UPGRADED_OUTER_SPIKE_INSET) / radius));
                }
                float ring = MathHelper.func_219799_g(randB, ringMin, ringMax);
                float dx = MathHelper.func_76134_b(angle) * radius * ring;
                float dz = MathHelper.func_76126_a(angle) * radius * ring;
                SpikeRenderOptimization.GroundAnchor anchor = resolveSpikeAnchor(entity, dx, dz, i + 1, seed,
                        fieldSpikeCount);
                if (anchor == null)
                    continue;

                float sizeClass = random01(seed, i, 121);
                // Outer rings may start later: the delay can reach 5 + 3 × 1.05 = 8.15 ticks at
                // ring 1.05.
                float riseDelay = MathHelper.func_219799_g(random01(seed, i, 229), 0.0F, 5.0F + ring * 3.0F);
                // About 42% of spikes rise in 3–5 ticks; the rest take 8–13 ticks.
                boolean fastSpike = random01(seed, i, 233) < 0.42F;
                float riseDuration = fastSpike ? MathHelper.func_219799_g(random01(seed, i, 239), 3.0F, 5.0F)
                        : MathHelper.func_219799_g(random01(seed, i, 241), 8.0F, 13.0F);
                float emergence = spikeEmergence(refreshAge, riseDelay, riseDuration);
                float finalRise = MathHelper.func_219799_g(random01(seed, i, 131), 0.72F, 1.22F);
                float sinkAmount = unevenSink(sink, seed, i + 1);
                float motion = eruptionMotion(refreshAge, riseDelay, riseDuration);
                // This adds a bump that is zero at the start and end of the rise window and peaks
                // mid-rise. It is scaled by the eruption motion and by a per-spike factor of up to
                // 0.12.
                float overshoot = MathHelper
                        .func_76126_a(MathHelper.func_76131_a((refreshAge - riseDelay) / riseDuration, 0.0F, 1.0F)
                                * (float) Math.PI)
                        * motion * MathHelper.func_219799_g(random01(seed, i, 251), 0.0F, 0.12F);
                // The cap of 1.28 lets overshoot push past finalRise's maximum of 1.22.
                float rise = MathHelper.func_76131_a((finalRise * emergence + overshoot) * (1.0F - sinkAmount),
                        0.0F, 1.28F);
                if (rise <= 0.02F)
                    continue;

                // Width and height both derive from the shared sizeClass, so a spike's thickness
                // class and height class are tied together.
                float widthClass = widthClassScale(sizeClass);
                float heightClass = heightClassScale(sizeClass, random01(seed, i, 271));
                float width = (band == 0 ? 0.62F : band == 1 ? 0.53F : band == 2 ? 0.43F : 0.35F) * widthClass
                        * MathHelper.func_219799_g(random01(seed, i, 151), 0.45F, 2.15F)
                        * (1.0F - sinkAmount * 0.30F);
                float height = (band == 0 ? 3.15F : band == 1 ? 2.68F : band == 2 ? 2.18F : 1.75F) * heightClass
                        * MathHelper.func_219799_g(random01(seed, i, 163), 0.55F, 1.95F)
                        * (1.0F - sinkAmount * 0.20F);
                // The yaw follows the spike's own angle around the field, converted to degrees,
                // ±26°, so each spike roughly faces along its radial direction.
                float yaw = angle * (180F / (float) Math.PI)
                        + MathHelper.func_219799_g(random01(seed, i, 181), -26.0F, 26.0F);
                // Lean grows outward by band, from 6° at the centre to 20° at the edge, then is
                // scaled by 0.55–1.18.
                float lean = (band == 0 ? 6.0F : band == 1 ? 10.0F : band == 2 ? 15.0F : 20.0F)
                        * MathHelper.func_219799_g(randD, 0.55F, 1.18F);

                renderSpike(stack, vb, anchor.dx, anchor.dz, anchor.groundY, width, height, yaw, lean, rise, ring,
                        groundEmbedOffset(entity) + ceilingFallLocalOffset(entity, seed, i + 1, refreshAge));
            }
        }

        /**
         * The rotation order matters. Yaw comes before tilt, so a spike leans along its yaw
         * direction. The 180° model correction comes last, just before the non-uniform scale.
         */
        private void renderSpike(MatrixStack stack, IVertexBuilder vb, float dx, float dz, float groundY, float width,
                float height, float yaw, float tilt, float rise, float ringDistance, float localYOffset) {
            stack.func_227860_a_();
            stack.func_227861_a_(dx, groundY + SPIKE_START_Y + rise * SPIKE_RISE_DISTANCE + localYOffset, dz);
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
            // A zero tilt (the centre spike) skips this rotation. Otherwise the lean is scaled by
            // 0.55 + 0.35 × ringDistance, so at ring 1 a 20° lean becomes 18°.
            if (tilt > 0.0F) {
                stack.func_227863_a_(
                        Vector3f.field_229183_f_.func_229187_a_(tilt * (0.55F + ringDistance * 0.35F)));
            }
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(MODEL_UPRIGHT_CORRECTION_DEGREES));
            // Spikes lengthen as they rise: at rise 0 the height is × 0.72, and at rise 1 it is ×
            // 1.06.
            float stretch = 0.72F + rise * 0.34F;
            stack.func_227862_a_(width, height * stretch, width);
            // Partly risen spikes are more transparent. At rise 0.5 the alpha is 0.68 × 0.5 =
            // 0.34, and any rise of 1 or more gives 0.68.
            SpikeGeometryBatch.renderUnitSpike(stack, vb, 1.0F, 1.0F, 1.0F, ICE_ALPHA * MathHelper.func_76131_a(rise, 0.0F, 1.0F));
            stack.func_227865_b_();
        }

        private static float ceilingFallLocalOffset(IceJutsuEntities.IceSpikePatchEntity entity, int seed, int index,
                float refreshAge) {
            // Only a ceiling patch that is falling gets a drop. Because the whole field was turned
            // over, this positive offset moves the spikes downward in the world.
            if (!entity.isCeiling() || !entity.isFalling())
                return 0.0F;
            float delay = random01(seed, index, 401) * 9.0F;
            // Each spike waits 14 ticks plus its own delay of up to 9. For example, at refreshAge
            // 24 with delay 0 and speed 1, localAge is 10 and the drop is 0.55 + 1.2 = 1.75, which
            // is under the 3.4 cap.
            float localAge = Math.max(0.0F, refreshAge - 14.0F - delay);
            float speed = MathHelper.func_219799_g(random01(seed, index, 409), 0.55F, 1.45F);
            float drop = (localAge * 0.055F + localAge * localAge * 0.012F) * speed;
            return MathHelper.func_76131_a(drop, 0.0F, 3.4F);
        }

        private static float groundEmbedOffset(IceJutsuEntities.IceSpikePatchEntity entity) {
            // Floor spikes sit 0.72 deeper than ceiling spikes.
            return entity.isCeiling() ? 0.0F : GROUND_EMBED_Y;
        }

        private SpikeRenderOptimization.GroundAnchor resolveSpikeAnchor(IceJutsuEntities.IceSpikePatchEntity entity,
                float dx, float dz, int index, int seed, int fieldSpikeCount) {
            // Passes the non-interpolated patch centre and the total of field spikes plus the
            // centre spike. A null return makes the caller skip that spike.
            return SpikeRenderOptimization.resolveAnchor(
                    entity, fieldSpikeCount + 1, index, seed,
                    entity.getPatchCenterVec(), dx, dz,
                    ANCHOR_PULLBACKS, entity.isCeiling());
        }

        private static int bandForIndex(int index, int fieldSpikeCount) {
            // Returns the first band whose scaled upper edge lies above index. An index at or past
            // fieldSpikeCount falls through to band 3.
            for (int band = 0; band < BASE_BAND_BOUNDARIES.length - 1; band++) {
                if (index < scaledBandBoundary(fieldSpikeCount, band + 1)) {
                    return band;
                }
            }
            return BASE_BAND_BOUNDARIES.length - 2;
        }

        private static int scaledBandBoundary(int fieldSpikeCount, int boundaryIndex) {
            if (boundaryIndex <= 0)
                return 0;
            int lastBoundary = BASE_BAND_BOUNDARIES.length - 1;
            if (boundaryIndex >= lastBoundary)
                return fieldSpikeCount;
            int baseSpikeCount = BASE_BAND_BOUNDARIES[lastBoundary];
            // Rounds to the nearest integer by adding half of 58 before dividing. With 29 spikes,
            // boundary 2 gives (29 × 26 + 29) / 58 = 783 / 58 = 13. With exactly 58 spikes the
            // base boundaries come back unchanged.
            return (fieldSpikeCount * BASE_BAND_BOUNDARIES[boundaryIndex] + baseSpikeCount / 2) / baseSpikeCount;
        }

        private static float spikeEmergence(float refreshAge, float delay, float duration) {
            // The duration floor of 0.1 keeps a zero duration from dividing by zero.
            float local = MathHelper.func_76131_a((refreshAge - delay) / Math.max(0.1F, duration), 0.0F, 1.0F);
            // Quadratic ease-in up to 0.58, then an ease-out that starts near 0.97. At local 0.58
            // the first branch gives about 0.76, so the curve jumps upward there. At local 0.5 it
            // gives 0.5625, and at 1 it gives exactly 1.
            float stepped = local < 0.58F ? local * local * 2.25F : 1.0F - (float) Math.pow((1.0F - local), 2.4D) * 0.22F;
            // A small wobble of ±0.025 is applied only strictly inside the window, so both
            // endpoints stay exact.
            float rough = local <= 0.0F || local >= 1.0F ? 0.0F : MathHelper.func_76126_a(local * 18.0F) * 0.025F;
            return MathHelper.func_76131_a(stepped + rough, 0.0F, 1.14F);
        }

        private static float eruptionMotion(float refreshAge, float delay, float duration) {
            // Not clamped, so anything outside the rise window returns 0. At the midpoint it gives
            // sin(π/2) × (1 − 0.175) = 0.825.
            float local = (refreshAge - delay) / Math.max(0.1F, duration);
            if (local <= 0.0F || local >= 1.0F)
                return 0.0F;
            return MathHelper.func_76131_a(MathHelper.func_76126_a(local * (float) Math.PI) * (1.0F - local * 0.35F),
                    0.0F, 1.0F);
        }

        private static float unevenSink(float sink, int seed, int index) {
            // Returns 0 for no sink. Otherwise each spike starts sinking after a delay of up to
            // 0.34 and sinks at 0.74–1.42× speed. For example, hash values of 0.5 give delay 0.17
            // and speed 1.08, so sink 0.5 becomes 0.33 × 1.08 ≈ 0.36.
            if (sink <= 0.0F)
                return 0.0F;
            float delay = random01(seed, index, 307) * 0.34F;
            float speed = MathHelper.func_219799_g(random01(seed, index, 313), 0.74F, 1.42F);
            return MathHelper.func_76131_a((sink - delay) * speed, 0.0F, 1.0F);
        }

        private static float widthClassScale(float sizeClass) {
            // There are four classes by sizeClass: below 0.18 thin (0.58), below 0.68 regular
            // (0.94), below 0.88 thick (1.42), and the rest 1.10.
            if (sizeClass < 0.18F)
                return 0.58F;
            if (sizeClass < 0.68F)
                return 0.94F;
            return sizeClass < 0.88F ? 1.42F : 1.10F;
        }

        private static float heightClassScale(float sizeClass, float heightSeed) {
            // Uses the same class cut-offs as widthClassScale. The thin class and the top class
            // get the tallest ranges, and the thick class the shortest.
            if (sizeClass < 0.18F)
                return MathHelper.func_219799_g(heightSeed, 1.12F, 1.58F);
            if (sizeClass < 0.68F)
                return MathHelper.func_219799_g(heightSeed, 0.78F, 1.20F);
            return sizeClass < 0.88F ? MathHelper.func_219799_g(heightSeed, 0.64F, 1.08F)
                    : MathHelper.func_219799_g(heightSeed, 1.36F, 1.78F);
        }

        /**
         * A deterministic integer hash of seed, index and salt. The multiplications wrap on
         * overflow, and the low 24 bits divided by 2^24 − 1 give a value from 0 to 1 inclusive.
         */
        private static float random01(int seed, int index, int salt) {
            int h = seed;
            h ^= (index * 374761393);
            h = Integer.rotateLeft(h, 13);
            h ^= (salt * 0x27D4EB2F);
            h *= 1274126177;
            // The arithmetic shift can copy the sign bit, but the 24-bit mask that follows
            // discards it, so the result is never negative.
            h ^= (h >> 16);
            return (h & 0xFFFFFF) / 16777215.0F;
        }

        @Override
        public ResourceLocation func_110775_a(IceJutsuEntities.IceSpikePatchEntity entity) {
            return ICE_TEXTURE;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class IceSpikeShatterRender extends EntityRenderer<IceJutsuEntities.IceSpikeShatterEntity> {
        /**
         * A fixed shard count, thinned each frame by the distance-based stride.
         */
        private static final int SHARD_COUNT = 56;
        private static final float SHARD_ALPHA = 0.72F;

        public IceSpikeShatterRender(EntityRendererManager renderManager) {
            super(renderManager);
            field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(IceJutsuEntities.IceSpikeShatterEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            Vector3d center = entity.getShatterCenterVec();
            double ix = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
            double iy = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
            double iz = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
            float age = entity.field_70173_aa + partialTicks;
            // Life runs from 0 to 1 over 34 ticks. The alpha falls from 0.72, passing 0.72 × 0.5 ×
            // 0.825 ≈ 0.30 at tick 17.
            float life = MathHelper.func_76131_a(age / 34.0F, 0.0F, 1.0F);
            float alpha = SHARD_ALPHA * (1.0F - life) * (1.0F - life * 0.35F);
            // Below the threshold, which is reached around tick 33, the method returns before
            // touching the stack, and super is not called either.
            if (alpha <= 0.02F)
                return;

            IVertexBuilder vb = buffer.getBuffer(ICE_SPIKE_RENDER_TYPE);
            // The seed fixes every shard's path, so each frame recomputes the same trajectories at
            // the new age.
            int seed = entity.getVisualSeed();
            int layoutStride = SpikeRenderOptimization.layoutStrideForDistanceSquared(
                    field_76990_c.func_78714_a(center.field_72450_a, center.field_72448_b, center.field_72449_c));
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a - ix, center.field_72448_b - iy, center.field_72449_c - iz);
            for (int i = 0; i < SHARD_COUNT; i++) {
                if (SpikeRenderOptimization.shouldRenderLayoutIndex(i, layoutStride, seed)) {
                    renderShard(stack, vb, seed, i, age, life, alpha);
                }
            }
            stack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        private void renderShard(MatrixStack stack, IVertexBuilder vb, int seed, int index, float age, float life,
                float alpha) {
            float angle = random01(seed, index, 701) * (float) (Math.PI * 2.0D);
            float startRadius = MathHelper.func_219799_g(random01(seed, index, 709), 0.05F, 2.65F);
            float outward = MathHelper.func_219799_g(random01(seed, index, 719), 0.075F, 0.235F);
            float lateral = MathHelper.func_219799_g(random01(seed, index, 727), -0.075F, 0.075F);
            float lift = MathHelper.func_219799_g(random01(seed, index, 733), 0.08F, 0.44F);
            float startY = MathHelper.func_219799_g(random01(seed, index, 739), 0.15F, 3.25F);
            float gravity = MathHelper.func_219799_g(random01(seed, index, 743), 0.018F, 0.034F);
            // Shards move outward from a random start radius at a constant rate per tick, and
            // drift sideways along the perpendicular direction at angle + π/2.
            float drift = startRadius + outward * age;
            float x = MathHelper.func_76134_b(angle) * drift
                    + MathHelper.func_76134_b(angle + (float) Math.PI / 2.0F) * lateral * age;
            float z = MathHelper.func_76126_a(angle) * drift
                    + MathHelper.func_76126_a(angle + (float) Math.PI / 2.0F) * lateral * age;
            // A simple ballistic arc. For example, lift 0.26 and gravity 0.026 peak at age 5, 0.65
            // above startY.
            float y = startY + lift * age - gravity * age * age;
            // The shard briefly grows, by up to 32% in height. The pop peaks near life 0.18, about
            // tick 6, and is zero from life 0.357, about tick 12, onward.
            float pop = MathHelper
                    .func_76126_a(MathHelper.func_76131_a(life * 2.8F, 0.0F, 1.0F) * (float) Math.PI)
                    * MathHelper.func_219799_g(random01(seed, index, 751), 0.0F, 0.32F);
            // Each of the three angles starts at a random value and spins at its own signed rate
            // in degrees per tick.
            float yaw = random01(seed, index, 761) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 769), -18.0F, 18.0F);
            float pitch = random01(seed, index, 773) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 787), -26.0F, 26.0F);
            float roll = random01(seed, index, 797) * 360.0F + age * MathHelper.func_219799_g(random01(seed, index, 809), -34.0F, 34.0F);
            float width = MathHelper.func_219799_g(random01(seed, index, 811), 0.055F, 0.16F);
            float height = MathHelper.func_219799_g(random01(seed, index, 821), 0.13F, 0.46F) * (1.0F + pop);
            // Full size until life 0.72, about tick 24.5, then shrinks linearly to 45% at life 1.
            float fadeScale = 1.0F - MathHelper.func_76131_a((life - 0.72F) / 0.28F, 0.0F, 1.0F) * 0.55F;

            stack.func_227860_a_();
            stack.func_227861_a_(x, y, z);
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(roll));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180.0F));
            stack.func_227862_a_(width * fadeScale, height * fadeScale, width * fadeScale);
            SpikeGeometryBatch.renderUnitSpike(stack, vb, 1.0F, 1.0F, 1.0F, alpha);
            stack.func_227865_b_();
        }

        /**
         * The same hash as in the spike-field renderer. Its salts start at 701, so they do not
         * reuse any salt from the field's properties.
         */
        private static float random01(int seed, int index, int salt) {
            int h = seed;
            h ^= (index * 374761393);
            h = Integer.rotateLeft(h, 13);
            h ^= (salt * 0x27D4EB2F);
            h *= 1274126177;
            h ^= (h >> 16);
            return (h & 0xFFFFFF) / 16777215.0F;
        }

        @Override
        public ResourceLocation func_110775_a(IceJutsuEntities.IceSpikeShatterEntity entity) {
            return ICE_TEXTURE;
        }
    }
}
