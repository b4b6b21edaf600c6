package net.mcreator.iceeramen.gui.scroll.ledger;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared layout and drawing helpers for the ledger-style clan pages.
 *
 * Every page renders inside a single PANEL_X..PANEL_W body area, opened by {@link #shell};
 * multi-part pages split it into a tab strip under the header plus a book whose spine divides
 * it into a left page and a right page. All coordinates are design units.
 */
@OnlyIn(Dist.CLIENT)
public final class LedgerKit {

    /** The scroll body shared by every page. */
    public static final int PANEL_X = 40;
    public static final int PANEL_Y = 26;
    public static final int PANEL_W = 880;
    public static final int PANEL_H = 488;

    /** Tab strip inside the body area. */
    public static final int TAB_Y = 86;
    public static final int TAB_H = 22;

    /** The leather book occupying the area below the tabs. */
    public static final int BOOK_X = 56;
    public static final int BOOK_Y = 114;
    public static final int BOOK_W = 848;
    public static final int BOOK_H = 360;

    /** Spine that splits two-page {@link #book} layouts. */
    public static final int SPINE_X = 480;
    /** Usable page width on each side of the spine. */
    public static final int PAGE_W = 392;
    /**
     * The left page starts at x = 68 and ends at 460, 20px before the spine. The right page starts
     * 20px after the spine and ends at 892, inside the book's right edge at 904.
     */
    public static final int LEFT_PAGE_X = BOOK_X + 12;
    public static final int RIGHT_PAGE_X = 500;

    public static final int FOOTER_Y = 484;

    /** Status that {@link #shell} stamps in the header. */
    public enum Status {
        OPERATING("OPERATING", 0xFF3E7B4A),
        PAUSED("PAUSED", 0xFF9C7420),
        UNDER_RAID("UNDER RAID", 0xFFA82E24),
        DISABLED("DISABLED", 0xFF6E5B42);

        public final String label;
        public final int color;

        Status(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private LedgerKit() {
    }

    // ===================================================================== page shell

    /**
     * Paints the scroll rollers, the drop shadow and the paper body, then the shared header: a
     * medallion in {@code accent} at (60,40) with the emblem icon, the kicker line, the page
     * {@code title} below it, and the owner sub-line right-aligned. {@code status} is stamped as a
     * chip at the right of the header while {@code statusDetail} sits to its left. Pass a null
     * {@code status} to leave the chip out.
     */
    public static void shell(ScrollUi ui, int accent, String emblemIcon, String kicker, String title,
                             String ownerLine, Status status, String statusDetail) {
        MatrixStack ms = ui.ms;
        // Rollers first, then the drop shadow and the paper body.
        ScrollKit.roller(ms, 30, 14, 900);
        ScrollKit.roller(ms, 30, 510, 900);
        ScrollDraw.fill(ms, PANEL_X + 3, PANEL_Y + 3, PANEL_W, PANEL_H, 0x40281408);
        ScrollKit.scrollBody(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H);

        // Header block.
        ScrollKit.medallion(ms, PANEL_X + 20, PANEL_Y + 14, 46, accent, ScrollPalette.PAPER_LIT);
        ScrollIcons.draw(ms, ui.canvas, emblemIcon, PANEL_X + 28, PANEL_Y + 22, 30);
        // The text column starts at x = 116, clear of the 46px medallion at x = 60.
        int tx = PANEL_X + 76;
        ScrollText.draw(ms, ScrollText.Face.LABEL, kicker, tx, PANEL_Y + 16, 0xFFA82E24);
        ScrollText.drawFit(ms, ScrollText.Face.TITLE, title, tx, PANEL_Y + 29, 420, 0xFF2A2118);
        // Sub-line, right-aligned at the header's right edge.
        right(ms, ScrollText.Face.BODY, ownerLine, PANEL_X + PANEL_W - 16, PANEL_Y + 44, 340, 0xFF4A3B2A);

        if (status != null) {
            // The chip is the label width plus 10px of padding. Its right edge sits 16px inside
            // the panel, at x = 904, the same edge as the owner line.
            int sw = ScrollText.width(ScrollText.Face.LABEL, status.label) + 10;
            int sx = PANEL_X + PANEL_W - 16 - sw;
            ScrollKit.stamp(ms, sx, PANEL_Y + 62, status.label, status.color);
            // The detail is only drawn alongside a chip, ending 8px left of it, in the status
            // colour.
            if (statusDetail != null && !statusDetail.isEmpty()) {
                right(ms, ScrollText.Face.BODY, statusDetail, sx - 8, PANEL_Y + 68, 300, status.color);
            }
        }
    }

    /** Right-aligned, width-fitted text drawer. */
    public static void right(MatrixStack ms, ScrollText.Face face, String text, int rightX, int y,
                             int maxWidth, int color) {
        ScrollText.drawRight(ms, face, ScrollText.fit(face, text, maxWidth), rightX, y, color);
    }

    // ===================================================================== tabs

    /**
     * One tab: inactive tabs sit flat on the paper (ScrollWidgets.QUIET); the active tab is a
     * button dyed from {@code accent}. Returns true on click.
     */
    public static boolean tab(ScrollUi ui, String id, int x, int w, String label, int accent, boolean active) {
        // The active tab is dyed from the accent darkened by 35%. A lighter and a darker shade of
        // that body colour make up its style.
        int body = ScrollPalette.darken(accent, 0.35f);
        ScrollWidgets.Style style = active
                ? ScrollWidgets.Style.dye(ScrollPalette.lighten(body, 0.20f), body, ScrollPalette.darken(body, 0.30f))
                : ScrollWidgets.QUIET;
        // Inactive tabs recede into the paper.
        return ScrollWidgets.button(ui, id, x, TAB_Y, w, TAB_H, style, label,
                8 | (active ? 1 : 0));
    }

    // ===================================================================== ledger book

    /**
     * The leather ledger: a drop shadow, a leather border 2px outside the book bounds
     * (BOOK_X..+BOOK_W / BOOK_Y..+BOOK_H), the paper with horizontal ruling, a centre spine with
     * staples in {@code accent} when {@code twoPage}, margin rules and a thin outer frame.
     */
    public static void book(MatrixStack ms, int accent, boolean twoPage) {
        // Drop shadow, then the leather border around the page.
        ScrollDraw.fill(ms, BOOK_X + 3, BOOK_Y + 3, BOOK_W, BOOK_H, 0x30281408);
        // The border is drawn before the paper, so only its 2px rim outside the book stays
        // visible.
        ScrollDraw.fill(ms, BOOK_X - 2, BOOK_Y - 2, BOOK_W + 4, BOOK_H + 4, ScrollPalette.darken(accent, 0.45f));
        // Paper with a horizontal ruling every 13px.
        ScrollKit.washi(ms, BOOK_X, BOOK_Y, BOOK_W, BOOK_H);
        // The ruling starts 22px below the book top, leaving the top band clear, then repeats
        // every 13px: y = 136, 149, and so on, below 474.
        for (int y = BOOK_Y + 22; y < BOOK_Y + BOOK_H; y += 13) {
            ScrollDraw.hline(ms, BOOK_X + 4, y, BOOK_W - 8, 0x142A5A8A);
        }
        if (twoPage) {
            // Gutter shadow, seam, stitched staples.
            ScrollDraw.fill(ms, SPINE_X - 6, BOOK_Y, 12, BOOK_H, 0x1A000000);
            ScrollDraw.vline(ms, SPINE_X, BOOK_Y, BOOK_H, 0xFFB89B6A);
            // Staples run every 18px from y = 124 and stop at least 6px short of the book bottom.
            for (int ty = BOOK_Y + 10; ty < BOOK_Y + BOOK_H - 6; ty += 18) {
                ScrollDraw.fill(ms, SPINE_X - 1, ty, 3, 6, ScrollPalette.darken(accent, 0.20f));
            }
            // Margin rules at the start of each page.
            ScrollDraw.vline(ms, BOOK_X + 7, BOOK_Y + 4, BOOK_H - 8, 0x50A82E24);
            ScrollDraw.vline(ms, SPINE_X + 15, BOOK_Y + 4, BOOK_H - 8, 0x50A82E24);
        } else {
            ScrollDraw.vline(ms, BOOK_X + 7, BOOK_Y + 4, BOOK_H - 8, 0x50A82E24);
        }
        ScrollDraw.frame(ms, BOOK_X, BOOK_Y, BOOK_W, BOOK_H, 1, ScrollPalette.PAPER_LINE);
    }

    // ===================================================================== section heading

    /**
     * Section header above a rule: {@code label} in the label face in {@code accent}-dark, the
     * subtext {@code detail} drawn right-aligned on the same line, and a dashed rule under it.
     */
    public static void heading(MatrixStack ms, int x, int y, int w, String label, int accent,
                               String detail, int detailColor) {
        ScrollText.draw(ms, ScrollText.Face.LABEL, label, x, y, ScrollPalette.darken(accent, 0.35f));
        if (detail != null && !detail.isEmpty()) {
            // Reserve the label's width so long details are clipped, not drawn under the label.
            right(ms, ScrollText.Face.BODY, detail, x + w,
                    y + 2,
                    w - ScrollText.width(ScrollText.Face.LABEL, label) - 12, detailColor);
        }
        ScrollKit.dashedRule(ms, x, y + 13, w);
    }

    /** One ledger row: a dotted leader runs between the label and the right-aligned value. */
    public static void row(MatrixStack ms, int x, int y, int w, String label, String value, int valueColor) {
        int lw = ScrollText.width(ScrollText.Face.BODY, label);
        ScrollText.draw(ms, ScrollText.Face.BODY, label, x, y, 0xFF6E5B42);
        // The value width is capped to the room left after the label and a 10px gap. This lets the
        // dots stop 4px before the value even when the value is clipped. For example, w = 300,
        // label 60 and value 80 put dots from x+64 up to x+216, every 3px.
        int vw = Math.min(ScrollText.width(ScrollText.Face.BODY, value), w - lw - 10);
        right(ms, ScrollText.Face.BODY, value, x + w, y, w - lw - 10, valueColor);
        for (int dx = x + lw + 4; dx < x + w - vw - 4; dx += 3) {
            ScrollDraw.fill(ms, dx, y + 6, 1, 1, 0xFFB89B6A);
        }
    }

    /** An 8px-high bar filled to value / cap, clamped to 0..1; empty when cap is not positive. */
    public static void bar(MatrixStack ms, int x, int y, int w, double value, double cap, int color) {
        // A cap of zero or less draws an empty bar instead of dividing by it. Negative or over-cap
        // values clamp to 0..1.
        ScrollKit.bar(ms, x, y, w, 8, cap <= 0.0 ? 0f : (float) Math.max(0.0, Math.min(1.0, value / cap)), color, 0);
    }

    // ===================================================================== cost / stat tiles

    /**
     * One cost entry: a 22px medallion with the item icon, the label, and the value
     * right-aligned; green when satisfied, red when short.
     */
    public static void cost(ScrollUi ui, int x, int y, int w, String itemId, String label, String value,
                            boolean satisfied) {
        MatrixStack ms = ui.ms;
        ScrollKit.medallion(ms, x, y, 22, satisfied ? 0xFF3E7B4A : 0xFFA82E24, ScrollPalette.PAPER_LIT);
        ScrollIcons.draw(ms, ui.canvas, itemId, x + 3, y + 3, 16);
        // The label gets w - 208 so it stays clear of the 180px value column at the right.
        ScrollText.drawFit(ms, ScrollText.Face.BODY, label, x + 28, y + 8, w - 208, 0xFF2A2118);
        right(ms, ScrollText.Face.LABEL, value, x + w, y + 6, 180, satisfied ? 0xFF3E7B4A : 0xFF7A1C16);
    }

    /**
     * Compact stat card: a colour slab, the title, the current value below it and the next step
     * right-aligned on the value line, each fitted to half the card.
     */
    public static void statCard(MatrixStack ms, int x, int y, int w, int h,
                                String title, String fact, String next, int accent) {
        ScrollKit.well(ms, x, y, w, h);
        ScrollDraw.fill(ms, x, y, 3, h, accent);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, title, x + 10, y + 6, w - 20, 0xFF6E5B42);
        // The fact and the next step share a line, each limited to about half the card, so they
        // can't overlap.
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, fact, x + 10, y + 19, w / 2 - 6, 0xFF2A2118);
        right(ms, ScrollText.Face.BODY, next, x + w - 8, y + 21, w / 2 - 10, 0xFF3E7B4A);
    }

    /**
     * Compact change card: the title, the values and the delta, each centred on its own line.
     */
    public static void deltaCard(MatrixStack ms, int x, int y, int w,
                                 String who, String fact, String delta) {
        ScrollKit.well(ms, x, y, w, 54);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, who, w - 10), x + w / 2, y + 7, 0xFF6E5B42);
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                ScrollText.fit(ScrollText.Face.LABEL, fact, w - 8), x + w / 2, y + 20, 0xFF2A2118);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, delta, w - 8), x + w / 2, y + 38, 0xFF3E7B4A);
    }

    // ===================================================================== footer

    /** Reason / feedback line centred at the panel foot. */
    public static void footer(MatrixStack ms, String text, int color) {
        // Null or empty text draws nothing.
        if (text == null || text.isEmpty()) {
            return;
        }
        // The text is fitted to 820px and centred on x = 480, the panel's middle.
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, text, PANEL_W - 60), PANEL_X + PANEL_W / 2, FOOTER_Y, color);
    }

    // ===================================================================== emblems & names

    /** Village medallion icon: the icon for the village id, the personal-profile glyph otherwise. */
    public static String villageEmblem(String villageId) {
        // A null or empty id means the personal profile. Any other id is lowercased with
        // Locale.ROOT so the texture path is the same under every locale.
        return villageId == null || villageId.isEmpty()
                ? ScrollIcons.set("sec_profile")
                : "iceeramen:textures/gui/village_icons/" + villageId.toLowerCase(Locale.ROOT) + ".png";
    }

    /**
     * Readable player name on the client: the local player by name, tab-list entries for those
     * online, a plain fallback for the offline.
     */
    public static String playerName(UUID id) {
        if (id == null) {
            return "Unknown shinobi";
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The local player is checked first so they get the "(you)" suffix even if they also
        // appear in the tab list.
        if (mc.field_71439_g != null && id.equals(mc.field_71439_g.func_110124_au())) {
            return mc.field_71439_g.func_146103_bH().getName() + " (you)";
        }
        // With no connection, or no tab-list entry for the id, the offline fallback is used.
        NetworkPlayerInfo info = mc.func_147114_u() == null
                ? null : mc.func_147114_u().func_175102_a(id);
        return info == null ? "A shinobi who is offline" : info.func_178845_a().getName();
    }

    // ===================================================================== village pickers

    /** One village the player could pick: the server id ("" = personal) and display name. */
    public static final class Choice {
        public final String id;
        public final String name;

        public Choice(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * 3-column grid of village buttons: emblem + CAPS name per tile. {@code staged} is the id
     * awaiting confirmation (gold) or null; {@code current} is the player's present village
     * (framed, not gold). Returns the id clicked this frame, or null.
     */
    public static String villageGrid(ScrollUi ui, String idPrefix, int x, int y, int w,
                                     List<Choice> choices, String staged, String current,
                                     int accent, boolean enabled) {
        MatrixStack ms = ui.ms;
        int gap = 12;
        // Three equal tiles with two 12px gaps. For example, w = 392 gives (392 - 24) / 3 = 122
        // per tile. Rows are 34 apart, so the 32px-high frame around a 26px tile never touches the
        // next row.
        int bw = (w - gap * 2) / 3;
        String clicked = null;
        for (int i = 0; i < choices.size(); i++) {
            Choice c = choices.get(i);
            int bx = x + (i % 3) * (bw + gap);
            int by = y + (i / 3) * 34;
            boolean staged1 = staged != null && staged.equals(c.id);
            // The present village is framed only while nothing is staged, so a staged pick
            // replaces its frame. When staged is null, current must be non-null or this throws;
            // every choice id must be non-null too.
            boolean current1 = staged == null && current.equals(c.id);
            if (staged1 || current1) {
                ScrollDraw.frame(ms, bx - 3, by - 3, bw + 6, 32, 2,
                        staged1 ? 0xFFD4A83A : accent);
            }
            // The empty personal id becomes "personal" so the widget id never ends empty.
            // Lowercasing with Locale.ROOT keeps ids the same under every user locale.
            if (ScrollWidgets.iconButton(ui, idPrefix + (c.id.isEmpty() ? "personal" : c.id.toLowerCase(Locale.ROOT)),
                    bx, by, bw, 26, staged1 ? ScrollWidgets.GOLD_BTN : ScrollWidgets.QUIET,
                    villageEmblem(c.id), c.name.toUpperCase(Locale.ROOT),
                    8 | (enabled ? 0 : 2))) {
                // The loop keeps going after a click so every tile is still drawn this frame. If
                // several report a click, the last one wins.
                clicked = c.id;
            }
        }
        return clicked;
    }
}
