package net.mcreator.iceeramen.systems.jutsuforge;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shared numeric presentation for authored nature-jutsu values: at most three
 * decimal places, rounded half up, without trailing zeros.
 */
public final class NatureJutsuUpgradeDisplay {

    private static final int MAX_DECIMAL_PLACES = 3;

    private NatureJutsuUpgradeDisplay() {
    }

    public static String formatDecimal(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Nature-jutsu display values must be finite.");
        }
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.0005 rounds to
        // 2.001. toPlainString prints 10.0 as "10" rather than "1E+1".
        return BigDecimal.valueOf(value)
                .setScale(MAX_DECIMAL_PLACES, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
