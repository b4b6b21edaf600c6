/*
 * Draws the two taijutsu entity types from code every frame. A bandage carrier picks by its kind
 * and state between forearm cloth strips, a helix wound round a target, a waist band tethered to
 * Lee's hand, a fading variant, or the gates aura and burst, which are handed to
 * RockLeeImpactRenderer. A leg weight is drawn as coloured boxes, plus a crack pattern and thud
 * once it has landed. Geometry is worked out in world coordinates and then made relative to the
 * carrier's interpolated position. All shapes come from one quad helper with fixed UVs and
 * per-vertex colour. Crack layouts come from a seeded hash, so they repeat each frame without
 * stored state.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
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
 * Rock Lee's taijutsu, drawn procedurally every frame: the lotus bandages as
 * camera-facing strips and helices of cloth quads, the gates aura and burst,
 * and the dropped leg weights as small boxes with the cracks they leave.
 */
@OnlyIn(Dist.CLIENT)
public final class RockLeeTaijutsuRenderer {
    /**
     * The one texture every quad samples: both render types are built on it, and both renderers
     * report it as their texture.
     */
    private static final ResourceLocation PAPER = new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
    /**
     * CLOTH takes the bandage geometry and the ground cracks, which pass varying vertex alpha for
     * fades; SOLID is used only for the weight boxes, which always pass alpha 255.
     */
    private static final RenderType CLOTH = RenderType.func_228644_e_(PAPER);
    private static final RenderType SOLID = RenderType.func_228640_c_(PAPER);

    /** UV pinned to the texture center; the quads are coloured by their vertices. */
    private static final float TEX = 0.5F;

    /**
     * Only a holder for the nested renderers and static helpers; never instantiated.
     */
    private RockLeeTaijutsuRenderer() {
    }

    /**
     * registerModels is an instance method, so an instance of this class has to be registered on
     * the event bus for either renderer to be bound to its entity type.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(RockLeeTaijutsu.LOTUS_BANDAGE, BandageRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(RockLeeTaijutsu.LEG_WEIGHT, WeightRenderer::new);
        }
    }

    // ---------------------------------------------------------------------
    // Bandages
    // ---------------------------------------------------------------------

    public static final class BandageRenderer extends EntityRenderer<RockLeeTaijutsu.LotusBandageEntity> {
        BandageRenderer(EntityRendererManager manager) {
            super(manager);
            field_76989_e = 0.0F;
        }

        @Override
        public ResourceLocation func_110775_a(RockLeeTaijutsu.LotusBandageEntity entity) {
            return PAPER;
        }

        /**
         * Kind 3 and carriers without an owner are never drawn, and every other kind also needs
         * the carrier within its render distance of the camera. Kinds other than 2 then skip the
         * frustum test, because their cloth is placed from the owner's and target's positions
         * rather than from the carrier's own box.
         */
        @Override
        public boolean func_225626_a_(RockLeeTaijutsu.LotusBandageEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
            LivingEntity owner = entity.getOwnerEntity();
            if (entity.getKind() == 3 || owner == null
                    || !entity.func_70112_a(entity.func_70092_e(camX, camY, camZ))) {
                return false;
            }
            if (entity.getKind() != 2) return true;
            // The gates aura is drawn around the owner, so cull against the
            // owner's box grown by the aura's reach.
            double r = 2.75;
            // The box is grown by 2.75 on every side, so an owner box 0.6 wide is tested as 6.1
            // wide.
            return camera.func_228957_a_(owner.func_174813_aQ().func_186662_g(r));
        }

