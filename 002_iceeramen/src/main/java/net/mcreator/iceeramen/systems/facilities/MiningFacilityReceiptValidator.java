package net.mcreator.iceeramen.systems.facilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;

/**
 * Validates a durable side-effect receipt against its key and checks that every
 * field it carries is expected, well-typed and consistent with its phase.
 */
public final class MiningFacilityReceiptValidator {
	public static final int RECEIPT_SCHEMA_VERSION = 1;
	public static final String FIELD_SCHEMA = "ReceiptSchema";
	public static final String FIELD_KIND = "ReceiptKind";

	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_DOUBLE = 6;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int MAX_RECEIPT_KEY_LENGTH = 160;
	private static final int MAX_LOCATION_LENGTH = 96;
	private static final int MAX_DISQUALIFIED = 257;

	private MiningFacilityReceiptValidator() {
	}

	public enum ReceiptKind {
		UPGRADE("upgrade"),
		RAID("raid"),
		HALF_HEALTH("half_health"),
		OPERATIONAL_NOTICE("operational_notice"),
		REPAIR("repair"),
		FACILITY_DEFENSE("facility_defense");

		private final String serializedName;

		ReceiptKind(String serializedName) {
			this.serializedName = serializedName;
		}

		public String getSerializedName() {
			return serializedName;
		}
	}

	public static CompoundNBT stamp(CompoundNBT receipt, ReceiptKind kind) {
		if (receipt == null || kind == null) {
			throw new IllegalArgumentException("Mining facility receipt stamp requires a payload and kind.");
		}
		receipt.func_74768_a(FIELD_SCHEMA, RECEIPT_SCHEMA_VERSION);
		receipt.func_74778_a(FIELD_KIND, kind.getSerializedName());
		return receipt;
	}

	public static String upgradeKey(UUID facilityId, long upgradeEpoch,
			MiningFacilityTier sourceTier, MiningFacilityTier targetTier, UUID playerId) {
		requireIdentity(facilityId, "facility");
		requireIdentity(playerId, "player");
		if (upgradeEpoch < 0L || sourceTier == null || targetTier == null
				|| !sourceTier.hasNextTier() || sourceTier.nextTier() != targetTier) {
			throw new IllegalArgumentException("Mining facility upgrade receipt key requires a canonical transition.");
		}
		return "facility-upgrade:" + facilityId + ":" + upgradeEpoch + ":"
				+ sourceTier.getLevel() + ":" + targetTier.getLevel() + ":" + playerId;
	}

	public static String raidKey(UUID facilityId, long raidGeneration) {
		requireIdentity(facilityId, "facility");
		if (raidGeneration <= 0L) {
			throw new IllegalArgumentException("Mining facility raid generation must be positive.");
		}
		return "facility_raid:" + facilityId + ":" + raidGeneration;
	}

	public static String repairKey(UUID facilityId, long repairGeneration,
			long tierEpoch, MiningFacilityTier tier, UUID playerId) {
		requireIdentity(facilityId, "facility");
		requireIdentity(playerId, "player");
		if (repairGeneration < 0L || tierEpoch < 0L || tier == null) {
			throw new IllegalArgumentException(
					"Mining facility repair receipt requires a canonical generation and tier.");
		}
		return "facility-repair:" + facilityId + ":" + repairGeneration + ":"
				+ tierEpoch + ":" + tier.getLevel() + ":" + playerId;
	}

	public static String halfHealthKey(UUID facilityId, long raidGeneration) {
		requireIdentity(facilityId, "facility");
		if (raidGeneration <= 0L) {
			throw new IllegalArgumentException("Mining facility half-health generation must be positive.");
		}
		return "facility_half_health:" + facilityId + ":" + raidGeneration;
	}

	public static String guardDefenseKey(UUID facilityId, long guardEpoch,
			int sourceGuardTier, int targetGuardTier, UUID playerId) {
		if (sourceGuardTier < 0 || targetGuardTier != sourceGuardTier + 1) {
			throw new IllegalArgumentException("Mining facility guard receipt transition is invalid.");
		}
		return defenseKey(facilityId, "guard-" + sourceGuardTier + "-" + targetGuardTier,
				guardEpoch, playerId);
	}

	public static String bossDefenseKey(UUID facilityId, long bossContractEpoch,
			String bossId, UUID playerId) {
		String canonicalBossId = FacilityDefenseState.requireBossId(bossId);
		return defenseKey(facilityId, "boss-" + canonicalBossId, bossContractEpoch, playerId);
	}

