package net.mcreator.iceeramen.systems.exams;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure Lore Chunin arena geometry.
 *
 * Contestants are allowed only inside the outer forest ring, outside the central building, and
 * through the entrance doorway.
 */
public final class LoreChuninEventGeometry {
	public static final double CENTER_X = 925.0D;
	public static final double CENTER_Z = 4_247.0D;
	public static final double OUTER_RADIUS = 193.0D;
	public static final double BUILDING_RADIUS = 45.0D;
	public static final double SPAWN_EXCLUSION_RADIUS = 48.0D;
	public static final double ENTRANCE_Z = 4_207.0D;

	private static final double OUTER_RADIUS_SQUARED = OUTER_RADIUS * OUTER_RADIUS;
	private static final double BUILDING_RADIUS_SQUARED = BUILDING_RADIUS * BUILDING_RADIUS;
	private static final double SPAWN_RADIUS_SQUARED = SPAWN_EXCLUSION_RADIUS * SPAWN_EXCLUSION_RADIUS;
	// Spawns stay within 189 blocks of the center, inside the outer radius.
	private static final double SPAWN_OUTER_RADIUS_SQUARED = 35_721.0D;
	private static final double EPSILON = 0.001D;

	private LoreChuninEventGeometry() {
	}

	public static boolean insideForest(double x, double z) {
		return finite(x, z) && distanceSquared(x, z) <= OUTER_RADIUS_SQUARED;
	}

	public static boolean insideBuilding(double x, double z) {
		// Strict < puts a point exactly 45 blocks out outside the building, while insideForest
		// counts its rim as inside.
		return finite(x, z) && distanceSquared(x, z) < BUILDING_RADIUS_SQUARED;
	}

	public static boolean validSpawn(double x, double z) {
		double distance = distanceSquared(x, z);
		return finite(x, z) && distance >= SPAWN_RADIUS_SQUARED && distance <= SPAWN_OUTER_RADIUS_SQUARED;
	}

	/**
	 * True when a movement crosses the entrance plane northward through the doorway segment
	 * x:922.3..926.7 with a player-height box fitting between y 50 and 56.
	 */
	public static boolean crossesEntrance(Vector3d from, Vector3d to) {
		// Only a move from z below 4207 to z at or above it counts. This also keeps the divisor
		// below positive.
		if (!finite(from) || !finite(to) || from.field_72449_c >= ENTRANCE_Z || to.field_72449_c < ENTRANCE_Z)
			return false;
		double fraction = (ENTRANCE_Z - from.field_72449_c) / (to.field_72449_c - from.field_72449_c);
		double x = from.field_72450_a + (to.field_72450_a - from.field_72450_a) * fraction;
		double y = from.field_72448_b + (to.field_72448_b - from.field_72448_b) * fraction;
		// The 0.001 tolerances absorb rounding. y is the feet height and 1.8 is the player height,
		// so feet at 54.2 just fit.
		return x >= 922.3D && x <= 926.7D && y >= 49.999D && y + 1.8D <= 56.001D;
	}

