/*
 * Computes the flight geometry of the Wood Dragon with static, stateless math. A pass leaves the
 * previous contact point along the incoming direction, sweeps through a wide cubic Bezier turn
 * chosen by one of six variants, then flies straight from a staging point into the target.
 * variantFor picks the variant, returnPathProgressForClock turns elapsed time into path progress,
 * and passPoint maps that progress to a position. Steering, step limiting and launch-radius
 * clipping bound how far each tick may move, and the envelope methods build axis-aligned boxes for
 * hit tests and for the rotated dragon body. No method keeps state, so they can be called in any
 * order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure path, turning, steering, and collision helpers for Wood Dragon.
 */
final class WoodDragonPathGeometry {
	/**
	 * Phases in path-progress order; phaseForProgress splits them at OUTBOUND_END_PROGRESS and
	 * TURN_END_PROGRESS, the same boundaries calculatePassPoint uses for its three legs.
	 */
	enum PassPhase {
		OUTBOUND, WIDE_TURN, RETURN_APPROACH
	}

	/**
	 * Variants run 0 to 5; the weight tables send every value above 4 to their default branch, and
	 * outboundDistanceFor divides by 5 so variant 5 reaches the maximum distance.
	 */
	static final int VARIANT_COUNT = 6;
	/**
	 * Path-progress boundaries: the outbound leg ends at 0.2 and the turn at 0.8, which leaves 0.2
	 * for the straight approach.
	 */
	static final double OUTBOUND_END_PROGRESS = 0.20D;
	static final double TURN_END_PROGRESS = 0.80D;
	/**
	 * Clock boundaries, used only by returnPathProgressForClock: the outbound leg takes 22% of the
	 * time and the turn runs to 88%, so the turn's 0.6 of progress is spread over 0.66 of the
	 * clock.
	 */
	static final double OUTBOUND_CLOCK_END_PROGRESS = 0.22D;
	static final double TURN_CLOCK_END_PROGRESS = 0.88D;
	/**
	 * Progress rate at the start of the dive relative to the dive's average rate; the remainder is
	 * added quadratically so the dive speeds up.
	 */
	static final double DIVE_INITIAL_PROGRESS_RATE = 0.55D;
	static final double MIN_OUTBOUND_DISTANCE = 16.0D;
	static final double MAX_OUTBOUND_DISTANCE = 20.0D;
	/**
	 * Distance from the target back to the staging point, where the turn hands over to the
	 * straight final approach.
	 */
	static final double RETURN_STAGING_DISTANCE = 12.0D;
	/**
	 * Number of chords used to approximate the turn curve's length in constantSpeedCubicBezier.
	 */
	static final int TURN_ARC_LENGTH_SAMPLES = 16;
	/**
	 * Half-size of the projectile's cubic hit box, and also the base sweep radius in
	 * firstAttackIntersectionFraction.
	 */
	static final double ATTACK_HALF_WIDTH = 0.45D;
	/**
	 * Body box in the dragon's local frame as bodyEnvelope builds it: local X is sideways, local Y
	 * is up, and local Z points opposite the flight direction.
	 */
	static final double BODY_MIN_X = -3.12138371625D;
	static final double BODY_MIN_Y = 0.040198526250000005D;
	static final double BODY_MIN_Z = -6.01758570375D;
	static final double BODY_MAX_X = 3.195552223125D;
	static final double BODY_MAX_Y = 4.9861087443750005D;
	static final double BODY_MAX_Z = 8.173410174374999D;
	/**
	 * Added to each world half-extent of the body box after rotation.
	 */
	static final double BODY_CLEARANCE_MARGIN = 0.5D;

	/**
	 * Compared with squared lengths, so vectors shorter than 1.0E-5 count as zero.
	 */
	private static final double EPSILON_SQUARED = 1.0E-10D;

	private WoodDragonPathGeometry() {
	}

	/**
	 * Mixes the seed into a base in 0..5 and offsets it by the pass index and fallback ordinal, so
	 * consecutive passes with the same seed step through the variants in order. Example: a base of
	 * 4 with passIndex 3 and fallbackOrdinal 0 gives (4 + 3) mod 6 = 1. floorMod keeps the base
	 * nonnegative even when the mixed value is negative.
	 */
	static int variantFor(int visualSeed, int passIndex, int fallbackOrdinal) {
		if (passIndex < 0 || fallbackOrdinal < 0)
			throw new IllegalArgumentException("Wood Dragon path ordinals cannot be negative.");
		int mixed = mix(visualSeed);
		int base = Math.floorMod(mixed, VARIANT_COUNT);
		return Math.floorMod(base + passIndex + fallbackOrdinal, VARIANT_COUNT);
	}

	/** Starts at origin, reaches a flight-relative variable turn, then the target. */
	static Vector3d passPoint(Vector3d previousContact, Vector3d currentTargetCenter, Vector3d incomingTangent,
			int variant, double progress) {
		// Uses the previous contact as both the launch origin and the start of the outbound leg.
		return passPoint(previousContact, previousContact, currentTargetCenter, incomingTangent, variant, progress);
	}

	/** Separates the previous turn endpoint handle from the next launch origin. */
	static Vector3d passPoint(Vector3d previousContact, Vector3d crossedEnd, Vector3d currentTargetCenter,
			Vector3d incomingTangent, int variant, double progress) {
		return calculatePassPoint(previousContact, crossedEnd, currentTargetCenter, incomingTangent, variant, progress,
				false);
	}

