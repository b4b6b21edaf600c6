/*
 * Tracks which sand coffin holds the local player and paints a full-screen overlay for it. The
 * renderer's tickClient calls track every client tick; track stores a weak reference to a coffin
 * targeting the local player once that coffin is outside stages 0 and 5. Each frame the overlay
 * handler reads that reference, asks GaaraSandCoffinMath.screenTint for three strengths and
 * batches all quads into one tessellator draw. The reference is cleared on a client world unload,
 * when the coffin is gone or in another world, or when a dead coffin's tint has faded out.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffin;
import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffinMath;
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
import org.lwjgl.opengl.GL11;

/**
 * First-person HUD for a player held by a sand coffin.
 *
 * Draws a sand rise from the bottom of the screen, a sand frame and a pulsing
 * red frame, with strengths from {@link GaaraSandCoffinMath#screenTint}.
 * While the coffin is in stage 1, 2 or 4 the player's sprinting is stopped.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class SandCoffinScreenTint {
	/**
	 * Colours are packed as 0xRRGGBB and split into channels by edge and side.
	 */
	private static final int SAND_RGB = 0xC8AA80;
	private static final int RED_RGB = 0xA0141A;

	/**
	 * Weak so a removed coffin can be collected; null means no coffin is holding the player.
	 */
	@Nullable
	private static WeakReference<GaaraSandCoffin.SandCoffinEntity> holding;

	private SandCoffinScreenTint() {
	}

	/** Remembers the coffin that targets the local player and stops their sprinting while held. */
	static void track(GaaraSandCoffin.SandCoffinEntity coffin) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71439_g == null || coffin.getTargetId() != minecraft.field_71439_g.func_145782_y()) {
			return;
		}
		int stage = coffin.stage();
		GaaraSandCoffin.SandCoffinEntity current = holding == null ? null : holding.get();
		// A coffin in stage 0 or 5 never starts being held, but one already held stays held
		// through those stages.
		if (stage != 0 && stage != 5 && current != coffin) {
			holding = new WeakReference<>(coffin);
		}
		// Sprinting is cleared on every tick the coffin spends in stages 1, 2 or 4.
		if (stage == 4 || stage == 1 || stage == 2) {
			minecraft.field_71439_g.func_70031_b(false);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only unloads of a client-side world clear the held coffin.
		if (event.getWorld().func_201670_d()) {
			holding = null;
		}
	}

	@SubscribeEvent
	public static void onOverlay(RenderGameOverlayEvent.Pre event) {
		// Runs once per frame for the ALL element, before the rest of the HUD is drawn.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || holding == null) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		GaaraSandCoffin.SandCoffinEntity coffin = holding.get();
		// The world check drops a coffin that belongs to a world the player has left.
		if (minecraft.field_71441_e == null || minecraft.field_71439_g == null
				|| coffin == null || coffin.field_70170_p != minecraft.field_71441_e) {
			holding = null;
			return;
		}
		float age = coffin.field_70173_aa + event.getPartialTicks();
		int armed = coffin.armedTick();
		float[] tint = GaaraSandCoffinMath.screenTint(coffin.stage(), age - coffin.stageTick(),
				armed >= 0 ? age - armed : -1.0F);
		// A dead coffin stays held until the summed tint falls to 0.003, so its fade-out finishes
		// before it is released.
		if (!coffin.func_70089_S() && tint[0] + tint[1] + tint[2] <= 0.003F) {
			holding = null;
			return;
		}
		float sandAll = tint[0];
		float sandBottom = tint[1];
		float red = tint[2];
		// A living coffin with negligible tint is kept but nothing is drawn.
		if (sandAll + sandBottom + red <= 0.003F) {
			return;
		}

		int width = event.getWindow().func_198107_o();
		int height = event.getWindow().func_198087_p();
		// The frame band is 24% of the smaller scaled dimension, e.g. 64.8 pixels on a 480 by 270
		// scaled window.
		float band = Math.min(width, height) * 0.24F;
		// No texture, blending and smooth shading let per-vertex alpha form gradients; depth
		// writes are off, and all of this is undone after the draw.
		RenderSystem.disableTexture();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableAlphaTest();
		RenderSystem.shadeModel(GL11.GL_SMOOTH);
		RenderSystem.depthMask(false);
		BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
		if (sandBottom > 0.003F) {
			// The ground coming up to meet the face: a bottom-weighted rise.
			float tall = height * (0.18F + 0.22F * sandBottom);
			edge(buffer, 0, height - tall, width, height, SAND_RGB, 0, 0, 0.62F * sandBottom, 0.62F * sandBottom);
		}
		if (sandAll > 0.003F) {
			frame(buffer, width, height, band, SAND_RGB, 0.55F * sandAll);
		}
		if (red > 0.003F) {
			// sin spans -1 to 1, so the pulse swings between 0.7 and 1.0.
			float pulse = 0.85F + 0.15F * MathHelper.func_76126_a(age * 1.3F);
			// The red band grows from 0.8 to 1.3 times the sand band as red goes 0 to 1.
			frame(buffer, width, height, band * (0.8F + 0.5F * red), RED_RGB, 0.60F * red * pulse);
		}
		// A single draw submits the rise and both frames together.
		Tessellator.func_178181_a().func_78381_a();
		RenderSystem.depthMask(true);
		RenderSystem.shadeModel(GL11.GL_FLAT);
		RenderSystem.enableAlphaTest();
		RenderSystem.disableBlend();
		RenderSystem.enableTexture();
	}

	/**
	 * Four bands, each at full alpha on the screen edge and fading to zero inward; where they meet
	 * at the corners they overlap and blend twice.
	 */
	private static void frame(BufferBuilder buffer, float width, float height, float band, int rgb, float alpha) {
		edge(buffer, 0, 0, width, band, rgb, alpha, alpha, 0, 0);
		edge(buffer, 0, height - band, width, height, rgb, 0, 0, alpha, alpha);
		side(buffer, 0, 0, band, height, rgb, alpha, 0);
		side(buffer, width - band, 0, width, height, rgb, 0, alpha);
	}

	/** One quad with a separate alpha at each corner. */
	private static void edge(BufferBuilder buffer, float x0, float y0, float x1, float y1, int rgb,
			float topLeft, float topRight, float bottomRight, float bottomLeft) {
		// Splits the packed colour into 0 to 1 channel values.
		float r = ((rgb >> 16) & 0xFF) / 255.0F;
		float g = ((rgb >> 8) & 0xFF) / 255.0F;
		float b = (rgb & 0xFF) / 255.0F;
		// Vertices run bottom-left, bottom-right, top-right, top-left, with y growing downward on
		// screen.
		buffer.func_225582_a_(x0, y1, 0.0D).func_227885_a_(r, g, b, bottomLeft).func_181675_d();
		buffer.func_225582_a_(x1, y1, 0.0D).func_227885_a_(r, g, b, bottomRight).func_181675_d();
		buffer.func_225582_a_(x1, y0, 0.0D).func_227885_a_(r, g, b, topRight).func_181675_d();
		buffer.func_225582_a_(x0, y0, 0.0D).func_227885_a_(r, g, b, topLeft).func_181675_d();
	}

	/**
	 * A horizontal gradient: the left alpha sits on the x0 edge and the right alpha on the x1
	 * edge.
	 */
	private static void side(BufferBuilder buffer, float x0, float y0, float x1, float y1, int rgb,
			float left, float right) {
		float r = ((rgb >> 16) & 0xFF) / 255.0F;
		float g = ((rgb >> 8) & 0xFF) / 255.0F;
		float b = (rgb & 0xFF) / 255.0F;
		buffer.func_225582_a_(x0, y1, 0.0D).func_227885_a_(r, g, b, left).func_181675_d();
		buffer.func_225582_a_(x1, y1, 0.0D).func_227885_a_(r, g, b, right).func_181675_d();
		buffer.func_225582_a_(x1, y0, 0.0D).func_227885_a_(r, g, b, right).func_181675_d();
		buffer.func_225582_a_(x0, y0, 0.0D).func_227885_a_(r, g, b, left).func_181675_d();
	}
}
