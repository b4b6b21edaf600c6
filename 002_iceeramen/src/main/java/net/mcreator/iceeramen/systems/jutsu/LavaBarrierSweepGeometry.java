/*
 * Finds the nearest candidate whose padded box the segment from start to end touches, within a
 * maximum distance. findNearest gets each candidate's box through the bounds function, and
 * firstIntersection grows that box by the padding on every side. firstIntersection returns start
 * when start is already inside the grown box; otherwise it returns the box's clip point, or null.
 * Hit carries the winner, its point and its distance.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Pure swept-box hit selection for Lava Barrier projectiles. */
final class LavaBarrierSweepGeometry {
	private LavaBarrierSweepGeometry() {
	}

	/**
	 * The test is strictly less than, so ties keep the earlier candidate and a hit exactly at
	 * maximumDistance is dropped. With a limit of 0 nothing is returned, even from inside a box.
	 * Hits at 3 and 5 under a limit of 10 return the one at 3; null candidates are skipped, and no
	 * hit gives null.
	 */
	static <T> Hit<T> findNearest(Iterable<T> candidates, Function<? super T, AxisAlignedBB> bounds,
			double padding, Vector3d start, Vector3d end, double maximumDistance) {
		if (candidates == null || bounds == null || start == null || end == null
				|| !Double.isFinite(padding) || padding < 0.0D
				|| !Double.isFinite(maximumDistance) || maximumDistance < 0.0D)
			throw new IllegalArgumentException(
					"Lava barrier sweep requires candidates, bounds, endpoints, and "
							+ "finite non-negative padding and distance.");
		Hit<T> best = null;
		double bestDistance = maximumDistance;
		for (T candidate : candidates) {
			if (candidate == null)
				continue;
			AxisAlignedBB box = bounds.apply(candidate);
			Vector3d hit = firstIntersection(box, padding, start, end);
			if (hit == null)
				continue;
			double distance = hit.func_72438_d(start);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = new Hit<T>(candidate, hit, distance);
			}
		}
		return best;
	}

	static Vector3d firstIntersection(AxisAlignedBB bounds, double padding,
			Vector3d start, Vector3d end) {
		if (bounds == null || start == null || end == null || !Double.isFinite(padding)
				|| padding < 0.0D)
			throw new IllegalArgumentException(
					"Lava projectile swept collision requires a box, finite non-negative padding, "
							+ "and endpoints.");
		// Padding grows each side, so 0.3 on a 1-block box gives 1.6 per axis.
		AxisAlignedBB grown = bounds.func_186662_g(padding);
		// Starting inside the grown box counts as an immediate hit at distance 0.
		if (grown.func_72318_a(start))
			return start;
		Optional<Vector3d> hit = grown.func_216365_b(start, end);
		return hit.orElse(null);
	}

	static final class Hit<T> {
		final T candidate;
		final Vector3d point;
		final double distance;

		private Hit(T candidate, Vector3d point, double distance) {
			this.candidate = candidate;
			this.point = point;
			this.distance = distance;
		}
	}
}
