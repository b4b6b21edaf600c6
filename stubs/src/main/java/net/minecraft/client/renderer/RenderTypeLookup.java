// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.RenderTypeLookup (with Forge's additions), only the members the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;

/** The render layer set for each block (solid when none was set). */
public class RenderTypeLookup {
	private static final Map<Block, RenderType> LAYERS = new HashMap<>();

	public static synchronized void setRenderLayer(Block block, RenderType type) { LAYERS.put(block, type); }
	public static synchronized RenderType layerOf(Block block) { return LAYERS.getOrDefault(block, RenderType.func_228639_c_()); }
}
