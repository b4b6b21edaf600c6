/*
 * Draws navigation HUD pieces from 15x15 sprites under navigation_hud/. One kind is a square
 * socket holding a direction arrow, an arrived marker or a wrong-dimension marker. Another is a
 * paper strip that pairs a medallion icon with a one-line label. A direction index picks one of
 * eight compass sprites, and every accent is made fully opaque before use.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;

final class NavigationHudSpriteRenderer {
	/**
	 * Ordered clockwise from north. Indexes are wrapped with floorMod, so -1 gives north_west and
	 * 9 gives north_east.
	 */
	private static final String[] DIRECTIONS = {
			"north", "north_east", "east", "south_east",
			"south", "south_west", "west", "north_west"
	};

	private NavigationHudSpriteRenderer() {
	}

	static void drawDirection(MatrixStack ms, int centerX, int centerY, int direction, int accent, boolean arrived) {
		drawSocket(ms, centerX, centerY, accent);
		String name = arrived ? "arrived_marker.png"
				: "arrow_" + DIRECTIONS[Math.floorMod(direction, DIRECTIONS.length)] + ".png";
		// The -7 offsets centre the 15-pixel sprite in the 23-pixel socket, whose -11 offsets
		// centre it on the same point.
		ShinobiUi.drawSprite(ms, "navigation_hud/" + name, centerX - 7, centerY - 7, 15, 15, 15, 15,
				opaque(accent));
	}

	static void drawWrongDimension(MatrixStack ms, int centerX, int centerY, int accent) {
		drawSocket(ms, centerX, centerY, accent);
		ShinobiUi.drawSprite(ms, "navigation_hud/wrong_dimension_marker.png", centerX - 7, centerY - 7, 15, 15, 15,
				15, opaque(accent));
	}

	static void drawPaperStrip(MatrixStack ms, int centerX, int y, int minW, int h, int direction,
			int accent, boolean arrived, String text, int screenW) {
		// Width is the label width plus h + 14 for the icon and padding, clamped between minW and
		// the screen width less 16, and maxW is never below minW. Example: h 20, text 100, minW
		// 80, screenW 300 gives 134.
		int maxW = Math.max(minW, screenW - 16);
		int w = Math.max(minW, Math.min(maxW, h + 14 + ScrollText.width(ScrollText.Face.LABEL, text)));
		int x = centerX - w / 2;
		ScrollHud.card(ms, x, y, w, h, 0, 1.0F);
		ScrollDraw.fill(ms, x + h, y + h - 3, w - h - 2, 2, opaque(accent));
		ScrollKit.medallion(ms, x + 2, y + 2, h - 4, opaque(accent),
				ScrollPalette.PAPER_LIT);
		String name = arrived ? "arrived_marker.png" : "arrow_" + DIRECTIONS[Math.floorMod(direction, DIRECTIONS.length)]
				+ ".png";
		// Centres the sprite inside the medallion, which is h - 4 wide and starts 2 pixels in.
		int icon = x + 2 + (h - 4 - 15) / 2;
		ShinobiUi.drawSprite(ms, "navigation_hud/" + name, icon, y + 2 + (h - 4 - 15) / 2, 15, 15, 15,
				15, opaque(ScrollHud.deep(accent)));
		int tx = x + h + 4;
		int tw = w - h - 10;
		// If the LABEL face is wider than the text area, the BODY face is used, and fit then trims
		// the text to tw.
		ScrollText.Face face = ScrollText.width(ScrollText.Face.LABEL, text) <= tw ? ScrollText.Face.LABEL
				: ScrollText.Face.BODY;
		ScrollText.drawCentered(ms, face, ScrollText.fit(face, text, tw),
				tx + tw / 2, y + (h - 2 - face.cap) / 2, arrived ? 0xFF3E7B4A : 0xFF2A2118);
	}

	private static void drawSocket(MatrixStack ms, int centerX, int centerY, int accent) {
		ShinobiUi.drawAccentPanel(ms, centerX - 11, centerY - 11, 23, 23, opaque(accent));
	}

	/**
	 * Forces alpha to FF and keeps the RGB bits, so any alpha in the caller's accent is discarded.
	 */
	private static int opaque(int color) {
		return 0xFF000000 | color & 0x00FFFFFF;
	}
}
