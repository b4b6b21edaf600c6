/*
 * Tests whether a point, a line segment or another circle meets a vertical cylinder around an
 * anchor, reaching `below` under and `above` over the anchor's height. Each public test returns
 * false for any non-finite input or negative size, and allows a small tolerance at every edge. The
 * segment test first cuts the segment down to the part inside the cylinder's height band. It then
 * checks the horizontally closest point of that part against the radius.
 */
package net.mcreator.iceeramen.systems.jutsu;

/** Vertical-cylinder boundary tests for the Deep Forest jutsu. */
public final class DeepForestBoundaryGeometry {
	/**
	 * Added to every edge comparison so that a point lying exactly on the surface still counts as
	 * inside after rounding.
	 */
	private static final double EPSILON = 1.0e-9;

	private DeepForestBoundaryGeometry() {
	}

	public static boolean contains(double anchorX, double anchorY, double anchorZ, double radius, double below,
			double above, double x, double y, double z) {
		if (!finite(anchorX, anchorY, anchorZ, radius, below, above, x, y, z) || radius < 0 || below < 0
				|| above < 0)
			return false;
		double dx = x - anchorX;
		double dz = z - anchorZ;
		return y >= anchorY - below - EPSILON && y <= anchorY + above + EPSILON
				&& dx * dx + dz * dz <= radius * radius + EPSILON;
	}

	public static boolean segmentIntersects(double anchorX, double anchorY, double anchorZ, double radius,
			double below, double above, double startX, double startY, double startZ, double endX, double endY,
			double endZ) {
		if (!finite(anchorX, anchorY, anchorZ, radius, below, above, startX, startY, startZ, endX, endY, endZ)
				|| radius < 0 || below < 0 || above < 0)
			return false;

		double minimumY = anchorY - below;
		double maximumY = anchorY + above;
		double deltaY = endY - startY;
		double minimumT = 0;
		double maximumT = 1;

		// A level segment cannot be cut by dividing by deltaY; its start height alone shows
		// whether all of it or none of it is inside the band.
		if (Math.abs(deltaY) <= EPSILON) {
			if (startY < minimumY - EPSILON || startY > maximumY + EPSILON)
				return false;
		} else {
			// These are the fractions of the segment where it crosses the band's bottom and top;
			// they swap when it runs downward. Example: Y from 0 to 10 with a band of 2..5 gives
			// 0.2 and 0.5.
			double entry = (minimumY - startY) / deltaY;
			double exit = (maximumY - startY) / deltaY;
			if (entry > exit) {
				double swap = entry;
				entry = exit;
				exit = swap;
			}
			minimumT = Math.max(minimumT, entry);
			maximumT = Math.min(maximumT, exit);
			if (minimumT > maximumT + EPSILON)
				return false;
		}

		minimumT = clamp(minimumT, 0, 1);
		maximumT = clamp(maximumT, 0, 1);
		double startRelativeX = startX - anchorX;
		double startRelativeZ = startZ - anchorZ;
		double deltaX = endX - startX;
		double deltaZ = endZ - startZ;
		double horizontalSpeedSquared = deltaX * deltaX + deltaZ * deltaZ;
		double closestT = minimumT;
		// The anchor's projection onto the horizontal direction gives the nearest t, kept inside
		// the band range; a purely vertical segment keeps minimumT, since its horizontal position
		// never changes.
		if (horizontalSpeedSquared > EPSILON) {
			closestT = clamp(
					-(startRelativeX * deltaX + startRelativeZ * deltaZ) / horizontalSpeedSquared,
					minimumT, maximumT);
		}
		double closestX = startRelativeX + deltaX * closestT;
		double closestZ = startRelativeZ + deltaZ * closestT;
		return closestX * closestX + closestZ * closestZ <= radius * radius + EPSILON;
	}

	public static boolean horizontalCirclesOverlap(double firstX, double firstZ, double firstRadius,
			double secondX, double secondZ, double secondRadius) {
		if (!finite(firstX, firstZ, firstRadius, secondX, secondZ, secondRadius) || firstRadius < 0
				|| secondRadius < 0)
			return false;
		double dx = firstX - secondX;
		double dz = firstZ - secondZ;
		// Comparing squared distances against the squared sum of the radii avoids a square root.
		double combined = firstRadius + secondRadius;
		return dx * dx + dz * dz <= combined * combined + EPSILON;
	}

	private static boolean finite(double... values) {
		if (values == null)
			return false;
		for (double value : values) {
			if (!Double.isFinite(value))
				return false;
		}
		return true;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
