/*
 * Holds Chains balance constants and the chakra drain formula. The drain is 10% of current chakra,
 * and negative chakra counts as zero: 250 gives 25, and -5 gives 0.
 */
package net.mcreator.iceeramen.systems.jutsu;

/** Shared Chains balance values and formulas. */
public final class UzumakiChainsBalance {
	/** Fraction of the target's current chakra that is drained. */
	public static final double TARGET_CURRENT_CHAKRA_DRAIN_FRACTION = 0.10D;
	public static final float JINCHURIKI_DAMAGE_MULTIPLIER = 10.0F;
	public static final int JINCHURIKI_HIT_COOLDOWN_MULTIPLIER = 2;
	public static final int SLOT_SEAL_TICKS = 600;
	public static final int MAX_SEALED_SLOTS = 4;
	public static final int LASSO_TICKS = 400;
	public static final double LASSO_ESCAPE_RANGE = 40D;

	private UzumakiChainsBalance() {}

	/**
	 * Non-finite input throws instead of producing a NaN or infinite drain.
	 */
	public static double drainForCurrentChakra(double currentChakra) {
		if (!Double.isFinite(currentChakra)) {
			throw new IllegalArgumentException("Uzumaki Chains current chakra must be finite.");
		}
		return Math.max(0D, currentChakra) * TARGET_CURRENT_CHAKRA_DRAIN_FRACTION;
	}
}
