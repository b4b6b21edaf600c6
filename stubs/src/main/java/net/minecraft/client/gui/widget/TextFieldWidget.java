// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.widget.TextFieldWidget, only the members the mod calls.
package net.minecraft.client.gui.widget;

import java.util.function.Consumer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;

/** A text box: its text, cursor, length limit and focus; typing edits the text at the cursor. */
public class TextFieldWidget extends Widget {
	private final FontRenderer field_146211_a;
	private String field_146216_j = "";
	private int field_146217_k = 32;
	private boolean field_146212_n = true;
	private int field_146224_r;
	/** The other end of the selection: with no selection made (none is made here), the cursor. */
	private int selectionEnd;
	private Consumer<String> field_175210_x;

	public TextFieldWidget(FontRenderer font, int x, int y, int width, int height, ITextComponent message) { super(x, y, width, height, message); this.field_146211_a = font; }

	public String func_146179_b() { return field_146216_j; }
	public void func_146180_a(String text) {
		field_146216_j = text.length() > field_146217_k ? text.substring(0, field_146217_k) : text;
		field_146224_r = selectionEnd = field_146216_j.length();
		if (field_175210_x != null) field_175210_x.accept(field_146216_j);
	}
	public void func_146203_f(int max) { field_146217_k = max; if (field_146216_j.length() > max) func_146180_a(field_146216_j); }
	public int func_146198_h() { return field_146224_r; }
	public void func_212422_f(int pos) { field_146224_r = selectionEnd = Math.max(0, Math.min(field_146216_j.length(), pos)); }
	public void func_146195_b(boolean focused) { func_230996_d_(focused); }
	public void func_146205_d(boolean canLoseFocus) { field_146212_n = canLoseFocus; }
	public void func_212954_a(Consumer<String> responder) { field_175210_x = responder; }
	public void func_146191_b(String text) {
		// The whole text is inserted, and setText then cuts the tail at the length limit.
		// Minecraft filters characters, replaces the selection and shortens only the inserted
		// text.
		String s = field_146216_j.substring(0, field_146224_r) + text + field_146216_j.substring(field_146224_r);
		int cursor = field_146224_r + text.length();
		func_146180_a(s);
		func_212422_f(cursor);
	}
	@Override
	public boolean func_231042_a_(char codePoint, int modifiers) {
		if (!func_230999_j_() || codePoint < 32 || codePoint == 127) return false;
		func_146191_b(Character.toString(codePoint));
		return true;
	}
	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		if (!func_230999_j_()) return false;
		if (keyCode == 259 && field_146224_r > 0) {
			int cursor = field_146224_r - 1;
			func_146180_a(field_146216_j.substring(0, cursor) + field_146216_j.substring(field_146224_r));
			func_212422_f(cursor);
			return true;
		}
		if (keyCode == 263) { func_212422_f(field_146224_r - 1); return true; }
		if (keyCode == 262) { func_212422_f(field_146224_r + 1); return true; }
		return false;
	}
	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		boolean inside = func_231047_b_(mouseX, mouseY);
		if (field_146212_n || inside) func_230996_d_(inside && button == 0);
		return inside && button == 0;
	}
}
