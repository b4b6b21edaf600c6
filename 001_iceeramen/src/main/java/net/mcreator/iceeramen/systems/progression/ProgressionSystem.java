/*
 * Drives player level and experience progression: it turns the level into a per-level XP
 * requirement that grows by 3.5% plus a flat step, then triples it. Every entry point
 * (addExperience, setLevel, addSP) first calls ensureInitialized. That runs the one-time XP
 * economy and legacy prestige migrations, clamps max-level experience, backfills milestone rewards
 * and resyncs earned points from the level. Experience gains roll over into as many level-ups as
 * the XP covers. Each level-up then grants DNA and clan milestone rewards, which are tracked as
 * never-decreasing counts in the DNA service's NBT, and notifies the story systems.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class ProgressionSystem {
	/**
	 * Highest level; at this level stored experience is always forced to 0.
	 */
	public static final int MAX_LEVEL = 100;
	// Multiplier applied to XP requirements and to migrated saved experience.
	public static final int PLAYER_XP_SCALE = 3;
	/**
	 * Saved XP economy version this code writes; only 0 (unmigrated) and this value are accepted
	 * when loading.
	 */
	public static final int XP_ECONOMY_MIGRATION_VERSION = 1;
	/**
	 * Profiles whose migration version is below this still have their legacy prestige converted by
	 * ensureInitialized.
	 */
	private static final int PRESTIGE_MIGRATION_VERSION = 1;
	private static final int BASE_XP_REQUIREMENT = 100;
	private static final double XP_GROWTH_RATE = 1.035;
	// Flat amount added per level on top of the growth rate.
	private static final int XP_GROWTH_FLOOR = 8;
	/**
	 * Every 5th level grants one unidentified DNA and every 10th level one clan reroll credit,
	 * counted by countMilestonesReached.
	 */
	private static final int LEVEL_REWARD_DNA_INTERVAL = 5;
	private static final int LEVEL_REWARD_CLAN_INTERVAL = 10;
	private static final int LEVEL_REWARD_DNA_AMOUNT = 1;
	private static final int LEVEL_REWARD_CLAN_AMOUNT = 1;
	/**
	 * Set once the one-time backfill in backfillExistingLevelMilestoneRewards has run for a
	 * player.
	 */
	private static final String LEVEL_REWARD_BACKFILL_DONE_KEY = "level_reward_backfill_done";
	/**
	 * Highest DNA milestone count already paid out; recordLevelRewardMilestones never lowers it,
	 * so losing and regaining levels pays nothing twice.
	 */
	private static final String LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY =
			"level_reward_dna_milestones_granted";
	private static final String LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY =
			"level_reward_clan_milestones_granted";
	private static final int TAG_ANY_NUMERIC = 99;

	private ProgressionSystem() {}

	public static int getXpForLevel(double level) {
		// multiplyExact throws ArithmeticException instead of wrapping if the scaled requirement
		// overflows int. For example, level 2 needs 112 * 3 = 336.
		return Math.multiplyExact(getBaseXpForLevel(level), PLAYER_XP_SCALE);
	}

	/**
	 * Requirement before the 3x scale, compounded once per level above 1. Level 1 gives 100; level
	 * 2 gives ceil(100 * 1.035) + 8 = 112; level 3 gives ceil(112 * 1.035) + 8 = 124.
	 */
	public static int getBaseXpForLevel(double level) {
		int requiredLevel = requireXpLevel(level, "XP requirement lookup");
		int requirement = BASE_XP_REQUIREMENT;
		for (int currentLevel = 1; currentLevel < requiredLevel; currentLevel++) {
			requirement = (int) Math.ceil(requirement * XP_GROWTH_RATE) + XP_GROWTH_FLOOR;
		}
		return requirement;
	}

	public static double getMaxExperienceForLevel(double level) {
		requireXpLevel(level, "max experience lookup");
		// Max level has no next requirement, so 0 is reported there.
		return level >= MAX_LEVEL ? 0.0 : getXpForLevel(level);
	}

	private static int requireXpLevel(double level, String context) {
		if (!Double.isFinite(level))
			throw new IllegalArgumentException(context + " requires a finite level: " + level);
		// Fractional levels are floored before the range check: 1.9 counts as level 1 and 100.7 as
		// 100, while 0.5 floors to 0 and is rejected.
		int requiredLevel = (int) Math.floor(level);
		if (requiredLevel < 1 || requiredLevel > MAX_LEVEL)
			throw new IllegalArgumentException(context + " requires level 1-" + MAX_LEVEL + ": " + level);
		return requiredLevel;
	}

	/**
	 * Throws when a legacy max_experience entry is present but not of a numeric tag type, or holds
	 * a negative or non-finite value. Returns quietly when the entry is absent.
	 */
	public static void validateLegacyMaxExperience(CompoundNBT playerVariablesNbt) {
		if (playerVariablesNbt == null)
			throw new IllegalArgumentException("Legacy max experience validation requires player variable NBT.");
		if (!playerVariablesNbt.func_74764_b("max_experience"))
			return;
		if (!playerVariablesNbt.func_150297_b("max_experience", TAG_ANY_NUMERIC))
			throw new IllegalStateException("Legacy max_experience value must be numeric.");
		double legacyMaxExperience = playerVariablesNbt.func_74769_h("max_experience");
		if (!Double.isFinite(legacyMaxExperience) || legacyMaxExperience < 0.0)
			throw new IllegalStateException(
					"Legacy max_experience value must be finite and non-negative: " + legacyMaxExperience
			);
	}

	public static int getLevel(Entity entity) {
		// Whole level, floored from the stored double level value.
		return (int) Math.floor(getLevelValue(entity, "Progression level lookup"));
	}

	public static double getLevelValue(Entity entity, String source) {
		return ShinobiProfile.getLevelValue(entity, source);
	}

	public static double getExperience(Entity entity, String source) {
		return ShinobiProfile.getExperience(entity, source);
	}

	public static void syncProfile(Entity entity, String source) {
		ShinobiProfileSyncService.sync(entity, source);
	}

	public static void ensureInitialized(Entity entity) {
		// The XP migration runs first and its result seeds the changed flag, so a migrated profile
		// is synced at the end.
		boolean changed = migrateXpEconomy(entity);
		ShinobiProfile.ensureInitialized(entity);
		UnlockStore.ensureInitialized(entity);
		StatusController.ensureInitialized(entity);
		ShinobiBuildSystem.getData(entity);
		XpBoostService.getData(entity);
		if (entity instanceof ServerPlayerEntity)
			TailedBeastCollectionService.reconcileLoreAuthority((ServerPlayerEntity) entity);
		JutsuTreeSystem.ensureInitialized(entity);
		ChakraColorService.ensureAssigned(entity);

		// Convert a legacy prestige value into Level and Stat Point bonuses once.
		if (ShinobiProfile.getMigrationVersion(entity) < PRESTIGE_MIGRATION_VERSION) {
			// Consumes the stored prestige, so it can be converted at most once even before the
			// version is written.
			double legacyPrestige = ShinobiProfile.consumeLegacyPrestigeMigration(entity);
			if (legacyPrestige > 0.0) {
				// Prestige only ever raises the level. With prestige 2.5, the target level is 1 +
				// 2 * 5 = 11 and the bonus is 25 Stat Points. Existing experience is kept.
				double level = Math.max(
						ShinobiProfile.getLevelValue(entity, "legacy prestige level migration"),
						getLegacyPrestigeTargetLevel(legacyPrestige)
				);
				ShinobiProfile.setProgression(
						entity,
						level,
						ShinobiProfile.getExperience(entity, "legacy prestige experience migration"),
						"legacy prestige progression migration"
				);
				ShinobiBuildSystem.addBuildPoints(entity, getLegacyPrestigeStatPointBonus(legacyPrestige));
				sendMessage(entity, "Prestige converted into level and Stat Point bonuses.", false);
				changed = true;
			}
			// Recorded even when there was no prestige, so the conversion is not attempted again.
			ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);
		} else {
			// Already migrated profiles discard any leftover legacy prestige value.
			ShinobiProfile.clearLegacyPrestigeMigration(entity);
		}
		// Keeps the rule that a max-level profile holds 0 experience, for example after the
		// migrations above.
		if (ShinobiProfile.getLevelValue(entity, "progression max-level clamp") >= MAX_LEVEL) {
			double experience = ShinobiProfile.getExperience(entity, "progression max-level experience clamp");
			if (experience != 0.0) {
				ShinobiProfile.setProgression(entity, MAX_LEVEL, 0.0, "progression max-level clamp");
				changed = true;
			}
		}
		// Called after the migrations and clamp, so the backfill sees the final level.
		backfillExistingLevelMilestoneRewards(entity, getLevel(entity));

		// Earned Stat and Jutsu Points are recomputed from the level after any level change above,
		// and derived stats are then reapplied.
		ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
		JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		ShinobiBuildSystem.applyDerivedStats(entity);
		ShinobiProfile.ensureInitialized(entity);
		// Syncs only when a migration or the clamp changed the profile, not on every call.
		if (changed)
			syncProfile(entity, "progression initialization");
	}

	public static boolean migrateXpEconomy(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("XP economy migration requires an entity.");
		// Skips the migration, reporting no change, when the entity's world reports func_201670_d.
		if (entity.field_70170_p != null && entity.field_70170_p.func_201670_d())
			return false;

		int storedVersion = ShinobiProfile.getXpEconomyMigrationVersion(entity);
		if (storedVersion > XP_ECONOMY_MIGRATION_VERSION)
			throw new IllegalStateException(
					"Saved XP economy migration version "
							+ storedVersion
							+ " is newer than supported version "
							+ XP_ECONOMY_MIGRATION_VERSION
							+ "."
			);
		if (storedVersion == XP_ECONOMY_MIGRATION_VERSION)
			return false;
		// Anything other than version 0 at this point, including negative values, has no migration
		// path and fails.
		if (storedVersion != 0)
			throw new IllegalStateException(
					"Unsupported XP economy migration path from version "
							+ storedVersion
							+ " to "
							+ XP_ECONOMY_MIGRATION_VERSION
							+ "."
			);

		double level = ShinobiProfile.getLevelValue(entity, "XP economy migration level");
		double previousExperience = ShinobiProfile.getExperience(entity, "XP economy migration experience");
		// Levels stay as saved; only experience is scaled. For example, 40 XP at level 5 becomes
		// 120, and max-level profiles get 0.
		double migratedExperience = level >= MAX_LEVEL ? 0.0 : previousExperience * PLAYER_XP_SCALE;
		if (!Double.isFinite(migratedExperience))
			throw new IllegalStateException(
					"XP economy migration overflowed experience: "
							+ previousExperience
							+ " * "
							+ PLAYER_XP_SCALE
							+ "."
			);

		// Scale saved experience from the old 1x economy to the 3x economy; levels stay unchanged.
		ShinobiProfile.setProgression(entity, level, migratedExperience, "XP economy migration");
		// The version is written only after the new experience is stored, so a failure above
		// leaves the profile to be migrated on the next attempt.
		ShinobiProfile.setXpEconomyMigrationVersion(entity, XP_ECONOMY_MIGRATION_VERSION);
		return true;
	}

	public static void addExperience(Entity entity, double amount) {
		addExperience(entity, amount, true);
	}

	public static void addRawExperience(Entity entity, double amount) {
		addExperience(entity, amount, false);
	}

	// The raw variant skips the XP boost multiplier but keeps level-up processing, sync and messages.
	private static void addExperience(Entity entity, double amount, boolean applyBoost) {
		if (entity == null)
			throw new IllegalArgumentException("Progression XP changes require an entity.");
		// Zero and negative amounts are ignored without initializing the entity.
		if (amount <= 0.0)
			return;
		ensureInitialized(entity);
		// The boost multiplier is applied after initialization, using the XpBoostService data
		// created there.
		double finalAmount = applyBoost ? XpBoostService.applyMultiplier(entity, amount) : amount;
		double level = ShinobiProfile.getLevelValue(entity, "progression XP level");
		double experience = ShinobiProfile.getExperience(entity, "progression XP experience");
		// At max level the gain is discarded and experience is reset to 0.
		if (level >= MAX_LEVEL) {
			ShinobiProfile.setProgression(entity, MAX_LEVEL, 0.0, "progression XP max-level clamp");
			sync(entity);
			return;
		}
		experience += finalAmount;
		// Level before the gain, clamped to 1-100, used for milestone and story deltas.
		int levelBefore = Math.max(1, Math.min(MAX_LEVEL, (int) Math.floor(level)));
		int gainedLevels = 0;
		double gainedSp = 0.0;
		double gainedJp = 0.0;
		// Rolls surplus XP across several levels. From level 1 with 0 XP, a gain of 400 spends 300
		// to reach level 2, and the remaining 100 is below the 336 needed there, so the loop
		// stops.
		while (level < MAX_LEVEL && experience >= getXpForLevel(level)) {
			experience -= getXpForLevel(level);
			level += 1.0;
			gainedLevels++;
		}
		ShinobiProfile.setProgression(entity, level, experience, "progression XP gain");
		if (gainedLevels > 0) {
			// The point syncs return how many points were newly earned, and these feed the
			// level-up message.
			gainedSp = ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
			gainedJp = JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		}
		// Reaching max level discards leftover experience.
		if (level >= MAX_LEVEL) {
			level = MAX_LEVEL;
			experience = 0.0;
			ShinobiProfile.setProgression(entity, level, experience, "progression XP max-level finish");
		}
		sync(entity);
		if (gainedLevels > 0) {
			int gainedPoints = Math.max(0, (int) Math.round(gainedSp));
			int gainedJpInt = Math.max(0, (int) Math.floor(gainedJp));
			String jpText = gainedJpInt > 0 ? " +" + gainedJpInt + " JP." : "";
			sendMessage(
					entity,
					"Level "
							+ (int) level
							+ " reached. +"
							+ gainedPoints
							+ " Stat Point"
							+ (gainedPoints == 1 ? "" : "s")
							+ "."
							+ jpText,
					true
			);
			// Never lower than levelBefore, so milestone and story deltas only move upward.
			int newLevel = Math.max(levelBefore, Math.min(MAX_LEVEL, (int) Math.floor(level)));
			grantLevelMilestoneRewards(entity, levelBefore, newLevel);
			notifyStoryLevelChanged(entity, levelBefore, newLevel);
			if (entity instanceof ServerPlayerEntity)
				IceeMenuSnapshotScheduler.request(
						(ServerPlayerEntity) entity, false, "progression level-up stat points"
				);
		}
	}

	public static void addSP(Entity entity, double amount) {
		if (entity == null)
			throw new IllegalArgumentException("Progression stat point changes require an entity.");
		if (amount == 0.0)
			return;
		ensureInitialized(entity);
		// Negative amounts are passed through; the amount is rounded to a whole number first (2.5
		// becomes 3).
		ShinobiBuildSystem.addBuildPoints(entity, (int) Math.round(amount));
	}

	public static void setLevel(Entity entity, int level) {
		if (level < 1 || level > MAX_LEVEL)
			throw new IllegalArgumentException("Progression set level requires level 1-" + MAX_LEVEL + ": " + level);
		ensureInitialized(entity);
		int oldLevel = getLevel(entity);
		// A direct level set always clears experience and grants no milestone rewards.
		ShinobiProfile.setProgression(entity, level, 0.0, "progression set level");
		// Marking prestige as migrated makes later ensureInitialized calls clear any legacy
		// prestige instead of raising the level set here.
		ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);

		// Sync earned point totals to the new level.
		ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
		JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		ShinobiProfile.ensureInitialized(entity);
		sync(entity);
		notifyStoryLevelChanged(entity, oldLevel, level);
		if (entity instanceof ServerPlayerEntity)
			IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false, "progression direct level change");
	}

	public static void resetProgression(Entity entity) {
		// A server player is required because JutsuTreeSystem.resetTree takes one.
		if (!(entity instanceof ServerPlayerEntity))
			throw new IllegalArgumentException("Progression reset requires a server player for jutsu tree reset.");
		ShinobiProfile.setProgression(entity, 1.0, 0.0, "progression reset");
		ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);

		ShinobiBuildSystem.resetAllBuildProgress(entity);
		// After the build reset, current chakra is capped at the new maximum but never raised.
		double maxChakra = ShinobiBuildSystem.getMaxChakra(entity);
		JutsuCombatService.setRawChakra(
				entity,
				Math.min(JutsuCombatService.getRawChakra(entity, "progression reset chakra clamp"), maxChakra),
				maxChakra,
				"progression reset chakra clamp"
		);
		JutsuTreeSystem.resetTree((ServerPlayerEntity) entity, false);
		ShinobiProfile.ensureInitialized(entity);
		sync(entity);
		IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false, "progression reset");
	}

	public static void sync(Entity entity) {
		syncProfile(entity, "progression sync");
	}

	/**
	 * Only server players are notified; the Genin, Chunin and Jonin systems receive the same old
	 * and new level, in that order.
	 */
	private static void notifyStoryLevelChanged(Entity entity, int oldLevel, int newLevel) {
		if (!(entity instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		GeninExamStorySystem.onLevelChanged(player, oldLevel, newLevel);
		ChuninExamStorySystem.onLevelChanged(player, oldLevel, newLevel);
		JoninTrialStorySystem.onLevelChanged(player, oldLevel, newLevel);
	}

	/**
	 * Pays only the difference between the milestones reached at newLevel and those already
	 * recorded. If no count is recorded, previousLevel stands in. For example, going from 9 to 12
	 * with no record gives 12/5 - 9/5 = 1 DNA and 12/10 - 9/10 = 1 clan credit.
	 */
	private static void grantLevelMilestoneRewards(Entity entity, int previousLevel, int newLevel) {
		if (!(entity instanceof ServerPlayerEntity) || newLevel <= previousLevel)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		CompoundNBT rewardData = ShinobiDnaService.getData(player);
		int dnaMilestones = countMilestonesReached(newLevel, LEVEL_REWARD_DNA_INTERVAL);
		int clanMilestones = countMilestonesReached(newLevel, LEVEL_REWARD_CLAN_INTERVAL);
		int previousDnaMilestones =
				getRecordedOrFallbackMilestones(
						rewardData, LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY, previousLevel, LEVEL_REWARD_DNA_INTERVAL
				);
		int previousClanMilestones =
				getRecordedOrFallbackMilestones(
						rewardData, LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY, previousLevel, LEVEL_REWARD_CLAN_INTERVAL
				);
		int dnaRewards = Math.max(0, dnaMilestones - previousDnaMilestones) * LEVEL_REWARD_DNA_AMOUNT;
		int clanRewards = Math.max(0, clanMilestones - previousClanMilestones) * LEVEL_REWARD_CLAN_AMOUNT;
		// Counts are recorded before the early return, so a later call with the same level finds
		// nothing new to pay.
		recordLevelRewardMilestones(rewardData, dnaMilestones, clanMilestones);
		if (dnaRewards <= 0 && clanRewards <= 0)
			return;
		if (dnaRewards > 0)
			ShinobiDnaService.addUnidentifiedDna(player, dnaRewards);
		if (clanRewards > 0)
			ShinobiDnaService.addClanRollCredits(player, clanRewards);
		sendMessage(
				player,
				"Level rewards: " + formatRewardAmount(dnaRewards, "Unidentified DNA")
						+ formatRewardSeparator(dnaRewards, clanRewards) + formatRewardAmount(clanRewards, "Clan Reroll Credit")
						+ ".",
				false
		);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * One-time payout for milestones a player had already passed before tracking existed. It uses
	 * stored counts, clamped to at least 0, as what was already paid, then sets the done flag so
	 * it never repeats. It returns early for non-server-player entities, a missing world, or a
	 * world reporting func_201670_d.
	 */
	private static void backfillExistingLevelMilestoneRewards(Entity entity, int currentLevel) {
		if (!(entity instanceof ServerPlayerEntity) || entity.field_70170_p == null
				|| entity.field_70170_p.func_201670_d())
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		CompoundNBT rewardData = ShinobiDnaService.getData(player);
		if (rewardData.func_74767_n(LEVEL_REWARD_BACKFILL_DONE_KEY))
			return;
		int dnaMilestones = countMilestonesReached(currentLevel, LEVEL_REWARD_DNA_INTERVAL);
		int clanMilestones = countMilestonesReached(currentLevel, LEVEL_REWARD_CLAN_INTERVAL);
		int previousDnaMilestones =
				Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY));
		int previousClanMilestones =
				Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY));
		int dnaRewards = Math.max(0, dnaMilestones - previousDnaMilestones) * LEVEL_REWARD_DNA_AMOUNT;
		int clanRewards = Math.max(0, clanMilestones - previousClanMilestones) * LEVEL_REWARD_CLAN_AMOUNT;
		if (dnaRewards > 0)
			ShinobiDnaService.addUnidentifiedDna(player, dnaRewards);
		if (clanRewards > 0)
			ShinobiDnaService.addClanRollCredits(player, clanRewards);
		// Counts are recorded and the flag set only after the rewards are added.
		recordLevelRewardMilestones(rewardData, dnaMilestones, clanMilestones);
		rewardData.func_74757_a(LEVEL_REWARD_BACKFILL_DONE_KEY, true);
		if (dnaRewards > 0 || clanRewards > 0) {
			sendMessage(
					player,
					"Existing level rewards: " + formatRewardAmount(dnaRewards, "Unidentified DNA")
							+ formatRewardSeparator(dnaRewards, clanRewards)
							+ formatRewardAmount(clanRewards, "Clan Reroll Credit")
							+ ".",
					false
			);
			IceeMenuNetwork.sendSnapshot(player, false);
		}
	}

	/**
	 * Each stored count becomes the larger of itself (floored at 0) and the new count, so it can
	 * only grow.
	 */
	private static void recordLevelRewardMilestones(CompoundNBT rewardData, int dnaMilestones, int clanMilestones) {
		rewardData.func_74768_a(
				LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY,
				Math.max(
						Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY)), dnaMilestones
				)
		);
		rewardData.func_74768_a(
				LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY,
				Math.max(
						Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY)), clanMilestones
				)
		);
	}

	private static int getRecordedOrFallbackMilestones(
			CompoundNBT rewardData, String key, int fallbackLevel, int interval
	) {
		if (rewardData != null && rewardData.func_74764_b(key))
			return Math.max(0, rewardData.func_74762_e(key));
		return countMilestonesReached(fallbackLevel, interval);
	}

	/**
	 * Level is clamped to 1-100 before the integer division. Level 23 gives 4 DNA milestones
	 * (interval 5) and 2 clan milestones (interval 10); a zero or negative interval gives 0.
	 */
	private static int countMilestonesReached(int level, int interval) {
		if (interval <= 0)
			return 0;
		return Math.max(0, Math.max(1, Math.min(MAX_LEVEL, level)) / interval);
	}

	private static String formatRewardAmount(int amount, String label) {
		if (amount <= 0)
			return "";
		// Labels ending in DNA are never pluralised; others get an s except for 1, for example "+2
		// Clan Reroll Credits".
		return "+" + amount + " " + label + (amount == 1 || label.endsWith("DNA") ? "" : "s");
	}

	private static String formatRewardSeparator(int firstAmount, int secondAmount) {
		return firstAmount > 0 && secondAmount > 0 ? ", " : "";
	}

	private static double getLegacyPrestigeTargetLevel(double legacyPrestige) {
		requireLegacyPrestigeValue(legacyPrestige);
		// Each full legacy prestige rank converts to five levels.
		double prestigeRanks = Math.floor(legacyPrestige);
		// The floored rank is a whole number, so this rejects 20 or more ranks. 19 ranks map to
		// level 96, while 20 would give 101, past MAX_LEVEL.
		if (prestigeRanks > 19.8)
			throw new IllegalStateException(
					"Legacy prestige0 value exceeds the modern level conversion range: " + legacyPrestige
			);
		return 1.0 + prestigeRanks * 5.0;
	}

	private static double getLegacyPrestigeStatPointBonus(double legacyPrestige) {
		requireLegacyPrestigeValue(legacyPrestige);
		// The bonus uses the unfloored prestige, so 2.5 prestige gives 25 points while its level
		// target counts only 2 ranks.
		double bonus = legacyPrestige * 10.0;
		if (!Double.isFinite(bonus))
			throw new IllegalStateException("Legacy prestige0 Stat Point bonus overflowed: " + legacyPrestige);
		return bonus;
	}

	private static void requireLegacyPrestigeValue(double legacyPrestige) {
		if (!Double.isFinite(legacyPrestige) || legacyPrestige < 0.0)
			throw new IllegalStateException(
					"Legacy prestige0 value must be finite and non-negative: " + legacyPrestige
			);
	}

	private static void sendMessage(Entity entity, String message, boolean actionBar) {
		// Sends a chat message only when actionBar is false, the entity is a player and its world
		// does not report func_201670_d.
		if (actionBar || !(entity instanceof PlayerEntity) || entity.field_70170_p.func_201670_d())
			return;
		((PlayerEntity) entity).func_146105_b(new StringTextComponent(message), false);
	}
}
