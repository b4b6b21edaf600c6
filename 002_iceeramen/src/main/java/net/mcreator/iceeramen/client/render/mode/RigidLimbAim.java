/*
 * Works out the rotation for a rigid limb so its aim follows an animated direction while keeping
 * its bind twist. The bind quaternion turns the reference direction into the limb's default
 * direction. The shortest arc from that direction to the animated one is then applied after the
 * bind rotation. Quaternions are {x, y, z, w} arrays, and null means a degenerate input.
 */
package net.mcreator.iceeramen.client.render.mode;

final class RigidLimbAim {
	/**
	 * Tolerance for near-parallel directions and for rejecting near-zero lengths.
	 */
	private static final double EPSILON = 1.0E-8D;

	private RigidLimbAim() {
	}

	static Rotation correctedRotation(float bindX, float bindY, float bindZ, float bindW,
			float referenceX, float referenceY, float referenceZ,
			float animatedX, float animatedY, float animatedZ) {
		double[] bind = normalize(bindX, bindY, bindZ, bindW);
		double[] reference = normalize(referenceX, referenceY, referenceZ);
		double[] animated = normalize(animatedX, animatedY, animatedZ);
		if (bind == null || reference == null || animated == null)
			return null;
		double[] defaultDirection = rotate(bind, reference);
		double[] animationDelta = shortestArc(defaultDirection, animated);
		if (animationDelta == null)
			return null;
		// Hamilton product delta * bind: the bind rotation acts first, then the aim correction.
		double[] corrected = normalize(
				animationDelta[3] * bind[0] + animationDelta[0] * bind[3]
						+ animationDelta[1] * bind[2] - animationDelta[2] * bind[1],
				animationDelta[3] * bind[1] - animationDelta[0] * bind[2]
						+ animationDelta[1] * bind[3] + animationDelta[2] * bind[0],
				animationDelta[3] * bind[2] + animationDelta[0] * bind[1]
						- animationDelta[1] * bind[0] + animationDelta[2] * bind[3],
				animationDelta[3] * bind[3] - animationDelta[0] * bind[0]
						- animationDelta[1] * bind[1] - animationDelta[2] * bind[2]);
		return corrected == null ? null
				: new Rotation((float) corrected[0], (float) corrected[1], (float) corrected[2],
						(float) corrected[3]);
	}

	/**
	 * Both inputs must be unit vectors. Near-equal directions give the identity. Otherwise (from x
	 * to, 1 + dot), normalized, gives half the angle: from (1,0,0) to (0,1,0) yields
	 * (0,0,1,1)/sqrt2, 90 degrees about z.
	 */
	private static double[] shortestArc(double[] from, double[] to) {
		double dot = clamp(from[0] * to[0] + from[1] * to[1] + from[2] * to[2], -1D, 1D);
		if (dot >= 1D - EPSILON)
			return new double[] { 0D, 0D, 0D, 1D };
		// For opposite directions the cross product vanishes. Instead the rotation turns 180
		// degrees about an axis perpendicular to from, built by crossing with the basis axis where
		// from is smallest. For from = (0,0,1) that picks x, and the axis becomes (0,1,0).
		if (dot <= -1D + EPSILON) {
			double axisX = Math.abs(from[0]), axisY = Math.abs(from[1]), axisZ = Math.abs(from[2]);
			double sideX, sideY, sideZ;
			if (axisX <= axisY && axisX <= axisZ) {
				sideX = 1D;
				sideY = sideZ = 0D;
			} else if (axisY <= axisZ) {
				sideX = sideZ = 0D;
				sideY = 1D;
			} else {
				sideX = sideY = 0D;
				sideZ = 1D;
			}
			double[] rotationAxis = normalize(
					from[1] * sideZ - from[2] * sideY,
					from[2] * sideX - from[0] * sideZ,
					from[0] * sideY - from[1] * sideX);
			return rotationAxis == null ? null : new double[] { rotationAxis[0], rotationAxis[1], rotationAxis[2], 0D };
		}
		return normalize(
				from[1] * to[2] - from[2] * to[1],
				from[2] * to[0] - from[0] * to[2],
				from[0] * to[1] - from[1] * to[0],
				1D + dot);
	}

	/**
	 * Rotates a vector by a unit quaternion using t = 2(q x v), v' = v + w*t + q x t, which avoids
	 * building a matrix.
	 */
	private static double[] rotate(double[] quaternion, double[] vector) {
		double x = quaternion[0], y = quaternion[1], z = quaternion[2], w = quaternion[3];
		double uvx = 2D * (y * vector[2] - z * vector[1]);
		double uvy = 2D * (z * vector[0] - x * vector[2]);
		double uvz = 2D * (x * vector[1] - y * vector[0]);
		return new double[] {
				vector[0] + w * uvx + y * uvz - z * uvy,
				vector[1] + w * uvy + z * uvx - x * uvz,
				vector[2] + w * uvz + x * uvy - y * uvx };
	}

	private static double[] normalize(double x, double y, double z) {
		double length = x * x + y * y + z * z;
		// Rejects non-finite and near-zero lengths so the division below stays finite.
		if (!Double.isFinite(length) || length <= EPSILON * EPSILON)
			return null;
		double scale = 1D / Math.sqrt(length);
		return new double[] { x * scale, y * scale, z * scale };
	}

	private static double[] normalize(double x, double y, double z, double w) {
		double length = x * x + y * y + z * z + w * w;
		if (!Double.isFinite(length) || length <= EPSILON * EPSILON)
			return null;
		double scale = 1D / Math.sqrt(length);
		return new double[] { x * scale, y * scale, z * scale, w * scale };
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Immutable float result in {x, y, z, w} order.
	 */
	static final class Rotation {
		final float x, y, z, w;

		private Rotation(float x, float y, float z, float w) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.w = w;
		}
	}
}
