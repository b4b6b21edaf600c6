package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;

/**
 * Derives a shared contest multiplier from a single stat: Genjutsu.
 *
 * <p>
 * The same {@link #getAttackStat(Entity)} and
 * {@link #getDefenseStat(Entity)} values are used for both sides of a
 * contest. Each party is simply compared along Genjutsu.
 * </p>
 *
 * <p>
 * The multiplier rewards a strong Genjutsu attacker and a weak Genjutsu
 * defender, and penalizes the reverse.
 * </p>
 */
public final class GenjutsuContestSystem {

	/** Percentage shift applied per point of stat difference. */
	public static final double PERCENT_PER_POINT = 0.005;

	/** Most an effect may be reduced by the contest. */
	public static final double MIN_MULTIPLIER = 0.60;

	/** Most an effect may be amplified by the contest. */
	public static final double MAX_MULTIPLIER = 1.40;

	private static final double NPC_GENJUTSU_PER_LEVEL = 0.6;

	private static final double NPC_GENJUTSU_MAX = 60.0;

	private GenjutsuContestSystem() {
	}

	/*
	 * ========================================================= PUBLIC API
	 * =========================================================
	 */

	/**
	 * Combined attacker/defender contest multiplier, clamped to
	 * {@link #MIN_MULTIPLIER}/{@link #MAX_MULTIPLIER}. Values above 1.0 favor
	 * {@code attacker}; values below 1.0 favor {@code defender}.
	 */
	public static double getMultiplier(Entity attacker, Entity defender) {
		// Example: attack 60 and defense 20 give a difference of 40 and a multiplier of 1.0 + 40 ×
		// 0.005 = 1.2.
		return getMultiplierForDifference(getAttackStat(attacker) - getDefenseStat(defender));
	}

	/**
	 * Pure multiplier for a raw attack-minus-defense difference.
	 */
	public static double getMultiplierForDifference(double difference) {
		// The clamps are reached at a difference of ±80. A difference of 100 would give 1.5, which
		// is capped to 1.4.
		return clamp(1.0 + (difference * PERCENT_PER_POINT), MIN_MULTIPLIER, MAX_MULTIPLIER);
	}

	/**
	 * Scales an integer tick duration by the contest multiplier, always leaving a
	 * positive duration (a non-positive input yields zero).
	 */
	public static int scaleDuration(Entity attacker, Entity defender, int ticks) {
		if (ticks <= 0) {
			return 0;
		}
		// Example: 100 ticks at 0.6 gives 60. 1 tick at 0.6 rounds 0.6 to 1, and the max keeps the
		// result at 1 or more.
		return Math.max(1, (int) Math.round(ticks * getMultiplier(attacker, defender)));
	}

	/** The attacker-side contest stat for {@code entity}. */
	public static double getAttackStat(Entity entity) {
		return getStat(entity);
	}

	/** The defender-side contest stat for {@code entity}. */
	public static double getDefenseStat(Entity entity) {
		return getStat(entity);
	}

	/*
	 * ========================================================= INTERNALS
	 * =========================================================
	 */

	private static double getStat(Entity entity) {
		if (entity instanceof PlayerEntity) {
			return ShinobiBuildSystem.getEffectiveStat(entity, "genjutsu");
		}
		if (entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			if (isGenjutsuCapable(npc)) {
				// Example: level 50 gives 30. Level 100 or above is capped at 60, and negative
				// levels give 0.
				return clamp(npc.getNpcLevel() * NPC_GENJUTSU_PER_LEVEL, 0.0, NPC_GENJUTSU_MAX);
			}
		}
		// Other entities, and NPCs that cannot use Genjutsu, contest with 0, so only the other
		// side's stat shifts the result.
		return 0.0;
	}

	private static boolean isGenjutsuCapable(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return false;
		}
		ShinobiNpcTemplate template = npc.getTemplate();
		if (template == null) {
			return false;
		}
		String archetype = template.getArchetype();
		// A case-insensitive substring match, so any archetype or loadout entry containing
		// "genjutsu" qualifies.
		if (archetype != null && archetype.toLowerCase(Locale.ROOT).contains("genjutsu")) {
			return true;
		}
		for (String loadout : template.getLoadout()) {
			if (loadout != null && loadout.toLowerCase(Locale.ROOT).contains("genjutsu")) {
				return true;
			}
		}
		return false;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
