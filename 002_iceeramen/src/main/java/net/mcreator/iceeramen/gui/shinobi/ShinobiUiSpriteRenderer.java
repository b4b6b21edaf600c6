/*
 * Draws the mod's GUI widgets (panels, slots, buttons, progress bars, borders and an eye-height
 * slider) from PNG textures in the iceeramen namespace. Each public method chooses textures and
 * source sizes, sets a colour tint through RenderSystem.color4f, draws through drawNineSlice or
 * drawTexture, and then calls resetColor. drawNineSlice cuts a small texture into corners, edges
 * and centre so it can stretch to any rectangle while its borders keep their size. Both draw paths
 * bind the texture with default blending before drawRegion emits each piece. The tint is global
 * render state, so a tinted draw must end with resetColor or the next draw inherits the colour.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.ResourceLocation;

/**
 * Holds only static methods, and the private constructor blocks instantiation.
 */
final class ShinobiUiSpriteRenderer {
    /**
     * texture() and hubTexture() join these prefixes to file names. The shared set holds the
     * generic widget sprites and the hub set holds the eye-height slider parts.
     */
    private static final String ROOT = "textures/gui/shared/";
    private static final String HUB_ROOT = "textures/gui/shinobi_hub/";
    /**
     * Each base/mask pair is drawn as an untinted base followed by a mask tinted with the caller's
     * accent colour.
     */
    private static final ResourceLocation PANEL_BASE = texture("runtime_panel_base.png");
    private static final ResourceLocation PANEL_MASK = texture("runtime_panel_mask.png");
    private static final ResourceLocation SOFT_PANEL = texture("runtime_soft_panel.png");
    private static final ResourceLocation ACCENT_PANEL_BASE = texture("runtime_accent_panel_base.png");
    private static final ResourceLocation ACCENT_PANEL_MASK = texture("runtime_accent_panel_mask.png");
    private static final ResourceLocation SLOT_BASE = texture("runtime_slot_base.png");
    private static final ResourceLocation SLOT_MASK = texture("runtime_slot_mask.png");
    private static final ResourceLocation SLOT_SELECTED_MASK = texture("runtime_slot_selected_mask.png");
    private static final ResourceLocation BUTTON_NORMAL = texture("runtime_button_normal.png");
    private static final ResourceLocation BUTTON_DISABLED = texture("runtime_button_disabled.png");
    private static final ResourceLocation BUTTON_HOVER_BASE = texture("runtime_button_hover_base.png");
    private static final ResourceLocation BUTTON_HOVER_MASK = texture("runtime_button_hover_mask.png");
    private static final ResourceLocation BAR_TRACK = texture("runtime_bar_track.png");
    private static final ResourceLocation BAR_FILL = texture("runtime_bar_fill.png");
    private static final ResourceLocation BORDER_MASK = texture("runtime_border_mask.png");
    private static final ResourceLocation EYE_TRACK = hubTexture("eye_height/slider_track.png");
    private static final ResourceLocation EYE_TRACK_DISABLED = hubTexture("eye_height/slider_track_disabled.png");
    private static final ResourceLocation EYE_SELECTED_TICK = hubTexture("eye_height/selected_tick.png");
    private static final ResourceLocation EYE_KNOB = hubTexture("eye_height/slider_knob_normal.png");
    private static final ResourceLocation EYE_KNOB_HOVER = hubTexture("eye_height/slider_knob_hover.png");
    private static final ResourceLocation EYE_KNOB_DISABLED = hubTexture("eye_height/slider_knob_disabled.png");

    private ShinobiUiSpriteRenderer() {}

    /**
     * The mask is drawn 2 px outside the base on every side from a 36x36 source, so the accent
     * outline surrounds the panel. For example, w=100 gives a mask spanning x-2 to x+101.
     */
    static void drawPanel(MatrixStack ms, int x, int y, int w, int h, int accent) {
        drawNineSlice(ms, PANEL_BASE, x, y, w, h, 32, 32, 4);
        tint(accent);
        drawNineSlice(ms, PANEL_MASK, x - 2, y - 2, w + 4, h + 4, 36, 36, 4);
        resetColor();
    }

