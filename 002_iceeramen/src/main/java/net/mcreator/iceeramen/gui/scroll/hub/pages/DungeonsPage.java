package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.dungeon.DungeonReward;
import net.mcreator.iceeramen.gui.scroll.dungeon.DungeonView;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRewardTable;
import net.minecraft.util.ResourceLocation;

/**
 * Dungeons: dungeon ladder, selected dungeon, difficulty, rewards, party state and the action stack.
 *
 * <p>The page has three columns:</p>
 * <ul>
 *   <li>the left rail is the dungeon ladder (one rung per dungeon), with sealed rungs after the
 *       real ones;</li>
 *   <li>the top card is the selected dungeon, with its art drawn from the dungeon's art strip;</li>
 *   <li>below it sit the party roster and the ready-check action block.</li>
 * </ul>
 * Only members other than {@link DungeonView.Role#MEMBER} may pick the difficulty, and not while a
 * ready check runs.
 */
public final class DungeonsPage implements HubPage {

    /**
     * Order matters: the index picks the button slot, and index 2 gets the seal style.
     */
    private static final String[] DIFFS = {"NORMAL", "HARD", "NIGHTMARE"};
    /** Art inset size on the dungeon card. */
    private static final int ART_W = 160;
    private static final int ART_H = 136;

    private String selected = "tayuya";
    /**
     * Holds one of the DIFFS names. Anything else still renders, but no button shows as on, and
     * requests send NORMAL.
     */
    private String difficulty = "NORMAL";
    private long lastRefresh;

    @Override
    public String id() {
        return "dungeons";
    }

    @Override
    public String label() {
        return "Dungeons";
    }

    @Override
    public String tip() {
        return "Party of 1-6 \u00b7 the leader queues";
    }

    @Override
    public int badge() {
        return DungeonView.read().waitingOnMe() ? 1 : 0;
    }

    @Override
    public void onShow(ScrollHubScreen hub) {
        refresh();
    }

    @Override
    public void tick(ScrollHubScreen hub) {
        // Polls the server at most once every 5 s while the page is open. lastRefresh starts at 0,
        // so the first tick refreshes if onShow has not already done so.
        if (System.currentTimeMillis() - lastRefresh > 5000) {
            refresh();
        }
    }

    private void refresh() {
        lastRefresh = System.currentTimeMillis();
        DungeonNetwork.sendAction(DungeonNetwork.Action.REFRESH, selected, diff(difficulty));
    }

    /**
     * Any name that is not a Difficulty constant, including one copied from a ready check, falls
     * back to NORMAL rather than throwing.
     */
    private static DungeonNetwork.Difficulty diff(String d) {
        try {
            return DungeonNetwork.Difficulty.valueOf(d);
        } catch (IllegalArgumentException e) {
            return DungeonNetwork.Difficulty.NORMAL;
        }
    }

    /**
     * Sends an action and moves the last refresh back so the next refresh comes sooner.
     */
    private void act(ScrollHubScreen hub, DungeonNetwork.Action action) {
        DungeonNetwork.sendAction(action, selected, diff(difficulty));
        // Moves the stamp back 4200 ms against the 5000 ms poll in tick, so the follow-up refresh
        // arrives about 0.8 s after the action instead of a full 5 s later.
        lastRefresh = System.currentTimeMillis() - 4200;
    }

