/*
 * Client-only Seed Market screen that draws a server-supplied snapshot of seed offers in a fixed
 * design coordinate space, filters it by typed search text and a cycled category, shows eight
 * offers per page, and sends purchase and refresh requests through SeedMarketClientState. Each
 * tick polls that shared state for an expired request or a newer snapshot from the same session,
 * then rebuilds the widgets. rebuildButtons and renderFixed both take the visible page from
 * filteredOffers, so each Buy button lines up with its drawn card. Mouse input is converted to
 * design coordinates before hit-testing, and closing notifies the client state at most once.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.client.market.SeedMarketClientState;
import net.mcreator.iceeramen.client.market.SeedMarketSnapshot;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class SeedMarketScreen extends Screen {

	/**
	 * Maximum length of the search text; typing stops adding characters once it is reached.
	 */
	private static final int SEARCH_LIMIT = 48;

	/**
	 * Replaced in the tick handler whenever a newer snapshot with the same session id arrives, so
	 * derived lists must be recomputed after each tick.
	 */
	private SeedMarketSnapshot snapshot;
	private String search = "";
	/**
	 * "all" is the sentinel that disables category filtering and is always the first entry of
	 * categories().
	 */
	private String category = "all";
	/**
	 * Zero-based page index; it is clamped to the pages that filteredOffers currently yields.
	 */
	private int page;
	private String requestStatus = "";
	private boolean searchFocused;
	/**
	 * Guards the close notification so a second close path does not notify the client state again.
	 */
	private boolean closeSent;
	/**
	 * Whether the last rebuild made buttons unavailable; the tick handler compares it with
	 * isPending to decide whether to rebuild.
	 */
	private boolean pendingLastTick;

	public SeedMarketScreen(SeedMarketSnapshot snapshot) {
		super(new StringTextComponent("Seed Market"));
		// Rendering and filtering dereference the snapshot without null checks, so a missing one
		// is rejected here.
		if (snapshot == null) {
			throw new IllegalArgumentException("Seed Market screen requires a snapshot.");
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
		// A non-null result means a pending request timed out, measured against the monotonic
		// nanosecond clock.
		if (SeedMarketClientState.expirePending(System.nanoTime()) != null) {
			requestStatus = "The server did not confirm the request. Refresh before trying again.";
			rebuild = true;
		}
		SeedMarketSnapshot authoritative = SeedMarketClientState.getSnapshot();
		// An identical instance means nothing changed, and a snapshot from another session id is
		// ignored, so this screen only follows updates to the session it opened with.
		if (authoritative != null && authoritative != snapshot && authoritative.getSessionId().equals(snapshot.getSessionId())) {
			snapshot = authoritative;
			SeedMarketSnapshot.ActionResult result = authoritative.getActionResult();
			if (result != null) {
				// An empty server message falls back to a generic text chosen by the success flag.
				requestStatus = result.getMessage().isEmpty() ? (result.isSuccess() ? "Seed pack purchased." : "Purchase rejected.") : result.getMessage();
			}
			// The new offer list may have lost the selected category or shrunk below the current
			// page, so both are corrected before the rebuild.
			reconcileCategory();
			clampPage();
			rebuild = true;
		}
		boolean pending = SeedMarketClientState.isPending();
		// Rebuilding when the pending flag flips re-enables or disables the Refresh and Buy
		// buttons without waiting for user input.
		if (pending != pendingLastTick) {
			rebuild = true;
		}
		if (rebuild) {
			rebuildButtons();
		}
	}

	@Override
	public void func_231164_f_() {
		// The flag makes the close notification happen at most once, even when this method runs
		// again, for example through closeMarket's fallback.
		if (!closeSent) {
			closeSent = true;
			SeedMarketClientState.close();
		}
		super.func_231164_f_();
	}

	private void closeMarket() {
		if (field_230706_i_ != null) {
			field_230706_i_.func_147108_a(null);
		} else {
			// Without the outer reference the close steps are run directly, which still sends the
			// close notification through the guard above.
			func_231164_f_();
		}
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		// Widgets live in design coordinates, so the mouse position is mapped into that space
		// before rendering and hover checks.
		int designMouseX = (int) Math.round(transform.designX(mouseX));
		int designMouseY = (int) Math.round(transform.designY(mouseY));
		func_230446_a_(ms);
		// The full-window dim layer is drawn before the transform is applied, so it covers the
		// real window size and not the design area.
		func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, -872415232);
		ms.func_227860_a_();
		transform.apply(ms);
		// The panel and the widgets are drawn after transform.apply, so both share the design
		// space and receive design mouse coordinates.
		renderFixed(ms, transform, designMouseX, designMouseY);
		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	private void renderFixed(MatrixStack ms, ShinobiFixedGuiTransform transform, int mouseX, int mouseY) {
		ShinobiUi.drawPanel(ms, 64, 24, 896, 464, -13321656);
		ShinobiUi.drawThickBorder(ms, 64, 24, 896, 464, -13321656, 2);
		ShinobiUi.drawFittedString(ms, "SEED MARKET", 88, 40, 260, 0.70F, 0.44F, -793929);
		ShinobiUi.drawFittedString(ms, "Renewable starts for a growing farm  |  Four seeds per pack", 88, 66, 560, 0.38F, 0.28F,
				-6642774);
		ShinobiUi.drawRightFitted(ms, "RYO  " + number(snapshot.getRyoBalance()), 936, 69, 230, 0.53F, 0.35F, -1523456);

		renderSearch(ms);
		if (!snapshot.isIntegrationAvailable()) {
			renderUnavailable(ms);
		} else {
			List<SeedMarketSnapshot.OfferView> filtered = filteredOffers();
			if (filtered.isEmpty()) {
				ShinobiUi.drawCenteredFitted(ms, "No seed packs match this search and category.", 512, 262, 620, 0.48F,
						0.31F, -6642774);
			} else {
				// Shows at most eight offers per page; for example, page 2 covers filtered indices
				// 16 to 23, and end is cut short on the last page.
				int start = page * 8;
				int end = Math.min(filtered.size(), start + 8);
				for (int index = start; index < end; index++) {
					renderOffer(ms, transform, filtered.get(index), index - start, mouseX, mouseY);
				}
			}
		}
		// Footer priority: the pending notice, then the latest request status, then any
		// partial-compatibility notice.
		String footer = SeedMarketClientState.isPending() ? "Request sent. Waiting for the server..."
				: !requestStatus.isEmpty() ? requestStatus : compatibilityNotice();
		if (!footer.isEmpty()) {
			// Messages that mention purchased or delivered, in any case, use the first accent; for
			// example "Seed pack purchased." does, while "Purchase rejected." falls to the other
			// colour.
			boolean success = footer.toLowerCase(java.util.Locale.ROOT).contains("purchased")
					|| footer.toLowerCase(java.util.Locale.ROOT).contains("delivered");
			ShinobiUi.drawCenteredFitted(ms, footer, 512, 454, 610, 0.38F, 0.27F,
					success ? -13321656 : -1546240);
		}
	}

	private void renderSearch(MatrixStack ms) {
		int x = 92;
		int y = 91;
		int accent = searchFocused ? -13060353 : -13617084;
		ShinobiUi.drawSoftPanel(ms, x, y, 322, 25);
		ShinobiUi.drawBorder(ms, x, y, 322, 25, accent);
		// The placeholder only shows while the box is both empty and unfocused; the dim text
		// colour below follows emptiness alone.
		String value = search.isEmpty() && !searchFocused ? "Search seeds..." : search;
		// The caret blinks in 450 ms phases: it shows whenever the whole count of 450 ms intervals
		// is even.
		if (searchFocused && System.currentTimeMillis() / 450L % 2L == 0L) {
			value = value + "|";
		}
		ShinobiUi.drawFittedString(ms, value, x + 9, y + 8, 304, 0.39F, 0.29F,
				search.isEmpty() ? -6642774 : -1250068);
	}

	private void renderUnavailable(MatrixStack ms) {
		int x = 212;
		int y = 211;
		int width = 600;
		ShinobiUi.drawAccentPanel(ms, x, y, width, 105, -1546240);
		ShinobiUi.drawCenteredFitted(ms, unavailableTitle(snapshot.getCompatibilityStatus()), x + width / 2, y + 22,
				width - 38, 0.52F, 0.34F, -1546240);
		// An empty server message falls back to a fixed sentence chosen by the compatibility
		// status.
		String message = snapshot.getIntegrationMessage().isEmpty() ? unavailableFallback(snapshot.getCompatibilityStatus())
				: snapshot.getIntegrationMessage();
		ShinobiUi.drawCenteredFitted(ms, message, x + width / 2, y + 60, width - 48, 0.40F, 0.28F,
				-6642774);
	}

	private String compatibilityNotice() {
		// Returns empty when the unavailable panel already shows the problem or when the status is
		// AVAILABLE, so the footer only carries notices for a market that is usable despite a
		// non-AVAILABLE status.
		if (!snapshot.isIntegrationAvailable()
				|| snapshot.getCompatibilityStatus() == SeedMarketSnapshot.CompatibilityStatus.AVAILABLE) {
			return "";
		}
		return snapshot.getIntegrationMessage().isEmpty()
				? unavailableFallback(snapshot.getCompatibilityStatus())
				: snapshot.getIntegrationMessage();
	}

	private static String unavailableTitle(SeedMarketSnapshot.CompatibilityStatus status) {
		switch (status) {
		case MOD_NOT_LOADED:
			return "CROP MOD NOT LOADED";
		case WAITING_FOR_TAGS:
			return "PLANTING TAGS NOT READY";
		case NO_REGISTERED_SEEDS:
			return "INCOMPATIBLE CROP INVENTORY";
		case MISSING_REGISTRY_ITEMS:
			return "CATALOG ITEMS MISSING";
		case SEED_TAG_INCOMPLETE:
			return "PLANTING TAG COVERAGE INCOMPLETE";
		case CATALOG_INVALID:
			return "SEED CATALOG INVALID";
		// Any status not listed, AVAILABLE included, gets a generic title.
		default:
			return "SEED INVENTORY UNAVAILABLE";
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

	private void renderOffer(MatrixStack ms, ShinobiFixedGuiTransform transform,
			SeedMarketSnapshot.OfferView offer, int pageIndex, int mouseX, int mouseY) {
		SeedMarketLayout.Rect card = SeedMarketLayout.cardBounds(pageIndex);
		// Three accents: purchasable, affordable but not purchasable, and unaffordable.
		int accent = offer.canPurchase() ? -13321656
				: offer.isAffordable() ? -1546240 : -4574156;
		ShinobiUi.drawSoftPanel(ms, card.x, card.y, card.width, card.height);
		ShinobiUi.drawBorder(ms, card.x, card.y, card.width, card.height, accent);
		ShinobiUi.drawSlot(ms, card.x + 10, card.y + 10, 45, accent, false);
		ItemStack stack = itemStack(offer.getItemId(), offer.getCount());
		// Ids that do not resolve give an empty stack; then the icon is skipped and the name falls
		// back to the raw id.
		if (!stack.func_190926_b()) {
			ShinobiItemIconRenderer.renderItem(transform, stack, card.x + 16, card.y + 16, 33);
		}
		ShinobiUi.drawFittedString(ms, itemName(offer.getItemId()), card.x + 66, card.y + 9, 205, 0.43F, 0.30F,
				-793929);
		ShinobiUi.drawFittedString(ms, offer.getCount() + " seeds  |  " + displayWord(offer.getCategory()),
				card.x + 66, card.y + 27, 205, 0.33F, 0.25F, -6642774);
		ShinobiUi.drawFittedString(ms, "Owned " + number(offer.getOwnedCount()), card.x + 66, card.y + 44, 118, 0.32F,
				0.24F, -1250068);
		ShinobiUi.drawRightFitted(ms, number(offer.getRyoPrice()) + " Ryo", card.x + card.width - 12, card.y + 11, 120,
				0.40F, 0.28F, offer.isAffordable() ? -1523456 : -4574156);
		if (!offer.canPurchase()) {
			// Unaffordability takes precedence; otherwise the only reason shown for a blocked
			// purchase is inventory space.
			String reason = !offer.isAffordable() ? "Insufficient Ryo" : "Inventory cannot fit full pack";
			ShinobiUi.drawRightFitted(ms, reason, card.x + card.width - 12, card.y + 45, 198, 0.29F, 0.22F,
					-4574156);
		}
	}

	private void rebuildButtons() {
		// Both widget collections are cleared so that each rebuild starts from nothing and stale
		// Buy buttons for a previous page or snapshot cannot stay clickable.
		field_230710_m_.clear();
		field_230705_e_.clear();
		// Request-sending buttons are unavailable while a request is pending or once the snapshot
		// is terminal; Close stays enabled.
		boolean available = !SeedMarketClientState.isPending() && !snapshot.isTerminal();
		pendingLastTick = !available;
		func_230480_a_(new ShinobiButton(868, 38, 70, 23, new StringTextComponent("Close"), button -> closeMarket(),
				-6642774));
		ShinobiButton refresh = new ShinobiButton(786, 91, 72, 25, new StringTextComponent("Refresh"),
				button -> sendRefresh(), -13060353);
		refresh.field_230693_o_ = available;
		func_230480_a_(refresh);
		ShinobiButton categories = new ShinobiButton(426, 91, 178, 25,
				new StringTextComponent("Category: " + displayWord(category)), button -> nextCategory(),
				-13321656);
		categories.field_230693_o_ = snapshot.isIntegrationAvailable();
		func_230480_a_(categories);

		List<SeedMarketSnapshot.OfferView> filtered = filteredOffers();
		// Last page index, for example 17 offers give (17 - 1) / 8 = 2, shown as "3 / 3" on the
		// last page; paging controls appear only when there is more than one page.
		int maxPage = filtered.isEmpty() ? 0 : (filtered.size() - 1) / 8;
		page = Math.max(0, Math.min(page, maxPage));
		if (maxPage > 0) {
			ShinobiButton previous = new ShinobiButton(88, 449, 82, 23, new StringTextComponent("Previous"),
					button -> changePage(-1), -6642774);
			previous.field_230693_o_ = page > 0;
			func_230480_a_(previous);
			ShinobiButton next = new ShinobiButton(854, 449, 82, 23, new StringTextComponent("Next"),
					button -> changePage(1), -6642774);
			next.field_230693_o_ = page < maxPage;
			func_230480_a_(next);
			func_230480_a_(new PageLabelButton(760, 449, 82, 23, new StringTextComponent((page + 1) + " / "
					+ (maxPage + 1))));
		}

		if (snapshot.isIntegrationAvailable()) {
			int start = page * 8;
			int end = Math.min(filtered.size(), start + 8);
			for (int index = start; index < end; index++) {
				SeedMarketSnapshot.OfferView offer = filtered.get(index);
				// Uses the same per-page card index as renderOffer, so each Buy button sits inside
				// its drawn card.
				SeedMarketLayout.Rect card = SeedMarketLayout.cardBounds(index - start);
				ShinobiButton buy = new ShinobiButton(card.x + card.width - 88, card.y + 30, 76, 24,
						new StringTextComponent("Buy"), button -> purchase(offer), -13321656);
				buy.field_230693_o_ = available && offer.canPurchase();
				func_230480_a_(buy);
			}
		}
	}

	private void purchase(SeedMarketSnapshot.OfferView offer) {
		// Any refusal, including a null offer, is reported as a pending-request conflict.
		if (offer != null && SeedMarketClientState.purchase(offer.getOfferId())) {
			requestStatus = "Purchase requested. Waiting for the server...";
		} else {
			requestStatus = "Another market request is already pending.";
		}
		// Rebuilding right away disables the request buttons while the request is pending.
		rebuildButtons();
	}

	private void sendRefresh() {
		if (SeedMarketClientState.refresh()) {
			requestStatus = "Refreshing market inventory...";
		} else {
			requestStatus = "Another market request is already pending.";
		}
		rebuildButtons();
	}

	private void nextCategory() {
		List<String> categories = categories();
		int index = categories.indexOf(category);
		// Cycles through the categories; a category that is no longer listed gives indexOf -1 and
		// so wraps to index 0, "all". With [all, grain, root], root at index 2 moves to 3 % 3 = 0.
		category = categories.get((index + 1) % categories.size());
		page = 0;
		rebuildButtons();
	}

	private void changePage(int delta) {
		page += delta;
		clampPage();
		rebuildButtons();
	}

	private void clampPage() {
		List<SeedMarketSnapshot.OfferView> offers = filteredOffers();
		int max = offers.isEmpty() ? 0 : (offers.size() - 1) / 8;
		// Keeps page between 0 and the last page, so a shrunken list or a scroll past either end
		// cannot point at an empty page.
		page = Math.max(0, Math.min(page, max));
	}

	private void reconcileCategory() {
		// Falls back to "all" when a new snapshot no longer contains the selected category.
		if (!categories().contains(category)) {
			category = "all";
		}
	}

	private List<String> categories() {
		// The LinkedHashSet removes duplicate categories while keeping "all" first and the rest in
		// sorted-offer order.
		Set<String> categories = new LinkedHashSet<>();
		categories.add("all");
		for (SeedMarketSnapshot.OfferView offer : sortedOffers()) {
			categories.add(offer.getCategory());
		}
		return new ArrayList<>(categories);
	}

	private List<SeedMarketSnapshot.OfferView> filteredOffers() {
		// Matching is a trimmed, case-insensitive substring test over offer id, item id, display
		// name and category; empty text matches every offer in the category.
		String needle = search.trim().toLowerCase(java.util.Locale.ROOT);
		List<SeedMarketSnapshot.OfferView> filtered = new ArrayList<>();
		for (SeedMarketSnapshot.OfferView offer : sortedOffers()) {
			if (!"all".equals(category) && !category.equals(offer.getCategory())) {
				continue;
			}
			if (!needle.isEmpty()) {
				String haystack = (offer.getOfferId() + " " + offer.getItemId() + " " + itemName(offer.getItemId()) + " "
						+ offer.getCategory()).toLowerCase(java.util.Locale.ROOT);
				if (!haystack.contains(needle)) {
					continue;
				}
			}
			filtered.add(offer);
		}
		return filtered;
	}

	private List<SeedMarketSnapshot.OfferView> sortedOffers() {
		// Sorting a new ArrayList leaves the snapshot's own list order untouched; sort order comes
		// first, with item id then offer id as tie-breakers, so paging stays stable.
		List<SeedMarketSnapshot.OfferView> sorted = new ArrayList<>(snapshot.getOffers());
		Collections.sort(sorted, Comparator.comparingInt(SeedMarketSnapshot.OfferView::getSortOrder)
				.thenComparing(SeedMarketSnapshot.OfferView::getItemId)
				.thenComparing(SeedMarketSnapshot.OfferView::getOfferId));
		return sorted;
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		double designX = transform.designX(mouseX);
		double designY = transform.designY(mouseY);
		// Bounds match the 322 by 25 box drawn by renderSearch at (92, 91); any click sets focus
		// on or off, and clicks inside the box are consumed.
		boolean inSearch = designX >= 92.0D && designX < 414.0D && designY >= 91.0D && designY < 116.0D;
		searchFocused = inSearch;
		if (inSearch) {
			return true;
		}
		// Passes design coordinates on so buttons placed in design space hit-test correctly.
		return super.func_231044_a_(designX, designY, button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231043_a_(double mouseX, double mouseY, double delta) {
		// Any non-zero scroll turns one page: scrolling up (positive) goes back, scrolling down
		// goes forward.
		if (delta != 0.0D) {
			changePage(delta > 0.0D ? -1 : 1);
			return true;
		}
		return super.func_231043_a_(mouseX, mouseY, delta);
	}

	@Override
	public boolean func_231042_a_(char codePoint, int modifiers) {
		// Only printable characters (32 and above, except 127) are accepted while focused and
		// under the limit; each edit resets to page 0 since the filtered set changes.
		if (searchFocused && codePoint >= 32 && codePoint != 127 && search.length() < SEARCH_LIMIT) {
			search = search + codePoint;
			page = 0;
			rebuildButtons();
			return true;
		}
		return super.func_231042_a_(codePoint, modifiers);
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		if (searchFocused && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
			search = search.substring(0, search.length() - 1);
			page = 0;
			rebuildButtons();
			return true;
		}
		// While focused, Escape and Enter only remove focus and are consumed, so Escape does not
		// reach the base handler on that press.
		if (searchFocused && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER)) {
			searchFocused = false;
			return true;
		}
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}

	private static ItemStack itemStack(String itemId, int count) {
		try {
			Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
			// Unknown ids and the specific item compared here both map to the empty stack.
			if (item == null || item == net.minecraft.item.Items.field_190931_a) {
				return ItemStack.field_190927_a;
			}
			ItemStack stack = new ItemStack(item);
			// Clamps the count to 1 through the item's maximum stack size, for example 0 becomes 1
			// and 4 stays 4 when the maximum is 64.
			stack.func_190920_e(Math.max(1, Math.min(count, stack.func_77976_d())));
			return stack;
		} catch (RuntimeException ignored) {
			return ItemStack.field_190927_a;
		}
	}

	private static String itemName(String itemId) {
		ItemStack stack = itemStack(itemId, 1);
		return stack.func_190926_b() ? itemId : stack.func_200301_q().getString();
	}

	private static String displayWord(String value) {
		if (value == null || value.isEmpty()) {
			return "All";
		}
		// Turns underscores and hyphens into spaces and capitalizes the first character and each
		// one after a space, for example "root_crop" becomes "Root Crop"; other characters keep
		// their case.
		String spaced = value.replace('_', ' ').replace('-', ' ');
		StringBuilder display = new StringBuilder(spaced.length());
		boolean capitalize = true;
		for (int i = 0; i < spaced.length(); i++) {
			char character = spaced.charAt(i);
			display.append(capitalize ? Character.toUpperCase(character) : character);
			capitalize = character == ' ';
		}
		return display.toString();
	}

	private static String number(long value) {
		// Negative values show as 0, and digits are grouped with the root locale, for example
		// 12345 becomes "12,345".
		return String.format(java.util.Locale.ROOT, "%,d", Math.max(0L, value));
	}

	/**
	 * Disabled button with a no-op action, used only to show the page counter in the button style.
	 */
	private static final class PageLabelButton extends ShinobiButton {
		private PageLabelButton(int x, int y, int width, int height, StringTextComponent label) {
			super(x, y, width, height, label, button -> {
			}, -6642774);
			this.field_230693_o_ = false;
		}
	}
}
