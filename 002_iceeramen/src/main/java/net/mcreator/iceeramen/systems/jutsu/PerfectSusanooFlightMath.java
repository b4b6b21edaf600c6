/*
 * Stateless per-tick calculations for a flight mode. A throttle multiplier kept within [1, 3] is
 * nudged by forward input each tick and can get a decaying ground-launch bonus on top. The
 * resulting multiplier sets the per-tick chakra cost and drives an Elytra-style thrust that eases
 * velocity toward a target along the look direction. Separate helpers cap velocity when movement
 * authority is below one, using the steady speed of a per-tick retention loop, and step a bank
 * angle toward strafe input. Non-finite or out-of-range inputs are rejected with
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure movement calculations for the active Perfect Susanoo Elytra flight
 * abilities.
 */
public final class PerfectSusanooFlightMath {
	/**
	 * Ticks over which the ground-launch bonus decays to zero, which is 2 seconds at 20 ticks per
	 * second.
	 */
	public static final int GROUND_LAUNCH_TICKS = 40;
	/**
	 * Ticks that speedMultiplier takes to ramp a held throttle linearly from 1x to 3x.
	 */
	public static final int ACCELERATION_TICKS = 200;
	public static final double GROUND_LAUNCH_MULTIPLIER = 2.0D;
	// The held-W throttle has a 1x floor; the context-only launch boost adds to it.
	public static final double MINIMUM_SPEED_MULTIPLIER = 1.0D;
	public static final double MAXIMUM_SPEED_MULTIPLIER = 3.0D;
	public static final double GROUND_VERTICAL_IMPULSE = 0.9D;
	public static final double MINIMUM_GROUND_FORWARD_SPEED = 0.8D;
	public static final double ELYTRA_TARGET_SPEED_AT_ONE_X = 0.8D;
	/**
	 * Fraction of the gap between current and target velocity that is closed on each thrust call.
	 */
	public static final double ELYTRA_TARGET_RESPONSE = 0.08D;
	public static final double ELYTRA_FORWARD_THRUST_AT_ONE_X = 0.008D;
	/**
	 * Retention factors for steadyStateEnvelope: 0.91 allows about 10.1 times the per-tick input
	 * (0.91/0.09), and 0.6 allows 1.5 times.
	 */
	public static final double CREATIVE_HORIZONTAL_RETENTION = 0.91D;
	public static final double CREATIVE_VERTICAL_RETENTION = 0.6D;
	public static final double THROTTLE_STEP_PER_TICK = 0.01D;
	public static final double MAXIMUM_BANK_DEGREES = 30.0D;
	public static final double BANK_DEGREES_PER_SECOND = 108.0D;
	/**
	 * 5.4 degrees per tick, so a full 30 degree bank levels out in 6 ticks: five steps reach 3.0,
	 * then the last step snaps to 0.
	 */
	public static final double BANK_DEGREES_PER_TICK = BANK_DEGREES_PER_SECOND / 20.0D;
	public static final double CHAKRA_PER_SECOND_AT_ONE_X = 10.0D;
	public static final int TICKS_PER_SECOND = 20;

	private PerfectSusanooFlightMath() {
	}

	/**
	 * Full forward input adds 0.01 per tick, so 1x to 3x takes 200 ticks. The stored value is
	 * clamped before the step, so an out-of-range throttle is pulled back into [1, 3]. Input up to
	 * 1.0001 in magnitude is accepted and then limited to [-1, 1].
	 */
	public static double adjustBaseThrottle(double currentThrottleMultiplier, float forwardInput) {
		if (!Double.isFinite(currentThrottleMultiplier) || !Float.isFinite(forwardInput)
				|| Math.abs(forwardInput) > 1.0001F) {
			throw new IllegalArgumentException("Perfect Susanoo throttle input must be finite/normalized.");
		}
		double current = boundedMultiplier(currentThrottleMultiplier);
		double input = MathHelper.func_76131_a(forwardInput, -1.0F, 1.0F);
		return boundedMultiplier(current + input * THROTTLE_STEP_PER_TICK);
	}

	public static double adjustBaseThrottleForFlightTick(double currentThrottleMultiplier,
			float forwardInput, long bufferedFlightTicks) {
		// With no buffered flight ticks the input is ignored and not validated; the throttle is
		// only clamped.
		if (bufferedFlightTicks <= 0L) {
			if (!Double.isFinite(currentThrottleMultiplier)) {
				throw new IllegalArgumentException("Perfect Susanoo base throttle must be finite.");
			}
			return boundedMultiplier(currentThrottleMultiplier);
		}
		return adjustBaseThrottle(currentThrottleMultiplier, forwardInput);
	}

