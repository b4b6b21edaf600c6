// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.TextFormatting, only the members the mod calls.
package net.minecraft.util.text;

import javax.annotation.Nullable;

public enum TextFormatting {
	BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA), DARK_RED('4', 0xAA0000),
	DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF),
	GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
	OBFUSCATED('k', -1), BOLD('l', -1), STRIKETHROUGH('m', -1), UNDERLINE('n', -1), ITALIC('o', -1), RESET('r', -1);

	private final char code;
	@Nullable private final Integer color;

	TextFormatting(char code, int color) { this.code = code; this.color = color < 0 ? null : color; }

	@Nullable Integer colorValue() { return color; }
	/** By name, ignoring case; null when unknown. */
	@Nullable public static TextFormatting func_96300_b(@Nullable String name) {
		if (name == null) return null;
		// This only trims the name, while the host drops every non-letter before its lookup, so
		// "darkred" finds DARK_RED there but not in this stub.
		for (TextFormatting f : values()) if (f.name().equalsIgnoreCase(name.trim())) return f;
		return null;
	}
	@Override public String toString() { return "\u00a7" + code; }
}
