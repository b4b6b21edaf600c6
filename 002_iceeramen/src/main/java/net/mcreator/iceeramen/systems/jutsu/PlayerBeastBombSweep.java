/*
 * Finds the first fraction along a straight path, from 0 at start to 1 at end, at which a point
 * comes within radius of a box, returning positive infinity when there is no contact or the input
 * is invalid. The path is cut at every time it crosses a box face, because between two such times
 * each axis stays inside, below or above the box, and the squared distance to the box is one
 * quadratic in t. Each interval is then checked in order, so the first contact found is the
 * earliest.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Exact swept contact between the bomb center and a padded bounding volume.
 * The sphere is a capsule with equal endpoints; the hit fraction is therefore
 * the earliest point along the path whose center is within the given radius of the box.
 */
public final class PlayerBeastBombSweep {
	private PlayerBeastBombSweep() {
	}

	public static double fraction(Vector3d start, Vector3d end, AxisAlignedBB box, double radius) {
		if (start == null || end == null || box == null || !Double.isFinite(radius) || radius < 0D)
			return Double.POSITIVE_INFINITY;
		double[] p = {
				start.field_72450_a,
				start.field_72448_b,
				start.field_72449_c
		};
		double[] v = {
				end.field_72450_a - start.field_72450_a,
				end.field_72448_b - start.field_72448_b,
				end.field_72449_c - start.field_72449_c
		};
		double[] low = {
				box.field_72340_a,
				box.field_72338_b,
				box.field_72339_c
		};
		double[] high = {
				box.field_72336_d,
				box.field_72337_e,
				box.field_72334_f
		};
		// At most 8 knots: the two ends plus one crossing for each face of each axis.
		double[] knots = new double[8];
		int count = 0;
		knots[count++] = 0D;
		knots[count++] = 1D;
		for (int axis = 0; axis < 3; axis++) {
			if (!Double.isFinite(p[axis]) || !Double.isFinite(v[axis]))
				return Double.POSITIVE_INFINITY;
			// An axis with almost no motion has no face crossings, and its side of the box stays
			// fixed for the whole path.
			if (Math.abs(v[axis]) < 1.0e-12D)
				continue;
			for (double bound : new double[] {
					low[axis], high[axis]
			}) {
				double t = (bound - p[axis]) / v[axis];
				if (t > 0D && t < 1D)
					knots[count++] = t;
			}
		}
		Arrays.sort(knots, 0, count);
		for (int i = 1; i < count; i++) {
			double left = knots[i - 1];
			double right = knots[i];
			// The midpoint shows which side of the box each axis is on for the whole interval.
			double mid = (left + right) * 0.5D;
			double a = 0D;
			double b = 0D;
			double c = -radius * radius;
			for (int axis = 0; axis < 3; axis++) {
				double value = p[axis] + v[axis] * mid;
				if (value >= low[axis] && value <= high[axis])
					continue;
				// Only axes outside the box add to the distance; with a path (-5,0,0) to (5,0,0),
				// box -1 to 1 and radius 1, the interval from 0 to 0.4 gives a = 100, b = -80, c =
				// 15.
				double d = p[axis] - (value < low[axis] ? low[axis] : high[axis]);
				a += v[axis] * v[axis];
				b += 2D * d * v[axis];
				c += d * d;
			}
			// Contact already at the start of the interval is returned at once, which also covers
			// a start point inside the radius.
			if ((a * left + b) * left + c <= 1.0e-9D)
				return left;
			// With no moving outside axis the distance is constant through the interval and was
			// already tested at its left end.
			if (a < 1.0e-20D)
				continue;
			double discriminant = b * b - 4D * a * c;
			if (discriminant < 0D)
				continue;
			// The smaller root is where the distance first drops to radius; in the example it is
			// (80 - 20) / 200 = 0.3, where x = -2 is exactly 1 from the box.
			double t = (-b - Math.sqrt(discriminant)) / (2D * a);
			if (t >= left - 1.0e-9D && t <= right + 1.0e-9D)
				return Math.max(left, Math.min(right, t));
		}
		return Double.POSITIVE_INFINITY;
	}
}
