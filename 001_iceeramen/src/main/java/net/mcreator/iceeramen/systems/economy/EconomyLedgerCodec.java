/*
 * Converts an economy ledger state to a big-endian byte stream and back, and also builds and
 * applies sequence-numbered deltas between two consecutive states. A snapshot holds the sequence
 * and four totals, then accounts, trades, invitations, intents and receipts, each as a count
 * followed by records sorted by UUID or key, so equal states give equal bytes. A delta has the
 * same header and then, for each collection, the new or changed records and the removed ids;
 * applying it edits the state returned by prior.copy(). Readers check count caps, string byte and
 * character caps, duplicates, redundant upserts, trailing bytes and a final validate, and report
 * each failure as an IOException.
 */
package net.mcreator.iceeramen.systems.economy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Deterministic binary snapshot format with strict bounds and canonical ordering.
 */
final class EconomyLedgerCodec {
    /**
     * Upper bound in UTF-8 bytes that writeString and readString apply to each string; readString
     * also applies a separate per-field character limit.
     */
    private static final int MAX_STRING_BYTES = 2048;
    /**
     * Explicit ordering for UUID keys so snapshot and delta ordering does not depend on map
     * iteration order.
     */
    private static final Comparator<UUID> UUID_COMPARATOR = new Comparator<>() {
        @Override
        public int compare(UUID first, UUID second) {
            // Signed comparison of the high 64 bits decides first, so a UUID whose high long is
            // negative sorts before one whose high long is positive; the low 64 bits only break
            // ties.
            int most = Long.compare(first.getMostSignificantBits(), second.getMostSignificantBits());
            return most != 0 ? most : Long.compare(first.getLeastSignificantBits(), second.getLeastSignificantBits());
        }
    };

    private EconomyLedgerCodec() {
    }

