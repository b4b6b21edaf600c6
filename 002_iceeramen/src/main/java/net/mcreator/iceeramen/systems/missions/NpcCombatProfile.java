/*
 * Holds one NPC's combat tuning as an immutable set of values that can only be made through the
 * nested Builder. The builder starts from fixed defaults, and each setter checks its own arguments
 * as it is called. build() then checks the one rule that links two fields, and the private
 * constructor copies the builder's current values. legacy() uses that same builder with its
 * default ranges, windows and cooldown, but sets the signature multiplier to 1.0. The aerial
 * settings are optional: they stay null unless they were given, and hasAerialProfile() reports
 * which case holds.
 */
package net.mcreator.iceeramen.systems.missions;

public final class NpcCombatProfile {
	/**
	 * A style is only stored and returned here; nothing in this class acts differently depending
	 * on which constant is chosen.
	 */
	public enum Style {
		BALANCED,
		KITER,
		JUGGERNAUT,
		CONTROLLER,
		ATTRITION,
		BRAWLER,
		ARTILLERY,
		ALTERNATING,
		HIT_AND_RUN,
		DUELIST
	}

	private final Style style;
	private final double movementSpeed;
	private final double preferredMinRange;
	private final double preferredMaxRange;
	private final double retreatInsideRange;
	private final int meleeWindowMinTicks;
	private final int meleeWindowMaxTicks;
	private final int rangedWindowMinTicks;
	private final int rangedWindowMaxTicks;
	private final int hopCooldownMinTicks;
	private final int hopCooldownMaxTicks;
	private final double signatureMoveWeightMultiplier;
	private final boolean dustSpecialist;
	/**
	 * Null when the builder's aerialProfile setter was never called, because that setter rejects
	 * null; callers should check hasAerialProfile() first.
	 */
	private final NpcAerialCombatProfile aerialProfile;

	/**
	 * Private, and called only from Builder.build(), so every instance has passed all of the
	 * builder's argument checks plus the retreat-versus-maximum-range check.
	 */
	private NpcCombatProfile(Builder builder) {
		this.style = builder.style;
		this.movementSpeed = builder.movementSpeed;
		this.preferredMinRange = builder.preferredMinRange;
		this.preferredMaxRange = builder.preferredMaxRange;
		this.retreatInsideRange = builder.retreatInsideRange;
		this.meleeWindowMinTicks = builder.meleeWindowMinTicks;
		this.meleeWindowMaxTicks = builder.meleeWindowMaxTicks;
		this.rangedWindowMinTicks = builder.rangedWindowMinTicks;
		this.rangedWindowMaxTicks = builder.rangedWindowMaxTicks;
		this.hopCooldownMinTicks = builder.hopCooldownMinTicks;
		this.hopCooldownMaxTicks = builder.hopCooldownMaxTicks;
		this.signatureMoveWeightMultiplier = builder.signatureMoveWeightMultiplier;
		this.dustSpecialist = builder.dustSpecialist;
		this.aerialProfile = builder.aerialProfile;
	}

	public static Builder builder(Style style, double movementSpeed) {
		return new Builder(style, movementSpeed);
	}

	/**
	 * Every range, window and cooldown here matches the Builder's default, so the one real change
	 * is the multiplier: 1.0 instead of the default 1.75.
	 */
	public static NpcCombatProfile legacy(double movementSpeed) {
		return builder(Style.BALANCED, movementSpeed).preferredRange(4.15, 12.5).retreatInside(4.15).meleeWindow(45, 75)
				.rangedWindow(25, 45).hopCooldown(38, 55).signatureMoveWeightMultiplier(1.0).build();
	}

	public Style getStyle() {
		return style;
	}

	public double getMovementSpeed() {
		return movementSpeed;
	}

	public double getPreferredMinRange() {
		return preferredMinRange;
	}

	public double getPreferredMaxRange() {
		return preferredMaxRange;
	}

	public double getRetreatInsideRange() {
		return retreatInsideRange;
	}

	public int getMeleeWindowMinTicks() {
		return meleeWindowMinTicks;
	}

	public int getMeleeWindowMaxTicks() {
		return meleeWindowMaxTicks;
	}

	public int getRangedWindowMinTicks() {
		return rangedWindowMinTicks;
	}

	public int getRangedWindowMaxTicks() {
		return rangedWindowMaxTicks;
	}

	public int getHopCooldownMinTicks() {
		return hopCooldownMinTicks;
	}

	public int getHopCooldownMaxTicks() {
		return hopCooldownMaxTicks;
	}

	public double getSignatureMoveWeightMultiplier() {
		return signatureMoveWeightMultiplier;
	}

	public boolean isDustSpecialist() {
		return dustSpecialist;
	}

	public NpcAerialCombatProfile getAerialProfile() {
		return aerialProfile;
	}

