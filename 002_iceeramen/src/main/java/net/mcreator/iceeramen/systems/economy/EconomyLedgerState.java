/*
 * Holds the in-memory economy ledger of player accounts (Ryo, CC and virtual asset balances),
 * trades, trade invitations, intents and transaction receipts, and checks the rules that tie them
 * together. Beside the whole-state copy(), validate() and recordAndPruneReceipts(), it offers two
 * incremental paths that each run prepare, then validate against the current state, then accept: a
 * bounded path for declared accounts, trades, invitations, intents and receipts, and a mission Ryo
 * path that credits one account and writes one receipt. Every accepted change advances sequence by
 * one, and new receipts are stamped with that sequence and a commit time. Conservation checks tie
 * account balances to the global minted and sunk totals, and reserved balances to active trades
 * and pending facility receipts. Cached receipt counters and an age index keep the number of
 * replay receipts within caps.
 */
package net.mcreator.iceeramen.systems.economy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

final class EconomyLedgerState {

	/**
	 * Equals Integer.MAX_VALUE. Account CC, reserved CC, their sum and offered CC are each checked
	 * against it.
	 */
	static final long MAX_CC = 2_147_483_647L;
	/**
	 * Upper bound for any single Ryo balance, receipt amount or cost, and also for all four global
	 * minted, sunk and spent totals, including the CC totals.
	 */
	static final long MAX_RYO = 9_000_000_000_000_000L;
	/**
	 * Per-key ceiling for an account's available plus reserved quantity of one asset. It is
	 * checked in creditAsset, reserveAsset and Account.validate.
	 */
	static final long MAX_ASSET_QUANTITY = 1_000_000_000L;
	static final int MAX_ACTIVITY = 50;
	/**
	 * Shared by Receipt.results and RevealBatch.results as their maximum length.
	 */
	static final int MAX_REVEAL_RESULTS = 33;
	/**
	 * Cap on the receipt map and on the number of receipt keys one bounded transaction may
	 * declare.
	 */
	static final int MAX_RECEIPTS = 1_000_000;
	/**
	 * Soft cap on ephemeral receipts. Exceeding it triggers retention pruning, and a bounded
	 * transition that cannot prune below it throws ReceiptMaintenanceRequiredException.
	 */
	static final int MAX_EPHEMERAL_RECEIPTS = 4096;
	/**
	 * Hard cap that applies only after pruning. Ephemeral receipts younger than
	 * EPHEMERAL_MIN_RETENTION_MILLIS can't be pruned, so the count may sit between the soft cap
	 * and this limit.
	 */
	static final int MAX_PROTECTED_EPHEMERAL_RECEIPTS = 65_536;
	/**
	 * Two minutes. An ephemeral receipt must be at least this old, measured from createdAt to the
	 * commit time, before pruning may remove it.
	 */
	static final long EPHEMERAL_MIN_RETENTION_MILLIS = 120_000L;
	static final int MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS = 65_536;
	/**
	 * Seven days in milliseconds. A persistent boss receipt that is not the newest for its site
	 * becomes prunable once createdAt is at or before now minus this span.
	 */
	static final long PERSISTENT_BOSS_MIN_RETENTION_MILLIS = 604_800_000L;
	/**
	 * The four detail values below are the only ones validateTailedBeastApplication accepts for a
	 * tailed-beast-token application receipt. Each selects a different result shape.
	 */
	static final String LEGACY_TAILED_BEAST_APPLICATION_DETAIL = "unlock_pending";
	static final String MODERN_TAILED_BEAST_APPLICATION_DETAIL = "tailed_beast_bond_pending";
	static final String MIGRATED_TAILED_BEAST_APPLICATION_DETAIL = "legacy_tailed_beast_bond_pending";
	static final String RETIRED_TAILED_BEAST_APPLICATION_DETAIL =
			"tailed_beast_token_retired_lore_policy_v1";

	/**
	 * Count of accepted transitions. Each incremental accept sets it to the prior value plus one,
	 * and every receipt's createdSequence must lie in the range 1 to sequence.
	 */
	long sequence;
	/**
	 * Global totals. validate() requires the sum of ryo plus reservedRyo over all accounts to
	 * equal totalRyoMinted minus totalRyoSunk, and the same rule for CC. Example: minted 1000 and
	 * sunk 200 means the accounts must hold exactly 800.
	 */
	long totalRyoMinted;
	long totalRyoSunk;
	long totalCcMinted;
	long totalCcSpent;

	final Map<UUID, Account> accounts = new HashMap<>();
	final Map<UUID, Trade> trades = new HashMap<>();
	final Map<UUID, Invitation> invitations = new HashMap<>();
	final Map<UUID, Intent> intents = new HashMap<>();
	/**
	 * Keyed by receiptKey. validate() checks that each map key equals the receipt's own receiptKey
	 * field.
	 */
	final Map<String, Receipt> receipts = new HashMap<>();
	/**
	 * Cached counts of ephemeral and persistent-boss receipts. validate() and
	 * recordAndPruneReceipts recompute them from the receipt map; acceptValidatedBoundedTransition
	 * sets them from the projected counts computed during validation.
	 */
	private int ephemeralReceiptCount;
	private int persistentBossReceiptCount;
	/**
	 * Stamped ephemeral receipts ordered oldest first, so the bounded path can find pruning
	 * victims without scanning every receipt. Receipts whose createdSequence is still 0 are left
	 * out.
	 */
	private final NavigableSet<ReceiptAgeKey> ephemeralReceiptsByAge = new TreeSet<>();

	/**
	 * Sort key for the age index: createdSequence first, then receiptKey as a tiebreak. This is
	 * the same order recordAndPruneReceipts uses to sort prunable ephemeral receipts, so both
	 * paths pick the same victims. Equality comes only from compareTo, which is what TreeSet
	 * relies on for remove().
	 */
	private static final class ReceiptAgeKey implements Comparable<ReceiptAgeKey> {
		private final long sequence;
		private final String receiptKey;

		private ReceiptAgeKey(long sequence, String receiptKey) {
			this.sequence = sequence;
			this.receiptKey = receiptKey;
		}

		@Override
		public int compareTo(ReceiptAgeKey other) {
			int sequenceOrder = Long.compare(sequence, other.sequence);
			return sequenceOrder != 0 ? sequenceOrder : receiptKey.compareTo(other.receiptKey);
		}
	}

	/**
	 * Result of prepareIncrementalMissionRyo. It holds the prior and next sequence, the account
	 * revision the account had when prepared (-1 for a new account), the new minted total, and the
	 * account and receipt after-images that acceptValidatedIncrementalMissionRyo installs as they
	 * are.
	 */
	static final class MissionRyoTransition {
		final long priorSequence;
		final long sequence;
		final long expectedRevision;
		final long totalRyoMinted;
		final long amount;
		final long committedAt;
		final UUID playerId;
		final UUID transactionId;
		final String receiptKey;
		final String detail;
		final Account account;
		final Receipt receipt;
		final Activity activity;

		private MissionRyoTransition(long priorSequence, long sequence, long expectedRevision,
				long totalRyoMinted, long amount, long committedAt, UUID playerId,
				UUID transactionId, String receiptKey, String detail, Account account,
				Receipt receipt, Activity activity) {
			this.priorSequence = priorSequence;
			this.sequence = sequence;
			this.expectedRevision = expectedRevision;
			this.totalRyoMinted = totalRyoMinted;
			this.amount = amount;
			this.committedAt = committedAt;
			this.playerId = playerId;
			this.transactionId = transactionId;
			this.receiptKey = receiptKey;
			this.detail = detail;
			this.account = account;
			this.receipt = receipt;
			this.activity = activity;
		}
	}

	/**
	 * Diff produced by prepareBoundedTransition: upserts and deletes for each collection, expected
	 * prior revisions for each touched account, and the candidate's global totals. The three int
	 * fields start at zero and are filled in only by validateBoundedTransition, so
	 * acceptValidatedBoundedTransition must run after a successful validation.
	 */
	static final class BoundedTransition {
		final long priorSequence;
		final long sequence;
		final long totalRyoMinted;
		final long totalRyoSunk;
		final long totalCcMinted;
		final long totalCcSpent;
		final long committedAt;
		final UUID transactionId;
		final Map<UUID, Long> expectedRevisions;
		final Map<UUID, Account> accountUpserts;
		final Map<UUID, Trade> tradeUpserts;
		final Set<UUID> tradeDeletes;
		final Map<UUID, Invitation> invitationUpserts;
		final Set<UUID> invitationDeletes;
		final Map<UUID, Intent> intentUpserts;
		final Set<UUID> intentDeletes;
		final Map<String, Receipt> receiptUpserts;
		final Set<String> receiptDeletes;
		int ephemeralReceiptCount;
		int persistentBossReceiptCount;
		int validationEntryVisits;

		private BoundedTransition(long priorSequence, long sequence, long totalRyoMinted,
				long totalRyoSunk, long totalCcMinted, long totalCcSpent, long committedAt,
				UUID transactionId, Map<UUID, Long> expectedRevisions,
				Map<UUID, Account> accountUpserts, Map<UUID, Trade> tradeUpserts,
				Set<UUID> tradeDeletes, Map<UUID, Invitation> invitationUpserts,
				Set<UUID> invitationDeletes, Map<UUID, Intent> intentUpserts,
				Set<UUID> intentDeletes, Map<String, Receipt> receiptUpserts,
				Set<String> receiptDeletes) {
			this.priorSequence = priorSequence;
			this.sequence = sequence;
			this.totalRyoMinted = totalRyoMinted;
			this.totalRyoSunk = totalRyoSunk;
			this.totalCcMinted = totalCcMinted;
			this.totalCcSpent = totalCcSpent;
			this.committedAt = committedAt;
			this.transactionId = transactionId;
			this.expectedRevisions = expectedRevisions;
			this.accountUpserts = accountUpserts;
			this.tradeUpserts = tradeUpserts;
			this.tradeDeletes = tradeDeletes;
			this.invitationUpserts = invitationUpserts;
			this.invitationDeletes = invitationDeletes;
			this.intentUpserts = intentUpserts;
			this.intentDeletes = intentDeletes;
			this.receiptUpserts = receiptUpserts;
			this.receiptDeletes = receiptDeletes;
		}
	}

	/**
	 * A checked IOException subtype thrown when receipt or collection caps block a bounded
	 * transition. Callers can tell it apart from other IOExceptions, which mean a malformed
	 * transition.
	 */
	static final class ReceiptMaintenanceRequiredException extends IOException {
		private ReceiptMaintenanceRequiredException(String message) {
			super(message);
		}
	}

	/**
	 * Unchecked; thrown when a full validate() or prune finds a collection above its hard cap.
	 */
	static final class CapacityExceededException extends IllegalStateException {
		private CapacityExceededException(String message) {
			super(message);
		}
	}

	/**
	 * Rejects only sizes strictly greater than cap, so a collection exactly at its cap passes.
	 */
	private static void requireCollectionCapacity(String name, int size, int cap) {
		if (size > cap) {
			throw new CapacityExceededException("Economy " + name + " count " + size
					+ " exceeds defensive cap " + cap + ".");
		}
	}

	/**
	 * Get-or-create: a missing player gets a fresh zero-balance account that is stored
	 * immediately. findAccount below never creates one.
	 */
	Account account(UUID playerId) {
		Account account = accounts.get(playerId);
		if (account == null) {
			account = new Account(playerId);
			accounts.put(playerId, account);
		}
		return account;
	}

	Account findAccount(UUID playerId) {
		return accounts.get(playerId);
	}

