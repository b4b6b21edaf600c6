/*
 * Draws the build-slot page of the hub: a header with the point budget and CC balance, then one
 * card per slot. Each frame, render snapshots the slot data and the live stats and hotbars once
 * and passes both tags down to card, title and savedBuild, which compare them to choose labels,
 * chips and buttons. The Unlock, Load, Overwrite and Start fresh buttons first open a confirmation
 * modal; Save and rename send a BuildSlotActionC2SPacket straight away, and every confirmed action
 * sends its packet and then asks the hub to refresh soon. The only state kept between frames is
 * the inline rename: which slot, its draft text and whether focus was already given.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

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
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSlotService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.nbt.CompoundNBT;

/**
 * Build slots: three cards across the content area, each showing the stats
 * and hotbars saved in that slot, with unlock, save, load and fresh-start
 * actions that go through {@link ShinobiBuildSlotService}.
 */
public final class BuildsPage implements HubPage {

    /**
     * Each row holds the stat key used for getStat and for the layout's stats tag, the display
     * label, and the icon id given to ScrollIcons.set. Rows are drawn in this order, two per line
     * in savedBuild.
     */
    private static final String[][] STATS = {
            {"strength", "Strength", "stat_str"}, {"agility", "Agility", "stat_agi"},
            {"fortitude", "Fortitude", "stat_fort"}, {"chakra", "Chakra", "stat_chakra"},
            {"genjutsu", "Genjutsu", "stat_gen"}, {"medical", "Medical", "stat_med"}};
    /**
     * Indexed by slot number 1 to 3, so it prefixes a custom name with that slot's numeral.
     */
    private static final String[] NUMERALS = {"", "I", "II", "III"};

    /** Slot whose name is being edited inline; 0 when nothing is. */
    private int renaming;
    /**
     * Text typed into the rename field; it is only sent when the field loses focus, and is reset
     * from the saved custom name each time a rename starts.
     */
    private String nameDraft = "";
    /** The name field takes focus on its first frame, once. */
    private boolean renameFocused;

    @Override public String id() { return "builds"; }
    @Override public String label() { return "Builds"; }
    @Override public String tip() { return "Click a build's name to rename it"; }
    /**
     * Showing the page again always drops any rename left open.
     */
    @Override public void onShow(ScrollHubScreen hub) { renaming = 0; }

    /**
     * Back first closes an open rename and reports it as handled, so the hub stays on this page;
     * the draft is not sent because only title sends it. Otherwise returns false.
     */
    @Override public boolean back(ScrollHubScreen hub) {
        if (renaming != 0) {
            renaming = 0;
            return true;
        }
        return false;
    }

    // --- state -------------------------------------------------------------

    private static CompoundNBT slots() {
        // Every ShinobiBuildSlotService query on this page reads from the tag stored under the
        // build_slots key of the client-side build.
        return IceeMenuClientState.getBuild().func_74775_l("build_slots");
    }

