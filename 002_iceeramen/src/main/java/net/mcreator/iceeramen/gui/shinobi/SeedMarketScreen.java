/*
 * Adapts the shared MarketScreen shell to the seed shop: each hook either returns fixed seed-shop
 * text and colors or reads the current SeedMarketSnapshot, while purchase, refresh and close
 * requests are handed to SeedMarketClientState. The snapshot is only replaced in poll(), which
 * adopts a newer snapshot from SeedMarketClientState with the same session id, drops the cached
 * offer rows and reports any action result. offers() lazily turns the snapshot's offer views into
 * Offer rows and keeps them until the next snapshot swap, so poll has to clear that cache whenever
 * the snapshot changes.
 */
package net.mcreator.iceeramen.gui.shinobi;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.market.SeedMarketClientState;
import net.mcreator.iceeramen.client.market.SeedMarketSnapshot;
import net.mcreator.iceeramen.gui.scroll.market.MarketScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Seed shop skin over the shared server-authoritative market shell. */
@OnlyIn(Dist.CLIENT)
public final class SeedMarketScreen extends MarketScreen {
    /**
     * Snapshot currently shown; non-null after construction and reassigned only by poll.
     */
    private SeedMarketSnapshot snapshot;
    /**
     * Offer rows cached for the current snapshot; null means offers() rebuilds them on its next
     * call.
     */
    private List<Offer> offers;

    public SeedMarketScreen(SeedMarketSnapshot s) {
        super("Seed Market");
        // Rejecting null here lets every hook below dereference snapshot without its own check.
        if (s == null) throw new IllegalArgumentException("Seed Market screen requires a snapshot.");
        snapshot = s;
    }

    @Override protected String marketName() { return "Seed Market"; }
    @Override protected String tagline() { return "Renewable starts for a growing farm. Four seeds per pack."; }
    @Override protected int curtain() { return 0xff3e6b3a; }
    @Override protected String searchHint() { return "Search seeds..."; }
    @Override protected String buyLabel() { return "BUY"; }
    @Override protected long ryo() { return snapshot.getRyoBalance(); }
    @Override protected boolean available() { return snapshot.isIntegrationAvailable(); }
    @Override protected String unavailableTitle() {
        return unavailableTitle(snapshot.getCompatibilityStatus());
    }
    @Override protected int merchantEntityId() { return snapshot.getMerchantEntityId(); }
    @Override protected boolean pending() { return SeedMarketClientState.isPending(); }
    @Override protected boolean sendPurchase(String offerId) {
        return SeedMarketClientState.purchase(offerId);
    }
    @Override protected boolean sendRefresh() {
        return SeedMarketClientState.refresh();
    }
    @Override protected void sendClose() { SeedMarketClientState.close(); }
    /**
     * A non-empty server message wins; an empty one falls back to a fixed sentence per status,
     * e.g. WAITING_FOR_TAGS gives "The server has not published its planting tags yet."
     */
    @Override protected String unavailableMessage() {
        return snapshot.getIntegrationMessage().isEmpty()
                ? unavailableFallback(snapshot.getCompatibilityStatus())
                : snapshot.getIntegrationMessage();
    }
    /**
     * A notice appears only when integration is available yet the status is not AVAILABLE (for
     * example SEED_TAG_INCOMPLETE); both an unavailable market and a fully AVAILABLE one yield an
     * empty string.
     */
    @Override protected String notice() {
        if (!snapshot.isIntegrationAvailable()
                || snapshot.getCompatibilityStatus() == SeedMarketSnapshot.CompatibilityStatus.AVAILABLE)
            return "";
        return unavailableMessage();
    }

