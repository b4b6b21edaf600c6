/*
 * Runs the server side of a seed shop: a player opens a session with a nearby merchant entity,
 * sends numbered actions, and gets back NBT snapshots of offers, balance and the last result.
 * `handleAction` routes open, close, refresh and purchase. Every action is gated by the session
 * identity, rate limits, distance and sight checks, and a rising nonce. A purchase debits Ryo
 * through `BossDropEconomyService` before inserting items, and records a delivery marker
 * afterwards. Deliveries that were paid but not inserted are retried later through
 * `reconcilePendingDeliveries`. State lives in static maps keyed by player UUID, plus one volatile
 * catalog cache; `tick` and `clearRuntime` expire and reset it.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side sessions and purchase flow for the Seed Merchant market. Ryo is
 * debited through the economy service before the seed pack is delivered;
 * deliveries that could not be applied stay pending and are reconciled later.
 */
public final class SeedMarketService {

	/**
	 * Schema number written into each debit's delivery record. `matches` and `deliverPending`
	 * refuse any record carrying a different number, so a pending record with another schema is
	 * never delivered here.
	 */
	public static final int DELIVERY_SCHEMA = 1;

	/**
	 * Version stamped as "schema" into every snapshot header.
	 */
	private static final int SNAPSHOT_SCHEMA = 1;
	/**
	 * Compatibility messages longer than this many characters are cut to this length in
	 * `compatibilityMessage`.
	 */
	private static final int MAX_COMPATIBILITY_MESSAGE_LENGTH = 192;
	/**
	 * Squared distance, so the interaction range is 5 blocks (5 × 5 = 25).
	 */
	private static final double MAX_INTERACTION_DISTANCE_SQ = 25.0D;
	/**
	 * 1200 ticks, which is one minute at 20 ticks per second, counted from the session's last
	 * accepted action.
	 */
	private static final long SESSION_IDLE_TIMEOUT_TICKS = 20L * 60L;
	/**
	 * Minimum gap between non-open packets of one session.
	 */
	private static final long ACTION_RATE_LIMIT_TICKS = 2L;
	/**
	 * Minimum gap between processed actions. Because `lastPacketTick` is stamped before this gate
	 * is checked, this longer gap is what effectively limits action throughput.
	 */
	private static final long SNAPSHOT_REQUEST_RATE_LIMIT_TICKS = 10L;
	/**
	 * Minimum gap between open attempts per player, checked before the merchant is looked up.
	 */
	private static final long OPEN_ATTEMPT_RATE_LIMIT_TICKS = 2L;

	/**
	 * One session per player UUID; a new `open` replaces whatever session was there.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Last open-attempt game time per player. Removed only by cancel, terminate or `clearRuntime`.
	 */
	private static final Map<UUID, Long> LAST_OPEN_ATTEMPT_TICKS = new HashMap<>();
	/**
	 * Last built offer list per player. It outlives a single session, so a reopen with unchanged
	 * state can reuse it.
	 */
	private static final Map<UUID, OfferPayloadCache> RECENT_OFFER_PAYLOADS = new HashMap<>();
	/**
	 * Prepared offers for the most recently seen catalog snapshot. It is read without a lock and
	 * rebuilt under the class lock in `preparedOffers`.
	 */
	private static volatile PreparedOfferCatalog preparedOfferCatalog;

	private SeedMarketService() {
	}

