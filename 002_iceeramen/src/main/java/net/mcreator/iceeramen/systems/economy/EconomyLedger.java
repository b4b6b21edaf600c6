package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Random;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;

public final class EconomyLedger implements Closeable {
	/**
	 * 60,000 ms is one minute.
	 */
	public static final long INTENT_LIFETIME_MILLIS = 60_000L;
	/**
	 * 5 * 60 * 1000 = 300,000 ms, which is five minutes.
	 */
	public static final long TRADE_RESUME_MILLIS = 5L * 60L * 1000L;
	public static final int MAX_REVEAL_RESULTS = 33;
	public static final int MAX_CONFIRMED_OPEN_RESULTS = 20;
	public static final int MAX_FACILITY_UPGRADE_LEVEL = 3;

	public static final String SEED_MARKET_SOURCE = "seed-market";

	public static final String BUILDER_MARKET_SOURCE = "builder-market";

	private static final String MARKET_DELIVERY_DESCRIPTOR_PREFIX = "market_delivery:v1";

	public static final String ENHANCED_CLAN_WORLD_REWARD_SITE = "enhanced_clan_world";

	public static final String PAIN_REWARD_SITE = "seven_paths_pain";

	public static final String KG_DUST_REWARD_SITE = "kg_dust";

	public static final String KG_LAVA_REWARD_SITE = "kg_lava";

	public static final String KG_ICE_REWARD_SITE = "kg_ice";

	public static final String KG_SCORCH_REWARD_SITE = "kg_scorch";

	public static final String KG_BOIL_REWARD_SITE = "kg_boil";

	public static final String EMS_UCHIHA_REWARD_SITE = "ems_uchiha";

	public static final String KURAMA_REWARD_SITE = "kurama";

	public static final String KURAMA_WORLD_REWARD_SITE = "kurama_world";

	public static final String TAILED_BEAST_TOKEN_RETIREMENT_RECEIPT_KEY = "policy:tailed-beast-token-retirement:v1";

	public static final String TAILED_BEAST_TOKEN_POLICY_MESSAGE = "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.";

	public static final String YAMATO_PROGRESS_REDEMPTION_DETAIL = "yamato_progress_redemption:v1";

	public static final String HYUGA_PROGRESS_REDEMPTION_DETAIL = "hyuga_progress_redemption_pending:v1";

	public static final String HYUGA_IMPLANT_APPLICATION_DETAIL = "hyuga_implant_unlock_pending:v1";

	public static final String TSUCHIGUMO_UPGRADE_APPLICATION_DETAIL = "tsuchigumo_upgrade_pending:v1";

	public static final String EMS_EYE_DROP_CONSUMPTION_DETAIL = "ems_eye_drop_consumption_pending:v1";

	// Stable actor id recorded for tailed beast token policy actions
	private static final UUID TAILED_BEAST_TOKEN_POLICY_ACTOR = UUID
			.nameUUIDFromBytes("iceeramen:economy:tailed_beast_token_policy_v1".getBytes(StandardCharsets.UTF_8));

	public static final String ENHANCED_CLAN_WORLD_REWARD_DEFINITION = "enhanced_clan_world:v1";

	public static final String PERSISTENT_BOSS_REWARD_DEFINITION_V2 = "persistent_boss_contribution:v2";

	private static final int PERSISTENT_BOSS_REWARD_SCHEMA_V1 = 1;

	/**
	 * Derived from v1, so this is 2.
	 */
	private static final int PERSISTENT_BOSS_REWARD_SCHEMA_V2 = PERSISTENT_BOSS_REWARD_SCHEMA_V1 + 1;

	public static final int MAX_PERSISTENT_BOSS_REWARD_PARTICIPANTS = 5;

	public static final int EMS_EYE_DROP_WINNING_BUCKETS = 200;

	public static final int EMS_EYE_DROP_BUCKET_DENOMINATOR = 10_000;

	public static final int MAX_MARKET_DELIVERY_ITEM_COUNT = 64;

	public static final int MAX_MARKET_DELIVERY_SCHEMA = 1_000_000;

	private static final int MAX_REWARD_SITE_ID_LENGTH = 64;

	private static final int MAX_REWARD_BUCKET_DENOMINATOR = 1_000_000;

	/**
	 * 2^32 = 4294967296, the number of distinct values a 32-bit unsigned integer can take.
	 */
	private static final long UNSIGNED_INT_RANGE = 0x100000000L;

	private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS;