        /**
         * Dispatches on kind first and then on state. age is the time since the current state
         * began and drives unwinding, wrapping and fading, while total is the carrier's tick count
         * plus partialTicks and drives the continuous cloth ripple.
         */
        @Override
        public void func_225623_a_(RockLeeTaijutsu.LotusBandageEntity entity, float yaw, float partialTicks, MatrixStack stack,
                                   IRenderTypeBuffer buffer, int light) {
            LivingEntity lee = entity.getOwnerEntity();
            // Kind 3 draws nothing.
            if (lee == null || entity.getKind() == 3) return;
            if (entity.getKind() == 2) {
                renderGates(entity, lee, partialTicks, stack, buffer, light);
                return;
            }
            // Every helper subtracts this point from its world positions, because the vertices are
            // emitted relative to the carrier.
            Vector3d origin = lerp(entity, partialTicks);
            LivingEntity target = entity.getTargetEntity();
            int state = entity.getState();
            float age = entity.stateAge(partialTicks);
            float total = entity.field_70173_aa + partialTicks;
            IVertexBuilder cloth = buffer.getBuffer(CLOTH);

            // The matrix entry opened here is closed in finally, so the stack stays balanced even
            // if drawing throws.
            stack.func_227860_a_();
            try {
                switch (state) {
                    case 0:
                    case 1:
                        // Strips hanging from both forearms; state 1 trails them behind the motion.
                        if (!lee.func_82150_aj()) {
                            // Worked numbers: state 0 at age 2 gives 0.25 + 0.18 = 0.43 of full
                            // length and reaches 1.0 near age 8.3, while state 1 adds 0.6 so it is
                            // fully unwound from about age 1.7.
                            float unwound = Math.min(1.0F, 0.25F + age * 0.09F + (state == 1 ? 0.6F : 0.0F));
                            forearmStrips(stack, cloth, lee, origin, partialTicks, total, unwound, state == 1, 1.0F, light);
                        }
                        break;

                    case 2:
                    case 3:
                        // State 2 wraps the helix round the target, state 3 spins it.
                        if (target != null) {
                            // Wrapping completes at age 4: at age 2 progress is 0.5, so half of
                            // the 88 segments (4 turns × 22), that is 44, are drawn.
                            float progress = state == 2 ? MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F) : 1.0F;
                            // In state 3 the whole helix turns 0.95 radians per unit of age.
                            float spin = state == 3 ? age * 0.95F : 0.0F;
                            // helix returns the world position of its top start, so the tether
                            // runs from the hand on side 1 to the point where the wrap begins.
                            Vector3d start = helix(stack, cloth, target, origin, partialTicks, progress, spin, 0.0F, 4.0F, 1.0F, light);
                            tether(stack, cloth, hand(lee, partialTicks, 1), start, origin, total, 1.0F, 0.05F, light);
                        }
                        break;

                    case 4:
                        // A band round the target's middle, tethered to Lee's hand at the waist.
                        if (target != null) {
                            // Half the target's height above its interpolated feet, matching the
                            // middle of the 0.38 to 0.68 band.
                            Vector3d waist = lerp(target, partialTicks).func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
                            // The band covers 0.38 to 0.68 of the target's height in 2 turns (40
                            // segments) and keeps spinning with total.
                            helixBand(stack, cloth, target, origin, partialTicks, 0.38F, 0.68F, 2.0F, total * 0.6F, 1.0F, light);
                            // The tether ripple dies out over age 6: 0.18 at age 0, 0.09 at age 3,
                            // 0 from age 6 on.
                            tether(stack, cloth, hand(lee, partialTicks, 1), waist, origin, total, 1.0F,
                                    0.18F * Math.max(0.0F, 1.0F - age / 6.0F), light);
                        }
                        break;

                    case 5:
                        // Fading out: kind 0 loosens the helix on the target, otherwise
                        // the forearm strips fade.
                        float fade = 1.0F - MathHelper.func_76131_a(age / 10.0F, 0.0F, 1.0F);
                        if (target != null && entity.getKind() == 0) {
                            helix(stack, cloth, target, origin, partialTicks, 1.0F, 0.0F, (1.0F - fade) * 0.45F, 4.0F, fade, light);
                        } else if (!lee.func_82150_aj()) {
                            forearmStrips(stack, cloth, lee, origin, partialTicks, total, 0.9F, false, fade, light);
                        }
                        break;

                    default:
                        break;
                }
            } finally {
                stack.func_227865_b_();
            }
        }
    }

    /** The gates aura around Lee and, once it has started, the burst at the carrier's burst point. */
    private static void renderGates(RockLeeTaijutsu.LotusBandageEntity carrier, LivingEntity lee,
                                    float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
        Vector3d origin = lerp(carrier, partialTicks);
        float burstSince = carrier.burstSince(partialTicks);
        // One seed per carrier, derived from its entity id, so aura and burst details stay the
        // same from frame to frame.
        int seed = carrier.func_145782_y() * 7919;
        stack.func_227860_a_();
        try {
            // Lee's interpolated feet as an offset from the carrier, so the aura is built around
            // Lee and not around the carrier.
            Vector3d feet = lerp(lee, partialTicks).func_178788_d(origin);
            stack.func_227861_a_(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
            Minecraft theClient = Minecraft.func_71410_x();
            // True only when Lee is the local player and the view is first person; the aura
            // renderer receives it as a flag.
            boolean firstPerson = lee == theClient.field_71439_g && theClient.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
            RockLeeImpactRenderer.renderGatesAura(lee, carrier.field_70173_aa + partialTicks, burstSince, seed, stack, buffer, carrier.getGateLevel(), firstPerson);
        } finally {
            stack.func_227865_b_();
        }
        // A negative burstSince means no burst has started, so only the aura is drawn.
        if (burstSince < 0.0F) return;
        stack.func_227860_a_();
        try {
            Vector3d point = carrier.burstPoint().func_178788_d(origin);
            stack.func_227861_a_(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            // The burst seed is shifted by the floor of seven times the burst point's x.
            RockLeeImpactRenderer.renderGatesBurst(burstSince, carrier.burstPoint(),
                    seed + MathHelper.func_76128_c(carrier.burstPoint().field_72450_a * 7.0), stack, buffer, light);
        } finally {
            stack.func_227865_b_();
        }
    }

    /** Two short cloth strips hanging from Lee's wrists. */
    private static void forearmStrips(MatrixStack stack, IVertexBuilder builder, LivingEntity lee, Vector3d origin,
                                      float partialTicks, float time, float unwound, boolean trailing,
                                      float alpha, int light) {
        // Motion since the previous tick decides where a trailing strip points.
        Vector3d motion = lerp(lee, partialTicks).func_178788_d(new Vector3d(lee.field_70169_q, lee.field_70167_r, lee.field_70166_s));
        // The interpolated body yaw; facing is the horizontal direction of that yaw.
        float bodyYaw = MathHelper.func_219805_h(partialTicks, lee.field_70760_ar, lee.field_70761_aq);
        Vector3d facing = Vector3d.func_189986_a(0.0F, bodyYaw);
        // A trailing strip points against the motion since the last tick, with the vertical part
        // cut to 30%; with no real motion, or when not trailing, it points straight behind the
        // body. For example, motion (0.2, 0.1, 0) gives (-0.2, -0.03, 0) before normalising.
        Vector3d back = (trailing && motion.func_189985_c() > 0.001)
                ? new Vector3d(-motion.field_72450_a, -motion.field_72448_b * 0.3, -motion.field_72449_c).func_72432_b()
                : facing.func_186678_a(-1.0);
        // side takes only -1 and 1, one strip per wrist.
        for (int side = -1; side <= 1; side += 2) {
            Vector3d wrist = hand(lee, partialTicks, side).func_72441_c(0.0, 0.12, 0.0);
            Vector3d right = right(bodyYaw);
            // For example, unwound 0.43 gives a strip about 0.41 long, split into 10 segments (11
            // points).
            double length = 0.95 * unwound;
            List<Vector3d> points = new ArrayList<>();
            int segments = 10;
            for (int k = 0; k <= segments; k++) {
                double s = (double) k / segments;
                // The ripple grows from 0 at the wrist to 0.09 at the tip, and its phase is offset
                // by side so the two strips do not move in step.
                double wave = Math.sin(time * 0.8 + k * 0.75 + side) * 0.09 * s;
                // A trailing strip runs along back and droops by 0.18·s². A hanging strip drops
                // straight down and its tip curls back by 0.18·s².
                Vector3d drop = trailing
                        ? back.func_186678_a(length * s).func_72441_c(0.0, -0.18 * s * s, 0.0)
                        : new Vector3d(0.0, -length * s, 0.0).func_178787_e(back.func_186678_a(0.18 * s * s));
                points.add(wrist.func_178787_e(drop).func_178787_e(right.func_186678_a(wave)).func_72441_c(0.0, trailing ? wave * 0.6 : 0.0, 0.0));
            }
            // side doubles as the shading seed, so the darker segments differ between the two
            // strips.
            strip(stack, builder, points, origin, 0.055F, alpha, light, side);
        }
    }

    /** A vertical helix of cloth round the target; returns the world position where it starts. */
    private static Vector3d helix(MatrixStack stack, IVertexBuilder builder, LivingEntity target, Vector3d origin,
                                  float partialTicks, float progress, float spin, float loosen, float turns,
                                  float alpha, int light) {
        Vector3d base = lerp(target, partialTicks);
        // The wrap sits 0.07 outside half the target's width, plus loosen while it fades.
        double radius = target.func_213311_cf() * 0.5 + 0.07 + loosen;
        double top = target.func_213302_cg() * 0.9;
        double bottom = 0.12;
        int segments = (int) (turns * 22.0F);
        // At least one segment is drawn even at progress 0, so first is set on the first pass of
        // the loop.
        int drawn = Math.max(1, (int) (segments * MathHelper.func_76131_a(progress, 0.0F, 1.0F)));
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        Vector3d first = null;
        for (int k = 0; k < drawn; k++) {
            double s0 = (double) k / segments;
            double s1 = (double) (k + 1) / segments;
            double a0 = spin + s0 * turns * Math.PI * 2.0;
            double a1 = spin + s1 * turns * Math.PI * 2.0;
            // Heights run from 90% of the target's height down to 0.12 above its feet, so the
            // helix winds downward from the returned start point.
            double y0 = top - (top - bottom) * s0;
            double y1 = top - (top - bottom) * s1;
            Vector3d r0 = new Vector3d(Math.cos(a0), 0.0, Math.sin(a0));
            Vector3d r1 = new Vector3d(Math.cos(a1), 0.0, Math.sin(a1));
            Vector3d p0 = base.func_178787_e(r0.func_186678_a(radius)).func_72441_c(0.0, y0, 0.0).func_178788_d(origin);
            Vector3d p1 = base.func_178787_e(r1.func_186678_a(radius)).func_72441_c(0.0, y1, 0.0).func_178788_d(origin);
            if (first == null) first = p0.func_178787_e(origin);
            double half = 0.075;
            Vector3d up = new Vector3d(0.0, half, 0.0);
            // Segments 0 to 5 are full colour, 6 to 11 are darker by 14, and so on.
            int shade = (k / 6) % 2 == 0 ? 0 : 14;  // alternate shade every six segments
            int r = 240 - shade;
            int g = 234 - shade;
            int b = 218 - shade;
            int a = (int) (255.0F * MathHelper.func_76131_a(alpha, 0.0F, 1.0F));
            // The mean of the two radial directions, so each quad faces outward from the target's
            // axis.
            Vector3d faceNormal = new Vector3d((r0.field_72450_a + r1.field_72450_a) * 0.5, 0.0, (r0.field_72449_c + r1.field_72449_c) * 0.5);
            // Each segment is a vertical band 0.15 tall, centred on the path from p0 to p1.
            quad(builder, matrix, normal, p0.func_178788_d(up), p1.func_178788_d(up), p1.func_178787_e(up), p0.func_178787_e(up),
                    faceNormal, r, g, b, a, light);
        }
        return first == null ? base.func_72441_c(0.0, top, 0.0) : first;
    }

    /**
     * Like {@link #helix}, but spanning from {@code to} down to {@code from}, both as
     * fractions of the target's height.
     */
    private static void helixBand(MatrixStack stack, IVertexBuilder builder, LivingEntity target, Vector3d origin,
                                  float partialTicks, float from, float to, float turns, float spin, float alpha,
                                  int light) {
        Vector3d base = lerp(target, partialTicks);
        double radius = target.func_213311_cf() * 0.5 + 0.08;
        // For example, 2 turns give 40 segments.
        int segments = (int) (turns * 20.0F);
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        for (int k = 0; k < segments; k++) {
            double s0 = (double) k / segments;
            double s1 = (double) (k + 1) / segments;
            double a0 = spin + s0 * turns * Math.PI * 2.0;
            double a1 = spin + s1 * turns * Math.PI * 2.0;
            // Heights go from to × height at the first segment down to from × height at the last.
            double y0 = target.func_213302_cg() * (to - (to - from) * s0);
            double y1 = target.func_213302_cg() * (to - (to - from) * s1);
            Vector3d r0 = new Vector3d(Math.cos(a0), 0.0, Math.sin(a0));
            Vector3d r1 = new Vector3d(Math.cos(a1), 0.0, Math.sin(a1));
            Vector3d p0 = base.func_178787_e(r0.func_186678_a(radius)).func_72441_c(0.0, y0, 0.0).func_178788_d(origin);
            Vector3d p1 = base.func_178787_e(r1.func_186678_a(radius)).func_72441_c(0.0, y1, 0.0).func_178788_d(origin);
            Vector3d up = new Vector3d(0.0, 0.07, 0.0);
            Vector3d faceNormal = new Vector3d((r0.field_72450_a + r1.field_72450_a) * 0.5, 0.0, (r0.field_72449_c + r1.field_72449_c) * 0.5);
            quad(builder, matrix, normal, p0.func_178788_d(up), p1.func_178788_d(up), p1.func_178787_e(up), p0.func_178787_e(up),
                    faceNormal, 236, 230, 212, (int) (255.0F * alpha), light);
        }
    }

    /** A sagging, rippling strip of cloth between two points. */
    private static void tether(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, Vector3d origin,
                               float time, float alpha, float ripple, int light) {
        List<Vector3d> points = new ArrayList<>();
        // span runs from the start point to the end point; side is horizontal and square to it,
        // and falls back to +X when span is vertical.
        Vector3d span = to.func_178788_d(from);
        double length = span.func_72433_c();
        Vector3d side = right(span);
        // Six segments per block of length, clamped to 4 to 40: a 3-block tether gets 18.
        int segments = MathHelper.func_76125_a((int) (length * 6.0), 4, 40);
        for (int k = 0; k <= segments; k++) {
            double s = (double) k / segments;
            // The sag is zero at both ends and deepest mid-span, at min(0.35, 0.08 × length): 0.24
            // for a 3-block tether.
            double sag = -Math.sin(Math.PI * s) * Math.min(0.35, length * 0.08);
            // The sideways ripple moves along the cloth over time, and the sin(πs) factor pins
            // both ends.
            double wave = Math.sin(time * 1.4 - s * 9.0) * ripple * Math.sin(Math.PI * s);
            points.add(from.func_178787_e(span.func_186678_a(s)).func_72441_c(0.0, sag, 0.0).func_178787_e(side.func_186678_a(wave)));
        }
        strip(stack, builder, points, origin, 0.06F, alpha, light, 0);
    }

    /**
     * A ribbon of quads following {@code points}, each segment widened across the
     * direction to the camera, with the last segments slightly tapered.
     */
    private static void strip(MatrixStack stack, IVertexBuilder builder, List<Vector3d> points, Vector3d origin,
                              float halfWidth, float alpha, int light, int seed) {
        // A single point has no segment to draw.
        if (points.size() < 2) return;
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        int a = (int) (255.0F * MathHelper.func_76131_a(alpha, 0.0F, 1.0F));
        for (int k = 0; k < points.size() - 1; k++) {
            Vector3d p0 = points.get(k);
            Vector3d p1 = points.get(k + 1);
            Vector3d along = p1.func_178788_d(p0);
            // Repeated points are skipped, since they give no direction to widen across.
            if (along.func_189985_c() < 1.0E-8) continue;
            Vector3d view = p0.func_178788_d(camera);
            // Across both the segment and the view ray, so the ribbon turns its face toward the
            // camera.
            Vector3d width = along.func_72431_c(view);
            // When the view ray runs along the segment, the width falls back to across the world
            // up axis. The segment is skipped only if it is also vertical.
            if (width.func_189985_c() < 1.0E-8) width = along.func_72431_c(new Vector3d(0.0, 1.0, 0.0));
            if (width.func_189985_c() < 1.0E-8) continue;
            width = width.func_72432_b().func_186678_a(halfWidth);
            // The normal is square to the width and to the segment.
            Vector3d face = width.func_72431_c(along).func_72432_b();
            // Narrow the end of the strip a little.
            double taper = k >= points.size() - 3 ? 0.75 : 1.0;
            Vector3d w0 = width;
            Vector3d w1 = width.func_186678_a(taper);
            // Every third segment is darker by 10, with the pattern offset by seed: seed 0 darkens
            // segments 0, 3, 6, 9, and seed 1 darkens 2, 5, 8.
            int shade = ((k + seed) % 3 == 0) ? 10 : 0;
            quad(builder, matrix, normal, p0.func_178788_d(w0).func_178788_d(origin), p1.func_178788_d(w1).func_178788_d(origin),
                    p1.func_178787_e(w1).func_178788_d(origin), p0.func_178787_e(w0).func_178788_d(origin),
                    face, 238 - shade, 232 - shade, 214 - shade, a, light);
        }
    }

    // ---------------------------------------------------------------------
    // Leg weights
    // ---------------------------------------------------------------------

    public static final class WeightRenderer extends EntityRenderer<RockLeeTaijutsu.LegWeightEntity> {
        WeightRenderer(EntityRendererManager manager) {
            super(manager);
            field_76989_e = 0.18F;
        }

        @Override
        public ResourceLocation func_110775_a(RockLeeTaijutsu.LegWeightEntity entity) {
            return PAPER;
        }

        @Override
        public boolean func_225626_a_(RockLeeTaijutsu.LegWeightEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
            // Only the distance check applies; weights skip the frustum test.
            return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
        }

        @Override
        public void func_225623_a_(RockLeeTaijutsu.LegWeightEntity entity, float yaw, float partialTicks, MatrixStack stack,
                                   IRenderTypeBuffer buffer, int light) {
            // own is the weight's own animation age. A negative carrier value means the owner has
            // no pose clock.
            float own = entity.animAge(partialTicks);
            float carrier = StoryNpcPoseClientState.weightsOffAge(entity.getOwnerEntity(), partialTicks);
            // Before landing, follow the owner's pose clock when it has one.
            float age = carrier < 0.0F || own >= 32.0F
                    ? own : carrier;
            // The weight is drawn where its age-based path says, moved by the gap between that
            // point and the interpolated entity position.
            Vector3d exact = entity.positionAt(age);
            Vector3d offset = exact.func_178788_d(lerp(entity, partialTicks));
            stack.func_227860_a_();
            try {
                stack.func_227861_a_(offset.field_72450_a, offset.field_72448_b, offset.field_72449_c);
                if (entity.isLanded(age)) {
                    // Time since landing at age 32. The cracks reach full size 3 later.
                    float since = age - 32.0F;
                    // Relative to exact, just below the floor line.
                    double ground = -0.02600000000000001;  // just under the floor
                    // The seed mixes in getSide(), so two weights landing from the same owner
                    // crack differently.
                    cracks(stack, buffer.getBuffer(CLOTH), entity.func_145782_y() * 7919 + entity.getSide() * 31,
                            ground, MathHelper.func_76131_a(since / 3.0F, 0.0F, 1.0F), light);
                    Vector3d out = entity.outwardDirection();
                    Vector3d fwd = entity.facingDirection();
                    RockLeeImpactRenderer.renderWeightThud(entity, since, exact, -0.04000000000000001,
                            out.field_72450_a, out.field_72449_c, fwd.field_72450_a, fwd.field_72449_c,
                            entity.func_145782_y() * 31 + (entity.getSide() > 0 ? 7 : 3), stack, buffer, light);
                }
                // The rotations come after the cracks and thud, so those stay flat while only the
                // boxes turn and tumble.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.yawAt(age)));
                stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(entity.tumbleAt(age) * entity.getSide()));

                IVertexBuilder builder = buffer.getBuffer(SOLID);
                Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
                Matrix3f normal = stack.func_227866_c_().func_227872_b_();
                // A body 0.30 × 0.18 × 0.20. The straps reach 0.005 past it on x and y so they
                // show over the body faces, the buckle sits on the +x end, and the last two boxes
                // are rims along the top edges.
                box(builder, matrix, normal, -0.150F, -0.090F, -0.100F, 0.150F, 0.090F, 0.100F, 186, 150, 98, light);   // body
                box(builder, matrix, normal, -0.155F, -0.095F, -0.035F, 0.155F, 0.095F, -0.012F, 84, 60, 40, light);   // straps
                box(builder, matrix, normal, -0.155F, -0.095F, 0.012F, 0.155F, 0.095F, 0.035F, 84, 60, 40, light);
                box(builder, matrix, normal, 0.155F, -0.030F, -0.040F, 0.172F, 0.030F, 0.040F, 152, 138, 112, light);  // buckle
                box(builder, matrix, normal, -0.150F, 0.088F, -0.100F, 0.150F, 0.094F, -0.085F, 150, 118, 76, light);
                box(builder, matrix, normal, -0.150F, 0.088F, 0.085F, 0.150F, 0.094F, 0.100F, 150, 118, 76, light);
            } finally {
                stack.func_227865_b_();
            }
            // Called after the entry is closed, so the base renderer gets the stack as it was
            // passed in.
            super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, light);
        }
    }

    // ---------------------------------------------------------------------
    // Geometry helpers
    // ---------------------------------------------------------------------

    /** A dent and forking crack lines in the ground under a landed weight, grown by {@code spread}. */
    private static void cracks(MatrixStack stack, IVertexBuilder builder, int seed, double groundY, float spread, int light) {
        // At the landing moment spread is 0 and nothing is drawn.
        if (spread <= 0.0F) return;
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        // The dent darkens up to alpha 95 as spread reaches 1.
        int dentAlpha = (int) (95.0F * spread);
        // The dent: a dark, slightly irregular disc.
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        int ring = 14;
        for (int k = 0; k < ring; k++) {
            double a0 = Math.PI * 2 * k / ring;
            double a1 = Math.PI * 2 * (k + 1) / ring;
            // The dent radius varies from 0.306 to 0.414 per spoke. The next spoke wraps to index
            // 0, so the last wedge meets the first with no seam.
            double r0 = 0.36 * (0.85 + random01(seed, k, 17) * 0.3);
            double r1 = 0.36 * (0.85 + random01(seed, (k + 1) % ring, 17) * 0.3);
            // The dent lies 0.002 below the crack lines so the lines draw on top of it.
            Vector3d c = new Vector3d(0.0, groundY - 0.002, 0.0);
            // Two centre vertices turn each quad into a triangle wedge of the disc.
            quad(builder, matrix, normal, c, c,
                    new Vector3d(Math.cos(a1) * r1, groundY - 0.002, Math.sin(a1) * r1),
                    new Vector3d(Math.cos(a0) * r0, groundY - 0.002, Math.sin(a0) * r0),
                    up, 46, 38, 28, dentAlpha, light);
        }
        // 8 to 10 cracks, and 11 only if the hash returns exactly 1.
        int count = 8 + (int) (random01(seed, 0, 1) * 3.0);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2 * random01(seed, i, 3);
            // Crack length runs from 0.26 to 0.88 times spread. The 1.6 power favours short
            // cracks.
            double length = (0.26 + Math.pow(random01(seed, i, 5), 1.6) * 0.62) * spread;
            double width = 0.012 + random01(seed, i, 7) * 0.016;
            // Cracks start on a ring 0.20 to 0.30 from the centre, inside the dent's edge.
            double radius = 0.20 + random01(seed, i, 11) * 0.10;
            Vector3d start = new Vector3d(Math.cos(angle) * radius, groundY, Math.sin(angle) * radius);
            crack(builder, matrix, normal, start, angle, length, width, seed * 31 + i, 0, light);
        }
    }

    /**
     * Lays down four tapering quads along a path that bends at each segment. At depth 0 it may
     * branch once from the end of segment 1 or 2, or segment 3 if the hash gives exactly 1. The
     * branch recurses at depth 1, so it never forks again.
     */
    private static void crack(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d start, double heading,
                              double length, double width, int seed, int depth, int light) {
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        Vector3d point = start;
        int segments = 4;
        // Forks only at depth 0, with a 55% chance. fork stays -1 when there is no fork, so no k
        // matches it.
        int fork = depth == 0 && random01(seed, 1, 23) < 0.55 ? 1 + (int) (random01(seed, 2, 29) * 2.0) : -1;
        for (int k = 0; k < segments; k++) {
            // Each segment turns up to 0.55 radians either way from the base heading.
            double kink = (random01(seed, k, 13) - 0.5) * 1.1;
            double h = heading + kink;
            Vector3d next = point.func_72441_c(Math.cos(h) * length / segments, 0.0, Math.sin(h) * length / segments);
            Vector3d along = next.func_178788_d(point);
            if (along.func_189985_c() < 1.0E-8) continue;
            Vector3d across = new Vector3d(-along.field_72449_c, 0.0, along.field_72450_a).func_72432_b();
            // Width shrinks linearly to 20% at the tip: w1 of the last segment is 0.2 × width.
            double w0 = width * (1.0 - 0.8 * k / segments);
            double w1 = width * (1.0 - 0.8 * (k + 1) / segments);
            quad(builder, matrix, normal,
                    point.func_178788_d(across.func_186678_a(w0)), point.func_178787_e(across.func_186678_a(w0)),
                    next.func_178787_e(across.func_186678_a(w1)), next.func_178788_d(across.func_186678_a(w1)),
                    up, 40, 32, 24, 190, light);
            if (k == fork) {
                double side = random01(seed, 3, 31) < 0.5 ? -1.0 : 1.0;
                // The branch turns 0.45 to 0.80 radians to one side. Its length is 70% of what
                // remains: forking after segment 1 leaves 2/4, so 0.35 of length. It starts at 80%
                // of the local width.
                crack(builder, matrix, normal, next, h + side * (0.45 + random01(seed, 4, 37) * 0.35),
                        length * (segments - k - 1) / segments * 0.7, w1 * 0.8, seed * 17 + 5, depth + 1, light);
            }
            point = next;
        }
    }

    /** Deterministic xorshift hash in [0, 1]: the same cracks every frame without storing them. */
    private static double random01(int seed, int a, int b) {
        int value = seed ^ (a * 73428767) ^ (b * 91227153);
        value ^= value << 13;
        value ^= value >>> 17;
        value ^= value << 5;
        return (value & 0xFFFFFF) / 16777215.0;
    }

    /** An axis-aligned box from six quads (model space). */
    private static void box(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int r, int g, int b, int light) {
        // Corners 0 to 3 lie on the z0 face and 4 to 7 on the z1 face, in the same order around.
        Vector3d[] c = {new Vector3d(x0, y0, z0), new Vector3d(x1, y0, z0), new Vector3d(x1, y1, z0), new Vector3d(x0, y1, z0),
                new Vector3d(x0, y0, z1), new Vector3d(x1, y0, z1), new Vector3d(x1, y1, z1), new Vector3d(x0, y1, z1)};
        // Faces are shaded by direction: the top is 8% brighter, clamped to 255, the bottom is
        // 70%, the x sides 86%, and the z sides full colour.
        int top = Math.min(255, (int) (r * 1.08F));
        quad(builder, matrix, normal, c[3], c[2], c[6], c[7], new Vector3d(0, 1, 0), top, Math.min(255, (int) (g * 1.08F)), Math.min(255, (int) (b * 1.08F)), 255, light);
        quad(builder, matrix, normal, c[4], c[5], c[1], c[0], new Vector3d(0, -1, 0), (int) (r * 0.7F), (int) (g * 0.7F), (int) (b * 0.7F), 255, light);
        quad(builder, matrix, normal, c[0], c[1], c[2], c[3], new Vector3d(0, 0, -1), r, g, b, 255, light);
        quad(builder, matrix, normal, c[5], c[4], c[7], c[6], new Vector3d(0, 0, 1), r, g, b, 255, light);
        quad(builder, matrix, normal, c[4], c[0], c[3], c[7], new Vector3d(-1, 0, 0), (int) (r * 0.86F), (int) (g * 0.86F), (int) (b * 0.86F), 255, light);
        quad(builder, matrix, normal, c[1], c[5], c[6], c[2], new Vector3d(1, 0, 0), (int) (r * 0.86F), (int) (g * 0.86F), (int) (b * 0.86F), 255, light);
    }

    /**
     * Emits four vertices with one colour, the fixed centre UV, no overlay, the given light, and a
     * normal transformed by the current normal matrix.
     */
    private static void quad(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                             Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3,
                             Vector3d faceNormal, int r, int g, int b, int a, int light) {
        // A zero normal falls back to straight up, since normalising it would fail.
        Vector3d n = faceNormal.func_189985_c() < 1.0E-8 ? new Vector3d(0.0, 1.0, 0.0) : faceNormal.func_72432_b();
        for (Vector3d p : new Vector3d[]{p0, p1, p2, p3}) {
            builder.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
                    .func_225586_a_(r, g, b, a).func_225583_a_(TEX, TEX).func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(light).func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c).func_181675_d();
        }
    }

    /**
     * Blends the previous-tick coordinates toward the current ones by partialTicks, so motion
     * between ticks looks smooth.
     */
    private static Vector3d lerp(Entity entity, float partialTicks) {
        return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    private static Vector3d hand(LivingEntity body, float partialTicks, int side) {
        float bodyYaw = MathHelper.func_219805_h(partialTicks, body.field_70760_ar, body.field_70761_aq);
        Vector3d facing = Vector3d.func_189986_a(0.0F, bodyYaw);
        // Scaled by height against 1.8. A 1.8-tall body puts the hand 0.37 to the side, 0.08
        // forward and 0.72 above the feet; a 0.9-tall body halves each of these.
        double scale = body.func_213302_cg() / 1.8;
        return lerp(body, partialTicks).func_178787_e(right(bodyYaw).func_186678_a(0.37 * side * scale))
                .func_178787_e(facing.func_186678_a(0.08 * scale)).func_72441_c(0.0, 0.72 * scale, 0.0);
    }

    private static Vector3d right(float yaw) {
        // Yaw 0 gives (-1, 0, 0).
        double rad = Math.toRadians(yaw);
        return new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
    }

    private static Vector3d right(Vector3d direction) {
        // Rotates the horizontal part a quarter turn, so (1, 0, 0) gives (0, 0, 1). A vertical
        // direction has no horizontal part and falls back to +X.
        Vector3d flat = new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a);
        return flat.func_189985_c() < 1.0E-8 ? new Vector3d(1.0, 0.0, 0.0) : flat.func_72432_b();
    }
}
