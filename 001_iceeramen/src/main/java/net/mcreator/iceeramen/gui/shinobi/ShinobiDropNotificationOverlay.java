/*
 * Draws a column of slide-in drop panels on the HUD from the entries held by
 * ShinobiDropNotificationClientState. render runs once the whole overlay has drawn and returns
 * early on its guard checks. It then applies ShinobiFixedGuiTransform, so every coordinate below
 * is in that transform's design space. Each entry's age sets its horizontal position through
 * computeX. renderEntry lays out the text, using helpers that fill in defaults and shorten lines
 * to fit the panel.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ShinobiDropNotificationOverlay {
    private static final int PANEL_W = 232;
    private static final int PANEL_H = 46;
    private static final int PANEL_GAP = 6;
    private static final int RIGHT_MARGIN = 12;
    private static final int OFFSCREEN_GAP = 28;
    /**
     * Vertical center of the stacked column; topY below centers the whole stack on this value.
     */
    private static final int CENTER_Y = 256;
    private ShinobiDropNotificationOverlay() {
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Only the ALL element's post event draws, so the panels appear once per frame rather than
        // once per HUD element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
            return;
        // Chat may stay open over the panels; any other screen suppresses them.
        if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
            return;
        List<ShinobiDropNotificationClientState.Entry> entries = ShinobiDropNotificationClientState.getEntries();
        if (entries.isEmpty())
            return;
        MatrixStack ms = event.getMatrixStack();
        // All early exits sit above this push and the matching pop ends the method, so a return
        // added between them would leave the stack unbalanced.
        ms.func_227860_a_();
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(minecraft);
        transform.apply(ms);
        long nowMs = System.currentTimeMillis();
        // screenRight goes through transform.designX so it shares units with the transform applied
        // to ms; for a right edge of 480, targetX is 236 and offscreenX is 508.
        int screenRight = (int) Math.round(transform.designX(minecraft.func_228018_at_().func_198107_o()));
        int targetX = screenRight - PANEL_W - RIGHT_MARGIN;
        int offscreenX = screenRight + OFFSCREEN_GAP;
        // Three entries give 3*46 + 2*6 = 150 units of height, so topY is 256 - 75 = 181 and rows
        // start at 181, 233 and 285; max keeps the gap count at zero for a single entry.
        int totalHeight = entries.size() * PANEL_H + Math.max(0, entries.size() - 1) * PANEL_GAP;
        int topY = CENTER_Y - totalHeight / 2;
        int row = 0;
        // Newest entry is drawn at the top
        for (int i = entries.size() - 1; i >= 0; i--) {
            ShinobiDropNotificationClientState.Entry entry = entries.get(i);
            // Clamped at zero so a clock step backwards holds the panel offscreen at the start of
            // its slide-in instead of feeding a negative age.
            long age = Math.max(0L, nowMs - entry.bornMs);
            renderEntry(ms, computeX(age, targetX, offscreenX), topY + row * (PANEL_H + PANEL_GAP), entry);
            row++;
        }
        ms.func_227865_b_();
    }
    private static void renderEntry(MatrixStack ms, int x, int y, ShinobiDropNotificationClientState.Entry entry) {
        // The top byte is forced to 0xFF, so an accent passed without alpha still draws opaque.
        int accent = 0xFF000000 | (entry.accentColor & 0x00FFFFFF);
        ShinobiUi.drawAccentPanel(ms, x, y, PANEL_W, PANEL_H, accent);
        // A thin divider between the header row at y+6 and the item line at y+21; the PANEL_W - 24
        // trim width below matches the 12-unit text inset on each side.
        AbstractGui.func_238467_a_(ms, x + 8, y + 17, x + PANEL_W - 8, y + 18, 0x332E3845);
        IceeFont.drawString(ms, "DROP ACQUIRED", x + 12, y + 6, 0.56F, accent);
        ShinobiUi.drawRightFitted(ms, category(entry.categoryLabel), x + PANEL_W - 12, y + 6, 76, 0.52F, 0.36F, accent);
        IceeFont.drawString(ms, trim(formatItemLine(entry.itemName, entry.amount), PANEL_W - 24, 0.66F), x + 12, y + 21, 0.66F, 0xFFF3E2B7);
        IceeFont.drawString(ms, trim(sourceLine(entry.sourceName), PANEL_W - 24, 0.50F), x + 12, y + 35, 0.50F, 0xFF9AA3AA);
    }
    /**
     * Slides from offscreenX to targetX over SLIDE_IN_MS, holds, then slides back out over
     * SLIDE_OUT_MS. With targetX 236 and offscreenX 508, age 110 gives t 0.5, ease 0.875 and x 508
     * - 238 = 270; age 2410 is 90 ms into the slide-out, t 0.5, ease 0.125 and x 236 + 34 = 270.
     */
    private static int computeX(long age, int targetX, int offscreenX) {
        if (age < ShinobiDropNotificationClientState.SLIDE_IN_MS) {
            float t = (float) age / (float) ShinobiDropNotificationClientState.SLIDE_IN_MS;
            return offscreenX + Math.round((targetX - offscreenX) * easeOutCubic(t));
        }
        long holdEnd = ShinobiDropNotificationClientState.SLIDE_IN_MS + ShinobiDropNotificationClientState.HOLD_MS;
        if (age < holdEnd)
            return targetX;
        float t = (float) (age - holdEnd) / (float) ShinobiDropNotificationClientState.SLIDE_OUT_MS;
        return targetX + Math.round((offscreenX - targetX) * easeInCubic(t));
    }
    private static String formatItemLine(String itemName, int amount) {
        String base = itemName == null || itemName.trim().isEmpty() ? "Unknown Drop" : itemName.trim();
        // A zero amount, which Entry produces for any negative input, drops the suffix; name Kunai
        // with amount 3 gives Kunai x3.
        return amount <= 0 ? base : (base + " x" + amount);
    }
    private static String sourceLine(String sourceName) {
        String source = sourceName == null ? "" : sourceName.trim();
        return source.isEmpty() ? "From reward roll" : ("From " + source);
    }
    private static String category(String categoryLabel) {
        String value = categoryLabel == null || categoryLabel.trim().isEmpty() ? "DROP" : categoryLabel.trim();
        // Locale.ROOT keeps the uppercasing independent of the player's default locale.
        return value.toUpperCase(Locale.ROOT);
    }
    private static String trim(String text, int maxWidth, float scale) {
        String value = text == null ? "" : text;
        if (IceeFont.width(value, scale) <= maxWidth)
            return value;
        String suffix = "...";
        // Cuts one character at a time until the text plus the ellipsis fits; it stops at one
        // character, so a very narrow limit can still return text wider than maxWidth.
        while (value.length() > 1 && IceeFont.width(value + suffix, scale) > maxWidth)
            value = value.substring(0, value.length() - 1);
        return value + suffix;
    }
    private static float easeOutCubic(float value) {
        float t = clamp01(value);
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }
    private static float easeInCubic(float value) {
        float t = clamp01(value);
        return t * t * t;
    }
    /**
     * Keeps both eases within 0..1 so x never passes targetX or offscreenX, even when a late frame
     * gives t above 1.
     */
    private static float clamp01(float value) {
        if (value <= 0.0F)
            return 0.0F;
        return value >= 1.0F ? 1.0F : value;
    }
}
