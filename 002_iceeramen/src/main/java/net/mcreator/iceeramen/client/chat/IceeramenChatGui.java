/*
 * Replaces the game's chat overlay with a panel laid out in a fixed 1920x1080 design space that is
 * fitted into the window and scaled to GUI coordinates. Incoming messages are stored newest-first
 * in RAW_LINES, then wrapped into VISUAL_LINES, which is rebuilt whenever the wrap width or the
 * chat-color option changes. The overlay event cancels the vanilla chat element and draws a
 * passive panel that fades out after inactivity, while renderScreen draws the open panel with
 * input text, selection and a blinking caret. Static focus-animation fields, shared by every
 * layout helper, ease the panel height between the closed and open height settings. The remaining
 * public methods expose matching geometry for text field placement, command dropdowns, mouse
 * hit-testing and other HUD elements.
 */
package net.mcreator.iceeramen.client.chat;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.gui.GuiPhysicalDimensions;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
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
 * Static-only class on the client event bus; all chat history and animation state lives in static
 * fields, so render calls, input handling and the overlay event read and change the same lists.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IceeramenChatGui {
    /**
     * Every layout constant that follows is measured in these design pixels; DesignTransform fits
     * this rectangle into the window using the smaller of the width and height ratios.
     */
    public static final int DESIGN_WIDTH = 1920;
    public static final int DESIGN_HEIGHT = 1080;
    /**
     * The panel's left edge sits 5 design pixels left of the design rectangle's origin, and its
     * top edge 10 pixels below it.
     */
    public static final int ANCHOR_X = -5;
    public static final int ANCHOR_Y = 10;
    public static final int PANEL_OFFSET_Y = 0;
    public static final int CHAT_WIDTH = 469;
    public static final int CHAT_HEIGHT = 268;
    public static final int PADDING = 13;
    public static final int MESSAGE_SPACING = 4;
    public static final int LINE_HEIGHT = 12;
    public static final int LINE_STEP = 16;
    public static final int INPUT_GAP = 9;
    public static final int INPUT_HEIGHT = 42;
    public static final int COMMAND_DROPDOWN_GAP = 5;
    public static final int COMMAND_DROPDOWN_ROW_HEIGHT = 16;
    public static final int MAX_COMMAND_DROPDOWN_ROWS = 10;
    public static final int MAX_VISIBLE_MESSAGES = 15;
    public static final int PASSIVE_VISIBLE_MESSAGES = 15;
    /**
     * Caps RAW_LINES and VISUAL_LINES separately and also bounds the visible row count computed
     * from the panel height.
     */
    public static final int MAX_STORED_LINES = 100;
    /**
     * Compared against the update counter: the passive panel stays fully opaque for 300 ticks
     * after the latest activity, then fades linearly over the next 40.
     */
    public static final int PASSIVE_VISIBLE_TICKS = 300;
    public static final int PASSIVE_FADE_TICKS = 40;
    /**
     * Base alpha on a 0-255 scale, passed through the game's background-opacity option in
     * configuredBackgroundAlpha before use.
     */
    public static final int PANEL_OPACITY = 168;
    public static final int PASSIVE_PANEL_OPACITY = 168;
    public static final int INPUT_OPACITY = 184;

    public static final float FONT_SCALE = 1.2F;

    /**
     * Duration of the eased height change between the closed and open panel sizes.
     */
    private static final long FOCUS_ANIMATION_MS = 180;

    /**
     * Vanilla sizes at the 1.0 setting, computed once when the class loads; they are the
     * denominators that turn the current chat size sliders into a fraction of CHAT_WIDTH and
     * CHAT_HEIGHT.
     */
    private static final int VANILLA_MAX_WIDTH = NewChatGui.func_194814_b(1.0);
    private static final int VANILLA_MAX_HEIGHT = NewChatGui.func_194816_c(1.0);
    private static final int TEXT_COLOR = 0xFF2A2118;
    private static final int PLACEHOLDER_COLOR = 0xFF6E5B42;
    private static final int ACCENT_COLOR = 0xFFA82E24;
    /**
     * Multiplies only the main panel's paper alpha in sheetAlpha; the input slip and dropdown
     * cards use paperAlpha without it.
     */
    private static final float CHAT_PAPER_STRENGTH = 0.60F;
    private static final int SLIP_PAD_X = 3;
    private static final int SLIP_PAD_Y = 2;
    private static final int INPUT_TEXT_INSET_X = 6;
    private static final int INPUT_TEXT_RIGHT_PADDING = 18;
    private static final int COMMAND_TEXT_INSET_X = 10;
    private static final int COMMAND_TEXT_INSET_Y = 3;
    private static final int CARET_GAP = 3;
    private static final int CARET_WIDTH = 2;
    private static final int SELECTION_PAD_Y = 1;

    /**
     * Unwrapped messages, newest at index 0, holding at most MAX_STORED_LINES entries; the source
     * for every rebuild of VISUAL_LINES.
     */
    private static final List<ChatLine<ITextComponent>> RAW_LINES =
        new ArrayList<ChatLine<ITextComponent>>();
    /**
     * Wrapped display rows, where index 0 is the last row of the newest message; it is derived
     * entirely from RAW_LINES and never edited except by removal, clearing and rebuilding.
     */
    private static final List<ChatLine<IReorderingProcessor>> VISUAL_LINES =
        new ArrayList<ChatLine<IReorderingProcessor>>();
    /**
     * Last text field handed to applyInputFieldBounds; getCompactAlertAnchorBottom reads its text
     * to detect a typed command.
     */
    private static TextFieldWidget activeChatInput;
    /**
     * Sentinel meaning no activity yet; getPassiveAlpha returns 0 while the latest tick is at or
     * below this value.
     */
    private static int lastLocalActivityTick = -1000000;
    /**
     * Wrap width used for the current VISUAL_LINES; -1 can never match a real wrap width (at least
     * 1), so setting it forces the next ensureVisualLinesCurrent call to rebuild.
     */
    private static int lastWrapWidth = -1;
    /**
     * Chat-color option value used for the current VISUAL_LINES, the second half of the rebuild
     * cache key.
     */
    private static boolean lastChatColor = true;
    /**
     * Target state of the focus animation; it changes only in updateFocusAnimation, and that
     * change restarts the timer.
     */
    private static boolean focusTargetOpen;
    /**
     * Start time in milliseconds; 0 means no animation has begun, in which case progress jumps
     * straight to the target.
     */
    private static long focusAnimationStartMs;
    /**
     * Progress at the moment the current animation started, so reversing mid-way continues from
     * where the height was.
     */
    private static float focusAnimationStartProgress;

    private IceeramenChatGui() {
    }

    /**
     * Stores a message at the front of the history and rebuilds the wrapped rows. A non-zero id
     * first removes earlier lines with the same id from both lists, so a replaced message does not
     * appear twice; id 0 is simply added. The whole visual list is rewrapped on each call, and the
     * message tick also becomes the local activity time, restarting the passive fade. Any null
     * client object, font or message makes the call return without storing anything.
     */
    public static void captureVanillaChatMessage(Minecraft minecraft, ITextComponent message,
                                                 int messageId) {
        if (minecraft == null || minecraft.field_71456_v == null
            || minecraft.field_71466_p == null || message == null) {
            return;
        }

        if (messageId != 0) {
            RAW_LINES.removeIf(line -> line.func_74539_c() == messageId);
            VISUAL_LINES.removeIf(line -> line.func_74539_c() == messageId);
        }

        int updateCounter = minecraft.field_71456_v.func_73834_c();
        // Inserting at index 0 keeps RAW_LINES newest-first, which rebuildVisualLines and
        // getPassiveAlpha both rely on.
        RAW_LINES.add(0, new ChatLine<ITextComponent>(updateCounter, message.func_230532_e_(),
            messageId));
        // Trimming before the rebuild means at most MAX_STORED_LINES messages are wrapped.
        trimRawLines();
        rebuildVisualLines(minecraft);
        markLocalChatActivity(updateCounter);
    }

    /**
     * Empties both lists and invalidates the wrap cache. The local activity tick is kept, so the
     * passive panel can still show, empty, until its fade runs out.
     */
    public static void clearVisualChatMessages() {
        RAW_LINES.clear();
        VISUAL_LINES.clear();
        lastWrapWidth = -1;
    }

    /**
     * Acts only on the CHAT overlay element. The event is cancelled even when no client or HUD
     * object exists, so the vanilla chat is never drawn on top of or instead of this panel.
     */
    @SubscribeEvent
    public static void replaceVanillaChatOverlay(RenderGameOverlayEvent.Pre event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.CHAT) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null && minecraft.field_71456_v != null) {
            ensureVisualLinesCurrent(minecraft);
            MatrixStack matrixStack = event.getMatrixStack();
            // Scroll position 0 makes the passive view show the newest rows.
            renderPassive(matrixStack, minecraft, VISUAL_LINES, 0,
                minecraft.field_71456_v.func_73834_c());
        }

        event.setCanceled(true);
    }

    /**
     * Returns the live list rather than a copy; a caller sees later rebuilds, and any change it
     * makes alters this class's state.
     */
    public static List<ChatLine<IReorderingProcessor>> getVisualChatLines() {
        return VISUAL_LINES;
    }

    /**
     * Draws the closed panel while no ChatScreen is open, and skips it when the game options hide
     * the HUD or chat. It first sets the animation target to closed, so a panel that was just open
     * shrinks back over FOCUS_ANIMATION_MS. One alpha from getPassiveAlpha fades the panel, the
     * rows and the input slip together, and nothing is drawn once it falls to 0.01 or below.
     */
    public static void renderPassive(MatrixStack ms, Minecraft minecraft,
                                     List<ChatLine<IReorderingProcessor>> lines, int scrollPos,
                                     int updateCounter) {
        if (minecraft == null || minecraft.field_71474_y.field_74319_N
            || minecraft.field_71474_y.field_74343_n == ChatVisibility.HIDDEN
            || minecraft.field_71462_r instanceof ChatScreen) {
            return;
        }

        updateFocusAnimation(false);
        ensureVisualLinesCurrent(minecraft);
        float alpha = getPassiveAlpha(lines, updateCounter);
        if (alpha <= 0.01F) {
            return;
        }

        int width = getChatWidth(minecraft);
        int height = getRenderedChatHeight(minecraft);
        // The visible rows and sizes are computed before the design-space callback, so the
        // callback draws only and uses values fixed for this frame.
        List<VisibleLine> visible = collectVisibleLines(lines, scrollPos, false, alpha);
        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawPanel(ms, minecraft, getPanelX(), getPanelY(), width, height,
                PASSIVE_PANEL_OPACITY, alpha);
            drawMessages(ms, minecraft, minecraft.field_71466_p, visible, getMessageX(),
                getMessageBottom(minecraft, false));
            // Empty text with open=false makes drawInput show the placeholder with no caret and no
            // selection.
            drawInput(ms, minecraft, minecraft.field_71466_p, "", updateCounter, alpha, false);
            RenderSystem.disableBlend();
        });
    }

    /**
     * Records a tick on the same counter that getPassiveAlpha compares with, so the passive panel
     * stays visible for PASSIVE_VISIBLE_TICKS after this call.
     */
    public static void markLocalChatActivity(int updateCounter) {
        lastLocalActivityTick = updateCounter;
    }

    /**
     * Draws the open panel at full opacity and sets the animation target to open. Input text and
     * selection come from the text field; without the accessor mixin, the selection end equals the
     * start, which getPassiveAlpha-independent code in drawInput treats as no selection, so only
     * the caret shows.
     */
    public static void renderScreen(MatrixStack ms, Minecraft minecraft,
                                    List<ChatLine<IReorderingProcessor>> lines, int scrollPos,
                                    int updateCounter, TextFieldWidget inputField, int mouseX,
                                    int mouseY) {
        if (minecraft == null) {
            return;
        }

        updateFocusAnimation(true);
        String inputText = inputField == null ? "" : inputField.func_146179_b();
        // Also used as the caret index when nothing is selected, and -1 when there is no field.
        int selectionStart = inputField == null ? -1 : inputField.func_146198_h();
        int selectionEnd = inputField instanceof TextFieldWidgetAccessor
            ? ((TextFieldWidgetAccessor) inputField).iceeramen$getSelectionEnd()
            : selectionStart;
        ensureVisualLinesCurrent(minecraft);
        // The caller's list is replaced so that scrollPos indexes the wrapped rows this class
        // drew, matching getStyleAt.
        lines = VISUAL_LINES;
        int width = getChatWidth(minecraft);
        int height = getRenderedChatHeight(minecraft);
        List<VisibleLine> visible = collectVisibleLines(lines, scrollPos, true, 1.0F);
        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawPanel(ms, minecraft, getPanelX(), getPanelY(), width, height, PANEL_OPACITY, 1.0F);
            drawMessages(ms, minecraft, minecraft.field_71466_p, visible, getMessageX(),
                getMessageBottom(minecraft, true));
            drawInput(ms, minecraft, minecraft.field_71466_p, inputText, updateCounter, 1.0F, true,
                selectionStart, selectionEnd);
            RenderSystem.disableBlend();
        });
    }

    /**
     * Places the vanilla text field over the drawn input slip by converting design coordinates to
     * GUI coordinates, with a width and height of at least 1. The position uses the animated panel
     * height at the moment of the call, so the field keeps up with the slide only if this is
     * called again as the animation runs.
     */
    public static void applyInputFieldBounds(TextFieldWidget inputField, Minecraft minecraft) {
        if (inputField == null || minecraft == null) {
            return;
        }

        activeChatInput = inputField;
        if (minecraft.field_71462_r instanceof ChatScreen) {
            // Setting the open target here lets the field position and the first rendered frame
            // agree on the opening animation.
            updateFocusAnimation(true);
        }
        DesignTransform transform = DesignTransform.of(minecraft);
        inputField.field_230690_l_ = transform.guiX(getInputX());
        inputField.field_230691_m_ = transform.guiY(getInputY(minecraft, true));
        inputField.func_230991_b_(Math.max(1, transform.guiSize(getChatWidth(minecraft))));
        inputField.setHeight(Math.max(1, transform.guiSize(getInputHeight(minecraft))));
    }

    /**
     * Returns the text style under the mouse in the open chat, or null when no ChatScreen is open
     * or the point misses a row. Rows are bottom-aligned: with 3 visible rows and a line step of
     * 16, the top is the panel top plus the rendered height minus PADDING minus 48; row 0 there
     * maps to line scrollPos+2 (the oldest shown) and row 2 to line scrollPos.
     */
    public static Style getStyleAt(Minecraft minecraft, List<ChatLine<IReorderingProcessor>> lines,
                                   int scrollPos, double mouseX, double mouseY) {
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
        // The bounds test spans the full row capacity, including empty rows above bottom-aligned
        // messages; a hit in that empty area is rejected by the row check below.
        int messageHeight = maxVisible * lineStep;
        if (mousePx < messageX || mousePx > messageX + messageWidth
            || mousePy < messageY || mousePy > messageY + messageHeight) {
            return null;
        }

        // Rows actually present after scrolling, at most the rendered capacity; a scroll past the
        // end leaves 0.
        int visibleCount = Math.min(maxVisible, Math.max(0, lines.size() - scrollPos));
        if (visibleCount <= 0) {
            return null;
        }

        int top = getMessageTop(minecraft, visibleCount, true);
        // floorDiv makes points just above the top give row -1; truncating division would round
        // them to row 0 and report the wrong line.
        int row = Math.floorDiv(mousePy - top, lineStep);
        if (row < 0 || row >= visibleCount) {
            return null;
        }

        int lineIndex = scrollPos + visibleCount - 1 - row;
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            return null;
        }

        // Dividing by the font scale turns design pixels into the unscaled font units in which the
        // row was measured.
        int localX = (int) ((mousePx - messageX) / getFontScale(minecraft));
        return minecraft.field_71466_p.func_238420_b_()
            .func_243239_a(lines.get(lineIndex).func_238169_a_(), localX);
    }

    /**
     * Hit-test rectangle with inclusive edges, from the panel's top-left corner across the chat
     * width down to the bottom of the input box, using the open (animated) layout; the command
     * dropdown area is not included.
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
        return mousePx >= x && mousePx <= x + getChatWidth(minecraft)
            && mousePy >= y && mousePy <= getInputY(minecraft, true) + getInputHeight(minecraft);
    }

    /**
     * Left edge of the dropdown in GUI coordinates, the same x as the input slip and
     * renderCommandSuggestions.
     */
    public static int getCommandSuggestionLeftGui(Minecraft minecraft) {
        return DesignTransform.of(minecraft).guiX(getInputX());
    }

    /**
     * GUI top of the dropdown, COMMAND_DROPDOWN_GAP design pixels below the input box, matching
     * where renderCommandSuggestions draws its card.
     */
    public static int getCommandSuggestionTopGui(Minecraft minecraft) {
        return DesignTransform.of(minecraft).guiY(getInputY(minecraft, true)
            + getInputHeight(minecraft) + COMMAND_DROPDOWN_GAP);
    }

    public static int getCommandSuggestionWidthGui(Minecraft minecraft) {
        return Math.max(1, DesignTransform.of(minecraft).guiSize(getChatWidth(minecraft)));
    }

    /**
     * GUI y just below the listed rows: dropdown top plus 3 plus the GUI height of the rows, with
     * 0 or negative row counts treated as 1.
     */
    public static int getCommandSuggestionConstructorYGui(Minecraft minecraft, int renderedRows) {
        int rows = Math.max(1, renderedRows);
        DesignTransform transform = DesignTransform.of(minecraft);
        return getCommandSuggestionTopGui(minecraft) + 3
            + transform.guiSize(rows * getCommandDropdownRowHeight(minecraft));
    }

    /**
     * Draws the suggestion dropdown under the input box as one card with a row per suggestion
     * starting at firstVisibleIndex. The selected row gets an accent slip and a different text
     * color, and text too wide for the row is cut from the end with an ellipsis.
     */
    public static void renderCommandSuggestions(MatrixStack ms, Minecraft minecraft,
                                                FontRenderer font, List<Suggestion> suggestions,
                                                int selectedIndex, int firstVisibleIndex,
                                                int maxRows) {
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
            // Rows drawn are the smaller of maxRows (at least 1) and what remains: 12 suggestions,
            // first visible 8, maxRows 10 gives 4 rows. A first index at or past the end yields 0
            // rows and a zero-height card.
            int count = Math.min(Math.max(1, maxRows),
                Math.max(0, suggestions.size() - firstVisibleIndex));
            int height = count * rowHeight;
            ScrollHud.card(ms, x, y, width, height, 0,
                paperAlpha(minecraft, INPUT_OPACITY + 18, 1.0F), 1.0F);

            for (int row = 0; row < count; row++) {
                int index = firstVisibleIndex + row;
                Suggestion suggestion = suggestions.get(index);
                int rowY = y + row * rowHeight;
                if (index == selectedIndex) {
                    ScrollHud.slip(ms, x + 2, rowY + SELECTION_PAD_Y,
                        width - 4, rowHeight - SELECTION_PAD_Y * 2,
                        ACCENT_COLOR, paperAlpha(minecraft, INPUT_OPACITY + 18, 1.0F), 1.0F);
                }
                int color = withAlpha(index == selectedIndex ? ScrollTheme.text(0xFF7A1C16) : textColor(),
                    getTextOpacityFactor(minecraft));
                // Width in unscaled font units, since drawScaled enlarges glyphs: 469 minus 20 for
                // insets is 449, and 449 / 1.2 gives 374.
                int textWidth = Math.max(1, (int) ((width - COMMAND_TEXT_INSET_X * 2)
                    / getFontScale(minecraft)));
                String suggestionText = trimEnd(font, suggestion.getText(), textWidth);
                drawScaled(ms, minecraft, () -> font.func_238421_b_(ms, suggestionText, 0, 0,
                    color), x + COMMAND_TEXT_INSET_X, rowY + COMMAND_TEXT_INSET_Y);
            }
            RenderSystem.disableBlend();
        });
    }

    /**
     * Draws command error lines in the same dropdown position and style as suggestions, at most
     * maxRows of them (at least 1), starting from the first entry. Null entries are dropped first
     * so the row count and indexing use only drawable lines; if all are null nothing is drawn.
     */
    public static void renderCommandExceptions(MatrixStack ms, Minecraft minecraft,
                                               FontRenderer font,
                                               List<IReorderingProcessor> exceptions,
                                               int maxRows) {
        if (minecraft == null || font == null || exceptions == null || exceptions.isEmpty()) {
            return;
        }
        List<IReorderingProcessor> drawableExceptions = new ArrayList<IReorderingProcessor>(exceptions.size());
        for (IReorderingProcessor exception : exceptions) {
            if (exception != null) {
                drawableExceptions.add(exception);
            }
        }
        if (drawableExceptions.isEmpty()) {
            return;
        }
        renderDesign(ms, minecraft, () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            int x = getInputX();
            int y = getInputY(minecraft, true) + getInputHeight(minecraft) + COMMAND_DROPDOWN_GAP;
            int width = getChatWidth(minecraft);
            int rowHeight = getCommandDropdownRowHeight(minecraft);
            int count = Math.min(Math.max(1, maxRows), drawableExceptions.size());
            int height = count * rowHeight;
            ScrollHud.card(ms, x, y, width, height, 0,
                paperAlpha(minecraft, INPUT_OPACITY + 18, 1.0F), 1.0F);

            for (int row = 0; row < count; row++) {
                int rowY = y + row * rowHeight;
                // Each line is passed through ScrollHud.inked with the theme text color, the same
                // treatment chat rows get in drawMessages.
                IReorderingProcessor line = ScrollHud.inked(drawableExceptions.get(row), textColor());
                int color = withAlpha(textColor(), getTextOpacityFactor(minecraft));
                drawScaled(ms, minecraft, () -> font.func_238422_b_(ms, line, 0, 0, color),
                    x + COMMAND_TEXT_INSET_X, rowY + COMMAND_TEXT_INSET_Y);
            }
            RenderSystem.disableBlend();
        });
    }

    public static int getWrapWidth() {
        return getWrapWidth(Minecraft.func_71410_x());
    }

    /**
     * Width in font units available for wrapping: the message width divided by the font scale, at
     * least 1. At a chat width of 469 the message width is 443, which at scale 1.2 gives 369.
     */
    public static int getWrapWidth(Minecraft minecraft) {
        return Math.max(1, (int) (getMessageWidth(minecraft) / getFontScale(minecraft)));
    }

    public static int getChatHeight() {
        return getChatHeight(Minecraft.func_71410_x(), true);
    }

    /**
     * Chooses the focused or unfocused height option by open, defaulting to 1.0 without options,
     * and scales CHAT_HEIGHT by the vanilla height for that option relative to the 1.0 height. If
     * the vanilla function returns half its 1.0 value, the result is 134. The floor of one line
     * step plus PADDING plus 13 means the row-count methods, which subtract the same PADDING and
     * 13, always fit at least one row.
     */
    public static int getChatHeight(Minecraft minecraft, boolean open) {
        double option = minecraft == null || minecraft.field_71474_y == null ? 1.0
            : (open ? minecraft.field_71474_y.field_96694_H
            : minecraft.field_71474_y.field_96693_G);
        int vanillaHeight = Math.max(1, NewChatGui.func_194816_c(option));
        return Math.max(getLineStep(minecraft) + PADDING + 13,
            (int) Math.round(CHAT_HEIGHT * vanillaHeight / (double) Math.max(1, VANILLA_MAX_HEIGHT)));
    }

    public static int getLineCount() {
        return getLineCount(Minecraft.func_71410_x(), true);
    }

    /**
     * Row capacity for the unanimated closed or open height; it ignores the focus animation.
     */
    public static int getLineCount(Minecraft minecraft, boolean open) {
        return getMaxVisibleMessages(minecraft, open);
    }

    /**
     * Panel height between the closed and open settings at the current animation progress: closed
     * 134, open 268 and progress 0.5 give 201.
     */
    private static int getRenderedChatHeight(Minecraft minecraft) {
        int closedHeight = getChatHeight(minecraft, false);
        int openHeight = getChatHeight(minecraft, true);
        float progress = getFocusAnimationProgress();
        return Math.max(1, Math.round(lerp(closedHeight, openHeight, progress)));
    }

    /**
     * Same row formula as getMaxVisibleMessages but on the animated height, so rows appear
     * gradually while the panel opens. At 268 high, 268 - 13 - 13 = 242, and 242 / 16 gives 15
     * rows.
     */
    private static int getRenderedVisibleMessages(Minecraft minecraft) {
        int availableHeight = Math.max(1, getRenderedChatHeight(minecraft) - PADDING - 13);
        return Math.max(1, Math.min(MAX_STORED_LINES,
            availableHeight / Math.max(1, getLineStep(minecraft))));
    }

    /**
     * Restarts the animation only when the target flips. The new run starts from the current
     * progress, so closing half-way through an opening shrinks from that height instead of jumping
     * to full height first.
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
     * Progress from 0 (closed) to 1 (open). After 90 of 180 ms, t is 0.5 and the eased value 1 -
     * 0.125 = 0.875, so an opening from 0 reaches 0.875.
     */
    private static float getFocusAnimationProgress(long now) {
        if (focusAnimationStartMs <= 0) {
            return focusTargetOpen ? 1.0F : 0.0F;
        }

        float elapsed = now - focusAnimationStartMs;
        float t = MathHelper.func_76131_a(elapsed / FOCUS_ANIMATION_MS, 0.0F, 1.0F);
        float eased = easeOutCubic(t);
        return lerp(focusAnimationStartProgress, focusTargetOpen ? 1.0F : 0.0F, eased);
    }

    /**
     * Ease-out curve mapping 0 to 0 and 1 to 1, moving fast early and slowing near the end.
     */
    private static float easeOutCubic(float t) {
        float shifted = 1.0F - t;
        return 1.0F - shifted * shifted * shifted;
    }

    /**
     * Progress is clamped to 0..1, so the result stays between start and end.
     */
    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * MathHelper.func_76131_a(progress, 0.0F, 1.0F);
    }

    /**
     * Scales CHAT_WIDTH by the vanilla width for the current slider relative to its 1.0 width,
     * with a floor of 66. At 1.0 the ratio is 1, giving 469.
     */
    public static int getChatWidth(Minecraft minecraft) {
        double option = minecraft == null || minecraft.field_71474_y == null
            ? 1.0 : minecraft.field_71474_y.field_96692_F;
        int vanillaWidth = Math.max(1, NewChatGui.func_194814_b(option));
        return Math.max(66,
            (int) Math.round(CHAT_WIDTH * vanillaWidth / (double) Math.max(1, VANILLA_MAX_WIDTH)));
    }

    /**
     * Returns the chatbox scale from IceeramenChatSettings, the same value DesignTransform
     * multiplies into designToGuiScale.
     */
    public static float getChatScale(Minecraft minecraft) {
        return (float) IceeramenChatSettings.getChatboxScale();
    }

    public static double getChatboxScaleMultiplier() {
        return IceeramenChatSettings.getChatboxScale();
    }

    /**
     * Scales the 12-pixel line height by the current font scale relative to FONT_SCALE, never
     * below 7. With a text-scale option of 0.5 and no snapping, the ratio is 0.5, giving 6, which
     * is raised to 7.
     */
    public static int getLineHeight(Minecraft minecraft) {
        double ratio = getFontScale(minecraft) / FONT_SCALE;
        return Math.max(7, (int) Math.round(LINE_HEIGHT * ratio));
    }

    public static int getLineStep(Minecraft minecraft) {
        double ratio = getFontScale(minecraft) / FONT_SCALE;
        double spacing = minecraft == null || minecraft.field_71474_y == null
            ? 0.0 : minecraft.field_71474_y.field_238331_l_;
        // Fixed layout baseline, plus the vanilla line-spacing slider as extra
        // breathing room.
        int base = (int) Math.round(LINE_STEP * ratio);
        // Extra gap from the line-spacing option clamped to 0..1: spacing 0.5 at ratio 1 adds 6 to
        // the base 16 for a step of 22. The result is at least the line height plus 1, so rows do
        // not overlap.
        int extra = (int) Math.round(LINE_HEIGHT
            * MathHelper.func_151237_a(spacing, 0.0, 1.0) * ratio);
        return Math.max(getLineHeight(minecraft) + 1, base + extra);
    }

    /**
     * Rows that fit in the unanimated height after removing PADDING and 13 reserved pixels, from 1
     * up to MAX_STORED_LINES.
     */
    public static int getMaxVisibleMessages(Minecraft minecraft, boolean open) {
        int availableHeight = Math.max(1, getChatHeight(minecraft, open) - PADDING - 13);
        return Math.max(1, Math.min(MAX_STORED_LINES,
            availableHeight / Math.max(1, getLineStep(minecraft))));
    }

    /**
     * Dropdown rows use the chat line step, so they follow the text-scale and line-spacing
     * options.
     */
    private static int getCommandDropdownRowHeight(Minecraft minecraft) {
        return getLineStep(minecraft);
    }

    /**
     * Starts from FONT_SCALE times the text-scale option clamped to 0.1..1, then rounds so a glyph
     * unit covers a whole number of framebuffer pixels. At 1.0 physical pixel per design pixel,
     * 1.2 rounds to 1, giving 1.0; at 1.333, 1.2 x 1.333 = 1.6 rounds to 2, giving 1.5.
     */
    private static float getFontScale(Minecraft minecraft) {
        double option = minecraft == null || minecraft.field_71474_y == null
            ? 1.0 : minecraft.field_71474_y.field_96691_E;
        float desired = (float) (FONT_SCALE * MathHelper.func_151237_a(option, 0.1, 1.0));
        // Without a window no transform can be built, so the unsnapped scale is used.
        if (minecraft == null || minecraft.func_228018_at_() == null) {
            return desired;
        }
        double pixelsPerDesign = DesignTransform.of(minecraft).physicalPerDesign;
        if (pixelsPerDesign <= 0.0) {
            return desired;
        }
        // Snap the scale so text lands on whole framebuffer pixels.
        long texelPixels = Math.max(1, Math.round(desired * pixelsPerDesign));
        return (float) (texelPixels / pixelsPerDesign);
    }

    /**
     * Maps the chat text opacity option into 0.1..1: option 0 gives 0.1 and 0.5 gives 0.55, so the
     * option alone cannot make text invisible.
     */
    private static float getTextOpacityFactor(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71474_y == null) {
            return 1.0F;
        }
        return (float) MathHelper.func_151237_a(
            minecraft.field_71474_y.field_74357_r * 0.9D + 0.1D, 0.0D, 1.0D);
    }

    /**
     * Clamps the base alpha to 0..255, converts it to 0..1, passes it through the options object,
     * and converts back with truncation. Without options the clamped base is returned as is.
     */
    private static int configuredBackgroundAlpha(Minecraft minecraft, int baseAlpha) {
        if (minecraft == null || minecraft.field_71474_y == null) {
            return MathHelper.func_76125_a(baseAlpha, 0, 255);
        }
        float alpha = MathHelper.func_76125_a(baseAlpha, 0, 255) / 255.0F;
        float configured = minecraft.field_71474_y.func_216840_a(alpha);
        return MathHelper.func_76125_a((int) (configured * 255.0F), 0, 255);
    }

    /**
     * Treated as enabled when no options are available.
     */
    private static boolean areChatColorsEnabled(Minecraft minecraft) {
        return minecraft == null || minecraft.field_71474_y == null
            || minecraft.field_71474_y.field_74344_o;
    }

    /**
     * Rebuilds only when the wrap width or the color flag differs from the cached pair. A window
     * resize or text-scale change that alters the font scale changes the wrap width and so
     * triggers a rewrap.
     */
    private static void ensureVisualLinesCurrent(Minecraft minecraft) {
        int wrapWidth = getWrapWidth(minecraft);
        boolean chatColor = areChatColorsEnabled(minecraft);
        if (wrapWidth != lastWrapWidth || chatColor != lastChatColor) {
            rebuildVisualLines(minecraft);
        }
    }

    /**
     * Rewraps every stored message from oldest to newest, inserting each wrapped row at index 0.
     * With B newer than A, A wrapping to a1,a2 and B to b1: after A the list is [a2,a1], after B
     * [b1,a2,a1]. Each row keeps its message's tick and id, so id removal and fading use the
     * original message. Without a font the list is left empty and the cache is invalidated so a
     * later call retries.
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
            ITextComponent component = chatColor ? raw.func_238169_a_()
                : stripChatColors(raw.func_238169_a_());
            List<IReorderingProcessor> wrapped = RenderComponentsUtil.func_238505_a_(component,
                wrapWidth, minecraft.field_71466_p);
            for (IReorderingProcessor line : wrapped) {
                VISUAL_LINES.add(0, new ChatLine<IReorderingProcessor>(raw.func_74540_b(), line,
                    raw.func_74539_c()));
            }
        }
        // Removes from the end, that is the oldest rows, so a long old message can lose only its
        // first rows.
        trimStoredLines();
        lastWrapWidth = wrapWidth;
        lastChatColor = chatColor;
    }

    /**
     * Recursively rebuilds the component with each style passed through stripColor, appending
     * every sibling after stripping it the same way.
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
     * A null style falls back to the Style constant instead of being passed on.
     */
    private static Style stripColor(Style style) {
        return style == null ? Style.field_240709_b_ : style.func_240718_a_(null);
    }

    /**
     * Chooses rows from scrollPos onward, using the animated capacity while open or still
     * animating and the closed capacity otherwise. A negative scroll counts as 0, and a scroll
     * past the end gives a negative count so nothing is added. Inserting at index 0 reverses the
     * order, so the oldest chosen row comes first and is drawn at the top.
     */
    private static List<VisibleLine> collectVisibleLines(List<ChatLine<IReorderingProcessor>> lines,
                                                         int scrollPos, boolean open, float alpha) {
        List<VisibleLine> visible = new ArrayList<VisibleLine>();
        if (lines == null || lines.isEmpty()) {
            return visible;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        int max = open || getFocusAnimationProgress() > 0.01F
            ? getRenderedVisibleMessages(minecraft) : getMaxVisibleMessages(minecraft, false);
        int start = Math.max(0, scrollPos);
        int count = Math.min(max, lines.size() - start);

        for (int i = 0; i < count; i++) {
            ChatLine<IReorderingProcessor> line = lines.get(start + i);
            // Passive rows share the single panel alpha; there is no per-line fade.
            float opacity = open ? 1.0F : alpha;
            if (opacity > 0.01F) {
                visible.add(0, new VisibleLine(line, opacity));
            }
        }
        return visible;
    }

    /**
     * Fades from the later of the local activity tick and the newest row's tick. Ages up to 300
     * give 1, 340 or more give 0, and in between the value falls linearly: age 320 gives 1 - 20/40
     * = 0.5. A counter smaller than the recorded tick also counts as fresh.
     */
    private static float getPassiveAlpha(List<ChatLine<IReorderingProcessor>> lines,
                                         int updateCounter) {
        int latestTick = lastLocalActivityTick;
        if (lines != null && !lines.isEmpty()) {
            latestTick = Math.max(latestTick, lines.get(0).func_74540_b());
        }
        if (latestTick <= -1000000) {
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
     * Lays rows out downward from bottom minus rows times line step, so the last row ends at
     * bottom. Each row gets a background slip sized to its scaled text width; the text itself is
     * skipped once its alpha drops below 4, while the slip is still drawn.
     */
    private static void drawMessages(MatrixStack ms, Minecraft minecraft, FontRenderer font,
                                     List<VisibleLine> visible, int x, int bottom) {
        int lineStep = getLineStep(minecraft);
        int y = bottom - visible.size() * lineStep;
        float textAlpha = getTextOpacityFactor(minecraft);
        for (VisibleLine line : visible) {
            int alpha = MathHelper.func_76125_a((int) (255.0F * line.opacity * textAlpha), 0, 255);
            int color = (alpha << 24) | (textColor() & 0x00FFFFFF);
            IReorderingProcessor inked = ScrollHud.inked(line.line.func_238169_a_(), textColor());
            // Text width in design pixels, rounded up so the slip covers the whole scaled string.
            int textW = (int) Math.ceil(font.func_243245_a(inked) * getFontScale(minecraft));
            if (textW > 0) {
                ScrollHud.textSlip(ms, x - SLIP_PAD_X, y - SLIP_PAD_Y, textW + SLIP_PAD_X * 2,
                    getLineHeight(minecraft) + SLIP_PAD_Y * 2,
                    slipAlpha(minecraft, line.opacity));
            }
            if (alpha >= 4) {
                drawScaled(ms, minecraft, () -> font.func_238422_b_(ms, inked, 0, 0, color), x, y);
            }
            y += lineStep;
        }
    }

    /**
     * Passing -1 for both ends means no selection.
     */
    private static void drawInput(MatrixStack ms, Minecraft minecraft, FontRenderer font,
                                  String inputText, int updateCounter, float alpha, boolean open) {
        drawInput(ms, minecraft, font, inputText, updateCounter, alpha, open, -1, -1);
    }

    /**
     * Draws the input slip, with an accent border while open and a dark one while passive, and
     * then either the placeholder (for empty text) or the text cut from the front with a leading
     * ellipsis so its end stays visible. While open and nothing is selected, a caret blinks at the
     * cursor's position within the visible part.
     */
    private static void drawInput(MatrixStack ms, Minecraft minecraft, FontRenderer font,
                                  String inputText, int updateCounter, float alpha, boolean open,
                                  int selectionStart, int selectionEnd) {
        int x = getInputX();
        int y = getInputY(minecraft, open);
        int width = getChatWidth(minecraft);
        int inputHeight = getInputHeight(minecraft);
        int lineHeight = getLineHeight(minecraft);
        ScrollHud.slip(ms, x, y, width, inputHeight,
            open ? ACCENT_COLOR : 0xFF3A2E22, paperAlpha(minecraft, INPUT_OPACITY, alpha),
            edgeAlpha(alpha));

        String text = inputText == null ? "" : inputText;
        boolean placeholder = text.isEmpty();
        int textX = x + PADDING + INPUT_TEXT_INSET_X;
        int textY = getInputTextY(minecraft, open);
        int textWidth = Math.max(1, (int) ((width - PADDING * 2 - INPUT_TEXT_RIGHT_PADDING)
            / getFontScale(minecraft)));
        String display = placeholder ? getInputPlaceholder() : trimInput(font, text, textWidth);
        int textColor = withAlpha(placeholder ? placeholderColor() : textColor(),
            alpha * getTextOpacityFactor(minecraft));
        // When open, the placeholder is shifted right by the caret width plus gap so the caret
        // sits before it instead of over its first letter.
        int displayX = placeholder && open ? textX + CARET_WIDTH + CARET_GAP : textX;

        if (!placeholder) {
            drawInputSelection(ms, minecraft, font, text, display, selectionStart, selectionEnd,
                textX, textY, textWidth, alpha);
        }

        drawScaled(ms, minecraft, () -> font.func_238421_b_(ms, display, 0, 0, textColor),
            displayX, textY);

        boolean hasSelection = selectionStart >= 0 && selectionEnd >= 0
            && selectionStart != selectionEnd;
        // Blink period from the update counter: values 0-5 show the caret and 6-11 hide it, and so
        // on. The caret is hidden while any selection exists.
        if (open && !hasSelection && updateCounter / 6 % 2 == 0) {
            int caretTextWidth = 0;
            if (!placeholder) {
                // Maps the cursor from full-text indices into the trimmed display so the caret
                // lines up after the ellipsis.
                int hiddenPrefix = getHiddenPrefix(font, text, display, textWidth);
                int visibleCursor = getVisibleDisplayIndex(selectionStart, hiddenPrefix,
                    display.length());
                caretTextWidth = Math.min(font.func_78256_a(display.substring(0, visibleCursor)),
                    textWidth);
            }
            int caretX = textX + (int) (caretTextWidth * getFontScale(minecraft));
            drawRect(ms, caretX, y + (inputHeight - lineHeight) / 2, CARET_WIDTH, lineHeight,
                scaleAlpha(230, alpha * getTextOpacityFactor(minecraft)),
                textColor() & 0x00FFFFFF);
        }
    }

    /**
     * Orders and clamps the selection ends to the text, maps them into display indices past any
     * hidden prefix, measures the display prefixes in font units (capped at the text width),
     * scales them to design pixels, and fills a translucent accent band. A selection lying
     * entirely in the hidden part maps to an empty range and draws nothing.
     */
    private static void drawInputSelection(MatrixStack ms, Minecraft minecraft, FontRenderer font,
                                           String text, String display, int selectionStart,
                                           int selectionEnd, int x, int y, int maxTextWidth,
                                           float alpha) {
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart == selectionEnd) {
            return;
        }

        int start = MathHelper.func_76125_a(Math.min(selectionStart, selectionEnd),
            0, text.length());
        int end = MathHelper.func_76125_a(Math.max(selectionStart, selectionEnd),
            0, text.length());
        int hiddenPrefix = getHiddenPrefix(font, text, display, maxTextWidth);
        int visibleStart = getVisibleDisplayIndex(start, hiddenPrefix, display.length());
        int visibleEnd = getVisibleDisplayIndex(end, hiddenPrefix, display.length());
        if (visibleEnd <= visibleStart) {
            return;
        }

        int startX = x + (int) (Math.min(font.func_78256_a(display.substring(0, visibleStart)),
            maxTextWidth) * getFontScale(minecraft));
        int endX = x + (int) (Math.min(font.func_78256_a(display.substring(0, visibleEnd)),
            maxTextWidth) * getFontScale(minecraft));
        if (endX > startX) {
            drawRect(ms, startX, y - SELECTION_PAD_Y, endX - startX,
                getLineHeight(minecraft) + SELECTION_PAD_Y * 2, scaleAlpha(96, alpha), 0xA82E24);
        }
    }

    /**
     * Counts characters trimInput removed: text length minus the display length without its
     * 3-character ellipsis. A 50-character text shown as the ellipsis plus 30 characters hides 20.
     * The width test keeps a text that starts with "..." but fits from being read as trimmed.
     */
    private static int getHiddenPrefix(FontRenderer font, String text, String display,
                                       int maxTextWidth) {
        if (display.startsWith("...") && font.func_78256_a(text) > maxTextWidth) {
            return Math.max(0, text.length() - Math.max(0, display.length() - 3));
        }
        return 0;
    }

    /**
     * Without a hidden prefix, the index is clamped to the display. Otherwise it moves past the
     * ellipsis: hidden 20 and text index 25 give 25 - 20 + 3 = 8, and indices inside the hidden
     * part clamp to 3, just after the ellipsis.
     */
    private static int getVisibleDisplayIndex(int textIndex, int hiddenPrefix, int displayLength) {
        if (hiddenPrefix <= 0) {
            return MathHelper.func_76125_a(textIndex, 0, displayLength);
        }
        return MathHelper.func_76125_a(textIndex - hiddenPrefix + 3, 3, displayLength);
    }

    /**
     * Drops leading characters until the rest plus an ellipsis fits the width; if none fits, only
     * the ellipsis is returned.
     */
    private static String trimInput(FontRenderer font, String text, int width) {
        if (font.func_78256_a(text) <= width) {
            return text;
        }

        String trimmed = text;
        while (trimmed.length() > 0 && font.func_78256_a(trimmed)
            > width - font.func_78256_a("...")) {
            trimmed = trimmed.substring(1);
        }
        return "..." + trimmed;
    }

    /**
     * Same cut as trimInput but removing trailing characters, so the ellipsis goes at the end.
     */
    private static String trimEnd(FontRenderer font, String text, int width) {
        if (font.func_78256_a(text) <= width) {
            return text;
        }

        String ellipsis = "...";
        String trimmed = text;
        while (trimmed.length() > 0 && font.func_78256_a(trimmed)
            > width - font.func_78256_a(ellipsis)) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Removes from the end, where the oldest wrapped rows are.
     */
    private static void trimStoredLines() {
        while (VISUAL_LINES.size() > MAX_STORED_LINES) {
            VISUAL_LINES.remove(VISUAL_LINES.size() - 1);
        }
    }

    /**
     * Removes the oldest messages, which sit at the end of RAW_LINES.
     */
    private static void trimRawLines() {
        while (RAW_LINES.size() > MAX_STORED_LINES) {
            RAW_LINES.remove(RAW_LINES.size() - 1);
        }
    }

    /**
     * Panel card with an accent edge; its paper alpha is the configured alpha times the fade times
     * CHAT_PAPER_STRENGTH, so if the option leaves 168 unchanged, full fade gives about 0.659 x
     * 0.6 = 0.395.
     */
    private static void drawPanel(MatrixStack ms, Minecraft minecraft, int x, int y,
                                  int width, int height, int baseAlpha, float alpha) {
        ScrollHud.card(ms, x, y, width, height, ACCENT_COLOR,
            sheetAlpha(minecraft, baseAlpha, alpha), edgeAlpha(alpha));
    }

    private static float sheetAlpha(Minecraft minecraft, int baseAlpha, float alpha) {
        return paperAlpha(minecraft, baseAlpha, alpha) * CHAT_PAPER_STRENGTH;
    }

    /**
     * Row slip alpha: the configured panel alpha raised by 15% and capped at 0.85, times the row
     * opacity. If 168 passes through unchanged, 0.659 x 1.15 gives about 0.758.
     */
    private static float slipAlpha(Minecraft minecraft, float lineOpacity) {
        float configured = configuredBackgroundAlpha(minecraft, PANEL_OPACITY) / 255.0F;
        return MathHelper.func_76131_a(configured * 1.15F, 0.0F, 0.85F)
            * MathHelper.func_76131_a(lineOpacity, 0.0F, 1.0F);
    }

    /**
     * Configured alpha as a 0..1 fraction, multiplied by the fade value clamped to 0..1.
     */
    private static float paperAlpha(Minecraft minecraft, int baseAlpha, float alpha) {
        float configured = configuredBackgroundAlpha(minecraft, baseAlpha) / 255.0F;
        return MathHelper.func_76131_a(configured, 0.0F, 1.0F)
            * MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
    }

    private static float edgeAlpha(float alpha) {
        return MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
    }

    /**
     * Packs the clamped alpha over the low 24 bits of rgb and passes the corners x,y and
     * x+width,y+height to AbstractGui.
     */
    private static void drawRect(MatrixStack ms, int x, int y, int width, int height, int alpha,
                                 int rgb) {
        int color = (MathHelper.func_76125_a(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
        AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, color);
    }

    /**
     * Scales the color's own alpha byte by the factor: 0xFF at 0.5 gives 127, while the RGB bits
     * are kept.
     */
    private static int withAlpha(int argb, float alpha) {
        int baseAlpha = argb >>> 24 & 0xFF;
        return scaleAlpha(baseAlpha, alpha) << 24 | argb & 0x00FFFFFF;
    }

    /**
     * The factor is clamped to 0..1 and the product truncated: 230 at 0.5 gives 115.
     */
    private static int scaleAlpha(int alpha, float factor) {
        return MathHelper.func_76125_a(
            (int) (alpha * MathHelper.func_76131_a(factor, 0.0F, 1.0F)), 0, 255);
    }

    /**
     * Theme-adjusted text color; the base color goes through ScrollTheme.text before use.
     */
    private static int textColor() {
        return ScrollTheme.text(TEXT_COLOR);
    }

    private static int placeholderColor() {
        return ScrollTheme.text(PLACEHOLDER_COLOR);
    }

    /**
     * Runs a draw call at a pixel-snapped design-space position, scaled by the
     * chat font scale.
     */
    private static void drawScaled(MatrixStack ms, Minecraft minecraft, Runnable draw, int x, int y) {
        ms.func_227860_a_();
        DesignTransform transform = DesignTransform.of(minecraft);
        // Snapping the translation to whole physical pixels, then scaling, puts the draw call's
        // origin (0,0) on a pixel boundary at the chat font scale.
        ms.func_227861_a_(transform.snapDesignX(x), transform.snapDesignY(y), 0.0);
        float fontScale = getFontScale(minecraft);
        ms.func_227862_a_(fontScale, fontScale, 1.0F);
        draw.run();
        ms.func_227865_b_();
    }

    /**
     * Moves to the centered design rectangle and scales design pixels to GUI pixels, so the
     * callback can draw using the layout constants directly. A new transform is built from the
     * current window on each call.
     */
    private static void renderDesign(MatrixStack ms, Minecraft minecraft, Runnable render) {
        DesignTransform transform = DesignTransform.of(minecraft);
        ms.func_227860_a_();
        ms.func_227861_a_(transform.offsetGuiX, transform.offsetGuiY, 0.0);
        ms.func_227862_a_((float) transform.designToGuiScale, (float) transform.designToGuiScale, 1.0F);
        render.run();
        ms.func_227865_b_();
    }

    /**
     * Runs the given render callback in the same 1920x1080 design space used
     * by this class.
     */
    public static void renderInChatDesignSpace(MatrixStack ms, Minecraft minecraft,
                                               Runnable render) {
        // Any null argument skips the callback rather than running it without the transform.
        if (ms == null || minecraft == null || render == null) {
            return;
        }
        renderDesign(ms, minecraft, render);
    }

    /**
     * Design-pixel coordinate, not converted to GUI space.
     */
    public static int getChatPanelX() {
        return getPanelX();
    }

    public static int getChatPanelY() {
        return getPanelY();
    }

    /** GUI Y coordinate of the top of the chat panel. */
    public static int getChatPanelTopGui(Minecraft minecraft) {
        // Without a client no transform exists, so the design value is returned as is.
        if (minecraft == null) {
            return getPanelY();
        }
        return DesignTransform.of(minecraft).guiY(getPanelY());
    }

    /** Bottom of the chat input box, in design pixels. */
    public static int getChatPanelBottom(Minecraft minecraft) {
        // Uses the open layout only while a ChatScreen is open; getInputY still follows the
        // animated height while the animation is running.
        boolean open = minecraft != null && minecraft.field_71462_r instanceof ChatScreen;
        return getInputY(minecraft, open) + getInputHeight(minecraft);
    }

    /** Bottom of the chat area, extended by the command dropdown while a command is typed. */
    public static int getCompactAlertAnchorBottom(Minecraft minecraft) {
        int bottom = getChatPanelBottom(minecraft);
        // The extension needs an open ChatScreen, a recorded input whose text starts with "/", and
        // the options flag set. It reserves room for a full 10-row dropdown whatever the
        // suggestion count: with a line step of 16 it adds 5 + 160 = 165.
        if (minecraft == null || !(minecraft.field_71462_r instanceof ChatScreen)
            || activeChatInput == null || !activeChatInput.func_146179_b().startsWith("/")
            || minecraft.field_71474_y == null || !minecraft.field_71474_y.field_198018_T) {
            return bottom;
        }
        return bottom + COMMAND_DROPDOWN_GAP + MAX_COMMAND_DROPDOWN_ROWS
            * getCommandDropdownRowHeight(minecraft);
    }

    /** Whether the chat panel is currently drawn, either open or passively. */
    public static boolean isChatHudVisible(Minecraft minecraft) {
        // Uses the same hide checks as renderPassive; an open ChatScreen counts as visible, and
        // otherwise the passive alpha must exceed the same 0.01 threshold renderPassive uses.
        if (minecraft == null || minecraft.field_71474_y == null
            || minecraft.field_71474_y.field_74319_N
            || minecraft.field_71474_y.field_74343_n == ChatVisibility.HIDDEN) {
            return false;
        }
        if (minecraft.field_71462_r instanceof ChatScreen) {
            return true;
        }
        // Rebuilding first keeps the newest-row tick consistent with what renderPassive would see.
        ensureVisualLinesCurrent(minecraft);
        int updateCounter = minecraft.field_71456_v == null
            ? 0 : minecraft.field_71456_v.func_73834_c();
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
     * Top of the bottom-aligned message block: panel top plus the height in use, minus PADDING and
     * the height of lineCount rows.
     */
    private static int getMessageTop(Minecraft minecraft, int lineCount, boolean open) {
        return getPanelY() + (open || getFocusAnimationProgress() > 0.01F
            ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false))
            - PADDING - lineCount * getLineStep(minecraft);
    }

    /**
     * Bottom of the message area, PADDING above the bottom of the panel height in use.
     */
    private static int getMessageBottom(Minecraft minecraft, boolean open) {
        return getPanelY() + (open || getFocusAnimationProgress() > 0.01F
            ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false))
            - PADDING;
    }

    private static int getInputX() {
        return getPanelX();
    }

    /**
     * The input box sits INPUT_GAP below the panel, so it moves with the animated height while
     * opening or closing.
     */
    private static int getInputY(Minecraft minecraft, boolean open) {
        int chatHeight = open || getFocusAnimationProgress() > 0.01F
            ? getRenderedChatHeight(minecraft) : getChatHeight(minecraft, false);
        return getPanelY() + chatHeight + INPUT_GAP;
    }

    /**
     * At least 42, or the line height plus padding on both sides: line height 12 gives 38, so 42
     * is used.
     */
    private static int getInputHeight(Minecraft minecraft) {
        return Math.max(INPUT_HEIGHT, getLineHeight(minecraft) + PADDING * 2);
    }

    /**
     * Vertically centers the scaled text in the input box: height 42 and scale 1.2 give (42 -
     * 10.8) / 2 = 15.6, truncated to 15.
     */
    private static int getInputTextY(Minecraft minecraft, boolean open) {
        return getInputY(minecraft, open)
            + Math.max(0, (int) ((getInputHeight(minecraft)
            - 9.0F * getFontScale(minecraft)) / 2.0F));
    }

    /**
     * Shows the chat key binding's display name, falling back to "T" when options or the binding
     * are missing.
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

    /** Maps the 1920x1080 design space, centred on the window, to GUI coordinates. */
    private static final class DesignTransform {
        /**
         * Includes the chatbox scale multiplier, while the offsets below do not, so a larger
         * chatbox grows from the corner of the centered design rectangle rather than staying
         * centered.
         */
        private final double designToGuiScale;
        private final double offsetGuiX;
        private final double offsetGuiY;
        /**
         * Physical framebuffer pixels per design pixel, used by getFontScale and the snap methods.
         */
        private final double physicalPerDesign;
        private final double offsetPhysicalX;
        private final double offsetPhysicalY;

        /**
         * Fits the design rectangle to the window by the smaller ratio and centers it. On
         * 2560x1080 with GUI scale 2, physicalScale is min(1.333, 1.0) = 1.0, the design width
         * 1920, and offsetGuiX (2560 - 1920) / 2 / 2 = 160. The GUI scale is at least 1, so the
         * divisions cannot be by zero.
         */
        private DesignTransform(Minecraft minecraft) {
            MainWindow window = minecraft.func_228018_at_();
            double physicalWidth = Math.max(1.0, GuiPhysicalDimensions.width(window));
            double physicalHeight = Math.max(1.0, GuiPhysicalDimensions.height(window));
            double guiScale = Math.max(1.0, window.func_198100_s());
            double physicalScale =
                Math.min(physicalWidth / DESIGN_WIDTH, physicalHeight / DESIGN_HEIGHT);
            double designPhysicalWidth = DESIGN_WIDTH * physicalScale;
            double designPhysicalHeight = DESIGN_HEIGHT * physicalScale;
            this.designToGuiScale =
                physicalScale * getChatboxScaleMultiplier() / guiScale;
            this.offsetGuiX = (physicalWidth - designPhysicalWidth) * 0.5 / guiScale;
            this.offsetGuiY = (physicalHeight - designPhysicalHeight) * 0.5 / guiScale;
            this.physicalPerDesign = designToGuiScale * guiScale;
            this.offsetPhysicalX = offsetGuiX * guiScale;
            this.offsetPhysicalY = offsetGuiY * guiScale;
        }

        /**
         * Converts to physical pixels, rounds, and converts back: with 1.333 pixels per design
         * pixel, no offset and x = 10, 13.33 rounds to 13, giving 9.75.
         */
        private double snapDesignX(int designX) {
            return (Math.round(offsetPhysicalX + designX * physicalPerDesign)
                - offsetPhysicalX) / physicalPerDesign;
        }

        private double snapDesignY(int designY) {
            return (Math.round(offsetPhysicalY + designY * physicalPerDesign)
                - offsetPhysicalY) / physicalPerDesign;
        }

        /**
         * A fresh instance on each call, so window resizes and scale changes take effect without
         * any cache to clear.
         */
        private static DesignTransform of(Minecraft minecraft) {
            return new DesignTransform(minecraft);
        }

        /**
         * Design x to rounded GUI x, including the centering offset.
         */
        private int guiX(int designX) {
            return (int) Math.round(offsetGuiX + designX * designToGuiScale);
        }

        private int guiY(int designY) {
            return (int) Math.round(offsetGuiY + designY * designToGuiScale);
        }

        /**
         * Converts a length without an offset, never returning less than 1.
         */
        private int guiSize(int designSize) {
            return Math.max(1, (int) Math.round(designSize * designToGuiScale));
        }

        /**
         * Inverse of guiX, used to bring mouse positions into design space for hit-testing.
         */
        private int designX(double guiX) {
            return (int) Math.round((guiX - offsetGuiX) / designToGuiScale);
        }

        private int designY(double guiY) {
            return (int) Math.round((guiY - offsetGuiY) / designToGuiScale);
        }
    }
}
