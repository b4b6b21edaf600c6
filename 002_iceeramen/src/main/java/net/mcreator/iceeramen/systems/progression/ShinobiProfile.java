/*
 * Keeps one shinobi profile compound per entity inside the entity's persistent data and routes
 * every read and write through getData. getData creates that compound when absent, fills each
 * missing key with a default, checks stored types and ranges, and throws on malformed data.
 * Accessors cover level and experience, current chakra, eye height step, a village PvP preference,
 * chakra color ids, a substitution cooldown, movement flags and a last-known snapshot. Legacy
 * player-variable NBT is imported once per area, guarded by per-area migration counters. Setters
 * for progression and chakra also mark those areas migrated, so a later import cannot overwrite
 * them.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Canonical entity-scoped shinobi state.
 */
public final class ShinobiProfile {
	/**
	 * Written into the version key whenever that key is missing or holds a lower value; a stored
	 * value above it is accepted unchanged.
	 */
	public static final int SCHEMA_VERSION = 3;
	/**
	 * Eye height steps stay in the range 4 to 8 inclusive; clampEyeHeightStep pulls any other
	 * value to the nearer end, and new profiles start at the top step, 8.
	 */
	public static final int EYE_HEIGHT_MIN_STEP = 4;
	public static final int EYE_HEIGHT_MAX_STEP = 8;
	public static final int DEFAULT_EYE_HEIGHT_STEP = EYE_HEIGHT_MAX_STEP;

