// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.FontRenderer, only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.text.CharacterManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

/** Measures text at a fixed 6 pixels per character, 9 pixels high; drawing does nothing and returns the end x. */
public class FontRenderer {
	public static final int CHAR_WIDTH = 6;
	public final int field_78288_b = 9;
	private final CharacterManager field_238402_e_ = new CharacterManager(CHAR_WIDTH);

	/**
	 * Every code point counts 6 pixels, including section-sign formatting codes, which the game
	 * measures as zero width.
	 */
	public int func_78256_a(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
	public int func_238414_a_(ITextComponent text) { return text == null ? 0 : func_78256_a(text.getString()); }
	public int func_243245_a(IReorderingProcessor text) {
		int[] n = new int[1];
		text.accept((index, style, codePoint) -> { n[0]++; return true; });
		return n[0] * CHAR_WIDTH;
	}
	public CharacterManager func_238420_b_() { return field_238402_e_; }
	/** Splits the text into lines no wider than the width (at spaces where it can). */
	public List<IReorderingProcessor> func_238425_b_(ITextComponent text, int width) {
		List<IReorderingProcessor> lines = new ArrayList<>();
		int per = Math.max(1, width / CHAR_WIDTH);
		for (String para : text.getString().split("\n", -1)) {
			String rest = para;
			while (rest.length() > per) {
				// Each wrapped line is a new unstyled text component, unlike the game, whose
				// wrapping keeps the style of each piece.
				int cut = rest.lastIndexOf(' ', per);
				if (cut <= 0) cut = per;
				lines.add(new StringTextComponent(rest.substring(0, cut)).func_241878_f());
				rest = rest.substring(cut).replaceFirst("^ ", "");
			}
			lines.add(new StringTextComponent(rest).func_241878_f());
		}
		return lines;
	}
	public String func_238412_a_(String text, int width) {
		int per = Math.max(0, width / CHAR_WIDTH);
		return text.length() <= per ? text : text.substring(0, per);
	}

	public int func_238405_a_(MatrixStack matrixStack, String text, float x, float y, int color) { return (int) x + func_78256_a(text) + 1; }
	public int func_238421_b_(MatrixStack matrixStack, String text, float x, float y, int color) { return (int) x + func_78256_a(text); }
	public int func_243246_a(MatrixStack matrixStack, ITextComponent text, float x, float y, int color) { return (int) x + func_238414_a_(text) + 1; }
	public int func_243248_b(MatrixStack matrixStack, ITextComponent text, float x, float y, int color) { return (int) x + func_238414_a_(text); }
	public int func_238407_a_(MatrixStack matrixStack, IReorderingProcessor text, float x, float y, int color) { return (int) x + func_243245_a(text) + 1; }
	public int func_238422_b_(MatrixStack matrixStack, IReorderingProcessor text, float x, float y, int color) { return (int) x + func_243245_a(text); }
	public int func_238416_a_(IReorderingProcessor text, float x, float y, int color, boolean shadow, Matrix4f matrix, IRenderTypeBuffer buffer, boolean seeThrough, int background, int light) {
		return (int) x + func_243245_a(text);
	}
	public int func_228079_a_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, IRenderTypeBuffer buffer, boolean seeThrough, int background, int light) {
		return (int) x + func_78256_a(text);
	}
	public int func_243247_a(ITextComponent text, float x, float y, int color, boolean shadow, Matrix4f matrix, IRenderTypeBuffer buffer, boolean seeThrough, int background, int light) {
		return (int) x + func_238414_a_(text);
	}
}
