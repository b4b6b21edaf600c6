/*
 * Provides static vector math for steering a homing kunai toward a moving target. observedVelocity
 * estimates the target's velocity from two sampled positions, and trackingSpeed picks a speed from
 * it. trackingMotion then predicts an intercept point with aimVector, turns the current motion
 * toward it with steerDirection, and caps the speed near the target. Non-finite or missing vectors
 * give a zero vector or the raw offset rather than an exception. Scale and turn-limit arguments
 * outside their ranges throw IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

final class NamikazeKunaiHomingGeometry
{
	static final double MAX_TRACKING_SPEED = 3.8D;
	static final double CLOSING_SPEED = 1.2D;
	static final double MAX_TURN_DEGREES = 36.0D;
	static final double MAX_LEAD_TICKS = 6.0D;
	static final double MAX_LEAD_BLOCKS = 8.0D;
	private static final double MAX_OBSERVED_SPEED = 6.0D;
	private static final double EPSILON = 1.0e-8D;

	private NamikazeKunaiHomingGeometry()
	{
	}

	static Vector3d observedVelocity(Vector3d previous, Vector3d current,
			long elapsedTicks)
	{
		// Only gaps of one to five ticks are used, and anything else returns zero velocity, so a
		// stale or out-of-order sample adds no lead.
		if (!isFinite(previous) || !isFinite(current) || elapsedTicks <= 0L
				|| elapsedTicks > 5L)
			return Vector3d.field_186680_a;
		Vector3d velocity = current.func_178788_d(previous)
				.func_186678_a(1.0D / (double) elapsedTicks);
		// Samples faster than 6 blocks per tick are discarded, using a squared comparison so no
		// root is needed.
		return isFinite(velocity) && velocity.func_189985_c() <= MAX_OBSERVED_SPEED * MAX_OBSERVED_SPEED
				? velocity : Vector3d.field_186680_a;
	}

	static double trackingSpeed(Vector3d targetVelocity)
	{
		double targetSpeed =
				isFinite(targetVelocity) ? targetVelocity.func_72433_c() : 0.0D;
		// The result is the target's speed plus 1.2, clamped between roughly 2.6 and 3.8. For
		// example, a still target gives 2.6, a target at 2.0 gives 3.2, and a target at 3.0 is
		// capped at 3.8.
		return Math.min(MAX_TRACKING_SPEED,
				Math.max(2.6F, targetSpeed + CLOSING_SPEED));
	}

	static Vector3d trackingMotion(Vector3d origin, Vector3d currentMotion,
			Vector3d targetPosition, Vector3d targetVelocity)
	{
		return trackingMotion(origin, currentMotion, targetPosition,
				targetVelocity, 1.0D);
	}

	static Vector3d trackingMotion(Vector3d origin, Vector3d currentMotion,
			Vector3d targetPosition, Vector3d targetVelocity,
			double speedScale)
	{
		if (!Double.isFinite(speedScale) || speedScale <= 0.0D)
		{
			throw new IllegalArgumentException(
					"Tracking speed scale must be positive and finite.");
		}
		double speed = trackingSpeed(targetVelocity) * speedScale;
		Vector3d aim =
				aimVector(origin, targetPosition, targetVelocity, speed);
		// If origin or target is not finite, aimVector returns zero, and steerDirection then also
		// yields zero.
		Vector3d heading = steerDirection(currentMotion, aim);
		if (!isFinite(origin) || !isFinite(targetPosition))
			return Vector3d.field_186680_a;
		Vector3d offset = targetPosition.func_178788_d(origin);
		double distance = offset.func_72433_c();
		// Slow down near the target so the kunai does not overshoot it
		if (distance > EPSILON && distance < MAX_LEAD_BLOCKS)
		{
			// This is the cosine between the heading and the direction to the target, floored at
			// zero.
			double alignment =
					Math.max(0.0D, heading.func_72430_b(offset.func_186678_a(1.0D / distance)));
			// Within 8 blocks the step is cut so it does not pass the target. At distance 3 with
			// alignment 1 and speed 3.2, the step becomes 3. A perpendicular heading falls to the
			// 0.6 floor, scaled.
			speed = Math.min(speed, Math.max(0.6D * speedScale,
					distance * alignment));
		}
		return heading.func_186678_a(speed);
	}

	static Vector3d aimVector(Vector3d origin, Vector3d targetPosition,
			Vector3d targetVelocity, double speed)
	{
		return aimVector(origin, targetPosition, targetVelocity, speed, 1.0D);
	}

	static Vector3d aimVector(Vector3d origin, Vector3d targetPosition,
			Vector3d targetVelocity, double speed, double leadScale)
	{
		if (!Double.isFinite(leadScale) || leadScale <= 0.0D || leadScale > 1.0D)
		{
			throw new IllegalArgumentException(
					"Tracking lead scale must be finite, positive, and at most one.");
		}
		if (!isFinite(origin) || !isFinite(targetPosition))
			return Vector3d.field_186680_a;
		Vector3d offset = targetPosition.func_178788_d(origin);
		double distance = offset.func_72433_c();
		// When the target is within one step plus 0.7 blocks, or when inputs are unusable, the
		// kunai aims straight at the target's current position.
		if (!isFinite(targetVelocity) || !Double.isFinite(speed)
				|| speed <= 0.0D || !Double.isFinite(distance)
				|| distance <= speed + 0.7D)
			return offset;

		// Solve for the time at which a projectile at this speed meets the moving target
		double quadraticCoefficient =
				targetVelocity.func_189985_c() - speed * speed;
		double linearCoefficient = 2.0D * offset.func_72430_b(targetVelocity);
		double constantTerm = offset.func_189985_c();
		// The straight-line travel time is the fallback when no positive root exists.
		double leadTicks = distance / speed;
		// When the target speed equals the kunai speed, the equation is linear. It has a positive
		// root only when the target is closing in, which is when the linear coefficient is
		// negative.
		if (Math.abs(quadraticCoefficient) < EPSILON)
		{
			if (linearCoefficient < -EPSILON)
				leadTicks = -constantTerm / linearCoefficient;
		}
		else
		{
			double discriminant = linearCoefficient * linearCoefficient
					- 4.0D * quadraticCoefficient * constantTerm;
			if (Double.isFinite(discriminant) && discriminant >= 0.0D)
			{
				double root = Math.sqrt(discriminant);
				double first = (-linearCoefficient - root)
						/ (2.0D * quadraticCoefficient);
				double second = (-linearCoefficient + root)
						/ (2.0D * quadraticCoefficient);
				if (first > 0.0D || second > 0.0D)
				{
					// The earliest positive root is preferred. If one root is negative, the other
					// must be the positive one.
					leadTicks = first > 0.0D && second > 0.0D
							? Math.min(first, second) : Math.max(first, second);
				}
			}
		}

		// Lead time is clamped to between 0 and 6·leadScale ticks. For example, a target moving at
		// 1 block per tick with a 10-tick solution gets a 6-block lead.
		Vector3d lead = targetVelocity.func_186678_a(Math.min(
				MAX_LEAD_TICKS * leadScale, Math.max(0.0D, leadTicks)));
		double leadLength = lead.func_72433_c();
		if (!Double.isFinite(leadLength))
			return offset;
		// The lead displacement is additionally capped at 8·leadScale blocks.
		if (leadLength > MAX_LEAD_BLOCKS * leadScale)
			lead = lead.func_186678_a((MAX_LEAD_BLOCKS * leadScale) / leadLength);
		return offset.func_178787_e(lead);
	}

	static Vector3d steerDirection(Vector3d current, Vector3d aim)
	{
		return steerDirection(current, aim, MAX_TURN_DEGREES);
	}

	static Vector3d steerDirection(Vector3d current, Vector3d aim,
			double maxTurnDegrees)
	{
		if (!Double.isFinite(maxTurnDegrees) || maxTurnDegrees <= 0.0D
				|| maxTurnDegrees > 180.0D)
		{
			throw new IllegalArgumentException(
					"Tracking turn limit must be finite, positive, and at most 180 degrees.");
		}
		if (!isFinite(aim) || aim.func_189985_c() < EPSILON)
			return Vector3d.field_186680_a;
		Vector3d desired = aim.func_72432_b();
		// With no usable current motion, the kunai snaps straight to the desired direction.
		if (!isFinite(current) || current.func_189985_c() < EPSILON)
			return desired;

		Vector3d heading = current.func_72432_b();
		double dot =
				Math.max(-1.0D, Math.min(1.0D, heading.func_72430_b(desired)));
		double angle = Math.acos(dot);
		double turn = Math.toRadians(maxTurnDegrees);
		if (angle <= turn)
			return desired;

		// This is the part of the desired direction perpendicular to the heading, which sets the
		// plane of the turn.
		Vector3d tangent = desired.func_178788_d(heading.func_186678_a(dot));
		// When the desired direction is exactly opposite, the tangent vanishes. A perpendicular is
		// built by a cross product with an axis that is not nearly parallel to the heading.
		if (tangent.func_189985_c() < EPSILON)
		{
			Vector3d axis = Math.abs(heading.field_72448_b) < 0.9D
					? new Vector3d(0.0D, 1.0D, 0.0D)
					: new Vector3d(1.0D, 0.0D, 0.0D);
			tangent = heading.func_72431_c(axis);
		}
		// This rotates the heading by exactly the turn limit toward the desired direction. For
		// example, a 90° change with a 36° limit yields a heading 36° away from the old one.
		return heading.func_186678_a(Math.cos(turn))
				.func_178787_e(tangent.func_72432_b().func_186678_a(Math.sin(turn))).func_72432_b();
	}

	private static boolean isFinite(Vector3d value)
	{
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
	}
}