    static void drawSoftPanel(MatrixStack ms, int x, int y, int w, int h) {
        drawNineSlice(ms, SOFT_PANEL, x, y, w, h, 32, 32, 4);
    }

    static void drawAccentPanel(MatrixStack ms, int x, int y, int w, int h, int accent) {
        drawAccentPanel(ms, x, y, w, h, accent, 255);
    }

    static void drawAccentPanel(MatrixStack ms, int x, int y, int w, int h, int accent, int opacity) {
        // Clamps opacity to 0..255, so 300 becomes 255 and -5 becomes 0.
        int alpha = Math.max(0, Math.min(255, opacity));
        // The base is tinted white with only its alpha changed, so opacity fades it without
        // recolouring it.
        tint(alpha << 24 | 0x00FFFFFF);
        drawNineSlice(ms, ACCENT_PANEL_BASE, x, y, w, h, 32, 32, 4);
        // Nhân alpha của accent với opacity của panel.
        int accentAlpha = (accent >>> 24) & 0xFF;
        // Integer math truncates. An accent alpha of 255 with opacity 128 gives 255*128/255 = 128.
        int combinedAlpha = accentAlpha * alpha / 255;
        // & binds tighter than |, so this keeps the accent's RGB and replaces only its alpha.
        tint(combinedAlpha << 24 | accent & 0x00FFFFFF);
        drawNineSlice(ms, ACCENT_PANEL_MASK, x, y, w, h, 32, 32, 4);
        resetColor();
    }

    /**
     * The selected mask sits 2 px outside the slot and reuses the accent tint, which stays active
     * until resetColor.
     */
    static void drawSlot(MatrixStack ms, int x, int y, int size, int accent, boolean selected) {
        drawNineSlice(ms, SLOT_BASE, x, y, size, size, 32, 32, 4);
        tint(accent);
        drawNineSlice(ms, SLOT_MASK, x, y, size, size, 32, 32, 4);
        if (selected) drawNineSlice(ms, SLOT_SELECTED_MASK, x - 2, y - 2, size + 4, size + 4, 36, 36, 4);
        resetColor();
    }

    /**
     * The disabled and normal states are drawn untinted and return early, which is why they skip
     * resetColor. Only the hover state tints its mask.
     */
    static void drawButton(MatrixStack ms, int x, int y, int w, int h, int accent, boolean active, boolean hovered) {
        if (!active) {
            drawNineSlice(ms, BUTTON_DISABLED, x, y, w, h, 32, 20, 3);
            return;
        }
        if (!hovered) {
            drawNineSlice(ms, BUTTON_NORMAL, x, y, w, h, 32, 20, 3);
            return;
        }
        drawNineSlice(ms, BUTTON_HOVER_BASE, x, y, w, h, 32, 20, 3);
        tint(accent);
        drawNineSlice(ms, BUTTON_HOVER_MASK, x, y, w, h, 32, 20, 3);
        resetColor();
    }

    /**
     * The track fills the whole rectangle, and the fill is inset by 1 px on each side.
     */
    static void drawBar(MatrixStack ms, int x, int y, int w, int h, double value, double max, int fillColor) {
        if (w <= 0 || h <= 0) return;
        drawTexture(ms, BAR_TRACK, x, y, w, h, 32, 8);
        int innerWidth = Math.max(0, w - 2);
        // Example: w=50 gives innerWidth 48, and value 3 of max 4 gives round(48*0.75) = 36 px. A
        // max of zero or below gives 0 and avoids dividing by it. The clamp keeps over-max or
        // negative values within 0..innerWidth.
        int fillWidth = max <= 0.0D
                ? 0
                : Math.max(0, Math.min(innerWidth, (int) Math.round(innerWidth * value / max)));
        if (fillWidth <= 0) return;
        tint(fillColor);
        // The fill height stays at least 1 even when h is 1 or 2.
        drawTexture(ms, BAR_FILL, x + 1, y + 1, fillWidth, Math.max(1, h - 2), 32, 6);
        resetColor();
    }

