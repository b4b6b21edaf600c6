package net.mcreator.iceeramen.systems.economy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.StoreColorRerollService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import java.util.Locale;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import java.util.Comparator;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import java.util.LinkedHashMap;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiCurrencyService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerClanRerollAutoOpenService;
import net.minecraft.world.World;
import net.minecraft.world.storage.FolderName;
import java.math.BigDecimal;
import java.math.RoundingMode;
import net.minecraft.util.text.StringTextComponent;

/**
 * Static, server-wide economy entry point. All state below lives in static fields and is wiped by
 * onServerStopped, so nothing carries over between server runs.
 */
public final class BossDropEconomyService {

    /**
     * These match the NBT tag type ids used by CompoundNBT lookups; 99 is the "any numeric"
     * wildcard, so int, long, byte and similar all pass a numeric check.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;
    private static final int MAX_ACTIONS_PER_SECOND = 20;
    private static final int MAX_ACTIONS_PER_MINUTE = 240;
    private static final int MAX_CLAIMS_PER_SECOND = 200;
    private static final int MAX_CLAIMS_PER_MINUTE = 3000;
    /**
     * 10 * 60 * 1000 = 600,000 ms. Rate entries idle longer than ten minutes are dropped by the
     * pruning pass in onServerTick.
     */
    private static final long ACTION_RATE_RETENTION_MILLIS = 10L * 60L * 1000L;
    private static final int MAX_ONLINE_PLAYERS = 2048;
    private static final int MAX_CACHED_ONLINE_ROSTER_VIEWS = 128;
    private static final int MAX_MISSION_RYO_REWARDS_PER_RECONCILE = 8;
    /**
     * 2,000,000 ns = 2 ms of mission reward work per reconcile pass, alongside the cap of 8
     * rewards per pass.
     */
    private static final long MISSION_RYO_RECONCILE_BUDGET_NANOS = 2_000_000L;
    private static final String DELIVERY_MARKERS = "iceeramen_economy_delivery_markers";
    private static final String NORMAL_MARKERS = "normal";
    private static final String UNLOCK_MARKERS = "unlocks";
    private static final String MARKET_MARKERS = "market_items";
    private static final String SINGLEPLAYER_CLAN_ROLL_MARKERS = "singleplayer_clan_rolls";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<UUID, ActionRate> ACTION_RATES = new HashMap<>();
    private static final Map<UUID, ActionRate> CLAIM_RATES = new HashMap<>();
    private static final Set<UUID> LOGIN_RECONCILED = new HashSet<>();
    private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<>();
    private static final Set<UUID> PERIODIC_AFFECTED_PLAYERS = new LinkedHashSet<>();
    private static final List<OnlinePlayerEntry> ONLINE_ROSTER = new ArrayList<>();
    private static final Map<UUID, OnlineRosterView> ONLINE_ROSTER_VIEWS = new HashMap<>();
    /**
     * Name-based UUID, so the console actor has the same id after every restart.
     */
    private static final UUID CONSOLE_ADMIN_ACTOR = UUID.nameUUIDFromBytes("iceeramen:economy:console_admin"
            .getBytes(StandardCharsets.UTF_8));
    private static EconomyLedger ledger;
    private static MinecraftServer boundServer;
    private static MinecraftServer onlineRosterServer;
    private static boolean onlineRosterInitialized;
    private static long onlineRosterRevision;
    private static VillageMissionSavedData missionRyoBatchSource;
    private static List<CompoundNBT> missionRyoBatch = Collections.emptyList();
    private static int missionRyoBatchCursor;
    private static String openFailure = "";
    private static long serverTicks;

    private BossDropEconomyService() {}

    private static final class OnlinePlayerEntry {
        private final UUID playerId;
        private final String name;

        private OnlinePlayerEntry(UUID playerId, String name) {
            this.playerId = playerId;
            this.name = name;
        }
    }

    private static final class OnlineRosterView {
        private final long revision;
        private final ListNBT players;

        private OnlineRosterView(long revision, ListNBT players) {
            this.revision = revision;
            this.players = players;
        }
    }

    /**
     * Opens the ledger if needed. Roster refresh and the store reroll reconcile still run when the
     * ledger is unavailable, so those do not depend on the economy.
     */
    public static void onPlayerLogin(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        EconomyLedger current = ledger(player, true);
        boolean rosterChanged = refreshOnlineRoster(player.func_184102_h(), null);
        if (current == null) {
            StoreColorRerollService.reconcileAfterLogin(player);
            if (rosterChanged) broadcastOnlineRoster(player.func_184102_h(), null);
            return;
        }
        UUID playerId = player.func_110124_au();
        // A session id is created only if absent, so a repeated login event for the same
        // connection keeps the existing id.
        if (!CONNECTION_SESSIONS.containsKey(playerId))
            CONNECTION_SESSIONS.put(playerId, UUID.randomUUID());
        removeRetiredTailedBeastDeliveryMarkers(player, current);
        // The add succeeds only once until logout clears the flag, so pending normal, unlock and
        // market deliveries are reconciled once per connection, not on every login event.
        if (LOGIN_RECONCILED.add(playerId)) {
            reconcileNormalDeliveries(player, current, true);
            reconcileUnlockDeliveries(player, current, true);
            reconcileMarketDeliveries(player, current, null, null, true);
        }
        StoreColorRerollService.reconcileAfterLogin(player);
        // When the roster changed, the broadcast replaces the single-player sync.
        if (rosterChanged) broadcastOnlineRoster(player.func_184102_h(), null);
        else syncPlayer(player);
    }

    /**
     * Only the "logout" reason clears the reconcile flag, ends the session and refreshes the
     * roster. Any other reason only cancels an active trade.
     */
    public static void onPlayerUnavailable(ServerPlayerEntity player, String reason) {
        if (player == null) return;
        boolean logout = "logout".equals(reason);
        if (logout) {
            LOGIN_RECONCILED.remove(player.func_110124_au());
            endConnectionSession(player);
        }
        EconomyLedger current = ledger(player, false);
        if (current != null && !current.isReadOnly()) {
            EconomyLedger.TradeSnapshot trade = current.getActiveTrade(player.func_110124_au());
            if (trade != null) {
                UUID partner = otherPlayer(trade, player.func_110124_au());
                // The request id is derived from the trade id and the reason, so repeated events
                // for the same trade and reason reuse one id instead of minting a new one each
                // time.
                UUID requestId = deterministicUuid("trade-lifecycle:" + trade.getTradeId() + ":" + safeId(reason));
                try {
                    // A failed cancel is ignored, and the partner sync is skipped when it throws.
                    current.cancelActiveTradeForLifecycle(player.func_110124_au(), System.currentTimeMillis(), safeId(reason), requestId);
                    syncOnline(partner);
                } catch (EconomyLedger.EconomyException ignored) {
                }
            }
        }
        // The leaving player's id is passed so the refresh can leave them out of the roster.
        if (logout && player.func_184102_h() != null
                && refreshOnlineRoster(player.func_184102_h(), player.func_110124_au()))
            broadcastOnlineRoster(player.func_184102_h(), player.func_110124_au());
    }

