// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.CharacterManager, only the members the mod calls.
package net.minecraft.util.text;

import net.minecraft.util.IReorderingProcessor;

/** Measures text by a fixed width per character. */
public class CharacterManager {
	private final int charWidth;

	public CharacterManager(int charWidth) { this.charWidth = charWidth; }
	/** The style of the character at the given width into the line (null past its end). */
	public Style func_243239_a(IReorderingProcessor text, int width) {
		Style[] found = new Style[1];
		int[] x = new int[1];
		text.accept((index, style, codePoint) -> {
			x[0] += charWidth;
			if (x[0] > width) { found[0] = style; return false; }
			return true;
		});
		return found[0];
	}
}
