/*
 * Draws a custom combat HUD in place of the vanilla hotbar and lower status elements while combat
 * mode is on, and animates the vanilla HUD back in when it ends. On each HOTBAR Pre overlay event,
 * replaceVanillaHud builds a HudTransform that fits a fixed design canvas into the window, then
 * draws layered sprites, health, chakra and Susanoo bars, a clipped player preview, jutsu slot
 * icons, cooldown and badge overlays and a burnout panel. Bar fills ease toward their targets
 * through static SmoothBarState objects that persist across frames. The Pre and Post handlers pair
 * their matrix changes through VANILLA_RETURN_TRANSFORMED_TYPES. Client tick, logout, respawn and
 * world-unload handlers prepare the stencil buffer and clear Susanoo bar state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.client.gui.GuiPhysicalDimensions;
import net.mcreator.iceeramen.client.gui.UzumakiChainsSlotRenderer;
import net.mcreator.iceeramen.client.movement.ShinobiSmoothMovementClientHandler;
import net.mcreator.iceeramen.client.network.ChakraSaturationClientPacketHandler;
import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.items.ChakraPillItems;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlClientState;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.util.MovementInput;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

import org.lwjgl.opengl.GL11;

/**
 * Registered on the client event bus; every member is static, so bar smoothing, the Susanoo
 * lifecycle and the stencil retry counters are shared by every render of the HUD.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class IceeCombatBarOverlay {

	/**
	 * Packed ARGB colors for text and badges; the glow colors further down carry no alpha byte and
	 * get one from withAlpha at draw time.
	 */
	private static final int VALUE_TEXT = 0xFFE8C100;
	private static final int TEXT_OUTLINE = 0xFF05070A;
	private static final int BUFF_TINT = 0xFF40FF61;
	private static final int DEBUFF_TINT = 0xFFFF4A4A;
	private static final int SHADOW_CLONE_READY_FILL = 0x44E8C100;
	private static final int SHADOW_CLONE_READY_BADGE = 0xDDE8C100;
	private static final int SHADOW_CLONE_CHARGE_BADGE = 0xD54D9DFF;
	private static final int SHADOW_CLONE_FORMING_BADGE = 0xD5525A66;
	private static final int SHADOW_CLONE_BADGE_TEXT = 0xFF05070A;
	/**
	 * RGB-only glow colors; withAlpha supplies their alpha from the current glow strength.
	 */
	private static final int CHAKRA_SATURATION_OUTER_GLOW = 0x35BCFF;
	private static final int CHAKRA_SATURATION_MIDDLE_GLOW = 0x73DEFF;
	private static final int CHAKRA_SATURATION_INNER_GLOW = 0xC7F6FF;
	private static final int RED_PILL_OUTER_GLOW = 0x6F0505;
	private static final int RED_PILL_MIDDLE_GLOW = 0xD41D1D;
	private static final int RED_PILL_INNER_GLOW = 0xFF7777;
	private static final int INFERNO_CHARGE_BADGE = 0xE20D0715;
	private static final int INFERNO_CHARGE_ACCENT = 0xFF9A54E8;
	private static final int INFERNO_CHARGE_TEXT = 0xFFF4E9FF;
	/**
	 * Burnout panel position and size in design-canvas units; the panel is drawn inside
	 * renderDesignLayer, so these scale and letterbox with the rest of the HUD.
	 */
	private static final int BURNOUT_X = 1264;
	private static final int BURNOUT_Y = 1006;
	private static final int BURNOUT_W = 188;
	private static final int BURNOUT_H = 59;
	/**
	 * A blocked-cast pulse younger than this many milliseconds shows the blocked panel sprite and
	 * a glow border.
	 */
	private static final int BURNOUT_FLASH_MS = 240;
	private static final float VALUE_TEXT_SCALE = 1.0f;
	private static final float SUSANOO_LABEL_SCALE = 0.72f;
	private static final float SLOT_LABEL_SCALE = 0.88f;
	private static final float SHADOW_CLONE_BADGE_SCALE = 0.62f;
	private static final float INFERNO_CHARGE_BADGE_SCALE = 0.64f;
	private static final float BURNOUT_VALUE_SCALE = 0.74f;
	private static final float COMBAT_MODIFIER_TEXT_SCALE = 0.58f;
	/**
	 * Modifiers whose absolute percent is below this draw nothing, so values that are zero apart
	 * from rounding noise show no badge.
	 */
	private static final double COMBAT_MODIFIER_DISPLAY_THRESHOLD = 0.005;
	private static final int DEFENSE_MODIFIER_TEXT_X_OFFSET = -2;
	/**
	 * Minimum gap in design units between a bar frame's right edge and its value text.
	 */
	private static final int VALUE_MIN_GAP = 6;
	/**
	 * The tick prewarm tries to enable the stencil at most this many times, waiting
	 * STENCIL_PREWARM_RETRY_TICKS ticks after each failure.
	 */
	private static final int MAX_STENCIL_PREWARM_ATTEMPTS = 4;
	private static final int STENCIL_PREWARM_RETRY_TICKS = 20;
	/**
	 * Sizes in GUI pixels of the hotbar strip and the selection frame regions of widgets.png, used
	 * only by the exit ghost.
	 */
	private static final int VANILLA_HOTBAR_WIDTH = 182;
	private static final int VANILLA_HOTBAR_HEIGHT = 22;
	private static final int VANILLA_SELECTED_WIDTH = 24;
	private static final int VANILLA_SELECTED_HEIGHT = 22;
	/**
	 * Resolved once by reflection when the class loads; null when the lookup fails, which turns
	 * getClientCrouching and setClientCrouching into no-ops.
	 */
	private static final Field CLIENT_CROUCHING_FIELD = findClientCrouchingField();
	/**
	 * Eased display state per bar, kept across frames so the fill slides toward each new value
	 * instead of jumping.
	 */
	private static final SmoothBarState HEALTH_FILL = new SmoothBarState();
	private static final SmoothBarState CHAKRA_FILL = new SmoothBarState();
	private static final SmoothBarState SUSANOO_FILL = new SmoothBarState();
	/**
	 * Remembers which Susanoo presentation the bar last showed, so a new one restarts SUSANOO_FILL
	 * rather than animating from the old value.
	 */
	private static final SusanooHudLifecycleState SUSANOO_LIFECYCLE = new SusanooHudLifecycleState();

	private static final ResourceLocation VANILLA_WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
	private static final ResourceLocation HEALTH_FILL_YELLOW = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_yellow.png");
	private static final ResourceLocation HEALTH_FILL_ORANGE = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_orange.png");
	private static final ResourceLocation HEALTH_FILL_RED = new ResourceLocation("iceeramen", "textures/gui/battle_hud/health_interior_fill_red.png");
	/**
	 * Element types whose Pre handler applied the return-animation offset; the Post handler undoes
	 * the matrix change only for types it removes from here, which keeps the two handlers balanced
	 * per element.
	 */
	private static final EnumSet<RenderGameOverlayEvent.ElementType> VANILLA_RETURN_TRANSFORMED_TYPES =
			EnumSet.noneOf(RenderGameOverlayEvent.ElementType.class);
	/**
	 * Prewarm progress; set to the maximum once the stencil is confirmed, so later ticks return at
	 * once.
	 */
	private static int stencilPrewarmAttempts;
	private static int stencilPrewarmRetryTicks;

	private IceeCombatBarOverlay() {
	}

	/**
	 * Runs at the end of each client tick until the stencil is on or the attempt limit is reached,
	 * so the cooldown and preview masks usually find it ready. With a limit of 4 and a 20-tick
	 * wait, a render target that never reports stencil enabled gets four tries spread over roughly
	 * sixty ticks and is then left alone; an exception counts as a failed try.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void prewarmBattleHudStencil(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || stencilPrewarmAttempts >= MAX_STENCIL_PREWARM_ATTEMPTS)
			return;
		if (stencilPrewarmRetryTicks > 0) {
			stencilPrewarmRetryTicks--;
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.func_147110_a() == null)
			return;
		// Already enabled elsewhere: mark done without spending an attempt.
		if (mc.func_147110_a().isStencilEnabled()) {
			stencilPrewarmAttempts = MAX_STENCIL_PREWARM_ATTEMPTS;
			return;
		}
		// Counted before the call, so an exception still uses up an attempt.
		stencilPrewarmAttempts++;
		try {
			mc.func_147110_a().enableStencil();
			if (mc.func_147110_a().isStencilEnabled())
				stencilPrewarmAttempts = MAX_STENCIL_PREWARM_ATTEMPTS;
			else
				stencilPrewarmRetryTicks = STENCIL_PREWARM_RETRY_TICKS;
		} catch (Exception e) {
			stencilPrewarmRetryTicks = STENCIL_PREWARM_RETRY_TICKS;
		}
	}

	/**
	 * Drops the Susanoo fill and lifecycle state so a stale bar does not carry over into the next
	 * session.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clearSusanooHudOnLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		resetSusanooHudState();
	}

	/**
	 * Respawn clears the same Susanoo state, so the bar restarts from scratch for the new player
	 * entity.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clearSusanooHudOnRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		resetSusanooHudState();
	}

	/**
	 * Only worlds for which func_201670_d is true reset the state; null events or worlds are
	 * ignored.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clearSusanooHudOnWorldUnload(WorldEvent.Unload event) {
		if (event != null && event.getWorld() != null && event.getWorld().func_201670_d())
			resetSusanooHudState();
	}

	/**
	 * Handles every Pre overlay element. The HOTBAR element is the single hook that draws the
	 * whole battle HUD, while the hotbar and the lower vanilla elements are either canceled while
	 * IceeHudAnimationState says to suppress them, or shifted by the return animation. Combat mode
	 * is passed to the animation state before the player check, so it is updated even when no
	 * player exists.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void replaceVanillaHud(RenderGameOverlayEvent.Pre event) {
		boolean combatMode = IceeMenuClientState.isCombatModeActive();
		IceeHudAnimationState.setCombatModeActive(combatMode);
		boolean renderCombatHud = IceeHudAnimationState.shouldRenderCombatHud();
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null)
			return;
		RenderGameOverlayEvent.ElementType type = event.getType();
		if (type == RenderGameOverlayEvent.ElementType.HOTBAR) {
			// The exit ghost is drawn before the battle HUD; both are skipped while field_74319_N
			// is true.
			if (!mc.field_71474_y.field_74319_N)
				renderVanillaHotbarExitGhost(event.getMatrixStack(), mc, event.getWindow());
			if (renderCombatHud) {
				// A null layout skips the battle HUD for this frame, while cancelling and the
				// return animation below still apply.
				BattleHudLayout layout = BattleHudLayout.get(mc);
				if (layout != null && !mc.field_71474_y.field_74319_N)
					renderBattleHud(event.getMatrixStack(), mc, event.getWindow(), layout);
			}
			// Cancelling and animating are exclusive, so a canceled element never records a type
			// that the Post handler would then pop.
			if (IceeHudAnimationState.shouldSuppressVanillaHud()) {
				event.setCanceled(true);
			} else {
				applyVanillaHudReturnAnimation(event.getMatrixStack(), type);
			}
			return;
		}
		if (isVanillaLowerHudElement(type)) {
			if (IceeHudAnimationState.shouldSuppressVanillaHud())
				event.setCanceled(true);
			else
				applyVanillaHudReturnAnimation(event.getMatrixStack(), type);
		}
	}

	/**
	 * Undoes the matrix change applyVanillaHudReturnAnimation made for this element type and
	 * resets blend state; types not in the set return untouched, so elements that were never
	 * shifted are never popped.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void restoreVanillaHudReturnAnimation(RenderGameOverlayEvent.Post event) {
		RenderGameOverlayEvent.ElementType type = event.getType();
		if (!VANILLA_RETURN_TRANSFORMED_TYPES.remove(type))
			return;
		event.getMatrixStack().func_227865_b_();
		restoreHudBlendState();
	}

	/**
	 * The vanilla elements that are hidden or animated together with the hotbar; any other element
	 * type passes through replaceVanillaHud unchanged.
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
	 * Opens a matrix level and shifts it on Y by the animation's vanilla return offset; recording
	 * the type is what makes the Post handler close that level after the element draws.
	 */
	private static void applyVanillaHudReturnAnimation(MatrixStack ms, RenderGameOverlayEvent.ElementType type) {
		if (!IceeHudAnimationState.shouldAnimateVanillaHudReturn())
			return;
		ms.func_227860_a_();
		ms.func_227861_a_(0.0, IceeHudAnimationState.getVanillaHudReturnOffsetY(), 0.0);
		VANILLA_RETURN_TRANSFORMED_TYPES.add(type);
	}

	/**
	 * Draws a fading copy of the vanilla hotbar from widgets.png while the HUD switches over. The
	 * strip is centered (91 is half of its 182 width), and the selection frame sits one pixel up
	 * and left of slot field_70461_c at 20 pixels per slot: on a 400-wide window with slot 3, x is
	 * 109 and the frame x is 168.
	 */
	private static void renderVanillaHotbarExitGhost(MatrixStack ms, Minecraft mc, MainWindow window) {
		if (!IceeHudAnimationState.shouldRenderVanillaHudExitGhost() || mc.field_71439_g == null)
			return;
		double alpha = IceeHudAnimationState.getVanillaHudGhostAlpha();
		// A nearly invisible ghost is skipped entirely.
		if (alpha <= 0.01)
			return;
		int x = window.func_198107_o() / 2 - 91;
		int y = window.func_198087_p() - VANILLA_HOTBAR_HEIGHT;
		int selectedX = x - 1 + mc.field_71439_g.field_71071_by.field_70461_c * 20;
		int selectedY = y - 1;
		ms.func_227860_a_();
		ms.func_227861_a_(0.0, IceeHudAnimationState.getVanillaHudGhostOffsetY(), 0.0);
		mc.func_110434_K().func_110577_a(VANILLA_WIDGETS);
		restoreHudBlendState();
		blitWithOpacity(ms, x, y, VANILLA_HOTBAR_WIDTH, VANILLA_HOTBAR_HEIGHT, 0.0f, 0.0f, VANILLA_HOTBAR_WIDTH, VANILLA_HOTBAR_HEIGHT, 256, 256, (float) alpha);
		// The selection frame comes from v = 22 of the same texture and is drawn at 85% of the
		// strip's opacity.
		blitWithOpacity(ms, selectedX, selectedY, VANILLA_SELECTED_WIDTH, VANILLA_SELECTED_HEIGHT, 0.0f, 22.0f, VANILLA_SELECTED_WIDTH, VANILLA_SELECTED_HEIGHT, 256, 256, (float) (alpha * 0.85));
		ms.func_227865_b_();
		restoreHudBlendState();
	}

	/**
	 * Draws the HUD in three design layers with the player preview and slot icons between them, so
	 * the preview sits over the interior background but under the front frame, and labels and
	 * cooldowns end up above the icons. Each layer resets blend state first because the passes in
	 * between change render state; the preview, for one, ends by disabling the depth test. Depth
	 * testing is left on and blending off for whatever draws next.
	 */
	private static void renderBattleHud(MatrixStack ms, Minecraft mc, MainWindow window, BattleHudLayout layout) {
		HudTransform transform = new HudTransform(window, layout);
		PlayerEntity player = mc.field_71439_g;
		// Open-animation offset shared by all layers and the preview, so every part slides
		// together.
		IceeHudAnimationState.Offset hudOffset = IceeHudAnimationState.getHudOpenOffset();

		restoreHudBlendState();
		renderDesignLayer(ms, transform, hudOffset, () -> {
			renderSprite(ms, layout.sprite("character_interior_background"));
			renderSprite(ms, layout.sprite("character_exterior_behind_preview"));
		});
		renderCharacterPreview(mc, window, transform, layout, hudOffset);

		restoreHudBlendState();
		renderDesignLayer(ms, transform, hudOffset, () -> {
			renderSprite(ms, layout.sprite("character_exterior_front"));
			renderBars(ms, layout, player);
			renderCombatModifierIndicators(ms, layout, player);
			renderHotbarBackgrounds(ms, layout);
		});

		renderHotbarIcons(ms, mc, transform, layout, hudOffset);

		restoreHudBlendState();
		renderDesignLayer(ms, transform, hudOffset, () -> {
			renderHotbarLabelsAndCooldowns(ms, layout);
			renderJutsuBurnoutIndicator(ms);
		});

		RenderSystem.enableDepthTest();
		RenderSystem.disableBlend();
	}

	/**
	 * Reads health and chakra, floors both maxima at 1 so the fill ratios never divide by zero,
	 * and feeds the targets into the smoothed fills. The text shows the real values while the fill
	 * shows the eased one, and the health texture is picked from the real ratio. Susanoo is drawn
	 * last with its own lifecycle.
	 */
	private static void renderBars(MatrixStack ms, BattleHudLayout layout, PlayerEntity player) {
		double health = player.func_110143_aJ();
		double maxHealth = Math.max(1, player.func_110138_aP());
		double chakra = getCurrentChakra(player);
		double maxChakra = Math.max(1, getMaxChakra(player));
		// Health also goes to the animation state, which produces the shake offset passed to the
		// health bar below.
		IceeHudAnimationState.updateHealth(health);
		double visualHealth = updateDisplayedValue(HEALTH_FILL, health, maxHealth);
		double visualChakra = updateDisplayedValue(CHAKRA_FILL, chakra, maxChakra);
		// True only when the red pill item exists and the func_185141_a check on the player's
		// func_184811_cZ passes for it; it recolors the chakra fill and glow.
		boolean redPillActive = ChakraPillItems.RED_CHAKRA_PILL != null && player.func_184811_cZ().func_185141_a(ChakraPillItems.RED_CHAKRA_PILL);

		renderBar(ms, layout, layout.bars.health, visualHealth, maxHealth, formatValue(health, maxHealth),
				IceeHudAnimationState.getHealthShakeOffset(), getHealthFillTexture(health, maxHealth), false, false);
		renderBar(ms, layout, layout.bars.chakra, visualChakra, maxChakra, formatValue(chakra, maxChakra),
				IceeHudAnimationState.getChakraPillShakeOffset(isConsumingChakraPill(player)), null, true, redPillActive);
		renderSusanooBar(ms, layout, player);
	}

	/**
	 * Draws the Susanoo bar only for a renderable snapshot; otherwise it clears the bar state so
	 * the next appearance starts fresh. The whole group is scaled by bar.scale around the bottom
	 * center of its combined box: with center 100, bottom 50 and scale 0.8, a point at x = 120
	 * lands at 100 + 0.8 × 20 = 116 while the bottom edge stays in place. The fill is tinted with
	 * the snapshot's color.
	 */
	private static void renderSusanooBar(MatrixStack ms, BattleHudLayout layout, PlayerEntity player) {
		PlayerSusanooVisualState.Snapshot snapshot = player instanceof AbstractClientPlayerEntity
				? PlayerSusanooVisualState.get((AbstractClientPlayerEntity) player) : null;
		if (!isRenderableSusanooSnapshot(snapshot)) {
			resetSusanooHudState();
			return;
		}

		double currentDurability = snapshot.getCurrentDurability();
		double maxDurability = snapshot.getMaxDurability();
		// A changed entity, stage or activation tick resets the eased fill, so it snaps to the new
		// durability instead of sliding from the previous one.
		if (SUSANOO_LIFECYCLE.isNewPresentation(snapshot))
			SUSANOO_FILL.reset();
		SUSANOO_LIFECYCLE.remember(snapshot);
		double visualDurability = updateDisplayedValue(SUSANOO_FILL, currentDurability, maxDurability);
		BattleHudLayout.Bar bar = layout.bars.susanoo;
		BattleHudLayout.Sprite background = layout.sprite(bar.background);
		BattleHudLayout.Sprite fill = layout.sprite(bar.fill);
		BattleHudLayout.Sprite frame = layout.sprite(bar.frame);
		BattleHudLayout.TextMarker label = layout.marker(bar.labelMarker);
		BattleHudLayout.TextMarker value = layout.marker(bar.valueMarker);
		double groupCenterX = susanooGroupCenterX(background, fill, frame, label, value);
		double groupBottomY = frame.y + frame.height;

		// The finally block keeps the matrix level balanced even if a draw throws.
		ms.func_227860_a_();
		try {
			ms.func_227861_a_(groupCenterX, groupBottomY, 0.0);
			ms.func_227862_a_((float) bar.scale, (float) bar.scale, 1.0f);
			ms.func_227861_a_(-groupCenterX, -groupBottomY, 0.0);
			renderSprite(ms, background);
			renderTintedFillSprite(ms, fill, visualDurability, maxDurability, snapshot.getColor().getPackedRgb());
			renderSprite(ms, frame);
			renderBarLabel(ms, label, "SUSANOO");
			// No frame is passed, so the value sits at its marker instead of being pushed right of
			// the frame.
			renderValue(ms, value, null, formatSusanooValue(currentDurability, maxDurability), 0, 0);
		} finally {
			ms.func_227865_b_();
		}
	}

	/**
	 * Horizontal center of the smallest box covering the three sprites and both markers; with
	 * lefts of 10 and 20 and rights of 110 and 130, it is (10 + 130) / 2 = 70.
	 */
	private static double susanooGroupCenterX(BattleHudLayout.Sprite background, BattleHudLayout.Sprite fill,
								 BattleHudLayout.Sprite frame, BattleHudLayout.TextMarker label, BattleHudLayout.TextMarker value) {
		int left = Math.min(Math.min(background.x, fill.x), Math.min(frame.x, Math.min(label.x, value.x)));
		int right = Math.max(Math.max(background.x + background.width, fill.x + fill.width),
				Math.max(frame.x + frame.width, Math.max(label.x + label.width, value.x + value.width)));
		return ((double) left + right) * 0.5;
	}

	/**
	 * Rejects null, dismissing, non-finite, zero or overfull durability, which also keeps the fill
	 * ratio inside 0..1 and free of NaN.
	 */
	private static boolean isRenderableSusanooSnapshot(PlayerSusanooVisualState.Snapshot snapshot) {
		if (snapshot == null || snapshot.isDismissing())
			return false;
		double current = snapshot.getCurrentDurability();
		double max = snapshot.getMaxDurability();
		return Double.isFinite(current) && Double.isFinite(max) && current > 0.0 && max > 0.0 && current <= max;
	}

	private static void resetSusanooHudState() {
		SUSANOO_FILL.reset();
		SUSANOO_LIFECYCLE.clear();
	}

	/**
	 * Identity of the last Susanoo shown: entity id, stage and activation tick. After clear,
	 * active is false, so any snapshot counts as new.
	 */
	private static final class SusanooHudLifecycleState {
		private boolean active;
		private int entityId;
		private int stage;
		private long activationGameTick;

		private boolean isNewPresentation(PlayerSusanooVisualState.Snapshot snapshot) {
			return !active || entityId != snapshot.getEntityId() || stage != snapshot.getStage()
					|| activationGameTick != snapshot.getActivationGameTick();
		}

		private void remember(PlayerSusanooVisualState.Snapshot snapshot) {
			active = true;
			entityId = snapshot.getEntityId();
			stage = snapshot.getStage();
			activationGameTick = snapshot.getActivationGameTick();
		}

		private void clear() {
			active = false;
			entityId = 0;
			stage = 0;
			activationGameTick = 0L;
		}
	}

	/**
	 * Centers the label in the marker box at SUSANOO_LABEL_SCALE; an odd leftover width rounds x
	 * down by integer division. A null marker or a null or empty label draws nothing.
	 */
	private static void renderBarLabel(MatrixStack ms, BattleHudLayout.TextMarker marker, String label) {
		if (marker == null || label == null || label.isEmpty())
			return;
		int y = IceeFont.drawYForVisualCenter(marker.y + marker.height / 2.0f, SUSANOO_LABEL_SCALE);
		int x = marker.x + (marker.width - IceeFont.width(label, SUSANOO_LABEL_SCALE)) / 2;
		IceeFont.drawStringWithOutline(ms, label, x, y, SUSANOO_LABEL_SCALE, VALUE_TEXT, TEXT_OUTLINE);
	}

	/**
	 * True while func_184587_cr holds and the item from func_184607_cu is one of the two chakra
	 * pills; it drives the chakra bar's shake offset.
	 */
	private static boolean isConsumingChakraPill(PlayerEntity player) {
		if (player == null || !player.func_184587_cr())
			return false;
		Item activeItem = player.func_184607_cu().func_77973_b();
		return activeItem == ChakraPillItems.BROWN_CHAKRA_PILL || activeItem == ChakraPillItems.RED_CHAKRA_PILL;
	}

	/**
	 * Draws background, fill, optional chakra glow, frame and then value text, all shifted by the
	 * same rounded shake offset so the parts move as one. A null fillTextureOverride keeps the
	 * fill sprite's own texture.
	 */
	private static void renderBar(MatrixStack ms, BattleHudLayout layout, BattleHudLayout.Bar bar, double value,
								  double max, String valueText, IceeHudAnimationState.Offset offset,
								  ResourceLocation fillTextureOverride, boolean chakraBar, boolean redPillActive) {
		BattleHudLayout.Sprite background = layout.sprite(bar.background);
		BattleHudLayout.Sprite fill = layout.sprite(bar.fill);
		BattleHudLayout.Sprite frame = layout.sprite(bar.frame);
		int xOffset = offset == null ? 0 : offset.roundedX();
		int yOffset = offset == null ? 0 : offset.roundedY();
		renderSpriteAtOffset(ms, background, xOffset, yOffset);
		renderFillSprite(ms, fill, value, max, xOffset, yOffset, fillTextureOverride, redPillActive);
		if (chakraBar)
			renderChakraSaturationGlow(ms, fill, value, max, xOffset, yOffset, redPillActive);
		renderSpriteAtOffset(ms, frame, xOffset, yOffset);
		renderValue(ms, layout.marker(bar.valueMarker), frame, valueText, xOffset, yOffset);
	}

	/**
	 * Layers three translucent rectangles over the filled part of the chakra bar, reaching 2 and 1
	 * units outward, while chakra saturation is active. Strength is (0.38 + 0.62 × intensity)
	 * times a pulse between 0.88 and 1.0 with a two-second period. At full intensity and peak
	 * pulse the alphas are 34, 42 and 28; at zero intensity and peak they are 13, 16 and 11. The
	 * red-pill colors replace the normal set.
	 */
	private static void renderChakraSaturationGlow(MatrixStack ms, BattleHudLayout.Sprite fill, double value, double max,
								   int xOffset, int yOffset, boolean redPillActive) {
		if (fill == null || !ChakraSaturationClientPacketHandler.isActive())
			return;
		double fillRatio = max <= 0.0 ? 0.0 : clamp(value / max, 0.0, 1.0);
		// Rounded up, so any positive fill gets at least a one-unit glow.
		int fillWidth = (int) Math.ceil(fill.width * fillRatio);
		if (fillWidth <= 0)
			return;
		double remainingIntensity = ChakraSaturationClientPacketHandler.getIntensity();
		double pulse = 0.88 + 0.12 * Math.sin((System.nanoTime() / 1_000_000_000.0) * Math.PI);
		double glowStrength = (0.38 + remainingIntensity * 0.62) * pulse;
		int x = fill.x + xOffset;
		int y = fill.y + yOffset;
		int right = x + Math.min(fill.width, fillWidth);
		int bottom = y + fill.height;
		restoreHudBlendState();
		try {
			int outerGlow = redPillActive ? RED_PILL_OUTER_GLOW : CHAKRA_SATURATION_OUTER_GLOW;
			int middleGlow = redPillActive ? RED_PILL_MIDDLE_GLOW : CHAKRA_SATURATION_MIDDLE_GLOW;
			int innerGlow = redPillActive ? RED_PILL_INNER_GLOW : CHAKRA_SATURATION_INNER_GLOW;
			AbstractGui.func_238467_a_(ms, x - 2, y - 2, right + 2, bottom + 2,
					withAlpha(outerGlow, (int) Math.round(34.0 * glowStrength)));
			AbstractGui.func_238467_a_(ms, x - 1, y - 1, right + 1, bottom + 1,
					withAlpha(middleGlow, (int) Math.round(42.0 * glowStrength)));
			AbstractGui.func_238467_a_(ms, x, y, right, bottom,
					withAlpha(innerGlow, (int) Math.round(28.0 * glowStrength)));
		} finally {
			restoreHudBlendState();
		}
	}

	/**
	 * Clamps alpha to 0..255 and puts it in the top byte, discarding any alpha the color already
	 * had: withAlpha(0x35BCFF, 300) gives 0xFF35BCFF.
	 */
	private static int withAlpha(int rgb, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
	}

	/**
	 * Draws the value vertically centered on the marker. With a frame, x is pushed to at least
	 * VALUE_MIN_GAP past the frame's right edge: a marker x of 200 with a frame at x 50 and width
	 * 160 gives x = 216.
	 */
	private static void renderValue(MatrixStack ms, BattleHudLayout.TextMarker marker, BattleHudLayout.Sprite frame,
									String value, int xOffset, int yOffset) {
		if (marker == null)
			return;
		int markerX = marker.x + xOffset;
		int x = frame == null ? markerX : Math.max(markerX, frame.x + xOffset + frame.width + VALUE_MIN_GAP);
		int y = IceeFont.drawYForVisualCenter(marker.y + yOffset + marker.height / 2.0f, VALUE_TEXT_SCALE);
		IceeFont.drawString(ms, value, x, y, VALUE_TEXT_SCALE, VALUE_TEXT);
	}

	/**
	 * Each slot background gets its own slot animation offset on top of the layer's HUD offset.
	 */
	private static void renderHotbarBackgrounds(MatrixStack ms, BattleHudLayout layout) {
		for (BattleHudLayout.Slot slot : layout.slots) {
			IceeHudAnimationState.Offset offset = IceeHudAnimationState.getSlotOffset(slot.index);
			renderSpriteAt(ms, layout.sprite(slot.sprite), slot.x + offset.roundedX(), slot.y + offset.roundedY(), slot.width, slot.height);
		}
	}

	/**
	 * Icons are drawn in a design layer with a zero offset, and the HUD offset is rounded and
	 * added to the coordinates together with the slot offset. Icon size is the slot's shorter side
	 * minus twice the inset, at least 8, and is centered in the slot: a 40×36 slot with inset 4
	 * gives a 28-unit icon with margins of 6 across and 4 down.
	 */
	private static void renderHotbarIcons(MatrixStack ms, Minecraft mc, HudTransform transform, BattleHudLayout layout,
								IceeHudAnimationState.Offset hudOffset) {
		// Without a menu snapshot there are no slot assignments to draw.
		if (!IceeMenuClientState.hasSnapshot())
			return;
		renderDesignLayer(ms, transform, () -> {
			for (BattleHudLayout.Slot slot : layout.slots) {
				JutsuRequirement requirement = getAssignedRequirement(slot.index);
				if (requirement == null)
					continue;
				int iconSize = Math.max(8, Math.min(slot.width, slot.height) - slot.iconInset * 2);
				IceeHudAnimationState.Offset slotOffset = IceeHudAnimationState.getSlotOffset(slot.index);
				int iconX = slot.x + (slot.width - iconSize) / 2 + hudOffset.roundedX() + slotOffset.roundedX();
				int iconY = slot.y + (slot.height - iconSize) / 2 + hudOffset.roundedY() + slotOffset.roundedY();
				renderIcon(ms, requirement, iconX, iconY, iconSize);
			}
		});
	}

	/**
	 * Maps a slot to its registered requirement. An empty id means an empty slot and yields null,
	 * while an id missing from the registry throws IllegalStateException, which propagates out of
	 * the render call.
	 */
	private static JutsuRequirement getAssignedRequirement(int slot) {
		if (!IceeMenuClientState.hasSnapshot())
			return null;
		String requirementId = IceeMenuClientState.getActiveCombatSlot(slot);
		if (requirementId.isEmpty())
			return null;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException("Combat slot " + slot + " points to unregistered jutsu requirement id: " + requirementId);
		return requirement;
	}

	/**
	 * For each slot with a snapshot, draws the cooldown darkening, the clone badge and the flame
	 * badge, then either the sealed chains or the cooldown seconds. The slot number label is
	 * always drawn last, on top.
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
			if (hasSnapshot) {
				if (CombatControlClientState.getSealedSlotRemainingTicks(slot.index) > 0)
					renderSealedSlot(ms, slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
				else
					renderCooldownText(ms, slot.index, slot.x + xOffset, slot.y + yOffset, slot.width, slot.height);
			}
			IceeFont.drawStringWithOutline(ms, String.valueOf(slot.index), slot.labelX + xOffset, slot.labelY + yOffset, SLOT_LABEL_SCALE, VALUE_TEXT, TEXT_OUTLINE);
		}
	}

	/**
	 * Darkens the slot, draws the chains animation with an age of field_70173_aa plus the partial
	 * tick (0 without a player), and adds a seconds badge in the lower right. Ticks become whole
	 * seconds rounded up: 21 ticks shows 2s and 20 ticks shows 1s.
	 */
	private static void renderSealedSlot(MatrixStack ms, int slot, int x, int y, int width, int height) {
		int remaining = CombatControlClientState.getSealedSlotRemainingTicks(slot);
		if (remaining <= 0)
			return;
		restoreHudBlendState();
		AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, 0x6605070A);
		Minecraft mc = Minecraft.func_71410_x();
		float age = mc.field_71439_g == null ? 0.0f : mc.field_71439_g.field_70173_aa + mc.func_184121_ak();
		UzumakiChainsSlotRenderer.render(ms, x, y, width, height, slot, remaining, age);
		restoreHudBlendState();
		String label = ((remaining + 19) / 20) + "s";
		float scale = SHADOW_CLONE_BADGE_SCALE;
		int badgeWidth = IceeFont.width(label, scale) + 6;
		int badgeX = x + width - badgeWidth - 5;
		int badgeY = y + height - 15;
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + 11, 0xD905070A);
		IceeFont.drawCentered(ms, label, badgeX + badgeWidth / 2, IceeFont.drawYForVisualCenter(badgeY + 5.5f, scale), scale, 0xFFFFD685);
	}

	/**
	 * Draws the clone badge over the slot's top-right corner, 3 units past the right edge and 5
	 * above the top, at least 22 units wide; a ready state also tints the whole slot.
	 */
	private static void renderShadowCloneSlotState(MatrixStack ms, int slot, int x, int y, int width, int height) {
		ShadowCloneHudState state = getShadowCloneHudState(slot);
		if (state == null || state.label.isEmpty())
			return;
		restoreHudBlendState();
		if (state.ready)
			AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, SHADOW_CLONE_READY_FILL);
		int badgeWidth = Math.max(22, IceeFont.width(state.label, SHADOW_CLONE_BADGE_SCALE) + 8);
		int badgeHeight = 11;
		int badgeX = x + width - badgeWidth + 3;
		int badgeY = y - 5;
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, state.color);
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, 0x55FFFFFF);
		AbstractGui.func_238467_a_(ms, badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, 0x88000000);
		IceeFont.drawCentered(ms, state.label, badgeX + badgeWidth / 2, IceeFont.drawYForVisualCenter(badgeY + badgeHeight / 2.0f, SHADOW_CLONE_BADGE_SCALE), SHADOW_CLONE_BADGE_SCALE, SHADOW_CLONE_BADGE_TEXT);
	}

	/**
	 * Shows the remaining flame charges as an xN badge at the same corner as the clone badge, only
	 * for the flame-control jutsu while it is armed and has charges left.
	 */
	private static void renderInfernoSwordChargeState(MatrixStack ms, int slot, int x, int y, int width, int height) {
		JutsuRequirement requirement = getAssignedRequirement(slot);
		Minecraft mc = Minecraft.func_71410_x();
		if (requirement == null || !"sasuke_uchiha_flame_control".equals(requirement.getId())
				|| mc == null || mc.field_71439_g == null || !InfernoSwordFlameControlSystem.isArmed(mc.field_71439_g))
			return;
		int remaining = InfernoSwordFlameControlSystem.getRemainingCharges(mc.field_71439_g);
		if (remaining <= 0)
			return;
		String label = "x" + remaining;
		int badgeWidth = Math.max(20, IceeFont.width(label, INFERNO_CHARGE_BADGE_SCALE) + 8);
		int badgeHeight = 11;
		int badgeX = x + width - badgeWidth + 3;
		int badgeY = y - 5;
		restoreHudBlendState();
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, INFERNO_CHARGE_BADGE);
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + 2, badgeY + badgeHeight, INFERNO_CHARGE_ACCENT);
		AbstractGui.func_238467_a_(ms, badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, 0x668F5AC7);
		IceeFont.drawCentered(ms, label, badgeX + badgeWidth / 2 + 1, IceeFont.drawYForVisualCenter(badgeY + badgeHeight / 2.0f, INFERNO_CHARGE_BADGE_SCALE), INFERNO_CHARGE_BADGE_SCALE, INFERNO_CHARGE_TEXT);
	}

	/**
	 * Draws the burnout panel: the blocked sprite and a glow border during a recent blocked pulse,
	 * otherwise the cooldown or ready sprite. Pips show up to two free casts. The bar fills as the
	 * burnout elapses, with progress = 1 − remaining / max(remaining, total): 30 of 120 ticks left
	 * gives 0.75 and a fill width of round(103 × 0.75) = 77. A remaining value above the total
	 * gives 0, and no burnout gives a full bar reading READY.
	 */
	private static void renderJutsuBurnoutIndicator(MatrixStack ms) {
		int remaining = IceeMenuClientState.getJutsuBurnoutRemainingTicks();
		int total = IceeMenuClientState.getJutsuBurnoutTotalTicks();
		int freeCasts = IceeMenuClientState.getJutsuBurnoutFreeCastsRemaining();
		int delay = IceeMenuClientState.getJutsuBurnoutDelayTicks();
		boolean flashing = IceeMenuClientState.getJutsuBurnoutBlockedPulseElapsedMs() < BURNOUT_FLASH_MS;

		restoreHudBlendState();
		String panelSprite = flashing ? "jutsu_burnout/panel_blocked.png"
				: (remaining > 0 ? "jutsu_burnout/panel_cooldown.png" : "jutsu_burnout/panel_ready.png");
		ShinobiUi.drawSprite(ms, panelSprite, BURNOUT_X, BURNOUT_Y, BURNOUT_W, BURNOUT_H, 188, 59);
		if (flashing) {
			ShinobiUi.drawGlowBorder(ms, BURNOUT_X, BURNOUT_Y, BURNOUT_W, BURNOUT_H, 0xFFBA3434, 3);
		}

		renderBurnoutPips(ms, BURNOUT_X + 13, BURNOUT_Y + 35, freeCasts);

		int barX = BURNOUT_X + 66;
		int barY = BURNOUT_Y + 32;
		int barW = 105;
		int barH = 14;
		double progress = remaining > 0 && total > 0 ? 1.0 - clamp((double) remaining / Math.max(remaining, total), 0.0, 1.0) : 1.0;
		ShinobiUi.drawSprite(ms, "jutsu_burnout/cooldown_bar_track.png", barX, barY, barW, barH, 105, 14);
		int fillWidth = (int) Math.round(103.0 * progress);
		if (fillWidth > 0) {
			int barColor = getBurnoutBarColor(remaining, delay);
			ShinobiUi.drawSprite(ms, "jutsu_burnout/cooldown_bar_fill.png", barX + 1, barY + 1, fillWidth, 12, 103, 12, barColor);
		}

		String value = remaining > 0 ? formatBurnoutTime(remaining) : "READY";
		int valueColor = remaining > 0 ? VALUE_TEXT : 0xFF34BA48;
		drawCenteredWithOutline(ms, value, barX + barW / 2, IceeFont.drawYForVisualCenter(barY + barH / 2.0f, BURNOUT_VALUE_SCALE), BURNOUT_VALUE_SCALE, valueColor, TEXT_OUTLINE);
	}

	/**
	 * Two pip sprites 25 units apart; freeCasts is clamped to 0..2, so 5 fills both pips and a
	 * negative count fills none.
	 */
	private static void renderBurnoutPips(MatrixStack ms, int x, int y, int freeCasts) {
		int clampedFree = Math.max(0, Math.min(2, freeCasts));
		for (int index = 0; index < 2; index++) {
			int pipX = x + index * 25;
			String sprite = index < clampedFree ? "jutsu_burnout/pip_filled.png" : "jutsu_burnout/pip_empty.png";
			ShinobiUi.drawSprite(ms, sprite, pipX, y, 19, 10, 19, 10);
		}
	}

	/**
	 * Reads the three modifier percents from StatusController and draws a badge for each one that
	 * clears the display threshold.
	 */
	private static void renderCombatModifierIndicators(MatrixStack ms, BattleHudLayout layout, PlayerEntity player) {
		if (player == null)
			return;
		double defense = StatusController.getCombatDefenseModifierPercent(player);
		double strength = StatusController.getCombatStrengthModifierPercent(player);
		double speed = StatusController.getCombatSpeedModifierPercent(player);
		renderCombatModifierIndicator(ms, layout, "defense", defense);
		renderCombatModifierIndicator(ms, layout, "strength", strength);
		renderCombatModifierIndicator(ms, layout, "speed", speed);
	}

	/**
	 * Picks the sprite named buff_<modifier>_up for positive values or buff_<modifier>_down
	 * otherwise, tints it with BUFF_TINT or DEBUFF_TINT, and writes the rounded percent centered
	 * 10 units above it. Defense text is moved by DEFENSE_MODIFIER_TEXT_X_OFFSET.
	 */
	private static void renderCombatModifierIndicator(MatrixStack ms, BattleHudLayout layout, String modifier, double percent) {
		if (Math.abs(percent) < COMBAT_MODIFIER_DISPLAY_THRESHOLD)
			return;
		boolean buff = percent > 0.0;
		BattleHudLayout.Sprite sprite = layout.sprite("buff_" + modifier + (buff ? "_up" : "_down"));

		int tint = buff ? BUFF_TINT : DEBUFF_TINT;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(sprite.texture);
		restoreHudBlendState();
		blitWithColor(ms, sprite.x, sprite.y, sprite.width, sprite.height, 0.0f, 0.0f,
				sprite.width, sprite.height, sprite.width, sprite.height, (float) sprite.opacity,
				colorComponent(tint, 16), colorComponent(tint, 8), colorComponent(tint, 0));

		String value = formatCombatModifierPercent(percent);
		int textX = sprite.x + sprite.width / 2 - IceeFont.width(value, COMBAT_MODIFIER_TEXT_SCALE) / 2
				+ ("defense".equals(modifier) ? DEFENSE_MODIFIER_TEXT_X_OFFSET : 0);
		IceeFont.drawStringWithOutline(ms, value, textX, sprite.y - 10, COMBAT_MODIFIER_TEXT_SCALE, tint, TEXT_OUTLINE);
	}

	/**
	 * Rounds the magnitude half up and keeps the sign, so −2.5 becomes −3 rather than Math.round's
	 * −2. Nonzero results carry an explicit sign, as in +12% or -3%, and values that round to zero
	 * print 0%.
	 */
	private static String formatCombatModifierPercent(double percent) {
		long rounded = percent < 0.0 ? -Math.round(-percent) : Math.round(percent);
		return rounded == 0L ? "0%" : String.format(Locale.ROOT, "%+d%%", rounded);
	}

	/**
	 * Extracts one 8-bit channel as a value in 0..1: BUFF_TINT with a shift of 16 gives 0x40 / 255
	 * ≈ 0.25.
	 */
	private static float colorComponent(int color, int shift) {
		return ((color >> shift) & 0xFF) / 255.0f;
	}

	/**
	 * Bar tint while burnout runs: the first color once the delay reaches 40 ticks, the second
	 * below that, and VALUE_TEXT when nothing remains.
	 */
	private static int getBurnoutBarColor(int remaining, int delay) {
		if (remaining <= 0)
			return VALUE_TEXT;
		return delay >= 40 ? 0xFFBA3434 : 0xFFE86800;
	}

	/**
	 * Converts ticks to tenths of a second, rounded up and at least one tenth: 37 ticks gives
	 * ceil(18.5) = 19, shown as 1.9s, and 0 ticks shows 0.1s.
	 */
	private static String formatBurnoutTime(int ticks) {
		int tenths = Math.max(1, (int) Math.ceil(Math.max(0, ticks) / 2.0));
		return (tenths / 10) + "." + (tenths % 10) + "s";
	}

	/**
	 * Centers by subtracting half the scaled width; integer division truncates for odd widths.
	 */
	private static void drawCenteredWithOutline(MatrixStack ms, String text, int centerX, int y, float scale, int fillColor, int outlineColor) {
		IceeFont.drawStringWithOutline(ms, text, centerX - IceeFont.width(text, scale) / 2, y, scale, fillColor, outlineColor);
	}

	/**
	 * Label, badge color and whether the slot gets the ready tint; a null label is stored as
	 * empty, which renderShadowCloneSlotState skips.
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

	/**
	 * With no living clones nearby, a held slot shows a charge count: held milliseconds / 50 gives
	 * ticks, adding one clone per 8 ticks, clamped to 1..10, so a 400 ms hold shows x2. With
	 * clones present, any mature clone shows RDY only once the slot cooldown is over and shows no
	 * badge otherwise. If none are mature, the badge counts seconds until the soonest reaches 200
	 * of field_70173_aa: at 150, 50 ticks remain and the badge reads 3s.
	 */
	private static ShadowCloneHudState getShadowCloneHudState(int slot) {
		JutsuRequirement requirement = getAssignedRequirement(slot);
		if (requirement == null || !"naruto_uzumaki_multi_shadow_clone".equals(requirement.getId()))
			return null;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71439_g.field_70170_p == null)
			return null;
		int cooldownRemaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
		List<ShadowCloneEntity> clones = getClientShadowClones(mc.field_71439_g);
		if (clones.isEmpty()) {
			if (!IceeHudAnimationState.isSlotHeld(slot))
				return null;
			int heldTicks = (int) (IceeHudAnimationState.getSlotHeldElapsedMs(slot) / 50L);
			int desired = 1 + heldTicks / Math.max(1, 8);
			desired = Math.max(1, Math.min(10, desired));
			return new ShadowCloneHudState("x" + desired, SHADOW_CLONE_CHARGE_BADGE, false);
		}
		int mature = 0;
		int soonestMatureTicks = 200;
		for (ShadowCloneEntity clone : clones) {
			if (clone.isMature())
				mature++;
			else
				soonestMatureTicks = Math.min(soonestMatureTicks, Math.max(0, 200 - clone.field_70173_aa));
		}
		// While cooling down a mature clone gives no badge, leaving the slot to the separately
		// drawn cooldown text.
		if (mature > 0)
			return cooldownRemaining <= 0 ? new ShadowCloneHudState("RDY", SHADOW_CLONE_READY_BADGE, true) : null;
		int seconds = Math.max(1, (int) Math.ceil(soonestMatureTicks / 20.0));
		return new ShadowCloneHudState(seconds + "s", SHADOW_CLONE_FORMING_BADGE, false);
	}

	/**
	 * Searches the player's world inside the player's func_174813_aQ box, grown by 128, 64 and
	 * 128, for ShadowCloneEntity instances that pass func_70089_S and whose owner UUID equals the
	 * player's func_110124_au.
	 */
	private static List<ShadowCloneEntity> getClientShadowClones(PlayerEntity player) {
		return player.field_70170_p.func_175647_a(ShadowCloneEntity.class,
				player.func_174813_aQ().func_72314_b(128.0, 64.0, 128.0),
				clone -> clone != null && clone.func_70089_S() && player.func_110124_au().equals(clone.getOwnerUUID()));
	}

	/**
	 * When the texture can't be drawn, falls back to the first character of the display name, or ?
	 * when the name is empty.
	 */
	private static void renderIcon(MatrixStack ms, JutsuRequirement requirement, int x, int y, int size) {
		if (renderTextureIcon(ms, IceeMenuClientState.getJutsuIconTexturePath(requirement), x, y, size))
			return;
		String shortName = requirement.getDisplayName().isEmpty() ? "?" : requirement.getDisplayName().substring(0, 1);
		IceeFont.drawCentered(ms, shortName, x + size / 2, IceeFont.drawYForVisualCenter(y + size / 2.0f, VALUE_TEXT_SCALE), VALUE_TEXT_SCALE, VALUE_TEXT);
	}

	/**
	 * Checks the texture by opening and closing it through func_195551_G; an IOException means no
	 * icon is drawn and false is returned. Only IOException is caught, so other failures
	 * propagate.
	 */
	private static boolean renderTextureIcon(MatrixStack ms, String texturePath, int x, int y, int size) {
		if (texturePath == null || texturePath.isEmpty())
			return false;
		ResourceLocation texture = new ResourceLocation("iceeramen", texturePath);
		try {
			Minecraft mc = Minecraft.func_71410_x();
			mc.func_195551_G().func_199002_a(texture).close();
			mc.func_110434_K().func_110577_a(texture);
			RenderSystem.color4f(1.0f, 1.0f, 1.0f, 1.0f);
			AbstractGui.func_238463_a_(ms, x, y, 0.0f, 0.0f, size, size, size, size);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Darkens the slot only while both the remaining and the total cooldown are positive; the
	 * darkening is drawn through the stencil written from the slot sprite.
	 */
	private static void renderCooldownOverlay(MatrixStack ms, BattleHudLayout.Sprite mask, int slot, int x, int y, int width, int height) {
		int remaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
		int total = IceeMenuClientState.getCombatCooldownTotalTicks(slot);
		if (remaining <= 0 || total <= 0)
			return;
		renderMaskedCooldownOverlay(ms, mask, x, y, width, height);
	}

	/**
	 * Shows whole seconds rounded up with a floor of 1: 25 ticks gives 2 and 3 ticks gives 1.
	 */
	private static void renderCooldownText(MatrixStack ms, int slot, int x, int y, int width, int height) {
		int remaining = IceeMenuClientState.getCombatCooldownRemainingTicks(slot);
		int total = IceeMenuClientState.getCombatCooldownTotalTicks(slot);
		if (remaining <= 0 || total <= 0)
			return;
		int seconds = Math.max(1, (int) Math.ceil(remaining / 20.0));
		IceeFont.drawCentered(ms, String.valueOf(seconds), x + width / 2, IceeFont.drawYForVisualCenter(y + height / 2.0f, VALUE_TEXT_SCALE), VALUE_TEXT_SCALE, VALUE_TEXT);
	}

	/**
	 * Fills the slot rectangle with translucent black under the stencil state that
	 * enableCooldownStencilMask writes from the mask sprite; if the stencil can't be enabled,
	 * nothing is drawn. Afterwards stencil writes are re-enabled and the stencil test is switched
	 * off so later draws are unaffected.
	 */
	private static void renderMaskedCooldownOverlay(MatrixStack ms, BattleHudLayout.Sprite mask, int x, int y, int width, int height) {
		if (mask == null || width <= 0 || height <= 0)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (!enableCooldownStencilMask(mc, ms, mask, x, y, width, height))
			return;
		restoreHudBlendState();
		AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, 0xAA000000);
		RenderSystem.stencilMask(0xFF);
		GL11.glDisable(2960);
		restoreHudBlendState();
	}

	/**
	 * Writes the mask sprite into a freshly cleared stencil buffer with color and depth writes off
	 * and an alpha-test threshold of 0.01, then sets stencilMask(0) so the buffer stays fixed and
	 * new stencil function and operation settings apply to the next draw. Returns false without
	 * touching GL state when the render target from func_147110_a is missing, stays without
	 * stencil, or throws.
	 */
	private static boolean enableCooldownStencilMask(Minecraft mc, MatrixStack ms, BattleHudLayout.Sprite mask, int x, int y, int width, int height) {
		try {
			if (mc == null || mc.func_147110_a() == null)
				return false;
			if (!mc.func_147110_a().isStencilEnabled())
				mc.func_147110_a().enableStencil();
			if (!mc.func_147110_a().isStencilEnabled())
				return false;
		} catch (Exception e) {
			return false;
		}
		// From here on the caller owns the stencil state and must undo it, as
		// renderMaskedCooldownOverlay does.
		GL11.glEnable(2960);
		RenderSystem.clearStencil(0);
		RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
		RenderSystem.stencilMask(0xFF);
		RenderSystem.stencilFunc(519, 1, 0xFF);
		RenderSystem.stencilOp(7680, 7680, 7681);
		RenderSystem.colorMask(false, false, false, false);
		RenderSystem.depthMask(false);
		RenderSystem.enableTexture();
		RenderSystem.enableAlphaTest();
		RenderSystem.alphaFunc(516, 0.01f);
		mc.func_110434_K().func_110577_a(mask.texture);
		blitWithOpacity(ms, x, y, width, height, 0.0f, 0.0f, mask.width, mask.height, mask.width, mask.height, 1.0f);
		RenderSystem.defaultAlphaFunc();
		RenderSystem.disableAlphaTest();
		RenderSystem.colorMask(true, true, true, true);
		RenderSystem.depthMask(true);
		RenderSystem.stencilMask(0);
		RenderSystem.stencilFunc(514, 1, 0xFF);
		RenderSystem.stencilOp(7680, 7680, 7680);
		return true;
	}

	/**
	 * Clips the player preview twice: with a scissor rectangle in physical pixels taken from the
	 * layout's clip box, and with a stencil from the interior background sprite when one is
	 * available. The scissor y is derived from the box's bottom edge through
	 * GuiPhysicalDimensions.scissorY, while the preview's center, feet and scale go through GUI
	 * coordinates. The stencil test is turned off afterwards only if it was enabled here, and
	 * depth testing is left off.
	 */
	private static void renderCharacterPreview(Minecraft mc, MainWindow window, HudTransform transform, BattleHudLayout layout,
								IceeHudAnimationState.Offset hudOffset) {
		BattleHudLayout.CharacterPreview preview = layout.characterPreview;
		if (mc.field_71439_g == null || preview == null)
			return;
		int xOffset = hudOffset == null ? 0 : hudOffset.roundedX();
		int yOffset = hudOffset == null ? 0 : hudOffset.roundedY();
		int scissorX = transform.physicalX(preview.clipX + xOffset);
		int scissorY = GuiPhysicalDimensions.scissorY(window, transform.physicalY(preview.clipY + yOffset + preview.clipHeight));
		// Sizes are floored at 1 so a tiny window never gives a zero-sized scissor.
		int scissorWidth = Math.max(1, transform.physicalSize(preview.clipWidth));
		int scissorHeight = Math.max(1, transform.physicalSize(preview.clipHeight));
		int guiX = transform.guiX(preview.centerX + xOffset);
		int guiY = transform.guiY(preview.feetY + yOffset);
		int guiScale = Math.max(1, transform.guiSize(preview.scale));

		boolean stencil = enableCharacterStencil(mc, transform, layout, hudOffset);
		RenderSystem.enableScissor(scissorX, scissorY, scissorWidth, scissorHeight);
		renderStablePlayerPreview(guiX, guiY, guiScale, preview.mouseX, preview.mouseY, mc.field_71439_g);
		RenderSystem.disableScissor();

		if (stencil) {
			RenderSystem.stencilMask(0xFF);
			GL11.glDisable(2960);
		}
		RenderSystem.disableDepthTest();
	}

	/**
	 * Public entry that lets code outside this class draw the same neutral-posed player preview.
	 */
	public static void renderPortrait(int x, int y, int scale, float mouseX, float mouseY, PlayerEntity player) {
		renderStablePlayerPreview(x, y, scale, mouseX, mouseY, player);
	}

	/**
	 * Temporarily forces the player into a neutral standing pose with zeroed rotation and motion,
	 * draws it with InventoryScreen.func_228187_a_, then restores every saved value. The scale is
	 * divided by the multi-size stage: a scale of 30 at stage 3 draws at 10. The finally block
	 * pops the context and the smoothing suppression in reverse order and restores the player even
	 * when rendering throws.
	 */
	private static void renderStablePlayerPreview(int x, int y, int scale, float mouseX, float mouseY, PlayerEntity player) {
		PlayerPreviewState state = new PlayerPreviewState(player);
		int sizeStage = Math.max(1, AkimichiJutsuSystem.getMultiSizeStage(player));
		int fittedScale = Math.max(1, Math.round((float) scale / sizeStage));
		ShinobiSmoothMovementClientHandler.pushRenderSmoothingSuppression();
		IceeHudPreviewRenderContext.push();
		try {
			state.applyNeutral(player);
			InventoryScreen.func_228187_a_(x, y, fittedScale, mouseX, mouseY, player);
		} finally {
			IceeHudPreviewRenderContext.pop();
			state.restore(player);
			ShinobiSmoothMovementClientHandler.popRenderSmoothingSuppression();
		}
	}

	/**
	 * Uses the same stencil sequence as enableCooldownStencilMask, but the mask is the
	 * character_interior_background sprite drawn through renderDesignLayer on a new MatrixStack,
	 * so it gets only the HUD transform and open offset and none of the event stack's transforms.
	 * Returns false without touching the stencil when the sprite is absent or the stencil can't be
	 * enabled.
	 */
	private static boolean enableCharacterStencil(Minecraft mc, HudTransform transform, BattleHudLayout layout,
								  IceeHudAnimationState.Offset hudOffset) {
		BattleHudLayout.Sprite mask = layout.sprite("character_interior_background");
		if (mask == null)
			return false;
		try {
			if (!mc.func_147110_a().isStencilEnabled())
				mc.func_147110_a().enableStencil();
			if (!mc.func_147110_a().isStencilEnabled())
				return false;
		} catch (Exception e) {
			return false;
		}
		GL11.glEnable(2960);
		RenderSystem.clearStencil(0);
		RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
		RenderSystem.stencilMask(0xFF);
		RenderSystem.stencilFunc(519, 1, 0xFF);
		RenderSystem.stencilOp(7680, 7680, 7681);
		RenderSystem.colorMask(false, false, false, false);
		RenderSystem.depthMask(false);
		RenderSystem.enableAlphaTest();
		RenderSystem.alphaFunc(516, 0.01f);
		restoreHudBlendState();
		MatrixStack maskStack = new MatrixStack();
		renderDesignLayer(maskStack, transform, hudOffset, () -> renderSprite(maskStack, mask));
		RenderSystem.defaultAlphaFunc();
		RenderSystem.disableAlphaTest();
		RenderSystem.colorMask(true, true, true, true);
		RenderSystem.depthMask(true);
		RenderSystem.stencilMask(0);
		RenderSystem.stencilFunc(514, 1, 0xFF);
		RenderSystem.stencilOp(7680, 7680, 7680);
		return true;
	}

	/**
	 * Design layer with no animation offset, used where offsets are added to coordinates instead.
	 */
	private static void renderDesignLayer(MatrixStack ms, HudTransform transform, DesignRender renderer) {
		renderDesignLayer(ms, transform, IceeHudAnimationState.Offset.ZERO, renderer);
	}

	/**
	 * Maps design-canvas coordinates to GUI coordinates: moves to the letterbox offset, scales by
	 * designToGuiScale, then applies the animation offset, which is in design units because it
	 * comes after the scale. The matrix level is closed once the renderer has run.
	 */
	private static void renderDesignLayer(MatrixStack ms, HudTransform transform, IceeHudAnimationState.Offset offset,
						  DesignRender renderer) {
		ms.func_227860_a_();
		ms.func_227861_a_(transform.offsetGuiX, transform.offsetGuiY, 0.0);
		ms.func_227862_a_((float) transform.designToGuiScale, (float) transform.designToGuiScale, 1.0f);
		if (offset != null)
			ms.func_227861_a_(offset.x, offset.y, 0.0);
		renderer.render();
		ms.func_227865_b_();
	}

	private static void renderSprite(MatrixStack ms, BattleHudLayout.Sprite sprite) {
		if (sprite == null)
			return;
		renderSpriteAt(ms, sprite, sprite.x, sprite.y, sprite.width, sprite.height);
	}

	private static void renderSpriteAtOffset(MatrixStack ms, BattleHudLayout.Sprite sprite, int xOffset, int yOffset) {
		if (sprite == null)
			return;
		renderSpriteAt(ms, sprite, sprite.x + xOffset, sprite.y + yOffset, sprite.width, sprite.height);
	}

	/**
	 * Stretches the whole sprite texture, whose size equals the sprite's own size, into the given
	 * rectangle at the sprite's opacity; non-positive sizes draw nothing.
	 */
	private static void renderSpriteAt(MatrixStack ms, BattleHudLayout.Sprite sprite, int x, int y, int width, int height) {
		if (sprite == null || width <= 0 || height <= 0)
			return;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(sprite.texture);
		restoreHudBlendState();
		blitWithOpacity(ms, x, y, width, height, 0.0f, 0.0f, sprite.width, sprite.height, sprite.width, sprite.height, (float) sprite.opacity);
	}

	/**
	 * The red-pill tint keeps red at 1 and cuts green and blue to 0.08.
	 */
	private static void renderFillSprite(MatrixStack ms, BattleHudLayout.Sprite sprite, double value, double max,
										 int xOffset, int yOffset, ResourceLocation textureOverride, boolean redTint) {
		renderTintedFillSprite(ms, sprite, value, max, xOffset, yOffset, textureOverride,
				1.0f, redTint ? 0.08f : 1.0f, redTint ? 0.08f : 1.0f);
	}

	/**
	 * Unpacks an RGB int into 0..1 channels; a color whose brightest channel is below 0.08 is
	 * replaced with 0.36 grey, so a near-black Susanoo color still gives a visible fill.
	 */
	private static void renderTintedFillSprite(MatrixStack ms, BattleHudLayout.Sprite sprite, double value,
								   double max, int packedRgb) {
		float red = ((packedRgb >>> 16) & 0xFF) / 255.0f;
		float green = ((packedRgb >>> 8) & 0xFF) / 255.0f;
		float blue = (packedRgb & 0xFF) / 255.0f;
		if (Math.max(red, Math.max(green, blue)) < 0.08f) {
			red = 0.36f;
			green = 0.36f;
			blue = 0.36f;
		}
		renderTintedFillSprite(ms, sprite, value, max, 0, 0, null, red, green, blue);
	}

	/**
	 * Crops the fill to value / max of the sprite width and cuts the texture region by the same
	 * amount, so the image is not squashed: a 100-wide sprite at half value draws 50 units showing
	 * the left half of the texture. Fills of 0.01 units or less are skipped.
	 */
	private static void renderTintedFillSprite(MatrixStack ms, BattleHudLayout.Sprite sprite, double value,
										   double max, int xOffset, int yOffset, ResourceLocation textureOverride,
										   float red, float green, float blue) {
		if (sprite == null)
			return;
		double ratio = max <= 0.0 ? 0.0 : clamp(value / max, 0.0, 1.0);
		float fillWidth = (float) (sprite.width * ratio);
		if (fillWidth <= 0.01f)
			return;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(textureOverride == null ? sprite.texture : textureOverride);
		restoreHudBlendState();
		blitWithColor(ms, sprite.x + xOffset, sprite.y + yOffset, fillWidth, sprite.height,
				0.0f, 0.0f, fillWidth, sprite.height, sprite.width, sprite.height,
				(float) sprite.opacity, red, green, blue);
	}

	/**
	 * Picks a warning fill texture from the health ratio: below 0.25 HEALTH_FILL_RED, up to 0.33
	 * HEALTH_FILL_ORANGE, up to 0.50 HEALTH_FILL_YELLOW, otherwise null so the layout's own fill
	 * is used; 6 of 20 is 0.30 and gives orange.
	 */
	private static ResourceLocation getHealthFillTexture(double value, double max) {
		double ratio = max <= 0.0 ? 0.0 : clamp(value / max, 0.0, 1.0);
		if (ratio < 0.25)
			return HEALTH_FILL_RED;
		if (ratio <= 0.33)
			return HEALTH_FILL_ORANGE;
		if (ratio <= 0.50)
			return HEALTH_FILL_YELLOW;
		return null;
	}

	/**
	 * The integer and mixed overloads widen to floats and end in blitWithColor with a white tint.
	 */
	private static void blitWithOpacity(MatrixStack ms, int x, int y, int width, int height, float u, float v,
										int regionWidth, int regionHeight, int textureWidth, int textureHeight,
										float alpha) {
		blitWithOpacity(ms, x, y, (float) width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight, alpha);
	}

	private static void blitWithOpacity(MatrixStack ms, int x, int y, float width, int height, float u, float v,
										float regionWidth, int regionHeight, int textureWidth, int textureHeight,
										float alpha) {
		blitWithOpacity(ms, (float) x, (float) y, width, (float) height, u, v, regionWidth, (float) regionHeight, textureWidth, textureHeight, alpha);
	}

	private static void blitWithOpacity(MatrixStack ms, float x, float y, float width, float height, float u, float v,
										float regionWidth, float regionHeight, int textureWidth, int textureHeight,
										float alpha) {
		blitWithColor(ms, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight,
				alpha, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * Builds one textured, colored quad with the current matrix and draws it immediately. UVs are
	 * normalized by the texture size: u 0 with a region of 50 on a 100-wide texture covers 0..0.5.
	 * Vertices go bottom-left, bottom-right, top-right, top-left. Non-positive sizes return before
	 * the buffer is begun, so an empty fill never leaves a batch open.
	 */
	private static void blitWithColor(MatrixStack ms, float x, float y, float width, float height, float u, float v,
						  float regionWidth, float regionHeight, int textureWidth, int textureHeight,
						  float alpha, float red, float green, float blue) {
		if (width <= 0.0f || height <= 0.0f)
			return;
		float u0 = u / textureWidth;
		float u1 = (u + regionWidth) / textureWidth;
		float v0 = v / textureHeight;
		float v1 = (v + regionHeight) / textureHeight;
		Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
		BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(7, DefaultVertexFormats.field_227851_o_);
		buffer.func_227888_a_(matrix, x, y + height, 0.0f).func_227885_a_(red, green, blue, alpha).func_225583_a_(u0, v1).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y + height, 0.0f).func_227885_a_(red, green, blue, alpha).func_225583_a_(u1, v1).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y, 0.0f).func_227885_a_(red, green, blue, alpha).func_225583_a_(u1, v0).func_181675_d();
		buffer.func_227888_a_(matrix, x, y, 0.0f).func_227885_a_(red, green, blue, alpha).func_225583_a_(u0, v0).func_181675_d();
		Tessellator.func_178181_a().func_78381_a();
	}

	/**
	 * Resets texture, blending, alpha test, depth test and color to the values every HUD draw
	 * expects; it is called around draws that change render state, so each draw starts from the
	 * same state whatever the previous one left.
	 */
	private static void restoreHudBlendState() {
		RenderSystem.enableTexture();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableAlphaTest();
		RenderSystem.defaultAlphaFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.color4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	private static double getCurrentChakra(PlayerEntity player) {
		return JutsuCombatService.getRawChakra(player, "combat bar chakra render");
	}

	/**
	 * Without a client mirror of max chakra, returns 1.0, which renderBars also uses as its floor.
	 */
	private static double getMaxChakra(PlayerEntity player) {
		return ShinobiBuildSystem.hasClientMaxChakraMirror(player) ? ShinobiBuildSystem.getMaxChakra(player) : 1.0;
	}

	/**
	 * Floors the current value and rounds the max up: 19.6 of 20 prints 19/20, so the text never
	 * reads full before the value is.
	 */
	private static String formatValue(double current, double max) {
		return (int) Math.floor(current) + "/" + (int) Math.ceil(max);
	}

	/**
	 * One decimal place, locale-independent: 12.34 of 40 prints 12.3/40.0.
	 */
	private static String formatSusanooValue(double current, double max) {
		return String.format(Locale.ROOT, "%.1f/%.1f", current, max);
	}

	/**
	 * Eases the displayed value toward the target using wall-clock time. An uninitialized state
	 * snaps to the target. A max change above 0.01 rescales the displayed value to keep its ratio,
	 * so 10 of 20 becomes 20 of 40. Elapsed time is capped at 0.12 s so a stall doesn't cause a
	 * jump. Otherwise the step is difference × (1 − e^(−k·dt)), with k 15 when falling and 10.5
	 * when rising. For 10 → 20 with max 20 and dt 0.05, it moves about 4.08, to roughly 14.08.
	 */
	private static double updateDisplayedValue(SmoothBarState state, double target, double max) {
		long now = System.currentTimeMillis();
		target = clamp(target, 0.0, max);
		if (state.displayed < 0.0 || state.lastUpdateMs == 0L || Double.isNaN(state.displayed)) {
			state.displayed = target;
			state.max = max;
			state.lastUpdateMs = now;
			return clamp(state.displayed, 0.0, max);
		}
		if (Math.abs(state.max - max) > 0.01) {
			double ratio = state.max <= 0.0 ? 0.0 : state.displayed / state.max;
			state.displayed = clamp(ratio * max, 0.0, max);
			state.max = max;
		}

		double deltaSeconds = clamp((now - state.lastUpdateMs) / 1000.0, 0.0, 0.12);
		state.lastUpdateMs = now;
		double difference = target - state.displayed;
		// Snap threshold is 0.004 or 0.025% of max, whichever is larger; for a max of 20 it is
		// 0.005.
		if (Math.abs(difference) < Math.max(0.004, max * 0.00025)) {
			state.displayed = target;
			return clamp(state.displayed, 0.0, max);
		}

		double responsiveness = difference < 0.0 ? 15.0 : 10.5;
		double easedStep = difference * (1.0 - Math.exp(-responsiveness * deltaSeconds));
		// Floor on the step of max(1, 1.8% of max) per second, never past the target, so the end
		// of the ease keeps moving at a steady rate.
		double minimumStep = Math.signum(difference) * Math.min(Math.abs(difference), Math.max(max * 0.018, 1.0) * deltaSeconds);
		if (Math.abs(easedStep) < Math.abs(minimumStep))
			easedStep = minimumStep;
		state.displayed += easedStep;
		return clamp(state.displayed, 0.0, max);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Deferred drawing passed to renderDesignLayer, run inside its transform.
	 */
	private interface DesignRender {
		void render();
	}

	/**
	 * Fits the layout canvas into the window with a uniform scale and centered letterboxing,
	 * keeping both physical-pixel and GUI-coordinate versions. Example: a 2560×1080 window, a
	 * 1920×1080 canvas and a GUI scale of 2 give physicalScale min(1.33, 1) = 1, an x offset of
	 * (2560 − 1920) / 2 = 320 physical or 160 GUI, and a designToGuiScale of 0.5. Physical values
	 * feed the scissor; GUI values feed the matrix and the preview.
	 */
	private static final class HudTransform {
		private final double physicalScale;
		private final double offsetPhysicalX;
		private final double offsetPhysicalY;
		private final double designToGuiScale;
		private final double offsetGuiX;
		private final double offsetGuiY;

		private HudTransform(MainWindow window, BattleHudLayout layout) {
			double safeWidth = Math.max(1.0, GuiPhysicalDimensions.width(window));
			double safeHeight = Math.max(1.0, GuiPhysicalDimensions.height(window));
			// Window scale from func_198100_s, floored at 1 so the GUI conversions never divide by
			// zero.
			double guiScale = Math.max(1.0, window.func_198100_s());
			this.physicalScale = Math.min(safeWidth / layout.canvasWidth, safeHeight / layout.canvasHeight);
			double designPhysicalWidth = layout.canvasWidth * this.physicalScale;
			double designPhysicalHeight = layout.canvasHeight * this.physicalScale;
			this.offsetPhysicalX = (safeWidth - designPhysicalWidth) * 0.5;
			this.offsetPhysicalY = (safeHeight - designPhysicalHeight) * 0.5;
			this.designToGuiScale = this.physicalScale / guiScale;
			this.offsetGuiX = this.offsetPhysicalX / guiScale;
			this.offsetGuiY = this.offsetPhysicalY / guiScale;
		}

		private int guiX(int designX) {
			return (int) Math.round(this.offsetGuiX + designX * this.designToGuiScale);
		}

		private int guiY(int designY) {
			return (int) Math.round(this.offsetGuiY + designY * this.designToGuiScale);
		}

		/**
		 * Size conversions floor at 1 so no element collapses to zero size.
		 */
		private int guiSize(int designSize) {
			return Math.max(1, (int) Math.round(designSize * this.designToGuiScale));
		}

		private int physicalX(int designX) {
			return (int) Math.round(this.offsetPhysicalX + designX * this.physicalScale);
		}

		private int physicalY(int designY) {
			return (int) Math.round(this.offsetPhysicalY + designY * this.physicalScale);
		}

		private int physicalSize(int designSize) {
			return Math.max(1, (int) Math.round(designSize * this.physicalScale));
		}
	}

	/**
	 * Displayed value, the max it was measured against, and the last update time; -1 and 0 mark an
	 * uninitialized state, which updateDisplayedValue snaps on its next call.
	 */
	private static final class SmoothBarState {
		private double displayed = -1.0;
		private double max = -1.0;
		private long lastUpdateMs;

		private void reset() {
			displayed = -1.0;
			max = -1.0;
			lastUpdateMs = 0L;
		}
	}

	/**
	 * Snapshot of the pose, crouch flags and rotation, swing and walk fields that the preview
	 * neutralizes; it is built before applyNeutral and restored in a finally block, so the live
	 * player keeps its state after the preview draw.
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
			// Sneak input exists only on ClientPlayerEntity; for other players false is recorded
			// and restore skips the input.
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
		 * Forces a standing, non-swimming, non-sneaking pose and zeroes every saved float field,
		 * so the preview faces forward with no motion.
		 */
		private void applyNeutral(PlayerEntity player) {
			player.setForcedPose(Pose.STANDING);
			player.func_213301_b(Pose.STANDING);
			player.func_204711_a(false);
			player.func_226284_e_(false);
			setClientCrouching(player, false);
			MovementInput input = player instanceof ClientPlayerEntity ? ((ClientPlayerEntity) player).field_71158_b : null;
			if (input != null)
				input.field_228350_h_ = false;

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
		 * Writes back exactly the fields the constructor captured, in the same groups that
		 * applyNeutral cleared.
		 */
		private void restore(PlayerEntity player) {
			player.setForcedPose(this.forcedPose);
			player.func_213301_b(this.pose);
			player.func_204711_a(this.swimming);
			player.func_226284_e_(this.sneaking);
			setClientCrouching(player, this.clientCrouching);
			MovementInput input = player instanceof ClientPlayerEntity ? ((ClientPlayerEntity) player).field_71158_b : null;
			if (input != null)
				input.field_228350_h_ = this.movementSneaking;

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
	 * Reads the reflected crouch flag; non-client players, a missing field or any reflection
	 * exception give false.
	 */
	private static boolean getClientCrouching(PlayerEntity player) {
		if (!(player instanceof ClientPlayerEntity) || CLIENT_CROUCHING_FIELD == null)
			return false;
		try {
			return CLIENT_CROUCHING_FIELD.getBoolean(player);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the reflected crouch flag; failures are ignored so the preview still draws.
	 */
	private static void setClientCrouching(PlayerEntity player, boolean value) {
		if (!(player instanceof ClientPlayerEntity) || CLIENT_CROUCHING_FIELD == null)
			return;
		try {
			CLIENT_CROUCHING_FIELD.setBoolean(player, value);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Looks up field_239203_ch_ on ClientPlayerEntity by reflection and makes it accessible; any
	 * exception gives null, so this static initializer never fails class loading.
	 */
	private static Field findClientCrouchingField() {
		try {
			Field field = ObfuscationReflectionHelper.findField(ClientPlayerEntity.class, "field_239203_ch_");
			field.setAccessible(true);
			return field;
		} catch (Exception ignored) {
			return null;
		}
	}
}