    /**
     * Runs the periodic economy work once every 20 ticks.
     */
    public static void onServerTick() {
        MinecraftServer server = boundServer;
        EconomyLedger current = ledger;
        // Short-circuit order matters: the tick counter only advances while a server and ledger
        // are bound, so the 20 and 1200 tick cadences count bound ticks only.
        if (server == null || current == null || ++serverTicks % 20L != 0L) return;
        try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.begin(
                "economy.periodic_reconcile", server.func_71233_x(), "server_tick")) {
            PERIODIC_AFFECTED_PLAYERS.clear();
            boolean changed = false;
            try {
                long now = System.currentTimeMillis();
                // Every 1200 bound ticks (the 60th periodic pass), stale rate entries are pruned.
                // This runs before the read-only check, so pruning also happens on a read-only
                // ledger.
                if (serverTicks % 1200L == 0L) {
                    ACTION_RATES.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > ACTION_RATE_RETENTION_MILLIS);
                    CLAIM_RATES.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > ACTION_RATE_RETENTION_MILLIS);
                }
                long before = current.getSequence();
                // Returning here still runs the finally block, which syncs with changed still
                // false.
                if (current.isReadOnly()) return;
                try {
                    // Expiry request ids depend only on the current second, so two expire calls in
                    // the same second share one id.
                    current.expire(now, deterministicUuid("economy-expire:" + (now / 1000L)));
                } catch (EconomyLedger.EconomyException ignored) {
                }
                // "Changed" means expire advanced the ledger sequence. Mission payouts report the
                // players they affect through the set instead.
                changed = current.getSequence() != before;
                drainMissionRyoOutbox(server, current, now, PERIODIC_AFFECTED_PLAYERS);
            } finally {
                // The sync and the clearing of the shared set run even if expire or the outbox
                // drain throws, so affected players from this pass never leak into the next one.
                try {
                    syncPeriodicReconcilePlayers(server, PERIODIC_AFFECTED_PLAYERS, changed);
                } finally {
                    PERIODIC_AFFECTED_PLAYERS.clear();
                }
            }
        }
    }

    /**
     * The finally block resets all static state even when close throws. An IOException is
     * swallowed; a runtime exception still propagates after the reset.
     */
    public static void onServerStopped() {
        EconomyLedger current = ledger;
        try {
            if (current != null) current.close();
        } catch (IOException ignored) {
        } finally {
            ledger = null;
            boundServer = null;
            openFailure = "";
            serverTicks = 0L;
            ACTION_RATES.clear();
            CLAIM_RATES.clear();
            LOGIN_RECONCILED.clear();
            CONNECTION_SESSIONS.clear();
            PERIODIC_AFFECTED_PLAYERS.clear();
            resetOnlineRoster();
            resetMissionRyoCursor();
        }
    }

    public enum EmsEyeDropConsumptionResult {
        UNLOCKED,
        MISSING_EYE_DROP,
        NOT_ELIGIBLE,
        DELIVERY_PENDING,
        ECONOMY_UNAVAILABLE
    }

    /**
     * Returns an empty string on success, otherwise a message for the player. Ledger and runtime
     * failures become messages instead of being thrown.
     */
    public static String reserveVillageRogueRyo(ServerPlayerEntity player, long rogueEpoch,
            String village, long ryoCost) {
        if (player == null) return "Going rogue requires a server player.";
        try {
            EconomyLedger current = ledger(player, true);
            if (current == null) return economyUnavailable(null);
            if (current.isReadOnly()) return economyUnavailable(current);
            current.reserveRyoForVillageRogue(player.func_110124_au(), rogueEpoch, village,
                    ryoCost, System.currentTimeMillis());
            scheduleFacilityUpgradeEconomySnapshots(player, "go-rogue Ryo held");
            return "";
        } catch (EconomyLedger.EconomyException exception) {
            // Only insufficient Ryo gets a fixed message; every other ledger error passes its own
            // message through.
            return exception.getCode() == EconomyLedger.ErrorCode.INSUFFICIENT_RYO
                    ? "You need more Ryo to go rogue."
                    : exception.getMessage();
        } catch (RuntimeException exception) {
            return economyMessage(exception);
        }
    }

    /**
     * sink true commits the held Ryo and false refunds it, both keyed by player and rogueEpoch.
     * The snapshot is scheduled only when the player is online. Returns an empty string on
     * success.
     */
    public static String settleVillageRogueRyo(MinecraftServer server, UUID playerId,
            long rogueEpoch, boolean sink) {
        try {
            EconomyLedger current = ensureLedger(server);
            if (current == null || current.isReadOnly()) {
                return economyUnavailable(current);
            }
            if (sink) {
                current.commitRyoForVillageRogue(playerId, rogueEpoch, System.currentTimeMillis());
            } else {
                current.refundRyoForVillageRogue(playerId, rogueEpoch,
                        System.currentTimeMillis());
            }
            ServerPlayerEntity online = server == null
                    ? null
                    : server.func_184103_al().func_177451_a(playerId);
            if (online != null) {
                scheduleFacilityUpgradeEconomySnapshots(online, sink
                        ? "go-rogue Ryo spent"
                        : "go-rogue Ryo refunded");
            }
            return "";
        } catch (EconomyLedger.EconomyException exception) {
            return exception.getMessage();
        } catch (RuntimeException exception) {
            return economyMessage(exception);
        }
    }

    /**
     * Reports 0 when no ledger can be opened, which looks the same as an empty balance.
     */
    public static long getRyo(ServerPlayerEntity player) {
        EconomyLedger current = ledger(player, true);
        if (current == null) {
            return 0L;
        }
        return current.getAccountSnapshot(player.func_110124_au()).getRyo();
    }

    public static FacilityUpgradeRyoDebitResult debitFacilityUpgradeRyo(ServerPlayerEntity player,
            UUID facilityId, int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost) {
        return debitFacilityUpgradeRyoInternal(player, facilityId, -1L,
                sourceUpgradeLevel, targetUpgradeLevel, ryoCost);
    }

    public enum FacilityRepairRyoReceiptState {
        PRESENT,
        ABSENT,
        UNAVAILABLE
    }

    /**
     * Immutable outcome of an upgrade debit. A null receipt key or message is stored as an empty
     * string. The transaction id and error code are null on failure and success respectively.
     */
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

        private static FacilityUpgradeRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt,
                boolean replay) {
            return new FacilityUpgradeRyoDebitResult(true, replay, receipt.getReceiptKey(),
                    receipt.getTransactionId(), receipt.getCost(), null, "");
        }

        /**
         * The message is limited through safeText with a 300 limit and a fixed fallback text. A
         * failure always has replay false and no transaction id.
         */
        private static FacilityUpgradeRyoDebitResult failure(String receiptKey, long cost,
                EconomyLedger.ErrorCode errorCode, String message) {
            return new FacilityUpgradeRyoDebitResult(false, false, receiptKey, null, cost, errorCode,
                    safeText(message, 300, "Facility upgrade Ryo debit was rejected."));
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
    }

    /**
     * Same shape and null rules as the upgrade result, for repairs.
     */
    public static final class FacilityRepairRyoDebitResult {

        private final boolean successful;
        private final boolean replay;
        private final String receiptKey;
        private final UUID transactionId;
        private final long cost;
        private final EconomyLedger.ErrorCode errorCode;
        private final String message;

        private FacilityRepairRyoDebitResult(boolean successful, boolean replay, String receiptKey,
                UUID transactionId, long cost, EconomyLedger.ErrorCode errorCode, String message) {
            this.successful = successful;
            this.replay = replay;
            this.receiptKey = receiptKey == null ? "" : receiptKey;
            this.transactionId = transactionId;
            this.cost = cost;
            this.errorCode = errorCode;
            this.message = message == null ? "" : message;
        }

        private static FacilityRepairRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt,
                boolean replay) {
            return new FacilityRepairRyoDebitResult(true, replay, receipt.getReceiptKey(),
                    receipt.getTransactionId(), receipt.getCost(), null, "");
        }

        private static FacilityRepairRyoDebitResult failure(String receiptKey, long cost,
                EconomyLedger.ErrorCode errorCode, String message) {
            return new FacilityRepairRyoDebitResult(false, false, receiptKey, null, cost, errorCode,
                    safeText(message, 300, "Facility repair Ryo debit was rejected."));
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
    }

    /**
     * Same shape and null rules as the upgrade result, for defense.
     */
    public static final class FacilityDefenseRyoDebitResult {

        private final boolean successful;
        private final boolean replay;
        private final String receiptKey;
        private final UUID transactionId;
        private final long cost;
        private final EconomyLedger.ErrorCode errorCode;
        private final String message;

        private FacilityDefenseRyoDebitResult(boolean successful, boolean replay, String receiptKey,
                UUID transactionId, long cost, EconomyLedger.ErrorCode errorCode, String message) {
            this.successful = successful;
            this.replay = replay;
            this.receiptKey = receiptKey == null ? "" : receiptKey;
            this.transactionId = transactionId;
            this.cost = cost;
            this.errorCode = errorCode;
            this.message = message == null ? "" : message;
        }

        private static FacilityDefenseRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt,
                boolean replay) {
            return new FacilityDefenseRyoDebitResult(true, replay, receipt.getReceiptKey(),
                    receipt.getTransactionId(), receipt.getCost(), null, "");
        }

        private static FacilityDefenseRyoDebitResult failure(String receiptKey, long cost,
                EconomyLedger.ErrorCode errorCode, String message) {
            return new FacilityDefenseRyoDebitResult(false, false, receiptKey, null, cost, errorCode,
                    safeText(message, 300, "Facility defense Ryo debit was rejected."));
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
    }

    /**
     * Holds the whole receipt rather than copied fields. Without a receipt the getters return an
     * empty key, a null id and delivery, and a cost of 0.
     */
    public static final class MarketPurchaseRyoDebitResult {

        private final boolean successful;
        private final boolean replay;
        private final EconomyLedger.ReceiptSnapshot receipt;
        private final EconomyLedger.ErrorCode errorCode;
        private final String message;

        private MarketPurchaseRyoDebitResult(boolean successful, boolean replay,
                EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.ErrorCode errorCode, String message) {
            this.successful = successful;
            this.replay = replay;
            this.receipt = receipt;
            this.errorCode = errorCode;
            this.message = message == null ? "" : message;
        }

        private static MarketPurchaseRyoDebitResult success(EconomyLedger.ReceiptSnapshot receipt,
                boolean replay) {
            return new MarketPurchaseRyoDebitResult(true, replay, receipt, null, "");
        }

        private static MarketPurchaseRyoDebitResult failure(EconomyLedger.ErrorCode errorCode, String message) {
            return new MarketPurchaseRyoDebitResult(false, false, null, errorCode,
                    safeText(message, 300, "Market purchase Ryo debit was rejected."));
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
    }

    public static final class NormalPurchaseResult {

        private final boolean successful;
        private final boolean replay;
        private final boolean delivered;
        private final boolean authoritativeReceiptAbsent;
        private final boolean authoritativeReceiptConflict;
        private final EconomyLedger.ReceiptSnapshot receipt;
        private final EconomyLedger.ErrorCode errorCode;
        private final String message;

        private NormalPurchaseResult(boolean successful, boolean replay, boolean delivered,
                boolean authoritativeReceiptAbsent, boolean authoritativeReceiptConflict,
                EconomyLedger.ReceiptSnapshot receipt,
                EconomyLedger.ErrorCode errorCode, String message) {
            this.successful = successful;
            this.replay = replay;
            this.delivered = delivered;
            this.authoritativeReceiptAbsent = authoritativeReceiptAbsent;
            this.authoritativeReceiptConflict = authoritativeReceiptConflict;
            this.receipt = receipt;
            this.errorCode = errorCode;
            this.message = message == null ? "" : message;
        }

        private static NormalPurchaseResult success(EconomyLedger.ReceiptSnapshot receipt,
                boolean replay, boolean delivered) {
            return new NormalPurchaseResult(true, replay, delivered, false, false, receipt, null, "");
        }

        /**
         * replay is set whenever a receipt is passed in, so a failure carrying an existing receipt
         * reports as a replay.
         */
        private static NormalPurchaseResult failure(@Nullable EconomyLedger.ReceiptSnapshot receipt,
                @Nullable EconomyLedger.ErrorCode errorCode, String message) {
            return new NormalPurchaseResult(false, receipt != null, false, false, false, receipt,
                    errorCode, safeText(message, 300, "Normal CC purchase was rejected."));
        }

        /**
         * The receipt is known not to exist. This is reported as INVALID_REQUEST with no receipt,
         * and is separate from an ordinary failure.
         */
        private static NormalPurchaseResult authoritativeAbsence(String message) {
            return new NormalPurchaseResult(false, false, false, true, false, null,
                    EconomyLedger.ErrorCode.INVALID_REQUEST,
                    safeText(message, 300, "Normal purchase receipt was not found."));
        }

        /**
         * The request UUID matches an existing receipt that does not fit this request. It carries
         * that receipt, marks replay, and reports REPLAY_CONFLICT.
         */
        private static NormalPurchaseResult authoritativeConflict(EconomyLedger.ReceiptSnapshot receipt,
                String message) {
            return new NormalPurchaseResult(false, true, false, false, true, receipt,
                    EconomyLedger.ErrorCode.REPLAY_CONFLICT,
                    safeText(message, 300, "Normal purchase request UUID conflicts with an existing receipt."));
        }

        public boolean isSuccessful() { return successful; }
        public boolean isReplay() { return replay; }
        public boolean isDelivered() { return delivered; }
        public boolean isAuthoritativeReceiptAbsent() { return authoritativeReceiptAbsent; }
        public boolean isAuthoritativeReceiptConflict() { return authoritativeReceiptConflict; }
        @Nullable public EconomyLedger.ReceiptSnapshot getReceipt() { return receipt; }
        public String getReceiptKey() { return receipt == null ? "" : receipt.getReceiptKey(); }
        @Nullable public UUID getTransactionId() { return receipt == null ? null : receipt.getTransactionId(); }
        @Nullable public EconomyLedger.ErrorCode getErrorCode() { return errorCode; }
        public String getMessage() { return message; }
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

	/**
	 * Until the account is marked CC-migrated, the ledger is not used and the legacy value is
	 * returned, floored at zero.
	 */
	public static int getCc(ServerPlayerEntity player, int legacyValue) {
		EconomyLedger current = ledger(player, true);
		if (current == null)
			return Math.max(0, legacyValue);
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated())
			return Math.max(0, legacyValue);
		// Ledger balances are long values and are clamped to Integer.MAX_VALUE here.
		return (int) Math.min(Integer.MAX_VALUE, account.getCc());
	}

	public static boolean isNormalShopEconomyAvailable(ServerPlayerEntity player) {
		if (player == null)
			return false;
		EconomyLedger current = ledger(player, true);
		// Normal shop purchases need a writable ledger and a migrated account.
		return current != null && !current.isReadOnly() && current.getAccountSnapshot(player.func_110124_au()).isCcMigrated();
	}

	public static boolean grantCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		// Each grant gets a random receipt, so calling again grants again.
		String receipt = "cc-grant:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantCc(player.func_110124_au(), amount, receipt, safeId(source), System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (EconomyLedger.EconomyException exception) {
			message(player, exception.getMessage());
			return false;
		}
	}

	public static boolean grantAdminEnhancedDnaCredits(ServerPlayerEntity player, long amount, String source) {
		if (player == null || amount <= 0L)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:enhanced_dna_credit:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantAdminEnhancedDnaCredits(player.func_110124_au(), amount, receipt, "command:" + safeId(source), System.currentTimeMillis());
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
	public static boolean grantAdminEnhancedDnaRolls(ServerPlayerEntity player, int rolls, String source) {
		return grantAdminEnhancedDnaCredits(player, rolls, source);
	}

	public static boolean grantAdminClanRerollCredits(ServerPlayerEntity player, long credits, String source) {
		return player != null && credits > 0L && grantAdminAsset(player, VirtualAssetKey.enhancedClanRerollCredit(), credits, "enhanced_clan_reroll", source);
	}

	public static boolean grantAdminRinneganPathHistory(ServerPlayerEntity player, long quantity, String source) {
		return player != null && quantity > 0L && grantAdminAsset(player, VirtualAssetKey.rinneganPathHistory(), quantity, "rinnegan_path_history", source);
	}

	public static boolean grantAdminRyo(ServerPlayerEntity player, long amount, String source) {
		if (player == null || amount <= 0L)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:ryo:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantAdminRyo(player.func_110124_au(), amount, receipt, "command:" + safeId(source), System.currentTimeMillis());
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

	public static boolean grantEngagementRewardRyo(ServerPlayerEntity player, long amount, String entitlementId, long authoritativeTimestampMillis) {
		if (player == null || amount <= 0L || authoritativeTimestampMillis <= 0L
				|| entitlementId == null || entitlementId.length() < 1 || entitlementId.length() > 190
				|| !entitlementId.startsWith("engagement:"))
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The receipt key is built only from the entitlement, so granting the same entitlement
			// again presents the same key to the ledger. The id is capped at 190 characters, so
			// the key is at most 194.
			current.grantRyo(player.func_110124_au(), amount, entitlementId + ":ryo",
					"engagement_reward", authoritativeTimestampMillis);
			// Unlike the other grants, this path sends no player sync or menu refresh.
			return true;
		} catch (RuntimeException unavailable) {
			// The failure is kept in openFailure, replacing any earlier one, and the player gets
			// no message.
			openFailure = "Engagement Ryo grant could not reconcile: "
					+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantChuninExamRyo(UUID examId, UUID playerId, String placement, long amount) {
		if (examId == null || playerId == null || placement == null
				|| !placement.matches("[a-z_]{1,32}") || amount <= 0L)
			return false;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The key has no placement in it, so each player has one prize receipt per exam
			// whatever the placement.
			current.grantRyo(playerId, amount, chuninExamRewardReceiptKey(examId, playerId),
					"chunin_exam:" + placement, System.currentTimeMillis());
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
			if (online != null) {
				syncPlayer(online);
				IceeMenuSnapshotScheduler.request(online, false, "Chunin Exams placement reward");
			}
			return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Chunin Exams Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantChronicleRyo(ServerPlayerEntity player, String rewardId, long amount) {
		if (player == null || rewardId == null || !rewardId.matches("[A-Za-z0-9_.:-]{1,96}")
				|| amount <= 0L)
			return false;
		MinecraftServer server = player.func_184102_h();
		if (server == null)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The key is fixed per player and rewardId, so repeating a reward id presents the same
			// receipt.
			current.grantRyo(player.func_110124_au(), amount,
				"chronicle:" + player.func_110124_au() + ":" + rewardId + ":ryo",
				"chronicle", System.currentTimeMillis());
		syncPlayer(player);
		return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Chronicle Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantProgressionRyo(MinecraftServer server, UUID playerId,
			String source, String rewardId, long amount) {
		if (server == null || playerId == null || source == null
				|| !source.matches("[a-z_]{1,32}") || rewardId == null
				|| !rewardId.matches("[A-Za-z0-9_.:-]{1,96}") || amount <= 0L)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			current.grantRyo(playerId, amount,
				progressionRyoReceiptKey(source, playerId, rewardId), source,
				System.currentTimeMillis());
		ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
		if (online != null)
			syncPlayer(online);
		return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Progression Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	static String progressionRyoReceiptKey(String source, UUID playerId, String rewardId) {
		return source + ":" + playerId + ":" + rewardId + ":ryo";
	}

	/**
	 * This throws on missing ids, while the public grant methods return false for them.
	 */
	static String chuninExamRewardReceiptKey(UUID examId, UUID playerId) {
		if (examId == null || playerId == null)
			throw new IllegalArgumentException("Exam reward identity is required.");
		return "chunin_exam:" + examId + ":" + playerId + ":prize";
	}

	public static long mutateAdminBalance(MinecraftServer server, UUID playerId, String resource, long amount, boolean set, String source) {
		if (server == null || playerId == null)
			throw new IllegalArgumentException("Administrative economy mutation requires a server and player UUID.");
		EconomyLedger current = ensureLedger(server);
		// Unlike the grant methods, admin mutation throws instead of returning false.
		if (current == null || current.isReadOnly())
			throw new IllegalStateException(economyUnavailable(current));
		// Names are trimmed and lower-cased, so " Ryo " matches. A null name becomes empty and is
		// rejected below as unknown.
		String key = resource == null ? "" : resource.trim().toLowerCase(Locale.ROOT);
		EconomyLedger.AccountSnapshot before = current.getAccountSnapshot(playerId);
		long previous;
		if ("cc".equals(key))
			previous = before.getCc();
		else if ("ryo".equals(key))
			previous = before.getRyo();
		else if ("enhanced_dna".equals(key))
			previous = before.getAssetQuantity(VirtualAssetKey.enhancedDnaRollCredit());
		else if ("enhanced_clan_rerolls".equals(key))
			previous = before.getAssetQuantity(VirtualAssetKey.enhancedClanRerollCredit());
		else
			throw new IllegalArgumentException("Unknown ledger resource: " + resource + ".");
		long desired;
		if (set) {
			if (amount < 0L)
				throw new IllegalArgumentException("Set balances cannot be negative.");
			desired = amount;
		} else if (amount < 0L && previous < -amount) {
			desired = 0L;
		} else {
			try {
				desired = Math.addExact(previous, amount);
			} catch (ArithmeticException exception) {
				throw new IllegalArgumentException("Economy balance overflow.", exception);
			}
			// This catches a previous balance that was already negative.
			if (desired < 0L)
				desired = 0L;
		}
		long now = System.currentTimeMillis();
		String detail = "command:" + safeId(source);
		EconomyLedger.AccountSnapshot after;
		// The final else stands for enhanced_clan_rerolls only because unknown names were already
		// rejected. A new resource must be added to all three chains.
		if ("cc".equals(key))
			after = current.setAdminCc(playerId, desired, detail, now);
		else if ("ryo".equals(key))
			after = current.setAdminRyo(playerId, desired, detail, now);
		else if ("enhanced_dna".equals(key))
			after = current.setAdminAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), desired, detail, now);
		else
			after = current.setAdminAsset(playerId, VirtualAssetKey.enhancedClanRerollCredit(), desired, detail, now);
		ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
		if (online != null)
			syncPlayer(online);
		if ("cc".equals(key))
			return after.getCc();
		if ("ryo".equals(key))
			return after.getRyo();
		return after.getAssetQuantity("enhanced_dna".equals(key) ? VirtualAssetKey.enhancedDnaRollCredit() : VirtualAssetKey.enhancedClanRerollCredit());
	}

	public static boolean consumeCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly())
			return false;
		String receipt = "cc-consume:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			// The debit and its delivery completion are recorded together under one receipt. True
			// is returned only if both succeed, and failures send no message.
			current.debitCcForDelivery(player.func_110124_au(), receipt, "internal_" + safeId(source), 1L, amount,
					System.currentTimeMillis());
			current.completeDelivery(player.func_110124_au(), receipt, System.currentTimeMillis());
			return true;
		} catch (EconomyLedger.EconomyException ignored) {
			return false;
		}
	}

	private static boolean grantAdminAsset(ServerPlayerEntity player, VirtualAssetKey asset, long quantity, String receiptType, String source) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:" + safeId(receiptType) + ":" + player.func_110124_au() + ":" + UUID.randomUUID();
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
if (current == null)
return 0;
VirtualAssetKey credit = VirtualAssetKey.enhancedDnaRollCredit();
EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
// Reserved credits are counted with free ones, so credits held by a pending purchase still show.
// The sum is capped and then saturated to int.
return saturatedInt(cappedAdd(quantity(account.getAssets(), credit),
quantity(account.getReservedAssets(), credit)));
}

public static int getEnhancedClanCreditCount(ServerPlayerEntity player) {
EconomyLedger current = ledger(player, true);
if (current == null)
return 0;
VirtualAssetKey credit = VirtualAssetKey.enhancedClanRerollCredit();
EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
return saturatedInt(cappedAdd(quantity(account.getAssets(), credit),
quantity(account.getReservedAssets(), credit)));
}

public static int getTailedBeastTokenCount(ServerPlayerEntity player) {
// Tailed Beast Tokens are retired; Tailed Beasts are assigned through server lore.
return 0;
}


