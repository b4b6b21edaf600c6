// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.StringTextComponent, only the members the mod calls.
package net.minecraft.util.text;

public class StringTextComponent extends TextComponent {
	public static final ITextComponent field_240750_d_ = new StringTextComponent("");
	private final String text;

	public StringTextComponent(String text) { this.text = text; }

	public String func_150265_g() { return text; }
	@Override public String ownText() { return text; }
	@Override public StringTextComponent func_230531_f_() { StringTextComponent c = new StringTextComponent(text); c.func_230530_a_(func_150256_b()); return c; }
}
