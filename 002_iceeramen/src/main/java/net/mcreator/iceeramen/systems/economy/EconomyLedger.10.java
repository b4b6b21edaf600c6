package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EconomyLedger implements Closeable {
    /**
     * v1 definitions back the per-encounter roll and ":drop:v1" keys. v2 definitions back
     * participant rolls, settlements and ":drop:v2" keys.
     */
    private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS;
    private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS_V2;
    private EconomyLedgerState state;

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

    /**
     * An immutable roster row. The constructor rejects a null player and non-positive damage.
     */
    public static final class PersistentBossParticipantRow {
        private final UUID playerId;
        private final long damageUnits;

        public PersistentBossParticipantRow(UUID playerId, long damageUnits) {
            if (playerId == null) {
                throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant UUID is required.");
            }
            if (damageUnits <= 0L) {
                throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant damage must be positive.");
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

    private interface Mutation {
        void apply(EconomyLedgerState candidate, UUID transactionId);
    }

    /**
     * Returns the site id for keys shaped "boss:<siteId>:<encounter uuid>:drop:v1" or ":drop:v2",
     * or null when the key is not registered. The schema version chooses which definition map is
     * searched.
     */
    static String registeredPersistentBossRewardSiteId(String receiptKey) {
        if (receiptKey == null) {
            return null;
        }
        int schemaVersion = registeredPersistentBossRewardSchemaVersion(receiptKey);
        if (schemaVersion == 0) {
            return null;
        }
        Map<String, PersistentBossRewardDefinition> definitions = schemaVersion == 2
                ? PERSISTENT_BOSS_REWARD_DEFINITIONS_V2 : PERSISTENT_BOSS_REWARD_DEFINITIONS;
        String suffix = ":drop:v" + schemaVersion;
        for (PersistentBossRewardDefinition definition : definitions.values()) {
            String prefix = "boss:" + definition.getSiteId() + ":";
            if (receiptKey.startsWith(prefix) && receiptKey.endsWith(suffix)) {
                return definition.getSiteId();
            }
        }
        return null;
    }

    /**
     * Tries schema 1 before 2 and returns the first version whose shape matches with a canonical
     * UUID. A matching shape around text that is not a UUID ends the search with 0 at once. A
     * non-canonical spelling moves on to the next definition.
     */
    private static int registeredPersistentBossRewardSchemaVersion(String receiptKey) {
        if (receiptKey == null) {
            return 0;
        }
        for (int schemaVersion = 1; schemaVersion <= 2; schemaVersion++) {
            String suffix = ":drop:v" + schemaVersion;
            Map<String, PersistentBossRewardDefinition> definitions = schemaVersion == 2
                    ? PERSISTENT_BOSS_REWARD_DEFINITIONS_V2 : PERSISTENT_BOSS_REWARD_DEFINITIONS;
            for (PersistentBossRewardDefinition definition : definitions.values()) {
                String prefix = "boss:" + definition.getSiteId() + ":";
                if (receiptKey.startsWith(prefix) && receiptKey.endsWith(suffix)) {
                    String encounter = receiptKey.substring(prefix.length(), receiptKey.length() - suffix.length());
                    try {
                        UUID parsed = UUID.fromString(encounter);
                        // Only the canonical UUID spelling counts as a registered key.
                        if (!parsed.toString().equals(encounter)) {
                            continue;
                        }
                        return schemaVersion;
                    } catch (IllegalArgumentException ignored) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Precondition: the key was already matched for this site and version. Otherwise the substring
     * or UUID parse throws.
     */
    private static UUID persistentBossEncounterId(String siteId, String receiptKey, int schemaVersion) {
        String prefix = "boss:" + siteId + ":";
        String suffix = ":drop:v" + schemaVersion;
        String value = receiptKey.substring(prefix.length(), receiptKey.length() - suffix.length());
        return UUID.fromString(value);
    }

    /**
     * The v1 roll for a whole encounter gives a bucket in [0, bucketDenominator). It depends only
     * on the site's reward domain and the encounter UUID, so it repeats for the same encounter.
     */
    public static int persistentBossRewardBucket(String siteId, UUID encounterId) {
        PersistentBossRewardDefinition definition = requirePersistentBossRewardDefinition(siteId);
        if (encounterId == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Encounter UUID is required.");
        }
        MessageDigest digest;
        int counter;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            counter = 0;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        // Deterministic rejection sampling over the hash so every bucket is equally likely.
        for (; counter >= 0; counter++) {
            String input = definition.rewardDomain() + "\n" + encounterId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            int denominator = definition.getBucketDenominator();
            // A byte covers at most 256 buckets, and larger denominators switch to 32-bit words.
            // Which path a denominator takes decides every v1 outcome for it.
            if (denominator <= 256) {
                // This is the largest multiple of the denominator that fits in a byte, so each
                // bucket gets the same number of byte values. For a denominator of 100 the limit
                // is 200, and bytes 200 to 255 are skipped.
                int rejectionLimit = 256 / denominator * denominator;
                for (byte value : hash) {
                    int unsigned = value & 0xff;
                    if (unsigned < rejectionLimit) {
                        return unsigned % denominator;
                    }
                }
            } else {
                // The same rule applies over big-endian 32-bit words. For a denominator of 1000
                // the limit is 4294967000, so only the top 296 values are skipped.
                long rejectionLimit = 4294967296L / denominator * denominator;
                for (int index = 0; index + 3 < hash.length; index += 4) {
                    long unsigned = (hash[index] & 0xffL) << 24 | (hash[index + 1] & 0xffL) << 16
                            | (hash[index + 2] & 0xffL) << 8 | hash[index + 3] & 0xffL;
                    if (unsigned < rejectionLimit) {
                        return (int) (unsigned % denominator);
                    }
                }
            }
        }
        throw new IllegalStateException("Persistent boss reward rejection sampling exhausted.");
    }

    /**
     * The v2 roll per participant, also in [0, bucketDenominator). Only v2 definitions are
     * accepted.
     */
    public static int persistentBossParticipantRewardBucket(String siteId, UUID encounterId, UUID participantId) {
        PersistentBossRewardDefinition definition = requirePersistentBossRewardDefinitionV2(siteId);
        requireUuid(encounterId, "encounter");
        requireUuid(participantId, "participant");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        int denominator = definition.getBucketDenominator();
        // Unlike the v1 roll, this always samples 32-bit words whatever the denominator.
        long rejectionLimit = 4294967296L / denominator * denominator;
        for (int counter = 0; counter >= 0; counter++) {
            // The participant UUID is part of the hash input, so each participant rolls
            // independently. The parser recomputes this value, so the string layout is effectively
            // stored data.
            String input = definition.rewardDomain() + "\n" + encounterId + "\n" + participantId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            for (int index = 0; index + 3 < hash.length; index += 4) {
                long unsigned = (hash[index] & 0xffL) << 24 | (hash[index + 1] & 0xffL) << 16
                        | (hash[index + 2] & 0xffL) << 8 | hash[index + 3] & 0xffL;
                if (unsigned < rejectionLimit) {
                    return (int) (unsigned % denominator);
                }
            }
        }
        throw new IllegalStateException("Persistent boss participant rejection sampling exhausted.");
    }

    /**
     * Validates the submitted roster and returns a sorted, unmodifiable copy in new row objects.
     * An empty list passes and yields an empty roster.
     */
    private static List<PersistentBossParticipantRow> canonicalPersistentBossParticipantRows(
            List<PersistentBossParticipantRow> participantRows, long totalDamageUnits) {
        if (participantRows == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant rows are required.");
        }
        // Each qualifying row needs at least a fifth of the total, and rows may not sum past it,
        // so more than five could never pass anyway. This check only fails early.
        if (participantRows.size() > 5) {
            throw error(ErrorCode.INVALID_REQUEST, "At most 5 players may qualify for one boss reward.");
        }
        List<PersistentBossParticipantRow> canonical = new ArrayList<PersistentBossParticipantRow>(
                participantRows.size());
        Set<UUID> seen = new HashSet<UUID>();
        long participantDamage = 0L;
        // Ceiling of one fifth of the total damage (the 20% threshold).
        long minimumQualifyingDamage = totalDamageUnits / 5L
                + (totalDamageUnits % 5L == 0L ? 0L : 1L);
        for (PersistentBossParticipantRow row : participantRows) {
            if (row == null || row.getPlayerId() == null || row.getDamageUnits() <= 0L
                    || row.getDamageUnits() > totalDamageUnits) {
                throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant row is malformed.");
            }
            // For a total of 101 the minimum is 21: 101 / 5 is 20, plus one for the remainder.
            if (row.getDamageUnits() < minimumQualifyingDamage) {
                throw error(ErrorCode.INVALID_REQUEST,
                        "Boss reward participant does not meet the 20% threshold.");
            }
            if (!seen.add(row.getPlayerId())) {
                throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant UUID is duplicated.");
            }
            // addExact guards the running sum, and the check below keeps it within
            // totalDamageUnits.
            try {
                participantDamage = Math.addExact(participantDamage, row.getDamageUnits());
            } catch (ArithmeticException exception) {
                throw error(ErrorCode.INVALID_REQUEST,
                        "Boss reward participant damage overflowed.", exception);
            }
            if (participantDamage > totalDamageUnits) {
                throw error(ErrorCode.INVALID_REQUEST,
                        "Boss reward participant damage exceeds total damage.");
            }
            canonical.add(new PersistentBossParticipantRow(row.getPlayerId(), row.getDamageUnits()));
        }
        // Sort by the canonical string, not UUID.compareTo, which compares signed longs and can
        // give a different order. The parser and the index-by-index replay check both expect
        // string order.
        Collections.sort(canonical, new Comparator<PersistentBossParticipantRow>() {
            @Override
            public int compare(PersistentBossParticipantRow first, PersistentBossParticipantRow second) {
                return first.getPlayerId().toString().compareTo(second.getPlayerId().toString());
            }
        });
        return Collections.unmodifiableList(canonical);
    }

    private static List<PersistentBossParticipantRewardSnapshot> resolvePersistentBossParticipantRows(
            PersistentBossRewardDefinition definition, UUID encounterId, long totalDamageUnits,
            List<PersistentBossParticipantRow> rows) {
        List<PersistentBossParticipantRewardSnapshot> resolved = new ArrayList<PersistentBossParticipantRewardSnapshot>(
                rows.size());
        for (PersistentBossParticipantRow row : rows) {
            int bucket = persistentBossParticipantRewardBucket(definition.getSiteId(), encounterId,
                    row.getPlayerId());
            resolved.add(new PersistentBossParticipantRewardSnapshot(row.getPlayerId(), row.getDamageUnits(),
                    totalDamageUnits, bucket,
                    !isRetiredTailedBeastToken(definition.getAsset()) && bucket < definition.getWinningBuckets()));
        }
        return Collections.unmodifiableList(resolved);
    }

    private static int countAwardedPersistentBossParticipants(
            List<PersistentBossParticipantRewardSnapshot> participants) {
        int awarded = 0;
        for (PersistentBossParticipantRewardSnapshot participant : participants) {
            if (participant.isAwarded()) {
                awarded++;
            }
        }
        return awarded;
    }

    /**
     * The layout is prefix, total, '|', then "uuid,damage,bucket" rows joined by ';'.
     * parsePersistentBossRewardSettlement reads it back, so separators and order must stay in step
     * with it. The retired prefix marks settlements made while the asset was retired.
     */
    private static String encodePersistentBossSettlementDetail(PersistentBossRewardDefinition definition,
            long totalDamageUnits, List<PersistentBossParticipantRewardSnapshot> participants) {
        StringBuilder detail = new StringBuilder(
                isRetiredTailedBeastToken(definition.getAsset())
                        ? definition.retiredDetailPrefix()
                        : definition.resolvedDetailPrefix());
        detail.append(totalDamageUnits).append('|');
        for (int index = 0; index < participants.size(); index++) {
            if (index > 0) {
                detail.append(';');
            }
            PersistentBossParticipantRewardSnapshot participant = participants.get(index);
            detail.append(participant.getPlayerId()).append(',').append(participant.getDamageUnits())
                    .append(',').append(participant.getRollBucket());
        }
        // The cap applies to the whole detail, prefix included.
        if (detail.length() > 512) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Boss reward settlement manifest exceeds its defensive cap.");
        }
        return detail.toString();
    }

    /**
     * A replay must match the stored killer, total damage, and each row's player, damage and
     * bucket in the same order. A cancelled settlement never matches. The awarded flag is not
     * compared.
     */
    private static void requirePersistentBossSettlementReplayMatch(
            PersistentBossRewardSettlementSnapshot replay, UUID finalKillerId, long totalDamageUnits,
            List<PersistentBossParticipantRewardSnapshot> expectedParticipants) {
        if (replay.isCancelled() || !finalKillerId.equals(replay.getKillerId())
                || replay.getTotalDamageUnits() != totalDamageUnits
                || replay.getParticipants().size() != expectedParticipants.size()) {
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Persistent boss settlement was replayed with different data.");
        }
        for (int index = 0; index < expectedParticipants.size(); index++) {
            PersistentBossParticipantRewardSnapshot expected = expectedParticipants.get(index);
            PersistentBossParticipantRewardSnapshot actual = replay.getParticipants().get(index);
            if (!expected.getPlayerId().equals(actual.getPlayerId())
                    || expected.getDamageUnits() != actual.getDamageUnits()
                    || expected.getRollBucket() != actual.getRollBucket()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                        "Persistent boss settlement was replayed with a different roster.");
            }
        }
    }

    /**
     * Passes 0 as the resolved game tick.
     */
    public EnhancedClanWorldBossRewardSnapshot resolveEnhancedClanWorldBossReward(UUID encounterId,
            UUID killerId, long now) {
        return resolveEnhancedClanWorldBossReward(encounterId, killerId, now, 0L);
    }

    public EnhancedClanWorldBossRewardSnapshot resolveEnhancedClanWorldBossReward(UUID encounterId,
            UUID killerId, long now, long resolvedGameTick) {
        return new EnhancedClanWorldBossRewardSnapshot(resolvePersistentBossReward("enhanced_clan_world",
                encounterId, killerId, now, resolvedGameTick));
    }

    /**
     * Passes 0 as the resolved game tick.
     */
    public EnhancedClanWorldBossRewardSnapshot cancelEnhancedClanWorldBossReward(UUID encounterId,
            UUID adminActorId, long now) {
        return cancelEnhancedClanWorldBossReward(encounterId, adminActorId, now, 0L);
    }

    public EnhancedClanWorldBossRewardSnapshot cancelEnhancedClanWorldBossReward(UUID encounterId,
            UUID adminActorId, long now, long resolvedGameTick) {
        return new EnhancedClanWorldBossRewardSnapshot(cancelPersistentBossReward("enhanced_clan_world",
                encounterId, adminActorId, now, resolvedGameTick));
    }

    public EnhancedClanWorldBossRewardSnapshot getEnhancedClanWorldBossReward(UUID encounterId) {
        PersistentBossRewardSnapshot snapshot = getPersistentBossReward("enhanced_clan_world", encounterId);
        return snapshot == null ? null : new EnhancedClanWorldBossRewardSnapshot(snapshot);
    }

    public static String enhancedClanWorldBossRewardReceiptKey(UUID encounterId) {
        return persistentBossRewardReceiptKey("enhanced_clan_world", encounterId);
    }

    public static int enhancedClanWorldBossRewardBucket(UUID encounterId) {
        return persistentBossRewardBucket("enhanced_clan_world", encounterId);
    }

    /**
     * The key joins encounter and player, so each player gets at most one contract per encounter.
     */
    public ReceiptSnapshot grantBossSummoningContract(UUID player, UUID encounter, long now) {
        requireUuid(encounter, "encounter");
        return grantBossAsset(player, VirtualAssetKey.summoningContract(), 1L,
                "sage_contract:" + encounter + ":" + player, now);
    }

    /**
     * Idempotent by receipt key. A repeat with the same player, asset, quantity and BOSS_REWARD
     * kind returns the stored receipt without a commit. Any other reuse fails with
     * REPLAY_CONFLICT.
     */
    private ReceiptSnapshot grantBossAsset(UUID playerId, VirtualAssetKey asset, long quantity,
            String encounterReceiptKey, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        if (isRetiredTailedBeastToken(asset)) {
            throw retiredTailedBeastTokenError();
        }
        requireAmount(quantity, 1000000000L, false, "boss reward quantity");
        String key = normalizeReceiptKey(encounterReceiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (prior.actor.equals(playerId) && asset.equals(prior.asset) && prior.amount == quantity
                    && prior.kind == EconomyLedgerState.ReceiptKind.BOSS_REWARD) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Boss reward receipt was reused with different data.");
        }
        commitBounded("boss_reward:" + asset.serialize(), singleton(playerId), Collections.emptySet(),
                Collections.singleton(key), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account account = candidate.account(playerId);
                account.creditAsset(asset, quantity);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.BOSS_REWARD, EconomyLedgerState.ReceiptStatus.COMPLETE,
                        transactionId, playerId);
                receipt.amount = quantity;
                receipt.successful = true;
                receipt.asset = asset;
                receipt.detail = "boss_reward";
                candidate.receipts.put(key, receipt);
                account.addActivity(activity(transactionId, now, "boss_reward",
                        asset.serialize() + " x" + quantity));
            }
        });
        return getReceipt(key);
    }

    /**
     * Rebuilds a v2 settlement from its receipt and rejects, with STORAGE_FAILURE, any detail the
     * encoder and roster rules could not have produced.
     */
    private static PersistentBossRewardSettlementSnapshot parsePersistentBossRewardSettlement(
            PersistentBossRewardDefinition definition, UUID encounterId, EconomyLedgerState.Receipt receipt) {
        String expectedKey = persistentBossRewardSettlementReceiptKey(definition.getSiteId(), encounterId);
        boolean commonShape = definition.getSchemaVersion() == 2 && receipt != null
                && expectedKey.equals(receipt.receiptKey)
                && receipt.kind == EconomyLedgerState.ReceiptKind.BOSS_REWARD
                && receipt.status == EconomyLedgerState.ReceiptStatus.COMPLETE
                && receipt.transactionId != null && receipt.actor != null && receipt.target == null
                && receipt.cost >= 0L && definition.getAsset().equals(receipt.asset)
                && persistentBossBonusReceiptMatches(definition, receipt.results);
        if (!commonShape) {
            throw error(ErrorCode.STORAGE_FAILURE,
                    "Stored persistent boss settlement receipt is malformed.");
        }
        // A cancellation carries no roster: amount must be 0 and successful false.
        if (definition.cancelledDetail().equals(receipt.detail)) {
            if (receipt.amount != 0L || receipt.successful) {
                throw error(ErrorCode.STORAGE_FAILURE,
                        "Stored persistent boss settlement cancellation is malformed.");
            }
            return new PersistentBossRewardSettlementSnapshot(definition, encounterId, receipt,
                    true, 0L, Collections.<PersistentBossParticipantRewardSnapshot>emptyList());
        }
        // Retired-prefix detail is accepted only while the asset is still a retired token.
        boolean retiredByPolicy = receipt.detail != null
                && receipt.detail.startsWith(definition.retiredDetailPrefix());
        String prefix = retiredByPolicy ? definition.retiredDetailPrefix()
                : definition.resolvedDetailPrefix();
        if (receipt.detail == null || !receipt.detail.startsWith(prefix)
                || retiredByPolicy && !isRetiredTailedBeastToken(definition.getAsset())) {
            throw error(ErrorCode.STORAGE_FAILURE,
                    "Stored persistent boss settlement outcome is unknown.");
        }
        String manifest = receipt.detail.substring(prefix.length());
        int separator = manifest.indexOf('|');
        // Requires exactly one '|' with a non-empty total before it.
        if (separator <= 0 || manifest.indexOf('|', separator + 1) >= 0) {
            throw error(ErrorCode.STORAGE_FAILURE,
                    "Stored persistent boss settlement manifest is malformed.");
        }
        long totalDamageUnits = parseCanonicalPositiveLong(manifest.substring(0, separator),
                "persistent boss total damage");
        String encodedRows = manifest.substring(separator + 1);
        List<PersistentBossParticipantRewardSnapshot> participants =
                new ArrayList<PersistentBossParticipantRewardSnapshot>();
        Set<UUID> seen = new HashSet<UUID>();
        long participantDamage = 0L;
        String priorPlayer = null;
        // An empty row section is a settlement with no qualifying participants, so amount must
        // then be 0.
        if (!encodedRows.isEmpty()) {
            // The -1 limit keeps trailing empty strings. A stray ';' or ',' then yields a row or
            // field that fails the count checks instead of being dropped.
            String[] rows = encodedRows.split(";", -1);
            if (rows.length > 5) {
                throw error(ErrorCode.STORAGE_FAILURE,
                        "Stored persistent boss settlement has too many participants.");
            }
            long minimumQualifyingDamage = totalDamageUnits / 5L
                    + (totalDamageUnits % 5L == 0L ? 0L : 1L);
            for (String row : rows) {
                String[] fields = row.split(",", -1);
                if (fields.length != 3) {
                    throw error(ErrorCode.STORAGE_FAILURE,
                            "Stored persistent boss participant row is malformed.");
                }
                UUID playerId = parseCanonicalUuid(fields[0], "persistent boss participant");
                String canonicalPlayer = playerId.toString();
                // Rows must be in strictly increasing UUID-string order, which also rejects
                // duplicates. This is the order canonicalPersistentBossParticipantRows produces,
                // so a stored roster has exactly one accepted spelling.
                if (!seen.add(playerId) || priorPlayer != null
                        && priorPlayer.compareTo(canonicalPlayer) >= 0) {
                    throw error(ErrorCode.STORAGE_FAILURE,
                            "Stored persistent boss participants are not canonical.");
                }
                priorPlayer = canonicalPlayer;
                long damageUnits = parseCanonicalPositiveLong(fields[1],
                        "persistent boss participant damage");
                int bucket = parseCanonicalNonnegativeInt(fields[2],
                        "persistent boss participant bucket");
                // The bucket is recomputed from site, encounter and player rather than trusted.
                // Any change to the v2 hash input or the sampling loop makes every stored
                // settlement fail here with STORAGE_FAILURE.
                if (damageUnits > totalDamageUnits || damageUnits < minimumQualifyingDamage
                        || bucket >= definition.getBucketDenominator()
                        || bucket != persistentBossParticipantRewardBucket(
                                definition.getSiteId(), encounterId, playerId)) {
                    throw error(ErrorCode.STORAGE_FAILURE,
                            "Stored persistent boss participant outcome is inconsistent.");
                }
                try {
                    participantDamage = Math.addExact(participantDamage, damageUnits);
                } catch (ArithmeticException exception) {
                    throw error(ErrorCode.STORAGE_FAILURE,
                            "Stored persistent boss participant damage overflowed.", exception);
                }
                if (participantDamage > totalDamageUnits) {
                    throw error(ErrorCode.STORAGE_FAILURE,
                            "Stored persistent boss participant damage exceeds total damage.");
                }
                participants.add(new PersistentBossParticipantRewardSnapshot(playerId, damageUnits,
                        totalDamageUnits, bucket,
                        !retiredByPolicy && bucket < definition.getWinningBuckets()));
            }
        }
        int awardedCount = countAwardedPersistentBossParticipants(participants);
        // amount holds the number of awarded participants, and successful says whether any won.
        // For buckets 2, 4 and 40 with winningBuckets 5, amount must be 2 and successful true.
        if (receipt.amount != awardedCount || receipt.successful != awardedCount > 0) {
            throw error(ErrorCode.STORAGE_FAILURE,
                    "Stored persistent boss settlement aggregate is inconsistent.");
        }
        return new PersistentBossRewardSettlementSnapshot(definition, encounterId, receipt, false,
                totalDamageUnits, participants);
    }

}
