package net.mcreator.iceeramen.gui.scroll.dungeon;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.client.dungeon.DungeonClientState;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * The dungeon vault reward on the leaf scroll: a ryo roll first, then one or
 * more treasure draws. Each roll is held to charge, then plays its strip from
 * {@code rolls/dungeon_N}. Shake, flash and reveal frames come from the draw's
 * kind; this just plays them.
 */
@OnlyIn(Dist.CLIENT)
public final class DungeonRewardScreen extends ScrollScreen {
    // --- Layout and strip geometry -----------------------------------------
    private static final int X = 40, Y = 26, W = 880, H = 488;
    private static final int FW = 160, FH = 136, SCALE = 2;
    private static final int STAGE_X = 60, STAGE_Y = 104, STAGE_W = 460, STAGE_H = 384;
    private static final int PANEL_X = 540, PANEL_W = 360;

    // --- Strip frame counts and playback rate -------------------------------
    private static final int CHARGE = 12;
    private static final int REVEAL = 24;
    private static final int FPS = 20;
    // Flute charge strip: idle frames first, then frames that build with the charge.
    private static final int FLUTE_IDLE = 4, FLUTE_BUILD = 24, FLUTE_FRAMES = 28;
    /** Idle flute flutter at rest, frames per second. */
    private static final int FLUTE_IDLE_FPS = 7;

    // --- Flow timing (ms) --------------------------------------------------
    private static final long END_FLICKER_MS = 250;
    private static final int RYO_COUNT_FROM = 8;
    /** Length of the ryo count-up. */
    private static final long COUNT_MS = 900;
    /** Time the hold button takes to fill. */
    private static final long CHARGE_MS = 1300;
    /** Time the charge takes to drain after letting go. */
    private static final long DRAIN_MS = 500;

    /** Accent colour for step labels and the current step. */
    private static final int VIOLET = 0xFF6A3A9A;
    /** Length of the jolt at the start of a play, ms. */
    private static final long IMPACT_MS = 320;
    /** Length of the flash over the stage, ms. */
    private static final long FLASH_MS = 140;
    /** Frames spent drawing icons off-screen to warm their caches. */
    private static final int WARM_FRAMES = 20;

    /** Result row spacing: a 50px row plus a 4px gap. */
    private static final int ROW_STEP = 54;

    private final DungeonReward reward;
    private int drawIndex;

    /**
     * Order of play: HOLD1, PLAY1, HOLD2, PLAY2, then HOLD2 and PLAY2 again for each further draw,
     * then END. Back can jump to END from any phase.
     */
    private enum Phase { HOLD1, PLAY1, HOLD2, PLAY2, END }

    private Phase phase = Phase.HOLD1;
    /**
     * Set at construction, so HOLD1's clock starts when the screen opens.
     */
    private long phaseAt = System.currentTimeMillis();
    private float charge;
    private boolean doneSent;
    /** Whether the strip textures have been bound once. */
    private boolean stripsLoaded;
    /** Frames already spent warming the item icons. */
    private int warmFrames;

    public DungeonRewardScreen(DungeonReward reward) {
        super(new StringTextComponent("Dungeon vault"));
        this.reward = reward;
    }

    public DungeonReward reward() {
        return reward;
    }

    private ResourceLocation strip(String name) {
        return new ResourceLocation("iceeramen:textures/gui/scroll/art/rolls/dungeon_"
                + reward.dungeonId + "/" + name + ".png");
    }

    private DungeonReward.Draw cur() { return reward.draw(drawIndex); }

    private int draws() { return reward.drawCount(); }

    private void go(Phase p) {
        // END pins drawIndex to the last draw, so the end stage shows the final reveal even when
        // Back jumps here early.
        if (p == Phase.END) drawIndex = draws() - 1;
        phase = p;
        phaseAt = System.currentTimeMillis();
        // Every phase starts with an empty charge, so a new hold never inherits the last one's
        // fill.
        charge = 0;
    }

    /** This phase's own clock: ms into the current phase. */
    private long playMs(long now) { return now - phaseAt; }

