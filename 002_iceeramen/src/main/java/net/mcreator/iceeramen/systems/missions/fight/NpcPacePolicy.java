package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;

/**
 * Pure movement-pace policy for story NPCs: power → walk attribute, sprint decision,
 * sprint stamina budget and the gap-close leap curves. No Minecraft state, so every
 * number can be tested and tuned in one place.
 */
public final class NpcPacePolicy {

	private NpcPacePolicy() {
	}

	/** Conversion factor from speed to blocks per second. */
	public static final double MOB_BLOCKS_PER_SECOND = 43.17180616740089;
	/** Sprint adds 30% to movement speed. */
	public static final double SPRINT_BOOST = 0.3;
	/** Navigator speed cap without Epic Fight. */
	public static final double CHASE_NAVIGATION = 1.12;
	/** Navigator speed cap with Epic Fight. */
	public static final double EPIC_FIGHT_CHASE_NAVIGATION = 1.05;

	/** Template speed that gets a template factor of 1. */
	public static final double REFERENCE_TEMPLATE_SPEED = 0.3;
	/** Bounds of the template factor. */
	public static final double MIN_TEMPLATE_FACTOR = 0.9;
	public static final double MAX_TEMPLATE_FACTOR = 1.08;

	/** Largest multiplier from other modifiers honoured before the pace compensates for it. */
	public static final double MODE_CAP = 1.15;

	/** Mob blocks per second: the combined speed multiplier squared. */
	public static double mobBlocksPerSecond(double multiplier, double speedAttribute) {
		double s = multiplier * speedAttribute;
		return MOB_BLOCKS_PER_SECOND * s * s;
	}

	/** Player walking blocks per second for a speed attribute. */
	public static double playerWalk(double speedAttribute) {
		// Unlike mobs, player speed is linear in the attribute.
		return MOB_BLOCKS_PER_SECOND * speedAttribute;
	}

	public static double playerSprint(double speedAttribute) {
		return MOB_BLOCKS_PER_SECOND * speedAttribute * (1.0 + SPRINT_BOOST);
	}

	/** Sprint target in blocks per second by power, interpolated linearly between
	 *  the points and clamped at both ends. */
	static final double[][] SPRINT_CURVE = {
			{0, 7.8},
			{25, 9.6},
			{50, 11.5},
			{70, 13.0},
			{95, 14.5}
	};
	public static final double MAX_SPRINT_BLOCKS_PER_SECOND = 20.0;
	/** Power added per elite tier. */
	static final double ELITE_TIER_POWER = 8.0;

	/**
	 * Power for movement: the enemy power (1 when unknown) plus a bonus per elite
	 * tier, clamped to 0..150.
	 */
	public static double pacePower(double enemyPower, int eliteTier) {
		// Negative elite tiers add nothing. For example: power 40 at elite tier 2 gives 40 + 16 =
		// 56.
		double power = Double.isNaN(enemyPower) ? 1.0 : enemyPower;
		return clamp(power + ELITE_TIER_POWER * Math.max(0, eliteTier), 0.0, 150.0);
	}

	/** The intended sprint speed in blocks per second for a power level. */
	public static double sprintTarget(double power) {
		double[][] curve = SPRINT_CURVE;
		if (power <= curve[0][0]) {
			return curve[0][1];
		}
		for (int i = 1; i < curve.length; i++) {
			if (power <= curve[i][0]) {
				double[] lo = curve[i - 1];
				double[] hi = curve[i];
				// For example: power 60 lies between 50 and 70, giving 11.5 + 1.5 × 10/20 = 12.25.
				return lo[1] + (hi[1] - lo[1]) * (power - lo[0]) / (hi[0] - lo[0]);
			}
		}
		return curve[curve.length - 1][1];
	}

	/** Small speed nudge by combat style: mobile styles are faster, heavy ones slower. */
	public static double styleFactor(@Nullable NpcCombatProfile.Style style) {
		if (style == null) {
			return 1.0;
		}
		switch (style) {
			case BRAWLER:
			case HIT_AND_RUN:
				return 1.10;
			case DUELIST:
				return 1.05;
			case JUGGERNAUT:
			case ARTILLERY:
			case CONTROLLER:
				return 0.92;
			default:
				return 1.0;
		}
	}

	/** Walk-attribute template factor: faster templates stay a little faster. */
	public static double templateFactor(double templateSpeed) {
		// A NaN or non-positive speed gets the neutral factor. For example: 0.35 gives
		// (0.35/0.3)^0.25 ≈ 1.039.
		if (!(templateSpeed > 0.0)) {
			return 1.0;
		}
		return clamp(Math.pow(templateSpeed / REFERENCE_TEMPLATE_SPEED, 0.25),
				MIN_TEMPLATE_FACTOR, MAX_TEMPLATE_FACTOR);
	}

	/** Highest walk attribute the pace may produce. */
	public static double maxWalkAttribute() {
		return Math.sqrt(0.4632653061224489) / 1.4560000000000002;
	}

	/**
	 * The multiplier that moves the walk attribute from {@code base} to
	 * {@code walkAttribute}, reduced when the other modifiers exceed {@link #MODE_CAP}
	 * and capped so the result stays under {@link #maxWalkAttribute()}.
	 *
	 * @param modeMultiplier combined multiplier of all other modifiers on the entity
	 */
	public static double paceFactor(double walkAttribute, double base, double modeMultiplier) {
		if (!(base > 0.0) || !(walkAttribute > 0.0)) {
			return 1.0;
		}
		// A NaN, non-positive or infinite mode multiplier is treated as 1.
		double s = modeMultiplier > 0.0 && !Double.isInfinite(modeMultiplier) ? modeMultiplier : 1.0;
		double factor = walkAttribute / base;
		if (s > MODE_CAP) {
			// For example: modes at 1.3 scale the factor by 1.15/1.3 ≈ 0.885, so only the part
			// above MODE_CAP is compensated.
			factor *= MODE_CAP / s;
		}
		// Keeps base × modes × factor at or under maxWalkAttribute().
		return Math.min(factor, maxWalkAttribute() / (base * s));
	}