	/**
	 * Cubic ease-out from 1.0 down to 0. At tick 20 the progress is 0.5 and the bonus is 0.5^3 =
	 * 0.125; from tick 40 onward it is 0. Negative ticks count as 0, which gives the full bonus.
	 */
	public static double groundLaunchBonus(boolean launchedFromGround, long bufferedFlightTicks) {
		if (!launchedFromGround) {
			return 0.0D;
		}
		long elapsed = Math.max(0L, bufferedFlightTicks);
		double progress = clamp01((double)elapsed / (double)GROUND_LAUNCH_TICKS);
		return (GROUND_LAUNCH_MULTIPLIER - MINIMUM_SPEED_MULTIPLIER) * Math.pow(1.0D - progress, 3.0D);
	}

	/**
	 * Combines the buffered W throttle with the transient ground-launch bonus, then
	 * reapplies the controller clamp.
	 */
	public static double effectiveSpeedMultiplier(double baseThrottleMultiplier, boolean launchedFromGround,
			long bufferedFlightTicks) {
		if (!Double.isFinite(baseThrottleMultiplier)) {
			throw new IllegalArgumentException("Perfect Susanoo base throttle must be finite.");
		}
		// Clamp, add, then clamp again, so the bonus only helps below the cap. For example, a base
		// of 2.5 plus a bonus of 1.0 gives 3.0, not 3.5.
		return boundedMultiplier(
				boundedMultiplier(baseThrottleMultiplier)
						+ groundLaunchBonus(launchedFromGround, bufferedFlightTicks));
	}

	/**
	 * Simulates W held since launch: the throttle is 1 + 2 × elapsed/200. At tick 20 this is 1.2,
	 * and with a ground launch it becomes 1.325; at tick 200 or later it is 3.0.
	 */
	public static double speedMultiplier(boolean launchedFromGround, long bufferedFlightTicks) {
		long elapsed = Math.max(0L, bufferedFlightTicks);
		double heldForwardThrottle = 1.0D
				+ (MAXIMUM_SPEED_MULTIPLIER - MINIMUM_SPEED_MULTIPLIER)
						* clamp01((double)elapsed / (double)ACCELERATION_TICKS);
		return effectiveSpeedMultiplier(heldForwardThrottle, launchedFromGround, elapsed);
	}

	/**
	 * 10 chakra per second at 1x is 0.5 per tick, and 3x costs 1.5 per tick. Multipliers below 1
	 * are clamped up, so they still cost 0.5.
	 */
	public static double chakraPerTick(double speedMultiplier) {
		if (!Double.isFinite(speedMultiplier)) {
			throw new IllegalArgumentException("Perfect Susanoo flight speed must be finite.");
		}
		return CHAKRA_PER_SECOND_AT_ONE_X * boundedMultiplier(speedMultiplier)
				/ (double)TICKS_PER_SECOND;
	}

	/**
	 * Steps the bank toward the strafe input by {@link #BANK_DEGREES_PER_TICK}, clamped
	 * to +/-{@link #MAXIMUM_BANK_DEGREES}, and eases back to level without input. The
	 * strafe input is negated, so A banks positive.
	 */
	public static double nextBankDegrees(double currentBankDegrees, float strafeInput) {
		if (!Double.isFinite(currentBankDegrees) || !Float.isFinite(strafeInput)
				|| Math.abs(strafeInput) > 1.0001F) {
			throw new IllegalArgumentException("Perfect Susanoo bank input must be finite/normalized.");
		}

		// The stored bank is clamped first, so a value outside ±30 cannot keep growing.
		double current = MathHelper.func_151237_a(currentBankDegrees,
				-MAXIMUM_BANK_DEGREES, MAXIMUM_BANK_DEGREES);
		double input = -MathHelper.func_76131_a(strafeInput, -1.0F, 1.0F);
		// Any nonzero input steps 5.4 degrees toward that side, for example 0 with input -1 goes
		// to +5.4, and the result stays within ±30.
		if (Math.abs(input) > 1.0E-7D) {
			return MathHelper.func_151237_a(current + input * BANK_DEGREES_PER_TICK,
					-MAXIMUM_BANK_DEGREES, MAXIMUM_BANK_DEGREES);
		}
		// Within one step of level the bank snaps to 0 instead of overshooting past zero.
		if (Math.abs(current) <= BANK_DEGREES_PER_TICK) {
			return 0.0D;
		}
		// Otherwise the bank moves one step toward level, for example 30 goes to 24.6.
		return current - Math.copySign(BANK_DEGREES_PER_TICK, current);
	}

