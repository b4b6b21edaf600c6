/*
 * Renders the clan-story page of the scroll hub from the clan-mission compound held by
 * IceeMenuClientState, and sends player choices back through ClanMissionNetwork. render resolves
 * the chosen path id and checks it against the synced available paths. It draws a path chooser
 * when more than one path exists, then shows either an empty-state card or a scrolling list of the
 * path's registry steps sorted by order. The first synced entry is the current step and gets the
 * tall interactive row from currentRow; every other step gets a compact row from otherRow. Each
 * button press goes through act, which sends the action and asks the hub to refresh.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathDefinition;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.ClanMissionRetryDisplay;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class ClanMissionsPage implements HubPage {
    @Override
    public String id() {
        return "clan";
    }

    @Override
    public String label() {
        return "Clan";
    }

    @Override
    public String tip() {
        return "Track a step to follow it on your HUD";
    }

    @Override
    public boolean visible() {
        // Visibility depends only on the available-path list, not on eligibility or on whether any
        // entries are synced.
        return !IceeMenuClientState.getClanMissions().func_150295_c("available_paths", 10).isEmpty();
    }

    // Whether the given path id is among the synced available paths.
    private static boolean available(ListNBT paths, String pathId) {
        // Linear scan over each path's "id" string; an empty pathId matches only a path whose id
        // is also empty.
        for (int i = 0; i < paths.size(); i++) {
            if (paths.func_150305_b(i).func_74779_i("id").equals(pathId)) return true;
        }
        return false;
    }

    @Override
    public int badge() {
        ListNBT list = IceeMenuClientState.getClanMissions().func_150295_c("entries", 10);
        // Only the first entry, the current step, is checked, so the badge is either 0 or 1.
        return !list.isEmpty() && list.func_150305_b(0).func_74767_n("can_accept") ? 1 : 0;
    }

    private static String safe(String s, String fb) {
        // Whitespace-only strings also take the fallback, but a non-blank string is returned
        // untrimmed.
        return s == null || s.trim().isEmpty() ? fb : s;
    }

    private void act(ScrollHubScreen hub, int action, String id) {
        ClanMissionNetwork.sendAction(action, id);
        // Nothing changes locally; refreshSoon is what lets the page show the state that results
        // from the sent action.
        hub.refreshSoon();
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT cm = IceeMenuClientState.getClanMissions();
        boolean eligible = cm.func_74767_n("eligible");
        ListNBT entries = cm.func_150295_c("entries", 10);
        ListNBT paths = cm.func_150295_c("available_paths", 10);
        boolean pathComplete = cm.func_74767_n("path_complete");
        String pathTitle = cm.func_74779_i("path_title");
        // "selected_path_id" wins when non-empty; for example, selected "" and path_id "x" resolve
        // to "x".
        String pathId = cm.func_74779_i("selected_path_id").isEmpty() ? cm.func_74779_i("path_id") : cm.func_74779_i("selected_path_id");
        // Clearing the title for an unavailable path makes the heading fall back to "Clan story"
        // and later text use "clan".
        if (!available(paths, pathId)) pathTitle = "";

        ScrollText.draw(ms, ScrollText.Face.LABEL,
                pathTitle.isEmpty() ? "Clan story" : pathTitle + " · clan story", x, y + 3, -14016232);

        // Path chooser (only when the profile offers more than one path).
        int px = x + w;
        if (paths.size() > 1) {
            // Walking backwards while px shrinks places buttons right to left from the right edge,
            // so they read in list order left to right; with widths 50 and 60 the last sits at
            // x+w-60 and the first at x+w-114.
            for (int i = paths.size() - 1; i >= 0; i--) {
                CompoundNBT path = paths.func_150305_b(i);
                String label = safe(path.func_74779_i("title"), path.func_74779_i("id")).toUpperCase(Locale.ROOT);
                int bw = ScrollText.width(ScrollText.Face.BODY, label) + 16;
                px -= bw;
                // Either the entry's own flag or a match with the resolved id marks it selected,
                // and clicking a selected button sends nothing.
                boolean sel = path.func_74767_n("selected") || path.func_74779_i("id").equals(pathId);
                if (ScrollWidgets.button(ui, "cm.path." + i, px, y, bw, 20, sel ? HubSection.MISSIONS.buttonStyle() : ScrollWidgets.QUIET,
                        label, (sel ? 1 : 0) | 8) && !sel) {
                    act(hub, 3, path.func_74779_i("id"));
                }
                px -= 4;
            }
            // px already includes the trailing 4 px gap, so the label ends 8 px left of the
            // leftmost button.
            ScrollText.drawRight(ms, ScrollText.Face.BODY, "PATH", px - 4, y + 6, -9544894);
        }

        // Priority is finished path, then eligible but no mission, then the server's lock reason,
        // then a hint that depends on whether there is a choice of paths.
        String defaultEmpty = pathComplete
                ? "No further " + safe(pathTitle, "clan") + " missions are available." :
                eligible ? "No current clan mission is available." : safe(cm.func_74779_i("lock_reason"),
                        paths.size() > 1 ? "Select a clan story path to continue." : "Unlock a clan story path to begin.");
        // A non-blank server "empty_state_text" overrides every computed default.
        String empty = safe(cm.func_74779_i("empty_state_text"), defaultEmpty);
        // The intro line appears only when eligible with entries; otherwise the empty message
        // shows, coloured by eligibility.
        String line = eligible && !entries.isEmpty()
                ? "Lore missions for your " + safe(pathTitle, "clan") + " path. Finish each step to open the next." : empty;
        ScrollText.drawFit(ms, ScrollText.Face.BODY, line, x, y + 18, w, eligible ? -12682422 : -7707370);

        // A blank or unavailable id, or a null registry result, all lead to the empty card and
        // early return below.
        ClanMissionPathDefinition path = pathId.isEmpty() || !available(paths, pathId) ? null : ClanMissionPathRegistry.get(pathId);
        int ly = y + 32;
        if (path == null) {
            ScrollKit.card(ms, x, ly, w, 80);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, empty, x + 14, ly + 14, w - 28, 10, 5,
                    -11912406);
            return;
        }

        // List every step of the path in order; the first synced entry is the current step.
        CompoundNBT current = entries.isEmpty() ? null : entries.func_150305_b(0);
        // With no entry, a finished path uses MAX_VALUE so every step counts as done, otherwise 0
        // so none does; an entry's order is clamped to at least 1, e.g. order 3 marks steps 1 and
        // 2 done.
        int currentOrder = current == null ? (pathComplete ? Integer.MAX_VALUE : 0)
                : Math.max(1, current.func_74762_e("order"));
        String tracked = cm.func_74779_i("tracked_mission_id");
        // Sorting a new ArrayList leaves the definition's own mission list in its original order.
        List<ClanMissionPathDefinition.MissionDefinition> steps = new ArrayList<>(path.getMissions());
        steps.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        int rowGap = 6;
        int contentH = 0;
        for (ClanMissionPathDefinition.MissionDefinition m : steps) {
            // Heights here must match the drawing loop, 96 for the current row and 44 otherwise
            // plus a 6 px gap, or the scroll range is wrong; four steps with one current give
            // 96+3*44+4*6 = 252.
            contentH += (current != null && m.getId().equals(current.func_74779_i("id")) ? 96 : 44) + rowGap;
        }
        // The returned offset shifts every row up; the viewport runs from ly to the bottom of the
        // page area.
        int off = ScrollWidgets.beginScroll(ui, "cm.list", x, ly, w, y + h - ly, contentH);
        int ry = ly - off;
        int rw = w - 12;
        for (ClanMissionPathDefinition.MissionDefinition m : steps) {
            boolean isCurrent = current != null && m.getId().equals(current.func_74779_i("id"));
            int rh = isCurrent ? 96 : 44;
            if (isCurrent) currentRow(ui, hub, current, tracked, x, ry, rw, rh);
            else {
                // Steps ordered below the current one show as done; steps at or above it that are
                // not the current entry show as locked.
                boolean done = m.getOrder() < currentOrder;
                otherRow(ms, m, done, x, ry, rw, rh);
            }
            ry += rh + rowGap;
        }
        // Must pair with the beginScroll call above under the same "cm.list" id.
        ScrollWidgets.endScroll(ui, "cm.list");
    }

    // ------------------------------- rows -------------------------------

    private void otherRow(MatrixStack ms, ClanMissionPathDefinition.MissionDefinition m,
                          boolean done, int x, int y, int w, int h) {
        // The title's width leaves room for the status chip, and the note under it shows the
        // reward once done, or else the prerequisites, falling back to the description when they
        // are blank.
        ScrollKit.card(ms, x, y, w, h);
        ScrollKit.octagon(ms, x + 8, y + 12, 20, 5, done ? -12682422 : -9544894);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, done ? "✓" : String.valueOf(m.getOrder()),
                x + 18, y + 18, -265244);
        String tag = done ? "COMPLETE" : "LOCKED";
        int tw = ScrollKit.chipWidth(tag);
        if (done) ScrollKit.chip(ms, x + w - 10 - tw, y + 8, tag, -12682422);
        else ScrollKit.dashedChip(ms, x + w - 10 - tw, y + 8, tag);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, m.getTitle(), x + 36, y + 7, w - 56 - tw,
                done ? -14016232 : -11912406);
        String note = done ? "Reward: " + m.getReward() : safe(m.getPrerequisites(), m.getDescription());
        ScrollText.drawFit(ms, ScrollText.Face.BODY, note, x + 36, y + 24, w - 46, -9544894);
    }

    /**
     * Draws the 96 px row for the current step, with its accent taken from tracking and status, an
     * optional action button, a status chip, the title, the description and a progress bar.
     */
    private void currentRow(ScrollUi ui, ScrollHubScreen hub, CompoundNBT entry, String tracked, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        String id = entry.func_74779_i("id");
        String status = safe(entry.func_74779_i("status"), "LOCKED");
        boolean isTracked = !id.isEmpty() && id.equals(tracked);
        // Tracking takes precedence; statuses are then matched by substring in the order COMPLETE,
        // ACTIVE, AVAILABLE, and the "LOCKED" default falls through to the last colour.
        int accent = isTracked ? HubSection.MISSIONS.accent
                : status.contains("COMPLETE") ? -12682422 : status.contains("ACTIVE") ? -7707370
                : status.contains("AVAILABLE") ? HubSection.MISSIONS.accent : -9544894;
        ScrollKit.cardSelected(ms, x, y, w, h, accent);
        int order = Math.max(1, entry.func_74762_e("order"));
        ScrollKit.octagon(ms, x + 8, y + 10, 20, 5, accent);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, String.valueOf(order), x + 18, y + 16, -265244);

        // Label priority is accept, untrack, track; with none, bw stays 0 so the chip and title
        // use the freed space.
        String label = entry.func_74767_n("can_accept") ? "ACCEPT"
                : entry.func_74767_n("can_untrack") ? "UNTRACK"
                : entry.func_74767_n("can_track") ? "TRACK" : "";
        int bw = 0;
        if (!label.isEmpty()) {
            bw = 84;
            // Action codes 0, 2 and 1 follow the same priority as the label, so the sent action
            // always matches the button text.
            int act = entry.func_74767_n("can_accept") ? 0 : entry.func_74767_n("can_untrack") ? 2 : 1;
            if (ScrollWidgets.button(ui, "cm.act", x + w - 10 - bw, y + 8, bw, 22,
                    act == 2 ? ScrollWidgets.QUIET : HubSection.MISSIONS.buttonStyle(), label, 0)) {
                act(hub, act, id);
            }
        }
        String tag = (isTracked ? "TRACKED · " : "") + status.replace('_', ' ');
        int tw = ScrollKit.chipWidth(tag);
        // The chip sits left of the button, or at w-18-tw from the row's left edge when there is
        // no button.
        ScrollKit.chip(ms, x + w - 18 - bw - tw, y + 13, tag, accent);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, safe(entry.func_74779_i("title"), "Clan Mission " + order),
                x + 36, y + 7, w - 66 - bw - tw, -14016232);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, entry.func_74779_i("description"), x + 36, y + 24,
                w - 46, 10, 2, -11912406);

        // Negatives are clamped to 0 and the fill is capped at 1, so progress 7 of target 5 gives
        // a full bar and "PROGRESS 5 / 5"; a target of 0 gives an empty bar and the status text.
        int progress = Math.max(0, entry.func_74762_e("progress"));
        int target = Math.max(0, entry.func_74762_e("target"));
        int barY = y + h - 30;
        ScrollKit.bar(ms, x + 36, barY, w - 46, 8, target <= 0 ? 0 : Math.min(1, (float) progress / target), accent, 0);
        String retry = ClanMissionRetryDisplay.text(entry);
        // Non-empty retry text replaces the progress line and switches its colour.
        String prog = retry.isEmpty()
                ? (target > 0 ? "PROGRESS " + Math.min(progress, target) + " / " + target : status.replace('_', ' '))
                : retry;
        ScrollText.draw(ms, ScrollText.Face.BODY, prog, x + 36, barY + 12, retry.isEmpty() ? -11912406 : -7593959);
    }
}
