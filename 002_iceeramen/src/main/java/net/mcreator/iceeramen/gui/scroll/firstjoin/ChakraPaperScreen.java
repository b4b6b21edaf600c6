/*
 * Runs the first-join chakra paper as a client-side state machine that moves from HOLD to SENT to
 * REACT and then RESULT. Holding the channel bar raises the charge, and a full charge sends the
 * starter-nature roll request to the server. acceptReveal stores the server's reveal, marks the
 * roll as done in FirstJoinFlow and starts the nature's reaction strip. After the strip finishes,
 * the result view shows the nature, the paper's reaction, the nature's first jutsu and the rolled
 * odds. renderCanvas draws the unfurling scroll around whichever view the current phase selects.
 */
package net.mcreator.iceeramen.gui.scroll.firstjoin;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.RevealSink;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The nature screen: a scroll (parchment + rollers) showing the chakra paper.
 * The paper is drawn from frame strips (a charging aura while you hold, the
 * nature's own reaction strip once the roll is revealed); the nature guide sits
 * to the right. One HOLD-TO-CHANNEL bar at the bottom. Result: the revealed
 * nature's icon with an AWAKENED stamp, and that nature's first jutsu.
 */
@OnlyIn(Dist.CLIENT)
public final class ChakraPaperScreen extends ScrollScreen implements RevealSink {

    /**
     * HOLD lasts until the charge is full. SENT waits for a reveal or for a 15-second timeout that
     * returns to HOLD. REACT plays the strip, and RESULT stays until the player enters the world.
     */
    private enum Phase { HOLD, SENT, REACT, RESULT }

    // Size of one frame in the paper's frame strips.
    private static final int FRAME_W = 112;
    private static final int FRAME_H = 120;
    /**
     * Folder prefix for base.png, aura.png and a reaction strip named after each nature id.
     */
    private static final String ART = "iceeramen:textures/gui/scroll/art/chakra_paper/";

    // How the paper reacts to each nature, shown in the guide and the result.
    private static final String[][] REACTIONS = {
            {"fire", "It catches and burns away"},
            {"wind", "It splits clean in two"},
            {"lightning", "It crackles and crumples"},
            {"earth", "It cracks and crumbles to dust"},
            {"water", "It soaks through and drips"},
    };

    /**
     * Set once at construction and used only to time the unfurl animation.
     */
    private final long openedAt = System.currentTimeMillis();
    private Phase phase = Phase.HOLD;
    /**
     * Hold progress kept between frames; the hold is complete once it reaches 1f.
     */
    private float charge;
    private long sentAt;
    private long reactAt;
    /**
     * Stays null until acceptReveal runs. RESULT can only follow REACT, which is set after this
     * field, so result() can read it.
     */
    private CompoundNBT reveal;

    public ChakraPaperScreen() { super(new StringTextComponent("Chakra paper")); }

    /**
     * An unknown id gives an empty string, so the guide row shows no reaction text.
     */
    private static String reaction(String id) {
        for (String[] r : REACTIONS) if (r[0].equals(id)) return r[1];
        return "";
    }

    /**
     * The count both clamps the strip's frame index and sets how long REACT lasts.
     */
    private static int frames(String id) {
        switch (id) {
            case "wind": return 16;
            case "lightning": return 18;
            default: return 20;
        }
    }

    @Override
    public boolean acceptReveal(CompoundNBT r) {
        // A reveal of any other type is refused and leaves the screen unchanged.
        if (!"starter_nature".equals(r.func_74779_i("type"))) return false;
        reveal = r;
        // This makes needsNature() false so the tick handler does not reopen the paper. The stored
        // seed stops showStarterReveal from reopening it for the same reveal.
        FirstJoinFlow.rolledThisSession = true;
        FirstJoinFlow.shownSeed = r.func_74763_f("seed");
        // REACT can start from HOLD or SENT. showStarterReveal calls this right after opening a
        // fresh screen, so the hold step can be skipped.
        phase = Phase.REACT;
        reactAt = System.currentTimeMillis();
        return true;
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        // Leave the screen once the nature roll is no longer needed.
        if (phase == Phase.HOLD && !FirstJoinFlow.needsNature() && field_230706_i_ != null) {
            field_230706_i_.func_147108_a(null);
        }
    }

    /** Going back closes the paper only before the hold has resolved. */
    @Override
    protected void onBack() { if (phase == Phase.HOLD) field_230706_i_.func_147108_a(null); }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        long now = ui.now;
        // A fixed 640x420 panel is centred on a 960x540 canvas, giving x = 160 and y = 60.
        int w = 640;
        int h = 420;
        int x = (960 - w) / 2;
        int y = (540 - h) / 2;
        // The scroll unfurls from the middle in steps: the rollers open
        // to either side, revealing the full parchment.
        float t = Math.min(1f, (now - openedAt) / 500f);
        // t rises from 0 to 1 over 500 ms and is snapped to sixths. At 100 ms, t = 0.2 and
        // ceil(1.2) = 2, so shown = round(420*2/6) = 140 px. The band never drops below 8 px.
        int shown = Math.max(8, Math.round(h * (float) Math.ceil(t * 6f) / 6f));
        int top = y + (h - shown) / 2;
        ScrollKit.roller(ms, x - 10, top - 16 + 4, w + 20);
        ScrollKit.roller(ms, x - 10, top + shown - 4, w + 20);
        // Everything drawn until popClip is limited to the unrolled band, so the push and the pop
        // must stay paired.
        ui.pushClip(x, top, w, shown);
        // Drop shadow offset by 3 px under the parchment.
        ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);
        ScrollKit.scrollBody(ms, x, y, w, h);

        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "The Chakra Paper",
                x + w / 2, y + 18, -14016232);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                phase == Phase.RESULT ? "Your nature has awakened."
                        : "Channel your chakra into the paper. It reacts to your nature.",
                x + w / 2, y + 44, -11912406);

        // In RESULT the paper, guide and hold bar are not drawn at all.
        if (phase == Phase.RESULT) {
            result(ui, x, y, w, h, now);
        } else {
            paper(ui, x + 40, y + 70, now);
            guide(ui, x + 320, y + 72, 280);
            hold(ui, x + 40, y + h - 48, w - 80);
        }
        ui.popClip();
    }

    /** The paper: shaking with an aura while you charge (from frame strips),
     *  then the nature's reaction strip once the reveal arrives. */
    private void paper(ScrollUi ui, int x, int y, long now) {
        MatrixStack ms = ui.ms;
        int scale = 2;
        int pw = FRAME_W * scale;
        int ph = FRAME_H * scale;

        if (phase == Phase.REACT && reveal != null) {
            String id = reveal.func_74779_i("result_id");
            int n = frames(id);
            // The strip plays at 14 frames per second and stops on its last frame. Wind's 16
            // frames take 16*1000/14 = 1142 ms.
            int f = Math.min(n - 1, (int) (((now - reactAt) * 14L) / 1000L));
            ScrollStrip.draw(ms, new ResourceLocation(ART + id + ".png"),
                    x, y, pw, ph, f, FRAME_W, FRAME_H, n);
            // With the 700 ms pause on the last frame, wind switches at about 1842 ms. The change
            // happens inside drawing, so the result appears on the next frame.
            if (now - reactAt > n * 1000L / 14L + 700L) phase = Phase.RESULT;
            return;
        }
        // Once sent, the paper stays fully charged while waiting for the server.
        float c = phase == Phase.SENT ? 1f : charge;
        // The shake reaches up to 2 px at full charge (c*2) and is zero below 0.05 so an idle
        // paper stays still.
        int shake = c > 0.05f ? (int) Math.round(Math.sin(now / 35.0) * (c * 2)) : 0;
        ScrollDraw.image(ms, new ResourceLocation(ART + "base.png"),
                x + shake, y, pw, ph, 0, 0, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
        if (c > 0.05f) {
            // The eight aura frames advance every 90 ms by wall time, independent of the charge.
            int f = (int) ((now / 90L) % 8L);
            // Opacity starts at 25% and becomes full from c = 0.75. At c = 0.5 it is
            // round(255*0.75) = 191, packed as the alpha over white.
            int alpha = Math.round(255f * Math.min(1f, 0.25f + c));
            ScrollStrip.drawTinted(ms, new ResourceLocation(ART + "aura.png"),
                    x + shake, y, pw, ph, f, FRAME_W, FRAME_H, 8, (alpha << 24) | 0xFFFFFF);
        }
    }

    private void guide(ScrollUi ui, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        ScrollText.draw(ms, ScrollText.Face.LABEL, "What the paper shows", x, y, -14016232);
        int ry = y + 20;
        for (ShinobiRollService.NatureDefinition n : ShinobiRollService.getNatureDefinitions()) {
            ScrollKit.well(ms, x, ry, w, 40);
            // Icon paths without a namespace get the iceeramen namespace. The result and
            // first-jutsu icons apply the same rule.
            String icon = n.getIconItemPath().indexOf(':') >= 0 ? n.getIconItemPath() : "iceeramen:" + n.getIconItemPath();
            ScrollIcons.draw(ms, ui.canvas, icon, x + 6, ry + 6, 28);
            ScrollText.draw(ms, ScrollText.Face.LABEL, n.getDisplayName(), x + 42, ry + 6, -14016232);
            ScrollText.draw(ms, ScrollText.Face.BODY, reaction(n.getId()), x + 42, ry + 22, -11912406);
            ScrollText.drawRight(ms, ScrollText.Face.LABEL, odds(n.getChancePercent()),
                    x + w - 8, ry + 14, -9544894);
            // Rows are 46 px apart: a 40 px well plus a 6 px gap.
            ry += 46;
        }
    }

    private static String odds(double p) {
        // Whole values drop the decimals, so 25.0 prints as "25%". Others get one decimal with a
        // '.' separator, so 12.5 prints as "12.5%".
        return p == Math.floor(p) ? (long) p + "%" : String.format(Locale.ROOT, "%.1f%%", p);
    }

    private void hold(ScrollUi ui, int x, int y, int w) {
        if (phase == Phase.HOLD) {
            // The widget returns the updated charge, and it is stored back for the next frame.
            charge = ScrollWidgets.holdButton(ui, "paper.hold", x, y, w, 28, ScrollWidgets.SEAL,
                    "HOLD TO CHANNEL CHAKRA", true, charge, 1400L, 700L, frameMs);
            // The phase switch stops this branch after one pass, so the roll request is sent only
            // once per hold.
            if (charge >= 1f) {
                phase = Phase.SENT;
                sentAt = System.currentTimeMillis();
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollStarterNatureC2SPacket());
            }
        } else {
            // Outside HOLD the bar is drawn disabled and full. During REACT its label is just
            // "...".
            ScrollWidgets.holdButton(ui, "paper.hold", x, y, w, 28, ScrollWidgets.SEAL,
                    phase == Phase.SENT ? "THE PAPER IS READING YOUR CHAKRA..." : "...",
                    false, 1f, 1400L, 700L, 0L);
            // After the timeout the charge is reset, so the player must hold the whole bar again.
            if (phase == Phase.SENT && System.currentTimeMillis() - sentAt > 15000L) {
                phase = Phase.HOLD; // server did not answer; let them try again
                charge = 0f;
            }
        }
    }

    private void result(ScrollUi ui, int x, int y, int w, int h, long now) {
        MatrixStack ms = ui.ms;
        String id = reveal.func_74779_i("result_id");
        ShinobiRollService.NatureDefinition nature = null;
        // The loop has no break, so with duplicate ids the last matching definition wins.
        for (ShinobiRollService.NatureDefinition n : ShinobiRollService.getNatureDefinitions()) {
            if (n.getId().equals(id)) nature = n;
        }
        int cx = x + w / 2;
        int cy = y + 120;
        // Rays slowly turning around the revealed nature's icon.
        for (int a = 0; a < 360; a += 20) {
            // There are 18 rays, 20 degrees apart, turning 1 degree every 60 ms. The offset wraps
            // at 20, so the pattern repeats without a jump.
            double r = Math.toRadians(a + ((now / 60L) % 20));
            ScrollDraw.line(ms, cx + (int) (Math.cos(r) * 40), cy + (int) (Math.sin(r) * 40),
                    cx + (int) (Math.cos(r) * 62), cy + (int) (Math.sin(r) * 62),
                    2, 0, ScrollPalette.withAlpha(-2840518, 160));
        }
        // Ids missing from the definitions fall back to the icon and display name carried in the
        // reveal.
        String icon = nature == null ? reveal.func_74779_i("icon") : nature.getIconItemPath();
        ScrollIcons.draw(ms, ui.canvas, icon.indexOf(':') >= 0 ? icon : "iceeramen:" + icon, cx - 32, cy - 32, 64);
        ScrollKit.stamp(ms, cx + 26, cy + 18, "AWAKENED", -5755356);
        String name = nature == null ? reveal.func_74779_i("display") : nature.getDisplayName();
        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, name + " Release", cx, cy + 74, -14016232);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                "The paper: " + reaction(id).toLowerCase(Locale.ROOT) + ".", cx, cy + 102, -11912406);

        // The nature's first jutsu: the first one that uses the nature's first extra unlock.
        JutsuRequirement first = null;
        // With no nature or no extra unlocks, no first-jutsu box is drawn.
        if (nature != null && !nature.getExtraUnlocks().isEmpty()) {
            String unlock = nature.getExtraUnlocks().get(0);
            for (JutsuRequirement r : JutsuRequirementRegistry.all().values()) {
                for (JutsuRequirement.UnlockRequirement u : r.getUseUnlocks()) {
                    // The null check keeps the earliest match in the registry's iteration order,
                    // even though the loops keep scanning.
                    if (unlock.equals(u.getId()) && first == null) first = r;
                }
            }
        }
        int fy = cy + 120;
        if (first != null) {
            String path = IceeMenuClientState.getJutsuIconTexturePath(first);
            int bw = 240;
            ScrollKit.well(ms, cx - bw / 2, fy, bw, 40);
            // A jutsu without an icon path passes null to the icon drawer.
            ScrollIcons.draw(ms, ui.canvas, path == null ? null : (path.indexOf(':') >= 0 ? path : "iceeramen:" + path),
                    cx - bw / 2 + 6, fy + 5, 30);
            ScrollText.draw(ms, ScrollText.Face.BODY, "YOUR FIRST JUTSU", cx - bw / 2 + 44, fy + 7, -9544894);
            ScrollText.draw(ms, ScrollText.Face.LABEL, first.getDisplayName(), cx - bw / 2 + 44, fy + 19, -14016232);
        }
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                "One of five natures \u00b7 " + odds(reveal.func_74769_h("chance_percent")) + " chance",
                cx, fy + 50, -9544894);

        // Clicking closes the screen. In RESULT this is the only exit, because onBack ignores the
        // phase.
        if (ScrollWidgets.button(ui, "paper.enter", cx - 100, y + h - 44, 200, 26,
                ScrollWidgets.SEAL, "ENTER THE WORLD", 0)) {
            field_230706_i_.func_147108_a(null);
        }
    }
}
