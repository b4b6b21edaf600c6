/*
 * A client-only screen that shows the Builder Market offers from a server snapshot, filtered by
 * free-text search, category and wealth tier, and paged 8 offers at a time. Drawing uses a fixed
 * design coordinate space: mouse positions are converted through ShinobiFixedGuiTransform before
 * drawing and hit testing. Buttons are rebuilt from current state whenever a filter, page, pending
 * flag or snapshot changes. The periodic override polls BuilderMarketClientState for expired
 * requests and for a newer snapshot in the same session. Purchases, refreshes and closing all go
 * through that shared client state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.client.market.BuilderMarketClientState;
import net.mcreator.iceeramen.client.market.BuilderMarketSnapshot;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/** Paginated client view of the Builder Market offers sent by the server. */
@OnlyIn(Dist.CLIENT)
public final class BuilderMarketScreen extends Screen {
    /**
     * Maximum search length; typed characters are refused once the text reaches 48.
     */
    private static final int SEARCH_LIMIT = 48;

    /**
     * Replaced only by a different snapshot object whose session id equals this one's, so a
     * snapshot from another session is never shown here.
     */
    private BuilderMarketSnapshot snapshot;
    /**
     * Search text as typed; filteredOffers trims and lowercases it on each call.
     */
    private String search = "";
    /**
     * Holds "all" or a category id from BuilderMarketSnapshot.Category; "all" disables the
     * category filter.
     */
    private String category = "all";
    /**
     * Holds "all" or a wealth tier id; "all" disables the tier filter.
     */
    private String tier = "all";
    /**
     * Zero-based page index, 8 offers per page, kept in range by clampPage and rebuildButtons.
     */
    private int page;
    /**
     * Footer message; when empty, the footer falls back to catalogNotice.
     */
    private String requestStatus = "";
    private boolean searchFocused;
    /**
     * Guards against sending the close notice twice, because closeMarket can reach the close
     * override directly.
     */
    private boolean closeSent;
    /**
     * Pending flag as seen at the last rebuild, so the polling method can tell when it flips.
     */
    private boolean pendingLastTick;

    public BuilderMarketScreen(BuilderMarketSnapshot snapshot) {
        super(new StringTextComponent("Builder Market"));
        // Rejecting null here lets every other method use snapshot without null checks.
        if (snapshot == null) {
            throw new IllegalArgumentException("Builder Market screen requires a snapshot.");
        }
        this.snapshot = snapshot;
    }

    @Override
    protected void func_231160_c_() {
        rebuildButtons();
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        boolean rebuild = false;
        // A non-null result means a pending request timed out without confirmation, so the footer
        // asks the player to refresh.
        if (BuilderMarketClientState.expirePending(System.nanoTime()) != null) {
            requestStatus = "The server did not confirm the request. Refresh before retrying.";
            rebuild = true;
        }
        BuilderMarketSnapshot authoritative = BuilderMarketClientState.getSnapshot();
        // The reference check limits this to a newly published snapshot; the session id check
        // rejects snapshots from another market session.
        if (authoritative != null && authoritative != snapshot
                && authoritative.getSessionId().equals(snapshot.getSessionId())) {
            snapshot = authoritative;
            BuilderMarketSnapshot.ActionResult result = authoritative.getActionResult();
            if (result != null) {
                // An empty server message falls back to fixed text chosen by the success flag.
                requestStatus = result.getMessage().isEmpty()
                        ? (result.isSuccess() ? "Block pack delivered." : "Purchase rejected.")
                        : result.getMessage();
            }
            // Filters are reconciled before the page is clamped, because resetting a filter
            // changes how many offers pass and so the highest valid page.
            reconcileFilters();
            clampPage();
            rebuild = true;
        }
        boolean pending = BuilderMarketClientState.isPending();
        // Rebuilding on a change in the pending flag re-enables or disables Refresh and Buy once
        // the server answers.
        if (pending != pendingLastTick) {
            rebuild = true;
        }
        if (rebuild) {
            rebuildButtons();
        }
    }

    @Override
    public void func_231164_f_() {
        if (!closeSent) {
            closeSent = true;
            BuilderMarketClientState.close();
        }
        super.func_231164_f_();
    }

    private void closeMarket() {
        // With no client reference the close override is called directly, so the close notice is
        // still sent.
        if (field_230706_i_ != null) {
            field_230706_i_.func_147108_a((Screen) null);
        } else {
            func_231164_f_();
        }
    }

