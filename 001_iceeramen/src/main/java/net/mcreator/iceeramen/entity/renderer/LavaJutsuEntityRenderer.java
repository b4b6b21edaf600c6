/*
 * Client-side drawing for lava-themed jutsu entities, built entirely from procedural geometry
 * rather than models. A nested handler binds five entity types to renderers. Four of those
 * renderers draw their entity from its age, seed and state, and the fifth adds nothing of its own.
 * Effects are assembled from camera-facing quads, ribbons turned toward the camera, precomputed
 * unit-sphere shockwave meshes and deformed ellipsoid lumps, all sent through render types built
 * by the nested render-type class. Per-piece variation comes from a deterministic hash of seed,
 * index and salt, so only age animates an effect, and the camera's distance picks a
 * level-of-detail stride and mesh. Most vertices are written at the fixed FULL_LIGHT value; the
 * quicklime projectile's lump, residue and dust vertices take the world light passed into its
 * renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities.QuicklimeProjectileEntity;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities.QuicklimeSplatEntity;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities.ScorchingStreamRockEntity;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities.ScorchingStreamRockImpactEntity;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Static holder only: the private constructor blocks instances, and every renderer, helper and
 * render type lives inside as a nested class or static member, all limited to the client side.
 */
@OnlyIn(Dist.CLIENT)
public final class LavaJutsuEntityRenderer {
    /**
     * Packed light value written into every vertex from the vertex overloads, and also handed to
     * super by the rock, impact and splat renderers in place of the packedLight they receive, so
     * these effects ignore world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    /**
     * Texture for the rock body; ROCK_RENDER and ROCK_EMISSIVE_RENDER both bind it, so the glowing
     * layer shares the body's shape.
     */
    private static final ResourceLocation ROCK = new ResourceLocation("iceeramen", "textures/effects/lava/scorching_stream_rock_body.png");
    private static final ResourceLocation LAVA_GLOW = new ResourceLocation("iceeramen", "textures/effects/lava/lava_radial_glow.png");
    private static final ResourceLocation SMEAR = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_smear.png");
    private static final ResourceLocation STEAM = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_steam_puff.png");
    /**
     * Shared by the quicklime dust render type and the splat render type, and returned as the
     * texture by both quicklime renderers.
     */
    private static final ResourceLocation QUICKLIME_SPLAT = new ResourceLocation("iceeramen", "textures/effects/lava/quicklime/quicklime_congealing_splat.png");
    private static final ResourceLocation QUICKLIME_MATTER = new ResourceLocation("iceeramen", "textures/effects/lava/quicklime/quicklime_matter.png");
    /**
     * Inputs to quicklimeSplatFlow: speed scales how fast ripples move with age, frequency sets
     * how many ripple cycles fit per block of distance from the splat centre, and strength is the
     * largest UV shift in texture units.
     */
    private static final float QUICKLIME_SPLAT_FLOW_SPEED = 0.396F;
    private static final float QUICKLIME_SPLAT_FLOW_FREQUENCY = 0.756F;
    private static final float QUICKLIME_SPLAT_FLOW_STRENGTH = 0.02484F;

    /**
     * Each render type is built once and bound to one texture and one blend mode; callers pick the
     * look by choosing which buffer to request, not by switching state themselves.
     */
    private static final RenderType ROCK_RENDER = LavaRenderTypes.translucent(
            "iceeramen_lava_scorching_stream_rock_body", ROCK, true);
    private static final RenderType ROCK_EMISSIVE_RENDER = LavaRenderTypes.additive(
            "iceeramen_lava_scorching_stream_rock_body_emissive", ROCK, true);
    private static final RenderType LAVA_GLOW_RENDER = LavaRenderTypes.additive(
            "iceeramen_lava_radial_glow_texture", LAVA_GLOW, true);
    private static final RenderType SMEAR_RENDER = LavaRenderTypes.additive(
            "iceeramen_lava_smear", SMEAR, true);
    private static final RenderType STEAM_RENDER = LavaRenderTypes.translucent(
            "iceeramen_lava_steam", STEAM, true);
    private static final RenderType SHOCKWAVE_RENDER = LavaRenderTypes.translucentNoTexture(
            "iceeramen_lava_shockwave", true);
    /**
     * The only render type built with sorting set to false; it carries the quicklime lumps drawn
     * at full alpha.
     */
    private static final RenderType QUICKLIME_MATTER_RENDER = LavaRenderTypes.solid(
            "iceeramen_lava_quicklime_matter", QUICKLIME_MATTER, false);
    private static final RenderType QUICKLIME_DUST_RENDER = LavaRenderTypes.translucentLit(
            "iceeramen_lava_quicklime_dust", QUICKLIME_SPLAT, true);
    private static final RenderType QUICKLIME_SPLAT_RENDER = LavaRenderTypes.translucent(
            "iceeramen_lava_quicklime_splat", QUICKLIME_SPLAT, true);

    /**
     * The full-detail shockwave mesh has 14 × 56 = 784 cells; the half mesh has 8 × 32 = 256 and
     * the quarter mesh 5 × 20 = 100. shockwaveMesh picks one by visualStride, so a far shockwave
     * writes about an eighth as many quads.
     */
    private static final int SHOCKWAVE_FULL_LATITUDES = 14;
    private static final int SHOCKWAVE_FULL_LONGITUDES = 56;
    /**
     * Meshes are built once at class load on a unit sphere and scaled per frame in
     * drawShockwaveShell, so no trigonometry runs for the shell while drawing.
     */
    private static final ShockwaveMesh SHOCKWAVE_FULL_MESH = ShockwaveMesh.create(SHOCKWAVE_FULL_LATITUDES, SHOCKWAVE_FULL_LONGITUDES);
    private static final ShockwaveMesh SHOCKWAVE_HALF_MESH = ShockwaveMesh.create(8, 32);
    private static final ShockwaveMesh SHOCKWAVE_QUARTER_MESH = ShockwaveMesh.create(5, 20);

    private LavaJutsuEntityRenderer() {}

    /**
     * Must be registered on the event bus so that its method runs when the model registry event
     * fires; until then none of these entity types has a renderer.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The channel entity gets a renderer that adds no geometry of its own; the other four
            // types each map to a renderer below that reads that entity class's accessors.
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL,
                    manager -> new NoopRender<>(manager));
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK,
                    ScorchingStreamRockRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK_IMPACT,
                    ScorchingStreamRockImpactRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.QUICKLIME_PROJECTILE,
                    QuicklimeProjectileRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.QUICKLIME_SPLAT,
                    QuicklimeSplatRender::new);
        }
    }

    /**
     * Draws nothing beyond what the base EntityRenderer does; the texture it reports is never
     * bound by this class.
     */
    @OnlyIn(Dist.CLIENT)
    private static class NoopRender<T extends Entity> extends EntityRenderer<T> {
        private NoopRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public ResourceLocation func_110775_a(T entity) {
            return ROCK;
        }
    }

    /**
     * Draws the flying or grounded rock as stacked camera-facing quads: two additive glow halos,
     * an additive emissive layer and the translucent rock body, plus a trail and embers while
     * airborne.
     */
    @OnlyIn(Dist.CLIENT)
    public static class ScorchingStreamRockRender extends EntityRenderer<ScorchingStreamRockEntity> {
        public ScorchingStreamRockRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(ScorchingStreamRockEntity entity, float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int packedLight) {
            // field_70173_aa plus partialTicks gives a smoothly advancing age; every spin, pulse
            // and wobble term in this method is a function of it.
            float age = entity.field_70173_aa + partialTicks;
            // Base size; visual scale 1 gives a radius of 0.74 blocks, and every other size here
            // is a multiple of this radius.
            float radius = 0.74F * entity.getVisualScale();
            // Pulse stays between 0.88 and 1.0; (seed & 15) shifts the sine phase by 0 to 15
            // radians so rocks that spawn together do not pulse in step.
            float pulse = 0.94F + 0.06F * MathHelper.func_76126_a((age * 0.44F) + (entity.getVisualSeed() & 15));

            // Uses the entity vector from func_213322_ci and falls back to getJutsuDirection when
            // that vector is near zero, so a stalled rock still trails in its jutsu direction.
            Vector3d direction = safeNormalize(entity.func_213322_ci(), entity.getJutsuDirection());
            Vector3d visualPosition = entity.getClientVisualPosition(partialTicks);
            // Camera position relative to the rock's visual position, not its entity position;
            // ribbons use it to turn their broad face toward the viewer.
            Vector3d cameraLocal = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(visualPosition);

            // The render offset is applied inside a push that is closed before super is called, so
            // only this method's quads are shifted by it.
            Vector3d renderOffset = entity.getClientVisualRenderOffset(partialTicks);
            stack.func_227860_a_();
            stack.func_227861_a_(renderOffset.field_72450_a, renderOffset.field_72448_b, renderOffset.field_72449_c);

            // A grounded rock shows only halos and body; trail and embers are skipped entirely,
            // not faded.
            if (!entity.isGrounded()) {
                renderTrail(stack, buffer.getBuffer(SMEAR_RENDER), direction, cameraLocal, radius, entity.getTrailScale(), age, entity.getGlowStrength());
                renderEmbers(stack, buffer, direction, radius, age, entity.getVisualSeed(), entity.getTrailScale());
            }

            // Outer halo drawn first, about 1.78 radii wide, spinning backwards at 5 degrees per
            // tick; its alpha runs from clampAlpha(58 × 0.88) = 51 to 58 with the pulse.
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * 1.78F * entity.getGlowStrength(), radius * 1.78F * entity.getGlowStrength(),
                    -age * 5.0F, 255, 46, 6, clampAlpha(58.0F * pulse));
            // Inner halo about 1.08 radii, spinning forward at 9 degrees per tick and brighter, 97
            // to 110 alpha with the pulse, so the two layers shimmer against each other.
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * 1.08F * entity.getGlowStrength(), radius * 1.08F * entity.getGlowStrength(),
                    age * 9.0F, 255, 116, 22, clampAlpha(110.0F * pulse));
            // Emissive layer at 96% of radius uses the same spin angle as the body quad below, so
            // the additive glow stays aligned with the body texture.
            drawCameraQuad(stack, buffer.getBuffer(ROCK_EMISSIVE_RENDER), Vector3d.field_186680_a, radius * 0.96F, radius * 0.96F,
                    age * entity.getSpinSpeed() * entity.getSpinDirection(), 255, 128, 34, 72);
            // Body quad at full radius with a warm white tint and full alpha; spin speed and spin
            // direction come from the entity, so the sign of spin direction reverses rotation.
            drawCameraQuad(stack, buffer.getBuffer(ROCK_RENDER), Vector3d.field_186680_a, radius, radius,
                    age * entity.getSpinSpeed() * entity.getSpinDirection(), 255, 248, 220, 255);
            stack.func_227865_b_();

