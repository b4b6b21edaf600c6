/*
 * Shows the Jutsu Forge workshop for one server snapshot: nature filter chips, a scrolling move
 * list, and a detail pane with effects, damage components, material costs and an upgrade button.
 * Each tick it expires timed-out requests in JutsuForgeClientState and adopts newer snapshots from
 * the same session. After adopting one it repairs the selected nature and move so they still point
 * at something present. Button presses go through JutsuForgeClientState.send, and a status line
 * shows the translated outcome key. The selection fields are shared by rendering, ticking and the
 * selection helpers. Tearing the screen down notifies the client state once.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.client.jutsuforge.JutsuForgeClientState;
import net.mcreator.iceeramen.client.jutsuforge.JutsuForgeSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeNetwork;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeScreen extends ScrollScreen {
    /**
     * Style for the filter chip whose nature is currently selected; inactive chips use QUIET.
     */
    private static final ScrollWidgets.Style CHIP_ON = new ScrollWidgets.Style(
            0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4);

    /**
     * Never null after construction; tick swaps in newer snapshots that share its session id.
     */
    private JutsuForgeSnapshot snapshot;
    /**
     * Empty when no move is selected.
     */
    private String selectedRequirementId = "";
    /**
     * Empty means the All filter; otherwise it holds one nature value taken from the snapshot's
     * moves.
     */
    private String selectedNature = "";
    /**
     * Translation key for the status line; when empty, the line is hidden unless a request is
     * pending.
     */
    private String requestStatusKey = "";
    /**
     * Picks the success colour for the status line; only an action result can set it true.
     */
    private boolean statusGood;
    /**
     * Makes JutsuForgeClientState.close run once, however many times the teardown override is
     * called.
     */
    private boolean closeSent;

    public JutsuForgeScreen(JutsuForgeSnapshot snapshot) {
        super(new TranslationTextComponent("screen.iceeramen.jutsu_forge.title"));
        // Rejecting null here lets every later method use the snapshot without checks.
        if (snapshot == null)
            throw new IllegalArgumentException("Jutsu Forge screen requires a snapshot.");
        this.snapshot = snapshot;
        // The nature filter starts empty, so the first move of the whole list is selected.
        selectInitialMove();
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        // A request whose deadline has passed at this nanoTime is returned here, and that turns
        // the status into the timeout message.
        JutsuForgeClientState.PendingRequest timedOut = JutsuForgeClientState.expirePending(System.nanoTime());
        if (timedOut != null) {
            requestStatusKey = "screen.iceeramen.jutsu_forge.result.timeout";
            statusGood = false;
        }
        JutsuForgeSnapshot latest = JutsuForgeClientState.getSnapshot();
        // Accepts only a different snapshot object with an equal session id; snapshots from any
        // other session are ignored.
        if (latest != null && latest != snapshot && latest.getSessionId().equals(snapshot.getSessionId())) {
            snapshot = latest;
            JutsuForgeSnapshot.ActionResult result = latest.getActionResult();
            if (result != null) {
                // Result codes map directly onto translation keys under the result prefix.
                requestStatusKey = "screen.iceeramen.jutsu_forge.result." + result.getCode();
                statusGood = result.isSuccess();
            }
            // The new snapshot may lack the selected nature or move, so the selection is repaired
            // after the swap.
            reconcileSelection();
        }
    }

    @Override
    public void func_231164_f_() {
        if (!closeSent) {
            closeSent = true;
            JutsuForgeClientState.close();
        }
        super.func_231164_f_();
    }

    /**
     * Clears the open screen through the client when one exists; otherwise it calls the teardown
     * override directly, so close still reaches the client state.
     */
    private void closeForgeScreen() {
        Minecraft minecraft = this.field_230706_i_;
        if (minecraft != null)
            minecraft.func_147108_a(null);
        else
            func_231164_f_();
    }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;

        ScrollKit.roller(ms, 30, 14, 900);
        ScrollKit.roller(ms, 30, 510, 900);
        ScrollDraw.fill(ms, 43, 29, 880, 488, 0x40281408);
        ScrollKit.scrollBody(ms, 40, 26, 880, 488);
        ScrollText.draw(ms, ScrollText.Face.LABEL,
                "WORKSHOP \u00b7 NATURE AND KEKKEI GENKAI", 60, 42, 0xFFA82E24);
        ScrollText.draw(ms, ScrollText.Face.TITLE,
                tr("screen.iceeramen.jutsu_forge.heading"), 60, 55, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, tr("screen.iceeramen.jutsu_forge.subtitle"),
                372, 62, 348, 0xFF4A3B2A);

        boolean pending = JutsuForgeClientState.isPending();
        // Controls which flags the refresh and upgrade buttons receive; it is false while a
        // request is outstanding or the snapshot is terminal.
        boolean interactive = !pending && !snapshot.isTerminal();
        if (ScrollWidgets.button(ui, "jf.close", 830, 42, 70, 20, ScrollWidgets.QUIET,
                tr("screen.iceeramen.jutsu_forge.close").toUpperCase(), 8))
            closeForgeScreen();
        if (ScrollWidgets.button(ui, "jf.refresh", 750, 42, 74, 20, ScrollWidgets.QUIET,
                tr("screen.iceeramen.jutsu_forge.refresh").toUpperCase(),
                (interactive ? 0 : 2) | 8))
            send(JutsuForgeNetwork.Action.REFRESH, "", 0);

        filters(ui);

        // The left card holds the move list, and the lined panel from x 372 holds the detail view.
        ScrollKit.card(ms, 60, 114, 300, 360);
        moveList(ui);
        ScrollKit.washi(ms, 372, 114, 528, 360);
        ScrollDraw.frame(ms, 372, 114, 528, 360, 1, ScrollPalette.PAPER_LINE);
        // Draws faint rules every 20 pixels from y 134 through y 454, which makes 17 lines.
        for (int gy = 134; gy < 474; gy += 20)
            ScrollDraw.hline(ms, 374, gy, 524, 0x0F2A5A8A);
        detail(ui, interactive);

        // A pending request overrides any stored key; otherwise an empty key hides the line, and
        // statusGood chooses the colour.
        String status = pending ? tr("screen.iceeramen.jutsu_forge.result.pending")
                : requestStatusKey.isEmpty() ? "" : tr(requestStatusKey);
        if (!status.isEmpty())
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, status, 820), 480, 484,
                    pending ? 0xFF6E5B42 : statusGood ? 0xFF3E7B4A : 0xFF7A1C16);
    }

    /**
     * Lays chips out from x 60, each as wide as its upper-cased label plus 16, with a 4-pixel gap
     * between them.
     */
    private void filters(ScrollUi ui) {
        int x = 60;
        for (String nature : filterValues()) {
            String label = (nature.isEmpty() ? tr("screen.iceeramen.jutsu_forge.filter_all")
                    : natureName(nature)).toUpperCase();
            int width = ScrollText.width(ScrollText.Face.BODY, label) + 16;
            boolean active = nature.equals(selectedNature);
            if (ScrollWidgets.button(ui, "jf.nature." + (nature.isEmpty() ? "all" : nature),
                    x, 86, width, 20, active ? CHIP_ON : ScrollWidgets.QUIET, label,
                    8 | (active ? 1 : 0)))
                selectNature(nature);
            x += width + 4;
        }
    }

    private void moveList(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        List<JutsuForgeSnapshot.MoveView> moves = filteredMoves();
        if (moves.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    tr("screen.iceeramen.jutsu_forge.empty"), 74, 154, 272, 11, 4,
                    0xFF6E5B42);
            return;
        }
        final int row = 52;
        // The content height is 52 per row, so 7 moves give 364 pixels in a 344-high viewport and
        // scroll; the returned offset shifts every row up.
        int offset = ScrollWidgets.beginScroll(ui, "jf.list", 68, 122, 284, 344, moves.size() * row);
        for (int i = 0; i < moves.size(); i++) {
            JutsuForgeSnapshot.MoveView move = moves.get(i);
            int y = 122 + i * row - offset;
            boolean selected = move.getRequirementId().equals(selectedRequirementId);
            // The row's hit region uses the same id that the click test checks below.
            ui.region("jf.move." + move.getRequirementId(), 68, y, 276, 48);
            if (selected)
                ScrollKit.cardSelected(ms, 68, y, 276, 48, 0xFFA82E24);
            else
                ScrollKit.well(ms, 68, y, 276, 48);
            ScrollIcons.draw(ms, ui.canvas, icon(move.getIcon()), 74, y + 6, 36);
            String name = move.getDisplayName();
            // Names up to 218 pixels wide use the label face on one line; longer names are wrapped
            // in the body face within the same width.
            if (ScrollText.width(ScrollText.Face.LABEL, name) <= 218)
                ScrollText.draw(ms, ScrollText.Face.LABEL, name, 118, y + 9,
                        0xFF2A2118);
            else
                ScrollText.drawWrapped(ms, ScrollText.Face.BODY, name, 118, y + 5, 218, 9, 2,
                        0xFF2A2118);
            String meta = tr("screen.iceeramen.jutsu_forge.row_meta",
                    natureName(move.getNature()), tierName(move.getTier())).toUpperCase();
            ScrollText.drawFit(ms, ScrollText.Face.BODY, meta, 118, y + 27, 218,
                    move.isMaximum() ? 0xFF9C7420 : 0xFF6E5B42);
            // A click selects the move here, before detail draws, so the right pane shows it in
            // the same frame.
            if (ui.clicked("jf.move." + move.getRequirementId()))
                selectMove(move.getRequirementId());
        }
        ScrollWidgets.endScroll(ui, "jf.list");
    }

    private void detail(ScrollUi ui, boolean interactive) {
        MatrixStack ms = ui.ms;
        JutsuForgeSnapshot.MoveView move = snapshot.findMove(selectedRequirementId);
        // The right pane stays blank when the selected id matches no move.
        if (move == null)
            return;
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                ScrollText.fit(ScrollText.Face.LABEL, move.getDisplayName(), 488), 636, 124,
                0xFF2A2118);
        ScrollKit.medallion(ms, 388, 152, 56, -14016232, ScrollPalette.PAPER_LIT);
        ScrollIcons.draw(ms, ui.canvas, icon(move.getIcon()), 396, 160, 40);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, tr("screen.iceeramen.jutsu_forge.tier_preview",
                tierName(move.getTier()), tierName(move.getNextTier())), 458, 152, 426, 0xFF7A1C16);

        List<JutsuForgeSnapshot.EffectView> effects = move.getUpgradeEffects();
        // Shows at most eight upgrade effects, each placed in the cell that
        // JutsuForgeLayout.mechanicCellBounds gives for its index.
        for (int i = 0; i < effects.size() && i < 8; i++) {
            JutsuForgeSnapshot.EffectView effect = effects.get(i);
            JutsuForgeLayout.Rect cell = JutsuForgeLayout.mechanicCellBounds(i);
            // damage_multiplier uses one shared label, while every other effect key gets a label
            // specific to this move's requirement id.
            String labelKey = "damage_multiplier".equals(effect.getKey())
                    ? "screen.iceeramen.jutsu_forge.effect.damage_multiplier"
                    : "screen.iceeramen.jutsu_forge.effect." + move.getRequirementId()
                            + "." + effect.getKey();
            String line = tr("screen.iceeramen.jutsu_forge.effect_preview", tr(labelKey),
                    formatEffect(effect.getCurrent(), effect.getKind()),
                    formatEffect(effect.getNext(), effect.getKind()));
            // The hover region reaches one pixel beyond the cell above and below; hovering tints
            // the line and repeats it as a tooltip.
            boolean hovered = ui.region("jf.mech." + i, cell.x, cell.y - 1, cell.width, cell.height + 2);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, line, cell.x, cell.y + 1, cell.width,
                    hovered ? 0xFF7A1C16 : 0xFF4A3B2A);
            if (hovered)
                ui.tooltip(tr(labelKey), line);
        }
        ScrollText.draw(ms, ScrollText.Face.BODY,
                tr("screen.iceeramen.jutsu_forge.damage_components").toUpperCase(), 388, 228,
                0xFF6E5B42);
        // At most two component rows fit above the material cost section.
        int y = 242;
        for (JutsuForgeSnapshot.DamageView damage : move.getDamageComponents()) {
            // Starting at 242 with steps of 12, rows draw at 242 and 254, and the third row, at
            // 266, breaks out.
            if (y > 254)
                break;
            // Suffix text is looked up only when the component reports one, and its key is built
            // from the move id and component key rather than the suffix value.
            String suffix = damage.getSuffix().isEmpty() ? "" : tr(
                    "screen.iceeramen.jutsu_forge.damage_suffix." + move.getRequirementId()
                            + "." + damage.getKey());
            String line = tr("screen.iceeramen.jutsu_forge.damage_component_preview",
                    tr("screen.iceeramen.jutsu_forge.damage." + move.getRequirementId()
                            + "." + damage.getKey()), format(damage.getCurrent()),
                    format(damage.getNext()), suffix);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, line, 388, y, 496, 0xFF2A2118);
            y += 12;
        }
        costs(ui, move);
        // Maxed moves use the kekkei wording when their max tier is 3, upgradeable moves show
        // affordable, and the rest use their disabled code as a key suffix.
        String state = move.isMaximum()
                ? (move.getMaxTier() == 3
                        ? "screen.iceeramen.jutsu_forge.state.maximum_kekkei_tier"
                        : "screen.iceeramen.jutsu_forge.state.maximum_tier")
                : move.isUpgradeable()
                ? "screen.iceeramen.jutsu_forge.state.affordable"
                : "screen.iceeramen.jutsu_forge.state." + move.getDisabledCode();
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, tr(state), 488), 636, 415,
                move.isUpgradeable() ? 0xFF3E7B4A
                        : move.isMaximum() ? 0xFF9C7420 : 0xFF7A1C16);
        // Maxed moves get no button. For the rest, the button is active only when the screen is
        // interactive and the move is upgradeable. It sends the current tier as the expected tier
        // along with the requirement id.
        if (!move.isMaximum()) {
            String action = tr("screen.iceeramen.jutsu_forge.upgrade", tierName(move.getNextTier()))
                    .toUpperCase();
            if (ScrollWidgets.button(ui, "jf.upgrade", 388, 432, 496, 26,
                    ScrollWidgets.GOLD_BTN, action,
                    (interactive && move.isUpgradeable()) ? 0 : 2))
                send(JutsuForgeNetwork.Action.UPGRADE, move.getRequirementId(), move.getTier());
        }
    }

    private void costs(ScrollUi ui, JutsuForgeSnapshot.MoveView move) {
        MatrixStack ms = ui.ms;
        ScrollText.draw(ms, ScrollText.Face.BODY,
                tr("screen.iceeramen.jutsu_forge.material_cost").toUpperCase(), 388, 272,
                0xFF6E5B42);
        // An empty cost list shows the no-next-cost note in place of material cells.
        if (move.getCosts().isEmpty()) {
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    tr("screen.iceeramen.jutsu_forge.no_next_cost"), 388, 292, 496,
                    0xFF9C7420);
            return;
        }
        // Up to eight costs, laid out two per row in 248x30 cells.
        int shown = Math.min(move.getCosts().size(), 8);
        for (int i = 0; i < shown; i++) {
            JutsuForgeSnapshot.MaterialView cost = move.getCosts().get(i);
            // For index 5, the cell is in column 1, row 2, so x = 388 + 248 = 636 and y = 286 + 60
            // = 346.
            int x = 388 + (i % 2) * 248;
            int y = 286 + (i / 2) * 30;
            // The ring and count colours both follow whether that one material is affordable.
            int ring = cost.isAffordable() ? 0xFF3E7B4A : 0xFFA82E24;
            ScrollKit.medallion(ms, x, y, 26, ring, ScrollPalette.PAPER_LIT);
            ScrollIcons.draw(ms, ui.canvas, cost.getItemId(), x + 5, y + 5, 16);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, itemName(cost.getItemId()),
                    x + 26 + 6, y + 3, 200, 0xFF2A2118);
            ScrollText.draw(ms, ScrollText.Face.LABEL,
                    tr("screen.iceeramen.jutsu_forge.material_count", cost.getAvailable(),
                            cost.getRequired()),
                    x + 26 + 6, y + 14,
                    cost.isAffordable() ? 0xFF3E7B4A : 0xFF7A1C16);
        }
    }

    private void send(JutsuForgeNetwork.Action action, String requirementId, int expectedTier) {
        // On success the status becomes pending; a false return switches it to the request_pending
        // key. statusGood is cleared in both cases, and the real outcome arrives with a later
        // snapshot during tick.
        if (JutsuForgeClientState.send(action, requirementId, expectedTier)) {
            requestStatusKey = "screen.iceeramen.jutsu_forge.result.pending";
        } else {
            requestStatusKey = "screen.iceeramen.jutsu_forge.result.request_pending";
        }
        statusGood = false;
    }

    private void selectNature(String nature) {
        selectedNature = nature == null ? "" : nature;
        // Drops the stored state of the jf.list scroll area whenever the filter changes.
        ui.forget("jf.list");
        List<JutsuForgeSnapshot.MoveView> visible = filteredMoves();
        // Keeps the current move if it passes the new filter; otherwise it takes the first visible
        // move, or none when the list is empty.
        if (find(visible, selectedRequirementId) == null)
            selectedRequirementId = visible.isEmpty() ? "" : visible.get(0).getRequirementId();
    }

    private void selectMove(String requirementId) {
        // Ids that are not in the snapshot are ignored.
        if (snapshot.findMove(requirementId) != null)
            selectedRequirementId = requirementId;
    }

    private void selectInitialMove() {
        selectedRequirementId = snapshot.getMoves().isEmpty() ? ""
                : snapshot.getMoves().get(0).getRequirementId();
    }

    private void reconcileSelection() {
        // A filter whose nature no longer appears on any move falls back to All before the move
        // selection is repaired.
        if (!selectedNature.isEmpty() && !representedNatures().contains(selectedNature))
            selectedNature = "";
        List<JutsuForgeSnapshot.MoveView> visible = filteredMoves();
        if (find(visible, selectedRequirementId) == null)
            selectedRequirementId = visible.isEmpty() ? "" : visible.get(0).getRequirementId();
    }

    /**
     * All ("") comes first, followed by each nature once, in the order its first move appears.
     */
    private List<String> filterValues() {
        List<String> values = new ArrayList<>();
        values.add("");
        values.addAll(representedNatures());
        return values;
    }

    private Set<String> representedNatures() {
        Set<String> natures = new LinkedHashSet<>();
        for (JutsuForgeSnapshot.MoveView move : snapshot.getMoves())
            natures.add(move.getNature());
        return natures;
    }

    private List<JutsuForgeSnapshot.MoveView> filteredMoves() {
        if (selectedNature.isEmpty())
            return snapshot.getMoves();
        // Otherwise it builds a new list of the moves whose nature equals the filter, in snapshot
        // order.
        List<JutsuForgeSnapshot.MoveView> filtered = new ArrayList<>();
        for (JutsuForgeSnapshot.MoveView move : snapshot.getMoves())
            if (selectedNature.equals(move.getNature()))
                filtered.add(move);
        return filtered;
    }

    /**
     * Linear search by requirement id; returns null when nothing matches.
     */
    private static JutsuForgeSnapshot.MoveView find(
            List<JutsuForgeSnapshot.MoveView> moves, String requirementId) {
        for (JutsuForgeSnapshot.MoveView move : moves)
            if (move.getRequirementId().equals(requirementId))
                return move;
        return null;
    }

    /**
     * A null or empty icon falls back to the sec_jutsu icon. Ids without a colon get the
     * iceeramen: prefix, so fire becomes iceeramen:fire.
     */
    private static String icon(String icon) {
        if (icon == null || icon.isEmpty())
            return ScrollIcons.set("sec_jutsu");
        return icon.indexOf(':') >= 0 ? icon : "iceeramen:" + icon;
    }

    /**
     * Falls back to the raw id when the registry has no such item, or when building the
     * ResourceLocation throws on a malformed id.
     */
    private static String itemName(String itemId) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            if (item == null)
                return itemId;
            ItemStack stack = new ItemStack(item);
            return stack.func_200301_q().getString();
        } catch (RuntimeException invalid) {
            return itemId;
        }
    }

    private static String natureName(String nature) {
        return tr("screen.iceeramen.jutsu_forge.nature." + nature);
    }

    /**
     * Maps tiers 1 to 5 to Roman numerals, 0 to a digit, and anything else to ?.
     */
    private static String tierName(int tier) {
        switch (tier) {
            case 0:
                return "0";
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            default:
                return "?";
        }
    }

    private static String format(double value) {
        return NatureJutsuUpgradeDisplay.formatDecimal(value);
    }

    /**
     * Wraps the formatted number in the unit key that matches its kind; any other kind, including
     * null, gets the bare number.
     */
    private static String formatEffect(double value, NatureJutsuUpgradeEffects.ValueKind kind) {
        String number = format(value);
        if (kind == NatureJutsuUpgradeEffects.ValueKind.BLOCKS)
            return tr("screen.iceeramen.jutsu_forge.effect_value.blocks", number);
        if (kind == NatureJutsuUpgradeEffects.ValueKind.SECONDS)
            return tr("screen.iceeramen.jutsu_forge.effect_value.seconds", number);
        if (kind == NatureJutsuUpgradeEffects.ValueKind.PERCENT)
            return tr("screen.iceeramen.jutsu_forge.effect_value.percent", number);
        if (kind == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER)
            return tr("screen.iceeramen.jutsu_forge.effect_value.multiplier", number);
        return number;
    }

    /**
     * Resolves the key and its arguments to plain text at the moment of the call.
     */
    private static String tr(String key, Object... arguments) {
        return new TranslationTextComponent(key, arguments).getString();
    }
}
