package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class EconomyLedger implements Closeable {
	private final EconomyLedgerStorage storage;
	private final Thread ownerThread;
	private EconomyLedgerState state;



	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO, INSUFFICIENT_ASSET,
		REPLAY_CONFLICT, INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING, REVEAL_NOT_FOUND,
		ALREADY_OWNED, TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED,
		STALE_REVISION, PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
	}

	public static final class EconomyException extends RuntimeException {
		private final ErrorCode code;
		public EconomyException(ErrorCode code, String message) {
			super(message);
			this.code = code;
		}

		public EconomyException(ErrorCode code, String message, Throwable cause) {
			super(message, cause);
			this.code = code;
		}

		public ErrorCode getCode() {
			return code;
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

		public UUID getRequestId() { return requestId; }
		public UUID getTransactionId() { return transactionId; }
		public UUID getReferenceId() { return referenceId; }
		public long getRevision() { return revision; }
		public String getOutcome() { return outcome; }
	}










	private static Set<UUID> actorIntentIds(EconomyLedgerState state, UUID actor,
			EconomyLedgerState.IntentKind kind) {
		Set<UUID> intentIds = new LinkedHashSet<>();
		for (Map.Entry<UUID, EconomyLedgerState.Intent> entry : state.intents.entrySet()) {
			EconomyLedgerState.Intent intent = entry.getValue();
			if (intent.actor.equals(actor) && intent.kind == kind) {
				intentIds.add(entry.getKey());
			}
		}
		return intentIds;
	}

	private static EconomyLedgerState.Intent findActiveActorIntent(EconomyLedgerState state, UUID actor,
			EconomyLedgerState.IntentKind kind, long now) {
		EconomyLedgerState.Intent found = null;
		for (EconomyLedgerState.Intent intent : state.intents.values()) {
			if (intent.actor.equals(actor) && intent.kind == kind && now <= intent.expiresAt) {
				if (found != null) {
					throw error(ErrorCode.STORAGE_FAILURE,
							"Multiple active economy intents require administrative review.");
				}
				try {
					intent.validate();
					found = intent;
				} catch (RuntimeException exception) {
					throw error(ErrorCode.STORAGE_FAILURE, "Saved economy intent failed validation.", exception);
				}
			}
		}
		return found;
	}

	private static Map<VirtualAssetKey, Long> normalizeTradeAssets(Map<VirtualAssetKey, Long> assets) {
		if (assets == null || assets.size() > 64) {
			throw error(ErrorCode.INVALID_REQUEST, "Trade asset map is missing or too large.");
		}
		Map<VirtualAssetKey, Long> normalized = new LinkedHashMap<>();
		List<VirtualAssetKey> keys = new ArrayList<>(assets.keySet());
		Collections.sort(keys);
		for (VirtualAssetKey key : keys) {
			if (key == null) {
				throw error(ErrorCode.INVALID_REQUEST, "Trade asset key is missing.");
			}
			VirtualAssetKey registered = VirtualAssetKey.parse(key.serialize());
			if (isRetiredTailedBeastToken(registered)) {
				throw retiredTailedBeastTokenError();
			}
			if (!registered.isPlayerTradeableAsset()) {
				throw error(ErrorCode.INVALID_REQUEST, "Account-bound progression items cannot be traded.");
			}
			Long quantity = assets.get(key);
			if (quantity == null || quantity <= 0L || quantity > 1_000_000_000L) {
				throw error(ErrorCode.INVALID_REQUEST, "Trade asset quantity is invalid.");
			}
			EnhancedEconomyCatalog.getTradeFee(registered);
			normalized.put(registered, quantity);
		}
		return normalized;
	}

	private EconomyLedgerState.Receipt requestReceipt(UUID requestId, UUID actor) {
		EconomyLedgerState.Receipt receipt = state.receipts.get(requestReceiptKey(requestId));
		if (receipt != null && !receipt.actor.equals(actor)) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Request ID belongs to another actor.");
		}
		return receipt;
	}

	private TradeActionResult replayTradeAction(UUID requestId, UUID actor) {
		EconomyLedgerState.Receipt receipt = requestReceipt(requestId, actor);
		if (receipt == null) {
			return null;
		}
		int separator = receipt.detail.indexOf(':');
		if (separator <= 0 || separator == receipt.detail.length() - 1) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored trade request receipt is malformed.");
		}
		String outcome = receipt.detail.substring(0, separator);
		UUID reference;
		try {
			reference = UUID.fromString(receipt.detail.substring(separator + 1));
		} catch (IllegalArgumentException exception) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored trade reference is malformed.", exception);
		}
		return new TradeActionResult(requestId, receipt.transactionId, reference, receipt.amount, outcome);
	}

	private static EconomyLedgerState.Receipt requestReceipt(UUID requestId, UUID transactionId,
			UUID actor, UUID target, long revisionOrExpiry, long cost, String outcome, UUID referenceId) {
		EconomyLedgerState.Receipt receipt = baseReceipt(requestReceiptKey(requestId),
				EconomyLedgerState.ReceiptKind.GENERIC,
				EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, actor);
		receipt.target = target;
		receipt.amount = revisionOrExpiry;
		receipt.cost = cost;
		receipt.successful = true;
		receipt.detail = outcome + ":" + referenceId;
		return receipt;
	}

	private static String requestReceiptKey(UUID requestId) {
		requireUuid(requestId, "request");
		return "request:" + requestId;
	}

	private static String intentReceiptKey(UUID intentId) {
		return "intent:" + intentId;
	}

	private static UUID parseReference(String detail, String expectedOutcome) {
		String prefix = expectedOutcome + ":";
		if (detail == null || !detail.startsWith(prefix)) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored request receipt has the wrong outcome.");
		}
		try {
			return UUID.fromString(detail.substring(prefix.length()));
		} catch (IllegalArgumentException exception) {
			throw error(ErrorCode.STORAGE_FAILURE, "Stored request reference is malformed.", exception);
		}
	}

	private static EconomyLedgerState.Receipt baseReceipt(String receiptKey,
			EconomyLedgerState.ReceiptKind kind, EconomyLedgerState.ReceiptStatus status, UUID transactionId,
			UUID actor) {
		EconomyLedgerState.Receipt receipt = new EconomyLedgerState.Receipt(receiptKey);
		receipt.kind = kind;
		receipt.status = status;
		receipt.transactionId = transactionId;
		receipt.actor = actor;
		return receipt;
	}

	private static EconomyLedgerState.Activity activity(UUID transactionId, long now, String type,
			String detail) {
		return new EconomyLedgerState.Activity(transactionId, Math.max(0L, now), normalizeProductId(type),
				normalizeDetail(detail));
	}


	private static void requireReceiptMatch(EconomyLedgerState.Receipt receipt, UUID actor, long amount,
			String detail) {
		if (!receipt.actor.equals(actor) || receipt.amount != amount
				|| !receipt.detail.equals(normalizeDetail(detail))) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Receipt key was reused with different data.");
		}
	}

	private static Map<VirtualAssetKey, Long> immutableAssetMap(Map<VirtualAssetKey, Long> source) {
		List<VirtualAssetKey> keys = new ArrayList<>(source.keySet());
		Collections.sort(keys);
		Map<VirtualAssetKey, Long> copy = new LinkedHashMap<>();
		for (VirtualAssetKey key : keys) {
			copy.put(key, source.get(key));
		}
		return Collections.unmodifiableMap(copy);
	}

	private static Map<VirtualAssetKey, Long> immutableAccountAssetMap(
			Map<VirtualAssetKey, Long> source) {
		if (source == null || source.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<VirtualAssetKey, Long> active = new LinkedHashMap<>(source);
		active.remove(VirtualAssetKey.tailedBeastToken());
		return active.isEmpty() ? Collections.emptyMap() : immutableAssetMap(active);
	}




	private static Set<UUID> singleton(UUID playerId) {
		Set<UUID> values = new LinkedHashSet<>();
		values.add(playerId);
		return values;
	}

	private static Set<UUID> pair(UUID first, UUID second) {
		Set<UUID> values = new LinkedHashSet<>();
		values.add(first);
		values.add(second);
		return values;
	}

	private static long checkedCappedAdd(long first, long second, long cap, String label) {
		long value = EconomyLedgerState.checkedAdd(first, second);
		if (value < 0L || value > cap) {
			throw error(ErrorCode.INVALID_REQUEST, label + " cap would be exceeded.");
		}
		return value;
	}

	private static long checkedRevisionIncrement(long revision) {
		if (revision < -1L || revision == Long.MAX_VALUE) {
			throw error(ErrorCode.STORAGE_FAILURE, "Economy revision overflow.");
		}
		return revision + 1L;
	}

	private static VirtualAssetKey purchasedAsset(EnhancedEconomyCatalog.ProductKind kind) {
		if (kind == null) {
			throw error(ErrorCode.INVALID_REQUEST, "Economy product kind is missing.");
		}
		switch (kind) {
		case SUMMONING_CONTRACT:
			return VirtualAssetKey.summoningContract();
		case ENHANCED_DNA:
			return VirtualAssetKey.enhancedDnaRollCredit();
		case ENHANCED_CLAN_REROLL:
			return VirtualAssetKey.enhancedClanRerollCredit();
		case TAILED_BEAST_TOKEN:
			// Tailed Beast Tokens are retired and are never minted.
			throw retiredTailedBeastTokenError();
		default:
			throw error(ErrorCode.INVALID_REQUEST, "Unsupported economy product kind: " + kind + ".");
		}
	}

	private static long checkedTimestamp(long now, long duration) {
		if (now < 0L) {
			throw error(ErrorCode.INVALID_REQUEST, "Timestamp cannot be negative.");
		}
		try {
			return Math.addExact(now, duration);
		} catch (ArithmeticException exception) {
			throw error(ErrorCode.INVALID_REQUEST, "Timestamp overflow.", exception);
		}
	}

	private static void requireAmount(long amount, long maximum, boolean allowZero, String label) {
		if (amount < 0L || (!allowZero && amount == 0L) || amount > maximum) {
			throw error(ErrorCode.INVALID_REQUEST, label + " is outside the allowed range.");
		}
	}


	private static void requireFacilityUpgradeTransition(int sourceUpgradeLevel, int targetUpgradeLevel) {
		if (sourceUpgradeLevel < 0 || sourceUpgradeLevel >= 3
				|| targetUpgradeLevel != sourceUpgradeLevel + 1 || targetUpgradeLevel > 3) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Facility upgrade levels must describe one forward transition within levels 0-3.");
		}
	}


	private static String facilityUpgradeReceiptDetail(UUID facilityId, int sourceUpgradeLevel,
			int targetUpgradeLevel) {
		return "facility:" + facilityId + ":level:" + sourceUpgradeLevel + "->" + targetUpgradeLevel;
	}


	private static String facilityUpgradeReceiptDetail(UUID facilityId, long upgradeEpoch,
			int sourceUpgradeLevel, int targetUpgradeLevel) {
		return facilityUpgradeReceiptDetail(facilityId, sourceUpgradeLevel, targetUpgradeLevel)
				+ ":epoch:" + upgradeEpoch;
	}

	private static void requireUuid(UUID value, String label) {
		if (value == null) {
			throw error(ErrorCode.INVALID_REQUEST, "Missing " + label + " UUID.");
		}
	}


	private static void registerPersistentBossReward(
			Map<String, PersistentBossRewardDefinition> definitions,
			PersistentBossRewardDefinition definition) {
		if (definitions == null || definition == null) {
			throw new IllegalArgumentException(
					"Persistent boss reward registration requires a definition map and definition.");
		}
		PersistentBossRewardDefinition prior = definitions.put(definition.getSiteId(), definition);
		if (prior != null) {
			throw new IllegalStateException(
					"Duplicate persistent boss reward site: " + definition.getSiteId() + ".");
		}
	}

	private static String validatePersistentBossRewardSiteId(String siteId) {
		if (siteId == null || siteId.isEmpty() || siteId.length() > 64 || !siteId.equals(siteId.trim())
				|| !siteId.matches("[a-z0-9_]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Persistent boss reward site ID is malformed.");
		}
		return siteId;
	}

	private static String requireRewardLabel(String value, String label) {
		if (value == null) {
			throw new IllegalArgumentException("Persistent boss reward requires " + label + ".");
		}
		String normalized = value.trim();
		if (normalized.isEmpty() || normalized.length() > 96 || normalized.indexOf('\u0000') >= 0) {
			throw new IllegalArgumentException("Persistent boss reward " + label + " is malformed.");
		}
		return normalized;
	}


	private static void requireDifferentPlayers(UUID first, UUID second) {
		requireUuid(first, "first player");
		requireUuid(second, "second player");
		if (first.equals(second)) {
			throw error(ErrorCode.INVALID_REQUEST, "Self-transactions are not allowed.");
		}
	}


	private static void requireOpenCredit(VirtualAssetKey credit) {
		if (credit == null || !credit.isOpenCredit()) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Only unopened roll credits or Summoning Contracts can be opened.");
		}
	}


	private static void requireOpenQuantity(int quantity) {
		if (quantity <= 0 || quantity > 20) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Enhanced credit open quantity must be 1-20.");
		}
	}


	private static String insufficientCreditMessage(VirtualAssetKey credit) {
		if (credit.equals(VirtualAssetKey.summoningContract())) {
			return "Insufficient Summoning Contracts.";
		}
		return credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
				? "Insufficient enhanced DNA roll credits."
				: "Insufficient enhanced clan reroll credits.";
	}

	private static boolean isEnhancedOpenReceipt(EconomyLedgerState.Receipt receipt, UUID playerId,
			VirtualAssetKey expectedCredit, int expectedQuantity) {
		if (receipt == null || !playerId.equals(receipt.actor)
				|| receipt.kind != EconomyLedgerState.ReceiptKind.PURCHASE
				|| receipt.status != EconomyLedgerState.ReceiptStatus.COMPLETE
				|| !receipt.successful
				|| receipt.target != null || receipt.cost != 0L || receipt.amount <= 0L
				|| receipt.amount > 20L
				|| (expectedQuantity >= 0 && receipt.amount != expectedQuantity)
				|| receipt.results.size() != (int) receipt.amount) {
			return false;
		}
		VirtualAssetKey credit = receipt.asset;
		if (credit == null && "enhanced_clan_open".equals(receipt.detail)) {
			credit = VirtualAssetKey.enhancedClanRerollCredit();
		}
		if (credit == null || (expectedCredit != null && !expectedCredit.equals(credit))
				|| !credit.isOpenCredit()) {
			return false;
		}
		String expectedDetail = credit.equals(VirtualAssetKey.summoningContract())
				? "summoning_contract_open"
				: credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
						? "enhanced_dna_open" : "enhanced_clan_open";
		VirtualAssetKey.Kind expectedResult = credit.equals(VirtualAssetKey.summoningContract())
				? VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK
				: credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
						? VirtualAssetKey.Kind.ENHANCED_DNA : VirtualAssetKey.Kind.CLAN_IMPLANT;
		if (!expectedDetail.equals(receipt.detail)) {
			return false;
		}
		for (VirtualAssetKey result : receipt.results) {
			if (result == null || result.getKind() != expectedResult) {
				return false;
			}
		}
		return true;
	}



	private static void requireRandom(Random random) {
		if (random == null) {
			throw error(ErrorCode.INVALID_REQUEST, "A server random source is required.");
		}
	}


	private void requireServerThread() {
		if (Thread.currentThread() != ownerThread) {
			throw error(ErrorCode.WRONG_THREAD,
					"Economy mutation/read must run on its bound server thread.");
		}
	}


	private void requireWritable() {
		if (storage.isReadOnly()) {
			throw error(ErrorCode.READ_ONLY, "Economy is read-only: " + storage.getFailureReason());
		}
	}


	private static String normalizeReceiptKey(String value) {
		if (value == null) {
			throw error(ErrorCode.INVALID_REQUEST, "Receipt key is required.");
		}
		String normalized = value.trim();
		if (normalized.isEmpty() || normalized.length() > 240
				|| !normalized.matches("[A-Za-z0-9:_./-]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Receipt key is malformed.");
		}
		return normalized;
	}

	private static String normalizeProductId(String value) {
		if (value == null) {
			throw error(ErrorCode.INVALID_REQUEST, "Product/source ID is required.");
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 120
				|| !normalized.matches("[a-z0-9_./:-]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Product/source ID is malformed.");
		}
		return normalized;
	}

	private static String normalizeItemRegistryId(String value) {
		if (value == null || !value.equals(value.trim())) {
			throw error(ErrorCode.INVALID_REQUEST,
					"Market delivery item registry ID is required and must be canonical.");
		}
		if (value.isEmpty() || value.length() > 128
				|| !value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Market delivery item registry ID is malformed.");
		}
		return value;
	}

	private static String normalizeDetail(String value) {
		if (value == null) {
			return "";
		}
		String normalized = value.trim();
		if (normalized.length() > 512) {
			normalized = normalized.substring(0, 512);
		}
		return normalized;
	}

	private static EconomyException error(ErrorCode code, String message) {
		return new EconomyException(code, message);
	}

	private static EconomyException retiredTailedBeastTokenError() {
		return error(ErrorCode.INVALID_REQUEST,
				"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
	}

	private static EconomyException error(ErrorCode code, String message, Throwable cause) {
		return new EconomyException(code, message, cause);
	}

	private interface Mutation {
		void apply(EconomyLedgerState state, UUID playerId);
	}

	/** Read-only view of a persistent boss encounter's terminal state. */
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
}
