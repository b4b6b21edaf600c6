/*
 * Draws a glowing aura of crossed textured planes rising through a living body, either for a
 * Tsuchigumo charge controller (render) or directly on an entity (renderAttached). Both entry
 * points compute a visibility factor that fades in over the first 4 ticks and out over the last 8
 * ticks of their window. They then move the pose to the body's mid-height inside a matched
 * push/pop pair and call drawRisingAura. That method cycles three staggered layers in time and
 * emits three vertical trapezoids per layer, through texturedQuad and vertex, into one buffer from
 * a shared additive RenderType.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Visual-only Tsuchigumo eruption aura.
 *
 * Uses the eruption-aura texture with additive blending, three rising layers of
 * crossed planes, and a short age-based fade in and out.
 */
@OnlyIn(Dist.CLIENT)
public final class TsuchigumoEruptionAuraRenderSupport {
    /** Base rise speed of the aura layers. */
    public static final float SOURCE_RISE_SPEED = 0.0364F;
    /** Animation speed multiplier. */
    public static final float MOTION_RATE_MULTIPLIER = 2.0F;

    /** Size multiplier for the aura geometry. */
    public static final float SIZE_MULTIPLIER = 2.0F;

    /**
     * Multiplied together with SIZE_MULTIPLIER, these two give the aura radius a total factor of
     * 4.8 and the sheet height a factor of 2.4.
     */
    private static final float SOURCE_WIDTH_MULTIPLIER = 2.0F;
    private static final float SOURCE_VOLUME_SCALE = 1.2F;
    /**
     * Written as the packed light value of every vertex, so world lighting never dims the aura.
     */
    private static final int FULL_LIGHT = 15728880;

    private static final ResourceLocation ERUPTION_AURA = new ResourceLocation("iceeramen", "textures/jutsu/tsuchigumo/eruption_aura.png");
    /**
     * Built once and shared by both entry points, so every aura quad lands in the same buffer.
     */
    private static final RenderType ERUPTION_AURA_RENDER = AuraRenderTypes.additive("iceeramen_tsuchigumo_eruption_aura", ERUPTION_AURA);

    private TsuchigumoEruptionAuraRenderSupport() {}

    public static void render(TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller, float partialTicks,
                              MatrixStack stack, IRenderTypeBuffer buffers) {
        // Only phase 1 of the controller shows the eruption; any other phase, or a missing
        // argument, draws nothing.
        if (controller == null || stack == null || buffers == null || controller.getPhase() != 1) return;
        float eruptionAge = controller.getVisualPhaseTicks(partialTicks);
        // The aura lives in a fixed 120-tick window; 120 is also the end point the fade-out below
        // counts down to.
        if (eruptionAge < 0.0F || eruptionAge >= 120.0F) return;

        LivingEntity target = controller.getTargetLiving();
        // With no living target, a 0.6 by 1.8 body is assumed, so the aura keeps a sensible size.
        float targetWidth = target == null ? 0.6F : target.func_213311_cf();
        float targetHeight = target == null ? 1.8F : target.func_213302_cg();
        // For the first 60 phase ticks the aura tracks the live target; after that, or with no
        // target, it stays at the detonation anchor.
        boolean followLiveTarget = target != null
            && controller.getPhaseTicks() < 60;
        Vector3d frozenAnchor = controller.getDetonationAnchor();

        // Positions are interpolated by partialTicks so the aura moves smoothly between ticks.
        double controllerX = lerp(partialTicks, controller.field_70142_S, controller.func_226277_ct_());
        double controllerY = lerp(partialTicks, controller.field_70137_T, controller.func_226278_cu_());
        double controllerZ = lerp(partialTicks, controller.field_70136_U, controller.func_226281_cx_());
        double targetX = !followLiveTarget ? frozenAnchor.field_72450_a : lerp(partialTicks, target.field_70142_S, target.func_226277_ct_());
        double targetY = !followLiveTarget ? frozenAnchor.field_72448_b : lerp(partialTicks, target.field_70137_T, target.func_226278_cu_());
        double targetZ = !followLiveTarget ? frozenAnchor.field_72449_c : lerp(partialTicks, target.field_70136_U, target.func_226281_cx_());

        // Example: at age 2, 2/4 = 0.5 and smoothstep(0.5) = 0.5, while 118/8 clamps to 1, so
        // visibility is 0.5; at age 116 the end fade gives the same 0.5.
        float emergence = smoothstep(MathHelper.func_76131_a(eruptionAge / 4.0F, 0.0F, 1.0F));
        float remaining = 120.0F - eruptionAge;
        float endFade = smoothstep(MathHelper.func_76131_a(remaining / 8.0F, 0.0F, 1.0F));
        float visibility = emergence * endFade;
        if (visibility <= 0.001F) return;

        stack.func_227860_a_();
        // The pose is taken as the controller's frame, so the offset is target minus controller,
        // raised by half the body height to reach its centre.
        stack.func_227861_a_(targetX - controllerX, targetY - controllerY + targetHeight * 0.5, targetZ - controllerZ);
        drawRisingAura(stack, buffers.getBuffer(ERUPTION_AURA_RENDER), eruptionAge,
            controller.getVisualSeed(), targetWidth, targetHeight, visibility);
        stack.func_227865_b_();
    }

