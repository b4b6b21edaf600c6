/*
 * Maps the armor forge multiblock between root-local cells and world positions for a horizontal
 * facing. Cell bounds are fixed in canonical north-facing coordinates and turned into world
 * offsets by quarter-turn rotations, and membership tests use the exact inverse. A separate
 * floating-point path turns the model's source box into render and interaction bounds around the
 * same pivot. Structures saved below version 2 resolve against a larger legacy footprint whose
 * parts are placed without collision.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

public final class ArmorForgeFootprint {
	/**
	 * Versions at or above this use the current footprint; anything lower, including 1, uses the
	 * legacy one.
	 */
	public static final int CURRENT_VERSION = 2;
	public static final int LEGACY_VERSION = 1;
	// Model units are scaled by this factor into world blocks.
	public static final double WORLD_MODEL_SCALE = 2;
	// Rotation turns around the root block centre (X=Z=0.5).
	public static final double ROTATION_PIVOT_XZ = 0.5;
	/**
	 * The mesh translation and the source box are in model units; placeHorizontal and
	 * placeVertical turn them into root-relative block coordinates.
	 */
	public static final double MESH_TRANSLATE_X = -0.25;
	public static final double MESH_TRANSLATE_Z = -0.75;
	public static final double SOURCE_MIN_X = 0;
	public static final double SOURCE_MIN_Y = -1;
	public static final double SOURCE_MIN_Z = -0.40625;
	public static final double SOURCE_MAX_X = 1;
	public static final double SOURCE_MAX_Y = 0.875;
	public static final double SOURCE_MAX_Z = 1;
	/**
	 * Added on each side of the render bounds, so the interaction box is 3 blocks wider on X and Z
	 * and 2 blocks taller than the render box.
	 */
	public static final double INTERACTION_HORIZONTAL_MARGIN = 1.5;
	public static final double INTERACTION_VERTICAL_MARGIN = 1;

	/**
	 * Arguments are (minX, maxX, minY, maxY, minZ, maxZ), all inclusive: X 0..1, Y 0..3, Z -1..0,
	 * so 2 by 4 by 2 = 16 cells.
	 */
	private static final Dimensions DIMENSIONS = new Dimensions(0, 1, 0, 3, -1, 0);
	// Footprint used for structures saved before version 2.
	private static final Dimensions LEGACY_DIMENSIONS = new Dimensions(-1, 1, 0, 4, -1, 1);

	private ArmorForgeFootprint() {
	}

	public static Dimensions dimensions() {
		return DIMENSIONS;
	}

	/** All canonical cells occupied by a root, including the root at local X=Y=Z=0. */
	public static List<BlockPos> occupied(BlockPos root, Direction facing) {
		return positions(root, facing, DIMENSIONS);
	}

	static List<PartPlacement> placements(BlockPos root, Direction facing) {
		return placements(root, facing, DIMENSIONS, true);
	}

	static List<PartPlacement> placementsForVersion(BlockPos root, Direction facing, int version) {
		// Legacy structures get 3 by 5 by 3 = 45 cells with colliding false; current ones get 16
		// colliding cells.
		return version >= CURRENT_VERSION ? placements(root, facing) : placements(root, facing, LEGACY_DIMENSIONS, false);
	}

	/** Under-root support in the Y=-1 layer. */
	public static List<BlockPos> support(BlockPos root, Direction facing) {
		requireTransform(root, facing);
		List<BlockPos> result = new ArrayList<>(4);
		// Uses only the current X and Z bounds, whatever the structure's version, so a 2 by 2 base
		// yields exactly four cells one layer below the root.
		for (int z = DIMENSIONS.minZ; z <= DIMENSIONS.maxZ; z++)
			for (int x = DIMENSIONS.minX; x <= DIMENSIONS.maxX; x++) {
				int[] offset = rotateCell(x, z, facing);
				result.add(root.func_177982_a(offset[0], -1, offset[1]));
			}
		return Collections.unmodifiableList(result);
	}

	/** Bounds of the rendered model in world space. */
	public static AxisAlignedBB renderBounds(BlockPos root, Direction facing) {
		requireTransform(root, facing);
		// For north: X runs from 0.5 + (0 - 0.25) * 2 = 0 to 0.5 + (1 - 0.25) * 2 = 2, Z from 0.5
		// + (-0.40625 - 0.75) * 2 = -1.8125 to 1, and Y from 0 to (0.875 + 1) * 2 = 3.75. The
		// model therefore reaches 0.8125 past the cells on -Z and stops 0.25 below the top layer's
		// upper face.
		double minX = placeHorizontal(SOURCE_MIN_X, MESH_TRANSLATE_X);
		double maxX = placeHorizontal(SOURCE_MAX_X, MESH_TRANSLATE_X);
		double minY = placeVertical(SOURCE_MIN_Y);
		double maxY = placeVertical(SOURCE_MAX_Y);
		double minZ = placeHorizontal(SOURCE_MIN_Z, MESH_TRANSLATE_Z);
		double maxZ = placeHorizontal(SOURCE_MAX_Z, MESH_TRANSLATE_Z);
		// All four corners are rotated because a quarter turn can swap and negate axes; their min
		// and max give the axis-aligned box. Y is never rotated.
		double[][] corners = new double[][] {rotatePoint(minX, minZ, facing), rotatePoint(minX, maxZ, facing), rotatePoint(maxX, minZ, facing), rotatePoint(maxX, maxZ, facing)};
		double rotatedMinX = Double.POSITIVE_INFINITY, rotatedMaxX = Double.NEGATIVE_INFINITY, rotatedMinZ = Double.POSITIVE_INFINITY, rotatedMaxZ = Double.NEGATIVE_INFINITY;
		for (double[] corner : corners) {
			rotatedMinX = Math.min(rotatedMinX, corner[0]);
			rotatedMaxX = Math.max(rotatedMaxX, corner[0]);
			rotatedMinZ = Math.min(rotatedMinZ, corner[1]);
			rotatedMaxZ = Math.max(rotatedMaxZ, corner[1]);
		}
		return new AxisAlignedBB(root.func_177958_n() + rotatedMinX, root.func_177956_o() + minY, root.func_177952_p() + rotatedMinZ, root.func_177958_n() + rotatedMaxX, root.func_177956_o() + maxY,
				root.func_177952_p() + rotatedMaxZ);
	}

	/** Render bounds grown by the interaction margins. */
	public static AxisAlignedBB interactionBounds(BlockPos root, Direction facing) {
		return renderBounds(root, facing).func_72314_b(INTERACTION_HORIZONTAL_MARGIN, INTERACTION_VERTICAL_MARGIN, INTERACTION_HORIZONTAL_MARGIN);
	}

	public static boolean contains(BlockPos root, Direction facing, BlockPos candidate) {
		return contains(root, facing, candidate, DIMENSIONS);
	}

	static boolean containsForVersion(BlockPos root, Direction facing, BlockPos candidate, int version) {
		return contains(root, facing, candidate, version >= CURRENT_VERSION ? DIMENSIONS : LEGACY_DIMENSIONS);
	}

	private static List<BlockPos> positions(BlockPos root, Direction facing, Dimensions dimensions) {
		requireTransform(root, facing);
		List<BlockPos> result = new ArrayList<>(dimensions.width() * dimensions.height() * dimensions.depth());
		for (int y = dimensions.minY; y <= dimensions.maxY; y++)
			for (int z = dimensions.minZ; z <= dimensions.maxZ; z++)
				for (int x = dimensions.minX; x <= dimensions.maxX; x++) {
					int[] offset = rotateCell(x, z, facing);
					result.add(root.func_177982_a(offset[0], y, offset[1]));
				}
		return Collections.unmodifiableList(result);
	}

	private static List<PartPlacement> placements(BlockPos root, Direction facing, Dimensions dimensions, boolean colliding) {
		requireTransform(root, facing);
		List<PartPlacement> result = new ArrayList<>(dimensions.width() * dimensions.height() * dimensions.depth());
		for (int y = dimensions.minY; y <= dimensions.maxY; y++)
			for (int z = dimensions.minZ; z <= dimensions.maxZ; z++)
				for (int x = dimensions.minX; x <= dimensions.maxX; x++) {
					int[] offset = rotateCell(x, z, facing);
					result.add(new PartPlacement(root.func_177982_a(offset[0], y, offset[1]), offset[0], y, offset[1], colliding));
				}
		return Collections.unmodifiableList(result);
	}

	private static boolean contains(BlockPos root, Direction facing, BlockPos candidate, Dimensions dimensions) {
		// Unlike the other transforms, this returns false for null or non-horizontal input instead
		// of throwing.
		if (root == null || facing == null || candidate == null || !facing.func_176740_k().func_176722_c())
			return false;
		int worldX = candidate.func_177958_n() - root.func_177958_n();
		int worldY = candidate.func_177956_o() - root.func_177956_o();
		int worldZ = candidate.func_177952_p() - root.func_177952_p();
		// Undoes the facing rotation so the offset can be checked against the canonical bounds; Y
		// needs no undoing.
		int[] local = unrotateCell(worldX, worldZ, facing);
		return local[0] >= dimensions.minX && local[0] <= dimensions.maxX
				&& worldY >= dimensions.minY && worldY <= dimensions.maxY
				&& local[1] >= dimensions.minZ && local[1] <= dimensions.maxZ;
	}

	/**
	 * Quarter-turn map from canonical north offsets to world offsets; the default branch acts as
	 * north because callers reject vertical facings first. Example: local (1, -1) becomes (1, 1)
	 * for east, (-1, 1) for south and (-1, -1) for west.
	 */
	private static int[] rotateCell(int x, int z, Direction facing) {
		switch (facing) {
		case EAST:
			return new int[] {-z, x};
		case SOUTH:
			return new int[] {-x, -z};
		case WEST:
			return new int[] {z, -x};
		default:
			return new int[] {x, z};
		}
	}

	/**
	 * Exact inverse of rotateCell for each facing: for east, (-z, x) maps back to (x, z), and
	 * likewise for the others.
	 */
	private static int[] unrotateCell(int x, int z, Direction facing) {
		switch (facing) {
		case EAST:
			return new int[] {z, -x};
		case SOUTH:
			return new int[] {-x, -z};
		case WEST:
			return new int[] {-z, x};
		default:
			return new int[] {x, z};
		}
	}

	/**
	 * Rotates about the root block centre. A cell centre (x + 0.5, z + 0.5) lands on the centre of
	 * the cell that rotateCell gives, so render bounds stay aligned with the cells. For east, (x,
	 * z) becomes (1 - z, x).
	 */
	private static double[] rotatePoint(double x, double z, Direction facing) {
		switch (facing) {
		case EAST:
			return new double[] {ROTATION_PIVOT_XZ - (z - ROTATION_PIVOT_XZ), x};
		case SOUTH:
			return new double[] {ROTATION_PIVOT_XZ - (x - ROTATION_PIVOT_XZ), ROTATION_PIVOT_XZ - (z - ROTATION_PIVOT_XZ)};
		case WEST:
			return new double[] {z, ROTATION_PIVOT_XZ - (x - ROTATION_PIVOT_XZ)};
		default:
			return new double[] {x, z};
		}
	}

	private static double placeHorizontal(double coordinate, double meshTranslation) {
		// Scales about the pivot, so a source coordinate equal to minus the mesh translation lands
		// on the root centre.
		return ROTATION_PIVOT_XZ + (coordinate + meshTranslation) * WORLD_MODEL_SCALE;
	}

	private static double placeVertical(double coordinate) {
		// Measured from the bottom of the source box, so SOURCE_MIN_Y sits on the root's floor.
		return (coordinate - SOURCE_MIN_Y) * WORLD_MODEL_SCALE;
	}

	private static void requireTransform(BlockPos root, Direction facing) {
		if (root == null || facing == null || !facing.func_176740_k().func_176722_c())
			throw new IllegalArgumentException("Armor forge transforms require a root and horizontal facing.");
	}

	/**
	 * The offsets are world-space offsets from the root, already rotated, not canonical local
	 * ones.
	 */
	static final class PartPlacement {
		final BlockPos pos;
		final int offsetX;
		final int offsetY;
		final int offsetZ;
		final boolean colliding;

		private PartPlacement(BlockPos pos, int offsetX, int offsetY, int offsetZ, boolean colliding) {
			this.pos = pos;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.offsetZ = offsetZ;
			this.colliding = colliding;
		}
	}

	/** Canonical root-local cell bounds; X/Z are rotated by the facing when placed in the world. */
	public static final class Dimensions {
		private final int minX;
		private final int maxX;
		private final int minY;
		private final int maxY;
		private final int minZ;
		private final int maxZ;

		private Dimensions(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
			this.minX = minX;
			this.maxX = maxX;
			this.minY = minY;
			this.maxY = maxY;
			this.minZ = minZ;
			this.maxZ = maxZ;
		}

		public int minX() {
			return minX;
		}

		public int maxX() {
			return maxX;
		}

		public int minY() {
			return minY;
		}

		public int maxY() {
			return maxY;
		}

		public int minZ() {
			return minZ;
		}

		public int maxZ() {
			return maxZ;
		}

		/**
		 * Bounds are inclusive, hence the + 1: X 0..1 gives a width of 2.
		 */
		public int width() {
			return maxX - minX + 1;
		}

		public int height() {
			return maxY - minY + 1;
		}

		public int depth() {
			return maxZ - minZ + 1;
		}
	}
}
