package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This is the economy ledger. Every public boss method requires the server thread, and every
 * method that mutates also requires a writable ledger.
 */
public final class EconomyLedger implements Closeable {

    public enum ErrorCode {
        READ_ONLY,
        WRONG_THREAD,
        INVALID_REQUEST,
        INSUFFICIENT_CC,
        INSUFFICIENT_RYO,
        INSUFFICIENT_ASSET,
        REPLAY_CONFLICT,
        INTENT_NOT_FOUND,
        INTENT_EXPIRED,
        INTENT_PENDING,
        REVEAL_PENDING,
        REVEAL_NOT_FOUND,
        ALREADY_OWNED,
        TRADE_NOT_FOUND,
        TRADE_NOT_ACTIVE,
        TRADE_BUSY,
        TRADE_INVITATION_EXPIRED,
        STALE_REVISION,
        PRICE_VERSION_CHANGED,
        FEE_MISMATCH,
        STORAGE_FAILURE
    }

    private EconomyLedgerState state;

    /**
     * Null ids and non-positive damage are rejected at construction, so every row that reaches
     * settlement is valid.
     */
    public static final class PersistentBossParticipantRow {
        private final UUID playerId;
        private final long damageUnits;

        public PersistentBossParticipantRow(UUID playerId, long damageUnits) {
            if (playerId == null) {
                throw EconomyLedger.error(ErrorCode.INVALID_REQUEST,
                        "Boss reward participant UUID is required.");
            }
            if (damageUnits <= 0L) {
                throw EconomyLedger.error(ErrorCode.INVALID_REQUEST,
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

    /**
     * This is a common view over both v1 single-killer receipts and v2 settlement receipts.
     */
    public interface PersistentBossTerminalSnapshot {
        String getSiteId();

        UUID getEncounterId();

        String getReceiptKey();

        UUID getTransactionId();

        UUID getActorId();

        UUID getKillerId();

        boolean isResolved();

        boolean isCancelled();

        long getResolvedGameTick();

        int getSchemaVersion();
    }

    /**
     * A mutation writes only to the candidate state passed in, under the transaction id assigned
     * by commitBounded.
     */
    private interface Mutation {
        void apply(EconomyLedgerState candidate, UUID transactionId);
    }

    /**
     * This settles a multi-participant encounter under schema 2. All input checks run before the
     * receipt lookup, so bad input fails even on replay.
     */
    public PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(
            String siteId,
            UUID encounterId,
            UUID finalKillerId,
            long totalDamageUnits,
            List<PersistentBossParticipantRow> participantRows,
            long now,
            long resolvedGameTick) {
        requireServerThread();
        requireWritable();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinitionV2(siteId);
        requireUuid(encounterId, "encounter");
        requireUuid(finalKillerId, "final killer");
        // Total damage must be positive.
        if (totalDamageUnits <= 0L) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss reward total damage must be positive.");
        }
        if (resolvedGameTick < 0L) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss reward game tick cannot be negative.");
        }
        // Rows are canonicalized before resolution and before any replay check, so a retry that
        // lists the same participants in another order compares equal.
        List<PersistentBossParticipantRow> canonicalRows =
                canonicalPersistentBossParticipantRows(
                        participantRows, totalDamageUnits);
        List<PersistentBossParticipantRewardSnapshot> resolvedRows =
                resolvePersistentBossParticipantRows(definition, encounterId,
                        totalDamageUnits, canonicalRows);

        String receiptKey =
                persistentBossRewardSettlementReceiptKey(
                        definition.getSiteId(), encounterId);
        EconomyLedgerState.Receipt prior = state.receipts.get(receiptKey);
        // On replay, the stored settlement is returned only if the killer, total damage and
        // resolved rows match. The rows come from the same canonicalization, so a caller can retry
        // safely without paying out twice.
        if (prior != null) {
            PersistentBossRewardSettlementSnapshot replay =
                    parsePersistentBossRewardSettlement(definition, encounterId, prior);
            requirePersistentBossSettlementReplayMatch(
                    replay, finalKillerId, totalDamageUnits, resolvedRows);
            return replay;
        }
        // A v1 receipt for the same encounter blocks v2 settlement. Each encounter may have only
        // one terminal receipt root, and the terminal lookups raise STORAGE_FAILURE if both exist.
        if (state.receipts.containsKey(
                persistentBossRewardReceiptKey(definition.getSiteId(), encounterId))) {
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Persistent boss encounter already has a legacy terminal receipt.");
        }

        // Insertion order puts the final killer first. The set removes the duplicate when the
        // killer is also a participant.
        Set<UUID> touchedPlayers = new LinkedHashSet<>();
        touchedPlayers.add(finalKillerId);
        for (PersistentBossParticipantRewardSnapshot participant : resolvedRows) {
            touchedPlayers.add(participant.getPlayerId());
        }
        int awardedCount = countAwardedPersistentBossParticipants(resolvedRows);
        VirtualAssetKey rewardAsset = definition.getAsset();
        VirtualAssetKey guaranteedBonusAsset = definition.getGuaranteedBonusAsset();
        String detail = encodePersistentBossSettlementDetail(
                definition, totalDamageUnits, resolvedRows);

        // The declared bounds list every account this mutation writes and its single receipt key.
        commitBounded("persistent_boss_reward_settlement:" + definition.getSiteId(),
                touchedPlayers, Collections.emptySet(),
                Collections.singleton(receiptKey), new Mutation() {
                    @Override
                    public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        for (PersistentBossParticipantRewardSnapshot participant
                                : resolvedRows) {
                            EconomyLedgerState.Account account =
                                    candidate.account(participant.getPlayerId());
                            // The guaranteed bonus goes to every qualified participant, whether or
                            // not their roll awarded the main reward.
                            if (guaranteedBonusAsset != null) {
                                account.creditAsset(guaranteedBonusAsset, 1L);
                                account.addActivity(activity(transactionId, now,
                                        "boss_reward_bonus",
                                        definition.getGuaranteedBonusDisplayName() + " x1"));
                            }
                            // A retired tailed beast token is never credited, even when the roll
                            // awards it. The activity line below still records the award.
                            if (participant.isAwarded()
                                    && !isRetiredTailedBeastToken(rewardAsset)) {
                                account.creditAsset(rewardAsset, 1L);
                            }
                            account.addActivity(activity(transactionId, now,
                                    participant.isAwarded()
                                            ? "boss_reward" : "boss_reward_roll",
                                    participant.isAwarded()
                                            ? definition.getRewardDisplayName() + " x1"
                                            : definition.getRewardDisplayName()
                                            + ": no drop"));
                        }
                        // The final killer always gets the summary activity, even if the killer is
                        // not among the qualified rows.
                        candidate.account(finalKillerId).addActivity(activity(transactionId,
                                now, "boss_reward_settlement",
                                definition.getSiteId() + ": " + resolvedRows.size()
                                        + " qualified, " + awardedCount + " awarded"));
                        EconomyLedgerState.Receipt receipt = baseReceipt(receiptKey,
                                EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                                EconomyLedgerState.ReceiptStatus.COMPLETE,
                                transactionId, finalKillerId);
                        // Receipt fields are reused here: amount holds the awarded count and cost
                        // holds the game tick. For example, 3 qualified and 1 awarded gives amount
                        // 1 and successful true.
                        receipt.amount = awardedCount;
                        receipt.cost = resolvedGameTick;
                        receipt.successful = awardedCount > 0;
                        receipt.asset = rewardAsset;
                        if (guaranteedBonusAsset != null) {
                            receipt.results.add(guaranteedBonusAsset);
                        }
                        receipt.detail = detail;
                        candidate.receipts.put(receiptKey, receipt);
                    }
                });
        // The result is re-read from committed state, so callers get the same parsed form that a
        // replay returns.
        return getPersistentBossRewardSettlement(definition.getSiteId(), encounterId);
    }