	/**
	 * Key under the entity's persistent data that holds the whole profile compound;
	 * copyPersistentDataForClone transfers only this key to a clone.
	 */
	private static final String ROOT_KEY = "iceeramen_shinobi_profile";
	private static final String VERSION_KEY = "version";
	private static final String MIGRATION_VERSION_KEY = "migration_version";
	private static final String MOVEMENT_FLAGS_KEY = "movement_flags";
	private static final String LAST_KNOWN_KEY = "last_known";
	private static final String LEVEL_KEY = "level";
	private static final String EXPERIENCE_KEY = "experience";
	private static final String PROGRESSION_MIGRATION_VERSION_KEY = "progression_migration_version";
	private static final String XP_ECONOMY_MIGRATION_VERSION_KEY = "xp_economy_migration_version";
	private static final String CURRENT_CHAKRA_KEY = "current_chakra";
	private static final String CHAKRA_MIGRATION_VERSION_KEY = "chakra_migration_version";
	private static final String LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY = "legacy_player_variables_migration_version";
	private static final String LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY = "legacy_unlock_progress_migration_version";
	private static final String CHAKRA_COLOR_BASE_KEY = "chakra_color_base";
	private static final String CHAKRA_COLOR_OVERRIDE_KEY = "chakra_color_override";
	private static final String CHAKRA_COLOR_OVERRIDE_SOURCE_KEY = "chakra_color_override_source";
	private static final String STAGED_PRESTIGE_BONUS_KEY = "staged_prestige_bonus";
	/**
	 * Any profile still holding this key makes getData throw on every call, so every accessor
	 * fails for that entity while the key is present.
	 */
	private static final String RETIRED_LEGACY_PRESTIGE_MIGRATION_KEY = "legacy_prestige0";
	private static final String SUBSTITUTION_COOLDOWN_KEY = "substitution_cooldown_ticks";
	private static final String EYE_HEIGHT_STEP_KEY = "eye_height_step";
	private static final String VILLAGE_PVP_PROTECTION_KEY = "village_pvp_protection";
	/**
	 * Each legacy migration counter counts as done once it reaches 1; getData rejects stored
	 * player-variable and unlock-progress counters above 1, while the progression and chakra
	 * counters are only checked to be non-negative whole numbers.
	 */
	private static final int LEGACY_PROGRESSION_MIGRATION_VERSION = 1;
	private static final int LEGACY_CHAKRA_MIGRATION_VERSION = 1;
	private static final int LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION = 1;
	private static final int LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION = 1;
	/**
	 * Tag type ids used with the stored-type checks throughout this class.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private ShinobiProfile() {
	}

	/**
	 * Returns the entity's profile compound after normalizing it. A missing root is built from
	 * scratch, and each missing field gets its default: level 1.0, experience 0.0, chakra 0.0, eye
	 * step 8, PvP protection false, empty flag and snapshot compounds, and all migration counters
	 * 0. Each present field is type- and range-checked, and a mismatch throws
	 * IllegalStateException. Every other accessor goes through here, so one bad stored value makes
	 * the whole profile unusable until it is repaired.
	 */
	public static CompoundNBT getData(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("ShinobiProfile requires an entity.");
		}
		CompoundNBT root = entity.getPersistentData();
		boolean changed = false;
		CompoundNBT data;
		// A brand-new compound is not attached to the root until the put at the end, which runs
		// because changed is set here.
		if (!root.func_74764_b(ROOT_KEY)) {
			data = new CompoundNBT();
			changed = true;
		} else {
			data = requireCompound(root, ROOT_KEY, "Shinobi profile root");
		}
		if (!data.func_74764_b(VERSION_KEY)) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		} else if (getRequiredVersion(data, VERSION_KEY, "profile schema version") < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}
		if (!data.func_74764_b(MIGRATION_VERSION_KEY)) {
			data.func_74768_a(MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			// The return value is discarded; the call is made only for its throwing checks.
			getRequiredVersion(data, MIGRATION_VERSION_KEY, "profile migration version");
		}
		if (data.func_74764_b(RETIRED_LEGACY_PRESTIGE_MIGRATION_KEY)) {
			throw new IllegalStateException(
					"Modern Shinobi profile contains retired legacy prestige staging key '" +
							RETIRED_LEGACY_PRESTIGE_MIGRATION_KEY + "'.");
		}
		if (!data.func_74764_b(PROGRESSION_MIGRATION_VERSION_KEY)) {
			data.func_74768_a(PROGRESSION_MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			getRequiredVersion(data, PROGRESSION_MIGRATION_VERSION_KEY, "profile progression migration version");
		}
		if (!data.func_74764_b(XP_ECONOMY_MIGRATION_VERSION_KEY)) {
			data.func_74768_a(XP_ECONOMY_MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			getRequiredVersion(data, XP_ECONOMY_MIGRATION_VERSION_KEY, "XP economy migration version");
		}
		if (!data.func_74764_b(CHAKRA_MIGRATION_VERSION_KEY)) {
			data.func_74768_a(CHAKRA_MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			getRequiredVersion(data, CHAKRA_MIGRATION_VERSION_KEY, "profile chakra migration version");
		}
		if (!data.func_74764_b(LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY)) {
			data.func_74768_a(LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			int storedLegacyPlayerVariablesMigrationVersion = getRequiredVersion(
					data,
					LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY,
					"legacy player variables migration version");
			// A counter above 1 is refused instead of being read as migrated; 0 and 1 both pass.
			if (storedLegacyPlayerVariablesMigrationVersion > LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION) {
				throw new IllegalStateException(
						"Legacy player variables migration version " +
								storedLegacyPlayerVariablesMigrationVersion +
								" is newer than supported version " +
								LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION +
								".");
			}
		}
		if (!data.func_74764_b(LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY)) {
			data.func_74768_a(LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY, 0);
			changed = true;
		} else {
			int storedLegacyUnlockProgressMigrationVersion = getRequiredVersion(
					data,
					LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY,
					"legacy unlock progress migration version");
			if (storedLegacyUnlockProgressMigrationVersion > LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION) {
				throw new IllegalStateException(
						"Legacy unlock progress migration version " +
								storedLegacyUnlockProgressMigrationVersion +
								" is newer than supported version " +
								LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION +
								".");
			}
		}
		// Level and experience defaults are written as doubles; an existing numeric tag of any
		// type is kept as stored and read back as a double later.
		if (!data.func_74764_b(LEVEL_KEY)) {
			data.func_74780_a(LEVEL_KEY, 1.0);
			changed = true;
		} else if (!data.func_150297_b(LEVEL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Profile level must be numeric.");
		}
		if (!data.func_74764_b(EXPERIENCE_KEY)) {
			data.func_74780_a(EXPERIENCE_KEY, 0.0);
			changed = true;
		} else if (!data.func_150297_b(EXPERIENCE_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Profile experience must be numeric.");
		}
		if (!data.func_74764_b(CURRENT_CHAKRA_KEY)) {
			data.func_74780_a(CURRENT_CHAKRA_KEY, 0.0);
			changed = true;
		} else if (!data.func_150297_b(CURRENT_CHAKRA_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Profile current chakra must be numeric.");
		}
		if (!data.func_74764_b(EYE_HEIGHT_STEP_KEY)) {
			data.func_74768_a(EYE_HEIGHT_STEP_KEY, DEFAULT_EYE_HEIGHT_STEP);
			changed = true;
		} else {
			if (!data.func_150297_b(EYE_HEIGHT_STEP_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Profile eye height step must be numeric.");
			}
			int storedEyeHeight = data.func_74762_e(EYE_HEIGHT_STEP_KEY);
			// Example: a stored 12 clamps to 8 and a stored 2 to 4, each written back and marking
			// the profile changed; a stored 6 is left alone.
			int canonicalEyeHeight = clampEyeHeightStep(storedEyeHeight);
			if (storedEyeHeight != canonicalEyeHeight) {
				data.func_74768_a(EYE_HEIGHT_STEP_KEY, canonicalEyeHeight);
				changed = true;
			}
		}
		// The preference must already be a byte tag; a number of any other type is rejected, not
		// converted.
		if (!data.func_74764_b(VILLAGE_PVP_PROTECTION_KEY)) {
			data.func_74757_a(VILLAGE_PVP_PROTECTION_KEY, false);
			changed = true;
		} else if (!data.func_150297_b(VILLAGE_PVP_PROTECTION_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Village PvP protection preference must be a boolean.");
		}
		if (!data.func_74764_b(MOVEMENT_FLAGS_KEY)) {
			data.func_218657_a(MOVEMENT_FLAGS_KEY, new CompoundNBT());
			changed = true;
		} else {
			requireCompound(data, MOVEMENT_FLAGS_KEY, "profile movement flags");
		}
		if (!data.func_74764_b(LAST_KNOWN_KEY)) {
			data.func_218657_a(LAST_KNOWN_KEY, new CompoundNBT());
			changed = true;
		} else {
			requireCompound(data, LAST_KNOWN_KEY, "profile last-known snapshot");
		}
		// Writing back only on change leaves a valid profile untouched, and it is also what
		// attaches a freshly built compound.
		if (changed) {
			root.func_218657_a(ROOT_KEY, data);
		}
		// These range checks run after the write-back, so defaults filled in by this call are
		// already stored even if an existing level, experience or chakra then fails.
		validateProgressionValues(
				data.func_74769_h(LEVEL_KEY),
				data.func_74769_h(EXPERIENCE_KEY),
				"Shinobi profile");
		validateChakra(data.func_74769_h(CURRENT_CHAKRA_KEY), "Shinobi profile");
		return data;
	}

	public static int getEyeHeightStep(Entity entity) {
		// getData has already clamped the stored step, so this returns a value from 4 to 8.
		return getData(entity).func_74762_e(EYE_HEIGHT_STEP_KEY);
	}

	public static boolean isVillagePvpProtectionEnabled(Entity entity) {
		return getData(entity).func_74767_n(VILLAGE_PVP_PROTECTION_KEY);
	}

	/**
	 * Writes into the compound returned by getData without putting it back under the root key, so
	 * the change lands only if that compound is the one stored there; the other single-field
	 * setters below write the same way.
	 */
	public static void setVillagePvpProtectionEnabled(Entity entity, boolean enabled) {
		getData(entity).func_74757_a(VILLAGE_PVP_PROTECTION_KEY, enabled);
	}

	/**
	 * Out-of-range input is clamped rather than rejected, e.g. 10 stores 8.
	 */
	public static void setEyeHeightStep(Entity entity, int eyeHeightStep) {
		getData(entity).func_74768_a(EYE_HEIGHT_STEP_KEY, clampEyeHeightStep(eyeHeightStep));
	}

	/**
	 * Example: clamp(3) = max(4, min(8, 3)) = 4; clamp(9) = 8; clamp(5) = 5.
	 */
	public static int clampEyeHeightStep(int eyeHeightStep) {
		return Math.max(EYE_HEIGHT_MIN_STEP, Math.min(EYE_HEIGHT_MAX_STEP, eyeHeightStep));
	}

	/**
	 * Marks progression and chakra migration as done if either counter is still below 1. It then
	 * rebuilds the last-known snapshot from current values reported by ProgressionSystem,
	 * ShinobiBuildSystem and JutsuCombatService. Because the counters are raised first, a later
	 * migrateLegacyProgression or migrateLegacyChakra call only type-checks its input and copies
	 * nothing.
	 */
	public static void ensureInitialized(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("ShinobiProfile initialization requires an entity.");
		}
		CompoundNBT data = getData(entity);
		if (data.func_74762_e(PROGRESSION_MIGRATION_VERSION_KEY) < LEGACY_PROGRESSION_MIGRATION_VERSION) {
			data.func_74768_a(PROGRESSION_MIGRATION_VERSION_KEY, LEGACY_PROGRESSION_MIGRATION_VERSION);
		}
		if (data.func_74762_e(CHAKRA_MIGRATION_VERSION_KEY) < LEGACY_CHAKRA_MIGRATION_VERSION) {
			data.func_74768_a(CHAKRA_MIGRATION_VERSION_KEY, LEGACY_CHAKRA_MIGRATION_VERSION);
		}
		// The snapshot compound is overwritten field by field and put back explicitly; keys not
		// written here keep their earlier values.
		CompoundNBT lastKnown = data.func_74775_l(LAST_KNOWN_KEY);
		lastKnown.func_74780_a(LEVEL_KEY, ProgressionSystem.getLevelValue(entity, "shinobi profile last known level"));
		lastKnown.func_74780_a(EXPERIENCE_KEY, ProgressionSystem.getExperience(entity, "shinobi profile last known experience"));
		// Snapshot keys other than level, experience and current chakra are plain string literals
		// with no matching constant.
		lastKnown.func_74780_a("max_chakra", ShinobiBuildSystem.getMaxChakra(entity));
		lastKnown.func_74780_a(CURRENT_CHAKRA_KEY, JutsuCombatService.getRawChakra(entity, "shinobi profile last known chakra"));
		lastKnown.func_74780_a("stat_points", ShinobiBuildSystem.getBuildPoints(entity));
		lastKnown.func_74780_a("strength", ShinobiBuildSystem.getStat(entity, "strength"));
		lastKnown.func_74780_a("agility", ShinobiBuildSystem.getStat(entity, "agility"));
		lastKnown.func_74780_a("fortitude", ShinobiBuildSystem.getStat(entity, "fortitude"));
		lastKnown.func_74780_a("chakra", ShinobiBuildSystem.getStat(entity, "chakra"));
		lastKnown.func_74780_a("genjutsu", ShinobiBuildSystem.getStat(entity, "genjutsu"));
		lastKnown.func_74780_a("medical", ShinobiBuildSystem.getStat(entity, "medical"));
		data.func_218657_a(LAST_KNOWN_KEY, lastKnown);
	}

	/**
	 * Imports level and experience from legacy player-variable NBT once. Empty NBT just marks the
	 * import done. If the import is already done, present legacy values are still type-checked and
	 * then ignored. Otherwise both keys must exist and be numeric, and the pair must pass the
	 * level (1 to 100) and experience (0 or more) checks before anything is written. Example:
	 * level 12.0 and experience 340.0 are stored, the progression counter becomes 1, and the XP
	 * economy counter is set to 0.
	 */
	public static void migrateLegacyProgression(Entity entity, CompoundNBT playerVariablesNbt) {
		if (entity == null) {
			throw new IllegalArgumentException("Legacy progression migration requires an entity.");
		}
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy progression migration requires player variable NBT.");
		}
		CompoundNBT data = getData(entity);
		if (playerVariablesNbt.isEmpty()) {
			data.func_74768_a(PROGRESSION_MIGRATION_VERSION_KEY, LEGACY_PROGRESSION_MIGRATION_VERSION);
			return;
		}
		boolean hasLegacyLevel = playerVariablesNbt.func_74764_b(LEVEL_KEY);
		boolean hasLegacyExperience = playerVariablesNbt.func_74764_b(EXPERIENCE_KEY);
		if (data.func_74762_e(PROGRESSION_MIGRATION_VERSION_KEY) >= LEGACY_PROGRESSION_MIGRATION_VERSION) {
			if (hasLegacyLevel && !playerVariablesNbt.func_150297_b(LEVEL_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Legacy level value must be numeric.");
			}
			if (hasLegacyExperience && !playerVariablesNbt.func_150297_b(EXPERIENCE_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Legacy experience value must be numeric.");
			}
			return;
		}
		if (!hasLegacyLevel || !hasLegacyExperience) {
			throw new IllegalStateException(
					"Legacy player variables are missing level or experience for progression migration.");
		}
		if (!playerVariablesNbt.func_150297_b(LEVEL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy level value must be numeric.");
		}
		if (!playerVariablesNbt.func_150297_b(EXPERIENCE_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy experience value must be numeric.");
		}
		setProgression(
				data,
				playerVariablesNbt.func_74769_h(LEVEL_KEY),
				playerVariablesNbt.func_74769_h(EXPERIENCE_KEY),
				"legacy player variable progression migration");
		data.func_74768_a(PROGRESSION_MIGRATION_VERSION_KEY, LEGACY_PROGRESSION_MIGRATION_VERSION);
		// The XP economy counter is reset only on a real import, never on the empty or
		// already-migrated paths.
		data.func_74768_a(XP_ECONOMY_MIGRATION_VERSION_KEY, 0);
	}

	/**
	 * Follows the same once-only pattern as migrateLegacyProgression, for current chakra. Empty
	 * NBT marks the import done, and a done profile only type-checks a present value. Otherwise
	 * the value must be present, numeric, finite and non-negative; it is stored before the counter
	 * is set to 1.
	 */
	public static void migrateLegacyChakra(Entity entity, CompoundNBT playerVariablesNbt) {
		if (entity == null) {
			throw new IllegalArgumentException("Legacy chakra migration requires an entity.");
		}
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy chakra migration requires player variable NBT.");
		}
		CompoundNBT data = getData(entity);
		if (playerVariablesNbt.isEmpty()) {
			data.func_74768_a(CHAKRA_MIGRATION_VERSION_KEY, LEGACY_CHAKRA_MIGRATION_VERSION);
			return;
		}
		boolean hasLegacyChakra = playerVariablesNbt.func_74764_b(CURRENT_CHAKRA_KEY);
		if (data.func_74762_e(CHAKRA_MIGRATION_VERSION_KEY) >= LEGACY_CHAKRA_MIGRATION_VERSION) {
			if (hasLegacyChakra && !playerVariablesNbt.func_150297_b(CURRENT_CHAKRA_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Legacy current_chakra value must be numeric.");
			}
			return;
		}
		if (!hasLegacyChakra) {
			throw new IllegalStateException("Legacy player variables are missing current_chakra for chakra migration.");
		}
		if (!playerVariablesNbt.func_150297_b(CURRENT_CHAKRA_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy current_chakra value must be numeric.");
		}
		setCurrentChakra(
				data,
				playerVariablesNbt.func_74769_h(CURRENT_CHAKRA_KEY),
				"legacy player variable chakra migration");
		data.func_74768_a(CHAKRA_MIGRATION_VERSION_KEY, LEGACY_CHAKRA_MIGRATION_VERSION);
	}

	/**
	 * Returns the stored level, which the range checks keep between 1 and 100 inclusive; the
	 * source label only appears in exception text.
	 */
	public static double getLevelValue(Entity entity, String source) {
		CompoundNBT data = getData(entity);
		double level = data.func_74769_h(LEVEL_KEY);
		validateLevel(level, source);
		return level;
	}

	public static double getExperience(Entity entity, String source) {
		CompoundNBT data = getData(entity);
		double experience = data.func_74769_h(EXPERIENCE_KEY);
		validateExperience(experience, source);
		return experience;
	}

	/**
	 * Validates both values before writing either, then marks progression migration as done, so a
	 * later legacy import for this entity only type-checks and cannot replace these values.
	 */
	public static void setProgression(Entity entity, double level, double experience, String source) {
		CompoundNBT data = getData(entity);
		setProgression(data, level, experience, source);
		data.func_74768_a(PROGRESSION_MIGRATION_VERSION_KEY, LEGACY_PROGRESSION_MIGRATION_VERSION);
	}

	/**
	 * Package-private, so only code in this package reads or moves the XP economy counter; the
	 * setter refuses negatives and stores any other value as given.
	 */
	static int getXpEconomyMigrationVersion(Entity entity) {
		return getData(entity).func_74762_e(XP_ECONOMY_MIGRATION_VERSION_KEY);
	}

	static void setXpEconomyMigrationVersion(Entity entity, int version) {
		if (version < 0) {
			throw new IllegalArgumentException("XP economy migration version cannot be negative: " + version);
		}
		getData(entity).func_74768_a(XP_ECONOMY_MIGRATION_VERSION_KEY, version);
	}

	/**
	 * Returns current chakra, which the checks keep finite and non-negative; no upper bound is
	 * applied here.
	 */
	public static double getCurrentChakra(Entity entity, String source) {
		CompoundNBT data = getData(entity);
		double currentChakra = data.func_74769_h(CURRENT_CHAKRA_KEY);
		validateChakra(currentChakra, source);
		return currentChakra;
	}

	/**
	 * Validates and stores the value, then marks chakra migration as done, so a later legacy
	 * chakra import only type-checks its input.
	 */
	public static void setCurrentChakra(Entity entity, double currentChakra, String source) {
		CompoundNBT data = getData(entity);
		setCurrentChakra(data, currentChakra, source);
		data.func_74768_a(CHAKRA_MIGRATION_VERSION_KEY, LEGACY_CHAKRA_MIGRATION_VERSION);
	}

	/**
	 * The general migration counter defaults to 0 and, unlike the legacy counters, has no upper
	 * limit; setMigrationVersion refuses only negatives.
	 */
	public static int getMigrationVersion(Entity entity) {
		return getData(entity).func_74762_e(MIGRATION_VERSION_KEY);
	}

	public static void setMigrationVersion(Entity entity, int version) {
		if (version < 0) {
			throw new IllegalArgumentException("Migration version cannot be negative: " + version);
		}
		getData(entity).func_74768_a(MIGRATION_VERSION_KEY, version);
	}

	/**
	 * True once the counter reaches 1; getData rejects stored values above 1, so only 1 yields
	 * true.
	 */
	public static boolean hasMigratedLegacyPlayerVariables(Entity entity) {
		return getData(entity).func_74762_e(LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY) >=
				LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION;
	}

	/**
	 * Sets the counter to 1 unconditionally, so repeated calls leave the same result.
	 */
	public static void markLegacyPlayerVariablesMigrated(Entity entity) {
		getData(entity).func_74768_a(LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION_KEY,
				LEGACY_PLAYER_VARIABLES_MIGRATION_VERSION);
	}

	public static boolean hasMigratedLegacyUnlockProgress(Entity entity) {
		return getData(entity).func_74762_e(LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY) >=
				LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION;
	}

	public static void markLegacyUnlockProgressMigrated(Entity entity) {
		getData(entity).func_74768_a(LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION_KEY,
				LEGACY_UNLOCK_PROGRESS_MIGRATION_VERSION);
	}

	/**
	 * Checks the legacy prestige0 value before touching the profile. An absent value changes
	 * nothing, and a non-numeric, infinite, NaN or negative value throws. A positive value is
	 * staged under the bonus key, replacing any earlier stage, and 0 clears any staged bonus.
	 * Example: prestige0 = 2.0 stages 2.0, while prestige0 = 0 removes a previously staged value.
	 */
	public static void stageLegacyPrestigeMigration(Entity entity, CompoundNBT playerVariablesNbt) {
		if (entity == null) {
			throw new IllegalArgumentException("Legacy prestige migration requires an entity.");
		}
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy prestige migration requires player variable NBT.");
		}
		if (!playerVariablesNbt.func_74764_b("prestige0")) {
			return;
		}
		if (!playerVariablesNbt.func_150297_b("prestige0", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy prestige0 value must be numeric.");
		}
		double legacyPrestige = playerVariablesNbt.func_74769_h("prestige0");
		if (!Double.isFinite(legacyPrestige) || legacyPrestige < 0.0) {
			throw new IllegalStateException(
					"Legacy prestige0 value must be finite and non-negative: " + legacyPrestige);
		}
		CompoundNBT data = getData(entity);
		if (legacyPrestige > 0.0) {
			data.func_74780_a(STAGED_PRESTIGE_BONUS_KEY, legacyPrestige);
		} else {
			data.func_82580_o(STAGED_PRESTIGE_BONUS_KEY);
		}
	}

	/**
	 * Returns and removes the staged bonus, or 0.0 when none is staged, so a second call returns
	 * 0.0. The key is removed before the range check, so a staged NaN or negative value is gone
	 * once the exception is thrown.
	 */
	public static double consumeLegacyPrestigeMigration(Entity entity) {
		CompoundNBT data = getData(entity);
		if (!data.func_74764_b(STAGED_PRESTIGE_BONUS_KEY)) {
			return 0.0;
		}
		if (!data.func_150297_b(STAGED_PRESTIGE_BONUS_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Staged legacy prestige migration value must be numeric.");
		}
		double legacyPrestige = data.func_74769_h(STAGED_PRESTIGE_BONUS_KEY);
		data.func_82580_o(STAGED_PRESTIGE_BONUS_KEY);
		if (!Double.isFinite(legacyPrestige) || legacyPrestige < 0.0) {
			throw new IllegalStateException(
					"Staged legacy prestige migration value must be finite and non-negative: " + legacyPrestige);
		}
		return legacyPrestige;
	}

	public static void clearLegacyPrestigeMigration(Entity entity) {
		// Drops any staged bonus without reading or checking it.
		getData(entity).func_82580_o(STAGED_PRESTIGE_BONUS_KEY);
	}

	public static String getChakraColorBaseId(Entity entity) {
		// Returns an empty string when no base color is stored; a non-string tag under the key
		// throws.
		return getOptionalString(entity, CHAKRA_COLOR_BASE_KEY, "base chakra color");
	}

	public static void setChakraColorBaseId(Entity entity, String colorId) {
		// Null or blank ids are refused; any other id is stored exactly as given, leading or
		// trailing spaces included.
		if (colorId == null || colorId.trim().isEmpty()) {
			throw new IllegalArgumentException("Base chakra color id cannot be empty.");
		}
		getData(entity).func_74778_a(CHAKRA_COLOR_BASE_KEY, colorId);
	}

	public static String getChakraColorOverrideId(Entity entity) {
		return getOptionalString(entity, CHAKRA_COLOR_OVERRIDE_KEY, "override chakra color");
	}

	public static String getChakraColorOverrideSource(Entity entity) {
		return getOptionalString(entity, CHAKRA_COLOR_OVERRIDE_SOURCE_KEY, "override chakra color source");
	}

	/**
	 * A null or blank color id clears both the override and its source instead of storing
	 * anything. A null source is stored as an empty string, so getChakraColorOverrideSource
	 * returns "" both when no source was given and when no override exists.
	 */
	public static void setChakraColorOverride(Entity entity, String colorId, String source) {
		if (colorId == null || colorId.trim().isEmpty()) {
			clearChakraColorOverride(entity);
			return;
		}
		CompoundNBT data = getData(entity);
		data.func_74778_a(CHAKRA_COLOR_OVERRIDE_KEY, colorId);
		data.func_74778_a(CHAKRA_COLOR_OVERRIDE_SOURCE_KEY, source == null ? "" : source);
	}

	public static void clearChakraColorOverride(Entity entity) {
		CompoundNBT data = getData(entity);
		data.func_82580_o(CHAKRA_COLOR_OVERRIDE_KEY);
		data.func_82580_o(CHAKRA_COLOR_OVERRIDE_SOURCE_KEY);
	}

	/**
	 * Applies the same checks and storage as setSubstitutionCooldown, plus an explicit entity null
	 * check.
	 */
	public static void migrateLegacySubstitutionCooldown(Entity entity, double ticks) {
		if (entity == null) {
			throw new IllegalArgumentException("Substitution cooldown migration requires an entity.");
		}
		setSubstitutionCooldown(entity, ticks);
	}

	/**
	 * An absent key reads as 0.0, matching setSubstitutionCooldown, which removes the key instead
	 * of storing zero.
	 */
	public static double getSubstitutionCooldown(Entity entity) {
		CompoundNBT data = getData(entity);
		if (!data.func_74764_b(SUBSTITUTION_COOLDOWN_KEY)) {
			return 0.0;
		}
		if (!data.func_150297_b(SUBSTITUTION_COOLDOWN_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Substitution cooldown must be numeric.");
		}
		double ticks = data.func_74769_h(SUBSTITUTION_COOLDOWN_KEY);
		if (!Double.isFinite(ticks) || ticks < 0.0) {
			throw new IllegalStateException("Substitution cooldown must be finite and non-negative: " + ticks);
		}
		return ticks;
	}

	/**
	 * Rejects NaN, infinities and negatives with IllegalArgumentException before reading the
	 * profile. Zero removes the key and any positive value is stored as a double; e.g. 40.0 is
	 * stored, while 0.0 clears.
	 */
	public static void setSubstitutionCooldown(Entity entity, double ticks) {
		if (!Double.isFinite(ticks) || ticks < 0.0) {
			throw new IllegalArgumentException("Substitution cooldown must be finite and non-negative: " + ticks);
		}
		CompoundNBT data = getData(entity);
		if (ticks <= 0.0) {
			data.func_82580_o(SUBSTITUTION_COOLDOWN_KEY);
		} else {
			data.func_74780_a(SUBSTITUTION_COOLDOWN_KEY, ticks);
		}
	}

	public static void clearSubstitutionCooldown(Entity entity) {
		setSubstitutionCooldown(entity, 0.0);
	}

	/**
	 * Returns the flag compound for reading; the writers below put it back under the movement
	 * flags key after changing it.
	 */
	public static CompoundNBT getMovementFlags(Entity entity) {
		return getData(entity).func_74775_l(MOVEMENT_FLAGS_KEY);
	}

	/**
	 * The flag id must pass validateId; the flag is written as a byte tag and the compound is put
	 * back explicitly.
	 */
	public static void setMovementFlag(Entity entity, String flagId, boolean active) {
		validateId(flagId, "movement flag");
		CompoundNBT flags = getMovementFlags(entity);
		flags.func_74757_a(flagId, active);
		getData(entity).func_218657_a(MOVEMENT_FLAGS_KEY, flags);
	}

	/**
	 * Returns false without writing when the flag is absent, and true after removing it.
	 */
	public static boolean clearMovementFlag(Entity entity, String flagId) {
		validateId(flagId, "movement flag");
		CompoundNBT flags = getMovementFlags(entity);
		if (!flags.func_74764_b(flagId)) {
			return false;
		}
		flags.func_82580_o(flagId);
		getData(entity).func_218657_a(MOVEMENT_FLAGS_KEY, flags);
		return true;
	}

	/**
	 * Writes defaultActive only when the flag is absent and returns the stored value either way; a
	 * present non-boolean tag throws. Example: an absent flag with default true is stored and
	 * returned as true, while a stored false returns false whatever the default.
	 */
	public static boolean ensureMovementFlag(Entity entity, String flagId, boolean defaultActive) {
		validateId(flagId, "movement flag");
		CompoundNBT flags = getMovementFlags(entity);
		if (!flags.func_74764_b(flagId)) {
			flags.func_74757_a(flagId, defaultActive);
			getData(entity).func_218657_a(MOVEMENT_FLAGS_KEY, flags);
		} else if (!flags.func_150297_b(flagId, TAG_BYTE)) {
			throw new IllegalStateException("Movement flag '" + flagId + "' must be a boolean.");
		}
		return flags.func_74767_n(flagId);
	}

	/**
	 * An absent flag reads as false; unlike ensureMovementFlag, a present tag gets no type check
	 * here.
	 */
	public static boolean isMovementFlagActive(Entity entity, String flagId) {
		validateId(flagId, "movement flag");
		return getMovementFlags(entity).func_74767_n(flagId);
	}

	/**
	 * If the original has a profile, it is put under the clone's root key, replacing whatever the
	 * clone held there; a root key holding a non-compound tag throws. ensureInitialized then
	 * normalizes the clone's profile and refreshes its snapshot from the clone's values. It runs
	 * even when the original had no profile.
	 */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		if (original == null || clone == null) {
			throw new IllegalArgumentException("ShinobiProfile clone copy requires source and target entities.");
		}
		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			clone.getPersistentData().func_218657_a(
					ROOT_KEY,
					requireCompound(originalRoot, ROOT_KEY, "cloned Shinobi profile root").func_74737_b());
		}
		ensureInitialized(clone);
	}

	/**
	 * Rejects null, blank and any id containing a space character; e.g. "a b" fails while "a_b"
	 * passes. Only the space character is tested, so other whitespace inside an id is accepted.
	 */
	static void validateId(String id, String label) {
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException("Missing " + label + " id.");
		}
		if (id.indexOf(' ') >= 0) {
			throw new IllegalArgumentException("Invalid " + label + " id with spaces: " + id);
		}
	}

	/**
	 * Writes level, then experience, only after both pass, so a failing pair leaves the stored
	 * values untouched.
	 */
	private static void setProgression(
			CompoundNBT data, double level, double experience, String source) {
		validateProgressionValues(level, experience, source);
		data.func_74780_a(LEVEL_KEY, level);
		data.func_74780_a(EXPERIENCE_KEY, experience);
	}

	/**
	 * Throws when the tag under the key is missing or is not a compound; otherwise returns the
	 * compound read from that key.
	 */
	private static CompoundNBT requireCompound(CompoundNBT root, String key, String label) {
		if (!root.func_150297_b(key, TAG_COMPOUND)) {
			throw new IllegalStateException(label + " must be a compound tag.");
		}
		return root.func_74775_l(key);
	}

	/**
	 * Accepts only numeric tags holding a finite, non-negative whole number and returns it as an
	 * int. Example: 3.0 returns 3; 2.5, -1 and NaN throw.
	 */
	private static int getRequiredVersion(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || value < 0.0 || Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		}
		return data.func_74762_e(key);
	}

	private static void validateProgressionValues(double level, double experience, String source) {
		validateLevel(level, source);
		validateExperience(experience, source);
	}

	/**
	 * Level must lie between 1 and 100 inclusive: 1.0 and 100.0 pass, while 0.5 and 100.5 throw.
	 */
	private static void validateLevel(double level, String source) {
		if (!Double.isFinite(level) || level < 1.0 || level > 100.0) {
			throw new IllegalStateException(source + " has invalid level: " + level);
		}
	}

	/**
	 * Experience must be finite and at least 0; no upper bound applies, so 1e9 passes.
	 */
	private static void validateExperience(double experience, String source) {
		if (!Double.isFinite(experience) || experience < 0.0) {
			throw new IllegalStateException(source + " has invalid experience: " + experience);
		}
	}

	/**
	 * Validates before writing and leaves the chakra migration counter alone; only the public
	 * overload marks the counter.
	 */
	private static void setCurrentChakra(CompoundNBT data, double currentChakra, String source) {
		validateChakra(currentChakra, source);
		data.func_74780_a(CURRENT_CHAKRA_KEY, currentChakra);
	}

	private static void validateChakra(double currentChakra, String source) {
		if (!Double.isFinite(currentChakra) || currentChakra < 0.0) {
			throw new IllegalStateException(source + " has invalid " + CURRENT_CHAKRA_KEY + ": " + currentChakra);
		}
	}

	/**
	 * Shared by the color getters: an absent key returns "" rather than null, and a non-string tag
	 * throws.
	 */
	private static String getOptionalString(Entity entity, String key, String label) {
		CompoundNBT data = getData(entity);
		if (!data.func_74764_b(key)) {
			return "";
		}
		if (!data.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException("Profile " + label + " must be a string.");
		}
		return data.func_74779_i(key);
	}
}
