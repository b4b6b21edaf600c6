/*
 * Draws the hub's squad page from the client-side squad NBT snapshot and turns clicks into
 * client-to-server packets. render shows a locked card, or else the team strip and a split body.
 * The left column holds the active slots above a scrollable arsenal. The right column shows the
 * inspector sheet for the selected member, or the recruit candidates when nothing is selected.
 * Widgets are drawn and queried for clicks in the same render pass, and the only state kept
 * between frames is the selected member id. Every action goes through send, which sends the packet
 * and asks the hub to refresh, so results appear once a new snapshot arrives.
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
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * SQUAD — the permanent squad command board: team identity, the active slots, the full arsenal,
 * the recruit candidates, and a member inspector sheet.
 */
public final class SquadPage implements HubPage {
    /**
     * Each pair holds an NBT key suffix and its on-screen label. sheet draws the rows in this
     * order and reads each suffix as stat_, bonus_ and effective_ keys.
     */
    private static final String[][] STATS = {
            {"strength", "Strength"}, {"agility", "Agility"}, {"fortitude", "Fortitude"},
            {"chakra", "Chakra"}, {"genjutsu", "Genjutsu"}, {"medical", "Medical"}};

    /**
     * Holds the member_id shown in the sheet, and is empty when the candidates panel is shown.
     * render clears it whenever find no longer locates the id, for example after a release.
     */
    private String selected = "";

    @Override public String id() { return "squad"; }
    @Override public String label() { return "Squad"; }
    @Override public String tip() { return "Press G in the field to command your squad"; }

    /**
     * Keeps only the low 24 bits of tier_color, forces full alpha and darkens the result by 0.25.
     * For example, 0x123456 becomes 0xFF123456 before darkening. A null tag or a missing key falls
     * back to the village accent.
     */
    private static int tierColor(CompoundNBT e) {
        return e != null && e.func_74764_b("tier_color")
                ? ScrollPalette.darken(0xFF000000 | e.func_74762_e("tier_color") & 0xFFFFFF, 0.25f)
                : HubSection.VILLAGE.accent;
    }

    /**
     * Prefers the server's precomputed effective_ value. Otherwise the base stat is clamped to
     * -20..60 and the bonus is added unclamped, so stat 75 with bonus 5 gives 60 + 5 = 65. Missing
     * int keys read as 0.
     */
    private static int effective(CompoundNBT e, String key) {
        if (e.func_74764_b("effective_" + key)) return e.func_74762_e("effective_" + key);
        return Math.max(-20, Math.min(60, e.func_74762_e("stat_" + key))) + e.func_74762_e("bonus_" + key);
    }

    /**
     * Any value other than ATTACK or RETREAT, including an empty string, is shown as Follow.
     */
    private static String command(String c) {
        return "ATTACK".equals(c) ? "Attack" : "RETREAT".equals(c) ? "Retreat" : "Follow";
    }

    /**
     * Pairs every packet with a refresh request so the page redraws from fresh server data rather
     * than guessing the outcome locally.
     */
    private void send(ScrollHubScreen hub, Object packet) { hub.send(packet); hub.refreshSoon(); }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT squad = IceeMenuClientState.getSquad();

