/*
 * Stores and enforces a per-entity stat build inside one child compound of the entity's persistent
 * NBT: six stats, archetype modifiers, an earned and available point ledger, reset tokens, combat
 * mode and eight combat slots. getData is the entry point for every read and write. On the first
 * access for a compound it validates or fills in each field, then caches that exact compound in a
 * weak map so later calls skip the checks. Stat and point mutators write their fields and then run
 * recalculateBuildPoints, the chakra sync and applyDerivedStats, in that order, so available
 * points, current chakra and attribute modifiers follow each change. Saved combat-slot ids are
 * canonicalized against JutsuRequirementRegistry before strict validation, and client-side chakra
 * reads use a separately mirrored maximum.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ShinobiBuildSystem {
    public static final String STAT_STRENGTH = "strength";
    public static final String STAT_AGILITY = "agility";
    public static final String STAT_FORTITUDE = "fortitude";
    public static final String STAT_CHAKRA = "chakra";
    public static final String STAT_GENJUTSU = "genjutsu";
    public static final String STAT_MEDICAL = "medical";

    /**
     * Bounds for both stored stats and effective stats (stored value plus archetype modifier). A
     * negative stat is a sacrifice that yields credits toward other stats.
     */
    public static final int STAT_MIN = -20;
    public static final int STAT_MAX = 60;
    /**
     * The value setAllStatsToCap writes into each stat. It is kept apart from STAT_MAX, which
     * bounds clamping and draft validation.
     */
    public static final int STAT_CAP = 60;
    /**
     * A layout whose raw sacrifice total is above 40 is rejected, and at most 40 credits ever
     * count toward available points.
     */
    public static final int SACRIFICE_CREDIT_CAP = 40;
    /**
     * Slots 1-6 take "jutsu" requirements, slot 7 a "mode" and slot 8 a "dojutsu"; see
     * isCombatSlotCompatible.
     */
    public static final int COMBAT_SLOT_COUNT = 8;
    public static final int NORMAL_SLOT_COUNT = 6;
    /**
     * Doubles every scaled cooldown before the stat multiplier is applied in
     * scaleCooldownTicksForStat.
     */
    public static final double GLOBAL_JUTSU_COOLDOWN_MULTIPLIER = 2.0D;
    public static final int MODE_SLOT = 7;
    public static final int DOJUTSU_SLOT = 8;
    public static final String BODY_FLICKER_MOVEMENT_FLAG = "body_flicker";
    /**
     * Written into the "version" field. Saved data with a higher number makes getData throw, and a
     * lower number is upgraded to this value.
     */
    private static final int BUILD_SCHEMA_VERSION = 5;
    /**
     * NBT tag type ids used with typed presence checks. 99 matches a value of any numeric tag
     * type.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Key of the child compound in the entity's persistent data that holds every build field.
     */
    private static final String ROOT_KEY = "iceeramen_shinobi_build";
    /** Earned Build Points already represented by the entity's current level. */
    static final String LEVEL_GRANTED_BUILD_POINTS_KEY = "build_points_level_granted";
    /**
     * Stored directly in the persistent data rather than inside the build root, so the client
     * mirror is not covered by getData's schema checks.
     */
    private static final String CLIENT_MAX_CHAKRA_MIRROR_KEY = "iceeramen_max_chakra_client_mirror";
    private static final String STAT_RESET_TOKENS_KEY = "stat_reset_tokens";
    private static final String FREE_STAT_RESET_GRANTED_KEY = "free_stat_reset_granted";
    /**
     * Canonical stat order used by every loop over stats. Stat drafts use these plain names as
     * keys, while stored keys carry the statKey prefix.
     */
    private static final String[] STAT_KEYS = new String[]{
            STAT_STRENGTH, STAT_AGILITY, STAT_FORTITUDE, STAT_CHAKRA, STAT_GENJUTSU, STAT_MEDICAL
    };
    /**
     * Matched exactly and case-sensitively by isBasicRelease.
     */
    private static final String[] BASIC_RELEASES = new String[]{"fire", "water", "wind", "earth", "lightning"};

    /**
     * Fixed ids let applyAttribute find and replace its own modifier on each call instead of
     * stacking new ones. The REMOVED ids are applied with value zero and the LEGACY armor id is
     * removed directly, so modifiers under those ids are only ever cleared.
     */
    private static final java.util.UUID STARTER_HEALTH_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f100");
    private static final java.util.UUID HEALTH_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f101");
    private static final java.util.UUID BASE_PLAYER_SPEED_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f109");
    private static final java.util.UUID SPEED_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f102");
    private static final java.util.UUID ATTACK_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f103");
    private static final java.util.UUID LEGACY_FORTITUDE_ARMOR_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f104");
    private static final java.util.UUID REMOVED_MEDICAL_HEALTH_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f105");
    private static final java.util.UUID REMOVED_SPEED_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f106");
    private static final java.util.UUID BODY_FLICKER_SPEED_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f107");
    private static final java.util.UUID SHARINGAN_SPEED_MODIFIER_ID = java.util.UUID.fromString("f39c9b77-363d-46f1-a6db-4c2b1a55f108");
    /**
     * Players get (50 - 20) = 30 extra max health and (0.175 - 0.1) = 0.075 extra base movement
     * speed as additive modifiers.
     */
    private static final double STARTER_PLAYER_HEALTH = 50.0D;
    private static final double VANILLA_PLAYER_HEALTH = 20.0D;
    private static final double BASE_PLAYER_MOVEMENT_SPEED = 0.175D;
    private static final double VANILLA_PLAYER_MOVEMENT_SPEED = 0.1D;
    /**
     * Each positive Fortitude point adds 7.5 max health; for example Fortitude 10 gives 75.
     */
    private static final double FORTITUDE_HEALTH_PER_POINT = 7.5D;
    /**
     * Max chakra is 500 + 30 × Chakra and never below 100: Chakra 10 gives 800, and Chakra -20
     * gives -100, which is raised to 100.
     */
    private static final double BASE_MAX_CHAKRA = 500.0D;
    private static final double MIN_MAX_CHAKRA = 100.0D;
    private static final double MAX_CHAKRA_PER_CHAKRA_STAT = 30.0D;
    /**
     * Extra speed per Agility point while Body Flicker is active; Agility 60 gives 0.039.
     */
    private static final double BODY_FLICKER_EXTRA_SPEED_PER_AGILITY = 0.00065D;
    /**
     * Maps each entity to the exact build compound instance that last passed validation. Weak keys
     * let an entry drop once the entity is no longer referenced elsewhere. The map is read and
     * written only inside synchronized blocks.
     */
    private static final java.util.Map<Entity, CompoundNBT> VALIDATED_ROOTS = new java.util.WeakHashMap<Entity, CompoundNBT>();

    private ShinobiBuildSystem() {
    }

    /**
     * Returns the live build compound, creating or upgrading it on first access; writes to the
     * result change the entity's saved build. Any malformed saved field throws
     * IllegalStateException instead of being repaired.
     */
    public static CompoundNBT getData(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Shinobi build data requires an entity.");
        }
        CompoundNBT root = entity.getPersistentData();
        // A root key holding any other tag type makes this throw instead of being overwritten.
        if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException("Shinobi build root must be a compound tag.");
        }
        // When the root is absent, a fresh compound is used. It is stored back only at the end,
        // once every default has been written.
        CompoundNBT data = root.func_74764_b(ROOT_KEY) ? root.func_74775_l(ROOT_KEY) : new CompoundNBT();
        synchronized (VALIDATED_ROOTS) {
            // The identity check means that any replacement of the root compound, such as the one
            // in copyPersistentDataForClone, forces full revalidation. A cache hit returns with no
            // checks and no recalculation.
            if (VALIDATED_ROOTS.get(entity) == data) {
                return data;
            }
        }
        // A missing version reads as 0, so unversioned data is upgraded to the current version and
        // every missing field below gets its default.
        int storedVersion = data.func_74764_b("version") ? getRequiredNonNegativeWholeNumber(data, "version", "build schema version") : 0;
        if (storedVersion > BUILD_SCHEMA_VERSION) {
            throw new IllegalStateException("Saved build schema version " + storedVersion
                    + " is newer than supported version " + BUILD_SCHEMA_VERSION + ".");
        }
        boolean changed = false;
        // A newly created compound has to be stored even if no other field needed a default.
        if (!root.func_74764_b(ROOT_KEY)) {
            changed = true;
        }

        if (storedVersion < BUILD_SCHEMA_VERSION) {
            data.func_74768_a("version", BUILD_SCHEMA_VERSION);
            changed = true;
        }

        // Build Points are durable earned stat points, not an idempotent level formula.
        // Normalize the ledger explicitly and never shrink it because progression levels changed.
        if (!data.func_74764_b("earned_build_points")) {
            // Saves that had only available points seed the earned ledger with max(saved
            // available, 1): build_points 3 gives earned 3, and neither field gives earned 1.
            double previousAvailableBuildPoints = data.func_74764_b("build_points")
                    ? getRequiredNonNegativeNumber(data, "build_points", "saved available build points")
                    : 0.0D;
            data.func_74780_a("earned_build_points", Math.max(previousAvailableBuildPoints, 1.0D));
            changed = true;
        } else {
            getRequiredNonNegativeNumber(data, "earned_build_points", "saved earned build points");
        }
        // Any value here is temporary, because recalculateBuildPoints at the end of getData
        // recomputes available points from the ledger and stats.
        if (!data.func_74764_b("build_points")) {
            data.func_74780_a("build_points", data.func_74769_h("earned_build_points"));
            changed = true;
        } else {
            getRequiredNonNegativeNumber(data, "build_points", "saved available build points");
        }
        if (!data.func_74764_b(LEVEL_GRANTED_BUILD_POINTS_KEY)) {
            // ProgressionSystem.getLevel must return 1-100 or getEarnedPointsForLevel throws.
            // Example: level 10 gives an entitlement of 12; with earned 5 the tracker is set to 5,
            // so syncEarnedPointsFromLevel later adds 7.
            double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
            // Treat the stored total as already level-granted, up to the current level's
            // entitlement, so those points are not granted a second time.
            data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY,
                    Math.min(data.func_74769_h("earned_build_points"), expectedLevelPoints));
            changed = true;
        } else {
            getRequiredNonNegativeNumber(data, LEVEL_GRANTED_BUILD_POINTS_KEY,
                    "saved level-granted build points");
        }
        if (!data.func_74764_b(STAT_RESET_TOKENS_KEY)) {
            data.func_74768_a(STAT_RESET_TOKENS_KEY, 0);
            changed = true;
        } else {
            getRequiredNonNegativeWholeNumber(data, STAT_RESET_TOKENS_KEY, "saved stat reset token count");
        }
        // The free reset token is granted only once per entity, and the flag stops it from being
        // granted again: 2 tokens with no flag becomes 3 tokens with the flag set.
        if (!data.func_74764_b(FREE_STAT_RESET_GRANTED_KEY)) {
            data.func_74768_a(STAT_RESET_TOKENS_KEY, data.func_74762_e(STAT_RESET_TOKENS_KEY) + 1);
            data.func_74757_a(FREE_STAT_RESET_GRANTED_KEY, true);
            changed = true;
        } else if (!data.func_150297_b(FREE_STAT_RESET_GRANTED_KEY, TAG_BYTE)) {
            throw new IllegalStateException("Saved free stat reset grant flag must be boolean.");
        }
        // Must be a byte tag, because booleans are stored as bytes.
        if (!data.func_74764_b("combat_mode")) {
            data.func_74757_a("combat_mode", false);
            changed = true;
        } else if (!data.func_150297_b("combat_mode", TAG_BYTE)) {
            throw new IllegalStateException("Saved combat mode flag must be boolean.");
        }

        // An empty string means no archetype. hasResettableStatAllocations treats any non-empty
        // key as something a reset can clear.
        if (!data.func_74764_b("archetype_key")) {
            data.func_74778_a("archetype_key", "");
            changed = true;
        } else if (!data.func_150297_b("archetype_key", TAG_STRING)) {
            throw new IllegalStateException("Saved archetype key must be a string.");
        }

        // Each stat gets a stat_<name> and an archetype_modifier_<name> entry, both defaulting to
        // 0. Present values only need to be finite numbers; the -20..60 range is not checked on
        // load.
        for (String stat : STAT_KEYS) {
            String key = statKey(stat);
            if (!data.func_74764_b(key)) {
                data.func_74780_a(key, 0.0D);
                changed = true;
            } else {
                getRequiredFiniteNumber(data, key, "saved " + stat + " stat");
            }

            String modifierKey = archetypeModifierKey(stat);
            if (!data.func_74764_b(modifierKey)) {
                data.func_74780_a(modifierKey, 0.0D);
                changed = true;
            } else {
                getRequiredFiniteNumber(data, modifierKey, "saved " + stat + " archetype modifier");
            }
        }

        // Runs before the strict slot loop so that legacy or unresolvable ids are cleared rather
        // than thrown. A non-string slot is skipped during sanitizing and then throws in the loop
        // below.
        if (sanitizeSavedCombatSlotRequirements(data)) {
            changed = true;
        }

        // A missing slot defaults to "" (unassigned). A present slot must be a string that passes
        // validateCombatSlotRequirement.
        for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
            String key = slotKey(slot);
            if (!data.func_74764_b(key)) {
                data.func_74778_a(key, "");
                changed = true;
            } else {
                if (!data.func_150297_b(key, TAG_STRING)) {
                    throw new IllegalStateException("Saved combat slot " + slot + " must be a string.");
                }
                validateCombatSlotRequirement(slot, data.func_74779_i(key),
                        "saved combat slot " + slot);
            }
        }

        // The compound is stored in the root only when something was added or upgraded.
        if (changed) {
            root.func_218657_a(ROOT_KEY, data);
        }

        // Runs on every uncached validation, so build_points always matches the ledger and stats
        // before the compound is cached.
        recalculateBuildPoints(entity);
        // The compound is cached only after success. Any throw above leaves the entity uncached,
        // so the next call validates again.
        synchronized (VALIDATED_ROOTS) {
            VALIDATED_ROOTS.put(entity, data);
        }
        return data;
    }

    /**
     * Drops the cached entry so the next getData call reruns full validation and recalculation.
     */
    static void invalidateValidatedData(Entity entity) {
        if (entity != null) {
            synchronized (VALIDATED_ROOTS) {
                VALIDATED_ROOTS.remove(entity);
            }
        }
    }

    /**
     * Returns a copy, so writes to the result do not touch the stored build.
     */
    public static CompoundNBT copyData(Entity entity) {
        return getData(entity).func_74737_b();
    }

    /**
     * Copies the source's Shinobi build tag into the clone as an independent copy. Only this
     * mod-owned child tag is replaced, so unrelated entity/player data on the clone is kept.
     */
    public static void copyPersistentDataForClone(Entity original, Entity clone) {
        if (original == null || clone == null) {
            throw new IllegalArgumentException("Shinobi build clone copy requires source and target entities.");
        }
        CompoundNBT originalRoot = original.getPersistentData();
        // When the original has no build root, the clone keeps whatever root it already had, and
        // getData then validates it or creates a default one.
        if (originalRoot.func_74764_b(ROOT_KEY)) {
            clone.getPersistentData().func_218657_a(ROOT_KEY,
                    requireBuildRoot(originalRoot, "cloned Shinobi build root").func_74737_b());
        }
        // Persistent data can be copied after this cloned entity's initial join load. Clear any
        // stale validation entry before running the canonical schema/recalculation path.
        invalidateValidatedData(clone);
        // Validation comes first so that recalculation, the chakra sync and the attribute refresh
        // all work on a checked schema.
        getData(clone);
        recalculateBuildPoints(clone);
        syncGeneratedStatPointMirror(clone);
        applyDerivedStats(clone);
    }

    /**
     * Raises the earned ledger to the legacy SP value only when that value is higher, and never
     * lowers it. Invalid legacy SP throws instead of being ignored.
     */
    public static void migrateLegacyStatPoints(Entity entity, CompoundNBT playerVariablesNbt) {
        if (entity == null) {
            throw new IllegalArgumentException("Legacy stat point migration requires an entity.");
        }
        if (playerVariablesNbt == null) {
            throw new IllegalArgumentException("Legacy stat point migration requires player variable NBT.");
        }
        // SP is absent on a player's first join. Any present legacy source must be valid.
        if (!playerVariablesNbt.func_74764_b("SP")) {
            return;
        }
        // Accepts any numeric NBT type; a string or compound under SP throws.
        if (!playerVariablesNbt.func_150297_b("SP", TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Legacy SP value must be numeric.");
        }
        double legacyStatPoints = playerVariablesNbt.func_74769_h("SP");
        if (!Double.isFinite(legacyStatPoints) || legacyStatPoints < 0.0D) {
            throw new IllegalStateException(
                    "Legacy SP value must be finite and non-negative: " + legacyStatPoints);
        }
        // The cap is 120, the level-100 entitlement from getMaxEarnedBuildPoints.
        if (legacyStatPoints > getMaxEarnedBuildPoints()) {
            throw new IllegalStateException(
                    "Legacy SP value exceeds the modern build point cap: " + legacyStatPoints);
        }

        CompoundNBT data = getData(entity);
        if (legacyStatPoints > data.func_74769_h("earned_build_points")) {
            data.func_74780_a("earned_build_points", legacyStatPoints);
            // Example: at level 10 (entitlement 12) with earned 5 and SP 20, earned becomes 20 and
            // the level-granted tracker becomes max(old, min(20, 12)) = 12, so level sync does not
            // grant those points again.
            double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
            data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY,
                    Math.max(data.func_74769_h(LEVEL_GRANTED_BUILD_POINTS_KEY),
                            Math.min(legacyStatPoints, expectedLevelPoints)));
            recalculateBuildPoints(entity);
        }
    }

    /**
     * Validates optional legacy max-chakra persistence without ever applying it as an override.
     * Absence is a normal first join; maximum chakra is derived from the Chakra stat.
     */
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
        if (!Double.isFinite(legacyMaxChakra) || legacyMaxChakra <= 0.0D) {
            throw new IllegalStateException(
                    "Legacy max_chakra value must be finite and positive: " + legacyMaxChakra);
        }
    }

    public static String[] getStatKeys() {
        return STAT_KEYS;
    }

    /** One point per level plus one bonus point every five levels. */
    public static int getEarnedPointsForLevel(int level) {
        requireProgressionLevel(level, "build-point level grant");
        // Integer division gives the bonus: level 4 gives 4, level 12 gives 12 + 2 = 14. Levels
        // outside 1-100 throw before this line.
        return level + (level / 5);
    }

    /** The level-100 earned ledger cap, independent of any points currently spent. */
    public static int getMaxEarnedBuildPoints() {
        // Evaluates to 100 + 20 = 120.
        return getEarnedPointsForLevel(100);
    }

    /**
     * Adds only the delta between the entity's level entitlement and the level-granted ledger,
     * so stat spending, refunds and resets cannot cause level points to be granted again.
     *
     * @return the number of newly granted Earned Build Points
     */
    public static double syncEarnedPointsFromLevel(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Shinobi build point sync requires an entity.");
        }
        CompoundNBT data = getData(entity);
        int level = ProgressionSystem.getLevel(entity);
        double expectedLevelPoints = getEarnedPointsForLevel(level);
        double alreadyGranted = data.func_74769_h(LEVEL_GRANTED_BUILD_POINTS_KEY);
        // When the level has dropped below what was already granted, nothing changes and 0 is
        // returned; earned points are never taken back here.
        if (expectedLevelPoints <= alreadyGranted) {
            return 0.0D;
        }
        // Example: level 10 gives an entitlement of 12; with 8 already granted, delta is 4 and
        // earned rises by 4.
        double delta = expectedLevelPoints - alreadyGranted;
        double earned = data.func_74769_h("earned_build_points") + delta;
        if (!Double.isFinite(earned)) {
            throw new IllegalStateException(
                    "Level-earned build point total overflowed: " + earned + ".");
        }
        // Recording the full entitlement makes repeat calls return 0 until the level rises again.
        data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, expectedLevelPoints);
        data.func_74780_a("earned_build_points", earned);
        recalculateBuildPoints(entity);
        syncGeneratedStatPointMirror(entity);
        return delta;
    }

    /**
     * Returns the title-case name for a known stat and the input unchanged for anything else,
     * including null.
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

    public static String normalizeStat(String stat) {
        // Lowercases with the default locale and turns spaces into underscores, so "Medical" gives
        // "medical"; null gives "".
        return stat == null ? "" : stat.toLowerCase().replace(" ", "_");
    }

    /**
     * Reads the floored, non-negative value last written by recalculateBuildPoints.
     */
    public static double getBuildPoints(Entity entity) {
        return getData(entity).func_74769_h("build_points");
    }

    public static double getEarnedBuildPoints(Entity entity) {
        return getData(entity).func_74769_h("earned_build_points");
    }

    /**
     * Sets the Earned Build Points ledger to a finite value, clamped at zero, then recalculates
     * available points and the derived stats.
     */
    public static void setEarnedBuildPoints(Entity entity, double amount) {
        if (entity == null) {
            throw new IllegalArgumentException("Shinobi earned build point mutation requires an entity.");
        }
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException(
                    "Shinobi earned build point mutation must be finite: " + amount + ".");
        }
        CompoundNBT data = getData(entity);
        // Negative amounts become 0 instead of throwing.
        double updated = Math.max(0.0D, amount);
        // Example: at level 10 (entitlement 12), setting 7 records 7 as level-granted, so a later
        // sync adds 5; setting 30 records 12, so a later sync adds nothing.
        double expectedLevelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
        // The level-granted tracker never exceeds the current level's entitlement.
        data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, Math.min(updated, expectedLevelPoints));
        data.func_74780_a("earned_build_points", updated);
        recalculateBuildPoints(entity);
        syncGeneratedStatPointMirror(entity);
        applyDerivedStats(entity);
    }

    /**
     * Changes only the earned ledger and leaves the level-granted tracker alone, so these points
     * are not granted again by syncEarnedPointsFromLevel. Negative amounts subtract and floor the
     * ledger at zero: earned 3 with amount -5 gives 0.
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

    /**
     * Returns the stored allocation without the archetype modifier; an unknown stat name throws.
     */
    public static double getStat(Entity entity, String stat) {
        String key = requireBuildStat(stat);
        return getData(entity).func_74769_h(statKey(key));
    }

    public static double getEffectiveStat(Entity entity, String stat) {
        String key = requireBuildStat(stat);
        CompoundNBT data = getData(entity);
        // Example: stored 55 with modifier 10 gives 60 after clamping, and -18 with modifier -5
        // gives -20.
        return clamp(data.func_74769_h(statKey(key)) + data.func_74769_h(archetypeModifierKey(key)), STAT_MIN, STAT_MAX);
    }

    public static double getFortitudeHealthBonus(double fortitude) {
        // A negative Fortitude gives no bonus: -10 gives 0, and 4 gives 30.
        return Math.max(0.0D, fortitude) * FORTITUDE_HEALTH_PER_POINT;
    }

    /**
     * Maps a Fortitude value to the player's starting health plus its Fortitude bonus.
     */
    public static double calculateFortitudeDerivedPlayerMaxHealth(double fortitude) {
        if (!Double.isFinite(fortitude)) {
            throw new IllegalArgumentException(
                    "Fortitude-derived player health requires a finite stat value: " + fortitude + ".");
        }
        // Fortitude 10 gives 50 + 75 = 125, and -20 gives 50.
        return STARTER_PLAYER_HEALTH + getFortitudeHealthBonus(fortitude);
    }

    /**
     * Returns the player maximum health derived from effective Fortitude. Health Boost and other
     * attribute modifiers are not included.
     */
    public static double getFortitudeDerivedPlayerMaxHealth(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Fortitude-derived player health requires an entity.");
        }
        return calculateFortitudeDerivedPlayerMaxHealth(getEffectiveStat(entity, STAT_FORTITUDE));
    }

    /**
     * On the logical client this reads the mirror and throws if it is missing or malformed. On the
     * server the value is derived from effective Chakra.
     */
    public static double getMaxChakra(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Max chakra lookup requires an entity.");
        }
        // Client lookups read the synced mirror instead of touching build data.
        if (isClientEntity(entity)) {
            return requireClientMaxChakraMirror(entity);
        }
        return calculateMaxChakra(getEffectiveStat(entity, STAT_CHAKRA));
    }

    /**
     * Calculates the server-side maximum chakra value that is sent to the client mirror.
     */
    public static double createMaxChakraSyncMirror(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Max chakra sync mirror requires an entity.");
        }
        // Derived the same way as the server branch of getMaxChakra, then rejected if it is not
        // finite and positive.
        double maxChakra = calculateMaxChakra(getEffectiveStat(entity, STAT_CHAKRA));
        validateMaxChakra(maxChakra, "server max chakra sync mirror");
        return maxChakra;
    }

    public static void updateClientMaxChakraMirror(Entity entity, double maxChakra) {
        if (entity == null) {
            throw new IllegalArgumentException("Max chakra client mirror requires an entity.");
        }
        validateMaxChakra(maxChakra, "client max chakra mirror");
        // Written outside the build root, so getData neither validates nor resets it.
        entity.getPersistentData().func_74780_a(CLIENT_MAX_CHAKRA_MIRROR_KEY, maxChakra);
    }

    /**
     * Returns false only for a null entity or an absent key; a present key must also hold a finite
     * positive number.
     */
    public static boolean hasClientMaxChakraMirror(Entity entity) {
        if (entity == null) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        if (!data.func_74764_b(CLIENT_MAX_CHAKRA_MIRROR_KEY)) {
            return false;
        }
        // Malformed mirror state must fail loudly rather than being treated as absent.
        if (!data.func_150297_b(CLIENT_MAX_CHAKRA_MIRROR_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Client max chakra mirror must be numeric.");
        }
        validateMaxChakra(data.func_74769_h(CLIENT_MAX_CHAKRA_MIRROR_KEY), "client max chakra mirror");
        return true;
    }

    /**
     * Sums only the positive stored stats, without archetype modifiers: stats 10, 8 and -5 give
     * 18.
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
     * Sums the magnitudes of negative stored stats: -5 and -3 give 8.
     */
    public static double getRawSacrificeCredits(Entity entity) {
        double total = 0.0D;
        CompoundNBT data = getData(entity);
        for (String stat : STAT_KEYS) {
            total += Math.max(0.0D, -data.func_74769_h(statKey(stat)));
        }
        return total;
    }

    /**
     * Example: a raw total of 45 gives 40 credits.
     */
    public static double getSacrificeCredits(Entity entity) {
        return Math.min(SACRIFICE_CREDIT_CAP, getRawSacrificeCredits(entity));
    }

    /**
     * The committed cost is the positive allocation alone; sacrificed stats add no cost.
     */
    public static double getCommittedBuildCost(Entity entity) {
        return getPositiveAllocated(entity);
    }

    /**
     * Clamps the value, then checks the whole layout against the budget; on failure the old value
     * is restored and false returned. The toward-zero rule that commitStatDraft enforces is not
     * applied here. An unknown stat throws.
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
     * Adds one point to the named stat through adjustStat.
     */
    public static boolean spendStat(Entity entity, String stat) {
        return adjustStat(entity, stat, 1);
    }

    /**
     * Moves a stat by delta within -20..60 and checks the budget. A change the clamp absorbs, such
     * as 60 + 1, reports the limit and returns false. When the budget check fails, a positive
     * delta reports missing points and a negative delta reports the sacrifice cap.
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
        // The stat is cast to int for display only; the stored value keeps its fraction.
        sendMessage(entity, getStatDisplayName(key) + " adjusted to " + (int) next + ".", true);
        return true;
    }

    /**
     * Validates a complete stat-allocation draft against every layout rule without changing
     * authoritative state.
     */
    public static boolean canCommitStatDraft(Entity entity, CompoundNBT draftStats) {
        // Runs the same checks as commitStatDraft without sending any messages.
        return validateStatDraft(entity, draftStats, false);
    }

    /**
     * Commits a validated complete stat-allocation draft. Confirmed stats can only move further
     * from zero; undoing them requires a reset token or a build reset.
     */
    public static boolean commitStatDraft(Entity entity, CompoundNBT draftStats) {
        if (!validateStatDraft(entity, draftStats, true)) {
            return false;
        }
        CompoundNBT data = getData(entity);
        boolean changed = false;
        for (String stat : STAT_KEYS) {
            // Draft keys are plain stat names such as "strength", not stored keys such as
            // "stat_strength".
            double desired = draftStats.func_74769_h(stat);
            if (data.func_74769_h(statKey(stat)) != desired) {
                data.func_74780_a(statKey(stat), desired);
                changed = true;
            }
        }
        // Recalculation and the attribute refresh run even when nothing changed.
        recalculateBuildPoints(entity);
        syncGeneratedStatPointMirror(entity);
        applyDerivedStats(entity);
        sendMessage(entity, changed ? "Stat allocation confirmed." : "No stat changes to confirm.", true);
        return true;
    }

    /**
     * Both conditions are needed: at least one token, and something for a reset to clear.
     */
    public static boolean canResetBuildWithToken(Entity entity) {
        return getStatResetTokens(entity) > 0 && hasResettableStatAllocations(entity);
    }

    /**
     * Consumes one reset token only when there is a stat allocation or archetype to clear.
     * Combat slots and combat mode are kept.
     */
    public static boolean requestBuildResetWithToken(Entity entity) {
        // Throws IllegalArgumentException for anything that is not a server player.
        if (!(entity instanceof net.minecraft.entity.player.ServerPlayerEntity)) {
            throw new IllegalArgumentException("Build reset with token requires a server player.");
        }
        // Checked before consuming, so a token is not spent when there is nothing to clear.
        if (!hasResettableStatAllocations(entity)) {
            sendMessage(entity, "No confirmed stats to reset.", true);
            return false;
        }
        net.minecraft.entity.player.ServerPlayerEntity player =
                (net.minecraft.entity.player.ServerPlayerEntity) entity;
        if (!consumeStatResetToken(player)) {
            sendMessage(player, "Stat reset token required.", true);
            return false;
        }
        // Clears stats, archetype modifiers and the archetype while keeping combat slots and
        // combat mode.
        resetStatAllocations(player);
        sendMessage(player, "Stat allocation reset. " + getStatResetTokens(player)
                + " reset token(s) remain.", true);
        return true;
    }

    public static int getStatResetTokens(Entity entity) {
        return getData(entity).func_74762_e(STAT_RESET_TOKENS_KEY);
    }

    public static void addStatResetTokens(net.minecraft.entity.player.ServerPlayerEntity player, int amount) {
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
        // Example: 1 token plus 2 gives 3. A negative amount throws above instead of reaching this
        // line.
        data.func_74768_a(STAT_RESET_TOKENS_KEY, Math.max(0, data.func_74762_e(STAT_RESET_TOKENS_KEY) + amount));
    }

    /**
     * At zero tokens this returns false and changes nothing; otherwise it removes exactly one
     * token.
     */
    public static boolean consumeStatResetToken(net.minecraft.entity.player.ServerPlayerEntity player) {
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
     * True when any stored stat or archetype modifier is non-zero, or when an archetype key is
     * set.
     */
    public static boolean hasResettableStatAllocations(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Resettable stat allocation lookup requires an entity.");
        }
        CompoundNBT data = getData(entity);
        for (String stat : STAT_KEYS) {
            if (data.func_74769_h(statKey(stat)) != 0.0D
                    || data.func_74769_h(archetypeModifierKey(stat)) != 0.0D) {
                return true;
            }
        }
        return !data.func_74779_i("archetype_key").isEmpty();
    }

    /**
     * Clears stats, modifiers, archetype, combat mode and all eight slots. The earned ledger and
     * reset tokens are kept, so every spent point becomes available again: earned 14 gives
     * build_points 14 afterward.
     */
    public static void resetBuild(Entity entity) {
        CompoundNBT data = getData(entity);
        for (String stat : STAT_KEYS) {
            data.func_74780_a(statKey(stat), 0.0D);
            data.func_74780_a(archetypeModifierKey(stat), 0.0D);
        }
        data.func_74778_a("archetype_key", "");
        data.func_74757_a("combat_mode", false);
        for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
            data.func_74778_a(slotKey(slot), "");
        }
        recalculateBuildPoints(entity);
        syncGeneratedStatPointMirror(entity);
        applyDerivedStats(entity);
    }

    /**
     * Same stat clearing as resetBuild, but combat mode and combat slots are kept.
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
     * Returns the Earned Build Points ledger to the entity's current level entitlement and
     * resets every allocation and non-stat build choice.
     */
    public static void resetAllBuildProgress(Entity entity) {
        CompoundNBT data = getData(entity);
        // Example: at level 10 both the ledger and the tracker become 12, whatever they held
        // before. Extra points from addBuildPoints or legacy migration are dropped. resetBuild
        // runs afterward, so its recalculation already sees the new ledger.
        double levelPoints = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
        data.func_74780_a(LEVEL_GRANTED_BUILD_POINTS_KEY, levelPoints);
        data.func_74780_a("earned_build_points", levelPoints);
        resetBuild(entity);
    }

    /**
     * Sets every stat to the cap and clears archetype modifiers in one recalculation, raising the
     * earned ledger so it covers the whole allocation.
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
        // Six stats at 60 give a positive allocation of 360, and earned is raised to at least 360.
        // With no sacrifices, available points become earned minus 360, which is 0 or more.
        data.func_74780_a("earned_build_points", Math.max(
                data.func_74769_h("earned_build_points"), getPositiveAllocatedNoInit(data)));
        recalculateBuildPoints(entity);
        syncGeneratedStatPointMirror(entity);
        applyDerivedStats(entity);
    }

    /**
     * Chakra is clamped for every entity; health, speed and attack modifiers are applied only to
     * living entities. Runs on the client as well, where getMaxChakra needs the client mirror.
     */
    public static void applyDerivedStats(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Derived stat application requires an entity.");
        }
        double maxChakra = getMaxChakra(entity);
        // Reads current chakra through JutsuCombatService and writes it back no higher than the
        // new maximum, so a lowered Chakra stat also lowers current chakra.
        double currentChakra = Math.min(
                JutsuCombatService.getRawChakra(entity, "derived stats chakra clamp"), maxChakra);
        // Clamp current chakra to the recalculated maximum.
        JutsuCombatService.setRawChakra(entity, currentChakra, maxChakra, "derived stats chakra clamp");

        if (!(entity instanceof LivingEntity)) {
            return;
        }

        LivingEntity living = (LivingEntity) entity;
        // Captured before any modifier changes, so the full-health test uses the old maximum, with
        // a 0.001 tolerance.
        double previousMaxHealth = living.func_110138_aP();
        boolean refillOnMaxIncrease = entity instanceof PlayerEntity
                && living.func_110143_aJ() >= previousMaxHealth - 0.001F;
        // The bonus applies only when the flag is set and the already clamped chakra is above 50.
        // Negative Agility contributes nothing: Agility 60 gives 0.039, and -10 gives 0.
        double bodyFlickerSpeed = isBodyFlickerActive(entity) && currentChakra > 50.0D
                ? Math.max(0.0D, getEffectiveStat(entity, STAT_AGILITY)) * BODY_FLICKER_EXTRA_SPEED_PER_AGILITY
                : 0.0D;
        double sharinganSpeed = UchihaJutsuCastHelper.getSharinganSpeedBonus(entity);

        // Non-players get 0 here, and applyAttribute then removes any modifier with this id.
        applyAttribute(living, Attributes.field_233818_a_, STARTER_HEALTH_MODIFIER_ID, "Icee Starter Health",
                entity instanceof PlayerEntity ? STARTER_PLAYER_HEALTH - VANILLA_PLAYER_HEALTH : 0.0D);
        applyAttribute(living, Attributes.field_233818_a_, HEALTH_MODIFIER_ID, "Icee Fortitude Health",
                getFortitudeHealthBonus(getEffectiveStat(entity, STAT_FORTITUDE)));
        applyAttribute(living, Attributes.field_233818_a_, REMOVED_MEDICAL_HEALTH_MODIFIER_ID,
                "Icee Removed Medical Health", 0.0D);
        // Raise the player's vanilla base movement speed to this mod's base before the Agility bonus.
        applyAttribute(living, Attributes.field_233821_d_, BASE_PLAYER_SPEED_MODIFIER_ID,
                "Icee Base Player Movement Speed",
                entity instanceof PlayerEntity ? BASE_PLAYER_MOVEMENT_SPEED - VANILLA_PLAYER_MOVEMENT_SPEED : 0.0D);
        // Example: Agility 60 adds 0.033 speed, and Agility -20 adds -0.011.
        applyAttribute(living, Attributes.field_233821_d_, SPEED_MODIFIER_ID, "Icee Agility Movement",
                getEffectiveStat(entity, STAT_AGILITY) * 0.00055D);
        applyAttribute(living, Attributes.field_233821_d_, REMOVED_SPEED_MODIFIER_ID, "Icee Removed Speed", 0.0D);
        applyAttribute(living, Attributes.field_233821_d_, BODY_FLICKER_SPEED_MODIFIER_ID, "Icee Body Flicker Speed", bodyFlickerSpeed);
        // Applied as MULTIPLY_TOTAL, so the Sharingan bonus scales speed after all the additive
        // modifiers above.
        applyAttribute(living, Attributes.field_233821_d_, SHARINGAN_SPEED_MODIFIER_ID,
                "Icee Sharingan Speed", sharinganSpeed, net.minecraft.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Strength 60 adds 2.7 attack damage, and Strength -20 adds -0.9.
        applyAttribute(living, Attributes.field_233823_f_, ATTACK_MODIFIER_ID, "Icee Strength Damage", getEffectiveStat(entity, STAT_STRENGTH) * 0.045D);
        removeLegacyFortitudeArmorModifier(living);

        // A lowered maximum cuts health down to it. Otherwise a player who was at full health is
        // topped up when the maximum rose.
        if (living.func_110143_aJ() > living.func_110138_aP()) {
            living.func_70606_j(living.func_110138_aP());
        } else if (refillOnMaxIncrease && living.func_110138_aP() > previousMaxHealth) {
            // Keep a full health bar full when a player's maximum rises.
            living.func_70606_j(living.func_110138_aP());
        }
    }

    /**
     * The flag is stored first so that the attribute refresh sees it and changes speed at once.
     */
    public static void setBodyFlickerActive(Entity entity, boolean active) {
        if (entity == null) {
            throw new IllegalArgumentException("Body Flicker state mutation requires an entity.");
        }
        ShinobiProfile.setMovementFlag(entity, BODY_FLICKER_MOVEMENT_FLAG, active);
        applyDerivedStats(entity);
    }

    /** Returns the Body Flicker movement flag from the shared Shinobi profile. */
    public static boolean isBodyFlickerActive(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Body Flicker state lookup requires an entity.");
        }
        return ShinobiProfile.isMovementFlagActive(entity, BODY_FLICKER_MOVEMENT_FLAG);
    }

    public static double getDamageMultiplier(Entity entity) {
        // For effective Strength in -20..60 the result runs from 0.88 to 1.36; Strength 25 gives
        // 1.15.
        return clamp(1.0D + getEffectiveStat(entity, STAT_STRENGTH) * 0.006D, 0.75D, 1.45D);
    }

    public static double getIncomingDamageMultiplier(Entity entity) {
        // Fortitude 60 gives 0.76 and -20 gives 1.08, so more Fortitude means less damage taken.
        return clamp(1.0D - getEffectiveStat(entity, STAT_FORTITUDE) * 0.004D, 0.72D, 1.12D);
    }

    public static double getHealingMultiplier(Entity entity) {
        // Medical 60 gives 1.48, and -20 gives 0.84.
        return clamp(1.0D + getEffectiveStat(entity, STAT_MEDICAL) * 0.008D, 0.82D, 1.55D);
    }

    public static double getChakraCostMultiplier(Entity entity) {
        // Chakra 60 gives 0.82, and -20 gives 1.06, so more Chakra lowers costs.
        return clamp(1.0D - getEffectiveStat(entity, STAT_CHAKRA) * 0.003D, 0.78D, 1.12D);
    }

    /**
     * A base of zero or less returns 0 without reading the build.
     */
    public static int scaleCooldownTicks(Entity entity, JutsuRequirement requirement, int baseTicks) {
        if (baseTicks <= 0) {
            return 0;
        }
        // Genjutsu and Medical casts scale with their own stat; everything else uses Agility.
        String stat = requirement == null ? STAT_AGILITY : requirement.getScalingStat();
        // Every other scaling stat, including Strength or Chakra, falls back to Agility.
        if (!STAT_GENJUTSU.equals(stat) && !STAT_MEDICAL.equals(stat)) {
            stat = STAT_AGILITY;
        }
        return scaleCooldownTicksForStat(getEffectiveStat(entity, stat), baseTicks);
    }

    /** Scales a base cooldown by a stat value and the global cooldown multiplier. */
    public static int scaleCooldownTicksForStat(double statValue, int baseTicks) {
        if (baseTicks <= 0) {
            return 0;
        }
        // Example: stat 60 gives a multiplier of 0.76, so a base of 100 ticks becomes round(100 ×
        // 2 × 0.76) = 152; stat 0 gives 200, and -20 gives 216.
        double multiplier = clamp(1.0D - statValue * 0.004D, 0.74D, 1.12D);
        // Any positive base gives at least one tick.
        return Math.max(1, (int) Math.round(baseTicks * GLOBAL_JUTSU_COOLDOWN_MULTIPLIER * multiplier));
    }

    public static boolean isBuildStat(String stat) {
        // Normalizes first, so "Strength" and "strength" both match.
        String key = normalizeStat(stat);
        for (String candidate : STAT_KEYS) {
            if (candidate.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCombatMode(Entity entity) {
        // Reads the byte flag; setCombatMode does not recalculate or touch attributes.
        return getData(entity).func_74767_n("combat_mode");
    }

    public static void setCombatMode(Entity entity, boolean value) {
        getData(entity).func_74757_a("combat_mode", value);
        // The message reaches only server players.
        sendMessage(entity, value ? "Shinobi combat mode enabled." : "Shinobi combat mode disabled.", true);
    }

    /**
     * Throws for slots outside 1-8 and returns "" for an unassigned slot.
     */
    public static String getCombatSlot(Entity entity, int slot) {
        if (!isValidSlot(slot)) {
            throw new IllegalArgumentException("Invalid combat slot: " + slot);
        }
        CompoundNBT data = getData(entity);
        String key = slotKey(slot);
        return data.func_74779_i(key);
    }

    public static void setCombatSlot(Entity entity, int slot, String requirementId) {
        if (!isValidSlot(slot)) {
            throw new IllegalArgumentException("Invalid combat slot: " + slot);
        }
        // Validation throws before the write, so an invalid id is never stored.
        validateCombatSlotRequirement(slot, requirementId, "combat slot " + slot + " assignment");
        getData(entity).func_74778_a(slotKey(slot), requirementId);
    }

    public static void clearCombatSlot(Entity entity, int slot) {
        // An empty id passes validation and marks the slot unassigned.
        setCombatSlot(entity, slot, "");
    }

    public static boolean isValidSlot(int slot) {
        return slot >= 1 && slot <= COMBAT_SLOT_COUNT;
    }

    /**
     * True for slots 1-6, the slots that take "jutsu" requirements.
     */
    public static boolean isNormalSlot(int slot) {
        return slot >= 1 && slot <= NORMAL_SLOT_COUNT;
    }

    public static boolean isModeSlot(int slot) {
        return slot == MODE_SLOT;
    }

    public static boolean isDojutsuSlot(int slot) {
        return slot == DOJUTSU_SLOT;
    }

    public static boolean isBasicRelease(String releaseKey) {
        for (String release : BASIC_RELEASES) {
            if (release.equals(releaseKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Canonicalizes saved combat-slot requirement ids, resolving legacy names and clearing ids
     * that cannot be resolved to a compatible requirement. Returns whether any slot changed.
     */
    static boolean sanitizeSavedCombatSlotRequirements(CompoundNBT data) {
        if (data == null) {
            throw new IllegalArgumentException("Saved combat slot sanitization requires build data.");
        }
        boolean changed = false;
        for (int slot = 1; slot <= COMBAT_SLOT_COUNT; slot++) {
            String key = slotKey(slot);
            if (!data.func_74764_b(key) || !data.func_150297_b(key, TAG_STRING)) {
                // Absent state is harmless here; it is initialized and validated by getData's
                // canonical schema path.
                continue;
            }
            String original = data.func_74779_i(key);
            String sanitized = sanitizeSavedCombatSlotRequirement(slot, original);
            // Writes back only when the id changed, so already canonical data does not count as
            // changed.
            if (!sanitized.equals(original)) {
                data.func_74778_a(key, sanitized);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Available points are earned + min(raw sacrifice, 40) - positive allocation, floored and
     * never below 0: earned 14, positives 18 and sacrifice 5 give 1. It reads the root through
     * requireBuildRoot rather than getData, because getData itself calls this method; the root
     * must already exist.
     */
    private static void recalculateBuildPoints(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Build point recalculation requires an entity.");
        }
        CompoundNBT data = requireBuildRoot(entity.getPersistentData(),
                "Shinobi build root for point recalculation");
        double available = data.func_74769_h("earned_build_points")
                + getSacrificeCreditsNoInit(data)
                - getPositiveAllocatedNoInit(data);
        data.func_74780_a("build_points", Math.max(0.0D, Math.floor(available)));
        // Stores the compound back into the root so a root created during validation is saved.
        entity.getPersistentData().func_218657_a(ROOT_KEY, data);
    }

    private static boolean isBudgetValid(Entity entity) {
        CompoundNBT data = getData(entity);
        return isBudgetValidNoInit(data);
    }

    /**
     * Unknown draft keys throw. A missing stat, an out-of-range stat, a stat moved toward zero or
     * a layout over budget returns false, with a message when notify is true. Checks run on a
     * copy, so the stored build never changes here.
     */
    private static boolean validateStatDraft(Entity entity, CompoundNBT draftStats, boolean notify) {
        if (entity == null) {
            throw new IllegalArgumentException("Stat draft validation requires an entity.");
        }
        if (draftStats == null) {
            throw new IllegalArgumentException("Stat draft validation requires draft stats.");
        }

        for (String key : draftStats.func_150296_c()) {
            if (!isBuildStat(key)) {
                throw new IllegalArgumentException("Stat draft contains unknown build stat '" + key + "'.");
            }
        }

        CompoundNBT currentData = getData(entity);
        CompoundNBT candidate = currentData.func_74737_b();
        for (String stat : STAT_KEYS) {
            // Each of the six stats must be present as a number of any numeric tag type.
            if (!draftStats.func_150297_b(stat, TAG_ANY_NUMERIC)) {
                if (notify) {
                    sendMessage(entity, "Stat draft is missing " + getStatDisplayName(stat) + ".", true);
                }
                return false;
            }

            double desired = draftStats.func_74769_h(stat);
            if (desired < STAT_MIN || desired > STAT_MAX) {
                if (notify) {
                    sendMessage(entity, getStatDisplayName(stat) + " must be between "
                            + STAT_MIN + " and " + STAT_MAX + ".", true);
                }
                return false;
            }

            double current = currentData.func_74769_h(statKey(stat));
            // Compares against the stored value, not the effective one, so archetype modifiers do
            // not affect this rule.
            if (movesCommittedStatTowardZero(current, desired)) {
                if (notify) {
                    sendMessage(entity, getStatDisplayName(stat)
                            + " is already confirmed. Use a stat reset token to undo it.", true);
                }
                return false;
            }

            candidate.func_74780_a(statKey(stat), desired);
        }

        // The budget is checked on the full candidate layout. The message names the sacrifice cap
        // when raw sacrifice exceeds 40, and the general budget otherwise.
        if (!isBudgetValidNoInit(candidate)) {
            if (notify) {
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
     * Examples: current 5 rejects 3 and -2 but allows 7; current -4 rejects 0 and allows -6;
     * current 0 allows any value.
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
     * Example: earned 2 with Strength 10 and Agility -8 gives 2 + 8 - 10 = 0, which is valid;
     * three stats at -15 give a raw 45 above the cap, which is invalid. Unlike
     * recalculateBuildPoints, no flooring is applied.
     */
    private static boolean isBudgetValidNoInit(CompoundNBT data) {
        if (getRawSacrificeCreditsNoInit(data) > SACRIFICE_CREDIT_CAP) {
            return false;
        }
        double available = data.func_74769_h("earned_build_points")
                + getSacrificeCreditsNoInit(data)
                - getPositiveAllocatedNoInit(data);
        return available >= 0.0D;
    }

    private static String requireBuildStat(String stat) {
        String key = normalizeStat(stat);
        if (!isBuildStat(key)) {
            throw new IllegalArgumentException("Unknown build stat: " + stat);
        }
        return key;
    }

    /**
     * Reads the given compound directly without getData, so it also works on draft copies.
     */
    private static double getPositiveAllocatedNoInit(CompoundNBT data) {
        double total = 0.0D;
        for (String stat : STAT_KEYS) {
            total += Math.max(0.0D, data.func_74769_h(statKey(stat)));
        }
        return total;
    }

    /**
     * Same sum as getRawSacrificeCredits, taken from the given compound without getData.
     */
    private static double getRawSacrificeCreditsNoInit(CompoundNBT data) {
        double total = 0.0D;
        for (String stat : STAT_KEYS) {
            total += Math.max(0.0D, -data.func_74769_h(statKey(stat)));
        }
        return total;
    }

    private static double getSacrificeCreditsNoInit(CompoundNBT data) {
        // Caps the raw total at 40, as getSacrificeCredits does, without going through getData.
        return Math.min(SACRIFICE_CREDIT_CAP, getRawSacrificeCreditsNoInit(data));
    }

    /**
     * Its only action is JutsuCombatService's raw chakra sync.
     */
    private static void syncGeneratedStatPointMirror(Entity entity) {
        JutsuCombatService.syncRawChakra(entity, "build stat point mirror sync");
    }

    private static double requireClientMaxChakraMirror(Entity entity) {
        CompoundNBT data = entity.getPersistentData();
        // Throws when the mirror is absent; a malformed mirror already throws inside
        // hasClientMaxChakraMirror.
        if (!hasClientMaxChakraMirror(entity)) {
            throw new IllegalStateException("Client max chakra mirror is missing.");
        }
        double maxChakra = data.func_74769_h(CLIENT_MAX_CHAKRA_MIRROR_KEY);
        validateMaxChakra(maxChakra, "client max chakra mirror");
        return maxChakra;
    }

    private static double calculateMaxChakra(double chakraStat) {
        // Example: Chakra 20 gives 1100, while Chakra -14 gives 80, which is raised to 100.
        return Math.max(MIN_MAX_CHAKRA, BASE_MAX_CHAKRA + chakraStat * MAX_CHAKRA_PER_CHAKRA_STAT);
    }

    private static void validateMaxChakra(double maxChakra, String label) {
        if (!Double.isFinite(maxChakra) || maxChakra <= 0.0D) {
            throw new IllegalStateException(label + " must be finite and positive: " + maxChakra);
        }
    }

    private static boolean isClientEntity(Entity entity) {
        // True only when the entity has a world and that world is the logical client.
        return entity.field_70170_p != null && entity.field_70170_p.field_72995_K;
    }

    private static void applyAttribute(LivingEntity living, net.minecraft.entity.ai.attributes.Attribute attribute, java.util.UUID uuid, String name, double value) {
        applyAttribute(living, attribute, uuid, name, value,
                net.minecraft.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
    }

    /**
     * Sets the modifier with the given id to exactly the given value and operation, and takes no
     * action for entities that lack the attribute.
     */
    private static void applyAttribute(LivingEntity living, net.minecraft.entity.ai.attributes.Attribute attribute, java.util.UUID uuid, String name, double value,
            net.minecraft.entity.ai.attributes.AttributeModifier.Operation operation) {
        ModifiableAttributeInstance instance = living.func_110148_a(attribute);
        if (instance == null) {
            return;
        }

        net.minecraft.entity.ai.attributes.AttributeModifier existing = instance.func_111127_a(uuid);
        // Skips the update when the stored value is within 1e-7 and the operation matches, so an
        // unchanged value does not cause a remove and re-add.
        if (existing != null && Math.abs(existing.func_111164_d() - value) < 0.0000001D
                && existing.func_220375_c() == operation) {
            return;
        }

        // The old modifier is always removed, and a new one is added only for a non-zero value, so
        // zero leaves no modifier.
        instance.func_188479_b(uuid);
        if (value != 0.0D) {
            instance.func_233769_c_(new net.minecraft.entity.ai.attributes.AttributeModifier(uuid, name, value, operation));
        }
    }

    private static void removeLegacyFortitudeArmorModifier(LivingEntity living) {
        ModifiableAttributeInstance armor = living.func_110148_a(Attributes.field_233826_i_);
        // Runs on every refresh, so a stale armor modifier with this id is removed wherever it
        // remains.
        if (armor != null) {
            armor.func_188479_b(LEGACY_FORTITUDE_ARMOR_MODIFIER_ID);
        }
    }

    private static String statKey(String stat) {
        // Example: "Chakra" gives "stat_chakra".
        return "stat_" + normalizeStat(stat);
    }

    private static String archetypeModifierKey(String stat) {
        return "archetype_modifier_" + normalizeStat(stat);
    }

    private static String slotKey(int slot) {
        return "combat_slot_" + slot;
    }

    /**
     * null throws IllegalArgumentException and "" passes as unassigned. Padded, unregistered or
     * slot-incompatible ids throw IllegalStateException.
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
            throw new IllegalStateException(source + " references "
                    + requirement.getSlotType() + " requirement " + requirementId
                    + " in incompatible slot " + slot + '.');
        }
    }

    /**
     * Unlike validateCombatSlotRequirement, this returns "" for any id it cannot resolve to a
     * compatible registered requirement, and never throws.
     */
    private static String sanitizeSavedCombatSlotRequirement(int slot, String requirementId) {
        if (requirementId == null || requirementId.isEmpty()) {
            return "";
        }
        if (!requirementId.trim().equals(requirementId)) {
            return "";
        }
        // Canonicalized before lookup, so aliases that the registry maps to a registered id
        // resolve directly.
        requirementId = JutsuRequirementRegistry.canonicalBattleBarRequirementId(requirementId);
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        if (requirement == null) {
            // Unknown ids may be legacy names; resolve them to a registered id, then canonicalize
            // again so a legacy storage alias cannot survive.
            requirementId = resolveSavedCombatSlotRequirement(slot, requirementId);
            requirementId = JutsuRequirementRegistry.canonicalBattleBarRequirementId(requirementId);
            requirement = JutsuRequirementRegistry.get(requirementId);
        }
        if (requirement == null || !isCombatSlotCompatible(slot, requirement)) {
            return "";
        }
        return requirementId;
    }

    private static String resolveSavedCombatSlotRequirement(int slot, String savedRequirementId) {
        // Matches the normalized saved id against every compatible registered requirement and
        // returns "" when nothing matches or when two different ids match.
        String normalizedSavedId = normalizeSavedRequirementToken(savedRequirementId);
        if (normalizedSavedId.isEmpty()) {
            return "";
        }
        String matchedRequirementId = "";
        for (java.util.Map.Entry<String, JutsuRequirement> entry : JutsuRequirementRegistry.all().entrySet()) {
            String modernRequirementId = entry.getKey();
            JutsuRequirement requirement = entry.getValue();
            if (!isCombatSlotCompatible(slot, requirement)
                    || !savedRequirementMatches(normalizedSavedId, modernRequirementId, requirement)) {
                continue;
            }
            if (!matchedRequirementId.isEmpty()
                    && !matchedRequirementId.equals(modernRequirementId)) {
                // Never guess between two different registered requirements.
                return "";
            }
            matchedRequirementId = modernRequirementId;
        }
        return matchedRequirementId;
    }

    private static boolean savedRequirementMatches(String normalizedSavedId, String modernRequirementId,
            JutsuRequirement requirement) {
        // A match on the id, the display name or the selected move is enough.
        return tokenEqualsOrEndsWith(normalizedSavedId,
                normalizeSavedRequirementToken(modernRequirementId))
                || tokenEqualsOrEndsWith(normalizedSavedId,
                normalizeSavedRequirementToken(requirement.getDisplayName()))
                || tokenEqualsOrEndsWith(normalizedSavedId,
                normalizeSavedRequirementToken(requirement.getSelectedMove()));
    }

    private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
        // Example: "katon_fire_ball" matches "fire_ball", but "fireball" does not match "ball",
        // because the suffix must follow an underscore. A null or empty suffix never matches.
        return suffix != null && !suffix.isEmpty()
                && (value.equals(suffix) || value.endsWith("_" + suffix));
    }

    private static String normalizeSavedRequirementToken(String value) {
        if (value == null) {
            return "";
        }
        // Example: "  Fire Ball-Jutsu! " becomes "fire_ball_jutsu". Lowercasing uses Locale.ROOT,
        // only a-z and 0-9 are kept, and each run of other characters becomes one underscore.
        String lower = value.trim().toLowerCase(java.util.Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        boolean previousSeparator = false;
        for (int index = 0; index < lower.length(); index++) {
            char c = lower.charAt(index);
            boolean idChar = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
            if (idChar) {
                builder.append(c);
                previousSeparator = false;
            } else if (!previousSeparator && builder.length() > 0) {
                builder.append('_');
                previousSeparator = true;
            }
        }
        int length = builder.length();
        // Removes the single trailing underscore left by characters after the last kept one.
        while (length > 0 && builder.charAt(length - 1) == '_') {
            builder.deleteCharAt(length - 1);
            length--;
        }
        return builder.toString();
    }

    private static boolean isCombatSlotCompatible(int slot, JutsuRequirement requirement) {
        // Slots outside 1-8 are never compatible.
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

    private static void requireProgressionLevel(int level, String context) {
        // Levels 1 to 100 inclusive are accepted.
        if (level < 1 || level > 100) {
            throw new IllegalArgumentException(context + " requires level 1-" + 100
                    + ": " + level);
        }
    }

    private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
        // Any numeric tag type passes; a missing key or another type throws, and so do NaN and
        // infinities.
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

    private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
        double value = getRequiredNonNegativeNumber(data, key, label);
        // Example: 3.5 throws, and 3.0 passes and is returned as the int 3.
        if (Math.floor(value) != value) {
            throw new IllegalStateException(label + " must be a whole number: " + value);
        }
        return data.func_74762_e(key);
    }

    private static CompoundNBT requireBuildRoot(CompoundNBT root, String label) {
        if (root == null) {
            throw new IllegalArgumentException(label + " requires entity persistent data.");
        }
        // A missing root fails this type check as well, so an absent root throws.
        if (!root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException(label + " must be a compound tag.");
        }
        return root.func_74775_l(ROOT_KEY);
    }

    private static void sendMessage(Entity entity, String message, boolean actionBar) {
        // Only server players receive the text, sent as a status message, and every call here
        // passes true; any other entity is ignored.
        if (entity instanceof net.minecraft.entity.player.ServerPlayerEntity) {
            ((net.minecraft.entity.player.ServerPlayerEntity) entity)
                    .func_146105_b(new net.minecraft.util.text.StringTextComponent(message), actionBar);
        }
    }
}
