/*
 * Renders reward drop cards from ShinobiDropNotificationClientState after the full HUD overlay
 * each frame, skipped when mc.field_71474_y.field_74319_N is set or a screen other than chat is
 * open. Drawing happens in design coordinates set by ShinobiFixedGuiTransform, with the card stack
 * vertically centered on CENTER_Y and the last list entry in the top row. Each card's x comes from
 * its age alone: a 220 ms slide in, a hold until 2320 ms, then a 180 ms slide out. Text comes from
 * ScrollText, with null or blank fields replaced by defaults.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Floating drop notification cards that slide in at the right edge, one per reward. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ShinobiDropNotificationOverlay {
    private static final int PANEL_W = 232;
    private static final int PANEL_H = 46;
    private static final int PANEL_GAP = 6;
    private static final int RIGHT_MARGIN = 12;
    private static final int OFFSCREEN_GAP = 28;
    /**
     * Vertical center of the stack in design units, not screen pixels.
     */
    private static final int CENTER_Y = 256;

    private ShinobiDropNotificationOverlay() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null || mc.field_71474_y.field_74319_N) return;
        if (mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen)) return;

        List<ShinobiDropNotificationClientState.Entry> entries = ShinobiDropNotificationClientState.getEntries();
        if (entries.isEmpty()) return;

        MatrixStack ms = event.getMatrixStack();
        ms.func_227860_a_();
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(mc);
        transform.apply(ms);

        long now = System.currentTimeMillis();
        // The window width is mapped into design space so cards stay against the right edge
        // whatever transform applies.
        int screenRight = (int) Math.round(transform.designX(mc.func_228018_at_().func_198107_o()));
        int targetX = screenRight - PANEL_W - RIGHT_MARGIN;
        int offscreenX = screenRight + OFFSCREEN_GAP;
        // Example: 3 entries give 3 * 46 + 2 * 6 = 150 tall, so topY = 256 - 75 = 181.
        int totalHeight = entries.size() * PANEL_H + Math.max(0, entries.size() - 1) * PANEL_GAP;
        int topY = CENTER_Y - totalHeight / 2;

        int row = 0;
        // Walking backwards puts the last entry in row 0 at the top.
        for (int i = entries.size() - 1; i >= 0; i--) {
            ShinobiDropNotificationClientState.Entry entry = entries.get(i);
            long age = Math.max(0L, now - entry.bornMs);
            int x = computeX(age, targetX, offscreenX);
            int y = topY + row * (PANEL_H + PANEL_GAP);
            renderEntry(ms, x, y, entry);
            row++;
        }
        // Pops the push above so the design transform does not leak into later overlay drawing.
        ms.func_227865_b_();
    }

    private static void renderEntry(MatrixStack ms, int x, int y,
            ShinobiDropNotificationClientState.Entry entry) {
        // The entry's top byte is discarded and replaced with full opacity.
        int accent = 0xFF000000 | (entry.accentColor & 0x00FFFFFF);
        int textW = PANEL_W - 20;

        ScrollHud.card(ms, x, y, PANEL_W, PANEL_H, accent, 1f);
        // The category is upper-cased and fitted into 76 units so it fits beside the header.
        String category = ScrollText.fitQuiet(ScrollText.Face.BODY,
                category(entry.categoryLabel), 76);
        ScrollText.draw(ms, ScrollText.Face.BODY, "DROP ACQUIRED", x + 10, y + 8, ScrollHud.deep(accent));
        ScrollText.drawRight(ms, ScrollText.Face.BODY, category, x + PANEL_W - 10, y + 8, 0xFF6E5B42);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, formatItemLine(entry.itemName, entry.amount),
                x + 10, y + 18, textW, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, sourceLine(entry.sourceName),
                x + 10, y + 33, textW, 0xFF4A3B2A);
    }

    private static int computeX(long age, int targetX, int offscreenX) {
        // Example: at 110 ms t = 0.5, easeOutCubic gives 1 - 0.125 = 0.875, so the card has
        // covered 87.5% of the way in.
        if (age < 220L) {
            float t = age / 220.0f;
            return offscreenX + Math.round((targetX - offscreenX) * easeOutCubic(t));
        }
        long holdEnd = 2320L;
        if (age < holdEnd) return targetX;
        // From 2500 ms on, t clamps to 1 and the card sits at offscreenX.
        float t = (age - holdEnd) / 180.0f;
        return targetX + Math.round((offscreenX - targetX) * easeInCubic(t));
    }

    private static String formatItemLine(String itemName, int amount) {
        String base = itemName == null || itemName.trim().isEmpty()
                ? "Unknown Drop" : itemName.trim();
        // Zero or negative amounts show the name without a count.
        if (amount <= 0) return base;
        return base + " x" + amount;
    }

    private static String sourceLine(String sourceName) {
        String source = sourceName == null ? "" : sourceName.trim();
        return source.isEmpty() ? "From reward roll" : "From " + source;
    }

    private static String category(String categoryLabel) {
        String value = categoryLabel == null || categoryLabel.trim().isEmpty()
                ? "DROP" : categoryLabel.trim();
        return value.toUpperCase(Locale.ROOT);
    }

    private static float easeOutCubic(float value) {
        float t = clamp01(value);
        float inverse = 1.0f - t;
        return 1.0f - inverse * inverse * inverse;
    }

    private static float easeInCubic(float value) {
        float t = clamp01(value);
        return t * t * t;
    }

    /**
     * Clamps to 0..1 so both easing curves stay within the start and end positions.
     */
    private static float clamp01(float value) {
        if (value <= 0.0f) return 0.0f;
        return value >= 1.0f ? 1.0f : value;
    }
}
