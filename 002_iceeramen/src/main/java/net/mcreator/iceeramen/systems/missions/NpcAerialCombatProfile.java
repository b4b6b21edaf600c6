/*
 * Holds the tuning numbers for an NPC's flying attack and turns raw inputs into bounded results. A
 * Builder checks each setter's range as it is called, and at build time checks the fields that
 * depend on each other. The built profile then answers questions through derived helpers:
 * hoverHeightFor interpolates a height, orbitSpeed and dashSpeed clamp speeds, maxHorizontalStep
 * takes the largest of these, isThreat decides whether a dash should trigger, and
 * acceptsFloorDelta limits floor changes. For the optional features, a zero value means the
 * feature is off: take-off delay, orbit scale, dash, landing near the target and arena anchoring.
 */
package net.mcreator.iceeramen.systems.missions;

/**
 * Immutable aerial combat settings for an NPC: hover heights, flight duration
 * and cooldowns, optional take-off delay, orbit speed, lateral dash, landing and
 * descent speeds, and optional arena floor limits.
 */
public final class NpcAerialCombatProfile {
	/**
	 * Always positive and finite because the Builder constructor rejects anything else; it is the
	 * lower end of the hover height interpolation.
	 */
	private final double terrainHoverHeight;
	/**
	 * Never below terrainHoverHeight, and equal to it unless hoverHeightRange is called, in which
	 * case every sample yields the same height.
	 */
	private final double maxHoverHeight;
	private final int durationMinTicks;
	private final int durationMaxTicks;
	private final int cooldownMinTicks;
	private final int cooldownMaxTicks;
	/**
	 * Both scales default to 1.0; when they are set, phaseThreeCooldownScale <=
	 * phaseTwoCooldownScale <= 1 holds.
	 */
	private final double phaseTwoCooldownScale;
	private final double phaseThreeCooldownScale;
	/**
	 * Always within 1-9 and defaults to 1, so the NPC flies in every phase unless fromPhase raises
	 * it.
	 */
	private final int minimumPhase;
	/**
	 * Zero means no delay; once configured, the minimum is positive and does not exceed the
	 * maximum.
	 */
	private final int takeoffDelayMinTicks;
	private final int takeoffDelayMaxTicks;
	/**
	 * Zero means unset, and orbitSpeed then uses its fixed fallback curve; otherwise the value
	 * lies in 0.05-1.5.
	 */
	private final double orbitSpeedScale;
	private final double dashSpeedScale;
	/**
	 * Zero means the lateral dash is disabled; otherwise the value lies in 2-20, and the dash
	 * speed scale lies in 1-6.
	 */
	private final int dashTicks;
	private final int dashCooldownMinTicks;
	private final int dashCooldownMaxTicks;
	/**
	 * Zero turns off the proximity trigger in isThreat; dashAimConeDegrees at zero likewise turns
	 * off the aim trigger.
	 */
	private final double dashThreatRange;
	private final double dashAimConeDegrees;
	private final int dashAimHoldTicks;
	/**
	 * Zero means the NPC does not land near the target; otherwise the value lies in 1-8.
	 */
	private final double landNearTargetDistance;
	private final double descentHorizontalSpeed;
	private final double descentVerticalSpeed;
	/**
	 * Zero means the profile is not arena-anchored; otherwise the rise limit lies in 0.5-16 and
	 * the drop limit in 0.5-32.
	 */
	private final double arenaMaxRise;
	private final double arenaMaxDrop;

