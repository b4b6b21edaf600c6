/*
 * Shows the player's engagement rewards: daily and weekly active-time tracks with milestone knots,
 * a weekly consistency strip of day lanterns, and a side panel for claiming. It also plays a
 * two-card reveal sheet for queued reward rolls. All displayed data is read from the
 * IceeMenuClientState snapshot on each render, and requests go out through send, which stamps them
 * with the snapshot's revision. In-flight claims are tracked in pending and claimAllPending; they
 * clear when a new snapshot timestamp appears or when the 100-tick timeout set by a mutating send
 * runs out. The roll queue is static, so reveals queued by any instance are shared and survive
 * page switches, and render hands the whole area to rollSheet while any roll is active or queued.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.registries.ForgeRegistries;

public final class RewardsPage implements HubPage {
    /**
     * Idle ticks between automatic REFRESH requests; counting only advances while no claim is in
     * flight.
     */
    private static final int REFRESH_TICKS = 40;

    /**
     * Entitlement ids whose single claim has been sent but not yet answered; their knots show "…"
     * and their buttons are disabled.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Set by Claim All; while true, every row in the "available" state is treated as requesting.
     */
    private boolean claimAllPending;
    /**
     * Countdown started at 100 by a mutating send; when it reaches zero the in-flight flags are
     * dropped, so the UI cannot stay locked if no new snapshot arrives.
     */
    private int pendingTicks;
    private int refreshTicks;
    /**
     * Timestamp of the last snapshot handled; starts at -1 so the first tick treats any real
     * timestamp as new.
     */
    private long seenSnapshot = -1L;

    @Override public String id() { return "rewards"; }
    @Override public String label() { return t("tab"); }
    @Override public String tip() { return "Active, non-AFK time counts toward both tracks"; }
    @Override public int badge() { return HubData.sectionBadge(HubSection.TREASURY); }

    @Override
    public void onShow(ScrollHubScreen hub) {
        // Asks for fresh state each time the page is shown; send skips this if no snapshot has
        // arrived yet.
        send(IceeMenuNetwork.EngagementRewardAction.REFRESH, "", false);
    }

    @Override
    public void tick(ScrollHubScreen hub) {
        long at = IceeMenuClientState.getLastUpdatedMs();
        // A changed snapshot timestamp means the server has answered, so every in-flight claim is
        // considered resolved and the timeout is cancelled.
        if (at != this.seenSnapshot) {
            this.seenSnapshot = at;
            this.pending.clear();
            this.claimAllPending = false;
            this.pendingTicks = 0;
        }
        // Decrements only while positive, so the timeout fires exactly once per mutation.
        if (this.pendingTicks > 0 && --this.pendingTicks == 0) {
            this.pending.clear();
            this.claimAllPending = false;
        }
        // Short-circuit order means refreshTicks only advances while idle, so a claim pauses the
        // count instead of resetting it. For example, after 39 idle ticks a claim freezes it at
        // 39, and the first idle tick afterwards reaches 40 and refreshes.
        if (this.pending.isEmpty() && !this.claimAllPending && ++this.refreshTicks >= REFRESH_TICKS) {
            this.refreshTicks = 0;
            send(IceeMenuNetwork.EngagementRewardAction.REFRESH, "", false);
        }
    }

    /**
     * FIFO of roll reveals waiting to be shown; static, so it is shared by every instance of the
     * page.
     */
    private static final Deque<CompoundNBT> ROLLS = new ArrayDeque<>();
    /**
     * Reveals arriving while this many are queued are dropped without notice.
     */
    private static final int MAX_ROLLS = 4096;
    /**
     * The reveal currently on the sheet, or null when no roll is being shown.
     */
    private static CompoundNBT rolling;
    /**
     * rollStart is when the current sweep began, in ms; landedAt is when the highlight settled on
     * the result, and it stays 0 while the sweep is still running.
     */
    private static long rollStart, landedAt;
    /**
     * Result ids of rolls already finished in the current batch, used for the "Roll n of m"
     * counter and the outcome totals.
     */
    private static final java.util.List<String> TALLY = new java.util.ArrayList<>();
    /**
     * SWEEP_MS is how long the highlight alternates; HOLD_MS is how long a landed roll stays
     * before the next one starts.
     */
    private static final long SWEEP_MS = 1800, HOLD_MS = 900;

    public static void queueRoll(CompoundNBT reveal) {
        // Ignores null tags, other reveal types, and anything past the queue cap.
        if (reveal == null || !"engagement_reward_credit".equals(reveal.func_74779_i("type")) || ROLLS.size() >= MAX_ROLLS) return;
        // Clears the tally only when nothing is rolling or queued, so a new batch starts from zero
        // while reveals arriving mid-batch join the running count.
        if (rolling == null && ROLLS.isEmpty()) TALLY.clear();
        ROLLS.addLast(reveal.func_74737_b());
    }

    /**
     * True while the current roll is still sweeping or more rolls wait; a landed final roll no
     * longer counts. detail uses this to hide the outcome list.
     */
    public static boolean rollPending() {
        return (rolling != null && landedAt == 0L) || !ROLLS.isEmpty();
    }

    @Override
    public boolean acceptReveal(ScrollHubScreen hub, CompoundNBT reveal) {
        // Returning false for other reveal types leaves them for the hub to handle elsewhere.
        if (!"engagement_reward_credit".equals(reveal.func_74779_i("type"))) return false;
        queueRoll(reveal);
        return true;
    }

    @Override
    public boolean back(ScrollHubScreen hub) {
        // Returns false when no roll is on screen, so the hub's normal back behaviour runs.
        if (rolling == null) return false;
        // The first back press lands a sweeping roll at once; a later press closes the sheet after
        // the last roll or moves on to the next one.
        if (landedAt == 0L) landedAt = System.currentTimeMillis();
        else if (ROLLS.isEmpty()) rolling = null;
        else nextRoll(System.currentTimeMillis());
        return true;
    }

    private static void nextRoll(long now) {
        // Adds the outgoing result to the tally only if it had landed, then pulls the next reveal;
        // polling an empty queue leaves rolling null.
        if (rolling != null && landedAt > 0L) TALLY.add(rolling.func_74779_i("result_id"));
        rolling = ROLLS.pollFirst();
        rollStart = now;
        landedAt = 0L;
    }

    private static java.util.List<CompoundNBT> rollOptions(CompoundNBT reveal) {
        java.util.List<CompoundNBT> out = new java.util.ArrayList<>();
        // Reads the "options" list of compound tags (type 10); a missing list gives an empty
        // result.
        ListNBT options = reveal.func_150295_c("options", 10);
        for (int i = 0; i < options.size(); i++) out.add(options.func_150305_b(i));
        return out;
    }

    private static String rollIcon(String path) {
        // Falls back to the generic roll icon when no path is given; a path without a namespace is
        // placed in "iceeramen", e.g. "dna" becomes "iceeramen:dna".
        return path == null || path.isEmpty() ? ScrollIcons.set("reward_roll")
                : path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
    }

    private void rollSheet(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        long now = ui.now;
        // On the first frame of a batch, render reaches here only because the queue is non-empty,
        // so this poll yields a reveal.
        if (rolling == null) nextRoll(now);
        // done is computed before the state update below; it requires the last roll to have landed
        // and been held for HOLD_MS.
        boolean done = landedAt > 0L && ROLLS.isEmpty() && now - landedAt >= HOLD_MS;
        // The sweep lands by itself after SWEEP_MS; once a landed roll has been held for HOLD_MS
        // and more are queued, the next one starts, so a batch plays through without clicks until
        // the final DONE.
        if (landedAt == 0L && now - rollStart >= SWEEP_MS) landedAt = now;
        else if (landedAt > 0L && !ROLLS.isEmpty() && now - landedAt >= HOLD_MS) nextRoll(now);

        CompoundNBT reveal = rolling;
        java.util.List<CompoundNBT> options = rollOptions(reveal);
        String result = reveal.func_74779_i("result_id");
        int resultIndex = 0;
        // resultIndex stays 0 when the result id matches no option; with duplicate ids the last
        // match wins.
        for (int i = 0; i < options.size(); i++) if (options.get(i).func_74779_i("id").equals(result)) resultIndex = i;
        boolean landed = landedAt > 0L;
        // played includes the current roll and total adds the queued ones. For example, 2 tallied
        // and 3 queued gives "Roll 3 of 6".
        int played = TALLY.size() + 1;
        int total = TALLY.size() + 1 + ROLLS.size();

        // The sheet is capped at 520×300 and keeps at least 20 px of margin on each side.
        int sw = Math.min(520, w - 40), sh = Math.min(300, h - 40);
        int sx = x + (w - sw) / 2, sy = y + (h - sh) / 2;
        // The unroll takes 300 ms and is quantised to sixths, giving a stepped opening that only
        // the first roll of a batch plays. For example, at 120 ms open is 0.4, ceil(2.4) is 3, so
        // 150 of 300 px show; the shown height never drops below 8 px.
        float open = Math.min(1f, (now - rollStart) / 300f);
        int shown = played > 1 ? sh : Math.max(8, Math.round(sh * (float) Math.ceil(open * 6f) / 6f));
        // The visible band is centred, so the sheet opens from the middle while the two rollers
        // follow its top and bottom edges.
        int top = sy + (sh - shown) / 2;
        ScrollKit.roller(ms, sx - 10, top - 16 + 4, sw + 20);
        ScrollKit.roller(ms, sx - 10, top + shown - 4, sw + 20);
        // Clips the body to the unrolled band; the matching popClip is at the end of the method.
        ui.pushClip(sx, top, sw, shown);
        ScrollDraw.fill(ms, sx + 3, sy + 3, sw, sh, 0x40281408);
        ScrollKit.scrollBody(ms, sx, sy, sw, sh);
        // The whole sheet is registered as one region; its click is handled after the buttons near
        // the end.
        boolean skip = ui.region("rw.roll.sheet", sx, sy, sw, sh);
        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, done ? "Your Reward Rolls" : "Reward Roll",
                sx + sw / 2, sy + 16, 0xFF2A2118);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, done
                ? "Your credits wait in the Vault."
                : total > 1 ? "Roll " + played + " of " + total : t("roll_preview"),
                sx + sw / 2, sy + 40, 0xFF4A3B2A);

        int cw = 150, ch = 150, gap = 40;
        int cx0 = sx + (sw - (cw * 2 + gap)) / 2, cy = sy + 62;
        int lit = resultIndex;
        if (!landed) {
            // Highlight alternates between the two cards, slowing down until it stops on the result.
            float p = Math.min(1f, (now - rollStart) / (float) SWEEP_MS);
            // Ease-out cubic: the count advances quickly at first and slowly near the end. At p =
            // 1 the value is (10 + resultIndex) % 2, which equals resultIndex for either card, so
            // the highlight stops on the result. For resultIndex 1 it steps 0→11 and ends on card
            // 1.
            float eased = 1f - (1f - p) * (1f - p) * (1f - p);
            lit = (int) Math.floor(eased * (10 + resultIndex)) % 2;
        }
        // Only the first two options get cards, matching the two-card layout and the alternating
        // highlight.
        for (int i = 0; i < Math.min(2, options.size()); i++) {
            CompoundNBT o = options.get(i);
            int cx = cx0 + i * (cw + gap);
            boolean on = i == lit, won = landed && i == resultIndex;
            ScrollDraw.fill(ms, cx + 3, cy + 3, cw, ch, 0x30281408);
            ScrollDraw.fill(ms, cx, cy, cw, ch, on ? ScrollPalette.PAPER_LIT : ScrollPalette.WASHI);
            ScrollDraw.frame(ms, cx, cy, cw, ch, on ? 3 : 1,
                    won ? 0xFFD4A83A : on ? 0xFFF2D27A : 0xFF6E5B42);
            if (won) {
                int rx = cx + cw / 2, ry = cy + 58;
                // Twelve rays, 30° apart, turn 1° every 50 ms; the turn wraps at 30°, so the
                // pattern repeats without a jump.
                for (int a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a + (now / 50) % 30);
                    ScrollDraw.line(ms, rx + (int) (Math.cos(rad) * 40), ry + (int) (Math.sin(rad) * 40),
                            rx + (int) (Math.cos(rad) * 56), ry + (int) (Math.sin(rad) * 56), 2, 0,
                            ScrollPalette.withAlpha(0xFFD4A83A, 0x90));
                }
            }
            // After landing, the losing card's icon is greyed out.
            int tint = landed && !won ? 0x88A0A0A0 : 0xFFFFFFFF;
            ScrollIcons.draw(ms, hub.canvas(), rollIcon(o.func_74779_i("icon")), cx + cw / 2 - 32, cy + 26, 64, tint);
            String id = o.func_74779_i("id");
            ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                    t("outcome." + id), cx + cw / 2, cy + 104, landed && !won ? 0xFF6E5B42 : 0xFF2A2118);
            // The weight labels are fixed: "dna" shows 80% and every other id shows 20%.
            String weight = "dna".equals(id) ? "80%" : "20%";
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, weight, cx + cw / 2, cy + 120, 0xFF6E5B42);
            if (won) ScrollKit.stamp(ms, cx + cw - 46, cy + 8, "WON", 0xFFA82E24);
        }

        int fy = sy + sh - 40;
        // Totals appear once more than one roll has landed, or on the final screen.
        if (TALLY.size() + (landed ? 1 : 0) > 1 || done) {
            int dna = 0, clan = 0;
            // Every result other than "dna" is counted as clan.
            for (String r : TALLY) if ("dna".equals(r)) dna++; else clan++;
            // The current roll is not in TALLY yet, so a landed result is added here for display
            // only.
            if (landed) { if ("dna".equals(result)) dna++; else clan++; }
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    t("outcome.dna") + " ×" + dna + "   ·   " + t("outcome.clan") + " ×" + clan,
                    sx + sw / 2, fy - 14, 0xFF2A2118);
        }
        if (done) {
            if (ScrollWidgets.button(ui, "rw.roll.done", sx + sw / 2 - 70, fy, 140, 24,
                    ScrollWidgets.GOLD_BTN, "DONE", 0)) { TALLY.add(result); rolling = null; }
        } else {
            // A landed last roll that is still within its hold period shows an empty hint.
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, landed
                            ? (ROLLS.isEmpty() ? "" : "NEXT ROLL...")
                            : "CLICK TO SKIP",
                    sx + sw / 2, fy + 8, 0xFF6E5B42);
            // Skip All tallies the current result and all but the last queued roll without
            // animating them. The last roll becomes current, with rollStart and landedAt backdated
            // so it is already landed and past its hold. The next frame is therefore the done
            // screen; for example, with 3 queued, two are tallied and the third is shown as won.
            if (!ROLLS.isEmpty() && ScrollWidgets.button(ui, "rw.roll.skipall", sx + sw - 110, fy + 2, 96, 20,
                    ScrollWidgets.QUIET, "SKIP ALL", 8)) {
                TALLY.add(result);
                while (ROLLS.size() > 1) TALLY.add(ROLLS.pollFirst().func_74779_i("result_id"));
                rolling = ROLLS.pollFirst();
                rollStart = now - SWEEP_MS;
                landedAt = now - HOLD_MS;
            }
            // Clicking the sheet lands a sweeping roll or advances past a landed one; on the last
            // landed roll only DONE closes it.
            if (skip && ui.clicked("rw.roll.sheet")) {
                if (!landed) landedAt = now;
                else if (!ROLLS.isEmpty()) nextRoll(now);
            }
        }
        ui.popClip();
    }

    private void send(IceeMenuNetwork.EngagementRewardAction action, String entitlementId, boolean mutation) {
        // Without a snapshot nothing is sent and no timeout starts.
        if (!IceeMenuClientState.hasSnapshot()) return;
        // The current revision is clamped to at least 0, and each request carries a fresh random
        // UUID.
        long revision = Math.max(0L, IceeMenuClientState.getEngagementRewards().func_74763_f("revision"));
        IceeMenuNetwork.sendEngagementRewardAction(action, entitlementId, UUID.randomUUID(), revision);
        // Only claims start the 100-tick timeout; refreshes do not.
        if (mutation) this.pendingTicks = 100;
    }

    private void claim(String entitlementId) {
        // Marks the id before sending so its knot switches to the requesting look on the next
        // frame.
        this.pending.add(entitlementId);
        send(IceeMenuNetwork.EngagementRewardAction.CLAIM_ONE, entitlementId, true);
    }

    private static String t(String key, Object... args) {
        // All keys live under "screen.iceeramen.rewards." and are resolved to text immediately.
        return new TranslationTextComponent("screen.iceeramen.rewards." + key, args).getString();
    }

    static String duration(long seconds) {
        // Truncates to whole minutes, then picks the largest fitting format. For example, 93784 s
        // is 1563 min, shown as 1 day and 2 hours (26 h % 24); anything under 60 s shows 0
        // minutes.
        long m = seconds / 60L;
        if (m >= 1440L) return t("time.days_hours", m / 1440L, (m / 60L) % 24L);
        if (m >= 60L) return t("time.hours_minutes", m / 60L, m % 60L);
        return t("time.minutes", m);
    }

    private static String icon(String milestone) {
        switch (milestone) {
            case "daily_login": return ScrollIcons.set("reward_login");
            case "daily_150": return ScrollIcons.set("reward_daily");
            case "daily_180": return ScrollIcons.set("reward_daily_goal");
            case "weekly_360": return ScrollIcons.set("reward_weekly");
            case "weekly_480": return ScrollIcons.set("reward_weekly_goal");
            case "weekly_consistency": return ScrollIcons.set("reward_consistency");
            case "login_streak_7": return ScrollIcons.set("reward_streak");
            // Unknown milestones fall back to the generic reward icon.
            default: return ScrollIcons.set("order_reward");
        }
    }

    private static CompoundNBT find(ListNBT rows, String milestone) {
        // Searches only the first seven rows, which the page treats as the current periods;
        // claimPanel lists later rows as earlier periods. A miss returns an empty tag, so callers
        // read empty state and zero values.
        for (int i = 0; i < Math.min(7, rows.size()); i++) {
            if (milestone.equals(rows.func_150305_b(i).func_74779_i("milestone"))) return rows.func_150305_b(i);
        }
        return new CompoundNBT();
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        // An active or queued roll replaces the whole page for this frame.
        if (rolling != null || !ROLLS.isEmpty()) { rollSheet(ui, hub, x, y, w, h); return; }
        CompoundNBT r = IceeMenuClientState.getEngagementRewards();
        ListNBT rows = r.func_150295_c("entitlements", 10);
        // Leaves 218 px on the right for the 208 px claim panel plus a 10 px gap.
        int lw = w - 218;

        CompoundNBT daily = r.func_74775_l("daily");
        // Streak values are clamped for display: days fall in 0..required, required is at least 1,
        // and remaining is at least 0.
        track(ui, hub, x, y, lw, 116, t("daily.heading"), daily, rows,
                new String[]{"daily_login", "daily_150", "daily_180"},
                t("daily.login_streak_note", Math.max(0, Math.min(daily.func_74762_e("login_streak_required_days"),
                        daily.func_74762_e("login_streak_days"))), Math.max(1, daily.func_74762_e("login_streak_required_days")),
                        Math.max(0, daily.func_74762_e("login_streak_remaining_days"))), r);

        CompoundNBT weekly = r.func_74775_l("weekly");
        track(ui, hub, x, y + 122, lw, 116, t("weekly.heading"), weekly, rows,
                new String[]{"weekly_360", "weekly_480"}, t("weekly.shared_time_note"), r);
        // The consistency card fills the height left below the two 116 px tracks and their 6 px
        // gaps.
        consistency(ui, hub, x, y + 244, lw, h - 244, r, rows);
        claimPanel(ui, hub, x + lw + 10, y, 208, h, r, rows);
    }

    private void track(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h, String title,
                       CompoundNBT period, ListNBT rows, String[] milestones, String note, CompoundNBT r) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, title.toUpperCase(Locale.ROOT), x + 10, y + 8, 0xFF2A2118);
        // The AFK or active chip sits just right of the heading, measured from the same
        // upper-cased text.
        boolean afk = "afk".equals(r.func_74779_i("active_status"));
        ScrollKit.chip(ms, x + 12 + ScrollText.width(ScrollText.Face.LABEL, title.toUpperCase(Locale.ROOT)) + 6,
                y + 8, t(afk ? "status.afk" : "status.active").toUpperCase(Locale.ROOT),
                afk ? 0xFFA82E24 : 0xFF3E7B4A);
        ScrollText.drawRight(ms, ScrollText.Face.BODY,
                t("reset", duration(period.func_74763_f("reset_remaining_seconds"))),
                x + w - 10, y + 10, 0xFF6E5B42);

        long active = period.func_74763_f("active_seconds");
        // Target is at least 1, which keeps the progress and knot divisions finite when the field
        // is missing.
        long target = Math.max(1L, period.func_74763_f("target_seconds"));
        // draw returns the end x of the active-time text, so the note is fitted into the space to
        // its right.
        int atw = ScrollText.draw(ms, ScrollText.Face.BODY, t("active_time", duration(active), duration(target)),
                x + 10, y + 24, 0xFF4A3B2A);
        ScrollText.drawRight(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, note, x + w - 10 - atw - 12),
                x + w - 10, y + 24, 0xFF6E5B42);

        int tx = x + 34, tw = w - 68, ty = y + 62;
        ScrollDraw.fill(ms, tx, ty, tw, 4, ScrollPalette.PAPER_TRACK);
        // Fill is capped at the full bar even when active time exceeds the target.
        ScrollDraw.fill(ms, tx, ty, Math.round(tw * Math.min(1f, active / (float) target)), 4, 0xFFD4A83A);
        ScrollDraw.frame(ms, tx - 1, ty - 1, tw + 2, 6, 1, 0xFF3A2E22);

        for (String m : milestones) {
            CompoundNBT e = find(rows, m);
            // Each knot sits at requirement/target along the bar, shifted 22 px to centre the 44
            // px box and clamped inside the card. For example, with tw 400, requirement 9000 and
            // target 10800, at is 0.833, so the knot centre lands 333 px in.
            float at = Math.min(1f, e.func_74763_f("requirement_seconds") / (float) target);
            int kx = tx + Math.round(tw * at) - 22;
            knot(ui, hub, e, m, Math.max(x + 6, Math.min(x + w - 50, kx)), ty - 20, x + 4, x + w - 4);
        }
    }

    private void knot(ScrollUi ui, ScrollHubScreen hub, CompoundNBT e, String milestone, int x, int y,
                      int minX, int maxX) {
        MatrixStack ms = ui.ms;
        String state = e.func_74779_i("state"), id = e.func_74779_i("id");
        // A knot is requesting when its own claim is in flight, or when Claim All is in flight and
        // the row is available.
        boolean requesting = this.pending.contains(id)
                || (this.claimAllPending && "available".equals(state));
        // ready drives the highlight, the CLAIM chip and whether a click sends a claim.
        boolean ready = "available".equals(state) && !requesting;
        String rid = "rw.k." + milestone;
        boolean hover = ui.region(rid, x, y, 44, 44);
        // Flips every 600 ms, alternating the frame colour and nudging the CLAIM chip by 1 px.
        long pulse = (ui.now / 600L) % 2L;
        ScrollDraw.fill(ms, x, y, 44, 44, ready ? ScrollPalette.PAPER_LIT : ScrollPalette.WASHI);
        ScrollDraw.frame(ms, x, y, 44, 44, ready ? 2 : 1,
                ready ? (pulse == 0 ? 0xFFD4A83A : 0xFFF2D27A) : 0xFF6E5B42);

        int tint = "claimed".equals(state) ? 0xAA9A9A9A : "locked".equals(state) ? 0x77B0B0B0 : 0xFFFFFFFF;
        ScrollIcons.draw(ms, hub.canvas(), icon(milestone), x + 6, y + 6, 32, tint);
        if ("claimed".equals(state)) {
            check(ms, x + 28, y + 28);
        } else if (ready) {
            int cw = ScrollKit.chipWidth(t("claim").toUpperCase(Locale.ROOT));
            int shake = pulse == 0 ? 0 : 1;
            ScrollKit.chip(ms, x + (44 - cw) / 2 + shake, y - 8, t("claim").toUpperCase(Locale.ROOT), 0xFFA82E24);
        } else if (requesting || "pending".equals(state)) {
            ScrollKit.chip(ms, x + 2, y - 8, "…", 0xFF6E5B42);
        }

        long req = e.func_74763_f("requirement_seconds");
        // These three milestones are not time thresholds, so they get fixed labels; the rest show
        // their required duration.
        String time = "daily_login".equals(milestone) ? "LOGIN"
                : "login_streak_7".equals(milestone) ? "7 DAYS"
                : "weekly_consistency".equals(milestone) ? "5 DAYS"
                : duration(req).toUpperCase(Locale.ROOT);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, time, x + 22, y + 48, 0xFF4A3B2A);

        int cy = y + 59;
        long ryo = e.func_74763_f("ryo");
        int rolls = e.func_74762_e("rolls");
        int resets = e.func_74762_e("stat_reset_charges");
        boolean materials = !e.func_150295_c("items", 10).isEmpty();
        String ryoText = HubData.fmt(ryo);
        // Measures the reward row with the same widths and gaps used to draw it, so it can be
        // centred under the knot and clamped between minX and maxX.
        int rowW = (ryo > 0L ? 13 + ScrollText.width(ScrollText.Face.BODY, ryoText) + 4 : 0)
                + (materials ? 14 : 0)
                + (rolls > 0 ? 13 + ScrollText.width(ScrollText.Face.BODY, "×" + rolls) + 4 : 0)
                + (resets > 0 ? 13 + ScrollText.width(ScrollText.Face.BODY, "+" + resets) : 0);
        int cx = Math.max(minX, Math.min(maxX - rowW, x + 22 - rowW / 2));
        if (ryo > 0L) {
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("cur_ryo"), cx, cy, 10);
            // draw returns the end x; the extra 3 px is the gap before the next entry.
            cx = ScrollText.draw(ms, ScrollText.Face.BODY, ryoText, cx + 12, cy + 1, 0xFF2A2118) + 3;
        }
        if (materials) {
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("reward_materials"), cx, cy, 10);
            cx += 14;
        }
        if (rolls > 0) {
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("reward_roll"), cx, cy, 10);
            cx = ScrollText.draw(ms, ScrollText.Face.BODY, "×" + rolls, cx + 12, cy + 1, 0xFF2A2118) + 3;
        }
        if (resets > 0) {
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("shop_reset"), cx, cy, 10);
            ScrollText.draw(ms, ScrollText.Face.BODY, "+" + resets, cx + 12, cy + 1, 0xFF2A2118);
        }
        if (hover) ui.tooltip(t("milestone." + milestone), detail(e, milestone), icon(milestone));
        // Clicks on knots that are not ready, including requesting ones, do nothing.
        if (ui.clicked(rid) && ready) claim(id);
    }

    private String detail(CompoundNBT e, String milestone) {
        StringBuilder sb = new StringBuilder();
        String state = e.func_74779_i("state");
        // An empty state string is reported as locked.
        sb.append(t("state." + (state.isEmpty() ? "locked" : state))).append("\n");
        long ryo = e.func_74763_f("ryo");
        int rolls = e.func_74762_e("rolls");
        int resets = e.func_74762_e("stat_reset_charges");
        // Picks the stat-reset-only line when resets are the sole value, the combined line when
        // resets exist alongside ryo or rolls, and the plain line otherwise.
        if (resets > 0 && ryo == 0L && rolls == 0) {
            sb.append(t("value_line_stat_reset_only", resets));
        } else if (resets > 0) {
            sb.append(t("value_line_with_stat_reset", ryo, rolls, resets));
        } else {
            sb.append(t("value_line", ryo, rolls));
        }
        ListNBT items = e.func_150295_c("items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundNBT it = items.func_150305_b(i);
            sb.append("\n").append(itemName(it.func_74779_i("item"))).append(" ×").append(it.func_74762_e("count"));
        }
        if (rolls > 0) sb.append("\n").append(t("roll_preview"));
        // Reads a list of strings (tag type 8); the outcome lines are omitted while a roll is
        // still sweeping or queued.
        ListNBT outcomes = e.func_150295_c("outcomes", 8);
        if (!rollPending()) {
            for (int i = 0; i < outcomes.size(); i++)
                sb.append("\n").append(t("outcome." + outcomes.func_150307_f(i)));
        }
        return sb.toString();
    }

    private static String itemName(String id) {
        // Ids without a namespace are looked up under "iceeramen"; a null lookup shows the raw id.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id.indexOf(':') >= 0 ? id : "iceeramen:" + id));
        return item == null ? id : item.func_200296_o().getString();
    }

    private void check(MatrixStack ms, int x, int y) {
        ScrollDraw.fill(ms, x, y, 14, 14, 0xFF3E7B4A);
        ScrollDraw.frame(ms, x, y, 14, 14, 1, 0xFF2A2118);
        // Eight 2×2 dots, shifted up by one pixel, form the tick mark inside the green box.
        int[][] px = {{3, 7}, {4, 8}, {5, 9}, {6, 8}, {7, 7}, {8, 6}, {9, 5}, {10, 4}};
        for (int[] p : px) ScrollDraw.fill(ms, x + p[0], y + p[1] - 1, 2, 2, 0xFFFBF3E4);
    }

    private void consistency(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h, CompoundNBT r, ListNBT rows) {
        MatrixStack ms = ui.ms;
        CompoundNBT weekly = r.func_74775_l("weekly");
        ScrollKit.card(ms, x, y, w, h);
        // Required days is at least 1, and the remaining count in the heading is clamped at 0.
        int required = Math.max(1, weekly.func_74762_e("consistency_required_days"));
        int qualifying = weekly.func_74762_e("qualifying_days");
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                t("consistency.heading", qualifying, required, Math.max(0, required - qualifying)).toUpperCase(Locale.ROOT),
                x + 10, y + 7, w - 20, 0xFF2A2118);

        ListNBT days = r.func_150295_c("consistency_days", 10);
        int lx = x + 12;
        // One lantern per day entry, spaced 26 px apart, each with its own hover region.
        for (int i = 0; i < days.size(); i++) {
            CompoundNBT d = days.func_150305_b(i);
            boolean q = d.func_74767_n("qualified"), cur = d.func_74767_n("current"), in = d.func_74767_n("logged_in");
            int ly = y + 22;
            lantern(ms, lx, ly, q, cur, in, ui.now);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    t("day." + d.func_74762_e("day_index")).toUpperCase(Locale.ROOT),
                    lx + 9, ly + 30, cur ? 0xFF2A2118 : 0xFF6E5B42);
            String lid = "rw.day." + i;
            if (ui.region(lid, lx - 2, ly, 22, 40)) {
                // Tooltip state priority: qualified, then current, then logged in, then not logged
                // in.
                String st = q ? "qualified" : cur ? "current" : in ? "logged_in" : "not_logged_in";
                ui.tooltip(t("day." + d.func_74762_e("day_index")),
                        t("consistency.state." + st) + "\n"
                                + t("consistency.day_time", duration(d.func_74763_f("active_seconds"))) + "\n"
                                + t("consistency.rule", duration(weekly.func_74763_f("consistency_seconds"))));
            }
            lx += 26;
        }
        // Both milestone knots are pinned to the card's right edge, each with its own clamp range
        // for its reward row.
        knot(ui, hub, find(rows, "weekly_consistency"), "weekly_consistency", x + w - 116, y + 20, x + w - 150, x + w - 60);
        knot(ui, hub, find(rows, "login_streak_7"), "login_streak_7", x + w - 56, y + 20, x + w - 60, x + w - 4);
    }

    private void lantern(MatrixStack ms, int x, int y, boolean lit, boolean today, boolean loggedIn, long now) {
        // Body colour is red when qualified, light when logged in, and dark otherwise; darker
        // bands are drawn every 5 px.
        int body = lit ? 0xFFA82E24 : loggedIn ? 0xFFB8A888 : 0xFF8E8070;
        ScrollDraw.fill(ms, x + 7, y, 4, 2, 0xFF2A2118);
        ScrollDraw.fill(ms, x + 3, y + 2, 12, 2, 0xFF3A2E22);
        ScrollDraw.fill(ms, x + 1, y + 4, 16, 18, body);
        for (int b = y + 8; b < y + 22; b += 5) ScrollDraw.hline(ms, x + 1, b, 16, ScrollPalette.darken(body, 0.25f));
        if (lit) ScrollDraw.fill(ms, x + 6, y + 9, 6, 8, 0xFFFFD84A);
        ScrollDraw.frame(ms, x, y + 4, 18, 18, 1, 0xFF2A2118);
        ScrollDraw.fill(ms, x + 3, y + 22, 12, 2, 0xFF3A2E22);
        ScrollDraw.fill(ms, x + 8, y + 24, 2, 3, 0xFF9C7420);
        // Today's lantern gets a gold frame that blinks every 500 ms.
        if (today && (now / 500L) % 2L == 0L) ScrollDraw.frame(ms, x - 2, y + 2, 22, 22, 1, 0xFFD4A83A);
    }

    private void claimPanel(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h,
                            CompoundNBT r, ListNBT rows) {
        MatrixStack ms = ui.ms;
        ScrollKit.document(ms, x, y, w, h);
        CompoundNBT counts = r.func_74775_l("counts");
        // The heading uses the server's available count, while the icons below come from rows
        // whose state is "available".
        int available = Math.max(0, counts.func_74762_e("available"));
        ScrollText.draw(ms, ScrollText.Face.LABEL,
                available + (available == 1 ? " REWARD READY" : " REWARDS READY"), x + 10, y + 14, 0xFF2A2118);

        java.util.List<CompoundNBT> ready = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) if ("available".equals(rows.func_150305_b(i).func_74779_i("state")))
            ready.add(rows.func_150305_b(i));
        int ix = x + 10, iy = y + 32;
        for (CompoundNBT e : ready) {
            ScrollIcons.draw(ms, hub.canvas(), icon(e.func_74779_i("milestone")), ix, iy, 24);
            ix += 27;
            // Icons step 27 px and wrap to a new line before crossing the panel's right edge.
            if (ix > x + w - 34) { ix = x + 10; iy += 27; }
        }

        // Text starts below the last icon line, but no higher than 64 px from the panel top.
        int ly = Math.max(y + 64, iy + 32);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, t("roll_preview"), x + 10, ly, w - 20, 10, 3, 0xFF4A3B2A);
        // Claim All is allowed only when something is available and no claim is in flight;
        // otherwise the button gets 2 instead of 0.
        boolean can = available > 0 && !this.claimAllPending && this.pending.isEmpty();
        if (ScrollWidgets.iconButton(ui, "rw.claimall", x + 10, ly + 32, w - 20, 30,
                ScrollWidgets.GOLD_BTN, ScrollIcons.set("order_reward"), t("claim_all").toUpperCase(Locale.ROOT), can ? 0 : 2)) {
            // The flag is set before sending, so every available knot shows as requesting until a
            // new snapshot or the timeout clears it.
            this.claimAllPending = true;
            send(IceeMenuNetwork.EngagementRewardAction.CLAIM_ALL, "", true);
        }
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                t("counts", available, counts.func_74762_e("claimed"), counts.func_74762_e("pending"), counts.func_74762_e("locked")),
                x + 10, ly + 70, w - 20, 10, 3, 0xFF6E5B42);

        int oy = ly + 104;
        // Rows after the first seven are listed as earlier periods in a scroll area of 22 px rows.
        if (rows.size() > 7) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "EARLIER PERIODS · " + (rows.size() - 7), x + 10, oy, 0xFF4A3B2A);
            oy += 12;
            int listH = Math.max(22, y + h - 8 - oy);
            // Content height is the row count times 22; the returned offset shifts every row up.
            int off = ScrollWidgets.beginScroll(ui, "rw.old", x + 6, oy, w - 12, listH, (rows.size() - 7) * 22);
            for (int i = 7; i < rows.size(); i++) {
                int ry = oy + (i - 7) * 22 - off;
                // Rows entirely outside the visible band are neither drawn nor made clickable.
                if (ry + 20 >= oy && ry <= oy + listH) {
                    CompoundNBT e = rows.func_150305_b(i);
                    String m = e.func_74779_i("milestone");
                    ScrollIcons.draw(ms, hub.canvas(), icon(m), x + 10, ry, 18);
                    ScrollText.drawFit(ms, ScrollText.Face.BODY, t("milestone." + m), x + 32, ry + 5, w - 104, 0xFF2A2118);
                    // Each row's button is enabled only for an available entitlement whose own
                    // claim isn't in flight; 8 is OR-ed into the flags either way.
                    boolean av = "available".equals(e.func_74779_i("state")) && !this.pending.contains(e.func_74779_i("id"));
                    if (ScrollWidgets.button(ui, "rw.old." + i, x + w - 68, ry, 50, 18,
                            ScrollWidgets.GOLD_BTN, t("claim").toUpperCase(Locale.ROOT), (av ? 0 : 2) | 8))
                        claim(e.func_74779_i("id"));
                }
            }
            ScrollWidgets.endScroll(ui, "rw.old");
        }
    }
}
