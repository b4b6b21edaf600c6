package net.mcreator.iceeramen.systems.economy;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class BossDropEconomyService {
	private static VillageMissionSavedData missionRyoBatchSource;
	private static List<CompoundNBT> missionRyoBatch = Collections.emptyList();
	private static int missionRyoBatchCursor;

	public interface MarketDeliveryHandler {
		boolean deliver(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
				EconomyLedger.MarketDeliveryDescriptor delivery);
	}

	private static void drainMissionRyoOutbox(MinecraftServer server, EconomyLedger current, long now,
			Set<UUID> affectedPlayers) {
		final ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		VillageMissionSavedData data = VillageMissionSavedData.get(overworld);
		long started = System.nanoTime();
		// The batch is cached across calls and fetched again only when the saved-data instance
		// changes or the previous batch is used up, so one snapshot of pending rewards is worked
		// through over several ticks.
		if (missionRyoBatchSource != data || missionRyoBatchCursor >= missionRyoBatch.size()) {
			missionRyoBatchSource = data;
			missionRyoBatch = data.pendingRyoRewards();
			missionRyoBatchCursor = 0;
		}
		int processed = 0;
		// At most eight rewards per call; after the first, stop once two milliseconds have passed.
		while (missionRyoBatchCursor < missionRyoBatch.size() && processed < 8) {
			if (processed > 0 && System.nanoTime() - started >= 2_000_000L)
				break;
			CompoundNBT pending = missionRyoBatch.get(missionRyoBatchCursor++);
			processed++;
			// Skipped entries still count toward the eight-per-call budget.
			if (!data.isCanonicalPendingRyoReward(pending))
				continue;
			String receipt = pending.func_74779_i("Receipt");
			UUID playerId = pending.func_186857_a("Player");
			long amount = pending.func_74763_f("Amount");
			String definition = pending.func_74779_i("Definition");
			try {
				// The grant runs before the acknowledgement. If the grant throws, the reward stays
				// unacknowledged in the saved data and comes back with the next fetched batch.
				// Acknowledging first would drop a reward whose grant failed.
				current.grantMissionRyo(playerId, amount, receipt, definition, now);
				data.acknowledgeRyoReward(receipt);
				affectedPlayers.add(playerId);
			} catch (EconomyLedger.EconomyException ignored) {
			}
		}
		// Clearing the finished batch makes the next call fetch fresh pending rewards, including
		// any that failed here.
		if (missionRyoBatchCursor >= missionRyoBatch.size()) {
			missionRyoBatch = Collections.emptyList();
			missionRyoBatchCursor = 0;
		}
	}

	private static void syncPeriodicReconcilePlayers(MinecraftServer server, Set<UUID> affectedPlayers,
			boolean expiryChanged) {
		for (UUID playerId : affectedPlayers)
			syncOnline(playerId);
		if (!expiryChanged)
			return;
		for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
			if (!affectedPlayers.contains(online.func_110124_au()))
				syncPlayer(online);
		}
	}

	private static void resetMissionRyoCursor() {
		missionRyoBatchSource = null;
		missionRyoBatch = Collections.emptyList();
		missionRyoBatchCursor = 0;
	}

	private static void reconcileNormalDeliveries(ServerPlayerEntity player, EconomyLedger current, boolean loginBoundary) {
		for (EconomyLedger.ReceiptSnapshot receipt : current.getPendingNormalDeliveries(player.func_110124_au())) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, "normal", key);
			try {
				if (!markerSession.isEmpty()) {
					// A marker stores the connection session that delivered the receipt. Only a
					// later login in a different session counts as proof the delivery survived, so
					// the ledger is completed then. Any other pass skips the receipt so it is not
					// delivered twice.
					if (loginBoundary && !currentConnectionSession(player).equals(markerSession)) {
						current.completeDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, "normal", key);
					}
					continue;
				}
				// Direct-action products that are not an approved bundle for this amount and cost
				// stay pending without a marker and are never delivered here.
				if (ShinobiCcShopService.isDirectActionProduct(receipt.getDetail())
						&& !ShinobiCcShopService.isApprovedBundle(receipt.getDetail(), saturatedInt(receipt.getAmount()),
								saturatedInt(receipt.getCost())))
					continue;
				// The marker is written only when delivery reports success, so a false result is
				// retried on the next reconcile.
				if (ShinobiCcShopService.deliverLedgerProduct(player, receipt.getDetail(),
						saturatedInt(receipt.getAmount()), receipt.getReceiptKey()))
					setDeliveryMarker(player, "normal", key);
			} catch (RuntimeException ignored) {
				// The receipt stays pending without a marker and is retried on a later reconcile.
			}
		}
	}

	private static void reconcileMarketDeliveries(ServerPlayerEntity player, EconomyLedger current,
			@Nullable String marketSource, @Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		for (EconomyLedger.ReceiptSnapshot receipt : current.getPendingMarketDeliveries(player.func_110124_au(), marketSource)) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, "market_items", key);
			try {
				if (!markerSession.isEmpty()) {
					if (loginBoundary && !currentConnectionSession(player).equals(markerSession)) {
						current.completeMarketDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, "market_items", key);
					}
					continue;
				}
				EconomyLedger.MarketDeliveryDescriptor delivery = receipt.getMarketDelivery();
				// With no handler or no delivery descriptor, the receipt stays pending without a
				// marker.
				if (handler != null && delivery != null && handler.deliver(player, receipt, delivery))
					setDeliveryMarker(player, "market_items", key);
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static boolean isPendingMarketReceipt(ServerPlayerEntity player, @Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return player != null && receipt != null && player.func_110124_au().equals(receipt.getActor())
				&& "market_purchase".equals(receipt.getKind()) && "pending_delivery".equals(receipt.getStatus())
				&& receipt.isSuccessful() && receipt.getMarketDelivery() != null;
	}

	static void reconcileUnlockDeliveries(ServerPlayerEntity player, EconomyLedger current, boolean loginBoundary) {
		// Summon contracts are reconciled before the pending asset applications.
		reconcileSummonContracts(player, current);
		for (EconomyLedger.ReceiptSnapshot receipt : current.getPendingAssetApplications(player.func_110124_au())) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, "unlocks", key);
			try {
				// This is resolved before branching, so a throw leaves the receipt pending and
				// untouched.
				VirtualAssetKey asset = deliveryAsset(receipt);
				if (isProgressionAssetApplication(receipt)) {
					if (!markerSession.isEmpty()) {
						if (loginBoundary && !currentConnectionSession(player).equals(markerSession)) {
							// Progression applications run their delivery again on the new session
							// before the ledger is completed.
							deliverAssetApplication(player, receipt);
							current.completeDelivery(player.func_110124_au(), key, System.currentTimeMillis());
							removeDeliveryMarker(player, "unlocks", key);
						}
						continue;
					}
					deliverAssetApplication(player, receipt);
					setDeliveryMarker(player, "unlocks", key);
					continue;
				}
				if (markerSession.isEmpty()) {
					BossDropUnlockAdapter.deliverUnlock(player, asset);
					setDeliveryMarker(player, "unlocks", key);
				} else {
					if (!loginBoundary || currentConnectionSession(player).equals(markerSession))
						continue;
					if (BossDropUnlockAdapter.isAlreadyUnlocked(player, asset)) {
						current.completeDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, "unlocks", key);
					} else {
						// The old marker is replaced with one for the current session, so
						// completion waits for a further login boundary that finds the unlock in
						// place.
						removeDeliveryMarker(player, "unlocks", key);
						BossDropUnlockAdapter.deliverUnlock(player, asset);
						setDeliveryMarker(player, "unlocks", key);
					}
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static void handleAssetApplication(ServerPlayerEntity player, EconomyLedger current,
			EconomyLedger.ReceiptSnapshot receipt) {
		// Tailed Beast Token receipts are rejected before any delivery, message or marker.
		if (receipt != null && receipt.getAsset() != null && receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
			throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		}
		// A failed application shows its visual and message but delivers nothing.
		if (!receipt.isSuccessful()) {
			sendAssetApplicationVisualBestEffort(player, receipt);
			message(player, "The enhanced KG implantation failed. The sample was consumed and no Wisdom was granted.");
			return;
		}
		String marker = deliveryMarkerSession(player, "unlocks", receipt.getReceiptKey());
		boolean completedProgressApplication = isProgressionAssetApplication(receipt)
				&& "complete".equals(receipt.getStatus());
		// Completed progression receipts are not delivered again, and an existing marker means
		// this session or an earlier one already delivered.
		if (!completedProgressApplication && marker.isEmpty()) {
			deliverAssetApplication(player, receipt);
			setDeliveryMarker(player, "unlocks", receipt.getReceiptKey());
		}
		sendAssetApplicationVisualBestEffort(player, receipt);
		if (isYamatoProgressRedemption(receipt)) {
			int total = ShinobiDnaService.getYamatoRollCount(player);
			// The displayed maximums 2, 10 and 3 match the limits in the capacity checks below.
			message(player, "Yamato implant redeemed: Wood Clone unlocked (" + total + " / " + 2
					+ ").");
		} else if (isHyugaProgressRedemption(receipt)) {
			int total = ShinobiDnaService.getHyugaRollCount(player);
			message(player, BossDropAssetPresentation.display(receipt.getAsset()) + " redeemed: Hyuga progression " + total
					+ " / " + 10 + ".");
		} else if (isTsuchigumoUpgradeApplication(receipt)) {
			int tier = ShinobiDnaService.getTsuchigumoUpgradeTier(player);
			message(player, BossDropAssetPresentation.display(receipt.getAsset()) + " redeemed: Tsuchigumo upgrade Tier " + tier
					+ " / " + 3 + ".");
		} else {
			message(player, BossDropAssetPresentation.display(receipt.getAsset()) + " implanted successfully.");
		}
	}

	/**
	 * Order matters: the Hyuga check accepts both unlock and redemption receipts, and anything
	 * unmatched falls through to a plain unlock.
	 */
	private static void deliverAssetApplication(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt) {
		if (isEmsEyeDropConsumption(receipt)) {
			JutsuTreeSystem.completeEmsUnlockFromConsumedEyeDrop(player, receipt);
		} else if (isYamatoProgressRedemption(receipt)) {
			deliverYamatoProgressRedemption(player, receipt, null);
		} else if (isHyugaProgressApplication(receipt)) {
			deliverHyugaProgressApplication(player, receipt, null);
		} else if (isTsuchigumoUpgradeApplication(receipt)) {
			deliverTsuchigumoUpgradeApplication(player, receipt, null);
		} else {
			BossDropUnlockAdapter.deliverUnlock(player, deliveryAsset(receipt));
		}
	}

	static void deliverHyugaProgressApplication(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
			@Nullable Runnable beforeProgressWrite) {
		if (!isHyugaProgressApplication(receipt))
			throw new IllegalArgumentException("Hyuga progress delivery requires a consumed implant receipt.");
		// Unlock-pending Hyuga receipts grant the clan unlock first. Redemptions only add
		// progress.
		if (!isHyugaProgressRedemption(receipt))
			BossDropUnlockAdapter.deliverUnlock(player, deliveryAsset(receipt));
		if (beforeProgressWrite != null)
			beforeProgressWrite.run();
		// Progress is recorded under the receipt's transaction identity, so each receipt maps to
		// one consumption entry.
		ShinobiDnaService.recordFinalizedHyugaAssetConsumption(player, hyugaAssetAwardIdentity(receipt));
	}

	static EconomyLedger.ReceiptSnapshot beginYamatoImplantApplication(ServerPlayerEntity player,
			EconomyLedger current, VirtualAssetKey asset, String receiptKey, long now) {
		if (!isYamatoClanImplant(asset))
			throw new IllegalArgumentException("An exact Yamato implant is required.");
		EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
		boolean owned = BossDropUnlockAdapter.isAlreadyUnlocked(player, asset);
		// && binds tighter than ||. The redemption path is taken when the earlier receipt under
		// this key was already a redemption, or when there is no earlier receipt and the player
		// already owns the implant.
		return isYamatoProgressRedemption(prior) || prior == null && owned
				? current.beginYamatoProgressRedemption(player.func_110124_au(), asset,
						hasYamatoProgressRedemptionCapacity(player, current), receiptKey, now)
				: current.beginClanImplantApplication(player.func_110124_au(), asset, owned, receiptKey, now);
	}

	static void deliverYamatoProgressRedemption(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
			@Nullable Runnable beforeProgressWrite) {
		// The receipt must belong to this player.
		if (!isYamatoProgressRedemption(receipt) || !player.func_110124_au().equals(receipt.getActor()))
			throw new IllegalArgumentException("Yamato progress delivery requires the player's consumed implant receipt.");
		if (beforeProgressWrite != null)
			beforeProgressWrite.run();
		ShinobiDnaService.recordFinalizedYamatoAssetConsumption(player, yamatoAssetAwardIdentity(receipt));
	}

	static void deliverTsuchigumoUpgradeApplication(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
			@Nullable Runnable beforeUnlockDelivery) {
		if (!isTsuchigumoUpgradeApplication(receipt))
			throw new IllegalArgumentException("Tsuchigumo upgrade delivery requires a consumed implant receipt.");
		// Unlike Hyuga, the roll is recorded before the unlock, and the hook runs between the two.
		ShinobiDnaService.recordFinalizedTsuchigumoRoll(player, tsuchigumoAssetAwardIdentity(receipt));
		if (beforeUnlockDelivery != null)
			beforeUnlockDelivery.run();
		BossDropUnlockAdapter.deliverUnlock(player, deliveryAsset(receipt));
	}

	static boolean hasTsuchigumoUpgradeCapacity(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null)
			throw new IllegalArgumentException("Tsuchigumo upgrade capacity requires a player and economy ledger.");
		int tier = ShinobiDnaService.getTsuchigumoUpgradeTier(player);
		int undelivered = 0;
		for (EconomyLedger.ReceiptSnapshot pending : current.getPendingAssetApplications(player.func_110124_au()))
			if (isTsuchigumoUpgradeApplication(pending) && !ShinobiDnaService.hasFinalizedTsuchigumoRoll(player,
					tsuchigumoAssetAwardIdentity(pending)))
				undelivered++;
		// Counts finalized tiers plus pending receipts not yet finalized, widened to long.
		// Example: tier 2 with one undelivered receipt gives 3, which is not below 3, so there is
		// no capacity.
		return (long) tier + undelivered < 3L;
	}

	static boolean hasHyugaProgressRedemptionCapacity(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null)
			throw new IllegalArgumentException("Hyuga progress capacity requires a player and economy ledger.");
		int currentProgress = ShinobiDnaService.getHyugaRollCount(player);
		int undelivered = 0;
		for (EconomyLedger.ReceiptSnapshot pending : current.getPendingAssetApplications(player.func_110124_au()))
			if (isHyugaProgressApplication(pending) && !ShinobiDnaService.hasFinalizedHyugaAssetConsumption(player,
					hyugaAssetAwardIdentity(pending)))
				undelivered++;
		// Example: progress 8 with one undelivered receipt gives 9, which is below 10, so one more
		// is allowed.
		return (long) currentProgress + undelivered < 10L;
	}

	static boolean hasYamatoProgressRedemptionCapacity(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null)
			throw new IllegalArgumentException("Yamato progress capacity requires a player and economy ledger.");
		// Redemption needs the Senju wood branch and is closed once the Wood Clone passive is
		// unlocked.
		if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:senju_wood_branch")
				|| ShinobiUnlockService.hasUnlock(player, "iceeramen:yamato_wood_clone_passive_unlock"))
			return false;
		int currentProgress = ShinobiDnaService.getYamatoRollCount(player);
		int undelivered = 0;
		for (EconomyLedger.ReceiptSnapshot pending : current.getPendingAssetApplications(player.func_110124_au()))
			if (isYamatoProgressRedemption(pending) && !ShinobiDnaService.hasFinalizedYamatoAssetConsumption(player,
					yamatoAssetAwardIdentity(pending)))
				undelivered++;
		// At most 2 redemptions, counting pending ones.
		return (long) currentProgress + undelivered < 2L;
	}

	static boolean hasPendingHyugaUnlockApplication(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null)
			throw new IllegalArgumentException("Hyuga unlock reservation lookup requires a player and economy ledger.");
		// Any successful Hyuga implant receipt that is not a progress redemption counts as a
		// pending clan unlock.
		for (EconomyLedger.ReceiptSnapshot pending : current.getPendingAssetApplications(player.func_110124_au()))
			if (pending.isSuccessful() && isHyugaClanImplant(pending.getAsset()) && !isHyugaProgressRedemption(pending))
				return true;
		return false;
	}

	static void requireNoPendingHyugaUnlockApplication(ServerPlayerEntity player, EconomyLedger current) {
		if (hasPendingHyugaUnlockApplication(player, current))
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.ALREADY_OWNED,
					"A consumed Hyuga implant is already pending clan unlock delivery.");
	}

	private static String hyugaAssetAwardIdentity(EconomyLedger.ReceiptSnapshot receipt) {
		// A missing transaction id throws IllegalStateException. The reconcile loops catch this as
		// a RuntimeException and leave the receipt pending.
		UUID transactionId = receipt == null ? null : receipt.getTransactionId();
		if (transactionId == null)
			throw new IllegalStateException("Hyuga progress receipt is missing its transaction identity.");
		return "hyuga_asset:" + transactionId;
	}

	private static String yamatoAssetAwardIdentity(EconomyLedger.ReceiptSnapshot receipt) {
		UUID transactionId = receipt == null ? null : receipt.getTransactionId();
		if (transactionId == null)
			throw new IllegalStateException("Yamato progress receipt is missing its transaction identity.");
		return "yamato_asset:" + transactionId;
	}

	private static String tsuchigumoAssetAwardIdentity(EconomyLedger.ReceiptSnapshot receipt) {
		UUID transactionId = receipt == null ? null : receipt.getTransactionId();
		if (transactionId == null)
			throw new IllegalStateException("Tsuchigumo upgrade receipt is missing its transaction identity.");
		return "tsuchigumo_asset:" + transactionId;
	}

	/**
	 * This includes Hyuga unlock-pending receipts, so they follow the progression marker path in
	 * reconcile.
	 */
	private static boolean isProgressionAssetApplication(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return isEmsEyeDropConsumption(receipt) || isHyugaProgressApplication(receipt) || isYamatoProgressRedemption(receipt) || isTsuchigumoUpgradeApplication(receipt);
	}

	private static boolean isEmsEyeDropConsumption(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		// Progression receipts must be successful single-unit, zero-cost asset applications with
		// no target or results, be pending or complete, and carry the exact detail tag.
		return receipt != null && "asset_application".equals(receipt.getKind()) && receipt.isSuccessful()
				&& receipt.getAmount() == 1L && receipt.getCost() == 0L && receipt.getTarget() == null
				&& receipt.getResults().isEmpty()
				&& VirtualAssetKey.mangekyoSharinganEyeDrop().equals(receipt.getAsset())
				&& ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus()))
				&& "ems_eye_drop_consumption_pending:v1".equals(receipt.getDetail());
	}

	private static boolean isHyugaProgressApplication(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		if (receipt == null || !"asset_application".equals(receipt.getKind()) || !receipt.isSuccessful()
				|| receipt.getAmount() != 1L || receipt.getCost() != 0L || receipt.getTarget() != null
				|| !receipt.getResults().isEmpty() || !isHyugaClanImplant(receipt.getAsset())
				|| !("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus())))
			return false;
		String detail = receipt.getDetail();
		// Two detail tags are accepted: a progress redemption and a clan unlock that also records
		// progress.
		return "hyuga_progress_redemption_pending:v1".equals(detail)
				|| "hyuga_implant_unlock_pending:v1".equals(detail);
	}

	private static boolean isHyugaProgressRedemption(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return isHyugaProgressApplication(receipt) && "hyuga_progress_redemption_pending:v1".equals(receipt.getDetail());
	}

	private static boolean isTsuchigumoUpgradeApplication(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return receipt != null && "asset_application".equals(receipt.getKind()) && receipt.isSuccessful()
				&& receipt.getAmount() == 1L && receipt.getCost() == 0L && receipt.getTarget() == null
				&& receipt.getResults().isEmpty() && isTsuchigumoClanImplant(receipt.getAsset())
				&& ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus()))
				&& "tsuchigumo_upgrade_pending:v1".equals(receipt.getDetail());
	}

	private static boolean isYamatoProgressRedemption(@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return receipt != null && "asset_application".equals(receipt.getKind()) && receipt.isSuccessful()
				&& receipt.getAmount() == 1L && receipt.getCost() == 0L && receipt.getTarget() == null
				&& receipt.getResults().isEmpty() && isYamatoClanImplant(receipt.getAsset())
				&& ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus()))
				&& "yamato_progress_redemption:v1".equals(receipt.getDetail());
	}

	private static boolean isHyugaClanImplant(@Nullable VirtualAssetKey asset) {
		return asset != null && asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT && "hyuga".equals(asset.getResultId());
	}

	private static boolean isYamatoClanImplant(@Nullable VirtualAssetKey asset) {
		// A Yamato implant is the Senju clan implant on the wood branch.
		return asset != null && asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT && "senju".equals(asset.getResultId())
				&& "wood".equals(asset.getBranchId());
	}

	private static boolean isTsuchigumoClanImplant(@Nullable VirtualAssetKey asset) {
		return asset != null && asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT
				&& "tsuchigumo".equals(asset.getResultId());
	}

}
