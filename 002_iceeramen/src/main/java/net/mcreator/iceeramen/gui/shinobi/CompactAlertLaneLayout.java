package net.mcreator.iceeramen.gui.shinobi;

public final class CompactAlertLaneLayout {
	public static final int EDGE_MARGIN = 4;

	private CompactAlertLaneLayout() {
	}

	/**
	 * Lower screen edge in design space once divided by the scale multiplier;
	 * invalid or non-positive multipliers count as 1.
	 */
	public static int scaledViewportBottom(int designHeight, double scaleMultiplier) {
		double scale = Double.isNaN(scaleMultiplier) || Double.isInfinite(scaleMultiplier) || scaleMultiplier <= 0.0
				? 1.0 : scaleMultiplier;
		// Example: height 480 at scale 1.5 gives 320.
		return Math.max(1, (int)Math.floor(Math.max(1, designHeight) / scale));
	}

	/**
	 * Vertical fence for compact HUD cards: the bottom minus the edge margin,
	 * the reserved tracker height and its gap, never less than the margin.
	 */
	public static int bottomLimit(int designHeight, int reservedTrackerHeight, int trackerGap) {
		long height = Math.max(1, designHeight);
		long reserved = Math.max(0, reservedTrackerHeight);
		// The gap only counts when some tracker height is actually reserved.
		long gap = reserved > 0L ? Math.max(0, trackerGap) : 0L;
		long limit = height - EDGE_MARGIN - reserved - gap;
		// Example: 480 - 4 - 40 - 6 = 430. Results below the margin become the margin.
		return (int)Math.max((long)EDGE_MARGIN, Math.min((long)Integer.MAX_VALUE, limit));
	}

	/** Number of complete cards that fit in a fixed-height stack. */
	public static int fittingStackItems(int availableHeight, int itemHeight, int gap, int maximumItems) {
		if (availableHeight <= 0 || itemHeight <= 0 || maximumItems <= 0)
			return 0;
		long safeGap = Math.max(0, gap);
		// Adding one gap to the available height counts n cards with n-1 gaps between them.
		// Example: (100 + 5) / (30 + 5) = 3.
		long fitting = (availableHeight + safeGap) / (itemHeight + safeGap);
		return (int)Math.min(maximumItems, fitting);
	}

	/**
	 * Compact HUDs animate from top toward bottom. Do not permit a later row to
	 * reveal beneath an earlier one while that predecessor is still travelling.
	 * Once the first row is fully resolved, the normal capacity decides.
	 */
	public static int stabilizeGrowingItemLimit(int currentLimit, int desiredLimit, boolean firstItemAtTarget) {
		int desired = Math.max(0, desiredLimit);
		// A current limit of 0 means nothing is shown yet, so growth is never held back then.
		if (currentLimit > 0 && desired > currentLimit && !firstItemAtTarget)
			return currentLimit;
		return desired;
	}

	/** Pulls the limit up by the reserved height, but never above the lane top. */
	public static int reserveFromEnd(int laneTop, int overallLimit, int reservedHeight) {
		long limit = (long)overallLimit - Math.max(0, reservedHeight);
		return (int)Math.max(laneTop, Math.min((long)Integer.MAX_VALUE, limit));
	}

	public static boolean fits(int y, int height, int gap, int bottomLimit) {
		if (y < 0 || height <= 0 || bottomLimit < 0)
			return false;
		// Summed in long so y + height + gap cannot overflow.
		long bottom = (long)y + height + Math.max(0, gap);
		return bottom <= bottomLimit;
	}

	/** Advance only when the current card fits with its gap. */
	public static int advance(int y, int height, int gap, int bottomLimit) {
		// Returns y unchanged when the card does not fit, so callers can tell that the stack
		// stopped.
		return fits(y, height, gap, bottomLimit) ? y + height + Math.max(0, gap) : y;
	}
}