	/**
	 * Same path as passPoint, but with the turn endpoints raised as calculatePassPoint describes.
	 */
	static Vector3d passPointAboveEndpoints(Vector3d previousContact, Vector3d crossedEnd,
			Vector3d currentTargetCenter, Vector3d incomingTangent, int variant, double progress) {
		return calculatePassPoint(previousContact, crossedEnd, currentTargetCenter, incomingTangent, variant, progress,
				true);
	}

	/**
	 * Maps path progress to a position in three legs. The first is a straight line from crossedEnd
	 * to a point outboundDistanceFor(variant) ahead of previousContact, the second a
	 * constant-speed cubic Bezier turn to the staging point, and the third a straight line from
	 * staging into the target. With aboveEndpoints set, outboundEnd is held no lower than the
	 * midpoint of the baseline and crossedEnd's height, and staging no lower than the midpoint of
	 * the baseline and the target's height.
	 */
	private static Vector3d calculatePassPoint(Vector3d previousContact, Vector3d crossedEnd,
			Vector3d currentTargetCenter, Vector3d incomingTangent, int variant, double progress,
			boolean aboveEndpoints) {
		requireFinite(previousContact, "previous contact");
		requireFinite(crossedEnd, "crossed end");
		requireFinite(currentTargetCenter, "target center");
		requireFinite(incomingTangent, "incoming tangent");
		if (variant < 0 || variant >= VARIANT_COUNT || !Double.isFinite(progress))
			throw new IllegalArgumentException("Wood Dragon loop parameters are invalid.");
		// Progress outside 0..1 is clamped, and the two ends return the endpoints exactly without
		// any curve math.
		double t = clamp(progress, 0.0D, 1.0D);
		if (t <= 0.0D)
			return crossedEnd;
		if (t >= 1.0D)
			return currentTargetCenter;
		// A zero or nonfinite incoming tangent falls back to the direction from previousContact to
		// the target, and then to +Z.
		Vector3d forward = safeNormalize(incomingTangent, currentTargetCenter.func_178788_d(previousContact));
		double outboundDistance = outboundDistanceFor(variant);
		Vector3d outboundEnd = previousContact.func_178787_e(forward.func_186678_a(outboundDistance));
		// Baseline is the lower of the start height and the target height.
		double baseline = Math.min(crossedEnd.field_72448_b, currentTargetCenter.field_72448_b);
		double turnSpan = TURN_END_PROGRESS - OUTBOUND_END_PROGRESS;
		if (aboveEndpoints) {
			double handleScale = turnSpan / (TURN_END_PROGRESS - OUTBOUND_END_PROGRESS);
			// handleScale is 1 here. Example: baseline 64 and crossedEnd at y 70 give minimumY 67,
			// so a lower outboundEnd is raised to 67.
			double minimumY = (baseline + handleScale * crossedEnd.field_72448_b) / (1.0D + handleScale);
			outboundEnd = new Vector3d(outboundEnd.field_72450_a, Math.max(outboundEnd.field_72448_b, minimumY),
					outboundEnd.field_72449_c);
		}
		// Outbound leg: t 0.1 gives the midpoint between crossedEnd and outboundEnd.
		if (t <= OUTBOUND_END_PROGRESS)
			return interpolate(crossedEnd, outboundEnd, t / OUTBOUND_END_PROGRESS);

		Vector3d returnDirection = returnApproachDirection(forward, variant);
		// The final leg travels along returnDirection, so staging sits RETURN_STAGING_DISTANCE
		// behind the target on that line; raising it in the aboveEndpoints case tilts that leg.
		Vector3d staging = currentTargetCenter.func_178788_d(returnDirection.func_186678_a(RETURN_STAGING_DISTANCE));
		if (aboveEndpoints) {
			// handleScale is the turn span over itself, about 1, so minimumY is the midpoint of
			// the baseline and the target height.
			double handleScale = turnSpan / 0.5999999999999999D;
			double minimumY = (baseline + handleScale * currentTargetCenter.field_72448_b) / (1.0D + handleScale);
			staging = new Vector3d(staging.field_72450_a, Math.max(staging.field_72448_b, minimumY),
					staging.field_72449_c);
		}
		// Final leg: t 0.9 is halfway from staging to the target.
		if (t >= TURN_END_PROGRESS)
			return interpolate(staging, currentTargetCenter, (t - TURN_END_PROGRESS) / (1.0D - TURN_END_PROGRESS));

		// Rate of the outbound leg per unit of t: its length is covered over 0.2 of progress,
		// hence the factor 5.
		Vector3d outboundDerivative = outboundEnd.func_178788_d(crossedEnd).func_186678_a(5.0D);
		// Rate of the final leg per unit of t: when staging may have moved it is taken from the
		// actual staging point, otherwise returnDirection is scaled to the rate the unraised final
		// leg has.
		Vector3d approachDerivative = aboveEndpoints
				? currentTargetCenter.func_178788_d(staging).func_186678_a(5.000000000000001D)
				: returnDirection.func_186678_a(60.000000000000014D);
		// A cubic Bezier's end derivative is 3 times the handle offset, and the turn's parameter
		// covers turnSpan of t, so dividing by 3 and scaling by turnSpan makes the curve leave
		// outboundEnd and reach staging along the straight legs' directions.
		Vector3d firstControl = outboundEnd.func_178787_e(outboundDerivative.func_186678_a(turnSpan / 3D));
		Vector3d secondControl = staging.func_178788_d(approachDerivative.func_186678_a(turnSpan / 3D));
		// Rescales t from 0.2..0.8 to 0..1; t 0.5 gives turnProgress 0.5.
		double turnProgress = (t - OUTBOUND_END_PROGRESS) / turnSpan;
		return constantSpeedCubicBezier(outboundEnd, firstControl, secondControl, staging, turnProgress);
	}

