/*
 * Computes the per-tick pull that drags a lassoed target toward the caster, using only vector
 * values and no world state. pullImpulse gives one tether's contribution and returns zero past 40
 * blocks or inside the rest distance. Callers sum the impulses of several tethers, bound the total
 * with boundedAggregateImpulse, and add it to current motion through packetSafeMotion. Every input
 * is checked to be finite, and bad input throws IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Value-only pull solver for the Uzumaki Chains lasso. */
final class UzumakiChainsLassoGeometry {
	/**
	 * The target is not pulled once within this many blocks of the caster.
	 */
	static final double REST_DISTANCE = 1.75D;
	static final double FAR_PULL_PER_TICK = 0.028D;
	static final double CLOSE_PULL_BONUS = 0.057D;
	static final double MAX_PULL_PER_TICK = 0.20D;
	static final double MAX_VERTICAL_PULL_PER_TICK = 0.040D;
	static final double DIRECT_AWAY_ALIGNMENT = 0.90D;
	static final double DIRECT_AWAY_PULL_MULTIPLIER = 0.125D;
	/**
	 * Per-axis limit applied to the final motion in packetSafeMotion.
	 */
	static final double MAX_PACKET_COMPONENT_SPEED = 3.80D;

	private static final double NORMAL_OBSERVED_WALK_SPEED = 0.38D;
	private static final double MIN_ESCAPE_MOVEMENT = 0.08D;
	private static final double MAX_SPEED_COMPENSATION = 6.0D;
	private static final double REST_FADE_DISTANCE = 0.75D;
	private static final double EPSILON = 1.0e-9D;

	private UzumakiChainsLassoGeometry() {}

	static boolean hasEscaped(Vector3d targetPosition, Vector3d casterPosition) {
		requireFinite(targetPosition, "Chains lasso target position");
		requireFinite(casterPosition, "Chains lasso caster position");
		double range = 40.0D;
		// Compares squared distance against 40 squared (1600), so no square root is needed.
		return targetPosition.func_72436_e(casterPosition) >= range * range;
	}

	static Vector3d pullImpulse(
			Vector3d targetPosition,
			Vector3d casterPosition,
			Vector3d observedVelocity,
			double effectiveMovementSpeed,
			int activeTethers) {
		requireFinite(targetPosition, "Chains lasso target position");
		requireFinite(casterPosition, "Chains lasso caster position");
		requireFinite(observedVelocity, "Chains lasso observed velocity");
		if (!Double.isFinite(effectiveMovementSpeed) || effectiveMovementSpeed < 0.0D) {
			throw new IllegalArgumentException(
					"Chains lasso movement speed must be finite and nonnegative.");
		}
		if (activeTethers < 1) {
			throw new IllegalArgumentException(
					"Chains lasso active tether count must be positive.");
		}
		if (hasEscaped(targetPosition, casterPosition)) {
			return Vector3d.field_186680_a;
		}
		Vector3d towardCaster = casterPosition.func_178788_d(targetPosition);
		double distance = Math.sqrt(towardCaster.func_189985_c());
		if (distance <= REST_DISTANCE) {
			return Vector3d.field_186680_a;
		}
		double observedSpeed = Math.hypot(observedVelocity.field_72450_a, observedVelocity.field_72449_c);
		// Faster targets get a stronger pull, between 1x and 6x. For example, a movement speed of
		// 0.35 gives 0.35/0.175 = 2x.
		double speedCompensation = Math.min(MAX_SPEED_COMPENSATION, Math.max(1.0D,
				Math.max(effectiveMovementSpeed / 0.175D,
						observedSpeed / NORMAL_OBSERVED_WALK_SPEED)));
		// Closeness is 1 at the rest distance and 0 at 40 blocks. At distance 20, speed factor 1
		// and no running away, closeness is 0.523 and pull is 0.028 + 0.057*0.523 = 0.058.
		double closeness = (40.0D - distance)
				/ (40.0D - REST_DISTANCE);
		double pull = Math.min(MAX_PULL_PER_TICK,
				(FAR_PULL_PER_TICK + CLOSE_PULL_BONUS * closeness) * speedCompensation);
		double horizontalDistance = Math.hypot(towardCaster.field_72450_a, towardCaster.field_72449_c);
		// Running straight away from the caster weakens the pull
		if (horizontalDistance > EPSILON && observedSpeed >= MIN_ESCAPE_MOVEMENT) {
			// Cosine between the horizontal velocity and the direction away from the caster. A
			// value of 0.9 or more cuts the pull to one eighth.
			double awayAlignment = -(observedVelocity.field_72450_a * towardCaster.field_72450_a
					+ observedVelocity.field_72449_c * towardCaster.field_72449_c)
					/ (observedSpeed * horizontalDistance);
			if (awayAlignment >= DIRECT_AWAY_ALIGNMENT) {
				pull *= DIRECT_AWAY_PULL_MULTIPLIER;
			}
		}
		// Pull fades linearly over the last 0.75 blocks before rest. At distance 2.125 it is
		// halved.
		pull *= Math.min(1.0D, (distance - REST_DISTANCE) / REST_FADE_DISTANCE);
		// Capping at the remaining gap keeps the pull from overshooting the rest point. Dividing
		// by the tether count keeps the sum over all tethers at one tether's strength.
		pull = Math.min(pull, distance - REST_DISTANCE) / activeTethers;
		// Scaling by pull/distance gives the direction toward the caster a length of exactly pull.
		Vector3d impulse = towardCaster.func_186678_a(pull / distance);
		double verticalLimit = MAX_VERTICAL_PULL_PER_TICK / activeTethers;
		return new Vector3d(impulse.field_72450_a,
				clamp(impulse.field_72448_b, -verticalLimit, verticalLimit),
				impulse.field_72449_c);
	}

