/*
 * Replaces the game's chat HUD with a custom panel that is laid out in fixed design pixels and
 * mapped onto the window by DesignTransform. Incoming messages go into RAW_LINES through
 * captureVanillaChatMessage and are wrapped into VISUAL_LINES at a width derived from the chat
 * settings. The overlay event handler cancels the vanilla chat and draws the passive, fading view.
 * An open chat screen calls renderScreen, applyInputFieldBounds, getStyleAt and the command
 * suggestion methods, and every drawing path runs inside renderDesign. The two line lists, the
 * wrap cache keys, the last activity tick and the focus animation fields are shared static state
 * that all of these read; the focus fields make the panel height ease between its closed and open
 * sizes.
 */
package net.mcreator.iceeramen.client.chat;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.mixin.client.TextFieldWidgetAccessor;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.NewChatGui;
import net.minecraft.client.gui.RenderComponentsUtil;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.ChatVisibility;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Iceeramen chat HUD.
 *
 * The chat widget is authored on a fixed 1920x1080 canvas. At runtime the whole 1920x1080 design
 * rectangle is uniformly scaled and centered to the current window, preserving its aspect ratio
 * like a bordered 16:9 HUD. The config scale option then scales the complete chat widget.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IceeramenChatGui {
    /**
     * Size of the design canvas. DesignTransform fits this rectangle into the window using the
     * smaller of the width and height ratios, so every other coordinate in this class is in these
     * units.
     */
    public static final int DESIGN_WIDTH = 1920;
    public static final int DESIGN_HEIGHT = 1080;

    // Absolute panel origin on the design canvas. Raise/lower this group with ANCHOR_Y.
    public static final int ANCHOR_X = -5;
    public static final int ANCHOR_Y = 10;

    /**
     * Extra vertical shift that getPanelY adds to ANCHOR_Y; at 0 the panel top sits at design y
     * 10.
     */
    public static final int PANEL_OFFSET_Y = 0;
    /**
     * Design size of the panel when the vanilla width and height options are at their maximum.
     * getChatWidth and getChatHeight scale these down in proportion to the vanilla values.
     */
    public static final int CHAT_WIDTH = 469;
    public static final int CHAT_HEIGHT = 268;
    /**
     * Inner margin on every side. Messages start PADDING right of the panel edge and end PADDING
     * above its bottom, and the input text is inset by it as well. At the full height of 268 this
     * leaves 242 pixels for rows.
     */
    public static final int PADDING = 13;
    public static final int MESSAGE_SPACING = 4;

    // Message line height and line-to-line step in design pixels.
    public static final int LINE_HEIGHT = 12;
    /**
     * getLineStep adds the spacing option to this. 242 / 16 gives the 15 rows that
     * MAX_VISIBLE_MESSAGES also holds.
     */
    public static final int LINE_STEP = 16;

    /**
     * Vertical gap between the panel bottom and the input box. INPUT_HEIGHT is a minimum that
     * getInputHeight raises when the line height plus padding is larger.
     */
    public static final int INPUT_GAP = 9;
    public static final int INPUT_HEIGHT = 42;
    public static final int COMMAND_DROPDOWN_GAP = 5;
    public static final int COMMAND_DROPDOWN_ROW_HEIGHT = 16;
    public static final int MAX_VISIBLE_MESSAGES = 15;
    public static final int PASSIVE_VISIBLE_MESSAGES = MAX_VISIBLE_MESSAGES;
    /**
     * Caps both RAW_LINES (messages) and VISUAL_LINES (wrapped rows); the oldest entries, at the
     * end of each list, are dropped first.
     */
    public static final int MAX_STORED_LINES = 100;
    /**
     * Passive chat stays fully opaque for 300 ticks after the last activity, then fades out
     * linearly over 40 more ticks (see getPassiveAlpha).
     */
    public static final int PASSIVE_VISIBLE_TICKS = 300;
    public static final int PASSIVE_FADE_TICKS = 40;

    /**
     * Base alphas (0..255) for the panel body and input box. They are passed through
     * configuredBackgroundAlpha and then multiplied by the fade alpha.
     */
    public static final int PANEL_OPACITY = 168;
    public static final int PASSIVE_PANEL_OPACITY = PANEL_OPACITY;
    public static final int INPUT_OPACITY = 184;

    /**
     * Font multiplier at the maximum chat scale option. getFontScale multiplies it by the option
     * clamped to 0.1..1, and line sizes scale by the resulting ratio.
     */
    public static final float FONT_SCALE = 1.20F;
    /**
     * Duration of the eased open/close animation of the panel height.
     */
    private static final long FOCUS_ANIMATION_MS = 180L;
    /**
     * Vanilla chat width and height at option 1.0. They are the denominators that map a vanilla
     * option to the same fraction of CHAT_WIDTH and CHAT_HEIGHT.
     */
    private static final int VANILLA_MAX_WIDTH = NewChatGui.func_194814_b(1.0D);
    private static final int VANILLA_MAX_HEIGHT = NewChatGui.func_194816_c(1.0D);

    private static final int TEXT_COLOR = 0xFFE9EEF2;
    private static final int PLACEHOLDER_COLOR = 0xFFB7BEC6;
    private static final int BORDER_COLOR = 0xAA12171D;
    private static final int INPUT_BORDER_COLOR = 0xAA3C4650;
    private static final int ACCENT_COLOR = 0xFF38B6FF;

    /**
     * Design-pixel insets for the input text, the command dropdown rows, the caret and the
     * selection highlight.
     */
    private static final int INPUT_TEXT_INSET_X = 6;
    private static final int INPUT_TEXT_RIGHT_PADDING = 18;
    private static final int COMMAND_TEXT_INSET_X = 10;
    private static final int COMMAND_TEXT_INSET_Y = 3;
    private static final int CARET_GAP = 3;
    private static final int CARET_WIDTH = 2;
    private static final int SELECTION_PAD_Y = 1;

    /**
     * Received messages, newest at index 0. They are kept unwrapped so they can be wrapped again
     * when the width or colour option changes.
     */
    private static final List<ChatLine<ITextComponent>> RAW_LINES = new ArrayList<>();
    /**
     * Wrapped rows built from RAW_LINES, newest row at index 0; each row keeps its message's tick
     * and id.
     */
    private static final List<ChatLine<IReorderingProcessor>> VISUAL_LINES = new ArrayList<>();

    /**
     * Tick of the last local chat activity. The -1_000_000 sentinel makes getPassiveAlpha return 0
     * until something happens.
     */
    private static int lastLocalActivityTick = -1_000_000;
    /**
     * Wrap width and colour setting used for the last rebuild. ensureVisualLinesCurrent compares
     * against them, and -1 forces the next call to rebuild.
     */
    private static int lastWrapWidth = -1;
    private static boolean lastChatColor = true;

    /**
     * Focus animation state: the target (open or closed), when the current transition began, and
     * the progress it started from. A start time of 0 means no transition has happened yet, so
     * progress equals the target.
     */
    private static boolean focusTargetOpen = false;
    private static long focusAnimationStartMs = 0L;
    private static float focusAnimationStartProgress = 0.0F;

    private IceeramenChatGui() {
    }

    /**
     * Stores an incoming message and rebuilds the wrapped rows. If the game, its HUD or its font
     * is missing, the message is dropped. A non-zero id first removes every raw and wrapped line
     * with that id, so a re-sent message replaces the old one; id 0 only appends.
     */
    public static void captureVanillaChatMessage(Minecraft minecraft, ITextComponent message, int messageId) {
        if (minecraft == null || minecraft.field_71456_v == null || minecraft.field_71466_p == null || message == null) {
            return;
        }

        if (messageId != 0) {
            RAW_LINES.removeIf(line -> line.func_74539_c() == messageId);
            VISUAL_LINES.removeIf(line -> line.func_74539_c() == messageId);
        }

        // The message is stamped with the HUD update counter. getPassiveAlpha uses that tick for
        // the fade, and the same value is recorded as local activity.
        int updateCounter = minecraft.field_71456_v.func_73834_c();
        RAW_LINES.add(0, new ChatLine<>(updateCounter, message.func_230532_e_(), messageId));
        trimRawLines();
        // Rebuilding every row on each message keeps VISUAL_LINES in step with RAW_LINES,
        // including after trimRawLines has dropped the oldest message.
        rebuildVisualLines(minecraft);
        markLocalChatActivity(updateCounter);
    }

    /**
     * Resetting lastWrapWidth to -1 makes the next ensureVisualLinesCurrent call rebuild, which
     * with empty lists yields nothing.
     */
    public static void clearVisualChatMessages() {
        RAW_LINES.clear();
        VISUAL_LINES.clear();
        lastWrapWidth = -1;
    }

    /**
     * Acts only on the chat element of the overlay pre-render event: it draws the passive panel at
     * scroll 0 and then cancels the event. The vanilla chat is therefore suppressed even when the
     * game or HUD reference is missing.
     */
    @SubscribeEvent
    public static void replaceVanillaChatOverlay(RenderGameOverlayEvent.Pre event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.CHAT) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null && minecraft.field_71456_v != null) {
            ensureVisualLinesCurrent(minecraft);
            renderPassive(event.getMatrixStack(), minecraft, VISUAL_LINES, 0, minecraft.field_71456_v.func_73834_c());
        }

        event.setCanceled(true);
    }

    /**
     * Returns the live list rather than a copy, so its contents change whenever rebuildVisualLines
     * runs.
     */
    public static List<ChatLine<IReorderingProcessor>> getVisualChatLines() {
        return VISUAL_LINES;
    }

    /**
     * Draws the closed chat: the panel, the newest rows and an empty input box showing its
     * placeholder, all faded by getPassiveAlpha. It returns early when the GUI is hidden, when
     * chat visibility is HIDDEN, or when a ChatScreen is open, because renderScreen draws that
     * case.
     */
    public static void renderPassive(MatrixStack ms, Minecraft minecraft, List<ChatLine<IReorderingProcessor>> lines, int scrollPos, int updateCounter) {
        if (minecraft == null || minecraft.field_71474_y.field_74319_N || minecraft.field_71474_y.field_74343_n == ChatVisibility.HIDDEN || minecraft.field_71462_r instanceof ChatScreen) {
            return;
        }
        // Reports the closed state on each frame, so leaving the chat screen starts the close
        // animation; repeated calls while already closed change nothing.
        updateFocusAnimation(false);
        ensureVisualLinesCurrent(minecraft);
        float alpha = getPassiveAlpha(lines, updateCounter);
        // Below 1% alpha nothing is drawn, the same threshold isChatHudVisible uses.
        if (alpha <= 0.01F) {
            return;
        }

        // Sizes are measured before entering renderDesign. The height follows the focus animation,
        // so right after the screen closes the panel shrinks from its open height.
        int width = getChatWidth(minecraft);
        int height = getRenderedChatHeight(minecraft);
        List<VisibleLine> visible = collectVisibleLines(lines, scrollPos, false, alpha);

        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawPanel(ms, minecraft, getPanelX(), getPanelY(), width, height, PASSIVE_PANEL_OPACITY, alpha);
            drawMessages(ms, minecraft, minecraft.field_71466_p, visible, getMessageX(), getMessageBottom(minecraft, false));
            drawInput(ms, minecraft, minecraft.field_71466_p, "", updateCounter, alpha, false);
            RenderSystem.disableBlend();
        });
    }

    public static void markLocalChatActivity(int updateCounter) {
        lastLocalActivityTick = updateCounter;
    }

    /**
     * Draws the open chat at full opacity, with the live input text, caret and selection. The
     * lines argument is replaced by VISUAL_LINES after the freshness check.
     */
    public static void renderScreen(MatrixStack ms, Minecraft minecraft, List<ChatLine<IReorderingProcessor>> lines, int scrollPos, int updateCounter, TextFieldWidget inputField, int mouseX, int mouseY) {
        if (minecraft == null) {
            return;
        }
        // Reports the open state, which starts the open animation on the first frame after the
        // screen appears.
        updateFocusAnimation(true);

        String inputText = inputField == null ? "" : inputField.func_146179_b();
        // With no field, the start is -1, which means no selection and a caret at 0. Without the
        // accessor mixin the end equals the start, which also means no selection.
        int selectionStart = inputField == null ? -1 : inputField.func_146198_h();
        int selectionEnd = inputField instanceof TextFieldWidgetAccessor ? ((TextFieldWidgetAccessor) inputField).iceeramen$getSelectionEnd() : selectionStart;
        ensureVisualLinesCurrent(minecraft);
        lines = VISUAL_LINES;
        int width = getChatWidth(minecraft);
        int height = getRenderedChatHeight(minecraft);
        List<VisibleLine> visible = collectVisibleLines(lines, scrollPos, true, 1.0F);

        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawPanel(ms, minecraft, getPanelX(), getPanelY(), width, height, PANEL_OPACITY, 1.0F);
            drawMessages(ms, minecraft, minecraft.field_71466_p, visible, getMessageX(), getMessageBottom(minecraft, true));
            drawInput(ms, minecraft, minecraft.field_71466_p, inputText, updateCounter, 1.0F, true, selectionStart, selectionEnd);
            RenderSystem.disableBlend();
        });
    }

    /**
     * Moves and resizes the vanilla text field to the design-space input box converted to GUI
     * coordinates, so clicks land on what is drawn. Width and height are at least 1. At full size
     * with the animation finished, the design box is x -5, y 287, width 469, height 42. getInputY
     * follows the animated height, so the field matches the drawn box during the animation only if
     * this runs again on later frames.
     */
    public static void applyInputFieldBounds(TextFieldWidget inputField, Minecraft minecraft) {
        if (inputField == null || minecraft == null) {
            return;
        }
        // Starts the open animation as soon as the bounds are set, so getInputY already uses the
        // animating height.
        if (minecraft.field_71462_r instanceof ChatScreen) {
            updateFocusAnimation(true);
        }

        DesignTransform transform = DesignTransform.of(minecraft);
        inputField.field_230690_l_ = transform.guiX(getInputX());
        inputField.field_230691_m_ = transform.guiY(getInputY(minecraft, true));
        inputField.func_230991_b_(Math.max(1, transform.guiSize(getChatWidth(minecraft))));
        inputField.setHeight(Math.max(1, transform.guiSize(getInputHeight(minecraft))));
    }

    /**
     * Returns the text style under the mouse, or null when no chat screen is open, the point is
     * outside the message area, or there is no row at that point. The mouse position is mapped
     * back to design pixels. The row comes from dividing the distance below the top of the rows
     * actually shown by the line step, and the x offset is divided by the font scale to reach
     * unscaled font units.
     */
    public static Style getStyleAt(Minecraft minecraft, List<ChatLine<IReorderingProcessor>> lines, int scrollPos, double mouseX, double mouseY) {
        if (minecraft == null || !(minecraft.field_71462_r instanceof ChatScreen)) {
            return null;
        }
        ensureVisualLinesCurrent(minecraft);
        lines = VISUAL_LINES;

        DesignTransform transform = DesignTransform.of(minecraft);
        int mousePx = transform.designX(mouseX);
        int mousePy = transform.designY(mouseY);
        int messageX = getMessageX();
        int maxVisible = getRenderedVisibleMessages(minecraft);
        int lineStep = getLineStep(minecraft);
        int messageY = getMessageTop(minecraft, maxVisible, true);
        int messageWidth = getMessageWidth(minecraft);
        int messageHeight = maxVisible * lineStep;
        // The hit box spans the full row capacity even when fewer rows exist; the row check below
        // rejects the empty part above them.
        if (mousePx < messageX || mousePx > messageX + messageWidth || mousePy < messageY || mousePy > messageY + messageHeight) {
            return null;
        }

        int visibleCount = Math.min(maxVisible, Math.max(0, lines.size() - scrollPos));
        if (visibleCount <= 0) {
            return null;
        }

        // Rows are bottom-aligned, so the top depends on how many are shown. With 3 rows at full
        // size the top is 265 - 48 = 217.
        int top = getMessageTop(minecraft, visibleCount, true);
        int row = Math.floorDiv(mousePy - top, lineStep);
        if (row < 0 || row >= visibleCount) {
            return null;
        }

        // Row 0 is the topmost, which is the oldest line shown. With scrollPos 0 and 3 visible
        // rows, row 0 maps to index 2 and row 2 maps to index 0, the newest.
        int lineIndex = scrollPos + visibleCount - 1 - row;
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            return null;
        }

        int localX = (int) ((mousePx - messageX) / getFontScale(minecraft));
        return minecraft.field_71466_p.func_238420_b_().func_243239_a(lines.get(lineIndex).func_238169_a_(), localX);
    }

    /**
     * Tests a rectangle in design pixels that runs from the panel top to the bottom of the open
     * input box and spans the chat width. Points on the edges count as inside.
     */
    public static boolean isInsideChatArea(Minecraft minecraft, double mouseX, double mouseY) {
        if (minecraft == null) {
            return false;
        }
        DesignTransform transform = DesignTransform.of(minecraft);
        int mousePx = transform.designX(mouseX);
        int mousePy = transform.designY(mouseY);
        int x = getPanelX();
        int y = getPanelY();
        return mousePx >= x && mousePx <= x + getChatWidth(minecraft) && mousePy >= y && mousePy <= getInputY(minecraft, true) + getInputHeight(minecraft);
    }

    // Command suggestion geometry in GUI coordinates, derived from the design-space input box.
    public static int getCommandSuggestionLeftGui(Minecraft minecraft) {
        return DesignTransform.of(minecraft).guiX(getInputX());
    }

    /**
     * Top of the dropdown is the input box bottom plus COMMAND_DROPDOWN_GAP; at full size that is
     * 287 + 42 + 5 = 334 design pixels before conversion.
     */
    public static int getCommandSuggestionTopGui(Minecraft minecraft) {
        return DesignTransform.of(minecraft).guiY(getInputY(minecraft, true) + getInputHeight(minecraft) + COMMAND_DROPDOWN_GAP);
    }

    public static int getCommandSuggestionWidthGui(Minecraft minecraft) {
        return Math.max(1, DesignTransform.of(minecraft).guiSize(getChatWidth(minecraft)));
    }

    /**
     * Returns a y below the last suggestion row: the dropdown top, plus the text inset, plus the
     * scaled height of the given row count. A count of 0 or less counts as 1 row.
     */
    public static int getCommandSuggestionConstructorYGui(Minecraft minecraft, int renderedRows) {
        int rows = Math.max(1, renderedRows);
        DesignTransform transform = DesignTransform.of(minecraft);
        return getCommandSuggestionTopGui(minecraft)
                + COMMAND_TEXT_INSET_Y
                + transform.guiSize(rows * getCommandDropdownRowHeight(minecraft));
    }

    /**
     * Draws the suggestion dropdown under the input box in design space. The row count is maxRows
     * (at least 1), capped by the suggestions left after firstVisibleIndex; 10 suggestions with
     * firstVisibleIndex 8 and maxRows 5 give 2 rows. Each row's text is cut at the end with an
     * ellipsis to fit the width minus both insets, measured in unscaled font units.
     */
    public static void renderCommandSuggestions(MatrixStack ms, Minecraft minecraft, FontRenderer font, List<Suggestion> suggestions, int selectedIndex, int firstVisibleIndex, int maxRows) {
        if (minecraft == null || font == null || suggestions == null || suggestions.isEmpty()) {
            return;
        }

        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            int x = getInputX();
            int y = getInputY(minecraft, true) + getInputHeight(minecraft) + COMMAND_DROPDOWN_GAP;
            int width = getChatWidth(minecraft);
            int rowHeight = getCommandDropdownRowHeight(minecraft);
            int count = Math.min(Math.max(1, maxRows), Math.max(0, suggestions.size() - firstVisibleIndex));
            int height = count * rowHeight;

            drawRect(ms, x, y, width, height, configuredBackgroundAlpha(minecraft, 0xCA), 0x000F141A);
            drawOutline(ms, x, y, width, height, 0xAA10151C);

            for (int row = 0; row < count; row++) {
                int index = firstVisibleIndex + row;
                Suggestion suggestion = suggestions.get(index);
                int rowY = y + row * rowHeight;
                // The selected row gets a darker fill, inset 1 pixel inside the row, and a
                // distinct text colour.
                if (index == selectedIndex) {
                    drawRect(ms, x + 1, rowY + 1, width - 2, rowHeight - 2, configuredBackgroundAlpha(minecraft, 0xA6), 0x0024313A);
                }
                int color = withAlpha(index == selectedIndex ? 0xFFFFFF33 : TEXT_COLOR, getTextOpacityFactor(minecraft));
                int textWidth = Math.max(1, (int) ((width - COMMAND_TEXT_INSET_X * 2) / getFontScale(minecraft)));
                String suggestionText = trimEnd(font, suggestion.getText(), textWidth);
                drawScaled(ms, minecraft, () -> font.func_238421_b_(ms, suggestionText, 0, 0, color), x + COMMAND_TEXT_INSET_X, rowY + COMMAND_TEXT_INSET_Y);
            }
            RenderSystem.disableBlend();
        });
    }

    /**
     * Uses the same box as the suggestions to list parse errors: max(1, maxRows) rows at most,
     * starting from the first exception.
     */
    public static void renderCommandExceptions(MatrixStack ms, Minecraft minecraft, FontRenderer font, List<IReorderingProcessor> exceptions, int maxRows) {
        if (minecraft == null || font == null || exceptions == null || exceptions.isEmpty()) {
            return;
        }

        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            int x = getInputX();
            int y = getInputY(minecraft, true) + getInputHeight(minecraft) + COMMAND_DROPDOWN_GAP;
            int width = getChatWidth(minecraft);
            int rowHeight = getCommandDropdownRowHeight(minecraft);
            int count = Math.min(Math.max(1, maxRows), exceptions.size());
            int height = count * rowHeight;

            drawRect(ms, x, y, width, height, configuredBackgroundAlpha(minecraft, 0xCA), 0x000F141A);
            drawOutline(ms, x, y, width, height, 0xAA10151C);

            for (int row = 0; row < count; row++) {
                int rowY = y + row * rowHeight;
                IReorderingProcessor line = exceptions.get(row);
                int color = withAlpha(TEXT_COLOR, getTextOpacityFactor(minecraft));
                drawScaled(ms, minecraft, () -> font.func_238407_a_(ms, line, 0, 0, color), x + COMMAND_TEXT_INSET_X, rowY + COMMAND_TEXT_INSET_Y);
            }
            RenderSystem.disableBlend();
        });
    }

    /**
     * Width in unscaled font units that rows are wrapped to, found by dividing the message width
     * by the font scale. At full settings this is (469 - 26) / 1.2, truncated to 369.
     */
    public static int getWrapWidth() {
        return getWrapWidth(Minecraft.func_71410_x());
    }

    public static int getWrapWidth(Minecraft minecraft) {
        return Math.max(1, (int) (getMessageWidth(minecraft) / getFontScale(minecraft)));
    }

    public static int getChatHeight() {
        return getChatHeight(Minecraft.func_71410_x(), true);
    }

    /**
     * Maps the vanilla open or closed height option to design pixels as the same fraction of
     * CHAT_HEIGHT, never less than one line step plus padding. A missing game or missing settings
     * uses option 1.0, which gives 268. A vanilla height half the maximum gives 134.
     */
    public static int getChatHeight(Minecraft minecraft, boolean open) {
        double option = minecraft == null || minecraft.field_71474_y == null ? 1.0D : (open ? minecraft.field_71474_y.field_96694_H : minecraft.field_71474_y.field_96693_G);
        int vanillaHeight = Math.max(1, NewChatGui.func_194816_c(option));
        return Math.max(getLineStep(minecraft) + PADDING * 2, (int) Math.round(CHAT_HEIGHT * vanillaHeight / (double) Math.max(1, VANILLA_MAX_HEIGHT)));
    }

    public static int getLineCount() {
        return getLineCount(Minecraft.func_71410_x(), true);
    }

    /**
     * Counts the rows that the static, non-animated height holds.
     */
    public static int getLineCount(Minecraft minecraft, boolean open) {
        return getMaxVisibleMessages(minecraft, open);
    }

    /**
     * Interpolates between the closed and open heights by the eased focus progress, so the panel
     * and everything placed below it move together.
     */
    private static int getRenderedChatHeight(Minecraft minecraft) {
        int closedHeight = getChatHeight(minecraft, false);
        int openHeight = getChatHeight(minecraft, true);
        float progress = getFocusAnimationProgress();
        return Math.max(1, Math.round(lerp(closedHeight, openHeight, progress)));
    }

    /**
     * Same row count formula as getMaxVisibleMessages, applied to the animated height.
     */
    private static int getRenderedVisibleMessages(Minecraft minecraft) {
        int availableHeight = Math.max(1, getRenderedChatHeight(minecraft) - PADDING * 2);
        return Math.max(1, Math.min(MAX_STORED_LINES, availableHeight / Math.max(1, getLineStep(minecraft))));
    }

    /**
     * Restarts the transition only when the target flips. It begins from the current progress, so
     * reversing mid-way continues from there instead of jumping.
     */
    private static void updateFocusAnimation(boolean open) {
        long now = System.currentTimeMillis();
        if (open == focusTargetOpen) {
            return;
        }
        focusAnimationStartProgress = getFocusAnimationProgress(now);
        focusAnimationStartMs = now;
        focusTargetOpen = open;
    }

    private static float getFocusAnimationProgress() {
        return getFocusAnimationProgress(System.currentTimeMillis());
    }

    /**
     * Progress runs from 0 (closed) to 1 (open). Elapsed time divided by 180 ms is clamped to
     * 0..1, eased, and used to move from the start progress to the target. When opening from 0, at
     * 90 ms t is 0.5 and the eased value is 1 - 0.5³ = 0.875.
     */
    private static float getFocusAnimationProgress(long now) {
        if (focusAnimationStartMs <= 0L) {
            return focusTargetOpen ? 1.0F : 0.0F;
        }
        float elapsed = now - focusAnimationStartMs;
        float t = MathHelper.func_76131_a(elapsed / FOCUS_ANIMATION_MS, 0.0F, 1.0F);
        float eased = easeOutCubic(t);
        return lerp(focusAnimationStartProgress, focusTargetOpen ? 1.0F : 0.0F, eased);
    }

    /**
     * Fast start and slow finish; t = 0 gives 0 and t = 1 gives 1.
     */
    private static float easeOutCubic(float t) {
        float shifted = 1.0F - t;
        return 1.0F - shifted * shifted * shifted;
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * MathHelper.func_76131_a(progress, 0.0F, 1.0F);
    }

    /**
     * Scales CHAT_WIDTH by the vanilla width option relative to the vanilla maximum, with a floor
     * of 66. Option 1.0 or a missing game gives 469; a vanilla width half the maximum gives
     * round(234.5) = 235.
     */
    public static int getChatWidth(Minecraft minecraft) {
        double option = minecraft == null || minecraft.field_71474_y == null ? 1.0D : minecraft.field_71474_y.field_96692_F;
        int vanillaWidth = Math.max(1, NewChatGui.func_194814_b(option));
        return Math.max(66, (int) Math.round(CHAT_WIDTH * vanillaWidth / (double) Math.max(1, VANILLA_MAX_WIDTH)));
    }

    /**
     * Both return the configured chatbox scale. getChatboxScaleMultiplier feeds DesignTransform,
     * which multiplies the whole widget by it.
     */
    public static float getChatScale(Minecraft minecraft) {
        return (float) IceeramenChatSettings.getChatboxScale();
    }

    public static double getChatboxScaleMultiplier() {
        return IceeramenChatSettings.getChatboxScale();
    }

    /**
     * Scales LINE_HEIGHT by the font scale ratio (the option clamped to 0.1..1) and never goes
     * below 7. Option 0.5 gives round(6) = 6, which is raised to 7.
     */
    public static int getLineHeight(Minecraft minecraft) {
        double ratio = getFontScale(minecraft) / FONT_SCALE;
        return Math.max(7, (int) Math.round(LINE_HEIGHT * ratio));
    }

    /**
     * The step is the scaled LINE_STEP plus up to 12 scaled pixels from the spacing option clamped
     * to 0..1, and is always at least one pixel more than the line height. At full scale, spacing
     * 0 gives 16 and spacing 0.5 gives 16 + 6 = 22.
     */
    public static int getLineStep(Minecraft minecraft) {
        double ratio = getFontScale(minecraft) / FONT_SCALE;
        double spacing = minecraft == null || minecraft.field_71474_y == null ? 0.0D : minecraft.field_71474_y.field_238331_l_;
        int base = (int) Math.round(LINE_STEP * ratio);
        int extra = (int) Math.round(MathHelper.func_151237_a(spacing, 0.0D, 1.0D) * 12.0D * ratio);
        return Math.max(getLineHeight(minecraft) + 1, base + extra);
    }

    /**
     * Rows that fit in the static height minus top and bottom padding, kept between 1 and
     * MAX_STORED_LINES. At full settings this is (268 - 26) / 16 = 15.
     */
    public static int getMaxVisibleMessages(Minecraft minecraft, boolean open) {
        int availableHeight = Math.max(1, getChatHeight(minecraft, open) - PADDING * 2);
        return Math.max(1, Math.min(MAX_STORED_LINES, availableHeight / Math.max(1, getLineStep(minecraft))));
    }

    private static int getCommandDropdownRowHeight(Minecraft minecraft) {
        return getLineStep(minecraft);
    }

    /**
     * FONT_SCALE times the scale option clamped to 0.1..1, so text is drawn at most 1.2 design
     * pixels per font unit.
     */
    private static float getFontScale(Minecraft minecraft) {
        double option = minecraft == null || minecraft.field_71474_y == null ? 1.0D : minecraft.field_71474_y.field_96691_E;
        return (float) (FONT_SCALE * MathHelper.func_151237_a(option, 0.1D, 1.0D));
    }

    /**
     * Maps the text opacity option linearly so that 0 gives 0.1 and 1 gives 1.0; text stays
     * faintly visible at the lowest setting.
     */
    private static float getTextOpacityFactor(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71474_y == null) {
            return 1.0F;
        }
        return (float) MathHelper.func_151237_a(minecraft.field_71474_y.field_74357_r * 0.9D + 0.1D, 0.0D, 1.0D);
    }

    /**
     * Clamps the base alpha, converts it to 0..1, passes it through the settings method
     * func_216840_a, and converts the result back to a clamped 0..255 value. Without settings, the
     * clamped base is returned.
     */
    private static int configuredBackgroundAlpha(Minecraft minecraft, int baseAlpha) {
        if (minecraft == null || minecraft.field_71474_y == null) {
            return MathHelper.func_76125_a(baseAlpha, 0, 255);
        }
        float configured = minecraft.field_71474_y.func_216840_a(MathHelper.func_76125_a(baseAlpha, 0, 255) / 255.0F);
        return MathHelper.func_76125_a((int) (configured * 255.0F), 0, 255);
    }

    /**
     * Colours count as enabled when the game or settings are missing.
     */
    private static boolean areChatColorsEnabled(Minecraft minecraft) {
        return minecraft == null || minecraft.field_71474_y == null || minecraft.field_71474_y.field_74344_o;
    }

    /**
     * Rebuilds only when the wrap width or the colour setting differs from the last rebuild.
     * Callers run this before reading VISUAL_LINES, so option changes show on the next frame.
     */
    private static void ensureVisualLinesCurrent(Minecraft minecraft) {
        int wrapWidth = getWrapWidth(minecraft);
        boolean chatColor = areChatColorsEnabled(minecraft);
        if (wrapWidth != lastWrapWidth || chatColor != lastChatColor) {
            rebuildVisualLines(minecraft);
        }
    }

    /**
     * Wraps every raw message from oldest to newest and inserts each wrapped row at index 0. The
     * list therefore ends newest-first, with the last row of the newest message at index 0.
     * Without a font the list stays empty and lastWrapWidth is reset, so a later call tries again.
     */
    private static void rebuildVisualLines(Minecraft minecraft) {
        VISUAL_LINES.clear();
        if (minecraft == null || minecraft.field_71466_p == null) {
            lastWrapWidth = -1;
            return;
        }

        int wrapWidth = getWrapWidth(minecraft);
        boolean chatColor = areChatColorsEnabled(minecraft);
        for (int i = RAW_LINES.size() - 1; i >= 0; i--) {
            ChatLine<ITextComponent> raw = RAW_LINES.get(i);
            ITextComponent component = chatColor ? raw.func_238169_a_() : stripChatColors(raw.func_238169_a_());
            // Wrapping is measured in unscaled font units; the font scale is applied only when
            // drawing.
            List<IReorderingProcessor> wrapped = RenderComponentsUtil.func_238505_a_(component, wrapWidth, minecraft.field_71466_p);
            for (IReorderingProcessor line : wrapped) {
                VISUAL_LINES.add(0, new ChatLine<>(raw.func_74540_b(), line, raw.func_74539_c()));
            }
        }
        // After trimming, at most 100 rows remain even if fewer than 100 messages produced them.
        trimStoredLines();
        lastWrapWidth = wrapWidth;
        lastChatColor = chatColor;
    }

    /**
     * Builds a component from func_230531_f_, gives it the original style passed through
     * stripColor, and appends each sibling stripped the same way. The change therefore reaches
     * every depth of the component tree.
     */
    private static ITextComponent stripChatColors(ITextComponent component) {
        IFormattableTextComponent copy = component.func_230531_f_();
        copy.func_230530_a_(stripColor(component.func_150256_b()));
        for (ITextComponent sibling : component.func_150253_a()) {
            copy.func_230529_a_(stripChatColors(sibling));
        }
        return copy;
    }

    /**
     * A null style becomes Style.field_240709_b_; any other style is passed to func_240718_a_ with
     * null.
     */
    private static Style stripColor(Style style) {
        return style == null ? Style.field_240709_b_ : style.func_240718_a_(null);
    }

    /**
     * Takes up to the row capacity starting at scrollPos (negative values count as 0), moving from
     * newer to older rows. Each row is inserted at index 0, so the result runs oldest to newest,
     * top to bottom. The open or still-animating state uses the animated capacity and the fully
     * closed state uses the closed one. Open rows are opaque, closed rows get the passive alpha,
     * and rows at 1% or less are left out.
     */
    private static List<VisibleLine> collectVisibleLines(List<ChatLine<IReorderingProcessor>> lines, int scrollPos, boolean open, float alpha) {
        List<VisibleLine> visible = new ArrayList<>();
        if (lines == null || lines.isEmpty()) {
            return visible;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        int max = open || getFocusAnimationProgress() > 0.01F ? getRenderedVisibleMessages(minecraft) : getMaxVisibleMessages(minecraft, false);
        int start = Math.max(0, scrollPos);
        int count = Math.min(max, lines.size() - start);
        for (int i = 0; i < count; i++) {
            ChatLine<IReorderingProcessor> line = lines.get(start + i);
            float opacity = open ? 1.0F : alpha;
            if (opacity > 0.01F) {
                visible.add(0, new VisibleLine(line, opacity));
            }
        }
        return visible;
    }

    /**
     * Age is measured from the later of the last local activity and the newest row's tick. An age
     * of 300 or less, or a negative age, gives 1; 340 or more gives 0; in between, the alpha falls
     * linearly, so an age of 320 gives 1 - 20/40 = 0.5. With nothing received and no activity the
     * result is 0.
     */
    private static float getPassiveAlpha(List<ChatLine<IReorderingProcessor>> lines, int updateCounter) {
        int latestTick = lastLocalActivityTick;
        if (lines != null && !lines.isEmpty()) {
            latestTick = Math.max(latestTick, lines.get(0).func_74540_b());
        }
        if (latestTick <= -1_000_000) {
            return 0.0F;
        }

        int age = updateCounter - latestTick;
        if (age < 0 || age <= PASSIVE_VISIBLE_TICKS) {
            return 1.0F;
        }
        if (age >= PASSIVE_VISIBLE_TICKS + PASSIVE_FADE_TICKS) {
            return 0.0F;
        }
        float fade = 1.0F - (age - PASSIVE_VISIBLE_TICKS) / (float) PASSIVE_FADE_TICKS;
        return MathHelper.func_76131_a(fade, 0.0F, 1.0F);
    }

    /**
     * Stacks rows upward from the bottom: the first, oldest row starts size × step above it. Each
     * row's alpha is its opacity times the text opacity factor. Rows with alpha 3 or less are not
     * drawn but still keep their slot.
     */
    private static void drawMessages(MatrixStack ms, Minecraft minecraft, FontRenderer font, List<VisibleLine> visible, int x, int bottom) {
        int lineStep = getLineStep(minecraft);
        int y = bottom - visible.size() * lineStep;
        float textAlpha = getTextOpacityFactor(minecraft);
        for (VisibleLine line : visible) {
            int alpha = MathHelper.func_76125_a((int) (255.0F * line.opacity * textAlpha), 0, 255);
            // Only the alpha byte varies; the RGB part is always the base text colour.
            int color = (alpha << 24) | 0x00E9EEF2;
            if (alpha > 3) {
                drawScaled(ms, minecraft, () -> font.func_238422_b_(ms, line.line.func_238169_a_(), 0, 0, color), x, y);
            }
            y += lineStep;
        }
    }

    /**
     * Overload for the passive box: a selection of -1 means no selection and a caret at index 0.
     */
    private static void drawInput(MatrixStack ms, Minecraft minecraft, FontRenderer font, String inputText, int updateCounter, float alpha, boolean open) {
        drawInput(ms, minecraft, font, inputText, updateCounter, alpha, open, -1, -1);
    }

    /**
     * Draws the box, then the selection highlight, then the placeholder or the input trimmed from
     * the left, then a blinking caret when open. Positions are in design pixels. Widths passed to
     * the font are unscaled units and are multiplied by the font scale when they become x offsets.
     */
    private static void drawInput(MatrixStack ms, Minecraft minecraft, FontRenderer font, String inputText, int updateCounter, float alpha, boolean open, int selectionStart, int selectionEnd) {
        int x = getInputX();
        int y = getInputY(minecraft, open);
        int width = getChatWidth(minecraft);
        int inputHeight = getInputHeight(minecraft);
        int lineHeight = getLineHeight(minecraft);
        drawRect(ms, x, y, width, inputHeight, scaleAlpha(configuredBackgroundAlpha(minecraft, INPUT_OPACITY), alpha), 0x0020262C);
        drawOutline(ms, x, y, width, inputHeight, withAlpha(INPUT_BORDER_COLOR, alpha));

        String text = inputText == null ? "" : inputText;
        boolean placeholder = text.isEmpty();
        int textX = x + PADDING + INPUT_TEXT_INSET_X;
        int textY = getInputTextY(minecraft, open);
        int textWidth = Math.max(1, (int) ((width - PADDING * 2 - INPUT_TEXT_RIGHT_PADDING) / getFontScale(minecraft)));
        String display = placeholder ? getInputPlaceholder() : trimInput(font, text, textWidth);
        int textColor = withAlpha(placeholder ? PLACEHOLDER_COLOR : TEXT_COLOR, alpha * getTextOpacityFactor(minecraft));
        // When the box is open and empty, the placeholder moves right past the caret so the caret
        // sits before it.
        int displayX = placeholder && open ? textX + CARET_WIDTH + CARET_GAP : textX;
        if (!placeholder) {
            drawInputSelection(ms, minecraft, font, text, display, selectionStart, selectionEnd, textX, textY, textWidth, alpha);
        }
        drawScaled(ms, minecraft, () -> font.func_238421_b_(ms, display, 0, 0, textColor), displayX, textY);

        boolean hasSelection = selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd;
        // The caret toggles every 6 counter steps and is hidden while a selection exists. Its x is
        // the width of the displayed text up to the cursor, after the cursor index is shifted past
        // any hidden prefix.
        if (open && !hasSelection && ((updateCounter / 6) % 2 == 0)) {
            int caretTextWidth = 0;
            if (!placeholder) {
                int hiddenPrefix = getHiddenPrefix(font, text, display, textWidth);
                int visibleCursor = getVisibleDisplayIndex(selectionStart, hiddenPrefix, display.length());
                caretTextWidth = Math.min(font.func_78256_a(display.substring(0, visibleCursor)), textWidth);
            }
            int caretX = textX + (int) (caretTextWidth * getFontScale(minecraft));
            drawRect(ms, caretX, y + (inputHeight - lineHeight) / 2, CARET_WIDTH, lineHeight, scaleAlpha(0xE6, alpha * getTextOpacityFactor(minecraft)), 0x00E9EEF2);
        }
    }

    /**
     * Orders the two selection ends, clamps them to the text, maps them into the displayed string,
     * and fills the span between their pixel offsets. Both offsets are capped at the text width,
     * so the highlight stays within the text area.
     */
    private static void drawInputSelection(MatrixStack ms, Minecraft minecraft, FontRenderer font, String text, String display, int selectionStart, int selectionEnd, int x, int y, int maxTextWidth, float alpha) {
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart == selectionEnd) {
            return;
        }

        int start = MathHelper.func_76125_a(Math.min(selectionStart, selectionEnd), 0, text.length());
        int end = MathHelper.func_76125_a(Math.max(selectionStart, selectionEnd), 0, text.length());
        int hiddenPrefix = getHiddenPrefix(font, text, display, maxTextWidth);
        int visibleStart = getVisibleDisplayIndex(start, hiddenPrefix, display.length());
        int visibleEnd = getVisibleDisplayIndex(end, hiddenPrefix, display.length());
        if (visibleEnd <= visibleStart) {
            return;
        }

        int startX = x + (int) (Math.min(font.func_78256_a(display.substring(0, visibleStart)), maxTextWidth) * getFontScale(minecraft));
        int endX = x + (int) (Math.min(font.func_78256_a(display.substring(0, visibleEnd)), maxTextWidth) * getFontScale(minecraft));
        if (endX > startX) {
            drawRect(ms, startX, y - SELECTION_PAD_Y, endX - startX, getLineHeight(minecraft) + SELECTION_PAD_Y * 2, scaleAlpha(0x74, alpha), 0x0038B6FF);
        }
    }

    /**
     * Counts the characters trimInput dropped from the front. A 50-character input shown as "..."
     * plus 30 characters (length 33) hides 20.
     */
    private static int getHiddenPrefix(FontRenderer font, String text, String display, int maxTextWidth) {
        if (display.startsWith("...") && font.func_78256_a(text) > maxTextWidth) {
            return Math.max(0, text.length() - Math.max(0, display.length() - 3));
        }
        return 0;
    }

    /**
     * Maps a text index into the displayed string. With nothing hidden the index is only clamped.
     * Otherwise it shifts left by the hidden count and right by 3 for the ellipsis, then is
     * clamped to 3..length. With 20 hidden and a display length of 33, index 50 maps to 33 and
     * index 10 maps to 3.
     */
    private static int getVisibleDisplayIndex(int textIndex, int hiddenPrefix, int displayLength) {
        if (hiddenPrefix <= 0) {
            return MathHelper.func_76125_a(textIndex, 0, displayLength);
        }
        return MathHelper.func_76125_a(textIndex - hiddenPrefix + 3, 3, displayLength);
    }

    /**
     * Keeps the end of the input visible: it drops leading characters until the rest fits in the
     * width minus the ellipsis width, then adds the "..." prefix.
     */
    private static String trimInput(FontRenderer font, String text, int width) {
        if (font.func_78256_a(text) <= width) {
            return text;
        }
        String trimmed = text;
        while (trimmed.length() > 0 && font.func_78256_a(trimmed) > width - font.func_78256_a("...")) {
            trimmed = trimmed.substring(1);
        }
        return "..." + trimmed;
    }

    /**
     * Works like trimInput but keeps the start: it removes trailing characters and then appends
     * the ellipsis.
     */
    private static String trimEnd(FontRenderer font, String text, int width) {
        if (font.func_78256_a(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        String trimmed = text;
        while (trimmed.length() > 0 && font.func_78256_a(trimmed) > width - font.func_78256_a(ellipsis)) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Removes from the end, where the oldest rows are.
     */
    private static void trimStoredLines() {
        while (VISUAL_LINES.size() > MAX_STORED_LINES) {
            VISUAL_LINES.remove(VISUAL_LINES.size() - 1);
        }
    }

    private static void trimRawLines() {
        while (RAW_LINES.size() > MAX_STORED_LINES) {
            RAW_LINES.remove(RAW_LINES.size() - 1);
        }
    }

    /**
     * Layers the body fill, a 2-pixel top strip and bottom strip, a 1-pixel outline, and a 2-pixel
     * accent bar on the left edge. The bar is drawn last so it covers the outline there. Each fill
     * alpha passes through configuredBackgroundAlpha and is then multiplied by alpha for fading.
     */
    private static void drawPanel(MatrixStack ms, Minecraft minecraft, int x, int y, int width, int height, int opacity, float alpha) {
        drawRect(ms, x, y, width, height, scaleAlpha(configuredBackgroundAlpha(minecraft, opacity), alpha), 0x00151B22);
        drawRect(ms, x, y, width, 2, scaleAlpha(configuredBackgroundAlpha(minecraft, 0xBE), alpha), 0x002B333C);
        drawRect(ms, x, y + height - 2, width, 2, scaleAlpha(configuredBackgroundAlpha(minecraft, 0x84), alpha), 0x000A0E12);
        drawOutline(ms, x, y, width, height, withAlpha(BORDER_COLOR, alpha));
        drawRect(ms, x, y, 2, height, scaleAlpha(configuredBackgroundAlpha(minecraft, 0xBE), alpha), ACCENT_COLOR);
    }

    /**
     * Four 1-pixel edges that lie inside the rectangle, so the outline does not enlarge it.
     */
    private static void drawOutline(MatrixStack ms, int x, int y, int width, int height, int color) {
        AbstractGui.func_238467_a_(ms, x, y, x + width, y + 1, color);
        AbstractGui.func_238467_a_(ms, x, y + height - 1, x + width, y + height, color);
        AbstractGui.func_238467_a_(ms, x, y, x + 1, y + height, color);
        AbstractGui.func_238467_a_(ms, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * The alpha is clamped to 0..255 and placed in the top byte; any alpha bits in rgb are
     * discarded.
     */
    private static void drawRect(MatrixStack ms, int x, int y, int width, int height, int alpha, int rgb) {
        int color = (MathHelper.func_76125_a(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
        AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, color);
    }

    /**
     * Keeps the colour's own alpha byte and scales it by alpha; BORDER_COLOR's 0xAA at alpha 0.5
     * becomes 0x55.
     */
    private static int withAlpha(int argb, float alpha) {
        int baseAlpha = (argb >>> 24) & 0xFF;
        return (scaleAlpha(baseAlpha, alpha) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * The factor is clamped to 0..1 and the product truncated, so 255 × 0.5 gives 127.
     */
    private static int scaleAlpha(int alpha, float factor) {
        return MathHelper.func_76125_a((int) (alpha * MathHelper.func_76131_a(factor, 0.0F, 1.0F)), 0, 255);
    }

    /**
     * Pushes the matrix, moves to (x, y) and scales by the font scale so the callback can draw at
     * 0,0 in font units. The pop must pair with the push, or later drawing inherits the transform.
     */
    private static void drawScaled(MatrixStack ms, Minecraft minecraft, Runnable draw, int x, int y) {
        ms.func_227860_a_();
        ms.func_227861_a_(x, y, 0.0D);
        float fontScale = getFontScale(minecraft);
        ms.func_227862_a_(fontScale, fontScale, 1.0F);
        draw.run();
        ms.func_227865_b_();
    }

    /**
     * Maps design coordinates to GUI coordinates for everything the callback draws: it translates
     * by the centring offset, then scales by designToGuiScale. Every drawing helper here uses
     * design coordinates and relies on running inside this.
     */
    private static void renderDesign(MatrixStack ms, Minecraft minecraft, Runnable render) {
        DesignTransform transform = DesignTransform.of(minecraft);
        ms.func_227860_a_();
        ms.func_227861_a_(transform.offsetGuiX, transform.offsetGuiY, 0.0D);
        ms.func_227862_a_((float) transform.designToGuiScale, (float) transform.designToGuiScale, 1.0F);
        render.run();
        ms.func_227865_b_();
    }

    /**
     * Public entry point for drawing in the same design space; it does nothing if any argument is
     * null.
     */
    public static void renderInChatDesignSpace(MatrixStack ms, Minecraft minecraft, Runnable render) {
        if (ms == null || minecraft == null || render == null) {
            return;
        }
        renderDesign(ms, minecraft, render);
    }

    public static int getChatPanelX() {
        return getPanelX();
    }

    public static int getChatPanelY() {
        return getPanelY();
    }

    /**
     * Without a game, the design y is returned unconverted.
     */
    public static int getChatPanelTopGui(Minecraft minecraft) {
        if (minecraft == null) {
            return getPanelY();
        }
        return DesignTransform.of(minecraft).guiY(getPanelY());
    }

    /**
     * Bottom of the input box in design pixels; the animated height is used while a chat screen is
     * open.
     */
    public static int getChatPanelBottom(Minecraft minecraft) {
        boolean open = minecraft != null && minecraft.field_71462_r instanceof ChatScreen;
        return getInputY(minecraft, open) + getInputHeight(minecraft);
    }

    /**
     * Repeats the checks of renderPassive. A hidden GUI or HIDDEN chat gives false and an open
     * chat screen gives true; otherwise the HUD is visible while the passive alpha is above 1%. A
     * missing HUD uses counter 0.
     */
    public static boolean isChatHudVisible(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71474_y == null || minecraft.field_71474_y.field_74319_N || minecraft.field_71474_y.field_74343_n == ChatVisibility.HIDDEN) {
            return false;
        }
        if (minecraft.field_71462_r instanceof ChatScreen) {
            return true;
        }
        ensureVisualLinesCurrent(minecraft);
        int updateCounter = minecraft.field_71456_v == null ? 0 : minecraft.field_71456_v.func_73834_c();
        return getPassiveAlpha(VISUAL_LINES, updateCounter) > 0.01F;
    }

    private static int getPanelX() {
        return ANCHOR_X;
    }

    private static int getPanelY() {
        return ANCHOR_Y + PANEL_OFFSET_Y;
    }

    private static int getMessageX() {
        return getPanelX() + PADDING;
    }

    private static int getMessageWidth() {
        return getMessageWidth(Minecraft.func_71410_x());
    }

    private static int getMessageWidth(Minecraft minecraft) {
        return getChatWidth(minecraft) - PADDING * 2;
    }

    /**
     * The message and input helpers all use the same height: the animated height while open or
     * still animating, the static closed height otherwise. At full size and open, the bottom is 10
     * + 268 - 13 = 265, and 15 rows put the top at 265 - 240 = 25.
     */
    private static int getMessageTop(Minecraft minecraft, int lineCount, boolean open) {
        return getPanelY() + (open || getFocusAnimationProgress() > 0.01F ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false)) - PADDING - lineCount * getLineStep(minecraft);
    }

    private static int getMessageBottom(Minecraft minecraft, boolean open) {
        return getPanelY() + (open || getFocusAnimationProgress() > 0.01F ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false)) - PADDING;
    }

    private static int getInputX() {
        return getPanelX();
    }

    /**
     * The input box starts INPUT_GAP below the panel; at full size and open that is 10 + 268 + 9 =
     * 287.
     */
    private static int getInputY(Minecraft minecraft, boolean open) {
        return getPanelY() + (open || getFocusAnimationProgress() > 0.01F ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false)) + INPUT_GAP;
    }

    /**
     * At least 42. Only line heights above 16 make it larger, since 16 + 26 = 42.
     */
    private static int getInputHeight(Minecraft minecraft) {
        return Math.max(INPUT_HEIGHT, getLineHeight(minecraft) + PADDING * 2);
    }

    /**
     * Centres the text vertically by treating a text line as 9 font units times the font scale. At
     * full scale, (42 - 10.8) / 2 truncates to 15, so y is 302.
     */
    private static int getInputTextY(Minecraft minecraft, boolean open) {
        return getInputY(minecraft, open) + Math.max(0, (int) ((getInputHeight(minecraft) - 9.0F * getFontScale(minecraft)) / 2.0F));
    }

    /**
     * Shows the chat key binding's display text, or "T" when the settings or the binding are
     * missing.
     */
    private static String getInputPlaceholder() {
        Minecraft minecraft = Minecraft.func_71410_x();
        String chatKey = "T";
        if (minecraft != null && minecraft.field_71474_y != null) {
            KeyBinding key = minecraft.field_71474_y.field_74310_D;
            if (key != null) {
                chatKey = key.func_238171_j_().getString();
            }
        }
        return "To chat press '" + chatKey + "' or '/'";
    }

    /**
     * Pairs a wrapped row with the opacity it is drawn at.
     */
    private static final class VisibleLine {
        private final ChatLine<IReorderingProcessor> line;
        private final float opacity;

        private VisibleLine(ChatLine<IReorderingProcessor> line, float opacity) {
            this.line = line;
            this.opacity = opacity;
        }
    }

    /**
     * Built anew on every call from the current window, so changes to the window size or GUI scale
     * take effect at once.
     */
    private static final class DesignTransform {
        private final double designToGuiScale;
        private final double offsetGuiX;
        private final double offsetGuiY;

        private DesignTransform(Minecraft minecraft) {
            MainWindow window = minecraft.func_228018_at_();
            double physicalWidth = Math.max(1D, window.func_198105_m());
            double physicalHeight = Math.max(1D, window.func_198083_n());
            double guiScale = Math.max(1D, window.func_198100_s());
            // Uniform fit using the smaller ratio, so the design rectangle fits inside the window
            // and the other axis gets spare space. A 1920x1200 window gives scale 1 and 120 spare
            // physical pixels vertically.
            double physicalScale = Math.min(physicalWidth / DESIGN_WIDTH, physicalHeight / DESIGN_HEIGHT);
            double designPhysicalWidth = DESIGN_WIDTH * physicalScale;
            double designPhysicalHeight = DESIGN_HEIGHT * physicalScale;
            // Physical scale divided by GUI scale converts design pixels to GUI units. The chatbox
            // multiplier is applied here but not to the offsets, so it scales the widget about the
            // top-left corner of the design rectangle. A 2560x1440 window at GUI scale 2 with
            // multiplier 1 gives 1.333 / 2 ≈ 0.667.
            this.designToGuiScale = physicalScale * IceeramenChatGui.getChatboxScaleMultiplier() / guiScale;
            // Half the spare space on each axis, in GUI units; 120 spare pixels at GUI scale 2
            // give an offsetGuiY of 30.
            this.offsetGuiX = (physicalWidth - designPhysicalWidth) * 0.5D / guiScale;
            this.offsetGuiY = (physicalHeight - designPhysicalHeight) * 0.5D / guiScale;
        }

        private static DesignTransform of(Minecraft minecraft) {
            return new DesignTransform(minecraft);
        }

        private int guiX(int designX) {
            return (int) Math.round(offsetGuiX + designX * designToGuiScale);
        }

        private int guiY(int designY) {
            return (int) Math.round(offsetGuiY + designY * designToGuiScale);
        }

        /**
         * Never below 1, so very small sizes still cover at least one GUI pixel.
         */
        private int guiSize(int designSize) {
            return Math.max(1, (int) Math.round(designSize * designToGuiScale));
        }

        /**
         * Inverse of guiX and guiY, used for mouse hit tests. It divides by the scale including
         * the chatbox multiplier, so hit tests follow the scaled widget.
         */
        private int designX(double guiX) {
            return (int) Math.round((guiX - offsetGuiX) / designToGuiScale);
        }

        private int designY(double guiY) {
            return (int) Math.round((guiY - offsetGuiY) / designToGuiScale);
        }
    }
}