	/** Alias of {@link #passPoint(Vector3d, Vector3d, Vector3d, int, double)}. */
	static Vector3d loopPoint(Vector3d previousContact, Vector3d currentTargetCenter, Vector3d incomingTangent,
			int variant, double progress) {
		return passPoint(previousContact, currentTargetCenter, incomingTangent, variant, progress);
	}

	/**
	 * Spreads the outbound distance evenly from 16 to 20 across the variants: variant 3 gives 16 +
	 * 4 * 3 / 5 = 18.4.
	 */
	static double outboundDistanceFor(int variant) {
		requireVariant(variant);
		return MIN_OUTBOUND_DISTANCE + (MAX_OUTBOUND_DISTANCE - MIN_OUTBOUND_DISTANCE) * variant / 5.0D;
	}

	/**
	 * Boundaries belong to the later phase: 0.2 is WIDE_TURN and 0.8 is RETURN_APPROACH. Progress
	 * above 1 is allowed and stays RETURN_APPROACH, while negative or nonfinite progress throws.
	 */
	static PassPhase phaseForProgress(double progress) {
		if (!Double.isFinite(progress) || progress < 0.0D)
			throw new IllegalArgumentException(
					"Wood Dragon return progress must be finite and nonnegative.");
		if (progress < OUTBOUND_END_PROGRESS)
			return PassPhase.OUTBOUND;
		if (progress < TURN_END_PROGRESS)
			return PassPhase.WIDE_TURN;
		return PassPhase.RETURN_APPROACH;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/** Converts a real return clock into the unchanged spatial turn progress. */
	static double returnPathProgressForClock(double clockProgress) {
		if (!Double.isFinite(clockProgress) || clockProgress < 0.0D)
			throw new IllegalArgumentException(
					"Wood Dragon return clock progress must be finite and nonnegative.");
		// Clock values above 1 are capped, so the result never exceeds 1.
		double clock = clamp(clockProgress, 0.0D, 1.0D);
		final double outboundClockEnd = OUTBOUND_CLOCK_END_PROGRESS;
		final double turnClockEnd = TURN_CLOCK_END_PROGRESS;
		// The outbound and turn legs are linear in time: clock 0.11 maps to 0.1, and clock 0.55
		// maps to 0.2 + 0.5 * 0.6 = 0.5.
		if (clock <= outboundClockEnd)
			return OUTBOUND_END_PROGRESS * clock / outboundClockEnd;
		if (clock <= turnClockEnd) {
			double turnClock = (clock - outboundClockEnd) / (turnClockEnd - outboundClockEnd);
			return OUTBOUND_END_PROGRESS + turnClock * (TURN_END_PROGRESS - OUTBOUND_END_PROGRESS);
		}
		// The dive eases in: diveClock d gives 0.55d + 0.45d², which starts at 0.55 of the average
		// rate and reaches 1 at d = 1. Example: clock 0.94 gives d 0.5, then 0.3875, then progress
		// 0.8 + 0.3875 * 0.2 = 0.8775.
		double diveClock = (clock - turnClockEnd) / (1.0D - turnClockEnd);
		double acceleratedDive = DIVE_INITIAL_PROGRESS_RATE * diveClock
				+ (1.0D - DIVE_INITIAL_PROGRESS_RATE) * diveClock * diveClock;
		return TURN_END_PROGRESS + acceleratedDive * (1.0D - TURN_END_PROGRESS);
	}

	/**
	 * Validates the sweep and widens the contact radius by contactLeeway before delegating; a
	 * negative leeway is rejected, so the radius never drops below ATTACK_HALF_WIDTH.
	 */
	static double firstAttackIntersectionFraction(Vector3d start, Vector3d end, AxisAlignedBB targetBounds,
			double contactLeeway) {
		requireFinite(start, "attack sweep start");
		requireFinite(end, "attack sweep end");
		if (targetBounds == null || !Double.isFinite(contactLeeway) || contactLeeway < 0.0D)
			throw new IllegalArgumentException("Wood Dragon attack sweep bounds are invalid.");
		return NamikazeKunaiSweepGeometry.firstIntersectionFraction(start, end, targetBounds,
				ATTACK_HALF_WIDTH + contactLeeway);
	}

	/**
	 * Builds a frame from the incoming tangent and blends its axes with the variant's weights. The
	 * result is the direction of the final leg, so a negative up weight puts staging above the
	 * target: variant 4, with up weight -0.95, drops onto the target steeply, while variant 5
	 * climbs into it.
	 */
	static Vector3d returnApproachDirection(Vector3d incomingTangent, int variant) {
		requireFinite(incomingTangent, "incoming tangent");
		requireVariant(variant);
		Vector3d forward = safeNormalize(incomingTangent, new Vector3d(0.0D, 0.0D, 1.0D));
		// side is the horizontal perpendicular of forward; a vertical forward has no horizontal
		// part and falls back to +X.
		Vector3d side = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
				new Vector3d(1.0D, 0.0D, 0.0D));
		// For forward (0,0,1), side is (-1,0,0) and side crossed with forward gives up (0,1,0).
		Vector3d up = safeNormalize(side.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
		// If the weights cancel to zero length, the side axis is used instead.
		return safeNormalize(forward.func_186678_a(approachForwardWeight(variant))
				.func_178787_e(side.func_186678_a(approachSideWeight(variant)))
				.func_178787_e(up.func_186678_a(approachUpWeight(variant))), side);
	}

	/** Flattens a descending departure tangent onto the horizontal plane; level or rising ones are kept. */
	static Vector3d leveledReturnForward(Vector3d incomingTangent) {
		requireFinite(incomingTangent, "return departure tangent");
		// Example: (3,-4,0) becomes (1,0,0). A straight-down tangent has no horizontal part and
		// falls back to itself, normalized, so it still points down.
		if (incomingTangent.field_72448_b >= 0.0D)
			return safeNormalize(incomingTangent, new Vector3d(0.0D, 0.0D, 1.0D));
		return safeNormalize(new Vector3d(incomingTangent.field_72450_a, 0.0D, incomingTangent.field_72449_c),
				incomingTangent);
	}

	/**
	 * Turns currentDirection toward desiredDirection by at most maximumDegrees using spherical
	 * interpolation, and returns a unit vector. A zero current takes the desired direction, and a
	 * zero desired takes current.
	 */
	static Vector3d steerDirection(Vector3d currentDirection, Vector3d desiredDirection, double maximumDegrees) {
		requireFinite(currentDirection, "current direction");
		requireFinite(desiredDirection, "desired direction");
		if (!Double.isFinite(maximumDegrees) || maximumDegrees < 0.0D)
			throw new IllegalArgumentException("Wood Dragon steering bound must be finite and nonnegative.");
		Vector3d current = safeNormalize(currentDirection, desiredDirection);
		Vector3d desired = safeNormalize(desiredDirection, current);
		double dot = clamp(current.func_72430_b(desired), -1.0D, 1.0D);
		double angle = Math.acos(dot);
		double maximum = Math.toRadians(maximumDegrees);
		// Within the limit, or already aligned, the desired direction is returned as is; a limit
		// of 0 with any real gap returns current.
		if (angle <= maximum || angle < 1.0E-9D)
			return desired;
		if (maximum <= 0.0D)
			return current;
		// Near-opposite directions make the slerp's sine vanish and leave the turn plane
		// undefined, so the method rotates by the limit toward an axis perpendicular to current,
		// built from world up, or from world X when current is nearly vertical.
		if (Math.PI - angle < 1.0E-6D) {
			Vector3d reference = Math.abs(current.field_72448_b) < 0.9D ? new Vector3d(0.0D, 1.0D, 0.0D)
					: new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d perpendicular = safeNormalize(current.func_72431_c(reference), new Vector3d(0.0D, 0.0D, 1.0D));
			return safeNormalize(current.func_186678_a(Math.cos(maximum))
					.func_178787_e(perpendicular.func_186678_a(Math.sin(maximum))), current);
		}
		// Slerp weights for moving maximum/angle of the way. Example: current (0,0,1), desired
		// (1,0,0), limit 30 degrees: angle 90, fraction 1/3, result about (0.5, 0, 0.866).
		double fraction = maximum / angle;
		double sine = Math.sin(angle);
		Vector3d steered = current.func_186678_a(Math.sin((1.0D - fraction) * angle) / sine)
				.func_178787_e(desired.func_186678_a(Math.sin(fraction * angle) / sine));
		return safeNormalize(steered, current);
	}

	/**
	 * Moves from start toward desired but no farther than maximumDistance. Example: start at the
	 * origin, desired (10,0,0) and maximum 4 give (4,0,0).
	 */
	static Vector3d limitStep(Vector3d start, Vector3d desired, double maximumDistance) {
		requireFinite(start, "step start");
		requireFinite(desired, "step destination");
		if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0D)
			throw new IllegalArgumentException("Wood Dragon maximum step must be positive and finite.");
		Vector3d delta = desired.func_178788_d(start);
		double lengthSquared = delta.func_189985_c();
		if (lengthSquared <= maximumDistance * maximumDistance)
			return desired;
		return start.func_178787_e(delta.func_186678_a(maximumDistance / Math.sqrt(lengthSquared)));
	}

