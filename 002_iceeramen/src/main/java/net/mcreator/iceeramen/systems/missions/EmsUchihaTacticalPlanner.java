/*
 * Chooses a movement state for a boss fight and supplies the ballistic math for its hops and
 * leaps, using only plain Java. Callers fill a Context through its Builder with phase, target
 * distance, route and cooldown flags, and the current state and its age. They then pass it to
 * decide, which walks a fixed priority chain and returns a Decision naming both the state and the
 * rule that picked it. Preferred spacing comes from per-phase tables or, once an attack intent is
 * set, from preferredRangeForIntent. deriveTrajectory inverts a per-tick drag-and-gravity model to
 * find launch velocities, and TrajectoryKinematics replays the same model to sample positions
 * along the flight.
 */
package net.mcreator.iceeramen.systems.missions;

/**
 * Pure movement/trajectory mathematics and hierarchical state selection for
 * the EMS Uchiha fight. This class uses no Minecraft or Forge types.
 */
public final class EmsUchihaTacticalPlanner {
	private EmsUchihaTacticalPlanner() {
	}

	public static final double LEGACY_MOVEMENT_SPEED = 0.39D;
	public static final double MOVEMENT_SPEED_MULTIPLIER = 1.5D;
	/**
	 * Works out to 0.39 * 1.5 = 0.585.
	 */
	public static final double MOVEMENT_SPEED = LEGACY_MOVEMENT_SPEED * MOVEMENT_SPEED_MULTIPLIER;
	/**
	 * Horizontal and vertical drag factors applied to velocity once per tick by the trajectory
	 * model below.
	 */
	public static final double AIR_HORIZONTAL_DRAG = 0.91D;
	public static final double AIR_VERTICAL_DRAG = 0.98D;
	public static final double STANDARD_GRAVITY = 0.08D;
	/**
	 * Strict threshold: a target radial velocity of exactly 0.035 does not count as retreating.
	 */
	public static final double TARGET_RETREAT_RADIAL_SPEED = 0.035D;
	/**
	 * Window after a state change in which decide keeps the current state if it still fits. It is
	 * also the Builder's default age, so a context built without an age skips that window.
	 */
	private static final int MIN_STABLE_STATE_TICKS = 8;
	/**
	 * Minimum ages a hop or leap must reach before decide may leave them, checked ahead of the
	 * route safety test.
	 */
	private static final int HOP_COMMIT_TICKS = 6;
	private static final int LEAP_COMMIT_TICKS = 8;
	/**
	 * Caps on how long decide keeps the boss in HOLD_RANGE or STRAFE inside the ranged window, so
	 * the two states alternate.
	 */
	private static final int MAX_HOLD_RANGE_TICKS = 24;
	private static final int MAX_STRAFE_TICKS = 18;

	public enum State {
		LOCKED,
		ADVANCE,
		HOLD_RANGE,
		STRAFE,
		RETREAT,
		HOP_BACK,
		LEAP_ENGAGE,
		REPOSITION
	}

	/**
	 * Rule that produced a Decision, returned next to the state so callers can tell, for example,
	 * a committed hop from a fresh one.
	 */
	public enum Reason {
		CAST_OR_PHASE_LOCK,
		UNSAFE_ROUTE,
		CLOSE_HOP,
		CLOSE_RETREAT,
		COMMITTED_MOTION,
		DECISION_HYSTERESIS,
		ANTI_CIRCLE,
		ANTI_KITE_LEAP,
		STALLED_PRESSURE,
		CLOSE_SPACING,
		CLOSING_DISTANCE,
		CLOSE_ATTACK_WINDOW,
		RANGED_WINDOW,
		RANGED_COOLDOWN
	}

	/**
	 * Immutable snapshot read by decide. Only phase, distance and current state have getters, and
	 * decide reads the other fields directly because the classes are nested.
	 */
	public static final class Context {
		private final int phase;
		private final double targetDistance;
		private final boolean lineOfSight;
		private final boolean pathBlocked;
		private final boolean hazardAhead;
		private final boolean arenaEdge;
		private final boolean targetRetreating;
		private final boolean targetBackpedaling;
		private final boolean targetCircling;
		private final boolean pressureStalled;
		private final boolean targetExposed;
		private final boolean rangedAttackReady;
		private final boolean hopCooldownReady;
		private final boolean hopLandingSafe;
		private final boolean leapCooldownReady;
		private final boolean leapLandingSafe;
		private final State currentState;
		private final int stateAgeTicks;
		private final boolean decisionReady;
		private final boolean castLocked;
		private final boolean phaseTransitionLocked;
		private final boolean hasAttackIntent;
		private final double attackIntentMinimum;
		private final double attackIntentMaximum;
		private final boolean attackIntentCloseRange;

