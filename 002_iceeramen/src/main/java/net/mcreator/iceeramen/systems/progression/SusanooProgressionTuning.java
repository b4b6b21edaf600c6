package net.mcreator.iceeramen.systems.progression;

/**
 * Shared thresholds for Susanoo acquisition and evolution.
 */
public final class SusanooProgressionTuning {
	/** Player-character kills required to unlock Susanoo stage 1. */
	public static final int STAGE_ONE_KILLS = 25;

	/** Player-character kills required to unlock Susanoo stage 2. */
	public static final int STAGE_TWO_KILLS = 75;

	/** Player-character kills required to unlock Susanoo stage 3. */
	public static final int STAGE_THREE_KILLS = 150;

	/** Player-character kills required to unlock Susanoo stage 4. */
	public static final int STAGE_FOUR_KILLS = 250;

	/**
	 * Player-character kills required to unlock Perfect Susanoo.
	 */
	public static final int PERFECT_UCHIHA_PLAYER_KILLS = 100;

	/**
	 * Minimum real elapsed time before one player can earn another Perfect Uchiha Player-character kill from the
	 * same Player-character victim.
	 */
	public static final long PERFECT_UCHIHA_VICTIM_COOLDOWN_MILLIS = 10 * 60 * 1000L;

	/**
	 * Maximum number of recent player-character victims retained by the per-player ledger.
	 */
	public static final int PERFECT_UCHIHA_VICTIM_LEDGER_LIMIT = 100;

	/** Required Uchiha level for Stage 1. */
	public static final int STAGE_ONE_LEVEL = 55;

	/** Required Uchiha level for Stage 2. */
	public static final int STAGE_TWO_LEVEL = 65;

	/** Required Uchiha level for Stage 3. */
	public static final int STAGE_THREE_LEVEL = 75;

	/** Required Uchiha level for Stage 4. */
	public static final int STAGE_FOUR_LEVEL = 85;

	/** Required Uchiha level for Stage 5. */
	public static final int STAGE_FIVE_LEVEL = 95;

	/**
	 * Base Chakra required to unlock the Stage 5 (completed) Susanoo.
	 */
	public static final int STAGE_FIVE_BASE_CHAKRA = 500;

	/**
	 * Genjutsu required for each Susanoo stage.
	 */
	public static final int STAGE_ONE_GENJUTSU = 10;
	/**
	 * Each stage adds 10 Genjutsu, so stage N needs N × 10 (stage 3 needs 30, stage 5 needs 50).
	 */
	public static final int STAGE_TWO_GENJUTSU = 20;
	public static final int STAGE_THREE_GENJUTSU = 30;
	public static final int STAGE_FOUR_GENJUTSU = 40;
	public static final int STAGE_FIVE_GENJUTSU = 50;

	/**
	 * Player-character kills required for the supplied stage.
	 *
	 * @param stage desired Susanoo stage (1 to 4)
	 * @return non-negative Player-character kill requirement
	 * @throws IllegalArgumentException for any other stage
	 */
	public static int requiredKills(int stage) {
		// Only stages 1 to 4 are mapped here. Stage 5 and Perfect Susanoo have no entry in this
		// method and fall through to the exception.
		if (stage == 1) {
			return STAGE_ONE_KILLS;
		}
		if (stage == 2) {
			return STAGE_TWO_KILLS;
		}
		if (stage == 3) {
			return STAGE_THREE_KILLS;
		}
		if (stage == 4) {
			return STAGE_FOUR_KILLS;
		}
		// Thrown for 0, for negatives and for 5 or above alike, so callers must keep the stage in
		// range first.
		throw new IllegalArgumentException("Unsupported Susanoo stage: " + stage);
	}

	/**
	 * The class holds only constants and one static lookup, and the private constructor blocks
	 * instances.
	 */
	private SusanooProgressionTuning() {
	}
}