	/**
	 * Reached only through Builder.build, so every value copied here has already passed the
	 * Builder's checks.
	 */
	private NpcAerialCombatProfile(Builder builder) {
		terrainHoverHeight = builder.terrainHoverHeight;
		maxHoverHeight = builder.maxHoverHeight;
		durationMinTicks = builder.durationMinTicks;
		durationMaxTicks = builder.durationMaxTicks;
		cooldownMinTicks = builder.cooldownMinTicks;
		cooldownMaxTicks = builder.cooldownMaxTicks;
		phaseTwoCooldownScale = builder.phaseTwoCooldownScale;
		phaseThreeCooldownScale = builder.phaseThreeCooldownScale;
		minimumPhase = builder.minimumPhase;
		takeoffDelayMinTicks = builder.takeoffDelayMinTicks;
		takeoffDelayMaxTicks = builder.takeoffDelayMaxTicks;
		orbitSpeedScale = builder.orbitSpeedScale;
		dashSpeedScale = builder.dashSpeedScale;
		dashTicks = builder.dashTicks;
		dashCooldownMinTicks = builder.dashCooldownMinTicks;
		dashCooldownMaxTicks = builder.dashCooldownMaxTicks;
		dashThreatRange = builder.dashThreatRange;
		dashAimConeDegrees = builder.dashAimConeDegrees;
		dashAimHoldTicks = builder.dashAimHoldTicks;
		landNearTargetDistance = builder.landNearTargetDistance;
		descentHorizontalSpeed = builder.descentHorizontalSpeed;
		descentVerticalSpeed = builder.descentVerticalSpeed;
		arenaMaxRise = builder.arenaMaxRise;
		arenaMaxDrop = builder.arenaMaxDrop;
	}

	public static Builder builder(double terrainHoverHeight) {
		return new Builder(terrainHoverHeight);
	}

	public double getTerrainHoverHeight() {
		return terrainHoverHeight;
	}

	public double getMaxHoverHeight() {
		return maxHoverHeight;
	}

	/**
	 * Clamps the sample to [0, 1] and maps NaN to 0, then interpolates linearly. For example, with
	 * base 3 and max 7, a sample of 0.5 gives 3 + 4 * 0.5 = 5, and a sample of 1.4 clamps to 1 and
	 * gives 7.
	 */
	public double hoverHeightFor(double unitSample) {
		double sample = Double.isNaN(unitSample) ? 0.0D : Math.max(0.0D, Math.min(1.0D, unitSample));
		return this.terrainHoverHeight + (this.maxHoverHeight - this.terrainHoverHeight) * sample;
	}

	public int getDurationMinTicks() {
		return durationMinTicks;
	}

	public int getDurationMaxTicks() {
		return durationMaxTicks;
	}

	public int getCooldownMinTicks() {
		return cooldownMinTicks;
	}

	public int getCooldownMaxTicks() {
		return cooldownMaxTicks;
	}

	public double getPhaseTwoCooldownScale() {
		return phaseTwoCooldownScale;
	}

	public double getPhaseThreeCooldownScale() {
		return phaseThreeCooldownScale;
	}

	/**
	 * Phase numbers of 1 or less, including zero and negatives, get no scaling; phase 2 uses the
	 * phase-two scale, and every phase of 3 or higher uses the phase-three scale.
	 */
	public double cooldownScaleForPhase(int phaseNumber) {
		if (phaseNumber <= 1)
			return 1.0D;
		return phaseNumber == 2 ? phaseTwoCooldownScale : phaseThreeCooldownScale;
	}

	public int getMinimumPhase() {
		return minimumPhase;
	}

	/**
	 * Phase numbers below 1 count as 1. With minimumPhase 2, phase 1 returns false and phases 2
	 * and 3 return true.
	 */
	public boolean fliesInPhase(int phaseNumber) {
		return Math.max(1, phaseNumber) >= minimumPhase;
	}

	/**
	 * The Builder rejects a non-positive minimum, so a positive minimum means takeoffDelay was
	 * called.
	 */
	public boolean hasTakeoffDelay() {
		return takeoffDelayMinTicks > 0;
	}

	public int getTakeoffDelayMinTicks() {
		return takeoffDelayMinTicks;
	}

	public int getTakeoffDelayMaxTicks() {
		return takeoffDelayMaxTicks;
	}

	public boolean hasOrbitSpeedScale() {
		return orbitSpeedScale > 0.0D;
	}

	public double getOrbitSpeedScale() {
		return orbitSpeedScale;
	}

