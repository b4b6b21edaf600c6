/*
 * Runs the server side of the Builder Merchant market: it opens per-player sessions, answers
 * client actions with NBT snapshots, takes Ryo payments and places bought block packs in the
 * player's inventory. handleAction either opens a session or looks up the player's session in
 * SESSIONS, then runs credential, expiry, rate-limit, range and nonce checks in that order before
 * acting. Each answered action raises the session revision and sends a snapshot built from the
 * current catalog, balance and inventory. Purchases debit through BossDropEconomyService before
 * any items are inserted, then record the delivery; reconcilePendingDeliveries later completes
 * debited packs from their stored delivery descriptors.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.block.ShulkerBoxBlock;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side session, payment, and delivery controller for the Builder
 * Merchant.
 */
public final class BuilderMarketService {
	/**
	 * Written into every debit and required to match when a delivery descriptor is checked or
	 * replayed, so debits recorded under another schema are never delivered here.
	 */
	public static final int DELIVERY_SCHEMA = 2;
	private static final int SNAPSHOT_SCHEMA = 1;
	/**
	 * Squared distance, so the reach is 5 blocks; nearestLookTarget uses its square root as the
	 * look-ray length.
	 */
	private static final double MAX_INTERACTION_DISTANCE_SQ = 25.0D;
	/**
	 * 20 * 60 = 1200 ticks, one minute at the game's 20 ticks per second.
	 */
	private static final long SESSION_IDLE_TIMEOUT_TICKS = 20L * 60L;
	private static final long ACTION_RATE_LIMIT_TICKS = 2L;
	private static final long SNAPSHOT_REQUEST_RATE_LIMIT_TICKS = 10L;
	/**
	 * A second open within 20 ticks of the last one is ignored, for example opened at tick 100 and
	 * retried at 115 (gap 15 < 20).
	 */
	private static final long OPEN_RATE_LIMIT_TICKS = 20L;
	/**
	 * Longer catalog messages are cut to this many characters by catalogMessage.
	 */
	private static final int MAX_CATALOG_MESSAGE_LENGTH = 192;
	/**
	 * Keyed by player UUID, so each player holds at most one session and a new open replaces the
	 * old one.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Kept apart from SESSIONS so the open rate limit still applies after a session is closed or
	 * terminated.
	 */
	private static final Map<UUID, Long> LAST_OPEN_TICKS = new HashMap<>();

	private BuilderMarketService() {
	}

