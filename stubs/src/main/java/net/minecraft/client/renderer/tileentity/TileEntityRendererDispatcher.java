// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher, only the members the mod calls.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.World;

/** Holds what tile entity renderers share: the camera, world, textures and font. */
public class TileEntityRendererDispatcher {
	public static final TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
	public World field_147550_f;
	public ActiveRenderInfo field_217666_g = new ActiveRenderInfo();
	public TextureManager field_147553_e;
	private FontRenderer field_147557_n;

	public FontRenderer func_147548_a() { return field_147557_n; }
}
