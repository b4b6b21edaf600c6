/*
 * Works out where the ink scroll sits in a hand. atGrip normalizes the supplied basis and derives
 * a tilted scroll axis, then offsets the center from the grip. The outlet, lip control point and
 * lip end follow along that axis, with the lip end dropped along gravity. firstPersonFallback runs
 * atGrip with the unit basis and moves the lip end into a fixed first-person position.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Places the ink scroll and its pouring lip relative to a hand grip. */
public final class SaiInkFlushScrollPoseMath {
	private SaiInkFlushScrollPoseMath() {
	}

	public static final class Pose {
		public final Vector3d center;
		public final Vector3d axis;
		public final Vector3d outlet;
		public final Vector3d lipControl;
		public final Vector3d lipEnd;
		public final double scale;

		private Pose(Vector3d center, Vector3d axis, Vector3d outlet, Vector3d lipControl, Vector3d lipEnd,
				double scale) {
			this.center = center;
			this.axis = axis;
			this.outlet = outlet;
			this.lipControl = lipControl;
			this.lipEnd = lipEnd;
			this.scale = scale;
		}
	}

	public static Pose atGrip(Vector3d grip, Vector3d right, Vector3d up, Vector3d towardViewer, Vector3d gravityUp,
			float age, boolean tucked) {
		right = right.func_72432_b();
		up = up.func_72432_b();
		towardViewer = towardViewer.func_72432_b();
		gravityUp = gravityUp.func_72432_b();
		// Tucked shrinks the offsets along the axis to 0.76 of their size; the 0.045 gravity drop
		// of the lip end is not scaled.
		double scale = tucked ? 0.76D : 1D;
		// With the unit basis, axis = (1, −0.16, 0.36) normalized, about (0.94, −0.15, 0.34).
		Vector3d axis = right.func_178787_e(towardViewer.func_186678_a(0.36D))
				.func_178788_d(up.func_186678_a(0.16D)).func_72432_b();
		// Non-finite age counts as 0; the (1 − pull) × 0.20 term lowers the center while pull is
		// below 1.
		float pull = SaiInkRenderMath.smooth(Float.isFinite(age) ? age / 4F : 0F);
		Vector3d center = grip
				.func_178787_e(right.func_186678_a(tucked ? -0.17D : -0.025D))
				.func_178787_e(up.func_186678_a((tucked ? -0.10D : 0.055D) - (1D - pull) * 0.20D))
				.func_178787_e(axis.func_186678_a((tucked ? 0.06D : 0.19D) * scale));
		Vector3d outlet = center.func_178787_e(axis.func_186678_a(0.34D * scale));
		Vector3d lipControl = outlet.func_178787_e(axis.func_186678_a(0.026D * scale));
		Vector3d lipEnd = outlet.func_178787_e(axis.func_186678_a(0.020D * scale))
				.func_178788_d(gravityUp.func_186678_a(0.045D));
		return new Pose(center, axis, outlet, lipControl, lipEnd, scale);
	}

	/** Lip end in first-person camera coordinates for a default, axis-aligned grip. */
	public static Vector3d firstPersonFallback(float age, boolean tucked) {
		Pose pose = atGrip(Vector3d.field_186680_a, new Vector3d(1D, 0D, 0D), new Vector3d(0D, 1D, 0D),
				new Vector3d(0D, 0D, 1D), new Vector3d(0D, 1D, 0D), age, tucked);
		// The lip end is scaled by 0.8 and shifted by a fixed camera-space offset.
		return new Vector3d(-0.60D, -0.32D, -0.95D).func_178787_e(pose.lipEnd.func_186678_a(0.8D));
	}
}
