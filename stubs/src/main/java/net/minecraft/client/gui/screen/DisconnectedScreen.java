// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.DisconnectedScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.ITextComponent;

/** Shown after a disconnect: the screen to go back to and the reason. */
public class DisconnectedScreen extends Screen {
	private final ITextComponent field_146304_f;
	private final Screen field_146307_h;

	public DisconnectedScreen(Screen previous, ITextComponent title, ITextComponent reason) { super(title); this.field_146307_h = previous; this.field_146304_f = reason; }
	@Override public boolean func_231178_ax__() { return false; }
}