    /**
     * selectedTickY is the top row of the 1-pixel tick, while knobY is the middle row of the
     * 9-pixel knob (drawn from knobY-4). Both are centred horizontally, and the tick spans
     * centerX-5 through centerX+5.
     */
    static void drawEyeHeightSlider(MatrixStack ms, int x, int y, int width, int height,
            int selectedTickY, int knobY, boolean active, boolean hovered) {
        drawTexture(ms, active ? EYE_TRACK : EYE_TRACK_DISABLED, x, y, width, height, 30, 104);
        int centerX = x + width / 2;
        drawTexture(ms, EYE_SELECTED_TICK, centerX - 5, selectedTickY, 11, 1, 11, 1);
        ResourceLocation knob = !active ? EYE_KNOB_DISABLED : (hovered ? EYE_KNOB_HOVER : EYE_KNOB);
        drawTexture(ms, knob, centerX - 8, knobY - 4, 16, 9, 16, 9);
    }

    static void drawBorder(MatrixStack ms, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        tint(color);
        // The 16x16 mask uses a 1 px border, so the edge pieces stay one pixel thick at any size.
        drawNineSlice(ms, BORDER_MASK, x, y, w, h, 16, 16, 1);
        resetColor();
    }

    static void drawThickBorder(MatrixStack ms, int x, int y, int w, int h, int color, int thickness) {
        // Draws at least one layer even for thickness 0, and at most half the smaller side so the
        // inner rectangles keep a positive size. Example: w=10, h=6, thickness 5 gives 3 layers of
        // 10x6, 8x4 and 6x2.
        int layers = Math.max(1, Math.min(thickness, Math.min(w, h) / 2));
        for (int layer = 0; layer < layers; layer++) {
            drawBorder(ms, x + layer, y + layer, w - layer * 2, h - layer * 2, color);
        }
    }

    static void drawGlowBorder(MatrixStack ms, int x, int y, int w, int h, int color, int radius) {
        for (int distance = 1; distance <= radius; distance++) {
            // Each ring sits one more pixel outside the rectangle and fades with distance: 58 at
            // distance 1, 36 at distance 2, and the 24 floor from distance 3 on. The colour's own
            // alpha is replaced, and a radius of 0 or less draws nothing.
            int alpha = Math.max(24, 80 - distance * 22);
            drawBorder(ms, x - distance, y - distance, w + distance * 2, h + distance * 2,
                    alpha << 24 | color & 0x00FFFFFF);
        }
    }

    /**
     * The path is checked by guiTexture, and a new ResourceLocation is built on every call.
     */
    static void drawGuiSprite(MatrixStack ms, String relativePath, int x, int y, int w, int h,
            int textureWidth, int textureHeight, int tint) {
        tint(tint);
        drawTexture(ms, guiTexture(relativePath), x, y, w, h, textureWidth, textureHeight);
        resetColor();
    }

    static void drawGuiNineSlice(MatrixStack ms, String relativePath, int x, int y, int w, int h,
            int textureWidth, int textureHeight, int border, int tint) {
        tint(tint);
        drawNineSlice(ms, guiTexture(relativePath), x, y, w, h, textureWidth, textureHeight, border);
        resetColor();
    }