	/**
	 * Applies Elytra thrust at full movement authority.
	 */
	public static Vector3d applyElytraThrust(Vector3d currentVelocity, Vector3d lookDirection,
			double effectiveSpeedMultiplier) {
		// A movement multiplier of 1.0 skips the cap entirely.
		return applyElytraThrust(currentVelocity, lookDirection, effectiveSpeedMultiplier, 1.0D);
	}

	/**
	 * Caps the velocity for the given movement scale, eases it toward the target speed
	 * along the look direction, then adds a small forward thrust.
	 */
	public static Vector3d applyElytraThrust(Vector3d currentVelocity, Vector3d lookDirection,
			double effectiveSpeedMultiplier, double movementMultiplier) {
		// The look direction must be nonzero because it is normalized below.
		if (currentVelocity == null || !isFinite(currentVelocity) || lookDirection == null
				|| !isFinite(lookDirection) || lookDirection.func_189985_c() < 1.0E-12D
				|| !Double.isFinite(effectiveSpeedMultiplier) || !Double.isFinite(movementMultiplier)
				|| movementMultiplier < 0.0D || movementMultiplier > 1.0D) {
			throw new IllegalArgumentException("Perfect Susanoo Elytra thrust requires finite movement.");
		}

		double multiplier = boundedMultiplier(effectiveSpeedMultiplier);
		// Capping first makes the easing start from a velocity already within the reduced
		// envelope.
		Vector3d controlledVelocity = capVelocityForMovementScale(currentVelocity, multiplier, movementMultiplier);
		Vector3d direction = lookDirection.func_72432_b();
		// The target speed is 0.8 × multiplier × movement, so 2.4 per tick at 3x with full
		// authority.
		Vector3d targetVelocity = direction.func_186678_a(
				ELYTRA_TARGET_SPEED_AT_ONE_X * multiplier * movementMultiplier);
		// v + (target − v) × 0.08. If nothing else changes the velocity, repeated calls settle
		// where the easing cancels the thrust: 0.8 + 0.008/0.08 = 0.9 at 1x. From rest, the first
		// call gives 0.064 + 0.008 = 0.072.
		Vector3d corrected = controlledVelocity.func_178787_e(
				targetVelocity.func_178788_d(controlledVelocity).func_186678_a(
						ELYTRA_TARGET_RESPONSE));
		return corrected.func_178787_e(
				direction.func_186678_a(
						ELYTRA_FORWARD_THRUST_AT_ONE_X * multiplier * movementMultiplier));
	}

	public static Vector3d capVelocityForMovementScale(Vector3d currentVelocity,
			double effectiveSpeedMultiplier, double movementMultiplier) {
		if (currentVelocity == null || !isFinite(currentVelocity)
				|| !Double.isFinite(effectiveSpeedMultiplier) || !Double.isFinite(movementMultiplier)
				|| movementMultiplier < 0.0D || movementMultiplier > 1.0D) {
			throw new IllegalArgumentException("Perfect Susanoo movement cap requires finite movement.");
		}
		// At full authority, or with near-zero velocity, the vector is returned unchanged.
		if (movementMultiplier >= 1.0D || currentVelocity.func_189985_c() <= 1.0E-12D) {
			return currentVelocity;
		}

		double maximumSpeed = ELYTRA_TARGET_SPEED_AT_ONE_X
				* boundedMultiplier(effectiveSpeedMultiplier) * movementMultiplier;
		double speed = currentVelocity.func_72433_c();
		// Scales all three axes together, keeping the direction. For example, at 1x with movement
		// 0.5 the limit is 0.4, and a speed of 0.8 is halved. A limit of 0 yields the constant
		// zero vector.
		return speed <= maximumSpeed ? currentVelocity
				: maximumSpeed <= 0.0D ? Vector3d.field_186680_a
						: currentVelocity.func_186678_a(maximumSpeed / speed);
	}

