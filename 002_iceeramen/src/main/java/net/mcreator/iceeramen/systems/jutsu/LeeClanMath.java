/*
 * Holds the tuning numbers and pure arithmetic for the Lee clan moves: requirement and unlock ids,
 * per-move chakra, cooldown and damage values, and a three-row gate table. The helper methods take
 * an open gate level, where 0 means no gate, plus flags, and derive bonuses, the next gate, punch
 * timing, health drain and skin tint. Any level outside 1..3 gets a neutral value: 0, 1 or the
 * generic icon. Nothing here keeps mutable state: callers pass in the current health, tint level
 * or gate, and store the results themselves.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

public final class LeeClanMath {
	public static final String LEAF_HURRICANE_ID = "lee_clan_leaf_hurricane";
	public static final String WEIGHTS_OFF_ID = "lee_clan_weights_off";
	public static final String FRONT_LOTUS_ID = "lee_clan_front_lotus";
	public static final String EIGHT_GATES_ID = "lee_clan_eight_gates";
	public static final String GATE_OF_OPENING_ID = "lee_clan_gate_of_opening";
	public static final String GATE_OF_HEALING_ID = "lee_clan_gate_of_healing";
	public static final String GATE_OF_LIFE_ID = "lee_clan_gate_of_life";
	public static final String REVERSE_LOTUS_ID = "lee_clan_reverse_lotus";
	/**
	 * Built by unlockId, so this one is "iceeramen:lee_clan_leaf_hurricane_unlock"; the ids it
	 * reads are compile-time constants, so they are set before these lines run.
	 */
	public static final String LEAF_HURRICANE_UNLOCK_ID = unlockId(LEAF_HURRICANE_ID);
	public static final String WEIGHTS_OFF_UNLOCK_ID = unlockId(WEIGHTS_OFF_ID);
	public static final String FRONT_LOTUS_UNLOCK_ID = unlockId(FRONT_LOTUS_ID);
	public static final String GATE_OF_OPENING_UNLOCK_ID = unlockId(GATE_OF_OPENING_ID);
	public static final String GATE_OF_HEALING_UNLOCK_ID = unlockId(GATE_OF_HEALING_ID);
	public static final String GATE_OF_LIFE_UNLOCK_ID = unlockId(GATE_OF_LIFE_ID);
	public static final String REVERSE_LOTUS_UNLOCK_ID = unlockId(REVERSE_LOTUS_ID);
	/**
	 * Seven entries, the same count as NODE_UNLOCKS and JP_COSTS. In the fourth slot this array
	 * holds EIGHT_GATES_ID, while NODE_UNLOCKS holds the Gate of Opening unlock.
	 */
	public static final String[] UNLOCK_ORDER = {LEAF_HURRICANE_ID, WEIGHTS_OFF_ID, FRONT_LOTUS_ID, EIGHT_GATES_ID, GATE_OF_HEALING_ID, GATE_OF_LIFE_ID, REVERSE_LOTUS_ID};
	public static final String[] NODE_UNLOCKS = {LEAF_HURRICANE_UNLOCK_ID, WEIGHTS_OFF_UNLOCK_ID, FRONT_LOTUS_UNLOCK_ID, GATE_OF_OPENING_UNLOCK_ID, GATE_OF_HEALING_UNLOCK_ID, GATE_OF_LIFE_UNLOCK_ID, REVERSE_LOTUS_UNLOCK_ID};
	/**
	 * The three gate unlocks in gate order, from Opening to Life.
	 */
	public static final String[] STAGE_UNLOCKS = {GATE_OF_OPENING_UNLOCK_ID, GATE_OF_HEALING_UNLOCK_ID, GATE_OF_LIFE_UNLOCK_ID};
	public static final String EIGHT_GATES_ICON = "textures/jutsu/lee/eight_gates.png";
	public static final int[] JP_COSTS = {2, 2, 3, 3, 4, 5, 5};

	public static final double LEAF_HURRICANE_CHAKRA = 40.0;
	public static final int LEAF_HURRICANE_COOLDOWN_TICKS = 20 * 10;
	public static final float LEAF_HURRICANE_DAMAGE = 28.0f;
	public static final double WEIGHTS_OFF_CHAKRA = 30.0;
	public static final int WEIGHTS_OFF_COOLDOWN_TICKS = 20 * 90;
	public static final int WEIGHTS_OFF_BUFF_TICKS = 20 * 45;
	public static final double WEIGHTS_OFF_SPEED_BONUS = 0.2;
	public static final double WEIGHTS_OFF_PUNCH_SPEED = 1.2;
	public static final int WEIGHT_PROP_PLAYER_LIFETIME_TICKS = 20 * 30;
	public static final double FRONT_LOTUS_CHAKRA = 70.0;
	public static final int FRONT_LOTUS_COOLDOWN_TICKS = 20 * 30;
	public static final double FRONT_LOTUS_RANGE = 11.0;
	public static final float FRONT_LOTUS_LAUNCH_DAMAGE = 10.0f;
	public static final float FRONT_LOTUS_SLAM_DAMAGE = 65.0f;
	public static final float FRONT_LOTUS_SELF_COST = 0.05f;
	public static final double REVERSE_LOTUS_CHAKRA = 120.0;
	public static final int REVERSE_LOTUS_COOLDOWN_TICKS = 20 * 75;
	public static final double REVERSE_LOTUS_RANGE = 8.0;
	public static final float REVERSE_LOTUS_STRIKE_DAMAGE = 12.0f;
	public static final float REVERSE_LOTUS_SLAM_DAMAGE = 110.0f;
	public static final float REVERSE_LOTUS_SELF_COST = 0.15f;
	public static final int REVERSE_LOTUS_EXHAUSTION_TICKS = 20 * 3;
	public static final int REVERSE_LOTUS_REQUIRED_GATE = 3;
	/**
	 * Three gates; gate drain never takes health below 25 % of max health.
	 */
	public static final int GATE_COUNT = 3;
	public static final double GATE_DRAIN_FLOOR = 0.25;
	public static final int BASE_PUNCH_INTERVAL_TICKS = 10;
	public static final int MIN_PUNCH_INTERVAL_TICKS = 5;
	public static final double MAX_PUNCH_SPEED = 2.0;

	/**
	 * Indexed by level minus one, which gate(level) relies on. Arguments follow the Gate
	 * constructor order, so Healing is the only row with an open heal (0.20) and Life the only row
	 * with resistance (0.10).
	 */
	private static final Gate[] GATES = new Gate[]{
			new Gate(1, GATE_OF_OPENING_ID, "Gate of Opening", 50.0, 20 * 90, 20 * 60, 0.2, 0.15, 1.25, 0.05 / 20.0, 0.0, 0.0f),
			new Gate(2, GATE_OF_HEALING_ID, "Gate of Healing", 70.0, 20 * 120, 20 * 45, 0.3, 0.25, 1.4, 0.10 / 20.0, 0.0, 0.20f),
			new Gate(3, GATE_OF_LIFE_ID, "Gate of Life", 90.0, 20 * 180, 20 * 30, 0.4, 0.4, 1.6, 0.20 / 20.0, 0.10, 0.0f)
	};

	private LeeClanMath() {
	}

	public static String unlockId(String requirementId) {
		return "iceeramen:" + requirementId + "_unlock";
	}

	public static boolean isLeeClanMove(String requirementId) {
		// A null id returns false before any equals call. Gate of Opening is tested on its own
		// because UNLOCK_ORDER holds EIGHT_GATES_ID in that slot.
		if (requirementId == null)
			return false;
		if (GATE_OF_OPENING_ID.equals(requirementId))
			return true;
		for (String id : UNLOCK_ORDER)
			if (id.equals(requirementId))
				return true;
		return false;
	}

	/** Gate level for a gate status id (1=Opening ...), or 0 when it is not a gate. */
	public static int gateLevel(String statusId) {
		// A null statusId falls through to 0, because equals is called on each gate's own id.
		for (Gate gate : GATES)
			if (gate.statusId.equals(statusId))
				return gate.level;
		return 0;
	}

	/**
	 * Which gate level the next use should open given the currently open gate
	 * and the highest level the player may open.
	 * 1 when no gate is open, previous+1 after that, 0 once the cap is reached.
	 */
	public static int nextGate(int openGate, int cap) {
		// Clamps cap to 1..3, so cap 0 gives top 1 and cap 5 gives top 3. With cap 2 the calls run
		// nextGate(0,2)=1, then nextGate(1,2)=2, then nextGate(2,2)=0.
		int top = Math.max(1, Math.min(GATE_COUNT, cap));
		if (openGate <= 0)
			return 1;
		return openGate >= top ? 0 : openGate + 1;
	}

	/** Opening max; + Healing max with healing; + Life max with Healing and Life. */
	public static int cap(boolean healingUnlocked, boolean lifeUnlocked) {
		// Life without Healing still gives 1, because Healing is checked first.
		if (!healingUnlocked)
			return 1;
		return lifeUnlocked ? 3 : 2;
	}

	public static String eightGatesIcon(int openGate) {
		// A level outside 1..3 falls back to the generic icon. Gate 1 gives
		// "textures/jutsu/lee/gate_of_opening.png", the path built in the Gate constructor.
		return openGate >= 1 && openGate <= GATE_COUNT ? gate(openGate).icon : EIGHT_GATES_ICON;
	}

	public static Gate gate(int level) {
		// Throws on 0, so callers that may hold "no gate" check the range first, as the bonus
		// methods below do.
		if (level < 1 || level > GATE_COUNT)
			throw new IllegalArgumentException("Unknown Lee gate: " + level);
		return GATES[level - 1];
	}

	public static boolean reverseLotusAllowed(int openGate) {
		// Only the Gate of Life, level 3, meets REVERSE_LOTUS_REQUIRED_GATE.
		return openGate >= REVERSE_LOTUS_REQUIRED_GATE;
	}

	public static double movementBonus(int openGate, boolean weightsOff) {
		// The two bonuses add: gate 2 with weights off gives 0.3 + 0.2 = 0.5.
		double gate = openGate >= 1 && openGate <= GATE_COUNT ? gate(openGate).speedBonus : 0.0;
		return gate + (weightsOff ? WEIGHTS_OFF_SPEED_BONUS : 0.0);
	}

	public static double meleeDamageBonus(int openGate) {
		return openGate >= 1 && openGate <= GATE_COUNT ? gate(openGate).meleeBonus : 0.0;
	}

	public static double damageResistance(int openGate) {
		return openGate >= 1 && openGate <= GATE_COUNT ? gate(openGate).resistance : 0.0;
	}

	public static double punchSpeed(int openGate, boolean weightsOff) {
		// Weights off multiplies the gate speed, then the product is clamped to
		// 1.0..MAX_PUNCH_SPEED. Gate 3 gives 1.6 * 1.2 = 1.92, under the 2.0 cap; no gate and no
		// weights gives 1.0.
		double speed = openGate >= 1 && openGate <= GATE_COUNT ? gate(openGate).punchSpeed : 1.0;
		if (weightsOff)
			speed *= WEIGHTS_OFF_PUNCH_SPEED;
		return MathHelper.func_151237_a(speed, 1.0, MAX_PUNCH_SPEED);
	}

	/**
	 * Magnitude-only multiplier applied on top of an EpicFight animation's
	 * authored total speed factor. Custom factors are never below 1, so the
	 * effective total stays >= the authored value and can never reverse or
	 * freeze the animation curve.
	 */
	public static float epicFightPlaySpeed(float base, double ourSpeed, double otherSpeed) {
		// Example: base 1.0, ourSpeed 1.6 and otherSpeed 1.5 give min(2.0, 2.4) = 2.0, so the
		// result is 2.0. If otherSpeed is already 2.5, the total stays 2.5, because only our share
		// is capped at 2.0.
		double other = Math.max(1.0, otherSpeed);
		double total = Math.max(other, Math.min(2.0, Math.max(1.0, ourSpeed) * other));
		return (float) (base * total);
	}

	/** Effective melee swing interval, clamped between the minimum and base interval. */
	public static int punchIntervalTicks(double punchSpeed) {
		// Speeds at or below 1 return the base interval without dividing, which also covers 0 and
		// negative input.
		if (punchSpeed <= 1.0)
			return BASE_PUNCH_INTERVAL_TICKS;
		// Gate 1 speed 1.25 gives round(10 / 1.25) = 8 ticks, and 1.92 gives round(5.21) = 5. The
		// clamp keeps every result within 5..10.
		int ticks = (int) Math.round(BASE_PUNCH_INTERVAL_TICKS / punchSpeed);
		return MathHelper.func_76125_a(ticks, MIN_PUNCH_INTERVAL_TICKS, BASE_PUNCH_INTERVAL_TICKS);
	}

	/** Gate drain never takes health below 25 % of max (no-op when already at or below it). */
	public static float drainedHealth(float health, float maxHealth, double perSecond) {
		// Dead, zero-max or no-drain input returns health unchanged.
		if (health <= 0.0f || maxHealth <= 0.0f || perSecond <= 0.0)
			return health;
		// The floor is at least one health point, even when max health is tiny.
		float floor = (float) Math.max(1.0, maxHealth * GATE_DRAIN_FLOOR);
		if (health <= floor)
			return health;
		// One call removes maxHealth * perSecond. With max 20 and the Gate of Life's 0.20 / 20 =
		// 0.01 that is 0.2, so health 5.1 stops at the floor of 5 rather than 4.9.
		return Math.max(floor, health - (float) (maxHealth * perSecond));
	}

	/** Per-channel (RGB) skin tint multipliers at full strength. */
	public static final float[] SKIN_TINT = {1.0f, 0.55f, 0.5f};
	public static final float SKIN_TINT_FADE_TICKS = 6.0f;

	/** Colour multiplier for one channel, blended from white by the tint level. */
	public static float skinTintFactor(int channel, float level) {
		float t = MathHelper.func_76131_a(level, 0.0f, 1.0f);
		// The channel must be 0, 1 or 2 to index SKIN_TINT. Example: level 0.5 on channel 1 gives
		// 1 + (0.55 - 1) * 0.5 = 0.775.
		return t <= 0.0f ? 1.0f : 1.0f + (SKIN_TINT[channel] - 1.0f) * t;
	}

	/** Moves the tint level towards on/off over the fade duration. */
	public static float fadeSkinTint(float level, boolean on, float elapsedTicks) {
		// A full fade takes SKIN_TINT_FADE_TICKS, so 3 elapsed ticks move the level by 0.5.
		// Negative elapsed time counts as zero.
		float step = Math.max(0.0f, elapsedTicks) / SKIN_TINT_FADE_TICKS;
		return MathHelper.func_76131_a(on ? level + step : level - step, 0.0f, 1.0f);
	}

	/** Encodes a silent drain fraction (0..1) as a scale of 1..11. */
	public static float silentDrainScale(double fraction) {
		// The fraction is clamped first, so the scale stays within 1..11. Example: 0.15 becomes
		// 2.5, and silentDrainFraction(2.5) gives back 0.15.
		return (float) (1.0 + 10.0 * MathHelper.func_151237_a(fraction, 0.0, 1.0));
	}

	/** Inverse of {@link #silentDrainScale(double)}. */
	public static double silentDrainFraction(float scale) {
		return MathHelper.func_151237_a((scale - 1.0) / 10.0, 0.0, 1.0);
	}

	public static boolean isSilentDrop(float drop, float maxHealth, double fraction) {
		// A drop counts only when it is positive and no larger than the expected fractional loss
		// plus a 0.05 tolerance. With max 20 and fraction 0.05 the limit is 1.05.
		return drop > 0.0f && fraction > 0.0 && drop <= maxHealth * fraction + 0.05;
	}

	public static float costedHealth(float health, float maxHealth, float fraction) {
		// Delegates to RockLeeTaijutsuMath.selfDamagedHealth with a fourth argument of 0.0. The
		// result is a new health value, not an amount lost.
		return RockLeeTaijutsuMath.selfDamagedHealth(health, maxHealth, fraction, 0.0);
	}

	/**
	 * One immutable row of the gate table. Its constructor is package-private, so rows can only be
	 * built from within this package.
	 */
	public static final class Gate {
		public final int level;
		public final String statusId;
		public final String icon;
		public final String displayName;
		public final double chakra;
		public final int cooldownTicks;
		public final int durationTicks;
		public final double speedBonus;
		public final double meleeBonus;
		public final double punchSpeed;
		public final double drainPerSecond;
		public final double resistance;
		public final float openHeal;

		Gate(int level, String statusId, String displayName, double chakra, int cooldownTicks, int durationTicks, double speedBonus, double meleeBonus, double punchSpeed,
			 double drainPerSecond, double resistance, float openHeal) {
			this.level = level;
			this.statusId = statusId;
			// Drops the first nine characters, which for every id in the table is the "lee_clan_"
			// prefix; an id shorter than that would throw here.
			this.icon = "textures/jutsu/lee/" + statusId.substring("lee_clan_".length()) + ".png";
			this.displayName = displayName;
			this.chakra = chakra;
			this.cooldownTicks = cooldownTicks;
			this.durationTicks = durationTicks;
			this.speedBonus = speedBonus;
			this.meleeBonus = meleeBonus;
			this.punchSpeed = punchSpeed;
			this.drainPerSecond = drainPerSecond;
			this.resistance = resistance;
			this.openHeal = openHeal;
		}
	}
}
