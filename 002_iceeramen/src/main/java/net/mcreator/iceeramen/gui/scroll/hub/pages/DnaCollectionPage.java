/*
 * Draws the Collection hub page from the client DNA snapshot: a header with the wisdom node and
 * both injection odds, then every DNA option as a card in a two-column scrolling grid ordered by
 * rarity. Each option is matched by id against the owned collection to choose between a bloodline
 * badge, an INJECT button and a "none owned" note. INJECT opens a confirmation modal whose confirm
 * action sends an InjectDnaC2SPacket. A reveal of type dna_injection passed to acceptReveal opens
 * the animated InjectionSheet.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class DnaCollectionPage implements HubPage {
    @Override
    public String id() {
        return "collection";
    }

    @Override
    public String label() {
        return "Collection";
    }

    @Override
    public String tip() {
        return "Every injection, taken or not, adds wisdom";
    }

    /**
     * Returns the rarity's index in the list, case-insensitively, so "Epic" gives 3. Null or
     * unknown rarities give 7 (the list size), which sorts them after common.
     */
    private static int rank(String rarity) {
        List<String> order = Arrays.asList("unique", "mythic", "legendary", "epic", "rare", "uncommon", "common");
        int i = order.indexOf(rarity == null ? "" : rarity.toLowerCase(Locale.ROOT));
        return i < 0 ? order.size() : i;
    }

    /**
     * Scans the roll definitions linearly by id and returns false when no definition matches.
     */
    private static boolean basicNature(String id) {
        for (ShinobiRollService.DnaDefinition d : ShinobiRollService.getDnaDefinitions())
            if (d.getId().equals(id))
                return d.isBasicNature();
        return false;
    }

    //  open the animated injection reveal for DNA injection results
    @Override
    public boolean acceptReveal(ScrollHubScreen hub, CompoundNBT reveal) {
        // Returns false for any other reveal type, so this page leaves it unhandled.
        if (!"dna_injection".equals(reveal.func_74779_i("type")))
            return false;
        hub.openModal(new InjectionSheet(reveal));
        return true;
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT dna = IceeMenuClientState.getDna();
        int node = dna.func_74762_e("wisdom_node");
        ScrollText.draw(ms, ScrollText.Face.LABEL, "DNA Collection", x, y + 2, -14016232);
        ScrollText.draw(ms, ScrollText.Face.BODY, "Sorted by rarity. Injection uses one sample and can fail.",
                x + 8 + ScrollText.width(ScrollText.Face.LABEL, "DNA Collection"), y + 4, -11912406);
        // The true argument gives the nature odds and false gives the kekkei genkai odds, both for
        // the current wisdom node.
        String wis = "WISDOM " + node + " \u00b7 NATURE "
                + LabPage.odds(ShinobiDnaService.getInjectionChancePercentForNode(true, node))
                + " \u00b7 KEKKEI GENKAI "
                + LabPage.odds(ShinobiDnaService.getInjectionChancePercentForNode(false, node));
        ScrollKit.paperChip(ms, x + w - ScrollKit.chipWidth(wis), y + 2, wis, HubSection.BLOODLINE.accent,
                -14016232);
        // Owned entries are keyed by id. If the list has duplicate ids, the later entry wins. Type
        // 10 reads only compound entries from the NBT lists.
        Map<String, CompoundNBT> owned = new HashMap<>();
        ListNBT col = dna.func_150295_c("collection", 10);
        for (int i = 0; i < col.size(); i++)
            owned.put(col.func_150305_b(i).func_74779_i("id"), col.func_150305_b(i));
        List<CompoundNBT> rows = new ArrayList<>();
        ListNBT opts = dna.func_150295_c("dna_options", 10);
        for (int i = 0; i < opts.size(); i++)
            rows.add(opts.func_150305_b(i));
        // List.sort is stable, so options of the same rarity keep their order from dna_options.
        rows.sort((a, b) -> Integer.compare(rank(a.func_74779_i("rarity")), rank(b.func_74779_i("rarity"))));
        boolean pending = LabPage.anyRollPending(dna);
        int ly = y + 22;
        int rowH = 50;
        int cols = 2;
        // The width left after 12 px of margin and the 8 px gap is split into two columns; w = 300
        // gives 140 per card. The content height rounds the rows up to full grid rows: 5 options
        // make 3 rows of 58 px, which is 174.
        int rw = (w - 12 - 8) / cols;
        int contentH = ((rows.size() + cols - 1) / cols) * (rowH + 8);
        // The returned scroll offset is subtracted from each card's y. The same key must be passed
        // to endScroll after the cards are drawn.
        int off = ScrollWidgets.beginScroll(ui, "dc.list", x, ly, w, (y + h) - ly, contentH);
        for (int i = 0; i < rows.size(); i++) {
            // i % cols picks the column and i / cols the row. With rw 140, i = 3 lands at x + 148
            // and ly + 58 - off.
            int rx = x + (i % cols) * (rw + 8);
            int ry = (ly + (i / cols) * (rowH + 8)) - off;
            row(ui, hub, rows.get(i), owned.get(rows.get(i).func_74779_i("id")), node, pending, rx, ry, rw, rowH);
        }
        ScrollWidgets.endScroll(ui, "dc.list");
    }

    private void row(ScrollUi ui, ScrollHubScreen hub, CompoundNBT opt, CompoundNBT have, int node, boolean pending, int x,
                     int y, int w, int h) {
        MatrixStack ms = ui.ms;
        String id = opt.func_74779_i("id");
        // A null have means the option is not owned. The count is then 0, the unlocked state comes
        // from the option's unlock_id, and the chance is computed locally from the node instead of
        // read from a stored field.
        int count = have == null ? 0 : have.func_74762_e("count");
        boolean unlocked = have != null ? have.func_74767_n("unlocked") : NinjaWay.has(opt.func_74779_i("unlock_id"));
        double chance = have != null ? have.func_74769_h("injection_chance_percent")
                : ShinobiDnaService.getInjectionChancePercentForNode(basicNature(id), node);
        String rar = opt.func_74779_i("rarity");
        // The hover is sampled before drawing, and its result decides whether the tooltip is built
        // at the end of the card.
        boolean rowHover = ui.region("dc.row." + id, x, y, w, h);
        ScrollKit.card(ms, x, y, w, h);
        if (unlocked)
            ScrollDraw.fill(ms, x + 1, y + 1, 3, h - 2, -12682422);
        // Both the medallion and the icon are dimmed only when nothing is owned and the option is
        // not unlocked.
        ScrollKit.medallion(ms, x + 8, y + 7, 36, -14016232,
                (count <= 0 && !unlocked) ? ScrollPalette.PAPER_DEEP : ScrollPalette.rarityBright(rar));
        ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("dna_" + id), x + 11, y + 10, 30,
                (count <= 0 && !unlocked) ? 0x90ffffff : 0xffffffff);
        int tx = x + 52;
        int right = (x + w) - 8;
        // The right-side element is placed first. Each branch then pulls right in by its own width
        // plus 8, so the name, count and odds fit into the space that is left.
        if (unlocked) {
            String t = "IN YOUR BLOODLINE";
            int cw = ScrollKit.chipWidth(t);
            ScrollKit.paperChip(ms, right - cw, y + 19, t, -12682422, -12682422);
            right -= cw + 8;
        } else if (count > 0) {
            int bw = 60;
            // While any roll is pending, the button gets state 2 and the click result is also
            // masked, so confirm is never reached.
            boolean off = pending;
            if (ScrollWidgets.button(ui, "dc.inject." + id, right - bw, y + 14, bw, 22,
                    HubSection.BLOODLINE.buttonStyle(), "INJECT", off ? 2 : 0) && !off)
                confirm(hub, opt, count, chance);
            right -= bw + 8;
        } else {
            String t = "NONE OWNED";
            ScrollText.drawRight(ms, ScrollText.Face.BODY, t, right, y + 21, -9544894);
            right -= ScrollText.width(ScrollText.Face.BODY, t) + 8;
        }
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, opt.func_74779_i("display"), tx, y + 8, right - tx, -14016232);
        int cx = tx;
        cx += ScrollKit.chip(ms, cx, y + 26, rar.toUpperCase(Locale.ROOT), ScrollPalette.rarity(rar)) + 6;
        cx = ScrollText.draw(ms, ScrollText.Face.LABEL, "\u00d7" + HubData.fmt(count), cx, y + 25,
                count > 0 ? -14016232 : -9544894) + 8;
        // The odds are drawn only for options not yet unlocked, and only if the count text left
        // room before the right edge.
        if (!unlocked && cx < right)
            ScrollText.drawFit(ms, ScrollText.Face.BODY, LabPage.odds(chance) + " TO TAKE", cx, y + 28, right - cx,
                    HubSection.BLOODLINE.accent);
        if (rowHover) {
            List<String> par = LabPage.parents(id);
            // With no parents the text reads "Basic nature". Otherwise the parents are joined with
            // " + " after the first one.
            StringBuilder b = new StringBuilder(par.isEmpty() ? "Basic nature" : "");
            for (String p : par)
                b.append(b.length() == 0 ? "" : " + ").append(JutsuData.words(p));
            b.append("\n").append(unlocked ? "Already part of your bloodline." : LabPage.odds(chance) + " chance an injection takes.");
            ui.tooltip(opt.func_74779_i("display"), b.toString(), ScrollIcons.set("dna_" + id));
        }
    }

    private void confirm(ScrollHubScreen hub, CompoundNBT opt, int count, double chance) {
        String id = opt.func_74779_i("id");
        // The packet carries only the id. Count and chance appear only as rows in the modal.
        hub.openModal(new ScrollModal(ScrollIcons.set("dna_" + id), "Inject " + opt.func_74779_i("display") + "?",
                "It uses one sample. Your body can reject it.", "Inject",
                () -> hub.send(new IceeMenuNetwork.InjectDnaC2SPacket(id)))
                .row("Chance it takes", LabPage.odds(chance)).row("You have", HubData.fmt(count))
                .row("Wisdom", "+1 attempt either way"));
    }

    //  Animated injection reveal: the DNA icon drains from the top in steps,
    //  a rotor spins around the player's face while the attempt resolves,
    //  then the verdict is stamped below the progress bar.
    private static final class InjectionSheet extends ScrollModal {
        private final CompoundNBT reveal;
        /**
         * Animation time is measured from when the sheet is built, against ui.now in renderBody.
         */
        private final long start = System.currentTimeMillis();

        InjectionSheet(CompoundNBT reveal) {
            super(ScrollIcons.set("dna_" + reveal.func_74779_i("result_id")), "Injecting " + reveal.func_74779_i("display"),
                    LabPage.odds(reveal.func_74769_h("chance_percent")) + " chance it takes. The sample is used either way.",
                    "Close", null);
            this.reveal = reveal;
            this.closeOnly = true;
            this.confirmEnabled = false;
            this.confirmLabel = "Injecting...";
        }

        private long duration() {
            // Ticks are turned into milliseconds at 50 ms each, with a floor of 1200 ms: 40 ticks
            // give 2000 ms, and 10 ticks give 500, raised to 1200.
            return Math.max(1200L, reveal.func_74762_e("duration_ticks") * 50L);
        }

        @Override
        protected int bodyHeight(int innerW) {
            return 118;
        }

        @Override
        protected void renderBody(ScrollUi ui, int x, int y, int w) {
            MatrixStack ms = ui.ms;
            long e = ui.now - start;
            // Progress reaches 1 at 85% of the duration, so the drain and the bar finish before
            // the verdict. For 2000 ms, p is full at 1700 ms and done becomes true at 2000 ms.
            float p = Math.min(1f, e / (duration() * 0.85f));
            boolean done = e >= duration();
            boolean ok = reveal.func_74767_n("success");
            // The close button stays disabled until done. Both fields are rewritten on every
            // frame.
            this.confirmEnabled = done;
            this.confirmLabel = done ? "Close" : "Injecting...";
            String id = reveal.func_74779_i("result_id");
            int vx = x + 24;
            int vy = y + 6;
            //  drained height advances in six steps
            int drained = (int) ((Math.floor(p * 6f) / 6f) * 64);
            // A faint full icon is drawn first, then an opaque copy clipped to the rows below
            // drained, so the icon empties from the top. At p = 0.5, drained is floor(3) / 6 × 64
            // = 32, leaving the lower 32 px opaque.
            ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("dna_" + id), vx, vy, 64, 0x48ffffff);
            if (drained < 64) {
                ui.pushClip(vx, vy + drained, 64, 64 - drained);
                ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("dna_" + id), vx, vy, 64);
                ui.popClip();
            }
            ScrollText.draw(ms, ScrollText.Face.TITLE, "\u2192", x + (w / 2) - 8, y + 26, -14016232);
            //  Disc with a spinning rotor of spokes around the player's face;
            //  the rotation is stepped and stops once the verdict is shown.
            int sx = (x + w) - 24 - 72;
            int scx = sx + 36;
            int scy = vy + 32;
            ScrollDraw.disc(ms, scx, scy, 36, -14016232);
            ScrollDraw.disc(ms, scx, scy, 34, HubSection.BLOODLINE.light);
            // One 1700 ms cycle is cut into 24 steps of 15°. At e = 850 the rotor sits at 12 × 15
            // = 180°. Once done, the angle is reset to 0.
            double spin = done ? 0 : Math.floor((e % 1700L) / 1700.0 * 24) * 15.0;
            // Twelve spokes, one every 30°, each running from radius 26 to 33 around the disc
            // centre.
            for (int a = 0; a < 360; a += 30) {
                double rdn = Math.toRadians(a + spin);
                ScrollDraw.line(ms, scx + (int) Math.round(Math.cos(rdn) * 26),
                        scy + (int) Math.round(Math.sin(rdn) * 26),
                        scx + (int) Math.round(Math.cos(rdn) * 33),
                        scy + (int) Math.round(Math.sin(rdn) * 33), 2, 0, HubSection.BLOODLINE.accent);
            }
            ScrollDraw.disc(ms, scx, scy, 21, -14016232);
            Minecraft mc = Minecraft.func_71410_x();
            // When there is no client player, face receives a null UUID.
            ScrollIcons.face(ms, mc.field_71439_g == null ? null : mc.field_71439_g.func_110124_au(),
                    scx - 16, scy - 16, 32);
            int by = y + 80;
            // The bar fill is stepped to tenths, so p = 0.57 shows 0.5.
            ScrollKit.bar(ms, x, by, w, 10, (float) Math.floor(p * 10f) / 10f, HubSection.BLOODLINE.accent, w / 10);
            if (done) {
                String stamp = ok ? "TAKEN" : "REJECTED";
                int col = ok ? -12682422 : -5755356;
                int sw = ScrollText.width(ScrollText.Face.LABEL, stamp) + 10;
                ScrollKit.stamp(ms, x, by + 16, stamp, col);
                // " DNA" is removed from the display name for the success sentence.
                String name = reveal.func_74779_i("display").replace(" DNA", "");
                ScrollText.drawFit(ms, ScrollText.Face.BODY,
                        ok ? name + " is now part of your bloodline." : "Your body rejected the sample. It is used up.",
                        x + sw + 8, by + 21, w - sw - 8, ok ? -12682422 : -8774634);
            } else {
                ScrollText.draw(ms, ScrollText.Face.BODY, "The sample flows into your chakra...", x, by + 21, -9544894);
            }
        }
    }
}