	private static String defenseKey(UUID facilityId, String operation,
			long operationEpoch, UUID playerId) {
		requireIdentity(facilityId, "facility");
		requireIdentity(playerId, "player");
		if (operation == null || operationEpoch < 0L || operation.length() > 44 ||
				!operation.matches("[a-z0-9_.-]+") ||
				!(operation.startsWith("guard-") || operation.startsWith("boss-"))) {
			throw new IllegalArgumentException("Mining facility defense receipt identity is invalid.");
		}
		return "facility-defense:" + facilityId + ":" + operation + ":"
				+ operationEpoch + ":" + playerId;
	}

	public static String operationalNoticeKey(UUID facilityId) {
		requireIdentity(facilityId, "facility");
		return "facility_operational_notice:" + facilityId;
	}

	public static boolean isValid(String key, CompoundNBT receipt) {
		try {
			requireValid(key, receipt);
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public static void requireValid(String key, CompoundNBT receipt) {
		if (key == null || key.isEmpty() || key.length() > MAX_RECEIPT_KEY_LENGTH
				|| !key.equals(key.trim()) || receipt == null) {
			throw invalid("Receipt key or payload is missing.");
		}
		if (!receipt.func_150297_b(FIELD_SCHEMA, TAG_INT)
				|| receipt.func_74762_e(FIELD_SCHEMA) != RECEIPT_SCHEMA_VERSION
				|| !receipt.func_150297_b(FIELD_KIND, TAG_STRING)) {
			throw invalid("Receipt envelope is missing or unsupported.");
		}
		if (key.startsWith("facility-upgrade:")) {
			requireKind(receipt, ReceiptKind.UPGRADE);
			validateUpgrade(key, receipt);
		} else if (key.startsWith("facility-repair:")) {
			requireKind(receipt, ReceiptKind.REPAIR);
			validateRepair(key, receipt);
		} else if (key.startsWith("facility-defense:")) {
			requireKind(receipt, ReceiptKind.FACILITY_DEFENSE);
			validateFacilityDefense(key, receipt);
		} else if (key.startsWith("facility_raid:")) {
			requireKind(receipt, ReceiptKind.RAID);
			validateRaid(key, receipt);
		} else if (key.startsWith("facility_half_health:")) {
			requireKind(receipt, ReceiptKind.HALF_HEALTH);
			validateHalfHealth(key, receipt);
		} else if (key.startsWith("facility_operational_notice:")) {
			requireKind(receipt, ReceiptKind.OPERATIONAL_NOTICE);
			validateOperationalNotice(key, receipt);
		} else {
			throw invalid("Receipt key kind is not recognized.");
		}
	}

	private static void validateUpgrade(String key, CompoundNBT receipt) {
		String[] parts = split(key, 6);
		if (!"facility-upgrade".equals(parts[0])) {
			throw invalid("Upgrade receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "upgrade facility");
		long epoch = parseCanonicalLong(parts[2], true, "upgrade epoch");
		int sourceLevel = parseCanonicalInt(parts[3], "upgrade source tier");
		int targetLevel = parseCanonicalInt(parts[4], "upgrade target tier");
		UUID playerId = parseCanonicalUuid(parts[5], "upgrade player");
		MiningFacilityTier source = parseTier(sourceLevel);
		MiningFacilityTier target = parseTier(targetLevel);
		if (!source.hasNextTier() || source.nextTier() != target) {
			throw invalid("Upgrade receipt transition is not canonical.");
		}
		MiningFacilityBalance.UpgradeCost canonicalCost = MiningFacilityBalance.requireUpgradeCost(source);
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Player",
				"Facility", "UpgradeEpoch", "SourceTier", "TargetTier", "RyoCost",
				"IntentPrepared", "RyoCommitted", "RyoReplay", "MaterialsCommitted",
				"Applied", "PlayerDebitMarkerRequired", "RootPos"),
				fields("RyoTransaction", "RyoCommittedAt", "MaterialsCommittedAt", "AppliedAt"));
		if (!playerId.equals(requireUuid(receipt, "Player"))
				|| !facilityId.equals(requireUuid(receipt, "Facility"))
				|| requireLong(receipt, "UpgradeEpoch") != epoch
				|| requireInt(receipt, "SourceTier") != sourceLevel
				|| requireInt(receipt, "TargetTier") != targetLevel
				|| requireLong(receipt, "RyoCost") != canonicalCost.getRyoCost()) {
			throw invalid("Upgrade receipt key identity or balance cost does not match.");
		}
		requireLong(receipt, "RootPos");
		boolean intentPrepared = requireBoolean(receipt, "IntentPrepared");
		boolean ryoCommitted = requireBoolean(receipt, "RyoCommitted");
		requireBoolean(receipt, "RyoReplay");
		boolean materials = requireBoolean(receipt, "MaterialsCommitted");
		boolean applied = requireBoolean(receipt, "Applied");
		boolean markerRequired = requireBoolean(receipt, "PlayerDebitMarkerRequired");
		if (!intentPrepared || !markerRequired || materials && !ryoCommitted || applied && !materials) {
			throw invalid("Upgrade receipt phase booleans are inconsistent.");
		}
		boolean hasRyoTransaction = receipt.func_74764_b("RyoTransaction");
		boolean hasRyoCommittedAt = receipt.func_74764_b("RyoCommittedAt");
		if (hasRyoTransaction) {
			requireUuid(receipt, "RyoTransaction");
		}
		if (hasRyoCommittedAt) {
			requireNonnegativeLong(receipt, "RyoCommittedAt");
		}
		if (ryoCommitted != hasRyoTransaction || ryoCommitted != hasRyoCommittedAt) {
			throw invalid("Upgrade Ryo fields do not match its commit phase.");
		}
		boolean hasMaterialsAt = receipt.func_74764_b("MaterialsCommittedAt");
		boolean hasAppliedAt = receipt.func_74764_b("AppliedAt");
		if (hasMaterialsAt) {
			requireNonnegativeLong(receipt, "MaterialsCommittedAt");
		}
		if (hasAppliedAt) {
			requireNonnegativeLong(receipt, "AppliedAt");
		}
		if (materials != hasMaterialsAt || applied != hasAppliedAt) {
			throw invalid("Upgrade receipt timestamps do not match its phase.");
		}
	}

	private static void validateRepair(String key, CompoundNBT receipt) {
		String[] parts = split(key, 6);
		if (!"facility-repair".equals(parts[0])) {
			throw invalid("Repair receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "repair facility");
		long repairGeneration = parseCanonicalLong(parts[2], true, "repair generation");
		long tierEpoch = parseCanonicalLong(parts[3], true, "repair tier epoch");
		int tierLevel = parseCanonicalInt(parts[4], "repair tier");
		UUID playerId = parseCanonicalUuid(parts[5], "repair player");
		MiningFacilityTier tier = parseTier(tierLevel);
		MiningFacilityBalance.RepairCost cost = MiningFacilityBalance.repairCost(tier);
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Player",
			"Facility", "OwnerIdentity", "RepairGeneration", "TierEpoch", "Tier",
			"RyoCost", "IntentPrepared", "RyoCommitted", "RyoReplay",
			"MaterialsCommitted", "DomainApplied", "RyoSettled", "Applied",
			"PlayerDebitMarkerRequired", "RootPos"),
			fields("RyoTransaction", "RyoCommittedAt", "MaterialsCommittedAt",
			"DomainAppliedAt", "RyoSettlementTransaction", "RyoSettledAt", "AppliedAt"));
		if (!playerId.equals(requireUuid(receipt, "Player"))
				|| !facilityId.equals(requireUuid(receipt, "Facility"))
				|| requireLong(receipt, "RepairGeneration") != repairGeneration
				|| requireLong(receipt, "TierEpoch") != tierEpoch
				|| requireInt(receipt, "Tier") != tierLevel
				|| requireLong(receipt, "RyoCost") != cost.getRyoCost()) {
			throw invalid("Repair receipt identity or balance cost does not match.");
		}
		String ownerIdentity = requireString(receipt, "OwnerIdentity", 64);
		if (!MiningFacilityOwnership.isValid(ownerIdentity)) {
			throw invalid("Repair receipt owner identity is not canonical.");
		}
		requireLong(receipt, "RootPos");
		boolean prepared = requireBoolean(receipt, "IntentPrepared");
		boolean ryoCommitted = requireBoolean(receipt, "RyoCommitted");
		requireBoolean(receipt, "RyoReplay");
		boolean materials = requireBoolean(receipt, "MaterialsCommitted");
		boolean domainApplied = requireBoolean(receipt, "DomainApplied");
		boolean ryoSettled = requireBoolean(receipt, "RyoSettled");
		boolean applied = requireBoolean(receipt, "Applied");
		boolean markerRequired = requireBoolean(receipt, "PlayerDebitMarkerRequired");
		if (!prepared || !markerRequired || ryoCommitted && !materials
				|| domainApplied && !ryoCommitted || ryoSettled && !domainApplied
				|| applied && !ryoSettled) {
			throw invalid("Repair receipt phase booleans are inconsistent.");
		}
		boolean hasRyoTransaction = receipt.func_74764_b("RyoTransaction");
		boolean hasRyoCommittedAt = receipt.func_74764_b("RyoCommittedAt");
		if (hasRyoTransaction) {
			requireUuid(receipt, "RyoTransaction");
		}
		if (hasRyoCommittedAt) {
			requireNonnegativeLong(receipt, "RyoCommittedAt");
		}
		if (ryoCommitted != hasRyoTransaction || ryoCommitted != hasRyoCommittedAt) {
			throw invalid("Repair Ryo fields do not match its commit phase.");
		}
		boolean hasMaterialsAt = receipt.func_74764_b("MaterialsCommittedAt");
		boolean hasDomainAppliedAt = receipt.func_74764_b("DomainAppliedAt");
		boolean hasSettlementTransaction = receipt.func_74764_b("RyoSettlementTransaction");
		boolean hasRyoSettledAt = receipt.func_74764_b("RyoSettledAt");
		boolean hasAppliedAt = receipt.func_74764_b("AppliedAt");
		if (hasMaterialsAt) {
			requireNonnegativeLong(receipt, "MaterialsCommittedAt");
		}
		if (hasDomainAppliedAt) {
			requireNonnegativeLong(receipt, "DomainAppliedAt");
		}
		if (hasSettlementTransaction) {
			requireUuid(receipt, "RyoSettlementTransaction");
		}
		if (hasRyoSettledAt) {
			requireNonnegativeLong(receipt, "RyoSettledAt");
		}
		if (hasAppliedAt) {
			requireNonnegativeLong(receipt, "AppliedAt");
		}
		if (materials != hasMaterialsAt || domainApplied != hasDomainAppliedAt
				|| ryoSettled != hasSettlementTransaction || ryoSettled != hasRyoSettledAt
				|| applied != hasAppliedAt) {
			throw invalid("Repair timestamps do not match its commit phase.");
		}
	}

	private static void validateFacilityDefense(String key, CompoundNBT receipt) {
		String[] parts = split(key, 5);
		if (!"facility-defense".equals(parts[0])) {
			throw invalid("Facility-defense receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "facility-defense facility");
		String operationId = parts[2];
		boolean guardOperation = operationId.startsWith("guard-");
		boolean bossOperation = operationId.startsWith("boss-");
		if (!guardOperation && !bossOperation || operationId.length() > 44
				|| !operationId.matches("[a-z0-9_.-]+")) {
			throw invalid("Facility-defense operation is not recognized.");
		}
		long operationEpoch = parseCanonicalLong(parts[3], true, "facility-defense epoch");
		UUID playerId = parseCanonicalUuid(parts[4], "facility-defense player");
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Player",
			"Facility", "OwnerIdentity", "Operation", "OperationEpoch", "GuardEpoch",
			"BossEpoch", "SourceGuardTier", "TargetGuardTier", "RyoCost", "MaterialCost",
			"PurchasedAtGameTick", "ReplacementCooldownTicks", "IntentPrepared",
			"MaterialsCommitted", "RyoCommitted", "RyoReplay", "DomainApplied",
			"RyoSettled", "Applied", "PlayerDebitMarkerRequired", "RootPos"),
			fields("BossId", "MaterialsCommittedAt", "RyoTransaction", "RyoCommittedAt",
				"DomainAppliedAt", "RyoSettlementTransaction", "RyoSettledAt", "AppliedAt"));
		if (!facilityId.equals(requireUuid(receipt, "Facility"))
				|| !playerId.equals(requireUuid(receipt, "Player"))
				|| operationEpoch != requireLong(receipt, "OperationEpoch")) {
			throw invalid("Facility-defense key identity does not match its payload.");
		}
		String operation = requireString(receipt, "Operation", 8);
		if (guardOperation && !"guard".equals(operation) || bossOperation && !"boss".equals(operation)) {
			throw invalid("Facility-defense operation kind is inconsistent.");
		}
		String ownerIdentity = requireString(receipt, "OwnerIdentity", 64);
		if (!MiningFacilityOwnership.isValid(ownerIdentity)) {
			throw invalid("Facility-defense owner identity is not canonical.");
		}
		long guardEpoch = requireNonnegativeLong(receipt, "GuardEpoch");
		long bossEpoch = requireNonnegativeLong(receipt, "BossEpoch");
		int sourceGuardTier = requireInt(receipt, "SourceGuardTier");
		int targetGuardTier = requireInt(receipt, "TargetGuardTier");
		if (sourceGuardTier < 0 || sourceGuardTier > 16
				|| targetGuardTier < 0 || targetGuardTier > 16) {
			throw invalid("Facility-defense guard tier is outside its hard cap.");
		}
		if (guardOperation) {
			if (operationEpoch != guardEpoch || targetGuardTier != sourceGuardTier + 1
					|| !operationId.equals("guard-" + sourceGuardTier + "-" + targetGuardTier)
					|| receipt.func_74764_b("BossId")) {
				throw invalid("Guard-upgrade receipt transition is not canonical.");
			}
		} else {
			String bossId = requireString(receipt, "BossId", 39);
			try {
				FacilityDefenseState.requireBossId(bossId);
			} catch (IllegalArgumentException exception) {
				throw invalid("Boss-contract receipt ID is not canonical.");
			}
			if (operationEpoch != bossEpoch || targetGuardTier != sourceGuardTier
					|| !operationId.equals("boss-" + bossId)) {
				throw invalid("Boss-contract receipt transition is not canonical.");
			}
		}
		long ryoCost = requireLong(receipt, "RyoCost");
		int materialCost = requireInt(receipt, "MaterialCost");
		requireNonnegativeLong(receipt, "PurchasedAtGameTick");
		long replacementCooldown = requireNonnegativeLong(receipt, "ReplacementCooldownTicks");
		if (ryoCost < 0L || ryoCost > 1000000000L
				|| materialCost < 0 || materialCost > 4096) {
			throw invalid("Facility-defense receipt cost is outside its cap.");
		}
		requireLong(receipt, "RootPos");
		boolean prepared = requireBoolean(receipt, "IntentPrepared");
		boolean materials = requireBoolean(receipt, "MaterialsCommitted");
		boolean ryoCommitted = requireBoolean(receipt, "RyoCommitted");
		requireBoolean(receipt, "RyoReplay");
		boolean domainApplied = requireBoolean(receipt, "DomainApplied");
		boolean ryoSettled = requireBoolean(receipt, "RyoSettled");
		boolean applied = requireBoolean(receipt, "Applied");
		boolean markerRequired = requireBoolean(receipt, "PlayerDebitMarkerRequired");
		if (!prepared || markerRequired != materialCost > 0 || !markerRequired && !materials
				|| guardOperation && replacementCooldown != 0L || ryoCommitted && !materials
				|| domainApplied && !ryoCommitted || ryoSettled && !domainApplied || applied && !ryoSettled) {
			throw invalid("Facility-defense receipt phases are inconsistent.");
		}
		requirePhaseTimestamp(receipt, materials, "MaterialsCommittedAt", false);
		requirePhaseTimestamp(receipt, ryoCommitted, "RyoCommittedAt", true);
		requirePhaseTimestamp(receipt, domainApplied, "DomainAppliedAt", false);
		requirePhaseTimestamp(receipt, ryoSettled, "RyoSettledAt", true);
		requirePhaseTimestamp(receipt, applied, "AppliedAt", false);
	}

	private static void requirePhaseTimestamp(CompoundNBT receipt, boolean phase,
			String timestampField, boolean requiresTransaction) {
		boolean hasTimestamp = receipt.func_74764_b(timestampField);
		if (hasTimestamp) {
			requireNonnegativeLong(receipt, timestampField);
		}
		if (phase != hasTimestamp) {
			throw invalid("Facility-defense phase timestamp is inconsistent.");
		}
		if (!requiresTransaction) {
			return;
		}
		String transactionField = "RyoCommittedAt".equals(timestampField)
				? "RyoTransaction" : "RyoSettlementTransaction";
		boolean hasTransaction = receipt.func_74764_b(transactionField);
		if (hasTransaction) {
			requireUuid(receipt, transactionField);
		}
		if (phase != hasTransaction) {
			throw invalid("Facility-defense Ryo transaction is inconsistent.");
		}
	}

	private static void validateRaid(String key, CompoundNBT receipt) {
		String[] parts = split(key, 3);
		if (!"facility_raid".equals(parts[0])) {
			throw invalid("Raid receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "raid facility");
		long generation = parseCanonicalLong(parts[2], false, "raid generation");
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Facility",
				"RaidGeneration", "StolenOutput", "StolenFuel", "Resource",
				"OwnerVillage", "CapturingVillage", "CaptureInitiator", "LootCandidates",
				"DisqualifiedRecipients", "Location", "RootPos", "SourceTier",
				"Removed", "RecipientValidated", "Prepared", "DomainResolved",
				"DefenderNotified"),
				fields("Recipient", "ResolvedAt", "BountyOutput"));
		if (!facilityId.equals(requireUuid(receipt, "Facility"))
				|| requireLong(receipt, "RaidGeneration") != generation) {
			throw invalid("Raid receipt key identity does not match its payload.");
		}
		MiningFacilityResource resource = requireResource(requireString(receipt, "Resource", 16));
		MiningFacilityTier sourceTier = parseTier(requireInt(receipt, "SourceTier"));
		MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(sourceTier);
		long stolenOutput = requireLong(receipt, "StolenOutput");
		int stolenFuel = requireInt(receipt, "StolenFuel");
		if (stolenOutput < 0L || stolenOutput > stats.getOutputCapacity()
				|| stolenFuel < 0 || stolenFuel > stats.getUpkeepCapacity()
				|| !resource.requiresChakraUpkeep() && stolenFuel != 0) {
			throw invalid("Raid receipt loot exceeds its source-tier limits.");
		}
		if (receipt.func_74764_b("BountyOutput")) {
			long bountyOutput = requireLong(receipt, "BountyOutput");
			if (bountyOutput < 0L || bountyOutput > stats.getOutputCapacity()) {
				throw invalid("Raid receipt bounty exceeds its source-tier limits.");
			}
		}
		String ownerId = requireString(receipt, "OwnerVillage", 64);
		if (!MiningFacilityOwnership.isValid(ownerId)) {
			throw invalid("Raid owner identity is not canonical.");
		}
		VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(ownerId);
		VillageMissionTypes.VillageId capturing = requireVillage(requireString(receipt, "CapturingVillage", 16));
		if (ownerVillage == capturing) {
			throw invalid("Raid owner and capturing villages must differ.");
		}
		UUID captureInitiator = requireUuid(receipt, "CaptureInitiator");
		long rootPacked = requireLong(receipt, "RootPos");
		String location = requireString(receipt, "Location", MAX_LOCATION_LENGTH);
		if (!location.equals(location(BlockPos.func_218283_e(rootPacked)))) {
			throw invalid("Raid receipt location does not match its root.");
		}
		boolean removed = requireBoolean(receipt, "Removed");
		if (removed && sourceTier.hasPreviousTier()) {
			throw invalid("Only a legacy base-tier raid receipt may carry a removal flag.");
		}
		if (!requireBoolean(receipt, "Prepared")) {
			throw invalid("Raid receipt must be durably prepared.");
		}
		boolean domainResolved = requireBoolean(receipt, "DomainResolved");
		boolean defenderNotified = requireBoolean(receipt, "DefenderNotified");
		boolean hasResolvedAt = receipt.func_74764_b("ResolvedAt");
		if (domainResolved != hasResolvedAt || defenderNotified && !domainResolved) {
			throw invalid("Raid receipt resolution phase is inconsistent.");
		}
		if (hasResolvedAt) {
			requireNonnegativeLong(receipt, "ResolvedAt");
		}
		Set<UUID> candidates = validateCandidates(receipt, stats.getMaximumHealth());
		Set<UUID> disqualified = validateDisqualified(receipt);
		UUID recipient = receipt.func_74764_b("Recipient")
				? requireUuid(receipt, "Recipient") : null;
		boolean recipientValidated = requireBoolean(receipt, "RecipientValidated");
		if (recipientValidated && recipient == null || recipient != null
				&& (!recipient.equals(captureInitiator) && !candidates.contains(recipient)
				|| disqualified.contains(recipient))) {
			throw invalid("Raid receipt recipient identity is inconsistent.");
		}
	}

	private static Set<UUID> validateCandidates(CompoundNBT receipt, double maximumHealth) {
		ListNBT candidates = requireList(receipt, "LootCandidates",
				TAG_COMPOUND, 256);
		Set<UUID> ids = new HashSet<>();
		double total = 0.0D;
		double priorDamage = Double.POSITIVE_INFINITY;
		UUID priorId = null;
		for (int index = 0; index < candidates.size(); index++) {
			CompoundNBT candidate = candidates.func_150305_b(index);
			requireOnlyFields(candidate, fields("Player", "Damage"), Collections.emptySet());
			UUID playerId = requireUuid(candidate, "Player");
			double damage = requireDouble(candidate, "Damage");
			if (!ids.add(playerId) || !Double.isFinite(damage) || damage <= 0.0D
					|| damage > maximumHealth) {
				throw invalid("Raid loot candidate is invalid or duplicated.");
			}
			if (damage > priorDamage || Double.compare(damage, priorDamage) == 0
					&& priorId != null && playerId.compareTo(priorId) < 0) {
				throw invalid("Raid loot candidates are not canonically ordered.");
			}
			total += damage;
			if (!Double.isFinite(total) || total > maximumHealth + 0.000001D) {
				throw invalid("Raid loot candidate damage exceeds facility health.");
			}
			priorDamage = damage;
			priorId = playerId;
		}
		return ids;
	}

	private static Set<UUID> validateDisqualified(CompoundNBT receipt) {
		ListNBT disqualified = requireList(receipt, "DisqualifiedRecipients",
				TAG_STRING, MAX_DISQUALIFIED);
		Set<UUID> ids = new HashSet<>();
		UUID prior = null;
		for (int index = 0; index < disqualified.size(); index++) {
			UUID id = parseCanonicalUuid(disqualified.func_150307_f(index),
					"disqualified recipient");
			if (!ids.add(id) || prior != null && id.compareTo(prior) <= 0) {
				throw invalid("Disqualified raid recipients are duplicated or unordered.");
			}
			prior = id;
		}
		return ids;
	}

	private static void validateHalfHealth(String key, CompoundNBT receipt) {
		String[] parts = split(key, 3);
		if (!"facility_half_health".equals(parts[0])) {
			throw invalid("Half-health receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "half-health facility");
		long generation = parseCanonicalLong(parts[2], false, "half-health generation");
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Facility",
				"RaidGeneration", "RecordedAt"), Collections.emptySet());
		if (!facilityId.equals(requireUuid(receipt, "Facility"))
				|| requireLong(receipt, "RaidGeneration") != generation) {
			throw invalid("Half-health receipt key identity does not match its payload.");
		}
		requireNonnegativeLong(receipt, "RecordedAt");
	}

	private static void validateOperationalNotice(String key, CompoundNBT receipt) {
		String[] parts = split(key, 2);
		if (!"facility_operational_notice".equals(parts[0])) {
			throw invalid("Operational receipt key prefix is malformed.");
		}
		UUID facilityId = parseCanonicalUuid(parts[1], "operational facility");
		requireOnlyFields(receipt, fields(FIELD_SCHEMA, FIELD_KIND, "Facility",
				"Status", "Low", "AwaitingResume", "RecordedAt"), Collections.emptySet());
		if (!facilityId.equals(requireUuid(receipt, "Facility"))) {
			throw invalid("Operational receipt key identity does not match its payload.");
		}
		String statusName = requireString(receipt, "Status", 32);
		MiningFacilityOperationalStatus status;
		try {
			status = MiningFacilityOperationalStatus.valueOf(statusName);
		} catch (IllegalArgumentException exception) {
			throw invalid("Operational receipt status is not recognized.");
		}
		boolean low = requireBoolean(receipt, "Low");
		requireBoolean(receipt, "AwaitingResume");
		requireNonnegativeLong(receipt, "RecordedAt");
		if (low && status != MiningFacilityOperationalStatus.RUNNING) {
			throw invalid("Only a running facility can have a low-upkeep notice.");
		}
	}

	private static void requireKind(CompoundNBT receipt, ReceiptKind expected) {
		if (!expected.getSerializedName().equals(receipt.func_74779_i(FIELD_KIND))) {
			throw invalid("Receipt kind does not match its key.");
		}
	}

	private static Set<String> fields(String... values) {
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
	}

	private static void requireOnlyFields(CompoundNBT receipt, Set<String> required, Set<String> optional) {
		if (!receipt.func_150296_c().containsAll(required)) {
			throw invalid("Receipt is missing required fields.");
		}
		for (String key : receipt.func_150296_c()) {
			if (!required.contains(key) && !optional.contains(key)) {
				throw invalid("Receipt contains an unsupported v1 field.");
			}
		}
	}

	private static UUID requireUuid(CompoundNBT receipt, String field) {
		if (!receipt.func_186855_b(field)) {
			throw invalid("Receipt UUID field is missing or mistyped.");
		}
		return receipt.func_186857_a(field);
	}

	private static int requireInt(CompoundNBT receipt, String field) {
		if (!receipt.func_150297_b(field, TAG_INT)) {
			throw invalid("Receipt integer field is missing or mistyped.");
		}
		return receipt.func_74762_e(field);
	}

	private static long requireLong(CompoundNBT receipt, String field) {
		if (!receipt.func_150297_b(field, TAG_LONG)) {
			throw invalid("Receipt long field is missing or mistyped.");
		}
		return receipt.func_74763_f(field);
	}

	private static long requireNonnegativeLong(CompoundNBT receipt, String field) {
		long value = requireLong(receipt, field);
		if (value < 0L) {
			throw invalid("Receipt timestamp cannot be negative.");
		}
		return value;
	}

	private static double requireDouble(CompoundNBT receipt, String field) {
		if (!receipt.func_150297_b(field, TAG_DOUBLE)) {
			throw invalid("Receipt double field is missing or mistyped.");
		}
		return receipt.func_74769_h(field);
	}

	private static boolean requireBoolean(CompoundNBT receipt, String field) {
		if (!receipt.func_150297_b(field, TAG_BYTE)) {
			throw invalid("Receipt boolean field is missing or mistyped.");
		}
		return receipt.func_74767_n(field);
	}

	private static String requireString(CompoundNBT receipt, String field, int maximumLength) {
		if (!receipt.func_150297_b(field, TAG_STRING)) {
			throw invalid("Receipt text field is missing or mistyped.");
		}
		String value = receipt.func_74779_i(field);
		if (value.isEmpty() || value.length() > maximumLength || !value.equals(value.trim())
				|| value.indexOf('\u0000') >= 0 || value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0) {
			throw invalid("Receipt text field is malformed.");
		}
		return value;
	}

	private static ListNBT requireList(CompoundNBT receipt, String field, int elementType, int maximumSize) {
		if (!receipt.func_150297_b(field, TAG_LIST)) {
			throw invalid("Receipt list field is missing or mistyped.");
		}
		ListNBT list = (ListNBT) receipt.func_74781_a(field);
		if (list == null || !list.isEmpty() && list.func_230528_d__() != (byte) elementType
				|| list.size() > maximumSize) {
			throw invalid("Receipt list field has an invalid shape.");
		}
		return list;
	}

	private static MiningFacilityResource requireResource(String value) {
		try {
			MiningFacilityResource resource = MiningFacilityResource.fromSerializedName(value);
			if (!resource.getSerializedName().equals(value)) {
				throw invalid("Receipt resource is not canonical.");
			}
			return resource;
		} catch (IllegalArgumentException exception) {
			throw invalid("Receipt resource is not recognized.");
		}
	}

	private static VillageMissionTypes.VillageId requireVillage(String value) {
		VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
		if (village == null || !village.name().equals(value)) {
			throw invalid("Receipt village is not canonical.");
		}
		return village;
	}

	private static MiningFacilityTier parseTier(int level) {
		try {
			return MiningFacilityTier.fromLevel(level);
		} catch (IllegalArgumentException exception) {
			throw invalid("Receipt tier is outside the canonical range.");
		}
	}

	private static String[] split(String key, int expectedParts) {
		String[] result = key.split(":", -1);
		if (result.length != expectedParts) {
			throw invalid("Receipt key has the wrong number of identity fields.");
		}
		return result;
	}

	private static UUID parseCanonicalUuid(String value, String label) {
		try {
			UUID parsed = UUID.fromString(value);
			if (!parsed.toString().equals(value)) {
				throw invalid("Receipt " + label + " UUID is not canonical.");
			}
			return parsed;
		} catch (IllegalArgumentException exception) {
			throw invalid("Receipt " + label + " UUID is malformed.");
		}
	}

	private static long parseCanonicalLong(String value, boolean allowZero, String label) {
		try {
			long parsed = Long.parseLong(value);
			if (!allowZero && parsed <= 0L || allowZero && parsed < 0L
					|| !Long.toString(parsed).equals(value)) {
				throw invalid("Receipt " + label + " is not canonical.");
			}
			return parsed;
		} catch (NumberFormatException exception) {
			throw invalid("Receipt " + label + " is malformed.");
		}
	}

	private static int parseCanonicalInt(String value, String label) {
		try {
			int parsed = Integer.parseInt(value);
			if (!Integer.toString(parsed).equals(value)) {
				throw invalid("Receipt " + label + " is not canonical.");
			}
			return parsed;
		} catch (NumberFormatException exception) {
			throw invalid("Receipt " + label + " is malformed.");
		}
	}

	private static String location(BlockPos pos) {
		return "X " + pos.func_177958_n() + "  Y " + pos.func_177956_o() + "  Z " + pos.func_177952_p();
	}

	private static void requireIdentity(UUID value, String label) {
		if (value == null) {
			throw new IllegalArgumentException("Mining facility receipt " + label + " identity is required.");
		}
	}

	private static IllegalArgumentException invalid(String message) {
		return new IllegalArgumentException(message);
	}
}
