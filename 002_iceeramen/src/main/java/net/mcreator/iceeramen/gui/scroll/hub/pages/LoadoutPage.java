package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;

/**
 * JUTSU. An 8-wide row of equipped slots up top and a single browse list
 * below — one search, one chip row, one selected detail panel. Click a slot to
 * focus it, click a jutsu to put it there. Right-click a filled slot to empty
 * it. Picking a jutsu that is already somewhere moves it instead of copying it.
 */
public final class LoadoutPage implements HubPage {

    // Pending clicks shown back at once while the server round-trips.
    private final String[] pending = new String[9];
    private int selectedSlot = 1;
    private String chip = "all";
    private String search = "";
    private long reconciledAt = -1;

    /** True when the first-jutsu tutorial is in its assign step. */
    private static boolean tutorialFirstJutsu() {
        return net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState.isStage("ASSIGN_FIRST_JUTSU");
    }

    @Override
    public String id() { return "loadout"; }

    @Override
    public String label() { return "Loadout"; }

    @Override
    public String tip() { return "Pick a slot, then a jutsu \u00b7 right-click a slot to clear it"; }

    private static String authoritative(int slot) {
        return net.mcreator.iceeramen.systems.progression.IceeMenuClientState.getActiveCombatSlot(slot);
    }

    private String displayed(int slot) {
        if (pending[slot] != null) return pending[slot];
        String server = authoritative(slot);
        if (server.isEmpty()) return "";
        // Server lags a swap of our own. Hide the server's value while the same
        // id already sits in another pending slot, so it does not show twice.
        for (int other = 1; other <= 8; other++) {
            if (other != slot && server.equals(pending[other])) return "";
        }
        return server;
    }

    /** Slot an id currently holds, pending clicks included. 0 when unequipped. */
    private int slotOf(String id) {
        for (int s = 1; s <= 8; s++) if (id.equals(displayed(s))) return s;
        return 0;
    }

    private void reconcile() {
        long at = net.mcreator.iceeramen.systems.progression.IceeMenuClientState.getLastUpdatedMs();
        if (at == reconciledAt) return;
        reconciledAt = at;
        for (int s = 1; s <= 8; s++) {
            if (pending[s] != null && pending[s].equals(authoritative(s))) pending[s] = null;
        }
    }

    public void resolve(int slot, String requirementId, boolean accepted) {
        // Only the failure is acted on.
        if (slot < 1 || slot >= pending.length || requirementId == null) return;
        if (!requirementId.equals(pending[slot])) return;
        if (!accepted) pending[slot] = null;
    }

    public void focusSlot(int slot) {
        selectedSlot = Math.max(1, Math.min(8, slot));
        chip = chipForSlot(selectedSlot);
    }

    private static String chipForSlot(int slot) {
        return slot == 7 ? "mode" : slot == 8 ? "dojutsu" : "all";
    }

    private int firstFreeJutsuSlot() {
        for (int s = 1; s <= 6; s++) if (displayed(s).isEmpty()) return s;
        return 1;
    }

    public void clearPending() {
        for (int s = 1; s < pending.length; s++) pending[s] = null;
    }

    private void assign(ScrollHubScreen hub, int slot, String id) {
        pending[slot] = id;
        hub.send(new net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.AssignCombatSlotC2SPacket(slot, id));
    }

    private void clear(ScrollHubScreen hub, int slot) {
        pending[slot] = "";
        hub.send(new net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.ClearCombatSlotC2SPacket(slot));
    }

