package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.math.vector.Vector3d;

final class AnimalGroundMotion {
	private AnimalGroundMotion() {
	}

	/**
	 * Consumes the waypoints that already lie within the animal's own body extents and
	 * returns the first one still outside them, or the fallback once the path is done.
	 */
	static Vector3d waypoint(Path path, LivingEntity entity, Vector3d fallback) {
		if (path == null)
			return fallback;
		// Waypoints count as reached inside a box at least 0.6 wide per side around the entity and
		// less than one unit away vertically.
		double radius = Math.max(0.6D, entity.func_213311_cf() * 0.5D), y = 1.0D;
		while (!path.func_75879_b()) {
			Vector3d point = path.func_75878_a(entity), delta = point.func_178788_d(entity.func_213303_ch());
			// Reached waypoints are consumed in a loop, so a single call can skip several points
			// that already lie under a large body.
			if (Math.abs(delta.field_72450_a) < radius && Math.abs(delta.field_72449_c) < radius && Math.abs(delta.field_72448_b) < y) {
				path.func_75875_a();
				continue;
			}
			return point;
		}
		return fallback;
	}

	/** Grounded acceleration for direct Animal-control targets. */
	static Vector3d velocity(Vector3d current, Vector3d delta, double speed, double arrival, boolean immediate) {
		Vector3d flat = delta.func_216372_d(1.0D, 0.0D, 1.0D);
		// Only horizontal distance counts. Movement stops at the arrival distance, so with
		// distance 10 and arrival 2 there are 8 left to travel.
		double distance = flat.func_72433_c(), remaining = Math.max(0.0D, distance - arrival);
		if (remaining < 1.0E-3D)
			return Vector3d.field_186680_a;

		Vector3d target = flat.func_186678_a(Math.min(speed, remaining) / distance);

		Vector3d carry = current.func_216372_d(1.0989010989010988D, 0.0D, 1.0989010989010988D);
		// Carried velocity that points away from the target is dropped, so the blend never pulls
		// backwards.
		if (carry.func_72430_b(target) < 0.0D)
			carry = Vector3d.field_186680_a;
		Vector3d velocity = immediate ? target : carry.func_186678_a(0.6D).func_178787_e(target.func_186678_a(0.4D));
		double max = Math.min(speed, remaining);
		// The 60/40 blend is capped at min(speed, remaining), which keeps the step from
		// overshooting the arrival point.
		if (velocity.func_189985_c() > max * max)
			velocity = velocity.func_72432_b().func_186678_a(max);
		return velocity;
	}
}
