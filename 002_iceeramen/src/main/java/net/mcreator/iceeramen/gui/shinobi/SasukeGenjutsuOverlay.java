/*
 * Plays a short full-screen flash when the local player is the target of a hit. show stores the
 * target id, a clamped duration and a start time, and starts a camera shake. On each full-overlay
 * frame, render checks expiry and the player id, turns elapsed time into progress, fades the alpha
 * and passes off to renderScreen. renderScreen is public and takes a ScreenStyle, so other effects
 * can reuse its vignette and impact tint; it draws eyes only when the style asks for them. The
 * eyes are sized in physical pixels against a 2048x1152 reference and converted to GUI units by
 * dividing by the GUI scale.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.client.gui.GuiPhysicalDimensions;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class SasukeGenjutsuOverlay {

	private static final ResourceLocation EYE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/screens/sasuke_genjutsu_eyes_overlay.png");

	/**
	 * Matches the region blitted in drawEyes, so the whole texture is drawn.
	 */
	private static final int TEXTURE_WIDTH = 300;
	private static final int TEXTURE_HEIGHT = 120;

	/**
	 * On screens smaller than this reference size, the eyes shrink proportionally; see fitScale in
	 * renderScreen.
	 */
	private static final double REFERENCE_PHYSICAL_WIDTH = 2048.0D;
	private static final double REFERENCE_PHYSICAL_HEIGHT = 1152.0D;

	private static final int EYES_PHYSICAL_WIDTH = 1580;
	private static final int EYES_PHYSICAL_HEIGHT = 632;
	/**
	 * Lifts the eyes 18 physical pixels at full scale, shrinking with fitScale.
	 */
	private static final int EYES_PHYSICAL_Y_OFFSET = -18;
	private static final int IMPACT_SHAKE_TICKS = 8;
	private static final float IMPACT_SHAKE_STRENGTH = 0.72F;

	private static final int MIN_DURATION_TICKS = 16;
	private static final int MAX_DURATION_TICKS = UchihaJutsuCastHelper.SASUKE_GENJUTSU_MAX_EFFECT_TICKS;

	/**
	 * A value of -1 with zero duration marks the overlay as idle; isActive requires a positive id.
	 */
	private static int targetId = -1;
	private static int durationTicks;
	private static long startedMs;

	private SasukeGenjutsuOverlay() {
	}

	public static void show(int hitTargetId, int ticks) {
		targetId = hitTargetId;
		// For example, a request of 5 ticks is raised to 16, and anything above the helper's
		// maximum is cut down to it.
		durationTicks = Math.max(MIN_DURATION_TICKS, Math.min(MAX_DURATION_TICKS, ticks));
		startedMs = System.currentTimeMillis();
		// The seed mixes the clock with the target id. Integer overflow in the multiply simply
		// wraps.
		LavaJutsuClientEffects.acceptImpactShake(IMPACT_SHAKE_TICKS, IMPACT_SHAKE_STRENGTH,
				(int) (System.nanoTime() ^ (hitTargetId * 73428767)));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !isActive())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Any mismatch with the local player's id clears the state, so a show call for another
		// entity is dropped on the first frame.
		if (mc == null || mc.field_71439_g == null || mc.field_71439_g.func_145782_y() != targetId) {
			clear();
			return;
		}
		long elapsedMs = Math.max(0L, System.currentTimeMillis() - startedMs);
		// The 1 ms floor keeps the division defined even if the duration is zero.
		float durationMs = Math.max(1.0F, durationTicks * 50.0F);
		float progress = MathHelper.func_76131_a(elapsedMs / durationMs, 0.0F, 1.0F);
		float alpha = getFlashAlpha(progress);
		if (alpha <= 0.01F)
			return;

		MatrixStack ms = event.getMatrixStack();
		renderFixed(ms, mc.func_228018_at_(), elapsedMs, progress, alpha);
	}

	private static boolean isActive() {
		// Allows 120 ms past the duration before clearing. During that time progress is pinned at
		// 1, so the alpha is 0 and render draws nothing.
		if (targetId <= 0 || durationTicks <= 0)
			return false;
		long durationMs = Math.max(1L, durationTicks * 50L);
		if (System.currentTimeMillis() - startedMs > durationMs + 120L) {
			clear();
			return false;
		}
		return true;
	}

	private static void clear() {
		targetId = -1;
		durationTicks = 0;
		startedMs = 0L;
	}

	private static void renderFixed(MatrixStack ms, MainWindow window, long elapsedMs, float progress, float alpha) {
		// Impact starts at 1 and eases to 0 by 18% of progress. For example, for 40 ticks (2000
		// ms) it ends after 360 ms.
		float impact = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F));
		renderScreen(ms, window, elapsedMs, impact, alpha, SASUKE_STYLE);
	}

	/**
	 * A white vignette with a red impact flash, untinted eyes and a red-leaning additive glow.
	 */
	private static final ScreenStyle SASUKE_STYLE = new ScreenStyle(
			"jutsu_feedback/sasuke_genjutsu_vignette.png",
			0xFFFFFF, 0xFF6060, true,
			1.0F, 1.0F, 1.0F,
			1.0F, 0.05F, 0.035F);

	/** Reusable screen-space feedback overlay specification. */
	public static final class ScreenStyle {
		final String vignette;
		final int vignetteRgb;
		final int impactRgb;
		final boolean eyes;
		final float eyeRed;
		final float eyeGreen;
		final float eyeBlue;
		final float glowRed;
		final float glowGreen;
		final float glowBlue;

		ScreenStyle(String vignette, int vignetteRgb, int impactRgb, boolean eyes,
				float eyeRed, float eyeGreen, float eyeBlue,
				float glowRed, float glowGreen, float glowBlue) {
			this.vignette = vignette;
			// Only the RGB bits are kept, so renderScreen can OR an alpha byte into the top eight
			// bits.
			this.vignetteRgb = vignetteRgb & 0x00FFFFFF;
			this.impactRgb = impactRgb & 0x00FFFFFF;
			this.eyes = eyes;
			this.eyeRed = eyeRed;
			this.eyeGreen = eyeGreen;
			this.eyeBlue = eyeBlue;
			this.glowRed = glowRed;
			this.glowGreen = glowGreen;
			this.glowBlue = glowBlue;
		}

		/** A vignette-only style (no eyes) tinted with the given vignette and impact colours. */
		public static ScreenStyle tinted(String vignette, int vignetteRgb, int impactRgb) {
			// With eyes off, renderScreen returns before any of the six tint floats is read.
			return new ScreenStyle(vignette, vignetteRgb, impactRgb, false,
					1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	public static void renderScreen(MatrixStack ms, MainWindow window, long elapsedMs,
			float impact, float alpha, ScreenStyle style) {
		if (window == null || style == null)
			return;

		// Floors the GUI scale and physical sizes at 1, so later divisions never use zero.
		double guiScale = Math.max(1.0D, window.func_198100_s());
		double physicalWidth = Math.max(1.0D, GuiPhysicalDimensions.width(window));
		double physicalHeight = Math.max(1.0D, GuiPhysicalDimensions.height(window));

		// The scale uses the smaller screen ratio, is capped at 1 so large screens do not enlarge
		// the eyes, and is floored at 0.55. For example, 1280x720 gives 0.625, and 1024x576 gives
		// 0.5, which is raised to 0.55.
		double fitScale = Math.min(1.0D, Math.min(
				physicalWidth / REFERENCE_PHYSICAL_WIDTH,
				physicalHeight / REFERENCE_PHYSICAL_HEIGHT));
		fitScale = MathHelper.func_151237_a(fitScale, 0.55D, 1.0D);
		double shakeX = getImpactShakeX(elapsedMs, impact, fitScale);
		double shakeY = getImpactShakeY(elapsedMs, impact, fitScale);
		// Enlarges the eyes by up to 20% at the moment of impact, easing back as impact falls.
		float pop = 1.0F + 0.20F * impact;

		// -------- vignette: full scaled screen, plus a fading impact tint --------
		int vignetteAlpha = MathHelper.func_76125_a((int) (255.0F * alpha), 0, 255);
		ShinobiUi.drawSprite(ms, style.vignette, 0, 0, window.func_198107_o(), window.func_198087_p(),
				256, 144, (vignetteAlpha << 24) | style.vignetteRgb);
		if (impact > 0.01F) {
			// The extra tint reaches at most 70 of 255 alpha and fades with both impact and alpha.
			int impactAlpha = MathHelper.func_76125_a((int) (70.0F * alpha * impact), 0, 70);
			ShinobiUi.drawSprite(ms, style.vignette, 0, 0, window.func_198107_o(), window.func_198087_p(),
					256, 144, (impactAlpha << 24) | style.impactRgb);
		}

		if (!style.eyes)
			return;

		// -------- eyes: sized in physical px, compensated for GUI scale --------
		double visualScale = fitScale * pop;

		double eyesW = EYES_PHYSICAL_WIDTH * visualScale;
		double eyesH = EYES_PHYSICAL_HEIGHT * visualScale;
		// Centred in physical pixels, then displaced by the shake offsets.
		double eyesX = (physicalWidth - eyesW) * 0.5D + shakeX;
		double eyesY = (physicalHeight - eyesH) * 0.5D + EYES_PHYSICAL_Y_OFFSET * fitScale + shakeY;

		RenderSystem.enableBlend();
		// The finally block restores the colour and the default blending even if a draw throws.
		try {
			// Additive glow pass, slightly larger than the eyes.
			RenderSystem.blendFuncSeparate(
					GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE,
					GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ZERO);
			drawEyes(ms, eyesX - 18.0D * visualScale, eyesY - 12.0D * visualScale,
					eyesW + 36.0D * visualScale, eyesH + 24.0D * visualScale,
					guiScale, style.glowRed, style.glowGreen, style.glowBlue, alpha * 0.42F);

			// Normal alpha-blended pass for the eyes themselves.
			RenderSystem.blendFuncSeparate(
					GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
					GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			drawEyes(ms, eyesX, eyesY, eyesW, eyesH, guiScale,
					style.eyeRed, style.eyeGreen, style.eyeBlue, alpha * 0.94F);
		} finally {
			RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
		}
	}

	private static void drawEyes(
			MatrixStack ms,
			double physicalX,
			double physicalY,
			double physicalWidth,
			double physicalHeight,
			double guiScale,
			float red,
			float green,
			float blue,
			float alpha) {
		if (alpha <= 0.01F)
			return;

		// Binds the eye texture and sets the tint before the blit, because the blit uses whatever
		// texture and colour are currently bound.
		Minecraft.func_71410_x().func_110434_K().func_110577_a(EYE_TEXTURE);
		RenderSystem.color4f(red, green, blue, MathHelper.func_76131_a(alpha, 0.0F, 1.0F));

		ms.func_227860_a_();
		// Dividing by the GUI scale converts physical pixels into GUI units. The scale then
		// stretches the 300x120 texture to fit; for example, 1580 physical pixels at GUI scale 2
		// becomes 790 units, a factor of about 2.63.
		ms.func_227861_a_(physicalX / guiScale, physicalY / guiScale, 0.0D);
		ms.func_227862_a_(
				(float) (physicalWidth / guiScale / TEXTURE_WIDTH),
				(float) (physicalHeight / guiScale / TEXTURE_HEIGHT),
				1.0F);
		AbstractGui.func_238463_a_(ms, 0, 0, 0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT,
				TEXTURE_WIDTH, TEXTURE_HEIGHT);
		ms.func_227865_b_();
	}

	private static float getFlashAlpha(float progress) {
		// Alpha holds at 1 until 38% of progress, then eases to 0 at 100%. For example, at 0.69
		// the input is 0.5, which gives an alpha of 0.5.
		float out = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.38F) / 0.62F, 0.0F, 1.0F));
		return MathHelper.func_76131_a(out, 0.0F, 1.0F);
	}

	private static double getImpactShakeX(long elapsedMs, float impact, double fitScale) {
		if (impact <= 0.01F)
			return 0.0D;
		// Time advances one unit per 12 ms. Two sines are summed, giving at most about 1.46 × 15 ≈
		// 21.9 physical pixels of horizontal shake at full impact and fitScale 1.
		double time = elapsedMs / 12.0D;
		double wave = Math.sin(time * 2.35D) + Math.sin(time * 5.10D + 1.7D) * 0.46D;
		return wave * 15.0D * impact * fitScale;
	}

	private static double getImpactShakeY(long elapsedMs, float impact, double fitScale) {
		if (impact <= 0.01F)
			return 0.0D;
		double time = elapsedMs / 12.0D;
		// Vertical shake peaks near 1.34 × 9 ≈ 12 physical pixels under the same conditions.
		double wave = Math.cos(time * 2.85D + 0.4D) + Math.sin(time * 4.35D) * 0.34D;
		return wave * 9.0D * impact * fitScale;
	}

	private static float smoothstep(float value) {
		float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		// The cubic 3x² − 2x³ has a flat slope at both ends, so fades start and stop without a
		// jump.
		return x * x * (3.0F - 2.0F * x);
	}
}
