/*
 * Decides how a stunned target is drawn toward an anchor each tick, and where that anchor and each
 * step may go. advanceUnderFullStun returns a PullStep whose result tells the caller to abort,
 * hold or move, with speed growing with distance and capped per tick. selectSafeStagedStep checks
 * a proposed step against the same per-tick caps and falls back to axis-split moves that still
 * approach the anchor. selectNearestSafeAnchor picks an anchor along a horizontal direction. Both
 * selectors leave world checks to a caller-supplied predicate and return null when nothing passes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/** Pure geometry rules for the Wood Arm pull. */
final class WoodArmPullGeometry {

	/**
	 * Distances in blocks: within ARRIVAL_DISTANCE a target keeps moving past the tick limit, and
	 * within SETTLED_DISTANCE it is held in place.
	 */
	static final double ARRIVAL_DISTANCE = 0.50;
	static final double SETTLED_DISTANCE = 0.035;
	/**
	 * The step per tick is BASE_STEP plus DISTANCE_STEP_SCALE times the distance, capped at
	 * MAX_STEP overall and at MAX_VERTICAL_STEP on the Y axis.
	 */
	static final double BASE_STEP = 0.22;
	static final double DISTANCE_STEP_SCALE = 0.33;
	static final double MAX_STEP = 1.05;
	static final double MAX_VERTICAL_STEP = 0.62;

	private WoodArmPullGeometry() {
	}

	/** Damage counts as accepted if either signal reports it. */
	static boolean wasDamageAccepted(boolean outerAttackReported, boolean observedDamageLoss) {
		return outerAttackReported || observedDamageLoss;
	}

	static PullStep advanceUnderFullStun(Vector3d current, Vector3d anchor, boolean exactFullStunActive,
			int elapsedTicks, int maximumTicks) {
		requireFinite(current, "Wood Arm pull position");
		requireFinite(anchor, "Wood Arm pull anchor");
		if (elapsedTicks < 0 || maximumTicks <= 0)
			throw new IllegalArgumentException("Wood Arm pull ticks must be nonnegative with a positive limit.");
		// Losing the stun ends the pull at the current position rather than holding it.
		if (!exactFullStunActive)
			return PullStep.abort(current);

		Vector3d delta = anchor.func_178788_d(current);
		double distance = Math.sqrt(delta.func_189985_c());
		if (distance <= SETTLED_DISTANCE)
			return PullStep.hold(current);
		// Once the tick limit is reached, only targets within arrival distance keep moving.
		if (elapsedTicks >= maximumTicks && distance > ARRIVAL_DISTANCE)
			return PullStep.hold(current);

		// At 2 blocks the speed is 0.22 + 0.66 = 0.88; at 3 blocks it is 1.21, capped to 1.05; at
		// 0.1 block it is 0.253, cut to 0.1 so the step lands exactly on the anchor.
		double speed = Math.min(distance, Math.min(MAX_STEP, BASE_STEP + distance * DISTANCE_STEP_SCALE));
		// Scaling delta by speed/distance gives a vector of length speed; distance is above
		// SETTLED_DISTANCE here, so it is nonzero.
		Vector3d movement = delta.func_186678_a(speed / distance);
		// Clamping Y alone can shorten the step and change its direction, which is why the result
		// is checked against the anchor below.
		movement = new Vector3d(movement.field_72450_a,
				MathHelper.func_151237_a(movement.field_72448_b, -MAX_VERTICAL_STEP, MAX_VERTICAL_STEP), movement.field_72449_c);
		Vector3d next = current.func_178787_e(movement);
		// Never move the target farther from the anchor.
		if (next.func_72436_e(anchor) > current.func_72436_e(anchor))
			return PullStep.hold(current);
		return PullStep.pull(next);
	}

