package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

    private static void drawVerticalStrikeColumn(MatrixStack stack, IVertexBuilder arc, float radius, float progress, float alpha) {
        // Fades the column over the last 58% of progress: full alpha up to 0.42, then a smoothstep
        // down to zero at 1.0. For example, progress 0.71 gives (0.29 / 0.58) = 0.5, smoothstep
        // 0.5, so half alpha.
        float columnAlpha = alpha * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.42F) / 0.58F, 0.0F, 1.0F)));
        if (columnAlpha <= 0.01F) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            double angle = i / 8.0 * Math.PI * 2.0;
            // Radius factor cycles 0.08, 0.115, 0.15 by i % 3, so the strands do not form a
            // perfect ring.
            double offset = radius * (0.08 + (i % 3) * 0.035);
            // Tops are staggered from 4.6 to 5.72 in height. Bottoms end just above 0, turned 0.24
            // rad and pulled in to 60%, so each strand slants inward.
            Vector3d from = new Vector3d(Math.cos(angle) * offset, 4.6 + i * 0.16, Math.sin(angle) * offset);
            Vector3d to = new Vector3d(Math.cos(angle + 0.24) * offset * 0.6, 0.06, Math.sin(angle + 0.24) * offset * 0.6);
            drawLayeredBolt(stack, arc, from, to, 0.08F, i * 37 + 17, columnAlpha);
        }
    }

    private static void drawContactFlash(MatrixStack stack, IVertexBuilder builder, Vector3d center, float size, int seed, float alpha) {
        Vector3d xAxis = new Vector3d(size, 0.0, 0.0);
        Vector3d yAxis = new Vector3d(0.0, size * 0.8, 0.0);
        Vector3d zAxis = new Vector3d(0.0, 0.0, size);
        // Three crossing bolts along X, Y (shorter, 0.8) and Z. The XORed seeds give each axis a
        // different shape, and alpha drops per axis.
        drawLayeredBolt(stack, builder, center.func_178788_d(xAxis), center.func_178787_e(xAxis), size * 0.11F, seed, alpha);
        drawLayeredBolt(stack, builder, center.func_178788_d(yAxis), center.func_178787_e(yAxis), size * 0.09F, seed ^ 0x1F, alpha * 0.86F);
        drawLayeredBolt(stack, builder, center.func_178788_d(zAxis), center.func_178787_e(zAxis), size * 0.10F, seed ^ 0x47, alpha * 0.78F);
    }

    private static void drawLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 112F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 245F), 0, 255);
        // The halo is drawn first, 2.65x wider and dimmer. The core uses seed + 17 so its path
        // differs slightly from the halo's. At alpha 1.0 the halo gets 112 and the core 245.
        // Values are clamped so alpha above 1 saturates at 255.
        drawJaggedBolt(stack, builder, from, to, width * 2.65F, seed, 54, 164, 255, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width, seed + 17, 235, 252, 255, coreAlpha);
    }

    private static void drawKibaLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 118F), 0, 255);
        int bodyAlpha = MathHelper.func_76125_a((int) (alpha * 224F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 255F), 0, 255);
        // Three layers from wide and dim to thin and bright, each with its own seed offset so the
        // paths do not line up exactly.
        drawJaggedBolt(stack, builder, from, to, width * 4.2F, seed, 20, 104, 255, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 1.9F, seed + 17, 72, 202, 255, bodyAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 0.62F, seed + 37, 236, 253, 255, coreAlpha);
    }

    private static void drawGoldenLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 138F), 0, 255);
        int bodyAlpha = MathHelper.func_76125_a((int) (alpha * 238F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 255F), 0, 255);
        drawJaggedBolt(stack, builder, from, to, width * 3.55F, seed, 255, 238, 116, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 1.70F, seed + 17, 255, 252, 170, bodyAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 0.66F, seed + 37, 255, 255, 255, coreAlpha);
    }

    private static void drawJaggedBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width,
                                       int seed, int r, int g, int b, int a) {
        Vector3d delta = to.func_178788_d(from);
        // A zero-length bolt cannot be normalized, and zero width or alpha would add nothing, so
        // these are skipped.
        if (delta.func_189985_c() < 1.0e-5 || width <= 0.001F || a <= 0) {
            return;
        }
        Vector3d dir = delta.func_72432_b();
        Vector3d side = right(dir);
        // When `dir` is vertical, `side` falls back to +X and this cross product is still nonzero.
        // The fallback only covers a zero result.
        Vector3d up = safeNormalize(side.func_72431_c(dir), new Vector3d(0, 1, 0));
        double length = delta.func_72433_c();
        // One segment per 1/2.35 blocks, clamped to 5..18. A length of 4 gives 9 segments, 1 gives
        // 5, and 10 gives 18.
        int segments = MathHelper.func_76125_a((int) (length * 2.35), 5, 18);
        // Jitter grows with length, clamped to 0.10..0.72. A length of 4 gives 0.52.
        double maxJitter = MathHelper.func_76131_a((float) (length * 0.13), 0.10F, 0.72F);
        Vector3d previous = from;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vector3d center = from.func_178787_e(delta.func_186678_a(t));
            // Bends are largest at the midpoint (1.0) and shrink toward the ends (0.64 at t = 0 or
            // 1).
            double envelope = 1.0 - Math.abs(t - 0.5) * 0.72;
            // The salts 730 and 731 give separate values for the two axes. For a fixed seed the
            // shape is the same on every call, so a bolt does not flicker between frames.
            double sideJitter = (random01(seed, i, 730) - 0.5) * 2.0 * maxJitter * envelope;
            double upJitter = (random01(seed, i, 731) - 0.5) * 1.45 * maxJitter * envelope;
            // The last point gets no jitter, so the bolt ends exactly on `to`. The first point is
            // `from` because `previous` starts there.
            if (i == segments) {
                sideJitter = 0.0;
                upJitter = 0.0;
            }
            center = center.func_178787_e(side.func_186678_a(sideJitter)).func_178787_e(up.func_186678_a(upJitter));
            // Width tapers to 82% and alpha to 80% at the far end.
            drawRibbonSegment(stack, builder, previous, center, width * (1.0F - (float) t * 0.18F), r, g, b,
                    MathHelper.func_76125_a((int) (a * (1.0F - (float) t * 0.20F)), 0, 255));
            previous = center;
        }
    }

    private static void drawBillboard(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfWidth, float halfHeight,
                                      int r, int g, int b, int a) {
        // The quad lies in the local XY plane at the center's z.
        if (halfWidth <= 0.01F || halfHeight <= 0.01F || a <= 0) {
            return;
        }
        Vector3d p0 = center.func_72441_c(-halfWidth, -halfHeight, 0.0);
        Vector3d p1 = center.func_72441_c(halfWidth, -halfHeight, 0.0);
        Vector3d p2 = center.func_72441_c(halfWidth, halfHeight, 0.0);
        Vector3d p3 = center.func_72441_c(-halfWidth, halfHeight, 0.0);
        addQuad(stack, builder, p0, p1, p2, p3, r, g, b, a);
    }

    private static void drawRibbonSegment(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width,
                                          int r, int g, int b, int a) {
        Vector3d dir = to.func_178788_d(from);
        if (dir.func_189985_c() < 1.0e-5) {
            return;
        }
        Vector3d side = right(dir.func_72432_b()).func_186678_a(width);
        // The vertices sit at ±side, so `width` is a half-width. The far end narrows to 62%.
        // Because `side` is always horizontal, the ribbon lies flat across the bolt rather than
        // facing the camera.
        addQuad(stack, builder,
                from.func_178787_e(side),
                from.func_178788_d(side),
                to.func_178788_d(side.func_186678_a(0.62)),
                to.func_178787_e(side.func_186678_a(0.62)),
                r, g, b, a);
    }

    private static Vector3d flatDirection(float radians) {
        // Unit vector in the XZ plane. Angle 0 points along +X and increases toward +Z.
        return new Vector3d(MathHelper.func_76134_b(radians), 0.0, MathHelper.func_76126_a(radians));
    }

    private static Vector3d rotateFlat(Vector3d forward, float radians) {
        // Only the horizontal heading is rotated, around Y. A vertical `forward` falls back to +Z.
        // Rotating (1,0,0) by π/2 gives (0,0,1).
        Vector3d flat = safeNormalize(new Vector3d(forward.field_72450_a, 0.0, forward.field_72449_c), new Vector3d(0.0, 0.0, 1.0));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return safeNormalize(new Vector3d(flat.field_72450_a * cos - flat.field_72449_c * sin,
                0.0,
                flat.field_72450_a * sin + flat.field_72449_c * cos), flat);
    }

    private static Vector3d right(Vector3d dir) {
        // (-z, 0, x) is `dir` turned 90 degrees within the XZ plane. A vertical `dir` has no
        // horizontal part, so +X is used instead.
        return safeNormalize(new Vector3d(-dir.field_72449_c, 0.0, dir.field_72450_a), new Vector3d(1.0, 0.0, 0.0));
    }

    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        // Null or near-zero input returns the normalized fallback, or +Z if the fallback is also
        // unusable. Callers therefore always get a unit vector.
        if (value == null || value.func_189985_c() < 1.0e-6) {
            return fallback == null || fallback.func_189985_c() < 1.0e-6 ? new Vector3d(0, 0, 1) : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    private static float smoothstep(float progress) {
        // Expects 0..1. It maps 0→0, 0.5→0.5 and 1→1 with zero slope at both ends.
        return progress * progress * (3.0F - 2.0F * progress);
    }

    private static float flashPulse(float progress, float center, float width) {
        // Equals 1 at `center` and falls to 0 at distance `width`. Width is floored at 0.001 to
        // avoid dividing by zero. With center 0.5 and width 0.2, progress 0.6 gives 0.5.
        return 1.0F - smoothstep(MathHelper.func_76131_a(Math.abs(progress - center) / Math.max(0.001F, width), 0.0F, 1.0F));
    }

    private static float phase(float value, float start, float end) {
        // A zero or reversed range acts as a step at `end` instead of dividing by zero.
        if (end <= start) {
            return value >= end ? 1.0F : 0.0F;
        }
        return MathHelper.func_76131_a((value - start) / (end - start), 0.0F, 1.0F);
    }

    private static double random01(int seed, int index, double salt) {
        // The fractional part of a scaled sine is a deterministic pseudo-random value in [0, 1).
        double value = Math.sin(seed * 12.9898 + index * 78.233 + salt * 37.719) * 43758.5453;
        return value - Math.floor(value);
    }

    // Integer hash of the inputs, mapped to [0, 1].
    private static float randomUnit(int seed, int index, int salt) {
        int h = seed ^ (index * 0x45D9F3B) ^ (salt * 0x119DE1F3);
        h ^= (h >>> 16);
        h *= 0x7FEB352D;
        h ^= (h >>> 15);
        h *= 0x846CA68B;
        h ^= (h >>> 16);
        return (h & 0x00FFFFFF) / (float) 0x00FFFFFF;
    }

    private static void addQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3,
                                int r, int g, int b, int a) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // Corners must be emitted in this order with these UVs to form one quad.
        addVertex(builder, matrix, normal, p0, 0, 1, r, g, b, a);
        addVertex(builder, matrix, normal, p1, 1, 1, r, g, b, a);
        addVertex(builder, matrix, normal, p2, 1, 0, r, g, b, a);
        addVertex(builder, matrix, normal, p3, 0, 0, r, g, b, a);
    }

    private static void addVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos,
                                  float u, float v, int r, int g, int b, int a) {
        // Every vertex gets the same upward normal, whatever the quad's orientation.
        addVertex(builder, matrix, normal, pos, u, v, r, g, b, a, 0.0F, 1.0F, 0.0F);
    }

    private static void addVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos,
                                  float u, float v, int r, int g, int b, int a,
                                  float normalX, float normalY, float normalZ) {
        builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(15728880)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    @OnlyIn(Dist.CLIENT)
    private static class LightningRenderTypes extends RenderType {

        private LightningRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        private static RenderType additiveDepth(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 32768, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        private static RenderType solidBody(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(SOLID_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        private static RenderType translucentBody(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        private static RenderType translucentColorOnly(String name, ResourceLocation texture, int bufferSize,
                                                       RenderState.TransparencyState transparency, boolean lightmap) {
            // Sorting is always off here. `lightmap` only selects between the two lightmap states.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, bufferSize, true, false,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(transparency)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(lightmap ? field_228528_t_ : field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_additive_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    // Adds color scaled by source alpha onto what is already drawn, so overlapping
                    // layers only brighten.
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    // Each clear task restores the default blend function so later render types
                    // start from known state.
                    RenderSystem.defaultBlendFunc();
                });

        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_body_translucent_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    // Color blends normally. Alpha is combined separately, with the source at full
                    // weight.
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private static final RenderState.TransparencyState SOLID_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_solid_transparency",
                () -> RenderSystem.disableBlend(),
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });
    }
}
