package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {
		/**
		 * Holds the two topologies that the renderers crossfade by morph. The world is held weakly
		 * so this object does not keep it from being collected.
		 */
		private static final class KirinImpactTopologyPair {
			private final long state;
			private final int lodLevel;
			private final int seed;
			private final BlockPos originBlock;
			private final WeakReference<World> worldIdentity;
			private final KirinImpactTopology current;
			private final KirinImpactTopology next;

			private KirinImpactTopologyPair(long state, int lodLevel, int seed, BlockPos originBlock, World world,
					KirinImpactTopology current, KirinImpactTopology next) {
				this.state = state;
				this.lodLevel = lodLevel;
				this.seed = seed;
				this.originBlock = originBlock;
				this.worldIdentity = new WeakReference<>(world);
				this.current = current;
				this.next = next;
			}
		}

		private static void renderKirinCanopy(MatrixStack ms, IVertexBuilder buffer, float liveAge, float alpha,
				int lightningSeed, KirinImpactLod lod) {
			// Full strength through age 2, then faded out as (age - 2) / 8 reaches 1 at age 10.
			// Past that, the paths are not built at all.
			float alive = liveAge <= 2.0F ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 8.0F, 0.0F, 1.0F));
			if (alive <= 0.01F)
				return;
			Vector3d glance = new Vector3d(0.0D, 0.12D, 0.0D);
			Vector3d stormHeight = kirinDynamicEndpoint(new Vector3d(0.0D, 48.0D, 0.0D), lightningSeed ^ 0x39A71,
					liveAge, 1.25D);
			Vector3d[] canopyBase = buildKirinRealLightningPath(stormHeight, glance, lightningSeed ^ 0x61F27, 24,
					liveAge, 2.00D, 0.28D);
			for (int canopyIndex = 0; canopyIndex < lod.canopyBranches; canopyIndex++) {
				double canopyErosion = 0.60D + random01(lightningSeed, canopyIndex, 911.0D) * 0.30D;
				// With random01 from 0 to 1, erosion runs 0.60 to 0.90. Then (1 - erosion) * 24 is
				// 2.4 to 9.6, which rounds to indices 2 to 10. Limbs therefore fork from the upper
				// part of the 25-point base, near the storm end.
				int canopyForkIndex = MathHelper.func_76125_a((int) Math.round((1.0D - canopyErosion) * 24.0D), 1, 22);
				Vector3d forkPoint = canopyBase[canopyForkIndex];
				double canopyAngle = random01(lightningSeed, canopyIndex, 912.0D) * Math.PI * 2.0D;
				double canopyReach = 12.0D + random01(lightningSeed, canopyIndex, 913.0D) * 10.0D;
				Vector3d canopyTargetBase = forkPoint.func_72441_c(Math.cos(canopyAngle) * canopyReach,
						(random01(lightningSeed, canopyIndex, 914.0D) - 0.5D) * 7.0D,
						Math.sin(canopyAngle) * canopyReach);
				Vector3d canopyTarget = kirinDynamicEndpoint(canopyTargetBase, lightningSeed ^ (canopyIndex * 23593),
						liveAge, 1.10D);
				Vector3d[] canopyLimb = buildKirinRealLightningPath(forkPoint, canopyTarget,
						lightningSeed ^ (canopyIndex * 28987), 12, liveAge, 1.45D, 0.23D);
				drawKirinTravelingPath(ms, buffer, canopyLimb, 0.054F, alpha * alive * 0.84F, liveAge,
						lightningSeed ^ (canopyIndex * 10007));
			}
		}

		private static void renderKirinContactFlash(MatrixStack ms, IVertexBuilder buffer, float radius,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			// Full flash through age 2, fading out by age 8.
			float flashFade = liveAge <= 2.0F ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 6.0F, 0.0F, 1.0F));
			if (flashFade <= 0.01F)
				return;

			float visibleAlpha = alpha * flashFade;
			float contactSize = radius
					* (0.14F + smoothstep(MathHelper.func_76131_a(liveAge / 2.0F, 0.0F, 1.0F)) * 0.07F);
			Vector3d strikePoint = new Vector3d(0.0D, 0.18D, 0.0D);
			for (int contactIndex = 0; contactIndex < 6; contactIndex++) {
				double contactAngle = (contactIndex / 6.0D) * Math.PI * 2.0D
						+ random01(lightningSeed, contactIndex, 921.0D) * 0.18D;
				Vector3d contactTerminal = new Vector3d(Math.cos(contactAngle) * contactSize * 1.35D,
						0.08D + (contactIndex & 1) * 0.12D, Math.sin(contactAngle) * contactSize * 1.35D);
				Vector3d[] contactArc = buildKirinRealLightningPath(strikePoint, contactTerminal,
						lightningSeed ^ (contactIndex * 6449), 5, liveAge, 0.20D, 0.07D);
				drawKirinNormalPath(ms, buffer, contactArc, 0.045F, visibleAlpha * 0.92F);
			}
		}

		private static void renderKirinTerrainField(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float radius, float liveAge, float morph, float alpha,
				int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			// Crossfade the two topologies: current gets 1 - morph and next gets morph, so their
			// alphas sum to alpha. Next uses a different seed so its motion differs from current.
			renderKirinTerrainTopology(ms, buffer, topology.current, radius, liveAge, alpha * (1.0F - morph),
					lightningSeed, lod);
			renderKirinTerrainTopology(ms, buffer, topology.next, radius, liveAge, alpha * morph,
					lightningSeed ^ 0x6a09e667, lod);
			renderKirinEchoCrawls(ms, buffer, topology, liveAge, morph, alpha, lightningSeed, lod);
		}

		private static void renderKirinTerrainTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float radius, float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			// originBurst ramps over the first 10 units of age. terrainFade runs from age 10 to
			// 18.
			float originBurst = smoothstep(MathHelper.func_76131_a(liveAge / 10.0F, 0.0F, 1.0F));
			float terrainFade = 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 10.0F) / 8.0F, 0.0F, 1.0F));
			// The seed's low five bits shift the flicker phase, and the flicker never drops below
			// 0.58.
			float arcFlicker = 0.58F + 0.42F * MathHelper
					.func_76131_a(MathHelper.func_76126_a(liveAge * 2.4F + (lightningSeed & 31)), 0.0F, 1.0F);

			// 先画主树干。
			for (int trunkIndex = 0; trunkIndex < lod.terrainTrunks; trunkIndex++) {
				Vector3d[] trunkPath = topology.trunkPath[trunkIndex];
				if (trunkPath == null)
					continue;
				// Trunks play as a one-shot strike up to age 10, then as steady flickering arcs
				// until 18, and after that are not drawn.
				if (liveAge <= 10.0F) {
					drawKirinOneShotPath(ms, buffer, trunkPath, 0.105F, alpha, originBurst, 0.56F);
				} else if (liveAge < 18.0F) {
					drawKirinNormalPath(ms, buffer, trunkPath, 0.105F, alpha * terrainFade * arcFlicker);
				}
			}

			// Fork branches fade in between ages 2 and 4 and out between 16 and 20.
			float branchFade = smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 16.0F) / 4.0F, 0.0F, 1.0F)));
			for (int trunkIndex = 0; trunkIndex < lod.terrainTrunks; trunkIndex++) {
				for (int forkIndex = 0; forkIndex < lod.forksPerTrunk; forkIndex++) {
					// Fork paths are stored flat, trunk by trunk. trunkForkPath must hold
					// terrainTrunks * forksPerTrunk entries.
					int branchIndex = trunkIndex * lod.forksPerTrunk + forkIndex;
					Vector3d[] forkPath = topology.trunkForkPath[branchIndex];
					drawKirinTravelingPath(ms, buffer, forkPath, 0.0475F, alpha * branchFade, liveAge,
							lightningSeed ^ (branchIndex * 13417));
				}
			}
			for (int branchIndex = 0; branchIndex < lod.fineBranches; branchIndex++) {
				Vector3d[] branchPath = topology.finePath[branchIndex];
				drawKirinOneShotPath(ms, buffer, branchPath, 0.0425F, alpha * terrainFade * 0.72F, originBurst,
						0.50F);
			}
			for (int crossIndex = 0; crossIndex < lod.crosslinks; crossIndex++) {
				Vector3d crossFrom = topology.crossFrom[crossIndex];
				Vector3d crossTo = topology.crossTo[crossIndex];
				// A crosslink with either endpoint missing is passed on as a null path.
				Vector3d[] crossPath = crossFrom != null && crossTo != null
						? new Vector3d[]{crossFrom, crossTo}
						: null;
				drawKirinTravelingPath(ms, buffer, crossPath, 0.0325F, alpha * branchFade * 0.66F, liveAge, lightningSeed ^ (crossIndex * 20919));
			}
		}

		private static void renderKirinEchoCrawls(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			float echoFade = smoothstep(MathHelper.func_76131_a((liveAge - 4.0F) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 18.0F) / 6.0F, 0.0F, 1.0F)));
			if (topology == null || alpha * echoFade <= 0.01F)
				return;
			renderKirinEchoTopology(ms, buffer, topology.current, liveAge, alpha * echoFade * (1.0F - morph), lightningSeed, lod);
			renderKirinEchoTopology(ms, buffer, topology.next, liveAge, alpha * echoFade * morph, lightningSeed ^ 0x6a09e667,
					lod);
		}

		private static void renderKirinEchoTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int echoIndex = 0; echoIndex < lod.echoCrawls; echoIndex++) {
				boolean trunkEcho = (echoIndex & 1) == 0;
				Vector3d[][] echoSource = trunkEcho ? topology.trunkPath : topology.finePath;
				// Even echoes read trunkPath and odd ones read finePath. Echoes 0 and 1 use entry
				// 0, echoes 2 and 3 use entry 1, and so on, wrapping by the array length.
				Vector3d[] echoPath = echoSource[(echoIndex / 2) % Math.max(1, echoSource.length)];
				int echoSeed = topology.seed ^ lightningSeed ^ (echoIndex * 0x6D2B79F5);
				float blink = 0.66F + 0.34F * smoothstep(MathHelper.func_76131_a(
						(MathHelper.func_76126_a(liveAge * 2.37F + (float) (random01(echoSeed, echoIndex, 889.0D) * Math.PI * 2.0D))
								+ 1.0F) * 0.5F,
						0.0F, 1.0F));
				// Each echo runs ahead of liveAge by 1.75 per index plus a seeded extra of up to
				// 2. For example, echo 3 is offset by 5.25 to 7.25, so the crawls are out of step.
				float echoDelay = echoIndex * 1.75F + (float) random01(echoSeed, echoIndex, 890.0D) * 2.0F;
				float echoWidth = trunkEcho ? 0.058F : 0.026F;
				drawKirinTravelingPath(ms, buffer, echoPath, echoWidth, alpha * 0.55F * blink, liveAge + echoDelay, echoSeed);
			}
		}

		private static void renderKirinUpwardDischarges(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			float fireCoreFade = liveAge <= 2.0F ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 8.0F, 0.0F, 1.0F));
			float fireCoreHead = smoothstep(MathHelper.func_76131_a(liveAge / 2.0F, 0.0F, 1.0F));
			// Embers rise between ages 8 and 10 and fade between 26 and 32.
			float embers = smoothstep(MathHelper.func_76131_a((liveAge - 8.0F) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 26.0F) / 6.0F, 0.0F, 1.0F)));
			float childFade = smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 16.0F) / 8.0F, 0.0F, 1.0F)));
			// Skip both topologies when every phase has faded out.
			if (fireCoreFade <= 0.01F && embers <= 0.01F && childFade <= 0.01F)
				return;
			renderKirinUpwardTopology(ms, buffer, topology.current, liveAge, alpha * (1.0F - morph), fireCoreFade, fireCoreHead,
					embers, childFade, lightningSeed, lod);
			renderKirinUpwardTopology(ms, buffer, topology.next, liveAge, alpha * morph, fireCoreFade, fireCoreHead,
					embers, childFade, lightningSeed ^ 0x6a09e667, lod);
		}

		private static void renderKirinUpwardTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, float dischargeFade, float dischargeHead, float embers, float childFade,
				int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int dischargeIndex = 0; dischargeIndex < lod.upwardDischarges; dischargeIndex++) {
				Vector3d[] dischargePath = topology.upwardPath[dischargeIndex];
				if (dischargePath == null)
					continue;
				// Indices from verticalDischarges up to verticalDischarges + angledDischarges are
				// angled and drawn thinner and dimmer. All other indices use the full width and
				// intensity.
				boolean angledDischarge = dischargeIndex >= lod.verticalDischarges
						&& dischargeIndex < lod.verticalDischarges + lod.angledDischarges;
				float dischargeWidth = angledDischarge ? 0.100F : 0.125F;
				float dischargeIntensity = angledDischarge ? 0.84F : 1.0F;
				if (dischargeFade > 0.01F)
					drawKirinOneShotPath(ms, buffer, dischargePath, dischargeWidth, alpha * dischargeFade * dischargeIntensity,
							dischargeHead, 0.72F);
				// (wave + 0.18) / 1.18 maps a wave of 1 to exactly 1. The per-index seeded phase
				// keeps each discharge pulsing separately.
				float fadeWave = smoothstep(MathHelper.func_76131_a((MathHelper.func_76126_a(liveAge
						* (angledDischarge ? 1.72F : 1.94F)
						+ (float) (random01(lightningSeed, dischargeIndex, 874.0D) * Math.PI * 2.0D)) + 0.18F) / 1.18F, 0.0F, 1.0F));
				// Embers are drawn only above 0.18 combined strength, so each discharge drops out
				// during the low part of its wave.
				if (embers * fadeWave > 0.18F)
					drawKirinTravelingPath(ms, buffer, dischargePath, dischargeWidth * 0.72F, alpha * embers * fadeWave * dischargeIntensity,
							liveAge,
							lightningSeed ^ (dischargeIndex * 25643));
			}
			if (childFade > 0.01F) {
				for (int childIndex = 0; childIndex < lod.upwardOffshoots; childIndex++)
					drawKirinNormalPath(ms, buffer, topology.upwardOffshootPath[childIndex], 0.060F, alpha * childFade * 0.78F);
			}
		}

		private static void renderKirinResidualField(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			float fieldFade = smoothstep(MathHelper.func_76131_a((liveAge - 12.0F) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 28.0F) / 4.0F, 0.0F, 1.0F)));
			if (topology == null || alpha * fieldFade <= 0.01F)
				return;
			// Residual power never drops below 0.46 of fieldFade; the seed's low four bits shift
			// its phase.
			float powerFlicker = 0.46F + 0.54F * MathHelper
					.func_76131_a(MathHelper.func_76126_a(liveAge * 1.83F + (lightningSeed & 15)), 0.0F, 1.0F);
			renderKirinResidualTopology(ms, buffer, topology.current, liveAge, alpha * fieldFade * powerFlicker * (1.0F - morph),
					lightningSeed, lod);
			renderKirinResidualTopology(ms, buffer, topology.next, liveAge, alpha * fieldFade * powerFlicker * morph,
					lightningSeed ^ 0x6a09e667, lod);
		}

		private static void renderKirinResidualTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int residualIndex = 0; residualIndex < lod.fineBranches; residualIndex++) {
				drawKirinTravelingPath(ms, buffer, topology.finePath[residualIndex], 0.020F, alpha * 0.58F, liveAge,
						lightningSeed ^ (residualIndex * 29351));
			}
		}

		/**
		 * Builds segmentCount + 1 points from start to end. They are offset sideways by
		 * knot-interpolated macro noise and per-point micro noise, and the shape morphs between
		 * topology frames as liveAge advances.
		 */
		private static Vector3d[] buildKirinRealLightningPath(Vector3d start, Vector3d end,
				int lightningSeed, int rawSegmentCount, float liveAge, double macroAmplitude,
				double microAmplitude) {
			int segmentCount = MathHelper.func_76125_a(rawSegmentCount, 2, 32);
			Vector3d[] points = new Vector3d[segmentCount + 1];
			Vector3d span = end.func_178788_d(start);
			Vector3d forward = safeNormalize(span, new Vector3d(0.0D, -1.0D, 0.0D));
			Vector3d worldHelper = Math.abs(forward.field_72448_b) > 0.82D ? new Vector3d(1.0D, 0.0D, 0.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d lateral = safeNormalize(forward.func_72431_c(worldHelper), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d vertical = safeNormalize(lateral.func_72431_c(forward), new Vector3d(1.0D, 0.0D, 0.0D));
			int topologyPeriod = kirinTopologyPeriod(lightningSeed);
			// Noise shape changes in whole frames of topologyPeriod; negative ages count as 0. If
			// the period were 6, liveAge 14 would be frame 2, with a raw blend of (14 - 12) / 6 =
			// 0.33 toward frame 3.
			int topologyFrame = (int) Math.floor(Math.max(0.0F, liveAge) / topologyPeriod);
			// eased blend between the current and the next noise frame
			float topologyBlend = smoothstep(MathHelper
					.func_76131_a((Math.max(0.0F, liveAge) - topologyFrame * topologyPeriod) / topologyPeriod, 0.0F, 1.0F));
			// Use at least three macro sections. For example, 24 segments give 6 sections, while
			// 12 or 5 segments both give 3.
			int controlSectionCount = Math.max(3, segmentCount / 4);
			for (int pointIndex = 0; pointIndex <= segmentCount; pointIndex++) {
				double progress = pointIndex / (double) segmentCount;
				double controlProgress = progress * controlSectionCount;
				// At progress 1, controlProgress equals controlSectionCount. The min keeps
				// controlIndex at count - 1 with blend 1, so the right knot (controlIndex + 1)
				// never goes past the last knot index.
				int controlIndex = Math.min(controlSectionCount - 1, (int) Math.floor(controlProgress));
				// smoothstep-eased interpolation between macro control knots
				double controlBlend = smoothstep((float) (controlProgress - controlIndex));
				double macroSideLeft = morphNoise(lightningSeed, controlIndex, topologyFrame, 961.0D,
						topologyBlend);
				double macroSideRight = morphNoise(lightningSeed, controlIndex + 1, topologyFrame, 961.0D,
						topologyBlend);
				double macroVerticalLeft = morphNoise(lightningSeed, controlIndex, topologyFrame, 962.0D,
						topologyBlend);
				double macroVerticalRight = morphNoise(lightningSeed, controlIndex + 1, topologyFrame, 962.0D,
						topologyBlend);
				double macroSide = macroSideLeft + (macroSideRight - macroSideLeft) * controlBlend;
				double macroVertical = macroVerticalLeft + (macroVerticalRight - macroVerticalLeft)
						* controlBlend;
				double microSide = morphNoise(lightningSeed, pointIndex, topologyFrame, 963.0D,
						topologyBlend);
				double microVertical = morphNoise(lightningSeed, pointIndex, topologyFrame, 964.0D,
						topologyBlend);
				// The sine envelope is 0 at both ends and 1 at progress 0.5, so the displacement
				// is strongest mid-path.
				double envelope = Math.sin(Math.PI * progress);
				points[pointIndex] = start.func_178787_e(span.func_186678_a(progress))
						.func_178787_e(lateral.func_186678_a((macroSide * macroAmplitude + microSide * microAmplitude) * envelope))
						.func_178787_e(vertical.func_186678_a(
								(macroVertical * macroAmplitude + microVertical * microAmplitude) * envelope));
			}
			// Pin both ends exactly. sin(PI) in floating point is not exactly zero, so without
			// this the first and last points could drift slightly off start and end, and joined
			// paths would not meet.
			points[0] = start;
			points[segmentCount] = end;
			return points;
		}

		/**
		 * Returns the longest prefix of a noisy start-to-end path that stays in open air, or null
		 * if not even one segment fits.
		 */
		private static Vector3d[] buildKirinSanitizedAirLeg(KirinTerrainSampler sampler, Vector3d start,
				Vector3d requestedEnd, int lightningSeed, int segmentCount, double macroAmplitude,
				double microAmplitude) {
			if (sampler == null || start == null || requestedEnd == null)
				return null;
			// 只保留从起点开始、完全处于空气中的那一段路径。
			Vector3d[] source = buildKirinRealLightningPath(start, requestedEnd, lightningSeed, segmentCount, 0.0F,
					macroAmplitude, microAmplitude);
			Vector3d[] buffer = new Vector3d[source.length];
			buffer[0] = start;
			int visibleCount = 1;
			// Points may stray up to the total noise amplitude from the straight leg, but never
			// less than 0.04. For example, 2.00 and 0.28 give 2.28.
			double boundaryRadius = Math.max(0.04D, macroAmplitude + microAmplitude);
			for (int pointIndex = 1; pointIndex < source.length; pointIndex++) {
				Vector3d candidate = boundKirinPointToLegCorridor(source[pointIndex], start, requestedEnd,
						boundaryRadius);
				// Stop at the first subsegment that fails the open-air test; later points are
				// dropped even if they would pass.
				if (!sampler.isOpenAirSubsegment(buffer[visibleCount - 1], candidate))
					break;
				buffer[visibleCount++] = candidate;
			}
			// A single point draws nothing, so callers receive null instead.
			if (visibleCount < 2)
				return null;
			Vector3d[] visible = new Vector3d[visibleCount];
			System.arraycopy(buffer, 0, visible, 0, visibleCount);
			return visible;
		}

		/**
		 * Keeps a point within corridorRadius of the start-to-end segment.
		 */
		private static Vector3d boundKirinPointToLegCorridor(Vector3d point, Vector3d start, Vector3d end,
				double corridorRadius) {
			Vector3d leg = end.func_178788_d(start);
			double lengthSq = leg.func_189985_c();
			// A zero-length leg has no direction, so every point collapses to start.
			if (lengthSq < 1.0E-8D)
				return start;
			// along is the point's projection as a fraction of the leg, bounded to 0 and 1. This
			// measures distance to the segment itself, not to the infinite line.
			double along = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(leg) / lengthSq, 0.0D,
					1.0D);
			Vector3d center = start.func_178787_e(leg.func_186678_a(along));
			Vector3d offset = point.func_178788_d(center);
			double offsetLengthSq = offset.func_189985_c();
			double radiusSq = corridorRadius * corridorRadius;
			// pull points that stray outside the corridor back onto its surface
			if (offsetLengthSq <= radiusSq || offsetLengthSq < 1.0E-8D)
				return point;
			// Scale the offset to exactly corridorRadius, keeping its direction.
			return center.func_178787_e(offset.func_186678_a(corridorRadius / Math.sqrt(offsetLengthSq)));
		}
	}
}
