/*
 * Draws a fixed-size card in the top-right corner after the whole game overlay has rendered, but
 * only while the client state holds an active chunin event snapshot, the client player exists and
 * the settings flag field_74319_N is off. It formats the phase and remaining time with the event
 * screen's helpers, picks one status line from the snapshot, and ends with a centered F8 keycap
 * hint row.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.exams.LoreChuninEventClientSnapshot;
import net.mcreator.iceeramen.client.exams.LoreChuninEventClientState;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Top-right exam HUD card showing the active chunin event's phase, timer and status.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LoreChuninEventHudOverlay {
    private LoreChuninEventHudOverlay() {}

    @SubscribeEvent
    public static void render(RenderGameOverlayEvent.Post event) {
        // Post fires once per overlay element, so keeping only ALL draws the card once per frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        LoreChuninEventClientSnapshot snapshot = LoreChuninEventClientState.getSnapshot();
        if (snapshot == null || !snapshot.isActive() || minecraft == null || minecraft.field_71439_g == null
                || minecraft.field_71474_y.field_74319_N) return;

        int w = 280;
        int h = 58;
        // The card's right edge sits 8 px inside the scaled window width; a width of 480 gives x =
        // 480 - 280 - 8 = 192.
        int x = minecraft.func_228018_at_().func_198107_o() - w - 8;
        int y = 36;
        MatrixStack ms = event.getMatrixStack();
        ScrollHud.card(ms, x, y, w, h, -2840518, 1.0f);
        String stage = LoreChuninEventScreen.phaseLabel(snapshot.phase) + "  " + LoreChuninEventScreen.time(LoreChuninEventClientState.remainingSeconds());
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
                ScrollText.fit(ScrollText.Face.LABEL, stage, w - 20), x + w / 2, y + 10, -6523872);
        // A required ready check wins over everything; the duel line needs both the TOURNAMENT
        // phase and canAct; otherwise the team id is shown 1-based (0 becomes TEAM 1), and any
        // negative id shows "?".
        String state = snapshot.readyRequired
                ? "READY VS " + snapshot.opponent + " | " + snapshot.attempt + "/3"
                : "TOURNAMENT".equals(snapshot.phase) && snapshot.canAct
                ? "DUEL VS " + snapshot.opponent
                : "TEAM " + (snapshot.teamId < 0 ? "?" : Integer.valueOf(snapshot.teamId + 1))
                + " | HEAVEN " + (snapshot.heaven ? "YES" : "NO")
                + " | EARTH " + (snapshot.earth ? "YES" : "NO");
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, state, w - 18), x + w / 2, y + 28, -14016232);
        // Keycap and hint text are centered together as one row.
        String hint = "EXAM TEAMS / BRACKET / SCROLLS";
        // The keycap is at least 11 px wide, else the F8 text width plus 6 px of padding.
        int capW = Math.max(11, ScrollText.width(ScrollText.Face.BODY, "F8") + 6);
        int hintW = capW + 5 + ScrollText.width(ScrollText.Face.BODY, hint);
        int hx = x + (w - hintW) / 2;
        ScrollKit.keycap(ms, hx, y + 40, "F8");
        ScrollText.draw(ms, ScrollText.Face.BODY, hint, hx + capW + 5, y + 42, -9544894);
    }
}
