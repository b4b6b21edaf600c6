/*
 * Draws the hub's shop page each frame and turns its clicks into purchases, rolls and colour
 * rerolls. render reads the synced product list, splits it into store goods and cosmetics, and
 * either draws the store grid with its detail column or hands the Halloween tab to halloween.
 * halloween picks the cosmetics or weapons view, and inside those an optional turning preview of
 * the player. Fields such as selected, tab, saleTab and preview carry the page's choices from one
 * frame to the next. Purchases leave as packets, directly or through confirm sheets opened on the
 * hub, and tick follows an outstanding colour reroll until the server answers.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.gui.scroll.roll.RollBoard;
import net.mcreator.iceeramen.gui.shinobi.ShinobiRollRevealOverlay;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * CC store page of the hub: the general store grid with its bundles, the
 * Halloween sale with its roll boards and previews, and the colour rerolls.
 */
public final class ShopPage implements HubPage {

	@Override
	public String id() {
		return "shop";
	}

	@Override
	public String label() {
		return "Shop";
	}

	@Override
	public String tip() {
		return "What you buy waits in your Vault";
	}

	/** The sell tabs. Seasonal goods get their own tab only while they exist. */
	private static final String[] TABS = {"STORE", "HALLOWEEN"};
	/** The views inside the Halloween tab. */
	private static final String[] SALE_TABS = {"COSMETICS", "WEAPONS"};
	/**
	 * Banner and stage colours shared by the two Halloween views: DUSK fills banners and preview
	 * stages, LANTERN accents the wardrobe and live chips, GRAVE accents the armory, and the _LIT
	 * variants colour the banner titles.
	 */
	private static final int DUSK = -14018002;
	private static final int LANTERN = -2065622;
	private static final int LANTERN_LIT = -876470;
	private static final int GRAVE = -9459650;
	private static final int GRAVE_LIT = -5841822;

	/** Id of the store product shown in the detail column. */
	private String selected = "";
	/** Which tab is up. */
	private String tab = "STORE";
	/** Which halloween sale is being browsed. */
	private String saleTab = "COSMETICS";
	/** Id of the outfit or weapon being previewed; empty when none is open. */
	private String preview = "";
	/**
	 * Turn of the preview model in degrees, added to a 180 degree base in renderPosed; openPreview
	 * resets it to -25.
	 */
	private float previewYaw;
	/**
	 * Clock value of the previous preview frame; zero right after openPreview, so the first frame
	 * adds no automatic turn.
	 */
	private long previewFrame;

	/**
	 * Rebuilds the list from the synced shop tag on every call, in list order, so each frame sees
	 * the latest sync without any cache to clear.
	 */
	private static List<CompoundNBT> products() {
		List<CompoundNBT> out = new ArrayList<>();
		ListNBT list = IceeMenuClientState.getCcShop().func_150295_c("products", 10);
		for (int i = 0; i < list.size(); i++) out.add(list.func_150305_b(i));
		return out;
	}

	/**
	 * Only a category of exactly "cosmetics" counts; any other value, including a missing one,
	 * makes the product a store good.
	 */
	private static boolean cosmetic(CompoundNBT p) {
		return "cosmetics".equals(p.func_74779_i("category"));
	}

	/** Sale tab of a product; COSMETICS when it names none. */
	private static String saleTab(CompoundNBT p) {
		String t = p.func_74779_i("sale_tab");
		return t.isEmpty() ? "COSMETICS" : t;
	}

	/** First product in the given sale tab, or null. */
	private static CompoundNBT saleProduct(List<CompoundNBT> cosmetics, String saleTab) {
		// Scans in product order, so when two cosmetics share a sale tab the earlier one is the
		// one shown.
		for (CompoundNBT p : cosmetics) {
			if (saleTab.equals(saleTab(p))) return p;
		}
		return null;
	}

	/**
	 * Keeps product order while filtering: false gives the store grid, true gives the Halloween
	 * goods.
	 */
	private static List<CompoundNBT> products(boolean cosmetics) {
		List<CompoundNBT> out = new ArrayList<>();
		for (CompoundNBT p : products()) {
			if (cosmetic(p) == cosmetics) out.add(p);
		}
		return out;
	}

	/** Seconds left, aged by the time since the last menu sync. */
	static long saleSecondsLeft(CompoundNBT p) {
		// A negative stored value means no end time and comes back as -1. Otherwise the whole
		// seconds since the last sync are subtracted and the result clamped at zero: 600 stored
		// and 125000 ms since the sync gives 600 - 125 = 475.
		long left = p.func_74763_f("sale_remaining_seconds");
		if (left < 0L) return -1L;
		long aged = (System.currentTimeMillis() - IceeMenuClientState.getLastUpdatedMs()) / 1000L;
		return Math.max(0L, left - aged);
	}

	static long saleStartsIn(CompoundNBT p) {
		// Same ageing as saleSecondsLeft, applied to the wait until the sale opens; -1 when no
		// start time is set, 0 once the wait has passed.
		long start = p.func_74763_f("sale_starts_in_seconds");
		if (start < 0L) return -1L;
		long aged = (System.currentTimeMillis() - IceeMenuClientState.getLastUpdatedMs()) / 1000L;
		return Math.max(0L, start - aged);
	}

	/**
	 * A limited product sells only while the server marks it open and time remains; -1 from
	 * saleSecondsLeft (no end time) passes, because only exactly zero closes the sale.
	 */
	static boolean onSale(CompoundNBT p) {
		if (!p.func_74767_n("limited")) return true;	// permanent: always for sale
		return p.func_74767_n("sale_open") && saleSecondsLeft(p) != 0L;
	}

	/** Countdown text such as "2D 05H", "3H 07M" or "12M". */
	static String duration(long seconds) {
		// Shows the two largest units only. 183900 seconds gives d = 2, h = 3, m = 5 and "2D 03H";
		// 4020 seconds gives "1H 07M"; anything under a minute, zero included, reads "1M".
		long d = seconds / 86400L;
		long h = seconds % 86400L / 3600L;
		long m = seconds % 3600L / 60L;
		if (d > 0L) return d + "D " + String.format(java.util.Locale.ROOT, "%02dH", h);
		if (h > 0L) return h + "H " + String.format(java.util.Locale.ROOT, "%02dM", m);
		return Math.max(1L, m) + "M";
	}

