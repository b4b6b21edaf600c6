/*
 * Holds stateless encounter rules for the boss. They cover phase validation, damage scaling by
 * player count and hit zone, the phase-gate decision, execution eligibility, root-motion sanity,
 * target-switch hysteresis, repeat-action suppression, hit caps, distance falloff and seeded
 * jitter. Every method depends only on its arguments and the constants here, so repeated calls
 * with the same inputs give the same result.
 */
package net.mcreator.iceeramen.entity.kurama;

public final class KuramaBossEncounterRules {
	public static final float PHASE_HEALTH = 1000.0F;
	/**
	 * In phases 1 and 2, health at or below this after a hit starts a phase transition instead of
	 * a normal outcome.
	 */
	public static final float PHASE_GATE_HEALTH = 1.0F;
	/**
	 * A new target must score more than 25% above the current one before a switch happens.
	 */
	public static final double TARGET_SWITCH_RATIO = 1.25D;

	private KuramaBossEncounterRules() {
	}

	public enum HitZone {
		TORSO(1.0F),
		HEAD(1.15F),
		LIMB(0.9F),
		TAIL(0.75F);

		private final float multiplier;

		HitZone(float multiplier) {
			this.multiplier = multiplier;
		}

		public float getMultiplier() {
			return multiplier;
		}
	}

	public enum PhaseGateResult {
		NONE, START_TRANSITION, TRANSITION_ACTIVE, FINAL_DEATH_ALLOWED, ADMINISTRATIVE_DEATH_ALLOWED;

		public boolean protectsCurrentLife() {
			return this == START_TRANSITION || this == TRANSITION_ACTIVE;
		}
	}

	public static int requirePhase(int phase) {
		if (phase < 1 || phase > 3)
			throw new IllegalArgumentException("Kurama phase must be in [1, 3], got " + phase + ".");
		return phase;
	}

	/**
	 * Zero or negative counts become 1, and counts above 4 become 4.
	 */
	public static int clampEligiblePlayerCount(int playerCount) {
		return Math.max(1, Math.min(4, playerCount));
	}

	public static float damageDivisorForPlayers(int playerCount) {
		switch (clampEligiblePlayerCount(playerCount)) {
			case 1:
				return 1.0F;
			case 2:
				return 1.4F;
			case 3:
				return 1.8F;
			default:
				return 2.2F;
		}
	}

	/**
	 * Non-finite or non-positive damage gives 0, and a null zone counts as TORSO. For example, 20
	 * damage to HEAD with 3 players gives 20 × 1.15 / 1.8 ≈ 12.78.
	 */
	public static float scaleIncomingDamage(float damage, int playerCount, HitZone zone) {
		if (!Float.isFinite(damage) || damage <= 0.0F)
			return 0.0F;
		HitZone requiredZone = zone == null ? HitZone.TORSO : zone;
		return damage * requiredZone.getMultiplier() / damageDivisorForPlayers(playerCount);
	}

	/**
	 * The checks run in a fixed order of precedence: administrative death first, then phase 3
	 * allowing death, then an already pending higher phase, and the health check last. A NaN or
	 * infinite healthAfter gives NONE.
	 */
	public static PhaseGateResult evaluatePhaseGate(int phase, int pendingPhase, float healthAfter, boolean administrativeDeath) {
		requirePhase(phase);
		if (administrativeDeath)
			return PhaseGateResult.ADMINISTRATIVE_DEATH_ALLOWED;
		if (phase >= 3)
			return PhaseGateResult.FINAL_DEATH_ALLOWED;
		if (pendingPhase > phase)
			return PhaseGateResult.TRANSITION_ACTIVE;
		return Float.isFinite(healthAfter) && healthAfter <= PHASE_GATE_HEALTH ? PhaseGateResult.START_TRANSITION : PhaseGateResult.NONE;
	}

