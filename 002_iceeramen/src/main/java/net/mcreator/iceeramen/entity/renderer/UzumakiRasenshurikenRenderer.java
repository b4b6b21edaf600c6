/*
 * Renders a wind-jutsu entity on the client in each of its states: charging or held at the hand,
 * flying with a trail, a fading core, and a detonated blast. The blast is built from a pressure
 * shell, swirling wind sheets, interior strips, thrown block chunks and ground shockwave rings.
 * The entity renderer picks a path from the entity's held, detonated and phase values, and a
 * cel-shaded path replaces the regular one whenever RasenganCel is enabled. Per-blast geometry and
 * ray-traced ground heights live in a Ground object cached per entity in a weak map, and the blast
 * passes draw into a private buffer source that they flush themselves. First-person drawing relies
 * on static per-frame flags: beginFrame clears the drawn flag each render tick, and finishHandPass
 * only acts between beginHandPass and endHandPass.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenBlastGaps;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenDissipation;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenFirstPersonFraming;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenShellMesh;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenShellPass;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenVertexWriter;
import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/** Client renderer for the Rasenshuriken entity and its blast. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class UzumakiRasenshurikenRenderer extends EntityRenderer<RasenshurikenController> {
    /**
     * Binds RasenshurikenController.TYPE to this renderer's constructor when model registration
     * runs.
     */
    public static final class Registration {
        @SubscribeEvent
        public void register(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(RasenshurikenController.TYPE, UzumakiRasenshurikenRenderer::new);
        }
    }

    /**
     * Texture location handed back to the entity renderer as this entity's texture.
     */
    private static final ResourceLocation WIND = new ResourceLocation("iceeramen",
            "textures/effects/rasengan_core.png");
    /**
     * Two materials are built once. TYPE is the sorted translucent wind. DENSE_TYPE is the
     * unsorted alpha-cut variant, drawn first for fully formed or fully covered geometry before
     * the translucent pass.
     */
    private static final RenderType TYPE = WindMaterial.create(false);
    private static final RenderType DENSE_TYPE = WindMaterial.create(true);

    /** The translucent wind material. */
    public static RenderType windMaterial() {
        return TYPE;
    }

    /**
     * Private buffer source with its own builder of 1 << 18 = 262144 bytes. Blast passes draw into
     * it and flush it themselves, so their geometry is submitted inside this render call instead
     * of with the shared batch.
     */
    private static final IRenderTypeBuffer.Impl VORTEX_BUFFERS =
            IRenderTypeBuffer.func_228455_a_(new BufferBuilder(1 << 18));
    /**
     * Shared pass that projects the cached shell mesh with the pose matrix captured in prepare.
     * pressureShell prepares it right before each emission loop, so two such loops must not
     * interleave.
     */
    private static final RasenshurikenShellPass SHELL_PASS =
            new RasenshurikenShellPass();

    /** Interior strips animate at this multiple of the blast age. */
    private static final float INTERIOR_WIND_SPEED = 4f;

    /** Outer radius of the ground shockwave rings, in blocks. */
    public static final int GROUND_RADIUS = 30;

    /**
     * Per-blast cache keyed weakly by entity, so an entry becomes collectable once the entity is
     * no longer referenced. Ground keeps only a WeakReference back to the entity, because a strong
     * reference held in a value would keep its own key alive.
     */
    private static final Map<RasenshurikenController, Ground> GROUND =
            new WeakHashMap<>();
    /**
     * Set once the held sphere has been drawn at the first-person hand this frame; beginFrame
     * clears it.
     */
    private static boolean firstPersonDrawn;
    /**
     * True between beginHandPass and endHandPass; finishHandPass does nothing outside that window.
     */
    private static boolean vanillaHandPass;
    /**
     * Partial tick stored by beginHandPass and used for every interpolation in finishHandPass.
     */
    private static float handPartial;
    /**
     * Optional receiver of per-stage durations in nanoseconds; null turns timing off.
     */
    private static BiConsumer<String, Long> timingObserver;

    public static void setTimingObserver(BiConsumer<String, Long> observer) {
        timingObserver = observer;
    }

    /**
     * Returns 0 when no observer is set, so the nanoTime call is skipped.
     */
    private static long timingStart() { return timingObserver == null ? 0L : System.nanoTime(); }

    /**
     * Reports the time since start under the stage name, then returns a fresh timestamp read after
     * the observer returns. The observer's own work is therefore not counted toward the next
     * stage, whose start is this return value.
     */
    private static long timingEnd(String stage, long start) {
        if (timingObserver == null) return 0L;
        long now = System.nanoTime();
        timingObserver.accept(stage, now - start);
        return System.nanoTime();
    }

    /**
     * Clearing the flag at the start of each render tick lets the sphere be drawn once again in
     * the new frame.
     */
    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            firstPersonDrawn = false;
        }
    }

    /**
     * Exposes whether the sphere has already been drawn at the hand this frame.
     */
    public static boolean firstPersonDrawn() {
        return firstPersonDrawn;
    }

    /** Draws the held sphere at the first-person hand, at most once per frame. */
    public static void renderAtEpicFirstPersonHand(RasenshurikenController entity, MatrixStack stack,
                                                   IRenderTypeBuffer buffers, float partial) {
        // A second call within the same frame returns without drawing.
        if (firstPersonDrawn) return;
        firstPersonDrawn = true;
        // The held sphere is drawn smaller in first person.
        stack.func_227860_a_();
        stack.func_227862_a_(0.45f, 0.45f, 0.45f);
        renderHeld(entity, stack, buffers, partial);
        stack.func_227865_b_();
    }

    /**
     * Opens the window in which finishHandPass may draw and stores the partial tick it will use.
     */
    public static void beginHandPass(float partial) {
        vanillaHandPass = true;
        handPartial = partial;
    }

    public static void endHandPass() {
        vanillaHandPass = false;
    }

    /**
     * Cancels the vanilla first-person hand render for the left arm while a posable controller
     * animates for the local player, so that arm is drawn only by finishHandPass. Nothing is
     * cancelled when the patched first-person path is active.
     */
    @SubscribeEvent
    public static void vanillaArm(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        boolean active = RasenshurikenPoseClientState.canPose(minecraft.field_71439_g);
        if (!active || JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
            return;
        // The posed hand is always the physical left arm: the main hand when the main arm is left,
        // otherwise the off hand.
        boolean posed = event.getHand() == Hand.MAIN_HAND
                ? minecraft.field_71439_g.func_184591_cq() == HandSide.LEFT
                : minecraft.field_71439_g.func_184591_cq() != HandSide.LEFT;
        if (posed && RasenshurikenController.findAnimating(minecraft.field_71439_g) != null)
            event.setCanceled(true);
    }

    /**
     * Draws the player's left arm and sleeve in a custom pose, and the held sphere at its hand, in
     * place of the arm that vanillaArm cancelled. It returns early outside a hand pass, after the
     * sphere was already drawn this frame, for a missing or invisible player, under the patched
     * first-person path, or without an animating posable controller.
     */
    public static void finishHandPass(MatrixStack pose, IRenderTypeBuffer buffers, int light) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!vanillaHandPass || firstPersonDrawn || minecraft.field_71439_g == null
                || minecraft.field_71439_g.func_82150_aj()
                || JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
            return;
        RasenshurikenController rasengan = RasenshurikenController.findAnimating(minecraft.field_71439_g);
        if (rasengan == null || !RasenshurikenPoseClientState.canPose(minecraft.field_71439_g))
            return;
        // The arm model comes from the local player's own renderer, so the skin and proportions
        // match the third-person body.
        PlayerRenderer renderer = (PlayerRenderer) minecraft.func_175598_ae()
                .func_78713_a(minecraft.field_71439_g);
        PlayerModel<?> model = renderer.func_217764_d();
        ModelRenderer arm = model.field_178724_i;
        // The arm's rotation and pivot are saved so that the shared model can be handed back
        // unchanged after the custom draw.
        float x = arm.field_78795_f, y = arm.field_78796_g, z = arm.field_78808_h;
        float px = arm.field_78800_c, py = arm.field_78797_d, pz = arm.field_78798_e;
        // Rotation is zeroed before apply so the pose starts from a neutral arm, not from whatever
        // the last render left in these fields.
        arm.field_78808_h = 0;
        arm.field_78796_g = 0;
        arm.field_78795_f = 0;
        // When no pose applies, the saved values are restored and nothing is drawn.
        if (!RasenshurikenPoseClientState.apply(minecraft.field_71439_g, arm, handPartial)) {
            arm.field_78795_f = x; arm.field_78796_g = y; arm.field_78808_h = z;
            arm.field_78800_c = px; arm.field_78797_d = py; arm.field_78798_e = pz;
            return;
        }
        pose.func_227860_a_();
        // Rotates by the interpolated pitch about X, then by the interpolated head yaw minus body
        // yaw about Y, so the arm follows the view relative to the body.
        pose.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
                MathHelper.func_219799_g(handPartial, minecraft.field_71439_g.field_70127_C,
                        minecraft.field_71439_g.field_70125_A)));
        pose.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                MathHelper.func_219799_g(handPartial, minecraft.field_71439_g.field_70126_B,
                        minecraft.field_71439_g.field_70177_z)
                        - MathHelper.func_219799_g(handPartial,
                        minecraft.field_71439_g.field_70760_ar, minecraft.field_71439_g.field_70761_aq)));
        // Framing offset applied in the already rotated frame.
        Vector3d offset = RasenshurikenFirstPersonFraming.offset(minecraft.field_71439_g, handPartial);
        pose.func_227861_a_(offset.field_72450_a, offset.field_72448_b, offset.field_72449_c);
        // Move to the hand-space origin and mirror into model coordinates.
        pose.func_227861_a_(0, 1.5 - minecraft.field_71439_g.func_70047_e(), 0);
        pose.func_227862_a_(-1f, -1f, 1f);
        // The arm is drawn with the solid entity material, then its pose is copied to the sleeve,
        // which is drawn with the translucent entity material over it.
        arm.func_228308_a_(pose,
                buffers.getBuffer(RenderType.func_228634_a_(minecraft.field_71439_g.func_110306_p())),
                light, OverlayTexture.field_229196_a_);
        model.field_178734_a.func_217177_a(arm);
        model.field_178734_a.func_228308_a_(pose,
                buffers.getBuffer(RenderType.func_228644_e_(minecraft.field_71439_g.func_110306_p())),
                light, OverlayTexture.field_229196_a_);
        if (rasengan.held()) {
            // Moves into the arm's pivot and rotation, then 0.57 along the arm's local Y toward
            // the hand.
            arm.func_228307_a_(pose);
            pose.func_227861_a_(0, 0.57, 0);
            // Inverts the arm rotation in reverse order (X, then Y, then Z), so the sphere keeps
            // the hand's position but returns to the frame's orientation from before the arm
            // rotated. It then moves back 0.12 along Y.
            pose.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(-arm.field_78795_f));
            pose.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(-arm.field_78796_g));
            pose.func_227863_a_(Vector3f.field_229183_f_.func_229193_c_(-arm.field_78808_h));
            pose.func_227861_a_(0, -0.12, 0);
            renderAtEpicFirstPersonHand(rasengan, pose, buffers, handPartial);
        }
        // After the pop, the saved arm values are restored and copied to the sleeve again, so
        // later renders of the model see the original pose.
        pose.func_227865_b_();
        arm.field_78795_f = x; arm.field_78796_g = y; arm.field_78808_h = z;
        arm.field_78800_c = px; arm.field_78797_d = py; arm.field_78798_e = pz;
        model.field_178734_a.func_217177_a(arm);
    }

    public UzumakiRasenshurikenRenderer(EntityRendererManager manager) { super(manager); }

    @Override
    public ResourceLocation func_110775_a(RasenshurikenController entity) { return WIND; }

    /**
     * Chooses a drawing path per state: nothing while held (the hand paths draw it), the blast
     * once detonated, a moving ball in phase 3, and a fading core otherwise.
     */
    @Override
    public void func_225623_a_(RasenshurikenController entity, float entityYaw, float partialTicks,
                               MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        if (entity.held()) return;
        float age = entity.age(partialTicks);
        if (entity.detonated()) {
            if (RasenganCel.enabled()) {
                renderCelVortex(entity, stack, age);
            } else {
                renderVortex(entity, stack, buffers, age);
            }
        } else if (entity.phase() == 3) {
            // The pose stack already sits at the interpolated entity position, so only the
            // difference to flightRenderPosition is translated. For example, a display position
            // 0.5 blocks behind on X draws the ball 0.5 blocks behind the entity.
            Vector3d entityPosition = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, entity.field_70142_S,
                            entity.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, entity.field_70137_T,
                            entity.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, entity.field_70136_U,
                            entity.func_226281_cx_()));
            Vector3d displayedPosition = entity.flightRenderPosition(partialTicks);
            Vector3d local = displayedPosition.func_178788_d(entityPosition);
            stack.func_227860_a_();
            stack.func_227861_a_(local.field_72450_a, local.field_72448_b, local.field_72449_c);
            if (RasenganCel.enabled()) {
                // Cel-shaded projectile with a motion trail.
                float cel = (float) (entity.field_70170_p.func_82737_E() % 36000L) + partialTicks;
                RasenshurikenCel.held(
                        stack, buffers, cel, entity.seed(), 1f, 1f, distant(entity));
                Vector3d motion = entity.flightRenderMotion(partialTicks);
                RasenshurikenCel.flightTrail(
                        stack, buffers, cel, entity.seed(),
                        new double[]{motion.field_72450_a, motion.field_72448_b, motion.field_72449_c});
                // The cel path pops its own pose and returns before the regular ball is drawn.
                stack.func_227865_b_();
                return;
            }
            renderHeld(entity, stack, buffers, partialTicks);
            // Fading rings trail behind the moving ball.
            Vector3d trail = entity.flightRenderMotion(partialTicks);
            // Rings i = 1..3 sit 0.35, 0.70 and 1.05 motion steps behind, with radii 0.41, 0.46
            // and 0.51 and alphas 0.18, 0.09 and 0.06.
            for (int i = 1; i <= 3; i++) {
                stack.func_227860_a_();
                stack.func_227861_a_(-trail.field_72450_a * i * 0.35,
                        -trail.field_72448_b * i * 0.35,
                        -trail.field_72449_c * i * 0.35);
                ring(stack, buffers, 0.36 + i * 0.05, 0, 0.045, 0.18f / i, 24);
                stack.func_227865_b_();
            }
            stack.func_227865_b_();
        } else {
            // The remaining state is a core that fades linearly over 12 age units. At age 6, a =
            // 0.5, giving a size of 0.14 at half opacity.
            float a = MathHelper.func_76131_a(1f - age / 12f, 0f, 1f);
            UzumakiJutsuEntityRenderer.RasenganRenderer.renderWindCore(stack, buffers,
                    entity.field_70173_aa + partialTicks, entity.seed(),
                    0.28f * a, a, 1);
        }
    }

    /** Held and charging Rasenshuriken. */
    public static void renderHeld(RasenshurikenController entity, MatrixStack stack,
                                  IRenderTypeBuffer buffers, float t) {
        // Skipped entirely while the HUD preview context is active.
        if (IceeHudPreviewRenderContext.isActive()) return;
        float age = entity.age(t);
        // Same wrapped game-time clock as the flight path, plus the partial tick.
        float color = (float) (entity.field_70170_p.func_82737_E() % 36000L) + t;
        // Phase 0 grows the core over 20 age units; every other phase shows it at full size.
        float appear = entity.phase() == 0
                ? MathHelper.func_76131_a(age / 20f, 0f, 1f)
                : 1f;
        // Phase 0 shows only the core; during phase 1 the wind blades fade in.
        float shape = entity.phase() == 0 ? 0f
                : entity.phase() == 1
                ? MathHelper.func_76131_a(age / 40f, 0f, 1f) : 1f;
        // Viewers beyond 64 blocks (squared distance over 4096) get the cheaper detail level.
        boolean distant = Minecraft.func_71410_x().field_71439_g != null
                && entity.func_70068_e(Minecraft.func_71410_x().field_71439_g) > 64 * 64;
        if (RasenganCel.enabled()) {
            RasenshurikenCel
                    .held(stack, buffers, color, entity.seed(), appear, shape, distant);
            return;
        }
        // The core fades out while the blade body and inner wind fade in.
        if (shape < 1f) {
            // Example: in phase 1 at age 10, shape = 0.25, so the core keeps 0.75 of its opacity
            // while the blades and wind are drawn at a quarter scale.
            UzumakiJutsuEntityRenderer.RasenganRenderer.renderWindCore(stack, buffers, color,
                    entity.seed(), 0.3f * appear, appear * (1f - shape), distant ? 1 : 0);
        }
        // With no blade shape yet, only the core is drawn.
        if (shape <= 0f) return;
        // Once fully formed, the blades, inner wind and flat disc are first laid down in the dense
        // alpha-cut material, then drawn again translucent on top.
        if (shape >= 0.999f) {
            IVertexBuilder dense = buffers.getBuffer(DENSE_TYPE);
            RasenshurikenWindWheel.renderBladeBody(stack, dense, color, shape, distant);
            innerWind(stack, dense, shape);
            ellipsoid(stack, dense, 0.38 * shape, 0.095 * shape, 0.38 * shape,
                    1, 1, 1, 1, 24, 8, 0, 0);
        }
        // Translucent pass: blade body and inner wind, then the wind wheel, which receives the
        // whole buffer source.
        IVertexBuilder builder = buffers.getBuffer(TYPE);
        RasenshurikenWindWheel.renderBladeBody(stack, builder, color, shape, distant);
        innerWind(stack, builder, shape);
        RasenshurikenWindWheel.render(stack, buffers, color, shape, distant);
        // The TYPE builder is fetched again after the wind-wheel call, since that call can request
        // other render types from the same source in between.
        builder = buffers.getBuffer(TYPE);
        // Three shells that all scale with shape: a flat disc (0.38 by 0.095), a slightly tall
        // tinted core, and a faint round halo at 0.18 alpha.
        ellipsoid(stack, builder, 0.38 * shape, 0.095 * shape, 0.38 * shape,
                1, 1, 1, shape, 24, 8, 0, 0);
        ellipsoid(stack, builder, 0.16 * shape, 0.18 * shape, 0.16 * shape,
                0.6f, 1, 1, 0.7f * shape, 20, 12, 0, 0);
        ellipsoid(stack, builder, 0.23 * shape, 0.23 * shape, 0.23 * shape, 0.68f,
                1, 1, 0.18f * shape, 20, 12, 0, 0);
    }

    /** Flat disc of inner wind that fades out toward its rim. */
    private static void innerWind(MatrixStack stack, IVertexBuilder builder, float shape) {
        // 16 radial bands by 48 angular segments. Band position u runs from 0 to 1, mapping to
        // radius 0.26 to 0.85 (times shape) at height 0.018.
        for (int band = 0; band < 16; band++) {
            for (int segment = 0; segment < 48; segment++) {
                double a0 = segment * Math.PI * 2 / 48;
                double a1 = (segment + 1) * Math.PI * 2 / 48;
                double u0 = band / 16.0, u1 = (band + 1) / 16.0;
                // The fade factor is a smoothstep of u from 0.61 to 1, so the inner 61% stays
                // fully opaque. For example, u = 0.8 gives f ≈ 0.48 and an opacity of about 0.52 ×
                // shape.
                double f0 = MathHelper.func_151237_a((u0 - 0.61) / 0.39, 0, 1);
                double f1 = MathHelper.func_151237_a((u1 - 0.61) / 0.39, 0, 1);
                f0 = f0 * f0 * (3 - 2 * f0); f1 = f1 * f1 * (3 - 2 * f1);
                float opacity0 = (float) (1 - f0) * shape;
                float opacity1 = (float) (1 - f1) * shape;
                double r0 = (0.26 + 0.59 * u0) * shape;
                double r1 = (0.26 + 0.59 * u1) * shape;
                coloredVertex(stack, builder, point(a0, r0, 0.018), 1, 1, 1, opacity0);
                coloredVertex(stack, builder, point(a1, r0, 0.018), 1, 1, 1, opacity0);
                coloredVertex(stack, builder, point(a1, r1, 0.018), 1, 1, 1, opacity1);
                coloredVertex(stack, builder, point(a0, r1, 0.018), 1, 1, 1, opacity1);
            }
        }
    }

    /** UV ellipsoid; a nonzero time adds a surface ripple. */
    private static void ellipsoid(MatrixStack stack, IVertexBuilder builder,
                                  double rx, double ry, double rz, float r, float g, float b,
                                  float alpha, int slices, int stacks, float time,
                                  int seed) {
        // Latitude runs from -π/2 to π/2 across stacks and longitude from 0 to 2π across slices.
        // Each cell becomes one quad, so the vertex count is 4 × stacks × slices; 24 slices by 8
        // stacks gives 768.
        for (int s = 0; s < stacks; s++) {
            for (int l = 0; l < slices; l++) {
                double latitude0 = -Math.PI / 2 + Math.PI * s / stacks;
                double latitude1 = -Math.PI / 2 + Math.PI * (s + 1) / stacks;
                double longitude0 = Math.PI * 2 * l / slices;
                double longitude1 = Math.PI * 2 * (l + 1) / slices;
                coloredVertex(stack, builder, shellPoint(rx, ry, rz, latitude0, longitude0,
                        time, seed), r, g, b, alpha);
                coloredVertex(stack, builder, shellPoint(rx, ry, rz, latitude1, longitude0,
                        time, seed), r, g, b, alpha);
                coloredVertex(stack, builder, shellPoint(rx, ry, rz, latitude1, longitude1,
                        time, seed), r, g, b, alpha);
                coloredVertex(stack, builder, shellPoint(rx, ry, rz, latitude0, longitude1,
                        time, seed), r, g, b, alpha);
            }
        }
    }

    /** Point on the ellipsoid surface with a small multi-harmonic ripple. */
    private static Vector3d shellPoint(double rx, double ry, double rz, double latitude,
                                       double longitude, float time, int seed) {
        // Time 0 disables the ripple. Otherwise two sine harmonics scale the radius by at most ±6%
        // (0.035 + 0.025), and the seed shifts the phase of the first one.
        double ripple = time == 0 ? 1
                : 1 + 0.035 * Math.sin(longitude * 7 + latitude * 9
                + time * 0.61 + (seed % 31))
                + 0.025 * Math.sin(longitude * 13 - latitude * 11 - time * 0.43);
        return new Vector3d(Math.cos(longitude) * Math.cos(latitude) * rx * ripple,
                Math.sin(latitude) * ry * ripple,
                Math.sin(longitude) * Math.cos(latitude) * rz * ripple);
    }

    /** Detonated wind vortex with ground debris, shockwave rings and interior wind. */
    private static void renderVortex(RasenshurikenController entity, MatrixStack stack,
                                     IRenderTypeBuffer buffers, float age) {
        // Timestamps chain through each stage; all of them are 0 when no observer is set.
        long timing = timingStart();
        // Phase 5 is the dissipating end. Its progress runs over 12 age units and drives piece
        // opacity, ground fade and radius scale.
        boolean terminal = entity.phase() == 5;
        float progress = terminal
                ? RasenshurikenDissipation.progress(age, 12)
                : 0f;
        float pieceOpacity = RasenshurikenDissipation.opacity(progress);
        float groundOpacity = 1f - progress;
        // Adding 80 to age while dissipating keeps the radius at its 12-block maximum and moves
        // every time-driven motion well past the growth stage.
        if (terminal) age += 80f;
        // The radius grows from 2.4 at age 0 to 12 at age 8. For example, age 4 gives 12 × 0.6 =
        // 7.2.
        double radius = 12.0 * Math.min(1.0, 0.2 + age / 10.0);
        double dissipationRadius = radius * RasenshurikenDissipation.radiusScale(progress);
        Vector3d relativeCamera = Minecraft.func_71410_x().field_71460_t.func_215316_n()
                .func_216785_c().func_178788_d(entity.func_213303_ch());
        // Camera position in normalised shell units, with horizontal axes of 0.82 × radius and a
        // vertical axis of 0.86 × radius, so 1.0 lies on the shell surface.
        double insideDistance = Math.sqrt(
                (relativeCamera.field_72450_a * relativeCamera.field_72450_a
                        + relativeCamera.field_72449_c * relativeCamera.field_72449_c)
                        / (dissipationRadius * dissipationRadius * 0.82 * 0.82)
                        + relativeCamera.field_72448_b * relativeCamera.field_72448_b
                        / (dissipationRadius * dissipationRadius * 0.86 * 0.86));
        // Inside-ness ramps from 0 at distance 1.1 to 1 at 0.9; exactly on the surface (1.0) it is
        // 0.5.
        float insideAmount = (float) MathHelper.func_151237_a(
                (1.1 - insideDistance) / 0.2, 0, 1);
        // Distant viewers get 32 samples per wind band instead of 64.
        int segments = Minecraft.func_71410_x().field_71439_g != null
                && entity.func_70068_e(Minecraft.func_71410_x().field_71439_g) > 64 * 64 ? 32 : 64;
        // Ground is built the first time this blast is seen, which also ray-traces its debris
        // chunks.
        Ground ground = GROUND.computeIfAbsent(entity, Ground::new);
        timing = timingEnd("setup", timing);
        // Debris is drawn as block models and flushed first, so those batches are submitted before
        // any wind geometry.
        ground.debris(stack, VORTEX_BUFFERS, age, groundOpacity);
        VORTEX_BUFFERS.func_228461_a_();
        timing = timingEnd("debris", timing);
        // From here on, all wind geometry goes to the private source, which is flushed at the end.
        buffers = VORTEX_BUFFERS;
        // One gap pattern per frame, shared by the shell and the wind bands so both open the same
        // holes.
        RasenshurikenBlastGaps.Pattern gaps = new RasenshurikenBlastGaps.Pattern(age, entity.seed());
        ground.shell.prepare(age, entity.seed(), insideAmount, gaps);
        timing = timingEnd("shell-samples", timing);
        // The dense shell is drawn only before dissipation; at alpha 1, pressureShell keeps only
        // fully covered quads.
        if (!terminal) {
            IVertexBuilder dense = buffers.getBuffer(DENSE_TYPE);
            pressureShell(stack, dense, radius, 0.82, 0.86, 1f, ground.shell);
        }
        IVertexBuilder builder = buffers.getBuffer(TYPE);
        // Translucent shell opacity falls with the square of the remaining progress. At progress
        // 0.5, a quarter of pieceOpacity is left, then scaled by 0.82.
        float remaining = pieceOpacity * (1f - progress) * (1f - progress);
        pressureShell(stack, builder, dissipationRadius, 0.85, 0.89, 0.82f * remaining,
                ground.shell);
        // Faint outer film just outside the shell body.
        ellipsoid(stack, builder, dissipationRadius * 1.03, dissipationRadius * 1.04,
                dissipationRadius * 1.03, 1, 1, 1, 0.045f * remaining, 32, 16, age,
                entity.seed() + 3);
        timing = timingEnd("shell-submit", timing);

        // 24 wind sheets, each pulsing its opacity between 0.54 and 0.82 times pieceOpacity with
        // its own phase.
        for (int band = 0; band < 24; band++) {
            WindBand wind = ground.wind[band];
            float opacity = (float) (0.68 + 0.14 * Math.sin(age * 0.87 + band * 2.3))
                    * pieceOpacity;
            wind.prepare(radius, age, progress);
            // Two pairs are reused ping-pong: after each step the newer sample becomes the start
            // of the next quad, so each sample is computed once and nothing is allocated per step.
            WindPair current = wind.previous, next = wind.next;
            wind.sample(current, 0, opacity, gaps);
            for (int step = 0; step < segments; step++) {
                wind.sample(next, (step + 1.0) / segments, opacity, gaps);
                // Quads whose four corners are all fully transparent are not emitted.
                if (current.low.alpha != 0 || next.low.alpha != 0
                        || next.high.alpha != 0 || current.high.alpha != 0) {
                    current.low.emit(stack, builder);
                    next.low.emit(stack, builder);
                    next.high.emit(stack, builder);
                    current.high.emit(stack, builder);
                }
                WindPair swap = current;
                current = next;
                next = swap;
            }
        }
        timing = timingEnd("outer-wind", timing);

        // Five shockwave rings start 14 age units apart and each lives 36. At age 20, ring 0 is at
        // 20/36 × 30 ≈ 16.7 blocks and ring 1 at 5 blocks.
        for (int i = 0; i < 5; i++) {
            double local = age - i * 14;
            if (local < 0 || local > 36) continue;
            double progressRing = local / 36.0;
            // Ring alpha holds at 0.85 × groundOpacity until 75% of the ring's life, then drops
            // linearly to 0.
            ground.ring(stack, builder, progressRing * GROUND_RADIUS,
                    (float) (Math.min(1.0, (1.0 - progressRing) * 4.0)
                            * 0.85 * groundOpacity));
        }
        // Interior wind is drawn whenever the viewer is within 64 blocks; from farther away, only
        // when the camera is inside the shell.
        if (segments == 64 || insideAmount > 0f) {
            renderInterior(stack, builder, radius, age,
                    pieceOpacity * (0.45f + 0.55f * insideAmount), relativeCamera,
                    progress, ground.interior);
        }
        timing = timingEnd("rings-interior", timing);
        // The final flush submits the shell, wind, rings and interior.
        VORTEX_BUFFERS.func_228461_a_();
        timingEnd("wind-flush", timing);
    }

    /**
     * Same 64-block test as renderHeld and renderVortex.
     */
    private static boolean distant(RasenshurikenController entity) {
        return Minecraft.func_71410_x().field_71439_g != null
                && entity.func_70068_e(Minecraft.func_71410_x().field_71439_g) > 64 * 64;
    }

    /**
     * Single reusable parameter object, refilled on every cel blast call.
     */
    private static final RasenshurikenCel.Blast CEL_BLAST = new RasenshurikenCel.Blast();

    /** Cel-shaded impact: dome, motion-rings, and debris around the hole. */
    private static void renderCelVortex(RasenshurikenController entity, MatrixStack stack,
                                        float age) {
        // Mirrors renderVortex's dissipation timing, radius and inside test, but tests against the
        // undissipated radius and uses no dense shell or wind sheets.
        boolean terminal = entity.phase() == 5;
        float progress = terminal
                ? RasenshurikenDissipation.progress(age, 12)
                : 0f;
        if (terminal) age += 80f;
        double radius = 12.0 * Math.min(1.0, 0.2 + age / 10.0);
        Vector3d relativeCamera = Minecraft.func_71410_x().field_71460_t.func_215316_n()
                .func_216785_c().func_178788_d(entity.func_213303_ch());
        double insideDistance = Math.sqrt(
                (relativeCamera.field_72450_a * relativeCamera.field_72450_a
                        + relativeCamera.field_72449_c * relativeCamera.field_72449_c)
                        / (radius * radius * 0.82 * 0.82)
                        + relativeCamera.field_72448_b * relativeCamera.field_72448_b
                        / (radius * radius * 0.86 * 0.86));
        float insideAmount = (float) MathHelper.func_151237_a(
                (1.1 - insideDistance) / 0.2, 0, 1);
        Ground ground = GROUND.computeIfAbsent(entity, Ground::new);
        // Debris is flushed before the cel blast so the block batches go out on their own.
        ground.debris(stack, VORTEX_BUFFERS, age, 1f - progress);
        VORTEX_BUFFERS.func_228461_a_();
        RasenshurikenCel.Blast blast = CEL_BLAST;
        blast.age = age;
        blast.fade = progress;
        blast.fading = terminal;
        blast.radius = radius;
        blast.seed = entity.seed();
        // The camera counts as inside slightly beyond the shell surface.
        blast.inside = insideDistance < 1.04;
        // The cel dome and dust are flushed together. The dust call receives heightAt as its
        // ground lookup, which ray-traces radii lazily on first use.
        RasenshurikenCel.blast(stack, VORTEX_BUFFERS, blast);
        RasenshurikenCel.dust(stack, VORTEX_BUFFERS, age, entity.seed(),
                radius, progress, ground::heightAt);
        VORTEX_BUFFERS.func_228461_a_();
        // Rings and interior go to a fresh TYPE builder taken after the flush.
        IVertexBuilder builder = VORTEX_BUFFERS.getBuffer(TYPE);
        for (int i = 0; i < 5; i++) {
            double local = age - i * 14;
            if (local < 0 || local > 36) continue;
            double progressRing = local / 36.0;
            ground.ring(stack, builder, progressRing * GROUND_RADIUS,
                    (float) (Math.min(1.0, (1.0 - progressRing) * 4.0)
                            * 0.85 * (1f - progress)));
        }
        // Unlike the regular path, interior wind appears here only when the camera is at least
        // partly inside.
        if (insideAmount > 0f) {
            renderInterior(stack, builder, radius, age,
                    RasenshurikenDissipation.opacity(progress) * 0.8f * insideAmount,
                    relativeCamera, progress, ground.interior);
        }
        VORTEX_BUFFERS.func_228461_a_();
    }

    /**
     * Draws the cached shell grid of 48 slices by 96 cells. Each row holds 97 points, so a = slice
     * × 97 + point, c = a + 97 is the same point on the next slice, and a + 1 and c + 1 close the
     * quad.
     */
    private static void pressureShell(MatrixStack stack, IVertexBuilder builder,
                                      double radius, double horizontal,
                                      double vertical, float alpha,
                                      RasenshurikenShellMesh shell) {
        // A fully faded shell emits nothing.
        if (alpha == 0f) return;
        // The pass captures the current pose matrix here, so the stack must stay unchanged until
        // the loop ends.
        SHELL_PASS.prepare(stack.func_227866_c_().func_227870_a_(), shell,
                radius, horizontal, vertical, alpha);
        for (int slice = 0; slice < 48; slice++) {
            for (int point = 0; point < 96; point++) {
                int a = slice * 97 + point, c = a + 97;
                // A quad's coverage is that of its best-covered corner.
                float coverage = Math.max(Math.max(shell.coverage(a), shell.coverage(c)),
                        Math.max(shell.coverage(c + 1), shell.coverage(a + 1)));
                // An opaque pass only draws fully covered quads; a translucent pass skips empty ones.
                if (alpha == 1f ? coverage < 0.9999f : coverage == 0f) continue;
                SHELL_PASS.emit(builder, a);
                SHELL_PASS.emit(builder, c);
                SHELL_PASS.emit(builder, c + 1);
                SHELL_PASS.emit(builder, a + 1);
            }
        }
    }

    /**
     * Animates each strip at four times the blast age and draws it segment by segment. Ribbons
     * take their alpha from the envelope times alphaBase, cut strips a flat 0.68, and both are
     * multiplied by opacity and by the fragment factor at the segment midpoint.
     */
    private static void renderInterior(MatrixStack stack, IVertexBuilder builder, double radius,
                                       float age, float opacity, Vector3d relativeCamera,
                                       float dissipating,
                                       InteriorStrip[] strips) {
        age *= INTERIOR_WIND_SPEED;
        for (InteriorStrip strip : strips) {
            strip.prepare(radius, age, dissipating);
            AirPair current = strip.previous, next = strip.next;
            strip.sample(current, 0);
            for (int i = 0; i < strip.segments; ++i) {
                double from = (double) i / strip.segments;
                double to = (double) (i + 1) / strip.segments;
                strip.sample(next, to);
                // ENVELOPES has 48 entries, matching a ribbon's 48 segments, so i indexes it
                // directly; cut strips have 6 segments and do not read it.
                float alpha = strip.ribbon
                        ? (float) (InteriorStrip.ENVELOPES[i] * strip.alphaBase) * opacity
                        : 0.68f * opacity;
                alpha *= RasenshurikenDissipation.fragmentOpacity(
                        dissipating, (from + to) * 0.5, strip.fragmentBand, strip.seed);
                if (alpha != 0f) {
                    // Ribbons are tinted (0.59, 0.76, 0.86); cut strips are slightly darker at
                    // (0.47, 0.68, 0.8).
                    interiorQuad(stack, builder, current.low, next.low, next.high,
                            current.high, strip.ribbon ? 0.59f : 0.47f,
                            strip.ribbon ? 0.76f : 0.68f, strip.ribbon ? 0.86f : 0.8f, alpha,
                            relativeCamera);
                }
                AirPair swap = current;
                current = next;
                next = swap;
            }
        }
    }

    /**
     * Lower and upper edge of a wind sheet at one sample along its length.
     */
    private static final class WindPair {
        final WindVertex low = new WindVertex();
        final WindVertex high = new WindVertex();
    }

    /**
     * One edge vertex whose alpha is thinned by the gap pattern before spread and drift move its
     * position.
     */
    private static final class WindVertex {
        double x, y, z;
        float alpha;

        void set(double x, double y, double z, float alpha,
                 RasenshurikenBlastGaps.Pattern gaps, WindBand band) {
            // Latitude and longitude are taken on the shell's normalised axes (0.82 horizontal,
            // 0.86 vertical) before the band's spread, so wind gaps line up with the shell's gaps.
            double latitude = Math.atan2(y / 0.86, Math.sqrt(x * x + z * z) / 0.82);
            float coverage = gaps.coverage(latitude, Math.atan2(z, x));
            // Coverage is squared and floored at 6%. Coverage 0.5 keeps 0.06 + 0.94 × 0.25 = 0.295
            // of the alpha, and coverage 0 keeps 0.06.
            this.alpha = alpha * (0.06f + 0.94f * coverage * coverage);
            // Dissipation first widens the point about the blast centre, then shifts it by the
            // band's drift.
            this.x = x * band.spread + band.driftX;
            this.y = y * band.verticalSpread + band.driftY;
            this.z = z * band.spread + band.driftZ;
        }

        void emit(MatrixStack stack, IVertexBuilder builder) {
            coloredVertex(stack, builder, x, y, z, 1f, 1f, 1f, alpha);
        }
    }

    /** One swirling wind sheet around the vortex. */
    private static final class WindBand {
        /**
         * Per-band constants come from the noise hash in the constructor. The mutable fields are
         * recomputed by prepare each frame and read by sample and WindVertex.set, so prepare must
         * run before any sampling.
         */
        final WindPair previous = new WindPair(), next = new WindPair();
        final int seed, band;
        final double n, phase, width, tiltZ, driftAngle, driftLift;
        double radius, sinTiltX, cosTiltX, sinTiltZ, cosTiltZ;
        double spread, verticalSpread, driftX, driftY, driftZ;
        float age, dissipating;

        /**
         * Salts 0, 1, 2, 4, 70 and 71 give independent values for the same seed and band. Width
         * lands between 0.055 and 0.14, and tiltZ within ±0.375 radians.
         */
        WindBand(int seed, int band) {
            this.seed = seed;
            this.band = band;
            n = noise(seed, band, 0);
            phase = noise(seed, band, 1) * Math.PI * 2;
            width = 0.055 + noise(seed, band, 2) * 0.085;
            tiltZ = (noise(seed, band, 4) - 0.5) * 0.75;
            driftAngle = noise(seed, band, 70) * Math.PI * 2;
            driftLift = 0.3 + 0.5 * noise(seed, band, 71);
        }

        void prepare(double radius, float age, float dissipating) {
            this.radius = radius;
            this.age = age;
            this.dissipating = dissipating;
            // X tilt is a fixed per-band offset within ±0.425 radians plus a slow ±0.1 wobble.
            double tiltX = (noise(seed, band, 3) - 0.5) * 0.85
                    + Math.sin(age * 0.09 + phase) * 0.1;
            sinTiltX = Math.sin(tiltX);
            cosTiltX = Math.cos(tiltX);
            sinTiltZ = Math.sin(tiltZ);
            cosTiltZ = Math.cos(tiltZ);
            spread = RasenshurikenDissipation.radiusScale(dissipating);
            // Vertical spread grows at 45% of the horizontal rate; a spread of 1.4 gives 1.18.
            verticalSpread = 1 + (spread - 1) * 0.45;
            // Drift reaches up to 3 blocks times the smoothed dissipation along driftAngle, rising
            // by 0.3 to 0.8 of that distance.
            double drift = RasenshurikenDissipation.smooth(dissipating) * 3.0f;
            driftX = Math.cos(driftAngle) * drift;
            driftY = drift * driftLift;
            driftZ = Math.sin(driftAngle) * drift;
        }

        void sample(WindPair pair, double t, float alpha, RasenshurikenBlastGaps.Pattern gaps) {
            // t runs from 0 to 1 along the sheet. Latitude starts at -1.35 and climbs by 2.2 to
            // 2.75 radians, so the sheet spirals up from below the equator.
            double latitude = -1.35 + t * (2.2 + n * 0.55);
            // The square-rooted sine envelope pinches the width to zero at both ends.
            double envelope = Math.pow(Math.sin(Math.PI * t), 0.5);
            double drift = Math.sin(t * 23.0 + phase + age * 0.43) * 0.065
                    + Math.sin(t * 41.0 - phase - age * 0.31) * 0.035;
            double r = Math.cos(latitude) * radius * (0.9 + n * 0.16 + drift);
            // Every fourth band (band % 4 == 0) spins the opposite way.
            double angle = phase + t * Math.PI * (2.2 + n * 2.8)
                    + age * (0.43 + n * 0.42) * (band % 4 == 0 ? -1 : 1);
            double y = Math.sin(latitude) * radius
                    + Math.sin(t * 17.0 + phase + age * 0.38) * radius * 0.065;
            // Half-height of the sheet. With radius 12 and width 0.1 at t = 0.5 it is 1.2 blocks,
            // varying by ±25%.
            double half = radius * width * envelope
                    * (1 + 0.25 * Math.sin(t * 53.0 + age * 0.8 + phase));
            double x = Math.cos(angle) * r, z = Math.sin(angle) * r;
            // Dissipation fades fragments of the band depending on the position t.
            alpha *= RasenshurikenDissipation.fragmentOpacity(dissipating, t, band, seed);
            vertex(pair.low, x, y - half, z, alpha, gaps);
            vertex(pair.high, x, y + half, z, alpha, gaps);
        }

        void vertex(WindVertex vertex, double x, double y, double z, float alpha,
                    RasenshurikenBlastGaps.Pattern gaps) {
            // Rotates about X by tiltX, then about Z by tiltZ, using the sines and cosines cached
            // by prepare.
            double y1 = y * cosTiltX - z * sinTiltX;
            double z1 = y * sinTiltX + z * cosTiltX;
            vertex.set(x * cosTiltZ - y1 * sinTiltZ, x * sinTiltZ + y1 * cosTiltZ,
                    z1, alpha, gaps, this);
        }
    }

    /** Long interior wind ribbons and short cut strips. */
    private static final class InteriorStrip {
        /**
         * Ribbon alpha envelope per segment, sampled at each segment midpoint t = (i + 0.5)/48 and
         * raised to the power 0.7. It rises from about 0.09 at either end to nearly 1 in the
         * middle.
         */
        static final double[] ENVELOPES = new double[48];
        static {
            for (int i = 0; i < ENVELOPES.length; i++) {
                double t = (i / (double) ENVELOPES.length + (i + 1) / (double) ENVELOPES.length) * 0.5;
                ENVELOPES[i] = Math.pow(Math.sin(Math.PI * t), 0.7);
            }
        }

        /**
         * Same split as WindBand: constants set in the constructor, per-frame values set by
         * prepare.
         */
        final AirPair previous = new AirPair(), next = new AirPair();
        final boolean ribbon;
        final int seed, band, segments, fragmentBand;
        final double phaseBase, radiusFactor;
        final double angleLength, speed, width, alphaBase, heightFactor, driftAngle, driftLift;
        double radius, phase, baseY, spread, verticalSpread, driftX, driftY, driftZ;
        float age;

        InteriorStrip(int seed, int band, boolean ribbon) {
            this.seed = seed;
            this.band = band;
            this.ribbon = ribbon;
            // Ribbons get 48 segments, cut strips 6.
            segments = ribbon ? 48 : 6;
            // Cut strips offset their fragment band by 42, so their indices (42 and up) do not
            // collide with a ribbon's index.
            fragmentBand = ribbon ? band : band + 42;
            phaseBase = noise(seed, band, ribbon ? 20 : 40) * Math.PI * 2;
            radiusFactor = ribbon ? 0.25 + 0.48 * noise(seed, band, 21)
                    : 0.12 + 0.58 * noise(seed, band, 42);
            angleLength = ribbon ? 2 + noise(seed, band, 22) * 2
                    : 0.1 + 0.22 * noise(seed, band, 44);
            speed = ribbon ? 0.12 + 0.16 * noise(seed, band, 23)
                    : 0.13 + 0.18 * noise(seed, band, 41);
            width = ribbon ? 0.07 + 0.14 * noise(seed, band, 24)
                    : 0.025 + 0.045 * noise(seed, band, 45);
            alphaBase = 0.20 + 0.16 * noise(seed, band, 31);
            heightFactor = (noise(seed, band, 43) - 0.35) * 1.1;
            // Drift salts 70 and 71 are also used by WindBand. The band index is therefore offset
            // (ribbons by 24, cuts by 42) to keep these drift directions apart from those of the
            // 24 wind bands.
            int scatterBand = ribbon ? band + 24 : band + 42;
            driftAngle = noise(seed, scatterBand, 70) * Math.PI * 2;
            driftLift = 0.3 + 0.5 * noise(seed, scatterBand, 71);
        }

        void prepare(double radius, float age, float dissipating) {
            this.radius = radius;
            this.age = age;
            // Cut strips advance their start angle with age; ribbons keep phaseBase and add age ×
            // speed inside sample instead.
            phase = ribbon ? phaseBase : phaseBase + age * speed;
            // Cut strip height: heightFactor spans -0.385 to 0.715 of the radius, plus a ±0.22
            // wobble.
            baseY = heightFactor * radius + Math.sin(age * 0.19 + phase) * 0.22;
            spread = RasenshurikenDissipation.radiusScale(dissipating);
            verticalSpread = 1 + (spread - 1) * 0.45;
            double drift = RasenshurikenDissipation.smooth(dissipating) * 3.0f;
            driftX = Math.cos(driftAngle) * drift;
            driftY = drift * driftLift;
            driftZ = Math.sin(driftAngle) * drift;
        }

        void sample(AirPair pair, double t) {
            double x, y, z, width;
            if (ribbon) {
                // Ribbons run from latitude -1.1 to 1.1 on a ring of 0.25 to 0.73 times the blast
                // radius, squashed to 0.7 vertically.
                double latitude = -1.1 + t * 2.2;
                double ringRadius = radius * radiusFactor * Math.cos(latitude);
                double angle = phase + t * Math.PI * angleLength + age * speed;
                x = Math.cos(angle) * ringRadius;
                z = Math.sin(angle) * ringRadius;
                y = Math.sin(latitude) * radius * 0.7
                        + Math.sin(t * 19.0 + phase - age * 0.25) * radius * 0.04;
                // Width follows sin(πt), reaching zero at both ends.
                width = this.width * Math.sin(Math.PI * t);
            } else {
                // Cut strips are short horizontal arcs of 0.1 to 0.32 radians that climb 0.35
                // blocks over their length.
                double ringRadius = radius * radiusFactor;
                double angle = phase + t * angleLength;
                x = Math.cos(angle) * ringRadius;
                z = Math.sin(angle) * ringRadius;
                y = baseY + t * 0.35;
                width = this.width * Math.sin(Math.PI * t);
            }
            pair.low.set(x, y - width, z, this);
            pair.high.set(x, y + width, z, this);
        }
    }

    private static final class AirPair {
        final AirVertex low = new AirVertex(), high = new AirVertex();
    }

    /**
     * Interior vertex with the strip's dissipation spread and drift applied, as in WindVertex but
     * without gap thinning.
     */
    private static final class AirVertex {
        double x, y, z;

        void set(double x, double y, double z, InteriorStrip strip) {
            this.x = x * strip.spread + strip.driftX;
            this.y = y * strip.verticalSpread + strip.driftY;
            this.z = z * strip.spread + strip.driftZ;
        }
    }

    /** Standalone dispersing blast built from its own wind sheets and cut strips. */
    public static final class DispersingBlast {
        private final int seed;
        /**
         * Half as many wind sheets as a Ground blast, plus 32 cut strips, all built once for the
         * seed.
         */
        private final WindBand[] wind = new WindBand[12];
        private final InteriorStrip[] cuts = new InteriorStrip[32];

        public DispersingBlast(int seed) {
            this.seed = seed;
            for (int band = 0; band < wind.length; ++band)
                wind[band] = new WindBand(seed, band);
            for (int cut = 0; cut < cuts.length; ++cut)
                cuts[cut] = new InteriorStrip(seed, cut, false);
        }

        /**
         * Draws the sheets and cuts at the given radius. Cheap mode uses every other sheet (6 of
         * 12) and 24 samples instead of 48.
         */
        public void render(MatrixStack stack, IRenderTypeBuffer buffers, double radius,
                           float age, float dissipating, Vector3d relativeCamera,
                           boolean cheap, float fade) {
            // Nothing is drawn once the dissipation opacity times fade reaches zero.
            float opacity = RasenshurikenDissipation.opacity(dissipating) * fade;
            if (opacity <= 0f) return;
            IVertexBuilder builder = buffers.getBuffer(TYPE);
            // Gaps animate 1.3 times faster than the given age, and the sheets 1.5 times faster.
            RasenshurikenBlastGaps.Pattern gaps =
                    new RasenshurikenBlastGaps.Pattern(age * 1.3f, seed);
            int stride = cheap ? 2 : 1;
            int samples = cheap ? 24 : 48;
            for (int index = 0; index < wind.length; index += stride) {
                WindBand band = wind[index];
                band.prepare(radius, age * 1.5f, dissipating);
                WindPair previous = band.previous, next = band.next;
                band.sample(previous, 0, 0.58f * opacity, gaps);
                for (int step = 0; step < samples; ++step) {
                    band.sample(next, (step + 1.0) / samples, 0.58f * opacity, gaps);
                    // A quad is emitted when any corner alpha is positive.
                    if (previous.low.alpha + previous.high.alpha
                            + next.low.alpha + next.high.alpha > 0f) {
                        previous.low.emit(stack, builder);
                        next.low.emit(stack, builder);
                        next.high.emit(stack, builder);
                        previous.high.emit(stack, builder);
                    }
                    WindPair swap = previous;
                    previous = next;
                    next = swap;
                }
            }
            // Cut strips reuse the shared interior routine at 90% of this blast's opacity.
            UzumakiRasenshurikenRenderer.renderInterior(stack, builder, radius, age,
                    0.90f * opacity, relativeCamera, dissipating, cuts);
        }
    }

    /**
     * Alpha scales with the distance from the quad centre to the camera offset: 0 within 0.35
     * blocks, full from 1.2 blocks, so a distance of 0.775 gives half.
     */
    private static void interiorQuad(MatrixStack stack, IVertexBuilder builder, AirVertex a,
                                     AirVertex b, AirVertex c, AirVertex d, float red, float green,
                                     float blue, float alpha, Vector3d relativeCamera) {
        // Fade quads whose centre comes close to the camera.
        double dx = (a.x + b.x + c.x + d.x) * 0.25 - relativeCamera.field_72450_a;
        double dy = (a.y + b.y + c.y + d.y) * 0.25 - relativeCamera.field_72448_b;
        double dz = (a.z + b.z + c.z + d.z) * 0.25 - relativeCamera.field_72449_c;
        alpha *= (float) MathHelper.func_151237_a(
                (Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.35) / 0.85, 0, 1);
        coloredVertex(stack, builder, a.x, a.y, a.z, red, green, blue, alpha);
        coloredVertex(stack, builder, b.x, b.y, b.z, red, green, blue, alpha);
        coloredVertex(stack, builder, c.x, c.y, c.z, red, green, blue, alpha);
        coloredVertex(stack, builder, d.x, d.y, d.z, red, green, blue, alpha);
    }

    /** Deterministic hash noise in [0,1]. */
    private static double noise(int seed, int band, int salt) {
        long bits = seed * 2654435769L + band * 2246822507L + salt * 3266489909L;
        bits ^= bits >>> 16;
        bits *= 73244475L;
        bits ^= bits >>> 16;
        return (bits & 0xffffL) / 65535.0;
    }

    /** Kicks up block particles from the ground while the blast is active. */
    public static void tickDebris(RasenshurikenController entity) {
        // Acts only in phase 4 and on every third tick. Each call casts 10 rays from 2 blocks
        // above to 12 below random points within 12 blocks of the entity, using the world's random
        // source. A block particle spawns at each hit, flung outward at 0.7 and upward at 0.35.
        if (entity.phase() != 4 || entity.field_70173_aa % 3 != 0) return;
        for (int i = 0; i < 10; i++) {
            double angle = entity.field_70170_p.field_73012_v.nextDouble() * Math.PI * 2;
            Vector3d position = entity.func_213303_ch()
                    .func_178787_e(point(angle, entity.field_70170_p.field_73012_v.nextDouble() * 12.0, 0));
            BlockRayTraceResult hit = entity.field_70170_p.func_217299_a(new RayTraceContext(
                    position.func_72441_c(0, 2, 0), position.func_72441_c(0, -12, 0),
                    RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, entity));
            if (hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
                Vector3d at = hit.func_216347_e();
                entity.field_70170_p.func_195594_a(new BlockParticleData(ParticleTypes.field_197611_d,
                                entity.field_70170_p.func_180495_p(hit.func_216350_a())),
                        at.field_72450_a, at.field_72448_b + 0.1, at.field_72449_c,
                        Math.cos(angle) * 0.7, 0.35, Math.sin(angle) * 0.7);
            }
        }
    }

    /**
     * Flat annulus with a half-width of width at height y, split into segments quads that all
     * share one alpha.
     */
    private static void ring(MatrixStack stack, IRenderTypeBuffer buffers, double radius, double y,
                             double width, float alpha, int segments) {
        IVertexBuilder builder = buffers.getBuffer(TYPE);
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments;
            double a1 = (i + 1) * Math.PI * 2 / segments;
            quad(stack, builder, point(a0, radius - width, y), point(a1, radius - width, y),
                    point(a1, radius + width, y), point(a0, radius + width, y), alpha);
        }
    }

    /**
     * Point on a horizontal circle of the given radius at height y, with the angle measured from
     * +X toward +Z.
     */
    private static Vector3d point(double angle, double radius, double y) {
        return new Vector3d(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Emits the four corners in the order given.
     */
    private static void quad(MatrixStack stack, IVertexBuilder builder, Vector3d a, Vector3d b,
                             Vector3d c, Vector3d d, float alpha) {
        vertex(stack, builder, a, 0f, 0f, alpha);
        vertex(stack, builder, b, 1f, 0f, alpha);
        vertex(stack, builder, c, 1f, 1f, alpha);
        vertex(stack, builder, d, 0f, 1f, alpha);
    }

    private static void vertex(MatrixStack stack, IVertexBuilder builder, Vector3d position,
                               float u, float v, float alpha) {
        coloredVertex(stack, builder, position, 1f, 1f, 1f, alpha);
    }

    private static void coloredVertex(MatrixStack stack, IVertexBuilder builder, Vector3d position,
                                      float red, float green, float blue, float alpha) {
        coloredVertex(stack, builder, position.field_72450_a, position.field_72448_b,
                position.field_72449_c, red, green, blue, alpha);
    }

    /**
     * Transforms the position by the current pose matrix and clamps alpha to [0, 1], so callers
     * may pass values outside that range.
     */
    private static void coloredVertex(MatrixStack stack, IVertexBuilder builder, double x, double y,
                                      double z, float red, float green, float blue, float alpha) {
        RasenshurikenVertexWriter.position(builder, stack.func_227866_c_().func_227870_a_(),
                        (float) x, (float) y, (float) z)
                .func_227885_a_(red, green, blue, MathHelper.func_76131_a(alpha, 0f, 1f))
                .func_181675_d();
    }

    /**
     * Subclasses RenderType so create can reach the class's protected state constants and factory.
     */
    private static final class WindMaterial extends RenderType {
        private WindMaterial() {
            super("wind", DefaultVertexFormats.field_181706_f, 7, 262144, false, true, () -> {}, () -> {});
        }

        /**
         * Both variants use position-colour quads (mode 7) with a 262144-byte buffer. The
         * translucent variant asks for sorting; the dense one does not, and instead differs in
         * transparency state, uses an alpha cutoff of 0.95, and sets a different write mask.
         */
        static RenderType create(boolean dense) {
            return func_228633_a_(dense ? "iceeramen_rasenshuriken_dense_interior"
                            : "iceeramen_rasenshuriken_white_wind", DefaultVertexFormats.field_181706_f, 7,
                    262144, false, !dense,
                    RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_)
                            .func_228726_a_(dense ? field_228510_b_ : field_228515_g_)
                            .func_228713_a_(dense ? new RenderState.AlphaState(0.95f) : field_228517_i_)
                            .func_228716_a_(field_228533_y_).func_228723_a_(field_228520_l_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
                            .func_228727_a_(dense ? field_228495_E_ : field_228496_F_)
                            .func_228728_a_(false));
        }
    }

    /** One block chunk thrown up by the blast. */
    private static final class Chunk {
        final BlockState state;
        final Vector3d origin;
        final double angle, speed, lift, spin;
        final float size;
        final int start, life;

        /**
         * Launch ranges: speed 0.22 to 0.60, lift 0.42 to 0.94, spin ±15, size 0.5 to 1.6, and
         * life 38 to 51 age units. index is the ray attempt number, not the count of chunks kept.
         */
        Chunk(BlockState state, Vector3d origin, double angle, Random random, int index) {
            this.state = state;
            this.origin = origin;
            this.angle = angle;
            speed = 0.22 + random.nextDouble() * 0.38;
            lift = 0.42 + random.nextDouble() * 0.52;
            spin = (random.nextDouble() - 0.5) * 30.0;
            size = 0.5f + random.nextFloat() * 1.1f;
            // The first chunks launch at once, the rest follow later.
            start = index < 96 ? random.nextInt(9) : 12 + random.nextInt(44);
            life = 38 + random.nextInt(14);
        }
    }

    /** Per-blast cached geometry, debris and ground heights. */
    private static final class Ground {
        /**
         * Shell mesh reused across frames and prepared again each frame by the vortex.
         */
        private final RasenshurikenShellMesh shell = new RasenshurikenShellMesh();
        private final WindBand[] wind = new WindBand[24];
        /**
         * 74 interior strips: 18 ribbons followed by 56 cut strips.
         */
        private final InteriorStrip[] interior = new InteriorStrip[74];
        /**
         * Ground height per whole-block radius from 0 to 30 (GROUND_RADIUS) and 64 angles, stored
         * relative to the entity's Y plus 0.12, or NaN where the ray found no block. sampled marks
         * the radii already traced.
         */
        private final double[][] heights = new double[31][64];
        private final List<Chunk> chunks = new ArrayList<>();
        private final boolean[] sampled = new boolean[31];
        /**
         * Weak back reference, so this cache, stored as a value in the weak map, does not keep its
         * own key alive.
         */
        private final WeakReference<RasenshurikenController> effect;

        Ground(RasenshurikenController entity) {
            effect = new WeakReference<>(entity);
            for (int band = 0; band < wind.length; band++)
                wind[band] = new WindBand(entity.seed(), band);
            for (int band = 0; band < 18; band++)
                interior[band] = new InteriorStrip(entity.seed(), band, true);
            for (int cut = 0; cut < 56; cut++)
                interior[cut + 18] = new InteriorStrip(entity.seed(), cut, false);
            // Seeded with the entity seed, so the same seed always gives the same chunk layout.
            Random random = new Random(entity.seed());
            // 192 rays at radius 7 to 13 blocks; a miss adds no chunk, so fewer than 192 chunks
            // may exist.
            for (int i = 0; i < 192; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 7.0 + random.nextDouble() * 6.0;
                Vector3d origin = entity.func_213303_ch().func_178787_e(point(angle, r, 0));
                BlockRayTraceResult hit = entity.field_70170_p.func_217299_a(new RayTraceContext(
                        origin.func_72441_c(0, 3, 0), origin.func_72441_c(0, -16, 0),
                        RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, entity));
                if (hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
                    // Chunk origins are stored relative to the entity position.
                    chunks.add(new Chunk(entity.field_70170_p.func_180495_p(hit.func_216350_a()),
                            hit.func_216347_e().func_178788_d(entity.func_213303_ch()), angle, random, i));
                }
            }
        }

        void debris(MatrixStack stack, IRenderTypeBuffer buffers, float age, float opacity) {
            Minecraft minecraft = Minecraft.func_71410_x();
            // The distance test uses the live entity; once it has been collected, debris is drawn
            // in full.
            boolean distant = minecraft.field_71439_g != null && effect.get() != null
                    && effect.get().func_70068_e(minecraft.field_71439_g) > 64 * 64;
            for (int i = 0; i < chunks.size(); i++) {
                // Distant blasts draw only every third chunk.
                if (distant && i % 3 != 0) continue;
                Chunk chunk = chunks.get(i);
                // Chunk-local time; chunks outside their window from start to start + life are
                // skipped.
                double t = age - chunk.start;
                if (t < 0 || t > chunk.life) continue;
                // Horizontal travel stops at t = lift / 0.023, when the arc lift·t − 0.023·t²
                // returns to zero. For example, lift 0.5 lands at about t = 21.7.
                double travel = Math.min(t, chunk.lift / 0.023);
                // The height never drops below 0.2 × size above the origin.
                double y = chunk.origin.field_72448_b
                        + Math.max(chunk.size * 0.2, chunk.lift * t - 0.023 * t * t);
                // The chunk shrinks to zero over the last 6 units of its life, also scaled by
                // opacity.
                float size = chunk.size * (float) Math.min(1.0, (chunk.life - t) / 6.0) * opacity;
                stack.func_227860_a_();
                stack.func_227861_a_(chunk.origin.field_72450_a + Math.cos(chunk.angle) * chunk.speed * travel, y,
                        chunk.origin.field_72449_c + Math.sin(chunk.angle) * chunk.speed * travel);
                // Spin angles follow travel, so chunks stop turning once they land.
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_((float) (travel * chunk.spin)));
                stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) (travel * chunk.spin * 0.63)));
                stack.func_227862_a_(size, size * 0.7f, size * 0.85f);
                // Centres the unit block on the chunk's point before drawing.
                stack.func_227861_a_(-0.5, -0.5, -0.5);
                minecraft.func_175602_ab()
                        .func_228791_a_(chunk.state, stack, buffers, 15728880, OverlayTexture.field_229196_a_);
                stack.func_227865_b_();
            }
        }

        /** Ray-traces ground heights around one radius ring, once. */
        private void sample(int r) {
            // Each radius is ray-traced at most once, for all 64 angles together.
            if (sampled[r]) return;
            sampled[r] = true;
            RasenshurikenController entity = effect.get();
            if (entity == null) return;
            for (int a = 0; a < 64; a++) {
                Vector3d offset = point(a * Math.PI * 2 / 64.0, r, 0);
                Vector3d origin = entity.func_213303_ch().func_178787_e(offset);
                // Each ray runs from 2 blocks above to 16 below the point and ignores fluids.
                BlockRayTraceResult hit = entity.field_70170_p.func_217299_a(new RayTraceContext(
                        origin.func_72441_c(0, 2, 0), origin.func_72441_c(0, -16, 0),
                        RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, entity));
                heights[r][a] = hit.func_216346_c() == RayTraceResult.Type.BLOCK
                        ? hit.func_216347_e().field_72448_b - entity.func_226278_cu_() + 0.12 : Double.NaN;
            }
        }

        /**
         * Looks up the cached height nearest to an entity-relative (x, z): the radius is rounded
         * and clamped to 0..30, and the angle is rounded to one of 64 steps. For example, (-3, -4)
         * gives radius 5 and angle step floorMod(-23, 64) = 41.
         */
        Double heightAt(Double x, Double z) {
            int r = MathHelper.func_76125_a((int) Math.round(Math.sqrt(x.doubleValue() * x.doubleValue()
                    + z.doubleValue() * z.doubleValue())), 0, GROUND_RADIUS);
            sample(r);
            int a = Math.floorMod((int) Math.round(Math.atan2(z.doubleValue(), x.doubleValue())
                    / (Math.PI * 2) * 64.0), 64);
            return heights[r][a];
        }

        /**
         * Draws a ground ring with a half-width of 0.38 that follows the cached heights at the
         * nearest whole radius, while the geometry itself uses the exact radius.
         */
        void ring(MatrixStack stack, IVertexBuilder builder, double radius, float alpha) {
            int r = MathHelper.func_76125_a((int) Math.round(radius), 0, GROUND_RADIUS);
            sample(r);
            for (int a = 0; a < 64; a++) {
                int next = (a + 1) % 64;
                double y0 = heights[r][a];
                double y1 = heights[r][next];
                // Skip segments without ground or across steep steps.
                if (!Double.isFinite(y0) || !Double.isFinite(y1) || Math.abs(y0 - y1) > 2.0) continue;
                double start = a * Math.PI * 2 / 64.0;
                double end = (a + 1) * Math.PI * 2 / 64.0;
                // The inner edge is clamped at 0, so a ring starting near the centre does not
                // cross over to the far side.
                quad(stack, builder,
                        point(start, Math.max(0.0, radius - 0.38), y0),
                        point(end, Math.max(0.0, radius - 0.38), y1),
                        point(end, radius + 0.38, y1),
                        point(start, radius + 0.38, y0), alpha);
            }
        }
    }
}
