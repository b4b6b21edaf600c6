/*
 * Extends IVertexBuilder with position calls that carry projection or clip-space coordinates next
 * to the rendered position. The addVertexWithProjection default reports no support, so a caller
 * can tell from its boolean whether to fall back to the plain IVertexBuilder path.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.util.math.vector.Matrix4f;

public interface GeoProjectedVertexBuilder extends IVertexBuilder {

    IVertexBuilder posWithProjection(Matrix4f matrix, float x, float y, float z,
        float clipSpaceX, float clipSpaceY, float clipSpaceW);

    /**
     * Unlike the matrix overload, this one takes a double position with no matrix, and its last
     * clip value is named Z rather than W.
     */
    IVertexBuilder posWithProjection(double x, double y, double z,
        float clipSpaceX, float clipSpaceY, float clipSpaceZ);

    /**
     * Emits one complete projected vertex. Buffers without a supported path
     * return {@code false}.
     */
    default boolean addVertexWithProjection(float renderedX, float renderedY, float renderedZ,
        float projectionX, float projectionY, float projectionZ, int red, int green, int blue, int alpha,
        float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        return false;
    }
}
