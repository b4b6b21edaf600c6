/*
 * Turns a pasture root and a horizontal facing into world data: reserved block positions, bounding
 * boxes, sight sample points, a reach test and rotated block offsets. Most methods check their
 * inputs with require and then delegate to PastureSceneGeometry.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pasture footprint transforms and bounds, delegating to the pasture scene geometry.
 */
public final class PastureFootprint {
    /**
     * Reach in blocks; canInteractFrom compares against its square, 36, so no square root is
     * needed.
     */
    private static final double INTERACTION_REACH = 6.0D;

    private PastureFootprint() {}

    public static Set<BlockPos> reservedPositions(BlockPos root, Direction facing) {
        require(root, facing);
        // The LinkedHashSet keeps the geometry's order and drops duplicates, and the unmodifiable
        // wrapper stops callers from changing the set.
        Set<BlockPos> positions = new LinkedHashSet<>(PastureSceneGeometry.occupied(root, facing));
        return Collections.unmodifiableSet(positions);
    }

    public static AxisAlignedBB sceneBounds(BlockPos root, Direction facing) {
        require(root, facing);
        return PastureSceneGeometry.renderBounds(root, facing);
    }

    public static AxisAlignedBB interactionBounds(BlockPos root, Direction facing) {
        require(root, facing);
        return PastureSceneGeometry.interactionBounds(root, facing);
    }

    public static AxisAlignedBB livestockBounds(BlockPos root, Direction facing) {
        require(root, facing);
        return PastureSceneGeometry.livestockBounds(root, facing);
    }

    public static List<Vector3d> interactionSightSamples(BlockPos root, Direction facing) {
        return PastureSceneGeometry.interactionLineOfSightSamples(root, facing);
    }

    public static boolean canInteractFrom(BlockPos root, Direction facing, AxisAlignedBB playerBounds) {
        if (playerBounds == null) {
            return false;
        }
        // Measures from one point taken from the player's box, not from the whole box; a null box
        // means no interaction.
        return distanceSquaredToBounds(interactionBounds(root, facing), playerBounds.func_189972_c())
                <= INTERACTION_REACH * INTERACTION_REACH;
    }

    public static double distanceSquaredToBounds(AxisAlignedBB bounds, Vector3d point) {
        // On each axis the gap is how far the point lies outside the box, or zero inside. Example:
        // for a box spanning 0 to 4 on x, x = 6 gives 2, x = 2 gives 0, and x = -3 gives 3.
        double dx = Math.max(bounds.field_72340_a - point.field_72450_a,
                Math.max(0.0D, point.field_72450_a - bounds.field_72336_d));
        double dy = Math.max(bounds.field_72338_b - point.field_72448_b,
                Math.max(0.0D, point.field_72448_b - bounds.field_72337_e));
        double dz = Math.max(bounds.field_72339_c - point.field_72449_c,
                Math.max(0.0D, point.field_72449_c - bounds.field_72334_f));
        return dx * dx + dy * dy + dz * dz;
    }

    public static int requiredInteractionRootQueryRadius() {
        return 16;
    }

    public static BlockPos rotateOffset(BlockPos root, Direction facing, int x, int y, int z) {
        require(root, facing);
        // Rotates the horizontal offset in quarter turns and leaves y unchanged. Example: offset
        // (1, y, 2) becomes root plus (-2, y, 1) facing EAST, (-1, y, -2) facing SOUTH and (2, y,
        // -1) facing WEST.
        return root.func_177982_a(rotateX(x, z, facing), y, rotateZ(x, z, facing));
    }

    private static int rotateX(int x, int z, Direction facing) {
        switch (facing) {
            case EAST: return -z;
            case SOUTH: return -x;
            case WEST: return z;
            case NORTH:
            default: return x;
        }
    }

    private static int rotateZ(int x, int z, Direction facing) {
        switch (facing) {
            case EAST: return x;
            case SOUTH: return -z;
            case WEST: return -x;
            case NORTH:
            default: return z;
        }
    }

    private static void require(BlockPos root, Direction facing) {
        // Vertical facings are rejected here.
        if (root == null || facing == null || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture transform requires a root and horizontal facing.");
        }
    }
}
