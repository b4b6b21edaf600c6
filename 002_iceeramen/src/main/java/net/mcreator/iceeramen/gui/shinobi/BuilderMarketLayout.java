/*
 * Holds fixed coordinates for the builder market screen, and cardBounds places each card of a page
 * in a two-column grid.
 */
package net.mcreator.iceeramen.gui.shinobi;

public final class BuilderMarketLayout {
	public static final int PANEL_X = 44;
	public static final int PANEL_Y = 20;
	public static final int PANEL_W = 936;
	public static final int PANEL_H = 472;

	public static final int SEARCH_X = 68;
	public static final int SEARCH_Y = 90;
	public static final int SEARCH_W = 310;
	public static final int SEARCH_H = 25;
	public static final int CATEGORY_X = 388;
	public static final int CATEGORY_W = 244;
	public static final int TIER_X = 642;
	public static final int TIER_W = 154;
	public static final int HEADER_BUTTON_Y = 90;

	public static final int GRID_X = 68;
	public static final int GRID_Y = 132;
	public static final int CARD_W = 434;
	public static final int CARD_H = 66;
	public static final int CARD_GAP_X = 20;
	public static final int CARD_GAP_Y = 11;
	public static final int PAGE_SIZE = 8;
	public static final int FOOTER_Y = 450;

	private BuilderMarketLayout() {
	}

	/**
	 * Even indices go in the left column and odd ones in the right, two per row. Index 3 gives
	 * column 1 and row 1, so x = 68 + 454 = 522 and y = 132 + 77 = 209. The last card of an
	 * eight-card page, index 7, spans y 363 to 429, above FOOTER_Y. The index is not clamped.
	 */
	public static Rect cardBounds(int pageIndex) {
		int column = pageIndex % 2;
		int row = pageIndex / 2;
		return new Rect(GRID_X + column * (CARD_W + CARD_GAP_X), GRID_Y + row * (CARD_H + CARD_GAP_Y),
				CARD_W, CARD_H);
	}

	public static final class Rect {
		public final int x;
		public final int y;
		public final int width;
		public final int height;

		private Rect(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * The left and top edges count as inside; the right and bottom edges do not.
		 */
		public boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}
	}
}
