/*
 * Turns a pasture snapshot payload (a CompoundNBT) into a read-only client view model for the
 * pasture screen, and rejects payloads that break its rules with IllegalArgumentException. decode
 * is the only way to build an instance. It reads each value through readers that accept several
 * key aliases, checks the required fields, clamps display numbers into fixed ranges, and derives
 * defaults such as next-tier stats, animal counts, permission flags and disabled reasons, in that
 * order. It then passes everything to the private constructor. An action result embedded in the
 * same payload is parsed by decodeActionResult, which is also public for payloads that carry only
 * a result.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Immutable client render model for a strictly validated pasture snapshot.
 */
@OnlyIn(Dist.CLIENT)
public final class PastureGuiSnapshot {
    /**
     * Inclusive bounds for tier; decode also uses MAX_TIER when max_tier is absent or 0.
     */
    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 4;
    /**
     * decode rejects any snapshot whose dimension string differs from this id.
     */
    public static final String OVERWORLD_DIMENSION_ID = "minecraft:overworld";

    /**
     * Upper bound for item counts, capacities and costs; larger values are capped for display
     * rather than rejected.
     */
    private static final long MAX_DISPLAY_COUNT = 999_999_999L;

    /**
     * Upper bound for tick counts and timers; decode caps larger values to it.
     */
    private static final long MAX_DISPLAY_TICKS = 630_720_000L;
    /**
     * Cap for animal counts; guard and reinforcement counts above it are rejected instead of
     * capped.
     */
    private static final int MAX_MANAGED_ANIMALS = 64;
    /**
     * Limits for the boss catalog: at most 32 rows, a 4096-character wire string and 64-character
     * display names; exceeding any of them rejects the snapshot.
     */
    private static final int MAX_BOSS_OPTIONS = 32;
    private static final int MAX_BOSS_OPTIONS_WIRE_LENGTH = 4096;
    private static final int MAX_BOSS_OPTION_DISPLAY_LENGTH = 64;

