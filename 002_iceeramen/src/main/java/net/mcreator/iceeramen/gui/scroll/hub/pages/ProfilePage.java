/*
 * Draws the hub's profile page as three panels: a registry card on the left, a strip of order tags
 * at the top right, and a scrolling ledger below it. Each call to render rebuilds every panel from
 * HubData, IceeMenuClientState NBT and NinjaWay groups, so nothing read from them is cached here.
 * Clicks are handled during drawing: an order tag runs its callback to open another hub section,
 * and a ledger chip shows a toast. The only state kept between frames is the selected ledger group
 * and the owned-only filter; choosing a group also resets the grid's scroll.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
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
import net.mcreator.iceeramen.gui.shinobi.IceeCombatBarOverlay;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;

/**
 * Profile: the registry card, the orders waiting on you elsewhere in
 * the hub, and the NINJA WAY ledger of entries grouped with an
 * owned/locked flag and a "how to earn it". Locked entries render as a
 * dashed-frame silhouette; owned entries render on washi paper.
 */
public final class ProfilePage implements HubPage {

  /**
   * Id of the selected ledger group, compared against NinjaWay group ids; "all" shows every group.
   * Only indexRow changes it, on a click.
   */
  private String group = "all";
  /**
   * When true, the ledger grid skips entries whose owned flag is false; the index counts still
   * cover every entry.
   */
  private boolean ownedOnly;

  @Override public String id() { return "profile"; }
  @Override public String label() { return "Profile"; }
  @Override public String tip() { return "Click a missing entry to see how it's earned"; }

  // ---- layout ---------------------------------------------------------

