/*
 * Turns a forge that is two blocks wide, three tall and two deep, anchored at a root block and
 * turned to a horizontal facing, into world cells, support cells and bounding boxes. The public
 * queries take local north-facing coordinates, send them through rotateCell or rotatePoint, and
 * add the root position. contains and unrotateCell run the same mapping backwards. collisionShape
 * and selectionShape can start from either a root or a part block: they find the root and its
 * facing, then cut the structure-wide boxes down to that one block's cube.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.BlockState;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.IBlockReader;

/** Single source of truth for the 2x3x2 rotated block-model footprint. */
public final class JutsuForgeFootprint {
    public static final double WORLD_MODEL_SCALE = 1.0D;
    public static final double ROTATION_PIVOT_XZ = 0.5D;
    public static final double MESH_TRANSLATE_X = 0.0D;
    public static final double MESH_TRANSLATE_Z = 0.0D;
    /**
     * These source extents equal the north render box moved by 0.5 on X and Z and by 1.0 on Y:
     * -0.4375+0.5=0.0625, 1.4375+0.5=1.9375, -1.0+1.0=0.0, 1.5+1.0=2.5, -0.4375+0.5=0.0625,
     * 1.28125+0.5=1.78125.
     */
    public static final double SOURCE_MIN_X = -0.4375D;
    public static final double SOURCE_MIN_Y = -1.0D;
    public static final double SOURCE_MIN_Z = -0.4375D;
    public static final double SOURCE_MAX_X = 1.4375D;
    public static final double SOURCE_MAX_Y = 1.5D;
    public static final double SOURCE_MAX_Z = 1.28125D;

    /**
     * interactionBounds grows the render box by these amounts. For a north root at the origin, X
     * goes from 0.0625..1.9375 to -1.4375..3.4375 and Y from 0.0..2.5 to -1.0..3.5.
     */
    public static final double INTERACTION_HORIZONTAL_MARGIN = 1.5D;
    public static final double INTERACTION_VERTICAL_MARGIN = 1.0D;

    /**
     * The arguments run minX, maxX, minY, maxY, minZ, maxZ, so the bounds are inclusive x 0..1, y
     * 0..2, z 0..1, which is 12 cells. The capacity of 12 in occupied and placements and the fixed
     * 0..1 loops in support match these values.
     */
    private static final Dimensions DIMENSIONS = new Dimensions(0, 1, 0, 2, 0, 1);
    /**
     * North-facing, root-relative body box: inset 1/16 on the low X and low Z sides and at 1.9375
     * on X, reaching z 1.78125 and rising to 1.8125. The chimney box starts where this one ends in
     * Y and is centred on x = z = 1.0, the corner shared by all four columns.
     */
    private static final AxisAlignedBB LOWER_COLLISION_NORTH = new AxisAlignedBB(
            0.0625D, 0.0D, 0.0625D,
            1.9375D, 1.8125D, 1.78125D);
    private static final AxisAlignedBB CHIMNEY_COLLISION_NORTH = new AxisAlignedBB(
            0.65625D, 1.8125D, 0.65625D,
            1.34375D, 2.5D, 1.34375D);

    private JutsuForgeFootprint() {
    }

    /**
     * All six fields are final, so callers get one shared instance that cannot change.
     */
    public static Dimensions dimensions() {
        return DIMENSIONS;
    }

