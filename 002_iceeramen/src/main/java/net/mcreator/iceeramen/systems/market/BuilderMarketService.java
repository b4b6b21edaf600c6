/*
 * Runs the server side of a block market: it opens one session per player bound to a specific
 * merchant entity, checks each network action against that session, charges Ryo through
 * BossDropEconomyService and inserts the bought block pack, then answers with an NBT snapshot of
 * offers, balance and outcome. handleAction is the entry point; OPEN creates a Session in
 * SESSIONS, and later actions must present that session's id, merchant entity id, an unused nonce,
 * and a revision and catalog hash that are checked against the session. All runtime state sits in
 * static maps keyed by player UUID, plus one volatile prepared-offer cache shared by every player;
 * cancelPlayer, terminatePlayerSession, tick and clearRuntime are the paths that drop it.
 * Purchases debit first and deliver second, so a debit whose delivery fails is reported as
 * pending, and reconcilePendingDeliveries later offers deliverPending to the ledger as its
 * delivery callback.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds no instance state; the private constructor prevents instances, and every member works on
 * the static maps below.
 */
public final class BuilderMarketService {
   /**
    * Passed to the debit as the delivery record's schema and required again by matches and
    * deliverPending, so pending records written with any other value are refused by
    * deliverPending.
    */
   public static final int DELIVERY_SCHEMA = 2;
   private static final int SNAPSHOT_SCHEMA = 1;
   /**
    * Squared limit handed to baseAccessAllowed, which is 5 blocks of distance.
    */
   private static final double MAX_INTERACTION_DISTANCE_SQ = 25.0D;
   /**
    * Idle limit compared against lastActivityTick, which only moves at open and on accepted
    * non-replay actions; at 20 ticks per second this is one minute.
    */
   private static final long SESSION_IDLE_TIMEOUT_TICKS = 1200L;
   /**
    * Minimum spacing between in-session packets, checked against lastPacketTick.
    */
   private static final long ACTION_RATE_LIMIT_TICKS = 2L;
   /**
    * A second, wider window checked against lastSnapshotRequestTick; a packet can pass the 2-tick
    * check yet still be dropped here without a reply.
    */
   private static final long SNAPSHOT_REQUEST_RATE_LIMIT_TICKS = 10L;
    /**
     * Spacing between OPEN attempts, tracked in LAST_OPEN_ATTEMPT_TICKS rather than in a session
     * because no session exists yet.
     */
    private static final long OPEN_ATTEMPT_RATE_LIMIT_TICKS = 2L;
    /**
     * catalogMessage cuts longer messages to this many characters.
     */
    private static final int MAX_CATALOG_MESSAGE_LENGTH = 192;
    /**
     * At most one session per player; a new OPEN replaces the old entry, and the old session's
     * credentials then stop matching.
     */
    private static final Map<UUID, BuilderMarketService.Session> SESSIONS = new HashMap();
    /**
     * Outlives the session, so closing and reopening straight away is still spaced out; only
     * cancelPlayer, terminatePlayerSession and clearRuntime remove entries.
     */
    private static final Map<UUID, Long> LAST_OPEN_ATTEMPT_TICKS = new HashMap();
    /**
     * Last offer list built for each player, kept across sessions so a reopen with unchanged state
     * reuses it; preparedOffers clears the whole map whenever it rebuilds the shared catalog.
     */
    private static final Map<UUID, BuilderMarketService.OfferPayloadCache> RECENT_OFFER_PAYLOADS = new HashMap();
    /**
     * Read without a lock in preparedOffers and written only inside its synchronized block;
     * volatile makes the fully built object visible to those unlocked reads.
     */
    private static volatile BuilderMarketService.PreparedOfferCatalog preparedOfferCatalog;

   private BuilderMarketService() {
   }

