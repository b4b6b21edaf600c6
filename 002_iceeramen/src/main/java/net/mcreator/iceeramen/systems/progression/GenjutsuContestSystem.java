/*
 * Turns the gap between an attacker's genjutsu stat and a defender's resistance into a multiplier
 * clamped to [0.5, 1.6], then applies it to damage or to a duration in ticks. Players take their
 * effective "genjutsu" build stat, the custom NPC entity takes a value from its template and
 * level, and any other entity counts as 0. The defender alone gets the outfit set bonus added.
 * Every method is static and stateless.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.items.StoryOutfitBonuses;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;

/*
 * Shared Genjutsu contest contract. Callers may provide their own base amount/duration, but all
 * contests use the same percentage multiplier driven by the difference between the attacker's
 * cast stat and the defender's resistance stat (including the Genjutsu contest outfit set bonus).
 */
public final class GenjutsuContestSystem {
	public static final double PERCENT_PER_POINT = 0.01D;
	public static final double MIN_MULTIPLIER = 0.50D;
	public static final double MAX_MULTIPLIER = 1.60D;
	private static final double NPC_GENJUTSU_PER_LEVEL = 0.60D;
	private static final double NPC_GENJUTSU_MAX = 60.0D;

	private GenjutsuContestSystem() {
	}

	public static double getMultiplier(Entity attacker, Entity defender) {
		return getMultiplierForDifference(getAttackStat(attacker) - getDefenseStat(defender));
	}

	/**
	 * Each point of difference moves the multiplier by 1% from 1.0, so the clamp is reached at +60
	 * or −50 points: a difference of 20 gives 1.2, 80 gives 1.8 clamped to 1.6, and −70 gives 0.3
	 * raised to 0.5.
	 */
	public static double getMultiplierForDifference(double difference) {
		return clamp(1.0D + difference * PERCENT_PER_POINT, MIN_MULTIPLIER, MAX_MULTIPLIER);
	}

	public static float scaleDamage(Entity attacker, Entity defender, float baseDamage) {
		return scaleDamageForDifference(baseDamage, getAttackStat(attacker) - getDefenseStat(defender));
	}

	public static float scaleDamageForDifference(float baseDamage, double difference) {
		return (float) (baseDamage * getMultiplierForDifference(difference));
	}

	/**
	 * A zero or negative duration stays 0; a positive one is rounded to the nearest tick and kept
	 * at least 1, so 10 ticks at 0.5 gives 5.
	 */
	public static int scaleDuration(Entity attacker, Entity defender, int ticks) {
		if (ticks <= 0) {
			return 0;
		}
		return Math.max(1, (int) Math.round(ticks * getMultiplier(attacker, defender)));
	}

	public static double getAttackStat(Entity entity) {
		return getStat(entity);
	}

	/**
	 * The set bonus raises only resistance, so two entities with equal stats and the set worn by
	 * the defender produce a negative difference.
	 */
	public static double getDefenseStat(Entity entity) {
		double stat = getStat(entity);
		return StoryOutfitBonuses.hasSetBonus(entity, StoryOutfitSets.SetBonus.GENJUTSU_CONTEST)
				? stat + StoryOutfitSets.SetBonus.GENJUTSU_CONTEST.amount()
				: stat;
	}

	private static double getStat(Entity entity) {
		if (entity instanceof PlayerEntity) {
			return ShinobiBuildSystem.getEffectiveStat(entity, "genjutsu");
		}
		if (entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			return getNpcStat(npc.getTemplate(), npc.getNpcLevel());
		}
		return 0.0D;
	}

	/**
	 * An authored "genjutsu" stat wins and is clamped to 0..60. Otherwise only templates judged
	 * genjutsu-capable get 0.6 per level, so level 50 gives 30, level 120 gives 72 capped at 60,
	 * and a negative level gives 0.
	 */
	static double getNpcStat(ShinobiNpcTemplate template, int npcLevel) {
		if (template == null) {
			return 0.0D;
		}
		Integer authored = template.getProgressionStats().get("genjutsu");
		if (authored != null) {
			return clamp(authored, 0.0D, NPC_GENJUTSU_MAX);
		}
		if (!isGenjutsuCapable(template)) {
			return 0.0D;
		}
		// Derives contest skill from the NPC's level only; an explicit genjutsu progression stat
		// above always wins.
		return clamp(Math.max(0, npcLevel) * NPC_GENJUTSU_PER_LEVEL, 0.0D, NPC_GENJUTSU_MAX);
	}

	/**
	 * Case-insensitive substring match on the archetype or on any loadout entry; null strings are
	 * skipped.
	 */
	private static boolean isGenjutsuCapable(ShinobiNpcTemplate template) {
		String archetype = template.getArchetype();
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
