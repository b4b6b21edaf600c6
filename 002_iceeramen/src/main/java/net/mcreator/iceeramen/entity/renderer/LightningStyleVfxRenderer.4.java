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
		 * Holds two topologies plus the state, LOD level, seed, origin block and world they were
		 * built for, so the surge and crosslink code can blend from current to next.
		 */
		private static final class KirinImpactTopologyPair {
			private final long state;
			private final int lodLevel;
			private final int seed;
			private final BlockPos originBlock;
			/**
			 * A weak reference lets a World that has been unloaded be collected even while this
			 * pair is still held.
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
				this.worldIdentity = new WeakReference<World>(world);
				this.current = current;
				this.next = next;
			}
		}


		/**
		 * Both legs must share an endpoint. The duplicate first point of the second leg is
		 * dropped: with 6 segments per leg, 7 + 7 points join into 13. If the first leg does not
		 * have exactly expectedSegmentsPerLeg + 1 points, or there is no second leg, the first leg
		 * comes back unchanged.
		 */
		private static Vector3d[] joinKirinAirLegs(Vector3d[] firstLeg, Vector3d[] secondLeg, int expectedSegmentsPerLeg) {
			if (firstLeg == null) {
				return null;
			}
			if (firstLeg.length != expectedSegmentsPerLeg + 1 || secondLeg == null) {
				return firstLeg;
			}
			Vector3d[] joined = new Vector3d[firstLeg.length + secondLeg.length - 1];
			System.arraycopy(firstLeg, 0, joined, 0, firstLeg.length);
			System.arraycopy(secondLeg, 1, joined, firstLeg.length, secondLeg.length - 1);
			return joined;
		}

		/**
		 * Negative age counts as 0. The offset moves to new noise every refresh ticks and eases in
		 * between: with a refresh of 5 and age 12, frame is 2 and blend is smoothstep(0.4). The
		 * vertical drift is scaled by 0.26, so the endpoint wanders mostly sideways.
		 */
		private static Vector3d kirinDynamicEndpoint(Vector3d base, int seed, float age, double amount) {
			int refresh = kirinTopologyPeriod(seed);
			int frame = (int) Math.floor(Math.max(0F, age) / refresh);
			float blend = smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((Math.max(0F, age) - frame * refresh) / refresh, 0F, 1F));
			return base.func_72441_c(
					morphNoise(seed, 0, frame, 971D, blend) * amount,
					morphNoise(seed, 0, frame, 972D, blend) * amount * 0.26D,
					morphNoise(seed, 0, frame, 973D, blend) * amount);
		}

		/**
		 * Mixes the noise of this frame and the next, each in [-1, 1]. Blend 1 at frame n gives
		 * the same value as blend 0 at frame n + 1, so the motion has no jumps. Int overflow in
		 * the multiply just wraps and only serves to scramble the seed.
		 */
		private static double morphNoise(int seed, int point, int frame, double salt, float blend) {
			double a = random01(seed ^ (frame * 0x6D2B79F5), point, salt) * 2D - 1D;
			double b = random01(seed ^ ((frame + 1) * 0x6D2B79F5), point, salt) * 2D - 1D;
			return a + (b - a) * blend;
		}

		private static void drawKirinNormalPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha) {
			if (path == null || alpha <= 0.01F) {
				return;
			}
			for (int i = 1; i < path.length; i++) {
				drawKirinLayeredSegment(stack, builder, path[i - 1], path[i], width, alpha);
			}
		}

		private static void drawKirinDominantPath(MatrixStack stack, IVertexBuilder arc, IVertexBuilder depthCore,
				Vector3d[] path, float width, float alpha) {
			if (path == null || alpha <= 0.01F) {
				return;
			}
			for (int i = 1; i < path.length; i++) {
				drawKirinDominantSegment(stack, arc, depthCore, path[i - 1], path[i], width, alpha);
			}
		}

		private static void drawKirinOneShotPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float head, float trailLength) {
			// Head is at least 0.035, so a strike shows a short stub even on its first tick.
			float understrikeHead = net.minecraft.util.math.MathHelper.func_76131_a(head, 0.035F, 1F);
			float trail = Math.max(0F, understrikeHead - trailLength);
			drawKirinVisiblePath(stack, builder, path, width, alpha, understrikeHead, trail);
		}

		private static void drawKirinTravelingPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float age, int seed) {
			int duration = kirinSurgePeriod(seed);
			// The per-seed offset keeps bolts that share an age out of step with each other.
			float shifted = Math.max(0F, age + java.lang.Math.floorMod(seed ^ 0x4CF5AD43, duration));
			float phase = (shifted % (float) duration) / (float) duration;
			// For the first 68% of the cycle the head sweeps 0 to 1 with the trail 0.48 behind it.
			// For the last 32% the trail catches up to 1 and the bolt vanishes. With duration 9
			// and phase 0.34, head is 0.5 and trail is 0.02.
			float head = phase < 0.68F
					? smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(phase / 0.68F, 0F, 1F)) : 1F;
			float trail = phase < 0.68F
					? Math.max(0F, head - 0.48F)
					: smoothstep(net.minecraft.util.math.MathHelper.func_76131_a((phase - 0.68F) / 0.32F, 0F, 1F));
			drawKirinVisiblePath(stack, builder, path, width, alpha, head, trail);
		}

		/**
		 * Draws only the part of the path between trail and head, both measured from 0 to 1 along
		 * the whole polyline. A segment that is partly visible is cut by interpolation. Nothing is
		 * drawn when head <= trail.
		 */
		private static void drawKirinVisiblePath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float head, float trail) {
			if (path == null || alpha <= 0.01F || head <= trail) {
				return;
			}
			int count = path.length - 1;
			for (int i = 1; i < path.length; i++) {
				float start = (float) (i - 1) / (float) count;
				float end = (float) i / (float) count;
				if (end <= trail || start >= head) {
					continue;
				}
				float localStart = (Math.max(start, trail) - start) / Math.max(0.0001F, end - start);
				float localEnd = (Math.min(end, head) - start) / Math.max(0.0001F, end - start);
				Vector3d from = lerp(path[i - 1], path[i], localStart);
				Vector3d to = lerp(path[i - 1], path[i], localEnd);
				// Segments within 0.22 of the head get wider and brighter. Those within 0.18 of
				// the trail fade out.
				float lead = 1F - net.minecraft.util.math.MathHelper
						.func_76131_a((head - Math.min(end, head)) / 0.22F, 0F, 1F);
				float tail = net.minecraft.util.math.MathHelper
						.func_76131_a((Math.min(end, head) - trail) / 0.18F, 0F, 1F);
				drawKirinLayeredSegment(stack, builder, from, to,
						width * (1F + lead * 0.26F), alpha * (0.38F + tail * 0.44F + lead * 0.28F));
			}
		}

		private static void drawKirinOneShotEndpoints(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to,
				int seed, int segments, double jitter, float width, float alpha, float head, float trail) {
			if (from == null || to == null) {
				return;
			}
			drawKirinOneShotPath(stack, builder,
					buildKirinRealLightningPath(from, to, seed, segments, head * 10F, jitter, jitter * 0.22D), width, alpha,
					head, trail);
		}

		private static void drawKirinTravelingEndpoints(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, int seed, int segments, double jitter, float width, float alpha, float age) {
			if (from == null || to == null) {
				return;
			}
			drawKirinTravelingPath(stack, builder,
					buildKirinRealLightningPath(from, to, seed, segments, age, jitter, jitter * 0.22D),
					width, alpha, age, seed);
		}

		private static void drawKirinImpactCore(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				float radius, float age, float alpha, KirinImpactLod lod) {
			if (alpha <= 0.01F) {
				return;
			}
			float pulse = 0.82F + 0.18F * MathHelper.func_76126_a(age * 2.35F);
			// The core grows from 0.055 to 0.13 of the radius over the first 4 ticks.
			float coreRadius = radius * (0.055F + smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 4F, 0F, 1F)) * 0.075F);
			drawBillboard(stack, haze, new Vector3d(0D, coreRadius * 0.72D, 0D), coreRadius * 2.9F,
					coreRadius * 3.8F, 46, 148, 255, alpha255(alpha * 0.58F));
			// The center stays at least 0.16 above the origin, even for a tiny core.
			Vector3d center = new Vector3d(0D, Math.max(0.16D, coreRadius * 0.58D), 0D);
			// Three axis-aligned strokes form a 3D cross.
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(-coreRadius, 0D, 0D), center.func_72441_c(coreRadius, 0D, 0D),
					coreRadius * 0.17F, alpha * pulse);
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(0D, -coreRadius, 0D), center.func_72441_c(0D, coreRadius, 0D),
					coreRadius * 0.15F, alpha * pulse);
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(0D, 0D, -coreRadius), center.func_72441_c(0D, 0D, coreRadius),
					coreRadius * 0.17F, alpha * pulse);
			drawKirinTripleRing(stack, arc, coreRadius * 1.24F, coreRadius * 0.18F,
					Math.max(10, lod.ringSegments / 2), alpha * 0.92F);
		}

		private static void drawKirinImpactRings(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				float radius, float age, float alpha, KirinImpactLod lod) {
			if (alpha <= 0.01F) {
				return;
			}
			// The three rings reach full size at ages 6, 9 and 12, so they spread out one after
			// another.
			float inner = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 6F, 0F, 1F));
			float middle = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 9F, 0F, 1F));
			float outer = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 12F, 0F, 1F));
			drawKirinTripleRing(stack, arc, radius * (0.08F + inner * 0.43F), 0.095F, lod.ringSegments, alpha);
			drawKirinTripleRing(stack, arc, radius * (0.10F + middle * 0.68F), 0.075F, lod.ringSegments, alpha * 0.88F);
			drawKirinTripleRing(stack, arc, radius * (0.12F + outer * 0.88F), 0.060F, lod.ringSegments, alpha * 0.76F);
			drawKirinHazeRing(stack, haze, radius * (0.15F + outer * 0.92F), 0.38F, lod.ringSegments, 52, 128, 255, alpha255(alpha * 0.30F));
		}

		private static void drawKirinVerticalChannel(MatrixStack stack, IVertexBuilder arc, float radius, float age,
				float alpha, int seed, KirinImpactLod lod) {
			// Hold is full until age 6 and fades to 0 by age 12, after which nothing is drawn.
			float hold = 1F - smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((age - 6F) / 6F, 0F, 1F));
			if (alpha * hold <= 0.01F) {
				return;
			}
			double height = Math.max(13.5D, radius * 1.45D);
			// The shape steps every 4 to 7 ticks. The B seed of one state equals the A seed of the
			// next, so the jag pattern carries over when the state changes.
			int period = 4 + java.lang.Math.floorMod(seed ^ 0x4D91, 4);
			long state = (long) Math.floor(age / period);
			float blend = smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((age - state * period) / period, 0F, 1F));
			for (int i = 0; i < lod.columnBolts; i++) {
				double angle = (double) i / lod.columnBolts * Math.PI * 2D;
				double offset = radius * (0.035D + (i % 3) * 0.018D);
				Vector3d fromA = new Vector3d(Math.cos(angle) * offset, height, Math.sin(angle) * offset);
				// The lower ends pull inward to 0.36 of the offset and twist 0.34 rad, so the
				// column narrows toward the ground.
				Vector3d toA = new Vector3d(Math.cos(angle + 0.34D) * offset * 0.36D, 0.10D, Math.sin(angle + 0.34D) * offset * 0.36D);
				Vector3d fromB = fromA.func_72441_c((random01(seed ^ (int) (state + 1), i, 401D) - 0.5D) * 0.42D, 0D,
						(random01(seed ^ (int) (state + 1), i, 402D) - 0.5D) * 0.42D);
				Vector3d toB = toA.func_72441_c((random01(seed ^ (int) (state + 1), i, 403D) - 0.5D) * 0.18D, 0D,
						(random01(seed ^ (int) (state + 1), i, 404D) - 0.5D) * 0.18D);
				drawKirinMorphedBolt(stack, arc, fromA, toA, seed ^ (i * 131) ^ (int) state, fromB, toB,
						seed ^ (i * 131) ^ (int) (state + 1), 14, radius * 0.055D, blend, 0.11F, alpha * hold);
			}
		}

		private static void drawKirinRadialSurges(MatrixStack stack, IVertexBuilder arc,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			Vector3d center = new Vector3d(0D, 0.18D, 0D);
			// The topology arrays must have at least as many entries as the LOD counts used to
			// index them. A null endpoint only skips that bolt.
			for (int i = 0; i < lod.majorSurges; i++) {
				// Each group uses its own XOR multiplier, so major, fine, crosslink and fork bolts
				// with the same index get different shapes.
				renderKirinProgressiveSurge(stack, arc, center,
						topology.current.major[i], topology.next.major[i],
						topology.current.seed ^ (i * 197), topology.next.seed ^ (i * 197), 12,
						radius * 0.055D, blend, 0.060F + (float) random01(seed, i, 510D) * 0.024F,
						alpha, age, seed ^ (i * 431));
			}
			for (int i = 0; i < lod.fineSurges; i++) {
				renderKirinProgressiveSurge(stack, arc, center,
						topology.current.fine[i], topology.next.fine[i],
						topology.current.seed ^ (i * 223), topology.next.seed ^ (i * 223), 8,
						radius * 0.026D, blend, 0.024F + (float) random01(seed, i, 520D) * 0.014F,
						alpha * 0.72F, age, seed ^ (i * 521) ^ 0x71C3);
			}
		}

		private static void drawKirinCrosslinksAndForks(MatrixStack stack, IVertexBuilder arc,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			for (int i = 0; i < lod.crosslinks; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.crossFrom[i], topology.current.crossTo[i],
						topology.current.seed ^ (i * 269), topology.next.crossFrom[i], topology.next.crossTo[i],
						topology.next.seed ^ (i * 269), 7, radius * 0.024D, blend, 0.021F, alpha * 0.62F);
			}
			for (int i = 0; i < lod.upwardDischarges; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.forkFoot[i], topology.current.forkTip[i],
						topology.current.seed ^ (i * 307), topology.next.forkFoot[i], topology.next.forkTip[i],
						topology.next.seed ^ (i * 307), 7, radius * 0.022D, blend, 0.026F,
						alpha * (0.54F + (float) random01(seed, i, 530D) * 0.25F));
			}
		}

		private static void drawKirinResidualField(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			// Pulse stays in [0.48, 1]. The static discharges below appear only while it is above
			// 0.68.
			float pulse = 0.48F + 0.52F * net.minecraft.util.math.MathHelper
					.func_76131_a(MathHelper.func_76126_a(age * 1.72F + (seed & 15)), 0F, 1F);
			drawKirinBrokenRing(stack, arc, radius * (0.72F + 0.18F * MathHelper.func_76126_a(age * 0.09F)), 0.026F,
					lod.ringSegments, seed ^ (int) age / 3 * 733, alpha * 0.68F);
			drawKirinHazeRing(stack, haze, radius * 0.82F, 0.46F, lod.ringSegments, 34, 92, 220, alpha255(alpha * 0.16F));
			for (int i = 0; i < lod.residualFilaments; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.residualFrom[i], topology.current.residualTo[i],
						topology.current.seed ^ (i * 347), topology.next.residualFrom[i], topology.next.residualTo[i],
						topology.next.seed ^ (i * 347), 5, radius * 0.014D, blend, 0.016F, alpha * (0.38F + pulse * 0.48F));
			}
			int staticCount = Math.max(2, lod.upwardDischarges / 3);
			if (pulse > 0.68F) {
				for (int i = 0; i < staticCount; i++) {
					// Starts at a different fork every 3 ticks and steps through them by 3.
					// upwardDischarges must be above 0, or floorMod throws when the pulse is high.
					int index = java.lang.Math.floorMod(i * 3 + (int) age / 3, lod.upwardDischarges);
					drawKirinMorphedBolt(stack, arc, topology.current.forkFoot[index], topology.current.forkTip[index],
							topology.current.seed ^ (index * 383), topology.next.forkFoot[index],
							topology.next.forkTip[index], topology.next.seed ^ (index * 383), 6,
							radius * 0.018D, blend, 0.020F, alpha * pulse * 0.64F);
				}
			}
		}

		private static int kirinTopologyPeriod(int seed) {
			// Ranges from 4 to 7 ticks.
			return 4 + java.lang.Math.floorMod(seed ^ 0x53A91D, 4);
		}

		private static int kirinSurgePeriod(int seed) {
			// Ranges from 8 to 10 ticks.
			return 8 + java.lang.Math.floorMod(seed ^ 0x28F36B, 3);
		}

		/**
		 * Same head and trail sweep as the traveling path, with the trail 0.42 behind the head, a
		 * start offset from the seed, and a head glow window of 0.24.
		 */
		private static void renderKirinProgressiveSurge(MatrixStack stack, IVertexBuilder builder, Vector3d from,
				Vector3d toA, Vector3d toB, int seedA, int seedB, int segments, double jitter, float blend,
				float width, float alpha, float age, int surgeSeed) {
			if (toA == null || toB == null || from == null || alpha <= 0.01F) {
				return;
			}
			Vector3d[] path = buildKirinMorphedPath(from, toA, seedA, from, toB, seedB, segments, jitter, blend);
			int period = kirinSurgePeriod(surgeSeed);
			float offset = (float) random01(surgeSeed, 0, 601D) * period;
			float cycle = (age + offset) / period;
			float phase = cycle - (float) Math.floor(cycle);
			float head = phase < 0.68F
					? smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(phase / 0.68F, 0F, 1F)) : 1F;
			float tail = phase < 0.68F
					? Math.max(0F, head - 0.42F)
					: smoothstep(net.minecraft.util.math.MathHelper.func_76131_a((phase - 0.68F) / 0.32F, 0F, 1F));
			int segmentCount = path.length - 1;
			for (int i = 1; i < path.length; i++) {
				float start = (float) (i - 1) / segmentCount;
				float end = (float) i / segmentCount;
				if (end <= tail || start >= head) {
					continue;
				}
				float visibleStart = Math.max(start, tail);
				float visibleEnd = Math.min(end, head);
				float startFraction = (visibleStart - start) / Math.max(0.0001F, end - start);
				float endFraction = (visibleEnd - start) / Math.max(0.0001F, end - start);
				Vector3d segmentStart = lerp(path[i - 1], path[i], startFraction);
				Vector3d segmentEnd = lerp(path[i - 1], path[i], endFraction);
				float headGlow = 1F - net.minecraft.util.math.MathHelper
						.func_76131_a((head - visibleEnd) / 0.24F, 0F, 1F);
				float trailFade = net.minecraft.util.math.MathHelper
						.func_76131_a((visibleEnd - tail) / 0.18F, 0F, 1F);
				drawKirinLayeredSegment(stack, builder, segmentStart, segmentEnd,
						width * (1F + headGlow * 0.34F),
						alpha * (0.34F + trailFade * 0.48F + headGlow * 0.34F));
			}
		}

		private static void drawKirinMorphedBolt(MatrixStack stack, IVertexBuilder builder,
				Vector3d fromA, Vector3d toA, int seedA, Vector3d fromB, Vector3d toB, int seedB,
				int segments, double jitter, float blend, float width, float alpha) {
			if (fromA == null || toA == null || fromB == null || toB == null || alpha <= 0.01F) {
				return;
			}
			Vector3d[] path = buildKirinMorphedPath(fromA, toA, seedA, fromB, toB, seedB, segments, jitter, blend);
			for (int i = 1; i < path.length; i++) {
				drawKirinLayeredSegment(stack, builder, path[i - 1], path[i], width, alpha);
			}
		}

	}
}
