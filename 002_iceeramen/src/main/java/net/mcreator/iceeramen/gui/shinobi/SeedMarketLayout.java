/*
 * Fixed coordinates for a seed market panel: a search field, a category control, a two-column card
 * grid and a footer, plus a Rect hit test.
 */
package net.mcreator.iceeramen.gui.shinobi;

public final class SeedMarketLayout {
    public static final int PANEL_X = 64, PANEL_Y = 24, PANEL_W = 896, PANEL_H = 464;
    public static final int SEARCH_X = 92, SEARCH_Y = 91, SEARCH_W = 322, SEARCH_H = 25;
    public static final int CATEGORY_X = 426, CATEGORY_W = 178, HEADER_BUTTON_Y = 91;
    public static final int GRID_X = 92, GRID_Y = 136, CARD_W = 410, CARD_H = 65;
    public static final int CARD_GAP_X = 20, CARD_GAP_Y = 12, PAGE_SIZE = 8, FOOTER_Y = 446;

    private SeedMarketLayout() { }

    /**
     * Slot indexes fill two columns left to right, then rows downward, e.g. index 3 gives column
     * 1, row 1, so x 522 and y 213; with PAGE_SIZE 8 the last row ends at y 432.
     */
    public static Rect cardBounds(int pageIndex) {
        int column = pageIndex % 2;
        int row = pageIndex / 2;
        return new Rect(GRID_X + column * (CARD_W + CARD_GAP_X),
                GRID_Y + row * (CARD_H + CARD_GAP_Y), CARD_W, CARD_H);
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
         * Left and top edges count as inside and right and bottom edges do not, so a point on a
         * shared edge matches only one rect.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
