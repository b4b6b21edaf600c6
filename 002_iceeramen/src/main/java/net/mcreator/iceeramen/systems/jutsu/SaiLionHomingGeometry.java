/*
 * Guidance math for the ink lions: each method takes plain vectors and returns a new vector or
 * speed, with no shared state. Non-finite inputs fall back to a zero vector, a default or the raw
 * offset rather than propagating NaN. trackingMotion is the main entry point. It derives a speed
 * from the target's velocity plus a closing margin, leads the aim through aimVector, adds a lane
 * bias weighted by distance, turns the heading with steer, then caps speed near the target. The
 * formation helpers build the side-by-side lane offsets that become that bias and the emergence
 * animation.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Guidance math for Sai's ink lions. */
final class SaiLionHomingGeometry {
	/**
	 * trackingSpeed clamps every result into [BASE_SPEED, MAX_SPEED], and CLOSING_SPEED is the
	 * smallest closing margin it accepts.
	 */
	static final double BASE_SPEED = 0.85D, CLOSING_SPEED = 0.18D, MAX_SPEED = 6.50D;
	/** Largest target speed, in blocks per tick, that is still trusted or used. */
	static final double MAX_OBSERVED_SPEED = 8.00D;
	/** Largest heading change allowed per steering step. */
	static final double MAX_TURN_DEGREES = 36.0D;
	/** Caps on how far ahead the target's motion is predicted. */
	static final double MAX_LEAD_TICKS = 6.0D, MAX_LEAD_BLOCKS = 8.0D;
	/**
	 * Lanes sit LANE_SPACING apart; the lane bias has zero weight at or inside
	 * LANE_CONVERGE_DISTANCE and full weight at or beyond LANE_FULL_DISTANCE.
	 */
	static final double LANE_SPACING = 2.20D, LANE_CONVERGE_DISTANCE = 6.00D, LANE_FULL_DISTANCE = 18.00D;
	/**
	 * Squared lengths and distances below this count as zero, which avoids normalising or dividing
	 * by a vanishing vector.
	 */
	private static final double EPSILON = 1.0E-8D;

	private SaiLionHomingGeometry() {
	}