	/** Countdown chip text for a sale. */
	static String saleLine(CompoundNBT p) {
		// On sale without an end time reads ON SALE NOW. Off sale, a positive wait reads OPENS IN,
		// while a zero or absent start reads SALE ENDED, the exact text cosmeticDetail compares
		// against to pick its note.
		if (onSale(p)) {
			long left = saleSecondsLeft(p);
			return left < 0L ? "ON SALE NOW" : "ENDS IN " + duration(left);
		}
		long start = saleStartsIn(p);
		return start > 0L ? "OPENS IN " + duration(start) : "SALE ENDED";
	}

	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// With no products at all only the closed notice is drawn; purchase-intent handling below
		// is skipped as well.
		if (products().isEmpty()) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					"The store is closed right now.", x + w / 2, y + 120, -9544894);
			return;
		}
		List<CompoundNBT> products = products(false);
		// Keep a store product selected.
		if (!products.isEmpty() && (selected.isEmpty() || TreasuryActions.product(selected).isEmpty()
				|| cosmetic(TreasuryActions.product(selected)))) {
			// Falls back to the first store product when nothing is chosen, the chosen id no
			// longer resolves, or it names a cosmetic, so detail below is handed a store product
			// whenever the grid has one.
			selected = products.get(0).func_74779_i("id");
		}
		// Runs before any tab is drawn, so a server-side purchase intent opens its confirm sheet
		// even while the Halloween tab returns early.
		watchPurchaseIntent(hub);
		List<CompoundNBT> cosmeticProducts = products(true);
		// The Halloween tab and its views exist only while at least one cosmetic product is
		// listed.
		boolean halloweenUp = !cosmeticProducts.isEmpty();

		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("cur_cc"), x, y, 28);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "CC STORE", x + 34, y + 2, -14016232);
		ScrollText.draw(ms, ScrollText.Face.BODY,
				"Chakra Crystals buy credits. Open what you buy in your Vault.",
				x + 34, y + 17, -9544894);
		// The icon button returns true on the frame it is clicked, which opens the external CC
		// store.
		if (ScrollWidgets.iconButton(ui, "shop.getcc", x + w - 112, y, 112, 26,
				ScrollWidgets.SEAL, ScrollIcons.set("cur_cc"), "GET CC", 0)) {
			TreasuryActions.openLink("https://cc-store.example/");
		}
		if (ui.hovered("shop.getcc")) ui.tooltip("Get CC",
				"Opens the CC store in your browser: https://cc-store.example/", ScrollIcons.set("cur_cc"));
		// The balance is right-aligned just left of the GET CC button, which starts 112 pixels
		// from the right edge.
		ScrollText.drawRight(ms, ScrollText.Face.LABEL, HubData.fmt(TreasuryActions.cc()) + " CC",
				x + w - 120, y + 8, -14016232);

		// Sell tabs.
		int tx0 = x;
		for (String t : TABS) {
			// Without cosmetics the Halloween tab is left out entirely rather than drawn disabled.
			if ("HALLOWEEN".equals(t) && !halloweenUp) continue;
			// Each tab is as wide as its text plus 16 pixels, and tabs pack left to right with a 4
			// pixel gap.
			int tbw = ScrollText.width(ScrollText.Face.BODY, t) + 16;
			boolean sel = t.equals(tab);
			if (ScrollWidgets.button(ui, "shop.tab." + t, tx0, y + 32, tbw, 18,
					sel ? HubSection.TREASURY.buttonStyle() : ScrollWidgets.QUIET, t,
					(sel ? 1 : 0) | 8)) {
				// Switching tabs closes any preview and scrolls both the grid and the detail
				// column back to the top, so the new view never opens part way down.
				tab = t;
				preview = "";
				ScrollWidgets.resetScroll(ui, "shop.grid");
				ScrollWidgets.resetScroll(ui, "shop.detail");
			}
			tx0 += tbw + 4;
			if ("HALLOWEEN".equals(t)) {
				// A LIMITED chip while any limited good is on sale.
				boolean live = false;
				// live ends true if any cosmetic is both limited and on sale right now; the chip
				// then pushes any later tab right by its width plus 4.
				for (CompoundNBT c : cosmeticProducts) live |= c.func_74767_n("limited") && onSale(c);
				if (live) tx0 += ScrollKit.chip(ms, tx0, y + 35, "LIMITED", LANTERN) + 4;
			}
		}

		// Both checks are needed: tab can still read HALLOWEEN after the last cosmetic is gone,
		// and the line below then resets it.
		if ("HALLOWEEN".equals(tab) && halloweenUp) {
			halloween(ui, hub, cosmeticProducts, x, y + 56, w, h - 56);
			return;
		}
		// A stale Halloween tab falls back to the store.
		tab = "STORE";

		// The grid is 392 pixels wide in three columns with 6 pixel gaps, so each tile is (392 -
		// 12) / 3 = 126 pixels wide and 62 tall.
		int gy = y + 56;
		int gw = 392;
		int cols = 3;
		int tw = (gw - (cols - 1) * 6) / cols;
		int th = 62;
		// Content height is the row count rounded up times the 68 pixel row pitch: seven products
		// give (7 + 2) / 3 = 3 rows and 204 pixels. off is the scroll offset subtracted from every
		// tile's y.
		int off = ScrollWidgets.beginScroll(ui, "shop.grid", x, gy, gw + 8, h - 56,
				((products.size() + cols - 1) / cols) * (th + 6));
		for (int i = 0; i < products.size(); i++) {
			CompoundNBT p = products.get(i);
			String id = p.func_74779_i("id");
			// Tiles fill row by row; index 4 lands in column 1 of row 1.
			int tx = x + (i % cols) * (tw + 6);
			int ty = gy + (i / cols) * (th + 6) - off;
			String rid = "shop.p." + id;
			// region registers the tile's hover and click area under rid, the same id clicked
			// checks below.
			boolean hover = ui.region(rid, tx, ty, tw, th);
			boolean sel = id.equals(selected);
			if (sel) {
				ScrollDraw.bevel(ms, tx, ty, tw, th, -2996422, -5755356, -8774634, -11661300);
			} else {
				ScrollKit.card(ms, tx, ty, tw, th);
				if (hover) ScrollDraw.frame(ms, tx, ty, tw, th, 1, -6523872);
			}
			ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set(TreasuryActions.productIcon(id)), tx + 6, ty + 6, 30);
			ScrollText.drawWrapped(ms, ScrollText.Face.BODY, p.func_74779_i("display"),
					tx + 40, ty + 7, tw - 44, 10, 2, sel ? -265244 : -14016232);
			// cheapest gives the lowest bundle cost, or 0 when the product lists no bundles.
			int from = cheapest(p);
			// Direct-action goods are used on purchase; everything else waits in the Vault.
			ScrollText.draw(ms, ScrollText.Face.BODY,
					p.func_74767_n("direct_action") ? "USE · " + HubData.fmt(from) + " CC"
					: "FROM " + HubData.fmt(from) + " CC",
					tx + 8, ty + th - 14, sel ? -10040 : -9544894);
			// Picking a tile resets only the detail scroll; the grid keeps its position.
			if (ui.clicked(rid)) {
				selected = id;
				ScrollWidgets.resetScroll(ui, "shop.detail");
			}
		}
		// endScroll closes the area begun by beginScroll; every tile must be drawn between the two
		// calls.
		ScrollWidgets.endScroll(ui, "shop.grid");

		// The detail column takes the width left over after the grid and a 16 pixel gap.
		detail(ui, hub, TreasuryActions.product(selected), x + gw + 16, gy, w - gw - 16, h - 56);
	}

	/** The Halloween sale: one view per sale tab that has a product. */
	private void halloween(ScrollUi ui, ScrollHubScreen hub, List<CompoundNBT> cosmetics,
			int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// When the current sale tab has no product, fall back to the first cosmetic's tab and drop
		// any preview; cosmetics is non-empty here because render calls this only while
		// halloweenUp.
		if (saleProduct(cosmetics, saleTab) == null) {
			saleTab = saleTab(cosmetics.get(0));
			preview = "";
		}
		int sx = x;
		// A sale tab button is drawn only when some cosmetic belongs to that tab.
		for (String t : SALE_TABS) {
			CompoundNBT p = saleProduct(cosmetics, t);
			if (p == null) continue;
			int bw = ScrollText.width(ScrollText.Face.BODY, t) + 16;
			boolean sel = t.equals(saleTab);
			if (ScrollWidgets.button(ui, "shop.sale." + t, sx, y, bw, 18,
					sel ? ScrollWidgets.SEAL : ScrollWidgets.QUIET, t,
					(sel ? 1 : 0) | 8)) {
				saleTab = t;
				preview = "";
			}
			sx += bw + 4;
		}
		ScrollDraw.hline(ms, x, y + 21, w, ScrollPalette.PAPER_LINE);
		// After the fallback p is non-null; any sale tab other than WEAPONS, including one outside
		// SALE_TABS, gets the cosmetics view.
		CompoundNBT p = saleProduct(cosmetics, saleTab);
		if ("WEAPONS".equals(saleTab)) weapons(ui, hub, p, x, y + 26, w, h - 26);
		else cosmetics(ui, hub, p, x, y + 26, w, h - 26);
	}

	/**
	 * The Halloween wardrobe: a banner with the sale clock, every outfit
	 * grouped by tier next to the tier odds, and the product column. A
	 * clicked outfit opens the turning preview.
	 */
	private void cosmetics(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// An open preview replaces the whole view, banner and product column included.
		if (!preview.isEmpty()) { outfitPreview(ui, hub, x, y, w, h); return; }
		int lw = 400;
		int bh = 58;
		// A dark fill offset by 2 pixels drawn under the banner gives its drop shadow; the LANTERN
		// strip runs along the banner's bottom edge.
		ScrollDraw.fill(ms, x + 2, y + 2, lw, bh, 1344803848);
		ScrollDraw.fill(ms, x, y, lw, bh, DUSK);
		ScrollDraw.fill(ms, x + 1, y + bh - 4, lw - 2, 3, LANTERN);
		ScrollDraw.frame(ms, x, y, lw, bh, 1, -12964318);
		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("shop_halloween"), x + 8, y + 8, 40);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, "HALLOWEEN WARDROBE", x + 56, y + 9, lw - 64, LANTERN_LIT);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, "14 Halloween outfits: headgear, top and pants.",
				x + 56, y + 24, lw - 64, -265244);
		// The clock chip turns grey once the sale is off, and a note is placed after it using the
		// chip's width.
		String clock = saleLine(p);
		boolean live = onSale(p);
		ScrollKit.chip(ms, x + 56, y + 37, clock, live ? LANTERN : -9544894);
		if (!live) {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "Rolls you own still open.",
					x + 62 + ScrollKit.chipWidth(clock), y + 39, lw - 70 - ScrollKit.chipWidth(clock), -2570064);
		}

		// Rows come from the outfit roll board, and tierTotals sums their odds per tier; one line
		// is drawn per tier in the map's iteration order.
		List<RollBoard.Row> rows = RollBoard.OUTFIT.rows();
		java.util.Map<String, Double> tiers = RollBoard.OUTFIT.tierTotals(rows);
		int wy = y + bh + 10;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "THE WARDROBE", x, wy, -14016232);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, "TIER ODDS", x + lw, wy + 2, -9544894);
		ScrollDraw.hline(ms, x, wy + 13, lw, ScrollPalette.PAPER_LINE);
		wy += 18;
		// Row height shares the space below the header among the tiers, clamped to 30..44 pixels:
		// 260 pixels over 5 tiers gives 52, clamped to 44. Math.max(1, …) avoids dividing by zero
		// with no tiers.
		int rh = Math.max(30, Math.min(44, (y + h - wy) / Math.max(1, tiers.size())));
		// Icons are 6 pixels shorter than the row so they sit 3 pixels in from its top and bottom.
		int is = rh - 6;
		for (java.util.Map.Entry<String, Double> e : tiers.entrySet()) {
			String t = e.getKey();
			ScrollKit.chip(ms, x, wy + (rh - 11) / 2, t.toUpperCase(java.util.Locale.ROOT),
					RollBoard.rarityColor(t));
			// Icons start after a chip as wide as LEGENDARY, so every tier's icons line up in one
			// column whatever its own label.
			int ix = x + ScrollKit.chipWidth("LEGENDARY") + 8;
			for (RollBoard.Row r : rows) {
				if (!t.equals(r.tier)) continue;
				boolean hov = ui.region("shop.outfit." + r.id, ix, wy + 3, is, is);
				ScrollDraw.fill(ms, ix, wy + 3, is, is, hov ? ScrollPalette.PAPER_LIT : 405279752);
				ScrollIcons.draw(ms, hub.canvas(), r.icon, ix, wy + 3, is);
				// Outfits already drawn by the player get an extra frame one pixel outside the
				// icon.
				if (r.owned) ScrollDraw.frame(ms, ix - 1, wy + 2, is + 2, is + 2, 1, -12682422);
				if (hov) ui.tooltip(r.name,
						t + " outfit · headgear, top and pants"
						+ (r.owned ? "\nDrawn before: a repeat gives another copy." : "")
						+ "\nClick to see it worn.", r.icon);
				// A click opens the preview, which the next frame draws in place of this list.
				if (ui.clicked("shop.outfit." + r.id)) openPreview(r.id);
				ix += is + 4;
			}
			// The tier's summed odds, right-aligned at the list's edge with two decimals.
			ScrollText.drawRight(ms, ScrollText.Face.LABEL,
					String.format(java.util.Locale.ROOT, "%.2f%%", e.getValue()), x + lw, wy + (rh - 10) / 2, -14016232);
			ScrollKit.dashedRule(ms, x, wy + rh - 1, lw);
			wy += rh;
		}
		// The product column fills the width right of the 400 pixel list and a 16 pixel gap.
		cosmeticDetail(ui, hub, p, RollBoard.OUTFIT, x + lw + 16, y, w - lw - 16, h);
	}

	/**
	 * The Halloween armory: a banner with the sale clock, every weapon
	 * grouped by tier next to the tier odds, and the product column. A
	 * clicked weapon opens the turning preview.
	 */
	private void weapons(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// Same layout as cosmetics, but driven by the Halloween weapon board with GRAVE accents;
		// an open preview again takes over the whole view.
		if (!preview.isEmpty()) { weaponPreview(ui, hub, x, y, w, h); return; }
		int lw = 400;
		int bh = 58;
		ScrollDraw.fill(ms, x + 2, y + 2, lw, bh, 1344803848);
		ScrollDraw.fill(ms, x, y, lw, bh, DUSK);
		ScrollDraw.fill(ms, x + 1, y + bh - 4, lw - 2, 3, GRAVE);
		ScrollDraw.frame(ms, x, y, lw, bh, 1, -12964318);
		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("shop_halloween_weapon"), x + 8, y + 8, 40);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, "HALLOWEEN ARMORY", x + 56, y + 9, lw - 64, GRAVE_LIT);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, "14 Halloween weapons, Common to Mythic.",
				x + 56, y + 24, lw - 64, -265244);
		String clock = saleLine(p);
		boolean live = onSale(p);
		ScrollKit.chip(ms, x + 56, y + 37, clock, live ? LANTERN : -9544894);
		if (!live) {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "Rolls you own still open.",
					x + 62 + ScrollKit.chipWidth(clock), y + 39, lw - 70 - ScrollKit.chipWidth(clock), -2570064);
		}

		List<RollBoard.Row> rows = RollBoard.HALLOWEEN_WEAPON.rows();
		java.util.Map<String, Double> tiers = RollBoard.HALLOWEEN_WEAPON.tierTotals(rows);
		int wy = y + bh + 10;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "THE ARMORY", x, wy, -14016232);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, "TIER ODDS", x + lw, wy + 2, -9544894);
		ScrollDraw.hline(ms, x, wy + 13, lw, ScrollPalette.PAPER_LINE);
		wy += 18;
		int rh = Math.max(30, Math.min(44, (y + h - wy) / Math.max(1, tiers.size())));
		int is = rh - 6;
		for (java.util.Map.Entry<String, Double> e : tiers.entrySet()) {
			String t = e.getKey();
			ScrollKit.chip(ms, x, wy + (rh - 11) / 2, t.toUpperCase(java.util.Locale.ROOT),
					RollBoard.rarityColor(t));
			int ix = x + ScrollKit.chipWidth("LEGENDARY") + 8;
			for (RollBoard.Row r : rows) {
				if (!t.equals(r.tier)) continue;
				boolean hov = ui.region("shop.weapon." + r.id, ix, wy + 3, is, is);
				ScrollDraw.fill(ms, ix, wy + 3, is, is, hov ? ScrollPalette.PAPER_LIT : 405279752);
				ScrollIcons.draw(ms, hub.canvas(), r.icon, ix, wy + 3, is);
				if (r.owned) ScrollDraw.frame(ms, ix - 1, wy + 2, is + 2, is + 2, 1, -12682422);
				// The weapon tooltip adds damage and speed from weaponStats, which is empty for an
				// id the weapon table does not know.
				if (hov) ui.tooltip(r.name,
						t + " weapon · " + weaponStats(r.id)
						+ (r.owned ? "\nDrawn before: a repeat gives another copy." : "")
						+ "\nClick to see it in your hand.", r.icon);
				if (ui.clicked("shop.weapon." + r.id)) openPreview(r.id);
				ix += is + 4;
			}
			ScrollText.drawRight(ms, ScrollText.Face.LABEL,
					String.format(java.util.Locale.ROOT, "%.2f%%", e.getValue()), x + lw, wy + (rh - 10) / 2, -14016232);
			ScrollKit.dashedRule(ms, x, wy + rh - 1, lw);
			wy += rh;
		}
		cosmeticDetail(ui, hub, p, RollBoard.HALLOWEEN_WEAPON, x + lw + 16, y, w - lw - 16, h);
	}

	/** Damage and speed line of a Halloween weapon; empty for an unknown id. */
	private static String weaponStats(String weaponId) {
		// Both figures add 4 to the weapon's own values: a tier damage of 3 and an attack speed of
		// -2.4 read "7 damage · 1.6 speed".
		net.mcreator.iceeramen.systems.weapons.HalloweenWeapon weapon =
				net.mcreator.iceeramen.systems.weapons.HalloweenWeapon.byId(weaponId);
		if (weapon == null) return "";
		return trim(4.0f + weapon.getTierDamage()) + " damage · "
				+ String.format(java.util.Locale.ROOT, "%.1f", 4.0f + weapon.getAttackSpeed()) + " speed";
	}

	private static String trim(float value) {
		// Whole values print without decimals, so 7.0 reads "7" and 7.5 reads "7.5".
		return value == Math.round(value)
				? Integer.toString(Math.round(value))
				: String.format(java.util.Locale.ROOT, "%.1f", value);
	}

	private static net.minecraft.item.ItemStack weaponStack(String weaponId) {
		// Looks the weapon up in the item registry under the mod's namespace; a missing entry or
		// the air item yields the empty stack, so the preview hand stays empty.
		net.minecraft.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
				new net.minecraft.util.ResourceLocation("iceeramen", weaponId));
		return item == null || item == net.minecraft.item.Items.field_190931_a
				? net.minecraft.item.ItemStack.field_190927_a : new net.minecraft.item.ItemStack(item);
	}

	/**
	 * The player turning on a dark stage with the previewed weapon in hand,
	 * beside the weapon's details and paging buttons.
	 */
	private void weaponPreview(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		List<RollBoard.Row> rows = RollBoard.HALLOWEEN_WEAPON.rows();
		int index = -1;
		// The loop keeps the last match; an id no longer on the board closes the preview and
		// nothing is drawn this frame.
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).id.equals(preview)) index = i;
		if (index < 0) { preview = ""; return; }
		RollBoard.Row r = rows.get(index);

		// The stage takes 55 percent of the width, capped at 360 pixels: a 600 pixel area gives
		// 330.
		int sw = Math.min(360, w * 11 / 20);
		ScrollDraw.fill(ms, x + 2, y + 2, sw, h, 1344803848);
		ScrollDraw.fill(ms, x, y, sw, h, DUSK);
		ScrollDraw.fill(ms, x + 1, y + h - 30, sw - 2, 29, -14806494);
		ScrollDraw.fill(ms, x + 1, y + h - 31, sw - 2, 2, GRAVE);
		ScrollDraw.frame(ms, x, y, sw, h, 1, -12964318);
		// While the stage is held, horizontal drag turns the model at 1.2 degrees per unit;
		// otherwise it drifts at 0.03 degrees per clock unit, the gap capped at 100 so one stalled
		// frame turns it at most 3 degrees.
		boolean held = ui.held("shop.preview.stage");
		ui.region("shop.preview.stage", x, y, sw, h);
		long now = ui.now;
		if (held) previewYaw += (float) ui.dragX() * 1.2F;
		else if (previewFrame > 0L) previewYaw += Math.min(100L, now - previewFrame) * 0.03F;
		// previewFrame is stamped on every frame, dragging included, so drifting resumes from the
		// release without a jump.
		previewFrame = now;
		// A null pieces list leaves the player's own armor on; only the main hand is swapped for
		// the weapon.
		renderPosed(ui, null, weaponStack(r.id), x + sw / 2, y + h - 34, h - 60);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, held ? "TURNING" : "DRAG TO TURN",
				x + sw / 2, y + h - 20, -2570064);

		// The detail card takes the width left after the stage and a 16 pixel gap.
		int cx = x + sw + 16;
		int cw = w - sw - 16;
		ScrollKit.document(ms, cx, y, cw, h);
		ScrollIcons.draw(ms, hub.canvas(), r.icon, cx + 10, y + 10, 44);
		ScrollText.drawWrapped(ms, ScrollText.Face.LABEL, r.name, cx + 62, y + 12, cw - 72, 12, 2, -14016232);
		ScrollKit.chip(ms, cx + 62, y + 40, r.tier.toUpperCase(java.util.Locale.ROOT),
				RollBoard.rarityColor(r.tier));
		int ty = y + 66;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "THE WEAPON", cx + 10, ty, -14016232);
		ScrollDraw.hline(ms, cx + 10, ty + 13, cw - 20, ScrollPalette.PAPER_LINE);
		ty += 20;
		ScrollText.drawFit(ms, ScrollText.Face.BODY, "· " + weaponStats(r.id), cx + 12, ty, cw - 24, -11912406);
		ty += 13;
		ScrollText.drawFit(ms, ScrollText.Face.BODY, "· Unbreakable · Epic Fight moveset", cx + 12, ty, cw - 24, -11912406);
		ty += 21;
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY, r.owned
				? "You have drawn this one before. A repeat gives you another copy."
				: "One of " + rows.size() + " weapons in the Halloween Armory roll.",
				cx + 10, ty, cw - 20, 10, 4, -9544894);

		int by = y + h - 30;
		int aw = 30;
		if (ScrollWidgets.button(ui, "shop.preview.prev", cx + 10, by, aw, 22, ScrollWidgets.QUIET, "<", 0)) {
			// Paging wraps: from the first weapon, < goes to the last, and adding rows.size()
			// before the modulo keeps the index non-negative.
			openPreview(rows.get((index + rows.size() - 1) % rows.size()).id);
		}
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, (index + 1) + " / " + rows.size(),
				cx + 10 + aw + 22, by + 7, -9544894);
		if (ScrollWidgets.button(ui, "shop.preview.next", cx + 10 + aw + 44, by, aw, 22, ScrollWidgets.QUIET, ">", 0)) {
			openPreview(rows.get((index + 1) % rows.size()).id);
		}
		// The back button is at most 150 pixels and shrinks to leave room for both arrows and the
		// counter between them.
		int bw = Math.min(150, cw - 20 - (aw * 2 + 54));
		if (ScrollWidgets.button(ui, "shop.preview.back", cx + cw - 10 - bw, by, bw, 22,
				HubSection.TREASURY.buttonStyle(), "BACK TO ARMORY", 8)) preview = "";
	}

	/** Back closes an open preview before leaving the page. */
	@Override
	public boolean back(ScrollHubScreen hub) {
		if (!preview.isEmpty()) { preview = ""; return true; }
		return false;
	}

	private void openPreview(String outfitId) {
		// Every open, paging included, restarts the turn at -25 degrees and zeroes previewFrame so
		// the first frame adds no drift.
		preview = outfitId;
		previewYaw = -25.0F;
		previewFrame = 0L;
	}

	/**
	 * The player wearing the previewed outfit, turning on a dark stage,
	 * beside the outfit's pieces and paging buttons.
	 */
	private void outfitPreview(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		List<RollBoard.Row> rows = RollBoard.OUTFIT.rows();
		int index = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).id.equals(preview)) index = i;
		}
		// An outfit id no longer on the board closes the preview and skips drawing for this frame.
		if (index < 0) { preview = ""; return; }
		RollBoard.Row r = rows.get(index);

		int sw = Math.min(360, w * 11 / 20);
		ScrollDraw.fill(ms, x + 2, y + 2, sw, h, 1344803848);
		ScrollDraw.fill(ms, x, y, sw, h, DUSK);
		ScrollDraw.fill(ms, x + 1, y + h - 30, sw - 2, 29, -14806494);
		ScrollDraw.fill(ms, x + 1, y + h - 31, sw - 2, 2, LANTERN);
		ScrollDraw.frame(ms, x, y, sw, h, 1, -12964318);
		// Drag to take over, release to leave it turning.
		boolean held = ui.held("shop.preview.stage");
		ui.region("shop.preview.stage", x, y, sw, h);
		long now = ui.now;
		if (held) previewYaw += (float) ui.dragX() * 1.2F;
		else if (previewFrame > 0L) previewYaw += Math.min(100L, now - previewFrame) * 0.03F;
		previewFrame = now;
		// The outfit's pieces replace the worn armor and the main hand is emptied for the draw.
		renderPosed(ui, outfitPieces(r.id),
				net.minecraft.item.ItemStack.field_190927_a,
				x + sw / 2, y + h - 34, h - 60);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY,
				held ? "TURNING" : "DRAG TO TURN", x + sw / 2, y + h - 20, -2570064);

		int cx = x + sw + 16;
		int cw = w - sw - 16;
		ScrollKit.document(ms, cx, y, cw, h);
		ScrollIcons.draw(ms, hub.canvas(), r.icon, cx + 10, y + 10, 44);
		ScrollText.drawWrapped(ms, ScrollText.Face.LABEL, r.name, cx + 62, y + 12, cw - 72, 12, 2, -14016232);
		ScrollKit.chip(ms, cx + 62, y + 40, r.tier.toUpperCase(java.util.Locale.ROOT),
				RollBoard.rarityColor(r.tier));
		int ty = y + 66;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "THE OUTFIT", cx + 10, ty, -14016232);
		ScrollDraw.hline(ms, cx + 10, ty + 13, cw - 20, ScrollPalette.PAPER_LINE);
		ty += 20;
		// Each registered piece is listed by its item name; pieces missing from the registry are
		// skipped.
		for (net.minecraft.item.ItemStack piece : outfitPieces(r.id)) {
			if (piece.func_190926_b()) continue;
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "· " + piece.func_200301_q().getString(),
					cx + 12, ty, cw - 24, -11912406);
			ty += 13;
		}
		ty += 8;
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY, r.owned
				? "You have drawn this one before. A repeat gives you another copy."
				: "One of " + rows.size() + " outfits in the Halloween Wardrobe roll.",
				cx + 10, ty, cw - 20, 10, 4, -9544894);

		// Page through the wardrobe without closing the preview.
		int by = y + h - 30;
		int aw = 30;
		if (ScrollWidgets.button(ui, "shop.preview.prev", cx + 10, by, aw, 22,
				ScrollWidgets.QUIET, "<", 0)) {
			// Wraps like the armory's paging, so < on the first outfit shows the last one.
			openPreview(rows.get((index + rows.size() - 1) % rows.size()).id);
		}
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, (index + 1) + " / " + rows.size(),
				cx + 10 + aw + 22, by + 7, -9544894);
		if (ScrollWidgets.button(ui, "shop.preview.next", cx + 10 + aw + 44, by, aw, 22,
				ScrollWidgets.QUIET, ">", 0)) {
			openPreview(rows.get((index + 1) % rows.size()).id);
		}
		int bw = Math.min(150, cw - 20 - (aw * 2 + 54));
		if (ScrollWidgets.button(ui, "shop.preview.back", cx + cw - 10 - bw, by, bw, 22,
				HubSection.TREASURY.buttonStyle(), "BACK TO WARDROBE", 8)) {
			preview = "";
		}
	}

	/**
	 * The registered head, chest and legs pieces of an outfit, in that
	 * order; a missing piece is an empty stack.
	 */
	private static java.util.List<net.minecraft.item.ItemStack> outfitPieces(String outfitId) {
		java.util.List<net.minecraft.item.ItemStack> out = new java.util.ArrayList<>();
		// The order is relied on: renderPosed reads index 0 as head, 1 as chest and 2 as legs, and
		// exactly three entries are always added.
		for (net.minecraft.inventory.EquipmentSlotType slot : new net.minecraft.inventory.EquipmentSlotType[] {
				net.minecraft.inventory.EquipmentSlotType.HEAD,
				net.minecraft.inventory.EquipmentSlotType.CHEST,
				net.minecraft.inventory.EquipmentSlotType.LEGS }) {
			net.minecraft.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
					new net.minecraft.util.ResourceLocation("iceeramen",
							net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems.itemId(outfitId, slot)));
			out.add(item == null || item == net.minecraft.item.Items.field_190931_a
					? net.minecraft.item.ItemStack.field_190927_a : new net.minecraft.item.ItemStack(item));
		}
		return out;
	}

	/**
	 * Draws the local player on the page wearing the given pieces and
	 * holding the given item. The player's armor, hands and rotation are
	 * swapped in for the draw and restored afterwards.
	 */
	private void renderPosed(ScrollUi ui, java.util.List<net.minecraft.item.ItemStack> pieces,
			net.minecraft.item.ItemStack hand, int cx, int feet, int height) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
		net.minecraft.client.entity.player.ClientPlayerEntity player = mc.field_71439_g;
		// Without a local player there is nothing to pose, so nothing is drawn.
		if (player == null) return;
		ScrollCanvas c = ui.canvas;
		// The model is about 2 units tall; fit it to the requested height.
		float scale = (float) (height * c.guiPerUnit() / 2.0);

		net.minecraft.entity.player.PlayerInventory inv = player.field_71071_by;
		// Armor slots run FEET, LEGS, CHEST, HEAD.
		java.util.List<net.minecraft.item.ItemStack> worn = inv.field_70460_b;
		// The four worn stacks, the selected hotbar stack and the off-hand stack are kept before
		// any change; the finally block writes each back.
		net.minecraft.item.ItemStack[] saved = new net.minecraft.item.ItemStack[] {
				worn.get(0), worn.get(1), worn.get(2), worn.get(3) };
		net.minecraft.item.ItemStack savedHand =
				inv.field_70462_a.get(inv.field_70461_c);
		net.minecraft.item.ItemStack savedOff = inv.field_184439_c.get(0);
		// And their body, read up front so the restore works whatever
		// faults below.
		float bodyYaw = player.field_70761_aq;
		float prevBody = player.field_70760_ar;
		float yaw = player.field_70177_z;
		float prevYaw = player.field_70126_B;
		float pitch = player.field_70125_A;
		float prevPitch = player.field_70127_C;
		float headYaw = player.field_70759_as;
		float prevHeadYaw = player.field_70758_at;

		// The matrix push is paired with the pop in finally, so the global transform comes back
		// even if the draw throws.
		com.mojang.blaze3d.systems.RenderSystem.pushMatrix();
		try {
			if (pieces != null) {
				// The boots slot is emptied while legs, chest and head come from indexes 2, 1 and
				// 0, matching outfitPieces' three-entry list.
				worn.set(0, net.minecraft.item.ItemStack.field_190927_a);
				worn.set(1, pieces.get(2));		// legs
				worn.set(2, pieces.get(1));		// chest
				worn.set(3, pieces.get(0));		// head
			}
			// A null hand empties the main hand; the off hand is emptied for every draw.
			inv.field_70462_a.set(inv.field_70461_c, hand == null
					? net.minecraft.item.ItemStack.field_190927_a : hand);
			inv.field_184439_c.set(0, net.minecraft.item.ItemStack.field_190927_a);
			// Face the camera, turned by the preview yaw, looking level.
			float turn = 180.0F + previewYaw;
			player.field_70761_aq = turn;
			player.field_70760_ar = turn;
			player.field_70177_z = turn;
			player.field_70126_B = turn;
			player.field_70759_as = turn;
			player.field_70758_at = turn;
			player.field_70125_A = 0.0F;
			player.field_70127_C = 0.0F;

			// Place the feet at the canvas point, flipped and tilted slightly forward.
			com.mojang.blaze3d.systems.RenderSystem.translatef((float) c.guiX(cx), (float) c.guiY(feet), 1050.0F);
			com.mojang.blaze3d.systems.RenderSystem.scalef(1.0F, 1.0F, -1.0F);
			com.mojang.blaze3d.matrix.MatrixStack m = new com.mojang.blaze3d.matrix.MatrixStack();
			m.func_227861_a_(0.0, 0.0, 1000.0);
			m.func_227862_a_(scale, scale, scale);
			// A 180 degree turn combined with an 8 degree forward tilt; the tilt quaternion is
			// folded into the model rotation before it is changed in place and handed to the
			// render manager.
			net.minecraft.util.math.vector.Quaternion q =
					net.minecraft.util.math.vector.Vector3f.field_229183_f_.func_229187_a_(180.0F);
			net.minecraft.util.math.vector.Quaternion tilt =
					net.minecraft.util.math.vector.Vector3f.field_229179_b_.func_229187_a_(-8.0F);
			q.func_195890_a(tilt);
			m.func_227863_a_(q);

			net.minecraft.client.renderer.entity.EntityRendererManager mgr =
					mc.func_175598_ae();
			tilt.func_195892_e();
			mgr.func_229089_a_(tilt);
			// A render manager flag is switched off for this draw only and switched back on once
			// the buffers are finished.
			mgr.func_178633_a(false);
			net.minecraft.client.renderer.IRenderTypeBuffer.Impl buffers =
					mc.func_228019_au_().func_228487_b_();
			// Draw with fancy graphics forced on.
			com.mojang.blaze3d.systems.RenderSystem.runAsFancy(() ->
					mgr.func_229084_a_(player, 0.0, 0.0, 0.0, 0.0F, 1.0F, m, buffers, 0xF000F0));
			// The buffer batch is finished here, while this page's transform is still applied,
			// before the flag and matrix are restored.
			buffers.func_228461_a_();
			mgr.func_178633_a(true);
		} finally {
			// Restoration runs whether or not the draw succeeded, so the real player never keeps
			// the preview gear, hand items or angles.
			for (int i = 0; i < 4; i++) worn.set(i, saved[i]);
			inv.field_70462_a.set(inv.field_70461_c, savedHand);
			inv.field_184439_c.set(0, savedOff);
			player.field_70761_aq = bodyYaw;
			player.field_70760_ar = prevBody;
			player.field_70177_z = yaw;
			player.field_70126_B = prevYaw;
			player.field_70125_A = pitch;
			player.field_70127_C = prevPitch;
			player.field_70759_as = headYaw;
			player.field_70758_at = prevHeadYaw;
			com.mojang.blaze3d.systems.RenderSystem.popMatrix();
			// Restore blending for the GUI drawn after the entity.
			com.mojang.blaze3d.systems.RenderSystem.enableBlend();
			com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
		}
	}

	private void cosmeticDetail(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p,
			RollBoard board, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// Product column for a Halloween good: owned rolls and description, buy bundles while on
		// sale or an off-sale note otherwise, then one roll button per count spending owned rolls.
		String id = p.func_74779_i("id");
		ScrollKit.document(ms, x, y, w, h);
		String icon = ScrollIcons.set(TreasuryActions.productIcon(id));
		ScrollIcons.draw(ms, hub.canvas(), icon, x + 10, y + 14, 40);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, p.func_74779_i("display"), x + 58, y + 16, w - 66, -14016232);
		int owned = p.func_74762_e("owned_count");
		ScrollText.drawFit(ms, ScrollText.Face.BODY,
				"IN YOUR VAULT: " + HubData.fmt(owned) + " " + p.func_74779_i("resource_label").toUpperCase(java.util.Locale.ROOT),
				x + 58, y + 32, w - 66, -9544894);
		// drawWrapped returns the y below the text, so the rows after it follow a description of
		// any length.
		int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, p.func_74779_i("description"),
				x + 10, y + 62, w - 20, 10, 4, -11912406) + 4;

		boolean tutorial = ShinobiTutorialClientState.isActive();
		int cc = TreasuryActions.cc();

		ScrollKit.rule(ms, x + 10, ty, w - 20);
		ty += 6;
		if (onSale(p)) {
			ListNBT bundles = p.func_150295_c("bundles", 10);
			for (int i = 0; i < bundles.size(); i++) {
				CompoundNBT b = bundles.func_150305_b(i);
				int amount = b.func_74762_e("amount");
				int cost = b.func_74762_e("cost");
				ScrollText.draw(ms, ScrollText.Face.LABEL, "×" + amount, x + 12, ty + 3, -14016232);
				ScrollText.drawRight(ms, ScrollText.Face.LABEL, HubData.fmt(cost) + " CC", x + w - 96, ty + 3, -14016232);
				// Buying needs the tutorial finished, enough CC and a writable page; the label
				// explains the first two, so a 500 CC bundle with 320 CC shows NEED 180.
				boolean can = !tutorial && cc >= cost && !TreasuryActions.readOnly();
				String label = tutorial ? "AFTER TUTORIAL" : (cc >= cost ? "BUY" : "NEED " + HubData.fmt(cost - cc));
				// The widget id includes product and amount, so every bundle row is its own
				// button.
				if (ScrollWidgets.button(ui, "shop.buy." + id + "." + amount, x + w - 88, ty, 78, 18,
						can ? ScrollWidgets.GOLD_BTN : ScrollWidgets.QUIET, label,
						(can ? 0 : 2) | 8)) {
					buy(hub, p, amount, cost);
				}
				ty += 22;
			}
		} else {
			// Off sale: nothing to buy now, so say when the good returns
			// instead of showing buy buttons.
			boolean armory = board == RollBoard.HALLOWEEN_WEAPON;
			// Whether the good has ended or not opened yet comes from saleLine's text, and the
			// board tells the armory from the wardrobe.
			ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, saleLine(p).equals("SALE ENDED")
					? (armory
					? "The Halloween armory is no longer on sale. Weapon rolls you already own can still be opened."
					: "The Halloween wardrobe is no longer on sale. Outfit rolls you already own can still be opened.")
					: (armory ? "The Halloween armory is not on sale yet." : "The Halloween wardrobe is not on sale yet."),
					x + 10, ty + 2, w - 20, 10, 3, -8774634) + 6;
		}
		ScrollKit.rule(ms, x + 10, ty, w - 20);
		// One roll button per count, spending rolls already in the Vault.
		ty += 6;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "ROLL", x + 12, ty + 3, -14016232);
		boolean pending = rollPending();
		int bx = x + w - 10;
		// Buttons are placed right to left from the last count, 34 pixels each with 4 pixel gaps,
		// so they read left to right in COUNTS order.
		for (int k = RollBoard.COUNTS.length - 1; k >= 0; k--) {
			int n = RollBoard.COUNTS[k];
			int bw = 34;
			bx -= bw;
			// Rolling needs at least n owned rolls, no open reveal, the tutorial finished and a
			// writable page.
			boolean can = owned >= n && !pending && !tutorial && !TreasuryActions.readOnly();
			if (ScrollWidgets.button(ui, "shop.roll." + id + ".x" + n + ".", bx, ty, bw, 18,
					can ? ScrollWidgets.SEAL : ScrollWidgets.QUIET, "×" + n, (can ? 0 : 2) | 8)) {
				// Opens the roll screen with the board, count and product id; the roll happens
				// there, not on this page.
				net.minecraft.client.Minecraft.func_71410_x().func_147108_a(new net.mcreator.iceeramen.gui.scroll.roll.RollScreen(board, n, id));
			}
			bx -= 4;
		}
		ty += 22;
		if (pending) {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "A reveal is still open. Finish it first.", x + 12, ty, w - 24, -5755356);
		}

		// The odds button sits at the bottom of the card and appears only when the product lists
		// rarity odds.
		if (hasOdds(p) && ScrollWidgets.button(ui, "shop.odds." + id, x + 10, y + h - 30, w - 20, 22,
				ScrollWidgets.QUIET, "VIEW DROP ODDS", 8)) {
			hub.openModal(new OddsModal(icon, p));
		}
	}

	/** True while any roll reveal is still open; it locks the roll buttons. */
	private static boolean rollPending() {
		// Reads flags from the synced player data and the boss drop reveal batch; a flag that is
		// absent counts as false.
		CompoundNBT dna = IceeMenuClientState.getDna();
		return dna.func_74767_n("pending_any_roll_active") || dna.func_74767_n("pending_roll_active")
				|| dna.func_74767_n("pending_clan_batch_active") || dna.func_74767_n("pending_sword_batch_active")
				|| dna.func_74767_n("pending_sage_batch_active") || dna.func_74767_n("pending_outfit_batch_active")
				|| dna.func_74767_n("pending_halloween_weapon_batch_active")
				|| TreasuryActions.bossDrops().func_74775_l("reveal_batch").func_74767_n("active");
	}

	private static int cheapest(CompoundNBT p) {
		ListNBT bundles = p.func_150295_c("bundles", 10);
		// An empty bundle list leaves best at Integer.MAX_VALUE, which maps to 0; bundles costing
		// 100, 450 and 900 give 100.
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < bundles.size(); i++) {
			best = Math.min(best, bundles.func_150305_b(i).func_74762_e("cost"));
		}
		return best == Integer.MAX_VALUE ? 0 : best;
	}

	private void detail(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// Store product column: direct-action goods show the colour reroll panel instead of
		// bundles, and every other good lists its bundles with buy buttons.
		String id = p.func_74779_i("id");
		ScrollKit.document(ms, x, y, w, h);
		String icon = ScrollIcons.set(TreasuryActions.productIcon(id));
		ScrollIcons.draw(ms, hub.canvas(), icon, x + 10, y + 14, 40);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, p.func_74779_i("display"), x + 58, y + 16, w - 66, -14016232);
		boolean direct = p.func_74767_n("direct_action");
		// Direct-action goods are never stored, so the vault count is replaced by USED RIGHT AWAY.
		String owned = direct ? "USED RIGHT AWAY"
				: "IN YOUR VAULT: " + HubData.fmt(p.func_74762_e("owned_count")) + " " + p.func_74779_i("resource_label").toUpperCase(java.util.Locale.ROOT);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, owned, x + 58, y + 32, w - 66, -9544894);
		int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, p.func_74779_i("description"),
				x + 10, y + 62, w - 20, 10, 4, -11912406) + 4;

		boolean tutorial = ShinobiTutorialClientState.isActive();
		int cc = TreasuryActions.cc();

		if (direct) {
			// Direct-action goods are the colour rerolls, used right away.
			colorReroll(ui, hub, p, x + 10, ty, w - 20);
		} else {
		ListNBT bundles = p.func_150295_c("bundles", 10);
		ScrollKit.rule(ms, x + 10, ty, w - 20);
		ty += 6;
		for (int i = 0; i < bundles.size(); i++) {
			CompoundNBT b = bundles.func_150305_b(i);
			int amount = b.func_74762_e("amount");
			int cost = b.func_74762_e("cost");
			ScrollText.draw(ms, ScrollText.Face.LABEL, "×" + amount, x + 12, ty + 3, -14016232);
			ScrollText.drawRight(ms, ScrollText.Face.LABEL, HubData.fmt(cost) + " CC", x + w - 96, ty + 3, -14016232);
			boolean can = !tutorial && cc >= cost && !TreasuryActions.readOnly();
			String label = tutorial ? "AFTER TUTORIAL" : (cc >= cost ? "BUY" : "NEED " + HubData.fmt(cost - cc));
			if (ScrollWidgets.button(ui, "shop.buy." + id + "." + amount, x + w - 88, ty, 78, 18,
					can ? ScrollWidgets.GOLD_BTN : ScrollWidgets.QUIET, label,
					(can ? 0 : 2) | 8)) {
				buy(hub, p, amount, cost);
			}
			ty += 22;
		}
		}

		if (hasOdds(p) && ScrollWidgets.button(ui, "shop.odds." + id, x + 10, y + h - 30, w - 20, 22,
				ScrollWidgets.QUIET, "VIEW DROP ODDS", 8)) {
			hub.openModal(new OddsModal(icon, p));
		}
	}

	private static boolean hasOdds(CompoundNBT p) {
		// A product offers the odds sheet only when its rarity_odds list has at least one entry.
		return !p.func_150295_c("rarity_odds", 10).isEmpty();
	}

	private void buy(ScrollHubScreen hub, CompoundNBT p, int amount, int cost) {
		// Enhanced products send the buy packet straight away; others open a confirm sheet that
		// sends the same packet only on confirm, with refreshSoon following each send.
		String id = p.func_74779_i("id");
		// Enhanced products are bought without a confirm sheet.
		if (ShinobiCcShopService.isEnhancedProduct(id)) {
			hub.send(new IceeMenuNetwork.BuyCcProductC2SPacket(id, amount));
			hub.refreshSoon();
			return;
		}
		// CC after is worked out from the balance when the sheet opens, not when it is confirmed.
		int cc = TreasuryActions.cc();
		hub.openModal(new ScrollModal(
				ScrollIcons.set(TreasuryActions.productIcon(id)),
				"Buy " + p.func_74779_i("display") + " ×" + amount,
				"Purchases are final.",
				"Confirm purchase",
				() -> { hub.send(new IceeMenuNetwork.BuyCcProductC2SPacket(id, amount)); hub.refreshSoon(); }
		).row("You pay", HubData.fmt(cost) + " CC")
				.row("You get", amount + " " + p.func_74779_i("resource_label"))
				.row("CC after", HubData.fmt(cc - cost))
				.note("CC is bought with real money."));
	}

	/** The last purchase intent a confirm sheet was opened for. */
	private String handledIntent = "";

	/**
	 * Opens one confirm sheet per server-side intent: inactive, unnamed or already handled intents
	 * are ignored, and one arriving while another modal is up waits for a later frame because it
	 * is not yet marked handled.
	 */
	private void watchPurchaseIntent(ScrollHubScreen hub) {
		CompoundNBT intent = TreasuryActions.bossDrops().func_74775_l("purchase_intent");
		String intentId = intent.func_74779_i("intent_id");
		if (!intent.func_74767_n("active") || intentId.isEmpty() || intentId.equals(handledIntent)
				|| hub.hasModal()) return;
		// Marked handled before the sheet opens, so later frames never open the same intent again,
		// whether it is confirmed or cancelled.
		handledIntent = intentId;
		String productId = intent.func_74779_i("product_id");
		CompoundNBT p = TreasuryActions.product(productId);
		hub.openModal(new ScrollModal(
				ScrollIcons.set(TreasuryActions.productIcon(productId)),
				"Buy " + p.func_74779_i("display") + " ×" + intent.func_74763_f("amount"),
				"Tradable: it goes to your Boss Vault. Confirm within "
						+ intent.func_74763_f("expires_seconds") + "s.",
				"Confirm purchase",
				() -> { TreasuryActions.bossDropId("confirm_purchase", "intent_id", intentId);
					hub.refreshSoon(); }
		).row("You pay", HubData.fmt(intent.func_74763_f("price")) + " CC")
				.row("You get", intent.func_74763_f("amount") + " " + p.func_74779_i("resource_label"))
				.row("CC after", HubData.fmt(TreasuryActions.cc() - intent.func_74763_f("price")))
				.note("CC is bought with real money.")
				.onCancel(() -> { TreasuryActions.bossDropId("cancel_intent", "intent_id", intentId);
					hub.refreshSoon(); }));
	}

	/* ---- colour rerolls ---- */

	private String colorRequestId = "";
	private String colorRequestProduct = "";
	private int colorRequestTicks;
	private int colorResends;
	private String colorStatus = "";
	private boolean colorStatusBad;

	private static final int COLOR_RESEND_TICKS = 100;
	private static final int COLOR_MAX_RESENDS = 5;

	@Override
	public void tick(ScrollHubScreen hub) {
		// Follows the outstanding colour reroll until the server applies or
		// rejects it, resending the same request while no answer arrives.
		CompoundNBT c = IceeMenuClientState.getCcShop().func_74775_l("color_reroll");
		// With no tracked request, adopt one from a playing reveal first, then from a pending
		// request in the synced state; with neither there is nothing to follow this tick.
		if (colorRequestId.isEmpty()) {
			String active = ShinobiRollRevealOverlay.getActiveColorRequestId();
			if (!active.isEmpty()) track(active, ShinobiRollRevealOverlay.getActiveColorProductId());
			else if (c.func_74767_n("pending_active") && !c.func_74779_i("request_id").isEmpty()) {
				track(c.func_74779_i("request_id"), c.func_74779_i("product_id"));
			} else return;
		}

		// The server can refuse without ever opening the reveal.
		if (c.func_74767_n("rejection_present")
				&& colorRequestId.equals(c.func_74779_i("rejection_request_id"))
				&& colorRequestProduct.equals(c.func_74779_i("rejection_product_id"))) {
			// The refusal must match both request id and product, so an older refusal for a
			// different request cannot end this one.
			finishColorRequest(c.func_74779_i("rejection_message"), true);
			return;
		}
		// A finished reveal ends the request with no message, since the reveal already showed the
		// result.
		if (ShinobiRollRevealOverlay.hasColorRevealCompleted(colorRequestId)) {
			finishColorRequest("", false);
			return;
		}
		// A refusal ends the request at once; applied waits while the
		// reveal is playing.
		boolean known = colorRequestId.equals(c.func_74779_i("request_id"));
		String state = c.func_74779_i("state");
		// Synced state and message are used only when the synced request id matches the tracked
		// one, because the tag may still describe an earlier request.
		if (known && "rejected".equals(state) && !c.func_74767_n("accepted")) {
			finishColorRequest(c.func_74779_i("message"), true);
			return;
		}
		// While the reveal plays the resend clock stays at zero, so waiting restarts from when it
		// ends.
		if (ShinobiRollRevealOverlay.isColorRevealActive(colorRequestId)) {
			// The reveal is playing; do not resend behind it.
			colorRequestTicks = 0;
			return;
		}
		if (known && "applied".equals(state)) {
			finishColorRequest(c.func_74779_i("message"), false);
			return;
		}
		// Resend the same id every COLOR_RESEND_TICKS ticks, giving up
		// after COLOR_MAX_RESENDS tries.
		if (++colorRequestTicks < COLOR_RESEND_TICKS) return;
		// One attempt every 100 ticks: five resends go out, and the sixth timeout, at least 600
		// ticks after tracking began, gives up with a message.
		colorRequestTicks = 0;
		if (++colorResends > COLOR_MAX_RESENDS) {
			finishColorRequest(
					"The server did not confirm the reroll. Reopen the hub to check your colour.", true);
			return;
		}
		UUID same;
		try {
			// The tracked id must parse as a UUID to be sent again unchanged; a malformed id ends
			// tracking quietly with no message.
			same = UUID.fromString(colorRequestId);
		} catch (IllegalArgumentException bad) {
			finishColorRequest("", false);
			return;
		}
		colorStatus = "Reconciling the same reroll request…";
		colorStatusBad = false;
		// The original product and UUID are sent again rather than a new request.
		hub.send(new IceeMenuNetwork.StoreColorRerollC2SPacket(colorRequestProduct, same));
		hub.refreshSoon();
	}

	private void track(String requestId, String productId) {
		// Starts following a request with a fresh resend clock and no status; null ids become
		// empty strings, and an empty id means nothing is tracked.
		colorRequestId = requestId == null ? "" : requestId;
		colorRequestProduct = productId == null ? "" : productId;
		colorRequestTicks = 0;
		colorResends = 0;
		colorStatus = "";
	}

	private void finishColorRequest(String message, boolean bad) {
		// Clears tracking but leaves the message for the panel to show, with bad choosing its
		// colour.
		colorRequestId = "";
		colorRequestProduct = "";
		colorRequestTicks = 0;
		colorResends = 0;
		colorStatus = message == null ? "" : message;
		colorStatusBad = bad;
	}

	/**
	 * Colour reroll panel for the chakra and Susanoo colours: the current
	 * swatches, the reroll button, paid with a reroll credit or CC, and the
	 * request status.
	 */
	private void colorReroll(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p, int x, int y, int w) {
		MatrixStack ms = ui.ms;
		String id = p.func_74779_i("id");
		CompoundNBT c = IceeMenuClientState.getCcShop().func_74775_l("color_reroll");
		// Only the product id susanoo_color_reroll gets the Susanoo panel; every other
		// direct-action product shows the chakra panel.
		boolean susanoo = "susanoo_color_reroll".equals(id);

		ScrollText.draw(ms, ScrollText.Face.BODY,
				susanoo ? "YOUR SUSANOO COLOUR" : "YOUR CHAKRA COLOUR", x, y + 2, -9544894);
		// Until the colour reroll tag has synced, only the heading and a syncing line are drawn,
		// not the button.
		if (c.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY, "Syncing your colour details…", x, y + 18, -6523872);
			return;
		}
		// Base colour and any active override, side by side.
		int ty = y + 14;
		if (susanoo) {
			int rgb = c.func_74762_e("susanoo_color_rgb");
			swatch(ms, x, ty, w, "Current", "", rgb);
			boolean owned = c.func_74767_n("susanoo_stage_one_owned");
			ScrollText.drawFit(ms, ScrollText.Face.BODY,
					owned ? "Eligible · Susanoo stage 1 owned" : "Locked · unlock Susanoo stage 1 first",
					x, ty + 30, w, owned ? -12682422 : -6523872);
			ty += 44;
		} else {
			swatch(ms, x, ty, w / 2 - 4, "Base", chakraName(c.func_74779_i("chakra_base_id")),
					c.func_74762_e("chakra_base_rgb"));
			// The override swatch takes the right half of the row; without an override that half
			// stays blank.
			boolean override = c.func_74767_n("chakra_override_active");
			if (override) {
				int rgb = c.func_74762_e("chakra_effective_rgb");
				swatch(ms, x + w / 2 + 4, ty, w / 2 - 4, "Showing now (override)",
						chakraName(c.func_74779_i("chakra_effective_id")), rgb);
			}
			ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
					override ? "An override is active and stays in effect. This reroll changes your stored base only."
							: "The reroll changes your stored base chakra colour.",
					x, ty + 30, w, 10, 2, override ? -6523872 : -9544894) + 4;
		}

		int credits = p.func_74762_e("owned_count");
		int price = cheapest(p);
		// pending joins the server flag, any playing colour reveal and a locally tracked request,
		// so a second click cannot start another reroll before the first settles.
		boolean pending = c.func_74767_n("pending_active");
		// A pending request or a playing reveal locks the button.
		pending = pending
				|| ShinobiRollRevealOverlay.isAnyColorRevealActive()
				|| !colorRequestId.isEmpty();
		boolean locked = susanoo && !c.func_74767_n("susanoo_stage_one_owned");
		boolean tutorial = ShinobiTutorialClientState.isActive();
		// Either a credit or enough CC for the cheapest bundle will do; credits are used first, as
		// the label and the sheet's pay row both show.
		boolean can = !pending && !locked && !tutorial && (credits > 0 || TreasuryActions.cc() >= price);
		String label = locked ? "NEEDS SUSANOO"
				: pending ? "REROLLING…"
				: credits > 0 ? "REROLL · 1 CREDIT" : "REROLL · " + price + " CC";
		if (ScrollWidgets.button(ui, "shop.color." + id, x, ty, w, 24,
				ScrollWidgets.GOLD_BTN, label, can ? 0 : 2)) {
			hub.openModal(new ScrollModal(ScrollIcons.set(TreasuryActions.productIcon(id)),
					susanoo ? "Reroll your Susanoo colour?" : "Reroll your chakra colour?",
					"You get a new random colour.", "Reroll",
					() -> {
						// A fresh UUID is made only on confirm and tracked before sending, so tick
						// can follow and resend it.
						UUID request = UUID.randomUUID();
						track(request.toString(), id);
						hub.send(new IceeMenuNetwork.StoreColorRerollC2SPacket(id, request));
						hub.refreshSoon();
					}
			).row("You pay", credits > 0 ? "1 reroll credit" : price + " CC"));
		}

		// The local status wins; otherwise the synced message shows only when it belongs to this
		// product, so one colour's result does not appear on the other's panel.
		String message = !colorStatus.isEmpty() ? colorStatus
				: id.equals(c.func_74779_i("product_id")) ? c.func_74779_i("message") : "";
		boolean bad = !colorStatus.isEmpty() ? colorStatusBad : "rejected".equals(c.func_74779_i("state"));
		if (!message.isEmpty()) {
			ScrollText.drawWrapped(ms, ScrollText.Face.BODY, message, x, ty + 30, w,
					10, 3, bad ? -5755356 : -9544894);
		}
	}

	/** A colour square with its label, name and hex value. */
	private static void swatch(MatrixStack ms, int x, int y, int w, String label, String name, int packedRgb) {
		// The alpha byte is dropped and forced to full, so any packed value draws opaque, and the
		// label prints six hex digits such as #1A2B3C.
		int rgb = packedRgb & 0xFFFFFF;
		ScrollDraw.fill(ms, x, y, 24, 24, 0xFF000000 | rgb);
		ScrollDraw.frame(ms, x, y, 24, 24, 1, -14016232);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, name.isEmpty() ? label : label + " · " + name,
				x + 30, y + 3, w - 32, -14016232);
		ScrollText.draw(ms, ScrollText.Face.LABEL, String.format(java.util.Locale.ROOT, "#%06X", rgb),
				x + 30, y + 13, -11912406);
	}

	private static String chakraName(String colorId) {
		net.mcreator.iceeramen.systems.progression.ChakraColor c =
				net.mcreator.iceeramen.systems.progression.ChakraColor.findById(colorId);
		// An unknown colour id falls back to showing the raw id.
		return c == null ? colorId : c.getDisplayName();
	}

	/** Per-tier drop chances of a product, from its "rarity_odds" list. */
	private static final class OddsModal extends ScrollModal {

		private final ListNBT odds;

		OddsModal(String icon, CompoundNBT p) {
			super(icon, p.func_74779_i("display") + " odds", "Chances by tier, from the roll table.",
					"Close", null);
			odds = p.func_150295_c("rarity_odds", 10);
			// The sheet is widened to 480 pixels to fit the tier, chance and contents columns side
			// by side.
			this.width = 480;
		}

		@Override
		protected int bodyHeight(int innerW) {
			// Must match renderBody's layout: a 4 pixel top margin, then each row is the larger of
			// 14 pixels and its wrapped contents height, plus 4, with contents wrapped in the
			// width left after the 150 pixel label columns.
			int h = 4;
			for (int i = 0; i < odds.size(); i++) {
				h += Math.max(14, ScrollText.wrappedHeight(ScrollText.Face.BODY,
						odds.func_150305_b(i).func_74779_i("contents"), innerW - 150, 10)) + 4;
			}
			return h;
		}

		@Override
		protected void renderBody(ScrollUi ui, int x, int y, int w) {
			MatrixStack ms = ui.ms;
			ScrollDraw.hline(ms, x, y, w, -12964318);
			int yy = y + 4;
			for (int i = 0; i < odds.size(); i++) {
				CompoundNBT r = odds.func_150305_b(i);
				String tier = r.func_74779_i("rarity");
				ScrollKit.chip(ms, x, yy + 1, tier.toUpperCase(java.util.Locale.ROOT), ScrollPalette.rarity(tier));
				ScrollText.draw(ms, ScrollText.Face.LABEL,
						String.format(java.util.Locale.ROOT, "%.2f%%", r.func_74769_h("chance_percent")),
						x + 80, yy, -14016232);
				int rows = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, r.func_74779_i("contents"),
						x + 150, yy + 2, w - 150, 10, 0, -11912406);
				// Moves down by the taller of 14 pixels and the wrapped text's end, then a 4 pixel
				// gap, matching bodyHeight's arithmetic.
				yy = Math.max(yy + 14, rows) + 4;
			}
		}
	}
}
