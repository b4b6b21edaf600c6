/*
 * Draws a market stall on a scroll canvas and turns its clicks into requests that the subclass
 * sends. Each tick calls poll() and then resets any category or tier filter that no longer exists.
 * Each frame, renderCanvas lays out the curtain, the merchant panel, the search field, the refresh
 * button, the filter chips and either the offer grid or an unavailable card, then the status line
 * and the close button. The search, category, tier and status fields are changed by these widgets
 * and by report(), and filtered() reads them back to build the grid. A buy click either purchases
 * at once or first opens a confirm modal, and closing sends sendClose only once.
 */
package net.mcreator.iceeramen.gui.scroll.market;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shared layout for a fixed-price market stall: the merchant, a search field, filter chips
 * and a scrolling grid of offers.
 *
 * Purchases and refreshes are sent through the subclass; the buttons stay disabled while a
 * request is pending, and the status line shows whatever the subclass reports.
 */
@OnlyIn(Dist.CLIENT)
public abstract class MarketScreen extends ScrollScreen {

    /**
     * Plain mutable record that the subclass fills in. filtered() reads it to select and sort
     * offers, and card() reads it to draw one grid cell.
     */
    public static final class Offer {

        public String id;
        public String itemId;
        public int count;
        public long price;
        public String category;
        public String categoryLabel;
        /**
         * With the empty default, an offer is listed only while the tier filter is "all". An empty
         * tierLabel also leaves the tier suffix off the card and the tooltip.
         */
        public String tier = "";
        public String tierLabel = "";
        /**
         * Drawn as the card's left stripe. It is darkened for the subtitle only when tierLabel is
         * not empty.
         */
        public int tierColor = 0xFF6E5B42;
        public String packLabel;
        public long owned;
        /**
         * The buy button needs affordable and fits to be true together. When both are false, the
         * card shows the Ryo reason rather than the room reason.
         */
        public boolean affordable;
        public boolean fits;
        /**
         * First sort key in filtered(). Ties are broken by itemId and then by id.
         */
        public int sortOrder;
    }

    /**
     * X, Y, W and H give the scroll body's rectangle in canvas units, and every layout position in
     * renderCanvas is derived from them.
     */
    private static final int X = 40;
    private static final int Y = 26;
    private static final int W = 880;
    private static final int H = 488;
    /**
     * Purchases at this price or above ask for confirmation first, so 5000 opens the modal and
     * 4999 buys at once.
     */
    public static final long CONFIRM_RYO = 5000L;

    private String search = "";
    /**
     * Holds "all" or a key from categories(). func_231023_e_ resets it when that key disappears.
     */
    private String category = "all";
    private String tier = "all";
    private String status = "";
    private boolean statusGood;
    /**
     * Makes sure sendClose runs at most once, even if the close hook runs again.
     */
    private boolean closeSent;

    protected MarketScreen(String title) {
        super(new StringTextComponent(title));
    }

    // The few things each stall supplies.

    protected abstract String marketName();

    protected abstract String tagline();

    protected abstract int curtain();

    protected abstract String searchHint();

    protected abstract String buyLabel();

    protected abstract List<Offer> offers();

    protected abstract long ryo();

    protected abstract boolean available();

    protected abstract String unavailableTitle();

    protected abstract String unavailableMessage();

    protected abstract String notice();

    protected abstract int merchantEntityId();

    protected abstract boolean pending();

    protected abstract boolean sendPurchase(String offerId);

    protected abstract boolean sendRefresh();

    protected abstract void sendClose();

    /** Called every tick, before the selected filters are checked against the current ones. */
    protected abstract void poll();

