/*
 * Drives the hub's tutorial overlay from the stage, flags and strings held in
 * ShinobiTutorialClientState. expected() turns the stage into the {section, page id} the player
 * should be on. redirect() and target() use it to pick the page a section may show and the one
 * region id to highlight. allowed() gates clicks against that target, and render() dims everything
 * except the target's rectangle before drawing an instruction card. The only instance state is the
 * last reported page, which report() uses to send each page-reached message to the server only
 * once.
 */
package net.mcreator.iceeramen.gui.scroll.hub;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialNetwork;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The first-run hub coach (shinobi tutorial stages HUB_TABS, DNA_ROLL,
 * ASSIGN_FIRST_JUTSU and CLOSE_HUB). It lets the hub show only the
 * expected page, highlights the needed control through the live region
 * map, refuses clicks outside the highlight, and reports reaching a
 * tour page to the server once.
 */
@OnlyIn(Dist.CLIENT)
final class HubTutorialCoach {
    /** Tour entries: {server tab key, section, page id, explanation}. */
    private static final Object[][] TOUR = {
        {"overview", HubSection.SHINOBI, "profile", "Profile is your shinobi registry: level, chakra, the orders waiting for you, and your Ninja Way collection."},
        {"stats", HubSection.SHINOBI, "stats", "Stats shape your build. Seal points into damage, movement, chakra, survivability and utility; every card shows its real effect."},
        {"jutsu", HubSection.JUTSU, "loadout", "Loadout puts the jutsu you know onto your combat hotbars."},
        {"progression", HubSection.JUTSU, "tree", "The Tree is where you learn jutsu with JP: natures, Kekkei Genkai, your clan path and modes."},
        {"dna", HubSection.BLOODLINE, "lab", "The Lab decodes DNA samples; Collection injects them into your bloodline."},
        {"missions", HubSection.MISSIONS, "story", "Missions holds your rank exams, clan story, contracts, the arena and village standings."},
        {"party", HubSection.VILLAGE, "party", "Village is where you party up, lead your squad and trade with other players."},
    };

    /**
     * The last page passed to report(), compared by identity; it is stored even when the page is
     * not on the tour, so moving away and back reports the page again.
     */
    private Object lastReported;

    /**
     * Only redirect() checks this lock; target(), allowed() and render() read the stage directly,
     * so callers decide when the coach applies.
     */
    static boolean active() {
        return ShinobiTutorialClientState.locksHub();
    }

    /**
     * Linear search by server tab key; an unknown key gives null, which makes expected() return
     * null for HUB_TABS.
     */
    private static Object[] tourFor(String key) {
        for (Object[] t : TOUR) if (t[0].equals(key)) return t;
        return null;
    }

    /**
     * The section is compared by identity (enum constant) and the page id by equals; a page
     * outside TOUR gives null.
     */
    private static Object[] tourFor(HubSection s, String pageId) {
        for (Object[] t : TOUR) if (t[1] == s && t[2].equals(pageId)) return t;
        return null;
    }

    /** The expected {section, page id} for the current stage, or null. */
    static Object[] expected() {
        // For HUB_TABS the server's tab key is mapped through TOUR, so "dna" becomes {BLOODLINE,
        // "lab"}; CLOSE_HUB and any unknown stage give null.
        String stage = ShinobiTutorialClientState.getStage();
        if ("HUB_TABS".equals(stage)) {
            Object[] t = tourFor(ShinobiTutorialClientState.getExpectedHubTab());
            return t == null ? null : new Object[] {t[1], t[2]};
        }
        if ("DNA_ROLL".equals(stage)) return new Object[] {HubSection.BLOODLINE, "lab"};
        if ("ASSIGN_FIRST_JUTSU".equals(stage)) return new Object[] {HubSection.JUTSU, "loadout"};
        return null;
    }

    /** The only page the coach lets the section show right now, or null; the page itself when the coach is off. */
    static String redirect(HubSection s, String pageId) {
        // While the coach is active, null means the section may show no page, both when nothing is
        // expected (as in CLOSE_HUB) and when another section is expected.
        if (!active()) return pageId;
        Object[] e = expected();
        return (e != null && e[0] == s) ? (String) e[1] : null;
    }

