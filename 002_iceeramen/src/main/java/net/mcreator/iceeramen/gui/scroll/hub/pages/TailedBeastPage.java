/*
 * Draws the Tailed Beast tab of the scroll hub from the NBT snapshot held by IceeMenuClientState,
 * reading its "entries" list afresh on every render call. When no entry counts as selected, it
 * draws only a notice card, the carried-before row and the grid of the Nine. Otherwise a left
 * column shows the chosen beast's mastery ledger, stat modifiers and a scrollable forms list, and
 * a right column shows controls, bond text, the carried-before row and the grid. Clicking an
 * owned, unselected grid cell sends a selection packet and asks the hub to refresh, so the new
 * choice only appears once the server's answer reaches the client state. Click messages wait in
 * the notice field and are shown once as a toast.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastStageOneBalance;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.common.util.Constants;

public final class TailedBeastPage implements HubPage {

    /**
     * Message set by say() when a grid cell is clicked; it is shown as a toast and then cleared to
     * "", and that empty value is how the code tells no message is pending.
     */
    private String notice = "";
    /**
     * Time from System.currentTimeMillis when notice was set; the toast is skipped once ui.now is
     * 4000 or more past it.
     */
    private long noticeAt;

    @Override public String id() { return "tailedbeast"; }
    @Override public String label() { return "Tailed Beast"; }

    @Override
    public String tip() {
        return "Press " + keyName("key.iceeramen.advance_tailed_beast_form", "=")
                + " in battle to advance your form";
    }

    @Override
    public boolean visible() {
        // The tab appears once any Tailed Beast is owned or was carried before.
        ListNBT e = IceeMenuClientState.getTailedBeasts().func_150295_c(
                "entries", Constants.NBT.TAG_COMPOUND);
        // An empty or absent entries list leaves the loop without a match, so the tab stays
        // hidden.
        for (int i = 0; i < e.size(); i++) {
            if (e.func_150305_b(i).func_74767_n("owned")
                    || e.func_150305_b(i).func_74767_n("carried_before")) return true;
        }
        return false;
    }

    /**
     * Keeps list order and returns every entry whose "carried_before" flag is set, owned or not,
     * so a beast held now can appear here too.
     */
    private static java.util.List<CompoundNBT> carried(ListNBT entries) {
        java.util.List<CompoundNBT> out = new java.util.ArrayList<>();
        for (int i = 0; i < entries.size(); i++)
            if (entries.func_150305_b(i).func_74767_n("carried_before"))
                out.add(entries.func_150305_b(i));
        return out;
    }

    /** Draws the row of beasts held before; returns the y below it. */
    private int carriedRow(ScrollUi ui, java.util.List<CompoundNBT> past,
            int x, int y, int w) {
        ScrollText.draw(ui.ms, ScrollText.Face.BODY, "CARRIED BEFORE", x, y + 7,
                -9544894);
        // Icons start 8 px after the label, each 20 px wide with a 26 px stride.
        int ix = x + ScrollText.width(ScrollText.Face.BODY, "CARRIED BEFORE") + 8;
        for (CompoundNBT e : past) {
            // Stops before an icon would cross the right edge. Example: x=10, w=176, label width
            // 80 gives ix=98, 124, 150; the next at 176 would end at 196 > 186, so only three
            // icons fit.
            if (ix + 20 > x + w) break;
            boolean hov = ui.region("tb.past." + e.func_74779_i("id"),
                    ix, y, 20, 20);
            // The well is drawn one pixel larger on each side so it frames the 20 px icon.
            ScrollKit.well(ui.ms, ix - 1, y - 1, 22, 22);
            ScrollIcons.draw(ui.ms, ui.canvas, icon(e), ix, y, 20);
            if (hov) ui.tooltip(e.func_74779_i("display"),
                    e.func_74779_i("tail_title") + "\nYou held this beast before.",
                    icon(e));
            ix += 26;
        }
        // The returned y is one icon height below the row's top.
        return y + 22;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Resolved bind key name, never the raw translation key. */
    private static String keyName(String translation, String fallback) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Scans every key binding for the one whose name equals the translation key; the first
        // match wins.
        for (net.minecraft.client.settings.KeyBinding k : mc.field_71474_y.field_74324_K)
            if (translation.equals(k.func_151464_g()))
                return k.func_197986_j() ? "UNBOUND"
                        : k.func_238171_j_().getString().toUpperCase(java.util.Locale.ROOT);
        // Reached only when no binding carries that name, so callers pass the text to show in that
        // case.
        return fallback;
    }

    /**
     * Prefers the first entry flagged "selected"; failing that, the first owned entry; null when
     * neither exists, which render treats as holding no beast.
     */
    private static CompoundNBT selected(ListNBT entries) {
        CompoundNBT first = null;
        for (int i = 0; i < entries.size(); i++) {
            CompoundNBT e = entries.func_150305_b(i);
            if (e.func_74767_n("selected")) return e;
            if (first == null && e.func_74767_n("owned")) first = e;
        }
        return first;
    }

    private static String icon(CompoundNBT e) {
        // The one-tailed beast has its own icon; the others use the entry's icon
        // path, namespaced to iceeramen when it has no namespace.
        if (e.func_74762_e("tail_number") == 1) return ScrollIcons.set("tb_shukaku");
        // Any beast other than tail number 1 takes its icon from the entry's "icon" string.
        String path = e.func_74779_i("icon");
        // A missing icon path yields null, which is passed on to the icon draw calls as is.
        if (path.isEmpty()) return null;
        // Example: "beasts/x" becomes "iceeramen:beasts/x", while "other:beasts/x" is kept
        // unchanged.
        return path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
    }

    /**
     * Whole results print without decimals, others with two. Example: 144000 ticks gives "2",
     * 108000 gives "1.50".
     */
    private static String hours(long ticks) {
        double h = ticks / 72000.0;
        return h == Math.floor(h)
                ? String.valueOf((long) h)
                : String.format(java.util.Locale.ROOT, "%.2f", h);
    }

    /** Display name for a form, from the tree registry or a stage fallback. */
    private static String formName(TailedBeastFormProgression.Form f) {
        net.mcreator.iceeramen.systems.progression.JutsuTreeNode n =
                net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry.get(f.id());
        // A form with no registered tree node falls back to "Full Beast Form" at stage 4 or "Stage
        // N" otherwise.
        String base = n != null ? n.getDisplayName()
                : f.stage == 4 ? "Full Beast Form" : "Stage " + f.stage;
        // Stage 4 names carry no tail count. Example: stage 2 with 3 tails and no node gives
        // "Stage 2 · 3 tails".
        return f.stage == 4 ? base
                : base + " · " + f.tails + (f.tails == 1 ? " tail" : " tails");
    }

    // ── Page ───────────────────────────────────────────────────────────────

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT tb = IceeMenuClientState.getTailedBeasts();
        ListNBT entries = tb.func_150295_c("entries", Constants.NBT.TAG_COMPOUND);
        CompoundNBT sel = selected(entries);
        java.util.List<CompoundNBT> past = carried(entries);

        // With no selected or owned entry, the page stops after the notice card and a full-width
        // grid whose column count starts at 9.
        if (sel == null) {
            ScrollKit.card(ms, x, y, w, 86);
            ScrollText.draw(ms, ScrollText.Face.LABEL, "No beast holds you now",
                    x + 10, y + 8, -14016232);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Its mastery was lost when it left you. Tailed beasts are "
                            + "assigned through server lore, and rival villages can "
                            + "hunt a holder for theirs.",
                    x + 10, y + 26, w - 20, 10, 3, -11912406);
            // The carried row sits inside the 86 px card, below the wrapped text of at most 3
            // lines.
            if (!past.isEmpty()) carriedRow(ui, past, x + 10, y + 58, w - 20);
            nine(ui, hub, tb, entries, x, y + 96, w, h - 96, 9);
            return;
        }

        // ── HUD status ledger ───────────────────────────────────────────────
        int lw = (w - 10) * 11 / 20;
        // Tail number is clamped to at least 1 before it picks the forms list and thresholds.
        int cap = Math.max(1, sel.func_74762_e("tail_number"));
        long ticks = sel.func_74763_f("mastery_ticks");
        // Clamping the cap to at least 1 keeps every ticks / max division below from dividing by
        // zero.
        long max = Math.max(1L, sel.func_74763_f("mastery_cap_ticks"));
        java.util.List<TailedBeastFormProgression.Form> forms = TailedBeastFormProgression.forms(cap);

        // The left column is 11/20 of the width left after the 10 px gap. Example: w=400 gives
        // (390*11)/20 = 214.
        ScrollKit.washi(ms, x, y, lw, 120);
        ScrollDraw.frame(ms, x, y, lw, 120, 2, -12964318);
        ScrollKit.medallion(ms, x + 10, y + 10, 64, -14016232,
                ScrollTheme.paperTone(-795448));
        ScrollIcons.draw(ms, ui.canvas, icon(sel), x + 14, y + 14, 56);

        ScrollText.draw(ms, ScrollText.Face.LABEL, sel.func_74779_i("display"),
                x + 84, y + 12, -14016232);
        ScrollText.draw(ms, ScrollText.Face.BODY,
                (sel.func_74767_n("selected") ? "SELECTED · " : "")
                        + sel.func_74779_i("tail_title").toUpperCase(java.util.Locale.ROOT),
                x + 84, y + 28, -7719664);

        // The cap uses integer division while mastery uses two decimals. Example: 90000 ticks of a
        // 180000 cap reads "MASTERY 1.25 / 2H".
        String ms1 = "MASTERY "
                + String.format(java.util.Locale.ROOT, "%.2f", ticks / 72000.0)
                + " / " + (max / 72000L) + "H";
        ScrollText.draw(ms, ScrollText.Face.BODY, ms1, x + 84, y + 46, -11912406);

        // Progress bar with a tick at each form threshold.
        int bx = x + 84, bw = lw - 96;
        // The cast applies to ticks before dividing, so the fill fraction is computed in float
        // rather than in whole numbers.
        ScrollKit.bar(ms, bx, y + 58, bw, 9, (float) ticks / max,
                -4896740, 0);
        // Step 0 starts at zero mastery, so markers begin at step 1; steps up to "reachable_step"
        // get a different colour from later ones.
        for (int step = 1; step < forms.size(); step++) {
            long t = TailedBeastMasterySystem.thresholdTicks(cap, step);
            // Thresholds past the cap are pinned to the bar's end. Example: bw=118 and a threshold
            // at half the cap put the marker at bx+58.
            int tx = bx + (int) ((bw - 2) * Math.min(1.0, (double) t / max));
            ScrollDraw.vline(ms, tx, y + 56, 13,
                    step <= sel.func_74762_e("reachable_step")
                            ? -12682422 : -14016232);
        }

        int session = sel.func_74762_e("session_limit_ticks");
        // The next-unlock text appears only when that value is positive.
        if (sel.func_74763_f("next_unlock_ticks") > 0L)
            ScrollText.drawRight(ms, ScrollText.Face.BODY,
                    "NEXT FORM AT " + hours(sel.func_74763_f("next_unlock_ticks")) + "H",
                    x + lw - 12, y + 46, -7719664);
        // The session length is truncated to whole seconds, while the exit cooldown is rounded up:
        // 21 ticks becomes (21+19)/20 = 2.
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                "SESSION " + StoryPage.clock(session / 20)
                        + " · EXIT COOLDOWN "
                        + StoryPage.clock((sel.func_74762_e("base_exit_cooldown_ticks") + 19) / 20),
                x + 84, y + 70, lw - 96, -9544894);

        // Stat modifiers for the balance form.
        TailedBeastStageOneBalance bal = TailedBeastStageOneBalance.forForm(
                sel.func_74779_i("id"),
                Math.max(1, sel.func_74762_e("balance_stage")),
                Math.max(1, sel.func_74762_e("balance_tails")));
        // Percentages are rounded fractions. Example: a health bonus of 0.255 shows as "+26%".
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                String.format(java.util.Locale.ROOT,
                        "HEALTH +%d%% · MELEE ×%.2f · JUTSU ×%.3f",
                        Long.valueOf(Math.round(bal.getHealthBonusFraction() * 100)),
                        Double.valueOf(bal.getMeleeDamageMultiplier()),
                        Double.valueOf(bal.getJutsuDamageMultiplier())),
                x + 84, y + 82, lw - 96, -11912406);
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                String.format(java.util.Locale.ROOT,
                        "SPEED ×%.2f · DAMAGE TAKEN -%d%%",
                        Double.valueOf(bal.getMovementSpeedMultiplier()),
                        Long.valueOf(Math.round(bal.getDamageReductionFraction() * 100))),
                x + 84, y + 94, lw - 96, -11912406);

        // Which form the modifiers above are taken from.
        int stage = Math.max(1, sel.func_74762_e("balance_stage"));
        // The label names the form the modifiers came from, the same clamped "balance_stage" that
        // was passed to forForm.
        String which = (sel.func_74767_n("balance_active") ? "ACTIVE FORM" : "BEST FORM")
                + " (" + (stage == 4 ? "FULL BEAST" : "STAGE " + stage) + ")"
                + " · HEALTH % OF FORTITUDE HP";
        ScrollText.drawFit(ms, ScrollText.Face.BODY, which, x + 84, y + 106, lw - 96,
                -9544894);

        // ── Forms list ───────────────────────────────────────────────────────
        int fy = y + 128;
        // The forms card fills whatever height remains below the 120 px ledger and its 8 px gap.
        int fh = (y + h) - fy;
        ScrollKit.card(ms, x, fy, lw, fh);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Forms", x + 10, fy + 7,
                -14016232);
        // Activation cost comes from the first form's requirement.
        net.mcreator.iceeramen.systems.progression.JutsuRequirement first =
                net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry
                        .get(forms.get(0).id());
        // forms.get(0) relies on forms(cap) holding at least one form; the cost text is left out
        // when no requirement is registered or the cost is not positive.
        String act = first != null && first.getChakraCost() > 0D
                ? "ACTIVATION " + Math.round(first.getChakraCost()) + " CHAKRA · " : "";
        ScrollText.drawRight(ms, ScrollText.Face.BODY,
                act + "ALWAYS STARTS AT THE FIRST FORM",
                x + lw - 10, fy + 9, -9544894);

        int ly = fy + 24;
        int rowH = 30;
        // Content height is one 30 px row plus a 4 px gap per form; the returned scroll offset is
        // subtracted from every row's y, and endScroll must close the same id after the loop.
        int off = ScrollWidgets.beginScroll(ui, "tb.forms", x + 4, ly, lw - 6,
                (fy + fh - 4) - ly, forms.size() * (rowH + 4));
        for (int step = 0; step < forms.size(); step++) {
            TailedBeastFormProgression.Form f = forms.get(step);
            // A form counts as unlocked when its index is at most "reachable_step", matching the
            // markers on the bar.
            boolean open = step <= sel.func_74762_e("reachable_step");
            int ry = ly + step * (rowH + 4) - off;
            ScrollKit.well(ms, x + 6, ry, lw - 22, rowH);

            // Stage 1 or lower uses the root icon, stage 2 its own, and stage 3 and up share the
            // stage-3 icon.
            String ic = ScrollIcons.set(f.stage <= 1 ? "tb_root"
                    : f.stage == 2 ? "tb_stage2" : "tb_stage3");
            if (open) ScrollIcons.draw(ms, ui.canvas, ic, x + 10, ry + 3, 24);
            else ScrollIcons.silhouette(ms, ic, x + 10, ry + 3, 24,
                    ScrollPalette.withAlpha(-14016232, 80));

            ScrollText.drawFit(ms, ScrollText.Face.LABEL, formName(f), x + 40, ry + 4,
                    lw - 170, open ? -14016232 : -9544894);
            // Line 2: unlock threshold, session limit and the exit cooldown it earns.
            long at = step == 0 ? 0L : TailedBeastMasterySystem.thresholdTicks(cap, step);
            // Session limit and exit cooldown are derived from the row's own threshold, not from
            // the player's current mastery.
            int ses = TailedBeastMasterySystem.sessionLimitTicks(at);
            // Only the first locked form, one past "reachable_step", shows the hours still needed,
            // floored at zero. Example: threshold 144000 with 108000 ticks gives "AT 2H · 0.50H TO
            // GO".
            String when = at == 0L ? "FROM THE START"
                    : (!open && step == sel.func_74762_e("reachable_step") + 1
                            ? "AT " + hours(at) + "H · " + hours(Math.max(0L, at - ticks)) + "H TO GO"
                            : "AT " + hours(at) + "H");
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    when + " · SESSION " + StoryPage.clock(ses / 20)
                            + " · EXIT " + StoryPage.clock(
                                    (TailedBeastMasterySystem.exitCooldownTicks(ses) + 19) / 20),
                    x + 40, ry + 18, lw - 120, -9544894);

            String st = open ? "UNLOCKED" : "LOCKED";
            int cw = ScrollKit.chipWidth(st);
            if (open) ScrollKit.chip(ms, x + lw - 22 - cw, ry + 9, st,
                    -12682422);
            else ScrollKit.dashedChip(ms, x + lw - 22 - cw, ry + 9, st);

            // Rows scrolled outside the viewport are not hit-tested, so hidden rows cannot raise
            // tooltips.
            if (ry + rowH > ly && ry < fy + fh - 4
                    && ui.region("tb.form." + step, x + 6, ry, lw - 22, rowH)) {
                String rows = formDetail(f.id());
                // Forms with no detail text show no tooltip.
                if (!rows.isEmpty()) ui.tooltip(formName(f), rows);
            }
        }
        ScrollWidgets.endScroll(ui, "tb.forms");

        // ── Controls + Bond + the Nine ─────────────────────────────────────
        int rx = x + lw + 10;
        // The right column takes the width left after the left column and the gap. Example: w=400,
        // lw=214 gives rw=176.
        int rw = w - lw - 10;

        ScrollKit.document(ms, rx, y, rw, 118);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Controls", rx + 10, y + 8,
                -14016232);
        // Bind keys as keycaps, read from the current key bindings.
        String adv = keyName("key.iceeramen.advance_tailed_beast_form", "=");
        // The roar key falls back to "UNBOUND" when no binding with that name exists, while the
        // advance key falls back to "=".
        String roar = keyName("key.iceeramen.full_tailed_beast_roar", "UNBOUND");
        int cy = y + 24;
        // Each control() call returns y plus 14, so the five rows stack from y+24 down to the
        // button at y+94.
        cy = control(ms, rx + 10, cy, adv, "Advance a form");
        cy = control(ms, rx + 10, cy, "SHIFT+" + adv, "Back one step");
        cy = control(ms, rx + 10, cy, "RMB", "Tailed Beast Bomb (stage 2+)");
        cy = control(ms, rx + 10, cy, "LMB", "Beast strikes (stage 2+)");
        cy = control(ms, rx + 10, cy, roar, "Roar (full beast form)");

        if (ScrollWidgets.button(ui, "tb.loadout", rx + 10, y + 94, rw - 20, 18,
                HubSection.JUTSU.buttonStyle(), "EQUIP IN MODE SLOT 7", 8)) {
            // Open the loadout page with slot 7 focused.
            HubPage lp = hub.pageById("loadout");
            // The hub may hold no page with that id or a page of another type; the focus is set
            // only for a LoadoutPage, before the JUTSU section is opened.
            if (lp instanceof LoadoutPage) ((LoadoutPage) lp).focusSlot(7);
            hub.open(HubSection.JUTSU, "loadout");
        }

        // ── Bond scroll ────────────────────────────────────────────────────
        int by = y + 126;
        // The card grows 20 px when there is a carried row, which is placed 26 px above its
        // bottom.
        int bondH = past.isEmpty() ? 92 : 112;
        ScrollKit.card(ms, rx, by, rw, bondH);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Bond", rx + 10, by + 7,
                -14016232);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Mastery grows while you are transformed. Defeating a player "
                        + "from another village while transformed adds an hour "
                        + "(once per player each day). It is kept through death "
                        + "but lost if the beast leaves you. Rival villages can "
                        + "hunt you for it.",
                rx + 10, by + 24, rw - 20, 10, 6, -11912406);
        if (!past.isEmpty()) carriedRow(ui, past, rx + 10, by + bondH - 26, rw - 20);

        // ── THE NINE index ─────────────────────────────────────────────────
        int ny = by + bondH + 8;
        // The grid fills the rest of the right column, starting with 3 as the column count.
        nine(ui, hub, tb, entries, rx, ny, rw, (y + h) - ny, 3);

        // Shows a pending notice once as a toast within 4000 of when say() set it, then clears it.
        if (!notice.isEmpty() && ui.now - noticeAt < 4000L) {
            hub.toast(ScrollIcons.set("tb_root"), notice);
            notice = "";
        }
    }

    /** The tooltip body for one form: the summary, then label/value rows. */
    private static String formDetail(String requirementId) {
        // Looks up display detail by the form's requirement id.
        net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry.AbilityDetail d =
                net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry.get(requirementId);
        if (d == null) return "";
        // A null summary starts the text empty; a newline goes before a row only when text already
        // precedes it. Example: summary "A" and row Cost/50 give "A\nCost: 50".
        StringBuilder sb = new StringBuilder(d.getSummary() == null ? "" : d.getSummary());
        for (net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry
                .DetailRow row : d.getRows()) {
            // Null rows are skipped instead of printed.
            if (row == null) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(row.getLabel()).append(": ").append(row.getValue());
        }
        return sb.toString();
    }

    /**
     * The cols argument only survives when none of 3, 5 or 9 gives a cell size above zero.
     */
    private void nine(ScrollUi ui, ScrollHubScreen hub, CompoundNBT tb,
            ListNBT entries, int rx, int ny, int rw, int nh, int cols) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, rx, ny, rw, nh);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "The Nine", rx + 10, ny + 7,
                -14016232);
        ScrollText.drawRight(ms, ScrollText.Face.BODY,
                tb.func_74762_e("collected_count") + " / "
                        + tb.func_74762_e("collection_total") + " ASSIGNED TO YOU",
                rx + rw - 10, ny + 9, -9544894);

        // Pick the column count that gives the largest cells.
        int cell = 0;
        for (int c : new int[]{3, 5, 9}) {
            // Cell size is the smaller of column width and row height for nine cells in ceil(9/c)
            // rows. Example: rw=176, nh=200 gives 52 for 3 columns, 31 for 5 and 17 for 9, so 3
            // wins.
            int size = Math.min((rw - 20) / c, (nh - 30) / ((9 + c - 1) / c));
            if (size > cell) { cell = size; cols = c; }
        }
        // Cells are capped at 96 px even when the card has room for larger ones.
        cell = Math.min(cell, 96);

        // At most the first nine entries are drawn, in list order.
        for (int i = 0; i < entries.size() && i < 9; i++) {
            CompoundNBT e = entries.func_150305_b(i);
            // Cells fill row by row: entry i sits in column i % cols and row i / cols.
            int ex = rx + 10 + (i % cols) * cell;
            int ey = ny + 24 + (i / cols) * cell;
            boolean owned = e.func_74767_n("owned");
            boolean isSel = e.func_74767_n("selected");
            String id = e.func_74779_i("id");

            // Hit regions are keyed by the entry's "id", so that id must stay stable between
            // frames for clicks to register.
            boolean hov = ui.region("tb.n." + id, ex, ey, cell - 4, cell - 4);
            if (isSel) ScrollKit.cardSelected(ms, ex, ey, cell - 4, cell - 4,
                    -4896740);
            else ScrollKit.well(ms, ex, ey, cell - 4, cell - 4);

            // Owned beasts in full, ones held before faded, the rest as silhouettes.
            int is = cell - 12;
            // Icons are inset 4 px and 8 px smaller than the cell's well.
            if (owned) ScrollIcons.draw(ms, ui.canvas, icon(e), ex + 4, ey + 4, is);
            else if (e.func_74767_n("carried_before"))
                ScrollIcons.draw(ms, ui.canvas, icon(e), ex + 4, ey + 4, is, 0x80FFFFFF);
            else ScrollIcons.silhouette(ms, icon(e), ex + 4, ey + 4, is,
                    ScrollPalette.withAlpha(-14016232, 64));

            // The tooltip's second line follows the same owned, carried before, otherwise order as
            // the icon style.
            if (hov) ui.tooltip(e.func_74779_i("display"),
                    e.func_74779_i("tail_title")
                            + (owned ? (isSel ? "\nSelected." : "\nClick to select.")
                                     : e.func_74767_n("carried_before")
                                       ? "\nYou held this beast before."
                                       : "\nAssigned through server lore."),
                    icon(e));
            // Unowned and already selected beasts only produce a notice; nothing is sent for them.
            if (ui.clicked("tb.n." + id)) {
                if (!owned) say("Tailed Beasts are assigned through server lore this season.");
                else if (isSel) say(e.func_74779_i("display") + " is already selected.");
                else { hub.send(new IceeMenuNetwork.SelectTailedBeastC2SPacket(id));
                       hub.refreshSoon();
                       say("Selection requested. Waiting for the server."); }
            }
        }
        // Shows a pending notice once as a toast within 4000 of when say() set it, then clears it;
        // this also covers the no-beast path, which returns before render's own check.
        if (!notice.isEmpty() && ui.now - noticeAt < 4000L) {
            hub.toast(ScrollIcons.set("tb_root"), notice);
            notice = "";
        }
    }

    /**
     * Stamping the time with each message restarts the 4000 window.
     */
    private void say(String text) { notice = text; noticeAt = System.currentTimeMillis(); }

    /**
     * Draws a keycap and its description to the right, and returns the y for the next row, 14 px
     * lower.
     */
    private int control(MatrixStack ms, int x, int y, String key, String what) {
        int kw = ScrollKit.keycap(ms, x, y, key);
        ScrollText.draw(ms, ScrollText.Face.BODY, what, x + kw + 6, y + 2, -11912406);
        return y + 14;
    }
}
