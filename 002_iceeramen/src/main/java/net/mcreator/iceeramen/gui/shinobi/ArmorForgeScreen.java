/*
 * Client-only screen that shows the Armor Forge as a parchment scroll and turns clicks into forge
 * requests. Each frame, renderCanvas draws the shell and the tab row, then hands off to one of
 * three tab renderers. Those renderers read the current ArmorForgeSnapshot and pass CRAFT,
 * UPGRADE, REPAIR or REFRESH actions to ArmorForgeClientState through send. On every call, the
 * overridden update hook polls that client state for a timed-out request or a newer snapshot from
 * the same session. When a newer snapshot arrives it is swapped in and reconcileSelection repairs
 * the four selection fields that all tabs share. Closing notifies the client state once.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientState;
import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeNetwork;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Armor Forge as a scroll document laid over the village workshop: a roller header, three
 * tabs (Craft / Upgrade / Repair), compact village-icon chips to choose a village when crafting,
 * a recipe/selection column, and a detail panel resolved from the server snapshot.
 */
@OnlyIn(Dist.CLIENT)
public final class ArmorForgeScreen extends ScrollScreen {
    /** Selected chip style for the village picker. */
    private static final ScrollWidgets.Style CHIP_ON = new ScrollWidgets.Style(
            0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4);

    /**
     * Replaced only by the update hook, and only with a snapshot whose session id matches this
     * one.
     */
    private ArmorForgeSnapshot snapshot;
    private Tab tab = Tab.CRAFT;
    /**
     * Default village used when the snapshot has no recipes; selectInitialEntries overwrites it
     * with the first recipe's village otherwise.
     */
    private String selectedVillage = "leaf";
    private String selectedRecipeId = "";
    /**
     * Stays -1 until the snapshot offers an upgrade row; reconcileSelection resets it to -1 when
     * the upgrade list becomes empty.
     */
    private int selectedInventorySlot = -1;
    private int selectedRepairSlot = -1;
    /**
     * Footer text shown when no request is pending; statusGood picks green over red for it.
     */
    private String requestStatus = "";
    private boolean statusGood;
    /**
     * Guards the close notice so ArmorForgeClientState.close runs once, even if the close hook is
     * entered more than once.
     */
    private boolean closeSent;

    public ArmorForgeScreen(ArmorForgeSnapshot snapshot) {
        super(new StringTextComponent("Armor Forge"));
        // Rejecting null up front lets every render and reconcile path dereference the snapshot
        // without checks.
        if (snapshot == null) {
            throw new IllegalArgumentException("Armor forge screen requires a snapshot.");
        }
        this.snapshot = snapshot;
        selectInitialEntries();
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        // A pending request that has waited too long is cleared by the client state and handed
        // back here, so the footer can ask the player to refresh.
        ArmorForgeClientState.PendingRequest expired =
                ArmorForgeClientState.expirePending(System.nanoTime());
        if (expired != null) {
            requestStatus = "The server did not confirm the request. Refresh before trying again.";
            statusGood = false;
        }

        ArmorForgeSnapshot authoritative = ArmorForgeClientState.getSnapshot();
        // The reference check keeps one snapshot from being processed on every call; otherwise its
        // action result would rewrite the footer each time. The session check keeps a snapshot
        // from another forge session out of this screen.
        if (authoritative != null && authoritative != snapshot
                && authoritative.getSessionId().equals(snapshot.getSessionId())) {
            snapshot = authoritative;
            ArmorForgeSnapshot.ActionResult result = authoritative.getActionResult();
            if (result != null) {
                // An empty server message falls back to a generic line chosen by the success flag.
                requestStatus = result.getMessage().isEmpty()
                        ? (result.isSuccess() ? "Forge request completed." : "Forge request rejected.")
                        : result.getMessage();
                statusGood = result.isSuccess();
            }
            // The new snapshot may have dropped the selected recipe, inventory slot or repair
            // slot, so the selections are re-checked right after the swap.
            reconcileSelection();
        }
    }

    @Override
    public void func_231164_f_() {
        if (!closeSent) {
            closeSent = true;
            ArmorForgeClientState.close();
        }
        super.func_231164_f_();
    }

    /**
     * With a client reference present, closing goes through that reference with null. Without one,
     * the close hook runs directly so the close notice is still sent.
     */
    private void closeForgeScreen() {
        if (field_230706_i_ != null) {
            field_230706_i_.func_147108_a(null);
        } else {
            func_231164_f_();
        }
    }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;

