// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.DownloadTerrainScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.StringTextComponent;

/** Shown while the world loads. */
public class DownloadTerrainScreen extends Screen {
	public DownloadTerrainScreen() { super(new StringTextComponent("")); }
	@Override public boolean func_231178_ax__() { return false; }
	@Override public boolean func_231177_au__() { return false; }
}