	/**
	 * Builds a new state with copies of every account, trade, invitation and intent. The receipt
	 * map is copied with putAll, so both states share the same Receipt objects. The counters and
	 * age index carry over without being recomputed.
	 */
	EconomyLedgerState copy() {
		EconomyLedgerState copy = new EconomyLedgerState();
		copy.sequence = sequence;
		copy.totalRyoMinted = totalRyoMinted;
		copy.totalRyoSunk = totalRyoSunk;
		copy.totalCcMinted = totalCcMinted;
		copy.totalCcSpent = totalCcSpent;
		copy.ephemeralReceiptCount = ephemeralReceiptCount;
		copy.persistentBossReceiptCount = persistentBossReceiptCount;
		copy.ephemeralReceiptsByAge.addAll(ephemeralReceiptsByAge);

		for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
			copy.accounts.put(entry.getKey(), entry.getValue().copy());
		}
		for (Map.Entry<UUID, Trade> entry : trades.entrySet()) {
			copy.trades.put(entry.getKey(), entry.getValue().copy());
		}
		for (Map.Entry<UUID, Invitation> entry : invitations.entrySet()) {
			copy.invitations.put(entry.getKey(), entry.getValue().copy());
		}
		for (Map.Entry<UUID, Intent> entry : intents.entrySet()) {
			copy.intents.put(entry.getKey(), entry.getValue().copy());
		}
		copy.receipts.putAll(receipts);
		return copy;
	}

	EconomyLedgerState copyForCommit() {
		return copy();
	}

	/**
	 * Guards the bounded path. Keeping sequence below Long.MAX_VALUE lets sequence + 1 be computed
	 * without overflow, and counters already over their soft caps send the caller to full
	 * maintenance.
	 */
	boolean canStartBoundedTransition() {
		return sequence >= 0L && sequence < Long.MAX_VALUE
				&& ephemeralReceiptCount <= MAX_EPHEMERAL_RECEIPTS
				&& persistentBossReceiptCount <= MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS;
	}

	/**
	 * Overload for transactions that touch no trades or invitations; it passes empty trade and
	 * invitation sets.
	 */
	EconomyLedgerState boundedCandidate(Set<UUID> touchedPlayers, Set<UUID> mutableIntentIds,
			Set<String> mutableReceiptKeys) {
		return boundedCandidate(touchedPlayers, Collections.<UUID>emptySet(),
				Collections.<UUID>emptySet(), mutableIntentIds, mutableReceiptKeys);
	}

	/**
	 * Builds a sparse candidate that holds copies of only the declared entries, with sequence
	 * already advanced by one and the global totals copied over. Declared IDs with no existing
	 * entry are simply absent, so the caller can create them in the candidate. A null set, a null
	 * ID or an oversized declaration throws before anything is copied.
	 */
	EconomyLedgerState boundedCandidate(Set<UUID> touchedPlayers, Set<UUID> mutableTradeIds,
			Set<UUID> mutableInvitationIds, Set<UUID> mutableIntentIds,
			Set<String> mutableReceiptKeys) {
		if (touchedPlayers == null || mutableTradeIds == null || mutableInvitationIds == null
				|| mutableIntentIds == null || mutableReceiptKeys == null
				|| touchedPlayers.size() > 1_000_000 || mutableTradeIds.size() > 1_000_000
				|| mutableInvitationIds.size() > 1_000_000
				|| mutableIntentIds.size() > 1_000_000
				|| mutableReceiptKeys.size() > MAX_RECEIPTS) {
			throw new IllegalStateException("Invalid bounded economy transaction declaration.");
		}
		EconomyLedgerState candidate = new EconomyLedgerState();
		// checkedAdd throws IllegalStateException at Long.MAX_VALUE rather than wrapping to a
		// negative sequence.
		candidate.sequence = checkedAdd(sequence, 1L);
		candidate.totalRyoMinted = totalRyoMinted;
		candidate.totalRyoSunk = totalRyoSunk;
		candidate.totalCcMinted = totalCcMinted;
		candidate.totalCcSpent = totalCcSpent;
		for (UUID playerId : touchedPlayers) {
			if (playerId == null) {
				throw new IllegalStateException(
						"Bounded economy transaction has a null account ID.");
			}
			Account account = accounts.get(playerId);
			if (account != null) {
				candidate.accounts.put(playerId, account.copy());
			}
		}
		for (UUID tradeId : mutableTradeIds) {
			if (tradeId == null) {
				throw new IllegalStateException(
						"Bounded economy transaction has a null trade ID.");
			}
			Trade trade = trades.get(tradeId);
			if (trade != null) {
				candidate.trades.put(tradeId, trade.copy());
			}
		}
		for (UUID invitationId : mutableInvitationIds) {
			if (invitationId == null) {
				throw new IllegalStateException(
						"Bounded economy transaction has a null invitation ID.");
			}
			Invitation invitation = invitations.get(invitationId);
			if (invitation != null) {
				candidate.invitations.put(invitationId, invitation.copy());
			}
		}
		for (UUID intentId : mutableIntentIds) {
			if (intentId == null) {
				throw new IllegalStateException(
						"Bounded economy transaction has a null intent ID.");
			}
			Intent intent = intents.get(intentId);
			if (intent != null) {
				candidate.intents.put(intentId, intent.copy());
			}
		}
		for (String receiptKey : mutableReceiptKeys) {
			if (receiptKey == null) {
				throw new IllegalStateException(
						"Bounded economy transaction has a null receipt key.");
			}
			Receipt receipt = receipts.get(receiptKey);
			if (receipt != null) {
				// Each receipt is copied here, unlike copy(), so the candidate can change receipts
				// without altering this state.
				candidate.receipts.put(receiptKey, receipt.copy());
			}
		}
		return candidate;
	}

	/**
	 * Overload without trade or invitation declarations, mirroring the short boundedCandidate
	 * overload.
	 */
	BoundedTransition prepareBoundedTransition(EconomyLedgerState candidate,
			Set<UUID> touchedPlayers, Set<UUID> mutableIntentIds, Set<String> mutableReceiptKeys,
			UUID transactionId, long committedAt) throws IOException {
		return prepareBoundedTransition(candidate, touchedPlayers, Collections.<UUID>emptySet(),
				Collections.<UUID>emptySet(), mutableIntentIds, mutableReceiptKeys,
				transactionId, committedAt);
	}

	/**
	 * Diffs the candidate against this state into a BoundedTransition, then adds retention deletes
	 * and validates. The candidate must contain an account for every touched player, including new
	 * ones, and no trade, invitation, intent or receipt outside its declared set. An entry missing
	 * from the candidate becomes a delete only if it exists here. An unchanged entry is left out,
	 * except accounts, which are always upserted.
	 */
	BoundedTransition prepareBoundedTransition(EconomyLedgerState candidate,
			Set<UUID> touchedPlayers, Set<UUID> mutableTradeIds,
			Set<UUID> mutableInvitationIds, Set<UUID> mutableIntentIds,
			Set<String> mutableReceiptKeys, UUID transactionId, long committedAt)
			throws IOException {
		if (candidate == null || touchedPlayers == null || mutableTradeIds == null
				|| mutableInvitationIds == null || mutableIntentIds == null
				|| mutableReceiptKeys == null || transactionId == null || committedAt <= 0L
				|| candidate.sequence != checkedAdd(sequence, 1L)
				|| !candidate.accounts.keySet().equals(touchedPlayers)
				|| !mutableTradeIds.containsAll(candidate.trades.keySet())
				|| !mutableInvitationIds.containsAll(candidate.invitations.keySet())
				|| !mutableIntentIds.containsAll(candidate.intents.keySet())
				|| !mutableReceiptKeys.containsAll(candidate.receipts.keySet())) {
			throw new IOException("Bounded economy candidate exceeds its declared change set.");
		}

		Map<UUID, Long> expectedRevisions = new LinkedHashMap<>();
		Map<UUID, Account> accountUpserts = new LinkedHashMap<>();
		for (UUID playerId : touchedPlayers) {
			Account before = accounts.get(playerId);
			// -1 marks an account that does not exist yet. Validation then requires the
			// after-image to have revision 0, which is -1 plus 1.
			long expectedRevision = before == null ? -1L : before.revision;
			expectedRevisions.put(playerId, expectedRevision);
			Account after = candidate.accounts.get(playerId);
			if (after == null) {
				// Accounts can never be removed through this path. The set-equality check above
				// already implies this, and it is checked again here per entry.
				throw new IOException("Bounded economy candidate deleted an account.");
			}
			accountUpserts.put(playerId, after);
		}
		Map<UUID, Trade> tradeUpserts = new LinkedHashMap<>();
		Set<UUID> tradeDeletes = new LinkedHashSet<>();
		for (UUID tradeId : mutableTradeIds) {
			Trade before = trades.get(tradeId);
			Trade after = candidate.trades.get(tradeId);
			if (after == null) {
				if (before != null) {
					tradeDeletes.add(tradeId);
				}
			} else if (before == null || !EconomyLedgerCodec.sameTrade(before, after)) {
				tradeUpserts.put(tradeId, after);
			}
		}
		Map<UUID, Invitation> invitationUpserts = new LinkedHashMap<>();
		Set<UUID> invitationDeletes = new LinkedHashSet<>();
		for (UUID invitationId : mutableInvitationIds) {
			Invitation before = invitations.get(invitationId);
			Invitation after = candidate.invitations.get(invitationId);
			if (after == null) {
				if (before != null) {
					invitationDeletes.add(invitationId);
				}
			} else if (before == null
					|| !EconomyLedgerCodec.sameInvitation(before, after)) {
				invitationUpserts.put(invitationId, after);
			}
		}
		Map<UUID, Intent> intentUpserts = new LinkedHashMap<>();
		Set<UUID> intentDeletes = new LinkedHashSet<>();
		for (UUID intentId : mutableIntentIds) {
			Intent before = intents.get(intentId);
			Intent after = candidate.intents.get(intentId);
			if (after == null) {
				if (before != null) {
					intentDeletes.add(intentId);
				}
			} else if (before == null || !EconomyLedgerCodec.sameIntent(before, after)) {
				intentUpserts.put(intentId, after);
			}
		}
		Map<String, Receipt> receiptUpserts = new LinkedHashMap<>();
		Set<String> receiptDeletes = new LinkedHashSet<>();
		for (String receiptKey : mutableReceiptKeys) {
			Receipt before = receipts.get(receiptKey);
			Receipt after = candidate.receipts.get(receiptKey);
			if (after == null) {
				if (before != null) {
					receiptDeletes.add(receiptKey);
				}
			} else {
				// Receipts written by this transaction arrive with createdSequence 0 and are
				// stamped here with the new sequence and commit time. This mutates the candidate's
				// receipt object, which becomes the upsert value. A receipt with sequence 0 but a
				// non-zero createdAt is rejected as half-stamped.
				if (transactionId.equals(after.transactionId) && after.createdSequence == 0L) {
					if (after.createdAt != 0L) {
						throw new IOException("New bounded receipt has partial commit metadata.");
					}
					after.createdSequence = candidate.sequence;
					after.createdAt = committedAt;
				}
				if (before == null || !EconomyLedgerCodec.sameReceipt(before, after)) {
					receiptUpserts.put(receiptKey, after);
				}
			}
		}
		BoundedTransition transition = new BoundedTransition(sequence, candidate.sequence,
				candidate.totalRyoMinted, candidate.totalRyoSunk, candidate.totalCcMinted,
				candidate.totalCcSpent, committedAt,
				transactionId, expectedRevisions, accountUpserts, tradeUpserts, tradeDeletes,
				invitationUpserts, invitationDeletes, intentUpserts, intentDeletes,
				receiptUpserts, receiptDeletes);
		// Retention deletes must be added before validation so that the projected counts and the
		// caps in validateBoundedTransition include them.
		addIndexedEphemeralRetentionDeletes(transition);
		validateBoundedTransition(transition);
		return transition;
	}

	/**
	 * Projects the ephemeral count after the transition; each upsert is counted as removing its
	 * before-image and adding its after-image. If the result exceeds MAX_EPHEMERAL_RECEIPTS, it
	 * walks the age index oldest first and adds old enough, untouched ephemeral receipts to
	 * receiptDeletes until the excess is covered. Example: 4096 existing plus 2 new ones gives
	 * required = 2. If only one indexed receipt is at least 120000 ms old, required stays at 1 and
	 * the method throws.
	 */
	private void addIndexedEphemeralRetentionDeletes(BoundedTransition transition)
			throws ReceiptMaintenanceRequiredException {
		int projected = ephemeralReceiptCount;
		for (Map.Entry<String, Receipt> entry : transition.receiptUpserts.entrySet()) {
			Receipt before = receipts.get(entry.getKey());
			if (isEphemeralReceipt(before)) {
				projected--;
			}
			if (isEphemeralReceipt(entry.getValue())) {
				projected++;
			}
		}
		for (String receiptKey : transition.receiptDeletes) {
			if (isEphemeralReceipt(receipts.get(receiptKey))) {
				projected--;
			}
		}
		int required = projected - MAX_EPHEMERAL_RECEIPTS;
		if (required <= 0) {
			return;
		}
		for (ReceiptAgeKey ageKey : ephemeralReceiptsByAge) {
			if (required <= 0) {
				break;
			}
			// Receipts already upserted or deleted by this transition are skipped, so a key can't
			// appear in both sets and can't be counted twice.
			if (transition.receiptUpserts.containsKey(ageKey.receiptKey)
					|| transition.receiptDeletes.contains(ageKey.receiptKey)) {
				continue;
			}
			Receipt receipt = receipts.get(ageKey.receiptKey);
			// Unstamped receipts (createdAt 0) are never chosen. The age test uses the
			// transition's commit time, not the current clock.
			if (receipt != null && isEphemeralReceipt(receipt) && receipt.createdAt > 0L
					&& transition.committedAt - receipt.createdAt >= EPHEMERAL_MIN_RETENTION_MILLIS) {
				transition.receiptDeletes.add(ageKey.receiptKey);
				required--;
			}
		}
		if (required > 0) {
			throw new ReceiptMaintenanceRequiredException(
					"Bounded transition requires generic collection maintenance.");
		}
	}

	/**
	 * Checks a BoundedTransition against this state without changing it, then writes the projected
	 * receipt counters and a visit count into the transition. It first checks the envelope, the
	 * global totals and the account revisions and escrow. Next come trades, invitations, intents
	 * and receipts, with their count projections against the caps. Last it checks Ryo and CC
	 * conservation against the global totals and reserved-Ryo changes against pending facility
	 * receipts. Cap overflow throws ReceiptMaintenanceRequiredException; every other failure
	 * throws a plain IOException.
	 */
	void validateBoundedTransition(BoundedTransition transition) throws IOException {
		if (transition == null || transition.transactionId == null || transition.committedAt <= 0L
				|| transition.priorSequence != sequence
				|| transition.sequence != checkedAdd(sequence, 1L)
				|| transition.expectedRevisions == null || transition.accountUpserts == null
				|| transition.tradeUpserts == null || transition.tradeDeletes == null
				|| transition.invitationUpserts == null
				|| transition.invitationDeletes == null
				|| transition.intentUpserts == null
				|| transition.intentDeletes == null
			|| transition.receiptUpserts == null || transition.receiptDeletes == null
			|| !transition.expectedRevisions.keySet().equals(transition.accountUpserts.keySet())
				|| transition.expectedRevisions.size() > 1_000_000
				|| transition.tradeUpserts.size() + transition.tradeDeletes.size() > 1_000_000
				|| transition.invitationUpserts.size()
						+ transition.invitationDeletes.size() > 1_000_000
				|| transition.intentUpserts.size()
						+ transition.intentDeletes.size() > 1_000_000
			|| transition.receiptUpserts.size()
					+ transition.receiptDeletes.size() > MAX_RECEIPTS) {
			throw new IOException("Invalid bounded economy transition envelope.");
		}
		requireBalance(transition.totalRyoMinted, MAX_RYO, "total Ryo minted");
		requireBalance(transition.totalRyoSunk, MAX_RYO, "total Ryo sunk");
		requireBalance(transition.totalCcMinted, MAX_RYO, "total CC minted");
		requireBalance(transition.totalCcSpent, MAX_RYO, "total CC spent");
		// Sunk may not exceed minted, so minted minus sunk is never negative and the conservation
		// subtraction later stays in range.
		if (transition.totalRyoSunk > transition.totalRyoMinted
				|| transition.totalCcSpent > transition.totalCcMinted) {
			throw new IOException("Bounded economy transition has invalid global totals.");
		}
		long beforeRyo = 0L;
		long afterRyo = 0L;
		long beforeCc = 0L;
		long afterCc = 0L;
		// Per-actor sum of pending facility, defense and village-rogue receipt costs added minus
		// those removed. Each touched account's reservedRyo must change by exactly this amount.
		Map<UUID, Long> facilityReservedDelta = new HashMap<>();
		for (Map.Entry<UUID, Account> entry : transition.accountUpserts.entrySet()) {
			UUID playerId = entry.getKey();
			Account before = accounts.get(playerId);
			Account after = entry.getValue();
			Long expectedRevision = transition.expectedRevisions.get(playerId);
			long actualRevision = before == null ? -1L : before.revision;
			// Each touched account must advance its revision exactly once from the value seen now.
			// If another commit changed the account after prepare, expectedRevision no longer
			// matches and the transition is rejected as stale.
			if (playerId == null || after == null || !playerId.equals(after.playerId)
					|| expectedRevision == null
					|| expectedRevision.longValue() != actualRevision
					|| after.revision != checkedAdd(actualRevision, 1L)) {
				throw new IOException(
						"Bounded account revision did not advance exactly once.");
			}
			after.validate();
			UUID beforeActiveTrade = before == null ? null : before.activeTradeId;
			Map<VirtualAssetKey, Long> beforeReservedAssets = before == null
					? Collections.<VirtualAssetKey, Long>emptyMap() : before.reservedAssets;
			// Reserved assets and reserved CC belong to trades, and this path may not move them.
			// reservedRyo is excluded here because pending facility receipts may change it; it is
			// checked against facilityReservedDelta further down.
			if (!beforeReservedAssets.equals(after.reservedAssets)
					|| (before == null ? 0L : before.reservedCc) != after.reservedCc) {
				throw new IOException("Bounded account transition changed trade escrow.");
			}
			// The only allowed activeTradeId change is attaching a player with no active trade to
			// a trade this transition creates.
			if (!Objects.equals(beforeActiveTrade, after.activeTradeId)) {
				validateBoundedActiveTradeAssignment(transition, playerId, beforeActiveTrade,
						after.activeTradeId);
			}
			// An account that did not exist before contributes 0 to the before-sum, so a new
			// account's whole balance counts as newly added money.
			if (before != null) {
				beforeRyo = addValidationValue(beforeRyo, checkedAdd(before.ryo, before.reservedRyo));
				beforeCc = addValidationValue(beforeCc, checkedAdd(before.cc, before.reservedCc));
			}
			afterRyo = addValidationValue(afterRyo, checkedAdd(after.ryo, after.reservedRyo));
			afterCc = addValidationValue(afterCc, checkedAdd(after.cc, after.reservedCc));
		}
		// Runs after the account loop but reads accountUpserts directly, so it does not rely on
		// anything the loop computed.
		validateBoundedTradeChanges(transition);
		for (Map.Entry<UUID, Invitation> entry : transition.invitationUpserts.entrySet()) {
			UUID invitationId = entry.getKey();
			Invitation after = entry.getValue();
			Invitation before = invitations.get(invitationId);
			if (invitationId == null || after == null
					|| !invitationId.equals(after.invitationId)
					|| transition.invitationDeletes.contains(invitationId)
					|| before != null
						&& EconomyLedgerCodec.sameInvitation(before, after)) {
				throw new IOException("Invalid bounded invitation upsert.");
			}
			after.validate();
		}
		for (UUID invitationId : transition.invitationDeletes) {
			if (invitationId == null
					|| transition.invitationUpserts.containsKey(invitationId)
					|| !invitations.containsKey(invitationId)) {
				throw new IOException("Invalid bounded invitation delete.");
			}
		}
		for (Map.Entry<UUID, Intent> entry : transition.intentUpserts.entrySet()) {
			UUID intentId = entry.getKey();
			Intent after = entry.getValue();
			Intent before = intents.get(intentId);
			if (intentId == null || after == null || !intentId.equals(after.intentId)
					|| transition.intentDeletes.contains(intentId)
					|| before != null && EconomyLedgerCodec.sameIntent(before, after)) {
				throw new IOException("Invalid or redundant bounded intent upsert.");
			}
			after.validate();
		}
		for (UUID intentId : transition.intentDeletes) {
			if (intentId == null || transition.intentUpserts.containsKey(intentId)
					|| !intents.containsKey(intentId)) {
				throw new IOException("Invalid bounded intent delete.");
			}
		}
		// The counters start from the cached values and move by before-image and after-image
		// classification, mirroring the projection in addIndexedEphemeralRetentionDeletes.
		int nextEphemeralCount = ephemeralReceiptCount;
		int nextPersistentBossCount = persistentBossReceiptCount;
		int insertedReceipts = 0;
		for (Map.Entry<String, Receipt> entry : transition.receiptUpserts.entrySet()) {
			String receiptKey = entry.getKey();
			Receipt after = entry.getValue();
			Receipt before = receipts.get(receiptKey);
			if (receiptKey == null || after == null || !receiptKey.equals(after.receiptKey)
					|| transition.receiptDeletes.contains(receiptKey)
					|| before != null && EconomyLedgerCodec.sameReceipt(before, after)) {
				throw new IOException("Invalid or redundant bounded receipt upsert.");
			}
			after.validate();
			// The after-image's createdSequence must fall between 1 and the new sequence. Together
			// with the check below, this means any stamp is either from this commit or carried
			// over unchanged.
			validateReceiptHistoryPosition(after, transition.sequence);
			// A brand-new receipt must carry this transaction's ID and exactly this commit's
			// sequence and time. An update must keep the original creation stamp.
			if (before == null) {
				if (!transition.transactionId.equals(after.transactionId)
						|| after.createdSequence != transition.sequence
						|| after.createdAt != transition.committedAt) {
					throw new IOException(
							"New bounded receipt does not have current commit identity.");
				}
				insertedReceipts++;
			} else if (after.createdSequence != before.createdSequence
					|| after.createdAt != before.createdAt) {
				throw new IOException(
						"Bounded receipt update changed immutable history identity.");
			} else {
				// An update replaces its before-image. The old classification is subtracted and
				// any pending escrow it held is released, and the after-image's share is then
				// added back below.
				nextEphemeralCount -= isEphemeralReceipt(before) ? 1 : 0;
				nextPersistentBossCount -= isPersistentBossReplayReceipt(before) ? 1 : 0;
				addFacilityReservedDelta(facilityReservedDelta, before, -1L);
			}
			nextEphemeralCount += isEphemeralReceipt(after) ? 1 : 0;
			nextPersistentBossCount += isPersistentBossReplayReceipt(after) ? 1 : 0;
			addFacilityReservedDelta(facilityReservedDelta, after, 1L);
		}
		for (String receiptKey : transition.receiptDeletes) {
			Receipt before = receipts.get(receiptKey);
			if (receiptKey == null || transition.receiptUpserts.containsKey(receiptKey)
					|| before == null) {
				throw new IOException("Invalid bounded receipt delete.");
			}
			nextEphemeralCount -= isEphemeralReceipt(before) ? 1 : 0;
			nextPersistentBossCount -= isPersistentBossReplayReceipt(before) ? 1 : 0;
			addFacilityReservedDelta(facilityReservedDelta, before, -1L);
		}
		// The projected sizes treat a key already present as a replacement and a missing key as an
		// insertion. Trade upserts are counted as insertions outright because
		// validateBoundedTradeChanges allows only new trades.
		int nextIntentCount = intents.size();
		for (UUID intentId : transition.intentUpserts.keySet()) {
			if (!intents.containsKey(intentId)) {
				nextIntentCount++;
			}
		}
		nextIntentCount -= transition.intentDeletes.size();
		int nextReceiptCount = receipts.size() + insertedReceipts
				- transition.receiptDeletes.size();
		int nextTradeCount = trades.size() + transition.tradeUpserts.size()
				- transition.tradeDeletes.size();
		int nextInvitationCount = invitations.size();
		for (UUID invitationId : transition.invitationUpserts.keySet()) {
			if (!invitations.containsKey(invitationId)) {
				nextInvitationCount++;
			}
		}
		nextInvitationCount -= transition.invitationDeletes.size();
		int nextAccountCount = accounts.size();
		for (UUID playerId : transition.accountUpserts.keySet()) {
			if (!accounts.containsKey(playerId)) {
				nextAccountCount++;
			}
		}
		if (nextAccountCount > 1_000_000 || nextTradeCount > 1_000_000
				|| nextInvitationCount > 1_000_000
				|| nextIntentCount > 1_000_000
				|| nextEphemeralCount < 0 || nextPersistentBossCount < 0) {
			throw new IOException("Bounded transition has invalid collection accounting.");
		}
		// Cached counters already over cap also fail here. This covers a transition built without
		// canStartBoundedTransition being checked first.
		if (nextReceiptCount > MAX_RECEIPTS || ephemeralReceiptCount > MAX_EPHEMERAL_RECEIPTS
				|| nextEphemeralCount > MAX_EPHEMERAL_RECEIPTS
				|| persistentBossReceiptCount > MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS
				|| nextPersistentBossCount > MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS) {
			throw new ReceiptMaintenanceRequiredException(
					"Bounded transition requires generic collection maintenance.");
		}
		// Money conservation: the change in touched accounts' (balance + reserved) sums must equal
		// the change in minted minus sunk. Example: a 50 Ryo mint raises totalRyoMinted by 50, so
		// the touched accounts together must gain exactly 50.
		long accountRyoDelta = subtractValidationValue(afterRyo, beforeRyo);
		long globalRyoBefore = subtractValidationValue(totalRyoMinted, totalRyoSunk);
		long globalRyoAfter = subtractValidationValue(transition.totalRyoMinted,
				transition.totalRyoSunk);
		if (accountRyoDelta != subtractValidationValue(globalRyoAfter, globalRyoBefore)) {
			throw new IOException("Bounded transition failed global Ryo conservation.");
		}
		long accountCcDelta = subtractValidationValue(afterCc, beforeCc);
		long globalCcBefore = subtractValidationValue(totalCcMinted, totalCcSpent);
		long globalCcAfter = subtractValidationValue(transition.totalCcMinted,
				transition.totalCcSpent);
		if (accountCcDelta != subtractValidationValue(globalCcAfter, globalCcBefore)) {
			throw new IOException("Bounded transition failed global CC conservation.");
		}
		// Each touched account's reservedRyo change must match its facility delta, and remove()
		// consumes that delta. Example: inserting a pending facility-repair receipt with cost 50
		// for this actor requires reservedRyo to rise by exactly 50.
		for (Map.Entry<UUID, Account> entry : transition.accountUpserts.entrySet()) {
			UUID playerId = entry.getKey();
			Account before = accounts.get(playerId);
			long beforeReserved = before == null ? 0L : before.reservedRyo;
			long actualDelta = subtractValidationValue(entry.getValue().reservedRyo,
					beforeReserved);
			Long expectedDelta = facilityReservedDelta.remove(playerId);
			long expected = expectedDelta == null ? 0L : expectedDelta.longValue();
			if (actualDelta != expected) {
				throw new IOException(
						"Bounded transition failed reserved Ryo conservation.");
			}
		}
		// Any delta still left after the loop belongs to an actor whose account was not upserted,
		// so its escrow would change without its balance moving.
		for (Long delta : facilityReservedDelta.values()) {
			if (delta != null && delta.longValue() != 0L) {
				throw new IOException(
						"Bounded receipt changed escrow for an undeclared account.");
			}
		}
		transition.ephemeralReceiptCount = nextEphemeralCount;
		transition.persistentBossReceiptCount = nextPersistentBossCount;
		// Counts the entries visited, as the sum of the sizes of all upsert and delete
		// collections.
		transition.validationEntryVisits = transition.accountUpserts.size()
				+ transition.tradeUpserts.size() + transition.tradeDeletes.size()
				+ transition.invitationUpserts.size() + transition.invitationDeletes.size()
				+ transition.intentUpserts.size() + transition.intentDeletes.size()
				+ transition.receiptUpserts.size() + transition.receiptDeletes.size();
	}

	/**
	 * The bounded path supports only creating at most one new trade, never deleting one. The new
	 * trade must be pristine: ACTIVE, revision 0, price version 6, empty unlocked offers and no
	 * commit ID. Both participants must be upserted, had no active trade before, and now point at
	 * it.
	 */
	private void validateBoundedTradeChanges(BoundedTransition transition) throws IOException {
		if (!transition.tradeDeletes.isEmpty() || transition.tradeUpserts.size() > 1) {
			throw new IOException("Unsupported bounded trade transition.");
		}
		for (Map.Entry<UUID, Trade> entry : transition.tradeUpserts.entrySet()) {
			UUID tradeId = entry.getKey();
			Trade trade = entry.getValue();
			if (tradeId == null || trade == null || !tradeId.equals(trade.tradeId)
					|| trades.containsKey(tradeId)
					|| transition.tradeDeletes.contains(tradeId)
					|| trade.status != TradeStatus.ACTIVE || trade.revision != 0L
					|| trade.priceVersion != 6
					|| trade.createdAt < 0L || trade.updatedAt != trade.createdAt
					|| !trade.firstOffer.assets.isEmpty() || trade.firstOffer.offeredRyo != 0L
					|| trade.firstOffer.offeredCc != 0L || trade.firstOffer.feeContribution != 0L
					|| !trade.secondOffer.assets.isEmpty() || trade.secondOffer.offeredRyo != 0L
					|| trade.secondOffer.offeredCc != 0L
					|| trade.secondOffer.feeContribution != 0L
					|| trade.firstLocked || trade.secondLocked
					|| trade.commitTransactionId != null) {
				throw new IOException("Invalid bounded active-trade creation.");
			}
			trade.validate();
			Account firstBefore = accounts.get(trade.firstPlayer);
			Account secondBefore = accounts.get(trade.secondPlayer);
			Account firstAfter = transition.accountUpserts.get(trade.firstPlayer);
			Account secondAfter = transition.accountUpserts.get(trade.secondPlayer);
			if (firstAfter == null || secondAfter == null
					|| firstBefore != null && firstBefore.activeTradeId != null
					|| secondBefore != null && secondBefore.activeTradeId != null
					|| !tradeId.equals(firstAfter.activeTradeId)
					|| !tradeId.equals(secondAfter.activeTradeId)) {
				throw new IOException("Bounded trade participants are not atomically attached.");
			}
		}
	}

	/**
	 * Applies to a player whose activeTradeId changed. The old value must be null, and the new one
	 * must name a trade created in this same transition that lists the player. Reassigning or
	 * clearing an active trade is rejected.
	 */
	private void validateBoundedActiveTradeAssignment(BoundedTransition transition,
			UUID playerId, UUID beforeActiveTrade, UUID afterActiveTrade) throws IOException {
		Trade trade = afterActiveTrade == null ? null
				: transition.tradeUpserts.get(afterActiveTrade);
		if (beforeActiveTrade != null || trade == null || !trade.hasPlayer(playerId)
				|| trades.containsKey(afterActiveTrade)) {
			throw new IOException("Bounded account transition changed trade escrow.");
		}
	}

	/**
	 * Applies a transition that validateBoundedTransition accepted against this exact state; it
	 * does no checks of its own. Deletes run before upserts in each collection. The age index
	 * entry for a replaced or removed receipt is dropped before the map changes, because removal
	 * builds its key from the old receipt's own sequence and key. Sequence is set last.
	 */
	void acceptValidatedBoundedTransition(BoundedTransition transition) {
		for (UUID tradeId : transition.tradeDeletes) {
			trades.remove(tradeId);
		}
		trades.putAll(transition.tradeUpserts);
		for (UUID invitationId : transition.invitationDeletes) {
			invitations.remove(invitationId);
		}
		invitations.putAll(transition.invitationUpserts);
		for (UUID intentId : transition.intentDeletes) {
			intents.remove(intentId);
		}
		intents.putAll(transition.intentUpserts);
		for (String receiptKey : transition.receiptDeletes) {
			removeEphemeralReceiptIndex(receipts.get(receiptKey));
			receipts.remove(receiptKey);
		}
		for (Map.Entry<String, Receipt> entry : transition.receiptUpserts.entrySet()) {
			removeEphemeralReceiptIndex(receipts.get(entry.getKey()));
			receipts.put(entry.getKey(), entry.getValue());
			addEphemeralReceiptIndex(entry.getValue());
		}
		accounts.putAll(transition.accountUpserts);
		totalRyoMinted = transition.totalRyoMinted;
		totalRyoSunk = transition.totalRyoSunk;
		totalCcMinted = transition.totalCcMinted;
		totalCcSpent = transition.totalCcSpent;
		ephemeralReceiptCount = transition.ephemeralReceiptCount;
		persistentBossReceiptCount = transition.persistentBossReceiptCount;
		sequence = transition.sequence;
	}

	/**
	 * A receipt's createdSequence must be between 1 and the sequence it is checked against, and
	 * its createdAt must be positive.
	 */
	private static void validateReceiptHistoryPosition(Receipt receipt, long sequence)
			throws IOException {
		if (receipt.createdSequence <= 0L || receipt.createdSequence > sequence
				|| receipt.createdAt <= 0L) {
			throw new IOException("Bounded receipt sequence is outside ledger history.");
		}
	}

	/**
	 * Only facility-repair, facility-defense and village-rogue receipts that are still
	 * PENDING_DELIVERY hold reserved Ryo. direction is +1 when one is added and -1 when one is
	 * removed. multiplyExact and the checked add turn overflow into an IOException.
	 */
	private static void addFacilityReservedDelta(Map<UUID, Long> deltas, Receipt receipt,
			long direction) throws IOException {
		if (receipt == null || (receipt.kind != ReceiptKind.FACILITY_REPAIR
				&& receipt.kind != ReceiptKind.FACILITY_DEFENSE
				&& receipt.kind != ReceiptKind.VILLAGE_ROGUE)
				|| receipt.status != ReceiptStatus.PENDING_DELIVERY) {
			return;
		}
		long signed;
		try {
			signed = Math.multiplyExact(receipt.cost, direction);
		} catch (ArithmeticException exception) {
			throw new IOException("Bounded facility reserve delta overflow.", exception);
		}
		Long prior = deltas.get(receipt.actor);
		deltas.put(receipt.actor,
				addValidationValue(prior == null ? 0L : prior.longValue(), signed));
	}

	/**
	 * Validation arithmetic throws a checked IOException on overflow, so a bad transition is
	 * rejected with the same exception type as other envelope errors. checkedAdd throws
	 * IllegalStateException instead.
	 */
	private static long addValidationValue(long first, long second) throws IOException {
		try {
			return Math.addExact(first, second);
		} catch (ArithmeticException exception) {
			throw new IOException("Bounded economy validation overflow.", exception);
		}
	}

	private static long subtractValidationValue(long first, long second) throws IOException {
		try {
			return Math.subtractExact(first, second);
		} catch (ArithmeticException exception) {
			throw new IOException("Bounded economy validation overflow.", exception);
		}
	}

	/**
	 * Like canStartBoundedTransition, but it also requires room for one more receipt, since this
	 * path always inserts exactly one.
	 */
	boolean canPrepareIncrementalMissionRyo() {
		return sequence >= 0L && sequence < Long.MAX_VALUE
				&& receipts.size() < MAX_RECEIPTS
				&& ephemeralReceiptCount <= MAX_EPHEMERAL_RECEIPTS
				&& persistentBossReceiptCount <= MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS;
	}

	/**
	 * Builds the mission Ryo after-images: the account is copied or created, credited, given
	 * revision expected + 1 and given the activity, and a COMPLETE MISSION_RYO receipt is stamped
	 * with the next sequence. The result is validated before it is returned. A zero amount skips
	 * creditRyo, which rejects non-positive values, but the revision, activity and receipt are
	 * still written. An existing receipt key or a full account map is rejected.
	 */
	MissionRyoTransition prepareIncrementalMissionRyo(UUID playerId, long amount,
			String receiptKey, String detail, UUID transactionId, long committedAt,
			Activity activity) throws IOException {
		if (!canPrepareIncrementalMissionRyo()) {
			throw new IllegalStateException(
					"Mission Ryo transition requires generic receipt maintenance.");
		}
		if (playerId == null || transactionId == null || receiptKey == null || detail == null
				|| activity == null || amount < 0L || amount > MAX_RYO || committedAt <= 0L
				|| receipts.containsKey(receiptKey)
				|| !accounts.containsKey(playerId) && accounts.size() >= 1_000_000) {
			throw new IllegalStateException(
					"Mission Ryo transition identity is invalid or already committed.");
		}

		long nextSequence = checkedAdd(sequence, 1L);
		long nextTotalRyoMinted = checkedAdd(totalRyoMinted, amount);
		requireBalance(nextTotalRyoMinted, MAX_RYO, "total Ryo minted");
		Account priorAccount = findAccount(playerId);
		long expectedRevision = priorAccount == null ? -1L : priorAccount.revision;
		Account account = priorAccount == null ? new Account(playerId) : priorAccount.copy();
		if (amount > 0L) {
			account.creditRyo(amount);
		}
		account.revision = checkedAdd(expectedRevision, 1L);
		account.addActivity(activity);

		Receipt receipt = new Receipt(receiptKey);
		receipt.kind = ReceiptKind.MISSION_RYO;
		receipt.status = ReceiptStatus.COMPLETE;
		receipt.transactionId = transactionId;
		receipt.actor = playerId;
		receipt.createdSequence = nextSequence;
		receipt.createdAt = committedAt;
		receipt.amount = amount;
		receipt.successful = true;
		receipt.detail = detail;
		MissionRyoTransition transition = new MissionRyoTransition(sequence, nextSequence,
				expectedRevision, nextTotalRyoMinted, amount, committedAt, playerId,
				transactionId, receiptKey, detail, account, receipt, activity);
		validateIncrementalMissionRyo(transition);
		return transition;
	}

	/**
	 * Rebuilds the expected account independently from the current state and requires the
	 * transition's account to match it under EconomyLedgerCodec.sameAccount, so the after-image
	 * can contain no unrelated edits. The receipt must have the exact canonical shape, and it must
	 * be neither ephemeral nor a boss replay receipt; that is why acceptance can leave the
	 * counters and age index alone. A transition prepared before another commit fails the revision
	 * or minted-total check as stale.
	 */
	void validateIncrementalMissionRyo(MissionRyoTransition transition) throws IOException {
		if (transition == null || !canPrepareIncrementalMissionRyo()
				|| transition.priorSequence != sequence
				|| transition.sequence != checkedAdd(sequence, 1L)
				|| transition.playerId == null || transition.transactionId == null
				|| transition.receiptKey == null
				|| transition.detail == null || transition.account == null
				|| transition.receipt == null || transition.activity == null
				|| transition.amount < 0L || transition.amount > MAX_RYO
				|| transition.committedAt <= 0L
				|| receipts.containsKey(transition.receiptKey)
				|| !accounts.containsKey(transition.playerId)
						&& accounts.size() >= 1_000_000) {
			throw new IOException("Invalid incremental mission Ryo transition envelope.");
		}
		Account priorAccount = findAccount(transition.playerId);
		long expectedRevision = priorAccount == null ? -1L : priorAccount.revision;
		if (transition.expectedRevision != expectedRevision
				|| transition.totalRyoMinted != checkedAdd(totalRyoMinted, transition.amount)) {
			throw new IOException("Incremental mission Ryo transition is stale.");
		}
		requireBalance(transition.totalRyoMinted, MAX_RYO, "total Ryo minted");

		Activity activity = transition.activity;
		activity.validate();
		if (!transition.transactionId.equals(activity.transactionId)) {
			throw new IOException("Mission Ryo activity has the wrong transaction identity.");
		}
		Account expectedAccount = priorAccount == null ? new Account(transition.playerId)
				: priorAccount.copy();
		if (transition.amount > 0L) {
			expectedAccount.creditRyo(transition.amount);
		}
		expectedAccount.revision = checkedAdd(expectedRevision, 1L);
		expectedAccount.addActivity(activity);
		expectedAccount.validate();
		transition.account.validate();
		if (!EconomyLedgerCodec.sameAccount(expectedAccount, transition.account)) {
			throw new IOException(
					"Mission Ryo account after-image contains unrelated changes.");
		}

		Receipt receipt = transition.receipt;
		receipt.validate();
		if (!transition.receiptKey.equals(receipt.receiptKey)
				|| !transition.detail.equals(receipt.detail)
				|| receipt.kind != ReceiptKind.MISSION_RYO
				|| receipt.status != ReceiptStatus.COMPLETE
				|| !transition.transactionId.equals(receipt.transactionId)
				|| !transition.playerId.equals(receipt.actor) || receipt.target != null
				|| receipt.createdSequence != transition.sequence
				|| receipt.createdAt != transition.committedAt
				|| receipt.amount != transition.amount || receipt.cost != 0L
				|| !receipt.successful || receipt.asset != null || !receipt.results.isEmpty()
				|| isEphemeralReceipt(receipt) || isPersistentBossReplayReceipt(receipt)) {
			throw new IOException("Mission Ryo receipt after-image is not canonical.");
		}
	}

	/**
	 * Installs the validated after-images. Only totalRyoMinted changes among the totals, because a
	 * mission grant mints new Ryo and sinks none.
	 */
	void acceptValidatedIncrementalMissionRyo(MissionRyoTransition transition) {
		accounts.put(transition.playerId, transition.account);
		receipts.put(transition.receipt.receiptKey, transition.receipt);
		totalRyoMinted = transition.totalRyoMinted;
		sequence = transition.sequence;
	}

	/**
	 * Full consistency check of the whole state. It also rebuilds the receipt counters and the
	 * ephemeral age index from scratch, so it must run before any bounded transition if receipts
	 * were changed directly. Any failure throws IllegalStateException or
	 * CapacityExceededException.
	 */
	void validate() {
		requireBalance(totalRyoMinted, MAX_RYO, "total Ryo minted");
		requireBalance(totalRyoSunk, MAX_RYO, "total Ryo sunk");
		requireBalance(totalCcMinted, MAX_RYO, "total CC minted");
		requireBalance(totalCcSpent, MAX_RYO, "total CC spent");
		if (totalRyoSunk > totalRyoMinted) {
			throw new IllegalStateException("Ryo sunk exceeds Ryo minted.");
		}
		if (totalCcSpent > totalCcMinted) {
			throw new IllegalStateException("CC spent exceeds CC minted.");
		}
		requireCollectionCapacity("accounts", accounts.size(), 1_000_000);
		requireCollectionCapacity("trades", trades.size(), 1_000_000);
		requireCollectionCapacity("invitations", invitations.size(), 1_000_000);
		requireCollectionCapacity("intents", intents.size(), 1_000_000);
		requireCollectionCapacity("receipts", receipts.size(), MAX_RECEIPTS);

		Map<UUID, Map<VirtualAssetKey, Long>> expectedAssets = new HashMap<>();
		Map<UUID, Long> expectedRyo = new HashMap<>();
		Map<UUID, Long> expectedCcReservations = new HashMap<>();
		Map<UUID, Long> expectedFacilityRepairRyo = new HashMap<>();
		// Set.add returns false on a repeat, so a player found in two active trades throws. This
		// also lets the CC reservation map below use put instead of summing.
		HashSet<UUID> activeTradeParticipants = new HashSet<>();
		for (Map.Entry<UUID, Trade> entry : trades.entrySet()) {
			Trade trade = entry.getValue();
			if (!entry.getKey().equals(trade.tradeId)) {
				throw new IllegalStateException("Trade UUID key mismatch.");
			}
			trade.validate();
			if (trade.status != TradeStatus.ACTIVE) {
				continue;
			}
			if (!activeTradeParticipants.add(trade.firstPlayer)
					|| !activeTradeParticipants.add(trade.secondPlayer)) {
				throw new IllegalStateException(
						"Player participates in more than one active trade.");
			}
			addExpected(expectedAssets, trade.firstPlayer, trade.firstOffer.assets);
			addExpected(expectedAssets, trade.secondPlayer, trade.secondOffer.assets);
			// A trade party's reserved Ryo is its offered Ryo plus its fee contribution. Example:
			// offering 100 with a fee of 5 requires 105 reserved Ryo for that trade.
			addExpectedRyo(expectedRyo, trade.firstPlayer, trade.firstOffer);
			addExpectedRyo(expectedRyo, trade.secondPlayer, trade.secondOffer);
			expectedCcReservations.put(trade.firstPlayer, trade.firstOffer.offeredCc);
			expectedCcReservations.put(trade.secondPlayer, trade.secondOffer.offeredCc);

			Account first = accounts.get(trade.firstPlayer);
			Account second = accounts.get(trade.secondPlayer);
			if (first == null || second == null || !trade.tradeId.equals(first.activeTradeId)
					|| !trade.tradeId.equals(second.activeTradeId)) {
				throw new IllegalStateException("Active trade has missing participant accounts.");
			}
		}

		int ephemeralReceipts = 0;
		int persistentBossReceipts = 0;
		// The index is cleared and refilled from the receipts in this loop, together with the two
		// counters.
		ephemeralReceiptsByAge.clear();
		for (Map.Entry<String, Receipt> entry : receipts.entrySet()) {
			Receipt receipt = entry.getValue();
			if (!entry.getKey().equals(receipt.receiptKey)) {
				throw new IllegalStateException("Receipt key mismatch.");
			}
			receipt.validate();
			if (receipt.createdSequence <= 0L || receipt.createdSequence > sequence
					|| receipt.createdAt <= 0L) {
				throw new IllegalStateException("Receipt sequence is outside the ledger history.");
			}
			if ((receipt.kind == ReceiptKind.FACILITY_REPAIR
					|| receipt.kind == ReceiptKind.FACILITY_DEFENSE
					|| receipt.kind == ReceiptKind.VILLAGE_ROGUE)
					&& receipt.status == ReceiptStatus.PENDING_DELIVERY) {
				addExpectedRyo(expectedFacilityRepairRyo, receipt.actor, receipt.cost);
			}
			if (isEphemeralReceipt(receipt)) {
				ephemeralReceipts++;
				addEphemeralReceiptIndex(receipt);
			}
			if (isPersistentBossReplayReceipt(receipt)) {
				persistentBossReceipts++;
			}
		}
		// Only the hard cap is enforced here. A count between MAX_EPHEMERAL_RECEIPTS and this cap
		// is accepted, and pruning reduces it later.
		if (ephemeralReceipts > MAX_PROTECTED_EPHEMERAL_RECEIPTS) {
			throw new CapacityExceededException(
					"Protected receipt replay window exceeds defensive cap.");
		}
		ephemeralReceiptCount = ephemeralReceipts;
		persistentBossReceiptCount = persistentBossReceipts;

		long accountRyo = 0L;
		long accountCc = 0L;
		for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
			if (!entry.getKey().equals(entry.getValue().playerId)) {
				throw new IllegalStateException("Account UUID key mismatch.");
			}
			Account account = entry.getValue();
			account.validate();
			accountRyo = checkedAdd(accountRyo, checkedAdd(account.ryo, account.reservedRyo));
			accountCc = checkedAdd(accountCc, checkedAdd(account.cc, account.reservedCc));
			// A player outside every active trade must have zero reserved CC.
			long expectedReservedCc = expectedCcReservations.containsKey(account.playerId)
					? expectedCcReservations.get(account.playerId).longValue() : 0L;
			if (account.reservedCc != expectedReservedCc) {
				throw new IllegalStateException(
						"Reserved CC conservation failed for " + account.playerId + ".");
			}

			Map<VirtualAssetKey, Long> expected = expectedAssets.get(account.playerId);
			if (expected == null) {
				expected = new HashMap<>();
			}
			// normalized() drops null and non-positive entries, so a player with no trade
			// (expected map empty) matches an empty reservedAssets map.
			if (!normalized(expected).equals(normalized(account.reservedAssets))) {
				throw new IllegalStateException(
						"Reserved asset conservation failed for " + account.playerId + ".");
			}
			long expectedTradeRyo = expectedRyo.containsKey(account.playerId)
					? expectedRyo.get(account.playerId).longValue() : 0L;
			long expectedRepairRyo = expectedFacilityRepairRyo.containsKey(account.playerId)
					? expectedFacilityRepairRyo.get(account.playerId).longValue() : 0L;
			// Reserved Ryo must equal the trade escrow plus the cost of every pending facility,
			// defense or village-rogue receipt this player made.
			long expectedReservedRyo = checkedAdd(expectedTradeRyo, expectedRepairRyo);
			if (account.reservedRyo != expectedReservedRyo) {
				throw new IllegalStateException(
						"Reserved Ryo conservation failed for " + account.playerId + ".");
			}

			// An account's active trade must exist, be ACTIVE and list the player. An account with
			// no active trade must have no trade escrow at all.
			if (account.activeTradeId != null) {
				Trade trade = trades.get(account.activeTradeId);
				if (trade == null || trade.status != TradeStatus.ACTIVE
						|| !trade.hasPlayer(account.playerId)) {
					throw new IllegalStateException(
							"Account references a missing active trade.");
				}
			} else if (expectedAssets.containsKey(account.playerId)
					|| expectedRyo.containsKey(account.playerId)) {
				throw new IllegalStateException(
						"Reserved holdings exist without an active trade.");
			}
		}
		// Plain subtraction is enough here because both totals passed requireBalance and sunk ≤
		// minted was checked earlier.
		long conservedRyo = totalRyoMinted - totalRyoSunk;
		if (accountRyo != conservedRyo) {
			throw new IllegalStateException("Global Ryo conservation failed: accounts contain "
					+ accountRyo + ", expected " + conservedRyo + ".");
		}
		long expectedCc = totalCcMinted - totalCcSpent;
		if (accountCc != expectedCc) {
			throw new IllegalStateException("Global CC conservation failed: accounts contain "
					+ accountCc + ", expected " + expectedCc + ".");
		}

		for (Map.Entry<UUID, Invitation> entry : invitations.entrySet()) {
			if (!entry.getKey().equals(entry.getValue().invitationId)) {
				throw new IllegalStateException("Invitation UUID key mismatch.");
			}
			entry.getValue().validate();
		}
		for (Map.Entry<UUID, Intent> entry : intents.entrySet()) {
			if (!entry.getKey().equals(entry.getValue().intentId)) {
				throw new IllegalStateException("Intent UUID key mismatch.");
			}
			entry.getValue().validate();
		}
	}

	/**
	 * Run after a commit that wrote receipts without stamps. Every receipt of transactionId whose
	 * createdSequence is still 0 gets the current sequence and time. The method then recounts and
	 * reindexes and prunes the oldest old enough ephemeral receipts down to the soft cap. Only if
	 * persistent boss receipts exceed their cap does it prune those too.
	 */
	void recordAndPruneReceipts(UUID transactionId, long now) {
		if (transactionId == null || sequence <= 0L || now <= 0L) {
			throw new IllegalStateException(
					"Ephemeral receipt tracking requires a committed sequence.");
		}

		int ephemeralCount = 0;
		int persistentBossCount = 0;
		ephemeralReceiptsByAge.clear();
		for (Receipt receipt : receipts.values()) {
			if (transactionId.equals(receipt.transactionId) && receipt.createdSequence == 0L) {
				receipt.createdSequence = sequence;
				receipt.createdAt = now;
			}
			if (isEphemeralReceipt(receipt)) {
				ephemeralCount++;
				addEphemeralReceiptIndex(receipt);
			}
			if (isPersistentBossReplayReceipt(receipt)) {
				persistentBossCount++;
			}
		}
		// Pruning removes only receipts past the retention window. Example: 4100 ephemeral with 3
		// old enough removes 3, leaving 4097. That is accepted because only counts above
		// MAX_PROTECTED_EPHEMERAL_RECEIPTS throw.
		int remainingEphemeral = ephemeralCount;
		if (ephemeralCount > MAX_EPHEMERAL_RECEIPTS) {
			List<Receipt> prunable = new ArrayList<>();
			for (Receipt receipt : receipts.values()) {
				if (isEphemeralReceipt(receipt) && receipt.createdAt > 0L
						&& now - receipt.createdAt >= EPHEMERAL_MIN_RETENTION_MILLIS) {
					prunable.add(receipt);
				}
			}
			// The ordering matches ReceiptAgeKey, so the full prune and the indexed bounded prune
			// agree on which receipt is oldest.
			Collections.sort(prunable, new Comparator<Receipt>() {
				@Override
				public int compare(Receipt first, Receipt second) {
					int sequenceOrder = Long.compare(first.createdSequence,
							second.createdSequence);
					return sequenceOrder != 0 ? sequenceOrder
							: first.receiptKey.compareTo(second.receiptKey);
				}
			});
			// Removes the smaller of the excess and the number of eligible receipts, so it never
			// removes more than needed and never fails just because too few are eligible.
			int remove = Math.min(ephemeralCount - MAX_EPHEMERAL_RECEIPTS, prunable.size());
			for (int index = 0; index < remove; index++) {
				Receipt receipt = prunable.get(index);
				removeEphemeralReceiptIndex(receipt);
				receipts.remove(receipt.receiptKey);
			}
			remainingEphemeral -= remove;
			if (remainingEphemeral > MAX_PROTECTED_EPHEMERAL_RECEIPTS) {
				throw new CapacityExceededException(
						"Too many replay outcomes are still inside the protected retention window.");
			}
		}
		// Within the boss cap, the counters are stored and the boss pruning pass is skipped.
		if (persistentBossCount <= MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS) {
			ephemeralReceiptCount = remainingEphemeral;
			persistentBossReceiptCount = persistentBossCount;
			return;
		}

		// Keeps the newest receipt per boss reward site under compareReceiptAge, so every site
		// keeps at least its latest outcome.
		Map<String, Receipt> newestPersistentBossReceipt = new HashMap<>();
		for (Receipt receipt : receipts.values()) {
			if (!isPersistentBossReplayReceipt(receipt)) {
				continue;
			}
			String siteId = EconomyLedger
					.registeredPersistentBossRewardSiteId(receipt.receiptKey);
			Receipt newest = newestPersistentBossReceipt.get(siteId);
			if (newest == null || compareReceiptAge(newest, receipt) < 0) {
				newestPersistentBossReceipt.put(siteId, receipt);
			}
		}
		// When now is less than seven days, the cutoff becomes Long.MIN_VALUE, and no positive
		// createdAt can be at or before it, so nothing is prunable. This also keeps now minus the
		// span from going negative.
		long persistentBossCutoff = now >= PERSISTENT_BOSS_MIN_RETENTION_MILLIS
				? now - PERSISTENT_BOSS_MIN_RETENTION_MILLIS : Long.MIN_VALUE;
		List<Receipt> prunablePersistentBossReceipts = new ArrayList<>();
		for (Receipt receipt : receipts.values()) {
			if (!isPersistentBossReplayReceipt(receipt)) {
				continue;
			}
			String siteId = EconomyLedger
					.registeredPersistentBossRewardSiteId(receipt.receiptKey);
			// Identity comparison with != is intended: only the exact receipt object chosen as
			// newest for the site is kept.
			if (receipt != newestPersistentBossReceipt.get(siteId)
					&& receipt.createdAt > 0L
					&& receipt.createdAt <= persistentBossCutoff) {
				prunablePersistentBossReceipts.add(receipt);
			}
		}
		Collections.sort(prunablePersistentBossReceipts, new Comparator<Receipt>() {
			@Override
			public int compare(Receipt first, Receipt second) {
				return compareReceiptAge(first, second);
			}
		});
		// Boss receipts are never ephemeral, so their removal needs no age index update.
		int persistentBossRemove = Math.min(
				persistentBossCount - MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS,
				prunablePersistentBossReceipts.size());
		for (int index = 0; index < persistentBossRemove; index++) {
			Receipt receipt = prunablePersistentBossReceipts.get(index);
			receipts.remove(receipt.receiptKey);
		}
		ephemeralReceiptCount = remainingEphemeral;
		persistentBossReceiptCount = persistentBossCount - persistentBossRemove;
	}

	/**
	 * Stamps the single unstamped mission receipt written by transactionId with the current
	 * sequence and time. It requires that receipt to be MISSION_RYO and neither ephemeral nor a
	 * boss replay receipt. A full recount and prune runs only when the cached counters are already
	 * over their soft caps.
	 */
	void recordMissionRyoReceipt(String receiptKey, UUID transactionId, long now) {
		if (receiptKey == null || transactionId == null || sequence <= 0L || now <= 0L) {
			throw new IllegalStateException(
					"Mission receipt tracking requires committed identity and time.");
		}
		Receipt receipt = receipts.get(receiptKey);
		if (receipt == null || receipt.kind != ReceiptKind.MISSION_RYO
				|| !transactionId.equals(receipt.transactionId)
				|| receipt.createdSequence != 0L || receipt.createdAt != 0L
				|| isEphemeralReceipt(receipt) || isPersistentBossReplayReceipt(receipt)) {
			throw new IllegalStateException(
					"Mission transaction did not create one canonical permanent receipt.");
		}
		receipt.createdSequence = sequence;
		receipt.createdAt = now;
		if (ephemeralReceiptCount > MAX_EPHEMERAL_RECEIPTS
				|| persistentBossReceiptCount > MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS) {
			recordAndPruneReceipts(transactionId, now);
		}
	}

	/**
	 * Ephemeral receipts are completed or failed replay records that may be pruned: GENERIC
	 * receipts whose key starts with "request:", and every DIRECT_RYO or TRADE receipt. && binds
	 * tighter than ||, so the key prefix applies only to GENERIC. A PENDING_DELIVERY receipt is
	 * never ephemeral.
	 */
	private static boolean isEphemeralReceipt(Receipt receipt) {
		if (receipt == null) {
			return false;
		}
		if (receipt.status == ReceiptStatus.PENDING_DELIVERY) {
			return false;
		}
		return receipt.kind == ReceiptKind.GENERIC
				&& receipt.receiptKey.startsWith("request:")
				|| receipt.kind == ReceiptKind.DIRECT_RYO || receipt.kind == ReceiptKind.TRADE;
	}

	/**
	 * Unstamped receipts are not indexed. The stamping code in prepareBoundedTransition and
	 * recordAndPruneReceipts runs before indexing, so they are indexed with their final key.
	 */
	private void addEphemeralReceiptIndex(Receipt receipt) {
		if (isEphemeralReceipt(receipt) && receipt.createdSequence > 0L) {
			ephemeralReceiptsByAge.add(
					new ReceiptAgeKey(receipt.createdSequence, receipt.receiptKey));
		}
	}

	private void removeEphemeralReceiptIndex(Receipt receipt) {
		if (isEphemeralReceipt(receipt) && receipt.createdSequence > 0L) {
			ephemeralReceiptsByAge.remove(
					new ReceiptAgeKey(receipt.createdSequence, receipt.receiptKey));
		}
	}

	/**
	 * Only BOSS_REWARD receipts with a final status and a key that EconomyLedger recognises as a
	 * registered persistent boss site count toward the boss cap.
	 */
	private static boolean isPersistentBossReplayReceipt(Receipt receipt) {
		return receipt != null && receipt.kind == ReceiptKind.BOSS_REWARD
				&& (receipt.status == ReceiptStatus.COMPLETE
						|| receipt.status == ReceiptStatus.FAILED)
				&& EconomyLedger.isRegisteredPersistentBossRewardReceiptKey(receipt.receiptKey);
	}

	/**
	 * Orders by createdSequence, then createdAt, then receiptKey, so no two distinct receipts
	 * compare equal and the sort and the newest-per-site choice are deterministic.
	 */
	private static int compareReceiptAge(Receipt first, Receipt second) {
		int sequenceOrder = Long.compare(first.createdSequence, second.createdSequence);
		if (sequenceOrder != 0) {
			return sequenceOrder;
		}
		int timestampOrder = Long.compare(first.createdAt, second.createdAt);
		return timestampOrder != 0 ? timestampOrder : first.receiptKey.compareTo(second.receiptKey);
	}

	private static Map<VirtualAssetKey, Long> normalized(Map<VirtualAssetKey, Long> values) {
		Map<VirtualAssetKey, Long> normalized = new HashMap<>();
		for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
			if (entry.getValue() != null && entry.getValue().longValue() > 0L) {
				normalized.put(entry.getKey(), entry.getValue());
			}
		}
		return normalized;
	}

	/**
	 * Sums each player's offered assets across trades into one map per player. A player in a trade
	 * with an empty offer still gets an empty map, which validate() uses to tell that the player
	 * has a trade.
	 */
	private static void addExpected(Map<UUID, Map<VirtualAssetKey, Long>> expected, UUID playerId,
			Map<VirtualAssetKey, Long> values) {
		Map<VirtualAssetKey, Long> aggregate = expected.get(playerId);
		if (aggregate == null) {
			aggregate = new HashMap<>();
			expected.put(playerId, aggregate);
		}
		for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
			long prior = aggregate.containsKey(entry.getKey()) ? aggregate.get(entry.getKey()).longValue() : 0L;
			aggregate.put(entry.getKey(), checkedAdd(prior, entry.getValue().longValue()));
		}
	}

	/**
	 * Adds offeredRyo plus feeContribution, both held in escrow while the trade is active.
	 */
	private static void addExpectedRyo(Map<UUID, Long> expected, UUID playerId, Offer offer) {
		long prior = expected.containsKey(playerId) ? expected.get(playerId).longValue() : 0L;
		long offered = checkedAdd(offer.offeredRyo, offer.feeContribution);
		expected.put(playerId, checkedAdd(prior, offered));
	}

	private static void addExpectedRyo(Map<UUID, Long> expected, UUID playerId, long amount) {
		long prior = expected.containsKey(playerId) ? expected.get(playerId).longValue() : 0L;
		expected.put(playerId, checkedAdd(prior, amount));
	}

	/**
	 * Overflow becomes an IllegalStateException so that ledger code fails loudly instead of
	 * wrapping around.
	 */
	static long checkedAdd(long first, long second) {
		try {
			return Math.addExact(first, second);
		} catch (ArithmeticException exception) {
			throw new IllegalStateException("Economy arithmetic overflow.", exception);
		}
	}

	static long checkedMultiply(long first, long second) {
		try {
			return Math.multiplyExact(first, second);
		} catch (ArithmeticException exception) {
			throw new IllegalStateException("Economy arithmetic overflow.", exception);
		}
	}

	/**
	 * Inclusive range check from 0 to maximum. The label is used only in the message.
	 */
	static void requireBalance(long value, long maximum, String label) {
		if (value < 0L || value > maximum) {
			throw new IllegalStateException(label + " is outside the allowed range: " + value + ".");
		}
	}

	/**
	 * One player's balances. Available and reserved amounts are stored separately, so escrowed
	 * value still counts toward caps and conservation. revision advances once per incremental
	 * commit and serves as the optimistic concurrency check.
	 */
	static final class Account {
		final UUID playerId;
		long revision;
		long cc;
		long ryo;
		long reservedRyo;
		long reservedCc;
		boolean ccMigrated;
		/**
		 * Account.validate keeps this between 0 and 3.
		 */
		int rinneganHistoryStacks;
		boolean rinneganBoostEnabled = true;
		final Map<VirtualAssetKey, Long> assets = new HashMap<>();
		final Map<VirtualAssetKey, Long> reservedAssets = new HashMap<>();
		RevealBatch reveal;
		UUID activeTradeId;
		/**
		 * Newest first; addActivity keeps at most MAX_ACTIVITY entries.
		 */
		final Deque<Activity> activity = new ArrayDeque<>();

		Account(UUID playerId) {
			if (playerId == null) {
				throw new IllegalArgumentException("Account requires a player UUID.");
			}
			this.playerId = playerId;
		}

		/**
		 * Asset maps are copied by entry; reveal and each activity are copied through their own
		 * copy().
		 */
		Account copy() {
			Account copy = new Account(playerId);
			copy.revision = revision;
			copy.cc = cc;
			copy.ryo = ryo;
			copy.reservedRyo = reservedRyo;
			copy.reservedCc = reservedCc;
			copy.ccMigrated = ccMigrated;
			copy.rinneganHistoryStacks = rinneganHistoryStacks;
			copy.rinneganBoostEnabled = rinneganBoostEnabled;
			copy.assets.putAll(assets);
			copy.reservedAssets.putAll(reservedAssets);
			copy.reveal = reveal == null ? null : reveal.copy();
			copy.activeTradeId = activeTradeId;
			for (Activity value : activity) {
				copy.activity.addLast(value.copy());
			}
			return copy;
		}

		/**
		 * Inserts at the head and trims the tail. Example: the 51st activity pushes out the
		 * oldest, leaving 50.
		 */
		void addActivity(Activity value) {
			activity.addFirst(value);
			while (activity.size() > MAX_ACTIVITY) {
				activity.removeLast();
			}
		}

		long available(VirtualAssetKey key) {
			Long value = assets.get(key);
			return value == null ? 0L : value.longValue();
		}

		/**
		 * The cap covers available plus reserved. Example: 600,000,000 available and 300,000,000
		 * reserved, then a credit of 200,000,000 would total 1.1 billion and throws. Only the
		 * available map is raised.
		 */
		void creditAsset(VirtualAssetKey key, long quantity) {
			if (key == null || !key.isLedgerHoldingAsset()) {
				throw new IllegalArgumentException("Asset cannot be stored in economy holdings.");
			}
			if (quantity <= 0L) {
				throw new IllegalArgumentException("Asset credit must be positive.");
			}
			long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key).longValue() : 0L;
			long total = checkedAdd(available(key), reserved);
			requireBalance(checkedAdd(total, quantity), MAX_ASSET_QUANTITY,
					"total asset quantity");
			long updated = checkedAdd(available(key), quantity);
			assets.put(key, updated);
		}

		/**
		 * The cap check includes reserved Ryo, so escrowed Ryo still counts against MAX_RYO.
		 */
		void creditRyo(long quantity) {
			if (quantity <= 0L) {
				throw new IllegalArgumentException("Ryo credit must be positive.");
			}
			long total = checkedAdd(ryo, reservedRyo);
			requireBalance(checkedAdd(total, quantity), MAX_RYO, "total Ryo balance");
			ryo = checkedAdd(ryo, quantity);
		}

		/**
		 * A zero result removes the key, because validateAssets rejects stored zero quantities.
		 */
		void debitAsset(VirtualAssetKey key, long quantity) {
			if (quantity <= 0L || available(key) < quantity) {
				throw new IllegalStateException("Insufficient " + key + ".");
			}
			putOrRemove(assets, key, available(key) - quantity);
		}

		/**
		 * Moves quantity from available to reserved; debitAsset throws first if the available
		 * amount is short.
		 */
		void reserveAsset(VirtualAssetKey key, long quantity) {
			debitAsset(key, quantity);
			long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key).longValue() : 0L;
			long updated = checkedAdd(reserved, quantity);
			requireBalance(updated, MAX_ASSET_QUANTITY, "reserved asset quantity");
			reservedAssets.put(key, updated);
		}

		/**
		 * Reserved is lowered before creditAsset runs, so the cap check sees the same total as
		 * before and a release never fails on the cap.
		 */
		void releaseAsset(VirtualAssetKey key, long quantity) {
			long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key).longValue() : 0L;
			if (quantity <= 0L || reserved < quantity) {
				throw new IllegalStateException("Reserved asset underflow.");
			}
			putOrRemove(reservedAssets, key, reserved - quantity);
			creditAsset(key, quantity);
		}

		/**
		 * Takes escrowed quantity out of existence without returning it to available.
		 */
		void consumeReservedAsset(VirtualAssetKey key, long quantity) {
			long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key).longValue() : 0L;
			if (quantity <= 0L || reserved < quantity) {
				throw new IllegalStateException("Reserved asset underflow.");
			}
			putOrRemove(reservedAssets, key, reserved - quantity);
		}

		/**
		 * Checks each balance on its own and together with its reserved part, and each asset key's
		 * available plus reserved total, against the caps.
		 */
		void validate() {
			if (rinneganHistoryStacks < 0 || rinneganHistoryStacks > 3) {
				throw new IllegalStateException("Invalid Rinnegan History stacks.");
			}
			if (revision < 0L) {
				throw new IllegalStateException("Negative account revision.");
			}
			requireBalance(cc, MAX_CC, "CC balance");
			requireBalance(reservedCc, MAX_CC, "reserved CC balance");
			requireBalance(checkedAdd(cc, reservedCc), MAX_CC, "total CC balance");
			requireBalance(ryo, MAX_RYO, "Ryo balance");
			requireBalance(reservedRyo, MAX_RYO, "reserved Ryo balance");
			requireBalance(checkedAdd(ryo, reservedRyo), MAX_RYO, "total Ryo balance");
			validateAssets(assets, "available");
			validateAssets(reservedAssets, "reserved");
			Map<VirtualAssetKey, Long> allAssets = new HashMap<>(assets);
			for (Map.Entry<VirtualAssetKey, Long> entry : reservedAssets.entrySet()) {
				long available = allAssets.containsKey(entry.getKey())
						? allAssets.get(entry.getKey()).longValue() : 0L;
				long total = checkedAdd(available, entry.getValue().longValue());
				requireBalance(total, MAX_ASSET_QUANTITY, "total asset quantity");
				allAssets.put(entry.getKey(), total);
			}
			if (reveal != null) {
				reveal.validate();
			}
			if (activity.size() > MAX_ACTIVITY) {
				throw new IllegalStateException("Activity history exceeds cap.");
			}
			for (Activity value : activity) {
				value.validate();
			}
		}
	}

	enum TradeStatus { ACTIVE, COMMITTED, CANCELLED, EXPIRED }

	/**
	 * One participant's side of a trade. While the trade is active, validate() requires these
	 * amounts to equal the participant's reserved balances.
	 */
	static final class Offer {
		final Map<VirtualAssetKey, Long> assets = new LinkedHashMap<>();
		long offeredRyo;
		long offeredCc;
		long feeContribution;

		Offer copy() {
			Offer copy = new Offer();
			copy.assets.putAll(assets);
			copy.offeredRyo = offeredRyo;
			copy.offeredCc = offeredCc;
			copy.feeContribution = feeContribution;
			return copy;
		}

		void validate() {
			requireBalance(offeredRyo, MAX_RYO, "offered Ryo");
			requireBalance(offeredCc, MAX_CC, "offered CC");
			requireBalance(feeContribution, MAX_RYO, "trade fee contribution");
			validateAssets(assets, "offered");
		}
	}

	/**
	 * A two-player trade. validate() requires distinct players, and allows locks only while the
	 * trade is ACTIVE. COMMITTED requires a commitTransactionId.
	 */
	static final class Trade {
		final UUID tradeId;
		final UUID firstPlayer;
		final UUID secondPlayer;
		TradeStatus status = TradeStatus.ACTIVE;
		long revision;
		/**
		 * The bounded path accepts only newly created trades whose price version is 6.
		 */
		int priceVersion = 6;
		long createdAt;
		long updatedAt;
		final Offer firstOffer = new Offer();
		final Offer secondOffer = new Offer();
		boolean firstLocked;
		boolean secondLocked;
		UUID commitTransactionId;

		Trade(UUID tradeId, UUID firstPlayer, UUID secondPlayer) {
			this.tradeId = tradeId;
			this.firstPlayer = firstPlayer;
			this.secondPlayer = secondPlayer;
		}

		Trade copy() {
			Trade copy = new Trade(tradeId, firstPlayer, secondPlayer);
			copy.status = status;
			copy.revision = revision;
			copy.priceVersion = priceVersion;
			copy.createdAt = createdAt;
			copy.updatedAt = updatedAt;
			copy.firstOffer.assets.putAll(firstOffer.assets);
			copy.firstOffer.offeredRyo = firstOffer.offeredRyo;
			copy.firstOffer.offeredCc = firstOffer.offeredCc;
			copy.firstOffer.feeContribution = firstOffer.feeContribution;
			copy.secondOffer.assets.putAll(secondOffer.assets);
			copy.secondOffer.offeredRyo = secondOffer.offeredRyo;
			copy.secondOffer.offeredCc = secondOffer.offeredCc;
			copy.secondOffer.feeContribution = secondOffer.feeContribution;
			copy.firstLocked = firstLocked;
			copy.secondLocked = secondLocked;
			copy.commitTransactionId = commitTransactionId;
			return copy;
		}

		boolean hasPlayer(UUID playerId) {
			return firstPlayer.equals(playerId) || secondPlayer.equals(playerId);
		}

		/**
		 * offer, otherOffer and otherPlayer throw IllegalArgumentException for a player outside
		 * the trade instead of returning null.
		 */
		Offer offer(UUID playerId) {
			if (firstPlayer.equals(playerId)) {
				return firstOffer;
			}
			if (secondPlayer.equals(playerId)) {
				return secondOffer;
			}
			throw new IllegalArgumentException("Player is not a trade participant.");
		}

		Offer otherOffer(UUID playerId) {
			if (firstPlayer.equals(playerId)) {
				return secondOffer;
			}
			if (secondPlayer.equals(playerId)) {
				return firstOffer;
			}
			throw new IllegalArgumentException("Player is not a trade participant.");
		}

		UUID otherPlayer(UUID playerId) {
			if (firstPlayer.equals(playerId)) {
				return secondPlayer;
			}
			if (secondPlayer.equals(playerId)) {
				return firstPlayer;
			}
			throw new IllegalArgumentException("Player is not a trade participant.");
		}

		void validate() {
			if (tradeId == null || firstPlayer == null || secondPlayer == null
					|| firstPlayer.equals(secondPlayer)) {
				throw new IllegalStateException("Malformed trade identity.");
			}
			if (revision < 0L || createdAt < 0L || updatedAt < 0L) {
				throw new IllegalStateException("Malformed trade revision or timestamp.");
			}
			firstOffer.validate();
			secondOffer.validate();
			if (status != TradeStatus.ACTIVE && (firstLocked || secondLocked)) {
				throw new IllegalStateException("Terminal trade retained locks.");
			}
			if (status == TradeStatus.COMMITTED && commitTransactionId == null) {
				throw new IllegalStateException("Committed trade lacks transaction ID.");
			}
		}
	}

	/**
	 * Immutable, so copy() just rebuilds it from its fields.
	 */
	static final class Invitation {
		final UUID invitationId;
		final UUID sender;
		final UUID recipient;
		final long expiresAt;

		Invitation(UUID invitationId, UUID sender, UUID recipient, long expiresAt) {
			this.invitationId = invitationId;
			this.sender = sender;
			this.recipient = recipient;
			this.expiresAt = expiresAt;
		}

		Invitation copy() {
			return new Invitation(invitationId, sender, recipient, expiresAt);
		}

		/**
		 * A sender may not invite themself; expiresAt must not be negative.
		 */
		void validate() {
			if (invitationId == null || sender == null || recipient == null
					|| sender.equals(recipient) || expiresAt < 0L) {
				throw new IllegalStateException("Malformed trade invitation.");
			}
		}
	}

	enum IntentKind { DIRECT_RYO, ENHANCED_PURCHASE, ENHANCED_OPEN }

	/**
	 * Pending request record. Which fields may be set depends on kind; see validate().
	 */
	static final class Intent {
		final UUID intentId;
		final IntentKind kind;
		final UUID actor;
		UUID target;
		String productId = "";
		long amount;
		long price;
		long expiresAt;

		Intent(UUID intentId, IntentKind kind, UUID actor) {
			this.intentId = intentId;
			this.kind = kind;
			this.actor = actor;
		}

		Intent copy() {
			Intent copy = new Intent(intentId, kind, actor);
			copy.target = target;
			copy.productId = productId;
			copy.amount = amount;
			copy.price = price;
			copy.expiresAt = expiresAt;
			return copy;
		}

		/**
		 * DIRECT_RYO needs a distinct target, an amount from 1 to MAX_RYO, an empty productId and
		 * price 0. ENHANCED_PURCHASE needs no target and an amount and price that the catalog
		 * knows for productId. Any other kind is treated as ENHANCED_OPEN: productId must parse to
		 * one of three credit or contract asset kinds, amount must be 1 to 20 and price 0.
		 */
		void validate() {
			if (intentId == null || kind == null || actor == null || expiresAt < 0L) {
				throw new IllegalStateException("Malformed economy intent.");
			}
			if (kind == IntentKind.DIRECT_RYO) {
				if (target == null || target.equals(actor) || amount <= 0L
						|| amount > MAX_RYO || !productId.isEmpty() || price != 0L) {
					throw new IllegalStateException("Malformed direct Ryo intent.");
				}
			} else if (kind == IntentKind.ENHANCED_PURCHASE) {
				EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getKnownBundle(productId);
				if (target != null || amount != bundle.getQuantity()
						|| !EnhancedEconomyCatalog.isKnownPurchasePrice(productId, price)) {
					throw new IllegalStateException("Malformed enhanced purchase intent.");
				}
			} else {
				VirtualAssetKey asset = VirtualAssetKey.parse(productId);
				if (target != null || (asset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
						&& asset.getKind() != VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT
						&& asset.getKind() != VirtualAssetKey.Kind.SUMMONING_CONTRACT)
						|| amount <= 0L || amount > 20L || price != 0L) {
					throw new IllegalStateException("Malformed enhanced open intent.");
				}
			}
		}
	}

	enum ReceiptKind { GENERIC, DIRECT_RYO, PURCHASE, ASSET_APPLICATION, BOSS_REWARD,
			MISSION_RYO, TRADE, FACILITY_UPGRADE, MARKET_PURCHASE, ADMIN_GRANT,
			FACILITY_REPAIR, FACILITY_DEFENSE, VILLAGE_ROGUE }
	enum ReceiptStatus { COMPLETE, PENDING_DELIVERY, FAILED }

	/**
	 * Record of a committed transaction outcome, keyed by receiptKey. createdSequence and
	 * createdAt are 0 until commit stamping fills them in, and may not change afterwards on the
	 * bounded path.
	 */
	static final class Receipt {
		final String receiptKey;
		ReceiptKind kind;
		ReceiptStatus status;
		UUID transactionId;
		UUID actor;
		UUID target;
		long createdSequence;
		long createdAt;
		long amount;
		long cost;
		boolean successful;
		VirtualAssetKey asset;
		String detail = "";
		final List<VirtualAssetKey> results = new ArrayList<>();

		Receipt(String receiptKey) {
			this.receiptKey = receiptKey;
		}

		Receipt copy() {
			Receipt copy = new Receipt(receiptKey);
			copy.kind = kind;
			copy.status = status;
			copy.transactionId = transactionId;
			copy.actor = actor;
			copy.target = target;
			copy.createdSequence = createdSequence;
			copy.createdAt = createdAt;
			copy.amount = amount;
			copy.cost = cost;
			copy.successful = successful;
			copy.asset = asset;
			copy.detail = detail;
			copy.results.addAll(results);
			return copy;
		}

		/**
		 * Checks the common field bounds first. Parsing the serialized asset and results rejects
		 * keys that don't survive a round trip. A tailed beast bond may appear only as a result of
		 * a tailed-beast-token application. Specific detail strings or kinds then route to
		 * stricter shape checks; several may apply to one receipt.
		 */
		void validate() {
			if (receiptKey == null || receiptKey.isEmpty() || receiptKey.length() > 240
					|| kind == null || status == null || transactionId == null || actor == null
					|| amount < 0L || amount > MAX_RYO || cost < 0L || cost > MAX_RYO
					|| detail == null || detail.length() > 512
					|| results.size() > MAX_REVEAL_RESULTS) {
				throw new IllegalStateException("Malformed transaction receipt.");
			}
			if (asset != null) {
				VirtualAssetKey.parse(asset.serialize());
				if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
					throw new IllegalStateException(
							"A tailed beast bond cannot be a ledger holding receipt asset.");
				}
			}
			boolean tailedBeastApplication = kind == ReceiptKind.ASSET_APPLICATION
					&& VirtualAssetKey.tailedBeastToken().equals(asset);
			for (VirtualAssetKey result : results) {
				if (result == null) {
					throw new IllegalStateException("Receipt contains a null result asset.");
				}
				VirtualAssetKey.parse(result.serialize());
				if (result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND
						&& !tailedBeastApplication) {
					throw new IllegalStateException(
							"A tailed beast bond result requires a token application receipt.");
				}
			}
			if (tailedBeastApplication) {
				validateTailedBeastApplication();
			}
			if ("hyuga_progress_redemption_pending:v1".equals(detail)
					|| "hyuga_implant_unlock_pending:v1".equals(detail)) {
				validateHyugaProgressApplication();
			}
			if ("yamato_progress_redemption:v1".equals(detail)) {
				validateYamatoProgressRedemption();
			}
			if ("tsuchigumo_upgrade_pending:v1".equals(detail)) {
				validateTsuchigumoUpgradeApplication();
			}
			if ("ems_eye_drop_consumption_pending:v1".equals(detail)) {
				validateEmsEyeDropConsumption();
			}
			if (kind == ReceiptKind.FACILITY_UPGRADE) {
				validateFacilityUpgradeDebit();
			}
			if (kind == ReceiptKind.MARKET_PURCHASE) {
				validateMarketPurchaseDebit();
			}
			if (kind == ReceiptKind.FACILITY_REPAIR) {
				validateFacilityRepairDebit();
			}
			if (kind == ReceiptKind.FACILITY_DEFENSE) {
				validateFacilityDefenseDebit();
			}
			if (kind == ReceiptKind.VILLAGE_ROGUE) {
				validateVillageRogueDebit();
			}
		}

		/**
		 * COMPLETE and PENDING_DELIVERY receipts must be successful and FAILED ones unsuccessful.
		 * The amount is always 1, and the key and detail must carry the village-rogue and village
		 * prefixes.
		 */
		private void validateVillageRogueDebit() {
			boolean held = status == ReceiptStatus.PENDING_DELIVERY
					|| status == ReceiptStatus.COMPLETE;
			if (!receiptKey.startsWith("village-rogue:")
					|| held && !successful
					|| status == ReceiptStatus.FAILED && successful
					|| amount != 1L || cost < 0L || target != null || asset != null
					|| !results.isEmpty()
					|| !detail.startsWith("village:")) {
				throw new IllegalStateException("Malformed village-rogue Ryo receipt.");
			}
		}

		/**
		 * Used for both Hyuga detail strings: a successful ASSET_APPLICATION of one Hyuga clan
		 * implant, with no target, no cost and no results.
		 */
		private void validateHyugaProgressApplication() {
			if (kind != ReceiptKind.ASSET_APPLICATION
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE
					|| !successful || amount != 1L || cost != 0L || target != null
					|| !VirtualAssetKey.clanImplant("hyuga").equals(asset)
					|| !results.isEmpty()) {
				throw new IllegalStateException("Malformed Hyuga progress application receipt.");
			}
		}

		private void validateYamatoProgressRedemption() {
			if (kind != ReceiptKind.ASSET_APPLICATION
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE || !successful || amount != 1L
					|| cost != 0L || target != null
					|| !VirtualAssetKey.clanImplant("senju", "wood").equals(asset)
					|| !results.isEmpty()) {
				throw new IllegalStateException("Malformed Yamato progress redemption receipt.");
			}
		}

		private void validateTsuchigumoUpgradeApplication() {
			if (kind != ReceiptKind.ASSET_APPLICATION
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE || !successful || amount != 1L
					|| cost != 0L || target != null
					|| !VirtualAssetKey.clanImplant("tsuchigumo", "tsuchigumo").equals(asset)
					|| !results.isEmpty()) {
				throw new IllegalStateException("Malformed Tsuchigumo upgrade application receipt.");
			}
		}

		private void validateEmsEyeDropConsumption() {
			if (kind != ReceiptKind.ASSET_APPLICATION
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE || !successful || amount != 1L
					|| cost != 0L || target != null
					|| !VirtualAssetKey.mangekyoSharinganEyeDrop().equals(asset)
					|| !results.isEmpty()) {
				throw new IllegalStateException("Malformed EMS Eye Drop consumption receipt.");
			}
		}

		/**
		 * Descriptor parse failures are rethrown as IllegalStateException, matching the other
		 * shape checks. The amount must equal the descriptor's item count and the cost must be
		 * positive.
		 */
		private void validateMarketPurchaseDebit() {
			EconomyLedger.MarketDeliveryDescriptor descriptor;
			try {
				descriptor = EconomyLedger.MarketDeliveryDescriptor.parse(detail);
			} catch (EconomyLedger.EconomyException exception) {
				throw new IllegalStateException("Malformed market-purchase delivery descriptor.",
						exception);
			}
			if (!EconomyLedger.isCanonicalMarketPurchaseReceiptKey(receiptKey, actor)
					|| status != ReceiptStatus.PENDING_DELIVERY && status != ReceiptStatus.COMPLETE
					|| !successful || amount != descriptor.getItemCount() || cost <= 0L
					|| target != null || asset != null || !results.isEmpty()) {
				throw new IllegalStateException("Malformed market-purchase Ryo debit receipt.");
			}
		}

		/**
		 * Upgrade debits are never pending, only COMPLETE. Repair debits below may also be
		 * PENDING_DELIVERY, which is when they hold reserved Ryo.
		 */
		private void validateFacilityUpgradeDebit() {
			if (!receiptKey.startsWith("facility-upgrade:")
					|| status != ReceiptStatus.COMPLETE
					|| !successful || amount != 1L || cost <= 0L || target != null
					|| asset != null || !results.isEmpty()
					|| !detail.startsWith("facility:")) {
				throw new IllegalStateException("Malformed facility-upgrade Ryo debit receipt.");
			}
		}

		private void validateFacilityRepairDebit() {
			if (!receiptKey.startsWith("facility-repair:")
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE
					|| !successful || amount != 1L || cost <= 0L || target != null
					|| asset != null || !results.isEmpty()
					|| !detail.startsWith("facility:")) {
				throw new IllegalStateException("Malformed facility-repair Ryo debit receipt.");
			}
		}

		/**
		 * Unlike repair, a defense debit allows a zero cost.
		 */
		private void validateFacilityDefenseDebit() {
			if (!receiptKey.startsWith("facility-defense:")
					|| status != ReceiptStatus.PENDING_DELIVERY
					&& status != ReceiptStatus.COMPLETE
					|| !successful || amount != 1L || cost < 0L || target != null
					|| asset != null || !results.isEmpty()
					|| !detail.startsWith("facility:")) {
				throw new IllegalStateException("Malformed facility-defense Ryo debit receipt.");
			}
		}

		/**
		 * The retired detail marks a failed, unsuccessful application with at most one result,
		 * which must be a bond. Every other detail needs a successful, non-FAILED receipt. The raw
		 * legacy detail carries no results, the modern detail exactly one bond, and the migrated
		 * detail exactly one bond that must be Kurama's. Any other detail throws.
		 */
		private void validateTailedBeastApplication() {
			if (RETIRED_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
				if (successful || amount != 1L || cost != 0L || target != null
						|| status != ReceiptStatus.FAILED || results.size() > 1
						|| !results.isEmpty()
								&& results.get(0).getKind()
										!= VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
					throw new IllegalStateException(
							"Malformed retired tailed beast token application receipt.");
				}
			} else if (!successful || amount != 1L || cost != 0L || target != null
					|| status == ReceiptStatus.FAILED) {
				throw new IllegalStateException(
						"Malformed tailed beast token application receipt.");
			} else if (isRawLegacyTailedBeastApplication(this)) {
				// Raw legacy receipts carry no results yet.
			} else if (MODERN_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
				requireSingleTailedBeastBond(
						"Malformed modern tailed beast token application receipt.");
			} else if (MIGRATED_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
				requireSingleTailedBeastBond(
						"Malformed migrated tailed beast token application receipt.");
				if (!VirtualAssetKey.tailedBeastBond("kurama")
						.equals(results.get(0))) {
					throw new IllegalStateException(
							"Migrated legacy tailed beast receipt must resolve to Kurama.");
				}
			} else {
				throw new IllegalStateException(
						"Unknown tailed beast token application receipt detail.");
			}
		}

		private void requireSingleTailedBeastBond(String message) {
			if (results.size() != 1
					|| results.get(0).getKind() != VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
				throw new IllegalStateException(message);
			}
		}
	}

	/**
	 * Matches a successful, non-failed tailed-beast-token application that still has the legacy
	 * detail and no results.
	 */
	static boolean isRawLegacyTailedBeastApplication(Receipt receipt) {
		return receipt != null
				&& receipt.kind == ReceiptKind.ASSET_APPLICATION
				&& VirtualAssetKey.tailedBeastToken().equals(receipt.asset)
				&& LEGACY_TAILED_BEAST_APPLICATION_DETAIL.equals(receipt.detail)
				&& receipt.successful && receipt.amount == 1L && receipt.cost == 0L
				&& receipt.target == null
				&& receipt.status != ReceiptStatus.FAILED
				&& receipt.results.isEmpty();
	}

	/**
	 * Pending reveal results. All entries must be of one result kind, and a tailed beast reveal
	 * holds exactly one card.
	 */
	static final class RevealBatch {
		final UUID batchId;
		final long createdAt;
		final List<VirtualAssetKey> results = new ArrayList<>();

		RevealBatch(UUID batchId, long createdAt) {
			this.batchId = batchId;
			this.createdAt = createdAt;
		}

		RevealBatch copy() {
			RevealBatch copy = new RevealBatch(batchId, createdAt);
			copy.results.addAll(results);
			return copy;
		}

		void validate() {
			// An empty batch is invalid, so an account with nothing to reveal must have reveal set
			// to null.
			if (batchId == null || createdAt < 0L || results.isEmpty()
					|| results.size() > MAX_REVEAL_RESULTS) {
				throw new IllegalStateException("Malformed reveal batch.");
			}
			VirtualAssetKey.Kind resultKind = null;
			for (VirtualAssetKey result : results) {
				if (result == null) {
					throw new IllegalStateException("Reveal batch contains a null result.");
				}
				VirtualAssetKey.parse(result.serialize());
				VirtualAssetKey.Kind currentKind = result.getKind();
				if (currentKind != VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK
						&& currentKind != VirtualAssetKey.Kind.ENHANCED_DNA
						&& currentKind != VirtualAssetKey.Kind.CLAN_IMPLANT
						&& currentKind != VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
					throw new IllegalStateException("Reveal batch contains a non-result asset.");
				}
				if (resultKind == null) {
					resultKind = currentKind;
				} else if (resultKind != currentKind) {
					throw new IllegalStateException("Reveal batch contains mixed result kinds.");
				}
			}
			if (resultKind == VirtualAssetKey.Kind.TAILED_BEAST_BOND && results.size() != 1) {
				throw new IllegalStateException("A tailed beast reveal must contain exactly one card.");
			}
		}
	}

	static final class Activity {
		final UUID transactionId;
		final long occurredAt;
		final String type;
		final String detail;

		Activity(UUID transactionId, long occurredAt, String type, String detail) {
			this.transactionId = transactionId;
			this.occurredAt = occurredAt;
			this.type = type;
			this.detail = detail;
		}

		Activity copy() {
			return new Activity(transactionId, occurredAt, type, detail);
		}

		void validate() {
			if (transactionId == null || occurredAt < 0L || type == null || type.isEmpty()
					|| type.length() > 64 || detail == null
					|| detail.length() > 512) {
				throw new IllegalStateException("Malformed economy activity.");
			}
		}
	}

	/**
	 * At most 64 keys per map. Each key must round-trip through parse and be a ledger holding
	 * asset. Each quantity must be 1 to MAX_ASSET_QUANTITY, because zero entries must be removed
	 * rather than stored.
	 */
	private static void validateAssets(Map<VirtualAssetKey, Long> values, String label) {
		if (values.size() > 64) {
			throw new IllegalStateException("Too many " + label + " virtual asset keys.");
		}
		for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				throw new IllegalStateException("Null " + label + " asset entry.");
			}
			VirtualAssetKey.parse(entry.getKey().serialize());
			if (!entry.getKey().isLedgerHoldingAsset()) {
				throw new IllegalStateException(
						"Non-holding result asset found in " + label + " balances.");
			}
			requireBalance(entry.getValue().longValue(), MAX_ASSET_QUANTITY,
					label + " asset quantity");
			if (entry.getValue().longValue() == 0L) {
				throw new IllegalStateException("Zero quantities must not be persisted.");
			}
		}
	}

	/**
	 * Every change to an asset map goes through here, so a zero quantity removes the key and
	 * validateAssets never sees a stored zero.
	 */
	private static void putOrRemove(Map<VirtualAssetKey, Long> values,
			VirtualAssetKey key, long quantity) {
		if (quantity == 0L) {
			values.remove(key);
		} else {
			values.put(key, quantity);
		}
	}

}