	public static Vector3d capCreativeFlightMomentum(Vector3d currentVelocity, double flySpeed,
			double effectiveSpeedMultiplier, boolean sprinting, double movementMultiplier) {
		if (currentVelocity == null || !isFinite(currentVelocity) || !Double.isFinite(flySpeed)
				|| flySpeed < 0.0D || !Double.isFinite(effectiveSpeedMultiplier)
				|| effectiveSpeedMultiplier < 0.0D || !Double.isFinite(movementMultiplier)
				|| movementMultiplier < 0.0D || movementMultiplier > 1.0D) {
			throw new IllegalArgumentException("Susanoo creative-flight cap requires finite movement.");
		}
		if (movementMultiplier >= 1.0D) {
			return currentVelocity;
		}

		// Sprinting doubles the horizontal per-tick input. The horizontal and vertical caps are
		// computed separately.
		double horizontalInput = flySpeed * (sprinting ? 2.0D : 1.0D)
				* effectiveSpeedMultiplier * movementMultiplier;
		// For example, flySpeed 0.05, no sprint, 1x and movement 0.5 give an input of 0.025 and a
		// cap of about 0.253.
		double horizontalMaximum = steadyStateEnvelope(horizontalInput,
				CREATIVE_HORIZONTAL_RETENTION);
		double horizontalLength = Math.sqrt(
				currentVelocity.field_72450_a * currentVelocity.field_72450_a
						+ currentVelocity.field_72449_c * currentVelocity.field_72449_c);
		// X and Z are scaled by the same factor, so the heading is kept; Y is clamped on its own
		// below.
		double horizontalScale = horizontalLength <= horizontalMaximum || horizontalLength <= 1.0E-12D
				? 1.0D : horizontalMaximum / horizontalLength;

		// Vertical input uses 3 × flySpeed with retention 0.6, so its cap is 1.5 times that input.
		double verticalInput = flySpeed * 3.0D * effectiveSpeedMultiplier * movementMultiplier;
		double verticalMaximum = steadyStateEnvelope(verticalInput,
				CREATIVE_VERTICAL_RETENTION);
		double cappedY = MathHelper.func_151237_a(currentVelocity.field_72448_b,
				-verticalMaximum, verticalMaximum);
		return new Vector3d(currentVelocity.field_72450_a * horizontalScale, cappedY,
				currentVelocity.field_72449_c * horizontalScale);
	}

	public static Vector3d capHorizontalAirMomentum(Vector3d currentVelocity,
			double airControl, double movementMultiplier) {
		if (currentVelocity == null || !isFinite(currentVelocity) || !Double.isFinite(airControl)
				|| airControl < 0.0D || !Double.isFinite(movementMultiplier) || movementMultiplier < 0.0D
				|| movementMultiplier > 1.0D) {
			throw new IllegalArgumentException("Susanoo air-momentum cap requires finite movement.");
		}
		if (movementMultiplier >= 1.0D) {
			return currentVelocity;
		}

		// Same horizontal envelope as creative flight, but driven by airControl directly; the
		// vertical component is never changed.
		double horizontalMaximum = steadyStateEnvelope(airControl * movementMultiplier,
				CREATIVE_HORIZONTAL_RETENTION);
		double horizontalLength = Math.sqrt(
				currentVelocity.field_72450_a * currentVelocity.field_72450_a
						+ currentVelocity.field_72449_c * currentVelocity.field_72449_c);
		if (horizontalLength <= horizontalMaximum || horizontalLength <= 1.0E-12D) {
			return currentVelocity;
		}
		double scale = horizontalMaximum / horizontalLength;
		return new Vector3d(currentVelocity.field_72450_a * scale,
				currentVelocity.field_72448_b, currentVelocity.field_72449_c * scale);
	}

	/**
	 * If each tick computes v = (v + input) × retention, v settles at input × r / (1 − r). A
	 * retention of 0 or less gives a cap of 0.
	 */
	private static double steadyStateEnvelope(double input, double retention) {
		return retention <= 0.0D ? 0.0D : input * retention / (1.0D - retention);
	}

	/**
	 * Clamps to [1, 3], the range every speed calculation here works within.
	 */
	private static double boundedMultiplier(double speedMultiplier) {
		return Math.max(MINIMUM_SPEED_MULTIPLIER,
				Math.min(MAXIMUM_SPEED_MULTIPLIER, speedMultiplier));
	}

	private static boolean isFinite(Vector3d vector) {
		return Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b)
				&& Double.isFinite(vector.field_72449_c);
	}

	private static double clamp01(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}
}