    /**
     * Because validate runs before anything is written, an inconsistent state fails here and
     * produces no bytes; the section order below must match decode exactly, since sections carry
     * no tags or lengths of their own.
     */
    static byte[] encode(EconomyLedgerState state) throws IOException {
        state.validate();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Header: the sequence and then four running totals, each an 8-byte long, 40 bytes in all
        // before the first account count.
        output.writeLong(state.sequence);
        output.writeLong(state.totalRyoMinted);
        output.writeLong(state.totalRyoSunk);
        output.writeLong(state.totalCcMinted);
        output.writeLong(state.totalCcSpent);
        writeAccounts(output, state);
        writeTrades(output, state);
        writeInvitations(output, state);
        writeIntents(output, state);
        writeReceipts(output, state);
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads sections in the same order encode writes them, fills a new state, and validates it
     * only after all bytes are consumed.
     */
    static EconomyLedgerState decode(byte[] encoded) throws IOException {
        // A null or zero-length array is rejected before reading, so it is reported as empty
        // rather than as truncated.
        if (encoded == null || encoded.length == 0) {
            throw new IOException("Empty economy state.");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
        // The state starts empty, and the read helpers rely on that because they detect duplicates
        // when put returns a previous value.
        EconomyLedgerState state = new EconomyLedgerState();
        try {
            state.sequence = input.readLong();
            state.totalRyoMinted = input.readLong();
            state.totalRyoSunk = input.readLong();
            state.totalCcMinted = input.readLong();
            state.totalCcSpent = input.readLong();
            readAccounts(input, state);
            readTrades(input, state);
            readInvitations(input, state);
            readIntents(input, state);
            readReceipts(input, state);
            // On a ByteArrayInputStream, available() is the count of unread bytes, so any data
            // after the last receipt is rejected instead of ignored.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in economy state.");
            }
            state.validate();
            return state;
        } catch (EOFException exception) {
            throw new IOException("Truncated economy state.", exception);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid economy state value.", exception);
        } catch (IllegalStateException exception) {
            throw new IOException("Economy state conservation check failed.", exception);
        }
    }

    /**
     * Writes a 4-byte count and then each account in UUID_COMPARATOR order, so encoding does not
     * depend on how the map happens to be ordered.
     */
    private static void writeAccounts(DataOutputStream output, EconomyLedgerState state) throws IOException {
        List<UUID> ids = sortedUuids(state.accounts);
        output.writeInt(ids.size());
        for (UUID id : ids) {
            writeAccount(output, state.accounts.get(id));
        }
    }

    private static void readAccounts(DataInputStream input, EconomyLedgerState state) throws IOException {
        // Caps the count at one million before any account is read, so a corrupt count fails at
        // once instead of reading far past the real data.
        int count = readCount(input, 1000000, "accounts");
        for (int i = 0; i < count; i++) {
            EconomyLedgerState.Account account = readAccount(input);
            // put returns non-null only when the same player id came earlier in this stream.
            if (state.accounts.put(account.playerId, account) != null) {
                throw new IOException("Duplicate economy account.");
            }
        }
    }

    /**
     * Trades use the same count-then-sorted-records layout as accounts.
     */
    private static void writeTrades(DataOutputStream output, EconomyLedgerState state) throws IOException {
        List<UUID> ids = sortedUuids(state.trades);
        output.writeInt(ids.size());
        for (UUID id : ids) {
            writeTrade(output, state.trades.get(id));
        }
    }

    private static void readTrades(DataInputStream input, EconomyLedgerState state) throws IOException {
        int count = readCount(input, 1000000, "trades");
        for (int i = 0; i < count; i++) {
            EconomyLedgerState.Trade trade = readTrade(input);
            if (state.trades.put(trade.tradeId, trade) != null) {
                throw new IOException("Duplicate economy trade.");
            }
        }
    }

    /**
     * Invitations are keyed and ordered by invitationId.
     */
    private static void writeInvitations(DataOutputStream output, EconomyLedgerState state) throws IOException {
        List<UUID> ids = sortedUuids(state.invitations);
        output.writeInt(ids.size());
        for (UUID id : ids) {
            writeInvitation(output, state.invitations.get(id));
        }
    }

    private static void readInvitations(DataInputStream input, EconomyLedgerState state) throws IOException {
        int count = readCount(input, 1000000, "invitations");
        for (int i = 0; i < count; i++) {
            EconomyLedgerState.Invitation invite = readInvitation(input);
            if (state.invitations.put(invite.invitationId, invite) != null) {
                throw new IOException("Duplicate economy invitation.");
            }
        }
    }

    /**
     * Intents are keyed and ordered by intentId.
     */
    private static void writeIntents(DataOutputStream output, EconomyLedgerState state) throws IOException {
        List<UUID> ids = sortedUuids(state.intents);
        output.writeInt(ids.size());
        for (UUID id : ids) {
            writeIntent(output, state.intents.get(id));
        }
    }

    private static void readIntents(DataInputStream input, EconomyLedgerState state) throws IOException {
        int count = readCount(input, 1000000, "intents");
        for (int i = 0; i < count; i++) {
            EconomyLedgerState.Intent intent = readIntent(input);
            if (state.intents.put(intent.intentId, intent) != null) {
                throw new IOException("Duplicate economy intent.");
            }
        }
    }

    private static void writeReceipts(DataOutputStream output, EconomyLedgerState state) throws IOException {
        // Receipt keys are Strings, so they sort by natural String order rather than by
        // UUID_COMPARATOR.
        List<String> keys = new ArrayList<>(state.receipts.keySet());
        Collections.sort(keys);
        output.writeInt(keys.size());
        for (String key : keys) {
            writeReceipt(output, state.receipts.get(key));
        }
    }

    private static void readReceipts(DataInputStream input, EconomyLedgerState state) throws IOException {
        // Receipts have a lower cap of 250,000, unlike the one-million cap on the UUID-keyed
        // collections.
        int count = readCount(input, 250000, "receipts");
        for (int i = 0; i < count; i++) {
            EconomyLedgerState.Receipt receipt = readReceipt(input);
            if (state.receipts.put(receipt.receiptKey, receipt) != null) {
                throw new IOException("Duplicate economy receipt.");
            }
        }
    }

    /**
     * Builds a delta that turns prior into candidate; both must pass validate, and candidate must
     * be exactly one sequence step ahead, for example prior 41 and candidate 42.
     */
    static byte[] encodeDelta(EconomyLedgerState prior, EconomyLedgerState candidate) throws IOException {
        if (prior == null || candidate == null) {
            throw new IOException("Economy delta requires prior and candidate states.");
        }
        prior.validate();
        candidate.validate();
        if (candidate.sequence != prior.sequence + 1L) {
            throw new IOException("Economy delta sequence is not contiguous.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // The header holds the candidate's full values rather than differences, so applyDelta
        // simply replaces the five header fields.
        output.writeLong(candidate.sequence);
        output.writeLong(candidate.totalRyoMinted);
        output.writeLong(candidate.totalRyoSunk);
        output.writeLong(candidate.totalCcMinted);
        output.writeLong(candidate.totalCcSpent);
        // The collections are written in the same order as in a snapshot, and applyDelta reads
        // them back in this order.
        writeAccountDelta(output, prior, candidate);
        writeTradeDelta(output, prior, candidate);
        writeInvitationDelta(output, prior, candidate);
        writeIntentDelta(output, prior, candidate);
        writeReceiptDelta(output, prior, candidate);
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * Applies one delta to prior and returns the resulting state, which starts as prior.copy();
     * the result is validated before it is returned.
     */
    static EconomyLedgerState applyDelta(EconomyLedgerState prior, byte[] encoded, long expectedSequence)
            throws IOException {
        if (prior == null || encoded == null || encoded.length == 0) {
            throw new IOException("Empty economy delta.");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
        EconomyLedgerState candidate = prior.copy();
        try {
            long sequence = input.readLong();
            // Both checks must pass: with prior.sequence 41, only a delta carrying 42 while
            // expectedSequence is also 42 is accepted; a delta carrying 43, or an expected value
            // of 43, fails.
            if (sequence != expectedSequence || sequence != prior.sequence + 1L) {
                throw new IOException("Economy delta sequence mismatch.");
            }
            candidate.sequence = sequence;
            // The totals are overwritten from the delta; the final validate is what checks them
            // against the applied records.
            candidate.totalRyoMinted = input.readLong();
            candidate.totalRyoSunk = input.readLong();
            candidate.totalCcMinted = input.readLong();
            candidate.totalCcSpent = input.readLong();
            applyAccountDelta(input, candidate);
            applyTradeDelta(input, candidate);
            applyInvitationDelta(input, candidate);
            applyIntentDelta(input, candidate);
            applyReceiptDelta(input, candidate);
            // As in decode, leftover bytes after the receipt section make the delta invalid.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in economy delta.");
            }
            candidate.validate();
            return candidate;
        } catch (EOFException exception) {
            throw new IOException("Truncated economy delta.", exception);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid economy delta value.", exception);
        } catch (IllegalStateException exception) {
            throw new IOException("Economy delta conservation check failed.", exception);
        }
    }

    /**
     * Per collection, the layout is an upsert count, full records for ids that are new or changed,
     * then a delete count and the bare ids that exist only in prior.
     */
    private static void writeAccountDelta(DataOutputStream output, EconomyLedgerState prior,
            EconomyLedgerState candidate) throws IOException {
        List<UUID> upserts = new ArrayList<>();
        for (UUID id : candidate.accounts.keySet()) {
            EconomyLedgerState.Account before = prior.accounts.get(id);
            EconomyLedgerState.Account after = candidate.accounts.get(id);
            // Changes are found by comparing canonical encodings, so any field that writeAccount
            // writes counts toward the difference.
            if (before == null || !sameAccount(before, after)) {
                upserts.add(id);
            }
        }
        // Sorting makes the delta bytes depend only on the two states, not on hash order.
        Collections.sort(upserts, UUID_COMPARATOR);
        output.writeInt(upserts.size());
        for (UUID id : upserts) {
            writeAccount(output, candidate.accounts.get(id));
        }
        List<UUID> deleted = deletedUuids(prior.accounts, candidate.accounts);
        output.writeInt(deleted.size());
        for (UUID id : deleted) {
            writeUuid(output, id);
        }
    }

    /**
     * Reads account upserts and then deletes; a single touched set covers both lists, so one id
     * can appear at most once in the whole section.
     */
    private static void applyAccountDelta(DataInputStream input, EconomyLedgerState candidate) throws IOException {
        int upsertCount = readCount(input, 1000000, "account upserts");
        Set<UUID> touched = new HashSet<>();
        for (int index = 0; index < upsertCount; index++) {
            EconomyLedgerState.Account account = readAccount(input);
            // A second upsert for the same player in one delta is rejected rather than letting the
            // later one win.
            if (!touched.add(account.playerId)) {
                throw new IOException("Duplicate account delta.");
            }
            EconomyLedgerState.Account before = candidate.accounts.get(account.playerId);
            // The writer emits only changed records, so an upsert equal to the current record is
            // rejected; this gives each state change a single accepted encoding.
            if (before != null && sameAccount(before, account)) {
                throw new IOException("Redundant account upsert.");
            }
            candidate.accounts.put(account.playerId, account);
        }
        int deleteCount = readCount(input, 1000000, "account deletes");
        for (int index = 0; index < deleteCount; index++) {
            UUID id = readUuid(input);
            // A delete fails if its id was already upserted or deleted in this delta, or if no
            // such account exists; for example, upserting and then deleting one player id is
            // rejected.
            if (!touched.add(id) || candidate.accounts.remove(id) == null) {
                throw new IOException("Missing, duplicate, or conflicting account delete.");
            }
        }
    }

    /**
     * Same upsert-then-delete layout as accounts, with sameTrade deciding whether a trade changed.
     */
    private static void writeTradeDelta(DataOutputStream output, EconomyLedgerState prior, EconomyLedgerState candidate)
            throws IOException {
        List<UUID> upserts = new ArrayList<>();
        for (UUID id : candidate.trades.keySet()) {
            EconomyLedgerState.Trade before = prior.trades.get(id);
            EconomyLedgerState.Trade after = candidate.trades.get(id);
            if (before == null || !sameTrade(before, after)) {
                upserts.add(id);
            }
        }
        Collections.sort(upserts, UUID_COMPARATOR);
        output.writeInt(upserts.size());
        for (UUID id : upserts) {
            writeTrade(output, candidate.trades.get(id));
        }
        List<UUID> deleted = deletedUuids(prior.trades, candidate.trades);
        output.writeInt(deleted.size());
        for (UUID id : deleted) {
            writeUuid(output, id);
        }
    }

    /**
     * Mirrors applyAccountDelta for trades, including the duplicate, redundant-upsert and
     * missing-delete checks.
     */
    private static void applyTradeDelta(DataInputStream input, EconomyLedgerState candidate) throws IOException {
        int upsertCount = readCount(input, 1000000, "trade upserts");
        Set<UUID> touched = new HashSet<>();
        for (int index = 0; index < upsertCount; index++) {
            EconomyLedgerState.Trade trade = readTrade(input);
            if (!touched.add(trade.tradeId)) {
                throw new IOException("Duplicate trade delta.");
            }
            EconomyLedgerState.Trade before = candidate.trades.get(trade.tradeId);
            if (before != null && sameTrade(before, trade)) {
                throw new IOException("Redundant trade upsert.");
            }
            candidate.trades.put(trade.tradeId, trade);
        }
        int deleteCount = readCount(input, 1000000, "trade deletes");
        for (int index = 0; index < deleteCount; index++) {
            UUID id = readUuid(input);
            if (!touched.add(id) || candidate.trades.remove(id) == null) {
                throw new IOException("Missing, duplicate, or conflicting trade delete.");
            }
        }
    }

    /**
     * Same delta layout as the other UUID-keyed collections, for invitations.
     */
    private static void writeInvitationDelta(DataOutputStream output, EconomyLedgerState prior,
            EconomyLedgerState candidate) throws IOException {
        List<UUID> upserts = new ArrayList<>();
        for (UUID id : candidate.invitations.keySet()) {
            EconomyLedgerState.Invitation before = prior.invitations.get(id);
            EconomyLedgerState.Invitation after = candidate.invitations.get(id);
            if (before == null || !sameInvitation(before, after)) {
                upserts.add(id);
            }
        }
        Collections.sort(upserts, UUID_COMPARATOR);
        output.writeInt(upserts.size());
        for (UUID id : upserts) {
            writeInvitation(output, candidate.invitations.get(id));
        }
        List<UUID> deleted = deletedUuids(prior.invitations, candidate.invitations);
        output.writeInt(deleted.size());
        for (UUID id : deleted) {
            writeUuid(output, id);
        }
    }

    /**
     * Mirrors applyAccountDelta for invitations.
     */
    private static void applyInvitationDelta(DataInputStream input, EconomyLedgerState candidate) throws IOException {
        int upsertCount = readCount(input, 1000000, "invitation upserts");
        Set<UUID> touched = new HashSet<>();
        for (int index = 0; index < upsertCount; index++) {
            EconomyLedgerState.Invitation invitation = readInvitation(input);
            if (!touched.add(invitation.invitationId)) {
                throw new IOException("Duplicate invitation delta.");
            }
            EconomyLedgerState.Invitation before = candidate.invitations.get(invitation.invitationId);
            if (before != null && sameInvitation(before, invitation)) {
                throw new IOException("Redundant invitation upsert.");
            }
            candidate.invitations.put(invitation.invitationId, invitation);
        }
        int deleteCount = readCount(input, 1000000, "invitation deletes");
        for (int index = 0; index < deleteCount; index++) {
            UUID id = readUuid(input);
            if (!touched.add(id) || candidate.invitations.remove(id) == null) {
                throw new IOException("Missing, duplicate, or conflicting invitation delete.");
            }
        }
    }

    /**
     * Same delta layout for intents, with sameIntent comparing encoded bytes.
     */
    private static void writeIntentDelta(DataOutputStream output, EconomyLedgerState prior,
            EconomyLedgerState candidate) throws IOException {
        List<UUID> upserts = new ArrayList<>();
        for (UUID id : candidate.intents.keySet()) {
            EconomyLedgerState.Intent before = prior.intents.get(id);
            EconomyLedgerState.Intent after = candidate.intents.get(id);
            if (before == null || !sameIntent(before, after)) {
                upserts.add(id);
            }
        }
        Collections.sort(upserts, UUID_COMPARATOR);
        output.writeInt(upserts.size());
        for (UUID id : upserts) {
            writeIntent(output, candidate.intents.get(id));
        }
        List<UUID> deleted = deletedUuids(prior.intents, candidate.intents);
        output.writeInt(deleted.size());
        for (UUID id : deleted) {
            writeUuid(output, id);
        }
    }

    /**
     * Mirrors applyAccountDelta for intents.
     */
    private static void applyIntentDelta(DataInputStream input, EconomyLedgerState candidate) throws IOException {
        int upsertCount = readCount(input, 1000000, "intent upserts");
        Set<UUID> touched = new HashSet<>();
        for (int index = 0; index < upsertCount; index++) {
            EconomyLedgerState.Intent intent = readIntent(input);
            if (!touched.add(intent.intentId)) {
                throw new IOException("Duplicate intent delta.");
            }
            EconomyLedgerState.Intent before = candidate.intents.get(intent.intentId);
            if (before != null && sameIntent(before, intent)) {
                throw new IOException("Redundant intent upsert.");
            }
            candidate.intents.put(intent.intentId, intent);
        }
        int deleteCount = readCount(input, 1000000, "intent deletes");
        for (int index = 0; index < deleteCount; index++) {
            UUID id = readUuid(input);
            if (!touched.add(id) || candidate.intents.remove(id) == null) {
                throw new IOException("Missing, duplicate, or conflicting intent delete.");
            }
        }
    }

    /**
     * Receipt deltas use String keys: upserts are sorted by natural String order and deletes are
     * written as strings rather than UUIDs.
     */
    private static void writeReceiptDelta(DataOutputStream output, EconomyLedgerState prior,
            EconomyLedgerState candidate) throws IOException {
        List<String> upserts = new ArrayList<>();
        for (String key : candidate.receipts.keySet()) {
            EconomyLedgerState.Receipt before = prior.receipts.get(key);
            EconomyLedgerState.Receipt after = candidate.receipts.get(key);
            if (before == null || !sameReceipt(before, after)) {
                upserts.add(key);
            }
        }
        Collections.sort(upserts);
        output.writeInt(upserts.size());
        for (String key : upserts) {
            writeReceipt(output, candidate.receipts.get(key));
        }
        // Deleted receipt keys are collected inline, because deletedUuids only handles UUID-keyed
        // maps.
        List<String> deleted = new ArrayList<>();
        for (String key : prior.receipts.keySet()) {
            if (!candidate.receipts.containsKey(key)) {
                deleted.add(key);
            }
        }
        Collections.sort(deleted);
        output.writeInt(deleted.size());
        for (String key : deleted) {
            writeString(output, key);
        }
    }

    /**
     * Mirrors the UUID-keyed apply methods, with a 250,000 cap on each list.
     */
    private static void applyReceiptDelta(DataInputStream input, EconomyLedgerState candidate) throws IOException {
        int upsertCount = readCount(input, 250000, "receipt upserts");
        Set<String> touched = new HashSet<>();
        for (int index = 0; index < upsertCount; index++) {
            EconomyLedgerState.Receipt receipt = readReceipt(input);
            if (!touched.add(receipt.receiptKey)) {
                throw new IOException("Duplicate receipt delta.");
            }
            EconomyLedgerState.Receipt before = candidate.receipts.get(receipt.receiptKey);
            if (before != null && sameReceipt(before, receipt)) {
                throw new IOException("Redundant receipt upsert.");
            }
            candidate.receipts.put(receipt.receiptKey, receipt);
        }
        int deleteCount = readCount(input, 250000, "receipt deletes");
        for (int index = 0; index < deleteCount; index++) {
            // Delete keys are read with the same 240-character cap that readReceipt uses for
            // receipt keys.
            String key = readString(input, 240);
            if (!touched.add(key) || candidate.receipts.remove(key) == null) {
                throw new IOException("Missing, duplicate, or conflicting receipt delete.");
            }
        }
    }

    /**
     * The field order here is the on-disk layout and must match readAccount exactly; sameAccount
     * also compares these bytes.
     */
    private static void writeAccount(DataOutputStream output, EconomyLedgerState.Account account) throws IOException {
        writeUuid(output, account.playerId);
        output.writeLong(account.revision);
        output.writeLong(account.cc);
        output.writeLong(account.ryo);
        output.writeLong(account.reservedRyo);
        output.writeBoolean(account.ccMigrated);
        writeAssetMap(output, account.assets);
        writeAssetMap(output, account.reservedAssets);
        // A one-byte presence flag comes before the optional reveal batch, and readAccount reads
        // the batch only when the flag is true.
        output.writeBoolean(account.reveal != null);
        if (account.reveal != null) {
            writeReveal(output, account.reveal);
        }
        writeNullableUuid(output, account.activeTradeId);
        // The activity count is written from the list size, while readAccount accepts at most 50
        // entries.
        output.writeInt(account.activity.size());
        for (EconomyLedgerState.Activity activity : account.activity) {
            writeActivity(output, activity);
        }
    }

    /**
     * Rebuilds an account field by field in the same order writeAccount uses; the maps and
     * activity list are filled into the instances the Account constructor creates.
     */
    private static EconomyLedgerState.Account readAccount(DataInputStream input) throws IOException {
        UUID id = readUuid(input);
        EconomyLedgerState.Account account = new EconomyLedgerState.Account(id);
        account.revision = input.readLong();
        account.cc = input.readLong();
        account.ryo = input.readLong();
        account.reservedRyo = input.readLong();
        account.ccMigrated = input.readBoolean();
        readAssetMap(input, account.assets);
        readAssetMap(input, account.reservedAssets);
        if (input.readBoolean()) {
            account.reveal = readReveal(input);
        }
        account.activeTradeId = readNullableUuid(input);
        // Activity is capped at 50 entries per account when read.
        int activityCount = readCount(input, 50, "activity entries");
        for (int index = 0; index < activityCount; index++) {
            // addLast keeps the entries in the order they were written.
            account.activity.addLast(readActivity(input));
        }
        return account;
    }

    private static void writeTrade(DataOutputStream output, EconomyLedgerState.Trade trade) throws IOException {
        writeUuid(output, trade.tradeId);
        writeUuid(output, trade.firstPlayer);
        writeUuid(output, trade.secondPlayer);
        // The status is stored by enum constant name, so renaming a constant makes stored trades
        // unreadable, with an "Unknown trade status" error.
        writeString(output, trade.status.name());
        output.writeLong(trade.revision);
        output.writeInt(trade.priceVersion);
        output.writeLong(trade.createdAt);
        output.writeLong(trade.updatedAt);
        writeOffer(output, trade.firstOffer);
        writeOffer(output, trade.secondOffer);
        output.writeBoolean(trade.firstLocked);
        output.writeBoolean(trade.secondLocked);
        writeNullableUuid(output, trade.commitTransactionId);
    }

    private static EconomyLedgerState.Trade readTrade(DataInputStream input) throws IOException {
        // Java evaluates arguments left to right, so the three UUIDs are consumed in the order
        // writeTrade wrote them: tradeId, firstPlayer, secondPlayer.
        EconomyLedgerState.Trade trade = new EconomyLedgerState.Trade(readUuid(input), readUuid(input),
                readUuid(input));
        // Status names are limited to 32 characters and must match a TradeStatus constant exactly.
        trade.status = parseEnum(EconomyLedgerState.TradeStatus.class,
                readString(input, 32), "trade status");
        trade.revision = input.readLong();
        trade.priceVersion = input.readInt();
        trade.createdAt = input.readLong();
        trade.updatedAt = input.readLong();
        readOffer(input, trade.firstOffer);
        readOffer(input, trade.secondOffer);
        trade.firstLocked = input.readBoolean();
        trade.secondLocked = input.readBoolean();
        trade.commitTransactionId = readNullableUuid(input);
        return trade;
    }

    /**
     * Always 56 bytes: three 16-byte UUIDs followed by an 8-byte expiry.
     */
    private static void writeInvitation(DataOutputStream output, EconomyLedgerState.Invitation invite)
            throws IOException {
        writeUuid(output, invite.invitationId);
        writeUuid(output, invite.sender);
        writeUuid(output, invite.recipient);
        output.writeLong(invite.expiresAt);
    }

    private static EconomyLedgerState.Invitation readInvitation(DataInputStream input) throws IOException {
        // Arguments are read left to right, which matches the field order in writeInvitation.
        return new EconomyLedgerState.Invitation(readUuid(input), readUuid(input), readUuid(input), input.readLong());
    }

    /**
     * kind is written by enum name; productId must be non-null, since writeString rejects null.
     */
    private static void writeIntent(DataOutputStream output, EconomyLedgerState.Intent intent) throws IOException {
        writeUuid(output, intent.intentId);
        writeString(output, intent.kind.name());
        writeUuid(output, intent.actor);
        writeNullableUuid(output, intent.target);
        writeString(output, intent.productId);
        output.writeLong(intent.amount);
        output.writeLong(intent.price);
        output.writeLong(intent.expiresAt);
    }

    private static EconomyLedgerState.Intent readIntent(DataInputStream input) throws IOException {
        // Evaluated left to right: intentId, then the kind name (at most 32 characters), then
        // actor, matching writeIntent.
        EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(readUuid(input), parseEnum(
                EconomyLedgerState.IntentKind.class, readString(input, 32),
                "intent kind"), readUuid(input));
        intent.target = readNullableUuid(input);
        intent.productId = readString(input, 128);
        intent.amount = input.readLong();
        intent.price = input.readLong();
        intent.expiresAt = input.readLong();
        return intent;
    }

    /**
     * The receipt key is written inside the record, and readReceipts keys the map by this embedded
     * value rather than by a separate map key.
     */
    private static void writeReceipt(DataOutputStream output, EconomyLedgerState.Receipt receipt) throws IOException {
        writeString(output, receipt.receiptKey);
        writeString(output, receipt.kind.name());
        writeString(output, receipt.status.name());
        writeUuid(output, receipt.transactionId);
        writeUuid(output, receipt.actor);
        writeNullableUuid(output, receipt.target);
        output.writeLong(receipt.createdSequence);
        output.writeLong(receipt.createdAt);
        output.writeLong(receipt.amount);
        output.writeLong(receipt.cost);
        output.writeBoolean(receipt.successful);
        // Presence flag for the optional asset, which is stored as its serialized string form.
        output.writeBoolean(receipt.asset != null);
        if (receipt.asset != null) {
            writeString(output, receipt.asset.serialize());
        }
        writeString(output, receipt.detail);
        output.writeInt(receipt.results.size());
        for (VirtualAssetKey result : receipt.results) {
            writeString(output, result.serialize());
        }
    }

    /**
     * Reads fields in writeReceipt order; kind and status go through parseEnum, and asset keys go
     * through VirtualAssetKey.parse.
     */
    private static EconomyLedgerState.Receipt readReceipt(DataInputStream input) throws IOException {
        String key = readString(input, 240);
        EconomyLedgerState.Receipt receipt = new EconomyLedgerState.Receipt(key);
        receipt.kind = parseEnum(EconomyLedgerState.ReceiptKind.class,
                readString(input, 32), "receipt kind");
        receipt.status = parseEnum(EconomyLedgerState.ReceiptStatus.class,
                readString(input, 32), "receipt status");
        receipt.transactionId = readUuid(input);
        receipt.actor = readUuid(input);
        receipt.target = readNullableUuid(input);
        receipt.createdSequence = input.readLong();
        receipt.createdAt = input.readLong();
        receipt.amount = input.readLong();
        receipt.cost = input.readLong();
        receipt.successful = input.readBoolean();
        if (input.readBoolean()) {
            // Asset strings are limited to 96 characters here, as for every VirtualAssetKey read
            // in this class.
            receipt.asset = VirtualAssetKey.parse(readString(input, 96));
        }
        receipt.detail = readString(input, 512);
        // At most 33 result keys are accepted per receipt.
        int results = readCount(input, 33, "receipt results");
        for (int index = 0; index < results; index++) {
            receipt.results.add(VirtualAssetKey.parse(readString(input, 96)));
        }
        return receipt;
    }

    /**
     * Returns ids present in prior but absent from candidate, sorted with UUID_COMPARATOR so the
     * delete list is canonical.
     */
    private static <T> List<UUID> deletedUuids(Map<UUID, T> prior, Map<UUID, T> candidate) {
        List<UUID> deleted = new ArrayList<>();
        for (UUID id : prior.keySet()) {
            if (!candidate.containsKey(id)) {
                deleted.add(id);
            }
        }
        Collections.sort(deleted, UUID_COMPARATOR);
        return deleted;
    }

    /**
     * Compares canonical encodings; because asset maps are written sorted, two accounts that
     * differ only in map insertion order count as equal, and it throws IOException because
     * encoding can fail on a null UUID or an oversized string.
     */
    static boolean sameAccount(EconomyLedgerState.Account first, EconomyLedgerState.Account second)
            throws IOException {
        return Arrays.equals(encodeAccount(first), encodeAccount(second));
    }

    private static boolean sameTrade(EconomyLedgerState.Trade first, EconomyLedgerState.Trade second)
            throws IOException {
        return Arrays.equals(encodeTrade(first), encodeTrade(second));
    }

    private static boolean sameInvitation(EconomyLedgerState.Invitation first, EconomyLedgerState.Invitation second)
            throws IOException {
        return Arrays.equals(encodeInvitation(first), encodeInvitation(second));
    }

    private static boolean sameIntent(EconomyLedgerState.Intent first, EconomyLedgerState.Intent second)
            throws IOException {
        return Arrays.equals(encodeIntent(first), encodeIntent(second));
    }

    /**
     * Field-by-field comparison rather than encoded bytes, with a same-instance shortcut; asset
     * and results use their own equals methods.
     */
    private static boolean sameReceipt(EconomyLedgerState.Receipt first, EconomyLedgerState.Receipt second) {
        return first == second || Objects.equals(first.receiptKey, second.receiptKey) && first.kind == second.kind
                && first.status == second.status && Objects.equals(first.transactionId, second.transactionId)
                && Objects.equals(first.actor, second.actor) && Objects.equals(first.target, second.target)
                && first.createdSequence == second.createdSequence && first.createdAt == second.createdAt
                && first.amount == second.amount && first.cost == second.cost && first.successful == second.successful
                && Objects.equals(first.asset, second.asset) && Objects.equals(first.detail, second.detail)
                && first.results.equals(second.results);
    }

    /**
     * Uses the same writer as snapshots, so the comparison sees exactly the bytes that would be
     * stored.
     */
    private static byte[] encodeAccount(EconomyLedgerState.Account value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        writeAccount(output, value);
        output.flush();
        return bytes.toByteArray();
    }

    private static byte[] encodeTrade(EconomyLedgerState.Trade value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        writeTrade(output, value);
        output.flush();
        return bytes.toByteArray();
    }

    private static byte[] encodeInvitation(EconomyLedgerState.Invitation value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        writeInvitation(output, value);
        output.flush();
        return bytes.toByteArray();
    }

    private static byte[] encodeIntent(EconomyLedgerState.Intent value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        writeIntent(output, value);
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * An offer is its sorted asset map followed by offeredRyo and feeContribution.
     */
    private static void writeOffer(DataOutputStream output, EconomyLedgerState.Offer offer) throws IOException {
        writeAssetMap(output, offer.assets);
        output.writeLong(offer.offeredRyo);
        output.writeLong(offer.feeContribution);
    }

    private static void readOffer(DataInputStream input, EconomyLedgerState.Offer offer) throws IOException {
        readAssetMap(input, offer.assets);
        offer.offeredRyo = input.readLong();
        offer.feeContribution = input.readLong();
    }

    /**
     * A reveal batch is its id, its creation time, a result count and each result's serialized
     * key, in list order.
     */
    private static void writeReveal(DataOutputStream output, EconomyLedgerState.RevealBatch reveal) throws IOException {
        writeUuid(output, reveal.batchId);
        output.writeLong(reveal.createdAt);
        output.writeInt(reveal.results.size());
        for (VirtualAssetKey asset : reveal.results) {
            writeString(output, asset.serialize());
        }
    }

    /**
     * The constructor arguments are read left to right, batchId and then createdAt, followed by at
     * most 33 results.
     */
    private static EconomyLedgerState.RevealBatch readReveal(DataInputStream input) throws IOException {
        EconomyLedgerState.RevealBatch reveal = new EconomyLedgerState.RevealBatch(readUuid(input), input.readLong());
        int count = readCount(input, 33, "reveal results");
        for (int i = 0; i < count; i++) {
            reveal.results.add(VirtualAssetKey.parse(readString(input, 96)));
        }
        return reveal;
    }

    private static void writeActivity(DataOutputStream output, EconomyLedgerState.Activity activity)
            throws IOException {
        writeUuid(output, activity.transactionId);
        output.writeLong(activity.occurredAt);
        writeString(output, activity.type);
        writeString(output, activity.detail);
    }

    private static EconomyLedgerState.Activity readActivity(DataInputStream input) throws IOException {
        // Reads the transaction id and time, then type (at most 64 characters) and detail (at most
        // 512).
        return new EconomyLedgerState.Activity(readUuid(input), input.readLong(),
                readString(input, 64),
                readString(input, 512));
    }

    /**
     * Keys are sorted by their natural order, so VirtualAssetKey must be Comparable for this to
     * work; each entry is a key string followed by an 8-byte quantity.
     */
    private static void writeAssetMap(DataOutputStream output, Map<VirtualAssetKey, Long> values)
            throws IOException {
        List<VirtualAssetKey> keys = new ArrayList<>(values.keySet());
        Collections.sort(keys);
        output.writeInt(keys.size());
        for (VirtualAssetKey key : keys) {
            writeString(output, key.serialize());
            output.writeLong(values.get(key));
        }
    }

    private static void readAssetMap(DataInputStream input, Map<VirtualAssetKey, Long> target) throws IOException {
        // At most 64 entries per asset map.
        int count = readCount(input, 64, "asset keys");
        for (int i = 0; i < count; i++) {
            VirtualAssetKey key = VirtualAssetKey.parse(
                    readString(input, 96));
            long quantity = input.readLong();
            // Two serialized strings that parse to equal keys count as duplicates and are
            // rejected.
            if (target.put(key, quantity) != null) {
                throw new IOException("Duplicate virtual asset key.");
            }
        }
    }

    private static <T> List<UUID> sortedUuids(Map<UUID, T> values) {
        List<UUID> ids = new ArrayList<>(values.keySet());
        Collections.sort(ids, UUID_COMPARATOR);
        return ids;
    }

    /**
     * A UUID is written as two 8-byte longs, 16 bytes in all; null is rejected here, and optional
     * ids go through writeNullableUuid instead.
     */
    static void writeUuid(DataOutputStream output, UUID value) throws IOException {
        if (value == null) {
            throw new IOException("Required UUID is null.");
        }
        output.writeLong(value.getMostSignificantBits());
        output.writeLong(value.getLeastSignificantBits());
    }

    static UUID readUuid(DataInputStream input) throws IOException {
        // The two readLong calls run left to right, so the high bits come first, as they were
        // written.
        return new UUID(input.readLong(), input.readLong());
    }

    /**
     * Takes one byte for null and 17 bytes otherwise: the flag and then the 16-byte UUID.
     */
    private static void writeNullableUuid(DataOutputStream output, UUID value) throws IOException {
        output.writeBoolean(value != null);
        if (value != null) {
            writeUuid(output, value);
        }
    }

    private static UUID readNullableUuid(DataInputStream input) throws IOException {
        return input.readBoolean() ? readUuid(input) : null;
    }

    /**
     * A 4-byte byte-length prefix followed by UTF-8 bytes, so "abc" takes 7 bytes; the cap counts
     * bytes, so 700 three-byte characters (2,100 bytes) are rejected.
     */
    static void writeString(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            throw new IOException("Required string is null.");
        }
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_STRING_BYTES) {
            throw new IOException("Economy string exceeds byte cap.");
        }
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    static String readString(DataInputStream input, int maximumCharacters) throws IOException {
        int length = input.readInt();
        // The length is checked before the array is allocated, so a corrupt or negative prefix
        // cannot request a huge buffer.
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new IOException("Invalid economy string byte length: " + length + ".");
        }
        byte[] encoded = new byte[length];
        input.readFully(encoded);
        // The String constructor replaces malformed UTF-8 sequences instead of throwing, so
        // invalid bytes surface as replacement characters.
        String value = new String(encoded, StandardCharsets.UTF_8);
        // The character cap counts UTF-16 units after decoding: a 240-unit key made of three-byte
        // characters takes 720 bytes and passes, while 241 ASCII characters fail.
        if (value.length() > maximumCharacters) {
            throw new IOException("Economy string exceeds character cap.");
        }
        return value;
    }

    private static int readCount(DataInputStream input, int maximum, String label) throws IOException {
        int value = input.readInt();
        // Rejects negative values, such as a prefix whose top bit is set, as well as anything
        // above the caller's cap.
        if (value < 0 || value > maximum) {
            throw new IOException("Invalid " + label + " count: " + value + ".");
        }
        return value;
    }

    /**
     * Enum.valueOf needs the exact, case-sensitive constant name; its IllegalArgumentException
     * becomes an IOException that names the field and the value.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String label) throws IOException {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown " + label + ": " + value + ".", exception);
        }
    }
}
