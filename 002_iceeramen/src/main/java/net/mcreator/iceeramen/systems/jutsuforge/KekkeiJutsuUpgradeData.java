/*
 * Reads, checks and rewrites an entity's Kekkei jutsu upgrade tiers, kept as a compound under
 * DATA_KEY inside the shinobi build data. readBuildData turns that compound into an immutable
 * State: either valid, with a tier for each catalog definition, or invalid, with one reason and
 * all tiers zero. planAdvance builds a new compound from a valid State without touching the build
 * data. commitPlannedRoot writes such a compound, storedRootMatches compares the live compound
 * with the copy a State kept, and restoreStoredRoot writes that copy back or removes the key.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

public final class KekkeiJutsuUpgradeData {
	public static final String DATA_KEY = "iceeramen_kekkei_jutsu_upgrades";
	public static final String SCHEMA_VERSION_KEY = "schema_version";
	public static final String TIERS_KEY = "tiers";
	public static final int SCHEMA_VERSION = 1;

	/**
	 * NBT tag type ids used with the typed contains check: 3 is an int tag and 10 a compound tag.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_COMPOUND = 10;

	private KekkeiJutsuUpgradeData() {
	}

	/**
	 * A null entity counts as missing build data, and any RuntimeException thrown while fetching
	 * the build data becomes MALFORMED_BUILD_DATA instead of propagating.
	 */
	public static State read(Entity entity) {
		if (entity == null)
			return State.invalid(InvalidReason.MISSING_BUILD_DATA);
		try {
			return readBuildData(ShinobiBuildSystem.getData(entity));
		} catch (RuntimeException malformedBuildRoot) {
			return State.invalid(InvalidReason.MALFORMED_BUILD_DATA);
		}
	}

	public static int getTier(Entity entity, String requirementId) {
		KekkeiJutsuUpgradeDefinition definition = KekkeiJutsuUpgradeCatalog.get(requirementId);
		// Unknown ids give 0 without reading the entity, and an invalid State also gives 0, so
		// here a corrupt record looks the same as tier 0.
		return definition == null ? 0 : read(entity).getTier(definition.getRequirementId());
	}

	static State readBuildData(CompoundNBT buildData) {
		if (buildData == null)
			return State.invalid(InvalidReason.MISSING_BUILD_DATA);
		// An absent key is a valid record with every tier 0 and rootPresent false.
		if (!buildData.func_74764_b(DATA_KEY))
			return State.validMissingRoot();
		if (!buildData.func_150297_b(DATA_KEY, TAG_COMPOUND))
			return State.invalid(InvalidReason.WRONG_ROOT_TYPE);
		CompoundNBT root = buildData.func_74775_l(DATA_KEY);
		// The root must hold exactly schema_version and tiers, so any extra key makes the whole
		// record invalid.
		if (root.func_150296_c().size() != 2 || !root.func_150296_c().contains(SCHEMA_VERSION_KEY)
				|| !root.func_150296_c().contains(TIERS_KEY))
			return State.invalid(InvalidReason.MALFORMED_ROOT);
		if (!root.func_150297_b(SCHEMA_VERSION_KEY, TAG_INT))
			return State.invalid(InvalidReason.WRONG_SCHEMA_TYPE);
		if (root.func_74762_e(SCHEMA_VERSION_KEY) != SCHEMA_VERSION)
			return State.invalid(InvalidReason.UNSUPPORTED_SCHEMA);
		if (!root.func_150297_b(TIERS_KEY, TAG_COMPOUND))
			return State.invalid(InvalidReason.WRONG_TIERS_TYPE);

		// Every stored entry is checked before any is copied, so one bad entry rejects the whole
		// record: tiers {a:2, b:4} fail with OUT_OF_RANGE_TIER because 4 exceeds MAX_TIER, and a
		// is not kept either.
		CompoundNBT storedTiers = root.func_74775_l(TIERS_KEY);
		for (String requirementId : storedTiers.func_150296_c()) {
			if (!KekkeiJutsuUpgradeCatalog.isEligible(requirementId))
				return State.invalid(InvalidReason.UNKNOWN_REQUIREMENT);
			if (!storedTiers.func_150297_b(requirementId, TAG_INT))
				return State.invalid(InvalidReason.WRONG_TIER_TYPE);
			int tier = storedTiers.func_74762_e(requirementId);
			if (tier < 0 || tier > KekkeiJutsuUpgradeDefinition.MAX_TIER)
				return State.invalid(InvalidReason.OUT_OF_RANGE_TIER);
		}

		// Starting from all-zero entries in catalog order gives the result a key for each catalog
		// definition; a stored id overwrites only its own entry.
		LinkedHashMap<String, Integer> tiers = emptyTierMap();
		for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions()) {
			if (storedTiers.func_74764_b(definition.getRequirementId()))
				tiers.put(definition.getRequirementId(), storedTiers.func_74762_e(definition.getRequirementId()));
		}
		return State.valid(tiers, true, root);
	}

	/**
	 * True only when the presence of DATA_KEY matches what the snapshot saw and, if present, the
	 * live compound equals the snapshot's copy; null or invalid input gives false.
	 */
	static boolean storedRootMatches(CompoundNBT buildData, State expected) {
		if (buildData == null || expected == null || !expected.isValid())
			return false;
		boolean present = buildData.func_74764_b(DATA_KEY);
		if (present != expected.wasRootPresent())
			return false;
		return !present
				|| (buildData.func_150297_b(DATA_KEY, TAG_COMPOUND)
						&& expected.getStoredRoot().equals(buildData.func_74775_l(DATA_KEY)));
	}

	@Nullable
	static CompoundNBT planAdvance(State state, String requirementId, int expectedCurrentTier) {
		KekkeiJutsuUpgradeDefinition definition = KekkeiJutsuUpgradeCatalog.get(requirementId);
		if (state == null || !state.isValid() || definition == null || expectedCurrentTier < 0
				|| expectedCurrentTier >= definition.getMaxTier() || state.getTier(requirementId) != expectedCurrentTier)
			return null;
		LinkedHashMap<String, Integer> tiers = new LinkedHashMap<>(state.getTiers());
		tiers.put(requirementId, expectedCurrentTier + 1);
		return serialize(tiers);
	}

	static void commitPlannedRoot(CompoundNBT buildData, CompoundNBT plannedRoot) {
		if (buildData == null || plannedRoot == null)
			throw new IllegalArgumentException("A build root and planned Kekkei upgrade root are required.");
		// A copy is stored, so later edits to plannedRoot do not reach the build data.
		buildData.func_218657_a(DATA_KEY, plannedRoot.func_74737_b());
	}

	static void restoreStoredRoot(CompoundNBT buildData, State state) {
		if (buildData == null || state == null || !state.isValid())
			throw new IllegalArgumentException("A valid pre-transaction Kekkei state is required.");
		// With no root in the snapshot the key is removed rather than left as an empty compound,
		// so a later read again reports rootPresent false.
		if (state.wasRootPresent())
			buildData.func_218657_a(DATA_KEY, state.getStoredRoot());
		else
			buildData.func_82580_o(DATA_KEY);
	}

	/**
	 * Tiers of zero or null are skipped, so {a:0, b:2} stores only b:2; readBuildData reads
	 * missing ids as tier 0.
	 */
	private static CompoundNBT serialize(Map<String, Integer> tiers) {
		CompoundNBT root = new CompoundNBT();
		root.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
		CompoundNBT storedTiers = new CompoundNBT();
		for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions()) {
			Integer tier = tiers.get(definition.getRequirementId());
			if (tier != null && tier > 0)
				storedTiers.func_74768_a(definition.getRequirementId(), tier);
		}
		root.func_218657_a(TIERS_KEY, storedTiers);
		return root;
	}

	private static LinkedHashMap<String, Integer> emptyTierMap() {
		LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions())
			result.put(definition.getRequirementId(), 0);
		return result;
	}

	/**
	 * NONE is used only by valid States; every other value names the first check that failed.
	 */
	public enum InvalidReason {
		NONE, MISSING_BUILD_DATA, MALFORMED_BUILD_DATA, WRONG_ROOT_TYPE, MALFORMED_ROOT, WRONG_SCHEMA_TYPE,
		UNSUPPORTED_SCHEMA, WRONG_TIERS_TYPE, UNKNOWN_REQUIREMENT, WRONG_TIER_TYPE, OUT_OF_RANGE_TIER
	}

	public static final class State {
		private final boolean valid;
		private final InvalidReason invalidReason;
		private final Map<String, Integer> tiers;
		private final boolean rootPresent;
		private final CompoundNBT storedRoot;

		private State(boolean valid, InvalidReason invalidReason, Map<String, Integer> tiers, boolean rootPresent,
				CompoundNBT storedRoot) {
			this.valid = valid;
			this.invalidReason = invalidReason;
			// The tier map and root are copied here and getStoredRoot hands out another copy, so
			// nothing outside can change a State once it is made.
			this.tiers = Collections.unmodifiableMap(new LinkedHashMap<>(tiers));
			this.rootPresent = rootPresent;
			this.storedRoot = storedRoot == null ? new CompoundNBT() : storedRoot.func_74737_b();
		}

		private static State validMissingRoot() {
			return valid(emptyTierMap(), false, new CompoundNBT());
		}

		private static State valid(Map<String, Integer> tiers, boolean rootPresent, CompoundNBT root) {
			return new State(true, InvalidReason.NONE, tiers, rootPresent, root);
		}

		private static State invalid(InvalidReason reason) {
			return new State(false, reason, emptyTierMap(), false, new CompoundNBT());
		}

		public boolean isValid() {
			return valid;
		}

		public InvalidReason getInvalidReason() {
			return invalidReason;
		}

		public int getTier(String requirementId) {
			if (!valid)
				return 0;
			Integer tier = tiers.get(requirementId);
			return tier == null ? 0 : tier;
		}

		public Map<String, Integer> getTiers() {
			return tiers;
		}

		private boolean wasRootPresent() {
			return rootPresent;
		}

		private CompoundNBT getStoredRoot() {
			return storedRoot.func_74737_b();
		}
	}
}
