package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * A ledger of currency, assets and receipts. Public mutators check the thread, writability and
 * UUIDs, look up a receipt under the given key so retries return the stored result, and only then
 * commit a Mutation.
 */
public final class EconomyLedger implements Closeable {

    /**
     * These are winning buckets per Enhanced Clan wave, out of 10000, indexed by wave - 1.
     */
    private static final int[] ENHANCED_CLAN_WAVE_REROLL_BUCKETS;
    private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS;
    private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS_V2;

    private EconomyLedgerState state;

    public enum ErrorCode {
        READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO,
        INSUFFICIENT_ASSET, REPLAY_CONFLICT, INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING,
        REVEAL_PENDING, REVEAL_NOT_FOUND, ALREADY_OWNED,
        TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED,
        STALE_REVISION, PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
    }

    /**
     * One damage row per participant. The player id must be non-null and the damage strictly
     * positive.
     */
    public static final class PersistentBossParticipantRow {
        private final UUID playerId;
        private final long damageUnits;

        public PersistentBossParticipantRow(UUID playerId, long damageUnits) {
            if (playerId == null) {
                throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant UUID is required.");
            }
            if (damageUnits <= 0L) {
                throw error(ErrorCode.INVALID_REQUEST,
                    "Boss reward participant damage must be positive.");
            }
            this.playerId = playerId;
            this.damageUnits = damageUnits;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public long getDamageUnits() {
            return damageUnits;
        }
    }

    public ReceiptSnapshot beginTsuchigumoUpgradeApplication(final UUID playerId, final VirtualAssetKey implant,
                                                        boolean upgradeAvailable,
                                                        String receiptKey, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The return value is ignored. The catalog lookup runs before the kind and result checks
        // below.
        EnhancedEconomyCatalog.getImplantVariant(implant);
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"tsuchigumo".equals(implant.getResultId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Only a Tsuchigumo clan implant can advance Tsuchigumo upgrades.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        // This replay is checked before upgradeAvailable. A retry that arrives after the upgrade
        // finished still returns its original receipt instead of ALREADY_OWNED.
        if (replay != null) {
            if (!replay.actor.equals(playerId) || replay.kind != EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                || (replay.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    && replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE)
                || replay.amount != 1L || !replay.successful || !implant.equals(replay.asset)
                || replay.target != null || replay.cost != 0L || !replay.results.isEmpty()
                || !"tsuchigumo_upgrade_pending:v1".equals(replay.detail)) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Tsuchigumo upgrade receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        if (!upgradeAvailable) {
            throw error(ErrorCode.ALREADY_OWNED,
                "Tsuchigumo upgrade tier is already complete.");
        }
        // A null Random works here only because the asset is always a clan implant, which succeeds
        // without calling rollImplantSuccess.
        return beginAssetApplication(playerId, implant, false, key, now, null,
            "tsuchigumo_upgrade_pending:v1");
    }

    public ReceiptSnapshot beginTailedBeastTokenApplication(
        final UUID playerId, final VirtualAssetKey token, final Collection<String> ownedBeastIds,
        String receiptKey, final long now, Random random) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The guards still run first, and then this always throws.
        throw retiredTailedBeastTokenError();
    }

    public boolean prepareLegacyTailedBeastTokenReveal(UUID playerId, long now) {
        requireServerThread();
        requireUuid(playerId, "player");
        // There is never a legacy reveal to prepare.
        return false;
    }

    private ReceiptSnapshot beginAssetApplication(final UUID playerId, final VirtualAssetKey asset, boolean alreadyOwned,
                                                  String receiptKey, final long now, Random random, String successfulDetailOverride) {
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        // The replay match here covers only actor, asset and kind. Callers that need stricter
        // matching check before calling.
        if (replay != null) {
            if (!replay.actor.equals(playerId) || !asset.equals(replay.asset)
                || replay.kind != EconomyLedgerState.ReceiptKind.ASSET_APPLICATION) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Asset-use receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        // Ownership is checked after the replay, so a retried request returns its receipt even
        // once the unlock is owned.
        if (alreadyOwned) {
            throw error(ErrorCode.ALREADY_OWNED, "The exact unlock is already owned.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(asset) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET, "Enhanced asset is not available.");
        }
        // Clan implants always succeed. Other kinds are rolled with the given Random.
        final boolean successful = asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT
            || EnhancedEconomyCatalog.rollImplantSuccess(asset, random);
        final String successfulDetail = successfulDetailOverride == null ? "unlock_pending" : successfulDetailOverride;
        commit("enhanced_asset_apply:" + asset.serialize(), singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                // One unit is debited whether the application succeeds or fails. A failure is
                // recorded as FAILED with detail "implant_failed".
                current.debitAsset(asset, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                    EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                    successful ? EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                        : EconomyLedgerState.ReceiptStatus.FAILED,
                    transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = successful;
                receipt.asset = asset;
                receipt.detail = successful ? successfulDetail : "implant_failed";
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "asset_use",
                    asset.serialize() + ": " + (successful ? "success" : "failure")));
            }
        });
        // The receipt is read back from the ledger state rather than built from the local values.
        return getReceipt(key);
    }

