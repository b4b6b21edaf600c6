/*
 * Emits colored, textured vertices through the current pose matrix of a MatrixStack, with one
 * normal transformed at construction and shared by every vertex.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;

/** Matrix-baked vertex emitter shared by the ink renderers. */
public final class SaiInkVertexWriter {
    private final IVertexBuilder builder;
    private final Matrix4f matrix;
    /**
     * Reused for every vertex to avoid allocation; each call overwrites it before reading.
     */
    private final Vector4f point = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
    private final float nx;
    private final float ny;
    private final float nz;
    private final int light;

    public SaiInkVertexWriter(MatrixStack stack, IVertexBuilder builder, int light, float nx, float ny, float nz) {
        this.builder = builder;
        this.matrix = stack.func_227866_c_().func_227870_a_();
        this.light = light;
        Vector3f normal = new Vector3f(nx, ny, nz);
        // Transforming the normal by the pose's normal matrix once here means every emitted vertex
        // carries that same transformed normal.
        normal.func_229188_a_(stack.func_227866_c_().func_227872_b_());
        this.nx = normal.func_195899_a();
        this.ny = normal.func_195900_b();
        this.nz = normal.func_195902_c();
    }

    public void vertex(double x, double y, double z, int r, int g, int b, float u, float v) {
        point.func_195911_a((float) x, (float) y, (float) z, 1);
        point.func_229372_a_(matrix);
        // Color channels 0 to 255 are scaled to 0 to 1, alpha is fixed at 1 and no overlay is
        // applied.
        builder.func_225588_a_(point.func_195910_a(), point.func_195913_b(), point.func_195914_c(),
                r / 255f, g / 255f, b / 255f, 1, u, v, OverlayTexture.field_229196_a_, light, nx, ny, nz);
    }
}