        // Scroll shell: rollers, a dim field behind the body, then the body itself.
        ScrollKit.roller(ms, 30, 14, 900);
        ScrollKit.roller(ms, 30, 510, 900);
        ScrollDraw.fill(ms, 43, 29, 880, 488, 0x40281408);
        ScrollKit.scrollBody(ms, 40, 26, 880, 488);

        ScrollText.draw(ms, ScrollText.Face.LABEL, "WORKSHOP \u00b7 VILLAGE ARMORY",
                60, 42, 0xFFA82E24);
        ScrollText.draw(ms, ScrollText.Face.TITLE, "Armor Forge",
                60, 55, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "Village equipment crafting and measured reinforcement",
                372, 62, 348, 0xFF4A3B2A);

        // Action buttons are offered only when no request is in flight and the snapshot is not
        // terminal. This flag is passed into each tab renderer.
        boolean available = !ArmorForgeClientState.isPending() && !snapshot.isTerminal();
        if (ScrollWidgets.button(ui, "af.close", 830, 42,
                70, 20, ScrollWidgets.QUIET, "CLOSE", 8)) {
            closeForgeScreen();
        }
        if (ScrollWidgets.button(ui, "af.refresh", 750,
                42, 74, 20, ScrollWidgets.QUIET, "REFRESH",
                (available ? 0 : 2) | 8)) {
            // Refresh carries no target, slot -1 and tier 0, because it names no item.
            send(ArmorForgeNetwork.Action.REFRESH, "", -1, 0);
        }

        tabs(ui);

        ScrollKit.card(ms, 60, 114, 300, 360);
        ScrollKit.washi(ms, 372, 114, 528, 360);
        ScrollDraw.frame(ms, 372, 114, 528, 360, 1, ScrollPalette.PAPER_LINE);

        if (tab == Tab.CRAFT) {
            renderCraft(ui, available);
        } else if (tab == Tab.UPGRADE) {
            renderUpgrade(ui, available);
        } else {
            renderRepair(ui, available);
        }

