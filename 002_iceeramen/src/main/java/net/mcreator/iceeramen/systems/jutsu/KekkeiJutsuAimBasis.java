package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Yaw-only horizontal right vector for an aim direction. */
final class KekkeiJutsuAimBasis {
	private KekkeiJutsuAimBasis() {
	}

	static Vector3d right(Vector3d direction) {
		if (direction != null) {
			double horizontalLength = Math.hypot(direction.field_72450_a, direction.field_72449_c);
			// A straight-up, straight-down, zero or non-finite direction has no usable horizontal
			// length and falls back to +X.
			if (Double.isFinite(horizontalLength) && horizontalLength > 0.0D) {
				// Unit vector perpendicular to the direction in the horizontal plane.
				return new Vector3d(-direction.field_72449_c / horizontalLength, 0.0D,
						direction.field_72450_a / horizontalLength);
			}
		}
		return new Vector3d(1.0D, 0.0D, 0.0D);
	}
}
