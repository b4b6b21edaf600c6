// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.DeathScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** The death screen. */
public class DeathScreen extends Screen {
	private final ITextComponent field_184871_f;

	public DeathScreen(ITextComponent causeOfDeath, boolean hardcore) { super(new TranslationTextComponent(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title")); this.field_184871_f = causeOfDeath; }
	@Override public boolean func_231178_ax__() { return false; }
	@Override public boolean func_231177_au__() { return false; }
}
