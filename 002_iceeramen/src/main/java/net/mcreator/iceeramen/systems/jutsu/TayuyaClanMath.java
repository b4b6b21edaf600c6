package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure, Minecraft-free data and formulas for the Tayuya clan's jutsu.
 */
public final class TayuyaClanMath {

	public static final String CLAN_ID = "tayuya";
	public static final String CLAN_UNLOCK_ID = "iceeramen:tayuya_clan";
	public static final String RELEASE_KEY = "tayuya_clan";

	public static final String PHANTOM_SOUND_CHAINS_ID = "tayuya_clan_phantom_sound_chains";
	public static final String SUMMON_DOKI_ID = "tayuya_clan_summon_doki";
	public static final String MELODY_CLUB_ID = "tayuya_clan_melody_club";
	public static final String MELODY_CLAW_ID = "tayuya_clan_melody_claw";
	public static final String MELODY_NEEDLE_ID = "tayuya_clan_melody_needle";
	public static final String REVOLT_ID = "tayuya_clan_revolt_of_the_demon_world";

	public static final String PHANTOM_SOUND_CHAINS_NAME = "Demonic Flute: Phantom Sound Chains";
	public static final String SUMMON_DOKI_NAME = "Summoning: Doki";
	public static final String MELODY_CLUB_NAME = "Melody: Club Doki";
	public static final String MELODY_CLAW_NAME = "Melody: Claw Doki";
	public static final String MELODY_NEEDLE_NAME = "Melody: Needle Doki";
	public static final String REVOLT_NAME = "Revolt of the Demon World";

	/**
	 * 90 s at 20 ticks per second is 1800 ticks.
	 */
	public static final int REVOLT_COOLDOWN_TICKS = 90 * 20;

	/** Namespaced unlock id for a requirement id. */
	public static String unlockId(String requirementId) {
		// For example, "tayuya_clan_summon_doki" becomes
		// "iceeramen:tayuya_clan_summon_doki_unlock".
		return "iceeramen:" + requirementId + "_unlock";
	}

	// ---- Phantom Sound Chains ----
	public static final double SOUND_CHAINS_CHAKRA_COST = 60.0D;
	public static final int SOUND_CHAINS_COOLDOWN_TICKS = 24 * 20;
	public static final int SOUND_CHAINS_RIFF_TICKS = 24;
	public static final double SOUND_CHAINS_RADIUS = 12.0D;
	public static final int SOUND_CHAINS_MAX_TARGETS = 3;
	public static final int SOUND_CHAINS_HOLD_TICKS = 50;
	/**
	 * Clamp bounds for the contest multiplier. With a 50-tick base hold, they limit the hold to
	 * 30..70 ticks.
	 */
	public static final double CONTEST_MIN = 0.6D;
	public static final double CONTEST_MAX = 1.4D;
	public static final int SOUND_CHAINS_PRESS_MIN = 2;
	public static final int SOUND_CHAINS_PRESS_MAX = 4;

	// ---- Summoning: Doki — upfront cost plus upkeep per second ----
	public static final double SUMMON_CHAKRA_COST = 90.0D;
	public static final double SUMMON_UPKEEP_PER_SECOND = 3.0D;
	public static final int SUMMON_COOLDOWN_TICKS = 10 * 20;
	public static final int SUMMON_FALLEN_COOLDOWN_TICKS = 60 * 20;

	// ---- Doki body + pacing ----
	public static final float DOKI_MAX_HEALTH = 150.0F;
	public static final double FOCUSED_DOKI_DPS = 17.0D;
	// Unfocused Doki strike at this fraction of their focused pace.
	public static final double UNFOCUSED_PACE = 0.50D;
	public static final double DOKI_EFFECTIVE_UPTIME = 0.20D;

	// ---- Melody: Club Doki — slam + stagger ----
	public static final double MELODY_CLUB_CHAKRA_COST = 70.0D;
	public static final int MELODY_CLUB_COOLDOWN_TICKS = 24 * 20;
	public static final float CLUB_SLAM_DAMAGE = 50.0F;
	public static final int CLUB_SLAM_STAGGER_TICKS = 1 * 20;