	/** Bounds the summed per-tick impulse in total magnitude and in its vertical component. */
	static Vector3d boundedAggregateImpulse(Vector3d totalImpulse) {
		requireFinite(totalImpulse, "Chains lasso aggregate impulse");
		double magnitude = Math.hypot(Math.hypot(totalImpulse.field_72450_a, totalImpulse.field_72449_c),
				totalImpulse.field_72448_b);
		// The whole vector is scaled down to magnitude 0.2, which keeps its direction. Vertical is
		// then clamped to ±0.04 on its own.
		Vector3d bounded = magnitude > MAX_PULL_PER_TICK
				? totalImpulse.func_186678_a(MAX_PULL_PER_TICK / magnitude)
				: totalImpulse;
		return new Vector3d(bounded.field_72450_a,
				clamp(bounded.field_72448_b, -MAX_VERTICAL_PULL_PER_TICK, MAX_VERTICAL_PULL_PER_TICK),
				bounded.field_72449_c);
	}

	/**
	 * Adds the bounded impulse to the current motion and clamps each component
	 * to a packet-safe speed.
	 */
	static Vector3d packetSafeMotion(Vector3d currentMotion, Vector3d totalImpulse) {
		requireFinite(currentMotion, "Chains lasso current motion");
		Vector3d bounded = boundedAggregateImpulse(totalImpulse);
		// Each axis is clamped to ±3.8 separately, so the summed motion may exceed 3.8 in total
		// length.
		return new Vector3d(
				clamp(currentMotion.field_72450_a + bounded.field_72450_a,
						-MAX_PACKET_COMPONENT_SPEED, MAX_PACKET_COMPONENT_SPEED),
				clamp(currentMotion.field_72448_b + bounded.field_72448_b,
						-MAX_PACKET_COMPONENT_SPEED, MAX_PACKET_COMPONENT_SPEED),
				clamp(currentMotion.field_72449_c + bounded.field_72449_c,
						-MAX_PACKET_COMPONENT_SPEED, MAX_PACKET_COMPONENT_SPEED));
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static void requireFinite(Vector3d value, String field) {
		// Null, NaN or infinite components all throw.
		if (value == null || !Double.isFinite(value.field_72450_a) || !Double.isFinite(value.field_72448_b)
				|| !Double.isFinite(value.field_72449_c)) {
			throw new IllegalArgumentException(field + " must be finite.");
		}
	}
}