    /** The strip frame at FPS, clamped to the last reveal frame. */
    private int frame(long ms, int first) {
        // At 20 fps, 600 ms in gives frame 12. From 1150 ms on it stays on frame 23, the last
        // reveal frame.
        return (int) Math.min(REVEAL - 1, first + ms * FPS / 1000);
    }

    /** How long a play phase runs: its strip plus a short hold; a ryo draw
     *  also waits for its count-up to finish. */
    private long playLength(Phase p) {
        long strip1 = 1200;
        // PLAY1 runs max(1200, 1300) + 250 = 1550 ms. Its count-up starts 400 ms in and ends at
        // 1300 ms, before the phase ends.
        long count = p == Phase.PLAY1 ? Math.max(strip1, CHARGE_MS) : strip1;
        if (p == Phase.PLAY2 && cur().kind == DungeonReward.Kind.RYO) {
            // Example: a ryo draw whose showFrame is 12 reveals at 600 ms and counts until 1500
            // ms, so it runs 1500 + 250 = 1750 ms.
            count = Math.max(count, revealAt() + COUNT_MS);
        }
        return count + 250;
    }

    /** The flash's start frame: the shake window if the kind has one, else
     *  the reveal frame. */
    private int flashFrame() {
        DungeonReward.Kind k = cur().kind;
        // A kind whose shakeTo is below shakeFrom has no shake window, so the flash waits for the
        // reveal frame.
        return k.shakeTo >= k.shakeFrom ? k.shakeFrom : k.showFrame;
    }

    /** Ms into the draw when the item appears. */
    private long revealAt() {
        // Example: showFrame 12 at 20 fps gives 600 ms.
        return cur().kind.showFrame * 1000L / FPS;
    }

    private void afterDraw() {
        if (drawIndex + 1 < draws()) {
            drawIndex++;
            go(Phase.HOLD2);
        } else {
            go(Phase.END);
        }
    }

    /** The hold-charge strip's frame: idle flutter at rest, rising through
     *  the build frames as the charge fills. */
    private int fluteFrame(long t) {
        // Any charge at or below 0.02 counts as at rest. Example: t = 1000 gives (7000 / 1000) % 4
        // = idle frame 3.
        if (charge <= 0.02f) return (int) ((t * FLUTE_IDLE_FPS / 1000) % FLUTE_IDLE);
        // charge * 24 is capped at 23, so a full charge lands on frame 4 + 23 = 27, the last of
        // the 28.
        return FLUTE_IDLE + Math.min(FLUTE_FRAMES - FLUTE_IDLE - 1, (int) (charge * FLUTE_BUILD));
    }

    /** Ends a play phase once its length has passed. */
    private void advance(long now) {
        // Only play phases end by time. Hold phases end in holdArea, once the charge reaches 1.
        if ((phase == Phase.PLAY1 || phase == Phase.PLAY2) && playMs(now) >= playLength(phase)) {
            if (phase == Phase.PLAY1) go(Phase.HOLD2);
            else afterDraw();
        }
    }

    /** Cuts the current play short. */
    private void skip() {
        // Takes the same transitions as a play that runs out, so skipping never bypasses the next
        // hold.
        if (phase == Phase.PLAY1) go(Phase.HOLD2);
        else if (phase == Phase.PLAY2) afterDraw();
    }

    /** Back jumps to the end card first, then closes. */
    @Override
    protected void onBack() {
        if (phase != Phase.END) { go(Phase.END); return; }
        finish();
    }

    private void finish() {
        // Report first, then close. The close override also calls sendDone, and the doneSent flag
        // keeps the token to one send.
        sendDone();
        this.func_231175_as__();
    }

    private void sendDone() {
        if (!doneSent) {
            doneSent = true;
            DungeonNetwork.sendRewardDone(reward.token);
        }
    }