	// ---- Melody: Claw Doki — two-hit lunge ----
	public static final double MELODY_CLAW_CHAKRA_COST = 55.0D;
	public static final int MELODY_CLAW_COOLDOWN_TICKS = 18 * 20;
	public static final float CLAW_LUNGE_HIT_DAMAGE = 19.0F;
	public static final int CLAW_LUNGE_HITS = 2;
	public static final int CLAW_LUNGE_GAP_TICKS = 6;

	// ---- Melody: Needle Doki — grab + brief hold ----
	public static final double MELODY_NEEDLE_CHAKRA_COST = 65.0D;
	public static final int MELODY_NEEDLE_COOLDOWN_TICKS = 26 * 20;
	public static final float NEEDLE_GRAB_DAMAGE = 20.0F;
	public static final int NEEDLE_GRAB_HOLD_TICKS = 30;

	public static final int MELODY_RIFF_TICKS = 16;

	// ---- Revolt of the Demon World ----
	public static final double REVOLT_CHAKRA_COST = 200.0D;
	/** Worn set stage the Revolt requires. */
	public static final int REVOLT_SEAL_STAGE = 2;
	public static final float REVOLT_BITE_DAMAGE = 7.0F;
	public static final int REVOLT_BITES_PER_WORM = 4;
	public static final double REVOLT_LANDED_SHARE = 0.60D;

	// ---- Pure helpers ----

	/** Contest-scaled hold: a lower multiplier gives a shorter hold. */
	public static int soundChainsHoldTicks(double weakerOverStrongerMultiplier) {
		// A NaN or infinite multiplier counts as a neutral 1.0, which gives 50 ticks. A multiplier
		// of 0.9 gives 45 ticks.
		double clamped = Math.max(CONTEST_MIN, Math.min(CONTEST_MAX,
				Double.isFinite(weakerOverStrongerMultiplier) ? weakerOverStrongerMultiplier : 1.0D));
		// The floor of 1 keeps a hold of at least one tick even if CONTEST_MIN is lowered to zero.
		return Math.max(1, (int) Math.round(SOUND_CHAINS_HOLD_TICKS * clamped));
	}

	public static boolean inSoundChainsReach(double distance) {
		// Negative distances are rejected, and the 12-block edge counts as in reach.
		return distance >= 0.0D && distance <= SOUND_CHAINS_RADIUS;
	}

	/** The three Doki varieties. */
	public enum DokiKind {
		/** Heavy hitter with the longest strike interval. */
		CLUB(22.0F, 26, MELODY_CLUB_ID),
		/** Short interval, smallest hits. */
		CLAW(12.0F, 14, MELODY_CLAW_ID),
		/** Grabber: short interval, modest hits. */
		NEEDLE(15.0F, 18, MELODY_NEEDLE_ID);

		public final float hitDamage;
		public final int focusedIntervalTicks;
		public final String melodyId;

		DokiKind(float hitDamage, int focusedIntervalTicks, String melodyId) {
			this.hitDamage = hitDamage;
			this.focusedIntervalTicks = focusedIntervalTicks;
			this.melodyId = melodyId;
		}

		/** An unfocused Doki strikes {@code 1 / UNFOCUSED_PACE} times slower. */
		public int intervalTicks(boolean focused) {
			// CLUB strikes every 26 ticks focused and every 52 unfocused; NEEDLE strikes every 18
			// and 36.
			return focused ? focusedIntervalTicks
					: (int) Math.round(focusedIntervalTicks / UNFOCUSED_PACE);
		}

		/** DPS of one Doki at the given focus state. */
		public double dps(boolean focused) {
			// Focused CLUB deals 22 * 20 / 26 ≈ 16.92 DPS. Unfocused CLUB deals 22 * 20 / 52 ≈
			// 8.46.
			return hitDamage * 20.0D / (double) intervalTicks(focused);
		}

		public static DokiKind forMelody(String requirementId) {
			for (DokiKind kind : values()) {
				if (kind.melodyId.equals(requirementId)) {
					return kind;
				}
			}
			// Returns null for an id that is not a melody, including null, so callers must check.
			return null;
		}
	}

