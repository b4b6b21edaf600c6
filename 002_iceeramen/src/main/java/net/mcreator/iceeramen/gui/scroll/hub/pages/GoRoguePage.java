/*
 * Renders a hub page built around a hold-to-confirm button. It reads its data from the rogue state
 * compound in IceeMenuClientState on every frame. render must run each frame because it advances
 * the charge from the time elapsed between calls. A full charge moves the page from IDLE to SENT
 * and sends the GO_ROGUE action once. An outside call to betray() then starts REACT, and
 * watchServer returns the page to IDLE after the animation, after a timeout, or when a settled
 * state still names a village.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipNetwork;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipService;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * GO ROGUE hub page. Holding the button scratches the village headband in
 * step with the hold bar and sends the GO_ROGUE action; the right column
 * lays out the price, the cooldown and the consequences. The synced rogue
 * state from the server decides whether the betrayal went through.
 */
public final class GoRoguePage implements HubPage {
    /**
     * Path prefix for the strip textures; the lowercased village name plus ".png" or "_charge.png"
     * is appended to it.
     */
    private static final String ART = "iceeramen:textures/gui/scroll/art/rogue/";
    private static final int FRAME_W = 160;
    private static final int FRAME_H = 96;
    private static final int CHARGE_FRAMES = 12;
    private static final int REACT_FRAMES = 22;
    /**
     * At 14 fps the 22 reaction frames last 22 * 1000 / 14, about 1571 ms, which is the stamp
     * threshold in headband.
     */
    private static final int FPS = 14;
    /** Reaction animation length in milliseconds. */
    public static final long REACT_MS = 2271L;

    /**
     * Passed to holdButton together with the per-frame time delta.
     */
    private static final long FILL_MS = 1600;
    private static final long DRAIN_MS = 500;
    /**
     * After 20 seconds in SENT with no settled answer, watchServer gives up and returns to IDLE.
     */
    private static final long SENT_TIMEOUT_MS = 20_000;

    /**
     * IDLE moves to SENT when the button reaches full charge, SENT moves to REACT only through
     * betray(), and both SENT and REACT fall back to IDLE in watchServer.
     */
    private enum Phase { IDLE, SENT, REACT }
    private Phase phase = Phase.IDLE;
    /**
     * Hold progress from 0 to 1, drawn as a percentage and used to pick the charge frame.
     */
    private float charge;
    /**
     * Previous ui.now, used to measure the frame delta; zero means render has not run yet.
     */
    private long lastNow;
    private long phaseAt;
    /**
     * Compared by reference in watchServer, so any newer state object counts as a reply.
     */
    private CompoundNBT sentSnapshot;
    /**
     * Reference to the last state object seen, with the local time it was first rendered; the
     * cooldown counts down from that moment.
     */
    private CompoundNBT seenSnapshot;
    private long seenAt;
    // Village shown on the page; kept fixed while a betrayal is in progress.
    private String home = "";

    @Override public String id() { return "rogue"; }
    @Override public String label() { return "Go Rogue"; }
    @Override public String tip() { return "Betraying is paid and timed. You can never stay rogue."; }
    /**
     * The page is shown only while the server-sent state sets the "available" flag.
     */
    @Override public boolean visible() { return rogue().func_74767_n("available"); }

    private static CompoundNBT rogue() { return IceeMenuClientState.getRogue(); }

    /**
     * Charge is cleared only when idle, so reopening the page during SENT or REACT keeps the bar
     * full.
     */
    @Override public void onShow(ScrollHubScreen hub) { if (phase == Phase.IDLE) charge = 0; }

