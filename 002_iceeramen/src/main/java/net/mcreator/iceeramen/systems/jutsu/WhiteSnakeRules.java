package net.mcreator.iceeramen.systems.jutsu;

/**
 * Static data and pure rules for White Snake.
 *
 * The tuned values shared by the summon entity, jutsu activation, AI, client
 * animation and debug tooling are kept here in one place.
 */
public final class WhiteSnakeRules {
	public static final String NPC_JUTSU_ID = "npc_white_snakes";
	public static final String CONTROL_SOURCE = NPC_JUTSU_ID;

	public static final float STAND_SCALE = 3.6f;
	/** Default jutsu scale. */
	public static final float JUTSU_SCALE = 1.5f;
	public static final float MIN_SCALE = 0.75f;
	public static final float MAX_SCALE = 6.0f;

	public static final int DEFAULT_LEVEL = 20;
	public static final int MAX_LEVEL = 150;
	public static final int STAND_LIFETIME_TICKS = 2400;
	public static final int JUTSU_LIFETIME_TICKS = 600;
	public static final int MAX_LIFETIME_TICKS = 12000;

	public static final float MOVE_TURN_DEGREES = 8.0f;
	public static final float SETTLE_TURN_DEGREES = 6.0f;
	/** Collider fractions at scale 1.0; they are multiplied by the clamped scale. */
	public static final float BASE_COLLIDER_WIDTH = 0.36f;
	public static final float BASE_COLLIDER_HEIGHT = 0.28f;

	public static final float STAND_STRIKE_DAMAGE = 7f;
	public static final float JUTSU_STRIKE_DAMAGE = 5f;
	public static final int STRIKE_RECOVER_TICKS = 30;
	/** Strike timing used when clip metadata is unavailable. */
	public static final int FALLBACK_STRIKE_TICKS = 16;
	public static final int FALLBACK_STRIKE_HIT_TICK = 8;
	public static final int SLOW_TICKS = 30;
	public static final int SLOW_AMPLIFIER = 1;

	public static final int COIL_TICKS = 40;
	public static final int COIL_COOLDOWN_TICKS = 200;
	public static final int COIL_VICTIM_IMMUNITY_TICKS = 200;
	public static final double COIL_BREAK_DAMAGE_FRACTION = 0.15d;
	public static final double STRIKE_MAX_FACING_ERROR = 20d;

	public static final double ACQUIRE_RANGE = 24d;
	public static final double LOSE_RANGE = 36d;
	public static final double LOS_FREE_RANGE = 8d;
	public static final int RETARGET_INTERVAL_TICKS = 10;
	public static final double PLAYER_PREFERENCE = 64d;
	public static final double CROWDING_PENALTY = 6d * 6d;
	public static final double RETARGET_HYSTERESIS = 5d * 5d;

	public static final int EMERGE_BREAK_FALLBACK_TICKS = 3;
	public static final float EMERGE_SHAKE_MIN_SCALE = 3.0f;
	public static final double EMERGE_SHAKE_RADIUS = 18d;
	public static final float EMERGE_SHAKE_STRENGTH = 0.55f;
	public static final int EMERGE_SHAKE_TICKS = 7;

	public static final int STUCK_BURROW_TICKS = 50;
	public static final int UNREACHABLE_BURROW_TICKS = 40;
	public static final int BURROW_COOLDOWN_TICKS = 200;
	public static final double BURROW_LEASH = 28d;
	public static final double UNREACHABLE_HEIGHT = 2.5d;
	public static final int NPC_COOLDOWN_TICKS = 560;
	public static final int NPC_RECOVERY_TICKS = 24;
	public static final int NPC_WEIGHT = 4;
	public static final int NPC_DEFAULT_COUNT = 2;
	public static final int NPC_MAX_COUNT = 3;
	public static final double NPC_RANGE = 20d;

	private WhiteSnakeRules() {
	}

	/**
	 * Non-finite input falls back to the default jutsu scale of 1.5; every other value is held to
	 * 0.75..6.0.
	 */
	public static float clampScale(float scale) {
		if (!Float.isFinite(scale))
			return JUTSU_SCALE;
		return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
	}

	public static int clampLevel(int level) {
		return Math.max(1, Math.min(MAX_LEVEL, level));
	}

	/**
	 * A zero or negative request still lasts 40 ticks.
	 */
	public static int clampLifetime(int ticks) {
		return Math.max(40, Math.min(MAX_LIFETIME_TICKS, ticks));
	}

