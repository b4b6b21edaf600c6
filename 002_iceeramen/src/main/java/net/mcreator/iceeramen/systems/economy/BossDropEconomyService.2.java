package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

public final class BossDropEconomyService {

	/**
	 * Result of an EMS Eye drop consumption. DELIVERY_PENDING means the consumption receipt exists
	 * but ownership was not yet seen afterwards.
	 */
	public enum EmsEyeDropConsumptionResult {
		UNLOCKED,
		MISSING_EYE_DROP,
		NOT_ELIGIBLE,
		DELIVERY_PENDING,
		ECONOMY_UNAVAILABLE
	}

	private static EconomyLedger ledger;

	/**
	 * State of the canonical facility-repair Ryo receipt. A receipt under the canonical
	 * key that does not match the expected values is reported as unavailable rather than absent.
	 */
	public enum FacilityRepairRyoReceiptState {
		PRESENT,
		ABSENT,
		UNAVAILABLE
	}

	public static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyo(ServerPlayerEntity player,
			UUID facilityId, long sourcePurchaseEpoch, int sourcePurchaseCount, int targetPurchaseCount, long ryoCost) {
		return debitFacilityUpgradeRyoInternal(player, facilityId, sourcePurchaseEpoch,
				sourcePurchaseCount, targetPurchaseCount, ryoCost);
	}

