// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.ChatOptionsScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.client.AbstractOption;
import net.minecraft.client.GameSettings;
import net.minecraft.util.text.TranslationTextComponent;

/** The chat settings screen: the options it lists. */
public class ChatOptionsScreen extends Screen {
	private static AbstractOption[] field_146399_a = { AbstractOption.field_216698_e };
	private final Screen parent;
	private final GameSettings settings;

	public ChatOptionsScreen(Screen parent, GameSettings settings) { super(new TranslationTextComponent("options.chat.title")); this.parent = parent; this.settings = settings; }
	public static AbstractOption[] options() { return field_146399_a.clone(); }
}