    /**
     * A malformed member id gives null instead of an exception, so one bad roster entry cannot
     * abort the whole render.
     */
    private static UUID uuid(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Layout: three columns.
    // -------------------------------------------------------------------------

    /**
     * Title-cases an upper case name: {@code NORMAL} becomes {@code "Normal"}, for the difficulty
     * buttons and the rank line.
     */
    static String title(String upper) {
        // Locale.ROOT keeps the case mapping independent of the user's locale. An empty input is
        // returned unchanged, so charAt(0) is never reached on it.
        String s = upper.toLowerCase(Locale.ROOT);
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        DungeonView v = DungeonView.read();
        if (v.checking && !v.checkDungeon.isEmpty()) {
            // The selection follows the live ready check so a member reading the page sees the
            // dungeon and difficulty the leader queued, not whatever was last browsed here.
            selected = v.checkDungeon;
            difficulty = v.checkDifficulty;
        }

        int ladderW = 196;
        ladder(ui, v, x, y, ladderW, h);
        int rx = x + ladderW + 10;
        int rw = w - ladderW - 10;

        DungeonView.Dungeon d = v.find(selected);
        int cardH = 150;
        card(ui, v, d, rx, y, rw, cardH);

        int by = y + cardH + 8;
        int bh = h - cardH - 8;
        int aw = 172;
        int pw = rw - aw - 8;
        party(ui, hub, v, rx, by, pw, bh);
        actions(ui, hub, v, d, rx + pw + 8, by, aw, bh);
    }

    // -------------------------------------------------------------------------
    // Dungeon ladder: every dungeon as a rung.
    // -------------------------------------------------------------------------

    private void ladder(ScrollUi ui, DungeonView v, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Dungeon ladder", x + 10, y + 8, 0xFF2A2118);

        int ly = y + 28;
        int rowH = 50;
        // One row per real dungeon plus two sealed ones, so the ladder always reads as going further.
        int rows = v.dungeons.size() + 2;
        int railX = x + 30;
        // The rail is capped to the card height minus the header, so it never runs past the card
        // when the ladder scrolls.
        ScrollDraw.vline(ms, railX - 1, ly + 4, Math.min(h - 36, rows * (rowH + 6)) - 8, ScrollTheme.line(0xFFB89B6A));

        // Content height is rows * 56; for example, four dungeons give 6 rows and 336 px. The
        // returned offset shifts every rung up.
        int off = ScrollWidgets.beginScroll(ui, "dg.ladder", x + 4, ly, w - 6, y + h - 6 - ly,
                rows * (rowH + 6));
        for (int i = 0; i < rows; i++) {
            int ry = ly + i * (rowH + 6) - off;
            boolean real = i < v.dungeons.size();
            DungeonView.Dungeon d = real ? v.dungeons.get(i) : null;
            // Short-circuit order matters: d is null for sealed rows, so !real must be tested
            // before d.locked.
            boolean locked = !real || d.locked;
            // The real check also guards the null d on sealed rows.
            boolean sel = real && d.id.equals(selected);
            int rw = w - 22;
            boolean hover = ui.region("dg.rung." + i, x + 6, ry, rw, rowH);
            if (sel) {
                ScrollKit.cardSelected(ms, x + 6, ry, rw, rowH, HubSection.MISSIONS.accent);
            } else {
                ScrollKit.well(ms, x + 6, ry, rw, rowH);
                if (hover && !locked) {
                    ScrollDraw.frame(ms, x + 6, ry, rw, rowH, 1, ScrollTheme.line(0xFF4A3B2A));
                }
            }
            if (locked) {
                // Locked and sealed rungs get a dashed frame.
                ScrollDraw.dashedFrame(ms, x + 8, ry + 2, rw - 4, rowH - 4, 3, ScrollTheme.line(0xFFB89B6A));
            }

            int icon = 34;
            String dungeonIcon = real ? DungeonView.icon(d.id) : ScrollIcons.set("act_lock");
            ScrollIcons.draw(ms, ui.canvas, dungeonIcon, x + 13, ry + (rowH - icon) / 2, icon,
                    locked ? 0xFF8A8A8A : 0xFFFFFFFF);

            int tx = x + 13 + icon + 8;
            int tw = rw - icon - 22;
            if (real) {
                List<String> name = ScrollText.wrap(ScrollText.Face.BODY, d.name, tw);
                int ny = ry + 7;
                for (int k = 0; k < Math.min(2, name.size()); k++) {
                    ScrollText.draw(ms, ScrollText.Face.BODY, name.get(k), tx, ny + k * 10,
                            locked ? 0xFF6E5B42 : 0xFF2A2118);
                }
                // Locked rungs show the server's lock reason in place of the rung number, or
                // LOCKED when the reason is empty.
                String sub = locked
                        ? (d.lockReason.isEmpty() ? "LOCKED" : d.lockReason.toUpperCase(Locale.ROOT))
                        : "RUNG " + (i + 1) + " \u00b7 " + d.rank.toUpperCase(Locale.ROOT);
                ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fitQuiet(ScrollText.Face.BODY, sub, tw),
                        tx, ry + rowH - 14, locked ? 0xFF6E5B42 : HubSection.MISSIONS.accent);
            } else {
                ScrollText.draw(ms, ScrollText.Face.BODY, "Sealed rung", tx, ry + 10, 0xFF6E5B42);
                ScrollText.draw(ms, ScrollText.Face.BODY, "MORE DUNGEONS SOON", tx, ry + rowH - 14, 0xFF6E5B42);
            }
            // Locked rungs are not selectable, and the selection stays put during a ready check.
            if (real && !locked && ui.clicked("dg.rung." + i) && !v.checking) {
                selected = d.id;
            }
        }
        ScrollWidgets.endScroll(ui, "dg.ladder");
    }

