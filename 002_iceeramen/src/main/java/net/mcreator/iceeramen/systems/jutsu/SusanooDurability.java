/*
 * Turns a player's health and a stage's damage reduction into a Susanoo durability pool, then
 * settles each hit against that pool. activationDamageBudget feeds maximumDurability,
 * requireActiveState recomputes that maximum to check a stored state, absorb spends durability on
 * a hit, and transferRemainingDurability rescales the pool when the stage changes. Nothing is
 * stored between calls, and each public method throws IllegalArgumentException on non-finite or
 * out-of-range input. Example: health 20 gives a budget of 18, and reduction 0.5 gives 18 × 0.5 /
 * 0.5 = 18, times 3 = 54.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Authoritative rules for Susanoo's health budget and its protective layer.
 *
 * <p>Maximum durability is three times 90% of the user's health, multiplied by
 * reduction / (1 - reduction).</p>
 */
public final class SusanooDurability {
	private SusanooDurability() {
	}

	public static final double ACTIVATION_HEALTH_BUDGET_FRACTION = 0.90D;
	public static final double HEALTH_MULTIPLIER = 3.0D;

	/**
	 * Health that is not finite or not positive is rejected before use, and the product is checked
	 * again so a non-positive budget is never returned.
	 */
	public static double activationDamageBudget(double playerHealth) {
		requireFinitePositive(playerHealth, "Susanoo activation health");
		double budget = playerHealth * ACTIVATION_HEALTH_BUDGET_FRACTION;
		requireFinitePositive(budget, "Susanoo activation damage budget");
		return budget;
	}

	public static double maximumDurability(double activationDamageBudget, double reductionFraction) {
		requireFinitePositive(activationDamageBudget, "Susanoo activation damage budget");
		requireReduction(reductionFraction);

		// The base value is tripled here. With reduction 0.75 and budget 18, the base is 18 × 0.75
		// / 0.25 = 54, so the maximum is 162.
		double maximum = legacyMaximumDurability(activationDamageBudget, reductionFraction) * HEALTH_MULTIPLIER;
		requireFinitePositive(maximum, "Susanoo maximum durability");
		return maximum;
	}

	/**
	 * This is the base pool before the multiplier, budget × r / (1 − r). It grows without bound as
	 * r nears 1 (r = 0.9 gives nine times the budget), and a result that overflows to infinity is
	 * rejected.
	 */
	static double legacyMaximumDurability(double budget, double reduction) {
		requireFinitePositive(budget, "Susanoo activation damage budget");
		requireReduction(reduction);
		double maximum = budget * reduction / (1.0D - reduction);
		requireFinitePositive(maximum, "Susanoo maximum durability");
		return maximum;
	}

	/**
	 * Carries the durability fraction and applies it to the next stage's maximum.
	 * The new rig therefore starts as full as the rig it replaces, capped at the
	 * next maximum.
	 */
	public static double transferRemainingDurability(double current, double previousMaximum, double nextMaximum) {
		requireActiveDurability(current, previousMaximum);
		requireFinitePositive(nextMaximum, "Next Susanoo maximum durability");

		// Keeps the fill ratio: 27 of 54, moving to a maximum of 90, gives 45.
		double transferred = nextMaximum * (current / previousMaximum);
		// A very small current over a very large previous maximum can make the ratio underflow to
		// zero. That case is rejected here, so a rig never starts empty.
		if (!Double.isFinite(transferred) || transferred <= 0.0D)
			throw new IllegalArgumentException(
					"Transferred Susanoo durability must be finite and positive: " + transferred + ".");
		return Math.min(nextMaximum, transferred);
	}