    /** The region id the player must touch right now (null = nothing). */
    static String target(ScrollHubScreen hub) {
        // Checks run from coarse to fine. In ASSIGN_FIRST_JUTSU, a player on the Shinobi section
        // gets "rail.JUTSU"; on Jutsu with the tree open they get "tab.loadout"; on Loadout they
        // get "lo.j." plus the first jutsu id. In HUB_TABS, reaching the right page leaves no
        // target.
        String stage = ShinobiTutorialClientState.getStage();
        if ("CLOSE_HUB".equals(stage)) return "hdr.close";
        Object[] e = expected();
        if (e == null) return null;
        if (hub.section() != e[0]) return "rail." + ((HubSection) e[0]).name();
        if (hub.page() == null || !hub.page().id().equals(e[1])) return "tab." + e[1];
        if ("DNA_ROLL".equals(stage)) {
            // The starter button is offered only while the roll is neither done nor pending.
            // Otherwise the target is null, so render() dims the whole screen and allowed()
            // refuses every non-modal click.
            if (!ShinobiTutorialClientState.getBoolean("starter_nature_done")
                    && !ShinobiTutorialClientState.getBoolean("pending_roll_active")) {
                return "lab.starter";
            }
            return null;
        }
        if ("ASSIGN_FIRST_JUTSU".equals(stage)) {
            // On Loadout, the row of the first jutsu ("lo.j.<id>").
            return "lo.j." + ShinobiTutorialClientState.getString("first_jutsu_id");
        }
        return null;
    }

    /** Whether a click may reach region {@code id}. */
    static boolean allowed(ScrollHubScreen hub, String id) {
        // The id must be non-null because startsWith is called on it. Apart from modals, a click
        // passes only on an exact match with target(), so a null target blocks everything.
        if (id.startsWith("modal.")) return true; // never trap a modal
        String t = target(hub);
        return t != null && t.equals(id);
    }

    /** Reached-page acknowledgement to the server (once per page). */
    void report(HubSection s, HubPage page) {
        // Gated by isActive() rather than the hub lock, so pages are still acknowledged when the
        // hub is not locked. Example: reaching BLOODLINE/lab sends action "hub_tab" with key
        // "dna".
        if (page == null || page == lastReported || !ShinobiTutorialClientState.isActive()) return;
        lastReported = page;
        Object[] t = tourFor(s, page.id());
        if (t != null) IceeramenMod.PACKET_HANDLER.sendToServer(
                new ShinobiTutorialNetwork.TutorialActionC2SPacket("hub_tab", (String) t[0]));
    }

