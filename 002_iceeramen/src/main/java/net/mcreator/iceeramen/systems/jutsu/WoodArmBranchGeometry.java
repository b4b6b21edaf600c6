/*
 * Computes points along six curved tendrils that fan out between a start and an end point, can
 * bend them into a coil around a target, and steers a tracking point toward a goal. point builds a
 * frame around the start-to-end line and offsets each branch radially and tangentially by amounts
 * that vanish at both ends. wrapPoint calls point once toward the travel end and once toward the
 * target centre, then blends between the two results. All per-branch variation comes from hashing
 * the seed with the branch index, so equal inputs give equal points. Branch masks use one bit per
 * index.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/** Deterministic tendril geometry. Variation is a stable function of seed, branch index and progress. */
public final class WoodArmBranchGeometry {

	/**
	 * Every method that takes a branch index rejects values outside 0 to BRANCH_COUNT - 1;
	 * FULL_BRANCH_MASK sets all six low bits, which is 63.
	 */
	public static final int BRANCH_COUNT = 6;
	public static final int FULL_BRANCH_MASK = (1 << BRANCH_COUNT) - 1;
	private static final double TWO_PI = Math.PI * 2.0;
	private static final double FAN_RADIUS_PER_BLOCK = 0.12;
	private static final double MIN_FAN_RADIUS = 0.8;
	private static final double MAX_FAN_RADIUS = 2.8;
	public static final double MAX_TRAVEL_CURVE_OFFSET = 3.5;
	/**
	 * Tracking tuning used by steerTrackingPoint: desired speed is 0.35 of the remaining gap,
	 * speed is capped at 1.25 per step, and velocity may change by at most 0.28 per step.
	 */
	public static final double TRACKING_RESPONSE = 0.35;
	public static final double MAX_TRACKING_SPEED = 1.25;
	public static final double MAX_TRACKING_ACCELERATION = 0.28;
	/**
	 * Coil radius around the target centre before per-branch jitter, and the vertical swing above
	 * or below it.
	 */
	private static final double WRAP_RADIUS = 0.72;
	private static final double WRAP_HALF_HEIGHT = 0.82;

	private WoodArmBranchGeometry() {
	}

	public static Vector3d point(Vector3d start, Vector3d end, int seed, int branchIndex, double progress) {
		requireEndpoint(start, "start");
		requireEndpoint(end, "end");
		requireBranchIndex(branchIndex);
		if (!Double.isFinite(progress))
			throw new IllegalArgumentException("Wood Arm branch progress must be finite.");
		// Progress is clamped, so any value outside 0..1 returns the matching endpoint unchanged.
		double t = MathHelper.func_151237_a(progress, 0.0, 1.0);
		if (t <= 0.0)
			return start;
		if (t >= 1.0)
			return end;
		Vector3d delta = end.func_178788_d(start);
		// Coincident endpoints give no direction to build a frame from, so every branch returns
		// the start.
		if (delta.func_189985_c() < 1.0E-8)
			return start;
		Vector3d forward = delta.func_72432_b();
		// A cross product with an axis nearly parallel to forward is close to zero, so the Y
		// reference is swapped for X when forward is mostly vertical (|y| > 0.86).
		Vector3d reference = Math.abs(forward.field_72448_b) > 0.86 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
		Vector3d side = safeNormalize(forward.func_72431_c(reference), new Vector3d(1.0, 0.0, 0.0));
		Vector3d up = safeNormalize(side.func_72431_c(forward), new Vector3d(0.0, 1.0, 0.0));
		// Hashing the seed with the branch index gives each branch its own stable values; further
		// values are drawn by hashing mixed again with different constants.
		int mixed = mix(seed ^ branchIndex * 0x6D2B79F5);
		double seedTurn = unit(mixed) * 0.20 - 0.10;
		// Branches sit 60 degrees apart around the axis, shifted by a seedTurn of -0.10 to 0.10
		// radians; for example, branch 2 sits at 2π/3 plus its turn.
		double angle = TWO_PI * branchIndex / BRANCH_COUNT + seedTurn;
		Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
		// tangent is radial turned a quarter turn in the same plane, so twist moves the point
		// around the axis rather than away from it.
		Vector3d tangent = side.func_186678_a(-Math.sin(angle)).func_178787_e(up.func_186678_a(Math.cos(angle)));
		// The envelope is 0 at both ends and 1 at t = 0.5, so every offset below fades out and the
		// curve meets start and end exactly.
		double envelope = Math.sin(Math.PI * t);
		// The fan widens with endpoint distance: 10 blocks gives 1.2, 5 blocks gives 0.6, raised
		// to 0.8, and 30 blocks gives 3.6, lowered to 2.8.
		double fanRadius = MathHelper.func_151237_a(delta.func_72433_c() * FAN_RADIUS_PER_BLOCK, MIN_FAN_RADIUS, MAX_FAN_RADIUS);
		// spread is 88 to 100 percent of fanRadius, winding is 10 to 14 percent, and phase is any
		// angle.
		double spread = fanRadius * (0.88 + 0.12 * unit(mix(mixed ^ 0x51ED270B)));
		double winding = fanRadius * (0.10 + 0.04 * unit(mix(mixed ^ 0x68BC21EB)));
		double phase = TWO_PI * unit(mix(mixed ^ 0x02E5BE93));
		// Branch indices 0 to 5 get frequencies 1.55, 1.85, 2.15, 1.55, 1.85, 2.15, so
		// neighbouring branches twist at different rates.
		double frequency = 1.55 + 0.30 * (branchIndex % 3);
		double twist = Math.sin(TWO_PI * frequency * t + phase) * winding * envelope;
		double secondary = Math.sin(Math.PI * (2.0 * t + branchIndex / 3.0)) * fanRadius * 0.11 * envelope;
		return start.func_178787_e(delta.func_186678_a(t))
				.func_178787_e(radial.func_186678_a(spread * envelope + secondary))
				.func_178787_e(tangent.func_186678_a(twist));
	}