		private Context(Builder builder) {
			this.phase = builder.phase;
			this.targetDistance = builder.targetDistance;
			this.lineOfSight = builder.lineOfSight;
			this.pathBlocked = builder.pathBlocked;
			this.hazardAhead = builder.hazardAhead;
			this.arenaEdge = builder.arenaEdge;
			this.targetRetreating = builder.targetRetreating;
			this.targetBackpedaling = builder.targetBackpedaling;
			this.targetCircling = builder.targetCircling;
			this.pressureStalled = builder.pressureStalled;
			this.targetExposed = builder.targetExposed;
			this.rangedAttackReady = builder.rangedAttackReady;
			this.hopCooldownReady = builder.hopCooldownReady;
			this.hopLandingSafe = builder.hopLandingSafe;
			this.leapCooldownReady = builder.leapCooldownReady;
			this.leapLandingSafe = builder.leapLandingSafe;
			this.currentState = builder.currentState;
			this.stateAgeTicks = builder.stateAgeTicks;
			this.decisionReady = builder.decisionReady;
			this.castLocked = builder.castLocked;
			this.phaseTransitionLocked = builder.phaseTransitionLocked;
			this.hasAttackIntent = builder.hasAttackIntent;
			this.attackIntentMinimum = builder.attackIntentMinimum;
			this.attackIntentMaximum = builder.attackIntentMaximum;
			this.attackIntentCloseRange = builder.attackIntentCloseRange;
		}

		/**
		 * Phase and distance are required and checked up front. Every other flag keeps its Builder
		 * default unless set.
		 */
		public static Builder builder(int phase, double targetDistance) {
			return new Builder(phase, targetDistance);
		}

		public int getPhase() {
			return this.phase;
		}

		public double getTargetDistance() {
			return this.targetDistance;
		}

		public State getCurrentState() {
			return this.currentState;
		}
	}

	public static final class Builder {
		private final int phase;
		private final double targetDistance;
		/**
		 * Defaults assume a visible, exposed target and no route problems. Cooldowns and landing
		 * checks default to false, so hops and leaps stay off until a caller enables them.
		 */
		private boolean lineOfSight = true;
		private boolean pathBlocked;
		private boolean hazardAhead;
		private boolean arenaEdge;
		private boolean targetRetreating;
		private boolean targetBackpedaling;
		private boolean targetCircling;
		private boolean pressureStalled;
		private boolean targetExposed = true;
		private boolean rangedAttackReady;
		private boolean hopCooldownReady;
		private boolean hopLandingSafe;
		private boolean leapCooldownReady;
		private boolean leapLandingSafe;
		/**
		 * A fresh context counts as an ADVANCE state aged 8 ticks with a decision due.
		 */
		private State currentState = State.ADVANCE;
		private int stateAgeTicks = MIN_STABLE_STATE_TICKS;
		private boolean decisionReady = true;
		private boolean castLocked;
		private boolean phaseTransitionLocked;
		private boolean hasAttackIntent;
		private double attackIntentMinimum;
		private double attackIntentMaximum;
		private boolean attackIntentCloseRange;

		private Builder(int phase, double targetDistance) {
			validatePhase(phase);
			requireFiniteNonNegative(targetDistance, "targetDistance");
			this.phase = phase;
			this.targetDistance = targetDistance;
		}

		public Builder lineOfSight(boolean value) {
			this.lineOfSight = value;
			return this;
		}

		public Builder pathBlocked(boolean value) {
			this.pathBlocked = value;
			return this;
		}

		public Builder hazardAhead(boolean value) {
			this.hazardAhead = value;
			return this;
		}

		public Builder arenaEdge(boolean value) {
			this.arenaEdge = value;
			return this;
		}

		public Builder targetRetreating(boolean value) {
			this.targetRetreating = value;
			return this;
		}

		public Builder targetBackpedaling(boolean value) {
			this.targetBackpedaling = value;
			return this;
		}

		public Builder targetCircling(boolean value) {
			this.targetCircling = value;
			return this;
		}

