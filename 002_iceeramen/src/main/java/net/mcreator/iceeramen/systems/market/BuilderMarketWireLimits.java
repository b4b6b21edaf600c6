/*
 * Shared upper bounds for market wire fields, plus a check that a dimension id is non-null,
 * non-empty and at most 256 characters.
 */
package net.mcreator.iceeramen.systems.market;

public final class BuilderMarketWireLimits {

	public static final int MAX_SORT_ORDER = 1_000_000;
	public static final int MAX_DIMENSION_ID_LENGTH = 256;

	private BuilderMarketWireLimits() {
	}

	public static boolean isDimensionIdWithinBounds(String dimensionId) {
		return dimensionId != null && !dimensionId.isEmpty() && dimensionId.length() <= MAX_DIMENSION_ID_LENGTH;
	}
}
