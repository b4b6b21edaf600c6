package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every public action checks the server thread and writability, then looks up the receipt for its
 * request id before any other validation. A retried request therefore gets its first outcome back,
 * even if the trade or invitation has changed since.
 */
public final class EconomyLedger implements Closeable {
	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO, INSUFFICIENT_ASSET,
		REPLAY_CONFLICT, INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING, REVEAL_NOT_FOUND,
		ALREADY_OWNED, TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED,
		STALE_REVISION, PRICE_VERSION_CHANGED,
		FEE_MISMATCH, STORAGE_FAILURE
	}

	private EconomyLedgerState state;

	/**
	 * Immutable view of an invitation returned to callers. The expiry is 60_000 after the time the
	 * invite was sent.
	 */
	public static final class InvitationSnapshot {
		private final UUID invitationId;
		private final UUID sender;
		private final UUID recipient;
		private final long expiresAt;

		private InvitationSnapshot(EconomyLedgerState.Invitation invitation) {
			this(invitation.invitationId, invitation.sender, invitation.recipient, invitation.expiresAt);
		}

		private InvitationSnapshot(UUID invitationId, UUID sender, UUID recipient, long expiresAt) {
			this.invitationId = invitationId;
			this.sender = sender;
			this.recipient = recipient;
			this.expiresAt = expiresAt;
		}

		public UUID getInvitationId() {
			return invitationId;
		}

		public UUID getSender() {
			return sender;
		}

		public UUID getRecipient() {
			return recipient;
		}

		public long getExpiresAt() {
			return expiresAt;
		}
	}

	public static final class TradeActionResult {
		private final UUID requestId;
		private final UUID transactionId;
		private final UUID referenceId;
		private final long revision;
		private final String outcome;

		private TradeActionResult(UUID requestId, UUID transactionId, UUID referenceId, long revision,
				String outcome) {
			this.requestId = requestId;
			this.transactionId = transactionId;
			this.referenceId = referenceId;
			this.revision = revision;
			this.outcome = outcome;
		}

		public UUID getRequestId() {
			return requestId;
		}

		public UUID getTransactionId() {
			return transactionId;
		}

		public UUID getReferenceId() {
			return referenceId;
		}

		public long getRevision() {
			return revision;
		}

		public String getOutcome() {
			return outcome;
		}
	}

	/**
	 * Receives the candidate state and the transaction id of the commit. Every receipt and
	 * activity entry written inside carries that id.
	 */
	private interface Mutation {
		void apply(EconomyLedgerState candidate, UUID transactionId);
	}

	/**
	 * The round trip rejects spellings that UUID.fromString accepts but toString never produces,
	 * such as uppercase hex. Any rejection becomes STORAGE_FAILURE because the input is stored
	 * data.
	 */
	private static UUID parseCanonicalUuid(String value, String label) {
		try {
			UUID parsed = UUID.fromString(value);
			if (!parsed.toString().equals(value)) {
				throw new IllegalArgumentException("UUID is not canonical.");
			}
			return parsed;
		} catch (IllegalArgumentException exception) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored " + label + " UUID is malformed.", exception);
		}
	}

	/**
	 * Rejects zero, negatives and non-canonical text. "007" parses to 7 but fails the round trip,
	 * and so does "+7".
	 */
	private static long parseCanonicalPositiveLong(String value, String label) {
		try {
			long parsed = Long.parseLong(value);
			if (parsed <= 0L || !Long.toString(parsed).equals(value)) {
				throw new NumberFormatException("Value is not canonical.");
			}
			return parsed;
		} catch (NumberFormatException exception) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored " + label + " is malformed.", exception);
		}
	}

	/**
	 * Same round-trip rule as above, except that zero is allowed.
	 */
	private static int parseCanonicalNonnegativeInt(String value, String label) {
		try {
			int parsed = Integer.parseInt(value);
			if (parsed < 0 || !Integer.toString(parsed).equals(value)) {
				throw new NumberFormatException("Value is not canonical.");
			}
			return parsed;
		} catch (NumberFormatException exception) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored " + label + " is malformed.", exception);
		}
	}

	/**
	 * Checks a stored boss reward receipt against its definition. A cancellation must have amount
	 * 0, be unsuccessful and yields bucket -1. Any other detail is a prefix plus a bucket number.
	 * With 3 winning buckets out of 100, bucket 2 must record amount 1 and success, and bucket 57
	 * must record amount 0 and failure.
	 */
	private static PersistentBossRewardSnapshot parsePersistentBossReward(
			PersistentBossRewardDefinition definition,
			UUID encounterId,
			EconomyLedgerState.Receipt receipt) {
		String expectedKey = persistentBossRewardReceiptKey(definition.getSiteId(), encounterId);
		boolean commonShape = receipt != null && expectedKey.equals(receipt.receiptKey)
				&& receipt.kind == EconomyLedgerState.ReceiptKind.BOSS_REWARD
				&& receipt.status == EconomyLedgerState.ReceiptStatus.COMPLETE
				&& receipt.transactionId != null && receipt.actor != null
				&& receipt.target == null && receipt.cost >= 0L
				&& definition.getAsset().equals(receipt.asset)
				&& persistentBossBonusReceiptMatches(definition, receipt.results);
		if (!commonShape) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored persistent boss reward receipt is malformed.");
		}
		if (definition.cancelledDetail().equals(receipt.detail)) {
			if (receipt.amount == 0L && !receipt.successful) {
				return new PersistentBossRewardSnapshot(definition, encounterId, receipt, true, -1);
			}
			throw error(ErrorCode.STORAGE_FAILURE,
					"Stored persistent boss cancellation receipt is malformed.");
		}

		// A retired outcome never counts as an award, whatever its bucket.
		boolean retiredByPolicy = receipt.detail != null
				&& receipt.detail.startsWith(definition.retiredDetailPrefix());
		String outcomePrefix = retiredByPolicy ? definition.retiredDetailPrefix()
				: definition.resolvedDetailPrefix();
		// Only rewards in a retired Tailed Beast token may resolve as retired by policy.
		if (receipt.detail != null && receipt.detail.startsWith(outcomePrefix)
				&& (!retiredByPolicy || isRetiredTailedBeastToken(definition.getAsset()))) {
			int bucket;
			try {
				bucket = Integer.parseInt(receipt.detail.substring(outcomePrefix.length()));
			} catch (NumberFormatException exception) {
				throw error(ErrorCode.STORAGE_FAILURE,
						"Stored persistent boss reward bucket is malformed.", exception);
			}
			boolean awarded = !retiredByPolicy && bucket < definition.getWinningBuckets();
			// Negative buckets parse but are rejected here, as are buckets at or above the
			// denominator.
			if (bucket >= 0 && bucket < definition.getBucketDenominator()
					&& receipt.amount == (awarded ? 1L : 0L) && receipt.successful == awarded) {
				return new PersistentBossRewardSnapshot(definition, encounterId, receipt, false, bucket);
			}
			throw error(ErrorCode.STORAGE_FAILURE,
					"Stored persistent boss reward outcome is inconsistent.");
		}
		// Reached when the detail is null, matches neither prefix, or carries the retired prefix
		// for an asset that is not a retired Tailed Beast token.
		throw error(ErrorCode.STORAGE_FAILURE,
				"Stored persistent boss reward outcome is unknown.");
	}

	/**
	 * With no guaranteed bonus the result list must be empty; otherwise it must hold exactly that
	 * one asset. A null definition or list never matches.
	 */
	private static boolean persistentBossBonusReceiptMatches(
			PersistentBossRewardDefinition definition,
			List<VirtualAssetKey> receiptResults) {
		if (definition == null || receiptResults == null) {
			return false;
		}
		VirtualAssetKey guaranteed = definition.getGuaranteedBonusAsset();
		return guaranteed == null
				? receiptResults.isEmpty()
				: receiptResults.size() == 1 && guaranteed.equals(receiptResults.get(0));
	}

	public InvitationSnapshot inviteTrade(UUID sender, UUID recipient, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireDifferentPlayers(sender, recipient);
		requireUuid(requestId, "request");
		// A replayed invite is rebuilt from its receipt: actor is the sender, target is the
		// recipient, and amount holds the expiry.
		EconomyLedgerState.Receipt replay = requestReceipt(requestId, sender);
		if (replay != null) {
			UUID invitationId = parseReference(replay.detail, "invited");
			return new InvitationSnapshot(invitationId, replay.actor, replay.target, replay.amount);
		}
		// Neither player may have an active trade or an unexpired invitation in either direction.
		if (hasActiveTrade(sender) || hasActiveTrade(recipient) || hasLiveInvitation(sender, now)
				|| hasLiveInvitation(recipient, now)) {
			throw error(ErrorCode.TRADE_BUSY, "One of the players already has a trade or invitation.");
		}
		// Using the request id as the invitation id ties each invitation to exactly one request.
		UUID invitationId = requestId;
		long expiresAt = checkedTimestamp(now, 60_000L);
		// The invitation set covers the expired invitations the mutation prunes plus the new one.
		Set<UUID> mutableInvitationIds = expiredInvitationIds(state, now);
		mutableInvitationIds.add(invitationId);
		commitBounded("trade_invite", pair(sender, recipient), Collections.emptySet(),
				mutableInvitationIds, Collections.emptySet(),
				Collections.singleton(requestReceiptKey(requestId)), new Mutation() {
					@Override
					public void apply(EconomyLedgerState candidate, UUID transactionId) {
						// Pruning before the insert keeps expired invitations from accumulating.
						removeExpiredInvitations(candidate, now);
						EconomyLedgerState.Invitation invite = new EconomyLedgerState.Invitation(
								invitationId, sender, recipient, expiresAt);
						candidate.invitations.put(invitationId, invite);
						EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, sender,
								recipient, expiresAt, 0L, "invited", invitationId);
						candidate.receipts.put(receipt.receiptKey, receipt);
						candidate.account(sender).addActivity(activity(transactionId, now,
								"trade_invite_sent", "Invited " + recipient));
						candidate.account(recipient).addActivity(activity(transactionId, now,
								"trade_invite_received", "Invitation from " + sender));
					}
				});
		return new InvitationSnapshot(invitationId, sender, recipient, expiresAt);
	}

	public TradeActionResult acceptTrade(UUID recipient, UUID invitationId, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(recipient, "recipient");
		requireUuid(invitationId, "invitation");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, recipient);
		if (replay != null) {
			return replay;
		}
		EconomyLedgerState.Invitation invite = state.invitations.get(invitationId);
		if (invite == null || !invite.recipient.equals(recipient)) {
			throw error(ErrorCode.INVALID_REQUEST, "Trade invitation was not found.");
		}
		// The comparison is strictly greater, so an invitation can still be accepted at exactly
		// its expiry time.
		if (now > invite.expiresAt) {
			throw error(ErrorCode.TRADE_INVITATION_EXPIRED, "Trade invitation expired.");
		}
		if (hasActiveTrade(invite.sender) || hasActiveTrade(recipient)) {
			throw error(ErrorCode.TRADE_BUSY, "One of the players already has an active trade.");
		}
		UUID sender = invite.sender;
		// Random ids are only drawn on a first attempt; a retry returns from the replay check
		// above.
		final UUID tradeId = UUID.randomUUID();
		Set<UUID> mutableInvitationIds = invitationIdsForPlayers(state, sender, recipient);
		commitBounded("trade_accept", pair(sender, recipient), Collections.singleton(tradeId),
				mutableInvitationIds, Collections.emptySet(), Collections.singleton(requestReceiptKey(requestId)),
				new Mutation() {
					@Override
					public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Trade trade = new EconomyLedgerState.Trade(tradeId, sender,
								recipient);
						trade.createdAt = now;
						trade.updatedAt = now;
						candidate.trades.put(tradeId, trade);
						candidate.account(sender).activeTradeId = tradeId;
						candidate.account(recipient).activeTradeId = tradeId;
						// Accepting clears every invitation either player sent or received, not
						// only the accepted one.
						removeInvitationsFor(candidate, sender);
						removeInvitationsFor(candidate, recipient);
						EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, recipient,
								sender, 0L, 0L, "active", tradeId);
						candidate.receipts.put(receipt.receiptKey, receipt);
						candidate.account(sender).addActivity(activity(transactionId, now, "trade_started",
								"Trade " + tradeId + " with " + recipient));
						candidate.account(recipient).addActivity(activity(transactionId, now, "trade_started",
								"Trade " + tradeId + " with " + sender));
					}
				});
		// Reads the result back from the receipt just written, so the first call and any retry
		// return the same value.
		return replayTradeAction(requestId, recipient);
	}

	public TradeActionResult declineTrade(UUID recipient, UUID invitationId, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(recipient, "recipient");
		requireUuid(invitationId, "invitation");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, recipient);
		if (replay != null) {
			return replay;
		}
		// There is no expiry check here, so an expired invitation can still be declined.
		EconomyLedgerState.Invitation invite = state.invitations.get(invitationId);
		if (invite == null || !invite.recipient.equals(recipient)) {
			throw error(ErrorCode.INVALID_REQUEST, "Trade invitation was not found.");
		}
		UUID sender = invite.sender;
		commit("trade_decline", pair(sender, recipient), new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				candidate.invitations.remove(invitationId);
				EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, recipient, sender,
						0L, 0L, "declined", invitationId);
				candidate.receipts.put(receipt.receiptKey, receipt);
				candidate.account(sender).addActivity(activity(transactionId, now, "trade_declined",
						"Invitation " + invitationId + " was declined"));
				candidate.account(recipient).addActivity(activity(transactionId, now, "trade_declined",
						"Declined invitation " + invitationId));
			}
		});
		return replayTradeAction(requestId, recipient);
	}

	public TradeActionResult replaceTradeOffer(UUID actor, UUID tradeId, long expectedRevision,
			Map<VirtualAssetKey, Long> assets, long offeredRyo, long feeContribution, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(actor, "actor");
		requireUuid(tradeId, "trade");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, actor);
		if (replay != null) {
			return replay;
		}
		// Keeps the CC amount the actor currently offers.
		EconomyLedgerState.Trade active = requireActiveTrade(actor, tradeId);
		return replaceTradeOffer(actor, tradeId, expectedRevision, assets, offeredRyo,
				active.offer(actor).offeredCc, feeContribution, now, requestId);
	}

	public TradeActionResult replaceTradeOffer(UUID actor, UUID tradeId, long expectedRevision,
			Map<VirtualAssetKey, Long> assets, long offeredRyo, long offeredCc, long feeContribution, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(actor, "actor");
		requireUuid(tradeId, "trade");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, actor);
		if (replay != null) {
			return replay;
		}
		EconomyLedgerState.Trade existing = requireActiveTrade(actor, tradeId);
		requireTradeRevision(existing, expectedRevision);
		if (tradeContainsRetiredTailedBeastToken(existing)) {
			throw retiredTailedBeastTokenError();
		}
		final Map<VirtualAssetKey, Long> normalizedAssets = normalizeTradeAssets(assets);
		// Ryo and the fee contribution are capped at 9000000000000000 each, and CC at
		// Integer.MAX_VALUE. Zero is allowed for all three.
		requireAmount(offeredRyo, 9000000000000000L, true, "offered Ryo");
		requireAmount(offeredCc, Integer.MAX_VALUE, true, "offered CC");
		requireAmount(feeContribution, 9000000000000000L, true, "fee contribution");
		EconomyLedgerState.Account actorAccount = state.findAccount(actor);
		EconomyLedgerState.Offer oldOffer = existing.offer(actor);
		// CC the old offer already reserves counts as spendable because the mutation releases it
		// first. With 10 CC owned and 5 reserved, an offer of up to 15 passes.
		if (EconomyLedgerState.checkedAdd(actorAccount.cc, oldOffer.offeredCc)
				< offeredCc) {
			throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient owned CC for offer.");
		}
		for (Map.Entry<VirtualAssetKey, Long> entry : normalizedAssets.entrySet()) {
			long oldReserved = oldOffer.assets.containsKey(entry.getKey())
					? oldOffer.assets.get(entry.getKey()) : 0L;
			long spendable = EconomyLedgerState.checkedAdd(actorAccount.available(entry.getKey()), oldReserved);
			if (spendable < entry.getValue()) {
				throw error(ErrorCode.INSUFFICIENT_ASSET, "Insufficient " + entry.getKey() + ".");
			}
		}
		// Offered Ryo and the fee contribution draw on the same balance, so both are checked as
		// one sum against balance plus the old reservation.
		long oldReservedRyo = EconomyLedgerState.checkedAdd(oldOffer.offeredRyo,
				oldOffer.feeContribution);
		long requestedRyo = EconomyLedgerState.checkedAdd(offeredRyo, feeContribution);
		if (EconomyLedgerState.checkedAdd(actorAccount.ryo, oldReservedRyo) < requestedRyo) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient Ryo for offer and fee.");
		}
		final UUID otherPlayer = existing.otherPlayer(actor);
		commit("trade_offer_replace", pair(actor, otherPlayer), new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				EconomyLedgerState.Trade trade = candidate.trades.get(tradeId);
				EconomyLedgerState.Account account = candidate.account(actor);
				EconomyLedgerState.Offer offer = trade.offer(actor);
				releaseOffer(account, offer);
				for (Map.Entry<VirtualAssetKey, Long> entry : normalizedAssets.entrySet()) {
					account.reserveAsset(entry.getKey(), entry.getValue());
					offer.assets.put(entry.getKey(), entry.getValue());
				}
				reserveRyo(account, offeredRyo, feeContribution);
				offer.offeredRyo = offeredRyo;
				// Rechecked on the candidate state after the old offer was released.
				if (account.cc < offeredCc) {
					throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient owned CC for offer.");
				}
				account.cc -= offeredCc;
				account.reservedCc = EconomyLedgerState.checkedAdd(account.reservedCc, offeredCc);
				offer.offeredCc = offeredCc;
				offer.feeContribution = feeContribution;
				// Any edit bumps the revision and clears both locks, so each player must lock
				// again on the new terms. Price version 6 is the value lockTrade requires.
				trade.revision = checkedRevisionIncrement(trade.revision);
				trade.priceVersion = 6;
				trade.firstLocked = false;
				trade.secondLocked = false;
				trade.updatedAt = now;
				long fee = calculateTradeFee(trade);
				EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, actor, otherPlayer,
						trade.revision, fee, "offer_updated", tradeId);
				candidate.receipts.put(receipt.receiptKey, receipt);
			}
		});
		return replayTradeAction(requestId, actor);
	}

	public TradeActionResult lockTrade(UUID actor, UUID tradeId, long expectedRevision, long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(actor, "actor");
		requireUuid(tradeId, "trade");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, actor);
		if (replay != null) {
			return replay;
		}
		final EconomyLedgerState.Trade existing = requireActiveTrade(actor, tradeId);
		requireTradeRevision(existing, expectedRevision);
		if (tradeContainsRetiredTailedBeastToken(existing)) {
			throw retiredTailedBeastTokenError();
		}
		// Only trades carrying the price version written by replaceTradeOffer may lock; any other
		// trade must be edited first.
		if (existing.priceVersion != 6) {
			throw error(ErrorCode.PRICE_VERSION_CHANGED, "Trade prices changed; edit the offer before locking.");
		}
		long requiredFee = calculateTradeFee(existing);
		long contributed = EconomyLedgerState.checkedAdd(existing.firstOffer.feeContribution,
				existing.secondOffer.feeContribution);
		// Contributions must equal the fee exactly, so a surplus is rejected as well as a
		// shortfall.
		if (contributed != requiredFee) {
			throw error(ErrorCode.FEE_MISMATCH, "Fee contributions must total exactly " + requiredFee + " Ryo.");
		}
		final UUID otherPlayer = existing.otherPlayer(actor);
		commit("trade_lock", pair(actor, otherPlayer), new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				EconomyLedgerState.Trade trade = candidate.trades.get(tradeId);
				if (trade.firstPlayer.equals(actor)) {
					trade.firstLocked = true;
				} else {
					trade.secondLocked = true;
				}
				trade.updatedAt = now;
				// The second lock settles the trade in the same transaction, and the request
				// receipt then records "committed" instead of "locked".
				boolean commits = trade.firstLocked && trade.secondLocked;
				if (commits) {
					commitTrade(candidate, trade, transactionId, now);
				}
				EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, actor, otherPlayer,
						trade.revision, requiredFee, commits ? "committed" : "locked", tradeId);
				candidate.receipts.put(receipt.receiptKey, receipt);
				if (commits) {
					// This second receipt is keyed by trade id and records the settlement, with
					// the revision as amount and the fee as cost.
					EconomyLedgerState.Receipt tradeReceipt = baseReceipt("trade:" + tradeId,
							EconomyLedgerState.ReceiptKind.TRADE, EconomyLedgerState.ReceiptStatus.COMPLETE,
							transactionId, actor);
					tradeReceipt.target = otherPlayer;
					tradeReceipt.amount = trade.revision;
					tradeReceipt.cost = requiredFee;
					tradeReceipt.successful = true;
					tradeReceipt.detail = tradeId.toString();
					candidate.receipts.put(tradeReceipt.receiptKey, tradeReceipt);
					pruneTerminalTrades(candidate);
				}
			}
		});
		return replayTradeAction(requestId, actor);
	}

	public TradeActionResult cancelTrade(UUID actor, UUID tradeId, long now, String reason, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(actor, "actor");
		requireUuid(tradeId, "trade");
		requireUuid(requestId, "request");
		TradeActionResult replay = replayTradeAction(requestId, actor);
		if (replay != null) {
			return replay;
		}
		EconomyLedgerState.Trade existing = requireActiveTrade(actor, tradeId);
		final UUID otherPlayer = existing.otherPlayer(actor);
		final String normalizedReason = normalizeDetail(reason);
		// The normalized reason becomes part of the commit label.
		commit("trade_cancel:" + normalizedReason, pair(actor, otherPlayer), new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				EconomyLedgerState.Trade trade = candidate.trades.get(tradeId);
				refundAndTerminate(candidate, trade, EconomyLedgerState.TradeStatus.CANCELLED,
						transactionId, now, normalizedReason);
				EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, actor, otherPlayer,
						trade.revision, 0L, "cancelled", tradeId);
				candidate.receipts.put(receipt.receiptKey, receipt);
				pruneTerminalTrades(candidate);
			}
		});
		return replayTradeAction(requestId, actor);
	}

}
