/*
 * Holds fixed coordinates for the armor forge screen on a 1024 by 512 design canvas and builds
 * rectangles for the right-hand detail area from them. The bounds methods return design-space
 * rectangles. project turns any of them into GUI coordinates by fitting the canvas inside the
 * window, centering it and dividing by the GUI scale. Rect clamps negative sizes to zero and can
 * test whether one rectangle lies inside another.
 */
package net.mcreator.iceeramen.gui.shinobi;

final class ArmorForgeLayout {
	static final int DESIGN_WIDTH = 1024;
	static final int DESIGN_HEIGHT = 512;

	static final int PANEL_X = 52;
	static final int PANEL_Y = 24;
	static final int PANEL_W = 920;
	static final int PANEL_H = 464;

	static final int LEFT_X = 72;
	static final int LEFT_W = 400;
	static final int RIGHT_X = 492;
	static final int RIGHT_W = 460;
	static final int CONTENT_Y = 122;
	static final int CONTENT_H = 330;

	static final int FEATURE_TAB_X = 72;
	static final int FEATURE_TAB_Y = 92;
	static final int FEATURE_TAB_W = 112;
	static final int FEATURE_TAB_H = 26;
	static final int FEATURE_TAB_GAP = 6;
	static final int VILLAGE_TAB_X = 438;

	static final int LIST_ROW_X = 86;
	static final int LIST_ROW_W = 372;
	static final int INVENTORY_ROW_Y = 170;
	static final int INVENTORY_ROW_H = 34;
	static final int INVENTORY_ROW_STEP = 43;
	static final int INVENTORY_PAGE_Y = 400;

	static final int DETAIL_TITLE_Y = 140;
	static final int PREVIEW_X = 520;
	static final int PREVIEW_Y = 178;
	static final int PREVIEW_SIZE = 78;
	static final int PREVIEW_BOTTOM = 256;
	static final int PREVIEW_TO_COST_GAP = 12;
	static final int COST_HEADER_X = 520;
	static final int COST_HEADER_Y = 268;
	static final int COST_HEADER_H = 10;
	static final int COST_HEADER_TO_ROWS_GAP = 8;
	static final int COST_ROWS_Y = 286;
	static final int COST_ROW_H = 34;
	static final int COST_ROW_STEP = 43;
	static final int COST_COLUMNS = 2;
	static final int COST_COLUMN_STEP = 202;
	static final int COST_TEXT_W = 145;
	static final int MAX_DISPLAY_COSTS = 4;
	static final int DETAIL_NOTE_Y = 380;
	static final int DETAIL_NOTE_H = 10;
	static final int DETAIL_REASON_Y = 404;
	static final int DETAIL_REASON_H = 10;
	static final int ACTION_Y = 424;
	static final int ACTION_H = 26;

	private ArmorForgeLayout() {
	}

	static Rect previewBounds() {
		return new Rect(PREVIEW_X, PREVIEW_Y, PREVIEW_SIZE, PREVIEW_SIZE);
	}

	static Rect costHeaderBounds() {
		// The offset of 28 from RIGHT_X and the width reduced by 56 give an equal 28-unit inset on
		// both sides, which the grid and action rectangles share.
		return new Rect(RIGHT_X + 28, COST_HEADER_Y, RIGHT_W - 56, COST_HEADER_H);
	}

	/**
	 * The count is clamped to 0..MAX_DISPLAY_COSTS and laid out two per row; the height is one row
	 * plus one COST_ROW_STEP per extra row. For 3 costs, rows = (3 + 1) / 2 = 2 and height = 34 +
	 * 43 = 77. Zero or negative counts give zero height.
	 */
	static Rect costGridBounds(int costCount) {
		int bounded = Math.max(0, Math.min(MAX_DISPLAY_COSTS, costCount));
		int rows = (bounded + COST_COLUMNS - 1) / COST_COLUMNS;
		int height = rows == 0 ? 0 : COST_ROW_H + (rows - 1) * COST_ROW_STEP;
		return new Rect(RIGHT_X + 28, COST_ROWS_Y, RIGHT_W - 56, height);
	}

	static Rect noteBounds() {
		return new Rect(RIGHT_X + 18, DETAIL_NOTE_Y, RIGHT_W - 36, DETAIL_NOTE_H);
	}

	static Rect reasonBounds() {
		return new Rect(RIGHT_X + 21, DETAIL_REASON_Y, RIGHT_W - 42, DETAIL_REASON_H);
	}

	static Rect actionBounds() {
		return new Rect(RIGHT_X + 28, ACTION_Y, RIGHT_W - 56, ACTION_H);
	}

	static Rect contentBounds() {
		return new Rect(RIGHT_X, CONTENT_Y, RIGHT_W, CONTENT_H);
	}

	/**
	 * Uses the largest uniform scale that fits both sides, capped at 2, and raises the inputs to
	 * at least 1 so nothing divides by zero. For 1920 by 1080 at GUI scale 2, physicalScale is
	 * 1.875, scale is 0.9375 and offsetY is 30, so design y 178 maps to round(30 + 166.875) = 197.
	 */
	static Rect project(Rect design, int physicalWidth, int physicalHeight, double guiScale) {
		double safeWidth = Math.max(1.0D, physicalWidth);
		double safeHeight = Math.max(1.0D, physicalHeight);
		double safeGuiScale = Math.max(1.0D, guiScale);
		double physicalScale = Math.min(2.0D, Math.min(safeWidth / DESIGN_WIDTH, safeHeight / DESIGN_HEIGHT));
		double scale = physicalScale / safeGuiScale;
		double offsetX = (safeWidth - DESIGN_WIDTH * physicalScale) * 0.5D / safeGuiScale;
		double offsetY = (safeHeight - DESIGN_HEIGHT * physicalScale) * 0.5D / safeGuiScale;
		// Each edge is rounded on its own and the size is taken from the difference, so rectangles
		// that touch in design space still touch after projection.
		int left = (int) Math.round(offsetX + design.x * scale);
		int top = (int) Math.round(offsetY + design.y * scale);
		int right = (int) Math.round(offsetX + design.right() * scale);
		int bottom = (int) Math.round(offsetY + design.bottom() * scale);
		return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	static final class Rect {
		final int x;
		final int y;
		final int width;
		final int height;

		/**
		 * Clamping negative sizes keeps right() and bottom() from falling left of x or above y.
		 */
		Rect(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = Math.max(0, width);
			this.height = Math.max(0, height);
		}

		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		/**
		 * Shared edges count as inside; null yields false.
		 */
		boolean contains(Rect other) {
			return other != null && other.x >= x && other.y >= y && other.right() <= right() && other.bottom() <= bottom();
		}
	}
}
