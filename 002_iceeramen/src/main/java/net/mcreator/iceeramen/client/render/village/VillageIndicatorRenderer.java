/*
 * Draws a round badge with a glyph above other players once per frame, after the world renders.
 * For each player it looks up a style from the resolved projection, asks the anchor resolver for a
 * point and a visual height, derives the badge diameter and lift from that height, and skips
 * badges that are out of range or outside the view frustum. Badges are written into one buffer
 * source built once, with fixed buffers for the backing and each catalog style's glyph render
 * type. A `finally` block flushes those buffers at the end of the frame. The sizing and range
 * helpers are public and depend only on their arguments.
 */
package net.mcreator.iceeramen.client.render.village;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.IburiSmokePlayerRenderHandler;
import net.mcreator.iceeramen.systems.integration.VillageIndicatorProjection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the projection badge above every other eligible player.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class VillageIndicatorRenderer {
    /**
     * Maximum distance from camera to badge center, compared in squared form.
     */
    public static final double MAX_DISTANCE = 96.0D;
    public static final double ORDINARY_BADGE_DIAMETER = 0.42D;
    public static final double MAX_BADGE_DIAMETER = 0.90D;
    public static final double PERFECT_SUSANOO_BADGE_DIAMETER = 1.50D;
    public static final double ORDINARY_CLEARANCE = 0.70D;
    public static final double MAX_CLEARANCE = 1.35D;

    /**
     * Visual height up to which badges keep the ordinary diameter and clearance.
     */
    private static final double ORDINARY_VISUAL_HEIGHT = 1.8D;
    private static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * Extra clearance per block of height above 1.8. Reaching the 1.35 cap needs 0.65 / 0.025 = 26
     * extra blocks, so a visual height of 27.8.
     */
    private static final double GIANT_CLEARANCE_PER_BLOCK = 0.025D;
    private static final int CIRCLE_SEGMENTS = 24;
    /**
     * Ring radii in unit badge space. After scaling by the diameter, the 0.5 outer radius spans
     * exactly the requested diameter.
     */
    private static final float OUTER_RADIUS = 0.50F;
    private static final float INNER_RADIUS = 0.44F;
    private static final float GLYPH_HALF_EXTENT = 0.335F;
    /**
     * Moves the glyph quad off the backing plane along local z so the two are not at the same
     * depth.
     */
    private static final float GLYPH_DEPTH_OFFSET = -0.012F;
    private static final int FULL_LIGHT = 0x00F000F0;
    private static final ResourceLocation WHITE_TEXTURE
            = new ResourceLocation("forge", "textures/white.png");

    private VillageIndicatorRenderer() {}

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        // Set once any badge is queued, so the flush runs only on frames that wrote into the
        // shared buffers.
        boolean buffersTouched = false;
        try {
            Minecraft minecraft = Minecraft.func_71410_x();
            // Any missing piece of client state returns before anything is drawn, as does the
            // `field_74319_N` options flag.
            if (event == null || minecraft == null || minecraft.field_71441_e == null
                    || minecraft.field_71439_g == null || minecraft.field_71474_y == null
                    || minecraft.field_71474_y.field_74319_N || minecraft.field_71460_t == null
                    || event.getMatrixStack() == null || event.getProjectionMatrix() == null) {
                return;
            }
            ActiveRenderInfo cameraInfo = minecraft.field_71460_t.func_215316_n();
            if (cameraInfo == null) {
                return;
            }
            Vector3d camera = cameraInfo.func_216785_c();
            // Builds a frustum from the event's pose and projection matrices and places it at the
            // camera, so the box tests below can use world coordinates.
            ClippingHelper frustum = new ClippingHelper(
                    event.getMatrixStack().func_227866_c_().func_227870_a_(), event.getProjectionMatrix());
            frustum.func_228952_a_(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c);

            // The partial tick is clamped to 0..1 before it reaches the anchor resolver.
            float partialTicks = MathHelper.func_76131_a(event.getPartialTicks(), 0.0F, 1.0F);
            for (AbstractClientPlayerEntity player : minecraft.field_71441_e.func_217369_A()) {
                VillageIndicatorStyleCatalog.Style style = styleForEligiblePlayer(minecraft, player);
                if (style == null) {
                    continue;
                }

                VillageIndicatorVisualAnchorResolver.Anchor visual
                        = VillageIndicatorVisualAnchorResolver.resolve(player, partialTicks);
                if (visual == null || visual.getPoint() == null) {
                    continue;
                }

                // An enlarged anchor uses the fixed 1.50 diameter; every other anchor is sized
                // from its visual height.
                double diameter = visual.isEnlargedBadge()
                        ? PERFECT_SUSANOO_BADGE_DIAMETER
                        : badgeDiameterForVisualHeight(visual.getVisualHeight());
                // A fixed-center anchor is used as the badge center as it is. Otherwise the badge
                // floats clearance plus half its diameter above the anchor: a 1.8-tall visual gets
                // 0.70 + 0.21 = 0.91 blocks.
                Vector3d center = visual.isFixedBadgeCenter()
                        ? visual.getPoint()
                        : visual.getPoint().func_72441_c(0.0D,
                        badgeClearanceForVisualHeight(visual.getVisualHeight())
                                + diameter * 0.5D,
                        0.0D);
                if (!isWithinRange(camera, center) || !isBadgeInFrustum(frustum, center, diameter)) {
                    continue;
                }

                // Set before drawing, so a draw that throws part way is still flushed.
                buffersTouched = true;
                drawBadge(event.getMatrixStack(), RenderResources.BUFFERS, cameraInfo, camera,
                        center, diameter, style);
            }
        } finally {
            // Flush whatever was drawn, even if drawing stopped with an exception.
            if (buffersTouched) {
                RenderResources.flush();
            }
        }
    }

    /**
     * Ordinary badge size up to 1.8 blocks of visual height. Taller visuals
     * grow with the square root of their height ratio, capped at
     * {@link #MAX_BADGE_DIAMETER}.
     */
    public static double badgeDiameterForVisualHeight(double visualHeight) {
        // NaN, zero and negative heights fall back to the ordinary size, and infinity goes
        // straight to the cap, so the square root only ever sees finite positive ratios.
        if (Double.isNaN(visualHeight) || visualHeight <= 0.0D) {
            return ORDINARY_BADGE_DIAMETER;
        }
        if (Double.isInfinite(visualHeight)) {
            return MAX_BADGE_DIAMETER;
        }
        // Heights at or below 1.8 keep a scale of 1. A 7.2-tall visual gives sqrt(4) = 2 and a
        // diameter of 0.84; a 9.0-tall one gives sqrt(5) ≈ 2.236 and 0.939, which is capped to
        // 0.90.
        double scale = Math.sqrt(Math.max(1.0D, visualHeight / ORDINARY_VISUAL_HEIGHT));
        return Math.min(MAX_BADGE_DIAMETER, ORDINARY_BADGE_DIAMETER * scale);
    }

    /** Raises only for height above ordinary mobs and caps the overhead stack. */
    public static double badgeClearanceForVisualHeight(double visualHeight) {
        if (Double.isNaN(visualHeight) || visualHeight <= 0.0D) {
            return ORDINARY_CLEARANCE;
        }
        if (Double.isInfinite(visualHeight)) {
            return MAX_CLEARANCE;
        }
        // A 10.0-tall visual has 8.2 extra blocks; 8.2 × 0.025 = 0.205, so the clearance is 0.905.
        double giantHeight = Math.max(0.0D, visualHeight - ORDINARY_VISUAL_HEIGHT);
        return Math.min(MAX_CLEARANCE, ORDINARY_CLEARANCE
                + giantHeight * GIANT_CLEARANCE_PER_BLOCK);
    }

    public static boolean isWithinRange(Vector3d camera, Vector3d center) {
        // Null or non-finite coordinates count as out of range; a distance of exactly 96 counts as
        // in range.
        return camera != null && center != null && finite(camera) && finite(center)
                && camera.func_72436_e(center) <= MAX_DISTANCE_SQUARED;
    }

    private static VillageIndicatorStyleCatalog.Style styleForEligiblePlayer(
            Minecraft minecraft, AbstractClientPlayerEntity player) {
        // Skips the local player, players whose world field is not the client's current world, and
        // players that fail the `field_70128_L`, `func_70089_S` or `func_175149_v` checks.
        if (player == null || player == minecraft.field_71439_g
                || player.field_70170_p != minecraft.field_71441_e || player.field_70128_L
                || !player.func_70089_S() || player.func_175149_v()) {
            return null;
        }
        if (player.func_82150_aj()) {
            return null;
        }

        // `resolve` returns null for a player with no stored projection, a non-matching entity id,
        // or a stale player instance.
        VillageIndicatorProjection projection = VillageIndicatorClientState.resolve(player);
        VillageIndicatorStyleCatalog.Style style = VillageIndicatorStyleCatalog.styleFor(projection);
        // A missing style, full crow concealment, or a smoke body each suppress the badge.
        return style == null || CrowConcealmentClientState.isFullyConcealed(player)
                || IburiSmokePlayerRenderHandler.hasSmokeBody(player) ? null : style;
    }

    private static boolean isBadgeInFrustum(
            ClippingHelper frustum, Vector3d center, double diameter) {
        // Half-extent of the cube tested against the frustum. The 0.05 floor keeps the box
        // non-empty when the diameter is tiny or zero.
        double half = Math.max(0.05D, diameter * 0.5D);
        return frustum.func_228957_a_(new AxisAlignedBB(
                center.field_72450_a - half, center.field_72448_b - half, center.field_72449_c - half,
                center.field_72450_a + half, center.field_72448_b + half, center.field_72449_c + half));
    }

    private static void drawBadge(MatrixStack matrices, IRenderTypeBuffer.Impl buffers,
                                  ActiveRenderInfo cameraInfo, Vector3d camera, Vector3d center,
                                  double diameter, VillageIndicatorStyleCatalog.Style style) {
        // The push here and the pop in `finally` keep the shared matrix stack balanced even if
        // drawing throws.
        matrices.func_227860_a_();
        try {
            // The matrix stack is used relative to the camera position, so the center is
            // translated by its offset from the camera.
            matrices.func_227861_a_(center.field_72450_a - camera.field_72450_a,
                    center.field_72448_b - camera.field_72448_b, center.field_72449_c - camera.field_72449_c);
            // Face the camera, then flip X and Y and scale to the badge diameter.
            matrices.func_227863_a_(cameraInfo.func_227995_f_());
            float scale = (float) diameter;
            matrices.func_227862_a_(-scale, -scale, scale);

            Matrix4f matrix = matrices.func_227866_c_().func_227870_a_();
            Matrix3f normal = matrices.func_227866_c_().func_227872_b_();

            // The backing is written before the glyph, using the render type built once in
            // `RenderResources`.
            IVertexBuilder backing = buffers.getBuffer(RenderResources.BACKING);
            drawCircularBacking(backing, matrix, normal, style.getRgb());

            // `flush` ends only the backing type and the glyph types of the styles in
            // `RenderResources.STYLES`.
            IVertexBuilder glyph = buffers.getBuffer(style.glyphRenderType());
            drawGlyph(glyph, matrix, normal, style);
        } finally {
            matrices.func_227865_b_();
        }
    }

    private static void drawCircularBacking(IVertexBuilder builder, Matrix4f matrix,
                                            Matrix3f normal, int fillRgb) {
        // Dark ring drawn around the colored fill.
        int outlineRgb = 0x17202A;
        // Each of the 24 segments emits two four-vertex quads: an outline band between radii 0.50
        // and 0.44, and a fill wedge from the center.
        for (int segment = 0; segment < CIRCLE_SEGMENTS; segment++) {
            double angle0 = (Math.PI * 2.0D * segment) / CIRCLE_SEGMENTS;
            double angle1 = (Math.PI * 2.0D * (segment + 1)) / CIRCLE_SEGMENTS;
            float cos0 = (float) Math.cos(angle0);
            float sin0 = (float) Math.sin(angle0);
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);

            // Band vertices run outer start, outer end, inner end, inner start, which keeps the
            // winding consistent across segments.
            coloredVertex(builder, matrix, normal, cos0 * OUTER_RADIUS, sin0 * OUTER_RADIUS, 0.0F, outlineRgb);
            coloredVertex(builder, matrix, normal, cos1 * OUTER_RADIUS, sin1 * OUTER_RADIUS, 0.0F, outlineRgb);
            coloredVertex(builder, matrix, normal, cos1 * INNER_RADIUS, sin1 * INNER_RADIUS, 0.0F, outlineRgb);
            coloredVertex(builder, matrix, normal, cos0 * INNER_RADIUS, sin0 * INNER_RADIUS, 0.0F, outlineRgb);

            // The wedge repeats the center vertex, turning a triangle into a degenerate
            // four-vertex quad.
            coloredVertex(builder, matrix, normal, 0.0F, 0.0F, 0.0F, fillRgb);
            coloredVertex(builder, matrix, normal, cos0 * INNER_RADIUS, sin0 * INNER_RADIUS, 0.0F, fillRgb);
            coloredVertex(builder, matrix, normal, cos1 * INNER_RADIUS, sin1 * INNER_RADIUS, 0.0F, fillRgb);
            coloredVertex(builder, matrix, normal, 0.0F, 0.0F, 0.0F, fillRgb);
        }
    }

    private static void drawGlyph(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                                  VillageIndicatorStyleCatalog.Style style) {
        // Each axis is scaled by the style's normalized size; a normalized width of 1.0 gives a
        // quad 0.67 wide inside the 0.88-wide fill.
        float halfWidth = GLYPH_HALF_EXTENT * style.getNormalizedWidth();
        float halfHeight = GLYPH_HALF_EXTENT * style.getNormalizedHeight();
        // Local +Y points down after the badge's Y flip, so it takes vMax.
        texturedVertex(builder, matrix, normal, -halfWidth, halfHeight, GLYPH_DEPTH_OFFSET,
                style.getUMin(), style.getVMax());
        texturedVertex(builder, matrix, normal, halfWidth, halfHeight, GLYPH_DEPTH_OFFSET,
                style.getUMax(), style.getVMax());
        texturedVertex(builder, matrix, normal, halfWidth, -halfHeight, GLYPH_DEPTH_OFFSET,
                style.getUMax(), style.getVMin());
        texturedVertex(builder, matrix, normal, -halfWidth, -halfHeight, GLYPH_DEPTH_OFFSET,
                style.getUMin(), style.getVMin());
    }

    private static void coloredVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                                      float x, float y, float z, int rgb) {
        // Unpacks 0xRRGGBB into the three channels at full alpha. UV stays fixed at 0.5, 0.5, so
        // every backing vertex samples the same texel.
        vertex(builder, matrix, normal, x, y, z, 0.5F, 0.5F,
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0xFF);
    }

    private static void texturedVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                                       float x, float y, float z, float u, float v) {
        // Opaque white vertex color, so only the texture coordinates vary across the glyph quad.
        vertex(builder, matrix, normal, x, y, z, u, v, 0xFF, 0xFF, 0xFF, 0xFF);
    }

    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v,
                               int red, int green, int blue, int alpha) {
        // Elements are written in a fixed order: position through the pose matrix, color, UV,
        // overlay, the `FULL_LIGHT` value, and a +Z normal through the normal matrix, and then the
        // vertex is ended.
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 0.0F, 1.0F)
                .func_181675_d();
    }

    private static boolean finite(Vector3d point) {
        return point != null && finite(point.field_72450_a) && finite(point.field_72448_b)
                && finite(point.field_72449_c);
    }

    private static boolean finite(double value) {
        // Rejects both NaN and either infinity.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static final class RenderResources {
        private static final RenderType BACKING = RenderType.func_228640_c_(WHITE_TEXTURE);
        /**
         * Style list fixed at class initialization; any style the catalog returns null for gets no
         * buffer and no flush.
         */
        private static final VillageIndicatorStyleCatalog.Style[] STYLES = {
                VillageIndicatorStyleCatalog.styleFor(VillageIndicatorProjection.LEAF),
                VillageIndicatorStyleCatalog.styleFor(VillageIndicatorProjection.SAND),
                VillageIndicatorStyleCatalog.styleFor(VillageIndicatorProjection.STONE),
                VillageIndicatorStyleCatalog.styleFor(VillageIndicatorProjection.CLOUD),
                VillageIndicatorStyleCatalog.styleFor(VillageIndicatorProjection.MIST)
        };
        /**
         * Declared after `BACKING` and `STYLES` because `createBuffers` reads both during class
         * initialization.
         */
        private static final IRenderTypeBuffer.Impl BUFFERS = createBuffers();

        private static IRenderTypeBuffer.Impl createBuffers() {
            Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
            fixed.put(BACKING, new BufferBuilder(4096));
            for (VillageIndicatorStyleCatalog.Style style : STYLES) {
                if (style != null) {
                    fixed.put(style.glyphRenderType(), new BufferBuilder(1024));
                }
            }
            // Render types outside the fixed map share the 256-byte fallback buffer, which `flush`
            // does not end.
            return IRenderTypeBuffer.func_228456_a_(fixed, new BufferBuilder(256));
        }

        private static void flush() {
            BUFFERS.func_228462_a_(BACKING);
            for (VillageIndicatorStyleCatalog.Style style : STYLES) {
                if (style != null) {
                    BUFFERS.func_228462_a_(style.glyphRenderType());
                }
            }
        }
    }
}
