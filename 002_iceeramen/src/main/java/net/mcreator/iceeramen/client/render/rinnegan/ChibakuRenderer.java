/*
 * Renders a ChibakuEntity each frame. It first works out the entity's position between ticks, then
 * draws the black core sphere. Next it poses and draws every debris chunk from a ChibakuAssembly
 * cached per entity, using the block models of the terrain palette, and then draws the flying
 * fragments after a ground impact. Particle effects run at most once per game tick, vapor cones
 * trail the mass while it falls, and a pulsing pressure sphere marks the impact. Poses are world
 * positions, and each is drawn relative to the interpolated entity position. Registration binds
 * the renderer when ModelRegistryEvent fires on the mod event bus.
 */
package net.mcreator.iceeramen.client.render.rinnegan;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.DoubleUnaryOperator;

import net.mcreator.iceeramen.entity.renderer.RinneganJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.jutsu.ChibakuAssembly;
import net.mcreator.iceeramen.systems.jutsu.ChibakuEntities;
import net.mcreator.iceeramen.systems.jutsu.ChibakuEntity;
import net.mcreator.iceeramen.systems.jutsu.ChibakuLifecycle;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Draws the Chibaku Tensei cluster. Each debris chunk is drawn from real baked block models posed
 * by the assembly, so every chunk keeps its own shape and material.
 */
@OnlyIn(Dist.CLIENT)
public final class ChibakuRenderer extends EntityRenderer<ChibakuEntity> {
    /** Plain white texture for the untextured meshes (black heart, vapor). */
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    /**
     * Weak keys let a Visual go once its entity is no longer reachable; meanwhile the assembly is
     * built only once per entity.
     */
    private final Map<ChibakuEntity, Visual> visuals = new WeakHashMap<>();
    /**
     * Reseeded to 42 before each quad lookup, so random model variants come out the same every
     * frame.
     */
    private final Random random = new Random();

    public ChibakuRenderer(EntityRendererManager manager) {
        super(manager);
        // A shadow radius of zero turns off the entity shadow.
        this.field_76989_e = 0;
    }

    public static void register() {
        // Must run before ModelRegistryEvent fires, or the renderer is never bound.
        FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
    }

    public static final class Registration {
        @SubscribeEvent
        public void models(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(ChibakuEntities.SPHERE, ChibakuRenderer::new);
        }
    }

    @Override
    public ResourceLocation func_110775_a(ChibakuEntity entity) {
        // The block atlas, which every chunk quad samples from.
        return AtlasTexture.field_110575_b;
    }

