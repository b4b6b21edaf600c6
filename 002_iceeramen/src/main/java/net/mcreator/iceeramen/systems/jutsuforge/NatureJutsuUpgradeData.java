/*
 * Reads the nature-jutsu upgrade branch stored inside an entity's build data, validates it and
 * turns it into an immutable State. A State maps every catalog requirement id to a tier, and any
 * requirement that is not stored reads as Tier 0. The package-level helpers form a transaction
 * around that snapshot. planAdvance builds the next root without touching live data, and
 * storedRootMatches confirms the live branch still equals the snapshot. commitPlannedRoot then
 * writes the planned root, and restoreStoredRoot puts the snapshot back, or removes the branch
 * when there was none.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

public final class NatureJutsuUpgradeData {

    public static final String DATA_KEY = "iceeramen_nature_jutsu_upgrades";
    public static final String SCHEMA_VERSION_KEY = "schema_version";
    public static final String TIERS_KEY = "tiers";
    public static final int SCHEMA_VERSION = 1;

    /**
     * These are passed as the expected type argument to the typed presence checks in
     * readBuildData.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_COMPOUND = 10;

    private NatureJutsuUpgradeData() {
    }

    /**
     * A null entity gives MISSING_BUILD_DATA. Any RuntimeException from fetching or parsing the
     * build data becomes MALFORMED_BUILD_DATA, so callers get a State rather than that exception.
     */
    public static State read(Entity entity) {
        if (entity == null) {
            return State.invalid(InvalidReason.MISSING_BUILD_DATA);
        }
        try {
            CompoundNBT buildData = ShinobiBuildSystem.getData(entity);
            return readBuildData(buildData);
        } catch (RuntimeException malformedBuildRoot) {
            return State.invalid(InvalidReason.MALFORMED_BUILD_DATA);
        }
    }

    /**
     * Convenience reader for a caller that does not need to distinguish invalid
     * storage from Tier 0. Unknown requirement ids read as Tier 0.
     */
    public static NatureJutsuUpgradeTier getTier(Entity entity, String requirementId) {
        NatureJutsuUpgradeDefinition definition = NatureJutsuUpgradeCatalog.get(requirementId);
        if (definition == null) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        // The stored tier is looked up under the definition's own requirement id, not the caller's
        // string.
        return read(entity).getTier(definition.getRequirementId());
    }

    /**
     * The checks run in a fixed order, and the first one that fails names the InvalidReason. For
     * example, a root holding schema_version as a string gives WRONG_SCHEMA_TYPE before the tier
     * table is ever examined.
     */
    static State readBuildData(CompoundNBT buildData) {
        if (buildData == null) {
            return State.invalid(InvalidReason.MISSING_BUILD_DATA);
        }
        // A missing upgrade branch reads as Tier 0 for every requirement.
        if (!buildData.func_74764_b(DATA_KEY)) {
            return State.validMissingRoot();
        }
        if (!buildData.func_150297_b(DATA_KEY, TAG_COMPOUND)) {
            return State.invalid(InvalidReason.WRONG_ROOT_TYPE);
        }
        CompoundNBT root = buildData.func_74775_l(DATA_KEY);
        // The root must hold exactly the schema version and the tier table.
        if (root.func_150296_c().size() != 2
                || !root.func_150296_c().contains(SCHEMA_VERSION_KEY)
                || !root.func_150296_c().contains(TIERS_KEY)) {
            return State.invalid(InvalidReason.MALFORMED_ROOT);
        }
        if (!root.func_150297_b(SCHEMA_VERSION_KEY, TAG_INT)) {
            return State.invalid(InvalidReason.WRONG_SCHEMA_TYPE);
        }
        // A stored version of 2 gives UNSUPPORTED_SCHEMA; no migration is attempted.
        if (root.func_74762_e(SCHEMA_VERSION_KEY) != SCHEMA_VERSION) {
            return State.invalid(InvalidReason.UNSUPPORTED_SCHEMA);
        }
        if (!root.func_150297_b(TIERS_KEY, TAG_COMPOUND)) {
            return State.invalid(InvalidReason.WRONG_TIERS_TYPE);
        }

        CompoundNBT tiersTag = root.func_74775_l(TIERS_KEY);
        // Every stored entry is validated before any tier is read, so one bad entry invalidates
        // the whole branch instead of yielding a partial map. Each key is checked for eligibility
        // first, then type, then level range.
        for (String requirementId : tiersTag.func_150296_c()) {
            if (!NatureJutsuUpgradeCatalog.isEligible(requirementId)) {
                return State.invalid(InvalidReason.UNKNOWN_REQUIREMENT);
            }
            if (!tiersTag.func_150297_b(requirementId, TAG_INT)) {
                return State.invalid(InvalidReason.WRONG_TIER_TYPE);
            }
            // tryForLevel yields null for an int that has no tier, which is why the later forLevel
            // call cannot meet an unknown level.
            if (NatureJutsuUpgradeTier.tryForLevel(tiersTag.func_74762_e(requirementId)) == null) {
                return State.invalid(InvalidReason.OUT_OF_RANGE_TIER);
            }
        }

        // Prefilling every catalog id with TIER_0 makes getTiers list all definitions in catalog
        // order, stored or not.
        LinkedHashMap<String, NatureJutsuUpgradeTier> tiers = emptyTierMap();
        // Only present keys are recognized as explicit claims; absent entries remain Tier 0.
        for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
            String requirementId = definition.getRequirementId();
            if (tiersTag.func_74764_b(requirementId)) {
                tiers.put(requirementId, NatureJutsuUpgradeTier.forLevel(
                        tiersTag.func_74762_e(requirementId)));
            }
        }
        // The parsed root is kept with rootPresent true as the snapshot that storedRootMatches and
        // restoreStoredRoot compare against.
        return State.valid(tiers, true, root);
    }

    /**
     * Confirms that a transaction is still building from the exact cached root.
     * This is stricter than state equivalence: explicit Tier 0 and absent Tier 0
     * are different persisted forms.
     */
    static boolean storedRootMatches(CompoundNBT buildData, State expected) {
        // Invalid or missing inputs never match, so a transaction cannot proceed from an invalid
        // snapshot.
        if (buildData == null || expected == null || !expected.isValid()) {
            return false;
        }
        // Presence must agree first: a snapshot taken with no branch does not match live data that
        // has gained one, even if every tier in it is zero.
        boolean present = buildData.func_74764_b(DATA_KEY);
        if (present != expected.wasRootPresent()) {
            return false;
        }
        // With no branch on either side the match holds without comparing. With a branch, it must
        // still be a compound equal to the stored root, so a stored explicit 0 differs from an
        // omitted entry.
        return !present || (buildData.func_150297_b(DATA_KEY, TAG_COMPOUND)
                && expected.getStoredRoot()
                        .equals(buildData.func_74775_l(DATA_KEY)));
    }

    /**
     * Plans the next root without writing the live build NBT. Returns null when
     * the state is invalid, the requirement is ineligible, the current tier does
     * not match, or the tier is already at its maximum.
     */
    @Nullable
    static CompoundNBT planAdvance(State state, String requirementId,
                                   NatureJutsuUpgradeTier expectedCurrentTier) {
        // The caller's expected tier must equal the snapshot's tier, so a stale request fails. For
        // example, expecting TIER_1 while the state holds TIER_2 returns null.
        if (state == null || !state.isValid() || expectedCurrentTier == null
                || !NatureJutsuUpgradeCatalog.isEligible(requirementId)
                || state.getTier(requirementId) != expectedCurrentTier
                || !expectedCurrentTier.hasNextTier()) {
            return null;
        }
        NatureJutsuUpgradeTier next = expectedCurrentTier.nextTier();
        // A new map is built so the State's unmodifiable tiers are left as they are.
        LinkedHashMap<String, NatureJutsuUpgradeTier> tiers =
                new LinkedHashMap<String, NatureJutsuUpgradeTier>(state.getTiers());
        tiers.put(requirementId, next);
        return serialize(tiers);
    }

    /**
     * Nothing is compared with the snapshot here; storedRootMatches is the separate check to make
     * before this write.
     */
    static void commitPlannedRoot(CompoundNBT buildData, CompoundNBT plannedRoot) {
        if (buildData == null || plannedRoot == null) {
            throw new IllegalArgumentException("A build root and planned nature-jutsu upgrade root are required.");
        }
        buildData.func_218657_a(DATA_KEY, plannedRoot.func_74737_b());
    }

    /**
     * Requires the valid pre-transaction State and throws otherwise.
     */
    static void restoreStoredRoot(CompoundNBT buildData, State state) {
        if (buildData == null || state == null || !state.isValid()) {
            throw new IllegalArgumentException("A valid pre-transaction upgrade state is required for rollback.");
        }
        if (state.wasRootPresent()) {
            buildData.func_218657_a(DATA_KEY, state.getStoredRoot());
        } else {
            // A snapshot taken with no branch restores to no branch at all, rather than to an
            // empty root.
            buildData.func_82580_o(DATA_KEY);
        }
    }

    /**
     * Builds a root holding exactly schema_version and tiers, the shape readBuildData accepts.
     * Only catalog ids are written, in catalog order, so map keys outside the catalog are dropped.
     */
    private static CompoundNBT serialize(Map<String, NatureJutsuUpgradeTier> tiers) {
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
        CompoundNBT tiersTag = new CompoundNBT();
        for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
            NatureJutsuUpgradeTier tier = tiers.get(definition.getRequirementId());
            // Tier 0 entries are omitted so Tier 0 has a single stored form.
            if (tier != null && tier != NatureJutsuUpgradeTier.TIER_0) {
                tiersTag.func_74768_a(definition.getRequirementId(), tier.getLevel());
            }
        }
        root.func_218657_a(TIERS_KEY, tiersTag);
        return root;
    }

    private static LinkedHashMap<String, NatureJutsuUpgradeTier> emptyTierMap() {
        LinkedHashMap<String, NatureJutsuUpgradeTier> result =
                new LinkedHashMap<String, NatureJutsuUpgradeTier>();
        for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
            result.put(definition.getRequirementId(), NatureJutsuUpgradeTier.TIER_0);
        }
        return result;
    }

    /**
     * NONE is used only by valid states; every other value names the first check that failed in
     * read or readBuildData.
     */
    public enum InvalidReason {
        NONE,
        MISSING_BUILD_DATA,
        MALFORMED_BUILD_DATA,
        WRONG_ROOT_TYPE,
        MALFORMED_ROOT,
        WRONG_SCHEMA_TYPE,
        UNSUPPORTED_SCHEMA,
        WRONG_TIERS_TYPE,
        UNKNOWN_REQUIREMENT,
        WRONG_TIER_TYPE,
        OUT_OF_RANGE_TIER
    }

    /** Immutable, fully defaulted view of the durable upgrade branch. */
    public static final class State {
        /**
         * An invalid state carries all-Tier-0 tiers, rootPresent false and an empty stored root.
         */
        private final boolean valid;
        private final InvalidReason invalidReason;
        private final Map<String, NatureJutsuUpgradeTier> tiers;
        /**
         * Separates an absent branch from a present one, whatever its contents; the transaction
         * helpers depend on this.
         */
        private final boolean rootPresent;
        private final CompoundNBT storedRoot;

        private State(boolean valid, InvalidReason invalidReason,
                      Map<String, NatureJutsuUpgradeTier> tiers,
                      boolean rootPresent, CompoundNBT storedRoot) {
            this.valid = valid;
            this.invalidReason = invalidReason;
            // The map is copied before it is wrapped, so later changes to the caller's map do not
            // show through getTiers.
            this.tiers = Collections.unmodifiableMap(
                    new LinkedHashMap<String, NatureJutsuUpgradeTier>(tiers));
            this.rootPresent = rootPresent;
            // A null stored root becomes an empty compound, so storedRoot is never null.
            this.storedRoot = storedRoot == null
                    ? new CompoundNBT() : storedRoot.func_74737_b();
        }

        private static State validMissingRoot() {
            return valid(emptyTierMap(), false, new CompoundNBT());
        }

        private static State valid(Map<String, NatureJutsuUpgradeTier> tiers,
                                   boolean rootPresent, CompoundNBT storedRoot) {
            return new State(true, InvalidReason.NONE, tiers, rootPresent, storedRoot);
        }

        private static State invalid(InvalidReason reason) {
            return new State(false, reason, emptyTierMap(), false, new CompoundNBT());
        }

        public boolean isValid() {
            return this.valid;
        }

        public InvalidReason getInvalidReason() {
            return this.invalidReason;
        }

        /** Invalid state reads as Tier 0 for every requirement. */
        public NatureJutsuUpgradeTier getTier(String requirementId) {
            if (!this.valid) {
                return NatureJutsuUpgradeTier.TIER_0;
            }
            NatureJutsuUpgradeTier tier = this.tiers.get(requirementId);
            return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
        }

        public Map<String, NatureJutsuUpgradeTier> getTiers() {
            return this.tiers;
        }

        private boolean wasRootPresent() {
            return this.rootPresent;
        }

        private CompoundNBT getStoredRoot() {
            return this.storedRoot.func_74737_b();
        }
    }
}
