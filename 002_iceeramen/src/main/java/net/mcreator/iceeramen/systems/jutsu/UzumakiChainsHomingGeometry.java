/*
 * Computes one chains movement step. It takes an aim vector from the kunai homing geometry using
 * the target's observed velocity, then steers the current motion toward that aim, turning at most
 * MAX_TURN_DEGREES.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Chains steering built on the kunai homing geometry. */
final class UzumakiChainsHomingGeometry {
	static final double STRENGTH = 0.90D;
	static final double MAX_TURN_DEGREES = 32.4D;
	static final double VIEW_LOCK_MAX_ANGLE_DEGREES = 40.5D;

	private UzumakiChainsHomingGeometry() {}

	static Vector3d trackingStep(Vector3d origin, Vector3d currentMotion, Vector3d targetCenter,
			Vector3d observedVelocity, double speed) {
		// A bad speed throws, while bad endpoints at the next check return Vector3d.field_186680_a
		// instead.
		if (!Double.isFinite(speed) || speed <= 0D) {
			throw new IllegalArgumentException("Chains tracking speed must be finite and positive.");
		}
		if (!isFinite(origin) || !isFinite(targetCenter)) {
			return Vector3d.field_186680_a;
		}
		Vector3d aim = NamikazeKunaiHomingGeometry.aimVector(
				origin, targetCenter, observedVelocity, speed, STRENGTH);
		Vector3d heading = NamikazeKunaiHomingGeometry.steerDirection(
				currentMotion, aim, MAX_TURN_DEGREES);
		// The distance is the square root of func_189985_c on the origin-to-target offset. The
		// scale factor is min(speed, distance): speed 2.0 with the target 0.5 away scales by 0.5.
		double targetDistance = Math.sqrt(targetCenter.func_178788_d(origin).func_189985_c());
		// Never step past the target.
		return heading.func_186678_a(Math.min(speed, targetDistance));
	}

	private static boolean isFinite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
	}
}
