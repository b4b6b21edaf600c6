/*
 * Draws a short-lived field of earth spikes around an entity's origin on the client, plus brown
 * crack streaks on the ground. Each render call reads the entity's progress, radius and visual
 * seed once, draws the cracks, then one large center spike, then up to 86 field spikes arranged in
 * five concentric bands. Every per-spike random value comes from random01 hashing the seed, spike
 * index and a salt, so the same seed redraws the same layout every frame without stored state.
 * renderSpike turns the shared progress into each spike's rise, overshoot and later sink,
 * staggered by its delay and ring distance.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.EarthSpikeFieldEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class EarthSpikeFieldRenderer {
	private static final ResourceLocation SPIKE_TEXTURE = new ResourceLocation("iceeramen:textures/entities/earthspikes_1.png");
	private static final ResourceLocation DUST_TEXTURE = new ResourceLocation("iceeramen:textures/particle/muddyearthparticle.png");
	private static final int FULL_LIGHT = 0xF000F0;
	private static final int FIELD_SPIKE_COUNT = 86;
	/**
	 * Prefix boundaries split the 86 field indices into bands of 16, 22, 24, 16 and 8 spikes,
	 * inner to outer; the last entry must equal FIELD_SPIKE_COUNT so bandForIndex and the
	 * bandCount lookup stay in range.
	 */
	private static final int[] BAND_STARTS = new int[] { 0, 16, 38, 62, 78, FIELD_SPIKE_COUNT };
	private static final float MODEL_UPRIGHT_CORRECTION_DEGREES = 180.0F;
	/**
	 * Timing values are fractions of the entity's progress: a spike rises over 0.105 of progress
	 * after its delay and sinks over 0.20, starting at SINK_WAVE_START plus up to SINK_WAVE_SPREAD
	 * scaled by ring distance.
	 */
	private static final float ERUPTION_WINDOW = 0.105F;
	private static final float SINK_WINDOW = 0.20F;
	/**
	 * Offsets in blocks: a spike starts 1.58 below its ground height, so at full rise (2.78) its
	 * base sits 1.2 above it, and sinking lowers it by up to a further 0.86.
	 */
	private static final float SPIKE_START_Y = -1.58F;
	private static final float SPIKE_RISE_DISTANCE = 2.78F;
	private static final float SPIKE_SINK_DISTANCE = 0.86F;
	private static final float SINK_WAVE_START = 0.66F;
	private static final float SINK_WAVE_SPREAD = 0.20F;

	private static final float[] ANCHOR_PULLBACKS = new float[] { 1.00F, 0.76F, 0.54F, 0.34F };

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Runs when ModelRegistryEvent fires and binds CustomRender to the field entity type.
			RenderingRegistry.registerEntityRenderingHandler(EarthSpikeFieldEntity.entity, renderManager -> new CustomRender(renderManager));
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<EarthSpikeFieldEntity.CustomEntity> {
		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			// Shadow size is set to zero, so the base renderer draws no shadow under the field.
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(EarthSpikeFieldEntity.CustomEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight) {
			matrixStack.func_227860_a_();
			// Progress, radius and seed are read once and shared by every crack and spike so they
			// stay in step; layoutStride only thins the field spikes, never the center spike or
			// the cracks.
			float progress = entity.getProgress(partialTicks);
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			Vector3d origin = entity.getOriginVec();
			int layoutStride = SpikeRenderOptimization.layoutStrideForDistanceSquared(this.field_76990_c.func_78714_a(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c));
			renderCracks(entity, matrixStack, buffer, progress, radius, seed);

			IVertexBuilder vb = buffer.getBuffer(RenderType.func_228638_b_(SPIKE_TEXTURE));
			// Index 0 is reserved for the center spike and field spikes use i + 1, which is why
			// resolveSpikeAnchor passes FIELD_SPIKE_COUNT + 1 as the total; a null anchor skips
			// that spike.
			SpikeRenderOptimization.GroundAnchor centerAnchor = resolveSpikeAnchor(entity, 0.0F, 0.0F, 0, seed);
			if (centerAnchor != null) {
				float centerWidth = 2.02F + random01(seed, 0, 301) * 0.58F;
				float centerHeight = 1.32F + random01(seed, 0, 307) * 0.42F;
				// The center spike has zero delay, zero yaw, tilt 3 and ring distance 0, so it
				// erupts first and starts sinking earliest, near progress 0.66.
				renderSpike(matrixStack, vb, centerAnchor.dx, centerAnchor.dz, centerAnchor.groundY, centerWidth, 0.0F, centerHeight, progress, 0.0F, 3.0F,
						0.0F, seed, 0);
			}
			renderJaggedField(entity, matrixStack, vb, progress, radius, seed, layoutStride);

			// The stack is restored before the base renderer runs, so the super call sees the
			// matrix it was given.
			matrixStack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
		}

		private void renderJaggedField(EarthSpikeFieldEntity.CustomEntity entity, MatrixStack matrixStack, IVertexBuilder vb, float progress, float radius, int seed,
				int layoutStride) {
			for (int i = 0; i < FIELD_SPIKE_COUNT; i++) {
				if (!SpikeRenderOptimization.shouldRenderLayoutIndex(i, layoutStride, seed)) {
					continue;
				}
				// Example: i = 40 falls in band 2, which starts at 38 and holds 24 spikes, so
				// bandIndex is 2.
				int band = bandForIndex(i);
				int bandStart = BAND_STARTS[band];
				int bandCount = BAND_STARTS[band + 1] - bandStart;
				int bandIndex = i - bandStart;

				float randA = random01(seed, i, 11);
				float randB = random01(seed, i, 29);
				float randC = random01(seed, i, 47);
				float randD = random01(seed, i, 67);

				float angleJitter = band == 0 ? 0.32F : band == 1 ? 0.15F : 0.10F;
				// Spikes sit at (bandIndex + 0.5) / bandCount of a full turn, jittered by at most
				// half of angleJitter / bandCount turns; band 1, index 0 with randA 0.5 lands at
				// 2π·0.5/22 ≈ 0.143 rad.
				float angle = ((float) Math.PI * 2.0F) * (((bandIndex + 0.5F) / bandCount) + (randA - 0.5F) * angleJitter / Math.max(1, bandCount));
				// Band ranges overlap slightly (band 0 reaches 0.24 while band 1 starts at 0.18),
				// and the outer band reaches 1.04, just past the radius.
				float ringMin = band == 0 ? 0.03F : band == 1 ? 0.18F : band == 2 ? 0.38F : band == 3 ? 0.58F : 0.78F;
				float ringMax = band == 0 ? 0.24F : band == 1 ? 0.44F : band == 2 ? 0.66F : band == 3 ? 0.86F : 1.04F;
				float ring = MathHelper.func_219799_g(randB, ringMin, ringMax);
				float distance = radius * ring;
				float dx = MathHelper.func_76134_b(angle) * distance;
				float dz = MathHelper.func_76126_a(angle) * distance;

				SpikeRenderOptimization.GroundAnchor anchor = resolveSpikeAnchor(entity, dx, dz, i + 1, seed);
				if (anchor == null) {
					continue;
				}

				// Inner bands get wider, taller and more upright spikes; lean grows from 3–12
				// degrees in band 0 to 22–42 degrees in band 4.
				float scale = band == 0 ? 1.04F : band == 1 ? 0.82F : band == 2 ? 0.62F : band == 3 ? 0.48F : 0.34F;
				float heightScale = band == 0 ? 1.74F : band == 1 ? 1.36F : band == 2 ? 1.02F : band == 3 ? 0.76F : 0.56F;
				float lean = band == 0 ? MathHelper.func_219799_g(randC, 3.0F, 12.0F) : band == 1 ? MathHelper.func_219799_g(randC, 7.0F, 20.0F) : band == 2 ? MathHelper.func_219799_g(randC, 12.0F, 28.0F) : band == 3 ? MathHelper.func_219799_g(randC, 18.0F, 36.0F) : MathHelper.func_219799_g(randC, 22.0F, 42.0F);
				// Yaw follows the radial angle in degrees plus up to ±22; spikes with randD below
				// 0.10 turn 90 degrees either way, those from 0.10 to 0.22 turn back toward the
				// center, and both get reduced lean.
				float yaw = angle * 57.29578F + MathHelper.func_219799_g(random01(seed, i, 83), -22.0F, 22.0F);
				if (randD < 0.10F) {
					yaw += (random01(seed, i, 101) < 0.5F ? -1.0F : 1.0F) * 90.0F;
					lean *= 0.78F;
				} else if (randD < 0.22F) {
					yaw += 180.0F + MathHelper.func_219799_g(random01(seed, i, 107), -18.0F, 18.0F);
					lean *= 0.62F;
				}
				// Band 0 starts almost at once (delay up to 0.035), while outer spikes wait 0.025
				// plus up to 0.085 scaled by ring plus up to 0.055 random, so the eruption sweeps
				// outward.
				float delay = band == 0 ? random01(seed, i, 127) * 0.035F : 0.025F + ring * 0.085F + random01(seed, i, 139) * 0.055F;
				float widthVariation = band == 0 ? MathHelper.func_219799_g(random01(seed, i, 151), 0.78F, 1.56F) : band == 1 ? MathHelper.func_219799_g(random01(seed, i, 151), 0.68F, 1.50F) : band == 2 ? MathHelper.func_219799_g(random01(seed, i, 151), 0.58F, 1.42F) : band == 3 ? MathHelper.func_219799_g(random01(seed, i, 151), 0.52F, 1.30F) : MathHelper.func_219799_g(random01(seed, i, 151), 0.46F, 1.18F);
				float heightVariation = band == 0 ? MathHelper.func_219799_g(random01(seed, i, 163), 1.05F, 1.90F) : band == 1 ? MathHelper.func_219799_g(random01(seed, i, 163), 0.86F, 1.62F) : band == 2 ? MathHelper.func_219799_g(random01(seed, i, 163), 0.72F, 1.38F) : band == 3 ? MathHelper.func_219799_g(random01(seed, i, 163), 0.60F, 1.14F) : MathHelper.func_219799_g(random01(seed, i, 163), 0.52F, 0.98F);

				renderSpike(matrixStack, vb, anchor.dx, anchor.dz, anchor.groundY, scale * widthVariation, yaw, heightScale * heightVariation, progress, delay, lean, ring, seed, i + 1);
			}
		}

		/**
		 * Scans BAND_STARTS for the first boundary above index; any index at or past 86 falls back
		 * to the last band, 4.
		 */
		private static int bandForIndex(int index) {
			for (int band = 0; band < BAND_STARTS.length - 1; band++) {
				if (index < BAND_STARTS[band + 1]) {
					return band;
				}
			}
			return BAND_STARTS.length - 2;
		}

		private void renderSpike(MatrixStack matrixStack, IVertexBuilder vb, float dx, float dz, float groundY, float scale, float yaw, float heightScale, float progress, float delay, float tilt, float ringDistance, int seed, int index) {
			// local is this spike's own 0–1 eruption time, eased out cubically into appear;
			// progress 0.10 with delay 0.0475 gives local 0.5 and appear 0.875.
			float local = MathHelper.func_76131_a((progress - delay) / ERUPTION_WINDOW, 0.0F, 1.0F);
			float appear = 1.0F - (float) Math.pow(1.0F - local, 3.0D);
			float sinkRandom = MathHelper.func_219799_g(random01(seed, index, 241), -0.018F, 0.022F);
			// The sink start grows with ring distance (clamped to 1.1), so sinking also sweeps
			// outward; at ring 1.0 with no jitter it begins at progress 0.86 and would finish at
			// 1.06.
			float sinkStart = SINK_WAVE_START + MathHelper.func_76131_a(ringDistance, 0.0F, 1.1F) * SINK_WAVE_SPREAD + sinkRandom;
			float sink = smoothstep(MathHelper.func_76131_a((progress - sinkStart) / SINK_WINDOW, 0.0F, 1.0F));
			// Spikes not yet visible or nearly fully sunk return before any drawing or stack
			// change.
			if (appear <= 0.01F || sink >= 0.99F) {
				return;
			}

			// Shake (up to ±0.0225 blocks) and overshoot fade out as local reaches 1; overshoot
			// peaks at local 0.5, where rise is 0.875 + 0.24 = 1.115, capped at 1.16, before
			// settling to 1.
			float earlyShake = local < 1.0F ? (1.0F - local) * 0.045F : 0.0F;
			float shakeX = (random01(seed, index, 211) - 0.5F) * earlyShake;
			float shakeZ = (random01(seed, index, 223) - 0.5F) * earlyShake;
			float overshoot = MathHelper.func_76126_a(local * (float) Math.PI) * 0.24F * (1.0F - sink);
			float rise = MathHelper.func_76131_a(appear + overshoot, 0.0F, 1.16F) * (1.0F - sink);

			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(dx + shakeX, groundY + SPIKE_START_Y + rise * SPIKE_RISE_DISTANCE - sink * SPIKE_SINK_DISTANCE, dz + shakeZ);
			// Rotations apply as yaw, then tilt only when positive, then a fixed 180-degree turn;
			// reordering them changes which way the lean points.
			matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
			if (tilt > 0.0F) {
				matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt));
			}
			matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(MODEL_UPRIGHT_CORRECTION_DEGREES));
			// Height stretches from 0.88 to 1.06 of its final value as the spike appears; width
			// uses scale alone.
			float eruptionStretch = 0.88F + appear * 0.18F;
			matrixStack.func_227862_a_(scale, heightScale * scale * eruptionStretch, scale);
			// Receives rise clamped to 0–1 rather than the overshooting value.
			SpikeGeometryBatch.renderUnitSpike(matrixStack, vb, 1.0F, 1.0F, 1.0F, MathHelper.func_76131_a(rise, 0.0F, 1.0F));
			matrixStack.func_227865_b_();
		}

		private SpikeRenderOptimization.GroundAnchor resolveSpikeAnchor(EarthSpikeFieldEntity.CustomEntity entity, float dx, float dz, int index, int seed) {
			return SpikeRenderOptimization.resolveAnchor(entity, FIELD_SPIKE_COUNT + 1, index, seed, entity.getOriginVec(), dx, dz, ANCHOR_PULLBACKS, false);
		}

		private void renderCracks(EarthSpikeFieldEntity.CustomEntity entity, MatrixStack matrixStack, IRenderTypeBuffer buffer, float progress, float radius, int seed) {
			// ruptureFlash adds up to 0.45 alpha at progress 0 and is gone by 0.18; alpha fades in
			// over the first 0.08 of progress and out by smoothstep from 0.72 to 1.0, so progress
			// 0.04 gives alpha 0.5 and a flash of about 0.35.
			float ruptureFlash = MathHelper.func_76131_a(1.0F - progress / 0.18F, 0.0F, 1.0F) * 0.45F;
			float alpha = (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F))) * MathHelper.func_76131_a(progress / 0.08F, 0.0F, 1.0F);
			if (alpha <= 0.02F) {
				return;
			}

			IVertexBuilder vb = buffer.getBuffer(RenderType.func_228644_e_(DUST_TEXTURE));
			Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
			// Thirty streaks spread evenly around a turn with small jitter, each running from
			// 12–24% to 48–98% of the radius, with the end point's x and z angles nudged
			// independently by up to ±0.09 rad.
			for (int i = 0; i < 30; i++) {
				float angle = ((float) Math.PI * 2.0F) * ((i / 30.0F) + random01(seed, i, 5) * 0.08F);
				float inner = radius * (0.12F + random01(seed, i, 9) * 0.12F);
				float outer = radius * (0.48F + random01(seed, i, 19) * 0.50F);
				float width = 0.10F + random01(seed, i, 31) * 0.11F;
				float sx = MathHelper.func_76134_b(angle) * inner;
				float sz = MathHelper.func_76126_a(angle) * inner;
				float ex = MathHelper.func_76134_b(angle + random01(seed, i, 37) * 0.18F - 0.09F) * outer;
				float ez = MathHelper.func_76126_a(angle + random01(seed, i, 43) * 0.18F - 0.09F) * outer;
				drawGroundQuad(vb, matrix, sx, sz, ex, ez, width, alpha * (0.34F + random01(seed, i, 59) * 0.30F + ruptureFlash));
			}
		}

		private void drawGroundQuad(IVertexBuilder vb, Matrix4f matrix, float sx, float sz, float ex, float ez, float width, float alpha) {
			float dx = ex - sx;
			float dz = ez - sz;
			float len = MathHelper.func_76129_c(dx * dx + dz * dz);
			// Zero-length streaks return here, before len is used as a divisor.
			if (len < 0.0001F) {
				return;
			}
			// The unit perpendicular (-dz, dx) times width offsets both ends, giving a strip 2 ×
			// width wide.
			float nx = (-dz / len) * width;
			float nz = (dx / len) * width;
			// Cracks sit at a fixed 0.035 above the origin height and do not use resolved ground
			// heights as the spikes do.
			float y = 0.035F;
			vertex(vb, matrix, sx - nx, y, sz - nz, 0.0F, 0.0F, alpha);
			vertex(vb, matrix, sx + nx, y, sz + nz, 0.0F, 1.0F, alpha);
			vertex(vb, matrix, ex + nx, y, ez + nz, 1.0F, 1.0F, alpha);
			vertex(vb, matrix, ex - nx, y, ez - nz, 1.0F, 0.0F, alpha);
		}

		private void vertex(IVertexBuilder vb, Matrix4f matrix, float x, float y, float z, float u, float v, float alpha) {
			// Every crack vertex shares one brown color, the full-light value and an upward
			// normal; only position, UV and alpha vary.
			vb.func_227888_a_(matrix, x, y, z).func_227885_a_(0.36F, 0.25F, 0.18F, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT).func_227887_a_(new Matrix3f(), 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(EarthSpikeFieldEntity.CustomEntity entity) {
			return SPIKE_TEXTURE;
		}

		/**
		 * Clamps first, so inputs outside 0–1 map to 0 or 1; 0.25 gives 0.15625 and 0.5 gives 0.5.
		 */
		private static float smoothstep(float value) {
			float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		private static float random01(int seed, int index, int salt) {
			// Mixes seed, index and salt with wrapping multiplies, then three xorshift steps; the
			// low 24 bits divided by 2^24 − 1 give 0 to 1 inclusive, so equal inputs always repeat
			// and each salt gives an attribute its own stream.
			int value = seed ^ index * 73428767 ^ salt * 91227153;
			value ^= value << 13;
			value ^= value >>> 17;
			value ^= value << 5;
			return (value & 0xFFFFFF) / 16777215.0F;
		}
	}
}
