package net.mcreator.iceeramen.systems.missions;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.block.DoorBlock;
import net.minecraft.block.FenceGateBlock;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.world.server.ServerWorld;

/**
 * Walk-distance field: from the origin every walkable floor inside a square
 * cap is flooded with pedestrian costs -- straight 1.0 / diagonal 1.4 blocks
 * (diagonal cuts that clip a standing corner are blocked), a 0.4 step up one
 * block, 0.2 per dropped block down to three, through open doors and gates.
 * What it measures is the shortest ground route to the origin.
 */
public final class StoryWalkMap {

	private static final int STRAIGHT = 10; // cost units per block
	private static final int DIAGONAL = 14;
	private static final int STEP_UP = 4; // a one-block step up
	private static final int PER_DROP = 2; // per block down
	private static final int MAX_DROP = 3;
	private static final int VERTICAL_RANGE = 24; // max height difference from the origin

	private final Long2IntOpenHashMap cost = new Long2IntOpenHashMap();
	public final BlockPos origin;
	public final boolean originIndoors;
	private final int radius;

	private StoryWalkMap(BlockPos origin, boolean originIndoors, int radius) {
		this.origin = origin;
		this.originIndoors = originIndoors;
		this.radius = radius;
		// -1 marks an unreached cell, because 0 is the real cost of the origin.
		this.cost.defaultReturnValue(-1);
	}