    /**
     * Action ids an ActionResult may carry; decodeActionResult lower-cases the sent id before
     * testing membership and rejects any other id.
     */
    private static final Set<String> ACTION_IDS = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList("collect", "upgrade", "upgrade_guards", "hire_boss", "deposit_one", "deposit_all", "withdraw", "select_cow", "select_sheep", "close", "assign_village", "unassign_village")
    ));

    private final UUID pastureId;
    private final long rootPos;
    private final String dimensionId;

    /**
     * Null when the payload carried no session; decode then leaves the expiry and generation at 0
     * and forces canManage and every permission derived from it to false.
     */
    private final UUID managementSessionId;
    private final long managementExpiresTick;
    private final long managementSessionGeneration;
    /**
     * managementRevision equals revision unless the payload sends its own value, and any embedded
     * action result must match managementRevision.
     */
    private final long revision;
    private final long managementRevision;
    /**
     * Null when the payload holds none of the action keys.
     */
    private final ActionResult actionResult;

    private final String ownerName;
    private final String ownerType;
    private final String assignedVillageId;
    private final UUID placerId;
    private final boolean pastureAdmin;
    private final boolean canAdminAssign;
    private final String adminAssignmentDisabledReason;
    /**
     * Held as an unmodifiable copy; assignedVillageId, when non-empty, is guaranteed to be one of
     * these ids.
     */
    private final List<VillageOption> villageOptions;
    private final PrimarySpecies primarySpecies;
    private final boolean cowActive;
    private final boolean sheepActive;
    /**
     * Forced to 0 when the matching species is inactive, and otherwise kept within
     * 0..MAX_MANAGED_ANIMALS when sent.
     */
    private final int cowCount;
    private final int sheepCount;
    private final int nextCowCount;
    private final int nextSheepCount;

    /**
     * Always within MIN_TIER..maxTier, and maxTier is within MIN_TIER..MAX_TIER.
     */
    private final int tier;
    private final int maxTier;
    /**
     * Clamped to 0..maxHealth, with maxHealth guaranteed finite and positive.
     */
    private final double health;
    private final double maxHealth;
    private final RaidPhase raidPhase;
    /**
     * Never exceeds captureRequiredTicks, which is at least 1.
     */
    private final long captureProgressTicks;
    private final long captureRequiredTicks;
    private final long vulnerabilityRemainingTicks;
    private final long recoveryRemainingTicks;
    private final long protectionRemainingTicks;

    /**
     * Stored amounts never exceed their capacities, and both are capped at MAX_DISPLAY_COUNT.
     */
    private final long leatherStored;
    private final long leatherCapacity;
    private final long woolStored;
    private final long woolCapacity;
    /**
     * How much of each good can be collected now; it defaults to the stored amount when the
     * payload omits it.
     */
    private final long leatherCollectCapacity;
    private final long woolCollectCapacity;
    private final String collectDisabledReason;
    private final int productionIntervalTicks;
    private final double productionMultiplier;
    private final double nextProductionMultiplier;
    private final double nextMaxHealth;
    private final long nextOutputCapacity;

    /**
     * The buffer is kept within 0..wheatCapacity, and wheatCapacity is at least 1.
     */
    private final long wheatBuffer;
    private final long wheatCapacity;
    /**
     * totalFundedTicks is never below fundedTicks.
     */
    private final long fundedTicks;
    private final long totalFundedTicks;
    private final long upkeepIntervalTicks;
    private final long nextUpkeepIntervalTicks;
    private final long nextWheatCapacity;
    private final long upgradeWheatCost;
    private final long playerWheat;

    /**
     * Each action flag is already reduced by decode's preconditions and disabled reasons; the
     * getters for collect, deposit and withdraw also re-check the session.
     */
    private final boolean canManage;
    private final boolean canCollect;
    private final boolean canDeposit;
    private final boolean canWithdraw;
    private final boolean canUpgrade;
    private final boolean canSelectSpecies;
    private final String managementDisabledReason;
    private final String depositDisabledReason;
    private final String withdrawDisabledReason;
    private final String upgradeDisabledReason;
    private final String speciesDisabledReason;
    private final String operationalState;
    private final String productionPausedReason;
    /**
     * Only OPERATIONAL or AUTO_RECONSTRUCTING; reconstructionRemainingTicks is non-zero only in
     * the latter.
     */
    private final String lifecycleState;
    private final long reconstructionRemainingTicks;
    /**
     * Guard and boss section, decoded in the same pass as the rest of the snapshot.
     */
    private final DefenseView defense;

    /**
     * Private and called only from decode, after every value has been validated, clamped or
     * defaulted, so the constructor itself checks nothing.
     */
    private PastureGuiSnapshot(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
        long managementExpiresTick, long managementSessionGeneration, long revision, long managementRevision,
        ActionResult actionResult, String ownerName, String ownerType, String assignedVillageId, UUID placerId,
        boolean pastureAdmin, boolean canAdminAssign, String adminAssignmentDisabledReason, List<VillageOption> villageOptions, PrimarySpecies primarySpecies, boolean cowActive, boolean sheepActive, int cowCount, int sheepCount,
        int nextCowCount, int nextSheepCount, int tier, int maxTier,
        double health, double maxHealth, RaidPhase raidPhase, long captureProgressTicks, long captureRequiredTicks,
        long vulnerabilityRemainingTicks, long recoveryRemainingTicks, long protectionRemainingTicks,
        long leatherStored, long leatherCapacity, long woolStored, long woolCapacity,
        long leatherCollectCapacity, long woolCollectCapacity, String collectDisabledReason,
        int productionIntervalTicks, double productionMultiplier, double nextProductionMultiplier,
        double nextMaxHealth, long nextOutputCapacity, long wheatBuffer, long wheatCapacity,
        long fundedTicks, long totalFundedTicks, long upkeepIntervalTicks, long nextUpkeepIntervalTicks, long nextWheatCapacity,
        long upgradeWheatCost, long playerWheat, boolean canManage, boolean canCollect, boolean canDeposit,
        boolean canWithdraw, boolean canUpgrade, boolean canSelectSpecies, String managementDisabledReason,
        String depositDisabledReason, String withdrawDisabledReason, String upgradeDisabledReason,
        String speciesDisabledReason, String operationalState, String productionPausedReason,
        String lifecycleState, long reconstructionRemainingTicks, DefenseView defense) {
        this.pastureId = pastureId;
        this.rootPos = rootPos;
        this.dimensionId = dimensionId;
        this.managementSessionId = managementSessionId;
        this.managementExpiresTick = managementExpiresTick;
        this.managementSessionGeneration = managementSessionGeneration;
        this.revision = revision;
        this.managementRevision = managementRevision;
        this.actionResult = actionResult;
        this.ownerName = ownerName;
        this.ownerType = ownerType;
        this.assignedVillageId = assignedVillageId;
        this.placerId = placerId;
        this.pastureAdmin = pastureAdmin;
        this.canAdminAssign = canAdminAssign;
        this.adminAssignmentDisabledReason = adminAssignmentDisabledReason;
        // Copies the decoded options into an unmodifiable list, so the list returned by
        // getVillageOptions cannot be changed.
        this.villageOptions = Collections.unmodifiableList(new ArrayList<>(villageOptions));
        this.primarySpecies = primarySpecies;
        this.cowActive = cowActive;
        this.sheepActive = sheepActive;
        this.cowCount = cowCount;
        this.sheepCount = sheepCount;
        this.nextCowCount = nextCowCount;
        this.nextSheepCount = nextSheepCount;
        this.tier = tier;
        this.maxTier = maxTier;
        this.health = health;
        this.maxHealth = maxHealth;
        this.raidPhase = raidPhase;
        this.captureProgressTicks = captureProgressTicks;
        this.captureRequiredTicks = captureRequiredTicks;
        this.vulnerabilityRemainingTicks = vulnerabilityRemainingTicks;
        this.recoveryRemainingTicks = recoveryRemainingTicks;
        this.protectionRemainingTicks = protectionRemainingTicks;
        this.leatherStored = leatherStored;
        this.leatherCapacity = leatherCapacity;
        this.woolStored = woolStored;
        this.woolCapacity = woolCapacity;
        this.leatherCollectCapacity = leatherCollectCapacity;
        this.woolCollectCapacity = woolCollectCapacity;
        this.collectDisabledReason = collectDisabledReason;
        this.productionIntervalTicks = productionIntervalTicks;
        this.productionMultiplier = productionMultiplier;
        this.nextProductionMultiplier = nextProductionMultiplier;
        this.nextMaxHealth = nextMaxHealth;
        this.nextOutputCapacity = nextOutputCapacity;
        this.wheatBuffer = wheatBuffer;
        this.wheatCapacity = wheatCapacity;
        this.fundedTicks = fundedTicks;
        this.totalFundedTicks = totalFundedTicks;
        this.upkeepIntervalTicks = upkeepIntervalTicks;
        this.nextUpkeepIntervalTicks = nextUpkeepIntervalTicks;
        this.nextWheatCapacity = nextWheatCapacity;
        this.upgradeWheatCost = upgradeWheatCost;
        this.playerWheat = playerWheat;
        this.canManage = canManage;
        this.canCollect = canCollect;
        this.canDeposit = canDeposit;
        this.canWithdraw = canWithdraw;
        this.canUpgrade = canUpgrade;
        this.canSelectSpecies = canSelectSpecies;
        this.managementDisabledReason = managementDisabledReason;
        this.depositDisabledReason = depositDisabledReason;
        this.withdrawDisabledReason = withdrawDisabledReason;
        this.upgradeDisabledReason = upgradeDisabledReason;
        this.speciesDisabledReason = speciesDisabledReason;
        this.operationalState = operationalState;
        this.productionPausedReason = productionPausedReason;
        this.lifecycleState = lifecycleState;
        this.reconstructionRemainingTicks = reconstructionRemainingTicks;
        this.defense = defense;
    }

    /**
     * Builds a snapshot from a payload or throws IllegalArgumentException with a short reason.
     * Each read tries its aliases in order and the first match wins. Several later values are
     * bounded by earlier ones: tier by maxTier, health by maxHealth, stored goods by capacities,
     * permissions by the session. The order of the blocks below therefore matters.
     */
    public static PastureGuiSnapshot decode(CompoundNBT payload) {
        if (payload == null) throw new IllegalArgumentException("Pasture snapshot is missing.");
        // The pasture id is mandatory; readUuid throws when no alias yields a UUID, and a
        // malformed string also throws.
        UUID pastureId = readUuid(payload, "pasture_id", "facility_id", "pastureId", "facilityId", "id");
        long rootPos = requiredLong(payload, "root_pos", "rootPos", "root");
        String dimensionId = requiredString(payload, "dimension", "dimension_id", "dimensionId");
        if (!OVERWORLD_DIMENSION_ID.equals(dimensionId)) throw new IllegalArgumentException("Pasture snapshot has an invalid dimension.");
        UUID managementSessionId = readOptionalUuid(payload, "management_session", "managementSession");
        // Session-bound values stay 0 without a session id; with a session id, the expiry tick is
        // required and must be positive.
        long managementExpiresTick = 0L, managementSessionGeneration = 0L;
        if (managementSessionId != null) {
            managementExpiresTick = requirePositive(requiredLong(payload, "management_expires_tick", "managementExpiresTick"), "management_expires_tick");
            // A missing or non-positive generation falls back to the expiry tick, so a session
            // expiring at 5000 with no generation reports generation 5000.
            managementSessionGeneration = positiveOr(readLong(payload, "management_session_generation", "managementSessionGeneration"), managementExpiresTick);
        }

        // readInt returns 0 when no key is found, so both an absent max_tier and an explicit 0
        // mean MAX_TIER; any other value outside 1..4 throws, e.g. max_tier 5.
        int maxTier = readInt(payload, "max_tier", "maxTier");
        maxTier = maxTier == 0 ? MAX_TIER : requireRange(maxTier, MIN_TIER, MAX_TIER, "max_tier");
        // A missing tier reads as 0 and fails the 1..maxTier check. The next-tier fields and the
        // animal-count defaults below depend on this value, so it must be decoded first.
        int tier = requireRange(readInt(payload, "tier"), MIN_TIER, maxTier, "tier");
        // max_health must be finite and positive because it becomes the upper bound for health.
        // health itself is never rejected, only clamped, and NaN or infinity becomes 0. Example:
        // health 150 with max 100 gives 100, and health -3 gives 0.
        double maxHealth = requirePositiveFinite(readDouble(payload, "max_health", "maxHealth"), "max_health");
        double health = clampFinite(readDouble(payload, "health"), 0.0D, maxHealth);
        // An absent raid phase falls back to IDLE; the value is cut to 24 characters before
        // parsing, and a name that matches no RaidPhase constant throws.
        RaidPhase raidPhase = RaidPhase.parse(cleanString(readString(payload, "raid_phase", "raidPhase"), RaidPhase.IDLE.name(), 24));
        // Without a capture_required_ticks key the requirement defaults to 300; a sent value is
        // clamped to at least 1, so a sent 0 becomes 1 rather than 300. Progress on the next line
        // is clamped against this result.
        long captureRequiredTicks = containsNumeric(payload, "capture_required_ticks", "captureRequiredTicks")
            ? clamp(readLong(payload, "capture_required_ticks", "captureRequiredTicks"), 1L, MAX_DISPLAY_TICKS) : 300L;
        long captureProgressTicks = clamp(readLong(payload, "capture_progress_ticks", "captureProgressTicks"), 0L, captureRequiredTicks);
        // Remaining-time values are clamped into 0..MAX_DISPLAY_TICKS; negative values become 0
        // instead of failing.
        long vulnerabilityRemainingTicks = clamp(readLong(payload, "vulnerability_remaining_ticks", "vulnerabilityRemainingTicks"), 0L, MAX_DISPLAY_TICKS);
        long recoveryRemainingTicks = clamp(readLong(payload, "recovery_remaining_ticks", "recoveryRemainingTicks"), 0L, MAX_DISPLAY_TICKS);
        long protectionRemainingTicks = clamp(readLong(payload, "protection_remaining_ticks", "protectionRemainingTicks"), 0L, MAX_DISPLAY_TICKS);
        PrimarySpecies primarySpecies = PrimarySpecies.parse(readString(payload, "primary_species", "primarySpecies", "species"));

        // Each capacity tries its own keys first and then the shared output_capacity key, so a
        // payload with only output_capacity 500 gives both goods a capacity of 500. Missing keys
        // read as 0, which is allowed; negative values throw.
        long leatherCapacity = requireNonNegative(readLong(payload, "leather_capacity", "leatherCapacity", "output_capacity"), "leather_capacity");
        long woolCapacity = requireNonNegative(readLong(payload, "wool_capacity", "woolCapacity", "output_capacity"), "wool_capacity");
        // Capping happens after validation, so oversized capacities display as MAX_DISPLAY_COUNT,
        // and the stored amounts below are clamped against the capped values.
        leatherCapacity = Math.min(leatherCapacity, MAX_DISPLAY_COUNT);
        woolCapacity = Math.min(woolCapacity, MAX_DISPLAY_COUNT);
        long leatherStored = clamp(readLong(payload, "leather_stored", "leatherStored", "stored_leather"), 0L, leatherCapacity);
        long woolStored = clamp(readLong(payload, "wool_stored", "woolStored", "stored_wool"), 0L, woolCapacity);
        // Collect capacities are clamped first, then replaced by the stored amount when their key
        // is absent. With no leather_collect_capacity key and 40 leather stored, the collect
        // capacity becomes 40; a key sent as 0 keeps 0.
        long leatherCollectCapacity = clamp(readLong(payload, "leather_collect_capacity", "leatherCollectCapacity"), 0L, MAX_DISPLAY_COUNT);
        long woolCollectCapacity = clamp(readLong(payload, "wool_collect_capacity", "woolCollectCapacity"), 0L, MAX_DISPLAY_COUNT);
        if (!containsNumeric(payload, "leather_collect_capacity", "leatherCollectCapacity")) leatherCollectCapacity = leatherStored;
        if (!containsNumeric(payload, "wool_collect_capacity", "woolCollectCapacity")) woolCollectCapacity = woolStored;

        // A missing interval reads as 0 and throws, which also keeps the divisions in
        // getProductionPerMinute and getNextProductionPerMinute away from zero.
        int productionIntervalTicks = requirePositiveInt(readInt(payload, "production_interval_ticks", "productionIntervalTicks", "base_production_interval_ticks"), "production_interval_ticks");
        double productionMultiplier = requirePositiveFinite(readDouble(payload, "production_multiplier", "productionMultiplier"), "production_multiplier");
        // At or above maxTier there is no next tier, so each next-tier value equals the current
        // one and the payload's next_* keys are ignored. Below maxTier, a missing, non-positive or
        // non-finite next value also falls back to the current one.
        double nextProductionMultiplier = tier >= maxTier ? productionMultiplier
            : positiveFiniteOr(readDouble(payload, "next_production_multiplier", "nextProductionMultiplier"), productionMultiplier);
        double nextMaxHealth = tier >= maxTier ? maxHealth
            : positiveFiniteOr(readDouble(payload, "next_max_health", "nextMaxHealth"), maxHealth);
        // The fallback for the next output capacity is the larger current capacity; leather 300
        // and wool 500 give 500.
        long currentCapacity = Math.max(leatherCapacity, woolCapacity);
        long nextOutputCapacity = tier >= maxTier ? currentCapacity
            : positiveOr(readLong(payload, "next_output_capacity", "nextOutputCapacity"), currentCapacity);
        nextOutputCapacity = Math.min(nextOutputCapacity, MAX_DISPLAY_COUNT);

        // Unlike the output capacities, wheat_capacity must be positive. The buffer is then
        // clamped into 0..capacity, which the canDeposit test wheatBuffer < wheatCapacity relies
        // on.
        long wheatCapacity = requirePositive(readLong(payload, "wheat_capacity", "wheatCapacity", "upkeep_capacity"), "wheat_capacity");
        wheatCapacity = Math.min(wheatCapacity, MAX_DISPLAY_COUNT);
        long wheatBuffer = clamp(readLong(payload, "wheat_buffer", "wheatBuffer", "upkeep_buffer"), 0L, wheatCapacity);
        // totalFundedTicks is clamped to at least fundedTicks, and it is set equal to fundedTicks
        // when its key is absent. Funded 1200 with a sent total of 600 shows a total of 1200.
        long fundedTicks = clamp(readLong(payload, "funded_ticks", "fundedTicks"), 0L, MAX_DISPLAY_TICKS);
        long totalFundedTicks = clamp(readLong(payload, "total_funded_ticks", "totalFundedTicks"), fundedTicks, MAX_DISPLAY_TICKS);
        if (!containsNumeric(payload, "total_funded_ticks", "totalFundedTicks")) totalFundedTicks = fundedTicks;
        // The upkeep interval must be positive before capping; the next-tier interval and wheat
        // capacity follow the same max-tier and fallback rules as the production values above.
        long upkeepIntervalTicks = requirePositive(readLong(payload, "upkeep_interval_ticks", "upkeepIntervalTicks", "ticks_per_wheat"), "upkeep_interval_ticks");
        upkeepIntervalTicks = Math.min(upkeepIntervalTicks, MAX_DISPLAY_TICKS);
        long nextUpkeepIntervalTicks = tier >= maxTier ? upkeepIntervalTicks
            : positiveOr(readLong(payload, "next_upkeep_interval_ticks", "nextUpkeepIntervalTicks", "next_ticks_per_wheat"), upkeepIntervalTicks);
        nextUpkeepIntervalTicks = Math.min(nextUpkeepIntervalTicks, MAX_DISPLAY_TICKS);
        long nextWheatCapacity = tier >= maxTier ? wheatCapacity
            : positiveOr(readLong(payload, "next_wheat_capacity", "nextWheatCapacity", "next_upkeep_capacity"), wheatCapacity);
        nextWheatCapacity = Math.min(nextWheatCapacity, MAX_DISPLAY_COUNT);
        // The flat upgrade_wheat_cost is read first, then replaced by a wheat entry inside an
        // upgrade_costs compound that passes the same check readLong applies. readCompound yields
        // an empty compound when the key is absent, so the override is simply skipped. A flat 50
        // with upgrade_costs {wheat: 80} gives 80.
        long upgradeWheatCost = clamp(readLong(payload, "upgrade_wheat_cost", "upgradeWheatCost"), 0L, MAX_DISPLAY_COUNT);
        CompoundNBT upgradeCosts = readCompound(payload, "upgrade_costs", "upgradeCosts");
        if (upgradeCosts.func_150297_b("wheat", 99)) upgradeWheatCost = clamp(upgradeCosts.func_74763_f("wheat"), 0L, MAX_DISPLAY_COUNT);
        // playerWheat follows the same two-step rule with player_materials; it feeds canDeposit,
        // the deposit reason and canAffordUpgrade.
        long playerWheat = clamp(readLong(payload, "player_wheat", "playerWheat"), 0L, MAX_DISPLAY_COUNT);
        CompoundNBT materials = readCompound(payload, "player_materials", "playerMaterials");
        if (materials.func_150297_b("wheat", 99)) playerWheat = clamp(materials.func_74763_f("wheat"), 0L, MAX_DISPLAY_COUNT);

        // revision is required, and negative values are raised to 0; managementRevision copies it
        // unless its own key is present.
        long revision = clamp(requiredLong(payload, "revision"), 0L, Long.MAX_VALUE);
        long managementRevision = containsNumeric(payload, "management_revision", "managementRevision")
            ? clamp(readLong(payload, "management_revision", "managementRevision"), 0L, Long.MAX_VALUE) : revision;
        // Any embedded action result must target this pasture and carry the same management
        // revision; otherwise the whole snapshot is rejected.
        ActionResult actionResult = decodeActionResult(payload, pastureId);
        if (actionResult != null && actionResult.getManagementRevision() != managementRevision) throw new IllegalArgumentException("Pasture action and snapshot revisions disagree.");

        // Default active flags: the primary species is active, and from tier 3 both are. Tier 2
        // with primary COW and no flags gives an active cow track and an inactive sheep track.
        boolean defaultCowActive = primarySpecies == PrimarySpecies.COW || tier >= 3;
        boolean defaultSheepActive = primarySpecies == PrimarySpecies.SHEEP || tier >= 3;
        // The flags are read as booleans only when a key is present, so absence keeps the tier
        // default rather than meaning false.
        boolean cowActive = containsNumeric(payload, "cow_active", "cowActive") ? readBoolean(payload, "cow_active", "cowActive") : defaultCowActive;
        boolean sheepActive = containsNumeric(payload, "sheep_active", "sheepActive") ? readBoolean(payload, "sheep_active", "sheepActive") : defaultSheepActive;
        // An UNSELECTED species overrides even explicit true flags, so nothing is active before a
        // species is chosen.
        if (primarySpecies == PrimarySpecies.UNSELECTED) { cowActive = false; sheepActive = false; }
        // Counts fall back to the animalCountFor table when absent, and are zeroed for an inactive
        // species whatever the payload sent.
        int cowCount = readManagedCount(payload, animalCountFor(tier, PastureSpeciesView.COW, primarySpecies), "cow_count", "cowCount");
        int sheepCount = readManagedCount(payload, animalCountFor(tier, PastureSpeciesView.SHEEP, primarySpecies), "sheep_count", "sheepCount");
        if (!cowActive) cowCount = 0;
        if (!sheepActive) sheepCount = 0;
        // At max tier nextTier equals tier, so the next counts default to the current tier's table
        // values.
        int nextTier = Math.min(maxTier, tier + 1);
        int nextCowCount = readManagedCount(payload, animalCountFor(nextTier, PastureSpeciesView.COW, primarySpecies), "next_cow_count", "nextCowCount");
        int nextSheepCount = readManagedCount(payload, animalCountFor(nextTier, PastureSpeciesView.SHEEP, primarySpecies), "next_sheep_count", "nextSheepCount");

        // Management and admin assignment both need a session id in addition to the payload flag;
        // pastureAdmin alone grants neither.
        boolean canManage = managementSessionId != null && readBoolean(payload, "can_manage", "canManage");
        boolean pastureAdmin = readBoolean(payload, "is_pasture_admin", "isPastureAdmin");
        boolean canAdminAssign = pastureAdmin && managementSessionId != null
            && readBoolean(payload, "can_admin_assign", "canAdminAssign");
        // placer_id is mandatory; readUuid throws when neither alias holds a usable UUID.
        UUID placerId = readUuid(payload, "placer_id", "placerId");
        // Options are parsed before the assignment so that a non-empty assigned id can be checked
        // against them; an assignment missing from the list rejects the snapshot.
        List<VillageOption> villageOptions = decodeVillageOptions(readString(payload, "village_options", "villageOptions"));
        String assignedVillageId = cleanVillageId(readString(payload, "assigned_village_id", "assignedVillageId"));
        if (!assignedVillageId.isEmpty() && !containsVillage(villageOptions, assignedVillageId)) {
            throw new IllegalArgumentException("Pasture snapshot has an unknown village assignment.");
        }
        // Server reasons are cleaned and cut to 120 characters; an empty string means the server
        // sent no reason.
        String managementDisabledReason = cleanString(readString(payload, "management_disabled_reason", "managementDisabledReason"), "", 120);
        String collectDisabledReason = cleanString(readString(payload, "collect_disabled_reason", "collectDisabledReason"), "", 120);
        String depositDisabledReason = cleanString(readString(payload, "deposit_disabled_reason", "depositDisabledReason"), "", 120);
        String withdrawDisabledReason = cleanString(readString(payload, "withdraw_disabled_reason", "withdrawDisabledReason"), "", 120);
        // Each flag combines local preconditions with the optional server flag. An absent can_*
        // key counts as allowed, but a present false disables the action. Example: canManage true,
        // species COW and a leather collect capacity of 10 with no can_collect key give canCollect
        // true at this point.
        boolean canCollect = canManage && primarySpecies.isSelected() && (leatherCollectCapacity > 0L || woolCollectCapacity > 0L) && (!containsNumeric(payload, "can_collect", "canCollect") || readBoolean(payload, "can_collect", "canCollect"));
        boolean canDeposit = canManage && playerWheat > 0L && wheatBuffer < wheatCapacity && (!containsNumeric(payload, "can_deposit", "canDeposit") || readBoolean(payload, "can_deposit", "canDeposit"));
        boolean canWithdraw = canManage && wheatBuffer > 0L && (!containsNumeric(payload, "can_withdraw", "canWithdraw") || readBoolean(payload, "can_withdraw", "canWithdraw"));
        // When an action is disabled and no reason was sent, a default reason is built from the
        // same inputs; each default helper returns a non-empty string, so a disabled collect,
        // deposit or withdraw always has text.
        if (!canCollect && collectDisabledReason.isEmpty()) collectDisabledReason = defaultCollectDisabledReason(canManage, managementDisabledReason, primarySpecies, leatherStored, woolStored, leatherCollectCapacity, woolCollectCapacity);
        if (!canDeposit && depositDisabledReason.isEmpty()) depositDisabledReason = defaultDepositDisabledReason(canManage, managementDisabledReason, playerWheat, wheatBuffer, wheatCapacity);
        if (!canWithdraw && withdrawDisabledReason.isEmpty()) withdrawDisabledReason = defaultWithdrawDisabledReason(canManage, managementDisabledReason, wheatBuffer);
        // A non-empty reason also disables the action, so a server reason sent for an otherwise
        // allowed deposit turns canDeposit false. This must run after the defaults above, which
        // only fill reasons for actions already disabled.
        canCollect = canCollect && collectDisabledReason.isEmpty();
        canDeposit = canDeposit && depositDisabledReason.isEmpty();
        canWithdraw = canWithdraw && withdrawDisabledReason.isEmpty();

        // Upgrading also needs a next tier. Unlike collect, deposit and withdraw, an absent
        // can_upgrade or can_select_species key means not allowed.
        boolean canUpgrade = canManage && tier < maxTier && readBoolean(payload, "can_upgrade", "canUpgrade");
        boolean canSelectSpecies = canManage && readBoolean(payload, "can_select_species", "canSelectSpecies", "can_select_primary");
        // Absence defaults to OPERATIONAL; after upper-casing, only OPERATIONAL and
        // AUTO_RECONSTRUCTING are accepted.
        String lifecycleState = cleanString(readString(payload, "lifecycle_state", "lifecycleState"), "OPERATIONAL", 32).toUpperCase(Locale.ROOT);
        if (!"OPERATIONAL".equals(lifecycleState) && !"AUTO_RECONSTRUCTING".equals(lifecycleState)) throw new IllegalArgumentException("Pasture snapshot has an invalid lifecycle state.");
        // A non-zero repair timer is allowed only while reconstructing, so an operational snapshot
        // with 100 remaining ticks is rejected.
        long reconstructionRemainingTicks = clamp(readLong(payload, "reconstruction_remaining_ticks", "reconstructionRemainingTicks"), 0L, MAX_DISPLAY_TICKS);
        if (!"AUTO_RECONSTRUCTING".equals(lifecycleState) && reconstructionRemainingTicks != 0L) throw new IllegalArgumentException("Operational pasture snapshot retains an automatic-repair timer.");

        // An absent or non-positive maximum guard tier becomes 1, and the maximum may not exceed
        // 16.
        int maximumGuardTier = readInt(payload, "max_guard_tier", "maxGuardTier");
        if (maximumGuardTier <= 0) maximumGuardTier = 1;
        maximumGuardTier = requireRange(maximumGuardTier, 1, 16, "max_guard_tier");
        // The guard tier may be 0 but not above the maximum; a maximum of 3 with guard_tier 4
        // throws.
        int guardTier = requireRange(readInt(payload, "guard_tier", "guardTier"), 0, maximumGuardTier, "guard_tier");
        // Guard and reinforcement counts throw outside 0..MAX_MANAGED_ANIMALS, while costs and
        // timers are clamped. Boss options come from the '|'-separated catalog parsed by
        // decodeBossOptions, and any bad row rejects the snapshot.
        DefenseView defense = new DefenseView(
            readBoolean(payload, "facility_defense_enabled", "facilityDefenseEnabled"),
            guardTier, maximumGuardTier,
            requireRange(readInt(payload, "guard_count", "guardCount"), 0, MAX_MANAGED_ANIMALS, "guard_count"),
            requireRange(readInt(payload, "guard_reinforcement_count", "guardReinforcementCount"), 0, MAX_MANAGED_ANIMALS, "guard_reinforcement_count"),
            clamp(readLong(payload, "guard_upgrade_wheat_cost", "guardUpgradeWheatCost"), 0L, MAX_DISPLAY_COUNT),
            readBoolean(payload, "can_upgrade_guards", "canUpgradeGuards"),
            cleanString(readString(payload, "guard_upgrade_disabled_reason", "guardUpgradeDisabledReason"), "", 160),
            readBoolean(payload, "boss_tier_unlocked", "bossTierUnlocked"),
            cleanString(readString(payload, "boss_contract_id", "bossContractId"), "", 96),
            cleanString(readString(payload, "boss_contract_display", "bossContractDisplay"), "None", 120),
            decodeBossOptions(readString(payload, "defense_boss_options", "defenseBossOptions")),
            clamp(readLong(payload, "boss_replacement_remaining_ticks", "bossReplacementRemainingTicks"), 0L, MAX_DISPLAY_TICKS),
            clamp(readLong(payload, "boss_deployment_remaining_ticks", "bossDeploymentRemainingTicks"), 0L, MAX_DISPLAY_TICKS),
            readBoolean(payload, "can_hire_boss", "canHireBoss"),
            cleanString(readString(payload, "boss_hire_disabled_reason", "bossHireDisabledReason"), "", 160)
        );

        // Owner name tries several aliases and defaults to Unclaimed. Owner type and operational
        // state are upper-cased after cleaning, with UNKNOWN and READY as their defaults.
        return new PastureGuiSnapshot(pastureId, rootPos, dimensionId, managementSessionId, managementExpiresTick, managementSessionGeneration,
            revision, managementRevision, actionResult,
            cleanString(readString(payload, "owner_name", "ownerName", "owner_village", "ownerVillage", "owner_id"), "Unclaimed", 48),
            cleanString(readString(payload, "owner_type", "ownerType", "ownership_type"), "UNKNOWN", 24).toUpperCase(Locale.ROOT),
            assignedVillageId, placerId, pastureAdmin, canAdminAssign,
            cleanString(readString(payload, "admin_assignment_disabled_reason", "adminAssignmentDisabledReason"), "", 120), villageOptions, primarySpecies, cowActive, sheepActive, cowCount, sheepCount, nextCowCount, nextSheepCount,
            tier, maxTier, health, maxHealth, raidPhase, captureProgressTicks, captureRequiredTicks,
            vulnerabilityRemainingTicks, recoveryRemainingTicks, protectionRemainingTicks,
            leatherStored, leatherCapacity, woolStored, woolCapacity, leatherCollectCapacity, woolCollectCapacity, collectDisabledReason,
            productionIntervalTicks, productionMultiplier, nextProductionMultiplier, nextMaxHealth, nextOutputCapacity,
            wheatBuffer, wheatCapacity, fundedTicks, totalFundedTicks, upkeepIntervalTicks, nextUpkeepIntervalTicks, nextWheatCapacity,
            upgradeWheatCost, playerWheat,
            canManage, canCollect, canDeposit, canWithdraw, canUpgrade, canSelectSpecies,
            managementDisabledReason, depositDisabledReason, withdrawDisabledReason,
            cleanString(readString(payload, "upgrade_disabled_reason", "upgradeDisabledReason"), "", 120),
            cleanString(readString(payload, "species_disabled_reason", "speciesDisabledReason"), "", 120),
            cleanString(readString(payload, "operational_state", "operationalState", "state"), "READY", 32).toUpperCase(Locale.ROOT),
            cleanString(readString(payload, "production_paused_reason", "productionPausedReason", "paused_reason"), "", 120),
            lifecycleState, reconstructionRemainingTicks, defense);
    }

    /**
     * Entry point for a payload that carries only an action result. A null payload, or one with
     * none of the action keys, gives null. No pasture identity check is made because no snapshot
     * id is passed.
     */
    public static ActionResult decodeActionResult(CompoundNBT payload) {
        if (payload == null) return null;
        return decodeActionResult(payload, null);
    }

    /**
     * Returns null when no action key exists. Otherwise every action field is required, and any
     * bad value throws, which in decode rejects the enclosing snapshot as well.
     */
    private static ActionResult decodeActionResult(CompoundNBT payload, UUID snapshotPastureId) {
        // Any one action key switches to strict parsing, so a partial set of action keys throws
        // instead of being ignored.
        boolean present = hasAny(payload, "action_facility_id", "action_pasture_id", "action_management_session", "action_request_nonce", "action_id", "action_result", "action_accepted_amount", "action_message", "action_management_revision", "action_session_terminal");
        if (!present) return null;
        // Both the pasture id and the session id are mandatory here, even when the snapshot itself
        // has no session.
        UUID pastureId = readUuid(payload, "action_pasture_id", "action_facility_id");
        UUID managementSessionId = readUuid(payload, "action_management_session");
        int requestNonce = requiredInt(payload, "action_request_nonce");
        // The id is lower-cased before the ACTION_IDS check, so UPGRADE is accepted as upgrade.
        String actionId = requiredString(payload, "action_id").toLowerCase(Locale.ROOT);
        // ResultStatus.parse gives null for unknown text; the combined check below turns that into
        // a rejection.
        ResultStatus status = ResultStatus.parse(requiredString(payload, "action_result"));
        long acceptedAmount = requiredLong(payload, "action_accepted_amount");
        long managementRevision = requiredLong(payload, "action_management_revision");
        // Runs only when called from decode, which passes the snapshot's own pasture id.
        if (snapshotPastureId != null && !snapshotPastureId.equals(pastureId)) throw new IllegalArgumentException("Pasture action result targets another pasture.");
        // The nonce must lie in 1..1,000,000,000, the amount and revision must be non-negative,
        // and action_message must pass the same check readString uses, even though it may be empty
        // after cleaning.
        if (requestNonce <= 0 || requestNonce > 1_000_000_000 || !ACTION_IDS.contains(actionId) || status == null
            || acceptedAmount < 0L || managementRevision < 0L || !payload.func_150297_b("action_message", 8)) {
            throw new IllegalArgumentException("Invalid pasture action result.");
        }
        // The accepted amount is capped for display rather than rejected, the message is cleaned
        // and cut to 160 characters, and the terminal flag defaults to false when absent.
        return new ActionResult(pastureId, managementSessionId, requestNonce, actionId, status,
            Math.min(acceptedAmount, MAX_DISPLAY_COUNT), cleanString(payload.func_74779_i("action_message"), "", 160), managementRevision,
            readBoolean(payload, "action_session_terminal"));
    }

    public UUID getPastureId() { return pastureId; }
    /**
     * Alias of getPastureId.
     */
    public UUID getFacilityId() { return pastureId; }
    public long getRootPos() { return rootPos; }
    public String getDimensionId() { return dimensionId; }
    public UUID getManagementSessionId() { return managementSessionId; }
    public long getManagementExpiresTick() { return managementExpiresTick; }
    public long getManagementSessionGeneration() { return managementSessionGeneration; }
    /**
     * True exactly when the payload carried a management session id; decode has already folded
     * this into canManage.
     */
    public boolean hasManagementSession() { return managementSessionId != null; }
    public long getRevision() { return revision; }
    public long getManagementRevision() { return managementRevision; }
    public ActionResult getActionResult() { return actionResult; }
    public String getOwnerName() { return ownerName; }
    public String getOwnerType() { return ownerType; }
    public String getAssignedVillageId() { return assignedVillageId; }
    public UUID getPlacerId() { return placerId; }
    public boolean isPastureAdmin() { return pastureAdmin; }
    public boolean canAdminAssign() { return canAdminAssign; }
    public String getAdminAssignmentDisabledReason() { return adminAssignmentDisabledReason; }
    public List<VillageOption> getVillageOptions() { return villageOptions; }
    public PrimarySpecies getPrimarySpecies() { return primarySpecies; }
    public boolean isCowActive() { return cowActive; }
    public boolean isSheepActive() { return sheepActive; }
    public int getCowCount() { return cowCount; }
    public int getSheepCount() { return sheepCount; }
    public int getNextCowCount() { return nextCowCount; }
    public int getNextSheepCount() { return nextSheepCount; }
    public int getTier() { return tier; }
    public int getMaxTier() { return maxTier; }
    public double getHealth() { return health; }
    public double getMaxHealth() { return maxHealth; }
    public RaidPhase getRaidPhase() { return raidPhase; }
    public long getCaptureProgressTicks() { return captureProgressTicks; }
    public long getCaptureRequiredTicks() { return captureRequiredTicks; }
    public long getVulnerabilityRemainingTicks() { return vulnerabilityRemainingTicks; }
    public long getRecoveryRemainingTicks() { return recoveryRemainingTicks; }
    public long getProtectionRemainingTicks() { return protectionRemainingTicks; }
    public String getLifecycleState() { return lifecycleState; }
    public long getReconstructionRemainingTicks() { return reconstructionRemainingTicks; }
    /**
     * Equivalent to a non-zero-allowed repair timer, since decode rejects a timer in any other
     * state.
     */
    public boolean isReconstructing() { return "AUTO_RECONSTRUCTING".equals(lifecycleState); }
    public DefenseView getDefense() { return defense; }
    public long getLeatherStored() { return leatherStored; }
    public long getLeatherCapacity() { return leatherCapacity; }
    public long getWoolStored() { return woolStored; }
    public long getWoolCapacity() { return woolCapacity; }
    public long getLeatherCollectCapacity() { return leatherCollectCapacity; }
    public long getWoolCollectCapacity() { return woolCollectCapacity; }
    public String getCollectDisabledReason() { return collectDisabledReason; }
    /**
     * Collect, deposit and withdraw re-check the session here; decode already required a session
     * through canManage, so both tests agree.
     */
    public boolean canCollect() { return canCollect && hasManagementSession(); }
    public int getProductionIntervalTicks() { return productionIntervalTicks; }
    public double getProductionMultiplier() { return productionMultiplier; }
    public double getNextProductionMultiplier() { return nextProductionMultiplier; }
    public double getNextMaxHealth() { return nextMaxHealth; }
    public long getNextOutputCapacity() { return nextOutputCapacity; }
    public long getWheatBuffer() { return wheatBuffer; }
    public long getWheatCapacity() { return wheatCapacity; }
    public long getFundedTicks() { return fundedTicks; }
    public long getTotalFundedTicks() { return totalFundedTicks; }
    public long getUpkeepIntervalTicks() { return upkeepIntervalTicks; }
    public long getNextUpkeepIntervalTicks() { return nextUpkeepIntervalTicks; }
    public long getNextWheatCapacity() { return nextWheatCapacity; }
    public long getUpgradeWheatCost() { return upgradeWheatCost; }
    public long getPlayerWheat() { return playerWheat; }

    public boolean canManage() { return canManage; }
    public boolean canDeposit() { return canDeposit && hasManagementSession(); }
    public boolean canWithdraw() { return canWithdraw && hasManagementSession(); }
    /**
     * Returns the decoded flag directly; decode derived it from canManage, which already needs a
     * session.
     */
    public boolean canUpgrade() { return canUpgrade; }
    public boolean canSelectSpecies() { return canSelectSpecies; }
    public String getManagementDisabledReason() { return managementDisabledReason; }
    public String getDepositDisabledReason() { return depositDisabledReason; }
    public String getWithdrawDisabledReason() { return withdrawDisabledReason; }
    public String getUpgradeDisabledReason() { return upgradeDisabledReason; }
    public String getSpeciesDisabledReason() { return speciesDisabledReason; }
    public String getOperationalState() { return operationalState; }
    public String getProductionPausedReason() { return productionPausedReason; }
    /**
     * Mirrors the tier < maxTier test decode uses to decide whether the next_* keys are read.
     */
    public boolean hasNextTier() { return tier < maxTier; }
    /**
     * Compares the player's wheat with the resolved upgrade cost; 80 wheat against a cost of 80 is
     * enough.
     */
    public boolean canAffordUpgrade() { return hasNextTier() && playerWheat >= upgradeWheatCost; }
    /**
     * Scales 1200 by multiplier over interval: an interval of 600 with multiplier 1.5 gives 1200 /
     * 600 * 1.5 = 3.0; decode guarantees a positive interval.
     */
    public double getProductionPerMinute() { return 1200.0D / productionIntervalTicks * productionMultiplier; }
    public double getNextProductionPerMinute() { return 1200.0D / productionIntervalTicks * nextProductionMultiplier; }
    /**
     * Built from the active flags after decode's rules, so an UNSELECTED species always shows
     * Awaiting selection.
     */
    public String getActiveSpeciesDisplay() {
        if (cowActive && sheepActive) return "Cows + Sheep";
        if (cowActive) return "Cows";
        if (sheepActive) return "Sheep";
        return "Awaiting selection";
    }

    /**
     * Raid phases with their display labels; the private parse is their only decoding path and
     * throws rather than defaulting.
     */
    public enum RaidPhase {
        IDLE("Idle"), CAPTURING("Capturing"), VULNERABLE("Vulnerable"), RECOVERING("Recovering");
        private final String displayName; RaidPhase(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
        /**
         * Trims and upper-cases before matching constant names; a null value and an unknown name
         * both surface as the same snapshot error.
         */
        private static RaidPhase parse(String value) {
            try { return RaidPhase.valueOf(value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException | NullPointerException ignored) { throw new IllegalArgumentException("Pasture snapshot has an invalid raid phase."); }
        }
    }

    /**
     * UNSELECTED blocks collection, forces both species inactive and makes animalCountFor return
     * 0.
     */
    public enum PrimarySpecies { UNSELECTED("Not selected"), COW("Cows"), SHEEP("Sheep");
        private final String displayName; PrimarySpecies(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
        public boolean isSelected() { return this != UNSELECTED; }
        /**
         * Null, blank, NONE, UNSET and UNSELECTED (in any case) mean UNSELECTED. COW, COWS and
         * SHEEP are accepted after trimming and upper-casing, so ' cows ' becomes COW; anything
         * else throws.
         */
        private static PrimarySpecies parse(String value) { if (value == null || value.trim().isEmpty() || "NONE".equalsIgnoreCase(value) || "UNSET".equalsIgnoreCase(value) || "UNSELECTED".equalsIgnoreCase(value)) return UNSELECTED; String normalized = value.trim().toUpperCase(Locale.ROOT); if ("COWS".equals(normalized)) normalized = "COW"; if ("SHEEP".equals(normalized)) return SHEEP; if ("COW".equals(normalized)) return COW; throw new IllegalArgumentException("Pasture snapshot has an invalid primary species."); }
    }

    /**
     * Names the species track animalCountFor is asked about; unlike PrimarySpecies it has no
     * unselected value.
     */
    private enum PastureSpeciesView { COW, SHEEP }

    public enum ResultStatus {
        SUCCESS, NO_OP, REJECTED, DENIED, STALE, ERROR;
        /**
         * Returns null instead of throwing, so decodeActionResult reports one combined error;
         * hyphens become underscores, so 'no-op' parses as NO_OP.
         */
        private static ResultStatus parse(String value) { if (value == null) return null; try { return ResultStatus.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_')); } catch (IllegalArgumentException ignored) { return null; } }
    }
    /**
     * Reply to one client action, identified by pasture, session and request nonce; it is built
     * only by decodeActionResult after all of its checks pass.
     */
    public static final class ActionResult {
        private final UUID pastureId; private final UUID managementSessionId; private final int requestNonce;
        private final String actionId; private final ResultStatus status; private final long acceptedAmount; private final String message;
        private final long managementRevision;
        private final boolean terminalSession;
        private ActionResult(UUID pastureId, UUID managementSessionId, int requestNonce, String actionId, ResultStatus status,
            long acceptedAmount, String message, long managementRevision, boolean terminalSession) { this.pastureId = pastureId; this.managementSessionId = managementSessionId; this.requestNonce = requestNonce; this.actionId = actionId; this.status = status; this.acceptedAmount = acceptedAmount; this.message = message; this.managementRevision = managementRevision; this.terminalSession = terminalSession; }
        /**
         * getFacilityId is an alias of getPastureId; isSuccess and isNoOp test the status, and any
         * other status is neither.
         */
        public UUID getPastureId() { return pastureId; } public UUID getFacilityId() { return pastureId; } public UUID getManagementSessionId() { return managementSessionId; } public int getRequestNonce() { return requestNonce; } public String getActionId() { return actionId; } public ResultStatus getStatus() { return status; } public long getAcceptedAmount() { return acceptedAmount; } public String getMessage() { return message; } public long getManagementRevision() { return managementRevision; } public boolean isTerminalSession() { return terminalSession; } public boolean isSuccess() { return status == ResultStatus.SUCCESS; } public boolean isNoOp() { return status == ResultStatus.NO_OP; }
    }

    /**
     * One selectable village: an upper-case id accepted by cleanVillageId and a cleaned display
     * name of at most 48 characters.
     */
    public static final class VillageOption {
        private final String id;
        private final String displayName;

        private VillageOption(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
    }

    /**
     * Guard tier and counts, guard-upgrade and boss-hiring permissions with their reasons, and the
     * boss catalog, each value already range-checked or clamped by decode.
     */
    public static final class DefenseView {
        private final boolean enabled; private final int guardTier; private final int maximumGuardTier; private final int guardCount;
        private final int reinforcementCount; private final long guardUpgradeWheatCost; private final boolean canUpgradeGuards;
        private final String guardUpgradeDisabledReason; private final boolean bossTierUnlocked; private final String bossContractId;
        private final String bossContractDisplay; private final List<BossOption> bossOptions; private final long bossReplacementRemainingTicks;
        private final long bossDeploymentRemainingTicks; private final boolean canHireBoss; private final String bossHireDisabledReason;
        private DefenseView(boolean enabled, int guardTier, int maximumGuardTier, int guardCount, int reinforcementCount,
            long guardUpgradeWheatCost, boolean canUpgradeGuards, String guardUpgradeDisabledReason, boolean bossTierUnlocked,
            String bossContractId, String bossContractDisplay, List<BossOption> bossOptions, long bossReplacementRemainingTicks,
            long bossDeploymentRemainingTicks, boolean canHireBoss, String bossHireDisabledReason) {
            this.enabled = enabled; this.guardTier = guardTier; this.maximumGuardTier = maximumGuardTier; this.guardCount = guardCount;
            this.reinforcementCount = reinforcementCount; this.guardUpgradeWheatCost = guardUpgradeWheatCost;
            this.canUpgradeGuards = canUpgradeGuards; this.guardUpgradeDisabledReason = guardUpgradeDisabledReason;
            this.bossTierUnlocked = bossTierUnlocked; this.bossContractId = bossContractId; this.bossContractDisplay = bossContractDisplay;
            // Copies the catalog into an unmodifiable list, so getBossOptions cannot be used to
            // change this view.
            this.bossOptions = Collections.unmodifiableList(new ArrayList<>(bossOptions));
            this.bossReplacementRemainingTicks = bossReplacementRemainingTicks; this.bossDeploymentRemainingTicks = bossDeploymentRemainingTicks;
            this.canHireBoss = canHireBoss; this.bossHireDisabledReason = bossHireDisabledReason;
        }
        public boolean isEnabled() { return enabled; } public int getGuardTier() { return guardTier; }
        public int getMaximumGuardTier() { return maximumGuardTier; } public int getGuardCount() { return guardCount; }
        public int getReinforcementCount() { return reinforcementCount; } public long getGuardUpgradeWheatCost() { return guardUpgradeWheatCost; }
        public boolean canUpgradeGuards() { return canUpgradeGuards; } public String getGuardUpgradeDisabledReason() { return guardUpgradeDisabledReason; }
        public boolean isBossTierUnlocked() { return bossTierUnlocked; } public String getBossContractId() { return bossContractId; }
        public String getBossContractDisplay() { return bossContractDisplay; } public List<BossOption> getBossOptions() { return bossOptions; }
        public long getBossReplacementRemainingTicks() { return bossReplacementRemainingTicks; } public long getBossDeploymentRemainingTicks() { return bossDeploymentRemainingTicks; }
        public boolean canHireBoss() { return canHireBoss; } public String getBossHireDisabledReason() { return bossHireDisabledReason; }
    }
    /**
     * One hireable boss from the catalog: a lower-case id, a display name, and a wheat cost in
     * 0..262144.
     */
    public static final class BossOption {
        private final String id; private final String displayName; private final long wheatCost;
        private BossOption(String id, String displayName, long wheatCost) { this.id = id; this.displayName = displayName; this.wheatCost = wheatCost; }
        public String getId() { return id; } public String getDisplayName() { return displayName; } public long getWheatCost() { return wheatCost; }
    }

    /**
     * Parses rows separated by '|', each of the form id~display~cost; 'golem~Iron
     * Golem~64|witch~Witch~128' gives two options. A null or empty string means no options. Any
     * malformed row rejects the whole snapshot rather than being skipped.
     */
    private static List<BossOption> decodeBossOptions(String wire) {
        String source = wire == null ? "" : wire;
        if (source.isEmpty()) return Collections.emptyList();
        // The string is not trimmed, unlike the village list; leading or trailing whitespace, or a
        // length over MAX_BOSS_OPTIONS_WIRE_LENGTH, throws.
        if (source.length() > MAX_BOSS_OPTIONS_WIRE_LENGTH || !source.equals(source.trim())) {
            throw new IllegalArgumentException("Pasture snapshot has an invalid boss-option catalog.");
        }
        // A split limit of -1 keeps empty segments, so 'a~A~1|' yields an empty second row that
        // fails the three-part check instead of vanishing.
        String[] rows = source.split("\\|", -1); if (rows.length > MAX_BOSS_OPTIONS) throw new IllegalArgumentException("Pasture snapshot has too many boss options.");
        List<BossOption> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (String row : rows) {
            // Ids must be lowercase letters, digits, '_', '.' or '-', at most 39 characters, and
            // unique; seen.add returns false on a repeat.
            String[] parts = row.split("~", -1);
            if (parts.length != 3 || !parts[0].matches("[a-z0-9_.-]+") || parts[0].length() > 39
                || !seen.add(parts[0])) {
                throw new IllegalArgumentException("Pasture snapshot has an invalid boss option.");
            }
            // Display names must be non-empty, at most 64 characters, free of surrounding
            // whitespace and free of control characters; they are not cleaned, only checked.
            if (parts[1].isEmpty() || parts[1].length() > MAX_BOSS_OPTION_DISPLAY_LENGTH
                || !parts[1].equals(parts[1].trim()) || containsIsoControl(parts[1])) {
                throw new IllegalArgumentException("Pasture snapshot has an invalid boss display name.");
            }
            String display = parts[1];
            long cost;
            // Text that Long.parseLong rejects is rethrown as a snapshot error, and values outside
            // 0..262144 are rejected on the next line.
            try { cost = Long.parseLong(parts[2]); } catch (NumberFormatException exception) { throw new IllegalArgumentException("Pasture snapshot has an invalid boss cost."); }
            if (cost < 0L || cost > 262_144L) throw new IllegalArgumentException("Pasture snapshot has an invalid boss option.");
            result.add(new BossOption(parts[0], display, cost));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Used to reject boss names that contain any ISO control character, including tab and newline,
     * which cleanString would keep.
     */
    private static boolean containsIsoControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }

    /**
     * Parses up to 8 rows of the form ID=Display separated by '|'; 'NORTH=North
     * Farm|RIVER_2=River' gives two options. The whole string is trimmed first, and the
     * constructor later copies the result into an unmodifiable list.
     */
    private static List<VillageOption> decodeVillageOptions(String wire) {
        String source = wire == null ? "" : wire.trim();
        if (source.isEmpty()) return Collections.emptyList();
        String[] rows = source.split("\\|", -1);
        if (rows.length > 8) throw new IllegalArgumentException("Pasture snapshot has too many village options.");
        List<VillageOption> options = new ArrayList<>();
        for (String row : rows) {
            int separator = row.indexOf('=');
            // Exactly one '=' is required and it may not come first, so '=Name' and 'A=B=C' both
            // throw.
            if (separator <= 0 || separator != row.lastIndexOf('=')) {
                throw new IllegalArgumentException("Pasture snapshot has a malformed village option.");
            }
            // The id must already be upper-case, and the display is cleaned and cut to 48
            // characters; an empty id or display, or a repeated id, throws.
            String id = cleanVillageId(row.substring(0, separator));
            String display = cleanString(row.substring(separator + 1), "", 48);
            if (id.isEmpty() || display.isEmpty() || containsVillage(options, id)) {
                throw new IllegalArgumentException("Pasture snapshot has a duplicate or empty village option.");
            }
            options.add(new VillageOption(id, display));
        }
        return options;
    }

    /**
     * Returns '' for null or blank input, which decode treats as no assignment. Otherwise the
     * trimmed value must already equal its upper-case form and be a letter followed by up to 31
     * letters, digits or underscores. 'NORTH_1' passes; 'north' and '1NORTH' throw.
     */
    private static String cleanVillageId(String value) {
        String source = value == null ? "" : value.trim();
        if (source.isEmpty()) return "";
        String canonical = source.toUpperCase(Locale.ROOT);
        if (!source.equals(canonical) || !canonical.matches("[A-Z][A-Z0-9_]{0,31}")) {
            throw new IllegalArgumentException("Pasture snapshot has an invalid village identifier.");
        }
        return canonical;
    }

    /**
     * Linear search, which is enough for lists capped at 8 entries.
     */
    private static boolean containsVillage(List<VillageOption> options, String villageId) {
        for (VillageOption option : options) if (option.id.equals(villageId)) return true;
        return false;
    }

    /**
     * Returns the table fallback when no key is found, and otherwise clamps the sent value to
     * 0..MAX_MANAGED_ANIMALS, so 100 becomes 64 and -2 becomes 0. The fallback is not clamped, but
     * animalCountFor yields only 0, 2, 3 or 4.
     */
    private static int readManagedCount(CompoundNBT payload, int fallback, String... keys) {
        if (!containsNumeric(payload, keys)) return fallback;
        return (int) clamp(readLong(payload, keys), 0L, MAX_MANAGED_ANIMALS);
    }

    /**
     * Default animal count per species: 0 while unselected; from tier 3 both species get 3, and 4
     * from tier 4. Below tier 3 only the primary species has animals, 2 at tier 1 and 3 at tier 2.
     * Tier 2 with primary SHEEP gives 3 sheep and 0 cows.
     */
    private static int animalCountFor(int tier, PastureSpeciesView species, PrimarySpecies primary) {
        if (primary == PrimarySpecies.UNSELECTED) return 0;
        if (tier >= 3) return tier >= 4 ? 4 : 3;
        boolean primaryTrack = species == PastureSpeciesView.COW ? primary == PrimarySpecies.COW : primary == PrimarySpecies.SHEEP;
        if (!primaryTrack) return 0;
        return tier >= 2 ? 3 : 2;
    }

    /**
     * Returns the first cause that applies, in this order: no management (preferring the server's
     * management reason), no species, nothing stored, no collect room, then a generic message.
     * decode passes the collect capacities into the capacity parameters.
     */
    private static String defaultCollectDisabledReason(boolean canManage, String managementReason, PrimarySpecies species, long leatherStored, long woolStored, long leatherCapacity, long woolCapacity) {
        if (!canManage) return managementReason.isEmpty() ? "Pasture management is unavailable." : managementReason;
        if (!species.isSelected()) return "Choose the primary species first.";
        if (leatherStored <= 0L && woolStored <= 0L) return "There are no pasture goods to collect.";
        if (leatherCapacity <= 0L && woolCapacity <= 0L) return "Your inventory has no room for pasture goods.";
        return "Pasture collection is currently unavailable.";
    }

    /**
     * Same pattern for deposits: management, then no wheat in hand, then a full buffer, else a
     * generic message. A buffer of 100 out of 100 while holding wheat gives The wheat buffer is
     * full.
     */
    private static String defaultDepositDisabledReason(boolean canManage, String managementReason, long playerWheat, long wheatBuffer, long wheatCapacity) {
        if (!canManage) return managementReason.isEmpty() ? "Pasture management is unavailable." : managementReason;
        if (playerWheat <= 0L) return "You have no wheat to deposit.";
        if (wheatBuffer >= wheatCapacity) return "The wheat buffer is full.";
        return "Wheat deposit is currently unavailable.";
    }

    /**
     * Once management is allowed and wheat is buffered, the only cause left that it reports is
     * lack of inventory room.
     */
    private static String defaultWithdrawDisabledReason(boolean canManage, String managementReason, long wheatBuffer) {
        if (!canManage) return managementReason.isEmpty() ? "Pasture management is unavailable." : managementReason;
        if (wheatBuffer <= 0L) return "There is no uncommitted wheat to withdraw.";
        return "Your inventory has no room for wheat.";
    }

    /**
     * Required form of readOptionalUuid: a null result becomes a missing-identity error.
     */
    private static UUID readUuid(CompoundNBT payload, String... keys) { UUID value = readOptionalUuid(payload, keys); if (value == null) throw new IllegalArgumentException("Pasture snapshot is missing an identity."); return value; }
    /**
     * Tries each key in order. A value the payload returns directly as a UUID is used as is, a
     * non-blank string is parsed with UUID.fromString, and a blank string moves on to the next
     * key. A malformed string throws instead of falling through; null means no key produced a
     * UUID.
     */
    private static UUID readOptionalUuid(CompoundNBT payload, String... keys) {
        for (String key : keys) try {
            if (payload.func_186855_b(key)) return payload.func_186857_a(key);
            if (payload.func_150297_b(key, 8)) { String value = payload.func_74779_i(key).trim(); if (!value.isEmpty()) return UUID.fromString(value); }
        } catch (IllegalArgumentException ignored) { throw new IllegalArgumentException("Pasture snapshot has a malformed UUID."); }
        return null;
    }
    /**
     * Returns the trimmed value; a missing or blank value throws, naming only the first alias.
     */
    private static String requiredString(CompoundNBT payload, String... keys) { String value = readString(payload, keys); if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Pasture snapshot is missing " + keys[0] + "."); return value.trim(); }
    /**
     * Returns the first matching key's raw string, or '' when none matches; callers get '' rather
     * than null, and cleanString turns it into its fallback.
     */
    private static String readString(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 8)) return payload.func_74779_i(key); return ""; }
    /**
     * Single-key required int, used only for the action nonce.
     */
    private static int requiredInt(CompoundNBT payload, String key) { if (!payload.func_150297_b(key, 99)) throw new IllegalArgumentException("Pasture snapshot is missing " + key + "."); return payload.func_74762_e(key); }
    /**
     * The numeric readers share one pattern: the first matching alias wins, and an absent value
     * reads as 0, 0.0 or false. decode therefore uses containsNumeric wherever an explicit zero
     * must differ from absence.
     */
    private static int readInt(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return payload.func_74762_e(key); return 0; }
    /**
     * Throws naming only the first alias, even when several were tried.
     */
    private static long requiredLong(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return payload.func_74763_f(key); throw new IllegalArgumentException("Pasture snapshot is missing " + keys[0] + "."); }
    private static long readLong(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return payload.func_74763_f(key); return 0L; }
    private static double readDouble(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return payload.func_74769_h(key); return 0.0D; }
    private static boolean readBoolean(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return payload.func_74767_n(key); return false; }
    /**
     * Returns a fresh empty compound when absent, so follow-up lookups in it find nothing instead
     * of failing.
     */
    private static CompoundNBT readCompound(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 10)) return payload.func_74775_l(key); return new CompoundNBT(); }
    /**
     * Lets decode tell an absent key from one sent as 0 or false, using the same check as the
     * numeric readers.
     */
    private static boolean containsNumeric(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_150297_b(key, 99)) return true; return false; }
    /**
     * Reports whether the payload has any of the keys; decodeActionResult uses it to decide
     * whether an action result exists at all.
     */
    private static boolean hasAny(CompoundNBT payload, String... keys) { for (String key : keys) if (payload.func_74764_b(key)) return true; return false; }
    /**
     * Inclusive range check that throws with the key name; the value comes back unchanged on
     * success.
     */
    private static int requireRange(int value, int min, int max, String key) { if (value < min || value > max) throw new IllegalArgumentException("Pasture snapshot has an invalid " + key + "."); return value; }
    private static int requirePositiveInt(int value, String key) { if (value <= 0) throw new IllegalArgumentException("Pasture snapshot has an invalid " + key + "."); return value; }
    /**
     * Positivity and non-negativity checks throw instead of clamping; they are used for values
     * that the other checks would make meaningless if non-positive.
     */
    private static long requirePositive(long value, String key) { if (value <= 0L) throw new IllegalArgumentException("Pasture snapshot has an invalid " + key + "."); return value; }
    private static long requireNonNegative(long value, String key) { if (value < 0L) throw new IllegalArgumentException("Pasture snapshot has an invalid " + key + "."); return value; }
    private static double requirePositiveFinite(double value, String key) { if (!Double.isFinite(value) || value <= 0.0D) throw new IllegalArgumentException("Pasture snapshot has an invalid " + key + "."); return value; }
    /**
     * Fallback helpers substitute the current value for a missing or non-positive next-tier value;
     * the double form also treats NaN and infinity as missing.
     */
    private static long positiveOr(long value, long fallback) { return value > 0L ? value : fallback; }
    private static double positiveFiniteOr(double value, double fallback) { return Double.isFinite(value) && value > 0.0D ? value : fallback; }
    /**
     * Bounds value into min..max; decode always passes min no greater than max.
     */
    private static long clamp(long value, long min, long max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Non-finite values map to min, so NaN health shows as 0.
     */
    private static double clampFinite(double value, double min, double max) { if (!Double.isFinite(value)) return min; return Math.max(min, Math.min(max, value)); }
    /**
     * Strips control characters except newline and tab, trims, uses the fallback for null or empty
     * results, then truncates to maxLength. '  Hi ' with a bell character becomes 'Hi', and a
     * 130-character reason with limit 120 keeps its first 120 characters; the fallback itself is
     * not truncated.
     */
    private static String cleanString(String value, String fallback, int maxLength) { if (value == null) return fallback; String clean = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim(); if (clean.isEmpty()) return fallback; return clean.length() <= maxLength ? clean : clean.substring(0, maxLength); }
}