    @Override
    public void func_225623_a_(ChibakuEntity e, float yaw, float ticks, MatrixStack stack,
                               IRenderTypeBuffer buffers, int light) {
        // The entity position, interpolated between the previous and current tick by the partial
        // tick.
        Vector3d orbit = new Vector3d(MathHelper.func_219803_d(ticks, e.field_70142_S, e.func_226277_ct_()),
                MathHelper.func_219803_d(ticks, e.field_70137_T, e.func_226278_cu_()),
                MathHelper.func_219803_d(ticks, e.field_70136_U, e.func_226281_cx_()));
        // Vector from the entity to the camera, used for the distance check and passed to the
        // pressure sphere.
        Vector3d local = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(orbit);
        double age = e.age(ticks), life = e.life(ticks);
        // The black core shows until breakup; on impact it lasts 30 ticks, an airburst shrinks it away over 8.
        if (e.phase() != ChibakuLifecycle.Phase.BREAKUP
                && (e.phase() != ChibakuLifecycle.Phase.IMPACT || age < 30.0)
                && (!e.airburst() || age < 8.0)) {
            blackHeart(stack, buffers, ChibakuLifecycle.coreRadius(life)
                    * (e.airburst() ? 1.0 - age / 8.0 : 1.0));
        }
        // With an empty palette only the core is drawn; block() wraps indices by palette size,
        // which would divide by zero.
        if (e.terrain().palette.isEmpty()) return;

        // The assembly is built from the entity's seed and terrain, so each frame reuses one
        // layout.
        Visual visual = visuals.computeIfAbsent(e, key -> new Visual(new ChibakuAssembly(e.seed(), e.terrain())));
        boolean detonation = e.phase() == ChibakuLifecycle.Phase.IMPACT;
        boolean fractureTime = e.phase() == ChibakuLifecycle.Phase.BREAKUP;
        // Breakup fracture rises from 0 to 1 over its first 20 ticks; age 10 gives 0.5.
        double fracture = fractureTime ? Math.min(1.0, age / 20.0) : 0.0;
        double clock = detonation || fractureTime ? life - age : life;
        // Within 128 blocks each chunk is drawn block by block; farther out, as one block.
        boolean nearby = local.func_189985_c() <= 128.0 * 128.0;
        IVertexBuilder buffer = buffers.getBuffer(RenderType.func_228640_c_(AtlasTexture.field_110575_b));
        for (ChibakuAssembly.Chunk chunk : visual.assembly.chunks) {
            // During impact, chunks follow the impact pose, which also takes age and the airburst
            // flag; in every other phase they follow the normal pose.
            ChibakuAssembly.Pose pose = detonation
                    ? visual.assembly.impactPose(chunk, clock, orbit, age, e.airburst())
                    : visual.assembly.pose(chunk, clock, orbit);
            drawChunk(e, chunk, pose, orbit, fracture, !nearby, stack, buffer, light);
        }
        // After a ground impact, scattered fragments fly for up to 120 ticks.
        if (detonation && !e.airburst() && age < 120.0) {
            for (ChibakuAssembly.Fragment fragment : visual.assembly.fragments) {
                ChibakuAssembly.Pose pose = visual.assembly.fragmentPose(fragment, orbit, age);
                stack.func_227860_a_();
                transform(stack, pose, orbit, 0.0);
                // Fragments are single blocks at unit scale, centred on their pose with all six
                // faces on.
                stack.func_227861_a_(-0.5, -0.5, -0.5);
                block(e, fragment.state, 0b111111, stack, buffer, light);
                stack.func_227865_b_();
            }
        }
        // Effects run after drawing; effects() itself limits them to once per game tick.
        effects(e, visual, life, age, orbit);
        if (e.phase() == ChibakuLifecycle.Phase.FALLING) vapor(age, stack, buffers);
        // Impact shockwave: a white pressure sphere at the impact point, pulsing every 5 ticks.
        if (e.phase() == ChibakuLifecycle.Phase.IMPACT && age < 30.0) {
            Vector3d beside = e.impactPoint().func_178788_d(orbit);
            // wave runs 0 to 1 over each 5 ticks; at age 7 it is 0.4, giving radius 25.6 and alpha
            // 0.156.
            double wave = (age % 5) / 5.0;
            double radius = 64.0 * wave;
            stack.func_227860_a_();
            stack.func_227861_a_(beside.field_72450_a, beside.field_72448_b, beside.field_72449_c);
            float alpha = (float) (0.26 * (1.0 - wave));
            RinneganJutsuEntityRenderer
                    .renderWhitePressureSphere(stack, buffers, (float) radius, local.func_178788_d(beside), alpha);
            stack.func_227865_b_();
        }
        super.func_225623_a_(e, yaw, ticks, stack, buffers, light);
    }

    /**
     * Per-entity cache: the assembly, plus the tick, life and phase from the last effects pass, so
     * particles fire only on changes.
     */
    private static final class Visual {
        final ChibakuAssembly assembly;
        long lastEffectTick = Long.MIN_VALUE;
        /**
         * Starting at -1 lets a chunk with arrival 0 count as new on the first pass.
         */
        double lastLife = -1.0;
        ChibakuLifecycle.Phase lastPhase;

        Visual(ChibakuAssembly assembly) {
            this.assembly = assembly;
        }
    }

