/*
 * Tracks entity level and experience on a fixed per-level XP curve capped at level 100, and sends
 * experience past the cap to mastery overflow. The experience, stat point and set-level entry
 * points call ensureInitialized before they change anything. It migrates saved data (XP scaling
 * and legacy prestige), clamps max-level experience, backfills milestone rewards once, and resyncs
 * earned points and derived stats. Level and experience live in ShinobiProfile, with idempotent
 * reward receipts in its NBT, while milestone counters sit in ShinobiDnaService data. After a
 * level-up the code resyncs stat and jutsu points, grants DNA and clan-reroll milestone rewards,
 * notifies the three story systems and requests a menu snapshot.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Set;

import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerClanRerollAutoOpenService;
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
	 * Hard level cap: thresholds are only defined for levels 1 to 100, and at 100 experience is
	 * held at zero while further gains go to mastery overflow.
	 */
	public static final int MAX_LEVEL = 100;
	/** Multiplier applied to the base XP requirement curve for players. */
	public static final int PLAYER_XP_SCALE = 3;
	/**
	 * Stored per profile; a save at version 0 has its experience multiplied by PLAYER_XP_SCALE
	 * once, and any version above this value is rejected.
	 */
	public static final int XP_ECONOMY_MIGRATION_VERSION = 1;
	/**
	 * Profiles below this version still get legacy prestige converted in ensureInitialized;
	 * setLevel and resetProgression write it directly so that conversion cannot run later.
	 */
	private static final int PRESTIGE_MIGRATION_VERSION = 1;

	/**
	 * Tuning values for getBaseXpForLevel: level 1 needs 100, and each later level needs
	 * ceil(previous * 1.035) + 8.
	 */
	private static final int BASE_XP_REQUIREMENT = 100;
	private static final double XP_GROWTH_RATE = 1.035D;
	private static final int XP_GROWTH_FLOOR = 8;
	/**
	 * A DNA milestone falls every 5 levels and a clan-reroll milestone every 10, each worth one
	 * unit.
	 */
	private static final int LEVEL_REWARD_DNA_INTERVAL = 5;
	private static final int LEVEL_REWARD_CLAN_INTERVAL = 10;
	private static final int LEVEL_REWARD_DNA_AMOUNT = 1;
	private static final int LEVEL_REWARD_CLAN_AMOUNT = 1;
	/**
	 * Keys in the ShinobiDnaService data: a one-time backfill flag and the highest milestone
	 * counts already rewarded.
	 */
	private static final String LEVEL_REWARD_BACKFILL_DONE_KEY = "level_reward_backfill_done";
	private static final String LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY = "level_reward_dna_milestones_granted";
	private static final String LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY = "level_reward_clan_milestones_granted";
	/**
	 * Key in the profile NBT for a compound of source id to a compound of receipt id to receipt.
	 */
	private static final String XP_REWARD_RECEIPTS_KEY = "xp_reward_receipts";
	/**
	 * Minecraft NBT type-check value that matches any numeric tag type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Minecraft NBT type id of a compound tag.
	 */
	private static final int TAG_COMPOUND = 10;

	private ProgressionSystem() {
	}

	/**
	 * Scaled threshold to advance from the floored level; multiplyExact throws on int overflow
	 * instead of wrapping. For example, level 2 gives 112 * 3 = 336.
	 */
	public static int getXpForLevel(double level) {
		return Math.multiplyExact(getBaseXpForLevel(level), PLAYER_XP_SCALE);
	}

	/** Unscaled XP requirement for the given level. */
	public static int getBaseXpForLevel(double level) {
		// Rejects non-finite values and floors the rest, so 2.7 is treated as level 2.
		int requiredLevel = requireXpLevel(level, "XP requirement lookup");
		int xp = BASE_XP_REQUIREMENT;

		// Applies the growth step once per level above 1: level 2 is ceil(103.5) + 8 = 112, level
		// 3 is ceil(115.92) + 8 = 124.
		for (int currentLevel = 1; currentLevel < requiredLevel; currentLevel++) {
			xp = (int) Math.ceil(xp * XP_GROWTH_RATE) + XP_GROWTH_FLOOR;
		}

		return xp;
	}

	/**
	 * Returns 0 at the cap because no further threshold exists there; the level is still validated
	 * first.
	 */
	public static double getMaxExperienceForLevel(double level) {
		requireXpLevel(level, "max experience lookup");
		return level >= MAX_LEVEL ? 0.0D : getXpForLevel(level);
	}

	private static int requireXpLevel(double level, String context) {
		if (!Double.isFinite(level)) {
			throw new IllegalArgumentException(context + " requires a finite level: " + level);
		}

		// Floors before the range check, so 0.5 floors to 0 and is rejected, 100.9 passes as 100,
		// and 101 is rejected.
		int requiredLevel = (int) Math.floor(level);
		if (requiredLevel < 1 || requiredLevel > MAX_LEVEL) {
			throw new IllegalArgumentException(
					context + " requires level 1-" + MAX_LEVEL + ": " + level);
		}

		return requiredLevel;
	}

	/**
	 * Rejects a legacy max_experience value that is not a finite, non-negative
	 * number.
	 */
	public static void validateLegacyMaxExperience(CompoundNBT playerVariablesNbt) {
		// A missing key passes, because older saves may lack the value; a present key must be
		// numeric, finite and at least zero, or this throws.
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy max experience validation requires player variable NBT.");
		}
		if (!playerVariablesNbt.func_74764_b("max_experience")) {
			return;
		}
		if (!playerVariablesNbt.func_150297_b("max_experience", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy max_experience value must be numeric.");
		}
		double legacyMaxExperience = playerVariablesNbt.func_74769_h("max_experience");
		if (!Double.isFinite(legacyMaxExperience) || legacyMaxExperience < 0.0D) {
			throw new IllegalStateException(
					"Legacy max_experience value must be finite and non-negative: " + legacyMaxExperience);
		}
	}

	public static int getLevel(Entity entity) {
		// Floors the stored level value, which can hold a fractional part.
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
		// The XP economy migration runs first, and its result seeds the flag that decides whether
		// the profile is synced at the end.
		boolean changed = migrateXpEconomy(entity);
		ShinobiProfile.ensureInitialized(entity);
		UnlockStore.ensureInitialized(entity);
		StatusController.ensureInitialized(entity);
		ShinobiBuildSystem.getData(entity);
		XpBoostService.getData(entity);
		if (entity instanceof ServerPlayerEntity) {
			TailedBeastCollectionService.reconcileLoreAuthority((ServerPlayerEntity) entity);
		}
		JutsuTreeSystem.ensureInitialized(entity);
		ChakraColorService.ensureAssigned(entity);
		// The legacy prestige conversion runs at most once: the version is written even when no
		// prestige was stored, and later calls only clear any leftover legacy value.
		if (ShinobiProfile.getMigrationVersion(entity) < PRESTIGE_MIGRATION_VERSION) {
			double legacyPrestige = ShinobiProfile.consumeLegacyPrestigeMigration(entity);
			if (legacyPrestige > 0.0D) {
				// Takes the larger of the current level and the converted target, so the
				// conversion never lowers a level; experience is kept as is.
				double level = Math.max(
						ShinobiProfile.getLevelValue(entity, "legacy prestige level migration"),
						getLegacyPrestigeTargetLevel(legacyPrestige));
				ShinobiProfile.setProgression(entity, level,
						ShinobiProfile.getExperience(entity, "legacy prestige experience migration"),
						"legacy prestige progression migration");
				ShinobiBuildSystem.addBuildPoints(entity,
						getLegacyPrestigeStatPointBonus(legacyPrestige));
				sendMessage(entity, "Prestige converted into level and Stat Point bonuses.", false);
				changed = true;
			}
			ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);
		} else {
			ShinobiProfile.clearLegacyPrestigeMigration(entity);
		}
		// At the cap any leftover experience is zeroed so saves stay consistent with the overflow
		// rule.
		if (ShinobiProfile.getLevelValue(entity, "progression max-level clamp") >= MAX_LEVEL) {
			double experience = ShinobiProfile.getExperience(entity,
					"progression max-level experience clamp");
			if (experience != 0.0D) {
				ShinobiProfile.setProgression(entity, MAX_LEVEL, 0.0D,
						"progression max-level clamp");
				changed = true;
			}
		}
		// Backfill runs after both migrations and the clamp so it counts milestones from the final
		// level; after its first server run it returns at once.
		backfillExistingLevelMilestoneRewards(entity, getLevel(entity));
		// Earned stat and jutsu points are recomputed from the level before derived stats are
		// applied, so applyDerivedStats sees the current point totals.
		ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
		JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		ShinobiBuildSystem.applyDerivedStats(entity);
		ShinobiProfile.ensureInitialized(entity);
		// Only migrations and the clamp mark a change; backfill and point resyncs do not trigger
		// this profile sync.
		if (changed) {
			syncProfile(entity, "progression initialization");
		}
	}

	/**
	 * Converts version 0 saves to the scaled XP economy by multiplying stored
	 * experience, then records the migration version.
	 */
	public static boolean migrateXpEconomy(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("XP economy migration requires an entity.");
		}
		// On the client side the method returns false and leaves the data alone, so the migration
		// only runs in a server world.
		if (entity.field_70170_p != null && entity.field_70170_p.func_201670_d()) {
			return false;
		}

		int storedVersion = ShinobiProfile.getXpEconomyMigrationVersion(entity);
		if (storedVersion > XP_ECONOMY_MIGRATION_VERSION) {
			throw new IllegalStateException("Saved XP economy migration version " + storedVersion
					+ " is newer than supported version " + XP_ECONOMY_MIGRATION_VERSION + ".");
		}
		if (storedVersion == XP_ECONOMY_MIGRATION_VERSION) {
			return false;
		}
		if (storedVersion != 0) {
			throw new IllegalStateException("Unsupported XP economy migration path from version "
					+ storedVersion + " to " + XP_ECONOMY_MIGRATION_VERSION + ".");
		}

		double level = ShinobiProfile.getLevelValue(entity, "XP economy migration level");
		double previousExperience = ShinobiProfile.getExperience(entity,
				"XP economy migration experience");
		// At the cap experience becomes 0 rather than scaled; below it, for example, 50 stored XP
		// becomes 150. A non-finite product is rejected before anything is written.
		double migratedExperience = level >= MAX_LEVEL
				? 0.0D
				: previousExperience * PLAYER_XP_SCALE;
		if (!Double.isFinite(migratedExperience)) {
			throw new IllegalStateException("XP economy migration overflowed experience: "
					+ previousExperience + " * " + PLAYER_XP_SCALE + ".");
		}

		ShinobiProfile.setProgression(entity, level, migratedExperience,
				"XP economy migration");
		// The version is written only after the scaled progression is stored, so a throw above
		// leaves the save at version 0 to retry.
		ShinobiProfile.setXpEconomyMigrationVersion(entity,
				XP_ECONOMY_MIGRATION_VERSION);
		return true;
	}

	public static void addExperience(Entity entity, double amount) {
		addExperience(entity, amount, true);
	}

	/**
	 * Applies a reward once for a source-scoped receipt. A replay with the same
	 * base amount returns false; a replay with different data throws.
	 */
	public static synchronized boolean addExperienceOnce(Entity entity, String sourceId,
			String receiptId, double amount) {
		if (entity == null) {
			throw new IllegalArgumentException("Idempotent XP reward requires an entity.");
		}
		// Both ids must pass ShinobiProfile.validateId, and the amount must be finite and above
		// zero, before any state is touched.
		ShinobiProfile.validateId(sourceId, "XP reward source");
		ShinobiProfile.validateId(receiptId, "XP reward receipt");
		if (!Double.isFinite(amount) || amount <= 0.0D) {
			throw new IllegalArgumentException("Idempotent XP reward must be finite and positive: "
					+ amount + ".");
		}
		ensureInitialized(entity);

		CompoundNBT profile = ShinobiProfile.getData(entity);
		// Each nesting level is type-checked so a corrupt ledger throws instead of being silently
		// replaced by the empty compound that the getter returns for a wrong type.
		if (profile.func_74764_b(XP_REWARD_RECEIPTS_KEY)
				&& !profile.func_150297_b(XP_REWARD_RECEIPTS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("XP reward receipts must be a compound tag.");
		}
		CompoundNBT sources = profile.func_74775_l(XP_REWARD_RECEIPTS_KEY);
		if (sources.func_74764_b(sourceId) && !sources.func_150297_b(sourceId, TAG_COMPOUND)) {
			throw new IllegalStateException("XP reward source '" + sourceId
					+ "' must be a compound receipt ledger.");
		}
		CompoundNBT receipts = sources.func_74775_l(sourceId);
		// An existing receipt means this reward was already paid: a matching base amount (within
		// 0.000001) returns false with no XP, while a malformed receipt or a different amount
		// throws.
		if (receipts.func_74764_b(receiptId)) {
			if (!receipts.func_150297_b(receiptId, TAG_COMPOUND)) {
				throw new IllegalStateException("Saved XP reward receipt must be a compound tag.");
			}
			CompoundNBT prior = receipts.func_74775_l(receiptId);
			if (!prior.func_150297_b("base_amount", TAG_ANY_NUMERIC)
					|| !prior.func_150297_b("credited_amount", TAG_ANY_NUMERIC)
					|| !Double.isFinite(prior.func_74769_h("base_amount"))
					|| !Double.isFinite(prior.func_74769_h("credited_amount"))
					|| Math.abs(prior.func_74769_h("base_amount") - amount) > 0.000001D) {
				throw new IllegalStateException("XP reward receipt '" + sourceId + ":"
						+ receiptId + "' was replayed with invalid or different data.");
			}
			return false;
		}
		// The boost multiplier applies to the base amount; the receipt stores both values so a
		// replay is matched on the unboosted base.
		double credited = XpBoostService.applyMultiplier(entity, amount);
		if (!Double.isFinite(credited) || credited < 0.0D) {
			throw new IllegalStateException("Idempotent XP reward produced an invalid boosted amount.");
		}

		double level = ShinobiProfile.getLevelValue(entity, "idempotent XP reward level");
		double experience = ShinobiProfile.getExperience(entity,
				"idempotent XP reward experience");
		// The pre-reward level is clamped to 1 to 100 for reward and story notifications.
		int levelBefore = Math.max(1, Math.min(MAX_LEVEL, (int) Math.floor(level)));
		int gainedLevels = 0;
		double masteryXp = 0.0D;
		if (level < MAX_LEVEL) {
			experience += credited;
			if (!Double.isFinite(experience)) {
				throw new IllegalArgumentException("Idempotent XP reward overflowed experience.");
			}
			// Spends thresholds level by level: at level 1 with 0 XP, a credit of 400 passes the
			// 300 threshold, leaving 100 XP at level 2, which is below 336, so the loop stops.
			while (level < MAX_LEVEL && experience >= getXpForLevel(level)) {
				experience -= getXpForLevel(level);
				level++;
				gainedLevels++;
			}
		} else {
			// Already at the cap, the whole credit becomes mastery overflow.
			masteryXp = credited;
		}
		if (level >= MAX_LEVEL) {
			// Leftover XP only joins overflow when the cap was reached in this call; an entity
			// that started at the cap already had its credit moved in the branch above.
			if (gainedLevels > 0) {
				masteryXp += experience;
			}
			level = MAX_LEVEL;
			experience = 0.0D;
		}

		CompoundNBT receipt = new CompoundNBT();
		receipt.func_74780_a("base_amount", amount);
		receipt.func_74780_a("credited_amount", credited);
		receipt.func_74768_a("level_before", levelBefore);
		receipt.func_74768_a("level_after", (int) Math.floor(level));
		// Progression is stored before the receipt is written into the ledger.
		ShinobiProfile.setProgression(entity, level, experience, "idempotent XP reward");
		// The compounds are put back level by level because the getters return a fresh empty
		// compound when a key is missing, and that fresh compound is not attached to the profile.
		receipts.func_218657_a(receiptId, receipt);
		sources.func_218657_a(sourceId, receipts);
		profile.func_218657_a(XP_REWARD_RECEIPTS_KEY, sources);

		if (masteryXp > 0.0D) {
			ShinobiMastery.addOverflow(entity, masteryXp);
		}
		double gainedSp = 0.0D;
		double gainedJp = 0.0D;
		if (gainedLevels > 0) {
			// The return values of the point syncs are the stat and jutsu points gained; they are
			// rounded or floored to non-negative ints for the level-up message.
			gainedSp = ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
			gainedJp = JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		}
		sync(entity);
		if (gainedLevels > 0) {
			int gainedPoints = Math.max(0, (int) Math.round(gainedSp));
			int gainedJpInt = Math.max(0, (int) Math.floor(gainedJp));
			String jpText = gainedJpInt > 0
					? " +" + gainedJpInt + " JP."
					: "";
			sendMessage(entity, "Level " + (int) level + " reached. +" + gainedPoints + " Stat Point"
					+ (gainedPoints == 1 ? "" : "s") + "." + jpText, true);
			// The new level is never below levelBefore, so the milestone and story ranges always
			// run upward.
			int newLevel = Math.max(levelBefore, Math.min(MAX_LEVEL, (int) Math.floor(level)));
			grantLevelMilestoneRewards(entity, levelBefore, newLevel);
			notifyStoryLevelChanged(entity, levelBefore, newLevel);
			if (entity instanceof ServerPlayerEntity) {
				IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false,
						"idempotent XP reward level-up");
			}
		}
		// Returns true only when this call credited the reward.
		return true;
	}

	/**
	 * Keeps only the receipts of the given source whose ids are in retainedIds.
	 */
	public static synchronized void retainExperienceRewardReceipts(Entity entity,
			String sourceId, Set<String> retainedIds) {
		// Loads no profile defaults; a missing ledger or source returns without change, and a
		// wrong tag type throws.
		if (entity == null || retainedIds == null) {
			throw new IllegalArgumentException(
					"XP receipt pruning requires an entity and retained ids.");
		}
		ShinobiProfile.validateId(sourceId, "XP reward source");
		CompoundNBT profile = ShinobiProfile.getData(entity);
		if (!profile.func_74764_b(XP_REWARD_RECEIPTS_KEY)) {
			return;
		}
		if (!profile.func_150297_b(XP_REWARD_RECEIPTS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("XP reward receipts must be a compound tag.");
		}
		CompoundNBT sources = profile.func_74775_l(XP_REWARD_RECEIPTS_KEY);
		if (!sources.func_74764_b(sourceId)) {
			return;
		}
		if (!sources.func_150297_b(sourceId, TAG_COMPOUND)) {
			throw new IllegalStateException("XP reward source '" + sourceId
					+ "' must be a compound receipt ledger.");
		}
		CompoundNBT receipts = sources.func_74775_l(sourceId);
		// Iterates over a copy of the key set because keys are removed from the compound during
		// the loop.
		for (String receiptId : new ArrayList<String>(receipts.func_150296_c())) {
			if (!retainedIds.contains(receiptId)) {
				receipts.func_82580_o(receiptId);
			}
		}
		// An emptied source ledger is removed entirely, not stored as an empty compound.
		if (receipts.isEmpty()) {
			sources.func_82580_o(sourceId);
		} else {
			sources.func_218657_a(sourceId, receipts);
		}
		profile.func_218657_a(XP_REWARD_RECEIPTS_KEY, sources);
	}

	public static void addRawExperience(Entity entity, double amount) {
		addExperience(entity, amount, false);
	}

	/**
	 * Positive amounts are added as unboosted experience. Negative amounts lower
	 * the current experience, clamped at zero, without changing the level.
	 */
	public static void adjustRawExperience(Entity entity, double amount) {
		// A zero amount goes through addRawExperience, which returns without changes.
		if (entity == null || !Double.isFinite(amount)) {
			throw new IllegalArgumentException("Progression XP adjustment requires a finite amount.");
		}
		if (amount >= 0.0D) {
			addRawExperience(entity, amount);
			return;
		}
		// Only the negative path initializes here; the positive path initializes inside
		// addExperience.
		ensureInitialized(entity);
		double level = ShinobiProfile.getLevelValue(entity,
				"progression XP adjustment level");
		double experience = ShinobiProfile.getExperience(entity,
				"progression XP adjustment experience");
		// Removal never drops below zero XP and never lowers the level: with 40 XP, an adjustment
		// of -100 leaves 0 at the same level.
		ShinobiProfile.setProgression(entity, level, Math.max(0.0D, experience + amount),
				"progression negative XP adjustment");
		sync(entity);
	}

	/**
	 * Adds experience and levels up while thresholds are met. Experience beyond
	 * the max level goes to mastery overflow.
	 */
	private static void addExperience(Entity entity, double amount, boolean applyBoost) {
		if (entity == null) {
			throw new IllegalArgumentException("Progression XP changes require an entity.");
		}
		// Zero and negative amounts are ignored; use adjustRawExperience to remove XP.
		if (amount <= 0.0D) {
			return;
		}
		ensureInitialized(entity);

		double finalAmount = applyBoost ? XpBoostService.applyMultiplier(entity, amount) : amount;
		double level = ShinobiProfile.getLevelValue(entity, "progression XP level");
		double experience = ShinobiProfile.getExperience(entity, "progression XP experience");
		// At the cap the profile is clamped again and the whole amount, boosted if requested, goes
		// to mastery overflow with no level-up handling.
		if (level >= MAX_LEVEL) {
			ShinobiProfile.setProgression(entity, MAX_LEVEL, 0.0D,
					"progression XP max-level clamp");
			ShinobiMastery.addOverflow(entity, finalAmount);
			sync(entity);
			return;
		}
		experience += finalAmount;
		// The pre-gain level is clamped to 1 to 100 for milestone and story ranges.
		int levelBefore = Math.max(1, Math.min(MAX_LEVEL, (int) Math.floor(level)));

		int gainedLevels = 0;
		double gainedSp = 0.0D;
		double gainedJp = 0.0D;

		while (level < MAX_LEVEL && experience >= getXpForLevel(level)) {
			experience -= getXpForLevel(level);
			level++;
			gainedLevels++;
		}

		// The new level is stored before the point syncs so they compute earned points from it.
		ShinobiProfile.setProgression(entity, level, experience, "progression XP gain");
		if (gainedLevels > 0) {
			gainedSp = ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
			gainedJp = JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		}
		// Leftover XP from reaching the cap in this call is moved to mastery overflow after a
		// second write zeroes the experience.
		if (level >= MAX_LEVEL) {
			double overflow = experience;
			level = MAX_LEVEL;
			experience = 0.0D;
			ShinobiProfile.setProgression(entity, level, experience,
					"progression XP max-level finish");
			ShinobiMastery.addOverflow(entity, overflow);
		}
		sync(entity);
		if (gainedLevels > 0) {
			// For example, a gainedSp of 1.0 and a gainedJp of 0 give "Level N reached. +1 Stat
			// Point." with the singular label and no JP text.
			int gainedPoints = Math.max(0, (int) Math.round(gainedSp));
			int gainedJpInt = Math.max(0, (int) Math.floor(gainedJp));
			String jpText = gainedJpInt > 0
					? " +" + gainedJpInt + " JP."
					: "";
			sendMessage(entity, "Level " + (int) level + " reached. +" + gainedPoints + " Stat Point"
					+ (gainedPoints == 1 ? "" : "s") + "." + jpText, true);
			int newLevel = Math.max(levelBefore, Math.min(MAX_LEVEL, (int) Math.floor(level)));
			grantLevelMilestoneRewards(entity, levelBefore, newLevel);
			notifyStoryLevelChanged(entity, levelBefore, newLevel);
			if (entity instanceof ServerPlayerEntity) {
				IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false,
						"progression level-up stat points");
			}
		}
	}

	public static void addSP(Entity entity, double amount) {
		if (entity == null) {
			throw new IllegalArgumentException("Progression stat point changes require an entity.");
		}
		// The amount is rounded to whole build points: 2.5 becomes 3 and -2.5 becomes -2. A
		// negative result is passed on unchanged.
		if (amount == 0.0D) {
			return;
		}
		ensureInitialized(entity);
		ShinobiBuildSystem.addBuildPoints(entity, (int) Math.round(amount));
	}

	public static void setLevel(Entity entity, int level) {
		if (level < 1 || level > MAX_LEVEL) {
			throw new IllegalArgumentException(
					"Progression set level requires level 1-" + MAX_LEVEL + ": " + level);
		}
		ensureInitialized(entity);
		int oldLevel = getLevel(entity);
		double oldExperience = ShinobiProfile.getExperience(entity,
				"progression set level experience");
		// The threshold is the XP needed to leave the new level, or 0 at the cap.
		double threshold = level >= MAX_LEVEL ? 0.0D : getXpForLevel(level);
		// Keep experience just below the new level's threshold.
		double retainedExperience = Math.min(oldExperience, Math.max(0.0D, threshold - 0.000001D));
		ShinobiProfile.setProgression(entity, level, retainedExperience,
				"progression set level");
		// Marking the prestige migration done stops a later ensureInitialized from raising this
		// directly set level through legacy prestige.
		ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);
		ShinobiBuildSystem.syncEarnedPointsFromLevel(entity);
		JutsuTreeSystem.syncEarnedPointsFromLevel(entity);
		ShinobiProfile.ensureInitialized(entity);
		sync(entity);
		// Only a rise grants milestones and notifies story systems; a drop keeps the recorded
		// milestone counts, so climbing back does not pay them twice.
		if (level > oldLevel) {
			grantLevelMilestoneRewards(entity, oldLevel, level);
			notifyStoryLevelChanged(entity, oldLevel, level);
		}
		if (entity instanceof ServerPlayerEntity) {
			IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false,
					"progression direct level change");
		}
	}

	/**
	 * Full character reset: returns to level 1 with no experience, resets build
	 * progress and the jutsu tree, and clamps chakra to the new maximum.
	 */
	public static void resetProgression(Entity entity) {
		// Only server players are accepted, because the jutsu tree reset takes a
		// ServerPlayerEntity.
		if (!(entity instanceof ServerPlayerEntity)) {
			throw new IllegalArgumentException(
					"Progression reset requires a server player for jutsu tree reset.");
		}
		// Active channels are cancelled before the stats they depend on are reset.
		JutsuCombatService.cancelActiveModernChannels((ServerPlayerEntity) entity);
		ShinobiProfile.setProgression(entity, 1.0D, 0.0D, "progression reset");
		ShinobiProfile.setMigrationVersion(entity, PRESTIGE_MIGRATION_VERSION);
		ShinobiBuildSystem.resetAllBuildProgress(entity);
		// The max is read after the build reset so chakra is clamped to the reset build's maximum;
		// chakra already below it is kept.
		double maxChakra = ShinobiBuildSystem.getMaxChakra(entity);
		JutsuCombatService.setRawChakra(entity,
				Math.min(JutsuCombatService.getRawChakra(entity, "progression reset chakra clamp"),
						maxChakra),
				maxChakra, "progression reset chakra clamp");
		// Milestone counters are not touched here; resetLevelMilestoneRewardsForPrestige resets
		// them separately.
		JutsuTreeSystem.resetTree((ServerPlayerEntity) entity, false);
		ShinobiProfile.ensureInitialized(entity);
		sync(entity);
		IceeMenuSnapshotScheduler.request((ServerPlayerEntity) entity, false,
				"progression reset");
	}

	public static void sync(Entity entity) {
		syncProfile(entity, "progression sync");
	}

	/**
	 * Each story system is notified in a fixed order and gets the same old and new level;
	 * non-server entities are skipped.
	 */
	private static void notifyStoryLevelChanged(Entity entity, int oldLevel, int newLevel) {
		if (!(entity instanceof ServerPlayerEntity)) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		GeninExamStorySystem.onLevelChanged(player, oldLevel, newLevel);
		ChuninExamStorySystem.onLevelChanged(player, oldLevel, newLevel);
		JoninTrialStorySystem.onLevelChanged(player, oldLevel, newLevel);
	}

	private static void grantLevelMilestoneRewards(Entity entity, int previousLevel, int newLevel) {
		if (!(entity instanceof ServerPlayerEntity) || newLevel <= previousLevel) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		CompoundNBT rewardData = ShinobiDnaService.getData(player);
		// Worked example: from level 9 to 11 with no recorded counts, the totals are 2 DNA and 1
		// clan milestone against a fallback of 1 and 0 from level 9, granting 1 of each.
		int dnaMilestones = countMilestonesReached(newLevel, LEVEL_REWARD_DNA_INTERVAL);
		int clanMilestones = countMilestonesReached(newLevel, LEVEL_REWARD_CLAN_INTERVAL);
		// Recorded counts take priority, and the previous level is used only when no count has
		// been stored yet.
		int previousDnaMilestones = getRecordedOrFallbackMilestones(rewardData,
				LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY, previousLevel, LEVEL_REWARD_DNA_INTERVAL);
		int previousClanMilestones = getRecordedOrFallbackMilestones(rewardData,
				LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY, previousLevel, LEVEL_REWARD_CLAN_INTERVAL);
		int dnaRewards = Math.max(0, dnaMilestones - previousDnaMilestones) * LEVEL_REWARD_DNA_AMOUNT;
		int clanRewards = Math.max(0, clanMilestones - previousClanMilestones) * LEVEL_REWARD_CLAN_AMOUNT;
		// Counts are recorded even when nothing is granted, so the stored keys take over from the
		// level fallback.
		recordLevelRewardMilestones(rewardData, dnaMilestones, clanMilestones);
		if (dnaRewards <= 0 && clanRewards <= 0) {
			return;
		}

		if (dnaRewards > 0) {
			ShinobiDnaService.addUnidentifiedDna(player, dnaRewards);
		}
		if (clanRewards > 0) {
			SinglePlayerClanRerollAutoOpenService.grantLevelCredits(player, clanRewards);
		}
		sendMessage(player, "Level rewards: " + formatRewardAmount(dnaRewards, "Unidentified DNA")
				+ formatRewardSeparator(dnaRewards, clanRewards)
				+ formatRewardAmount(clanRewards, "Clan Reroll Credit") + ".", false);
		IceeMenuNetwork.sendSnapshot(player, false, "progression level rewards");
	}

	/**
	 * Runs once per player, on the server only, and pays milestones already reached before these
	 * rewards were tracked.
	 */
	private static void backfillExistingLevelMilestoneRewards(Entity entity, int currentLevel) {
		if (!(entity instanceof ServerPlayerEntity) || entity.field_70170_p == null
				|| entity.field_70170_p.func_201670_d()) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		CompoundNBT rewardData = ShinobiDnaService.getData(player);
		if (rewardData.func_74767_n(LEVEL_REWARD_BACKFILL_DONE_KEY)) {
			return;
		}

		int dnaMilestones = countMilestonesReached(currentLevel, LEVEL_REWARD_DNA_INTERVAL);
		int clanMilestones = countMilestonesReached(currentLevel, LEVEL_REWARD_CLAN_INTERVAL);
		// Missing keys read as 0, so a player at level 23 with no record receives 4 DNA and 2 clan
		// credits.
		int previousDnaMilestones = Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY));
		int previousClanMilestones = Math.max(0,
				rewardData.func_74762_e(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY));
		int dnaRewards = Math.max(0, dnaMilestones - previousDnaMilestones) * LEVEL_REWARD_DNA_AMOUNT;
		int clanRewards = Math.max(0, clanMilestones - previousClanMilestones) * LEVEL_REWARD_CLAN_AMOUNT;
		if (dnaRewards > 0) {
			ShinobiDnaService.addUnidentifiedDna(player, dnaRewards);
		}
		if (clanRewards > 0) {
			SinglePlayerClanRerollAutoOpenService.grantLevelCredits(player, clanRewards);
		}
		recordLevelRewardMilestones(rewardData, dnaMilestones, clanMilestones);
		// The done flag is set even when nothing was owed, so later logins skip this work.
		rewardData.func_74757_a(LEVEL_REWARD_BACKFILL_DONE_KEY, true);
		if (dnaRewards > 0 || clanRewards > 0) {
			sendMessage(player, "Existing level rewards: " + formatRewardAmount(dnaRewards, "Unidentified DNA")
					+ formatRewardSeparator(dnaRewards, clanRewards)
					+ formatRewardAmount(clanRewards, "Clan Reroll Credit") + ".", false);
			IceeMenuNetwork.sendSnapshot(player, false, "progression existing level rewards");
		}
	}

	/**
	 * Stored counts only ever rise: each key keeps the larger of its saved value (negatives read
	 * as 0) and the new count.
	 */
	private static void recordLevelRewardMilestones(CompoundNBT rewardData, int dnaMilestones, int clanMilestones) {
		rewardData.func_74768_a(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY, Math
				.max(Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY)), dnaMilestones));
		rewardData.func_74768_a(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY, Math
				.max(Math.max(0, rewardData.func_74762_e(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY)), clanMilestones));
	}

	/**
	 * Zeroes both milestone counts so the next level-up counts from nothing (reaching level 5
	 * grants 1 DNA again), and sets the backfill flag so the current level is not paid again by
	 * backfill.
	 */
	public static void resetLevelMilestoneRewardsForPrestige(ServerPlayerEntity player) {
		CompoundNBT rewardData = ShinobiDnaService.getData(player);
		rewardData.func_74768_a(LEVEL_REWARD_DNA_MILESTONES_GRANTED_KEY, 0);
		rewardData.func_74768_a(LEVEL_REWARD_CLAN_MILESTONES_GRANTED_KEY, 0);
		rewardData.func_74757_a(LEVEL_REWARD_BACKFILL_DONE_KEY, true);
	}

	/**
	 * Without a stored key, the milestones implied by the given level are assumed already granted.
	 */
	private static int getRecordedOrFallbackMilestones(CompoundNBT rewardData, String key, int fallbackLevel,
			int interval) {
		if (rewardData != null && rewardData.func_74764_b(key)) {
			return Math.max(0, rewardData.func_74762_e(key));
		}
		return countMilestonesReached(fallbackLevel, interval);
	}

	private static int countMilestonesReached(int level, int interval) {
		if (interval <= 0) {
			return 0;
		}
		// Clamps the level to 1 to 100 before integer division, so level 100 gives 20 DNA and 10
		// clan milestones, and level 0 is treated as 1 and gives none.
		return Math.max(0, Math.max(1, Math.min(MAX_LEVEL, level)) / interval);
	}

	private static String formatRewardAmount(int amount, String label) {
		if (amount <= 0) {
			return "";
		}
		// Returns an empty string for non-positive amounts; otherwise it adds a plural "s" except
		// for 1 or a label ending in DNA, as in "+2 Clan Reroll Credits".
		return "+" + amount + " " + label + (amount == 1 || label.endsWith("DNA") ? "" : "s");
	}

	private static String formatRewardSeparator(int firstAmount, int secondAmount) {
		return firstAmount > 0 && secondAmount > 0 ? ", " : "";
	}

	/**
	 * Each whole prestige rank is worth 5 levels above 1: a prestige of 3.5 floors to 3 ranks,
	 * giving level 16. Ranks above 19.8 would pass the level cap and are rejected, so 19 ranks
	 * (level 96) is the highest.
	 */
	private static double getLegacyPrestigeTargetLevel(double legacyPrestige) {
		requireLegacyPrestigeValue(legacyPrestige);
		double prestigeRanks = Math.floor(legacyPrestige);
		if (prestigeRanks > (MAX_LEVEL - 1D) / 5D) {
			throw new IllegalStateException("Legacy prestige" + 0
					+ " value exceeds the modern level conversion range: " + legacyPrestige);
		}
		return 1.0D + prestigeRanks * 5.0D;
	}

	/**
	 * The bonus uses the unfloored value at 10 points per prestige, so 3.5 gives 35 points.
	 */
	private static double getLegacyPrestigeStatPointBonus(double legacyPrestige) {
		requireLegacyPrestigeValue(legacyPrestige);
		double bonus = legacyPrestige * 10.0D;
		if (!Double.isFinite(bonus)) {
			throw new IllegalStateException("Legacy prestige" + 0
					+ " Stat Point bonus overflowed: " + legacyPrestige);
		}
		return bonus;
	}

	private static void requireLegacyPrestigeValue(double legacyPrestige) {
		if (!Double.isFinite(legacyPrestige) || legacyPrestige < 0.0D) {
			throw new IllegalStateException("Legacy prestige" + 0
					+ " value must be finite and non-negative: " + legacyPrestige);
		}
	}

	/**
	 * Messages go only to players in a server world; true shows the text above the hotbar and
	 * false shows it in chat.
	 */
	private static void sendMessage(Entity entity, String message, boolean actionBar) {
		if (entity instanceof PlayerEntity && !entity.field_70170_p.func_201670_d()) {
			((PlayerEntity) entity).func_146105_b(new StringTextComponent(message), actionBar);
		}
	}
}
