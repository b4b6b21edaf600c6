package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;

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

	/**
	 * Applied to a fresh copy of the state, together with the transaction id, before revisions and
	 * receipts are updated.
	 */
	private interface Mutation {
		void apply(EconomyLedgerState state, UUID transactionId);
	}

	private final EconomyLedgerStorage storage;

	private EconomyLedgerState state;

	/**
	 * Builds the committed state from a fresh copy of the prior state, taking only the declared
	 * accounts, trades, invitations, intents and receipts from the bounded candidate.
	 */
	private UUID commitCanonicalBoundedAfterImage(String source, EconomyLedgerState prior,
			EconomyLedgerState boundedCandidate, Set<UUID> touchedPlayers, Set<UUID> candidateTrades,
			Set<UUID> candidateInvitations, Set<UUID> candidateIntents, Set<String> candidateReceipts,
			UUID transactionId, long timestamp) {
		EconomyLedgerState candidate;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.ledger.state_copy",
				prior.receipts.size(), "economy_ledger")) {
			candidate = prior.copyForCommit();
		}
		// The sequence and the mint and sink totals come from the bounded candidate. Everything
		// not declared is kept from the prior copy.
		candidate.sequence = boundedCandidate.sequence;
		candidate.totalRyoMinted = boundedCandidate.totalRyoMinted;
		candidate.totalRyoSunk = boundedCandidate.totalRyoSunk;
		candidate.totalCcMinted = boundedCandidate.totalCcMinted;
		candidate.totalCcSpent = boundedCandidate.totalCcSpent;
		// -1 marks an account that did not exist before this transaction
		Map<UUID, Long> expected = new LinkedHashMap<>();
		for (UUID playerId : touchedPlayers) {
			EconomyLedgerState.Account before = prior.findAccount(playerId);
			expected.put(playerId, before == null ? -1L : before.revision);
			EconomyLedgerState.Account after = boundedCandidate.findAccount(playerId);
			// Every declared player must have an account in the bounded candidate. A missing one
			// is treated as a storage failure, not as a deletion.
			if (after == null) {
				throw error(ErrorCode.STORAGE_FAILURE, "Bounded fallback is missing a declared account.");
			}
			candidate.accounts.put(playerId, after);
		}
		for (UUID tradeId : candidateTrades) {
			EconomyLedgerState.Trade after = boundedCandidate.trades.get(tradeId);
			// A declared trade that is absent from the bounded candidate is removed from the
			// committed state. The same holds for invitations, intents and receipts below.
			if (after == null) {
				candidate.trades.remove(tradeId);
			} else {
				candidate.trades.put(tradeId, after);
			}
		}
		for (UUID invitationId : candidateInvitations) {
			EconomyLedgerState.Invitation after = boundedCandidate.invitations.get(invitationId);
			if (after == null) {
				candidate.invitations.remove(invitationId);
			} else {
				candidate.invitations.put(invitationId, after);
			}
		}
		for (UUID intentId : candidateIntents) {
			EconomyLedgerState.Intent after = boundedCandidate.intents.get(intentId);
			if (after == null) {
				candidate.intents.remove(intentId);
			} else {
				candidate.intents.put(intentId, after);
			}
		}
		for (String receiptKey : candidateReceipts) {
			EconomyLedgerState.Receipt after = boundedCandidate.receipts.get(receiptKey);
			if (after == null) {
				candidate.receipts.remove(receiptKey);
			} else {
				candidate.receipts.put(receiptKey, after);
			}
		}
		try {
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.ledger.receipt_maintenance",
					candidate.receipts.size(), "economy_history")) {
				candidate.recordAndPruneReceipts(transactionId, timestamp);
			}
			// Storage gets the prior revisions of the touched players, with -1 for accounts that
			// are new, so it can check them against what it holds before writing.
			storage.append(prior, candidate, transactionId, source, expected);
		} catch (EconomyLedgerState.CapacityExceededException invalid) {
			throw error(ErrorCode.STORAGE_FAILURE, invalid.getMessage(), invalid);
		} catch (IOException failure) {
			throw error(ErrorCode.STORAGE_FAILURE, "Economy transaction could not be persisted.", failure);
		}
		// The live state is swapped only after the receipt upkeep and the storage append both
		// succeed. On any failure before this line, callers keep seeing the prior state and the
		// candidate is discarded.
		state = candidate;
		return transactionId;
	}

	private UUID commit(String source, Set<UUID> touchedPlayers, Mutation mutation, String missionRyoReceiptKey) {
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.ledger.commit",
				touchedPlayers == null ? 0L : touchedPlayers.size(), source)) {
			requireServerThread();
			requireWritable();
			EconomyLedgerState prior = state;
			EconomyLedgerState candidate;
			try (IceeServerDiagnostics.Scope valueCopy = IceeServerDiagnostics.begin("economy.ledger.state_copy",
					prior.receipts.size(), "economy_ledger")) {
				candidate = prior.copyForCommit();
			}
			// -1 marks an account that did not exist before this transaction
			Map<UUID, Long> expected = new LinkedHashMap<>();
			for (UUID playerId : touchedPlayers) {
				EconomyLedgerState.Account account = prior.findAccount(playerId);
				expected.put(playerId, account == null ? -1L : account.revision);
			}
			UUID transactionId = UUID.randomUUID();
			try {
				// Sequence overflow fails the whole commit before the mutation runs, and the prior
				// state is kept.
				candidate.sequence = Math.addExact(prior.sequence, 1L);
			} catch (ArithmeticException overflow) {
				throw error(ErrorCode.STORAGE_FAILURE, "Economy sequence overflow.", overflow);
			}
			try (IceeServerDiagnostics.Scope valueMutation = IceeServerDiagnostics.begin("economy.ledger.mutation",
					expected.size(), "economy_ledger")) {
				mutation.apply(candidate, transactionId);
				// Revisions are bumped after the mutation runs, so each touched account ends one
				// step past its prior revision whatever the mutation did to that field.
				for (Map.Entry<UUID, Long> entry : expected.entrySet()) {
					EconomyLedgerState.Account account = candidate.account(entry.getKey());
					account.revision = checkedRevisionIncrement(entry.getValue());
				}
			}
			try {
				try (IceeServerDiagnostics.Scope historyMaintenance = IceeServerDiagnostics.begin(
						"economy.ledger.receipt_maintenance", candidate.receipts.size(),
						missionRyoReceiptKey == null ? "economy_history" : "mission_ryo")) {
					// The timestamp is clamped to at least 1, so a clock at or before the epoch
					// never records 0 or a negative time.
					long timestamp = Math.max(1L, System.currentTimeMillis());
					// A mission Ryo receipt key selects the dedicated receipt path instead of the
					// general record-and-prune pass.
					if (missionRyoReceiptKey == null) {
						candidate.recordAndPruneReceipts(transactionId, timestamp);
					} else {
						candidate.recordMissionRyoReceipt(missionRyoReceiptKey, transactionId, timestamp);
					}
				}
				storage.append(prior, candidate, transactionId, source, expected);
			} catch (EconomyLedgerState.CapacityExceededException invalid) {
				throw error(ErrorCode.STORAGE_FAILURE, invalid.getMessage(), invalid);
			} catch (IOException failure) {
				throw error(ErrorCode.STORAGE_FAILURE, "Economy transaction could not be persisted.", failure);
			}
			state = candidate;
			return transactionId;
		}
	}

	private static void commitTrade(EconomyLedgerState next, EconomyLedgerState.Trade trade, UUID transactionId, long now) {
		// The retired-token check runs before any balance moves, so a rejected trade leaves both
		// accounts untouched.
		if (tradeContainsRetiredTailedBeastToken(trade)) {
			throw retiredTailedBeastTokenError();
		}
		EconomyLedgerState.Account first = next.account(trade.firstPlayer);
		EconomyLedgerState.Account second = next.account(trade.secondPlayer);
		// Reserved CC is zeroed before crediting because creditCc counts reserved CC against the
		// limit. Crediting first could reject a valid swap.
		consumeReservedCc(first, trade.firstOffer);
		consumeReservedCc(second, trade.secondOffer);
		creditCc(first, trade.secondOffer.offeredCc);
		creditCc(second, trade.firstOffer.offeredCc);
		consumeReservedAssets(first, trade.firstOffer);
		consumeReservedAssets(second, trade.secondOffer);
		for (Map.Entry<VirtualAssetKey, Long> asset : trade.firstOffer.assets.entrySet()) {
			second.creditAsset(asset.getKey(), asset.getValue());
		}
		for (Map.Entry<VirtualAssetKey, Long> asset : trade.secondOffer.assets.entrySet()) {
			first.creditAsset(asset.getKey(), asset.getValue());
		}
		consumeReservedRyo(first, trade.firstOffer);
		consumeReservedRyo(second, trade.secondOffer);
		if (trade.secondOffer.offeredRyo > 0L) {
			first.creditRyo(trade.secondOffer.offeredRyo);
		}
		if (trade.firstOffer.offeredRyo > 0L) {
			second.creditRyo(trade.firstOffer.offeredRyo);
		}
		// Fee shares leave reserved Ryo above but are credited to no one. They are counted only in
		// totalRyoSunk, which is capped at 9,000,000,000,000,000.
		long fee = EconomyLedgerState.checkedAdd(trade.firstOffer.feeContribution, trade.secondOffer.feeContribution);
		next.totalRyoSunk = checkedCappedAdd(next.totalRyoSunk, fee, 9000000000000000L, "total Ryo sunk");
		trade.status = EconomyLedgerState.TradeStatus.COMMITTED;
		trade.firstLocked = false;
		trade.secondLocked = false;
		trade.commitTransactionId = transactionId;
		trade.updatedAt = now;
		first.activeTradeId = null;
		second.activeTradeId = null;
		first.addActivity(activity(transactionId, now, "trade_committed",
				"Trade " + trade.tradeId + " with " + trade.secondPlayer + "; sent " + trade.firstOffer.offeredCc
						+ " CC; received " + trade.secondOffer.offeredCc + " CC; fee " + fee + " Ryo"));
		second.addActivity(activity(transactionId, now, "trade_committed",
				"Trade " + trade.tradeId + " with " + trade.firstPlayer + "; sent " + trade.secondOffer.offeredCc
						+ " CC; received " + trade.firstOffer.offeredCc + " CC; fee " + fee + " Ryo"));
	}

	private static void refundAndTerminate(EconomyLedgerState next, EconomyLedgerState.Trade trade,
			EconomyLedgerState.TradeStatus status, UUID transactionId, long now, String reason) {
		// Only an ACTIVE trade is refunded, so a repeated call cannot refund twice.
		if (trade.status != EconomyLedgerState.TradeStatus.ACTIVE) {
			return;
		}
		EconomyLedgerState.Account first = next.account(trade.firstPlayer);
		EconomyLedgerState.Account second = next.account(trade.secondPlayer);
		// The offers are kept intact (no clear) so the terminal trade still records what was
		// offered.
		releaseOffer(first, trade.firstOffer, false);
		releaseOffer(second, trade.secondOffer, false);
		retireTailedBeastTokenHoldings(first);
		retireTailedBeastTokenHoldings(second);
		first.activeTradeId = null;
		second.activeTradeId = null;
		trade.status = status;
		trade.firstLocked = false;
		trade.secondLocked = false;
		trade.updatedAt = now;
		first.addActivity(activity(transactionId, now, "trade_" + status.name().toLowerCase(Locale.ROOT),
				"Trade " + trade.tradeId + ": " + reason));
		second.addActivity(activity(transactionId, now, "trade_" + status.name().toLowerCase(Locale.ROOT),
				"Trade " + trade.tradeId + ": " + reason));
	}

	private static void consumeReservedAssets(EconomyLedgerState.Account account, EconomyLedgerState.Offer offer) {
		for (Map.Entry<VirtualAssetKey, Long> asset : offer.assets.entrySet()) {
			account.consumeReservedAsset(asset.getKey(), asset.getValue());
		}
	}

	private static void consumeReservedRyo(EconomyLedgerState.Account account, EconomyLedgerState.Offer offer) {
		long total = EconomyLedgerState.checkedAdd(offer.offeredRyo, offer.feeContribution);
		if (account.reservedRyo < total) {
			throw new IllegalStateException("Reserved Ryo underflow during trade commit.");
		}
		account.reservedRyo -= total;
	}

	private static void consumeReservedCc(EconomyLedgerState.Account account, EconomyLedgerState.Offer offer) {
		// The reserved CC must equal this offer exactly. Any other amount means the reservation
		// does not belong to this trade.
		if (account.reservedCc != offer.offeredCc) {
			throw new IllegalStateException("Reserved CC mismatch during trade settlement.");
		}
		account.reservedCc = 0L;
	}

	private static void creditCc(EconomyLedgerState.Account account, long amount) {
		// The check keeps cc + reservedCc + amount within Integer.MAX_VALUE. For example, with cc
		// 2,000,000,000 and reservedCc 100,000,000, at most 47,483,647 can be credited. A negative
		// amount is rejected.
		if (amount < 0L || amount > Integer.MAX_VALUE - account.cc - account.reservedCc) {
			throw error(ErrorCode.INVALID_REQUEST, "CC balance plus reserved CC exceeds the account limit.");
		}
		account.cc += amount;
	}

	private static void releaseOffer(EconomyLedgerState.Account account, EconomyLedgerState.Offer offer) {
		releaseOffer(account, offer, true);
	}

	private static void releaseOffer(EconomyLedgerState.Account account, EconomyLedgerState.Offer offer,
			boolean clearAfterRelease) {
		consumeReservedCc(account, offer);
		creditCc(account, offer.offeredCc);
		// This loop walks a snapshot, so later clearing of offer.assets does not disturb it.
		for (Map.Entry<VirtualAssetKey, Long> asset : new ArrayList<>(offer.assets.entrySet())) {
			account.releaseAsset(asset.getKey(), asset.getValue());
		}
		// The offered Ryo and the fee share are reserved together, so both are returned together.
		long reserved = EconomyLedgerState.checkedAdd(offer.offeredRyo, offer.feeContribution);
		if (account.reservedRyo < reserved) {
			throw new IllegalStateException("Reserved Ryo underflow during trade refund.");
		}
		account.reservedRyo -= reserved;
		if (reserved > 0L) {
			account.creditRyo(reserved);
		}
		if (clearAfterRelease) {
			offer.assets.clear();
			offer.offeredRyo = 0L;
			offer.offeredCc = 0L;
			offer.feeContribution = 0L;
		}
	}

	/**
	 * Moves offered Ryo plus the fee share from the spendable balance into reserved Ryo. For
	 * example, offering 100 with a fee of 5 needs at least 105 Ryo.
	 */
	private static void reserveRyo(EconomyLedgerState.Account account, long offeredRyo, long feeShare) {
		long required = EconomyLedgerState.checkedAdd(offeredRyo, feeShare);
		if (account.ryo < required) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient Ryo for offer and fee.");
		}
		account.ryo -= required;
		account.reservedRyo = checkedCappedAdd(account.reservedRyo, required, 9000000000000000L, "reserved Ryo");
	}

	private static long calculateTradeFee(EconomyLedgerState.Trade trade) {
		long total = 0L;
		total = addOfferFee(total, trade.firstOffer);
		total = addOfferFee(total, trade.secondOffer);
		return total;
	}

	/**
	 * The fee depends only on offered assets: known per-unit fee times quantity. For example, 3
	 * units at 5 each add 15. The running total is checked against 9,000,000,000,000,000 after
	 * each asset.
	 */
	private static long addOfferFee(long total, EconomyLedgerState.Offer offer) {
		for (Map.Entry<VirtualAssetKey, Long> asset : offer.assets.entrySet()) {
			long fee = EconomyLedgerState.checkedMultiply(
					EnhancedEconomyCatalog.getKnownTradeFee(asset.getKey()), asset.getValue());
			total = EconomyLedgerState.checkedAdd(total, fee);
			EconomyLedgerState.requireBalance(total, 9000000000000000L, "required trade fee");
		}
		return total;
	}

	/**
	 * At most 256 non-active trades are kept, and active trades are never pruned. For example, 300
	 * terminal trades lose their 44 oldest.
	 */
	private static void pruneTerminalTrades(EconomyLedgerState next) {
		List<EconomyLedgerState.Trade> terminal = new ArrayList<>();
		for (EconomyLedgerState.Trade trade : next.trades.values()) {
			if (trade.status != EconomyLedgerState.TradeStatus.ACTIVE) {
				terminal.add(trade);
			}
		}
		if (terminal.size() <= 256) {
			return;
		}
		// Oldest terminal trades go first; ties are broken by trade id
		Collections.sort(terminal, new Comparator<EconomyLedgerState.Trade>() {
			@Override
			public int compare(EconomyLedgerState.Trade first, EconomyLedgerState.Trade second) {
				int timeCompare = Long.compare(first.updatedAt, second.updatedAt);
				return timeCompare != 0 ? timeCompare : first.tradeId.toString().compareTo(second.tradeId.toString());
			}
		});
		int remove = terminal.size() - 256;
		for (int index = 0; index < remove; index++) {
			next.trades.remove(terminal.get(index).tradeId);
		}
	}

	private EconomyLedgerState.Trade requireActiveTrade(UUID actor, UUID tradeId) {
		EconomyLedgerState.Trade trade = state.trades.get(tradeId);
		// A trade the actor is not part of reports the same code as a trade that does not exist.
		if (trade == null || !trade.hasPlayer(actor)) {
			throw error(ErrorCode.TRADE_NOT_FOUND, "Trade was not found.");
		}
		if (trade.status != EconomyLedgerState.TradeStatus.ACTIVE) {
			throw error(ErrorCode.TRADE_NOT_ACTIVE, "Trade is no longer active.");
		}
		return trade;
	}

	private static void requireTradeRevision(EconomyLedgerState.Trade trade, long expectedRevision) {
		// A negative expected revision is always stale.
		if (expectedRevision < 0L || trade.revision != expectedRevision) {
			throw error(ErrorCode.STALE_REVISION,
					"Stale trade revision; expected " + expectedRevision + ", current " + trade.revision + ".");
		}
	}

	private boolean hasActiveTrade(UUID playerId) {
		EconomyLedgerState.Account account = state.findAccount(playerId);
		return account != null && account.activeTradeId != null;
	}

	private boolean hasLiveInvitation(UUID playerId, long now) {
		for (EconomyLedgerState.Invitation invite : state.invitations.values()) {
			// An invitation whose expiresAt equals now still counts as live. This matches the
			// expiry removal, which drops only those with now > expiresAt.
			if (invite.expiresAt >= now && (invite.sender.equals(playerId) || invite.recipient.equals(playerId))) {
				return true;
			}
		}
		return false;
	}

	private static void removeExpiredInvitations(EconomyLedgerState next, long now) {
		Iterator<Map.Entry<UUID, EconomyLedgerState.Invitation>> iterator = next.invitations.entrySet().iterator();
		while (iterator.hasNext()) {
			if (now > iterator.next().getValue().expiresAt) {
				iterator.remove();
			}
		}
	}

	private static Set<UUID> expiredInvitationIds(EconomyLedgerState next, long now) {
		Set<UUID> expired = new LinkedHashSet<>();
		for (Map.Entry<UUID, EconomyLedgerState.Invitation> entry : next.invitations.entrySet()) {
			if (now > entry.getValue().expiresAt) {
				expired.add(entry.getKey());
			}
		}
		return expired;
	}

	/**
	 * Selects every invitation that involves either player as sender or recipient.
	 */
	private static Set<UUID> invitationIdsForPlayers(EconomyLedgerState next, UUID firstPlayer, UUID secondPlayer) {
		Set<UUID> ids = new LinkedHashSet<>();
		for (Map.Entry<UUID, EconomyLedgerState.Invitation> entry : next.invitations.entrySet()) {
			EconomyLedgerState.Invitation invite = entry.getValue();
			if (invite.sender.equals(firstPlayer) || invite.recipient.equals(firstPlayer)
					|| invite.sender.equals(secondPlayer) || invite.recipient.equals(secondPlayer)) {
				ids.add(entry.getKey());
			}
		}
		return ids;
	}

	private static void removeExpiredIntents(EconomyLedgerState next, long now) {
		Iterator<Map.Entry<UUID, EconomyLedgerState.Intent>> iterator = next.intents.entrySet().iterator();
		while (iterator.hasNext()) {
			if (now > iterator.next().getValue().expiresAt) {
				iterator.remove();
			}
		}
	}

	private static void removeInvitationsFor(EconomyLedgerState next, UUID playerId) {
		Iterator<Map.Entry<UUID, EconomyLedgerState.Invitation>> iterator = next.invitations.entrySet().iterator();
		while (iterator.hasNext()) {
			EconomyLedgerState.Invitation invite = iterator.next().getValue();
			if (invite.sender.equals(playerId) || invite.recipient.equals(playerId)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes only the actor's intents of the given kind. Intents of other kinds stay.
	 */
	private static void removeActorIntents(EconomyLedgerState next, UUID actor, EconomyLedgerState.IntentKind kind) {
		Iterator<Map.Entry<UUID, EconomyLedgerState.Intent>> iterator = next.intents.entrySet().iterator();
		while (iterator.hasNext()) {
			EconomyLedgerState.Intent intent = iterator.next().getValue();
			if (intent.actor.equals(actor) && intent.kind == kind) {
				iterator.remove();
			}
		}
	}

}
