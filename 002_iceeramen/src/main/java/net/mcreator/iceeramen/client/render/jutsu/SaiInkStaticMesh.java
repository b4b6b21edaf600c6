/*
 * Holds one GPU vertex buffer of quads and draws it with the current pose. draw re-uploads it from
 * a list of four-point quads only when the caller's revision object changes. The buffer is created
 * lazily on the first non-empty draw and released by close, either at once on the render thread or
 * queued for it. A static count tracks buffers created and not yet closed across all instances,
 * and SaiInkRenderMetrics is told of each upload and draw.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.math.vector.Vector3d;

public final class SaiInkStaticMesh implements AutoCloseable {
    /** Forces the batched buffer of the given render type to be drawn now. */
    public static void flushSharedBuffer(IRenderTypeBuffer source, RenderType marker) {
        // Only the standard batched buffer implementation is flushed; any other source is left
        // untouched.
        if (!(source instanceof IRenderTypeBuffer.Impl)) {
            return;
        }
        IRenderTypeBuffer.Impl buffers = (IRenderTypeBuffer.Impl) source;
        buffers.getBuffer(marker);
        buffers.func_228462_a_(marker);
    }

    private static int liveBuffers;
    private VertexBuffer buffer;
    private Object uploadedRevision;
    private int uploads;

    public void draw(MatrixStack stack, RenderType type, Object revision, List<Vector3d[]> quads, int shade) {
        if (quads.isEmpty()) {
            return;
        }
        if (buffer == null) {
            buffer = new VertexBuffer(DefaultVertexFormats.field_227849_i_);
            liveBuffers++;
        }
        // Re-upload only when the caller hands in a different revision object.
        if (uploadedRevision != revision) {
            // Capacity is quads × 4 vertices × the format's vertex size in bytes, never under 256.
            // Mode 7 treats every four vertices as one quad, so each array must hold exactly four
            // points.
            BufferBuilder builder = new BufferBuilder(Math.max(256, quads.size() * 4 * DefaultVertexFormats.field_227849_i_.func_177338_f()));
            builder.func_181668_a(7, DefaultVertexFormats.field_227849_i_);
            for (Vector3d[] quad : quads) {
                for (Vector3d vertex : quad) {
                    // Shade and a light value of 0 are written at upload time, so a new shade
                    // passed with the same revision keeps the old colours.
                    builder.func_225582_a_(vertex.field_72450_a, vertex.field_72448_b, vertex.field_72449_c)
                            .func_225586_a_(shade, shade, shade, 255)
                            .func_225583_a_(0.5F, 0.5F)
                            .func_227891_b_(OverlayTexture.field_229196_a_)
                            .func_227886_a_(0)
                            .func_225584_a_(0.0F, 1.0F, 0.0F)
                            .func_181675_d();
                }
            }
            builder.func_178977_d();
            buffer.func_227875_a_(builder);
            uploadedRevision = revision;
            uploads++;
            SaiInkRenderMetrics.upload();
        }

        // Render-type state is set before binding and cleared in the finally block, so a failing
        // draw still unbinds the buffer and restores state.
        type.func_228547_a_();
        try {
            buffer.func_177359_a();
            DefaultVertexFormats.field_227849_i_.func_227892_a_(0L);

            // Apply the current pose to the fixed-function matrix for this draw only.
            RenderSystem.pushMatrix();
            try {
                RenderSystem.multMatrix(stack.func_227866_c_().func_227870_a_());
                // The vertex count is read from the current list, so it must match the list
                // uploaded for this revision.
                RenderSystem.drawArrays(7, 0, quads.size() * 4);
            } finally {
                RenderSystem.popMatrix();
            }
            SaiInkRenderMetrics.draw();
            SaiInkRenderMetrics.vertices(quads.size() * 4);
        } finally {
            DefaultVertexFormats.field_227849_i_.func_227895_d_();
            VertexBuffer.func_177361_b();
            type.func_228549_b_();
        }
    }

    public int uploads() {
        return uploads;
    }

    public static int liveBuffers() {
        return liveBuffers;
    }

    @Override
    public void close() {
        // Fields are cleared first, so a later draw allocates a fresh buffer. GL objects are freed
        // directly only on the render thread; from any other thread the close is queued with
        // recordRenderCall.
        VertexBuffer retired = buffer;
        buffer = null;
        uploadedRevision = null;
        if (retired != null) {
            liveBuffers--;
            if (RenderSystem.isOnRenderThread()) {
                retired.close();
            } else {
                RenderSystem.recordRenderCall(retired::close);
            }
        }
    }
}