    private static void drawNineSlice(MatrixStack ms, ResourceLocation texture,
            int x, int y, int width, int height, int textureWidth, int textureHeight, int requestedBorder) {
        if (width <= 0 || height <= 0) return;
        // The border is capped at half the destination and half the texture so opposite corners
        // never overlap. Example: border 4 on a 32-wide texture drawn 6 px wide gives borderX = 3.
        int borderX = Math.min(requestedBorder, Math.min(textureWidth / 2, width / 2));
        int borderY = Math.min(requestedBorder, Math.min(textureHeight / 2, height / 2));
        // Kept at least 1 so a texture that is all border still gives a valid source span.
        int sourceMiddleWidth = Math.max(1, textureWidth - borderX * 2);
        int sourceMiddleHeight = Math.max(1, textureHeight - borderY * 2);
        // Can be 0 when the target is no larger than its two borders, and drawRegion then skips
        // those middle pieces.
        int middleWidth = Math.max(0, width - borderX * 2);
        int middleHeight = Math.max(0, height - borderY * 2);

        // Binds once, then draws the nine pieces row by row. Right and bottom pieces start borderX
        // or borderY before the far edge in both destination and source.
        bind(texture);
        drawRegion(ms, x, y, borderX, borderY, 0, 0, borderX, borderY, textureWidth, textureHeight);
        drawRegion(ms, x + borderX, y, middleWidth, borderY, borderX, 0, sourceMiddleWidth, borderY, textureWidth, textureHeight);
        drawRegion(ms, x + width - borderX, y, borderX, borderY,
                textureWidth - borderX, 0, borderX, borderY, textureWidth, textureHeight);
        drawRegion(ms, x, y + borderY, borderX, middleHeight, 0, borderY, borderX, sourceMiddleHeight, textureWidth, textureHeight);
        drawRegion(ms, x + borderX, y + borderY, middleWidth, middleHeight,
                borderX, borderY, sourceMiddleWidth, sourceMiddleHeight, textureWidth, textureHeight);
        drawRegion(ms, x + width - borderX, y + borderY, borderX, middleHeight,
                textureWidth - borderX, borderY, borderX, sourceMiddleHeight, textureWidth, textureHeight);
        drawRegion(ms, x, y + height - borderY, borderX, borderY,
                0, textureHeight - borderY, borderX, borderY, textureWidth, textureHeight);
        drawRegion(ms, x + borderX, y + height - borderY, middleWidth, borderY,
                borderX, textureHeight - borderY, sourceMiddleWidth, borderY, textureWidth, textureHeight);
        drawRegion(ms, x + width - borderX, y + height - borderY, borderX, borderY,
                textureWidth - borderX, textureHeight - borderY, borderX, borderY, textureWidth, textureHeight);
    }

    private static void drawTexture(MatrixStack ms, ResourceLocation texture,
            int x, int y, int width, int height, int textureWidth, int textureHeight) {
        bind(texture);
        // Scales the whole texture to width by height.
        drawRegion(ms, x, y, width, height, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private static void drawRegion(MatrixStack ms, int x, int y, int width, int height,
            int sourceX, int sourceY, int sourceWidth, int sourceHeight,
            int textureWidth, int textureHeight) {
        // Skips empty destinations or sources, which drawNineSlice relies on when middleWidth or
        // middleHeight is 0.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        AbstractGui.func_238466_a_(ms, x, y, width, height,
                sourceX, sourceY, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    private static void bind(ResourceLocation texture) {
        // Blending is turned on before every bind so that texture alpha and tint alpha both take
        // effect.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
    }

    private static void tint(int color) {
        // Unpacks ARGB. For example, 0xFFE8C100 gives r 232/255, g 193/255, b 0 and a 1. The
        // unsigned shift keeps the alpha from sign-extending, and a colour with no alpha bits
        // draws fully transparent.
        RenderSystem.color4f(((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                ((color >>> 24) & 0xFF) / 255.0F);
    }

    private static void resetColor() {
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("iceeramen", ROOT + name);
    }

    private static ResourceLocation hubTexture(String name) {
        return new ResourceLocation("iceeramen", HUB_ROOT + name);
    }

    private static ResourceLocation guiTexture(String relativePath) {
        // Rejects null, empty and absolute paths, plus any path containing "..", even inside a
        // file name. Any path that passes is resolved under textures/gui/.
        if (relativePath == null || relativePath.isEmpty()
                || relativePath.startsWith("/") || relativePath.contains("..")) {
            throw new IllegalArgumentException("Invalid GUI sprite path: " + relativePath);
        }
        return new ResourceLocation("iceeramen", "textures/gui/" + relativePath);
    }
}