	/** Flood from the floor under/at the origin; null when no floor is found near it. */
	@Nullable
	public static StoryWalkMap build(ServerWorld world, BlockPos from, int radius, int maxNodes) {
		BlockPos start = startFloor(world, from);
		if (start == null)
			return null;
		StoryWalkMap map = new StoryWalkMap(start, !world.func_226660_f_(start.func_177984_a()), radius);
		PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
		map.cost.put(start.func_218275_a(), 0);
		open.add(new long[] { start.func_218275_a(), 0L });
		BlockPos.Mutable probe = new BlockPos.Mutable();
		BuildProbe memo = new BuildProbe(world);
		// maxNodes caps reached cells rather than expanded ones, so a capped build can leave edge
		// cells with costs that are not yet minimal.
		while (!open.isEmpty() && map.cost.size() < maxNodes) {
			long[] node = open.poll();
			int known = map.cost.get(node[0]);
			// Lazy deletion: a cell can be queued several times, so an entry whose cost is above
			// the recorded one is stale and is skipped.
			if (known >= 0 && known < node[1])
				continue;
			BlockPos at = BlockPos.func_218283_e(node[0]);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dz == 0)
						continue;
					int nx = at.func_177958_n() + dx, nz = at.func_177952_p() + dz;
					// The square cap is measured from the start floor, which can differ from the
					// anchor passed to build.
					if (Math.abs(nx - start.func_177958_n()) > radius || Math.abs(nz - start.func_177952_p()) > radius)
						continue;
					boolean diagonal = dx != 0 && dz != 0;
					// Only x and z choose the chunk, so the current height is enough for this
					// test.
					if (!loaded(world, probe.func_181079_c(nx, at.func_177956_o(), nz)))
						continue; // never plan routes through unloaded chunks
					// A diagonal move is allowed only when both side cells at the current height
					// are loaded and have two open blocks, so no corner is clipped.
					if (diagonal && !(loaded(world, probe.func_181079_c(nx, at.func_177956_o(), at.func_177952_p()))
							&& memo.openColumn(at.func_177958_n() + dx, at.func_177956_o(), at.func_177952_p())
							&& loaded(world, probe.func_181079_c(at.func_177958_n(), at.func_177956_o(), nz))
							&& memo.openColumn(at.func_177958_n(), at.func_177956_o(), at.func_177952_p() + dz)))
						continue;
					int step = diagonal ? DIAGONAL : STRAIGHT;
					BlockPos next = null;
					int extra = 0;
					// same level, a drop of up to MAX_DROP blocks, or a one-block step up
					if (memo.isFloor(nx, at.func_177956_o(), nz))
						next = new BlockPos(nx, at.func_177956_o(), nz);
					else if (memo.openColumn(nx, at.func_177956_o(), nz)) {
						// The first floor found wins; a non-passable block before any floor ends
						// the search, because nothing below it can be reached.
						for (int drop = 1; drop <= MAX_DROP; drop++)
							if (memo.isFloor(nx, at.func_177956_o() - drop, nz)) {
								next = new BlockPos(nx, at.func_177956_o() - drop, nz);
								extra = drop * PER_DROP;
								break;
							} else if (!memo.passable(nx, at.func_177956_o() - drop, nz))
								break; // solid block before any floor: nothing below
					} else if (!diagonal
							&& memo.passable(at.func_177958_n(), at.func_177956_o() + 2, at.func_177952_p())
							&& memo.isFloor(nx, at.func_177956_o() + 1, nz)) {
						next = new BlockPos(nx, at.func_177956_o() + 1, nz);
						extra = STEP_UP;
					}
					// The height limit is also measured from the start floor, not from the current
					// cell.
					if (next == null || Math.abs(next.func_177956_o() - start.func_177956_o()) > VERTICAL_RANGE)
						continue;
					// Costs are tenths of a block: a diagonal move dropping two blocks adds 14 +
					// 2*2 = 18.
					int total = (int) node[1] + step + extra;
					long key = next.func_218275_a();
					int previous = map.cost.get(key);
					if (previous < 0 || previous > total) {
						map.cost.put(key, total);
						open.add(new long[] { key, total });
					}
				}
			}
		}
		return map;
	}

	/** Walk-blocks from the mover's feet (within a block): -1 when it isn't on the map. */
	public double walkBlocks(BlockPos feet) {
		// try feet, one block above and one block below
		int best = -1;
		for (int dy = 0; dy <= 2; dy++) {
			// This probes feet, then one above, then one below, and keeps the lowest cost.
			int found = cost.get(feet.func_177981_b(dy == 2 ? -1 : dy).func_218275_a());
			if (found >= 0 && (best < 0 || found < best))
				best = found;
		}
		// A cost of 37 is 3.7 walk-blocks.
		return best < 0 ? -1 : best / 10.0;
	}

	/** Integer route cost (STRAIGHT units) at exactly this cell; -1 when off the map. */
	public int cost(BlockPos feet) {
		return cost.get(feet.func_218275_a());
	}

	/** True when the mover's position is on the map. */
	public boolean reaches(BlockPos feet) {
		return walkBlocks(feet) >= 0;
	}

	public int size() {
		return cost.size();
	}

	public int radius() {
		return radius;
	}

	// per-build memo of the passable and floor checks, so each cell is probed once
	private static final class BuildProbe {
		private final ServerWorld world;
		private final BlockPos.Mutable probe = new BlockPos.Mutable();
		private final Long2ByteOpenHashMap passable = new Long2ByteOpenHashMap();
		private final Long2ByteOpenHashMap floor = new Long2ByteOpenHashMap();

		BuildProbe(ServerWorld world) {
			this.world = world;
			// -1 means not yet probed; a stored 0 or 1 is the cached answer.
			this.passable.defaultReturnValue((byte) -1);
			this.floor.defaultReturnValue((byte) -1);
		}

		boolean passable(int x, int y, int z) {
			long key = BlockPos.func_218276_a(x, y, z);
			byte known = passable.get(key);
			if (known >= 0)
				return known == 1;
			boolean result = StoryWalkMap.passable(world, probe, x, y, z);
			passable.put(key, (byte) (result ? 1 : 0));
			return result;
		}

		boolean openColumn(int x, int y, int z) {
			return passable(x, y, z) && passable(x, y + 1, z);
		}

		boolean isFloor(int x, int y, int z) {
			long key = BlockPos.func_218276_a(x, y, z);
			byte known = floor.get(key);
			if (known >= 0)
				return known == 1;
			boolean result = StoryWalkMap.isFloor(world, probe, x, y, z);
			floor.put(key, (byte) (result ? 1 : 0));
			return result;
		}
	}

	@Nullable
	private static BlockPos startFloor(ServerWorld world, BlockPos from) {
		BlockPos.Mutable probe = new BlockPos.Mutable();
		// the anchor cell or up to three blocks below it
		for (int down = 0; down <= 3; down++)
			if (isFloor(world, probe, from.func_177958_n(), from.func_177956_o() - down, from.func_177952_p()))
				return from.func_177979_c(down);
		// otherwise borrow a neighbouring floor
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos beside = from.func_177972_a(side);
			for (int down = 0; down <= 2; down++)
				if (isFloor(world, probe, beside.func_177958_n(), beside.func_177956_o() - down, beside.func_177952_p()))
					return beside.func_177979_c(down);
		}
		return null;
	}

	/** A standable cell: no fluid, a low or empty feet block on solid support, with headroom above. */
	static boolean isFloor(ServerWorld world, BlockPos.Mutable probe, int x, int y, int z) {
		// This keeps the y-1 support probe and the y+2 head-room probe inside the world's height.
		if (y < 1 || y > world.func_217301_I() - 3)
			return false;
		BlockState feet = world.func_180495_p(probe.func_181079_c(x, y, z));
		if (!feet.func_204520_s().func_206888_e())
			return false;
		double feetTop = top(world, probe, feet);
		// A bottom slab (top 0.5) still counts as floor for this same cell.
		if (feetTop > 0.5)
			return false; // walk-ups (fences, trapdoors) aren't nav-floor
		if (!passable(world, probe, x, y + 1, z))
			return false;
		// Standing on a slab lifts the body half a block, so a second free block above is needed.
		if (feetTop > 0.0)
			return passable(world, probe, x, y + 2, z); // slab in a two-block gap
		BlockState below = world.func_180495_p(probe.func_181079_c(x, y - 1, z));
		// A support must reach at least 0.9 of a block high, so low partial blocks do not hold a
		// floor.
		return top(world, probe, below) >= 0.9 && StoryActorPlacement.goodSupport(below)
				&& below.func_204520_s().func_206888_e();
	}

	/** Open to walk through: no fluid, open doors and gates, otherwise an empty collision shape. */
	private static boolean passable(ServerWorld world, BlockPos.Mutable probe, int x, int y, int z) {
		BlockState state = world.func_180495_p(probe.func_181079_c(x, y, z));
		if (!state.func_204520_s().func_206888_e())
			return false;
		if (state.func_177230_c() instanceof DoorBlock)
			return state.func_177229_b(DoorBlock.field_176519_b);
		if (state.func_177230_c() instanceof FenceGateBlock)
			return state.func_177229_b(FenceGateBlock.field_176466_a);
		return state.func_196952_d(world, probe).func_197766_b();
	}

	private static double top(ServerWorld world, BlockPos.Mutable probe, BlockState state) {
		VoxelShape shape = state.func_196952_d(world, probe);
		return shape.func_197766_b() ? 0 : shape.func_197758_c(Direction.Axis.Y);
	}

	private static boolean loaded(ServerWorld world, BlockPos pos) {
		// Shifting by 4 turns block coordinates into chunk coordinates.
		return world.func_72863_F().func_73149_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
	}
}
