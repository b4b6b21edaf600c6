package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Single-threaded ledger: every public method checks that it runs on the thread that opened it.
 * Changes go through a Mutation applied to a candidate state, never straight to the live state.
 */
public final class EconomyLedger implements Closeable {
	private final EconomyLedgerStorage storage;
	private final Thread ownerThread;
	/**
	 * Per player, then per normalized market source, the receipt keys of pending market
	 * deliveries. Reads re-check each key against the receipts, so a stale key here is skipped
	 * rather than returned.
	 */
	private final Map<java.util.UUID, Map<String, Set<String>>> pendingMarketDeliveryIndex;
	private EconomyLedgerState state;
	private static final Comparator<ReceiptSnapshot> RECEIPT_ORDER;
	private static final Comparator<ReceiptSnapshot> RECEIPT_SEQUENCE_ORDER;

	public static final class ActivitySnapshot {
		private final java.util.UUID transactionId;
		private final long occurredAt;
		private final String type;
		private final String detail;

		private ActivitySnapshot(EconomyLedgerState.Activity activity) {
			this.transactionId = activity.transactionId;
			this.occurredAt = activity.occurredAt;
			this.type = activity.type;
			this.detail = activity.detail;
		}

		public java.util.UUID getTransactionId() {
			return transactionId;
		}

		public long getOccurredAt() {
			return occurredAt;
		}

		public String getType() {
			return type;
		}

		public String getDetail() {
			return detail;
		}
	}

	/**
	 * Equality ignores occurredAt, so the same entry logged at different times counts once. All
	 * three fields must be non-null, since equals and hashCode dereference them.
	 */
	private static final class ActivityIdentity {
		private final java.util.UUID transactionId;
		private final String type;
		private final String detail;