	/**
	 * Returns the first safe candidate step that moves closer to the anchor, or {@code null} if the movement exceeds
	 * one tick's limits or no candidate is safe.
	 */
	@Nullable
	static Vector3d selectSafeStagedStep(Vector3d current, Vector3d desiredNext, Vector3d anchor,
			Predicate<Vector3d> pathIsSafe) {
		requireFinite(current, "Wood Arm staged pull position");
		requireFinite(desiredNext, "Wood Arm staged pull destination");
		requireFinite(anchor, "Wood Arm staged pull anchor");
		if (pathIsSafe == null)
			throw new IllegalArgumentException("Wood Arm staged pull safety predicate is required.");
		Vector3d movement = desiredNext.func_178788_d(current);
		double movementLength = Math.sqrt(movement.func_189985_c());
		// Uses the same caps as advanceUnderFullStun with a 1e-9 tolerance, so steps computed
		// there are not rejected through rounding.
		if (movementLength > MAX_STEP + 1.0E-9
				|| Math.abs(movement.field_72448_b) > MAX_VERTICAL_STEP + 1.0E-9)
			return null;

		// The fallbacks split the movement into horizontal only, vertical only, and then each
		// horizontal axis, taking the axis with the larger movement first.
		Vector3d horizontal = current.func_72441_c(movement.field_72450_a, 0.0, movement.field_72449_c);
		Vector3d vertical = current.func_72441_c(0.0, movement.field_72448_b, 0.0);
		Vector3d xOnly = current.func_72441_c(movement.field_72450_a, 0.0, 0.0);
		Vector3d zOnly = current.func_72441_c(0.0, 0.0, movement.field_72449_c);
		boolean xFirst = Math.abs(movement.field_72450_a) >= Math.abs(movement.field_72449_c);
		Vector3d firstAxis = xFirst ? xOnly : zOnly;
		Vector3d secondAxis = xFirst ? zOnly : xOnly;

		// When moving down, try the horizontal part before the vertical one; otherwise the vertical part first.
		Vector3d[] candidates = movement.field_72448_b < -1.0E-9
				? new Vector3d[] {desiredNext, horizontal, vertical, firstAxis, secondAxis}
				: new Vector3d[] {desiredNext, vertical, horizontal, firstAxis, secondAxis};
		double currentDistanceSquared = current.func_72436_e(anchor);
		for (Vector3d candidate : candidates) {
			// A candidate is skipped if it does not move, such as the vertical one for a level
			// step, or if it fails to get strictly closer to the anchor; the predicate is tested
			// only on the rest, in order.
			if (candidate.func_72436_e(current) <= 1.0E-12
					|| candidate.func_72436_e(anchor) >= currentDistanceSquared - 1.0E-12)
				continue;
			if (pathIsSafe.test(candidate))
				return candidate;
		}
		return null;
	}

	/** Returns the accepted candidate closest to the first candidate distance, or {@code null} if none is accepted. */
	@Nullable
	static Vector3d selectNearestSafeAnchor(Vector3d origin, Vector3d horizontalDirection,
			double[] candidateDistances, Predicate<Vector3d> accepted) {
		requireFinite(origin, "Wood Arm pull origin");
		requireFinite(horizontalDirection, "Wood Arm pull direction");
		if (candidateDistances == null || candidateDistances.length == 0 || accepted == null)
			throw new IllegalArgumentException("Wood Arm pull anchor candidates are required.");
		// Only the horizontal part of the direction counts, so every candidate keeps origin's Y.
		Vector3d horizontal = new Vector3d(horizontalDirection.field_72450_a, 0.0, horizontalDirection.field_72449_c);
		double horizontalLength = Math.sqrt(horizontal.func_189985_c());
		if (horizontalLength < 1.0E-9)
			throw new IllegalArgumentException("Wood Arm pull anchor direction must be horizontal and nonzero.");
		horizontal = horizontal.func_186678_a(1.0 / horizontalLength);
		for (double distance : candidateDistances)
			if (!Double.isFinite(distance) || distance <= 0.0)
				throw new IllegalArgumentException("Wood Arm pull anchor distances must be positive and finite.");

		// The first distance is the preferred one, and candidates are ranked by how far they land
		// from it.
		Vector3d preferred = origin.func_178787_e(horizontal.func_186678_a(candidateDistances[0]));
		Vector3d best = null;
		double bestDistanceSquared = Double.POSITIVE_INFINITY;
		for (double distance : candidateDistances) {
			Vector3d candidate = origin.func_178787_e(horizontal.func_186678_a(distance));
			if (!accepted.test(candidate))
				continue;
			double preferredDistanceSquared = candidate.func_72436_e(preferred);
			// Ties keep the earlier candidate: with distances {4, 3, 5} and 4 rejected, 3 and 5
			// are both 1 away, and 3 wins.
			if (preferredDistanceSquared < bestDistanceSquared - 1.0E-12) {
				best = candidate;
				bestDistanceSquared = preferredDistanceSquared;
			}
		}
		return best;
	}

	private static void requireFinite(Vector3d value, String field) {
		// Null is rejected here along with NaN and infinite components.
		if (value == null || !Double.isFinite(value.field_72450_a) || !Double.isFinite(value.field_72448_b)
				|| !Double.isFinite(value.field_72449_c))
			throw new IllegalArgumentException(field + " must be finite.");
	}

	static final class PullStep {
		/**
		 * ABORT means the stun was lost, PULL means move to nextPosition, and HOLD means stay put
		 * because the target is settled, timed out, or the step would not approach the anchor.
		 */
		enum Result {
			ABORT,
			PULL,
			HOLD
		}

		private final Result result;
		/**
		 * For ABORT and HOLD this is the unchanged current position; for PULL it is the new one.
		 */
		private final Vector3d nextPosition;

		private PullStep(Result result, Vector3d nextPosition) {
			this.result = result;
			this.nextPosition = nextPosition;
		}

		private static PullStep abort(Vector3d position) {
			return new PullStep(Result.ABORT, position);
		}

		private static PullStep pull(Vector3d position) {
			return new PullStep(Result.PULL, position);
		}

		private static PullStep hold(Vector3d position) {
			return new PullStep(Result.HOLD, position);
		}

		Result getResult() {
			return result;
		}

		Vector3d getNextPosition() {
			return nextPosition;
		}
	}
}
