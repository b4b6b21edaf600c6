/*
 * Edits a player's saved ForgeData NBT while the player is offline: level and experience, build
 * and jutsu points, stat allocations, lore rank, squad, DNA and Susanoo counters, and unlock
 * flags. Each public method loads a sub-compound through compound, build or child, which check tag
 * types and reject newer schema versions. It then mutates that compound and puts it back into
 * forgeData. A level rise feeds awardLevelPoints and awardMilestones, and every edit to stats,
 * earned points or rank ends in recalculateSp, which derives build_points from the other build
 * fields. Invalid saved or requested data is reported as IOException.
 */
package net.mcreator.iceeramen.systems.progression;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class AdminOfflineProgressionData {
	/**
	 * NBT tag type ids used with typed key checks; 99 is the wildcard that matches any numeric tag
	 * type.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_LIST = 9;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Top-level keys in forgeData; each names a compound that carries its own "version" field.
	 */
	private static final String PROFILE = "iceeramen_shinobi_profile";
	private static final String BUILD = "iceeramen_shinobi_build";
	private static final String UNLOCK_STORE = "iceeramen_unlock_store";
	private static final String DNA = "iceeramen_dna";
	/**
	 * Each stat has a "stat_<name>" and an "archetype_modifier_<name>" double in the build
	 * compound.
	 */
	private static final String[] STATS = {"strength", "agility", "fortitude", "chakra", "genjutsu", "medical"};

	private AdminOfflineProgressionData() {}

	/**
	 * Floors the stored level and clamps it to 1..100. For example, a saved 7.9 gives 7, a saved
	 * 250 gives 100, and a missing level gives 1.
	 */
	public static int getLevel(CompoundNBT forgeData) throws IOException {
		CompoundNBT profile = compound(forgeData, PROFILE, 2);
		return clampLevel((int) Math.floor(finite(profile, "level", 1.0D)));
	}

	/**
	 * Lowering the level keeps every point and milestone already granted; only a rise calls the
	 * award helpers. Experience is kept, but capped below the threshold of the new level so the
	 * saved state is not already due a level-up.
	 */
	public static void setLevel(CompoundNBT forgeData, int desired) throws IOException {
		int level = clampLevel(desired);
		CompoundNBT profile = compound(forgeData, PROFILE, 2);
		int previous = clampLevel((int) Math.floor(finite(profile, "level", 1.0D)));
		double experience = Math.max(0.0D, finite(profile, "experience", 0.0D));
		// With getXpForLevel(level) = 300 and saved experience 500, experience becomes 299.999999;
		// at level 100 it becomes 0.
		double cap = level >= 100 ? 0.0D
				: Math.max(0.0D, ProgressionSystem.getXpForLevel(level) - 0.000001D);
		profile.func_74780_a("level", level);
		profile.func_74780_a("experience", Math.min(experience, cap));
		profile.func_74768_a("migration_version", 1);
		forgeData.func_218657_a(PROFILE, profile);

		// The build is loaded and written back even when the level does not rise, so its defaults
		// are still filled in.
		CompoundNBT build = build(forgeData);
		if (level > previous) {
			awardLevelPoints(build, level);
			awardMilestones(forgeData, previous, level);
		}
		forgeData.func_218657_a(BUILD, build);
	}

	public static void addLevel(CompoundNBT forgeData, int delta) throws IOException {
		// The sum is taken in long so that extreme deltas cannot wrap. For example, level 95 plus
		// 10 gives 100, and level 3 plus Integer.MIN_VALUE gives 1.
		long desired = (long) getLevel(forgeData) + delta;
		setLevel(forgeData, (int) Math.max(1L, Math.min(100L, desired)));
	}

	/**
	 * Positive XP can carry the player across several levels. Negative XP only lowers experience,
	 * never below 0, and never lowers the level.
	 */
	public static void adjustXp(CompoundNBT forgeData, double delta) throws IOException {
		if (!Double.isFinite(delta))
			throw new IOException("XP delta must be finite.");
		CompoundNBT profile = compound(forgeData, PROFILE, 2);
		int level = clampLevel((int) Math.floor(finite(profile, "level", 1.0D)));
		double current = Math.max(0.0D, finite(profile, "experience", 0.0D));
		if (delta < 0.0D) {
			profile.func_74780_a("experience", Math.max(0.0D, current + delta));
			forgeData.func_218657_a(PROFILE, profile);
			return;
		}
		// At level 100, positive XP is dropped and nothing is written.
		if (level >= 100)
			return;
		double experience = current + delta;
		if (!Double.isFinite(experience))
			throw new IOException("XP adjustment overflowed.");
		int previous = level;
		// Post-increment subtracts the threshold of the level being left. For example, at level 3
		// with thresholds 100 then 180, experience 250 becomes 150 at level 4 and stops there.
		while (level < 100 && experience >= ProgressionSystem.getXpForLevel(level))
			experience -= ProgressionSystem.getXpForLevel(level++);
		// Leftover experience is discarded at the cap.
		if (level >= 100)
			experience = 0.0D;
		profile.func_74780_a("level", level);
		profile.func_74780_a("experience", experience);
		forgeData.func_218657_a(PROFILE, profile);
		if (level > previous) {
			CompoundNBT build = build(forgeData);
			awardLevelPoints(build, level);
			forgeData.func_218657_a(BUILD, build);
			awardMilestones(forgeData, previous, level);
		}
	}

	/**
	 * Adds amount to a named counter, or replaces the counter when set is true, and returns the
	 * stored result. Every counter is held as an int, so desired rejects results above
	 * Integer.MAX_VALUE. Names go through normalize first, so " Squad Tokens" matches
	 * "squad_tokens".
	 */
	public static long mutateResource(CompoundNBT forgeData, String rawResource, long amount, boolean set) throws IOException {
		String resource = normalize(rawResource);
		if ("sp".equals(resource)) {
			return mutateSp(forgeData, amount, set);
		}
		if ("jp".equals(resource)) {
			return mutateJp(forgeData, amount, set);
		}
		if ("squad_tokens".equals(resource) || "squad_rerolls".equals(resource)) {
			CompoundNBT build = build(forgeData);
			CompoundNBT squad = child(build, "squad");
			long current = nonNegativeWhole(squad, resource, 0L);
			long desired = desired(current, amount, set, Integer.MAX_VALUE, resource);
			squad.func_74768_a(resource, (int) desired);
			build.func_218657_a("squad", squad);
			forgeData.func_218657_a(BUILD, build);
			return desired;
		}
		if ("unidentified_dna".equals(resource)) {
			CompoundNBT dna = compound(forgeData, DNA, 5);
			long current = nonNegativeWhole(dna, "unidentified_dna", 0L);
			long desired = desired(current, amount, set, Integer.MAX_VALUE, resource);
			dna.func_74768_a("unidentified_dna", (int) desired);
			forgeData.func_218657_a(DNA, dna);
			return desired;
		}
		if ("susanoo_color_rerolls".equals(resource) || "susanoo_type_rerolls".equals(resource)) {
			CompoundNBT build = build(forgeData);
			CompoundNBT susanoo = child(build, "uchiha_susanoo_progression");
			// Runs first so that the Susanoo data is migrated and validated before its credit key
			// is read; a version-one migration can raise both credits to 1.
			ensureSusanooAppearance(susanoo);
			String key = "susanoo_color_rerolls".equals(resource) ? "color_reroll_credits" : "type_reroll_credits";
			long current = nonNegativeWhole(susanoo, key, 0L);
			long desired = desired(current, amount, set, Integer.MAX_VALUE, resource);
			susanoo.func_74768_a(key, (int) desired);
			build.func_218657_a("uchiha_susanoo_progression", susanoo);
			forgeData.func_218657_a(BUILD, build);
			return desired;
		}
		throw new IOException("Resource is not stored in player ForgeData: " + rawResource + ".");
	}

	/**
	 * Accepts values from -20 to 60 for one of the six stats. Earned points are raised, never
	 * lowered, so that the positive allocation stays paid for. For example, with positive 10,
	 * sacrifice 2, lore bonus 3 and earned 4, earned becomes 5 and recalculateSp leaves 0 SP.
	 */
	public static void setStat(CompoundNBT forgeData, String rawStat, int value) throws IOException {
		String stat = normalize(rawStat);
		if (!isStat(stat) || value < -20 || value > 60)
			throw new IOException("Invalid stat or value.");
		CompoundNBT build = build(forgeData);
		build.func_74780_a("stat_" + stat, value);
		double positive = positiveAllocated(build);
		double sacrifice = sacrificeCredits(build);
		double earned = nonNegative(build, "earned_build_points", 0.0D);
		build.func_74780_a("earned_build_points",
				Math.max(earned, Math.max(0.0D, positive - sacrifice - loreBuildPointBonus(build))));
		recalculateSp(build);
		forgeData.func_218657_a(BUILD, build);
	}

	/**
	 * Earned points are left untouched, so once every stat is zeroed, recalculateSp returns all
	 * allocated points to build_points.
	 */
	public static void resetBuild(CompoundNBT forgeData) throws IOException {
		CompoundNBT build = build(forgeData);
		for (String stat : STATS) {
			build.func_74780_a("stat_" + stat, 0.0D);
			build.func_74780_a("archetype_modifier_" + stat, 0.0D);
		}
		build.func_74778_a("archetype_key", "");
		build.func_74757_a("combat_mode", false);
		recalculateSp(build);
		forgeData.func_218657_a(BUILD, build);
	}

	/**
	 * Only raises the rank and returns the gain in build-point bonus. An equal or lower rank
	 * returns 0 and still writes back the normalized build.
	 */
	public static int promoteLoreRank(CompoundNBT forgeData, ShinobiBuildSystem.LoreRank desired) throws IOException {
		if (desired == null || desired == ShinobiBuildSystem.LoreRank.NONE) {
			throw new IOException("Lore rank promotion requires Chunin or Jonin.");
		}
		CompoundNBT build = build(forgeData);
		ShinobiBuildSystem.LoreRank current = loreRank(build);
		int delta = desired.getBuildPointBonus() - current.getBuildPointBonus();
		if (delta <= 0) {
			forgeData.func_218657_a(BUILD, build);
			return 0;
		}
		build.func_74778_a("lore_rank", desired.getSerializedName());
		recalculateSp(build);
		forgeData.func_218657_a(BUILD, build);
		return delta;
	}

	/**
	 * The normalized id is flagged in both the "unlocks" and "visible" maps of the unlock store.
	 */
	public static void grantUnlock(CompoundNBT forgeData, String unlockId) throws IOException {
		String id = UnlockStore.normalizeUnlockId(unlockId);
		CompoundNBT store = compound(forgeData, UNLOCK_STORE, 7);
		CompoundNBT unlocks = child(store, "unlocks");
		CompoundNBT visible = child(store, "visible");
		unlocks.func_74757_a(id, true);
		visible.func_74757_a(id, true);
		store.func_218657_a("unlocks", unlocks);
		store.func_218657_a("visible", visible);
		forgeData.func_218657_a(UNLOCK_STORE, store);
	}

	/**
	 * The nine unlock grants are written into forgeData before the Susanoo and jutsu-tree checks
	 * below, so a later exception leaves those grants in place.
	 */
	public static void grantAllSusanooStagesForCommand(CompoundNBT forgeData) throws IOException {
		grantUnlock(forgeData, "iceeramen:mangekyo_sharingan_unlocked");
		grantUnlock(forgeData, "iceeramen:mangekyo_sharingan_eye_drop");
		grantUnlock(forgeData, "iceeramen:eternal_mangekyo_sharingan_unlock");
		grantUnlock(forgeData, "iceeramen:susanoo_awakened");
		grantUnlock(forgeData, "iceeramen:susanoo_stage_1_unlock");
		grantUnlock(forgeData, "iceeramen:susanoo_stage_2_unlock");
		grantUnlock(forgeData, "iceeramen:susanoo_stage_3_unlock");
		grantUnlock(forgeData, "iceeramen:susanoo_stage_4_unlock");
		grantUnlock(forgeData, "iceeramen:susanoo_stage_5_unlock");

		CompoundNBT build = build(forgeData);
		CompoundNBT susanoo = child(build, "uchiha_susanoo_progression");
		ensureSusanooAppearance(susanoo);
		int maximum = 250;
		long existing = nonNegativeWhole(susanoo, "eligible_kills", 0L);
		// Eligible kills are raised to at least 250 and are never lowered.
		susanoo.func_74768_a("eligible_kills", (int) Math.max(existing, maximum));
		long perfectKills = nonNegativeWhole(susanoo, "perfect_uchiha_player_kills", 0L);
		if (perfectKills > 100L)
			throw new IOException("Perfect Susanoo Uchiha player kills exceed their maximum.");
		// The perfect-kill count is set to its ceiling of 100, and the victim cooldown ledger is
		// replaced with an empty list.
		susanoo.func_74768_a("perfect_uchiha_player_kills", 100);
		susanoo.func_218657_a("perfect_uchiha_victim_cooldowns", new ListNBT());
		susanoo.func_82580_o("kills");
		build.func_218657_a("uchiha_susanoo_progression", susanoo);
		// A missing tree version counts as 1, and any saved value above 1 is refused before six
		// tree nodes are marked unlocked.
		long savedTreeVersion = nonNegativeWhole(build, "jutsu_tree_version", 1L);
		if (savedTreeVersion > 1L)
			throw new IOException("Saved jutsu tree has a newer unsupported schema version.");
		build.func_74768_a("jutsu_tree_version", 1);
		CompoundNBT nodes = child(build, "jutsu_tree_unlocked");
		nodes.func_74757_a("susanoo_stage_1", true);
		nodes.func_74757_a("susanoo_stage_2", true);
		nodes.func_74757_a("susanoo_stage_3", true);
		nodes.func_74757_a("eternal_mangekyo_sharingan", true);
		nodes.func_74757_a("susanoo_stage_4", true);
		nodes.func_74757_a("susanoo_stage_5", true);
		build.func_218657_a("jutsu_tree_unlocked", nodes);
		forgeData.func_218657_a(BUILD, build);
	}

	/**
	 * susanoo loads and migrates the progression compound; putSusanoo then attaches the edited
	 * compound to a freshly loaded build.
	 */
	public static void setSusanooType(CompoundNBT forgeData, SusanooType type) throws IOException {
		CompoundNBT data = susanoo(forgeData);
		data.func_74778_a("type", type.getId());
		putSusanoo(forgeData, data);
	}

	public static void setSusanooColor(CompoundNBT forgeData, SusanooColorValue color) throws IOException {
		CompoundNBT data = susanoo(forgeData);
		data.func_74768_a("color_rgb", color.getPackedRgb());
		putSusanoo(forgeData, data);
	}

	/**
	 * Solves for the earned_build_points that makes recalculateSp produce the target. For example,
	 * with positive 10, sacrifice 2, lore 3 and target 5, earned becomes 10, and 10 + 3 + 2 - 10 =
	 * 5.
	 */
	private static long mutateSp(CompoundNBT forgeData, long amount, boolean set) throws IOException {
		CompoundNBT build = build(forgeData);
		double currentDouble = nonNegative(build, "build_points", 0.0D);
		long current = (long) Math.floor(currentDouble);
		long target = desired(current, amount, set, Integer.MAX_VALUE, "sp");
		double requiredEarned = positiveAllocated(build) - sacrificeCredits(build) - loreBuildPointBonus(build) + target;
		// The target cannot go below what lore rank and negative stats already supply. For
		// example, with positive 0, sacrifice 2 and lore 3, a target of 1 would need earned -4.
		if (requiredEarned < 0.0D)
			throw new IOException("Requested SP is below the points supplied by lore rank and committed negative stats.");
		build.func_74780_a("earned_build_points", requiredEarned);
		recalculateSp(build);
		forgeData.func_218657_a(BUILD, build);
		return (long) Math.floor(build.func_74769_h("build_points"));
	}

	/**
	 * Available JP is floor(earned - spent), and spent is left alone. For example, with spent 4.5
	 * and earned 10, current is 5; adding 3 gives a target of 8 and earned becomes 12.5.
	 */
	private static long mutateJp(CompoundNBT forgeData, long amount, boolean set) throws IOException {
		CompoundNBT build = build(forgeData);
		double spent = nonNegative(build, "jutsu_points_spent", 0.0D);
		double earned = nonNegative(build, "jutsu_points_earned", 0.0D);
		long current = (long) Math.floor(Math.max(0.0D, earned - spent));
		long target = desired(current, amount, set, Integer.MAX_VALUE, "jp");
		build.func_74780_a("jutsu_points_earned", spent + target);
		forgeData.func_218657_a(BUILD, build);
		return target;
	}

	/**
	 * The "_level_granted" fields record the highest level grant paid so far, so only the
	 * difference is added. For example, a recorded 12 and a new table value of 15 adds 3. Raising
	 * the level again after it was lowered therefore pays nothing twice.
	 */
	private static void awardLevelPoints(CompoundNBT build, int level) throws IOException {
		double oldBuildGrant = nonNegative(build, "build_points_level_granted", 0.0D);
		double newBuildGrant = ShinobiBuildSystem.getEarnedPointsForLevel(level);
		if (newBuildGrant > oldBuildGrant) {
			double earned = nonNegative(build, "earned_build_points", 0.0D);
			build.func_74780_a("earned_build_points", earned + newBuildGrant - oldBuildGrant);
			build.func_74780_a("build_points_level_granted", newBuildGrant);
		}
		double oldJpGrant = nonNegative(build, "jutsu_points_level_granted", 0.0D);
		double newJpGrant = JutsuTreeSystem.getEarnedPointsForLevel(level);
		if (newJpGrant > oldJpGrant) {
			double earned = nonNegative(build, "jutsu_points_earned", 0.0D);
			build.func_74780_a("jutsu_points_earned", earned + newJpGrant - oldJpGrant);
			build.func_74780_a("jutsu_points_level_granted", newJpGrant);
		}
		recalculateSp(build);
	}

	/**
	 * Grants one unidentified DNA per 5 levels and one clan roll credit per 10 levels. When no
	 * counter is saved, the levels up to oldLevel are assumed already paid. For example, going
	 * from 8 to 23 gives 4 - 1 = 3 DNA and 2 - 0 = 2 credits.
	 */
	private static void awardMilestones(CompoundNBT forgeData, int oldLevel, int newLevel) throws IOException {
		CompoundNBT dna = compound(forgeData, DNA, 5);
		int oldDna = dna.func_74764_b("level_reward_dna_milestones_granted")
				? Math.max(0, dna.func_74762_e("level_reward_dna_milestones_granted"))
				: oldLevel / 5;
		int oldClan = dna.func_74764_b("level_reward_clan_milestones_granted")
				? Math.max(0, dna.func_74762_e("level_reward_clan_milestones_granted"))
				: oldLevel / 10;
		int newDna = newLevel / 5;
		int newClan = newLevel / 10;
		int dnaCount = (int) nonNegativeWhole(dna, "unidentified_dna", 0L);
		int clanCount = (int) nonNegativeWhole(dna, "clan_roll_credits", 0L);
		// addExact throws ArithmeticException rather than IOException if a count passes the int
		// range.
		dna.func_74768_a("unidentified_dna", Math.addExact(dnaCount, Math.max(0, newDna - oldDna)));
		dna.func_74768_a("clan_roll_credits", Math.addExact(clanCount, Math.max(0, newClan - oldClan)));
		// The counters never decrease, so lowering and then raising the level again does not pay
		// the same milestone twice.
		dna.func_74768_a("level_reward_dna_milestones_granted", Math.max(oldDna, newDna));
		dna.func_74768_a("level_reward_clan_milestones_granted", Math.max(oldClan, newClan));
		forgeData.func_218657_a(DNA, dna);
	}

	private static CompoundNBT susanoo(CompoundNBT forgeData) throws IOException {
		CompoundNBT build = build(forgeData);
		CompoundNBT data = child(build, "uchiha_susanoo_progression");
		ensureSusanooAppearance(data);
		return data;
	}

	/**
	 * Loads the build again, so its defaults and lore rank are renormalized before the Susanoo
	 * compound is attached.
	 */
	private static void putSusanoo(CompoundNBT forgeData, CompoundNBT data) throws IOException {
		CompoundNBT build = build(forgeData);
		build.func_218657_a("uchiha_susanoo_progression", data);
		forgeData.func_218657_a(BUILD, build);
	}

	/**
	 * Brings the Susanoo compound to schema version 3 and validates it. An empty compound gets
	 * fresh version-3 defaults and skips the migrations. A saved version above 3 is refused, and
	 * an unversioned compound is migrated from version one.
	 */
	private static void ensureSusanooAppearance(CompoundNBT data) throws IOException {
		boolean newData = data.func_150296_c().isEmpty();
		int version;
		if (newData) {
			version = 3;
			data.func_74778_a("type", SusanooType.SASUKE.getId());
			data.func_74768_a("color_rgb", 5983231);
			data.func_74768_a("color_reroll_credits", 0);
			data.func_74768_a("type_reroll_credits", 0);
		} else if (data.func_74764_b("version")) {
			long savedVersion = nonNegativeWhole(data, "version", 0L);
			if (savedVersion > 3L) {
				throw new IOException("Susanoo progression has a newer unsupported schema version.");
			}
			version = (int) savedVersion;
		} else {
			// Unversioned data is treated as version one.
			version = 1;
		}
		if (version < 2) {
			migrateSusanooVersionOneToTwo(data);
			version = 2;
		}
		requireSusanooAppearance(data);
		// Legacy "kills" seed eligible_kills only when eligible_kills is absent; the legacy key is
		// removed in either case.
		if (!data.func_74764_b("eligible_kills")) {
			long legacyKills = nonNegativeWhole(data, "kills", 0L);
			if (legacyKills > Integer.MAX_VALUE)
				throw new IOException("Susanoo eligible kills exceed their maximum.");
			data.func_74768_a("eligible_kills", (int) legacyKills);
		}
		data.func_82580_o("kills");
		if (version < 3) {
			if (!data.func_74764_b("perfect_uchiha_player_kills"))
				data.func_74768_a("perfect_uchiha_player_kills", 0);
			if (!data.func_74764_b("perfect_uchiha_victim_cooldowns"))
				data.func_218657_a("perfect_uchiha_victim_cooldowns", new ListNBT());
		}
		long perfectKills = nonNegativeWhole(data, "perfect_uchiha_player_kills", 0L);
		if (perfectKills > 100L)
			throw new IOException("Perfect Susanoo Uchiha player kills exceed their maximum.");
		// Written back as an int, so any numeric tag type that holds a whole number ends up as an
		// int.
		data.func_74768_a("perfect_uchiha_player_kills", (int) perfectKills);
		if (!data.func_74764_b("perfect_uchiha_victim_cooldowns")) {
			data.func_218657_a("perfect_uchiha_victim_cooldowns", new ListNBT());
		} else {
			if (!data.func_150297_b("perfect_uchiha_victim_cooldowns", TAG_LIST))
				throw new IOException("Perfect Susanoo victim cooldown ledger must be a list.");
			ListNBT cooldowns = (ListNBT) data.func_74781_a("perfect_uchiha_victim_cooldowns");
			// The element type is checked only for a non-empty list; the ledger may hold at most
			// 100 compound entries.
			if (cooldowns.size() > 100
					|| (!cooldowns.isEmpty() && cooldowns.func_230528_d__() != TAG_COMPOUND)) {
				throw new IOException("Perfect Susanoo victim cooldown ledger is invalid.");
			}
		}
		if (!data.func_74764_b("color_reroll_credits"))
			data.func_74768_a("color_reroll_credits", 0);
		if (!data.func_74764_b("type_reroll_credits"))
			data.func_74768_a("type_reroll_credits", 0);
		requireBoundedOfflineInt(data, "color_reroll_credits", "Susanoo color reroll credits");
		requireBoundedOfflineInt(data, "type_reroll_credits", "Susanoo type reroll credits");
		ensureList(data, "color_credit_deliveries");
		ensureList(data, "color_applied_transactions");
		// The stamp comes last, after every check has passed.
		data.func_74768_a("version", 3);
	}

	/**
	 * A legacy string "color" id is converted into a packed RGB value and the type that id maps
	 * to. When both new fields are missing, the defaults are used. When only one of color_rgb and
	 * type is present, nothing is filled in, and requireSusanooAppearance then throws for the
	 * missing one.
	 */
	private static void migrateSusanooVersionOneToTwo(CompoundNBT data) throws IOException {
		if (data.func_74764_b("color")) {
			if (!data.func_150297_b("color", TAG_STRING)) {
				throw new IOException("Saved legacy Susanoo color must be a string.");
			}
			final SusanooColor legacy;
			try {
				legacy = SusanooColor.requireById(data.func_74779_i("color"), "saved legacy Susanoo progression");
			} catch (IllegalStateException malformed) {
				throw new IOException(malformed.getMessage(), malformed);
			}
			data.func_74768_a("color_rgb", legacy.toColorValue().getPackedRgb());
			data.func_74778_a("type", legacy.getLegacyType().getId());
		} else if (!data.func_74764_b("color_rgb") && !data.func_74764_b("type")) {
			// No saved appearance: fall back to the default type and color.
			data.func_74768_a("color_rgb", 5983231);
			data.func_74778_a("type", SusanooType.SASUKE.getId());
		}
		// A missing credit field reads as 0 here, and the migration then raises each credit to at
		// least 1.
		int colorCredits = requireBoundedOfflineInt(data, "color_reroll_credits",
				"Susanoo color reroll credits", 0);
		int typeCredits = requireBoundedOfflineInt(data, "type_reroll_credits",
				"Susanoo type reroll credits", 0);
		// Migration grants at least one reroll per axis.
		data.func_74768_a("color_reroll_credits", Math.max(1, colorCredits));
		data.func_74768_a("type_reroll_credits", Math.max(1, typeCredits));
		data.func_82580_o("color");
		data.func_74768_a("version", 2);
	}

	/**
	 * The type must be a string that SusanooType knows. The color must be present and a whole
	 * number from 0 to 16777215, the largest 24-bit RGB value.
	 */
	private static void requireSusanooAppearance(CompoundNBT data) throws IOException {
		if (!data.func_150297_b("type", TAG_STRING)) {
			throw new IOException("Saved Susanoo type must be a string.");
		}
		try {
			SusanooType.requireById(data.func_74779_i("type"), "saved offline Susanoo progression");
		} catch (IllegalStateException malformed) {
			throw new IOException(malformed.getMessage(), malformed);
		}
		int rgb = requireBoundedOfflineInt(data, "color_rgb", "Susanoo color");
		if (rgb > 16777215)
			throw new IOException("Saved Susanoo color is outside RGB range.");
	}

	/**
	 * This overload requires the key to be present; the four-argument form reads a missing key as
	 * the fallback instead.
	 */
	private static int requireBoundedOfflineInt(CompoundNBT data, String key, String label) throws IOException {
		if (!data.func_74764_b(key)) {
			throw new IOException(label + " is missing.");
		}
		return requireBoundedOfflineInt(data, key, label, 0);
	}

	private static int requireBoundedOfflineInt(CompoundNBT data, String key, String label, int fallback)
			throws IOException {
		long value = nonNegativeWhole(data, key, fallback);
		if (value > Integer.MAX_VALUE)
			throw new IOException(label + " exceeds its maximum.");
		return (int) value;
	}

	/**
	 * Only the tag type of the field is checked; its elements are not.
	 */
	private static void ensureList(CompoundNBT data, String key) throws IOException {
		if (!data.func_74764_b(key))
			data.func_218657_a(key, new ListNBT());
		else if (!data.func_150297_b(key, TAG_LIST))
			throw new IOException(key + " must be a list.");
	}

	private static CompoundNBT build(CompoundNBT forgeData) throws IOException {
		// The stored version is read before compound raises it to 7. Saved data from before
		// version 7 has its lore_rank reset to NONE, while newer data has its rank validated by
		// loreRank.
		int storedVersion = forgeData.func_150297_b(BUILD, TAG_COMPOUND)
				? forgeData.func_74775_l(BUILD).func_74762_e("version")
				: 0;
		CompoundNBT build = compound(forgeData, BUILD, 7);
		if (storedVersion >= 7 && build.func_74764_b("lore_rank")) {
			loreRank(build);
		} else {
			build.func_74778_a("lore_rank", ShinobiBuildSystem.LoreRank.NONE.getSerializedName());
		}
		// A missing earned_build_points defaults to 1, and a missing build_points defaults to the
		// earned value.
		if (!build.func_74764_b("earned_build_points"))
			build.func_74780_a("earned_build_points", 1.0D);
		if (!build.func_74764_b("build_points"))
			build.func_74780_a("build_points", build.func_74769_h("earned_build_points"));
		for (String stat : STATS) {
			if (!build.func_74764_b("stat_" + stat))
				build.func_74780_a("stat_" + stat, 0.0D);
			if (!build.func_74764_b("archetype_modifier_" + stat))
				build.func_74780_a("archetype_modifier_" + stat, 0.0D);
		}
		return build;
	}

	/**
	 * Rejects a non-compound tag or a schema version newer than expected, then stamps the expected
	 * version. For example, a saved 3 with an expected 5 becomes 5, and a saved 6 throws.
	 */
	private static CompoundNBT compound(CompoundNBT root, String key, int version) throws IOException {
		if (root.func_74764_b(key) && !root.func_150297_b(key, TAG_COMPOUND))
			throw new IOException(key + " must be a compound tag.");
		CompoundNBT data = root.func_74764_b(key) ? root.func_74775_l(key) : new CompoundNBT();
		if (data.func_74764_b("version") && data.func_74762_e("version") > version)
			throw new IOException(key + " has a newer unsupported schema version.");
		// A missing version reads as 0, so the expected version is written.
		data.func_74768_a("version", Math.max(version, data.func_74762_e("version")));
		return data;
	}

	/**
	 * Like compound, but the child compound is not versioned.
	 */
	private static CompoundNBT child(CompoundNBT root, String key) throws IOException {
		if (root.func_74764_b(key) && !root.func_150297_b(key, TAG_COMPOUND))
			throw new IOException(key + " must be a compound tag.");
		return root.func_74764_b(key) ? root.func_74775_l(key) : new CompoundNBT();
	}

	/**
	 * A missing key gives the fallback. A present key must be a numeric tag with a finite value;
	 * NaN and infinity are refused.
	 */
	private static double finite(CompoundNBT data, String key, double fallback) throws IOException {
		if (!data.func_74764_b(key))
			return fallback;
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC) || !Double.isFinite(data.func_74769_h(key)))
			throw new IOException(key + " must be finite numeric data.");
		return data.func_74769_h(key);
	}

	private static double nonNegative(CompoundNBT data, String key, double fallback) throws IOException {
		double value = finite(data, key, fallback);
		if (value < 0.0D)
			throw new IOException(key + " cannot be negative.");
		return value;
	}

	/**
	 * For example, 3.0 gives 3, while 2.5 or -1 throws.
	 */
	private static long nonNegativeWhole(CompoundNBT data, String key, long fallback) throws IOException {
		double value = finite(data, key, fallback);
		if (value < 0.0D || value != Math.floor(value) || value > Long.MAX_VALUE)
			throw new IOException(key + " must be a non-negative whole number.");
		return (long) value;
	}

	/**
	 * For example, current 5 with amount -8 gives 0, amount 3 gives 8, and set 7 gives 7. The
	 * clamp to zero happens before addExact, so subtracting past zero is not an error.
	 */
	private static long desired(long current, long amount, boolean set, long maximum, String label) throws IOException {
		if (set && amount < 0L)
			throw new IOException(label + " cannot be set negative.");
		long value;
		if (set) {
			value = amount;
		} else if (amount < 0L && current < -amount) {
			value = 0L;
		} else {
			try {
				value = Math.addExact(current, amount);
			} catch (ArithmeticException exception) {
				throw new IOException(label + " overflowed.", exception);
			}
		}
		if (value < 0L)
			value = 0L;
		// Exceeding the maximum throws rather than clamping.
		if (value > maximum)
			throw new IOException(label + " exceeds its maximum.");
		return value;
	}

	/**
	 * Build points are earned + lore bonus + sacrifice credits - positive allocation, floored and
	 * never below 0. For example, 4 + 3 + 1.5 - 6 = 2.5 gives 2.
	 */
	private static void recalculateSp(CompoundNBT build) throws IOException {
		double available = nonNegative(build, "earned_build_points", 0.0D) + loreBuildPointBonus(build)
				+ sacrificeCredits(build) - positiveAllocated(build);
		build.func_74780_a("build_points", Math.max(0.0D, Math.floor(available)));
	}

	/**
	 * A missing or negative prestige bonus adds nothing.
	 */
	private static double loreBuildPointBonus(CompoundNBT build) throws IOException {
		return loreRank(build).getBuildPointBonus()
				+ Math.max(0, build.func_74762_e("prestige_build_point_bonus"));
	}

	/**
	 * A non-string rank, or a name that LoreRank does not accept, becomes an IOException.
	 */
	private static ShinobiBuildSystem.LoreRank loreRank(CompoundNBT build) throws IOException {
		String key = "lore_rank";
		if (!build.func_150297_b(key, TAG_STRING))
			throw new IOException(key + " must be a string.");
		try {
			return ShinobiBuildSystem.LoreRank.fromSerializedName(build.func_74779_i(key));
		} catch (IllegalStateException exception) {
			throw new IOException("Unsupported lore rank: " + build.func_74779_i(key) + ".", exception);
		}
	}

	/**
	 * Only positive stats count. For example, stats 5, -3 and 2 give 7.
	 */
	private static double positiveAllocated(CompoundNBT build) {
		double total = 0.0D;
		for (String stat : STATS) {
			total += Math.max(0.0D, build.func_74769_h("stat_" + stat));
		}
		return total;
	}

	/**
	 * The magnitudes of the negative stats are summed (3 for the stats above) and converted to
	 * credits by ShinobiBuildSystem.
	 */
	private static double sacrificeCredits(CompoundNBT build) {
		double total = 0.0D;
		for (String stat : STATS) {
			total += Math.max(0.0D, -build.func_74769_h("stat_" + stat));
		}
		return ShinobiBuildSystem.sacrificeRefundForNegativePoints(total);
	}

	private static boolean isStat(String value) {
		for (String stat : STATS) {
			if (stat.equals(value))
				return true;
		}
		return false;
	}

	private static int clampLevel(int level) {
		return Math.max(1, Math.min(100, level));
	}

	/**
	 * A null value gives "", which matches no stat or resource. Locale.ROOT keeps the case mapping
	 * the same on every locale. For example, " Squad-Tokens " becomes "squad_tokens".
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
	}
}
