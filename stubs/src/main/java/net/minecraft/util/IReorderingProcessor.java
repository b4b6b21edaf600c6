// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.IReorderingProcessor, only the members the mod calls.
package net.minecraft.util;

import net.minecraft.util.text.Style;

/** A run of styled characters that can be fed to a consumer. */
@FunctionalInterface
public interface IReorderingProcessor {
	IReorderingProcessor field_242232_a = sink -> true;

	boolean accept(ICharacterConsumer sink);

	/** Feeds each code point of the text with the style. */
	static IReorderingProcessor forText(String text, Style style) {
		return sink -> {
			for (int i = 0, n = 0; i < text.length(); n++) {
				int cp = text.codePointAt(i);
				if (!sink.accept(n, style, cp)) return false;
				i += Character.charCount(cp);
			}
			return true;
		};
	}
}
