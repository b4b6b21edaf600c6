/*
 * Keeps each entity's shinobi stat build in a compound inside its persistent data and turns that
 * build into chakra, health, speed, damage, defense, healing, status and cooldown numbers. Reads
 * and edits normally start with getData, which upgrades and validates the stored compound once per
 * root object, fills in defaults and caches the result. Mutators then edit that compound, call
 * recalculateBuildPoints to refresh the available balance, and usually follow with
 * syncGeneratedStatPointMirror and applyDerivedStats so chakra and attribute modifiers match the
 * new build. The budget rule is that earned points, plus permanent lore and prestige grants, plus
 * the capped sacrifice refund must cover all positive allocations; it is checked on the live
 * compound or on a copy before a change is kept. Stat effects come from BandedCurve instances that
 * break at 20 and 40, and three combat hotbars of eight slots hold jutsu requirement ids that are
 * checked against JutsuRequirementRegistry.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.items.StoryOutfitBonuses;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TenseiganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponCombatEvents;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

/**
 * The class keeps no instance state: everything lives in entity persistent data plus the
 * VALIDATED_ROOTS cache, and the private constructor prevents instances.
 */
public final class ShinobiBuildSystem {
	public static final String STAT_STRENGTH = "strength";
	public static final String STAT_AGILITY = "agility";
	public static final String STAT_FORTITUDE = "fortitude";
	public static final String STAT_CHAKRA = "chakra";
	public static final String STAT_GENJUTSU = "genjutsu";
	public static final String STAT_MEDICAL = "medical";

	/**
	 * Bounds on one stored stat value. Values down to -20 are sacrifices that earn refund points,
	 * and setters either clamp to this range or reject values outside it.
	 */
	public static final int STAT_MIN = -20;
	public static final int STAT_MAX = 60;
	/**
	 * STAT_CAP equals STAT_MAX. It is the ceiling getEffectiveStat clamps to before outfit and
	 * Asura Path bonuses are added, and the value setAllStatsToCap writes.
	 */
	public static final int STAT_CAP = STAT_MAX;
	/**
	 * Limits the summed negative points across all stats. A layout whose raw negatives exceed 40
	 * fails the budget outright, and the refund stops growing past 40 raw points.
	 */
	public static final int SACRIFICE_CREDIT_CAP = 40;
	/**
	 * Each sacrificed point refunds half a point, floored after summing: 15 negative points give
	 * floor(7.5) = 7 refund points.
	 */
	public static final double SACRIFICE_REFUND_PER_POINT = 0.5D;

	/**
	 * Each combat hotbar has eight slots: slots 1-6 take ordinary jutsu, slot 7 a mode and slot 8
	 * a dojutsu, as isCombatSlotCompatible enforces. Three hotbars are stored.
	 */
	public static final int COMBAT_SLOT_COUNT = 8;
	public static final int COMBAT_HOTBAR_COUNT = 3;
	public static final int NORMAL_SLOT_COUNT = 6;
	/**
	 * Breakpoints shared by every BandedCurve: the first rate covers 0-20, the second 20-40 and
	 * the third everything above 40.
	 */
	public static final double BAND_ONE_END = 20.0D;
	public static final double BAND_TWO_END = 40.0D;
	/**
	 * Outgoing damage bonus per stat point. At 50 the contribution is 20*0.015 + 20*0.0075 +
	 * 10*0.0025 = 0.475, so damage is multiplied by 1.475; at -10 it is -0.15, a 0.85 multiplier.
	 */
	public static final BandedCurve LANE_DAMAGE_CURVE = new BandedCurve(0.015D, 0.0075D, 0.0025D, 0.015D);
	public static final BandedCurve MEDICAL_HEALING_CURVE = new BandedCurve(0.015D, 0.010D, 0.005D, 0.015D);
	/**
	 * Maximum health added by Fortitude. At 30 it gives 20*5 + 10*3 = 130 health, and each
	 * negative point removes 2.
	 */
	public static final BandedCurve FORTITUDE_HEALTH_CURVE = new BandedCurve(5.0D, 3.0D, 0.5D, 2.0D);
	public static final double HEALTH_PER_LEVEL = 3.0D;
	/**
	 * Fractions subtracted from 1 to get damage-taken multipliers for physical hits (Fortitude)
	 * and ninjutsu hits (Chakra). Negative stats push the multiplier above 1.
	 */
	public static final BandedCurve FORTITUDE_PHYSICAL_TAKEN_CURVE = new BandedCurve(0.006D, 0.004D, 0.001D, 0.005D);
	public static final BandedCurve CHAKRA_NINJUTSU_TAKEN_CURVE = new BandedCurve(0.003D, 0.0025D, 0.0015D, 0.003D);
	/**
	 * Genjutsu lowers Dojutsu damage taken by 0.003 per point, floored at a 0.82 multiplier, which
	 * is reached at exactly 60 Genjutsu.
	 */
	public static final double DOJUTSU_TAKEN_PER_POINT = 0.003D;
	public static final double DOJUTSU_TAKEN_MIN_MULTIPLIER = 0.82D;
	/**
	 * Medical shortens incoming status durations. The cooldown curve below shortens jutsu
	 * cooldowns: 40 in the scaling stat gives 1 - (0.12 + 0.08) = 0.8 of the neutral cooldown.
	 */
	public static final BandedCurve MEDICAL_STATUS_DURATION_CURVE = new BandedCurve(0.010D, 0.005D, 0.0025D, 0.010D);
	public static final BandedCurve LANE_COOLDOWN_CURVE = new BandedCurve(0.006D, 0.004D, 0.002D, 0.006D);
	/**
	 * Agility adds this much raw movement speed per point as an ADDITION modifier. 20 Agility
	 * gives 0.013, which is 13 percent of the 0.1 held in VANILLA_PLAYER_MOVEMENT_SPEED.
	 */
	public static final BandedCurve AGILITY_SPEED_CURVE = new BandedCurve(0.00065D, 0.0005D, 0.00025D, 0.00065D);
	/**
	 * Chakra-stat amounts are added to the 500 base before the reserve multiplier, so 20 Chakra
	 * yields (500 + 800) * 2.25 = 2925 max chakra.
	 */
	public static final BandedCurve MAX_CHAKRA_CURVE = new BandedCurve(40.0D, 30.0D, 15.0D, 30.0D);
	/**
	 * Chakra cost reduction. 60 Chakra gives 0.06 + 0.04 + 0.02 = 0.12, so jutsu cost 0.88 of
	 * their base before the outfit reduction is applied.
	 */
	public static final BandedCurve CHAKRA_COST_CURVE = new BandedCurve(0.003D, 0.0020D, 0.001D, 0.003D);
	public static final double MEDICAL_HEALING_PER_POINT = 0.015D;

	/**
	 * Slot numbers reserved for the mode and dojutsu entries on each combat hotbar.
	 */
	public static final int MODE_SLOT = 7;
	public static final int DOJUTSU_SLOT = 8;
	/**
	 * Movement flag name kept in ShinobiProfile; applyDerivedStats clears it on each run.
	 */
	private static final String RETIRED_BODY_FLICKER_MOVEMENT_FLAG = "body_flicker";
	/**
	 * Current layout version written into the build compound. getData refuses saves that claim a
	 * higher version and upgrades lower ones.
	 */
	private static final int BUILD_SCHEMA_VERSION = 8;
	/**
	 * Saves older than this version have their lore rank overwritten with none during the upgrade.
	 */
	private static final int LORE_RANK_SCHEMA_VERSION = 7;
	private static final String ACTIVE_COMBAT_HOTBAR_KEY = "active_combat_hotbar";
	/**
	 * Standard NBT type ids used for type checks: 1 is byte (booleans), 8 is string, 10 is
	 * compound, and 99 matches any numeric tag.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Key of the build compound inside the entity's persistent data. Every field this class writes
	 * directly lives under it, except the client max chakra mirror.
	 */
	private static final String ROOT_KEY = "iceeramen_shinobi_build";
	public static final String LORE_RANK_KEY = "lore_rank";
	public static final String PRESTIGE_BUILD_POINT_BONUS_KEY = "prestige_build_point_bonus";
	/**
	 * Running total of earned points already granted by level progression.
	 * syncEarnedPointsFromLevel adds only the difference, so a level is never granted twice.
	 */
	static final String LEVEL_GRANTED_BUILD_POINTS_KEY = "build_points_level_granted";
	/**
	 * Stored directly in persistent data, outside the build compound, so getData validation does
	 * not cover it.
	 */
	private static final String CLIENT_MAX_CHAKRA_MIRROR_KEY = "iceeramen_max_chakra_client_mirror";
	private static final String STAT_RESET_TOKENS_KEY = "stat_reset_tokens";
	private static final String FREE_STAT_RESET_GRANTED_KEY = "free_stat_reset_granted";
	static final String STAT_REWORK_RESET_GRANTED_KEY = "stat_rework_reset_granted";
	static final String STAT_REWORK_NOTICE_PENDING_KEY = "stat_rework_notice_pending";
	/**
	 * Holds one compound per source, each mapping receipt id to the amount granted.
	 * addBuildPointsOnce uses it to make rewards idempotent.
	 */
	private static final String BUILD_POINT_REWARD_RECEIPTS_KEY = "build_point_reward_receipts";
	/**
	 * Canonical stat order. Every loop over stats, the budget sums and draft validation use this
	 * array, and isBuildStat accepts only these six names.
	 */
	private static final String[] STAT_KEYS = new String[] {
			STAT_STRENGTH, STAT_AGILITY, STAT_FORTITUDE,
			STAT_CHAKRA, STAT_GENJUTSU, STAT_MEDICAL
	};
	/**
	 * Release keys isBasicRelease accepts; they are matched exactly, with no normalization.
	 */
	private static final String[] BASIC_RELEASES = new String[] { "fire", "water", "wind", "earth", "lightning" };

	/**
	 * Fixed modifier ids let applyAttribute find and replace its own modifier on each refresh
	 * instead of stacking new ones. Ids named removed or legacy are given a zero amount or removed
	 * outright, which clears any modifier they hold.
	 */
	private static final UUID STARTER_HEALTH_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f100");
	private static final UUID HEALTH_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f101");
	private static final UUID BASE_PLAYER_SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f109");
	private static final UUID SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f102");
	private static final UUID LEGACY_STRENGTH_ATTACK_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f103");
	private static final UUID LEGACY_FORTITUDE_ARMOR_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f104");
	private static final UUID REMOVED_MEDICAL_HEALTH_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f105");
	private static final UUID REMOVED_SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f106");
	private static final UUID REMOVED_BODY_FLICKER_SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f107");
	private static final UUID DOJUTSU_SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f108");
	private static final UUID STORY_OUTFIT_ARMOR_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f10a");
	private static final UUID STORY_OUTFIT_TOUGHNESS_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f10b");
	private static final UUID STORY_OUTFIT_HEALTH_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f10c");
	private static final UUID STORY_OUTFIT_SPEED_MODIFIER_ID = UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f10d");

	/**
	 * The player health floor used in calculateFortitudeDerivedPlayerMaxHealth. The +30 starter
	 * modifier equals this value minus VANILLA_PLAYER_HEALTH (50 - 20).
	 */
	private static final double STARTER_PLAYER_HEALTH = 50.0D;
	private static final double VANILLA_PLAYER_HEALTH = 20.0D;
	/**
	 * Players get BASE_PLAYER_MOVEMENT_SPEED minus VANILLA_PLAYER_MOVEMENT_SPEED, which is 0.075,
	 * as a flat speed modifier.
	 */
	public static final double BASE_PLAYER_MOVEMENT_SPEED = 0.175D;
	private static final double VANILLA_PLAYER_MOVEMENT_SPEED = 0.1D;
	/**
	 * Max chakra before the reserve multiplier is the base plus the Chakra curve, floored at 100.
	 * For example, -20 Chakra gives 500 - 600 = -100, which is raised to 100 and becomes 225 after
	 * multiplying.
	 */
	private static final double BASE_MAX_CHAKRA = 500.0D;
	private static final double MIN_MAX_CHAKRA = 100.0D;
	// Multiplier applied to the stat-derived chakra curve to get the final max chakra.
	public static final double MAX_CHAKRA_RESERVE_MULTIPLIER = 2.25D;
	/**
	 * Maps each entity to the exact compound object getData last validated. Weak keys let entities
	 * that are no longer referenced elsewhere be collected, and all access synchronizes on the map
	 * itself.
	 */
	private static final Map<Entity, CompoundNBT> VALIDATED_ROOTS = new WeakHashMap<>();

	/** Lore promotions that grant permanent Stat Points. */
	public enum LoreRank {
		NONE("none", 0),
		CHUNIN("chunin", 10),
		JONIN("jonin", 30);

		private final String serializedName;
		private final int buildPointBonus;

		LoreRank(String serializedName, int buildPointBonus) {
			this.serializedName = serializedName;
			this.buildPointBonus = buildPointBonus;
		}

		public String getSerializedName() {
			return serializedName;
		}

		public int getBuildPointBonus() {
			return buildPointBonus;
		}

		/**
		 * Exact, case-sensitive lookup. An unknown or empty stored name throws instead of falling
		 * back to NONE, so a bad save fails at once.
		 */
		public static LoreRank fromSerializedName(String serializedName) {
			for (LoreRank rank : values()) {
				if (rank.serializedName.equals(serializedName)) {
					return rank;
				}
			}
			throw new IllegalStateException("Saved lore rank is unsupported: '" + serializedName + "'.");
		}
	}

	private ShinobiBuildSystem() {
	}

	/**
	 * Returns the live build compound, creating, upgrading and validating it on first access per
	 * root object. Type errors and invalid values throw IllegalStateException instead of being
	 * repaired, while missing fields get defaults. It finishes by recalculating available points
	 * and caching the compound, so later calls with the same object skip every check.
	 */
	public static CompoundNBT getData(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Shinobi build data requires an entity.");
		}