	/**
	 * Returns desired if it lies within maximumDistance of launchOrigin, otherwise the point where
	 * the segment from start leaves that sphere. A start already on or beyond the radius, or a
	 * segment of near-zero length, stays at start.
	 */
	static Vector3d clipSegmentToLaunchRadius(Vector3d start, Vector3d desired, Vector3d launchOrigin,
			double maximumDistance) {
		requireFinite(start, "range segment start");
		requireFinite(desired, "range segment destination");
		requireFinite(launchOrigin, "range launch origin");
		if (!Double.isFinite(maximumDistance) || maximumDistance <= 0.0D)
			throw new IllegalArgumentException("Wood Dragon launch range must be positive and finite.");
		double maximumSquared = maximumDistance * maximumDistance;
		if (desired.func_178788_d(launchOrigin).func_189985_c() <= maximumSquared)
			return desired;
		Vector3d fromOrigin = start.func_178788_d(launchOrigin);
		if (fromOrigin.func_189985_c() >= maximumSquared)
			return start;
		Vector3d segment = desired.func_178788_d(start);
		double a = segment.func_189985_c();
		if (a <= EPSILON_SQUARED)
			return start;
		// Solves |fromOrigin + f * segment|² = radius² for f; with start inside, c is negative and
		// the larger root is the exit. Example: origin 0, radius 10, start (6,0,0), desired
		// (14,0,0) give a 64, b 96, c -64, root 0.5, and the point (10,0,0).
		double b = 2.0D * fromOrigin.func_72430_b(segment);
		double c = fromOrigin.func_189985_c() - maximumSquared;
		double discriminant = b * b - 4.0D * a * c;
		if (!Double.isFinite(discriminant) || discriminant < 0.0D)
			return start;
		double fraction = (-b + Math.sqrt(discriminant)) / (2.0D * a);
		return start.func_178787_e(segment.func_186678_a(clamp(fraction, 0.0D, 1.0D)));
	}