	/**
	 * A NaN or non-positive movement speed falls back to 0.3. Without an orbit scale, speed * 0.56
	 * is clamped to [0.14, 0.24], so 0.3 gives 0.168. With scale 1.2 and speed 0.5, the product
	 * 0.6 clamps to 0.4.
	 */
	public double orbitSpeed(double movementSpeed) {
		double speed = Double.isNaN(movementSpeed) || movementSpeed <= 0.0D ? 0.3D : movementSpeed;
		if (!hasOrbitSpeedScale())
			return Math.max(0.14D, Math.min(0.24D, speed * 0.56D));
		return Math.max(0.03D, Math.min(0.4D, speed * orbitSpeedScale));
	}

	public boolean hasLateralDash() {
		return dashTicks > 0;
	}

	public double getDashSpeedScale() {
		return dashSpeedScale;
	}

	/**
	 * Uses the same 0.3 fallback and clamps to [0.2, 1.6]; for example, speed 0.3 with scale 3
	 * gives 0.9. Without a dash the scale is 0, so the result is the 0.2 floor.
	 */
	public double dashSpeed(double movementSpeed) {
		double speed = Double.isNaN(movementSpeed) || movementSpeed <= 0.0D ? 0.3D : movementSpeed;
		return Math.max(0.2D, Math.min(1.6D, speed * dashSpeedScale));
	}

	public int getDashTicks() {
		return dashTicks;
	}

	/**
	 * Returns the largest horizontal speed among orbiting (with a 0.16 margin added), descent and
	 * dashing when a dash is enabled. For example, speed 0.3 with no orbit scale gives 0.168 +
	 * 0.16 = 0.328, which beats the default descent speed of 0.16; a dash scale of 3 raises the
	 * result to 0.9.
	 */
	public double maxHorizontalStep(double movementSpeed) {
		double step = Math.max(orbitSpeed(movementSpeed) + 0.16D, descentHorizontalSpeed);
		return hasLateralDash() ? Math.max(step, dashSpeed(movementSpeed)) : step;
	}

	public int getDashCooldownMinTicks() {
		return dashCooldownMinTicks;
	}

	public int getDashCooldownMaxTicks() {
		return dashCooldownMaxTicks;
	}

	public double getDashThreatRange() {
		return dashThreatRange;
	}

	public double getDashAimConeDegrees() {
		return dashAimConeDegrees;
	}

	public int getDashAimHoldTicks() {
		return dashAimHoldTicks;
	}

	/**
	 * Proximity is checked first and wins on its own. Otherwise the aim test needs all of the
	 * following: a cone is configured, the aim has been held at least dashAimHoldTicks, and
	 * aimCosine is at least the cosine of the cone. With a 20 degree cone that cosine is about
	 * 0.940, so 0.95 passes and 0.93 fails.
	 */
	public boolean isThreat(double horizontalDistance, double aimCosine, int aimHeldTicks) {
		if (!hasLateralDash())
			return false;
		if (dashThreatRange > 0.0D && horizontalDistance <= dashThreatRange)
			return true;
		return dashAimConeDegrees > 0.0D && aimHeldTicks >= dashAimHoldTicks
				&& aimCosine >= Math.cos(Math.toRadians(dashAimConeDegrees));
	}

	public boolean landsNearTarget() {
		return landNearTargetDistance > 0.0D;
	}

	public double getLandNearTargetDistance() {
		return landNearTargetDistance;
	}

	public double getDescentHorizontalSpeed() {
		return descentHorizontalSpeed;
	}

	public double getDescentVerticalSpeed() {
		return descentVerticalSpeed;
	}

	public boolean isArenaAnchored() {
		return arenaMaxRise > 0.0D;
	}

	public double getArenaMaxRise() {
		return arenaMaxRise;
	}

	public double getArenaMaxDrop() {
		return arenaMaxDrop;
	}

	/**
	 * Any floor delta is accepted unless the profile is arena-anchored; then the
	 * delta must lie between the configured drop and rise limits.
	 */
	public boolean acceptsFloorDelta(double floorDelta) {
		if (!isArenaAnchored())
			return true;
		// When anchored, NaN is rejected and both bounds are inclusive. With rise 4 and drop 8, a
		// delta of -8 passes, 4 passes and 4.5 fails.
		return !Double.isNaN(floorDelta) && floorDelta <= arenaMaxRise && floorDelta >= -arenaMaxDrop;
	}

