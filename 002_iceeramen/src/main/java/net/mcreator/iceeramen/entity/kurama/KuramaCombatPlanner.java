package net.mcreator.iceeramen.entity.kurama;

/**
 * Pure, engine-independent decision helpers for Kurama combat.
 */
public final class KuramaCombatPlanner {

	public static final double NORMAL_SWITCH_RATIO = 1.25;
	public static final double PRESSURE_SWITCH_RATIO = 0.65;
	public static final int PRESSURE_ACTIONS = 2;
	public static final int PRESSURE_TICKS = 160;
	public static final int FORCED_ROTATION_ACTIONS = 3;
	public static final int FORCED_ROTATION_TICKS = 240;
	public static final double TIE_BREAK_JITTER = 0.5;
	public static final double PREVIOUS_ACTION_PENALTY = -35.0;
	public static final double SECOND_PREVIOUS_ACTION_PENALTY = -15.0;

	private KuramaCombatPlanner() {}

	/** Everything externally observable that determines whether an action can begin. */
	public static final class ActionContext {
		public final double surfaceDistance;
		public final double facingErrorDegrees;
		public final int facingTicks;
		public final int setupTicks;
		public final boolean lineOfSight;
		public final boolean routeClear;
		public final double targetElevation;
		public final int clusterInsideBossRadius;
		public final int blockedTicks;
		public final boolean sustainedMeleePressure;
		public final boolean executionEligible;

		public ActionContext(double surfaceDistance, double facingErrorDegrees, int facingTicks,
				int setupTicks, boolean lineOfSight, boolean routeClear, double targetElevation,
				int clusterInsideBossRadius, int blockedTicks, boolean sustainedMeleePressure,
				boolean executionEligible) {
			this.surfaceDistance = surfaceDistance;
			this.facingErrorDegrees = facingErrorDegrees;
			// Negative tick and count inputs are clamped to 0. Distance and elevation are left as
			// given.
			this.facingTicks = Math.max(0, facingTicks);
			this.setupTicks = Math.max(0, setupTicks);
			this.lineOfSight = lineOfSight;
			this.routeClear = routeClear;
			this.targetElevation = targetElevation;
			this.clusterInsideBossRadius = Math.max(0, clusterInsideBossRadius);
			this.blockedTicks = Math.max(0, blockedTicks);
			this.sustainedMeleePressure = sustainedMeleePressure;
			this.executionEligible = executionEligible;
		}
	}

	/**
	 * Facing is ready once the error stays within 10 degrees for at least 3 consecutive ticks.
	 */
	public static boolean isFacingReady(double errorDegrees, int consecutiveTicks) {
		// Because the error is normalized first, 350 degrees counts as -10 and passes.
		return Double.isFinite(errorDegrees)
				&& Math.abs(normalizeDegrees(errorDegrees)) <= 10.0
				&& consecutiveTicks >= 3;
	}

	/** Approach setup is a supporting phase, not permission to wander indefinitely. */
	public static boolean shouldAbandonSetup(int setupTicks) {
		return setupTicks >= 15;
	}

	public static boolean isActionFeasible(KuramaBossAction action, ActionContext context) {
		if (action == null || context == null || !Double.isFinite(context.surfaceDistance)
				|| context.surfaceDistance < 0.0 || !isFacingReady(context.facingErrorDegrees, context.facingTicks)) {
			return false;
		}
		// Firing always uses the strict ranges, so setupTicks is forced to 0 here. Without this,
		// an action could start from the widened setup boundary, e.g. CLAW_SWEEP at 6.25 instead
		// of 5.5.
		ActionContext strictContext = context.setupTicks == 0 ? context : new ActionContext(
				context.surfaceDistance, context.facingErrorDegrees, context.facingTicks, 0,
				context.lineOfSight, context.routeClear, context.targetElevation, context.clusterInsideBossRadius,
				context.blockedTicks, context.sustainedMeleePressure, context.executionEligible);
		return isActionSetupFeasible(action, strictContext);
	}