   /**
    * Drops the packet without any reply when player or action is null, the merchant entity id is
    * negative, the session id is missing, the nonce is outside 1..1,000,000,000, no session
    * exists, credentials differ, or either rate limit hits. CLOSE only removes the session; every
    * other accepted path ends in a snapshot or a terminal message.
    */
   public static void handleAction(ServerPlayerEntity player, BuilderMarketNetwork.Action action, int merchantEntityId, UUID sessionId, long revision, int requestNonce, String catalogHash, String offerId) {
      if (player != null && action != null && merchantEntityId >= 0) {
         // OPEN skips the session checks because it is the call that creates the session.
         if (action == BuilderMarketNetwork.Action.OPEN) {
            open(player, merchantEntityId);
         } else if (sessionId != null && requestNonce > 0 && requestNonce <= 1000000000) {
            BuilderMarketService.Session session = SESSIONS.get(player.func_110124_au());
            // Compares the stored session id and merchant entity id with the ones the client sent.
            if (session != null && BuilderMarketAuthority.credentialsMatch(session.sessionId, session.merchantEntityId, sessionId, merchantEntityId)) {
               long now = player.field_70170_p.func_82737_E();
               // Expiry is tested before CLOSE, so closing an expired session still yields the
               // terminal message.
               if (BuilderMarketAuthority.isSessionExpired(now, session.lastActivityTick, SESSION_IDLE_TIMEOUT_TICKS)) {
                  terminate(player, session, "The Builder Market session expired.");
               } else if (action == BuilderMarketNetwork.Action.CLOSE) {
                  // The two-argument remove only deletes the entry if it still maps to this exact
                  // session object.
                  SESSIONS.remove(player.func_110124_au(), session);
               } else if (BuilderMarketAuthority.isRateLimited(now, session.lastPacketTick, ACTION_RATE_LIMIT_TICKS)) {
               } else {
                  // Stamped before the snapshot limit is checked, so a packet dropped by that
                  // limit still restarts the 2-tick window.
                  session.lastPacketTick = now;
                  if (BuilderMarketAuthority.isRateLimited(now, session.lastSnapshotRequestTick, SNAPSHOT_REQUEST_RATE_LIMIT_TICKS)) {
                  } else {
                     BuilderMarketService.Result result;
                     // Stamped before access and replay checks, so a request that is then rejected
                     // or terminated still uses up the 10-tick window.
                     session.lastSnapshotRequestTick = now;
                     BuilderMerchantEntity merchant = resolveMerchant(player, session);
                     // false: in-session actions need range and line of sight, but not the direct
                     // gaze that open demands.
                     if (!validateAccess(player, merchant, false)) {
                        terminate(player, session, "You moved out of range of the Builder Merchant.");
                     } else if (BuilderMarketAuthority.isReplayNonce(requestNonce, session.lastNonce)) {
                        result = BuilderMarketService.Result.rejected(requestNonce, "That market request was already processed.");
                        BuilderMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, result), false);
                     } else {
                        // Nonce and activity are recorded before the outcome is known, so a failed
                        // purchase still consumes its nonce and keeps the session alive.
                        session.lastNonce = requestNonce;
                        session.lastActivityTick = now;
                        BuilderMarketCatalog.Snapshot currentCatalog = BuilderMarketCatalog.snapshot();
                        // validateView gets the session revision and the client's revision, plus
                        // the stored catalog hash, the current catalog revision and the client's
                        // hash.
                        BuilderMarketAuthority.ViewDecision viewDecision = BuilderMarketAuthority.validateView(session.revision, revision, session.catalogHash, currentCatalog.getRevision(), catalogHash);
                        if (viewDecision == BuilderMarketAuthority.ViewDecision.CATALOG_RELOADED) {
                           // Adopting the new revision lets the next request, made from the
                           // refreshed snapshot, pass the catalog comparison.
                           session.catalogHash = currentCatalog.getRevision();
                           result = BuilderMarketService.Result.rejected(requestNonce, "The block catalog reloaded; the latest offers were restored.");
                        } else if (viewDecision == BuilderMarketAuthority.ViewDecision.STALE_VIEW) {
                           result = BuilderMarketService.Result.rejected(requestNonce, "The market view changed; the latest offers were restored.");
                        } else if (action == BuilderMarketNetwork.Action.REFRESH) {
                           result = BuilderMarketService.Result.success(requestNonce, "Builder inventory refreshed.");
                        } else if (action == BuilderMarketNetwork.Action.PURCHASE) {
                           result = purchase(player, session, currentCatalog, requestNonce, offerId);
                        } else {
                           result = BuilderMarketService.Result.rejected(requestNonce, "Unsupported market action.");
                        }

                        // Raised after every evaluated request, rejections included, so the client
                        // must echo the revision from the newest snapshot; a session at 3 that
                        // accepts a request replies with 4.
                        ++session.revision;
                        BuilderMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, result), false);
                     }
                  }
               }
            }
         }
      }
   }

    /**
     * Every failure here returns silently with no snapshot and leaves any existing session
     * untouched.
     */
    private static void open(ServerPlayerEntity player, int merchantEntityId) {
        if (player != null && player.field_70170_p instanceof ServerWorld) {
            String dimensionId = dimensionId(player.field_70170_p);
            // Checked first so an out-of-bounds dimension id never reaches a session or the wire.
            if (!BuilderMarketWireLimits.isDimensionIdWithinBounds(dimensionId)) {
                return;
            }
            long now = player.field_70170_p.func_82737_E();
            UUID playerId = player.func_110124_au();
            Long lastAttempt = LAST_OPEN_ATTEMPT_TICKS.get(playerId);
            if (PhysicalMarketInteractionPolicy.isRateLimited(now, lastAttempt, OPEN_ATTEMPT_RATE_LIMIT_TICKS)) {
                return;
            }
            // Stamped before the entity lookup, so failed attempts also count toward the limit.
            LAST_OPEN_ATTEMPT_TICKS.put(playerId, now);
            Entity resolved = player.field_70170_p.func_73045_a(merchantEntityId);
            if (!(resolved instanceof BuilderMerchantEntity)) {
                return;
            }
            BuilderMerchantEntity merchant = (BuilderMerchantEntity) resolved;
            // true: opening additionally requires the player to be looking at this merchant,
            // tested by nearestLookTarget.
            if (!validateAccess(player, merchant, true)) {
                return;
            }
            Vector3d anchor = merchant.getAnchorPosition();
            BuilderMarketCatalog.Snapshot catalog = BuilderMarketCatalog.snapshot();
            // Captures merchant UUID, entity id, dimension and anchor; resolveMerchant later
            // requires all of them to still match, and revision starts at 1.
            BuilderMarketService.Session session = new BuilderMarketService.Session(UUID.randomUUID(), merchant.func_110124_au(), merchant.func_145782_y(), dimensionId, anchor, catalog.getRevision(), now);
            SESSIONS.put(playerId, session);
            // Only the opening snapshot is sent with true; every other call in this class passes
            // false.
            BuilderMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, null), true);
        }
    }

   /**
    * Checks run in a fixed order: catalog available, offer enabled, offer canonical, preflight,
    * debit, receipt state, delivery descriptor, inventory insertion, delivery mark. Every
    * rejection before the debit call happens without charging, which the "No Ryo was charged"
    * messages rely on.
    */
   private static BuilderMarketService.Result purchase(ServerPlayerEntity player, BuilderMarketService.Session session, BuilderMarketCatalog.Snapshot catalog, int requestNonce, String offerId) {
      if (!catalog.isAvailable()) {
         return BuilderMarketService.Result.rejected(requestNonce, catalogMessage(catalog));
      } else {
         BuilderMarketOffer offer = catalog.findEnabled(offerId);
         if (offer == null) {
            return BuilderMarketService.Result.rejected(requestNonce, "That block pack is unavailable.");
         } else {
             // The item is resolved again from the live registry rather than taken from the
             // prepared offers, so a purchase re-validates the offer itself.
             Item item = BuilderMarketCatalog.resolveItem(offer.getItemId());
             ResourceLocation registeredId = item == null ? null : item.getRegistryName();
             ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
             boolean canonicalOffer = isCanonicalOffer(offer, template, registeredId);
            if (!canonicalOffer) {
               return BuilderMarketService.Result.rejected(requestNonce, "That block could not be resolved safely. No Ryo was charged.");
            } else {
               long balance = BossDropEconomyService.getRyo(player);
               // The insertion plan is computed against the current inventory before charging, and
               // applied only after the debit succeeds.
               BuilderMarketInventory.InsertionPlan plan = BuilderMarketInventory.plan(player.field_71071_by, template, offer.getCount());
               BuilderMarketAuthority.PurchaseDecision preflight = BuilderMarketAuthority.preflightPurchase(canonicalOffer, balance, offer.getRyoPrice(), plan.isValid());
               if (preflight == BuilderMarketAuthority.PurchaseDecision.INSUFFICIENT_RYO) {
                  return BuilderMarketService.Result.rejected(requestNonce, "You do not have enough available Ryo.");
               } else if (preflight == BuilderMarketAuthority.PurchaseDecision.INVENTORY_FULL) {
                  return BuilderMarketService.Result.rejected(requestNonce, "Your inventory cannot fit the complete block pack.");
               } else if (!preflight.authorizesDebit()) {
                  return BuilderMarketService.Result.rejected(requestNonce, "That block purchase failed validation. No Ryo was charged.");
               } else {
                  // registeredId cannot be null here because isCanonicalOffer required it; the
                  // debit is tagged with the "builder-market" source, session id, nonce, schema,
                  // item, count and price.
                  BossDropEconomyService.MarketPurchaseRyoDebitResult debit = BossDropEconomyService.debitMarketPurchaseRyo(player, "builder-market", session.sessionId, requestNonce, DELIVERY_SCHEMA, registeredId.toString(), offer.getCount(), offer.getRyoPrice());
                  if (debit.isSuccessful() && debit.getReceipt() != null && debit.getDelivery() != null) {
                     String receiptKey = debit.getReceiptKey();
                     // A receipt already marked complete is answered as success without inserting
                     // items again.
                     if ("complete".equals(debit.getReceipt().getStatus())) {
                        return BuilderMarketService.Result.success(requestNonce, "This block purchase was already completed.");
                     } else if (!"pending_delivery".equals(debit.getReceipt().getStatus())) {
                        return BuilderMarketService.Result.rejected(requestNonce, "Payment delivery is not in a deliverable state.");
                     } else if (BossDropEconomyService.isMarketDeliveryMarked(player, receiptKey)) {
                        return BuilderMarketService.Result.success(requestNonce, "This block purchase was already delivered.");
                     } else {
                        EconomyLedger.MarketDeliveryDescriptor delivery = debit.getDelivery();
                         // The ledger's descriptor must carry DELIVERY_SCHEMA, the same registry
                         // id string and the same count as the offer before any items are
                         // inserted.
                         if (!matches(delivery, registeredId, offer.getCount())) {
                           return BuilderMarketService.Result.rejected(requestNonce, "Payment is safely pending because its delivery record did not match.");
                        } else if (!plan.apply(player.field_71071_by)) {
                           return BuilderMarketService.Result.rejected(requestNonce, "Payment is safely pending; inventory changed before delivery.");
                        } else if (!BossDropEconomyService.markMarketDeliveryApplied(player, receiptKey)) {
                           boolean rolledBack = plan.rollback(player.field_71071_by);
                           // Sent after the rollback because the inventory may have been changed
                           // and then restored.
                           synchronizeInventory(player);
                           return BuilderMarketService.Result.rejected(requestNonce, rolledBack ? "Delivery confirmation was unavailable; the pack was restored to pending." : "Delivery confirmation failed safely; administrator review is required." );
                        } else {
                           synchronizeInventory(player);
                           // For example an offer of 64 reports "Purchased 64 " followed by the
                           // template's display name.
                           return BuilderMarketService.Result.success(requestNonce, "Purchased " + offer.getCount() + " " + template.func_200301_q().getString() + ".");
                        }
                     }
                  } else {
                     // An empty ledger message is replaced by a generic one so the client always
                     // receives text.
                     return BuilderMarketService.Result.rejected(requestNonce, debit.getMessage().isEmpty() ? "The Ryo debit was rejected safely." : debit.getMessage());
                  }
               }
            }
         }
      }
   }

    /**
     * Requires a template that passes the stack checks shown, a registry name equal to the offer's
     * item id, a positive price, a BlockItem, and an item id the catalog supports. It then ties
     * the offer's shulker flag and count to the item: a shulker box must be sold as 1, any other
     * block as exactly 64, so a non-shulker offer with count 32 is refused.
     */
    private static boolean isCanonicalOffer(BuilderMarketOffer offer, ItemStack template, @Nullable ResourceLocation registeredId) {
        if (offer != null && template != null && !template.func_190926_b() && registeredId != null && registeredId.equals(offer.getItemId()) && template.func_190916_E() == 1 && offer.getRyoPrice() > 0L && !template.func_77942_o() && (template.func_77973_b() instanceof BlockItem) && BuilderMarketCatalog.isSupportedOfferItemId(registeredId)) {
            boolean shulker = isShulker(template.func_77973_b());
            return offer.isShulkerBox() == shulker && (shulker ? offer.getCount() == 1 : offer.getCount() == 64);
        } else {
            return false;
        }
    }

    /**
     * Returns false for a null descriptor or null expected item; the item comparison is by string
     * against the descriptor's registry id.
     */
    private static boolean matches(EconomyLedger.MarketDeliveryDescriptor delivery, ResourceLocation expectedItem, int expectedCount) {
        // DELIVERY_SCHEMA is the version purchase passes to the debit.
        return delivery != null && delivery.getSchemaVersion() == DELIVERY_SCHEMA && expectedItem != null && expectedItem.toString().equals(delivery.getItemRegistryId()) && delivery.getItemCount() == expectedCount;
    }

    /**
     * Fetches the catalog again and adopts its revision into the session, so a snapshot sent after
     * a reload carries the hash the client must echo next time.
     */
    private static CompoundNBT buildSnapshot(ServerPlayerEntity player, BuilderMarketService.Session session, @Nullable BuilderMarketService.Result result) {
        BuilderMarketCatalog.Snapshot catalog = BuilderMarketCatalog.snapshot();
        if (!session.catalogHash.equals(catalog.getRevision())) {
            session.catalogHash = catalog.getRevision();
        }

        CompoundNBT root = snapshotHeader(session, catalog);
        // Negative balances are shown as 0, and the clamped value also drives the affordable flag
        // and cache matching.
        long balance = Math.max(0L, BossDropEconomyService.getRyo(player));
        root.func_74772_a("ryo", balance);
        MarketInventorySummary inventory = MarketInventorySummary.builder(player.field_71071_by);
        ListNBT offers = cachedOffers(player.func_110124_au(), session, catalog, inventory, balance);
        root.func_218657_a("offers", offers);
        // Result fields are written only when a result exists; the opening snapshot carries none.
        if (result != null) {
            root.func_74757_a("has_result", true);
            root.func_74768_a("result_nonce", result.nonce);
            root.func_74778_a("result_status", result.success ? "success" : "rejected");
            root.func_74778_a("result_message", result.message);
        }

        return root;
    }

    /**
     * Looks in three places in order: the session's own cache, the player's most recent list from
     * any session, and finally a fresh build. A stored list is reused only when the catalog is the
     * same object, availability and balance are equal and the inventory summary has the same
     * display state.
     */
    private static ListNBT cachedOffers(UUID playerId, BuilderMarketService.Session session, BuilderMarketCatalog.Snapshot catalog, MarketInventorySummary inventory, long balance) {
        BuilderMarketService.OfferPayloadCache cached = session.offerPayloadCache;
        if (cached != null && cached.matches(catalog, catalog.isAvailable(), inventory, balance)) {
            return cached.offers;
        }

        cached = RECENT_OFFER_PAYLOADS.get(playerId);
        if (cached != null && cached.matches(catalog, catalog.isAvailable(), inventory, balance)) {
            session.offerPayloadCache = cached;
            return cached.offers;
        }

        ListNBT offers = new ListNBT();
        for (BuilderMarketService.PreparedOffer prepared : preparedOffers(catalog)) {
            BuilderMarketOffer offer = prepared.offer;
            CompoundNBT entry = prepared.basePayload.func_74737_b();
            // Owned counts are capped at 1,000,000,000 before being written.
            entry.func_74772_a("owned", Math.min(1000000000L, inventory.owned(prepared.item)));
            entry.func_74757_a("fits", inventory.canFitClean(prepared.template, offer.getCount()));
            // Affordability compares the clamped balance with the price; a balance of 100 against
            // a price of 100 is affordable.
            entry.func_74757_a("affordable", balance >= offer.getRyoPrice());
            offers.add(entry);
        }

        // The new list is stored both on the session and in RECENT_OFFER_PAYLOADS, so the next
        // session for this player can reuse it.
        cached = new BuilderMarketService.OfferPayloadCache(catalog, catalog.isAvailable(), inventory, balance, offers);
        session.offerPayloadCache = cached;
        RECENT_OFFER_PAYLOADS.put(playerId, cached);
        return offers;
    }

    /** Warms the prepared offer projection for the given catalog. */
    static void prepareCatalog(BuilderMarketCatalog.Snapshot catalog) {
        preparedOffers(catalog);
    }

    /**
     * Double-checked lookup: an unlocked read of the volatile field first, then a second check
     * under the class lock before rebuilding. Matching is by object identity with the catalog
     * snapshot, so an equal but distinct snapshot forces a rebuild.
     */
    private static List<BuilderMarketService.PreparedOffer> preparedOffers(BuilderMarketCatalog.Snapshot catalog) {
        BuilderMarketService.PreparedOfferCatalog cached = preparedOfferCatalog;
        if (cached != null && cached.catalog == catalog) {
            return cached.offers;
        }

        synchronized (BuilderMarketService.class) {
            cached = preparedOfferCatalog;
            if (cached != null && cached.catalog == catalog) {
                return cached.offers;
            }

            List<BuilderMarketService.PreparedOffer> offers = new ArrayList<>();
            // A null or unavailable catalog produces an empty list, which is cached like any other
            // result.
            if (catalog != null && catalog.isAvailable()) {
                for (BuilderMarketOffer offer : catalog.getEnabledOffers()) {
                    Item item = BuilderMarketCatalog.resolveItem(offer.getItemId());
                    ResourceLocation itemId = item == null ? null : item.getRegistryName();
                    ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
                    // Offers that fail the canonical check are left out without notice, so they
                    // never appear in snapshots; purchase repeats the same check on its own.
                    if (!isCanonicalOffer(offer, template, itemId)) {
                        continue;
                    }

                    CompoundNBT base = new CompoundNBT();
                    base.func_74778_a("id", offer.getId());
                    base.func_74778_a("item", offer.getItemId().toString());
                    base.func_74768_a("count", offer.getCount());
                    base.func_74772_a("ryo", offer.getRyoPrice());
                    base.func_74778_a("category", offer.getCategory());
                    base.func_74778_a("tier", offer.getTier());
                    base.func_74768_a("sort", offer.getSortOrder());
                    offers.add(new BuilderMarketService.PreparedOffer(offer, item, template, base));
                }
            }

            // Wrapped as unmodifiable because the same list is handed to every caller and player.
            BuilderMarketService.PreparedOfferCatalog prepared = new BuilderMarketService.PreparedOfferCatalog(
                    catalog,
                    Collections.unmodifiableList(offers));
            // Cleared before publishing because cached per-player lists were built from the
            // previous prepared offers.
            RECENT_OFFER_PAYLOADS.clear();
            preparedOfferCatalog = prepared;
            return prepared.offers;
        }
    }

   /**
    * Writes defaults that the callers rely on: ryo 0 and an empty offers list, which buildSnapshot
    * overwrites and terminal snapshots keep. The status is "catalog_invalid" when there are
    * validation errors or the catalog is unavailable.
    */
   private static CompoundNBT snapshotHeader(BuilderMarketService.Session session, BuilderMarketCatalog.Snapshot catalog) {
      CompoundNBT root = new CompoundNBT();
      root.func_74768_a("schema", 1);
      root.func_186854_a("session_id", session.sessionId);
      root.func_186854_a("merchant_id", session.merchantId);
      root.func_74768_a("merchant_entity_id", session.merchantEntityId);
      root.func_74778_a("dimension", session.dimensionId);
      root.func_74772_a("revision", session.revision);
      root.func_74778_a("catalog_hash", catalog.getRevision());
      root.func_74772_a("ryo", 0L);
      root.func_74757_a("catalog_available", catalog.isAvailable());
      boolean catalogInvalid = !catalog.getValidationErrors().isEmpty() || !catalog.isAvailable();
      root.func_74778_a("catalog_status", catalogInvalid ? "catalog_invalid" : "available");
      root.func_74778_a("catalog_message", catalogMessage(catalog));
      root.func_218657_a("offers", new ListNBT());
      return root;
   }

    /**
     * Returns "" only for an available catalog with no validation errors. For example, an
     * available catalog with 3 errors yields "The latest Builder Market catalog reload was
     * rejected (3 issues); the previous verified offers remain active.", and an unavailable one
     * with 1 error yields "The Builder Market catalog is invalid (1 issue). Check the server log
     * and correct the datapack."
     */
    private static String catalogMessage(BuilderMarketCatalog.Snapshot catalog) {
        if (catalog == null || !catalog.isAvailable() || !catalog.getValidationErrors().isEmpty()) {
            // A null catalog counts as zero issues, so no count suffix is added.
            int issueCount = catalog == null ? 0 : catalog.getValidationErrors().size();
            String message = catalog != null && catalog.isAvailable()
                    ? "The latest Builder Market catalog reload was rejected"
                    : "The Builder Market catalog is invalid";
            message += issueCount > 0
                    ? " (" + issueCount + " issue" + (issueCount == 1 ? "" : "s") + ")"
                    : "";
            message += catalog != null && catalog.isAvailable()
                    ? "; the previous verified offers remain active."
                    : ". Check the server log and correct the datapack.";
            return message.length() <= MAX_CATALOG_MESSAGE_LENGTH
                    ? message
                    : message.substring(0, MAX_CATALOG_MESSAGE_LENGTH);
        } else {
            return "";
        }
    }

    /**
     * Removes the session only if it is still the current one, raises the revision and sends a
     * header-only snapshot flagged terminal, with no offers or balance.
     */
    private static void terminate(ServerPlayerEntity player, BuilderMarketService.Session session, String message) {
        SESSIONS.remove(player.func_110124_au(), session);
        ++session.revision;
        CompoundNBT root = snapshotHeader(session, BuilderMarketCatalog.snapshot());
        root.func_74757_a("terminal", true);
        root.func_74778_a("terminal_message", message == null ? "" : message);
        BuilderMarketNetwork.sendSnapshot(player, root, false);
    }

    /** Drops all runtime market state held for the player without notifying the client. */
    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }

        SESSIONS.remove(player.func_110124_au());
        LAST_OPEN_ATTEMPT_TICKS.remove(player.func_110124_au());
        RECENT_OFFER_PAYLOADS.remove(player.func_110124_au());
    }

    /** Drops the player's runtime market state and sends a terminal snapshot if a session was open. */
    public static void terminatePlayerSession(ServerPlayerEntity player, String message) {
        if (player == null) {
            return;
        }

        // The single-argument remove drops whichever session is current; the terminal snapshot is
        // built only if one existed.
        BuilderMarketService.Session session = SESSIONS.remove(player.func_110124_au());
        LAST_OPEN_ATTEMPT_TICKS.remove(player.func_110124_au());
        RECENT_OFFER_PAYLOADS.remove(player.func_110124_au());
        if (session != null) {
            ++session.revision;
            CompoundNBT root = snapshotHeader(session, BuilderMarketCatalog.snapshot());
            root.func_74757_a("terminal", true);
            root.func_74778_a("terminal_message", message == null ? "" : message);
            BuilderMarketNetwork.sendSnapshot(player, root, false);
        }
    }

    /**
     * Does its work only when the server's counter is a multiple of 20. Sessions whose player is
     * no longer found are dropped without a message; expired sessions or ones that failed the
     * access check get a terminal snapshot.
     */
    public static void tick(MinecraftServer server) {
        if (server != null && server.func_71259_af() % 20 == 0) {
            Iterator<Map.Entry<UUID, BuilderMarketService.Session>> iterator = SESSIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, BuilderMarketService.Session> entry = iterator.next();
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
                BuilderMarketService.Session session = entry.getValue();
                if (player == null) {
                    // Removal goes through the iterator because the map is being iterated.
                    iterator.remove();
                    continue;
                }

                BuilderMerchantEntity merchant = resolveMerchant(player, session);
                boolean expired = BuilderMarketAuthority.isSessionExpired(player.field_70170_p.func_82737_E(), session.lastActivityTick, SESSION_IDLE_TIMEOUT_TICKS);
                // Uses the same access rules as in-session actions, without the gaze requirement.
                if (expired || !validateAccess(player, merchant, false)) {
                    iterator.remove();
                    ++session.revision;
                    CompoundNBT root = snapshotHeader(session, BuilderMarketCatalog.snapshot());
                    root.func_74757_a("terminal", true);
                    root.func_74778_a("terminal_message", expired ? "The Builder Market session expired." : "You moved out of range of the Builder Merchant.");
                    BuilderMarketNetwork.sendSnapshot(player, root, false);
                }
            }
        }
    }

    /**
     * The one-element array is a mutable flag the lambda can set; the inventory is synchronized
     * once after reconciliation if any delivery was applied.
     */
    public static void reconcilePendingDeliveries(ServerPlayerEntity player, boolean loginBoundary) {
        if (player == null) {
            return;
        }

        boolean[] delivered = new boolean[] { false };
        BossDropEconomyService.reconcileMarketDeliveries(player, "builder-market", (target, receipt, delivery) -> {
            boolean applied = deliverPending(target, receipt, delivery);
            if (applied) {
                delivered[0] = true;
            }

            return applied;
        }, loginBoundary);
        if (delivered[0]) {
            synchronizeInventory(player);
        }
    }

   /**
    * Rebuilds a delivery purely from the ledger record: the receipt key must name the
    * "builder-market" source and the schema must equal DELIVERY_SCHEMA. It then parses and checks
    * the item id, requires a BlockItem and the same 1-or-64 count rule as isCanonicalOffer, and
    * inserts the whole pack. Every refusal returns false before any insertion.
    */
   private static boolean deliverPending(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.MarketDeliveryDescriptor delivery) {
      if (player != null && receipt != null && delivery != null && "builder-market".equals(EconomyLedger.marketSourceFromReceiptKey(receipt.getReceiptKey())) && delivery.getSchemaVersion() == DELIVERY_SCHEMA) {
          ResourceLocation itemId;
          try {
              itemId = new ResourceLocation(delivery.getItemRegistryId());
          } catch (RuntimeException invalidId) {
              return false;
          }
          if (!BuilderMarketCatalog.isSupportedOfferItemId(itemId)) {
              return false;
          }

         Item item = BuilderMarketCatalog.resolveItem(itemId);
         if (!(item instanceof BlockItem)) {
            return false;
         } else {
            boolean shulker = isShulker(item);
            int count = delivery.getItemCount();
            if (shulker ? count != 1 : count != 64) {
               return false;
            } else {
                ItemStack template = BuilderMarketInventory.freshDeliveryTemplate(item);
                if (template.func_77942_o()) {
                   return false;
                } else {
                   return BuilderMarketInventory.insertEntireDelivery(player.field_71071_by, template, count);
                }
            }
         }
      } else {
         return false;
      }
   }

    /**
     * Package-level entry to the same delivery logic, taking the same arguments without further
     * checks.
     */
    static boolean deliverPendingFromSharedRetry(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.MarketDeliveryDescriptor delivery) {
        return deliverPending(player, receipt, delivery);
    }

   /**
    * True only for a BlockItem whose block is a ShulkerBoxBlock; it decides between the 1-item and
    * 64-item count rule.
    */
   private static boolean isShulker(Item item) {
      return item instanceof BlockItem && ((BlockItem)item).func_179223_d() instanceof ShulkerBoxBlock;
   }

    /**
     * Empties every per-player map and the shared prepared catalog, so the next snapshot rebuilds
     * offers from scratch.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
        LAST_OPEN_ATTEMPT_TICKS.clear();
        RECENT_OFFER_PAYLOADS.clear();
        preparedOfferCatalog = null;
    }

   @Nullable
   private static BuilderMerchantEntity resolveMerchant(ServerPlayerEntity player, BuilderMarketService.Session session) {
      if (player != null && session != null && player.field_70170_p != null) {
         Entity entity = player.field_70170_p.func_73045_a(session.merchantEntityId);
         // The cast below depends on this call refusing when its first argument, the instance
         // test, is false.
         if (!BuilderMarketAuthority.boundMerchantMatches(entity instanceof BuilderMerchantEntity, session.merchantId, entity == null ? null : entity.func_110124_au(), session.dimensionId, dimensionId(player.field_70170_p), true)) {
             return null;
         }
         BuilderMerchantEntity merchant = (BuilderMerchantEntity)entity;
         Vector3d anchor = merchant.getAnchorPosition();
          boolean anchorStable = anchor.func_72436_e(session.anchor) <= 1.0E-6D && merchant.func_213303_ch().func_72436_e(session.anchor) <= 1.0E-6D;
          return BuilderMarketAuthority.boundMerchantMatches(true, session.merchantId, merchant.func_110124_au(), session.dimensionId, dimensionId(player.field_70170_p), anchorStable) ? merchant : null;
      } else {
         return null;
      }
   }

    /**
     * When either side is missing, the distance passed is positive infinity. With
     * requireDirectGaze true, the final argument is true without calling func_70685_l, and
     * nearestLookTarget decides the sight question instead.
     */
    private static boolean validateAccess(ServerPlayerEntity player, @Nullable BuilderMerchantEntity merchant, boolean requireDirectGaze) {
        boolean playerPresent = player != null;
        boolean merchantPresent = merchant != null;
        if (!BuilderMarketAuthority.baseAccessAllowed(playerPresent, merchantPresent,
                playerPresent && player.func_70089_S() && !player.field_70128_L,
                merchantPresent && merchant.func_70089_S() && !merchant.field_70128_L,
                playerPresent && merchantPresent && player.field_70170_p == merchant.field_70170_p,
                playerPresent && merchantPresent ? player.func_70068_e(merchant) : Double.POSITIVE_INFINITY,
                MAX_INTERACTION_DISTANCE_SQ,
                playerPresent && merchantPresent && (requireDirectGaze || player.func_70685_l(merchant)))) {
            return false;
        } else {
            return !requireDirectGaze || nearestLookTarget(player, merchant);
        }
    }

    /**
     * Casts a 5-block ray from the eye along the normalized look vector and finds the first block
     * collider hit, ignoring fluids. The squared distance to that hit, or 25.0 on a miss, bounds
     * how far the merchant may be; a wall 3 blocks away gives 9.0. The merchant's box is grown by
     * 0.1 before rayReachesTarget tests it.
     */
    private static boolean nearestLookTarget(ServerPlayerEntity player, BuilderMerchantEntity merchant) {
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d look = player.func_70040_Z();
        // A near-zero look vector cannot be normalized meaningfully, so it counts as not looking
        // at the merchant.
        if (look.func_189985_c() < 1.0E-6D) {
            return false;
        }

        Vector3d ray = look.func_72432_b().func_186678_a(5.0D);
        Vector3d end = eye.func_178787_e(ray);
        BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
        double nearestDistanceSq = blockHit.func_216346_c() == RayTraceResult.Type.MISS
                ? eye.func_72436_e(end)
                : eye.func_72436_e(blockHit.func_216347_e());
        return PhysicalMarketInteractionPolicy.rayReachesTarget(eye, look, 5.0D,
                merchant.func_174813_aQ().func_186662_g(0.1D),
                nearestDistanceSq);
    }

   /**
    * The string stored in sessions and compared in resolveMerchant; the same world always yields
    * the same string.
    */
   private static String dimensionId(World world) {
      return world.func_234923_W_().func_240901_a_().toString();
   }

   /**
    * Calls func_75142_b on field_71069_bz and, when field_71070_bA is a different container, on
    * that one too. Runtime exceptions are swallowed so a delivery that has already been applied
    * still returns its result.
    */
   private static void synchronizeInventory(ServerPlayerEntity player) {
      if (player == null) {
         return;
      } else {
         try {
            player.field_71069_bz.func_75142_b();
            if (player.field_71070_bA != player.field_71069_bz) {
               player.field_71070_bA.func_75142_b();
            }

         } catch (RuntimeException ignored) {
         }
      }
   }

    /**
     * One built offer list together with the inputs it was built from, shared by a session and
     * RECENT_OFFER_PAYLOADS.
     */
    private static final class OfferPayloadCache {
        private final BuilderMarketCatalog.Snapshot catalog;
        private final boolean catalogAvailable;
        private final MarketInventorySummary inventory;
        private final long balance;
        private final ListNBT offers;

        private OfferPayloadCache(BuilderMarketCatalog.Snapshot catalog, boolean catalogAvailable, MarketInventorySummary inventory, long balance, ListNBT offers) {
            this.catalog = catalog;
            this.catalogAvailable = catalogAvailable;
            this.inventory = inventory;
            this.balance = balance;
            this.offers = offers;
        }

        /**
         * The catalog is compared by identity, and the inventory only by display state, so changes
         * that leave the display state equal reuse the cached list.
         */
        private boolean matches(BuilderMarketCatalog.Snapshot catalog, boolean catalogAvailable, MarketInventorySummary inventory, long balance) {
            return this.balance == balance
                    && this.catalogAvailable == catalogAvailable
                    && this.catalog == catalog
                    && this.inventory.hasSameDisplayState(inventory);
        }
    }

    /**
     * Pairs the exact catalog snapshot with the offers derived from it, so a single volatile write
     * publishes both together.
     */
    private static final class PreparedOfferCatalog {
        private final BuilderMarketCatalog.Snapshot catalog;
        private final List<BuilderMarketService.PreparedOffer> offers;

        private PreparedOfferCatalog(BuilderMarketCatalog.Snapshot catalog, List<BuilderMarketService.PreparedOffer> offers) {
            this.catalog = catalog;
            this.offers = offers;
        }
    }

    /**
     * Offer, resolved item, delivery template and the per-catalog part of its NBT entry, computed
     * once per catalog.
     */
    private static final class PreparedOffer {
        private final BuilderMarketOffer offer;
        private final Item item;
        private final ItemStack template;
        private final CompoundNBT basePayload;

        private PreparedOffer(BuilderMarketOffer offer, Item item, ItemStack template, CompoundNBT basePayload) {
            this.offer = offer;
            this.item = item;
            this.template = template;
            this.basePayload = basePayload;
        }
    }

   /**
    * Per-player market session; the final fields bind it to one merchant, dimension and anchor,
    * while the mutable ones track replay, rate limits, revision and caching.
    */
   private static final class Session {
      private final UUID sessionId;
      private final UUID merchantId;
      private final int merchantEntityId;
      private final String dimensionId;
      private final Vector3d anchor;
      private String catalogHash;
       /**
        * Starts at 1 and only grows, raised by accepted requests and by termination.
        */
       private long revision = 1L;
      private int lastNonce;
      private long lastPacketTick;
      private long lastSnapshotRequestTick;
       private long lastActivityTick;
        private BuilderMarketService.OfferPayloadCache offerPayloadCache;

      private Session(UUID sessionId, UUID merchantId, int merchantEntityId, String dimensionId, Vector3d anchor, String catalogHash, long now) {
         this.sessionId = sessionId;
         this.merchantId = merchantId;
         this.merchantEntityId = merchantEntityId;
         this.dimensionId = dimensionId;
         this.anchor = anchor;
         this.catalogHash = catalogHash;
         // Both stamps are set back by their full limit, so the window counts as already elapsed
         // and the first action after opening is not throttled.
         this.lastPacketTick = now - ACTION_RATE_LIMIT_TICKS;
          this.lastSnapshotRequestTick = now - SNAPSHOT_REQUEST_RATE_LIMIT_TICKS;
          this.lastActivityTick = now;
      }
   }

   /**
    * Outcome echoed to the client with the nonce it answers, so the client can pair replies with
    * requests.
    */
   private static final class Result {
      private final int nonce;
      private final boolean success;
      private final String message;

      private Result(int nonce, boolean success, String message) {
         this.nonce = nonce;
         this.success = success;
         // A null message becomes "" so buildSnapshot never writes null text.
         this.message = message == null ? "" : message;
      }

      private static BuilderMarketService.Result success(int nonce, String message) {
         return new BuilderMarketService.Result(nonce, true, message);
      }

      private static BuilderMarketService.Result rejected(int nonce, String message) {
         return new BuilderMarketService.Result(nonce, false, message);
      }
   }
}
