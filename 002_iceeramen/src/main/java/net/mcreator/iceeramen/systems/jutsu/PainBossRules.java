package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;

/** Tuning values and thresholds for the Pain boss encounter. */
public final class PainBossRules {
	/** One minute without a participant nearby ends the encounter. */
	public static final int ABANDON_TICKS = 1_200;
	/**
	 * In ticks, so one second between Gedo attempts.
	 */
	public static final int GEDO_RETRY = 20;
	public static final double SCAN_RANGE = 64.0D;
	public static final double AUDIENCE_RANGE = 96.0D;
	public static final double LEVEL_100_TOTAL_HEALTH = 5_000.0D;
	public static final String[] SKINS = { "pain_leader", "pain_asura", "painhuman", "painanimal",
			"painpreta", "pain_naraka", "nagato" };

	private PainBossRules() {
	}

	public static double healthBase() {
		// 714.2857142857143 is LEVEL_100_TOTAL_HEALTH split over seven bodies, divided by the
		// level-100 effective-health factor.
		return 714.2857142857143D / EnhancedClanBossSystem.desiredEffectiveHealth(1.0D, 100, 1);
	}

	/** Gedo may be summoned once, at or below thirty percent health. */
	public static boolean maySummonGedo(float health, float maximum, boolean used) {
		// Rejects NaN, infinite, zero-maximum or dead values. With a maximum of 1000, the summon
		// is allowed at 300 or below.
		return !used && Float.isFinite(health) && Float.isFinite(maximum) && maximum > 0.0F
				&& health > 0.0F && health <= maximum * 0.30F;
	}

	public static boolean repairEligible(float health, float maximum) {
		// Strictly below 40 percent, so 399 of 1000 qualifies and 400 does not.
		return maximum > 0.0F && health > 0.0F && health / maximum < 0.40F;
	}
}
