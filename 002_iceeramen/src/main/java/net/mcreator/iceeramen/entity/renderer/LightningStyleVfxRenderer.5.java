package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {

		private static final class KirinVisibleSegment {
			private final Vector3d from;
			private final Vector3d to;

			private KirinVisibleSegment(Vector3d from, Vector3d to) {
				this.from = from;
				this.to = to;
			}
		}

		private static final class KirinImpactTopologyPair {
			private final long state;
			private final int lodLevel;
			private final int seed;
			private final BlockPos originBlock;
			private final WeakReference<World> worldIdentity;
			private final KirinImpactTopology current;
			private final KirinImpactTopology next;

			private KirinImpactTopologyPair(long state, int lodLevel, int seed,
					BlockPos originBlock, World world, KirinImpactTopology current,
					KirinImpactTopology next) {
				this.state = state;
				this.lodLevel = lodLevel;
				this.seed = seed;
				this.originBlock = originBlock;
				// The world is held weakly so a cached entry does not keep an unloaded world
				// reachable.
				this.worldIdentity = new WeakReference<>(world);
				this.current = current;
				this.next = next;
			}
		}

		/*
		 * Builds two jittered paths point by point and blends them into one morphed path.
		 */
		private static Vector3d[] buildKirinMorphedPath(Vector3d fromA, Vector3d toA, int seedA,
				Vector3d fromB, Vector3d toB, int seedB, int segments, double jitter,
				float blend) {
			// Segments are clamped to 2..18. The path holds safeSegments + 1 points, both
			// endpoints included.
			int safeSegments = MathHelper.func_76125_a(segments, 2, 18);
			Vector3d[] path = new Vector3d[safeSegments + 1];
			for (int index = 0; index <= safeSegments; index++) {
				double t = (double) index / safeSegments;
				Vector3d a = kirinPathPoint(fromA, toA, seedA, index, t, jitter);
				Vector3d b = kirinPathPoint(fromB, toB, seedB, index, t, jitter);
				// Both paths share index and t, so point i of A blends with point i of B. Blend is
				// clamped to [0, 1] by lerp.
				path[index] = lerp(a, b, blend);
			}
			return path;
		}

		private static Vector3d kirinPathPoint(Vector3d from, Vector3d to, int seed, int index,
				double t, double jitter) {
			Vector3d delta = to.func_178788_d(from);
			Vector3d direction = safeNormalize(delta, new Vector3d(0.0D, 0.0D, 1.0D));
			// When the direction is close to vertical, the reference switches to X so the cross
			// product does not collapse toward zero.
			Vector3d reference = Math.abs(direction.field_72448_b) > 0.82D
					? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d side = safeNormalize(direction.func_72431_c(reference),
					new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(side.func_72431_c(direction),
					new Vector3d(0.0D, 1.0D, 0.0D));
			// Pin endpoints and keep the noise symmetric around the true centerline.
			double envelope = Math.sin(Math.PI * t);
			// Salts 730 and 731 give independent side and up noise. Each offset lies in [-jitter,
			// +jitter] scaled by the envelope, e.g. full jitter at t = 0.5 and none at either end.
			double sideOffset = (random01(seed, index, 730.0D) - 0.5D) * 2.0D
					* jitter * envelope;
			double upOffset = (random01(seed, index, 731.0D) - 0.5D) * 2.0D
					* jitter * envelope;
			return from.func_178787_e(delta.func_186678_a(t))
					.func_178787_e(side.func_186678_a(sideOffset))
					.func_178787_e(up.func_186678_a(upOffset));
		}

		private static void drawKirinLayeredSegment(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, float width, float alpha) {
			// Layers go from wide and faint to narrow and full alpha: 88/255, 205/255, then the
			// caller's alpha.
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 3.20F, 65, 184, 255,
					alpha255(alpha * 88.0F / 255.0F));
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 1.45F, 143, 224, 255,
					alpha255(alpha * 205.0F / 255.0F));
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 0.48F, 239, 253, 255,
					alpha255(alpha));
		}

		private static void drawKirinDominantSegment(MatrixStack stack, IVertexBuilder arc,
				IVertexBuilder depthCore, Vector3d from, Vector3d to, float width, float alpha) {
			drawKirinCameraFacingRibbon(stack, arc, from, to, width * 3.45F, 47, 174, 255,
					alpha255(alpha * 104.0F / 255.0F));
			drawKirinCameraFacingRibbon(stack, arc, from, to, width * 1.70F, 119, 221, 255,
					alpha255(alpha * 232.0F / 255.0F));
			// The core of the dominant segment goes to a separate builder from the two glow
			// layers.
			drawKirinCameraFacingRibbon(stack, depthCore, from, to, width * 0.68F, 249, 255, 255,
					alpha255(alpha));
		}

		private static void drawKirinCameraFacingRibbon(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, float width, int r, int g, int b, int a) {
			Vector3d line = to.func_178788_d(from);
			// Degenerate input draws nothing: a segment shorter than about 3.2e-4 (squared length
			// under 1e-7), near-zero width, or zero alpha.
			if (line.func_189985_c() < 1.0E-7D || width <= 0.0005F || a <= 0) {
				return;
			}
			Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
			Vector3d cameraRight = new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d cameraUp = new Vector3d(0.0D, 1.0D, 0.0D);
			Minecraft minecraft = Minecraft.func_71410_x();
			// Camera axes are rotated by the camera orientation and then by the inverse pose, so
			// the ribbon faces the camera in local space. If the pose is not invertible or no
			// render manager exists, world X and Y are used instead.
			if (minecraft != null && minecraft.func_175598_ae() != null && inverse.func_226600_c_()) {
				Vector4f right = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
				Vector4f up = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
				right.func_195912_a(minecraft.func_175598_ae().func_229098_b_());
				up.func_195912_a(minecraft.func_175598_ae().func_229098_b_());
				right.func_229372_a_(inverse);
				up.func_229372_a_(inverse);
				cameraRight = new Vector3d(right.func_195910_a(), right.func_195913_b(),
						right.func_195914_c());
				cameraUp = new Vector3d(up.func_195910_a(), up.func_195913_b(),
						up.func_195914_c());
			}
			Vector3d direction = line.func_72432_b();
			// This removes the segment-parallel part of camera-right. When the segment runs almost
			// along camera-right, that part would vanish, so camera-up is used.
			Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(
					cameraRight.func_72430_b(direction)));
			if (projected.func_189985_c() < 1.0E-6D) {
				projected = cameraUp.func_178788_d(direction.func_186678_a(
						cameraUp.func_72430_b(direction)));
			}
			// Extrude perpendicular to the segment, facing the camera.
			Vector3d side = safeNormalize(projected, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width);
			// Width is a half-width, so the quad is 2 * width across.
			addQuad(stack, builder, from.func_178788_d(side), to.func_178788_d(side),
					to.func_178787_e(side), from.func_178787_e(side), r, g, b, a);
		}

		private static void drawKirinTripleRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, float alpha) {
			drawKirinRingLayer(stack, builder, radius, width * 3.25F, segments, 38, 132, 255,
					alpha255(alpha * 0.40F));
			drawKirinRingLayer(stack, builder, radius, width * 1.48F, segments, 88, 218, 255,
					alpha255(alpha * 0.86F));
			drawKirinRingLayer(stack, builder, radius, width * 0.48F, segments, 242, 254, 255,
					alpha255(alpha));
		}

		private static void drawKirinRingLayer(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int r, int g, int b, int a) {
			if (radius <= 0.02F || width <= 0.002F || a <= 0) {
				return;
			}
			// The inner edge is floored at 0.01 so the ring does not cross the center when width
			// exceeds radius.
			float inner = Math.max(0.01F, radius - width);
			float outer = radius + width;
			// Ring quads sit slightly above the ground plane.
			for (int index = 0; index < segments; index++) {
				float a0 = (float) index / segments * 6.2831855F;
				float a1 = (float) (index + 1) / segments * 6.2831855F;
				addQuad(stack, builder,
						new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.045D,
								MathHelper.func_76126_a(a0) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.045D,
								MathHelper.func_76126_a(a1) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.045D,
								MathHelper.func_76126_a(a1) * outer),
						new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.045D,
								MathHelper.func_76126_a(a0) * outer),
						r, g, b, a);
			}
		}

		private static void drawKirinHazeRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int r, int g, int b, int a) {
			drawKirinRingLayer(stack, builder, radius, width, segments, r, g, b, a);
		}

		private static void drawKirinBrokenRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int seed, float alpha) {
			for (int index = 0; index < segments; index++) {
				// About 34% of segments are dropped. Gaps depend only on seed and index, so they
				// stay fixed across frames.
				if (random01(seed, index, 750.0D) < 0.34D) {
					continue;
				}
				double a0 = (double) index / segments * Math.PI * 2.0D;
				double a1 = (double) (index + 1) / segments * Math.PI * 2.0D;
				// This sits at 0.075, above the flat ring layers at 0.045.
				Vector3d from = new Vector3d(Math.cos(a0) * radius, 0.075D,
						Math.sin(a0) * radius);
				Vector3d to = new Vector3d(Math.cos(a1) * radius, 0.075D,
						Math.sin(a1) * radius);
				drawKirinLayeredSegment(stack, builder, from, to, width, alpha);
			}
		}

		private static Vector3d lerp(Vector3d a, Vector3d b, double amount) {
			double t = Math.max(0.0D, Math.min(1.0D, amount));
			return a.func_186678_a(1.0D - t).func_178787_e(b.func_186678_a(t));
		}

		private static KirinImpactTopologyPair getKirinImpactTopology(
				LightningStyleVfxEntity.CustomEntity entity, int lodLevel, KirinImpactLod lod,
				long state, int seed) {
			int entityId = entity.func_145782_y();
			BlockPos originBlock = entity.func_233580_cy_();
			// The cache is keyed only by entity id, so an entry is reused only if state, LOD
			// level, seed, origin block and world all match. The world is compared by identity,
			// and a collected world reads back as null, which never equals a live world, so that
			// entry is rebuilt.
			KirinImpactTopologyPair cached = KIRIN_IMPACT_TOPOLOGY_CACHE.get(entityId);
			if (cached != null && cached.state == state && cached.lodLevel == lodLevel
					&& cached.seed == seed && cached.originBlock.equals(originBlock)
					&& cached.worldIdentity.get() == entity.field_70170_p) {
				return cached;
			}
			// Both topologies are built from one terrain sampler, so current and next (state and
			// state + 1) see the same ground.
			KirinTerrainSampler terrain = new KirinTerrainSampler(entity, 192);
			KirinImpactTopology current = generateKirinImpactTopology(entity, lod, state, seed, terrain);
			KirinImpactTopology next = generateKirinImpactTopology(entity, lod, state + 1L, seed, terrain);
			KirinImpactTopologyPair created = new KirinImpactTopologyPair(state, lodLevel, seed,
					originBlock, entity.field_70170_p, current, next);
			KIRIN_IMPACT_TOPOLOGY_CACHE.put(entityId, created);
			return created;
		}

		private static KirinImpactTopology generateKirinImpactTopology(
				LightningStyleVfxEntity.CustomEntity entity, KirinImpactLod lod, long state,
				int visualSeed, KirinTerrainSampler terrain) {
			// The long product is cut to its low 32 bits before the XOR. State 0 gives stateSeed
			// equal to visualSeed, and state 1 gives visualSeed ^ -1640531527.
			int stateSeed = visualSeed ^ (int) (state * 2654435769L);
			float radius = entity.getRadius();
			KirinImpactTopology topology = new KirinImpactTopology(stateSeed, lod);
			Vector3d contact = new Vector3d(0.0D, 0.18D, 0.0D);

			for (int trunk = 0; trunk < lod.terrainTrunks; trunk++) {
				Vector3d[] trunkPath = generateGroundPolyline(terrain, contact, radius, visualSeed,
						stateSeed, trunk, lod.terrainTrunks, 0.40D, 0.32D, 810.0D);
				topology.trunkPath[trunk] = trunkPath;
				Vector3d joint = pathEnd(trunkPath);
				topology.trunkJoint[trunk] = joint;
				topology.major[trunk] = joint;
				if (joint == null) {
					continue;
				}
				double jointAngle = Math.atan2(joint.field_72449_c, joint.field_72450_a);
				for (int fork = 0; fork < lod.forksPerTrunk; fork++) {
					int forkIndex = trunk * lod.forksPerTrunk + fork;
					// With one fork it follows the joint direction. Otherwise fork 0 turns one way
					// and every later fork turns the other.
					double side = lod.forksPerTrunk == 1 ? 0.0D : fork == 0 ? -1.0D : 1.0D;
					// The fork turns 0.24 to 0.58 rad off the joint, and its reach is 0.76 to 0.99
					// of the radius.
					double forkAngle = jointAngle
							+ side * (0.24D + random01(stateSeed, forkIndex, 814.0D) * 0.34D);
					double forkRadius = radius
							* (0.76D + random01(visualSeed, forkIndex, 815.0D) * 0.23D);
					Vector3d[] forkPath = generateGroundPolylineTo(terrain, joint,
							Math.cos(forkAngle) * forkRadius, Math.sin(forkAngle) * forkRadius,
							stateSeed ^ forkIndex * 0x46D1,
							820.0D);
					topology.trunkForkPath[forkIndex] = forkPath;
					topology.trunkFork[forkIndex] = pathEnd(forkPath);
				}
			}

			for (int branch = 0; branch < lod.fineBranches; branch++) {
				// Fine branch i extends trunk i modulo the trunk count, with one end point
				// appended to the trunk's polyline.
				Vector3d[] prefix = topology.trunkPath[branch % Math.max(1, topology.trunkPath.length)];
				Vector3d prefixEnd = pathEnd(prefix);
				Vector3d end = generateGroundExtension(terrain, prefixEnd, radius, visualSeed,
						stateSeed, branch, lod.fineBranches, 0.20D, 0.76D, 830.0D);
				Vector3d[] path = appendPathPoint(prefix, end);
				topology.finePath[branch] = path;
				topology.fine[branch] = pathEnd(path);
			}

			for (int discharge = 0; discharge < lod.upwardDischarges; discharge++) {
				// Stepping by 7 spreads feet over the fine ends, e.g. with 10 fine branches the
				// feet are 2, 9, 6, 3.
				Vector3d foot = topology.fine[(discharge * 7 + 2)
						% Math.max(1, topology.fine.length)];
				if (foot == null) {
					continue;
				}
				// Only discharges with index in [verticalDischarges, verticalDischarges +
				// angledDischarges) are angled. All others, including any past that range, use the
				// vertical height and reach ranges.
				boolean isAngled = discharge >= lod.verticalDischarges
						&& discharge < lod.verticalDischarges + lod.angledDischarges;
				double radialAngle = Math.atan2(foot.field_72449_c, foot.field_72450_a);
				double minimumHeight = isAngled ? 0.90D : 1.10D;
				double maximumHeight = isAngled ? 1.50D : 1.80D;
				double height = radius * (minimumHeight + random01(stateSeed, discharge, 851.0D)
						* (maximumHeight - minimumHeight));
				double minimumReach = isAngled ? 0.14D : 0.02D;
				double maximumReach = isAngled ? 0.32D : 0.06D;
				double horizontalReach = radius * (minimumReach
						+ random01(stateSeed, discharge, 852.0D) * (maximumReach - minimumReach));
				double reachAngle = radialAngle + (random01(stateSeed, discharge, 853.0D) - 0.5D) * 0.70D;
				Vector3d reach = new Vector3d(Math.cos(reachAngle) * horizontalReach, 0.0D,
						Math.sin(reachAngle) * horizontalReach);
				// This gives a joint at 0.38 to 0.58 of the height. The odd literal is 0.58 - 0.38
				// in double arithmetic.
				double jointFraction = 0.38D + random01(stateSeed, discharge, 854.0D) * 0.19999999999999996D;
				double kinkSign = random01(stateSeed, discharge, 855.0D) < 0.5D ? -1.0D : 1.0D;
				double kinkAngle = reachAngle + kinkSign * (0.34D + random01(stateSeed, discharge, 856.0D) * 0.30D);
				double jointReach = horizontalReach * (0.48D + random01(stateSeed, discharge, 857.0D) * 0.20D);
				Vector3d desiredJoint = foot.func_72441_c(Math.cos(kinkAngle) * jointReach, height * jointFraction,
						Math.sin(kinkAngle) * jointReach);
				Vector3d airJoint = terrain.clipAirFrom(foot, desiredJoint);
				// If the joint cannot be placed in air, the whole discharge is skipped and its
				// upward, fork, foot and tip slots stay null.
				if (airJoint == null) {
					continue;
				}
				Vector3d desiredTip = foot.func_178787_e(reach).func_72441_c(0.0D, height, 0.0D);
				Vector3d tip = terrain.clipAirFrom(airJoint, desiredTip);
				int segments = isAngled ? 4 : 5;
				double macroJitter = radius * (isAngled ? 0.110D : 0.085D);
				double fineJitter = radius * (isAngled ? 0.028D : 0.024D);
				// Each leg gets its own seed mix so the two legs do not repeat the same jitter.
				Vector3d[] sharedPath = buildKirinSanitizedAirLeg(terrain, foot, airJoint,
						stateSeed ^ discharge * 0x45D9F3B ^ 0x2B4D91, segments, macroJitter, fineJitter);
				Vector3d[] forkPath = buildKirinSanitizedAirLeg(terrain, airJoint, tip,
						stateSeed ^ discharge * 0x119DE1F3 ^ 0x6C8E9CF5, segments, macroJitter, fineJitter);
				topology.upwardPath[discharge] = joinKirinAirLegs(sharedPath, forkPath, segments);
				topology.upwardFoot[discharge] = foot;
				topology.upwardTip[discharge] = tip;
				topology.forkFoot[discharge] = foot;
				topology.forkTip[discharge] = tip;
			}
			// This must run after the discharge loop because offshoots branch from the filled
			// upwardPath entries.
			generateKirinUpwardOffshoots(topology, lod, terrain, radius, stateSeed);
			for (int cross = 0; cross < lod.crosslinks; cross++) {
				Vector3d from = topology.trunkJoint[cross % Math.max(1, topology.trunkJoint.length)];
				Vector3d to = topology.fine[(cross * 5 + 3) % Math.max(1, topology.fine.length)];
				KirinVisibleSegment visibleCross = terrain.clipLocal(from, to);
				// A crosslink is stored only when clipping leaves a visible part, otherwise its
				// slots stay null.
				if (visibleCross != null) {
					topology.crossFrom[cross] = visibleCross.from;
					topology.crossTo[cross] = visibleCross.to;
				}
			}
			return topology;
		}

		/*
		 * Adds short air offshoots that branch from points along existing upward discharge paths.
		 */
		private static void generateKirinUpwardOffshoots(KirinImpactTopology topology,
				KirinImpactLod lod, KirinTerrainSampler terrain, float radius, int stateSeed) {
			if (topology == null || terrain == null || topology.upwardPath.length == 0) {
				return;
			}
			for (int offshoot = 0; offshoot < lod.upwardOffshoots; offshoot++) {
				Vector3d[] source = null;
				// The search wraps from a spread-out start index and takes the first upward path
				// with at least two points, so discharges skipped as null are passed over. If none
				// qualify, this offshoot's slot stays null.
				int start = Math.floorMod(offshoot * 5 + 1, topology.upwardPath.length);
				for (int search = 0; search < topology.upwardPath.length; search++) {
					Vector3d[] candidate = topology.upwardPath[(start + search) % topology.upwardPath.length];
					if (candidate != null && candidate.length >= 2) {
						source = candidate;
						break;
					}
				}
				if (source == null) {
					continue;
				}
				double sourceFraction = 0.35D + random01(stateSeed, offshoot, 881.0D) * 0.27D;
				Vector3d origin = pointAlongKirinPath(source, sourceFraction);
				double angle = random01(stateSeed, offshoot, 882.0D) * Math.PI * 2.0D;
				double outward = radius * (0.14D + random01(stateSeed, offshoot, 883.0D) * 0.12D);
				double lift = radius * (0.10D + random01(stateSeed, offshoot, 884.0D) * 0.12D);
				Vector3d target = origin.func_72441_c(Math.cos(angle) * outward, lift,
						Math.sin(angle) * outward);
				topology.upwardOffshootPath[offshoot] = buildKirinSanitizedAirLeg(terrain, origin, target,
						stateSeed ^ offshoot * 0x27D4EB2D ^ 0x4B1D5A77, 4,
						radius * 0.035D, radius * 0.012D);
			}
		}

	}
}
