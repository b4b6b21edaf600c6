// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.ConfirmOpenLinkScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Asks whether to open a link. */
public class ConfirmOpenLinkScreen extends ConfirmScreen {
	private final String field_146361_t;
	private final boolean field_146360_u;

	public ConfirmOpenLinkScreen(BooleanConsumer callback, String link, boolean trusted) {
		super(callback, new TranslationTextComponent(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), new StringTextComponent(link));
		this.field_146361_t = link;
		this.field_146360_u = trusted;
	}
	public String link() { return field_146361_t; }
}