    private void drawChunk(ChibakuEntity e, ChibakuAssembly.Chunk chunk, ChibakuAssembly.Pose pose,
                           Vector3d origin, double fracture, boolean distant, MatrixStack stack,
                           IVertexBuilder buffer, int light) {
        // Returns before the push, so nothing is left to pop.
        if (pose.scale <= 0.0) return;
        stack.func_227860_a_();
        transform(stack, pose, origin, fracture);
        if (distant) {
            // Far away, a chunk is drawn as a single block scaled to its footprint.
            float size = (float) (24.0 / 13.0 * Math.cbrt(chunk.blocks.size()));
            stack.func_227862_a_(size, size, size);
            stack.func_227861_a_(-0.5, -0.5, -0.5);
            // Uses the first block's state, so each chunk must hold at least one block.
            block(e, chunk.blocks.get(0).state, 0b111111, stack, buffer, light);
            stack.func_227865_b_();
            return;
        }
        for (ChibakuAssembly.Block cell : chunk.blocks) {
            stack.func_227860_a_();
            // Blocks are scaled up so neighbours overlap into one fused piece.
            stack.func_227861_a_(cell.offset.field_72450_a, cell.offset.field_72448_b, cell.offset.field_72449_c);
            // Each block is drawn at 1.92 times its size around its cell offset.
            float size = 96.0f / 50.0f;
            stack.func_227862_a_(size, size, size);
            // Centres the unit block model on the point before drawing.
            stack.func_227861_a_(-0.5, -0.5, -0.5);
            block(e, cell.state, 0b111111, stack, buffer, light);
            stack.func_227865_b_();
        }
        stack.func_227865_b_();
    }