	/**
	 * Spreads the remaining correction evenly over the remaining ticks, adds this tick's share to
	 * the velocity, and caps the resulting displacement at maximumDistance. Example: correction
	 * (3,0,0) with 3 ticks left adds (1,0,0). With no ticks left only the velocity counts, and
	 * maximumDistance must be positive or limitStep throws.
	 */
	static Vector3d clientReconciliationStep(Vector3d velocity, Vector3d remainingCorrection, int remainingTicks,
			double maximumDistance) {
		requireFinite(velocity, "client velocity");
		requireFinite(remainingCorrection, "client correction");
		if (remainingTicks < 0)
			throw new IllegalArgumentException("Wood Dragon client correction ticks cannot be negative.");
		Vector3d correctionStep = remainingTicks > 0
				? remainingCorrection.func_186678_a(1.0D / remainingTicks)
				: Vector3d.field_186680_a;
		return limitStep(Vector3d.field_186680_a, velocity.func_178787_e(correctionStep), maximumDistance);
	}

	/**
	 * Bank angle of 8 degrees times sin(pi * t): 0 at both ends, peaking at 8 mid-pass, signed by
	 * the variant's side weight. Invalid input yields 0 instead of throwing.
	 */
	static float bankDegrees(int variant, double progress) {
		if (variant < 0 || variant >= VARIANT_COUNT || !Double.isFinite(progress))
			return 0.0F;
		double t = clamp(progress, 0.0D, 1.0D);
		double sideSign = sideWeight(variant) < 0.0D ? -1.0D : 1.0D;

		return (float) (sideSign * 8.0D * Math.sin(Math.PI * t));
	}