		public Builder pressureStalled(boolean value) {
			this.pressureStalled = value;
			return this;
		}

		public Builder targetExposed(boolean value) {
			this.targetExposed = value;
			return this;
		}

		public Builder rangedAttackReady(boolean value) {
			this.rangedAttackReady = value;
			return this;
		}

		/**
		 * Resolves the intent against this builder's phase right away, so later calls cannot
		 * change the stored range. It throws for a negative or non-finite minimum, or for a
		 * maximum that is not finite and strictly above the minimum.
		 */
		public Builder attackIntent(double authoredMinimum, double authoredMaximum, boolean closeRangeAttack) {
			AttackRange range = preferredRangeForIntent(this.phase, authoredMinimum, authoredMaximum, closeRangeAttack);
			this.hasAttackIntent = true;
			this.attackIntentMinimum = range.minimum;
			this.attackIntentMaximum = range.maximum;
			this.attackIntentCloseRange = range.closeRangeAttack;
			return this;
		}

		public Builder hopCooldownReady(boolean value) {
			this.hopCooldownReady = value;
			return this;
		}

		public Builder hopLandingSafe(boolean value) {
			this.hopLandingSafe = value;
			return this;
		}

		public Builder leapCooldownReady(boolean value) {
			this.leapCooldownReady = value;
			return this;
		}

		public Builder leapLandingSafe(boolean value) {
			this.leapLandingSafe = value;
			return this;
		}

		public Builder currentState(State value) {
			if (value == null)
				throw new IllegalArgumentException("currentState cannot be null");
			this.currentState = value;
			return this;
		}

		public Builder stateAgeTicks(int value) {
			if (value < 0)
				throw new IllegalArgumentException("stateAgeTicks cannot be negative");
			this.stateAgeTicks = value;
			return this;
		}

		public Builder decisionReady(boolean value) {
			this.decisionReady = value;
			return this;
		}

		public Builder castLocked(boolean value) {
			this.castLocked = value;
			return this;
		}

		public Builder phaseTransitionLocked(boolean value) {
			this.phaseTransitionLocked = value;
			return this;
		}

		/**
		 * Each call makes a new Context from the current builder values, so one builder can
		 * produce several snapshots.
		 */
		public Context build() {
			return new Context(this);
		}
	}

	/**
	 * A spacing band in blocks plus a flag for close-range attacks. Its values are only produced
	 * inside this class.
	 */
	public static final class AttackRange {
		private final double minimum;
		private final double maximum;
		private final boolean closeRangeAttack;

		private AttackRange(double minimum, double maximum, boolean closeRangeAttack) {
			this.minimum = minimum;
			this.maximum = maximum;
			this.closeRangeAttack = closeRangeAttack;
		}

		public double getMinimum() {
			return this.minimum;
		}

		public double getMaximum() {
			return this.maximum;
		}

		public boolean isCloseRangeAttack() {
			return this.closeRangeAttack;
		}
	}

	public static final class Decision {
		private final State state;
		private final Reason reason;

		private Decision(State state, Reason reason) {
			this.state = state;
			this.reason = reason;
		}

		public State getState() {
			return this.state;
		}

		public Reason getReason() {
			return this.reason;
		}
	}

