/*
 * Client-side armor forge screen that shows a server-supplied snapshot in three tabs (craft,
 * upgrade, repair) and sends forge requests through ArmorForgeClientState. Drawing and hit testing
 * happen in fixed design coordinates: ShinobiFixedGuiTransform maps real mouse positions into that
 * space, and the same transform is applied to the matrix stack before anything is drawn. Every
 * tick the screen checks for an expired request and for a newer snapshot from the same session,
 * then keeps its selections valid and rebuilds the widgets. Any selection, page or tab change also
 * rebuilds all widgets, so each button's enabled state always comes from the current snapshot and
 * pending flag.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientState;
import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeSnapshot;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeScreen extends Screen {
	/**
	 * Layout constants are in design coordinates, not screen pixels; the transform scales them at
	 * render time.
	 */
	private static final int PANEL_X = 52;
	private static final int PANEL_Y = 24;
	private static final int PANEL_W = 920;
	private static final int PANEL_H = 464;
	private static final int LEFT_X = 72;
	private static final int LEFT_W = 400;
	private static final int RIGHT_X = 492;
	private static final int RIGHT_W = 460;
	private static final int CONTENT_Y = 122;
	/**
	 * Rows shown per page on the upgrade and repair tabs; the page arithmetic in the render and
	 * button builders both depend on it.
	 */
	private static final int INVENTORY_PAGE_SIZE = 5;

	private enum Tab { CRAFT, UPGRADE, REPAIR }

	/**
	 * Replaced in the tick hook when the client state holds a newer snapshot with the same session
	 * id; never null after construction.
	 */
	private ArmorForgeSnapshot snapshot;
	private Tab tab = Tab.CRAFT;
	/**
	 * Stays at this default only when the snapshot has no recipes; otherwise the constructor
	 * replaces it with the first recipe's village.
	 */
	private String selectedVillage = "leaf";
	/**
	 * An empty id means no recipe is selected, so the craft detail panel and craft button are
	 * skipped.
	 */
	private String selectedRecipeId = "";
	/**
	 * Selections use -1 for "none"; they hold the entry's inventory or slot id, not its list
	 * index, so they survive reordering between snapshots.
	 */
	private int selectedInventorySlot = -1;
	private int selectedRepairSlot = -1;
	/**
	 * Page indexes may run past the last page after a refresh; render and button building clamp
	 * them before use.
	 */
	private int upgradePage;
	private int repairPage;
	/**
	 * Footer text kept between requests; while a request is pending the footer shows a waiting
	 * message instead.
	 */
	private String requestStatus = "";
	/**
	 * Guards the close notification so ArmorForgeClientState.close() runs once even if the
	 * teardown hook is reached more than once.
	 */
	private boolean closeSent;
	/**
	 * Records whether widgets were built in the disabled state, so the tick hook can rebuild as
	 * soon as the pending flag changes.
	 */
	private boolean pendingLastTick;

	/**
	 * Rejects a null snapshot because every render and button method reads it without checks.
	 */
	public ArmorForgeScreen(ArmorForgeSnapshot snapshot) {
		super(new StringTextComponent("Armor Forge"));
		if (snapshot == null) {
			throw new IllegalArgumentException("Armor forge screen requires a snapshot.");
		}
		this.snapshot = snapshot;
		selectInitialEntries();
	}

	/**
	 * Widgets are built here, not in the constructor, because the screen's widget lists are only
	 * ready once this hook runs.
	 */
	@Override
	protected void func_231160_c_() {
		rebuildButtons();
	}

	/**
	 * Returning false keeps the game running while the forge is open.
	 */
	@Override public boolean func_231177_au__() { return false; }

	/**
	 * Runs each tick: a request the server never answered is expired using System.nanoTime, and a
	 * newer snapshot is adopted only if it belongs to the same session. Widgets are rebuilt only
	 * when one of these, or the pending flag, changed.
	 */
	@Override
	public void func_231023_e_() {
		super.func_231023_e_();
		boolean rebuild = false;
		ArmorForgeClientState.PendingRequest expired =
				ArmorForgeClientState.expirePending(System.nanoTime());
		if (expired != null) {
			requestStatus = "The server did not confirm the request. Refresh before trying again.";
			rebuild = true;
		}
		// The identity check skips a snapshot already adopted; the session check ignores snapshots
		// from another forge session that could arrive after this screen was opened.
		ArmorForgeSnapshot authoritative = ArmorForgeClientState.getSnapshot();
		if (authoritative != null && authoritative != snapshot
				&& authoritative.getSessionId().equals(snapshot.getSessionId())) {
			snapshot = authoritative;
			ArmorForgeSnapshot.ActionResult result = authoritative.getActionResult();
			// When the server sends an empty message, a default text is chosen from the success
			// flag; the word "completed" in the success text later turns the footer green.
			if (result != null) {
				requestStatus = result.getMessage().isEmpty()
						? (result.isSuccess() ? "Forge request completed." : "Forge request rejected.")
						: result.getMessage();
			}
			// Selections must be reconciled before rebuilding, since the new snapshot may no
			// longer contain the selected recipe, upgrade or repair entry.
			reconcileSelection();
			rebuild = true;
		}
		boolean pending = ArmorForgeClientState.isPending();
		// Picks up a pending flag cleared by a server response or by expiry, so disabled buttons
		// become usable again without user input.
		if (pending != pendingLastTick) {
			rebuild = true;
		}
		if (rebuild) {
			rebuildButtons();
		}
	}

	/**
	 * Teardown hook: sends the close notice once, then lets the base screen finish.
	 */
	@Override
	public void func_231164_f_() {
		if (!closeSent) {
			closeSent = true;
			ArmorForgeClientState.close();
		}
		super.func_231164_f_();
	}

	/**
	 * Clears the shown screen when a client instance exists, which reaches the teardown hook;
	 * without one it calls the hook directly so the close notice is still sent.
	 */
	private void closeForgeScreen() {
		if (field_230706_i_ != null) {
			field_230706_i_.func_147108_a(null);
		} else {
			func_231164_f_();
		}
	}

	/**
	 * Mouse coordinates are converted to design space before the base render, so hover tests match
	 * buttons placed with design coordinates.
	 */
	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		int designMouseX = (int) Math.round(transform.designX(mouseX));
		int designMouseY = (int) Math.round(transform.designY(mouseY));
		func_230446_a_(ms);
		// The translucent black fill covers the whole real screen, outside the transformed area.
		func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, 0xC8000000);
		ms.func_227860_a_();
		// Matrix push and pop around the transform keep its scaling from affecting anything drawn
		// after this screen.
		transform.apply(ms);
		renderFixed(ms, transform);
		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	/**
	 * Click and release positions are mapped into design space so the base widget hit tests line
	 * up with the design layout.
	 */
	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
		return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	/**
	 * Draws the shared frame and the left and right panels, then the active tab's content, then
	 * the footer.
	 */
	private void renderFixed(MatrixStack ms, ShinobiFixedGuiTransform transform) {
		ShinobiUi.drawPanel(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0xFFE86800);
		ShinobiUi.drawThickBorder(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0xFFE86800, 2);
		ShinobiUi.drawFittedString(ms, "ARMOR FORGE", LEFT_X, 42, 320,
				0.72F, 0.44F, 0xFFF3E2B7);
		ShinobiUi.drawFittedString(ms, "Village equipment crafting and measured reinforcement",
				LEFT_X, 67, 480, 0.39F, 0.29F, 0xFF9AA3AA);
		ShinobiUi.drawSoftPanel(ms, LEFT_X, CONTENT_Y, LEFT_W, 330);
		ShinobiUi.drawSoftPanel(ms, RIGHT_X, CONTENT_Y, RIGHT_W, 330);
		if (this.tab == Tab.CRAFT) {
			renderCraft(ms, transform);
		} else if (this.tab == Tab.UPGRADE) {
			renderUpgrade(ms, transform);
		} else {
			renderRepair(ms, transform);
		}
		// The footer shows green only if its text contains "completed" (case-insensitive); any
		// other status is orange.
		String footer = ArmorForgeClientState.isPending()
				? "Request sent. Waiting for the server..." : requestStatus;
		if (!footer.isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, footer, 512, 470, 860,
					0.38F, 0.28F, footer.toLowerCase(Locale.ROOT).contains("completed")
					? 0xFF34BA48 : 0xFFE86800);
		}
	}

	/**
	 * Left panel lists the selected village's recipes in the same sorted order addCraftButtons
	 * uses for its hitboxes, 60 units apart starting at 173. The right panel shows the selected
	 * recipe's stats and costs.
	 */
	private void renderCraft(MatrixStack ms, ShinobiFixedGuiTransform transform) {
		List<ArmorForgeSnapshot.RecipeView> villageRecipes = recipesForVillage(selectedVillage);
		ShinobiUi.drawString(ms, displayWord(selectedVillage) + " Equipment", 88, 138, 0xFFF3E2B7);
		int cardY = 173;
		for (ArmorForgeSnapshot.RecipeView recipe : villageRecipes) {
			boolean selected = recipe.getRecipeId().equals(selectedRecipeId);
			renderRowFrame(ms, cardY, 42, selected, 0xFFE86800);
			ShinobiUi.drawSlot(ms, 86, cardY, 42, 0xFFE86800, selected);
			renderItem(transform, recipe.getRegistryPath(), 91, cardY + 5, 32);
			ShinobiUi.drawFittedString(ms, itemName(recipe.getRegistryPath()), 137, cardY + 8, 312,
					0.43F, 0.29F, selected ? 0xFFF3E2B7 : 0xFFECECEC);
			ShinobiUi.drawFittedString(ms, displaySlot(recipe.getSlotId()) + "  |  "
					+ displayWord(recipe.getVariantId()), 137, cardY + 26, 312,
					0.34F, 0.26F, 0xFFECECEC);
			cardY += 60;
		}
		// If the selected id no longer resolves, only the list is drawn.
		ArmorForgeSnapshot.RecipeView selected = snapshot.findRecipe(selectedRecipeId);
		if (selected == null) {
			return;
		}
		ShinobiUi.drawCenteredFitted(ms, itemName(selected.getRegistryPath()), 722, 140, 420,
				0.56F, 0.36F, 0xFFF3E2B7);
		ShinobiUi.drawSlot(ms, 520, 178, 78, 0xFFE86800, true);
		renderItem(transform, selected.getRegistryPath(), 531, 189, 56);
		ShinobiUi.drawFittedString(ms, "BASE ARMOR  " + formatAttribute(selected.getArmor()),
				620, 190, 270, 0.46F, 0.31F, 0xFFECECEC);
		ShinobiUi.drawFittedString(ms, "TOUGHNESS  " + formatAttribute(selected.getToughness()),
				620, 211, 270, 0.40F, 0.29F, 0xFFECECEC);
		ShinobiUi.drawFittedString(ms, displaySlot(selected.getSlotId()) + " slot",
				620, 232, 270, 0.38F, 0.28F, 0xFF9AA3AA);
		renderCosts(ms, transform, selected.getCosts());
		ShinobiUi.drawCenteredFitted(ms, "Three-piece set total: 16 Leather  |  1 Iron  |  10 Wool",
				722, 380, 424, 0.36F, 0.27F, 0xFF9AA3AA);
		// A disabled reason is drawn only when the recipe is not craftable and the server supplied
		// a non-empty reason.
		if (!selected.isCraftable() && !selected.getDisabledReason().isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, selected.getDisabledReason(), 722, 404, 418,
					0.35F, 0.26F, 0xFFE86800);
		}
	}

	/**
	 * Lists one page of upgradable items and the selected item's tier and attribute preview. At
	 * maximum tier, costs are hidden and a fixed Tier IV message replaces the server reason.
	 */
	private void renderUpgrade(MatrixStack ms, ShinobiFixedGuiTransform transform) {
		List<ArmorForgeSnapshot.UpgradeView> upgrades = snapshot.getUpgrades();
		// Example: 7 entries give maxPage (7-1)/5 = 1, so page 1 shows indices 5 and 6; an empty
		// list gives 0.
		int maxPage = upgrades.isEmpty() ? 0 : (upgrades.size() - 1) / INVENTORY_PAGE_SIZE;
		upgradePage = Math.max(0, Math.min(upgradePage, maxPage));
		ShinobiUi.drawString(ms, "Armor in Main Inventory", 88, 138, 0xFFF3E2B7);
		if (upgrades.isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, "Place village armor in your main inventory or hotbar to reinforce it.",
					272, 248, 352, 0.43F, 0.30F, 0xFF9AA3AA);
			// An empty list with equipped armor gets an extra hint, since only armor in the main
			// inventory is listed here.
			if (snapshot.getEquippedArmorCount() > 0) {
				ShinobiUi.drawCenteredFitted(ms, "Unequip this item to upgrade it.",
						272, 296, 352, 0.40F, 0.28F, 0xFFE86800);
			}
			return;
		}
		int start = upgradePage * INVENTORY_PAGE_SIZE;
		int end = Math.min(upgrades.size(), start + INVENTORY_PAGE_SIZE);
		int rowY = 170;
		for (int index = start; index < end; index++) {
			ArmorForgeSnapshot.UpgradeView entry = upgrades.get(index);
			// Rows match by inventory slot, not list position, so the highlight follows the item
			// across pages.
			boolean selected = entry.getInventorySlot() == selectedInventorySlot;
			renderRowFrame(ms, rowY, 34, selected, 0xFFE8C100);
			ShinobiUi.drawSlot(ms, 86, rowY, 34,
					selected ? 0xFFE8C100 : 0xFFE86800, selected);
			ShinobiItemIconRenderer.renderItem(transform, entry.getStack(), 90, rowY + 4, 26);
			ShinobiUi.drawFittedString(ms, entry.getStack().func_200301_q().getString(), 129, rowY + 5, 316,
					0.38F, 0.27F, selected ? 0xFFF3E2B7 : 0xFFECECEC);
			ShinobiUi.drawFittedString(ms, "Inventory " + (entry.getInventorySlot() + 1)
					+ "  |  Tier " + roman(entry.getTier()), 129, rowY + 21, 316,
					0.31F, 0.24F, 0xFFECECEC);
			rowY += 43;
		}
		if (snapshot.getEquippedArmorCount() > 0) {
			ShinobiUi.drawCenteredFitted(ms, "Equipped gear must be unequipped before upgrading.",
					272, 431, 368, 0.31F, 0.24F, 0xFFE86800);
		}
		// Uses the full snapshot, not just the current page, so the detail panel may show an entry
		// from another page.
		ArmorForgeSnapshot.UpgradeView selected = snapshot.findUpgrade(selectedInventorySlot);
		if (selected == null) {
			return;
		}
		ShinobiUi.drawCenteredFitted(ms, selected.getStack().func_200301_q().getString(), 722, 140, 420,
				0.54F, 0.35F, 0xFFF3E2B7);
		ShinobiUi.drawSlot(ms, 520, 178, 78, selected.isMaximumTier() ? 0xFFE8C100 : 0xFFE86800, true);
		ShinobiItemIconRenderer.renderItem(transform, selected.getStack(), 531, 189, 56);
		String tierLine = selected.isMaximumTier()
				? "TIER " + roman(selected.getTier()) + "  |  FULLY UPGRADED"
				: "TIER " + roman(selected.getTier()) + "  ->  " + roman(selected.getNextTier());
		ShinobiUi.drawFittedString(ms, tierLine, 620, 190, 280, 0.45F, 0.30F,
				selected.isMaximumTier() ? 0xFFE8C100 : 0xFFECECEC);
		// Below maximum tier each line reads current -> next with a signed delta, e.g. "Armor  3.0
		// ->  4.0   (+1.0)".
		String armorLine = selected.isMaximumTier()
				? "Armor  " + formatAttribute(selected.getArmor())
				: attributeProgression("Armor", selected.getArmor(), selected.getNextArmor(), selected.getArmorDelta());
		ShinobiUi.drawFittedString(ms, armorLine, 620, 213, 280, 0.42F, 0.29F,
				selected.isMaximumTier() ? 0xFF9AA3AA : 0xFF34BA48);
		String toughnessLine = selected.isMaximumTier()
				? "Toughness  " + formatAttribute(selected.getToughness())
				: attributeProgression("Toughness", selected.getToughness(),
						selected.getNextToughness(), selected.getToughnessDelta());
		ShinobiUi.drawFittedString(ms, toughnessLine, 620, 232, 280, 0.40F, 0.28F,
				selected.isMaximumTier() ? 0xFF9AA3AA : 0xFF34BA48);
		if (!selected.isMaximumTier()) {
			renderCosts(ms, transform, selected.getCosts());
		}
		String reason = selected.isMaximumTier() ? "This armor has reached Tier IV."
				: selected.getDisabledReason();
		if (!reason.isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, reason, 722, 404, 416, 0.37F, 0.27F,
					selected.isMaximumTier() ? 0xFFE8C100 : 0xFFE86800);
		}
	}

	/**
	 * Same page layout as the upgrade tab, but rows match by slot id and entries include equipped
	 * armor. Full durability replaces the server reason with a fixed message.
	 */
	private void renderRepair(MatrixStack ms, ShinobiFixedGuiTransform transform) {
		List<ArmorForgeSnapshot.RepairView> repairs = snapshot.getRepairs();
		int maxPage = repairs.isEmpty() ? 0 : (repairs.size() - 1) / INVENTORY_PAGE_SIZE;
		repairPage = Math.max(0, Math.min(repairPage, maxPage));
		ShinobiUi.drawString(ms, "Village Armor in Inventory & Equipment", 88, 138, 0xFFF3E2B7);
		if (repairs.isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, "Carry or equip village armor to inspect and repair it here.",
					272, 248, 352, 0.43F, 0.30F, 0xFF9AA3AA);
			return;
		}
		int start = repairPage * INVENTORY_PAGE_SIZE;
		int end = Math.min(repairs.size(), start + INVENTORY_PAGE_SIZE);
		int rowY = 170;
		for (int index = start; index < end; index++) {
			ArmorForgeSnapshot.RepairView entry = repairs.get(index);
			boolean selected = entry.getSlotId() == selectedRepairSlot;
			renderRowFrame(ms, rowY, 34, selected, 0xFF34BA48);
			ShinobiUi.drawSlot(ms, 86, rowY, 34,
					selected ? 0xFF34BA48 : 0xFFE86800, selected);
			ShinobiItemIconRenderer.renderItem(transform, entry.getStack(), 90, rowY + 4, 26);
			ShinobiUi.drawFittedString(ms, entry.getStack().func_200301_q().getString(), 129, rowY + 4, 316,
					0.37F, 0.27F, selected ? 0xFFF3E2B7 : 0xFFECECEC);
			// A fully repaired entry shows only its maximum, e.g. "FULL 250"; otherwise "current /
			// max".
			String durability = entry.isFullyRepaired()
					? "FULL " + entry.getMaxDurability()
					: entry.getCurrentDurability() + " / " + entry.getMaxDurability();
			ShinobiUi.drawFittedString(ms, entry.getSlotLabel() + "  |  Tier "
					+ roman(entry.getTier()) + "  |  " + durability, 129, rowY + 20, 316,
					0.30F, 0.23F, entry.isFullyRepaired() ? 0xFF34BA48 : 0xFFECECEC);
			rowY += 43;
		}
		// Detail panel for the selected repair entry, found by slot id across the whole list.
		ArmorForgeSnapshot.RepairView selected = snapshot.findRepair(selectedRepairSlot);
		if (selected == null) {
			return;
		}
		ShinobiUi.drawCenteredFitted(ms, selected.getStack().func_200301_q().getString(), 722, 140, 420,
				0.54F, 0.35F, 0xFFF3E2B7);
		ShinobiUi.drawSlot(ms, 520, 178, 78,
				selected.isFullyRepaired() ? 0xFF34BA48 : 0xFFE86800, true);
		ShinobiItemIconRenderer.renderItem(transform, selected.getStack(), 531, 189, 56);
		ShinobiUi.drawFittedString(ms, "TIER " + roman(selected.getTier()) + "  |  "
				+ selected.getSlotLabel(), 620, 184, 280, 0.42F, 0.29F, 0xFFECECEC);
		ShinobiUi.drawFittedString(ms, "DURABILITY  " + selected.getCurrentDurability()
				+ " / " + selected.getMaxDurability(), 620, 206, 280, 0.39F, 0.27F,
				selected.isFullyRepaired() ? 0xFF34BA48 : 0xFFECECEC);
		ShinobiUi.drawFittedString(ms, "DAMAGE  " + selected.getDamagePercent() + "%",
				620, 226, 280, 0.37F, 0.26F,
				selected.isFullyRepaired() ? 0xFF34BA48 : 0xFFE86800);
		ShinobiUi.drawFittedString(ms, selected.isFullyRepaired()
				? "REPAIR RESULT  FULL DURABILITY"
				: "REPAIR RESULT  " + selected.getCurrentDurability() + "  ->  "
						+ selected.getResultDurability(), 620, 245, 280,
				0.35F, 0.25F, 0xFF34BA48);
		renderCosts(ms, transform, selected.getCosts());
		String reason = selected.isFullyRepaired()
				? "This armor is already at full durability."
				: selected.getDisabledReason();
		if (!reason.isEmpty()) {
			ShinobiUi.drawCenteredFitted(ms, reason, 722, 404, 418, 0.35F, 0.26F,
					selected.isFullyRepaired() ? 0xFF34BA48 : 0xFFE86800);
		}
	}

	/**
	 * Shows at most four costs in a 2x2 grid; index 3 gives column 1, row 1, so x = 520 + 202 =
	 * 722 and y = 286 + 43 = 329. Green or red depends on the affordable flag.
	 */
	private void renderCosts(MatrixStack ms, ShinobiFixedGuiTransform transform,
			List<ArmorForgeSnapshot.MaterialView> costs) {
		ShinobiUi.drawString(ms, "MATERIAL COST", 520, 268, 0xFFF3E2B7);
		if (costs.isEmpty()) {
			ShinobiUi.drawFittedString(ms, "No materials required.", 520, 293, 404,
					0.36F, 0.26F, 0xFF9AA3AA);
			return;
		}
		// Costs past the fourth are not drawn.
		int count = Math.min(costs.size(), 4);
		for (int index = 0; index < count; index++) {
			ArmorForgeSnapshot.MaterialView cost = costs.get(index);
			int column = index % 2;
			int row = index / 2;
			int x = 520 + column * 202;
			int rowY = 286 + row * 43;
			ShinobiUi.drawSlot(ms, x, rowY, 34,
					cost.isAffordable() ? 0xFF34BA48 : 0xFFBA3434, false);
			renderItem(transform, cost.getItemId(), x + 4, rowY + 4, 26);
			ShinobiUi.drawFittedString(ms, materialName(cost.getKind()), x + 45, rowY + 4, 145,
					0.40F, 0.28F, 0xFFECECEC);
			ShinobiUi.drawFittedString(ms, cost.getAvailable() + " / " + cost.getRequired(),
					x + 45, rowY + 20, 145, 0.34F, 0.26F,
					cost.isAffordable() ? 0xFF34BA48 : 0xFFBA3434);
		}
	}

	/**
	 * Clears and recreates every widget from current state. Action buttons are disabled while a
	 * request is pending or once the snapshot is terminal; Close and the tab buttons stay enabled.
	 */
	private void rebuildButtons() {
		this.field_230710_m_.clear();
		this.field_230705_e_.clear();
		boolean available = !ArmorForgeClientState.isPending() && !snapshot.isTerminal();
		// Stores the disabled state used here for the tick hook's change check; a terminal
		// snapshot also counts as disabled.
		pendingLastTick = !available;
		func_230480_a_(new ShinobiButton(878, 40, 74, 21, new StringTextComponent("Close"),
				button -> closeForgeScreen(), 0xFF9AA3AA));
		// Refresh sends no target, slot -1 and tier 0.
		ShinobiButton refresh = new ShinobiButton(794, 40, 76, 21, new StringTextComponent("Refresh"),
				button -> send(ArmorForgeNetwork.Action.REFRESH, "", -1, 0), 0xFF38B6FF);
		refresh.field_230693_o_ = available;
		func_230480_a_(refresh);
		ShinobiButton craftTab = new ShinobiButton(72, 92, 112, 26, new StringTextComponent("Craft Armor"),
				button -> switchTab(Tab.CRAFT), tab == Tab.CRAFT ? 0xFFE86800 : 0xFF9AA3AA);
		ShinobiButton upgradeTab = new ShinobiButton(190, 92, 112, 26, new StringTextComponent("Upgrade Gear"),
				button -> switchTab(Tab.UPGRADE), tab == Tab.UPGRADE ? 0xFFE8C100 : 0xFF9AA3AA);
		ShinobiButton repairTab = new ShinobiButton(308, 92, 112, 26, new StringTextComponent("Repair Gear"),
				button -> switchTab(Tab.REPAIR), tab == Tab.REPAIR ? 0xFF34BA48 : 0xFF9AA3AA);
		func_230480_a_(craftTab);
		func_230480_a_(upgradeTab);
		func_230480_a_(repairTab);
		// Only the active tab's widgets are added, so hitboxes of hidden tabs cannot take clicks.
		if (tab == Tab.CRAFT) {
			addCraftButtons(available);
		} else if (tab == Tab.UPGRADE) {
			addUpgradeButtons(available);
		} else {
			addRepairButtons(available);
		}
	}

	/**
	 * Village buttons are placed 100 units apart starting at 438 in villages() order. Row hitboxes
	 * must stay in step with renderCraft's row offsets, or clicks would select the wrong recipe.
	 */
	private void addCraftButtons(boolean available) {
		List<String> villages = villages();
		int villageX = 438;
		for (String village : villages) {
			ShinobiButton button = new ShinobiButton(villageX, 92, 94, 26,
					new StringTextComponent(displayWord(village)),
					pressed -> selectVillage(village),
					village.equals(selectedVillage) ? 0xFFE86800 : 0xFF9AA3AA);
			func_230480_a_(button);
			villageX += 100;
		}
		int rowY = 173;
		for (ArmorForgeSnapshot.RecipeView recipe : recipesForVillage(selectedVillage)) {
			Button button = new RowHitbox(86, rowY, 372, 42,
					pressed -> selectRecipe(recipe.getRecipeId()));
			func_230480_a_(button);
			rowY += 60;
		}
		// The craft button exists only when a recipe is selected and is enabled only if it is also
		// craftable.
		ArmorForgeSnapshot.RecipeView selected = snapshot.findRecipe(selectedRecipeId);
		if (selected != null) {
			ShinobiButton craft = new ShinobiButton(520, 424, 404, 26, new StringTextComponent("Craft Selected Piece"),
					pressed -> send(ArmorForgeNetwork.Action.CRAFT, selected.getRecipeId(), -1, 0), 0xFFE86800);
			craft.field_230693_o_ = available && selected.isCraftable();
			func_230480_a_(craft);
		}
	}

	/**
	 * Clamps the upgrade page, adds invisible hitboxes over that page's rows, and adds paging
	 * buttons only when there is more than one page.
	 */
	private void addUpgradeButtons(boolean available) {
		List<ArmorForgeSnapshot.UpgradeView> upgrades = snapshot.getUpgrades();
		int maxPage = upgrades.isEmpty() ? 0 : (upgrades.size() - 1) / INVENTORY_PAGE_SIZE;
		upgradePage = Math.max(0, Math.min(upgradePage, maxPage));
		int start = upgradePage * INVENTORY_PAGE_SIZE;
		int end = Math.min(upgrades.size(), start + INVENTORY_PAGE_SIZE);
		int rowY = 170;
		for (int index = start; index < end; index++) {
			ArmorForgeSnapshot.UpgradeView entry = upgrades.get(index);
			Button button = new RowHitbox(86, rowY, 372, 34,
					pressed -> selectUpgrade(entry.getInventorySlot()));
			func_230480_a_(button);
			rowY += 43;
		}
		if (maxPage > 0) {
			ShinobiButton previous = new ShinobiButton(88, 400, 82, 22, new StringTextComponent("Previous"),
					pressed -> changeUpgradePage(-1), 0xFF9AA3AA);
			// Previous and Next are disabled at the ends, which keeps the page within 0..maxPage.
			previous.field_230693_o_ = upgradePage > 0;
			func_230480_a_(previous);
			ShinobiButton next = new ShinobiButton(374, 400, 82, 22, new StringTextComponent("Next"),
					pressed -> changeUpgradePage(1), 0xFF9AA3AA);
			next.field_230693_o_ = upgradePage < maxPage;
			func_230480_a_(next);
		}
		// No upgrade button is added at maximum tier. The request carries the item id with its
		// namespace removed, the inventory slot, and the tier currently shown, as the expected
		// tier.
		ArmorForgeSnapshot.UpgradeView selected = snapshot.findUpgrade(selectedInventorySlot);
		if (selected != null && !selected.isMaximumTier()) {
			ShinobiButton upgrade = new ShinobiButton(520, 424, 404, 26,
					new StringTextComponent("Upgrade to Tier " + roman(selected.getNextTier())),
					pressed -> send(ArmorForgeNetwork.Action.UPGRADE,
							registryPath(selected.getRegistryPath()), selected.getInventorySlot(),
							selected.getTier()), 0xFFE8C100);
			upgrade.field_230693_o_ = available && selected.isUpgradeable();
			func_230480_a_(upgrade);
		}
	}

	/**
	 * Mirrors addUpgradeButtons for repair entries, keyed by slot id.
	 */
	private void addRepairButtons(boolean available) {
		List<ArmorForgeSnapshot.RepairView> repairs = snapshot.getRepairs();
		int maxPage = repairs.isEmpty() ? 0 : (repairs.size() - 1) / INVENTORY_PAGE_SIZE;
		repairPage = Math.max(0, Math.min(repairPage, maxPage));
		int start = repairPage * INVENTORY_PAGE_SIZE;
		int end = Math.min(repairs.size(), start + INVENTORY_PAGE_SIZE);
		int rowY = 170;
		for (int index = start; index < end; index++) {
			ArmorForgeSnapshot.RepairView entry = repairs.get(index);
			Button button = new RowHitbox(86, rowY, 372, 34, pressed -> selectRepair(entry.getSlotId()));
			func_230480_a_(button);
			rowY += 43;
		}
		if (maxPage > 0) {
			ShinobiButton previous = new ShinobiButton(88, 400, 82, 22, new StringTextComponent("Previous"),
					pressed -> changeRepairPage(-1), 0xFF9AA3AA);
			previous.field_230693_o_ = repairPage > 0;
			func_230480_a_(previous);
			ShinobiButton next = new ShinobiButton(374, 400, 82, 22, new StringTextComponent("Next"),
					pressed -> changeRepairPage(1), 0xFF9AA3AA);
			next.field_230693_o_ = repairPage < maxPage;
			func_230480_a_(next);
		}
		ArmorForgeSnapshot.RepairView selected = snapshot.findRepair(selectedRepairSlot);
		if (selected != null) {
			ShinobiButton repair = new ShinobiButton(520, 424, 404, 26,
					new StringTextComponent(selected.isFullyRepaired()
							? "Armor Is Fully Repaired" : "Repair Selected Gear"),
					pressed -> send(ArmorForgeNetwork.Action.REPAIR,
							registryPath(selected.getRegistryPath()), selected.getSlotId(),
							selected.getTier()), 0xFF34BA48);
			// Enabled only when the entry is damaged, the server marks it repairable, and no
			// request is pending.
			repair.field_230693_o_ = available && !selected.isFullyRepaired()
					&& selected.isRepairable();
			func_230480_a_(repair);
		}
	}

	/**
	 * ArmorForgeClientState.send returns false when a request is already pending; either way the
	 * status is updated and widgets are rebuilt so buttons reflect the new pending state.
	 */
	private void send(ArmorForgeNetwork.Action action, String targetId, int inventorySlot, int expectedTier) {
		if (ArmorForgeClientState.send(action, targetId, inventorySlot, expectedTier)) {
			requestStatus = "Request sent. Waiting for the server...";
		} else {
			requestStatus = "Another forge request is already pending.";
		}
		rebuildButtons();
	}

	/**
	 * Reconciles before rebuilding so the new tab never builds buttons for a selection the
	 * snapshot no longer holds.
	 */
	private void switchTab(Tab tab) {
		this.tab = tab;
		reconcileSelection();
		rebuildButtons();
	}

	/**
	 * Selects the first recipe of the village in sorted order, or none if the village has no
	 * recipes.
	 */
	private void selectVillage(String village) {
		this.selectedVillage = village;
		List<ArmorForgeSnapshot.RecipeView> recipes = recipesForVillage(village);
		this.selectedRecipeId = recipes.isEmpty() ? "" : recipes.get(0).getRecipeId();
		rebuildButtons();
	}

	private void selectRecipe(String recipeId) {
		this.selectedRecipeId = recipeId;
		rebuildButtons();
	}

	private void selectUpgrade(int inventorySlot) {
		this.selectedInventorySlot = inventorySlot;
		rebuildButtons();
	}

	private void selectRepair(int slotId) {
		this.selectedRepairSlot = slotId;
		rebuildButtons();
	}

	/**
	 * Only the lower bound is clamped here; the upper bound comes from the disabled Next button
	 * and the clamp in the render and button builders. The first entry of the new page becomes the
	 * selection.
	 */
	private void changeUpgradePage(int delta) {
		upgradePage = Math.max(0, upgradePage + delta);
		int start = upgradePage * INVENTORY_PAGE_SIZE;
		List<ArmorForgeSnapshot.UpgradeView> upgrades = snapshot.getUpgrades();
		if (start < upgrades.size()) {
			selectedInventorySlot = upgrades.get(start).getInventorySlot();
		}
		rebuildButtons();
	}

	/**
	 * Same as changeUpgradePage, applied to the repair list and slot ids.
	 */
	private void changeRepairPage(int delta) {
		repairPage = Math.max(0, repairPage + delta);
		int start = repairPage * INVENTORY_PAGE_SIZE;
		List<ArmorForgeSnapshot.RepairView> repairs = snapshot.getRepairs();
		if (start < repairs.size()) {
			selectedRepairSlot = repairs.get(start).getSlotId();
		}
		rebuildButtons();
	}

	/**
	 * Uses the first entry of each snapshot list in snapshot order; lists that are empty leave the
	 * field defaults in place.
	 */
	private void selectInitialEntries() {
		if (!snapshot.getRecipes().isEmpty()) {
			ArmorForgeSnapshot.RecipeView first = snapshot.getRecipes().get(0);
			selectedVillage = first.getVillageId();
			selectedRecipeId = first.getRecipeId();
		}
		if (!snapshot.getUpgrades().isEmpty()) {
			selectedInventorySlot = snapshot.getUpgrades().get(0).getInventorySlot();
		}
		if (!snapshot.getRepairs().isEmpty()) {
			selectedRepairSlot = snapshot.getRepairs().get(0).getSlotId();
		}
	}

	/**
	 * Keeps each selection valid for the current snapshot. A missing recipe falls back to the
	 * first sorted recipe in the current village, or to the snapshot's first recipe and its
	 * village if that village has none. A missing upgrade or repair falls back to the first entry,
	 * or -1, and resets its page.
	 */
	private void reconcileSelection() {
		if (snapshot.findRecipe(selectedRecipeId) == null) {
			List<ArmorForgeSnapshot.RecipeView> recipes = recipesForVillage(selectedVillage);
			if (recipes.isEmpty() && !snapshot.getRecipes().isEmpty()) {
				ArmorForgeSnapshot.RecipeView first = snapshot.getRecipes().get(0);
				selectedVillage = first.getVillageId();
				selectedRecipeId = first.getRecipeId();
			} else {
				selectedRecipeId = recipes.isEmpty() ? "" : recipes.get(0).getRecipeId();
			}
		}
		if (snapshot.findUpgrade(selectedInventorySlot) == null) {
			selectedInventorySlot = snapshot.getUpgrades().isEmpty()
					? -1 : snapshot.getUpgrades().get(0).getInventorySlot();
			upgradePage = 0;
		}
		if (snapshot.findRepair(selectedRepairSlot) == null) {
			selectedRepairSlot = snapshot.getRepairs().isEmpty()
					? -1 : snapshot.getRepairs().get(0).getSlotId();
			repairPage = 0;
		}
	}

	/**
	 * LinkedHashSet drops duplicate village ids and keeps first-seen order, which fixes the order
	 * of the village buttons.
	 */
	private List<String> villages() {
		Set<String> ids = new LinkedHashSet<>();
		for (ArmorForgeSnapshot.RecipeView recipe : snapshot.getRecipes()) {
			ids.add(recipe.getVillageId());
		}
		return new ArrayList<>(ids);
	}

	/**
	 * Sorting by recipe id gives renderCraft and addCraftButtons the same order, so each hitbox
	 * covers the card drawn at its position.
	 */
	private List<ArmorForgeSnapshot.RecipeView> recipesForVillage(String village) {
		List<ArmorForgeSnapshot.RecipeView> matches = new ArrayList<>();
		for (ArmorForgeSnapshot.RecipeView recipe : snapshot.getRecipes()) {
			if (recipe.getVillageId().equals(village)) {
				matches.add(recipe);
			}
		}
		Collections.sort(matches, Comparator.comparing(ArmorForgeSnapshot.RecipeView::getRecipeId));
		return matches;
	}

	/**
	 * Draws a row background at fixed x 86 and width 372, the same bounds as the row hitboxes;
	 * selected rows get a brighter gradient and a glow in the tab's accent colour.
	 */
	private static void renderRowFrame(MatrixStack ms, int y, int height, boolean selected, int accent) {
		int top = selected ? 0xE0171D24 : 0xD00C1118;
		int bottom = selected ? 0xEA090D12 : 0xC4070A0F;
		ShinobiUi.drawGradient(ms, 86, y, 372, height, top, bottom);
		ShinobiUi.drawBorder(ms, 86, y, 372, height, selected ? accent : 0xFF304344);
		if (selected) {
			ShinobiUi.drawGlowBorder(ms, 86, y, 372, height, accent, 1);
		}
	}

	/**
	 * Exceptions from the icon renderer are swallowed so an unknown or malformed id leaves an
	 * empty slot instead of breaking the render.
	 */
	private static void renderItem(ShinobiFixedGuiTransform transform, String itemId, int x, int y, int size) {
		try {
			ShinobiItemIconRenderer.renderItemPath(transform, itemId, x, y, size);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Uses the registry item's display name; if the id does not parse or has no item, falls back
	 * to a formatted path, e.g. "modid:leaf_vest" becomes "Leaf Vest".
	 */
	private static String itemName(String itemId) {
		try {
			Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
			if (item != null) {
				return new ItemStack(item).func_200301_q().getString();
			}
		} catch (RuntimeException ignored) {
		}
		return displayWord(registryPath(itemId));
	}

	/**
	 * Returns the text after the first colon, or the whole id if there is none; null gives "".
	 */
	private static String registryPath(String itemId) {
		if (itemId == null) {
			return "";
		}
		int separator = itemId.indexOf(':');
		return separator >= 0 ? itemId.substring(separator + 1) : itemId;
	}

	/**
	 * Three slot ids get custom labels; any other id is only title-cased.
	 */
	private static String displaySlot(String id) {
		if ("head".equals(id)) {
			return "Headband";
		}
		if ("chest".equals(id)) {
			return "Jacket";
		}
		if ("feet".equals(id)) {
			return "Lower Body";
		}
		return displayWord(id);
	}

	private static String materialName(String kind) {
		if ("chakra_ore".equals(kind)) {
			return "Chakra Ore";
		}
		return displayWord(kind);
	}

	/**
	 * Underscores become spaces and each word's first letter is upper-cased, with the rest
	 * unchanged, e.g. "chakra_ore" becomes "Chakra Ore". Empty words from repeated underscores are
	 * skipped.
	 */
	private static String displayWord(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		String[] words = value.replace('_', ' ').split(" ");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(Character.toUpperCase(word.charAt(0)));
			if (word.length() > 1) {
				result.append(word.substring(1));
			}
		}
		return result.toString();
	}

	private static String attributeProgression(String label, double current, double next,
			double delta) {
		return label + "  " + formatAttribute(current) + "  ->  " + formatAttribute(next)
				+ "   (" + formatSigned(delta) + ")";
	}

	/**
	 * Non-negative values get a plus sign, so 1.5 gives "+1.5" and 0 gives "+0.0"; negatives keep
	 * their own minus.
	 */
	private static String formatSigned(double value) {
		return (value >= 0.0D ? "+" : "") + formatAttribute(value);
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale; values are
	 * rounded to one decimal.
	 */
	private static String formatAttribute(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * Tiers 1 to 4 map to numerals; any other value is shown in decimal, e.g. 5 gives "5".
	 */
	private static String roman(int tier) {
		switch (tier) {
			case 1:
				return "I";
			case 2:
				return "II";
			case 3:
				return "III";
			case 4:
				return "IV";
			default:
				return Integer.toString(tier);
		}
	}

	/**
	 * Button with an empty label whose render method draws nothing, so it is an invisible click
	 * area over a list row drawn by renderRowFrame.
	 */
	private static final class RowHitbox extends Button {
		private RowHitbox(int x, int y, int width, int height, Button.IPressable action) {
			super(x, y, width, height, new StringTextComponent(""), action);
		}

		@Override
		public void func_230431_b_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		}
	}
}