            // Passes FULL_LIGHT instead of the received packedLight to super.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(ScorchingStreamRockEntity entity) {
            return ROCK;
        }
    }

    /**
     * Hands the impact's radius, eased progress, age, seed and eruption flag to
     * renderScorchingStreamRockImpact, which is public so the same burst can be drawn without this
     * renderer.
     */
    @OnlyIn(Dist.CLIENT)
    public static class ScorchingStreamRockImpactRender extends EntityRenderer<ScorchingStreamRockImpactEntity> {
        public ScorchingStreamRockImpactRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(ScorchingStreamRockImpactEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            renderScorchingStreamRockImpact(entity.getRadius(), entity.getProgress(partialTicks), entity.field_70173_aa + partialTicks,
                    entity.getVisualSeed(), entity.isGroundEruption(), getCameraLocal(entity), stack, buffer);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(ScorchingStreamRockImpactEntity entity) {
            return STEAM;
        }
    }

    /**
     * Draws a quicklime projectile as a lit cluster of lumpy solid chunks with residue streaks and
     * dust behind it.
     */
    @OnlyIn(Dist.CLIENT)
    public static class QuicklimeProjectileRender extends EntityRenderer<QuicklimeProjectileEntity> {
        public QuicklimeProjectileRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(QuicklimeProjectileEntity entity, float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int packedLight) {
            float age = entity.field_70173_aa + partialTicks;
            // (seed & 31) × 0.11 gives a phase offset between 0 and 3.41 radians for the breathing
            // radius below.
            float seedPhase = (entity.getVisualSeed() & 31) * 0.11F;
            // Radius breathes between 1.328 and 1.432 blocks with a period of roughly 39 ticks (2π
            // / 0.16).
            float baseRadius = 1.38F + 0.052F * MathHelper.func_76126_a(age * 0.16F + seedPhase);
            // Direction preference: jutsu direction, then the func_213322_ci vector, then +Z;
            // safeNormalize tries each in turn when the earlier one is near zero.
            Vector3d direction = safeNormalize(entity.getJutsuDirection(), safeNormalize(entity.func_213322_ci(), new Vector3d(0.0, 0.0, 1.0)));
            Vector3d cameraLocal = getCameraLocal(entity);

            renderQuicklimeMatterProjectile(stack, buffer, direction, cameraLocal, baseRadius, age, entity.getVisualSeed(), packedLight);

            // Unlike the other renderers, the received packedLight goes both into the geometry and
            // to super, so the quicklime matter is shaded by world light.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(QuicklimeProjectileEntity entity) {
            return QUICKLIME_SPLAT;
        }
    }

    /**
     * Draws a fading splat onto the faces of nearby blocks; fade progress from the entity drives
     * its alpha.
     */
    @OnlyIn(Dist.CLIENT)
    public static class QuicklimeSplatRender extends EntityRenderer<QuicklimeSplatEntity> {
        public QuicklimeSplatRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(QuicklimeSplatEntity entity, float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int packedLight) {
            renderQuicklimeSplat(entity, entity.getFadeProgress(partialTicks), entity.field_70173_aa + partialTicks,
                    stack, buffer);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(QuicklimeSplatEntity entity) {
            return QUICKLIME_SPLAT;
        }
    }

    /**
     * Builds an orthonormal frame around the travel direction, then draws one main lump, five
     * trailing chunks, four residue streaks and eight dust puffs in it. Lumps go to the solid
     * matter buffer and the rest to the dust buffer, so both buffers receive vertices each frame.
     */
    private static void renderQuicklimeMatterProjectile(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction,
            Vector3d cameraLocal, float radius, float age, int seed, int packedLight) {
        // Example frame: forward (0,0,1) gives right (-1,0,0) from safeRight and up (0,1,0); up
        // falls back to +Y only if right and forward yield a near-zero vector.
        Vector3d forward = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
        Vector3d right = safeRight(forward);
        Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0, 1.0, 0.0));

        // The main lump drifts by at most 3.5% of radius sideways and 2.6% vertically; different
        // frequencies and masks (& 31, & 17) keep the two motions out of step.
        double sideWobble = MathHelper.func_76126_a(age * 0.13F + (seed & 31)) * radius * 0.035;
        double liftWobble = MathHelper.func_76134_b(age * 0.11F + (seed & 17)) * radius * 0.026;
        Vector3d center = right.func_186678_a(sideWobble).func_178787_e(up.func_186678_a(liftWobble));

        IVertexBuilder matter = buffer.getBuffer(QUICKLIME_MATTER_RENDER);
        // Main lump is stretched along travel (0.92 forward) and flattened sideways and vertically
        // (0.66, 0.58); salt 0 separates its ridge and shade pattern from the chunks.
        renderQuicklimeLump(stack, matter, center, forward, right, up, radius, 0.92, 0.66, 0.58, age, seed, packedLight, 0);

        // Chunks sit 0.42 to 1.14 radii behind the main lump, within ±0.33 radii sideways and from
        // -0.176 to +0.244 radii vertically, each coordinate from its own hash salt.
        for (int i = 0; i < 5; i++) {
            double back = radius * (0.42 + random01(seed, i, 181.0) * 0.72);
            double side = (random01(seed, i, 183.0) - 0.5) * radius * 0.66;
            double lift = (random01(seed, i, 185.0) - 0.42) * radius * 0.42;
            // Chunk radius is 13.5% to 29% of the main radius, so a 1.38-block projectile has
            // chunks about 0.19 to 0.40 blocks across.
            float chunkRadius = radius * (0.135F + (float) random01(seed, i, 187.0) * 0.155F);
            Vector3d chunkCenter = center
                    .func_178788_d(forward.func_186678_a(back))
                    .func_178787_e(right.func_186678_a(side))
                    .func_178787_e(up.func_186678_a(lift));
            // Per-chunk age scaling (0.82 + 0.04 i), shifted seed (seed + 29 i) and salt (7 + i)
            // give each chunk its own tumble rate and surface pattern.
            renderQuicklimeLump(stack, matter, chunkCenter, forward, right, up,
                    chunkRadius, 0.88, 0.72, 0.64, age * (0.82F + i * 0.04F),
                    seed + i * 29, packedLight, 7 + i);
        }

        // Residue streaks and dust puffs share the lit translucent dust buffer, so both are drawn
        // with the QUICKLIME_SPLAT texture.
        IVertexBuilder residue = buffer.getBuffer(QUICKLIME_DUST_RENDER);
        renderQuicklimeResidueDrag(stack, residue, forward, right, up, cameraLocal, radius, age, seed, packedLight);
        renderQuicklimeDustPuffs(stack, residue, forward, right, up, radius, age, seed, packedLight);
    }

    /**
     * Tessellates a deformed ellipsoid as 8 latitude rings by 14 longitude segments, 112 quads per
     * lump, so one projectile writes 672 lump quads. Each quad's corners come from
     * quicklimeLumpPoint and its colour from quicklimeMatterShade.
     */
    private static void renderQuicklimeLump(MatrixStack stack, IVertexBuilder builder, Vector3d center,
            Vector3d forward, Vector3d right, Vector3d up, float radius, double forwardScale, double sideScale,
            double verticalScale, float age, int seed, int packedLight, int salt) {
        int rings = 8;
        int segments = 14;
        // Tumble turns the lump around its up axis: speed 0.075 plus 0.006 × (salt & 3) radians
        // per tick, reversed for odd seeds, starting offset by 0.41 radians per salt step.
        double tumble = age * (0.075 + ((salt & 3) * 0.006)) * ((seed & 1) == 0 ? 1.0 : -1.0) + salt * 0.41;

        for (int ring = 0; ring < rings; ring++) {
            // Latitude runs from -π/2 at the bottom pole to +π/2 at the top, so ring 0 starts at
            // the lower pole and ring 7 ends at the upper one.
            double theta0 = -Math.PI * 0.5 + Math.PI * ring / rings;
            double theta1 = -Math.PI * 0.5 + Math.PI * (ring + 1) / rings;
            // V follows latitude and U follows segment index, so the texture wraps once around the
            // lump regardless of tumble.
            float v0 = (float) ring / rings;
            float v1 = (float) (ring + 1) / rings;

            for (int segment = 0; segment < segments; segment++) {
                // Tumble is added to longitude only, so the lump spins about up while its poles
                // stay fixed.
                double phi0 = Math.PI * 2.0 * segment / segments + tumble;
                double phi1 = Math.PI * 2.0 * (segment + 1) / segments + tumble;
                float u0 = (float) segment / segments;
                float u1 = (float) (segment + 1) / segments;

                Vector3d p00 = quicklimeLumpPoint(center, forward, right, up, radius,
                        forwardScale, sideScale, verticalScale, theta0, phi0, age, seed, salt);
                Vector3d p01 = quicklimeLumpPoint(center, forward, right, up, radius,
                        forwardScale, sideScale, verticalScale, theta0, phi1, age, seed, salt);
                Vector3d p11 = quicklimeLumpPoint(center, forward, right, up, radius,
                        forwardScale, sideScale, verticalScale, theta1, phi1, age, seed, salt);
                Vector3d p10 = quicklimeLumpPoint(center, forward, right, up, radius,
                        forwardScale, sideScale, verticalScale, theta1, phi0, age, seed, salt);
                // Face normal approximated as the direction from the lump centre to the average of
                // the four corners, falling back to up; this matches the surface while the lump
                // stays roughly round around its centre.
                Vector3d normal = safeNormalize(p00.func_178787_e(p01).func_178787_e(p11).func_178787_e(p10)
                        .func_186678_a(0.25).func_178788_d(center), up);
                // Shade depends on ring and segment, not on the tumbled angle, so each face keeps
                // its colour as the lump turns.
                int shade = quicklimeMatterShade(seed, salt, ring, segment, normal, forward);

                // Red is lifted by 9, green by 8 and blue lowered by 3 from the shade, then each
                // clamped to 0..255, for a slightly warm off-white; alpha stays 255.
                drawWorldQuadUvLight(stack, builder, p00, p01, p11, p10,
                        u0, v1, u1, v1, u1, v0, u0, v0,
                        MathHelper.func_76125_a(shade + 9, 0, 255),
                        MathHelper.func_76125_a(shade + 8, 0, 255),
                        MathHelper.func_76125_a(shade - 3, 0, 255),
                        255, normal, packedLight);
            }
        }
    }

    /**
     * Maps latitude theta and longitude phi to a point on an ellipsoid in the forward/right/up
     * frame, with a ridge factor that bumps the surface. At theta = ±π/2 the cosine is zero, so
     * all points of a pole ring collapse onto the up axis.
     */
    private static Vector3d quicklimeLumpPoint(Vector3d center, Vector3d forward, Vector3d right, Vector3d up,
            float radius, double forwardScale, double sideScale, double verticalScale, double theta,
            double phi, float age, int seed, int salt) {
        double cosTheta = Math.cos(theta);
        double forwardAmount = Math.cos(phi) * cosTheta;
        double sideAmount = Math.sin(phi) * cosTheta;
        double upAmount = Math.sin(theta);
        // Three sine layers sum to a factor between 0.783 and 1.217; only the first includes age,
        // so the coarse ridges crawl slowly while the finer ones stay fixed to the surface.
        double ridges = 1.0
                + 0.105 * Math.sin(phi * 3.0 + theta * 4.0 + seed * 0.091 + salt * 0.37 + age * 0.065)
                + 0.070 * Math.sin(phi * 6.0 - theta * 2.3 + seed * 0.173 + salt * 0.61)
                + 0.042 * Math.sin((forwardAmount - sideAmount + upAmount) * 8.0 + seed * 0.047);

        // The same ridge factor scales all three axes, so bumps move points along their ray from
        // the centre instead of distorting the ellipsoid's proportions.
        return center
                .func_178787_e(forward.func_186678_a(forwardAmount * radius * forwardScale * ridges))
                .func_178787_e(right.func_186678_a(sideAmount * radius * sideScale * ridges))
                .func_178787_e(up.func_186678_a(upAmount * radius * verticalScale * ridges));
    }

    /**
     * Gives each lump face a grey value between 174 and 240 from a grain hash, a crease hash and a
     * simple light term.
     */
    private static int quicklimeMatterShade(int seed, int salt, int ring, int segment, Vector3d normal, Vector3d forward) {
        double grain = random01(seed + salt * 31, ring * 19 + segment * 23, 191.0);
        // The crease hash exceeds 0.74 on roughly a quarter of faces, which are darkened by 22 to
        // form scattered dark cracks.
        double crease = random01(seed + salt * 37, ring * 31 + segment * 13, 193.0) > 0.74 ? -22.0 : 0.0;
        // Light runs from 0.64 upward, adding up to 0.18 for upward-facing normals and up to 0.08
        // for faces pointing backwards against travel.
        double light = 0.64
                + Math.max(0.0, normal.field_72448_b) * 0.18
                + Math.max(0.0, normal.func_72430_b(forward.func_186678_a(-1.0))) * 0.08;
        // Example: grain 0.5, light 0.8 and no crease give round(198 + 15.5 + 17.6) = 231; a
        // creased face with low grain and light can fall below 174 and is clamped up to it.
        return MathHelper.func_76125_a((int) Math.round(198.0 + grain * 31.0 + light * 22.0 + crease), 174, 240);
    }

    /**
     * Draws four lit ribbons dragging behind the projectile, each starting 0.34 to 0.58 radii back
     * and ending 0.82 to 1.40 radii back.
     */
    private static void renderQuicklimeResidueDrag(MatrixStack stack, IVertexBuilder builder, Vector3d forward,
            Vector3d right, Vector3d up, Vector3d cameraLocal, float radius, float age, int seed, int packedLight) {
        Vector3d back = forward.func_186678_a(-1.0);
        for (int i = 0; i < 4; i++) {
            double side = (random01(seed, i, 199.0) - 0.5) * radius * 0.60;
            double lift = (random01(seed, i, 201.0) - 0.5) * radius * 0.34;
            Vector3d offset = right.func_186678_a(side).func_178787_e(up.func_186678_a(lift));
            // The end keeps only 34% of the start's side and lift offset and sinks 0.04 radii, so
            // streaks converge and droop toward their tails.
            Vector3d start = back.func_186678_a(radius * (0.34 + random01(seed, i, 203.0) * 0.24))
                    .func_178787_e(offset);
            Vector3d end = back.func_186678_a(radius * (0.82 + random01(seed, i, 205.0) * 0.58))
                    .func_178787_e(offset.func_186678_a(0.34))
                    .func_178787_e(up.func_186678_a(-radius * 0.04));
            // Widths taper from 5.5–11% of radius at the start to 1.8–3.8% at the end; both stay
            // above the 0.001 cut-off in drawTaperedRibbonLight for any radius above about 0.06
            // blocks.
            float startWidth = radius * (0.055F + (float) random01(seed, i, 207.0) * 0.055F);
            float endWidth = radius * (0.018F + (float) random01(seed, i, 209.0) * 0.020F);
            drawTaperedRibbonLight(stack, builder, start, end, cameraLocal, startWidth, endWidth,
                    207, 209, 199, clampAlpha(78.0F + (float) random01(seed, i, 211.0) * 32.0F), packedLight);
        }
    }

    /**
     * Scatters eight small lit camera-facing puffs in a loose cone behind the projectile.
     */
    private static void renderQuicklimeDustPuffs(MatrixStack stack, IVertexBuilder builder, Vector3d forward,
            Vector3d right, Vector3d up, float radius, float age, int seed, int packedLight) {
        Vector3d back = forward.func_186678_a(-1.0);
        for (int i = 0; i < 8; i++) {
            // Puffs lie 0.48 to 1.63 radii behind the centre, on a ring around the backward axis
            // of 0.12 to 0.60 radii.
            double drift = radius * (0.48 + random01(seed, i, 223.0) * 1.15);
            double angle = random01(seed, i, 227.0) * Math.PI * 2.0;
            double spread = radius * (0.12 + random01(seed, i, 229.0) * 0.48);
            // The vertical part of the ring is squashed to 72% and jittered by up to ±0.09 radii,
            // so the cloud spreads wider than it is tall.
            Vector3d pos = back.func_186678_a(drift)
                    .func_178787_e(right.func_186678_a(Math.cos(angle) * spread))
                    .func_178787_e(up.func_186678_a(Math.sin(angle) * spread * 0.72
                            + (random01(seed, i, 231.0) - 0.5) * radius * 0.18));
            // Each puff is 4% to 11.5% of radius; width is 1.28 times that and height 0.72 to 1.34
            // times, so puffs are mostly oval.
            float size = radius * (0.040F + (float) random01(seed, i, 233.0) * 0.075F);
            int alpha = clampAlpha(30.0F + (float) random01(seed, i, 235.0) * 34.0F);
            // Spin speed grows with index (3 + 0.45 i degrees per tick) so the puffs do not rotate
            // in unison; alpha ranges from 30 to 64.
            drawCameraQuadLight(stack, builder, pos, size * 1.28F, size * (0.72F + (float) random01(seed, i, 237.0) * 0.62F),
                    age * (3.0F + i * 0.45F), 198, 200, 190, alpha, packedLight);
        }
    }

    /**
     * Scans a box of block positions around the splat and emits a clipped, textured quad on the
     * top and four side faces of each qualifying block.
     */
    private static void renderQuicklimeSplat(QuicklimeSplatEntity entity, float fadeProgress, float age,
            MatrixStack stack, IRenderTypeBuffer buffer) {
        World world = entity.field_70170_p;
        // Without a world the block scan cannot run, so nothing is drawn.
        if (world == null) {
            return;
        }

        // Fade progress is clamped to 0..1 and inverted: 0 gives alpha 255, 0.5 gives 128, and 1
        // or more gives 0, which returns before any block is read.
        float visibility = 1.0F - MathHelper.func_76131_a(fadeProgress, 0.0F, 1.0F);
        int alpha = clampAlpha(255.0F * visibility);
        if (alpha <= 0) {
            return;
        }

        Vector3d center = entity.func_213303_ch();
        float radius = entity.getRadius();
        IVertexBuilder splat = buffer.getBuffer(QUICKLIME_SPLAT_RENDER);

        // Example: centre x 10.3 and radius 1.5 give columns floor(7.8) = 7 through floor(12.8) =
        // 12. The vertical range is fixed at 2 below to 3 above the centre regardless of radius,
        // so six layers are scanned.
        int minX = MathHelper.func_76128_c(center.field_72450_a - radius - 1.0);
        int maxX = MathHelper.func_76128_c(center.field_72450_a + radius + 1.0);
        int minY = MathHelper.func_76128_c(center.field_72448_b - 2.0);
        int maxY = MathHelper.func_76128_c(center.field_72448_b + 3.0);
        int minZ = MathHelper.func_76128_c(center.field_72449_c - radius - 1.0);
        int maxZ = MathHelper.func_76128_c(center.field_72449_c + radius + 1.0);

        // With the example box of 6 × 6 × 6 positions, 216 positions and 1,080 face checks run
        // every frame; the cost grows with the square of the radius.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // No DOWN face is requested, so the splat never appears on block undersides.
                    drawQuicklimeSplatFace(world, pos, Direction.UP, center, radius, age, stack, splat, alpha);
                    drawQuicklimeSplatFace(world, pos, Direction.NORTH, center, radius, age, stack, splat, alpha);
                    drawQuicklimeSplatFace(world, pos, Direction.SOUTH, center, radius, age, stack, splat, alpha);
                    drawQuicklimeSplatFace(world, pos, Direction.WEST, center, radius, age, stack, splat, alpha);
                    drawQuicklimeSplatFace(world, pos, Direction.EAST, center, radius, age, stack, splat, alpha);
                }
            }
        }
    }

    /**
     * Emits one face of the splat on the block at pos, clipped to the square of half-width radius
     * around the splat centre. Positions are turned into offsets from the centre before drawing.
     */
    private static void drawQuicklimeSplatFace(World world, BlockPos pos, Direction face, Vector3d center,
            float radius, float age, MatrixStack stack, IVertexBuilder builder, int alpha) {
        // Unloaded positions are skipped before their state is read.
        if (!world.func_175667_e(pos)) {
            return;
        }

        // Blocks that pass this shape test get no face, so the splat does not appear on them.
        BlockState state = world.func_180495_p(pos);
        if (state.func_196952_d(world, pos).func_197766_b()) {
            return;
        }

        // Skip faces covered by a solid neighbour.
        BlockPos neighbor = pos.func_177972_a(face);
        // Only a loaded neighbour can hide the face; at the edge of the loaded area the face is
        // drawn.
        if (world.func_175667_e(neighbor)) {
            if (!world.func_175623_d(neighbor) && !world.func_180495_p(neighbor).func_196952_d(world, neighbor).func_197766_b()) {
                return;
            }
        }

        // Faces are lifted 0.008 blocks off the block surface so they do not lie exactly on it.
        double eps = 0.008;
        double radiusD = radius;

        Vector3d p1;
        Vector3d p2;
        Vector3d p3;
        Vector3d p4;
        // Top faces are clipped in x and z only, so any scanned block top whose column overlaps
        // the square gets a face, whatever its height.
        if (face == Direction.UP) {
            double x0 = Math.max(pos.func_177958_n(), center.field_72450_a - radiusD);
            double x1 = Math.min(pos.func_177958_n() + 1.0, center.field_72450_a + radiusD);
            double z0 = Math.max(pos.func_177952_p(), center.field_72449_c - radiusD);
            double z1 = Math.min(pos.func_177952_p() + 1.0, center.field_72449_c + radiusD);
            // Columns outside the square yield an empty or inverted range and are dropped here;
            // the same test appears in each branch.
            if (x1 <= x0 || z1 <= z0) {
                return;
            }
            // Example for x: block 11 with centre 10.3 and radius 1.5 clips to x0 = max(11, 8.8) =
            // 11 and x1 = min(12, 11.8) = 11.8.
            double y = pos.func_177956_o() + 1.0 + eps;
            p1 = new Vector3d(x0, y, z0);
            p2 = new Vector3d(x1, y, z0);
            p3 = new Vector3d(x1, y, z1);
            p4 = new Vector3d(x0, y, z1);
        } else if (face == Direction.NORTH || face == Direction.SOUTH) {
            double x0 = Math.max(pos.func_177958_n(), center.field_72450_a - radiusD);
            double x1 = Math.min(pos.func_177958_n() + 1.0, center.field_72450_a + radiusD);
            double y0 = Math.max(pos.func_177956_o(), center.field_72448_b - radiusD);
            double y1 = Math.min(pos.func_177956_o() + 1.0, center.field_72448_b + radiusD);
            if (x1 <= x0 || y1 <= y0) {
                return;
            }
            // NORTH sits on the block's low-z side and SOUTH on its high-z side; their corner
            // order is mirrored, as is that of WEST and EAST below.
            if (face == Direction.NORTH) {
                double z = pos.func_177952_p() - eps;
                p1 = new Vector3d(x0, y0, z);
                p2 = new Vector3d(x1, y0, z);
                p3 = new Vector3d(x1, y1, z);
                p4 = new Vector3d(x0, y1, z);
            } else {
                double z = pos.func_177952_p() + 1.0 + eps;
                p1 = new Vector3d(x1, y0, z);
                p2 = new Vector3d(x0, y0, z);
                p3 = new Vector3d(x0, y1, z);
                p4 = new Vector3d(x1, y1, z);
            }
        } else if (face == Direction.WEST || face == Direction.EAST) {
            double z0 = Math.max(pos.func_177952_p(), center.field_72449_c - radiusD);
            double z1 = Math.min(pos.func_177952_p() + 1.0, center.field_72449_c + radiusD);
            double y0 = Math.max(pos.func_177956_o(), center.field_72448_b - radiusD);
            double y1 = Math.min(pos.func_177956_o() + 1.0, center.field_72448_b + radiusD);
            if (z1 <= z0 || y1 <= y0) {
                return;
            }
            if (face == Direction.WEST) {
                double x = pos.func_177958_n() - eps;
                p1 = new Vector3d(x, y0, z1);
                p2 = new Vector3d(x, y0, z0);
                p3 = new Vector3d(x, y1, z0);
                p4 = new Vector3d(x, y1, z1);
            } else {
                double x = pos.func_177958_n() + 1.0 + eps;
                p1 = new Vector3d(x, y0, z0);
                p2 = new Vector3d(x, y0, z1);
                p3 = new Vector3d(x, y1, z1);
                p4 = new Vector3d(x, y1, z0);
            }
        } else {
            return;
        }

        // Normal is the unit axis of the face, e.g. (0,1,0) for UP.
        Vector3d normal = directionNormal(face);
        // Texture coordinates are computed from world positions but corners are passed relative to
        // the centre, so the texture stays fixed to the world while geometry is drawn around the
        // entity.
        drawWorldQuadUv(stack, builder,
                p1.func_178788_d(center), p2.func_178788_d(center), p3.func_178788_d(center), p4.func_178788_d(center),
                quicklimeSplatU(p1, face, center, radiusD, age), quicklimeSplatV(p1, face, center, radiusD, age),
                quicklimeSplatU(p2, face, center, radiusD, age), quicklimeSplatV(p2, face, center, radiusD, age),
                quicklimeSplatU(p3, face, center, radiusD, age), quicklimeSplatV(p3, face, center, radiusD, age),
                quicklimeSplatU(p4, face, center, radiusD, age), quicklimeSplatV(p4, face, center, radiusD, age),
                255, 255, 255, alpha, normal);
    }

    /**
     * U comes from the x position after side faces are pushed outward, mapped across the splat's
     * width, then nudged radially by the ripple flow.
     */
    private static float quicklimeSplatU(Vector3d point, Direction face, Vector3d center, double radius, float age) {
        double sourceX = quicklimeSplatProjectedX(point, face, center);
        double sourceZ = quicklimeSplatProjectedZ(point, face, center);
        double relX = sourceX - center.field_72450_a;
        double relZ = sourceZ - center.field_72449_c;
        // Example: radius 2 and a point 1 block east of centre give (1 + 2) / 4 = 0.75.
        double base = uvRaw(sourceX, center.field_72450_a, radius);
        double flow = quicklimeSplatFlow(relX, relZ, radius, age);
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        // At the exact centre the radial direction is undefined, so the flow nudge is skipped
        // there.
        if (dist > 1.0e-6) {
            base += (relX / dist) * flow;
        }
        // Clamped to 0..1 after the nudge, so the edge of the splat square maps to the texture
        // border.
        return clampUv(base);
    }

    /**
     * Same as quicklimeSplatU but along z, so the U and V nudges together move the sample point
     * along the line from the centre.
     */
    private static float quicklimeSplatV(Vector3d point, Direction face, Vector3d center, double radius, float age) {
        double sourceX = quicklimeSplatProjectedX(point, face, center);
        double sourceZ = quicklimeSplatProjectedZ(point, face, center);
        double relX = sourceX - center.field_72450_a;
        double relZ = sourceZ - center.field_72449_c;
        // Example: radius 2 and a point 1 block north of centre (z smaller by 1) give (-1 + 2) / 4
        // = 0.25.
        double base = uvRaw(sourceZ, center.field_72449_c, radius);
        double flow = quicklimeSplatFlow(relX, relZ, radius, age);
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        if (dist > 1.0e-6) {
            base += (relZ / dist) * flow;
        }
        return clampUv(base);
    }

    // Side faces are pushed outward by their depth below the center, so the splat texture runs down the block sides.
    private static double quicklimeSplatProjectedX(Vector3d point, Direction face, Vector3d center) {
        double x = point.field_72450_a;
        if (face == Direction.WEST || face == Direction.EAST) {
            x += face.func_82601_c() * Math.max(0.0, center.field_72448_b - point.field_72448_b);
        }
        return x;
    }

    private static double quicklimeSplatProjectedZ(Vector3d point, Direction face, Vector3d center) {
        double z = point.field_72449_c;
        if (face == Direction.NORTH || face == Direction.SOUTH) {
            z += face.func_82599_e() * Math.max(0.0, center.field_72448_b - point.field_72448_b);
        }
        return z;
    }

    /**
     * Returns a ripple offset for texture coordinates that is largest near the centre and zero at
     * or beyond radius. A non-positive radius yields zero, so the split-by-radius below is never
     * reached with 0.
     */
    private static double quicklimeSplatFlow(double relX, double relZ, double radius, float age) {
        if (radius <= 0.0) {
            return 0.0;
        }
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        // Distance is normalized by radius and clamped, so points past the rim behave like points
        // on it.
        double normalized = MathHelper.func_151237_a(dist / radius, 0.0, 1.0);
        double edgeFade = 1.0 - normalized;
        // Cubed falloff: at half radius the ripple keeps (0.5)^3 = 12.5% of its strength, about
        // 0.0031 in texture units.
        edgeFade *= edgeFade * edgeFade;
        // Time advances 0.396 × 0.05 = 0.0198 ripple cycles per tick, so one full cycle takes
        // about 50 ticks.
        double time = (double) age * QUICKLIME_SPLAT_FLOW_SPEED * 0.05;
        // Because phase falls with time, a crest at fixed phase moves to larger distance, so
        // ripples travel outward.
        double phase = dist * QUICKLIME_SPLAT_FLOW_FREQUENCY - time;
        return Math.sin(phase * Math.PI * 2.0) * QUICKLIME_SPLAT_FLOW_STRENGTH * edgeFade;
    }

    private static void drawJitteredRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end,
            Vector3d cameraLocal, float startHalfWidth, float endHalfWidth, int segments, int seed,
            float age, int r, int g, int b, int a, float jitterStrength) {
        if (a <= 0 || startHalfWidth <= 0.001F || endHalfWidth <= 0.001F || segments <= 0) {
            return;
        }

        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 1.0e-6) {
            return;
        }

        Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5);
        Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0, 0.0, 1.0));
        Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0, 1.0, 0.0));
        float scroll = age * 0.045F + (float) random01(seed, 3, 167.0);

        for (int i = 0; i < segments; i++) {
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;
            Vector3d c0 = lerp(start, end, t0);
            Vector3d c1 = lerp(start, end, t1);
            float j0 = 1.0F + jitterStrength * MathHelper.func_76126_a(age * 0.68F + i * 1.31F + (seed & 15));
            float j1 = 1.0F + jitterStrength * MathHelper.func_76126_a(age * 0.72F + (i + 1) * 1.31F + (seed & 15));
            float w0 = lerp(startHalfWidth, endHalfWidth, t0) * j0;
            float w1 = lerp(startHalfWidth, endHalfWidth, t1) * j1;

            Vector3d p1 = c0.func_178788_d(side.func_186678_a(w0));
            Vector3d p2 = c1.func_178788_d(side.func_186678_a(w1));
            Vector3d p3 = c1.func_178787_e(side.func_186678_a(w1));
            Vector3d p4 = c0.func_178787_e(side.func_186678_a(w0));

            float u0 = t0 * 2.2F - scroll;
            float u1 = t1 * 2.2F - scroll;
            drawWorldQuadUv(stack, builder, p1, p2, p3, p4, u0, 1.0F, u1, 1.0F, u1, 0.0F, u0, 0.0F,
                    r, g, b, a, view);
        }
    }

    /**
     * Draws two tapered ribbons pointing backwards from the rock: a wide orange outer streak and a
     * narrower, yellower inner core.
     */
    private static void renderTrail(MatrixStack stack, IVertexBuilder builder, Vector3d direction, Vector3d cameraLocal,
            float radius, float trailScale, float age, float glowStrength) {
        // Trail points against the rock's direction, falling back to -Z when the direction is
        // zero.
        Vector3d trailDir = safeNormalize(direction.func_186678_a(-1.0), new Vector3d(0.0, 0.0, -1.0));
        // Example: radius 0.74 and trail scale 1 give 0.74 × 3.2 = 2.368 blocks.
        float length = radius * (2.25F + trailScale * 0.95F);
        // Starting 0.12 radii behind the centre keeps the streak from poking through the front of
        // the rock body.
        Vector3d start = trailDir.func_186678_a(radius * 0.12);
        Vector3d end = trailDir.func_186678_a(length);

        // Outer ribbon tapers from 0.32 to 0.045 radii; its alpha is 150 × glow strength, reaching
        // the 255 clamp only for glow strength of 1.7 or more.
        drawTaperedRibbon(stack, builder, start, end, cameraLocal,
                radius * 0.32F, radius * 0.045F, 255, 82, 10, clampAlpha(150.0F * glowStrength));
        // Inner core bobs vertically by up to 4% of radius and reaches only 72% of the trail
        // length.
        drawTaperedRibbon(stack, builder,
                start.func_72441_c(0.0, radius * 0.04 * MathHelper.func_76126_a(age * 0.4F), 0.0),
                end.func_186678_a(0.72), cameraLocal,
                radius * 0.18F, radius * 0.02F, 255, 184, 56, clampAlpha(80.0F * glowStrength));
    }

    /**
     * Draws seven glowing ember quads scattered behind the rock in a frame built from its
     * direction, with reach growing with trail scale.
     */
    private static void renderEmbers(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction, float radius,
            float age, int seed, float trailScale) {
        Vector3d back = safeNormalize(direction.func_186678_a(-1.0), new Vector3d(0.0, 0.0, -1.0));
        Vector3d right = safeRight(direction);
        Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));

        for (int i = 0; i < 7; i++) {
            // Embers sit from 0.38 radii back out to 0.38 + 1.65 + trailScale radii, so a longer
            // trail spreads them further.
            double travel = radius * (0.38 + random01(seed, i, 13.0) * (1.65 + trailScale));
            double side = (random01(seed, i, 17.0) - 0.5) * radius * 0.74;
            // Lift ranges from -0.161 to +0.299 radii, biased upward by subtracting 0.35 instead
            // of 0.5.
            double lift = (random01(seed, i, 19.0) - 0.35) * radius * 0.46;
            Vector3d pos = back.func_186678_a(travel)
                    .func_178787_e(right.func_186678_a(side))
                    .func_178787_e(up.func_186678_a(lift));
            float size = radius * (0.045F + (float) random01(seed, i, 23.0) * 0.055F);
            // Alpha flickers between about 22 and 92; adding i to the phase desynchronises the
            // embers.
            int alpha = clampAlpha(92.0F * (0.62F + 0.38F * MathHelper.func_76126_a(age * 0.31F + i)));
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), pos,
                    size * 1.35F, size * 1.35F, age * (12.0F + i * 2.5F), 255, 146, 34, alpha);
        }
    }

    /**
     * Draws a lava impact burst from eased progress: a shockwave shell, central glow quads,
     * particles and smoke, plus jets for an eruption or heat bands and a flash core for a plain
     * impact. Everything is in local coordinates around the impact point.
     */
    public static void renderScorchingStreamRockImpact(float radius, float progress, float age, int seed,
            boolean eruption, Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffer) {
        // fade and expansion are complements; at progress 0.25 smoothstep gives 0.156, so
        // expansion is 0.156 and fade 0.844.
        float fade = 1.0F - smoothstep(progress);
        float expansion = smoothstep(progress);
        // Flash runs on its own clock that finishes at progress 0.32; at progress 0.16 it is 0.5.
        float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.32F, 0.0F, 1.0F));
        // Stride is computed once and shared by the particle, smoke and jet loops, so all three
        // thin out together with distance.
        int visualStride = visualStride(cameraLocal);

        buffer.getBuffer(ROCK_RENDER);
        IVertexBuilder steam = buffer.getBuffer(STEAM_RENDER);
        // The shockwave is requested before any glow quads and only draws while its own clock is
        // between 0 and 1.
        renderShockwaveSphere(stack, buffer.getBuffer(SHOCKWAVE_RENDER), radius, progress, cameraLocal, eruption);

        // An eruption keeps its central glow small (up to 0.32 and 0.23 radii) and dimmer, leaving
        // the jets to carry the effect.
        if (eruption) {
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * (0.08F + expansion * 0.24F), radius * (0.08F + expansion * 0.24F), age * 2.0F,
                    255, 54, 6, clampAlpha((70.0F + flash * 36.0F) * fade));
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * (0.05F + expansion * 0.18F), radius * (0.05F + expansion * 0.18F), -age * 3.5F,
                    255, 126, 24, clampAlpha((92.0F + flash * 32.0F) * fade));
            renderEruptionJets(stack, buffer, radius, progress, age, seed, cameraLocal, visualStride);
        } else {
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * (0.10F + expansion * 0.58F), radius * (0.10F + expansion * 0.58F), age * 2.0F,
                    255, 54, 6, clampAlpha((130.0F + flash * 82.0F) * fade));
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * (0.06F + expansion * 0.34F), radius * (0.06F + expansion * 0.34F), -age * 3.5F,
                    255, 118, 22, clampAlpha((178.0F + flash * 34.0F) * fade));
            // Core size and alpha both scale with flash, so the core vanishes once progress
            // reaches 0.32, leaving the orange glows.
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), Vector3d.field_186680_a,
                    radius * (0.035F + flash * 0.095F), radius * (0.035F + flash * 0.095F), age * 16.0F,
                    255, 238, 126, clampAlpha(180.0F * flash));
            // Heat bands are drawn only for plain impacts and fade with the main fade.
            renderHeatBands(stack, buffer.getBuffer(SMEAR_RENDER), radius, age, fade);
        }

        renderLavaImpactParticles(stack, buffer, radius, progress, age, seed, eruption, cameraLocal, visualStride);
        steam = buffer.getBuffer(STEAM_RENDER);
        // Smoke is drawn last, after every other layer, through the steam buffer requested again
        // here.
        renderRisingSmoke(stack, steam, radius, progress, age, seed, eruption, visualStride);
    }

    /**
     * Draws glowing fragments thrown outward from the impact point; eruptions throw many
     * high-flying streaks and plain impacts a few low spinning smears.
     */
    private static void renderLavaImpactParticles(MatrixStack stack, IRenderTypeBuffer buffer, float radius,
            float progress, float age, int seed, boolean eruption, Vector3d cameraLocal, int visualStride) {
        float expansion = smoothstep(progress);
        // Eruption fragments fade linearly and still keep 24% alpha at progress 1; impact
        // fragments use the smoothstep fade and reach zero.
        float fade = eruption ? 1.0F - MathHelper.func_76131_a(progress * 0.76F, 0.0F, 1.0F)
                : 1.0F - smoothstep(progress);
        IVertexBuilder smear = buffer.getBuffer(SMEAR_RENDER);
        // At stride 2 an eruption draws 46 fragments and an impact 8; at stride 4, 23 and 4.
        int count = eruption ? 92 : 16;
        float verticalBoost = eruption ? 2.05F : 0.23F;

        for (int i = 0; i < count; i += visualStride) {
            double angle = random01(seed, i, 29.0) * Math.PI * 2.0;
            // Eruption fragments spread with progress from 0.3 to 1.12 of their base reach, so
            // some are already out at progress 0; impact fragments start at the centre and spread
            // with expansion.
            double out = eruption
                    ? radius * (0.04 + random01(seed, i, 31.0) * 0.46) * (0.30 + progress * 0.82)
                    : radius * expansion * (0.08 + random01(seed, i, 31.0) * 0.72);
            // Eruption fragments rise up to 2.07 radii by progress 1; impact fragments stay under
            // about 0.27 radii.
            double y = radius * (eruption ? 0.10 : 0.015) + radius * progress * (0.02 + random01(seed, i, 37.0) * verticalBoost);
            Vector3d pos = new Vector3d(Math.cos(angle) * out, y, Math.sin(angle) * out);
            float size = radius * (eruption ? 0.022F : 0.018F) + radius * (float) random01(seed, i, 41.0) * (eruption ? 0.042F : 0.024F);
            // Shrinks to 62% at progress 1; the 0.24 floor is only reached for progress beyond 2.
            size *= Math.max(0.24F, 1.0F - progress * 0.38F);

            // Each eruption fragment gets a streak from a point at 62% of its horizontal offset
            // near the ground to its position, plus a glow dot at the tip.
            if (eruption) {
                Vector3d start = new Vector3d(pos.field_72450_a * 0.62, radius * 0.035, pos.field_72449_c * 0.62);
                drawTaperedRibbon(stack, buffer.getBuffer(SMEAR_RENDER), start, pos, cameraLocal,
                        size * 0.36F, size * 0.08F, 255, 90, 10, clampAlpha(150.0F * fade));
                drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), pos,
                        size * 1.20F, size * 1.20F, -age * 7.0F, 255, 150, 36, clampAlpha(118.0F * fade));
            } else {
                drawCameraQuad(stack, buffer.getBuffer(SMEAR_RENDER), pos, size * 1.8F, size * 0.58F,
                        age * (18.0F + i) * ((i & 1) == 0 ? 1.0F : -1.0F), 255, 98, 12, clampAlpha(118.0F * fade));
                drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), pos,
                        size * 1.45F, size * 1.45F, -age * 7.0F, 255, 178, 46, clampAlpha(156.0F * fade));
            }
        }
    }

    /**
     * Draws grey smoke puffs that rise and spread as progress grows; eruption smoke is darker,
     * larger and rises higher.
     */
    private static void renderRisingSmoke(MatrixStack stack, IVertexBuilder steam, float radius, float progress,
            float age, int seed, boolean eruption, int visualStride) {
        float fade = eruption ? 1.0F - MathHelper.func_76131_a(progress * 0.82F, 0.0F, 1.0F)
                : 1.0F - smoothstep(progress);
        int count = eruption ? 78 : 16;
        for (int i = 0; i < count; i += visualStride) {
            double angle = random01(seed, i, 47.0) * Math.PI * 2.0;
            // Each puff's progress is shifted by a random 0 to 0.42 (eruption) or 0 to 0.22
            // (impact), minus 0.08, so puffs start at different moments and some are held at 0
            // early on.
            double localProgress = MathHelper.func_76131_a(progress + (float) random01(seed, i, 49.0) * (eruption ? 0.42F : 0.22F) - 0.08F, 0.0F, 1.0F);
            double out = radius * (0.05 + localProgress * (0.18 + random01(seed, i, 53.0) * (eruption ? 0.52 : 0.34)));
            // Eruption smoke rises from 0.18 radii up to 2.28 radii above the impact; impact smoke
            // from 0.08 up to 0.88.
            double y = radius * (eruption ? 0.18 : 0.08) + radius * localProgress * (0.32 + random01(seed, i, 59.0) * (eruption ? 1.78 : 0.48));
            Vector3d pos = new Vector3d(Math.cos(angle) * out, y, Math.sin(angle) * out);
            float size = radius * (eruption ? 0.070F : 0.045F) + radius * (float) random01(seed, i, 61.0) * (eruption ? 0.15F : 0.060F);
            // Puffs grow as they rise, to 2.12 times (eruption) or 1.68 times (impact) their
            // starting size.
            size *= 0.72F + (float) localProgress * (eruption ? 1.40F : 0.96F);
            // Grey level rises with local progress: eruption smoke from 8 to 104, capped at 140;
            // impact smoke from 18 to 156, capped at 180.
            int shade = eruption
                    ? MathHelper.func_76125_a(Math.round(8.0F + (float) localProgress * 96.0F), 0, 140)
                    : MathHelper.func_76125_a(Math.round(18.0F + (float) localProgress * 138.0F), 0, 180);
            // For impacts the blue channel is 12 lower than red and green, tinting the smoke
            // slightly warm; eruption smoke stays neutral grey.
            int warm = eruption
                    ? shade
                    : MathHelper.func_76125_a(shade - 12, 0, 180);
            // Effective peak alpha is 172 × 1.10 ≈ 189 for eruptions and 118 × 0.86 ≈ 101 for
            // impacts, both times fade.
            drawCameraQuad(stack, steam, pos, size, size, age * 6.0F + i * 11.0F,
                    shade, shade, warm, clampAlpha((eruption ? 172.0F : 118.0F) * fade * (eruption ? 1.10F : 0.86F)));
        }
    }

    /**
     * Draws up to 30 vertical lava jets, each a tapered streak from the ground with a glow at its
     * top, started at staggered moments.
     */
    private static void renderEruptionJets(MatrixStack stack, IRenderTypeBuffer buffer, float radius,
            float progress, float age, int seed, Vector3d cameraLocal, int visualStride) {
        // Fade is linear; it reaches the 0.01 cut-off only when progress exceeds about 1.15.
        float fade = 1.0F - MathHelper.func_76131_a(progress * 0.86F, 0.0F, 1.0F);
        if (fade <= 0.01F) {
            return;
        }

        IVertexBuilder smear = buffer.getBuffer(SMEAR_RENDER);
        IVertexBuilder glow = buffer.getBuffer(LAVA_GLOW_RENDER);
        int count = 30;
        for (int i = 0; i < count; i += visualStride) {
            // Each jet's start is delayed by 0 to 0.2 of the overall progress.
            float delay = (float) random01(seed, i, 67.0) * 0.20F;
            // Remaps progress into the jet's own window. Example: delay 0.1 and progress 0.55 give
            // (0.55 - 0.1) / 0.9 = 0.5.
            float local = MathHelper.func_76131_a((progress - delay) / Math.max(0.04F, 1.0F - delay), 0.0F, 1.0F);
            // A jet is drawn only strictly inside its window; at exactly 0 or 1 it is skipped.
            if (local <= 0.0F || local >= 1.0F) {
                continue;
            }
            double angle = random01(seed, i, 71.0) * Math.PI * 2.0;
            // The base moves outward over the jet's life, from 16% to 84% of a 0.08–0.58 radius
            // spread.
            double spread = radius * (0.08 + random01(seed, i, 73.0) * 0.50) * (0.16 + local * 0.68);
            // Drift leans the top in or out along the jet's own angle, by up to ±0.09 radii at the
            // end of its life.
            double drift = (random01(seed, i, 79.0) - 0.5) * radius * 0.18 * local;
            double baseX = Math.cos(angle) * spread;
            double baseZ = Math.sin(angle) * spread;
            double topX = baseX + Math.cos(angle) * drift;
            double topZ = baseZ + Math.sin(angle) * drift;
            // Height is 0.52 to 1.70 radii and grows by half over the jet's life, so tops climb as
            // jets widen.
            double height = radius * (0.52 + random01(seed, i, 83.0) * 1.18) * (0.88 + local * 0.50);
            Vector3d base = new Vector3d(baseX, radius * 0.025, baseZ);
            Vector3d top = new Vector3d(topX, radius * 0.10 + height, topZ);
            // Width narrows to 64% by the end, and the top of the streak is 16% of the base width.
            float width = radius * (0.020F + (float) random01(seed, i, 89.0) * 0.026F)
                    * (1.0F - local * 0.36F);
            int alpha = clampAlpha(190.0F * fade * (1.0F - local * 0.22F));

            // The tapered streak and the tip glow both fade with the jet's local progress on top
            // of the overall fade.
            drawTaperedRibbon(stack, buffer.getBuffer(SMEAR_RENDER), base, top, cameraLocal,
                    width, width * 0.16F, 255, 92, 8, alpha);
            drawCameraQuad(stack, buffer.getBuffer(LAVA_GLOW_RENDER), top, width * 2.45F, width * 2.45F,
                    -age * (5.0F + i), 255, 150, 36, clampAlpha(82.0F * fade * (1.0F - local * 0.18F)));
        }
    }

    /**
     * Stacks six thin flat camera-facing quads around the impact centre, widening with index and
     * slowly bobbing, to suggest shimmering heat.
     */
    private static void renderHeatBands(MatrixStack stack, IVertexBuilder builder, float radius, float age, float fade) {
        if (fade <= 0.01F) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Band centres sit from -0.0875 to +0.0875 radii, each bobbing by up to 1.2% of radius
            // with its own phase.
            float y = (i - 2.5F) * radius * 0.035F + MathHelper.func_76126_a(age * 0.08F + i) * radius * 0.012F;
            float width = radius * (0.25F + i * 0.12F);
            float height = radius * (0.018F + i * 0.007F);
            // Band i is 0.25 + 0.12 i radii wide and 0.018 + 0.007 i tall, and loses 9% alpha per
            // step, so the widest band is the faintest.
            drawCameraQuad(stack, builder, new Vector3d(0.0, y, 0.0), width, height,
                    age * (3.0F + i * 1.4F), 255, 82, 8, clampAlpha(92.0F * fade * (1.0F - i * 0.09F)));
        }
    }

    /**
     * Draws a translucent sphere that grows from near the centre to the full radius and fades out,
     * on a clock that ends at progress 0.62 for eruptions and 0.24 for impacts.
     */
    private static void renderShockwaveSphere(MatrixStack stack, IVertexBuilder builder, float maxRadius,
            float progress, Vector3d cameraLocal, boolean groundEruption) {
        // Both the very first frame (progress 0) and any progress at or past the end of the clock
        // return without drawing.
        float shockProgress = MathHelper.func_76131_a(progress / (groundEruption ? 0.62F : 0.24F), 0.0F, 1.0F);
        if (shockProgress <= 0.0F || shockProgress >= 1.0F) {
            return;
        }

        // Ease-out cubic: the shell expands fast at first and slows near its final size.
        float expansion = 1.0F - (float) Math.pow(1.0F - shockProgress, 3.0);
        // Example for an impact: progress 0.12 gives shock 0.5, expansion 0.875 and radius (0.08 +
        // 0.805) = 0.885 × maxRadius.
        float radius = maxRadius * (groundEruption ? 0.12F + 0.90F * expansion : 0.08F + 0.92F * expansion);
        // Fading runs on a shorter clock; in the same example fadeProgress is 0.833, smoothstep
        // gives 0.926, and alpha is 0.074 × 0.54 ≈ 0.04, so the shell is almost gone well before
        // it stops growing.
        float fadeProgress = MathHelper.func_76131_a(shockProgress / (groundEruption ? 0.78F : 0.60F), 0.0F, 1.0F);
        float alpha = (1.0F - smoothstep(fadeProgress)) * (groundEruption ? 0.62F : 0.54F);
        // Mesh detail follows the same distance stride as the particles.
        drawShockwaveShell(stack, builder, radius, cameraLocal, alpha, shockwaveMesh(cameraLocal));
    }

    /**
     * Writes one quad per mesh cell, scaling unit-sphere corners by radius, in a fixed orange tint
     * with per-cell alpha. Returns for radii of 0.01 or less and alpha of 0.003 or less.
     */
    private static void drawShockwaveShell(MatrixStack stack, IVertexBuilder builder, float radius,
            Vector3d cameraLocal, float alpha, ShockwaveMesh mesh) {
        if (radius <= 0.01F || alpha <= 0.003F) {
            return;
        }

        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normalMatrix = entry.func_227872_b_();
        for (ShockwaveCell cell : mesh.cells) {
            // Cell midpoints are scaled like the corners so the view direction per cell matches
            // the drawn sphere.
            double midpointX = (double) cell.midpointX * radius;
            double midpointY = (double) cell.midpointY * radius;
            double midpointZ = (double) cell.midpointZ * radius;
            double viewX = cameraLocal.field_72450_a - midpointX;
            double viewY = cameraLocal.field_72448_b - midpointY;
            double viewZ = cameraLocal.field_72449_c - midpointZ;
            double viewLength = Math.sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ);
            // Cells seen edge-on get slightly more opacity than cells facing the camera.
            float facing = viewLength < 1.0e-6
                    ? 1.0F
                    : MathHelper.func_76131_a((float) Math.abs((cell.normalX * viewX + cell.normalY * viewY
                    + cell.normalZ * viewZ) / viewLength), 0.0F, 1.0F);
            // A face-on cell keeps 0.78 of the shell alpha and an edge-on one the full amount;
            // e.g. shell alpha 0.5 gives about 99 and 128.
            int cellAlpha = clampAlpha(alpha * (0.78F + (1.0F - facing) * 0.22F) * 255.0F);

            // Corners are written in the cell's stored order with UVs (0,1), (1,1), (1,0), (0,0),
            // four vertices per quad.
            vertex(builder, matrix, normalMatrix, cell.x1 * radius, cell.y1 * radius, cell.z1 * radius,
                    0.0F, 1.0F, 255, 128, 44, cellAlpha, cell.normalX, cell.normalY, cell.normalZ);
            vertex(builder, matrix, normalMatrix, cell.x2 * radius, cell.y2 * radius, cell.z2 * radius,
                    1.0F, 1.0F, 255, 128, 44, cellAlpha, cell.normalX, cell.normalY, cell.normalZ);
            vertex(builder, matrix, normalMatrix, cell.x3 * radius, cell.y3 * radius, cell.z3 * radius,
                    1.0F, 0.0F, 255, 128, 44, cellAlpha, cell.normalX, cell.normalY, cell.normalZ);
            vertex(builder, matrix, normalMatrix, cell.x4 * radius, cell.y4 * radius, cell.z4 * radius,
                    0.0F, 0.0F, 255, 128, 44, cellAlpha, cell.normalX, cell.normalY, cell.normalZ);
        }
    }

    // Level of detail: the farther the camera, the more particles and mesh cells are skipped.
    private static int visualStride(Vector3d cameraLocal) {
        double distanceSquared = cameraLocal == null ? 0.0 : cameraLocal.func_189985_c();
        // Example: a camera 30 blocks away gives 900, above 576 but within 2304, so stride 2. A
        // null camera vector counts as distance zero and gets full detail.
        return distanceSquared <= 24.0 * 24.0 ? 1
                : distanceSquared <= 48.0 * 48.0 ? 2
                : 4;
    }

    /**
     * Stride 1 maps to the 784-cell mesh, stride 2 to 256 cells and stride 4 to 100 cells.
     */
    private static ShockwaveMesh shockwaveMesh(Vector3d cameraLocal) {
        int stride = visualStride(cameraLocal);
        return stride == 1 ? SHOCKWAVE_FULL_MESH : stride == 2 ? SHOCKWAVE_HALF_MESH : SHOCKWAVE_QUARTER_MESH;
    }

    /**
     * Immutable array of unit-sphere cells; one instance per detail level is shared by every
     * shockwave drawn.
     */
    private static final class ShockwaveMesh {
        private final ShockwaveCell[] cells;

        private ShockwaveMesh(ShockwaveCell[] cells) {
            this.cells = cells;
        }

        /**
         * Fills latitudes × longitudes cells row by row from the lower pole upward; each cell
         * spans one latitude step and one longitude step.
         */
        private static ShockwaveMesh create(int latitudes, int longitudes) {
            ShockwaveCell[] cells = new ShockwaveCell[latitudes * longitudes];
            int index = 0;
            for (int latitude = 0; latitude < latitudes; latitude++) {
                // Latitudes span -π/2 to +π/2, so the first and last rows each meet at a pole.
                double theta0 = -Math.PI * 0.5 + Math.PI * latitude / latitudes;
                double theta1 = -Math.PI * 0.5 + Math.PI * (latitude + 1) / latitudes;
                for (int longitude = 0; longitude < longitudes; longitude++) {
                    double phi0 = Math.PI * 2.0 * longitude / longitudes;
                    double phi1 = Math.PI * 2.0 * (longitude + 1) / longitudes;
                    cells[index++] = new ShockwaveCell(theta0, theta1, phi0, phi1);
                }
            }
            return new ShockwaveMesh(cells);
        }
    }

    /**
     * Precomputed corners, midpoint and outward normal of one cell on the unit sphere; the shell
     * scales positions by radius at draw time, and the normal stays valid at any scale.
     */
    private static final class ShockwaveCell {
        private final float x1, y1, z1;
        private final float x2, y2, z2;
        private final float x3, y3, z3;
        private final float x4, y4, z4;
        private final float midpointX, midpointY, midpointZ;
        private final float normalX, normalY, normalZ;

        /**
         * Corner order is (theta0, phi0), (theta0, phi1), (theta1, phi1), (theta1, phi0), the
         * order in which drawShockwaveShell writes them.
         */
        private ShockwaveCell(double theta0, double theta1, double phi0, double phi1) {
            double cosTheta0 = Math.cos(theta0);
            double cosTheta1 = Math.cos(theta1);
            x1 = (float) (Math.cos(phi0) * cosTheta0);
            y1 = (float) Math.sin(theta0);
            z1 = (float) (Math.sin(phi0) * cosTheta0);
            x2 = (float) (Math.cos(phi1) * cosTheta0);
            y2 = y1;
            z2 = (float) (Math.sin(phi1) * cosTheta0);
            x3 = (float) (Math.cos(phi1) * cosTheta1);
            y3 = (float) Math.sin(theta1);
            z3 = (float) (Math.sin(phi1) * cosTheta1);
            x4 = (float) (Math.cos(phi0) * cosTheta1);
            y4 = y3;
            z4 = (float) (Math.sin(phi0) * cosTheta1);

            // The midpoint is the plain average of the four corners, so it lies slightly inside
            // the sphere.
            midpointX = (x1 + x2 + x3 + x4) * 0.25F;
            midpointY = (y1 + y2 + y3 + y4) * 0.25F;
            midpointZ = (z1 + z2 + z3 + z4) * 0.25F;
            // Normal is the normalized midpoint; if the midpoint length is below 1e-6 the normal
            // is set to straight up instead.
            float length = MathHelper.func_76129_c(midpointX * midpointX + midpointY * midpointY + midpointZ * midpointZ);
            if (length < 1.0e-6F) {
                normalX = 0.0F;
                normalY = 1.0F;
                normalZ = 0.0F;
            } else {
                normalX = midpointX / length;
                normalY = midpointY / length;
                normalZ = midpointZ / length;
            }
        }
    }

    /**
     * Draws a flat strip from start to end whose width runs perpendicular to both the strip and
     * the view direction at its midpoint, so the broad face stays turned toward the camera.
     * Positions and cameraLocal must be in the same local frame.
     */
    private static void drawTaperedRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end,
            Vector3d cameraLocal, float startHalfWidth, float endHalfWidth, int r, int g, int b, int a) {
        // Zero alpha or a half-width of 0.001 or less at either end returns without drawing; a
        // strip whose start and end nearly coincide also returns below.
        if (a <= 0 || startHalfWidth <= 0.001F || endHalfWidth <= 0.001F) {
            return;
        }

        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 1.0e-6) {
            return;
        }

        Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5);
        Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0, 0.0, 1.0));
        // If the strip points straight at the camera the cross term vanishes and the side falls
        // back to +Y.
        Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0, 1.0, 0.0));

        // Corner order start-minus, end-minus, end-plus, start-plus pairs with drawWorldQuad's
        // fixed UVs, so U runs along the strip and V across it.
        drawWorldQuad(stack, builder,
                start.func_178788_d(side.func_186678_a(startHalfWidth)),
                end.func_178788_d(side.func_186678_a(endHalfWidth)),
                end.func_178787_e(side.func_186678_a(endHalfWidth)),
                start.func_178787_e(side.func_186678_a(startHalfWidth)),
                r, g, b, a, view);
    }

    /**
     * Same strip as drawTaperedRibbon but with explicit full-texture UVs and the caller's
     * packedLight instead of FULL_LIGHT.
     */
    private static void drawTaperedRibbonLight(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end,
            Vector3d cameraLocal, float startHalfWidth, float endHalfWidth, int r, int g, int b, int a, int packedLight) {
        if (a <= 0 || startHalfWidth <= 0.001F || endHalfWidth <= 0.001F) {
            return;
        }

        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 1.0e-6) {
            return;
        }

        Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5);
        Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0, 0.0, 1.0));
        Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0, 1.0, 0.0));

        drawWorldQuadUvLight(stack, builder,
                start.func_178788_d(side.func_186678_a(startHalfWidth)),
                end.func_178788_d(side.func_186678_a(endHalfWidth)),
                end.func_178787_e(side.func_186678_a(endHalfWidth)),
                start.func_178787_e(side.func_186678_a(startHalfWidth)),
                0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
                r, g, b, a, view, packedLight);
    }

    /**
     * Writes four corners with a shared normal and fixed UVs (0,1), (1,1), (1,0), (0,0) through
     * the current stack transform, at full light.
     */
    private static void drawWorldQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
            Vector3d p3, Vector3d p4, int r, int g, int b, int alpha, Vector3d normalDirection) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // A zero or null normal direction becomes straight up, so vertices always carry a unit
        // normal.
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0, 1.0, 0.0));
        vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
    }

    /**
     * Same as drawWorldQuad with per-corner UVs; the splat faces rely on it to carry their
     * world-fixed texture coordinates.
     */
    private static void drawWorldQuadUv(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
            Vector3d p3, Vector3d p4, float u1, float v1, float u2, float v2, float u3, float v3,
            float u4, float v4, int r, int g, int b, int alpha, Vector3d normalDirection) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0, 1.0, 0.0));
        vertex(builder, matrix, normal, p1, u1, v1, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p2, u2, v2, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p3, u3, v3, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
        vertex(builder, matrix, normal, p4, u4, v4, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
    }

    /**
     * Per-corner UVs plus the caller's packed light; used for lit quicklime geometry only.
     */
    private static void drawWorldQuadUvLight(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
            Vector3d p3, Vector3d p4, float u1, float v1, float u2, float v2, float u3, float v3,
            float u4, float v4, int r, int g, int b, int alpha, Vector3d normalDirection, int packedLight) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0, 1.0, 0.0));
        vertexLight(builder, matrix, normal, p1, u1, v1, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p2, u2, v2, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p3, u3, v3, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p4, u4, v4, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, packedLight);
    }

    /**
     * Draws a square-ish quad centred at center that is turned by the render manager's rotation
     * from Minecraft and then spun by rotationDegrees, so its size and spin stay the same from any
     * viewing angle.
     */
    private static void drawCameraQuad(MatrixStack stack, IVertexBuilder vb, Vector3d center,
            float halfWidth, float halfHeight, float rotationDegrees,
            int r, int g, int b, int a) {
        // Zero alpha or either half-size of 0.001 or less returns before the stack is touched, so
        // no push is left open.
        if (a <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) {
            return;
        }
        stack.func_227860_a_();
        stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        // Applying the camera rotation before the spin makes the spin happen in the quad's own
        // plane.
        stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // Corners go counter-clockwise from bottom-left with V flipped (bottom row v = 1),
        // matching the fixed UV order used by drawWorldQuad.
        vertex(vb, matrix, normal, -halfWidth, -halfHeight, 0.0F, 0.0F, 1.0F, r, g, b, a);
        vertex(vb, matrix, normal, halfWidth, -halfHeight, 0.0F, 1.0F, 1.0F, r, g, b, a);
        vertex(vb, matrix, normal, halfWidth, halfHeight, 0.0F, 1.0F, 0.0F, r, g, b, a);
        vertex(vb, matrix, normal, -halfWidth, halfHeight, 0.0F, 0.0F, 0.0F, r, g, b, a);
        // Closes the push opened at the start of this method, so later quads are not moved or
        // rotated by this one.
        stack.func_227865_b_();
    }

    /**
     * Same camera-facing quad as drawCameraQuad, but vertices take the caller's packed light.
     */
    private static void drawCameraQuadLight(MatrixStack stack, IVertexBuilder vb, Vector3d center,
            float halfWidth, float halfHeight, float rotationDegrees,
            int r, int g, int b, int a, int packedLight) {
        if (a <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) {
            return;
        }
        stack.func_227860_a_();
        stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        vertexLight(vb, matrix, normal, -halfWidth, -halfHeight, 0.0F, 0.0F, 1.0F, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, halfWidth, -halfHeight, 0.0F, 1.0F, 1.0F, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, halfWidth, halfHeight, 0.0F, 1.0F, 0.0F, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, -halfWidth, halfHeight, 0.0F, 0.0F, 0.0F, r, g, b, a, packedLight);
        stack.func_227865_b_();
    }

    /**
     * Vertex with a fixed up normal, FULL_LIGHT and the default overlay constant; the
     * camera-facing quads use it.
     */
    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
            float u, float v, int r, int g, int b, int a) {
        vb.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    /**
     * Vertex with a caller-supplied normal, still at FULL_LIGHT; the shockwave shell passes
     * per-cell normals here.
     */
    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
            float u, float v, int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
        vb.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    /**
     * Vector3d form of the previous overload, casting coordinates to float before the transform.
     */
    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v,
            int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
        vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    /**
     * Lit counterpart of the fixed-normal vertex: identical except that the caller's packed light
     * replaces FULL_LIGHT.
     */
    private static void vertexLight(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
            float u, float v, int r, int g, int b, int a, int packedLight) {
        vb.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(packedLight)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    /**
     * Lit Vector3d form with a caller-supplied normal; used by drawWorldQuadUvLight for lumps and
     * residue streaks.
     */
    private static void vertexLight(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v,
            int r, int g, int b, int a, float normalX, float normalY, float normalZ, int packedLight) {
        vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(packedLight)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    /**
     * Camera position relative to the entity's own position; the rock renderer instead measures
     * from its visual position.
     */
    private static Vector3d getCameraLocal(Entity entity) {
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        return camera.func_178788_d(entity.func_213303_ch());
    }

    /**
     * Returns the unit vector of value, or of fallback when value is null or shorter than 0.001,
     * or straight up when both are.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0e-6) {
            return fallback == null || fallback.func_189985_c() < 1.0e-6
                    ? new Vector3d(0.0, 1.0, 0.0)
                    : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    /**
     * Returns a horizontal unit vector at right angles to direction. Example: direction (1,0,0)
     * gives (0,0,1); a straight up or down direction gives zero, replaced by +X.
     */
    private static Vector3d safeRight(Vector3d direction) {
        Vector3d right = new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a);
        if (right.func_189985_c() < 1.0e-6) {
            right = new Vector3d(1.0, 0.0, 0.0);
        }
        return right.func_72432_b();
    }

    /**
     * A null direction is treated as UP.
     */
    private static Vector3d directionNormal(Direction direction) {
        Direction safeDirection = direction == null ? Direction.UP : direction;
        return new Vector3d(safeDirection.func_82601_c(), safeDirection.func_96559_d(), safeDirection.func_82599_e());
    }

    /**
     * Clamps t to 0..1, so the result always lies between start and end.
     */
    private static Vector3d lerp(Vector3d start, Vector3d end, float t) {
        return start.func_178787_e(end.func_178788_d(start).func_186678_a(MathHelper.func_76131_a(t, 0.0F, 1.0F)));
    }

    /**
     * Float form with the same clamping: lerp(0.32, 0.045, 0.5) = 0.1825.
     */
    private static float lerp(float start, float end, float t) {
        return start + (end - start) * MathHelper.func_76131_a(t, 0.0F, 1.0F);
    }

    /**
     * Maps the span from center - radius to center + radius onto 0..1; a radius of zero divides by
     * zero, which callers do not guard against here.
     */
    private static double uvRaw(double value, double center, double radius) {
        return (value - (center - radius)) / (radius * 2.0);
    }

    /**
     * Clamps to 0..1 so points beyond the splat square sample the texture border.
     */
    private static float clampUv(double value) {
        return (float) MathHelper.func_151237_a(value, 0.0, 1.0);
    }

    /**
     * Hermite ease on a clamped input: 0.25 gives 0.15625, 0.5 gives 0.5 and 0.75 gives 0.84375.
     */
    private static float smoothstep(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Rounds to the nearest integer and clamps to 0..255; e.g. 58 × 0.94 = 54.52 becomes 55, and
     * negative inputs become 0.
     */
    private static int clampAlpha(float value) {
        return MathHelper.func_76125_a(Math.round(value), 0, 255);
    }

    // Deterministic value in [0, 1) from a sine hash, so effects look the same every frame.
    private static double random01(int seed, int index, double salt) {
        // Every caller uses a different salt for each attribute (angle, reach, size and so on), so
        // one seed and index give uncorrelated values for each.
        double value = Math.sin(seed * 12.9898 + index * 78.233 + salt * 37.719) * 43758.5453;
        return value - Math.floor(value);
    }

    /**
     * Subclasses RenderType to reach its protected factory and state fields; the factories return
     * render types sharing one vertex format, a 65536 buffer size and the same flag passed as
     * true, differing in texture, transparency and a few state fields.
     */
    @OnlyIn(Dist.CLIENT)
    private static class LavaRenderTypes extends RenderType {
        /**
         * Additive blend: source colour scaled by its alpha is added to what is already drawn, so
         * glows only brighten and overlapping glows build up. The clear step restores the default
         * blend function.
         */
        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY =
                new RenderState.TransparencyState("iceeramen_lava_additive_transparency", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Ordinary alpha blending for colour, with the destination alpha kept by source factor
         * ONE, so translucent layers fade smoothly; cleared back to the default blend afterwards.
         */
        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY =
                new RenderState.TransparencyState("iceeramen_lava_translucent_transparency", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private LavaRenderTypes(String name, VertexFormat vertexFormat, int drawMode, int chunkSize,
                boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, vertexFormat, drawMode, chunkSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Used for every glow, smear and emissive layer; sorting is passed through from the
         * caller.
         */
        private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(RenderType.field_228533_y_)
                            .func_228713_a_(RenderType.field_228517_i_)
                            .func_228714_a_(RenderType.field_228491_A_)
                            .func_228719_a_(RenderType.field_228529_u_)
                            .func_228722_a_(RenderType.field_228531_w_)
                            .func_228727_a_(RenderType.field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Differs from translucent in its transparency state, in the slot where translucentLit
         * also differs, and in one further state field; QUICKLIME_MATTER_RENDER is its only user.
         */
        private static RenderType solid(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(RenderType.field_228510_b_)
                            .func_228716_a_(RenderType.field_228533_y_)
                            .func_228713_a_(RenderType.field_228517_i_)
                            .func_228714_a_(RenderType.field_228491_A_)
                            .func_228719_a_(RenderType.field_228528_t_)
                            .func_228722_a_(RenderType.field_228531_w_)
                            .func_228727_a_(RenderType.field_228495_E_)
                            .func_228728_a_(true));
        }

        /**
         * Alpha-blended textured type used for the rock body, steam and splat.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(RenderType.field_228533_y_)
                            .func_228713_a_(RenderType.field_228517_i_)
                            .func_228714_a_(RenderType.field_228491_A_)
                            .func_228719_a_(RenderType.field_228529_u_)
                            .func_228722_a_(RenderType.field_228531_w_)
                            .func_228727_a_(RenderType.field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Same as translucent except for one state field, the same field and value that solid
         * uses; QUICKLIME_DUST_RENDER is its only user.
         */
        private static RenderType translucentLit(String name, ResourceLocation texture, boolean sorting) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(RenderType.field_228533_y_)
                            .func_228713_a_(RenderType.field_228517_i_)
                            .func_228714_a_(RenderType.field_228491_A_)
                            .func_228719_a_(RenderType.field_228528_t_)
                            .func_228722_a_(RenderType.field_228531_w_)
                            .func_228727_a_(RenderType.field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Alpha-blended type that puts a RenderType field in the texture slot instead of a
         * texture; it carries the shockwave shell, whose colour comes only from vertex tint.
         */
        private static RenderType translucentNoTexture(String name, boolean sorting) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(RenderType.field_228523_o_)
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(RenderType.field_228533_y_)
                            .func_228713_a_(RenderType.field_228517_i_)
                            .func_228714_a_(RenderType.field_228491_A_)
                            .func_228719_a_(RenderType.field_228529_u_)
                            .func_228722_a_(RenderType.field_228531_w_)
                            .func_228727_a_(RenderType.field_228496_F_)
                            .func_228728_a_(true));
        }
    }
}