	static boolean finite(Vector3d vector) {
		return vector != null && Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b)
				&& Double.isFinite(vector.field_72449_c);
	}

	/**
	 * Gaps of more than 5 ticks give zero, as does any implied speed above MAX_OBSERVED_SPEED.
	 * Example: from (0,0,0) to (3,0,4) over 2 ticks gives (1.5,0,2), speed 2.5.
	 */
	static Vector3d observedVelocity(Vector3d previous, Vector3d current, long elapsedTicks) {
		if (!finite(previous) || !finite(current) || elapsedTicks <= 0L || elapsedTicks > 5L)
			return Vector3d.field_186680_a;
		Vector3d velocity = current.func_178788_d(previous).func_186678_a(1.0D / elapsedTicks);
		return finite(velocity) && velocity.func_189985_c() <= MAX_OBSERVED_SPEED * MAX_OBSERVED_SPEED
				? velocity : Vector3d.field_186680_a;
	}

	static double trackingSpeed(Vector3d targetVelocity) {
		return trackingSpeed(targetVelocity, CLOSING_SPEED);
	}

	/** Closing margin grows with the launch gap, clamped between CLOSING_SPEED and 0.8. */
	static double closingMarginForLaunchGap(double manhattanLaunchGap) {
		if (!Double.isFinite(manhattanLaunchGap))
			return CLOSING_SPEED;
		double gap = Math.max(0.0D, manhattanLaunchGap);
		// Example: a gap of 100 gives 104/200 = 0.52. Gaps up to 32 stay at 0.18, and gaps of 156
		// or more reach the 0.8 ceiling.
		return Math.min(0.80D, Math.max(CLOSING_SPEED, (gap + 4.0D) / 200.0D));
	}

	/**
	 * Tracking speed is the target's speed plus a clamped closing margin, kept between BASE_SPEED and
	 * MAX_SPEED.
	 */
	static double trackingSpeed(Vector3d targetVelocity, double closingMargin) {
		// The margin is clamped here as well, so callers passing any value get a margin in [0.18,
		// 0.8].
		double safeMargin = Double.isFinite(closingMargin)
				? Math.max(CLOSING_SPEED, Math.min(0.80D, closingMargin)) : CLOSING_SPEED;
		// Example: a target speed of 2.0 with margin 0.52 gives 2.52. A still target with margin
		// 0.18 gives 0.18, which is raised to BASE_SPEED 0.85.
		return Math.min(MAX_SPEED,
				Math.max(BASE_SPEED, (finite(targetVelocity) ? targetVelocity.func_72433_c() : 0.0D) + safeMargin));
	}

	static Vector3d trackingMotion(Vector3d lionPosition, Vector3d currentVelocity, Vector3d targetPosition,
			Vector3d targetVelocity) {
		return trackingMotion(lionPosition, currentVelocity, targetPosition, targetVelocity, CLOSING_SPEED);
	}

	static Vector3d trackingMotion(Vector3d lionPosition, Vector3d currentVelocity, Vector3d targetPosition,
			Vector3d targetVelocity, double closingMargin) {
		return trackingMotion(lionPosition, currentVelocity, targetPosition, targetVelocity, closingMargin,
				Vector3d.field_186680_a);
	}

	/** The lane bias fades out as the lion closes on its target; near the target speed drops with alignment. */
	static Vector3d trackingMotion(Vector3d lionPosition, Vector3d currentVelocity, Vector3d targetPosition,
			Vector3d targetVelocity, double closingMargin, Vector3d lateralBias) {
		if (!finite(lionPosition) || !finite(targetPosition))
			return Vector3d.field_186680_a;
		double speed = trackingSpeed(targetVelocity, closingMargin);
		Vector3d targetVector = targetPosition.func_178788_d(lionPosition);
		double distance = targetVector.func_72433_c();
		// The aim uses the unreduced tracking speed; the close-range cap below only shrinks the
		// final step.
		Vector3d aim = aimVector(lionPosition, targetPosition, targetVelocity, speed);
		// The bias is added after leading, so it shifts the aim point sideways by up to the full
		// lane offset when far away.
		if (finite(lateralBias))
			aim = aim.func_178787_e(lateralBias.func_186678_a(laneWeight(distance)));
		Vector3d desired = steer(currentVelocity, aim);
		// Within MAX_LEAD_BLOCKS, speed is limited to the distance times how directly the new
		// heading points at the target, but never below 0.6. Example: at 2 blocks with a head-on
		// heading, speed is at most 2. Heading away gives approach 0, so speed becomes 0.6.
		if (distance > EPSILON && distance < MAX_LEAD_BLOCKS) {
			double approach = Math.max(0.0D, desired.func_72430_b(targetVector.func_186678_a(1.0D / distance)));
			speed = Math.min(speed, Math.max(0.60D, distance * approach));
		}
		return desired.func_186678_a(speed);
	}

	static Vector3d formationRight(Vector3d forward) {
		// The right vector is forward crossed with world up. A vertical, zero or non-finite
		// forward vector falls back to +X.
		Vector3d right = finite(forward) ? forward.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D))
				: Vector3d.field_186680_a;
		return right.func_189985_c() < EPSILON ? new Vector3d(1.0D, 0.0D, 0.0D) : right.func_72432_b();
	}

	/** Spreads the four lions side by side, alternating their heights. */
	static Vector3d laneOffset(Vector3d right, int lionIndex) {
		if (!finite(right) || right.func_189985_c() < EPSILON || lionIndex < 0 || lionIndex > 3)
			return Vector3d.field_186680_a;
		// Indices 0 to 3 get multipliers -1.5, -0.5, 0.5 and 1.5, i.e. -3.3, -1.1, 1.1 and 3.3
		// blocks sideways. Even indices are raised 0.18 and odd ones 0.42.
		return right.func_72432_b().func_186678_a((lionIndex - 1.5D) * LANE_SPACING)
				.func_72441_c(0.0D, lionIndex % 2 == 0 ? 0.18D : 0.42D, 0.0D);
	}

	/** Visual-only offset: moves forward with progress while the lane spread eases in. */
	static Vector3d emergenceOffset(Vector3d forward, int lionIndex, double eased) {
		double value = Double.isFinite(eased) ? Math.max(0.0D, Math.min(1.0D, eased)) : 0.0D;
		Vector3d front = finite(forward) && forward.func_189985_c() >= EPSILON
				? forward.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
		// This ease-out makes the spread lead the forward motion: at eased 0.5 the lanes are 75%
		// spread while the forward push is 0.6 of its 1.2.
		double lane = value * (2.0D - value);
		return front.func_186678_a(1.20D * value)
				.func_178787_e(laneOffset(formationRight(front), lionIndex).func_186678_a(lane));
	}

	private static double laneWeight(double distance) {
		// Smoothstep over 6 to 18 blocks: distance 12 gives fraction 0.5 and weight 0.5, with zero
		// slope at both ends.
		double fraction = Math.max(0.0D, Math.min(1.0D,
				(distance - LANE_CONVERGE_DISTANCE) / (LANE_FULL_DISTANCE - LANE_CONVERGE_DISTANCE)));
		return fraction * fraction * (3.0D - 2.0D * fraction);
	}

	static Vector3d aimVector(Vector3d lionPosition, Vector3d targetPosition, Vector3d targetVelocity,
			double projectileSpeed) {
		if (!finite(lionPosition) || !finite(targetPosition))
			return Vector3d.field_186680_a;
		Vector3d toTarget = targetPosition.func_178788_d(lionPosition);
		double distance = toTarget.func_72433_c();
		// With no usable velocity or speed, or when the target is within one step plus 0.55
		// blocks, the raw offset is aimed at directly.
		if (!finite(targetVelocity) || !Double.isFinite(projectileSpeed) || projectileSpeed <= 0.0D
				|| distance <= projectileSpeed + 0.55D)
			return toTarget;

		// Solve |toTarget + velocity * t| = speed * t for the intercept time t.
		double speedSquared = targetVelocity.func_189985_c();
		// Expanding the intercept condition gives a t² + b t + c = 0, with a = |v|² - s², b = 2
		// d·v and c = |d|². The straight-line travel time is the fallback lead.
		double a = speedSquared - projectileSpeed * projectileSpeed;
		double b = 2.0D * toTarget.func_72430_b(targetVelocity);
		double c = toTarget.func_189985_c();
		double lead = distance / projectileSpeed;
		// Equal speeds make the equation linear. It has a positive root only when b is negative,
		// meaning the target moves toward the lion.
		if (Math.abs(a) < EPSILON) {
			if (b < -EPSILON)
				lead = -c / b;
		} else {
			double disc = b * b - 4.0D * a * c;
			if (Double.isFinite(disc) && disc >= 0.0D) {
				double root = Math.sqrt(disc);
				double first = (-b - root) / (2.0D * a);
				double second = (-b + root) / (2.0D * a);
				// The earliest positive intercept is used. If only one root is positive it is
				// taken; if neither is, the fallback lead stays.
				if (first > 0.0D || second > 0.0D)
					lead = first > 0.0D && second > 0.0D ? Math.min(first, second) : Math.max(first, second);
			}
		}
		// The lead is clamped to [0, 6] ticks and the displacement to 8 blocks, so a fast or noisy
		// target velocity cannot throw the aim far off.
		Vector3d predicted = targetVelocity.func_186678_a(Math.min(MAX_LEAD_TICKS, Math.max(0.0D, lead)));
		if (predicted.func_189985_c() > MAX_LEAD_BLOCKS * MAX_LEAD_BLOCKS)
			predicted = predicted.func_72432_b().func_186678_a(MAX_LEAD_BLOCKS);
		return toTarget.func_178787_e(predicted);
	}

	/** Turns the current heading toward the desired one by at most MAX_TURN_DEGREES. */
	static Vector3d steer(Vector3d currentVelocity, Vector3d desiredVector) {
		if (!finite(desiredVector) || desiredVector.func_189985_c() < EPSILON)
			return Vector3d.field_186680_a;
		Vector3d desired = desiredVector.func_72432_b();
		if (!finite(currentVelocity) || currentVelocity.func_189985_c() < EPSILON)
			return desired;
		Vector3d current = currentVelocity.func_72432_b();
		// The dot product is clamped because rounding can push it slightly outside [-1, 1], where
		// acos returns NaN.
		double dot = Math.max(-1.0D, Math.min(1.0D, current.func_72430_b(desired)));
		double maxTurn = Math.toRadians(MAX_TURN_DEGREES);
		if (Math.acos(dot) <= maxTurn)
			return desired;

		// The tangent is the part of desired perpendicular to current, giving the turn direction
		// within their shared plane.
		Vector3d tangent = desired.func_178788_d(current.func_186678_a(dot));
		if (tangent.func_189985_c() < EPSILON) {
			// A zero tangent means desired points straight back. Any perpendicular then works, and
			// X is used when current is nearly vertical so the cross product stays non-zero.
			Vector3d reference = Math.abs(current.field_72448_b) < 0.9D ? new Vector3d(0.0D, 1.0D, 0.0D)
					: new Vector3d(1.0D, 0.0D, 0.0D);
			tangent = current.func_72431_c(reference);
		}
		// Rotates current by exactly MAX_TURN_DEGREES toward the tangent, returning a unit vector.
		return current.func_186678_a(Math.cos(maxTurn))
				.func_178787_e(tangent.func_72432_b().func_186678_a(Math.sin(maxTurn)))
				.func_72432_b();
	}

	/** Spreads a position correction over the remaining ticks, capping the resulting speed. */
	static Vector3d reconciliationStep(Vector3d currentVelocity, Vector3d correction, int remainingTicks) {
		if (!finite(currentVelocity) || !finite(correction))
			return Vector3d.field_186680_a;
		// Example: a correction of (3,0,0) over 3 ticks adds (1,0,0) this tick. With zero or
		// negative ticks the velocity passes through unchanged, and the result is capped at
		// MAX_OBSERVED_SPEED.
		Vector3d result = currentVelocity.func_178787_e(remainingTicks > 0
				? correction.func_186678_a(1.0D / remainingTicks) : Vector3d.field_186680_a);
		return result.func_189985_c() > MAX_OBSERVED_SPEED * MAX_OBSERVED_SPEED
				? result.func_72432_b().func_186678_a(MAX_OBSERVED_SPEED) : result;
	}
}
