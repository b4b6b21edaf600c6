/*
 * Replaces the lower vanilla HUD with a custom battle HUD while combat mode is active, and
 * animates the vanilla hotbar out and back in. A client tick handler tries to turn on stencil
 * support early. The overlay Pre handler draws the battle HUD during the HOTBAR element and
 * cancels or shifts the vanilla lower elements. The Post handler undoes any shift it applied.
 * Layout sprites are positioned on a fixed design canvas, which HudTransform letterboxes into the
 * window and converts to GUI or physical pixels. Stencil masks clip the character preview and the
 * cooldown darkening to sprite shapes, and eased bar values persist across frames in static state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;

import net.mcreator.iceeramen.client.movement.ShinobiSmoothMovementClientHandler;
import net.mcreator.iceeramen.client.network.ChakraSaturationClientPacketHandler;
import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.MovementInput;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class IceeCombatBarOverlay {
    /**
     * Colour constants are packed ARGB ints with alpha in the top byte. The three saturation glow
     * colours are plain RGB and get their alpha from withAlpha at draw time.
     */
    private static final int VALUE_TEXT = 0xFFE8C100;
    private static final int TEXT_OUTLINE = 0xFF05070A;
    private static final int SHADOW_CLONE_READY_FILL = 0x44E8C100;
    private static final int SHADOW_CLONE_READY_BADGE = 0xDDE8C100;
    private static final int SHADOW_CLONE_CHARGE_BADGE = 0xD54D9DFF;
    private static final int SHADOW_CLONE_FORMING_BADGE = 0xD5525A66;
    private static final int SHADOW_CLONE_BADGE_TEXT = 0xFF05070A;
    private static final int CHAKRA_SATURATION_OUTER_GLOW = 0x35BCFF;
    private static final int CHAKRA_SATURATION_MIDDLE_GLOW = 0x73DEFF;
    private static final int CHAKRA_SATURATION_INNER_GLOW = 0xC7F6FF;
    private static final int INFERNO_CHARGE_BADGE = 0xE20D0715;
    private static final int INFERNO_CHARGE_ACCENT = 0xFF9A54E8;
    private static final int INFERNO_CHARGE_TEXT = 0xFFF4E9FF;
    /**
     * Burnout panel rectangle in design-canvas units, since the indicator is drawn inside
     * renderDesignLayer and scaled with the rest of the battle HUD.
     */
    private static final int BURNOUT_X = 1264;
    private static final int BURNOUT_Y = 1006;
    private static final int BURNOUT_W = 188;
    private static final int BURNOUT_H = 59;
    /**
     * A blocked-cast pulse younger than this many milliseconds switches the burnout panel to its
     * red flashing look.
     */
    private static final int BURNOUT_FLASH_MS = 240;
    private static final float VALUE_TEXT_SCALE = 1.0F;
    private static final float SLOT_LABEL_SCALE = 0.88F;
    private static final float SHADOW_CLONE_BADGE_SCALE = 0.62F;
    private static final float INFERNO_CHARGE_BADGE_SCALE = 0.64F;
    private static final float BURNOUT_LABEL_SCALE = 0.62F;
    private static final float BURNOUT_VALUE_SCALE = 0.74F;
    /**
     * Minimum horizontal gap, in design units, that renderValue keeps between a bar frame's right
     * edge and its value text.
     */
    private static final int VALUE_MIN_GAP = 6;
    /**
     * Stencil prewarming makes at most this many real enable attempts. A failed attempt waits this
     * many client ticks before the next one.
     */
    private static final int MAX_STENCIL_PREWARM_ATTEMPTS = 4;
    private static final int STENCIL_PREWARM_RETRY_TICKS = 20;

    /**
     * Vanilla hotbar and selection-highlight dimensions within widgets.png, used by the exit ghost
     * to copy the vanilla hotbar layout.
     */
    private static final int VANILLA_HOTBAR_WIDTH = 182;
    private static final int VANILLA_HOTBAR_HEIGHT = 22;
    private static final int VANILLA_SELECTED_WIDTH = 24;
    private static final int VANILLA_SELECTED_HEIGHT = 22;
    /**
     * Looked up once when the class initialises. It stays null if reflection fails, and the
     * crouching getter and setter then do nothing.
     */
    private static final Field CLIENT_CROUCHING_FIELD = findClientCrouchingField();
    /**
     * Per-bar easing state that carries over between frames, so each bar needs its own instance.
     */
    private static final SmoothBarState HEALTH_FILL = new SmoothBarState();
    private static final SmoothBarState CHAKRA_FILL = new SmoothBarState();
    private static final ResourceLocation VANILLA_WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    private static final ResourceLocation HEALTH_FILL_YELLOW = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_yellow.png");
    private static final ResourceLocation HEALTH_FILL_ORANGE = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_orange.png");
    private static final ResourceLocation HEALTH_FILL_RED = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_red.png");
    /**
     * Element types whose Pre event received the vanilla-return translation. The Post handler
     * undoes the transform only for types recorded here, which keeps every push matched by exactly
     * one pop.
     */
    private static final EnumSet<RenderGameOverlayEvent.ElementType> VANILLA_RETURN_TRANSFORMED_TYPES = EnumSet.noneOf(RenderGameOverlayEvent.ElementType.class);
    /**
     * Attempts made so far and the ticks left before the next retry. Setting the attempt count to
     * the maximum marks prewarming as finished for the rest of the session.
     */
    private static int stencilPrewarmAttempts;
    private static int stencilPrewarmRetryTicks;

    private IceeCombatBarOverlay() {
    }

    /**
     * Runs at the END phase of client ticks and tries to enable stencil support on the target
     * returned by func_147110_a before any HUD draw needs it. Once stencil is found enabled,
     * either already or after a successful enable, the attempt counter jumps to the maximum and
     * later ticks return at once. A failed or throwing enable waits STENCIL_PREWARM_RETRY_TICKS
     * ticks first. For example, four consecutive failures use up the budget after roughly 60
     * waiting ticks, and prewarming then stops.
     */
    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void prewarmBattleHudStencil(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stencilPrewarmAttempts >= MAX_STENCIL_PREWARM_ATTEMPTS) {
            return;
        }
        if (stencilPrewarmRetryTicks > 0) {
            stencilPrewarmRetryTicks--;
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.func_147110_a() == null) {
            return;
        }
        if (minecraft.func_147110_a().isStencilEnabled()) {
            stencilPrewarmAttempts = MAX_STENCIL_PREWARM_ATTEMPTS;
            return;
        }

        // The counter rises before the call, so an exception still uses up one of the attempts.
        stencilPrewarmAttempts++;
        try {
            minecraft.func_147110_a().enableStencil();
            if (minecraft.func_147110_a().isStencilEnabled()) {
                stencilPrewarmAttempts = MAX_STENCIL_PREWARM_ATTEMPTS;
            } else {
                stencilPrewarmRetryTicks = STENCIL_PREWARM_RETRY_TICKS;
            }
        } catch (Exception ignored) {
            stencilPrewarmRetryTicks = STENCIL_PREWARM_RETRY_TICKS;
        }
    }

    /**
     * Each Pre overlay event first passes the current combat-mode flag to IceeHudAnimationState,
     * which decides whether the battle HUD shows and whether vanilla elements are hidden or
     * sliding back. The whole battle HUD is drawn inside the HOTBAR event. The other vanilla lower
     * elements are either cancelled or given the return offset.
     */
    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void replaceVanillaHud(RenderGameOverlayEvent.Pre event) {
        boolean combatMode = IceeMenuClientState.isCombatModeActive();
        IceeHudAnimationState.setCombatModeActive(combatMode);
        boolean renderCombatHud = IceeHudAnimationState.shouldRenderCombatHud();

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null) {
            return;
        }

        RenderGameOverlayEvent.ElementType type = event.getType();
        // The ghost is drawn before the battle HUD, so the HUD covers it. Both are skipped while
        // the game setting field_74319_N is on.
        if (type == RenderGameOverlayEvent.ElementType.HOTBAR) {
            if (!minecraft.field_71474_y.field_74319_N) {
                renderVanillaHotbarExitGhost(event.getMatrixStack(), minecraft, event.getWindow());
            }
            if (renderCombatHud) {
                BattleHudLayout layout = BattleHudLayout.get(minecraft);
                if (layout != null && !minecraft.field_71474_y.field_74319_N) {
                    renderBattleHud(event.getMatrixStack(), minecraft, event.getWindow(), layout);
                }
            }
            // When vanilla is suppressed the event is cancelled and no transform is pushed.
            // Otherwise the return offset may be pushed here and popped by the Post handler.
            if (IceeHudAnimationState.shouldSuppressVanillaHud()) {
                event.setCanceled(true);
            } else {
                applyVanillaHudReturnAnimation(event.getMatrixStack(), type);
            }
        } else if (isVanillaLowerHudElement(type)) {
            if (IceeHudAnimationState.shouldSuppressVanillaHud()) {
                event.setCanceled(true);
            } else {
                applyVanillaHudReturnAnimation(event.getMatrixStack(), type);
            }
        }
    }

    /**
     * Pops the translation that applyVanillaHudReturnAnimation pushed for this element type and
     * resets blend state. Removing the type from the set makes a second Post event for the same
     * type do nothing.
     */
    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void restoreVanillaHudReturnAnimation(RenderGameOverlayEvent.Post event) {
        RenderGameOverlayEvent.ElementType type = event.getType();
        if (!VANILLA_RETURN_TRANSFORMED_TYPES.remove(type)) {
            return;
        }
        event.getMatrixStack().func_227865_b_();
        restoreHudBlendState();
    }

    /**
     * Vanilla elements hidden or animated together with the hotbar. Other element types pass
     * through untouched.
     */
    private static boolean isVanillaLowerHudElement(RenderGameOverlayEvent.ElementType type) {
        return type == RenderGameOverlayEvent.ElementType.EXPERIENCE
                || type == RenderGameOverlayEvent.ElementType.HEALTH
                || type == RenderGameOverlayEvent.ElementType.HEALTHMOUNT
                || type == RenderGameOverlayEvent.ElementType.FOOD
                || type == RenderGameOverlayEvent.ElementType.ARMOR
                || type == RenderGameOverlayEvent.ElementType.AIR
                || type == RenderGameOverlayEvent.ElementType.JUMPBAR;
    }

    /**
     * Only pushes the vertical return offset while the animation state asks for it. Recording the
     * type is what allows the Post handler to pop it.
     */
    private static void applyVanillaHudReturnAnimation(MatrixStack ms, RenderGameOverlayEvent.ElementType type) {
        if (!IceeHudAnimationState.shouldAnimateVanillaHudReturn()) {
            return;
        }
        ms.func_227860_a_();
        ms.func_227861_a_(0.0D, IceeHudAnimationState.getVanillaHudReturnOffsetY(), 0.0D);
        VANILLA_RETURN_TRANSFORMED_TYPES.add(type);
    }

    /**
     * Redraws a fading copy of the vanilla hotbar and its selection highlight from widgets.png,
     * offset vertically, while the vanilla HUD animates away. Ghosts at alpha 0.01 or below are
     * skipped entirely.
     */
    private static void renderVanillaHotbarExitGhost(MatrixStack ms, Minecraft minecraft, MainWindow window) {
        if (!IceeHudAnimationState.shouldRenderVanillaHudExitGhost() || minecraft.field_71439_g == null) {
            return;
        }
        double alpha = IceeHudAnimationState.getVanillaHudGhostAlpha();
        if (alpha <= 0.01D) {
            return;
        }

        // Matches the vanilla hotbar placement: centred horizontally and bottom-aligned. Each slot
        // is 20 units wide, so the highlight for selected slot 3 starts at x - 1 + 60. The
        // highlight is taken from widgets.png at v = 22 and drawn slightly more transparent than
        // the bar.
        int x = window.func_198107_o() / 2 - VANILLA_HOTBAR_WIDTH / 2;
        int y = window.func_198087_p() - VANILLA_HOTBAR_HEIGHT;
        int selectedX = x - 1 + minecraft.field_71439_g.field_71071_by.field_70461_c * 20;
        int selectedY = y - 1;

        ms.func_227860_a_();
        ms.func_227861_a_(0.0D, IceeHudAnimationState.getVanillaHudGhostOffsetY(), 0.0D);
        minecraft.func_110434_K().func_110577_a(VANILLA_WIDGETS);
        restoreHudBlendState();
        blitWithOpacity(ms, x, y, VANILLA_HOTBAR_WIDTH, VANILLA_HOTBAR_HEIGHT,
                0.0F, 0.0F, VANILLA_HOTBAR_WIDTH, VANILLA_HOTBAR_HEIGHT,
                256, 256, (float) alpha);
        blitWithOpacity(ms, selectedX, selectedY, VANILLA_SELECTED_WIDTH, VANILLA_SELECTED_HEIGHT,
                0.0F, VANILLA_SELECTED_HEIGHT, VANILLA_SELECTED_WIDTH, VANILLA_SELECTED_HEIGHT,
                256, 256, (float) (alpha * 0.85D));
        ms.func_227865_b_();
        restoreHudBlendState();
    }

    /**
     * Draws in this order: back panels, the 3D player preview, the front frame with bars and slot
     * backgrounds, the jutsu icons, then labels, cooldowns and the burnout panel. Later layers
     * cover earlier ones, so the preview is sandwiched between the two character frame sprites.
     * Each design layer shares the same animation offset, so all parts slide in together.
     */
    private static void renderBattleHud(MatrixStack ms, Minecraft minecraft, MainWindow window, BattleHudLayout layout) {
        HudTransform transform = new HudTransform(window, layout);
        PlayerEntity player = minecraft.field_71439_g;
        IceeHudAnimationState.Offset hudOffset = IceeHudAnimationState.getHudOpenOffset();

        restoreHudBlendState();
        renderDesignLayer(ms, transform, hudOffset, matrixStack -> {
            renderSprite(matrixStack, layout.sprite("character_interior_background"));
            renderSprite(matrixStack, layout.sprite("character_exterior_behind_preview"));
        });
        // Drawn outside renderDesignLayer because the entity renderer positions itself from GUI
        // coordinates, which the method computes through the transform.
        renderCharacterPreview(minecraft, window, transform, layout, hudOffset);

        restoreHudBlendState();
        renderDesignLayer(ms, transform, hudOffset, matrixStack -> {
            renderSprite(matrixStack, layout.sprite("character_exterior_front"));
            renderBars(matrixStack, layout, player);
            renderHotbarBackgrounds(matrixStack, layout);
        });
        // Icons use a layer without the offset translation and add the rounded HUD offset to each
        // icon's coordinates instead.
        renderHotbarIcons(ms, minecraft, transform, layout, hudOffset);

        restoreHudBlendState();
        renderDesignLayer(ms, transform, hudOffset, matrixStack -> {
            renderHotbarLabelsAndCooldowns(matrixStack, layout);
            renderJutsuBurnoutIndicator(matrixStack);
        });

        // Leaves depth testing on and blending off after the custom HUD, unlike the state
        // restoreHudBlendState sets between steps.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Bar lengths use the eased displayed values, while the number text shows the real current
     * values. A large hit therefore updates the text at once and drains the bar over a few frames.
     * Both maxima are floored at 1 so the fill ratios never divide by zero.
     */
    private static void renderBars(MatrixStack ms, BattleHudLayout layout, PlayerEntity player) {
        double health = player.func_110143_aJ();
        double maxHealth = Math.max(1.0F, player.func_110138_aP());
        double chakra = getCurrentChakra(player);
        double maxChakra = Math.max(1.0D, getMaxChakra(player));
        IceeHudAnimationState.updateHealth(health);

        double visualHealth = updateDisplayedValue(HEALTH_FILL, health, maxHealth);
        double visualChakra = updateDisplayedValue(CHAKRA_FILL, chakra, maxChakra);

        // Only the health bar gets the shake offset and the low-health texture override. Only the
        // chakra bar gets the saturation glow.
        renderBar(ms, layout, layout.bars.health, visualHealth, maxHealth, formatValue(health, maxHealth),
                IceeHudAnimationState.getHealthShakeOffset(), getHealthFillTexture(health, maxHealth), false);
        renderBar(ms, layout, layout.bars.chakra, visualChakra, maxChakra, formatValue(chakra, maxChakra),
                IceeHudAnimationState.Offset.ZERO, null, true);
    }

    /**
     * Draws background, then fill, then the optional glow, then frame, then value text, all
     * shifted by the rounded offset. A null offset means no shift, and sprites missing from the
     * layout are skipped one by one.
     */
    private static void renderBar(MatrixStack ms, BattleHudLayout layout, BattleHudLayout.Bar bar, double value,
                                  double max, String valueText, IceeHudAnimationState.Offset offset,
                                  ResourceLocation fillTextureOverride, boolean chakraBar) {
        BattleHudLayout.Sprite background = layout.sprite(bar.background);
        BattleHudLayout.Sprite fill = layout.sprite(bar.fill);
        BattleHudLayout.Sprite frame = layout.sprite(bar.frame);
        int xOffset = offset == null ? 0 : offset.roundedX();
        int yOffset = offset == null ? 0 : offset.roundedY();
        renderSpriteAtOffset(ms, background, xOffset, yOffset);
        renderFillSprite(ms, fill, value, max, xOffset, yOffset, fillTextureOverride);
        if (chakraBar) {
            renderChakraSaturationGlow(ms, fill, value, max, xOffset, yOffset);
        }
        renderSpriteAtOffset(ms, frame, xOffset, yOffset);
        renderValue(ms, layout.marker(bar.valueMarker), frame, valueText, xOffset, yOffset);
    }

    /**
     * Draws three nested translucent rectangles around the filled part of the chakra bar,
     * expanding 2, 1 and 0 units past it. Nothing is drawn while saturation is inactive or the
     * fill rounds up to zero width.
     */
    private static void renderChakraSaturationGlow(MatrixStack ms, BattleHudLayout.Sprite fill, double value,
                                                   double max, int xOffset, int yOffset) {
        if (fill == null || !ChakraSaturationClientPacketHandler.isActive()) {
            return;
        }

        double fillRatio = max <= 0.0D ? 0.0D : clamp(value / max, 0.0D, 1.0D);
        int fillWidth = (int) Math.ceil(fill.width * fillRatio);
        if (fillWidth <= 0) {
            return;
        }

        double remainingIntensity = ChakraSaturationClientPacketHandler.getIntensity();
        // The pulse swings between 0.76 and 1.0 once every 2 seconds. With intensity 0.5 at the
        // pulse peak, strength is 0.38 + 0.31 = 0.69, giving an outer alpha of round(34 * 0.69) =
        // 23.
        double pulse = 0.88D + 0.12D * Math.sin((System.nanoTime() / 1_000_000_000.0D) * Math.PI);
        double glowStrength = (0.38D + remainingIntensity * 0.62D) * pulse;

        int x = fill.x + xOffset;
        int y = fill.y + yOffset;
        int right = x + Math.min(fill.width, fillWidth);
        int bottom = y + fill.height;

        restoreHudBlendState();
        try {
            AbstractGui.func_238467_a_(ms, x - 2, y - 2, right + 2, bottom + 2,
                    withAlpha(CHAKRA_SATURATION_OUTER_GLOW, (int) Math.round(34 * glowStrength)));
            AbstractGui.func_238467_a_(ms, x - 1, y - 1, right + 1, bottom + 1,
                    withAlpha(CHAKRA_SATURATION_MIDDLE_GLOW, (int) Math.round(42 * glowStrength)));
            AbstractGui.func_238467_a_(ms, x, y, right, bottom,
                    withAlpha(CHAKRA_SATURATION_INNER_GLOW, (int) Math.round(28 * glowStrength)));
        } finally {
            restoreHudBlendState();
        }
    }

    /**
     * Clamps alpha into 0 to 255 and replaces the top byte. For example, withAlpha(0x35BCFF, 300)
     * becomes 0xFF35BCFF.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Places the text at the marker, pushed right when needed so it starts VALUE_MIN_GAP past the
     * frame. With marker x 100 and a frame at x 40 and width 80, x = max(100, 126) = 126.
     * Vertically the text is centred on the marker's midline.
     */
    private static void renderValue(MatrixStack ms, BattleHudLayout.TextMarker marker, BattleHudLayout.Sprite frame,
                                    String value, int xOffset, int yOffset) {
        if (marker == null) {
            return;
        }
        int markerX = marker.x + xOffset;
        int x = frame == null ? markerX : Math.max(markerX, frame.x + xOffset + frame.width + VALUE_MIN_GAP);
        int y = IceeFont.drawYForVisualCenter(marker.y + yOffset + marker.height / 2.0F, VALUE_TEXT_SCALE);
        IceeFont.drawString(ms, value, x, y, VALUE_TEXT_SCALE, VALUE_TEXT);
    }

    /**
     * Slot backgrounds are stretched to the slot rectangle, each moved by its own per-slot
     * animation offset.
     */
    private static void renderHotbarBackgrounds(MatrixStack ms, BattleHudLayout layout) {
        for (BattleHudLayout.Slot slot : layout.slots) {
            IceeHudAnimationState.Offset offset = IceeHudAnimationState.getSlotOffset(slot.index);
            renderSpriteAt(ms, layout.sprite(slot.sprite), slot.x + offset.roundedX(), slot.y + offset.roundedY(), slot.width, slot.height);
        }
    }

    /**
     * Icons are only drawn once a client menu snapshot exists. The size is the shorter slot side
     * minus an inset on both sides, never below 8, and the icon is centred. For example, a 32x32
     * slot with inset 4 gives a 24-unit icon placed 4 units in.
     */
    private static void renderHotbarIcons(MatrixStack ms, Minecraft minecraft, HudTransform transform, BattleHudLayout layout,
                                          IceeHudAnimationState.Offset hudOffset) {
        if (!IceeMenuClientState.hasSnapshot()) {
            return;
        }
        renderDesignLayer(ms, transform, matrixStack -> {
            for (BattleHudLayout.Slot slot : layout.slots) {
                JutsuRequirement requirement = getAssignedRequirement(slot.index);
                if (requirement == null) {
                    continue;
                }
                int iconSize = Math.max(8, Math.min(slot.width, slot.height) - slot.iconInset * 2);
                IceeHudAnimationState.Offset slotOffset = IceeHudAnimationState.getSlotOffset(slot.index);
                int iconX = slot.x + (slot.width - iconSize) / 2 + hudOffset.roundedX() + slotOffset.roundedX();
                int iconY = slot.y + (slot.height - iconSize) / 2 + hudOffset.roundedY() + slotOffset.roundedY();
                renderIcon(matrixStack, requirement, iconX, iconY, iconSize);
            }
        });
    }

    /**
     * Reads the build entry "combat_slot_<n>" from the client snapshot. An empty string means the
     * slot is unassigned. An id missing from the registry throws IllegalStateException instead of
     * being skipped, and that exception leaves the overlay event.
     */
    private static JutsuRequirement getAssignedRequirement(int slot) {
        if (!IceeMenuClientState.hasSnapshot()) {
            return null;
        }
        String requirementId = IceeMenuClientState.getBuildString("combat_slot_" + slot, "");
        if (requirementId.isEmpty()) {
            return null;
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        if (requirement == null) {
            throw new IllegalStateException("Combat slot " + slot + " points to unregistered jutsu requirement id: " + requirementId);
        }
        return requirement;
    }

    /**
     * Per slot, draws the cooldown darkening, the clone badge and the inferno badge, then the slot
     * number, then the cooldown seconds. The number and countdown therefore stay readable on top
     * of the dark overlay. Slot numbers are drawn even without a snapshot.
     */
    private static void renderHotbarLabelsAndCooldowns(MatrixStack ms, BattleHudLayout layout) {
        boolean hasSnapshot = IceeMenuClientState.hasSnapshot();
        for (BattleHudLayout.Slot slot : layout.slots) {
            IceeHudAnimationState.Offset offset = IceeHudAnimationState.getSlotOffset(slot.index);
            int xOffset = offset.roundedX();
            int yOffset = offset.roundedY();
            if (hasSnapshot) {
                renderCooldownOverlay(ms, layout.sprite(slot.sprite), slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
                renderShadowCloneSlotState(ms, slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
                renderInfernoSwordChargeState(ms, slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
            }
            IceeFont.drawStringWithOutline(ms, String.valueOf(slot.index), slot.labelX + xOffset, slot.labelY + yOffset,
                    SLOT_LABEL_SCALE, VALUE_TEXT, TEXT_OUTLINE);
            if (hasSnapshot) {
                renderCooldownText(ms, slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
            }
        }
    }

    /**
     * Turns the clone state into a tinted slot when clones are ready, plus a small badge that
     * hangs over the slot's top-right corner. The badge is at least 22 units wide, with a light
     * top line and a dark bottom line.
     */
    private static void renderShadowCloneSlotState(MatrixStack ms, int slot, int x, int y, int width, int height) {
        ShadowCloneHudState state = getShadowCloneHudState(slot);
        if (state == null || state.label.isEmpty()) {
            return;
        }

        restoreHudBlendState();
        if (state.ready) {
            AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, SHADOW_CLONE_READY_FILL);
        }

        int badgeWidth = Math.max(22, IceeFont.width(state.label, SHADOW_CLONE_BADGE_SCALE) + 8);
        int badgeHeight = 11;
        int badgeX = x + width - badgeWidth + 3;
        int badgeY = y - 5;
        AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, state.color);
        AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, 0x55FFFFFF);
        AbstractGui.func_238467_a_(ms, badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, 0x88000000);
        IceeFont.drawCentered(ms, state.label, badgeX + badgeWidth / 2,
                IceeFont.drawYForVisualCenter(badgeY + badgeHeight / 2.0F, SHADOW_CLONE_BADGE_SCALE),
                SHADOW_CLONE_BADGE_SCALE, SHADOW_CLONE_BADGE_TEXT);
    }

    /**
     * Shows an "xN" charge badge only when the slot holds "sasuke_uchiha_flame_control", the
     * player is armed and at least one charge remains. The badge uses the same corner position as
     * the clone badge, with a 2-unit accent stripe on the left and text nudged one unit right.
     */
    private static void renderInfernoSwordChargeState(MatrixStack ms, int slot, int x, int y, int width, int height) {
        JutsuRequirement requirement = getAssignedRequirement(slot);
        Minecraft minecraft = Minecraft.func_71410_x();
        if (requirement == null || !"sasuke_uchiha_flame_control".equals(requirement.getId())
                || minecraft == null || minecraft.field_71439_g == null
                || !InfernoSwordFlameControlSystem.isArmed(minecraft.field_71439_g)) {
            return;
        }

        int remaining = InfernoSwordFlameControlSystem.getRemainingCharges(minecraft.field_71439_g);
        if (remaining <= 0) {
            return;
        }

        String label = "x" + remaining;
        int badgeWidth = Math.max(20, IceeFont.width(label, INFERNO_CHARGE_BADGE_SCALE) + 8);
        int badgeHeight = 11;
        int badgeX = x + width - badgeWidth + 3;
        int badgeY = y - 5;

        restoreHudBlendState();
        AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, INFERNO_CHARGE_BADGE);
        AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + 2, badgeY + badgeHeight, INFERNO_CHARGE_ACCENT);
        AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, 0x668F5AC7);
        IceeFont.drawCentered(ms, label, badgeX + badgeWidth / 2 + 1,
                IceeFont.drawYForVisualCenter(badgeY + badgeHeight / 2.0F, INFERNO_CHARGE_BADGE_SCALE),
                INFERNO_CHARGE_BADGE_SCALE, INFERNO_CHARGE_TEXT);
    }

    /**
     * Draws the burnout panel: a title, two free-cast pips, and a bar with a countdown or READY.
     * Colours follow getBurnoutAccent and getBurnoutBarColor, and a recent blocked cast overrides
     * them with a red wash and glow border.
     */
    private static void renderJutsuBurnoutIndicator(MatrixStack ms) {
        int remaining = IceeMenuClientState.getJutsuBurnoutRemainingTicks();
        int total = IceeMenuClientState.getJutsuBurnoutTotalTicks();
        int freeCasts = IceeMenuClientState.getJutsuBurnoutFreeCastsRemaining();
        int delay = IceeMenuClientState.getJutsuBurnoutDelayTicks();
        boolean flashing = IceeMenuClientState.getJutsuBurnoutBlockedPulseElapsedMs() < BURNOUT_FLASH_MS;
        int accent = flashing ? 0xFFBA3434 : getBurnoutAccent(remaining, delay);

        restoreHudBlendState();
        ShinobiUi.drawPanel(ms, BURNOUT_X, BURNOUT_Y, BURNOUT_W, BURNOUT_H, accent);
        if (flashing) {
            AbstractGui.func_238467_a_(ms, BURNOUT_X + 2, BURNOUT_Y + 2, BURNOUT_X + BURNOUT_W - 2, BURNOUT_Y + BURNOUT_H - 2,
                    0x33BA3434);
            ShinobiUi.drawGlowBorder(ms, BURNOUT_X, BURNOUT_Y, BURNOUT_W, BURNOUT_H, 0xFFBA3434, 3);
        }

        IceeFont.drawStringWithOutline(ms, "BURNOUT", BURNOUT_X + 12, BURNOUT_Y + 8,
                BURNOUT_LABEL_SCALE, VALUE_TEXT, TEXT_OUTLINE);
        renderBurnoutPips(ms, BURNOUT_X + 13, BURNOUT_Y + 35, freeCasts);

        int barX = BURNOUT_X + 66;
        int barY = BURNOUT_Y + 32;
        int barW = 105;
        int barH = 14;
        // Progress counts up as burnout runs out. With 30 ticks remaining of 60, it is 1 - 0.5 =
        // 0.5. If remaining is greater than total, the divisor becomes remaining and progress is
        // 0. With no burnout, the bar is full.
        double progress = remaining > 0 && total > 0
                ? 1.0D - clamp((double) remaining / (double) Math.max(remaining, total), 0.0D, 1.0D)
                : 1.0D;
        int barColor = getBurnoutBarColor(remaining, delay);
        ShinobiUi.drawLiveEnergyBar(ms, barX, barY, barW, barH, progress, 1.0D, barColor);
        String value = remaining > 0 ? formatBurnoutTime(remaining) : "READY";
        int valueColor = remaining > 0 ? VALUE_TEXT : 0xFF34BA48;
        drawCenteredWithOutline(ms, value, barX + barW / 2,
                IceeFont.drawYForVisualCenter(barY + barH / 2.0F, BURNOUT_VALUE_SCALE),
                BURNOUT_VALUE_SCALE, valueColor, TEXT_OUTLINE);
    }

    /**
     * Draws exactly two pips 25 units apart. The first clamp(freeCasts, 0, 2) pips are lit and the
     * rest are greyed.
     */
    private static void renderBurnoutPips(MatrixStack ms, int x, int y, int freeCasts) {
        int clampedFree = Math.max(0, Math.min(2, freeCasts));
        for (int index = 0; index < 2; index++) {
            int pipX = x + index * 25;
            int fill = index < clampedFree ? VALUE_TEXT : 0xFF303844;
            ShinobiUi.drawGradient(ms, pipX, y, 19, 10, 0xE305070A, 0xBA111820);
            AbstractGui.func_238467_a_(ms, pipX + 2, y + 2, pipX + 17, y + 8, fill);
            AbstractGui.func_238467_a_(ms, pipX + 2, y + 2, pipX + 17, y + 4,
                    index < clampedFree ? 0x88FFF0A0 : 0x443C4656);
            ShinobiUi.drawBorder(ms, pipX, y, 19, 10, 0xCC202A35);
        }
    }

    /**
     * Gold when burnout is over. Otherwise red once the delay is 40 or more, and orange below
     * that. getBurnoutBarColor applies the same rule to the bar.
     */
    private static int getBurnoutAccent(int remaining, int delay) {
        if (remaining <= 0) {
            return VALUE_TEXT;
        }
        return delay >= 40 ? 0xFFBA3434 : 0xFFE86800;
    }

    private static int getBurnoutBarColor(int remaining, int delay) {
        if (remaining <= 0) {
            return VALUE_TEXT;
        }
        return delay >= 40 ? 0xFFBA3434 : 0xFFE86800;
    }

    /**
     * Converts ticks to tenths of a second at half a tenth per tick, rounding up, with a floor of
     * 0.1s. For example, 25 ticks gives ceil(12.5) = 13 tenths and prints "1.3s".
     */
    private static String formatBurnoutTime(int ticks) {
        int tenths = Math.max(1, (int) Math.ceil(Math.max(0, ticks) / 2.0D));
        return (tenths / 10) + "." + (tenths % 10) + "s";
    }

    /**
     * Centres the text by shifting left half its scaled width, then draws it with an outline.
     */
    private static void drawCenteredWithOutline(MatrixStack ms, String text, int centerX, int y, float scale,
                                                int fillColor, int outlineColor) {
        IceeFont.drawStringWithOutline(ms, text, centerX - IceeFont.width(text, scale) / 2, y, scale, fillColor, outlineColor);
    }

    /**
     * Returns null when the slot does not hold "naruto_uzumaki_multi_shadow_clone" or there is no
     * world. With no owned clones, it shows a spawn-count preview while the slot key is held. If
     * any clone is mature, it shows "RDY" once the cooldown ends and nothing before that.
     * Otherwise it counts down to the soonest clone that is still forming.
     */
    private static ShadowCloneHudState getShadowCloneHudState(int slot) {
        JutsuRequirement requirement = getAssignedRequirement(slot);
        if (requirement == null || !"naruto_uzumaki_multi_shadow_clone".equals(requirement.getId())) {
            return null;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g.field_70170_p == null) {
            return null;
        }

        int cooldownRemaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
        List<ShadowCloneEntity> clones = getClientShadowClones(minecraft.field_71439_g);
        if (clones.isEmpty()) {
            if (!IceeHudAnimationState.isSlotHeld(slot)) {
                return null;
            }
            // Preview how many clones the current hold would spawn
            int heldTicks = (int) (IceeHudAnimationState.getSlotHeldElapsedMs(slot) / 50L);
            int desired = 1 + (heldTicks / Math.max(1, 8));
            desired = Math.max(1, Math.min(10, desired));
            return new ShadowCloneHudState("x" + desired, SHADOW_CLONE_CHARGE_BADGE, false);
        }

        // Maturity time is taken as 200 minus the clone's field_70173_aa. A clone at 150 needs 50
        // ticks, which shows as ceil(50 / 20) = "3s". The starting value of 200 caps the
        // countdown.
        int mature = 0;
        int soonestMatureTicks = 200;
        for (ShadowCloneEntity clone : clones) {
            if (clone.isMature()) {
                mature++;
            } else {
                soonestMatureTicks = Math.min(soonestMatureTicks,
                        Math.max(0, 200 - clone.field_70173_aa));
            }
        }

        if (mature > 0) {
            return cooldownRemaining <= 0
                    ? new ShadowCloneHudState("RDY", SHADOW_CLONE_READY_BADGE, true)
                    : null;
        }

        int seconds = Math.max(1, (int) Math.ceil(soonestMatureTicks / 20.0D));
        return new ShadowCloneHudState(seconds + "s", SHADOW_CLONE_FORMING_BADGE, false);
    }

    /**
     * Searches the client world in a box widened by 128 horizontally and 64 vertically around the
     * player. It keeps living clones whose owner UUID equals the player's UUID.
     */
    private static List<ShadowCloneEntity> getClientShadowClones(PlayerEntity player) {
        return player.field_70170_p.func_175647_a(ShadowCloneEntity.class,
                player.func_174813_aQ().func_72314_b(128.0D, 64.0D, 128.0D),
                clone -> clone != null && clone.func_70089_S() && player.func_110124_au().equals(clone.getOwnerUUID()));
    }

    /**
     * Falls back to the first character of the display name, or "?" when the name is empty, if no
     * icon texture can be drawn.
     */
    private static void renderIcon(MatrixStack ms, JutsuRequirement requirement, int x, int y, int size) {
        if (renderTextureIcon(ms, requirement.getIconTexturePath(), x, y, size)) {
            return;
        }

        String shortName = requirement.getDisplayName().isEmpty() ? "?" : requirement.getDisplayName().substring(0, 1);
        IceeFont.drawCentered(ms, shortName, x + size / 2,
                IceeFont.drawYForVisualCenter(y + size / 2.0F, VALUE_TEXT_SCALE),
                VALUE_TEXT_SCALE, VALUE_TEXT);
    }

    /**
     * Returns false for an empty path or an IOException, so the caller draws the text glyph
     * instead. Passing size as both the draw size and the texture size maps the whole image onto
     * the square.
     */
    private static boolean renderTextureIcon(MatrixStack ms, String texturePath, int x, int y, int size) {
        if (texturePath == null || texturePath.isEmpty()) {
            return false;
        }
        ResourceLocation texture = new ResourceLocation("iceeramen", texturePath);
        try {
            Minecraft minecraft = Minecraft.func_71410_x();
            // Probe the resource first so a missing icon falls back to the text glyph
            minecraft.func_195551_G().func_199002_a(texture).close();
            minecraft.func_110434_K().func_110577_a(texture);
            RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
            AbstractGui.func_238463_a_(ms, x, y, 0.0F, 0.0F, size, size, size, size);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Darkens a slot only while both its remaining and total cooldown ticks are positive. The
     * slot's own sprite serves as the stencil mask, so the darkening follows the slot's shape.
     */
    private static void renderCooldownOverlay(MatrixStack ms, BattleHudLayout.Sprite mask, int slot,
                                              int x, int y, int width, int height) {
        int remaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
        int total = IceeMenuClientState.getCombatCooldownTotalTicks(slot);
        if (remaining <= 0 || total <= 0) {
            return;
        }

        renderMaskedCooldownOverlay(ms, mask, x, y, width, height);
    }

    /**
     * Seconds are rounded up with a minimum of 1. For example, 21 remaining ticks show as "2", and
     * 1 tick shows as "1".
     */
    private static void renderCooldownText(MatrixStack ms, int slot, int x, int y, int width, int height) {
        int remaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
        int total = IceeMenuClientState.getCombatCooldownTotalTicks(slot);
        if (remaining <= 0 || total <= 0) {
            return;
        }

        int seconds = Math.max(1, (int) Math.ceil(remaining / 20.0D));
        IceeFont.drawCentered(ms, String.valueOf(seconds), x + width / 2,
                IceeFont.drawYForVisualCenter(y + height / 2.0F, VALUE_TEXT_SCALE),
                VALUE_TEXT_SCALE, VALUE_TEXT);
    }

    /**
     * Nothing is drawn when the stencil cannot be enabled, so the cooldown shows only as the
     * countdown number. After the fill, the stencil write mask is set back to 0xFF and the test
     * disabled, ready for the next user's clear.
     */
    private static void renderMaskedCooldownOverlay(MatrixStack ms, BattleHudLayout.Sprite mask,
                                                    int x, int y, int width, int height) {
        if (mask == null || width <= 0 || height <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (!enableCooldownStencilMask(minecraft, ms, mask, x, y, width, height)) {
            return;
        }

        restoreHudBlendState();
        AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, 0xAA000000);

        RenderSystem.stencilMask(0xFF);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        restoreHudBlendState();
    }

    // Writes the opaque pixels of the mask sprite into the stencil buffer, then limits drawing to them
    private static boolean enableCooldownStencilMask(Minecraft minecraft, MatrixStack ms,
                                                     BattleHudLayout.Sprite mask, int x, int y, int width, int height) {
        // Lets enableStencil be tried mid-frame, and treats any failure or exception as having no
        // mask.
        try {
            if (minecraft == null || minecraft.func_147110_a() == null) {
                return false;
            }
            if (!minecraft.func_147110_a().isStencilEnabled()) {
                minecraft.func_147110_a().enableStencil();
            }
            if (!minecraft.func_147110_a().isStencilEnabled()) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        // Clears the stencil to 0, then marks with 1 every pixel the mask draw passes, as
        // GL_REPLACE on depth pass writes the reference value.
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.clearStencil(0);
        RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);

        // Colour and depth writes are off, so the mask draw only touches the stencil. The alpha
        // test discards texels at alpha 0.01 or below, so transparent parts of the sprite stay
        // unmarked.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        RenderSystem.enableTexture();
        RenderSystem.enableAlphaTest();
        RenderSystem.alphaFunc(GL11.GL_GREATER, 0.01F);
        minecraft.func_110434_K().func_110577_a(mask.texture);
        blitWithOpacity(ms, x, y, width, height, 0.0F, 0.0F, mask.width, mask.height, mask.width, mask.height, 1.0F);
        RenderSystem.defaultAlphaFunc();
        RenderSystem.disableAlphaTest();

        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        // Switches to read-only testing. Later draws pass only where the stencil is 1, and the
        // stencil mask of 0x00 keeps them from changing the marked shape.
        RenderSystem.stencilMask(0x00);
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        return true;
    }

    /**
     * Clips the player preview twice: a scissor rectangle from the layout's clip box in physical
     * pixels, and a stencil shaped like the interior background sprite when available. The entity
     * is placed in GUI coordinates at the preview's centre and feet, with the scale converted and
     * floored at 1.
     */
    private static void renderCharacterPreview(Minecraft minecraft, MainWindow window, HudTransform transform,
                                               BattleHudLayout layout, IceeHudAnimationState.Offset hudOffset) {
        BattleHudLayout.CharacterPreview preview = layout.characterPreview;
        if (minecraft.field_71439_g == null || preview == null) {
            return;
        }

        int xOffset = hudOffset == null ? 0 : hudOffset.roundedX();
        int yOffset = hudOffset == null ? 0 : hudOffset.roundedY();
        int scissorX = transform.physicalX(preview.clipX + xOffset);
        // Scissor rectangles start at the window's bottom edge, so the clip box's bottom edge is
        // converted to physical pixels and subtracted from the window height.
        int scissorY = window.func_198083_n() - transform.physicalY(preview.clipY + yOffset + preview.clipHeight);
        int scissorWidth = Math.max(1, transform.physicalSize(preview.clipWidth));
        int scissorHeight = Math.max(1, transform.physicalSize(preview.clipHeight));
        int guiX = transform.guiX(preview.centerX + xOffset);
        int guiY = transform.guiY(preview.feetY + yOffset);
        int guiScale = Math.max(1, transform.guiSize(preview.scale));

        // The stencil is set up before the scissor and released after it. A failed stencil still
        // leaves the scissor clip in place.
        boolean stencil = enableCharacterStencil(minecraft, transform, layout, hudOffset);
        RenderSystem.enableScissor(scissorX, scissorY, scissorWidth, scissorHeight);
        renderStablePlayerPreview(guiX, guiY, guiScale, preview.mouseX, preview.mouseY, minecraft.field_71439_g);
        RenderSystem.disableScissor();
        if (stencil) {
            RenderSystem.stencilMask(0xFF);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        RenderSystem.disableDepthTest();
    }

    /**
     * Snapshots the player's pose, rotation and animation fields, zeroes them for a still
     * front-facing preview, and renders. The finally block restores every captured value and pops
     * both contexts in reverse order, even if rendering throws, so the real player state is never
     * left neutralised.
     */
    private static void renderStablePlayerPreview(int x, int y, int scale, float mouseX, float mouseY, PlayerEntity player) {
        PlayerPreviewState state = new PlayerPreviewState(player);
        ShinobiSmoothMovementClientHandler.pushRenderSmoothingSuppression();
        IceeHudPreviewRenderContext.push();
        try {
            state.applyNeutral(player);
            InventoryScreen.func_228187_a_(x, y, scale, mouseX, mouseY, player);
        } finally {
            IceeHudPreviewRenderContext.pop();
            state.restore(player);
            ShinobiSmoothMovementClientHandler.popRenderSmoothingSuppression();
        }
    }

    /**
     * Uses the same stencil steps as the cooldown mask, but draws the mask sprite through a fresh
     * matrix stack with the full design transform and HUD offset. This lines the mask up with the
     * background drawn in the first design layer.
     */
    private static boolean enableCharacterStencil(Minecraft minecraft, HudTransform transform,
                                                  BattleHudLayout layout, IceeHudAnimationState.Offset hudOffset) {
        BattleHudLayout.Sprite mask = layout.sprite("character_interior_background");
        if (mask == null) {
            return false;
        }

        try {
            if (!minecraft.func_147110_a().isStencilEnabled()) {
                minecraft.func_147110_a().enableStencil();
            }
            if (!minecraft.func_147110_a().isStencilEnabled()) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.clearStencil(0);
        RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);

        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        RenderSystem.enableAlphaTest();
        RenderSystem.alphaFunc(GL11.GL_GREATER, 0.01F);
        restoreHudBlendState();
        renderDesignLayer(new MatrixStack(), transform, hudOffset, matrixStack -> renderSprite(matrixStack, mask));
        RenderSystem.defaultAlphaFunc();
        RenderSystem.disableAlphaTest();

        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.stencilMask(0x00);
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        return true;
    }

    /**
     * Shorthand for a design layer with no animation offset.
     */
    private static void renderDesignLayer(MatrixStack ms, HudTransform transform, DesignRender renderer) {
        renderDesignLayer(ms, transform, IceeHudAnimationState.Offset.ZERO, renderer);
    }

    /**
     * Maps design-canvas coordinates to GUI space for the renderer callback, then undoes the
     * transform. The animation offset is applied after the scale, so it is in design units. An x
     * offset of 10 at scale 0.5 moves drawing 5 GUI units.
     */
    private static void renderDesignLayer(MatrixStack ms, HudTransform transform, IceeHudAnimationState.Offset offset,
                                          DesignRender renderer) {
        ms.func_227860_a_();
        ms.func_227861_a_(transform.offsetGuiX, transform.offsetGuiY, 0.0D);
        ms.func_227862_a_((float) transform.designToGuiScale, (float) transform.designToGuiScale, 1.0F);
        if (offset != null) {
            ms.func_227861_a_(offset.x, offset.y, 0.0D);
        }
        renderer.render(ms);
        ms.func_227865_b_();
    }

    /**
     * Draws a sprite at its layout position and size. A null sprite is skipped.
     */
    private static void renderSprite(MatrixStack ms, BattleHudLayout.Sprite sprite) {
        if (sprite == null) {
            return;
        }
        renderSpriteAt(ms, sprite, sprite.x, sprite.y, sprite.width, sprite.height);
    }

    private static void renderSpriteAtOffset(MatrixStack ms, BattleHudLayout.Sprite sprite, int xOffset, int yOffset) {
        if (sprite == null) {
            return;
        }
        renderSpriteAt(ms, sprite, sprite.x + xOffset, sprite.y + yOffset, sprite.width, sprite.height);
    }

    /**
     * Stretches the full sprite texture over the given rectangle. The texture dimensions are taken
     * as the sprite's own width and height, so UVs run from 0 to 1.
     */
    private static void renderSpriteAt(MatrixStack ms, BattleHudLayout.Sprite sprite, int x, int y, int width, int height) {
        if (sprite == null || width <= 0 || height <= 0) {
            return;
        }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(sprite.texture);
        restoreHudBlendState();
        blitWithOpacity(ms, x, y, width, height, 0.0F, 0.0F, sprite.width, sprite.height,
                sprite.width, sprite.height, (float) sprite.opacity);
    }

    /**
     * Crops rather than squashes. The drawn width and the texture region shrink together, so a
     * 100-unit bar at ratio 0.37 shows the left 37 units of its texture. An override texture, if
     * given, replaces the sprite's own texture.
     */
    private static void renderFillSprite(MatrixStack ms, BattleHudLayout.Sprite sprite, double value, double max,
                                         int xOffset, int yOffset, ResourceLocation textureOverride) {
        if (sprite == null) {
            return;
        }

        double ratio = max <= 0.0D ? 0.0D : clamp(value / max, 0.0D, 1.0D);
        float fillWidth = (float) (sprite.width * ratio);
        if (fillWidth <= 0.01F) {
            return;
        }

        Minecraft.func_71410_x().func_110434_K().func_110577_a(textureOverride == null ? sprite.texture : textureOverride);
        restoreHudBlendState();
        blitWithOpacity(ms, sprite.x + xOffset, sprite.y + yOffset, fillWidth, sprite.height, 0.0F, 0.0F,
                fillWidth, sprite.height, sprite.width, sprite.height, (float) sprite.opacity);
    }

    /**
     * Picks a tinted fill by health ratio: below 0.25 red, up to 0.33 orange, up to 0.50 yellow.
     * Above that it returns null, which keeps the sprite's own texture. For example, 0.3 gives
     * orange and 0.6 gives null.
     */
    private static ResourceLocation getHealthFillTexture(double value, double max) {
        double ratio = max <= 0.0D ? 0.0D : clamp(value / max, 0.0D, 1.0D);
        if (ratio < 0.25D) {
            return HEALTH_FILL_RED;
        }
        if (ratio <= 0.33D) {
            return HEALTH_FILL_ORANGE;
        }
        if (ratio <= 0.50D) {
            return HEALTH_FILL_YELLOW;
        }
        return null;
    }

    /**
     * Integer overloads widen to the float version. The overload that takes a float width carries
     * fractional fill widths without rounding.
     */
    private static void blitWithOpacity(MatrixStack ms, int x, int y, int width, int height,
                                        float u, float v, int regionWidth, int regionHeight,
                                        int textureWidth, int textureHeight, float alpha) {
        blitWithOpacity(ms, (float) x, (float) y, (float) width, (float) height,
                u, v, (float) regionWidth, (float) regionHeight,
                textureWidth, textureHeight, alpha);
    }

    private static void blitWithOpacity(MatrixStack ms, int x, int y, float width, int height,
                                        float u, float v, float regionWidth, int regionHeight,
                                        int textureWidth, int textureHeight, float alpha) {
        blitWithOpacity(ms, (float) x, (float) y, width, (float) height,
                u, v, regionWidth, (float) regionHeight,
                textureWidth, textureHeight, alpha);
    }

    /**
     * Draws one textured quad with a white tint at the given alpha through the shared Tessellator,
     * so the caller must bind the texture first. UVs are pixel regions divided by texture size. A
     * 37-wide region of a 100-wide texture spans u from 0 to 0.37. Quads of zero or negative size
     * are skipped.
     */
    private static void blitWithOpacity(MatrixStack ms, float x, float y, float width, float height,
                                        float u, float v, float regionWidth, float regionHeight,
                                        int textureWidth, int textureHeight, float alpha) {
        if (width <= 0.0F || height <= 0.0F) {
            return;
        }
        float u0 = u / (float) textureWidth;
        float u1 = (u + regionWidth) / (float) textureWidth;
        float v0 = v / (float) textureHeight;
        float v1 = (v + regionHeight) / (float) textureHeight;
        Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_227851_o_);
        buffer.func_227888_a_(matrix, x, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, alpha).func_225583_a_(u0, v1).func_181675_d();
        buffer.func_227888_a_(matrix, x + width, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, alpha).func_225583_a_(u1, v1).func_181675_d();
        buffer.func_227888_a_(matrix, x + width, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, alpha).func_225583_a_(u1, v0).func_181675_d();
        buffer.func_227888_a_(matrix, x, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, alpha).func_225583_a_(u0, v0).func_181675_d();
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Puts back texturing, default alpha blending, the default alpha test, no depth test and a
     * white colour. Called between drawing steps so each starts from the same state, whatever the
     * previous step left.
     */
    private static void restoreHudBlendState() {
        RenderSystem.enableTexture();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableAlphaTest();
        RenderSystem.defaultAlphaFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static double getCurrentChakra(PlayerEntity player) {
        return JutsuCombatService.getRawChakra(player, "combat bar chakra render");
    }

    /**
     * Falls back to 1 until the client has a max-chakra mirror for the player, which keeps the bar
     * ratio finite.
     */
    private static double getMaxChakra(PlayerEntity player) {
        return ShinobiBuildSystem.hasClientMaxChakraMirror(player)
                ? ShinobiBuildSystem.getMaxChakra(player)
                : 1.0D;
    }

    /**
     * Rounds current down and max up. For example, 12.7 of 20.0 prints "12/20".
     */
    private static String formatValue(double current, double max) {
        return (int) Math.floor(current) + "/" + (int) Math.ceil(max);
    }

    // Eases the displayed bar value toward the target, draining faster than it refills
    private static double updateDisplayedValue(SmoothBarState state, double target, double max) {
        // On first use, or when displayed is negative or NaN, it snaps straight to the target with
        // no easing. Afterwards the step size depends on the time since the last call.
        long now = System.currentTimeMillis();
        target = clamp(target, 0.0D, max);
        if (state.displayed < 0.0D || state.lastUpdateMs == 0L || Double.isNaN(state.displayed)) {
            state.displayed = target;
            state.max = max;
            state.lastUpdateMs = now;
            return clamp(state.displayed, 0.0D, max);
        }
        // When the maximum changes, the displayed value keeps its ratio. For example, 10 of 20
        // becomes 20 of 40, so the bar does not jump.
        if (Math.abs(state.max - max) > 0.01D) {
            double ratio = state.max <= 0.0D ? 0.0D : state.displayed / state.max;
            state.displayed = clamp(ratio * max, 0.0D, max);
            state.max = max;
        }

        // Frame time is capped at 0.12 s, so a long pause does not produce one big jump.
        double deltaSeconds = clamp((now - state.lastUpdateMs) / 1000.0D, 0.0D, 0.12D);
        state.lastUpdateMs = now;
        double difference = target - state.displayed;
        // Once within max(0.004, max * 0.00025) of the target, it snaps to the target. With max 20
        // that window is 0.005.
        if (Math.abs(difference) < Math.max(0.004D, max * 0.00025D)) {
            state.displayed = target;
            return clamp(state.displayed, 0.0D, max);
        }

        // Exponential easing with rate 15 when draining and 10.5 when refilling, plus a minimum
        // speed of max(max * 0.018, 1) units per second. Going from 20 to 10 over 0.05 s steps by
        // -10 * (1 - e^-0.75), about -5.28, so the bar shows 14.72.
        double responsiveness = difference < 0.0D ? 15.0D : 10.5D;
        double easedStep = difference * (1.0D - Math.exp(-responsiveness * deltaSeconds));
        double minimumStep = Math.signum(difference) * Math.min(Math.abs(difference),
                Math.max(max * 0.018D, 1.0D) * deltaSeconds);
        if (Math.abs(easedStep) < Math.abs(minimumStep)) {
            easedStep = minimumStep;
        }
        state.displayed += easedStep;
        return clamp(state.displayed, 0.0D, max);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The sentinel -1 and a zero timestamp mark state that has not been initialised, so the first
     * update snaps instead of easing.
     */
    private static final class SmoothBarState {
        private double displayed = -1.0D;
        private double max = -1.0D;
        private long lastUpdateMs;
    }

    /**
     * Badge data for a clone slot. A null label becomes empty, and renderShadowCloneSlotState
     * skips empty labels.
     */
    private static final class ShadowCloneHudState {
        private final String label;
        private final int color;
        private final boolean ready;

        private ShadowCloneHudState(String label, int color, boolean ready) {
            this.label = label == null ? "" : label;
            this.color = color;
            this.ready = ready;
        }
    }

    private static Field findClientCrouchingField() {
        try {
            Field field = ObfuscationReflectionHelper.findField(ClientPlayerEntity.class, "field_239203_ch_");
            field.setAccessible(true);
            return field;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns false for non-client players, an unresolved field or any reflection error.
     */
    private static boolean getClientCrouching(PlayerEntity player) {
        if (!(player instanceof ClientPlayerEntity) || CLIENT_CROUCHING_FIELD == null) {
            return false;
        }
        try {
            return CLIENT_CROUCHING_FIELD.getBoolean(player);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Does nothing for non-client players or an unresolved field, and ignores reflection errors.
     */
    private static void setClientCrouching(PlayerEntity player, boolean value) {
        if (!(player instanceof ClientPlayerEntity) || CLIENT_CROUCHING_FIELD == null) {
            return;
        }
        try {
            CLIENT_CROUCHING_FIELD.setBoolean(player, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fits the layout canvas inside the window while keeping its aspect ratio and centring it. It
     * gives scale factors and offsets in both physical pixels and GUI units. For example, a
     * 1920x1200 window with a 1920x1080 canvas gets scale 1 and a 60-pixel vertical margin. At GUI
     * scale 2, that becomes designToGuiScale 0.5 and offsetGuiY 30.
     */
    private static final class HudTransform {
        private final double physicalScale;
        private final double offsetPhysicalX;
        private final double offsetPhysicalY;
        private final double designToGuiScale;
        private final double offsetGuiX;
        private final double offsetGuiY;

        private HudTransform(MainWindow window, BattleHudLayout layout) {
            double safeWidth = Math.max(1.0D, window.func_198105_m());
            double safeHeight = Math.max(1.0D, window.func_198083_n());
            double guiScale = Math.max(1.0D, window.func_198100_s());
            physicalScale = Math.min(safeWidth / layout.canvasWidth, safeHeight / layout.canvasHeight);
            double designPhysicalWidth = layout.canvasWidth * physicalScale;
            double designPhysicalHeight = layout.canvasHeight * physicalScale;
            offsetPhysicalX = (safeWidth - designPhysicalWidth) * 0.5D;
            offsetPhysicalY = (safeHeight - designPhysicalHeight) * 0.5D;
            designToGuiScale = physicalScale / guiScale;
            offsetGuiX = offsetPhysicalX / guiScale;
            offsetGuiY = offsetPhysicalY / guiScale;
        }

        /**
         * Converts design coordinates to rounded GUI coordinates, including the letterbox offset.
         * Sizes skip the offset and are floored at 1.
         */
        private int guiX(int designX) {
            return (int) Math.round(offsetGuiX + designX * designToGuiScale);
        }

        private int guiY(int designY) {
            return (int) Math.round(offsetGuiY + designY * designToGuiScale);
        }

        private int guiSize(int designSize) {
            return Math.max(1, (int) Math.round(designSize * designToGuiScale));
        }

        /**
         * Physical-pixel conversions, used for the scissor rectangle, which works in window pixels
         * rather than GUI units.
         */
        private int physicalX(int designX) {
            return (int) Math.round(offsetPhysicalX + designX * physicalScale);
        }

        private int physicalY(int designY) {
            return (int) Math.round(offsetPhysicalY + designY * physicalScale);
        }

        private int physicalSize(int designSize) {
            return Math.max(1, (int) Math.round(designSize * physicalScale));
        }
    }

    /**
     * Holds every pose, sneak, rotation, limb, swing, movement and camera field that applyNeutral
     * overwrites, so restore can write back exactly what was there before the preview.
     */
    private static final class PlayerPreviewState {
        private final Pose forcedPose;
        private final Pose pose;
        private final boolean swimming;
        private final boolean sneaking;
        private final boolean clientCrouching;
        private final boolean movementSneaking;
        private final float rotationYaw;
        private final float rotationPitch;
        private final float prevRotationYaw;
        private final float prevRotationPitch;
        private final float renderYawOffset;
        private final float prevRenderYawOffset;
        private final float rotationYawHead;
        private final float prevRotationYawHead;
        private final float limbSwing;
        private final float limbSwingAmount;
        private final float prevLimbSwingAmount;
        private final float swingProgress;
        private final float prevSwingProgress;
        private final float moveStrafing;
        private final float moveForward;
        private final float moveVertical;
        private final float distanceWalkedModified;
        private final float prevDistanceWalkedModified;
        private final float distanceWalkedOnStepModified;
        private final float attackedAtYaw;
        private final float cameraYaw;
        private final float prevCameraYaw;

        private PlayerPreviewState(PlayerEntity player) {
            this.forcedPose = player.getForcedPose();
            this.pose = player.func_213283_Z();
            this.swimming = player.func_203007_ba();
            this.sneaking = player.func_225608_bj_();
            this.clientCrouching = getClientCrouching(player);
            MovementInput input = player instanceof ClientPlayerEntity ? ((ClientPlayerEntity) player).field_71158_b : null;
            this.movementSneaking = input != null && input.field_228350_h_;
            this.rotationYaw = player.field_70177_z;
            this.rotationPitch = player.field_70125_A;
            this.prevRotationYaw = player.field_70126_B;
            this.prevRotationPitch = player.field_70127_C;
            this.renderYawOffset = player.field_70761_aq;
            this.prevRenderYawOffset = player.field_70760_ar;
            this.rotationYawHead = player.field_70759_as;
            this.prevRotationYawHead = player.field_70758_at;
            this.limbSwing = player.field_184619_aG;
            this.limbSwingAmount = player.field_70721_aZ;
            this.prevLimbSwingAmount = player.field_184618_aE;
            this.swingProgress = player.field_70733_aJ;
            this.prevSwingProgress = player.field_70732_aI;
            this.moveStrafing = player.field_70702_br;
            this.moveForward = player.field_191988_bg;
            this.moveVertical = player.field_70701_bs;
            this.distanceWalkedModified = player.field_70140_Q;
            this.prevDistanceWalkedModified = player.field_70141_P;
            this.distanceWalkedOnStepModified = player.field_82151_R;
            this.attackedAtYaw = player.field_70739_aP;
            this.cameraYaw = player.field_71109_bG;
            this.prevCameraYaw = player.field_71107_bF;
        }

        /**
         * Forces a standing, non-swimming, non-sneaking pose, clears the movement input's sneak
         * flag, and zeroes every captured float field so the preview is still and faces forward.
         */
        private void applyNeutral(PlayerEntity player) {
            player.setForcedPose(Pose.STANDING);
            player.func_213301_b(Pose.STANDING);
            player.func_204711_a(false);
            player.func_226284_e_(false);
            setClientCrouching(player, false);
            MovementInput input = player instanceof ClientPlayerEntity ? ((ClientPlayerEntity) player).field_71158_b : null;
            if (input != null) {
                input.field_228350_h_ = false;
            }
            player.field_70177_z = 0.0F;
            player.field_70125_A = 0.0F;
            player.field_70126_B = 0.0F;
            player.field_70127_C = 0.0F;
            player.field_70761_aq = 0.0F;
            player.field_70760_ar = 0.0F;
            player.field_70759_as = 0.0F;
            player.field_70758_at = 0.0F;
            player.field_184619_aG = 0.0F;
            player.field_70721_aZ = 0.0F;
            player.field_184618_aE = 0.0F;
            player.field_70733_aJ = 0.0F;
            player.field_70732_aI = 0.0F;
            player.field_70702_br = 0.0F;
            player.field_191988_bg = 0.0F;
            player.field_70701_bs = 0.0F;
            player.field_70140_Q = 0.0F;
            player.field_70141_P = 0.0F;
            player.field_82151_R = 0.0F;
            player.field_70739_aP = 0.0F;
            player.field_71109_bG = 0.0F;
            player.field_71107_bF = 0.0F;
        }

        /**
         * Writes back each captured value in the same order applyNeutral changed them, including
         * the reflected crouching flag and the movement input's sneak flag.
         */
        private void restore(PlayerEntity player) {
            player.setForcedPose(this.forcedPose);
            player.func_213301_b(this.pose);
            player.func_204711_a(this.swimming);
            player.func_226284_e_(this.sneaking);
            setClientCrouching(player, this.clientCrouching);
            MovementInput input = player instanceof ClientPlayerEntity ? ((ClientPlayerEntity) player).field_71158_b : null;
            if (input != null) {
                input.field_228350_h_ = this.movementSneaking;
            }
            player.field_70177_z = this.rotationYaw;
            player.field_70125_A = this.rotationPitch;
            player.field_70126_B = this.prevRotationYaw;
            player.field_70127_C = this.prevRotationPitch;
            player.field_70761_aq = this.renderYawOffset;
            player.field_70760_ar = this.prevRenderYawOffset;
            player.field_70759_as = this.rotationYawHead;
            player.field_70758_at = this.prevRotationYawHead;
            player.field_184619_aG = this.limbSwing;
            player.field_70721_aZ = this.limbSwingAmount;
            player.field_184618_aE = this.prevLimbSwingAmount;
            player.field_70733_aJ = this.swingProgress;
            player.field_70732_aI = this.prevSwingProgress;
            player.field_70702_br = this.moveStrafing;
            player.field_191988_bg = this.moveForward;
            player.field_70701_bs = this.moveVertical;
            player.field_70140_Q = this.distanceWalkedModified;
            player.field_70141_P = this.prevDistanceWalkedModified;
            player.field_82151_R = this.distanceWalkedOnStepModified;
            player.field_70739_aP = this.attackedAtYaw;
            player.field_71109_bG = this.cameraYaw;
            player.field_71107_bF = this.prevCameraYaw;
        }
    }

    /**
     * Callback that draws into a matrix stack already set up for design-canvas coordinates.
     */
    private interface DesignRender {
        void render(MatrixStack ms);
    }
}