	/**
	 * Each check returns at once, so the order below is the priority. Locks come first, then
	 * committed hops and leaps, then unsafe routes, close defense, hysteresis, anti-circling, the
	 * anti-kite leap, then plain spacing and ranged timing.
	 */
	public static Decision decide(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		if (context.castLocked || context.phaseTransitionLocked)
			return decision(State.LOCKED, Reason.CAST_OR_PHASE_LOCK);
		// A hop or leap still inside its commit window continues even if the route has since
		// become unsafe, because this test comes before the route check.
		if (context.currentState == State.HOP_BACK && context.stateAgeTicks < HOP_COMMIT_TICKS)
			return decision(State.HOP_BACK, Reason.COMMITTED_MOTION);
		if (context.currentState == State.LEAP_ENGAGE && context.stateAgeTicks < LEAP_COMMIT_TICKS)
			return decision(State.LEAP_ENGAGE, Reason.COMMITTED_MOTION);
		if (!context.lineOfSight || context.pathBlocked || context.hazardAhead || context.arenaEdge)
			return decision(State.REPOSITION, Reason.UNSAFE_ROUTE);

		AttackRange preferredRange = preferredRange(context);
		double preferredMinimum = preferredRange.minimum;
		double preferredMaximum = preferredRange.maximum;
		// The distance that triggers close defense never drops below 2.5 blocks. With no intent,
		// phase 1 gives max(2.5, 4 - 1.5) = 2.5 and phase 6 gives 9 - 1.5 = 7.5.
		double closeRetreatDistance = Math.max(2.5D, preferredMinimum - 1.5D);
		// Defense is skipped only for a close-range intent whose minimum is at most 0.25. A
		// close-range intent with minimum 1.0 still retreats when the target gets too near.
		boolean closeDefenseRequired = !context.hasAttackIntent || !context.attackIntentCloseRange
				|| preferredMinimum > 0.25D;
		// This runs before the decisionReady and hysteresis checks, so getting too close overrides
		// a pending or stable decision.
		if (closeDefenseRequired && context.targetDistance <= closeRetreatDistance) {
			if (context.hopCooldownReady && context.hopLandingSafe)
				return decision(State.HOP_BACK, Reason.CLOSE_HOP);
			return decision(State.RETREAT, Reason.CLOSE_RETREAT);
		}

		// When no decision is due, the current state is kept if it still fits, and otherwise the
		// nearest spacing state is picked without any of the tactical checks below.
		if (!context.decisionReady)
			return decision(stableCurrentState(context, preferredMinimum, preferredMaximum), Reason.DECISION_HYSTERESIS);
		if (context.stateAgeTicks < MIN_STABLE_STATE_TICKS
				&& isStillSuitable(context.currentState, context, preferredMinimum, preferredMaximum)) {
			return decision(context.currentState, Reason.DECISION_HYSTERESIS);
		}

		// A circling target is answered by strafing. The boss retreats instead when pressure has
		// stalled or the target is closer than the preferred minimum.
		if (context.targetCircling) {
			State response = context.pressureStalled ? State.RETREAT
					: context.targetDistance < preferredMinimum ? State.RETREAT : State.STRAFE;
			return decision(response, Reason.ANTI_CIRCLE);
		}

		boolean targetWithdrawing = context.targetRetreating || context.targetBackpedaling;
		// A leap needs at least 12 blocks. With no intent this is 12 for phase 1 (13 - 1) and 21
		// for phase 6 (22 - 1).
		double leapEngagementDistance = Math.max(12.0D, preferredMaximum - 1.0D);
		boolean leapSuitsIntent = !context.hasAttackIntent || context.attackIntentCloseRange;
		// A leap needs all of the following: an intent that allows it, enough distance, an exposed
		// target, a withdrawing target or stalled pressure, a ready cooldown and a safe landing.
		if (leapSuitsIntent && context.targetDistance >= leapEngagementDistance && context.targetExposed
				&& (targetWithdrawing || context.pressureStalled) && context.leapCooldownReady
				&& context.leapLandingSafe) {
			return decision(State.LEAP_ENGAGE, Reason.ANTI_KITE_LEAP);
		}
		// Stalled pressure that could not be answered by a leap falls back to repositioning.
		if (context.pressureStalled)
			return decision(State.REPOSITION, Reason.STALLED_PRESSURE);
		// A withdrawing target is chased even when already inside the band.
		if (context.targetDistance > preferredMaximum || targetWithdrawing)
			return decision(State.ADVANCE, Reason.CLOSING_DISTANCE);
		if (context.targetDistance < preferredMinimum)
			return decision(State.RETREAT, Reason.CLOSE_SPACING);
		// From here on the target is inside the band. A close-range intent with its attack ready
		// presses in rather than holding.
		if (context.hasAttackIntent && context.attackIntentCloseRange && context.rangedAttackReady)
			return decision(State.ADVANCE, Reason.CLOSE_ATTACK_WINDOW);
		if (!context.rangedAttackReady)
			return decision(State.STRAFE, Reason.RANGED_COOLDOWN);
		// A HOLD_RANGE aged 24 or more switches to STRAFE. A STRAFE younger than 18 continues, and
		// everything else lands in HOLD_RANGE, so the two states cycle while the attack stays
		// ready.
		if (context.currentState == State.HOLD_RANGE && context.stateAgeTicks >= MAX_HOLD_RANGE_TICKS)
			return decision(State.STRAFE, Reason.RANGED_WINDOW);
		if (context.currentState == State.STRAFE && context.stateAgeTicks < MAX_STRAFE_TICKS)
			return decision(State.STRAFE, Reason.RANGED_WINDOW);
		return decision(State.HOLD_RANGE, Reason.RANGED_WINDOW);
	}