	/**
	 * Starts with phase scales of 1, minimum phase 1, descent speeds of 0.16 horizontal and 0.24
	 * vertical, and zero in every optional field. Each setter throws IllegalArgumentException on
	 * bad input, and build throws IllegalStateException when required or dependent settings are
	 * missing.
	 */
	public static final class Builder {
		private final double terrainHoverHeight;
		private double maxHoverHeight;
		private int durationMinTicks;
		private int durationMaxTicks;
		private int cooldownMinTicks;
		private int cooldownMaxTicks;
		private double phaseTwoCooldownScale = 1.0D;
		private double phaseThreeCooldownScale = 1.0D;
		private int minimumPhase = 1;
		private int takeoffDelayMinTicks;
		private int takeoffDelayMaxTicks;
		private double orbitSpeedScale;
		private double dashSpeedScale;
		private int dashTicks;
		private int dashCooldownMinTicks;
		private int dashCooldownMaxTicks;
		private double dashThreatRange;
		private double dashAimConeDegrees;
		private int dashAimHoldTicks;
		private double landNearTargetDistance;
		private double descentHorizontalSpeed = 0.16D;
		private double descentVerticalSpeed = 0.24D;
		private double arenaMaxRise;
		private double arenaMaxDrop;

		private Builder(double terrainHoverHeight) {
			requirePositiveFinite(terrainHoverHeight, "terrain hover height");
			this.terrainHoverHeight = terrainHoverHeight;
			// Seeds the maximum with the base so that an unset range still satisfies
			// maxHoverHeight >= terrainHoverHeight.
			this.maxHoverHeight = terrainHoverHeight;
		}

		/**
		 * Required: if this is never called, durationMinTicks stays 0 and build throws.
		 */
		public Builder duration(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "duration");
			this.durationMinTicks = minimumTicks;
			this.durationMaxTicks = maximumTicks;
			return this;
		}

