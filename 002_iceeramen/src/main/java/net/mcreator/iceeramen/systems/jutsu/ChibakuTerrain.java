/*
 * Samples surface blocks around a point into a small palette plus up to 128 groups of block
 * pieces, and builds a seeded, roughened sphere of cells. capture walks 128 seeded random columns
 * and records one group per column; encode and decode move that result through NBT. decode applies
 * stricter bounds than capture and throws on any violation. body is independent of captured
 * terrain: it needs only a seed and a radius, and it yields palette indexes in 0..31 whatever size
 * a captured palette has.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class ChibakuTerrain {
	public static final int MAX_STATES = 32;
	public static final int MAX_GROUPS = 128;
	public static final int MAX_SHELL = 2048;

	public interface Source {
		int height();

		/**
		 * Returns null for any position that must not be captured; capture treats null as "skip".
		 */
		BlockState sample(BlockPos position);
	}

	/**
	 * One captured block: x, y, z are an offset from its group's source, and state is an index
	 * into the palette.
	 */
	public static final class Piece {
		public final int x;
		public final int y;
		public final int z;
		public final int state;

		public Piece(int x, int y, int z, int state) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.state = state;
		}
	}

	public static final class Group {
		public final BlockPos source;
		public final List<Piece> pieces;

		public Group(BlockPos source, List<Piece> pieces) {
			this.source = source.func_185334_h();
			// The list is copied, so later changes to the caller's list do not reach the group.
			this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
		}
	}

	public static final class Cell {
		public final int x;
		public final int y;
		public final int z;
		/**
		 * body always sets this to 63, which has all six low bits set.
		 */
		public final int faces;
		public final int state;

		Cell(int x, int y, int z, int faces, int state) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.faces = faces;
			this.state = state;
		}

		public int distanceSquared() {
			return x * x + y * y + z * z;
		}
	}

	public final List<BlockState> palette;
	public final List<Group> groups;

	private ChibakuTerrain(List<BlockState> palette, List<Group> groups) {
		this.palette = Collections.unmodifiableList(new ArrayList<>(palette));
		this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
	}

	public static ChibakuTerrain empty() {
		return new ChibakuTerrain(Collections.emptyList(), Collections.emptyList());
	}

	public static ChibakuTerrain capture(World world, Vector3d center, int seed) {
		return capture(new Source() {
			public int height() {
				return world.func_217301_I();
			}

			public BlockState sample(BlockPos position) {
				// A position counts only if it passes the world check and usable; otherwise sample
				// gives null.
				return world.func_175667_e(position) && usable(world, position) ? world.func_180495_p(position) : null;
			}
		}, center, seed);
	}

	public static ChibakuTerrain capture(Source world, Vector3d center, int seed) {
		List<BlockState> palette = new ArrayList<>();
		List<Group> groups = new ArrayList<>();
		// The same seed repeats the same columns only while the terrain is unchanged, because the
		// deeper probe draws an extra random number only on some iterations.
		Random random = new Random(seed);
		int[][] offsets = {{0, 0, 0}, {0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
		for (int i = 0; i < MAX_GROUPS; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// Taking the square root spreads columns evenly over the area of a disc of radius 48,
			// instead of crowding them near the centre.
			double distance = Math.sqrt(random.nextDouble()) * 48.0;
			int x = MathHelper.func_76128_c(center.field_72450_a + Math.cos(angle) * distance);
			int z = MathHelper.func_76128_c(center.field_72449_c + Math.sin(angle) * distance);
			// Scanning starts 12 above the centre, capped at the top valid height, and goes down
			// to 32 below the centre, but not below 0.
			int y = Math.min(world.height() - 1, MathHelper.func_76128_c(center.field_72448_b) + 12);
			while (y >= Math.max(0, MathHelper.func_76128_c(center.field_72448_b) - 32)) {
				BlockPos surface = new BlockPos(x, y, z);
				BlockState anchor = world.sample(surface);
				// every eighth sample takes any usable block; the others want bulk material, possibly a little deeper
				if (anchor != null && (i % 8 == 0 || bulkMaterial(anchor))) {
					BlockPos source = surface;
					if (i % 8 != 0) {
						// The draw of 1 to 6 happens before the candidate is checked, so it uses
						// up random state even when the anchor is kept.
						BlockPos deep = source.func_177979_c(1 + random.nextInt(6));
						BlockState deepState = world.sample(deep);
						if (deepState != null && bulkMaterial(deepState))
							source = deep;
					}
					List<Piece> pieces = new ArrayList<>();
					// The four offsets are the source itself, the block beneath it, and its +x and
					// +z neighbours, so each group holds at most four pieces.
					for (int[] offset : offsets) {
						BlockPos position = source.func_177982_a(offset[0], offset[1], offset[2]);
						BlockState state = world.sample(position);
						if (state == null)
							continue;
						int index = palette.indexOf(state);
						if (index < 0) {
							// Once 32 distinct states are known, a piece with a new state is
							// dropped, but pieces whose states are already in the palette are
							// still kept.
							if (palette.size() == MAX_STATES)
								continue;
							index = palette.size();
							palette.add(state);
						}
						pieces.add(new Piece(offset[0], offset[1], offset[2], index));
					}
					if (!pieces.isEmpty())
						groups.add(new Group(source, pieces));
					// Only the first qualifying anchor in a column is used, even when all of its
					// pieces were dropped.
					break;
				}
				y--;
			}
		}
		return new ChibakuTerrain(palette, groups);
	}

	private static boolean usable(World world, BlockPos position) {
		BlockState state = world.func_180495_p(position);
		// Rejects states with a tile entity, and states that fail the material test or the
		// collision-shape test.
		return state.func_185904_a().func_76220_a() && !state.hasTileEntity()
				&& !state.func_196952_d(world, position).func_197766_b();
	}

	static boolean bulkMaterial(BlockState state) {
		Material material = state.func_185904_a();
		return material == Material.field_151576_e || material == Material.field_151578_c || material == Material.field_151595_p;
	}

	public CompoundNBT encode() {
		CompoundNBT data = new CompoundNBT();
		// The palette is stored as numeric state ids; decode requires each id to map back to the
		// same id.
		data.func_74783_a("palette", palette.stream().mapToInt(Block::func_196246_j).toArray());
		ListNBT samples = new ListNBT();
		for (Group group : groups) {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74768_a("x", group.source.func_177958_n());
			tag.func_74768_a("y", group.source.func_177956_o());
			tag.func_74768_a("z", group.source.func_177952_p());
			// Pieces are flattened four ints per piece: x, y, z, then the palette index.
			int[] pieces = new int[group.pieces.size() * 4];
			for (int i = 0; i < group.pieces.size(); i++) {
				Piece p = group.pieces.get(i);
				pieces[i * 4] = p.x;
				pieces[i * 4 + 1] = p.y;
				pieces[i * 4 + 2] = p.z;
				pieces[i * 4 + 3] = p.state;
			}
			tag.func_74783_a("pieces", pieces);
			samples.add(tag);
		}
		data.func_218657_a("groups", samples);
		return data;
	}

	public static ChibakuTerrain decode(CompoundNBT data) {
		// The numbers are NBT tag types: 11 is an int array, 9 is a list and 10 is a compound.
		if (data == null || data.func_150297_b("palette", 11) == false || data.func_150297_b("groups", 9) == false)
			throw new IllegalArgumentException("Missing Chibaku terrain");
		int[] ids = data.func_74759_k("palette");
		ListNBT tags = data.func_150295_c("groups", 10);
		// At least one state and one group are required, so encoding an empty terrain, or a
		// capture that found nothing, throws here when decoded.
		if (ids.length < 1 || ids.length > MAX_STATES || tags.isEmpty() || tags.size() > MAX_GROUPS)
			throw new IllegalArgumentException("Unbounded Chibaku terrain");
		List<BlockState> palette = new ArrayList<>();
		for (int id : ids) {
			BlockState state = Block.func_196257_b(id);
			if (state == null || Block.func_196246_j(state) != id || !state.func_185904_a().func_76220_a() || state.hasTileEntity())
				throw new IllegalArgumentException("Invalid terrain state");
			palette.add(state);
		}
		List<Group> groups = new ArrayList<>();
		for (int i = 0; i < tags.size(); i++) {
			CompoundNBT tag = tags.func_150305_b(i);
			int x = tag.func_74762_e("x");
			int y = tag.func_74762_e("y");
			int z = tag.func_74762_e("z");
			// The long casts keep Math.abs from staying negative on Integer.MIN_VALUE, which would
			// let that value slip past the bound.
			if (Math.abs((long)x) > 30000000 || Math.abs((long)z) > 30000000 || y < 0 || y > 4096)
				throw new IllegalArgumentException("Invalid terrain position");
			int[] packed = tag.func_74759_k("pieces");
			// A length of 4 to 16 that is a multiple of 4 means one to four pieces, which matches
			// capture's four offsets.
			if (packed.length < 4 || packed.length > 16 || packed.length % 4 != 0)
				throw new IllegalArgumentException("Invalid terrain cluster");
			List<Piece> pieces = new ArrayList<>();
			for (int j = 0; j < packed.length; j += 4) {
				if (Math.abs((long)packed[j]) > 1 || Math.abs((long)packed[j + 1]) > 1 || Math.abs((long)packed[j + 2]) > 1
						|| packed[j + 3] < 0 || packed[j + 3] >= ids.length)
					throw new IllegalArgumentException("Invalid terrain piece");
				pieces.add(new Piece(packed[j], packed[j + 1], packed[j + 2], packed[j + 3]));
			}
			groups.add(new Group(new BlockPos(x, y, z), pieces));
		}
		return new ChibakuTerrain(palette, groups);
	}

	public static List<Cell> body(int seed, int radius) {
		if (radius < 4 || radius > 7)
			throw new IllegalArgumentException("Invalid body detail");
		List<Cell> cells = new ArrayList<>();
		// The loops stop short of +radius, but the limit in occupied is always below radius, so no
		// cell with a coordinate of magnitude radius could qualify anyway.
		for (int x = -radius; x < radius; x++)
			for (int y = -radius; y < radius; y++)
				for (int z = -radius; z < radius; z++)
					if (occupied(x, y, z, radius, seed))
						cells.add(new Cell(x, y, z, 63,
								Math.floorMod(hash(x, y, z, seed), MAX_STATES)));
		// Cells are ordered nearest the centre first.
		cells.sort(Comparator.comparingInt(Cell::distanceSquared));
		// A sphere of radius 7 holds about 1437 cells, below the 2048 budget, so valid radii stay
		// within it.
		if (cells.size() > MAX_SHELL)
			throw new IllegalStateException("Chibaku body budget exceeded");
		return Collections.unmodifiableList(cells);
	}

	// a sphere whose edge is roughened per cell by the hash
	private static boolean occupied(int x, int y, int z, int radius, int seed) {
		// The limit lies between radius - 0.25 and about radius - 0.001. For radius 4 that is 3.75
		// to 3.999, so a cell at distance squared 15 is kept only when the low byte of its hash is
		// at least about 126.
		double limit = radius - 0.25 + (hash(x, y, z, seed) & 255) / 1024.0;
		return x * x + y * y + z * z <= limit * limit;
	}

	private static int hash(int x, int y, int z, int seed) {
		// The multiplications are done before the XORs, and int overflow simply wraps.
		int h = seed ^ x * 73428767 ^ y * 912931 ^ z * 438289;
		h ^= h >>> 16;
		h *= 73244475;
		return h ^ h >>> 16;
	}
}