	public static State choose(Context context) {
		return decide(context).getState();
	}

	/**
	 * Per-phase minimum spacing in blocks. Validation limits the phase to 1 through 6, so the
	 * default case is phase 6.
	 */
	public static double preferredMinimumRange(int phase) {
		validatePhase(phase);
		switch (phase) {
		case 1:
			return 4.0D;
		case 2:
			return 4.5D;
		case 3:
			return 5.0D;
		case 4:
			return 6.0D;
		case 5:
			return 7.5D;
		default:
			return 9.0D;
		}
	}

	/**
	 * Per-phase maximum spacing in blocks, rising from 13 in phase 1 to 22 in phase 6.
	 */
	public static double preferredMaximumRange(int phase) {
		validatePhase(phase);
		switch (phase) {
		case 1:
			return 13.0D;
		case 2:
			return 14.0D;
		case 3:
			return 15.0D;
		case 4:
			return 17.0D;
		case 5:
			return 20.0D;
		default:
			return 22.0D;
		}
	}

	/**
	 * Close-range intents keep their authored band unchanged. Ranged intents are clamped to the
	 * phase band: in phase 1, an authored 2 to 20 becomes max(2, min(4, 12.75)) = 4 to min(20, 13)
	 * = 13.
	 */
	public static AttackRange preferredRangeForIntent(int phase, double authoredMinimum, double authoredMaximum,
			boolean closeRangeAttack) {
		validatePhase(phase);
		requireFiniteNonNegative(authoredMinimum, "authoredMinimum");
		if (!Double.isFinite(authoredMaximum) || authoredMaximum <= authoredMinimum)
			throw new IllegalArgumentException("authoredMaximum must be finite and above authoredMinimum");
		if (closeRangeAttack)
			return new AttackRange(authoredMinimum, authoredMaximum, true);

		// In phase 1, an authored 14 to 20 caps to 13, which is not above 14.25, so the maximum
		// reverts to 20 and the band stays 14 to 20.
		double phaseMaximum = preferredMaximumRange(phase);
		double rangedMaximum = Math.min(authoredMaximum, phaseMaximum);
		// Fall back to the authored maximum when the phase cap leaves too narrow a band.
		if (rangedMaximum <= authoredMinimum + 0.25D)
			rangedMaximum = authoredMaximum;
		// Keeps the minimum at least 0.25 below the maximum whenever the authored minimum allows
		// it.
		double targetMinimum = Math.min(preferredMinimumRange(phase), rangedMaximum - 0.25D);
		double rangedMinimum = Math.max(authoredMinimum, targetMinimum);
		return new AttackRange(rangedMinimum, rangedMaximum, false);
	}

	/**
	 * An intent band, which Builder.attackIntent has already resolved, replaces the phase tables.
	 */
	private static AttackRange preferredRange(Context context) {
		if (context.hasAttackIntent)
			return new AttackRange(context.attackIntentMinimum, context.attackIntentMaximum,
					context.attackIntentCloseRange);
		return new AttackRange(preferredMinimumRange(context.phase), preferredMaximumRange(context.phase), false);
	}

	public static double boostedMovementAttribute(double baseline) {
		return scaleSpeed(baseline);
	}

	/**
	 * Throws on negative or non-finite inputs. For example, 0.585 * 1.2 = 0.702.
	 */
	public static double effectiveNavigationSpeed(double movementAttribute, double navigationMultiplier) {
		requireFiniteNonNegative(movementAttribute, "movementAttribute");
		requireFiniteNonNegative(navigationMultiplier, "navigationMultiplier");
		return movementAttribute * navigationMultiplier;
	}

	/**
	 * Applies the 1.5 boost before the multiplier: a baseline of 0.39 with multiplier 1.0 gives
	 * 0.585.
	 */
	public static double boostedEffectiveNavigationSpeed(double baselineMovementAttribute, double navigationMultiplier) {
		return effectiveNavigationSpeed(boostedMovementAttribute(baselineMovementAttribute), navigationMultiplier);
	}

	public static double boostedDirectMotion(double baseline) {
		return scaleSpeed(baseline);
	}