	private static final Map<String, PersistentBossRewardDefinition> PERSISTENT_BOSS_REWARD_DEFINITIONS_V2;

	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO, INSUFFICIENT_ASSET, REPLAY_CONFLICT, INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING, REVEAL_NOT_FOUND, ALREADY_OWNED, TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED, STALE_REVISION, PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
	}

	private final EconomyLedgerStorage storage;
	private final Thread ownerThread;
	private final Map<UUID, Map<String, Set<String>>> pendingMarketDeliveryIndex;
	private EconomyLedgerState state;

	private static final int[] ENHANCED_CLAN_WAVE_REROLL_BUCKETS;

	public static final int ENHANCED_CLAN_WAVE_REROLL_DENOMINATOR = 10_000;

	private static final Comparator<ReceiptSnapshot> RECEIPT_ORDER;

	private static final Comparator<ReceiptSnapshot> RECEIPT_SEQUENCE_ORDER;

	static {
		// LinkedHashMap keeps the registration order, and the map is wrapped as unmodifiable once
		// filled, so it cannot change after class loading.
		Map<String, PersistentBossRewardDefinition> definitions = new LinkedHashMap<>();
		// Only the enhanced clan world entry differs between this table and the v2 table below: it
		// passes 1 and 100 here and 400 and 10000 in v2. The EMS entry's 200 and 10000 match
		// EMS_EYE_DROP_WINNING_BUCKETS and EMS_EYE_DROP_BUCKET_DENOMINATOR.
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, PAIN_REWARD_SITE,
				VirtualAssetKey.rinneganPathHistory(), 300, 10000, "Rinnegan Path History", "Pain Challenger", -4809473));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, ENHANCED_CLAN_WORLD_REWARD_SITE,
				VirtualAssetKey.enhancedClanRerollCredit(), 1, 100, "Enhanced Clan Reroll Credit", "Enhanced Clan Challenger",
				-1590174));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KG_DUST_REWARD_SITE,
				VirtualAssetKey.enhancedDna("dust"), 100, 10000, "Dust Enhanced DNA", "Dust Challenger", -2504961));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KG_LAVA_REWARD_SITE,
				VirtualAssetKey.enhancedDna("lava"), 250, 10000, "Lava Enhanced DNA", "Lava Challenger", -34248));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KG_ICE_REWARD_SITE,
				VirtualAssetKey.enhancedDna("ice"), 300, 10000, "Ice Enhanced DNA", "Ice Challenger", -7476225));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KG_SCORCH_REWARD_SITE,
				VirtualAssetKey.enhancedDna("scorch"), 250, 10000, "Scorch Enhanced DNA", "Scorch Challenger", -19641));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KG_BOIL_REWARD_SITE,
				VirtualAssetKey.enhancedDna("boil"), 350, 10000, "Boil Enhanced DNA", "Boil Challenger", -4915214));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, EMS_UCHIHA_REWARD_SITE,
				VirtualAssetKey.mangekyoSharinganEyeDrop(), EMS_EYE_DROP_WINNING_BUCKETS, EMS_EYE_DROP_BUCKET_DENOMINATOR, "Mangekyo Sharingan Eye Drop", "Eternal Uchiha",
				-2733494));
		// Both Kurama sites map to the same tailed beast token key, and only these two entries
		// pass the trailing true argument.
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KURAMA_REWARD_SITE,
				VirtualAssetKey.tailedBeastToken(), 200, 10000, "Tailed Beast Token", "Kurama", -42442, true));
		registerPersistentBossReward(definitions, new PersistentBossRewardDefinition(1, KURAMA_WORLD_REWARD_SITE,
				VirtualAssetKey.tailedBeastToken(), 200, 10000, "Tailed Beast Token", "Kurama", -42442, true));
		PERSISTENT_BOSS_REWARD_DEFINITIONS = Collections.unmodifiableMap(definitions);

		Map<String, PersistentBossRewardDefinition> v2Definitions = new LinkedHashMap<>();
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, PAIN_REWARD_SITE,
				VirtualAssetKey.rinneganPathHistory(), 300, 10000, "Rinnegan Path History", "Pain Challenger", -4809473));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, ENHANCED_CLAN_WORLD_REWARD_SITE,
				VirtualAssetKey.enhancedClanRerollCredit(), 400, 10000, "Enhanced Clan Reroll Credit",
				"Enhanced Clan Challenger", -1590174));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KG_DUST_REWARD_SITE,
				VirtualAssetKey.enhancedDna("dust"), 100, 10000, "Dust Enhanced DNA", "Dust Challenger", -2504961));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KG_LAVA_REWARD_SITE,
				VirtualAssetKey.enhancedDna("lava"), 250, 10000, "Lava Enhanced DNA", "Lava Challenger", -34248));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KG_ICE_REWARD_SITE,
				VirtualAssetKey.enhancedDna("ice"), 300, 10000, "Ice Enhanced DNA", "Ice Challenger", -7476225));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KG_SCORCH_REWARD_SITE,
				VirtualAssetKey.enhancedDna("scorch"), 250, 10000, "Scorch Enhanced DNA", "Scorch Challenger", -19641));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KG_BOIL_REWARD_SITE,
				VirtualAssetKey.enhancedDna("boil"), 350, 10000, "Boil Enhanced DNA", "Boil Challenger", -4915214));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, EMS_UCHIHA_REWARD_SITE,
				VirtualAssetKey.mangekyoSharinganEyeDrop(), EMS_EYE_DROP_WINNING_BUCKETS, EMS_EYE_DROP_BUCKET_DENOMINATOR, "Mangekyo Sharingan Eye Drop", "Eternal Uchiha",
				-2733494));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KURAMA_REWARD_SITE,
				VirtualAssetKey.tailedBeastToken(), 200, 10000, "Tailed Beast Token", "Kurama", -42442, true));
		registerPersistentBossReward(v2Definitions, new PersistentBossRewardDefinition(2, KURAMA_WORLD_REWARD_SITE,
				VirtualAssetKey.tailedBeastToken(), 200, 10000, "Tailed Beast Token", "Kurama", -42442, true));
		// The v1 and v2 tables are separate maps, so a site can resolve to different definitions
		// depending on which table a caller reads.
		PERSISTENT_BOSS_REWARD_DEFINITIONS_V2 = Collections.unmodifiableMap(v2Definitions);

		ENHANCED_CLAN_WAVE_REROLL_BUCKETS = new int[]{50, 75, 100, 150};

		// Orders receipts by key alone, so two receipts with the same key compare as equal.
		RECEIPT_ORDER = (first, second) -> first.receiptKey.compareTo(second.receiptKey);

		// Orders by creation sequence, falling back to the receipt key on ties
		RECEIPT_SEQUENCE_ORDER = (first, second) -> {
			int sequenceOrder = Long.compare(first.createdSequence, second.createdSequence);
			return sequenceOrder != 0 ? sequenceOrder : first.receiptKey.compareTo(second.receiptKey);
		};
	}

	/**
	 * Unchecked exception that carries an ErrorCode, so callers can branch on the code rather than
	 * parse the message.
	 */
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

	/**
	 * Read-only copy of one activity entry, taken when the snapshot is built.
	 */
	public static final class ActivitySnapshot {
		private final UUID transactionId;
		private final long occurredAt;
		private final String type;
		private final String detail;

		private ActivitySnapshot(EconomyLedgerState.Activity activity) {
			this.transactionId = activity.transactionId;
			this.occurredAt = activity.occurredAt;
			this.type = activity.type;
			this.detail = activity.detail;
		}

		public UUID getTransactionId() {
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

	public static final class RevealSnapshot {
		private final UUID batchId;
		private final long createdAt;
		private final List<VirtualAssetKey> results;

		private RevealSnapshot(EconomyLedgerState.RevealBatch reveal) {
			this.batchId = reveal.batchId;
			this.createdAt = reveal.createdAt;
			// The results are copied before wrapping, so later changes to the batch's list do not
			// show through an existing snapshot.
			this.results = Collections.unmodifiableList(new ArrayList<>(reveal.results));
		}

		public UUID getBatchId() {
			return batchId;
		}

		public long getCreatedAt() {
			return createdAt;
		}

		public List<VirtualAssetKey> getResults() {
			return results;
		}
	}

	/**
	 * Read-only view of one account. A null account yields an empty snapshot with zero balances,
	 * no assets, no reveal and no trade rather than failing.
	 */
	public static final class AccountSnapshot {
		private final UUID playerId;
		private final long revision;
		private final long cc;
		private final long ryo;
		private final long reservedRyo;
		private final long reservedCc;
		private final boolean ccMigrated;
		private final int rinneganHistoryStacks;
		private final boolean rinneganBoostEnabled;
		private final Map<VirtualAssetKey, Long> assets;
		private final Map<VirtualAssetKey, Long> reservedAssets;
		private final RevealSnapshot reveal;
		private final UUID activeTradeId;
		private final List<ActivitySnapshot> activity;

		private AccountSnapshot(UUID playerId, EconomyLedgerState.Account account) {
			this.playerId = playerId;
			// These two fields are set before the null split because both branches need them.
			this.rinneganHistoryStacks = account == null ? 0 : account.rinneganHistoryStacks;
			// A missing account reports the Rinnegan boost as enabled, not disabled, so callers
			// see the same default as a fresh account would need to show.
			this.rinneganBoostEnabled = account == null || account.rinneganBoostEnabled;
			if (account == null) {
				// A revision of -1 marks an account that does not exist yet, so it can never equal
				// the revision of any stored account.
				this.revision = -1L;
				this.cc = 0L;
				this.ryo = 0L;
				this.reservedRyo = 0L;
				this.reservedCc = 0L;
				this.ccMigrated = false;
				this.assets = Collections.emptyMap();
				this.reservedAssets = Collections.emptyMap();
				this.reveal = null;
				this.activeTradeId = null;
				this.activity = Collections.emptyList();
			} else {
				this.revision = account.revision;
				this.cc = account.cc;
				this.ryo = account.ryo;
				this.reservedRyo = account.reservedRyo;
				this.reservedCc = account.reservedCc;
				this.ccMigrated = account.ccMigrated;
				this.assets = immutableAccountAssetMap(account.assets);
				this.reservedAssets = immutableAccountAssetMap(account.reservedAssets);
				// The snapshot reports no reveal at all when revealContainsTailedBeastBond matches
				// the pending batch, so such a batch is never shown to callers through this view.
				this.reveal = account.reveal == null || revealContainsTailedBeastBond(account.reveal) ? null
						: new RevealSnapshot(account.reveal);
				this.activeTradeId = account.activeTradeId;
				List<ActivitySnapshot> history = new ArrayList<>();
				for (EconomyLedgerState.Activity value : account.activity)
					history.add(new ActivitySnapshot(value));
				this.activity = Collections.unmodifiableList(history);
			}
		}

		public UUID getPlayerId() {
			return playerId;
		}

		public long getRevision() {
			return revision;
		}

		public long getCc() {
			return cc;
		}

		public long getRyo() {
			return ryo;
		}

		public long getReservedRyo() {
			return reservedRyo;
		}

		public long getReservedCc() {
			return reservedCc;
		}

		public int getRinneganHistoryStacks() {
			return rinneganHistoryStacks;
		}

		public boolean isRinneganBoostEnabled() {
			return rinneganBoostEnabled;
		}

		public boolean isCcMigrated() {
			return ccMigrated;
		}

		public Map<VirtualAssetKey, Long> getAssets() {
			return assets;
		}

		/**
		 * An asset absent from the map reads as a quantity of zero, never null.
		 */
		public long getAssetQuantity(VirtualAssetKey key) {
			Long quantity = assets.get(key);
			return quantity == null ? 0L : quantity;
		}

		public Map<VirtualAssetKey, Long> getReservedAssets() {
			return reservedAssets;
		}

		public RevealSnapshot getReveal() {
			return reveal;
		}

		public UUID getActiveTradeId() {
			return activeTradeId;
		}

		public List<ActivitySnapshot> getActivity() {
			return activity;
		}
	}

	/**
	 * Identity of an activity for equality checks: two activities with the same transaction id,
	 * type and detail are equal even if occurredAt differs. All three fields must be non-null, or
	 * equals and hashCode throw.
	 */
	private static final class ActivityIdentity {
		private final UUID transactionId;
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
			// Built from the same three fields as equals, so equal identities always hash alike.
			int result = transactionId.hashCode();
			result = 31 * result + type.hashCode();
			return 31 * result + detail.hashCode();
		}
	}

	/**
	 * Read-only copy of one side's offer in a trade.
	 */
	public static final class OfferSnapshot {
		private final Map<VirtualAssetKey, Long> assets;
		private final long offeredRyo;
		private final long offeredCc;
		private final long feeContribution;

		private OfferSnapshot(EconomyLedgerState.Offer offer) {
			this.assets = immutableAssetMap(offer.assets);
			this.offeredRyo = offer.offeredRyo;
			this.offeredCc = offer.offeredCc;
			this.feeContribution = offer.feeContribution;
		}

		public Map<VirtualAssetKey, Long> getAssets() {
			return assets;
		}

		public long getOfferedRyo() {
			return offeredRyo;
		}

		public long getOfferedCc() {
			return offeredCc;
		}

		public long getFeeContribution() {
			return feeContribution;
		}
	}

	/**
	 * Read-only view of a trade, taken when the snapshot is built.
	 */
	public static final class TradeSnapshot {
		private final UUID tradeId;
		private final UUID firstPlayer;
		private final UUID secondPlayer;
		private final String status;
		private final long revision;
		private final int priceVersion;
		private final long createdAt;
		private final long updatedAt;
		private final OfferSnapshot firstOffer;
		private final OfferSnapshot secondOffer;
		private final boolean firstLocked;
		private final boolean secondLocked;
		private final long requiredFee;
		private final UUID commitTransactionId;

		private TradeSnapshot(EconomyLedgerState.Trade trade) {
			this.tradeId = trade.tradeId;
			this.firstPlayer = trade.firstPlayer;
			this.secondPlayer = trade.secondPlayer;
			// Locale.ROOT keeps the lowercased status the same on every server locale, such as one
			// where "I" lowercases to a dotless i.
			this.status = trade.status.name().toLowerCase(Locale.ROOT);
			this.revision = trade.revision;
			this.priceVersion = trade.priceVersion;
			this.createdAt = trade.createdAt;
			this.updatedAt = trade.updatedAt;
			this.firstOffer = new OfferSnapshot(trade.firstOffer);
			this.secondOffer = new OfferSnapshot(trade.secondOffer);
			this.firstLocked = trade.firstLocked;
			this.secondLocked = trade.secondLocked;
			// The fee is computed from the trade when the snapshot is built, not read from a
			// stored field, so it reflects the offers at that moment.
			this.requiredFee = calculateTradeFee(trade);
			this.commitTransactionId = trade.commitTransactionId;
		}

		public UUID getTradeId() {
			return tradeId;
		}

		public UUID getFirstPlayer() {
			return firstPlayer;
		}

		public UUID getSecondPlayer() {
			return secondPlayer;
		}

		public String getStatus() {
			return status;
		}

		public long getRevision() {
			return revision;
		}

		public int getPriceVersion() {
			return priceVersion;
		}

		public long getCreatedAt() {
			return createdAt;
		}

		public long getUpdatedAt() {
			return updatedAt;
		}

		public OfferSnapshot getFirstOffer() {
			return firstOffer;
		}

		public OfferSnapshot getSecondOffer() {
			return secondOffer;
		}

		public boolean isFirstLocked() {
			return firstLocked;
		}

		public boolean isSecondLocked() {
			return secondLocked;
		}

		public long getRequiredFee() {
			return requiredFee;
		}

		public UUID getCommitTransactionId() {
			return commitTransactionId;
		}
	}

	/**
	 * Read-only view of a trade invitation.
	 */
	public static final class InvitationSnapshot {
		private final UUID invitationId;
		private final UUID sender;
		private final UUID recipient;
		private final long expiresAt;

		private InvitationSnapshot(EconomyLedgerState.Invitation invitation) {
			this(invitation.invitationId, invitation.sender, invitation.recipient, invitation.expiresAt);
		}

		/**
		 * Lets a snapshot be built from the four values directly, without an invitation state
		 * object.
		 */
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

	/**
	 * Outcome of one trade action, linking the request id to the transaction and reference ids it
	 * produced and the revision that resulted.
	 */
	public static final class TradeActionResult {
		private final UUID requestId;
		private final UUID transactionId;
		private final UUID referenceId;
		private final long revision;
		private final String outcome;

		private TradeActionResult(UUID requestId, UUID transactionId, UUID referenceId, long revision, String outcome) {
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

	public static final class IntentSnapshot {
		private final UUID intentId;
		private final String kind;
		private final UUID actor;
		private final UUID target;
		private final String productId;
		private final long amount;
		private final long price;
		private final long expiresAt;

		private IntentSnapshot(EconomyLedgerState.Intent intent) {
			this.intentId = intent.intentId;
			// Locale.ROOT keeps the lower-cased kind the same regardless of the default locale.
			// Under a Turkish locale, "I" would otherwise become a dotless i.
			this.kind = intent.kind.name().toLowerCase(Locale.ROOT);
			this.actor = intent.actor;
			this.target = intent.target;
			this.productId = intent.productId;
			this.amount = intent.amount;
			this.price = intent.price;
			this.expiresAt = intent.expiresAt;
		}

		public UUID getIntentId() {
			return intentId;
		}

		public String getKind() {
			return kind;
		}

		public UUID getActor() {
			return actor;
		}

		public UUID getTarget() {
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

	public static final class MarketDeliveryDescriptor {
		private final int schemaVersion;
		private final String itemRegistryId;
		private final int itemCount;

		private MarketDeliveryDescriptor(int schemaVersion, String itemRegistryId, int itemCount) {
			// Schema must be 1 to 1,000,000 inclusive. Zero and negatives are rejected.
			if (schemaVersion <= 0 || schemaVersion > MAX_MARKET_DELIVERY_SCHEMA)
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery schema is outside the allowed range.");
			this.schemaVersion = schemaVersion;
			this.itemRegistryId = normalizeItemRegistryId(itemRegistryId);
			// A delivery carries 1 to 64 items.
			if (itemCount <= 0 || itemCount > MAX_MARKET_DELIVERY_ITEM_COUNT)
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery item count is outside the allowed range.");
			this.itemCount = itemCount;
		}

		public static MarketDeliveryDescriptor of(int schemaVersion, String itemRegistryId, int itemCount) {
			return new MarketDeliveryDescriptor(schemaVersion, itemRegistryId, itemCount);
		}

		public static MarketDeliveryDescriptor parse(String detail) {
			if (detail == null || detail.length() > 512)
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery descriptor is missing or too long.");
			// A limit of -1 keeps trailing empty fields, so
			// "market_delivery:v1|schema=1|count=1|item=" still splits into four parts and reaches
			// item validation instead of failing on the part count. The 512-character cap is
			// checked before splitting.
			String[] parts = detail.split("\\|", -1);
			if (parts.length != 4 || !"market_delivery:v1".equals(parts[0]) || !parts[1].startsWith("schema=")
					|| !parts[2].startsWith("count=") || !parts[3].startsWith("item=")) {
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery descriptor is malformed.");
			}
			try {
				// The offsets 7, 6 and 5 are the lengths of "schema=", "count=" and "item=". They
				// must change with those prefixes in the check above and in serialize().
				int schema = Integer.parseInt(parts[1].substring(7));
				int count = Integer.parseInt(parts[2].substring(6));
				// Integer.parseInt accepts forms such as "+1" or "01", which pass the prefix
				// checks. Re-serializing the parsed fields and comparing with the input rejects
				// them: "schema=01" comes back as "schema=1". The same comparison rejects any item
				// id that normalizeItemRegistryId changes.
				MarketDeliveryDescriptor descriptor = new MarketDeliveryDescriptor(schema, parts[3].substring(5), count);
				// Only the exact serialized form is accepted
				if (!descriptor.serialize().equals(detail))
					throw error(ErrorCode.INVALID_REQUEST, "Market delivery descriptor is not canonical.");
				return descriptor;
			} catch (NumberFormatException exception) {
				// Numbers that overflow int or are empty, such as "count=", fail here rather than
				// in the range checks.
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery descriptor contains an invalid number.",
						exception);
			}
		}

		public int getSchemaVersion() {
			return schemaVersion;
		}

		public String getItemRegistryId() {
			return itemRegistryId;
		}

		public int getItemCount() {
			return itemCount;
		}

		/**
		 * parse accepts only strings this method produces, so any change to this format also
		 * changes what parse accepts.
		 */
		public String serialize() {
			return "market_delivery:v1|schema=" + schemaVersion + "|count=" + itemCount + "|item="
					+ itemRegistryId;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			// A null argument fails this instanceof test and returns false.
			if (!(other instanceof MarketDeliveryDescriptor descriptor))
				return false;
			return schemaVersion == descriptor.schemaVersion && itemCount == descriptor.itemCount
					&& itemRegistryId.equals(descriptor.itemRegistryId);
		}

		@Override
		public int hashCode() {
			int result = schemaVersion;
			// This combines the same three fields compared in equals, so equal descriptors hash
			// alike.
			result = 31 * result + itemRegistryId.hashCode();
			result = 31 * result + itemCount;
			return result;
		}

		@Override
		public String toString() {
			return serialize();
		}
	}

	public static final class ReceiptSnapshot {
		private final String receiptKey;
		private final String kind;
		private final String status;
		private final UUID transactionId;
		private final UUID actor;
		private final UUID target;
		private final long createdSequence;
		private final long amount;
		private final long cost;
		private final boolean successful;
		private final VirtualAssetKey asset;
		private final String detail;
		private final List<VirtualAssetKey> results;
		private final MarketDeliveryDescriptor marketDelivery;

		private ReceiptSnapshot(EconomyLedgerState.Receipt receipt) {
			this.receiptKey = receipt.receiptKey;
			// Kind and status are lower-cased with Locale.ROOT so the same receipt yields the same
			// strings on every machine.
			this.kind = receipt.kind.name().toLowerCase(Locale.ROOT);
			this.status = receipt.status.name().toLowerCase(Locale.ROOT);
			this.transactionId = receipt.transactionId;
			this.actor = receipt.actor;
			this.target = receipt.target;
			this.createdSequence = receipt.createdSequence;
			this.amount = receipt.amount;
			this.cost = receipt.cost;
			this.successful = receipt.successful;
			this.asset = receipt.asset;
			this.detail = receipt.detail;
			// The results are copied and wrapped, so later changes to the receipt's list do not
			// show through the snapshot.
			this.results = Collections.unmodifiableList(new ArrayList<>(receipt.results));
			// Only MARKET_PURCHASE receipts have their detail parsed. A stored detail in a
			// non-canonical form makes building the snapshot throw INVALID_REQUEST. For every
			// other kind, getMarketDelivery() returns null.
			this.marketDelivery = receipt.kind == EconomyLedgerState.ReceiptKind.MARKET_PURCHASE
					? MarketDeliveryDescriptor.parse(receipt.detail)
					: null;
		}

		public String getReceiptKey() {
			return receiptKey;
		}

		public String getKind() {
			return kind;
		}

		public String getStatus() {
			return status;
		}

		public UUID getTransactionId() {
			return transactionId;
		}

		public UUID getActor() {
			return actor;
		}

		public UUID getTarget() {
			return target;
		}

		public long getCreatedSequence() {
			return createdSequence;
		}

		public long getAmount() {
			return amount;
		}

		public long getCost() {
			return cost;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public VirtualAssetKey getAsset() {
			return asset;
		}

		public String getDetail() {
			return detail;
		}

		public List<VirtualAssetKey> getResults() {
			return results;
		}

		public MarketDeliveryDescriptor getMarketDelivery() {
			return marketDelivery;
		}
	}

	/**
	 * Immutable configuration for one boss-scoped chance to receive a reward asset, with an optional
	 * guaranteed bonus asset.
	 */
	public static final class PersistentBossRewardDefinition {
		private final int schemaVersion; private final String siteId;
		private final VirtualAssetKey asset;
		private final int winningBuckets; private final int bucketDenominator;
		private final String rewardDisplayName; private final String dropSourceName; private final int notificationColor;
		private final boolean dropChanceHidden;
		private final VirtualAssetKey guaranteedBonusAsset;
		private final String guaranteedBonusDisplayName;

		private PersistentBossRewardDefinition(int schemaVersion, String siteId, VirtualAssetKey asset, int winningBuckets,
											   int bucketDenominator, String rewardDisplayName, String dropSourceName,
												  int notificationColor) {
			this(schemaVersion, siteId, asset, winningBuckets, bucketDenominator, rewardDisplayName, dropSourceName,
					notificationColor, false, null, null);
		}

		private PersistentBossRewardDefinition(int schemaVersion, String siteId, VirtualAssetKey asset, int winningBuckets,
											   int bucketDenominator, String rewardDisplayName, String dropSourceName,
											   int notificationColor, VirtualAssetKey guaranteedBonusAsset,
											   String guaranteedBonusDisplayName) {
			this(schemaVersion, siteId, asset, winningBuckets, bucketDenominator, rewardDisplayName, dropSourceName,
					notificationColor, false, guaranteedBonusAsset, guaranteedBonusDisplayName);
		}

		private PersistentBossRewardDefinition(int schemaVersion, String siteId, VirtualAssetKey asset, int winningBuckets,
											   int bucketDenominator, String rewardDisplayName, String dropSourceName,
											   int notificationColor, boolean dropChanceHidden) {
			this(schemaVersion, siteId, asset, winningBuckets, bucketDenominator, rewardDisplayName, dropSourceName,
					notificationColor, dropChanceHidden, null, null);
		}

		private PersistentBossRewardDefinition(int schemaVersion, String siteId, VirtualAssetKey asset, int winningBuckets,
											   int bucketDenominator, String rewardDisplayName, String dropSourceName,
												  int notificationColor, boolean dropChanceHidden,
												  VirtualAssetKey guaranteedBonusAsset, String guaranteedBonusDisplayName) {
			// Only schema versions 1 and 2 are accepted. The version also becomes part of every
			// detail string built from rewardDomain().
			if (schemaVersion != 1 && schemaVersion != 2)
				throw new IllegalArgumentException("Unknown persistent boss reward schema.");
			this.schemaVersion = schemaVersion;
			this.siteId = validatePersistentBossRewardSiteId(siteId); validatePersistentBossRewardAsset(asset);
			// The denominator must be 2 to 1,000,000, and the winning buckets 1 to the
			// denominator. Winning buckets equal to the denominator makes the drop certain. For
			// example, 1 of 4 gives getDropChance() 0.25.
			if (bucketDenominator <= 1 || bucketDenominator > MAX_REWARD_BUCKET_DENOMINATOR || winningBuckets <= 0
					|| winningBuckets > bucketDenominator)
				throw new IllegalArgumentException(
						"Persistent boss reward chance requires 0 < wins <= denominator <= 1000000.");
			this.asset = asset; this.winningBuckets = winningBuckets;
			this.bucketDenominator = bucketDenominator;
			this.rewardDisplayName = requireRewardLabel(rewardDisplayName, "reward display name");
			this.dropSourceName = requireRewardLabel(dropSourceName, "drop source name");
			this.notificationColor = notificationColor;
			this.dropChanceHidden = dropChanceHidden;
			// With no bonus asset, a bonus label is an error rather than being ignored.
			if (guaranteedBonusAsset == null) {
				if (guaranteedBonusDisplayName != null)
					throw new IllegalArgumentException("A guaranteed boss-reward label requires an asset.");
				this.guaranteedBonusAsset = null; this.guaranteedBonusDisplayName = null;
			} else {
				validatePersistentBossRewardAsset(guaranteedBonusAsset);
				// The guaranteed bonus may not be the same key as the rolled reward.
				if (guaranteedBonusAsset.equals(asset))
					throw new IllegalArgumentException("A guaranteed boss bonus must differ from the rolled reward.");
				this.guaranteedBonusAsset = guaranteedBonusAsset;
				this.guaranteedBonusDisplayName = requireRewardLabel(guaranteedBonusDisplayName,
						"guaranteed bonus display name");
			}
		}

		private static void validatePersistentBossRewardAsset(VirtualAssetKey asset) {
			if (asset == null || (asset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA
					&& asset.getKind() != VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT
					&& asset.getKind() != VirtualAssetKey.Kind.TAILED_BEAST_TOKEN
					&& asset.getKind() != VirtualAssetKey.Kind.PROGRESSION_ITEM))
				throw new IllegalArgumentException(
						"Persistent boss rewards require resolved enhanced DNA, a clan reroll credit, a progression item, or a Tailed Beast Token.");
			// The return value is unused. For an ENHANCED_DNA key, only the catalog lookup is
			// wanted here.
			if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
				EnhancedEconomyCatalog.getDnaEntry(asset);
		}

		public String getSiteId() { return siteId; }

		public int getSchemaVersion() { return schemaVersion; }

		public VirtualAssetKey getAsset() { return asset; }

		public int getWinningBuckets() { return winningBuckets; }

		public int getBucketDenominator() { return bucketDenominator; }

		public String getRewardDisplayName() { return rewardDisplayName; }

		public String getDropSourceName() { return dropSourceName; }

		public int getNotificationColor() { return notificationColor; }

		public boolean isDropChanceHidden() { return dropChanceHidden; }

		public VirtualAssetKey getGuaranteedBonusAsset() { return guaranteedBonusAsset; }
		public String getGuaranteedBonusDisplayName() { return guaranteedBonusDisplayName; }

		public double getDropChance() { return winningBuckets / (double) bucketDenominator; }

		/**
		 * The detail strings are keyed by site and schema. Site "arena" at schema 2 gives
		 * "arena:v2:resolved:", "arena:v2:retired_lore_policy:" and "arena:v2:cancelled". Changing
		 * the schema therefore changes every one of them.
		 */
		private String rewardDomain() { return siteId + ":v" + schemaVersion; }
		private String resolvedDetailPrefix() { return rewardDomain() + ":resolved:"; }
		private String retiredDetailPrefix() { return rewardDomain() + ":retired_lore_policy:"; }
		private String cancelledDetail() { return rewardDomain() + ":cancelled"; }
	}

	public static final class PersistentBossRewardSnapshot implements PersistentBossTerminalSnapshot {
		private final PersistentBossRewardDefinition definition;
		private final UUID encounterId;
		private final String receiptKey;
		private final UUID transactionId; private final UUID actorId; private final UUID killerId;
		private final boolean cancelled; private final int rollBucket; private final boolean awarded;
		private final long resolvedGameTick;

		private PersistentBossRewardSnapshot(PersistentBossRewardDefinition definition, UUID encounterId,
											 EconomyLedgerState.Receipt receipt, boolean cancelled, int rollBucket) {
			this.definition = definition; this.encounterId = encounterId; this.receiptKey = receipt.receiptKey;
			this.transactionId = receipt.transactionId; this.actorId = receipt.actor;
			// A cancelled encounter has no killer, even though the receipt still has an actor.
			this.killerId = cancelled ? null : receipt.actor; this.cancelled = cancelled;
			this.rollBucket = rollBucket;
			// A roll wins when it falls in [0, winningBuckets). With 3 winning buckets out of 100,
			// buckets 0, 1 and 2 award, a 3% chance. A negative bucket, or a cancelled encounter,
			// never awards.
			this.awarded = !cancelled && receipt.successful && rollBucket >= 0
					&& rollBucket < definition.getWinningBuckets();
			// The resolution tick is stored in the receipt's cost field. A negative value reads as
			// 0.
			this.resolvedGameTick = Math.max(0L, receipt.cost);
		}

		public PersistentBossRewardDefinition getDefinition() { return definition; }

		public String getSiteId() { return definition.getSiteId(); }

		public VirtualAssetKey getAsset() { return definition.getAsset(); }

		public UUID getEncounterId() { return encounterId; }

		public String getReceiptKey() { return receiptKey; }

		public UUID getTransactionId() { return transactionId; }

		public UUID getActorId() { return actorId; }

		public UUID getKillerId() { return killerId; }

		public boolean isResolved() { return !cancelled; }

		public boolean isCancelled() { return cancelled; }

		public int getRollBucket() { return rollBucket; }

		public boolean isAwarded() { return awarded; }

		public long getResolvedGameTick() { return resolvedGameTick; }

		public int getSchemaVersion() { return definition.getSchemaVersion(); }
	}

	public static final class PersistentBossParticipantRow {
		private final UUID playerId;
		private final long damageUnits;

		public PersistentBossParticipantRow(UUID playerId, long damageUnits) {
			if (playerId == null)
				throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant UUID is required.");
			// Participants with zero or negative damage are rejected, so every accepted row adds
			// to the total.
			if (damageUnits <= 0L)
				throw error(ErrorCode.INVALID_REQUEST, "Boss reward participant damage must be positive.");
			this.playerId = playerId;
			this.damageUnits = damageUnits;
		}

		public UUID getPlayerId() { return playerId; }
		public long getDamageUnits() { return damageUnits; }
	}

	public static final class PersistentBossParticipantRewardSnapshot {
		private final UUID playerId;
		private final long damageUnits;
		private final long totalDamageUnits;
		private final int rollBucket;
		private final boolean awarded;

		private PersistentBossParticipantRewardSnapshot(UUID playerId, long damageUnits, long totalDamageUnits,
				int rollBucket, boolean awarded) {
			this.playerId = playerId;
			this.damageUnits = damageUnits;
			this.totalDamageUnits = totalDamageUnits;
			this.rollBucket = rollBucket;
			this.awarded = awarded;
		}

		public UUID getPlayerId() { return playerId; }
		public long getDamageUnits() { return damageUnits; }
		public long getTotalDamageUnits() { return totalDamageUnits; }
		public int getRollBucket() { return rollBucket; }
		public boolean isAwarded() { return awarded; }
		public double getDamageShare() {
			// A total of zero or less yields a share of 0 instead of dividing by zero. For
			// example, 250 of 1000 damage units is a share of 0.25.
			return totalDamageUnits <= 0L ? 0.0D : damageUnits / (double) totalDamageUnits;
		}
	}

	/**
	 * Boss reward settlement covering every recorded participant, each with its own roll result.
	 */
	public static final class PersistentBossRewardSettlementSnapshot implements PersistentBossTerminalSnapshot {
		private final PersistentBossRewardDefinition definition;
		private final UUID encounterId;
		private final String receiptKey;
		private final UUID transactionId;
		private final UUID actorId;
		private final UUID killerId;
		private final boolean cancelled;
		private final long totalDamageUnits;
		private final List<PersistentBossParticipantRewardSnapshot> participants;
		private final long resolvedGameTick;

		private PersistentBossRewardSettlementSnapshot(PersistentBossRewardDefinition definition, UUID encounterId,
				EconomyLedgerState.Receipt receipt, boolean cancelled, long totalDamageUnits,
				List<PersistentBossParticipantRewardSnapshot> participants) {
			this.definition = definition;
			this.encounterId = encounterId;
			this.receiptKey = receipt.receiptKey;
			this.transactionId = receipt.transactionId;
			this.actorId = receipt.actor;
			// As in the single-roll snapshot, cancellation clears the killer while the actor stays
			// set.
			this.killerId = cancelled ? null : receipt.actor;
			this.cancelled = cancelled;
			this.totalDamageUnits = totalDamageUnits;
			// The participant list is copied, so changes to the caller's list after construction
			// are not seen.
			this.participants = Collections.unmodifiableList(new ArrayList<>(participants));
			this.resolvedGameTick = Math.max(0L, receipt.cost);
		}

		public PersistentBossRewardDefinition getDefinition() { return definition; }
		public String getSiteId() { return definition.getSiteId(); }
		public VirtualAssetKey getAsset() { return definition.getAsset(); }
		public UUID getEncounterId() { return encounterId; }
		public String getReceiptKey() { return receiptKey; }
		public UUID getTransactionId() { return transactionId; }
		public UUID getActorId() { return actorId; }
		public UUID getKillerId() { return killerId; }
		public boolean isResolved() { return !cancelled; }
		public boolean isCancelled() { return cancelled; }
		public long getTotalDamageUnits() { return totalDamageUnits; }
		public List<PersistentBossParticipantRewardSnapshot> getParticipants() { return participants; }

		/**
		 * This counts the participants whose own roll awarded. It can range from 0 to the number
		 * of participants.
		 */
		public int getAwardedCount() {
			int awarded = 0;
			for (PersistentBossParticipantRewardSnapshot participant : participants)
				awarded += participant.isAwarded() ? 1 : 0;
			return awarded;
		}

		public boolean isAnyAwarded() {
			return getAwardedCount() > 0;
		}

		public long getResolvedGameTick() { return resolvedGameTick; }
		public int getSchemaVersion() { return definition.getSchemaVersion(); }
	}

	/**
	 * Copy of a persistent boss reward snapshot without its definition.
	 */
	public static final class EnhancedClanWorldBossRewardSnapshot {
		private final UUID encounterId;
		private final String receiptKey;
		private final UUID transactionId;
		private final UUID actorId;
		private final UUID killerId;
		private final boolean cancelled;
		private final int rollBucket;
		private final boolean awarded;
		private final long resolvedGameTick;

		/**
		 * This copies every field except the definition, so the copy does not expose site, asset
		 * or chance.
		 */
		EnhancedClanWorldBossRewardSnapshot(PersistentBossRewardSnapshot snapshot) {
			this.encounterId = snapshot.getEncounterId();
			this.receiptKey = snapshot.getReceiptKey();
			this.transactionId = snapshot.getTransactionId();
			this.actorId = snapshot.getActorId();
			this.killerId = snapshot.getKillerId();
			this.cancelled = snapshot.isCancelled();
			this.rollBucket = snapshot.getRollBucket();
			this.awarded = snapshot.isAwarded();
			this.resolvedGameTick = snapshot.getResolvedGameTick();
		}

		public UUID getEncounterId() { return encounterId; }
		public String getReceiptKey() { return receiptKey; }
		public UUID getTransactionId() { return transactionId; }
		public UUID getActorId() { return actorId; }
		public UUID getKillerId() { return killerId; }
		public boolean isResolved() { return !cancelled; }
		public boolean isCancelled() { return cancelled; }
		public int getRollBucket() { return rollBucket; }
		public boolean isAwarded() { return awarded; }
		public long getResolvedGameTick() { return resolvedGameTick; }
	}

	public static final class MetricsSnapshot {
		private final long ryoMinted; private final long ryoSunk;
		private final long ccMinted; private final long ccSpent;
		/**
		 * The totals are read once here. Later ledger activity does not change an existing
		 * snapshot.
		 */
		private MetricsSnapshot(EconomyLedgerState state) {
			this.ryoMinted = state.totalRyoMinted; this.ryoSunk = state.totalRyoSunk;
			this.ccMinted = state.totalCcMinted; this.ccSpent = state.totalCcSpent;
		}
		public long getRyoMinted() { return ryoMinted; }
		public long getRyoSunk() { return ryoSunk; }
		public long getCcMinted() { return ccMinted; }
		public long getCcSpent() { return ccSpent; }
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

	/**
	 * The key embeds every identity field, so a different epoch or level pair yields a distinct
	 * receipt. Example: epoch 3 from level 1 to 2 gives
	 * "facility-upgrade:<facility>:3:1:2:<player>".
	 */
	public static String facilityUpgradeReceiptKey(UUID playerId, UUID facilityId, long upgradeEpoch,
			int sourceUpgradeLevel, int targetUpgradeLevel) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		if (upgradeEpoch < 0L) throw error(ErrorCode.INVALID_REQUEST, "Facility upgrade epoch cannot be negative.");
		requireFacilityUpgradeTransition(sourceUpgradeLevel, targetUpgradeLevel);
		return "facility-upgrade:" + facilityId + ":" + upgradeEpoch + ":" + sourceUpgradeLevel + ":"
				+ targetUpgradeLevel + ":" + playerId;
	}

	/**
	 * This is the first step of a two-step repair payment: it reserves ryoCost under a
	 * PENDING_DELIVERY receipt. commitRyoForFacilityRepair later sinks it. Repeating the call with
	 * identical data returns the existing receipt.
	 */
	public ReceiptSnapshot debitRyoForFacilityRepair(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel, long ryoCost, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		requireAmount(ryoCost, 9000000000000000L, false, "facility repair Ryo cost");
		final String key = facilityRepairReceiptKey(playerId, facilityId, repairGeneration, tierEpoch,
				tierLevel);
		final String detail = "facility:" + facilityId + ":repair-generation:" + repairGeneration
				+ ":tier-epoch:" + tierEpoch + ":tier:" + tierLevel;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			// && binds tighter than ||, so this status clause is true only when the stored receipt
			// is neither PENDING_DELIVERY nor COMPLETE. Any other mismatch in actor, kind, cost,
			// detail or the unused target, asset and results fields means the key was reused with
			// different data.
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_REPAIR
					|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
							&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
					|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair receipt was reused with different debit data.");
			}
			return new ReceiptSnapshot(prior);
		}
		final EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account == null || account.ryo < ryoCost) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility repair.");
		}
		commitBounded("facility_repair_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Account current = candidate.account(playerId);
						// Funds were already checked against the live state above. The candidate
						// is checked again here so the debit only relies on the state it modifies.
						if (current.ryo < ryoCost) {
							throw error(ErrorCode.INSUFFICIENT_RYO,
									"Insufficient available Ryo for the facility repair.");
						}
						// Available Ryo moves into reservedRyo, so the total held is unchanged
						// until commit. Example: ryo 500 with cost 200 becomes ryo 300 and
						// reservedRyo +200.
						current.ryo -= ryoCost;
						current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost,
								9000000000000000L, "reserved facility-repair Ryo");
						EconomyLedgerState.Receipt receipt = baseReceipt(key,
								EconomyLedgerState.ReceiptKind.FACILITY_REPAIR,
								EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
						receipt.amount = 1L;
						receipt.cost = ryoCost;
						receipt.successful = true;
						receipt.detail = detail;
						candidate.receipts.put(key, receipt);
						current.addActivity(activity(transactionId, now, "facility_repair_ryo_reserved",
								detail + "; secured:" + ryoCost));
					}
				});
		// The result is read back from the ledger after the commit rather than built from the
		// mutation's local receipt.
		return getReceipt(key);
	}

	public ReceiptSnapshot commitRyoForFacilityRepair(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel, long ryoCost, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		requireAmount(ryoCost, 9000000000000000L, false, "facility repair Ryo cost");
		final String key = facilityRepairReceiptKey(playerId, facilityId, repairGeneration, tierEpoch,
				tierLevel);
		final String detail = "facility:" + facilityId + ":repair-generation:" + repairGeneration
				+ ":tier-epoch:" + tierEpoch + ":tier:" + tierLevel;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		// Commit requires the matching reserve receipt. A missing receipt is reported as
		// REPLAY_CONFLICT, not as a not-found error.
		if (prior == null || !prior.actor.equals(playerId)
				|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_REPAIR
				|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
						&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
				|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
				|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
				|| !prior.detail.equals(detail)) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair escrow does not match the requested settlement.");
		}
		// Settling a receipt that is already COMPLETE returns it without sinking the cost a second
		// time.
		if (prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE) return new ReceiptSnapshot(prior);
		commitBounded("facility_repair_ryo_commit", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						// The receipt is modified on a copy and then put back, so the object read
						// from the candidate is never changed in place.
						EconomyLedgerState.Receipt currentReceipt = candidate.receipts.get(key).copy();
						if (currentReceipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
							throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair escrow is no longer pending.");
						}
						EconomyLedgerState.Account current = candidate.account(playerId);
						// A pending receipt's cost should always still sit in reservedRyo. A
						// shortfall is an internal inconsistency, so it throws
						// IllegalStateException rather than a ledger ErrorCode.
						if (current.reservedRyo < ryoCost) {
							throw new IllegalStateException("Reserved facility-repair Ryo underflow.");
						}
						current.reservedRyo -= ryoCost;
						// On commit the reserved Ryo leaves the player entirely and is counted in
						// totalRyoSunk, capped at 9000000000000000.
						candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost,
								9000000000000000L, "total Ryo sunk");
						currentReceipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE;
						currentReceipt.transactionId = transactionId;
						candidate.receipts.put(key, currentReceipt);
						current.addActivity(activity(transactionId, now, "facility_repair_ryo_committed",
								detail + "; cost:" + ryoCost));
					}
				});
		return getReceipt(key);
	}

	public static String facilityRepairReceiptKey(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		// Each repair generation, tier epoch and tier level gets its own receipt, so repeating the
		// same repair maps to the same key.
		return "facility-repair:" + facilityId + ":" + repairGeneration + ":" + tierEpoch + ":" + tierLevel
				+ ":" + playerId;
	}

	public ReceiptSnapshot debitRyoForFacilityDefense(UUID playerId, UUID facilityId, long operationEpoch,
			String operation, long ryoCost, long now) {
		return facilityDefenseRyoTransition(playerId, facilityId, operationEpoch, operation, ryoCost, now,
				false);
	}

	public ReceiptSnapshot commitRyoForFacilityDefense(UUID playerId, UUID facilityId, long operationEpoch,
			String operation, long ryoCost, long now) {
		return facilityDefenseRyoTransition(playerId, facilityId, operationEpoch, operation, ryoCost, now,
				true);
	}

	/**
	 * settle false reserves Ryo and settle true commits a prior reserve. A replayed reserve
	 * returns the stored receipt whether it is pending or complete.
	 */
	private ReceiptSnapshot facilityDefenseRyoTransition(UUID playerId, UUID facilityId,
			long operationEpoch, String operation, long ryoCost, long now, boolean settle) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityDefenseIdentity(operationEpoch, operation);
		requireAmount(ryoCost, 9000000000000000L, true, "facility defense Ryo cost");
		final String key = facilityDefenseReceiptKey(playerId, facilityId, operationEpoch, operation);
		final String detail = "facility:" + facilityId + ":defense-epoch:" + operationEpoch
				+ ":operation:" + operation;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_DEFENSE
					|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
							&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
					|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense receipt was reused with different debit data.");
			}
			if (!settle || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE) {
				return new ReceiptSnapshot(prior);
			}
		} else if (settle) {
			// Settlement without a prior reserve is rejected, so nothing is sunk that was never
			// held.
			throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense escrow is missing for settlement.");
		}
		if (!settle) {
			EconomyLedgerState.Account account = state.findAccount(playerId);
			// A zero cost passes this pre-check even when the player has no account.
			if (ryoCost > 0L && (account == null || account.ryo < ryoCost)) {
				throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility defense purchase.");
			}
			commitBounded("facility_defense_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
					java.util.Collections.singleton(key), new Mutation() {
						@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
							EconomyLedgerState.Account current = candidate.account(playerId);
							if (current.ryo < ryoCost) {
								throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility defense purchase.");
							}
							current.ryo -= ryoCost;
							current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost,
									9000000000000000L, "reserved facility-defense Ryo");
							EconomyLedgerState.Receipt receipt = baseReceipt(key,
									EconomyLedgerState.ReceiptKind.FACILITY_DEFENSE,
									EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
							receipt.amount = 1L;
							receipt.cost = ryoCost;
							receipt.successful = true;
							receipt.detail = detail;
							candidate.receipts.put(key, receipt);
							current.addActivity(activity(transactionId, now, "facility_defense_ryo_reserved", detail + "; secured:" + ryoCost));
						}
					});
			return getReceipt(key);
		}
		commitBounded("facility_defense_ryo_commit", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Receipt currentReceipt = candidate.receipts.get(key).copy();
						if (currentReceipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
							throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense escrow is no longer pending.");
						}
						EconomyLedgerState.Account current = candidate.account(playerId);
						if (current.reservedRyo < ryoCost) throw new IllegalStateException("Reserved facility-defense Ryo underflow.");
						current.reservedRyo -= ryoCost;
						candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost, 9000000000000000L, "total Ryo sunk");
						currentReceipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE;
						currentReceipt.transactionId = transactionId;
						candidate.receipts.put(key, currentReceipt);
						current.addActivity(activity(transactionId, now, "facility_defense_ryo_committed", detail + "; cost:" + ryoCost));
					}
				});
		return getReceipt(key);
	}

	public ReceiptSnapshot reserveRyoForVillageRogue(UUID playerId, long rogueEpoch, String village, long ryoCost, long now) {
		requireServerThread(); requireWritable(); requireUuid(playerId, "player");
		requireAmount(ryoCost, 9000000000000000L, true, "go-rogue Ryo cost");
		final String key = villageRogueReceiptKey(playerId, rogueEpoch);
		final String detail = villageRogueDetail(village, rogueEpoch);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			// This replay check ignores status, so a second reserve after a refund returns the
			// FAILED receipt instead of holding Ryo again. A new hold needs a new rogueEpoch.
			if (!prior.actor.equals(playerId) || prior.kind != EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE || prior.cost != ryoCost || !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue receipt was reused with different data.");
			}
			return new ReceiptSnapshot(prior);
		}
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (ryoCost > 0L && (account == null || account.ryo < ryoCost)) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo to go rogue.");
		}
		commitBounded("village_rogue_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() { @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
					EconomyLedgerState.Account current = candidate.account(playerId);
					if (current.ryo < ryoCost) throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo to go rogue.");
					current.ryo -= ryoCost;
					current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost, 9000000000000000L, "reserved go-rogue Ryo");
					EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE, EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
					receipt.amount = 1L; receipt.cost = ryoCost; receipt.successful = true; receipt.detail = detail;
					candidate.receipts.put(key, receipt);
					current.addActivity(activity(transactionId, now, "village_rogue_ryo_reserved", detail + "; held:" + ryoCost));
				}});
		return getReceipt(key);
	}

	public ReceiptSnapshot commitRyoForVillageRogue(UUID playerId, long rogueEpoch, long now) {
		return settleVillageRogue(playerId, rogueEpoch, now, true);
	}

	public ReceiptSnapshot refundRyoForVillageRogue(UUID playerId, long rogueEpoch, long now) {
		return settleVillageRogue(playerId, rogueEpoch, now, false);
	}

	/**
	 * sink true commits the go-rogue hold and sink false refunds it. Both require a
	 * PENDING_DELIVERY receipt created by reserveRyoForVillageRogue.
	 */
	private ReceiptSnapshot settleVillageRogue(UUID playerId, long rogueEpoch, long now, boolean sink) {
		requireServerThread(); requireWritable(); requireUuid(playerId, "player");
		final String key = villageRogueReceiptKey(playerId, rogueEpoch);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior == null || !prior.actor.equals(playerId) || prior.kind != EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow is missing.");
		}
		if (prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
			// Repeating the same settlement returns the stored receipt. Settling the other way
			// after a commit or refund is a conflict.
			boolean same = sink ? prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE : prior.status == EconomyLedgerState.ReceiptStatus.FAILED;
			if (!same) throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow was already settled the other way.");
			return new ReceiptSnapshot(prior);
		}
		commitBounded(sink ? "village_rogue_ryo_commit" : "village_rogue_ryo_refund", singleton(playerId),
				java.util.Collections.emptySet(), java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Receipt receipt = candidate.receipts.get(key).copy();
						if (receipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow is no longer pending.");
						// The cost comes from the stored receipt, not the caller, so commit and
						// refund need no cost argument and cannot settle a different amount.
						EconomyLedgerState.Account current = candidate.account(playerId); long cost = receipt.cost;
						if (current.reservedRyo < cost) throw new IllegalStateException("Reserved go-rogue Ryo underflow.");
						current.reservedRyo -= cost;
						// A refund returns the held cost to available Ryo and marks the receipt
						// FAILED and unsuccessful. A commit leaves ryo untouched and only adds to
						// totalRyoSunk.
						if (sink) { candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, cost, 9000000000000000L, "total Ryo sunk"); receipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE; }
						else { current.ryo = checkedCappedAdd(current.ryo, cost, 9000000000000000L, "refunded go-rogue Ryo"); receipt.status = EconomyLedgerState.ReceiptStatus.FAILED; receipt.successful = false; }
						receipt.transactionId = transactionId; candidate.receipts.put(key, receipt);
						current.addActivity(activity(transactionId, now, sink ? "village_rogue_ryo_committed" : "village_rogue_ryo_refunded", receipt.detail + "; cost:" + cost));
					}});
		return getReceipt(key);
	}

	public static String villageRogueReceiptKey(UUID playerId, long rogueEpoch) {
		requireUuid(playerId, "player");
		// This is the only epoch check on the go-rogue paths. Negative epochs are rejected before
		// any key exists.
		if (rogueEpoch < 0L) throw error(ErrorCode.INVALID_REQUEST, "Go-rogue epoch must not be negative.");
		return "village-rogue:" + rogueEpoch + ":" + playerId;
	}

	private static String villageRogueDetail(String village, long rogueEpoch) {
		// A null village is treated as empty and rejected. Case is kept, so "Leaf" and "leaf"
		// produce different details and conflict on replay.
		String v = village == null ? "" : village.trim();
		// The village must be 1 to 32 ASCII letters after trimming.
		if (v.isEmpty() || v.length() > 32 || !v.matches("[A-Za-z]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Go-rogue village is not canonical.");
		}
		return "village:" + v + ":rogue-epoch:" + rogueEpoch;
	}

	public static String facilityDefenseReceiptKey(UUID playerId, UUID facilityId, long operationEpoch,
			String operation) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		String canonicalOperation = requireFacilityDefenseIdentity(operationEpoch, operation);
		return "facility-defense:" + facilityId + ":" + canonicalOperation + ":" + operationEpoch + ":" + playerId;
	}

	private static String requireFacilityDefenseIdentity(long operationEpoch, String operation) {
		final String canonical = operation == null ? "" : operation.trim();
		if (operationEpoch < 0L || canonical.isEmpty() || canonical.length() > 44
				|| !canonical.equals(operation) || !canonical.matches("[a-z0-9_.-]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Facility defense operation identity is not canonical.");
		}
		return canonical;
	}

	private static void requireFacilityRepairIdentity(long repairGeneration, long tierEpoch, int tierLevel) {
		// tierLevel must be 0 to 3, and both counters must be non-negative.
		if (repairGeneration < 0L || tierEpoch < 0L || tierLevel < 0 || tierLevel > 3) {
			throw error(ErrorCode.INVALID_REQUEST, "Facility repair identity is outside the canonical range.");
		}
	}

    /**
     * Idempotent Ryo credit. A repeated call with the same receipt key and the same data returns
     * the stored receipt without crediting again.
     */
    private ReceiptSnapshot grantRyo(UUID playerId, long amount, String deterministicReceiptKey,
            EconomyLedgerState.ReceiptKind kind, String source, long now, String activityType) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireAmount(amount, 9000000000000000L, true, "Ryo grant");
        String key = normalizeReceiptKey(deterministicReceiptKey);
        String detail = normalizeDetail(source);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            requireReceiptMatch(prior, playerId, amount, detail);
            // Beyond requireReceiptMatch, the stored receipt must be a complete, successful plain
            // grant of the same kind with no asset, target, cost or results. Anything else under
            // this key is a conflict.
            if (prior.kind != kind || prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || !prior.successful || prior.asset != null || prior.target != null
                    || prior.cost != 0L || !prior.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Receipt key does not describe the same Ryo grant.");
            }
            return new ReceiptSnapshot(prior);
        }

        Mutation grantMutation = new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account account = candidate.account(playerId);
                // A zero grant still writes a receipt and an activity entry but leaves the balance
                // untouched.
                if (amount > 0L) account.creditRyo(amount);
                // checkedCappedAdd keeps the running total at or below 9,000,000,000,000,000.
                candidate.totalRyoMinted = checkedCappedAdd(candidate.totalRyoMinted, amount,
                        9000000000000000L, "total Ryo minted");
                EconomyLedgerState.Receipt receipt = baseReceipt(key, kind,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = amount;
                receipt.successful = true;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                account.addActivity(activity(transactionId, now, activityType, amount + " Ryo: " + detail));
            }
        };
        // Mission Ryo commits through its own path. Every other kind locks only this player's
        // account and this receipt key, and touches no intents.
        if (kind == EconomyLedgerState.ReceiptKind.MISSION_RYO) {
            commitMissionRyoReceipt("ryo_grant:" + detail, playerId, amount, key, detail,
                    now, activityType, grantMutation);
        } else {
            commitBounded("ryo_grant:" + detail, singleton(playerId),
                    Collections.<UUID>emptySet(), Collections.singleton(key), grantMutation);
        }
        return getReceipt(key);
    }

    /**
     * First step of a two-step transfer. It only records an intent; no Ryo moves until
     * confirmDirectRyoTransfer.
     */
    public IntentSnapshot createDirectRyoTransferIntent(UUID sender, UUID recipient, long amount, long now) {
        requireServerThread();
        requireWritable();
        requireDifferentPlayers(sender, recipient);
        requireAmount(amount, 9000000000000000L, false, "Ryo transfer");
        EconomyLedgerState.Account account = state.findAccount(sender);
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, sender, EconomyLedgerState.IntentKind.DIRECT_RYO, now);
        // Repeating the same recipient and amount returns the pending intent. Any other request is
        // refused until that intent is confirmed, cancelled or expired; expired intents are not
        // found as active because now is passed in.
        if (active != null) {
            if (recipient.equals(active.target) && amount == active.amount) {
                return new IntentSnapshot(active);
            }
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending Ryo transfer first.");
        }
        // This balance check is only a preview. Nothing is held, so confirm checks again.
        if (account == null || account.ryo < amount) {
            throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
        }
        final UUID intentId = UUID.randomUUID();
        // Covers every existing DIRECT_RYO intent of the sender plus the new id, because the
        // mutation removes the old ones before inserting.
        Set<UUID> mutableIntents = actorIntentIds(
                state, sender, EconomyLedgerState.IntentKind.DIRECT_RYO);
        mutableIntents.add(intentId);
        commitBounded("direct_ryo_intent", singleton(sender), mutableIntents,
                Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, sender, EconomyLedgerState.IntentKind.DIRECT_RYO);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.DIRECT_RYO, sender);
                intent.target = recipient;
                intent.amount = amount;
                // Expires 60000 after now; with now = 1000, expiresAt = 61000.
                intent.expiresAt = checkedTimestamp(now, INTENT_LIFETIME_MILLIS);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    public ReceiptSnapshot confirmDirectRyoTransfer(UUID sender, UUID intentId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(sender, "sender");
        requireUuid(intentId, "intent");
        // The receipt key derives from the intent id. It is looked up before the intent because a
        // successful confirm removes the intent. A repeated confirm by the same sender therefore
        // returns the first receipt rather than INTENT_NOT_FOUND.
        final String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (prior.actor.equals(sender) && prior.kind == EconomyLedgerState.ReceiptKind.DIRECT_RYO) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Transfer confirmation was replayed by another actor.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.DIRECT_RYO
                || !intent.actor.equals(sender)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Ryo transfer intent was not found.");
        }
        // Strict comparison: a confirm at exactly expiresAt is still accepted.
        if (now > intent.expiresAt) {
            throw error(ErrorCode.INTENT_EXPIRED, "Ryo transfer intent expired.");
        }
        EconomyLedgerState.Account account = state.findAccount(sender);
        if (account == null || account.ryo < intent.amount) {
            throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
        }
        final UUID recipient = intent.target;
        final long amount = intent.amount;
        // Both accounts are in scope because both balances change.
        commitBounded("direct_ryo_transfer", pair(sender, recipient),
                Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account from = candidate.account(sender);
                EconomyLedgerState.Account to = candidate.account(recipient);
                // Rechecked on the candidate, since only the candidate is changed. The earlier
                // check against state just fails fast.
                if (from.ryo < amount) throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
                from.ryo -= amount;
                to.creditRyo(amount);
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.DIRECT_RYO,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, sender);
                receipt.target = recipient;
                receipt.amount = amount;
                receipt.successful = true;
                receipt.detail = "direct_ryo_transfer";
                candidate.receipts.put(key, receipt);
                from.addActivity(activity(transactionId, now, "ryo_sent",
                        "Sent " + amount + " Ryo to " + recipient));
                to.addActivity(activity(transactionId, now, "ryo_received",
                        "Received " + amount + " Ryo from " + sender));
            }
        });
        return getReceipt(key);
    }

    /**
     * Records a review-then-confirm CC purchase of a catalog bundle.
     */
    public IntentSnapshot createEnhancedPurchaseIntent(UUID playerId, String productId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        final EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getBundle(productId);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // Purchases require an existing account whose CC is migrated. This is checked before any
        // intent handling.
        if (account == null || !account.ccMigrated) {
            throw error(ErrorCode.INVALID_REQUEST, "CC must be migrated before a shop purchase.");
        }
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE, now);
        if (active != null) {
            // The same product returns the pending intent; a different product is refused.
            if (active.productId.equals(bundle.getProductId())) return new IntentSnapshot(active);
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending Boss Drops purchase first.");
        }
        if (account.cc < bundle.getCcPrice()) {
            throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
        }
        final UUID intentId = UUID.randomUUID();
        Set<UUID> mutableIntents = actorIntentIds(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE);
        mutableIntents.add(intentId);
        commitBounded("enhanced_purchase_intent:" + bundle.getProductId(), singleton(playerId),
                mutableIntents, Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE, playerId);
                intent.productId = bundle.getProductId();
                intent.amount = bundle.getQuantity();
                // The reviewed price is stored so confirm can detect a catalog price change.
                intent.price = bundle.getCcPrice();
                intent.expiresAt = checkedTimestamp(now, INTENT_LIFETIME_MILLIS);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    public ReceiptSnapshot confirmEnhancedPurchase(UUID playerId, UUID intentId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(intentId, "intent");
        final String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (prior.actor.equals(playerId) && prior.kind == EconomyLedgerState.ReceiptKind.PURCHASE) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Purchase confirmation was replayed by another actor.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.ENHANCED_PURCHASE
                || !intent.actor.equals(playerId)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Enhanced purchase intent was not found.");
        }
        if (now > intent.expiresAt) throw error(ErrorCode.INTENT_EXPIRED, "Enhanced purchase intent expired.");
        final EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getBundle(intent.productId);
        // If the catalog price now differs from the reviewed price, the purchase is refused rather
        // than charged at the new price. The player must start a new purchase.
        if (intent.price != bundle.getCcPrice()) {
            throw error(ErrorCode.PRICE_VERSION_CHANGED,
                    "Purchase prices changed; cancel this review and start a new purchase.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.cc < intent.price) {
            throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
        }
        // One result entry per unit, each credited as 1. For example, a quantity of 3 gives three
        // entries of the same key.
        final VirtualAssetKey credit = purchasedAsset(bundle.getKind());
        final List<VirtualAssetKey> results = new ArrayList<VirtualAssetKey>();
        for (int i = 0; i < bundle.getQuantity(); i++) {
            results.add(credit);
        }
        commitBounded("enhanced_purchase:" + bundle.getProductId(), singleton(playerId),
                Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                // Rechecked on the candidate for the same reason as in the transfer.
                if (current.cc < bundle.getCcPrice()) throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
                current.cc -= bundle.getCcPrice();
                candidate.totalCcSpent = checkedCappedAdd(candidate.totalCcSpent, bundle.getCcPrice(),
                        9000000000000000L, "total CC spent");
                for (VirtualAssetKey result : results) current.creditAsset(result, 1L);
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.PURCHASE,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = bundle.getQuantity();
                receipt.cost = bundle.getCcPrice();
                receipt.successful = true;
                receipt.detail = bundle.getProductId();
                receipt.results.addAll(results);
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "enhanced_purchase",
                        bundle.getProductId() + " x" + bundle.getQuantity()
                                + " for " + bundle.getCcPrice() + " CC"));
            }
        });
        return getReceipt(key);
    }

    /**
     * The Random is ignored; this overload delegates unchanged.
     */
    public ReceiptSnapshot confirmEnhancedPurchase(UUID playerId, UUID intentId, long now, Random unusedRandom) {
        return confirmEnhancedPurchase(playerId, intentId, now);
    }

    /**
     * Records an intent to open credits. The serialized credit key and quantity are kept for
     * confirm.
     */
    public IntentSnapshot createEnhancedOpenIntent(UUID playerId, VirtualAssetKey credit, int quantity, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireOpenCredit(credit);
        requireOpenQuantity(quantity);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // An unacknowledged reveal blocks new openings. This is checked even before an identical
        // pending intent would be reused.
        if (account != null && account.reveal != null) {
            throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
        }
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN, now);
        if (active != null) {
            if (active.productId.equals(credit.serialize()) && active.amount == quantity) {
                return new IntentSnapshot(active);
            }
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending enhanced-roll opening first.");
        }
        // Availability is only previewed here. Credits are not reserved by the intent.
        if (account == null || account.available(credit) < quantity) {
            throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
        }
        final UUID intentId = UUID.randomUUID();
        Set<UUID> mutableIntents = actorIntentIds(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN);
        mutableIntents.add(intentId);
        commitBounded("enhanced_open_intent:" + credit.serialize(), singleton(playerId),
                mutableIntents, Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.ENHANCED_OPEN, playerId);
                // productId holds the serialized credit key, which confirm parses back.
                intent.productId = credit.serialize();
                intent.amount = quantity;
                intent.expiresAt = checkedTimestamp(now, INTENT_LIFETIME_MILLIS);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    /**
     * Same as the five-argument form with hasBaseRinnegan false.
     */
    public ReceiptSnapshot confirmEnhancedOpenIntent(UUID playerId, UUID intentId, long now, Random random) {
        return confirmEnhancedOpenIntent(playerId, intentId, now, random, false);
    }

    public ReceiptSnapshot confirmEnhancedOpenIntent(UUID playerId, UUID intentId, long now, Random random,
            boolean hasBaseRinnegan) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(intentId, "intent");
        String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            // The receipt is checked first so a repeated confirm returns the stored result. A
            // receipt under this key that fails isEnhancedOpenReceipt is a conflict.
            if (!isEnhancedOpenReceipt(prior, playerId, null, -1)) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Open confirmation was replayed with different data.");
            }
            return new ReceiptSnapshot(prior);
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.ENHANCED_OPEN
                || !intent.actor.equals(playerId)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Enhanced open intent was not found.");
        }
        if (now > intent.expiresAt) throw error(ErrorCode.INTENT_EXPIRED, "Enhanced open intent expired.");
        VirtualAssetKey credit;
        try {
            // An unparseable stored key is reported as INVALID_REQUEST instead of leaking
            // IllegalArgumentException.
            credit = VirtualAssetKey.parse(intent.productId);
        } catch (IllegalArgumentException exception) {
            throw error(ErrorCode.INVALID_REQUEST, "Enhanced open intent contains an invalid credit.");
        }
        // Credit and quantity are re-validated because they come from stored intent data, not from
        // this call.
        requireOpenCredit(credit);
        // toIntExact throws ArithmeticException if the stored amount does not fit in an int.
        int quantity = Math.toIntExact(intent.amount);
        requireOpenQuantity(quantity);
        return openEnhancedCredits(playerId, credit, quantity, key, now, random, intentId, hasBaseRinnegan);
    }

    /**
     * Opens DNA credits directly without an intent. The caller's receipt key provides idempotency
     * and no intent id is passed.
     */
    public ReceiptSnapshot openEnhancedDnaCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random) {
        return openEnhancedCredits(playerId, VirtualAssetKey.enhancedDnaRollCredit(),
                quantity, receiptKey, now, random, null, false);
    }

    /**
     * Same as the six-argument form with hasBaseRinnegan false.
     */
    public ReceiptSnapshot openEnhancedClanCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random) {
        return openEnhancedClanCredits(playerId, quantity, receiptKey, now, random, false);
    }

    /**
     * Opens clan-reroll credits directly without an intent, keyed by the caller's receipt key.
     */
    public ReceiptSnapshot openEnhancedClanCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random, boolean hasBaseRinnegan) {
        return openEnhancedCredits(playerId, VirtualAssetKey.enhancedClanRerollCredit(),
                quantity, receiptKey, now, random, null, hasBaseRinnegan);
    }

    private ReceiptSnapshot openEnhancedCredits(final UUID playerId, final VirtualAssetKey credit, final int quantity, final String receiptKey,
                                                final long now, Random random, final UUID intentId, boolean hasBaseRinnegan) {
        // The thread and writability checks run before any input is looked at.
        requireServerThread(); requireWritable(); requireUuid(playerId, "player"); requireOpenCredit(credit); requireOpenQuantity(quantity);
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (!isEnhancedOpenReceipt(prior, playerId, credit, quantity)) throw error(ErrorCode.REPLAY_CONFLICT, "Enhanced open receipt was reused with different data.");
            return new ReceiptSnapshot(prior);
        }
        // The random source is checked only after the replay lookup. A retried open therefore
        // returns the stored receipt and never rolls again.
        requireRandom(random);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account != null && account.reveal != null) throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
        // A missing account counts as a zero balance.
        if (account == null || account.available(credit) < quantity) throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
        // Results are rolled before the commit and stay fixed. The mutation below re-checks the
        // reveal and the balance against the candidate state, because those may differ from what
        // was read here.
        final List<VirtualAssetKey> results = new ArrayList<>();
        boolean contract = credit.equals(VirtualAssetKey.summoningContract());
        Set<VirtualAssetKey> newContracts = new HashSet<>();
        for (int i = 0; i < quantity; i++) {
            if (contract) {
                // nextDouble() * 100.0 gives a value in [0, 100).
                VirtualAssetKey result = SummoningContractCatalog.select(random.nextDouble() * 100.0);
                // A roll is a duplicate if the player already holds that contract, or if an
                // earlier roll in this batch produced it. With none owned, rolling the same
                // contract twice gives one normal unlock and then one duplicate. When the contract
                // is already owned, the set is not updated.
                boolean duplicate = account.available(result) > 0 || !newContracts.add(result);
                results.add(VirtualAssetKey.summonContractUnlock(result.getResultId(), duplicate));
            } else {
                // Any credit that is neither a summoning contract nor an enhanced DNA credit is
                // rolled as a clan implant.
                results.add(credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
                        ? EnhancedEconomyCatalog.rollEnhancedDna(random)
                        : EnhancedEconomyCatalog.rollClanImplant(random, hasBaseRinnegan,
                        account.rinneganBoostEnabled ? account.rinneganHistoryStacks : 0));
            }
        }
        final String detail = contract ? "summoning_contract_open"
                : credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced_dna_open" : "enhanced_clan_open";
        // The intent is included in the commit only when one was supplied. The receipt key is
        // always included.
        commitBounded(detail, singleton(playerId), intentId == null ? Collections.<UUID>emptySet() : Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                if (current.reveal != null) throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
                if (current.available(credit) < quantity) throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
                current.debitAsset(credit, quantity);
                for (VirtualAssetKey result : results) {
                    // Contract results that carry a branch are recorded in the reveal and the
                    // receipt but are not credited as an asset.
                    if (contract && result.hasBranch()) continue;
                    current.creditAsset(result, 1L);
                }
                // Each open stores a fresh reveal batch on the account. While it is set, further
                // opens fail with REVEAL_PENDING until acknowledgeReveal clears it.
                EconomyLedgerState.RevealBatch reveal = new EconomyLedgerState.RevealBatch(UUID.randomUUID(), now);
                reveal.results.addAll(results); current.reveal = reveal;
                EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.PURCHASE,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = quantity; receipt.successful = true; receipt.asset = credit; receipt.detail = detail; receipt.results.addAll(results);
                candidate.receipts.put(key, receipt);
                // A successful open consumes the confirmation intent it was made under.
                if (intentId != null) candidate.intents.remove(intentId);
                current.addActivity(activity(transactionId, now, detail, "Opened " + quantity + " " + (credit.getKind() == VirtualAssetKey.Kind.SUMMONING_CONTRACT ? "Summoning Contract(s)" : (credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced DNA" : "enhanced clan reroll") + " credit(s)")));
            }
        });
        return getReceipt(key);
    }

    public AccountSnapshot acknowledgeReveal(final UUID playerId, final UUID batchId, final UUID requestId) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player"); requireUuid(batchId, "reveal batch"); requireUuid(requestId, "request");
        // The replay lookup comes before the reveal lookup. After the first acknowledgement the
        // reveal is null, so a retry would otherwise fail with REVEAL_NOT_FOUND.
        EconomyLedgerState.Receipt replay = requestReceipt(requestId, playerId);
        if (replay != null) {
            UUID replayBatch = parseReference(replay.detail, "reveal_acknowledged");
            if (batchId.equals(replayBatch)) return getAccountSnapshot(playerId);
            throw error(ErrorCode.REPLAY_CONFLICT, "Request ID was already used for a different reveal batch.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // Only the account's current batch can be acknowledged. A stale or foreign batch id is
        // reported as not found.
        if (account == null || account.reveal == null || !account.reveal.batchId.equals(batchId)) throw error(ErrorCode.REVEAL_NOT_FOUND, "Reveal batch was not found.");
        final String acknowledgementReceiptKey = requestReceiptKey(requestId);
        commitBounded("reveal_acknowledge", singleton(playerId), Collections.<UUID>emptySet(), Collections.singleton(acknowledgementReceiptKey), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                candidate.account(playerId).reveal = null;
                EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, playerId, null, 0, 0, "reveal_acknowledged", batchId);
                candidate.receipts.put(receipt.receiptKey, receipt);
            }
        });
        return getAccountSnapshot(playerId);
    }

    public ReceiptSnapshot cancelIntent(final UUID actor, final UUID intentId, final long now, final UUID requestId) {
        requireServerThread(); requireWritable(); requireUuid(actor, "actor"); requireUuid(intentId, "intent"); requireUuid(requestId, "request");
        EconomyLedgerState.Receipt replay = requestReceipt(requestId, actor);
        if (replay != null) {
            // The receipt detail carries the cancelled intent id. A retry with the same request id
            // and intent returns the stored receipt.
            UUID replayIntent = parseReference(replay.detail, "intent_cancelled");
            if (intentId.equals(replayIntent)) return new ReceiptSnapshot(replay);
            throw error(ErrorCode.REPLAY_CONFLICT, "Request ID was already used for a different confirmation intent.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        // An intent owned by another actor is reported as not found, the same as an absent one.
        if (intent == null || !intent.actor.equals(actor)) throw error(ErrorCode.INTENT_NOT_FOUND, "Confirmation intent was not found.");
        // The target is captured before the commit so the cancellation receipt can record it.
        final UUID target = intent.target;
        final String cancellationReceiptKey = requestReceiptKey(requestId);
        commitBounded("intent_cancel", singleton(actor), Collections.singleton(intentId), Collections.singleton(cancellationReceiptKey), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Intent current = candidate.intents.get(intentId);
                // Ownership is re-checked against the candidate state before the intent is
                // removed.
                if (current == null || !current.actor.equals(actor)) throw error(ErrorCode.INTENT_NOT_FOUND, "Confirmation intent was not found.");
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, actor, target, 0, 0, "intent_cancelled", intentId);
                candidate.receipts.put(receipt.receiptKey, receipt);
                candidate.account(actor).addActivity(activity(transactionId, now, "intent_cancelled", intentId.toString()));
            }
        });
        return getReceipt(requestReceiptKey(requestId));
    }

    public ReceiptSnapshot beginEnhancedDnaApplication(UUID playerId, VirtualAssetKey dna,
                                                       boolean alreadyUnlocked, String receiptKey,
                                                       long now, Random random) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getDnaEntry(dna);
        requireRandom(random);
        return beginAssetApplication(playerId, dna, alreadyUnlocked, receiptKey, now, random,
                null);
    }

    public ReceiptSnapshot beginClanImplantApplication(UUID playerId, VirtualAssetKey implant,
                                                       boolean alreadyOwnedExactBranch,
                                                       String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // This overload never grants Hyuga progress.
        return beginAssetApplication(playerId, implant, alreadyOwnedExactBranch, receiptKey, now,
                null, null);
    }

    public ReceiptSnapshot beginClanImplantApplication(UUID playerId, VirtualAssetKey implant,
                                                       boolean alreadyOwnedExactBranch,
                                                       boolean grantHyugaProgress,
                                                       String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // Any Hyuga implant branch qualifies. Only the result id is compared.
        if (grantHyugaProgress && (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"hyuga".equals(implant.getResultId()))) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only a Hyuga clan implant can grant Hyuga progression.");
        }
        // When set, the marker string is passed through as the application detail.
        return beginAssetApplication(playerId, implant, alreadyOwnedExactBranch, receiptKey, now,
                null, grantHyugaProgress ? "hyuga_implant_unlock_pending:v1" : null);
    }

    public ReceiptSnapshot beginHyugaProgressRedemption(UUID playerId, VirtualAssetKey implant,
                                                         boolean progressAvailable,
                                                         String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"hyuga".equals(implant.getResultId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only an owned Hyuga clan implant can be redeemed for Tenseigan progress.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "hyuga_progress_redemption_pending:v1";
        // The replay check runs before progressAvailable. A retry after delivery has completed
        // progress still returns the stored receipt instead of ALREADY_OWNED.
        if (prior != null) {
            // A replay matches while the receipt is PENDING_DELIVERY or COMPLETE, so it keeps
            // working after the pending receipt is later completed.
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && implant.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Hyuga progress receipt was reused with different data.");
        }
        // ALREADY_OWNED also reports that progress is already complete.
        if (!progressAvailable) throw error(ErrorCode.ALREADY_OWNED,
                "Tenseigan Chakra Mode progress is already complete.");
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(implant) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A Hyuga clan implant is not available to redeem.");
        }

        commit("hyuga_progress_redeem", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(implant, 1L);
                // The implant is debited now. The receipt stays PENDING_DELIVERY, and the progress
                // itself is delivered under this key.
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = true;
                receipt.asset = implant;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "hyuga_progress_redeem",
                        implant.serialize()));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot beginYamatoProgressRedemption(UUID playerId, VirtualAssetKey implant,
                                                         boolean progressAvailable, String receiptKey,
                                                         long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // A Yamato implant is a Senju implant with the wood branch. Other Senju branches are
        // rejected.
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"senju".equals(implant.getResultId()) || !"wood".equals(implant.getBranchId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only an owned Yamato clan implant can be redeemed for Wood Clone progress.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "yamato_progress_redemption:v1";
        if (prior != null) {
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && implant.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Yamato progress receipt was reused with different data.");
        }
        if (!progressAvailable) throw error(ErrorCode.ALREADY_OWNED,
                "Wood Clone progress is complete or already pending delivery.");
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(implant) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A Yamato clan implant is not available to redeem.");
        }

        commit("yamato_progress_redeem", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(implant, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L; receipt.successful = true; receipt.asset = implant;
                receipt.detail = detail; candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "yamato_progress_redeem",
                        implant.serialize()));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot consumeRinneganPathHistory(UUID playerId, boolean eligible,
                                                      String receiptKey, long now) {
        // Consuming a History is only allowed when the caller reports base Rinnegan as unlocked.
        return updateRinneganHistory(playerId, eligible, true, false, receiptKey, now);
    }

    public ReceiptSnapshot setRinneganBoostEnabled(UUID playerId, boolean enabled,
                                                   String receiptKey, long now) {
        // A toggle skips the eligibility and stock checks, so true is passed for eligible.
        return updateRinneganHistory(playerId, true, false, enabled, receiptKey, now);
    }

    private ReceiptSnapshot updateRinneganHistory(UUID playerId, boolean eligible, boolean consume,
                                                  boolean enabled, String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        final String key = normalizeReceiptKey(receiptKey);
        // The toggle detail embeds the requested value, for example
        // "rinnegan_boost_toggle:v1:true". Reusing a key for the opposite setting therefore
        // conflicts instead of replaying.
        final String detail = consume ? "rinnegan_history_consume:v1"
                : "rinnegan_boost_toggle:v1:" + enabled;
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            // A replay here matches only the actor and the detail, not the amount or the status.
            if (playerId.equals(prior.actor) && detail.equals(prior.detail)) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Rinnegan request was reused with different data.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (consume) {
            if (!eligible) throw error(ErrorCode.INVALID_REQUEST,
                    "Unlock base Rinnegan before consuming a History.");
            // Stacks are capped at 3. The message implies +100% per consumed History.
            if (account != null && account.rinneganHistoryStacks >= 3) {
                throw error(ErrorCode.ALREADY_OWNED, "Rinnegan Path Boost is already at +300%.");
            }
            if (account == null || account.available(VirtualAssetKey.rinneganPathHistory()) < 1L) {
                throw error(ErrorCode.INSUFFICIENT_ASSET, "No available Rinnegan Path History.");
            }
        }
        commitBounded(detail, singleton(playerId), Collections.<UUID>emptySet(),
                Collections.singleton(key), new Mutation() {
                    @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        EconomyLedgerState.Account current = candidate.account(playerId);
                        if (consume) {
                            // This re-check against the candidate throws IllegalStateException,
                            // not an ErrorCode.
                            if (current.rinneganHistoryStacks >= 3) throw new IllegalStateException("History cap exceeded.");
                            current.debitAsset(VirtualAssetKey.rinneganPathHistory(), 1L);
                            current.rinneganHistoryStacks++;
                        } else {
                            current.rinneganBoostEnabled = enabled;
                        }
                        EconomyLedgerState.Receipt receipt = baseReceipt(key,
                                consume ? EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                                        : EconomyLedgerState.ReceiptKind.GENERIC,
                                EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                        receipt.asset = VirtualAssetKey.rinneganPathHistory();
                        receipt.amount = consume ? 1L : 0L; receipt.successful = true;
                        receipt.detail = detail; candidate.receipts.put(key, receipt);
                        // This path bumps revision directly and records no activity entry.
                        current.revision++;
                    }
                });
        // The receipt is read back from state after the commit, not from the candidate.
        return new ReceiptSnapshot(state.receipts.get(key));
    }

    public ReceiptSnapshot beginEmsEyeDropConsumption(UUID playerId, String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        final VirtualAssetKey eyeDrop = VirtualAssetKey.mangekyoSharinganEyeDrop();
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "ems_eye_drop_consumption_pending:v1";
        // The replay rules are the same as for the Hyuga and Yamato redemptions: same actor, one
        // unit of the eye drop, and a pending or complete status.
        if (prior != null) {
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && eyeDrop.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT, "EMS Eye Drop receipt was reused with different data.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(eyeDrop) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A tradeable Mangekyo Sharingan Eye Drop is not available to consume.");
        }

        commit("ems_eye_drop_consume", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(eyeDrop, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = true;
                receipt.asset = eyeDrop;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "ems_eye_drop_consume",
                        eyeDrop.serialize()));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot beginTsuchigumoUpgradeApplication(final UUID playerId, final VirtualAssetKey implant,
                                                        boolean upgradeAvailable,
                                                        String receiptKey, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The return value is ignored. The catalog lookup runs before the kind and result checks
        // below.
        EnhancedEconomyCatalog.getImplantVariant(implant);
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"tsuchigumo".equals(implant.getResultId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Only a Tsuchigumo clan implant can advance Tsuchigumo upgrades.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        // This replay is checked before upgradeAvailable. A retry that arrives after the upgrade
        // finished still returns its original receipt instead of ALREADY_OWNED.
        if (replay != null) {
            if (!replay.actor.equals(playerId) || replay.kind != EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                || (replay.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    && replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE)
                || replay.amount != 1L || !replay.successful || !implant.equals(replay.asset)
                || replay.target != null || replay.cost != 0L || !replay.results.isEmpty()
                || !"tsuchigumo_upgrade_pending:v1".equals(replay.detail)) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Tsuchigumo upgrade receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        if (!upgradeAvailable) {
            throw error(ErrorCode.ALREADY_OWNED,
                "Tsuchigumo upgrade tier is already complete.");
        }
        // A null Random works here only because the asset is always a clan implant, which succeeds
        // without calling rollImplantSuccess.
        return beginAssetApplication(playerId, implant, false, key, now, null,
            "tsuchigumo_upgrade_pending:v1");
    }

    public ReceiptSnapshot beginTailedBeastTokenApplication(
        final UUID playerId, final VirtualAssetKey token, final Collection<String> ownedBeastIds,
        String receiptKey, final long now, Random random) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The guards still run first, and then this always throws.
        throw retiredTailedBeastTokenError();
    }

    public boolean prepareLegacyTailedBeastTokenReveal(UUID playerId, long now) {
        requireServerThread();
        requireUuid(playerId, "player");
        // There is never a legacy reveal to prepare.
        return false;
    }

    private ReceiptSnapshot beginAssetApplication(final UUID playerId, final VirtualAssetKey asset, boolean alreadyOwned,
                                                  String receiptKey, final long now, Random random, String successfulDetailOverride) {
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        // The replay match here covers only actor, asset and kind. Callers that need stricter
        // matching check before calling.
        if (replay != null) {
            if (!replay.actor.equals(playerId) || !asset.equals(replay.asset)
                || replay.kind != EconomyLedgerState.ReceiptKind.ASSET_APPLICATION) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Asset-use receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        // Ownership is checked after the replay, so a retried request returns its receipt even
        // once the unlock is owned.
        if (alreadyOwned) {
            throw error(ErrorCode.ALREADY_OWNED, "The exact unlock is already owned.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(asset) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET, "Enhanced asset is not available.");
        }
        // Clan implants always succeed. Other kinds are rolled with the given Random.
        final boolean successful = asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT
            || EnhancedEconomyCatalog.rollImplantSuccess(asset, random);
        final String successfulDetail = successfulDetailOverride == null ? "unlock_pending" : successfulDetailOverride;
        commit("enhanced_asset_apply:" + asset.serialize(), singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                // One unit is debited whether the application succeeds or fails. A failure is
                // recorded as FAILED with detail "implant_failed".
                current.debitAsset(asset, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                    EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                    successful ? EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                        : EconomyLedgerState.ReceiptStatus.FAILED,
                    transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = successful;
                receipt.asset = asset;
                receipt.detail = successful ? successfulDetail : "implant_failed";
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "asset_use",
                    asset.serialize() + ": " + (successful ? "success" : "failure")));
            }
        });
        // The receipt is read back from the ledger state rather than built from the local values.
        return getReceipt(key);
    }

    public ReceiptSnapshot grantAdminEnhancedDnaCredits(UUID playerId, long quantity,
                                                       String receiptKey, String source, long now) {
        return grantAdminAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), quantity, receiptKey, source, now);
    }

    /**
     * The Random is not used. Draws now grant roll credits, and the int quantity is widened to
     * long.
     */
    public ReceiptSnapshot grantAdminEnhancedDnaDraws(UUID playerId, int quantity,
                                                      String receiptKey, String source, long now, Random unusedRandom) {
        return grantAdminEnhancedDnaCredits(playerId, quantity, receiptKey, source, now);
    }

    public ReceiptSnapshot grantAdminAsset(final UUID playerId, final VirtualAssetKey asset, long quantity,
                                           String receiptKey, String source, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        if (asset == null) {
            throw error(ErrorCode.INVALID_REQUEST, "Administrative grant requires an asset.");
        }
        // Only these three assets may be granted directly.
        if (!asset.equals(VirtualAssetKey.enhancedDnaRollCredit())
                && !asset.equals(VirtualAssetKey.enhancedClanRerollCredit())
                && !asset.equals(VirtualAssetKey.rinneganPathHistory())) {
            throw error(ErrorCode.INVALID_REQUEST, "Only unopened enhanced credits or Rinnegan Path History "
                + "may use this direct grant.");
        }
        requireAmount(quantity, 1000000000L, false, "admin asset grant");
        final String key = normalizeReceiptKey(receiptKey);
        // The source is normalized before the replay comparison, so a retry must give the same
        // source after normalization.
        final String detail = normalizeDetail(source);
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            // An admin replay must match quantity, asset and detail exactly. A changed quantity
            // under the same key is a conflict, not a second grant.
            if (!replay.actor.equals(playerId) || replay.kind != EconomyLedgerState.ReceiptKind.ADMIN_GRANT
                || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE || !replay.successful
                || replay.amount != quantity || !asset.equals(replay.asset) || replay.target != null
                    || replay.cost != 0L || !replay.results.isEmpty()
                    || !detail.equals(replay.detail)) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Administrative grant receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commit("admin_asset_grant:" + asset.serialize(), singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account account = candidate.account(playerId);
                account.creditAsset(asset, quantity);
                EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.ADMIN_GRANT,
                    EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = quantity;
                receipt.successful = true;
                receipt.asset = asset;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                account.addActivity(activity(transactionId, now, "admin_grant",
                    asset.serialize() + " x" + quantity + ": " + detail));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot grantBossEnhancedDna(UUID playerId, VirtualAssetKey dna, long quantity,
                                                String encounterReceiptKey, long now) {
        // The catalog lookup runs first; its result is discarded.
        EnhancedEconomyCatalog.getDnaEntry(dna);
        return grantBossAsset(playerId, dna, quantity, encounterReceiptKey, now);
    }

    /**
     * This always grants one credit. The Random is not used.
     */
    public ReceiptSnapshot grantBossEnhancedDnaDraw(UUID playerId, String encounterReceiptKey, long now,
                                                    Random unusedRandom) {
        return grantBossEnhancedDnaCredits(playerId, 1L, encounterReceiptKey, now);
    }

    public ReceiptSnapshot grantBossEnhancedDnaCredits(UUID playerId, long quantity,
                                                       String encounterReceiptKey, long now) {
        return grantBossAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), quantity,
            encounterReceiptKey, now);
    }

    public ReceiptSnapshot grantBossClanRerollCredits(UUID playerId, long quantity,
                                                      String encounterReceiptKey, long now) {
        return grantBossAsset(playerId, VirtualAssetKey.enhancedClanRerollCredit(), quantity,
            encounterReceiptKey, now);
    }

    public ReceiptSnapshot resolveSinglePlayerBossClanReroll(final UUID playerId,
                                                             final UUID encounterId, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(encounterId, "encounter");
        // The bucket comes only from the encounter and player ids, so a retry computes the same
        // bucket and detail. The replay check relies on that.
        int bucket = singlePlayerBossClanRerollBucket(encounterId, playerId);
        // Buckets run 0..99, so winning buckets 0 and 1 give a 2% chance.
        final boolean awarded = bucket < 2;
        final long quantity = awarded ? 1L : 0L;
        // The key depends only on the encounter. A second player settling the same encounter finds
        // this receipt and gets REPLAY_CONFLICT, because the actor differs.
        final String key = singlePlayerBossClanRerollReceiptKey(encounterId);
        final String detail = "singleplayer_boss_clan_reroll:v1:bucket=" + bucket;
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            // A replay must match the recomputed outcome exactly, and the asset must stay null.
            if (!playerId.equals(replay.actor) || replay.target != null
                    || replay.kind != EconomyLedgerState.ReceiptKind.BOSS_REWARD
                    || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || replay.asset != null
                    || replay.amount != quantity || replay.cost != 0L
                    || replay.successful != awarded || !detail.equals(replay.detail)
                    || !replay.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Single-player boss clan-reroll receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commitBounded("singleplayer_boss_clan_reroll", singleton(playerId), Collections.emptySet(),
            Collections.singleton(key), new Mutation() {
                @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                    EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                    receipt.amount = quantity;
                    receipt.successful = awarded;
                    receipt.detail = detail;
                    candidate.receipts.put(key, receipt);
                }
            });
        return getReceipt(key);
    }

    public static String singlePlayerBossClanRerollReceiptKey(UUID encounterId) {
        requireUuid(encounterId, "encounter");
        return "singleplayer-boss-clan-reroll:" + encounterId + ":v1";
    }

    public static int singlePlayerBossClanRerollBucket(UUID encounterId, UUID playerId) {
        requireUuid(encounterId, "encounter");
        requireUuid(playerId, "player");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        // If every candidate from a hash is rejected, the input is hashed again with the next
        // counter. The loop stops when the counter overflows to negative, and then it throws.
        for (int counter = 0; counter >= 0; counter++) {
            String input = "iceeramen:singleplayer-boss-clan-reroll:v1\n"
                + encounterId + "\n" + playerId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // 200 is the largest multiple of 100 that fits in a byte, so taking bytes below it and
            // reducing them modulo 100 gives each bucket 0..99 exactly two byte values. Bytes
            // 200..255 are skipped, which keeps the draw from leaning toward low buckets.
            int rejectionLimit = 200;
            for (byte value : hash) {
                int unsigned = value & 0xff;
                if (unsigned < rejectionLimit) {
                    return unsigned % 100;
                }
            }
        }
        throw new IllegalStateException("Single-player boss clan-reroll rejection sampling exhausted.");
    }

    public static int enhancedClanWaveRerollWinningBuckets(int wave) {
        // Valid waves run from 1 to the table length, and the table is indexed by wave - 1.
        if (wave < 1 || wave > ENHANCED_CLAN_WAVE_REROLL_BUCKETS.length) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Enhanced Clan wave clear rolls cover waves one to four: " + wave + ".");
        }
        return ENHANCED_CLAN_WAVE_REROLL_BUCKETS[wave - 1];
    }

    public static String enhancedClanWaveRerollChance(int wave) {
        // Winning buckets are out of 10000, so multiplying by 100 and dividing by 10000 gives a
        // percent. For example, 250 buckets gives 25000 / 10000, which prints "2.5%". Dividing by
        // 10000 always terminates, so divide() without a scale cannot throw here.
        return BigDecimal.valueOf(enhancedClanWaveRerollWinningBuckets(wave) * 100L)
            .divide(BigDecimal.valueOf(10000L)).stripTrailingZeros().toPlainString() + "%";
    }

    public ReceiptSnapshot resolveEnhancedClanWaveReroll(
        final UUID playerId, final UUID sessionId, final int wave, final long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(sessionId, "session");
        final int winning = enhancedClanWaveRerollWinningBuckets(wave);
        int bucket = enhancedClanWaveRerollBucket(sessionId, wave, playerId);
        final boolean awarded = bucket < winning;
        final long quantity = awarded ? 1L : 0L;
        final VirtualAssetKey credit = VirtualAssetKey.enhancedClanRerollCredit();
        final String key = enhancedClanWaveRerollReceiptKey(sessionId, wave, playerId);
        final String detail = "enhanced_clan_wave_reroll:v1:wave=" + wave
            + ":bucket=" + bucket + "/" + ENHANCED_CLAN_WAVE_REROLL_DENOMINATOR + ":win=" + winning;
        EconomyLedgerState.Receipt replay = state.receipts.get(key);
        if (replay != null) {
            if (!playerId.equals(replay.actor) || replay.target != null
                    || replay.kind != EconomyLedgerState.ReceiptKind.BOSS_REWARD
                    || replay.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || !credit.equals(replay.asset)
                    || replay.amount != quantity || replay.cost != 0L
                    || replay.successful != awarded
                    || !detail.equals(replay.detail) || !replay.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT,
                    "Enhanced Clan wave reroll receipt was reused with different data.");
            }
            return new ReceiptSnapshot(replay);
        }
        commitBounded("enhanced_clan_wave_reroll", singleton(playerId),
            Collections.emptySet(), Collections.singleton(key), new Mutation() {
                @Override public void apply(
                    EconomyLedgerState candidate, UUID transactionId) {
                    EconomyLedgerState.Account account = candidate.account(playerId);
                    // A credit is added only on a win. An activity entry is written either way,
                    // with a separate type for a miss.
                    if (awarded) {
                        account.creditAsset(credit, 1L);
                    }
                    account.addActivity(activity(transactionId, now,
                        awarded ? "boss_reward" : "boss_reward_roll",
                        awarded ? "Enhanced Clan Reroll Credit x1 (Gauntlet wave "
                            + wave + ")"
                            : "Enhanced Clan Reroll Credit: no drop "
                                + "(Gauntlet wave " + wave + ")"));
                    EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.BOSS_REWARD,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                    receipt.amount = quantity;
                    receipt.successful = awarded;
                    receipt.asset = credit;
                    receipt.detail = detail;
                    candidate.receipts.put(key, receipt);
                }
            });
        return getReceipt(key);
    }

    public static String enhancedClanWaveRerollReceiptKey(UUID sessionId, int wave, UUID playerId) {
        requireUuid(sessionId, "session");
        requireUuid(playerId, "player");
        // The key joins session, wave and player, so each player gets at most one roll per wave
        // per session.
        return "enhanced-clan-wave-reroll:" + sessionId + ":w" + wave + ":" + playerId + ":v1";
    }

    public static int enhancedClanWaveRerollBucket(UUID sessionId, int wave, UUID playerId) {
        requireUuid(sessionId, "session");
        requireUuid(playerId, "player");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
        final int denominator = ENHANCED_CLAN_WAVE_REROLL_DENOMINATOR;
        // This is the largest multiple of 10000 that fits in 32 bits: (4294967296 / 10000) * 10000
        // = 4294960000. Words at or above it are rejected so that each bucket 0..9999 is equally
        // likely.
        final long rejectionLimit = (UNSIGNED_INT_RANGE / denominator) * denominator;
        for (int counter = 0; counter >= 0; counter++) {
            String input = "iceeramen:enhanced-clan-wave-reroll:v1\n" + sessionId
                + "\n" + wave + "\n" + playerId + "\n" + counter;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 hash gives eight big-endian 32-bit words. They are tried in order, and
            // only if all eight are rejected does the counter move on.
            for (int index = 0; index + 3 < hash.length; index += 4) {
                long unsigned = ((hash[index] & 0xFFL) << 24)
                    | ((hash[index + 1] & 0xFFL) << 16)
                    | ((hash[index + 2] & 0xFFL) << 8)
                    | (hash[index + 3] & 0xFFL);
                if (unsigned < rejectionLimit) {
                    return (int) (unsigned % denominator);
                }
            }
        }
        throw new IllegalStateException("Enhanced Clan wave reroll rejection sampling exhausted.");
    }

    public ReceiptSnapshot grantBossTailedBeastTokens(
        UUID playerId, long quantity, String encounterReceiptKey, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        // The guards still run first, and then this always throws.
        throw retiredTailedBeastTokenError();
    }

    public static List<PersistentBossRewardDefinition> getPersistentBossRewardDefinitions() {
        // The values are copied into a new list and wrapped, so callers cannot change it. The
        // order follows the map's iteration.
        return Collections.unmodifiableList(new ArrayList<PersistentBossRewardDefinition>(
            PERSISTENT_BOSS_REWARD_DEFINITIONS.values()));
    }

    public static List<PersistentBossRewardDefinition> getPersistentBossRewardDefinitionsV2() {
        return Collections.unmodifiableList(new ArrayList<PersistentBossRewardDefinition>(
            PERSISTENT_BOSS_REWARD_DEFINITIONS_V2.values()));
    }

    public static PersistentBossRewardDefinition requirePersistentBossRewardDefinition(String siteId) {
        return requirePersistentBossRewardDefinition(siteId, 1);
    }

    public static PersistentBossRewardDefinition requirePersistentBossRewardDefinitionV2(String siteId) {
        return requirePersistentBossRewardDefinition(siteId, 2);
    }

    private static PersistentBossRewardDefinition requirePersistentBossRewardDefinition(
        String siteId, final int schemaVersion) {
        String validated = validatePersistentBossRewardSiteId(siteId);
        // Any schema other than 2 falls back to the first table.
        Map<String, PersistentBossRewardDefinition> definitions =
            schemaVersion == 2
                ? PERSISTENT_BOSS_REWARD_DEFINITIONS_V2 : PERSISTENT_BOSS_REWARD_DEFINITIONS;
        PersistentBossRewardDefinition definition = definitions.get(validated);
        if (definition == null) {
            throw error(ErrorCode.INVALID_REQUEST,
                "Unknown persistent boss reward site for schema " + schemaVersion
                    + ": " + validated + ".");
        }
        return definition;
    }

    public PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(
        String siteId, UUID encounterId, UUID finalKillerId, long totalDamageUnits,
        List<PersistentBossParticipantRow> participantRows, long now) {
        return settlePersistentBossRewards(siteId, encounterId, finalKillerId, totalDamageUnits,
            participantRows, now, 0L);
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
                long rejectionLimit = UNSIGNED_INT_RANGE / denominator * denominator;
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
        long rejectionLimit = UNSIGNED_INT_RANGE / denominator * denominator;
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
        if (participantRows.size() > MAX_PERSISTENT_BOSS_REWARD_PARTICIPANTS) {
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
            if (rows.length > MAX_PERSISTENT_BOSS_REWARD_PARTICIPANTS) {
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
		if (sourceUpgradeLevel < 0 || sourceUpgradeLevel >= MAX_FACILITY_UPGRADE_LEVEL
				|| targetUpgradeLevel != sourceUpgradeLevel + 1 || targetUpgradeLevel > MAX_FACILITY_UPGRADE_LEVEL) {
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
		if (siteId == null || siteId.isEmpty() || siteId.length() > MAX_REWARD_SITE_ID_LENGTH || !siteId.equals(siteId.trim())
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

}
