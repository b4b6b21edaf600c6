// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.GuiOpenEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired before a screen is shown; the screen can be replaced, or cancelled to keep the current one. */
@Cancelable
public class GuiOpenEvent extends Event {
	private Screen gui;

	public GuiOpenEvent(Screen gui) { this.gui = gui; }
	public Screen getGui() { return gui; }
	public void setGui(Screen gui) { this.gui = gui; }
}
