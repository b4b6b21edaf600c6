/*
 * Draws a pulsing lavender vignette over the game screen for a timed span. set records the span in
 * world game ticks in the static start and until fields; strength turns the current time into a
 * 0–1 factor that fades in and out; onOverlay draws four gradient edge bands scaled by it.
 * Unloading a client world resets both fields.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MoonDulledScreenTint {

	private static final float MAX_ALPHA = 0.18F;
	/**
	 * Long.MIN_VALUE in start and until means no tint has been set since load or the last client
	 * world unload.
	 */
	private static long start = Long.MIN_VALUE;
	private static long until = Long.MIN_VALUE;

	private MoonDulledScreenTint() {
	}

	/**
	 * Seconds become ticks at 20 per tick-second, capped at 32 s (640 ticks); a value under 0.1
	 * ends an active tint after 6 more ticks, which leaves the fade-out starting from 0.2 instead
	 * of 1.
	 */
	public static void set(float seconds) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null) return;
		long now = mc.field_71441_e.func_82737_E();
		if (seconds < 0.1F) {
			if (until > now) until = now + 6L;
			return;
		}
		// Only a tint that has already expired restarts its fade-in; calling set again while it is
		// active just moves the end time.
		if (until <= now) start = now;
		until = now + Math.round(Math.min(32.0F, seconds) * 20.0F);
	}

	/**
	 * Fades in over the first 10 ticks and out over the last 30, taking the smaller factor: 5
	 * ticks after start with 100 ticks left, in is 0.5 and out is 1, giving 0.5.
	 */
	static float strength(float now) {
		if (start == Long.MIN_VALUE || now >= until) return 0.0F;
		float in = MathHelper.func_76131_a((now - start) / 10.0F, 0.0F, 1.0F);
		float out = MathHelper.func_76131_a((until - now) / 30.0F, 0.0F, 1.0F);
		return Math.min(in, out);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only client worlds reset the timer; the next world's game time would not match the old
		// timestamps.
		if (event.getWorld().func_201670_d()) {
			start = Long.MIN_VALUE;
			until = Long.MIN_VALUE;
		}
	}

	@SubscribeEvent
	public static void onOverlay(RenderGameOverlayEvent.Pre event) {
		// Drawing only for the ALL element makes the vignette draw once per overlay pass.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || until == Long.MIN_VALUE) return;
		float st = strength(mc.field_71441_e.func_82737_E() + event.getPartialTicks());
		if (st <= 0.003F) return;
		int w = event.getWindow().func_198107_o();
		int h = event.getWindow().func_198087_p();
		// Each band covers 22% of the smaller screen side, for example 52.8 on a 400 by 240
		// window.
		float band = Math.min(w, h) * 0.22F;
		// Pulse swings between 0.8 and 1.0, so alpha peaks at 0.18.
		float pulse = 0.90F + 0.10F * MathHelper.func_76126_a((mc.field_71441_e.func_82737_E() + event.getPartialTicks()) * 0.12F);
		float a = MAX_ALPHA * st * pulse;
		float r = 200.0F / 255.0F, g = 168.0F / 255.0F, b = 240.0F / 255.0F;
		RenderSystem.disableTexture();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableAlphaTest();
		// Smooth shading blends the per-corner alphas into gradients; vertices carry no UVs, which
		// is why texturing is turned off.
		RenderSystem.shadeModel(7425);
		RenderSystem.depthMask(false);
		BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
		// Top and bottom bands fade toward the centre; left and right bands do the same, and the
		// corners overlap and are drawn twice.
		quad(buffer, 0, 0, w, band, r, g, b, a, a, 0, 0);
		quad(buffer, 0, h - band, w, h, r, g, b, 0, 0, a, a);
		quadH(buffer, 0, 0, band, h, r, g, b, a, 0);
		quadH(buffer, w - band, 0, w, h, r, g, b, 0, a);
		Tessellator.func_178181_a().func_78381_a();
		// Restores every state changed above so the rest of the overlay draws normally.
		RenderSystem.depthMask(true);
		RenderSystem.shadeModel(7424);
		RenderSystem.enableAlphaTest();
		RenderSystem.disableBlend();
		RenderSystem.enableTexture();
	}

	/**
	 * Writes one quad with its own alpha at each corner, going bottom-left, bottom-right,
	 * top-right, top-left.
	 */
	private static void quad(BufferBuilder buffer, float x0, float y0, float x1, float y1, float r, float g, float b, float topLeft, float topRight, float bottomRight, float bottomLeft) {
		buffer.func_225582_a_(x0, y1, 0).func_227885_a_(r, g, b, bottomLeft).func_181675_d();
		buffer.func_225582_a_(x1, y1, 0).func_227885_a_(r, g, b, bottomRight).func_181675_d();
		buffer.func_225582_a_(x1, y0, 0).func_227885_a_(r, g, b, topRight).func_181675_d();
		buffer.func_225582_a_(x0, y0, 0).func_227885_a_(r, g, b, topLeft).func_181675_d();
	}

	/**
	 * Same corner order as quad, with one alpha for the left edge and one for the right edge,
	 * giving a horizontal gradient.
	 */
	private static void quadH(BufferBuilder buffer, float x0, float y0, float x1, float y1, float r, float g, float b, float left, float right) {
		buffer.func_225582_a_(x0, y1, 0).func_227885_a_(r, g, b, left).func_181675_d();
		buffer.func_225582_a_(x1, y1, 0).func_227885_a_(r, g, b, right).func_181675_d();
		buffer.func_225582_a_(x1, y0, 0).func_227885_a_(r, g, b, right).func_181675_d();
		buffer.func_225582_a_(x0, y0, 0).func_227885_a_(r, g, b, left).func_181675_d();
	}
}