    private static void drawRisingAura(MatrixStack stack, IVertexBuilder builder, float age, int seed,
                                       float ownerWidth, float ownerHeight, float visibility) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        // For the default 0.6-wide body, 0.6*0.9 = 0.54 loses to the 0.56 floor, giving 0.56*4.8 =
        // 2.688 blocks.
        float radius = Math.max(0.56F, ownerWidth * 0.90F) * SOURCE_WIDTH_MULTIPLIER * SOURCE_VOLUME_SCALE * SIZE_MULTIPLIER;
        // For a 1.8-tall body, 1.8*1.08 = 1.944 beats the 1.55 floor, giving 1.944*2.4 = 4.6656
        // blocks.
        float sheetHeight = Math.max(1.55F, ownerHeight * 1.08F) * SOURCE_VOLUME_SCALE * SIZE_MULTIPLIER;
        float rise = ownerHeight * 0.46F * SIZE_MULTIPLIER;
        // The rate is 0.0728 per tick, so each layer's cycle wraps about every 13.7 ticks.
        float motionRate = SOURCE_RISE_SPEED * MOTION_RATE_MULTIPLIER;

        for (int layer = 0; layer < 3; ++layer) {
            // The 1/3 offsets spread the three layers evenly through the cycle; the seed shifts
            // all of them by at most 31*0.0037 = 0.1147.
            float layerAge = fractional(age * motionRate + layer / 3.0F + (seed & 31) * 0.0037F);
            float pulse = 0.88F + 0.12F * MathHelper.func_76126_a(age * 0.48F + layer * 2.17F + seed * 0.0019F);
            // Sine over the cycle makes a layer invisible as it wraps from 1 back to 0 and
            // brightest at 0.5, which hides the jump.
            float lifeAlpha = MathHelper.func_76126_a(layerAge * (float) Math.PI);
            float layerRadius = radius * pulse * (0.86F + layerAge * 0.22F);

            // Start inside the caught body, pass it, and rise above the captured column.
            float bottom = -ownerHeight * 0.5F + layerAge * rise;
            float top = bottom + sheetHeight;
            // Opacity tops out at 76 of 255: at layer age 0.5 with full visibility, round(1*1*76)
            // = 76.
            int alpha = MathHelper.func_76125_a(Math.round(lifeAlpha * visibility * 76.0F), 0, 76);
            if (alpha <= 0) continue;

            for (int plane = 0; plane < 3; ++plane) {
                // Steps of 60 degrees give three planes crossing on the vertical axis, a
                // six-pointed star seen from above; the per-layer and seed offsets twist the
                // layers apart.
                double angle = plane * Math.PI / 3.0 + layer * 0.19 + seed * 0.00031;
                Vector3d side = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
                Vector3d normal = normalize(new Vector3d(-side.field_72449_c, 0.0, side.field_72450_a), new Vector3d(0.0, 0.0, 1.0));
                Vector3d lowerLeft = side.func_186678_a(-layerRadius).func_72441_c(0.0, bottom, 0.0);
                Vector3d lowerRight = side.func_186678_a(layerRadius).func_72441_c(0.0, bottom, 0.0);
                // The top edge is 0.76 times as wide as the bottom, so each plane is a trapezoid
                // narrowing upward.
                Vector3d upperRight = side.func_186678_a(layerRadius * 0.76F).func_72441_c(0.0, top, 0.0);
                Vector3d upperLeft = side.func_186678_a(-layerRadius * 0.76F).func_72441_c(0.0, top, 0.0);
                texturedQuad(builder, entry, lowerLeft, lowerRight, upperRight, upperLeft, alpha, normal);
            }
        }
    }

    /**
     * The pose stack is expected to sit at the target's base already, since only a vertical shift
     * to mid-height is applied; the fade uses durationTicks in place of 120.
     */
    public static void renderAttached(LivingEntity target, float visualAge, int durationTicks,
                                      int seed, MatrixStack stack, IRenderTypeBuffer buffers) {
        if (target == null || stack == null || buffers == null || durationTicks <= 0
                || visualAge < 0.0F || visualAge >= durationTicks) {
            return;
        }

        float emergence = smoothstep(MathHelper.func_76131_a(visualAge / 4.0F, 0.0F, 1.0F));
        float remaining = durationTicks - visualAge;
        float endFade = smoothstep(MathHelper.func_76131_a(remaining / 8.0F, 0.0F, 1.0F));
        float visibility = emergence * endFade;
        if (visibility <= 0.001F) return;

        stack.func_227860_a_();
        stack.func_227861_a_(0.0, target.func_213302_cg() * 0.5, 0.0);
        drawRisingAura(stack, buffers.getBuffer(ERUPTION_AURA_RENDER), visualAge, seed,
            target.func_213311_cf(), target.func_213302_cg(), visibility);
        stack.func_227865_b_();
    }


    private static void texturedQuad(IVertexBuilder builder, MatrixStack.Entry entry,
                                     Vector3d a, Vector3d b, Vector3d c, Vector3d d,
                                     int alpha, Vector3d normal) {
        // Lower corners take v = 1 and upper corners v = 0, so the texture stands upright on each
        // plane.
        vertex(builder, entry, a, 0.0F, 1.0F, alpha, normal);
        vertex(builder, entry, b, 1.0F, 1.0F, alpha, normal);
        vertex(builder, entry, c, 1.0F, 0.0F, alpha, normal);
        vertex(builder, entry, d, 0.0F, 0.0F, alpha, normal);
    }

    private static void vertex(IVertexBuilder builder, MatrixStack.Entry entry, Vector3d point,
                               float u, float v, int alpha, Vector3d normalDirection) {
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // The colour is white and only alpha varies; with SRC_ALPHA, ONE blending, alpha scales
        // how much of the texture is added to the scene.
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
            .func_225586_a_(255, 255, 255, alpha)
            .func_225583_a_(u, v)
            .func_227891_b_(OverlayTexture.field_229196_a_)
            .func_227886_a_(FULL_LIGHT)
            .func_227887_a_(normal, (float) normalDirection.field_72450_a, (float) normalDirection.field_72448_b, (float) normalDirection.field_72449_c)
            .func_181675_d();
    }

    private static float fractional(float value) {
        // Subtracting the floor keeps the result in [0, 1) for negative inputs too: -0.25 becomes
        // 0.75.
        return value - MathHelper.func_76141_d(value);
    }

    private static float smoothstep(float value) {
        // Expects input in 0..1, which callers get by clamping first; 0, 0.5 and 1 map to
        // themselves, with eased slopes at both ends.
        return value * value * (3.0F - 2.0F * value);
    }

    private static double lerp(float partialTicks, double previous, double current) {
        return previous + (current - previous) * partialTicks;
    }

    private static Vector3d normalize(Vector3d value, Vector3d fallback) {
        // Vectors too short to normalise reliably, or null, are replaced by the normalised
        // fallback.
        return value == null || value.func_189985_c() < 1.0E-7 ? fallback.func_72432_b() : value.func_72432_b();
    }

    /**
     * Extending RenderType gives access to its protected factory and state constants, which are
     * needed to build the custom additive type.
     */
    private static final class AuraRenderTypes extends RenderType {
        private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
            "iceeramen_tsuchigumo_eruption_additive",
            () -> {
                RenderSystem.enableBlend();
                // Source scaled by alpha and added onto the destination without darkening it, so
                // overlapping planes only brighten.
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            },
            () -> {
                RenderSystem.disableBlend();
                // Restores the default blend state so later render types are not drawn additively.
                RenderSystem.defaultBlendFunc();
            });

        private AuraRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
                                boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
            super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
        }

        private static RenderType additive(String name, ResourceLocation texture) {
            // All draw settings come from the state builder below; the texture state's two flags
            // are both false.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, true,
                State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false))
                    .func_228726_a_(ADDITIVE)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228714_a_(field_228491_A_)
                    .func_228715_a_(field_228494_D_)
                    .func_228719_a_(field_228529_u_)
                    .func_228722_a_(field_228531_w_)
                    .func_228727_a_(field_228496_F_)
                    .func_228728_a_(true));
        }
    }
}
