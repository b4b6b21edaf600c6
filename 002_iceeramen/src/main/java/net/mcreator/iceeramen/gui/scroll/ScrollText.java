package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Text in the canvas's own faces:
 *
 * BODY  — Minecraft's default font at native size, for free text.
 * LABEL — the mod's label font.
 * TITLE — the label font at twice the size.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollText {
	public static final ResourceLocation LABEL_FONT = new ResourceLocation("iceeramen", "scroll_label");
	/** The label font at twice the size. */
	public static final ResourceLocation TITLE_FONT = new ResourceLocation("iceeramen", "scroll_label_x2");

	public enum Face {
		/** Native size --- free text. */
		BODY(null, 7, 9),
		/** The label font, 10 cap, 13 line. */
		LABEL(LABEL_FONT, 10, 13),
		/** The label glyphs at twice the size, for titles. */
		TITLE(TITLE_FONT, 20, 26);

		final ResourceLocation font;
		public final int cap;
		public final int line;
		final Style style;

		Face(ResourceLocation font, int cap, int line) {
			this.font = font;
			this.cap = cap;
			this.line = line;
			// BODY keeps the default style, so it draws in Minecraft's font.
			this.style = font == null ? Style.field_240709_b_ : Style.field_240709_b_.func_240719_a_(font);
		}
	}

	private static FontRenderer font() {
		return Minecraft.func_71410_x().field_71466_p;
	}

	/** The text as a component in the face's font. */
	private static IFormattableTextComponent component(Face face, String text) {
		return new StringTextComponent(text == null ? "" : forFace(face, text)).func_230530_a_(face.style);
	}

	/** For the custom fonts, text with any character above '~' is decomposed and its combining marks dropped. */
	static String forFace(Face face, String text) {
		if (face.font == null || text == null)
			return text;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 0x7E) {
				Normalizer.Form nfd = Normalizer.Form.NFD;
				// NFD splits an accented letter into its base letter plus combining marks, and the
				// marks are then removed, so "é" becomes "e". Characters with no decomposition
				// pass through. All-ASCII text is returned without normalising.
				return Normalizer.normalize(text, nfd).replaceAll("\\p{M}+", "");
			}
		return text;
	}

	/** Width in canvas units, without the trailing one-pixel advance. */
	public static int width(Face face, String text) {
		if (text == null || text.isEmpty())
			return 0;
		// Max guards against a measured width of 0 going negative.
		return Math.max(0, font().func_238414_a_(component(face, text)) - 1);
	}

	/**
	 * Draws text with its cap top at y; returns the x just past the text.
	 */
	public static int draw(MatrixStack ms, Face face, String text, int x, int y, int color) {
		if (text == null || text.isEmpty())
			return x;
		// Shifts the drawing position by cap - 7: BODY draws at y, LABEL at y + 3, and TITLE at y
		// + 13.
		float drawY = y - 7 + face.cap;
		font().func_243248_b(ms, component(face, text), x, drawY, ScrollTheme.text(color));
		// The +1 puts back the advance that width leaves off.
		return x + width(face, text) + 1;
	}

	/** Centre a string on centerX. */
	public static void drawCentered(MatrixStack ms, Face face, String text, int centerX, int y, int color) {
		// Integer halving, so an odd width sits half a unit left of centre.
		draw(ms, face, text, centerX - width(face, text) / 2, y, color);
	}

	/** Draw right-aligned to rightX. */
	public static void drawRight(MatrixStack ms, Face face, String text, int rightX, int y, int color) {
		draw(ms, face, text, rightX - width(face, text), y, color);
	}

	/** Centre text inside a rect. */
	public static void drawInBox(MatrixStack ms, Face face, String text, int x, int y, int w, int h, int color) {
		drawCentered(ms, face, text, x + w / 2, y + (h - face.cap) / 2, color);
	}

	/**
	 * When non-null, collects every string {@link #fit} had to cut.
	 */
	public static Set<String> truncations;

	/** As {@link #fit}, without recording into {@link #truncations}. */
	public static String fitQuiet(Face face, String text, int maxWidth) {
		Set<String> saved = truncations;
		truncations = null;
		try {
			return fit(face, text, maxWidth);
		} finally {
			// Restored in finally, so an exception inside fit still brings the collector back.
			truncations = saved;
		}
	}

	/**
	 * Truncate with an ellipsis to fit; pass through if it already fits. A cut
	 * string is recorded into {@link #truncations}.
	 */
	public static String fit(Face face, String text, int maxWidth) {
		if (text == null || width(face, text) <= maxWidth)
			return text == null ? "" : text;
		if (truncations != null)
			truncations.add(text);
		String ell = "\u2026";
		// The +1 is the gap between the kept text and the ellipsis, since width drops the trailing
		// advance.
		int ellW = width(face, ell) + 1;
		String t = text;
		// Removes one character per measurement. Text can shrink to nothing, leaving only the
		// ellipsis, which may itself be wider than maxWidth.
		while (t.length() > 0 && width(face, t) + ellW > maxWidth)
			t = t.substring(0, t.length() - 1);
		// Trimming stops a space from being left before the ellipsis.
		return t.trim() + ell;
	}

	public static void drawFit(MatrixStack ms, Face face, String text, int x, int y, int maxWidth, int color) {
		draw(ms, face, fit(face, text, maxWidth), x, y, color);
	}

	/** Word-wrap to maxWidth canvas units. Wraps only on spaces. */
	public static List<String> wrap(Face face, String text, int maxWidth) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty())
			return lines;
		// The -1 keeps trailing empty paragraphs, so "a\n" gives the lines "a" and "".
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : (line + " " + word);
				if (width(face, candidate) <= maxWidth) {
					line.setLength(0);
					line.append(candidate);
				} else {
					if (line.length() > 0) {
						lines.add(line.toString());
						line.setLength(0);
					}
					// A single word wider than the measure starts its own
					// line and is fitted.
					line.append(width(face, word) > maxWidth ? fit(face, word, maxWidth) : word);
				}
			}
			// An empty paragraph still adds one empty line.
			lines.add(line.toString());
		}
		return lines;
	}

	/** Draw wrapped text; returns the y after the last line. maxLines 0 = unlimited. */
	public static int drawWrapped(MatrixStack ms, Face face, String text, int x, int y, int maxWidth,
			int lineHeight, int maxLines, int color) {
		List<String> lines = wrap(face, text, maxWidth);
		for (int i = 0; i < lines.size(); i++) {
			// On the last allowed line, the next line is joined on and fitted, so the ellipsis
			// shows that text was hidden. Index i + 1 exists because more lines remain.
			if (maxLines > 0 && i == maxLines - 1 && lines.size() > maxLines) {
				draw(ms, face, fit(face, lines.get(i) + " " + lines.get(i + 1), maxWidth), x, y, color);
				return y + lineHeight;
			}
			draw(ms, face, lines.get(i), x, y, color);
			y += lineHeight;
		}
		return y;
	}

	public static int wrappedHeight(Face face, String text, int maxWidth, int lineHeight) {
		// This matches drawWrapped's height only when maxLines is 0.
		return wrap(face, text, maxWidth).size() * lineHeight;
	}

	/** Upper-cases with the root locale; null gives an empty string. */
	public static String upper(String s) {
		return s == null ? "" : s.toUpperCase(Locale.ROOT);
	}

	private ScrollText() {
	}
}
