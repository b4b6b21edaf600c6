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

}
