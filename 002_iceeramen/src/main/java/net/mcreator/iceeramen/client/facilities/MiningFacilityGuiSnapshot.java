/*
 * Turns one server-sent NBT payload describing a mining facility into an immutable, client-side
 * snapshot for the management screen. decode is the entry point. It reads every value through
 * helpers that try a snake_case key and then a camelCase alias, clamps display numbers, and checks
 * rules that span several fields. Any broken rule throws IllegalArgumentException instead of
 * producing a partial snapshot. The nested types hold material bills, the optional result of a
 * management action, village choices, the guard-boss catalog and the resource kind. Getters and a
 * few derived rates read only the stored fields; nothing changes after construction.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The class is present only in the client distribution, so server-side code must not refer to it.
 */
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityGuiSnapshot {
	/**
	 * The two tier bounds limit max_tier in decode; the current tier is then limited to the
	 * decoded max tier, not to MAX_TIER.
	 */
	public static final int MIN_TIER = 1;
	public static final int MAX_TIER = 4;
	/**
	 * Ceiling for item counts and ryo amounts. Most values above it are clamped down to it, but
	 * requireDisplayCount rejects them instead.
	 */
	private static final long MAX_DISPLAY_COUNT = 999999999L;
	/**
	 * Ceiling for upkeep durations in ticks. At 72000 ticks per hour, as used by the
	 * average-interval getters, this is 8760 hours.
	 */
	private static final long MAX_DISPLAY_TICKS = 630720000L;
	/**
	 * Sort order for cost lines in decodeCosts. Raw keys found here come first in this order; any
	 * other keys follow in alphabetical order.
	 */
	private static final List<String> MATERIAL_ORDER = Collections.unmodifiableList(new ArrayList<String>() {
		{
			add("coal");
			add("iron_ingot");
			add("gold_ingot");
			add("chakra_ore");
		}
	});

	/**
	 * One line of an upgrade or repair bill, built only by decodeCosts. The id is the normalized
	 * material key, and both counts are clamped into 0..MAX_DISPLAY_COUNT.
	 */
	public static final class MaterialCost {
		private final String materialId;
		private final String itemId;
		private final String displayName;
		private final long required;
		private final long available;

		private MaterialCost(String materialId, String itemId, String displayName, long required, long available) {
			this.materialId = materialId;
			this.itemId = itemId;
			this.displayName = displayName;
			this.required = required;
			this.available = available;
		}

		public String getMaterialId() {
			return materialId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getItemId() {
			return itemId;
		}

		public long getRequired() {
			return required;
		}

		public long getAvailable() {
			return available;
		}

		/**
		 * An equal balance counts as enough: required 5 with 5 available is affordable.
		 */
		public boolean isAffordable() {
			return available >= required;
		}
	}

	/**
	 * The server's answer to one management request, built only by the private decodeActionResult.
	 * By that point every field except terminalSession has been required and range-checked.
	 */
	public static final class ActionResult {
		private final UUID facilityId;
		private final UUID managementSessionId;
		private final int requestNonce;
		private final MiningFacilityNetwork.FacilityAction action;
		private final MiningFacilityNetwork.ActionResultStatus status;
		private final long acceptedAmount;
		private final String message;
		private final long managementRevision;
		private final boolean terminalSession;

		private ActionResult(UUID facilityId, UUID managementSessionId, int requestNonce, MiningFacilityNetwork.FacilityAction action, MiningFacilityNetwork.ActionResultStatus status, long acceptedAmount, String message, long managementRevision, boolean terminalSession) {
			this.facilityId = facilityId;
			this.managementSessionId = managementSessionId;
			this.requestNonce = requestNonce;
			this.action = action;
			this.status = status;
			this.acceptedAmount = acceptedAmount;
			this.message = message;
			this.managementRevision = managementRevision;
			this.terminalSession = terminalSession;
		}

		public UUID getFacilityId() {
			return facilityId;
		}

		public UUID getManagementSessionId() {
			return managementSessionId;
		}

		public int getRequestNonce() {
			return requestNonce;
		}

		public MiningFacilityNetwork.FacilityAction getAction() {
			return action;
		}

		/**
		 * action is never null here, because decodeActionResult rejects a null parse before
		 * construction.
		 */
		public String getActionId() {
			return action.id;
		}

		public MiningFacilityNetwork.ActionResultStatus getStatus() {
			return status;
		}

		public long getAcceptedAmount() {
			return acceptedAmount;
		}

		public String getMessage() {
			return message;
		}

		public long getManagementRevision() {
			return managementRevision;
		}

		public boolean isTerminalSession() {
			return terminalSession;
		}

		/**
		 * The three status checks compare against different constants, so at most one of them is
		 * true for a given result.
		 */
		public boolean isSuccess() {
			return status == MiningFacilityNetwork.ActionResultStatus.SUCCESS;
		}

		public boolean isRejected() {
			return status == MiningFacilityNetwork.ActionResultStatus.REJECTED;
		}

		public boolean isNoOp() {
			return status == MiningFacilityNetwork.ActionResultStatus.NO_OP;
		}
	}

	/**
	 * A village choice for admin assignment. The id is already canonical uppercase (see
	 * cleanVillageId) and the display name holds at most 48 characters.
	 */
	public static final class VillageOption {
		private final String id;
		private final String displayName;

		private VillageOption(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * One guard-boss catalog entry from decodeGuardBossOptions. The id is lowercase and 1 to 39
	 * characters long, the cost lies within 0..MAX_DISPLAY_COUNT, and phaseCount lies within
	 * 2..16.
	 */
	public static final class GuardBossOption {
		private final String id;
		private final String displayName;
		private final long ryoCost;
		private final int phaseCount;

		private GuardBossOption(String id, String displayName, long ryoCost, int phaseCount) {
			this.id = id;
			this.displayName = displayName;
			this.ryoCost = ryoCost;
			this.phaseCount = phaseCount;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public long getRyoCost() {
			return ryoCost;
		}

		public int getPhaseCount() {
			return phaseCount;
		}
	}

	/**
	 * Resource kinds, each with a GUI label and the label of the item it produces.
	 */
	public enum ResourceKind {
		COAL("Coal", "Coal"), IRON("Iron", "Iron Ore"), GOLD("Gold", "Gold Ore"), CHAKRA("Chakra", "Chakra Ore"), AEROGEL("Aerogel", "Aerogel"), BRIMSTONE("Brimstone", "Brimstone"), FIREWOOD("Firewood",
				"Firewood"), IRONWOOD("Ironwood", "Ironwood"), PEARLSTONE("Pearlstone", "Pearlstone"), STORMSTEEL("Stormsteel", "Stormsteel");

		private final String displayName;
		private final String outputName;

		ResourceKind(String displayName, String outputName) {
			this.displayName = displayName;
			this.outputName = outputName;
		}

		/**
		 * Maps a wire name to a constant: the value is trimmed, uppercased with the root locale,
		 * and one trailing _ORE is stripped. For example, " iron_ore " becomes IRON and
		 * "chakra_ore" becomes CHAKRA. A null value or an unknown name throws.
		 */
		public static ResourceKind fromWire(String value) {
			if (value == null)
				throw new IllegalArgumentException("Mining facility snapshot has no resource.");
			String normalized = value.trim().toUpperCase(Locale.ROOT);
			// Only one suffix is removed, so "IRON_ORE_ORE" becomes "IRON_ORE" and then fails in
			// valueOf.
			if (normalized.endsWith("_ORE"))
				normalized = normalized.substring(0, normalized.length() - 4);
			try {
				return valueOf(normalized);
			} catch (IllegalArgumentException ignored) {
				throw new IllegalArgumentException("Unknown mining facility resource.");
			}
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getOutputName() {
			return outputName;
		}

		/**
		 * Returns the same 1200 ticks for every kind and ignores tier. At 72000 ticks per hour
		 * that is one minute.
		 */
		public int getBaseProductionIntervalTicks() {
			return 1200;
		}

		/**
		 * Only CHAKRA qualifies. For it, decode sets every upkeep field to zero instead of reading
		 * the payload.
		 */
		public boolean isSelfSustaining() {
			return this == CHAKRA;
		}
	}

	private final UUID facilityId;
	/**
	 * The root position as a raw long from the payload, stored without unpacking.
	 */
	private final long rootPos;
	private final String dimensionId;
	private final UUID managementSessionId;
	/**
	 * Zero whenever there is no management session. Otherwise decode has checked that it is
	 * positive.
	 */
	private final long managementExpiresTick;
	private final long managementSessionGeneration;
	/**
	 * revision is the payload's general revision. managementRevision defaults to it and must match
	 * any embedded action result.
	 */
	private final long revision;
	private final long managementRevision;
	/**
	 * Null when the payload carries no action_* keys.
	 */
	private final ActionResult actionResult;
	private final ResourceKind resource;
	private final String outputItemId;
	private final String ownerVillage;
	private final String assignedVillageId;
	private final UUID placerId;
	private final boolean facilityAdmin;
	private final boolean canAdminAssign;
	private final String adminAssignmentDisabledReason;
	private final List<VillageOption> villageOptions;
	private final int tier;
	private final int maxTier;
	private final double health;
	private final double maxHealth;
	private final long storedOutput;
	private final long outputCapacity;
	private final long collectCapacity;
	/**
	 * An empty string means no reason was given; canCollect treats any non-empty text as blocking.
	 */
	private final String collectDisabledReason;
	private final int productionIntervalTicks;
	private final double productionMultiplier;
	private final double productionPerHour;
	private final int nextProductionIntervalTicks;
	private final double nextProductionMultiplier;
	private final double nextProductionPerHour;
	private final double nextMaxHealth;
	private final long nextOutputCapacity;
	private final long upkeepBuffer;
	private final long upkeepCapacity;
	private final long fundedTicks;
	private final long totalFundedTicks;
	private final long upkeepIntervalTicks;
	private final long nextUpkeepIntervalTicks;
	private final long nextUpkeepCapacity;
	private final long upgradeRyoCost;
	private final long playerRyo;
	private final long playerChakraOre;
	private final List<MaterialCost> upgradeCosts;
	private final long serverGameTick;
	/**
	 * Only true while awaitingRepair is true, and then the deadline is positive; when false, the
	 * deadline is zero.
	 */
	private final boolean fallbackAutoRepairScheduled;
	private final long fallbackAutoRepairDeadlineGameTick;
	private final boolean defenseEnabled;
	private final int guardTier;
	private final int maxGuardTier;
	private final int nextGuardTier;
	/**
	 * Never below guardTier, which decode enforces when the defense block is present.
	 */
	private final long guardEpoch;
	private final int guardCount;
	private final int guardReinforcementCount;
	private final long guardUpgradeRyoCost;
	private final int guardUpgradeMaterialCost;
	private final boolean guardPurchasePending;
	private final boolean canGuardUpgrade;
	private final String guardUpgradeDisabledReason;
	private final String bossContractId;
	private final String bossContractDisplay;
	private final long bossContractEpoch;
	private final long bossReplacementAvailableAtGameTick;
	private final boolean canHireGuardBoss;
	private final String bossHireDisabledReason;
	private final List<GuardBossOption> guardBossOptions;
	private final boolean awaitingRepair;
	private final int repairSourceTier;
	private final boolean repairWasDowngraded;
	private final double repairTargetHealth;
	private final long repairRyoCost;
	private final List<MaterialCost> repairCosts;
	private final boolean repairMaterialsCommitted;
	private final boolean repairRyoSecured;
	private final boolean repairRyoCommitted;
	private final boolean repairMaterialsSatisfied;
	private final boolean repairRyoSatisfied;
	private final boolean canRepair;
	private final String repairDisabledReason;
	private final boolean canManage;
	private final boolean canUpgrade;
	private final String managementDisabledReason;
	private final String upgradeDisabledReason;
	/**
	 * Uppercase state text produced by operationalState(payload). A non-idle raid phase takes
	 * priority over the plain status.
	 */
	private final String operationalState;
	private final String productionPausedReason;

	/**
	 * Private and called only from decode, which does all validation; this constructor just stores
	 * values. Each list is copied into a new ArrayList and wrapped as unmodifiable, so later
	 * changes to the argument lists do not reach the snapshot.
	 */
	private MiningFacilityGuiSnapshot(UUID facilityId, long rootPos, String dimensionId, UUID managementSessionId, long managementExpiresTick, long managementSessionGeneration, long revision, long managementRevision, ActionResult actionResult, ResourceKind resource, String outputItemId, String ownerVillage,
			String assignedVillageId, UUID placerId, boolean facilityAdmin, boolean canAdminAssign, String adminAssignmentDisabledReason, List<VillageOption> villageOptions, int tier, int maxTier, double health, double maxHealth, long storedOutput, long outputCapacity, long collectCapacity, String collectDisabledReason,
			int productionIntervalTicks, double productionMultiplier, double productionPerHour, int nextProductionIntervalTicks, double nextProductionMultiplier, double nextProductionPerHour, double nextMaxHealth, long nextOutputCapacity, long upkeepBuffer, long upkeepCapacity, long fundedTicks, long totalFundedTicks,
			long upkeepIntervalTicks, long nextUpkeepIntervalTicks, long nextUpkeepCapacity, long upgradeRyoCost, long playerRyo, long playerChakraOre, List<MaterialCost> upgradeCosts, long serverGameTick, boolean fallbackAutoRepairScheduled, long fallbackAutoRepairDeadlineGameTick, boolean defenseEnabled, int guardTier,
			int maxGuardTier, int nextGuardTier, long guardEpoch, int guardCount, int guardReinforcementCount, long guardUpgradeRyoCost, int guardUpgradeMaterialCost, boolean guardPurchasePending, boolean canGuardUpgrade, String guardUpgradeDisabledReason, String bossContractId, String bossContractDisplay,
			long bossContractEpoch, long bossReplacementAvailableAtGameTick, boolean canHireGuardBoss, String bossHireDisabledReason, List<GuardBossOption> guardBossOptions, boolean awaitingRepair, int repairSourceTier,
			boolean repairWasDowngraded, double repairTargetHealth, long repairRyoCost, List<MaterialCost> repairCosts, boolean repairMaterialsCommitted, boolean repairRyoSecured, boolean repairRyoCommitted,
			boolean repairMaterialsSatisfied, boolean repairRyoSatisfied, boolean canRepair, String repairDisabledReason, boolean canManage, boolean canUpgrade, String managementDisabledReason, String upgradeDisabledReason, String operationalState,
			String productionPausedReason) {
		this.facilityId = facilityId;
		this.rootPos = rootPos;
		this.dimensionId = dimensionId;
		this.managementSessionId = managementSessionId;
		this.managementExpiresTick = managementExpiresTick;
		this.managementSessionGeneration = managementSessionGeneration;
		this.revision = revision;
		this.managementRevision = managementRevision;
		this.actionResult = actionResult;
		this.resource = resource;
		this.outputItemId = outputItemId;
		this.ownerVillage = ownerVillage;
		this.assignedVillageId = assignedVillageId;
		this.placerId = placerId;
		this.facilityAdmin = facilityAdmin;
		this.canAdminAssign = canAdminAssign;
		this.adminAssignmentDisabledReason = adminAssignmentDisabledReason;
		// A null list would throw here, but decode always passes a list: the decoders return empty
		// lists rather than null.
		this.villageOptions = Collections.unmodifiableList(new ArrayList<VillageOption>(villageOptions));
		this.tier = tier;
		this.maxTier = maxTier;
		this.health = health;
		this.maxHealth = maxHealth;
		this.storedOutput = storedOutput;
		this.outputCapacity = outputCapacity;
		this.collectCapacity = collectCapacity;
		this.collectDisabledReason = collectDisabledReason;
		this.productionIntervalTicks = productionIntervalTicks;
		this.productionMultiplier = productionMultiplier;
		this.productionPerHour = productionPerHour;
		this.nextProductionIntervalTicks = nextProductionIntervalTicks;
		this.nextProductionMultiplier = nextProductionMultiplier;
		this.nextProductionPerHour = nextProductionPerHour;
		this.nextMaxHealth = nextMaxHealth;
		this.nextOutputCapacity = nextOutputCapacity;
		this.upkeepBuffer = upkeepBuffer;
		this.upkeepCapacity = upkeepCapacity;
		this.fundedTicks = fundedTicks;
		this.totalFundedTicks = totalFundedTicks;
		this.upkeepIntervalTicks = upkeepIntervalTicks;
		this.nextUpkeepIntervalTicks = nextUpkeepIntervalTicks;
		this.nextUpkeepCapacity = nextUpkeepCapacity;
		this.upgradeRyoCost = upgradeRyoCost;
		this.playerRyo = playerRyo;
		this.playerChakraOre = playerChakraOre;
		this.upgradeCosts = Collections.unmodifiableList(new ArrayList<MaterialCost>(upgradeCosts));
		this.serverGameTick = serverGameTick;
		this.fallbackAutoRepairScheduled = fallbackAutoRepairScheduled;
		this.fallbackAutoRepairDeadlineGameTick = fallbackAutoRepairDeadlineGameTick;
		this.defenseEnabled = defenseEnabled;
		this.guardTier = guardTier;
		this.maxGuardTier = maxGuardTier;
		this.nextGuardTier = nextGuardTier;
		this.guardEpoch = guardEpoch;
		this.guardCount = guardCount;
		this.guardReinforcementCount = guardReinforcementCount;
		this.guardUpgradeRyoCost = guardUpgradeRyoCost;
		this.guardUpgradeMaterialCost = guardUpgradeMaterialCost;
		this.guardPurchasePending = guardPurchasePending;
		this.canGuardUpgrade = canGuardUpgrade;
		this.guardUpgradeDisabledReason = guardUpgradeDisabledReason;
		this.bossContractId = bossContractId;
		this.bossContractDisplay = bossContractDisplay;
		this.bossContractEpoch = bossContractEpoch;
		this.bossReplacementAvailableAtGameTick = bossReplacementAvailableAtGameTick;
		this.canHireGuardBoss = canHireGuardBoss;
		this.bossHireDisabledReason = bossHireDisabledReason;
		this.guardBossOptions = Collections.unmodifiableList(new ArrayList<GuardBossOption>(guardBossOptions));
		this.awaitingRepair = awaitingRepair;
		this.repairSourceTier = repairSourceTier;
		this.repairWasDowngraded = repairWasDowngraded;
		this.repairTargetHealth = repairTargetHealth;
		this.repairRyoCost = repairRyoCost;
		this.repairCosts = Collections.unmodifiableList(new ArrayList<MaterialCost>(repairCosts));
		this.repairMaterialsCommitted = repairMaterialsCommitted;
		this.repairRyoSecured = repairRyoSecured;
		this.repairRyoCommitted = repairRyoCommitted;
		this.repairMaterialsSatisfied = repairMaterialsSatisfied;
		this.repairRyoSatisfied = repairRyoSatisfied;
		this.canRepair = canRepair;
		this.repairDisabledReason = repairDisabledReason;
		this.canManage = canManage;
		this.canUpgrade = canUpgrade;
		this.managementDisabledReason = managementDisabledReason;
		this.upgradeDisabledReason = upgradeDisabledReason;
		this.operationalState = operationalState;
		this.productionPausedReason = productionPausedReason;
	}

	public static MiningFacilityGuiSnapshot decode(CompoundNBT payload) {
		// A missing payload is an error rather than an empty snapshot.
		if (payload == null)
			throw new IllegalArgumentException("Mining facility snapshot is missing.");
		// The facility id may sit under any of three keys, tried in order. readUuid throws if none
		// holds a UUID.
		UUID facilityId = readUuid(payload, "facility_id", "facilityId", "id");
		long rootPos = requiredLong(payload, "root_pos");
		String dimensionId = requiredString(payload, "dimension");
		// Only the overworld is accepted; every other dimension id throws.
		if (!"minecraft:overworld".equals(dimensionId))
			throw new IllegalArgumentException("Mining facility snapshot has an invalid dimension.");
		// The session is optional. Without one, the expiry and generation are 0, and canManage,
		// canAdminAssign and canRepair are forced to false further down.
		UUID managementSessionId = readOptionalUuid(payload, "management_session");
		// With a session present, the expiry tick is mandatory and must be positive.
		long managementExpiresTick = managementSessionId == null ? 0L : requirePositive(requiredLong(payload, "management_expires_tick"), "management_expires_tick");
		// If the generation key is missing, the expiry tick is reused. For example, a session
		// expiring at 24000 with no generation gets generation 24000. A generation that is present
		// must be positive.
		long managementSessionGeneration = managementSessionId == null ? 0L : payload.func_150297_b("management_session_generation", 99)
				? requirePositive(payload.func_74763_f("management_session_generation"), "management_session_generation") : managementExpiresTick;
		ResourceKind resource = ResourceKind.fromWire(requiredString(payload, "resource"));
		// The output item must have the form namespace:path. Anything else normalizes to "" and is
		// rejected on the next line.
		String outputItemId = normalizedItemId(requiredString(payload, "output_item"));
		if (outputItemId.isEmpty())
			throw new IllegalArgumentException("Mining facility snapshot has an invalid output item.");
		// max_tier must lie in 1..4 and tier in 1..max_tier. For example, max_tier 3 with tier 4
		// throws.
		int maxTier = requireRange(readInt(payload, "max_tier", "maxTier"), MIN_TIER, MAX_TIER, "max_tier");
		int tier = requireRange(readInt(payload, "tier"), MIN_TIER, maxTier, "tier");
		// Max health must be positive and finite, while health is clamped rather than rejected:
		// NaN becomes 0, and 150 with max 100 becomes 100.
		double maxHealth = requirePositiveFinite(readDouble(payload, "max_health", "maxHealth"), "max_health");
		double health = clampFinite(readDouble(payload, "health"), 0.0D, maxHealth);
		// Capacity must be positive before it is capped, so 2,000,000,000 becomes 999,999,999.
		// Stored output is then clamped into 0..capacity, so -5 becomes 0.
		long outputCapacity = requirePositive(readLong(payload, "output_capacity", "outputCapacity"), "output_capacity");
		outputCapacity = Math.min(outputCapacity, MAX_DISPLAY_COUNT);
		long storedOutput = clamp(readLong(payload, "stored_output", "storedOutput"), 0L, outputCapacity);
		// A missing collect capacity reads as 0, which makes canCollect false.
		long collectCapacity = clamp(readLong(payload, "collect_capacity", "collectCapacity"), 0L, MAX_DISPLAY_COUNT);
		String collectDisabledReason = cleanString(readString(payload, "collect_disabled_reason", "collectDisabledReason"), "", 120);
		// The current interval, multiplier and hourly rate are all required and must be positive.
		// This also keeps the divisions in the rate getters away from zero.
		int interval = requirePositiveInt(readInt(payload, "production_interval_ticks", "productionIntervalTicks"), "production_interval_ticks");
		double multiplier = requirePositiveFinite(readDouble(payload, "production_multiplier", "productionMultiplier"), "production_multiplier");
		double productionPerHour = requirePositiveFinite(readDouble(payload, "production_per_hour", "productionPerHour"), "production_per_hour");
		// At max tier, every next-tier figure copies the current one, so the GUI shows no change.
		// Below max, a missing or non-positive next value also falls back to the current one. For
		// example, at tier 4 of 4 the payload's next interval is never read.
		int nextInterval = tier >= maxTier ? interval : positiveOr(readInt(payload, "next_production_interval_ticks", "nextProductionIntervalTicks"), interval);
		double nextMultiplier = tier >= maxTier ? multiplier : positiveFiniteOr(readDouble(payload, "next_production_multiplier", "nextProductionMultiplier"), multiplier);
		double nextProductionPerHour = tier >= maxTier ? productionPerHour : positiveFiniteOr(readDouble(payload, "next_production_per_hour", "nextProductionPerHour"), productionPerHour);
		double nextMaxHealth = tier >= maxTier ? maxHealth : positiveFiniteOr(readDouble(payload, "next_max_health", "nextMaxHealth"), maxHealth);
		long nextOutputCapacity = tier >= maxTier ? outputCapacity : positiveOr(readLong(payload, "next_output_capacity", "nextOutputCapacity"), outputCapacity);
		// Self-sustaining kinds zero all upkeep values. For other kinds, capacity defaults to 1
		// when missing or non-positive and is capped at MAX_DISPLAY_COUNT, and the buffer is
		// clamped into 0..capacity.
		long upkeepCapacity = resource.isSelfSustaining() ? 0L : clamp(positiveOr(readLong(payload, "upkeep_capacity", "upkeepCapacity"), 1L), 1L, MAX_DISPLAY_COUNT);
		long upkeepBuffer = resource.isSelfSustaining() ? 0L : clamp(readLong(payload, "upkeep_buffer", "upkeepBuffer"), 0L, upkeepCapacity);
		long fundedTicks = resource.isSelfSustaining() ? 0L : clamp(readLong(payload, "funded_ticks", "fundedTicks"), 0L, MAX_DISPLAY_TICKS);
		// fundedTicks is the lower bound, so the total is never below it. For example, funded 500
		// and total 300 yields a total of 500.
		long totalFundedTicks = resource.isSelfSustaining() ? 0L : clamp(readLong(payload, "total_funded_ticks", "totalFundedTicks"), fundedTicks, MAX_DISPLAY_TICKS);
		long upkeepIntervalTicks = resource.isSelfSustaining() ? 0L : clamp(positiveOr(readLong(payload, "upkeep_interval_ticks", "upkeepIntervalTicks"), 1L), 1L, MAX_DISPLAY_TICKS);
		// Next-tier upkeep copies the current values for self-sustaining kinds or at max tier.
		// Otherwise a missing value falls back to the current one and is clamped to at least 1.
		long nextUpkeepIntervalTicks = resource.isSelfSustaining() || tier >= maxTier ? upkeepIntervalTicks
				: clamp(positiveOr(readLong(payload, "next_upkeep_interval_ticks", "nextUpkeepIntervalTicks"), upkeepIntervalTicks), 1L, MAX_DISPLAY_TICKS);
		long nextUpkeepCapacity = resource.isSelfSustaining() || tier >= maxTier ? upkeepCapacity
				: clamp(positiveOr(readLong(payload, "next_upkeep_capacity", "nextUpkeepCapacity"), upkeepCapacity), 1L, MAX_DISPLAY_COUNT);
		// Missing compounds come back as empty ones, which gives an empty cost list and zero
		// balances.
		CompoundNBT costsTag = readCompound(payload, "upgrade_costs", "upgradeCosts");
		CompoundNBT balancesTag = readCompound(payload, "player_materials", "playerMaterials");
		List<MaterialCost> costs = decodeCosts(costsTag, balancesTag);
		long upgradeRyoCost = clamp(readLong(payload, "upgrade_ryo_cost", "upgradeRyoCost"), 0L, MAX_DISPLAY_COUNT);
		long playerRyo = clamp(readLong(payload, "player_ryo", "playerRyo"), 0L, MAX_DISPLAY_COUNT);
		// The chakra ore balance comes from player_materials when that compound has it, and from
		// the top-level keys otherwise. For example, 12 in the compound and 40 at top level gives
		// 12.
		long playerChakraOre = balancesTag.func_150297_b("chakra_ore", 99) ? balancesTag.func_74763_f("chakra_ore") : readLong(payload, "player_chakra_ore", "playerChakraOre");
		playerChakraOre = clamp(playerChakraOre, 0L, MAX_DISPLAY_COUNT);
		// The server tick is optional and reads as 0 when absent; a negative value throws.
		long serverGameTick = payload.func_150297_b("server_game_tick", 99) ? requireNonNegative(payload.func_74763_f("server_game_tick"), "server_game_tick") : 0L;
		// The fallback-repair block is read only if either key exists, and then both must be
		// numeric. A scheduled repair needs a positive deadline and an unscheduled one needs 0:
		// scheduled with deadline 0 throws, and unscheduled with deadline 500 throws.
		boolean hasFallbackPayload = payload.func_74764_b("automatic_reconstruction") || payload.func_74764_b("reconstruction_ends_at");
		boolean fallbackAutoRepairScheduled = false;
		long fallbackAutoRepairDeadlineGameTick = 0L;
		if (hasFallbackPayload) {
			requireNumeric(payload, "automatic_reconstruction");
			requireNumeric(payload, "reconstruction_ends_at");
			fallbackAutoRepairScheduled = payload.func_74767_n("automatic_reconstruction");
			fallbackAutoRepairDeadlineGameTick = payload.func_74763_f("reconstruction_ends_at");
			if (fallbackAutoRepairScheduled ? fallbackAutoRepairDeadlineGameTick <= 0L : fallbackAutoRepairDeadlineGameTick != 0L)
				throw new IllegalArgumentException("Mining facility fallback repair state is inconsistent.");
		}
		// Any one of these three keys switches on full defense parsing, and requireDefensePayload
		// then demands the whole key set. Without them, defense stays off at guard tier 0 of 1
		// with no boss options.
		boolean hasDefensePayload = payload.func_74764_b("defense_enabled") || payload.func_74764_b("guard_tier") || payload.func_74764_b("boss_catalog_ids");
		boolean defenseEnabled = false;
		int guardTier = 0;
		int maxGuardTier = 1;
		int nextGuardTier = 0;
		long guardEpoch = 0L;
		int guardCount = 0;
		int guardReinforcementCount = 0;
		long guardUpgradeRyoCost = 0L;
		int guardUpgradeMaterialCost = 0;
		boolean guardPurchasePending = false;
		boolean canGuardUpgrade = false;
		String guardUpgradeDisabledReason = "";
		String bossContractId = "";
		String bossContractDisplay = "";
		long bossContractEpoch = 0L;
		long bossReplacementAvailableAtGameTick = 0L;
		boolean canHireGuardBoss = false;
		String bossHireDisabledReason = "";
		List<GuardBossOption> guardBossOptions = Collections.emptyList();
		if (hasDefensePayload) {
			requireDefensePayload(payload);
			defenseEnabled = payload.func_74767_n("defense_enabled");
			// The next guard tier must be exactly min(max, tier + 1). For example, tier 2 of 5
			// needs 3, and tier 5 of 5 needs 5.
			maxGuardTier = requireRange(payload.func_74762_e("max_guard_tier"), 1, 16, "max_guard_tier");
			guardTier = requireRange(payload.func_74762_e("guard_tier"), 0, maxGuardTier, "guard_tier");
			nextGuardTier = requireRange(payload.func_74762_e("next_guard_tier"), guardTier, maxGuardTier, "next_guard_tier");
			if (nextGuardTier != Math.min(maxGuardTier, guardTier + 1))
				throw new IllegalArgumentException("Mining facility next guard tier is inconsistent.");
			guardEpoch = requireNonNegative(payload.func_74763_f("guard_epoch"), "guard_epoch");
			if (guardEpoch < guardTier)
				throw new IllegalArgumentException("Mining facility guard epoch is inconsistent.");
			guardCount = requireRange(payload.func_74762_e("guard_count"), 0, 128, "guard_count");
			guardReinforcementCount = requireRange(payload.func_74762_e("guard_reinforcement_count"), 0, 128, "guard_reinforcement_count");
			guardUpgradeRyoCost = requireDisplayCount(payload.func_74763_f("guard_upgrade_ryo_cost"), "guard_upgrade_ryo_cost");
			guardUpgradeMaterialCost = requireRange(payload.func_74762_e("guard_upgrade_material_cost"), 0, 4096, "guard_upgrade_material_cost");
			guardPurchasePending = payload.func_74767_n("guard_purchase_pending");
			canGuardUpgrade = payload.func_74767_n("can_guard_upgrade");
			guardUpgradeDisabledReason = cleanString(payload.func_74779_i("guard_upgrade_disabled_reason"), "", 120);
			// The boss contract id may be empty. With no contract, the replacement tick must be 0
			// and the display text empty; with a contract, the epoch must be positive and the
			// display text present.
			bossContractId = canonicalDefenseId(payload.func_74779_i("boss_contract_id"), true, "boss_contract_id");
			bossContractDisplay = cleanString(payload.func_74779_i("boss_contract_display"), "", 64);
			bossContractEpoch = requireNonNegative(payload.func_74763_f("boss_contract_epoch"), "boss_contract_epoch");
			bossReplacementAvailableAtGameTick = requireNonNegative(payload.func_74763_f("boss_replacement_available_at"), "boss_replacement_available_at");
			if (bossContractId.isEmpty() && (bossReplacementAvailableAtGameTick != 0L || !bossContractDisplay.isEmpty()))
				throw new IllegalArgumentException("Mining facility boss contract state is inconsistent.");
			if (!bossContractId.isEmpty() && (bossContractEpoch <= 0L || bossContractDisplay.isEmpty()))
				throw new IllegalArgumentException("Mining facility boss contract identity is incomplete.");
			canHireGuardBoss = payload.func_74767_n("can_hire_guard_boss");
			bossHireDisabledReason = cleanString(payload.func_74779_i("boss_hire_disabled_reason"), "", 120);
			guardBossOptions = decodeGuardBossOptions(payload);
		}
		// A scheduled fallback repair is only valid while the facility awaits repair.
		boolean awaitingRepair = readBoolean(payload, "awaiting_repair", "awaitingRepair");
		if (fallbackAutoRepairScheduled && !awaitingRepair)
			throw new IllegalArgumentException("Only a facility awaiting repair may schedule fallback repair.");
		// The source tier defaults to the current tier and must lie in tier..maxTier. The
		// downgrade flag must equal sourceTier > tier; for example, tier 2 with source tier 3
		// requires the flag to be true.
		int repairSourceTier = payload.func_150297_b("repair_source_tier", 99) ? requireRange(payload.func_74762_e("repair_source_tier"), tier, maxTier, "repair_source_tier") : tier;
		boolean repairWasDowngraded = readBoolean(payload, "repair_was_downgraded", "repairWasDowngraded");
		if (repairWasDowngraded != repairSourceTier > tier)
			throw new IllegalArgumentException("Mining facility repair tier history is inconsistent.");
		// A missing or non-positive target health falls back to max health.
		double repairTargetHealth = positiveFiniteOr(readDouble(payload, "repair_target_health", "repairTargetHealth"), maxHealth);
		long repairRyoCost = clamp(readLong(payload, "repair_ryo_cost", "repairRyoCost"), 0L, MAX_DISPLAY_COUNT);
		List<MaterialCost> repairCosts = decodeCosts(readCompound(payload, "repair_costs", "repairCosts"), readCompound(payload, "repair_player_materials", "repairPlayerMaterials"));
		boolean repairMaterialsCommitted = readBoolean(payload, "repair_materials_committed", "repairMaterialsCommitted");
		boolean repairRyoSecured = readBoolean(payload, "repair_ryo_secured", "repairRyoSecured");
		boolean repairRyoCommitted = readBoolean(payload, "repair_ryo_committed", "repairRyoCommitted");
		boolean repairMaterialsSatisfied = readBoolean(payload, "repair_materials_satisfied", "repairMaterialsSatisfied");
		boolean repairRyoSatisfied = readBoolean(payload, "repair_ryo_satisfied", "repairRyoSatisfied");
		// The escrow flags must follow their order: secured ryo needs committed materials,
		// committed ryo needs secured ryo, and each commitment needs its matching satisfied flag.
		// && binds tighter than ||, so these are four separate checks.
		if (repairRyoSecured && !repairMaterialsCommitted || repairRyoCommitted && !repairRyoSecured || repairMaterialsCommitted && !repairMaterialsSatisfied || repairRyoSecured && !repairRyoSatisfied)
			throw new IllegalArgumentException("Mining facility repair escrow phases are inconsistent.");
		// Without a session, manage permission is false whatever the payload says.
		boolean canManage = managementSessionId != null && readBoolean(payload, "can_manage", "canManage");
		// The server's guard-upgrade flag is cross-checked against state and the clamped balances.
		// For example, the flag set with playerRyo 100 and a cost of 150 throws.
		if (canGuardUpgrade && (!defenseEnabled || !canManage || guardPurchasePending || guardTier >= maxGuardTier || playerRyo < guardUpgradeRyoCost || playerChakraOre < guardUpgradeMaterialCost))
			throw new IllegalArgumentException("Mining facility guard-upgrade permission is inconsistent.");
		// Hiring a boss is only consistent at the top guard tier with a non-empty catalog and no
		// purchase pending.
		if (canHireGuardBoss && (!defenseEnabled || !canManage || guardPurchasePending || guardTier < maxGuardTier || guardBossOptions.isEmpty()))
			throw new IllegalArgumentException("Mining facility boss-hiring permission is inconsistent.");
		boolean facilityAdmin = readBoolean(payload, "is_facility_admin", "isFacilityAdmin");
		boolean canAdminAssign = facilityAdmin && managementSessionId != null && readBoolean(payload, "can_admin_assign", "canAdminAssign");
		// The placer id is mandatory; readUuid throws when neither key holds a UUID.
		UUID placerId = readUuid(payload, "placer_id", "placerId");
		// An empty assigned id means unassigned and skips the membership check; any other id must
		// appear among the decoded options.
		List<VillageOption> villageOptions = decodeVillageOptions(readString(payload, "village_options", "villageOptions"));
		String assignedVillageId = cleanVillageId(readString(payload, "assigned_village_id", "assignedVillageId"));
		if (!assignedVillageId.isEmpty() && !containsVillage(villageOptions, assignedVillageId))
			throw new IllegalArgumentException("Mining facility snapshot has an unknown village assignment.");
		// Upgrading needs a tier below max, the payload flag and manage permission. The second
		// line applies canManage after the tier check.
		boolean canUpgrade = tier < maxTier && (readBoolean(payload, "can_upgrade", "canUpgrade"));
		canUpgrade = canManage && canUpgrade;
		// Repair permission needs the awaiting state, a session and the payload flag. An awaiting
		// facility must also carry a positive ryo cost and at least one material line.
		boolean canRepair = awaitingRepair && managementSessionId != null && (readBoolean(payload, "can_repair", "canRepair"));
		if (awaitingRepair && (repairRyoCost <= 0L || repairCosts.isEmpty()))
			throw new IllegalArgumentException("Mining facility repair snapshot has no authoritative cost.");
		// The revision is required, with negatives clamped to 0. The management revision defaults
		// to it.
		long revision = clamp(requiredLong(payload, "revision"), 0L, Long.MAX_VALUE);
		long managementRevision = payload.func_150297_b("management_revision", 99) ? clamp(payload.func_74763_f("management_revision"), 0L, Long.MAX_VALUE) : revision;
		// An embedded action result must target this facility and carry the same management
		// revision, or decoding fails.
		ActionResult actionResult = decodeActionResult(payload, facilityId);
		if (actionResult != null && actionResult.getManagementRevision() != managementRevision)
			throw new IllegalArgumentException("Mining facility action and snapshot revisions disagree.");
		// The owner village falls back to "Unclaimed". nextOutputCapacity is capped here because,
		// below max tier, it may come straight from the payload uncapped.
		return new MiningFacilityGuiSnapshot(facilityId, rootPos, dimensionId, managementSessionId, managementExpiresTick, managementSessionGeneration, revision, managementRevision, actionResult, resource,
				outputItemId, cleanString(readString(payload, "owner_village", "ownerVillage"), "Unclaimed", 48), assignedVillageId, placerId, facilityAdmin, canAdminAssign,
				cleanString(readString(payload, "admin_assignment_disabled_reason", "adminAssignmentDisabledReason"), "", 120), villageOptions, tier, maxTier, health, maxHealth, storedOutput, outputCapacity, collectCapacity,
				collectDisabledReason, interval, multiplier, productionPerHour, nextInterval, nextMultiplier, nextProductionPerHour, nextMaxHealth, Math.min(nextOutputCapacity, MAX_DISPLAY_COUNT),
				upkeepBuffer, upkeepCapacity, fundedTicks, totalFundedTicks, upkeepIntervalTicks, nextUpkeepIntervalTicks, nextUpkeepCapacity, upgradeRyoCost, playerRyo, playerChakraOre, costs, serverGameTick,
				fallbackAutoRepairScheduled, fallbackAutoRepairDeadlineGameTick, defenseEnabled, guardTier, maxGuardTier, nextGuardTier, guardEpoch, guardCount, guardReinforcementCount, guardUpgradeRyoCost,
				guardUpgradeMaterialCost, guardPurchasePending, canGuardUpgrade, guardUpgradeDisabledReason, bossContractId, bossContractDisplay, bossContractEpoch, bossReplacementAvailableAtGameTick,
				canHireGuardBoss, bossHireDisabledReason, guardBossOptions, awaitingRepair, repairSourceTier, repairWasDowngraded, repairTargetHealth, repairRyoCost, repairCosts,
				repairMaterialsCommitted, repairRyoSecured, repairRyoCommitted, repairMaterialsSatisfied, repairRyoSatisfied, canRepair,
				cleanString(readString(payload, "repair_disabled_reason", "repairDisabledReason"), "", 120), canManage, canUpgrade, cleanString(readString(payload, "management_disabled_reason", "managementDisabledReason"), "", 120),
				cleanString(readString(payload, "upgrade_disabled_reason", "upgradeDisabledReason"), "", 120), operationalState(payload), productionPausedReason(payload));
	}

	/**
	 * Decodes an action result from a payload on its own, returning null for a null payload or one
	 * with no action keys. The payload's own action facility id is passed as the expected id, so
	 * the facility check cannot fail here; all the other checks still apply.
	 */
	public static ActionResult decodeActionResult(CompoundNBT payload) {
		if (payload == null)
			return null;
		UUID facilityId = readOptionalUuid(payload, "action_facility_id");
		return facilityId == null ? decodeActionResult(payload, null) : decodeActionResult(payload, facilityId);
	}

	/**
	 * If none of the nine action keys is present, the result is null. If any one is present, all
	 * of them except the terminal flag must exist with the expected tag type, otherwise decoding
	 * throws as incomplete.
	 */
	private static ActionResult decodeActionResult(CompoundNBT payload, UUID snapshotFacilityId) {
		boolean present = payload.func_74764_b("action_facility_id") || payload.func_74764_b("action_management_session") || payload.func_74764_b("action_request_nonce") || payload.func_74764_b("action_id")
				|| payload.func_74764_b("action_result") || payload.func_74764_b("action_accepted_amount") || payload.func_74764_b("action_message") || payload.func_74764_b("action_management_revision")
				|| payload.func_74764_b("action_session_terminal");
		if (!present)
			return null;
		if (!payload.func_74764_b("action_facility_id") || !payload.func_74764_b("action_management_session") || !payload.func_150297_b("action_request_nonce", 99) || !payload.func_150297_b("action_id", 8)
				|| !payload.func_150297_b("action_result", 8) || !payload.func_150297_b("action_accepted_amount", 99) || !payload.func_150297_b("action_message", 8)
				|| !payload.func_150297_b("action_management_revision", 99))
			throw new IllegalArgumentException("Incomplete mining facility action result.");
		UUID facilityId = readUuid(payload, "action_facility_id");
		// When a snapshot id is given, a result addressed to another facility is rejected.
		if (snapshotFacilityId != null && !snapshotFacilityId.equals(facilityId))
			throw new IllegalArgumentException("Mining facility action result targets another facility.");
		UUID managementSessionId = readOptionalUuid(payload, "action_management_session");
		int requestNonce = readInt(payload, "action_request_nonce");
		MiningFacilityNetwork.FacilityAction action = MiningFacilityNetwork.FacilityAction.parse(requiredString(payload, "action_id"));
		MiningFacilityNetwork.ActionResultStatus status = MiningFacilityNetwork.ActionResultStatus.parse(requiredString(payload, "action_result"));
		long acceptedAmount = requiredLong(payload, "action_accepted_amount");
		long managementRevision = requiredLong(payload, "action_management_revision");
		// The terminal flag reads as false when its key is absent.
		boolean terminalSession = payload.func_150297_b("action_session_terminal", 99) && payload.func_74767_n("action_session_terminal");
		// The nonce must lie in 1..1,000,000,000, and amounts and revisions must be non-negative.
		// A null from either parse is rejected too.
		if (managementSessionId == null || requestNonce <= 0 || requestNonce > 1_000_000_000 || action == null || status == null || acceptedAmount < 0L || managementRevision < 0L)
			throw new IllegalArgumentException("Invalid mining facility action result.");
		// The accepted amount is capped for display and the message is limited to 160 characters;
		// the revision is stored unclamped.
		return new ActionResult(facilityId, managementSessionId, requestNonce, action, status, Math.min(acceptedAmount, MAX_DISPLAY_COUNT), cleanString(readString(payload, "action_message"), "", 160), managementRevision, terminalSession);
	}

	/**
	 * Parses "ID=Display" rows separated by '|', at most 8 rows; for example, "NORTH=North
	 * Camp|EAST_2=East" gives two options. Blank input gives an empty list.
	 */
	private static List<VillageOption> decodeVillageOptions(String wire) {
		String source = wire == null ? "" : wire.trim();
		if (source.isEmpty())
			return Collections.emptyList();
		// The -1 limit keeps trailing empty rows, so "NORTH=North|" yields an empty second row
		// that fails the separator check.
		String[] rows = source.split("\\|", -1);
		if (rows.length > 8)
			throw new IllegalArgumentException("Mining facility snapshot has too many village options.");
		List<VillageOption> options = new ArrayList<VillageOption>();
		for (String row : rows) {
			int separator = row.indexOf('=');
			// Each row needs exactly one '=', and not at its start: "=x" and "A=b=c" both throw.
			if (separator <= 0 || separator != row.lastIndexOf('='))
				throw new IllegalArgumentException("Mining facility snapshot has a malformed village option.");
			String id = cleanVillageId(row.substring(0, separator));
			String display = cleanString(row.substring(separator + 1), "", 48);
			// A duplicate id, an empty id or an empty display name rejects the whole list.
			if (id.isEmpty() || display.isEmpty() || containsVillage(options, id))
				throw new IllegalArgumentException("Mining facility snapshot has a duplicate or empty village option.");
			options.add(new VillageOption(id, display));
		}
		return options;
	}

	/**
	 * The id must already be uppercase; lowercase is rejected, not converted. For example, "north"
	 * throws and "NORTH" passes. The pattern requires a leading letter and at most 32 characters;
	 * blank input returns "".
	 */
	private static String cleanVillageId(String value) {
		String source = value == null ? "" : value.trim();
		if (source.isEmpty())
			return "";
		String canonical = source.toUpperCase(Locale.ROOT);
		if (!source.equals(canonical) || !canonical.matches("[A-Z][A-Z0-9_]{0,31}"))
			throw new IllegalArgumentException("Mining facility snapshot has an invalid village identifier.");
		return canonical;
	}

	private static boolean containsVillage(List<VillageOption> options, String villageId) {
		for (VillageOption option : options)
			if (option.id.equals(villageId))
				return true;
		return false;
	}

	/**
	 * Keys are sorted using their raw names, so a raw key such as "minecraft:coal" is not found in
	 * MATERIAL_ORDER and sorts after the listed materials. Example: raw keys wood, coal and ash
	 * sort to coal, ash, wood.
	 */
	private static List<MaterialCost> decodeCosts(CompoundNBT costs, CompoundNBT balances) {
		List<String> keys = new ArrayList<String>(costs.func_150296_c());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String left, String right) {
				int leftIndex = MATERIAL_ORDER.indexOf(left);
				int rightIndex = MATERIAL_ORDER.indexOf(right);
				// Two unlisted keys compare alphabetically. Otherwise an unlisted key is given
				// Integer.MAX_VALUE so that it follows every listed one.
				if (leftIndex < 0 && rightIndex < 0)
					return left.compareTo(right);
				leftIndex = leftIndex < 0 ? Integer.MAX_VALUE : leftIndex;
				rightIndex = rightIndex < 0 ? Integer.MAX_VALUE : rightIndex;
				return Integer.compare(leftIndex, rightIndex);
			}
		});
		List<MaterialCost> result = new ArrayList<MaterialCost>();
		for (String rawKey : keys) {
			// Non-numeric entries, keys that normalize to "", and costs of zero or less are all
			// dropped. Two raw keys that normalize to the same id yield two separate lines.
			if (!costs.func_150297_b(rawKey, 99))
				continue;
			String key = normalizedMaterialId(rawKey);
			if (key.isEmpty())
				continue;
			long required = clamp(costs.func_74763_f(rawKey), 0L, MAX_DISPLAY_COUNT);
			if (required <= 0L)
				continue;
			// The balance is looked up first under the raw key, then under the normalized key, and
			// defaults to 0. For example, a cost under "minecraft:coal" matches a balance stored
			// under either "minecraft:coal" or "coal".
			long available = balances.func_150297_b(rawKey, 99) ? balances.func_74763_f(rawKey) : balances.func_150297_b(key, 99) ? balances.func_74763_f(key) : 0L;
			result.add(new MaterialCost(key, materialItemId(key), displayMaterial(key), required, clamp(available, 0L, MAX_DISPLAY_COUNT)));
		}
		return result;
	}

	/**
	 * Tries each key in order, first in native UUID form and then as a UUID string. The first key
	 * present in either form decides the result, so a malformed earlier key throws without trying
	 * later ones. If no key matches, it throws.
	 */
	private static UUID readUuid(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			try {
				if (payload.func_186855_b(key))
					return payload.func_186857_a(key);
				if (payload.func_150297_b(key, 8))
					return UUID.fromString(payload.func_74779_i(key));
			} catch (RuntimeException ignored) {
				throw new IllegalArgumentException("Invalid mining facility id.");
			}
		}
		throw new IllegalArgumentException("Mining facility snapshot has no facility id.");
	}

	/**
	 * Like readUuid, but an absent key gives null. A key present in any other form throws; that
	 * throw is caught by the catch block and rethrown with the same message.
	 */
	private static UUID readOptionalUuid(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			try {
				if (payload.func_186855_b(key))
					return payload.func_186857_a(key);
				if (payload.func_150297_b(key, 8))
					return UUID.fromString(payload.func_74779_i(key));
				if (payload.func_74764_b(key))
					throw new IllegalArgumentException("Invalid mining facility management session.");
			} catch (RuntimeException ignored) {
				throw new IllegalArgumentException("Invalid mining facility management session.");
			}
		}
		return null;
	}

	/**
	 * Blank values are rejected, but the value returned is untrimmed.
	 */
	private static String requiredString(CompoundNBT payload, String key) {
		String value = readString(payload, key);
		if (value.trim().isEmpty())
			throw new IllegalArgumentException("Mining facility snapshot has no " + key + ".");
		return value;
	}

	/**
	 * When any defense key appears, 15 keys must be numeric (the flags included, as readBoolean
	 * also reads them as numbers) and 8 must be strings. player_chakra_ore is required here even
	 * though decode prefers the player_materials value.
	 */
	private static void requireDefensePayload(CompoundNBT payload) {
		for (String key : new String[] { "defense_enabled", "guard_tier", "max_guard_tier", "next_guard_tier", "guard_epoch", "guard_count", "guard_reinforcement_count", "guard_upgrade_ryo_cost",
				"guard_upgrade_material_cost", "player_chakra_ore", "guard_purchase_pending", "can_guard_upgrade", "boss_contract_epoch", "boss_replacement_available_at", "can_hire_guard_boss" })
			requireNumeric(payload, key);
		for (String key : new String[] { "guard_upgrade_disabled_reason", "boss_contract_id", "boss_contract_display", "boss_hire_disabled_reason", "boss_catalog_ids", "boss_catalog_names",
				"boss_catalog_ryo_costs", "boss_catalog_phase_counts" })
			if (!payload.func_150297_b(key, 8))
				throw new IllegalArgumentException("Mining facility defense snapshot has no " + key + ".");
	}

	private static void requireNumeric(CompoundNBT payload, String key) {
		if (!payload.func_150297_b(key, 99))
			throw new IllegalArgumentException("Mining facility snapshot has no numeric " + key + ".");
	}

	private static long requireNonNegative(long value, String key) {
		if (value < 0L)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	/**
	 * Unlike clamp, an out-of-range value throws rather than being capped.
	 */
	private static long requireDisplayCount(long value, String key) {
		if (value < 0L || value > MAX_DISPLAY_COUNT)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	/**
	 * The id must already be trimmed lowercase and 1 to 39 characters from [a-z0-9_.-]. For
	 * example, "Oni" throws. Only the optional form accepts "".
	 */
	private static String canonicalDefenseId(String value, boolean optional, String key) {
		String source = value == null ? "" : value;
		if (optional && source.isEmpty())
			return "";
		if (!source.equals(source.trim().toLowerCase(Locale.ROOT)) || !source.matches("[a-z0-9_.-]{1,39}"))
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return source;
	}

	/**
	 * Four parallel columns: ids, costs and phase counts are comma-separated, and names are
	 * '|'-separated, so names may contain commas. Example: ids "a,b", names "Alpha|Beta", costs
	 * "100,250", phases "2,3". If all four are empty, the list is empty.
	 */
	private static List<GuardBossOption> decodeGuardBossOptions(CompoundNBT payload) {
		String idsWire = payload.func_74779_i("boss_catalog_ids");
		String namesWire = payload.func_74779_i("boss_catalog_names");
		String costsWire = payload.func_74779_i("boss_catalog_ryo_costs");
		String phasesWire = payload.func_74779_i("boss_catalog_phase_counts");
		if (idsWire.isEmpty() && namesWire.isEmpty() && costsWire.isEmpty() && phasesWire.isEmpty())
			return Collections.emptyList();
		String[] ids = idsWire.split(",", -1);
		String[] names = namesWire.split("\\|", -1);
		String[] costs = costsWire.split(",", -1);
		String[] phases = phasesWire.split(",", -1);
		// With -1 splitting, an empty column yields one empty cell. So if only some columns are
		// empty, either the lengths differ or the empty id fails canonicalDefenseId.
		if (ids.length == 0 || ids.length > 32 || names.length != ids.length || costs.length != ids.length || phases.length != ids.length)
			throw new IllegalArgumentException("Mining facility boss catalog columns are inconsistent.");
		List<GuardBossOption> result = new ArrayList<GuardBossOption>();
		for (int index = 0; index < ids.length; index++) {
			String id = canonicalDefenseId(ids[index], false, "boss_catalog_ids");
			if (containsGuardBoss(result, id))
				throw new IllegalArgumentException("Mining facility boss catalog contains a duplicate ID.");
			String name = cleanString(names[index], "", 64);
			if (name.isEmpty())
				throw new IllegalArgumentException("Mining facility boss catalog contains an empty name.");
			long cost;
			int phaseCount;
			try {
				// Non-numeric text becomes IllegalArgumentException with the parse error attached.
				// Ranges are checked after parsing: cost within 0..MAX_DISPLAY_COUNT and phases
				// within 2..16.
				cost = Long.parseLong(costs[index]);
				phaseCount = Integer.parseInt(phases[index]);
			} catch (NumberFormatException exception) {
				throw new IllegalArgumentException("Mining facility boss catalog contains an invalid number.", exception);
			}
			cost = requireDisplayCount(cost, "boss_catalog_ryo_costs");
			phaseCount = requireRange(phaseCount, 2, 16, "boss_catalog_phase_counts");
			result.add(new GuardBossOption(id, name, cost, phaseCount));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * A null list or id counts as not contained.
	 */
	private static boolean containsGuardBoss(List<GuardBossOption> options, String bossId) {
		if (options == null || bossId == null)
			return false;
		for (GuardBossOption option : options)
			if (bossId.equals(option.getId()))
				return true;
		return false;
	}

	/**
	 * The read helpers return the value under the first listed key that holds the expected tag
	 * type, and a default otherwise. A missing value therefore looks the same as 0, false or "",
	 * which is why decode relies on positiveOr fallbacks and require* checks.
	 */
	private static int readInt(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 99))
				return payload.func_74762_e(key);
		return 0;
	}

	private static long readLong(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 99))
				return payload.func_74763_f(key);
		return 0L;
	}

	/**
	 * Takes a single key with no alias, and absence throws.
	 */
	private static long requiredLong(CompoundNBT payload, String key) {
		if (!payload.func_150297_b(key, 99))
			throw new IllegalArgumentException("Mining facility snapshot has no " + key + ".");
		return payload.func_74763_f(key);
	}

	private static double readDouble(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 99))
				return payload.func_74769_h(key);
		return 0.0D;
	}

	private static boolean readBoolean(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 99))
				return payload.func_74767_n(key);
		return false;
	}

	private static String readString(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 8))
				return payload.func_74779_i(key);
		return "";
	}

	/**
	 * Returns a fresh empty compound when absent, so callers can read from it without null checks.
	 */
	private static CompoundNBT readCompound(CompoundNBT payload, String... keys) {
		for (String key : keys)
			if (payload.func_150297_b(key, 10))
				return payload.func_74775_l(key);
		return new CompoundNBT();
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static int requireRange(int value, int min, int max, String key) {
		if (value < min || value > max)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	private static int requirePositiveInt(int value, String key) {
		if (value <= 0)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	private static long requirePositive(long value, String key) {
		if (value <= 0L)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	private static double requirePositiveFinite(double value, String key) {
		if (!Double.isFinite(value) || value <= 0.0D)
			throw new IllegalArgumentException("Invalid " + key + " in mining facility snapshot.");
		return value;
	}

	/**
	 * Zero and negative values both take the fallback.
	 */
	private static int positiveOr(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	private static long positiveOr(long value, long fallback) {
		return value > 0L ? value : fallback;
	}

	private static double positiveFiniteOr(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0D ? value : fallback;
	}

	/**
	 * Non-finite input goes to min, not max; for example, an infinite health becomes 0.
	 */
	private static double clampFinite(double value, double min, double max) {
		if (!Double.isFinite(value))
			return min;
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * min wins when min exceeds max, because Math.max is applied last.
	 */
	private static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Lowercases, turns spaces into underscores, and strips the two listed namespaces. For
	 * example, "Iron Ingot" becomes "iron_ingot". Any other namespace keeps its colon, fails the
	 * pattern and yields "", so decodeCosts drops that line.
	 */
	private static String normalizedMaterialId(String value) {
		if (value == null)
			return "";
		String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		if (normalized.startsWith("minecraft:") || normalized.startsWith("iceeramen:"))
			normalized = normalized.substring(normalized.indexOf(':') + 1);
		return normalized.matches("[a-z0-9_./-]{1,64}") ? normalized : "";
	}

	/**
	 * The input is lowercased before the check, so "Minecraft:Coal" becomes "minecraft:coal". The
	 * namespace may have up to 32 characters and the path up to 64.
	 */
	private static String normalizedItemId(String value) {
		if (value == null)
			return "";
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		return normalized.matches("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,64}") ? normalized : "";
	}

	/**
	 * The four known materials map to fixed item ids. Any other key gets the same namespace prefix
	 * as chakra_ore, unless it already contains a colon.
	 */
	private static String materialItemId(String key) {
		if ("coal".equals(key))
			return "minecraft:coal";
		if ("iron_ingot".equals(key))
			return "minecraft:iron_ingot";
		if ("gold_ingot".equals(key))
			return "minecraft:gold_ingot";
		if ("chakra_ore".equals(key))
			return "iceeramen:chakra_ore";
		return key.indexOf(':') >= 0 ? key : "iceeramen:" + key;
	}

	/**
	 * Capitalizes the first letter of each underscore-separated word and skips empty words. For
	 * example, "iron_ingot" gives "Iron Ingot" and "a__b" gives "A B".
	 */
	private static String displayMaterial(String key) {
		StringBuilder display = new StringBuilder();
		for (String word : key.split("_")) {
			if (word.isEmpty())
				continue;
			if (display.length() > 0)
				display.append(' ');
			display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return display.toString();
	}

	/**
	 * Trims, drops ISO control characters, and keeps at most maxLength of the remaining
	 * characters. An empty result returns the fallback. For example, " Lv\n1 " becomes "Lv1".
	 * Inner spaces survive, since trimming happens only at the ends.
	 */
	private static String cleanString(String value, String fallback, int maxLength) {
		String source = value == null ? "" : value.trim();
		StringBuilder clean = new StringBuilder();
		for (int index = 0; index < source.length() && clean.length() < maxLength; index++) {
			char character = source.charAt(index);
			if (!Character.isISOControl(character))
				clean.append(character);
		}
		return clean.length() == 0 ? fallback : clean.toString();
	}

	/**
	 * A non-idle raid phase takes priority, so "siege" is returned as "SIEGE". Otherwise the
	 * status is read from three aliases, defaults to RUNNING, and RECONSTRUCTING is reported as
	 * AWAITING_REPAIR.
	 */
	private static String operationalState(CompoundNBT payload) {
		String raid = cleanString(readString(payload, "raid_phase"), "", 32).toUpperCase(Locale.ROOT);
		if (!raid.isEmpty() && !"IDLE".equals(raid))
			return raid;
		String status = cleanString(readString(payload, "operational_status", "operational_state", "operationalState"), "RUNNING", 32).toUpperCase(Locale.ROOT);
		return "RECONSTRUCTING".equals(status) ? "AWAITING_REPAIR" : status;
	}

	/**
	 * Explicit reason text wins. Otherwise the reason is derived from the operational_status key
	 * only, not its aliases, and an unknown status gives "".
	 */
	private static String productionPausedReason(CompoundNBT payload) {
		String explicit = cleanString(readString(payload, "production_paused_reason", "productionPausedReason"), "", 120);
		if (!explicit.isEmpty())
			return explicit;
		String status = cleanString(readString(payload, "operational_status"), "", 32).toUpperCase(Locale.ROOT);
		if ("NO_CHAKRA".equals(status))
			return "No Chakra Ore upkeep";
		if ("STORAGE_FULL".equals(status))
			return "Storage is full";
		if ("RAID_PAUSED".equals(status))
			return "Raid in progress";
		if ("RECOVERING".equals(status))
			return "Facility is recovering";
		if ("AWAITING_REPAIR".equals(status))
			return "Awaiting repair";
		if ("RECONSTRUCTING".equals(status))
			return "Awaiting repair";
		return "";
	}

	public UUID getFacilityId() {
		return facilityId;
	}

	public long getRootPos() {
		return rootPos;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public UUID getManagementSessionId() {
		return managementSessionId;
	}

	public long getManagementExpiresTick() {
		return managementExpiresTick;
	}

	public long getManagementSessionGeneration() {
		return managementSessionGeneration;
	}

	public boolean hasManagementSession() {
		return managementSessionId != null;
	}

	public long getRevision() {
		return revision;
	}

	public long getManagementRevision() {
		return managementRevision;
	}

	public ActionResult getActionResult() {
		return actionResult;
	}

	public ResourceKind getResource() {
		return resource;
	}

	public String getOutputItemId() {
		return outputItemId;
	}

	public String getOwnerVillage() {
		return ownerVillage;
	}

	public String getAssignedVillageId() {
		return assignedVillageId;
	}

	public UUID getPlacerId() {
		return placerId;
	}

	public boolean isFacilityAdmin() {
		return facilityAdmin;
	}

	public boolean canAdminAssign() {
		return canAdminAssign;
	}

	public String getAdminAssignmentDisabledReason() {
		return adminAssignmentDisabledReason;
	}

	public List<VillageOption> getVillageOptions() {
		return villageOptions;
	}

	public int getTier() {
		return tier;
	}

	public int getMaxTier() {
		return maxTier;
	}

	public double getHealth() {
		return health;
	}

	public double getMaxHealth() {
		return maxHealth;
	}

	public long getStoredOutput() {
		return storedOutput;
	}

	public long getOutputCapacity() {
		return outputCapacity;
	}

	public long getCollectCapacity() {
		return collectCapacity;
	}

	public String getCollectDisabledReason() {
		return collectDisabledReason;
	}

	/**
	 * All four conditions are needed: manage permission, stock on hand, a positive collect
	 * capacity and no disabling reason.
	 */
	public boolean canCollect() {
		return canManage && storedOutput > 0L && collectCapacity > 0L && collectDisabledReason.isEmpty();
	}

	public int getProductionIntervalTicks() {
		return productionIntervalTicks;
	}

	public double getProductionMultiplier() {
		return productionMultiplier;
	}

	public int getNextProductionIntervalTicks() {
		return nextProductionIntervalTicks;
	}

	public double getNextProductionMultiplier() {
		return nextProductionMultiplier;
	}

	public double getNextMaxHealth() {
		return nextMaxHealth;
	}

	public long getNextOutputCapacity() {
		return nextOutputCapacity;
	}

	public long getUpkeepBuffer() {
		return upkeepBuffer;
	}

	public long getUpkeepCapacity() {
		return upkeepCapacity;
	}

	public long getFundedTicks() {
		return fundedTicks;
	}

	public long getTotalFundedTicks() {
		return totalFundedTicks;
	}

	public long getUpkeepIntervalTicks() {
		return upkeepIntervalTicks;
	}

	public long getNextUpkeepIntervalTicks() {
		return nextUpkeepIntervalTicks;
	}

	public long getNextUpkeepCapacity() {
		return nextUpkeepCapacity;
	}

	public long getUpgradeRyoCost() {
		return upgradeRyoCost;
	}

	public long getPlayerRyo() {
		return playerRyo;
	}

	public long getPlayerChakraOre() {
		return playerChakraOre;
	}

	public List<MaterialCost> getUpgradeCosts() {
		return upgradeCosts;
	}

	public long getServerGameTick() {
		return serverGameTick;
	}

	public boolean isFallbackAutoRepairScheduled() {
		return fallbackAutoRepairScheduled;
	}

	/**
	 * Same value as isFallbackAutoRepairScheduled, under a second name.
	 */
	public boolean isAutomaticReconstruction() {
		return fallbackAutoRepairScheduled;
	}

	public long getFallbackAutoRepairDeadlineGameTick() {
		return fallbackAutoRepairDeadlineGameTick;
	}

	/**
	 * Same value as getFallbackAutoRepairDeadlineGameTick.
	 */
	public long getReconstructionEndsAtGameTick() {
		return fallbackAutoRepairDeadlineGameTick;
	}

	public long getFallbackAutoRepairRemainingTicks() {
		// For example, a deadline of 12000 at server tick 9000 leaves 3000. A deadline already
		// passed gives 0, and so does no schedule. A missing server tick reads as 0, so the whole
		// deadline is returned.
		return fallbackAutoRepairScheduled ? Math.max(0L, fallbackAutoRepairDeadlineGameTick - serverGameTick) : 0L;
	}

	public boolean isDefenseEnabled() {
		return defenseEnabled;
	}

	public int getGuardTier() {
		return guardTier;
	}

	public int getMaxGuardTier() {
		return maxGuardTier;
	}

	public int getNextGuardTier() {
		return nextGuardTier;
	}

	public long getGuardEpoch() {
		return guardEpoch;
	}

	public int getGuardCount() {
		return guardCount;
	}

	public int getGuardReinforcementCount() {
		return guardReinforcementCount;
	}

	public long getGuardUpgradeRyoCost() {
		return guardUpgradeRyoCost;
	}

	public int getGuardUpgradeMaterialCost() {
		return guardUpgradeMaterialCost;
	}

	public boolean isGuardPurchasePending() {
		return guardPurchasePending;
	}

	public boolean canGuardUpgrade() {
		return canGuardUpgrade;
	}

	public String getGuardUpgradeDisabledReason() {
		return guardUpgradeDisabledReason;
	}

	public String getBossContractId() {
		return bossContractId;
	}

	public String getBossContractDisplay() {
		return bossContractDisplay;
	}

	public long getBossContractEpoch() {
		return bossContractEpoch;
	}

	public long getBossReplacementAvailableAtGameTick() {
		return bossReplacementAvailableAtGameTick;
	}

	public boolean canHireGuardBoss() {
		return canHireGuardBoss;
	}

	public String getBossHireDisabledReason() {
		return bossHireDisabledReason;
	}

	public List<GuardBossOption> getGuardBossOptions() {
		return guardBossOptions;
	}

	public boolean isAwaitingRepair() {
		return awaitingRepair;
	}

	public int getRepairSourceTier() {
		return repairSourceTier;
	}

	/**
	 * Returns repairWasDowngraded, which decode guarantees equals repairSourceTier > tier.
	 */
	public boolean wasDowngradedByRaid() {
		return repairWasDowngraded;
	}

	public double getRepairTargetHealth() {
		return repairTargetHealth;
	}

	public long getRepairRyoCost() {
		return repairRyoCost;
	}

	public List<MaterialCost> getRepairCosts() {
		return repairCosts;
	}

	public boolean areRepairMaterialsCommitted() {
		return repairMaterialsCommitted;
	}

	public boolean isRepairRyoSecured() {
		return repairRyoSecured;
	}

	public boolean isRepairRyoCommitted() {
		return repairRyoCommitted;
	}

	public boolean areRepairMaterialsSatisfied() {
		return repairMaterialsSatisfied;
	}

	public boolean isRepairRyoSatisfied() {
		return repairRyoSatisfied;
	}

	public boolean canRepair() {
		return canRepair;
	}

	public String getRepairDisabledReason() {
		return repairDisabledReason;
	}

	public boolean canManage() {
		return canManage;
	}

	public boolean canUpgrade() {
		return canUpgrade;
	}

	public String getManagementDisabledReason() {
		return managementDisabledReason;
	}

	public String getUpgradeDisabledReason() {
		return upgradeDisabledReason;
	}

	public String getOperationalState() {
		return operationalState;
	}

	public String getProductionPausedReason() {
		return productionPausedReason;
	}

	public boolean hasNextTier() {
		return tier < maxTier;
	}

	public double getProductionPerMinute() {
		// For example, 120 per hour gives 2 per minute.
		return getProductionPerHour() / 60.0D;
	}

	public double getNextProductionPerMinute() {
		return getNextProductionPerHour() / 60.0D;
	}

	public double getProductionPerHour() {
		return productionPerHour;
	}

	public double getNextProductionPerHour() {
		return nextProductionPerHour;
	}

	public double getNextProductionAbsoluteBoostPerHour() {
		// This is 0 at max tier, because decode copies the current rate into the next-tier rate
		// there.
		return getNextProductionPerHour() - getProductionPerHour();
	}

	public double getNextProductionPercentBoost() {
		// For example, multipliers of 1.0 then 1.25 give 25.0. The value is 0 at max tier. The
		// current multiplier was validated positive, so the division is defined.
		return ((nextProductionMultiplier / productionMultiplier) - 1.0D) * 100.0D;
	}

	public long getEffectiveProductionIntervalTicks() {
		// Returns the stored interval unchanged, widened to long.
		return productionIntervalTicks;
	}

	public long getNextEffectiveProductionIntervalTicks() {
		return nextProductionIntervalTicks;
	}

	// 72000 ticks make one hour
	public double getAverageProductionIntervalTicks() {
		// For example, 60 outputs per hour gives 1200 ticks. Both rates were validated positive,
		// so neither division is by zero.
		return 72000.0D / productionPerHour;
	}

	public double getNextAverageProductionIntervalTicks() {
		return 72000.0D / nextProductionPerHour;
	}

	public boolean canAffordUpgrade() {
		// Checks ryo first, then each material line, using the clamped balances. An empty cost
		// list leaves only the ryo check. Upgrade permission is not considered here.
		if (playerRyo < upgradeRyoCost)
			return false;
		for (MaterialCost cost : upgradeCosts)
			if (!cost.isAffordable())
				return false;
		return true;
	}

	public boolean canAffordRepair() {
		// Uses the server's satisfied flags rather than recomputing from the repair cost lines.
		return repairMaterialsSatisfied && repairRyoSatisfied;
	}
}
