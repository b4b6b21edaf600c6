/*
 * Renders the arena hub page from two client-side compounds, PvP arena state and PvP mission
 * state, both read from IceeMenuClientState on each render. The top panel derives one of four
 * modes from the queued, in_match and queue_locked flags: in match, queued, locked or idle. That
 * mode sets the accent colour, the status text, the button label and whether a click acts. Joining
 * sends a queue packet at once, while leaving first opens a confirmation modal that sends the
 * leave packet. Below the panel are a mission state chip, reroll controls delegated to BoardPage
 * and a scrolling list of mission cards drawn by row.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Queueing and arena mission. The player may join the queue from anywhere;
 * they return to the same location after the match.
 */
public final class ArenaPage implements HubPage {

    @Override public String id() { return "arena"; }

    @Override public String label() { return "Arena"; }

    @Override public String tip() { return "Join the queue from anywhere; you return there after the match"; }

    /**
     * Returns the fallback for null, empty or whitespace-only input; any other value comes back
     * untrimmed.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT pvp = IceeMenuClientState.getPvpArena();
        CompoundNBT missions = IceeMenuClientState.getPvpMissions();
        boolean queued = pvp.func_74767_n("queued");
        boolean inMatch = pvp.func_74767_n("in_match");
        // A lock only counts when the player is not queued, so a queued player can still leave
        // while new joins are locked.
        boolean locked = pvp.func_74767_n("queue_locked") && !queued;

        int qh = 96;
        // Being in a match outranks being queued, which outranks the idle or locked colour; the
        // status text and button label use the same order.
        int accent = inMatch ? -5755356 : queued ? HubSection.MISSIONS.accent : -12682422;
        ScrollKit.washi(ms, x, y, w, qh);
        ScrollDraw.frame(ms, x, y, w, qh, 2, -12964318);
        ScrollDraw.fill(ms, x + 2, y + 2, 4, qh - 4, accent);

        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_versus"), x + 16, y + 14, 40);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Arena queue", x + 66, y + 10, -14016232);
        int available = pvp.func_74762_e("available_arenas");
        String open = available + " / " + pvp.func_74762_e("arena_count") + " ARENAS OPEN";
        // The chip sits 6 px past the measured header text and turns green once at least one arena
        // is available.
        ScrollKit.chip(ms, x + 72 + ScrollText.width(ScrollText.Face.LABEL, "Arena queue"), y + 11,
                open, available > 0 ? -12682422 : -7707370);

        String status;
        if (inMatch) {
            status = "In " + pvp.func_74779_i("arena") + " against "
                    + safe(pvp.func_74779_i("opponent"), "Unknown") + ".";
        } else if (queued) {
            // Position and size are clamped to at least 1, so a queue with zero counts reads
            // "position 1 of 1" rather than "0 of 0".
            status = "Queued at position " + Math.max(1, pvp.func_74762_e("queue_position"))
                    + " of " + Math.max(1, pvp.func_74762_e("queue_size"))
                    + ". You will move once another player and an arena are ready.";
        } else if (locked) {
            status = safe(pvp.func_74779_i("queue_lock_text"),
                    "PvP arena queueing is unavailable right now.");
        } else {
            status = "Join the queue from your current location. You will return there after the match.";
        }
        int bw = 120;
        // The wrap width takes off the 66 px text indent, the 120 px button and a 24 px margin so
        // the text stays clear of the button.
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, status,
                x + 66, y + 28, w - 66 - bw - 24, 10, 3, -11912406);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "MATCH " + StoryPage.clock(pvp.func_74762_e("match_seconds"))
                        + " · IN USE " + pvp.func_74762_e("active_matches")
                        + " · QUEUE " + pvp.func_74762_e("queue_size")
                        + " · PARTY AND VILLAGE PROTECTION IS OFF AGAINST YOUR ARENA OPPONENT",
                x + 66, y + qh - 16, w - 80, -9544894);

        String label = inMatch ? "IN MATCH" : queued ? "LEAVE QUEUE" : locked ? "LOCKED" : "JOIN QUEUE";
        // While queued, locked is false by construction, so leaving is always possible; only an
        // ongoing match or a lock disables the button.
        boolean can = !inMatch && !locked;
        // The button is still drawn when disabled, but its click is ignored unless can holds.
        if (ScrollWidgets.button(ui, "ar.queue", x + w - 12 - bw, y + 12, bw, 24,
                queued ? ScrollWidgets.QUIET : ScrollWidgets.LEAF_BTN, label, can ? 0 : 2)
                && can) {
            if (queued) {
                // Leaving is confirmed first because it gives up the player's place in line.
                hub.openModal(new ScrollModal(ScrollIcons.set("act_versus"), "Leave the arena queue?",
                        "You lose your place in line.", "Leave queue",
                        () -> hub.send(new IceeMenuNetwork.PvpArenaQueueC2SPacket(false))));
            } else {
                // Joining needs no confirmation; the packet goes out at once.
                hub.send(new IceeMenuNetwork.PvpArenaQueueC2SPacket(true));
            }
        }

        int my = y + qh + 10;
        ListNBT entries = missions.func_150295_c("entries", 10);
        int avail = missions.func_74762_e("available_count");
        int done = missions.func_74762_e("completed_count");
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Arena mission", x, my + 3, -14016232);
        // available_count decides whether anything is assigned: 1 available with 0 done reads
        // ASSIGNED, and 0 available reads NO ASSIGNMENT whatever completed_count says.
        String state = avail > 0 ? (done > 0 ? "COMPLETE" : "ASSIGNED") : "NO ASSIGNMENT";
        ScrollKit.chip(ms, x + 8 + ScrollText.width(ScrollText.Face.LABEL, "Arena mission"), my + 3, state + " · REWARD +1 JP",
                done > 0 ? -12682422 : HubSection.MISSIONS.accent);
        // Only the first entry's id is passed to the reroll button, and it is an empty string when
        // there are no entries.
        String missionId = entries.isEmpty() ? "" : entries.func_150305_b(0).func_74779_i("id");
        BoardPage.rerollButton(ui, hub, "ar.reroll", missions, true, missionId, x + w - 120, my, 120);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, BoardPage.rerollStatus(missions, true),
                x, my + 18, w - 130, -9544894);

        // The list starts below the reroll status line and fills the rest of the page height.
        int ly = my + 32;
        int lh = y + h - ly;
        // With no entries a single placeholder card fills the list area, and the early return
        // comes before any scroll region is begun.
        if (entries.isEmpty()) {
            ScrollKit.card(ms, x, ly, w, lh);
            ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "No arena mission assigned",
                    x + w / 2, ly + 30, -11912406);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    "No eligible unfinished arena mission is available. Unlocking more abilities may add new missions.",
                    x + w / 2, ly + 48, -9544894);
            return;
        }
        int rowH = 92;
        // Each row takes 98 px (a 92 px card plus a 6 px gap), so 3 entries give 294 px of
        // content.
        int off = ScrollWidgets.beginScroll(ui, "ar.list", x, ly, w, lh, entries.size() * (rowH + 6));
        for (int i = 0; i < entries.size(); i++) {
            // Every row is drawn with no culling, at a width 12 px narrower than the page.
            row(ms, entries.func_150305_b(i), x, ly + i * (rowH + 6) - off, w - 12, rowH);
        }
        ScrollWidgets.endScroll(ui, "ar.list");
    }

    /**
     * Completed outranks combo, which outranks the default missions colour; one accent colours the
     * card outline and the progress bar.
     */
    private void row(MatrixStack ms, CompoundNBT e, int x, int y, int w, int h) {
        boolean complete = e.func_74767_n("completed");
        boolean combo = e.func_74767_n("combo");
        int accent = complete ? -12682422 : combo ? -5735652 : HubSection.MISSIONS.accent;
        ScrollKit.cardSelected(ms, x, y, w, h, accent);

        String cat = e.func_74779_i("category").toUpperCase(Locale.ROOT)
                + (combo ? " · COMBO" : "") + (complete ? " · COMPLETE" : "");
        // The category width is measured first so the title can fit into what remains, w - cw -
        // 30.
        int cw = ScrollText.width(ScrollText.Face.BODY, cat);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, cat, x + w - 10, y + 9,
                complete ? -12682422 : -9544894);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, e.func_74779_i("title"),
                x + 10, y + 7, w - cw - 30, -14016232);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, e.func_74779_i("description"),
                x + 10, y + 23, w - 20, -11912406);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, "Objective: " + e.func_74779_i("objective"),
                x + 10, y + 35, w - 20, -14016232);
        String seq = e.func_74779_i("sequence");
        // The order line appears only for missions that have a sequence.
        if (!seq.isEmpty()) {
            ScrollText.drawFit(ms, ScrollText.Face.BODY, "Order: " + seq,
                    x + 10, y + 47, w - 20, -7707370);
        }
        // A target of zero or less gives an empty bar; otherwise progress over target is capped at
        // 1, so 2 of 5 fills 0.4 and 7 of 5 fills the bar.
        double target = e.func_74769_h("target");
        ScrollKit.bar(ms, x + 10, y + 60, w - 20, 8,
                target <= 0 ? 0F : (float) Math.min(1D, e.func_74769_h("progress") / target), accent, 0);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, e.func_74779_i("progress_text"),
                x + 10, y + 73, w - 140, complete ? -12682422 : -11912406);
        // An empty reward text falls back to "+1 JP", the same reward the header chip shows.
        ScrollText.drawRight(ms, ScrollText.Face.BODY, safe(e.func_74779_i("reward_text"), "+1 JP"),
                x + w - 10, y + 73, -9548016);
    }
}