	public static double slitherSpeed(float scale) {
		// 0.12 base, +0.025 per unit of scale.
		return 0.12d + (0.025d * clampScale(scale));
	}

	/**
	 * Reaches the 1.6 cap at scale 4.0; scale 1.5 gives 0.975.
	 */
	public static float stepHeight(float scale) {
		// Larger snakes can step over taller obstacles.
		return Math.max(0.6f, Math.min(1.6f, 0.6f + (0.25f * clampScale(scale))));
	}

	public static float colliderWidth(float scale) {
		return BASE_COLLIDER_WIDTH * clampScale(scale);
	}

	public static float colliderHeight(float scale) {
		return BASE_COLLIDER_HEIGHT * clampScale(scale);
	}

	/** Small linear level curve: every creature still scales, but level 1 is not zero. */
	public static float levelScale(int level) {
		// Level 1 gives 1.0; the level 150 cap gives 1 + 149 × 0.018 ≈ 3.68.
		return (float) (1d + (Math.max(0, clampLevel(level) - 1) * 0.018d));
	}

	/** Base scale-only bite. The 1.5 scale reference is exactly five damage. */
	public static float baseStrikeDamage(float scale) {
		float s = clampScale(scale);
		// t is 0 at scale 1.5 and 1 at scale 3.6, so the stand scale bites for exactly 7, matching
		// STAND_STRIKE_DAMAGE; scale 6.0 would give about 9.29 and is capped at 9.
		float t = (s - JUTSU_SCALE) / 2.1f;
		float damage = JUTSU_STRIKE_DAMAGE + (2f * t);
		return Math.max(3.5f, Math.min(9f, damage));
	}

	public static float strikeDamage(float scale, int level) {
		return baseStrikeDamage(scale) * levelScale(level);
	}

	public static double maxHealth(float scale, int level) {
		// Unlike levelScale, level 1 already adds 3%. Scale 1.5 at level 20 gives 24.5 × 1.6 =
		// 39.2.
		return (8d + (11d * clampScale(scale))) * (1d + (0.03d * clampLevel(level)));
	}

	/**
	 * Full knockback up to about scale 1.39; scale 3.6 gives about 0.29.
	 */
	public static float knockbackScale(float scale) {
		// Knockback is reduced as the creature grows.
		return Math.max(0f, Math.min(1f, (1.6f / clampScale(scale)) - 0.15f));
	}

	/**
	 * The tick equal to either deadline already counts as expired.
	 */
	public static boolean coilAllowed(long now, long snakeCoilReadyAt, long victimImmuneUntil) {
		return now >= snakeCoilReadyAt && now >= victimImmuneUntil;
	}

	/**
	 * Lower is better and every term is in squared blocks. A player 10 blocks away with one other
	 * snake on it scores 100 - 64 + 36 = 72, which loses to a lone non-player 8 blocks away (64).
	 */
	public static double targetScore(double distanceSq, boolean player, int otherSnakesOnTarget) {
		double preference = player ? PLAYER_PREFERENCE : 0d;
		return distanceSq - preference + (CROWDING_PENALTY * Math.max(0, otherSnakesOnTarget));
	}

	/**
	 * The strict margin of 25 keeps the current target on near-ties.
	 */
	public static boolean shouldSwitchTarget(double currentScore, double candidateScore) {
		return candidateScore + RETARGET_HYSTERESIS < currentScore;
	}

	/**
	 * Rounds half up, so 2.5 becomes 3; infinities land on the 1..3 bounds.
	 */
	public static int npcCount(double requested) {
		if (Double.isNaN(requested))
			return NPC_DEFAULT_COUNT;
		return (int) Math.max(1, Math.min(NPC_MAX_COUNT, Math.round(requested)));
	}

	/**
	 * Weight of the trail-driven spine pose for the given clip: reduced while
	 * biting, zero while emerging, full otherwise.
	 */
	public static double spineWeight(String clip) {
		if ("bite_hold".equals(clip))
			return 0.35d;
		if ("emerge".equals(clip))
			return 0d;
		return 1d;
	}

	/** Fallback clip lengths in ticks when clip metadata is unavailable. */
	public static int fallbackClipTicks(String clip) {
		if ("strike".equals(clip))
			return FALLBACK_STRIKE_TICKS;
		if ("emerge".equals(clip))
			return 28;
		if ("death".equals(clip))
			return 32;
		if ("slither".equals(clip))
			return 24;
		if ("bite_hold".equals(clip))
			return 20;
		return 64;
	}
}
