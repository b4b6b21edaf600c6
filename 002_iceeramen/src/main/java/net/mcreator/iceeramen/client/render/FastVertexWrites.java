package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Vertex emitter that reuses its own position and normal vectors, so the fast
 * path writes a whole vertex in one call without per-vertex allocations.
 */
@OnlyIn(Dist.CLIENT)
public final class FastVertexWrites {
    /**
     * These vectors are overwritten on every fast call, so one instance must not serve two
     * vertices at once.
     */
    private final Vector4f position = new Vector4f();
    private final Vector3f direction = new Vector3f();

    /**
     * Only BufferBuilder and its subclasses take the full-vertex call.
     */
    public static boolean accepts(IVertexBuilder builder) {
        return builder instanceof BufferBuilder;
    }

    /**
     * Writes one vertex. The fast path transforms position and normal here and
     * passes the full vertex at once; otherwise the element-by-element calls
     * are used.
     */
    public void vertex(boolean fast, IVertexBuilder builder, Matrix4f matrix, Matrix3f normalMatrix,
                       float x, float y, float z, int red, int green, int blue, int alpha,
                       float u, float v, int overlay, int light,
                       float nx, float ny, float nz) {
        if (fast) {
            position.func_195911_a(x, y, z, 1.0F);
            // w = 1, so the translation part of the matrix applies.
            position.func_229372_a_(matrix);
            direction.func_195905_a(nx, ny, nz);
            direction.func_229188_a_(normalMatrix);
            builder.func_225588_a_(
                    position.func_195910_a(), position.func_195913_b(), position.func_195914_c(),
                    (red + 0.5F) / 255.0F, (green + 0.5F) / 255.0F, (blue + 0.5F) / 255.0F, (alpha + 0.5F) / 255.0F,
                    u, v, overlay, light,
                    direction.func_195899_a(), direction.func_195900_b(), direction.func_195902_c()
            );
            return;
        }

        // Slow path: the matrix overloads transform position and normal, and each element is
        // written separately.
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(overlay)
                .func_227886_a_(light)
                .func_227887_a_(normalMatrix, nx, ny, nz)
                .func_181675_d();
    }
}