    /**
     * Builds a layout with the same two parts, stats and hotbars, that saved slots hold, so
     * sameBuild and statRows can compare the live build with a saved one. A new tag is built on
     * each call.
     */
    private static CompoundNBT live() {
        CompoundNBT layout = new CompoundNBT();
        CompoundNBT stats = new CompoundNBT();
        for (String[] s : STATS) stats.func_74780_a(s[0], IceeMenuClientState.getStat(s[0], 0.0));
        layout.func_218657_a("stats", stats);
        CompoundNBT build = IceeMenuClientState.getBuild();
        CompoundNBT hotbars = new CompoundNBT();
        // Copies all 24 combat slots, 3 hotbars of 8, under the keys ShinobiBuildSystem uses, even
        // when a slot holds an empty id.
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            for (int slot = 1; slot <= 8; slot++) {
                String key = ShinobiBuildSystem.combatSlotDataKey(hotbar, slot);
                hotbars.func_74778_a(key, build.func_74779_i(key));
            }
        }
        layout.func_218657_a("hotbars", hotbars);
        return layout;
    }

    /**
     * The live build counts as unsaved when no slot is active, the active
     * slot holds nothing, or its saved layout differs from the live one.
     */
    private static boolean unsaved(CompoundNBT slots, CompoundNBT live) {
        // Slot number 0 from active means no slot is in use, which always counts as unsaved.
        int active = ShinobiBuildSlotService.active(slots);
        return active == 0 || !ShinobiBuildSlotService.hasLayout(slots, active)
                || !ShinobiBuildSlotService.sameBuild(live, ShinobiBuildSlotService.layout(slots, active));
    }

    private static double earned() {
        return HubData.num("earned_build_points", 0.0);
    }

    /** Points spent: positive stats minus the refund for negative ones. */
    private static double cost(CompoundNBT stats) {
        // Positive and negative points are summed separately because only the negative total goes
        // through the refund rule.
        double positive = 0.0;
        double negative = 0.0;
        for (String[] s : STATS) {
            double v = stats.func_74769_h(s[0]);
            positive += Math.max(0.0, v);
            negative += Math.max(0.0, -v);
        }
        // Example: strength 10 and agility -2 give positive 10 and negative 2, so the cost is 10
        // minus whatever refund the build system grants for 2 negative points.
        return positive - ShinobiBuildSystem.sacrificeRefundForNegativePoints(negative);
    }

    private static int unspent(CompoundNBT live) {
        // Fractions are floored and a cost above the budget is clamped to 0. Example: 30 earned
        // and a cost of 27.5 give floor(2.5) = 2 unspent points.
        return Math.max(0, (int) Math.floor(earned() - cost(live.func_74775_l("stats"))));
    }

    private static String cc(int amount) {
        // Locale.ROOT keeps the grouping comma the same on every client: 1000 becomes "1,000".
        return String.format(Locale.ROOT, "%,d", amount);
    }

    private static String signed(int v) {
        // Only positive values get a sign added: 3 gives "+3", 0 gives "0", -2 keeps its own
        // minus.
        return v > 0 ? "+" + v : String.valueOf(v);
    }

    // --- render ------------------------------------------------------------

    @Override public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT slots = slots();
        // Built once per frame and shared by all three cards, so each card compares against the
        // same snapshot.
        CompoundNBT live = live();

        // Header well, 34 pixels tall; the cards start 8 pixels below it.
        ScrollKit.well(ms, x, y, w, 34);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "BUILD SLOTS", x + 8, y + 5, -14016232);
        String about = "Save your build (stats + all 3 jutsu hotbars) and load it any time. "
                + "Every slot spends the same " + (int) earned() + " Stat Points.";
        ScrollText.drawFit(ms, ScrollText.Face.BODY, about, x + 8, y + 20, w - 150, -11912406);
        // The same balance is used for the header text, each card's unlock check and the unlock
        // dialog's "CC after" row.
        int balance = TreasuryActions.cc();
        ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("cur_cc"), x + w - 130, y + 9, 16);
        ScrollText.draw(ms, ScrollText.Face.BODY, cc(balance) + " CC", x + w - 110, y + 13,
                -14016232);
        // The hover area leaves the right 140 pixels, where the CC balance is drawn, outside the
        // tooltip region.
        if (ui.region("builds.about", x + 4, y + 2, w - 140, 30)) {
            ui.tooltip("Build slots", "Unlock up to 3 slots for " + cc(1000)
                    + " CC each, in order.\nA slot only changes when you press Save, and you can only save once"
                    + " every Stat Point is spent.\nLoading a slot replaces your current build (stats and hotbars)"
                    + " and kills you so you respawn with it. Unsaved changes are lost. You can't load in combat.\n"
                    + "Each slot can start one fresh build (every stat 0, all points to spend)"
                    + " before it is first used.");
        }

        int cy = y + 42;
        int gap = 8;
        // Three equal columns with two 8-pixel gaps; with w = 400 each card is (400 - 16) / 3 =
        // 128 wide, placed at x, x + 136 and x + 272, and integer division can leave a pixel or
        // two unused on the right.
        int cw = (w - 2 * gap) / 3;
        // Cards fill the height from below the header down to the bottom of the content area.
        int ch = y + h - cy;
        for (int slot = 1; slot <= 3; slot++) {
            card(ui, hub, slots, live, slot, balance, x + (slot - 1) * (cw + gap), cy, cw, ch);
        }
    }

    private void card(ScrollUi ui, ScrollHubScreen hub, CompoundNBT slots, CompoundNBT live, int slot,
                      int balance, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        int unlocked = ShinobiBuildSlotService.unlocked(slots);
        boolean isActive = slot == ShinobiBuildSlotService.active(slots);
        // Slots unlock in order, so a slot is unlocked exactly when its number is at most the
        // unlocked count.
        boolean isUnlocked = slot <= unlocked;
        boolean saved = isUnlocked && ShinobiBuildSlotService.hasLayout(slots, slot);
        // Only the active slot can be dirty; the other cards never show the unsaved state.
        boolean dirty = isActive && unsaved(slots, live);

        if (isActive) ScrollKit.cardSelected(ms, x, y, w, h, -4896740);
        else ScrollKit.card(ms, x, y, w, h);

        // State chip beside the slot's name.
        String state = !isUnlocked ? "LOCKED"
                : isActive ? (dirty ? "IN USE \u00b7 UNSAVED" : "IN USE")
                : saved ? "SAVED" : "EMPTY";
        // The chip colour follows the same branches as the chip text just above it.
        int chipFill = !isUnlocked ? -9739945
                : isActive ? (dirty ? -5755356 : -4896740)
                : -12091586;
        int chipW = ScrollKit.chipWidth(state);
        ScrollKit.chip(ms, x + w - 8 - chipW, y + 7, state, chipFill);
        // The title gets the width left of the chip, less padding, so a long name is fitted
        // instead of running under the chip.
        title(ui, hub, slots, slot, isUnlocked, x + 6, y + 4, w - 12 - chipW - 8);

        int btnY = y + h - 30;
        // Width of each button when a card shows two side by side; the row sits 30 pixels above
        // the card's bottom edge.
        int half = (w - 20) / 2;

        if (!isUnlocked) {
            // Only the slot right after the last unlocked one can be bought; later locked slots
            // just point to the one before them.
            boolean next = slot == unlocked + 1;
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("act_lock"), x + w / 2 - 16, y + 40, 32, -5199720);
            ScrollText.drawCentered(ms, ScrollText.Face.TITLE, cc(1000) + " CC",
                    x + w / 2, y + 80, -14016232);
            String text = next ? "Holds one saved build: your stats and all 3 jutsu hotbars."
                    : "Unlock " + ShinobiBuildSlotService.label(slot - 1) + " first.";
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, text, x + 10, y + 102, w - 20, 11, 4,
                    -11912406);
            boolean affordable = balance >= 1000;
            // Flags are 0 only when this is the next slot and the balance covers the 1000 CC
            // price, and 2 otherwise.
            int flags = (next && affordable) ? 0 : 2;
            if (ScrollWidgets.iconButton(ui, "builds.unlock." + slot, x + 8, btnY, w - 16, 24,
                    ScrollWidgets.GOLD_BTN, ScrollIcons.set("cur_cc"),
                    "UNLOCK \u00b7 " + cc(1000) + " CC", flags)) {
                openUnlockDialog(hub, slot, balance);
            }
            // The shortfall tooltip appears only on the next slot when it cannot be afforded, not
            // on later locked slots.
            if (next && !affordable && ui.hovered("builds.unlock." + slot)) {
                ui.tooltip("Not enough CC",
                        "You have " + cc(balance) + " CC. Get more in Treasury \u203a Shop.",
                        ScrollIcons.set("cur_cc"));
            }
            // Locked cards end here; everything below needs an unlocked slot.
            return;
        }

        // What is saved in the slot, or a hint when it is empty.
        int unspent = unspent(live);
        if (!saved) {
            // The active but empty case comes from a fresh start; an inactive empty slot mentions
            // the fresh option only while canStartFresh still allows it.
            String text = isActive
                    ? "You started a fresh build here. Spend your Stat Points in Shinobi \u203a Stats,"
                      + " then press Save."
                    : ShinobiBuildSlotService.canStartFresh(slots, slot)
                    ? "Empty. Save your current build here, or start a fresh build: every stat at 0 and"
                      + " all " + (int) earned() + " Stat Points to spend (once per slot)."
                      + " Your current hotbars come with you."
                    : "Empty. Save your current build here.";
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, text, x + 10, y + 34, w - 20, 11, 8,
                    -11912406);
        } else {
            // The layout starts 28 pixels down, below the title row.
            savedBuild(ui, hub, ShinobiBuildSlotService.layout(slots, slot), slot, x, y + 28, w);
        }

        // The unspent-points label takes priority over SAVED.
        boolean noChanges = isActive && saved && !dirty;
        // Example: with 3 unspent points the label reads "SPEND 3 PTS FIRST" even on a saved,
        // unchanged active slot.
        String saveLabel = unspent > 0 ? "SPEND " + unspent + " PTS FIRST"
                : noChanges ? "SAVED"
                : (saved && !isActive) ? "SAVE HERE" : "SAVE BUILD";
        // Flag 2 is set for the same two cases that make the label a blocker: unspent points, or
        // nothing changed since the last save.
        int saveFlags = (unspent > 0 || noChanges) ? 2 : 0;
        // A second button is needed for Load on a saved slot, or for Start fresh on an inactive
        // slot that still allows it; otherwise Save takes the full width.
        boolean twoButtons = saved || (!isActive && ShinobiBuildSlotService.canStartFresh(slots, slot));
        int saveX = twoButtons ? x + 8 + half + 4 : x + 8;
        int saveW = twoButtons ? half : w - 16;
        if (ScrollWidgets.iconButton(ui, "builds.save." + slot, saveX, btnY, saveW, 24,
                ScrollWidgets.LEAF_BTN, ScrollIcons.set("act_seal"), saveLabel,
                saveFlags | 8)) {
            // Saving over another slot's saved build asks first; saving into the active slot or an
            // empty slot sends at once.
            if (saved && !isActive) {
                openOverwriteDialog(hub, slots, live, slot);
            } else {
                hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("save", slot));
                hub.refreshSoon();
            }
        }
        if (ui.hovered("builds.save." + slot)) {
            ui.tooltip("Save build", unspent > 0
                    ? "Spend all your Stat Points in Shinobi \u203a Stats and seal them first"
                      + " (" + unspent + " left). A saved build always has every point spent,"
                      + " so loading it is never a free reset."
                      + ((isActive && saved) ? "\nTo undo your changes instead, use Load saved." : "")
                    : noChanges
                    ? "No changes since you last saved. Stat changes count once they're sealed"
                      + " on the Stats page."
                    : "Saves your current stats and all 3 jutsu hotbars into "
                      + ShinobiBuildSlotService.name(slots, slot) + ".");
        }

        if (twoButtons) {
            if (saved) {
                // Load gets flag 2 when the active slot already matches its save, since loading
                // would change nothing.
                int loadFlags = (noChanges ? 2 : 0);
                if (ScrollWidgets.iconButton(ui, "builds.load." + slot, x + 8, btnY, half, 24,
                        ScrollWidgets.SEAL, ScrollIcons.set("act_seal"),
                        isActive ? "LOAD SAVED" : "LOAD", loadFlags | 8)) {
                    openLoadDialog(hub, slots, live, slot);
                }
                if (isActive && ui.hovered("builds.load." + slot)) {
                    ui.tooltip("Load saved", noChanges
                            ? "Your build already matches what's saved here."
                            : "Throws away your changes and puts you back on the build saved in "
                              + ShinobiBuildSlotService.name(slots, slot) + ".");
                }
            } else if (ScrollWidgets.button(ui, "builds.fresh." + slot, x + 8, btnY, half, 24,
                    ScrollWidgets.QUIET, "START FRESH", 8)) {
                openFreshDialog(hub, slots, live, slot);
            }
        }
    }

    /** Custom name or the slot label; click to rename. */
    private void title(ScrollUi ui, ScrollHubScreen hub, CompoundNBT slots, int slot, boolean unlocked, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        String fid = "builds.name." + slot;
        // The field is shown only while this slot is being renamed; every other slot draws its
        // plain title.
        if (unlocked && renaming == slot) {
            // Focus is requested once, on the first frame of a rename; asking every frame would
            // stop the field from ever losing focus, which is what ends the edit.
            if (!renameFocused) {
                ui.focus(fid);
                renameFocused = true;
            }
            // The slot label is passed as the field's placeholder and 24 as its length limit,
            // matching the tooltip's "up to 24 characters".
            nameDraft = ScrollWidgets.textField(ui, fid, x, y, w, 18, nameDraft,
                    ShinobiBuildSlotService.label(slot), 24);
            // Losing focus ends the edit; the sanitized draft is sent only when it differs from
            // the stored custom name, so unchanged names cause no packet.
            if (!ui.focused(fid)) {
                renaming = 0;
                String clean = ShinobiBuildSlotService.sanitizeName(nameDraft);
                if (!clean.equals(ShinobiBuildSlotService.customName(slots, slot))) {
                    hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("rename", slot, clean));
                    hub.refreshSoon();
                }
            }
            return;
        }
        String custom = unlocked ? ShinobiBuildSlotService.customName(slots, slot) : "";
        // An empty custom name falls back to the upper-cased slot label; otherwise the slot's
        // numeral is put before the name.
        String text = custom.isEmpty() ? ScrollText.upper(ShinobiBuildSlotService.label(slot))
                : NUMERALS[slot] + " \u00b7 " + custom;
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, text, x + 2, y + 4,
                w - 2, unlocked ? -14016232 : -9544894);
        if (unlocked && ui.region("builds.rename." + slot, x, y, w, 18)) {
            ui.tooltip(ShinobiBuildSlotService.name(slots, slot),
                    "Click to rename (up to 24 characters)."
                    + " Clear the name to go back to " + ShinobiBuildSlotService.label(slot) + ".");
            // Starting a rename seeds the draft with the current custom name and clears the focus
            // flag so the field grabs focus on the next frame.
            if (ui.clicked("builds.rename." + slot)) {
                renaming = slot;
                nameDraft = custom;
                renameFocused = false;
            }
        }
    }

    /** Stats, then points, then hotbars of a saved layout. */
    private void savedBuild(ScrollUi ui, ScrollHubScreen hub, CompoundNBT layout, int slot, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        CompoundNBT stats = layout.func_74775_l("stats");

        // Two columns of stats, three rows of 16 pixels, 50 pixels in all before the points line.
        int colW = (w - 16) / 2;
        for (int i = 0; i < STATS.length; i++) {
            int sx = x + 8 + (i % 2) * colW;
            int sy = y + (i / 2) * 16;
            // Stored values are doubles; they are rounded for display, so 2.5 shows as +3.
            int value = (int) Math.round(stats.func_74769_h(STATS[i][0]));
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set(STATS[i][2]), sx, sy, 12);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(STATS[i][1]),
                    sx + 15, sy + 2, colW - 46, -11912406);
            ScrollText.drawRight(ms, ScrollText.Face.BODY, signed(value), sx + colW - 6, sy + 2,
                    value < 0 ? -5755356 : -14016232);
        }
        y += 50;
        // Uses today's earned points, so a build saved under an older budget can show as over or
        // under it.
        double left = earned() - cost(stats);
        // Example: 30 earned and a cost of 28 give "SPENT 28 · +2 NEW POINTS"; a leftover of 0.5
        // is under 1 and reads as fully spent.
        String points = left < 0 ? "OVER BUDGET \u00b7 LOADS AT 0"
                : left >= 1 ? "SPENT " + (int) cost(stats) + " \u00b7 +" + (int) Math.floor(left) + " NEW POINTS"
                : "SPENT " + (int) cost(stats) + " STAT POINTS";
        ScrollText.drawFit(ms, ScrollText.Face.BODY, points, x + 8, y, w - 16,
                left < 0 ? -5755356 : left >= 1 ? -12682422 : -9544894);
        if (ui.region("builds.points." + slot, x + 8, y - 2, w - 16, 12)) {
            ui.tooltip("Stat Points", left < 0
                    ? "This build spends more points than you have now (after a prestige, for example)."
                      + " Loading it sets every stat to 0 so all your points come back."
                    : left >= 1
                    ? "You've earned points since this build was saved. Load it, spend them in"
                      + " Shinobi \u203a Stats, then save again."
                    : "Every slot spends the same " + (int) earned() + " Stat Points.");
        }
        y += 14;
        ScrollKit.rule(ms, x + 8, y, w - 16);
        y += 6;

        CompoundNBT hotbars = layout.func_74775_l("hotbars");
        // Cell pitch tracks the card width but stays between 12 and 18: w = 128 gives (128 - 38) /
        // 8 = 11, raised to 12, with 10-pixel cells.
        int step = Math.max(12, Math.min(18, (w - 38) / 8));
        int size = step - 2;
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "H" + hotbar, x + 8, y + (size - 7) / 2,
                    -9544894);
            StringBuilder names = new StringBuilder();
            int count = 0;
            for (int i = 1; i <= 8; i++) {
                int ix = x + 28 + (i - 1) * step;
                String id = hotbars.func_74779_i(ShinobiBuildSystem.combatSlotDataKey(hotbar, i));
                // Empty ids and ids the registry returns null for both leave the cell as a bare
                // track with no icon and no tooltip line.
                JutsuRequirement r = id.isEmpty() ? null : JutsuRequirementRegistry.get(id);
                ScrollDraw.fill(ms, ix, y, size, size, ScrollPalette.PAPER_TRACK);
                if (r != null) {
                    ScrollIcons.draw(ms, hub.canvas(), JutsuData.icon(r), ix, y, size);
                    names.append(i).append(". ").append(JutsuData.name(r)).append('\n');
                    count++;
                }
            }
            if (ui.region("builds.hotbar." + slot + "." + hotbar, x + 8, y, w - 16, size)) {
                // The tooltip lists filled cells by their position, 1 to 8, one per line; the trim
                // removes the trailing newline.
                ui.tooltip("Hotbar " + hotbar, count == 0 ? "Empty" : names.toString().trim());
            }
            y += step + 2;
        }
    }

    // --- dialogs -----------------------------------------------------------

    private static void statRows(ScrollModal m, CompoundNBT from, CompoundNBT to) {
        // Only stats whose rounded values differ get a row, so identical builds give a dialog with
        // no stat rows.
        for (String[] s : STATS) {
            int a = (int) Math.round(from.func_74769_h(s[0]));
            int b = (int) Math.round(to.func_74769_h(s[0]));
            if (a != b) m.row(s[1], signed(a) + " \u2192 " + signed(b));
        }
    }

    /** Warning text appended when the live build has unsaved changes, else empty. */
    private static String unsavedWarning(CompoundNBT slots, CompoundNBT live) {
        // Shared by the load and fresh dialogs, both of which replace the live build.
        return unsaved(slots, live) ? " Your current build has unsaved changes; they will be lost." : "";
    }

    private void openUnlockDialog(ScrollHubScreen hub, int slot, int balance) {
        ScrollModal m = new ScrollModal(ScrollIcons.set("cur_cc"),
                "Unlock " + ShinobiBuildSlotService.label(slot) + "?",
                "Then save your current build into it, or start a fresh build there.",
                "Unlock", () -> {
                    hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("unlock", slot));
                    hub.refreshSoon();
                });
        // The rows preview the fixed 1000 CC price against the balance read this frame.
        m.row("You pay", cc(1000) + " CC");
        m.row("CC after", cc(balance - 1000));
        hub.openModal(m);
    }

    private void openLoadDialog(ScrollHubScreen hub, CompoundNBT slots, CompoundNBT live, int slot) {
        // The from/to order shows the change the player would get: current stats first, the slot's
        // stats second.
        CompoundNBT target = ShinobiBuildSlotService.layout(slots, slot);
        ScrollModal m = new ScrollModal(ScrollIcons.set("act_seal"),
                "Load " + ShinobiBuildSlotService.name(slots, slot) + "?",
                "You die and respawn with this build. You can't load in combat." + unsavedWarning(slots, live),
                "Load build", () -> {
                    hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("load", slot));
                    hub.refreshSoon();
                });
        statRows(m, live.func_74775_l("stats"), target.func_74775_l("stats"));
        // The same over-budget test as the card's points line, so the dialog warns exactly when
        // the card reads OVER BUDGET.
        if (earned() - cost(target.func_74775_l("stats")) < 0) {
            m.row("Stat Points", "over budget: every stat loads at 0");
        }
        m.width = 440;
        hub.openModal(m);
    }

    private void openOverwriteDialog(ScrollHubScreen hub, CompoundNBT slots, CompoundNBT live, int slot) {
        CompoundNBT target = ShinobiBuildSlotService.layout(slots, slot);
        ScrollModal m = new ScrollModal(ScrollIcons.set("act_seal"),
                "Overwrite " + ShinobiBuildSlotService.name(slots, slot) + "?",
                "The build saved there is replaced by your current build.",
                "Overwrite", () -> {
                    hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("save", slot));
                    hub.refreshSoon();
                });
        // The order is reversed from loading: the slot's saved stats first, the live stats that
        // will replace them second.
        statRows(m, target.func_74775_l("stats"), live.func_74775_l("stats"));
        m.width = 440;
        hub.openModal(m);
    }

    private void openFreshDialog(ScrollHubScreen hub, CompoundNBT slots, CompoundNBT live, int slot) {
        ScrollModal m = new ScrollModal(ScrollIcons.set("act_seal"),
                "Start a fresh build in " + ShinobiBuildSlotService.name(slots, slot) + "?",
                "Every stat goes to 0 and all your Stat Points come back to spend."
                + " Each slot can do this once. You die and respawn with it." + unsavedWarning(slots, live),
                "Start fresh", () -> {
                    hub.send(new IceeMenuNetwork.BuildSlotActionC2SPacket("fresh", slot));
                    hub.refreshSoon();
                });
        // The live stats are compared against a new empty tag; the hotbar row notes that the
        // current hotbars are kept.
        statRows(m, live.func_74775_l("stats"), new CompoundNBT());
        m.row("Stat Points", "all " + (int) earned() + " to spend");
        m.row("Hotbars", "your current hotbars");
        m.width = 440;
        hub.openModal(m);
    }
}
