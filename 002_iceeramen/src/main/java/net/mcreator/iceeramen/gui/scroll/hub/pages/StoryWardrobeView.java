/*
 * Draws the story outfits page from the "wardrobe" list inside the story NBT's "chronicle"
 * compound. render draws a header with the unopened seal count, then a scrolled list of
 * fixed-height arc cards. card lays each arc out left to right at fixed offsets: an info column,
 * the outfit cells drawn by outfit, a tier-odds column and a plate with the seal and replay
 * buttons. Seal credits and received pieces come from StorySealClient, and the pending-reveal flag
 * from IceeMenuClientState; the list and the flag are read once per render call and shared by
 * every card. Buttons either open a seal reveal through RollScreen or go through send, which posts
 * a story action over ChronicleNetwork and asks the hub to refresh; a replay from READY first
 * passes through a confirmation modal.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.roll.RollBoard;
import net.mcreator.iceeramen.gui.scroll.roll.RollScreen;
import net.mcreator.iceeramen.gui.scroll.roll.StorySealClient;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The story outfits page: one card per arc with its village, progress and
 * replay state, the arc's outfits from {@link StoryOutfitSets} with the
 * pieces already received, the tier odds of each clear, and buttons to open
 * the arc's {@link StorySealService Story Seals} or replay the arc.
 */
@OnlyIn(Dist.CLIENT)
final class StoryWardrobeView {

    /**
     * Each arc takes 78 px of list height; the card's fixed text rows (y+42, y+56) and the pip row
     * assume this 72 px card.
     */
    private static final int ROW_H = 72;
    private static final int ROW_GAP = 6;
    /** Right edge of the info column, before the outfit row takes over. */
    private static final int ID_W = 200;
    /** Each outfit cell: icon plate, three piece pips, the name. */
    private static final int CELL_W = 68;
    /** Width of the tier odds column. */
    private static final int TIER_W = 128;
    /** Gold ink for the seal count and the replay status. */
    private static final int GOLD_INK = 0xFF8A6516;

    void render(ScrollUi ui, ScrollHubScreen hub, CompoundNBT story, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // Type 10 is the NBT compound tag type, so only compound entries are listed; a missing key
        // gives an empty list and the empty-state message below.
        CompoundNBT chronicle = story.func_74775_l("chronicle");
        ListNBT arcs = chronicle.func_150295_c("wardrobe", 10);

        // Header: the page caption and the unopened seal count.
        ScrollText.draw(ms, ScrollText.Face.BODY, "STORY OUTFITS", x, y + 2, -5755356);
        // Wording follows the count: 0 gives "NO UNOPENED SEALS", 1 gives "1 UNOPENED SEAL", 5
        // gives "5 UNOPENED SEALS".
        int total = StorySealClient.totalCredits();
        String count = total == 0 ? "NO UNOPENED SEALS"
                : total + (total == 1 ? " UNOPENED SEAL" : " UNOPENED SEALS");
        ScrollText.drawRight(ms, ScrollText.Face.BODY, count, x + w, y + 2,
                total > 0 ? GOLD_INK : -9544894);
        // The fit width is reduced by the count's width plus 12 px, keeping the line clear of the
        // right-aligned count's column.
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "Finish an arc for its Story Seal: one piece of one of its outfits. "
                        + "Replays pay only the seal.",
                x, y + 14, w - ScrollText.width(ScrollText.Face.BODY, count) - 12, -11912406);

