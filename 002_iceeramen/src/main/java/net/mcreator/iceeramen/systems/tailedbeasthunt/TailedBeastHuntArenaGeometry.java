/*
 * Plane geometry on X and Z coordinates for hunt arenas: whether a point is inside a circle,
 * whether two circles overlap, whether a circle meets a rectangle, and whether a straight move
 * crosses a circle's edge. Touching counts as inside or overlapping in every test.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

public final class TailedBeastHuntArenaGeometry {
	private TailedBeastHuntArenaGeometry() {
	}

	/**
	 * A radius of zero or less, or a non-finite point, is never inside.
	 */
	public static boolean inside(double x, double z, double centerX, double centerZ, int radius) {
		if (radius <= 0 || !Double.isFinite(x) || !Double.isFinite(z)) {
			return false;
		}
		double dx = x - centerX;
		double dz = z - centerZ;
		return dx * dx + dz * dz <= (double) radius * radius;
	}

	public static boolean circlesOverlap(double centerX, double centerZ, double radius,
			double otherX, double otherZ, double otherRadius) {
		double dx = centerX - otherX;
		double dz = centerZ - otherZ;
		double allowed = radius + otherRadius;
		return dx * dx + dz * dz <= allowed * allowed;
	}

	public static boolean intersectsRectangle(double centerX, double centerZ, int radius,
			double minX, double minZ, double maxX, double maxZ) {
		// Clamping the center into the rectangle gives the rectangle's nearest point. Center (0,0)
		// with radius 10 against X 5 to 20 and Z -5 to 5 clamps to (5,0), at distance 5, so they
		// intersect.
		double clampedX = Math.max(minX, Math.min(maxX, centerX));
		double clampedZ = Math.max(minZ, Math.min(maxZ, centerZ));
		double dx = centerX - clampedX;
		double dz = centerZ - clampedZ;
		return dx * dx + dz * dz <= (double) radius * radius;
	}

	public static boolean segmentCrossesBoundary(double fromX, double fromZ, double toX, double toZ,
			double centerX, double centerZ, int radius) {
		boolean fromInside = inside(fromX, fromZ, centerX, centerZ, radius);
		boolean toInside = inside(toX, toZ, centerX, centerZ, radius);
		// Exactly one end inside means the edge is crossed.
		if (fromInside != toInside) {
			return true;
		}
		// A circle is convex, so a segment with both ends inside stays inside.
		if (fromInside) {
			return false;
		}
		double deltaX = toX - fromX;
		double deltaZ = toZ - fromZ;
		double lengthSquared = deltaX * deltaX + deltaZ * deltaZ;
		// A segment of near-zero length with both ends outside cannot cross.
		if (lengthSquared <= 1.0E-12D) {
			return false;
		}
		// With both ends outside, the segment crosses only if its closest point to the center is
		// inside. From (-20,0) to (20,0) with center (0,0) and radius 5, the projection is 0.5,
		// giving (0,0), which is inside.
		double projection = ((centerX - fromX) * deltaX + (centerZ - fromZ) * deltaZ)
				/ lengthSquared;
		double clamped = Math.max(0.0D, Math.min(1.0D, projection));
		return inside(fromX + clamped * deltaX, fromZ + clamped * deltaZ,
				centerX, centerZ, radius);
	}
}
