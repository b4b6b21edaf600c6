/*
 * Holds fixed Armor Forge coordinates in a 960x540 design space and maps them onto the physical
 * window. Many constants chain from earlier ones, so moving the preview shifts the cost header,
 * cost rows and note below it. The bounds helpers wrap those constants in Rect values that share
 * the right edge at x 884. project places any design Rect on screen with one shared scale and
 * centring offset.
 */
package net.mcreator.iceeramen.gui.shinobi;

/**
 * Pure geometry + projection for the Armor Forge.
 */
final class ArmorForgeLayout {

	static final int DESIGN_WIDTH = 960, DESIGN_HEIGHT = 540;
	static final int PANEL_X = 40, PANEL_Y = 26, PANEL_W = 880, PANEL_H = 488;
	static final int LEFT_X = 60, LEFT_W = 300;
	static final int RIGHT_X = 372, RIGHT_W = 528;
	static final int CONTENT_Y = 114, CONTENT_H = 360;
	static final int FEATURE_TAB_X = 60, FEATURE_TAB_Y = 86, FEATURE_TAB_W = 112, FEATURE_TAB_H = 22,
			FEATURE_TAB_GAP = 6;
	static final int VILLAGE_TAB_X = 422;
	static final int LIST_ROW_X = 68, LIST_ROW_W = 276, LIST_HEADER_Y = 124, LIST_Y = 140, LIST_H = 300;
	static final int CRAFT_ROW_H = 48, CRAFT_ROW_STEP = 52;
	static final int INVENTORY_ROW_Y = 140, INVENTORY_ROW_H = 40, INVENTORY_ROW_STEP = 44;
	static final int LIST_NOTE_Y = 448;
	static final int DETAIL_TITLE_Y = 124;
	/**
	 * PREVIEW_BOTTOM is 222. STATS_X is 476, and STATS_W is 408, reaching the shared 884 right
	 * edge.
	 */
	static final int PREVIEW_X = 388, PREVIEW_Y = 150, PREVIEW_SIZE = 72, PREVIEW_BOTTOM = PREVIEW_Y + PREVIEW_SIZE;
	static final int STATS_X = PREVIEW_X + PREVIEW_SIZE + 16, STATS_W = RIGHT_X + RIGHT_W - 16 - STATS_X;
	static final int PREVIEW_TO_COST_GAP = 14;
	static final int COST_HEADER_X = 388, COST_HEADER_Y = PREVIEW_BOTTOM + PREVIEW_TO_COST_GAP, COST_HEADER_H = 10;
	static final int COST_HEADER_TO_ROWS_GAP = 8;
	/**
	 * COST_HEADER_Y is 222 + 14 = 236, so COST_ROWS_Y is 236 + 10 + 8 = 254.
	 */
	static final int COST_ROWS_Y = COST_HEADER_Y + COST_HEADER_H + COST_HEADER_TO_ROWS_GAP, COST_ROW_H = 30,
			COST_ROW_STEP = 36;
	static final int COST_COLUMNS = 2;
	static final int COST_COLUMN_STEP = 248, COST_TEXT_W = 200;
	static final int MAX_DISPLAY_COSTS = 4;
	/**
	 * Leaves room for two cost rows: 254 + 72 + 14 = 340.
	 */
	static final int DETAIL_NOTE_Y = COST_ROWS_Y + 2 * COST_ROW_STEP + 14, DETAIL_NOTE_H = 10;
	static final int DETAIL_REASON_Y = 406, DETAIL_REASON_H = 10;
	/**
	 * The action row starts at 406 + 10 + 12 = 428.
	 */
	static final int ACTION_Y = DETAIL_REASON_Y + DETAIL_REASON_H + 12,
			ACTION_H = 28;

	private ArmorForgeLayout() {
	}

	static Rect previewBounds() {
		return new Rect(PREVIEW_X, PREVIEW_Y, PREVIEW_SIZE, PREVIEW_SIZE);
	}

	static Rect costHeaderBounds() {
		return new Rect(COST_HEADER_X, COST_HEADER_Y, RIGHT_X + RIGHT_W - 16 - COST_HEADER_X, COST_HEADER_H);
	}

	/**
	 * Counts are clamped to 0..4 and laid out two per row. For example, 3 costs need 2 rows,
	 * giving 30 + 36 = 66 px of height. 0 costs give an empty-height rect.
	 */
	static Rect costGridBounds(int costCount) {
		int count = Math.max(0, Math.min(MAX_DISPLAY_COSTS, costCount));
		int rows = (count + COST_COLUMNS - 1) / COST_COLUMNS;
		int height = rows == 0 ? 0 : COST_ROW_H + (rows - 1) * COST_ROW_STEP;
		return new Rect(COST_HEADER_X, COST_ROWS_Y, RIGHT_X + RIGHT_W - 16 - COST_HEADER_X, height);
	}

	static Rect noteBounds() {
		return new Rect(COST_HEADER_X, DETAIL_NOTE_Y, RIGHT_X + RIGHT_W - 16 - COST_HEADER_X, DETAIL_NOTE_H);
	}

	static Rect reasonBounds() {
		return new Rect(COST_HEADER_X, DETAIL_REASON_Y, RIGHT_X + RIGHT_W - 16 - COST_HEADER_X, DETAIL_REASON_H);
	}

	static Rect actionBounds() {
		return new Rect(COST_HEADER_X, ACTION_Y, RIGHT_X + RIGHT_W - 16 - COST_HEADER_X, ACTION_H);
	}

	static Rect contentBounds() {
		return new Rect(RIGHT_X, CONTENT_Y, RIGHT_W, CONTENT_H);
	}

	/** Integer scale at 2x and above; below that a fractional fit no smaller than 0.5. */
	static Rect project(Rect design, int physicalWidth, int physicalHeight, double guiScale) {
		// A zero or negative window size is treated as 1 px to keep the division sane.
		double width = Math.max(1, physicalWidth), height = Math.max(1, physicalHeight);
		double fit = Math.min(width / DESIGN_WIDTH, height / (double) DESIGN_HEIGHT);
		// For example, 1920x1080 fits at exactly 2. 1280x720 uses 1.333. 400x300 would fit at
		// 0.417 but is held at 0.5, overflowing the window with a negative offset of -40.
		double scale = fit >= 2.0 ? Math.floor(fit) : Math.max(0.5, fit);
		double offsetX = Math.floor((width - DESIGN_WIDTH * scale) / 2.0);
		double offsetY = Math.floor((height - DESIGN_HEIGHT * scale) / 2.0);
		// Edges are projected separately and then differenced, so adjacent rects share pixel edges
		// without gaps from rounding.
		int left = (int) Math.floor(offsetX + design.x * scale);
		int top = (int) Math.floor(offsetY + design.y * scale);
		int right = (int) Math.floor(offsetX + design.right() * scale);
		int bottom = (int) Math.floor(offsetY + design.bottom() * scale);
		return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	static final class Rect {
		final int x, y, width, height;
		Rect(int x, int y, int width, int height) {
			// Negative sizes are stored as zero, so right() and bottom() never fall left of or
			// above the origin.
			this.x = x; this.y = y; this.width = Math.max(0, width); this.height = Math.max(0, height);
		}
		int right() { return x + width; }
		int bottom() { return y + height; }
		/**
		 * True only for a non-null rect lying wholly inside, with shared edges counted as inside.
		 */
		boolean contains(Rect other) {
			return other != null && other.x >= x && other.y >= y && other.right() <= right()
					&& other.bottom() <= bottom();
		}
	}
}
