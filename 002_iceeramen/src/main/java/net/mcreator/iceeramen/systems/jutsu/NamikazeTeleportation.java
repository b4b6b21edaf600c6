/*
 * Checks and performs short-range teleports for a server player. Candidate points are tested
 * against world height, the world border, block support, fluids, barrier blocks, block collisions
 * and other living entities. Candidates come from a ground block (given directly or through a seal
 * marker) or from a ring of points around a living target, and are kept only if isSafeDestination
 * passes. When findLinkedProxy returns a proxy that isValidLink accepts, the checks and the move
 * also cover that proxy. prepareDestination loads chunks ahead of a move, and teleport repeats the
 * safety check before moving anything.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NamikazeTeleportation {
	/**
	 * Small margin that keeps the feet and head probes inside the player's box and lifts ground
	 * positions just above the support surface.
	 */
	private static final double COLLISION_EPSILON = 0.0001D;
	/**
	 * Support is probed 1/16 block below the feet, so feet at y 65.0 probe y 64.9375, which is the
	 * block at y 64.
	 */
	private static final double SUPPORT_PROBE_DEPTH = 0.0625D;

	private NamikazeTeleportation() {
	}

	/**
	 * Returns false for a player that fails isServerPlayer, a non-finite point, or a box outside
	 * build height or the border. It does not test collisions. On success it loads the surrounding
	 * chunks and returns true.
	 */
	public static boolean prepareDestination(ServerPlayerEntity player, Vector3d destination) {
		if (!isServerPlayer(player) || !ChidoriTechniqueSupport.isFinite(destination)) {
			return false;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (destination.field_72448_b < 0
				|| destination.field_72448_b + player.func_213302_cg() >= world.func_217301_I()) {
			return false;
		}
		// Moves the player's current box by the gap between its position and the destination, so
		// the box keeps its size and lands at the target.
		AxisAlignedBB playerDestination = player.func_174813_aQ().func_72317_d(
				destination.field_72450_a - player.func_226277_ct_(),
				destination.field_72448_b - player.func_226278_cu_(),
				destination.field_72449_c - player.func_226281_cx_());

		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(player);
		if (proxy != null && SusanooPilotLifecycle.isValidLink(player, proxy)) {
			// The yaw, head yaw and pitch feed the cockpit position, so a non-finite rotation
			// would give a meaningless delta.
			if (!Float.isFinite(player.field_70177_z) || !Float.isFinite(player.field_70759_as)
				|| !Float.isFinite(player.field_70125_A)) {
				return false;
			}
			Vector3d currentCockpit = SusanooPilotCockpitPosition.resolveAfterFlightEnds(
					proxy, player.field_70177_z, player.field_70759_as, player.field_70125_A,
					proxy.func_213283_Z() == Pose.CROUCHING);
			// The proxy is moved by the same delta that brings the cockpit to the destination, and
			// the union below checks both bodies as one box.
			Vector3d cockpitDelta = destination.func_178788_d(currentCockpit);
			AxisAlignedBB proxyDestination = proxy.func_174813_aQ().func_72317_d(
					cockpitDelta.field_72450_a, cockpitDelta.field_72448_b, cockpitDelta.field_72449_c);
			playerDestination = playerDestination.func_111270_a(proxyDestination);
		}
		if (!Double.isFinite(playerDestination.field_72338_b) || !Double.isFinite(playerDestination.field_72337_e)
				|| playerDestination.field_72338_b < 0 || playerDestination.field_72337_e >= world.func_217301_I()
				|| !ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, playerDestination)) {
			return false;
		}

		// Load the chunks around the destination and its collision neighborhood.
		int centerChunkX = MathHelper.func_76128_c(destination.field_72450_a) >> 4;
		int centerChunkZ = MathHelper.func_76128_c(destination.field_72449_c) >> 4;
		AxisAlignedBB collisionNeighborhood = playerDestination.func_186662_g(1.0D);
		// The range always spans at least the 3x3 chunks around the centre and widens when the
		// grown box reaches further.
		int minChunkX = Math.min(centerChunkX - 1, MathHelper.func_76128_c(collisionNeighborhood.field_72340_a) >> 4);
		int maxChunkX = Math.max(centerChunkX + 1, MathHelper.func_76128_c(collisionNeighborhood.field_72336_d) >> 4);
		int minChunkZ = Math.min(centerChunkZ - 1, MathHelper.func_76128_c(collisionNeighborhood.field_72339_c) >> 4);
		int maxChunkZ = Math.max(centerChunkZ + 1, MathHelper.func_76128_c(collisionNeighborhood.field_72334_f) >> 4);
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Fetching each chunk makes the server load it now, before the move.
				world.func_212866_a_(chunkX, chunkZ);
			}
		}
		return true;
	}

	public static Vector3d findSafeGround(ServerPlayerEntity player, TeleportationSealMarkerEntity marker) {
		// Rejects a marker that is in another world, already attached, not configured or without a
		// ground block.
		if (!isServerPlayer(player) || marker == null || marker.field_70170_p != player.field_70170_p
			|| marker.isPlayerAttached() || !marker.isConfigured() || marker.getGroundBlock() == null) {
			return null;
		}
		return findSafeGround(player, marker.getGroundBlock());
	}

	public static Vector3d findSafeGround(ServerPlayerEntity player, BlockPos groundBlock) {
		if (!isServerPlayer(player) || groundBlock == null) {
			return null;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!hasValidSupport(world, groundBlock)) {
			return null;
		}
		VoxelShape support = world.func_180495_p(groundBlock).func_196952_d(world, groundBlock);
		// Centres the point on the block and stands it on top of the collision shape, so a
		// half-height shape at y 64 gives y 64.5001.
		Vector3d candidate = new Vector3d(
				groundBlock.func_177958_n() + 0.5D,
				groundBlock.func_177956_o() + support.func_197758_c(Direction.Axis.Y) + COLLISION_EPSILON,
				groundBlock.func_177952_p() + 0.5D);
		return isSafeDestination(player, candidate) ? candidate : null;
	}

	public static Vector3d findSafeAdjacent(ServerPlayerEntity player, LivingEntity target) {
		// Rejects targets that are dead, removed, spectating or in another world. It tries six
		// directions at six heights in order and returns the first safe point, or null after all
		// 36 fail.
		if (!isServerPlayer(player) || target == null || !target.func_70089_S() || target.field_70128_L
			|| target.func_175149_v() || target.field_70170_p != player.field_70170_p) {
			return null;
		}
		// Uses only the horizontal part of the target's look; when that part is zero, as when
		// looking straight up, it falls back to +Z.
		Vector3d forward = ChidoriTechniqueSupport.safeNormalize(new Vector3d(
				target.func_70040_Z().field_72450_a, 0.0D, target.func_70040_Z().field_72449_c),
				new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d behind = forward.func_186678_a(-1.0D);
		// A 90 degree horizontal turn: forward (0,0,1) gives right (-1,0,0).
		Vector3d right = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
		// Clears both half-widths plus 0.65 and never drops below 1.10. Two entities 0.6 wide give
		// 0.6 + 0.65 = 1.25.
		double offset = Math.max(1.10D, (player.func_213311_cf() + target.func_213311_cf()) * 0.5D + 0.65D);
		Vector3d[] directions = new Vector3d[] {
				behind, right, right.func_186678_a(-1.0D), forward,
				ChidoriTechniqueSupport.safeNormalize(behind.func_178787_e(right), behind),
				ChidoriTechniqueSupport.safeNormalize(behind.func_178788_d(right), behind)
		};
		// Level ground is tried first, then small steps up and down, and two blocks up last.
		double[] heights = new double[] { 0.0D, 0.5D, 1.0D, -0.5D, -1.0D, 2.0D };
		Vector3d targetPosition = target.func_213303_ch();
		for (Vector3d direction : directions) {
			for (double height : heights) {
				Vector3d candidate = targetPosition.func_178787_e(direction.func_186678_a(offset))
						.func_72441_c(0.0D, height, 0.0D);
				if (isSafeDestination(player, candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	public static boolean teleport(ServerPlayerEntity player, Vector3d destination) {
		if (DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
			return false;
		}
		if (!isSafeDestination(player, destination)) {
			return false;
		}

		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(player);
		boolean handledControlledProxy = proxy != null && SusanooPilotLifecycle.isValidLink(player, proxy);
		// A null relocation means preparation failed, so the call returns before anything has
		// moved.
		SusanooPilotLifecycle.ControlledBodyRelocation proxyRelocation = handledControlledProxy
				? SusanooPilotLifecycle.prepareControlledBodyRelocation(player, proxy, destination) : null;
		if (handledControlledProxy && proxyRelocation == null) {
			return false;
		}
		// The link is checked again after preparation. If it no longer holds or the proxy move
		// fails, the player is placed directly with no relative flags, so the coordinates are
		// absolute and the current rotation is kept.
		boolean teleportedControlledProxy = handledControlledProxy
				&& SusanooPilotLifecycle.isValidLink(player, proxy)
				&& SusanooPilotLifecycle.teleportControlledBody(player, proxy, proxyRelocation);
		if (!teleportedControlledProxy) {
			player.field_71135_a.func_175089_a(destination.field_72450_a, destination.field_72448_b,
					destination.field_72449_c, player.field_70177_z, player.field_70125_A, Collections.emptySet());
		}
		// Clears fall distance and motion after the jump and marks the velocity as changed.
		player.field_70143_R = 0.0F;
		player.func_213317_d(Vector3d.field_186680_a);
		player.field_70133_I = true;
		return true;
	}

	public static boolean isSafeDestination(ServerPlayerEntity player, Vector3d destination) {
		if (!isServerPlayer(player) || destination == null || !ChidoriTechniqueSupport.isFinite(destination)) {
			return false;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (destination.field_72448_b < 0
				|| destination.field_72448_b + player.func_213302_cg() >= world.func_217301_I()) {
			return false;
		}
		// The feet and head probes sit just inside the vertical span of the box, so a point
		// exactly on a block boundary tests the block the player occupies.
		BlockPos feet = new BlockPos(destination.field_72450_a, destination.field_72448_b + COLLISION_EPSILON,
				destination.field_72449_c);
		BlockPos head = new BlockPos(destination.field_72450_a,
				destination.field_72448_b + player.func_213302_cg() - COLLISION_EPSILON, destination.field_72449_c);
		BlockPos support = new BlockPos(destination.field_72450_a, destination.field_72448_b - SUPPORT_PROBE_DEPTH,
				destination.field_72449_c);
		// Each probe must be loaded and inside the border. The feet need a loaded ring one block
		// wide, the block below must be valid support, and feet and head must hold no barrier or
		// fluid.
		if (!world.func_175667_e(feet) || !world.func_175667_e(head) || !world.func_175667_e(support)
			|| !world.isAreaLoaded(feet, 1) || !world.func_175723_af().func_177746_a(feet)
			|| !world.func_175723_af().func_177746_a(head) || !hasValidSupport(world, support)
			|| isBarrier(world, feet) || isBarrier(world, head)
			|| !world.func_204610_c(feet).func_206888_e() || !world.func_204610_c(head).func_206888_e()) {
			return false;
		}
		AxisAlignedBB playerDestination = player.func_174813_aQ().func_72317_d(
				destination.field_72450_a - player.func_226277_ct_(),
				destination.field_72448_b - player.func_226278_cu_(),
				destination.field_72449_c - player.func_226281_cx_());
		if (!ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, playerDestination)
			|| !world.func_226665_a__(player, playerDestination)) {
			return false;
		}
		// Shrinking the box stops entities that only touch its edge from blocking the spot.
		AxisAlignedBB entityBounds = playerDestination.func_186664_h(COLLISION_EPSILON);
		if (!world.func_175647_a(LivingEntity.class, entityBounds, entity -> entity != player
				&& entity.func_70089_S() && !entity.field_70128_L && !entity.func_175149_v()).isEmpty()) {
			return false;
		}
		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(player);
		// Without a validly linked proxy the player checks decide alone; otherwise
		// canRelocateControlledBody must also accept the point.
		return proxy == null || !SusanooPilotLifecycle.isValidLink(player, proxy)
				|| SusanooPilotLifecycle.canRelocateControlledBody(player, proxy, destination);
	}

	/**
	 * Support must be loaded, inside the border, not a barrier, free of fluid, with a non-empty
	 * collision shape and a solid upward face.
	 */
	private static boolean hasValidSupport(ServerWorld world, BlockPos support) {
		if (world == null || support == null || !world.func_175667_e(support)
			|| !world.func_175723_af().func_177746_a(support)) {
			return false;
		}
		BlockState state = world.func_180495_p(support);
		VoxelShape collisionShape = state.func_196952_d(world, support);
		return state.func_177230_c() != Blocks.field_180401_cv && state.func_204520_s().func_206888_e()
			&& !collisionShape.func_197766_b() && state.func_224755_d(world, support, Direction.UP);
	}

	private static boolean isBarrier(ServerWorld world, BlockPos position) {
		return world.func_180495_p(position).func_177230_c() == Blocks.field_180401_cv;
	}

	private static boolean isServerPlayer(ServerPlayerEntity player) {
		// Requires a live, not-removed player in a server-side world with an open connection; each
		// public entry point relies on this before casting the world.
		return player != null && player.field_70170_p instanceof ServerWorld && !player.field_70170_p.field_72995_K
			&& player.field_71135_a != null && player.func_70089_S() && !player.field_70128_L;
	}
}