	/**
	 * Closed-form replay of a launch. Positions are offsets from the launch point and can be
	 * sampled at any tick from 0 through flightTicks.
	 */
	public static final class TrajectoryKinematics {
		private final double launchX;
		private final double launchY;
		private final double launchZ;
		private final double displacementX;
		private final double displacementY;
		private final double displacementZ;
		private final int flightTicks;
		private final double firstHorizontalDrag;
		private final double gravity;

		private TrajectoryKinematics(double launchX, double launchY, double launchZ, double displacementX,
				double displacementY, double displacementZ, int flightTicks, double firstHorizontalDrag,
				double gravity) {
			this.launchX = launchX;
			this.launchY = launchY;
			this.launchZ = launchZ;
			this.displacementX = displacementX;
			this.displacementY = displacementY;
			this.displacementZ = displacementZ;
			this.flightTicks = flightTicks;
			this.firstHorizontalDrag = firstHorizontalDrag;
			this.gravity = gravity;
		}

		public double getLaunchX() {
			return this.launchX;
		}

		public double getLaunchY() {
			return this.launchY;
		}

		public double getLaunchZ() {
			return this.launchZ;
		}

		public int getFlightTicks() {
			return this.flightTicks;
		}

		public double getDisplacementX() {
			return this.displacementX;
		}

		public double getDisplacementY() {
			return this.displacementY;
		}

		public double getDisplacementZ() {
			return this.displacementZ;
		}

		/**
		 * Returns the offset along X at the given tick, or throws outside 0 to flightTicks.
		 */
		public double positionXAtTick(int tick) {
			return horizontalPositionAtTick(tick, this.launchX);
		}

		/**
		 * Returns the same value as stepping y += v and then v = (v - gravity) * 0.98 once per
		 * tick. Tick 1 gives launchY, and tick 2 gives 1.98 * launchY - 0.98 * gravity.
		 */
		public double positionYAtTick(int tick) {
			validateSampleTick(tick, this.flightTicks);
			double factor = geometricSeries(AIR_VERTICAL_DRAG, tick);
			return this.launchY * factor
					- AIR_VERTICAL_DRAG * this.gravity / (1.0D - AIR_VERTICAL_DRAG) * (tick - factor);
		}

		public double positionZAtTick(int tick) {
			return horizontalPositionAtTick(tick, this.launchZ);
		}

		/**
		 * The first tick moves the full launch speed. After that, velocity becomes launch *
		 * firstHorizontalDrag and shrinks by 0.91 each tick, so with drag 1.0 tick 3 reaches
		 * launch * (1 + 1.91).
		 */
		private double horizontalPositionAtTick(int tick, double launch) {
			validateSampleTick(tick, this.flightTicks);
			if (tick == 0)
				return 0.0D;
			return launch * (1.0D + this.firstHorizontalDrag * geometricSeries(AIR_HORIZONTAL_DRAG, tick - 1));
		}

		/**
		 * Tick 0 and tick flightTicks are both allowed. Anything outside that range throws.
		 */
		private static void validateSampleTick(int tick, int flightTicks) {
			if (tick < 0 || tick > flightTicks)
				throw new IllegalArgumentException("trajectory tick is outside the flight window");
		}
	}

