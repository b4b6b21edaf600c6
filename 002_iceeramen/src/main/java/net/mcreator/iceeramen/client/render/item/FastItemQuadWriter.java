package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.nio.ByteOrder;
import java.util.List;

import net.mcreator.iceeramen.client.render.BufferPairs;
import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.color.ItemColors;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector3i;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Writes item quads vertex by vertex, mirroring vanilla's quad loop.
 *
 * <p>The position and normal are transformed into reused vectors instead of fresh ones per vertex,
 * and the colour product is performed in vanilla's association order
 * {@code (packedColor * 1.0F) * tintComponent}. The path only applies to a plain
 * {@link BufferBuilder} or a buffer pair, on little-endian hosts, without OptiFine, and while
 * the fast item quad option is enabled.
 */
@OnlyIn(Dist.CLIENT)
public final class FastItemQuadWriter {
    /** Vertex stride of baked quad data, in ints. */
    private static final int INTS_PER_VERTEX = 8;
    /** The packed vertex integer layout only matches the byte layout on little-endian hosts. */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    /** The fast path is disabled when OptiFine is present. */
    private static final boolean OPTIFINE = classPresent("net.optifine.Config");

    /**
     * Scratch vectors that each write call overwrites, so one writer must not be used by two
     * writes at once.
     */
    private final Vector3f normal = new Vector3f();
    private final Vector4f position = new Vector4f();

    FastItemQuadWriter() {
    }

    /**
     * Whether quads written into {@code builder} may take this path.
     * Buffer pairs and stock BufferBuilder qualify; any other builder does not.
     */
    public static boolean applies(IVertexBuilder builder) {
        // The static flags are checked first. The exact class match means subclasses of
        // BufferBuilder do not qualify.
        return LITTLE_ENDIAN && !OPTIFINE
                && builder != null
                && ModeRenderOptimizations.fastItemQuads()
                && (builder.getClass() == BufferBuilder.class || BufferPairs.isBufferPair(builder));
    }

    /**
     * Writes a model's quads.
     *
     * Buffer pairs are resolved once per model rather than once per quad. Tint colours come from
     * {@link ItemColors} for tinted quads of non-empty stacks.
     */
    public static void renderQuads(ItemColors itemColors, MatrixStack matrixStack, IVertexBuilder buffer,
                                   List<BakedQuad> quads, ItemStack stack, int light, int overlay) {
        // Resolved once here instead of per quad; anything other than a plain BufferBuilder is
        // assumed to be a buffer pair.
        IVertexBuilder builder = buffer.getClass() == BufferBuilder.class ? buffer : BufferPairs.writer(buffer);
        // Empty stacks are never tinted, so their colour stays -1.
        boolean tintable = !stack.func_190926_b();
        MatrixStack.Entry entry = matrixStack.func_227866_c_();
        FastItemQuadWriter writer = new FastItemQuadWriter();
        for (BakedQuad quad : quads) {
            // -1 sets every channel to 255, so untinted quads multiply by 1.0.
            int color = -1;
            if (tintable && quad.func_178212_b()) {
                color = itemColors.func_186728_a(stack, quad.func_178211_c());
            }
            // Tint colours carry red in bits 16-23; their top byte is ignored.
            float red = (color >> 16 & 255) / 255.0F;
            float green = (color >> 8 & 255) / 255.0F;
            float blue = (color & 255) / 255.0F;
            writer.write(entry, quad, red, green, blue, light, overlay, builder);
        }
    }

    void write(MatrixStack.Entry entry, BakedQuad quad, float red, float green, float blue,
               int light, int overlay, IVertexBuilder builder) {
        int[] data = quad.func_178209_a();
        Vector3i faceNormal = quad.func_178210_d().func_176730_m();

        Vector3f normal = this.normal;
        // This face normal is computed once per quad and transformed by the normal matrix.
        normal.func_195905_a(faceNormal.func_177958_n(), faceNormal.func_177956_o(), faceNormal.func_177952_p());
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normalMatrix = entry.func_227872_b_();
        normal.func_229188_a_(normalMatrix);

        // Eight ints per vertex, so a 32-int quad gives 4 vertices; any trailing partial vertex is
        // dropped.
        int vertexCount = data.length / INTS_PER_VERTEX;
        for (int v = 0; v < vertexCount; v++) {
            int o = v * INTS_PER_VERTEX;

            // Position (vanilla: new Vector4f(x, y, z, 1.0F), transformed by entry.func_227870_a_()).
            float x = Float.intBitsToFloat(data[o]);
            float y = Float.intBitsToFloat(data[o + 1]);
            float z = Float.intBitsToFloat(data[o + 2]);

            // Colour: read the ABGR byte lanes and multiply in vanilla's associated order.
            int packedColor = data[o + 3];
            // Vertex colour bytes run the opposite way to the tint: red is the lowest byte and
            // alpha the highest.
            float r = (packedColor & 255) / 255.0F;
            float g = (packedColor >> 8 & 255) / 255.0F;
            float b = (packedColor >> 16 & 255) / 255.0F;
            float alpha = (packedColor >> 24 & 255) / 255.0F;
            // The `* 1.0F` keeps vanilla's operation order so the float results match exactly.
            float cr = r * 1.0F * red;
            float cg = g * 1.0F * green;
            float cb = b * 1.0F * blue;
            float ca = alpha * 1.0F;

            // Lightmap: per-channel max of the supplied packed light and the per-vertex lightmap.
            int packedLight = data[o + 6];
            // Each 16-bit half is maxed on its own. Light 0x00F000F0 with vertex 0x00500030 gives
            // block max(0xF0, 0x30) = 0xF0 and sky max(0xF0, 0x50) = 0xF0.
            int blockLight = Math.max(light & 0xFFFF, packedLight & 0xFFFF);
            int skyLight = Math.max(light >> 16 & 0xFFFF, packedLight >>> 16);
            int lightmap = blockLight | (skyLight << 16);

            // Texture and overlay pass through unchanged.
            float u = Float.intBitsToFloat(data[o + 4]);
            float tv = Float.intBitsToFloat(data[o + 5]);

            // Transform the position with the full matrix.
            Vector4f position = this.position;
            position.func_195911_a(x, y, z, 1.0F);
            position.func_229372_a_(matrix);

            // Only re-transform the normal when the vertex carries one; otherwise keep the face
            // normal computed above.
            int packedNormal = data[o + 7];
            byte nx = (byte) packedNormal;
            byte ny = (byte) (packedNormal >> 8);
            byte nz = (byte) (packedNormal >> 16);
            // An all-zero packed normal means none is stored. Once a vertex replaces the normal,
            // later zero-normal vertices in the same quad reuse that replaced value, not the face
            // normal.
            if (nx != 0 || ny != 0 || nz != 0) {
                // Signed bytes over 127 give about -1.008 to 1.0; 127 maps to exactly 1.0.
                normal.func_195905_a(nx / 127.0F, ny / 127.0F, nz / 127.0F);
                normal.func_229188_a_(normalMatrix);
            }

            builder.func_225588_a_(
                    position.func_195910_a(), position.func_195913_b(), position.func_195914_c(),
                    cr, cg, cb, ca,
                    u, tv, overlay, lightmap,
                    normal.func_195899_a(), normal.func_195900_b(), normal.func_195902_c());
        }
    }

    private static boolean classPresent(String name) {
        try {
            // initialize=false probes for the class without running its static setup. A
            // LinkageError also counts as absent.
            Class.forName(name, false, FastItemQuadWriter.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
