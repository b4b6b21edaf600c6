/*
 * Finds a spot where the boss's full visual box fits, either around a block anchor or above and
 * below a given point, and returns its bottom-center position or null. Both searches build
 * candidates at block centers and pass each one to isSpawnSafe. isSpawnSafe checks the box from
 * KuramaBossTuning.visualBounds and the floor under the narrower core width. Nothing is kept
 * between calls.
 */
package net.mcreator.iceeramen.entity.kurama;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-validated placement for the already scaled Kurama collision box.
 */
public final class KuramaBossSpawnPlacement {
	// Vertical offsets tried for each column, nearest to the anchor first.
	private static final int[] Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};

	private KuramaBossSpawnPlacement() {
	}

	/**
	 * Walks square rings of radius 0 to 4 around the anchor, nearest ring first. Each column tries
	 * every Y offset before the next column, and the first safe candidate wins. Radius r has 8r
	 * columns, so at most 81 columns times 13 offsets are checked.
	 */
	public static @Nullable Vector3d findAtOrNearAnchor(ServerWorld world, BlockPos anchor) {
		if (world == null || anchor == null || !world.func_175667_e(anchor)) {
			return null;
		}
		for (int radius = 0; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Skips cells already covered by a smaller ring: at radius 2, (1, -1) is
					// skipped but (2, -1) is kept.
					if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
						continue;
					}
					for (int dy : Y_OFFSETS) {
						BlockPos support = anchor.func_177982_a(dx, dy, dz);
						Vector3d exactPosition = blockCenter(support);
						if (world.func_175667_e(support) && isSpawnSafe(world, exactPosition)) {
							return exactPosition;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the candidate's column, centered on its block, and probes heights around floor(y),
	 * reaching 12 blocks down but only 6 up. The first safe height is returned.
	 */
	public static @Nullable Vector3d findNearbyGround(ServerWorld world, Vector3d horizontalCandidate) {
		if (world == null || horizontalCandidate == null) {
			return null;
		}
		int anchor = floor(horizontalCandidate.field_72448_b);
		// 8.5 * 1.5 = 12.75, rounded up to 13 blocks kept clear below func_217301_I().
		int requiredHeadroom = (int) Math.ceil(KuramaBossTuning.VISUAL_HEIGHT);
		for (int offset : new int[] {0, -1, 1, -2, 2, -3, 3, -4, 4, -6, 6, -8, -10, -12}) {
			int y = anchor + offset;
			if (y < 1 || y > world.func_217301_I() - requiredHeadroom) {
				continue;
			}
			Vector3d ground = new Vector3d(
					Math.floor(horizontalCandidate.field_72450_a) + 0.5,
					y,
					Math.floor(horizontalCandidate.field_72449_c) + 0.5);
			if (isSpawnSafe(world, ground)) {
				return ground;
			}
		}
		return null;
	}

	public static boolean isSpawnSafe(ServerWorld world, Vector3d position) {
		if (world == null || position == null || !finite(position.field_72450_a)
				|| !finite(position.field_72448_b) || !finite(position.field_72449_c)) {
			return false;
		}
		AxisAlignedBB box = KuramaBossTuning.visualBounds(position.field_72450_a, position.field_72448_b, position.field_72449_c);
		if (!isLoadedAndInsideBorder(world, box) || !world.func_226665_a__((Entity) null, box)) {
			return false;
		}
		// The 0.01 nudges stop an edge lying exactly on a block boundary from adding a column.
		// With x = 10.5, minX = floor(6.29125) = 6 and maxX = floor(14.70875) = 14. That gives 9
		// by 9 floor blocks, in the row just under the feet (y = 64 checks 63).
		int minX = floor(position.field_72450_a - KuramaBossTuning.CORE_HALF_WIDTH + 0.01);
		int maxX = floor(position.field_72450_a + KuramaBossTuning.CORE_HALF_WIDTH - 0.01);
		int minZ = floor(position.field_72449_c - KuramaBossTuning.CORE_HALF_WIDTH + 0.01);
		int maxZ = floor(position.field_72449_c + KuramaBossTuning.CORE_HALF_WIDTH - 0.01);
		int groundY = floor(position.field_72448_b - 0.01);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				BlockPos ground = new BlockPos(x, groundY, z);
				if (!world.func_175667_e(ground)) {
					return false;
				}
				BlockState state = world.func_180495_p(ground);
				// Every floor block under the core must pass. One whose func_204520_s() is not
				// func_206888_e(), or whose func_196952_d shape is func_197766_b(), rejects the
				// spot.
				if (!state.func_204520_s().func_206888_e() || state.func_196952_d(world, ground).func_197766_b()) {
					return false;
				}
			}
		}
		return true;
	}

	public static Vector3d blockCenter(BlockPos position) {
		if (position == null) {
			throw new IllegalArgumentException("Kurama spawn anchor cannot be null.");
		}
		return new Vector3d(position.func_177958_n() + 0.5, position.func_177956_o(), position.func_177952_p() + 0.5);
	}

	private static boolean isLoadedAndInsideBorder(ServerWorld world, AxisAlignedBB box) {
		int minX = floor(box.field_72340_a);
		int maxX = floor(box.field_72336_d);
		int minZ = floor(box.field_72339_c);
		int maxZ = floor(box.field_72334_f);
		int y = floor(box.field_72338_b);
		// For a box from x = -2.25 to 23.25: minX is -3, maxX is 23, the center is 10, and the
		// load radius is 26 / 2 + 2 = 15. After that, only the four corners at the lowest block
		// row are checked.
		BlockPos center = new BlockPos((minX + maxX) / 2, y, (minZ + maxZ) / 2);
		int loadRadius = Math.max(maxX - minX, maxZ - minZ) / 2 + 2;
		if (!world.isAreaLoaded(center, loadRadius)) {
			return false;
		}
		BlockPos[] corners = new BlockPos[] {
				new BlockPos(minX, y, minZ),
				new BlockPos(minX, y, maxZ),
				new BlockPos(maxX, y, minZ),
				new BlockPos(maxX, y, maxZ)
		};
		for (BlockPos corner : corners) {
			if (!world.func_175723_af().func_177746_a(corner) || !world.func_175667_e(corner)) {
				return false;
			}
		}
		return true;
	}

	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * The cast truncates toward zero, so negatives need the step down: -2.25 casts to -2, which is
	 * above the value, so the result is -3.
	 */
	private static int floor(double value) {
		int integer = (int) value;
		return value < integer ? integer - 1 : integer;
	}
}