        // While a request is pending, the fixed waiting text and muted colour take priority over
        // any stored status.
        String footer = ArmorForgeClientState.isPending()
                ? "Request sent. Waiting for the server..." : requestStatus;
        if (!footer.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, footer, 820),
                    480, 484,
                    ArmorForgeClientState.isPending() ? 0xFF6E5B42 : (statusGood ? 0xFF3E7B4A : 0xFF7A1C16));
        }
    }

    private void tabs(ScrollUi ui) {
        // Tabs sit 118 pixels apart, each 112 wide: 60, 178 and 296, leaving a 6-pixel gap between
        // them.
        ArmorForgeScreen.Tab[] order = {ArmorForgeScreen.Tab.CRAFT, ArmorForgeScreen.Tab.UPGRADE, ArmorForgeScreen.Tab.REPAIR};
        for (int i = 0; i < order.length; i++) {
            ArmorForgeScreen.Tab t = order[i];
            boolean on = t == tab;
            ScrollWidgets.Style style = !on ? ScrollWidgets.QUIET
                    : (t == ArmorForgeScreen.Tab.CRAFT ? ScrollWidgets.SEAL
                    : (t == ArmorForgeScreen.Tab.UPGRADE ? ScrollWidgets.GOLD_BTN : ScrollWidgets.LEAF_BTN));
            int x = 60 + i * 118;
            if (ScrollWidgets.button(ui, "af.tab." + t.name().toLowerCase(Locale.ROOT), x,
                    86, 112, 22, style, t.label,
                    8 | (on ? 1 : 0))) {
                switchTab(t);
            }
        }

        // Village chips only exist on the Craft tab, because upgrades and repairs work on items
        // already held.
        if (tab != ArmorForgeScreen.Tab.CRAFT) {
            return;
        }
        // Chips run left to right from x 422. Each is the label's text width plus 34 (room for the
        // icon), with 4 pixels between chips.
        int x = 422;
        for (String village : villages()) {
            String label = displayWord(village).toUpperCase(Locale.ROOT);
            int w = ScrollText.width(ScrollText.Face.BODY, label) + 34;
            boolean on = village.equals(selectedVillage);
            if (ScrollWidgets.iconButton(ui, "af.village." + village, x, 86,
                    w, 22, on ? CHIP_ON : ScrollWidgets.QUIET,
                    "iceeramen:textures/gui/village_icons/" + village + ".png", label,
                    8 | (on ? 1 : 0))) {
                selectVillage(village);
            }
            x += w + 4;
        }
    }

    /**
     * Lists the selected village's recipes in a scroll column, then shows details for the selected
     * recipe. A recipe that is not found leaves the detail panel empty.
     */
    private void renderCraft(ScrollUi ui, boolean available) {
        MatrixStack ms = ui.ms;
        List<ArmorForgeSnapshot.RecipeView> villageRecipes = recipesForVillage(selectedVillage);

        ScrollText.draw(ms, ScrollText.Face.BODY,
                (displayWord(selectedVillage) + " Equipment").toUpperCase(Locale.ROOT),
                68, 124, 0xFF6E5B42);

        // Each recipe card takes 52 pixels (a 48-pixel card plus a 4-pixel gap), so three recipes
        // give 156 pixels of content in a 300-pixel viewport. The returned offset shifts every
        // card up.
        int off = ScrollWidgets.beginScroll(ui, "af.craft", 68, 140,
                284, 300, villageRecipes.size() * 52);
        int cardY = 140 - off;
        for (ArmorForgeSnapshot.RecipeView recipe : villageRecipes) {
            boolean selected = recipe.getRecipeId().equals(selectedRecipeId);
            // rowFrame registers the card's click region under the same id that ui.clicked checks
            // a few lines below.
            rowFrame(ui, "af.recipe." + recipe.getRecipeId(), cardY, 48,
                    selected, 0xFFA82E24);
            ScrollIcons.draw(ms, ui.canvas, recipe.getRegistryPath(),
                    75, cardY + 7, 34);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, itemName(recipe.getRegistryPath()),
                    118, cardY + 9, 218, 0xFF2A2118);
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    (displaySlot(recipe.getSlotId()) + "  |  " + displayWord(recipe.getVariantId()))
                            .toUpperCase(Locale.ROOT),
                    118, cardY + 28, 218, 0xFF6E5B42);
            if (ui.clicked("af.recipe." + recipe.getRecipeId())) {
                selectRecipe(recipe.getRecipeId());
            }
            cardY += 52;
        }
        ScrollWidgets.endScroll(ui, "af.craft");

        // The detail panel looks the recipe up in the whole snapshot, not just the village list.
        ArmorForgeSnapshot.RecipeView selected = snapshot.findRecipe(selectedRecipeId);
        if (selected == null) {
            return;
        }
        detailHead(ui, itemName(selected.getRegistryPath()), 0xFFA82E24);
        ScrollIcons.draw(ms, ui.canvas, selected.getRegistryPath(),
                398, 160, 52);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, "BASE ARMOR  " + formatAttribute(selected.getArmor()),
                476, 154,
                408, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "TOUGHNESS  " + formatAttribute(selected.getToughness()),
                476, 174,
                408, 0xFF4A3B2A);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, displaySlot(selected.getSlotId()) + " slot",
                476, 190,
                408, 0xFF6E5B42);
        renderCosts(ui, selected.getCosts());
        // The set-total line appears only when the village has at least two slots with costs.
        String note = setTotal(selected);
        if (!note.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, note, 496),
                    636, 340, 0xFF6E5B42);
        }

        // The reason line is drawn only when the recipe cannot be crafted and the server gave a
        // reason.
        if (!selected.isCraftable() && !selected.getDisabledReason().isEmpty()) {
            reason(ms, selected.getDisabledReason(), 0xFF7A1C16);
        }
        if (ScrollWidgets.button(ui, "af.craft.go", 388, 428,
                496, 28, ScrollWidgets.SEAL, "CRAFT SELECTED PIECE",
                available && selected.isCraftable() ? 0 : 2)) {
            // Crafting sends the recipe id with slot -1 and tier 0. The server finds the recipe by
            // id alone.
            send(ArmorForgeNetwork.Action.CRAFT, selected.getRecipeId(), -1, 0);
        }
    }

    /**
     * Lists armor in the main inventory that can be reinforced, then shows the selected piece's
     * current and next tier stats. Equipped pieces are counted but not listed.
     */
    private void renderUpgrade(ScrollUi ui, boolean available) {
        MatrixStack ms = ui.ms;
        List<ArmorForgeSnapshot.UpgradeView> upgrades = snapshot.getUpgrades();
        ScrollText.draw(ms, ScrollText.Face.BODY, "ARMOR IN MAIN INVENTORY",
                68, 124, 0xFF6E5B42);
        if (upgrades.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Place village armor in your main inventory or hotbar to reinforce it.",
                    76, 174, 268, 11, 4, 0xFF6E5B42);
            // A non-zero equipped count means village armor exists but is worn, so the player is
            // told to take it off.
            if (snapshot.getEquippedArmorCount() > 0) {
                ScrollText.drawWrapped(ms, ScrollText.Face.BODY, "Unequip this item to upgrade it.",
                        76, 224, 268, 11, 2, 0xFF7A1C16);
            }
            return;
        }

        // Upgrade rows take 44 pixels each: a 40-pixel frame plus a 4-pixel gap.
        int off = ScrollWidgets.beginScroll(ui, "af.upgrade", 68, 140,
                284, 300, upgrades.size() * 44);
        int rowY = 140 - off;
        for (ArmorForgeSnapshot.UpgradeView entry : upgrades) {
            boolean selected = entry.getInventorySlot() == selectedInventorySlot;
            rowFrame(ui, "af.inv." + entry.getInventorySlot(), rowY, 40, selected, 0xFF9C7420);
            ScrollIcons.drawStack(ms, ui.canvas, entry.getStack(),
                    74, rowY + 6, 28);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, entry.getStack().func_200301_q().getString(),
                    110, rowY + 6, 226, 0xFF2A2118);
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    ("Inventory " + (entry.getInventorySlot() + 1) + "  |  Tier " + roman(entry.getTier()))
                            .toUpperCase(Locale.ROOT),
                    110, rowY + 24, 226,
                    entry.isMaximumTier() ? 0xFF9C7420 : 0xFF6E5B42);
            if (ui.clicked("af.inv." + entry.getInventorySlot())) {
                selectedInventorySlot = entry.getInventorySlot();
            }
            rowY += 44;
        }
        ScrollWidgets.endScroll(ui, "af.upgrade");

        if (snapshot.getEquippedArmorCount() > 0) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, "Equipped gear must be unequipped before upgrading.",
                            276), 210, 456,
                    0xFF7A1C16);
        }

        // A slot of -1 or one missing from this snapshot leaves the detail panel empty.
        ArmorForgeSnapshot.UpgradeView selected = snapshot.findUpgrade(selectedInventorySlot);
        if (selected == null) {
            return;
        }
        detailHead(ui, selected.getStack().func_200301_q().getString(),
                selected.isMaximumTier() ? 0xFFD4A83A : 0xFF9C7420);
        ScrollIcons.drawStack(ms, ui.canvas, selected.getStack(),
                400, 162, 48);

        // Maximum-tier pieces show only their current values. Other pieces show current -> next
        // with deltas, e.g. Armor 2.0 -> 2.5 (+0.5).
        String tierLine = selected.isMaximumTier()
                ? "TIER " + roman(selected.getTier()) + "  |  FULLY UPGRADED"
                : "TIER " + roman(selected.getTier()) + "  ->  " + roman(selected.getNextTier());
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, tierLine,
                476, 154,
                408,
                selected.isMaximumTier() ? 0xFF9C7420 : 0xFF7A1C16);
        String armorLine = selected.isMaximumTier()
                ? "Armor  " + formatAttribute(selected.getArmor())
                : attributeProgression("Armor", selected.getArmor(), selected.getNextArmor(),
                selected.getArmorDelta());
        String toughnessLine = selected.isMaximumTier()
                ? "Toughness  " + formatAttribute(selected.getToughness())
                : attributeProgression("Toughness", selected.getToughness(), selected.getNextToughness(),
                selected.getToughnessDelta());
        String durabilityLine = selected.isMaximumTier()
                ? "Durability  " + selected.getCurrentDurability() + " / " + selected.getMaximumDurability()
                : "Durability  " + selected.getCurrentDurability() + " / " + selected.getMaximumDurability()
                + "  ->  " + selected.getNextCurrentDurability() + " / " + selected.getNextMaximumDurability()
                + "  (+" + selected.getMaximumDurabilityDelta() + " max)";
        int statColor = selected.isMaximumTier() ? 0xFF6E5B42 : 0xFF3E7B4A;
        ScrollText.drawFit(ms, ScrollText.Face.BODY, armorLine,
                476, 174,
                408, statColor);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, toughnessLine,
                476, 190,
                408, statColor);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, durabilityLine,
                476, 206,
                408, statColor);

        if (!selected.isMaximumTier()) {
            renderCosts(ui, selected.getCosts());
        }
        // At maximum tier a fixed notice replaces the server's disabled reason.
        String reason = selected.isMaximumTier() ? "This armor has reached Tier IV." : selected.getDisabledReason();
        if (!reason.isEmpty()) {
            reason(ms, reason, selected.isMaximumTier() ? 0xFF9C7420 : 0xFF7A1C16);
        }
        if (!selected.isMaximumTier()) {
            if (ScrollWidgets.button(ui, "af.upgrade.go", 388,
                    428, 496, 28, ScrollWidgets.GOLD_BTN,
                    "UPGRADE TO TIER " + roman(selected.getNextTier()),
                    available && selected.isUpgradeable() ? 0 : 2)) {
                // The namespace is stripped from the registry path, and the current tier goes
                // along as the expected tier. This lets the server check that the item is still
                // the one shown.
                send(ArmorForgeNetwork.Action.UPGRADE, registryPath(selected.getRegistryPath()),
                        selected.getInventorySlot(), selected.getTier());
            }
        } else {
            ScrollKit.stamp(ms, 576, 430,
                    "FULLY UPGRADED", 0xFF9C7420);
        }
    }

    /**
     * Lists village armor from both inventory and equipment slots, then shows the selected piece's
     * durability and the result of a repair.
     */
    private void renderRepair(ScrollUi ui, boolean available) {
        MatrixStack ms = ui.ms;
        List<ArmorForgeSnapshot.RepairView> repairs = snapshot.getRepairs();
        ScrollText.draw(ms, ScrollText.Face.BODY, "VILLAGE ARMOR IN INVENTORY & EQUIPMENT",
                68, 124, 0xFF6E5B42);
        if (repairs.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Carry or equip village armor to inspect and repair it here.",
                    76, 174, 268, 11, 4, 0xFF6E5B42);
            return;
        }

        int off = ScrollWidgets.beginScroll(ui, "af.repair", 68, 140,
                284, 300, repairs.size() * 44);
        int rowY = 140 - off;
        for (ArmorForgeSnapshot.RepairView entry : repairs) {
            // Repair rows are keyed by the snapshot's slot id, which also identifies the item in
            // the repair request.
            boolean selected = entry.getSlotId() == selectedRepairSlot;
            rowFrame(ui, "af.rep." + entry.getSlotId(), rowY, 40, selected, 0xFF3E7B4A);
            ScrollIcons.drawStack(ms, ui.canvas, entry.getStack(),
                    74, rowY + 6, 28);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, entry.getStack().func_200301_q().getString(),
                    110, rowY + 6, 226, 0xFF2A2118);
            // Fully repaired pieces show just their maximum, e.g. "FULL 300". Others show "150 /
            // 300".
            String durability = entry.isFullyRepaired() ? ("FULL " + entry.getMaxDurability())
                    : (entry.getCurrentDurability() + " / " + entry.getMaxDurability());
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    (entry.getSlotLabel() + "  |  Tier " + roman(entry.getTier()) + "  |  " + durability)
                            .toUpperCase(Locale.ROOT),
                    110, rowY + 24, 226,
                    entry.isFullyRepaired() ? 0xFF3E7B4A : 0xFF6E5B42);
            if (ui.clicked("af.rep." + entry.getSlotId())) {
                selectedRepairSlot = entry.getSlotId();
            }
            rowY += 44;
        }
        ScrollWidgets.endScroll(ui, "af.repair");

        ArmorForgeSnapshot.RepairView selected = snapshot.findRepair(selectedRepairSlot);
        if (selected == null) {
            return;
        }
        detailHead(ui, selected.getStack().func_200301_q().getString(),
                selected.isFullyRepaired() ? 0xFF3E7B4A : 0xFFA82E24);
        ScrollIcons.drawStack(ms, ui.canvas, selected.getStack(),
                400, 162, 48);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL,
                "TIER " + roman(selected.getTier()) + "  |  " + selected.getSlotLabel(),
                476, 154,
                408, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "DURABILITY  " + selected.getCurrentDurability() + " / " + selected.getMaxDurability(),
                476, 174,
                408,
                selected.isFullyRepaired() ? 0xFF3E7B4A : 0xFF4A3B2A);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, "DAMAGE  " + selected.getDamagePercent() + "%",
                476, 190,
                408, selected.isFullyRepaired() ? 0xFF3E7B4A : 0xFF7A1C16);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                selected.isFullyRepaired() ? "REPAIR RESULT  FULL DURABILITY"
                        : "REPAIR RESULT  " + selected.getCurrentDurability() + "  ->  "
                        + selected.getResultDurability(),
                476, 206,
                408, 0xFF3E7B4A);
        // The bar is always 220 pixels wide. It fills by current over maximum durability (150 /
        // 300 gives 0.5), and a maximum of zero or less fills nothing instead of dividing by zero.
        ScrollKit.bar(ms, 476, 218,
                Math.min(408, 220), 4,
                selected.getMaxDurability() <= 0 ? 0f : (float) selected.getCurrentDurability() / selected.getMaxDurability(),
                0xFF3E7B4A, 0);

        renderCosts(ui, selected.getCosts());
        // Full durability replaces the server's disabled reason with a fixed notice in the success
        // colour.
        String reason = selected.isFullyRepaired() ? "This armor is already at full durability."
                : selected.getDisabledReason();
        if (!reason.isEmpty()) {
            reason(ms, reason, selected.isFullyRepaired() ? 0xFF3E7B4A : 0xFF7A1C16);
        }
        if (!selected.isFullyRepaired()) {
            if (ScrollWidgets.button(ui, "af.repair.go", 388,
                    428, 496, 28, ScrollWidgets.LEAF_BTN,
                    "REPAIR SELECTED GEAR",
                    available && selected.isRepairable() ? 0 : 2)) {
                send(ArmorForgeNetwork.Action.REPAIR, registryPath(selected.getRegistryPath()),
                        selected.getSlotId(), selected.getTier());
            }
        } else {
            ScrollKit.stamp(ms, 576, 430,
                    "FULLY REPAIRED", 0xFF3E7B4A);
        }
    }

    /**
     * Draws up to four material costs in a two-column grid. Index 0 is at (388, 254), 1 at (636,
     * 254), 2 at (388, 290) and 3 at (636, 290). Costs past the fourth are not drawn.
     */
    private void renderCosts(ScrollUi ui, List<ArmorForgeSnapshot.MaterialView> costs) {
        MatrixStack ms = ui.ms;
        ScrollText.draw(ms, ScrollText.Face.BODY, "MATERIAL COST",
                388, 236, 0xFF6E5B42);
        if (costs.isEmpty()) {
            ScrollText.drawFit(ms, ScrollText.Face.BODY, "No materials required.",
                    388, 260, 496, 0xFF6E5B42);
            return;
        }
        // Even and odd indices alternate columns, and every two entries start a new row 36 pixels
        // lower.
        int count = Math.min(costs.size(), 4);
        for (int index = 0; index < count; index++) {
            ArmorForgeSnapshot.MaterialView cost = costs.get(index);
            int x = 388 + (index % 2) * 248;
            int y = 254 + (index / 2) * 36;
            ScrollKit.medallion(ms, x, y, 30,
                    cost.isAffordable() ? 0xFF3E7B4A : 0xFFA82E24, ScrollPalette.PAPER_LIT);
            ScrollIcons.draw(ms, ui.canvas, cost.getItemId(),
                    x + 6, y + 6, 18);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, materialName(cost.getKind()),
                    x + 30 + 8, y + 4, 200, 0xFF2A2118);
            ScrollText.draw(ms, ScrollText.Face.LABEL, cost.getAvailable() + " / " + cost.getRequired(),
                    x + 30 + 8, y + 16,
                    cost.isAffordable() ? 0xFF3E7B4A : 0xFF7A1C16);
        }
    }

    /**
     * Shared header for all three detail panels: a centred title fitted to 488 pixels and a
     * 72-pixel medallion whose ring colour marks the item's state.
     */
    private void detailHead(ScrollUi ui, String title, int ring) {
        ScrollText.drawCentered(ui.ms, ScrollText.Face.LABEL,
                ScrollText.fit(ScrollText.Face.LABEL, title, 488),
                636, 124, 0xFF2A2118);
        ScrollKit.medallion(ui.ms, 388, 150, 72,
                ring, ScrollPalette.PAPER_LIT);
    }

    /**
     * Every tab draws its reason text at the same centred spot above the action button.
     */
    private void reason(MatrixStack ms, String text, int color) {
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, text, 496),
                636, 406, color);
    }

    /**
     * Registers the clickable region before drawing, so the row's click test works the same frame.
     * Selected rows get an accent card; others get a sunken well.
     */
    private void rowFrame(ScrollUi ui, String id, int y, int height, boolean selected, int accent) {
        ui.region(id, 68, y, 276, height);
        if (selected) {
            ScrollKit.cardSelected(ui.ms, 68, y, 276, height, accent);
        } else {
            ScrollKit.well(ui.ms, 68, y, 276, height);
        }
    }

    /**
     * ArmorForgeClientState.send returns false when a request is already pending, and that refusal
     * is shown in the footer. The status stays non-green either way until the server answers
     * through a snapshot.
     */
    private void send(ArmorForgeNetwork.Action action, String targetId, int inventorySlot, int expectedTier) {
        if (ArmorForgeClientState.send(action, targetId, inventorySlot, expectedTier)) {
            requestStatus = "Request sent. Waiting for the server...";
        } else {
            requestStatus = "Another forge request is already pending.";
        }
        statusGood = false;
    }

    /**
     * Switching tabs re-checks the selections, because the snapshot may have changed while another
     * tab was shown.
     */
    private void switchTab(ArmorForgeScreen.Tab nextTab) {
        tab = nextTab;
        reconcileSelection();
    }

    /**
     * Picks the first recipe of the new village in recipe-id order, or an empty id when the
     * village has none.
     */
    private void selectVillage(String villageId) {
        selectedVillage = villageId;
        ui.forget("af.craft"); // a new village's recipe list starts at the top
        List<ArmorForgeSnapshot.RecipeView> entries = recipesForVillage(villageId);
        selectedRecipeId = entries.isEmpty() ? "" : entries.get(0).getRecipeId();
    }

    private void selectRecipe(String recipeId) {
        selectedRecipeId = recipeId;
    }

    /**
     * Seeds each selection from the first entry of its snapshot list. Empty lists keep the field
     * defaults.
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
     * A missing recipe is replaced by the first recipe of the current village. If that village has
     * none left, the first recipe in the snapshot is used instead and its village becomes
     * selected. Missing slots fall back to the first listed entry, or -1 when the list is empty.
     */
    private void reconcileSelection() {
        if (snapshot.findRecipe(selectedRecipeId) == null) {
            List<ArmorForgeSnapshot.RecipeView> entries = recipesForVillage(selectedVillage);
            if (entries.isEmpty() && !snapshot.getRecipes().isEmpty()) {
                ArmorForgeSnapshot.RecipeView first = snapshot.getRecipes().get(0);
                selectedVillage = first.getVillageId();
                selectedRecipeId = first.getRecipeId();
            } else {
                selectedRecipeId = entries.isEmpty() ? "" : entries.get(0).getRecipeId();
            }
        }
        if (snapshot.findUpgrade(selectedInventorySlot) == null) {
            selectedInventorySlot = snapshot.getUpgrades().isEmpty()
                    ? -1 : snapshot.getUpgrades().get(0).getInventorySlot();
        }
        if (snapshot.findRepair(selectedRepairSlot) == null) {
            selectedRepairSlot = snapshot.getRepairs().isEmpty()
                    ? -1 : snapshot.getRepairs().get(0).getSlotId();
        }
    }

    /**
     * The LinkedHashSet removes duplicate village ids and keeps the order in which villages first
     * appear among the snapshot's recipes. That order is the chip order.
     */
    private List<String> villages() {
        Set<String> ids = new LinkedHashSet<>();
        for (ArmorForgeSnapshot.RecipeView recipe : snapshot.getRecipes()) {
            ids.add(recipe.getVillageId());
        }
        return new ArrayList<>(ids);
    }

    private List<ArmorForgeSnapshot.RecipeView> recipesForVillage(String villageId) {
        List<ArmorForgeSnapshot.RecipeView> matches = new ArrayList<>();
        for (ArmorForgeSnapshot.RecipeView recipe : snapshot.getRecipes()) {
            if (recipe.getVillageId().equals(villageId)) {
                matches.add(recipe);
            }
        }
        // Sorting by recipe id with String comparison gives a stable list order. It also decides
        // which recipe counts as "first" for selection and for setTotal.
        Collections.sort(matches, Comparator.comparing(ArmorForgeSnapshot.RecipeView::getRecipeId));
        return matches;
    }

    /**
     * Builds a set cost line from one recipe per slot of the chosen village. Costs are summed per
     * material kind, and kinds are listed in the order first met.
     */
    private String setTotal(ArmorForgeSnapshot.RecipeView selected) {
        Map<String, ArmorForgeSnapshot.RecipeView> perSlot = new LinkedHashMap<>();
        for (ArmorForgeSnapshot.RecipeView recipe : recipesForVillage(selected.getVillageId())) {
            ArmorForgeSnapshot.RecipeView held = perSlot.get(recipe.getSlotId());
            // The first recipe in id order takes a slot. A later one replaces it only if it is the
            // "standard" variant and the held one is not, so standard pieces win whenever they
            // exist.
            if (held == null || ("standard".equals(recipe.getVariantId())
                    && !"standard".equals(held.getVariantId()))) {
                perSlot.put(recipe.getSlotId(), recipe);
            }
        }
        Map<String, Integer> totals = new LinkedHashMap<>();
        int pieces = 0;
        for (ArmorForgeSnapshot.RecipeView recipe : perSlot.values()) {
            pieces++;
            for (ArmorForgeSnapshot.MaterialView cost : recipe.getCosts()) {
                Integer before = totals.get(cost.getKind());
                totals.put(cost.getKind(), (before == null ? 0 : before) + cost.getRequired());
            }
        }
        // One piece is not a set, and a set with no costs has nothing to total, so both cases
        // return an empty line.
        if (pieces < 2 || totals.isEmpty()) {
            return "";
        }
        // A count of three is spelled out; any other count is written as digits. Two slots costing
        // 4 and 6 chakra_ore give "2-piece set total: 10 Chakra Ore".
        StringBuilder line = new StringBuilder(pieces == 3 ? "Three" : Integer.toString(pieces))
                .append("-piece set total: ");
        boolean first = true;
        for (Map.Entry<String, Integer> entry : totals.entrySet()) {
            if (!first) {
                line.append("  |  ");
            }
            line.append(entry.getValue()).append(' ').append(materialName(entry.getKey()));
            first = false;
        }
        return line.toString();
    }

    /**
     * Prefers the registered item's display name. If the path does not parse as a ResourceLocation
     * or finds no item, it falls back to a title-cased version of the path without its namespace.
     */
    private static String itemName(String registryPath) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(registryPath));
            if (item != null) {
                return new ItemStack(item).func_200301_q().getString();
            }
        } catch (RuntimeException ignored) {
            // Falls back to a name built from the registry path.
        }
        return displayWord(registryPath(registryPath));
    }

    /**
     * Keeps only the text after the first colon: "ns:item_path" becomes "item_path". Text without
     * a colon is returned unchanged, and null becomes "".
     */
    private static String registryPath(String value) {
        if (value == null) {
            return "";
        }
        int separator = value.indexOf(':');
        return separator >= 0 ? value.substring(separator + 1) : value;
    }

    /**
     * Three slot ids have fixed names; any other id is title-cased.
     */
    private static String displaySlot(String slotId) {
        if ("head".equals(slotId)) { return "Headband"; }
        if ("chest".equals(slotId)) { return "Jacket"; }
        if ("feet".equals(slotId)) { return "Lower Body"; }
        return displayWord(slotId);
    }

    private static String materialName(String kind) {
        if ("chakra_ore".equals(kind)) {
            return "Chakra Ore";
        }
        return displayWord(kind);
    }

    /**
     * Turns underscores into spaces and capitalises the first letter of each word, so "chakra_ore"
     * becomes "Chakra Ore". Empty words from repeated separators are skipped, and the other
     * letters keep their case.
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

    /**
     * Produces text such as "Armor  2.0  ->  2.5   (+0.5)".
     */
    private static String attributeProgression(String label, double current, double next,
                                               double delta) {
        return label + "  "
                + formatAttribute(current) + "  ->  "
                + formatAttribute(next) + "   ("
                + formatSigned(delta) + ")";
    }

    /**
     * Zero and positive values get an explicit plus. Negative values already carry a minus from
     * the formatter.
     */
    private static String formatSigned(double value) {
        return (value >= 0.0 ? "+" : "") + formatAttribute(value);
    }

    /**
     * Locale.ROOT always gives a dot as the decimal separator, with one decimal place: 2 becomes
     * "2.0".
     */
    private static String formatAttribute(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Tiers 1 to 4 become Roman numerals; any other value, such as 0 or 5, is shown as plain
     * digits.
     */
    private static String roman(int value) {
        switch (value) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            default: return Integer.toString(value);
        }
    }

    /**
     * Tab order and labels for the header buttons. The lower-cased constant name also forms each
     * tab's widget id, e.g. "af.tab.craft".
     */
    private enum Tab {
        CRAFT("CRAFT ARMOR"),
        UPGRADE("UPGRADE GEAR"),
        REPAIR("REPAIR GEAR");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }
}