        // The list starts below the two header rows and fills the rest of the page height.
        int listY = y + 28;
        int listH = (y + h) - listY;
        if (arcs.isEmpty()) {
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    "The story outfits appear here once the story data is loaded.",
                    x, listY + 4, w, -9544894);
            // Returning here, before beginScroll, means no endScroll is owed for this path.
            return;
        }

        // Read once and passed to every card, so each OPEN button is blocked while any reveal is
        // still open.
        boolean pending = IceeMenuClientState.getDna().func_74767_n("pending_any_roll_active");
        List<String> pieces = StorySealClient.pieces();

        // Rows times pitch, minus the trailing gap: 3 arcs give 3 * 78 - 6 = 228 px.
        int content = arcs.size() * (ROW_H + ROW_GAP) - ROW_GAP;
        // beginScroll returns the scroll offset for this key; it must be paired with the endScroll
        // of the same key below.
        int off = ScrollWidgets.beginScroll(ui, "st.wardrobe", x, listY, w, listH, content);
        // When the list overflows, cards give up 10 px on the right.
        int rw = content > listH ? w - 10 : w;
        for (int i = 0; i < arcs.size(); i++) {
            int ry = listY + i * (ROW_H + ROW_GAP) - off;
            // Rows wholly above or below the visible band are skipped; a row partly inside is
            // still drawn.
            if (ry + ROW_H < listY || ry > listY + listH) {
                continue;
            }
            card(ui, hub, arcs.func_150305_b(i), pieces, pending, x, ry, rw, ROW_H);
        }
        ScrollWidgets.endScroll(ui, "st.wardrobe");
    }

    private void card(ScrollUi ui, ScrollHubScreen hub, CompoundNBT arcNbt, List<String> pieces,
                      boolean pending, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // getString yields an empty string for a missing key, which falls to the switch's default
        // branch below.
        String arc = arcNbt.func_74779_i("arc");
        String replay = arcNbt.func_74779_i("replay");
        int seals = StorySealClient.credits(arc);
        boolean replaying = "ACTIVE".equals(replay) || "WAITING".equals(replay);
        // Accent priority: an active or paused replay first, then held seals, then LOCKED, else
        // the missions section accent.
        int accent = replaying ? -2840518
                : seals > 0 ? -5755356
                : "LOCKED".equals(replay) ? ScrollPalette.PAPER_LINE : HubSection.MISSIONS.accent;
        ScrollKit.card(ms, x, y, w, h);
        ScrollDraw.fill(ms, x + 1, y + 1, 3, h - 2, accent);

        // --- info column: the village, the arc, and how far it has come.
        int tx = x + 10;
        // The village icon is optional; when drawn, the group text shifts 20 px right.
        String icon = StorySealClient.villageIcon(arc);
        if (icon != null) {
            ScrollIcons.draw(ms, ui.canvas, icon, tx, y + 6, 16);
            tx += 20;
        }
        int idRight = x + ID_W;
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                ScrollText.upper(arcNbt.func_74779_i("group")), tx, y + 8, idRight - tx, -9544894);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, arcNbt.func_74779_i("name"),
                x + 10, y + 24, 190, -14016232);
        // Arc progress, done / total.
        int total = Math.max(0, arcNbt.func_74762_e("total"));
        // done is clamped into 0..total, so total 5 and done 7 shows "5 / 5 DONE".
        int done = Math.max(0, Math.min(total, arcNbt.func_74762_e("done")));
        // The complete ink needs total > 0, so an arc with no missions never reads as finished.
        ScrollText.draw(ms, ScrollText.Face.BODY, done + " / " + total + " DONE", x + 10, y + 42,
                done == total && total > 0 ? -12682422 : -11912406);

        // --- the replay status line.
        int step = Math.max(1, arcNbt.func_74762_e("replay_step"));
        String status;
        int statusInk;
        // Any state other than the four named ones, LOCKED included, gets the default line.
        switch (replay) {
            case "ACTIVE":
                status = "Replaying \u00b7 mission " + step + " of " + total;
                statusInk = GOLD_INK;
                break;
            case "WAITING":
                status = "Paused \u00b7 next mission " + step + " of " + total;
                statusInk = GOLD_INK;
                break;
            case "READY":
            case "BUSY":
                status = "Replay it for more seals";
                statusInk = -12682422;
                break;
            default:
                status = "Finish the arc to earn its seal";
                statusInk = -9544894;
                break;
        }
        ScrollText.drawFit(ms, ScrollText.Face.BODY, status, x + 10, y + 56, 190, statusInk);

        // --- the outfit cells.
        List<StoryOutfitSets.Entry> pool = StoryOutfitSets.pool(arc);
        // Outfit cells start 10 px past the info column, one CELL_W apart.
        int cx = x + ID_W + 10;
        for (int k = 0; k < pool.size(); k++) {
            outfit(ui, pool.get(k), pieces, cx + k * CELL_W, y, k);
        }

        // --- the tier odds of each clear; the column sits after three cells.
        int qx = cx + 3 * CELL_W + 6;
        ScrollDraw.vline(ms, qx - 6, y + 8, h - 16, ScrollPalette.PAPER_LINE);
        ScrollText.draw(ms, ScrollText.Face.BODY, "EACH CLEAR", qx, y + 8, -9544894);
        int ty = y + 21;
        // One row per tier, 15 px apart, in the map's own iteration order.
        for (Map.Entry<ShinobiRollRarity, Double> e : StorySealService.tierTotals(arc).entrySet()) {
            String name = e.getKey().getDisplayName();
            ScrollKit.chip(ms, qx, ty, name.toUpperCase(Locale.ROOT), RollBoard.rarityColor(name));
            // The value is printed as a percentage with one decimal: 12.345 gives "12.3%", with a
            // dot under Locale.ROOT.
            ScrollText.drawRight(ms, ScrollText.Face.BODY,
                    String.format(Locale.ROOT, "%.1f%%", e.getValue()), qx + TIER_W, ty + 2, -14016232);
            ty += 15;
        }

        // --- the seal plate: credits, the open button, and the replay buttons.
        int ax = qx + TIER_W + 14;
        // The plate spans from ax to 10 px short of the card's right edge.
        int aw = (x + w - 10) - ax;
        ScrollDraw.vline(ms, ax - 7, y + 8, h - 16, ScrollPalette.PAPER_LINE);
        String sealLine = seals == 1 ? "1 SEAL" : seals + " SEALS";
        ScrollText.drawRight(ms, ScrollText.Face.LABEL, sealLine, ax + aw, y + 6,
                seals > 0 ? -5755356 : -9544894);

        boolean canOpen = seals > 0 && !pending;
        // The action runs only when canOpen is true, whatever the button reports, so a click with
        // no seals or an open reveal does nothing.
        if (ScrollWidgets.button(ui, "st.wd.open." + arc, ax, y + 22, aw, 20,
                seals > 0 ? ScrollWidgets.SEAL : ScrollWidgets.QUIET, "OPEN",
                (canOpen ? 0 : 2) | 8) && canOpen) {
            RollScreen.openStorySeal(arc, 1, "story");
        }
        // Tooltip explains the button's state: a reveal still open, seals ready, or how to earn
        // one.
        if (ui.hovered("st.wd.open." + arc)) {
            ui.tooltip("Story Seals", seals > 0
                    ? (pending ? "A reveal is still open. Finish it first."
                    : "Open this arc's seals: each gives one outfit piece.")
                    : "Finish this arc, or replay it, to earn a seal.");
        }

        int by = y + 46;
        if ("WAITING".equals(replay)) {
            // The two buttons share the width with a 4 px gap: aw = 90 gives CONTINUE 43 px and
            // LEAVE 43 px starting at ax + 47.
            int half = (aw - 4) / 2;
            if (ScrollWidgets.button(ui, "st.wd.continue." + arc, ax, by, half, 20,
                    HubSection.MISSIONS.buttonStyle(), "CONTINUE", 8)) {
                // Continue sends the same "replay" action that the confirmed modal sends.
                send(hub, "replay", arc);
            }
            if (ScrollWidgets.button(ui, "st.wd.leave." + arc, ax + half + 4, by, aw - half - 4, 20,
                    ScrollWidgets.QUIET, "LEAVE", 8)) {
                send(hub, "replay_leave", arc);
            }
        } else {
            // Only READY enables the button; BUSY, LOCKED and ACTIVE show it quiet, labelled
            // REPLAYING while active.
            boolean ready = "READY".equals(replay);
            String label = "ACTIVE".equals(replay) ? "REPLAYING" : "REPLAY ARC";
            if (ScrollWidgets.button(ui, "st.wd.replay." + arc, ax, by, aw, 20,
                    ready ? HubSection.MISSIONS.buttonStyle() : ScrollWidgets.QUIET, label,
                    (ready ? 0 : 2) | 8) && ready) {
                // A replay is never sent straight from the click; it waits for the modal's
                // confirm.
                confirmReplay(hub, arcNbt);
            }
            if (ui.hovered("st.wd.replay." + arc)) {
                // The final wording covers READY and any state not named above.
                ui.tooltip("Replay arc",
                        "LOCKED".equals(replay) ? "Finish every mission of this arc first."
                        : "BUSY".equals(replay) ? "Finish or abandon your current story mission first."
                        : "ACTIVE".equals(replay) ? "Abandon the mission from the Chronicle view to leave the replay."
                        : "Play the arc again from its first mission. Replays pay no rewards; "
                                + "the last mission gives a Story Seal.");
            }
        }
    }

    /**
     * One outfit: its icon in a plate framed in the tier colour, one pip per
     * piece, the character's name, and a tooltip with the stat and set bonus.
     */
    private void outfit(ScrollUi ui, StoryOutfitSets.Entry e, List<String> pieces, int cx, int y, int k) {
        MatrixStack ms = ui.ms;
        String tier = e.rarity().getDisplayName();
        int col = RollBoard.rarityColor(tier);
        int iconSize = 28;
        // The 28 px icon is centred in the cell: (68 - 28) / 2 = 20 px in.
        int ix = cx + (CELL_W - iconSize) / 2;
        int iy = y + 8;
        // The lit plate reaches 2 px past the icon and the tier-colour frame 3 px, both 4 px wider
        // than the icon overall or more.
        ScrollDraw.fill(ms, ix - 2, iy - 2, iconSize + 4, iconSize + 4, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms, ix - 3, iy - 3, iconSize + 6, iconSize + 6, 2, col);
        ScrollIcons.draw(ms, ui.canvas, StorySealClient.outfitIcon(e.outfit()), ix, iy, iconSize);

        // One pip per piece, filled in the tier colour when received.
        int got = 0;
        // Three 10 px pips take 30 px, centred then nudged 2 px: dx = cx + 19 + 2 = cx + 21.
        int dx = cx + (CELL_W - 3 * 10) / 2 + 2;
        for (int piece = 0; piece < StorySealService.PIECES.size(); piece++) {
            // A piece counts as received when its item id from pieceItemId is in the received
            // list.
            boolean has = pieces.contains(StorySealService.pieceItemId(e.outfit(), StorySealService.PIECES.get(piece)));
            got += has ? 1 : 0;
            int px = dx + piece * 10;
            if (has) {
                ScrollDraw.fill(ms, px, y + 42, 6, 6, col);
                ScrollDraw.hline(ms, px, y + 42, 6, ScrollPalette.lighten(col, 0.35F));
            } else {
                ScrollDraw.fill(ms, px, y + 42, 6, 6, ScrollPalette.PAPER_TRACK);
                ScrollDraw.frame(ms, px, y + 42, 6, 6, 1, 0xFFB89B6A);
            }
        }

        // The name is trimmed to the cell and takes the complete ink only when all three pieces
        // are held.
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fitQuiet(ScrollText.Face.BODY, e.character(), CELL_W - 4), cx + CELL_W / 2, y + 54,
                got == 3 ? -12682422 : -14016232);
        // The hover region covers the cell less a margin on each side and the bottom 12 px of the
        // row.
        if (ui.region("st.wd.outfit." + e.outfit(), cx + 2, y + 4, CELL_W - 4, ROW_H - 12)) {
            List<String> lines = new ArrayList<>();
            lines.add(tier + " \u00b7 " + got + "/3 pieces received");
            lines.add("Each piece worn: +1 " + StorySealClient.capitalWords(e.stat()) + ".");
            lines.add("All three worn: " + e.setBonusDescription() + ".");
            // The signature line is added only when the outfit has one.
            if (e.signature() != null) {
                lines.add(e.signature().name() + ": " + e.signature().description() + ".");
            }
            ui.tooltip(e.character(), String.join("\n", lines), StorySealClient.outfitIcon(e.outfit()));
        }
    }

    private void confirmReplay(ScrollHubScreen hub, CompoundNBT arcNbt) {
        String arc = arcNbt.func_74779_i("arc");
        // Title is the arc name, subtitle its group; confirming sends "replay" for this arc.
        ScrollModal modal = new ScrollModal(ScrollIcons.set("sec_missions"),
                "Replay " + arcNbt.func_74779_i("name") + "?", arcNbt.func_74779_i("group"),
                "Replay", () -> send(hub, "replay", arc));
        modal.row("Missions", String.valueOf(arcNbt.func_74762_e("total")));
        modal.row("Pays", "One Story Seal at the end");
        modal.note("The missions play again in order, with the same fights. Replays pay no XP, "
                + "Ryo, items or rank, and leaving part-way ends the replay.");
        // Nothing is sent until the modal is confirmed.
        hub.openModal(modal);
    }

    private void send(ScrollHubScreen hub, String action, String arc) {
        // After each action the hub is asked to refresh so the page picks up the new replay and
        // seal state.
        ChronicleNetwork.sendStoryAction(action, arc);
        hub.refreshSoon();
    }
}
