// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.mods.gui.WaypointRenderContext, only the members the mod calls.
package xaero.map.mods.gui;

import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;

/** What the waypoint renderer draws with during one map frame. */
public class WaypointRenderContext {
	public MultiTextureRenderTypeRenderer uniqueTextureUIObjectRenderer;
}