	public boolean hasAerialProfile() {
		return aerialProfile != null;
	}

	public static final class Builder {
		private final Style style;
		private final double movementSpeed;
		private double preferredMinRange = 4.15;
		private double preferredMaxRange = 12.5;
		private double retreatInsideRange = 4.15;
		private int meleeWindowMinTicks = 45;
		private int meleeWindowMaxTicks = 75;
		private int rangedWindowMinTicks = 25;
		private int rangedWindowMaxTicks = 45;
		private int hopCooldownMinTicks = 38;
		private int hopCooldownMaxTicks = 55;
		/**
		 * Differs from the 1.0 that legacy() sets, so a builder with no explicit multiplier call
		 * gives signature moves more weight than legacy() does.
		 */
		private double signatureMoveWeightMultiplier = 1.75;
		private boolean dustSpecialist = false;
		private NpcAerialCombatProfile aerialProfile;

		private Builder(Style style, double movementSpeed) {
			if (style == null)
				throw new IllegalArgumentException("NPC combat profile requires a style.");
			// Checked up front, so a builder can never hold a missing style or a zero, negative or
			// non-finite speed.
			requirePositiveFinite(movementSpeed, "movement speed");
			this.style = style;
			this.movementSpeed = movementSpeed;
		}

		/**
		 * The minimum may be 0 but the maximum must be above 0; equal bounds such as (6, 6) are
		 * allowed.
		 */
		public Builder preferredRange(double minimum, double maximum) {
			requireNonNegativeFinite(minimum, "preferred minimum range");
			requirePositiveFinite(maximum, "preferred maximum range");
			if (minimum > maximum)
				throw new IllegalArgumentException("NPC combat profile minimum range cannot exceed maximum range.");
			this.preferredMinRange = minimum;
			this.preferredMaxRange = maximum;
			return this;
		}

		/**
		 * Not compared with the maximum range here, since preferredRange may still be called
		 * later; that check waits until build().
		 */
		public Builder retreatInside(double range) {
			requireNonNegativeFinite(range, "retreat range");
			this.retreatInsideRange = range;
			return this;
		}

		public Builder meleeWindow(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "melee window");
			this.meleeWindowMinTicks = minimumTicks;
			this.meleeWindowMaxTicks = maximumTicks;
			return this;
		}

		public Builder rangedWindow(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "ranged window");
			this.rangedWindowMinTicks = minimumTicks;
			this.rangedWindowMaxTicks = maximumTicks;
			return this;
		}

		public Builder hopCooldown(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "hop cooldown");
			this.hopCooldownMinTicks = minimumTicks;
			this.hopCooldownMaxTicks = maximumTicks;
			return this;
		}

		public Builder signatureMoveWeightMultiplier(double multiplier) {
			requirePositiveFinite(multiplier, "signature move weight multiplier");
			this.signatureMoveWeightMultiplier = multiplier;
			return this;
		}

		/**
		 * Can only turn the flag on; once it is set on a builder it cannot be turned off again.
		 */
		public Builder dustSpecialist() {
			this.dustSpecialist = true;
			return this;
		}

		public Builder aerialProfile(NpcAerialCombatProfile aerialProfile) {
			if (aerialProfile == null)
				throw new IllegalArgumentException("NPC combat profile aerial settings cannot be null.");
			this.aerialProfile = aerialProfile;
			return this;
		}

		/**
		 * For example, retreatInside(15) with the default maximum of 12.5 fails here unless
		 * preferredRange raised the maximum to at least 15. Each call makes a new profile from the
		 * builder's current values, so the builder can be changed and built again.
		 */
		public NpcCombatProfile build() {
			if (retreatInsideRange > preferredMaxRange)
				throw new IllegalStateException(
						"NPC combat profile retreat range cannot exceed preferred maximum range.");
			return new NpcCombatProfile(this);
		}

		/**
		 * For example, (45, 45) passes, while (0, 10) and (50, 40) are rejected.
		 */
		private static void requireTickRange(int minimumTicks, int maximumTicks, String label) {
			if (minimumTicks <= 0 || maximumTicks < minimumTicks)
				throw new IllegalArgumentException(
						"NPC combat profile " + label + " requires 0 < minimum <= maximum.");
		}

		private static void requirePositiveFinite(double value, String label) {
			// The isFinite test is needed because NaN <= 0.0 is false, so NaN would get past the
			// sign test by itself.
			if (!isFinite(value) || value <= 0.0)
				throw new IllegalArgumentException("NPC combat profile requires positive finite " + label + ".");
		}

		private static void requireNonNegativeFinite(double value, String label) {
			if (!isFinite(value) || value < 0.0)
				throw new IllegalArgumentException("NPC combat profile requires non-negative finite " + label + ".");
		}

		private static boolean isFinite(double value) {
			return !Double.isNaN(value) && !Double.isInfinite(value);
		}
	}
}
