package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EconomyLedger implements Closeable {

	/**
	 * Pending market deliveries, keyed by actor, then market source, then receipt keys. It holds
	 * only MARKET_PURCHASE receipts in PENDING_DELIVERY whose key starts with a known source. It
	 * is updated only after a commit returns, so it must track state.receipts: entries are added
	 * after a debit and removed after completion.
	 */
	private final Map<UUID, Map<String, Set<String>>> pendingMarketDeliveryIndex;
	private EconomyLedgerState state;

	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC,
		INSUFFICIENT_RYO, INSUFFICIENT_ASSET, REPLAY_CONFLICT,
		INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING,
		REVEAL_NOT_FOUND, ALREADY_OWNED, TRADE_NOT_FOUND, TRADE_NOT_ACTIVE,
		TRADE_BUSY, TRADE_INVITATION_EXPIRED, STALE_REVISION,
		PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
	}

	private interface Mutation {
		void apply(EconomyLedgerState candidate, UUID transactionId);
	}

	public ReceiptSnapshot debitRyoForMarketDelivery(
			String marketSource, UUID playerId, UUID marketSessionId, long requestNonce,
			MarketDeliveryDescriptor delivery, long ryoCost, long now) {
		requireServerThread();
		requireWritable();
		// Unknown sources are rejected as INVALID_REQUEST, and the string is returned unchanged.
		String exactSource = normalizeMarketSource(marketSource);
		requireUuid(playerId, "player"); requireUuid(marketSessionId, "market session");
		if (requestNonce <= 0L) {
			throw error(ErrorCode.INVALID_REQUEST, "Market request nonce must be positive.");
		}
		if (delivery == null) {
			throw error(ErrorCode.INVALID_REQUEST, "Market delivery descriptor is required.");
		}
		// Round-trip through the serialized form to obtain a validated, canonical copy.
		MarketDeliveryDescriptor exactDelivery =
				MarketDeliveryDescriptor.parse(delivery.serialize());
		requireAmount(ryoCost, 9000000000000000L, false, "market purchase Ryo cost");
		String key = marketPurchaseReceiptKey(exactSource, playerId, marketSessionId, requestNonce);
		// The detail comes from the canonical copy, so a replayed descriptor that serializes the
		// same way compares equal to the stored detail.
		String detail = exactDelivery.serialize();
		// A replay with the same key returns the stored receipt only if every debit field matches.
		// Either PENDING_DELIVERY or COMPLETE is accepted, because completion changes only the
		// status. Any difference is REPLAY_CONFLICT, never a second debit.
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.MARKET_PURCHASE
					|| (prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
							&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE)
					|| !prior.successful
					|| prior.amount != exactDelivery.getItemCount()
					|| prior.cost != ryoCost || prior.target != null || prior.asset != null
					|| !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT,
						"Market purchase receipt was reused with different delivery data.");
			}
			return new ReceiptSnapshot(prior);
		}
		// A missing account counts as insufficient Ryo, so no commit is attempted for it.
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account == null || account.ryo < ryoCost) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the market purchase.");
		}
		// The balance is checked again inside the mutation, against the candidate state the debit
		// is applied to, so ryo never goes negative there.
		commitBounded("market_purchase_ryo_debit", singleton(playerId), Collections.emptySet(),
				Collections.singleton(key), (candidate, transactionId) -> {
					EconomyLedgerState.Account current = candidate.account(playerId);
					if (current.ryo < ryoCost) {
						throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the market purchase.");
					}
					current.ryo -= ryoCost;
					// The lifetime sink total is bounded at 9000000000000000.
					candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost,
							9000000000000000L, "total Ryo sunk");
					EconomyLedgerState.Receipt receipt = baseReceipt(key,
							EconomyLedgerState.ReceiptKind.MARKET_PURCHASE,
							EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY,
							transactionId, playerId);
					receipt.amount = exactDelivery.getItemCount(); receipt.cost = ryoCost;
					receipt.successful = true; receipt.detail = detail;
					candidate.receipts.put(key, receipt);
					// Seed-market entries omit the source prefix. For example, a builder-market
					// purchase of 3 items at cost 150 logs "builder-market; <item id> x3;
					// schema:<n>; cost:150".
					current.addActivity(activity(transactionId, now, "market_purchase_pending",
							("seed-market".equals(exactSource) ? "" : exactSource + "; ")
									+ exactDelivery.getItemRegistryId()
									+ " x" + exactDelivery.getItemCount() + "; schema:"
									+ exactDelivery.getSchemaVersion()
									+ "; cost:" + ryoCost));
				});
		// The key is read back from state after the commit, so only a receipt that actually
		// committed gets indexed.
		indexPendingMarketDelivery(state.receipts.get(key));
		return getReceipt(key);
	}

	public ReceiptSnapshot completeDelivery(UUID playerId, String receiptKey, long now) {
		requireServerThread(); requireWritable(); requireUuid(playerId, "player");
		String key = normalizeReceiptKey(receiptKey);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior == null || !prior.actor.equals(playerId)) {
			throw error(ErrorCode.INVALID_REQUEST, "Delivery receipt does not belong to the player.");
		}
		// Completing twice is a no-op that returns the existing receipt without another commit.
		if (prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE) {
			return new ReceiptSnapshot(prior);
		}
		if (prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
			throw error(ErrorCode.INVALID_REQUEST, "Delivery receipt is not pending.");
		}
		commitBounded("delivery_complete", singleton(playerId), Collections.emptySet(),
				Collections.singleton(key), (candidate, transactionId) -> {
					EconomyLedgerState.Receipt receipt = candidate.receipts.get(key).copy();
					receipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE;
					candidate.receipts.put(key, receipt);
					candidate.account(playerId).addActivity(activity(
							transactionId, now, "delivery_complete", receipt.detail));
				});
		// This runs only after the commit returns, so a failed completion leaves the index entry
		// in place.
		if (prior.kind == EconomyLedgerState.ReceiptKind.MARKET_PURCHASE) {
			removePendingMarketDelivery(prior);
		}
		return getReceipt(key);
	}

	/**
	 * The kind check comes first, so a non-market receipt is rejected here even if it is pending.
	 * Writability is checked inside completeDelivery.
	 */
	public ReceiptSnapshot completeMarketDelivery(UUID playerId, String receiptKey, long now) {
		requireServerThread();
		requireUuid(playerId, "player");
		String key = normalizeReceiptKey(receiptKey);
		EconomyLedgerState.Receipt receipt = state.receipts.get(key);
		if (receipt == null || !receipt.actor.equals(playerId)
				|| receipt.kind != EconomyLedgerState.ReceiptKind.MARKET_PURCHASE) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Market delivery receipt does not belong to the player.");
		}
		return completeDelivery(playerId, key, now);
	}

	/**
	 * Defaults the source to seed-market.
	 */
	public static String marketPurchaseReceiptKey(
			UUID playerId, UUID marketSessionId, long requestNonce) {
		return marketPurchaseReceiptKey(
				"seed-market", playerId, marketSessionId, requestNonce);
	}

	public static String marketPurchaseReceiptKey(
			String marketSource, UUID playerId, UUID marketSessionId, long requestNonce) {
		String exactSource = normalizeMarketSource(marketSource);
		requireUuid(playerId, "player");
		requireUuid(marketSessionId, "market session");
		if (requestNonce <= 0L) {
			throw error(ErrorCode.INVALID_REQUEST, "Market request nonce must be positive.");
		}
		// The format is source:player:session:nonce. Neither the source names nor UUID strings
		// contain ':', so the key always splits into exactly four fields.
		return exactSource + ':' + playerId + ':' + marketSessionId + ':' + requestNonce;
	}

	/**
	 * The text of every field must round-trip exactly, not just parse. UUID.fromString accepts
	 * upper case and Long.parseLong accepts "+7" or "007", but their toString forms differ, so
	 * such keys are rejected. split with -1 keeps trailing empty fields, so "a:b:c:" yields four
	 * fields and then fails to parse instead of collapsing to three. NumberFormatException is an
	 * IllegalArgumentException, so one catch covers both parsers.
	 */
	static boolean isCanonicalMarketPurchaseReceiptKey(String receiptKey, UUID actor) {
		if (receiptKey == null || actor == null) return false;
		String[] fields = receiptKey.split(":", -1);
		if (fields.length != 4 || !isKnownMarketSource(fields[0])
				|| !actor.toString().equals(fields[1])) return false;
		try {
			UUID session = UUID.fromString(fields[2]);
			long nonce = Long.parseLong(fields[3]);
			return session.toString().equals(fields[2]) && nonce > 0L
					&& Long.toString(nonce).equals(fields[3])
					&& receiptKey.equals(marketPurchaseReceiptKey(
							fields[0], actor, session, nonce));
		} catch (IllegalArgumentException exception) {
			return false;
		}
	}

	/**
	 * Returns "" for null, for a key with no ':' or a leading ':', and for an unknown source.
	 * Callers treat "" as not a market key.
	 */
	public static String marketSourceFromReceiptKey(String receiptKey) {
		if (receiptKey == null) return "";
		int separator = receiptKey.indexOf(':');
		if (separator <= 0) return "";
		String source = receiptKey.substring(0, separator);
		return isKnownMarketSource(source) ? source : "";
	}

	private static String normalizeMarketSource(String source) {
		if (!isKnownMarketSource(source)) {
			throw error(ErrorCode.INVALID_REQUEST, "Physical market source is unsupported.");
		}
		return source;
	}

	private static boolean isKnownMarketSource(String source) {
		return "seed-market".equals(source) || "builder-market".equals(source);
	}

	/**
	 * Rebuilds the index from every stored receipt. A null state yields an empty index.
	 */
	private static Map<UUID, Map<String, Set<String>>> buildPendingMarketDeliveryIndex(
			EconomyLedgerState state) {
		Map<UUID, Map<String, Set<String>>> index = new HashMap<>();
		if (state == null) return index;
		for (EconomyLedgerState.Receipt receipt : state.receipts.values()) {
			addPendingMarketDelivery(index, receipt);
		}
		return index;
	}

	private void indexPendingMarketDelivery(EconomyLedgerState.Receipt receipt) {
		addPendingMarketDelivery(pendingMarketDeliveryIndex, receipt);
	}

	private static void addPendingMarketDelivery(
			Map<UUID, Map<String, Set<String>>> index, EconomyLedgerState.Receipt receipt) {
		if (!isPendingMarketDeliveryReceipt(receipt)) return;
		String source = marketSourceFromReceiptKey(receipt.receiptKey);
		if (source.isEmpty()) return;
		Map<String, Set<String>> bySource = index.get(receipt.actor);
		if (bySource == null) {
			bySource = new HashMap<>();
			index.put(receipt.actor, bySource);
		}
		Set<String> receiptKeys = bySource.get(source);
		if (receiptKeys == null) {
			receiptKeys = new HashSet<>();
			bySource.put(source, receiptKeys);
		}
		receiptKeys.add(receipt.receiptKey);
	}

	/**
	 * Empty inner sets and empty per-player maps are pruned, so the index holds only players with
	 * something pending.
	 */
	private void removePendingMarketDelivery(EconomyLedgerState.Receipt receipt) {
		if (receipt == null || receipt.actor == null) return;
		String source = marketSourceFromReceiptKey(receipt.receiptKey);
		Map<String, Set<String>> bySource = pendingMarketDeliveryIndex.get(receipt.actor);
		if (bySource == null) return;
		Set<String> receiptKeys = bySource.get(source);
		if (receiptKeys != null) {
			receiptKeys.remove(receipt.receiptKey);
			if (receiptKeys.isEmpty()) bySource.remove(source);
		}
		if (bySource.isEmpty()) pendingMarketDeliveryIndex.remove(receipt.actor);
	}

	private static boolean isPendingMarketDeliveryReceipt(EconomyLedgerState.Receipt receipt) {
		return receipt != null && receipt.actor != null
				&& receipt.kind == EconomyLedgerState.ReceiptKind.MARKET_PURCHASE
				&& receipt.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY;
	}

	public ReceiptSnapshot grantMissionRyo(
			UUID playerId, long amount, String deterministicReceiptKey,
			String missionDefinitionId, long now) {
		return grantRyo(playerId, amount, deterministicReceiptKey,
				EconomyLedgerState.ReceiptKind.MISSION_RYO,
				"mission:" + normalizeProductId(missionDefinitionId), now, "ryo_grant");
	}

	public ReceiptSnapshot grantRyo(
			UUID playerId, long amount, String deterministicReceiptKey,
			String source, long now) {
		return grantRyo(playerId, amount, deterministicReceiptKey,
				EconomyLedgerState.ReceiptKind.GENERIC, source, now, "ryo_grant");
	}

	/**
	 * The amount is bounded here before delegating to grantRyo.
	 */
	public ReceiptSnapshot grantAdminRyo(
			UUID playerId, long amount, String receiptKey, String source, long now) {
		requireAmount(amount, 9000000000000000L, false,
				"administrative Ryo grant");
		return grantRyo(playerId, amount, receiptKey,
				EconomyLedgerState.ReceiptKind.ADMIN_GRANT,
				source, now, "admin_grant");
	}

	/**
	 * Raising the balance adds the difference to totalCcMinted, and lowering it adds the
	 * difference to totalCcSpent. The account is also marked ccMigrated.
	 */
	public AccountSnapshot setAdminCc(UUID playerId, long desired, String source, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireAmount(desired, Integer.MAX_VALUE, true, "administrative CC balance");
		EconomyLedgerState.Account existing = state.findAccount(playerId);
		long reserved = existing == null ? 0L : existing.reservedCc;
		// This is written as a subtraction so it cannot overflow. With 100 reserved, the largest
		// allowed desired value is 2147483547.
		if (desired > (long) Integer.MAX_VALUE - reserved) {
			throw error(ErrorCode.INVALID_REQUEST,
					"CC balance plus reserved CC exceeds the account limit.");
		}
		String detail = normalizeDetail(source);
		commitBounded("admin_cc_set:" + detail, singleton(playerId),
				Collections.emptySet(), Collections.emptySet(), (candidate, transactionId) -> {
					EconomyLedgerState.Account account = candidate.account(playerId);
					long previous = account.cc;
					account.cc = desired;
					account.ccMigrated = true;
					if (desired >= previous) {
						candidate.totalCcMinted = checkedCappedAdd(candidate.totalCcMinted,
								desired - previous, 9000000000000000L, "total CC minted");
					} else {
						candidate.totalCcSpent = checkedCappedAdd(candidate.totalCcSpent,
								previous - desired, 9000000000000000L, "total CC spent");
					}
					account.addActivity(activity(transactionId, now, "admin_set",
							"CC " + previous + " -> " + desired + ": " + detail));
				});
		return getAccountSnapshot(playerId);
	}

	/**
	 * Raising the balance counts the difference as minted, and lowering it counts it as sunk. The
	 * balance plus reserved Ryo stays within 9000000000000000.
	 */
	public AccountSnapshot setAdminRyo(UUID playerId, long desired, String source, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireAmount(desired, 9000000000000000L, true, "administrative Ryo balance");
		EconomyLedgerState.Account existing = state.findAccount(playerId);
		long reserved = existing == null ? 0L : existing.reservedRyo;
		if (desired > 9000000000000000L - reserved) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Ryo balance plus reserved Ryo exceeds the account limit.");
		}
		String detail = normalizeDetail(source);
		commitBounded("admin_ryo_set:" + detail, singleton(playerId),
				Collections.emptySet(), Collections.emptySet(), (candidate, transactionId) -> {
					EconomyLedgerState.Account account = candidate.account(playerId);
					long previous = account.ryo;
					account.ryo = desired;
					if (desired >= previous) {
						candidate.totalRyoMinted = checkedCappedAdd(candidate.totalRyoMinted,
								desired - previous, 9000000000000000L, "total Ryo minted");
					} else {
						candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk,
								previous - desired, 9000000000000000L, "total Ryo sunk");
					}
					account.addActivity(activity(transactionId, now, "admin_set",
							"Ryo " + previous + " -> " + desired + ": " + detail));
				});
		return getAccountSnapshot(playerId);
	}

	/**
	 * Asset totals are not tracked. Setting a balance to zero removes the map entry instead of
	 * storing 0.
	 */
	public AccountSnapshot setAdminAsset(
			UUID playerId, VirtualAssetKey asset, long desired, String source, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		// Only these two credit kinds can be set here, and any other asset is INVALID_REQUEST.
		if (asset == null || (!asset.equals(VirtualAssetKey.enhancedDnaRollCredit())
				&& !asset.equals(VirtualAssetKey.enhancedClanRerollCredit()))) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Only enhanced DNA and enhanced clan-reroll credits are administratively settable.");
		}
		requireAmount(desired, 1_000_000_000L, true, "administrative asset balance");
		EconomyLedgerState.Account existing = state.findAccount(playerId);
		long reserved = existing == null || !existing.reservedAssets.containsKey(asset)
				? 0L : existing.reservedAssets.get(asset);
		if (desired > 1_000_000_000L - reserved) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Asset balance plus reserved assets exceeds the account limit.");
		}
		String detail = normalizeDetail(source);
		commitBounded("admin_asset_set:" + asset.serialize(), singleton(playerId),
				Collections.emptySet(), Collections.emptySet(), (candidate, transactionId) -> {
					EconomyLedgerState.Account account = candidate.account(playerId);
					long previous = account.available(asset);
					if (desired == 0L) {
						account.assets.remove(asset);
					} else {
						account.assets.put(asset, desired);
					}
					account.addActivity(activity(transactionId, now, "admin_set",
							asset.serialize() + " " + previous + " -> " + desired
									+ ": " + detail));
				});
		return getAccountSnapshot(playerId);
	}

	public ReceiptSnapshot debitRyoForFacilityUpgrade(
			UUID playerId, UUID facilityId, int sourceUpgradeLevel,
			int targetUpgradeLevel, long ryoCost, long now) {
		return debitRyoForFacilityUpgradeInternal(
				playerId, facilityId, -1L, sourceUpgradeLevel,
				targetUpgradeLevel, ryoCost, now);
	}

	public ReceiptSnapshot debitRyoForFacilityUpgrade(
			UUID playerId, UUID facilityId, long upgradeEpoch,
			int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost,
			long now) {
		// Zero is a valid epoch and selects the epoch-bearing key. Only the internal negative
		// value selects the legacy format.
		if (upgradeEpoch < 0L) {
			throw error(ErrorCode.INVALID_REQUEST, "Facility upgrade epoch cannot be negative.");
		}
		return debitRyoForFacilityUpgradeInternal(
				playerId, facilityId, upgradeEpoch, sourceUpgradeLevel,
				targetUpgradeLevel, ryoCost, now);
	}

	// A negative epoch selects the legacy receipt key and detail format without an epoch.
	private ReceiptSnapshot debitRyoForFacilityUpgradeInternal(
			UUID playerId, UUID facilityId, long upgradeEpoch,
			int sourceUpgradeLevel, int targetUpgradeLevel, long ryoCost,
			long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityUpgradeTransition(sourceUpgradeLevel, targetUpgradeLevel);
		requireAmount(ryoCost, 9000000000000000L, false,
				"facility upgrade Ryo cost");
		String key = upgradeEpoch < 0L
				? facilityUpgradeReceiptKey(
						playerId, facilityId, sourceUpgradeLevel,
						targetUpgradeLevel)
				: facilityUpgradeReceiptKey(
						playerId, facilityId, upgradeEpoch, sourceUpgradeLevel,
						targetUpgradeLevel);
		String detail = upgradeEpoch < 0L
				? facilityUpgradeReceiptDetail(
						facilityId, sourceUpgradeLevel, targetUpgradeLevel)
				: facilityUpgradeReceiptDetail(
						facilityId, upgradeEpoch, sourceUpgradeLevel,
						targetUpgradeLevel);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		// The facility debit completes in one step, so a valid replay must already be COMPLETE
		// with amount 1.
		if (prior != null) {
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_UPGRADE
					|| prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !prior.successful
					|| prior.amount != 1L
					|| prior.cost != ryoCost
					|| prior.target != null
					|| prior.asset != null
					|| !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT,
						"Facility upgrade receipt was reused with different debit data.");
			}
			return new ReceiptSnapshot(prior);
		}
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account == null || account.ryo < ryoCost) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility upgrade.");
		}
		commitBounded("facility_upgrade_ryo_debit", singleton(playerId), Collections.emptySet(),
				Collections.singleton(key), (candidate, transactionId) -> {
					EconomyLedgerState.Account current = candidate.account(playerId);
					if (current.ryo < ryoCost) {
						throw error(ErrorCode.INSUFFICIENT_RYO,
								"Insufficient available Ryo for the facility upgrade.");
					}
					current.ryo -= ryoCost;
					candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost,
							9000000000000000L, "total Ryo sunk");
					EconomyLedgerState.Receipt receipt = baseReceipt(key,
							EconomyLedgerState.ReceiptKind.FACILITY_UPGRADE,
							EconomyLedgerState.ReceiptStatus.COMPLETE,
							transactionId, playerId);
					receipt.amount = 1L; receipt.cost = ryoCost; receipt.successful = true;
					receipt.detail = detail;
					candidate.receipts.put(key, receipt);
					current.addActivity(activity(transactionId, now,
							"facility_upgrade_ryo_debit", detail + "; cost:" + ryoCost));
				});
		return getReceipt(key);
	}

	/**
	 * This is the legacy key without an epoch, for example
	 * "facility-upgrade:<facility>:2:3:<player>". Here the player comes last, unlike in market
	 * keys.
	 */
	public static String facilityUpgradeReceiptKey(UUID playerId, UUID facilityId,
			int sourceUpgradeLevel, int targetUpgradeLevel) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityUpgradeTransition(sourceUpgradeLevel, targetUpgradeLevel);
		return "facility-upgrade:" + facilityId + ':' + sourceUpgradeLevel + ':'
				+ targetUpgradeLevel + ':' + playerId;
	}

}