	/**
	 * Setup phases use slightly expanded range ownership to prevent one-block movement jitter
	 * from oscillating between adjacent actions, but never fire from the far boundary.
	 */
	public static boolean isActionSetupFeasible(KuramaBossAction action, ActionContext context) {
		if (action == null || context == null || !Double.isFinite(context.surfaceDistance) || context.surfaceDistance < 0.0) {
			return false;
		}
		double d = context.surfaceDistance;
		// This is the setup margin: it raises maximums and lowers minimums by 0.75. It only
		// applies while setupTicks > 0, which keeps movement jitter near a boundary from flipping
		// the chosen action.
		double h = context.setupTicks > 0 ? 0.75 : 0.0;
		return switch (action) {
			case RENDING_BITE -> context.routeClear && d <= 3.0 + h;
			case CLAW_SWEEP -> context.routeClear && d <= 5.5 + h;
			case POUNCE -> {
				// POUNCE gets a wider setup margin on its far end, so 18.0 becomes 19.5 while in
				// setup.
				double pounceMax = 18.0 + (context.setupTicks > 0 ? 1.5 : 0.0);
				yield context.routeClear && inRange(d, 5.25 - h, pounceMax);
			}
			case CYCLONE_CHARGE -> context.routeClear && inRange(d, 5.0 - h, 14.0 + h);
			case TAILED_BEAST_BOMB -> context.lineOfSight && inRange(d, 14.0, 60.0);
			case SKYFALL_CRUSH -> context.routeClear && (
					context.targetElevation > 5.0
							|| context.blockedTicks >= 30
							|| inRange(d, 18.0, 36.0));
			// ROAR is the only range check here that needs neither line of sight nor a clear
			// route.
			case ROAR -> (context.clusterInsideBossRadius >= 2 || context.sustainedMeleePressure) && d <= 13.0;
			case NINEFOLD_TAILFALL -> context.lineOfSight && (context.clusterInsideBossRadius >= 2 || inRange(d, 8.0, 28.0));
			case PREDATORS_JUDGMENT -> context.executionEligible && context.routeClear && d <= 3.0;
			default -> false;
		};
	}

	/**
	 * Higher is better. Non-finite means ineligible and can never be selected.
	 */
	public static double actionBaseScore(KuramaBossAction action, ActionContext context) {
		if (!isActionFeasible(action, context)) {
			return Double.NEGATIVE_INFINITY;
		}
		double d = context.surfaceDistance;
		return switch (action) {
			case RENDING_BITE -> 124.0 - d * 0.5;
			case CLAW_SWEEP -> 170.0 - d * 0.8;
			case POUNCE -> {
				double score = 180.0 - Math.abs(d - 12.0) * 0.8;
				// The strict POUNCE floor is 5.25, so only distances from 5.25 to 5.5 take this
				// cut. For example, d = 5.4 gives 174.72 - 55 = 119.72.
				if (d <= 5.5) {
					score -= 55.0; // do not choose a charge from point-blank range
				}
				yield score;
			}
			case CYCLONE_CHARGE -> 116.0 - Math.abs(d - 9.0) * 1.2;
			// There is no bonus below 18. The +12 cap is reached at about d = 52.3.
			case TAILED_BEAST_BOMB -> 136.0 + Math.min(12.0, Math.max(0.0, d - 18.0) * 0.35);
			case SKYFALL_CRUSH -> {
				// Blocking outranks elevation when both hold.
				if (context.blockedTicks >= 30) yield 230.0;
				if (context.targetElevation > 5.0) yield 210.0;
				yield 106.0;
			}
			case ROAR -> 110.0 + context.clusterInsideBossRadius * 6.0;
			case NINEFOLD_TAILFALL -> 112.0 + context.clusterInsideBossRadius * 7.0;
			// 1000 outranks every other base score, whose maximum is 230, plus penalties and
			// jitter.
			case PREDATORS_JUDGMENT -> 1000.0;
			default -> Double.NEGATIVE_INFINITY;
		};
	}

	/**
	 * Target changes require a measurable advantage. Pressure can legitimately weaken that
	 * threshold, and repeated execution of the same opportunity forces a rotation.
	 */
	public static boolean shouldSwitchTarget(double currentScore, double candidateScore,
			int actionsOnCurrent, int ticksOnCurrent, boolean alternativeReachable) {
		if (!alternativeReachable || !Double.isFinite(candidateScore) || candidateScore <= 0.0) {
			return false;
		}
		// A non-finite current score, such as NEGATIVE_INFINITY from an ineligible action, yields
		// to any valid candidate.
		if (!Double.isFinite(currentScore) || currentScore <= 0.0) {
			return true;
		}
		// Forced rotation is checked before pressure, so any reachable positive candidate wins
		// here, even one scoring lower than the current target.
		if (actionsOnCurrent >= FORCED_ROTATION_ACTIONS || ticksOnCurrent >= FORCED_ROTATION_TICKS) {
			return true;
		}
		if (actionsOnCurrent >= PRESSURE_ACTIONS || ticksOnCurrent >= PRESSURE_TICKS) {
			// Under pressure, a candidate needs only 65% of the current score, inclusive. With
			// current 100, a candidate of 65 switches.
			return candidateScore >= currentScore * PRESSURE_SWITCH_RATIO;
		}
		// The normal rule is strict: with current 100, a candidate must exceed 125.
		return candidateScore > currentScore * NORMAL_SWITCH_RATIO;
	}

