package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.GoldenWheelBloomClient;
import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbRenderer;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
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
 * Outer holder for the shared textures, render types and colours, the concealment check, and the
 * nested renderer, registration handler and render-type classes; everything here is client-only.
 */
@OnlyIn(Dist.CLIENT)
public class KekkeiJutsuEntityRenderer {

    /**
     * Packed lightmap value with block and sky light both at maximum (15 shifted into each half).
     * Every vertex written by this renderer uses it, so the effects ignore world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * Returned as the entity texture only. The actual geometry is drawn through the render types
     * below, each of which binds its own texture.
     */
    private static final ResourceLocation EMPTY_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    private static final ResourceLocation DUST_LONG_CUBE_TEXTURE =
            new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
    /**
     * The core pass reuses the long-cube texture, so shell and core differ only in blending, not
     * in image.
     */
    private static final ResourceLocation DUST_CORE_TEXTURE = DUST_LONG_CUBE_TEXTURE;
    private static final ResourceLocation GOLDEN_WHEEL_ENERGY_TEXTURE =
            new ResourceLocation("iceeramen", "textures/jutsu/tenseigan/golden_wheel_energy.png");

    /**
     * Built once when the class loads. The shell uses ordinary alpha blending and the core uses
     * additive blending; both pass true as the sorting flag, so their translucent quads are
     * ordered before drawing.
     */
    private static final RenderType DUST_SHELL_RENDER = KgRenderTypes.translucent(
            "iceeramen_kg_dust_shell", DUST_LONG_CUBE_TEXTURE, true);
    private static final RenderType DUST_CORE_RENDER = KgRenderTypes.additive(
            "iceeramen_kg_dust_core", DUST_CORE_TEXTURE, true);
    /**
     * The golden-wheel body is drawn without either blend state defined here. The bloom-mask type
     * shares the same texture but redirects output to a separate framebuffer, so both passes can
     * draw the same shape.
     */
    private static final RenderType GOLDEN_WHEEL_BODY_RENDER = KgRenderTypes.opaque(
            "iceeramen_golden_wheel_energy_body", GOLDEN_WHEEL_ENERGY_TEXTURE);
    private static final RenderType GOLDEN_WHEEL_BLOOM_MASK_RENDER = KgRenderTypes.bloomMask(
            "iceeramen_golden_wheel_bloom_mask", GOLDEN_WHEEL_ENERGY_TEXTURE);

    /**
     * Near-white tint for every steam and mist puff.
     */
    private static final int BOIL_R = 247;
    private static final int BOIL_G = 245;
    private static final int BOIL_B = 244;
    /**
     * Golden palette used when a dust beam is in golden-wheel mode and by the clash colouring
     * helpers. Shell is the deeper gold and core the paler gold.
     */
    private static final int GOLDEN_SHELL_R = 0xFF;
    private static final int GOLDEN_SHELL_G = 0xCD;
    private static final int GOLDEN_SHELL_B = 0x3A;
    private static final int GOLDEN_CORE_R = 0xFF;
    private static final int GOLDEN_CORE_G = 0xF4;
    private static final int GOLDEN_CORE_B = 0xA4;