	/**
	 * Total passive DPS of the Doki set: the focused one at full pace, the others at
	 * {@link #UNFOCUSED_PACE}.
	 */
	public static double totalDokiDps(DokiKind focused) {
		// For totalDokiDps(CLUB): 16.92 + CLAW 12 * 20 / 28 ≈ 8.57 + NEEDLE 15 * 20 / 36 ≈ 8.33,
		// about 33.8. Passing null leaves every Doki unfocused.
		double total = 0.0D;
		for (DokiKind kind : DokiKind.values()) {
			total += kind.dps(kind == focused);
		}
		return total;
	}

	public static double melodyChakraCost(DokiKind kind) {
		// Any kind other than CLUB or CLAW, including null, gets the Needle cost. The same holds
		// for the two lookups below.
		return kind == DokiKind.CLUB ? MELODY_CLUB_CHAKRA_COST
				: kind == DokiKind.CLAW ? MELODY_CLAW_CHAKRA_COST : MELODY_NEEDLE_CHAKRA_COST;
	}

	public static int melodyCooldownTicks(DokiKind kind) {
		return kind == DokiKind.CLUB ? MELODY_CLUB_COOLDOWN_TICKS
				: kind == DokiKind.CLAW ? MELODY_CLAW_COOLDOWN_TICKS : MELODY_NEEDLE_COOLDOWN_TICKS;
	}

	/** Total damage of each melody's special. */
	public static float specialDamage(DokiKind kind) {
		// The Claw total is 19 * 2 = 38.
		return kind == DokiKind.CLUB ? CLUB_SLAM_DAMAGE
				: kind == DokiKind.CLAW ? CLAW_LUNGE_HIT_DAMAGE * CLAW_LUNGE_HITS : NEEDLE_GRAB_DAMAGE;
	}

	/** Control duration in seconds of each melody's special; the Claw has none. */
	public static double specialControlSeconds(DokiKind kind) {
		// These literals match CLUB_SLAM_STAGGER_TICKS (20 ticks) and NEEDLE_GRAB_HOLD_TICKS (30
		// ticks) but are not derived from them.
		return kind == DokiKind.CLUB ? 1.0D : kind == DokiKind.NEEDLE ? 1.5D : 0.0D;
	}

	/** Doki max health with the seal bonus; negative or non-finite bonuses count as zero. */
	public static float dokiMaxHealth(double releaseBonusMultiplier) {
		double multiplier = Double.isFinite(releaseBonusMultiplier)
				? Math.max(0.0D, releaseBonusMultiplier) : 0.0D;
		// A bonus of 0.5 gives 150 * 1.5 = 225.
		return (float) (DOKI_MAX_HEALTH * (1.0D + multiplier));
	}

	/**
	 * Preserve the Doki's health fraction when its max health changes; a living body keeps at least 1 health.
	 */
	public static float rescaledHealth(float currentHealth, float oldMaxHealth, float newMaxHealth) {
		if (currentHealth > 0.0F && oldMaxHealth > 0.0F && newMaxHealth > 0.0F) {
			// The fraction is capped at 1, so health above the old maximum is not carried over.
			float fraction = Math.min(1.0F, currentHealth / oldMaxHealth);
			// For example, 75 of 150 rescaled to 225 gives 112.5. The floor of 1 keeps a nearly
			// dead Doki alive.
			return Math.max(1.0F, Math.min(newMaxHealth, fraction * newMaxHealth));
		}
		// A dead body or an invalid maximum only clamps into [0, newMaxHealth]. A non-positive new
		// maximum yields 0.
		return Math.max(0.0F, Math.min(currentHealth, newMaxHealth));
	}

	/** Whether the worn set stage allows the Revolt. */
	public static boolean revoltSealMet(int wornSetStage) {
		// Only the exact stage counts, so higher stages do not open the Revolt.
		return wornSetStage == REVOLT_SEAL_STAGE;
	}

	/** The Revolt opens once chapter four is done and the seal stage is met. */
	public static boolean revoltOpens(boolean chapterFourDone, int wornSetStage) {
		return chapterFourDone && revoltSealMet(wornSetStage);
	}

	/** Upper bound of the Revolt's damage for the given number of worms. */
	public static float revoltMaxDamage(int liveWorms) {
		// Negative counts act as zero. Three worms give 3 * 4 * 7 = 84.
		return Math.max(0, liveWorms) * REVOLT_BITES_PER_WORM * REVOLT_BITE_DAMAGE;
	}

	private TayuyaClanMath() {
	}
}
