package net.mcreator.iceeramen.gui.scroll.hud;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.Color;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared HUD chrome: washi paper cards, flat paper slips, the named accent colors and the
 * reading-ink recoloring used for text drawn on the paper.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollHud {

	/** IceeRamen blue (#2B6CA8). */
	public static final int BLUE = 0xFF2B6CA8;
	/** IceeRamen rust (#B5481C). */
	public static final int RUST = 0xFFB5481C;

	private ScrollHud() {}

	// ---- the CARD: washi paper + ink frame + optional accent band ----
	public static void card(MatrixStack ms, int x, int y, int w, int h, int band, float alpha) {
		card(ms, x, y, w, h, band, alpha, alpha);
	}

	/** Paper and edges (shadow, frame, band) fade with separate alphas. */
	public static void card(MatrixStack ms, int x, int y, int w, int h, int band, float paperAlpha, float edgeAlpha) {
		// Nothing is drawn for an empty size or when both alphas are faded out.
		if (w <= 0 || h <= 0 || (paperAlpha <= 0.01f && edgeAlpha <= 0.01f)) return;
		paperAlpha = nightPaper(paperAlpha);
		// 2px drop shadow along the right and bottom edges
		int shadow = ScrollPalette.withAlpha(-14150648, Math.round(80f * edgeAlpha));
		ScrollDraw.fill(ms, x + w, y + 2, 2, h, shadow);
		ScrollDraw.fill(ms, x + 2, y + h, w - 2, 2, shadow);
		// washi paper body
		ScrollDraw.tileTinted(ms, ScrollDraw.WASHI, x, y, w, h, 48, 48,
				x, y, ScrollPalette.withAlpha(-1, Math.round(255f * paperAlpha)));
		// 1px ink frame, then the accent band along the top
		ScrollDraw.frame(ms, x, y, w, h, 1,
				ScrollPalette.withAlpha(-12964318, Math.round(255f * edgeAlpha)));
		// Band 0 means no band. The band sits 1px inside the frame.
		if (band != 0) ScrollDraw.fill(ms, x + 1, y + 1, w - 2, 3,
				ScrollPalette.withAlpha(band, Math.round(255f * edgeAlpha)));
	}

	// ---- the SLIP: flat paper with a top rule and a frame ----
	public static void slip(MatrixStack ms, int x, int y, int w, int h, int frame, float alpha) {
		slip(ms, x, y, w, h, frame, alpha, alpha);
	}

	/** Paper and edges (top rule, frame) fade with separate alphas. */
	public static void slip(MatrixStack ms, int x, int y, int w, int h, int frame,
			float paperAlpha, float edgeAlpha) {
		if (w <= 0 || h <= 0 || (paperAlpha <= 0.01f && edgeAlpha <= 0.01f)) return;
		paperAlpha = nightPaper(paperAlpha);
		// Even at full alpha the slip paper stops at 235, so it stays slightly see-through.
		ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, Math.round(235f * paperAlpha)));
		// top rule in the theme's paper tone
		ScrollDraw.hline(ms, x, y, w,
				ScrollPalette.withAlpha(ScrollTheme.paperTone(0xFFE6D6B2), Math.round(255f * edgeAlpha)));
		ScrollDraw.frame(ms, x, y, w, h, 1, ScrollPalette.withAlpha(frame, Math.round(255f * edgeAlpha)));
	}

	/** On the night theme, raises a faint paper alpha part of the way toward opaque. */
	private static float nightPaper(float alpha) {
		if (!ScrollTheme.isDark() || alpha <= 0f) return alpha;
		// Faint papers get most of the lift, and from 0.25 up the lift is half the remaining gap.
		// For example, 0.1 becomes 0.28, 0.5 becomes 0.75, and 1 stays 1.
		float extraLight = 0.5f * Math.min(1f, alpha * 4f);
		return alpha + (1f - alpha) * extraLight;
	}

	// ---- small shared painter helpers ----

	/** The named accent colors ("gold", "leaf", "warning", "muted"); any other or null key
	 *  gives the blue. */
	public static int accent(String key) {
		// Case, surrounding spaces and null are tolerated.
		switch (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) {
			case "gold":    return -6523872;
			case "leaf":    return -12682422;
			case "warning": return -4896740;
			case "muted":   return -9544894;
			default:        return -13931352;
		}
	}

	/** The accent darkened by a quarter (alpha kept); on the night theme it is passed through
	 *  the theme's text color. */
	public static int deep(int argb) {
		int deepened = ScrollPalette.darken(argb, 0.25f);
		return ScrollTheme.isDark() ? ScrollTheme.text(deepened) : deepened;
	}

	/**
	 * Re-tones an RGB text color for reading on the paper. On the night theme it goes through the
	 * theme's text color. On the light theme near-grey light colors become a dark ink, bright
	 * yellows become a deep gold, and other light colors are scaled down as one so their luma
	 * drops to 0.4 while the hue is kept.
	 */
	public static int ink(int rgb) {
		if (ScrollTheme.isDark()) {
			// The alpha is forced on for the theme call and masked off again, because callers deal
			// in RGB.
			return ScrollTheme.text(0xFF000000 | rgb) & 0xFFFFFF;
		}
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// Uses Rec. 601 luma weights.
		double luma = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
		// near-grey: light ones turn into dark ink, dark ones stay
		int hi = Math.max(r, Math.max(g, b)), lo = Math.min(r, Math.min(g, b));
		// Channels within 40 of each other count as grey.
		if (hi - lo < 40) return luma > 0.42 ? 0x2A2118 : rgb & 0xFFFFFF;
		// bright yellow
		if (r > 190 && g > 170 && b < 130) return 0x8A6516;
		if (luma <= 0.42) return rgb & 0xFFFFFF;
		// The scale is below 1 here, so channels cannot overflow. For example, (200, 100, 50) has
		// luma 0.487 and becomes (164, 82, 41).
		double scale = 0.4 / luma;
		int cr = (int) Math.round(r * scale), cg = (int) Math.round(g * scale), cb = (int) Math.round(b * scale);
		return (cr << 16) | (cg << 8) | cb;
	}

	/** Recolors every character of a line through {@link #ink}; characters without a color
	 *  take {@code baseRgb} as it is. */
	public static IReorderingProcessor inked(IReorderingProcessor line, int baseRgb) {
		if (line == null) return IReorderingProcessor.field_242232_a;
		return sink -> line.accept((i, style, cp) -> {
			Color c = style.func_240711_a_();
			int base = (c == null) ? (baseRgb & 0xFFFFFF) : ink(c.func_240742_a_());
			return sink.accept(i, style.func_240718_a_(Color.func_240743_a_(base)), cp);
		});
	}

	/** A flat paper patch drawn behind text. */
	public static void textSlip(MatrixStack ms, int x, int y, int w, int h, float alpha) {
		if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
		// Uses the same night lift as the cards, so text patches match them.
		ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, Math.round(255f * nightPaper(alpha))));
	}

	/** Progress bar, drawn through ScrollKit. */
	public static void bar(MatrixStack ms, int x, int y, int w, int h, float progress, int fill) {
		ScrollKit.bar(ms, x, y, w, h, progress, fill, 0);
	}
}