    public PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
            String siteId,
            UUID encounterId,
            UUID adminActorId,
            long now,
            long resolvedGameTick) {
        requireServerThread();
        requireWritable();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinitionV2(siteId);
        requireUuid(encounterId, "encounter");
        requireUuid(adminActorId, "admin actor");
        if (resolvedGameTick < 0L) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss cancellation game tick cannot be negative.");
        }

        // This looks across both v1 and v2 roots. A cancelled prior of either schema is returned
        // as is, and a resolved one cannot be cancelled.
        PersistentBossTerminalSnapshot prior = getPersistentBossRewardTerminal(
                siteId, encounterId);
        if (prior != null) {
            if (!prior.isCancelled()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                        "A resolved persistent boss encounter cannot be administratively cancelled.");
            }
            return prior;
        }

        String receiptKey = persistentBossRewardSettlementReceiptKey(
                definition.getSiteId(), encounterId);
        // No accounts are declared, because cancellation only writes the receipt.
        commitBounded("persistent_boss_cancel_v2:" + definition.getSiteId(),
                Collections.emptySet(), Collections.emptySet(),
                Collections.singleton(receiptKey), new Mutation() {
                    @Override
                    public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        // The cancellation receipt names the admin as actor and credits no
                        // account. The bonus asset is still listed in results, but amount is 0 and
                        // successful is false.
                        EconomyLedgerState.Receipt receipt = baseReceipt(receiptKey,
                                EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                                EconomyLedgerState.ReceiptStatus.COMPLETE,
                                transactionId, adminActorId);
                        receipt.amount = 0L;
                        receipt.cost = resolvedGameTick;
                        receipt.successful = false;
                        receipt.asset = definition.getAsset();
                        if (definition.getGuaranteedBonusAsset() != null) {
                            receipt.results.add(definition.getGuaranteedBonusAsset());
                        }
                        receipt.detail = definition.cancelledDetail();
                        candidate.receipts.put(receiptKey, receipt);
                    }
                });
        return getPersistentBossRewardSettlement(definition.getSiteId(), encounterId);
    }

    public PersistentBossRewardSettlementSnapshot getPersistentBossRewardSettlement(
            String siteId,
            UUID encounterId) {
        requireServerThread();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinitionV2(siteId);
        requireUuid(encounterId, "encounter");
        EconomyLedgerState.Receipt receipt = state.receipts.get(
                persistentBossRewardSettlementReceiptKey(
                        definition.getSiteId(), encounterId));
        return receipt == null
                ? null
                : parsePersistentBossRewardSettlement(definition, encounterId, receipt);
    }

    public PersistentBossTerminalSnapshot getPersistentBossRewardTerminal(
            String siteId,
            UUID encounterId) {
        requireServerThread();
        // Both the v1 and v2 definitions must exist for the site, because either receipt root may
        // be present.
        PersistentBossRewardDefinition v1 =
                requirePersistentBossRewardDefinition(siteId);
        PersistentBossRewardDefinition v2 =
                requirePersistentBossRewardDefinitionV2(siteId);
        requireUuid(encounterId, "encounter");
        EconomyLedgerState.Receipt legacy = state.receipts.get(
                persistentBossRewardReceiptKey(v1.getSiteId(), encounterId));
        EconomyLedgerState.Receipt settlement = state.receipts.get(
                persistentBossRewardSettlementReceiptKey(
                        v2.getSiteId(), encounterId));
        if (legacy != null && settlement != null) {
            throw error(ErrorCode.STORAGE_FAILURE,
                    "Persistent boss encounter has multiple terminal receipt roots.");
        }
        // With only one root present, the v2 settlement is checked first. Otherwise the legacy v1
        // receipt is used.
        if (settlement != null) {
            return parsePersistentBossRewardSettlement(v2, encounterId, settlement);
        }
        return legacy == null
                ? null
                : parsePersistentBossReward(v1, encounterId, legacy);
    }

    /**
     * This scans every receipt in the ledger, so the cost grows with total receipt count. It
     * returns null when the site has no terminal receipt.
     */
    public PersistentBossTerminalSnapshot getLatestPersistentBossRewardTerminal(
            String siteId) {
        requireServerThread();
        String validated = validatePersistentBossRewardSiteId(siteId);
        requirePersistentBossRewardDefinition(validated);
        requirePersistentBossRewardDefinitionV2(validated);
        EconomyLedgerState.Receipt newest = null;
        UUID newestEncounter = null;
        int newestSchema = 0;
        Map<UUID, Integer> schemasByEncounter = new HashMap<>();
        for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
            String receiptSite = registeredPersistentBossRewardSiteId(
                    receipt.receiptKey);
            if (!validated.equals(receiptSite)) {
                continue;
            }
            int schema = registeredPersistentBossRewardSchemaVersion(
                    receipt.receiptKey);
            UUID encounter = persistentBossEncounterId(
                    validated, receipt.receiptKey, schema);
            // The map records the schema first seen for each encounter. Seeing the same encounter
            // under schema 1 and schema 2 means two terminal roots, and that is treated as corrupt
            // storage.
            Integer priorSchema = schemasByEncounter.put(encounter, schema);
            if (priorSchema != null && priorSchema != schema) {
                throw error(ErrorCode.STORAGE_FAILURE,
                        "Persistent boss encounter has multiple terminal receipt roots.");
            }
            // && binds tighter than ||. The newest receipt is the one with the highest
            // createdSequence, and createdAt only breaks ties.
            if (newest == null
                    || receipt.createdSequence > newest.createdSequence
                    || receipt.createdSequence == newest.createdSequence
                    && receipt.createdAt > newest.createdAt) {
                newest = receipt;
                newestEncounter = encounter;
                newestSchema = schema;
            }
        }
        if (newest == null) {
            return null;
        }
        // The schema recorded with the winning receipt picks the parser: 2 is a settlement,
        // anything else is parsed as v1.
        return newestSchema == 2
                ? parsePersistentBossRewardSettlement(
                        requirePersistentBossRewardDefinitionV2(validated),
                        newestEncounter,
                        newest)
                : parsePersistentBossReward(
                        requirePersistentBossRewardDefinition(validated),
                        newestEncounter,
                        newest);
    }

    public PersistentBossRewardSnapshot resolvePersistentBossReward(
            String siteId,
            UUID encounterId,
            UUID killerId,
            long now) {
        // When no game tick is given, 0 is recorded.
        return resolvePersistentBossReward(
                siteId, encounterId, killerId, now, 0L);
    }

    public PersistentBossRewardSnapshot resolvePersistentBossReward(
            String siteId,
            UUID encounterId,
            UUID killerId,
            long now,
            long resolvedGameTick) {
        requireServerThread();
        requireWritable();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinition(siteId);
        requireUuid(encounterId, "encounter");
        requireUuid(killerId, "killer");
        if (resolvedGameTick < 0L) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss reward game tick cannot be negative.");
        }
        String receiptKey =
                persistentBossRewardReceiptKey(definition.getSiteId(), encounterId);
        EconomyLedgerState.Receipt prior = state.receipts.get(receiptKey);
        if (prior != null) {
            PersistentBossRewardSnapshot resolved =
                    parsePersistentBossReward(definition, encounterId, prior);
            // A v1 replay succeeds only for the same killer on a non-cancelled receipt. A
            // cancelled encounter or a different killer is a conflict.
            if (!resolved.isCancelled() && killerId.equals(resolved.getKillerId())) {
                return resolved;
            }
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Persistent boss encounter was already resolved by another actor.");
        }
        // A v2 settlement for the same encounter also blocks v1 resolution, keeping a single
        // terminal root.
        if (state.receipts.containsKey(
                persistentBossRewardSettlementReceiptKey(
                        definition.getSiteId(), encounterId))) {
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Persistent boss encounter already has a v2 terminal receipt.");
        }

        // The bucket depends only on site and encounter, so every retry rolls the same result. An
        // award needs bucket < winning buckets: with 5 winning buckets, bucket 3 wins and bucket 5
        // does not.
        int bucket = persistentBossRewardBucket(definition.getSiteId(), encounterId);
        boolean awarded = !isRetiredTailedBeastToken(definition.getAsset())
                && bucket < definition.getWinningBuckets();
        VirtualAssetKey rewardAsset = definition.getAsset();
        VirtualAssetKey guaranteedBonusAsset = definition.getGuaranteedBonusAsset();
        // Only enhanced_clan_world uses a fixed operation name. Every other site gets its site id
        // appended.
        String operation = "enhanced_clan_world".equals(definition.getSiteId())
                ? "enhanced_clan_world_boss_reward"
                : "persistent_boss_reward:" + definition.getSiteId();

        // Only the killer's account is declared as touched, along with the one receipt key.
        commitBounded(operation, singleton(killerId), Collections.emptySet(),
                Collections.singleton(receiptKey), new Mutation() {
                    @Override
                    public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        EconomyLedgerState.Account account = candidate.account(killerId);
                        if (guaranteedBonusAsset != null) {
                            account.creditAsset(guaranteedBonusAsset, 1L);
                            account.addActivity(activity(transactionId, now,
                                    "boss_reward_bonus",
                                    definition.getGuaranteedBonusDisplayName() + " x1"));
                        }
                        // Nothing is credited for a roll that does not award.
                        if (awarded && !isRetiredTailedBeastToken(rewardAsset)) {
                            account.creditAsset(rewardAsset, 1L);
                        }
                        EconomyLedgerState.Receipt receipt = baseReceipt(receiptKey,
                                EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                                EconomyLedgerState.ReceiptStatus.COMPLETE,
                                transactionId, killerId);
                        receipt.amount = awarded ? 1L : 0L;
                        receipt.cost = resolvedGameTick;
                        receipt.successful = awarded;
                        receipt.asset = rewardAsset;
                        if (guaranteedBonusAsset != null) {
                            receipt.results.add(guaranteedBonusAsset);
                        }
                        // The detail ends with the bucket number, so the roll can be recovered
                        // when the receipt is parsed.
                        receipt.detail = (isRetiredTailedBeastToken(rewardAsset)
                                ? definition.retiredDetailPrefix()
                                : definition.resolvedDetailPrefix()) + bucket;
                        candidate.receipts.put(receiptKey, receipt);
                        // The roll is always logged, either as a drop or as no drop.
                        account.addActivity(activity(transactionId, now,
                                awarded ? "boss_reward" : "boss_reward_roll",
                                awarded
                                        ? definition.getRewardDisplayName() + " x1"
                                        : definition.getRewardDisplayName()
                                        + ": no drop"));
                    }
                });
        return getPersistentBossReward(definition.getSiteId(), encounterId);
    }

    public PersistentBossRewardSnapshot cancelPersistentBossReward(
            String siteId,
            UUID encounterId,
            UUID adminActorId,
            long now,
            long resolvedGameTick) {
        requireServerThread();
        requireWritable();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinition(siteId);
        requireUuid(encounterId, "encounter");
        requireUuid(adminActorId, "admin actor");
        if (resolvedGameTick < 0L) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss cancellation game tick cannot be negative.");
        }
        String receiptKey =
                persistentBossRewardReceiptKey(definition.getSiteId(), encounterId);
        EconomyLedgerState.Receipt prior = state.receipts.get(receiptKey);
        if (prior != null) {
            PersistentBossRewardSnapshot resolved =
                    parsePersistentBossReward(definition, encounterId, prior);
            // Cancellation is idempotent: a cancelled prior is returned unchanged, while a
            // resolved one is refused.
            if (!resolved.isCancelled()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                        "A resolved persistent boss encounter cannot be administratively cancelled.");
            }
            return resolved;
        }
        // An existing v2 settlement blocks v1 cancellation as well.
        if (state.receipts.containsKey(
                persistentBossRewardSettlementReceiptKey(
                        definition.getSiteId(), encounterId))) {
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Persistent boss encounter already has a v2 terminal receipt.");
        }
        String operation = "enhanced_clan_world".equals(definition.getSiteId())
                ? "enhanced_clan_world_boss_cancel"
                : "persistent_boss_cancel:" + definition.getSiteId();

        commitBounded(operation, Collections.emptySet(), Collections.emptySet(),
                Collections.singleton(receiptKey), new Mutation() {
                    @Override
                    public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        EconomyLedgerState.Receipt receipt = baseReceipt(receiptKey,
                                EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                                EconomyLedgerState.ReceiptStatus.COMPLETE,
                                transactionId, adminActorId);
                        receipt.amount = 0L;
                        receipt.cost = resolvedGameTick;
                        receipt.successful = false;
                        receipt.asset = definition.getAsset();
                        if (definition.getGuaranteedBonusAsset() != null) {
                            receipt.results.add(definition.getGuaranteedBonusAsset());
                        }
                        receipt.detail = definition.cancelledDetail();
                        candidate.receipts.put(receiptKey, receipt);
                    }
                });
        return getPersistentBossReward(definition.getSiteId(), encounterId);
    }

    public PersistentBossRewardSnapshot cancelPersistentBossReward(
            String siteId,
            UUID encounterId,
            UUID adminActorId,
            long now) {
        // When no game tick is given, 0 is recorded.
        return cancelPersistentBossReward(siteId, encounterId, adminActorId, now, 0L);
    }

    public PersistentBossRewardSnapshot getPersistentBossReward(
            String siteId,
            UUID encounterId) {
        requireServerThread();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinition(siteId);
        requireUuid(encounterId, "encounter");
        EconomyLedgerState.Receipt receipt = state.receipts.get(
                persistentBossRewardReceiptKey(definition.getSiteId(), encounterId));
        return receipt == null
                ? null
                : parsePersistentBossReward(definition, encounterId, receipt);
    }

    public PersistentBossRewardSnapshot getLatestPersistentBossReward(String siteId) {
        requireServerThread();
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinition(siteId);
        EconomyLedgerState.Receipt newest = null;
        UUID newestEncounter = null;
        for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
            String receiptSite = registeredPersistentBossRewardSiteId(receipt.receiptKey);
            // Only schema 1 receipts are considered. Unlike the terminal scan, this does not
            // detect encounters that also have a v2 root.
            if (definition.getSiteId().equals(receiptSite)
                    && registeredPersistentBossRewardSchemaVersion(
                            receipt.receiptKey) == 1
                    && (newest == null
                    || receipt.createdSequence > newest.createdSequence
                    || receipt.createdSequence == newest.createdSequence
                    && receipt.createdAt > newest.createdAt)) {
                newest = receipt;
                newestEncounter = persistentBossEncounterId(
                        definition.getSiteId(), receipt.receiptKey, 1);
            }
        }
        // Returns null when no v1 receipt exists for the site.
        return newest == null
                ? null : parsePersistentBossReward(definition, newestEncounter, newest);
    }

    // Legacy single-killer receipts use schema version 1.
    public static String persistentBossRewardReceiptKey(String siteId, UUID encounterId) {
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinition(siteId);
        if (encounterId == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Encounter UUID is required.");
        }
        // The key format is boss:<site>:<encounter>:drop:v1. The v2 key differs only in the
        // trailing version, so both share the same site parsing.
        return "boss:" + definition.getSiteId() + ":" + encounterId
                + ":drop:v" + 1;
    }

    // Multi-participant settlement receipts use schema version 2.
    public static String persistentBossRewardSettlementReceiptKey(
            String siteId,
            UUID encounterId) {
        PersistentBossRewardDefinition definition =
                requirePersistentBossRewardDefinitionV2(siteId);
        if (encounterId == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Encounter UUID is required.");
        }
        // The key format is boss:<site>:<encounter>:drop:v2.
        return "boss:" + definition.getSiteId() + ":" + encounterId
                + ":drop:v" + 2;
    }

    /**
     * A key counts as registered whenever a known site id can be parsed from it, whatever its
     * schema.
     */
    static boolean isRegisteredPersistentBossRewardReceiptKey(String receiptKey) {
        return registeredPersistentBossRewardSiteId(receiptKey) != null;
    }

}
