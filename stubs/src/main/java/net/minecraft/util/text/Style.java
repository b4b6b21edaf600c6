// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.Style, only the members the mod calls.
package net.minecraft.util.text;

import javax.annotation.Nullable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/** An immutable text style; each setter returns a changed copy. */
public class Style {
	public static final ResourceLocation field_240708_a_ = new ResourceLocation("minecraft", "default");
	public static final Style field_240709_b_ = new Style(null, null, null, null, null, null, null, null, null);

	@Nullable private final Color color;
	@Nullable private final Boolean bold, italic, underlined, strikethrough, obfuscated;
	@Nullable private final ClickEvent clickEvent;
	@Nullable private final HoverEvent hoverEvent;
	@Nullable private final ResourceLocation font;

	private Style(Color color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent click, HoverEvent hover, ResourceLocation font) {
		this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough;
		this.obfuscated = obfuscated; this.clickEvent = click; this.hoverEvent = hover; this.font = font;
	}

	@Nullable public Color func_240711_a_() { return color; }
	@Nullable public HoverEvent func_150210_i() { return hoverEvent; }

	public Style func_240718_a_(@Nullable Color c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
	public Style func_240715_a_(@Nullable ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, font); }
	public Style func_240716_a_(@Nullable HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, font); }
	public Style func_240719_a_(@Nullable ResourceLocation f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, f); }
	/** Applies a formatting code: a colour sets the colour, the others set their flag, RESET clears all. */
	Style apply(TextFormatting f) {
		switch (f) {
			case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent, font);
			case BOLD: return new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
			case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent, font);
			case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent, font);
			case ITALIC: return new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
			case RESET: return field_240709_b_;
			default: return func_240718_a_(Color.of(f));
		}
	}

	/**
	 * This Style has no equals, so two Styles with the same fields are not equal here, unlike the
	 * host's Style, which compares its fields; TextComponent compares styles by this text instead.
	 */
	@Override public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
				+ ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
	}
}