    private void pick(ScrollHubScreen hub, net.mcreator.iceeramen.systems.progression.JutsuRequirement r) {
        // Mode and dojutsu have only one slot each, so picking one jumps there.
        int slot = selectedSlot;
        if (!JutsuData.slotCompatible(slot, r)) {
            slot = "mode".equals(r.getSlotType()) ? 7 : "dojutsu".equals(r.getSlotType()) ? 8
                    : (slot <= 6 ? Math.max(1, slot) : firstFreeJutsuSlot());
            selectedSlot = slot;
        }
        String current = displayed(slot);
        if (r.getId().equals(current)) return;
        // Check before writing, so a refused equip never marks a slot pending.
        if (!JutsuData.learned(r)) {
            hub.toast(JutsuData.icon(r), "Can't equip " + JutsuData.name(r) + " yet. " + JutsuData.missingText(r) + ".");
            return;
        }
        if (!JutsuData.gatesMet(r)) {
            hub.toast(JutsuData.icon(r), JutsuData.cannotEquip(r));
            return;
        }
        int from = slotOf(r.getId());
        assign(hub, slot, r.getId());
        if (from > 0) {
            net.mcreator.iceeramen.systems.progression.JutsuRequirement old = current.isEmpty() ? null
                    : net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry.get(current);
            if (old != null && JutsuData.slotCompatible(from, old) && JutsuData.gatesMet(old)) {
                assign(hub, from, current);
                hub.toast(JutsuData.icon(r), "Swapped " + JutsuData.name(r) + " with " + JutsuData.name(old) + ".");
            } else {
                pending[from] = "";
                hub.toast(JutsuData.icon(r), "Moved " + JutsuData.name(r) + " to slot " + slot + ".");
            }
        }
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        reconcile();
        // The first-jutsu step opens on slot 1 with no chip or search filter.
        if (tutorialFirstJutsu()) {
            selectedSlot = 1;
            chip = "all";
            search = "";
        }
        HubSection page = HubSection.JUTSU;

        // Top: hotbar selector (1-3) + combat-mode state, sitting above the slots.
        ScrollText.draw(ms, ScrollText.Face.BODY, "HOTBAR", x, y + 5, -11912406);
        int active = net.mcreator.iceeramen.systems.progression.IceeMenuClientState.getActiveCombatHotbar();
        int hx = x + 44;
        for (int hb = 1; hb <= 3; hb++) {
            boolean sel = hb == active;
            if (ScrollWidgets.button(ui, "lo.hb." + hb, hx, y, 26, 18, sel ? page.buttonStyle() : ScrollWidgets.QUIET,
                    String.valueOf(hb), (sel ? 1 : 0) | 8) && !sel) {
                int steps = ((hb - active) + 3) % 3;
                for (int i = 0; i < steps; i++)
                    net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.sendCombatHotbarCycle(false);
                clearPending();
            }
            hx += 30;
        }
        boolean combat = net.mcreator.iceeramen.systems.progression.IceeMenuClientState.getBuildBoolean("combat_mode", false);
        net.mcreator.iceeramen.gui.scroll.ScrollKit.chip(ms, hx + 8, y + 3,
                combat ? "COMBAT MODE ON" : "COMBAT MODE OFF \u00b7 PRESS B",
                combat ? -12682422 : -9544894);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, "1-6 JUTSU \u00b7 7 MODE \u00b7 8 DOJUTSU", x + w, y + 5, -9544894);

        // Equipped slots.
        int sy = y + 26;
        int sw = (w - 42) / 8;
        for (int slot = 1; slot <= 8; slot++) {
            slot(ui, hub, slot, x + (slot - 1) * (sw + 6), sy, sw, 60);
        }

