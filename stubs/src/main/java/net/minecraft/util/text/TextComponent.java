// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.TextComponent, the shared base of the text components.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponent implements IFormattableTextComponent {
	protected final List<ITextComponent> siblings = new ArrayList<>();
	private Style style = Style.field_240709_b_;

	@Override public Style func_150256_b() { return style; }
	@Override public IFormattableTextComponent func_230530_a_(Style style) { this.style = style; return this; }
	@Override public List<ITextComponent> func_150253_a() { return siblings; }
	@Override public IFormattableTextComponent func_230529_a_(ITextComponent sibling) { siblings.add(sibling); return this; }
	@Override public IFormattableTextComponent func_230532_e_() {
		IFormattableTextComponent c = func_230531_f_();
		for (ITextComponent s : siblings) c.func_230529_a_(s.func_230532_e_());
		return c;
	}

	@Override public boolean equals(Object o) {
		// Styles are compared here by their toString text because this Style has no equals, while
		// the host compares them with Style.equals.
		return o instanceof TextComponent && getClass() == o.getClass() && ((TextComponent) o).style.toString().equals(style.toString())
				&& ((TextComponent) o).siblings.equals(siblings) && ((TextComponent) o).ownText().equals(ownText());
	}
	@Override public int hashCode() { return ownText().hashCode() * 31 + siblings.hashCode(); }
	@Override public String toString() { return getString(); }
}