	public static boolean shouldBeginPhaseTransition(int phase, int pendingPhase, float healthBefore, float healthAfter) {
		// healthBefore is only checked to be finite, and its value does not affect the result.
		return Float.isFinite(healthBefore) && evaluatePhaseGate(phase, pendingPhase, healthAfter, false) == PhaseGateResult.START_TRANSITION;
	}

	/**
	 * The health fraction must be strictly below 0.35, so 300/1000 qualifies and 350/1000 does
	 * not.
	 */
	public static boolean isExecutionHealthEligible(float health, float maximumHealth) {
		return Float.isFinite(health) && Float.isFinite(maximumHealth) && maximumHealth > 0.0F && health > 0.0F
				&& (health / maximumHealth) < 0.35F;
	}

	public static boolean isUsableRootDelta(double x, double y, double z) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return false;
		// Comparing the squared length avoids a square root. The limits match a length above 1e-5
		// and below 6.
		double lengthSquared = x * x + y * y + z * z;
		return lengthSquared > 1.0E-10D && lengthSquared < 36.0D;
	}

	public static boolean shouldSwitchTarget(double currentScore, double candidateScore) {
		if (!Double.isFinite(candidateScore) || candidateScore <= 0.0D)
			return false;
		// With current 10, a candidate must exceed 12.5. Any positive candidate replaces a current
		// score that is non-finite or not positive.
		return !Double.isFinite(currentScore) || currentScore <= 0.0D
				|| candidateScore > currentScore * TARGET_SWITCH_RATIO;
	}

	public static boolean isRecentActionSuppressed(int candidateId, int previousId, int secondPreviousId) {
		// A negative candidate id is never suppressed, even if the history slots hold the same
		// negative value.
		return candidateId >= 0 && (candidateId == previousId || candidateId == secondPreviousId);
	}

	public static boolean acceptsCappedHit(int priorHits, int maximumHits) {
		// With maximumHits 3, prior counts 0, 1 and 2 are accepted and 3 is rejected.
		return maximumHits > 0 && priorHits >= 0 && priorHits < maximumHits;
	}

	public static float quadraticFalloff(double distance, double radius, float centerDamage, float edgeDamage) {
		if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0.0D
				|| !Float.isFinite(centerDamage) || !Float.isFinite(edgeDamage)) {
			throw new IllegalArgumentException("Falloff values must be finite and radius must be positive.");
		}
		// Distances past the radius clamp to 1, so they get exactly edgeDamage. With distance 5,
		// radius 10, center 40 and edge 10, the curve is 0.25 and the result is 40 - 30 × 0.25 =
		// 32.5.
		double normalized = Math.max(0.0D, Math.min(1.0D, distance / radius));
		double curve = normalized * normalized;
		return (float) (centerDamage + (edgeDamage - (double) centerDamage) * curve);
	}

	/**
	 * Identical seed, action id and tick always give the identical offset, so repeated evaluation
	 * of one decision agrees.
	 */
	public static double deterministicJitter(long visualSeed, int actionId, long decisionTick, double magnitude) {
		if (!Double.isFinite(magnitude) || magnitude < 0.0D) {
			throw new IllegalArgumentException("Jitter magnitude must be finite and non-negative.");
		}
		// 64-bit mix of the inputs, mapped to a uniform value in [-magnitude, magnitude)
		long mixed = visualSeed ^ ((long) actionId * 0x9E3779B97F4A7C15L) ^ (decisionTick * 0xD1B54A32D192ED03L);
		mixed ^= mixed >>> 30;
		mixed *= 0xBF58476D1CE4E5B9L;
		mixed ^= mixed >>> 27;
		mixed *= 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		// Keeps the top 53 bits, the full precision of a double mantissa, so each step of the
		// scale is exactly representable below 1.
		double unit = (mixed >>> 11) * 0x1.0p-53D;
		return (unit * 2.0D - 1.0D) * magnitude;
	}
}
