/*
 * Client-side renderers for the lava jutsu entities. A registration handler binds each entity type
 * to a renderer that builds its shapes vertex by vertex instead of loading a model. The scorching
 * stream rock renderer remembers, in shared weak maps, where each rock was first drawn and the age
 * at which it first reported being grounded. It uses those to switch between an airborne rock with
 * trail, drips and spit and a landed rock over a pool, and ScorchingStreamRockCel does the drawing
 * for both the rock and its impact. Quicklime projectiles become a ridged lump with trailing
 * chunks, residue ribbons and dust puffs, and quicklime splats become clipped quads laid over
 * exposed block faces; shared helpers emit quads, derive repeatable pseudo-random values from a
 * seed, and normalize vectors with fallbacks.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.LavaScorchingVisualTimeline;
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
 * Only a holder for static nested renderers, helpers and render types; the private constructor
 * keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
public final class LavaJutsuEntityRenderer {
    private LavaJutsuEntityRenderer() {
    }

    /**
     * The handler method is an instance method, so an instance of this class must be registered on
     * the event bus for the five bindings to take effect. The rock channel entity is bound to
     * NoopRender, which adds no geometry of its own.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, NoopRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK, ScorchingStreamRockRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.SCORCHING_STREAM_ROCK_IMPACT, ScorchingStreamRockImpactRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.QUICKLIME_PROJECTILE, QuicklimeProjectileRender::new);
            RenderingRegistry.registerEntityRenderingHandler(LavaJutsuEntities.QUICKLIME_SPLAT, QuicklimeSplatRender::new);
        }
    }

    /**
     * Adds no drawing of its own; only the base renderer's default behaviour runs. Like every
     * renderer here, it zeroes field_76989_e in its constructor.
     */
    @OnlyIn(Dist.CLIENT)
    private static class NoopRender<T extends Entity> extends EntityRenderer<T> {
        private NoopRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        /**
         * The base class requires a texture location even though this renderer draws nothing with
         * it.
         */
        @Override
        public ResourceLocation func_110775_a(T entity) {
            return ROCK;
        }
    }

    /**
     * Draws a rock that is either airborne or landed, using client-side visual positions from the
     * entity rather than its raw position. Each frame it can update the two static maps below.
     */
    @OnlyIn(Dist.CLIENT)
    public static class ScorchingStreamRockRender extends EntityRenderer<LavaJutsuEntities.ScorchingStreamRockEntity> {
        public ScorchingStreamRockRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        /**
         * First visual position seen for each rock, stored on its first rendered frame and later
         * used to anchor the spit stream. The weak keys let an entry go once nothing else holds
         * the entity, and the map is shared by every instance of this renderer.
         */
        private static final Map<LavaJutsuEntities.ScorchingStreamRockEntity, Vector3d> SPAWNED_AT = new WeakHashMap<>();
        /**
         * Age at which each rock was first drawn while grounded. Once set, the value is never
         * updated. If the rock later stops being grounded, its spin still stays frozen at this
         * age, because spinAge uses the landing age whenever one exists.
         */
        private static final Map<LavaJutsuEntities.ScorchingStreamRockEntity, Float> LANDED_AT = new WeakHashMap<>();

        @Override
        public void func_225623_a_(LavaJutsuEntities.ScorchingStreamRockEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            // Adding partialTicks to the tick count lets every time-driven effect move smoothly
            // between ticks instead of jumping once per tick.
            float age = entity.field_70173_aa + partialTicks;
            int seed = entity.getVisualSeed();
            boolean grounded = entity.isGrounded();
            // Velocity is preferred. When it is near zero, the jutsu direction is used, and if
            // that is also near zero or null, straight up is used.
            Vector3d direction = safeNormalize(entity.func_213322_ci(), entity.getJutsuDirection());
            Vector3d visualPosition = entity.getClientVisualPosition(partialTicks);
            // This is the camera position minus the rock's visual position, so it is the camera
            // seen from the rock. Its length picks the detail tier, and its components are handed
            // to the drawing context.
            Vector3d cameraLocal = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(visualPosition);
            // The geometry below is built around the origin. Translating by this offset first
            // places all of it at the rock's interpolated visual position.
            Vector3d renderOffset = entity.getClientVisualRenderOffset(partialTicks);
            // Only the first frame's position is kept; later frames leave the stored value
            // unchanged.
            if (!SPAWNED_AT.containsKey(entity)) {
                SPAWNED_AT.put(entity, visualPosition);
            }
            Float landed = LANDED_AT.get(entity);
            // The landing age is recorded on the first grounded frame only. For example, if
            // grounded is first seen at age 37.4, then at age 40.4 sinceLanded is 3.0.
            if (grounded && landed == null) {
                landed = age;
                LANDED_AT.put(entity, landed);
            }
            // -1 marks a rock that has not landed yet. It is only read in the grounded branch,
            // where landed has always just been set or found, so the value there is zero or more.
            float sinceLanded = landed == null ? -1.0f : age - landed;
            // The radius grows with spawnScale(age) and is scaled by the entity's visual scale.
            // The 0.62 factor is the base size before either scale is applied.
            float radius = 0.62f * entity.getVisualScale() * LavaScorchingVisualTimeline.spawnScale(age);
            stack.func_227860_a_();
            stack.func_227861_a_(renderOffset.field_72450_a, renderOffset.field_72448_b, renderOffset.field_72449_c);
            // The context carries the current matrix and the camera-local coordinates. Its detail
            // tier comes from how far the camera is from the rock.
            GreatFireballCel.Ctx c = new GreatFireballCel.Ctx(stack.func_227866_c_().func_227870_a_(), cameraLocal.field_72450_a, cameraLocal.field_72448_b, cameraLocal.field_72449_c, GreatFireballCel.tierFor(cameraLocal.func_72433_c()), 1.0f);
            // The buffer is assigned after construction. Every Cel draw below writes into this
            // single SOLID buffer.
            c.b = buffer.getBuffer(GreatFireballCel.SOLID);
            // After landing, the spin angle stops advancing. Example: spin speed 10, direction -1,
            // age 20 gives toRadians(20 * 10 * -1 * 0.5), which is toRadians(-100).
            float spinAge = landed == null ? age : landed;
            double spin = Math.toRadians(spinAge * entity.getSpinSpeed() * entity.getSpinDirection() * 0.5f);
            // The tumble axis is the travel direction crossed with world up, so it lies horizontal
            // and perpendicular to travel. For purely vertical travel the cross product is zero,
            // so the x axis is used instead.
            Vector3d tumble = safeNormalize(direction.func_72431_c(new Vector3d(0.0, 1.0, 0.0)), new Vector3d(1.0, 0.0, 0.0));
            double[] axis = new double[]{tumble.field_72450_a, tumble.field_72448_b, tumble.field_72449_c};
            // A landed rock draws a growing pool first and then sits the rock on it, lifted by
            // 0.42 of its radius. Heat rises with the pool flare, from 0.3 up to 0.55 when flare
            // is 1.
            if (grounded) {
                float pool = LavaScorchingVisualTimeline.poolScale(sinceLanded);
                float flare = LavaScorchingVisualTimeline.poolFlare(sinceLanded, 20);
                // The pool sits 0.03 above the origin and spans 2.4 times the rock radius, scaled
                // by poolScale(sinceLanded).
                ScorchingStreamRockCel.drawPool(c, 0.0, 0.03, 0.0, radius * 2.4 * pool, 0.62f, flare, seed);
                ScorchingStreamRockCel.drawRock(c, new Vector3d(0.0, radius * 0.42, 0.0), radius, spin, axis, 0.3f + 0.25f * flare, flare, 0.0, seed);
            } else {
                // An airborne rock draws its trail, its speed-scaled drips and any spit stream
                // before the rock body. It gets crust heat from its age, no flare, and NaN where
                // the landed branch passes 0.0.
                float heat = LavaScorchingVisualTimeline.crustHeat(age);
                ScorchingStreamRockCel.drawTrail(c, Vector3d.field_186680_a, direction, radius, entity.getTrailScale(), age, seed);
                ScorchingStreamRockCel.drawDrips(c, Vector3d.field_186680_a, direction, entity.func_213322_ci().func_72433_c(), radius, age, seed);
                // The spit mouth is the spawn point pulled back 0.8 against the travel direction,
                // expressed relative to the current visual position, because everything here is
                // drawn around the rock. Example: spawned (0,64,0), direction (1,0,0), visual
                // (5,64,0) gives mouth (-5.8,0,0).
                Vector3d spawned = SPAWNED_AT.get(entity);
                float spit = LavaScorchingVisualTimeline.spitStream(age);
                // The spit stream is skipped once spitStream(age) is zero or less.
                if (spawned != null && spit > 0.0f) {
                    Vector3d mouth = spawned.func_178788_d(direction.func_186678_a(0.8)).func_178788_d(visualPosition);
                    ScorchingStreamRockCel.drawSpit(c, mouth, Vector3d.field_186680_a, radius, spit, seed, age);
                }
                ScorchingStreamRockCel.drawRock(c, Vector3d.field_186680_a, radius, spin, axis, heat, 0.0f, Double.NaN, seed);
            }
            stack.func_227865_b_();
            // FULL_LIGHT replaces the world light handed in, so the base renderer's own output
            // ignores the light level here.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(LavaJutsuEntities.ScorchingStreamRockEntity entity) {
            return ROCK;
        }
    }

    /**
     * Passes the impact's radius, progress, age, seed and eruption flag straight to the shared
     * impact drawing. The camera offset is taken relative to the entity's plain position.
     */
    @OnlyIn(Dist.CLIENT)
    public static class ScorchingStreamRockImpactRender extends EntityRenderer<LavaJutsuEntities.ScorchingStreamRockImpactEntity> {
        public ScorchingStreamRockImpactRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(LavaJutsuEntities.ScorchingStreamRockImpactEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            renderScorchingStreamRockImpact(entity.getRadius(), entity.getProgress(partialTicks), entity.field_70173_aa + partialTicks, entity.getVisualSeed(), entity.isGroundEruption(), getCameraLocal(entity), stack, buffer);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(LavaJutsuEntities.ScorchingStreamRockImpactEntity entity) {
            return STEAM;
        }
    }

    /**
     * Draws the quicklime projectile. Its size pulses over time, with a phase offset from the seed
     * so separate projectiles do not pulse together.
     */
    @OnlyIn(Dist.CLIENT)
    public static class QuicklimeProjectileRender extends EntityRenderer<LavaJutsuEntities.QuicklimeProjectileEntity> {
        public QuicklimeProjectileRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(LavaJutsuEntities.QuicklimeProjectileEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            float age = entity.field_70173_aa + partialTicks;
            // The low five bits of the seed give 0 to 31, so the phase ranges from 0 to 3.41
            // radians. Example: seed 45 gives 45 & 31 = 13, and 13 * 0.11 = 1.43.
            float seedPhase = (float)(entity.getVisualSeed() & 31) * 0.11f;
            // The radius swings by plus or minus 0.052 around 1.38, at 0.16 radians per tick.
            float baseRadius = 1.38f + 0.052f * MathHelper.func_76126_a(age * 0.16f + seedPhase);
            // The jutsu direction is preferred here, unlike the rock renderer. It falls back to
            // velocity, then to +Z.
            Vector3d direction = safeNormalize(entity.getJutsuDirection(), safeNormalize(entity.func_213322_ci(), new Vector3d(0.0, 0.0, 1.0)));
            Vector3d cameraLocal = getCameraLocal(entity);
            // Unlike the other renderers here, this one passes the world light through, so the
            // projectile darkens in dim places.
            renderQuicklimeMatterProjectile(stack, buffer, direction, cameraLocal, baseRadius, age, entity.getVisualSeed(), packedLight);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(LavaJutsuEntities.QuicklimeProjectileEntity entity) {
            return QUICKLIME_SPLAT;
        }
    }

    /**
     * Draws the splat as residue over nearby block faces, fading out as fade progress goes from 0
     * to 1.
     */
    @OnlyIn(Dist.CLIENT)
    public static class QuicklimeSplatRender extends EntityRenderer<LavaJutsuEntities.QuicklimeSplatEntity> {
        public QuicklimeSplatRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(LavaJutsuEntities.QuicklimeSplatEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            renderQuicklimeSplat(entity, entity.getFadeProgress(partialTicks), entity.field_70173_aa + partialTicks, stack, buffer);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(LavaJutsuEntities.QuicklimeSplatEntity entity) {
            return QUICKLIME_SPLAT;
        }
    }

    /**
     * Builds a frame of forward, right and up, then draws a wobbling main lump, five trailing
     * chunks and four residue ribbons into the solid matter type. Eight dust puffs go into the
     * translucent dust type. Every offset is a fixed multiple of radius times a seeded random
     * value, so one projectile keeps the same shape from frame to frame.
     */
    private static void renderQuicklimeMatterProjectile(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction, Vector3d cameraLocal, float radius, float age, int seed, int packedLight) {
        Vector3d forward = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
        // Right is horizontal and perpendicular to forward. Up is then right crossed with forward,
        // falling back to +Y.
        Vector3d right = safeRight(forward);
        Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0, 1.0, 0.0));

        // The lump drifts slightly off-axis, up to 3.5% of the radius sideways and 2.6%
        // vertically. Different seed masks and rates keep the two motions out of step.
        double sideWobble = MathHelper.func_76126_a(age * 0.13f + (float)(seed & 31)) * (double)radius * 0.035;
        double liftWobble = MathHelper.func_76134_b(age * 0.11f + (float)(seed & 17)) * (double)radius * 0.026;
        Vector3d center = right.func_186678_a(sideWobble).func_178787_e(up.func_186678_a(liftWobble));

        IVertexBuilder matter = buffer.getBuffer(QUICKLIME_MATTER_RENDER);
        // The main lump is stretched along the travel direction (0.92) and flattened sideways
        // (0.66) and vertically (0.58). Salt 0 sets it apart from the chunks.
        renderQuicklimeLump(stack, matter, center, forward, right, up, radius, 0.92, 0.66, 0.58, age, seed, packedLight, 0);
        for (int i = 0; i < 5; i++) {
            // Each chunk sits 0.42 to 1.14 radii behind and up to 0.33 radii to either side. Its
            // lift runs from -0.176 to +0.244 radii, so chunks lean upward. Chunk radii run from
            // 0.135 to 0.29 of the main radius.
            double back = (double)radius * (0.42 + random01(seed, i, 181.0) * 0.72);
            double side = (random01(seed, i, 183.0) - 0.5) * (double)radius * 0.66;
            double lift = (random01(seed, i, 185.0) - 0.42) * (double)radius * 0.42;
            float chunkRadius = radius * (0.135f + (float)random01(seed, i, 187.0) * 0.155f);
            Vector3d chunkCenter = center.func_178788_d(forward.func_186678_a(back)).func_178787_e(right.func_186678_a(side)).func_178787_e(up.func_186678_a(lift));
            // Each chunk gets its own time rate (0.82 + 0.04 * i), a seed shifted by 29 * i, and
            // salt 7 + i. Because of this, no two chunks tumble or ridge in step with each other
            // or with the main lump.
            renderQuicklimeLump(stack, matter, chunkCenter, forward, right, up, chunkRadius, 0.88, 0.72, 0.64, age * (0.82f + (float)i * 0.04f), seed + i * 29, packedLight, 7 + i);
        }

        IVertexBuilder residue = buffer.getBuffer(QUICKLIME_DUST_RENDER);
        renderQuicklimeResidueDrag(stack, residue, forward, right, up, cameraLocal, radius, age, seed, packedLight);
        renderQuicklimeDustPuffs(stack, residue, forward, right, up, radius, age, seed, packedLight);
    }

    /**
     * Draws a deformed sphere as 8 latitude rings by 14 longitude segments, which makes 112 quads,
     * each given its own shade. The longitude is offset by a tumble angle. The sign of that angle
     * flips with seed parity, and its rate varies with the low two bits of salt.
     */
    private static void renderQuicklimeLump(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float radius, double forwardScale, double sideScale, double verticalScale, float age, int seed, int packedLight, int salt) {
        int rings = 8;
        int segments = 14;
        // Example: age 10, salt 0 and an even seed give 10 * 0.075 = 0.75 radians. Salt also adds
        // a fixed 0.41 radians per unit so chunks start at different angles.
        double tumble = age * (0.075 + (double)(salt & 3) * 0.006) * ((seed & 1) == 0 ? 1.0 : -1.0) + (double)salt * 0.41;
        for (int ring = 0; ring < rings; ring++) {
            // Theta runs from -pi/2 to +pi/2, bottom to top, and v follows the ring index from 0
            // to 1.
            double theta0 = -Math.PI / 2.0 + Math.PI * (double)ring / (double)rings;
            double theta1 = -Math.PI / 2.0 + Math.PI * (double)(ring + 1) / (double)rings;
            float v0 = (float)ring / (float)rings;
            float v1 = (float)(ring + 1) / (float)rings;
            for (int segment = 0; segment < segments; segment++) {
                double phi0 = Math.PI * 2.0 * (double)segment / (double)segments + tumble;
                double phi1 = Math.PI * 2.0 * (double)(segment + 1) / (double)segments + tumble;
                float u0 = (float)segment / (float)segments;
                float u1 = (float)(segment + 1) / (float)segments;
                Vector3d p1 = quicklimeLumpPoint(center, forward, right, up, radius, forwardScale, sideScale, verticalScale, theta0, phi0, age, seed, salt);
                Vector3d p2 = quicklimeLumpPoint(center, forward, right, up, radius, forwardScale, sideScale, verticalScale, theta0, phi1, age, seed, salt);
                Vector3d p3 = quicklimeLumpPoint(center, forward, right, up, radius, forwardScale, sideScale, verticalScale, theta1, phi1, age, seed, salt);
                Vector3d p4 = quicklimeLumpPoint(center, forward, right, up, radius, forwardScale, sideScale, verticalScale, theta1, phi0, age, seed, salt);
                // The quad's normal is the average of its four corners minus the centre, which
                // roughly points outward from the lump. Up is used if that average lands on the
                // centre.
                Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4).func_186678_a(0.25).func_178788_d(center), up);
                // Red and green are lifted slightly above the shade and blue is lowered, each
                // clamped to 0 to 255 before use.
                int shade = quicklimeMatterShade(seed, salt, ring, segment, normal, forward);
                drawWorldQuadUvLight(stack, builder,
                        p1, p2, p3, p4,
                        u0, v1,
                        u1, v1,
                        u1, v0,
                        u0, v0,
                        MathHelper.func_76125_a(shade + 9, 0, 255),
                        MathHelper.func_76125_a(shade + 8, 0, 255),
                        MathHelper.func_76125_a(shade - 3, 0, 255),
                        255, normal, packedLight);
            }
        }
    }

    /**
     * Finds a point on an ellipsoid whose three axes are scaled separately, then pushes it in or
     * out by a ridge factor built from three sine terms. Their amplitudes add to at most 0.217, so
     * the factor stays between 0.783 and 1.217. Only the first term depends on age, so the ridges
     * creep slowly over time.
     */
    private static Vector3d quicklimeLumpPoint(Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float radius, double forwardScale, double sideScale, double verticalScale, double theta, double phi, float age, int seed, int salt) {
        double cosTheta = Math.cos(theta);
        double forwardAmount = cosTheta * Math.cos(phi);
        double sideAmount = cosTheta * Math.sin(phi);
        double upAmount = Math.sin(theta);
        double ridges = 1.0 + 0.105 * Math.sin(phi * 3.0 + theta * 4.0 + (double)seed * 0.091 + (double)salt * 0.37 + (double)age * 0.065);
        ridges += 0.070 * Math.sin(phi * 6.0 - theta * 2.3 + (double)seed * 0.173 + (double)salt * 0.61);
        ridges += 0.042 * Math.sin((forwardAmount - sideAmount + upAmount) * 8.0 + (double)seed * 0.047);
        return center
                .func_178787_e(forward.func_186678_a(forwardAmount * (double)radius * forwardScale * ridges))
                .func_178787_e(right.func_186678_a(sideAmount * (double)radius * sideScale * ridges))
                .func_178787_e(up.func_186678_a(upAmount * (double)radius * verticalScale * ridges));
    }

    /**
     * Adds grain (0 to 31) to light (0.64 to 0.90, times 22) and subtracts 22 for the roughly 26%
     * of quads marked as creases. Up-facing quads and those facing back against forward come out
     * brighter. Example: grain 0.5, a normal straight up and no crease give round(198 + 15.5 +
     * 18.04) = 232.
     */
    private static int quicklimeMatterShade(int seed, int salt, int ring, int segment, Vector3d normal, Vector3d forward) {
        double grain = random01(seed + salt * 31, ring * 19 + segment * 23, 191.0);
        double crease = random01(seed + salt * 37, ring * 31 + segment * 13, 193.0) > 0.74 ? -22.0 : 0.0;
        double light = 0.64 + Math.max(0.0, normal.field_72448_b) * 0.18 + Math.max(0.0, normal.func_72430_b(forward.func_186678_a(-1.0))) * 0.08;
        return MathHelper.func_76125_a((int)Math.round(198.0 + grain * 31.0 + light * 22.0 + crease), 174, 240);
    }

    /**
     * Draws four camera-facing streaks behind the lump. Each starts 0.34 to 0.58 radii back and
     * ends 0.82 to 1.40 radii back. The end keeps only 34% of the sideways offset and drops by
     * 0.04 radii, so the streaks draw together and sag. Widths taper from 0.055 to 0.11 radii down
     * to 0.018 to 0.038. Alpha runs from 78 to 110.
     */
    private static void renderQuicklimeResidueDrag(MatrixStack stack, IVertexBuilder builder, Vector3d forward, Vector3d right, Vector3d up, Vector3d cameraLocal, float radius, float age, int seed, int packedLight) {
        Vector3d back = forward.func_186678_a(-1.0);
        for (int i = 0; i < 4; i++) {
            double side = (random01(seed, i, 199.0) - 0.5) * (double)radius * 0.60;
            double lift = (random01(seed, i, 201.0) - 0.5) * (double)radius * 0.34;
            Vector3d offset = right.func_186678_a(side).func_178787_e(up.func_186678_a(lift));
            Vector3d start = back.func_186678_a(radius * (0.34 + random01(seed, i, 203.0) * 0.24)).func_178787_e(offset);
            Vector3d end = back.func_186678_a(radius * (0.82 + random01(seed, i, 205.0) * 0.58)).func_178787_e(offset.func_186678_a(0.34)).func_178787_e(up.func_186678_a(-radius * 0.04));
            float startWidth = radius * (0.055f + (float)random01(seed, i, 207.0) * 0.055f);
            float endWidth = radius * (0.018f + (float)random01(seed, i, 209.0) * 0.020f);
            drawTaperedRibbonLight(stack, builder, start, end, cameraLocal, startWidth, endWidth,
                    207, 209, 199, clampAlpha(78.0f + (float)random01(seed, i, 211.0) * 32.0f),
                    packedLight);
        }
    }

    /**
     * Draws eight camera-facing puffs scattered 0.48 to 1.63 radii behind the lump, on an ellipse
     * around the travel axis. The vertical spread is 72% of the sideways spread, plus a small
     * seeded jitter. Each puff spins at 3 + 0.45 * i degrees per tick, and alpha runs from 30 to
     * 64.
     */
    private static void renderQuicklimeDustPuffs(MatrixStack stack, IVertexBuilder builder, Vector3d forward, Vector3d right, Vector3d up, float radius, float age, int seed, int packedLight) {
        Vector3d back = forward.func_186678_a(-1.0);
        for (int i = 0; i < 8; i++) {
            double drift = radius * (0.48 + random01(seed, i, 223.0) * 1.15);
            double angle = random01(seed, i, 227.0) * Math.PI * 2.0;
            double spread = radius * (0.12 + random01(seed, i, 229.0) * 0.48);
            Vector3d pos = back.func_186678_a(drift)
                    .func_178787_e(right.func_186678_a(Math.cos(angle) * spread))
                    .func_178787_e(up.func_186678_a(Math.sin(angle) * spread * 0.72 + (random01(seed, i, 231.0) - 0.5) * (double)radius * 0.18));
            float size = radius * (0.040f + (float)random01(seed, i, 233.0) * 0.075f);
            int alpha = clampAlpha(30.0f + (float)random01(seed, i, 235.0) * 34.0f);
            drawCameraQuadLight(stack, builder, pos, size * 1.28f, size * (0.72f + (float)random01(seed, i, 237.0) * 0.62f), age * (3.0f + (float)i * 0.45f), 198, 200, 190, alpha, packedLight);
        }
    }

    /**
     * Nothing is drawn without a world or once fully faded. Otherwise the code scans a box from
     * radius + 1 around the centre in x and z, and from 2 below to 3 above in y. It tries the top
     * and four side faces of every block, but never the bottom. Example: radius 2 at x 10.5 spans
     * columns 7 to 13, so 7 by 7 columns times 6 layers, which is 294 blocks and 1470 face checks.
     * The cost grows with the square of the radius.
     */
    private static void renderQuicklimeSplat(LavaJutsuEntities.QuicklimeSplatEntity entity, float fadeProgress, float age, MatrixStack stack, IRenderTypeBuffer buffer) {
        World world = entity.field_70170_p;
        if (world == null) {
            return;
        }
        // Example: fade progress 0.25 gives visibility 0.75 and alpha round(191.25) = 191. Values
        // outside 0 to 1 are clamped first.
        float visibility = 1.0f - MathHelper.func_76131_a(fadeProgress, 0.0f, 1.0f);
        int alpha = clampAlpha(255.0f * visibility);
        if (alpha <= 0) {
            return;
        }

        Vector3d center = entity.func_213303_ch();
        float radius = entity.getRadius();
        IVertexBuilder splat = buffer.getBuffer(QUICKLIME_SPLAT_RENDER);

        int minX = MathHelper.func_76128_c(center.field_72450_a - (double)radius - 1.0);
        int maxX = MathHelper.func_76128_c(center.field_72450_a + (double)radius + 1.0);
        int minY = MathHelper.func_76128_c(center.field_72448_b - 2.0);
        int maxY = MathHelper.func_76128_c(center.field_72448_b + 3.0);
        int minZ = MathHelper.func_76128_c(center.field_72449_c - (double)radius - 1.0);
        int maxZ = MathHelper.func_76128_c(center.field_72449_c + (double)radius + 1.0);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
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
     * A face gets residue only if its block is loaded and the block's shape test does not return
     * true. The neighbour across the face must also not cover it. A neighbour covers the face only
     * when it is loaded, fails the second world call, and its shape test also returns false.
     * Unloaded neighbours never hide a face.
     */
    private static void drawQuicklimeSplatFace(World world, BlockPos pos, Direction face, Vector3d center, float radius, float age, MatrixStack stack, IVertexBuilder builder, int alpha) {
        if (!world.func_175667_e(pos)) {
            return;
        }
        BlockState state = world.func_180495_p(pos);
        if (state.func_196952_d(world, pos).func_197766_b()) {
            return;
        }
        BlockPos neighbor = pos.func_177972_a(face);
        if (world.func_175667_e(neighbor) && !world.func_175623_d(neighbor) && !world.func_180495_p(neighbor).func_196952_d(world, neighbor).func_197766_b()) {
            return;
        }

        // Each quad is pushed 0.008 outside the block face so it does not fight the block surface
        // for depth.
        double eps = 0.008;
        double radiusD = radius;
        Vector3d p1;
        Vector3d p2;
        Vector3d p3;
        Vector3d p4;
        // The block's top square is clipped to the square centre ± radius in x and z, which is a
        // square and not a circle. Example: block x 8, centre x 10.5, radius 2 gives x0 = max(8,
        // 8.5) = 8.5 and x1 = min(9, 12.5) = 9, a strip half a block wide.
        if (face == Direction.UP) {
            double clippedX0 = Math.max((double)pos.func_177958_n(), center.field_72450_a - radiusD);
            double clippedX1 = Math.min((double)pos.func_177958_n() + 1.0, center.field_72450_a + radiusD);
            double clippedZ0 = Math.max((double)pos.func_177952_p(), center.field_72449_c - radiusD);
            double clippedZ1 = Math.min((double)pos.func_177952_p() + 1.0, center.field_72449_c + radiusD);
            // If the block lies wholly outside the splat square on either axis, there is nothing
            // to draw.
            if (clippedX1 <= clippedX0 || clippedZ1 <= clippedZ0) {
                return;
            }
            double y = (double)pos.func_177956_o() + 1.0 + eps;
            p1 = new Vector3d(clippedX0, y, clippedZ0);
            p2 = new Vector3d(clippedX1, y, clippedZ0);
            p3 = new Vector3d(clippedX1, y, clippedZ1);
            p4 = new Vector3d(clippedX0, y, clippedZ1);
        } else if (face == Direction.NORTH || face == Direction.SOUTH) {
            double clippedX0 = Math.max((double)pos.func_177958_n(), center.field_72450_a - radiusD);
            double clippedX1 = Math.min((double)pos.func_177958_n() + 1.0, center.field_72450_a + radiusD);
            double clippedY0 = Math.max((double)pos.func_177956_o(), center.field_72448_b - radiusD);
            double clippedY1 = Math.min((double)pos.func_177956_o() + 1.0, center.field_72448_b + radiusD);
            if (clippedX1 <= clippedX0 || clippedY1 <= clippedY0) {
                return;
            }
            // The corner order is mirrored between north and south, and between west and east.
            // This way each quad winds the same way when viewed from outside its own face.
            if (face == Direction.NORTH) {
                double z = (double)pos.func_177952_p() - eps;
                p1 = new Vector3d(clippedX0, clippedY0, z);
                p2 = new Vector3d(clippedX1, clippedY0, z);
                p3 = new Vector3d(clippedX1, clippedY1, z);
                p4 = new Vector3d(clippedX0, clippedY1, z);
            } else {
                double z = (double)pos.func_177952_p() + 1.0 + eps;
                p1 = new Vector3d(clippedX1, clippedY0, z);
                p2 = new Vector3d(clippedX0, clippedY0, z);
                p3 = new Vector3d(clippedX0, clippedY1, z);
                p4 = new Vector3d(clippedX1, clippedY1, z);
            }
        } else if (face == Direction.WEST || face == Direction.EAST) {
            double clippedZ0 = Math.max((double)pos.func_177952_p(), center.field_72449_c - radiusD);
            double clippedZ1 = Math.min((double)pos.func_177952_p() + 1.0, center.field_72449_c + radiusD);
            double clippedY0 = Math.max((double)pos.func_177956_o(), center.field_72448_b - radiusD);
            double clippedY1 = Math.min((double)pos.func_177956_o() + 1.0, center.field_72448_b + radiusD);
            if (clippedZ1 <= clippedZ0 || clippedY1 <= clippedY0) {
                return;
            }
            if (face == Direction.WEST) {
                double x = (double)pos.func_177958_n() - eps;
                p1 = new Vector3d(x, clippedY0, clippedZ1);
                p2 = new Vector3d(x, clippedY0, clippedZ0);
                p3 = new Vector3d(x, clippedY1, clippedZ0);
                p4 = new Vector3d(x, clippedY1, clippedZ1);
            } else {
                double x = (double)pos.func_177958_n() + 1.0 + eps;
                p1 = new Vector3d(x, clippedY0, clippedZ0);
                p2 = new Vector3d(x, clippedY0, clippedZ1);
                p3 = new Vector3d(x, clippedY1, clippedZ1);
                p4 = new Vector3d(x, clippedY1, clippedZ0);
            }
        } else {
            return;
        }

        // Side faces take their UVs projected through their vertical column so the residue reads as
        // one continuous sheet instead of separate per-block stripes.
        Vector3d normal = directionNormal(face);
        // The matrix stack is at the entity's position, which is also centre, so world corners are
        // made relative to centre. The colour is white, alpha carries the fade, and
        // drawWorldQuadUv applies FULL_LIGHT.
        drawWorldQuadUv(stack, builder,
                p1.func_178788_d(center), p2.func_178788_d(center), p3.func_178788_d(center), p4.func_178788_d(center),
                quicklimeSplatU(p1, face, center, radiusD, age), quicklimeSplatV(p1, face, center, radiusD, age),
                quicklimeSplatU(p2, face, center, radiusD, age), quicklimeSplatV(p2, face, center, radiusD, age),
                quicklimeSplatU(p3, face, center, radiusD, age), quicklimeSplatV(p3, face, center, radiusD, age),
                quicklimeSplatU(p4, face, center, radiusD, age), quicklimeSplatV(p4, face, center, radiusD, age),
                255, 255, 255, alpha, normal);
    }

    /**
     * Maps the projected x across centre ± radius onto 0 to 1, then pushes it along the radial x
     * direction by the ripple flow before clamping. Example: radius 2 and a point 1 block east of
     * centre give a base of (1 + 2) / 4 = 0.75 before the flow is added.
     */
    private static float quicklimeSplatU(Vector3d point, Direction face, Vector3d center, double radius, float age) {
        double sourceX = quicklimeSplatProjectedX(point, face, center);
        double sourceZ = quicklimeSplatProjectedZ(point, face, center);
        double relX = sourceX - center.field_72450_a;
        double relZ = sourceZ - center.field_72449_c;
        double base = uvRaw(sourceX, center.field_72450_a, radius);
        double flow = quicklimeSplatFlow(relX, relZ, radius, age);
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        // Right at the centre the radial direction is undefined, so the flow offset is skipped
        // there.
        if (dist > 1.0E-6) {
            base += (relX / dist) * flow;
        }
        return clampUv(base);
    }

    /**
     * The same as U but along z. Both read the same flow value, so the texture ripples outward
     * from the centre.
     */
    private static float quicklimeSplatV(Vector3d point, Direction face, Vector3d center, double radius, float age) {
        double sourceX = quicklimeSplatProjectedX(point, face, center);
        double sourceZ = quicklimeSplatProjectedZ(point, face, center);
        double relX = sourceX - center.field_72450_a;
        double relZ = sourceZ - center.field_72449_c;
        double base = uvRaw(sourceZ, center.field_72449_c, radius);
        double flow = quicklimeSplatFlow(relX, relZ, radius, age);
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        if (dist > 1.0E-6) {
            base += (relZ / dist) * flow;
        }
        return clampUv(base);
    }

    /**
     * On west and east faces, a point below the centre height moves out along x by its depth below
     * the centre, scaled by the face's x component. This lays the wall residue out as if it were
     * folded flat onto the ground.
     */
    private static double quicklimeSplatProjectedX(Vector3d point, Direction face, Vector3d center) {
        double x = point.field_72450_a;
        if (face == Direction.WEST || face == Direction.EAST) {
            x += (double)face.func_82601_c() * Math.max(0.0, center.field_72448_b - point.field_72448_b);
        }
        return x;
    }

    /**
     * The same for north and south faces along z. On top faces both projections leave the point
     * unchanged.
     */
    private static double quicklimeSplatProjectedZ(Vector3d point, Direction face, Vector3d center) {
        double z = point.field_72449_c;
        if (face == Direction.NORTH || face == Direction.SOUTH) {
            z += (double)face.func_82599_e() * Math.max(0.0, center.field_72448_b - point.field_72448_b);
        }
        return z;
    }

    /**
     * Gives a ripple offset that travels outward over time. A cubed fall-off makes it fade toward
     * the edge: at half the radius it is 0.125 of full strength, and at the edge it is zero. Rings
     * are about 1.32 blocks apart, one cycle takes about 50.5 ticks, and the peak offset is
     * 0.02484 in texture units. A radius of zero or less returns 0 before any division.
     */
    private static double quicklimeSplatFlow(double relX, double relZ, double radius, float age) {
        if (radius <= 0.0) {
            return 0.0;
        }
        double dist = Math.sqrt(relX * relX + relZ * relZ);
        double normalized = MathHelper.func_151237_a(dist / radius, 0.0, 1.0);
        double edgeFade = 1.0 - normalized;
        edgeFade = edgeFade * edgeFade * edgeFade;
        double time = age * (double)QUICKLIME_SPLAT_FLOW_SPEED * 0.05;
        double phase = dist * QUICKLIME_SPLAT_FLOW_FREQUENCY - time;
        return Math.sin(phase * Math.PI * 2.0) * QUICKLIME_SPLAT_FLOW_STRENGTH * edgeFade;
    }

    /**
     * Public entry point for drawing an impact. This overload always passes a ground drop of 0.0.
     */
    public static void renderScorchingStreamRockImpact(float radius, float progress, float age, int seed, boolean eruption, Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffer) {
        renderScorchingStreamRockImpact(radius, age, seed, eruption, 0.0, cameraLocal, stack, buffer);
    }

    public static void renderScorchingStreamRockImpact(float radius, float age, int seed, boolean eruption, double groundDrop, Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffer) {
        ScorchingStreamRockCel.renderImpact(stack, buffer, cameraLocal, radius, age, seed, eruption, groundDrop);
    }

    /**
     * Half-widths at or below 0.001, a non-positive alpha, or a near-zero length draw nothing. The
     * side vector is the line crossed with the direction to the camera, so the strip widens across
     * the viewer's line of sight. V runs along the strip.
     */
    private static void drawTaperedRibbonLight(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, Vector3d cameraLocal, float startHalfWidth, float endHalfWidth, int r, int g, int b, int a, int packedLight) {
        if (a <= 0 || startHalfWidth <= 0.001f || endHalfWidth <= 0.001f) {
            return;
        }
        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 1.0E-6) {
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
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
                0.0f, 0.0f,
                r, g, b, a, view, packedLight);
    }

    /**
     * Draws one quad where all four corners share one normalized normal, falling back to up, and
     * are drawn at FULL_LIGHT.
     */
    private static void drawWorldQuadUv(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4, int r, int g, int b, int alpha, Vector3d normalDirection) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0, 1.0, 0.0));
        vertex(builder, matrix, normal, p1, u1, v1, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(builder, matrix, normal, p2, u2, v2, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(builder, matrix, normal, p3, u3, v3, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
        vertex(builder, matrix, normal, p4, u4, v4, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c);
    }

    /**
     * The same as drawWorldQuadUv except that the caller's light value is written in place of
     * FULL_LIGHT.
     */
    private static void drawWorldQuadUvLight(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4, int r, int g, int b, int alpha, Vector3d normalDirection, int packedLight) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0, 1.0, 0.0));
        vertexLight(builder, matrix, normal, p1, u1, v1, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p2, u2, v2, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p3, u3, v3, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c, packedLight);
        vertexLight(builder, matrix, normal, p4, u4, v4, r, g, b, alpha, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c, packedLight);
    }

    /**
     * Draws a square placed at center and oriented by the rotation taken from Minecraft's render
     * manager. It then turns by rotationDegrees about Vector3f.field_229183_f_. The stack calls
     * around it keep these transforms from affecting the caller's later quads. Tiny or invisible
     * puffs return before any stack change.
     */
    private static void drawCameraQuadLight(MatrixStack stack, IVertexBuilder vb, Vector3d center, float halfWidth, float halfHeight, float rotationDegrees, int r, int g, int b, int a, int packedLight) {
        if (a <= 0 || halfWidth <= 0.001f || halfHeight <= 0.001f) {
            return;
        }
        stack.func_227860_a_();
        stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        vertexLight(vb, matrix, normal, -halfWidth, -halfHeight, 0.0f, 0.0f, 1.0f, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, halfWidth, -halfHeight, 0.0f, 1.0f, 1.0f, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, halfWidth, halfHeight, 0.0f, 1.0f, 0.0f, r, g, b, a, packedLight);
        vertexLight(vb, matrix, normal, -halfWidth, halfHeight, 0.0f, 0.0f, 0.0f, r, g, b, a, packedLight);
        stack.func_227865_b_();
    }

    /**
     * Every vertex helper writes position, colour, UV, overlay, light and normal in the same order
     * and then ends the vertex. The three vertex overloads always write FULL_LIGHT, and this one
     * also fixes the normal to up.
     */
    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int r, int g, int b, int a) {
        vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, 0.0f, 1.0f, 0.0f).func_181675_d();
    }

    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
        vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
    }

    private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
        vb.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
    }

    /**
     * The light variants write the caller's light value. This float-coordinate one also fixes the
     * normal to up, while the Vector3d one takes a normal.
     */
    private static void vertexLight(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int r, int g, int b, int a, int packedLight) {
        vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(packedLight).func_227887_a_(normal, 0.0f, 1.0f, 0.0f).func_181675_d();
    }

    private static void vertexLight(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int r, int g, int b, int a, float normalX, float normalY, float normalZ, int packedLight) {
        vb.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(packedLight).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
    }

    /**
     * Uses the entity's plain position, not a partial-tick or visual position. Objects that move
     * fast may therefore see a slightly stale camera offset.
     */
    private static Vector3d getCameraLocal(Entity entity) {
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        return camera.func_178788_d(entity.func_213303_ch());
    }

    /**
     * Returns the value normalized when it is non-null with a squared measure of at least 1.0E-6.
     * Otherwise it returns the normalized fallback, and +Y if the fallback is also null or tiny.
     * Example: zero velocity with a null fallback gives (0, 1, 0).
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0E-6) {
            return fallback == null || fallback.func_189985_c() < 1.0E-6 ? new Vector3d(0.0, 1.0, 0.0) : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    /**
     * Uses (-z, 0, x), which ignores y, so the result is always horizontal. Example: forward (0,
     * 0, 1) gives (-1, 0, 0). A straight up or down forward gives (1, 0, 0).
     */
    private static Vector3d safeRight(Vector3d direction) {
        Vector3d right = new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a);
        if (right.func_189985_c() < 1.0E-6) {
            right = new Vector3d(1.0, 0.0, 0.0);
        }
        return right.func_72432_b();
    }

    /**
     * A null direction is treated as up.
     */
    private static Vector3d directionNormal(Direction direction) {
        Direction safeDirection = direction == null ? Direction.UP : direction;
        return new Vector3d(safeDirection.func_82601_c(), safeDirection.func_96559_d(), safeDirection.func_82599_e());
    }

    /**
     * t is clamped to 0 to 1, so neither lerp can extrapolate past its end points.
     */
    private static Vector3d lerp(Vector3d start, Vector3d end, float t) {
        return start.func_178787_e(end.func_178788_d(start).func_186678_a(MathHelper.func_76131_a(t, 0.0f, 1.0f)));
    }

    private static float lerp(float start, float end, float t) {
        return start + (end - start) * MathHelper.func_76131_a(t, 0.0f, 1.0f);
    }

    /**
     * Maps centre - radius to 0 and centre + radius to 1. Example: centre 10, radius 2 and value
     * 11 give 0.75.
     */
    private static double uvRaw(double value, double center, double radius) {
        return (value - (center - radius)) / (radius * 2.0);
    }

    private static float clampUv(double value) {
        return (float)MathHelper.func_151237_a(value, 0.0, 1.0);
    }

    /**
     * Computes 3t^2 - 2t^3 after clamping, so the result eases in and out. Example: 0.25 gives
     * 0.15625.
     */
    private static float smoothstep(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * Rounds before clamping, so 191.25 becomes 191, and any negative value becomes 0.
     */
    private static int clampAlpha(float value) {
        return MathHelper.func_76125_a(Math.round(value), 0, 255);
    }

    /**
     * Takes the fractional part of a scaled sine of the seed, the index and the salt, which always
     * lies in 0 to 1. The same inputs always give the same value, so shapes stay stable from frame
     * to frame. Each distinct salt in this code is a separate random stream for a separate
     * property.
     */
    private static double random01(int seed, int index, double salt) {
        double value = Math.sin((double)seed * 12.9898 + (double)index * 78.233 + salt * 37.719) * 43758.5453;
        return value - Math.floor(value);
    }

    /**
     * Light value passed in place of world light wherever these renderers draw at constant
     * brightness.
     */
    private static final int FULL_LIGHT = 15728880;
    private static final ResourceLocation ROCK = new ResourceLocation("iceeramen", "textures/effects/lava/scorching_stream_rock_body.png");
    private static final ResourceLocation LAVA_GLOW = new ResourceLocation("iceeramen", "textures/effects/lava/lava_radial_glow.png");
    private static final ResourceLocation SMEAR = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_smear.png");
    private static final ResourceLocation STEAM = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_steam_puff.png");
    private static final ResourceLocation QUICKLIME_SPLAT = new ResourceLocation("iceeramen", "textures/effects/lava/quicklime/quicklime_congealing_splat.png");
    private static final ResourceLocation QUICKLIME_MATTER = new ResourceLocation("iceeramen", "textures/effects/lava/quicklime/quicklime_matter.png");
    /**
     * These constants tune quicklimeSplatFlow: the speed scales time, the frequency sets how far
     * apart the rings are, and the strength is the peak UV offset.
     */
    private static final float QUICKLIME_SPLAT_FLOW_SPEED = 0.396f;
    private static final float QUICKLIME_SPLAT_FLOW_FREQUENCY = 0.756f;
    private static final float QUICKLIME_SPLAT_FLOW_STRENGTH = 0.02484f;
    /**
     * Built once when the class loads. Matter is solid with the matter texture, while dust and
     * splat both use the splat texture with translucent blending. Dust uses the lit variant.
     */
    private static final RenderType QUICKLIME_MATTER_RENDER = LavaRenderTypes.solid("iceeramen_lava_quicklime_matter", QUICKLIME_MATTER, false);
    private static final RenderType QUICKLIME_DUST_RENDER = LavaRenderTypes.translucentLit("iceeramen_lava_quicklime_dust", QUICKLIME_SPLAT, true);
    private static final RenderType QUICKLIME_SPLAT_RENDER = LavaRenderTypes.translucent("iceeramen_lava_quicklime_splat", QUICKLIME_SPLAT, true);
    /**
     * Extends RenderType to reach its protected factory method and its shared state fields. Every
     * factory uses the same vertex format, draw mode and a 65536 buffer. They differ only in
     * texture, transparency and three of the state fields.
     */
    @OnlyIn(Dist.CLIENT)
    private static class LavaRenderTypes extends net.minecraft.client.renderer.RenderType {
        /**
         * Source colour times alpha is added onto what is already drawn. Teardown turns blending
         * off and restores the default blend function.
         */
        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lava_additive_transparency", () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
        /**
         * Colour uses normal alpha blending. Alpha uses ONE and ONE_MINUS_SRC_ALPHA, so the alpha
         * already in the target is kept and not faded.
         */
        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lava_translucent_transparency", () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });

        private LavaRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        private static net.minecraft.client.renderer.RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Uses field_228510_b_ for transparency, in place of either custom blend state. Two other
         * state fields take field_228528_t_ and field_228495_E_.
         */
        private static net.minecraft.client.renderer.RenderType solid(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228510_b_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        private static net.minecraft.client.renderer.RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Identical to translucent except for one state field, which takes field_228528_t_, the
         * same value solid uses.
         */
        private static net.minecraft.client.renderer.RenderType translucentLit(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Uses field_228523_o_ in place of a texture state. All other settings match translucent.
         */
        private static net.minecraft.client.renderer.RenderType translucentNoTexture(String name, boolean sorting) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    sorting,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(field_228523_o_)
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }
}