    @Override
    public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
        // Mouse coordinates are mapped into design space so hover checks line up with the fixed
        // layout drawn below.
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        mouseX = (int) Math.round(transform.designX(mouseX));
        mouseY = (int) Math.round(transform.designY(mouseY));
        func_230446_a_(ms);
        // The dim overlay is filled before the transform is pushed, so it covers the real screen
        // size, not just the design area.
        func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, 0xCC000000);
        // The push and pop keep the design transform from leaking into drawing done after this
        // screen.
        ms.func_227860_a_();
        transform.apply(ms);
        renderFixed(ms, transform, mouseX, mouseY);
        super.func_230430_a_(ms, mouseX, mouseY, partialTicks);
        ms.func_227865_b_();
    }

    private void renderFixed(MatrixStack ms, ShinobiFixedGuiTransform transform, int mouseX, int mouseY) {
        ShinobiUi.drawPanel(ms, 44, 20, 936, 472, 0xFFE8C100);
        ShinobiUi.drawThickBorder(ms, 44, 20, 936, 472, 0xFFE8C100, 2);
        ShinobiUi.drawFittedString(ms, "BUILDER MARKET", 68, 36, 300, 0.70F, 0.44F, 0xFFF3E2B7);
        ShinobiUi.drawFittedString(ms, "Complete packs of 64  |  Shulker boxes sold singly",
                68, 63, 590, 0.38F, 0.28F, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(ms, "RYO  " + number(snapshot.getRyoBalance()),
                956, 66, 230, 0.53F, 0.35F, 0xFFE8C100);

        renderSearch(ms);
        if (!snapshot.isCatalogAvailable()) {
            renderUnavailable(ms);
        } else {
            List<BuilderMarketSnapshot.OfferView> filtered = filteredOffers();
            if (filtered.isEmpty()) {
                ShinobiUi.drawCenteredFitted(ms,
                        "No blocks match this search, category, and wealth tier.",
                        512, 258, 680, 0.48F, 0.31F, 0xFF9AA3AA);
            } else {
                // For example, page 2 with 19 matching offers gives start 16 and end 19, so three
                // cards are drawn in slots 0 to 2.
                int start = page * 8;
                int end = Math.min(filtered.size(), start + 8);
                for (int index = start; index < end; index++) {
                    renderOffer(ms, transform, filtered.get(index), index - start, mouseX, mouseY);
                }
            }
        }

        // Footer precedence: a pending request first, then the last request status, then any
        // catalog notice.
        String footer = BuilderMarketClientState.isPending() ? "Request sent. Waiting for the server..."
                : !requestStatus.isEmpty() ? requestStatus : catalogNotice();
        if (!footer.isEmpty()) {
            String lowered = footer.toLowerCase(Locale.ROOT);
            // Color is chosen by keyword, so "Block pack delivered." is green while "Purchase
            // rejected." and "Purchase requested..." lack both words and stay orange.
            boolean success = lowered.contains("purchased") || lowered.contains("delivered");
            ShinobiUi.drawCenteredFitted(ms, footer, 512, 458, 640,
                    0.38F, 0.27F, success ? 0xFF34BA48 : 0xFFE86800);
        }
    }

    private void renderSearch(MatrixStack ms) {
        int x = 68;
        int y = 90;
        int accent = searchFocused ? 0xFF38B6FF : 0xFF303844;
        ShinobiUi.drawSoftPanel(ms, x, y, 310, 25);
        ShinobiUi.drawBorder(ms, x, y, 310, 25, accent);
        String value = search.isEmpty() && !searchFocused
                ? "Search building and decoration blocks..." : search;
        // The caret blinks every 450 ms; for example, at 900 to 1349 ms the quotient is 2, which
        // is even, so the caret shows.
        if (searchFocused && (System.currentTimeMillis() / 450L) % 2L == 0L) {
            value += "|";
        }
        // Grey while the search is empty, matching the placeholder or a bare caret.
        ShinobiUi.drawFittedString(ms, value, x + 9, y + 8, 292, 0.39F, 0.29F,
                search.isEmpty() ? 0xFF9AA3AA : 0xFFECECEC);
    }

    private void renderUnavailable(MatrixStack ms) {
        int x = 202;
        int y = 207;
        int width = 620;
        ShinobiUi.drawAccentPanel(ms, x, y, width, 105, 0xFFE86800);
        ShinobiUi.drawCenteredFitted(ms, "BUILDER CATALOG UNAVAILABLE",
                x + width / 2, y + 22, width - 38, 0.52F, 0.34F, 0xFFE86800);
        ShinobiUi.drawCenteredFitted(ms,
                catalogNotice().isEmpty()
                        ? "The server has not published a safe Builder Market catalog."
                        : catalogNotice(),
                x + width / 2, y + 60, width - 48, 0.40F, 0.28F, 0xFF9AA3AA);
    }

    private String catalogNotice() {
        // An available catalog gives an empty notice, so the footer draws nothing when there is no
        // status.
        if (snapshot.getCatalogStatus() == BuilderMarketSnapshot.CatalogStatus.AVAILABLE) {
            return "";
        }
        return snapshot.getCatalogMessage().isEmpty()
                ? "The latest catalog reload was rejected; the prior safe catalog is retained."
                : snapshot.getCatalogMessage();
    }

    private void renderOffer(MatrixStack ms, ShinobiFixedGuiTransform transform,
                             BuilderMarketSnapshot.OfferView offer, int pageIndex, int mouseX, int mouseY) {
        BuilderMarketLayout.Rect card = BuilderMarketLayout.cardBounds(pageIndex);
        int tierColor = tierColor(offer.getWealthTier());
        // Border accent: the tier color when purchasable, orange when affordable but blocked (no
        // room), red when the Ryo balance is too low.
        int accent = offer.canPurchase() ? tierColor
                : offer.isAffordable() ? 0xFFE86800 : 0xFFBA3434;
        ShinobiUi.drawSoftPanel(ms, card.x, card.y, card.width, card.height);
        ShinobiUi.drawBorder(ms, card.x, card.y, card.width, card.height, accent);
        ShinobiUi.drawSlot(ms, card.x + 10, card.y + 10, 46, tierColor, false);

        // An unknown or unreadable item id gives an empty stack, and the icon is skipped.
        ItemStack stack = itemStack(offer.getItemId(), offer.getCount());
        if (!stack.func_190926_b()) {
            ShinobiItemIconRenderer.renderItem(transform, stack, card.x + 16, card.y + 16, 34);
        }
        ShinobiUi.drawFittedString(ms, itemName(offer.getItemId()), card.x + 67, card.y + 8, 207,
                0.42F, 0.29F, 0xFFF3E2B7);
        ShinobiUi.drawFittedString(ms, packLabel(offer) + "  |  " + offer.getTierLabel(),
                card.x + 67, card.y + 25, 207, 0.33F, 0.24F, tierColor);
        ShinobiUi.drawFittedString(ms, offer.getCategoryLabel(), card.x + 67, card.y + 40, 207,
                0.30F, 0.22F, 0xFF9AA3AA);
        ShinobiUi.drawFittedString(ms, "Owned " + number(offer.getOwnedCount()), card.x + 67,
                card.y + 53, 132, 0.29F, 0.21F, 0xFFECECEC);

        ShinobiUi.drawRightFitted(ms, "Pack  " + number(offer.getRyoPrice()) + " Ryo",
                card.x + card.width - 12, card.y + 10, 142, 0.39F, 0.27F,
                offer.isAffordable() ? 0xFFE8C100 : 0xFFBA3434);
        if (!offer.canPurchase()) {
            // Same order as the accent: affordability is checked first, so any other block is
            // reported as lack of room.
            String reason = !offer.isAffordable() ? "Insufficient Ryo"
                    : "No room for the complete pack";
            ShinobiUi.drawRightFitted(ms, reason, card.x + card.width - 12, card.y + 25,
                    142, 0.28F, 0.21F, 0xFFBA3434);
        }
    }

    private void rebuildButtons() {
        // Both collections are cleared so buttons from the previous layout don't stay clickable
        // alongside the new ones.
        field_230710_m_.clear();
        field_230705_e_.clear();
        boolean pending = BuilderMarketClientState.isPending();
        // Refresh needs no pending request and a non-terminal session; Buy also needs an available
        // catalog.
        boolean sessionReady = !pending && !snapshot.isTerminal();
        boolean purchaseReady = sessionReady && snapshot.isCatalogAvailable();
        // Records the pending flag at this rebuild, the value the polling method compares against.
        pendingLastTick = pending;

        func_230480_a_(new ShinobiButton(888, 34, 70, 23,
                new StringTextComponent("Close"), b -> closeMarket(), 0xFF9AA3AA));
        ShinobiButton refresh = new ShinobiButton(806, 90, 72, 25,
                new StringTextComponent("Refresh"), b -> sendRefresh(), 0xFF38B6FF);
        refresh.field_230693_o_ = sessionReady;
        func_230480_a_(refresh);
        ShinobiButton categories = new ShinobiButton(388, 90, 244, 25,
                new StringTextComponent("Category: " + categoryLabel(category)),
                b -> nextCategory(), 0xFF34BA48);
        categories.field_230693_o_ = snapshot.isCatalogAvailable();
        func_230480_a_(categories);
        ShinobiButton tiers = new ShinobiButton(642, 90, 154, 25,
                new StringTextComponent("Tier: " + tierLabel(tier)), b -> nextTier(), 0xFFE8C100);
        tiers.field_230693_o_ = snapshot.isCatalogAvailable();
        func_230480_a_(tiers);

        List<BuilderMarketSnapshot.OfferView> filtered = filteredOffers();
        // Last page index: 17 offers give (17 - 1) / 8 = 2, which is three pages; 16 offers give
        // 1; no offers give 0.
        int maxPage = filtered.isEmpty() ? 0
                : (filtered.size() - 1) / 8;
        page = Math.max(0, Math.min(page, maxPage));
        // Paging controls appear only when there is more than one page.
        if (maxPage > 0) {
            ShinobiButton previous = new ShinobiButton(68, 453, 82, 23,
                    new StringTextComponent("Previous"), b -> changePage(-1), 0xFF9AA3AA);
            previous.field_230693_o_ = page > 0;
            func_230480_a_(previous);
            ShinobiButton next = new ShinobiButton(874, 453, 82, 23,
                    new StringTextComponent("Next"), b -> changePage(1), 0xFF9AA3AA);
            next.field_230693_o_ = page < maxPage;
            func_230480_a_(next);
            // A disabled, do-nothing button used only to show "current / total".
            func_230480_a_(new PageLabelButton(780, 453, 82, 23,
                    new StringTextComponent((page + 1) + " / " + (maxPage + 1))));
        }

        if (snapshot.isCatalogAvailable()) {
            int start = page * 8;
            int end = Math.min(filtered.size(), start + 8);
            // This uses the same sorted and filtered list and slot indices as renderFixed, so each
            // Buy button sits on the card of the offer it buys.
            for (int index = start; index < end; index++) {
                BuilderMarketSnapshot.OfferView offer = filtered.get(index);
                BuilderMarketLayout.Rect card = BuilderMarketLayout.cardBounds(index - start);
                ShinobiButton buy = new ShinobiButton(card.x + card.width - 88, card.y + 39,
                        76, 22, new StringTextComponent("Buy Pack"),
                        b -> purchase(offer), tierColor(offer.getWealthTier()));
                buy.field_230693_o_ = purchaseReady && offer.canPurchase();
                func_230480_a_(buy);
            }
        }
    }

    private void purchase(BuilderMarketSnapshot.OfferView offer) {
        // A false result from the client state is reported as an unavailable pack or a request
        // already pending.
        if (offer != null && BuilderMarketClientState.purchase(offer.getOfferId())) {
            requestStatus = "Purchase requested. Waiting for the server...";
        } else {
            requestStatus = "The pack is unavailable or another request is pending.";
        }
        // Rebuilding right away disables the buttons while the request is pending.
        rebuildButtons();
    }

    private void sendRefresh() {
        if (BuilderMarketClientState.refresh()) {
            requestStatus = "Refreshing the Builder Market catalog...";
        } else {
            requestStatus = "Another market request is already pending.";
        }
        rebuildButtons();
    }

    private void nextCategory() {
        List<String> values = categories();
        int index = values.indexOf(category);
        // A missing id gives index -1, which is treated as 0; with values [all, a, b] and category
        // b, (2 + 1) % 3 = 0 wraps back to "all".
        category = values.get((Math.max(0, index) + 1) % values.size());
        // The page resets because the filtered list changes under the new filter.
        page = 0;
        rebuildButtons();
    }

    private void nextTier() {
        List<String> values = tiers();
        int index = values.indexOf(tier);
        tier = values.get((Math.max(0, index) + 1) % values.size());
        page = 0;
        rebuildButtons();
    }

    private void changePage(int delta) {
        // The page may briefly fall out of range here; clampPage brings it back between 0 and the
        // last page.
        page += delta;
        clampPage();
        rebuildButtons();
    }

    private void clampPage() {
        List<BuilderMarketSnapshot.OfferView> offers = filteredOffers();
        int max = offers.isEmpty() ? 0
                : (offers.size() - 1) / 8;
        page = Math.max(0, Math.min(page, max));
    }

    private void reconcileFilters() {
        // A category or tier with no offers in the new snapshot would match nothing and not appear
        // in the cycle, so it falls back to "all".
        if (!categories().contains(category)) {
            category = "all";
        }
        if (!tiers().contains(tier)) {
            tier = "all";
        }
    }

    /**
     * Enum declaration order, with "all" first, and only categories that at least one offer uses.
     */
    private List<String> categories() {
        List<String> values = new ArrayList<>();
        values.add("all");
        for (BuilderMarketSnapshot.Category candidate : BuilderMarketSnapshot.Category.values()) {
            if (hasCategory(candidate.getId())) {
                values.add(candidate.getId());
            }
        }
        return values;
    }

    private boolean hasCategory(String categoryId) {
        for (BuilderMarketSnapshot.OfferView offer : snapshot.getOffers()) {
            if (categoryId.equals(offer.getCategory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built like categories(): "all" first, then only tiers that at least one offer uses, in enum
     * order.
     */
    private List<String> tiers() {
        List<String> values = new ArrayList<>();
        values.add("all");
        for (BuilderMarketSnapshot.WealthTier candidate : BuilderMarketSnapshot.WealthTier.values()) {
            if (hasTier(candidate.getId())) {
                values.add(candidate.getId());
            }
        }
        return values;
    }

    private boolean hasTier(String tierId) {
        for (BuilderMarketSnapshot.OfferView offer : snapshot.getOffers()) {
            if (tierId.equals(offer.getTier())) {
                return true;
            }
        }
        return false;
    }

    private List<BuilderMarketSnapshot.OfferView> filteredOffers() {
        // The trimmed, lowercased needle is matched as a substring of offer id, item id, display
        // name, category label and tier label joined by spaces, so a needle with a space can span
        // two fields.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<BuilderMarketSnapshot.OfferView> filtered = new ArrayList<>();
        for (BuilderMarketSnapshot.OfferView offer : sortedOffers()) {
            if (("all".equals(category) || category.equals(offer.getCategory()))
                    && ("all".equals(tier) || tier.equals(offer.getTier()))) {
                if (!needle.isEmpty()) {
                    String haystack = (offer.getOfferId() + " " + offer.getItemId() + " "
                            + itemName(offer.getItemId()) + " " + offer.getCategoryLabel()
                            + " " + offer.getTierLabel()).toLowerCase(Locale.ROOT);
                    if (!haystack.contains(needle)) {
                        continue;
                    }
                }
                filtered.add(offer);
            }
        }
        return filtered;
    }

    private List<BuilderMarketSnapshot.OfferView> sortedOffers() {
        // Sorting a copy leaves the snapshot's list alone; the tie-breaks on item id and offer id
        // give the same order on every call, which drawing and button building both rely on.
        List<BuilderMarketSnapshot.OfferView> sorted = new ArrayList<>(snapshot.getOffers());
        Collections.sort(sorted, Comparator
                .comparingInt(BuilderMarketSnapshot.OfferView::getSortOrder)
                .thenComparing(BuilderMarketSnapshot.OfferView::getItemId)
                .thenComparing(BuilderMarketSnapshot.OfferView::getOfferId));
        return sorted;
    }

    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button) {
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        mouseX = transform.designX(mouseX);
        mouseY = transform.designY(mouseY);
        // This box matches the 310 by 25 search panel at 68, 90; clicking anywhere else removes
        // focus.
        boolean inSearch = mouseX >= 68.0D && mouseX < 378.0D
                && mouseY >= 90.0D && mouseY < 115.0D;
        searchFocused = inSearch;
        if (inSearch) {
            return true;
        }
        // The converted coordinates are passed on, so the buttons, placed in design space, are
        // hit-tested correctly.
        return super.func_231044_a_(mouseX, mouseY, button);
    }

    @Override
    public boolean func_231048_c_(double mouseX, double mouseY, int button) {
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        // The release position is converted too, so button release handling uses the same design
        // space as clicks.
        return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
    }

    @Override
    public boolean func_231043_a_(double mouseX, double mouseY, double delta) {
        if (delta != 0.0D) {
            // Any nonzero scroll changes the page: scrolling up (positive) goes back one page; the
            // pointer position is not used.
            changePage(delta > 0.0D ? -1 : 1);
            return true;
        }
        return super.func_231043_a_(mouseX, mouseY, delta);
    }

    @Override
    public boolean func_231042_a_(char codePoint, int modifiers) {
        // Accepts only characters at 32 or above and not 127, up to SEARCH_LIMIT; anything else
        // goes to the default handling.
        if (searchFocused && codePoint >= 32 && codePoint != 127
                && search.length() < SEARCH_LIMIT) {
            search += codePoint;
            page = 0;
            rebuildButtons();
            return true;
        }
        return super.func_231042_a_(codePoint, modifiers);
    }

    @Override
    public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
        if (searchFocused) {
            // With the search focused, this key code deletes the last character and resets paging;
            // with nothing to delete it falls through.
            if (keyCode == 259 && !search.isEmpty()) {
                search = search.substring(0, search.length() - 1);
                page = 0;
                rebuildButtons();
                return true;
            }
            // These two key codes only drop search focus and are consumed, so they don't reach the
            // default key handling.
            if (keyCode == 256 || keyCode == 257) {
                searchFocused = false;
                return true;
            }
        }
        return super.func_231046_a_(keyCode, scanCode, modifiers);
    }

    private static ItemStack itemStack(String itemId, int count) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            // Unregistered ids and the air item both give the empty stack; exceptions from a
            // malformed id are caught the same way.
            if (item == null || item == Items.field_190931_a) {
                return ItemStack.field_190927_a;
            }
            ItemStack stack = new ItemStack(item);
            // The count is clamped between 1 and the item's max stack size; for example, 64 on a
            // 16-stack item gives 16, and 0 gives 1.
            stack.func_190920_e(Math.max(1, Math.min(count, stack.func_77976_d())));
            return stack;
        } catch (RuntimeException ignored) {
            return ItemStack.field_190927_a;
        }
    }

    private static String itemName(String itemId) {
        ItemStack stack = itemStack(itemId, 1);
        // Falls back to the raw id when the item can't be resolved.
        return stack.func_190926_b() ? itemId : stack.func_200301_q().getString();
    }

    private static String packLabel(BuilderMarketSnapshot.OfferView offer) {
        return offer.isShulkerBox() ? "1 empty box" : "Pack of 64";
    }

    /**
     * Unknown ids are shown as "All".
     */
    private static String categoryLabel(String id) {
        if ("all".equals(id)) {
            return "All";
        }
        for (BuilderMarketSnapshot.Category value : BuilderMarketSnapshot.Category.values()) {
            if (value.getId().equals(id)) {
                return value.getLabel();
            }
        }
        return "All";
    }

    private static String tierLabel(String id) {
        if ("all".equals(id)) {
            return "All";
        }
        for (BuilderMarketSnapshot.WealthTier value : BuilderMarketSnapshot.WealthTier.values()) {
            if (value.getId().equals(id)) {
                return value.getLabel();
            }
        }
        return "All";
    }

    /**
     * Any tier not listed gets the default color.
     */
    private static int tierColor(BuilderMarketSnapshot.WealthTier tier) {
        switch (tier) {
            case BASIC:
                return 0xFF9AA3AA;
            case COMMON:
                return 0xFF34BA48;
            case REFINED:
                return 0xFF38B6FF;
            case LUXURY:
                return 0xFFB989E8;
            case PRESTIGE:
                return 0xFFE8C100;
            case SHOWPIECE:
                return 0xFF61E7E5;
            default:
                return 0xFFD488FF;
        }
    }

    private static String number(long value) {
        // Negative values show as 0, with root-locale grouping, so 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.max(0L, value));
    }

    /**
     * A page counter built as a disabled, do-nothing button so it draws in button style but can't
     * be clicked.
     */
    private static final class PageLabelButton extends ShinobiButton {
        private PageLabelButton(int x, int y, int width, int height, StringTextComponent label) {
            super(x, y, width, height, label, b -> {}, 0xFF9AA3AA);
            this.field_230693_o_ = false;
        }
    }
}
