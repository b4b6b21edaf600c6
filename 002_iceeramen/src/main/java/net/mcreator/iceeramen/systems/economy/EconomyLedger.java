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
				VirtualAssetKey.mangekyoSharinganEyeDrop(), 200, 10000, "Mangekyo Sharingan Eye Drop", "Eternal Uchiha",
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
				VirtualAssetKey.mangekyoSharinganEyeDrop(), 200, 10000, "Mangekyo Sharingan Eye Drop", "Eternal Uchiha",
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

}
