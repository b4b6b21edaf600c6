/*
 * Turns per-resource model bounds into world-space geometry for a facility anchored at a root
 * block and turned to a horizontal facing. Source bounds are scaled about the root block's
 * horizontal centre and shifted so the model's ground sits at the root's Y. They are then either
 * rounded to whole-block offsets (Dimensions), for occupied cells, the support layer, containment
 * and the interaction box, or kept fractional for the damage box. The integer and fractional
 * rotations both turn about the root block's centre, so the two results stay aligned. The legacy
 * variants repeat the block queries at LEGACY_WORLD_MODEL_SCALE, and the query-radius helpers take
 * maxima over every resource.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Rotation-aware model measurements for the mining facilities.
 */
public final class MiningFacilityFootprint {
    static final double LEGACY_WORLD_MODEL_SCALE = 2.0D;
    public static final double WORLD_MODEL_SIZE_FACTOR = 0.7D;
    /**
     * Current scale: 2.0 × 0.7 = 1.4 world blocks per model unit.
     */
    public static final double WORLD_MODEL_SCALE = LEGACY_WORLD_MODEL_SCALE * WORLD_MODEL_SIZE_FACTOR;
    /**
     * Lowest Y of every source model. scaleVertical subtracts it so that ground maps to the root
     * block's bottom face, which makes minY 0 for all resources.
     */
    public static final double SOURCE_MODEL_GROUND_Y = -0.016275566071271896D;
    /**
     * Growth of the interaction envelope: two blocks on each horizontal side, one below and one
     * above.
     */
    public static final double INTERACTION_HORIZONTAL_MARGIN = 2.0D;
    public static final double INTERACTION_VERTICAL_MARGIN = 1.0D;
    /**
     * Pivot for horizontal scaling and rotation: the centre of the root block in local X/Z.
     */
    private static final double MODEL_PIVOT_XZ = 0.5D;

    private MiningFacilityFootprint() {
    }

    public static Dimensions dimensions(MiningFacilityResource resource) {
        return dimensions(resource, WORLD_MODEL_SCALE);
    }

    /**
     * Min edges are floored and max edges go through finalOccupiedCoordinate, so every block the
     * bounds reach into is included. For IRON at 1.4, X −8.71..7.17 gives −9..7 (width 17), Z
     * −6.59..7.00 gives −7..7 (depth 15), and Y 0..3.52 gives 0..3 (height 4).
     */
    private static Dimensions dimensions(MiningFacilityResource resource, double worldScale) {
        ModelBounds bounds = worldModelBounds(resource, worldScale);
        return new Dimensions(
                (int) Math.floor(bounds.minX),
                finalOccupiedCoordinate(bounds.maxX),
                (int) Math.floor(bounds.minY),
                finalOccupiedCoordinate(bounds.maxY),
                (int) Math.floor(bounds.minZ),
                finalOccupiedCoordinate(bounds.maxZ));
    }

    /**
     * Every block cell of the facility in world space at the current scale, returned as an
     * unmodifiable list.
     */
    public static List<BlockPos> occupied(MiningFacilityResource resource, BlockPos root, Direction facing) {
        return occupied(resource, root, facing, WORLD_MODEL_SCALE);
    }

    /** Footprint at the legacy model scale. */
    static List<BlockPos> legacyOccupied(MiningFacilityResource resource, BlockPos root, Direction facing) {
        return occupied(resource, root, facing, LEGACY_WORLD_MODEL_SCALE);
    }

    /**
     * Union of the cells at both scales. Legacy cells come first in their own order, then the
     * current-scale cells not already present; the LinkedHashSet drops duplicates while keeping
     * that order.
     */
    static List<BlockPos> occupiedIncludingLegacy(MiningFacilityResource resource, BlockPos root, Direction facing) {
        Set<BlockPos> positions = new LinkedHashSet<>(legacyOccupied(resource, root, facing));
        positions.addAll(occupied(resource, root, facing));
        return Collections.unmodifiableList(new ArrayList<>(positions));
    }

