/*
 * Static painters for HUD alert cards that take their card chrome and bars from ScrollHud. Prompt
 * and session cards use the LABEL face when the text fits and BODY otherwise, and trim the text
 * either way. Lane text is drawn scaled by 1.2, so each pixel width is first turned into unscaled
 * text units by laneUnits before fitting or wrapping.
 */
package net.mcreator.iceeramen.gui.scroll.hud;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Alert cards - prompt and session cards drawn on the shared HUD card chrome.
 * Lane text inside the cards is drawn at a fixed 1.2 scale.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollAlertCards {
	/** Scale applied to alert card lane text. */
	public static final float LANE_TEXT_SCALE = 1.2f;

	/**
	 * INFO and WARNING hold the same values as ScrollHud.BLUE and ScrollHud.RUST.
	 */
	public static final int INFO = 0xFF2B6CA8;
	public static final int SUCCESS = 0xFF3E7B4A;
	public static final int WARNING = 0xFFB5481C;
	public static final int DANGER = 0xFFA82E24;
	public static final int ADMIN = 0xFF9C7420;

	private ScrollAlertCards() {}

	/** Single-line prompt card with an accent rule along the bottom edge. */
	public static void prompt(MatrixStack ms, int centerX, int y, int w, int h, int accent, String text) {
		int x = centerX - w / 2;
		// The card gets no top band; the accent is instead a 2px rule 3px above the bottom edge.
		ScrollHud.card(ms, x, y, w, h, 0, 1f);
		ScrollDraw.fill(ms, x + 3, y + h - 3, w - 6, 2, accent);
		int tw = w - 20;
		// The text is still fitted after the choice, because BODY may also be too wide.
		ScrollText.Face face = ScrollText.width(ScrollText.Face.LABEL, text) <= tw
				? ScrollText.Face.LABEL : ScrollText.Face.BODY;
		// Centres the text in the height above the rule, e.g. h = 24 and cap = 8 give ty = y + 7.
		int ty = y + (h - 2 - face.cap) / 2;
		ScrollText.drawCentered(ms, face, ScrollText.fit(face, text, tw), centerX, ty, -14016232);
	}

	/** Session card: centered title in the deepened accent over a progress bar. */
	public static void session(MatrixStack ms, int centerX, int y, int w, int h, int accent,
			String title, double progress) {
		int x = centerX - w / 2;
		ScrollHud.card(ms, x, y, w, h, accent, 1f);
		ScrollText.Face face = ScrollText.width(ScrollText.Face.LABEL, title) <= w - 28
				? ScrollText.Face.LABEL : ScrollText.Face.BODY;
		ScrollText.drawCentered(ms, face, ScrollText.fit(face, title, w - 28), centerX, y + 8,
				ScrollHud.deep(accent));
		// Progress is clamped to 0–1, with NaN drawn as empty.
		ScrollHud.bar(ms, x + 14, y + h - 14, w - 28, 8, (float) clamp01(progress), accent);
	}

	public static void card(MatrixStack ms, int x, int y, int w, int h, int accent, float alpha) {
		ScrollHud.card(ms, x, y, w, h, accent, alpha);
	}

	public static int laneUnits(int cardUnits) {
		// Converts pixels to unscaled units, e.g. 120 gives 100 and 100 gives 83.
		return (int) Math.floor(cardUnits / LANE_TEXT_SCALE);
	}

	/** Draw card text at 1.2x in a lane width derived from the card width. */
	public static void text(MatrixStack ms, ScrollText.Face face, String text, int x, int y,
			int maxWidth, int color, float alpha) {
		// Skips drawing when there is nothing to show or the alpha is below 0.04.
		if (text == null || text.isEmpty() || alpha < 0.04f) return;
		// The translate-then-scale order keeps the text anchored at (x, y) while the glyphs grow;
		// popping the matrix stops later draws from inheriting the scale.
		ms.func_227860_a_();
		ms.func_227861_a_(x, y, 0);
		ms.func_227862_a_(LANE_TEXT_SCALE, LANE_TEXT_SCALE, 1f);
		ScrollText.draw(ms, face, ScrollText.fit(face, text, laneUnits(maxWidth)),
				0, 0, withAlpha(color, alpha));
		ms.func_227865_b_();
	}

	public static void textRight(MatrixStack ms, ScrollText.Face face, String text, int rightX,
			int y, int maxWidth, int color, float alpha) {
		String fitted = ScrollText.fit(face, text, laneUnits(maxWidth));
		// The text is measured after fitting so the width matches what is drawn, e.g. 50 units
		// gives 60px, which starts it at rightX - 60.
		int w = Math.round(ScrollText.width(face, fitted) * LANE_TEXT_SCALE);
		text(ms, face, fitted, rightX - w, y, maxWidth, color, alpha);
	}

	public static List<String> wrap(String text, int maxWidth, int maxLines) {
		int units = laneUnits(maxWidth);
		List<String> wrapped = ScrollText.wrap(ScrollText.Face.BODY, text, units);
		// Callers always get at least one line.
		if (wrapped.isEmpty()) wrapped.add("");
		if (maxLines > 0 && wrapped.size() > maxLines) {
			List<String> visible = new ArrayList<>(wrapped.subList(0, maxLines));
			int last = maxLines - 1;
			// On overflow the next hidden line and an ellipsis are joined onto the last visible
			// line, which is then trimmed to the lane; a maxLines of zero or less means no limit.
			visible.set(last, ScrollText.fit(ScrollText.Face.BODY,
					visible.get(last) + " " + wrapped.get(maxLines) + "\u2026", units));
			return visible;
		}
		return wrapped;
	}

	public static void bar(MatrixStack ms, int x, int y, int w, int h, double progress, int fill) {
		ScrollHud.bar(ms, x, y, w, h, (float) clamp01(progress), fill);
	}

	private static double clamp01(double value) {
		return Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
	}

	private static int withAlpha(int color, float alpha) {
		// Converts the alpha to a 0–255 byte, e.g. 0.5 gives 128.
		return ScrollPalette.withAlpha(color, Math.max(0, Math.min(255, Math.round(255f * alpha))));
	}
}
