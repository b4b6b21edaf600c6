package net.mcreator.iceeramen.systems.economy;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.mcreator.iceeramen.systems.progression.ShinobiCurrencyService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

public final class BossDropEconomyService {
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int MAX_ACTIONS_PER_SECOND = 20;
	private static final int MAX_ACTIONS_PER_MINUTE = 240;
	private static final long ACTION_RATE_RETENTION_MILLIS = 10L * 60_000L;
	private static final int MAX_ONLINE_PLAYERS = 2048;
	private static final String DELIVERY_MARKERS = "iceeramen_economy_delivery_markers";
	private static final String NORMAL_MARKERS = "normal";
	private static final String UNLOCK_MARKERS = "unlocks";
	private static final String MARKET_MARKERS = "market_items";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<UUID, ActionRate> ACTION_RATES = new HashMap<>();
	private static final Set<UUID> LOGIN_RECONCILED = new HashSet<>();
	private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<>();
	private static final UUID CONSOLE_ADMIN_ACTOR = UUID
			.nameUUIDFromBytes("iceeramen:economy:console_admin".getBytes(StandardCharsets.UTF_8));
	private static EconomyLedger ledger;
	private static MinecraftServer boundServer;
	private static String openFailure = "";
	private static long serverTicks;

	private BossDropEconomyService() {
	}

	public interface MarketDeliveryHandler {
		boolean deliver(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
				EconomyLedger.MarketDeliveryDescriptor delivery);
	}

	public static final class FacilityUpgradeRyoDebitResult {
		private final boolean successful;
		private final boolean replay;
		private final String receiptKey;
		private final UUID transactionId;
		private final long cost;
		private final EconomyLedger.ErrorCode errorCode;
		private final String message;

		private FacilityUpgradeRyoDebitResult(boolean successful, boolean replay, String receiptKey,
				UUID transactionId, long cost, EconomyLedger.ErrorCode errorCode, String message) {
			this.successful = successful;
			this.replay = replay;
			this.receiptKey = receiptKey == null ? "" : receiptKey;
			this.transactionId = transactionId;
			this.cost = cost;
			this.errorCode = errorCode;
			this.message = message == null ? "" : message;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public boolean isReplay() {
			return replay;
		}

		public String getReceiptKey() {
			return receiptKey;
		}

		@Nullable
		public UUID getTransactionId() {
			return transactionId;
		}

		public long getCost() {
			return cost;
		}

		@Nullable
		public EconomyLedger.ErrorCode getErrorCode() {
			return errorCode;
		}

		public String getMessage() {
			return message;
		}

		private static FacilityUpgradeRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt, boolean replay) {
			return new FacilityUpgradeRyoDebitResult(true, replay, receipt.getReceiptKey(), receipt.getTransactionId(),
					receipt.getCost(), null, "");
		}

		private static FacilityUpgradeRyoDebitResult failure(String receiptKey, long cost,
				EconomyLedger.ErrorCode errorCode, String message) {
			return new FacilityUpgradeRyoDebitResult(false, false, receiptKey, null, cost, errorCode,
					safeText(message, 300, "Facility upgrade Ryo debit was rejected."));
		}
	}

	public static final class FacilityRepairRyoDebitResult {
		private final boolean successful;
		private final boolean replay;
		private final String receiptKey;
		private final UUID transactionId;
		private final long cost;
		private final EconomyLedger.ErrorCode errorCode;
		private final String message;

		private FacilityRepairRyoDebitResult(boolean successful, boolean replay, String receiptKey, UUID transactionId,
				long cost, EconomyLedger.ErrorCode errorCode, String message) {
			this.successful = successful;
			this.replay = replay;
			this.receiptKey = receiptKey == null ? "" : receiptKey;
			this.transactionId = transactionId;
			this.cost = cost;
			this.errorCode = errorCode;
			this.message = message == null ? "" : message;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public boolean isReplay() {
			return replay;
		}

		public String getReceiptKey() {
			return receiptKey;
		}

		@Nullable
		public UUID getTransactionId() {
			return transactionId;
		}

		public long getCost() {
			return cost;
		}

		@Nullable
		public EconomyLedger.ErrorCode getErrorCode() {
			return errorCode;
		}

		public String getMessage() {
			return message;
		}

		private static FacilityRepairRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt, boolean replay) {
			return new FacilityRepairRyoDebitResult(true, replay, receipt.getReceiptKey(), receipt.getTransactionId(),
					receipt.getCost(), null, "");
		}

		private static FacilityRepairRyoDebitResult failure(String receiptKey, long cost,
				EconomyLedger.ErrorCode errorCode, String message) {
			return new FacilityRepairRyoDebitResult(false, false, receiptKey, null, cost, errorCode,
					safeText(message, 300, "Facility repair Ryo debit was rejected."));
		}
	}

	public static final class MarketPurchaseRyoDebitResult {
		private final boolean successful;
		private final boolean replay;
		private final EconomyLedger.ReceiptSnapshot receipt;
		private final EconomyLedger.ErrorCode errorCode;
		private final String message;

		private MarketPurchaseRyoDebitResult(boolean successful, boolean replay, EconomyLedger.ReceiptSnapshot receipt,
				EconomyLedger.ErrorCode errorCode, String message) {
			this.successful = successful;
			this.replay = replay;
			this.receipt = receipt;
			this.errorCode = errorCode;
			this.message = message == null ? "" : message;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public boolean isReplay() {
			return replay;
		}

		@Nullable
		public EconomyLedger.ReceiptSnapshot getReceipt() {
			return receipt;
		}

		public String getReceiptKey() {
			return receipt == null ? "" : receipt.getReceiptKey();
		}

		@Nullable
		public UUID getTransactionId() {
			return receipt == null ? null : receipt.getTransactionId();
		}

		public long getCost() {
			return receipt == null ? 0L : receipt.getCost();
		}

		@Nullable
		public EconomyLedger.MarketDeliveryDescriptor getDelivery() {
			return receipt == null ? null : receipt.getMarketDelivery();
		}

		@Nullable
		public EconomyLedger.ErrorCode getErrorCode() {
			return errorCode;
		}

		public String getMessage() {
			return message;
		}

		private static MarketPurchaseRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt, boolean replay) {
			return new MarketPurchaseRyoDebitResult(true, replay, receipt, null, "");
		}

		private static MarketPurchaseRyoDebitResult failure(EconomyLedger.ErrorCode errorCode, String message) {
			return new MarketPurchaseRyoDebitResult(false, false, null, errorCode,
					safeText(message, 300, "Market purchase Ryo debit was rejected."));
		}
	}