		private ActivityIdentity(EconomyLedgerState.Activity activity) {
			this.transactionId = activity.transactionId;
			this.type = activity.type;
			this.detail = activity.detail;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof ActivityIdentity))
				return false;
			ActivityIdentity identity = (ActivityIdentity) other;
			return transactionId.equals(identity.transactionId) && type.equals(identity.type)
					&& detail.equals(identity.detail);
		}

		@Override
		public int hashCode() {
			int result = transactionId.hashCode();
			result = 31 * result + type.hashCode();
			return 31 * result + detail.hashCode();
		}
	}

	public static final class InvitationSnapshot {
		private final java.util.UUID invitationId;
		private final java.util.UUID sender;
		private final java.util.UUID recipient;
		private final long expiresAt;

		private InvitationSnapshot(EconomyLedgerState.Invitation invitation) {
			this(invitation.invitationId, invitation.sender, invitation.recipient, invitation.expiresAt);
		}

		private InvitationSnapshot(java.util.UUID invitationId, java.util.UUID sender,
				java.util.UUID recipient, long expiresAt) {
			this.invitationId = invitationId;
			this.sender = sender;
			this.recipient = recipient;
			this.expiresAt = expiresAt;
		}

		public java.util.UUID getInvitationId() {
			return invitationId;
		}

		public java.util.UUID getSender() {
			return sender;
		}

		public java.util.UUID getRecipient() {
			return recipient;
		}

		public long getExpiresAt() {
			return expiresAt;
		}
	}

	public static final class IntentSnapshot {
		private final java.util.UUID intentId;
		private final String kind;
		private final java.util.UUID actor;
		private final java.util.UUID target;
		private final String productId;
		private final long amount;
		private final long price;
		private final long expiresAt;

		private IntentSnapshot(EconomyLedgerState.Intent intent) {
			this.intentId = intent.intentId;
			// Locale.ROOT keeps the lowercased kind the same under every default locale.
			this.kind = intent.kind.name().toLowerCase(java.util.Locale.ROOT);
			this.actor = intent.actor;
			this.target = intent.target;
			this.productId = intent.productId;
			this.amount = intent.amount;
			this.price = intent.price;
			this.expiresAt = intent.expiresAt;
		}

		public java.util.UUID getIntentId() {
			return intentId;
		}

		public String getKind() {
			return kind;
		}

		public java.util.UUID getActor() {
			return actor;
		}

		public java.util.UUID getTarget() {
			return target;
		}

		public String getProductId() {
			return productId;
		}

		public long getAmount() {
			return amount;
		}

		public long getPrice() {
			return price;
		}

		public long getExpiresAt() {
			return expiresAt;
		}
	}

	public static final class MetricsSnapshot {
		private final long ryoMinted;
		private final long ryoSunk;
		private final long ccMinted;
		private final long ccSpent;

		/**
		 * The four totals are copied here, so later commits do not change this snapshot.
		 */
		private MetricsSnapshot(EconomyLedgerState state) {
			this.ryoMinted = state.totalRyoMinted;
			this.ryoSunk = state.totalRyoSunk;
			this.ccMinted = state.totalCcMinted;
			this.ccSpent = state.totalCcSpent;
		}

		public long getRyoMinted() {
			return ryoMinted;
		}

		public long getRyoSunk() {
			return ryoSunk;
		}

		public long getCcMinted() {
			return ccMinted;
		}

		public long getCcSpent() {
			return ccSpent;
		}
	}

	/**
	 * apply works on the candidate it is given, not the live state. Throwing from it is how a
	 * mutation refuses a change (see the CC re-check in debitCcForDelivery).
	 */
	private interface Mutation {
		void apply(EconomyLedgerState candidate, java.util.UUID transactionId);
	}

	private EconomyLedger(EconomyLedgerStorage storage, EconomyLedgerState state) {
		this.storage = storage;
		this.state = state;
		// Whichever thread calls open becomes the only thread allowed to use this ledger, so open
		// must run on the server thread.
		this.ownerThread = Thread.currentThread();
		// Built once from the loaded state; getPendingMarketDeliveries reads only this index, not
		// the full receipt map.
		this.pendingMarketDeliveryIndex = buildPendingMarketDeliveryIndex(state);
	}

	public static EconomyLedger open(Path worldSaveDirectory) throws IOException {
		if (worldSaveDirectory == null)
			throw new IllegalArgumentException("World save path is required.");
		// The ledger lives under iceeramen/economy inside the world save, resolved from the
		// absolute, normalized path.
		Path ledgerDirectory = worldSaveDirectory.toAbsolutePath().normalize().resolve("iceeramen").resolve("economy");
		EconomyLedgerStorage.Loaded loaded = EconomyLedgerStorage.open(ledgerDirectory);
		EconomyLedger ledger = new EconomyLedger(loaded.storage, loaded.state);
		// Both startup passes finish before the ledger is returned, so callers never see tokens or
		// trades left over from before the restart.
		ledger.retireTailedBeastTokensAfterStartup();
		ledger.cancelNonterminalTradesAfterStartup();
		return ledger;
	}

	/**
	 * Mirrors open but takes the ledger directory directly plus a fault injector; keep the startup
	 * passes in step with open.
	 */
	static EconomyLedger openLedgerDirectoryForTesting(Path ledgerDirectory,
			EconomyLedgerStorage.FaultInjector faultInjector) throws IOException {
		EconomyLedgerStorage.Loaded loaded = EconomyLedgerStorage.open(ledgerDirectory, faultInjector);
		EconomyLedger ledger = new EconomyLedger(loaded.storage, loaded.state);
		ledger.retireTailedBeastTokensAfterStartup();
		ledger.cancelNonterminalTradesAfterStartup();
		return ledger;
	}

	public boolean isReadOnly() {
		requireServerThread();
		return storage.isReadOnly();
	}

	public String getFailureReason() {
		requireServerThread();
		return storage.getFailureReason();
	}

	public long getSequence() {
		requireServerThread();
		return state.sequence;
	}

	public AccountSnapshot getAccountSnapshot(java.util.UUID playerId) {
		requireServerThread();
		requireUuid(playerId, "player");
		// findAccount can return null for a player with no account (see getActiveTrade); the
		// snapshot is built either way.
		return new AccountSnapshot(playerId, state.findAccount(playerId));
	}

	public List<ActivitySnapshot> getGlobalActivity() {
		requireServerThread();
		// One transaction can log the same activity on several accounts; merge all logs, then drop
		// the copies below.
		List<EconomyLedgerState.Activity> merged = new ArrayList<>();
		for (EconomyLedgerState.Account account : state.accounts.values())
			merged.addAll(account.activity);
		Collections.sort(merged, new Comparator<EconomyLedgerState.Activity>() {
			@Override
			public int compare(EconomyLedgerState.Activity first, EconomyLedgerState.Activity second) {
				// Newest first; ties fall back to transaction id, type and detail so the order is
				// deterministic.
				int timestampOrder = Long.compare(second.occurredAt, first.occurredAt);
				if (timestampOrder != 0)
					return timestampOrder;
				int transactionOrder = first.transactionId.compareTo(second.transactionId);
				if (transactionOrder != 0)
					return transactionOrder;
				int typeOrder = first.type.compareTo(second.type);
				return typeOrder != 0 ? typeOrder : first.detail.compareTo(second.detail);
			}
		});
		Set<ActivityIdentity> seen = new HashSet<>();
		List<ActivitySnapshot> result = new ArrayList<>();
		for (EconomyLedgerState.Activity activity : merged) {
			// Sorting first means the newest copy of a duplicate is the one kept. Example: copies
			// at 100 and 90 keep the one at 100.
			if (!seen.add(new ActivityIdentity(activity)))
				continue;
			result.add(new ActivitySnapshot(activity));
			// At most 50 distinct entries are returned.
			if (result.size() >= 50)
				break;
		}
		return Collections.unmodifiableList(result);
	}

	public MetricsSnapshot getMetricsSnapshot() {
		requireServerThread();
		return new MetricsSnapshot(state);
	}

	public CcSpendingReport getCcSpendingReport(java.util.UUID playerId) {
		requireServerThread();
		return CcSpendingReport.fromReceipts(state.receipts.values(), playerId);
	}

	public ReceiptSnapshot getReceipt(String receiptKey) {
		requireServerThread();
		EconomyLedgerState.Receipt receipt = state.receipts.get(normalizeReceiptKey(receiptKey));
		return receipt == null ? null : new ReceiptSnapshot(receipt);
	}

	public List<ReceiptSnapshot> getPendingNormalDeliveries(java.util.UUID playerId) {
		requireServerThread();
		requireUuid(playerId, "player");
		List<ReceiptSnapshot> values = new ArrayList<>();
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			if (!receipt.actor.equals(playerId) || receipt.kind != EconomyLedgerState.ReceiptKind.GENERIC
					|| receipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY)
				continue;
			values.add(new ReceiptSnapshot(receipt));
		}
		Collections.sort(values, RECEIPT_ORDER);
		return Collections.unmodifiableList(values);
	}

	public List<ReceiptSnapshot> getPendingMarketDeliveries(java.util.UUID playerId) {
		return getPendingMarketDeliveries(playerId, null);
	}

	public List<ReceiptSnapshot> getPendingMarketDeliveries(java.util.UUID playerId, String marketSource) {
		requireServerThread();
		requireUuid(playerId, "player");
		// A null source means every source. Any other value is normalized first, so it matches the
		// index keys.
		String exactSource = marketSource == null ? null : normalizeMarketSource(marketSource);
		Map<String, Set<String>> bySource = pendingMarketDeliveryIndex.get(playerId);
		if (bySource == null || bySource.isEmpty())
			return Collections.emptyList();
		List<ReceiptSnapshot> values = new ArrayList<>();
		if (exactSource == null) {
			for (Set<String> receiptKeys : bySource.values())
				addPendingMarketSnapshots(values, receiptKeys);
		} else {
			addPendingMarketSnapshots(values, bySource.get(exactSource));
		}
		if (values.isEmpty())
			return Collections.emptyList();
		Collections.sort(values, RECEIPT_ORDER);
		return Collections.unmodifiableList(values);
	}

	private void addPendingMarketSnapshots(List<ReceiptSnapshot> values, Set<String> receiptKeys) {
		if (receiptKeys == null || receiptKeys.isEmpty())
			return;
		for (String receiptKey : receiptKeys) {
			EconomyLedgerState.Receipt receipt = state.receipts.get(receiptKey);
			// The receipt may be missing or no longer pending, so each indexed key is checked
			// again.
			if (isPendingMarketDeliveryReceipt(receipt))
				values.add(new ReceiptSnapshot(receipt));
		}
	}

	public List<ReceiptSnapshot> getPendingAssetApplications(java.util.UUID playerId) {
		requireServerThread();
		requireUuid(playerId, "player");
		List<ReceiptSnapshot> values = new ArrayList<>();
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			if (!receipt.actor.equals(playerId)
					|| receipt.kind != EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
					|| receipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY)
				continue;
			values.add(new ReceiptSnapshot(receipt));
		}
		Collections.sort(values, RECEIPT_ORDER);
		return Collections.unmodifiableList(values);
	}

	public List<ReceiptSnapshot> getEnhancedClanOpenReceipts(java.util.UUID playerId, long afterSequence) {
		requireServerThread();
		requireUuid(playerId, "player");
		// The cursor is exclusive: passing the last createdSequence seen returns only newer
		// receipts.
		if (afterSequence < 0L)
			throw new IllegalArgumentException("Enhanced clan receipt cursor cannot be negative.");
		List<ReceiptSnapshot> values = new ArrayList<>();
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			if (!receipt.actor.equals(playerId)
					|| receipt.createdSequence <= afterSequence
					|| receipt.kind != EconomyLedgerState.ReceiptKind.PURCHASE
					|| receipt.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !receipt.successful
					|| !"enhanced_clan_open".equals(receipt.detail))
				continue;
			values.add(new ReceiptSnapshot(receipt));
		}
		Collections.sort(values, RECEIPT_SEQUENCE_ORDER);
		return Collections.unmodifiableList(values);
	}

	public TradeSnapshot getTrade(java.util.UUID tradeId) {
		requireServerThread();
		requireUuid(tradeId, "trade");
		EconomyLedgerState.Trade trade = state.trades.get(tradeId);
		return trade == null ? null : new TradeSnapshot(trade);
	}

	public TradeSnapshot getTradeForPlayer(java.util.UUID playerId, java.util.UUID tradeId) {
		requireServerThread();
		requireUuid(playerId, "player");
		requireUuid(tradeId, "trade");
		EconomyLedgerState.Trade trade = state.trades.get(tradeId);
		// A trade the player is not part of gives null, the same as an unknown id.
		return trade != null && trade.hasPlayer(playerId) ? new TradeSnapshot(trade) : null;
	}

	public TradeSnapshot getActiveTrade(java.util.UUID playerId) {
		requireServerThread();
		requireUuid(playerId, "player");
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account == null || account.activeTradeId == null)
			return null;
		EconomyLedgerState.Trade trade = state.trades.get(account.activeTradeId);
		// activeTradeId can point at a trade that is gone or no longer includes the player; both
		// give null.
		return trade != null && trade.hasPlayer(playerId) ? new TradeSnapshot(trade) : null;
	}

	public List<InvitationSnapshot> getInvitations(java.util.UUID playerId, long now) {
		requireServerThread();
		requireUuid(playerId, "player");
		List<InvitationSnapshot> values = new ArrayList<>();
		for (EconomyLedgerState.Invitation invite : state.invitations.values())
			if (invite.expiresAt >= now && (invite.sender.equals(playerId) || invite.recipient.equals(playerId)))
				values.add(new InvitationSnapshot(invite));
		return Collections.unmodifiableList(values);
	}

	public IntentSnapshot getIntent(java.util.UUID intentId) {
		requireServerThread();
		requireUuid(intentId, "intent");
		EconomyLedgerState.Intent intent = state.intents.get(intentId);
		return intent == null ? null : new IntentSnapshot(intent);
	}

	public List<IntentSnapshot> getIntents(java.util.UUID actor, long now) {
		requireServerThread();
		requireUuid(actor, "actor");
		List<IntentSnapshot> values = new ArrayList<>();
		for (EconomyLedgerState.Intent intent : state.intents.values())
			if (intent.actor.equals(actor) && intent.expiresAt >= now)
				values.add(new IntentSnapshot(intent));
		Collections.sort(values, new Comparator<IntentSnapshot>() {
			@Override
			public int compare(IntentSnapshot first, IntentSnapshot second) {
				int expiry = Long.compare(first.expiresAt, second.expiresAt);
				// Soonest expiry first. Ties compare the id strings, which can order differently
				// from UUID.compareTo.
				return expiry != 0 ? expiry : first.intentId.toString().compareTo(second.intentId.toString());
			}
		});
		return Collections.unmodifiableList(values);
	}

	public AccountSnapshot migrateCc(final java.util.UUID playerId, final long existingCc) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireAmount(existingCc, Integer.MAX_VALUE, true, "migrated CC");
		EconomyLedgerState.Account existing = state.findAccount(playerId);
		// Already migrated: nothing is written, and the stored account is returned.
		if (existing != null && existing.ccMigrated)
			return new AccountSnapshot(playerId, existing);
		// One fixed key per player, so a migration can leave only one receipt.
		final String receiptKey = "cc-migration:" + playerId + ":v1";
		commitBounded("cc_migration", singleton(playerId), Collections.emptySet(),
				Collections.singleton(receiptKey), new Mutation() {
					@Override
					public void apply(EconomyLedgerState candidate, java.util.UUID transactionId) {
						EconomyLedgerState.Account account = candidate.account(playerId);
						// Checked again on the candidate, so a repeated call never credits twice.
						if (account.ccMigrated)
							return;
						creditCc(account, existingCc);
						account.ccMigrated = true;
						// Running totals stop at 9,000,000,000,000,000, below Long.MAX_VALUE
						// (about 9.22e18).
						candidate.totalCcMinted = checkedCappedAdd(candidate.totalCcMinted, existingCc,
								9000000000000000L, "total CC minted");
						EconomyLedgerState.Receipt receipt = baseReceipt(receiptKey,
								EconomyLedgerState.ReceiptKind.GENERIC, EconomyLedgerState.ReceiptStatus.COMPLETE,
								transactionId, playerId);
						receipt.amount = existingCc;
						receipt.successful = true;
						receipt.detail = "legacy_cc_migration";
						candidate.receipts.put(receiptKey, receipt);
						account.addActivity(
								activity(transactionId, 0L, "cc_migration", "Imported " + existingCc + " CC"));
					}
				});
		return getAccountSnapshot(playerId);
	}

	public ReceiptSnapshot grantCc(final java.util.UUID playerId, final long amount, String receiptKey,
			String source, final long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireAmount(amount, Integer.MAX_VALUE, false, "CC grant");
		final String key = normalizeReceiptKey(receiptKey);
		// Replay: a known key returns the stored receipt after requireReceiptMatch checks it
		// against this call. No second credit is made.
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			requireReceiptMatch(prior, playerId, amount, source);
			return new ReceiptSnapshot(prior);
		}
		final String detail = normalizeDetail(source);
		commitBounded("cc_grant:" + detail, singleton(playerId), Collections.emptySet(),
				Collections.singleton(key), new Mutation() {
					@Override
					public void apply(EconomyLedgerState candidate, java.util.UUID transactionId) {
						EconomyLedgerState.Account account = candidate.account(playerId);
						creditCc(account, amount);
						candidate.totalCcMinted = checkedCappedAdd(candidate.totalCcMinted, amount,
								9000000000000000L, "total CC minted");
						EconomyLedgerState.Receipt receipt = baseReceipt(key,
								EconomyLedgerState.ReceiptKind.GENERIC, EconomyLedgerState.ReceiptStatus.COMPLETE,
								transactionId, playerId);
						receipt.amount = amount;
						receipt.successful = true;
						receipt.detail = detail;
						candidate.receipts.put(key, receipt);
						account.addActivity(
								activity(transactionId, now, "cc_grant", amount + " CC: " + detail));
					}
				});
		// Read back from the live state, so the caller sees the committed receipt.
		return getReceipt(key);
	}

	public ReceiptSnapshot debitCcForDelivery(final java.util.UUID playerId, String receiptKey,
			String productId, long quantity, final long ccCost, final long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		final String key = normalizeReceiptKey(receiptKey);
		final String product = normalizeProductId(productId);
		// Quantity is capped at 1,000,000 per delivery.
		requireAmount(quantity, 1_000_000L, false, "delivery quantity");
		requireAmount(ccCost, Integer.MAX_VALUE, false, "CC cost");
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			// Replay matches actor, kind, quantity, cost and product only. now and status are not
			// compared, so a replay after delivery returns the receipt in its current status.
			if (prior.actor.equals(playerId) && prior.kind == EconomyLedgerState.ReceiptKind.GENERIC
					&& prior.amount == quantity && prior.cost == ccCost && prior.detail.equals(product))
				return new ReceiptSnapshot(prior);
			throw error(ErrorCode.REPLAY_CONFLICT, "Receipt key was reused with different delivery data.");
		}
		EconomyLedgerState.Account account = state.findAccount(playerId);
		// Checked on the live state first for an early error without a commit. The candidate is
		// checked again inside the mutation.
		if (account == null || !account.ccMigrated)
			throw error(ErrorCode.INVALID_REQUEST, "CC must be migrated before a shop purchase.");
		if (account.cc < ccCost)
			throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
		commitBounded("normal_shop_debit:" + product, singleton(playerId), Collections.emptySet(),
				Collections.singleton(key), new Mutation() {
					@Override
					public void apply(EconomyLedgerState candidate, java.util.UUID transactionId) {
						EconomyLedgerState.Account current = candidate.account(playerId);
						if (current.cc < ccCost)
							throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
						current.cc -= ccCost;
						candidate.totalCcSpent = checkedCappedAdd(candidate.totalCcSpent, ccCost,
								9000000000000000L, "total CC spent");
						EconomyLedgerState.Receipt receipt = baseReceipt(key,
								EconomyLedgerState.ReceiptKind.GENERIC,
								EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
						// amount holds the item quantity and cost holds the CC paid.
						// PENDING_DELIVERY puts the receipt in getPendingNormalDeliveries until it
						// is delivered.
						receipt.amount = quantity;
						receipt.cost = ccCost;
						receipt.successful = true;
						receipt.detail = product;
						candidate.receipts.put(key, receipt);
						current.addActivity(activity(transactionId, now, "purchase_pending",
								product + " x" + quantity + " for " + ccCost + " CC"));
					}
				});
		return getReceipt(key);
	}

	// Overloads without a market source default to the seed market.
	public ReceiptSnapshot debitRyoForMarketDelivery(java.util.UUID playerId, java.util.UUID marketSessionId,
			long requestNonce, int deliverySchema, String itemRegistryId, int itemCount, long ryoCost,
			long now) {
		// "seed-market" is the source these overloads record. It must match the name the seed
		// market uses when reading pending deliveries.
		return debitRyoForMarketDelivery("seed-market", playerId, marketSessionId, requestNonce,
				MarketDeliveryDescriptor.of(deliverySchema, itemRegistryId, itemCount), ryoCost, now);
	}

	public ReceiptSnapshot debitRyoForMarketDelivery(String marketSource, java.util.UUID playerId,
			java.util.UUID marketSessionId, long requestNonce, int deliverySchema, String itemRegistryId,
			int itemCount, long ryoCost, long now) {
		return debitRyoForMarketDelivery(marketSource, playerId, marketSessionId, requestNonce,
				MarketDeliveryDescriptor.of(deliverySchema, itemRegistryId, itemCount), ryoCost, now);
	}

	public ReceiptSnapshot debitRyoForMarketDelivery(java.util.UUID playerId, java.util.UUID marketSessionId,
			long requestNonce, MarketDeliveryDescriptor delivery, long ryoCost, long now) {
		return debitRyoForMarketDelivery("seed-market", playerId, marketSessionId, requestNonce, delivery,
				ryoCost, now);
	}

}
