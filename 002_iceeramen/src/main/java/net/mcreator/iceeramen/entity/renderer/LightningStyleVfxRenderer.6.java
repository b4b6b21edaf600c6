package net.mcreator.iceeramen.entity.renderer;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * This renderer and its helpers run only on the client, since they read the local player and
 * client-side world state.
 */
@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {

		// Point at the given fraction of the polyline's total length.
		private static Vector3d pointAlongKirinPath(Vector3d[] path, double fraction) {
			if (path == null || path.length < 2) {
				return null;
			}
			double totalLength = 0.0D;
			for (int i = 1; i < path.length; i++) {
				totalLength += path[i].func_72438_d(path[i - 1]);
			}
			// A path of zero length has no meaningful fraction, so its first point stands in for
			// any fraction and no division happens.
			if (totalLength < 1.0E-8D) {
				return path[0];
			}
			// The fraction is clamped to [0, 1]. For example, with segment lengths 2 and 3 and a
			// fraction of 0.5, the target is 2.5, which lands 1/6 of the way along the second
			// segment.
			double targetLength = totalLength * MathHelper.func_151237_a(fraction, 0.0D, 1.0D);
			double traversed = 0.0D;
			for (int i = 1; i < path.length; i++) {
				double segmentLength = path[i].func_72438_d(path[i - 1]);
				if (traversed + segmentLength >= targetLength) {
					// The Math.max guard keeps a zero-length segment from dividing by zero.
					return lerp(path[i - 1], path[i], (targetLength - traversed) / Math.max(1.0E-8D, segmentLength));
				}
				traversed += segmentLength;
			}
			// This is reached only when rounding leaves the target just past the summed length.
			return path[path.length - 1];
		}

		private static Vector3d[] generateGroundPolyline(KirinTerrainSampler terrain, Vector3d start, float radius,
				int visualSeed, int stateSeed, int index, int count, double minimumRadius, double radiusSpan,
				double salt) {
			// The circle is split into count equal slots, and count 0 is treated as 1. The
			// visualSeed draw shifts each point by up to 0.72 of a slot. For example, with count 4
			// and a draw of 0.5, index 1 lands at (1 + 0.36) / 4 * 2π ≈ 2.14 rad.
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			// The visualSeed draws fix the layout, and the stateSeed draws only add a wobble:
			// ±0.11 rad here and a radius factor of 0.93 to 1.07 below, for draws between 0 and 1.
			// The same formula appears in generateGroundExtension and radialGroundPoint, so all
			// three must change together to keep matching angles.
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			// The distance is capped at 0.99 of the radius, so a point never reaches the rim. For
			// example, 1.0 * 1.07 is capped to 0.99, which gives 7.92 for radius 8.
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			// Multiplication binds before XOR, so each index gets its own bend seed. Salt + 4
			// keeps the bend draw apart from the four draws above.
			return generateGroundPolylineTo(terrain, start, Math.cos(angle) * distance, Math.sin(angle) * distance,
					stateSeed ^ index * 13481, salt + 4.0D);
		}

		private static Vector3d generateGroundExtension(KirinTerrainSampler terrain, Vector3d start, float radius,
				int visualSeed, int stateSeed, int index, int count, double minimumRadius, double radiusSpan,
				double salt) {
			if (start == null) {
				return null;
			}
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			return terrain.sampleGroundAndClipFrom(start, Math.cos(angle) * distance, Math.sin(angle) * distance);
		}

		private static Vector3d[] appendPathPoint(Vector3d[] prefix, Vector3d point) {
			// The prefix must already be a path of at least two points. The result is a new array,
			// and the prefix is left unchanged.
			if (prefix == null || prefix.length < 2 || point == null) {
				return null;
			}
			Vector3d[] result = new Vector3d[prefix.length + 1];
			System.arraycopy(prefix, 0, result, 0, prefix.length);
			result[prefix.length] = point;
			return result;
		}

		private static Vector3d[] generateGroundPolylineTo(KirinTerrainSampler terrain, Vector3d start, double endX,
				double endZ, int seed, double salt) {
			if (start == null) {
				return null;
			}
			double dx = endX - start.field_72450_a;
			double dz = endZ - start.field_72449_c;
			double length = Math.sqrt(dx * dx + dz * dz);
			// Midpoint pushed sideways from the straight line by a random bend.
			double bend = (random01(seed, 0, salt) - 0.5D) * Math.min(1.1D, length * 0.18D);
			// The offset runs along the perpendicular (-dz, dx) / length. It is skipped for a
			// near-zero length, which would otherwise divide by zero.
			double midpointX = start.field_72450_a + dx * 0.5D - (length < 1.0E-5D ? 0.0D : dz / length * bend);
			double midpointZ = start.field_72449_c + dz * 0.5D + (length < 1.0E-5D ? 0.0D : dx / length * bend);
			// Each leg is clipped from its own start point. If either the midpoint or the endpoint
			// fails, the whole path is dropped.
			Vector3d midpoint = terrain.sampleGroundAndClipFrom(start, midpointX, midpointZ);
			if (midpoint == null) {
				return null;
			}
			Vector3d endpoint = terrain.sampleGroundAndClipFrom(midpoint, endX, endZ);
			return endpoint == null ? null : new Vector3d[]{start, midpoint, endpoint};
		}

		private static Vector3d pathEnd(Vector3d[] path) {
			return path != null && path.length >= 2 ? path[path.length - 1] : null;
		}

		private static Vector3d radialGroundPoint(KirinTerrainSampler terrain, float radius, int visualSeed,
				int stateSeed, int index, int count, double minimumRadius, double radiusSpan, double salt) {
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			return terrain.sampleGroundAndClip(Math.cos(angle) * distance, Math.sin(angle) * distance);
		}

		private static final class KirinTerrainSampler {

			private final LightningStyleVfxEntity.CustomEntity entity;

			private final World world;

			private final Vector3d origin;

			private final int rayTraceLimit;
			private int rayTraceCount;

			/**
			 * The world and position are read once, so all local coordinates stay relative to this
			 * fixed origin. The rayTraceLimit caps the number of clipLocal traces for the
			 * sampler's lifetime.
			 */
			private KirinTerrainSampler(LightningStyleVfxEntity.CustomEntity entity, int rayTraceLimit) {
				this.entity = entity;
				this.world = entity.field_70170_p;
				this.origin = entity.func_213303_ch();
				this.rayTraceLimit = rayTraceLimit;
			}

			private Vector3d sampleGroundAndClip(double localX, double localZ) {
				return sampleGroundAndClipFrom(new Vector3d(0.0D, 0.2D, 0.0D), localX, localZ);
			}

			private Vector3d sampleGroundAndClipFrom(Vector3d from, double localX, double localZ) {
				if (from == null) {
					return null;
				}
				// The start point must be in a loaded chunk before any block in the column is
				// queried.
				if (!isLoadedLocal(from)) {
					return null;
				}
				double worldX = this.origin.field_72450_a + localX;
				double worldZ = this.origin.field_72449_c + localZ;
				Vector3d ground = findLoadedGround(worldX, worldZ);
				KirinVisibleSegment visible = ground == null ? null : clipLocal(from, ground);
				return visible == null ? null : visible.to;
			}

			private Vector3d findLoadedGround(double worldX, double worldZ) {
				// Scan downward from above the origin for the first collision box under the column.
				int lookupStart = MathHelper.func_76128_c(this.origin.field_72448_b + 4.5D);
				int lookupMinimum = MathHelper.func_76128_c(this.origin.field_72448_b - 6.0D);
				// Position inside the block, used to pick the boxes that lie under the column.
				double fractionalX = worldX - MathHelper.func_76128_c(worldX);
				double fractionalZ = worldZ - MathHelper.func_76128_c(worldZ);
				for (int y = lookupStart; y >= lookupMinimum; y--) {
					BlockPos ownerPos = new BlockPos(worldX, y, worldZ);
					if (!isLoadedImpactPoint(this.world, ownerPos)) {
						return null;
					}
					VoxelShape shape = this.world.func_180495_p(ownerPos).func_196952_d(this.world, ownerPos);
					if (shape.func_197766_b()) {
						continue;
					}
					double topY = Double.NEGATIVE_INFINITY;
					for (AxisAlignedBB box : shape.func_197756_d()) {
						// The 1e-5 tolerance lets a column that lies exactly on a box edge still
						// count as standing on it.
						if (fractionalX + 1.0E-5D < box.field_72340_a
								|| fractionalX - 1.0E-5D > box.field_72336_d
								|| fractionalZ + 1.0E-5D < box.field_72339_c
								|| fractionalZ - 1.0E-5D > box.field_72334_f) {
							continue;
						}
						topY = Math.max(topY, box.field_72337_e);
					}
					if (topY == Double.NEGATIVE_INFINITY) {
						continue;
					}
					// The result is in origin-local coordinates and sits 0.075 above the top of
					// the highest box.
					return new Vector3d(worldX - this.origin.field_72450_a,
							y + topY + 0.075D - this.origin.field_72448_b, worldZ - this.origin.field_72449_c);
				}
				return null;
			}

			private KirinVisibleSegment clipLocal(Vector3d fromLocal, Vector3d toLocal) {
				if (fromLocal == null || toLocal == null) {
					return null;
				}
				// A trace is spent before the load checks, so a call that fails those checks still
				// uses up the budget.
				if (!reserveRayTrace()) {
					return null;
				}
				if (!isLoadedLocal(fromLocal) || !isLoadedLocal(toLocal)) {
					return null;
				}
				// Both ends are raised by 0.055 for the trace and lowered again afterwards. The
				// trace uses collision shapes and ignores fluids.
				Vector3d fromWorld = this.origin.func_178787_e(fromLocal).func_72441_c(0.0D, 0.055D, 0.0D);
				Vector3d toWorld = this.origin.func_178787_e(toLocal).func_72441_c(0.0D, 0.055D, 0.0D);
				RayTraceResult hit = this.world.func_217299_a(new RayTraceContext(fromWorld, toWorld,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this.entity));
				Vector3d clippedTo = toLocal;
				if (hit.func_216346_c() != RayTraceResult.Type.MISS) {
					// Stop slightly before the hit so the end stays outside the block.
					Vector3d direction = safeNormalize(toWorld.func_178788_d(fromWorld), new Vector3d(0.0D, 0.0D, 1.0D));
					clippedTo = hit.func_216347_e().func_178788_d(direction.func_186678_a(0.035D))
							.func_178788_d(this.origin).func_72441_c(0.0D, -0.055D, 0.0D);
				}
				// This is a squared distance, so visible segments shorter than about 0.14 blocks
				// are dropped.
				if (clippedTo.func_72436_e(fromLocal) < 0.020D) {
					return null;
				}
				return new KirinVisibleSegment(fromLocal, clippedTo);
			}

			private Vector3d clipAirFrom(Vector3d from, Vector3d to) {
				KirinVisibleSegment visible = clipLocal(from, to);
				return visible == null ? null : visible.to;
			}

			// True when the segment, widened by a small clearance, touches no collision box.
			private boolean isOpenAirSubsegment(Vector3d fromLocal, Vector3d toLocal) {
				if (fromLocal == null || toLocal == null) {
					return false;
				}
				Vector3d fromWorld = this.origin.func_178787_e(fromLocal);
				Vector3d toWorld = this.origin.func_178787_e(toLocal);
				double collisionClearance = 0.015D;
				int minX = MathHelper.func_76128_c(Math.min(fromWorld.field_72450_a, toWorld.field_72450_a) - collisionClearance);
				int minY = MathHelper.func_76128_c(Math.min(fromWorld.field_72448_b, toWorld.field_72448_b) - collisionClearance);
				int minZ = MathHelper.func_76128_c(Math.min(fromWorld.field_72449_c, toWorld.field_72449_c) - collisionClearance);
				int maxX = MathHelper.func_76128_c(Math.max(fromWorld.field_72450_a, toWorld.field_72450_a) + collisionClearance);
				int maxY = MathHelper.func_76128_c(Math.max(fromWorld.field_72448_b, toWorld.field_72448_b) + collisionClearance);
				int maxZ = MathHelper.func_76128_c(Math.max(fromWorld.field_72449_c, toWorld.field_72449_c) + collisionClearance);
				// Segments spanning too many blocks are treated as blocked.
				long candidateBlocks = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
				if (candidateBlocks > 256L) {
					return false;
				}
				for (int x = minX; x <= maxX; x++) {
					for (int y = minY; y <= maxY; y++) {
						for (int z = minZ; z <= maxZ; z++) {
							// A cheap test of the whole cell runs before any block state is
							// fetched. An unloaded cell counts as blocked.
							if (!kirinSegmentIntersectsBox(fromWorld, toWorld,
									x - collisionClearance, y - collisionClearance, z - collisionClearance,
									x + 1.0D + collisionClearance, y + 1.0D + collisionClearance, z + 1.0D + collisionClearance)) {
								continue;
							}
							BlockPos pos = new BlockPos(x, y, z);
							if (!isLoadedImpactPoint(this.world, pos)) {
								return false;
							}
							VoxelShape shape = this.world.func_180495_p(pos).func_196952_d(this.world, pos);
							for (AxisAlignedBB box : shape.func_197756_d()) {
								if (kirinSegmentIntersectsBox(fromWorld, toWorld,
										x + box.field_72340_a - collisionClearance, y + box.field_72338_b - collisionClearance, z + box.field_72339_c - collisionClearance,
										x + box.field_72336_d + collisionClearance, y + box.field_72337_e + collisionClearance, z + box.field_72334_f + collisionClearance)) {
									return false;
								}
							}
						}
					}
				}
				return true;
			}

			// Slab test of the segment against an axis-aligned box.
			private static boolean kirinSegmentIntersectsBox(Vector3d from, Vector3d to,
					double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
				// The overlap is kept within t in [0, 1], so only the segment is tested, not the
				// infinite line. An axis with almost no movement is checked directly against its
				// bounds. A segment that only touches a box counts as hitting it.
				double minimum = 0.0D;
				double maximum = 1.0D;
				double delta = to.field_72450_a - from.field_72450_a;
				if (Math.abs(delta) < 1.0E-8D) {
					if (from.field_72450_a < minX || from.field_72450_a > maxX) {
						return false;
					}
				} else {
					double first = (minX - from.field_72450_a) / delta;
					double second = (maxX - from.field_72450_a) / delta;
					minimum = Math.max(minimum, Math.min(first, second));
					maximum = Math.min(maximum, Math.max(first, second));
					if (minimum > maximum) {
						return false;
					}
				}
				delta = to.field_72448_b - from.field_72448_b;
				if (Math.abs(delta) < 1.0E-8D) {
					if (from.field_72448_b < minY || from.field_72448_b > maxY) {
						return false;
					}
				} else {
					double first = (minY - from.field_72448_b) / delta;
					double second = (maxY - from.field_72448_b) / delta;
					minimum = Math.max(minimum, Math.min(first, second));
					maximum = Math.min(maximum, Math.max(first, second));
					if (minimum > maximum) {
						return false;
					}
				}
				delta = to.field_72449_c - from.field_72449_c;
				if (Math.abs(delta) < 1.0E-8D) {
					return from.field_72449_c >= minZ && from.field_72449_c <= maxZ;
				}
				double first = (minZ - from.field_72449_c) / delta;
				double second = (maxZ - from.field_72449_c) / delta;
				minimum = Math.max(minimum, Math.min(first, second));
				maximum = Math.min(maximum, Math.max(first, second));
				return minimum <= maximum;
			}

			private boolean isLoadedLocal(Vector3d local) {
				return local != null && isLoadedImpactPoint(this.world, new BlockPos(this.origin.func_178787_e(local)));
			}

			private boolean reserveRayTrace() {
				return this.rayTraceCount++ < this.rayTraceLimit;
			}
		}

		private static boolean isLoadedImpactPoint(World world, BlockPos pos) {
			// A position counts only when it is inside the world border and in a loaded chunk.
			return world != null && pos != null && world.func_175723_af().func_177746_a(pos) && world.func_175667_e(pos);
		}

		private static final class KirinVisibleSegment {

			private final Vector3d from;

			private final Vector3d to;

			private KirinVisibleSegment(Vector3d from, Vector3d to) {
				this.from = from;
				this.to = to;
			}
		}

		private static final class KirinImpactTopology {

			private final int seed;

			private final Vector3d[][] trunkPath;

			private final Vector3d[][] trunkForkPath;

			private final Vector3d[][] finePath;

			private final Vector3d[][] upwardPath;

			private final Vector3d[][] upwardOffshootPath;

			private final Vector3d[] trunkJoint;

			private final Vector3d[] trunkFork;

			private final Vector3d[] major;

			private final Vector3d[] fine;

			private final Vector3d[] crossFrom;

			private final Vector3d[] crossTo;

			private final Vector3d[] upwardFoot;

			private final Vector3d[] upwardTip;

			private final Vector3d[] forkFoot;

			private final Vector3d[] forkTip;

			private final Vector3d[] residualFrom;

			private final Vector3d[] residualTo;

			/**
			 * The array sizes follow the level of detail. Fork arrays have trunks * forksPerTrunk
			 * entries, and the foot, tip and fork arrays have one entry per upward discharge.
			 */
			private KirinImpactTopology(int seed, KirinImpactLod lod) {
				this.seed = seed;
				this.trunkPath = new Vector3d[lod.terrainTrunks][];
				this.trunkForkPath = new Vector3d[lod.terrainTrunks * lod.forksPerTrunk][];
				this.finePath = new Vector3d[lod.fineBranches][];
				this.upwardPath = new Vector3d[lod.upwardDischarges][];
				this.upwardOffshootPath = new Vector3d[lod.upwardOffshoots][];
				this.trunkJoint = new Vector3d[lod.terrainTrunks];
				this.trunkFork = new Vector3d[lod.terrainTrunks * lod.forksPerTrunk];
				this.upwardFoot = new Vector3d[lod.upwardDischarges];
				this.upwardTip = new Vector3d[lod.upwardDischarges];
				this.major = new Vector3d[lod.majorSurges];
				this.fine = new Vector3d[lod.fineSurges];
				this.crossFrom = new Vector3d[lod.crosslinks];
				this.crossTo = new Vector3d[lod.crosslinks];
				this.forkFoot = new Vector3d[lod.upwardDischarges];
				this.forkTip = new Vector3d[lod.upwardDischarges];
				this.residualFrom = new Vector3d[lod.residualFilaments];
				this.residualTo = new Vector3d[lod.residualFilaments];
			}
		}

		private static final class KirinImpactTopologyPair {

			private final long state;

			private final int lodLevel;

			private final int seed;

			private final BlockPos originBlock;

			/**
			 * A weak reference lets a cached pair refer to a world without keeping that world from
			 * being collected.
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
				this.worldIdentity = new WeakReference<>(world);
				this.current = current;
				this.next = next;
			}
		}

		private static final class KirinImpactLod {

			private final int terrainTrunks;
			private final int forksPerTrunk;
			private final int fineBranches;
			private final int canopyBranches;
			private final int companionBolts;
			private final int majorSurges;
			private final int fineSurges;
			private final int crosslinks;
			private final int verticalDischarges;
			private final int angledDischarges;
			private final int upwardDischarges;
			private final int upwardOffshoots;
			private final int echoCrawls;
			private final int residualFilaments;
			private final int ringSegments;
			private final int columnBolts;
			private final int targetVertices;

			/**
			 * The parameter order differs from the field order, because canopyBranches and
			 * companionBolts come after angledDischarges.
			 */
			private KirinImpactLod(int terrainTrunks, int forksPerTrunk, int fineBranches, int crosslinks,
					int verticalDischarges, int angledDischarges, int canopyBranches, int companionBolts,
					int upwardOffshoots, int echoCrawls, int ringSegments, int targetVertices) {
				this.terrainTrunks = terrainTrunks;
				this.forksPerTrunk = forksPerTrunk;
				this.fineBranches = fineBranches;
				this.canopyBranches = canopyBranches;
				this.companionBolts = companionBolts;
				// Several counts are derived from others: the surges, the residual filaments, the
				// upward discharges and the column bolts. Changing a base count also resizes every
				// array that depends on it.
				this.majorSurges = terrainTrunks;
				this.fineSurges = fineBranches;
				this.crosslinks = crosslinks;
				this.verticalDischarges = verticalDischarges;
				this.angledDischarges = angledDischarges;
				this.upwardDischarges = verticalDischarges + angledDischarges;
				this.upwardOffshoots = upwardOffshoots;
				this.echoCrawls = echoCrawls;
				this.residualFilaments = fineBranches;
				this.ringSegments = ringSegments;
				this.columnBolts = companionBolts;
				this.targetVertices = targetVertices;
			}
		}

		/**
		 * The level of detail grows with distance from the edge of the effect's radius, not from
		 * its centre. For example, a player 30 blocks away from an effect of radius 10 is 20
		 * blocks from its edge, which gives level 0. Level 2 is the fallback when there is no
		 * client or player.
		 */
		private static int getEffectLod(LightningStyleVfxEntity.CustomEntity entity) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || entity == null) {
				return 2;
			}
			// The squared distance is rooted here so that the 24 and 48 block thresholds are in
			// plain blocks.
			double distance = Math.sqrt(minecraft.field_71439_g.func_70068_e(entity));
			double distanceToField = Math.max(0.0D, distance - entity.getRadius());
			return distanceToField <= 24.0D ? 0 : (distanceToField <= 48.0D ? 1 : 2);
		}

	}

}