    public ReceiptSnapshot grantAdminEnhancedDnaCredits(UUID playerId, long quantity,
                                                       String receiptKey, String source, long now) {
        return grantAdminAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), quantity, receiptKey, source, now);
    }

    /**
     * The Random is not used. Draws now grant roll credits, and the int quantity is widened to
     * long.
     */
    public ReceiptSnapshot grantAdminEnhancedDnaDraws(UUID playerId, int quantity,
                                                      String receiptKey, String source, long now, Random unusedRandom) {
        return grantAdminEnhancedDnaCredits(playerId, quantity, receiptKey, source, now);
    }

    public ReceiptSnapshot grantAdminAsset(final UUID playerId, final VirtualAssetKey asset, long quantity,
                                           String receiptKey, String source, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        if (asset == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Administrative grant requires an asset.");
        }
        // Only these three assets may be granted directly.
        if (!asset.equals(VirtualAssetKey.enhancedDnaRollCredit())
                && !asset.equals(VirtualAssetKey.enhancedClanRerollCredit())
                && !asset.equals(VirtualAssetKey.rinneganPathHistory())) {
            throw error(ErrorCode.INVALID_REQUEST, "Only unopened enhanced credits or Rinnegan Path History "
                + "may use this direct grant.");
        }
        requireAmount(quantity, 1000000000L, false, "admin asset grant");
        final String key = normalizeReceiptKey(receiptKey);
        // The source is normalized before the replay comparison, so a retry must give the same
        // source after normalization.
        final String detail = normalizeDetail(source);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            // An admin replay must match quantity, asset and detail exactly. A changed quantity
            // under the same key is a conflict, not a second grant.
            if (!replay.actor.equals(playerId) || replay.kind != EconomyLedgerState.ReceiptKind.ADMIN_GRANT
                || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE || !replay.successful
                || replay.amount != quantity || !asset.equals(replay.asset) || replay.target != null
                    || replay.cost != 0L || !replay.results.isEmpty()
                    || !detail.equals(replay.detail)) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Administrative grant receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commit("admin_asset_grant:" + asset.serialize(), singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account account = candidate.account(playerId);
                account.creditAsset(asset, quantity);
                EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.ADMIN_GRANT,
                    EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = quantity;
                receipt.successful = true;
                receipt.asset = asset;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                account.addActivity(activity(transactionId, now, "admin_grant",
                    asset.serialize() + " x" + quantity + ": " + detail));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot grantBossEnhancedDna(UUID playerId, VirtualAssetKey dna, long quantity,
                                                String encounterReceiptKey, long now) {
        // The catalog lookup runs first; its result is discarded.
        EnhancedEconomyCatalog.getDnaEntry(dna);
        return grantBossAsset(playerId, dna, quantity, encounterReceiptKey, now);
    }

    /**
     * This always grants one credit. The Random is not used.
     */
    public ReceiptSnapshot grantBossEnhancedDnaDraw(UUID playerId, String encounterReceiptKey, long now,
                                                    Random unusedRandom) {
        return grantBossEnhancedDnaCredits(playerId, 1L, encounterReceiptKey, now);
    }

    public ReceiptSnapshot grantBossEnhancedDnaCredits(UUID playerId, long quantity,
                                                       String encounterReceiptKey, long now) {
        return grantBossAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), quantity,
            encounterReceiptKey, now);
    }

    public ReceiptSnapshot grantBossClanRerollCredits(UUID playerId, long quantity,
                                                      String encounterReceiptKey, long now) {
        return grantBossAsset(playerId, VirtualAssetKey.enhancedClanRerollCredit(), quantity,
            encounterReceiptKey, now);
    }

    public ReceiptSnapshot resolveSinglePlayerBossClanReroll(final UUID playerId,
                                                             final UUID encounterId, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(encounterId, "encounter");
        // The bucket comes only from the encounter and player ids, so a retry computes the same
        // bucket and detail. The replay check relies on that.
        int bucket = singlePlayerBossClanRerollBucket(encounterId, playerId);
        // Buckets run 0..99, so winning buckets 0 and 1 give a 2% chance.
        final boolean awarded = bucket < 2;
        final long quantity = awarded ? 1L : 0L;
        // The key depends only on the encounter. A second player settling the same encounter finds
        // this receipt and gets REPLAY_CONFLICT, because the actor differs.
        final String key = singlePlayerBossClanRerollReceiptKey(encounterId);
        final String detail = "singleplayer_boss_clan_reroll:v1:bucket=" + bucket;
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            // A replay must match the recomputed outcome exactly, and the asset must stay null.
            if (!playerId.equals(replay.actor) || replay.target != null
                    || replay.kind != EconomyLedgerState.ReceiptKind.BOSS_REWARD
                    || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || replay.asset != null
                    || replay.amount != quantity || replay.cost != 0L
                    || replay.successful != awarded || !detail.equals(replay.detail)
                    || !replay.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Single-player boss clan-reroll receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commitBounded("singleplayer_boss_clan_reroll", singleton(playerId), Collections.emptySet(),
            Collections.singleton(key), new Mutation() {
                @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                    EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                    receipt.amount = quantity;
                    receipt.successful = awarded;
                    receipt.detail = detail;
                    candidate.receipts.put(key, receipt);
                }
            });
        return getReceipt(key);
    }

    public static String singlePlayerBossClanRerollReceiptKey(UUID encounterId) {
        requireUuid(encounterId, "encounter");
        return "singleplayer-boss-clan-reroll:" + encounterId + ":v1";
    }

    public static int singlePlayerBossClanRerollBucket(UUID encounterId, UUID playerId) {
        requireUuid(encounterId, "encounter");
        requireUuid(playerId, "player");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        // If every candidate from a hash is rejected, the input is hashed again with the next
        // counter. The loop stops when the counter overflows to negative, and then it throws.
        for (int counter = 0; counter >= 0; counter++) {
            String input = "iceeramen:singleplayer-boss-clan-reroll:v1\n"
                + encounterId + "\n" + playerId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // 200 is the largest multiple of 100 that fits in a byte, so taking bytes below it and
            // reducing them modulo 100 gives each bucket 0..99 exactly two byte values. Bytes
            // 200..255 are skipped, which keeps the draw from leaning toward low buckets.
            int rejectionLimit = 200;
            for (byte value : hash) {
                int unsigned = value & 0xff;
                if (unsigned < rejectionLimit) {
                    return unsigned % 100;
                }
            }
        }
        throw new IllegalStateException("Single-player boss clan-reroll rejection sampling exhausted.");
    }

    public static int enhancedClanWaveRerollWinningBuckets(int wave) {
        // Valid waves run from 1 to the table length, and the table is indexed by wave - 1.
        if (wave < 1 || wave > ENHANCED_CLAN_WAVE_REROLL_BUCKETS.length) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Enhanced Clan wave clear rolls cover waves one to four: " + wave + ".");
        }
        return ENHANCED_CLAN_WAVE_REROLL_BUCKETS[wave - 1];
    }

    public static String enhancedClanWaveRerollChance(int wave) {
        // Winning buckets are out of 10000, so multiplying by 100 and dividing by 10000 gives a
        // percent. For example, 250 buckets gives 25000 / 10000, which prints "2.5%". Dividing by
        // 10000 always terminates, so divide() without a scale cannot throw here.
        return BigDecimal.valueOf(enhancedClanWaveRerollWinningBuckets(wave) * 100L)
            .divide(BigDecimal.valueOf(10000L)).stripTrailingZeros().toPlainString() + "%";
    }

    public ReceiptSnapshot resolveEnhancedClanWaveReroll(
        final UUID playerId, final UUID sessionId, final int wave, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(sessionId, "session");
        final int winning = enhancedClanWaveRerollWinningBuckets(wave);
        int bucket = enhancedClanWaveRerollBucket(sessionId, wave, playerId);
        final boolean awarded = bucket < winning;
        final long quantity = awarded ? 1L : 0L;
        final VirtualAssetKey credit = VirtualAssetKey.enhancedClanRerollCredit();
        final String key = enhancedClanWaveRerollReceiptKey(sessionId, wave, playerId);
        final String detail = "enhanced_clan_wave_reroll:v1:wave=" + wave
            + ":bucket=" + bucket + "/" + 10000 + ":win=" + winning;
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            if (!playerId.equals(replay.actor) || replay.target != null
                    || replay.kind != EconomyLedgerState.ReceiptKind.BOSS_REWARD
                    || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || !credit.equals(replay.asset)
                    || replay.amount != quantity || replay.cost != 0L
                    || replay.successful != awarded
                    || !detail.equals(replay.detail) || !replay.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Enhanced Clan wave reroll receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commitBounded("enhanced_clan_wave_reroll", singleton(playerId),
            Collections.emptySet(), Collections.singleton(key), new Mutation() {
                @Override public void apply(
                    EconomyLedgerState candidate, UUID transactionId) {
                    EconomyLedgerState.Account account = candidate.account(playerId);
                    // A credit is added only on a win. An activity entry is written either way,
                    // with a separate type for a miss.
                    if (awarded) {
                        account.creditAsset(credit, 1L);
                    }
                    account.addActivity(activity(transactionId, now,
                        awarded ? "boss_reward" : "boss_reward_roll",
                        awarded ? "Enhanced Clan Reroll Credit x1 (Gauntlet wave "
                            + wave + ")"
                            : "Enhanced Clan Reroll Credit: no drop "
                                + "(Gauntlet wave " + wave + ")"));
                    EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                    receipt.amount = quantity;
                    receipt.successful = awarded;
                    receipt.asset = credit;
                    receipt.detail = detail;
                    candidate.receipts.put(key, receipt);
                }
            });
        return getReceipt(key);
    }

    public static String enhancedClanWaveRerollReceiptKey(UUID sessionId, int wave, UUID playerId) {
        requireUuid(sessionId, "session");
        requireUuid(playerId, "player");
        // The key joins session, wave and player, so each player gets at most one roll per wave
        // per session.
        return "enhanced-clan-wave-reroll:" + sessionId + ":w" + wave + ":" + playerId + ":v1";
    }

    public static int enhancedClanWaveRerollBucket(UUID sessionId, int wave, UUID playerId) {
        requireUuid(sessionId, "session");
        requireUuid(playerId, "player");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        final int denominator = 10000;
        // This is the largest multiple of 10000 that fits in 32 bits: (4294967296 / 10000) * 10000
        // = 4294960000. Words at or above it are rejected so that each bucket 0..9999 is equally
        // likely.
        final long rejectionLimit = (0x1_0000_0000L / denominator) * denominator;
        for (int counter = 0; counter >= 0; counter++) {
            String input = "iceeramen:enhanced-clan-wave-reroll:v1\n" + sessionId
                + "\n" + wave + "\n" + playerId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 hash gives eight big-endian 32-bit words. They are tried in order, and
            // only if all eight are rejected does the counter move on.
            for (int index = 0; index + 3 < hash.length; index += 4) {
                long unsigned = ((hash[index] & 0xFFL) << 24)
                    | ((hash[index + 1] & 0xFFL) << 16)
                    | ((hash[index + 2] & 0xFFL) << 8)
                    | (hash[index + 3] & 0xFFL);
                if (unsigned < rejectionLimit) {
                    return (int) (unsigned % denominator);
                }
            }
        }
        throw new IllegalStateException("Enhanced Clan wave reroll rejection sampling exhausted.");
    }

    public ReceiptSnapshot grantBossTailedBeastTokens(
        UUID playerId, long quantity, String encounterReceiptKey, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The guards still run first, and then this always throws.
        throw retiredTailedBeastTokenError();
    }

    public static List<PersistentBossRewardDefinition> getPersistentBossRewardDefinitions() {
        // The values are copied into a new list and wrapped, so callers cannot change it. The
        // order follows the map's iteration.
        return Collections.unmodifiableList(new ArrayList<PersistentBossRewardDefinition>(
            PERSISTENT_BOSS_REWARD_DEFINITIONS.values()));
    }

    public static List<PersistentBossRewardDefinition> getPersistentBossRewardDefinitionsV2() {
        return Collections.unmodifiableList(new ArrayList<PersistentBossRewardDefinition>(
            PERSISTENT_BOSS_REWARD_DEFINITIONS_V2.values()));
    }

    public static PersistentBossRewardDefinition requirePersistentBossRewardDefinition(String siteId) {
        return requirePersistentBossRewardDefinition(siteId, 1);
    }

    public static PersistentBossRewardDefinition requirePersistentBossRewardDefinitionV2(String siteId) {
        return requirePersistentBossRewardDefinition(siteId, 2);
    }

    private static PersistentBossRewardDefinition requirePersistentBossRewardDefinition(
        String siteId, final int schemaVersion) {
        String validated = validatePersistentBossRewardSiteId(siteId);
        // Any schema other than 2 falls back to the first table.
        Map<String, PersistentBossRewardDefinition> definitions =
            schemaVersion == 2
                ? PERSISTENT_BOSS_REWARD_DEFINITIONS_V2 : PERSISTENT_BOSS_REWARD_DEFINITIONS;
        PersistentBossRewardDefinition definition = definitions.get(validated);
        if (definition == null) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Unknown persistent boss reward site for schema " + schemaVersion
                    + ": " + validated + ".");
        }
        return definition;
    }

    public PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(
        String siteId, UUID encounterId, UUID finalKillerId, long totalDamageUnits,
        List<PersistentBossParticipantRow> participantRows, long now) {
        return settlePersistentBossRewards(siteId, encounterId, finalKillerId, totalDamageUnits,
            participantRows, now, 0L);
    }

    /**
     * Applied to a candidate state together with the transaction id that the commit assigns. All
     * changes belong on the candidate, not on the current state.
     */
    private interface Mutation {
        void apply(EconomyLedgerState candidate, UUID transactionId);
    }
}