	/**
	 * OPEN skips every session check because it creates the session. All other actions must
	 * present the session id and merchant entity id issued at open, plus a nonce in
	 * 1..1,000,000,000; anything that fails these checks is dropped without a reply.
	 */
	public static void handleAction(ServerPlayerEntity player, BuilderMarketNetwork.Action action, int merchantEntityId,
			UUID sessionId, long revision, int requestNonce, String catalogHash, String offerId) {
		if (player == null || action == null || merchantEntityId < 0)
			return;
		if (action == BuilderMarketNetwork.Action.OPEN) {
			open(player, merchantEntityId);
			return;
		}
		if (sessionId == null || requestNonce <= 0 || requestNonce > 1_000_000_000)
			return;
		// Looked up by the player's UUID, so a client cannot reach another player's session even
		// with a copied session id.
		Session session = SESSIONS.get(player.func_110124_au());
		if (session == null
				|| !BuilderMarketAuthority.credentialsMatch(session.sessionId, session.merchantEntityId, sessionId,
						merchantEntityId))
			return;
		// World time in ticks, the clock for expiry, rate limits and activity.
		long now = player.field_70170_p.func_82737_E();
		if (BuilderMarketAuthority.isSessionExpired(now, session.lastActivityTick, SESSION_IDLE_TIMEOUT_TICKS)) {
			terminate(player, session, "The Builder Market session expired.");
			return;
		}
		if (action == BuilderMarketNetwork.Action.CLOSE) {
			// Two-argument remove only drops the entry while it still maps to this session, so a
			// session opened meanwhile is kept.
			SESSIONS.remove(player.func_110124_au(), session);
			return;
		}
		// Rate-limited packets get no reply at all, not even a rejection snapshot.
		if (BuilderMarketAuthority.isRateLimited(now, session.lastPacketTick, ACTION_RATE_LIMIT_TICKS))
			return;
		// The packet tick is recorded before the snapshot limit is checked, so a packet dropped by
		// the snapshot limit still restarts the action window.
		session.lastPacketTick = now;
		if (BuilderMarketAuthority.isRateLimited(now, session.lastSnapshotRequestTick,
				SNAPSHOT_REQUEST_RATE_LIMIT_TICKS))
			return;
		session.lastSnapshotRequestTick = now;
		BuilderMerchantEntity merchant = resolveMerchant(player, session);
		if (!validateAccess(player, merchant, false)) {
			terminate(player, session, "You moved out of range of the Builder Merchant.");
			return;
		}
		// A request whose nonce BuilderMarketAuthority treats as a replay gets a rejection
		// snapshot, but its nonce is not stored, activity is not refreshed and the revision does
		// not rise.
		if (BuilderMarketAuthority.isReplayNonce(requestNonce, session.lastNonce)) {
			BuilderMarketNetwork.sendSnapshot(player,
					buildSnapshot(player, session, Result.rejected(requestNonce, "That market request was already processed.")),
					false);
			return;
		}
		// The nonce and activity tick are stored only after range and replay checks pass, so
		// rejected packets do not keep an idle session alive.
		session.lastNonce = requestNonce;
		session.lastActivityTick = now;
		BuilderMarketCatalog.Snapshot currentCatalog = BuilderMarketCatalog.snapshot();
		Result result;
		// The client's revision and catalog hash are compared with the session's before the action
		// is honoured; a reloaded catalog or stale view rejects the action, and the snapshot sent
		// below carries the current offers.
		BuilderMarketAuthority.ViewDecision viewDecision = BuilderMarketAuthority.validateView(session.revision, revision,
				session.catalogHash, currentCatalog.getRevision(), catalogHash);
		if (viewDecision == BuilderMarketAuthority.ViewDecision.CATALOG_RELOADED) {
			session.catalogHash = currentCatalog.getRevision();
			result = Result.rejected(requestNonce,
					"The block catalog reloaded; the latest offers were restored.");
		} else if (viewDecision == BuilderMarketAuthority.ViewDecision.STALE_VIEW) {
			result = Result.rejected(requestNonce, "The market view changed; the latest offers were restored.");
		} else if (action == BuilderMarketNetwork.Action.REFRESH) {
			result = Result.success(requestNonce, "Builder inventory refreshed.");
		} else if (action == BuilderMarketNetwork.Action.PURCHASE) {
			result = purchase(player, session, currentCatalog, requestNonce, offerId);
		} else {
			result = Result.rejected(requestNonce, "Unsupported market action.");
		}
		// Raised for every action that reaches this point, rejected or not, so the next client
		// request must carry this new revision.
		session.revision++;
		BuilderMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, result), false);
	}

	/**
	 * Opening requires a live merchant entity in the player's world, within reach, in sight and
	 * directly looked at. The session stores the merchant's UUID, entity id, dimension and anchor
	 * at this moment, and resolveMerchant later compares against them.
	 */
	private static void open(ServerPlayerEntity player, int merchantEntityId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return;
		long now = player.field_70170_p.func_82737_E();
		Long lastOpen = LAST_OPEN_TICKS.get(player.func_110124_au());
		if (lastOpen != null && now - lastOpen < OPEN_RATE_LIMIT_TICKS)
			return;
		// Recorded before the merchant is resolved, so failed open attempts also consume the
		// 20-tick window.
		LAST_OPEN_TICKS.put(player.func_110124_au(), now);
		Entity resolved = player.field_70170_p.func_73045_a(merchantEntityId);
		if (!(resolved instanceof BuilderMerchantEntity))
			return;
		BuilderMerchantEntity merchant = (BuilderMerchantEntity) resolved;
		if (!validateAccess(player, merchant, true))
			return;
		Vector3d anchor = merchant.getAnchorPosition();
		String dimensionId = dimensionId(player.field_70170_p);
		if (!BuilderMarketWireLimits.isDimensionIdWithinBounds(dimensionId))
			return;
		BuilderMarketCatalog.Snapshot catalog = BuilderMarketCatalog.snapshot();
		// A random session id per open; the session's revision starts at 1, and the first snapshot
		// is sent with the open flag set.
		Session session = new Session(UUID.randomUUID(), merchant.func_110124_au(), merchant.func_145782_y(),
				dimensionId, anchor, catalog.getRevision(), now);
		SESSIONS.put(player.func_110124_au(), session);
		BuilderMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, null), true);
	}

	/**
	 * Checks everything before taking payment, then debits, then delivers. After a successful
	 * debit, each failure leaves the receipt in its recorded state for reconcilePendingDeliveries
	 * rather than reversing the charge.
	 */
	private static Result purchase(ServerPlayerEntity player, Session session, BuilderMarketCatalog.Snapshot catalog,
			int requestNonce, String offerId) {
		if (!catalog.isAvailable())
			return Result.rejected(requestNonce, catalogMessage(catalog));
		BuilderMarketOffer offer = catalog.findEnabled(offerId);
		if (offer == null)
			return Result.rejected(requestNonce, "That block pack is unavailable.");
		Item item = BuilderMarketCatalog.resolveItem(offer.getItemId());
		ResourceLocation registeredId = item == null ? null : item.getRegistryName();
		// The template is built from the registry item, not from client data, and must pass
		// isCanonicalOffer before a price is used.
		ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
		boolean canonicalOffer = isCanonicalOffer(offer, template, registeredId);
		if (!canonicalOffer)
			return Result.rejected(requestNonce, "That block could not be resolved safely. No Ryo was charged.");
		long balance = BossDropEconomyService.getRyo(player);
		// Plans insertion of the whole pack, 64 blocks or one shulker box, before paying; the same
		// plan is applied after the debit.
		BuilderMarketInventory.InsertionPlan plan = BuilderMarketInventory.plan(player.field_71071_by, template,
				offer.getCount());
		BuilderMarketAuthority.PurchaseDecision preflight = BuilderMarketAuthority.preflightPurchase(canonicalOffer,
				balance, offer.getRyoPrice(), plan.isValid());
		if (preflight == BuilderMarketAuthority.PurchaseDecision.INSUFFICIENT_RYO)
			return Result.rejected(requestNonce, "You do not have enough available Ryo.");
		if (preflight == BuilderMarketAuthority.PurchaseDecision.INVENTORY_FULL)
			return Result.rejected(requestNonce, "Your inventory cannot fit the complete block pack.");
		if (!preflight.authorizesDebit())
			return Result.rejected(requestNonce, "That block purchase failed validation. No Ryo was charged.");
		// The session id and request nonce are passed into the debit together with the item id,
		// count and price.
		BossDropEconomyService.MarketPurchaseRyoDebitResult debit = BossDropEconomyService.debitMarketPurchaseRyo(
				player, "builder-market", session.sessionId, requestNonce, DELIVERY_SCHEMA,
				registeredId.toString(), offer.getCount(), offer.getRyoPrice());
		if (!debit.isSuccessful() || debit.getReceipt() == null || debit.getDelivery() == null)
			return Result.rejected(requestNonce,
					debit.getMessage().isEmpty() ? "The Ryo debit was rejected safely." : debit.getMessage());
		String receiptKey = debit.getReceiptKey();
		// A receipt already marked complete is reported as success without inserting anything
		// again.
		if ("complete".equals(debit.getReceipt().getStatus()))
			return Result.success(requestNonce, "This block purchase was already completed.");
		if (!"pending_delivery".equals(debit.getReceipt().getStatus()))
			return Result.rejected(requestNonce, "Payment delivery is not in a deliverable state.");
		// A delivery already marked for this receipt key also counts as success, so the same
		// receipt is never delivered twice.
		if (BossDropEconomyService.isMarketDeliveryMarked(player, receiptKey))
			return Result.success(requestNonce, "This block purchase was already delivered.");
		EconomyLedger.MarketDeliveryDescriptor delivery = debit.getDelivery();
		if (!matches(delivery, registeredId, offer.getCount()))
			return Result.rejected(requestNonce,
					"Payment is safely pending because its delivery record did not match.");
		// The plan can fail if the inventory changed since planning; the debit then stays pending
		// for later reconciliation.
		if (!plan.apply(player.field_71071_by))
			return Result.rejected(requestNonce, "Payment is safely pending; inventory changed before delivery.");
		// Items were inserted but the delivery mark failed, so the plan is rolled back to keep the
		// receipt deliverable later. The message depends on whether the rollback took.
		if (!BossDropEconomyService.markMarketDeliveryApplied(player, receiptKey)) {
			boolean rolledBack = plan.rollback(player.field_71071_by);
			synchronizeInventory(player);
			return Result.rejected(requestNonce,
					rolledBack
							? "Delivery confirmation was unavailable; the pack was restored to pending."
							: "Delivery confirmation failed safely; administrator review is required.");
		}
		synchronizeInventory(player);
		return Result.success(requestNonce,
				"Purchased " + offer.getCount() + " " + template.func_200301_q().getString() + ".");
	}

	/**
	 * An offer is canonical only if the registry resolves its item id to a block item whose fresh
	 * template is one clean stack without NBT, the price is positive and the catalog supports the
	 * id.
	 */
	private static boolean isCanonicalOffer(BuilderMarketOffer offer, ItemStack template,
			@Nullable ResourceLocation registeredId) {
		if (offer == null || template == null || template.func_190926_b() || registeredId == null
				|| !registeredId.equals(offer.getItemId()) || template.func_190916_E() != 1
				|| offer.getRyoPrice() <= 0L || template.func_77942_o()
				|| !(template.func_77973_b() instanceof BlockItem)
				|| !BuilderMarketCatalog.isSupportedOfferItemId(registeredId))
			return false;
		boolean shulker = isShulker(template.func_77973_b());
		// Shulker box packs hold exactly 1 item and all other packs exactly 64; any other count,
		// or a shulker flag that disagrees with the block, fails.
		return offer.isShulkerBox() == shulker && (shulker ? offer.getCount() == 1 : offer.getCount() == 64);
	}

	/**
	 * The ledger's descriptor must match the schema, registry id string and count of the offer
	 * just paid for.
	 */
	private static boolean matches(EconomyLedger.MarketDeliveryDescriptor delivery,
			ResourceLocation expectedItem, int expectedCount) {
		return delivery != null && delivery.getSchemaVersion() == DELIVERY_SCHEMA && expectedItem != null
				&& expectedItem.toString().equals(delivery.getItemRegistryId())
				&& delivery.getItemCount() == expectedCount;
	}

	/**
	 * Builds the full reply payload. The header's zero balance and empty offer list are
	 * overwritten with live values, and the result fields are written only when a result is given.
	 */
	private static CompoundNBT buildSnapshot(ServerPlayerEntity player, Session session, @Nullable Result result) {
		BuilderMarketCatalog.Snapshot catalog = BuilderMarketCatalog.snapshot();
		// The session adopts the catalog revision being sent, so the client's next request
		// compares against the hash it actually received.
		if (!session.catalogHash.equals(catalog.getRevision()))
			session.catalogHash = catalog.getRevision();
		CompoundNBT payload = snapshotHeader(session, catalog);
		// Negative balances are shown as 0, and the clamped value also decides each offer's
		// affordable flag.
		long balance = Math.max(0L, BossDropEconomyService.getRyo(player));
		payload.func_74772_a("ryo", balance);
		MarketInventorySummary inventory = MarketInventorySummary.builder(player.field_71071_by);
		ListNBT offers = cachedOffers(session, catalog, inventory, balance);
		payload.func_218657_a("offers", offers);
		if (result != null) {
			payload.func_74757_a("has_result", true);
			payload.func_74768_a("result_nonce", result.nonce);
			payload.func_74778_a("result_status", result.success ? "success" : "rejected");
			payload.func_74778_a("result_message", result.message);
		}
		return payload;
	}

	/**
	 * Reuses the last offer list only when catalog revision, availability, balance and inventory
	 * display state all match. Offers that fail isCanonicalOffer are left out, so the client sees
	 * only packs purchase would accept.
	 */
	private static ListNBT cachedOffers(Session session, BuilderMarketCatalog.Snapshot catalog,
			MarketInventorySummary inventory, long balance) {
		OfferPayloadCache cached = session.offerPayloadCache;
		if (cached != null && cached.matches(catalog.getRevision(), catalog.isAvailable(), inventory, balance))
			return cached.offers; // Reuse the offer list built for the same catalog, inventory and balance.
		ListNBT offers = new ListNBT();
		if (catalog.isAvailable()) {
			for (BuilderMarketOffer offer : catalog.getEnabledOffers()) {
				Item item = BuilderMarketCatalog.resolveItem(offer.getItemId());
				ResourceLocation itemId = item == null ? null : item.getRegistryName();
				ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
				if (!isCanonicalOffer(offer, template, itemId))
					continue;
				CompoundNBT entry = new CompoundNBT();
				entry.func_74778_a("id", offer.getId());
				entry.func_74778_a("item", offer.getItemId().toString());
				entry.func_74768_a("count", offer.getCount());
				entry.func_74772_a("ryo", offer.getRyoPrice());
				entry.func_74778_a("category", offer.getCategory());
				entry.func_74778_a("tier", offer.getTier());
				entry.func_74768_a("sort", offer.getSortOrder());
				// Owned counts above one billion are sent as 1,000,000,000.
				entry.func_74772_a("owned", Math.min(1_000_000_000L, inventory.owned(item)));
				entry.func_74757_a("fits", inventory.canFitClean(template, offer.getCount()));
				entry.func_74757_a("affordable", balance >= offer.getRyoPrice());
				offers.add(entry);
			}
		}
		// The cache is replaced even when the catalog is unavailable, storing an empty list for
		// that state.
		session.offerPayloadCache = new OfferPayloadCache(catalog.getRevision(), catalog.isAvailable(), inventory,
				balance, offers);
		return offers;
	}

	/**
	 * Shared header for normal and terminal snapshots. The zero ryo and empty offers are
	 * placeholders; terminal snapshots send them unchanged, so a closed view shows no balance or
	 * offers.
	 */
	private static CompoundNBT snapshotHeader(Session session, BuilderMarketCatalog.Snapshot catalog) {
		CompoundNBT payload = new CompoundNBT();
		payload.func_74768_a("schema", SNAPSHOT_SCHEMA);
		payload.func_186854_a("session_id", session.sessionId);
		payload.func_186854_a("merchant_id", session.merchantId);
		payload.func_74768_a("merchant_entity_id", session.merchantEntityId);
		payload.func_74778_a("dimension", session.dimensionId);
		payload.func_74772_a("revision", session.revision);
		payload.func_74778_a("catalog_hash", catalog.getRevision());
		// Placeholder overwritten by buildSnapshot.
		payload.func_74772_a("ryo", 0L);
		payload.func_74757_a("catalog_available", catalog.isAvailable());
		boolean catalogInvalid = !catalog.getValidationErrors().isEmpty() || !catalog.isAvailable();
		payload.func_74778_a("catalog_status", catalogInvalid ? "catalog_invalid" : "available");
		payload.func_74778_a("catalog_message", catalogMessage(catalog));
		payload.func_218657_a("offers", new ListNBT());
		return payload;
	}

	/**
	 * An empty string means the catalog is available with no validation errors.
	 */
	private static String catalogMessage(BuilderMarketCatalog.Snapshot catalog) {
		if (catalog != null && catalog.isAvailable() && catalog.getValidationErrors().isEmpty())
			return "";
		int issueCount = catalog == null ? 0 : catalog.getValidationErrors().size();
		String message = catalog != null && catalog.isAvailable()
				? "The latest Builder Market catalog reload was rejected"
				: "The Builder Market catalog is invalid";
		// Example: an available catalog with 3 errors gives "The latest Builder Market catalog
		// reload was rejected (3 issues); the previous verified offers remain active."; an
		// unavailable one ends with the datapack hint instead.
		message += (issueCount > 0
				? " (" + issueCount + " issue" + (issueCount == 1 ? "" : "s") + ")"
				: "") + (catalog != null && catalog.isAvailable()
						? "; the previous verified offers remain active."
						: ". Check the server log and correct the datapack.");
		return message.length() <= MAX_CATALOG_MESSAGE_LENGTH ? message
				: message.substring(0, MAX_CATALOG_MESSAGE_LENGTH);
	}

	/**
	 * Drops the session and sends a terminal snapshot; the revision is raised first so it differs
	 * from any earlier snapshot.
	 */
	private static void terminate(ServerPlayerEntity player, Session session, String message) {
		SESSIONS.remove(player.func_110124_au(), session);
		session.revision++;
		CompoundNBT payload = snapshotHeader(session, BuilderMarketCatalog.snapshot());
		payload.func_74757_a("terminal", true);
		payload.func_74778_a("terminal_message", message == null ? "" : message);
		BuilderMarketNetwork.sendSnapshot(player, payload, false);
	}

	/**
	 * Clears the player's session and open rate limit without sending anything to the client.
	 */
	public static void cancelPlayer(ServerPlayerEntity player) {
		if (player == null)
			return;
		SESSIONS.remove(player.func_110124_au());
		LAST_OPEN_TICKS.remove(player.func_110124_au());
	}

	/**
	 * Ends a player's market session and, if one was open, sends the client a
	 * terminal snapshot with the given message.
	 */
	public static void terminatePlayerSession(ServerPlayerEntity player, String message) {
		if (player == null)
			return;
		// Unlike terminate, this removes whatever session the player has, and it also resets the
		// open rate limit.
		Session session = SESSIONS.remove(player.func_110124_au());
		LAST_OPEN_TICKS.remove(player.func_110124_au());
		if (session != null) {
			session.revision++;
			CompoundNBT payload = snapshotHeader(session, BuilderMarketCatalog.snapshot());
			payload.func_74757_a("terminal", true);
			payload.func_74778_a("terminal_message", message == null ? "" : message);
			BuilderMarketNetwork.sendSnapshot(player, payload, false);
		}
	}

	/**
	 * Sweeps all sessions once every 20 server ticks, ending those whose player is gone, that
	 * idled past the timeout, or whose merchant no longer resolves or is out of reach. Gaze is not
	 * required here.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null || server.func_71259_af() % 20 != 0)
			return;
		// Removal goes through the iterator so the map can shrink while it is being walked.
		Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
			Session session = entry.getValue();
			// The player could not be found by UUID, so the entry is dropped silently with nobody
			// to notify.
			if (player == null) {
				iterator.remove();
				continue;
			}
			BuilderMerchantEntity merchant = resolveMerchant(player, session);
			boolean expired = BuilderMarketAuthority.isSessionExpired(player.field_70170_p.func_82737_E(),
					session.lastActivityTick, SESSION_IDLE_TIMEOUT_TICKS);
			if (expired || !validateAccess(player, merchant, false)) {
				iterator.remove();
				session.revision++;
				CompoundNBT payload = snapshotHeader(session, BuilderMarketCatalog.snapshot());
				payload.func_74757_a("terminal", true);
				payload.func_74778_a("terminal_message",
						expired ? "The Builder Market session expired."
								: "You moved out of range of the Builder Merchant.");
				BuilderMarketNetwork.sendSnapshot(player, payload, false);
			}
		}
	}

	/**
	 * Hands the ledger a callback that delivers each pending builder-market receipt. The
	 * single-element array lets the lambda record that something was delivered, so the inventory
	 * is synced once after all receipts, and only if any were applied.
	 */
	public static void reconcilePendingDeliveries(ServerPlayerEntity player, boolean loginBoundary) {
		if (player == null)
			return;
		boolean[] delivered = new boolean[1];
		BossDropEconomyService.reconcileMarketDeliveries(player, "builder-market",
				(target, receipt, delivery) -> {
					boolean applied = deliverPending(target, receipt, delivery);
					if (applied)
						delivered[0] = true;
					return applied;
				}, loginBoundary);
		if (delivered[0])
			synchronizeInventory(player);
	}

	/**
	 * Works only from the stored receipt and descriptor, not the current catalog or session, so it
	 * re-derives and re-checks the item, block type, pack size and template itself before
	 * inserting.
	 */
	private static boolean deliverPending(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
			EconomyLedger.MarketDeliveryDescriptor delivery) {
		if (player == null || receipt == null || delivery == null
				|| !"builder-market".equals(EconomyLedger.marketSourceFromReceiptKey(receipt.getReceiptKey()))
				|| delivery.getSchemaVersion() != DELIVERY_SCHEMA)
			return false;
		ResourceLocation itemId;
		// ResourceLocation rejects malformed ids with a runtime exception, which is treated as a
		// failed delivery here.
		try {
			itemId = new ResourceLocation(delivery.getItemRegistryId());
		} catch (RuntimeException invalidId) {
			return false;
		}
		if (!BuilderMarketCatalog.isSupportedOfferItemId(itemId))
			return false;
		Item item = BuilderMarketCatalog.resolveItem(itemId);
		if (!(item instanceof BlockItem))
			return false;
		boolean shulker = isShulker(item);
		int count = delivery.getItemCount();
		// Same pack-size rule as isCanonicalOffer: 1 for shulker boxes, 64 otherwise.
		if (shulker ? count != 1 : count != 64)
			return false;
		ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
		if (template.func_77942_o())
			return false;
		// The whole pack is inserted or the call reports false.
		return BuilderMarketInventory.insertEntireDelivery(player.field_71071_by, template, count);
	}

	/**
	 * Package-private entry to the same checks and insertion as deliverPending, for callers
	 * outside this class.
	 */
	static boolean deliverPendingFromSharedRetry(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
			EconomyLedger.MarketDeliveryDescriptor delivery) {
		return deliverPending(player, receipt, delivery);
	}

	/**
	 * True when the item places a shulker box block.
	 */
	private static boolean isShulker(Item item) {
		return item instanceof BlockItem && ((BlockItem) item).func_179223_d() instanceof ShulkerBoxBlock;
	}

	/**
	 * Drops all sessions and open timestamps without notifying any client.
	 */
	public static void clearRuntime() {
		SESSIONS.clear();
		LAST_OPEN_TICKS.clear();
	}

	@Nullable
	private static BuilderMerchantEntity resolveMerchant(ServerPlayerEntity player, Session session) {
		if (player == null || session == null || player.field_70170_p == null)
			return null;
		// The entity is looked up by the numeric id from the session and must still be a Builder
		// Merchant with the stored UUID and dimension. The first authority check passes
		// anchorStable as true so the type is confirmed before the cast.
		Entity entity = player.field_70170_p.func_73045_a(session.merchantEntityId);
		if (!BuilderMarketAuthority.boundMerchantMatches(entity instanceof BuilderMerchantEntity, session.merchantId,
				entity == null ? null : entity.func_110124_au(), session.dimensionId,
				dimensionId(player.field_70170_p), true))
			return null;
		BuilderMerchantEntity merchant = (BuilderMerchantEntity) entity;
		Vector3d anchor = merchant.getAnchorPosition();
		// Both the merchant's anchor and its current position must be within squared distance 1e-6
		// (0.001 blocks) of the anchor recorded at open, so a merchant that moved no longer
		// resolves.
		boolean anchorStable = anchor.func_72436_e(session.anchor) <= 1.0E-6D
				&& merchant.func_213303_ch().func_72436_e(session.anchor) <= 1.0E-6D;
		if (!BuilderMarketAuthority.boundMerchantMatches(true, session.merchantId, merchant.func_110124_au(),
				session.dimensionId, dimensionId(player.field_70170_p), anchorStable))
			return null;
		return merchant;
	}

	/**
	 * Delegates the basic rules to BuilderMarketAuthority with flags for presence, alive and not
	 * removed, same world, squared distance against 25 and line of sight. The distance is infinite
	 * when either entity is absent.
	 */
	private static boolean validateAccess(ServerPlayerEntity player, @Nullable BuilderMerchantEntity merchant,
			boolean requireDirectGaze) {
		boolean playerPresent = player != null;
		boolean merchantPresent = merchant != null;
		if (!BuilderMarketAuthority.baseAccessAllowed(playerPresent, merchantPresent,
				playerPresent && player.func_70089_S() && !player.field_70128_L,
				merchantPresent && merchant.func_70089_S() && !merchant.field_70128_L,
				playerPresent && merchantPresent && player.field_70170_p == merchant.field_70170_p,
				playerPresent && merchantPresent ? player.func_70068_e(merchant) : Double.POSITIVE_INFINITY,
				MAX_INTERACTION_DISTANCE_SQ,
				playerPresent && merchantPresent && player.func_70685_l(merchant))) {
			return false;
		}
		// When gaze is required, the merchant must be the nearest block or entity
		// hit along the player's look ray.
		return !requireDirectGaze || nearestLookTarget(player, merchant);
	}

	/**
	 * True only when the merchant is the nearest thing along the player's look ray of up to 5
	 * blocks, so a merchant behind a wall or another entity does not count.
	 */
	private static boolean nearestLookTarget(ServerPlayerEntity player, BuilderMerchantEntity merchant) {
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d look = player.func_70040_Z();
		// A near-zero look vector cannot be normalised into a ray, so gaze fails.
		if (look.func_189985_c() < 1.0E-6D)
			return false;
		Vector3d ray = look.func_72432_b().func_186678_a(Math.sqrt(MAX_INTERACTION_DISTANCE_SQ));
		Vector3d end = eye.func_178787_e(ray);
		BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		// Starts the nearest distance at the first colliding block hit, ignoring fluids, or at the
		// ray's end if nothing is hit; an entity must be no farther than this to count.
		double nearestDistanceSq = blockHit.func_216346_c() == RayTraceResult.Type.MISS ? eye.func_72436_e(end)
				: eye.func_72436_e(blockHit.func_216347_e());
		Entity nearest = null;
		// The search box covers the player's bounds swept along the ray, grown by 1 block, and
		// takes entities that are not spectators and can be collided with.
		AxisAlignedBB search = player.func_174813_aQ().func_216361_a(ray).func_186662_g(1.0D);
		for (Entity candidate : player.field_70170_p.func_175674_a(player, search,
				entity -> !entity.func_175149_v() && entity.func_70067_L())) {
			AxisAlignedBB bounds = candidate.func_174813_aQ().func_186662_g(0.1D);
			// Bounds are grown by 0.1. An eye already inside them counts as distance 0, otherwise
			// the ray's entry point is used.
			Optional<Vector3d> intersection = bounds.func_72318_a(eye) ? Optional.of(eye)
					: bounds.func_216365_b(eye, end);
			if (!intersection.isPresent())
				continue;
			double distanceSq = eye.func_72436_e(intersection.get());
			// The <= comparison lets an entity level with the block hit, or tied with an earlier
			// candidate, become the nearest.
			if (distanceSq <= nearestDistanceSq) {
				nearestDistanceSq = distanceSq;
				nearest = candidate;
			}
		}
		return nearest == merchant;
	}

	/**
	 * The dimension's registry key as text, for example "minecraft:overworld"; it is stored in the
	 * session and sent to the client.
	 */
	private static String dimensionId(World world) {
		return world.func_234923_W_().func_240901_a_().toString();
	}

	/**
	 * Pushes inventory changes to the client for the player's own container and, if a different
	 * menu is open, that menu too.
	 */
	private static void synchronizeInventory(ServerPlayerEntity player) {
		if (player == null)
			return;
		try {
			player.field_71069_bz.func_75142_b();
			if (player.field_71070_bA != player.field_71069_bz)
				player.field_71070_bA.func_75142_b();
		} catch (RuntimeException ignored) {
			// Menu sync failures are ignored.
		}
	}

	/**
	 * Per-player market state. The identity fields are fixed at open; the others track the view
	 * and request pacing.
	 */
	private static final class Session {
		private final UUID sessionId;
		private final UUID merchantId;
		private final int merchantEntityId;
		private final String dimensionId;
		private final Vector3d anchor;
		/**
		 * Catalog revision last sent to or checked for this client; it changes when the catalog
		 * reloads.
		 */
		private String catalogHash;
		/**
		 * Starts at 1 and rises with every answered action and terminal snapshot.
		 */
		private long revision = 1L;
		/**
		 * Zero until the first accepted action; valid nonces start at 1.
		 */
		private int lastNonce;
		private long lastPacketTick;
		private long lastSnapshotRequestTick;
		private long lastActivityTick;
		private OfferPayloadCache offerPayloadCache;

		private Session(UUID sessionId, UUID merchantId, int merchantEntityId,
				String dimensionId, Vector3d anchor, String catalogHash, long now) {
			this.sessionId = sessionId;
			this.merchantId = merchantId;
			this.merchantEntityId = merchantEntityId;
			this.dimensionId = dimensionId;
			this.anchor = anchor;
			this.catalogHash = catalogHash;
			// Back-dated by exactly each rate-limit window, so the first request after open is
			// measured against a gap equal to the window.
			this.lastPacketTick = now - ACTION_RATE_LIMIT_TICKS;
			this.lastSnapshotRequestTick = now - SNAPSHOT_REQUEST_RATE_LIMIT_TICKS;
			this.lastActivityTick = now;
		}
	}

	/**
	 * The last offer list sent in a session, with the catalog, balance and inventory state it was
	 * built from.
	 */
	private static final class OfferPayloadCache {
		private final String catalogHash;
		private final boolean catalogAvailable;
		private final MarketInventorySummary inventory;
		private final long balance;
		private final ListNBT offers;

		private OfferPayloadCache(String catalogHash, boolean catalogAvailable, MarketInventorySummary inventory,
				long balance, ListNBT offers) {
			this.catalogHash = catalogHash;
			this.catalogAvailable = catalogAvailable;
			this.inventory = inventory;
			this.balance = balance;
			this.offers = offers;
		}

		/**
		 * Inventory equality is decided by hasSameDisplayState, not object identity.
		 */
		private boolean matches(String catalogHash, boolean catalogAvailable, MarketInventorySummary inventory,
				long balance) {
			return this.balance == balance && this.catalogAvailable == catalogAvailable
					&& this.catalogHash.equals(catalogHash) && this.inventory.hasSameDisplayState(inventory);
		}
	}

	/**
	 * Outcome of one client request, echoed to the client under its nonce.
	 */
	private static final class Result {
		private final int nonce;
		private final boolean success;
		private final String message;

		private Result(int nonce, boolean success, String message) {
			this.nonce = nonce;
			this.success = success;
			// A null message is stored as an empty string, so the result_message tag is always a
			// string.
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