    @Override
    protected void poll() {
        // A non-null return means a pending request timed out at this nanoTime, so it is reported
        // as a failure.
        if (SeedMarketClientState.expirePending(System.nanoTime()) != null)
            report("The server did not confirm the request. Refresh before trying again.", false);
        SeedMarketSnapshot latest = SeedMarketClientState.getSnapshot();
        // Skips when there is no snapshot, the same object is already shown, or the snapshot
        // belongs to a different session, so one session's data cannot overwrite this screen.
        if (latest == null || latest == snapshot
                || !latest.getSessionId().equals(snapshot.getSessionId())) return;
        snapshot = latest;
        // Clearing the cache makes the next offers() call rebuild rows from the new snapshot.
        offers = null;
        SeedMarketSnapshot.ActionResult result = latest.getActionResult();
        // Uses the server's message when present, otherwise a default picked by the success flag.
        if (result != null) report(result.getMessage().isEmpty()
                        ? (result.isSuccess() ? "Seed pack purchased." : "Purchase rejected.")
                        : result.getMessage(),
                result.isSuccess());
    }

    @Override
    protected List<Offer> offers() {
        if (offers == null) {
            List<Offer> out = new ArrayList<Offer>();
            for (SeedMarketSnapshot.OfferView v : snapshot.getOffers()) {
                Offer o = new Offer();
                o.id = v.getOfferId();
                o.itemId = v.getItemId();
                o.count = v.getCount();
                o.price = v.getRyoPrice();
                o.category = v.getCategory();
                o.categoryLabel = displayWord(v.getCategory());
                // Every seed offer gets the same tier color, and the pack label is the count plus
                // "seeds", e.g. 4 gives "4 seeds".
                o.tierColor = 0xff3e7b4a;
                o.packLabel = v.getCount() + " seeds";
                o.owned = v.getOwnedCount();
                o.affordable = v.isAffordable();
                o.fits = v.fits();
                o.sortOrder = v.getSortOrder();
                out.add(o);
            }
            offers = out;
        }
        return offers;
    }

    /**
     * Statuses without a case, including AVAILABLE, fall to the generic title.
     */
    private static String unavailableTitle(SeedMarketSnapshot.CompatibilityStatus status) {
        switch (status) {
            case MOD_NOT_LOADED: return "CROP MOD NOT LOADED";
            case WAITING_FOR_TAGS: return "PLANTING TAGS NOT READY";
            case NO_REGISTERED_SEEDS: return "INCOMPATIBLE CROP INVENTORY";
            case MISSING_REGISTRY_ITEMS: return "CATALOG ITEMS MISSING";
            case SEED_TAG_INCOMPLETE: return "PLANTING TAG COVERAGE INCOMPLETE";
            case CATALOG_INVALID: return "SEED CATALOG INVALID";
            default: return "SEED INVENTORY UNAVAILABLE";
        }
    }

    private static String unavailableFallback(SeedMarketSnapshot.CompatibilityStatus status) {
        switch (status) {
            case MOD_NOT_LOADED:
                return "Install a Minecraft 1.16.5-compatible crop mod build on the server, then restart.";
            case WAITING_FOR_TAGS:
                return "The server has not published its planting tags yet.";
            case NO_REGISTERED_SEEDS:
                return "The loaded crop mod build exposes no supported seed items.";
            case MISSING_REGISTRY_ITEMS:
                return "Configured seed items are missing from the server registry.";
            case SEED_TAG_INCOMPLETE:
                return "Some configured items are absent from their required Forge planting tags; only verified offers are usable.";
            case CATALOG_INVALID:
                return "The server rejected invalid Seed Market entries; check its logs.";
            default:
                return "Compatible seed inventory is unavailable on this server.";
        }
    }

    /**
     * Null or empty becomes "All"; otherwise underscores and hyphens turn into spaces and the
     * first character and each one after a space is uppercased, e.g. "root_crops" gives "Root
     * Crops", while other letters keep their case.
     */
    private static String displayWord(String value) {
        if (value == null || value.isEmpty()) return "All";
        String spaced = value.replace('_', ' ').replace('-', ' ');
        StringBuilder display = new StringBuilder(spaced.length());
        boolean capitalize = true;
        for (int i = 0; i < spaced.length(); i++) {
            char character = spaced.charAt(i);
            display.append(capitalize ? Character.toUpperCase(character) : character);
            // Only the character right after a space is capitalized next.
            capitalize = character == ' ';
        }
        return display.toString();
    }
}
