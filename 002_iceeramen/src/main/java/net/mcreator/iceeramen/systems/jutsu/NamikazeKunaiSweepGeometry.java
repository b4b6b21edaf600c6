/*
 * Computes where a straight segment first enters an axis-aligned box, as a fraction from 0 at the
 * start to 1 at the end, using per-axis slab clipping. Further helpers project a point onto the
 * segment and decide whether an entity hit comes before a block hit. They also order hits
 * deterministically. NO_INTERSECTION is positive infinity, so it sorts after every real fraction.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class NamikazeKunaiSweepGeometry
{
	static final double NO_INTERSECTION = Double.POSITIVE_INFINITY;
	private static final double AXIS_EPSILON = 1.0e-12D;
	private static final double BLOCK_ORDER_EPSILON = 1.0e-7D;

	private NamikazeKunaiSweepGeometry()
	{
	}

	static double firstIntersectionFraction(Vector3d start, Vector3d end,
			AxisAlignedBB box, double expansion)
	{
		if (start == null || end == null || box == null
				|| !Double.isFinite(expansion) || expansion < 0.0D)
			return NO_INTERSECTION;

		// The box is grown by the expansion on every side; an expansion of zero uses the box as
		// is.
		AxisAlignedBB expanded =
				expansion == 0.0D ? box : box.func_186662_g(expansion);
		// This parameter interval is narrowed by each axis in turn, and an empty interval means no
		// hit.
		double[] interval = new double[] { 0.0D, 1.0D };
		if (!clipAxis(start.field_72450_a, end.field_72450_a - start.field_72450_a, expanded.field_72340_a,
				expanded.field_72336_d, interval)
				|| !clipAxis(start.field_72448_b, end.field_72448_b - start.field_72448_b, expanded.field_72338_b,
						expanded.field_72337_e, interval)
				|| !clipAxis(start.field_72449_c, end.field_72449_c - start.field_72449_c, expanded.field_72339_c,
						expanded.field_72334_f, interval))
			return NO_INTERSECTION;
		// The result is the entry fraction, which is 0 when the start already lies inside the box.
		return interval[0];
	}

	static double fractionAlongSegment(Vector3d start, Vector3d end,
			Vector3d point)
	{
		if (start == null || end == null || point == null)
			return NO_INTERSECTION;
		Vector3d delta = end.func_178788_d(start);
		double lengthSq = delta.func_189985_c();
		// For a zero-length segment, the result is only a hit if the point coincides with the
		// start.
		if (lengthSq < AXIS_EPSILON)
			return start.func_72436_e(point) < AXIS_EPSILON
					? 0.0D : NO_INTERSECTION;
		double fraction = point.func_178788_d(start).func_72430_b(delta) / lengthSq;
		// The projection is clamped, so points beyond either end map to 0 or 1.
		return Math.max(0.0D, Math.min(1.0D, fraction));
	}

	static boolean entityIsBeforeBlock(double entityFraction,
			double blockFraction)
	{
		if (!isSegmentFraction(entityFraction))
			return false;
		if (!isSegmentFraction(blockFraction))
			return true;
		// The entity must come before the block by more than a small epsilon, so near ties go to
		// the block.
		return entityFraction + BLOCK_ORDER_EPSILON < blockFraction;
	}

	static int compareImpactOrder(double leftFraction, int leftEntityId,
			UUID leftUuid, double rightFraction, int rightEntityId,
			UUID rightUuid)
	{
		int time = Double.compare(leftFraction, rightFraction);
		if (time != 0)
			return time;
		int entity = Integer.compare(leftEntityId, rightEntityId);
		if (entity != 0)
			return entity;
		// A null UUID compares as an empty string.
		String left = leftUuid == null ? "" : leftUuid.toString();
		String right = rightUuid == null ? "" : rightUuid.toString();
		return left.compareTo(right);
	}

	static Vector3d pointAt(Vector3d start, Vector3d end, double fraction)
	{
		return start.func_178787_e(end.func_178788_d(start).func_186678_a(Math.max(0.0D,
				Math.min(1.0D, fraction))));
	}

	private static boolean clipAxis(double origin, double delta,
			double minimum, double maximum, double[] interval)
	{
		// On an axis where the segment does not move, it hits only if it already lies within the
		// slab.
		if (Math.abs(delta) < AXIS_EPSILON)
			return origin >= minimum && origin <= maximum;

		// These are the parameters where the segment crosses the two slab faces. They are swapped
		// when delta is negative, so first is always the entry.
		double first = (minimum - origin) / delta;
		double second = (maximum - origin) / delta;
		if (first > second)
		{
			double swap = first;
			first = second;
			second = swap;
		}
		interval[0] = Math.max(interval[0], first);
		interval[1] = Math.min(interval[1], second);
		// The interval must be non-empty and overlap [0, 1].
		return interval[0] <= interval[1] && interval[1] >= 0.0D
				&& interval[0] <= 1.0D;
	}

	private static boolean isSegmentFraction(double fraction)
	{
		return Double.isFinite(fraction) && fraction >= 0.0D
				&& fraction <= 1.0D;
	}
}
