package net.mcreator.iceeramen.gui.shinobi;

/**
 * Geometry of the Jutsu Forge detail pane: the upgrade effect cells beside the medallion.
 */
final class JutsuForgeLayout {

	static final int MECHANIC_X = 458, MECHANIC_Y = 168;
	/**
	 * Two columns of four rows: 458 + 213 + 207 = 878 stays inside the pane (388 + 496), and the
	 * last row ends at 168 + 3 × 14 + 10 = 220, above the damage components header at 228.
	 */
	static final int MECHANIC_COLUMNS = 2, MECHANIC_COLUMN_STEP = 213, MECHANIC_W = 207;
	static final int MECHANIC_ROW_STEP = 14, MECHANIC_H = 10;

	private JutsuForgeLayout() {
	}

	static Rect mechanicCellBounds(int index) {
		return new Rect(MECHANIC_X + (index % MECHANIC_COLUMNS) * MECHANIC_COLUMN_STEP,
				MECHANIC_Y + (index / MECHANIC_COLUMNS) * MECHANIC_ROW_STEP, MECHANIC_W, MECHANIC_H);
	}

	static final class Rect {
		final int x, y, width, height;
		Rect(int x, int y, int width, int height) {
			this.x = x; this.y = y; this.width = width; this.height = height;
		}
	}
}
