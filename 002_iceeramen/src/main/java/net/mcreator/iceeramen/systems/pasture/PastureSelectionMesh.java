package net.mcreator.iceeramen.systems.pasture;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Creative-selection shape of one pasture prop in its own local coordinates: the prop's source
 * bounds. PastureSceneGeometry first filters by the world box and then asks this shape where the
 * part-local segment meets the prop.
 */
final class PastureSelectionMesh {
	private final AxisAlignedBB bounds;

	private PastureSelectionMesh(AxisAlignedBB bounds) {
		this.bounds = bounds;
	}

	static PastureSelectionMesh forProp(PastureSceneGeometry.Prop prop) {
		return new PastureSelectionMesh(prop.getSourceBounds());
	}

	/**
	 * Fraction of the segment from start to end at which it first touches the shape: 0 when start
	 * lies inside, NaN when the segment misses.
	 */
	double nearestIntersectionScale(Vector3d start, Vector3d end) {
		double[] from = {start.field_72450_a, start.field_72448_b, start.field_72449_c};
		double[] delta = {end.field_72450_a - from[0], end.field_72448_b - from[1], end.field_72449_c - from[2]};
		double[] min = {bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c};
		double[] max = {bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f};
		double near = 0.0D;
		double far = 1.0D;
		for (int axis = 0; axis < 3; axis++) {
			if (delta[axis] == 0.0D) {
				if (from[axis] < min[axis] || from[axis] > max[axis])
					return Double.NaN;
				continue;
			}
			double first = (min[axis] - from[axis]) / delta[axis];
			double second = (max[axis] - from[axis]) / delta[axis];
			near = Math.max(near, Math.min(first, second));
			far = Math.min(far, Math.max(first, second));
			if (near > far)
				return Double.NaN;
		}
		return near;
	}
}
