// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.ConfirmScreen, only the members the stand-ins need.
package net.minecraft.client.gui.screen;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.util.text.ITextComponent;

/** Asks yes or no; the answer goes to the callback. */
public class ConfirmScreen extends Screen {
	protected final BooleanConsumer field_213003_a;
	private final ITextComponent field_146393_h;

	public ConfirmScreen(BooleanConsumer callback, ITextComponent title, ITextComponent message) { super(title); this.field_213003_a = callback; this.field_146393_h = message; }
	/** Answers (what the yes and no buttons do). */
	public void answer(boolean yes) { field_213003_a.accept(yes); }
}