    /** The scrim + ring + card, drawn above the window. */
    void render(ScrollUi ui, ScrollHubScreen hub) {
        MatrixStack ms = ui.ms;
        String stage = ShinobiTutorialClientState.getStage();
        String t = target(hub);
        // regionRect is read as {x, y, width, height}; when there is no target or no rectangle,
        // the whole 960x540 canvas is dimmed.
        int[] r = t == null ? null : ui.regionRect(t);
        int dim = 0xA0180E06;
        if (r != null) {
            int pad = 4;
            // Four strips surround the rectangle padded by 4. For r = {100, 50, 80, 20} the hole
            // is x 96 to 184 and y 46 to 74; the strips are top height 46, bottom from 74 with
            // height 466, left width 96, and right from 184 with width 776.
            int fx = r[0] - pad, fy = r[1] - pad, fw = r[2] + pad * 2, fh = r[3] + pad * 2;
            ScrollDraw.fill(ms, 0, 0, 960, fy, dim);
            ScrollDraw.fill(ms, 0, fy + fh, 960, 540 - fy - fh, dim);
            ScrollDraw.fill(ms, 0, fy, fx, fh, dim);
            ScrollDraw.fill(ms, fx + fw, fy, 960 - fx - fw, fh, dim);
            // The outer translucent frame is drawn only in alternating 450-unit spans of ui.now,
            // so it blinks around the steady 2-pixel ring.
            boolean on = (ui.now / 450L) % 2 == 0;
            int ring = "CLOSE_HUB".equals(stage) ? 0xFFD4A83A : "ASSIGN_FIRST_JUTSU".equals(stage) ? 0xFF5CA86A : 0xFFF2D27A;
            ScrollDraw.frame(ms, fx, fy, fw, fh, 2, ring);
            if (on) ScrollDraw.frame(ms, fx - 2, fy - 2, fw + 4, fh + 4, 1, ScrollPalette.withAlpha(ring, 0x90));
        } else {
            ScrollDraw.fill(ms, 0, 0, 960, 540, dim);
        }
        // The card: near the top when the ring is in the lower half, near the bottom otherwise.
        int w = 420, h = 92;
        int x = (960 - w) / 2;
        // The threshold 270 is half the canvas height. The card sits centred at x = 270, at y =
        // 110 or at 540 - 92 - 40 = 408.
        int y = r != null && r[1] > 270 ? 110 : 540 - h - 40;
        // A shadow offset by 3 is drawn first, then the paper, the frame and a 4-pixel red band
        // along the top.
        ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x50281408);
        ScrollKit.washi(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF2A2118);
        ScrollDraw.fill(ms, x + 2, y + 2, w - 4, 4, 0xFFA82E24);
        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_notice"), x + 10, y + 14, 28);
        ScrollText.draw(ms, ScrollText.Face.LABEL, title(hub, stage), x + 46, y + 14, 0xFF2A2118);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, body(hub, stage), x + 46, y + 30, w - 58, 10, 4, 0xFF4A3B2A);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, footer(stage), x + w - 12, y + h - 14, 0xFF8A6516);
    }

    private static String pageName(HubSection s, String id) {
        for (Object[] t : TOUR) {
            if (t[1] == s && t[2].equals(id)) {
                // Only tour pages get a capitalised id after the section label, so "lab" becomes
                // "Lab"; other ids give the section label alone.
                String p = id.substring(0, 1).toUpperCase() + id.substring(1);
                return s.label + " \u203a " + p;
            }
        }
        return s.label;
    }

    private static String title(ScrollHubScreen hub, String stage) {
        if ("DNA_ROLL".equals(stage)) return "Starter nature";
        if ("ASSIGN_FIRST_JUTSU".equals(stage)) return "Equip your first jutsu";
        if ("CLOSE_HUB".equals(stage)) return "Hub complete";
        // HUB_TABS and unknown stages name the current page, or "Your hub" before any page is
        // open.
        return hub.page() == null ? "Your hub" : pageName(hub.section(), hub.page().id());
    }

    private static String body(ScrollHubScreen hub, String stage) {
        if ("CLOSE_HUB".equals(stage)) return "You have the hub basics. Close it (the X, E or Esc) to continue into combat training.";
        if ("DNA_ROLL".equals(stage)) {
            // The pending-roll message takes priority over the not-done prompt, which takes
            // priority over the completion line.
            if (ShinobiTutorialClientState.getBoolean("pending_roll_active")) return "Your first nature roll is resolving. Stay in the hub and let the reveal finish.";
            if (!ShinobiTutorialClientState.getBoolean("starter_nature_done")) {
                boolean onLab = hub.page() != null && "lab".equals(hub.page().id());
                return (onLab ? "Roll your starter nature." : "Open " + "Bloodline \u203a Lab and roll your starter nature.") + " It is the first foundation of your shinobi build.";
            }
            return "Starter nature complete. Decoding, injection and recombination unlock after this tutorial.";
        }
        if ("ASSIGN_FIRST_JUTSU".equals(stage)) {
            String name = ShinobiTutorialClientState.getString("first_jutsu_label");
            return hub.section() != HubSection.JUTSU
                    ? "Before leaving the hub, open Jutsu \u203a Loadout and put your first move on the combat bar."
                    : "Click " + (name.isEmpty() ? "your first jutsu" : name) + ". It goes into slot 1 for the training fight.";
        }
        // Joins the tour explanation for the current page with a hint naming the page that
        // expected() returns; with no expected page, only the explanation is shown.
        Object[] here = hub.page() == null ? null : tourFor(hub.section(), hub.page().id());
        Object[] next = expected();
        String explain = here == null ? "This is your shinobi hub." : (String) here[3];
        return next == null ? explain : explain + " Next: open " + pageName((HubSection) next[0], (String) next[1]) + ".";
    }

    private static String footer(String stage) {
        // The waiting footer appears only while a DNA roll is pending; every stage except
        // CLOSE_HUB otherwise points at the highlight.
        if ("DNA_ROLL".equals(stage) && ShinobiTutorialClientState.getBoolean("pending_roll_active")) return "WAITING FOR THE ROLL";
        return "CLOSE_HUB".equals(stage) ? "CLOSE THE HUB" : "USE THE HIGHLIGHTED CONTROL";
    }
}