    /** Every exit path (close key included) reports the reward as done. */
    @Override
    public void func_231164_f_() {
        sendDone();
        super.func_231164_f_();
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    // --- Canvas --------------------------------------------------------------

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        long now = System.currentTimeMillis();

        warm(ui);
        // Runs before any drawing, so a play that has run its length never draws a frame past its
        // end.
        advance(now);

        ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
        ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);
        ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
        ScrollKit.scrollBody(ms, X, Y, W, H);

        ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                "DUNGEON VAULT \u00b7 " + reward.name().toUpperCase(Locale.ROOT)
                        + " \u00b7 " + reward.difficultyName().toUpperCase(Locale.ROOT),
                X + W / 2, Y + 16, VIOLET);
        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "Vault Reward", X + W / 2, Y + 29, 0xFF2A2118);
        int n = draws();
        String intro = n <= 1
                ? "Two rolls: your ryo first, then the vault's treasure. Everyone in the party claims their own."
                : "Your ryo first, then " + n + " draws from the vault's treasure. Everyone in the party claims their own.";
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, intro,
                X + W / 2, Y + 58, 0xFF4A3B2A);

        stage(ui, now);
        panel(ui, now);
    }

    /** First frames bind the strip textures and draw every icon off-screen at
     *  each size used, so they are cached before they show. */
    private void warm(ScrollUi ui) {
        if (!stripsLoaded) {
            stripsLoaded = true;
            TextureManager m = Minecraft.func_71410_x().func_110434_K();
            // Bound once on the first frame, so the reveal strips are loaded before any play needs
            // them.
            for (String s : new String[] {"charge", "ryo", "flute_charge"}) m.func_110577_a(strip(s));
            for (DungeonReward.Draw d : reward.draws) m.func_110577_a(strip(d.kind.reveal));
        }
        if (warmFrames < WARM_FRAMES) {
            warmFrames++;
            // Icon caches are keyed by size, so warm each size used.
            String ryo = ScrollIcons.set("cur_ryo");
            // 64 is the stage and item card, 40 the big ryo, 36 the result rows. These are drawn
            // at -4000 with alpha 1, so nothing visible appears.
            for (int size : new int[] {64, 40, 36}) {
                for (DungeonReward.Draw d : reward.draws) {
                    ScrollIcons.draw(ui.ms, ui.canvas, d.icon(), -4000, -4000, size, 0x01FFFFFF);
                }
                ScrollIcons.draw(ui.ms, ui.canvas, ryo, -4000, -4000, size, 0x01FFFFFF);
            }
        }
    }

    /** Jolt at the start of a play: strongest first, then easing off. */
    private static int impactJolt(long t, long now, int maxPx) {
        if (t < 0 || t >= IMPACT_MS) return 0;
        // With IMPACT_MS 320, the jolt is 4 px for the first 106 ms, 2 px until 213 ms, then 1 px,
        // each capped at maxPx. The sign flips every 40 ms.
        int px = Math.min(maxPx, t < IMPACT_MS / 3 ? 4 : t < IMPACT_MS * 2 / 3 ? 2 : 1);
        return ((now / 40) % 2 == 0 ? 1 : -1) * px;
    }

    /** The flash colour: one for the ryo roll, one per kind for vault draws. */
    private int flashRgb(Phase p) {
        // These colours keep the alpha byte at zero, so the stage flash can OR its own alpha in.
        if (p == Phase.PLAY1) return 0x00B070FF;
        switch (cur().kind) {
            case RYO: return 0x00FFD060;
            case CLAN_REROLL: return 0x00E03040;
            case ENHANCED_CLAN_REROLL: return 0x00FFC040;
            case ENHANCED_DNA: return 0x00FF70C0;
            case SEAL_STAGE1: return 0x009040FF;
            default: return 0x00C01030;
        }
    }

    private void stage(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        // The stage is one strip frame at SCALE: 160 x 2 by 136 x 2. sx works out to 60 + (460 -
        // 320) / 2 = 130.
        final int sw = 320, sh = 272;
        int sx = STAGE_X + (STAGE_W - sw) / 2, sy = 134;
        ScrollDraw.fill(ms, sx - 9, sy - 9, sw + 18, sh + 18, ScrollTheme.line(0xFF3A2E22));
        ScrollDraw.bevel(ms, sx - 7, sy - 7, sw + 14, sh + 14,
                0xFFF2D27A, 0xFFD4A83A, 0xFF9C7420, 0xFF5C420E);
        ScrollDraw.fill(ms, sx - 2, sy - 2, sw + 4, sh + 4, 0xFF100A14);

        long t = playMs(now);
        boolean holding = phase == Phase.HOLD1 || phase == Phase.HOLD2;
        // "dv.hold" must match the id holdArea gives its button, or the shake ignores mouse holds.
        boolean press = ui.held("dv.hold") || ui.keyHeld(GLFW.GLFW_KEY_SPACE)
                || ui.keyHeld(GLFW.GLFW_KEY_ENTER);
        // While held in a hold phase, the strip shakes, harder near full charge.
        int shake = 0;
        if (holding && press && charge > 0.05f) {
            // Above 0.85 charge the shake is 2 px, flipping every 50 ms. Otherwise it is 1 px,
            // flipping every 80 ms.
            int lvl = charge > 0.85f ? 2 : 1, per = lvl == 2 ? 50 : 80;
            shake = ((now / per) % 2 == 0 ? 1 : -1) * lvl;
        }
        boolean icon = false;
        int jolt = 0;
        switch (phase) {
            case HOLD1:
                ScrollStrip.draw(ms, strip("charge"), sx + shake, sy, sw, sh,
                        Math.round(charge * (CHARGE - 1)), FW, FH, CHARGE);
                break;
            case PLAY1: {
                jolt = impactJolt(t, now, 4);
                ScrollStrip.draw(ms, strip("ryo"), sx + jolt, sy, sw, sh,
                        frame(t, 0), FW, FH, REVEAL);
                break;
            }
            case HOLD2:
                ScrollStrip.draw(ms, strip("flute_charge"), sx + shake, sy, sw, sh,
                        fluteFrame(t), FW, FH, FLUTE_FRAMES);
                break;
            case PLAY2: {
                DungeonReward.Kind k = cur().kind;
                int f = frame(t, 0);
                jolt = f >= k.shakeFrom && f <= k.shakeTo
                        ? ((now / 60) % 2 == 0 ? 1 : -1) * k.shakePx : 0;
                // The start-of-play jolt wins where it is stronger than the kind's shake.
                int punch = impactJolt(t, now, 2);
                if (Math.abs(punch) > Math.abs(jolt)) jolt = punch;
                ScrollStrip.draw(ms, strip(k.reveal), sx + jolt, sy, sw, sh,
                        f, FW, FH, REVEAL);
                icon = f >= k.showFrame;
                break;
            }
            case END:
                ScrollStrip.draw(ms, strip(cur().kind.reveal), sx, sy, sw, sh,
                        REVEAL - 2 + (int) ((now / END_FLICKER_MS) % 2), FW, FH, REVEAL);
                icon = true;
                break;
        }
        if (icon) {
            int is = 64;
            ScrollIcons.draw(ms, ui.canvas, cur().icon(),
                    sx + jolt + FW - is / 2, sy + 104 - is / 2, is);
        }

        // The flash over the stage, fading in three steps; on a vault draw it
        // starts at the kind's flash frame.
        long ft = phase == Phase.PLAY2 ? t - flashFrame() * 1000L / FPS : t;
        if ((phase == Phase.PLAY1 || phase == Phase.PLAY2) && ft >= 0 && ft < FLASH_MS) {
            boolean two = phase == Phase.PLAY2;
            // Thirds of 140 ms are 46 and 93 ms. A vault draw's flash is fainter (72, 48, 24) than
            // the ryo roll's (0x90, 0x58, 0x28).
            int alpha = ft < FLASH_MS / 3 ? (two ? 72 : 0x90)
                    : ft < FLASH_MS * 2 / 3 ? (two ? 48 : 0x58)
                    : (two ? 24 : 0x28);
            ScrollDraw.fill(ms, sx, sy, sw, sh, (alpha << 24) | flashRgb(phase));
        }

        // Step chips under the stage: where we are in the roll sequence.
        int py = sy + sh + 16, n = draws();
        // 0 marks the ryo chip and 1 + drawIndex a vault draw. n + 1 lies past the last chip, so
        // on END every chip shows as done.
        int current = phase == Phase.END ? n + 1
                : phase == Phase.HOLD2 || phase == Phase.PLAY2 ? 1 + drawIndex : 0;
        String[] steps = new String[n + 1];
        steps[0] = "ROLL 1 \u00b7 RYO";
        for (int i = 0; i < n; i++) steps[i + 1] = n == 1 ? "ROLL 2 \u00b7 VAULT ITEM" : "ITEM " + (i + 1);
        // Chip widths plus an 18 px gap between each pair. The joining line is 12 px long and
        // starts 15 px left of the next chip.
        int total = (steps.length - 1) * 18;
        for (String s : steps) total += ScrollKit.chipWidth(s);
        int px = STAGE_X + (STAGE_W - total) / 2;
        for (int i = 0; i < steps.length; i++) {
            int cw = ScrollKit.chipWidth(steps[i]);
            if (i > 0) {
                ScrollDraw.hline(ms, px - 15, py + 7, 12, ScrollTheme.line(0xFF4A3B2A));
            }
            ScrollKit.chip(ms, px, py, steps[i], i < current ? 0xFFD4A83A : i == current ? VIOLET : ScrollTheme.pick(0xFFB4A68A, 0xFF5A4E3E));
            px += cw + 18;
        }
        // Skip is only offered while a play is running.
        boolean canSkip = phase == Phase.PLAY1 || phase == Phase.PLAY2;
        if (canSkip && ScrollWidgets.button(ui, "dv.skip",
                sx + sw - 60, sy + sh + 36, 60, 22, ScrollWidgets.QUIET, "SKIP", 0)) skip();
    }

    /** The ryo count-up: an ease-out from 0 to the target over COUNT_MS. */
    private long counted(long target, long sinceMs) {
        // A negative time returns 0, so a caller can pass a start offset and the count simply
        // waits.
        if (sinceMs <= 0) return 0;
        if (sinceMs >= COUNT_MS) return target;
        // Stepped in 60ms bins rather than smooth.
        double p = ((sinceMs / 60) * 60.0) / COUNT_MS;
        return Math.min(target, Math.round(target * (1.0 - Math.pow(1 - p, 2.0))));
    }

    // --- Panel ------------------------------------------------------------

    private void panel(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        final int x = PANEL_X, y = STAGE_Y, w = PANEL_W, h = STAGE_H;
        ScrollKit.document(ms, x, y, w, h);
        int ix = x + 16, iw = w - 32;
        long t = playMs(now);

        // The total is one ryo roll plus every vault draw.
        String rolls = " OF " + (1 + draws());
        switch (phase) {
            case HOLD1:
                heading(ms, ix, y + 14, "ROLL 1" + rolls, "Ryo");
                ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                        "The Four Violet Flames still hold the vault shut. Break them and the vault pays out your ryo.",
                        ix, y + 62, iw, 11, 4, 0xFF4A3B2A);
                holdArea(ui, ix, y + h - 70, iw, "HOLD TO BREAK THE FLAMES", Phase.PLAY1);
                break;
            case PLAY1: {
                heading(ms, ix, y + 14, "ROLL 1" + rolls, "Ryo");
                // The count starts 400 ms into the play. The amount is lit from the same moment.
                long shown = counted(reward.ryo, t - 400);
                bigRyo(ui, ix, y + 110, iw, shown, t >= 400);
                break;
            }
            case HOLD2:
                int head2 = earlierResults(ui, ix, y, iw);
                heading(ms, ix, head2, "ROLL " + (2 + drawIndex) + rolls, drawTitle());
                String line0 = drawIndex == 0
                        ? "Tayuya's demon flute lies in the open vault. Play it and see what answers."
                        : "The flute still has a note left in it. Play it again and see what else answers.";
                ScrollText.drawWrapped(ms, ScrollText.Face.BODY, line0,
                        ix, head2 + 48, iw, 11, 3, 0xFF4A3B2A);
                holdArea(ui, ix, y + h - 70, iw,
                        drawIndex == 0 ? "HOLD TO PLAY THE FLUTE" : "HOLD TO PLAY IT AGAIN", Phase.PLAY2);
                break;
            case PLAY2: {
                int head3 = earlierResults(ui, ix, y, iw);
                heading(ms, ix, head3, "ROLL " + (2 + drawIndex) + rolls, drawTitle());
                long revealAt = revealAt();
                DungeonReward.Draw d = cur();
                if (t < revealAt) {
                    // Nothing to show until the item appears on the stage.
                    ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                            "THE FLUTE PLAYS...", x + w / 2, head3 + 106, 0xFF6E5B42);
                } else if (d.kind == DungeonReward.Kind.RYO) {
                    // A ryo draw counts up from its own reveal, not from the start of the play.
                    bigRyo(ui, ix, head3 + 86, iw, counted(d.itemRyo, t - revealAt), true);
                } else {
                    itemCard(ui, ix, head3 + 66, iw, d);
                }
                break;
            }
            default: endCard(ui, x, y, w, h); break;
        }
    }

    /** The current draw's heading title, numbered when there are several draws. */
    private String drawTitle() {
        // With one draw the heading carries no number.
        return draws() <= 1 ? "Vault item" : "Vault item " + (drawIndex + 1) + " of " + draws();
    }

    /** The result row label for draw {@code index} (0-based). */
    private String drawStep(int index) {
        return draws() <= 1 ? "ROLL 2 \u00b7 VAULT ITEM"
                : "ROLL " + (2 + index) + " \u00b7 VAULT ITEM " + (index + 1);
    }

    private void ryoRow(ScrollUi ui, int x, int y, int w) {
        resultRow(ui, x, y, w, ScrollIcons.set("cur_ryo"), "ROLL 1 \u00b7 RYO",
                DungeonReward.ryoText(reward.ryo) + " Ryo", DungeonReward.Kind.RYO.where);
    }

    private void drawRow(ScrollUi ui, int x, int y, int w, int index) {
        DungeonReward.Draw d = reward.draw(index);
        resultRow(ui, x, y, w, d.icon(), drawStep(index), d.title(), d.kind.where);
    }

    /** Every result already won, stacked newest-last; returns the y of the
     *  next heading below them. */
    private int earlierResults(ScrollUi ui, int x, int y, int w) {
        ryoRow(ui, x, y + 14, w);
        for (int i = 0; i < drawIndex; i++) {
            drawRow(ui, x, y + 14 + (i + 1) * ROW_STEP, w, i);
        }
        // Example: with drawIndex 1, the rows sit at y + 14 and y + 68, the rule at y + 126, and
        // the next heading at y + 138.
        int rule = y + 14 + (drawIndex + 1) * ROW_STEP + 4;
        ScrollKit.dashedRule(ui.ms, x, rule, w);
        return rule + 12;
    }

    private void heading(MatrixStack ms, int x, int y, String step, String title) {
        ScrollText.draw(ms, ScrollText.Face.BODY, step, x, y, VIOLET);
        ScrollText.draw(ms, ScrollText.Face.TITLE, title, x, y + 12, 0xFF2A2118);
    }

    private void holdArea(ScrollUi ui, int x, int y, int w, String label, Phase next) {
        // The charge is refreshed every frame from the button. The stage reads it on the next
        // frame, since the panel draws after the stage.
        charge = ScrollWidgets.holdButton(ui, "dv.hold", x, y, w, 30,
                ScrollWidgets.SEAL, label, true, charge, CHARGE_MS, DRAIN_MS, frameMs);
        ScrollText.drawCentered(ui.ms, ScrollText.Face.BODY,
                "Or hold Space. Let go and the charge fades.", x + w / 2, y + 38, 0xFF6E5B42);
        // go() resets the charge to 0, so the next hold starts empty.
        if (charge >= 1f) go(next);
    }

    /** The ryo amount beside a ryo coin icon; lit once {@code settled}. */
    private void bigRyo(ScrollUi ui, int x, int y, int w, long amount, boolean settled) {
        MatrixStack ms = ui.ms;
        String text = DungeonReward.ryoText(amount);
        int is = 40;
        int tw = ScrollText.width(ScrollText.Face.TITLE, text);
        int total = is + 10 + tw;
        // The coin, a 10 px gap and the text are centred as one group. The coin sits 8 px above
        // the text baseline.
        int cx = x + (w - total) / 2;
        ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), cx, y - 8, is);
        ScrollText.draw(ms, ScrollText.Face.TITLE, text, cx + is + 10, y,
                settled ? 0xFF9C7420 : 0xFF6E5B42);
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "RYO", x + w / 2, y + 40, 0xFF4A3B2A);
    }

    /** The drawn item: its icon at 64px beside the wrapped title and where it goes. */
    private void itemCard(ScrollUi ui, int x, int y, int w, DungeonReward.Draw d) {
        MatrixStack ms = ui.ms;
        int h = 92;
        ScrollKit.cardSelected(ms, x, y, w, h, VIOLET);
        int is = 64;
        ScrollIcons.draw(ms, ui.canvas, d.icon(), x + 12, y + (h - is) / 2, is);
        // The text starts 12 + 64 + 12 = 88 px in and keeps a 10 px right margin.
        int tx = x + 12 + is + 12, tw = w - (tx - x) - 10;
        ScrollText.draw(ms, ScrollText.Face.BODY, "YOU DREW", tx, y + 14, VIOLET);
        int ny = y + 28;
        for (String line : ScrollText.wrap(ScrollText.Face.LABEL, d.title(), tw)) {
            ScrollText.draw(ms, ScrollText.Face.LABEL, line, tx, ny, 0xFF2A2118);
            ny += 14;
        }
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY, d.kind.where,
                tx, ny + 4, tw, 10, 2, 0xFF6E5B42);
    }

    /** A compact result row in a {@link ScrollKit#well} recess, for rolls
     *  already made. */
    private void resultRow(ScrollUi ui, int x, int y, int w,
                           String icon, String step, String title, String where) {
        MatrixStack ms = ui.ms;
        final int h = 50;
        ScrollKit.well(ms, x, y, w, h);
        int is = 36;
        // A 36 px icon in a 50 px row leaves 7 px above and below.
        ScrollIcons.draw(ms, ui.canvas, icon, x + 8, y + (h - is) / 2, is);
        int tx = x + 8 + is + 10, tw = w - (tx - x) - 8;
        ScrollText.draw(ms, ScrollText.Face.BODY, step, tx, y + 7, VIOLET);
        ScrollText.draw(ms, ScrollText.Face.LABEL, ScrollText.fit(ScrollText.Face.LABEL, title, tw), tx, y + 18, 0xFF2A2118);
        ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, where, tw), tx, y + 35, 0xFF6E5B42);
    }

    private void endCard(ScrollUi ui, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        int ix = x + 16, iw = w - 32;
        int n = draws();
        heading(ms, ix, y + 14, n <= 1 ? "BOTH ROLLS DONE" : "ALL " + (n + 1) + " ROLLS DONE", "Vault claimed");
        ScrollKit.stamp(ms, x + w - 92, y + 18, "CLAIMED", 0xFFA82E24);
        // Every roll, in sequence, newest last.
        int step = n <= 1 ? 58 : ROW_STEP;
        ryoRow(ui, ix, y + 66, iw);
        for (int i = 0; i < n; i++) drawRow(ui, ix, y + 66 + (i + 1) * step, iw, i);
        // Example: with n = 1 the note sits at y + 66 + 58 + 50 + 16 = y + 190, just below the
        // last 50 px row.
        int ty = y + 66 + n * step + 50 + 16;
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Continue to leave the hollow. You go back to where you entered the dungeon.",
                ix, ty, iw, 11, n <= 1 ? 3 : 2, 0xFF4A3B2A);
        if (ScrollWidgets.button(ui, "dv.continue", ix, y + h - 46, iw, 30,
                ScrollWidgets.LEAF_BTN, "CONTINUE", 0)) finish();
    }

    /** Opens each vault reward the server sent, in turn, once no other screen is up. */
    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(Dist.CLIENT)
    public static final class Watcher {
        private Watcher() {}

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.func_71410_x();
            if (event.phase == TickEvent.Phase.END && mc.field_71439_g != null && mc.field_71462_r == null
                    && DungeonClientState.peekReward() != null)
                mc.func_147108_a(new DungeonRewardScreen(DungeonReward.parse(DungeonClientState.pollReward())));
        }
    }
}
