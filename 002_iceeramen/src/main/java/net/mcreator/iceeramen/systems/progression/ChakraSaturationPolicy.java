/*
 * Pure arithmetic for the chakra saturation pool. Food fills the pool up to MAX_POINTS, each tick
 * drains at most POINTS_PER_TICK, and the drained amount converts into chakra recovery. Inputs are
 * checked for being finite and non-negative, so NaN and negatives throw.
 */
package net.mcreator.iceeramen.systems.progression;

public final class ChakraSaturationPolicy {
	public static final double MAX_POINTS = 20.0D;
	public static final double POINTS_PER_SECOND = 1.0D;
	public static final int TICKS_PER_SECOND = 20;
	/**
	 * 1.0 / 20 = 0.05 points per tick, so a full 20-point pool lasts 400 ticks.
	 */
	public static final double POINTS_PER_TICK = POINTS_PER_SECOND / TICKS_PER_SECOND;
	public static final double CHAKRA_REGEN_FRACTION_PER_SECOND = 0.02D;

	private ChakraSaturationPolicy() {
	}

	/**
	 * Two points per nutrition times modifier, capped at 20. Nutrition 6 with modifier 0.6 gives
	 * 7.2 points.
	 */
	public static double foodSaturationPoints(int nutrition, double saturationModifier) {
		if (nutrition < 0)
			throw new IllegalArgumentException("Food nutrition cannot be negative: " + nutrition + ".");
		requireFiniteNonNegative(saturationModifier, "Food saturation modifier");
		return Math.min(MAX_POINTS, nutrition * saturationModifier * 2.0D);
	}

	public static double stack(double currentPoints, double addedPoints) {
		requireValidPool(currentPoints, "Current chakra saturation");
		requireFiniteNonNegative(addedPoints, "Added chakra saturation");
		return Math.min(MAX_POINTS, currentPoints + addedPoints);
	}

	/**
	 * Drains up to 0.05 per tick; a pool of 0.03 yields 0.03, and remainingAfterTick then leaves
	 * exactly 0.
	 */
	public static double consumedThisTick(double currentPoints) {
		requireValidPool(currentPoints, "Current chakra saturation");
		return Math.min(POINTS_PER_TICK, currentPoints);
	}

	public static double remainingAfterTick(double currentPoints) {
		double consumed = consumedThisTick(currentPoints);
		return Math.max(0.0D, currentPoints - consumed);
	}

	/**
	 * Consumed must lie within one tick's drain. With maxChakra 100 and a full 0.05 drain this
	 * returns 0.1, or 2 chakra per second, which is 2% of the maximum per second.
	 */
	public static double chakraRecovery(double maxChakra, double consumedPoints) {
		requireFiniteNonNegative(maxChakra, "Maximum chakra");
		if (consumedPoints < 0.0D || consumedPoints > POINTS_PER_TICK || !Double.isFinite(consumedPoints))
			throw new IllegalArgumentException("Consumed chakra saturation must be within 0-" + POINTS_PER_TICK + ": " + consumedPoints + ".");
		return maxChakra * CHAKRA_REGEN_FRACTION_PER_SECOND * consumedPoints;
	}

	/**
	 * Fraction of a full pool from 0 to 1; for example, 5 points gives 0.25.
	 */
	public static double glowIntensity(double remainingPoints) {
		requireValidPool(remainingPoints, "Remaining chakra saturation");
		return remainingPoints / MAX_POINTS;
	}

	public static void requireValidPool(double points, String label) {
		requireFiniteNonNegative(points, label);
		if (points > MAX_POINTS)
			throw new IllegalArgumentException(label + " cannot exceed " + MAX_POINTS + ": " + points + ".");
	}

	private static void requireFiniteNonNegative(double value, String label) {
		if (!Double.isFinite(value) || value < 0.0D)
			throw new IllegalArgumentException(label + " must be finite and non-negative: " + value + ".");
	}
}