	/**
	 * Solves the model in reverse for one displacement and flight time. It throws on invalid
	 * arguments and returns null when no launch fits the speed caps or the vertical launch is not
	 * upward.
	 */
	public static TrajectoryKinematics deriveTrajectory(double displacementX, double displacementY, double displacementZ,
			int flightTicks, double firstHorizontalDrag, double gravity, double maximumHorizontalLaunchSpeed,
			double maximumVerticalLaunchSpeed) {
		requireFinite(displacementX, "displacementX");
		requireFinite(displacementY, "displacementY");
		requireFinite(displacementZ, "displacementZ");
		// Flight time is limited to 2 through 40 ticks.
		if (flightTicks < 2 || flightTicks > 40)
			throw new IllegalArgumentException("flightTicks must be between 2 and 40");
		requireUnitDrag(firstHorizontalDrag, "firstHorizontalDrag");
		requireFiniteNonNegative(gravity, "gravity");
		requireFiniteNonNegative(maximumHorizontalLaunchSpeed, "maximumHorizontalLaunchSpeed");
		requireFiniteNonNegative(maximumVerticalLaunchSpeed, "maximumVerticalLaunchSpeed");

		// Example with 2 ticks and drag 1.0: the factor is 2, so a 4-block horizontal distance
		// needs a launch of 2 per tick.
		double horizontalFactor = horizontalTravelFactor(flightTicks, firstHorizontalDrag);
		double horizontalDistance = Math.sqrt(displacementX * displacementX + displacementZ * displacementZ);
		double horizontalLaunch = horizontalDistance / horizontalFactor;
		double verticalFactor = geometricSeries(AIR_VERTICAL_DRAG, flightTicks);
		// The drop that gravity causes over the flight. For 2 ticks with gravity 0.08 it is 0.98 *
		// 0.08 / 0.02 * (2 - 1.98) = 0.0784, so a level target needs about 0.0784 / 1.98 = 0.0396
		// upward.
		double gravityDisplacement = AIR_VERTICAL_DRAG * gravity / (1.0D - AIR_VERTICAL_DRAG)
				* (flightTicks - verticalFactor);
		double verticalLaunch = (displacementY + gravityDisplacement) / verticalFactor;
		// The 1e-9 slack lets a launch exactly at a speed cap pass despite rounding. A zero or
		// downward vertical launch is refused.
		if (!Double.isFinite(horizontalLaunch) || !Double.isFinite(verticalLaunch)
				|| horizontalLaunch > maximumHorizontalLaunchSpeed + 1.0E-9D || verticalLaunch <= 0.0D
				|| verticalLaunch > maximumVerticalLaunchSpeed + 1.0E-9D) {
			return null;
		}

		// The horizontal speed is split along the unit direction. A near-zero horizontal distance
		// launches straight up, which avoids dividing by zero.
		double launchX = horizontalDistance <= 1.0E-9D ? 0.0D : displacementX / horizontalDistance * horizontalLaunch;
		double launchZ = horizontalDistance <= 1.0E-9D ? 0.0D : displacementZ / horizontalDistance * horizontalLaunch;
		return new TrajectoryKinematics(launchX, verticalLaunch, launchZ, displacementX, displacementY, displacementZ,
				flightTicks, firstHorizontalDrag, gravity);
	}

	/**
	 * Seven independent landing checks supplied by the caller. isLandingSafe combines them.
	 */
	public static final class LandingSafety {
		private final boolean chunkLoaded;
		private final boolean withinWorldBorder;
		private final boolean withinArena;
		private final boolean feetClear;
		private final boolean headClear;
		private final boolean solidSupport;
		private final boolean collisionFreePath;

		public LandingSafety(boolean chunkLoaded, boolean withinWorldBorder, boolean withinArena, boolean feetClear,
				boolean headClear, boolean solidSupport, boolean collisionFreePath) {
			this.chunkLoaded = chunkLoaded;
			this.withinWorldBorder = withinWorldBorder;
			this.withinArena = withinArena;
			this.feetClear = feetClear;
			this.headClear = headClear;
			this.solidSupport = solidSupport;
			this.collisionFreePath = collisionFreePath;
		}
	}

	/**
	 * A null landing counts as unsafe, and one failed check is enough to reject the landing.
	 */
	public static boolean isLandingSafe(LandingSafety landing) {
		if (landing == null)
			return false;
		return landing.chunkLoaded && landing.withinWorldBorder && landing.withinArena && landing.feetClear
				&& landing.headClear && landing.solidSupport && landing.collisionFreePath;
	}

	/**
	 * Throws for non-finite inputs. A target radial velocity of 0.04 returns true, while 0.035 or
	 * less returns false.
	 */
	public static boolean isTargetRetreating(double targetRadialVelocity, double bossRadialVelocity) {
		requireFinite(targetRadialVelocity, "targetRadialVelocity");
		requireFinite(bossRadialVelocity, "bossRadialVelocity");
		return targetRadialVelocity > TARGET_RETREAT_RADIAL_SPEED;
	}

	/**
	 * Throws unless the baseline is finite and positive and the boosted value is finite and
	 * non-negative. For example, 0.585 / 0.39 gives 1.5.
	 */
	public static double effectiveSpeedRatio(double baseline, double boosted) {
		requireFiniteNonNegative(boosted, "boosted");
		if (!Double.isFinite(baseline) || baseline <= 0.0D)
			throw new IllegalArgumentException("baseline must be finite and positive");
		return boosted / baseline;
	}