  @Override
  public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
    // The left card is a fixed 214 wide and the right column starts 226 in, leaving a 12 px gap.
    // Orders take the top 64 px and the ledger starts 8 px below them, so the ledger's height is h
    // - 72.
    registryCard(ui, hub, x, y, 214, h);
    int rx = x + 226;
    int rw = w - 226;
    orders(ui, hub, rx, y, rw, 64);
    ledger(ui, hub, rx, y + 72, rw, h - 72);
  }

  // ---- registry card ----------------------------------------------------

  /** Who-you-are: village, name, rank + the live animated character. */
  private void registryCard(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
    MatrixStack ms = ui.ms;
    HubData d = HubData.read();

    ScrollKit.document(ms, x, y, w, h);

    // Village icon + name + rank.
    if (d.villageIcon != null)
      ScrollIcons.draw(ms, hub.canvas(), d.villageIcon, x + 10, y + 14, 30);
    // Text starts to the right of the 30 px icon when there is one, otherwise at the left padding,
    // and fits up to 10 px from the card's right edge. For example, with x = 0, w = 214 and an
    // icon, tx = 46 and the fit width is 158.
    int tx = d.villageIcon != null ? x + 46 : x + 12;
    ScrollText.drawFit(ms, ScrollText.Face.LABEL, d.name, tx, y + 15, (x + w - 10 - tx), -14016232);
    ScrollText.drawFit(ms, ScrollText.Face.BODY, d.rankLine, tx, y + 31, (x + w - 10 - tx), -11912406);

    // The character portrait, clipped to its plate so the live model
    // can't leak past it.
    int px = x + 10;
    int py = y + 48;
    int pw = w - 20;
    int ph = 206;
    ScrollKit.well(ms, px, py, pw, ph);
    Minecraft mc = Minecraft.func_71410_x();
    // The clip sits 1 px inside the well's frame. It is popped after the player check, so it is
    // released even when the portrait is skipped.
    ui.pushClip(px + 1, py + 1, pw - 2, ph - 2);
    if (mc.field_71439_g != null) {
      ScrollCanvas c = hub.canvas();
      // Converts the anchor (plate centre, 14 px above its bottom) from scroll units to GUI
      // pixels, and scales the 92-unit size by guiPerUnit so the model follows the canvas scale.
      int gx = (int) Math.round(c.guiX(px + pw / 2.0));
      int gy = (int) Math.round(c.guiY(py + ph - 14));
      IceeCombatBarOverlay.renderPortrait(gx, gy,
          (int) Math.round(92.0 * c.guiPerUnit()), -34.0f, -10.0f, mc.field_71439_g);
    }
    ui.popClip();
    ScrollText.drawCentered(ms, ScrollText.Face.BODY, "LIVE \u00b7 YOUR CHARACTER",
        x + w / 2, py + ph + 4, -9544894);
    // Village emblem, partly faded, over the portrait's top-right corner.
    if (d.villageIcon != null)
      ScrollIcons.draw(ms, hub.canvas(), d.villageIcon, px + pw - 30, py + 6, 24,
          ScrollPalette.withAlpha(-5755356, 200));

    // Level + chakra colour, each between rules.
    int ry = py + ph + 18;
    ScrollKit.rule(ms, x + 10, ry, w - 20);
    ScrollText.draw(ms, ScrollText.Face.BODY, "LEVEL", x + 12, ry + 8, -9544894);
    // At level 100 or more with a positive mastery rank this shows, for example, "100 · Mastery
    // 3". Otherwise it shows, for example, "57 of 100", which includes level 100 with mastery 0.
    String levelText = d.level >= 100 && d.masteryRank > 0
        ? d.level + " \u00b7 Mastery " + d.masteryRank : d.level + " of " + 100;
    ScrollText.drawRight(ms, ScrollText.Face.LABEL, levelText,
        x + w - 12, ry + 6, -14016232);

    ScrollKit.rule(ms, x + 10, ry + 24, w - 20);
    CompoundNBT discord = IceeMenuClientState.getDiscord();
    String chakra = discord.func_74779_i("effective_chakra_color_name");
    // OR-ing in the alpha byte forces the stored colour opaque: a stored 0x3366CC draws as
    // 0xFF3366CC.
    int color = 0xFF000000 | discord.func_74762_e("effective_chakra_ui_color");
    ScrollText.draw(ms, ScrollText.Face.BODY, "CHAKRA", x + 12, ry + 32, -9544894);
    // The measured width places the swatch. The right-aligned text begins at x + w - 12 - cw, and
    // the 10 px square starts 16 px before that, leaving a 6 px gap.
    int cw = ScrollText.width(ScrollText.Face.LABEL, chakra);
    ScrollText.drawRight(ms, ScrollText.Face.LABEL, chakra,
        x + w - 12, ry + 30, -14016232);
    ScrollDraw.fill(ms, x + w - 12 - cw - 16, ry + 30, 10, 10, color);
    ScrollDraw.frame(ms, x + w - 12 - cw - 16, ry + 30, 10, 10, 1, -14016232);
  }

  // ---- orders -----------------------------------------------------------

  /** One thing waiting for you that another section can resolve. */
  private static final class Order {
    /**
     * Icon key, tag text, destination label shown after an arrow, and the callback that opens that
     * section.
     */
    final String icon, text, to;
    final Runnable go;
    final int accent;
    Order(String icon, String text, String to, int accent, Runnable go) {
      this.icon = icon; this.text = text; this.to = to; this.accent = accent; this.go = go;
    }
  }

  /**
   * Orders come out in a fixed sequence: stat points, jutsu, rewards, story step, then DNA. Each
   * is added only when its count is positive. Plurals follow the count, so 1 gives "1 STAT POINT"
   * and 2 gives "2 STAT POINTS".
   */
  private List<Order> collectOrders(ScrollHubScreen hub) {
    List<Order> out = new ArrayList<>();

    int sp = HubData.sectionBadge(HubSection.SHINOBI);
    if (sp > 0)
      out.add(new Order(ScrollIcons.set("order_sp"), sp + " STAT POINT" + (sp == 1 ? "" : "S"),
          "STATS", HubSection.SHINOBI.accent, () -> hub.open(HubSection.SHINOBI, "stats")));
    int jp = HubData.sectionBadge(HubSection.JUTSU);
    if (jp > 0)
      out.add(new Order(ScrollIcons.set("order_jp"), jp + " JUTSU TO LEARN",
          "TREE", HubSection.JUTSU.accent, () -> hub.open(HubSection.JUTSU, "tree")));

    int rewards = HubData.sectionBadge(HubSection.TREASURY);
    if (rewards > 0)
      out.add(new Order(ScrollIcons.set("order_reward"),
          rewards + " REWARD" + (rewards == 1 ? "" : "S") + " READY",
          "REWARDS", HubSection.TREASURY.accent,
          () -> hub.open(HubSection.TREASURY, "rewards")));

    // The next story step only: chunin exam first, then the genin exam.
    Order story = storyOrder(hub);
    if (story != null) out.add(story);

    // A missing key reads as 0 from the NBT int getter, so no DNA order appears.
    int unid = IceeMenuClientState.getDna().func_74762_e("unidentified_dna");
    if (unid > 0)
      out.add(new Order(ScrollIcons.set("dna_unid"), unid + " DNA TO DECODE",
          "LAB", HubSection.BLOODLINE.accent, () -> hub.open(HubSection.BLOODLINE, "lab")));
    return out;
  }

  /**
   * Returns at most one order. In priority order that is the first unowned forest item, then the
   * first unowned genin token, then "EXAM READY" if any of five readiness flags is set; otherwise
   * it returns null. Every result opens the MISSIONS story tab.
   */
  private static Order storyOrder(ScrollHubScreen hub) {
    CompoundNBT story = IceeMenuClientState.getStory();
    Runnable go = () -> hub.open(HubSection.MISSIONS, "story");
    int accent = HubSection.MISSIONS.accent;

    // Forest stage: point at the first exam item not yet owned.
    CompoundNBT chunin = story.func_74775_l("chunin_exam");
    String stage = chunin.func_74779_i("stage");
    // The stage is matched by prefix, so any stage name beginning with FOREST qualifies.
    if (stage.startsWith("FOREST")) {
      CompoundNBT items = chunin.func_74775_l("items");
      // This array fixes which missing item is named first. An item whose compound is empty is
      // skipped rather than reported as missing.
      for (String key : new String[]{"heaven_scroll", "earth_scroll", "forest_beast_fang",
          "poison_antidote_sample", "chunin_proof_token"}) {
        CompoundNBT item = items.func_74775_l(key);
        if (!item.isEmpty() && !item.func_74767_n("owned")) {
          // The icon is picked by a substring of the key; the final fallback covers
          // chunin_proof_token.
          String icon = key.contains("heaven") ? "scroll_heaven"
              : key.contains("earth") ? "scroll_earth"
              : key.contains("fang") ? "item_fang"
              : key.contains("antidote") ? "item_antidote" : "item_token";
          return new Order(ScrollIcons.set(icon),
              "FIND " + item.func_74779_i("label").toUpperCase(Locale.ROOT), "STORY", accent, go);
        }
      }
    }

    // Token hunt: point at the first token not yet owned.
    CompoundNBT genin = story.func_74775_l("genin_exam");
    if ("TOKEN_HUNT".equals(genin.func_74779_i("stage"))) {
      CompoundNBT tokens = genin.func_74775_l("tokens");
      // The first unowned token in the compound's key-set iteration order is named.
      for (String key : tokens.func_150296_c()) {
        CompoundNBT t = tokens.func_74775_l(key);
        if (!t.func_74767_n("owned"))
          return new Order(ScrollIcons.set("item_token"),
              "FIND " + t.func_74779_i("label").toUpperCase(Locale.ROOT), "STORY", accent, go);
      }
    }

    // Returns null only when all five flags are false.
    if (!genin.func_74767_n("can_start_quiz") && !chunin.func_74767_n("can_start_written")
        && !chunin.func_74767_n("can_start_forest") && !genin.func_74767_n("can_turn_in")
        && !chunin.func_74767_n("can_start_finals_boss"))
      return null;
    return new Order(ScrollIcons.set("rank_" + nextRank(story)), "EXAM READY", "STORY", accent, go);
  }

  private static String nextRank(CompoundNBT story) {
    String r = story.func_74779_i("story_rank");
    // ACADEMY_STUDENT maps to genin and GENIN to chunin; any other value, an empty string
    // included, maps to jonin.
    return "ACADEMY_STUDENT".equals(r) ? "genin" : "GENIN".equals(r) ? "chunin" : "jonin";
  }

  /** Orders hang as tags from a cord; clicking one opens its destination. */
  private void orders(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
    MatrixStack ms = ui.ms;
    List<Order> list = collectOrders(hub);
    ScrollText.draw(ms, ScrollText.Face.LABEL, "ORDERS", x, y, -14016232);
    int cordY = y + 16;
    ScrollDraw.fill(ms, x + 54, cordY, w - 54, 2, -2840518);
    ScrollDraw.hline(ms, x + 54, cordY + 2, w - 54, -10730994);
    if (list.isEmpty()) {
      ScrollText.draw(ms, ScrollText.Face.BODY, "Nothing waiting on you. Well done, shinobi.",
          x + 60, cordY + 14, -9544894);
      return;
    }
    // Tags share the width left after the 60 px lead, less a 6 px gap each, capped at 118. For
    // example, w = 400 with 3 orders gives 340 / 3 - 6 = 107.
    int tw = Math.min(118, (w - 60) / Math.max(1, list.size()) - 6);
    int tx = x + 60;
    for (int i = 0; i < list.size(); i++) {
      Order o = list.get(i);
      String id = "order." + i;
      // The hover region spans the tag's height. Hovering drops the tag 1 px and darkens its
      // frame.
      boolean hover = ui.region(id, tx, cordY + 4, tw, h - 20);
      int sway = hover ? 1 : 0;
      ScrollDraw.vline(ms, tx + tw / 2, cordY + 2, 4, -6523872);
      int ty = cordY + 6 + sway;
      ScrollDraw.fill(ms, tx + 1, ty + 1, tw, h - 22, 858264584);
      ScrollKit.washi(ms, tx, ty, tw, h - 22);
      ScrollDraw.fill(ms, tx, ty, tw, 3, o.accent);
      ScrollDraw.frame(ms, tx, ty, tw, h - 22, 1, hover ? -14016232 : -9544894);
      ScrollIcons.draw(ms, hub.canvas(), o.icon, tx + 4, ty + 7, 24);
      ScrollText.drawWrapped(ms, ScrollText.Face.BODY, o.text, tx + 31, ty + 6, tw - 34, 9, 2, -14016232);
      ScrollText.drawFit(ms, ScrollText.Face.BODY, "\u2192 " + o.to, tx + 31, ty + 25, tw - 34, o.accent);
      // The callback runs inside the draw loop. Ids are positional, so "order.0" refers to
      // whichever order comes first this frame.
      if (ui.clicked(id)) o.go.run();
      tx += tw + 6;
    }
  }

  // ---- ninja way ledger -------------------------------------------------

  private void ledger(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
    MatrixStack ms = ui.ms;
    List<NinjaWay.Group> groups = NinjaWay.groups();
    // These totals ignore both the group selection and the owned filter; they feed the header and
    // the "all" index row.
    int total = 0;
    int owned = 0;
    for (NinjaWay.Group g : groups) {
      total += g.entries.size();
      owned += g.owned();
    }
    ScrollText.draw(ms, ScrollText.Face.LABEL, "NINJA WAY", x, y + 2, -14016232);
    ScrollText.draw(ms, ScrollText.Face.BODY, owned + " OF " + total + " UNLOCKED", x + 82, y + 4, -9544894);
    // The active filter button gets the Shinobi style and 9 as its last argument; the inactive one
    // gets QUIET and 8.
    if (ScrollWidgets.button(ui, "nw.all", x + w - 120, y, 58, 18,
        ownedOnly ? ScrollWidgets.QUIET : HubSection.SHINOBI.buttonStyle(), "ALL", ownedOnly ? 8 : 9))
      ownedOnly = false;
    if (ScrollWidgets.button(ui, "nw.owned", x + w - 60, y, 58, 18,
        ownedOnly ? HubSection.SHINOBI.buttonStyle() : ScrollWidgets.QUIET, "OWNED", ownedOnly ? 9 : 8))
      ownedOnly = true;

    // Group index down the left.
    int top = y + 24;
    int bodyH = h - 24;
    int iw = 124;
    int iy = top;
    // Each index row is 22 px tall and returns y + 24, so the rows stack with 2 px gaps.
    iy = indexRow(ui, "all", "All", owned, total, x, iy, iw);
    for (NinjaWay.Group g : groups)
      iy = indexRow(ui, g.id, g.label, g.owned(), g.entries.size(), x, iy, iw);

    // Flatten the selected groups into header + entry rows.
    int gx = x + iw + 8;
    int gw = w - iw - 8;
    // Two columns with a 4 px gutter after reserving 10 px on the right. For example, gw = 300
    // gives colW = 143.
    int colW = (gw - 10 - 4) / 2;
    int chipH = 30;
    List<Object> rows = new ArrayList<>();
    for (NinjaWay.Group g : groups) {
      if (!"all".equals(group) && !g.id.equals(group)) continue;
      List<NinjaWay.Entry> shown = new ArrayList<>();
      for (NinjaWay.Entry e : g.entries) {
        if (ownedOnly && !e.owned) continue;
        shown.add(e);
      }
      // A group whose entries are all filtered out gets no header either, so no header ever
      // appears with zero chips beneath it.
      if (shown.isEmpty()) continue;
      rows.add(g);
      rows.addAll(shown);
    }

    // Measure the two-column grid so the scroll knows its height.
    int contentH = 0;
    int col = 0;
    for (Object r : rows) {
      if (r instanceof NinjaWay.Group) {
        // A header adds its 16 px; any half-filled row before it was already counted by its first
        // chip. This pass must mirror the draw loop's advances exactly, or the scroll height won't
        // match what is drawn.
        contentH += 16;
        col = 0;
        continue;
      }
      // Only the first chip of each row adds 34 px (30 + 4). For example, a header plus 3 entries
      // measures 16 + 34 + 34 = 84.
      if (col == 0) contentH += chipH + 4;
      col = (col + 1) % 2;
    }

    // beginScroll returns the current offset, and rows are drawn shifted up by it; endScroll must
    // follow once all rows are drawn.
    int off = ScrollWidgets.beginScroll(ui, "nw.grid", gx, top, gw, bodyH, contentH);
    int cy = top - off;
    col = 0;
    int idx = 0;
    for (Object r : rows) {
      if (r instanceof NinjaWay.Group) {
        // Closes a half-filled row before the next header, matching the height the measuring pass
        // already counted for it.
        if (col > 0) cy += chipH + 4;
        col = 0;
        NinjaWay.Group g = (NinjaWay.Group) r;
        ScrollText.draw(ms, ScrollText.Face.BODY, g.label.toUpperCase(Locale.ROOT), gx, cy + 3, -11912406);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, g.owned() + " OF " + g.entries.size(),
            gx + gw - 10, cy + 3, -9544894);
        ScrollDraw.hline(ms, gx, cy + 12, gw - 10, ScrollPalette.PAPER_LINE);
        cy += 16;
        continue;
      }
      NinjaWay.Entry e = (NinjaWay.Entry) r;
      int ex = gx + col * (colW + 4);
      // Chip ids count up across all shown entries, so an id points to a different entry after the
      // filter or group changes.
      chip(ui, hub, "nw.e." + idx++, e, ex, cy, colW, chipH);
      if (++col == 2) {
        col = 0;
        cy += chipH + 4;
      }
    }
    // Rows are empty when the owned filter hides every entry in the selection, or when there are
    // no groups at all.
    if (rows.isEmpty())
      ScrollText.drawCentered(ms, ScrollText.Face.BODY, "Nothing owned in this group yet.",
          gx + gw / 2, top + 40, -9544894);
    ScrollWidgets.endScroll(ui, "nw.grid");
  }

  private int indexRow(ScrollUi ui, String id, String label, int owned, int total, int x, int y, int w) {
    MatrixStack ms = ui.ms;
    // The selected row is bevelled in Shinobi dye with light text. Other rows use washi paper,
    // which lightens on hover.
    boolean sel = id.equals(group);
    String rid = "nw.idx." + id;
    boolean hover = ui.region(rid, x, y, w, 22);
    HubSection s = HubSection.SHINOBI;
    if (sel) {
      ScrollDraw.bevel(ms, x, y, w, 22, s.dyeHi, s.dye, s.dyeLo, -14016232);
    } else {
      ScrollDraw.fill(ms, x, y, w, 22, hover ? ScrollPalette.PAPER_LIT : ScrollPalette.WASHI);
      ScrollDraw.frame(ms, x, y, w, 22, 1, -12964318);
    }
    ScrollText.drawFit(ms, ScrollText.Face.BODY, label.toUpperCase(Locale.ROOT), x + 5, y + 7, w - 44,
        sel ? -265244 : -14016232);
    ScrollText.drawRight(ms, ScrollText.Face.BODY, owned + "/" + total, x + w - 5, y + 7,
        sel ? -990520 : -9544894);
    if (ui.clicked(rid)) {
      // Selecting a group resets the grid's scroll so the new list starts at its top.
      group = id;
      ScrollWidgets.resetScroll(ui, "nw.grid");
    }
    return y + 24;
  }

  private void chip(ScrollUi ui, ScrollHubScreen hub, String id, NinjaWay.Entry e, int x, int y, int w, int h) {
    MatrixStack ms = ui.ms;
    boolean hover = ui.region(id, x, y, w, h);
    // Owned entries sit on washi paper with a full-colour icon. Locked ones get a dashed frame, a
    // silhouette icon, and a faint fill only on hover.
    if (e.owned) {
      ScrollKit.washi(ms, x, y, w, h);
      ScrollDraw.frame(ms, x, y, w, h, 1, hover ? -14016232 : -9544894);
      if (e.icon != null)
        ScrollIcons.draw(ms, hub.canvas(), e.icon, x + 4, y + 5, 20);
    } else {
      ScrollDraw.fill(ms, x, y, w, h, hover ? 587202559 : 0);
      ScrollDraw.dashedFrame(ms, x, y, w, h, 3, -4678806);
      if (e.icon != null)
        ScrollIcons.silhouette(ms, e.icon, x + 4, y + 5, 20, 1428689928);
    }
    ScrollText.drawFit(ms, ScrollText.Face.BODY, e.name, x + 28, y + 6, w - 32,
        e.owned ? -14016232 : -9544894);
    // Locked entries prefix their subtitle with "NOT YET ·".
    ScrollText.drawFit(ms, ScrollText.Face.BODY, e.owned ? e.sub : "NOT YET \u00b7 " + e.sub,
        x + 28, y + 17, w - 32, -9544894);
    // The tooltip tells a locked entry's howToEarn text and just "Yours." for an owned one.
    if (hover)
      ui.tooltip(e.name, e.owned ? "Yours." : e.howToEarn, e.icon);
    // A click repeats the same information as a toast, so it is still reachable without hovering.
    if (ui.clicked(id))
      hub.toast(e.icon, e.owned ? e.name + " is yours." : e.name + ": " + e.howToEarn);
  }
}
