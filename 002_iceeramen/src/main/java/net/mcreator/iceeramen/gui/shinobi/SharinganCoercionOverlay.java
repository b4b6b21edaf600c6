/*
 * Shows a client-side effect to the local player whose entity id was passed to show(): show()
 * records that id and a start time and triggers an impact shake through LavaJutsuClientEffects,
 * and render(), run after the full HUD overlay each frame, draws a vignette and a rotating
 * sharingan texture while that state is live. Timing uses wall-clock milliseconds converted to 50
 * ms ticks: full alpha for SPIN_TICKS, then a smoothstep fade over FADE_TICKS. The shared static
 * state is cleared once it is older than 2600 ms or when the local player is not the recorded
 * target.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only cosmetic feedback for Sharingan Coercion, shown to the targeted
 * player: an impact shake, a screen vignette and a spinning tomoe that fades out.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class SharinganCoercionOverlay {
	public static final int SPIN_TICKS = 30;
	public static final int FADE_TICKS = 20;
	/**
	 * 50 ticks, i.e. 2500 ms at 50 ms per tick; isActive uses its own 2600 ms cutoff rather than
	 * this constant.
	 */
	public static final int TOTAL_TICKS = SPIN_TICKS + FADE_TICKS;
	public static final float REVOLUTIONS_PER_SECOND = 3.0F;

	private static final ResourceLocation SHARINGAN_TEXTURE =
			new ResourceLocation("iceeramen", "textures/items/1200px-sharingan_triple.svg.png");
	private static final int TEXTURE_SIZE = 64;
	/**
	 * Divided by the window's scale in renderOverlay, e.g. 800 / 2 = 400 GUI units at scale 2.
	 */
	private static final double PHYSICAL_SIZE = 800.0;
	private static final int IMPACT_SHAKE_TICKS = 8;
	private static final float IMPACT_SHAKE_STRENGTH = 0.72F;

	/**
	 * targetId -1 with startedMs 0 is the idle state that isActive and clear share.
	 */
	private static int targetId = -1;
	private static long startedMs;

	private SharinganCoercionOverlay() {
	}

	public static void show(int hitTargetId) {
		// Non-positive ids are rejected because a value of zero or less is read as idle.
		if (hitTargetId <= 0) throw new IllegalArgumentException(
				"Sharingan Coercion overlay target id must be positive.");
		targetId = hitTargetId;
		startedMs = System.currentTimeMillis();
		// The shake seed mixes nanoTime with the target id.
		LavaJutsuClientEffects.acceptImpactShake(IMPACT_SHAKE_TICKS,
				IMPACT_SHAKE_STRENGTH, (int) (System.nanoTime() ^ (hitTargetId * 73428767)));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		// Only the ALL element is handled, so the effect is drawn once per frame.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
		if (!isActive()) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// With no player, or a local player that is not the target, the state is dropped so the
		// effect never shows for anyone else.
		if (minecraft == null || minecraft.field_71439_g == null
				|| minecraft.field_71439_g.func_145782_y() != targetId) {
			clear();
			return;
		}
		// Clamping to zero keeps a backwards clock step from giving negative elapsed time.
		long elapsedMs = Math.max(0L, System.currentTimeMillis() - startedMs);
		float elapsedTicks = elapsedMs / 50.0F;
		// Example: 1500 ms is 30 ticks, giving alpha 1; 2000 ms is 40 ticks, (40 - 30) / 20 = 0.5,
		// smoothstep(0.5) = 0.5, so alpha 0.5.
		float overallAlpha = elapsedTicks <= SPIN_TICKS
				? 1.0F : 1.0F - smoothstep((elapsedTicks - SPIN_TICKS) / FADE_TICKS);
		renderOverlay(event.getMatrixStack(), minecraft.func_228018_at_(),
				elapsedMs, MathHelper.func_76131_a(overallAlpha, 0.0F, 1.0F));
	}

	private static boolean isActive() {
		if (targetId <= 0 || startedMs <= 0L) return false;
		// Expiry lives here, so stale state is cleared even if show() is never called again.
		if (System.currentTimeMillis() - startedMs > 2600L) {
			clear();
			return false;
		}
		return true;
	}

	private static void renderOverlay(MatrixStack ms, MainWindow window,
			long elapsedMs, float alpha) {
		// Near-invisible frames are skipped entirely.
		if (window == null || alpha <= 0.01F) return;
		double guiScale = Math.max(1.0, window.func_198100_s());
		int guiWidth = window.func_198107_o();
		int guiHeight = window.func_198087_p();

		// Vignette alpha scales with the overall alpha up to 0x76, combined with white RGB for the
		// sprite tint.
		int shadeAlpha = MathHelper.func_76125_a((int) (0x76 * alpha), 0, 0x76);
		ShinobiUi.drawSprite(ms, "jutsu_feedback/sharingan_coercion_vignette.png",
				0, 0, guiWidth, guiHeight, 256, 144, (shadeAlpha << 24) | 0x00FFFFFF);

		float guiSize = (float) (PHYSICAL_SIZE / guiScale);
		// 3 revolutions per second is 1080 degrees per second of elapsed time.
		float rotation = (elapsedMs / 1000.0F) * REVOLUTIONS_PER_SECOND * 360.0F;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(SHARINGAN_TEXTURE);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, alpha);
		// Push, move to the screen center, rotate there, shift back by half the size so the
		// texture spins about its center, then scale the 64-pixel texture to guiSize.
		ms.func_227860_a_();
		ms.func_227861_a_(guiWidth * 0.5, guiHeight * 0.5, 0.0D);
		ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotation));
		ms.func_227861_a_(-guiSize * 0.5F, -guiSize * 0.5F, 0.0D);
		ms.func_227862_a_(guiSize / TEXTURE_SIZE, guiSize / TEXTURE_SIZE, 1.0F);
		AbstractGui.func_238463_a_(ms, 0, 0, 0.0F, 0.0F,
				TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
		// Popping and resetting color and blend keeps later HUD drawing from inheriting this tint.
		ms.func_227865_b_();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
	}

	/**
	 * Clamps the input to 0..1 and returns 3x² - 2x³, which is 0 at 0, 0.5 at 0.5 and 1 at 1.
	 */
	private static float smoothstep(float value) {
		float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	private static void clear() {
		targetId = -1;
		startedMs = 0L;
	}
}