    /** Starts the reaction animation once the action has been sent;
     *  returns false in any other phase. */
    public boolean betray() {
        if (phase != Phase.SENT) return false;
        phase = Phase.REACT;
        phaseAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Capitalises the first letter and lowercases the rest, so "lEAF" becomes "Leaf"; an empty
     * string is returned as is because substring(0, 1) would throw on it.
     */
    private static String cap(String v) {
        return v.isEmpty() ? v : v.substring(0, 1).toUpperCase(Locale.ROOT) + v.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Whole hours only, minutes dropped: 90,000,000 ms is 25 h, giving "1D 1H"; a negative value
     * clamps to "0D 0H".
     */
    private static String clock(long ms) {
        long h = Math.max(0, ms) / 3_600_000L;
        return (h / 24) + "D " + (h % 24) + "H";
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // The first call assumes 16 ms; after that the delta is clamped to 1..100 ms, so a 500 ms
        // stall adds only 100 ms of charge.
        long frame = lastNow == 0 ? 16 : Math.max(1, Math.min(100, ui.now - lastNow));
        lastNow = ui.now;
        CompoundNBT r = rogue();
        String village = r.func_74779_i("village");
        // The name refreshes only while idle, so once the action is sent the page keeps naming the
        // old village even if the state changes.
        if (phase == Phase.IDLE || home.isEmpty()) home = village;
        // Runs before drawing, so a phase change from a server reply takes effect in this same
        // frame.
        watchServer(hub, r);

        if (home.isEmpty()) { noVillage(ms, x, y, w, r); return; }
        String name = cap(home);
        long price = r.func_74763_f("price");
        long ryo = r.func_74763_f("ryo");
        // The cooldown counts down from the moment this state snapshot arrived.
        if (r != seenSnapshot) {
            seenSnapshot = r;
            seenAt = System.currentTimeMillis();
        }
        // For example, with cooldownMs at 7,200,000 and the snapshot seen 600,000 ms ago,
        // 6,600,000 ms remain; the result never goes below zero.
        long waitMs = Math.max(0, r.func_74763_f("cooldownMs") - (System.currentTimeMillis() - seenAt));
        // The block reason matters only while idle; during SENT and REACT it is ignored.
        String block = phase == Phase.IDLE ? r.func_74779_i("blockedReason") : "";

        // ── left column: headband scene ───────────────────────────────
        final int lw = 340;
        ScrollText.draw(ms, ScrollText.Face.LABEL, "GO ROGUE", x, y, 0xFFA82E24);
        boolean rogueNow = phase == Phase.REACT;
        String state = rogueNow ? "ROGUE" : "SHINOBI OF " + name.toUpperCase(Locale.ROOT);
        ScrollKit.chip(ms, x + lw - ScrollKit.chipWidth(state), y - 2, state,
                rogueNow ? 0xFF7A1C16 : 0xFF3E7B4A);
        ScrollText.drawFit(ms, ScrollText.Face.TITLE, "Betray the " + name + " Village", x, y + 14, lw, 0xFF2A2118);

        int ay = y + 40, aw = 320, ah = 192;
        // Centers the 320 px art in the 340 px column, a 10 px inset.
        int ax = x + (lw - aw) / 2;
        // Backdrop panel, then the headband animation over it.
        ScrollDraw.fill(ms, x, ay, lw, ah + 8, ScrollTheme.paperTone(0xFFDCC9A0));
        ScrollDraw.frame(ms, x, ay, lw, ah + 8, 2, 0xFF3A2E22);
        headband(ms, ui, ax, ay + 4, aw, ah, ui.now);

        int my = ay + ah + 14;
        // Checked in order: reaction, pending send, charging (with "YOU HESITATE" when charge
        // remains but neither the button nor space is held), blocked, and then the default prompt.
        String meter = phase == Phase.REACT ? "THE HEADBAND IS SCRATCHED"
                : phase == Phase.SENT ? "THE KUNAI BITES..."
                : charge > 0 ? ((ui.held("rg.hold") || ui.keyHeld(GLFW.GLFW_KEY_SPACE)) ? "DRAWING THE KUNAI ACROSS" : "YOU HESITATE")
                : !block.isEmpty() ? "YOU CAN'T GO ROGUE NOW"
                : "HOLD TO SCRATCH YOUR HEADBAND";
        ScrollText.draw(ms, ScrollText.Face.LABEL, meter, x, my, block.isEmpty() ? 0xFF4A3B2A : 0xFF7A1C16);
        // Outside IDLE the bar is pinned at 100%.
        float shown = phase == Phase.IDLE ? charge : 1;
        ScrollText.drawRight(ms, ScrollText.Face.LABEL, Math.round(shown * 100) + "%", x + lw, my, 0xFF7A1C16);
        ScrollKit.bar(ms, x, my + 14, lw, 10, shown, 0xFFA82E24, 0x000000);

        int hy = my + 30;
        if (phase == Phase.IDLE) {
            boolean can = block.isEmpty();
            String label = can ? ("HOLD TO BETRAY " + name.toUpperCase(Locale.ROOT) + " \u00B7 " + HubData.fmt(price) + " RYO") : "BLOCKED";
            charge = ScrollWidgets.holdButton(ui, "rg.hold", x, hy, lw, 26, ScrollWidgets.SEAL,
                    label, can, charge, FILL_MS, DRAIN_MS, frame);
            // Leaving IDLE here means the packet goes out only once per full charge; the current
            // state object is kept so watchServer can spot the next one.
            if (can && charge >= 1) {
                phase = Phase.SENT;
                phaseAt = System.currentTimeMillis();
                sentSnapshot = r;
                // The action travels with the local client player's UUID.
                hub.send(new VillageLeadershipNetwork.ActionC2SPacket(
                        VillageLeadershipService.Action.GO_ROGUE,
                        Minecraft.func_71410_x().field_71439_g.func_110124_au()));
            }
        } else {
            // A disabled button at full charge with a zero delta; its return value is dropped, so
            // charge stays untouched.
            ScrollWidgets.holdButton(ui, "rg.hold", x, hy, lw, 26, ScrollWidgets.SEAL,
                    phase == Phase.SENT ? ("LEAVING " + name.toUpperCase(Locale.ROOT) + "...") : "YOU ARE ROGUE",
                    false, 1, FILL_MS, DRAIN_MS, 0);
        }

        // ── right column: price / consequences ────────────────────────
        int rx = x + lw + 12;
        int rw = w - lw - 12;
        // Each block returns its bottom y, and the next one starts 6 px lower.
        int ty = price(ms, ui, rx, y, rw, price, ryo, waitMs,
                r.func_74762_e("betrayals"), r.func_74763_f("capRyo"), r.func_74763_f("cooldownDays"), Math.max(1, r.func_74763_f("decayDays")),
                r.func_74762_e("multiplier"));
        // Days are clamped to at least 1 for the text; price() gets the raw cooldownDays, while
        // decayDays is clamped before the call.
        long days = Math.max(1, r.func_74763_f("cooldownDays"));
        ty = list(ms, rx, ty + 6, rw, "What happens", true, new String[]{
                "You pay " + HubData.fmt(price) + " Ryo and scratch your " + name + " headband.",
                "You must choose a new village right away. You can't stay rogue, and " + name + " is locked out.",
                "You travel to your new village. You can't go rogue again for " + days + " days."});
        ty = list(ms, rx, ty + 6, rw, "You leave behind", false, new String[]{
                "Your advisor seat or ANBU place in " + name + ", and any open removal votes.",
                "Your active village mission, and access to " + name + "'s village-owned mining facilities.",
                name + " shinobi can attack you now; your new villagemates can't."});
        if (!block.isEmpty()) {
            // If the lists run long, keep the notice inside the panel's bottom edge.
            int bh = ScrollText.wrappedHeight(ScrollText.Face.BODY, block, rw - 20, 10) + 12;
            // If the lists end at ty = 300, the panel bottom is at 310 and bh is 40, then by =
            // 270, so the notice overlaps the lists rather than spilling past the panel.
            int by = Math.min(ty + 6, y + h - bh);
            ScrollDraw.fill(ms, rx, by, rw, bh, ScrollTheme.pick(0xFFF6E2D8, 0xFF40261F));
            ScrollDraw.frame(ms, rx, by, rw, bh, 2, 0xFFC8705A);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, block, rx + 10, by + 7, rw - 20, 10, 3, 0xFF6A2A1E);
        }
    }

    private void headband(MatrixStack ms, ScrollUi ui, int x, int y, int w, int h, long now) {
        String v = home.toLowerCase(Locale.ROOT);
        if (phase == Phase.REACT) {
            // Time elapsed since betray() switched to REACT.
            long e = System.currentTimeMillis() - phaseAt;
            // For example, e = 500 gives frame 7; the index is capped at 21, so the last frame
            // holds once the strip finishes.
            int f = (int) Math.min(REACT_FRAMES - 1, e * FPS / 1000);
            ScrollStrip.draw(ms, new ResourceLocation(ART + v + ".png"), x, y, w, h, f, FRAME_W, FRAME_H, REACT_FRAMES);
            // White flash fading out over the first 300 ms of the reaction.
            if (e < 300) ScrollDraw.fill(ms, x, y, w, h,
                    ScrollPalette.withAlpha(0xFFFFFAF0, (int) (230f * (1f - e / 300f))));
            if (e >= 1571) { // stamp once the scratch has played out
                String s = "MISSING-NIN";
                int sw = ScrollText.width(ScrollText.Face.LABEL, s) + 10;
                ScrollKit.stamp(ms, x + w - sw - 10, y + h - 26, s, 0xFF7A1C16);
            }
            return;
        }
        // The charge frame follows the hold; the art shakes harder as the cut deepens.
        float c = phase == Phase.SENT ? 1f : charge;
        // Bands: above 0.85 is level 3, above 0.5 is level 2, above 0.05 is level 1; a charge of
        // 0.6 gives level 2.
        int lvl = c > 0.85f ? 3 : c > 0.5f ? 2 : c > 0.05f ? 1 : 0;
        int shake = 0;
        if (lvl > 0 && (phase == Phase.SENT || ui.held("rg.hold") || ui.keyHeld(GLFW.GLFW_KEY_SPACE))) {
            long step = lvl == 3 ? 50 : 80;
            // The offset flips sign every 50 ms at level 3 and every 80 ms otherwise, with
            // amplitude lvl px; for example, now = 170 at step 80 gives 2, which is even, so the
            // offset is +lvl.
            shake = (now / step % 2 == 0 ? 1 : -1) * lvl;
        }
        // Maps charge onto the 12 frames: 0.5 gives round(5.5) = 6, and 1 gives the last frame,
        // 11.
        int f = Math.round(c * (CHARGE_FRAMES - 1));
        ScrollStrip.draw(ms, new ResourceLocation(ART + v + "_charge.png"), x + shake, y, w, h, f,
                FRAME_W, FRAME_H, CHARGE_FRAMES);
    }

    private int price(MatrixStack ms, ScrollUi ui, int x, int y, int w,
                      long price, long ryo, long waitMs, int betrayals, long capRyo, long days, long decayDays, int multiplier) {
        // Multiplier 2 reads "Doubles", above 2 names the factor, and 1 or less reads "Stays the
        // same".
        String rise = multiplier == 2 ? "Doubles"
                : multiplier > 2 ? ("Multiplies by " + multiplier) : "Stays the same";
        String note = rise + " with each betrayal, up to " + HubData.fmt(capRyo)
                + ". It drops back a step for every " + decayDays + " days you stay loyal.";
        int nh = ScrollText.wrappedHeight(ScrollText.Face.BODY, note, w - 20, 10);
        // Fixed parts (44 for the header and price row, 8, 16 for the cooldown row, 6) surround
        // the wrapped note; a 20 px note makes the box 94 px tall.
        int h = 44 + nh + 8 + 16 + 6;
        ScrollKit.washi(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF7A1C16);
        ScrollDraw.fill(ms, x, y, w, 4, 0xFF7A1C16);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "THE PRICE", x + 10, y + 9, 0xFF6E5B42);
        int py = y + 24;
        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), x + 10, py, 20);
        ScrollText.draw(ms, ScrollText.Face.TITLE, HubData.fmt(price) + " RYO", x + 36, py, 0xFF7A1C16);
        ScrollText.drawRight(ms, ScrollText.Face.LABEL, "YOU HAVE " + HubData.fmt(ryo),
                x + w - 10, py + 6, ryo < price ? 0xFF7A1C16 : 0xFF3E7B4A);
        int ny = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, note, x + 10, py + 24, w - 20, 10, 0, 0xFF4A3B2A);
        ScrollKit.dashedRule(ms, x + 10, ny + 3, w - 20);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "COOLDOWN", x + 10, ny + 10, 0xFF6E5B42);
        // An active cooldown shows the time left; otherwise the text shows the length of the next
        // cooldown, worded by whether any betrayals are already counted.
        String cd = waitMs > 0 ? (clock(waitMs) + " LEFT")
                : betrayals > 0 ? (days + " DAYS AFTER THIS") : ("READY \u00B7 THEN " + days + " DAYS");
        int cw = ScrollKit.chipWidth(cd);
        if (waitMs > 0) ScrollKit.chip(ms, x + w - 10 - cw, ny + 8, cd, 0xFF7A1C16);
        else ScrollKit.paperChip(ms, x + w - 10 - cw, ny + 8, cd, 0xFF6E5B42, 0xFF2A2118);
        return y + h;
    }

    private int list(MatrixStack ms, int x, int y, int w, String title, boolean numbered, String[] rows) {
        // Text width leaves 10 px padding on each side plus 16 px for the number or bullet marker.
        int tw = w - 20 - 16;
        int h = 26;
        // The card height is measured with the same wrap width and 4 px row gap that the drawing
        // loop uses, so the card fits the drawn rows.
        for (String row : rows) h += ScrollText.wrappedHeight(ScrollText.Face.BODY, row, tw, 10) + 4;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, title.toUpperCase(Locale.ROOT), x + 10, y + 8, 0xFF6E5B42);
        int ry = y + 24;
        for (int i = 0; i < rows.length; i++) {
            if (numbered) {
                ScrollDraw.fill(ms, x + 10, ry - 1, 11, 11, 0xFF7A1C16);
                ScrollText.drawCentered(ms, ScrollText.Face.BODY, String.valueOf(i + 1), x + 16, ry + 1, 0xFFFBF3E4);
            } else {
                ScrollDraw.fill(ms, x + 12, ry + 2, 5, 5, 0xFF7A1C16);
            }
            // drawWrapped returns the y below the text, and the next row starts 4 px under it.
            ry = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, rows[i], x + 26, ry, tw, 10, 0, 0xFF4A3B2A) + 4;
        }
        return y + h;
    }

    private void noVillage(MatrixStack ms, int x, int y, int w, CompoundNBT r) {
        ScrollKit.card(ms, x, y, w, 60);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Not in a village", x + 12, y + 10, 0xFF2A2118);
        // Shows the server's block reason when there is one, or a generic line otherwise.
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                r.func_74779_i("blockedReason").isEmpty() ? "You are not in a village."
                        : r.func_74779_i("blockedReason"),
                x + 12, y + 28, w - 24, 10, 2, 0xFF4A3B2A);
    }

    /** Ends the reaction animation a while after it finishes. While the action
     *  is pending, a fresh settled state that still names a village, or a
     *  timeout, returns the page to idle and shows the block reason as a toast. */
    private void watchServer(ScrollHubScreen hub, CompoundNBT r) {
        // REACT ends 4 s after REACT_MS, about 6.3 s after betray(), and resets the charge.
        if (phase == Phase.REACT && System.currentTimeMillis() - phaseAt > REACT_MS + 4000) {
            phase = Phase.IDLE; charge = 0; return;
        }
        if (phase != Phase.SENT) return;
        boolean timedOut = System.currentTimeMillis() - phaseAt > SENT_TIMEOUT_MS;
        // A different, no longer pending state that still names a village means the server settled
        // without moving the player out.
        boolean fresh = r != sentSnapshot && !r.func_74767_n("pending") && !r.func_74779_i("village").isEmpty();
        if (fresh || timedOut) {
            phase = Phase.IDLE;
            charge = 0;
            String why = r.func_74779_i("blockedReason");
            // An empty block reason falls back to a message pointing the player to chat.
            hub.toast(ScrollIcons.set("act_lock"),
                    why.isEmpty() ? "You are still in your village. The reason is in chat." : why);
        }
    }
}