    /**
     * Because registerModels is an instance method marked with SubscribeEvent, it runs only if an
     * instance of this handler is registered on the event bus that fires ModelRegistryEvent. All
     * six registrations use the same factory, so one renderer class serves every effect type.
     */
    public static class ModelRegisterHandler {

        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.STEAM_PLUME, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.MIST_CHANNEL, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.MIST_CLOUD, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.DUST_CUBE_BARRAGE, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.DUST_CUBE, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    KekkeiJutsuEntities.DUST_BEAM, CustomRender::new);
        }
    }

    /**
     * One renderer instance per registered entity type. All drawing helpers are static and take
     * the matrix stack and builder explicitly, so they can also be called from outside for the
     * bloom mask and clash effect.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<Entity> {

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            // Zero shadow radius, so no ground shadow is drawn under these effect entities.
            this.field_76989_e = 0.0F;
        }

        /**
         * Order matters here. The concealment check comes first and returns before anything else,
         * including the superclass call. Dispatch then picks exactly one effect branch by class.
         * The superclass call at the end is given FULL_LIGHT instead of the packed light it
         * received.
         */
        @Override
        public void func_225623_a_(Entity entity, float entityYaw, float partialTicks, MatrixStack matrixStack,
                                   IRenderTypeBuffer buffer, int packedLight) {
            // Returning here also skips the superclass render, so a concealed owner's attached
            // visuals leave nothing on screen.
            if (isConcealedOwnerAttachedVisual(entity)) {
                return;
            }
            if (entity instanceof KekkeiJutsuEntities.SteamPlumeEntity) {
                renderSteamPlume((KekkeiJutsuEntities.SteamPlumeEntity) entity, partialTicks, matrixStack, buffer);
            } else if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
                renderMistChannel((KekkeiJutsuEntities.MistChannelEntity) entity, partialTicks, matrixStack, buffer);
            } else if (entity instanceof KekkeiJutsuEntities.MistCloudEntity) {
                renderMistCloud((KekkeiJutsuEntities.MistCloudEntity) entity, partialTicks, matrixStack, buffer);
            } else if (entity instanceof KekkeiJutsuEntities.DustCubeEntity) {
                // The dust cube is drawn in two calls. The first passes the shell buffer in the
                // shell slot and NO_VERTICES in the core slot; the second passes them the other
                // way round. Each call therefore hands its real buffer to only one slot, which
                // keeps shell and core geometry in their own render types.
                renderDustCube(
                        (KekkeiJutsuEntities.DustCubeEntity) entity,
                        partialTicks,
                        matrixStack,
                        buffer.getBuffer(DUST_SHELL_RENDER),
                        TayuyaKitRenderers.NO_VERTICES);
                renderDustCube(
                        (KekkeiJutsuEntities.DustCubeEntity) entity,
                        partialTicks,
                        matrixStack,
                        TayuyaKitRenderers.NO_VERTICES,
                        buffer.getBuffer(DUST_CORE_RENDER));
            } else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
                KekkeiJutsuEntities.DustBeamEntity beam =
                        (KekkeiJutsuEntities.DustBeamEntity) entity;
                // A golden-wheel beam draws only its body into the opaque type and then hands the
                // beam and partial ticks to the bloom client. Other beams use the same two-call
                // shell/core split as the dust cube.
                if (beam.isGoldenWheel()) {
                    renderGoldenWheelBeam(
                            beam,
                            partialTicks,
                            matrixStack,
                            buffer.getBuffer(GOLDEN_WHEEL_BODY_RENDER));
                    GoldenWheelBloomClient.capture(beam, partialTicks);
                } else {
                    renderDustBeam(
                            beam,
                            partialTicks,
                            matrixStack,
                            buffer.getBuffer(DUST_SHELL_RENDER),
                            TayuyaKitRenderers.NO_VERTICES);
                    renderDustBeam(
                            beam,
                            partialTicks,
                            matrixStack,
                            TayuyaKitRenderers.NO_VERTICES,
                            buffer.getBuffer(DUST_CORE_RENDER));
                }
                // Called for every dust beam. The method itself returns early unless the beam is
                // golden-wheel and its other conditions hold.
                renderGoldenWheelOrbAperture(beam, matrixStack, buffer, packedLight, partialTicks);
            }
            // The superclass receives FULL_LIGHT rather than packedLight, so whatever it draws is
            // lit the same as the effect geometry.
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(Entity entity) {
            return EMPTY_TEXTURE;
        }

        /**
         * Public entry that draws the identical golden-wheel body geometry into the bloom-mask
         * render type. That type's target state switches framebuffers, so the mask matches the
         * visible body exactly when both are drawn with the same entity and partial ticks.
         */
        public static void renderGoldenWheelBloomMask(
                KekkeiJutsuEntities.DustBeamEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffer) {
            renderGoldenWheelBeam(
                    entity,
                    partialTicks,
                    stack,
                    buffer.getBuffer(GOLDEN_WHEEL_BLOOM_MASK_RENDER));
        }

        /**
         * Emits three expanding rings of cross-shaped puffs. Each wave lives for 7 ticks of age
         * and starts 6 ticks after the previous one, so waves cover ages 0–7, 6–13 and 12–19, and
         * nothing is drawn after age 19.
         */
        private static void renderSteamPlume(
                KekkeiJutsuEntities.SteamPlumeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffer) {
            // A plume flagged this way draws nothing.
            if (entity.destroysWaterIceJutsu()) {
                return;
            }
            // Fractional age in ticks. Adding partialTicks keeps the motion smooth between game
            // ticks.
            float age = entity.field_70173_aa + partialTicks;
            // Builds an orthonormal frame: direction falls back to +Z, right is its horizontal
            // perpendicular, and up is right × direction. All offsets below are expressed in this
            // frame.
            Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            for (int wave = 0; wave < 3; ++wave) {
                float waveAge = age - wave * 6;
                // Example: at age 9, wave 0 has waveAge 9 and is skipped, wave 1 has waveAge 3 and
                // is drawn, and wave 2 has waveAge −3 and is skipped.
                if (waveAge < 0.0F || waveAge > 7.0F) {
                    continue;
                }
                float progress = MathHelper.func_76131_a(waveAge / 7.0F, 0.0F, 1.0F);
                // Quadratic ease-out, so the ring expands fast and then slows. For progress 0.5:
                // eased is 0.75, waveRadius is 0.55 + 0.75 × 5.45 = 4.6375, and alpha is 0.5 ×
                // 0.34 + 0.035 = 0.205.
                float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
                float alpha = (1.0F - progress) * 0.34F + 0.035F;
                float waveRadius = 0.55F + eased * 5.45F;
                // particleIndex runs 0..305 across the three waves of 102 puffs, so each puff in
                // each wave gets its own hash values; the different salts give independent values
                // per property.
                for (int i = 0; i < 102; ++i) {
                    int particleIndex = wave * 102 + i;
                    // Random base angle around the ring, plus a slow swirl of 0.065 radians per
                    // tick shared by all puffs.
                    double angle = random01(entity.func_145782_y(), particleIndex, 29.0D) * Math.PI * 2.0D + age * 0.065D;
                    double band = random01(entity.func_145782_y(), particleIndex, 13.0D);
                    // Puffs sit between 0.62 and 1.08 of the wave radius, so the ring has
                    // thickness rather than a sharp edge.
                    double horizontal = waveRadius * (0.62D + band * 0.46D);
                    // The vertical scatter is centred slightly above zero (the hash minus 0.46)
                    // and scales with the ring. The progress term lifts the whole wave by up to
                    // 0.34 over its life.
                    double vertical =
                            (random01(entity.func_145782_y(), particleIndex, 59.0D) - 0.46D) * waveRadius * 0.46D
                                    + progress * 0.34D;
                    // The ring lies in the plane of right and direction, squashed to 72% along
                    // direction, with vertical scatter along up.
                    Vector3d offset = right.func_186678_a(Math.cos(angle) * horizontal)
                            .func_178787_e(direction.func_186678_a(Math.sin(angle) * horizontal * 0.72D))
                            .func_178787_e(up.func_186678_a(vertical));
                    // Size grows from 0.48–1.20 at the start of a wave to 0.90–1.62 at its end.
                    float size = (float) (0.48D + random01(entity.func_145782_y(), particleIndex, 71.0D) * 0.72D + progress * 0.42D);
                    // The render type is requested per puff from SkilledMistSmokePresentation
                    // using entity id, age and index, so consecutive puffs may go to different
                    // buffers.
                    IVertexBuilder builder = buffer.getBuffer(
                            SkilledMistSmokePresentation.renderType(entity.func_145782_y(), age, particleIndex));
                    // Alpha is further scaled by 0.62–0.96 using the same band value that set the
                    // puff's radial position.
                    drawCrossPuff(stack, builder, offset, size, BOIL_R, BOIL_G, BOIL_B,
                            alpha * (0.62F + (float) band * 0.34F));
                }
            }
        }

        /**
         * Emits 132 billboard puffs spread through a forward-widening cone. Age is doubled, so
         * this effect's timing runs at twice the tick rate.
         */
        private static void renderMistChannel(
                KekkeiJutsuEntities.MistChannelEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffer) {
            // A dissipating channel draws nothing.
            if (entity.isDissipating()) {
                return;
            }
            float age = (entity.field_70173_aa + partialTicks) * 2.0F;
            // Fade-in reaches its 0.42 cap at doubled age 10, which is 5 real ticks. Example: at
            // 2.5 ticks the doubled age is 5, giving alpha 0.5 × 0.42 = 0.21.
            float alpha = MathHelper.func_76131_a(age / 10.0F, 0.0F, 1.0F) * 0.42F;
            float growth = SkilledMistSmokePresentation.scaleGrowth(age, 8.5F);
            Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            for (int i = 0; i < 132; ++i) {
                double angle = random01(entity.func_145782_y(), i, 89.0D) * Math.PI * 2.0D
                        + age * (0.022D + random01(entity.func_145782_y(), i, 97.0D) * 0.034D);
                // Raising the hash to 0.66 biases values upward (0.5 becomes about 0.63), so puffs
                // crowd toward the far part of the 0.20–8.00 range.
                double forward = 0.20D + Math.pow(random01(entity.func_145782_y(), i, 103.0D), 0.66D) * 7.80D;
                // The cone radius widens with distance. At forward 8, it lies between 0.42 + 8 ×
                // 0.32 = 2.98 and 0.42 + 8 × 0.58 = 5.06.
                double cone = 0.42D + forward * (0.32D + random01(entity.func_145782_y(), i, 107.0D) * 0.26D);
                double side = Math.cos(angle) * cone;
                // The cross-section is squashed vertically to 62%, given a random lift that grows
                // with distance, and bobbed by a per-puff sine of amplitude 0.20.
                double lift = Math.sin(angle) * cone * 0.62D
                        + (random01(entity.func_145782_y(), i, 113.0D) - 0.40D) * (0.48D + forward * 0.25D)
                        + Math.sin(age * 0.045D + i * 0.55D) * 0.20D;
                Vector3d offset = direction.func_186678_a(forward)
                        .func_178787_e(right.func_186678_a(side))
                        .func_178787_e(up.func_186678_a(lift));
                float size = 0.74F + (float) random01(entity.func_145782_y(), i, 127.0D) * 1.16F;
                // Combines a per-puff factor of 0.46–0.90 with a distance fade. At forward 0.2 the
                // fade term is 1.174, clamped to 1.0; at forward 8.0 it is 1.18 − 0.231 = 0.949.
                float localAlpha = alpha * (0.46F + (float) random01(entity.func_145782_y(), i, 131.0D)
                        * 0.44F) * MathHelper.func_76131_a(1.18F - (float) (forward / 8.3D) * 0.24F, 0.70F, 1.0F);
                IVertexBuilder builder = buffer.getBuffer(
                        SkilledMistSmokePresentation.renderType(entity.func_145782_y(), age, i));
                // Unlike the steam puffs, these are drawn as billboards. The entity position is
                // passed along with the local offset, and the size is multiplied by the shared
                // growth factor.
                SkilledMistSmokePresentation.drawBillboardPuff(stack, builder, entity.func_213303_ch(),
                        offset, size * growth, BOIL_R, BOIL_G, BOIL_B, localAlpha);
            }
        }

        /**
         * Emits 96 billboard puffs scattered through a box around the entity, oriented by the
         * jutsu direction. The box fades with the entity's mist alpha.
         */
        private static void renderMistCloud(
                KekkeiJutsuEntities.MistCloudEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffer) {
            float alpha = entity.getMistAlpha(partialTicks) * 0.42F;
            // Skips the whole cloud once the scaled alpha is at or below 0.01, avoiding 96
            // invisible puffs.
            if (alpha <= 0.01F) {
                return;
            }
            float age = (entity.field_70173_aa + partialTicks) * 2.0F;
            float growth = SkilledMistSmokePresentation.scaleGrowth(age, 6.0F);
            Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            for (int i = 0; i < 96; ++i) {
                // Along direction, puffs span −2.66 to +4.74, so the cloud sits mostly ahead of
                // the origin. Sideways they span ±3.6, and vertically −1.34 to +1.71, plus a bob
                // of amplitude 0.11.
                double t = (random01(entity.func_145782_y(), i, 101.0D) - 0.36D) * 7.40D;
                double side = (random01(entity.func_145782_y(), i, 107.0D) - 0.5D) * 7.20D;
                double lift = (random01(entity.func_145782_y(), i, 113.0D) - 0.44D) * 3.05D
                        + Math.sin(age * 0.054D + i) * 0.11D;
                Vector3d offset = direction.func_186678_a(t)
                        .func_178787_e(right.func_186678_a(side))
                        .func_178787_e(up.func_186678_a(lift));
                // Base size is 0.68–1.56 before growth; alpha is then spread by 0.62–1.00 per
                // puff.
                float size = 0.68F + (float) random01(entity.func_145782_y(), i, 127.0D) * 0.88F;
                IVertexBuilder builder = buffer.getBuffer(
                        SkilledMistSmokePresentation.renderType(entity.func_145782_y(), age, i));
                SkilledMistSmokePresentation.drawBillboardPuff(stack, builder, entity.func_213303_ch(),
                        offset, size * growth, BOIL_R, BOIL_G, BOIL_B,
                        alpha * (0.62F + (float) random01(entity.func_145782_y(), i, 131.0D) * 0.38F));
            }
        }

        /**
         * Draws a tumbling cube with a camera-dependent shell, glowing edges and an inner orb, or
         * hands off to the explosion burst once detonated. The stack push/pop keeps the tumble
         * rotations from reaching the second pass or other entities.
         */
        private static void renderDustCube(
                KekkeiJutsuEntities.DustCubeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core) {
            float age = entity.field_70173_aa + partialTicks;
            // Smoothed fade-in over the first 3 ticks. For example, age 1.5 gives 0.5, which
            // smoothstep keeps at 0.5.
            float fadeIn = smoothstep(MathHelper.func_76131_a(age / 3.0F, 0.0F, 1.0F));
            // Camera position minus entity position. The Fresnel helpers use it to decide which
            // faces are seen edge-on.
            Vector3d cameraLocal = getCameraLocal(entity);
            Vector3d center = Vector3d.field_186680_a;
            // The detonated check comes before the push, so the explosion burst is drawn
            // unrotated.
            if (entity.isDetonated()) {
                renderDustCubeExplosionParticles(entity, partialTicks, stack, shell, core);
                return;
            }
            float halfSize = entity.getProjectileHalfSize(partialTicks);

            stack.func_227860_a_();
            // The cube rotates about Y, X and Z at 14, 8 and 5 degrees per tick. Each axis gets a
            // phase offset from the entity id, so neighbouring cubes do not tumble in sync.
            // Example: id 2 at age 10 gives a Y angle of (140 + 74) mod 360 = 214.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                    (age * 14.0F + entity.func_145782_y() * 37.0F) % 360.0F));
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
                    (age * 8.0F + entity.func_145782_y() * 19.0F) % 360.0F));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
                    (age * 5.0F + entity.func_145782_y() * 11.0F) % 360.0F));
            // The shell is faint face-on (8% of fade-in) and rises to 60% at grazing angles, which
            // makes the silhouette read more strongly than the faces.
            drawAxisCubeFresnel(stack, shell, center, halfSize, cameraLocal,
                    238, 252, 255, fadeIn * 0.08F, fadeIn * 0.52F);
            drawAxisCubeOutline(stack, core, center, halfSize, 255, 255, 255, fadeIn * 0.52F);
            // The orb is 36% of the half-size, but never below 0.10. A half-size of 0.5 gives
            // 0.18; a half-size of 0.2 gives 0.072, which is raised to 0.10.
            drawDustOrb(stack, core, center, Math.max(0.10F, halfSize * 0.36F),
                    255, 255, 255, fadeIn * 0.90F);
            stack.func_227865_b_();
        }

        /**
         * Bursts 54 small cubes outward from a fading central orb. Each cube's direction, speed
         * and size come from the entity-seeded hash, so the burst pattern is fixed per entity.
         */
        private static void renderDustCubeExplosionParticles(
                KekkeiJutsuEntities.DustCubeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core) {
            // The smoothed progress drives both the travel distance and the fade. At raw progress
            // 0.5, smoothstep gives 0.5, so fadeOut is 0.5.
            float progress = smoothstep(entity.getExplosionProgress(partialTicks));
            float fadeOut = 1.0F - progress;
            if (fadeOut <= 0.01F) {
                return;
            }
            // The central orb goes to the core builder only.
            drawDustOrb(stack, core, Vector3d.field_186680_a, 0.18F, 255, 255, 255, fadeOut * 0.88F);

            int count = 54;
            for (int i = 0; i < count; ++i) {
                double yaw = random01(entity.func_145782_y(), i, 311.0D) * Math.PI * 2.0D;
                // Pitch is limited to ±0.41π (about ±74°), so no particle flies straight up or
                // down.
                double pitch = (random01(entity.func_145782_y(), i, 317.0D) - 0.5D) * Math.PI * 0.82D;
                double speed = 0.55D + random01(entity.func_145782_y(), i, 331.0D) * 2.25D;
                // Travel distance is progress times a speed of 0.55–2.80, so at full progress each
                // cube has travelled exactly its speed value in blocks.
                double distance = progress * speed;
                Vector3d direction = new Vector3d(
                        Math.cos(yaw) * Math.cos(pitch),
                        Math.sin(pitch),
                        Math.sin(yaw) * Math.cos(pitch));
                Vector3d point = direction.func_186678_a(distance);
                // Size is 0.055–0.200, shrinking to 35% of that as the fade completes.
                float size = (float) (0.055D + random01(entity.func_145782_y(), i, 337.0D) * 0.145D)
                        * (0.35F + fadeOut * 0.65F);
                float alpha = fadeOut * (0.28F + (float) random01(entity.func_145782_y(), i, 341.0D) * 0.46F);
                // Every third cube (18 of 54) goes to the core builder and the rest to the shell
                // builder. In each of the caller's two passes only one of these builders is the
                // real buffer.
                IVertexBuilder builder = i % 3 == 0 ? core : shell;
                drawAxisCube(stack, builder, point, size, 248, 253, 255, alpha);
            }
        }

        /**
         * Draws the charge-up and, after age 40, the extended beam for a non-golden dust beam. The
         * outer push is paired with the pop in finally so the clash translation never leaks to the
         * next pass. Normal beams repeat the geometry for each beam component; the drill variant
         * draws once at the origin.
         */
        private static void renderDustBeam(
                KekkeiJutsuEntities.DustBeamEntity entity,
                float partialTicks,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core) {
            // While the golden-wheel aperture is fading, the beam body is not drawn at all.
            if (entity.isGoldenWheelApertureFading()) {
                return;
            }
            stack.func_227860_a_();
            try {
                float age = entity.field_70173_aa + partialTicks;
                Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
                Vector3d cameraLocal = getCameraLocal(entity);
                float charge = entity.getChargeProgress(partialTicks);
                float radius = entity.getBeamRadius(partialTicks);
                float length = entity.getBeamLength(partialTicks);
                boolean golden = entity.isGoldenWheel();
                // Golden beams switch both the shell and core tints to the golden palette; the
                // defaults are pale blue-white shell and white core.
                int shellR = golden ? GOLDEN_SHELL_R : 238;
                int shellG = golden ? GOLDEN_SHELL_G : 252;
                int shellB = golden ? GOLDEN_SHELL_B : 255;
                int coreR = golden ? GOLDEN_CORE_R : 255;
                int coreG = golden ? GOLDEN_CORE_G : 255;
                int coreB = golden ? GOLDEN_CORE_B : 255;
                // Clash shake moves the whole geometry, and the same shake is subtracted from
                // cameraLocal so the Fresnel and silhouette calculations still measure from the
                // camera to the moved geometry.
                if (entity.isClashControlled()) {
                    Vector3d shake = dustBeamClashShake(entity, direction, age);
                    stack.func_227861_a_(shake.field_72450_a, shake.field_72448_b, shake.field_72449_c);
                    cameraLocal = cameraLocal.func_178788_d(shake);
                    // The radius pulses between 0.84× and 1.16× while under clash control.
                    radius *= 1.0F + 0.16F * MathHelper.func_76126_a(age * 0.78F);
                }

                if (entity.isDrillVariant()) {
                    renderDustCharge(entity, direction, cameraLocal, age, charge, radius, stack, shell, core,
                            shellR, shellG, shellB, coreR, coreG, coreB);
                } else {
                    // Each component is translated by its offset inside its own push/pop, and the
                    // camera vector is shifted by the same offset so it stays relative to that
                    // component.
                    for (int componentIndex = 0; componentIndex < entity.getBeamComponentCount(); ++componentIndex) {
                        Vector3d offset =
                                entity.getBeamComponentOffset(componentIndex);
                        stack.func_227860_a_();
                        try {
                            stack.func_227861_a_(offset.field_72450_a, offset.field_72448_b, offset.field_72449_c);
                            renderDustCharge(entity, direction, cameraLocal.func_178788_d(offset), age, charge, radius,
                                    stack, shell, core, shellR, shellG, shellB, coreR, coreG, coreB);
                        } finally {
                            stack.func_227865_b_();
                        }
                    }
                }

                // At age 40 or below, only the charge visuals exist.
                if (age <= 40.0F) {
                    return;
                }
                // Extension eases from 0 to 1 over ticks 40–50. For example, age 45 gives 0.5
                // before smoothstep and 0.5 after.
                float extend = smoothstep(MathHelper.func_76131_a((age - 40.0F) / 10.0F, 0.0F, 1.0F));
                // The drill variant replaces the per-component cylinders with a single cone and
                // returns before the component loop.
                if (entity.isDrillVariant()) {
                    renderDustDrill(entity, direction, cameraLocal, length, radius, extend, stack, shell, core);
                    return;
                }

                // Same offset-and-camera pattern as the charge loop, now for the full-length
                // cylinder.
                for (int componentIndex = 0; componentIndex < entity.getBeamComponentCount(); ++componentIndex) {
                    Vector3d offset =
                            entity.getBeamComponentOffset(componentIndex);
                    stack.func_227860_a_();
                    try {
                        stack.func_227861_a_(offset.field_72450_a, offset.field_72448_b, offset.field_72449_c);
                        renderDustCylinder(direction, cameraLocal.func_178788_d(offset), length, radius, extend, stack,
                                shell, core, shellR, shellG, shellB, coreR, coreG, coreB);
                    } finally {
                        stack.func_227865_b_();
                    }
                }
            } finally {
                stack.func_227865_b_();
            }
        }

        /**
         * Returns a small offset in the plane across the beam. Each axis is the sum of two sines
         * at unrelated frequencies, with a phase from the entity id, so the motion reads as jitter
         * rather than a clean wobble. Lateral amplitude is at most 0.096 and vertical at most
         * 0.075.
         */
        private static Vector3d dustBeamClashShake(
                KekkeiJutsuEntities.DustBeamEntity entity,
                Vector3d direction,
                float age) {
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            double seed = entity.func_145782_y() * 0.41D;
            double lateral = Math.sin(age * 1.84D + seed) * 0.070D + Math.sin(age * 3.17D + seed * 0.31D) * 0.026D;
            double vertical = Math.cos(age * 2.11D + seed * 1.23D) * 0.055D + Math.sin(age * 3.63D + seed * 0.67D) * 0.020D;
            return right.func_186678_a(lateral).func_178787_e(up.func_186678_a(vertical));
        }

        /**
         * Shared charge stage for both beam variants. It draws inward-gathering particles while
         * charging, then shrinks the charge shape away over ticks 40–50 while the beam extends.
         */
        private static void renderDustCharge(
                KekkeiJutsuEntities.DustBeamEntity entity,
                Vector3d direction,
                Vector3d cameraLocal,
                float age,
                float charge,
                float radius,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core,
                int shellR,
                int shellG,
                int shellB,
                int coreR,
                int coreG,
                int coreB) {
            // shrink is 1 through age 40, then 1 − smoothstep over ticks 40–50. Age 45 gives 0.5,
            // and age 50 gives 0, which triggers the early return.
            float shrink = age <= 40.0F ? 1.0F
                    : 1.0F - smoothstep(MathHelper.func_76131_a((age - 40.0F) / 10.0F, 0.0F, 1.0F));
            if (shrink <= 0.001F) {
                return;
            }
            // Gathering particles exist only before extension begins.
            if (age <= 40.0F) {
                // The drill gathers over a wider radius (82% against 68% of beam radius), a longer
                // span (1.85 against 1.28) and with more particles (37 against 29).
                float gatherRadius = entity.isDrillVariant() ? radius * 0.82F : radius * 0.68F;
                float gatherLength = entity.isDrillVariant() ? 1.85F : 1.28F;
                int gatherCount = entity.isDrillVariant() ? 37 : 29;
                // Particles converge on the local origin. For normal beams the caller has already
                // translated the stack to the component offset.
                renderDustGatherParticles(entity, Vector3d.field_186680_a, direction, age, charge,
                        gatherRadius, gatherLength, gatherCount, stack, core, coreR, coreG, coreB);
            }
            if (entity.isDrillVariant()) {
                // The drill charge takes no colour arguments, so it stays white-blue even for
                // golden beams.
                renderDustDrillCharge(direction, cameraLocal, age, charge, radius, shrink,
                        stack, shell, core);
                return;
            }

            renderDustCylinderCharge(direction, cameraLocal, age, charge, radius, shrink,
                    stack, shell, core, shellR, shellG, shellB, coreR, coreG, coreB);
        }

        /**
         * Emits the golden-wheel body into whichever builder is given; both the visible body and
         * the bloom mask come through here. Nothing appears at age 40 or below, so the golden
         * style has no charge-up geometry.
         */
        private static void renderGoldenWheelBeam(
                KekkeiJutsuEntities.DustBeamEntity entity,
                float partialTicks,
                MatrixStack stack,
                IVertexBuilder body) {
            if (entity.isGoldenWheelApertureFading()) {
                return;
            }
            float age = entity.field_70173_aa + partialTicks;
            if (age <= 40.0F) {
                return;
            }
            stack.func_227860_a_();
            try {
                Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
                // The golden body is drawn at 72% of the beam radius.
                float radius = entity.getBeamRadius(partialTicks) * 0.72F;
                float length = entity.getBeamLength(partialTicks);
                if (entity.isClashControlled()) {
                    Vector3d shake = dustBeamClashShake(entity, direction, age);
                    stack.func_227861_a_(shake.field_72450_a, shake.field_72448_b, shake.field_72449_c);
                    // The clash pulse here is only ±5.5%, much gentler than the ±16% on dust
                    // beams. The camera vector is not adjusted because this body has no Fresnel
                    // terms.
                    radius *= 1.0F + 0.055F * MathHelper.func_76126_a(age * 0.78F);
                }
                float extend = smoothstep(MathHelper.func_76131_a((age - 40.0F) / 10.0F, 0.0F, 1.0F));
                // The length is floored at 0.42 so a beam that has barely started extending still
                // has a visible stub.
                renderGoldenWheelEnergyBody(
                        direction,
                        Math.max(0.42F, length),
                        radius,
                        extend,
                        age,
                        stack,
                        body);
            } finally {
                stack.func_227865_b_();
            }
        }

        /**
         * Grows the body along its length in step with extend. The radius grows faster: extend ×
         * 1.35 is clamped and smoothed, so the radius is full once extend reaches about 0.74.
         * Example: extend 0.5 gives 0.675, and smoothstep of that gives about 0.75 of full radius.
         */
        private static void renderGoldenWheelEnergyBody(
                Vector3d direction,
                float length,
                float radius,
                float extend,
                float age,
                MatrixStack stack,
                IVertexBuilder body) {
            if (extend <= 0.003F || length <= 0.05F || radius <= 0.01F) {
                return;
            }
            float visibleLength = length * extend;
            float visibleRadius = radius * smoothstep(MathHelper.func_76131_a(extend * 1.35F, 0.0F, 1.0F));
            if (visibleLength <= 0.05F || visibleRadius <= 0.01F) {
                return;
            }
            // A 40-sided tube in 18 segments, at full alpha.
            drawGoldenWheelEnergySurface(stack, body, direction, visibleLength, visibleRadius, age, 1.0F, 40, 18);
            // Evaluated at the last ring's distance so the cap radius equals the tube's final
            // radius and the two meet without a gap.
            float endRadius = goldenWheelRadiusAt(visibleLength, visibleLength, visibleRadius, age);
            // The far cap's UVs rotate at 0.036 radians per tick.
            drawGoldenWheelEnergyCap(stack, body, direction, direction.func_186678_a(visibleLength),
                    endRadius, false, 40, 1.0F, age * 0.036F);
        }

        /**
         * Builds a tube of segment rings whose radius follows goldenWheelRadiusAt, starting 0.03
         * behind the origin. The texture is wrapped twice around the circumference and repeats
         * every 2.65 blocks along the length; both directions scroll with age so the energy
         * appears to flow.
         */
        private static void drawGoldenWheelEnergySurface(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float length,
                float maxRadius,
                float age,
                float alpha,
                int sides,
                int segments) {
            if (alpha <= 0.003F || length <= 0.05F || maxRadius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            // At least 16 sides and 4 segments, whatever the caller passes.
            int sideCount = Math.max(16, sides);
            int segmentCount = Math.max(4, segments);
            float startDistance = -0.03F;
            // The tube runs from −0.03 to length. For length 10, beamLength is 10.03, and with 18
            // segments each ring is about 0.557 apart.
            float beamLength = Math.max(0.08F, length - startDistance);
            float uScroll = age * 0.026F;
            // The negative scroll moves the texture pattern along the beam over time.
            float vScroll = -age * 0.088F;
            for (int segment = 0; segment < segmentCount; ++segment) {
                float t0 = (float) segment / segmentCount;
                float t1 = (float) (segment + 1) / segmentCount;
                float distance0 = startDistance + beamLength * t0;
                float distance1 = startDistance + beamLength * t1;
                float radius0 = goldenWheelRadiusAt(distance0, length, maxRadius, age);
                float radius1 = goldenWheelRadiusAt(distance1, length, maxRadius, age);
                Vector3d center0 = direction.func_186678_a(distance0);
                Vector3d center1 = direction.func_186678_a(distance1);
                float v0 = distance0 / 2.65F + vScroll;
                float v1 = distance1 / 2.65F + vScroll;
                for (int side = 0; side < sideCount; ++side) {
                    double angle0 = Math.PI * 2.0D * side / sideCount;
                    double angle1 = Math.PI * 2.0D * (side + 1) / sideCount;
                    Vector3d radial0 = right.func_186678_a(Math.cos(angle0))
                            .func_178787_e(up.func_186678_a(Math.sin(angle0)));
                    Vector3d radial1 = right.func_186678_a(Math.cos(angle1))
                            .func_178787_e(up.func_186678_a(Math.sin(angle1)));
                    Vector3d p1 = center0.func_178787_e(radial0.func_186678_a(radius0));
                    Vector3d p2 = center0.func_178787_e(radial1.func_186678_a(radius0));
                    Vector3d p3 = center1.func_178787_e(radial1.func_186678_a(radius1));
                    Vector3d p4 = center1.func_178787_e(radial0.func_186678_a(radius1));
                    // Each quad uses the bisector of its two radial directions as its normal,
                    // ignoring the taper slope. This gives per-facet flat shading.
                    Vector3d normal = safeNormalize(radial0.func_178787_e(radial1), direction);
                    // u runs 0 to 2 around the ring. For example, side 20 of 40 gives u = 1.0
                    // before scrolling.
                    float u0 = (float) side / sideCount * 2.0F + uScroll;
                    float u1 = (float) (side + 1) / sideCount * 2.0F + uScroll;
                    drawQuadUv(stack, builder, p1, p2, p3, p4,
                            255, 245, 174, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c,
                            u0, u1, v0, v1);
                }
            }
        }

        /**
         * Returns the tube radius at a distance along the beam. The radius ramps from near zero at
         * the start to full over a taper span clamped to 2.20–4.80 blocks, then carries a ripple
         * of at most ±1.7%.
         */
        private static float goldenWheelRadiusAt(
                float distance,
                float length,
                float maxRadius,
                float age) {
            // Example: length 10 gives 1.8, which is raised to 2.2. At distance 1.07, taper is
            // (1.07 + 0.03) / 2.2 = 0.5, so the radius factor is 0.01 + 0.495 = 0.505 before
            // ripple.
            float taperLength = Math.min(4.80F, Math.max(2.20F, length * 0.18F));
            float taper = MathHelper.func_76131_a((distance + 0.03F) / taperLength, 0.0F, 1.0F);
            float ripple = 1.0F
                    + MathHelper.func_76126_a(age * 0.31F + distance * 1.17F) * 0.009F
                    + MathHelper.func_76126_a(age * 0.19F - distance * 0.63F) * 0.008F;
            // The 0.01 term and the 0.018 floor keep the tube's starting ring from collapsing to a
            // point.
            return Math.max(0.018F, maxRadius * (0.01F + taper * 0.99F) * ripple);
        }

        /**
         * Fills a disk at center with 4 concentric rings of wedge quads, giving a smooth radial UV
         * layout. The texture is mapped as a circle of radius 0.5 around UV (0.5, 0.5) and rotated
         * by uvRotation. For a start cap, both the normal and the vertex winding are reversed so
         * the face points back along the beam.
         */
        private static void drawGoldenWheelEnergyCap(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                Vector3d center,
                float radius,
                boolean startCap,
                int sides,
                float alpha,
                float uvRotation) {
            if (radius <= 0.001F || alpha <= 0.003F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();
            int steps = Math.max(16, sides);
            int rings = 4;
            for (int ring = 0; ring < rings; ++ring) {
                float innerFraction = (float) ring / rings;
                float outerFraction = (float) (ring + 1) / rings;
                for (int side = 0; side < steps; ++side) {
                    double angle0 = Math.PI * 2.0D * side / steps;
                    double angle1 = Math.PI * 2.0D * (side + 1) / steps;
                    Vector3d radial0 = right.func_186678_a(Math.cos(angle0))
                            .func_178787_e(up.func_186678_a(Math.sin(angle0)));
                    Vector3d radial1 = right.func_186678_a(Math.cos(angle1))
                            .func_178787_e(up.func_186678_a(Math.sin(angle1)));
                    Vector3d inner0 = center.func_178787_e(radial0.func_186678_a(radius * innerFraction));
                    Vector3d outer0 = center.func_178787_e(radial0.func_186678_a(radius * outerFraction));
                    Vector3d outer1 = center.func_178787_e(radial1.func_186678_a(radius * outerFraction));
                    Vector3d inner1 = center.func_178787_e(radial1.func_186678_a(radius * innerFraction));
                    float innerU0 = goldenCapU(angle0, innerFraction, uvRotation);
                    float innerV0 = goldenCapV(angle0, innerFraction, uvRotation);
                    float outerU0 = goldenCapU(angle0, outerFraction, uvRotation);
                    float outerV0 = goldenCapV(angle0, outerFraction, uvRotation);
                    float outerU1 = goldenCapU(angle1, outerFraction, uvRotation);
                    float outerV1 = goldenCapV(angle1, outerFraction, uvRotation);
                    float innerU1 = goldenCapU(angle1, innerFraction, uvRotation);
                    float innerV1 = goldenCapV(angle1, innerFraction, uvRotation);
                    // The two branches list the same four corners in opposite order. This flips
                    // which side of the quad is the front, matching the flipped normal.
                    if (startCap) {
                        vertex(builder, matrix, normalMatrix, inner1, innerU1, innerV1,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, outer1, outerU1, outerV1,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, outer0, outerU0, outerV0,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, inner0, innerU0, innerV0,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                    } else {
                        vertex(builder, matrix, normalMatrix, inner0, innerU0, innerV0,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, outer0, outerU0, outerV0,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, outer1, outerU1, outerV1,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                        vertex(builder, matrix, normalMatrix, inner1, innerU1, innerV1,
                                255, 245, 174, alpha, (float) normal.field_72450_a,
                                (float) normal.field_72448_b, (float) normal.field_72449_c);
                    }
                }
            }
        }

        /**
         * The radius fraction scales the circle in UV space. Example: angle 0, fraction 1,
         * rotation 0 gives UV (1.0, 0.5), while fraction 0 gives the centre (0.5, 0.5).
         */
        private static float goldenCapU(double angle, float radiusFraction, float uvRotation) {
            return 0.5F + MathHelper.func_76134_b((float) angle + uvRotation) * radiusFraction * 0.5F;
        }

        private static float goldenCapV(double angle, float radiusFraction, float uvRotation) {
            return 0.5F + MathHelper.func_76126_a((float) angle + uvRotation) * radiusFraction * 0.5F;
        }

        /**
         * Draws five small spheres at the golden-wheel aperture targets. This happens only for
         * golden beams with exactly five bits set in the orb mask, and only when at least one of
         * three holds: the local first-person view wants ability orbs, the owner is a non-null
         * entity that is not a client player, or the aperture is fading.
         */
        private static void renderGoldenWheelOrbAperture(
                KekkeiJutsuEntities.DustBeamEntity entity,
                MatrixStack stack,
                IRenderTypeBuffer buffer,
                int packedLight,
                float partialTicks) {
            LivingEntity owner = entity.getRenderOwner();
            boolean localFirstPerson =
                    TenseiganTruthSeekingOrbRenderer.shouldRenderFirstPersonAbilityOrbs(owner);
            boolean ownerNeedsControllerProxy = owner != null && !(owner instanceof AbstractClientPlayerEntity);
            boolean fading = entity.isGoldenWheelApertureFading();
            if (!entity.isGoldenWheel()
                    || Integer.bitCount(entity.getGoldenWheelOrbMask()) != 5
                    || (!localFirstPerson && !ownerNeedsControllerProxy && !fading)) {
                return;
            }
            // While fading, the spheres take the entity's fade alpha; otherwise they are fully
            // opaque.
            float alpha = fading
                    ? entity.getGoldenWheelApertureFadeAlpha(partialTicks)
                    : 1.0F;
            Vector3d entityOrigin = entity.func_213303_ch();
            for (int index = 0; index < 5; ++index) {
                // World targets are converted to offsets from the entity position, because the
                // stack is positioned at the entity. These spheres use the packedLight passed in,
                // unlike the rest of this file, which uses FULL_LIGHT.
                Vector3d localPosition =
                        entity.getGoldenWheelApertureWorldTarget(index, partialTicks).func_178788_d(entityOrigin);
                TenseiganTruthSeekingOrbRenderer.renderDetachedSphere(
                        stack, buffer, localPosition, 0.08125F, packedLight, alpha);
            }
        }

        /**
         * Draws the normal beam's charge shape: a short capped cylinder centred on the origin. It
         * grows in length and radius with charge, pulses in opacity, and has a silhouette outline
         * and a bright tapered rod inside.
         */
        private static void renderDustCylinderCharge(
                Vector3d direction,
                Vector3d cameraLocal,
                float age,
                float charge,
                float radius,
                float shrink,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core,
                int shellR,
                int shellG,
                int shellB,
                int coreR,
                int coreG,
                int coreB) {
            // The pulse swings between 0.44 and 1.00.
            float pulse = 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.32F);
            float chargeEase = smoothstep(charge);
            // Example: charge 1 and shrink 1 give length 1.18. With beam radius 2, the outer
            // radius is 0.16 + max(0.28, 0.48) = 0.64.
            float chargeLength = (0.34F + chargeEase * 0.84F) * shrink;
            float outerRadius = (0.16F + chargeEase * Math.max(0.28F, radius * 0.24F)) * shrink;
            float shellAlpha = (0.08F + chargeEase * 0.18F) * pulse * shrink;
            // Centring on zero means the charge shape straddles the origin rather than extending
            // forward.
            float start = -chargeLength * 0.5F;
            float end = chargeLength * 0.5F;
            drawCylinderSurfaceFresnel(stack, shell, direction, start, end, outerRadius, 40, cameraLocal,
                    shellR, shellG, shellB, shellAlpha * 0.18F, shellAlpha * 0.88F);
            drawDiskCapFresnel(stack, shell, direction, start, outerRadius, true, 40, cameraLocal,
                    shellR, shellG, shellB, shellAlpha * 0.14F, shellAlpha * 0.62F);
            drawDiskCapFresnel(stack, shell, direction, end, outerRadius, false, 40, cameraLocal,
                    shellR, shellG, shellB, shellAlpha * 0.14F, shellAlpha * 0.62F);
            drawCylinderOutline(stack, core, direction, start, end, outerRadius, cameraLocal,
                    coreR, coreG, coreB, shellAlpha * 0.58F);
            // The inner rod spans 58% of the shell length, with a thickness of 19% of the outer
            // radius, never below 0.04.
            drawTaperedBeamCore(stack, core, direction, start * 0.58F, end * 0.58F,
                    Math.max(0.04F, outerRadius * 0.19F), 26, 8,
                    coreR, coreG, coreB, (0.32F + chargeEase * 0.40F) * pulse * shrink);
        }

        /**
         * Draws the drill's charge shape: a cone opening forward from 0.10, whose length and far
         * radius grow once charge passes 0.18. It uses a fixed white-blue palette.
         */
        private static void renderDustDrillCharge(
                Vector3d direction,
                Vector3d cameraLocal,
                float age,
                float charge,
                float radius,
                float shrink,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core) {
            float pulse = 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.32F);
            smoothstep(charge);
            // coneBuild stays 0 until charge exceeds 0.18 and reaches 1 at full charge. Charge
            // 0.59 maps to 0.5, which gives a cone length of 0.90 + 2.25 × 0.5 = 2.025.
            float coneBuild = smoothstep(MathHelper.func_76131_a((charge - 0.18F) / 0.82F, 0.0F, 1.0F));
            float coneLength = (0.90F + coneBuild * 2.25F) * shrink;
            float nearRadius = (0.03F + coneBuild * 0.07F) * shrink;
            float farRadius = (0.20F + coneBuild * 1.08F) * shrink;
            float shellAlpha = (0.08F + coneBuild * 0.24F) * pulse * shrink;
            drawConeSurfaceFresnel(stack, shell, direction, 0.10F, coneLength, nearRadius, farRadius, 42, cameraLocal,
                    238, 252, 255, shellAlpha * 0.16F, shellAlpha * 0.88F);
            drawDiskCapFresnel(stack, shell, direction, 0.10F, nearRadius, true, 42, cameraLocal,
                    238, 252, 255, shellAlpha * 0.12F, shellAlpha * 0.48F);
            drawDiskCapFresnel(stack, shell, direction, coneLength, farRadius, false, 42, cameraLocal,
                    238, 252, 255, shellAlpha * 0.12F, shellAlpha * 0.48F);
            drawConeOutline(stack, core, direction, 0.10F, coneLength, nearRadius, farRadius, cameraLocal,
                    255, 255, 255, shellAlpha * 0.60F);
            drawTaperedBeamCore(stack, core, direction, 0.16F, coneLength * 0.78F,
                    Math.max(0.04F, farRadius * 0.18F), 26, 9,
                    255, 255, 255, (0.26F + coneBuild * 0.48F) * pulse * shrink);
        }

        /**
         * Draws the extended drill: a cone whose wide end (1.14× radius) sits at 0.30 and which
         * narrows to a near-point at the tip. A bright tapered core runs inside it. Its direction
         * of taper is opposite to the drill charge cone.
         */
        private static void renderDustDrill(
                KekkeiJutsuEntities.DustBeamEntity entity,
                Vector3d direction,
                Vector3d cameraLocal,
                float length,
                float radius,
                float extend,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core) {
            float alpha = 0.62F * extend;
            float coneLength = Math.max(0.42F, length);
            // The tip radius is 0.4% of the beam radius, never below 0.006. Radius 1 gives a base
            // of 1.14 and a tip of 0.006.
            drawConeSurfaceFresnel(stack, shell, direction, 0.30F, coneLength, radius * 1.14F,
                    Math.max(0.006F, radius * 0.004F), 48, cameraLocal,
                    235, 251, 255, alpha * 0.085F, alpha * 0.72F);
            drawDiskCapFresnel(stack, shell, direction, 0.30F, radius * 1.14F, true, 48, cameraLocal,
                    235, 251, 255, alpha * 0.060F, alpha * 0.40F);
            // The tip cap uses only 24 sides because it is tiny.
            drawDiskCapFresnel(stack, shell, direction, coneLength, Math.max(0.006F, radius * 0.004F), false,
                    24, cameraLocal, 235, 251, 255, alpha * 0.045F, alpha * 0.24F);
            drawConeOutline(stack, core, direction, 0.30F, coneLength, radius * 1.14F,
                    Math.max(0.006F, radius * 0.004F), cameraLocal, 255, 255, 255, alpha * 0.48F);
            drawTaperedBeamCore(stack, core, direction, 0.42F, coneLength * 0.985F,
                    radius * 0.22F, 32, 12, 255, 255, 255, alpha * 0.90F);
        }

        /**
         * Draws the extended normal beam: a cylinder from 0.36 to the beam length at 1.05× radius,
         * with Fresnel shell and end caps, silhouette outline lines, and a tapered core at 15% of
         * the radius.
         */
        private static void renderDustCylinder(
                Vector3d direction,
                Vector3d cameraLocal,
                float length,
                float radius,
                float extend,
                MatrixStack stack,
                IVertexBuilder shell,
                IVertexBuilder core,
                int shellR,
                int shellG,
                int shellB,
                int coreR,
                int coreG,
                int coreB) {
            float alpha = 0.58F * extend;
            // The length is floored at 0.42. Since the cylinder starts at 0.36, this guarantees a
            // span above the 0.02 minimum that the shape helpers require.
            float cylinderLength = Math.max(0.42F, length);
            float start = 0.36F;
            drawCylinderSurfaceFresnel(stack, shell, direction, start, cylinderLength, radius * 1.05F, 64, cameraLocal,
                    shellR, shellG, shellB, alpha * 0.065F, alpha * 0.64F);
            drawDiskCapFresnel(stack, shell, direction, start, radius * 1.05F, true, 64, cameraLocal,
                    shellR, shellG, shellB, alpha * 0.060F, alpha * 0.42F);
            drawDiskCapFresnel(stack, shell, direction, cylinderLength, radius * 1.05F, false, 64, cameraLocal,
                    shellR, shellG, shellB, alpha * 0.060F, alpha * 0.42F);
            drawCylinderOutline(stack, core, direction, start, cylinderLength, radius * 1.05F, cameraLocal,
                    coreR, coreG, coreB, alpha * 0.42F);
            drawTaperedBeamCore(stack, core, direction, start + 0.07F, cylinderLength * 0.988F,
                    radius * 0.15F, 32, 12, coreR, coreG, coreB, alpha * 0.92F);
        }

        /**
         * Public entry for the clash effect, drawn at the current stack origin. A sphere is split
         * into two colour halves by splitAxis, and rays spray outward coloured by the side they
         * point to. Each half is coloured by one of the two beam profiles.
         */
        public static void renderDustClashVfx(
                int ageTicks,
                float partialTicks,
                boolean resolving,
                Vector3d cameraLocal,
                Vector3d splitAxis,
                int beamProfileAId,
                int beamProfileBId,
                MatrixStack stack,
                IRenderTypeBuffer buffer) {
            float age = ageTicks + partialTicks;
            IVertexBuilder core = buffer.getBuffer(DUST_CORE_RENDER);
            // Profiles are decoded from network ids; the string is a context label passed to
            // fromNetworkId.
            KekkeiJutsuEntities.DustBeamEntity.BeamProfile beamProfileA =
                    KekkeiJutsuEntities.DustBeamEntity.BeamProfile.fromNetworkId(
                            beamProfileAId, "Dust Beam Clash renderer profile A");
            KekkeiJutsuEntities.DustBeamEntity.BeamProfile beamProfileB =
                    KekkeiJutsuEntities.DustBeamEntity.BeamProfile.fromNetworkId(
                            beamProfileBId, "Dust Beam Clash renderer profile B");
            Vector3d colorAxis = safeNormalize(splitAxis, new Vector3d(1.0D, 0.0D, 0.0D));
            // While resolving, the effect shrinks from 4.25 toward a floor of 0.42 over 28 ticks.
            // Otherwise it grows from 2.0 to 4.25 over 200 ticks. Examples: age 100 unresolved
            // gives 2 + 0.5 × 2.25 = 3.125; age 14 resolving gives 4.25 × 0.5 = 2.125.
            float growth = resolving
                    ? Math.max(0.42F, 4.25F * (1.0F - smoothstep(MathHelper.func_76131_a(age / 28.0F, 0.0F, 1.0F))))
                    : 2.0F + MathHelper.func_76131_a(age / 200.0F, 0.0F, 1.0F) * 2.25F;
            // The pulse ranges from 0.74 to 1.44: 0.86 plus a rectified sine of up to 0.46, plus a
            // faster sine of ±0.12.
            float pulse = 0.86F + 0.46F * Math.abs(MathHelper.func_76126_a(age * 0.82F))
                    + 0.12F * MathHelper.func_76126_a(age * 2.15F);
            float resolveBoost = resolving ? 1.0F : 1.0F;
            // Example: pulse 1 and growth 3.125 give an orb radius of 1.70 × 3.125 = 5.3125.
            float orbRadius = (1.02F + pulse * 0.68F) * resolveBoost * growth;
            boolean includesGolden =
                    beamProfileA == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL
                            || beamProfileB == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL;
            // When either side is golden, the core orb is larger (92% of orbRadius instead of 58%)
            // and the two outer shell orbs below are skipped.
            drawClashOrb(stack, core, Vector3d.field_186680_a,
                    orbRadius * (includesGolden ? 0.92F : 0.58F), colorAxis, beamProfileA, beamProfileB, true,
                    Math.min(0.98F, 0.82F * pulse));
            if (!includesGolden) {
                IVertexBuilder shell = buffer.getBuffer(DUST_SHELL_RENDER);
                drawClashOrb(stack, shell, Vector3d.field_186680_a, orbRadius, colorAxis, beamProfileA, beamProfileB,
                        false, Math.min(0.42F, 0.22F * pulse));
                drawClashOrb(stack, shell, Vector3d.field_186680_a, orbRadius * 1.75F, colorAxis, beamProfileA,
                        beamProfileB, false, Math.min(0.18F, 0.08F * pulse));
                core = buffer.getBuffer(DUST_CORE_RENDER);
            }

            // Resolving adds rays (44 instead of 32). Seed 7919 is fixed, so every clash shows the
            // same ray pattern, turning slowly with age.
            int rays = resolving ? 44 : 32;
            for (int i = 0; i < rays; ++i) {
                double yaw = random01(7919, i, 401.0D) * Math.PI * 2.0D
                        + age * (0.016D + random01(7919, i, 409.0D) * 0.018D);
                double pitch = (random01(7919, i, 419.0D) - 0.5D) * Math.PI * 0.62D;
                Vector3d direction = new Vector3d(
                        Math.cos(yaw) * Math.cos(pitch),
                        Math.sin(pitch),
                        Math.sin(yaw) * Math.cos(pitch));
                // Ray start and end scale with growth. Resolving rays reach further: ends at
                // 5.20–8.40 instead of 3.55–5.70 before scaling.
                double start = (0.78D + random01(7919, i, 431.0D) * 0.42D) * resolveBoost * growth;
                double end = ((resolving ? 5.20D : 3.55D) + random01(7919, i, 439.0D)
                        * (resolving ? 3.20D : 2.15D)) * resolveBoost * growth;
                float width = 0.030F + (float) random01(7919, i, 443.0D) * 0.052F;
                float alpha = Math.min(0.72F,
                        (resolving ? 0.58F : 0.42F) * (0.65F + (float) random01(7919, i, 449.0D) * 0.35F) * pulse);
                // A ray pointing to the axis's negative side (or perpendicular to it) takes
                // profile A; otherwise it takes profile B.
                KekkeiJutsuEntities.DustBeamEntity.BeamProfile rayProfile =
                        direction.func_72430_b(colorAxis) <= 0.0D ? beamProfileA : beamProfileB;
                drawRibbon(stack, core,
                        direction.func_186678_a(start),
                        direction.func_186678_a(end),
                        cameraLocal,
                        width,
                        clashColorR(rayProfile, true),
                        clashColorG(rayProfile, true),
                        clashColorB(rayProfile, true),
                        alpha);
            }
        }

        /**
         * A UV sphere of 8 latitude rings by 16 sides. Each quad picks profile A or B by the sign
         * of its normal along the split axis, so the sphere shows two colour halves. The core flag
         * selects the core or shell palette.
         */
        private static void drawClashOrb(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d center,
                float radius,
                Vector3d splitAxis,
                KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileA,
                KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileB,
                boolean core,
                float alpha) {
            if (alpha <= 0.003F || radius <= 0.01F) {
                return;
            }
            Vector3d axis = safeNormalize(splitAxis, new Vector3d(1.0D, 0.0D, 0.0D));
            int rings = 8;
            int sides = 16;
            for (int ring = 0; ring < rings; ++ring) {
                double theta0 = -Math.PI * 0.5D + Math.PI * ring / rings;
                double theta1 = -Math.PI * 0.5D + Math.PI * (ring + 1) / rings;
                for (int side = 0; side < sides; ++side) {
                    double phi0 = Math.PI * 2.0D * side / sides;
                    double phi1 = Math.PI * 2.0D * (side + 1) / sides;
                    Vector3d p1 = spherePoint(center, radius, theta0, phi0);
                    Vector3d p2 = spherePoint(center, radius, theta0, phi1);
                    Vector3d p3 = spherePoint(center, radius, theta1, phi1);
                    Vector3d p4 = spherePoint(center, radius, theta1, phi0);
                    // The average of the four corners minus the centre gives the outward direction
                    // of the quad. At the poles two corners coincide, but the average still points
                    // outward.
                    Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4)
                            .func_186678_a(0.25D).func_178788_d(center), new Vector3d(0.0D, 1.0D, 0.0D));
                    KekkeiJutsuEntities.DustBeamEntity.BeamProfile profile =
                            normal.func_72430_b(axis) <= 0.0D ? profileA : profileB;
                    drawQuad(stack, builder, p1, p2, p3, p4,
                            clashColorR(profile, core), clashColorG(profile, core), clashColorB(profile, core), alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                }
            }
        }

        /**
         * The clash palette: golden profiles use the golden constants, and any other profile uses
         * white for the core and pale blue-white for the shell. The green and blue helpers below
         * follow the same rule.
         */
        private static int clashColorR(KekkeiJutsuEntities.DustBeamEntity.BeamProfile profile, boolean core) {
            return profile == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL
                    ? (core ? GOLDEN_CORE_R : GOLDEN_SHELL_R)
                    : (core ? 255 : 238);
        }

        private static int clashColorG(KekkeiJutsuEntities.DustBeamEntity.BeamProfile profile, boolean core) {
            return profile == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL
                    ? (core ? GOLDEN_CORE_G : GOLDEN_SHELL_G)
                    : (core ? 255 : 252);
        }

        private static int clashColorB(KekkeiJutsuEntities.DustBeamEntity.BeamProfile profile, boolean core) {
            return profile == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL
                    ? (core ? GOLDEN_CORE_B : GOLDEN_SHELL_B)
                    : 255;
        }

        /**
         * Animates particles being sucked in toward the centre. Each particle loops through a 0–1
         * phase, moving from an outer ring and wide axial spread to a tight inner ring, then
         * restarting. The fractional phase means no state is stored between frames.
         */
        private static void renderDustGatherParticles(
                Entity entity,
                Vector3d center,
                Vector3d axis,
                float age,
                float charge,
                float gatherRadius,
                float gatherLength,
                int count,
                MatrixStack stack,
                IVertexBuilder builder,
                int r,
                int g,
                int b) {
            // Nothing is drawn without charge, radius or particles.
            if (charge <= 0.001F || gatherRadius <= 0.01F || count <= 0) {
                return;
            }
            Vector3d direction = safeNormalize(axis, new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            float chargeEase = smoothstep(charge);
            // Intensity reaches full at charge of about 0.69 (1 / 1.45), earlier than chargeEase.
            float intensity = MathHelper.func_76131_a(charge * 1.45F, 0.0F, 1.0F);
            for (int i = 0; i < count; ++i) {
                double seed = random01(entity.func_145782_y(), i, 191.0D);
                // Speeds of 0.030–0.064 phase per tick make each loop last about 15.6–33.3 ticks,
                // so particles arrive at staggered times.
                double speed = 0.030D + random01(entity.func_145782_y(), i, 197.0D) * 0.034D;
                double phase = age * speed + seed * 1.73D;
                phase -= Math.floor(phase);
                float pull = smoothstep((float) phase);
                double angle = random01(entity.func_145782_y(), i, 211.0D) * Math.PI * 2.0D
                        + age * (0.045D + seed * 0.025D);
                // Particles start at 1.10–2.65× the gather radius and end at 0.04–0.18× of it. The
                // axial spread collapses from ±0.775 to ±0.09 of gatherLength.
                double startRing = gatherRadius * (1.10D + random01(entity.func_145782_y(), i, 223.0D) * 1.55D);
                double endRing = gatherRadius * (0.04D + random01(entity.func_145782_y(), i, 227.0D) * 0.14D);
                double ring = startRing + (endRing - startRing) * pull;
                double startAxial = (random01(entity.func_145782_y(), i, 229.0D) - 0.5D) * gatherLength * 1.55D;
                double endAxial = (random01(entity.func_145782_y(), i, 233.0D) - 0.5D) * gatherLength * 0.18D;
                double axial = startAxial + (endAxial - startAxial) * pull;
                Vector3d point = center
                        .func_178787_e(direction.func_186678_a(axial))
                        .func_178787_e(right.func_186678_a(Math.cos(angle) * ring))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * ring));
                // Particles shrink in the last 32% of each loop. Example: pull 0.84 maps to 0.5,
                // giving endShrink 0.5 and a size factor of 1 − 0.39 = 0.61.
                float endShrink = smoothstep(MathHelper.func_76131_a((pull - 0.68F) / 0.32F, 0.0F, 1.0F));
                float particleSize = (float) (0.026D + random01(entity.func_145782_y(), i, 239.0D) * 0.032D)
                        * (1.0F + pull * 0.38F) * (1.0F - endShrink * 0.78F);
                float alpha = intensity
                        * (0.16F + chargeEase * 0.44F)
                        * (0.35F + pull * 0.65F)
                        * (1.0F - endShrink * 0.35F);
                drawAxisCube(stack, builder, point, particleSize, r, g, b, alpha);
            }
        }

        /**
         * Draws a square prism from 0.36 to length along direction, with four side faces and an
         * end face at 70% alpha. All faces carry a +Y normal.
         */
        private static void drawBeamPrism(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float length,
                float radius,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || length <= 0.05F || radius <= 0.01F) {
                return;
            }
            // right is scaled to the radius before the cross product, and up is then renormalised
            // and rescaled, so both half-axes of the square are exactly radius long.
            Vector3d right = safeRight(direction).func_186678_a(radius);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(radius);
            Vector3d start = direction.func_186678_a(0.36D);
            Vector3d end = direction.func_186678_a(length);
            Vector3d s1 = start.func_178787_e(right).func_178787_e(up);
            Vector3d s2 = start.func_178787_e(right).func_178788_d(up);
            Vector3d s3 = start.func_178788_d(right).func_178788_d(up);
            Vector3d s4 = start.func_178788_d(right).func_178787_e(up);
            Vector3d e1 = end.func_178787_e(right).func_178787_e(up);
            Vector3d e2 = end.func_178787_e(right).func_178788_d(up);
            Vector3d e3 = end.func_178788_d(right).func_178788_d(up);
            Vector3d e4 = end.func_178788_d(right).func_178787_e(up);
            drawQuad(stack, builder, s1, s2, e2, e1, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
            drawQuad(stack, builder, s2, s3, e3, e2, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
            drawQuad(stack, builder, s3, s4, e4, e3, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
            drawQuad(stack, builder, s4, s1, e1, e4, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
            drawQuad(stack, builder, e1, e2, e3, e4, r, g, b, alpha * 0.70F, 0.0F, 1.0F, 0.0F);
        }

        /**
         * Draws the side of a truncated cone as one quad per side, with per-vertex Fresnel alpha.
         * The normal for each quad is the sum of its four radial vectors, so it points straight
         * out from the axis and ignores the cone's slope.
         */
        private static void drawConeSurfaceFresnel(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float baseRadius,
                float tipRadius,
                int sides,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float baseAlpha,
                float edgeAlpha) {
            // The shape is skipped only if both alphas are negligible, the span is under 0.02, or
            // the base is tiny. The tip radius may be near zero.
            if ((baseAlpha <= 0.003F && edgeAlpha <= 0.003F) || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d startCenter = direction.func_186678_a(startDistance);
            Vector3d endCenter = direction.func_186678_a(endDistance);
            int steps = Math.max(8, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d startA = startCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * baseRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * baseRadius));
                Vector3d startB = startCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * baseRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * baseRadius));
                Vector3d endB = endCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * tipRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * tipRadius));
                Vector3d endA = endCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * tipRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * tipRadius));
                Vector3d radial = startA.func_178788_d(startCenter)
                        .func_178787_e(startB.func_178788_d(startCenter))
                        .func_178787_e(endA.func_178788_d(endCenter))
                        .func_178787_e(endB.func_178788_d(endCenter));
                Vector3d normal = safeNormalize(radial, direction);
                drawQuadFresnel(stack, builder, startA, startB, endB, endA, r, g, b,
                        baseAlpha, edgeAlpha, normal, cameraLocal);
            }
        }

        /**
         * Cylinder version of the Fresnel surface, with at least 12 sides. The normal bisects each
         * quad's two radial directions.
         */
        private static void drawCylinderSurfaceFresnel(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float radius,
                int sides,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float baseAlpha,
                float edgeAlpha) {
            if ((baseAlpha <= 0.003F && edgeAlpha <= 0.003F) || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d startCenter = direction.func_186678_a(startDistance);
            Vector3d endCenter = direction.func_186678_a(endDistance);
            int steps = Math.max(12, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d radialA = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
                Vector3d radialB = right.func_186678_a(Math.cos(nextAngle)).func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
                Vector3d startA = startCenter.func_178787_e(radialA.func_186678_a(radius));
                Vector3d startB = startCenter.func_178787_e(radialB.func_186678_a(radius));
                Vector3d endB = endCenter.func_178787_e(radialB.func_186678_a(radius));
                Vector3d endA = endCenter.func_178787_e(radialA.func_186678_a(radius));
                Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
                drawQuadFresnel(stack, builder, startA, startB, endB, endA, r, g, b,
                        baseAlpha, edgeAlpha, normal, cameraLocal);
            }
        }

        /**
         * Draws a tube whose radius along its length follows taperedCoreProfile. It bulges to
         * maxRadius in the middle and narrows to a 0.004 floor at both ends. Flat caps at 82%
         * alpha close the tube.
         */
        private static void drawTaperedBeamCore(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float maxRadius,
                int sides,
                int segments,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || maxRadius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            // At least 3 segments and 12 sides. Fewer segments would not show the taper.
            int stepCount = Math.max(3, segments);
            int sideCount = Math.max(12, sides);
            float length = endDistance - startDistance;
            Vector3d firstCenter = direction.func_186678_a(startDistance);
            Vector3d lastCenter = direction.func_186678_a(endDistance);
            // The profile is near zero at t = 0 and t = 1, so both cap radii fall to the 0.004
            // floor.
            float firstRadius = Math.max(0.004F, maxRadius * taperedCoreProfile(0.0F));
            float lastRadius = Math.max(0.004F, maxRadius * taperedCoreProfile(1.0F));
            for (int segment = 0; segment < stepCount; ++segment) {
                float t0 = (float) segment / stepCount;
                float t1 = (float) (segment + 1) / stepCount;
                float radius0 = Math.max(0.004F, maxRadius * taperedCoreProfile(t0));
                float radius1 = Math.max(0.004F, maxRadius * taperedCoreProfile(t1));
                Vector3d center0 = direction.func_186678_a(startDistance + length * t0);
                Vector3d center1 = direction.func_186678_a(startDistance + length * t1);
                for (int i = 0; i < sideCount; ++i) {
                    double angle = Math.PI * 2.0D * i / sideCount;
                    double nextAngle = Math.PI * 2.0D * (i + 1) / sideCount;
                    Vector3d radialA = right.func_186678_a(Math.cos(angle))
                            .func_178787_e(up.func_186678_a(Math.sin(angle)));
                    Vector3d radialB = right.func_186678_a(Math.cos(nextAngle))
                            .func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
                    Vector3d p1 = center0.func_178787_e(radialA.func_186678_a(radius0));
                    Vector3d p2 = center0.func_178787_e(radialB.func_186678_a(radius0));
                    Vector3d p3 = center1.func_178787_e(radialB.func_186678_a(radius1));
                    Vector3d p4 = center1.func_178787_e(radialA.func_186678_a(radius1));
                    Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
                    drawQuad(stack, builder, p1, p2, p3, p4, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                }
            }
            drawFlatDiskCap(stack, builder, direction, firstCenter, firstRadius, true, sideCount, r, g, b, alpha * 0.82F);
            drawFlatDiskCap(stack, builder, direction, lastCenter, lastRadius, false, sideCount, r, g, b, alpha * 0.82F);
        }

        /**
         * Draws an axis-aligned UV sphere of 8 latitude rings by 16 longitude sides in a single
         * colour. It ignores the beam direction.
         */
        private static void drawDustOrb(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, int r, int g, int b, float alpha) {
            if (alpha <= 0.003F || radius <= 0.01F) {
                return;
            }
            int rings = 8;
            int sides = 16;
            for (int ring = 0; ring < rings; ++ring) {
                // Latitude runs from the south pole at −π/2 to the north pole at +π/2.
                double theta0 = -Math.PI * 0.5D + Math.PI * ring / rings;
                double theta1 = -Math.PI * 0.5D + Math.PI * (ring + 1) / rings;
                for (int side = 0; side < sides; ++side) {
                    double phi0 = Math.PI * 2.0D * side / sides;
                    double phi1 = Math.PI * 2.0D * (side + 1) / sides;
                    Vector3d p1 = spherePoint(center, radius, theta0, phi0);
                    Vector3d p2 = spherePoint(center, radius, theta0, phi1);
                    Vector3d p3 = spherePoint(center, radius, theta1, phi1);
                    Vector3d p4 = spherePoint(center, radius, theta1, phi0);
                    Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4)
                            .func_186678_a(0.25D).func_178788_d(center), new Vector3d(0.0D, 1.0D, 0.0D));
                    drawQuad(stack, builder, p1, p2, p3, p4, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                }
            }
        }

        /**
         * Returns a point on a sphere, with theta as latitude (height = sin theta) and phi as
         * longitude in the XZ plane. Example: theta 0, phi 0 gives center + (radius, 0, 0).
         */
        private static Vector3d spherePoint(Vector3d center, float radius, double theta, double phi) {
            double cosTheta = Math.cos(theta);
            return center.func_72441_c(
                    Math.cos(phi) * cosTheta * radius,
                    Math.sin(theta) * radius,
                    Math.sin(phi) * cosTheta * radius);
        }

        /**
         * Fills a disk with Fresnel alpha as a fan of wedges. The render types use quad draw mode,
         * so each wedge is sent as a quad whose first vertex is repeated as the fourth, which
         * collapses it to a triangle. Start caps reverse the winding and the normal.
         */
        private static void drawDiskCapFresnel(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float distance,
                float radius,
                boolean startCap,
                int sides,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float baseAlpha,
                float edgeAlpha) {
            if (radius <= 0.001F || (baseAlpha <= 0.003F && edgeAlpha <= 0.003F)) {
                return;
            }
            Vector3d center = direction.func_186678_a(distance);
            Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            int steps = Math.max(12, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d p1 = center;
                Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
                Vector3d p3 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
                if (startCap) {
                    drawQuadFresnel(stack, builder, p1, p3, p2, p1, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
                } else {
                    drawQuadFresnel(stack, builder, p1, p2, p3, p1, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
                }
            }
        }

        /**
         * Same repeated-vertex fan as the Fresnel disk, but with one alpha for all vertices.
         * Callers pass the centre point directly instead of a distance.
         */
        private static void drawFlatDiskCap(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                Vector3d center,
                float radius,
                boolean startCap,
                int sides,
                int r,
                int g,
                int b,
                float alpha) {
            if (radius <= 0.001F || alpha <= 0.003F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
            int steps = Math.max(12, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
                Vector3d p3 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
                if (startCap) {
                    drawQuad(stack, builder, center, p3, p2, center, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                } else {
                    drawQuad(stack, builder, center, p2, p3, center, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                }
            }
        }

        /**
         * Outlines a cylinder as seen from the camera: two ribbons along the silhouette edges and
         * a ring at each end. The ring alphas are 42% and 36% of the line alpha.
         */
        private static void drawCylinderOutline(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float radius,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
                return;
            }
            // The silhouette direction is computed once at the cylinder's midpoint and used for
            // its whole length.
            Vector3d radial = silhouetteRadial(direction, cameraLocal,
                    direction.func_186678_a((startDistance + endDistance) * 0.5F));
            // Ribbon half-width is 1.8% of the radius, clamped to 0.018–0.055. Radius 2 gives
            // 0.036.
            float width = MathHelper.func_76131_a(radius * 0.018F, 0.018F, 0.055F);
            for (int side = -1; side <= 1; side += 2) {
                Vector3d offset = radial.func_186678_a(radius * side);
                drawRibbon(stack, builder,
                        direction.func_186678_a(startDistance).func_178787_e(offset),
                        direction.func_186678_a(endDistance).func_178787_e(offset),
                        cameraLocal, width, r, g, b, alpha);
            }
            drawOutlineRing(stack, builder, direction, startDistance, radius, 64, cameraLocal, r, g, b, alpha * 0.42F);
            drawOutlineRing(stack, builder, direction, endDistance, radius, 64, cameraLocal, r, g, b, alpha * 0.36F);
        }

        /**
         * Cone version of the outline: two slanted ribbons from base to tip edge at the
         * silhouette, plus a ring at the base only.
         */
        private static void drawConeOutline(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float baseRadius,
                float tipRadius,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
                return;
            }
            Vector3d radial = silhouetteRadial(direction, cameraLocal,
                    direction.func_186678_a((startDistance + endDistance) * 0.5F));
            float width = MathHelper.func_76131_a(Math.max(baseRadius, tipRadius) * 0.016F, 0.016F, 0.055F);
            for (int side = -1; side <= 1; side += 2) {
                Vector3d start = direction.func_186678_a(startDistance)
                        .func_178787_e(radial.func_186678_a(baseRadius * side));
                Vector3d end = direction.func_186678_a(endDistance)
                        .func_178787_e(radial.func_186678_a(tipRadius * side));
                drawRibbon(stack, builder, start, end, cameraLocal, width, r, g, b, alpha);
            }
            drawOutlineRing(stack, builder, direction, startDistance, baseRadius, 64, cameraLocal, r, g, b, alpha * 0.48F);
        }

        /**
         * Draws a circle as a chain of camera-facing ribbons, one per side. Half-width is 1.2% of
         * the radius, clamped to 0.012–0.040.
         */
        private static void drawOutlineRing(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float distance,
                float radius,
                int sides,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || radius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d center = direction.func_186678_a(distance);
            float width = MathHelper.func_76131_a(radius * 0.012F, 0.012F, 0.040F);
            int steps = Math.max(16, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d p1 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
                Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
                drawRibbon(stack, builder, p1, p2, cameraLocal, width, r, g, b, alpha);
            }
        }

        /**
         * Draws a thin camera-facing quad along a segment. The side vector is line × view, so the
         * quad contains the segment and is turned toward the camera at its midpoint. halfWidth is
         * the distance from the line to each long edge.
         */
        private static void drawRibbon(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d start,
                Vector3d end,
                Vector3d cameraLocal,
                float halfWidth,
                int r,
                int g,
                int b,
                float alpha) {
            Vector3d line = end.func_178788_d(start);
            // A degenerate segment would make the cross product vanish, so it is dropped here.
            if (alpha <= 0.003F || halfWidth <= 0.001F || line.func_189985_c() < 1.0E-6D) {
                return;
            }
            Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
            Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0D, 1.0D, 0.0D))
                    .func_186678_a(halfWidth);
            Vector3d normal = safeNormalize(view, new Vector3d(0.0D, 1.0D, 0.0D));
            drawQuad(stack, builder,
                    start.func_178788_d(side),
                    end.func_178788_d(side),
                    end.func_178787_e(side),
                    start.func_178787_e(side),
                    r, g, b, alpha,
                    (float) normal.field_72450_a,
                    (float) normal.field_72448_b,
                    (float) normal.field_72449_c);
        }

        /**
         * Finds the direction across the axis in which the shape's outline appears from the
         * camera. The view vector is projected onto the plane perpendicular to the axis, then
         * crossed with the axis. When the camera lies on the axis, the projection vanishes and the
         * horizontal right vector is used instead.
         */
        private static Vector3d silhouetteRadial(Vector3d direction, Vector3d cameraLocal, Vector3d center) {
            Vector3d axis = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d view = cameraLocal.func_178788_d(center);
            Vector3d projected = view.func_178788_d(axis.func_186678_a(view.func_72430_b(axis)));
            if (projected.func_189985_c() < 1.0E-6D) {
                return safeRight(axis);
            }
            return safeNormalize(axis.func_72431_c(projected), safeRight(axis));
        }

        /**
         * Draws a plain cone surface with one alpha. Each quad's normal points from the axis end
         * centre to its first base corner, so it tilts with the cone's slope.
         */
        private static void drawConeSurface(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float baseRadius,
                float tipRadius,
                int sides,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d startCenter = direction.func_186678_a(startDistance);
            Vector3d endCenter = direction.func_186678_a(endDistance);
            int steps = Math.max(8, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d startA = startCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * baseRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * baseRadius));
                Vector3d startB = startCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * baseRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * baseRadius));
                Vector3d endB = endCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * tipRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * tipRadius));
                Vector3d endA = endCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * tipRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * tipRadius));
                Vector3d normal = safeNormalize(startA.func_178788_d(endCenter), direction);
                drawQuad(stack, builder, startA, startB, endB, endA, r, g, b, alpha,
                        (float) normal.field_72450_a,
                        (float) normal.field_72448_b,
                        (float) normal.field_72449_c);
            }
        }

        /**
         * Draws a flat ring between two radii at a distance along the axis, all facing along
         * direction. It requires outerRadius greater than innerRadius and an inner radius above
         * 0.01.
         */
        private static void drawConeRing(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float distance,
                float innerRadius,
                float outerRadius,
                int sides,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || outerRadius <= innerRadius || innerRadius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d center = direction.func_186678_a(distance);
            int steps = Math.max(8, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d outerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * outerRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * outerRadius));
                Vector3d outerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * outerRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * outerRadius));
                Vector3d innerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * innerRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * innerRadius));
                Vector3d innerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * innerRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * innerRadius));
                drawQuad(stack, builder, outerA, outerB, innerB, innerA, r, g, b, alpha,
                        (float) direction.field_72450_a,
                        (float) direction.field_72448_b,
                        (float) direction.field_72449_c);
            }
        }

        /**
         * Plain cylinder surface. Each side quad gets its own strip of U from i/steps to
         * (i+1)/steps, with V running from 1 to 0 along the length, so one copy of the texture
         * wraps the whole circumference.
         */
        private static void drawCylinderSurface(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float startDistance,
                float endDistance,
                float radius,
                int sides,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d startCenter = direction.func_186678_a(startDistance);
            Vector3d endCenter = direction.func_186678_a(endDistance);
            int steps = Math.max(12, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d radialA = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
                Vector3d radialB = right.func_186678_a(Math.cos(nextAngle)).func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
                Vector3d startA = startCenter.func_178787_e(radialA.func_186678_a(radius));
                Vector3d startB = startCenter.func_178787_e(radialB.func_186678_a(radius));
                Vector3d endB = endCenter.func_178787_e(radialB.func_186678_a(radius));
                Vector3d endA = endCenter.func_178787_e(radialA.func_186678_a(radius));
                Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
                drawQuadUv(stack, builder, startA, startB, endB, endA, r, g, b, alpha,
                        (float) normal.field_72450_a,
                        (float) normal.field_72448_b,
                        (float) normal.field_72449_c,
                        (float) i / steps,
                        (float) (i + 1) / steps,
                        1.0F,
                        0.0F);
            }
        }

        /**
         * Solid disk cap using the same repeated-centre fan as drawFlatDiskCap. Start caps flip
         * both the winding and the normal.
         */
        private static void drawCylinderCap(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d direction,
                float distance,
                float radius,
                boolean startCap,
                int sides,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || radius <= 0.01F) {
                return;
            }
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
            Vector3d center = direction.func_186678_a(distance);
            Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
            int steps = Math.max(12, sides);
            for (int i = 0; i < steps; ++i) {
                double angle = Math.PI * 2.0D * i / steps;
                double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
                Vector3d outerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
                Vector3d outerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius))
                        .func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
                if (startCap) {
                    drawQuad(stack, builder, center, outerB, outerA, center, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                } else {
                    drawQuad(stack, builder, center, outerA, outerB, center, r, g, b, alpha,
                            (float) normal.field_72450_a,
                            (float) normal.field_72448_b,
                            (float) normal.field_72449_c);
                }
            }
        }

        /**
         * Draws three mutually perpendicular squares of half-size s in the XY, YZ and XZ planes of
         * the current stack, at alphas 1.0, 0.82 and 0.54. The puff looks volumetric from any
         * angle without needing the camera position.
         */
        private static void drawCrossPuff(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d center,
                float size,
                int r,
                int g,
                int b,
                float alpha) {
            if (alpha <= 0.003F || size <= 0.01F) {
                return;
            }
            double s = size;
            drawQuad(stack, builder,
                    center.func_72441_c(-s, -s, 0.0D),
                    center.func_72441_c(s, -s, 0.0D),
                    center.func_72441_c(s, s, 0.0D),
                    center.func_72441_c(-s, s, 0.0D),
                    r, g, b, alpha, 0.0F, 0.0F, 1.0F);
            drawQuad(stack, builder,
                    center.func_72441_c(0.0D, -s, -s),
                    center.func_72441_c(0.0D, -s, s),
                    center.func_72441_c(0.0D, s, s),
                    center.func_72441_c(0.0D, s, -s),
                    r, g, b, alpha * 0.82F, 1.0F, 0.0F, 0.0F);
            drawQuad(stack, builder,
                    center.func_72441_c(-s, 0.0D, -s),
                    center.func_72441_c(s, 0.0D, -s),
                    center.func_72441_c(s, 0.0D, s),
                    center.func_72441_c(-s, 0.0D, s),
                    r, g, b, alpha * 0.54F, 0.0F, 1.0F, 0.0F);
        }

        /**
         * Wrapper for a cube with equal half-extents on all axes.
         */
        private static void drawAxisCube(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                         float halfSize, int r, int g, int b, float alpha) {
            drawAxisBox(stack, builder, center, halfSize, halfSize, halfSize, r, g, b, alpha);
        }

        /**
         * The outline is drawn as twelve thin edge boxes.
         */
        private static void drawAxisCubeOutline(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                                float halfSize, int r, int g, int b, float alpha) {
            drawAxisCubeEdgeGlow(stack, builder, center, halfSize, r, g, b, alpha);
        }

        /**
         * Six cube faces around center, each with a fixed outward axis normal, using the same
         * corner orders as drawAxisBox. Alpha is evaluated per vertex by the Fresnel rule against
         * the camera vector.
         */
        private static void drawAxisCubeFresnel(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d center,
                float halfSize,
                Vector3d cameraLocal,
                int r,
                int g,
                int b,
                float baseAlpha,
                float edgeAlpha) {
            if (halfSize <= 0.01F || (baseAlpha <= 0.003F && edgeAlpha <= 0.003F)) {
                return;
            }
            double s = halfSize;
            Vector3d nnn = center.func_72441_c(-s, -s, -s);
            Vector3d nnp = center.func_72441_c(-s, -s, s);
            Vector3d npn = center.func_72441_c(-s, s, -s);
            Vector3d npp = center.func_72441_c(-s, s, s);
            Vector3d pnn = center.func_72441_c(s, -s, -s);
            Vector3d pnp = center.func_72441_c(s, -s, s);
            Vector3d ppn = center.func_72441_c(s, s, -s);
            Vector3d ppp = center.func_72441_c(s, s, s);
            drawQuadFresnel(stack, builder, nnp, pnp, ppp, npp, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(0.0D, 0.0D, 1.0D), cameraLocal);
            drawQuadFresnel(stack, builder, pnn, nnn, npn, ppn, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(0.0D, 0.0D, -1.0D), cameraLocal);
            drawQuadFresnel(stack, builder, nnn, nnp, npp, npn, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(-1.0D, 0.0D, 0.0D), cameraLocal);
            drawQuadFresnel(stack, builder, pnp, pnn, ppn, ppp, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(1.0D, 0.0D, 0.0D), cameraLocal);
            drawQuadFresnel(stack, builder, npn, npp, ppp, ppn, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(0.0D, 1.0D, 0.0D), cameraLocal);
            drawQuadFresnel(stack, builder, nnn, pnn, pnp, nnp, r, g, b, baseAlpha, edgeAlpha,
                    new Vector3d(0.0D, -1.0D, 0.0D), cameraLocal);
        }

        /**
         * Draws twelve thin boxes along the cube's edges: four running along X at the ±Y/±Z
         * corners, four along Y, and four along Z. Edge thickness is 0.6% of halfSize, clamped to
         * 0.006–0.032; halfSize 0.5 gives 0.003, which is raised to 0.006.
         */
        private static void drawAxisCubeEdgeGlow(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                                 float halfSize, int r, int g, int b, float alpha) {
            if (halfSize <= 0.01F || alpha <= 0.003F) {
                return;
            }
            float edge = MathHelper.func_76131_a(halfSize * 0.006F, 0.006F, 0.032F);
            for (int sy = -1; sy <= 1; sy += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    drawAxisBox(stack, builder,
                            center.func_72441_c(0.0D, sy * halfSize, sz * halfSize),
                            halfSize, edge, edge, r, g, b, alpha);
                }
            }
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    drawAxisBox(stack, builder,
                            center.func_72441_c(sx * halfSize, 0.0D, sz * halfSize),
                            edge, halfSize, edge, r, g, b, alpha);
                }
            }
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    drawAxisBox(stack, builder,
                            center.func_72441_c(sx * halfSize, sy * halfSize, 0.0D),
                            edge, edge, halfSize, r, g, b, alpha);
                }
            }
        }

        /**
         * Draws an axis-aligned box from three half-extents, as six quads with fixed axis normals.
         * Corner names encode the sign of x, y and z; for example, pnp is (+x, −y, +z).
         */
        private static void drawAxisBox(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                        float halfX, float halfY, float halfZ, int r, int g, int b, float alpha) {
            if (halfX <= 0.001F || halfY <= 0.001F || halfZ <= 0.001F || alpha <= 0.003F) {
                return;
            }
            double x = halfX;
            double y = halfY;
            double z = halfZ;
            Vector3d nnn = center.func_72441_c(-x, -y, -z);
            Vector3d nnp = center.func_72441_c(-x, -y, z);
            Vector3d npn = center.func_72441_c(-x, y, -z);
            Vector3d npp = center.func_72441_c(-x, y, z);
            Vector3d pnn = center.func_72441_c(x, -y, -z);
            Vector3d pnp = center.func_72441_c(x, -y, z);
            Vector3d ppn = center.func_72441_c(x, y, -z);
            Vector3d ppp = center.func_72441_c(x, y, z);
            drawQuad(stack, builder, nnp, pnp, ppp, npp, r, g, b, alpha, 0.0F, 0.0F, 1.0F);
            drawQuad(stack, builder, pnn, nnn, npn, ppn, r, g, b, alpha, 0.0F, 0.0F, -1.0F);
            drawQuad(stack, builder, nnn, nnp, npp, npn, r, g, b, alpha, -1.0F, 0.0F, 0.0F);
            drawQuad(stack, builder, pnp, pnn, ppn, ppp, r, g, b, alpha, 1.0F, 0.0F, 0.0F);
            drawQuad(stack, builder, npn, npp, ppp, ppn, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
            drawQuad(stack, builder, nnn, pnn, pnp, nnp, r, g, b, alpha, 0.0F, -1.0F, 0.0F);
        }

        /**
         * A quad covering the whole texture: U from 0 to 1, V from 1 to 0.
         */
        private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
                                     Vector3d p3, Vector3d p4, int r, int g, int b, float alpha,
                                     float normalX, float normalY, float normalZ) {
            drawQuadUv(stack, builder, p1, p2, p3, p4, r, g, b, alpha,
                    normalX, normalY, normalZ, 0.0F, 1.0F, 1.0F, 0.0F);
        }

        /**
         * A quad with fixed corner UVs, where each vertex gets its own Fresnel alpha from its
         * position relative to the camera. Across a large face, the rim fades in smoothly rather
         * than stepping per face.
         */
        private static void drawQuadFresnel(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d p1,
                Vector3d p2,
                Vector3d p3,
                Vector3d p4,
                int r,
                int g,
                int b,
                float baseAlpha,
                float edgeAlpha,
                Vector3d normalVector,
                Vector3d cameraLocal) {
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            Vector3d normalDirection = safeNormalize(normalVector, new Vector3d(0.0D, 1.0D, 0.0D));
            float nx = (float) normalDirection.field_72450_a;
            float ny = (float) normalDirection.field_72448_b;
            float nz = (float) normalDirection.field_72449_c;
            vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b,
                    fresnelAlpha(p1, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
            vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b,
                    fresnelAlpha(p2, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
            vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b,
                    fresnelAlpha(p3, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
            vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b,
                    fresnelAlpha(p4, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
        }

        /**
         * Corners map to UVs in order: p1 (u0, v0), p2 (u1, v0), p3 (u1, v1), p4 (u0, v1). Callers
         * must list the corners around the quad in this order.
         */
        private static void drawQuadUv(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
                                       Vector3d p3, Vector3d p4, int r, int g, int b, float alpha,
                                       float normalX, float normalY, float normalZ,
                                       float u0, float u1, float v0, float v1) {
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            vertex(builder, matrix, normal, p1, u0, v0, r, g, b, alpha, normalX, normalY, normalZ);
            vertex(builder, matrix, normal, p2, u1, v0, r, g, b, alpha, normalX, normalY, normalZ);
            vertex(builder, matrix, normal, p3, u1, v1, r, g, b, alpha, normalX, normalY, normalZ);
            vertex(builder, matrix, normal, p4, u0, v1, r, g, b, alpha, normalX, normalY, normalZ);
        }

        /**
         * Writes one vertex. The position is transformed by the pose matrix and the normal by the
         * normal matrix, with no overlay and full-bright light on every vertex. The call order
         * (position, colour, texture, overlay, light, normal) follows the element order of the
         * vertex format chosen in KgRenderTypes.
         */
        private static void vertex(
                IVertexBuilder builder,
                Matrix4f matrix,
                Matrix3f normal,
                Vector3d point,
                float u,
                float v,
                int r,
                int g,
                int b,
                float alpha,
                float normalX,
                float normalY,
                float normalZ) {
            // Alpha is scaled to 0–255 and clamped, so an overshooting value such as 1.2 (306)
            // becomes 255, and a negative value becomes 0.
            builder.func_227888_a_(matrix,
                            (float) point.field_72450_a,
                            (float) point.field_72448_b,
                            (float) point.field_72449_c)
                    .func_225586_a_(r, g, b, MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255))
                    .func_225583_a_(u, v)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_LIGHT)
                    .func_227887_a_(normal, normalX, normalY, normalZ)
                    .func_181675_d();
        }

        /**
         * Computes Fresnel-style alpha. facing is |normal · view|, and the rim term (1 −
         * facing)^2.35 adds edgeAlpha at grazing angles. Example: facing 0.5 gives a rim term of
         * about 0.196. Taking the absolute value treats back faces like front faces. The result is
         * clamped to 0–1.
         */
        private static float fresnelAlpha(
                Vector3d point,
                Vector3d normal,
                Vector3d cameraLocal,
                float baseAlpha,
                float edgeAlpha) {
            Vector3d view = safeNormalize(cameraLocal.func_178788_d(point), normal);
            float facing = MathHelper.func_76131_a((float) Math.abs(normal.func_72430_b(view)), 0.0F, 1.0F);
            float edge = (float) Math.pow(1.0F - facing, 2.35D);
            return MathHelper.func_76131_a(baseAlpha + edgeAlpha * edge, 0.0F, 1.0F);
        }

        /**
         * Returns the camera's projected view position minus the entity position, which is the
         * camera vector relative to the entity.
         */
        private static Vector3d getCameraLocal(Entity entity) {
            Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
            return camera.func_178788_d(entity.func_213303_ch());
        }

        /**
         * Returns the horizontal perpendicular (−z, 0, x), normalised. Direction (1, 0, 0) gives
         * (0, 0, 1). A vertical direction has no horizontal perpendicular, so +X is used instead.
         */
        private static Vector3d safeRight(Vector3d direction) {
            Vector3d right = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
            if (right.func_189985_c() < 1.0E-6D) {
                right = new Vector3d(1.0D, 0.0D, 0.0D);
            }
            return right.func_72432_b();
        }

        /**
         * Null or near-zero vectors are replaced by the normalised fallback, or by +Z if the
         * fallback is also unusable. This lets every frame calculation above proceed without
         * division by zero.
         */
        private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
            if (vector == null || vector.func_189985_c() < 1.0E-6D) {
                return fallback == null || fallback.func_189985_c() < 1.0E-6D
                        ? new Vector3d(0.0D, 0.0D, 1.0D)
                        : fallback.func_72432_b();
            }
            return vector.func_72432_b();
        }

        /**
         * Returns a sine-based hash in [0, 1). It is deterministic for a given seed, index and
         * salt, so the same particle gets the same value every frame, and different salts give
         * unrelated-looking values for one particle.
         */
        private static double random01(int seed, int index, double salt) {
            double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
            return value - Math.floor(value);
        }

        /**
         * Computes the cubic 3p² − 2p³: 0.25 gives 0.15625 and 0.5 gives 0.5. It does not clamp
         * its input, so values outside 0–1 overshoot; for example, 1.2 gives 0.864.
         */
        private static float smoothstep(float progress) {
            return progress * progress * (3.0F - 2.0F * progress);
        }

        /**
         * Shapes the core's radius along its length as sin(π × t) raised to 0.42. The power
         * flattens the middle and steepens the ends. Example: t = 1/12 gives about 0.57 instead of
         * the plain sine's 0.26.
         */
        private static float taperedCoreProfile(float progress) {
            float shaped = MathHelper.func_76131_a((float) Math.sin(Math.PI * MathHelper.func_76131_a(progress, 0.0F, 1.0F)), 0.0F, 1.0F);
            return (float) Math.pow(shaped, 0.42D);
        }
    }

    /**
     * Only steam plumes, mist channels and dust beams supply an owner here. For mist clouds and
     * dust cubes, owner stays null, so this returns false and they are never hidden by
     * concealment.
     */
    private static boolean isConcealedOwnerAttachedVisual(Entity entity) {
        LivingEntity owner = null;
        if (entity instanceof KekkeiJutsuEntities.SteamPlumeEntity) {
            owner = ((KekkeiJutsuEntities.SteamPlumeEntity) entity).getRenderOwner();
        } else if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
            owner = ((KekkeiJutsuEntities.MistChannelEntity) entity).getRenderOwner();
        } else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
            owner = ((KekkeiJutsuEntities.DustBeamEntity) entity).getRenderOwner();
        }
        return owner instanceof PlayerEntity
                && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner);
    }

    /**
     * Extends RenderType only to reach its protected factory method and shared state constants;
     * the factories below return render types built from them.
     */
    private static class KgRenderTypes extends RenderType {

        /**
         * Additive blending: source colour scaled by its alpha is added to what is already drawn,
         * so overlapping cores brighten. The clear action restores blending to disabled with the
         * default function.
         */
        private static final TransparencyState ADDITIVE_TRANSPARENCY = new TransparencyState(
                "iceeramen_kg_additive_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Standard alpha blending for colour, with a separate rule for the alpha channel (ONE,
         * ONE_MINUS_SRC_ALPHA). The clear action matches the additive one.
         */
        private static final TransparencyState TRANSLUCENT_TRANSPARENCY = new TransparencyState(
                "iceeramen_kg_translucent_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private KgRenderTypes(
                String name,
                VertexFormat format,
                int drawMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Overload for the common case: culling flag false.
         */
        private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            return additive(name, texture, sorting, false);
        }

        private static RenderType additive(String name, ResourceLocation texture, boolean sorting, boolean cull) {
            // Mode 7 is quad drawing, which is why every shape above emits four vertices per face.
            // The boolean selects between two cull states, and the sorting flag is passed through
            // as the needs-sorting argument.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false))
                    .func_228726_a_(ADDITIVE_TRANSPARENCY)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228714_a_(cull ? field_228534_z_ : field_228491_A_)
                    .func_228719_a_(field_228529_u_)
                    .func_228722_a_(field_228531_w_)
                    .func_228727_a_(field_228496_F_)
                    .func_228728_a_(true));
        }

        /**
         * Uses a built-in transparency state instead of either blend state declared here, with
         * sorting off and a different write-mask state from the blended types.
         */
        private static RenderType opaque(String name, ResourceLocation texture) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
                    RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false))
                    .func_228726_a_(field_228510_b_)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228714_a_(field_228491_A_)
                    .func_228719_a_(field_228529_u_)
                    .func_228722_a_(field_228531_w_)
                    .func_228727_a_(field_228495_E_)
                    .func_228728_a_(true));
        }

        /**
         * The target state binds the bloom mask framebuffer when this type is set up and restores
         * the main framebuffer when it is cleared. Geometry drawn through it therefore lands in
         * the mask, not on screen. It also sets a depth-test state that the other types leave at
         * default.
         */
        private static RenderType bloomMask(String name, ResourceLocation texture) {
            RenderState.TargetState target = new RenderState.TargetState(
                    "iceeramen_golden_wheel_bloom_target",
                    GoldenWheelBloomClient::bindMaskFramebuffer,
                    GoldenWheelBloomClient::restoreMainFramebuffer);
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
                    RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false))
                    .func_228726_a_(field_228510_b_)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228715_a_(field_228494_D_)
                    .func_228714_a_(field_228491_A_)
                    .func_228719_a_(field_228529_u_)
                    .func_228722_a_(field_228531_w_)
                    .func_228721_a_(target)
                    .func_228727_a_(field_228495_E_)
                    .func_228728_a_(true));
        }

        /**
         * Overload for the common case: culling flag false.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            return translucent(name, texture, sorting, false);
        }

        /**
         * Same state layout as the additive type, except for the translucent blend state.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting, boolean cull) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false))
                    .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228714_a_(cull ? field_228534_z_ : field_228491_A_)
                    .func_228719_a_(field_228529_u_)
                    .func_228722_a_(field_228531_w_)
                    .func_228727_a_(field_228496_F_)
                    .func_228728_a_(true));
        }
    }
}