	/** Recalculate a route whenever it expires or the target moves meaningfully. */
	public static boolean shouldRepath(int ticksSincePathRequest, double targetMovementSquared) {
		// 9.0 is a squared distance, which equals 3 blocks of movement. A non-finite movement
		// value falls back to the 20-tick timer alone.
		return ticksSincePathRequest >= 20
				|| Double.isFinite(targetMovementSquared) && targetMovementSquared >= 9.0;
	}

	/** Horizontal gap by shortest axis separations between the two hitboxes (0 when overlapping). */
	public static double horizontalSurfaceDistance(double firstMinX, double firstMaxX, double firstMinZ, double firstMaxZ,
			double secondMinX, double secondMaxX, double secondMinZ, double secondMaxZ) {
		double dx = intervalGap(firstMinX, firstMaxX, secondMinX, secondMaxX);
		double dz = intervalGap(firstMinZ, firstMaxZ, secondMinZ, secondMaxZ);
		// Each axis gap is 0 when the intervals overlap. For example, gaps dx = 3 and dz = 4 give
		// 5.
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Heading offsets in widening order; the parity of the mixed seed chooses either
	 * left-first or right-first ordering deterministically.
	 */
	public static double[] deterministicHeadingOffsets(long seed) {
		// Only the low bit of the mixed seed matters, so the same seed always yields the same
		// ordering.
		boolean leftFirst = (mix(seed) & 1L) == 0L;
		return leftFirst
				? new double[]{0.0, -20.0, 20.0, -40.0, 40.0, -60.0, 60.0}
				: new double[]{0.0, 20.0, -20.0, 40.0, -40.0, 60.0, -60.0};
	}

	/** Per-decision jitter is a small pure function of seed, action and decision tick. */
	public static double tieBreakJitter(long seed, int actionId, long decisionTick) {
		return KuramaBossEncounterRules.deterministicJitter(seed, actionId, decisionTick, TIE_BREAK_JITTER);
	}

	/**
	 * Softly discourage immediate repetition of the two most recent actions.
	 */
	public static double recentActionPenalty(KuramaBossAction action, int previousId, int secondPreviousId) {
		if (action == null) {
			return 0.0;
		}
		// The penalties do not stack. If both ids match, only the larger penalty applies.
		if (action.getId() == previousId) {
			return PREVIOUS_ACTION_PENALTY;
		}
		return action.getId() == secondPreviousId ? SECOND_PREVIOUS_ACTION_PENALTY : 0.0;
	}

	/** A visible player within 32 blocks can be acquired without a navigation path. */
	public static boolean canAcquireWithoutNavigation(boolean playerTarget, boolean lineOfSight, double surfaceDistance) {
		return playerTarget && lineOfSight && Double.isFinite(surfaceDistance)
				&& surfaceDistance >= 0.0 && surfaceDistance <= 32.0;
	}

	/** Penalize a candidate that has no pressure route. */
	public static double routeScorePenalty(boolean hasPressureRoute) {
		return hasPressureRoute ? 0.0 : -30.0;
	}

	/** Count consecutive active pursuit observations where horizontal surface closure stayed below threshold. */
	public static int nextPursuitStallTicks(double previousSurfaceDistance, double currentSurfaceDistance, int currentTicks, boolean activelyPursuing) {
		if (!activelyPursuing || !Double.isFinite(previousSurfaceDistance)
				|| !Double.isFinite(currentSurfaceDistance) || currentSurfaceDistance < 0.0) {
			return 0;
		}
		double closure = previousSurfaceDistance - currentSurfaceDistance;
		// Closing distance by less than 0.05, or moving away, counts as a stall tick. The count is
		// capped at 30.
		if (closure >= 0.05) {
			return 0;
		}
		return Math.min(30, Math.max(0, currentTicks) + 1);
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static boolean inRange(double d, double min, double max) {
		return d >= min && d <= max;
	}

	private static double intervalGap(double aMin, double aMax, double bMin, double bMax) {
		if (aMax < bMin) return bMin - aMax;
		if (bMax < aMin) return aMin - bMax;
		return 0.0;
	}

	private static double normalizeDegrees(double degrees) {
		// Java % keeps the sign of the dividend, so both branches are needed to land in [-180,
		// 180). For example, 350 becomes -10 and -190 becomes 170.
		double normalized = degrees % 360.0;
		if (normalized >= 180.0) {
			normalized -= 360.0;
		} else if (normalized < -180.0) {
			normalized += 360.0;
		}
		return normalized;
	}

	private static long mix(long value) {
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

}