    /**
     * Walks local offsets layer by layer (Y outer, then Z, then X), rotates each X/Z pair about
     * the root block and adds it to root; Y is never rotated. The count is width × height × depth,
     * e.g. 17 × 4 × 15 = 1020 cells for IRON at the current scale.
     */
    private static List<BlockPos> occupied(MiningFacilityResource resource, BlockPos root, Direction facing,
            double worldScale) {
        Dimensions dimensions = dimensions(resource, worldScale);
        List<BlockPos> result = new ArrayList<>(dimensions.width * dimensions.height * dimensions.depth);
        for (int y = dimensions.minY(); y <= dimensions.maxY(); y++) {
            for (int z = dimensions.minZ(); z <= dimensions.maxZ(); z++) {
                for (int x = dimensions.minX(); x <= dimensions.maxX(); x++) {
                    int[] rotated = rotate(x, z, facing);
                    result.add(root.func_177982_a(rotated[0], y, rotated[1]));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * One block per column of the current-scale footprint, all at root Y − 1, which is the layer
     * directly under the occupied cells. It uses the same X/Z order and rotation as occupied.
     */
    public static List<BlockPos> support(MiningFacilityResource resource, BlockPos root, Direction facing) {
        Dimensions dimensions = dimensions(resource);
        List<BlockPos> result = new ArrayList<>(dimensions.width * dimensions.depth);
        for (int z = dimensions.minZ(); z <= dimensions.maxZ(); z++) {
            for (int x = dimensions.minX(); x <= dimensions.maxX(); x++) {
                int[] rotated = rotate(x, z, facing);
                result.add(root.func_177982_a(rotated[0], -1, rotated[1]));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Whole-block box around the current-scale footprint. Rotating two opposite corners and
     * re-sorting each axis is enough, because a quarter turn maps an axis-aligned rectangle onto
     * another one; the +1 makes the max edge cover the last block. Example: IRON facing SOUTH maps
     * (−9, −7) to (9, 7) and (7, 7) to (−7, −7), so X spans root−7 to root+10. The top is root Y +
     * height, which matches the cells because minY is 0 for every resource.
     */
    public static AxisAlignedBB interactionBounds(
            MiningFacilityResource resource, BlockPos root, Direction facing) {
        Dimensions dimensions = dimensions(resource);
        int[] first = rotate(dimensions.minX(), dimensions.minZ(), facing);
        int[] second = rotate(dimensions.maxX(), dimensions.maxZ(), facing);
        int minX = Math.min(first[0], second[0]);
        int maxX = Math.max(first[0], second[0]);
        int minZ = Math.min(first[1], second[1]);
        int maxZ = Math.max(first[1], second[1]);
        return new AxisAlignedBB(
                root.func_177958_n() + minX,
                root.func_177956_o(),
                root.func_177952_p() + minZ,
                root.func_177958_n() + maxX + 1.0D,
                root.func_177956_o() + dimensions.height,
                root.func_177952_p() + maxZ + 1.0D);
    }

    /**
     * Throws unless all inputs are present and facing is horizontal. rotate, by contrast, silently
     * falls back to NORTH. For IRON facing SOUTH the grown X span is root−9 to root+12.
     */
    public static AxisAlignedBB interactionEnvelope(
            MiningFacilityResource resource, BlockPos root, Direction facing) {
        if (resource == null || root == null || facing == null || !facing.func_176740_k().func_176722_c())
            throw new IllegalArgumentException("Facility use bounds require resource, root, and facing.");
        return interactionBounds(resource, root, facing).func_72314_b(
                INTERACTION_HORIZONTAL_MARGIN, INTERACTION_VERTICAL_MARGIN, INTERACTION_HORIZONTAL_MARGIN);
    }

    /**
     * Same box as interactionEnvelope under another name.
     */
    public static AxisAlignedBB useBounds(
            MiningFacilityResource resource, BlockPos root, Direction facing) {
        return interactionEnvelope(resource, root, facing);
    }

    /**
     * A null player box gives false before the envelope is built; invalid facility inputs still
     * throw from interactionEnvelope.
     */
    public static boolean canInteractFrom(
            MiningFacilityResource resource, BlockPos root, Direction facing,
            AxisAlignedBB playerBounds) {
        return playerBounds != null
                && playerBounds.func_72326_a(interactionEnvelope(resource, root, facing));
    }

    /**
     * Clamps each coordinate into the box on its own, so a point already inside comes back
     * unchanged and an outside point lands on the nearest face, edge or corner.
     */
    public static Vector3d closestPoint(AxisAlignedBB bounds, Vector3d point) {
        if (bounds == null || point == null)
            throw new IllegalArgumentException("Closest-point queries require bounds and a point.");
        return new Vector3d(
                clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
                clamp(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
                clamp(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
    }

    /**
     * Zero for a point inside or on the box. For a box 0..1 on each axis and the point (3, 0.5,
     * 0.5), the closest point is (1, 0.5, 0.5) and the result is 4.
     */
    public static double distanceSquaredToBounds(AxisAlignedBB bounds, Vector3d point) {
        return point.func_72436_e(closestPoint(bounds, point));
    }

    /**
     * Unlike interactionBounds, this uses the unrounded model bounds with the fractional rotate,
     * so the box hugs the model rather than whole blocks. All four corners are reduced to per-axis
     * minima and maxima, so the result stays axis-aligned whichever corner each one lands on.
     * Vertically it spans root Y to about root Y + 3.52 for every listed resource.
     */
    public static AxisAlignedBB damageBounds(MiningFacilityResource resource, BlockPos root, Direction facing) {
        if (resource == null || root == null || facing == null || !facing.func_176740_k().func_176722_c())
            throw new IllegalArgumentException("Facility damage bounds require resource, root, and facing.");
        ModelBounds bounds = worldModelBounds(resource);
        double[][] corners = {
                rotate(bounds.minX, bounds.minZ, facing), rotate(bounds.minX, bounds.maxZ, facing),
                rotate(bounds.maxX, bounds.minZ, facing), rotate(bounds.maxX, bounds.maxZ, facing)
        };
        double rotatedMinX = Double.POSITIVE_INFINITY, rotatedMaxX = Double.NEGATIVE_INFINITY,
                rotatedMinZ = Double.POSITIVE_INFINITY, rotatedMaxZ = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            rotatedMinX = Math.min(rotatedMinX, corner[0]);
            rotatedMaxX = Math.max(rotatedMaxX, corner[0]);
            rotatedMinZ = Math.min(rotatedMinZ, corner[1]);
            rotatedMaxZ = Math.max(rotatedMaxZ, corner[1]);
        }
        return new AxisAlignedBB(
                root.func_177958_n() + rotatedMinX,
                root.func_177956_o() + bounds.minY,
                root.func_177952_p() + rotatedMinZ,
                root.func_177958_n() + rotatedMaxX,
                root.func_177956_o() + bounds.maxY,
                root.func_177952_p() + rotatedMaxZ);
    }

    /**
     * Centre of the root block. resource and facing are only validated here and do not move the
     * point.
     */
    public static Vector3d capturePoint(
            MiningFacilityResource resource, BlockPos root, Direction facing) {
        if (resource == null || root == null || facing == null || !facing.func_176740_k().func_176722_c())
            throw new IllegalArgumentException("Facility capture point requires resource, root, and facing.");
        return new Vector3d(root.func_177958_n() + 0.5D, root.func_177956_o() + 0.5D, root.func_177952_p() + 0.5D);
    }

    /**
     * Largest horizontal distance from the pivot to any current-scale model edge, over all
     * resources, rounded up. A quarter turn about the pivot only swaps and negates these offsets,
     * so the value holds for every facing. IRON's minX of −8.71 lies 9.21 from the pivot, which
     * contributes 10.
     */
    static double requiredEntityQueryRadius() {
        double required = 0.0D;
        for (MiningFacilityResource resource : MiningFacilityResource.values()) {
            ModelBounds bounds = worldModelBounds(resource);
            required = Math.max(required, Math.max(Math.max(
                    Math.abs(bounds.minX - MODEL_PIVOT_XZ), Math.abs(bounds.maxX - MODEL_PIVOT_XZ)),
                    Math.max(Math.abs(bounds.minZ - MODEL_PIVOT_XZ), Math.abs(bounds.maxZ - MODEL_PIVOT_XZ))));
        }
        return Math.ceil(required);
    }

    /**
     * Largest absolute horizontal coordinate of any interaction envelope built at the origin, over
     * every resource and all four horizontal facings, rounded up and plus one. Facing matters
     * because whole-block rotation shifts the box by one: IRON facing SOUTH reaches X 12, so IRON
     * alone yields 13.
     */
    static int requiredInteractionRootQueryRadius() {
        double required = 0.0D;
        BlockPos origin = new BlockPos(0, 0, 0);
        for (MiningFacilityResource resource : MiningFacilityResource.values())
            for (Direction facing : new Direction[]{
                    Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                AxisAlignedBB b = interactionEnvelope(resource, origin, facing);
                required = Math.max(required, Math.max(Math.max(
                        Math.abs(b.field_72340_a), Math.abs(b.field_72336_d)),
                        Math.max(Math.abs(b.field_72339_c), Math.abs(b.field_72334_f))));
            }
        return (int) Math.ceil(required) + 1;
    }

    /**
     * An id that fails to parse (by throwing IllegalArgumentException or by yielding null) and any
     * null argument give false instead of an error.
     */
    public static boolean contains(String resourceId, BlockPos root, Direction facing, BlockPos candidate) {
        MiningFacilityResource resource;
        try {
            resource = MiningFacilityResource.fromSerializedName(resourceId);
        } catch (IllegalArgumentException exception) {
            resource = null;
        }
        if (resource == null || root == null || facing == null || candidate == null)
            return false;
        return contains(resource, root, facing, candidate, WORLD_MODEL_SCALE);
    }

    /** Containment check at the legacy model scale. */
    static boolean legacyContains(String resourceId, BlockPos root, Direction facing,
            BlockPos candidate) {
        MiningFacilityResource resource;
        try {
            resource = MiningFacilityResource.fromSerializedName(resourceId);
        } catch (IllegalArgumentException exception) {
            resource = null;
        }
        // Same rules as contains, but at LEGACY_WORLD_MODEL_SCALE.
        return resource != null && root != null && facing != null && candidate != null
                && contains(resource, root, facing, candidate, LEGACY_WORLD_MODEL_SCALE);
    }

    /**
     * Tests membership in the rotated whole-block box without building the cell list. The upper
     * limits are exclusive (max + 1), so the result agrees with the cell appearing in occupied at
     * the same scale.
     */
    private static boolean contains(MiningFacilityResource resource, BlockPos root, Direction facing,
            BlockPos candidate, double worldScale) {
        Dimensions dimensions = dimensions(resource, worldScale);
        int[] first = rotate(dimensions.minX(), dimensions.minZ(), facing);
        int[] second = rotate(dimensions.maxX(), dimensions.maxZ(), facing);
        int minX = Math.min(first[0], second[0]);
        int maxX = Math.max(first[0], second[0]);
        int minZ = Math.min(first[1], second[1]);
        int maxZ = Math.max(first[1], second[1]);
        return candidate.func_177958_n() >= root.func_177958_n() + minX
                && candidate.func_177958_n() < root.func_177958_n() + maxX + 1
                && candidate.func_177956_o() >= root.func_177956_o() + dimensions.minY()
                && candidate.func_177956_o() < root.func_177956_o() + dimensions.maxY() + 1
                && candidate.func_177952_p() >= root.func_177952_p() + minZ
                && candidate.func_177952_p() < root.func_177952_p() + maxZ + 1;
    }

    /**
     * Quarter turn of a cell offset about the root block: EAST maps (x, z) to (−z, x), so (−9, −7)
     * becomes (7, −9). Null or vertical facings fall back to NORTH, which is the identity.
     */
    private static int[] rotate(int x, int z, Direction facing) {
        Direction horizontal =
                facing == null || !facing.func_176740_k().func_176722_c() ? Direction.NORTH : facing;
        switch (horizontal) {
            case EAST:
                return new int[]{-z, x};
            case SOUTH:
                return new int[]{-x, -z};
            case WEST:
                return new int[]{z, -x};
            default:
                return new int[]{x, z};
        }
    }

    /**
     * The same turn on continuous coordinates about the pivot (0.5, 0.5). It matches the integer
     * version cell by cell: a cell spanning z..z+1 maps under EAST to −z..−z+1, which is cell −z.
     */
    private static double[] rotate(double x, double z, Direction facing) {
        Direction horizontal =
                facing == null || !facing.func_176740_k().func_176722_c() ? Direction.NORTH : facing;
        switch (horizontal) {
            case EAST:
                return new double[]{1.0D - z, x};
            case SOUTH:
                return new double[]{1.0D - x, 1.0D - z};
            case WEST:
                return new double[]{z, 1.0D - x};
            default:
                return new double[]{x, z};
        }
    }

    /**
     * Index of the last block the max edge reaches into. An edge at 7.17 gives 7, but an edge
     * exactly at 7.0 gives 6, because the block starting at 7 is not entered.
     */
    private static int finalOccupiedCoordinate(double maximum) {
        return (int) Math.ceil(maximum) - 1;
    }

    /**
     * Scales about the pivot so the root block's centre keeps its position. For example, source
     * −6.0756 at 1.4 becomes 0.5 + (−6.5756 × 1.4) ≈ −8.71.
     */
    private static double scaleHorizontal(double coordinate, double worldScale) {
        return MODEL_PIVOT_XZ + (coordinate - MODEL_PIVOT_XZ) * worldScale;
    }

    /**
     * Moves the model ground to 0 before scaling, so the bounds start at the root's bottom face.
     * Source 2.5 becomes (2.5 + 0.0163) × 1.4 ≈ 3.52.
     */
    private static double scaleVertical(double coordinate, double worldScale) {
        return (coordinate - SOURCE_MODEL_GROUND_Y) * worldScale;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static ModelBounds worldModelBounds(MiningFacilityResource resource) {
        return worldModelBounds(resource, WORLD_MODEL_SCALE);
    }

    private static ModelBounds worldModelBounds(
            MiningFacilityResource resource, double worldScale) {
        ModelBounds source = sourceBounds(resource);
        return new ModelBounds(
                scaleHorizontal(source.minX, worldScale), scaleVertical(source.minY, worldScale),
                scaleHorizontal(source.minZ, worldScale), scaleHorizontal(source.maxX, worldScale),
                scaleVertical(source.maxY, worldScale), scaleHorizontal(source.maxZ, worldScale));
    }

    /** Source geometry only. Rotation and scaling are applied at query time. */
    private static ModelBounds sourceBounds(MiningFacilityResource resource) {
        // A null resource throws here, so any query that reaches this without its own check fails
        // with IllegalArgumentException.
        if (resource == null)
            throw new IllegalArgumentException("Missing resource.");
        // Eight resources share one set of bounds, and COAL and GOLD are narrower on X. Any other
        // constant reaches the default case and throws IllegalStateException.
        switch (resource) {
            case IRON:
            case CHAKRA:
            case AEROGEL:
            case BRIMSTONE:
            case FIREWOOD:
            case IRONWOOD:
            case PEARLSTONE:
            case STORMSTEEL:
                return new ModelBounds(-6.075611114501953D, SOURCE_MODEL_GROUND_Y, -4.5625D,
                        5.263787269592285D, 2.5D, 5.145923614501953D);
            case COAL:
                return new ModelBounds(-2.463655471801758D, SOURCE_MODEL_GROUND_Y, -4.5625D,
                        4.388787269592285D, 2.5D, 4.4453125D);
            case GOLD:
                return new ModelBounds(-4.941460132598877D, SOURCE_MODEL_GROUND_Y, -4.5625D,
                        5.263787269592285D, 2.5D, 5.107812404632568D);
            default:
                throw new IllegalStateException("Unhandled mining facility resource bounds: " + resource + ".");
        }
    }

    /**
     * Axis-aligned box in model or world units, depending on the caller; the outer class reads its
     * fields directly.
     */
    private static class ModelBounds {
        private final double minX, minY, minZ, maxX, maxY, maxZ;

        private ModelBounds(
                double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * Inclusive whole-block offsets of the footprint relative to root, before rotation, with the
     * block count along each axis.
     */
    public static final class Dimensions {
        public final int width, height, depth;
        private final int minimumX, maximumX, minimumY, maximumY, minimumZ, maximumZ;

        private Dimensions(
                int minimumX, int maximumX, int minimumY, int maximumY,
                int minimumZ, int maximumZ) {
            // Rejects an empty axis, e.g. a max edge lying on a whole number equal to the floored
            // min.
            if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ)
                throw new IllegalArgumentException("Facility footprint dimensions are inverted.");
            this.minimumX = minimumX;
            this.maximumX = maximumX;
            this.minimumY = minimumY;
            this.maximumY = maximumY;
            this.minimumZ = minimumZ;
            this.maximumZ = maximumZ;
            // The +1 is needed because both bounds are inclusive: −9..7 is 17 blocks.
            width = maximumX - minimumX + 1;
            height = maximumY - minimumY + 1;
            depth = maximumZ - minimumZ + 1;
        }

        private int minX() {
            return minimumX;
        }

        private int maxX() {
            return maximumX;
        }

        private int minY() {
            return minimumY;
        }

        private int maxY() {
            return maximumY;
        }

        private int minZ() {
            return minimumZ;
        }

        private int maxZ() {
            return maximumZ;
        }
    }
}