	/**
	 * The Susanoo soaks up the gap between raw and fully reduced damage, limited by the durability
	 * left, and whatever it cannot soak passes through. Example: incoming 10, reduced 4 and
	 * durability 5 give desired 6, actual 5, 5 damage through, 0 remaining and broken. With
	 * durability 8 instead, 6 is absorbed, 4 passes through and 2 remains.
	 */
	public static DamageResult absorb(double incomingDamage, double fullyReducedDamage, double currentDurability,
			double maximumDurability) {
		requireFiniteNonNegative(incomingDamage, "Incoming Susanoo damage");
		requireFiniteNonNegative(fullyReducedDamage, "Reduced Susanoo damage");
		// Reduced damage above the incoming amount would make the desired absorption negative and
		// would raise durability.
		if (fullyReducedDamage > incomingDamage)
			throw new IllegalArgumentException("Reduced Susanoo damage cannot exceed incoming damage: "
					+ fullyReducedDamage + " > " + incomingDamage + ".");
		requireActiveDurability(currentDurability, maximumDurability);

		double desiredAbsorption = incomingDamage - fullyReducedDamage;
		double actualAbsorption = Math.min(currentDurability, desiredAbsorption);
		double remainingDurability = currentDurability - actualAbsorption;
		// Damage is subtracted from the incoming amount, not from the reduced amount, so any
		// shortfall in durability lands back on the player.
		double damageAfterSusanoo = incomingDamage - actualAbsorption;

		if (!Double.isFinite(remainingDurability) || !Double.isFinite(damageAfterSusanoo)
				|| remainingDurability < 0.0D || damageAfterSusanoo < 0.0D)
			throw new IllegalStateException("Susanoo damage settlement produced invalid output.");
		// Broken is true only when remaining is exactly zero, which happens when the desired
		// absorption is at least the current durability.
		return new DamageResult(desiredAbsorption, actualAbsorption, damageAfterSusanoo, remainingDurability,
				remainingDurability == 0.0D);
	}

	/**
	 * Checks a stored active state. The current value must lie in (0, maximum], and the stored
	 * maximum must equal, bit for bit, what maximumDurability recomputes from the budget and
	 * reduction. A maximum reached by any other formula or rounding path fails this check.
	 */
	public static void requireActiveState(double currentDurability, double maximumDurability,
			double activationDamageBudget, double reductionFraction) {
		requireActiveDurability(currentDurability, maximumDurability);
		double expectedMaximum = maximumDurability(activationDamageBudget, reductionFraction);
		if (Double.doubleToLongBits(maximumDurability) != Double.doubleToLongBits(expectedMaximum))
			throw new IllegalArgumentException(
					"Susanoo maximum durability does not match its stage and activation budget: " + maximumDurability
							+ " != " + expectedMaximum + ".");
	}

	/**
	 * Shared guard for an active rig: both values must be finite and positive, and current must be
	 * no greater than maximum.
	 */
	private static void requireActiveDurability(double current, double maximum) {
		requireFinitePositive(current, "Current Susanoo durability");
		requireFinitePositive(maximum, "Maximum Susanoo durability");
		if (current > maximum)
			throw new IllegalArgumentException(
					"Current Susanoo durability cannot exceed maximum: " + current + " > " + maximum + ".");
	}

	/**
	 * The interval is open: 0 gives no pool, and 1 would divide by zero in the base formula.
	 */
	private static void requireReduction(double reductionFraction) {
		if (!Double.isFinite(reductionFraction) || reductionFraction <= 0.0D || reductionFraction >= 1.0D)
			throw new IllegalArgumentException(
					"Susanoo reduction must be finite and between zero and one: " + reductionFraction + ".");
	}

	private static void requireFinitePositive(double value, String label) {
		if (!Double.isFinite(value) || value <= 0.0D)
			throw new IllegalArgumentException(label + " must be finite and positive: " + value + ".");
	}

	private static void requireFiniteNonNegative(double value, String label) {
		if (!Double.isFinite(value) || value < 0.0D)
			throw new IllegalArgumentException(label + " must be finite and non-negative: " + value + ".");
	}

	/**
	 * Immutable outcome of one absorb call, built only inside this class.
	 */
	public static final class DamageResult {
		private final double desiredAbsorption;
		private final double actualAbsorption;
		private final double damageAfterSusanoo;
		private final double remainingDurability;
		private final boolean broken;

		private DamageResult(double desiredAbsorption, double actualAbsorption, double damageAfterSusanoo,
				double remainingDurability, boolean broken) {
			this.desiredAbsorption = desiredAbsorption;
			this.actualAbsorption = actualAbsorption;
			this.damageAfterSusanoo = damageAfterSusanoo;
			this.remainingDurability = remainingDurability;
			this.broken = broken;
		}

		/** Protection requested: incoming damage minus the fully reduced damage. */
		public double getDesiredAbsorption() {
			return desiredAbsorption;
		}

		/** Protection actually available and removed from current durability. */
		public double getActualAbsorption() {
			return actualAbsorption;
		}

		public double getDamageAfterSusanoo() {
			return damageAfterSusanoo;
		}

		public double getRemainingDurability() {
			return remainingDurability;
		}

		public boolean isBroken() {
			return broken;
		}
	}
}
