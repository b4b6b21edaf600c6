// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.NewChatGui, only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.ITextComponent;

/** The chat: the messages printed to it are kept, newest first. */
public class NewChatGui extends AbstractGui {
	private final Minecraft field_146247_f;
	private final List<ChatLine<ITextComponent>> field_146252_h = new ArrayList<>();

	public NewChatGui(Minecraft minecraft) { this.field_146247_f = minecraft; }
	public void func_146227_a(ITextComponent message) { func_146234_a(message, 0); }
	public void func_146234_a(ITextComponent message, int id) {
		field_146252_h.add(0, new ChatLine<>(field_146247_f.field_71456_v == null ? 0 : field_146247_f.field_71456_v.func_73834_c(), message, id));
	}
	public List<ChatLine<ITextComponent>> messages() { return field_146252_h; }
	public void func_146231_a(boolean clearSent) { field_146252_h.clear(); }
	/** Chat width in pixels for the width option. */
	public static int func_194814_b(double option) { return (int) Math.floor(option * 280.0D + 40.0D); }
	/** Chat height in pixels for the height option. */
	public static int func_194816_c(double option) { return (int) Math.floor(option * 160.0D + 20.0D); }
}