	/**
	 * wrapProgress 0 gives exactly the travel path from point(start, travelEnd) and 1 gives the
	 * coil path; the smootherstep blend eases the change at both ends.
	 */
	public static Vector3d wrapPoint(Vector3d start, Vector3d travelEnd, Vector3d targetCenter,
			int seed, int branchIndex, double progress, double wrapProgress) {
		requireEndpoint(start, "start");
		requireEndpoint(travelEnd, "travel end");
		requireEndpoint(targetCenter, "wrap center");
		requireBranchIndex(branchIndex);
		if (!Double.isFinite(progress) || !Double.isFinite(wrapProgress))
			throw new IllegalArgumentException("Wood Arm wrap progress must be finite.");
		double t = MathHelper.func_151237_a(progress, 0.0, 1.0);
		double blend = smootherStep(MathHelper.func_151237_a(wrapProgress, 0.0, 1.0));
		Vector3d travelPoint = point(start, travelEnd, seed, branchIndex, t);
		if (blend <= 0.0)
			return travelPoint;

		Vector3d approach = targetCenter.func_178788_d(start);
		Vector3d horizontal = new Vector3d(approach.field_72450_a, 0.0, approach.field_72449_c);
		// An approach straight up or down has no horizontal part and falls back to +Z.
		horizontal = safeNormalize(horizontal, new Vector3d(0.0, 0.0, 1.0));
		Vector3d side = new Vector3d(-horizontal.field_72449_c, 0.0, horizontal.field_72450_a);

		// Deterministic per-branch phase offset derived from the seed.
		int mixed = mix(seed ^ branchIndex * 0x6D2B79F5);
		// This repeats point's per-branch angle, so the coil starts at the angle where the branch
		// fanned out.
		double seedTurn = unit(mixed) * 0.20 - 0.10;
		double branchPhase = TWO_PI * branchIndex / BRANCH_COUNT + seedTurn;
		// nearTarget stays 0 until t = 0.48 and rises smoothly to 1 at t = 1; at t = 0.74 it is
		// 0.5.
		double nearTarget = smootherStep(MathHelper.func_151237_a((t - 0.48) / 0.52, 0.0, 1.0));
		// radial lies in the horizontal plane, so across that stretch each branch sweeps an extra
		// 1.35 turns around the vertical line through the target.
		double angle = branchPhase + TWO_PI * 1.35 * nearTarget;
		double radius = WRAP_RADIUS * (0.88 + 0.12 * unit(mix(mixed ^ 0x51ED270B)));
		Vector3d radial = horizontal.func_186678_a(Math.cos(angle)).func_178787_e(side.func_186678_a(Math.sin(angle)));
		// Once multiplied by nearTarget, the vertical term of an even branch first rises, peaking
		// at nearTarget 0.25, then ends 0.82 below the centre; odd branches mirror this, and the
		// 0.16·sin(branchPhase) term staggers them.
		double verticalDirection = branchIndex % 2 == 0 ? 1.0 : -1.0;
		double vertical = WRAP_HALF_HEIGHT * verticalDirection * (1.0 - 2.0 * nearTarget)
				+ 0.16 * Math.sin(branchPhase);
		// point toward targetCenter returns targetCenter itself at t = 1, so the wrapped path ends
		// on the coil around the centre.
		Vector3d wrappedPoint = point(start, targetCenter, seed, branchIndex, t)
				.func_178787_e(radial.func_186678_a(radius * nearTarget))
				.func_72441_c(0.0, vertical * nearTarget, 0.0);
		return travelPoint.func_178787_e(wrappedPoint.func_178788_d(travelPoint).func_186678_a(blend));
	}

