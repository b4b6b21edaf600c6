/*
 * Bounds-checks dimension id strings.
 */
package net.mcreator.iceeramen.systems.market;

public final class SeedMarketWireLimits {
    public static final int MAX_DIMENSION_ID_LENGTH = 96;

    private SeedMarketWireLimits() {
    }

    /**
     * Null and empty are rejected; 96 characters pass, 97 fail.
     */
    public static boolean isDimensionIdWithinBounds(String dimensionId) {
        return dimensionId != null
                && !dimensionId.isEmpty()
                && dimensionId.length() <= MAX_DIMENSION_ID_LENGTH;
    }
}