	static boolean isFinite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}

	/**
	 * Cube of side 2 * ATTACK_HALF_WIDTH centered on the projectile.
	 */
	static AxisAlignedBB projectileEnvelope(Vector3d center) {
		requireFinite(center, "projectile center");
		return new AxisAlignedBB(center.field_72450_a - ATTACK_HALF_WIDTH,
				center.field_72448_b - ATTACK_HALF_WIDTH, center.field_72449_c - ATTACK_HALF_WIDTH,
				center.field_72450_a + ATTACK_HALF_WIDTH, center.field_72448_b + ATTACK_HALF_WIDTH,
				center.field_72449_c + ATTACK_HALF_WIDTH);
	}

	/**
	 * The hit cube is fixed in size and moves in a straight line, so the box around its two end
	 * positions contains every position between them.
	 */
	static AxisAlignedBB projectileSweepEnvelope(Vector3d start, Vector3d end, double fromFraction, double toFraction) {
		requireFinite(start, "projectile sweep start");
		requireFinite(end, "projectile sweep end");
		if (!Double.isFinite(fromFraction) || !Double.isFinite(toFraction)
				|| fromFraction < 0.0D || toFraction > 1.0D || fromFraction > toFraction)
			throw new IllegalArgumentException("Wood Dragon projectile sweep fractions are invalid.");
		return union(projectileEnvelope(interpolate(start, end, fromFraction)),
				projectileEnvelope(interpolate(start, end, toFraction)));
	}

	/**
	 * Places the body box at origin, turns it to face tangent and rolls it, then returns its
	 * axis-aligned bound. The box center is mapped into world space, and each world half-extent is
	 * the sum of the absolute projections of the three rotated half-axes, plus
	 * BODY_CLEARANCE_MARGIN.
	 */
	static AxisAlignedBB bodyEnvelope(Vector3d origin, Vector3d tangent, float rollDegrees) {
		requireFinite(origin, "body origin");
		requireFinite(tangent, "body tangent");
		if (!Float.isFinite(rollDegrees))
			throw new IllegalArgumentException("Wood Dragon body roll must be finite.");
		Vector3d forward = safeNormalize(tangent, new Vector3d(0.0D, 0.0D, 1.0D));
		// Local Z points backward, so the body box's positive Z extends behind the origin.
		Vector3d localZ = forward.func_186678_a(-1.0D);
		// Horizontal side axis; for forward (0,0,1) it is (-1,0,0), and localY comes out as
		// (0,1,0).
		Vector3d localX = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
				new Vector3d(-1.0D, 0.0D, 0.0D));
		Vector3d localY = safeNormalize(localZ.func_72431_c(localX), new Vector3d(0.0D, 1.0D, 0.0D));
		double radians = Math.toRadians(rollDegrees);
		double cosine = Math.cos(radians);
		double sine = Math.sin(radians);
		// Rolls the side and up axes about local Z by rollDegrees; local Z is unchanged.
		Vector3d rolledX = localX.func_186678_a(cosine).func_178787_e(localY.func_186678_a(sine));
		Vector3d rolledY = localY.func_186678_a(cosine).func_178788_d(localX.func_186678_a(sine));
		double centerX = (BODY_MIN_X + BODY_MAX_X) * 0.5D;
		double centerY = (BODY_MIN_Y + BODY_MAX_Y) * 0.5D;
		double centerZ = (BODY_MIN_Z + BODY_MAX_Z) * 0.5D;
		double halfX = (BODY_MAX_X - BODY_MIN_X) * 0.5D;
		double halfY = (BODY_MAX_Y - BODY_MIN_Y) * 0.5D;
		double halfZ = (BODY_MAX_Z - BODY_MIN_Z) * 0.5D;
		Vector3d center = origin.func_178787_e(rolledX.func_186678_a(centerX))
				.func_178787_e(rolledY.func_186678_a(centerY)).func_178787_e(localZ.func_186678_a(centerZ));
		// Example: unrolled and facing (0,0,1), the extents are halfX, halfY and halfZ, each plus
		// 0.5.
		double extentX = Math.abs(rolledX.field_72450_a) * halfX + Math.abs(rolledY.field_72450_a) * halfY
				+ Math.abs(localZ.field_72450_a) * halfZ + BODY_CLEARANCE_MARGIN;
		double extentY = Math.abs(rolledX.field_72448_b) * halfX + Math.abs(rolledY.field_72448_b) * halfY
				+ Math.abs(localZ.field_72448_b) * halfZ + BODY_CLEARANCE_MARGIN;
		double extentZ = Math.abs(rolledX.field_72449_c) * halfX + Math.abs(rolledY.field_72449_c) * halfY
				+ Math.abs(localZ.field_72449_c) * halfZ + BODY_CLEARANCE_MARGIN;
		return new AxisAlignedBB(center.field_72450_a - extentX, center.field_72448_b - extentY,
				center.field_72449_c - extentZ, center.field_72450_a + extentX, center.field_72448_b + extentY,
				center.field_72449_c + extentZ);
	}

	/**
	 * Bounds the body over part of a step by sampling nine poses between fromFraction and
	 * toFraction and taking their union. Position and roll are interpolated linearly; heading goes
	 * through yaw and pitch so the body turns the short way round.
	 */
	static AxisAlignedBB bodySweepEnvelope(Vector3d start, Vector3d end, Vector3d startTangent, Vector3d endTangent,
			float startRoll, float endRoll, double fromFraction, double toFraction) {
		requireFinite(start, "body sweep start");
		requireFinite(end, "body sweep end");
		requireFinite(startTangent, "body sweep start tangent");
		requireFinite(endTangent, "body sweep end tangent");
		if (!Float.isFinite(startRoll) || !Float.isFinite(endRoll) || !Double.isFinite(fromFraction)
				|| !Double.isFinite(toFraction) || fromFraction < 0.0D || toFraction > 1.0D
				|| fromFraction > toFraction)
			throw new IllegalArgumentException("Wood Dragon body sweep parameters are invalid.");
		// The start falls back to yaw and pitch 0 for a zero tangent, and the end falls back to
		// the start's angles, so a zero end tangent keeps the start heading.
		float startYaw = yawDegreesToward(startTangent, 0.0F);
		float startPitch = pitchDegreesToward(startTangent, 0.0F);
		float endYaw = yawDegreesToward(endTangent, startYaw);
		float endPitch = pitchDegreesToward(endTangent, startPitch);
		AxisAlignedBB sampled = null;
		for (int sample = 0; sample <= 8; sample++) {
			double fraction = fromFraction + (toFraction - fromFraction) * sample / 8.0D;
			AxisAlignedBB pose = bodyEnvelope(interpolate(start, end, fraction),
					interpolateVisualDirection(startYaw, startPitch, endYaw, endPitch, fraction),
					interpolate(startRoll, endRoll, fraction));
			sampled = sampled == null ? pose : union(sampled, pose);
		}
		// At the exact ends the pose built from the raw tangent is added as well, alongside the
		// one rebuilt from yaw and pitch.
		if (fromFraction == 0.0D)
			sampled = union(sampled, bodyEnvelope(start, startTangent, startRoll));
		if (toFraction == 1.0D)
			sampled = union(sampled, bodyEnvelope(end, endTangent, endRoll));
		return sampled;
	}

	/**
	 * Heading in degrees: +Z gives 0, +X gives -90 and -X gives 90. Zero or nonfinite directions
	 * return fallback.
	 */
	static float yawDegreesToward(Vector3d direction, float fallback) {
		if (!isFinite(direction) || direction.func_189985_c() < EPSILON_SQUARED)
			return fallback;
		Vector3d normalized = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		return (float) Math.toDegrees(Math.atan2(-normalized.field_72450_a, normalized.field_72449_c));
	}

	/**
	 * Positive pitch means the direction rises; straight up gives 90.
	 */
	static float pitchDegreesToward(Vector3d direction, float fallback) {
		if (!isFinite(direction) || direction.func_189985_c() < EPSILON_SQUARED)
			return fallback;
		Vector3d normalized = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		double horizontal = Math.sqrt(normalized.field_72450_a * normalized.field_72450_a
				+ normalized.field_72449_c * normalized.field_72449_c);
		return (float) Math.toDegrees(Math.atan2(normalized.field_72448_b, horizontal));
	}

	/**
	 * Moves current toward target the short way round by at most maximumDelta; the result is not
	 * wrapped. Example: current 170, target -170, limit 5: the wrapped difference is 20, giving
	 * 175.
	 */
	static float approachDegrees(float current, float target, float maximumDelta) {
		if (!Float.isFinite(current) || !Float.isFinite(target) || !Float.isFinite(maximumDelta)
				|| maximumDelta < 0.0F)
			throw new IllegalArgumentException("Wood Dragon angular approach is invalid.");
		return current + (float) clamp(wrapDegrees(target - current), -maximumDelta, maximumDelta);
	}

	/**
	 * Inverse of yawDegreesToward and pitchDegreesToward: yaw 0 and pitch 0 give (0,0,1), yaw -90
	 * gives (1,0,0), and the result always has unit length.
	 */
	static Vector3d forwardFromYawPitch(float yawDegrees, float pitchDegrees) {
		if (!Float.isFinite(yawDegrees) || !Float.isFinite(pitchDegrees))
			throw new IllegalArgumentException("Wood Dragon visual orientation must be finite.");
		double yaw = Math.toRadians(yawDegrees);
		double pitch = Math.toRadians(pitchDegrees);
		double horizontal = Math.cos(pitch);
		return new Vector3d(-Math.sin(yaw) * horizontal, Math.sin(pitch),
				Math.cos(yaw) * horizontal);
	}

	private static Vector3d interpolateVisualDirection(float startYaw, float startPitch, float endYaw,
			float endPitch, double fraction) {
		// Yaw follows the shortest wrapped difference so it never swings the long way; pitch is
		// interpolated directly.
		float yaw = startYaw + wrapDegrees(endYaw - startYaw) * (float) fraction;
		float pitch = interpolate(startPitch, endPitch, fraction);
		return forwardFromYawPitch(yaw, pitch);
	}

	/**
	 * The top is exclusive for a point but inclusive for an envelope in
	 * isEnvelopeWithinBuildHeight; both reject an empty or reversed height range.
	 */
	static boolean isPointWithinBuildHeight(Vector3d point, int minimumBuildHeight, int maximumBuildHeight) {
		return isFinite(point) && maximumBuildHeight > minimumBuildHeight
				&& point.field_72448_b >= minimumBuildHeight && point.field_72448_b < maximumBuildHeight;
	}

	/**
	 * Checks only the vertical extent; the horizontal bounds are not tested.
	 */
	static boolean isEnvelopeWithinBuildHeight(AxisAlignedBB envelope, int minimumBuildHeight, int maximumBuildHeight) {
		return envelope != null && maximumBuildHeight > minimumBuildHeight
				&& Double.isFinite(envelope.field_72338_b) && Double.isFinite(envelope.field_72337_e)
				&& envelope.field_72338_b >= minimumBuildHeight && envelope.field_72337_e <= maximumBuildHeight;
	}

	private static void requireVariant(int variant) {
		if (variant < 0 || variant >= VARIANT_COUNT)
			throw new IllegalArgumentException("Wood Dragon path variant is out of range.");
	}

	/**
	 * The sign of this weight sets only the bank direction in bankDegrees.
	 */
	private static double sideWeight(int variant) {
		switch (variant) {
		case 0:
			return 1.0D;
		case 1:
			return -1.0D;
		case 2:
			return 0.72D;
		case 3:
			return -0.72D;
		case 4:
			return 0.25D;
		default:
			return -0.38D;
		}
	}

	/**
	 * Weight of forward in returnApproachDirection; a negative value makes the final leg head
	 * partly back against the incoming direction.
	 */
	private static double approachForwardWeight(int variant) {
		switch (variant) {
		case 0:
		case 1:
			return 0.15D;
		case 2:
		case 3:
			return -0.35D;
		case 4:
			return 0.05D;
		default:
			return -0.15D;
		}
	}

	/**
	 * Variants 0/1 and 2/3 share their forward and up weights and mirror this side weight, giving
	 * left and right versions of the same turn.
	 */
	private static double approachSideWeight(int variant) {
		switch (variant) {
		case 0:
			return 1.0D;
		case 1:
			return -1.0D;
		case 2:
			return 0.75D;
		case 3:
			return -0.75D;
		case 4:
			return 0.3D;
		default:
			return -0.45D;
		}
	}

	private static double approachUpWeight(int variant) {
		switch (variant) {
		case 0:
		case 1:
			return 0.0D;
		case 2:
		case 3:
			return -0.45D;
		case 4:
			return -0.95D;
		default:
			return 0.72D;
		}
	}

	/**
	 * Bernstein form of a cubic Bezier; progress is clamped to 0..1.
	 */
	private static Vector3d cubicBezier(Vector3d start, Vector3d firstControl, Vector3d secondControl, Vector3d end,
			double progress) {
		double t = clamp(progress, 0.0D, 1.0D);
		double inverse = 1.0D - t;
		return start.func_186678_a(inverse * inverse * inverse)
				.func_178787_e(firstControl.func_186678_a(3.0D * inverse * inverse * t))
				.func_178787_e(secondControl.func_186678_a(3.0D * inverse * t * t))
				.func_178787_e(end.func_186678_a(t * t * t));
	}

	/**
	 * Samples the curve at 16 equal parameter steps to measure its chord length, then walks the
	 * chords again to the one containing the requested fraction of that length and interpolates
	 * the parameter inside it. Example: total length 32 and progress 0.5 target length 16; if that
	 * falls 25% into chord 5, the parameter is (4 + 0.25) / 16.
	 */
	private static Vector3d constantSpeedCubicBezier(Vector3d start, Vector3d firstControl, Vector3d secondControl,
			Vector3d end, double progress) {
		double bounded = clamp(progress, 0.0D, 1.0D);
		if (bounded <= 0.0D)
			return start;
		if (bounded >= 1.0D)
			return end;
		Vector3d previous = start;
		double totalLength = 0.0D;
		for (int sample = 1; sample <= TURN_ARC_LENGTH_SAMPLES; sample++) {
			Vector3d point = cubicBezier(start, firstControl, secondControl, end,
					sample / (double) TURN_ARC_LENGTH_SAMPLES);
			totalLength += Math.sqrt(point.func_72436_e(previous));
			previous = point;
		}
		// A curve of near-zero or nonfinite length falls back to a straight line between its ends.
		if (!Double.isFinite(totalLength) || totalLength <= Math.sqrt(EPSILON_SQUARED))
			return interpolate(start, end, bounded);
		double desiredLength = totalLength * bounded;
		double traversedLength = 0.0D;
		previous = start;
		for (int sample = 1; sample <= TURN_ARC_LENGTH_SAMPLES; sample++) {
			double sampleProgress = sample / (double) TURN_ARC_LENGTH_SAMPLES;
			Vector3d point = cubicBezier(start, firstControl, secondControl, end, sampleProgress);
			double segmentLength = Math.sqrt(point.func_72436_e(previous));
			double nextLength = traversedLength + segmentLength;
			// The last chord always answers, so rounding in the running sum cannot leave the loop
			// without a result.
			if (desiredLength <= nextLength || sample == TURN_ARC_LENGTH_SAMPLES) {
				double localProgress = segmentLength <= Math.sqrt(EPSILON_SQUARED) ? 0.0D
						: clamp((desiredLength - traversedLength) / segmentLength, 0.0D, 1.0D);
				double remapped = (sample - 1 + localProgress) / TURN_ARC_LENGTH_SAMPLES;
				return cubicBezier(start, firstControl, secondControl, end, remapped);
			}
			traversedLength = nextLength;
			previous = point;
		}
		return end;
	}

	/**
	 * Always returns a unit vector: requested if finite and non-zero, else fallback, else +Z.
	 */
	private static Vector3d safeNormalize(Vector3d requested, Vector3d fallback) {
		Vector3d selected = isFinite(requested) && requested.func_189985_c() >= EPSILON_SQUARED ? requested
				: fallback;
		if (!isFinite(selected) || selected.func_189985_c() < EPSILON_SQUARED)
			selected = new Vector3d(0.0D, 0.0D, 1.0D);
		return selected.func_186678_a(1.0D / Math.sqrt(selected.func_189985_c()));
	}

	private static void requireFinite(Vector3d value, String label) {
		if (!isFinite(value))
			throw new IllegalArgumentException("Wood Dragon " + label + " must be finite.");
	}

	/**
	 * Scrambles the seed with alternating xor-shift and multiply steps before variantFor reduces
	 * it modulo 6.
	 */
	private static int mix(int value) {
		int mixed = value;
		mixed ^= mixed >>> 16;
		mixed *= 0x7FEB352D;
		mixed ^= mixed >>> 15;
		mixed *= 0x846CA68B;
		mixed ^= mixed >>> 16;
		return mixed;
	}

	/**
	 * Linear interpolation; fractions outside 0..1 extrapolate.
	 */
	private static Vector3d interpolate(Vector3d start, Vector3d end, double fraction) {
		return start.func_178787_e(end.func_178788_d(start).func_186678_a(fraction));
	}

	private static float interpolate(float start, float end, double fraction) {
		return (float) (start + ((double) end - start) * fraction);
	}

	/**
	 * Smallest box containing both boxes.
	 */
	private static AxisAlignedBB union(AxisAlignedBB first, AxisAlignedBB second) {
		return new AxisAlignedBB(Math.min(first.field_72340_a, second.field_72340_a),
				Math.min(first.field_72338_b, second.field_72338_b),
				Math.min(first.field_72339_c, second.field_72339_c),
				Math.max(first.field_72336_d, second.field_72336_d),
				Math.max(first.field_72337_e, second.field_72337_e),
				Math.max(first.field_72334_f, second.field_72334_f));
	}

	/**
	 * Maps degrees into [-180, 180); Java's % keeps the sign of the value, so both directions need
	 * correcting. Example: 340 becomes -20 and -340 becomes 20.
	 */
	private static float wrapDegrees(float value) {
		float wrapped = value % 360.0F;
		if (wrapped >= 180.0F)
			wrapped -= 360.0F;
		if (wrapped < -180.0F)
			wrapped += 360.0F;
		return wrapped;
	}
}