        // A missing unlocked flag reads as false. Returning here means no squad controls are drawn
        // or clickable while locked.
        if (!squad.func_74767_n("unlocked")) {  // locked — redirect to the story
            ScrollKit.card(ms, x, y, w, 120);
            ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("shop_squad"), x + 16, y + 16, 48);
            ScrollText.draw(ms, ScrollText.Face.LABEL, "Your Genin squad is locked", x + 76, y + 20, 0xFF2A2118);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Complete the Jonin Trials to unlock permanent Genin squad recruitment, deployment and squad command. Required rank: Jonin.",
                    x + 76, y + 38, w - 96, 10, 4, 0xFF4A3B2A);
            if (ScrollWidgets.button(ui, "sq.story", x + 76, y + 82, 140, 22, HubSection.MISSIONS.buttonStyle(),
                    "GO TO THE STORY", 0)) hub.open(HubSection.MISSIONS, "story");
            return;
        }

        boolean deployed = squad.func_74767_n("deployed");
        // Seconds left until redeploy, where a positive value means deployment is on cooldown.
        int cd = StoryPage.countdown(squad, "deploy_cooldown_seconds");

        // Team strip.
        ScrollKit.washi(ms, x, y, w, 48);
        ScrollDraw.frame(ms, x, y, w, 48, 2, 0xFF3A2E22);
        ScrollDraw.fill(ms, x + 2, y + 2, 4, 44, deployed ? 0xFF3E7B4A : HubSection.VILLAGE.accent);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Permanent squad", x + 14, y + 8, 0xFF2A2118);
        // Status priority is deployed, then blocked by an encounter, then cooldown, then ready.
        // The button label below follows the same order.
        String status = deployed ? "Deployed"
                : squad.func_74767_n("restricted") ? "Deployment blocked by the current encounter"
                : cd > 0 ? "Redeploy locked " + StoryPage.clock(cd) : "Ready to deploy";
        ScrollText.draw(ms, ScrollText.Face.BODY, status, x + 14, y + 26,
                deployed ? 0xFF3E7B4A : cd > 0 ? 0xFF8A6516 : 0xFF4A3B2A);
        // Chips flow left to right from x + 200. Each paperChip call returns its width, and that
        // width plus a 4 px gap advances cx.
        int cx = x + 200;
        cx += ScrollKit.paperChip(ms, cx, y + 10, squad.func_74762_e("squad_tokens") + " TOKENS",
                HubSection.VILLAGE.accent, 0xFF2A2118) + 4;
        cx += ScrollKit.paperChip(ms, cx, y + 10, squad.func_74762_e("squad_rerolls") + " REROLLS",
                HubSection.VILLAGE.accent, 0xFF2A2118) + 4;
        // The maximum is floored at 1 so a missing field never prints "/ 0".
        cx += ScrollKit.paperChip(ms, cx, y + 10, "ACTIVE " + squad.func_74762_e("active_count") + " / "
                + Math.max(1, squad.func_74762_e("max_active_members")), HubSection.VILLAGE.accent, 0xFF2A2118) + 4;
        ScrollKit.paperChip(ms, cx, y + 10, "COMMAND · " + command(squad.func_74779_i("command")).toUpperCase(Locale.ROOT),
                HubSection.VILLAGE.accent, 0xFF2A2118);
        ScrollText.draw(ms, ScrollText.Face.BODY, "Change the command with G in the field.", x + 200, y + 28, 0xFF6E5B42);
        // The button is usable when the server allows either deploying or despawning. When neither
        // is allowed, flag 2 is passed and the click is also ignored by the && can guard.
        boolean can = squad.func_74767_n("can_deploy") || squad.func_74767_n("can_despawn");
        String dl = deployed ? "DESPAWN" : squad.func_74767_n("restricted") ? "BLOCKED" : cd > 0 ? "LOCKED" : "DEPLOY";
        if (ScrollWidgets.button(ui, "sq.deploy", x + w - 112, y + 12, 100, 24,
                deployed ? ScrollWidgets.QUIET : ScrollWidgets.LEAF_BTN, dl, can ? 0 : 2) && can)
            send(hub, new IceeMenuNetwork.ToggleSquadDeployC2SPacket());

        // The body starts 56 px down, below the 48 px strip and an 8 px gap. The left column gets
        // 11/20 of the width after a 10 px gutter: with w = 610, lw = 600 * 11 / 20 = 330, so the
        // right column starts at x + 340 and is 270 wide.
        int by = y + 56, bh = (y + h) - by;
        int lw = (w - 10) * 11 / 20;
        // Active slots get a fixed 186 px, which is a 24 px header, three 52 px rows and a margin.
        // The arsenal takes the rest after an 8 px gap.
        active(ui, hub, squad, x, by, lw, 186);
        arsenal(ui, hub, squad, x, by + 194, lw, bh - 194);
        int rx = x + lw + 10, rw = w - lw - 10;
        // The selection is resolved against the current snapshot every frame, so the sheet always
        // shows live data for that member.
        CompoundNBT sel = selected.isEmpty() ? null : find(squad, selected);
        if (sel != null) sheet(ui, hub, sel, rx, by, rw, bh);
        else { selected = ""; candidates(ui, hub, squad, rx, by, rw, bh); }
    }

    /**
     * Searches roster first and then arsenal. The first member_id match wins, so a roster entry
     * shadows an arsenal entry with the same id. Tag type 10 selects compound elements.
     */
    private CompoundNBT find(CompoundNBT squad, String id) {
        for (String list : new String[] {"roster", "arsenal"}) {
            ListNBT l = squad.func_150295_c(list, 10);
            for (int i = 0; i < l.size(); i++)
                if (id.equals(l.func_150305_b(i).func_74779_i("member_id"))) return l.func_150305_b(i);
        }
        return null;
    }

    private void active(ScrollUi ui, ScrollHubScreen hub, CompoundNBT squad, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Active squad", x + 10, y + 7, 0xFF2A2118);
        ListNBT roster = squad.func_150295_c("roster", 10);
        int max = Math.max(1, squad.func_74762_e("max_active_members"));
        // Shows up to three slots, or fewer when max_active_members is lower, and always at least
        // one.
        for (int slot = 1; slot <= Math.min(3, max); slot++) {
            CompoundNBT m = null;
            // Takes the roster member whose active_slot equals this slot. If several share a slot,
            // the last one in the list is used.
            for (int i = 0; i < roster.size(); i++)
                if (roster.func_150305_b(i).func_74762_e("active_slot") == slot) m = roster.func_150305_b(i);
            int ry = y + 24 + (slot - 1) * 52;
            ScrollKit.well(ms, x + 6, ry, w - 12, 48);
            ScrollKit.octagon(ms, x + 12, ry + 14, 20, 5, m == null ? 0xFF6E5B42 : HubSection.VILLAGE.accent);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, "S" + slot, x + 22, ry + 20, 0xFFFBF3E4);
            if (m == null) {
                ScrollText.draw(ms, ScrollText.Face.BODY, "Empty slot", x + 40, ry + 12, 0xFF6E5B42);
                ScrollText.draw(ms, ScrollText.Face.BODY, "Assign a saved member from the arsenal.", x + 40, ry + 26, 0xFF6E5B42);
            } else {
                String id = m.func_74779_i("member_id");
                // Registers the whole row as a click region, so clicking the row selects the
                // member just as the STATS button does.
                ui.region("sq.a." + slot, x + 6, ry, w - 12, 48);
                ScrollText.drawFit(ms, ScrollText.Face.LABEL, m.func_74779_i("name"), x + 40, ry + 5, w - 150, tierColor(m));
                ScrollText.drawFit(ms, ScrollText.Face.BODY,
                        "LV " + m.func_74762_e("level") + " · " + m.func_74779_i("archetype_tag").toUpperCase(Locale.ROOT)
                                + " · " + m.func_74779_i("status_label").toUpperCase(Locale.ROOT),
                        x + 40, ry + 20, w - 150, 0xFF4A3B2A);
                int down = m.func_74762_e("downed_remaining_seconds");
                // The health bar appears only for a deployed member with positive max health,
                // which avoids dividing by zero. It is green above half, amber above a quarter and
                // red below that. Otherwise the row shows a recovery countdown, or the summary
                // when none is running.
                if (m.func_74767_n("deployed") && m.func_74760_g("max_health_value") > 0) {
                    float hp = m.func_74760_g("health_value") / m.func_74760_g("max_health_value");
                    ScrollKit.bar(ms, x + 40, ry + 33, w - 150, 7, hp,
                            hp > 0.5f ? 0xFF3E7B4A : hp > 0.25f ? 0xFFD4A83A : 0xFF8C2019, 0);
                } else if (down > 0)
                    ScrollText.draw(ms, ScrollText.Face.BODY, "Recovering " + StoryPage.clock(down), x + 40, ry + 33, 0xFF8C2019);
                else ScrollText.drawFit(ms, ScrollText.Face.BODY, m.func_74779_i("summary"), x + 40, ry + 33, w - 150, 0xFF6E5B42);
                if (ScrollWidgets.button(ui, "sq.stats." + slot, x + w - 104, ry + 6, 44, 18, ScrollWidgets.QUIET, "STATS", 8)
                        || ui.clicked("sq.a." + slot)) selected = id;
                // Clearing a slot is sent as an assignment of an empty member id to that slot.
                if (ScrollWidgets.button(ui, "sq.clear." + slot, x + w - 56, ry + 6, 44, 18, ScrollWidgets.QUIET, "CLEAR", 8))
                    send(hub, new IceeMenuNetwork.AssignSquadMemberC2SPacket("", slot));
            }
        }
    }

    private void arsenal(ScrollUi ui, ScrollHubScreen hub, CompoundNBT squad, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ListNBT ars = squad.func_150295_c("arsenal", 10);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Arsenal", x + 10, y + 7, 0xFF2A2118);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, squad.func_74762_e("arsenal_count") + " SAVED", x + w - 10, y + 9, 0xFF6E5B42);
        if (ars.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, "Recruit candidates to build your saved squad arsenal.",
                    x + 10, y + 26, w - 20, 10, 2, 0xFF6E5B42);
            return;
        }
        int ly = y + 24, rowH = 40;
        // The content height is rows of 40 px plus 4 px gaps. The returned scroll offset is
        // subtracted from each row's y, and endScroll must follow after the rows are drawn.
        int off = ScrollWidgets.beginScroll(ui, "sq.ars", x + 4, ly, w - 6, (y + h - 4) - ly, ars.size() * (rowH + 4));
        for (int i = 0; i < ars.size(); i++) {
            CompoundNBT m = ars.func_150305_b(i);
            String id = m.func_74779_i("member_id");
            int ry = ly + i * (rowH + 4) - off;
            boolean sel = id.equals(selected);
            // The region id includes member_id, so row clicks resolve per member and not per list
            // position.
            ui.region("sq.r." + id, x + 6, ry, w - 22, rowH);
            if (sel) ScrollKit.cardSelected(ms, x + 6, ry, w - 22, rowH, HubSection.VILLAGE.accent);
            else ScrollKit.well(ms, x + 6, ry, w - 22, rowH);
            int at = m.func_74762_e("active_slot");
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, m.func_74779_i("name"), x + 12, ry + 4, w - 200, tierColor(m));
            ScrollText.drawFit(ms, ScrollText.Face.BODY, (at > 0 ? "S" + at + " · " : "") + "LV " + m.func_74762_e("level") + " · "
                    + m.func_74779_i("archetype_tag").toUpperCase(Locale.ROOT), x + 12, ry + 19, w - 200, 0xFF4A3B2A);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, m.func_74779_i("summary"), x + 12, ry + 29, w - 200, 0xFF6E5B42);
            // Buttons are laid out right to left. RELEASE sits 26 px in from the right edge to
            // leave room for the scrollbar, then S3, S2 and S1 follow, each 30 px further left.
            int bx = x + w - 22 - 4;
            bx -= 52;
            // Release goes through a confirmation modal. Its callback captures this row's id and
            // clears the selection if the released member was the one being inspected.
            if (ScrollWidgets.button(ui, "sq.rel." + id, bx, ry + 10, 52, 20, ScrollWidgets.SEAL, "RELEASE", 8)) {
                String name = m.func_74779_i("name");
                hub.openModal(new ScrollModal(ScrollIcons.set("act_abandon"), "Release " + name + "?",
                        "They leave your squad for good.", "Release",
                        () -> { send(hub, new IceeMenuNetwork.ReleaseSquadMemberC2SPacket(id)); if (id.equals(selected)) selected = ""; }));
            }
            for (int slot = 3; slot >= 1; slot--) {
                bx -= 30;
                boolean holds = at == slot;
                // The slot the member already holds is highlighted with flag 3, and clicking it
                // sends nothing.
                if (ScrollWidgets.button(ui, "sq.s" + slot + "." + id, bx, ry + 10, 28, 20,
                        holds ? HubSection.VILLAGE.buttonStyle() : ScrollWidgets.QUIET, "S" + slot, (holds ? 3 : 0) | 8) && !holds)
                    send(hub, new IceeMenuNetwork.AssignSquadMemberC2SPacket(id, slot));
            }
            // The row click is handled after the buttons and toggles the selection: clicking the
            // selected row returns to the candidates panel.
            if (ui.clicked("sq.r." + id)) selected = sel ? "" : id;
        }
        ScrollWidgets.endScroll(ui, "sq.ars");
    }

    private void candidates(ScrollUi ui, ScrollHubScreen hub, CompoundNBT squad, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Recruit candidates", x + 10, y + 7, 0xFF2A2118);
        int rerolls = squad.func_74762_e("squad_rerolls"), tokens = squad.func_74762_e("squad_tokens");
        // REROLL ALL needs at least 3 rerolls, while the per-slot reroll below needs 1. In each
        // case the flag and the click guard check the same condition.
        if (ScrollWidgets.iconButton(ui, "sq.rerollall", x + w - 104, y + 4, 96, 20, ScrollWidgets.GOLD_BTN,
                ScrollIcons.set("act_reroll"), "REROLL ALL", (rerolls >= 3 ? 0 : 2) | 8) && rerolls >= 3)
            send(hub, new IceeMenuNetwork.RerollSquadCandidatesC2SPacket());
        if (ui.hovered("sq.rerollall")) ui.tooltip("Reroll all", "Uses 3 Squad Rerolls. You have " + rerolls + ".", ScrollIcons.set("act_reroll"));
        ListNBT cands = squad.func_150295_c("candidates", 10);
        // The space below the 30 px header, minus 4 px at the bottom, is split into three cards
        // with 4 px gaps. For h = 300: 266 / 3 - 4 = 84 px per card.
        int ch = (h - 34) / 3 - 4;
        // Always draws three slots. Indexes past the end of the list are shown as empty slots.
        for (int i = 0; i < 3; i++) {
            int cy = y + 30 + i * (ch + 4);
            ScrollKit.well(ms, x + 6, cy, w - 12, ch);
            CompoundNBT c = i < cands.size() ? cands.func_150305_b(i) : null;
            // A slot counts as empty when it is missing, flagged empty, or lacks a candidate id or
            // a name.
            boolean empty = c == null || c.func_74767_n("empty") || c.func_74779_i("candidate_id").isEmpty() || c.func_74779_i("name").isEmpty();
            ScrollText.draw(ms, ScrollText.Face.BODY, "#" + (i + 1), x + 12, cy + 6, 0xFF6E5B42);
            if (empty) {
                ScrollText.draw(ms, ScrollText.Face.BODY, "Empty candidate slot", x + 30, cy + 6, 0xFF6E5B42);
                ScrollText.drawFit(ms, ScrollText.Face.BODY, "Spend 1 Squad Reroll to scout a recruit here.", x + 30, cy + 18, w - 110, 0xFF6E5B42);
            } else {
                ScrollText.drawFit(ms, ScrollText.Face.LABEL, c.func_74779_i("name"), x + 30, cy + 4, w - 120, tierColor(c));
                ScrollText.drawFit(ms, ScrollText.Face.BODY,
                        (c.func_74779_i("tier_label") + " · " + c.func_74779_i("archetype_tag")).toUpperCase(Locale.ROOT), x + 30, cy + 19, w - 120, 0xFF4A3B2A);
                ScrollText.drawFit(ms, ScrollText.Face.BODY, c.func_74779_i("summary"), x + 12, cy + 31, w - 110, 0xFF6E5B42);
                int cost = c.func_74762_e("recruit_cost");
                ScrollText.draw(ms, ScrollText.Face.BODY, "COST " + cost + (cost == 1 ? " TOKEN" : " TOKENS"), x + 12, cy + ch - 14, 0xFF6E4F10);
                // Hovering the summary line shows the move-unlock list built by unlocks.
                if (ui.region("sq.c.moves." + i, x + 12, cy + 30, w - 110, 11)) ui.tooltip("Move unlocks", unlocks(c), null);
                int idx = i;
                // Recruit and reroll packets carry the slot index 0 to 2, not a candidate id.
                boolean afford = tokens >= cost;
                if (ScrollWidgets.button(ui, "sq.recruit." + i, x + w - 84, cy + 6, 72, 20, ScrollWidgets.LEAF_BTN, "RECRUIT",
                        (afford ? 0 : 2) | 8) && afford) send(hub, new IceeMenuNetwork.RecruitSquadMemberC2SPacket(idx));
            }
            // The REROLL button is drawn in both empty and filled slots.
            int idx = i;
            if (ScrollWidgets.button(ui, "sq.reroll." + i, x + w - 84, cy + 30, 72, 20, ScrollWidgets.QUIET, "REROLL",
                    (rerolls >= 1 ? 0 : 2) | 8) && rerolls >= 1) send(hub, new IceeMenuNetwork.RerollSquadCandidatesC2SPacket(idx));
        }
    }

    /**
     * Builds newline-separated lines that the candidate tooltip and the sheet both use. With no
     * unlock_schedule, up to 8 kit_preview strings (tag type 8) each become "Lv 1 · name", or a
     * single default line if the preview is empty too. With a schedule, up to 12 entries are
     * marked Ready when the member's level is at least the entry's level, and both levels are
     * floored at 1. For example, at level 3 with unlocks at levels 1 and 5, the lines read "Ready
     * · Lv 1 · …" and "Later · Lv 5 · …".
     */
    static String unlocks(CompoundNBT e) {
        StringBuilder b = new StringBuilder();
        ListNBT sched = e.func_150295_c("unlock_schedule", 10);
        if (sched.isEmpty()) {
            ListNBT prev = e.func_150295_c("kit_preview", 8);
            if (prev.isEmpty()) return "Lv 1 · Taijutsu Pressure";
            for (int i = 0; i < prev.size() && i < 8; i++)
                b.append(i == 0 ? "" : "\n").append("Lv 1 · ").append(prev.func_150307_f(i));
            return b.toString();
        }
        int level = Math.max(1, e.func_74762_e("level"));
        for (int i = 0; i < sched.size() && i < 12; i++) {
            CompoundNBT u = sched.func_150305_b(i);
            int lv = Math.max(1, u.func_74762_e("level"));
            // An unlock without a name falls back to its id.
            String name = u.func_74779_i("name").isEmpty() ? u.func_74779_i("id") : u.func_74779_i("name");
            b.append(i == 0 ? "" : "\n").append(level >= lv ? "Ready" : "Later").append(" · Lv ").append(lv).append(" · ").append(name);
        }
        // Entries beyond the twelfth are summarised as a count, for example 15 entries add "+3
        // later unlocks".
        if (sched.size() > 12) b.append("\n+").append(sched.size() - 12).append(" later unlocks");
        return b.toString();
    }

    private void sheet(ScrollUi ui, ScrollHubScreen hub, CompoundNBT m, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.document(ms, x, y, w, h);
        int tc = tierColor(m);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, m.func_74779_i("name"), x + 10, y + 10, w - 60, tc);
        // BACK clears the selection, so the next frame shows the candidates panel instead of the
        // sheet.
        if (ScrollWidgets.button(ui, "sq.sheet.close", x + w - 46, y + 8, 38, 18, ScrollWidgets.QUIET, "BACK", 8)) selected = "";
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                ("LV " + m.func_74762_e("level") + " · XP " + m.func_74762_e("experience") + " · "
                        + m.func_74779_i("tier_label") + " " + m.func_74779_i("archetype_tag")).toUpperCase(Locale.ROOT),
                x + 10, y + 26, w - 20, 0xFF4A3B2A);
        // The stat rows start 4 px below the y position returned after the wrapped summary.
        int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, m.func_74779_i("summary"), x + 10, y + 38, w - 20, 10, 2, 0xFF6E5B42) + 4;
        for (String[] st : STATS) {
            // The base is clamped exactly as in effective, and the bonus is printed with its sign,
            // so a stat of 75 with bonus 5 reads "65 (60+5)".
            int eff = effective(m, st[0]), base = Math.max(-20, Math.min(60, m.func_74762_e("stat_" + st[0]))), bonus = m.func_74762_e("bonus_" + st[0]);
            ScrollText.draw(ms, ScrollText.Face.BODY, st[1], x + 10, ty, 0xFF2A2118);
            // The bar fill is eff / 60 clamped to 0..1, so negative values show empty and anything
            // above 60 shows full.
            ScrollKit.bar(ms, x + 66, ty, w - 150, 8, Math.max(0, Math.min(1, eff / 60f)), tc, 0);
            ScrollText.drawRight(ms, ScrollText.Face.BODY, eff + " (" + base + (bonus >= 0 ? "+" : "") + bonus + ")",
                    x + w - 10, ty, 0xFF4A3B2A);
            ty += 12;
        }
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "Projected: Fort " + m.func_74762_e("projected_fortitude") + " · Str " + m.func_74762_e("projected_strength")
                        + " · Agi " + m.func_74762_e("projected_agility"), x + 10, ty + 2, w - 20, 0xFF6E5B42);
        ty += 16;
        ScrollKit.rule(ms, x + 10, ty, w - 20);
        ScrollText.draw(ms, ScrollText.Face.BODY, "MOVE UNLOCKS", x + 10, ty + 5, 0xFF6E5B42);
        ty += 17;
        for (String line : unlocks(m).split("\n")) {
            // Stops listing unlocks once the next 10 px line would fall within 6 px of the sheet's
            // bottom edge.
            if (ty + 10 > y + h - 6) break;
            // Lines starting with "Ready" and the "Lv 1" fallback lines from unlocks are shown in
            // green as available.
            boolean ready = line.startsWith("Ready") || line.startsWith("Lv 1");
            ScrollText.drawFit(ms, ScrollText.Face.BODY, line, x + 10, ty, w - 20, ready ? 0xFF3E7B4A : 0xFF6E5B42);
            ty += 10;
        }
    }
}