        int py = sy + 70;
        int dw = 160;
        picker(ui, hub, x, py, w - dw - 10, y + h - py);
        detail(ui, hub, x + w - dw, py, dw, y + h - py);
    }

    private void slot(ScrollUi ui, ScrollHubScreen hub, int slot, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        String id = displayed(slot);
        net.mcreator.iceeramen.systems.progression.JutsuRequirement r = id.isEmpty() ? null
                : net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry.get(id);
        String rid = "lo.slot." + slot;
        boolean hover = ui.region(rid, x, y, w, h);
        boolean sel = slot == selectedSlot;

        if (sel) {
            net.mcreator.iceeramen.gui.scroll.ScrollKit.cardSelected(ms, x, y, w, h, HubSection.JUTSU.accent);
            net.mcreator.iceeramen.gui.scroll.ScrollDraw.frame(ms, x - 1, y - 1, w + 2, h + 2, 1, HubSection.JUTSU.accent);
        } else {
            net.mcreator.iceeramen.gui.scroll.ScrollKit.card(ms, x, y, w, h);
            if (hover) net.mcreator.iceeramen.gui.scroll.ScrollDraw.frame(ms, x, y, w, h, 1, -6523872);
        }

        // The medallion carries the jutsu's icon; the number and the slot's role
        // sit under it.
        int mx = x + (w - 32) / 2;
        boolean locked = r != null && !JutsuData.gatesMet(r);
        if (r != null) {
            net.mcreator.iceeramen.gui.scroll.ScrollKit.medallion(ms, mx - 1, y + 4, 34,
                    locked ? -5755356 : -14016232,
                    slot <= 6 ? HubSection.JUTSU.light : slot == 7 ? -1519996 : -1013074);
            ScrollIcons.draw(ms, hub.canvas(), JutsuData.icon(r), mx + 1, y + 6, 30, locked ? -5199720 : -1);
            // A locked slot keeps its jutsu but gets a frame in the lock colour.
            if (locked) net.mcreator.iceeramen.gui.scroll.ScrollDraw.frame(ms, x, y, w, h, 1, -5755356);
        } else {
            net.mcreator.iceeramen.gui.scroll.ScrollDraw.dashedFrame(ms, mx, y + 5, 32, 32, 3, -4678806);
        }
        if (pending[slot] != null) net.mcreator.iceeramen.gui.scroll.ScrollDraw.fill(ms, x + w - 7, y + 3, 4, 4, -2840518);

        String type = slot <= 6 ? "JUTSU" : slot == 7 ? "MODE" : "DOJUTSU";
        // The number the picker's badges call out points here.
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, slot + " \u00b7 " + type, x + w / 2, y + 40, -9544894);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, r == null ? "Empty" : JutsuData.name(r), w - 6),
                x + w / 2, y + 50, r == null ? -9544894 : locked ? -5755356 : -14016232);

        if (hover && r != null) {
            // The hover shows the stat gates this jutsu needs; a locked slot
            // says so first.
            String gates = net.mcreator.iceeramen.gui.scroll.hub.pages.JutsuData.statGateTooltip(r);
            String flag = locked ? "\n\u0001Locked: casting needs every stat below" : "";
            ui.tooltip(net.mcreator.iceeramen.gui.scroll.hub.pages.JutsuData.name(r),
                    "Slot " + slot + " \u00b7 right-click to clear" + flag + (gates.isEmpty() ? "" : "\n" + gates),
                    net.mcreator.iceeramen.gui.scroll.hub.pages.JutsuData.icon(r));
        }

        if (ui.clicked(rid)) {
            if (ui.clickedButton() == 1 && r != null) {
                clear(hub, slot);
            } else {
                selectedSlot = slot;
                // Focus the category that belongs to the slot.
                if (slot >= 7 || "mode".equals(chip) || "dojutsu".equals(chip)) chip = chipForSlot(slot);
                ScrollWidgets.resetScroll(ui, "lo.grid");
            }
        }
    }

    /**
     * Typing a jutsu name while a slot group is selected would otherwise find
     * nothing, because the search runs inside that group. Move the chip to the
     * category that actually holds the match.
     */
    private void routeSearch(ScrollUi ui, List<JutsuRequirement> all) {
        if (search.trim().isEmpty() || "all".equals(chip)) return;
        for (JutsuRequirement r : all) {
            if (JutsuData.inChip(chip, r) && JutsuData.matches(r, search)) return;
        }
        for (String[] c : JutsuData.CHIPS) {
            if ("all".equals(c[0])) continue;
            for (JutsuRequirement r : all) {
                if (JutsuData.inChip(c[0], r) && JutsuData.matches(r, search)) {
                    chip = c[0];
                    if ("mode".equals(c[0]) || "dojutsu".equals(c[0])) selectedSlot = "mode".equals(c[0]) ? 7 : 8;
                    else if (selectedSlot > 6) selectedSlot = firstFreeJutsuSlot();
                    ScrollWidgets.resetScroll(ui, "lo.grid");
                    return;
                }
            }
        }
    }

    private void picker(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        List<JutsuRequirement> all = new ArrayList<>();
        for (JutsuRequirement r : JutsuData.assignable()) {
            // Unlearned entries are listed only when they are summons.
            if (!JutsuData.learned(r) && !JutsuData.summon(r)) continue;
            all.add(r);
        }

        int cx = x;
        for (String[] c : JutsuData.chipRow(all, chip, w - 120)) {
            int cw = ScrollText.width(ScrollText.Face.BODY, c[1]) + 14;
            boolean sel = c[0].equals(chip);
            if (ScrollWidgets.button(ui, "lo.chip." + c[0], cx, y, cw, 18,
                    sel ? HubSection.JUTSU.buttonStyle() : ScrollWidgets.QUIET, c[1],
                    (sel ? 1 : 0) | 8)) {
                chip = c[0];
                if ("mode".equals(c[0]) || "dojutsu".equals(c[0])) selectedSlot = "mode".equals(c[0]) ? 7 : 8;
                else if (selectedSlot > 6) selectedSlot = firstFreeJutsuSlot();
                ScrollWidgets.resetScroll(ui, "lo.grid");
            }
            cx += cw + 4;
        }
        String typed = ScrollWidgets.textField(ui, "lo.search", x + w - 112, y, 112, 18, search,
                "Search name or clan", 36);
        if (!typed.equals(search)) {
            search = typed;
            routeSearch(ui, all);
        }

        List<JutsuRequirement> shown = new ArrayList<>();
        for (JutsuRequirement r : all) {
            if (!JutsuData.inChip(chip, r) || !JutsuData.matches(r, search)) continue;
            shown.add(r);
        }

        int gy = y + 24;
        int cols = 10;
        int tw = (w - 10 - (cols - 1) * 3) / cols;
        int th = 44;
        int rows = (shown.size() + cols - 1) / cols;

        // Tutorial: scroll the grid so the first jutsu's card sits mid-view.
        if (tutorialFirstJutsu()) {
            String first = net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState.getString("first_jutsu_id");
            for (int i = 0; i < shown.size(); i++) {
                if (!shown.get(i).getId().equals(first)) continue;
                double want = Math.max(0, (i / cols) * (th + 3) - (h - 24 - th) / 2);
                ui.put("lo.grid.off", want);
            }
        }

        int off = ScrollWidgets.beginScroll(ui, "lo.grid", x, gy, w, h - 24, rows * (th + 3));

        for (int i = 0; i < shown.size(); i++) {
            JutsuRequirement r = shown.get(i);
            int tx = x + (i % cols) * (tw + 3);
            int ty = gy + (i / cols) * (th + 3) - off;
            String rid = "lo.j." + r.getId();
            boolean hover = ui.region(rid, tx, ty, tw, th);
            int at = slotOf(r.getId());
            // The jutsu in the selected slot gets the selection dye.
            boolean focus = at == selectedSlot;

            // Same card look as the slots above.
            if (focus) net.mcreator.iceeramen.gui.scroll.ScrollKit.cardSelected(ms, tx, ty, tw, th, HubSection.JUTSU.accent);
            else {
                net.mcreator.iceeramen.gui.scroll.ScrollKit.card(ms, tx, ty, tw, th);
                if (hover) net.mcreator.iceeramen.gui.scroll.ScrollDraw.frame(ms, tx, ty, tw, th, 1, -6523872);
            }

            // An unowned jutsu gets a dashed outline; an owned one with unmet
            // gates gets a frame in the lock colour.
            boolean owned = JutsuData.learned(r);
            boolean tileGatesMet = JutsuData.gatesMet(r);
            if (!owned) net.mcreator.iceeramen.gui.scroll.ScrollDraw.dashedFrame(ms, tx + 1, ty + 1, tw - 2, th - 2, 3, -4678806);
            else if (!tileGatesMet) net.mcreator.iceeramen.gui.scroll.ScrollDraw.frame(ms, tx, ty, tw, th, 1, -5755356);

            ScrollIcons.draw(ms, hub.canvas(), JutsuData.icon(r), tx + (tw - 28) / 2, ty + 3, 28,
                    owned && JutsuData.usable(r) ? -1 : -5199720);

            // Fit the name to the tile.
            String nm = ScrollText.fitQuiet(ScrollText.Face.BODY, JutsuData.name(r), tw - 4);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, nm, tx + tw / 2, ty + 33,
                    !owned ? -9544894 : tileGatesMet ? -14016232 : -5755356);

            // An equipped jutsu names the slot it holds here.
            if (at > 0) {
                net.mcreator.iceeramen.gui.scroll.ScrollDraw.fill(ms, tx + tw - 10, ty + 1, 9, 10,
                        at == selectedSlot ? HubSection.JUTSU.dye : -14016232);
                ScrollText.draw(ms, ScrollText.Face.BODY, String.valueOf(at), tx + tw - 8, ty + 2, -265244);
            }

            if (hover) {
                // Unowned tiles say what is missing.
                String need = owned ? "" : "\n\u0001Not yours yet \u00b7 " + JutsuData.missingText(r);
                // Use costs and stat gates follow.
                String use = JutsuData.useRequirements(r);
                String gates = JutsuData.statGateTooltip(r);
                ui.tooltip(JutsuData.name(r),
                        JutsuData.groupLabel(r) + (at > 0 ? " \u00b7 in slot " + at : "") + need
                        + (use.isEmpty() ? "" : "\n" + use)
                        + (gates.isEmpty() ? "" : "\n" + gates), JutsuData.icon(r));
            }
            if (ui.clicked(rid)) pick(hub, r);
        }
        if (shown.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    all.isEmpty() ? "You haven't learned any of these yet." : "Nothing matches.",
                    x + w / 2, gy + 30, -9544894);
            if (!search.isEmpty() && ScrollWidgets.button(ui, "lo.clear", x + w / 2 - 50, gy + 44, 100, 20,
                    ScrollWidgets.QUIET, "CLEAR SEARCH", 8)) {
                search = "";
            }
        }
        ScrollWidgets.endScroll(ui, "lo.grid");
    }

    private void detail(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        net.mcreator.iceeramen.gui.scroll.ScrollKit.document(ms, x, y, w, h);
        int slot = selectedSlot;
        String type = slot <= 6 ? "JUTSU" : slot == 7 ? "MODE" : "DOJUTSU";
        ScrollText.draw(ms, ScrollText.Face.BODY, "SLOT " + slot + " \u00b7 " + type, x + 10, y + 14, -9544894);

        String id = displayed(slot);
        net.mcreator.iceeramen.systems.progression.JutsuRequirement r = id.isEmpty() ? null
                : net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry.get(id);
        if (r == null) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, "Empty. Pick a jutsu from the list to put it here.",
                    x + 10, y + 30, w - 20, 10, 3, -11912406);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    slot <= 6 ? "Slots 1-6 take jutsu. Slot 7 takes a mode, slot 8 a dojutsu."
                            : (slot == 7 ? "Slot 7 takes a mode you have learned."
                            : "Slot 8 takes a dojutsu you have learned."),
                    x + 10, y + 62, w - 20, 10, 3, -9544894);
            return;
        }

        ScrollIcons.draw(ms, hub.canvas(), JutsuData.icon(r), x + 10, y + 28, 32);
        ScrollText.drawWrapped(ms, ScrollText.Face.LABEL, JutsuData.name(r), x + 48, y + 30, w - 56, 12, 2, -14016232);

        int ry = y + 70;
        ry = row(ms, x, ry, w, "CATEGORY", JutsuData.groupLabel(r));
        ry = row(ms, x, ry, w, "SOURCE", net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper.getLearnSourceLabel(r));
        ry = row(ms, x, ry, w, "STATUS", JutsuData.usable(r) ? "Ready" : "Need chakra or a requirement");
        String use = JutsuData.useRequirements(r);
        if (!use.isEmpty()) ScrollText.drawWrapped(ms, ScrollText.Face.BODY, use, x + 10, ry + 4, w - 20, 10, 3, -9544894);

        if (ScrollWidgets.button(ui, "lo.clearslot", x + 10, y + h - 54, w - 20, 20, ScrollWidgets.QUIET,
                "CLEAR SLOT", 8)) clear(hub, slot);
        if (JutsuData.node(r) != null) {
            if (ScrollWidgets.button(ui, "lo.viewtree", x + 10, y + h - 30, w - 20, 20,
                    HubSection.JUTSU.buttonStyle(), "VIEW IN TREE", 8)) {
                hub.showInTree(r.getId());
            }
        }
    }

    private int row(MatrixStack ms, int x, int y, int w, String key, String value) {
        ScrollText.draw(ms, ScrollText.Face.BODY, key, x + 10, y, -9544894);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, value, w - 84),
                x + w - 10, y, -14016232);
        net.mcreator.iceeramen.gui.scroll.ScrollKit.dashedRule(ms, x + 10, y + 11, w - 20);
        return y + 15;
    }
}
