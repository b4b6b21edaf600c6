// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.graphics.MapRenderHelper, only the members the mod calls.
package xaero.map.graphics;

import net.minecraft.util.math.vector.Matrix4f;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;

public class MapRenderHelper {
	/** Adds a textured quad to the batch; drawing does nothing here. */
	public static void blitIntoMultiTextureRenderer(Matrix4f matrix, MultiTextureRenderTypeRenderer renderer, int x, int y, int u, int v, int width, int height,
			int srcWidth, int srcHeight, float r, float g, float b, float a, int textureWidth, int textureHeight, int textureId) {
	}
}
