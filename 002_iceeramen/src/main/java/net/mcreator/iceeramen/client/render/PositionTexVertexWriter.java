package net.mcreator.iceeramen.client.render;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Writes a vertex's position and texture coordinates in a single call.
 */
@OnlyIn(Dist.CLIENT)
public interface PositionTexVertexWriter {
    /**
     * Writes position and UV only; no color, normal or light.
     */
    boolean iceeramen$putPositionTex(float x, float y, float z, float u, float v);
}