	/**
	 * Rejects silently on null input, a bad session, or a rate-limit hit. After the merchant check
	 * passes, every outcome is answered with a snapshot that carries a result. Stale-revision and
	 * catalog-change rejections still increment the revision, so the client must use the revision
	 * from the newest snapshot.
	 */
	public static void handleAction(ServerPlayerEntity player, SeedMarketNetwork.Action action, int merchantEntityId, UUID sessionId, long revision, int nonce, String catalogRevision, String offerId) {
		if (player == null || action == null || merchantEntityId < 0) return;
		if (action == SeedMarketNetwork.Action.OPEN) {
			open(player, merchantEntityId);
			return;
		}
		// Nonces must lie in 1..1000000000. A fresh session's `lastNonce` is 0, so any valid first
		// nonce is accepted.
		if (sessionId == null || nonce <= 0 || nonce > 1000000000) return;
		// The session must match both the client's session UUID and the merchant entity id. A
		// packet from an older session of the same player is therefore ignored.
		Session session = SESSIONS.get(player.func_110124_au());
		if (session == null
				|| !session.sessionId.equals(sessionId)
				|| session.merchantEntityId != merchantEntityId) return;
		if (action == SeedMarketNetwork.Action.CLOSE) {
			// The two-argument `remove` deletes the entry only if it is still this exact session
			// object.
			SESSIONS.remove(player.func_110124_au(), session);
			return;
		}

		// Example: opened at tick 500, so `lastPacketTick` is 498 and `lastSnapshotRequestTick` is
		// 490. An action at 500 passes both gates. An action at 505 passes the first gate (5 ≥ 2)
		// and stamps 505, but fails the second (505 − 500 = 5 < 10) and is dropped without a
		// reply.
		long now = player.field_70170_p.func_82737_E();
		long elapsed = now - session.lastPacketTick;
		if (elapsed < ACTION_RATE_LIMIT_TICKS) return;
		session.lastPacketTick = now;
		if (now - session.lastSnapshotRequestTick < SNAPSHOT_REQUEST_RATE_LIMIT_TICKS) return;
		session.lastSnapshotRequestTick = now;

		// `resolveMerchant` returns null if the dimension, entity UUID or anchor no longer match.
		// `validateAccess` then fails, and the session ends with a terminal snapshot.
		SeedMerchantEntity merchant = resolveMerchant(player, session);
		if (!validateAccess(player, merchant, false)) {
			terminate(player, session, "You moved out of range of the Seed Merchant.");
			return;
		}
		// A replayed or older nonce is answered with a rejection snapshot. Nothing is mutated and
		// the revision is not bumped.
		if (nonce <= session.lastNonce) {
			SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session,
					Result.rejected(nonce, "That market request was already processed.")), false);
			return;
		}
		// The nonce is recorded before the purchase runs, so a retried packet with the same nonce
		// cannot reach `purchase` twice through this method.
		session.lastNonce = nonce;
		session.lastActivityTick = now;

		SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
		Result result;
		// If the catalog revision changed since the last snapshot, the session adopts the new
		// revision and this action is refused. The client then acts on the refreshed offers.
		if (!session.catalogHash.equals(catalog.getRevision())) {
			session.catalogHash = catalog.getRevision();
			result = Result.rejected(nonce, "The seed catalog reloaded; the latest offers were restored.");
		} else if (revision != session.revision || !session.catalogHash.equals(catalogRevision)) {
			result = Result.rejected(nonce, "The market view changed; the latest offers were restored.");
		} else if (action == SeedMarketNetwork.Action.REFRESH) {
			result = Result.success(nonce, "Seed inventory refreshed.");
		} else if (action == SeedMarketNetwork.Action.PURCHASE) {
			result = purchase(player, session, catalog, nonce, offerId);
		} else {
			result = Result.rejected(nonce, "Unsupported market action.");
		}
		++session.revision;
		SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, result), false);
	}

	/**
	 * Needs a server world, a dimension id within wire limits, and an open attempt outside the
	 * rate limit. The attempt time is stored before the entity and gaze checks, so a failed
	 * attempt still starts the cooldown.
	 */
	private static void open(ServerPlayerEntity player, int merchantEntityId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		String dimension = dimensionId(player.field_70170_p);
		if (!SeedMarketWireLimits.isDimensionIdWithinBounds(dimension)) return;
		long now = player.field_70170_p.func_82737_E();
		UUID playerId = player.func_110124_au();
		Long lastAttempt = LAST_OPEN_ATTEMPT_TICKS.get(playerId);
		if (PhysicalMarketInteractionPolicy.isRateLimited(now, lastAttempt, OPEN_ATTEMPT_RATE_LIMIT_TICKS)) return;
		LAST_OPEN_ATTEMPT_TICKS.put(playerId, now);

		Entity resolved = player.field_70170_p.func_73045_a(merchantEntityId);
		if (!(resolved instanceof SeedMerchantEntity)) return;
		SeedMerchantEntity merchant = (SeedMerchantEntity) resolved;
		// Opening requires the player to be looking directly at the merchant, not just to have
		// line of sight.
		if (!validateAccess(player, merchant, true)) return;

		Vector3d anchor = merchant.getAnchorPosition();
		SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
		// The session pins the merchant's UUID, entity id, dimension and anchor. Later actions
		// must find the same entity at that same anchor.
		Session session = new Session(UUID.randomUUID(), merchant.func_110124_au(), merchant.func_145782_y(), dimension, anchor, catalog.getRevision(), now);
		SESSIONS.put(playerId, session);
		// Only this opening snapshot passes true as the last argument; every other send in this
		// class passes false.
		SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, null), true);
	}

	/**
	 * Steps run in a fixed order: integration check, offer lookup, output validation, balance,
	 * insertion plan, debit, receipt status, duplicate-delivery check, record match, insert, then
	 * marker. Every rejection before the debit leaves the balance untouched.
	 */
	private static Result purchase(ServerPlayerEntity player, Session session, SeedMarketCatalog.Snapshot catalog, int nonce, String offerId) {
		if (!catalog.isIntegrationAvailable()) {
			return Result.rejected(nonce, compatibilityMessage(catalog));
		}
		SeedMarketOffer offer = catalog.findEnabled(offerId);
		if (offer == null) return Result.rejected(nonce, "That seed pack is unavailable.");
		ItemStack output = SeedMarketCatalog.createCurrentOutput(offer);
		// The output stack must be non-empty, registered under the offer's item id, sized exactly
		// to the offer count, and priced above zero. Otherwise no debit is attempted.
		ResourceLocation registeredId = output.func_190926_b() ? null : output.func_77973_b().getRegistryName();
		if (output.func_190926_b()
				|| registeredId == null
				|| !registeredId.equals(offer.getItemId())
				|| output.func_190916_E() != offer.getCount()
				|| offer.getRyoPrice() <= 0L) {
			return Result.rejected(nonce, "That seed item could not be resolved safely. No Ryo was charged.");
		}

		// Early balance check to avoid a needless debit attempt.
		long balance = BossDropEconomyService.getRyo(player);
		if (balance < offer.getRyoPrice()) return Result.rejected(nonce, "You do not have enough available Ryo.");

		// Planned before the debit so a full inventory is refused without charging. The plan is
		// applied later, against the inventory as it is at that point.
		SeedMarketInventory.InsertionPlan plan = SeedMarketInventory.plan(player.field_71071_by, output);
		if (!plan.isValid()) return Result.rejected(nonce, "Your inventory cannot fit the complete seed pack.");

		// The debit is keyed by the session UUID and nonce, and carries the item id and count for
		// the delivery record. A retry reaching the ledger can therefore be told apart from a new
		// purchase.
		BossDropEconomyService.MarketPurchaseRyoDebitResult debit = BossDropEconomyService.debitMarketPurchaseRyo(
				player,
				session.sessionId,
				nonce,
				DELIVERY_SCHEMA,
				registeredId.toString(),
				output.func_190916_E(),
				offer.getRyoPrice());
		if (!debit.isSuccessful() || debit.getReceipt() == null || debit.getDelivery() == null) {
			return Result.rejected(nonce, debit.getMessage().isEmpty()
					? "The Ryo debit was rejected safely." : debit.getMessage());
		}
		// A receipt already "complete", or one whose delivery marker is already set, is reported
		// as success without inserting again. Any status other than "pending_delivery" is refused.
		String receiptKey = debit.getReceiptKey();
		if ("complete".equals(debit.getReceipt().getStatus())) {
			return Result.success(nonce, "This seed pack purchase was already completed.");
		}
		if (!"pending_delivery".equals(debit.getReceipt().getStatus())) {
			return Result.rejected(nonce, "Payment delivery is not in a deliverable state.");
		}
		if (BossDropEconomyService.isMarketDeliveryMarked(player, receiptKey)) {
			return Result.success(nonce, "This seed pack was already delivered.");
		}
		EconomyLedger.MarketDeliveryDescriptor delivery = debit.getDelivery();
		// The ledger's delivery record must repeat the schema, item id and count computed here. A
		// mismatch leaves the paid receipt pending for reconciliation.
		if (!matches(delivery, registeredId, output.func_190916_E())) {
			return Result.rejected(nonce, "Payment is safely pending because its delivery record did not match.");
		}
		if (!plan.apply(player.field_71071_by)) {
			// Nothing was inserted; the paid receipt stays pending.
			return Result.rejected(nonce, "Payment is safely pending; inventory changed before delivery.");
		}
		// Insertion succeeded, so the marker is what keeps reconciliation from delivering this
		// receipt a second time.
		if (!BossDropEconomyService.markMarketDeliveryApplied(player, receiptKey)) {
			// The delivery marker was not recorded: undo the insertion so the
			// receipt can stay pending without a duplicate delivery.
			boolean rolledBack = plan.rollback(player.field_71071_by);
			// Runs whether or not the rollback succeeded, so the client sees the inventory as it
			// now stands.
			synchronizeInventory(player);
			return Result.rejected(nonce, rolledBack
					? "Delivery confirmation was unavailable; the pack was restored to pending."
					: "Delivery confirmation failed safely; administrator review is required.");
		}
		synchronizeInventory(player);
		return Result.success(nonce, "Purchased " + output.func_190916_E() + " " + output.func_200301_q().getString() + ".");
	}

	/**
	 * True only when the record is present, uses `DELIVERY_SCHEMA`, and names exactly the expected
	 * item id string and count.
	 */
	private static boolean matches(EconomyLedger.MarketDeliveryDescriptor delivery,
			ResourceLocation expectedItem,
			int expectedCount) {
		return delivery != null
				&& delivery.getSchemaVersion() == DELIVERY_SCHEMA
				&& expectedItem != null
				&& expectedItem.toString().equals(delivery.getItemRegistryId())
				&& delivery.getItemCount() == expectedCount;
	}

	/**
	 * Re-reads the catalog and adopts its revision. Any later action compared against
	 * `catalogHash` in `handleAction` therefore uses the revision this snapshot reported.
	 */
	private static CompoundNBT buildSnapshot(ServerPlayerEntity player, Session session, @Nullable Result result) {
		SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
		if (!session.catalogHash.equals(catalog.getRevision())) {
			session.catalogHash = catalog.getRevision();
		}
		CompoundNBT nbt = snapshotHeader(session, catalog);
		// Negative balances are shown as 0. The affordability flags in the offer list are computed
		// from this clamped value.
		long balance = Math.max(0L, BossDropEconomyService.getRyo(player));
		nbt.func_74772_a("ryo", balance);
		MarketInventorySummary inventory = MarketInventorySummary.seed(player.field_71071_by);
		// Replaces the empty "offers" list and the zero "ryo" placeholder that `snapshotHeader`
		// writes.
		ListNBT offers = cachedOffers(player.func_110124_au(), session, catalog, inventory, balance);
		nbt.func_218657_a("offers", offers);
		if (result != null) {
			nbt.func_74757_a("has_result", true);
			nbt.func_74768_a("result_nonce", result.nonce);
			nbt.func_74778_a("result_status", result.success ? "success" : "rejected");
			nbt.func_74778_a("result_message", result.message);
		}
		return nbt;
	}

	/**
	 * Checks two cache levels: first this session's own entry, then the player's most recent list
	 * from any session. Both must match the same catalog object, availability flag, displayed
	 * inventory state and balance. On a miss, a new list is built and stored in both places.
	 */
	private static ListNBT cachedOffers(UUID playerId, Session session, SeedMarketCatalog.Snapshot catalog, MarketInventorySummary inventory, long balance) {
		OfferPayloadCache cached = session.offerPayloadCache;
		if (cached != null && cached.matches(catalog, catalog.isIntegrationAvailable(), inventory, balance)) return cached.offers;
		cached = RECENT_OFFER_PAYLOADS.get(playerId);
		if (cached != null && cached.matches(catalog, catalog.isIntegrationAvailable(), inventory, balance)) {
			session.offerPayloadCache = cached;
			return cached.offers;
		}

		ListNBT offers = new ListNBT();
		for (PreparedOffer prepared : preparedOffers(catalog)) {
			SeedMarketOffer offer = prepared.offer;
			// The shared base payload is copied so that per-player flags never leak into the
			// prepared catalog.
			CompoundNBT item = prepared.basePayload.func_74737_b();
			// `owned` is capped at 1000000000.
			item.func_74772_a("owned", Math.min(1000000000L,
					inventory.owned(prepared.output.func_77973_b())));
			item.func_74757_a("fits", inventory.canFitClean(prepared.output, prepared.output.func_190916_E()));
			item.func_74757_a("affordable", balance >= offer.getRyoPrice());
			offers.add(item);
		}
		cached = new OfferPayloadCache(catalog, catalog.isIntegrationAvailable(), inventory, balance, offers);
		session.offerPayloadCache = cached;
		RECENT_OFFER_PAYLOADS.put(playerId, cached);
		return offers;
	}

	/**
	 * Builds the prepared offers ahead of time so the first snapshot after a catalog load does not
	 * build them.
	 */
	static void prepareCatalog(SeedMarketCatalog.Snapshot catalog) {
		preparedOffers(catalog);
	}

	/**
	 * Double-checked on snapshot identity, not equality. A new snapshot object always triggers a
	 * rebuild, even if its contents are equal.
	 */
	private static List<PreparedOffer> preparedOffers(SeedMarketCatalog.Snapshot catalog) {
		PreparedOfferCatalog cached = preparedOfferCatalog;
		if (cached != null && cached.catalog == catalog) return cached.offers;
		synchronized (SeedMarketService.class) {
			cached = preparedOfferCatalog;
			if (cached != null && cached.catalog == catalog) return cached.offers;
			List<PreparedOffer> offers = new ArrayList<>();
			// When integration is unavailable, or the catalog is null, the prepared list is empty
			// and snapshots show no offers.
			if (catalog != null && catalog.isIntegrationAvailable()) {
				for (SeedMarketOffer offer : catalog.getEnabledOffers()) {
					ItemStack output = SeedMarketCatalog.createCurrentOutput(offer);
					// Offers whose current output stack is empty are left out of the view
					// entirely.
					if (output.func_190926_b()) continue;
					CompoundNBT base = new CompoundNBT();
					base.func_74778_a("id", offer.getId());
					base.func_74778_a("item", offer.getItemId().toString());
					base.func_74768_a("count", offer.getCount());
					base.func_74772_a("ryo", offer.getRyoPrice());
					base.func_74778_a("category", offer.getCategory());
					base.func_74768_a("sort", offer.getSortOrder());
					offers.add(new PreparedOffer(offer, output, base));
				}
			}
			PreparedOfferCatalog prepared = new PreparedOfferCatalog(catalog, Collections.unmodifiableList(offers));
			// Per-player lists built from the previous catalog are dropped before the new catalog
			// is published. They could not match anyway, since cache matching compares catalog
			// identity.
			RECENT_OFFER_PAYLOADS.clear();
			preparedOfferCatalog = prepared;
			return prepared.offers;
		}
	}

	/**
	 * Writes the fields shared by normal and terminal snapshots. "ryo" and "offers" start as 0 and
	 * empty; `buildSnapshot` overwrites them, but terminal snapshots keep these placeholders.
	 */
	private static CompoundNBT snapshotHeader(Session session, SeedMarketCatalog.Snapshot catalog) {
		CompoundNBT nbt = new CompoundNBT();
		nbt.func_74768_a("schema", SNAPSHOT_SCHEMA);
		nbt.func_186854_a("session_id", session.sessionId);
		nbt.func_186854_a("merchant_id", session.merchantId);
		nbt.func_74768_a("merchant_entity_id", session.merchantEntityId);
		nbt.func_74778_a("dimension", session.dimensionId);
		nbt.func_74772_a("revision", session.revision);
		nbt.func_74778_a("catalog_hash", catalog.getRevision());
		nbt.func_74772_a("ryo", 0L);
		nbt.func_74757_a("integration_available", catalog.isIntegrationAvailable());
		nbt.func_74778_a("compatibility_status", catalog.getCompatibilityState().name().toLowerCase(Locale.ROOT));
		nbt.func_74778_a("integration_message", compatibilityMessage(catalog));
		nbt.func_218657_a("offers", new ListNBT());
		return nbt;
	}

	/**
	 * A null catalog is treated as `CATALOG_INVALID` with zero issues.
	 */
	private static String compatibilityMessage(SeedMarketCatalog.Snapshot catalog) {
		SeedMarketCatalog.CompatibilityState state = catalog == null
				? SeedMarketCatalog.CompatibilityState.CATALOG_INVALID : catalog.getCompatibilityState();
		String message;
		switch (state) {
			case MOD_NOT_LOADED:
				message = "Pam's HarvestCraft 2 Crops is not loaded. Install a Minecraft "
						+ "1.16.5-compatible build on the server and restart.";
				break;
			case WAITING_FOR_TAGS:
				message = "Server planting tags are not ready. Reopen the market after tag loading completes.";
				break;
			case NO_REGISTERED_SEEDS:
				message = "The loaded crop mod registered no supported seed items. "
						+ "Verify that its build supports Minecraft 1.16.5.";
				break;
			case MISSING_REGISTRY_ITEMS:
				message = "Some Seed Market catalog items are missing from this server's registry; "
						+ "only verified offers are shown.";
				break;
			case SEED_TAG_INCOMPLETE:
				message = "Some catalog items are missing from their required Forge planting tags; "
						+ "only verified offers can be purchased.";
				break;
			case CATALOG_INVALID:
				// One diagnostic gives " (1 issue)", three give " (3 issues)", and zero adds
				// nothing.
				int issueCount = catalog == null ? 0 : catalog.getCompatibilityDiagnostics().size();
				message = "The Seed Market offer catalog is invalid"
						+ (issueCount > 0 ? " (" + issueCount + " issue" + (issueCount == 1 ? "" : "s") + ")" : "")
						+ ". " + (catalog != null && catalog.isIntegrationAvailable()
						? "Verified offers remain active. " : "")
						+ "Check the server log and correct the datapack.";
				break;
			// States not listed above produce an empty message.
			default:
				message = "";
				break;
		}
		return message.length() <= MAX_COMPATIBILITY_MESSAGE_LENGTH
				? message : message.substring(0, MAX_COMPATIBILITY_MESSAGE_LENGTH);
	}

	/**
	 * Bumps the revision so any packet still carrying the old revision is refused, then sends a
	 * terminal header without offers.
	 */
	private static void terminate(ServerPlayerEntity player, Session session, String message) {
		SESSIONS.remove(player.func_110124_au(), session);
		++session.revision;
		SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
		CompoundNBT nbt = snapshotHeader(session, catalog);
		nbt.func_74757_a("terminal", true);
		nbt.func_74778_a("terminal_message", message == null ? "" : message);
		SeedMarketNetwork.sendSnapshot(player, nbt, false);
	}

	/**
	 * Drops all per-player state without sending anything to the client.
	 */
	public static void cancelPlayer(ServerPlayerEntity player) {
		if (player == null) return;
		SESSIONS.remove(player.func_110124_au());
		LAST_OPEN_ATTEMPT_TICKS.remove(player.func_110124_au());
		RECENT_OFFER_PAYLOADS.remove(player.func_110124_au());
	}

	/**
	 * Clears the caches even when there is no session. A terminal snapshot is sent only if a
	 * session existed.
	 */
	public static void terminatePlayerSession(ServerPlayerEntity player, String message) {
		if (player == null) return;
		Session session = SESSIONS.remove(player.func_110124_au());
		LAST_OPEN_ATTEMPT_TICKS.remove(player.func_110124_au());
		RECENT_OFFER_PAYLOADS.remove(player.func_110124_au());
		if (session == null) return;
		++session.revision;
		SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
		CompoundNBT snapshot = snapshotHeader(session, catalog);
		snapshot.func_74757_a("terminal", true);
		snapshot.func_74778_a("terminal_message", message == null ? "" : message);
		SeedMarketNetwork.sendSnapshot(player, snapshot, false);
	}

	/**
	 * Runs only when the server tick counter is a multiple of 20, i.e. about once per second. The
	 * iterator's `remove` lets entries be deleted while iterating.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null || server.func_71259_af() % 20 != 0) return;
		Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
			Session session = entry.getValue();
			// The player is no longer online, so the session is dropped without a message.
			if (player == null) {
				iterator.remove();
				continue;
			}
			SeedMerchantEntity merchant = resolveMerchant(player, session);
			// Idle time is measured from `lastActivityTick`, which only `open` and accepted
			// actions set. Example: opened at game time 1000 with no actions, the session expires
			// at the first check after 2200.
			boolean expired = player.field_70170_p.func_82737_E() - session.lastActivityTick > SESSION_IDLE_TIMEOUT_TICKS;
			if (expired || !validateAccess(player, merchant, false)) {
				iterator.remove();
				++session.revision;
				CompoundNBT nbt = snapshotHeader(session, SeedMarketCatalog.snapshot());
				nbt.func_74757_a("terminal", true);
				nbt.func_74778_a("terminal_message", expired
						? "The Seed Market session expired." : "You moved out of range of the Seed Merchant.");
				SeedMarketNetwork.sendSnapshot(player, nbt, false);
			}
		}
	}

	/**
	 * The one-element array lets the lambda record that any delivery was applied. The inventory is
	 * then synced once, after all receipts are processed.
	 */
	public static void reconcilePendingDeliveries(ServerPlayerEntity player, boolean loginBoundary) {
		if (player == null) return;
		boolean[] delivered = new boolean[] { false };
		BossDropEconomyService.reconcileMarketDeliveries(
				player,
				"seed-market",
				(target, receipt, delivery) -> {
					boolean applied = deliverPending(target, receipt, delivery);
					if (applied) delivered[0] = true;
					return applied;
				},
				loginBoundary);
		if (delivered[0]) {
			synchronizeInventory(player);
		}
	}

	/**
	 * Rebuilds the stack only from the ledger record. The receipt key's source must be
	 * "seed-market", the schema must match, and the count must be positive and at most the item's
	 * max stack size. Any failure returns false and the receipt stays pending.
	 */
	private static boolean deliverPending(ServerPlayerEntity player,
			EconomyLedger.ReceiptSnapshot receipt,
			EconomyLedger.MarketDeliveryDescriptor delivery) {
		if (player == null
				|| receipt == null
				|| delivery == null
				|| !"seed-market".equals(
				EconomyLedger.marketSourceFromReceiptKey(receipt.getReceiptKey()))
				|| delivery.getSchemaVersion() != DELIVERY_SCHEMA
				|| delivery.getItemCount() <= 0) {
			return false;
		}
		ResourceLocation itemId;
		// A malformed registry id string makes the `ResourceLocation` constructor throw, and that
		// is treated as not deliverable.
		try {
			itemId = new ResourceLocation(delivery.getItemRegistryId());
		} catch (RuntimeException invalidId) {
			return false;
		}
		if (!SeedMarketCatalog.isSupportedOfferItemId(itemId)) return false;
		Item item = SeedMarketCatalog.resolveItem(itemId);
		if (item == null || delivery.getItemCount() > item.func_77639_j()) {
			return false;
		}
		ItemStack output = new ItemStack(item, delivery.getItemCount());
		// Only a complete stack is inserted; otherwise the delivery stays pending.
		if (!SeedMarketInventory.insertEntireStack(player.field_71071_by, output)) {
			return false;
		}
		return true;
	}

	/**
	 * Entry point for the shared market delivery retry.
	 */
	static boolean deliverPendingFromSharedRetry(ServerPlayerEntity player,
			EconomyLedger.ReceiptSnapshot receipt,
			EconomyLedger.MarketDeliveryDescriptor delivery) {
		// Applies the same checks and the same whole-stack insertion as the local reconciliation
		// path.
		return deliverPending(player, receipt, delivery);
	}

	/**
	 * Drops every session, rate-limit time and cached payload without notifying players. It also
	 * forces the prepared offers to be rebuilt on next use.
	 */
	public static void clearRuntime() {
		SESSIONS.clear();
		LAST_OPEN_ATTEMPT_TICKS.clear();
		RECENT_OFFER_PAYLOADS.clear();
		preparedOfferCatalog = null;
	}

	/**
	 * Returns null unless the player is in the session's dimension, the entity id still belongs to
	 * the same merchant UUID, and both the merchant's anchor and its current position equal the
	 * stored anchor within a squared distance of 1.0E-6. Any movement of the merchant therefore
	 * ends the session.
	 */
	@Nullable
	private static SeedMerchantEntity resolveMerchant(ServerPlayerEntity player, Session session) {
		if (player == null || session == null || !session.dimensionId.equals(dimensionId(player.field_70170_p))) return null;
		Entity entity = player.field_70170_p.func_73045_a(session.merchantEntityId);
		if (!(entity instanceof SeedMerchantEntity) || !session.merchantId.equals(entity.func_110124_au())) return null;
		SeedMerchantEntity merchant = (SeedMerchantEntity) entity;
		Vector3d anchor = merchant.getAnchorPosition();
		if (anchor.func_72436_e(session.anchor) > 1.0E-6D) return null;
		if (merchant.func_213303_ch().func_72436_e(session.anchor) > 1.0E-6D) return null;
		return merchant;
	}

	/**
	 * Both entities must be alive, not removed, in the same world, and within 5 blocks. Ongoing
	 * actions then need only line of sight, while opening needs a direct look via
	 * `nearestLookTarget`.
	 */
	private static boolean validateAccess(ServerPlayerEntity player, @Nullable SeedMerchantEntity merchant, boolean requireDirectGaze) {
		if (player == null || merchant == null || !player.func_70089_S() || player.field_70128_L || !merchant.func_70089_S() || merchant.field_70128_L
				|| player.field_70170_p != merchant.field_70170_p || player.func_70068_e(merchant) > MAX_INTERACTION_DISTANCE_SQ) {
			return false;
		}
		if (!requireDirectGaze) return player.func_70685_l(merchant);
		return nearestLookTarget(player, merchant);
	}

	/**
	 * Casts a 5-block ray from the eye along the look vector against block colliders, ignoring
	 * fluids. The distance to the first block hit, or to the ray's end on a miss, is handed to the
	 * policy with the merchant's box grown by 0.1. Blocks in front of the merchant can thus stop
	 * the match.
	 */
	private static boolean nearestLookTarget(ServerPlayerEntity player, SeedMerchantEntity merchant) {
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d look = player.func_70040_Z();
		// A near-zero look vector cannot be normalized, so it counts as not looking.
		if (look.func_189985_c() < 1.0E-6D) return false;
		Vector3d end = eye.func_178787_e(look.func_72432_b().func_186678_a(5.0D));
		BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(new RayTraceContext(
				eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		double nearestDistanceSq = blockHit.func_216346_c() == RayTraceResult.Type.MISS
				? eye.func_72436_e(end) : eye.func_72436_e(blockHit.func_216347_e());
		return PhysicalMarketInteractionPolicy.rayReachesTarget(
				eye,
				look,
				5.0D,
				merchant.func_174813_aQ().func_186662_g(0.1D),
				nearestDistanceSq);
	}

	/**
	 * Uses the world's registry key location, e.g. "minecraft:overworld", as the session's
	 * dimension id.
	 */
	private static String dimensionId(World world) {
		return world.func_234923_W_().func_240901_a_().toString();
	}

	/**
	 * Sends changes from the player's own container, and from the open container if that is a
	 * different one. Exceptions are swallowed.
	 */
	private static void synchronizeInventory(ServerPlayerEntity player) {
		if (player == null) return;
		try {
			player.field_71069_bz.func_75142_b();
			if (player.field_71070_bA != player.field_71069_bz) {
				player.field_71070_bA.func_75142_b();
			}
		} catch (RuntimeException ignored) {
			// Inventory sync is best-effort.
		}
	}

	/**
	 * Mutable fields are touched only by this class's static methods. The identity fields pin the
	 * session to one merchant at one anchor.
	 */
	private static final class Session {
		private final UUID sessionId;
		private final UUID merchantId;
		private final int merchantEntityId;
		private final String dimensionId;
		private final Vector3d anchor;
		private String catalogHash;
		/**
		 * Starts at 1 and increments on every processed action and on termination.
		 */
		private long revision = 1L;
		private int lastNonce;
		private long lastPacketTick;
		private long lastSnapshotRequestTick;
		private long lastActivityTick;
		private OfferPayloadCache offerPayloadCache;

		private Session(UUID sessionId, UUID merchantId, int merchantEntityId, String dimensionId, Vector3d anchor, String catalogHash, long openedTick) {
			this.sessionId = sessionId;
			this.merchantId = merchantId;
			this.merchantEntityId = merchantEntityId;
			this.dimensionId = dimensionId;
			this.anchor = anchor;
			this.catalogHash = catalogHash;
			// Timestamps are backdated by the rate limits so the first action right after opening
			// passes both gates.
			this.lastPacketTick = openedTick - ACTION_RATE_LIMIT_TICKS;
			this.lastSnapshotRequestTick = openedTick - SNAPSHOT_REQUEST_RATE_LIMIT_TICKS;
			this.lastActivityTick = openedTick;
		}
	}

	/**
	 * An offer list together with the inputs it was built from. It is reused only while all four
	 * inputs still match.
	 */
	private static final class OfferPayloadCache {
		private final SeedMarketCatalog.Snapshot catalog;
		private final boolean catalogAvailable;
		private final MarketInventorySummary inventory;
		private final long balance;
		private final ListNBT offers;

		private OfferPayloadCache(SeedMarketCatalog.Snapshot catalog,
				boolean catalogAvailable,
				MarketInventorySummary inventory,
				long balance,
				ListNBT offers) {
			this.catalog = catalog;
			this.catalogAvailable = catalogAvailable;
			this.inventory = inventory;
			this.balance = balance;
			this.offers = offers;
		}

		private boolean matches(SeedMarketCatalog.Snapshot requestedCatalog,
				boolean requestedCatalogAvailable,
				MarketInventorySummary requestedInventory,
				long requestedBalance) {
			// The catalog is compared by reference, while the inventory is compared with
			// `hasSameDisplayState`.
			return balance == requestedBalance
					&& catalogAvailable == requestedCatalogAvailable
					&& catalog == requestedCatalog
					&& inventory.hasSameDisplayState(requestedInventory);
		}
	}

	/**
	 * Ties the prepared offers to the catalog snapshot object they were built from.
	 */
	private static final class PreparedOfferCatalog {
		private final SeedMarketCatalog.Snapshot catalog;
		private final List<PreparedOffer> offers;

		private PreparedOfferCatalog(SeedMarketCatalog.Snapshot catalog, List<PreparedOffer> offers) {
			this.catalog = catalog;
			this.offers = offers;
		}
	}

	/**
	 * Holds the item stack and the base payload built once per offer, from which every player's
	 * offer entry is copied.
	 */
	private static final class PreparedOffer {
		private final SeedMarketOffer offer;
		private final ItemStack output;
		private final CompoundNBT basePayload;

		private PreparedOffer(SeedMarketOffer offer, ItemStack output, CompoundNBT basePayload) {
			this.offer = offer;
			this.output = output;
			this.basePayload = basePayload;
		}
	}

	/**
	 * Outcome of one action, echoed in a snapshot with its nonce so the client can match it to its
	 * request.
	 */
	private static final class Result {
		private final int nonce;
		private final boolean success;
		private final String message;

		private Result(int nonce, boolean success, String message) {
			this.nonce = nonce;
			this.success = success;
			// A null message is stored as empty, so the snapshot always has a string to write.
			this.message = message == null ? "" : message;
		}

		private static Result success(int nonce, String message) {
			return new Result(nonce, true, message);
		}

		private static Result rejected(int nonce, String message) {
			return new Result(nonce, false, message);
		}
	}
}
