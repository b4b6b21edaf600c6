package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class EconomyLedger implements Closeable {
	private EconomyLedgerState state;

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
			if (schemaVersion <= 0 || schemaVersion > 1_000_000)
				throw error(ErrorCode.INVALID_REQUEST, "Market delivery schema is outside the allowed range.");
			this.schemaVersion = schemaVersion;
			this.itemRegistryId = normalizeItemRegistryId(itemRegistryId);
			// A delivery carries 1 to 64 items.
			if (itemCount <= 0 || itemCount > 64)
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
			if (bucketDenominator <= 1 || bucketDenominator > 1_000_000 || winningBuckets <= 0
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
			this.awarded = !cancelled && rollBucket >= 0 && rollBucket < definition.getWinningBuckets();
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

}