	private static Decision decision(State state, Reason reason) {
		return new Decision(state, reason);
	}

	/**
	 * Keeps the current state when it still fits. Otherwise picks ADVANCE or RETREAT from the
	 * band, or inside the band HOLD_RANGE or STRAFE depending on whether the ranged attack is
	 * ready.
	 */
	private static State stableCurrentState(Context context, double preferredMinimum, double preferredMaximum) {
		if (isStillSuitable(context.currentState, context, preferredMinimum, preferredMaximum))
			return context.currentState;
		if (context.targetDistance > preferredMaximum)
			return State.ADVANCE;
		if (context.targetDistance < preferredMinimum)
			return State.RETREAT;
		return context.rangedAttackReady ? State.HOLD_RANGE : State.STRAFE;
	}

	/**
	 * LOCKED and REPOSITION never count as suitable, so hysteresis always re-evaluates them.
	 */
	private static boolean isStillSuitable(State state, Context context, double preferredMinimum,
			double preferredMaximum) {
		if (state == null || state == State.LOCKED || state == State.REPOSITION)
			return false;
		switch (state) {
		case ADVANCE:
			// Advancing fits beyond the minimum only while the target is past the maximum or
			// withdrawing.
			return context.targetDistance > preferredMinimum && (context.targetDistance > preferredMaximum
					|| context.targetRetreating || context.targetBackpedaling);
		case HOLD_RANGE:
			return context.rangedAttackReady && context.targetDistance >= preferredMinimum
					&& context.targetDistance <= preferredMaximum;
		case STRAFE:
			// Strafing tolerates a wider band than the preferred range, from 1 block inside it to
			// 2 blocks outside. With band 4 to 13 it fits from 3 to 15.
			return context.targetDistance >= preferredMinimum - 1.0D && context.targetDistance <= preferredMaximum + 2.0D;
		case RETREAT:
			// Retreating fits while the target is too close or still circling.
			return context.targetDistance < preferredMinimum || context.targetCircling;
		case HOP_BACK:
			return context.stateAgeTicks < HOP_COMMIT_TICKS;
		case LEAP_ENGAGE:
			return context.stateAgeTicks < LEAP_COMMIT_TICKS;
		default:
			return false;
		}
	}

	/**
	 * Throws on negative or non-finite input, then multiplies by 1.5.
	 */
	private static double scaleSpeed(double baseline) {
		requireFiniteNonNegative(baseline, "baseline");
		return baseline * MOVEMENT_SPEED_MULTIPLIER;
	}

	/**
	 * Distance covered per unit of horizontal launch speed over the whole flight, matching
	 * horizontalPositionAtTick at the final tick.
	 */
	private static double horizontalTravelFactor(int flightTicks, double firstHorizontalDrag) {
		return 1.0D + firstHorizontalDrag * geometricSeries(AIR_HORIZONTAL_DRAG, flightTicks - 1);
	}

	/**
	 * Returns the sum ratio^0 + ... + ratio^(terms - 1), which is 0 for no terms. A ratio within
	 * 1e-12 of 1 returns terms directly so the closed form never divides by zero.
	 */
	private static double geometricSeries(double ratio, int terms) {
		if (terms <= 0)
			return 0.0D;
		if (Math.abs(1.0D - ratio) <= 1.0E-12D)
			return terms;
		return (1.0D - Math.pow(ratio, terms)) / (1.0D - ratio);
	}

	/**
	 * Rejects a drag of zero, a negative drag or a drag above 1, as well as NaN and infinity.
	 */
	private static void requireUnitDrag(double value, String name) {
		if (!Double.isFinite(value) || value <= 0.0D || value > 1.0D)
			throw new IllegalArgumentException(name + " must be finite and in (0, 1]");
	}

	private static void requireFinite(double value, String name) {
		if (!Double.isFinite(value))
			throw new IllegalArgumentException(name + " must be finite");
	}

	private static void requireFiniteNonNegative(double value, String name) {
		if (!Double.isFinite(value) || value < 0.0D)
			throw new IllegalArgumentException(name + " must be finite and non-negative");
	}

	/**
	 * Phases 1 through 6 are the only values the range tables cover.
	 */
	private static void validatePhase(int phase) {
		if (phase < 1 || phase > 6)
			throw new IllegalArgumentException("phase must be between 1 and 6");
	}
}
