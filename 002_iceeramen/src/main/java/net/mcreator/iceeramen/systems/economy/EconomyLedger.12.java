package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;

public final class EconomyLedger implements Closeable {
	/**
	 * Name-based UUID from a fixed string, so the policy actor is the same on every start and the
	 * marker receipt always carries the same actor.
	 */
	private static final UUID TAILED_BEAST_TOKEN_POLICY_ACTOR = UUID
			.nameUUIDFromBytes("iceeramen:economy:tailed_beast_token_policy_v1".getBytes(StandardCharsets.UTF_8));
	private final EconomyLedgerStorage storage;
	private EconomyLedgerState state;

	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO, INSUFFICIENT_ASSET, REPLAY_CONFLICT,
		INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING, REVEAL_NOT_FOUND, ALREADY_OWNED,
		TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED, STALE_REVISION,
		PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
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

	private interface Mutation {
		void apply(EconomyLedgerState candidate, UUID transactionId);
	}

	/**
	 * An active trade is cancelled first. Only when none is active is the request id checked for
	 * an earlier result, so a retried lifecycle cancel returns its first outcome instead of
	 * failing.
	 */
	public TradeActionResult cancelActiveTradeForLifecycle(UUID playerId, long now, String lifecycleReason,
			UUID requestId) {
		requireServerThread();
		requireUuid(playerId, "player");
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account != null && account.activeTradeId != null)
			return cancelTrade(playerId, account.activeTradeId, now, lifecycleReason, requestId);
		TradeActionResult replay = replayTradeAction(requestId, playerId);
		if (replay != null)
			return replay;
		throw error(ErrorCode.TRADE_NOT_FOUND, "Player has no active trade.");
	}

	public void expire(long now, UUID requestId) {
		requireServerThread();
		requireWritable();
		requireUuid(requestId, "request");
		// A receipt for this request id makes repeated calls no-ops. No receipt is written when
		// nothing has expired, so the same id can do work on a later call.
		String receiptKey = requestReceiptKey(requestId);
		if (state.receipts.containsKey(receiptKey))
			return;
		Set<UUID> touched = new LinkedHashSet<>();
		for (EconomyLedgerState.Trade trade : state.trades.values()) {
			// A trade expires after more than 5 minutes (300000 ms) without an update. With
			// updatedAt 1000000 it is still active at now 1300000 and expires at 1300001.
			if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE && now - trade.updatedAt > TimeUnit.MINUTES.toMillis(5L)) {
				touched.add(trade.firstPlayer);
				touched.add(trade.secondPlayer);
			}
		}
		for (EconomyLedgerState.Invitation invite : state.invitations.values()) {
			if (now > invite.expiresAt) {
				touched.add(invite.sender);
				touched.add(invite.recipient);
			}
		}
		for (EconomyLedgerState.Intent intent : state.intents.values()) {
			if (now > intent.expiresAt)
				touched.add(intent.actor);
		}
		if (touched.isEmpty())
			return;
		// The receipt is credited to the first player collected, in insertion order: trade
		// players, then invitation parties, then intent actors.
		final UUID receiptActor = touched.iterator().next();
		commit("economy_expire", touched, new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				// The predicate is re-evaluated against the candidate. It iterates a copy so
				// candidate.trades may change while trades are terminated.
				List<EconomyLedgerState.Trade> trades = new ArrayList<>(candidate.trades.values());
				for (EconomyLedgerState.Trade trade : trades) {
					if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE && now - trade.updatedAt > TimeUnit.MINUTES.toMillis(5L))
						refundAndTerminate(candidate, trade, EconomyLedgerState.TradeStatus.EXPIRED, transactionId,
								now, "timeout");
				}
				removeExpiredInvitations(candidate, now);
				removeExpiredIntents(candidate, now);
				EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, receiptActor, null, 0L,
						0L, "expired", requestId);
				candidate.receipts.put(receipt.receiptKey, receipt);
				// Pruning runs last, after the expired trades have been moved to a terminal
				// status.
				pruneTerminalTrades(candidate);
			}
		});
	}

	@Override
	public void close() throws IOException {
		requireServerThread();
		// A read-only ledger never writes a checkpoint on close.
		if (!storage.isReadOnly())
			storage.checkpoint(state);
	}

	private void retireTailedBeastTokensAfterStartup() {
		if (storage.isReadOnly())
			return;
		final boolean markerMissing = !state.receipts.containsKey("policy:tailed-beast-token-retirement:v1");
		final boolean hasHistory = hasTailedBeastTokenHistory(state);
		// The permanent marker is only added while fewer than 1000000 receipts exist.
		final boolean markerHasCapacity = state.receipts.size() < 1000000;
		Set<UUID> touched = new LinkedHashSet<>();
		Set<UUID> activityAccounts = new LinkedHashSet<>();
		boolean contaminated = false;
		for (EconomyLedgerState.Account account : state.accounts.values()) {
			if (!hasTailedBeastTokenHolding(account) && !revealContainsTailedBeastBond(account.reveal))
				continue;
			contaminated = true;
			touched.add(account.playerId);
			activityAccounts.add(account.playerId);
		}
		for (EconomyLedgerState.Trade trade : state.trades.values()) {
			if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE && tradeContainsRetiredTailedBeastToken(trade)) {
				contaminated = true;
				touched.add(trade.firstPlayer);
				touched.add(trade.secondPlayer);
				activityAccounts.add(trade.firstPlayer);
				activityAccounts.add(trade.secondPlayer);
			}
		}
		for (EconomyLedgerState.Intent intent : state.intents.values()) {
			if (isRetiredTailedBeastTokenIntent(intent)) {
				contaminated = true;
				touched.add(intent.actor);
				activityAccounts.add(intent.actor);
			}
		}
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			if (isPendingTailedBeastTokenApplication(receipt)) {
				contaminated = true;
				touched.add(receipt.actor);
				activityAccounts.add(receipt.actor);
			}
		}
		// Commit when live data still holds tokens or bonds, or when history exists but the marker
		// is missing and still fits. When only the marker is needed, touched may be empty.
		if (!contaminated && (!markerMissing || !hasHistory || !markerHasCapacity))
			return;
		// Queried only once a retirement commit is actually needed.
		final long retiredQuantity = countTailedBeastTokenHoldings(state);
		// Clamped to at least 1 so the timestamp is always positive.
		final long now = Math.max(1L, System.currentTimeMillis());
		commit("tailed_beast_token_retirement_v1", touched, new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				for (EconomyLedgerState.Trade trade : candidate.trades.values()) {
					if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE && tradeContainsRetiredTailedBeastToken(trade))
						refundAndTerminate(candidate, trade, EconomyLedgerState.TradeStatus.CANCELLED,
								transactionId, now, "tailed_beast_token_retired_lore_policy_v1");
				}
				// Holdings are stripped from every account. Activity is added only to accounts
				// found in the scan above.
				for (UUID accountId : new ArrayList<>(candidate.accounts.keySet())) {
					EconomyLedgerState.Account account = candidate.account(accountId);
					retireTailedBeastTokenHoldings(account);
					if (revealContainsTailedBeastBond(account.reveal))
						account.reveal = null;
					if (activityAccounts.contains(account.playerId))
						account.addActivity(activity(transactionId, now, "tailed_beast_token_retired",
								"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season."));
				}
				Iterator<Map.Entry<UUID, EconomyLedgerState.Intent>> intentIterator = candidate.intents
						.entrySet().iterator();
				while (intentIterator.hasNext()) {
					if (isRetiredTailedBeastTokenIntent(intentIterator.next().getValue()))
						intentIterator.remove();
				}
				// Pending applications are replaced by FAILED copies under the same key, not
				// edited in place.
				for (Map.Entry<String, EconomyLedgerState.Receipt> entry : new ArrayList<>(
						candidate.receipts.entrySet())) {
					EconomyLedgerState.Receipt receipt = entry.getValue();
					if (!isPendingTailedBeastTokenApplication(receipt))
						continue;
					EconomyLedgerState.Receipt retired = receipt.copy();
					retired.status = EconomyLedgerState.ReceiptStatus.FAILED;
					retired.successful = false;
					retired.detail = "tailed_beast_token_retired_lore_policy_v1";
					candidate.receipts.put(entry.getKey(), retired);
				}
				// Recheck against the candidate state before adding the permanent idempotency marker.
				if (!candidate.receipts.containsKey("policy:tailed-beast-token-retirement:v1")
						&& candidate.receipts.size() < 1000000) {
					EconomyLedgerState.Receipt marker = baseReceipt("policy:tailed-beast-token-retirement:v1",
							EconomyLedgerState.ReceiptKind.GENERIC, EconomyLedgerState.ReceiptStatus.COMPLETE,
							transactionId, TAILED_BEAST_TOKEN_POLICY_ACTOR);
					marker.amount = retiredQuantity;
					marker.successful = true;
					marker.detail = "tailed_beast_token_retired_lore_policy_v1";
					candidate.receipts.put(marker.receiptKey, marker);
				}
			}
		});
	}

	/**
	 * This is broader than the contamination scan: trades of any status and any receipt that names
	 * the token or a bond result count as history.
	 */
	private static boolean hasTailedBeastTokenHistory(EconomyLedgerState state) {
		if (state == null)
			return false;
		for (EconomyLedgerState.Account account : state.accounts.values()) {
			if (hasTailedBeastTokenHolding(account) || revealContainsTailedBeastBond(account.reveal))
				return true;
		}
		for (EconomyLedgerState.Trade trade : state.trades.values()) {
			if (tradeContainsRetiredTailedBeastToken(trade))
				return true;
		}
		for (EconomyLedgerState.Intent intent : state.intents.values()) {
			if (isRetiredTailedBeastTokenIntent(intent))
				return true;
		}
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			if (isTailedBeastTokenReceipt(receipt))
				return true;
			for (VirtualAssetKey result : receipt.results) {
				if (result != null && result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
					return true;
			}
		}
		return false;
	}

	private static long countTailedBeastTokenHoldings(EconomyLedgerState state) {
		long total = 0L;
		VirtualAssetKey token = VirtualAssetKey.tailedBeastToken();
		for (EconomyLedgerState.Account account : state.accounts.values()) {
			// Available plus reserved, summed with overflow checks. For example, 3 available and 2
			// reserved count as 5. The total must not exceed 9000000000000000.
			total = EconomyLedgerState.checkedAdd(total, account.available(token));
			Long reserved = account.reservedAssets.get(token);
			if (reserved != null)
				total = EconomyLedgerState.checkedAdd(total, reserved.longValue());
		}
		EconomyLedgerState.requireBalance(total, 9000000000000000L, "retired Tailed Beast Token quantity");
		return total;
	}

	private static boolean hasTailedBeastTokenHolding(EconomyLedgerState.Account account) {
		if (account == null)
			return false;
		VirtualAssetKey token = VirtualAssetKey.tailedBeastToken();
		// A reserved entry counts even when its value is zero.
		return account.available(token) > 0L || account.reservedAssets.containsKey(token);
	}

	private static long retireTailedBeastTokenHoldings(EconomyLedgerState.Account account) {
		if (account == null)
			return 0L;
		VirtualAssetKey token = VirtualAssetKey.tailedBeastToken();
		long removed = account.available(token);
		Long reserved = account.reservedAssets.get(token);
		if (reserved != null)
			removed = EconomyLedgerState.checkedAdd(removed, reserved.longValue());
		account.assets.remove(token);
		account.reservedAssets.remove(token);
		return removed;
	}

	private static boolean revealContainsTailedBeastBond(EconomyLedgerState.RevealBatch reveal) {
		if (reveal == null)
			return false;
		for (VirtualAssetKey result : reveal.results) {
			if (result != null && result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
				return true;
		}
		return false;
	}

	private static boolean isRetiredTailedBeastTokenIntent(EconomyLedgerState.Intent intent) {
		if (intent == null || intent.kind != EconomyLedgerState.IntentKind.ENHANCED_PURCHASE)
			return false;
		try {
			// An unknown product id throws IllegalArgumentException and is treated as not a token
			// purchase.
			return EnhancedEconomyCatalog.getKnownBundle(intent.productId).getKind()
					== EnhancedEconomyCatalog.ProductKind.TAILED_BEAST_TOKEN;
		} catch (IllegalArgumentException invalidProductId) {
			return false;
		}
	}

	private static boolean isPendingTailedBeastTokenApplication(EconomyLedgerState.Receipt receipt) {
		return isTailedBeastTokenReceipt(receipt)
				&& receipt.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
				&& receipt.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY;
	}

	private static boolean isTailedBeastTokenReceipt(EconomyLedgerState.Receipt receipt) {
		return receipt != null && isRetiredTailedBeastToken(receipt.asset);
	}

	private static boolean tradeContainsRetiredTailedBeastToken(EconomyLedgerState.Trade trade) {
		return trade != null && (trade.firstOffer.assets.containsKey(VirtualAssetKey.tailedBeastToken())
				|| trade.secondOffer.assets.containsKey(VirtualAssetKey.tailedBeastToken()));
	}

	private static boolean isRetiredTailedBeastToken(VirtualAssetKey asset) {
		return asset != null && asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN;
	}

	/**
	 * Every trade still ACTIVE at startup is refunded and cancelled, then terminal trades are
	 * pruned.
	 */
	private void cancelNonterminalTradesAfterStartup() {
		if (storage.isReadOnly())
			return;
		Set<UUID> touched = new LinkedHashSet<>();
		for (EconomyLedgerState.Trade trade : state.trades.values()) {
			if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE) {
				touched.add(trade.firstPlayer);
				touched.add(trade.secondPlayer);
			}
		}
		if (touched.isEmpty())
			return;
		final long now = System.currentTimeMillis();
		commit("startup_trade_recovery", touched, new Mutation() {
			@Override
			public void apply(EconomyLedgerState candidate, UUID transactionId) {
				List<EconomyLedgerState.Trade> trades = new ArrayList<>(candidate.trades.values());
				for (EconomyLedgerState.Trade trade : trades) {
					if (trade.status == EconomyLedgerState.TradeStatus.ACTIVE)
						refundAndTerminate(candidate, trade, EconomyLedgerState.TradeStatus.CANCELLED, transactionId,
								now, "startup_recovery");
				}
				pruneTerminalTrades(candidate);
			}
		});
	}

	private UUID commit(String source, Set<UUID> touchedPlayers, Mutation mutation) {
		return commit(source, touchedPlayers, mutation, null);
	}

	private UUID commitMissionRyoReceipt(final String source, final UUID playerId, final long amount,
			final String receiptKey, final String detail, final long activityTime, final String activityType,
			final Mutation mutation) {
		requireServerThread();
		requireWritable();
		// Incremental fast path unless a checkpoint is due or the full commit must validate limits.
		EconomyLedgerState prior = state;
		EconomyLedgerState.Account priorAccount = prior.findAccount(playerId);
		// The mint-cap test is written as a subtraction so it cannot overflow. For example, with
		// 8999999999999990 minted and an amount of 20, the generic path must validate the limit. A
		// revision already at Long.MAX_VALUE also goes there, because it cannot be incremented.
		boolean genericValidationRequired = prior.totalRyoMinted > 9000000000000000L - amount
				|| priorAccount != null && priorAccount.revision == Long.MAX_VALUE;
		// A full commit is forced whenever the next sequence is a multiple of 256, for example
		// sequence 255 to 256. The MAX_VALUE guard keeps sequence + 1 from overflowing.
		boolean checkpointDue = prior.sequence < Long.MAX_VALUE
				&& (prior.sequence + 1L) % 256L == 0L;
		if (genericValidationRequired || checkpointDue || !prior.canPrepareIncrementalMissionRyo())
			return commit(source, singleton(playerId), mutation, receiptKey);
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.ledger.commit", 1L, source)) {
			UUID transactionId = UUID.randomUUID();
			long committedAt = Math.max(1L, System.currentTimeMillis());
			EconomyLedgerState.MissionRyoTransition transition;
			try (IceeServerDiagnostics.Scope prepare = IceeServerDiagnostics.begin(
					"economy.ledger.mission_transition", 2L, "mission_ryo")) {
				transition = prior.prepareIncrementalMissionRyo(playerId, amount, receiptKey, detail,
						transactionId, committedAt,
						activity(transactionId, activityTime, activityType, amount + " Ryo: " + detail));
			} catch (IOException exception) {
				throw error(ErrorCode.STORAGE_FAILURE, "Mission Ryo transition could not be validated.", exception);
			}
			try {
				// Persistence happens before the state field is set, so a failed append leaves the
				// ledger state reference unchanged.
				storage.appendIncrementalMissionRyo(prior, transition, source);
			} catch (IOException exception) {
				throw error(ErrorCode.STORAGE_FAILURE, "Economy transaction could not be persisted.", exception);
			}
			state = prior;
			return transactionId;
		}
	}

	/**
	 * Trades and invitations are not mutable in this overload.
	 */
	private UUID commitBounded(final String source, final Set<UUID> touchedPlayers, final Set<UUID> mutableIntentIds,
			final Set<String> mutableReceiptKeys, final Mutation mutation) {
		return commitBounded(source, touchedPlayers, Collections.emptySet(), Collections.emptySet(), mutableIntentIds,
				mutableReceiptKeys, mutation);
	}

	/**
	 * The mutation sees only a candidate holding the named players, trades, invitations, intents
	 * and receipts. Anything else it touches is not part of the transition.
	 */
	private UUID commitBounded(final String source, final Set<UUID> touchedPlayers, final Set<UUID> mutableTradeIds,
			final Set<UUID> mutableInvitationIds, final Set<UUID> mutableIntentIds, final Set<String> mutableReceiptKeys,
			final Mutation mutation) {
		requireServerThread();
		requireWritable();
		EconomyLedgerState prior = state;
		boolean checkpointDue = prior.sequence < Long.MAX_VALUE
				&& (prior.sequence + 1L) % 256L == 0L;
		// Falls back to the full commit when a checkpoint is due or the state cannot start a
		// bounded transition.
		if (checkpointDue || !prior.canStartBoundedTransition())
			return commit(source, touchedPlayers, mutation);
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.ledger.commit",
				touchedPlayers.size(), source)) {
			EconomyLedgerState candidate = prior.boundedCandidate(touchedPlayers, mutableTradeIds, mutableInvitationIds,
					mutableIntentIds, mutableReceiptKeys);
			UUID transactionId = UUID.randomUUID();
			mutation.apply(candidate, transactionId);
			// Each touched player's revision becomes one more than its prior revision, starting
			// from -1 for an account that did not exist before. The increment is checked, so it
			// cannot wrap.
			for (UUID playerId : touchedPlayers) {
				EconomyLedgerState.Account account = candidate.account(playerId);
				EconomyLedgerState.Account priorAccount = prior.findAccount(playerId);
				long expectedRevision = priorAccount == null ? -1L : priorAccount.revision;
				account.revision = checkedRevisionIncrement(expectedRevision);
			}
			long committedAt = Math.max(1L, System.currentTimeMillis());
			EconomyLedgerState.BoundedTransition transition;
			try {
				transition = prior.prepareBoundedTransition(candidate, touchedPlayers, mutableTradeIds,
						mutableInvitationIds, mutableIntentIds, mutableReceiptKeys, transactionId, committedAt);
			} catch (EconomyLedgerState.ReceiptMaintenanceRequiredException maintenanceRequired) {
				return commitCanonicalBoundedAfterImage(source, prior, candidate, touchedPlayers, mutableTradeIds,
						mutableInvitationIds, mutableIntentIds, mutableReceiptKeys, transactionId, committedAt);
			} catch (IOException exception) {
				throw error(ErrorCode.STORAGE_FAILURE, "Bounded economy transaction could not be validated.",
						exception);
			}
			try {
				storage.appendBounded(prior, transition, source);
			} catch (IOException exception) {
				throw error(ErrorCode.STORAGE_FAILURE, "Economy transaction could not be persisted.", exception);
			}
			state = prior;
			return transactionId;
		}
	}

}