public static boolean issueEnhancedPurchaseIntent(ServerPlayerEntity player, String productId, int amount, int cost) {
if (player == null)
return false;
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.enhanced_intent", 1L,
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
// The retired product is refused before the ledger is looked up.
if ("tailed_beast_token".equals(productId)) {
message(player, "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
return false;
}
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly()) {
message(player, economyUnavailable(current));
return false;
}
String enhancedProductId;
EnhancedEconomyCatalog.Bundle bundle;
try {
enhancedProductId = enhancedProductId(productId, amount);
bundle = EnhancedEconomyCatalog.getBundle(enhancedProductId);
} catch (IllegalArgumentException invalid) {
message(player, invalid.getMessage());
return false;
}
// The client-side cost must equal the catalog price exactly, so a stale Store view is refused
// before any intent is made.
if (bundle.getCcPrice() != cost) {
message(player, "Store price changed; refresh the Store.");
return false;
}
try {
// The sequence changes only when the ledger writes. The confirm prompt and refresh are sent only
// when a new intent was recorded, and an unchanged sequence still returns true.
long sequenceBefore = current.getSequence();
current.createEnhancedPurchaseIntent(player.func_110124_au(), enhancedProductId, System.currentTimeMillis());
if (current.getSequence() != sequenceBefore) {
message(player, "Review and confirm this Boss Drops purchase before the intent expires.");
IceeMenuSnapshotScheduler.requestImmediateRefresh(
	player, "enhanced purchase intent");
}
return true;
} catch (EconomyLedger.EconomyException exception) {
// An intent that is already pending fails quietly, with no message and no refresh.
if (exception.getCode() == EconomyLedger.ErrorCode.INTENT_PENDING)
return false;
message(player, exception.getMessage());
IceeMenuSnapshotScheduler.request(player, false, "enhanced purchase rejected");
return false;
}
}
}

public static boolean buyNormalProduct(ServerPlayerEntity player, String productId, int amount, int cost,
Runnable delivery, String label) {
if (player == null || delivery == null)
return false;
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.normal_purchase", Math.max(0, amount),
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly()) {
message(player, economyUnavailable(current));
return false;
}
// A random UUID makes every call of this overload a new debit, so retries are not deduplicated.
String receiptKey = "normal-shop:" + player.func_110124_au() + ":" + UUID.randomUUID();
try {
EconomyLedger.ReceiptSnapshot receipt = current.debitCcForDelivery(player.func_110124_au(), receiptKey,
productId, amount, cost, System.currentTimeMillis());
// The player-side marker stops a repeat delivery for the same receipt. It is set only after
// delivery.run returns, so a throwing delivery leaves no marker.
if (markDeliveryAbsent(player, "normal", receipt.getReceiptKey())) {
delivery.run();
setDeliveryMarker(player, "normal", receipt.getReceiptKey());
}
message(player, "Purchased " + amount + " " + label + " for " + cost + " CC.");
syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false, "normal shop ledger purchase");
return true;
} catch (RuntimeException exception) {
message(player, economyMessage(exception));
syncPlayer(player);
return false;
}
}
}

public static NormalPurchaseResult buyNormalProduct(ServerPlayerEntity player, String productId,
int amount, int cost, UUID requestId, String logicalItem) {
if (player == null || requestId == null || amount <= 0 || cost <= 0 || productId == null || productId.trim().isEmpty())
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST,
"Normal CC purchase request is invalid.");
// Direct-action products must match an approved bundle for both amount and cost.
if (ShinobiCcShopService.isDirectActionProduct(productId)
&& !ShinobiCcShopService.isApprovedBundle(productId, amount, cost))
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST,
"Direct Store action price or quantity is invalid.");
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.normal_purchase", Math.max(0, amount),
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly())
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(current));
// The key depends only on the player and requestId, so a retried request reaches the ledger with
// the same receipt key instead of starting a second debit. The format must stay equal to
// normalShopRequestReceiptKey.
String receiptKey = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
try {
EconomyLedger.ReceiptSnapshot receipt = current.debitCcForDelivery(player.func_110124_au(),
receiptKey, productId, amount, cost, System.currentTimeMillis());
// A marker already on the player means this receipt was delivered before. Treat it as delivered
// and never run delivery twice.
boolean delivered = !markDeliveryAbsent(player, "normal", receipt.getReceiptKey());
if (!delivered) {
delivered = ShinobiCcShopService.deliverLedgerProduct(player,
receipt.getDetail(), saturatedInt(receipt.getAmount()), receipt.getReceiptKey());
if (delivered)
setDeliveryMarker(player, "normal", receipt.getReceiptKey());
}
syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false,
"stable normal shop ledger purchase");
// The debit stays recorded. The failure carries the receipt so the pending delivery can be
// recovered later.
if (!delivered)
return NormalPurchaseResult.failure(receipt, null,
"Purchase debit is pending recoverable credit delivery.");
// A receipt that existed before this call is reported to the caller as a replay.
return NormalPurchaseResult.success(receipt, prior != null, true);
} catch (EconomyLedger.EconomyException exception) {
syncPlayer(player);
return NormalPurchaseResult.failure(null, exception.getCode(), exception.getMessage());
} catch (RuntimeException exception) {
syncPlayer(player);
EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
return NormalPurchaseResult.failure(receipt, null, economyMessage(exception));
}
}
}