    // -------------------------------------------------------------------------
    // Selected dungeon: art, text, difficulty, rewards.
    // -------------------------------------------------------------------------

    private void card(ScrollUi ui, DungeonView v, DungeonView.Dungeon d, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.document(ms, x, y, w, h);

        // Art inset on the left, drawn from the dungeon's art strip with ScrollStrip.
        int ax = x + 7;
        int ay = y + 7;
        ScrollDraw.fill(ms, ax - 2, ay - 2, ART_W + 4, ART_H + 4, ScrollTheme.line(0xFF3A2E22));
        ScrollStrip.draw(ms, new ResourceLocation(DungeonView.art(d.id)), ax, ay,
                ART_W, ART_H, 11, ART_W, ART_H, 12);

        int tx = ax + ART_W + 12;
        int tw = x + w - 10 - tx;
        ScrollText.draw(ms, ScrollText.Face.BODY, "DUNGEON \u00b7 RUNG " + (v.dungeons.indexOf(d) + 1),
                tx, y + 9, HubSection.MISSIONS.accent);
        // Title uses the heading face when it fits on one line, otherwise the label face, wrapping
        // to at most two lines.
        ScrollText.Face nameFace = ScrollText.width(ScrollText.Face.TITLE, d.name) <= tw
                ? ScrollText.Face.TITLE : ScrollText.Face.LABEL;
        List<String> name = ScrollText.wrap(nameFace, d.name, tw);
        int ny = y + 21;
        for (int k = 0; k < Math.min(2, name.size()); k++) {
            ScrollText.draw(ms, nameFace, name.get(k), tx, ny, 0xFF2A2118);
            ny += nameFace.line;
        }
        ny += 3;
        // drawWrapped returns the y below the text. It is capped at 3 lines, and 4 px of gap is
        // added before the chips.
        ny = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, d.line, tx, ny, tw, 10, 3, 0xFF4A3B2A) + 4;

        // Recommended rank and party size chips.
        int cx = tx;
        cx += ScrollKit.paperChip(ms, cx, ny, "RECOMMENDED " + d.rank.toUpperCase(Locale.ROOT),
                ScrollTheme.line(0xFF4A3B2A), 0xFF2A2118) + 4;
        ScrollKit.paperChip(ms, cx, ny, "PARTY " + d.minParty + "-" + d.maxParty,
                ScrollTheme.line(0xFF4A3B2A), 0xFF2A2118);

        // Rewards and the difficulty row, pinned to the card bottom.
        int dy = y + h - 30;
        // The top edge skips the chip row (11 px plus 5 px gap). The bottom stops 4 px above the
        // difficulty row.
        rewards(ui, tx, ny + 11 + 5, tw, dy - 4);