	/**
	 * The walk attribute for a power level: the styled sprint target converted back
	 * to a speed value, times the template factor.
	 */
	public static double walkAttribute(double power, @Nullable NpcCombatProfile.Style style, double templateSpeed) {
		double sprint = sprintTarget(power) * styleFactor(style);
		// The inverse of mobBlocksPerSecond: the square root turns a blocks-per-second target back
		// into a speed value.
		double factor = Math.sqrt(sprint / MOB_BLOCKS_PER_SECOND);
		return factor / 1.4560000000000002 * templateFactor(templateSpeed);
	}

	/** Chase speed in blocks per second for a walk attribute, walking or sprinting. */
	public static double chaseBlocksPerSecond(double walkAttribute, boolean sprinting) {
		return mobBlocksPerSecond(CHASE_NAVIGATION,
				walkAttribute * (sprinting ? 1.0 + SPRINT_BOOST : 1.0));
	}

	/** Extra attribute factor under Epic Fight, which caps navigation lower. */
	public static double epicFightCompensation(boolean epicFight) {
		// Equals CHASE_NAVIGATION / EPIC_FIGHT_CHASE_NAVIGATION (1.12 / 1.05), offsetting the
		// lower navigation cap.
		return epicFight ? 1.0666666666666667 : 1.0;
	}

	/** Navigator speed cap, lower under Epic Fight. */
	public static double navigationCap(boolean epicFight) {
		return epicFight ? EPIC_FIGHT_CHASE_NAVIGATION : CHASE_NAVIGATION;
	}

	// region leap / sprint stamina -----------------------------------------

	public static int sprintBudgetTicks(double power) {
		// Grows from 50 ticks at power 0 to 120 ticks at power 90 and above.
		return (int) Math.round(lerp(50, 120,
				clamp(power / 90.0, 0.0, 1.0)));
	}

	public static int restTicks(double power) {
		// Falls from 50 ticks at power 0 to 20 ticks at power 90 and above. For example: power 45
		// gives 35.
		return (int) Math.round(lerp(50, 20,
				clamp(power / 90.0, 0.0, 1.0)));
	}

	/** Rest owed after a sprint: proportional to the share of the budget used,
	 *  at least 10 ticks. */
	public static int restAfter(int sprintedTicks, double power) {
		int budget = sprintBudgetTicks(power);
		// max(1, …) guards the division, although the budget is never below 50.
		double used = clamp(sprintedTicks / (double) Math.max(1, budget), 0.0, 1.0);
		return Math.max(10, (int) Math.round(restTicks(power) * used));
	}

	/** Max single-leap distance: 10 to 15 blocks, rising with power. */
	public static double leapMaxTravel(double power) {
		// Continuous at power 35 (12 blocks). For example: power 52.5 gives 13.5 blocks.
		return power <= 35.0
				? lerp(10, 12, clamp(power / 35.0, 0, 1))
				: lerp(12, 15, clamp((power - 35.0) / 35.0, 0, 1));
	}

	/** Ticks stuck before a leap is tried. */
	public static int leapPatienceTicks(double power) {
		return (int) Math.round(power <= 35.0
				? lerp(20, 15, clamp(power / 35.0, 0, 1))
				: lerp(15, 10, clamp((power - 35.0) / 35.0, 0, 1)));
	}

	/** [min, max] leap cooldown ticks — stronger NPCs leap more often. */
	public static int[] leapCooldownTicks(double power) {
		double t = clamp(power / 35.0, 0, 1);
		double u = clamp((power - 35.0) / 35.0, 0, 1);
		// For example: power 70 and above gives [40, 70].
		double min = power <= 35.0 ? lerp(90, 60, t) : lerp(60, 40, u);
		double max = power <= 35.0 ? lerp(130, 100, t) : lerp(100, 70, u);
		return new int[]{(int) Math.round(min), (int) Math.round(max)};
	}

	// endregion

	// region engagement --------------------------------------------------

	/** Path length needed to start a sprint. */
	public static final double SPRINT_MIN_PATH = 5.0;
	/** A running sprint stops at this path length or target distance. */
	public static final double SPRINT_STOP_DISTANCE = 2.5;

	/** Sprint while chasing a long enough path towards a target beyond brake range;
	 *  starting a sprint needs more room than keeping one. */
	public static boolean wantsSprint(boolean inCombat, double pathAhead, double targetDistance,
			boolean wasSprinting) {
		if (!inCombat || Double.isNaN(pathAhead)) {
			return false;
		}
		// Hysteresis: starting needs a path of at least 5 and a target beyond 3.5; keeping a
		// sprint needs both above 2.5, so a sprint does not flicker near the threshold.
		return wasSprinting
				? pathAhead > SPRINT_STOP_DISTANCE && targetDistance > SPRINT_STOP_DISTANCE
				: pathAhead >= SPRINT_MIN_PATH && targetDistance > 3.5;
	}

	static double lerp(double from, double to, double t) {
		// Not clamped; callers clamp t to 0..1 first.
		return from + (to - from) * t;
	}

	static double clamp(double value, double min, double max) {
		// A NaN value passes through as NaN.
		return Math.max(min, Math.min(max, value));
	}

	// endregion
}