    private static void transform(MatrixStack stack, ChibakuAssembly.Pose pose, Vector3d origin,
                                  double fracture) {
        // Fracture pushes chunks out by up to 1.8 times and drops them by fracture² × 7; at 0.5
        // that is 1.4 times out and 1.75 down.
        Vector3d local = pose.position.func_178788_d(origin).func_186678_a(1.0 + fracture * 0.8);
        stack.func_227861_a_(local.field_72450_a, local.field_72448_b - fracture * fracture * 7.0, local.field_72449_c);
        // Angles are degrees, applied yaw about Y, then pitch about X, then roll about Z.
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((float) pose.yaw));
        stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_((float) pose.pitch));
        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) pose.roll));
        // Chunks shrink to nothing as fracture reaches 1.
        float shrink = (float) (pose.scale * (1.0 - fracture));
        stack.func_227862_a_(shrink, shrink, shrink);
    }

    private static void effects(ChibakuEntity e, Visual v, double life, double age, Vector3d orbit) {
        long gameTime = e.field_70170_p.func_82737_E();
        // Several frames share one tick; returning before the state update keeps that tick's
        // effects from repeating.
        if (v.lastEffectTick == gameTime) return;
        if (e.phase() == ChibakuLifecycle.Phase.FORMING || e.phase() == ChibakuLifecycle.Phase.FORMED) {
            // Dust only at the moment a chunk arrives on the mass.
            for (ChibakuAssembly.Chunk chunk : v.assembly.chunks) {
                // A chunk counts as arriving when its arrival time falls after the last pass's
                // life and at or before now. The 2-tick window skips any backlog: from lastLife -1
                // to life 40, only arrivals above 38 puff.
                if (chunk.arrival > v.lastLife && chunk.arrival <= life
                        && (life - chunk.arrival) < 2.0) { // fresh arrivals only
                    ChibakuParticles.attach(e, v.assembly.pose(chunk, life, orbit).position,
                            chunk.blocks.get(0).state);
                }
            }
        } else if (e.phase() == ChibakuLifecycle.Phase.IMPACT) {
            // The prime blast fires on the first pass after switching to impact, if age is under
            // 2. Follow-up blasts fire at whole ages divisible by 4 up to 28.
            boolean first = v.lastPhase != e.phase() && age < 2.0;
            if (first || (age < 30.0 && (int) age % 4 == 0)) ChibakuParticles.blast(e, age, first);
        }
        v.lastEffectTick = gameTime;
        v.lastLife = life;
        v.lastPhase = e.phase();
    }

    private void block(ChibakuEntity e, int stateIndex, int visibleFaces, MatrixStack stack,
                       IVertexBuilder buffer, int light) {
        Minecraft mc = Minecraft.func_71410_x();
        // Indices wrap around the palette size, so any index maps to a state.
        BlockState state = e.terrain().palette.get(stateIndex % e.terrain().palette.size());
        IBakedModel model = mc.func_175602_ab().func_175023_a().func_178125_b(state);
        for (Direction side : Direction.values()) {
            // Bit n of the mask enables the face whose Direction ordinal is n; 0b111111 enables
            // all six.
            if ((visibleFaces & (1 << side.ordinal())) == 0) continue;
            random.setSeed(42L);
            quads(e, state, model.func_200117_a(state, side, random), visibleFaces, stack, buffer, light);
        }
        random.setSeed(42L);
        // Quads with no cull face are drawn too, filtered by their own face bit.
        quads(e, state, model.func_200117_a(state, null, random), visibleFaces, stack, buffer, light);
    }

    private void quads(ChibakuEntity e, BlockState state, List<BakedQuad> list, int visibleFaces,
                       MatrixStack stack, IVertexBuilder buffer, int light) {
        for (BakedQuad quad : list) {
            if ((visibleFaces & (1 << quad.func_178210_d().ordinal())) == 0) continue;
            // Tinted quads take the block colour at the entity's origin; others stay white.
            int tint = quad.func_178212_b()
                    ? Minecraft.func_71410_x().func_184125_al()
                    .func_228054_a_(state, e.field_70170_p, new BlockPos(e.origin()), quad.func_178211_c())
                    : 0xffffff;
            // Fixed face shading: down 0.6, up 1.0, sides 0.8, multiplied into the tint.
            float shade = quad.func_178210_d() == Direction.DOWN ? 0.6f : quad.func_178210_d() == Direction.UP ? 1.0f : 0.8f;
            buffer.func_227889_a_(stack.func_227866_c_(), quad, ((tint >> 16) & 0xff) / 255.0f * shade,
                    ((tint >> 8) & 0xff) / 255.0f * shade, (tint & 0xff) / 255.0f * shade, light,
                    OverlayTexture.field_229196_a_);
        }
    }

    /** The solid black heart: a latitude/longitude sphere of the given radius. */
    private static void blackHeart(MatrixStack stack, IRenderTypeBuffer buffers, double radius) {
        stack.func_227860_a_();
        float scale = (float) (radius / 0.6); // mesh vertices lie at r = 0.6
        stack.func_227862_a_(scale, scale, scale);
        IVertexBuilder buffer = buffers.getBuffer(RenderType.func_228634_a_(WHITE));
        // 12 × 24 = 288 quads, four vertices each, from pole to pole.
        final int latitude = 12, longitude = 24;
        for (int y = 0; y < latitude; y++) {
            for (int x = 0; x < longitude; x++) {
                double lat0 = Math.PI * y / latitude, lat1 = Math.PI * (y + 1) / latitude;
                double lon0 = 2.0 * Math.PI * x / longitude, lon1 = 2.0 * Math.PI * (x + 1) / longitude;
                sphereVertex(stack, buffer, lat0, lon0);
                sphereVertex(stack, buffer, lat0, lon1);
                sphereVertex(stack, buffer, lat1, lon1);
                sphereVertex(stack, buffer, lat1, lon0);
            }
        }
        stack.func_227865_b_();
    }

    private static void sphereVertex(MatrixStack stack, IVertexBuilder buffer, double lat, double lon) {
        double x = Math.sin(lat) * Math.cos(lon), y = Math.cos(lat), z = Math.sin(lat) * Math.sin(lon);
        // Black vertices whose normal is the unit direction from the centre.
        vertex(stack, buffer, 0.6 * x, 0.6 * y, 0.6 * z, 0, 0, 0, 0xff, (float) x, (float) y, (float) z);
    }

    /** Vapor cones trailing the falling mass; each cone drifts by the distance fallen since it was spawned. */
    private static void vapor(double age, MatrixStack stack, IRenderTypeBuffer buffers) {
        // Drift is the fall distance summed from the spawn tick up to the current one; spawn 8 at
        // age 12 adds fallSpeed for ticks 8 to 11.
        vapor(age, stack, buffers, 13.0, -14.0, 7.0, spawn -> {
            double offset = 0.0;
            for (int tick = (int) spawn; tick < (int) age; tick++) {
                offset += ChibakuLifecycle.fallSpeed(tick);
            }
            return offset;
        });
    }

    /** Smaller vapor cones for a bird moving at a constant speed. */
    public static void birdVapor(double age, double cruiseSpeed, MatrixStack stack,
                                 IRenderTypeBuffer buffers) {
        // The bird moves at a constant speed, so drift is elapsed ticks times speed.
        vapor(age, stack, buffers, 3.5, -2.0, 2.0,
                spawn -> (age - spawn) * cruiseSpeed);
    }

    /** Translucent cones spawned every 4 ticks; at most 6, each widening and fading out over 24 ticks. */
    private static void vapor(double age, MatrixStack stack, IRenderTypeBuffer buffers,
                              double baseRadius, double baseTip, double disc,
                              DoubleUnaryOperator drift) {
        IVertexBuilder buffer = buffers.getBuffer(RenderType.func_228644_e_(WHITE));
        // Cones spawn at multiples of 4 ticks, newest first; at age 13 they are at 12, 8, 4 and 0,
        // with elapsed 1, 5, 9 and 13.
        int newest = (int) age / 4;
        for (int k = 0; k < 6 && newest - k >= 0; k++) {
            double spawn = (newest - k) * 4;
            double elapsed = age - spawn;
            if (elapsed >= 24.0) continue;
            double stamp = drift.applyAsDouble(spawn);
            // The rim widens by 0.15 per tick, and alpha fades from 40 to 0 over 24 ticks; elapsed
            // 12 gives 20.
            double radius = baseRadius + elapsed * 0.15;
            int alpha = (int) (40.0 * (1.0 - elapsed / 24.0));
            // The tip follows the drift, and the rim disc sits disc units above it; for Chibaku
            // the tip is at -14 and the rim at -7 plus drift.
            double tip = baseTip + stamp, disk = tip + disc;
            // 48 slices of π/24 each close the circle; each quad repeats the tip vertex to form a
            // triangle, with alpha fading to 0 at the rim.
            for (int i = 0; i < 48; i++) {
                double a0 = Math.PI * i / 24.0, a1 = Math.PI * (i + 1) / 24.0;
                vertex(stack, buffer, 0.0, tip, 0.0, 235, 241, 255, alpha, 0, -1, 0);
                vertex(stack, buffer, radius * Math.cos(a0), disk, radius * Math.sin(a0), 235, 241, 255, 0, 0, -1, 0);
                vertex(stack, buffer, radius * Math.cos(a1), disk, radius * Math.sin(a1), 235, 241, 255, 0, 0, -1, 0);
                vertex(stack, buffer, 0.0, tip, 0.0, 235, 241, 255, alpha, 0, -1, 0);
            }
        }
    }

    private static void vertex(MatrixStack stack, IVertexBuilder buffer, double x, double y, double z,
                               int r, int g, int b, int a, float nx, float ny, float nz) {
        // Position and normal go through the current pose; UV is fixed at the texture centre, with
        // no overlay.
        buffer.func_227888_a_(stack.func_227866_c_().func_227870_a_(), (float) x, (float) y, (float) z)
                .func_225586_a_(r, g, b, a).func_225583_a_(0.5f, 0.5f)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(0xF000F0)
                .func_227887_a_(stack.func_227866_c_().func_227872_b_(), nx, ny, nz).func_181675_d();
    }
}