	public static void onPlayerLogin(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null) {
			return;
		}
		UUID playerId = player.func_110124_au();
		if (!CONNECTION_SESSIONS.containsKey(playerId)) {
			CONNECTION_SESSIONS.put(playerId, UUID.randomUUID());
		}
		removeRetiredTailedBeastDeliveryMarkers(player, current);
		if (LOGIN_RECONCILED.add(playerId)) {
			reconcileEnhancedClanRollProgression(player, current);
			reconcileNormalDeliveries(player, current, true);
			reconcileUnlockDeliveries(player, current, true);
			reconcileMarketDeliveries(player, current, null, null, true);
		}
		syncPlayer(player);
	}

	public static void onPlayerUnavailable(ServerPlayerEntity player, String reason) {
		if (player == null) {
			return;
		}
		if ("logout".equals(reason)) {
			LOGIN_RECONCILED.remove(player.func_110124_au());
			CONNECTION_SESSIONS.remove(player.func_110124_au());
		}
		EconomyLedger current = ledger(player, false);
		if (current == null || current.isReadOnly()) {
			return;
		}
		EconomyLedger.TradeSnapshot trade = current.getActiveTrade(player.func_110124_au());
		if (trade == null) {
			return;
		}
		UUID partner = otherPlayer(trade, player.func_110124_au());
		UUID requestId = deterministicUuid("trade-lifecycle:" + trade.getTradeId() + ':' + safeId(reason));
		try {
			current.cancelActiveTradeForLifecycle(player.func_110124_au(), System.currentTimeMillis(), safeId(reason),
					requestId);
			syncOnline(partner);
		} catch (EconomyLedger.EconomyException ignored) {
		}
	}

	public static void onServerTick() {
		MinecraftServer server = boundServer;
		EconomyLedger current = ledger;
		if (server == null || current == null || ++serverTicks % 20L != 0L) {
			return;
		}
		long before = current.getSequence();
		long now = System.currentTimeMillis();
		if (serverTicks % 1200L == 0L) {
			ACTION_RATES.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > ACTION_RATE_RETENTION_MILLIS);
		}
		if (!current.isReadOnly()) {
			try {
				current.expire(now, deterministicUuid("economy-expire:" + now / 1000L));
			} catch (EconomyLedger.EconomyException ignored) {
			}
			drainMissionRyoOutbox(server, current, now);
		}
		if (current.getSequence() != before) {
			for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
				syncPlayer(online);
			}
		}
	}

	public static void onServerStopped() {
		EconomyLedger current = ledger;
		try {
			if (current != null) {
				current.close();
			}
		} catch (IOException ignored) {
		} finally {
			ledger = null;
			boundServer = null;
			openFailure = "";
			serverTicks = 0L;
			ACTION_RATES.clear();
			LOGIN_RECONCILED.clear();
			CONNECTION_SESSIONS.clear();
		}
	}

	public static long getRyo(ServerPlayerEntity player) {
		EconomyLedger current = ledger(player, true);
		return current == null ? 0L : current.getAccountSnapshot(player.func_110124_au()).getRyo();
	}

	public static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyo(ServerPlayerEntity player, UUID facilityId,
			int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost) {
		return debitFacilityUpgradeRyoInternal(player, facilityId, -1L, sourceUpgradeLevel, targetUpgradeLevel,
				ryoCost);
	}

	public static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyo(ServerPlayerEntity player, UUID facilityId,
			long upgradeEpoch, int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost) {
		return debitFacilityUpgradeRyoInternal(player, facilityId, upgradeEpoch, sourceUpgradeLevel, targetUpgradeLevel,
				ryoCost);
	}

	private static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyoInternal(ServerPlayerEntity player,
			UUID facilityId, long upgradeEpoch, int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost) {
		String receiptKey = "";
		if (player == null) {
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.INVALID_REQUEST,
					"Facility upgrade requires a server player.");
		}
		try {
			receiptKey = upgradeEpoch < 0L
					? EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), facilityId, sourceUpgradeLevel,
							targetUpgradeLevel)
					: EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), facilityId, upgradeEpoch,
							sourceUpgradeLevel, targetUpgradeLevel);
			EconomyLedger current = ledger(player, true);
			if (current == null) {
				scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit unavailable");
				return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost,
						EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
			}
			if (current.isReadOnly()) {
				scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit read-only");
				return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.READ_ONLY,
						economyUnavailable(current));
			}
			boolean replay = current.getReceipt(receiptKey) != null;
			EconomyLedger.ReceiptSnapshot receipt = upgradeEpoch < 0L
					? current.debitRyoForFacilityUpgrade(player.func_110124_au(), facilityId, sourceUpgradeLevel,
							targetUpgradeLevel, ryoCost, System.currentTimeMillis())
					: current.debitRyoForFacilityUpgrade(player.func_110124_au(), facilityId, upgradeEpoch,
							sourceUpgradeLevel, targetUpgradeLevel, ryoCost, System.currentTimeMillis());
			scheduleFacilityUpgradeEconomySnapshots(player,
					replay ? "facility upgrade Ryo debit replay" : "facility upgrade Ryo debit");
			return FacilityUpgradeRyoDebitResult.success(receipt, replay);
		} catch (EconomyLedger.EconomyException exception) {
			scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit rejected");
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost, exception.getCode(),
					exception.getMessage());
		} catch (RuntimeException exception) {
			scheduleFacilityUpgradeEconomySnapshots(player, "facility upgrade Ryo debit failed");
			return FacilityUpgradeRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyMessage(exception));
		}
	}

	public static FacilityRepairRyoDebitResult debitFacilityRepairRyo(ServerPlayerEntity player, UUID facilityId,
			long repairGeneration, long tierEpoch, int tierLevel, long ryoCost) {
		if (player == null) {
			return FacilityRepairRyoDebitResult.failure("", ryoCost, EconomyLedger.ErrorCode.INVALID_REQUEST,
					"Facility repair requires a server player.");
		}
		FacilityRepairRyoDebitResult result = facilityRepairRyoTransition(ledger(player, true), player.func_110124_au(),
				facilityId, repairGeneration, tierEpoch, tierLevel, ryoCost, false);
		scheduleFacilityUpgradeEconomySnapshots(player,
				result.isSuccessful() ? "facility repair Ryo secured" : "facility repair Ryo reservation rejected");
		return result;
	}

	public static FacilityRepairRyoDebitResult debitFacilityRepairRyo(MinecraftServer server, UUID playerId,
			UUID facilityId, long repairGeneration, long tierEpoch, int tierLevel, long ryoCost) {
		return facilityRepairRyoTransition(ensureLedger(server), playerId, facilityId, repairGeneration, tierEpoch,
				tierLevel, ryoCost, false);
	}

	public static FacilityRepairRyoDebitResult commitFacilityRepairRyo(MinecraftServer server, UUID playerId,
			UUID facilityId, long repairGeneration, long tierEpoch, int tierLevel, long ryoCost) {
		FacilityRepairRyoDebitResult result = facilityRepairRyoTransition(ensureLedger(server), playerId, facilityId,
				repairGeneration, tierEpoch, tierLevel, ryoCost, true);
		if (server != null && playerId != null) {
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
			if (online != null) {
				scheduleFacilityUpgradeEconomySnapshots(online,
						result.isSuccessful() ? "facility repair Ryo committed"
								: "facility repair Ryo settlement rejected");
			}
		}
		return result;
	}

	private static FacilityRepairRyoDebitResult facilityRepairRyoTransition(EconomyLedger current, UUID playerId,
			UUID facilityId, long repairGeneration, long tierEpoch, int tierLevel, long ryoCost, boolean settle) {
		String receiptKey = "";
		try {
			receiptKey = EconomyLedger.facilityRepairReceiptKey(playerId, facilityId, repairGeneration, tierEpoch,
					tierLevel);
			if (current == null) {
				return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.STORAGE_FAILURE,
						economyUnavailable(null));
			}
			if (current.isReadOnly()) {
				return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.READ_ONLY,
						economyUnavailable(current));
			}
			EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
			boolean replay = prior != null && (!settle || "complete".equals(prior.getStatus()));
			EconomyLedger.ReceiptSnapshot receipt = settle
					? current.commitRyoForFacilityRepair(playerId, facilityId, repairGeneration, tierEpoch, tierLevel,
							ryoCost, System.currentTimeMillis())
					: current.debitRyoForFacilityRepair(playerId, facilityId, repairGeneration, tierEpoch, tierLevel,
							ryoCost, System.currentTimeMillis());
			return FacilityRepairRyoDebitResult.success(receipt, replay);
		} catch (EconomyLedger.EconomyException exception) {
			return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost, exception.getCode(),
					exception.getMessage());
		} catch (RuntimeException exception) {
			return FacilityRepairRyoDebitResult.failure(receiptKey, ryoCost, EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyMessage(exception));
		}
	}

	public static MarketPurchaseRyoDebitResult debitMarketPurchaseRyo(ServerPlayerEntity player, UUID marketSessionId,
			long requestNonce, int deliverySchema, String itemRegistryId, int itemCount, long ryoCost) {
		return debitMarketPurchaseRyo(player, "seed-market", marketSessionId, requestNonce, deliverySchema,
				itemRegistryId, itemCount, ryoCost);
	}

	public static MarketPurchaseRyoDebitResult debitMarketPurchaseRyo(ServerPlayerEntity player, String marketSource,
			UUID marketSessionId, long requestNonce, int deliverySchema, String itemRegistryId, int itemCount,
			long ryoCost) {
		if (player == null) {
			return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"Market purchase requires a server player.");
		}
		try {
			String receiptKey = EconomyLedger.marketPurchaseReceiptKey(marketSource, player.func_110124_au(),
					marketSessionId, requestNonce);
			EconomyLedger current = ledger(player, true);
			if (current == null) {
				scheduleMarketEconomySnapshots(player, "market purchase Ryo debit unavailable");
				return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.STORAGE_FAILURE,
						economyUnavailable(null));
			}
			if (current.isReadOnly()) {
				scheduleMarketEconomySnapshots(player, "market purchase Ryo debit read-only");
				return MarketPurchaseRyoDebitResult.failure(EconomyLedger.ErrorCode.READ_ONLY,
						economyUnavailable(current));
			}
			boolean replay = current.getReceipt(receiptKey) != null;
			EconomyLedger.ReceiptSnapshot receipt = current.debitRyoForMarketDelivery(marketSource,
					player.func_110124_au(), marketSessionId, requestNonce, deliverySchema, itemRegistryId, itemCount,
					ryoCost, System.currentTimeMillis());
			scheduleMarketEconomySnapshots(player,
					replay ? "market purchase Ryo debit replay" : "market purchase Ryo debit");
			return MarketPurchaseRyoDebitResult.success(receipt, replay);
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
		EconomyLedger current = ledger(player, true);
		return current == null || player == null ? Collections.<EconomyLedger.ReceiptSnapshot>emptyList()
				: current.getPendingMarketDeliveries(player.func_110124_au());
	}

	public static List<EconomyLedger.ReceiptSnapshot> getPendingMarketDeliveries(ServerPlayerEntity player,
			String marketSource) {
		EconomyLedger current = ledger(player, true);
		return current == null || player == null ? Collections.<EconomyLedger.ReceiptSnapshot>emptyList()
				: current.getPendingMarketDeliveries(player.func_110124_au(), marketSource);
	}

	public static int getCc(ServerPlayerEntity player, int legacyFallback) {
		EconomyLedger current = ledger(player, true);
		if (current == null) {
			return Math.max(0, legacyFallback);
		}
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated()) {
			return Math.max(0, legacyFallback);
		}
		return (int) Math.min(Integer.MAX_VALUE, account.getCc());
	}

	public static boolean grantCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "cc-grant:" + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			current.grantCc(player.func_110124_au(), amount, receipt, safeId(source), System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (EconomyLedger.EconomyException exception) {
			message(player, exception.getMessage());
			return false;
		}
	}

	public static boolean grantAdminEnhancedDnaCredits(ServerPlayerEntity player, long quantity, String source) {
		if (player == null || quantity <= 0L) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:enhanced_dna_credit:" + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			current.grantAdminEnhancedDnaCredits(player.func_110124_au(), quantity, receipt, "command:" + safeId(source),
					System.currentTimeMillis());
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced DNA credit grant");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced DNA credit grant failure");
			return false;
		}
	}

	@Deprecated
	public static boolean grantAdminEnhancedDnaRolls(ServerPlayerEntity player, int quantity, String source) {
		return grantAdminEnhancedDnaCredits(player, quantity, source);
	}

	public static boolean grantAdminClanRerollCredits(ServerPlayerEntity player, long quantity, String source) {
		return player != null && quantity > 0L && grantAdminAsset(player, VirtualAssetKey.enhancedClanRerollCredit(),
				quantity, "enhanced_clan_reroll", source);
	}

	public static boolean grantAdminRyo(ServerPlayerEntity player, long amount, String source) {
		if (player == null || amount <= 0L) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:ryo:" + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			current.grantAdminRyo(player.func_110124_au(), amount, receipt, "command:" + safeId(source),
					System.currentTimeMillis());
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin Ryo grant");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin Ryo grant failure");
			return false;
		}
	}

	public static boolean consumeCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			return false;
		}
		String receipt = "cc-consume:" + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			current.debitCcForDelivery(player.func_110124_au(), receipt, "internal_" + safeId(source), 1L, amount,
					System.currentTimeMillis());
			current.completeDelivery(player.func_110124_au(), receipt, System.currentTimeMillis());
			return true;
		} catch (EconomyLedger.EconomyException exception) {
			return false;
		}
	}

	private static boolean grantAdminAsset(ServerPlayerEntity player, VirtualAssetKey asset, long quantity,
			String receiptType, String source) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:" + safeId(receiptType) + ':' + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			current.grantAdminAsset(player.func_110124_au(), asset, quantity, receipt, "command:" + safeId(source),
					System.currentTimeMillis());
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced asset grant");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced asset grant failure");
			return false;
		}
	}

	public static int getEnhancedDnaCount(ServerPlayerEntity player) {
		EconomyLedger current = ledger(player, true);
		if (current == null) {
			return 0;
		}
		VirtualAssetKey credit = VirtualAssetKey.enhancedDnaRollCredit();
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		return saturatedInt(
				cappedAdd(quantity(account.getAssets(), credit), quantity(account.getReservedAssets(), credit)));
	}

	public static int getEnhancedClanCreditCount(ServerPlayerEntity player) {
		EconomyLedger current = ledger(player, true);
		if (current == null)
			return 0;
		VirtualAssetKey credit = VirtualAssetKey.enhancedClanRerollCredit();
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		return saturatedInt(
				cappedAdd(quantity(account.getAssets(), credit), quantity(account.getReservedAssets(), credit)));
	}

	public static int getTailedBeastTokenCount(ServerPlayerEntity player) {
		return 0;
	}

	public static boolean issueEnhancedPurchaseIntent(ServerPlayerEntity player, String shopProductId, int amount,
			int advertisedCost) {
		if (player == null) {
			return false;
		}
		if ("tailed_beast_token".equals(shopProductId)) {
			message(player,
					"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String productId;
		EnhancedEconomyCatalog.Bundle bundle;
		try {
			productId = enhancedProductId(shopProductId, amount);
			bundle = EnhancedEconomyCatalog.getBundle(productId);
		} catch (IllegalArgumentException exception) {
			message(player, exception.getMessage());
			return false;
		}
		if (bundle.getCcPrice() != advertisedCost) {
			message(player, "Store price changed; refresh the Store.");
			return false;
		}
		try {
			current.createEnhancedPurchaseIntent(player.func_110124_au(), productId, System.currentTimeMillis());
			message(player, "Review and confirm this Boss Drops purchase before the intent expires.");
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "enhanced purchase intent");
			return true;
		} catch (EconomyLedger.EconomyException exception) {
			message(player, exception.getMessage());
			syncPlayer(player);
			return false;
		}
	}

	public static boolean buyNormalProduct(ServerPlayerEntity player, String productId, int amount, int cost,
			Runnable delivery, String resourceLabel) {
		if (player == null || delivery == null) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receiptKey = "normal-shop:" + player.func_110124_au() + ':' + UUID.randomUUID();
		try {
			EconomyLedger.ReceiptSnapshot receipt = current.debitCcForDelivery(player.func_110124_au(), receiptKey,
					productId, amount, cost, System.currentTimeMillis());
			if (markDeliveryAbsent(player, NORMAL_MARKERS, receipt.getReceiptKey())) {
				delivery.run();
				setDeliveryMarker(player, NORMAL_MARKERS, receipt.getReceiptKey());
			}
			message(player, "Purchased " + amount + ' ' + resourceLabel + " for " + cost + " CC.");
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "normal shop ledger purchase");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			return false;
		}
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT root = emptySnapshot();
		if (player == null) {
			root.func_74757_a("read_only", true);
			root.func_74778_a("status", "Boss Drops economy requires a server player.");
			return validateClientSnapshot(root);
		}
		EconomyLedger current = ledger(player, true);
		if (current == null) {
			root.func_74757_a("read_only", true);
			root.func_74778_a("status", openFailure.isEmpty() ? "Economy storage is unavailable." : openFailure);
			putOnlinePlayers(root, player);
			return validateClientSnapshot(root);
		}
		long now = System.currentTimeMillis();
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		root.func_74772_a("revision", Math.max(0L, account.getRevision()));
		root.func_74772_a("ryo", account.getRyo());
		root.func_74772_a("reserved_ryo", account.getReservedRyo());
		boolean activityVisible = player.func_211513_k(2);
		root.func_74757_a("activity_visible", activityVisible);
		root.func_74757_a("read_only", current.isReadOnly());
		root.func_74778_a("status", current.isReadOnly() ? safeText(current.getFailureReason(), 512, "Economy storage is read-only.") : "Secure ledger online");
		VirtualAssetKey dnaCredit = VirtualAssetKey.enhancedDnaRollCredit();
		VirtualAssetKey clanCredit = VirtualAssetKey.enhancedClanRerollCredit();
		root.func_74772_a("dna_roll_credits", quantity(account.getAssets(), dnaCredit));
		root.func_74772_a("dna_roll_credits_reserved", quantity(account.getReservedAssets(), dnaCredit));
		root.func_74772_a("reroll_credits", quantity(account.getAssets(), clanCredit));
		root.func_74772_a("reroll_credits_reserved", quantity(account.getReservedAssets(), clanCredit));
		root.func_218657_a("holdings", holdings(account));
		root.func_218657_a("reveal_batch", reveal(player, account.getReveal()));
		putOnlinePlayers(root, player);
		EconomyLedger.TradeSnapshot trade = current.getActiveTrade(player.func_110124_au());
		root.func_218657_a("active_trade", tradeSnapshot(player, trade, now));
		root.func_218657_a("invitations", invitations(player, current, now));
		root.func_218657_a("activity",
				activityVisible ? activity(current.getGlobalActivity()) : new ListNBT());
		putIntents(root, player, current, now);
		return validateClientSnapshot(root);
	}

	private static CompoundNBT emptySnapshot() {
		CompoundNBT root = new CompoundNBT();
		root.func_74768_a("roll_table_version", 3);
		root.func_74768_a("trade_price_version", 3);
		root.func_74772_a("revision", 0L);
		root.func_74772_a("ryo", 0L);
		root.func_74772_a("reserved_ryo", 0L);
		root.func_74772_a("dna_roll_credits", 0L);
		root.func_74772_a("dna_roll_credits_reserved", 0L);
		root.func_74772_a("reroll_credits", 0L);
		root.func_74772_a("reroll_credits_reserved", 0L);
		root.func_74757_a("activity_visible", false);
		root.func_74757_a("read_only", false);
		root.func_74778_a("status", "Secure ledger online");
		root.func_218657_a("holdings", new ListNBT());
		root.func_218657_a("online_players", new ListNBT());
		root.func_218657_a("invitations", new ListNBT());
		root.func_218657_a("activity", new ListNBT());
		root.func_218657_a("reveal_batch", emptyReveal());
		root.func_218657_a("active_trade", emptyTrade());
		root.func_218657_a("transfer_intent", emptyIntent());
		root.func_218657_a("purchase_intent", emptyIntent());
		root.func_218657_a("open_intent", emptyIntent());
		return root;
	}

	private static ListNBT holdings(EconomyLedger.AccountSnapshot account) {
		List<VirtualAssetKey> keys = new ArrayList<>();
		for (VirtualAssetKey key : account.getAssets().keySet()) {
			keys.add(key);
		}
		for (VirtualAssetKey key : account.getReservedAssets().keySet()) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		Collections.sort(keys);
		ListNBT list = new ListNBT();
		for (VirtualAssetKey key : keys) {
			long available = quantity(account.getAssets(), key);
			long reserved = quantity(account.getReservedAssets(), key);
			if (available <= 0L && reserved <= 0L) {
				continue;
			}
			if (list.size() >= 32) {
				break;
			}
			list.add(assetTag(key, available, reserved));
		}
		return list;
	}

	private static CompoundNBT assetTag(VirtualAssetKey key, long available, long reserved) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("asset_key", key.serialize());
		tag.func_74778_a("display", BossDropAssetPresentation.display(key));
		tag.func_74778_a("subtitle", BossDropAssetPresentation.subtitle(key));
		tag.func_74778_a("rarity", BossDropAssetPresentation.rarity(key));
		tag.func_74778_a("icon", BossDropAssetPresentation.icon(key));
		tag.func_74778_a("action", BossDropAssetPresentation.action(key));
		tag.func_74772_a("quantity", available);
		tag.func_74772_a("reserved_quantity", reserved);
		tag.func_74772_a("fee", EnhancedEconomyCatalog.getTradeFee(key));
		return tag;
	}

	private static CompoundNBT reveal(ServerPlayerEntity player, EconomyLedger.RevealSnapshot reveal) {
		if (reveal == null) {
			return emptyReveal();
		}
		for (VirtualAssetKey result : reveal.getResults()) {
			if (result != null && result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
				return emptyReveal();
			}
		}
		CompoundNBT tag = new CompoundNBT();
		tag.func_74757_a("active", true);
		tag.func_74778_a("batch_id", reveal.getBatchId().toString());
		tag.func_74757_a("acknowledged", false);
		tag.func_74772_a("created_at", reveal.getCreatedAt());
		ListNBT cards = new ListNBT();
		String revealType = "";
		for (VirtualAssetKey key : reveal.getResults()) {
			String cardRevealType;
			if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
				cardRevealType = "enhanced_dna";
			} else if (key.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
				cardRevealType = "enhanced_clan";
			} else {
				throw new IllegalStateException("Enhanced reveal contains a non-result asset: " + key + '.');
			}
			if (revealType.isEmpty()) {
				revealType = cardRevealType;
			} else if (!revealType.equals(cardRevealType)) {
				throw new IllegalStateException("Enhanced reveal contains mixed result types.");
			}
			CompoundNBT card = new CompoundNBT();
			card.func_74778_a("asset_key", key.serialize());
			card.func_74778_a("display", BossDropAssetPresentation.display(key));
			card.func_74778_a("subtitle", BossDropAssetPresentation.subtitle(key));
			card.func_74778_a("rarity", BossDropAssetPresentation.rarity(key));
			card.func_74778_a("icon", BossDropAssetPresentation.icon(key));
			cards.add(card);
		}
		tag.func_74778_a("reveal_type", revealType);
		tag.func_218657_a("cards", cards);
		return tag;
	}

	private static CompoundNBT emptyReveal() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74757_a("active", false);
		tag.func_74778_a("batch_id", "");
		tag.func_74778_a("reveal_type", "");
		tag.func_74757_a("acknowledged", false);
		tag.func_74772_a("created_at", 0L);
		tag.func_218657_a("cards", new ListNBT());
		return tag;
	}

	private static void putOnlinePlayers(CompoundNBT root, ServerPlayerEntity player) {
		ListNBT list = new ListNBT();
		if (player.func_184102_h() != null) {
			List<ServerPlayerEntity> online = new ArrayList<>(player.func_184102_h().func_184103_al().func_181057_v());
			Collections.sort(online, new Comparator<ServerPlayerEntity>() {
				@Override
				public int compare(ServerPlayerEntity first, ServerPlayerEntity second) {
					int byName = first.func_146103_bH().getName().compareToIgnoreCase(second.func_146103_bH().getName());
					return byName != 0 ? byName : first.func_110124_au().compareTo(second.func_110124_au());
				}
			});
			for (ServerPlayerEntity other : online) {
				if (other.func_110124_au().equals(player.func_110124_au())) {
					continue;
				}
				if (list.size() >= MAX_ONLINE_PLAYERS) {
					break;
				}
				CompoundNBT entry = new CompoundNBT();
				entry.func_186854_a("id", other.func_110124_au());
				entry.func_74778_a("name", safeText(other.func_146103_bH().getName(), 64, "Player"));
				list.add(entry);
			}
		}
		root.func_218657_a("online_players", list);
	}

	private static CompoundNBT tradeSnapshot(ServerPlayerEntity viewer, EconomyLedger.TradeSnapshot trade, long now) {
		if (trade == null || !"active".equals(trade.getStatus())) {
			return emptyTrade();
		}
		UUID viewerId = viewer.func_110124_au();
		boolean first = trade.getFirstPlayer().equals(viewerId);
		if (!first && !trade.getSecondPlayer().equals(viewerId)) {
			throw new IllegalStateException("Ledger exposed a trade to a non-participant.");
		}
		UUID partnerId = first ? trade.getSecondPlayer() : trade.getFirstPlayer();
		EconomyLedger.OfferSnapshot mine = first ? trade.getFirstOffer() : trade.getSecondOffer();
		EconomyLedger.OfferSnapshot theirs = first ? trade.getSecondOffer() : trade.getFirstOffer();
		CompoundNBT tag = new CompoundNBT();
		tag.func_74757_a("active", true);
		tag.func_74778_a("trade_id", trade.getTradeId().toString());
		tag.func_74772_a("revision", trade.getRevision());
		tag.func_74768_a("price_version", trade.getPriceVersion());
		long remaining = 300_000L - Math.max(0L, now - trade.getUpdatedAt());
		tag.func_74772_a("expires_seconds", Math.max(0L, (remaining + 999L) / 1000L));
		tag.func_186854_a("partner_id", partnerId);
		ServerPlayerEntity partner = viewer.func_184102_h() == null ? null
				: viewer.func_184102_h().func_184103_al().func_177451_a(partnerId);
		tag.func_74778_a("partner_name", partner == null ? partnerId.toString() : partner.func_146103_bH().getName());
		tag.func_74772_a("required_fee", trade.getRequiredFee());
		tag.func_74772_a("my_fee", mine.getFeeContribution());
		tag.func_74772_a("their_fee", theirs.getFeeContribution());
		tag.func_74772_a("my_ryo", mine.getOfferedRyo());
		tag.func_74772_a("their_ryo", theirs.getOfferedRyo());
		tag.func_74757_a("my_locked", first ? trade.isFirstLocked() : trade.isSecondLocked());
		tag.func_74757_a("their_locked", first ? trade.isSecondLocked() : trade.isFirstLocked());
		tag.func_218657_a("my_assets", offeredAssets(mine.getAssets()));
		tag.func_218657_a("their_assets", offeredAssets(theirs.getAssets()));
		return tag;
	}

	private static CompoundNBT emptyTrade() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74757_a("active", false);
		tag.func_74778_a("trade_id", "");
		tag.func_74772_a("revision", 0L);
		tag.func_74768_a("price_version", 3);
		tag.func_74772_a("expires_seconds", 0L);
		tag.func_74778_a("partner_name", "");
		tag.func_74772_a("required_fee", 0L);
		tag.func_74772_a("my_fee", 0L);
		tag.func_74772_a("their_fee", 0L);
		tag.func_74772_a("my_ryo", 0L);
		tag.func_74772_a("their_ryo", 0L);
		tag.func_74757_a("my_locked", false);
		tag.func_74757_a("their_locked", false);
		tag.func_218657_a("my_assets", new ListNBT());
		tag.func_218657_a("their_assets", new ListNBT());
		return tag;
	}

	private static ListNBT offeredAssets(Map<VirtualAssetKey, Long> assets) {
		List<VirtualAssetKey> keys = new ArrayList<>(assets.keySet());
		Collections.sort(keys);
		ListNBT list = new ListNBT();
		for (VirtualAssetKey key : keys) {
			long quantity = quantity(assets, key);
			if (quantity <= 0L) {
				continue;
			}
			list.add(assetTag(key, quantity, 0L));
		}
		return list;
	}

	private static ListNBT invitations(ServerPlayerEntity player, EconomyLedger current, long now) {
		ListNBT list = new ListNBT();
		for (EconomyLedger.InvitationSnapshot invite : current.getInvitations(player.func_110124_au(), now)) {
			if (!invite.getRecipient().equals(player.func_110124_au())) {
				continue;
			}
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("invitation_id", invite.getInvitationId().toString());
			tag.func_186854_a("from_id", invite.getSender());
			ServerPlayerEntity sender = player.func_184102_h() == null ? null
					: player.func_184102_h().func_184103_al().func_177451_a(invite.getSender());
			tag.func_74778_a("from_name",
					sender == null ? invite.getSender().toString() : sender.func_146103_bH().getName());
			tag.func_74772_a("expires_seconds", Math.max(0L, (invite.getExpiresAt() - now + 999L) / 1000L));
			list.add(tag);
		}
		return list;
	}

	private static ListNBT activity(List<EconomyLedger.ActivitySnapshot> values) {
		ListNBT list = new ListNBT();
		for (EconomyLedger.ActivitySnapshot value : values) {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("transaction_id", value.getTransactionId().toString());
			tag.func_74778_a("type", value.getType());
			tag.func_74778_a("title", activityTitle(value.getType()));
			tag.func_74778_a("detail", value.getDetail());
			tag.func_74772_a("timestamp", value.getOccurredAt());
			list.add(tag);
		}
		return list;
	}

	private static void putIntents(CompoundNBT root, ServerPlayerEntity player, EconomyLedger current, long now) {
		CompoundNBT transfer = emptyIntent();
		CompoundNBT purchase = emptyIntent();
		CompoundNBT open = emptyIntent();
		for (EconomyLedger.IntentSnapshot intent : current.getIntents(player.func_110124_au(), now)) {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74757_a("active", true);
			tag.func_74778_a("intent_id", intent.getIntentId().toString());
			tag.func_74772_a("amount", intent.getAmount());
			tag.func_74772_a("price", intent.getPrice());
			tag.func_74772_a("expires_seconds", Math.max(0L, (intent.getExpiresAt() - now + 999L) / 1000L));
			tag.func_74778_a("product_id", intent.getProductId());
			tag.func_74778_a("target_name", "");
			if (intent.getTarget() != null) {
				tag.func_186854_a("target_id", intent.getTarget());
				ServerPlayerEntity target = player.func_184102_h() == null ? null
						: player.func_184102_h().func_184103_al().func_177451_a(intent.getTarget());
				tag.func_74778_a("target_name",
						target == null ? intent.getTarget().toString() : target.func_146103_bH().getName());
			}
			if ("direct_ryo".equals(intent.getKind())) {
				transfer = tag;
			} else if ("enhanced_purchase".equals(intent.getKind())) {
				purchase = tag;
			} else if ("enhanced_open".equals(intent.getKind())) {
				open = tag;
			}
		}
		root.func_218657_a("transfer_intent", transfer);
		root.func_218657_a("purchase_intent", purchase);
		root.func_218657_a("open_intent", open);
	}

	private static CompoundNBT emptyIntent() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74757_a("active", false);
		tag.func_74778_a("intent_id", "");
		tag.func_74778_a("target_name", "");
		tag.func_74778_a("product_id", "");
		tag.func_74772_a("amount", 0L);
		tag.func_74772_a("price", 0L);
		tag.func_74772_a("expires_seconds", 0L);
		return tag;
	}

	public static void handleAction(ServerPlayerEntity player, String action, CompoundNBT payload) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!tryActionRate(player.func_110124_au(), now)) {
			return;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return;
		}
		try {
			String normalizedAction = safeAction(action);
			CompoundNBT values = payload == null ? new CompoundNBT() : payload;
			UUID requestId = requireRequestId(values);
			UUID actor = player.func_110124_au();
			UUID affectedPlayer = null;
			if ("acknowledge_reveal".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "batch_id");
				UUID batchId = requireUuidString(values, "batch_id");
				current.acknowledgeReveal(actor, batchId, requestId);
				message(player, "Reveal collected. The result was already secured.");
			} else if ("review_open".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "asset_key", "count");
				VirtualAssetKey credit = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
				if (credit.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
						&& credit.getKind() != VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT) {
					throw new IllegalArgumentException("Only unopened enhanced credits can be reviewed.");
				}
				int count = requireInt(values, "count", 1, 20);
				current.createEnhancedOpenIntent(actor, credit, count, now);
				message(player, "Review opening " + count + ' '
						+ (credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
								? "enhanced DNA roll"
								: "enhanced clan reroll")
						+ " credit(s).");
			} else if ("confirm_open".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "intent_id");
				EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedOpenIntent(actor,
						requireUuidString(values, "intent_id"), now, RANDOM);
				reconcileEnhancedClanRollProgression(player, current);
				message(player,
						receipt.getAsset() != null && receipt.getAsset().getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
								? "Enhanced DNA results are ready to reveal."
								: "Enhanced clan results are ready to reveal.");
			} else if ("apply_asset".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "asset_key");
				VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
				if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
						|| asset.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT) {
					throw new IllegalArgumentException("Enhanced credits must use the reviewed open flow.");
				}
				EconomyLedger.ReceiptSnapshot receipt;
				if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
					receipt = current.beginEnhancedDnaApplication(actor, asset,
							BossDropUnlockAdapter.isAlreadyUnlocked(player, asset), "request:" + requestId, now,
							RANDOM);
				} else if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
					receipt = current.beginClanImplantApplication(actor, asset,
							BossDropUnlockAdapter.isAlreadyUnlocked(player, asset), "request:" + requestId, now);
				} else if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
					throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
				} else {
					throw new IllegalArgumentException("This enhanced asset must be opened, not implanted.");
				}
				handleAssetApplication(player, current, receipt);
			} else if ("invite_trade".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "target_uuid");
				UUID target = requireUuidString(values, "target_uuid");
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				if (replay != null && replay.getTarget() != null) {
					target = replay.getTarget();
				}
				ServerPlayerEntity targetPlayer = replay == null ? requireOnlineOther(player, target)
						: player.func_184102_h().func_184103_al().func_177451_a(target);
				current.inviteTrade(actor, target, now, requestId);
				affectedPlayer = target;
				String targetName = targetPlayer == null ? target.toString() : targetPlayer.func_146103_bH().getName();
				message(player, "Trade invitation sent to " + targetName + '.');
				if (replay == null) {
					message(targetPlayer,
							player.func_146103_bH().getName() + " invited you to a secure trade.");
				}
			} else if ("accept_invite".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "invitation_id");
				UUID invitationId = requireUuidString(values, "invitation_id");
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				if (replay == null) {
					EconomyLedger.InvitationSnapshot invitation = findInvitation(current, actor, invitationId, now);
					requireOnlineOther(player, invitation.getSender());
					affectedPlayer = invitation.getSender();
				}
				current.acceptTrade(actor, invitationId, now, requestId);
				EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
				affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
				message(player, "Secure trade opened.");
				if (replay == null) {
					messageOnline(affectedPlayer,
							player.func_146103_bH().getName() + " accepted your trade invitation.");
				}
			} else if ("decline_invite".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "invitation_id");
				UUID invitationId = requireUuidString(values, "invitation_id");
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				if (replay == null) {
					EconomyLedger.InvitationSnapshot invitation = findInvitation(current, actor, invitationId, now);
					affectedPlayer = invitation.getSender();
				}
				current.declineTrade(actor, invitationId, now, requestId);
				EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
				affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
				message(player, "Trade invitation declined.");
				if (replay == null) {
					messageOnline(affectedPlayer,
							player.func_146103_bH().getName() + " declined your trade invitation.");
				}
			} else if ("set_trade_asset".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "trade_id", "revision", "asset_key", "quantity");
				UUID tradeId = requireUuidString(values, "trade_id");
				long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
				VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
				long quantity = requireLong(values, "quantity", 0L, 1_000_000_000L);
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				Map<VirtualAssetKey, Long> assets = new LinkedHashMap<>();
				long offeredRyo = 0L;
				long feeContribution = 0L;
				if (replay == null) {
					EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
					affectedPlayer = otherPlayer(trade, actor);
					EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
					assets.putAll(mine.getAssets());
					offeredRyo = mine.getOfferedRyo();
					feeContribution = mine.getFeeContribution();
					if (quantity == 0L) {
						assets.remove(asset);
					} else {
						assets.put(asset, quantity);
					}
				} else {
					affectedPlayer = replay.getTarget();
				}
				current.replaceTradeOffer(actor, tradeId, revision, assets, offeredRyo, feeContribution, now,
						requestId);
			} else if ("set_trade_ryo".equals(normalizedAction) || "set_trade_fee".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "trade_id", "revision", "amount");
				UUID tradeId = requireUuidString(values, "trade_id");
				long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
				long amount = requireLong(values, "amount", 0L, 9_000_000_000_000_000L);
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				Map<VirtualAssetKey, Long> assets = Collections.emptyMap();
				long offeredRyo = 0L;
				long feeContribution = 0L;
				if (replay == null) {
					EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
					affectedPlayer = otherPlayer(trade, actor);
					EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
					assets = mine.getAssets();
					offeredRyo = mine.getOfferedRyo();
					feeContribution = mine.getFeeContribution();
				} else {
					affectedPlayer = replay.getTarget();
				}
				current.replaceTradeOffer(actor, tradeId, revision, assets,
						"set_trade_ryo".equals(normalizedAction) ? amount : offeredRyo,
						"set_trade_fee".equals(normalizedAction) ? amount : feeContribution, now, requestId);
			} else if ("lock_trade".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "trade_id", "revision");
				UUID tradeId = requireUuidString(values, "trade_id");
				long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				if (replay == null) {
					EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
					affectedPlayer = otherPlayer(trade, actor);
				} else {
					affectedPlayer = replay.getTarget();
				}
				EconomyLedger.TradeActionResult result = current.lockTrade(actor, tradeId, revision, now, requestId);
				message(player, "committed".equals(result.getOutcome())
						? "Trade committed atomically."
						: "Trade locked. Waiting for the other player.");
			} else if ("cancel_trade".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "trade_id");
				UUID tradeId = requireUuidString(values, "trade_id");
				EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
				if (replay == null) {
					EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
					affectedPlayer = otherPlayer(trade, actor);
				} else {
					affectedPlayer = replay.getTarget();
				}
				current.cancelTrade(actor, tradeId, now, "player_cancelled", requestId);
				message(player, "Trade cancelled. All reservations were refunded.");
			} else if ("send_ryo_intent".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "target_uuid", "amount");
				UUID target = requireUuidString(values, "target_uuid");
				ServerPlayerEntity targetPlayer = requireOnlineOther(player, target);
				long amount = requireLong(values, "amount", 1L, 9_000_000_000_000_000L);
				current.createDirectRyoTransferIntent(actor, target, amount, now);
				message(player, "Review the irreversible transfer of " + amount + " Ryo to "
						+ targetPlayer.func_146103_bH().getName() + '.');
			} else if ("confirm_ryo_transfer".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "intent_id");
				UUID intentId = requireUuidString(values, "intent_id");
				EconomyLedger.IntentSnapshot intent = current.getIntent(intentId);
				if (intent != null && intent.getTarget() != null) {
					requireOnlineOther(player, intent.getTarget());
					affectedPlayer = intent.getTarget();
				}
				EconomyLedger.ReceiptSnapshot receipt = current.confirmDirectRyoTransfer(actor, intentId, now);
				affectedPlayer = receipt.getTarget();
				message(player, "Sent " + receipt.getAmount() + " Ryo.");
				messageOnline(affectedPlayer,
						player.func_146103_bH().getName() + " sent you " + receipt.getAmount() + " Ryo.");
			} else if ("cancel_ryo_transfer".equals(normalizedAction) || "cancel_intent".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "intent_id");
				current.cancelIntent(actor, requireUuidString(values, "intent_id"), now, requestId);
				message(player, "Confirmation intent cancelled.");
			} else if ("confirm_purchase".equals(normalizedAction)) {
				requireExactFields(values, "request_id", "intent_id");
				UUID purchaseIntentId = requireUuidString(values, "intent_id");
				EconomyLedger.IntentSnapshot purchaseIntent = current.getIntent(purchaseIntentId);
				if (purchaseIntent != null && "tailed_beast_token_1".equals(purchaseIntent.getProductId())) {
					throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
				}
				EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedPurchase(actor, purchaseIntentId, now);
				message(player, purchaseConfirmationMessage(receipt));
			} else {
				throw new IllegalArgumentException("Unknown Boss Drops action.");
			}
			syncPlayer(player);
			if (affectedPlayer != null) {
				syncOnline(affectedPlayer);
			}
			IceeMenuSnapshotScheduler.request(player, false, "boss drops action");
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			if (current.isReadOnly()) {
				syncPlayer(player);
			}
		}
	}

	public static boolean grantBossEnhancedDna(ServerPlayerEntity player, String dnaResultId, long quantity,
			String encounterPlayerReceipt) {
		if (player == null) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			return false;
		}
		try {
			current.grantBossEnhancedDna(player.func_110124_au(), VirtualAssetKey.enhancedDna(dnaResultId), quantity,
					encounterPlayerReceipt, System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

	public static boolean grantBossEnhancedDnaCredits(ServerPlayerEntity player, long quantity,
			String encounterPlayerReceipt) {
		if (player == null || quantity <= 0L) {
			return false;
		}
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			return false;
		}
		try {
			current.grantBossEnhancedDnaCredits(player.func_110124_au(), quantity, encounterPlayerReceipt,
					System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

	@Deprecated
	public static boolean grantBossEnhancedDnaDraw(ServerPlayerEntity player, String encounterPlayerReceipt) {
		return grantBossEnhancedDnaCredits(player, 1L, encounterPlayerReceipt);
	}

	public static boolean grantBossClanRerollCredits(ServerPlayerEntity player, long quantity,
			String encounterPlayerReceipt) {
		if (player == null)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly())
			return false;
		try {
			current.grantBossClanRerollCredits(player.func_110124_au(), quantity, encounterPlayerReceipt,
					System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

	public static EconomyLedger.PersistentBossRewardSnapshot resolvePersistentBossReward(ServerPlayerEntity killer,
			UUID encounterId, String siteId) {
		if (killer == null || killer.func_184102_h() == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"An online final killer is required for a persistent boss reward.");
		}
		EconomyLedger current = ledger(killer, true);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		EconomyLedger.PersistentBossRewardSnapshot result = current.resolvePersistentBossReward(siteId, encounterId,
				killer.func_110124_au(), System.currentTimeMillis(), killer.func_71121_q().func_82737_E());
		publishPersistentBossRewardBestEffort(killer, result);
		return result;
	}

	public static EconomyLedger.PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(MinecraftServer server,
			UUID encounterId, String siteId, UUID finalKillerId, long totalDamageUnits,
			List<EconomyLedger.PersistentBossParticipantRow> participants, long resolvedGameTick) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		EconomyLedger.PersistentBossRewardSettlementSnapshot result = current.settlePersistentBossRewards(siteId,
				encounterId, finalKillerId, totalDamageUnits, participants, System.currentTimeMillis(),
				resolvedGameTick);
		publishPersistentBossSettlementBestEffort(server, result);
		return result;
	}

	private static void publishPersistentBossSettlementBestEffort(MinecraftServer server,
			EconomyLedger.PersistentBossRewardSettlementSnapshot result) {
		if (server == null || result == null || result.isCancelled()) {
			return;
		}
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		for (EconomyLedger.PersistentBossParticipantRewardSnapshot participant : result.getParticipants()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.getPlayerId());
			if (player == null) {
				continue;
			}
			try {
				syncPlayer(player);
			} catch (RuntimeException ignored) {
			}
			try {
				IceeMenuSnapshotScheduler.request(player, false, "persistent boss contribution reward");
			} catch (RuntimeException ignored) {
			}
			if (participant.isAwarded()) {
				try {
					IceeMenuNetwork.sendDropNotification(player, definition.getRewardDisplayName(),
							definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
				} catch (RuntimeException ignored) {
				}
				try {
					message(player, persistentBossAwardMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
			} else {
				try {
					message(player, persistentBossNoDropMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	private static void publishPersistentBossRewardBestEffort(ServerPlayerEntity killer,
			EconomyLedger.PersistentBossRewardSnapshot result) {
		try {
			syncPlayer(killer);
		} catch (RuntimeException ignored) {
		}
		try {
			IceeMenuSnapshotScheduler.request(killer, false, "persistent boss reward");
		} catch (RuntimeException ignored) {
		}
		if (!result.isAwarded()) {
			return;
		}
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		String display = definition.getRewardDisplayName();
		try {
			IceeMenuNetwork.sendDropNotification(killer, display, definition.getDropSourceName(), "Boss Drops",
					definition.getNotificationColor(), 1);
		} catch (RuntimeException ignored) {
		}
		try {
			message(killer, persistentBossSingleAwardMessage(definition));
		} catch (RuntimeException ignored) {
		}
	}

	public static EconomyLedger.PersistentBossRewardSnapshot cancelPersistentBossReward(MinecraftServer server,
			UUID encounterId, String siteId, @Nullable UUID adminActorId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return current.cancelPersistentBossReward(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId, System.currentTimeMillis(),
				overworld == null ? 0L : overworld.func_82737_E());
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			MinecraftServer server, UUID encounterId, String siteId, @Nullable UUID adminActorId,
			long resolvedGameTick) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		return current.cancelPersistentBossRewardTerminal(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId,
				System.currentTimeMillis(), resolvedGameTick);
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			MinecraftServer server, UUID encounterId, String siteId, @Nullable UUID adminActorId) {
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return cancelPersistentBossRewardTerminal(server, encounterId, siteId, adminActorId,
				overworld == null ? 0L : overworld.func_82737_E());
	}

	public static EconomyLedger.PersistentBossRewardSnapshot getPersistentBossReward(MinecraftServer server,
			UUID encounterId, String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		return current.getPersistentBossReward(siteId, encounterId);
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot getPersistentBossRewardTerminal(
			MinecraftServer server, UUID encounterId, String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		return current.getPersistentBossRewardTerminal(siteId, encounterId);
	}

	public static EconomyLedger.PersistentBossRewardSnapshot getLatestPersistentBossReward(MinecraftServer server,
			String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		return current.getLatestPersistentBossReward(siteId);
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot getLatestPersistentBossRewardTerminal(
			MinecraftServer server, String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null) {
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE,
					economyUnavailable(null));
		}
		return current.getLatestPersistentBossRewardTerminal(siteId);
	}

	/**
	 * Enhanced Clan World Boss adapter; delegates to
	 * {@link #resolvePersistentBossReward} for the enhanced clan world site.
	 */
	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot resolveEnhancedClanWorldBossReward(
			ServerPlayerEntity killer, UUID encounterId) {
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(resolvePersistentBossReward(killer, encounterId,
				"enhanced_clan_world"));
	}

	/**
	 * Enhanced Clan World Boss adapter; delegates to
	 * {@link #cancelPersistentBossReward} for the enhanced clan world site.
	 */
	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot cancelEnhancedClanWorldBossReward(
			MinecraftServer server, UUID encounterId, UUID adminActorId) {
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(cancelPersistentBossReward(server, encounterId,
				"enhanced_clan_world", adminActorId));
	}

	/**
	 * Enhanced Clan World Boss adapter; delegates to
	 * {@link #getPersistentBossReward} for the enhanced clan world site.
	 */
	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot getEnhancedClanWorldBossReward(
			MinecraftServer server, UUID encounterId) {
		EconomyLedger.PersistentBossRewardSnapshot snapshot = getPersistentBossReward(server, encounterId,
				"enhanced_clan_world");
		return snapshot == null ? null : new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(snapshot);
	}

	public static boolean markMarketDeliveryApplied(ServerPlayerEntity player, String receiptKey) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly() || player == null) {
			return false;
		}
		try {
			EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
			if (!isPendingMarketReceipt(player, receipt)) {
				return false;
			}
			setDeliveryMarker(player, MARKET_MARKERS, receipt.getReceiptKey());
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public static boolean isMarketDeliveryMarked(ServerPlayerEntity player, String receiptKey) {
		return player != null && receiptKey != null
				&& !deliveryMarkerSession(player, MARKET_MARKERS, receiptKey).isEmpty();
	}

	public static void reconcileMarketDeliveries(ServerPlayerEntity player, @Nullable MarketDeliveryHandler handler,
			boolean loginBoundary) {
		reconcileMarketDeliveries(player, null, handler, loginBoundary);
	}

	public static void reconcileMarketDeliveries(ServerPlayerEntity player, @Nullable String marketSource,
			@Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly() || player == null) {
			return;
		}
		reconcileMarketDeliveries(player, current, marketSource, handler, loginBoundary);
	}

	public static void copyDeliveryMarkers(ServerPlayerEntity original, ServerPlayerEntity clone) {
		if (original == null || clone == null) {
			return;
		}
		CompoundNBT source = original.getPersistentData();
		if (source.func_150297_b(DELIVERY_MARKERS, TAG_COMPOUND)) {
			clone.getPersistentData().func_218657_a(DELIVERY_MARKERS,
					source.func_74775_l(DELIVERY_MARKERS).func_74737_b());
		}
		EconomyLedger current = ensureLedger(clone.func_184102_h());
		if (current != null) {
			// Drop copied unlock markers that belong to retired Tailed Beast Token receipts.
			removeRetiredTailedBeastDeliveryMarkers(clone, current);
		}
	}

	private static EconomyLedger ledger(ServerPlayerEntity player, boolean migrate) {
		if (player == null || player.func_184102_h() == null) {
			return null;
		}
		EconomyLedger current = ensureLedger(player.func_184102_h());
		if (current == null || !migrate || current.isReadOnly()) {
			return current;
		}
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated()) {
			long legacyCc = Math.max(0, ShinobiCurrencyService.getData(player).func_74762_e("cc"));
			try {
				current.migrateCc(player.func_110124_au(), legacyCc);
			} catch (EconomyLedger.EconomyException exception) {
				openFailure = safeText(exception.getMessage(), 512, "CC migration failed.");
			}
		}
		return current;
	}

	private static EconomyLedger ensureLedger(MinecraftServer server) {
		if (server == null) {
			return null;
		}
		if (ledger != null && boundServer == server) {
			return ledger;
		}
		if (ledger != null && boundServer != server) {
			try {
				ledger.close();
			} catch (IOException ignored) {
			}
			ledger = null;
		}
		boundServer = server;
		try {
			ledger = EconomyLedger.open(server.func_240776_a_(FolderName.field_237253_i_));
			openFailure = "";
		} catch (IOException | RuntimeException exception) {
			ledger = null;
			openFailure = "Economy storage could not open safely: "
					+ safeText(exception.getMessage(), 400, exception.getClass().getSimpleName());
		}
		return ledger;
	}

	private static void syncPlayer(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		try {
			IceeMenuNetwork.sendBossDropState(player, createSnapshot(player));
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleFacilityUpgradeEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleMarketEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	private static void syncOnline(UUID playerId) {
		if (playerId == null || boundServer == null) {
			return;
		}
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null) {
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "boss drops peer update");
		}
	}

	private static void messageOnline(UUID playerId, String text) {
		if (playerId == null || boundServer == null) {
			return;
		}
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null) {
			message(player, text);
		}
	}

	private static void drainMissionRyoOutbox(MinecraftServer server, EconomyLedger current, long now) {
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get(overworld);
		for (CompoundNBT pending : data.pendingRyoRewards()) {
			if (!validMissionOutboxEntry(pending)) {
				continue;
			}
			String receipt = pending.func_74779_i("Receipt");
			UUID playerId = pending.func_186857_a("Player");
			long amount = pending.func_74763_f("Amount");
			String definition = pending.func_74779_i("Definition");
			try {
				current.grantMissionRyo(playerId, amount, receipt, definition, now);
				data.acknowledgeRyoReward(receipt);
				syncOnline(playerId);
			} catch (EconomyLedger.EconomyException ignored) {
			}
		}
	}

	private static boolean validMissionOutboxEntry(CompoundNBT pending) {
		if (pending == null || !pending.func_150297_b("Receipt", TAG_STRING)
				|| !pending.func_186855_b("Instance") || !pending.func_186855_b("Player")
				|| !pending.func_150297_b("Definition", TAG_STRING) || !pending.func_150297_b("Amount", TAG_ANY_NUMERIC)) {
			return false;
		}
		String receipt = pending.func_74779_i("Receipt");
		String expected = "mission:" + pending.func_186857_a("Instance") + ':' + pending.func_186857_a("Player")
				+ ":ryo:v1";
		long amount = pending.func_74763_f("Amount");
		return receipt.equals(expected) && receipt.length() <= 192
				&& !pending.func_74779_i("Definition").trim().isEmpty()
				&& pending.func_74779_i("Definition").length() <= 128 && amount > 0L
				&& amount <= 1_000_000L;
	}

	private static void reconcileNormalDeliveries(ServerPlayerEntity player, EconomyLedger current,
			boolean loginBoundary) {
		for (EconomyLedger.ReceiptSnapshot receipt : current
				.getPendingNormalDeliveries(player.func_110124_au())) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, NORMAL_MARKERS, key);
			try {
				if (!markerSession.isEmpty()) {
					if (loginBoundary && !currentConnectionSession(player).equals(markerSession)) {
						current.completeDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, NORMAL_MARKERS, key);
					}
					continue;
				}
				if (ShinobiCcShopService.deliverLedgerProduct(player, receipt.getDetail(),
						saturatedInt(receipt.getAmount()))) {
					setDeliveryMarker(player, NORMAL_MARKERS, key);
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static void reconcileMarketDeliveries(ServerPlayerEntity player, EconomyLedger current,
			@Nullable String marketSource, @Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		for (EconomyLedger.ReceiptSnapshot receipt : current
				.getPendingMarketDeliveries(player.func_110124_au(), marketSource)) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, MARKET_MARKERS, key);
			try {
				if (!markerSession.isEmpty()) {
					if (loginBoundary && !currentConnectionSession(player).equals(markerSession)) {
						current.completeMarketDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, MARKET_MARKERS, key);
					}
					continue;
				}
				EconomyLedger.MarketDeliveryDescriptor delivery = receipt.getMarketDelivery();
				if (handler != null && delivery != null && handler.deliver(player, receipt, delivery)) {
					setDeliveryMarker(player, MARKET_MARKERS, key);
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static boolean isPendingMarketReceipt(ServerPlayerEntity player,
			@Nullable EconomyLedger.ReceiptSnapshot receipt) {
		return player != null && receipt != null && player.func_110124_au().equals(receipt.getActor())
				&& "market_purchase".equals(receipt.getKind())
				&& "pending_delivery".equals(receipt.getStatus())
				&& receipt.isSuccessful()
				&& receipt.getMarketDelivery() != null;
	}

	private static void reconcileUnlockDeliveries(ServerPlayerEntity player, EconomyLedger current,
			boolean loginBoundary) {
		for (EconomyLedger.ReceiptSnapshot receipt : current
				.getPendingAssetApplications(player.func_110124_au())) {
			String key = receipt.getReceiptKey();
			String markerSession = deliveryMarkerSession(player, UNLOCK_MARKERS, key);
			try {
				VirtualAssetKey asset = deliveryAsset(receipt);
				if (!markerSession.isEmpty()) {
					if (!loginBoundary || currentConnectionSession(player).equals(markerSession)) {
						continue;
					}
					if (BossDropUnlockAdapter.isAlreadyUnlocked(player, asset)) {
						current.completeDelivery(player.func_110124_au(), key, System.currentTimeMillis());
						removeDeliveryMarker(player, UNLOCK_MARKERS, key);
						continue;
					}
					removeDeliveryMarker(player, UNLOCK_MARKERS, key);
				}
				BossDropUnlockAdapter.deliverUnlock(player, asset);
				setDeliveryMarker(player, UNLOCK_MARKERS, key);
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static void handleAssetApplication(ServerPlayerEntity player, EconomyLedger current,
			EconomyLedger.ReceiptSnapshot receipt) {
		if (receipt != null && receipt.getAsset() != null
				&& receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
			throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		}
		if (!receipt.isSuccessful()) {
			sendAssetApplicationVisualBestEffort(player, receipt);
			message(player, "The enhanced KG implantation failed. The sample was consumed and no Wisdom was granted.");
			return;
		}
		String marker = deliveryMarkerSession(player, UNLOCK_MARKERS, receipt.getReceiptKey());
		VirtualAssetKey deliveredAsset = deliveryAsset(receipt);
		if (marker.isEmpty()) {
			BossDropUnlockAdapter.deliverUnlock(player, deliveredAsset);
			setDeliveryMarker(player, UNLOCK_MARKERS, receipt.getReceiptKey());
		}
		sendAssetApplicationVisualBestEffort(player, receipt);
		message(player,
				BossDropAssetPresentation.display(receipt.getAsset()) + " implanted successfully.");
	}

	private static VirtualAssetKey deliveryAsset(EconomyLedger.ReceiptSnapshot receipt) {
		if (receipt == null || receipt.getAsset() == null) {
			throw new IllegalStateException("Asset application receipt is missing its source asset.");
		}
		if (receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
			throw new IllegalStateException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		}
		return receipt.getAsset();
	}

	private static void sendAssetApplicationVisualBestEffort(ServerPlayerEntity player,
			EconomyLedger.ReceiptSnapshot receipt) {
		if (receipt == null || receipt.getAsset() == null
				|| receipt.getAsset().getKind() != VirtualAssetKey.Kind.ENHANCED_DNA) {
			return;
		}
		try {
			IceeMenuNetwork.sendRollReveal(player, BossDropAssetPresentation.createEnhancedDnaInjectionReveal(
					receipt.getAsset(), receipt.isSuccessful(), receipt.getTransactionId()));
		} catch (RuntimeException ignored) {
		}
	}

	private static boolean markDeliveryAbsent(ServerPlayerEntity player, String category, String receipt) {
		return deliveryMarkerSession(player, category, receipt).isEmpty();
	}

	private static String deliveryMarkerSession(ServerPlayerEntity player, String category, String receipt) {
		CompoundNBT root = player.getPersistentData();
		if (!root.func_150297_b(DELIVERY_MARKERS, TAG_COMPOUND)) {
			return "";
		}
		CompoundNBT markers = root.func_74775_l(DELIVERY_MARKERS);
		if (!markers.func_150297_b(category, TAG_COMPOUND)) {
			return "";
		}
		CompoundNBT values = markers.func_74775_l(category);
		if (!values.func_150297_b(receipt, TAG_STRING)) {
			return "";
		}
		return values.func_74779_i(receipt);
	}

	private static String currentConnectionSession(ServerPlayerEntity player) {
		UUID session = CONNECTION_SESSIONS.get(player.func_110124_au());
		if (session == null) {
			session = UUID.randomUUID();
			CONNECTION_SESSIONS.put(player.func_110124_au(), session);
		}
		return session.toString();
	}

	private static void setDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
		CompoundNBT persistent = player.getPersistentData();
		CompoundNBT markers = persistent.func_150297_b(DELIVERY_MARKERS, TAG_COMPOUND)
				? persistent.func_74775_l(DELIVERY_MARKERS)
				: new CompoundNBT();
		CompoundNBT values = markers.func_150297_b(category, TAG_COMPOUND) ? markers.func_74775_l(category)
				: new CompoundNBT();
		values.func_74778_a(receipt, currentConnectionSession(player));
		markers.func_218657_a(category, values);
		persistent.func_218657_a(DELIVERY_MARKERS, markers);
	}

	private static void removeDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_150297_b(DELIVERY_MARKERS, TAG_COMPOUND)) {
			return;
		}
		CompoundNBT markers = persistent.func_74775_l(DELIVERY_MARKERS);
		if (!markers.func_150297_b(category, TAG_COMPOUND)) {
			return;
		}
		CompoundNBT values = markers.func_74775_l(category);
		values.func_82580_o(receipt);
		markers.func_218657_a(category, values);
		persistent.func_218657_a(DELIVERY_MARKERS, markers);
	}

	private static void removeRetiredTailedBeastDeliveryMarkers(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null) {
			return;
		}
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_150297_b(DELIVERY_MARKERS, TAG_COMPOUND)) {
			return;
		}
		CompoundNBT markers = persistent.func_74775_l(DELIVERY_MARKERS);
		if (!markers.func_150297_b(UNLOCK_MARKERS, TAG_COMPOUND)) {
			return;
		}
		CompoundNBT unlocks = markers.func_74775_l(UNLOCK_MARKERS);
		for (String receiptKey : new ArrayList<>(unlocks.func_150296_c())) {
			try {
				EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
				if (receipt != null && receipt.getAsset() != null
						&& receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
					unlocks.func_82580_o(receiptKey);
				}
			} catch (RuntimeException ignored) {
			}
		}
		markers.func_218657_a(UNLOCK_MARKERS, unlocks);
		persistent.func_218657_a(DELIVERY_MARKERS, markers);
	}

	private static EconomyLedger.InvitationSnapshot findInvitation(EconomyLedger current, UUID recipient,
			UUID invitationId, long now) {
		for (EconomyLedger.InvitationSnapshot invitation : current.getInvitations(recipient, now)) {
			if (invitation.getInvitationId().equals(invitationId) && invitation.getRecipient().equals(recipient)) {
				return invitation;
			}
		}
		throw new IllegalArgumentException("Trade invitation was not found or has expired.");
	}

	private static EconomyLedger.TradeSnapshot requireTrade(EconomyLedger current, UUID actor, UUID tradeId) {
		EconomyLedger.TradeSnapshot trade = current.getTradeForPlayer(actor, tradeId);
		if (trade == null || !"active".equals(trade.getStatus())) {
			throw new IllegalArgumentException("Active trade was not found.");
		}
		return trade;
	}

	private static EconomyLedger.OfferSnapshot ownOffer(EconomyLedger.TradeSnapshot trade, UUID actor) {
		if (trade.getFirstPlayer().equals(actor)) {
			return trade.getFirstOffer();
		}
		if (trade.getSecondPlayer().equals(actor)) {
			return trade.getSecondOffer();
		}
		throw new IllegalArgumentException("Player is not part of this trade.");
	}

	private static UUID otherPlayer(EconomyLedger.TradeSnapshot trade, UUID actor) {
		if (trade.getFirstPlayer().equals(actor)) {
			return trade.getSecondPlayer();
		}
		if (trade.getSecondPlayer().equals(actor)) {
			return trade.getFirstPlayer();
		}
		throw new IllegalArgumentException("Player is not part of this trade.");
	}

	private static ServerPlayerEntity requireOnlineOther(ServerPlayerEntity actor, UUID targetId) {
		if (targetId == null || actor.func_110124_au().equals(targetId)) {
			throw new IllegalArgumentException("Select another online player.");
		}
		ServerPlayerEntity target = actor.func_184102_h().func_184103_al().func_177451_a(targetId);
		if (target == null) {
			throw new IllegalArgumentException("That player is no longer online.");
		}
		return target;
	}

	private static boolean tryActionRate(UUID playerId, long now) {
		ActionRate rate = ACTION_RATES.get(playerId);
		if (rate == null) {
			rate = new ActionRate(now);
			ACTION_RATES.put(playerId, rate);
		}
		return rate.tryAcquire(now);
	}

	private static String safeAction(String action) {
		if (action == null) {
			throw new IllegalArgumentException("Boss Drops action is missing.");
		}
		String normalized = action.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 48 || !normalized.matches("[a-z0-9_]+")) {
			throw new IllegalArgumentException("Boss Drops action is malformed.");
		}
		return normalized;
	}

	private static UUID requireRequestId(CompoundNBT payload) {
		return requireUuidString(payload, "request_id");
	}

	private static UUID requireUuidString(CompoundNBT payload, String key) {
		String value = requireString(payload, key, 36);
		try {
			UUID parsed = UUID.fromString(value);
			if (!parsed.toString().equals(value.toLowerCase(Locale.ROOT))) {
				throw new IllegalArgumentException("UUID must use canonical form.");
			}
			return parsed;
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException(key + " must be a valid UUID.");
		}
	}

	private static String requireString(CompoundNBT payload, String key, int maxLength) {
		if (!payload.func_150297_b(key, TAG_STRING)) {
			throw new IllegalArgumentException(key + " must be a string.");
		}
		String value = payload.func_74779_i(key);
		if (value.isEmpty() || value.length() > maxLength) {
			throw new IllegalArgumentException(key + " has an invalid length.");
		}
		return value;
	}

	private static long requireLong(CompoundNBT payload, String key, long minimum, long maximum) {
		if (!payload.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalArgumentException(key + " must be numeric.");
		}
		double numeric = payload.func_74769_h(key);
		if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric || numeric < minimum || numeric > maximum) {
			throw new IllegalArgumentException(key + " is outside its valid range.");
		}
		long value = payload.func_74763_f(key);
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException(key + " is outside its valid range.");
		}
		return value;
	}

	private static int requireInt(CompoundNBT payload, String key, int minimum, int maximum) {
		return (int) requireLong(payload, key, minimum, maximum);
	}

	private static void requireExactFields(CompoundNBT payload, String... fields) {
		Set<String> allowed = new HashSet<>();
		Collections.addAll(allowed, fields);
		if (payload.func_150296_c().size() != allowed.size() || !payload.func_150296_c().containsAll(allowed)) {
			throw new IllegalArgumentException("Boss Drops payload fields do not match the action schema.");
		}
	}

	private static long quantity(Map<VirtualAssetKey, Long> values, VirtualAssetKey key) {
		Long value = values.get(key);
		return value == null ? 0L : Math.max(0L, value);
	}

	private static long cappedAdd(long first, long second) {
		if (first < 0L || second < 0L || Long.MAX_VALUE - first < second) {
			return Long.MAX_VALUE;
		}
		return first + second;
	}

	private static int saturatedInt(long value) {
		return value <= 0L ? 0 : value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
	}

	private static void reconcileEnhancedClanRollProgression(ServerPlayerEntity player, EconomyLedger current) {
		if (player == null || current == null) {
			return;
		}
		long cursor = ShinobiDnaService.getEnhancedClanReconcileSequence(player);
		for (EconomyLedger.ReceiptSnapshot receipt : current
				.getEnhancedClanOpenReceipts(player.func_110124_au(), cursor)) {
			UUID transactionId = receipt.getTransactionId();
			if (transactionId == null) {
				throw new IllegalStateException("Enhanced clan receipt is missing its transaction id.");
			}
			List<VirtualAssetKey> results = receipt.getResults();
			for (int index = 0; index < results.size(); index++) {
				VirtualAssetKey result = results.get(index);
				if (result.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
					ShinobiRollService.recordFinalizedClanRoll(player, result.getResultId(),
							"enhanced:" + transactionId + ':' + index);
				}
			}
			ShinobiDnaService.advanceEnhancedClanReconcileSequence(player, receipt.getCreatedSequence());
		}
	}

	private static String enhancedProductId(String shopProductId, int amount) {
		if ("enhanced_dna".equals(shopProductId)) {
			return "enhanced_dna_" + amount;
		}
		if ("enhanced_clan_reroll".equals(shopProductId)) {
			return "enhanced_clan_reroll_" + amount;
		}
		throw new IllegalArgumentException("Product is not an enhanced economy bundle.");
	}

	private static String purchaseConfirmationMessage(EconomyLedger.ReceiptSnapshot receipt) {
		if (receipt.getDetail().startsWith("enhanced_dna_")) {
			return "Purchased " + receipt.getAmount() + " enhanced DNA roll credit(s).";
		}
		if (receipt.getDetail().startsWith("enhanced_clan_reroll_")) {
			return "Purchased " + receipt.getAmount() + " enhanced clan reroll credit(s).";
		}
		if (receipt.getDetail().startsWith("tailed_beast_token_")) {
			return "Purchased " + receipt.getAmount() + " Tailed Beast Token"
					+ (receipt.getAmount() == 1L ? "." : "s.");
		}
		return "Purchase completed.";
	}

	private static String safeId(String value) {
		if (value == null) {
			return "unknown";
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]+", "_");
		if (normalized.isEmpty()) {
			normalized = "unknown";
		}
		return normalized.length() <= 96 ? normalized : normalized.substring(0, 96);
	}

	private static String safeText(String value, int maxLength, String fallback) {
		String text = value == null ? "" : value.trim();
		if (text.isEmpty()) {
			text = fallback == null ? "" : fallback;
		}
		text = text.replace('\u0000', ' ');
		return text.length() <= maxLength ? text : text.substring(0, maxLength);
	}

	private static UUID deterministicUuid(String source) {
		return UUID.nameUUIDFromBytes(
				safeText(source, 1024, "iceeramen:economy").getBytes(StandardCharsets.UTF_8));
	}

	private static String formatDropChance(EconomyLedger.PersistentBossRewardDefinition definition) {
		BigDecimal percent = BigDecimal.valueOf(definition.getWinningBuckets())
				.multiply(BigDecimal.valueOf(100L))
				.divide(BigDecimal.valueOf(definition.getBucketDenominator()), 4, RoundingMode.HALF_UP)
				.stripTrailingZeros();
		return percent.toPlainString() + '%';
	}

	static String persistentBossAwardMessage(EconomyLedger.PersistentBossRewardDefinition definition,
			String damageShare) {
		requireRewardMessageFields(definition, damageShare);
		return "Boss drop: " + definition.getRewardDisplayName() + " received!"
				+ " (" + (definition.isDropChanceHidden()
						? damageShare + " contribution"
						: formatDropChance(definition) + " drop, " + damageShare + " contribution")
				+ ')';
	}

	static String persistentBossNoDropMessage(EconomyLedger.PersistentBossRewardDefinition definition,
			String damageShare) {
		requireRewardMessageFields(definition, damageShare);
		return "Boss contribution: " + damageShare + " - no drop"
				+ (definition.isDropChanceHidden()
						? "."
						: " (" + formatDropChance(definition) + " chance).");
	}

	static String persistentBossSingleAwardMessage(EconomyLedger.PersistentBossRewardDefinition definition) {
		if (definition == null) {
			throw new IllegalArgumentException("Boss reward definition is required.");
		}
		return "Boss drop: " + definition.getRewardDisplayName() + " received!"
				+ (definition.isDropChanceHidden() ? "" : " (" + formatDropChance(definition) + " drop)");
	}

	private static void requireRewardMessageFields(EconomyLedger.PersistentBossRewardDefinition definition,
			String damageShare) {
		if (definition == null || damageShare == null || damageShare.trim().isEmpty()) {
			throw new IllegalArgumentException("Boss reward definition and damage share are required.");
		}
	}

	private static String formatDamageShare(EconomyLedger.PersistentBossParticipantRewardSnapshot participant) {
		if (participant == null || participant.getTotalDamageUnits() <= 0L) {
			return "0%";
		}
		BigDecimal percent = BigDecimal.valueOf(participant.getDamageUnits()).multiply(BigDecimal.valueOf(100L))
				.divide(BigDecimal.valueOf(participant.getTotalDamageUnits()), 2, RoundingMode.HALF_UP)
				.stripTrailingZeros();
		return percent.toPlainString() + '%';
	}

	private static String activityTitle(String type) {
		if ("enhanced_purchase".equals(type)) {
			return "Enhanced purchase";
		}
		if ("ryo_sent".equals(type)) {
			return "Ryo sent";
		}
		if ("ryo_received".equals(type)) {
			return "Ryo received";
		}
		if ("trade_committed".equals(type)) {
			return "Trade completed";
		}
		if ("asset_use".equals(type)) {
			return "Implant attempt";
		}
		if ("boss_reward".equals(type)) {
			return "Boss reward";
		}
		if ("admin_grant".equals(type)) {
			return "Admin grant";
		}
		if ("ryo_grant".equals(type)) {
			return "Ryo earned";
		}
		if ("facility_upgrade_ryo_debit".equals(type)) {
			return "Facility upgraded";
		}
		if ("enhanced_dna_open".equals(type)) {
			return "Enhanced DNA opened";
		}
		if ("enhanced_clan_open".equals(type)) {
			return "Clan reroll opened";
		}
		return safeText(type, 64, "Economy activity").replace('_', ' ');
	}

	private static String economyUnavailable(EconomyLedger current) {
		if (current != null && current.isReadOnly()) {
			return "Economy is read-only: " + safeText(current.getFailureReason(), 300,
					"storage validation failed.");
		}
		return openFailure.isEmpty() ? "Economy storage is unavailable." : openFailure;
	}

	private static String economyMessage(RuntimeException exception) {
		if (exception == null) {
			return "Economy action failed safely.";
		}
		if (exception instanceof EconomyLedger.EconomyException
				|| exception instanceof IllegalArgumentException
				|| exception instanceof IllegalStateException) {
			return safeText(exception.getMessage(), 300, "Economy action was rejected.");
		}
		return "Economy action failed safely.";
	}

	private static void message(ServerPlayerEntity player, String text) {
		if (player != null) {
			player.func_146105_b(new StringTextComponent(safeText(text, 400, "Economy update.")), false);
		}
	}

	private static final class ActionRate {
		private long secondWindow;
		private int secondCount;
		private long minuteWindow;
		private int minuteCount;
		private long lastSeen;

		private ActionRate(long now) {
			this.secondWindow = now;
			this.minuteWindow = now;
			this.lastSeen = now;
		}

		private boolean tryAcquire(long now) {
			lastSeen = now;
			if (now < secondWindow || now - secondWindow >= 1_000L) {
				secondWindow = now;
				secondCount = 0;
			}
			if (now < minuteWindow || now - minuteWindow >= 60_000L) {
				minuteWindow = now;
				minuteCount = 0;
			}
			if (secondCount >= MAX_ACTIONS_PER_SECOND || minuteCount >= MAX_ACTIONS_PER_MINUTE) {
				return false;
			}
			secondCount++;
			minuteCount++;
			return true;
		}
	}

	public static CompoundNBT validateClientSnapshot(CompoundNBT root) {
		if (root == null) {
			throw new IllegalArgumentException("Boss Drops snapshot is missing.");
		}
		requireOnlySnapshotFields(root, "roll_table_version", "trade_price_version", "revision",
				"ryo", "reserved_ryo", "dna_roll_credits", "dna_roll_credits_reserved",
				"reroll_credits", "reroll_credits_reserved", "activity_visible", "read_only",
				"status", "holdings", "online_players", "invitations", "activity", "reveal_batch",
				"active_trade", "transfer_intent", "purchase_intent", "open_intent");
		requireSnapshotNumeric(root, "roll_table_version", 0L, Integer.MAX_VALUE);
		requireSnapshotNumeric(root, "trade_price_version", 0L, Integer.MAX_VALUE);
		if (root.func_74762_e("roll_table_version") != 3
				|| root.func_74762_e("trade_price_version") != 3) {
			throw new IllegalArgumentException("Boss Drops snapshot uses an unsupported economy table.");
		}
		requireSnapshotNumeric(root, "revision", 0L, Long.MAX_VALUE);
		requireSnapshotNumeric(root, "ryo", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(root, "reserved_ryo", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(root, "dna_roll_credits", 0L, 1_000_000_000L);
		requireSnapshotNumeric(root, "dna_roll_credits_reserved", 0L, 1_000_000_000L);
		requireSnapshotNumeric(root, "reroll_credits", 0L, 1_000_000_000L);
		requireSnapshotNumeric(root, "reroll_credits_reserved", 0L, 1_000_000_000L);
		requireSnapshotBoolean(root, "activity_visible");
		requireSnapshotBoolean(root, "read_only");
		requireSnapshotString(root, "status", 512, true);
		ListNBT holdings = requireSnapshotList(root, "holdings", TAG_COMPOUND, 32);
		Set<String> holdingKeys = new HashSet<>();
		for (int index = 0; index < holdings.size(); index++) {
			CompoundNBT holding = holdings.func_150305_b(index);
			VirtualAssetKey key = validateAssetTag(holding, true);
			if (!holdingKeys.add(key.serialize())) {
				throw new IllegalArgumentException("Boss Drops holdings contain a duplicate asset.");
			}
		}
		CompoundNBT reveal = requireSnapshotCompound(root, "reveal_batch");
		requireOnlySnapshotFields(reveal, "active", "batch_id", "reveal_type", "acknowledged",
				"created_at", "cards");
		requireSnapshotBoolean(reveal, "active");
		requireSnapshotString(reveal, "batch_id", 36, true);
		String revealType = requireSnapshotString(reveal, "reveal_type", 32, true);
		requireSnapshotBoolean(reveal, "acknowledged");
		requireSnapshotNumeric(reveal, "created_at", 0L, Long.MAX_VALUE);
		ListNBT cards = requireSnapshotList(reveal, "cards", TAG_COMPOUND, 33);
		if (reveal.func_74767_n("active")) {
			parseCanonicalUuid(reveal.func_74779_i("batch_id"), "reveal batch");
			if (cards.isEmpty()) {
				throw new IllegalArgumentException("Active reveal batch has no cards.");
			}
			if (!"enhanced_dna".equals(revealType) && !"enhanced_clan".equals(revealType)) {
				throw new IllegalArgumentException("Active reveal batch has an invalid result type.");
			}
		} else if (!reveal.func_74779_i("batch_id").isEmpty() || !revealType.isEmpty() || !cards.isEmpty()) {
			throw new IllegalArgumentException("Inactive reveal batch contains results.");
		}
		for (int index = 0; index < cards.size(); index++) {
			CompoundNBT card = cards.func_150305_b(index);
			requireOnlySnapshotFields(card, "asset_key", "display", "subtitle", "rarity", "icon");
			VirtualAssetKey cardAsset = VirtualAssetKey.parse(requireSnapshotString(card, "asset_key", 128, false));
			if (("enhanced_dna".equals(revealType)
					&& cardAsset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA)
					|| ("enhanced_clan".equals(revealType)
							&& cardAsset.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT)) {
				throw new IllegalArgumentException("Reveal card does not match the declared result type.");
			}
			validatePresentation(card);
		}
		ListNBT online = requireSnapshotList(root, "online_players", TAG_COMPOUND, MAX_ONLINE_PLAYERS);
		Set<UUID> onlineIds = new HashSet<>();
		for (int index = 0; index < online.size(); index++) {
			CompoundNBT entry = online.func_150305_b(index);
			requireOnlySnapshotFields(entry, "id", "name");
			if (!entry.func_186855_b("id")) {
				throw new IllegalArgumentException("Online player entry has no UUID.");
			}
			if (!onlineIds.add(entry.func_186857_a("id"))) {
				throw new IllegalArgumentException("Online player list contains a duplicate UUID.");
			}
			requireSnapshotString(entry, "name", 64, false);
		}
		ListNBT invitations = requireSnapshotList(root, "invitations", TAG_COMPOUND, 8);
		for (int index = 0; index < invitations.size(); index++) {
			CompoundNBT invitation = invitations.func_150305_b(index);
			requireOnlySnapshotFields(invitation, "invitation_id", "from_id", "from_name", "expires_seconds");
			parseCanonicalUuid(requireSnapshotString(invitation, "invitation_id", 36, false),
					"trade invitation");
			if (!invitation.func_186855_b("from_id")) {
				throw new IllegalArgumentException("Trade invitation sender is missing.");
			}
			requireSnapshotString(invitation, "from_name", 64, false);
			requireSnapshotNumeric(invitation, "expires_seconds", 0L, 60L);
		}
		validateTradeSnapshot(requireSnapshotCompound(root, "active_trade"));
		ListNBT activity = requireSnapshotList(root, "activity", TAG_COMPOUND, 50);
		if (!root.func_74767_n("activity_visible") && !activity.isEmpty()) {
			throw new IllegalArgumentException("Boss Drops activity cannot be exposed to a non-operator.");
		}
		for (int index = 0; index < activity.size(); index++) {
			CompoundNBT entry = activity.func_150305_b(index);
			requireOnlySnapshotFields(entry, "transaction_id", "type", "title", "detail", "timestamp");
			parseCanonicalUuid(requireSnapshotString(entry, "transaction_id", 36, false),
					"activity transaction");
			requireSnapshotString(entry, "type", 96, false);
			requireSnapshotString(entry, "title", 96, false);
			requireSnapshotString(entry, "detail", 512, true);
			requireSnapshotNumeric(entry, "timestamp", 0L, Long.MAX_VALUE);
		}
		validateIntentSnapshot(requireSnapshotCompound(root, "transfer_intent"), true);
		validateIntentSnapshot(requireSnapshotCompound(root, "purchase_intent"), false);
		validateOpenIntentSnapshot(requireSnapshotCompound(root, "open_intent"));
		return root.func_74737_b();
	}

	private static void validateTradeSnapshot(CompoundNBT trade) {
		if (trade.func_74767_n("active")) {
			requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version",
					"expires_seconds", "partner_id", "partner_name", "required_fee", "my_fee",
					"their_fee", "my_ryo", "their_ryo", "my_locked", "their_locked", "my_assets",
					"their_assets");
		} else {
			requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version",
					"expires_seconds", "partner_name", "required_fee", "my_fee", "their_fee",
					"my_ryo", "their_ryo", "my_locked", "their_locked", "my_assets",
					"their_assets");
		}
		requireSnapshotBoolean(trade, "active");
		requireSnapshotString(trade, "trade_id", 36, true);
		requireSnapshotNumeric(trade, "revision", 0L, Long.MAX_VALUE);
		requireSnapshotNumeric(trade, "price_version", 0L, Integer.MAX_VALUE);
		requireSnapshotNumeric(trade, "expires_seconds", 0L, 300L);
		requireSnapshotString(trade, "partner_name", 64, true);
		requireSnapshotNumeric(trade, "required_fee", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(trade, "my_fee", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(trade, "their_fee", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(trade, "my_ryo", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(trade, "their_ryo", 0L, 9_000_000_000_000_000L);
		requireSnapshotBoolean(trade, "my_locked");
		requireSnapshotBoolean(trade, "their_locked");
		ListNBT mine = requireSnapshotList(trade, "my_assets", TAG_COMPOUND, 32);
		ListNBT theirs = requireSnapshotList(trade, "their_assets", TAG_COMPOUND, 32);
		if (!trade.func_74767_n("active")) {
			if (!trade.func_74779_i("trade_id").isEmpty() || !mine.isEmpty() || !theirs.isEmpty()) {
				throw new IllegalArgumentException("Inactive trade contains an offer.");
			}
			return;
		}
		parseCanonicalUuid(trade.func_74779_i("trade_id"), "trade");
		if (!trade.func_186855_b("partner_id")) {
			throw new IllegalArgumentException("Active trade partner UUID is missing.");
		}
		if (trade.func_74762_e("price_version") != 3) {
			throw new IllegalArgumentException("Active trade price version is stale.");
		}
		long calculatedFee = checkedSnapshotFee(mine);
		calculatedFee = checkedSnapshotAdd(calculatedFee, checkedSnapshotFee(theirs), "trade fee");
		if (calculatedFee != trade.func_74763_f("required_fee")) {
			throw new IllegalArgumentException("Active trade fee does not match its asset offers.");
		}
		long contributed = checkedSnapshotAdd(trade.func_74763_f("my_fee"), trade.func_74763_f("their_fee"),
				"fee contribution");
		if ((trade.func_74767_n("my_locked") || trade.func_74767_n("their_locked"))
				&& contributed != calculatedFee) {
			throw new IllegalArgumentException("Locked trade fee contributions are not exact.");
		}
	}

	private static long checkedSnapshotFee(ListNBT assets) {
		long total = 0L;
		Set<String> keys = new HashSet<>();
		for (int index = 0; index < assets.size(); index++) {
			CompoundNBT entry = assets.func_150305_b(index);
			VirtualAssetKey key = validateAssetTag(entry, false);
			if (!keys.add(key.serialize())) {
				throw new IllegalArgumentException("Trade offer contains a duplicate asset.");
			}
			long quantity = entry.func_74763_f("quantity");
			long unitFee = EnhancedEconomyCatalog.getTradeFee(key);
			long line;
			try {
				line = Math.multiplyExact(quantity, unitFee);
			} catch (ArithmeticException exception) {
				throw new IllegalArgumentException("Trade fee overflow.");
			}
			total = checkedSnapshotAdd(total, line, "trade fee");
		}
		return total;
	}

	private static VirtualAssetKey validateAssetTag(CompoundNBT tag, boolean allowReserved) {
		requireOnlySnapshotFields(tag, "asset_key", "display", "subtitle", "rarity", "icon", "action",
				"quantity", "reserved_quantity", "fee");
		VirtualAssetKey key = VirtualAssetKey.parse(requireSnapshotString(tag, "asset_key", 128, false));
		validatePresentation(tag);
		requireSnapshotString(tag, "action", 32, true);
		requireSnapshotNumeric(tag, "quantity", 0L, 1_000_000_000L);
		requireSnapshotNumeric(tag, "reserved_quantity", 0L, 1_000_000_000L);
		requireSnapshotNumeric(tag, "fee", 0L, 9_000_000_000_000_000L);
		if (!allowReserved && tag.func_74763_f("reserved_quantity") != 0L) {
			throw new IllegalArgumentException("Trade offer contains a reserved sub-balance.");
		}
		if (tag.func_74763_f("quantity") <= 0L && (!allowReserved || tag.func_74763_f("reserved_quantity") <= 0L)) {
			throw new IllegalArgumentException("Asset row must contain a positive quantity.");
		}
		if (tag.func_74763_f("fee") != EnhancedEconomyCatalog.getTradeFee(key)) {
			throw new IllegalArgumentException("Asset row has a stale trade fee.");
		}
		return key;
	}

	private static void validatePresentation(CompoundNBT tag) {
		requireSnapshotString(tag, "display", 96, false);
		requireSnapshotString(tag, "subtitle", 128, true);
		requireSnapshotString(tag, "rarity", 32, false);
		String icon = requireSnapshotString(tag, "icon", 192, false);
		if (!icon.matches("[a-z0-9_./-]+\\.png")) {
			throw new IllegalArgumentException("Boss Drops icon path is malformed.");
		}
	}

	private static void validateIntentSnapshot(CompoundNBT intent, boolean transfer) {
		if (intent.func_74767_n("active") && transfer) {
			requireOnlySnapshotFields(intent, "active", "intent_id", "target_id", "target_name",
					"product_id", "amount", "price", "expires_seconds");
		} else {
			requireOnlySnapshotFields(intent, "active", "intent_id", "target_name", "product_id",
					"amount", "price", "expires_seconds");
		}
		requireSnapshotBoolean(intent, "active");
		requireSnapshotString(intent, "intent_id", 36, true);
		requireSnapshotString(intent, "target_name", 64, true);
		requireSnapshotString(intent, "product_id", 96, true);
		requireSnapshotNumeric(intent, "amount", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(intent, "price", 0L, 9_000_000_000_000_000L);
		requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
		if (!intent.func_74767_n("active")) {
			if (!intent.func_74779_i("intent_id").isEmpty()) {
				throw new IllegalArgumentException("Inactive confirmation intent has an ID.");
			}
			return;
		}
		parseCanonicalUuid(intent.func_74779_i("intent_id"), "confirmation intent");
		if (transfer) {
			if (!intent.func_186855_b("target_id")
					|| intent.func_74779_i("target_name").isEmpty()
					|| intent.func_74763_f("amount") <= 0L
					|| intent.func_74763_f("price") != 0L
					|| !intent.func_74779_i("product_id").isEmpty()) {
				throw new IllegalArgumentException("Ryo transfer intent is malformed.");
			}
		} else {
			EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getKnownBundle(
					intent.func_74779_i("product_id"));
			if (intent.func_186855_b("target_id")
					|| intent.func_74763_f("amount") != bundle.getQuantity()
					|| intent.func_74763_f("price") != bundle.getCcPrice()) {
				throw new IllegalArgumentException("Enhanced purchase intent is malformed.");
			}
		}
	}

	private static void validateOpenIntentSnapshot(CompoundNBT intent) {
		requireOnlySnapshotFields(intent, "active", "intent_id", "target_name", "product_id", "amount",
				"price", "expires_seconds");
		requireSnapshotBoolean(intent, "active");
		requireSnapshotString(intent, "intent_id", 36, true);
		requireSnapshotString(intent, "target_name", 64, true);
		requireSnapshotString(intent, "product_id", 128, true);
		requireSnapshotNumeric(intent, "amount", 0L, 20L);
		requireSnapshotNumeric(intent, "price", 0L, 0L);
		requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
		if (!intent.func_74767_n("active")) {
			if (!intent.func_74779_i("intent_id").isEmpty() || !intent.func_74779_i("target_name").isEmpty()
					|| !intent.func_74779_i("product_id").isEmpty() || intent.func_74763_f("amount") != 0L
					|| intent.func_74763_f("price") != 0L || intent.func_74763_f("expires_seconds") != 0L) {
				throw new IllegalArgumentException("Inactive enhanced open intent contains review data.");
			}
			return;
		}
		parseCanonicalUuid(intent.func_74779_i("intent_id"), "enhanced open intent");
		VirtualAssetKey credit = VirtualAssetKey.parse(intent.func_74779_i("product_id"));
		if ((credit.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
				&& credit.getKind() != VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
				|| !intent.func_74779_i("target_name").isEmpty() || intent.func_74763_f("amount") <= 0L
				|| intent.func_74763_f("price") != 0L) {
			throw new IllegalArgumentException("Enhanced open intent is malformed.");
		}
	}

	private static CompoundNBT requireSnapshotCompound(CompoundNBT root, String key) {
		if (!root.func_150297_b(key, TAG_COMPOUND)) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a compound.");
		}
		return root.func_74775_l(key);
	}

	private static void requireOnlySnapshotFields(CompoundNBT root, String... fields) {
		Set<String> allowed = new HashSet<>();
		Collections.addAll(allowed, fields);
		if (root.func_150296_c().size() != allowed.size() || !root.func_150296_c().containsAll(allowed)) {
			throw new IllegalArgumentException("Boss Drops snapshot contains unexpected or missing fields.");
		}
	}

	private static ListNBT requireSnapshotList(CompoundNBT root, String key, int elementType,
			int maximumSize) {
		if (!root.func_150297_b(key, TAG_LIST)) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a list.");
		}
		ListNBT list = (ListNBT) root.func_74781_a(key);
		if (!list.isEmpty() && list.func_230528_d__() != (byte) elementType) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key
					+ " has the wrong list element type.");
		}
		if (list.size() > maximumSize) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is too large.");
		}
		return list;
	}

	private static String requireSnapshotString(CompoundNBT root, String key, int maximumLength,
			boolean allowEmpty) {
		if (!root.func_150297_b(key, TAG_STRING)) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be text.");
		}
		String value = root.func_74779_i(key);
		if ((!allowEmpty && value.isEmpty()) || value.length() > maximumLength || value.indexOf('\u0000') >= 0) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is malformed.");
		}
		return value;
	}

	private static long requireSnapshotNumeric(CompoundNBT root, String key, long minimum,
			long maximum) {
		if (!root.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be numeric.");
		}
		double numeric = root.func_74769_h(key);
		long value = root.func_74763_f(key);
		if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric
				|| numeric < minimum || numeric > maximum
				|| value < minimum || value > maximum) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is out of range.");
		}
		return value;
	}

	private static void requireSnapshotBoolean(CompoundNBT root, String key) {
		if (!root.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
		}
		byte value = root.func_74771_c(key);
		if (value != 0 && value != 1) {
			throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
		}
	}

	private static UUID parseCanonicalUuid(String value, String label) {
		try {
			UUID id = UUID.fromString(value);
			if (!id.toString().equals(value.toLowerCase(Locale.ROOT))) {
				throw new IllegalArgumentException(label + " UUID is not canonical.");
			}
			return id;
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException(label + " UUID is malformed.");
		}
	}

	private static long checkedSnapshotAdd(long first, long second, String label) {
		try {
			long value = Math.addExact(first, second);
			if (value < 0L || value > 9_000_000_000_000_000L) {
				throw new IllegalArgumentException(label + " exceeds the supported cap.");
			}
			return value;
		} catch (ArithmeticException exception) {
			throw new IllegalArgumentException(label + " overflow.");
		}
	}

}