    /** Category filters: "all" first, then each offer's category in the order it first appears. */
    protected Map<String, String> categories() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("all", "All");
        for (Offer o1 : offers()) {
            out.putIfAbsent(o1.category, o1.categoryLabel);
        }
        return out;
    }

    /** Tier filters. Empty means the stall has no tier and the row stays hidden. */
    protected Map<String, String> tiers() {
        return new LinkedHashMap<>();
    }

    /**
     * The message stays until it is replaced. renderCanvas shows it only while nothing is pending,
     * and draws it green only when good is true.
     */
    protected final void report(String message, boolean good) {
        this.status = message;
        this.statusGood = good;
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        // poll runs first so the checks below see the offers it may just have refreshed.
        poll();
        if (!categories().containsKey(category)) category = "all";
        // The tier check only happens when the stall has tiers, so "all" needs no entry in an
        // empty map.
        if (!tiers().isEmpty() && !tiers().containsKey(tier)) tier = "all";
    }

    @Override
    public void func_231164_f_() {
        if (!closeSent) {
            closeSent = true;
            sendClose();
        }
        super.func_231164_f_();
    }

    // Helpers.

    /** A live ItemStack for an item id, or empty for a stale or unknown one. */
    protected static ItemStack stack(String itemId, int count) {
        // A malformed id that makes ResourceLocation throw also ends up as the empty stack.
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            if (item == null || item == Items.field_190931_a) return ItemStack.field_190927_a;
            ItemStack st = new ItemStack(item);
            // The count is kept between 1 and the item's max stack size, so 0 becomes 1, and 100
            // becomes 64 for an item that stacks to 64.
            st.func_190920_e(Math.max(1, Math.min(count, st.func_77976_d())));
            return st;
        } catch (RuntimeException ignored) {
            return ItemStack.field_190927_a;
        }
    }

    protected static String itemName(String itemId) {
        ItemStack st = stack(itemId, 1);
        // An unknown id is shown as its raw id string.
        return st.func_190926_b() ? itemId : st.func_200301_q().getString();
    }

    protected static String number(long value) {
        // Negative values print as 0. Locale.ROOT always groups with commas, so 12345 becomes
        // "12,345".
        return String.format(Locale.ROOT, "%,d", Math.max(0L, value));
    }

    protected final List<Offer> filtered() {
        // Matching ignores case and surrounding spaces.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<Offer> out = new ArrayList<>();
        for (Offer o : offers()) {
            if (!("all".equals(category) || category.equals(o.category))) continue;
            if (!("all".equals(tier) || tier.equals(o.tier))) continue;
            if (!needle.isEmpty()) {
                // The id, item id, display name and both labels are searched together, so "iron"
                // matches an item id such as "minecraft:iron_ingot".
                String hay = (o.id + " " + o.itemId + " " + itemName(o.itemId) + " "
                        + o.categoryLabel + " " + o.tierLabel).toLowerCase(Locale.ROOT);
                if (!hay.contains(needle)) continue;
            }
            out.add(o);
        }
        // Offers with sortOrder 1 come before those with 2. Within the same sortOrder, they are
        // ordered by itemId and then by id.
        out.sort((a, b) -> a.sortOrder != b.sortOrder
                ? Integer.compare(a.sortOrder, b.sortOrder)
                : a.itemId.compareTo(b.itemId) != 0 ? a.itemId.compareTo(b.itemId) : a.id.compareTo(b.id));
        return out;
    }

    // Drawing.

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        // Rollers go above and below the body, and a translucent shadow is offset by 3 before the
        // body is drawn over it.
        ScrollKit.roller(ms, X - 10, 14, W + 20);
        ScrollKit.roller(ms, X - 10, H + 22, W + 20);
        ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
        ScrollKit.scrollBody(ms, X, Y, W, H);
        noren(ms);

        // The left column holds the merchant, and the filters and grid start 14 to its right.
        int pad = 20;
        int x = X + pad;                         // 60
        int y = Y + 64;                          // 90
        int lw = 170;
        merchant(ui, x, y, lw);

        int gx = x + lw + 14;
        int gw = 900 - gx;                       // up to the right padding of the panel
        // The widget returns the edited text, and filtered() reads it back later in the same
        // frame.
        this.search = ScrollWidgets.textField(ui, "mkt.search", gx, y, gw - 92, 20, this.search, searchHint(), 48);
        if (ScrollWidgets.button(ui, "mkt.refresh", gx + gw - 86, y, 86, 20,
                ScrollWidgets.QUIET, "REFRESH", (pending() ? 2 : 0) | 8)) {
            // Both outcomes are reported with good set to false, so once nothing is pending the
            // message is drawn in the red failure colour.
            report(sendRefresh() ? "Refreshing the stall..." : "Another market request is already pending.", false);
        }
        // chips returns the y below its last line, and the tier row, when shown, starts 4 below
        // that.
        int fy = chips(ui, "mkt.cat.", categories(), true, gx, y + 26, gw);
        if (!tiers().isEmpty()) {
            fy = chips(ui, "mkt.tier.", tiers(), false, gx, fy + 4, gw);
        }
        int gy = fy + 8;
        // The grid stops 40 above the body's bottom edge, leaving room for the status line at Y +
        // H - 30.
        int gh = (Y + H - 40) - gy;
        if (!available()) {
            unavailable(ms, gx, gy, gw, gh);
        } else {
            grid(ui, gx, gy, gw, gh);
        }

        // A pending request takes priority over a stored status, and the stall's notice shows only
        // when there is no status.
        String line = pending()
                ? "Request sent. Waiting for the server..."
                : (!status.isEmpty() ? status : notice());
        if (!line.isEmpty()) {
            boolean good = !pending() && !status.isEmpty() && statusGood;
            // Green means a good status, brown means a request is pending, and red covers
            // everything else, including the notice.
            int color = good ? 0xFF3E7B4A : (pending() ? 0xFF6E5B42 : 0xFF7A1C16);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, line, gw), gx + gw / 2, Y + H - 30, color);
        }
        // The close button sits near the top-right corner of the body. Clicking it clears the
        // displayed screen.
        if (ScrollWidgets.button(ui, "mkt.close", X + W - 86, Y + 18, 60, 20, ScrollWidgets.QUIET, "CLOSE", 8) && field_230706_i_ != null) {
            field_230706_i_.func_147108_a(null);
        }
    }

    /**
     * Five curtain panels span the middle of the top edge. With W = 880, nw is 560 and each panel
     * is 112 wide, each inset by 1 so that 2-unit gaps show between them.
     */
    private void noren(MatrixStack ms) {
        int panels = 5;
        int nx = X + 160;
        int nw = W - 320;
        int pw = nw / panels;
        int c = curtain();
        for (int i = 0; i < panels; i++) {
            int px = nx + i * pw;
            ScrollDraw.fill(ms, px + 1, Y + 2, pw - 2, 46, c);
            ScrollDraw.fill(ms, px + 1, Y + 2, pw - 2, 3, ScrollPalette.withAlpha(0xFF000000, 64));
            ScrollDraw.fill(ms, px + 1, Y + 45, pw - 2, 3, darker(c));
        }
        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, marketName(), nx + nw / 2, Y + 14, 0xFFFBF3E4);
    }

    /**
     * Each colour channel is scaled by 3/4 and alpha is forced opaque, so 0xFF6E5B42 becomes
     * 0xFF524431.
     */
    private static int darker(int argb) {
        return 0xFF000000
                | ((((argb >> 16) & 0xFF) * 3 / 4) << 16)
                | ((((argb >> 8) & 0xFF) * 3 / 4) << 8)
                | ((argb & 0xFF) * 3 / 4);
    }

    private void merchant(ScrollUi ui, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        int h = 170;
        ScrollKit.well(ms, x, y, w, h);

        Minecraft mc = Minecraft.func_71410_x();
        // The merchant is looked up by entity id in the client world. If there is no world or the
        // id matches no living entity, a trade icon is drawn instead.
        Entity e = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(merchantEntityId());
        if (e instanceof LivingEntity) {
            ScrollCanvas c = ui.canvas;
            int cx = x + w / 2;
            int feet = y + h - 12;
            // The size of 60 canvas units is converted to GUI pixels, and the position is
            // converted the same way, because the entity is drawn in GUI space rather than canvas
            // space.
            int scale = (int) Math.round(60 * c.guiPerUnit());
            double mx = c.guiX(cx) - c.guiX(ui.mouseX);
            // The cursor offsets are measured from a point 90 units above the feet, so the model
            // turns toward the mouse.
            double my = c.guiY(feet - 90) - c.guiY(ui.mouseY);
            // The push/pop keeps the entity's matrix changes out of later drawing. Blending is
            // switched back on with the default function afterwards for the canvas drawing that
            // follows.
            RenderSystem.pushMatrix();
            InventoryScreen.func_228187_a_((int) Math.round(c.guiX(cx)), (int) Math.round(c.guiY(feet)),
                    scale, (float) mx, (float) my, (LivingEntity) e);
            RenderSystem.popMatrix();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_trade"), x + w / 2 - 32, y + 50, 64);
        }
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, tagline(), x, y + h + 8, w, 10, 4, 0xFF4A3B2A);

        // The Ryo plate sits 54 below the well, below the space left for the wrapped tagline.
        int py = y + h + 54;
        ScrollKit.washi(ms, x, py, w, 30);
        ScrollDraw.frame(ms, x, py, w, 30, 1, ScrollPalette.PAPER_LINE);
        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), x + 6, py + 5, 20);
        ScrollText.draw(ms, ScrollText.Face.LABEL, number(ryo()) + " RYO", x + 32, py + 10, 0xFF2A2118);
    }

    /** A row of filter chips, wrapping onto extra lines when they run out of room. Returns the y below the row. */
    private int chips(ScrollUi ui, String prefix, Map<String, String> values, boolean categories, int x, int y, int w) {
        int cx = x;
        int cy = y;
        for (Map.Entry<String, String> e : values.entrySet()) {
            String label = e.getValue().toUpperCase(Locale.ROOT);
            int cw = ScrollText.width(ScrollText.Face.BODY, label) + 14;
            if (cx + cw > x + w) { cx = x; cy += 22; }
            boolean on = categories ? e.getKey().equals(category) : e.getKey().equals(tier);
            // A selected chip uses CHIP_ON and adds flag 1 to the base flag 8.
            if (ScrollWidgets.button(ui, prefix + e.getKey(), cx, cy, cw, 18,
                    on ? CHIP_ON : ScrollWidgets.QUIET, label, 8 | (on ? 1 : 0))) {
                if (categories) category = e.getKey(); else tier = e.getKey();
                // Clearing what ui stores under "mkt.grid", the key the grid's scroll uses, keeps
                // the old scroll state from carrying over to a different filtered list.
                ui.forget("mkt.grid");
            }
            cx += cw + 4;
        }
        // cy + 18 is the bottom of the last chip line.
        return cy + 18;
    }

    private static final ScrollWidgets.Style CHIP_ON =
            new ScrollWidgets.Style(0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4);

    private void unavailable(MatrixStack ms, int x, int y, int w, int h) {
        // The card is at most 520 wide and always keeps at least 20 clear on each side. It is
        // centred on the grid area with a fixed height of 100.
        int cw = Math.min(w - 40, 520);
        int cx = x + (w - cw) / 2;
        int cy = y + h / 2 - 50;
        ScrollKit.card(ms, cx, cy, cw, 100);
        ScrollDraw.fill(ms, cx, cy, cw, 4, 0xFFA82E24);
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, unavailableTitle(), cx + cw / 2, cy + 18, 0xFF7A1C16);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, unavailableMessage(), cx + 16, cy + 40, cw - 32, 11, 4, 0xFF4A3B2A);
    }

    private void grid(ScrollUi ui, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        List<Offer> list = filtered();
        if (list.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, "Nothing at this stall matches the search and filters.",
                    x + w / 2, y + 40, 0xFF6E5B42);
            return;
        }
        int cols = 3;
        // There are three columns with 8-unit gaps, so a 656-wide grid gives cells (656 - 8 - 16)
        // / 3 = 210 wide.
        int cw = (w - 8 - (cols - 1) * 8) / cols;
        int ch = 66;
        // Rows round up, so 7 offers fill 3 rows.
        int rows = (list.size() + cols - 1) / cols;
        ScrollText.drawRight(ms, ScrollText.Face.BODY, list.size() + " OFFERS", x + w, y - 10, 0xFF6E5B42);
        // The content height is rows times the 74-unit row pitch, and beginScroll returns the
        // current offset.
        int off = ScrollWidgets.beginScroll(ui, "mkt.grid", x, y, w, h, rows * (ch + 8));
        // Only rows that overlap the viewport are drawn. An offset of 150 starts at row 2, because
        // 150 / 74 = 2.
        int firstRow = Math.max(0, off / (ch + 8));
        int lastRow = Math.min(rows - 1, (off + h) / (ch + 8));
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                if (i >= list.size()) break;
                card(ui, list.get(i), x + c * (cw + 8), y + r * (ch + 8) - off, cw, ch);
            }
        }
        ScrollWidgets.endScroll(ui, "mkt.grid");
    }

    private void card(ScrollUi ui, Offer o, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // can requires both affordable and fits. It decides the status text and, together with
        // pending(), whether the buy button is enabled.
        boolean can = o.affordable && o.fits;
        ScrollKit.card(ms, x, y, w, h);
        ScrollDraw.fill(ms, x + 2, y + 2, 4, h - 4, o.tierColor);

        // The 40x40 icon well is the hover area that shows the tooltip with pack, tier, category
        // and owned count.
        boolean hov = ui.region("mkt.item." + o.id, x + 10, y + 10, 40, 40);
        ScrollKit.well(ms, x + 10, y + 10, 40, 40);
        ScrollIcons.draw(ms, ui.canvas, o.itemId, x + 14, y + 14, 32);
        if (hov) {
            ui.tooltip(itemName(o.itemId),
                    o.packLabel + (o.tierLabel.isEmpty() ? "" : " · " + o.tierLabel) + "\n"
                            + o.categoryLabel + "\nYou own " + number(o.owned) + ".");
        }

        int tx = x + 58;
        int tw = w - 66;
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, itemName(o.itemId), tx, y + 8, tw, 0xFF2A2118);
        String sub = o.packLabel + (o.tierLabel.isEmpty() ? "" : " · " + o.tierLabel.toUpperCase(Locale.ROOT));
        ScrollText.drawFit(ms, ScrollText.Face.BODY, sub, tx, y + 21, tw,
                o.tierLabel.isEmpty() ? 0xFF6E5B42 : darker(o.tierColor));
        // Unaffordable offers show the Ryo reason even when the pack also doesn't fit.
        String reason = can ? "OWN " + number(o.owned)
                : !o.affordable ? "NOT ENOUGH RYO" : "NO ROOM FOR THE PACK";
        ScrollText.drawFit(ms, ScrollText.Face.BODY, reason, tx, y + 32, tw, can ? 0xFF6E5B42 : 0xFF7A1C16);

        int py = y + h - 22;
        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), tx, py + 2, 14);
        ScrollText.draw(ms, ScrollText.Face.LABEL, number(o.price), tx + 18, py + 4,
                o.affordable ? 0xFF2A2118 : 0xFF7A1C16);

        int bw = 70;
        boolean ready = !pending() && can;
        if (ScrollWidgets.button(ui, "mkt.buy." + o.id, x + w - bw - 6, py, bw, 18,
                ScrollWidgets.LEAF_BTN, buyLabel(), (ready ? 0 : 2) | 8)) {
            // Expensive purchases wait for the modal's confirm action, which calls buy. The
            // Ryo-after row prints 0 rather than a negative number, because number() clamps.
            if (o.price >= CONFIRM_RYO) {
                openModal(new ScrollModal(ScrollIcons.set("cur_ryo"), "Buy " + itemName(o.itemId) + "?",
                        o.packLabel + " for " + number(o.price) + " Ryo.", buyLabel(), () -> buy(o))
                        .row("You pay", number(o.price) + " Ryo")
                        .row("Ryo after", number(ryo() - o.price)));
            } else {
                buy(o);
            }
        }
    }

    private void buy(Offer o) {
        // Either way the result is reported with good set to false, because no purchase is final
        // until the server answers through the subclass.
        if (sendPurchase(o.id)) {
            report("Purchase requested. Waiting for the server...", false);
        } else {
            report("That pack is unavailable or another request is pending.", false);
        }
    }
}
