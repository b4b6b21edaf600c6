/*
 * Draws a client-side hub page that lists economy receipts from the compound returned by
 * TreasuryActions.bossDrops(). Both visible() and render() read the activity_visible flag from
 * that compound, so the tab is hidden and the body shows no entries when the flag is false. When
 * allowed, render draws a header and then a scrolling list of fixed-height cards, one per entry in
 * the activity list. Each card has a stripe coloured by accent, a title, a detail line, a
 * shortened receipt id, a UTC time and a hover tooltip that shows the full receipt.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ActivityPage implements HubPage {

    /**
     * Turns epoch-millisecond timestamps into month, day, year and 24-hour time in UTC; the root
     * locale keeps the month abbreviations the same whatever language the player uses.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("MMM d, yyyy HH:mm 'UTC'")
            .withLocale(Locale.ROOT)
            .withZone(ZoneId.of("UTC"));

    @Override public String id() { return "activity"; }

    @Override public String label() { return "Activity"; }

    @Override public String tip() { return "Operators only: the latest durable economy receipts"; }

    @Override
    public boolean visible() {
        return TreasuryActions.bossDrops().func_74767_n("activity_visible");
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT bd = TreasuryActions.bossDrops();
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Economy activity", x, y + 2, -14016232);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, "LATEST 50 DURABLE RECEIPTS · OPERATORS ONLY", x + w, y + 5, -9544894);

        // The body repeats the visibility check, so no entry is drawn when the flag is false,
        // though the header above still is.
        if (!bd.func_74767_n("activity_visible")) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    "Only operators can see the economy activity.",
                    x + w / 2, y + 60, -9544894);
            return;
        }

        ListNBT activity = bd.func_150295_c("activity", 10);
        int ly = y + 22;
        int rowH = 40;
        if (activity.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, "No economy activity yet.", x + w / 2, ly + 40, -9544894);
            return;
        }
        // Content height is the entry count times a 44 px pitch (40 px card plus 4 px gap), so 50
        // entries give 2200 px; the returned offset is subtracted from each row's y.
        int off = ScrollWidgets.beginScroll(ui, "act.list", x, ly, w, h - 22, activity.size() * (rowH + 4));
        for (int i = 0; i < activity.size(); i++) {
            int ry = ly + i * (rowH + 4) - off;
            // Rows wholly above the list top, or starting below the page bottom, are skipped and
            // get no hover region either.
            if (ry + rowH < ly || ry > y + h) continue;
            CompoundNBT e = activity.func_150305_b(i);
            String type = e.func_74779_i("type");
            ScrollKit.card(ms, x, ry, w - 10, rowH);
            ScrollDraw.fill(ms, x, ry, 3, rowH, accent(type));
            // The type string stands in for an empty title; the w - 250 width leaves room for the
            // right-hand receipt and time column.
            ScrollText.drawFit(ms, ScrollText.Face.LABEL,
                    e.func_74779_i("title").isEmpty() ? type : e.func_74779_i("title"),
                    x + 10, ry + 6, w - 250, -14016232);
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    e.func_74779_i("detail").isEmpty() ? "Completed" : e.func_74779_i("detail"),
                    x + 10, ry + 24, w - 230, -11912406);

            String receipt = e.func_74779_i("transaction_id");
            // An id longer than 8 characters shows as RECEIPT, its first 8 characters and an
            // ellipsis; a shorter one is shown bare, without the prefix.
            ScrollText.drawRight(ms, ScrollText.Face.BODY,
                    receipt.length() > 8 ? "RECEIPT " + receipt.substring(0, 8) + "…" : receipt,
                    x + w - 18, ry + 8, -9544894);
            // A timestamp of zero or less leaves the time line blank.
            long ts = e.func_74763_f("timestamp");
            ScrollText.drawRight(ms, ScrollText.Face.BODY,
                    ts > 0L ? TIME.format(Instant.ofEpochMilli(ts)) : "",
                    x + w - 18, ry + 24, -9544894);
            // The hover region is keyed by row index and covers the right-hand column; an empty
            // receipt gets no tooltip.
            if (!receipt.isEmpty() && ui.region("act.r." + i, x + w - 160, ry + 4, 150, 14)) {
                ui.tooltip("Receipt", receipt);
            }
        }
        ScrollWidgets.endScroll(ui, "act.list");
    }

    /**
     * Picks the stripe colour by case-insensitive substring match, and the first match wins, so
     * "trade_refund" gets the village colour; null or unmatched types get the treasury colour.
     */
    private static int accent(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.contains("trade")) return HubSection.VILLAGE.accent;
        if (t.contains("open") || t.contains("reveal") || t.contains("roll")) return -6523872;
        if (t.contains("refund") || t.contains("cancel")) return -5755356;
        return HubSection.TREASURY.accent;
    }
}