public static String normalShopRequestReceiptKey(UUID playerId, UUID requestId) {
if (playerId == null || requestId == null)
throw new IllegalArgumentException("Normal shop receipt requires player and request UUIDs.");
return "normal-shop:" + playerId + ":" + requestId;
}

    /**
     * This is a lookup only and never delivers. A conflict means the UUID names a different valid
     * purchase. A storage failure means the stored receipt fails the structural checks.
     */
    public static NormalPurchaseResult inspectNormalProductPurchase(ServerPlayerEntity player, String productId, int amount, int cost, UUID requestId) {
        if (player == null || requestId == null || productId == null) {
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Normal purchase receipt lookup is invalid.");
        }
        EconomyLedger current = ledger(player, true);
        if (current == null)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
        String key = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
        EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(key);
        if (receipt == null) {
            // A miss on a read-only ledger is reported as READ_ONLY. Only a writable ledger's miss
            // is returned as an authoritative absence.
            if (current.isReadOnly())
                return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(current));
            return NormalPurchaseResult.authoritativeAbsence("Normal purchase receipt was not found.");
        }
        // A receipt that passes the structural checks but differs in product, amount or cost means
        // the request UUID was reused for another purchase.
        if (!isExactNormalProductReceipt(player, key, productId, amount, cost, receipt))
            return isStructurallyValidNormalProductReceipt(player, key, receipt)
                    ? NormalPurchaseResult.authoritativeConflict(receipt, "Normal purchase request UUID conflicts with an existing receipt.")
                    : NormalPurchaseResult.failure(receipt, EconomyLedger.ErrorCode.STORAGE_FAILURE, "Normal purchase receipt is malformed and cannot be trusted.");
        // The purchase counts as delivered if the receipt is complete or a delivery marker session
        // exists for this key.
        boolean delivered = "complete".equals(receipt.getStatus()) || !deliveryMarkerSession(player, "normal", key).isEmpty();
        return NormalPurchaseResult.success(receipt, true, delivered);
    }

    /**
     * Unlike inspect, this requires a positive amount and cost up front. Direct-store actions must
     * also match an approved bundle before the ledger is opened.
     */
    public static NormalPurchaseResult retryNormalProductDelivery(ServerPlayerEntity player, String productId, int amount, int cost, UUID requestId) {
        if (player == null || requestId == null || productId == null || amount <= 0 || cost <= 0)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Normal purchase delivery retry is invalid.");
        if (ShinobiCcShopService.isDirectActionProduct(productId) && !ShinobiCcShopService.isApprovedBundle(productId, amount, cost))
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Direct Store action price or quantity is invalid.");
        EconomyLedger current = ledger(player, true);
        if (current == null)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
        String key = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
        EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(key);
        // Here a missing receipt is never an authoritative absence, because there is nothing to
        // retry.
        if (receipt == null)
            return NormalPurchaseResult.failure(null,
                    current.isReadOnly() ? EconomyLedger.ErrorCode.READ_ONLY : EconomyLedger.ErrorCode.INVALID_REQUEST,
                    current.isReadOnly() ? economyUnavailable(current) : "Normal purchase receipt was not found.");
        if (!isExactNormalProductReceipt(player, key, productId, amount, cost, receipt))
            return isStructurallyValidNormalProductReceipt(player, key, receipt)
                    ? NormalPurchaseResult.authoritativeConflict(receipt, "Normal purchase request UUID conflicts with an existing receipt.")
                    : NormalPurchaseResult.failure(receipt, EconomyLedger.ErrorCode.STORAGE_FAILURE, "Normal purchase receipt is malformed and cannot be trusted.");
        // markDeliveryAbsent returning true means no marker exists yet, so delivery is still owed.
        boolean delivered = !markDeliveryAbsent(player, "normal", key);
        try {
            if (!delivered) {
                // Delivers from the receipt's recorded product and amount. After the exact-match
                // check these equal the caller's values.
                delivered = ShinobiCcShopService.deliverLedgerProduct(player, receipt.getDetail(), saturatedInt(receipt.getAmount()), key);
                // The marker is set only after a successful delivery. A false result or an
                // exception leaves delivery owed, so the next retry attempts it again.
                if (delivered)
                    setDeliveryMarker(player, "normal", key);
            }
            // A failure with a null error code means the debit stands and delivery can still be
            // retried.
            return delivered ? NormalPurchaseResult.success(receipt, true, true)
                    : NormalPurchaseResult.failure(receipt, null, "Purchase debit is pending recoverable credit delivery.");
        } catch (RuntimeException exception) {
            return NormalPurchaseResult.failure(receipt, null, economyMessage(exception));
        }
    }

    /**
     * Each requested field must match exactly. A receipt with any target, asset, result or market
     * delivery is not a normal-product purchase. The int amount and cost are widened to long for
     * comparison.
     */
    private static boolean isExactNormalProductReceipt(ServerPlayerEntity player, String key, String productId, int amount, int cost, EconomyLedger.ReceiptSnapshot receipt) {
        return receipt != null && key.equals(receipt.getReceiptKey()) && player.func_110124_au().equals(receipt.getActor())
                && "generic".equals(receipt.getKind()) && ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus())) && receipt.isSuccessful()
                && receipt.getAmount() == amount && receipt.getCost() == cost && productId.equals(receipt.getDetail())
                && receipt.getTarget() == null && receipt.getAsset() == null && receipt.getResults().isEmpty()
                && receipt.getMarketDelivery() == null && receipt.getTransactionId() != null;
    }

    /**
     * Uses the same shape rules as the exact check but only requires a positive amount and cost
     * and a non-blank product. This lets callers tell a reused UUID apart from a corrupt receipt.
     */
    private static boolean isStructurallyValidNormalProductReceipt(ServerPlayerEntity player, String key, EconomyLedger.ReceiptSnapshot receipt) {
        return receipt != null && key.equals(receipt.getReceiptKey()) && player.func_110124_au().equals(receipt.getActor())
                && "generic".equals(receipt.getKind()) && ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus())) && receipt.isSuccessful()
                && receipt.getAmount() > 0L && receipt.getCost() > 0L && receipt.getDetail() != null && !receipt.getDetail().trim().isEmpty()
                && receipt.getTarget() == null && receipt.getAsset() == null && receipt.getResults().isEmpty()
                && receipt.getMarketDelivery() == null && receipt.getTransactionId() != null;
    }

    /**
     * Returns 0 when the player lacks the base Rinnegan, the ledger is unavailable, or the account
     * has the boost disabled. The stored stack count is only read here.
     */
    public static int effectiveRinneganHistoryStacks(ServerPlayerEntity player) {
        if (!RinneganPathProgression.hasBaseRinnegan(player))
            return 0;
        EconomyLedger current = ledger(player, false);
        if (current == null)
            return 0;
        EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
        return account.isRinneganBoostEnabled() ? account.getRinneganHistoryStacks() : 0;
    }

    /**
     * Every path starts from emptySnapshot and ends in validateClientSnapshot, so failure
     * snapshots carry the same keys as full ones. Online players are still sent when storage is
     * unavailable.
     */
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
        // One timestamp is taken so the trade and invitation sections are built against the same
        // instant.
        long now = System.currentTimeMillis();
        // Summon contracts are reconciled before the account is read, so the snapshot reflects the
        // result.
        reconcileSummonContracts(player, current);
        EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
        root.func_74768_a("rinnegan_history_stacks", account.getRinneganHistoryStacks());
        root.func_74757_a("rinnegan_boost_enabled", account.isRinneganBoostEnabled());
        root.func_74757_a("rinnegan_boost_eligible", RinneganPathProgression.hasBaseRinnegan(player));
        // A negative revision is sent as 0.
        root.func_74772_a("revision", Math.max(0L, account.getRevision()));
        root.func_74772_a("ryo", account.getRyo());
        root.func_74772_a("reserved_ryo", account.getReservedRyo());
        root.func_74772_a("cc", account.getCc());
        root.func_74772_a("reserved_cc", account.getReservedCc());
        // Global activity is only sent to operators (permission level 2).
        boolean activityVisible = player.func_211513_k(2);
        root.func_74757_a("activity_visible", activityVisible);
        root.func_74757_a("read_only", current.isReadOnly());
        root.func_74778_a("status",
                current.isReadOnly() ? safeText(current.getFailureReason(), 512, "Economy storage is read-only.") : "Secure ledger online");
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
        root.func_218657_a("activity", activityVisible ? activity(current.getGlobalActivity()) : new ListNBT());
        putIntents(root, player, current, now);
        return validateClientSnapshot(root);
    }

    /**
     * Defaults for every key a snapshot can carry. The two version numbers are sent even when the
     * ledger is unavailable.
     */
    private static CompoundNBT emptySnapshot() {
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a("roll_table_version", 25);
        root.func_74768_a("trade_price_version", 6);
        root.func_74772_a("revision", 0L);
        root.func_74772_a("ryo", 0L);
        root.func_74772_a("reserved_ryo", 0L);
        root.func_74772_a("cc", 0L);
        root.func_74772_a("reserved_cc", 0L);
        root.func_74772_a("dna_roll_credits", 0L);
        root.func_74772_a("dna_roll_credits_reserved", 0L);
        root.func_74772_a("reroll_credits", 0L);
        root.func_74772_a("reroll_credits_reserved", 0L);
        root.func_74768_a("rinnegan_history_stacks", 0);
        root.func_74757_a("rinnegan_boost_enabled", true);
        root.func_74757_a("rinnegan_boost_eligible", false);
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

    /**
     * Takes the union of available and reserved keys and sorts it, so the client receives a stable
     * order. Summoning-contract unlocks are never listed. Keys with nothing positive in either map
     * are skipped.
     */
    private static ListNBT holdings(EconomyLedger.AccountSnapshot account) {
        List<VirtualAssetKey> keys = new ArrayList<>();
        for (VirtualAssetKey key : account.getAssets().keySet())
            keys.add(key);
        for (VirtualAssetKey key : account.getReservedAssets().keySet())
            if (!keys.contains(key))
                keys.add(key);
        Collections.sort(keys);
        ListNBT list = new ListNBT();
        for (VirtualAssetKey key : keys) {
            if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
                continue;
            long available = quantity(account.getAssets(), key);
            long reserved = quantity(account.getReservedAssets(), key);
            if (available <= 0L && reserved <= 0L)
                continue;
            if (list.size() >= 32)
                break;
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
        // Only player-tradeable assets report a fee; all others send 0.
        tag.func_74772_a("fee", key.isPlayerTradeableAsset() ? EnhancedEconomyCatalog.getTradeFee(key) : 0L);
        return tag;
    }

    /**
     * Any tailed-beast bond in the batch hides the whole reveal. All cards must share one of three
     * types, and an unknown kind or mixed types throws. An empty result list yields an active
     * reveal with no cards and an empty reveal_type.
     */
    private static CompoundNBT reveal(ServerPlayerEntity player, EconomyLedger.RevealSnapshot reveal) {
        if (reveal == null)
            return emptyReveal();
        for (VirtualAssetKey result : reveal.getResults())
            if (result != null && result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
                return emptyReveal();
        CompoundNBT tag = new CompoundNBT();
        tag.func_74757_a("active", true);
        tag.func_74778_a("batch_id", reveal.getBatchId().toString());
        tag.func_74757_a("acknowledged", false);
        tag.func_74772_a("created_at", reveal.getCreatedAt());
        ListNBT cards = new ListNBT();
        String revealType = "";
        for (VirtualAssetKey key : reveal.getResults()) {
            String cardRevealType;
            if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
                cardRevealType = "summoning_contract";
            else if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
                cardRevealType = "enhanced_dna";
            else if (key.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
                cardRevealType = "enhanced_clan";
            else
                throw new IllegalStateException("Enhanced reveal contains a non-result asset: " + key + ".");
            // The first card fixes the batch's type.
            if (revealType.isEmpty())
                revealType = cardRevealType;
            else if (!revealType.equals(cardRevealType))
                throw new IllegalStateException("Enhanced reveal contains mixed result types.");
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
        root.func_218657_a("online_players", onlineRosterView(player));
    }

    /**
     * The viewer is left out of their own list, and the list is capped at 2048 entries. Lists are
     * cached per viewer only while the roster has at most 128 players; larger rosters are rebuilt
     * on every call. A cached call returns the same ListNBT instance each time.
     */
    private static ListNBT onlineRosterView(ServerPlayerEntity player) {
        MinecraftServer server = player.func_184102_h();
        if (server == null)
            return new ListNBT();
        // The roster is built lazily on first use or whenever the server instance changes.
        if (!onlineRosterInitialized || onlineRosterServer != server)
            refreshOnlineRoster(server, null);
        UUID viewerId = player.func_110124_au();
        OnlineRosterView cached = ONLINE_ROSTER_VIEWS.get(viewerId);
        // A matching revision means the roster has not changed since this view was built.
        if (cached != null && cached.revision == onlineRosterRevision)
            return cached.players;
        ListNBT list = new ListNBT();
        for (OnlinePlayerEntry online : ONLINE_ROSTER) {
            if (online.playerId.equals(viewerId))
                continue;
            if (list.size() >= MAX_ONLINE_PLAYERS)
                break;
            CompoundNBT entry = new CompoundNBT();
            entry.func_186854_a("id", online.playerId);
            entry.func_74778_a("name", online.name);
            list.add(entry);
        }
        if (ONLINE_ROSTER.size() <= MAX_CACHED_ONLINE_ROSTER_VIEWS)
            ONLINE_ROSTER_VIEWS.put(viewerId, new OnlineRosterView(onlineRosterRevision, list));
        return list;
    }

    /**
     * Rebuilds the sorted online roster, optionally leaving out one player, and
     * returns whether it differs from the cached one. A change clears the
     * per-viewer caches and advances the roster revision.
     */
    private static boolean refreshOnlineRoster(MinecraftServer server, @Nullable UUID excludedPlayer) {
        if (server == null)
            return false;
        List<OnlinePlayerEntry> refreshed = new ArrayList<>();
        for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
            if (excludedPlayer != null && excludedPlayer.equals(online.func_110124_au()))
                continue;
            refreshed.add(new OnlinePlayerEntry(online.func_110124_au(), safeText(online.func_146103_bH().getName(), 64, "Player")));
        }
        // Sorting by name, then UUID, gives a total order, so identical rosters compare equal
        // index by index.
        Collections.sort(refreshed, new Comparator<OnlinePlayerEntry>() {
            @Override
            public int compare(OnlinePlayerEntry first, OnlinePlayerEntry second) {
                int byName = first.name.compareToIgnoreCase(second.name);
                return byName != 0 ? byName : first.playerId.compareTo(second.playerId);
            }
        });
        // A first build or a new server counts as a change even if the player list is identical.
        boolean changed = !onlineRosterInitialized || onlineRosterServer != server || !sameOnlineRoster(refreshed);
        if (!changed)
            return false;
        ONLINE_ROSTER.clear();
        ONLINE_ROSTER.addAll(refreshed);
        ONLINE_ROSTER_VIEWS.clear();
        onlineRosterServer = server;
        onlineRosterInitialized = true;
        // Wraps to 1 instead of overflowing to a negative value.
        onlineRosterRevision = onlineRosterRevision == Long.MAX_VALUE ? 1L : onlineRosterRevision + 1L;
        return true;
    }

    /**
     * This comparison is order-sensitive and relies on both lists being sorted the same way.
     */
    private static boolean sameOnlineRoster(List<OnlinePlayerEntry> refreshed) {
        if (ONLINE_ROSTER.size() != refreshed.size())
            return false;
        for (int index = 0; index < refreshed.size(); index++) {
            OnlinePlayerEntry current = ONLINE_ROSTER.get(index);
            OnlinePlayerEntry candidate = refreshed.get(index);
            if (!current.playerId.equals(candidate.playerId) || !current.name.equals(candidate.name))
                return false;
        }
        return true;
    }

    /** Resyncs every online player except the excluded one. */
    private static void broadcastOnlineRoster(MinecraftServer server, @Nullable UUID excludedPlayer) {
        for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
            if (excludedPlayer != null && excludedPlayer.equals(online.func_110124_au()))
                continue;
            syncPlayer(online);
        }
    }

    /**
     * Clearing the initialized flag forces the next onlineRosterView call to rebuild from the
     * server.
     */
    private static void resetOnlineRoster() {
        ONLINE_ROSTER.clear();
        ONLINE_ROSTER_VIEWS.clear();
        onlineRosterServer = null;
        onlineRosterInitialized = false;
        onlineRosterRevision = 0L;
    }

	private static CompoundNBT tradeSnapshot(ServerPlayerEntity player, EconomyLedger.TradeSnapshot trade, long now) {
		// A missing trade or any status other than "active" yields the inactive shape instead of
		// partial data.
		if (trade == null || !"active".equals(trade.getStatus()))
			return emptyTrade();
		UUID me = player.func_110124_au();
		boolean first = trade.getFirstPlayer().equals(me);
		// Every field below is mirrored from this player's side, so a trade this player is not in
		// must fail loudly.
		if (!first && !trade.getSecondPlayer().equals(me))
			throw new IllegalStateException("Ledger exposed a trade to a non-participant.");
		UUID peerId = first ? trade.getSecondPlayer() : trade.getFirstPlayer();
		EconomyLedger.OfferSnapshot mine = first ? trade.getFirstOffer() : trade.getSecondOffer();
		EconomyLedger.OfferSnapshot theirs = first ? trade.getSecondOffer() : trade.getFirstOffer();
		CompoundNBT s = new CompoundNBT();
		s.func_74757_a("active", true);
		s.func_74778_a("trade_id", trade.getTradeId().toString());
		s.func_74772_a("revision", trade.getRevision());
		s.func_74768_a("price_version", trade.getPriceVersion());
		// trades expire five minutes after their last update
		long expires = 300_000L - Math.max(0L, now - trade.getUpdatedAt());
		// Rounds up to whole seconds, so 298,500 ms left shows as 299. Negative remainders clamp
		// to 0.
		s.func_74772_a("expires_seconds", Math.max(0L, (expires + 999L) / 1000L));
		s.func_186854_a("partner_id", peerId);
		// With no server or an offline partner, the name falls back to the partner's UUID string.
		ServerPlayerEntity peer = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(peerId);
		s.func_74778_a("partner_name", peer == null ? peerId.toString() : peer.func_146103_bH().getName());
		s.func_74772_a("required_fee", trade.getRequiredFee());
		s.func_74772_a("my_fee", mine.getFeeContribution());
		s.func_74772_a("their_fee", theirs.getFeeContribution());
		s.func_74772_a("my_ryo", mine.getOfferedRyo());
		s.func_74772_a("their_ryo", theirs.getOfferedRyo());
		s.func_74772_a("my_cc", mine.getOfferedCc());
		s.func_74772_a("their_cc", theirs.getOfferedCc());
		s.func_74757_a("my_locked", first ? trade.isFirstLocked() : trade.isSecondLocked());
		s.func_74757_a("their_locked", first ? trade.isSecondLocked() : trade.isFirstLocked());
		s.func_218657_a("my_assets", offeredAssets(mine.getAssets()));
		s.func_218657_a("their_assets", offeredAssets(theirs.getAssets()));
		return s;
	}

	/**
	 * Carries the same keys as a live snapshot except partner_id, so readers should check "active"
	 * before reading a partner UUID.
	 */
	private static CompoundNBT emptyTrade() {
		CompoundNBT s = new CompoundNBT();
		s.func_74757_a("active", false);
		s.func_74778_a("trade_id", "");
		s.func_74772_a("revision", 0L);
		s.func_74768_a("price_version", 6);
		s.func_74772_a("expires_seconds", 0L);
		s.func_74778_a("partner_name", "");
		s.func_74772_a("required_fee", 0L);
		s.func_74772_a("my_fee", 0L);
		s.func_74772_a("their_fee", 0L);
		s.func_74772_a("my_ryo", 0L);
		s.func_74772_a("their_ryo", 0L);
		s.func_74772_a("my_cc", 0L);
		s.func_74772_a("their_cc", 0L);
		s.func_74757_a("my_locked", false);
		s.func_74757_a("their_locked", false);
		s.func_218657_a("my_assets", new ListNBT());
		s.func_218657_a("their_assets", new ListNBT());
		return s;
	}

	private static ListNBT offeredAssets(Map<VirtualAssetKey, Long> assets) {
		// Sorting gives both sides a stable order across refreshes. Entries whose quantity is zero
		// or less are left out.
		List<VirtualAssetKey> keys = new ArrayList<>(assets.keySet());
		Collections.sort(keys);
		ListNBT values = new ListNBT();
		for (VirtualAssetKey key : keys) {
			long quantity = quantity(assets, key);
			if (quantity > 0L)
				values.add(assetTag(key, quantity, 0L));
		}
		return values;
	}

	private static ListNBT invitations(ServerPlayerEntity player, EconomyLedger economy, long now) {
		ListNBT values = new ListNBT();
		List<EconomyLedger.InvitationSnapshot> invitations = economy.getInvitations(player.func_110124_au(), now);
		for (EconomyLedger.InvitationSnapshot invitation : invitations) {
			// only invitations addressed to this player are shown
			if (!invitation.getRecipient().equals(player.func_110124_au())) {
				continue;
			}
			CompoundNBT value = new CompoundNBT();
			value.func_74778_a("invitation_id", invitation.getInvitationId().toString());
			value.func_186854_a("from_id", invitation.getSender());
			ServerPlayerEntity sender = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(invitation.getSender());
			value.func_74778_a("from_name", sender == null ? invitation.getSender().toString() : sender.func_146103_bH().getName());
			// Already-expired invitations are kept but show 0 seconds.
			long expires = invitation.getExpiresAt() - now;
			value.func_74772_a("expires_seconds", Math.max(0L, (expires + 999L) / 1000L));
			values.add(value);
		}
		return values;
	}

	/**
	 * Entries keep the order the ledger supplied.
	 */
	private static ListNBT activity(List<EconomyLedger.ActivitySnapshot> snapshot) {
		ListNBT values = new ListNBT();
		for (EconomyLedger.ActivitySnapshot item : snapshot) {
			CompoundNBT value = new CompoundNBT();
			value.func_74778_a("transaction_id", item.getTransactionId().toString());
			value.func_74778_a("type", item.getType());
			value.func_74778_a("title", activityTitle(item.getType()));
			value.func_74778_a("detail", item.getDetail());
			value.func_74772_a("timestamp", item.getOccurredAt());
			values.add(value);
		}
		return values;
	}

	/**
	 * Each kind fills a single slot. If several intents share a kind, the last one in the list
	 * wins. Unknown kinds are ignored, and kinds with no intent stay inactive.
	 */
	private static void putIntents(CompoundNBT data, ServerPlayerEntity player, EconomyLedger economy, long now) {
		CompoundNBT transfer = emptyIntent();
		CompoundNBT purchase = emptyIntent();
		CompoundNBT open = emptyIntent();
		List<EconomyLedger.IntentSnapshot> intents = economy.getIntents(player.func_110124_au(), now);
		for (EconomyLedger.IntentSnapshot intent : intents) {
			CompoundNBT value = new CompoundNBT();
			value.func_74757_a("active", true);
			value.func_74778_a("intent_id", intent.getIntentId().toString());
			value.func_74772_a("amount", intent.getAmount());
			value.func_74772_a("price", intent.getPrice());
			value.func_74772_a("expires_seconds", Math.max(0L, (intent.getExpiresAt() - now + 999L) / 1000L));
			value.func_74778_a("product_id", intent.getProductId());
			// Preset so the key exists even when an intent has no target. target_id is only
			// written when a target is present.
			value.func_74778_a("target_name", "");
			if (intent.getTarget() != null) {
				value.func_186854_a("target_id", intent.getTarget());
				ServerPlayerEntity target = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(intent.getTarget());
				value.func_74778_a("target_name", target == null ? intent.getTarget().toString() : target.func_146103_bH().getName());
			}
			if ("direct_ryo".equals(intent.getKind()))
				transfer = value;
			else if ("enhanced_purchase".equals(intent.getKind()))
				purchase = value;
			else if ("enhanced_open".equals(intent.getKind()))
				open = value;
		}
		data.func_218657_a("transfer_intent", transfer);
		data.func_218657_a("purchase_intent", purchase);
		data.func_218657_a("open_intent", open);
	}

	private static CompoundNBT emptyIntent() {
		CompoundNBT value = new CompoundNBT();
		value.func_74757_a("active", false);
		value.func_74778_a("intent_id", "");
		value.func_74778_a("target_name", "");
		value.func_74778_a("product_id", "");
		value.func_74772_a("amount", 0L);
		value.func_74772_a("price", 0L);
		value.func_74772_a("expires_seconds", 0L);
		return value;
	}

	public static void handleAction(ServerPlayerEntity player, String action, CompoundNBT payload) {
		// Nothing happens without a player attached to a server.
		if (player == null || player.func_184102_h() == null) return;
		// The context string is built only when diagnostics are on, in the form
		// "<dimension>|action=<action>".
		String diagnosticContext = IceeServerDiagnostics.isEnabled()
				? (player.field_70170_p instanceof ServerWorld
						? IceeServerDiagnostics.dimension((ServerWorld) player.field_70170_p) : "unknown")
						+ "|action=" + (action == null ? "null" : action)
				: "";
		try (IceeServerDiagnostics.Scope diagnostic = IceeServerDiagnostics.begin("economy.action", 1L,
				diagnosticContext)) {
			long now = System.currentTimeMillis();
			// Rate-limited actions are dropped silently, before the ledger is touched.
			if (!tryActionRate(player.func_110124_au(), now)) return;
			EconomyLedger current = ledger(player, true);
			// A missing or read-only ledger refuses every action, and the player is told why.
			if (current == null || current.isReadOnly()) {
				message(player, economyUnavailable(current));
				return;
			}
			try {
				action = safeAction(action);
				CompoundNBT values = payload == null ? new CompoundNBT() : payload;
				// Every action needs a request_id. It becomes the receipt key "request:" + id, so
				// a resent request can be matched to the receipt it already produced.
				UUID requestId = requireRequestId(values);
				UUID actor = player.func_110124_au();
				UUID affectedPlayer = null;
				if ("consume_rinnegan_history".equals(action)) {
					requireExactFields(values, "request_id");
					current.consumeRinneganPathHistory(actor, RinneganPathProgression.hasBaseRinnegan(player), "request:" + requestId, now);
					message(player, "Rinnegan Path History consumed. Your permanent Path boost increased by +100%.");
				} else if ("set_rinnegan_boost".equals(action)) {
					requireExactFields(values, "request_id", "enabled");
					// "enabled" must be a byte tag (NBT type 1) holding 0 or 1. Any other tag type
					// or value is rejected before it is read as a boolean.
					if (!values.func_150297_b("enabled", TAG_BYTE) || values.func_74771_c("enabled") < 0 || values.func_74771_c("enabled") > 1) throw new IllegalArgumentException("A boost toggle boolean is required.");
					current.setRinneganBoostEnabled(actor, values.func_74767_n("enabled"), "request:" + requestId, now);
				} else if ("acknowledge_reveal".equals(action)) {
					requireExactFields(values, "request_id", "batch_id");
					UUID batchId = requireUuidString(values, "batch_id");
					current.acknowledgeReveal(actor, batchId, requestId);
					message(player, "Reveal collected. The result was already secured.");
				} else if ("review_open".equals(action)) {
					requireExactFields(values, "request_id", "asset_key", "count");
					VirtualAssetKey credit = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					if (!credit.isOpenCredit()) throw new IllegalArgumentException(
							"Only unopened roll credits or Summoning Contracts can be reviewed.");
					requireContractOpeningAllowed(player, credit);
					int count = requireInt(values, "count", 1, 20);
					long sequenceBefore = current.getSequence();
					current.createEnhancedOpenIntent(actor, credit, count, now);
					// An unchanged sequence means the ledger recorded nothing new. The method then
					// returns with no message, sync or snapshot request.
					if (current.getSequence() == sequenceBefore) return;
					message(player, "Review opening " + count + " "
							+ (credit.equals(VirtualAssetKey.summoningContract()) ? "Summoning Contract"
							: credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced DNA roll"
							: "enhanced clan reroll") + " credit(s).");
				} else if ("confirm_open".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					long sequenceBefore = current.getSequence();
					// Contract-opening eligibility is checked only when the intent being confirmed
					// is a Summoning Contract; other intents skip it.
					for (EconomyLedger.IntentSnapshot intent : current.getIntents(actor, now)) {
						if (intent.getIntentId().equals(requireUuidString(values, "intent_id"))
								&& VirtualAssetKey.summoningContract().serialize().equals(intent.getProductId()))
							requireContractOpeningAllowed(player, VirtualAssetKey.summoningContract());
					}
					EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedOpenIntent(actor,
							requireUuidString(values, "intent_id"), now, RANDOM,
							RinneganPathProgression.hasBaseRinnegan(player));
					// This runs before the sequence check, so contracts are reconciled even when
					// the confirm was a replay.
					reconcileSummonContracts(player, current);
					if (current.getSequence() == sequenceBefore) return;
					message(player,
							receipt.getAsset() != null
									&& receipt.getAsset().getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
									? "Enhanced DNA results are ready to reveal."
									: VirtualAssetKey.summoningContract().equals(receipt.getAsset())
									? "Summoning Contract results are ready to reveal."
									: "Enhanced clan results are ready to reveal.");
				} else if ("apply_asset".equals(action)) {
					requireExactFields(values, "request_id", "asset_key");
					VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					if (asset.isOpenCredit())
						throw new IllegalArgumentException("Enhanced credits must use the reviewed open flow.");
					EconomyLedger.ReceiptSnapshot receipt;
					if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
						receipt = current.beginEnhancedDnaApplication(actor, asset,
								BossDropUnlockAdapter.isAlreadyUnlocked(player, asset), "request:" + requestId, now,
								RANDOM);
					} else if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
						String receiptKey = "request:" + requestId;
						boolean alreadyUnlocked = BossDropUnlockAdapter.isAlreadyUnlocked(player, asset);
						// A prior receipt marks a replay. Eligibility is checked only on the first
						// request, so a retry still resolves after the unlock state has changed.
						EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
						if (prior == null) BossDropUnlockAdapter.requireApplicationEligibility(player, asset);
						boolean tsuchigumoImplant = isTsuchigumoClanImplant(asset);
						boolean replayingHyugaRedemption = isHyugaProgressRedemption(prior);
						boolean hyugaImplant = isHyugaClanImplant(asset);
						boolean hyugaProgressAvailable = hyugaImplant
								&& hasHyugaProgressRedemptionCapacity(player, current);
						if (isYamatoClanImplant(asset)) {
							receipt = beginYamatoImplantApplication(player, current, asset, receiptKey, now);
						} else if (tsuchigumoImplant) {
							receipt = current.beginTsuchigumoUpgradeApplication(actor, asset,
									hasTsuchigumoUpgradeCapacity(player, current), receiptKey, now);
						} else if (hyugaImplant && alreadyUnlocked && (prior == null || replayingHyugaRedemption)) {
							receipt = current.beginHyugaProgressRedemption(actor, asset, hyugaProgressAvailable,
									receiptKey, now);
						} else {
							// The pending-unlock check applies only to a first request for a
							// locked Hyuga implant with no progress capacity.
							if (hyugaImplant && !alreadyUnlocked && prior == null && !hyugaProgressAvailable)
								requireNoPendingHyugaUnlockApplication(player, current);
							receipt = current.beginClanImplantApplication(actor, asset, alreadyUnlocked,
									hyugaProgressAvailable, receiptKey, now);
						}
					} else if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
						throw new IllegalArgumentException(
								"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
					} else {
						throw new IllegalArgumentException("This enhanced asset must be opened, not implanted.");
					}
					// By now the ledger holds the receipt. If delivery fails, the player is synced
					// and a snapshot is requested so the menu shows the pending state. The failure
					// is then rethrown for the outer handler to report.
					try {
						handleAssetApplication(player, current, receipt);
					} catch (RuntimeException deliveryFailure) {
						syncPlayer(player);
						try {
							IceeMenuSnapshotScheduler.request(player, false, "enhanced asset delivery pending");
						} catch (RuntimeException ignored) {
							// A failed snapshot request is ignored; the delivery failure is rethrown below.
						}
						throw deliveryFailure;
					}
				} else if ("invite_trade".equals(action)) {
					requireExactFields(values, "request_id", "target_uuid");
					UUID target = requireUuidString(values, "target_uuid");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// On a replay the target comes from the stored receipt, not the payload, so a
					// resent request cannot point the invitation at someone else.
					if (replay != null && replay.getTarget() != null) target = replay.getTarget();
					// Only a first request must name another player who is online. A replay just
					// looks the target up, which gives null when that player is offline.
					ServerPlayerEntity targetPlayer = replay == null ? requireOnlineOther(player, target)
							: player.func_184102_h().func_184103_al().func_177451_a(target);
					current.inviteTrade(actor, target, now, requestId);
					affectedPlayer = target;
					String targetName = targetPlayer == null ? target.toString()
							: targetPlayer.func_146103_bH().getName();
					message(player, "Trade invitation sent to " + targetName + ".");
					// The target is told only on the first request, so a replay does not notify
					// them twice.
					if (replay == null)
						message(targetPlayer,
								player.func_146103_bH().getName() + " invited you to a secure trade.");
				} else if ("accept_invite".equals(action)) {
					requireExactFields(values, "request_id", "invitation_id");
					UUID invitationId = requireUuidString(values, "invitation_id");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// The invitation is looked up, and the sender checked online, only on the
					// first request.
					if (replay == null) {
						EconomyLedger.InvitationSnapshot invitation = findInvitation(current, actor, invitationId,
								now);
						requireOnlineOther(player, invitation.getSender());
						affectedPlayer = invitation.getSender();
					}
					current.acceptTrade(actor, invitationId, now, requestId);
					EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
					// The receipt's target takes precedence over the sender found above.
					affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
					message(player, "Secure trade opened.");
					if (replay == null)
						messageOnline(affectedPlayer,
								player.func_146103_bH().getName() + " accepted your trade invitation.");
				} else if ("decline_invite".equals(action)) {
					requireExactFields(values, "request_id", "invitation_id");
					UUID invitationId = requireUuidString(values, "invitation_id");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					if (replay == null)
						affectedPlayer = findInvitation(current, actor, invitationId, now).getSender();
					current.declineTrade(actor, invitationId, now, requestId);
					EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
					affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
					message(player, "Trade invitation declined.");
					if (replay == null)
						messageOnline(affectedPlayer,
								player.func_146103_bH().getName() + " declined your trade invitation.");
				} else if ("set_trade_asset".equals(action)) {
					requireExactFields(values, "request_id", "trade_id", "revision", "asset_key", "quantity");
					UUID tradeId = requireUuidString(values, "trade_id");
					long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
					VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					long quantity = requireLong(values, "quantity", 0L, 1_000_000_000L);
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// The ledger takes the whole offer, so it is rebuilt from this player's
					// current offer with one asset changed. A quantity of 0 removes the asset.
					// LinkedHashMap keeps the existing order.
					Map<VirtualAssetKey, Long> assets = new LinkedHashMap<>();
					long offeredRyo = 0L;
					long feeContribution = 0L;
					// On a replay the offer is not rebuilt; only the affected player is taken from
					// the receipt.
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
						EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
						assets.putAll(mine.getAssets());
						offeredRyo = mine.getOfferedRyo();
						feeContribution = mine.getFeeContribution();
						if (quantity == 0L) assets.remove(asset);
						else assets.put(asset, quantity);
					} else {
						affectedPlayer = replay.getTarget();
					}
					current.replaceTradeOffer(actor, tradeId, revision, assets, offeredRyo, feeContribution, now,
							requestId);
				} else if ("set_trade_ryo".equals(action) || "set_trade_cc".equals(action)
						|| "set_trade_fee".equals(action)) {
					requireExactFields(values, "request_id", "trade_id", "revision", "amount");
					UUID tradeId = requireUuidString(values, "trade_id");
					long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
					// CC is capped at Integer.MAX_VALUE (2,147,483,647). Ryo and fee are capped at
					// 9,000,000,000,000,000, just under Long.MAX_VALUE.
					long amount = requireLong(values, "amount", 0L,
							"set_trade_cc".equals(action) ? Integer.MAX_VALUE : 9_000_000_000_000_000L);
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					Map<VirtualAssetKey, Long> assets = Collections.emptyMap();
					long offeredRyo = 0L;
					long offeredCc = 0L;
					long feeContribution = 0L;
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
						EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
						assets = mine.getAssets();
						offeredRyo = mine.getOfferedRyo();
						offeredCc = mine.getOfferedCc();
						feeContribution = mine.getFeeContribution();
					} else {
						affectedPlayer = replay.getTarget();
					}
					// Only the amount named by the action changes; the other amounts and the
					// assets carry over from the current offer.
					current.replaceTradeOffer(actor, tradeId, revision, assets,
							"set_trade_ryo".equals(action) ? amount : offeredRyo,
							"set_trade_cc".equals(action) ? amount : offeredCc,
							"set_trade_fee".equals(action) ? amount : feeContribution, now, requestId);
				} else if ("lock_trade".equals(action)) {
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
					EconomyLedger.TradeActionResult result = current.lockTrade(actor, tradeId, revision, now,
							requestId);
					// "committed" means this lock completed the trade; any other outcome leaves it
					// waiting on the other side.
					message(player, "committed".equals(result.getOutcome()) ? "Trade committed atomically."
							: "Trade locked. Waiting for the other player.");
				} else if ("cancel_trade".equals(action)) {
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
				} else if ("send_ryo_intent".equals(action)) {
					requireExactFields(values, "request_id", "target_uuid", "amount");
					UUID target = requireUuidString(values, "target_uuid");
					ServerPlayerEntity targetPlayer = requireOnlineOther(player, target);
					long amount = requireLong(values, "amount", 1L, 9_000_000_000_000_000L);
					long sequenceBefore = current.getSequence();
					current.createDirectRyoTransferIntent(actor, target, amount, now);
					if (current.getSequence() == sequenceBefore) return;
					message(player, "Review the irreversible transfer of " + amount + " Ryo to "
							+ targetPlayer.func_146103_bH().getName() + ".");
				} else if ("confirm_ryo_transfer".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					UUID intentId = requireUuidString(values, "intent_id");
					// If the intent exists and has a target, that target must be online before
					// confirming. Otherwise the ledger decides.
					EconomyLedger.IntentSnapshot intent = current.getIntent(intentId);
					if (intent != null && intent.getTarget() != null) {
						requireOnlineOther(player, intent.getTarget());
						affectedPlayer = intent.getTarget();
					}
					long sequenceBefore = current.getSequence();
					EconomyLedger.ReceiptSnapshot receipt = current.confirmDirectRyoTransfer(actor, intentId, now);
					if (current.getSequence() == sequenceBefore) return;
					affectedPlayer = receipt.getTarget();
					message(player, "Sent " + receipt.getAmount() + " Ryo.");
					messageOnline(affectedPlayer, player.func_146103_bH().getName() + " sent you " + receipt.getAmount()
							+ " Ryo.");
				} else if ("cancel_ryo_transfer".equals(action) || "cancel_intent".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					current.cancelIntent(actor, requireUuidString(values, "intent_id"), now, requestId);
					message(player, "Confirmation intent cancelled.");
				} else if ("confirm_purchase".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					UUID purchaseIntentId = requireUuidString(values, "intent_id");
					EconomyLedger.IntentSnapshot purchaseIntent = current.getIntent(purchaseIntentId);
					// A retired token purchase is refused even when its intent already exists.
					if (purchaseIntent != null
							&& "tailed_beast_token_1".equals(purchaseIntent.getProductId()))
						throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
					long sequenceBefore = current.getSequence();
					EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedPurchase(actor, purchaseIntentId,
							now);
					if (current.getSequence() == sequenceBefore) return;
					message(player, purchaseConfirmationMessage(receipt));
				} else {
					throw new IllegalArgumentException("Unknown Boss Drops action.");
				}
				// Reached only on success. The actor is synced first, then the other party if
				// online, then a menu snapshot is requested.
				syncPlayer(player);
				if (affectedPlayer != null) syncOnline(affectedPlayer);
				IceeMenuSnapshotScheduler.request(player, false, "boss drops action");
			} catch (RuntimeException exception) {
				// INTENT_PENDING is dropped without a message.
				if (exception instanceof EconomyLedger.EconomyException
						&& ((EconomyLedger.EconomyException) exception).getCode()
						== EconomyLedger.ErrorCode.INTENT_PENDING) return;
				message(player, economyMessage(exception));
				// If the failure left the ledger read-only, the player is synced so the client
				// sees it.
				if (current.isReadOnly()) syncPlayer(player);
			}
		}
	}

	/**
	 * Returns true only when the ledger accepted the grant. A failure is reported to the player
	 * and returns false.
	 */
	public static boolean grantBossEnhancedDna(ServerPlayerEntity player, String dnaResultId, long quantity,
			String encounterPlayerReceipt) {
		if (player == null) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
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
		// Zero or negative quantities return false without touching the ledger.
		if (player == null || quantity <= 0L) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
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

	/**
	 * Grants exactly one enhanced DNA credit.
	 */
	@Deprecated
	public static boolean grantBossEnhancedDnaDraw(ServerPlayerEntity player, String encounterPlayerReceipt) {
		return grantBossEnhancedDnaCredits(player, 1L, encounterPlayerReceipt);
	}

	public static boolean grantBossClanRerollCredits(ServerPlayerEntity player, long quantity,
			String encounterPlayerReceipt) {
		if (player == null) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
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

	public interface MarketDeliveryHandler {
		boolean deliver(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.MarketDeliveryDescriptor delivery);
	}

	public static EconomyLedger.ReceiptSnapshot resolveSinglePlayerBossClanReroll(@Nullable MinecraftServer server,
			@Nullable UUID playerId, @Nullable UUID encounterId) {
		// All three ids are required. A missing one is rejected before the ledger is opened.
		if (server == null || playerId == null || encounterId == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"A server, player, and encounter are required for a single-player boss clan-reroll roll.");
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.ReceiptSnapshot snapshot = current.resolveSinglePlayerBossClanReroll(playerId, encounterId,
				System.currentTimeMillis());
		if (snapshot != null && snapshot.isSuccessful()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			// By this point the ledger has already resolved the roll. This throw only stops local
			// delivery; the caller still gets an exception instead of the snapshot.
			if (player == null)
				throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
						"The single-player boss owner must be online to receive a clan reroll.");
			// The marker is written before grantDropCredits runs, so a repeat call for the same
			// receipt key finds it present and skips the grant. A throw from the grant leaves the
			// marker set, so the credit is never given twice. The overflow check and validation
			// run first so that a rejected grant leaves no marker behind.
			if (markDeliveryAbsent(player, "singleplayer_clan_rolls", snapshot.getReceiptKey())) {
				int currentCredits = ShinobiDnaService.getClanRollCredits(player);
				// Adding one credit to Integer.MAX_VALUE would wrap the count to a negative
				// number, so the grant is refused instead.
				if (currentCredits == Integer.MAX_VALUE)
					throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
							"The clan-reroll credit count cannot accept another reward.");
				SinglePlayerClanRerollAutoOpenService.validateDropCreditGrant(player, 1);
				setDeliveryMarker(player, "singleplayer_clan_rolls", snapshot.getReceiptKey());
				SinglePlayerClanRerollAutoOpenService.grantDropCredits(player, 1);
				try {
					IceeMenuNetwork.sendDropNotification(player, "Clan Reroll Credit",
							"Single-player shinobi boss", "Rare Drop", 0xFFCF80FF, 1);
				} catch (RuntimeException ignored) {
				}
			}
			// The snapshot is sent even when the marker was already set, so a repeated call still
			// refreshes the menu without granting anything.
			try {
				IceeMenuNetwork.sendSnapshot(player, false);
			} catch (RuntimeException ignored) {
			}
		}
		return snapshot;
	}

	public static EconomyLedger.ReceiptSnapshot resolveEnhancedClanWaveReroll(@Nullable MinecraftServer server,
			@Nullable UUID playerId, @Nullable UUID sessionId, int wave) {
		if (server == null || playerId == null || sessionId == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"A server, player, and session are required for an Enhanced Clan wave roll.");
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.ReceiptSnapshot snapshot = current.resolveEnhancedClanWaveReroll(playerId, sessionId, wave,
				System.currentTimeMillis());
		ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
		// An offline player or a null snapshot gets no messages, but the snapshot is still
		// returned.
		if (player != null && snapshot != null) {
			// The chance text is computed once and shown in both the success and the failure
			// message.
			String chance = EconomyLedger.enhancedClanWaveRerollChance(wave);
			if (snapshot.isSuccessful()) {
				try {
					syncPlayer(player);
				} catch (RuntimeException ignored) {
				}
				try {
					IceeMenuSnapshotScheduler.request(player, false, "enhanced clan wave reward");
				} catch (RuntimeException ignored) {
				}
				try {
					IceeMenuNetwork.sendDropNotification(player, "Enhanced Clan Reroll Credit",
							"Enhanced Clan Gauntlet wave " + wave, "Rare Drop", 0xFFE7BC62, 1);
				} catch (RuntimeException ignored) {
				}
				message(player, "Wave " + wave + " drop: Enhanced Clan Reroll Credit received! (" + chance + " chance)");
			} else {
				message(player, "Wave " + wave + " cleared - no Enhanced Clan Reroll Credit (" + chance + " chance).");
			}
		}
		return snapshot;
	}

	public static EconomyLedger.PersistentBossRewardSnapshot resolvePersistentBossReward(
			@Nullable ServerPlayerEntity killer, @Nullable UUID encounterId, @Nullable String siteId) {
		if (killer == null || killer.func_184102_h() == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"An online final killer is required for a persistent boss reward.");
		EconomyLedger current = ledger(killer, true);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.PersistentBossRewardSnapshot result = current.resolvePersistentBossReward(siteId, encounterId,
				killer.func_110124_au(), System.currentTimeMillis(), killer.func_71121_q().func_82737_E());
		publishPersistentBossRewardBestEffort(killer, result);
		return result;
	}

	public static EconomyLedger.PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID finalKillerId, long totalDamageUnits,
			List<EconomyLedger.PersistentBossParticipantRow> participants, long resolvedGameTick) {
		// A null server makes ensureLedger return null, so missing input is reported here as
		// STORAGE_FAILURE rather than INVALID_REQUEST.
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.PersistentBossRewardSettlementSnapshot result = current.settlePersistentBossRewards(siteId,
				encounterId, finalKillerId, totalDamageUnits, participants, System.currentTimeMillis(), resolvedGameTick);
		publishPersistentBossSettlementBestEffort(server, result);
		return result;
	}

	private static void publishPersistentBossSettlementBestEffort(MinecraftServer server,
			EconomyLedger.PersistentBossRewardSettlementSnapshot result) {
		// A cancelled settlement publishes nothing, and a null server or null result does the
		// same.
		if (server == null || result == null || result.isCancelled())
			return;
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		VirtualAssetKey guaranteedBonus = definition.getGuaranteedBonusAsset();
		for (EconomyLedger.PersistentBossParticipantRewardSnapshot participant : result.getParticipants()) {
			// Offline participants are skipped. The settlement has already run in the ledger, so
			// only their notifications are lost.
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.getPlayerId());
			if (player == null)
				continue;
			// Each publish step is wrapped on its own, so one failing notification does not stop
			// the messages or the other participants.
			try {
				syncPlayer(player);
			} catch (RuntimeException ignored) {
			}
			try {
				IceeMenuSnapshotScheduler.request(player, false, "persistent boss contribution reward");
			} catch (RuntimeException ignored) {
			}
			// The guaranteed bonus is announced to every online participant, whether or not they
			// were awarded. An awarded participant therefore gets two notifications.
			if (guaranteedBonus != null) {
				try {
					IceeMenuNetwork.sendDropNotification(player, definition.getGuaranteedBonusDisplayName(),
							definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
				} catch (RuntimeException ignored) {
				}
				try {
					message(player, persistentBossGuaranteedBonusMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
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
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		VirtualAssetKey guaranteedBonus = definition.getGuaranteedBonusAsset();
		try {
			syncPlayer(killer);
		} catch (RuntimeException ignored) {
		}
		try {
			IceeMenuSnapshotScheduler.request(killer, false, "persistent boss reward");
		} catch (RuntimeException ignored) {
		}
		if (guaranteedBonus != null) {
			try {
				IceeMenuNetwork.sendDropNotification(killer, definition.getGuaranteedBonusDisplayName(),
						definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
			} catch (RuntimeException ignored) {
			}
			try {
				message(killer, persistentBossSingleGuaranteedBonusMessage(definition));
			} catch (RuntimeException ignored) {
			}
		}
		if (result.isAwarded()) {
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
	}

	public static EconomyLedger.PersistentBossRewardSnapshot cancelPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID adminActorId) {
		// A null server ends up as STORAGE_FAILURE here as well, before the overworld lookup.
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		// Without an overworld, the cancellation is stamped with game tick 0.
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return current.cancelPersistentBossReward(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId, System.currentTimeMillis(),
				overworld == null ? 0L : overworld.func_82737_E());
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID adminActorId, long resolvedGameTick) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.cancelPersistentBossRewardTerminal(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId, System.currentTimeMillis(), resolvedGameTick);
	}

	/**
	 * This overload takes the resolved tick from overworld game time, or 0 when the overworld is
	 * unavailable.
	 */
	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			@Nullable MinecraftServer server,
			@Nullable UUID encounterId, @Nullable String siteId, @Nullable UUID adminActorId) {
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return cancelPersistentBossRewardTerminal(server, encounterId, siteId, adminActorId,
				overworld == null ? 0L : overworld.func_82737_E());
	}

	@Nullable
	public static EconomyLedger.PersistentBossRewardSnapshot getPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getPersistentBossReward(siteId, encounterId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossTerminalSnapshot getPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getPersistentBossRewardTerminal(siteId, encounterId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossRewardSnapshot getLatestPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getLatestPersistentBossReward(siteId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossTerminalSnapshot getLatestPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getLatestPersistentBossRewardTerminal(siteId);
	}

	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot resolveEnhancedClanWorldBossReward(
			@Nullable ServerPlayerEntity killer, @Nullable UUID encounterId) {
		// The enhanced clan world boss is the persistent boss reward under the fixed site id
		// "enhanced_clan_world".
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(
				resolvePersistentBossReward(killer, encounterId, "enhanced_clan_world"));
	}

	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot cancelEnhancedClanWorldBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable UUID adminActorId) {
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(cancelPersistentBossReward(server, encounterId,
				"enhanced_clan_world", adminActorId));
	}

	@Nullable
	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot getEnhancedClanWorldBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId) {
		EconomyLedger.PersistentBossRewardSnapshot snapshot = getPersistentBossReward(server, encounterId,
				"enhanced_clan_world");
		return snapshot == null ? null : new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(snapshot);
	}

	/**
	 * Sets the market delivery marker for a receipt that is still pending for this player.
	 */
	public static boolean markMarketDeliveryApplied(@Nullable ServerPlayerEntity player, @Nullable String receiptKey) {
		EconomyLedger current = ledger(player, true);
		// A read-only or unavailable ledger never sets a marker. The method returns false instead.
		if (current == null || current.isReadOnly() || player == null)
			return false;
		try {
			EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
			if (!isPendingMarketReceipt(player, receipt))
				return false;
			setDeliveryMarker(player, "market_items", receipt.getReceiptKey());
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public static boolean isMarketDeliveryMarked(@Nullable ServerPlayerEntity player, @Nullable String receiptKey) {
		if (player == null || receiptKey == null)
			return false;
		// A marker counts as present only when its stored session text is non-empty.
		return !deliveryMarkerSession(player, "market_items", receiptKey).isEmpty();
	}

	public static void reconcileMarketDeliveries(@Nullable ServerPlayerEntity player,
			@Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		reconcileMarketDeliveries(player, null, handler, loginBoundary);
	}

	/**
	 * Reconciles the player's market receipts against their delivery markers, using the given
	 * handler for receipts that still need delivery.
	 */
	public static void reconcileMarketDeliveries(@Nullable ServerPlayerEntity player,
			@Nullable String marketSource, @Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly() || player == null)
			return;
		reconcileMarketDeliveries(player, current, marketSource, handler, loginBoundary);
	}

	/**
	 * Copies the persisted delivery markers from the original player entity to its clone, then
	 * removes retired tailed-beast markers from the clone.
	 */
	public static void copyDeliveryMarkers(@Nullable ServerPlayerEntity original,
			@Nullable ServerPlayerEntity clone) {
		if (original == null || clone == null)
			return;
		CompoundNBT source = original.getPersistentData();
		// Markers are copied only if the original holds them. A clone without them keeps whatever
		// it already has.
		if (source.func_150297_b("iceeramen_economy_delivery_markers", TAG_COMPOUND)) {
			CompoundNBT markers = source.func_74775_l("iceeramen_economy_delivery_markers").func_74737_b();
			clone.getPersistentData().func_218657_a("iceeramen_economy_delivery_markers", markers);
		}
		// Resolving the ledger for the clone's server can rebind the shared ledger if that server
		// differs from the bound one.
		EconomyLedger current = ensureLedger(clone.func_184102_h());
		if (current != null)
			removeRetiredTailedBeastDeliveryMarkers(clone, current);
	}

	/**
	 * With migrate set, an account whose CC has not been migrated gets the legacy value moved into
	 * the ledger. Read-only ledgers skip this step.
	 */
	private static EconomyLedger ledger(ServerPlayerEntity player, boolean migrate) {
		if (player == null || player.func_184102_h() == null)
			return null;
		EconomyLedger current = ensureLedger(player.func_184102_h());
		if (current == null || !migrate || current.isReadOnly())
			return current;
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated()) {
			// Negative legacy balances are clamped, so a stored -5 migrates as 0.
			long legacyCc = Math.max(0, ShinobiCurrencyService.getData(player).func_74762_e("cc"));
			try {
				current.migrateCc(player.func_110124_au(), legacyCc);
			} catch (EconomyLedger.EconomyException exception) {
				// A failed migration is recorded in openFailure, but the ledger is still returned
				// and callers carry on.
				openFailure = safeText(exception.getMessage(), 512, "CC migration failed.");
			}
		}
		return current;
	}

	public static CcSpendingReport getCcSpendingReport(@Nullable MinecraftServer server, @Nullable UUID playerId) {
		EconomyLedger current = ensureLedger(server);
		// Unlike the read-only getters, the spending report is refused on a read-only ledger.
		if (current == null || current.isReadOnly())
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getCcSpendingReport(playerId);
	}

	private static EconomyLedger ensureLedger(MinecraftServer server) {
		if (server == null)
			return null;
		if (ledger != null && boundServer == server)
			return ledger;
		// Only one ledger is kept, bound to one server instance. A different server closes the old
		// ledger first, and any close failure is ignored so the new one can still open.
		if (ledger != null && boundServer != server) {
			try {
				ledger.close();
			} catch (IOException ignored) {
			}
			ledger = null;
		}
		// The roster and mission cursor are reset only when the server actually changes, not on
		// every reopen attempt.
		if (boundServer != server) {
			resetOnlineRoster();
			resetMissionRyoCursor();
		}
		// boundServer is updated even when open fails. A later call with the same server finds
		// ledger null and retries the open, but it does not reset the roster or cursor again.
		boundServer = server;
		try {
			ledger = EconomyLedger.open(server.func_240776_a_(FolderName.field_237253_i_));
			openFailure = "";
		} catch (IOException | RuntimeException exception) {
			ledger = null;
			// openFailure is cleared only by a successful open. The text is capped by safeText at
			// 400 characters, with the exception class name as the fallback argument.
			openFailure = "Economy storage could not open safely: "
					+ safeText(exception.getMessage(), 400, exception.getClass().getSimpleName());
		}
		return ledger;
	}

	/**
	 * Sync is best-effort: both a missing server and a send failure are silently ignored.
	 */
	private static void syncPlayer(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		try {
			IceeMenuNetwork.sendBossDropState(player, createSnapshot(player));
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleFacilityUpgradeEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null)
			return;
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleMarketEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null)
			return;
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * This uses the bound server, so it does nothing before any ledger has been bound. A failure
	 * from the scheduler request is not caught here and propagates to the caller.
	 */
	private static void syncOnline(UUID playerId) {
		if (playerId == null || boundServer == null)
			return;
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null) {
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "boss drops peer update");
		}
	}

	private static void messageOnline(UUID playerId, String text) {
		if (playerId == null || boundServer == null)
			return;
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null)
			message(player, text);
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
		while (missionRyoBatchCursor < missionRyoBatch.size() && processed < MAX_MISSION_RYO_REWARDS_PER_RECONCILE) {
			if (processed > 0 && System.nanoTime() - started >= MISSION_RYO_RECONCILE_BUDGET_NANOS)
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

    private static VirtualAssetKey deliveryAsset(EconomyLedger.ReceiptSnapshot receipt) {
        if (receipt == null || receipt.getAsset() == null) {
            throw new IllegalStateException("Asset application receipt is missing its source asset.");
        }
        if (receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
            throw new IllegalStateException(
                    "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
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
            IceeMenuNetwork.sendRollReveal(player,
                    BossDropAssetPresentation.createEnhancedDnaInjectionReveal(
                            receipt.getAsset(),
                            receipt.isSuccessful(),
                            receipt.getTransactionId()));
        } catch (RuntimeException presentationFailure) {
            // The reveal is presentation only; a failure here does not affect the receipt.
        }
    }

    private static boolean markDeliveryAbsent(ServerPlayerEntity player, String category, String receipt) {
        return deliveryMarkerSession(player, category, receipt).isEmpty();
    }

    private static String deliveryMarkerSession(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT root = player.getPersistentData();
        if (!root.func_150297_b("iceeramen_economy_delivery_markers", TAG_COMPOUND)) {
            return "";
        }
        CompoundNBT markers = root.func_74775_l("iceeramen_economy_delivery_markers");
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

    static void endConnectionSession(ServerPlayerEntity player) {
        if (player != null) {
            CONNECTION_SESSIONS.remove(player.func_110124_au());
        }
    }

    static boolean isUnlockDeliveryMarked(ServerPlayerEntity player, String receiptKey) {
        return player != null && receiptKey != null
                && !deliveryMarkerSession(player, "unlocks", receiptKey).isEmpty();
    }

    private static void setDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT persistent = player.getPersistentData();
        CompoundNBT markers = persistent.func_150297_b("iceeramen_economy_delivery_markers", TAG_COMPOUND)
                ? persistent.func_74775_l("iceeramen_economy_delivery_markers") : new CompoundNBT();
        CompoundNBT values = markers.func_150297_b(category, TAG_COMPOUND) ? markers.func_74775_l(category) : new CompoundNBT();
        values.func_74778_a(receipt, currentConnectionSession(player));
        markers.func_218657_a(category, values);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
    }

    private static void removeDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b("iceeramen_economy_delivery_markers", TAG_COMPOUND)) {
            return;
        }
        CompoundNBT markers = persistent.func_74775_l("iceeramen_economy_delivery_markers");
        if (!markers.func_150297_b(category, TAG_COMPOUND)) {
            return;
        }
        CompoundNBT values = markers.func_74775_l(category);
        values.func_82580_o(receipt);
        markers.func_218657_a(category, values);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
    }

    private static void removeRetiredTailedBeastDeliveryMarkers(ServerPlayerEntity player, EconomyLedger current) {
        if (player == null || current == null) {
            return;
        }
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b("iceeramen_economy_delivery_markers", TAG_COMPOUND)) {
            return;
        }
        CompoundNBT markers = persistent.func_74775_l("iceeramen_economy_delivery_markers");
        if (!markers.func_150297_b("unlocks", TAG_COMPOUND)) {
            return;
        }
        CompoundNBT unlocks = markers.func_74775_l("unlocks");
        for (String receiptKey : new ArrayList<>(unlocks.func_150296_c())) {
            try {
                EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
                if (receipt != null && receipt.getAsset() != null
                        && receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
                    unlocks.func_82580_o(receiptKey);
                }
            } catch (RuntimeException foreignOrMalformedMarker) {
                // Markers that cannot be resolved are left in place.
            }
        }
        markers.func_218657_a("unlocks", unlocks);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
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

    public static boolean tryProgressionRequest(ServerPlayerEntity player) {
        return player != null && tryProgressionRequest(player.func_110124_au(), System.currentTimeMillis());
    }

    static boolean tryProgressionRequest(UUID playerId, long now) {
        return playerId != null && tryActionRate(playerId, now);
    }

    public static boolean tryRollClaim(ServerPlayerEntity player) {
        return player != null && tryRollClaim(player.func_110124_au(), System.currentTimeMillis());
    }

    static boolean tryRollClaim(UUID playerId, long now) {
        if (playerId == null) {
            return false;
        }
        ActionRate rate = CLAIM_RATES.get(playerId);
        if (rate == null) {
            rate = new ActionRate(now, MAX_CLAIMS_PER_SECOND, MAX_CLAIMS_PER_MINUTE);
            CLAIM_RATES.put(playerId, rate);
        }
        return rate.tryAcquire(now);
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
        if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric
                || numeric < minimum || numeric > maximum) {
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
        return value == null ? 0L : Math.max(0L, value.longValue());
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

    private static String enhancedProductId(String shopProductId, int amount) {
        if ("summoning_contract".equals(shopProductId)) {
            return "summoning_contract_" + amount;
        }
        if ("enhanced_dna".equals(shopProductId)) {
            return "enhanced_dna_" + amount;
        }
        if ("enhanced_clan_reroll".equals(shopProductId)) {
            return "enhanced_clan_reroll_" + amount;
        }
        throw new IllegalArgumentException("Product is not an enhanced economy bundle.");
    }

    private static String purchaseConfirmationMessage(EconomyLedger.ReceiptSnapshot receipt) {
        if (receipt.getDetail().startsWith("summoning_contract_")) {
            return "Purchased " + receipt.getAmount() + " Summoning Contract(s).";
        }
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
        return UUID.nameUUIDFromBytes(safeText(source, 1024, "iceeramen:economy")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String formatDropChance(EconomyLedger.PersistentBossRewardDefinition definition) {
        BigDecimal percent = BigDecimal.valueOf(definition.getWinningBuckets())
                .multiply(BigDecimal.valueOf(100L))
                .divide(BigDecimal.valueOf(definition.getBucketDenominator()), 4, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return percent.toPlainString() + "%";
    }

    static String persistentBossAwardMessage(EconomyLedger.PersistentBossRewardDefinition definition,
            String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        return "Boss drop: " + definition.getRewardDisplayName() + " received! ("
                + (definition.isDropChanceHidden()
                ? damageShare + " contribution"
                : formatDropChance(definition) + " drop, " + damageShare + " contribution") + ")";
    }

    static String persistentBossNoDropMessage(EconomyLedger.PersistentBossRewardDefinition definition,
            String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        return "Boss contribution: " + damageShare + " - no drop"
                + (definition.isDropChanceHidden() ? "." : " (" + formatDropChance(definition) + " chance).");
    }

    static String persistentBossGuaranteedBonusMessage(
            EconomyLedger.PersistentBossRewardDefinition definition, String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        if (definition.getGuaranteedBonusAsset() == null) {
            throw new IllegalArgumentException("A guaranteed boss bonus is required.");
        }
        return "Boss progression reward: " + definition.getGuaranteedBonusDisplayName()
                + " received! (" + damageShare + " contribution)";
    }

    static String persistentBossSingleGuaranteedBonusMessage(
            EconomyLedger.PersistentBossRewardDefinition definition) {
        if (definition == null || definition.getGuaranteedBonusAsset() == null) {
            throw new IllegalArgumentException("A guaranteed boss bonus is required.");
        }
        return "Boss progression reward: " + definition.getGuaranteedBonusDisplayName() + " received!";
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
        BigDecimal percent = BigDecimal.valueOf(participant.getDamageUnits())
                .multiply(BigDecimal.valueOf(100L))
                .divide(BigDecimal.valueOf(participant.getTotalDamageUnits()), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return percent.toPlainString() + "%";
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
            return "Economy is read-only: "
                    + safeText(current.getFailureReason(), 300, "storage validation failed.");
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
        private final int maxPerSecond;
        private final int maxPerMinute;

        private ActionRate(long now) {
            this(now, MAX_ACTIONS_PER_SECOND, MAX_ACTIONS_PER_MINUTE);
        }

        private ActionRate(long now, int maxPerSecond, int maxPerMinute) {
            this.secondWindow = now;
            this.minuteWindow = now;
            this.lastSeen = now;
            this.maxPerSecond = maxPerSecond;
            this.maxPerMinute = maxPerMinute;
        }

        private boolean tryAcquire(long now) {
            lastSeen = now;
            if (now < secondWindow || now - secondWindow >= 1000L) {
                secondWindow = now;
                secondCount = 0;
            }
            if (now < minuteWindow || now - minuteWindow >= 60000L) {
                minuteWindow = now;
                minuteCount = 0;
            }
            if (secondCount >= maxPerSecond || minuteCount >= maxPerMinute) {
                return false;
            }
            secondCount++;
            minuteCount++;
            return true;
        }
    }

    /** Strictly validates a client state snapshot and returns a copy of it. */
    public static CompoundNBT validateClientSnapshot(CompoundNBT root) {
        if (root == null) throw new IllegalArgumentException("Boss Drops snapshot is missing.");
        // The key set must match exactly. One extra or one missing key fails here, before any
        // value is read.
        requireOnlySnapshotFields(root, "roll_table_version", "trade_price_version",
                "revision", "ryo", "reserved_ryo", "cc", "reserved_cc", "dna_roll_credits",
                "dna_roll_credits_reserved", "reroll_credits", "reroll_credits_reserved", "activity_visible", "read_only",
                "status", "holdings", "online_players", "invitations", "activity", "reveal_batch",
                "active_trade", "transfer_intent", "purchase_intent", "open_intent", "rinnegan_history_stacks",
                "rinnegan_boost_enabled", "rinnegan_boost_eligible");
        // The range check comes before the equality test. An int read of a larger long keeps only
        // the low 32 bits, so 4294967321 (2^32 + 25) would otherwise pass as 25.
        requireSnapshotNumeric(root, "roll_table_version", 0L, Integer.MAX_VALUE);
        requireSnapshotNumeric(root, "trade_price_version", 0L, Integer.MAX_VALUE);
        if (root.func_74762_e("roll_table_version") != 25
                || root.func_74762_e("trade_price_version") != 6) {
            throw new IllegalArgumentException("Boss Drops snapshot uses an unsupported economy table.");
        }
        // The 9000000000000000 cap sits below 2^53 (9007199254740992), so every allowed value is
        // exact as a double. This lets requireSnapshotNumeric compare its double read without
        // rounding.
        requireSnapshotNumeric(root, "revision", 0L, Long.MAX_VALUE); requireSnapshotNumeric(root, "ryo", 0L, 9000000000000000L);
        requireSnapshotNumeric(root, "reserved_ryo", 0L, 9000000000000000L); requireSnapshotNumeric(root, "cc", 0L, 2147483647L);
        requireSnapshotNumeric(root, "reserved_cc", 0L, 2147483647L);
        // Each value is at most 2147483647, so the long sum cannot overflow. It must still fit an
        // int: 2000000000 + 200000000 = 2200000000 is rejected.
        if (root.func_74763_f("cc") + root.func_74763_f("reserved_cc") > 2147483647L)
            throw new IllegalArgumentException("CC balance plus reserved CC exceeds the account limit.");
        requireSnapshotNumeric(root, "dna_roll_credits", 0L, 1000000000L);
        requireSnapshotNumeric(root, "dna_roll_credits_reserved", 0L, 1000000000L);
        requireSnapshotNumeric(root, "reroll_credits", 0L, 1000000000L);
        requireSnapshotNumeric(root, "reroll_credits_reserved", 0L, 1000000000L);
        requireSnapshotNumeric(root, "rinnegan_history_stacks", 0L, 3L);
        requireSnapshotBoolean(root, "rinnegan_boost_enabled");
        requireSnapshotBoolean(root, "rinnegan_boost_eligible");
        requireSnapshotBoolean(root, "activity_visible"); requireSnapshotBoolean(root, "read_only");
        requireSnapshotString(root, "status", 512, true);

        // Holdings may carry reserved sub-balances, so a row whose quantity is 0 is accepted when
        // reserved_quantity is positive.
        ListNBT holdings = requireSnapshotList(root, "holdings", TAG_COMPOUND, 32);
        Set<String> holdingKeys = new HashSet<>();
        for (int i = 0; i < holdings.size(); i++) {
            CompoundNBT holding = holdings.func_150305_b(i);
            VirtualAssetKey key = validateAssetTag(holding, true);
            // Duplicates are found by the serialized key, so two rows for the same asset fail even
            // when their other fields differ.
            if (!holdingKeys.add(key.serialize()))
                throw new IllegalArgumentException("Boss Drops holdings contain a duplicate asset.");
        }

        CompoundNBT reveal = requireSnapshotCompound(root, "reveal_batch");
        requireOnlySnapshotFields(reveal, "active", "batch_id", "reveal_type", "acknowledged", "created_at", "cards");
        requireSnapshotBoolean(reveal, "active"); requireSnapshotString(reveal, "batch_id", 36, true);
        String revealType = requireSnapshotString(reveal, "reveal_type", 32, true);
        requireSnapshotBoolean(reveal, "acknowledged"); requireSnapshotNumeric(reveal, "created_at", 0L, Long.MAX_VALUE);
        ListNBT cards = requireSnapshotList(reveal, "cards", TAG_COMPOUND, 33);
        // An active batch needs a canonical UUID, at least one card and a known type. An inactive
        // batch must have an empty id, an empty type and no cards. Its acknowledged and created_at
        // values are only range-checked.
        if (reveal.func_74767_n("active")) {
            parseCanonicalUuid(reveal.func_74779_i("batch_id"), "reveal batch");
            if (cards.isEmpty()) throw new IllegalArgumentException("Active reveal batch has no cards.");
            if (!"enhanced_dna".equals(revealType) && !"enhanced_clan".equals(revealType)
                    && !"summoning_contract".equals(revealType))
                throw new IllegalArgumentException("Active reveal batch has an invalid result type.");
        } else if (!reveal.func_74779_i("batch_id").isEmpty() || !revealType.isEmpty() || !cards.isEmpty())
            throw new IllegalArgumentException("Inactive reveal batch contains results.");
        // Cards are checked here apart from validateAssetTag. Summoning contract unlocks are
        // allowed here but not in holdings, and duplicate cards are not rejected.
        for (int i = 0; i < cards.size(); i++) {
            CompoundNBT card = cards.func_150305_b(i);
            requireOnlySnapshotFields(card, "asset_key", "display", "subtitle", "rarity", "icon");
            VirtualAssetKey cardAsset = VirtualAssetKey.parse(requireSnapshotString(card, "asset_key", 128, false));
            if (("enhanced_dna".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA)
                    || ("enhanced_clan".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT)
                    || ("summoning_contract".equals(revealType) && cardAsset.getKind() != VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK))
                throw new IllegalArgumentException("Reveal card does not match the declared result type.");
            validatePresentation(card);
        }

        ListNBT online = requireSnapshotList(root, "online_players", TAG_COMPOUND, MAX_ONLINE_PLAYERS);
        Set<UUID> onlineIds = new HashSet<>();
        for (int i = 0; i < online.size(); i++) {
            CompoundNBT entry = online.func_150305_b(i);
            requireOnlySnapshotFields(entry, "id", "name");
            // The id must be present in UUID form. The set rejects a second entry for the same
            // player.
            if (!entry.func_186855_b("id")) throw new IllegalArgumentException("Online player entry has no UUID.");
            if (!onlineIds.add(entry.func_186857_a("id")))
                throw new IllegalArgumentException("Online player list contains a duplicate UUID.");
            requireSnapshotString(entry, "name", 64, false);
        }
        ListNBT invitations = requireSnapshotList(root, "invitations", TAG_COMPOUND, 8);
        for (int i = 0; i < invitations.size(); i++) {
            CompoundNBT entry = invitations.func_150305_b(i);
            requireOnlySnapshotFields(entry, "invitation_id", "from_id", "from_name", "expires_seconds");
            parseCanonicalUuid(requireSnapshotString(entry, "invitation_id", 36, false), "trade invitation");
            if (!entry.func_186855_b("from_id")) throw new IllegalArgumentException("Trade invitation sender is missing.");
            requireSnapshotString(entry, "from_name", 64, false);
            requireSnapshotNumeric(entry, "expires_seconds", 0L, 60L);
        }

        validateTradeSnapshot(requireSnapshotCompound(root, "active_trade"));
        // This runs after the trade check so my_cc has already been range-checked. An inactive
        // trade forces my_cc to 0, so reserved_cc must then be 0 as well.
        if (root.func_74763_f("reserved_cc") != root.func_74775_l("active_trade").func_74763_f("my_cc"))
            throw new IllegalArgumentException("Reserved CC does not match the current trade offer.");
        ListNBT activity = requireSnapshotList(root, "activity", TAG_COMPOUND, 50);
        // Activity entries are only allowed when activity_visible is set. Otherwise the list must
        // be empty.
        if (!root.func_74767_n("activity_visible") && !activity.isEmpty())
            throw new IllegalArgumentException("Boss Drops activity cannot be exposed to a non-operator.");
        for (int i = 0; i < activity.size(); i++) {
            CompoundNBT entry = activity.func_150305_b(i);
            requireOnlySnapshotFields(entry, "transaction_id", "type", "title", "detail", "timestamp");
            parseCanonicalUuid(requireSnapshotString(entry, "transaction_id", 36, false), "activity transaction");
            requireSnapshotString(entry, "type", 96, false); requireSnapshotString(entry, "title", 96, false);
            requireSnapshotString(entry, "detail", 512, true); requireSnapshotNumeric(entry, "timestamp", 0L, Long.MAX_VALUE);
        }
        validateIntentSnapshot(requireSnapshotCompound(root, "transfer_intent"), true);
        validateIntentSnapshot(requireSnapshotCompound(root, "purchase_intent"), false);
        validateOpenIntentSnapshot(requireSnapshotCompound(root, "open_intent"));
        return root.func_74737_b();
    }

    /**
     * partner_id is allowed only while the trade is active. An inactive trade must have no id, no
     * assets and zero CC. Its Ryo and fee fields are only range-checked.
     */
    private static void validateTradeSnapshot(CompoundNBT trade) {
        if (trade.func_74767_n("active"))
            requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version", "expires_seconds",
                    "partner_id", "partner_name", "required_fee", "my_fee", "their_fee", "my_ryo", "their_ryo",
                    "my_cc", "their_cc", "my_locked", "their_locked", "my_assets", "their_assets");
        else
            requireOnlySnapshotFields(trade, "active", "trade_id", "revision", "price_version", "expires_seconds",
                    "partner_name", "required_fee", "my_fee", "their_fee", "my_ryo", "their_ryo",
                    "my_cc", "their_cc", "my_locked", "their_locked", "my_assets", "their_assets");
        requireSnapshotBoolean(trade, "active"); requireSnapshotString(trade, "trade_id", 36, true);
        requireSnapshotNumeric(trade, "revision", 0L, Long.MAX_VALUE);
        requireSnapshotNumeric(trade, "price_version", 0L, Integer.MAX_VALUE);
        requireSnapshotNumeric(trade, "expires_seconds", 0L, 300L);
        requireSnapshotString(trade, "partner_name", 64, true);
        requireSnapshotNumeric(trade, "required_fee", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_fee", 0L, 9000000000000000L);
        requireSnapshotNumeric(trade, "their_fee", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_ryo", 0L, 9000000000000000L);
        requireSnapshotNumeric(trade, "their_ryo", 0L, 9000000000000000L); requireSnapshotNumeric(trade, "my_cc", 0L, 2147483647L);
        requireSnapshotNumeric(trade, "their_cc", 0L, 2147483647L);
        requireSnapshotBoolean(trade, "my_locked"); requireSnapshotBoolean(trade, "their_locked");
        ListNBT mine = requireSnapshotList(trade, "my_assets", TAG_COMPOUND, 32);
        ListNBT theirs = requireSnapshotList(trade, "their_assets", TAG_COMPOUND, 32);
        if (!trade.func_74767_n("active")) {
            if (!trade.func_74779_i("trade_id").isEmpty() || !mine.isEmpty() || !theirs.isEmpty()
                    || trade.func_74763_f("my_cc") != 0L || trade.func_74763_f("their_cc") != 0L)
                throw new IllegalArgumentException("Inactive trade contains an offer.");
            return;
        }
        parseCanonicalUuid(trade.func_74779_i("trade_id"), "trade");
        if (!trade.func_186855_b("partner_id"))
            throw new IllegalArgumentException("Active trade partner UUID is missing.");
        if (trade.func_74762_e("price_version") != 6)
            throw new IllegalArgumentException("Active trade price version is stale.");
        // The fee is the sum of quantity times the catalog unit fee over both sides. For example,
        // 3 units at 100 plus 2 at 50 gives 400, which must equal required_fee.
        long calculatedFee = checkedSnapshotFee(mine);
        calculatedFee = checkedSnapshotAdd(calculatedFee, checkedSnapshotFee(theirs), "trade fee");
        if (calculatedFee != trade.func_74763_f("required_fee"))
            throw new IllegalArgumentException("Active trade fee does not match its asset offers.");
        long contributed = checkedSnapshotAdd(trade.func_74763_f("my_fee"), trade.func_74763_f("their_fee"), "fee contribution");
        // Exact contributions are required only once either side has locked. Before that, partial
        // fees pass.
        if ((trade.func_74767_n("my_locked") || trade.func_74767_n("their_locked")) && contributed != calculatedFee)
            throw new IllegalArgumentException("Locked trade fee contributions are not exact.");
    }

    /**
     * Duplicates are checked per side only, so the same asset may appear on both sides. Each row
     * must have a positive quantity, because reserved rows are refused.
     */
    private static long checkedSnapshotFee(ListNBT assets) {
        long total = 0L; Set<String> keys = new HashSet<>();
        for (int i = 0; i < assets.size(); i++) {
            CompoundNBT entry = assets.func_150305_b(i);
            VirtualAssetKey key = validateAssetTag(entry, false);
            if (!keys.add(key.serialize()))
                throw new IllegalArgumentException("Trade offer contains a duplicate asset.");
            long quantity = entry.func_74763_f("quantity");
            long unitFee = EnhancedEconomyCatalog.getTradeFee(key);
            // An overflow of quantity times unit fee is reported as IllegalArgumentException, like
            // every other rejection.
            long line; try { line = Math.multiplyExact(quantity, unitFee); } catch (ArithmeticException ex) { throw new IllegalArgumentException("Trade fee overflow."); }
            total = checkedSnapshotAdd(total, line, "trade fee");
        }
        return total;
    }

    /**
     * allowReserved is true for holdings and false for trade offers. Offers also refuse
     * account-bound assets and any reserved quantity.
     */
    private static VirtualAssetKey validateAssetTag(CompoundNBT tag, boolean allowReserved) {
        requireOnlySnapshotFields(tag, "asset_key", "display", "subtitle", "rarity", "icon", "action", "quantity", "reserved_quantity", "fee");
        VirtualAssetKey key = VirtualAssetKey.parse(requireSnapshotString(tag, "asset_key", 128, false));
        if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
            throw new IllegalArgumentException("Summoning contract unlocks are not inventory assets.");
        validatePresentation(tag); requireSnapshotString(tag, "action", 32, true);
        requireSnapshotNumeric(tag, "quantity", 0L, 1000000000L);
        requireSnapshotNumeric(tag, "reserved_quantity", 0L, 1000000000L);
        requireSnapshotNumeric(tag, "fee", 0L, 9000000000000000L);
        if (!allowReserved && tag.func_74763_f("reserved_quantity") != 0L)
            throw new IllegalArgumentException("Trade offer contains a reserved sub-balance.");
        if (!allowReserved && !key.isPlayerTradeableAsset())
            throw new IllegalArgumentException("Trade offer contains an account-bound asset.");
        // A row needs a positive quantity, or, only when reserves are allowed, a positive
        // reserved_quantity.
        if (tag.func_74763_f("quantity") <= 0L && (!allowReserved || tag.func_74763_f("reserved_quantity") <= 0L))
            throw new IllegalArgumentException("Asset row must contain a positive quantity.");
        // The stored fee must equal the catalog fee for tradeable assets and 0 for account-bound
        // ones, so a row priced from an old table is rejected.
        long expectedFee = key.isPlayerTradeableAsset() ? EnhancedEconomyCatalog.getTradeFee(key) : 0L;
        if (tag.func_74763_f("fee") != expectedFee)
            throw new IllegalArgumentException("Asset row has a stale trade fee.");
        return key;
    }

    private static void validatePresentation(CompoundNBT tag) {
        requireSnapshotString(tag, "display", 96, false); requireSnapshotString(tag, "subtitle", 128, true);
        requireSnapshotString(tag, "rarity", 32, false); String icon = requireSnapshotString(tag, "icon", 192, false);
        // Only lowercase letters, digits, '_', '.', '/' and '-' are allowed, and the path must end
        // in .png. "textures/gui/a.png" passes; "Icon.PNG" fails.
        if (!icon.matches("[a-z0-9_./-]+\\.png")) throw new IllegalArgumentException("Boss Drops icon path is malformed.");
    }

    /**
     * target_id is allowed only on an active transfer intent. When inactive, only an empty
     * intent_id is enforced beyond ranges.
     */
    private static void validateIntentSnapshot(CompoundNBT intent, boolean transfer) {
        if (intent.func_74767_n("active") && transfer)
            requireOnlySnapshotFields(intent, "active", "intent_id", "target_id", "target_name",
                    "product_id", "amount", "price", "expires_seconds");
        else requireOnlySnapshotFields(intent, "active", "intent_id", "target_name",
                "product_id", "amount", "price", "expires_seconds");
        requireSnapshotBoolean(intent, "active"); requireSnapshotString(intent, "intent_id", 36, true);
        requireSnapshotString(intent, "target_name", 64, true); requireSnapshotString(intent, "product_id", 96, true);
        requireSnapshotNumeric(intent, "amount", 0L, 9000000000000000L); requireSnapshotNumeric(intent, "price", 0L, 9000000000000000L);
        requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
        if (!intent.func_74767_n("active")) {
            if (!intent.func_74779_i("intent_id").isEmpty()) throw new IllegalArgumentException("Inactive confirmation intent has an ID.");
            return;
        }
        parseCanonicalUuid(intent.func_74779_i("intent_id"), "confirmation intent");
        if (transfer) {
            if (!intent.func_186855_b("target_id") || intent.func_74779_i("target_name").isEmpty()
                    || intent.func_74763_f("amount") <= 0L || intent.func_74763_f("price") != 0L
                    || !intent.func_74779_i("product_id").isEmpty())
                throw new IllegalArgumentException("Ryo transfer intent is malformed.");
        } else {
            // Purchase amount and price must equal the catalog bundle's quantity and CC price
            // exactly.
            EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getKnownBundle(intent.func_74779_i("product_id"));
            if (intent.func_186855_b("target_id") || intent.func_74763_f("amount") != bundle.getQuantity()
                    || intent.func_74763_f("price") != bundle.getCcPrice())
                throw new IllegalArgumentException("Enhanced purchase intent is malformed.");
        }
    }

    /**
     * Open intents never carry a price, so its range is 0 to 0. Amount is limited to 20.
     */
    private static void validateOpenIntentSnapshot(CompoundNBT intent) {
        requireOnlySnapshotFields(intent, "active", "intent_id", "target_name", "product_id", "amount", "price", "expires_seconds");
        requireSnapshotBoolean(intent, "active"); requireSnapshotString(intent, "intent_id", 36, true);
        requireSnapshotString(intent, "target_name", 64, true); requireSnapshotString(intent, "product_id", 128, true);
        requireSnapshotNumeric(intent, "amount", 0L, 20L); requireSnapshotNumeric(intent, "price", 0L, 0L);
        requireSnapshotNumeric(intent, "expires_seconds", 0L, 60L);
        // An inactive open intent must be fully zeroed. This is stricter than
        // validateIntentSnapshot.
        if (!intent.func_74767_n("active")) {
            if (!intent.func_74779_i("intent_id").isEmpty() || !intent.func_74779_i("target_name").isEmpty()
                    || !intent.func_74779_i("product_id").isEmpty() || intent.func_74763_f("amount") != 0L
                    || intent.func_74763_f("price") != 0L || intent.func_74763_f("expires_seconds") != 0L)
                throw new IllegalArgumentException("Inactive enhanced open intent contains review data.");
            return;
        }
        parseCanonicalUuid(intent.func_74779_i("intent_id"), "enhanced open intent");
        // product_id is parsed as an asset key and must name an open credit. target_name must stay
        // empty.
        VirtualAssetKey credit = VirtualAssetKey.parse(intent.func_74779_i("product_id"));
        if (!credit.isOpenCredit() || !intent.func_74779_i("target_name").isEmpty()
                || intent.func_74763_f("amount") <= 0L || intent.func_74763_f("price") != 0L)
            throw new IllegalArgumentException("Enhanced open intent is malformed.");
    }

    private static CompoundNBT requireSnapshotCompound(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, TAG_COMPOUND))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a compound.");
        return root.func_74775_l(key);
    }

    private static void requireOnlySnapshotFields(CompoundNBT root, String... fields) {
        Set<String> allowed = new HashSet<>(); Collections.addAll(allowed, fields);
        // Equal size plus containsAll means the key set is exactly the allowed set.
        if (root.func_150296_c().size() != allowed.size() || !root.func_150296_c().containsAll(allowed))
            throw new IllegalArgumentException("Boss Drops snapshot contains unexpected or missing fields.");
    }

    private static ListNBT requireSnapshotList(CompoundNBT root, String key, int elementType, int maximumSize) {
        if (!root.func_150297_b(key, TAG_LIST))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be a list.");
        ListNBT list = (ListNBT) root.func_74781_a(key);
        // An empty list carries no element type, so only non-empty lists have their element type
        // checked.
        if (!list.isEmpty() && list.func_230528_d__() != (byte) elementType)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " has the wrong list element type.");
        if (list.size() > maximumSize)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is too large.");
        return list;
    }

    private static String requireSnapshotString(CompoundNBT root, String key, int maximumLength,
            boolean allowEmpty) {
        if (!root.func_150297_b(key, TAG_STRING))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be text.");
        String value = root.func_74779_i(key);
        // Length is counted in UTF-16 chars. A NUL char is rejected anywhere in the text.
        if ((!allowEmpty && value.isEmpty()) || value.length() > maximumLength || value.indexOf(0) >= 0)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is malformed.");
        return value;
    }

    private static long requireSnapshotNumeric(CompoundNBT root, String key, long minimum, long maximum) {
        // 99 matches any numeric tag type
        if (!root.func_150297_b(key, TAG_ANY_NUMERIC))
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be numeric.");
        // Both reads are needed. The double read rejects NaN, infinities and fractions such as
        // 1.5, which reads as 1 through the long read. The long read keeps bounds exact above
        // 2^53, where doubles round.
        double numeric = root.func_74769_h(key); long value = root.func_74763_f(key);
        if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric || numeric < minimum || numeric > maximum
                || value < minimum || value > maximum)
            throw new IllegalArgumentException("Boss Drops snapshot field " + key + " is out of range.");
        return value;
    }

    private static void requireSnapshotBoolean(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, TAG_BYTE)) throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
        byte value = root.func_74771_c(key);
        // Only 0 and 1 are accepted. A stored 2 is refused even though it would read as true.
        if (value != 0 && value != 1) throw new IllegalArgumentException("Boss Drops snapshot field " + key + " must be boolean.");
    }

    private static UUID parseCanonicalUuid(String value, String label) {
        // The value must be the canonical form, ignoring case. "1-2-3-4-5" parses but prints as
        // "00000001-0002-0003-0004-000000000005", so it is rejected.
        try { UUID id = UUID.fromString(value); if (!id.toString().equals(value.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(label + " UUID is not canonical."); return id; }
        catch (IllegalArgumentException ex) { throw new IllegalArgumentException(label + " UUID is malformed."); }
    }

    private static long checkedSnapshotAdd(long first, long second, String label) {
        // Besides long overflow, sums above 9000000000000000 or below zero are rejected.
        try { long value = Math.addExact(first, second); if (value < 0L || value > 9000000000000000L) throw new IllegalArgumentException(label + " exceeds the supported cap."); return value; }
        catch (ArithmeticException ex) { throw new IllegalArgumentException(label + " overflow."); }
    }

}