		CompoundNBT root = entity.getPersistentData();
		// A root of the wrong tag type is rejected. An absent root starts as a new empty compound,
		// which is written back below.
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Shinobi build root must be a compound tag.");
		}
		CompoundNBT data = root.func_74764_b(ROOT_KEY) ? root.func_74775_l(ROOT_KEY) : new CompoundNBT();
		// A cache hit needs the stored compound to be the very object validated before. Replacing
		// the root, or calling invalidateValidatedData, forces a full pass.
		synchronized (VALIDATED_ROOTS) {
			if (VALIDATED_ROOTS.get(entity) == data) {
				return data;
			}
		}
		// A missing version counts as 0, so a brand-new compound takes every upgrade step,
		// including the lore rank default.
		int storedVersion = data.func_74764_b("version")
				? getRequiredNonNegativeWholeNumber(data, "version", "build schema version")
				: 0;
		if (storedVersion > BUILD_SCHEMA_VERSION) {
			throw new IllegalStateException("Saved build schema version " + storedVersion
					+ " is newer than supported version " + BUILD_SCHEMA_VERSION + ".");
		}

		// Migrate and populate the persistent build data, validating every stored field.
		boolean changed = false;
		// Read before any writes. Only builds that already existed receive the rework token and
		// the over-budget reset below.
		boolean existingBuild = root.func_74764_b(ROOT_KEY);
		if (!existingBuild) {
			changed = true;
		}

		// Any upgrade writes the new version first. The lore rank reset applies only to saves
		// below version 7.
		if (storedVersion < BUILD_SCHEMA_VERSION) {
			data.func_74768_a("version", BUILD_SCHEMA_VERSION);
			if (storedVersion < LORE_RANK_SCHEMA_VERSION) {
				data.func_74778_a(LORE_RANK_KEY, LoreRank.NONE.getSerializedName());
			}
			changed = true;
		}
		if (!data.func_74764_b(LORE_RANK_KEY)) {
			data.func_74778_a(LORE_RANK_KEY, LoreRank.NONE.getSerializedName());
			changed = true;
		} else {
			if (!data.func_150297_b(LORE_RANK_KEY, TAG_STRING)) {
				throw new IllegalStateException("Saved lore rank must be a string.");
			}
			// Called only for its exception: the stored rank must name a LoreRank.
			LoreRank.fromSerializedName(data.func_74779_i(LORE_RANK_KEY));
		}
		if (!data.func_74764_b("earned_build_points")) {
			// Seed the earned total from the previously stored available balance.
			double previousAvailableBuildPoints = data.func_74764_b("build_points")
					? getRequiredNonNegativeNumber(data, "build_points", "saved available build points")
					: 0.0D;
			// A missing earned total is seeded from the old available balance with a floor of 1,
			// so even an empty save starts with one point.
			data.func_74780_a("earned_build_points", Math.max(previousAvailableBuildPoints, 1.0D));
			changed = true;
		} else {
			getRequiredNonNegativeNumber(data, "earned_build_points", "saved earned build points");
		}
		if (!data.func_74764_b("build_points")) {
			data.func_74780_a("build_points", data.func_74769_h("earned_build_points"));
			changed = true;
		} else {
			getRequiredNonNegativeNumber(data, "build_points", "saved available build points");
		}
		if (!data.func_74764_b(LEVEL_GRANTED_BUILD_POINTS_KEY)) {
			// Without a per-reward history, count existing earned points up to the current
			// level's grant as already level-granted so they are not granted twice.
			double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
			// For example, 50 earned points at level 30 (36 level points) records 36 as
			// level-granted, leaving 14 counted as non-level points.
			data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY,
					Math.min(data.func_74769_h("earned_build_points"), expectedLevelPoints));
			changed = true;
		} else {
			getRequiredNonNegativeNumber(data, LEVEL_GRANTED_BUILD_POINTS_KEY, "saved level-granted build points");
		}
		if (!data.func_74764_b(STAT_RESET_TOKENS_KEY)) {
			data.func_74768_a(STAT_RESET_TOKENS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeNumber(data, STAT_RESET_TOKENS_KEY, "saved stat reset token count");
		}
		if (!data.func_74764_b(FREE_STAT_RESET_GRANTED_KEY)) {
			// The free reset token is granted once, guarded by FREE_STAT_RESET_GRANTED_KEY, on top
			// of any tokens already saved.
			data.func_74768_a(STAT_RESET_TOKENS_KEY, data.func_74762_e(STAT_RESET_TOKENS_KEY) + 1);
			data.func_74757_a(FREE_STAT_RESET_GRANTED_KEY, true);
			changed = true;
		} else if (!data.func_150297_b(FREE_STAT_RESET_GRANTED_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Saved free stat reset grant flag must be boolean.");
		}
		if (!data.func_74764_b(STAT_REWORK_RESET_GRANTED_KEY)) {
			// Older existing builds get one extra reset token. A layout that no longer fits the
			// budget is reset to zero and flagged for a notice; a valid one is left unchanged.
			if (existingBuild && storedVersion < BUILD_SCHEMA_VERSION) {
				int tokens = data.func_74762_e(STAT_RESET_TOKENS_KEY);
				// The increment is skipped at Integer.MAX_VALUE so the count cannot wrap negative.
				data.func_74768_a(STAT_RESET_TOKENS_KEY, tokens == Integer.MAX_VALUE ? tokens : tokens + 1);
			}
			data.func_74757_a(STAT_REWORK_RESET_GRANTED_KEY, true);
			// The budget is checked on the compound being upgraded, before recalculateBuildPoints
			// runs, so it compares the stored stats against the current earned total and permanent
			// bonuses.
			if (existingBuild && !isBudgetValidNoInit(data)) {
				for (String stat : STAT_KEYS) {
					data.func_74780_a(statKey(stat), 0.0D);
					data.func_74780_a(archetypeModifierKey(stat), 0.0D);
				}
				data.func_74778_a("archetype_key", "");
				data.func_74757_a(STAT_REWORK_NOTICE_PENDING_KEY, true);
			}
			changed = true;
		} else if (!data.func_150297_b(STAT_REWORK_RESET_GRANTED_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Saved stat rework reset grant flag must be boolean.");
		}

		if (!data.func_74764_b("combat_mode")) {
			data.func_74757_a("combat_mode", false);
			changed = true;
		} else if (!data.func_150297_b("combat_mode", TAG_BYTE)) {
			throw new IllegalStateException("Saved combat mode flag must be boolean.");
		}
		// The active hotbar defaults to 1. A non-negative whole number outside 1-3 is quietly
		// reset to 1, while negative or fractional values still throw.
		if (!data.func_74764_b(ACTIVE_COMBAT_HOTBAR_KEY)) {
			data.func_74768_a(ACTIVE_COMBAT_HOTBAR_KEY, 1);
			changed = true;
		} else {
			int activeHotbar = getRequiredNonNegativeWholeNumber(data, ACTIVE_COMBAT_HOTBAR_KEY,
					"saved active combat hotbar");
			if (!isValidCombatHotbar(activeHotbar)) {
				data.func_74768_a(ACTIVE_COMBAT_HOTBAR_KEY, 1);
				changed = true;
			}
		}
		if (!data.func_74764_b("archetype_key")) {
			data.func_74778_a("archetype_key", "");
			changed = true;
		} else if (!data.func_150297_b("archetype_key", TAG_STRING)) {
			throw new IllegalStateException("Saved archetype key must be a string.");
		}

		// Stats and archetype modifiers only need to be finite numbers here; the setters apply the
		// -20..60 limits.
		for (String stat : STAT_KEYS) {
			String k = statKey(stat);
			if (!data.func_74764_b(k)) {
				data.func_74780_a(k, 0.0D);
				changed = true;
			} else {
				getRequiredFiniteNumber(data, k, "saved " + stat + " stat");
			}
			String modifierKey = archetypeModifierKey(stat);
			if (!data.func_74764_b(modifierKey)) {
				data.func_74780_a(modifierKey, 0.0D);
				changed = true;
			} else {
				getRequiredFiniteNumber(data, modifierKey, "saved " + stat + " archetype modifier");
			}
		}
		// Slot ids are sanitized before the strict check below, so stale or renamed ids are
		// rewritten or blanked instead of making validation throw.
		if (sanitizeSavedCombatSlotRequirements(data)) {
			changed = true;
		}
		// Missing slots become empty strings. A present slot must be a string naming a registered
		// requirement whose slot type fits that slot.
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
				String key = slotKey(hotbar, slot);
				if (!data.func_74764_b(key)) {
					data.func_74778_a(key, "");
					changed = true;
				} else {
					if (!data.func_150297_b(key, TAG_STRING)) {
						throw new IllegalStateException("Saved combat hotbar " + hotbar + " slot " + slot
								+ " must be a string.");
					}
					validateCombatSlotRequirement(slot, data.func_74779_i(key),
							"saved combat hotbar " + hotbar + " slot " + slot);
				}
			}
		}

		// The compound is stored back under the root key only when something changed. This covers
		// first creation, because changed starts true for a new build.
		if (changed) {
			root.func_218657_a(ROOT_KEY, data);
		}
		// recalculateBuildPoints reads the root through requireBuildRoot instead of getData, so
		// calling it here does not recurse. It also rewrites build_points from the other fields.
		recalculateBuildPoints(entity);
		synchronized (VALIDATED_ROOTS) {
			// Cache by root identity, not by contents.
			VALIDATED_ROOTS.put(entity, data);
		}
		return data;
	}

	/**
	 * Drops the cached validation so the next getData reruns every check. Callers that swap in new
	 * data call it before reading.
	 */
	static void invalidateValidatedData(Entity entity) {
		if (entity != null) {
			synchronized (VALIDATED_ROOTS) {
				VALIDATED_ROOTS.remove(entity);
			}
		}
	}

	/** Snapshot for a compensating build restore. The validating accessor already rejects malformed roots. */
	public static CompoundNBT copyData(Entity entity) {
		return getData(entity).func_74737_b();
	}

	/** Restores a same-entity snapshot after external delivery fails.
	 * It forces a fresh validation rather than trusting the cache. */
	public static void restoreDataForTransactionalDelivery(ServerPlayerEntity player, CompoundNBT prior) {
		if (player == null) {
			throw new IllegalArgumentException("Transactional Shinobi build restore requires a server player.");
		}
		if (prior == null) {
			throw new IllegalArgumentException("Transactional Shinobi build restore requires prior data.");
		}
		// The snapshot is copied before it is stored, so the caller's prior compound is not
		// altered. Invalidation and getData then revalidate it and recompute build_points.
		player.getPersistentData().func_218657_a(ROOT_KEY, prior.func_74737_b());
		invalidateValidatedData(player);
		getData(player);
	}

	/** Copies the Shinobi build root from the original player to its clone and reapplies derived stats. */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		if (original == null || clone == null) {
			throw new IllegalArgumentException("Shinobi build clone copy requires source and target entities.");
		}
		CompoundNBT originalRoot = original.getPersistentData();
		// If the original has no build root, the clone keeps whatever it already has, and getData
		// below creates or validates it.
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			clone.getPersistentData().func_218657_a(ROOT_KEY,
					requireBuildRoot(originalRoot, "cloned Shinobi build root").func_74737_b());
		}
		// Invalidation is needed because the clone may already have a cached compound. The calls
		// that follow refresh points, then chakra, then attributes.
		invalidateValidatedData(clone);
		getData(clone);
		recalculateBuildPoints(clone);
		syncGeneratedStatPointMirror(clone);
		applyDerivedStats(clone);
	}

	/** Imports the legacy SP value unless the modern earned balance is already higher. */
	public static void migrateLegacyStatPoints(Entity entity, CompoundNBT playerVariablesNbt) {
		if (entity == null) {
			throw new IllegalArgumentException("Legacy stat point migration requires an entity.");
		}
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy stat point migration requires player variable NBT.");
		}
		if (!playerVariablesNbt.func_74764_b("SP")) {
			return;
		}
		if (!playerVariablesNbt.func_150297_b("SP", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy SP value must be numeric.");
		}
		double legacyStatPoints = playerVariablesNbt.func_74769_h("SP");
		if (!Double.isFinite(legacyStatPoints) || legacyStatPoints < 0.0D) {
			throw new IllegalStateException("Legacy SP value must be finite and non-negative: "
					+ legacyStatPoints);
		}
		// The legacy value may not exceed getMaxEarnedBuildPoints, which is 120 at level 100.
		if (legacyStatPoints > getMaxEarnedBuildPoints()) {
			throw new IllegalStateException("Legacy SP value exceeds the modern build point cap: "
					+ legacyStatPoints);
		}

		CompoundNBT data = getData(entity);
		// Only a higher legacy value replaces the earned total. The level-granted marker rises to
		// at most the current level's grant: 80 legacy points at level 37 cap it at 44, so later
		// level syncs add nothing for levels already covered.
		if (legacyStatPoints > data.func_74769_h("earned_build_points")) {
			data.func_74780_a("earned_build_points", legacyStatPoints);
			double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
			data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY,
					Math.max(data.func_74769_h(LEVEL_GRANTED_BUILD_POINTS_KEY),
							Math.min(legacyStatPoints, expectedLevelPoints)));
			recalculateBuildPoints(entity);
		}
	}

	/** Validates but no longer migrates the retired max chakra field. */
	public static void validateLegacyMaxChakra(CompoundNBT playerVariablesNbt) {
		if (playerVariablesNbt == null) {
			throw new IllegalArgumentException("Legacy max chakra validation requires player variable NBT.");
		}
		if (!playerVariablesNbt.func_74764_b("max_chakra")) {
			return;
		}
		if (!playerVariablesNbt.func_150297_b("max_chakra", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Legacy max_chakra value must be numeric.");
		}
		double legacyMaxChakra = playerVariablesNbt.func_74769_h("max_chakra");
		// Zero is rejected here too, unlike build point fields, which accept zero.
		if (!Double.isFinite(legacyMaxChakra) || legacyMaxChakra <= 0.0D) {
			throw new IllegalStateException("Legacy max_chakra value must be finite and positive: "
					+ legacyMaxChakra);
		}
	}

	/**
	 * Returns the internal array itself, so callers share STAT_KEYS; writing to it would change
	 * every stat loop in this class.
	 */
	public static String[] getStatKeys() {
		return STAT_KEYS;
	}

	/**
	 * Level plus one bonus point per five levels: level 37 gives 37 + 7 = 44, and level 100 gives
	 * 120. Levels outside 1-100 throw.
	 */
	public static int getEarnedPointsForLevel(int level) {
		requireProgressionLevel(level, "build-point level grant");
		return level + level / 5;
	}

	public static int getMaxEarnedBuildPoints() {
		return getEarnedPointsForLevel(100);
	}

	/** Syncs player level progression into build points without taking raw points away on de-level. */
	public static double syncEarnedPointsFromLevel(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Shinobi build point sync requires an entity.");
		}
		CompoundNBT data = getData(entity);
		int level = ProgressionSystem.getLevel(entity);
		double expectedLevelPoints = getEarnedPointsForLevel(level);
		double alreadyGranted = data.func_74769_h(LEVEL_GRANTED_BUILD_POINTS_KEY);
		// De-leveling or an unchanged level returns 0 and writes nothing, so points granted
		// earlier are never taken back. For example, going from level 37 to 40 raises the grant
		// from 44 to 48 and adds 4 earned points.
		if (expectedLevelPoints <= alreadyGranted) {
			return 0.0D;
		}

		double delta = expectedLevelPoints - alreadyGranted;
		double earned = data.func_74769_h("earned_build_points") + delta;
		if (!Double.isFinite(earned)) {
			throw new IllegalStateException("Level-earned build point total overflowed: " + earned + ".");
		}
		data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, expectedLevelPoints);
		data.func_74780_a("earned_build_points", earned);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		return delta;
	}

	/**
	 * Accepts any casing, and spaces in place of underscores, through normalizeStat. Unrecognized
	 * input is returned unchanged.
	 */
	public static String getStatDisplayName(String stat) {
		String key = normalizeStat(stat);
		if (STAT_STRENGTH.equals(key)) return "Strength";
		if (STAT_AGILITY.equals(key)) return "Agility";
		if (STAT_FORTITUDE.equals(key)) return "Fortitude";
		if (STAT_CHAKRA.equals(key)) return "Chakra";
		if (STAT_GENJUTSU.equals(key)) return "Genjutsu";
		if (STAT_MEDICAL.equals(key)) return "Medical";
		return stat;
	}

	/**
	 * null becomes the empty string, which matches no stat. Lowercasing uses the default locale.
	 */
	public static String normalizeStat(String stat) {
		return stat == null ? "" : stat.toLowerCase().replace(' ', '_');
	}

	/**
	 * Returns the stored available balance, which recalculateBuildPoints keeps at floor(earned +
	 * permanent + refund - positive) and never below 0.
	 */
	public static double getBuildPoints(Entity entity) {
		return getData(entity).func_74769_h("build_points");
	}

	/** Returns progression rewards plus permanent lore and prestige Stat Point grants. */
	public static double getEarnedBuildPoints(Entity entity) {
		return getEffectiveEarnedBuildPointsNoInit(getData(entity));
	}

	public static LoreRank getLoreRank(Entity entity) {
		return getLoreRankNoInit(getData(entity));
	}

	public static int getLoreBuildPointBonus(Entity entity) {
		return getLoreRank(entity).getBuildPointBonus();
	}

	/** Idempotently promotes one exact rank; returns only newly earned Stat Points. */
	public static int promoteLoreRank(Entity entity, LoreRank targetRank) {
		if (entity == null) {
			throw new IllegalArgumentException("Lore rank promotion requires an entity.");
		}
		if (targetRank == null || targetRank == LoreRank.NONE) {
			throw new IllegalArgumentException("Lore rank promotion requires Chunin or Jonin.");
		}
		CompoundNBT data = getData(entity);
		LoreRank currentRank = getLoreRankNoInit(data);
		// Bonuses are compared, not ordinals: going from CHUNIN to JONIN grants 20, while asking
		// for CHUNIN after JONIN grants 0 and leaves the rank as it is.
		if (targetRank.getBuildPointBonus() <= currentRank.getBuildPointBonus()) {
			return 0;
		}
		int granted = targetRank.getBuildPointBonus() - currentRank.getBuildPointBonus();
		data.func_74778_a(LORE_RANK_KEY, targetRank.getSerializedName());
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		return granted;
	}

	/**
	 * A negative stored bonus reads as 0, and so does a missing key, since getData does not create
	 * this key.
	 */
	public static int getPrestigeBuildPointBonus(Entity entity) {
		return Math.max(0, getData(entity).func_74762_e(PRESTIGE_BUILD_POINT_BONUS_KEY));
	}

	/**
	 * Raises the cumulative prestige Stat Point bonus; returns only the newly granted difference.
	 */
	public static int raisePrestigeBuildPointBonus(Entity entity, int bonus) {
		if (entity == null || bonus < 0) {
			throw new IllegalArgumentException("Prestige Stat Points need an entity and a non-negative bonus.");
		}
		CompoundNBT data = getData(entity);
		int current = Math.max(0, data.func_74762_e(PRESTIGE_BUILD_POINT_BONUS_KEY));
		// The bonus is a cumulative target, not an increment: raising from 10 to 25 stores 25 and
		// returns 15, and any value at or below the current one changes nothing.
		if (bonus <= current) {
			return 0;
		}
		data.func_74768_a(PRESTIGE_BUILD_POINT_BONUS_KEY, bonus);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		return bonus - current;
	}

	/**
	 * Sets the earned Stat Point total, clamped at zero.
	 */
	public static void setEarnedBuildPoints(Entity entity, double amount) {
		if (entity == null) {
			throw new IllegalArgumentException("Shinobi earned build point mutation requires an entity.");
		}
		if (!Double.isFinite(amount)) {
			throw new IllegalArgumentException("Shinobi earned build point mutation must be finite: " + amount + ".");
		}
		CompoundNBT data = getData(entity);
		// Negative amounts become 0. Allocated stats are left as they are, so if they exceed the
		// new budget, the available balance simply floors at 0.
		double updated = Math.max(0.0D, amount);
		// Cap the level-granted milestone at the new earned total.
		double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
		// The level-granted marker is capped at the new total. Setting 30 at level 37 (44 level
		// points) records 30, so a later syncEarnedPointsFromLevel at level 37 adds 14 back.
		data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, Math.min(updated, expectedLevelPoints));
		data.func_74780_a("earned_build_points", updated);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/**
	 * Sets the available balance by deriving the earned total; permanent lore and prestige
	 * grants act as a floor that cannot be undercut.
	 */
	public static void setAvailableBuildPoints(Entity entity, double available) {
		if (entity == null || !Double.isFinite(available) || available < 0.0D) {
			throw new IllegalArgumentException("Available Stat Points must be finite and non-negative.");
		}
		CompoundNBT data = getData(entity);
		// Solves available = earned + permanent + refund - positive for earned. With 30 positive
		// points, a refund of 5, a permanent bonus of 10 and 10 requested, earned becomes 25. The
		// level-granted marker is not touched.
		double requiredEarned = getPositiveAllocatedNoInit(data) - getSacrificeCreditsNoInit(data)
				+ available - getPermanentBuildPointBonusNoInit(data);
		if (requiredEarned < 0.0D) {
			throw new IllegalArgumentException("Requested Stat Points are below the player's permanent "
					+ "Stat Point entitlement.");
		}
		data.func_74780_a("earned_build_points", requiredEarned);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/**
	 * Sets a stat and raises the earned budget only as far as needed to fund the new allocation.
	 */
	public static boolean setStatWithAdminFunding(Entity entity, String stat, double value) {
		String key = requireBuildStat(stat);
		// Unlike setStat, an out-of-range value throws instead of being clamped.
		if (!Double.isFinite(value) || value < STAT_MIN || value > STAT_MAX) {
			throw new IllegalArgumentException("Stat value must be between " + STAT_MIN + " and " + STAT_MAX + ".");
		}
		CompoundNBT data = getData(entity);
		double previous = data.func_74769_h(statKey(key));
		data.func_74780_a(statKey(key), value);
		// Earned only ever rises here. requiredEarned is the smallest total that funds the
		// positive points after refunds and permanent bonuses, so once it is funded the only
		// failure left is raw sacrifices above 40, which restores the old stat value.
		double requiredEarned = Math.max(0.0D, getPositiveAllocatedNoInit(data)
				- getSacrificeCreditsNoInit(data) - getPermanentBuildPointBonusNoInit(data));
		if (requiredEarned > data.func_74769_h("earned_build_points")) {
			data.func_74780_a("earned_build_points", requiredEarned);
		}
		if (!isBudgetValidNoInit(data)) {
			data.func_74780_a(statKey(key), previous);
			recalculateBuildPoints(entity);
			return false;
		}
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		return true;
	}

	/**
	 * Adds a signed delta to the earned total. A zero delta returns before touching data, and a
	 * result below 0 is stored as 0.
	 */
	public static void addBuildPoints(Entity entity, double amount) {
		if (entity == null) {
			throw new IllegalArgumentException("Shinobi build point mutation requires an entity.");
		}
		if (amount == 0.0D) {
			return;
		}
		CompoundNBT data = getData(entity);
		double current = data.func_74769_h("earned_build_points");
		double updated = current + amount;
		if (!Double.isFinite(updated)) {
			throw new IllegalArgumentException("Shinobi build point mutation must remain finite: "
					+ current + " + " + amount + ".");
		}
		data.func_74780_a("earned_build_points", Math.max(0.0D, updated));
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/** Grants a source-specific reward once, recording a receipt in the player's build ledger. */
	public static synchronized boolean addBuildPointsOnce(Entity entity, String sourceId, String receiptId, double amount) {
		if (entity == null) {
			throw new IllegalArgumentException("Idempotent Stat Point reward requires an entity.");
		}
		ShinobiProfile.validateId(sourceId, "Stat Point reward source");
		ShinobiProfile.validateId(receiptId, "Stat Point reward receipt");
		if (!Double.isFinite(amount) || amount <= 0.0D) {
			throw new IllegalArgumentException("Idempotent Stat Point reward must be finite and positive: " + amount + ".");
		}
		CompoundNBT data = getData(entity);
		if (data.func_74764_b(BUILD_POINT_REWARD_RECEIPTS_KEY)
				&& !data.func_150297_b(BUILD_POINT_REWARD_RECEIPTS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Stat Point reward receipts must be a compound tag.");
		}
		// Missing ledgers are read as fresh empty compounds and are attached to the build only
		// when a grant is recorded below.
		CompoundNBT sources = data.func_74775_l(BUILD_POINT_REWARD_RECEIPTS_KEY);
		if (sources.func_74764_b(sourceId) && !sources.func_150297_b(sourceId, TAG_COMPOUND)) {
			throw new IllegalStateException("Stat Point reward source '" + sourceId
					+ "' must be a compound receipt ledger.");
		}
		CompoundNBT receipts = sources.func_74775_l(sourceId);
		// A repeat with the same amount (within 0.000001) adds no points and returns false, but
		// still refreshes points, chakra and attributes. A different amount throws, because the
		// receipt id was reused for another reward.
		if (receipts.func_74764_b(receiptId)) {
			if (!receipts.func_150297_b(receiptId, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Saved Stat Point reward receipt must be numeric.");
			}
			double recorded = receipts.func_74769_h(receiptId);
			if (!Double.isFinite(recorded) || Math.abs(recorded - amount) > 0.000001D) {
				throw new IllegalStateException("Stat Point reward receipt '" + sourceId + ":" + receiptId
						+ "' was replayed with a different amount.");
			}
			recalculateBuildPoints(entity);
			syncGeneratedStatPointMirror(entity);
			applyDerivedStats(entity);
			return false;
		}
		double current = data.func_74769_h("earned_build_points");
		double updated = current + amount;
		if (!Double.isFinite(updated)) {
			throw new IllegalArgumentException("Idempotent Stat Point reward overflowed the earned balance.");
		}
		data.func_74780_a("earned_build_points", Math.max(0.0D, updated));
		// The receipt, its source and the ledger are written back in nested order so that freshly
		// created compounds become part of the build data.
		receipts.func_74780_a(receiptId, amount);
		sources.func_218657_a(sourceId, receipts);
		data.func_218657_a(BUILD_POINT_REWARD_RECEIPTS_KEY, sources);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		return true;
	}

	/** Removes every receipt of the given source whose id is not in the retained set. */
	public static synchronized void retainBuildPointRewardReceipts(Entity entity, String sourceId, Set<String> retainedIds) {
		if (entity == null || retainedIds == null) {
			throw new IllegalArgumentException("Stat Point receipt pruning requires an entity and retained ids.");
		}
		ShinobiProfile.validateId(sourceId, "Stat Point reward source");
		CompoundNBT data = getData(entity);
		if (!data.func_74764_b(BUILD_POINT_REWARD_RECEIPTS_KEY)) {
			return;
		}
		if (!data.func_150297_b(BUILD_POINT_REWARD_RECEIPTS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Stat Point reward receipts must be a compound tag.");
		}
		CompoundNBT sources = data.func_74775_l(BUILD_POINT_REWARD_RECEIPTS_KEY);
		if (!sources.func_74764_b(sourceId)) {
			return;
		}
		if (!sources.func_150297_b(sourceId, TAG_COMPOUND)) {
			throw new IllegalStateException("Stat Point reward source '" + sourceId
					+ "' must be a compound receipt ledger.");
		}
		CompoundNBT receipts = sources.func_74775_l(sourceId);
		// Iterates a copy of the key set so removing receipts does not disturb the iteration.
		for (String receiptId : new ArrayList<>(receipts.func_150296_c())) {
			if (!retainedIds.contains(receiptId)) {
				receipts.func_82580_o(receiptId);
			}
		}
		// An emptied source is removed entirely. Pruning never changes points or triggers a
		// recalculation.
		if (receipts.isEmpty()) {
			sources.func_82580_o(sourceId);
		} else {
			sources.func_218657_a(sourceId, receipts);
		}
		data.func_218657_a(BUILD_POINT_REWARD_RECEIPTS_KEY, sources);
	}

	/**
	 * The raw stored allocation, without archetype modifier, outfit bonus or Asura Path
	 * multiplier.
	 */
	public static double getStat(Entity entity, String stat) {
		String key = requireBuildStat(stat);
		return getData(entity).func_74769_h(statKey(key));
	}

	/**
	 * The stored stat plus the archetype modifier is clamped to -20..60 first. Outfit bonuses are
	 * added after the clamp, and Strength is then multiplied by 1.25 under Asura Path. For
	 * example, 55 + 10 clamps to 60, a 5-point outfit bonus gives 65, and Strength with Asura
	 * active becomes 81.25.
	 */
	public static double getEffectiveStat(Entity entity, String stat) {
		String key = requireBuildStat(stat);
		CompoundNBT data = getData(entity);
		double effective = clamp(data.func_74769_h(statKey(key)) + data.func_74769_h(archetypeModifierKey(key)), STAT_MIN, STAT_CAP);
		effective += (double) StoryOutfitBonuses.statBonus(entity, key);
		// An active Asura Path multiplies the finished Strength value.
		return STAT_STRENGTH.equals(key) && AsuraPathJutsu.isActive(entity) ? effective * 1.25D : effective;
	}

	/** Fortitude-only survivability health. */
	public static double getFortitudeHealthBonus(double fortitude) {
		return FORTITUDE_HEALTH_CURVE.contribution(fortitude);
	}

	/** Practical level-health contribution: +3 maximum health for every level. */
	public static double getLevelHealthBonus(int level) {
		// The level is clamped to 1-100 before multiplying, so level 0 still counts as 1 (3
		// health) and level 150 as 100 (300 health).
		return HEALTH_PER_LEVEL * Math.max(1, Math.min(100, level));
	}

	/**
	 * For example, Fortitude 30 at level 10 gives 50 + 30 + 130 = 210 maximum health. Unlike
	 * getEarnedPointsForLevel, an out-of-range level is clamped here, not rejected.
	 */
	public static double calculateFortitudeDerivedPlayerMaxHealth(double fortitude, int level) {
		if (!Double.isFinite(fortitude)) {
			throw new IllegalArgumentException("Fortitude-derived player health requires a finite stat value: "
					+ fortitude + ".");
		}
		return STARTER_PLAYER_HEALTH + getLevelHealthBonus(level) + getFortitudeHealthBonus(fortitude);
	}

	public static double getFortitudeDerivedPlayerMaxHealth(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Fortitude-derived player health requires an entity.");
		}
		return calculateFortitudeDerivedPlayerMaxHealth(getEffectiveStat(entity, STAT_FORTITUDE),
				ProgressionSystem.getLevel(entity));
	}

	/**
	 * On a client entity the value comes from the mirror sent by the server, and the call throws
	 * if no mirror was received. On the server it is computed from effective Chakra, including
	 * outfit bonuses.
	 */
	public static double getMaxChakra(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Max chakra lookup requires an entity.");
		}
		if (isClientEntity(entity)) {
			return requireClientMaxChakraMirror(entity);
		}
		return getMaxChakraForStat(getEffectiveStat(entity, STAT_CHAKRA));
	}

	/** Server-side max chakra value to be sent to the client mirror. */
	public static double createMaxChakraSyncMirror(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Max chakra sync mirror requires an entity.");
		}
		double maxChakra = getMaxChakraForStat(getEffectiveStat(entity, STAT_CHAKRA));
		// Validated before sending, so a non-finite or non-positive value never reaches the
		// client.
		validateMaxChakra(maxChakra, "server max chakra sync mirror");
		return maxChakra;
	}

	/**
	 * Stores the max chakra value received from the server on the client entity.
	 */
	public static void updateClientMaxChakraMirror(Entity entity, double maxChakra) {
		if (entity == null) {
			throw new IllegalArgumentException("Max chakra client mirror requires an entity.");
		}
		validateMaxChakra(maxChakra, "client max chakra mirror");
		// Overwrites any previous mirror; getMaxChakra on a client entity reads it back.
		entity.getPersistentData().func_74780_a(CLIENT_MAX_CHAKRA_MIRROR_KEY, maxChakra);
	}

	/** Presence check for the client max chakra mirror; a present value must be valid. */
	public static boolean hasClientMaxChakraMirror(Entity entity) {
		if (entity == null) {
			// A null entity counts as having no mirror instead of throwing, unlike the other
			// chakra entry points.
			return false;
		}
		CompoundNBT data = entity.getPersistentData();
		if (!data.func_74764_b(CLIENT_MAX_CHAKRA_MIRROR_KEY)) {
			return false;
		}
		if (!data.func_150297_b(CLIENT_MAX_CHAKRA_MIRROR_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Client max chakra mirror must be numeric.");
		}
		validateMaxChakra(data.func_74769_h(CLIENT_MAX_CHAKRA_MIRROR_KEY), "client max chakra mirror");
		return true;
	}

	/**
	 * Sums only the positive stored stats. Archetype modifiers and outfit bonuses are not charged
	 * against the budget.
	 */
	public static double getPositiveAllocated(Entity entity) {
		double total = 0.0D;
		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			total += Math.max(0.0D, data.func_74769_h(statKey(stat)));
		}
		return total;
	}

	/**
	 * Sum of the absolute values of negative stored stats, before the 40-point cap and halving.
	 * For example, -5 and -12 give 17.
	 */
	public static double getRawSacrificeCredits(Entity entity) {
		double total = 0.0D;
		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			total += Math.max(0.0D, -data.func_74769_h(statKey(stat)));
		}
		return total;
	}

	/** The capped total actually recoverable while this build is invested. */
	public static double getSacrificeCredits(Entity entity) {
		return sacrificeRefundForNegativePoints(getRawSacrificeCredits(entity));
	}

	/**
	 * Negative input counts as 0 and anything over 40 as 40, so the refund ranges from 0 to 20.
	 * For example, 17 raw points give floor(8.5) = 8.
	 */
	public static double sacrificeRefundForNegativePoints(double negativePoints) {
		return Math.floor(SACRIFICE_REFUND_PER_POINT
				* Math.min(SACRIFICE_CREDIT_CAP, Math.max(0.0D, negativePoints)));
	}

	/**
	 * The committed cost is the positive allocation alone; sacrifice refunds are not subtracted.
	 */
	public static double getCommittedBuildCost(Entity entity) {
		return getPositiveAllocated(entity);
	}

	/**
	 * Clamps the value to -20..60 and keeps it only if the budget still holds. On failure the old
	 * value is restored and the player is told.
	 */
	public static boolean setStat(Entity entity, String stat, double value) {
		String key = normalizeStat(stat);
		if (!isBuildStat(key)) {
			throw new IllegalArgumentException("Unknown build stat: " + stat);
		}
		CompoundNBT data = getData(entity);
		double oldValue = data.func_74769_h(statKey(key));
		data.func_74780_a(statKey(key), clamp(value, STAT_MIN, STAT_MAX));
		if (!isBudgetValid(entity)) {
			data.func_74780_a(statKey(key), oldValue);
			recalculateBuildPoints(entity);
			sendMessage(entity, "That stat layout exceeds your build budget.", true);
			return false;
		}
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		return true;
	}

	/**
	 * Raises a stat by exactly one point through adjustStat.
	 */
	public static boolean spendStat(Entity entity, String stat) {
		return adjustStat(entity, stat, 1);
	}

	/**
	 * Steps a stat by delta with clamping. If the limit leaves the value unchanged, the player is
	 * told it is at its limit. An over-budget result is undone, and the message depends on
	 * direction: raising lacks points, lowering hits the sacrifice cap.
	 */
	public static boolean adjustStat(Entity entity, String stat, int delta) {
		String key = normalizeStat(stat);
		if (!isBuildStat(key)) {
			throw new IllegalArgumentException("Unknown build stat: " + stat);
		}
		if (delta == 0) {
			return false;
		}
		CompoundNBT data = getData(entity);
		double current = data.func_74769_h(statKey(key));
		// For example, at 58 a delta of 5 clamps to 60 and is applied; at 60 the same call leaves
		// next equal to current.
		double next = clamp(current + delta, STAT_MIN, STAT_MAX);
		if (next == current) {
			sendMessage(entity, getStatDisplayName(key) + " is already at its limit.", true);
			return false;
		}

		data.func_74780_a(statKey(key), next);
		if (!isBudgetValid(entity)) {
			data.func_74780_a(statKey(key), current);
			recalculateBuildPoints(entity);
			sendMessage(entity, delta > 0 ? "Not enough Stat Points." : "Sacrifice credit cap reached.", true);
			return false;
		}

		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		sendMessage(entity, getStatDisplayName(key) + " adjusted to " + (int) next + ".", true);
		return true;
	}

	/**
	 * Dry run of commitStatDraft with no messages; true means the draft passes every check.
	 */
	public static boolean canCommitStatDraft(Entity entity, CompoundNBT draftStats) {
		return validateStatDraft(entity, draftStats, false);
	}

	/**
	 * A draft must contain all six stats. After validation against a copy of the build, values are
	 * copied exactly, not rounded. The confirmation message says whether any value differed.
	 */
	public static boolean commitStatDraft(Entity entity, CompoundNBT draftStats) {
		if (!validateStatDraft(entity, draftStats, true)) {
			return false;
		}

		CompoundNBT data = getData(entity);
		boolean changed = false;
		for (String stat : STAT_KEYS) {
			double desired = draftStats.func_74769_h(stat);
			if (data.func_74769_h(statKey(stat)) != desired) {
				data.func_74780_a(statKey(stat), desired);
				changed = true;
			}
		}

		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		sendMessage(entity, changed ? "Stat allocation confirmed." : "No stat changes to confirm.", true);
		return true;
	}

	/** Sends and clears the pending stat rework notice, if any. */
	public static boolean sendStatReworkNoticeIfPending(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = getData(player);
		if (!data.func_74767_n(STAT_REWORK_NOTICE_PENDING_KEY)) {
			return false;
		}
		// The flag is removed before sending, so each flag set produces one notice.
		data.func_82580_o(STAT_REWORK_NOTICE_PENDING_KEY);
		sendMessage(player, "Stat rework: stats now soft-cap at 20 and 40, each jutsu scales with its own stat, "
				+ "and a sacrificed point refunds half a point. Your old layout no longer fit the budget, so every "
				+ "stat was reset to 0 and all your points were returned. Open Shinobi > Stats to spend them.", false);
		return true;
	}

	/**
	 * Requires both a token and something to reset, the same checks requestBuildResetWithToken
	 * makes.
	 */
	public static boolean canResetBuildWithToken(Entity entity) {
		return getStatResetTokens(entity) > 0 && hasResettableStatAllocations(entity);
	}

	/**
	 * Allocations are checked before the token is consumed, so a player with nothing to reset
	 * keeps the token. Non-player entities throw.
	 */
	public static boolean requestBuildResetWithToken(Entity entity) {
		if (!(entity instanceof ServerPlayerEntity)) {
			throw new IllegalArgumentException("Build reset with token requires a server player.");
		}
		if (!hasResettableStatAllocations(entity)) {
			sendMessage(entity, "No confirmed stats to reset.", true);
			return false;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		if (!consumeStatResetToken(player)) {
			sendMessage(player, "Stat reset token required.", true);
			return false;
		}

		resetStatAllocations(player);
		sendMessage(player, "Stat allocation reset. " + getStatResetTokens(player) + " reset token(s) remain.", true);
		return true;
	}

	/**
	 * Reads the stored count, which getData has already checked to be a non-negative whole number.
	 */
	public static int getStatResetTokens(Entity entity) {
		return getData(entity).func_74762_e(STAT_RESET_TOKENS_KEY);
	}

	/**
	 * Zero does nothing and negatives throw. A grant that would pass Integer.MAX_VALUE throws
	 * instead of wrapping.
	 */
	public static void addStatResetTokens(ServerPlayerEntity player, int amount) {
		if (player == null) {
			throw new IllegalArgumentException("Stat reset token grant requires a server player.");
		}
		if (amount < 0) {
			throw new IllegalArgumentException("Stat reset token grant amount cannot be negative: " + amount);
		}
		if (amount == 0) {
			return;
		}

		CompoundNBT data = getData(player);
		int current = data.func_74762_e(STAT_RESET_TOKENS_KEY);
		if (current > Integer.MAX_VALUE - amount) {
			throw new IllegalStateException("Stat reset token grant exceeds the supported integer capacity.");
		}
		data.func_74768_a(STAT_RESET_TOKENS_KEY, current + amount);
	}

	/**
	 * Removes one token and returns true, or returns false at 0 without writing.
	 */
	public static boolean consumeStatResetToken(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Stat reset token consume requires a server player.");
		}

		CompoundNBT data = getData(player);
		int current = data.func_74762_e(STAT_RESET_TOKENS_KEY);
		if (current <= 0) {
			return false;
		}

		data.func_74768_a(STAT_RESET_TOKENS_KEY, current - 1);
		return true;
	}

	/**
	 * True if any stat or archetype modifier is nonzero, or if an archetype key is set; a
	 * non-empty key alone is enough.
	 */
	public static boolean hasResettableStatAllocations(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Resettable stat allocation lookup requires an entity.");
		}

		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			if (data.func_74769_h(statKey(stat)) != 0.0D || data.func_74769_h(archetypeModifierKey(stat)) != 0.0D) {
				return true;
			}
		}

		return !data.func_74779_i("archetype_key").isEmpty();
	}

	/**
	 * Clears stats, archetype data, combat mode and all 24 combat slots, and returns to hotbar 1.
	 * Earned points, lore rank, prestige bonus and reset tokens are untouched.
	 */
	public static void resetBuild(Entity entity) {
		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			data.func_74780_a(statKey(stat), 0.0D);
			data.func_74780_a(archetypeModifierKey(stat), 0.0D);
		}

		data.func_74778_a("archetype_key", "");
		data.func_74757_a("combat_mode", false);
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
				data.func_74778_a(slotKey(hotbar, slot), "");
			}
		}
		data.func_74768_a(ACTIVE_COMBAT_HOTBAR_KEY, 1);

		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/**
	 * A narrower reset used by token resets: it clears only stats and archetype data, keeping
	 * combat slots and combat mode.
	 */
	public static void resetStatAllocations(Entity entity) {
		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			data.func_74780_a(statKey(stat), 0.0D);
			data.func_74780_a(archetypeModifierKey(stat), 0.0D);
		}

		data.func_74778_a("archetype_key", "");
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/**
	 * Sets both the earned and the level-granted totals to exactly the current level's grant,
	 * which drops rewards from other sources, and then runs resetBuild. Lore and prestige bonuses
	 * still add on top.
	 */
	public static void resetAllBuildProgress(Entity entity) {
		CompoundNBT data = getData(entity);
		double levelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
		data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, levelPoints);
		data.func_74780_a("earned_build_points", levelPoints);
		resetBuild(entity);
	}

	/** Snapshots the player-owned build fields edited by the in-game Shinobi menu. */
	public static CompoundNBT captureBuildLayout(Entity entity) {
		CompoundNBT data = getData(entity);
		CompoundNBT layout = new CompoundNBT();
		CompoundNBT stats = new CompoundNBT();
		for (String stat : STAT_KEYS) {
			stats.func_74780_a(stat, data.func_74769_h(statKey(stat)));
		}
		layout.func_218657_a("stats", stats);

		CompoundNBT hotbars = new CompoundNBT();
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
				hotbars.func_74778_a(slotKey(hotbar, slot), data.func_74779_i(slotKey(hotbar, slot)));
			}
		}
		layout.func_218657_a("hotbars", hotbars);
		// The snapshot holds plain stat names (without the stat_ prefix), every hotbar slot under
		// its build key, and the active hotbar. Archetype data is not captured.
		layout.func_74768_a("active_hotbar", data.func_74762_e(ACTIVE_COMBAT_HOTBAR_KEY));
		return layout;
	}

	/**
	 * Applies a saved layout. If its stats do not fit the budget, every stat is reset to zero
	 * instead; hotbars and the active hotbar are applied either way. Returns whether the stats fit.
	 */
	public static boolean applyBuildLayout(Entity entity, CompoundNBT layout) {
		if (layout == null) {
			throw new IllegalArgumentException("Build layout apply requires a layout.");
		}
		CompoundNBT data = getData(entity);
		CompoundNBT stats = layout.func_74775_l("stats");
		// Validate the complete stat layout on a copy before mutating the player.
		CompoundNBT candidate = data.func_74737_b();
		for (String stat : STAT_KEYS) {
			double value = stats.func_74769_h(stat);
			// Values are rounded to the nearest whole number with Math.rint (so 12.5 becomes 12)
			// and then clamped; non-finite values become 0.
			candidate.func_74780_a(statKey(stat), Double.isFinite(value)
					? clamp(Math.rint(value), STAT_MIN, STAT_MAX) : 0.0D);
		}
		// The whole candidate is judged at once, so a layout either applies completely or every
		// stat goes to 0. Archetype modifiers are cleared in both cases.
		boolean fits = isBudgetValidNoInit(candidate);
		for (String stat : STAT_KEYS) {
			data.func_74780_a(statKey(stat), fits ? candidate.func_74769_h(statKey(stat)) : 0.0D);
			data.func_74780_a(archetypeModifierKey(stat), 0.0D);
		}
		data.func_74778_a("archetype_key", "");

		CompoundNBT hotbars = layout.func_74775_l("hotbars");
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
				String key = slotKey(hotbar, slot);
				// Each slot is sanitized rather than strictly validated, so a stale or
				// incompatible id becomes empty instead of failing the whole apply. Non-string
				// entries count as empty.
				data.func_74778_a(key, sanitizeSavedCombatSlotRequirement(slot,
						hotbars.func_150297_b(key, TAG_STRING) ? hotbars.func_74779_i(key) : ""));
			}
		}
		// A missing or invalid active hotbar reads as 0 and falls back to 1.
		int activeHotbar = layout.func_74762_e("active_hotbar");
		data.func_74768_a(ACTIVE_COMBAT_HOTBAR_KEY,
				isValidCombatHotbar(activeHotbar) ? activeHotbar : 1);
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
		return fits;
	}

	/**
	 * Puts all six stats at 60, which is 360 positive points, and raises earned to at least 360
	 * minus permanent bonuses. For example, that is 330 with Jonin and no prestige; a higher
	 * existing total is kept.
	 */
	public static void setAllStatsToCap(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Set all stats to cap requires an entity.");
		}

		CompoundNBT data = getData(entity);
		for (String stat : STAT_KEYS) {
			data.func_74780_a(statKey(stat), STAT_CAP);
			data.func_74780_a(archetypeModifierKey(stat), 0.0D);
		}

		// Fund the new layout while keeping any higher earned total already present.
		double requiredOrdinaryEarned = Math.max(0.0D, getPositiveAllocatedNoInit(data)
				- getSacrificeCreditsNoInit(data) - getPermanentBuildPointBonusNoInit(data));
		data.func_74780_a("earned_build_points", Math.max(
				data.func_74769_h("earned_build_points"), requiredOrdinaryEarned));
		recalculateBuildPoints(entity);
		syncGeneratedStatPointMirror(entity);
		applyDerivedStats(entity);
	}

	/**
	 * Sets the movement flag and then rebuilds derived stats.
	 */
	public static void setBodyFlickerActive(Entity entity, boolean active) {
		if (entity == null) {
			throw new IllegalArgumentException("Body Flicker state mutation requires an entity.");
		}
		ShinobiProfile.setMovementFlag(entity, RETIRED_BODY_FLICKER_MOVEMENT_FLAG, active);
		applyDerivedStats(entity);
	}

	/** Returns the Body Flicker movement flag from the shared Shinobi profile. */
	public static boolean isBodyFlickerActive(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Body Flicker state lookup requires an entity.");
		}
		return ShinobiProfile.isMovementFlagActive(entity, RETIRED_BODY_FLICKER_MOVEMENT_FLAG);
	}

	/**
	 * Rebuilds everything derived from the build. It clamps stored chakra to the max, then, for
	 * living entities, rewrites each fixed-id attribute modifier, reconciles dojutsu and Akimichi
	 * speed, removes legacy modifiers, and finally fits current health to the new maximum.
	 * Repeated calls leave modifiers untouched when their amounts have not changed.
	 */
	public static void applyDerivedStats(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Derived stat application requires an entity.");
		}

		ShinobiProfile.clearMovementFlag(entity, RETIRED_BODY_FLICKER_MOVEMENT_FLAG);
		// Clamp the current chakra to the max derived from the Chakra stat.
		double maxChakra = getMaxChakra(entity);
		// Only lowers chakra; chakra below the max is kept, not refilled.
		double currentChakra = Math.min(JutsuCombatService.getRawChakra(entity, "derived stats chakra clamp"),
				maxChakra);
		JutsuCombatService.setRawChakra(entity, currentChakra, maxChakra, "derived stats chakra clamp");

		if (entity instanceof LivingEntity) {
			LivingEntity living = (LivingEntity) entity;
			// Health is sampled before any modifier changes, so the refill decision is based on
			// the old maximum.
			double previousMaxHealth = living.func_110138_aP();
			// Only players within 0.001 of full health are refilled when their maximum grows;
			// other entities keep their current health.
			boolean refillOnMaxIncrease = entity instanceof PlayerEntity
					&& living.func_110143_aJ() >= previousMaxHealth - 1.0E-3F;
			// The dojutsu bonus is read before the modifiers are rewritten and applied afterwards
			// as a MULTIPLY_TOTAL modifier.
			double dojutsuSpeed = getDojutsuMovementSpeedBonus(entity);

			// Players get +30 flat maximum health; non-players get 0, which removes the modifier.
			applyAttribute(living, Attributes.field_233818_a_, STARTER_HEALTH_MODIFIER_ID, "Icee Starter Health",
					entity instanceof PlayerEntity ? 30.0D : 0.0D);
			// Fortitude health applies to every living entity, but the level bonus only to
			// players. A mob with 10 Fortitude gets just 50 extra health.
			applyAttribute(living, Attributes.field_233818_a_, HEALTH_MODIFIER_ID, "Icee Fortitude Health",
					getFortitudeHealthBonus(getEffectiveStat(entity, STAT_FORTITUDE))
							+ (entity instanceof PlayerEntity
									? getLevelHealthBonus(ProgressionSystem.getLevel(entity)) : 0.0D));
			// A zero amount leaves no nonzero modifier under this id; the same holds for the other
			// removed ids below.
			applyAttribute(living, Attributes.field_233818_a_, REMOVED_MEDICAL_HEALTH_MODIFIER_ID,
					"Icee Removed Medical Health", 0.0D);
			applyAttribute(living, Attributes.field_233821_d_, BASE_PLAYER_SPEED_MODIFIER_ID,
					"Icee Base Player Movement Speed",
					entity instanceof PlayerEntity ? BASE_PLAYER_MOVEMENT_SPEED - VANILLA_PLAYER_MOVEMENT_SPEED : 0.0D);
			// Agility speed applies to any living entity, based on the effective stat from its
			// build; for example, 20 Agility adds 0.013.
			applyAttribute(living, Attributes.field_233821_d_, SPEED_MODIFIER_ID, "Icee Agility Movement",
					getAgilityMovementSpeedBonusForStat(getEffectiveStat(entity, STAT_AGILITY)));
			applyAttribute(living, Attributes.field_233821_d_, REMOVED_SPEED_MODIFIER_ID, "Icee Removed Speed", 0.0D);
			applyAttribute(living, Attributes.field_233826_i_, STORY_OUTFIT_ARMOR_MODIFIER_ID,
					"Icee Story Outfit Armor", StoryOutfitBonuses.armorPoints(entity));
			applyAttribute(living, Attributes.field_233827_j_, STORY_OUTFIT_TOUGHNESS_MODIFIER_ID,
					"Icee Story Outfit Toughness", StoryOutfitBonuses.toughnessPoints(entity));
			applyAttribute(living, Attributes.field_233818_a_, STORY_OUTFIT_HEALTH_MODIFIER_ID,
					"Icee Story Outfit Health", StoryOutfitBonuses.maxHealthPoints(entity));
			// Added as a flat amount equal to the set's fraction of the normal speed baseline; it
			// is 0 without the set.
			applyAttribute(living, Attributes.field_233821_d_, STORY_OUTFIT_SPEED_MODIFIER_ID,
					"Icee Story Outfit Speed", getStoryOutfitMovementSpeedBonus(living));
			applyAttribute(living, Attributes.field_233821_d_, REMOVED_BODY_FLICKER_SPEED_MODIFIER_ID,
					"Icee Removed Body Flicker Speed", 0.0D);
			// Uses the bonus sampled before the rewrites. replaceDojutsuMovementSpeedModifier
			// skips the write when the amount and operation are unchanged.
			reconcileDojutsuMovementSpeed(living, dojutsuSpeed);
			// The Akimichi stage-five speed ceiling is reconciled after every movement modifier above.
			AkimichiJutsuSystem.reconcileStageFiveMovementSpeedCeiling(living);
			// Attack damage and armor modifiers under the legacy ids are removed on every refresh.
			// Strength affects damage only through the lane multipliers that scale hits.
			clearLegacyStrengthAttackDamageModifier(living.func_110148_a(Attributes.field_233823_f_));
			removeLegacyFortitudeArmorModifier(living);

			// Health is clamped down when the maximum shrank, and raised to the new maximum only
			// for players who were full before.
			if (living.func_110143_aJ() > living.func_110138_aP()) {
				living.func_70606_j(living.func_110138_aP());
			} else if (refillOnMaxIncrease && living.func_110138_aP() > previousMaxHealth) {
				// A player at full health stays full when max health increases.
				living.func_70606_j(living.func_110138_aP());
			}
		}
	}

	/** Returns the normal movement speed from the base value, player base bonus, agility and outfit bonus. */
	public static double getNormalDerivedMovementSpeed(Entity entity) {
		if (!(entity instanceof LivingEntity)) {
			return 0.0D;
		}
		ModifiableAttributeInstance movement = ((LivingEntity) entity).func_110148_a(Attributes.field_233821_d_);
		if (movement == null) {
			return 0.0D;
		}
		double playerBaseBonus = entity instanceof PlayerEntity
				? BASE_PLAYER_MOVEMENT_SPEED - VANILLA_PLAYER_MOVEMENT_SPEED : 0.0D;
		double agilityBonus = getAgilityMovementSpeedBonusForStat(getEffectiveStat(entity, STAT_AGILITY));
		// Starts from the attribute's base value, not its current value, so other active
		// modifiers, such as dojutsu speed, do not feed into the result. A negative sum floors at
		// 0.
		double normal = Math.max(0.0D, movement.func_111125_b() + playerBaseBonus + agilityBonus);
		return normal * StoryOutfitBonuses.increaseMultiplier(entity, StoryOutfitSets.SetBonus.MOVE_SPEED);
	}

	/** Calculates the story outfit movement set bonus on top of the normal speed baseline. */
	static double getStoryOutfitMovementSpeedBonus(LivingEntity living) {
		if (!StoryOutfitBonuses.hasSetBonus(living, StoryOutfitSets.SetBonus.MOVE_SPEED)) {
			return 0.0D;
		}
		ModifiableAttributeInstance movement = living.func_110148_a(Attributes.field_233821_d_);
		if (movement == null) {
			return 0.0D;
		}
		double playerBaseBonus = living instanceof PlayerEntity
				? BASE_PLAYER_MOVEMENT_SPEED - VANILLA_PLAYER_MOVEMENT_SPEED : 0.0D;
		double normal = Math.max(0.0D, movement.func_111125_b() + playerBaseBonus
				+ getAgilityMovementSpeedBonusForStat(getEffectiveStat(living, STAT_AGILITY)));
		// The bonus is the set's fraction of the normal speed, so it grows with Agility. It uses
		// the same inputs as getNormalDerivedMovementSpeed, minus the outfit multiplier.
		return normal * StoryOutfitSets.SetBonus.MOVE_SPEED.amount();
	}

	/**
	 * Strength lane multiplier: 1 plus the lane damage curve at effective Strength.
	 */
	public static double getDamageMultiplier(Entity entity) {
		return getLaneDamageMultiplier(entity, STAT_STRENGTH);
	}

	public static double getLaneDamageMultiplier(Entity entity, String stat) {
		String key = laneDamageStat(stat);
		return getLaneDamageMultiplierForStat(getEffectiveStat(entity, key));
	}

	/**
	 * Fortitude has no damage lane of its own and maps to Strength. Every other known stat is its
	 * own lane, and unknown names throw.
	 */
	public static String laneDamageStat(String stat) {
		String key = requireBuildStat(stat);
		return STAT_FORTITUDE.equals(key) ? STAT_STRENGTH : key;
	}

	/**
	 * For example, 20 gives 1.3, 40 gives 1.45, 60 gives 1.5 and -20 gives 0.7; above 60 the
	 * 0.0025 rate keeps adding.
	 */
	public static double getLaneDamageMultiplierForStat(double statValue) {
		return 1.0D + LANE_DAMAGE_CURVE.contribution(statValue);
	}

	/** Strength damage multiplier; uses the shared lane damage curve. */
	public static double getStrengthDamageMultiplierForStat(double strength) {
		requireFiniteStrength(strength);
		// No Strength input is clamped because the damage curve intentionally accepts below-zero
		// values, and above-range values extrapolate along the final supplied curve band.
		return getLaneDamageMultiplierForStat(strength);
	}

	/**
	 * Scales an outgoing hit by the multiplier of the given stat lane.
	 */
	public static float scaleOutgoingDamageForLane(Entity entity, String stat, float amount) {
		return (float) (amount * getLaneDamageMultiplier(entity, stat));
	}

	/**
	 * Maps a stat value to its numeric contribution using three additive positive bands
	 * and a separate rate for negative values.
	 */
	public static final class BandedCurve {
		private final double bandOneRate;
		private final double bandTwoRate;
		private final double bandThreeRate;
		private final double negativeRate;

		public BandedCurve(double bandOneRate, double bandTwoRate, double bandThreeRate, double negativeRate) {
			this.bandOneRate = bandOneRate;
			this.bandTwoRate = bandTwoRate;
			this.bandThreeRate = bandThreeRate;
			this.negativeRate = negativeRate;
		}

		/**
		 * The value accumulated over the bands from 0 up to the stat, or the stat times the
		 * negative rate below 0.
		 */
		public double contribution(double stat) {
			return banded(stat, bandOneRate, bandTwoRate, bandThreeRate, negativeRate);
		}

		/**
		 * The marginal rate at a point. A band edge belongs to the upper band, so 20 reports the
		 * second rate and 40 the third.
		 */
		public double rateAt(double stat) {
			if (stat < 0.0D) return negativeRate;
			if (stat < BAND_ONE_END) return bandOneRate;
			if (stat < BAND_TWO_END) return bandTwoRate;
			return bandThreeRate;
		}

		/** Rate at the given stat relative to the first band's rate. */
		public double relativeValueAt(double stat) {
			return bandOneRate == 0.0D ? 0.0D : rateAt(stat) / bandOneRate;
		}

		public double bandOneRate() { return bandOneRate; }
		public double bandTwoRate() { return bandTwoRate; }
		public double bandThreeRate() { return bandThreeRate; }
		public double negativeRate() { return negativeRate; }
	}

	/** Integrates 0-20 @+band1, 20-40 @+band2, 40+ @+band3; negative values use their own rate. */
	public static double banded(
			double stat,
			double rate0to20,
			double rate20to40,
			double rate40plus,
			double negativeRate) {
		// Non-finite input throws, so NaN never reaches attributes or damage.
		if (!Double.isFinite(stat)) {
			throw new IllegalArgumentException("Banded stat curve requires a finite stat value: " + stat + ".");
		}
		if (stat < 0.0D) {
			return stat * negativeRate;
		}
		// For example, with rates 5, 3 and 0.5, a stat of 45 gives 20*5 + 20*3 + 5*0.5 = 162.5; -4
		// with a negative rate of 2 gives -8.
		double total = Math.min(stat, BAND_ONE_END) * rate0to20;
		if (stat > BAND_ONE_END) {
			total += (Math.min(stat, BAND_TWO_END) - BAND_ONE_END) * rate20to40;
		}
		if (stat > BAND_TWO_END) {
			total += (stat - BAND_TWO_END) * rate40plus;
		}
		return total;
	}

	/**
	 * Returns true only when a modifier with the legacy id was present and removed; a null
	 * instance returns false.
	 */
	static boolean clearLegacyStrengthAttackDamageModifier(
			ModifiableAttributeInstance instance) {
		if (instance != null && instance.func_111127_a(LEGACY_STRENGTH_ATTACK_MODIFIER_ID) != null) {
			// Remove the retired Strength attack damage modifier.
			instance.func_188479_b(LEGACY_STRENGTH_ATTACK_MODIFIER_ID);
			return true;
		}
		return false;
	}

	/**
	 * Returns the largest active dojutsu movement speed bonus; bonuses from different dojutsu do not stack.
	 */
	static double getDojutsuMovementSpeedBonus(Entity entity) {
		double sharingan = UchihaJutsuCastHelper.getSharinganSpeedBonus(entity);
		double tenseigan = TenseiganJutsuCastHelper.getMovementSpeedBonus(entity);
		double rinnegan = RinneganJutsuCastHelper.getMovementSpeedBonus(entity);
		// Takes the largest of the three, so two active dojutsu give the larger bonus, not the
		// sum.
		return Math.max(sharingan, Math.max(tenseigan, rinnegan));
	}

	/** Reapplies the dojutsu movement speed modifier from the current dojutsu state. */
	public static void reconcileDojutsuMovementSpeed(LivingEntity living) {
		if (living == null) {
			throw new IllegalArgumentException("Dojutsu movement-speed reconciliation requires a living entity.");
		}
		reconcileDojutsuMovementSpeed(living, getDojutsuMovementSpeedBonus(living));
	}

	private static void reconcileDojutsuMovementSpeed(LivingEntity living, double value) {
		replaceDojutsuMovementSpeedModifier(
				living.func_110148_a(Attributes.field_233821_d_), value);
	}

	/** Replaces only the dedicated Dojutsu modifier when its end-state differs. */
	static AttributeModifier replaceDojutsuMovementSpeedModifier(
			ModifiableAttributeInstance instance, double value) {
		if (instance == null) {
			return null;
		}
		AttributeModifier existing = instance.func_111127_a(DOJUTSU_SPEED_MODIFIER_ID);
		// The existing modifier is kept when both its amount (within 1e-7) and its operation
		// match, which avoids a remove-and-add on every refresh.
		if (existing != null && Math.abs(existing.func_111164_d() - value) < 1.0E-7D
				&& existing.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
			return existing;
		}
		instance.func_188479_b(DOJUTSU_SPEED_MODIFIER_ID);
		// A zero bonus leaves the attribute with no dojutsu modifier and returns null.
		if (value == 0.0D) {
			return null;
		}
		AttributeModifier modifier = new AttributeModifier(DOJUTSU_SPEED_MODIFIER_ID, "Icee Dojutsu Speed", value,
				AttributeModifier.Operation.MULTIPLY_TOTAL);
		instance.func_233769_c_(modifier);
		return modifier;
	}

	/**
	 * This single-argument form always uses the physical Fortitude curve.
	 */
	public static double getIncomingDamageMultiplier(Entity entity) {
		return getIncomingDamageMultiplierForStat(getEffectiveStat(entity, STAT_FORTITUDE));
	}

	/** Damage-taken multiplier for the given defense lane; other lanes are unscaled. */
	public static double getIncomingDamageMultiplier(Entity entity, ShinobiStatLanes.DefenseLane lane) {
		if (lane == ShinobiStatLanes.DefenseLane.PHYSICAL) {
			return getPhysicalDamageTakenMultiplierForStat(getEffectiveStat(entity, STAT_FORTITUDE));
		}
		if (lane == ShinobiStatLanes.DefenseLane.NINJUTSU) {
			return getNinjutsuDamageTakenMultiplierForStat(
					getEffectiveStat(entity, STAT_CHAKRA));
		}
		if (lane == ShinobiStatLanes.DefenseLane.DOJUTSU) {
			return getDojutsuDamageTakenMultiplierForStat(
					getEffectiveStat(entity, STAT_GENJUTSU));
		}
		// Lanes other than physical, ninjutsu and dojutsu, including a null lane, return 1.
		return 1.0D;
	}

	/** Genjutsu gives a small floor-limited defense against Dojutsu attacks. */
	public static double getDojutsuDamageTakenMultiplierForStat(double genjutsu) {
		if (!Double.isFinite(genjutsu)) {
			throw new IllegalArgumentException("Dojutsu defense requires a finite Genjutsu value: "
					+ genjutsu + ".");
		}
		// For example, 30 Genjutsu gives 1 - 0.09 = 0.91. Negative Genjutsu raises damage taken
		// above 1, and there is no ceiling.
		return Math.max(DOJUTSU_TAKEN_MIN_MULTIPLIER, 1.0D - genjutsu * DOJUTSU_TAKEN_PER_POINT);
	}

	public static double getIncomingDamageMultiplierForStat(double fortitude) {
		return getPhysicalDamageTakenMultiplierForStat(fortitude);
	}

	/**
	 * For example, 40 Fortitude gives 1 - 0.2 = 0.8, and -20 gives 1 + 0.1 = 1.1.
	 */
	public static double getPhysicalDamageTakenMultiplierForStat(double fortitude) {
		return 1.0D - FORTITUDE_PHYSICAL_TAKEN_CURVE.contribution(fortitude);
	}

	/** Chakra is the stat that reduces incoming ninjutsu damage. */
	public static double getNinjutsuDamageTakenMultiplierForStat(double chakra) {
		return 1.0D - CHAKRA_NINJUTSU_TAKEN_CURVE.contribution(chakra);
	}

	/**
	 * For example, 20 Medical gives 0.8 and -20 gives 1.2, so sacrificed Medical lengthens
	 * effects.
	 */
	public static double getStatusDurationMultiplierForStat(double medical) {
		requireFiniteMedical(medical);
		return 1.0D - MEDICAL_STATUS_DURATION_CURVE.contribution(medical);
	}

	/**
	 * Non-players are never scaled. For players, the Medical curve and the outfit reduction both
	 * apply.
	 */
	public static double getStatusDurationMultiplier(Entity entity) {
		if (!(entity instanceof PlayerEntity)) {
			return 1.0D;
		}
		// The Medical reduction and the status-resist outfit bonus multiply together.
		return getStatusDurationMultiplierForStat(getEffectiveStat(entity, STAT_MEDICAL))
				* StoryOutfitBonuses.reductionMultiplier(entity, StoryOutfitSets.SetBonus.STATUS_RESIST);
	}

	/**
	 * Zero or negative tick counts and non-players pass through unchanged. For example, 100 ticks
	 * at 0.8 become 80, and a single tick stays at least 1.
	 */
	public static int scaleIncomingStatusTicks(Entity entity, int ticks) {
		if (ticks <= 0 || !(entity instanceof PlayerEntity)) {
			return ticks;
		}
		double multiplier = getStatusDurationMultiplier(entity);
		if (multiplier == 1.0D) {
			return ticks;
		}

		// Preserve positive harmful effects at one tick so rounding cannot accidentally erase them.
		return scaleCooldownTicksWithMultiplier(ticks, multiplier);
	}

	public static double getAgilityMovementSpeedBonusForStat(double agility) {
		// This is a bonus on top of the player's current normal attribute, not new total speed.
		return AGILITY_SPEED_CURVE.contribution(agility);
	}

	/**
	 * Expresses the Agility bonus as a percentage of 0.1: 60 Agility gives 0.028, shown as 28.
	 */
	public static double getAgilityMovementPercentForStat(double agility) {
		return getAgilityMovementSpeedBonusForStat(agility) / VANILLA_PLAYER_MOVEMENT_SPEED * 100.0D;
	}

	/**
	 * Both of these public names return the same standard-curve multiplier.
	 */
	public static double getStandardCooldownMultiplierForStat(double statValue) {
		return standardCooldownMultiplierForStat(statValue);
	}

	public static double getLaneCooldownMultiplierForStat(double statValue) {
		return standardCooldownMultiplierForStat(statValue);
	}

	/**
	 * Multiplier on healing from effective Medical; for example, 1.5 at 40.
	 */
	public static double getHealingMultiplier(Entity entity) {
		return getMedicalHealingMultiplierForStat(getEffectiveStat(entity, STAT_MEDICAL));
	}

	public static double getMedicalHealingMultiplierForStat(double medical) {
		requireFiniteMedical(medical);
		return 1.0D + MEDICAL_HEALING_CURVE.contribution(medical);
	}

	/**
	 * Cooldown multiplier for the Medical lane; scaleCooldownTicksForStat picks it when the stat
	 * key is medical.
	 */
	public static double getMedicalCooldownMultiplierForStat(double medical) {
		requireFiniteMedical(medical);
		return 1.0D - LANE_COOLDOWN_CURVE.contribution(medical);
	}

	public static double getChakraCostMultiplier(Entity entity) {
		// The Chakra stat reduction and the chakra-cost outfit bonus multiply together.
		return getChakraCostMultiplierForStat(getEffectiveStat(entity, STAT_CHAKRA))
				* StoryOutfitBonuses.reductionMultiplier(entity, StoryOutfitSets.SetBonus.CHAKRA_COST);
	}

	public static double getChakraCostMultiplierForStat(double statValue) {
		if (!Double.isFinite(statValue)) {
			throw new IllegalArgumentException("Chakra cost scaling requires a finite stat value: " + statValue + ".");
		}
		// For example, 20 Chakra gives 0.94 and -20 gives 1.06.
		return 1.0D - CHAKRA_COST_CURVE.contribution(statValue);
	}

	/** Uses the jutsu's primary scaling stat; requirements without a valid one fall back to Chakra. */
	public static String cooldownScalingStat(JutsuRequirement requirement) {
		if (requirement == null || !isBuildStat(requirement.getScalingStat())) {
			return STAT_CHAKRA;
		}
		// Returns the normalized form, so a requirement naming "Medical" resolves to medical.
		return normalizeStat(requirement.getScalingStat());
	}

	/**
	 * Non-positive neutral cooldowns return 0. Otherwise the stat-based scaling runs first, and
	 * the outfit cooldown set bonus then scales the already rounded result; each step keeps at
	 * least 1 tick.
	 */
	public static int scaleCooldownTicks(Entity entity, JutsuRequirement requirement, int neutralTicks) {
		if (neutralTicks <= 0) {
			return 0;
		}

		String stat = cooldownScalingStat(requirement);
		int scaled = scaleCooldownTicksForStat(stat, getEffectiveStat(entity, stat), neutralTicks);
		return StoryOutfitBonuses.hasSetBonus(entity, StoryOutfitSets.SetBonus.COOLDOWN)
				? scaleCooldownTicksWithMultiplier(scaled, 1.0D - StoryOutfitSets.SetBonus.COOLDOWN.amount())
				: scaled;
	}

	/** Standard-curve cooldown scaling for a stat value. */
	public static int scaleCooldownTicksForStat(double statValue, int neutralTicks) {
		if (neutralTicks <= 0) {
			return 0;
		}

		return scaleCooldownTicksWithMultiplier(neutralTicks, standardCooldownMultiplierForStat(statValue));
	}

	/**
	 * The key is compared exactly against the lowercase stat name, so callers pass normalized keys
	 * such as those cooldownScalingStat returns.
	 */
	public static int scaleCooldownTicksForStat(String statKey, double statValue, int neutralTicks) {
		if (neutralTicks <= 0) {
			return 0;
		}
		// Medical has its own cooldown multiplier; every other stat uses the standard curve.
		double multiplier = STAT_MEDICAL.equals(statKey)
				? getMedicalCooldownMultiplierForStat(statValue)
				: standardCooldownMultiplierForStat(statValue);
		return scaleCooldownTicksWithMultiplier(neutralTicks, multiplier);
	}

	private static double standardCooldownMultiplierForStat(double statValue) {
		requireFiniteCooldownStat(statValue);
		return 1.0D - LANE_COOLDOWN_CURVE.contribution(statValue);
	}

	/**
	 * Rounds to the nearest tick in long arithmetic. Results at or above Integer.MAX_VALUE
	 * saturate there, and anything that rounds to 0 or below becomes 1. For example, 3 ticks at
	 * 0.76 give 2.
	 */
	private static int scaleCooldownTicksWithMultiplier(int neutralTicks, double multiplier) {
		long rounded = Math.round(neutralTicks * multiplier);
		if (rounded >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		// Keep cooldowns observable even at the maximum stat reduction.
		return Math.max(1, (int) rounded);
	}

	/**
	 * Normalizes first, so "Strength" is accepted; null normalizes to empty and is rejected.
	 */
	public static boolean isBuildStat(String stat) {
		String key = normalizeStat(stat);
		for (String candidate : STAT_KEYS) {
			if (candidate.equals(key)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCombatMode(Entity entity) {
		return getData(entity).func_74767_n("combat_mode");
	}

	/**
	 * Writes the flag, refreshes melee reach for living entities, and then notifies a server
	 * player.
	 */
	public static void setCombatMode(Entity entity, boolean value) {
		getData(entity).func_74757_a("combat_mode", value);
		if (entity instanceof LivingEntity) {
			LegendaryWeaponCombatEvents.updateMeleeReach((LivingEntity) entity);
		}
		sendMessage(entity, value ? "Shinobi combat mode enabled." : "Shinobi combat mode disabled.", true);
	}

	/**
	 * Reads the slot on whichever hotbar is active.
	 */
	public static String getCombatSlot(Entity entity, int slot) {
		return getCombatSlot(entity, getActiveCombatHotbar(entity), slot);
	}

	/**
	 * Bounds are checked before getData. getData makes sure all 24 slots exist, so an unassigned
	 * slot reads as an empty string.
	 */
	public static String getCombatSlot(Entity entity, int hotbar, int slot) {
		if (!isValidSlot(slot)) {
			throw new IllegalArgumentException("Invalid combat slot: " + slot);
		}
		requireValidCombatHotbar(hotbar);
		CompoundNBT data = getData(entity);
		String key = slotKey(hotbar, slot);
		return data.func_74779_i(key);
	}

	/**
	 * Checks the same slot number on all three hotbars; an empty or null id never matches.
	 */
	public static boolean hasCombatSlotAssignment(Entity entity, int slot, String requirementId) {
		if (!isValidSlot(slot)) {
			throw new IllegalArgumentException("Invalid combat slot: " + slot);
		}
		if (requirementId == null || requirementId.isEmpty()) {
			return false;
		}
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			if (requirementId.equals(getCombatSlot(entity, hotbar, slot))) {
				return true;
			}
		}
		return false;
	}

	public static void setCombatSlot(Entity entity, int slot, String requirementId) {
		setCombatSlot(entity, getActiveCombatHotbar(entity), slot, requirementId);
	}

	/**
	 * Unlike saved data, a live assignment is validated strictly and throws on a null, padded,
	 * unknown or incompatible id. The empty string clears the slot.
	 */
	public static void setCombatSlot(Entity entity, int hotbar, int slot, String requirementId) {
		if (!isValidSlot(slot)) {
			throw new IllegalArgumentException("Invalid combat slot: " + slot);
		}
		requireValidCombatHotbar(hotbar);
		validateCombatSlotRequirement(
				slot,
				requirementId,
				"combat slot " + slot + " assignment");
		getData(entity).func_74778_a(slotKey(hotbar, slot), requirementId);
	}

	public static void clearCombatSlot(Entity entity, int slot) {
		setCombatSlot(entity, slot, "");
	}

	public static void clearCombatSlot(Entity entity, int hotbar, int slot) {
		setCombatSlot(entity, hotbar, slot, "");
	}

	/**
	 * Returns the stored value, which getData keeps within 1-3.
	 */
	public static int getActiveCombatHotbar(Entity entity) {
		return getData(entity).func_74762_e(ACTIVE_COMBAT_HOTBAR_KEY);
	}

	public static void setActiveCombatHotbar(Entity entity, int hotbar) {
		requireValidCombatHotbar(hotbar);
		getData(entity).func_74768_a(ACTIVE_COMBAT_HOTBAR_KEY, hotbar);
	}

	/**
	 * Wraps around: forward from 3 goes to 1, and backward from 1 goes to 3.
	 */
	public static int cycleCombatHotbar(Entity entity, boolean backwards) {
		int next = nextCombatHotbar(getActiveCombatHotbar(entity), backwards);
		setActiveCombatHotbar(entity, next);
		return next;
	}

	public static int nextCombatHotbar(int current, boolean backwards) {
		requireValidCombatHotbar(current);
		if (backwards) {
			return current == 1 ? COMBAT_HOTBAR_COUNT : current - 1;
		}
		return current == COMBAT_HOTBAR_COUNT ? 1 : current + 1;
	}

	public static boolean isValidCombatHotbar(int hotbar) {
		return hotbar >= 1 && hotbar <= COMBAT_HOTBAR_COUNT;
	}

	/**
	 * Slots are numbered from 1, matching slotKey and isCombatSlotCompatible.
	 */
	public static boolean isValidSlot(int slot) {
		return slot >= 1 && slot <= COMBAT_SLOT_COUNT;
	}

	public static boolean isNormalSlot(int slot) {
		return slot >= 1 && slot <= NORMAL_SLOT_COUNT;
	}

	public static boolean isModeSlot(int slot) {
		return slot == MODE_SLOT;
	}

	public static boolean isDojutsuSlot(int slot) {
		return slot == DOJUTSU_SLOT;
	}

	/**
	 * Exact, case-sensitive match against the five release keys; null returns false.
	 */
	public static boolean isBasicRelease(String releaseKey) {
		for (String release : BASIC_RELEASES) {
			if (release.equals(releaseKey)) {
				return true;
			}
		}
		return false;
	}

	/** Rewrites saved slot ids to their current form and clears those that no longer resolve. */
	static boolean sanitizeSavedCombatSlotRequirements(CompoundNBT data) {
		if (data == null) {
			throw new IllegalArgumentException("Saved combat slot sanitization requires build data.");
		}
		boolean changed = false;
		for (int hotbar = 1; hotbar <= COMBAT_HOTBAR_COUNT; hotbar++) {
			for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
				String key = slotKey(hotbar, slot);
				// Missing or non-string entries are skipped here and left for getData's own checks
				// to fill in or reject.
				if (!data.func_74764_b(key) || !data.func_150297_b(key, TAG_STRING)) {
					continue;
				}
				String original = data.func_74779_i(key);
				String sanitized = sanitizeSavedCombatSlotRequirement(slot, original);
				if (!sanitized.equals(original)) {
					data.func_74778_a(key, sanitized);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Refreshes the stored available balance as floor(earned + permanent + refund - positive),
	 * never below 0. For example, 44 earned, a 10-point Chunin bonus, 15 raw negatives (a refund
	 * of 7) and 60 positive points give 54 + 7 - 60 = 1.
	 */
	private static void recalculateBuildPoints(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Build point recalculation requires an entity.");
		}
		// Reads the root directly instead of through getData, so it can run inside getData itself.
		// A missing or mistyped root throws.
		CompoundNBT data = requireBuildRoot(entity.getPersistentData(), "Shinobi build root for point recalculation");
		double available = getEffectiveEarnedBuildPointsNoInit(data)
				+ getSacrificeCreditsNoInit(data) - getPositiveAllocatedNoInit(data);
		data.func_74780_a("build_points", Math.max(0.0D, Math.floor(available)));
		entity.getPersistentData().func_218657_a(ROOT_KEY, data);
	}

	/**
	 * Goes through getData, so the compound checked is the same live compound that was just
	 * edited.
	 */
	private static boolean isBudgetValid(Entity entity) {
		CompoundNBT data = getData(entity);
		return isBudgetValidNoInit(data);
	}

	/**
	 * Checks a full draft against a copy of the current build, and notify controls whether the
	 * reason for a failure is sent to the player. All six stats must be present as numbers and lie
	 * within -20..60, no confirmed stat may move back toward zero, and the whole candidate must
	 * fit the budget.
	 */
	private static boolean validateStatDraft(Entity entity, CompoundNBT draftStats, boolean notify) {
		if (entity == null) {
			throw new IllegalArgumentException("Stat draft validation requires an entity.");
		}
		if (draftStats == null) {
			throw new IllegalArgumentException("Stat draft validation requires draft stats.");
		}
		// Reject unknown keys before reading any values.
		for (String key : draftStats.func_150296_c()) {
			if (!isBuildStat(key)) {
				throw new IllegalArgumentException("Stat draft contains unknown build stat '" + key + "'.");
			}
		}
		CompoundNBT currentData = getData(entity);
		CompoundNBT candidate = currentData.func_74737_b();

		for (String stat : STAT_KEYS) {
			// The first failing stat ends validation, so at most one message is sent.
			if (!draftStats.func_150297_b(stat, TAG_ANY_NUMERIC)) {
				if (notify) {
					sendMessage(entity, "Stat draft is missing " + getStatDisplayName(stat) + ".", true);
				}
				return false;
			}

			double desired = draftStats.func_74769_h(stat);
			if (desired < STAT_MIN || desired > STAT_MAX) {
				if (notify) {
					sendMessage(entity, getStatDisplayName(stat) + " must be between " + STAT_MIN + " and " + STAT_MAX + ".", true);
				}
				return false;
			}
			double current = currentData.func_74769_h(statKey(stat));
			// Without a reset token, confirmed allocations can only move further from zero.
			if (movesCommittedStatTowardZero(current, desired)) {
				if (notify) {
					sendMessage(entity,
							getStatDisplayName(stat) + " is already confirmed. Use a stat reset token to undo it.",
							true);
				}
				return false;
			}

			candidate.func_74780_a(statKey(stat), desired);
		}

		if (!isBudgetValidNoInit(candidate)) {
			if (notify) {
				// The sacrifice cap gets its own message because adding points elsewhere cannot
				// fix it.
				if (getRawSacrificeCreditsNoInit(candidate) > SACRIFICE_CREDIT_CAP) {
					sendMessage(entity, "Sacrifice credit cap reached.", true);
				} else {
					sendMessage(entity, "That stat layout exceeds your build budget.", true);
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * For example, 10 to 8 or -5 to -3 returns true, while 10 to 12, -5 to -8 and any move from 0
	 * return false. -5 to 2 also returns true, because it passes through zero.
	 */
	private static boolean movesCommittedStatTowardZero(double current, double desired) {
		if (current > 0.0D) {
			return desired < current;
		}
		if (current < 0.0D) {
			return desired > current;
		}
		return false;
	}

	/**
	 * The budget rule shared by every stat change: raw negatives may total at most 40, and earned
	 * points plus permanent bonuses plus the refund must cover the positive allocation. It works
	 * on any compound, including unsaved copies.
	 */
	private static boolean isBudgetValidNoInit(CompoundNBT data) {
		if (getRawSacrificeCreditsNoInit(data) > SACRIFICE_CREDIT_CAP) {
			return false;
		}

		double available = getEffectiveEarnedBuildPointsNoInit(data)
				+ getSacrificeCreditsNoInit(data) - getPositiveAllocatedNoInit(data);
		return available >= 0.0D;
	}

	/**
	 * Adds the lore and prestige bonuses to the stored earned value. These bonuses are never
	 * written into earned_build_points.
	 */
	private static double getEffectiveEarnedBuildPointsNoInit(CompoundNBT data) {
		return data.func_74769_h("earned_build_points") + getPermanentBuildPointBonusNoInit(data);
	}

	/**
	 * For example, Jonin (30) with a stored prestige bonus of 15 gives 45; a negative prestige
	 * value counts as 0.
	 */
	private static int getPermanentBuildPointBonusNoInit(CompoundNBT data) {
		return getLoreRankNoInit(data).getBuildPointBonus()
				+ Math.max(0, data.func_74762_e(PRESTIGE_BUILD_POINT_BONUS_KEY));
	}

	private static LoreRank getLoreRankNoInit(CompoundNBT data) {
		// getData() has already rejected every unknown stored string.
		return LoreRank.fromSerializedName(data.func_74779_i(LORE_RANK_KEY));
	}

	/**
	 * Normalizes the name, rejects unknown stats, and returns the normalized key used to build NBT
	 * keys.
	 */
	private static String requireBuildStat(String stat) {
		String key = normalizeStat(stat);
		if (!isBuildStat(key)) {
			throw new IllegalArgumentException("Unknown build stat: " + stat);
		}
		return key;
	}

	/**
	 * These helpers compute the same sums as the public getters, but on a given compound, so
	 * copies can be checked without touching the entity.
	 */
	private static double getPositiveAllocatedNoInit(CompoundNBT data) {
		double total = 0.0D;
		for (String stat : STAT_KEYS) {
			total += Math.max(0.0D, data.func_74769_h(statKey(stat)));
		}
		return total;
	}

	private static double getRawSacrificeCreditsNoInit(CompoundNBT data) {
		double total = 0.0D;
		for (String stat : STAT_KEYS) {
			total += Math.max(0.0D, -data.func_74769_h(statKey(stat)));
		}
		return total;
	}

	private static double getSacrificeCreditsNoInit(CompoundNBT data) {
		return sacrificeRefundForNegativePoints(getRawSacrificeCreditsNoInit(data));
	}

	/**
	 * Runs JutsuCombatService.syncRawChakra after each change that can move points or max chakra.
	 */
	private static void syncGeneratedStatPointMirror(Entity entity) {
		JutsuCombatService.syncRawChakra(entity, "build stat point mirror sync");
	}

	/**
	 * hasClientMaxChakraMirror already rejects non-numeric or invalid values, so the only new
	 * failure here is a missing mirror.
	 */
	private static double requireClientMaxChakraMirror(Entity entity) {
		CompoundNBT data = entity.getPersistentData();
		if (!hasClientMaxChakraMirror(entity)) {
			throw new IllegalStateException("Client max chakra mirror is missing.");
		}
		double maxChakra = data.func_74769_h(CLIENT_MAX_CHAKRA_MIRROR_KEY);
		validateMaxChakra(maxChakra, "client max chakra mirror");
		return maxChakra;
	}

	/**
	 * For example, 0 Chakra gives 500 * 2.25 = 1125, and 60 Chakra gives (500 + 800 + 600 + 300) *
	 * 2.25 = 4950.
	 */
	public static double getMaxChakraForStat(double chakraStat) {
		if (!Double.isFinite(chakraStat)) {
			throw new IllegalArgumentException("Max chakra calculation requires a finite Chakra stat: "
					+ chakraStat + ".");
		}
		double previousCurve = Math.max(MIN_MAX_CHAKRA,
				BASE_MAX_CHAKRA + MAX_CHAKRA_CURVE.contribution(chakraStat));
		return previousCurve * MAX_CHAKRA_RESERVE_MULTIPLIER;
	}

	private static void validateMaxChakra(double maxChakra, String label) {
		if (!Double.isFinite(maxChakra) || maxChakra <= 0.0D) {
			throw new IllegalStateException(label + " must be finite and positive: " + maxChakra);
		}
	}

	/**
	 * True only when the entity's world reference is non-null and the flag checked on that world
	 * is set; an entity with no world is treated as not client.
	 */
	private static boolean isClientEntity(Entity entity) {
		return entity.field_70170_p != null && entity.field_70170_p.field_72995_K;
	}

	private static void requireFiniteStrength(double strength) {
		if (!Double.isFinite(strength)) {
			throw new IllegalArgumentException("Strength scaling requires a finite effective stat value: "
					+ strength + ".");
		}
	}

	private static void requireFiniteMedical(double medical) {
		if (!Double.isFinite(medical)) {
			throw new IllegalArgumentException("Medical scaling requires a finite effective stat value: "
					+ medical + ".");
		}
	}

	private static void requireFiniteCooldownStat(double statValue) {
		if (!Double.isFinite(statValue)) {
			throw new IllegalArgumentException("Cooldown scaling requires a finite effective stat value: "
					+ statValue + ".");
		}
	}

	/**
	 * Uses ADDITION, the operation for every modifier that applyDerivedStats writes through this
	 * helper.
	 */
	private static void applyAttribute(LivingEntity living, Attribute attribute, UUID uuid, String name, double value) {
		applyAttribute(living, attribute, uuid, name, value, AttributeModifier.Operation.ADDITION);
	}

	/**
	 * Entities lacking the attribute are skipped. An existing modifier with the same id, an amount
	 * within 1e-7 and the same operation is kept; otherwise it is removed and, for a nonzero
	 * amount, added again with the new value, so an amount of zero means no modifier.
	 */
	private static void applyAttribute(
			LivingEntity living,
			Attribute attribute,
			UUID uuid,
			String name,
			double value,
			AttributeModifier.Operation operation) {
		ModifiableAttributeInstance instance = living.func_110148_a(attribute);
		if (instance == null) {
			return;
		}

		AttributeModifier existing = instance.func_111127_a(uuid);
		if (existing != null && Math.abs(existing.func_111164_d() - value) < 1.0E-7D
				&& existing.func_220375_c() == operation) {
			return;
		}

		// Replace whatever modifier currently holds this UUID.
		instance.func_188479_b(uuid);
		if (value != 0.0D) {
			instance.func_233769_c_(new AttributeModifier(uuid, name, value, operation));
		}
	}

	/**
	 * Removes by id without checking first; nothing happens when the modifier is absent.
	 */
	private static void removeLegacyFortitudeArmorModifier(LivingEntity living) {
		ModifiableAttributeInstance armor = living.func_110148_a(Attributes.field_233826_i_);
		if (armor != null) {
			armor.func_188479_b(LEGACY_FORTITUDE_ARMOR_MODIFIER_ID);
		}
	}

	/**
	 * NBT key for a stat's stored allocation, such as stat_chakra; the name is normalized first.
	 */
	private static String statKey(String stat) {
		return "stat_" + normalizeStat(stat);
	}

	private static String archetypeModifierKey(String stat) {
		return "archetype_modifier_" + normalizeStat(stat);
	}

	/**
	 * A public, validated form of slotKey for callers that read slots directly from build data.
	 */
	public static String combatSlotDataKey(int hotbar, int slot) {
		requireValidCombatHotbar(hotbar);
		if (!isValidSlot(slot)) {
			throw new IllegalArgumentException("Invalid combat slot: " + slot);
		}
		return slotKey(hotbar, slot);
	}

	/**
	 * Hotbar 1 uses the shorter key form, so combat_slot_3 is hotbar 1 slot 3, while
	 * combat_hotbar_2_slot_3 is hotbar 2 slot 3.
	 */
	private static String slotKey(int hotbar, int slot) {
		return hotbar == 1
				? "combat_slot_" + slot
				: "combat_hotbar_" + hotbar + "_slot_" + slot;
	}

	private static void requireValidCombatHotbar(int hotbar) {
		if (!isValidCombatHotbar(hotbar)) {
			throw new IllegalArgumentException("Invalid combat hotbar: " + hotbar);
		}
	}

	/**
	 * Strict check for live assignments and loaded data. null throws IllegalArgumentException and
	 * empty means unassigned; padded, unregistered or slot-incompatible ids throw
	 * IllegalStateException with the source label.
	 */
	private static void validateCombatSlotRequirement(int slot, String requirementId, String source) {
		if (requirementId == null) {
			throw new IllegalArgumentException(source
					+ " requires a non-null jutsu requirement id. Use an empty string only for an unassigned slot.");
		}
		if (requirementId.isEmpty()) {
			return;
		}
		if (!requirementId.trim().equals(requirementId)) {
			throw new IllegalStateException(source + " contains padded jutsu requirement id: '"
					+ requirementId + "'.");
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException(source + " references unregistered jutsu requirement id: "
					+ requirementId);
		}
		if (!isCombatSlotCompatible(slot, requirement)) {
			throw new IllegalStateException(source + " references " + requirement.getSlotType()
					+ " requirement " + requirementId + " in incompatible slot " + slot + ".");
		}
	}

	/** Preserve recognizable loadouts while discarding stale saves within their exact slot. */
	private static String sanitizeSavedCombatSlotRequirement(int slot, String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			return "";
		}
		// Padded ids are cleared rather than trimmed.
		if (!requirementId.trim().equals(requirementId)) {
			return "";
		}
		// The registry's canonical form is tried first. Only if that fails is a fuzzy match for
		// the slot attempted, and its result is canonicalized again.
		requirementId = JutsuRequirementRegistry.canonicalBattleBarRequirementId(requirementId);
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			requirementId = resolveSavedCombatSlotRequirement(slot, requirementId);
			requirementId = JutsuRequirementRegistry.canonicalBattleBarRequirementId(requirementId);
			requirement = JutsuRequirementRegistry.get(requirementId);
		}
		// An id that resolves but belongs to another slot type is cleared as well.
		return requirement != null && isCombatSlotCompatible(slot, requirement) ? requirementId : "";
	}

	/**
	 * Scans every registered requirement compatible with this slot and returns the single match.
	 * No match, or two different matches, returns empty.
	 */
	private static String resolveSavedCombatSlotRequirement(int slot, String savedRequirementId) {
		String normalizedSavedId = normalizeSavedRequirementToken(savedRequirementId);
		if (normalizedSavedId.isEmpty()) {
			return "";
		}

		String matchedRequirementId = "";
		for (Map.Entry<String, JutsuRequirement> entry : JutsuRequirementRegistry.all().entrySet()) {
			String modernRequirementId = entry.getKey();
			JutsuRequirement requirement = entry.getValue();
			if (isCombatSlotCompatible(slot, requirement)
					&& savedRequirementMatches(normalizedSavedId, modernRequirementId, requirement)) {
				if (!matchedRequirementId.isEmpty() && !matchedRequirementId.equals(modernRequirementId)) {
					// Two different moves in the same slot cannot be safely inferred from a legacy
					// token. Leave the slot empty instead of choosing one arbitrarily.
					return "";
				}
				matchedRequirementId = modernRequirementId;
			}
		}
		return matchedRequirementId;
	}

	/**
	 * A saved token matches a requirement by its id, display name or selected move, after all
	 * three are normalized the same way.
	 */
	private static boolean savedRequirementMatches(
			String normalizedSavedId,
			String modernRequirementId,
			JutsuRequirement requirement) {
		// Accept exact matches and prefixed forms ending in "_" plus the same token.
		return tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(modernRequirementId))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(requirement.getDisplayName()))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(requirement.getSelectedMove()));
	}

	/**
	 * For example, katon_fire_ball matches fire_ball, but firefire_ball does not, because the
	 * suffix must follow an underscore. An empty suffix never matches.
	 */
	private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
		return suffix != null && !suffix.isEmpty()
				&& (value.equals(suffix) || value.endsWith("_" + suffix));
	}

	/**
	 * Lowercases with Locale.ROOT, keeps a-z and 0-9, turns each run of other characters into one
	 * underscore, and drops leading and trailing separators. For example, "  Fire Ball!! " becomes
	 * fire_ball.
	 */
	private static String normalizeSavedRequirementToken(String value) {
		if (value == null) {
			return "";
		}

		String lower = value.trim().toLowerCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		boolean previousSeparator = false;
		for (int index = 0; index < lower.length(); index++) {
			char c = lower.charAt(index);
			// Letters outside a-z, including accented ones, count as separators.
			boolean idChar = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
			if (idChar) {
				builder.append(c);
				previousSeparator = false;
			} else if (!previousSeparator && builder.length() > 0) {
				// Collapse runs of punctuation and spaces into a single separator.
				builder.append('_');
				previousSeparator = true;
			}
		}

		// Trailing underscores are trimmed here. Leading ones never appear, because separators are
		// skipped while the builder is empty.
		for (int length = builder.length(); length > 0 && builder.charAt(length - 1) == '_'; length--) {
			builder.deleteCharAt(length - 1);
		}
		return builder.toString();
	}

	/**
	 * Slots 1-6 accept slot type jutsu, slot 7 accepts mode and slot 8 accepts dojutsu; any other
	 * slot number accepts nothing.
	 */
	private static boolean isCombatSlotCompatible(int slot, JutsuRequirement requirement) {
		if (slot >= 1 && slot <= NORMAL_SLOT_COUNT) {
			return "jutsu".equals(requirement.getSlotType());
		}
		if (slot == MODE_SLOT) {
			return "mode".equals(requirement.getSlotType());
		}
		if (slot == DOJUTSU_SLOT) {
			return "dojutsu".equals(requirement.getSlotType());
		}
		return false;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Levels outside 1-100 throw, so build-point grants reject out-of-range levels instead of
	 * clamping them.
	 */
	private static void requireProgressionLevel(int level, String context) {
		if (level < 1 || level > 100) {
			throw new IllegalArgumentException(context + " requires level 1-"
					+ 100 + ": " + level);
		}
	}

	/**
	 * Requires a numeric tag of any width holding a finite value, which is read back as a double.
	 */
	private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(label + " must be finite: " + value);
		}
		return value;
	}

	private static double getRequiredNonNegativeNumber(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D) {
			throw new IllegalStateException(label + " cannot be negative: " + value);
		}
		return value;
	}

	/**
	 * After the finite and non-negative checks, rejects fractions such as 2.5, then returns the
	 * value read as an int.
	 */
	private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
		double value = getRequiredNonNegativeNumber(data, key, label);
		if (Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a whole number: " + value);
		}
		return data.func_74762_e(key);
	}

	/**
	 * Requires persistent data that holds a compound under the root key, and returns that
	 * compound.
	 */
	private static CompoundNBT requireBuildRoot(CompoundNBT root, String label) {
		if (root == null) {
			throw new IllegalArgumentException(label + " requires entity persistent data.");
		}
		if (!root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException(label + " must be a compound tag.");
		}
		return root.func_74775_l(ROOT_KEY);
	}

	/**
	 * Only server players receive messages; actionBar chooses between the action bar and chat.
	 */
	private static void sendMessage(Entity entity, String message, boolean actionBar) {
		if (entity instanceof ServerPlayerEntity) {
			((ServerPlayerEntity) entity).func_146105_b(new StringTextComponent(message), actionBar);
		}
	}
}
