package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.jutsu.KirinTiming;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	private static final RenderType KIRIN_ARC_RENDER = LightningRenderTypes.additive(
			"iceeramen_kirin_vfx_arc", LightningStyleVfxRenderer.KIRIN_ARC_TEXTURE, false);

	private static final RenderType KIRIN_HAZE_RENDER = LightningRenderTypes.additive(
			"iceeramen_kirin_vfx_haze", LightningStyleVfxRenderer.KIRIN_HAZE_TEXTURE, true);

	private static final RenderType KIRIN_IMPACT_ARC_RENDER = LightningRenderTypes.additive(
			"iceeramen_kirin_impact_arc", LightningStyleVfxRenderer.LIGHTNING_ARC_TEXTURE, false);

	private static final RenderType KIRIN_DOMINANT_CORE_RENDER = LightningRenderTypes.additiveDepth(
			"iceeramen_kirin_dominant_core", LightningStyleVfxRenderer.CLEAN_LIGHT_TEXTURE, false);

	private static final RenderType LIGHTNING_BALL_SOLID_BODY_RENDER = LightningRenderTypes.solidBody(
			"iceeramen_lightning_ball_vfx_solid_body", LightningStyleVfxRenderer.CLEAN_LIGHT_TEXTURE, false);

	private static final RenderType LIGHTNING_BALL_ARC_RENDER = LightningRenderTypes.additive(
			"iceeramen_lightning_ball_vfx_arc", LightningStyleVfxRenderer.CLEAN_LIGHT_TEXTURE, false);

	private static final RenderType LIGHTNING_BALL_HAZE_RENDER = LightningRenderTypes.additive(
			"iceeramen_lightning_ball_vfx_haze", LightningStyleVfxRenderer.LIGHTNING_HAZE_TEXTURE, true);

	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {

		// Impact topology for one refresh window together with the one it blends into.
		private static final class KirinImpactTopologyPair {
			private final long state;

			private final int lodLevel;

			private final int seed;

			private final BlockPos originBlock;

			/**
			 * The world is held weakly so a cached entry does not keep an unloaded world
			 * reachable.
			 */
			private final WeakReference<World> worldIdentity;

			private final KirinImpactTopology current;

			private final KirinImpactTopology next;

			private KirinImpactTopologyPair(long state, int lodLevel, int seed, BlockPos originBlock, World world,
					KirinImpactTopology current, KirinImpactTopology next) {
				this.state = state;
				this.lodLevel = lodLevel;
				this.seed = seed;
				this.originBlock = originBlock;
				worldIdentity = new WeakReference<>(world);
				this.current = current;
				this.next = next;
			}
		}

		private static final KirinImpactLod KIRIN_NEAR_IMPACT = new KirinImpactLod(8, 2, 18, 10, 6, 4, 8, 3, 4, 6, 36,
				14000);

		private static final KirinImpactLod KIRIN_MID_IMPACT = new KirinImpactLod(6, 2, 10, 6, 4, 2, 6, 3, 3, 4, 24,
				8500);

		private static final KirinImpactLod KIRIN_FAR_IMPACT = new KirinImpactLod(4, 1, 6, 0, 2, 2, 4, 2, 2, 3, 16,
				4500);

		// Access-ordered cache that drops the least recently used entry beyond 64 entries.
		private static final Map<Integer, KirinImpactTopologyPair> KIRIN_IMPACT_TOPOLOGY_CACHE = new LinkedHashMap<Integer, KirinImpactTopologyPair>(16,
				0.75F, true) {
			// This is checked after each insertion. Together with access order, the entry evicted
			// is the one least recently read or written.
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, KirinImpactTopologyPair> eldest) {
				return size() > 64;
			}
		};

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0;
		}

		@Override
		public void func_225623_a_(LightningStyleVfxEntity.CustomEntity entityIn, float entityYaw, float partialTicks,
				MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			float progress = entityIn.getProgress(partialTicks);
			int type = entityIn.getVfxType();
			float appear;
			float fade;
			float alpha;
			// These types skip the appear ramp and draw at full strength from the first frame.
			// Every other type ramps in over the first 18% of progress, e.g. progress 0.09 feeds
			// 0.5 into smoothstep.
			if (type == 3 || type == 11 || type == 0 || type == 10 || type == 12) {
				appear = 1.0f;
			} else {
				appear = LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a(progress / 0.18f, 0.0f, 1.0f));
			}
			// Type 11 is missing here, so it appears instantly but still fades. Other unlisted
			// types fade over the last 26% of progress, e.g. progress 0.87 gives (1 - 0.87) / 0.26
			// = 0.5.
			if (type == 3 || type == 0 || type == 10 || type == 12) {
				fade = 1.0f;
			} else {
				fade = progress < 0.74f ? 1.0f : MathHelper.func_76131_a((1.0f - progress) / 0.26f, 0.0f, 1.0f);
			}
			alpha = appear * fade;
			// This early return also skips the super call below, so a nearly invisible effect
			// draws nothing at all.
			if (alpha <= 0.01f) return;
			if (type == 0) {
				StaticForceRenderer.render(entityIn, partialTicks, matrixStackIn, bufferIn, this.field_76990_c.field_217783_c.func_216785_c());
			} else if (type == 1) {
				renderKirinSky(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_HAZE_RENDER));
			} else if (type == 2) {
				renderKirinChannel(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_HAZE_RENDER));
			} else if (type == 3) {
				renderKirinImpact(entityIn, partialTicks, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_IMPACT_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_DOMINANT_CORE_RENDER));
			} else if (type == 4) {
				renderLightningBallMuzzle(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 5) {
				renderLightningBallImpact(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_SOLID_BODY_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 6) {
				renderLightningBallPulse(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 7) {
				renderLightningBallChain(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 8) {
				renderLightningBallTargetShock(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 9) {
				renderLightningBallFieldCast(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 10) {
				ChidoriJutsuEntityRenderer.renderImpact(entityIn, partialTicks, matrixStackIn, bufferIn, false);
			} else if (type == 12) {
				ChidoriJutsuEntityRenderer.renderImpact(entityIn, partialTicks, matrixStackIn, bufferIn, true);
			} else if (type == 11) {
				renderKibaMeleeChain(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			}
			// 15728880 is the packed full-bright value (block and sky light both 15). The world's
			// packedLightIn is ignored for whatever the base renderer draws.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, 15728880);
		}

		private static void renderStaticForce(LightningStyleVfxEntity.CustomEntity entity, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer) {
			float baseAlpha = getPantherImpactAlpha(entity, partialTicks);
			if (baseAlpha <= 0.01f) {
				return;
			}
			float radius = entity.getRadius();
			float age = entity.field_70173_aa + partialTicks;
			float impactProgress = MathHelper.func_76131_a(age / 32.0f, 0.0f, 1.0f);
			float impactAlpha = Math.min(1.0f, baseAlpha * 1.6f);
			Vector3d rawForward = entity.getEndVec().func_178788_d(entity.getOriginVec());
			// Y is dropped so the impact basis stays horizontal even when the end lies above or
			// below the origin.
			Vector3d impactForward = LightningStyleVfxRenderer.safeNormalize(new Vector3d(rawForward.field_72450_a, 0.0D, rawForward.field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D));
			// This rotates forward 90° about Y, mapping (x, z) to (-z, x). A forward of (0, 0, 1)
			// yields a right of (-1, 0, 0).
			Vector3d impactRight = new Vector3d(-impactForward.field_72449_c, 0.0D, impactForward.field_72450_a);
			LightningStyleVfxRenderer.renderStaticForceImpactPulseSpheres(entity, stack, buffer, impactProgress, radius, impactAlpha);
			LightningStyleVfxRenderer.renderStaticForceImpactCoreFlash(stack, buffer, impactProgress, radius, impactAlpha);
			LightningStyleVfxRenderer.renderStaticForceImpactCoreCompression(entity, stack, buffer, impactForward, impactRight, age, radius, impactAlpha * 0.56f);
			LightningStyleVfxRenderer.renderStaticForceDustWall(entity, stack, buffer, impactForward, age, radius, impactAlpha * 0.78f);
			LightningStyleVfxRenderer.renderStaticForceResidualElectricity(entity, stack, buffer, impactForward, impactRight, age, radius, impactAlpha);
		}

		/**
		 * Alpha rises over the first 3 ticks and falls over the last 8, and is never negative.
		 * With duration 40 at age 36, fadeOut is 4 / 8 = 0.5.
		 */
		private static float getPantherImpactAlpha(LightningStyleVfxEntity.CustomEntity entity, float partialTicks) {
			float age = entity.field_70173_aa + partialTicks;
			float duration = entity.getDurationTicks();
			float fadeIn = Math.min(1.0f, age / 3.0f);
			float fadeOut = Math.min(1.0f, Math.max(0.0f, (duration - age) / 8.0f));
			return Math.max(0.0f, Math.min(fadeIn, fadeOut));
		}

		private static void renderKirinSky(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha,
				MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			// All three rings grow with progress, the inner one fastest. With radius 10 at
			// progress 0.5 it sits at 10 * (0.16 + 0.36) = 5.2.
			LightningStyleVfxRenderer.drawHorizontalRing(stack, haze, radius * (0.72f + progress * 0.24f), 0.44f, 42, 80, 150, (int) (alpha * 64.0f));
			LightningStyleVfxRenderer.drawHorizontalRing(stack, arc, radius * (0.42f + progress * 0.28f), 0.08f, 150, 220, 255, (int) (alpha * 185.0f));
			LightningStyleVfxRenderer.drawHorizontalRing(stack, arc, radius * (0.16f + progress * 0.72f), 0.038f, 230, 252, 255, (int) (alpha * 220.0f));
			for (int index = 0; index < 30; index++) {
				// Each attribute uses its own third argument (10 to 13), so angle, distance,
				// height and width are drawn independently for the same index.
				double angle = LightningStyleVfxRenderer.random01(seed, index, 10.0d) * Math.PI * 2.0d;
				double distance = radius * (0.12d + LightningStyleVfxRenderer.random01(seed, index, 11.0d) * 0.92d);
				Vector3d from = new Vector3d(Math.cos(angle) * distance, (LightningStyleVfxRenderer.random01(seed, index, 12.0d) - 0.5d) * 1.2d, Math.sin(angle) * distance);
				Vector3d to = new Vector3d(Math.cos(angle + 0.5d) * distance * 0.44d, -0.8d - progress * 1.8d, Math.sin(angle + 0.5d) * distance * 0.44d);
				// Multiplication binds tighter than XOR, so the sub-seed is seed ^ (index * 0x47).
				LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, from, to, 0.035f + (float) LightningStyleVfxRenderer.random01(seed, index, 13.0d) * 0.026f, seed ^ index * 0x47, alpha * 0.76f);
			}
		}

		private static void renderKirinChannel(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha,
				MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			Vector3d origin = entity.getOriginVec();
			Vector3d end = entity.getEndVec();
			// All channel geometry is placed relative to the origin vector. The main bolt
			// therefore runs from zero to localEnd.
			Vector3d localEnd = end.func_178788_d(origin);
			int seed = entity.getVisualSeed();
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, 0.18f, seed, alpha * 1.02f);
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, new Vector3d(0.55d, 0.0d, 0.1d), localEnd.func_72441_c(-0.35d, 0.0d, 0.42d), 0.09f, seed ^ 0x5d, alpha * 0.8f);
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, new Vector3d(-0.42d, 0.0d, -0.26d), localEnd.func_72441_c(0.5d, 0.0d, -0.32d), 0.075f, seed ^ 0xab, alpha * 0.7f);
			for (int index = 0; index < 10; index++) {
				double start = LightningStyleVfxRenderer.random01(seed, index, 40.0d) * 0.86d;
				// start is at most 0.86, so start plus the extra could reach 1.12. The cap keeps
				// every side arc from running past the channel end.
				double stop = Math.min(1.0d, start + 0.08d + LightningStyleVfxRenderer.random01(seed, index, 41.0d) * 0.18d);
				Vector3d from = localEnd.func_186678_a(start).func_72441_c((LightningStyleVfxRenderer.random01(seed, index, 42.0d) - 0.5d) * 0.7d, (LightningStyleVfxRenderer.random01(seed, index, 43.0d) - 0.5d) * 0.2d, (LightningStyleVfxRenderer.random01(seed, index, 44.0d) - 0.5d) * 0.7d);
				Vector3d to = localEnd.func_186678_a(stop).func_72441_c((LightningStyleVfxRenderer.random01(seed, index, 45.0d) - 0.5d) * 1.1d, (LightningStyleVfxRenderer.random01(seed, index, 46.0d) - 0.5d) * 0.3d, (LightningStyleVfxRenderer.random01(seed, index, 47.0d) - 0.5d) * 1.1d);
				LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, from, to, 0.045f, seed ^ index * 0xc1, alpha * 0.58f);
			}
			Vector3d mid = localEnd.func_186678_a(0.5d);
			// The haze spans 52% of the channel length but never less than 2, so very short
			// channels still get a visible glow.
			LightningStyleVfxRenderer.drawBillboard(stack, haze, mid, 1.55f + progress * 0.8f, (float) Math.max(2.0d, localEnd.func_72433_c() * 0.52d), 72, 138, 255, (int) (alpha * 48.0f));
		}

		private static void renderKirinImpact(LightningStyleVfxEntity.CustomEntity entity, float partialTicks, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder dominantCore) {
			// Age is clamped to 0..40 authored ticks. Past tick 40 the impact holds its final
			// frame instead of extrapolating.
			float age = MathHelper.func_76131_a(KirinTiming.authoredTicks(entity.field_70173_aa + partialTicks), 0.0f, 40.0f);
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			int lod = getEffectLod(entity);
			// Only lod 0 and 1 are matched explicitly. Any other value falls back to the far spec.
			KirinImpactLod lodSpec = lod == 0 ? KIRIN_NEAR_IMPACT : lod == 1 ? KIRIN_MID_IMPACT : KIRIN_FAR_IMPACT;
			int topologyPeriod = kirinTopologyPeriod(seed);
			// The topology window index is floor(age / period), and the blend is the fraction
			// elapsed within that window. For example, period 6 and age 14.5 give state 2 and
			// blend input (14.5 - 12) / 6 ≈ 0.42.
			long topologyState = (long)Math.floor(age / (float)topologyPeriod);
			float topologyBlend = LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - (float)(topologyState * topologyPeriod)) / (float)topologyPeriod, 0.0f, 1.0f));
			KirinImpactTopologyPair topology = getKirinImpactTopology(entity, lod, lodSpec, topologyState, seed);
			// The terrain field fades out over the last 8 ticks of the 40-tick impact.
			float cleanup = 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - 32.0f) / 8.0f, 0.0f, 1.0f));
			// Only the terrain, upward and residual layers take the cleanup fade. Strike, canopy
			// and contact flash keep the full alpha.
			float fieldAlpha = alpha * cleanup;
			renderKirinDominantStrike(stack, arc, dominantCore, age, alpha, seed, lodSpec);
			renderKirinCanopy(stack, arc, age, alpha, seed, lodSpec);
			renderKirinContactFlash(stack, arc, radius, age, alpha, seed, lodSpec);
			renderKirinTerrainField(stack, arc, topology, radius, age, topologyBlend, fieldAlpha, seed, lodSpec);
			renderKirinUpwardDischarges(stack, arc, topology, age, topologyBlend, fieldAlpha, seed, lodSpec);
			renderKirinResidualField(stack, arc, topology, age, topologyBlend, fieldAlpha, seed, lodSpec);
		}

		private static void renderKirinDominantStrike(MatrixStack stack, IVertexBuilder arc, IVertexBuilder dominantCore,
				float age, float alpha, int seed, KirinImpactLod lod) {
			// The main bolt holds full for 2 ticks, then fades over 6 ticks. The side bolts fade
			// over 8 ticks. At age 5 the main fade input is (5 - 2) / 6 = 0.5.
			float mainAlpha = age <= 2.0f ? 1.0f : 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - 2.0f) / 6.0f, 0.0f, 1.0f));
			float sideAlpha = age <= 2.0f ? 1.0f : 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - 2.0f) / 8.0f, 0.0f, 1.0f));
			if (mainAlpha <= 0.01f && sideAlpha <= 0.01f) {
				return;
			}
			Vector3d center = new Vector3d(0.0d, 0.12d, 0.0d);
			// The whole early return above fires only when both alphas are spent. Side bolts can
			// keep drawing after the main bolt is gone.
			if (mainAlpha > 0.01f) {
				Vector3d top = kirinDynamicEndpoint(new Vector3d(0.0d, 48.0d, 0.0d), seed ^ 0x39a71, age, 1.25d);
				Vector3d[] path = buildKirinRealLightningPath(top, center, seed ^ 0x61f27, 24, age, 2.0d, 0.28d);
				drawKirinDominantPath(stack, arc, dominantCore, path, 0.275f, alpha * mainAlpha);
				// The travelling overlay starts only once the main bolt begins to fade.
				if (age > 2.0f) {
					drawKirinTravelingPath(stack, arc, path, 0.14299999f, alpha * mainAlpha * 0.76f, age,
							seed ^ 0x17c53);
				}
			}
			for (int branch = 0; branch < lod.companionBolts; branch++) {
				// Companion bolts are spaced evenly around the circle, plus up to 0.7 rad of
				// jitter. With 4 bolts the base angles are 0, π/2, π and 3π/2. Math.max keeps the
				// divisor at least 1.
				double angle = (double) branch / Math.max(1, lod.companionBolts) * Math.PI * 2.0d + LightningStyleVfxRenderer.random01(seed, branch, 902.0d) * 0.7d;
				double distance = 1.25d + LightningStyleVfxRenderer.random01(seed, branch, 903.0d) * 1.55d;
				// Each successive companion starts 1.2 lower and is drawn 0.014 thinner. A spec
				// with many companions can drive the width toward zero or below.
				Vector3d top = kirinDynamicEndpoint(new Vector3d(Math.cos(angle) * distance, 46.5d - branch * 1.2d, Math.sin(angle) * distance), seed ^ branch * 20253, age, 0.82d);
				Vector3d target = center.func_72441_c(Math.cos(angle + 0.4d) * 0.34d, 0.02d, Math.sin(angle + 0.4d) * 0.34d);
				Vector3d[] path = buildKirinRealLightningPath(top, target, seed ^ branch * 31281, 20, age, 1.05d, 0.19d);
				drawKirinNormalPath(stack, arc, path, 0.115f - branch * 0.014f, alpha * sideAlpha * 0.76f);
			}
		}
	}
}
