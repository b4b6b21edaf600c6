/*
 * Registers client renderers for four Kaguya entity types and draws one of them, the bone-spike
 * patch, as a generated field of spikes. Three types get InvisibleBoneRender, which adds no
 * drawing of its own and only reports a texture, while the patch gets BoneSpikeFieldRender. Each
 * frame the field renderer draws one center spike and up to 58 ring spikes, with every value
 * derived from the entity's visual seed through random01, so a given seed gives the same layout on
 * every frame. Timing comes from the entity's age since refresh and its sink progress.
 * SpikeRenderOptimization decides which ring indices are drawn at a given distance and where each
 * spike meets the ground.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class KaguyaJutsuEntityRenderer {
	/**
	 * Bound as the vertex buffer texture for the spike field and also returned as its entity
	 * texture.
	 */
	private static final ResourceLocation BONE_SPIKES_TEXTURE = new ResourceLocation("iceeramen:textures/entities/kaguya_bone_spikes.png");
	/**
	 * Returned as the texture of every type that uses InvisibleBoneRender.
	 */
	private static final ResourceLocation BONE_PROJECTILE_TEXTURE = new ResourceLocation("iceeramen:textures/entities/fingerbullets.png");

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Only BONE_SPIKE_PATCH gets the spike-field renderer; the channel, barrage and bullet
			// types share InvisibleBoneRender.
			RenderingRegistry.registerEntityRenderingHandler(KaguyaJutsuEntities.BONE_SPIKE_CHANNEL,
					renderManager -> new InvisibleBoneRender<>(renderManager));
			RenderingRegistry.registerEntityRenderingHandler(KaguyaJutsuEntities.BONE_SPIKE_PATCH, BoneSpikeFieldRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KaguyaJutsuEntities.FINGER_BULLET_BARRAGE,
					renderManager -> new InvisibleBoneRender<>(renderManager));
			RenderingRegistry.registerEntityRenderingHandler(KaguyaJutsuEntities.BONE_BULLET,
					renderManager -> new InvisibleBoneRender<>(renderManager));
		}
	}

	/**
	 * Renderer with no render override, so it contributes nothing beyond the base class apart from
	 * naming BONE_PROJECTILE_TEXTURE.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class InvisibleBoneRender<T extends Entity> extends EntityRenderer<T> {
		private InvisibleBoneRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public ResourceLocation func_110775_a(T entity) {
			return BONE_PROJECTILE_TEXTURE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class BoneSpikeFieldRender extends EntityRenderer<KaguyaJutsuEntities.BoneSpikePatchEntity> {
		/**
		 * Count of ring spikes only; the center spike is extra, which is why anchors are resolved
		 * over FIELD_SPIKE_COUNT + 1 slots.
		 */
		private static final int FIELD_SPIKE_COUNT = 58;
		/**
		 * Index boundaries of four rings: 0-9 (10 spikes), 10-25 (16), 26-43 (18) and 44-57 (14).
		 * The last entry must equal FIELD_SPIKE_COUNT so that bandForIndex and the band-size
		 * lookup stay in range.
		 */
		private static final int[] BAND_STARTS = new int[]{0, 10, 26, 44, FIELD_SPIKE_COUNT};
		private static final float MODEL_UPRIGHT_CORRECTION_DEGREES = 180.0F;
		/**
		 * A spike starts 1.88 below its anchor's ground height and climbs 3.18 per unit of rise,
		 * so rise 1.0 ends 1.30 above ground and the tip level reaches ground at about rise 0.59.
		 */
		private static final float SPIKE_START_Y = -1.88F;
		private static final float SPIKE_RISE_DISTANCE = 3.18F;
		/**
		 * Passed unchanged to SpikeRenderOptimization.resolveAnchor for every spike.
		 */
		private static final float[] ANCHOR_PULLBACKS = new float[]{1.0F, 0.78F, 0.56F, 0.34F};

		public BoneSpikeFieldRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(KaguyaJutsuEntities.BoneSpikePatchEntity entity, float entityYaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			Vector3d center = entity.getPatchCenterVec();
			// Blends previous and current coordinates by partialTicks; for example, previous 10,
			// current 11 and partialTicks 0.25 give 10.25.
			double ix = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
			double iy = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
			double iz = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
			stack.func_227860_a_();
			// The offset is the patch center minus the interpolated position, so every dx and dz
			// below is measured from the patch center, not from the entity.
			stack.func_227861_a_(center.field_72450_a - ix, center.field_72448_b - iy, center.field_72449_c - iz);
			IVertexBuilder vb = buffer.getBuffer(RenderType.func_228638_b_(BONE_SPIKES_TEXTURE));
			// Every per-spike value hashes this seed together with the spike index and a salt, so
			// the layout stays fixed across frames for one seed.
			int seed = entity.getVisualSeed();
			float age = entity.field_70173_aa + partialTicks;
			// Ring offsets scale with this radius; the outer band reaches 1.05 of it, which is
			// 3.15.
			float radius = 3.0F;
			float refreshAge = entity.getAgeSinceRefresh(partialTicks);
			float sink = entity.getSinkProgress(partialTicks);
			// A coarser stride at greater camera distance lets shouldRenderLayoutIndex skip ring
			// spikes; the center spike is drawn without this check.
			int layoutStride = SpikeRenderOptimization.layoutStrideForDistanceSquared(this.field_76990_c.func_78714_a(
					center.field_72450_a, center.field_72448_b, center.field_72449_c));
			renderCenterSpike(entity, stack, vb, seed, age, refreshAge, sink);
			renderSpikeField(entity, stack, vb, seed, age, refreshAge, sink, radius, layoutStride);

			stack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
		}

		/**
		 * Draws index 0 at the patch center. It starts emerging at once over 5 ticks, its rise is
		 * 1.08 plus up to about 0.14 from emergence plus a small tremble, capped at 1.22 and
		 * scaled down by sinking. Full sink also narrows it by 28% and shortens it by 18%. It is
		 * skipped when no anchor is found or when rise falls to 0.015 or below.
		 */
		private void renderCenterSpike(KaguyaJutsuEntities.BoneSpikePatchEntity entity, MatrixStack stack, IVertexBuilder vb, int seed, float age,
				float refreshAge, float sink) {
			SpikeRenderOptimization.GroundAnchor anchor = resolveSpikeAnchor(entity, 0.0F, 0.0F, 0, seed);
			if (anchor == null) {
				return;
			}
			float emergence = spikeEmergence(refreshAge, 0.0F, 5.0F);
			float sinkAmount = unevenSink(sink, seed, 0);
			float motion = eruptionMotion(refreshAge, 0.0F, 5.0F);
			float tremble = motion * MathHelper.func_76126_a(age * 1.7F + random01(seed, 0, 111) * ((float) Math.PI * 2F)) * 0.035F;
			float rise = MathHelper.func_76131_a((1.08F + emergence * 0.12F + tremble) * (1.0F - sinkAmount), 0.0F, 1.22F);
			if (rise <= 0.015F) {
				return;
			}
			renderSpike(stack, vb, anchor.dx, anchor.dz, anchor.groundY, 0.88F * (1.0F - sinkAmount * 0.28F), 3.86F * (1.0F - sinkAmount * 0.18F),
					random01(seed, 0, 211) * 360.0F, 0.0F, rise, 0.0F);
		}

		/**
		 * For each index that passes the stride filter, the spike is set at an evenly spaced angle
		 * within its band and a radius inside that band's ring range, then its timing, size and
		 * tilt are taken from hashes of seed, index and a distinct salt. Each salt picks an
		 * independent value, so editing one salt reshuffles only that attribute.
		 */
		private void renderSpikeField(KaguyaJutsuEntities.BoneSpikePatchEntity entity, MatrixStack stack, IVertexBuilder vb, int seed, float age,
				float refreshAge, float sink, float radius, int layoutStride) {
			for (int i = 0; i < FIELD_SPIKE_COUNT; i++) {
				if (!SpikeRenderOptimization.shouldRenderLayoutIndex(i, layoutStride, seed)) {
					continue;
				}
				int band = bandForIndex(i);
				int bandStart = BAND_STARTS[band];
				int bandCount = BAND_STARTS[band + 1] - bandStart;
				int bandIndex = i - bandStart;
				float randA = random01(seed, i, 11);
				float randB = random01(seed, i, 29);
				random01(seed, i, 47);
				float randD = random01(seed, i, 67);
				// Band 1 has 16 slots, so bandIndex 3 with randA 0.5 sits at 3.5/16 of a turn;
				// randA moves it at most 0.09/16 of a turn, well inside its 1/16 slot. Math.max
				// guards against a zero count.
				float angle = (float) Math.PI * 2F * ((bandIndex + 0.5F) / Math.max(1, bandCount) + (randA - 0.5F) * 0.18F / Math.max(1, bandCount));
				// The ring ranges of neighboring bands overlap slightly (0.30-0.34, 0.54-0.60,
				// 0.78-0.84), which blurs the band edges.
				float ringMin = band == 0 ? 0.10F : band == 1 ? 0.30F : band == 2 ? 0.54F : 0.78F;
				float ringMax = band == 0 ? 0.34F : band == 1 ? 0.60F : band == 2 ? 0.84F : 1.05F;
				float ring = MathHelper.func_219799_g(randB, ringMin, ringMax);
				float dx = MathHelper.func_76134_b(angle) * radius * ring;
				float dz = MathHelper.func_76126_a(angle) * radius * ring;
				// Ring spikes use anchor index i + 1 because index 0 belongs to the center spike.
				SpikeRenderOptimization.GroundAnchor anchor = resolveSpikeAnchor(entity, dx, dz, i + 1, seed);
				if (anchor == null) {
					continue;
				}
				float sizeClass = random01(seed, i, 121);
				// Outer spikes may start later, after up to 5 + 3·ring ticks; at ring 1.0 that is
				// up to 8 ticks.
				float riseDelay = MathHelper.func_219799_g(random01(seed, i, 229), 0.0F, 5.0F + ring * 3.0F);
				// Hash values under 0.42 give fast spikes that rise in 3 to 5 ticks; the rest take
				// 8 to 13.
				boolean fastSpike = random01(seed, i, 233) < 0.42F;
				float riseDuration = fastSpike ? MathHelper.func_219799_g(random01(seed, i, 239), 3.0F, 5.0F)
						: MathHelper.func_219799_g(random01(seed, i, 241), 8.0F, 13.0F);
				float emergence = spikeEmergence(refreshAge, riseDelay, riseDuration);
				float finalRise = MathHelper.func_219799_g(random01(seed, i, 131), 0.72F, 1.22F);
				float sinkAmount = unevenSink(sink, seed, i + 1);
				float motion = eruptionMotion(refreshAge, riseDelay, riseDuration);
				// Adds up to 0.12 extra rise while the spike is moving and none once
				// eruptionMotion has returned to zero.
				float overshoot = MathHelper.func_76126_a(MathHelper.func_76131_a((refreshAge - riseDelay) / riseDuration, 0.0F, 1.0F) * (float) Math.PI)
						* motion * MathHelper.func_219799_g(random01(seed, i, 251), 0.0F, 0.12F);
				float tremble = motion * MathHelper.func_76126_a(age * (1.05F + random01(seed, i, 137) * 0.80F) + random01(seed, i, 149) * ((float) Math.PI * 2F))
						* 0.052F;
				float rise = MathHelper.func_76131_a((finalRise * emergence + overshoot + tremble) * (1.0F - sinkAmount), 0.0F, 1.28F);
				// Spikes that have not yet emerged or have sunk away are skipped entirely.
				if (rise <= 0.02F) {
					continue;
				}

				// sizeClass ties width and height together: below 0.18 gives narrow (0.58) and
				// tall, below 0.68 normal, below 0.88 wide (1.42) and short, and above that 1.10
				// wide and tallest.
				float widthClass = widthClassScale(sizeClass);
				float heightClass = heightClassScale(sizeClass, random01(seed, i, 271));
				// Base width shrinks outward from 0.62 to 0.35 by band, is scaled by a random 0.45
				// to 2.15, and drops by up to 30% as the spike sinks.
				float width = (band == 0 ? 0.62F : band == 1 ? 0.53F : band == 2 ? 0.43F : 0.35F) * widthClass
						* MathHelper.func_219799_g(random01(seed, i, 151), 0.45F, 2.15F) * (1.0F - sinkAmount * 0.30F);
				float height = (band == 0 ? 3.15F : band == 1 ? 2.68F : band == 2 ? 2.18F : 1.75F) * heightClass
						* MathHelper.func_219799_g(random01(seed, i, 163), 0.55F, 1.95F) * (1.0F - sinkAmount * 0.20F);
				// Yaw follows the placement angle in degrees, with up to 26 degrees of jitter
				// either way.
				float yaw = angle * (180.0F / (float) Math.PI) + MathHelper.func_219799_g(random01(seed, i, 181), -26.0F, 26.0F);
				// Lean grows outward from 6 to 20 degrees by band, times a random 0.55 to 1.18.
				float lean = (band == 0 ? 6.0F : band == 1 ? 10.0F : band == 2 ? 15.0F : 20.0F)
						* MathHelper.func_219799_g(randD, 0.55F, 1.18F);

				renderSpike(stack, vb, anchor.dx, anchor.dz, anchor.groundY, width, height, yaw, lean, rise, ring);
			}
		}

		/**
		 * Places one spike at its anchor and rise height, applies yaw, then the tilt scaled by
		 * 0.55 + 0.35·ringDistance, then the fixed 180-degree correction, then scales it and emits
		 * unit geometry.
		 */
		private void renderSpike(MatrixStack stack, IVertexBuilder vb, float dx, float dz, float groundY, float width, float height, float yaw, float tilt,
				float rise, float ringDistance) {
			// Jitter is at most 0.025 at rise 0 and vanishes at rise 1, so only partly risen
			// spikes wobble.
			float shake = (1.0F - MathHelper.func_76131_a(rise, 0.0F, 1.0F)) * 0.025F;
			stack.func_227860_a_();
			stack.func_227861_a_(dx + shake * MathHelper.func_76126_a(yaw * 0.07F), groundY + SPIKE_START_Y + rise * SPIKE_RISE_DISTANCE,
					dz + shake * MathHelper.func_76134_b(yaw * 0.09F));
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
			// The center spike passes tilt 0 and skips this step.
			if (tilt > 0.0F) {
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt * (0.55F + ringDistance * 0.35F)));
			}
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(MODEL_UPRIGHT_CORRECTION_DEGREES));
			// Height stretch goes from 0.72 at rise 0 to 1.06 at rise 1.
			float stretch = 0.72F + rise * 0.34F;
			stack.func_227862_a_(width, height * stretch, width);
			SpikeGeometryBatch.renderUnitSpike(stack, vb, 1.0F, 1.0F, 1.0F, MathHelper.func_76131_a(rise, 0.0F, 1.0F));
			stack.func_227865_b_();
		}

		private SpikeRenderOptimization.GroundAnchor resolveSpikeAnchor(KaguyaJutsuEntities.BoneSpikePatchEntity entity, float dx, float dz, int index,
				int seed) {
			// The slot count of 59 covers center index 0 and ring indices 1 to 58; callers treat a
			// null anchor as no spike.
			return SpikeRenderOptimization.resolveAnchor(entity, FIELD_SPIKE_COUNT + 1, index, seed, entity.getPatchCenterVec(), dx, dz,
					ANCHOR_PULLBACKS, false);
		}

		/**
		 * Linear scan over BAND_STARTS: index 9 maps to band 0 and index 10 to band 1; indices of
		 * 58 or more fall back to band 3.
		 */
		private static int bandForIndex(int index) {
			for (int band = 0; band < BAND_STARTS.length - 1; band++) {
				if (index < BAND_STARTS[band + 1]) {
					return band;
				}
			}
			return BAND_STARTS.length - 2;
		}

		/**
		 * Progress grows quadratically up to 0.58, reaching about 0.76, then jumps to about 0.97
		 * and eases toward 1. A ripple of up to 0.025 is added while progress is strictly between
		 * 0 and 1. A duration floor of 0.1 avoids division by zero.
		 */
		private static float spikeEmergence(float refreshAge, float delay, float duration) {
			float local = MathHelper.func_76131_a((refreshAge - delay) / Math.max(0.1F, duration), 0.0F, 1.0F);
			float stepped = local < 0.58F ? local * local * 2.25F : 1.0F - (float) Math.pow(1.0F - local, 2.4D) * 0.22F;
			float rough = local > 0.0F && local < 1.0F ? MathHelper.func_76126_a(local * 18.0F) * 0.025F : 0.0F;
			return MathHelper.func_76131_a(stepped + rough, 0.0F, 1.14F);
		}

		/**
		 * Returns zero before the delay and after the duration, so tremble and overshoot act only
		 * while a spike is rising.
		 */
		private static float eruptionMotion(float refreshAge, float delay, float duration) {
			float local = (refreshAge - delay) / Math.max(0.1F, duration);
			if (local <= 0.0F || local >= 1.0F) {
				return 0.0F;
			}
			return MathHelper.func_76131_a(MathHelper.func_76126_a(local * (float) Math.PI) * (1.0F - local * 0.35F), 0.0F, 1.0F);
		}

		/**
		 * Each spike waits a per-index delay of up to 0.34 of the sink progress and sinks 0.74 to
		 * 1.42 times as fast; delay 0.2, speed 1.25 and sink 0.6 give 0.5.
		 */
		private static float unevenSink(float sink, int seed, int index) {
			if (sink <= 0.0F) {
				return 0.0F;
			}
			float delay = random01(seed, index, 307) * 0.34F;
			float speed = MathHelper.func_219799_g(random01(seed, index, 313), 0.74F, 1.42F);
			return MathHelper.func_76131_a((sink - delay) * speed, 0.0F, 1.0F);
		}

		private static float widthClassScale(float sizeClass) {
			if (sizeClass < 0.18F) {
				return 0.58F;
			}
			if (sizeClass < 0.68F) {
				return 0.94F;
			}
			return sizeClass < 0.88F ? 1.42F : 1.10F;
		}

		/**
		 * The thresholds match widthClassScale, so narrow spikes get 1.12 to 1.58 height, normal
		 * 0.78 to 1.20, wide 0.64 to 1.08 and the top class 1.36 to 1.78.
		 */
		private static float heightClassScale(float sizeClass, float heightSeed) {
			if (sizeClass < 0.18F) {
				return MathHelper.func_219799_g(heightSeed, 1.12F, 1.58F);
			}
			if (sizeClass < 0.68F) {
				return MathHelper.func_219799_g(heightSeed, 0.78F, 1.20F);
			}
			return sizeClass < 0.88F ? MathHelper.func_219799_g(heightSeed, 0.64F, 1.08F) : MathHelper.func_219799_g(heightSeed, 1.36F, 1.78F);
		}

		// Deterministic hash of (seed, a, b) mapped to the range [0, 1].
		private static float random01(int seed, int a, int b) {
			int h = seed;
			h ^= a * 374761393;
			h = Integer.rotateLeft(h, 13);
			h ^= b * 668265263;
			h *= 1274126177;
			h ^= h >> 16;
			// Keeping 24 bits means each value converts to float exactly before the division, and
			// both 0 and 1 can be produced.
			return (h & 0x00FFFFFF) / 16777215.0F;
		}

		@Override
		public ResourceLocation func_110775_a(KaguyaJutsuEntities.BoneSpikePatchEntity entity) {
			return BONE_SPIKES_TEXTURE;
		}
	}
}
