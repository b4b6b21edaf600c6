/*
 * A Builder Market variant of MarketScreen that fills the shared market UI from a
 * BuilderMarketSnapshot and forwards purchases, refreshes and closing to BuilderMarketClientState.
 * The screen starts with the snapshot it was opened with. On each poll it adopts a newer snapshot
 * from the client state only when that snapshot carries the same session id, then reports any
 * action result it contains. Offers are converted once per snapshot and cached until the snapshot
 * is replaced, and the category and tier filters are derived from that cached list.
 */
package net.mcreator.iceeramen.gui.shinobi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.market.BuilderMarketClientState;
import net.mcreator.iceeramen.client.market.BuilderMarketSnapshot;
import net.mcreator.iceeramen.gui.scroll.market.MarketScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Server-driven Builder Market screen for block packs and shulker boxes. */
@OnlyIn(Dist.CLIENT)
public final class BuilderMarketScreen extends MarketScreen {
  /**
   * Replaced only in poll; ryo, available, merchantEntityId and notice all read whichever snapshot
   * is current.
   */
  private BuilderMarketSnapshot snapshot;
  /**
   * Built lazily by offers; null means it must be rebuilt from the current snapshot.
   */
  private List<MarketScreen.Offer> offers;

  public BuilderMarketScreen(BuilderMarketSnapshot snapshot) {
    super("Builder Market");
    // Every accessor dereferences snapshot without a null check, so a null snapshot is rejected up
    // front.
    if (snapshot == null) throw new IllegalArgumentException("Builder Market screen requires a snapshot.");
    this.snapshot = snapshot;
  }

  @Override protected String marketName() { return "Builder Market"; }
  @Override protected String tagline() { return "Complete packs of 64. Shulker boxes are sold singly."; }
  @Override protected int curtain() { return 0xFF2E4A6B; }
  @Override protected String searchHint() { return "Search building and decoration blocks..."; }
  @Override protected String buyLabel() { return "BUY PACK"; }
  @Override protected long ryo() { return snapshot.getRyoBalance(); }
  @Override protected boolean available() { return snapshot.isCatalogAvailable(); }
  @Override protected String unavailableTitle() { return "BUILDER CATALOG UNAVAILABLE"; }
  @Override protected int merchantEntityId() { return snapshot.getMerchantEntityId(); }
  @Override protected boolean pending() { return BuilderMarketClientState.isPending(); }
  @Override protected boolean sendPurchase(String offerId) { return BuilderMarketClientState.purchase(offerId); }
  @Override protected boolean sendRefresh() { return BuilderMarketClientState.refresh(); }
  @Override protected void sendClose() { BuilderMarketClientState.close(); }

  @Override
  protected String unavailableMessage() {
    // notice is empty only when the catalog status is AVAILABLE, so this fixed text shows only
    // when the catalog is unavailable despite that status.
    return notice().isEmpty() ? "The server has not published a safe Builder Market catalog." : notice();
  }

  @Override
  protected String notice() {
    // Any status other than AVAILABLE produces a notice, using the server's message when it is
    // non-empty and a fixed fallback otherwise.
    if (snapshot.getCatalogStatus() == BuilderMarketSnapshot.CatalogStatus.AVAILABLE) return "";
    return snapshot.getCatalogMessage().isEmpty()
        ? "The latest catalog reload was rejected; the prior safe catalog is retained."
        : snapshot.getCatalogMessage();
  }

  @Override
  protected void poll() {
    // expirePending is handed the current nanoTime, and a non-null return is reported to the user
    // as an unconfirmed request.
    if (BuilderMarketClientState.expirePending(System.nanoTime()) != null) {
      report("The server did not confirm the request. Refresh before retrying.", false);
    }
    BuilderMarketSnapshot authoritative = BuilderMarketClientState.getSnapshot();
    // The identity check skips the snapshot already held, and the session id match ignores
    // snapshots from a different session.
    if (authoritative != null && authoritative != snapshot
        && authoritative.getSessionId().equals(snapshot.getSessionId())) {
      snapshot = authoritative;
      // Drops the converted offers so the next offers call rebuilds them from the new snapshot.
      offers = null;
      BuilderMarketSnapshot.ActionResult result = authoritative.getActionResult();
      if (result != null) {
        // An empty server message falls back to a fixed text chosen by the success flag.
        report(result.getMessage().isEmpty()
            ? (result.isSuccess() ? "Block pack delivered." : "Purchase rejected.")
            : result.getMessage(), result.isSuccess());
      }
    }
  }

  @Override
  protected List<MarketScreen.Offer> offers() {
    if (offers != null) return offers;
    List<MarketScreen.Offer> out = new ArrayList<MarketScreen.Offer>();
    for (BuilderMarketSnapshot.OfferView v : snapshot.getOffers()) {
      MarketScreen.Offer o = new MarketScreen.Offer();
      o.id = v.getOfferId(); o.itemId = v.getItemId(); o.count = v.getCount(); o.price = v.getRyoPrice();
      o.category = v.getCategory(); o.categoryLabel = v.getCategoryLabel();
      o.tier = v.getTier(); o.tierLabel = v.getTierLabel(); o.tierColor = tierColor(v.getWealthTier());
      // Shulker boxes get a single-box label and every other offer a pack-of-64 label.
      o.packLabel = v.isShulkerBox() ? "1 empty box" : "Pack of 64";
      o.owned = v.getOwnedCount(); o.affordable = v.isAffordable(); o.fits = v.fits(); o.sortOrder = v.getSortOrder();
      out.add(o);
    }
    offers = out; return out;
  }

  @Override
  protected Map<String, String> categories() {
    Map<String, String> out = new LinkedHashMap<String, String>();
    out.put("all", "All");
    for (BuilderMarketSnapshot.Category c : BuilderMarketSnapshot.Category.values()) {
      // Entries follow the Category enum's declaration order after "all", and only categories with
      // at least one offer appear; with offers in just one category, the map holds "all" and that
      // one category.
      for (MarketScreen.Offer o : offers()) if (c.getId().equals(o.category)) { out.put(c.getId(), c.getLabel()); break; }
    }
    return out;
  }

  @Override
  protected Map<String, String> tiers() {
    Map<String, String> out = new LinkedHashMap<String, String>();
    out.put("all", "All tiers");
    for (BuilderMarketSnapshot.WealthTier t : BuilderMarketSnapshot.WealthTier.values()) {
      // Same rule as categories: tiers appear in WealthTier enum order, and only those used by at
      // least one offer.
      for (MarketScreen.Offer o : offers()) if (t.getId().equals(o.tier)) { out.put(t.getId(), t.getLabel()); break; }
    }
    return out;
  }

  /**
   * Maps each wealth tier to its fixed ARGB colour, with the default branch covering any other
   * value.
   */
  private static int tierColor(BuilderMarketSnapshot.WealthTier tier) {
    switch (tier) {
      case BASIC: return 0xFF8E949C;
      case COMMON: return 0xFF3E7B4A;
      case REFINED: return 0xFF2A8ED8;
      case LUXURY: return 0xFF9A5ADE;
      case PRESTIGE: return 0xFFC9980E;
      case SHOWPIECE: return 0xFF2AA8A6;
      default: return 0xFFB45AC8;
    }
  }
}