	/**
	 * Clip the horizontal component of a desired movement so it stays within the outer radius and,
	 * unless {@code centerAllowed}, out of the central building. An entity already outside those
	 * bounds gets no horizontal movement. Vertical motion is never modified here.
	 */
	public static Vector3d clipMovement(Vector3d position, Vector3d requested, double halfWidth, boolean centerAllowed) {
		if (!finite(position) || !finite(requested) || !Double.isFinite(halfWidth))
			return Vector3d.field_186680_a;
		// halfWidth times root 2 is the half-diagonal of a square box, so its corners stay in
		// bounds. With halfWidth 0.3 the expansion is about 0.424, so maxRadius is about 192.58
		// and minRadius about 45.42.
		double expansion = Math.max(0.0D, halfWidth) * Math.sqrt(2.0D);
		double maxRadius = OUTER_RADIUS - expansion;
		double minRadius = BUILDING_RADIUS + expansion;
		double originX = position.field_72450_a - CENTER_X;
		double originZ = position.field_72449_c - CENTER_Z;
		double a = requested.field_72450_a * requested.field_72450_a + requested.field_72449_c * requested.field_72449_c;
		if (a < 1.0E-12D)
			return requested;

		double originDistance = originX * originX + originZ * originZ;
		// An entity already beyond the limits loses all horizontal motion. EPSILON keeps an entity
		// that a previous clip left on the rim from being frozen.
		if (originDistance > maxRadius * maxRadius + EPSILON
				|| (!centerAllowed && originDistance < minRadius * minRadius - EPSILON))
			return new Vector3d(0.0D, requested.field_72448_b, 0.0D);

		double allowedFraction = 1.0D;
		// Solving |p + t·v|² = r² gives a·t² + 2b·t + c = 0, with roots t = (-b ± √(b² − a·c)) /
		// a, where t is the fraction of the move.
		double b = originX * requested.field_72450_a + originZ * requested.field_72449_c;
		double outerExit = positiveExit(a, b, originDistance - maxRadius * maxRadius);
		if (outerExit >= 0.0D && outerExit < allowedFraction)
			allowedFraction = outerExit;

		if (!centerAllowed) {
			double discriminant = b * b - a * (originDistance - minRadius * minRadius);
			if (discriminant > 0.0D) {
				// The smaller root is where the move first touches the building circle. It counts
				// only when it lies ahead, so t ≥ 0.
				double entry = (-b - Math.sqrt(discriminant)) / a;
				if (entry >= 0.0D && entry < allowedFraction)
					allowedFraction = entry;
			}
		}
		if (allowedFraction >= 1.0D)
			return requested;
		// Backs off 0.001 blocks along the move so the entity stops just short of the circle. A
		// move of length 0.5 loses 0.002 of its fraction.
		double epsilonFraction = 0.001D / Math.sqrt(a);
		allowedFraction = Math.max(0.0D, allowedFraction - epsilonFraction);
		return new Vector3d(requested.field_72450_a * allowedFraction, requested.field_72448_b,
				requested.field_72449_c * allowedFraction);
	}

	/**
	 * Clip the horizontal motion of an entity not allowed into the central building, except while it
	 * moves within the entrance approach in front of the doorway.
	 */
	public static Vector3d clipUnauthorizedTowerMovement(Vector3d position, Vector3d requested, double halfWidth) {
		// The outer clip always applies. The building clip matters only if it changes the move.
		Vector3d boundableRequest = clipMovement(position, requested, halfWidth, true);
		Vector3d withoutInterior = clipMovement(position, boundableRequest, halfWidth, false);
		if (withoutInterior.equals(boundableRequest))
			return boundableRequest;

		Vector3d destination = position.func_178787_e(boundableRequest);
		boolean alreadyInApproach = insideApproach(position, halfWidth);
		// A band of 922 + halfWidth to 927 − halfWidth, which is 922.3..926.7 for halfWidth 0.3,
		// matching the doorway. Inside the approach, a move that does not increase z stays
		// unclipped so the entity can back out.
		if (alreadyInApproach && destination.field_72449_c <= position.field_72449_c
				&& destination.field_72450_a >= CENTER_X - 3.0D + halfWidth
				&& destination.field_72450_a <= CENTER_X + 2.0D - halfWidth && destination.field_72448_b >= 48.0D
				&& destination.field_72448_b + 1.8D <= 57.0D) {
			return boundableRequest;
		}
		if (insideApproach(destination, halfWidth) && (alreadyInApproach
				|| insideApproach(position.func_178787_e(withoutInterior), halfWidth)))
			return boundableRequest;
		return withoutInterior;
	}

	private static boolean insideApproach(Vector3d position, double halfWidth) {
		// The approach spans z 4198..4207, with the box edge kept at or before the entrance plane.
		return position.field_72450_a >= CENTER_X - 3.0D + halfWidth
				&& position.field_72450_a <= CENTER_X + 2.0D - halfWidth && position.field_72449_c >= ENTRANCE_Z - 9.0D
				&& position.field_72449_c + halfWidth <= ENTRANCE_Z && position.field_72448_b >= 48.0D
				&& position.field_72448_b + 1.8D <= 57.0D;
	}

	/**
	 * Returns the larger root, which is where the move leaves a circle it starts inside, or -1
	 * when the line never meets the circle. Callers ignore negative results.
	 */
	private static double positiveExit(double a, double b, double c) {
		double discriminant = b * b - a * c;
		if (discriminant < 0.0D)
			return -1.0D;
		return (-b + Math.sqrt(discriminant)) / a;
	}

	private static double distanceSquared(double x, double z) {
		double dx = x - CENTER_X;
		double dz = z - CENTER_Z;
		return dx * dx + dz * dz;
	}

	private static boolean finite(double x, double z) {
		return Double.isFinite(x) && Double.isFinite(z);
	}

	private static boolean finite(Vector3d vector) {
		return vector != null && finite(vector.field_72450_a, vector.field_72449_c) && Double.isFinite(vector.field_72448_b);
	}
}
