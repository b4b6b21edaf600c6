// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.mods.gui.WaypointRenderer, only the members the mod calls.
package xaero.map.mods.gui;

import com.mojang.blaze3d.matrix.MatrixStack;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

/** Draws waypoints on the world map; drawing does nothing here. */
public class WaypointRenderer {
	private final WaypointRenderContext context;

	public WaypointRenderer(WaypointRenderContext context) {
		this.context = context;
	}

	public WaypointRenderContext getContext() {
		return context;
	}

	public boolean renderElement(Waypoint waypoint, boolean hovered, double partialTicks, float scale, double x, double y, ElementRenderInfo renderInfo,
			MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer, MultiTextureRenderTypeRendererProvider rendererProvider) {
		return false;
	}
}
