// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.MainMenuScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.TranslationTextComponent;

/** The title screen. */
public class MainMenuScreen extends Screen {
	public MainMenuScreen() { super(new TranslationTextComponent("narrator.screen.title")); }
	@Override public boolean func_231177_au__() { return false; }
	@Override public boolean func_231178_ax__() { return false; }
}
