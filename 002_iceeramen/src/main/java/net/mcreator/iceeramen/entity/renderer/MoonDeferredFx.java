/*
 * Collects camera-facing textured quads into batches during the frame and draws them all once the
 * world has finished rendering. Callers build a Batch by calling vertex or billboard, then pass it
 * to queue; onRenderWorldLast empties the shared queue, streams each batch's packed floats into
 * the buffer for its RenderType and flushes that type straight away. The queue is a static list
 * shared by all callers, holds at most 64 batches and is cleared on every drawing pass, so each
 * queued batch is drawn at most once.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MoonDeferredFx {

	/**
	 * Cap on queued batches; when it is reached, queue drops the oldest batch first.
	 */
	private static final int MAX_BATCHES = 64;
	private static final List<Batch> QUEUE = new ArrayList<>();

	static final ResourceLocation PUFF_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/moon_poison_mist_puff.png");
	static final ResourceLocation DOT_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/moon_fx_soft_dot.png");

	static final RenderType PUFF = Types.make("iceeramen_moon_mist_puff", PUFF_TEXTURE, false);
	static final RenderType DOT = Types.make("iceeramen_moon_fx_dot", DOT_TEXTURE, false);
	static final RenderType DOT_GLOW = Types.make("iceeramen_moon_fx_dot_glow", DOT_TEXTURE, true);
	static final RenderType PETAL = Types.make("iceeramen_moon_fx_petal", GenjutsuDriftClientEffect.PETAL_TEXTURE, false);

	private MoonDeferredFx() {
	}

	/**
	 * Growable float array of packed vertices that all share one RenderType.
	 */
	static final class Batch {
		final RenderType type;
		// 9 floats per vertex: position (3), colour (4), uv (2)
		float[] data = new float[64 * 9];
		/**
		 * Count of floats written so far, always a multiple of 9.
		 */
		int floats;

		Batch(RenderType type) {
			this.type = type;
		}

		/**
		 * Appends one vertex, doubling the array when 9 more floats would not fit: after 64
		 * vertices floats is 576, so the 65th grows data to 1152.
		 */
		void vertex(double x, double y, double z, float r, float g, float b, float a, float u, float v) {
			if (floats + 9 > data.length)
				data = Arrays.copyOf(data, data.length * 2);
			float[] d = data;
			int i = floats;
			d[i] = (float) x;
			d[i + 1] = (float) y;
			d[i + 2] = (float) z;
			d[i + 3] = r;
			d[i + 4] = g;
			d[i + 5] = b;
			d[i + 6] = a;
			d[i + 7] = u;
			d[i + 8] = v;
			floats = i + 9;
		}

		/**
		 * Writes a square of half-width size centred on c, turned to face back along c toward the
		 * origin and rotated by roll radians. Quads that are nearly transparent or tiny are
		 * skipped.
		 */
		void billboard(Vector3d c, double size, double roll, int rgb, float alpha, float u0, float v0, float u1, float v1) {
			if (alpha <= 0.003F || size <= 0.005D)
				return;
			double len = Math.sqrt(c.field_72450_a * c.field_72450_a + c.field_72448_b * c.field_72448_b + c.field_72449_c * c.field_72449_c);
			// A point almost at the origin has no usable direction, so it falls back to facing +Z
			// instead of dividing by nearly zero.
			Vector3d forward = len < 0.0001D ? new Vector3d(0.0D, 0.0D, 1.0D) : c.func_186678_a(-1.0D / len);
			// Crossing with the Y axis when forward is nearly vertical would give a near-zero
			// vector, so the X axis is used instead.
			Vector3d helper = Math.abs(forward.field_72448_b) > 0.965D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d right = helper.func_72431_c(forward).func_72432_b();
			Vector3d up = forward.func_72431_c(right).func_72432_b();
			double cr = Math.cos(roll);
			double sr = Math.sin(roll);
			// r and u are the right and up axes rotated by roll and scaled to the half-size, so
			// the quad is 2 * size across.
			Vector3d r = right.func_186678_a(cr).func_178787_e(up.func_186678_a(sr)).func_186678_a(size);
			Vector3d u = up.func_186678_a(cr).func_178788_d(right.func_186678_a(sr)).func_186678_a(size);
			// Unpacks 0xRRGGBB, for example 0xC8A8F0 gives red 200/255, green 168/255 and blue
			// 240/255.
			float red = ((rgb >> 16) & 255) / 255.0F;
			float gre = ((rgb >> 8) & 255) / 255.0F;
			float blu = (rgb & 255) / 255.0F;
			// Corners go bottom-left, bottom-right, top-right, top-left, with v1 on the bottom
			// edge and v0 on the top.
			vertex(c.field_72450_a - r.field_72450_a - u.field_72450_a, c.field_72448_b - r.field_72448_b - u.field_72448_b, c.field_72449_c - r.field_72449_c - u.field_72449_c, red, gre, blu, alpha, u0, v1);
			vertex(c.field_72450_a + r.field_72450_a - u.field_72450_a, c.field_72448_b + r.field_72448_b - u.field_72448_b, c.field_72449_c + r.field_72449_c - u.field_72449_c, red, gre, blu, alpha, u1, v1);
			vertex(c.field_72450_a + r.field_72450_a + u.field_72450_a, c.field_72448_b + r.field_72448_b + u.field_72448_b, c.field_72449_c + r.field_72449_c + u.field_72449_c, red, gre, blu, alpha, u1, v0);
			vertex(c.field_72450_a - r.field_72450_a + u.field_72450_a, c.field_72448_b - r.field_72448_b + u.field_72448_b, c.field_72449_c - r.field_72449_c + u.field_72449_c, red, gre, blu, alpha, u0, v0);
		}

		boolean isEmpty() {
			return floats == 0;
		}
	}

	/**
	 * Subclasses RenderType only to reach its protected factory and render-state constants.
	 */
	static final class Types extends RenderType {
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState("iceeramen_moon_deferred_additive",
				() -> {
					RenderSystem.enableBlend();
					// Colour adds source times alpha onto what is already drawn, which brightens
					// it, while the alpha channel blends in the usual way.
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					// Puts the blend back to default so later draws are not left additive.
					RenderSystem.defaultBlendFunc();
				});

		private Types(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Draw mode 7 is quad mode, which matches the four vertices billboard writes per quad;
		 * additive chooses ADDITIVE and otherwise a built-in transparency state is used.
		 */
		static RenderType make(String name, ResourceLocation texture, boolean additive) {
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 65536, false, false,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(additive ? ADDITIVE : field_228515_g_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(false));
		}
	}

	static Vector3d camera() {
		return Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
	}

	/**
	 * Null or empty batches are ignored, so an empty batch never takes a queue slot.
	 */
	static void queue(Batch batch) {
		if (batch == null || batch.isEmpty())
			return;
		if (QUEUE.size() >= MAX_BATCHES)
			QUEUE.remove(0);
		QUEUE.add(batch);
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (QUEUE.isEmpty())
			return;
		// Copies the queue and clears it before drawing, so the queue always starts the next frame
		// empty.
		List<Batch> batches = new ArrayList<>(QUEUE);
		QUEUE.clear();
		MatrixStack ms = event.getMatrixStack();
		// Every vertex is transformed by the current top pose of the event's matrix stack.
		Matrix4f pose = ms.func_227866_c_().func_227870_a_();
		IRenderTypeBuffer.Impl buffers = Minecraft.func_71410_x().func_228019_au_().func_228487_b_();
		for (Batch batch : batches) {
			IVertexBuilder buffer = buffers.getBuffer(batch.type);
			float[] d = batch.data;
			// The loop only reads whole 9-float vertices.
			for (int i = 0; i + 8 < batch.floats; i += 9)
				buffer.func_227888_a_(pose, d[i], d[i + 1], d[i + 2]).func_227885_a_(d[i + 3], d[i + 4], d[i + 5], d[i + 6]).func_225583_a_(d[i + 7], d[i + 8]).func_181675_d();
			// Flushes this type's buffer right after filling it, so each batch is drawn in queue
			// order.
			buffers.func_228462_a_(batch.type);
		}
	}
}