    /**
     * The loops go Y outermost, then Z, then X, so the bottom layer comes first. Element 0 is
     * always the root itself, because local (0,0,0) rotates to (0,0). For EAST, local (1,0,0)
     * becomes root+(0,0,1) and local (0,0,1) becomes root+(-1,0,0).
     */
    public static List<BlockPos> occupied(BlockPos root, Direction facing) {
        requireTransform(root, facing);
        List<BlockPos> result = new ArrayList<BlockPos>(12);
        for (int y = DIMENSIONS.minY; y <= DIMENSIONS.maxY; y++) {
            for (int z = DIMENSIONS.minZ; z <= DIMENSIONS.maxZ; z++) {
                for (int x = DIMENSIONS.minX; x <= DIMENSIONS.maxX; x++) {
                    int[] offset = rotateCell(x, z, facing);
                    result.add(root.func_177982_a(offset[0], y, offset[1]));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The cell order matches occupied. Each offset is already rotated into world axes, so for
     * SOUTH the local cell (1,2,1) is stored with offsets (-1,2,-1).
     */
    static List<PartPlacement> placements(BlockPos root, Direction facing) {
        requireTransform(root, facing);
        List<PartPlacement> result = new ArrayList<PartPlacement>(12);
        for (int y = DIMENSIONS.minY; y <= DIMENSIONS.maxY; y++) {
            for (int z = DIMENSIONS.minZ; z <= DIMENSIONS.maxZ; z++) {
                for (int x = DIMENSIONS.minX; x <= DIMENSIONS.maxX; x++) {
                    int[] offset = rotateCell(x, z, facing);
                    result.add(new PartPlacement(root.func_177982_a(offset[0], y, offset[1]), offset[0], y, offset[1]));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the four cells one block below the bottom layer, under each column. For SOUTH the
     * local column (1,1) rotates to (-1,-1), giving root+(-1,-1,-1).
     */
    public static List<BlockPos> support(BlockPos root, Direction facing) {
        requireTransform(root, facing);
        List<BlockPos> result = new ArrayList<BlockPos>(4);
        for (int z = 0; z <= 1; z++) {
            for (int x = 0; x <= 1; x++) {
                int[] offset = rotateCell(x, z, facing);
                result.add(root.func_177982_a(offset[0], -1, offset[1]));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * This one box covers both collision boxes: the body's X/Z extent and Y from 0 to the chimney
     * top at 2.5.
     */
    public static AxisAlignedBB renderBounds(BlockPos root, Direction facing) {
        requireTransform(root, facing);
        return rotateNorthBounds(root, facing, new AxisAlignedBB(
                0.0625D, 0.0D, 0.0625D, 1.9375D, 2.5D, 1.78125D));
    }

    /**
     * Validation comes from renderBounds, so a null root or a vertical facing throws here too.
     */
    public static AxisAlignedBB interactionBounds(BlockPos root, Direction facing) {
        return renderBounds(root, facing).func_72314_b(
                INTERACTION_HORIZONTAL_MARGIN, INTERACTION_VERTICAL_MARGIN, INTERACTION_HORIZONTAL_MARGIN);
    }

    /**
     * The body and chimney are kept as two boxes, in that order, so the space beside the chimney
     * above 1.8125 stays open to movement.
     */
    public static List<AxisAlignedBB> collisionBounds(BlockPos root, Direction facing) {
        requireTransform(root, facing);
        return Collections.unmodifiableList(Arrays.asList(
                rotateNorthBounds(root, facing, LOWER_COLLISION_NORTH),
                rotateNorthBounds(root, facing, CHIMNEY_COLLISION_NORTH)));
    }

    /**
     * Unlike the other queries, bad input makes this return false instead of throwing. For
     * example, with root facing EAST and candidate root+(-1,2,1): unrotateCell gives local (1,1),
     * and dy=2 is within 0..2, so the result is true.
     */
    public static boolean contains(BlockPos root, Direction facing, BlockPos candidate) {
        if (root == null || facing == null || candidate == null
                || !facing.func_176740_k().func_176722_c()) {
            return false;
        }
        int dx = candidate.func_177958_n() - root.func_177958_n();
        int dy = candidate.func_177956_o() - root.func_177956_o();
        int dz = candidate.func_177952_p() - root.func_177952_p();
        int[] local = unrotateCell(dx, dz, facing);
        return local[0] >= DIMENSIONS.minX && local[0] <= DIMENSIONS.maxX
                && dy >= DIMENSIONS.minY && dy <= DIMENSIONS.maxY
                && local[1] >= DIMENSIONS.minZ && local[1] <= DIMENSIONS.maxZ;
    }

    /**
     * A position that does not resolve to a forge member gets an empty shape.
     */
    public static VoxelShape collisionShape(IBlockReader world, BlockPos structurePos) {
        RootTransform transform = resolveTransform(world, structurePos);
        if (transform == null) {
            return VoxelShapes.func_197880_a();
        }
        return clippedShape(structurePos, collisionBounds(transform.root, transform.facing));
    }

    /**
     * The outline uses the single render box, so it also covers the open space beside the chimney
     * that the collision boxes leave out.
     */
    public static VoxelShape selectionShape(IBlockReader world, BlockPos structurePos) {
        RootTransform transform = resolveTransform(world, structurePos);
        if (transform == null) {
            return VoxelShapes.func_197880_a();
        }
        return clippedShape(structurePos, Collections.singletonList(
                renderBounds(transform.root, transform.facing)));
    }

    private static RootTransform resolveTransform(IBlockReader world, BlockPos structurePos) {
        if (world == null || structurePos == null) {
            return null;
        }
        BlockState selected = world.func_180495_p(structurePos);
        BlockPos root;
        // A root block is its own root. A part block has to be asked for its root from its
        // position and state. Any other block ends the lookup.
        if (selected.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_BLOCK) {
            root = structurePos;
        } else if (selected.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_PART_BLOCK) {
            root = ((JutsuForgeContent.JutsuForgePartBlock) selected.func_177230_c()).rootFrom(structurePos, selected);
        } else {
            return null;
        }
        // The block at the computed root is read again, because a part can point to a cell that no
        // longer holds the root block.
        BlockState root_state = world.func_180495_p(root);
        if (root_state.func_177230_c() != JutsuForgeContent.JUTSU_FORGE_BLOCK) {
            return null;
        }
        // The facing comes from the root's state, never from the part.
        Direction facing = root_state.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        // This rejects a part that is not inside its root's footprint for the root's current
        // facing, and leaves it with an empty shape.
        return contains(root, facing, structurePos) ? new RootTransform(root, facing) : null;
    }

    /**
     * Intersects each world-space box with the unit cube of this cell, moves the piece into 0..1
     * cell-local coordinates, and joins the pieces into one shape.
     */
    private static VoxelShape clippedShape(BlockPos cell, List<AxisAlignedBB> boxes) {
        VoxelShape result = VoxelShapes.func_197880_a();
        for (AxisAlignedBB box : boxes) {
            double x0 = Math.max(box.field_72340_a, cell.func_177958_n());
            double y0 = Math.max(box.field_72338_b, cell.func_177956_o());
            double z0 = Math.max(box.field_72339_c, cell.func_177952_p());
            double x1 = Math.min(box.field_72336_d, cell.func_177958_n() + 1.0D);
            double y1 = Math.min(box.field_72337_e, cell.func_177956_o() + 1.0D);
            double z1 = Math.min(box.field_72334_f, cell.func_177952_p() + 1.0D);
            // Boxes that miss the cell or only touch one face are skipped. For a bottom-layer
            // cell, the chimney gives y0 = root.y+1.8125 and y1 = root.y+1, so it is dropped.
            if (x1 <= x0 || y1 <= y0 || z1 <= z0) {
                continue;
            }
            // Block shapes are relative to their own cell, so the cell corner is subtracted before
            // the piece is joined to the result.
            result = VoxelShapes.func_197872_a(result, VoxelShapes.func_197881_a(
                    new AxisAlignedBB(x0 - cell.func_177958_n(), y0 - cell.func_177956_o(),
                            z0 - cell.func_177952_p(), x1 - cell.func_177958_n(),
                            y1 - cell.func_177956_o(), z1 - cell.func_177952_p())));
        }
        return result;
    }

    /**
     * A quarter-turn rotation maps an axis-aligned box to another axis-aligned box, so the min and
     * max of the four rotated X/Z corners rebuild it. Y is copied unchanged. For EAST, the body's
     * x 0.0625..1.9375, z 0.0625..1.78125 becomes x -0.78125..0.9375, z 0.0625..1.9375.
     */
    private static AxisAlignedBB rotateNorthBounds(BlockPos root, Direction facing, AxisAlignedBB north) {
        double[][] corners = new double[][] {
                rotatePoint(north.field_72340_a, north.field_72339_c, facing),
                rotatePoint(north.field_72340_a, north.field_72334_f, facing),
                rotatePoint(north.field_72336_d, north.field_72339_c, facing),
                rotatePoint(north.field_72336_d, north.field_72334_f, facing)
        };
        // The infinite starting values make the first corner set all four bounds.
        double x0 = Double.POSITIVE_INFINITY;
        double z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY;
        double z1 = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            x0 = Math.min(x0, corner[0]);
            z0 = Math.min(z0, corner[1]);
            x1 = Math.max(x1, corner[0]);
            z1 = Math.max(z1, corner[1]);
        }
        return new AxisAlignedBB(root.func_177958_n() + x0, root.func_177956_o() + north.field_72338_b,
                root.func_177952_p() + z0, root.func_177958_n() + x1,
                root.func_177956_o() + north.field_72337_e, root.func_177952_p() + z1);
    }

    /**
     * Turns the local column (x, z) into a world offset. NORTH, and any facing not listed, keeps
     * it unchanged. For WEST, local (1,1) becomes (1,-1).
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
     * Undoes rotateCell for each facing. For EAST, world offset (-1,1) becomes (1,1), and
     * rotateCell(1,1,EAST) gives back (-1,1).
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
     * Rotates a point a quarter turn about (0.5, 0.5) of the root block. This matches rotateCell:
     * under EAST, cell z, which spans [z, z+1], lands on x = 1-(z+1) .. 1-z, the span of cell -z.
     */
    private static double[] rotatePoint(double x, double z, Direction facing) {
        switch (facing) {
            case EAST:
                return new double[] {1.0D - z, x};
            case SOUTH:
                return new double[] {1.0D - x, 1.0D - z};
            case WEST:
                return new double[] {z, 1.0D - x};
            default:
                return new double[] {x, z};
        }
    }

    /**
     * Requires a non-null root and a facing on a horizontal axis, because the rotation helpers
     * only handle turns about Y.
     */
    private static void requireTransform(BlockPos root, Direction facing) {
        if (root == null || facing == null || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException(
                    "Jutsu Forge transforms require a root and horizontal facing.");
        }
    }

    /**
     * Inclusive cell bounds of the footprint in local, unrotated coordinates.
     */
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

        public int minX() { return minX; }
        public int maxX() { return maxX; }
        public int minY() { return minY; }
        public int maxY() { return maxY; }
        public int minZ() { return minZ; }
        public int maxZ() { return maxZ; }
        /**
         * The sizes count cells inclusively: 1-0+1 = 2 wide, 2-0+1 = 3 tall, 1-0+1 = 2 deep.
         */
        public int width() { return maxX - minX + 1; }
        public int height() { return maxY - minY + 1; }
        public int depth() { return maxZ - minZ + 1; }
    }

    /**
     * One cell of the structure: its absolute position plus its root-relative offset, already
     * rotated into world axes.
     */
    static final class PartPlacement {
        final BlockPos pos;
        final int offsetX;
        final int offsetY;
        final int offsetZ;

        private PartPlacement(BlockPos pos, int offsetX, int offsetY, int offsetZ) {
            this.pos = pos;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }
    }

    /**
     * The root position and facing found by resolveTransform, which are then passed to the bounds
     * helpers.
     */
    private static final class RootTransform {
        private final BlockPos root;
        private final Direction facing;

        private RootTransform(BlockPos root, Direction facing) {
            this.root = root;
            this.facing = facing;
        }
    }
}
