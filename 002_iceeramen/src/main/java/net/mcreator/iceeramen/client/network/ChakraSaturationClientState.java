/*
 * Holds the last synced Chakra Saturation points, from 0 to MAX_POINTS, behind synchronized
 * methods so different threads see one consistent value. Intensity is points divided by
 * MAX_POINTS, so 5 points gives 0.25, and zero points means inactive. NaN, infinite and
 * out-of-range values are rejected.
 */
package net.mcreator.iceeramen.client.network;

final class ChakraSaturationClientState {
	static final double MAX_POINTS = 20.0;

	private double synchronizedPoints;

	synchronized void accept(double remainingPoints) {
		validate(remainingPoints);
		synchronizedPoints = remainingPoints;
	}

	synchronized void clear() {
		synchronizedPoints = 0.0;
	}

	synchronized double getRemainingPoints() {
		return synchronizedPoints;
	}

	synchronized boolean isActive() {
		return getRemainingPoints() > 0.0;
	}

	synchronized double getIntensity() {
		return getRemainingPoints() / MAX_POINTS;
	}

	private static void validate(double remainingPoints) {
		if (!Double.isFinite(remainingPoints) || remainingPoints < 0.0 || remainingPoints > MAX_POINTS) {
			throw new IllegalArgumentException(
					"Chakra Saturation remaining points must be finite and within 0..20: "
							+ remainingPoints + ".");
		}
	}
}
