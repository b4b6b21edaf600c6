// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.ChatScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.client.gui.CommandSuggestionHelper;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** The chat input screen: a text box (filled with the default text on init) and its suggestion popup. */
public class ChatScreen extends Screen {
	private String field_146410_g = "";
	protected TextFieldWidget field_146415_a;
	private final String field_146409_v;
	private CommandSuggestionHelper field_228174_e_;

	public ChatScreen(String defaultText) {
		super(new TranslationTextComponent("chat_screen.title"));
		this.field_146409_v = defaultText;
	}
	@Override
	protected void func_231160_c_() {
		field_146415_a = new TextFieldWidget(field_230712_o_, 4, field_230709_l_ - 12, field_230708_k_ - 4, 12, new StringTextComponent(""));
		field_146415_a.func_146203_f(256);
		field_146415_a.func_146180_a(field_146409_v);
		field_146415_a.func_146195_b(true);
		field_230705_e_.add(field_146415_a);
		field_228174_e_ = new CommandSuggestionHelper(field_230706_i_, this, field_146415_a, field_230712_o_, false, false, 1, 10, true, -805306368);
		func_231035_a_(field_146415_a);
	}
	public String func_146410_g() { return field_146410_g; }
}