        ScrollText.draw(ms, ScrollText.Face.BODY, "DIFFICULTY", tx, dy + 7, 0xFF6E5B42);
        boolean canPick = v.role != DungeonView.Role.MEMBER && !v.checking;
        int bx = tx + 66;
        // Three buttons share the width left after the label, less 8 px for the two 4 px gaps, and
        // each is capped at 96 px.
        int bw = Math.min(96, (x + w - 10 - bx - 8) / 3);
        for (int i = 0; i < DIFFS.length; i++) {
            boolean on = DIFFS[i].equals(difficulty);
            // Bit 1 marks the current difficulty, and bit 2 greys out the other buttons when the
            // viewer cannot pick. The current one is never greyed.
            int flags = (on ? 1 : 0) | (canPick || on ? 0 : 2) | 8;
            ScrollWidgets.Style style = (i == 2) ? ScrollWidgets.SEAL : HubSection.MISSIONS.buttonStyle();
            if (ScrollWidgets.button(ui, "dg.diff." + DIFFS[i].toLowerCase(Locale.ROOT),
                    bx + i * (bw + 4), dy, bw, 22, on ? style : ScrollWidgets.QUIET, title(DIFFS[i]), flags)
                    && canPick) {
                difficulty = DIFFS[i];
            }
        }
    }

    /**
     * Vault ryo range and draw count for the chosen difficulty on one line, then a row of reward
     * icons. Hovering one shows its tooltip.
     */
    private void rewards(ScrollUi ui, int x, int top, int w, int bottom) {
        MatrixStack ms = ui.ms;
        DungeonNetwork.Difficulty d = diff(difficulty);
        int draws = DungeonRewardTable.drawCount(d);
        String head = "VAULT REWARDS";
        ScrollText.draw(ms, ScrollText.Face.BODY, head, x, top, 0xFF6E5B42);
        int headW = ScrollText.width(ScrollText.Face.BODY, head) + 8;
        String sub = DungeonReward.ryoText(DungeonRewardTable.ryo1Min(d)) + "-"
                + DungeonReward.ryoText(DungeonRewardTable.ryo1Max(d)) + " RYO + "
                + draws + (draws == 1 ? " DRAW" : " DRAWS");
        ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fitQuiet(ScrollText.Face.BODY, sub, w - headW),
                x + headW, top, 0xFF4A3B2A);

        // Icon row under the text line.
        int iy = top + 11;
        // Icons are at most 24 px, shrinking to fit the space above the difficulty row. Below 12
        // px the row is skipped entirely.
        int slot = Math.min(24, bottom - iy);
        if (slot < 12) {
            return;
        } // no room to draw it: better absent than overlapping the buttons
        // Icons are laid out in REWARDS order at slot + 4 px spacing. Kinds that would cross the
        // right edge are dropped, not wrapped.
        for (int i = 0; i < REWARDS.length; i++) {
            DungeonReward.Kind k = REWARDS[i];
            int ix = x + i * (slot + 4);
            if (ix + slot > x + w) {
                break; // never draw one past the card edge
            }
            String icon = ScrollIcons.set(k.icon);
            boolean hover = ui.region("dg.reward." + i, ix, iy, slot, slot);
            ScrollKit.well(ms, ix, iy, slot, slot);
            if (hover) {
                ScrollDraw.frame(ms, ix, iy, slot, slot, 1, ScrollTheme.line(0xFF4A3B2A));
                ui.tooltip(k.title, rewardTip(k), icon);
            }
            ScrollIcons.draw(ms, ui.canvas, icon, ix + 2, iy + 2, slot - 4);
        }
    }

    /** Display order, left to right. */
    private static final DungeonReward.Kind[] REWARDS = {
            DungeonReward.Kind.SEAL_STAGE2,
            DungeonReward.Kind.SEAL_STAGE1,
            DungeonReward.Kind.ENHANCED_DNA,
            DungeonReward.Kind.ENHANCED_CLAN_REROLL,
            DungeonReward.Kind.CLAN_REROLL,
            DungeonReward.Kind.RYO};

    /** Reward tooltip. A few kinds get their own text; the rest use their generic line. */
    static String rewardTip(DungeonReward.Kind k) {
        switch (k) {
            case RYO:
                // This is a fixed 400-900 text, not read from DungeonRewardTable, so it does not
                // change with difficulty.
                return "A draw that lands on ryo pays " + DungeonReward.ryoText(400L)
                        + "-" + DungeonReward.ryoText(900L) + " Ryo, on top of the vault's ryo.";
            case SEAL_STAGE1:
                return "Tayuya's armor set: hat, chest and pants. Sent to your Reward Stash.";
            case SEAL_STAGE2:
                return "Tayuya's armor set: hat, chest and pants. Sent to your Reward Stash.";
            default:
                return k.where;
        }
    }

    // -------------------------------------------------------------------------
    // Party roster.
    // -------------------------------------------------------------------------

    private void party(ScrollUi ui, ScrollHubScreen hub, DungeonView v, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        String head = v.role == DungeonView.Role.SOLO ? "Solo run" : v.checking ? "Ready check" : "Party";
        ScrollText.draw(ms, ScrollText.Face.LABEL, head, x + 10, y + 8, 0xFF2A2118);
        if (v.checking && !v.members.isEmpty()) {
            // Offline members are left out of the denominator. For example, 5 members with 1
            // offline and 2 ready reads "2 / 4 READY".
            String tally = v.count(DungeonView.Status.READY) + " / "
                    + (v.members.size() - v.count(DungeonView.Status.OFFLINE)) + " READY";
            ScrollText.draw(ms, ScrollText.Face.BODY, tally,
                    x + 14 + ScrollText.width(ScrollText.Face.LABEL, head), y + 10, 0xFF6E5B42);
        }
        int mw = 92;
        if (ScrollWidgets.button(ui, "dg.manage", x + w - 10 - mw, y + 5, mw, 18, ScrollWidgets.QUIET,
                "MANAGE PARTY", 8)) {
            hub.open(HubSection.VILLAGE, "party");
        }

        int ly = y + 28;
        // An empty roster means different things per role: a solo player has no party, while
        // others are still waiting for roster data.
        if (v.members.isEmpty()) {
            String msg = v.role == DungeonView.Role.SOLO
                    ? "No party: you enter alone. Make a party in Village \u203a Party to run with up to five friends."
                    : "Waiting for the party roster.";
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, msg, x + 10, ly + 2, w - 20, 10, 4, 0xFF6E5B42);
            return;
        }
        int rowH = 22;
        int off = ScrollWidgets.beginScroll(ui, "dg.members", x + 4, ly, w - 6, y + h - 6 - ly,
                v.members.size() * (rowH + 2));
        for (int i = 0; i < v.members.size(); i++) {
            DungeonView.Member m = v.members.get(i);
            int ry = ly + i * (rowH + 2) - off;
            int rw = w - 22;
            ScrollKit.well(ms, x + 6, ry, rw, rowH);
            ScrollIcons.face(ms, uuid(m.id), x + 10, ry + 3, 16);

            // Name on the first line; the gating reason or LEADER marker on the second. Both get a
            // width budget that stops short of the status pill.
            int nx = x + 32;
            int chipW = ScrollKit.chipWidth(statusText(m.status));
            // The name width leaves room for the 34 px face column, the status chip and an 8 px
            // gap, so text never runs under the chip.
            int nameW = rw - 34 - chipW - 8;
            String name = m.name + (m.self ? " (you)" : "");
            ScrollText.draw(ms, ScrollText.Face.BODY,
                    ScrollText.fitQuiet(ScrollText.Face.BODY, name, nameW),
                    nx, ry + (m.reason.isEmpty() && !m.leader ? 7 : 3),
                    m.status == DungeonView.Status.OFFLINE ? 0xFF6E5B42 : 0xFF2A2118);
            String sub = !m.reason.isEmpty() ? m.reason : (m.leader ? "LEADER" : "");
            if (!sub.isEmpty()) {
                int col = !m.reason.isEmpty()
                        ? (m.status == DungeonView.Status.BUSY ? 0xFFA82E24 : 0xFF6E5B42)
                        : 0xFF8A6516;
                String shown = ScrollText.fitQuiet(ScrollText.Face.BODY, sub.toUpperCase(Locale.ROOT), nameW);
                ScrollText.draw(ms, ScrollText.Face.BODY, shown, nx, ry + 12, col);
                // Hover shows the full reason when it had to be shortened.
                if (!shown.equals(sub.toUpperCase(Locale.ROOT)) && ui.hovered("dg.m." + i)) {
                    ui.tooltip(m.name, m.reason);
                }
                // The hover region is only registered for rows that have a second line, since only
                // those can show a tooltip.
                ui.region("dg.m." + i, x + 6, ry, rw, rowH);
            }
            ScrollKit.chip(ms, x + 6 + rw - chipW - 5, ry + 4, statusText(m.status), statusColor(m.status));
        }
        ScrollWidgets.endScroll(ui, "dg.members");
    }

    /**
     * Chip text: the enum constant's name.
     */
    static String statusText(DungeonView.Status s) {
        return s.name();
    }

    /**
     * Chip color per status; OFFLINE picks a light or dark variant through the theme.
     */
    static int statusColor(DungeonView.Status s) {
        switch (s) {
            case READY:
                return 0xFF3E7B4A;
            case WAITING:
                return 0xFFD4A83A;
            case BUSY:
                return 0xFFA82E24;
            case OFFLINE:
                return ScrollTheme.pick(0xFFB4A68A, 0xFF5A4E3E);
            default:
                return HubSection.MISSIONS.dye;
        }
    }

    // -------------------------------------------------------------------------
    // Ready check and actions.
    // -------------------------------------------------------------------------

    private void actions(ScrollUi ui, ScrollHubScreen hub, DungeonView v, DungeonView.Dungeon d,
                         int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        int cx = x + w / 2;
        int bw = w - 20;
        int bx = x + 10;

        // State and countdown. The entry countdown bar is scaled against 5 seconds, the ready check
        // bar against the check's total time.
        String state;
        String big = "";
        float bar = -1;
        if (v.inRun) {
            state = "IN THE DUNGEON";
        } else if (v.checking && v.countdown > 0) {
            state = "ENTERING IN";
            big = v.countdown + "s";
            // The entry countdown is scaled against 5 s; for example, 3 s left fills the bar to
            // 0.6.
            bar = v.countdown / 5.0f;
        } else if (v.checking) {
            state = "READY CHECK";
            big = v.checkSeconds + "s";
            // Float division; the result is clamped to 0..1 when the bar is drawn.
            bar = (float) v.checkSeconds / v.checkTotal;
        } else {
            state = v.role == DungeonView.Role.MEMBER ? "WAITING ON LEADER" : "NOT QUEUED";
        }
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, state, cx, y + 9,
                v.checking ? HubSection.MISSIONS.accent : 0xFF2A2118);

        int ty = y + 28;
        if (!big.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.TITLE, big, cx, ty, 0xFF2A2118);
            ScrollKit.bar(ms, bx, ty + 30, bw, 6, Math.max(0, Math.min(1, bar)),
                    v.countdown > 0 ? 0xFF3E7B4A : 0xFFD4A83A, 0);
            ty += 44;
        } else {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    title(d.rank) + " \u00b7 " + title(difficulty), cx, ty + 2, 0xFF6E5B42);
            ty += 18;
        }

        // The button block sits at the card bottom so no status text can cover it.
        int bh = 24;
        int by = y + h - 10 - bh;
        boolean blocked = !v.blocked.isEmpty();
        switch (v.role) {
            case LEADER:
                if (v.checking) {
                    if (ScrollWidgets.button(ui, "dg.cancel", bx, by, bw, bh, ScrollWidgets.SEAL,
                            "CANCEL", 0)) {
                        act(hub, DungeonNetwork.Action.CANCEL);
                    }
                } else if (ScrollWidgets.button(ui, "dg.queue", bx, by, bw, bh, ScrollWidgets.LEAF_BTN,
                        "QUEUE", blocked || v.inRun ? 2 : 0) && !blocked && !v.inRun) {
                    act(hub, DungeonNetwork.Action.QUEUE);
                }
                break;
            case MEMBER:
                // self() may be null before the roster arrives; that case counts as not ready.
                DungeonView.Member me = v.self();
                boolean ready = me != null && me.status == DungeonView.Status.READY;
                // Ready and decline only work during the check itself, not once the entry
                // countdown has started.
                boolean live = v.checking && v.countdown <= 0;
                int half = (bw - 6) / 2;
                if (ScrollWidgets.button(ui, "dg.ready", bx, by, half, bh, ScrollWidgets.LEAF_BTN,
                        ready ? "READY" : "READY UP", (live && !ready && !blocked ? 0 : 2)
                                | (ready ? 1 : 0)) && live && !ready && !blocked) {
                    act(hub, DungeonNetwork.Action.READY);
                }
                if (ScrollWidgets.button(ui, "dg.decline", bx + half + 6, by, bw - half - 6, bh,
                        ScrollWidgets.QUIET, "DECLINE", live ? 0 : 2) && live) {
                    act(hub, DungeonNetwork.Action.DECLINE);
                }
                break;
            // Every other role, solo included, gets ENTER, which sends the same QUEUE action as
            // the leader's button.
            default:
                if (v.checking) {
                    if (ScrollWidgets.button(ui, "dg.cancel", bx, by, bw, bh, ScrollWidgets.SEAL,
                            "CANCEL", 0)) {
                        act(hub, DungeonNetwork.Action.CANCEL);
                    }
                } else if (ScrollWidgets.button(ui, "dg.enter", bx, by, bw, bh, ScrollWidgets.LEAF_BTN,
                        "ENTER", blocked || v.inRun ? 2 : 0) && !blocked && !v.inRun) {
                    act(hub, DungeonNetwork.Action.QUEUE);
                }
                break;
        }

        // Leave sits one button height plus 6 px above the main block. The note's bottom edge is
        // moved up to match.
        if (v.inRun && ScrollWidgets.button(ui, "dg.leave", bx, by - bh - 6, bw, bh,
                ScrollWidgets.QUIET, "LEAVE RUN", 0)) {
            // Leaving goes through a confirm modal; LEAVE is only sent from its confirm callback.
            hub.openModal(new ScrollModal(ScrollIcons.set("act_abandon"), "Leave the dungeon?",
                    "You go back to where you entered, with no vault reward.",
                    "Leave", () -> act(hub, DungeonNetwork.Action.LEAVE)));
        }

        // The blocking reason or server notice first, then a line for the current state.
        String note = blocked ? v.blocked
                : !v.notice.isEmpty() ? v.notice
                : v.inRun ? "Clear every room, beat the boss and open the vault."
                : v.checking && v.countdown > 0 ? "Everyone is ready. Hold still."
                : v.checking ? (v.role == DungeonView.Role.MEMBER
                ? "Press Ready Up before the timer ends."
                : "Waiting for every member to ready up.")
                : v.role == DungeonView.Role.LEADER ? "Queue to start a 60s ready check for the party."
                : v.role == DungeonView.Role.MEMBER ? "Only the leader queues. You'll get a ready check."
                : "Enter alone, or make a party first.";
        // The note wraps into the space between the state block and the buttons (above the leave
        // button during a run), between one and five lines.
        int noteBottom = (v.inRun ? by - bh - 6 : by) - 4;
        // Lines are 10 px high, capped at 5 and never fewer than 1. For example, 47 px of room
        // gives 4 lines.
        int lines = Math.max(1, Math.min(5, (noteBottom - ty) / 10));
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, note, bx, ty, bw, 10, lines,
                blocked ? 0xFFA82E24 : 0xFF6E5B42);
    }
}