	/** Moves the tracking point toward the desired point with limited acceleration and speed, kept within range of the start. */
	public static TrackingStep steerTrackingPoint(Vector3d start, Vector3d current, Vector3d desired,
			Vector3d priorVelocity, double maximumRange) {
		requireEndpoint(start, "tracking start");
		requireEndpoint(current, "current tracking point");
		requireEndpoint(desired, "desired tracking point");
		requireEndpoint(priorVelocity, "tracking velocity");
		if (!Double.isFinite(maximumRange) || maximumRange <= 0.0)
			throw new IllegalArgumentException("Wood Arm tracking range must be positive and finite.");
		// The goal is pulled back within maximumRange of start before steering, so the point never
		// chases past that sphere.
		Vector3d boundedDesired = clampToRange(start, desired, maximumRange);
		Vector3d remaining = boundedDesired.func_178788_d(current);
		double distance = remaining.func_72433_c();
		// Desired speed grows with the gap and is capped: a 2-block gap asks for 0.7, a 10-block
		// gap asks for 3.5, capped to 1.25, and a gap under 1e-6 asks to stop.
		Vector3d desiredVelocity = distance <= 1.0E-6
				? Vector3d.field_186680_a
				: remaining.func_72432_b().func_186678_a(Math.min(MAX_TRACKING_SPEED, distance * TRACKING_RESPONSE));
		Vector3d velocityChange = desiredVelocity.func_178788_d(priorVelocity);
		// Limiting the change from priorVelocity to 0.28 means turning or braking takes several
		// steps.
		if (velocityChange.func_189985_c() > MAX_TRACKING_ACCELERATION * MAX_TRACKING_ACCELERATION)
			velocityChange = velocityChange.func_72432_b().func_186678_a(MAX_TRACKING_ACCELERATION);
		Vector3d velocity = priorVelocity.func_178787_e(velocityChange);
		// A limited change added to an already fast prior velocity can still pass the cap, so
		// speed is clamped again.
		if (velocity.func_189985_c() > MAX_TRACKING_SPEED * MAX_TRACKING_SPEED)
			velocity = velocity.func_72432_b().func_186678_a(MAX_TRACKING_SPEED);
		Vector3d candidate = current.func_178787_e(velocity);
		// The step is clamped to range again, and the returned velocity is the displacement
		// actually applied, which can be shorter than the steered velocity.
		candidate = clampToRange(start, candidate, maximumRange);
		return new TrackingStep(candidate, candidate.func_178788_d(current));
	}

	/**
	 * Throws for an index outside 0 to 5, so isBranchActive throws too instead of returning false.
	 */
	public static int branchBit(int branchIndex) {
		requireBranchIndex(branchIndex);
		return 1 << branchIndex;
	}

	public static boolean isBranchActive(int mask, int branchIndex) {
		return (mask & branchBit(branchIndex)) != 0;
	}

	private static void requireEndpoint(Vector3d endpoint, String name) {
		if (!ChidoriTechniqueSupport.isFinite(endpoint))
			throw new IllegalArgumentException("Wood Arm branch " + name + " must be finite.");
	}

	private static void requireBranchIndex(int branchIndex) {
		if (branchIndex < 0 || branchIndex >= BRANCH_COUNT)
			throw new IllegalArgumentException("Wood Arm branch index is invalid: " + branchIndex);
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// A null or near-zero vector uses the normalized fallback instead of normalizing noise.
		return vector == null || vector.func_189985_c() < 1.0E-8 ? fallback.func_72432_b() : vector.func_72432_b();
	}

	/**
	 * Integer hash built from xor-shifts and multiplications; Java int multiplication wraps on
	 * overflow, so every seed yields a 32-bit result.
	 */
	private static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		return value ^ (value >>> 16);
	}

	/**
	 * Keeps the low 24 bits and divides by 2^24 - 1, giving a value from 0 to 1 inclusive.
	 */
	private static double unit(int value) {
		return (value & 0xFFFFFF) / 16_777_215.0;
	}

	/**
	 * Smootherstep 6x^5 - 15x^4 + 10x^3 maps 0, 0.5 and 1 to themselves, with zero slope at both
	 * ends; callers clamp the input to 0..1 first.
	 */
	private static double smootherStep(double value) {
		return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
	}

	/**
	 * A point within maximumRange is returned as is; a farther one is moved onto the sphere of
	 * that radius along the same direction, and squared lengths avoid a square root.
	 */
	private static Vector3d clampToRange(Vector3d start, Vector3d point, double maximumRange) {
		Vector3d offset = point.func_178788_d(start);
		return offset.func_189985_c() <= maximumRange * maximumRange ? point
				: start.func_178787_e(offset.func_72432_b().func_186678_a(maximumRange));
	}

	/** The new tracking point and the displacement applied in this step. */
	public static final class TrackingStep {
		private final Vector3d point;
		/**
		 * The displacement from the previous point, measured after range clamping.
		 */
		private final Vector3d velocity;

		private TrackingStep(Vector3d point, Vector3d velocity) {
			this.point = point;
			this.velocity = velocity;
		}

		public Vector3d getPoint() {
			return point;
		}

		public Vector3d getVelocity() {
			return velocity;
		}
	}
}
