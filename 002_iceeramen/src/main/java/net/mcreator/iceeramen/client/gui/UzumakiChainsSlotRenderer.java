/*
 * Draws the chain restraint for a hotbar slot as coloured quads. render checks the slot index and
 * remaining time, then switches to untextured, blended drawing with depth testing off. It fills a
 * quad buffer through emitLinks, draws it, and resets render state in a finally block. emitLinks
 * places the shared chain-link model at each point from UzumakiChainsSlotGeometry.
 * GuiModelVertices cuts the model's vertex output down to position and colour, dropping faces
 * turned away and shading the rest.
 */
package net.mcreator.iceeramen.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.entity.renderer.UzumakiSupportJutsuEntityRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders a chain restraint over a hotbar slot. */
@OnlyIn(Dist.CLIENT)
public final class UzumakiChainsSlotRenderer {
    private static final int FULL_LIGHT = 15728880;

    private UzumakiChainsSlotRenderer() {}

    public static void render(
            MatrixStack matrices, int slotX, int slotY, int slotWidth, int slotHeight,
            int hotbarSlot, int remainingTicks, float partialTicks) {
        // Only slots 1 to 6 with time left are drawn. The size check matches the geometry's
        // 8-pixel minimum, so build cannot throw here, and no render state is touched before this
        // return.
        if (hotbarSlot < 1 || hotbarSlot > 6 || remainingTicks <= 0
                || slotWidth < 8 || slotHeight < 8) {
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableTexture();
        RenderSystem.disableAlphaTest();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // The finally block runs even if building or drawing throws, so later GUI drawing gets
        // texture and culling enabled again.
        try {
            Tessellator tessellator = Tessellator.func_178181_a();
            BufferBuilder buffer = tessellator.func_178180_c();
            // 7 = GL_QUADS
            buffer.func_181668_a(
                    7, DefaultVertexFormats.field_181706_f);
            emitLinks(matrices, buffer, slotX, slotY, slotWidth, slotHeight, partialTicks);
            tessellator.func_78381_a();
        } finally {
            RenderSystem.enableCull();
            RenderSystem.enableTexture();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableAlphaTest();
            RenderSystem.defaultAlphaFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    public static void emitLinks(
            MatrixStack matrices, IVertexBuilder rawBuffer, float slotX, float slotY,
            float slotWidth, float slotHeight, float partialTicks) {
        List<UzumakiChainsSlotGeometry.Link> links =
                UzumakiChainsSlotGeometry.build(slotWidth, slotHeight);
        IVertexBuilder buffer = new GuiModelVertices(rawBuffer);
        // Example: partialTicks 0 gives 0.92, and 1 gives about 0.93. The value scales only the
        // glow alpha.
        float shimmer = 0.92F + 0.08F * (float) Math.sin(partialTicks * 0.12F);

        // Pass 0 draws every link enlarged by MAX_GLOW_SCALE at alpha 0.34 times shimmer. Pass 1
        // then draws them at normal size, fully opaque. With depth testing off, draw order decides
        // overlap, so the solid links cover the glow.
        for (int pass = 0; pass < 2; pass++) {
            for (UzumakiChainsSlotGeometry.Link link : links) {
                // Each link has its own push and pop, with the pop in finally, so transforms never
                // carry over to the next link and the stack stays balanced if the model throws.
                matrices.func_227860_a_();
                try {
                    matrices.func_227861_a_(slotX + link.x, slotY + link.y, 0.0D);
                    matrices.func_227863_a_(
                            Vector3f.field_229183_f_.func_229187_a_(link.tangentDegrees - 90.0F));
                    matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(link.rollDegrees));
                    float glow = pass == 0 ? UzumakiChainsSlotGeometry.MAX_GLOW_SCALE : 1.0F;
                    matrices.func_227862_a_(
                            link.scale * glow, link.scale * glow, link.scale * glow);
                    // The light and overlay values are discarded by the adapter, which ignores
                    // every UV and int-pair call.
                    ModelHolder.LINK.renderLink(
                            matrices, buffer, FULL_LIGHT, OverlayTexture.field_229196_a_,
                            1.0F, pass == 0 ? 0.64F : 0.74F,
                            pass == 0 ? 0.04F : 0.08F,
                            pass == 0 ? 0.34F * shimmer : 1.0F);
                } finally {
                    matrices.func_227865_b_();
                }
            }
        }
    }

    /**
     * A holder class, so under Java class-initialization rules the model is built on the first
     * emitLinks call and reused after that.
     */
    private static final class ModelHolder {
        private static final UzumakiSupportJutsuEntityRenderer.ChainLinkModel LINK =
                new UzumakiSupportJutsuEntityRenderer.ChainLinkModel();
    }

    /**
     * Adapts model output to a position/color GUI buffer: only vertices with a
     * negative normal Z are forwarded, and opaque ones are shaded by their normal.
     */
    private static final class GuiModelVertices implements IVertexBuilder {
        private final IVertexBuilder destination;
        /**
         * Attributes are cached field by field, so func_181675_d forwards the latest position,
         * colour and normal Z that were set.
         */
        private double x;
        private double y;
        private double z;
        private int red;
        private int green;
        private int blue;
        private int alpha;
        private float normalZ;

        private GuiModelVertices(IVertexBuilder destination) {
            this.destination = destination;
        }

        @Override public IVertexBuilder func_225582_a_(double x, double y, double z) {
            this.x = x; this.y = y; this.z = z; return this;
        }
        @Override public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
            red = r; green = g; blue = b; alpha = a; return this;
        }
        @Override public IVertexBuilder func_225583_a_(float u, float v) { return this; }
        @Override public IVertexBuilder func_225585_a_(int u, int v) { return this; }
        @Override public IVertexBuilder func_225587_b_(int u, int v) { return this; }
        @Override public IVertexBuilder func_225584_a_(float nx, float ny, float nz) {
            normalZ = nz; return this;
        }

        @Override public void func_181675_d() {
            // The small tolerance also drops faces seen edge-on, whose normal Z is near 0.
            if (normalZ >= -0.0001F) return;
            // Translucent vertices keep their color; opaque ones darken as they turn away from the screen.
            float shade = alpha < 255 ? 1.0F : 0.72F + 0.28F * Math.min(1.0F, Math.abs(normalZ));
            // Example: an opaque vertex with normal Z -0.5 gets shade 0.86, so red 255 is sent as
            // 219. Alpha passes through unchanged.
            destination.func_225582_a_(x, y, z)
                    .func_225586_a_(Math.round(red * shade), Math.round(green * shade),
                            Math.round(blue * shade), alpha)
                    .func_181675_d();
        }
    }
}