	private static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyoInternal(ServerPlayerEntity player,
			UUID facilityId, long sourcePurchaseEpoch, int sourcePurchaseCount, int targetPurchaseCount, long ryoCost) {
		// Failures thrown while the key is being derived report this initial value instead of a
		// key.
		String receiptKey = "";
		if (player == null) {
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost,
					EconomyLedger.ErrorCode.INVALID_REQUEST, "Facility upgrade requires a server player.");
		}
		try {
			// A negative epoch selects the key form without an epoch. The debit call below must
			// branch on the same test, so that the replay lookup reads the receipt the debit
			// writes.
			receiptKey = sourcePurchaseEpoch < 0L
					? EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), facilityId,
					sourcePurchaseCount, targetPurchaseCount)
					: EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), facilityId,
					sourcePurchaseEpoch, sourcePurchaseCount, targetPurchaseCount);
			EconomyLedger ledger = ledger(player, true);
			if (ledger == null) {
				scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit unavailable");
				return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost,
						EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
			}
			// A read-only ledger is refused before any receipt lookup, so no replay is reported
			// from it.
			if (ledger.isReadOnly()) {
				scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit read-only");
				return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost,
						EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(ledger));
			}
			// This is read before the debit. Reading it afterwards could not tell a first debit
			// from a repeat with the same inputs.
			boolean alreadyClaimed = ledger.getReceipt(receiptKey) != null;
			EconomyLedger.ReceiptSnapshot receipt = sourcePurchaseEpoch < 0L
					? ledger.debitRyoForFacilityUpgrade(player.func_110124_au(), facilityId, sourcePurchaseCount,
					targetPurchaseCount, ryoCost, System.currentTimeMillis())
					: ledger.debitRyoForFacilityUpgrade(player.func_110124_au(), facilityId, sourcePurchaseEpoch,
					sourcePurchaseCount, targetPurchaseCount, ryoCost, System.currentTimeMillis());
			scheduleFacilityUpgradeEconomySnapshots(player,
					alreadyClaimed ? "facility upgrade Ryo debit replay" : "facility upgrade Ryo debit");
			return FacilityUpgradeRyoDebitResult.success(receipt, alreadyClaimed);
		} catch (EconomyLedger.EconomyException exception) {
			scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit rejected");
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost, exception.getCode(),
					exception.getMessage());
		} catch (RuntimeException exception) {
			// Any other runtime failure is reported as STORAGE_FAILURE. Snapshots are still
			// scheduled so the client view is refreshed.
			scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit failed");
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost,
					EconomyLedger.ErrorCode.STORAGE_FAILURE, economyMessage(exception));
		}
	}

	/**
	 * Debits the player's ledger for a facility repair.
	 */
	public static FacilityRepairRyoDebitResult debitFacilityRepairRyo(ServerPlayerEntity player,
			UUID facilityId, long repairGeneration, long fromTierEpoch, int fromTierLevel, long ryoCost) {
		if (player == null) {
			return FacilityRepairRyoDebitResult.failure("", ryoCost,
					EconomyLedger.ErrorCode.INVALID_REQUEST, "Facility repair requires a server player.");
		}
		FacilityRepairRyoDebitResult result = facilityRepairRyoTransition(ledger(player, true),
				player.func_110124_au(), facilityId, repairGeneration, fromTierEpoch, fromTierLevel, ryoCost, false);
		// Snapshots are scheduled on both success and rejection, so the client sees the ledger
		// state either way.
		scheduleFacilityUpgradeEconomySnapshots(player, result.isSuccessful()
				? "facility repair Ryo secured" : "facility repair Ryo reservation rejected");
		return result;
	}

	/**
	 * Debits a server ledger without a player instance.
	 */
	public static FacilityRepairRyoDebitResult debitFacilityRepairRyo(MinecraftServer server, UUID actor,
			UUID facilityId, long repairGeneration, long fromTierEpoch, int fromTierLevel, long ryoCost) {
		// This overload schedules no snapshots, because it has no player to send them to.
		return facilityRepairRyoTransition(ensureLedger(server), actor, facilityId, repairGeneration,
				fromTierEpoch, fromTierLevel, ryoCost, false);
	}

	/** Settles a facility repair reservation. */
	public static FacilityRepairRyoDebitResult commitFacilityRepairRyo(MinecraftServer server, UUID actor,
			UUID facilityId, long repairGeneration, long fromTierEpoch, int fromTierLevel, long ryoCost) {
		FacilityRepairRyoDebitResult result = facilityRepairRyoTransition(ensureLedger(server), actor, facilityId,
				repairGeneration, fromTierEpoch, fromTierLevel, ryoCost, true);
		// A commit stands whether or not the actor is online. Snapshots are refreshed only when
		// the actor's player is found on this server.
		if (server != null && actor != null) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(actor);
			if (player != null) scheduleFacilityUpgradeEconomySnapshots(player, result.isSuccessful()
					? "facility repair Ryo committed" : "facility repair Ryo settlement rejected");
		}
		return result;
	}

	public static boolean grantSageBossContract(ServerPlayerEntity player, UUID encounterId) {
		EconomyLedger ledger = ledger(player, true);
		// This returns false only when no ledger is available. Exceptions from the grant below are
		// not caught here.
		if (ledger == null)
			return false;
		ledger.grantBossSummoningContract(player.func_110124_au(), encounterId, System.currentTimeMillis());
		IceeMenuSnapshotScheduler.request(player, false, "Sage summoning contract reward");
		return true;
	}

	private static void reconcileSummonContracts(ServerPlayerEntity player, EconomyLedger ledger) {
		EconomyLedger.AccountSnapshot account = ledger.getAccountSnapshot(player.func_110124_au());
		for (SummoningContractCatalog.Entry entry : SummoningContractCatalog.ENTRIES) {
			if (account.getAssetQuantity(VirtualAssetKey.summonContractUnlock(entry.id, false)) > 0L
					&& !ShinobiUnlockService.hasUnlock(player, entry.unlock)) {
				ShinobiUnlockService.grantUnlock(player, entry.unlock);
			}
		}
	}

	public static boolean hasSummoningContractReveal(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return false;
		EconomyLedger ledger = ledger(player, true);
		if (ledger == null)
			return false;
		EconomyLedger.RevealSnapshot reveal = ledger.getAccountSnapshot(player.func_110124_au()).getReveal();
		// Only the first result of the reveal decides whether it is a summoning contract reveal.
		return reveal != null && !reveal.getResults().isEmpty()
				&& reveal.getResults().get(0).getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK;
	}

	private static void requireContractOpeningAllowed(ServerPlayerEntity player, VirtualAssetKey item) {
		if (!VirtualAssetKey.summoningContract().equals(item)) {
			return;
		}
		if (ShinobiTutorialSystem.isActive(player) || ShinobiRollService.hasAnyPendingRoll(player)) {
			throw new IllegalArgumentException(
					"Finish the tutorial and any pending rolls before opening Summoning Contracts.");
		}
	}

	/** Returns the player's ledger quantity of the asset, or 0 when it cannot be read. */
	public static long getAvailableAssetQuantity(ServerPlayerEntity player, VirtualAssetKey asset) {
		if (player == null || asset == null || player.func_184102_h() == null)
			return 0L;
		EconomyLedger ledger = ledger(player, true);
		if (ledger == null)
			return 0L;
		try {
			return ledger.getAccountSnapshot(player.func_110124_au()).getAssetQuantity(asset);
		} catch (RuntimeException ignored) {
			return 0L;
		}
	}

	/**
	 * Consumes an Eye drop from the ledger for the Uchiha EMS unlock. UNLOCKED is
	 * returned only once the player actually owns the EMS.
	 */
	public static EmsEyeDropConsumptionResult consumeEmsEyeDropForUnlock(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return EmsEyeDropConsumptionResult.ECONOMY_UNAVAILABLE;
		// Ownership is checked first. A repeat call after the unlock then returns UNLOCKED without
		// touching the ledger or spending another Eye drop.
		if (UchihaEmsProgression.ownsEms(player))
			return EmsEyeDropConsumptionResult.UNLOCKED;
		if (!JutsuTreeSystem.isEmsNodeAvailableForConsumption(player)) {
			return EmsEyeDropConsumptionResult.NOT_ELIGIBLE;
		}
		EconomyLedger ledger = ledger(player, true);
		if (ledger == null || ledger.isReadOnly()) {
			return EmsEyeDropConsumptionResult.ECONOMY_UNAVAILABLE;
		}
		EconomyLedger.ReceiptSnapshot receipt;
		try {
			receipt = ledger.beginEmsEyeDropConsumption(player.func_110124_au(),
					emsEyeDropConsumptionReceiptKey(player.func_110124_au()), System.currentTimeMillis());
		} catch (RuntimeException exception) {
			// Only a shortage of the asset maps to MISSING_EYE_DROP. Every other ledger failure is
			// reported as ECONOMY_UNAVAILABLE.
			if (exception instanceof EconomyLedger.EconomyException
					&& ((EconomyLedger.EconomyException) exception).getCode()
					== EconomyLedger.ErrorCode.INSUFFICIENT_ASSET) {
				return EmsEyeDropConsumptionResult.MISSING_EYE_DROP;
			}
			return EmsEyeDropConsumptionResult.ECONOMY_UNAVAILABLE;
		}
		// A receipt of another kind found under this key is never delivered.
		if (!isEmsEyeDropConsumption(receipt)) {
			return EmsEyeDropConsumptionResult.ECONOMY_UNAVAILABLE;
		}
		try {
			deliverAssetApplication(player, receipt);
			// The marker is written only for a receipt still in "pending_delivery" and only when
			// markDeliveryAbsent returns true.
			if ("pending_delivery".equals(receipt.getStatus())
					&& markDeliveryAbsent(player, "unlocks", receipt.getReceiptKey())) {
				setDeliveryMarker(player, "unlocks", receipt.getReceiptKey());
			}
			syncPlayer(player);
			// The result follows actual ownership after delivery, not the receipt status. A
			// delivery that did not take effect therefore reports DELIVERY_PENDING.
			return UchihaEmsProgression.ownsEms(player)
					? EmsEyeDropConsumptionResult.UNLOCKED
					: EmsEyeDropConsumptionResult.DELIVERY_PENDING;
		} catch (RuntimeException exception) {
			// The Eye drop is already consumed, so the unlock is reported as pending delivery.
			syncPlayer(player);
			return EmsEyeDropConsumptionResult.DELIVERY_PENDING;
		}
	}

	private static String emsEyeDropConsumptionReceiptKey(UUID actor) {
		// The key depends only on the actor, so every attempt by one player addresses the same
		// receipt. Changing the suffix would leave earlier receipts under a key that is no longer
		// read.
		return "progression:ems_eye_drop:" + actor + ":v1";
	}

	public static FacilityRepairRyoReceiptState facilityRepairRyoReceiptState(MinecraftServer server,
			UUID actor, UUID facilityId, long repairGeneration, long fromTierEpoch,
			int fromTierLevel, long ryoCost) {
		try {
			EconomyLedger ledger = ensureLedger(server);
			if (ledger == null) {
				return FacilityRepairRyoReceiptState.UNAVAILABLE;
			}
			String key = EconomyLedger.facilityRepairReceiptKey(actor, facilityId, repairGeneration,
					fromTierEpoch, fromTierLevel);
			EconomyLedger.ReceiptSnapshot receipt = ledger.getReceipt(key);
			if (receipt == null) {
				return FacilityRepairRyoReceiptState.ABSENT;
			}
			// This must match the detail the ledger records. For generation 3, tier epoch 7 and
			// tier 2 it reads "facility:<id>:repair-generation:3:tier-epoch:7:tier:2".
			String expectedDetail = "facility:" + facilityId + ":repair-generation:" + repairGeneration
					+ ":tier-epoch:" + fromTierEpoch + ":tier:" + fromTierLevel;
			// Every field must match what a repair reservation writes. If the key holds a receipt
			// whose cost, status or detail differs, the result is UNAVAILABLE rather than ABSENT,
			// so callers never treat that key as free to reuse.
			boolean exact = key.equals(receipt.getReceiptKey())
					&& "facility_repair".equals(receipt.getKind())
					&& ("pending_delivery".equals(receipt.getStatus())
					|| "complete".equals(receipt.getStatus()))
					&& actor.equals(receipt.getActor())
					&& receipt.getTarget() == null
					&& receipt.getAmount() == 1L
					&& receipt.getCost() == ryoCost
					&& receipt.isSuccessful()
					&& receipt.getAsset() == null
					&& receipt.getResults().isEmpty()
					&& expectedDetail.equals(receipt.getDetail());
			return exact ? FacilityRepairRyoReceiptState.PRESENT
					: FacilityRepairRyoReceiptState.UNAVAILABLE;
		} catch (RuntimeException exception) {
			return FacilityRepairRyoReceiptState.UNAVAILABLE;
		}
	}

	public static FacilityDefenseRyoDebitResult debitFacilityDefenseRyo(ServerPlayerEntity player, UUID facilityId, long operationEpoch, String operation, long ryoCost) {
		if (player == null) return FacilityDefenseRyoDebitResult.failure("", ryoCost, EconomyLedger.ErrorCode.INVALID_REQUEST, "Facility defense purchase requires a server player.");
		FacilityDefenseRyoDebitResult result = facilityDefenseRyoTransition(ledger(player, true), player.func_110124_au(), facilityId, operationEpoch, operation, ryoCost, false);
		scheduleFacilityUpgradeEconomySnapshots(player, result.isSuccessful() ? "facility defense Ryo secured" : "facility defense Ryo reservation rejected");
		return result;
	}

	public static FacilityDefenseRyoDebitResult debitFacilityDefenseRyo(MinecraftServer server, UUID actor, UUID facilityId, long operationEpoch, String operation, long ryoCost) {
		return facilityDefenseRyoTransition(ensureLedger(server), actor, facilityId, operationEpoch, operation, ryoCost, false);
	}

	public static FacilityDefenseRyoDebitResult commitFacilityDefenseRyo(MinecraftServer server, UUID actor, UUID facilityId, long operationEpoch, String operation, long ryoCost) {
		FacilityDefenseRyoDebitResult result = facilityDefenseRyoTransition(ensureLedger(server), actor, facilityId, operationEpoch, operation, ryoCost, true);
		// As with repair commits, snapshots go only to an actor whose player is found on this
		// server.
		if (server != null && actor != null) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(actor);
			if (player != null) scheduleFacilityUpgradeEconomySnapshots(player, result.isSuccessful() ? "facility defense Ryo committed" : "facility defense Ryo settlement rejected");
		}
		return result;
	}

	private static FacilityDefenseRyoDebitResult facilityDefenseRyoTransition(EconomyLedger ledger, UUID actor, UUID facilityId, long operationEpoch, String operation, long ryoCost, boolean commit) {
		String receiptKey = "";
		try {
			receiptKey = EconomyLedger.facilityDefenseReceiptKey(actor, facilityId, operationEpoch, operation);
			if (ledger == null) return FacilityDefenseRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
			if (ledger.isReadOnly()) return FacilityDefenseRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(ledger));
			EconomyLedger.ReceiptSnapshot existing = ledger.getReceipt(receiptKey);
			// Same rule as for repairs: a reservation treats any existing receipt as a replay,
			// while a commit treats only a "complete" receipt as one.
			boolean alreadyClaimed = existing != null && (!commit || "complete".equals(existing.getStatus()));
			EconomyLedger.ReceiptSnapshot receipt = commit
					? ledger.commitRyoForFacilityDefense(actor, facilityId, operationEpoch, operation, ryoCost, System.currentTimeMillis())
					: ledger.debitRyoForFacilityDefense(actor, facilityId, operationEpoch, operation, ryoCost, System.currentTimeMillis());
			return FacilityDefenseRyoDebitResult.success(receipt, alreadyClaimed);
		} catch (EconomyLedger.EconomyException exception) {
			return FacilityDefenseRyoDebitResult.failure(receiptKey, ryoCost, exception.getCode(), exception.getMessage());
		} catch (RuntimeException exception) {
			return FacilityDefenseRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyMessage(exception));
		}
	}

	private static FacilityRepairRyoDebitResult facilityRepairRyoTransition(EconomyLedger ledger,
			UUID actor, UUID facilityId, long repairGeneration, long fromTierEpoch, int fromTierLevel,
			long ryoCost, boolean commit) {
		String receiptKey = "";
		try {
			receiptKey = EconomyLedger.facilityRepairReceiptKey(actor, facilityId, repairGeneration,
					fromTierEpoch, fromTierLevel);
			if (ledger == null) {
				return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost,
						EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
			}
			if (ledger.isReadOnly()) {
				return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost,
						EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(ledger));
			}
			EconomyLedger.ReceiptSnapshot existing = ledger.getReceipt(receiptKey);
			// A reservation counts any existing receipt as a replay. A commit counts only a
			// complete one, so settling a pending reservation is reported as a first commit.
			boolean alreadyClaimed = existing != null && (!commit || "complete".equals(existing.getStatus()));
			EconomyLedger.ReceiptSnapshot receipt = commit
					? ledger.commitRyoForFacilityRepair(actor, facilityId, repairGeneration, fromTierEpoch,
					fromTierLevel, ryoCost, System.currentTimeMillis())
					: ledger.debitRyoForFacilityRepair(actor, facilityId, repairGeneration, fromTierEpoch,
					fromTierLevel, ryoCost, System.currentTimeMillis());
			return FacilityRepairRyoDebitResult.success(receipt, alreadyClaimed);
		} catch (EconomyLedger.EconomyException exception) {
			return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost, exception.getCode(), exception.getMessage());
		} catch (RuntimeException exception) {
			return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost,
					EconomyLedger.ErrorCode.STORAGE_FAILURE, economyMessage(exception));
		}
	}

	public static MarketPurchaseRyoDebitResult debitMarketPurchaseRyo(ServerPlayerEntity player,
			UUID expectedMarketToken, long clientPurchaseNonce, int expectedMarketVersion,
			String itemId, int amount, long ryoCost) {
		// Purchases without an explicit source are keyed under "seed-market".
		return debitMarketPurchaseRyo(player, "seed-market", expectedMarketToken, clientPurchaseNonce,
				expectedMarketVersion, itemId, amount, ryoCost);
	}

	public static MarketPurchaseRyoDebitResult debitMarketPurchaseRyo(ServerPlayerEntity player,
			String marketSource, UUID expectedMarketToken, long clientPurchaseNonce,
			int expectedMarketVersion, String itemId, int amount, long ryoCost) {
		if (player == null) {
			return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"Market purchase requires a server player.");
		}
		try {
			// The key uses only the source, actor, token and nonce. A retry with the same nonce
			// addresses the same receipt even if the version, item, amount or cost differ.
			String receiptKey = EconomyLedger.marketPurchaseReceiptKey(marketSource, player.func_110124_au(),
					expectedMarketToken, clientPurchaseNonce);
			EconomyLedger ledger = ledger(player, true);
			if (ledger == null) {
				scheduleMarketEconomySnapshots(player, "market purchase Ryo debit unavailable");
				return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.STORAGE_FAILURE,
						economyUnavailable(null));
			}
			if (ledger.isReadOnly()) {
				scheduleMarketEconomySnapshots(player, "market purchase Ryo debit read-only");
				return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.READ_ONLY,
						economyUnavailable(ledger));
			}
			// This is read before the debit so that a resend with the same nonce is reported as a
			// replay.
			boolean alreadyClaimed = ledger.getReceipt(receiptKey) != null;
			EconomyLedger.ReceiptSnapshot receipt = ledger.debitRyoForMarketDelivery(marketSource,
					player.func_110124_au(), expectedMarketToken, clientPurchaseNonce, expectedMarketVersion,
					itemId, amount, ryoCost, System.currentTimeMillis());
			scheduleMarketEconomySnapshots(player,
					alreadyClaimed ? "market purchase Ryo debit replay" : "market purchase Ryo debit");
			return MarketPurchaseRyoDebitResult.success(receipt, alreadyClaimed);
		} catch (EconomyLedger.EconomyException exception) {
			scheduleMarketEconomySnapshots(player, "market purchase Ryo debit rejected");
			return MarketPurchaseRyoDebitResult.failure(exception.getCode(), exception.getMessage());
		} catch (RuntimeException exception) {
			scheduleMarketEconomySnapshots(player, "market purchase Ryo debit failed");
			return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyMessage(exception));
		}
	}

	public static List<EconomyLedger.ReceiptSnapshot> getPendingMarketDeliveries(ServerPlayerEntity player) {
		EconomyLedger ledger = ledger(player, true);
		// An unavailable ledger or a null player yields an empty list rather than null.
		return ledger == null || player == null ? Collections.<EconomyLedger.ReceiptSnapshot>emptyList()
				: ledger.getPendingMarketDeliveries(player.func_110124_au());
	}

	public static List<EconomyLedger.ReceiptSnapshot> getPendingMarketDeliveries(ServerPlayerEntity player,
			String expectedMarketSource) {
		EconomyLedger ledger = ledger(player, true);
		// This filters to one market source. It shares the empty-list fallback of the overload
		// above.
		return ledger == null || player == null
				? Collections.<EconomyLedger.ReceiptSnapshot>emptyList()
				: ledger.getPendingMarketDeliveries(player.func_110124_au(), expectedMarketSource);
	}

}