		public Builder cooldown(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "cooldown");
			this.cooldownMinTicks = minimumTicks;
			this.cooldownMaxTicks = maximumTicks;
			return this;
		}

		/**
		 * Scales may only shrink or hold from phase two to phase three. For example, 0.8 and 0.6
		 * are accepted, while 0.6 and 0.8 or 1.2 and 1.0 throw.
		 */
		public Builder phaseCooldownScales(double phaseTwo, double phaseThree) {
			requirePositiveFinite(phaseTwo, "Phase II cooldown scale");
			requirePositiveFinite(phaseThree, "Phase III cooldown scale");
			if (phaseTwo > 1.0D || phaseThree > phaseTwo)
				throw new IllegalArgumentException(
						"NPC aerial phase cooldown scales must satisfy Phase III <= Phase II <= 1.");
			this.phaseTwoCooldownScale = phaseTwo;
			this.phaseThreeCooldownScale = phaseThree;
			return this;
		}

		/**
		 * A maximum equal to the base is allowed and keeps the hover height fixed.
		 */
		public Builder hoverHeightRange(double maximum) {
			requirePositiveFinite(maximum, "maximum hover height");
			if (maximum < terrainHoverHeight)
				throw new IllegalArgumentException(
						"NPC aerial maximum hover height cannot be below the base height.");
			this.maxHoverHeight = maximum;
			return this;
		}

		public Builder fromPhase(int phase) {
			if (phase < 1 || phase > 9)
				throw new IllegalArgumentException("NPC aerial first phase must be 1-9.");
			this.minimumPhase = phase;
			return this;
		}

		public Builder takeoffDelay(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "take-off delay");
			this.takeoffDelayMinTicks = minimumTicks;
			this.takeoffDelayMaxTicks = maximumTicks;
			return this;
		}

		public Builder orbitSpeedScale(double scale) {
			requireRange(scale, 0.05D, 1.5D, "orbit speed scale");
			this.orbitSpeedScale = scale;
			return this;
		}

		/**
		 * Enabling the dash makes build also require dashCooldown, plus dashThreat with a nonzero
		 * range or cone.
		 */
		public Builder lateralDash(double speedScale, int ticks) {
			requireRange(speedScale, 1.0D, 6.0D, "dash speed scale");
			if (ticks < 2 || ticks > 20)
				throw new IllegalArgumentException("NPC aerial dash must last 2-20 ticks.");
			this.dashSpeedScale = speedScale;
			this.dashTicks = ticks;
			return this;
		}

		public Builder dashCooldown(int minimumTicks, int maximumTicks) {
			requireTickRange(minimumTicks, maximumTicks, "dash cooldown");
			this.dashCooldownMinTicks = minimumTicks;
			this.dashCooldownMaxTicks = maximumTicks;
			return this;
		}

		/**
		 * Zero is accepted here for the range and the cone so that either trigger can be turned
		 * off, but build rejects a dash that has both at zero. An aim hold of 0 lets any matching
		 * aim count at once.
		 */
		public Builder dashThreat(double closeRange, double aimConeDegrees, int aimHoldTicks) {
			requireRange(closeRange, 0.0D, 32.0D, "dash threat range");
			requireRange(aimConeDegrees, 0.0D, 45.0D, "dash aim cone");
			if (aimHoldTicks < 0 || aimHoldTicks > 200)
				throw new IllegalArgumentException("NPC aerial aim hold must be 0-200 ticks.");
			this.dashThreatRange = closeRange;
			this.dashAimConeDegrees = aimConeDegrees;
			this.dashAimHoldTicks = aimHoldTicks;
			return this;
		}

		public Builder landNearTarget(double distance) {
			requireRange(distance, 1.0D, 8.0D, "landing distance");
			this.landNearTargetDistance = distance;
			return this;
		}

		public Builder descentSpeed(double horizontal, double vertical) {
			requireRange(horizontal, 0.05D, 1.0D, "horizontal descent speed");
			requireRange(vertical, 0.1D, 1.0D, "vertical descent speed");
			this.descentHorizontalSpeed = horizontal;
			this.descentVerticalSpeed = vertical;
			return this;
		}

		/**
		 * Because the rise limit is at least 0.5, calling this always makes isArenaAnchored return
		 * true.
		 */
		public Builder arenaAnchored(double maxRise, double maxDrop) {
			requireRange(maxRise, 0.5D, 16.0D, "arena rise limit");
			requireRange(maxDrop, 0.5D, 32.0D, "arena drop limit");
			this.arenaMaxRise = maxRise;
			this.arenaMaxDrop = maxDrop;
			return this;
		}

		/**
		 * Checks the settings that span fields; per-field ranges were already enforced by the
		 * setters.
		 */
		public NpcAerialCombatProfile build() {
			if (durationMinTicks <= 0)
				throw new IllegalStateException("NPC aerial profile must configure a duration.");
			if (cooldownMinTicks <= 0)
				throw new IllegalStateException("NPC aerial profile must configure a cooldown.");
			if (dashTicks > 0 && dashCooldownMinTicks <= 0)
				throw new IllegalStateException("NPC aerial dash must configure a dash cooldown.");
			if (dashTicks > 0 && dashThreatRange <= 0.0D && dashAimConeDegrees <= 0.0D)
				throw new IllegalStateException("NPC aerial dash must configure what threatens it.");
			return new NpcAerialCombatProfile(this);
		}

		/**
		 * Equal minimum and maximum values are allowed and give a fixed tick count.
		 */
		private static void requireTickRange(int minimumTicks, int maximumTicks, String label) {
			if (minimumTicks <= 0 || maximumTicks < minimumTicks) {
				throw new IllegalArgumentException(
						"NPC aerial profile " + label + " requires 0 < minimum <= maximum.");
			}
		}

		private static void requirePositiveFinite(double value, String label) {
			if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D) {
				throw new IllegalArgumentException(
						"NPC aerial profile requires positive finite " + label + ".");
			}
		}

		/**
		 * Both bounds are inclusive; infinities fail because every bound passed in is finite.
		 */
		private static void requireRange(double value, double minimum, double maximum, String label) {
			if (Double.isNaN(value) || value < minimum || value > maximum) {
				throw new IllegalArgumentException(
						"NPC aerial profile " + label + " must be " + minimum + "-" + maximum + ".");
			}
		}
	}
}
