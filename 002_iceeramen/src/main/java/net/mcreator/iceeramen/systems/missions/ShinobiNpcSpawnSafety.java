/*
 * Decides where a shinobi NPC may stand and whether a spot passes placement checks. A plain path
 * (resolveTerrainPosition, then loaded/border, fluid, collision and support tests) serves ordinary
 * spawns and world admission. A mission path (resolveMissionTerrainPosition, then
 * isMissionBoxReady, nine-sample stable support, a walk-node test and a search for a cardinal
 * exit) serves mission spawns and relocation. Some entry points move the NPC before testing its
 * box, resolveLoadedRelocationDestination shifts a copy of the box instead, and
 * isMissionCardinalTransitionValid moves the NPC only briefly and restores it. The class keeps no
 * mutable state and its methods are static.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.minecraft.block.BlockState;
import net.minecraft.block.SlabBlock;
import net.minecraft.entity.Entity;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.pathfinding.WalkNodeProcessor;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.IBooleanFunction;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Resolves and validates standing positions for shinobi NPCs before they are
 * placed or moved: loaded chunks, world border, fluids, block collisions and
 * footing support.
 */
public final class ShinobiNpcSpawnSafety {

    /**
     * Fixed body size used by canStandAt and resolveStableStandingPosition, which build a
     * 0.6-wide, 1.95-tall box from these constants instead of reading an entity's box.
     */
    private static final double NPC_HALF_WIDTH = 0.3D;
    private static final double NPC_HEIGHT = 1.95D;
    /**
     * Height of the thin slab supportProbe tests below the feet; the block-grid scans also lower
     * their bottom bound by it so the cell under the feet is included.
     */
    private static final double SUPPORT_PROBE_DEPTH = 0.05D;
    /**
     * Horizontal inset from each side for the probe and for the sample grid; with a half width of
     * 0.3 the outer samples sit 0.26 from the center.
     */
    private static final double SUPPORT_PROBE_INSET = 0.04D;
    /**
     * Tolerance for comparing shape edges and tops; box edges are also pulled in by it before
     * flooring, so a box ending exactly at 65.0 does not reach into cell 65.
     */
    private static final double SHAPE_EPSILON = 1.0E-7D;
    /**
     * Four of nine passes when support covers one quarter around the center (e.g. x and z both at
     * or past center give the 2×2 samples there), but one edge row alone gives only three and
     * fails.
     */
    private static final int MIN_STABLE_SUPPORT_SAMPLES = 4;
    /**
     * Offsets in units of the sample radius, giving a 3×3 grid of center, edge midpoints and
     * corners.
     */
    private static final double[] SUPPORT_SAMPLE_FACTORS = new double[] { -1.0D, 0.0D, 1.0D };
    /**
     * Order of vertical tries per direction: same level first, then one up, then one down.
     */
    private static final int[] MISSION_EGRESS_Y_OFFSETS = new int[] { 0, 1, -1 };
    /**
     * Only horizontal neighbours are searched; missionEgressBounds would refuse UP and DOWN
     * anyway.
     */
    private static final Direction[] MISSION_EGRESS_DIRECTIONS = new Direction[] { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    private ShinobiNpcSpawnSafety() {
    }

    /**
     * Converts a block position to a feet position at the block's center,
     * snapping to the collision top of the feet block or the block below.
     * Returns null when no usable footing exists.
     */
    @Nullable
    public static Vector3d resolveStandingPosition(ServerWorld world, BlockPos requested)
    {
        // A null block gives null before the world is read; a null world is refused inside
        // resolveTerrainPosition.
        if (requested == null)
            return null;
        // Block center on X and Z, block bottom on Y, footing required, so an empty feet cell must
        // sit on a top within one block below.
        return resolveTerrainPosition(world, requested.func_177958_n() + 0.5D, requested.func_177956_o(),
                requested.func_177952_p() + 0.5D, true);
    }

    /**
     * Resolves like resolveStandingPosition, then the fixed 0.6 × 1.95 body must be loaded, inside
     * the border, fluid-free, collision-free and touching some collision shape in the probe;
     * unlike resolveStableStandingPosition, one supporting shape of any size is enough.
     */
    public static boolean canStandAt(ServerWorld world, BlockPos requested)
    {
        Vector3d resolved = resolveStandingPosition(world, requested);
        if (resolved == null)
            return false;

        // No entity exists for this box, so the collision and support queries receive null.
        AxisAlignedBB box = new AxisAlignedBB(
                resolved.field_72450_a - NPC_HALF_WIDTH, resolved.field_72448_b, resolved.field_72449_c - NPC_HALF_WIDTH,
                resolved.field_72450_a + NPC_HALF_WIDTH, resolved.field_72448_b + NPC_HEIGHT, resolved.field_72449_c + NPC_HALF_WIDTH);
        // The loaded check runs first; the fluid scan, collision box and probe all lie within the
        // cells it has just checked.
        return isBoxLoadedAndInsideBorder(world, box)
                && hasNoFluid(world, box)
                && hasNoBlockCollisions(world, null, box)
                && hasBlockSupport(world, null, box);
    }

    /**
     * Like {@link #resolveStandingPosition}, but also requires a clear body and
     * stable footprint support; returns null otherwise.
     */
    @Nullable
    public static Vector3d resolveStableStandingPosition(ServerWorld world, BlockPos requested)
    {
        Vector3d resolved = resolveStandingPosition(world, requested);
        if (resolved == null)
            return null;

        AxisAlignedBB box = new AxisAlignedBB(
                resolved.field_72450_a - NPC_HALF_WIDTH, resolved.field_72448_b, resolved.field_72449_c - NPC_HALF_WIDTH,
                resolved.field_72450_a + NPC_HALF_WIDTH, resolved.field_72448_b + NPC_HEIGHT, resolved.field_72449_c + NPC_HALF_WIDTH);
        // Differs from canStandAt only in support: at least four of nine samples must hit
        // collision tops level with the feet.
        return isBoxLoadedAndInsideBorder(world, box)
                && hasNoFluid(world, box)
                && hasNoBlockCollisions(world, null, box)
                && hasStableMissionBlockSupport(world, null, box) ? resolved : null;
    }

    /**
     * Moves the NPC to the resolved position and reports whether that placement
     * is valid. The NPC may already have been moved when this returns false.
     */
    public static boolean placeForSpawn(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, double x,
            double requestedY, double z, boolean requireFooting, boolean checkEntityCollisions)
    {
        // A null world or NPC returns before anything moves; from here on a false result can come
        // after the move.
        if (world == null || npc == null)
            return false;

        // Non-finite input, an out-of-border or unloaded feet cell, or missing footing when
        // required all stop here, before the NPC moves.
        Vector3d resolved = resolveTerrainPosition(world, x, requestedY, z, requireFooting);
        if (resolved == null)
            return false;

        // Moving first means the NPC's own bounding box, with its real width and height, is what
        // gets tested.
        npc.func_70107_b(resolved.field_72450_a, resolved.field_72448_b, resolved.field_72449_c);
        AxisAlignedBB box = npc.func_174813_aQ();
        // Footing is skipped when requireFooting is false, so a floating placement can pass; the
        // entity test runs last and only when requested.
        return isBoxLoadedAndInsideBorder(world, box)
                && hasNoFluid(world, box)
                && hasNoBlockCollisions(world, npc, box)
                && (!requireFooting || hasBlockSupport(world, npc, box))
                && (!checkEntityCollisions || world.func_226669_j_(npc));
    }

    public static boolean placeForSpawn(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            BlockPos requested, boolean requireFooting, boolean checkEntityCollisions)
    {
        // Converts to block-center coordinates; a null block returns false without moving the NPC.
        return requested != null && placeForSpawn(world, npc, requested.func_177958_n() + 0.5D,
                requested.func_177956_o(), requested.func_177952_p() + 0.5D, requireFooting, checkEntityCollisions);
    }

    /**
     * Moves the NPC to the mission standing position for the requested block and
     * checks the full mission placement rules there: loaded box, no fluid, no
     * block collisions, stable support, a walkable navigation node, a cardinal
     * exit and no entity collisions.
     */
    public static boolean placeForMissionSpawn(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            BlockPos requested)
    {
        // This call also refuses a null world or NPC, so the move below never sees a null NPC.
        Vector3d resolved = resolveMissionStandingPosition(world, npc, requested);
        if (resolved == null)
            return false;

        // The NPC is moved before validation and stays there if validation fails.
        npc.func_70107_b(resolved.field_72450_a, resolved.field_72448_b, resolved.field_72449_c);
        // Mission spawns check entity collisions, including on the exit path found by the egress
        // search.
        return isMissionStandingPlacementValid(world, npc, true);
    }

    /**
     * Non-mutating relocation check: evaluates the NPC's bounding box translated
     * to the resolved destination and returns that destination only if every
     * mission placement rule holds there.
     */
    @Nullable
    public static Vector3d resolveLoadedRelocationDestination(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, BlockPos requested, boolean checkEntityCollisions)
    {
        // Nothing is moved: the current box is shifted by the gap between the resolved point and
        // the NPC's coordinates; an NPC at (10.5, 70, 3.5) with target (20.5, 64, 8.5) shifts by
        // (10, -6, 5).
        Vector3d resolved = resolveMissionStandingPosition(world, npc, requested);
        if (resolved == null)
            return null;

        AxisAlignedBB current = npc.func_174813_aQ();
        AxisAlignedBB destination = current.func_72317_d(resolved.field_72450_a - npc.func_226277_ct_(),
                resolved.field_72448_b - npc.func_226278_cu_(), resolved.field_72449_c - npc.func_226281_cx_());
        // Each fact is computed only when the previous one held, so the egress search, which may
        // resolve up to twelve candidate spots, runs only for a supported, navigable destination.
        boolean boxReady = isMissionBoxReady(world, destination);
        // Fluid is checked both in the body cells and in the thin probe cell under the feet.
        boolean fluidFree = boxReady && hasNoFluid(world, destination)
                && hasNoFluid(world, supportProbe(destination));
        boolean bodyClear = fluidFree && hasNoBlockCollisions(world, npc, destination);
        boolean stableSupport = bodyClear && hasStableMissionBlockSupport(world, npc, destination);
        boolean navigationValid = stableSupport
                && hasValidGroundNavigationNode(world, npc, destination);
        boolean egressValid = navigationValid
                && hasValidMissionCardinalEgress(world, npc, destination, checkEntityCollisions);
        boolean entityClear = egressValid
                && (!checkEntityCollisions || world.func_226665_a__(npc, destination));
        return missionPlacementFactsValid(boxReady, fluidFree, bodyClear, stableSupport,
                navigationValid, egressValid, entityClear) ? resolved : null;
    }

    /**
     * Resolves the mission feet position at the center of the requested block,
     * using the NPC's width for the footprint.
     */
    @Nullable
    static Vector3d resolveMissionStandingPosition(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, BlockPos requested)
    {
        if (world == null || npc == null || requested == null)
            return null;
        // Half width comes from the NPC's width but never drops below the inset, so the footprint
        // cannot collapse; a width of 0.6 gives 0.3.
        double halfWidth = Math.max(SUPPORT_PROBE_INSET, npc.func_213311_cf() * 0.5D);
        return resolveMissionTerrainPosition(world, npc, requested.func_177958_n() + 0.5D,
                requested.func_177956_o(), requested.func_177952_p() + 0.5D, halfWidth);
    }

    /**
     * Runs the same seven checks as resolveLoadedRelocationDestination, but on the NPC's live box
     * where it stands now.
     */
    public static boolean isMissionStandingPlacementValid(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, boolean checkEntityCollisions)
    {
        if (world == null || npc == null)
            return false;
        AxisAlignedBB box = npc.func_174813_aQ();
        boolean boxReady = isMissionBoxReady(world, box);
        boolean fluidFree = boxReady && hasNoFluid(world, box)
                && hasNoFluid(world, supportProbe(box));
        boolean bodyClear = fluidFree && hasNoBlockCollisions(world, npc, box);
        boolean stableSupport = bodyClear && hasStableMissionBlockSupport(world, npc, box);
        boolean navigationValid = stableSupport
                && hasValidGroundNavigationNode(world, npc, box);
        boolean egressValid = navigationValid
                && hasValidMissionCardinalEgress(world, npc, box, checkEntityCollisions);
        boolean entityClear = egressValid
                && (!checkEntityCollisions || world.func_226665_a__(npc, box));
        return missionPlacementFactsValid(boxReady, fluidFree, bodyClear, stableSupport,
                navigationValid, egressValid, entityClear);
    }

    /**
     * Each argument is computed only when the earlier ones hold, so true means all seven passed;
     * false does not say which failed.
     */
    static boolean missionPlacementFactsValid(boolean boxReady, boolean fluidFree,
            boolean bodyClear, boolean stableSupport, boolean navigationValid,
            boolean egressValid, boolean entityClear)
    {
        return boxReady && fluidFree && bodyClear && stableSupport
                && navigationValid && egressValid && entityClear;
    }

    /** Leaves a loaded, collision-free body untouched; otherwise re-resolves its position. */
    public static boolean prepareForWorldAdmission(ServerWorld world, ShinobiNpcEntity.CustomEntity npc)
    {
        // Fast path: a loaded, in-border, collision-free body is accepted as is, without fluid or
        // footing checks and without moving.
        if (world == null || npc == null)
            return false;
        AxisAlignedBB current = npc.func_174813_aQ();
        if (isBoxLoadedAndInsideBorder(world, current) && hasNoBlockCollisions(world, npc, current))
            return true;
        // Otherwise the NPC is re-resolved at its current coordinates with footing required and
        // entity collisions skipped; it may be moved even if this returns false.
        return placeForSpawn(world, npc, npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(), true, false);
    }

    /**
     * Re-runs placeForSpawn at the current coordinates, which lifts the feet to the top of a
     * partial shape they are inside; the NPC may move even on false, and entity collisions are not
     * checked.
     */
    public static boolean normalizeBlockCollision(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, boolean requireFooting)
    {
        if (world == null || npc == null)
            return false;
        return placeForSpawn(world, npc, npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(), requireFooting, false);
    }

    /**
     * If the feet cell has a collision shape, the feet rise to its top and are never lowered;
     * otherwise, with footing required, they drop onto the top of the block below. Example: a
     * bottom-half shape at y 64 (local top 0.5) with requestedY 64.0 gives max(64.0, 64.5) = 64.5.
     * With footing not required and an empty feet cell, requestedY is returned unchanged.
     */
    @Nullable
    private static Vector3d resolveTerrainPosition(ServerWorld world, double x, double requestedY, double z, boolean requireFooting)
    {
        if (world == null
                || !Double.isFinite(x) || !Double.isFinite(requestedY) || !Double.isFinite(z))
            return null;

        BlockPos feetPos = new BlockPos(
                MathHelper.func_76128_c(x), MathHelper.func_76128_c(requestedY), MathHelper.func_76128_c(z));
        if (!world.func_175723_af().func_177746_a(feetPos) || !world.func_175667_e(feetPos))
            return null;

        BlockState feet = world.func_180495_p(feetPos);
        VoxelShape feetShape = feet.func_196952_d(world, feetPos);
        double resolvedY = requestedY;
        if (!feetShape.func_197766_b())
        {
            // Full cubes other than slabs are refused in the feet cell, so a point inside solid
            // ground gives null rather than being pushed on top.
            Double surfaceY = surfaceTop(world, feetPos, feet, feetShape, false);
            if (surfaceY == null)
                return null;
            resolvedY = Math.max(requestedY, surfaceY);
        }
        else if (requireFooting)
        {
            BlockPos supportPos = feetPos.func_177977_b();
            // The cell below is read only if loaded; otherwise the whole resolution fails.
            if (!world.func_175667_e(supportPos))
                return null;
            BlockState support = world.func_180495_p(supportPos);
            VoxelShape supportShape = support.func_196952_d(world, supportPos);
            // A full cube is allowed here because it is the floor, not space the body occupies.
            Double surfaceY = surfaceTop(world, supportPos, support, supportShape, true);
            // The top must lie between requestedY − 1 and requestedY, with tolerance: requestedY
            // 64.3 over a cube top at 64.0 passes (0.3 drop), while 65.2 over the same top fails
            // (1.2 drop).
            if (surfaceY == null
                    || surfaceY > requestedY + SHAPE_EPSILON
                    || requestedY - surfaceY > 1.0D + SHAPE_EPSILON)
                return null;
            resolvedY = surfaceY;
        }

        return new Vector3d(x, resolvedY, z);
    }

    /**
     * Gives the world Y of a shape's highest point, or null for an empty shape, a state failing
     * the same fluid-state emptiness test hasNoFluid uses, a local top outside (0, 1], or a full
     * cube when not allowed; slab blocks pass even when the fullCube test marks them.
     */
    @Nullable
    private static Double surfaceTop(ServerWorld world, BlockPos pos, BlockState state,
            VoxelShape shape, boolean allowOrdinaryFullCube)
    {
        if (state == null
                || shape == null || shape.func_197766_b() || !state.func_204520_s().func_206888_e())
            return null;
        double localTop = shape.func_197758_c(Direction.Axis.Y);
        if (localTop <= SHAPE_EPSILON || localTop > 1.0D + SHAPE_EPSILON)
            return null;
        boolean fullCube = !VoxelShapes.func_197879_c(shape,
                VoxelShapes.func_197868_b(), IBooleanFunction.field_223236_g_);
        if (fullCube && !allowOrdinaryFullCube && !(state.func_177230_c() instanceof SlabBlock))
            return null;
        // Example: pos y 63 with local top 0.5 returns 63.5.
        return pos.func_177956_o() + localTop;
    }

    /**
     * Searches a box over the footprint from just over one block below requestedY up to requestedY
     * (empty feet cell) or one block above it (partial shape in the feet cell), gathers collision
     * boxes and takes the highest top that four of nine samples rest on. Example: requestedY 64,
     * empty feet, cube at 63: search 62.95 to 64, result 64.0; a bottom slab in the feet cell
     * raises the ceiling to 65 and its top 64.5 wins.
     */
    @Nullable
    private static Vector3d resolveMissionTerrainPosition(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, double x, double requestedY, double z,
            double halfWidth)
    {
        if (world == null
                || !Double.isFinite(x) || !Double.isFinite(requestedY) || !Double.isFinite(z)
                || halfWidth <= 0.0D || !isValidMissionBuildHeight(world, requestedY))
            return null;

        BlockPos feetPos = new BlockPos(
                MathHelper.func_76128_c(x), MathHelper.func_76128_c(requestedY), MathHelper.func_76128_c(z));
        // Uses the full-chunk test from VillageMissionChunkSafety rather than the per-cell loaded
        // test of the plain path.
        if (!world.func_175723_af().func_177746_a(feetPos)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, feetPos))
            return null;

        BlockState feet = world.func_180495_p(feetPos);
        VoxelShape feetShape = feet.func_196952_d(world, feetPos);
        if (!feetShape.func_197766_b())
        {
            // A partial shape in the feet cell is allowed only if it passes the fluid-state test
            // and is not a full cube other than a slab.
            if (!feet.func_204520_s().func_206888_e())
                return null;
            boolean fullCube = !VoxelShapes.func_197879_c(feetShape,
                    VoxelShapes.func_197868_b(), IBooleanFunction.field_223236_g_);
            if (fullCube && !(feet.func_177230_c() instanceof SlabBlock))
                return null;
        }
        double maximumSurfaceY = feetShape.func_197766_b()
                ? requestedY + SHAPE_EPSILON
                : requestedY + 1.0D + SHAPE_EPSILON;
        AxisAlignedBB surfaceSearch = new AxisAlignedBB(
                x - halfWidth, requestedY - 1.0D - SUPPORT_PROBE_DEPTH, z - halfWidth,
                x + halfWidth, maximumSurfaceY, z + halfWidth);
        // The search box must itself be in height range, in full chunks and inside the border
        // before collision shapes are queried.
        if (!isMissionBoxReady(world, surfaceSearch))
            return null;

        List<AxisAlignedBB> supportBoxes = new ArrayList<>();
        // Each collision shape is split into its component boxes, so a shape made of several boxes
        // offers each top separately.
        world.func_226666_b_(npc, surfaceSearch).forEach(shape -> supportBoxes.addAll(shape.func_197756_d()));
        double resolvedY = highestStableFootprintSurface(supportBoxes, x, z, halfWidth,
                requestedY - 1.0D - SHAPE_EPSILON,
                maximumSurfaceY);
        // NaN means no top in range had stable support.
        if (!Double.isFinite(resolvedY))
            return null;
        // The chosen top is checked against build height again, since it can lie up to one block
        // above the request.
        return isValidMissionBuildHeight(world, resolvedY) ? new Vector3d(x, resolvedY, z) : null;
    }

    /**
     * Same selection over one shape's boxes in block-local coordinates, with tops limited to about
     * 0 to 1; empty shapes or bad inputs give NaN.
     */
    static double missionFootprintSurfaceY(VoxelShape shape, double localX, double localZ,
            double halfWidth)
    {
        if (shape == null || shape.func_197766_b()
                || !Double.isFinite(localX) || !Double.isFinite(localZ)
                || !Double.isFinite(halfWidth) || halfWidth <= 0.0D)
            return Double.NaN;
        return highestStableFootprintSurface(shape.func_197756_d(), localX, localZ,
                halfWidth, SHAPE_EPSILON, 1.0D + SHAPE_EPSILON);
    }

    /**
     * A box is a candidate only if its top is in range and it overlaps the inset footprint square
     * by more than epsilon on both axes; a candidate replaces the pick only if it is higher and at
     * least four samples rest at its height. The result is thus the highest qualifying top
     * whatever the list order, or NaN if none.
     */
    private static double highestStableFootprintSurface(List<AxisAlignedBB> boxes,
            double centerX, double centerZ, double halfWidth, double minimumY,
            double maximumY)
    {
        if (boxes == null || boxes.isEmpty())
            return Double.NaN;
        // Example: halfWidth 0.3 gives radius 0.26, so at center X 10.5 the footprint spans 10.24
        // to 10.76.
        double sampleRadius = Math.max(0.0D, halfWidth - SUPPORT_PROBE_INSET);
        double footprintMinX = centerX - sampleRadius;
        double footprintMaxX = centerX + sampleRadius;
        double footprintMinZ = centerZ - sampleRadius;
        double footprintMaxZ = centerZ + sampleRadius;
        double selected = Double.NaN;
        for (AxisAlignedBB box : boxes)
        {
            double surfaceY = box.field_72337_e;
            if (surfaceY < minimumY - SHAPE_EPSILON
                    || surfaceY > maximumY + SHAPE_EPSILON
                    || box.field_72336_d <= footprintMinX + SHAPE_EPSILON
                    || box.field_72340_a >= footprintMaxX - SHAPE_EPSILON
                    || box.field_72334_f <= footprintMinZ + SHAPE_EPSILON
                    || box.field_72339_c >= footprintMaxZ - SHAPE_EPSILON)
                continue;
            // Tops not above the current pick cannot improve it, so their sample count is skipped.
            if (Double.isFinite(selected) && surfaceY <= selected + SHAPE_EPSILON)
                continue;
            // Samples are counted against every box with that top, so two adjacent boxes at the
            // same height support the NPC together.
            if (supportedFootprintSamples(boxes, centerX, centerZ, halfWidth, surfaceY) >= MIN_STABLE_SUPPORT_SAMPLES)
                selected = surfaceY;
        }
        return selected;
    }

    /**
     * Works on one shape's boxes; an empty shape or non-finite or non-positive input counts 0.
     */
    static int supportedFootprintSamples(VoxelShape shape, double localX, double localZ,
            double halfWidth, double localSurfaceY)
    {
        if (shape == null || shape.func_197766_b()
                || !Double.isFinite(localX) || !Double.isFinite(localZ)
                || !Double.isFinite(halfWidth) || !Double.isFinite(localSurfaceY)
                || halfWidth <= 0.0D)
            return 0;
        List<AxisAlignedBB> boxes = shape.func_197756_d();
        return supportedFootprintSamples(boxes, localX, localZ, halfWidth, localSurfaceY);
    }

    /**
     * Counts the nine grid points at −r, 0 and +r on each axis (r = halfWidth − inset, not below
     * zero) covered by a box whose top equals localSurfaceY; when halfWidth is at most the inset
     * all nine points coincide, so the count is 0 or 9.
     */
    private static int supportedFootprintSamples(List<AxisAlignedBB> boxes, double localX,
            double localZ, double halfWidth, double localSurfaceY)
    {
        double sampleRadius = Math.max(0.0D, halfWidth - SUPPORT_PROBE_INSET);
        int supported = 0;
        for (double xFactor : SUPPORT_SAMPLE_FACTORS)
        {
            double sampleX = localX + xFactor * sampleRadius;
            for (double zFactor : SUPPORT_SAMPLE_FACTORS)
            {
                double sampleZ = localZ + zFactor * sampleRadius;
                if (supportsSample(boxes, sampleX, sampleZ, localSurfaceY))
                    supported++;
            }
        }
        return supported;
    }

    /**
     * A point is supported only when one box both has a matching top within epsilon and contains
     * the point on X and Z, edges included.
     */
    private static boolean supportsSample(List<AxisAlignedBB> boxes, double sampleX, double sampleZ, double surfaceY)
    {
        for (AxisAlignedBB box : boxes)
        {
            if (Math.abs(box.field_72337_e - surfaceY) <= SHAPE_EPSILON
                    && sampleX >= box.field_72340_a - SHAPE_EPSILON
                    && sampleX <= box.field_72336_d + SHAPE_EPSILON
                    && sampleZ >= box.field_72339_c - SHAPE_EPSILON
                    && sampleZ <= box.field_72334_f + SHAPE_EPSILON)
                return true;
        }
        return false;
    }

    /**
     * Box bottom must be in [0, world.func_217301_I()), its top at most epsilon above that bound,
     * full chunks present for the box widened by one block on X and Z, and every cell from the
     * probe depth below the feet to the top inside the border; unlike isBoxLoadedAndInsideBorder
     * it makes no per-cell func_175667_e call.
     */
    private static boolean isMissionBoxReady(ServerWorld world, AxisAlignedBB box)
    {
        if (world == null || box == null
                || !isValidMissionBuildHeight(world, box.field_72338_b)
                || box.field_72337_e > world.func_217301_I() + SHAPE_EPSILON
                || !VillageMissionChunkSafety.areFullChunksAvailable(world, box.func_72314_b(1.0D, 0.0D, 1.0D)))
            return false;
        // Edges are pulled in before flooring: X from 10.2 to 10.8 scans column 10 only, and feet
        // at 64.0 with top 65.95 scan Y 63 to 65.
        int minX = MathHelper.func_76128_c(box.field_72340_a + SHAPE_EPSILON);
        int maxX = MathHelper.func_76128_c(box.field_72336_d - SHAPE_EPSILON);
        int minY = MathHelper.func_76128_c(box.field_72338_b - SUPPORT_PROBE_DEPTH);
        int maxY = MathHelper.func_76128_c(box.field_72337_e - SHAPE_EPSILON);
        int minZ = MathHelper.func_76128_c(box.field_72339_c + SHAPE_EPSILON);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f - SHAPE_EPSILON);
        BlockPos.Mutable mutable = new BlockPos.Mutable();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                {
                    mutable.func_181079_c(x, y, z);
                    if (!world.func_175723_af().func_177746_a(mutable))
                        return false;
                }
        return true;
    }

    /**
     * A top lying exactly at the upper bound fails here, so isMissionBoxReady applies this only to
     * the box bottom and tests the top against the bound with tolerance.
     */
    private static boolean isValidMissionBuildHeight(ServerWorld world, double y)
    {
        return world != null && Double.isFinite(y)
                && y >= 0.0D && y < world.func_217301_I();
    }

    /**
     * Requires at least four of nine inset footprint samples to rest on a
     * collision box whose top matches the body's lower face.
     */
    private static boolean hasStableMissionBlockSupport(ServerWorld world,
            @Nullable Entity entity, AxisAlignedBB box)
    {
        // An empty set of probe boxes fails at once, before any sampling.
        List<AxisAlignedBB> supportBoxes = new ArrayList<>();
        world.func_226666_b_(entity, supportProbe(box)).forEach(shape -> supportBoxes.addAll(shape.func_197756_d()));
        if (supportBoxes.isEmpty())
            return false;

        // Radii come from the box's own extents, so a non-square box gets a matching rectangular
        // grid; a 0.6-wide box gives 0.26 on each axis.
        double sampleRadiusX = Math.max(0.0D,
                ((box.field_72336_d - box.field_72340_a) * 0.5D) - SUPPORT_PROBE_INSET);
        double sampleRadiusZ = Math.max(0.0D,
                ((box.field_72334_f - box.field_72339_c) * 0.5D) - SUPPORT_PROBE_INSET);
        double centerX = (box.field_72340_a + box.field_72336_d) * 0.5D;
        double centerZ = (box.field_72339_c + box.field_72334_f) * 0.5D;
        int supported = 0;
        for (double xFactor : SUPPORT_SAMPLE_FACTORS)
        {
            double sampleX = centerX + xFactor * sampleRadiusX;
            for (double zFactor : SUPPORT_SAMPLE_FACTORS)
            {
                double sampleZ = centerZ + zFactor * sampleRadiusZ;
                // Only tops level with the feet count: with feet at 64.0, a top at 63.97 lies
                // inside the 0.05 probe but supports no sample.
                if (supportsSample(supportBoxes, sampleX, sampleZ, box.field_72338_b))
                    supported++;
            }
        }
        return supported >= MIN_STABLE_SUPPORT_SAMPLES;
    }

    /**
     * Asks vanilla's {@code WalkNodeProcessor} for the node type at the body's
     * horizontal center and accepts it only if it is walkable ground and the NPC
     * gives it a non-negative path priority.
     */
    private static boolean hasValidGroundNavigationNode(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, AxisAlignedBB box)
    {
        // The feet are rounded up after subtracting epsilon: feet at 64.0 give node y 64, feet on
        // a slab top at 64.5 give 65.
        int navigationY = MathHelper.func_76143_f(box.field_72338_b - SHAPE_EPSILON);
        double centerX = (box.field_72340_a + box.field_72336_d) * 0.5D;
        double centerZ = (box.field_72339_c + box.field_72334_f) * 0.5D;
        // Building a BlockPos from the doubles floors the center coordinates.
        BlockPos position = new BlockPos(centerX, navigationY, centerZ);
        if (!VillageMissionChunkSafety.isFullChunkAvailable(world, position))
            return false;

        PathNodeType type = new WalkNodeProcessor().func_186330_a(world,
                position.func_177958_n(), position.func_177956_o(), position.func_177952_p());
        // The node type at that cell is judged together with the NPC's priority for it.
        return missionNavigationNodeValid(type, npc.func_184643_a(type));
    }

    /**
     * Rejects null, OPEN, BLOCKED, FENCE, WATER and LAVA, and any type the NPC gives a negative
     * priority; every other type passes.
     */
    static boolean missionNavigationNodeValid(PathNodeType type, float priority)
    {
        return type != null
                && type != PathNodeType.OPEN
                && type != PathNodeType.BLOCKED
                && type != PathNodeType.FENCE
                && type != PathNodeType.WATER
                && type != PathNodeType.LAVA
                && priority >= 0.0F;
    }

    /**
     * For each of the four directions in order and each Y offset 0, +1, −1, resolves a standing
     * spot one block from the center and accepts the first whose feet are within one block of the
     * spawn feet and that passes isValidMissionEgressCandidate; at most twelve tries, false if
     * none passes.
     */
    private static boolean hasValidMissionCardinalEgress(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, AxisAlignedBB spawnBox,
            boolean checkEntityCollisions)
    {
        double centerX = (spawnBox.field_72340_a + spawnBox.field_72336_d) * 0.5D;
        double centerZ = (spawnBox.field_72339_c + spawnBox.field_72334_f) * 0.5D;
        // The larger horizontal extent sets the half width, kept no smaller than the inset.
        double halfWidth = Math.max(SUPPORT_PROBE_INSET,
                Math.max(spawnBox.field_72336_d - spawnBox.field_72340_a,
                        spawnBox.field_72334_f - spawnBox.field_72339_c) * 0.5D);
        for (Direction direction : MISSION_EGRESS_DIRECTIONS)
        {
            double targetX = centerX + direction.func_82601_c();
            double targetZ = centerZ + direction.func_82599_e();
            for (int yOffset : MISSION_EGRESS_Y_OFFSETS)
            {
                Vector3d standing = resolveMissionTerrainPosition(world, npc, targetX,
                        spawnBox.field_72338_b + yOffset, targetZ, halfWidth);
                // Resolution can land up to one block above its request, so the +1 try could end
                // two blocks up; this bound drops such spots.
                if (standing == null || Math.abs(standing.field_72448_b - spawnBox.field_72338_b) > 1.0D + SHAPE_EPSILON)
                    continue;
                // The candidate is the spawn box moved one block sideways, same size, with its
                // bottom at the resolved feet.
                AxisAlignedBB destination = missionEgressBounds(spawnBox, direction, standing.field_72448_b);
                if (destination != null && isValidMissionEgressCandidate(world, npc, spawnBox,
                        destination, checkEntityCollisions))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks the destination like a spawn spot, minus its own egress, so the search does not
     * recurse, and also checks the swept box built from both boxes after raising each to the
     * higher feet height. Example: feet at 64 moving to 65 lift the start box by one before
     * combining.
     */
    private static boolean isValidMissionEgressCandidate(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, AxisAlignedBB spawnBox,
            AxisAlignedBB destination, boolean checkEntityCollisions)
    {
        double transitY = Math.max(spawnBox.field_72338_b, destination.field_72338_b);
        AxisAlignedBB transitStart = spawnBox.func_72317_d(0.0D, transitY - spawnBox.field_72338_b, 0.0D);
        AxisAlignedBB transitEnd = destination.func_72317_d(0.0D, transitY - destination.field_72338_b, 0.0D);
        AxisAlignedBB swept = transitStart.func_111270_a(transitEnd);
        // Readiness, fluid, block collisions, support and navigation come first; entity checks on
        // both boxes run only when requested.
        return isMissionBoxReady(world, destination)
                && isMissionBoxReady(world, swept)
                && hasNoFluid(world, destination)
                && hasNoFluid(world, supportProbe(destination))
                && hasNoFluid(world, swept)
                && hasNoBlockCollisions(world, npc, destination)
                && hasNoBlockCollisions(world, npc, swept)
                && hasStableMissionBlockSupport(world, npc, destination)
                && hasValidGroundNavigationNode(world, npc, destination)
                && (!checkEntityCollisions
                || (world.func_226665_a__(npc, destination)
                && world.func_226665_a__(npc, swept)));
    }

    /**
     * Checks a single cardinal step between two adjacent blocks (at most one
     * block of height difference). The NPC's position is restored afterwards.
     */
    static boolean isMissionCardinalTransitionValid(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, BlockPos from, BlockPos to)
    {
        // Exactly one step along X or Z with at most one block of height change; diagonals,
        // staying in place and null inputs fail.
        if (world == null || npc == null || from == null || to == null
                || (Math.abs(from.func_177958_n() - to.func_177958_n())
                + Math.abs(from.func_177952_p() - to.func_177952_p())) != 1
                || Math.abs(from.func_177956_o() - to.func_177956_o()) > 1)
            return false;

        Vector3d fromStanding = resolveMissionStandingPosition(world, npc, from);
        Vector3d toStanding = resolveMissionStandingPosition(world, npc, to);
        // Resolved tops can differ from block Y, so the one-block limit is checked again on the
        // resolved heights.
        if (fromStanding == null || toStanding == null
                || Math.abs(fromStanding.field_72448_b - toStanding.field_72448_b) > 1.0D + SHAPE_EPSILON)
            return false;

        // The position is saved here and restored in finally, even if a check throws.
        double originalX = npc.func_226277_ct_();
        double originalY = npc.func_226278_cu_();
        double originalZ = npc.func_226281_cx_();
        try
        {
            // The NPC is moved to each end only to read its bounding box there.
            npc.func_70107_b(fromStanding.field_72450_a, fromStanding.field_72448_b, fromStanding.field_72449_c);
            AxisAlignedBB fromBounds = npc.func_174813_aQ();
            npc.func_70107_b(toStanding.field_72450_a, toStanding.field_72448_b, toStanding.field_72449_c);
            AxisAlignedBB toBounds = npc.func_174813_aQ();
            // Entity collisions are not checked for this step.
            return isValidMissionEgressCandidate(world, npc, fromBounds, toBounds, false);
        }
        finally
        {
            npc.func_70107_b(originalX, originalY, originalZ);
        }
    }

    @Nullable
    static AxisAlignedBB missionEgressBounds(AxisAlignedBB spawnBox,
            Direction direction, double standingY)
    {
        // Null, non-finite or vertical inputs give null.
        if (spawnBox == null || direction == null || !Double.isFinite(standingY)
                || direction == Direction.UP || direction == Direction.DOWN)
            return null;
        // Example: bottom 64.0, EAST and standingY 65.0 shift the box by (+1, +1, 0).
        return spawnBox.func_72317_d(direction.func_82601_c(),
                standingY - spawnBox.field_72338_b, direction.func_82599_e());
    }

    /** Every block cell of the box, plus the probe depth below it, must be inside the border and loaded. */
    private static boolean isBoxLoadedAndInsideBorder(ServerWorld world, AxisAlignedBB box)
    {
        if (world == null || box == null)
            return false;
        // Same cell range as isMissionBoxReady, including the cell under the feet through the
        // probe depth.
        int minX = MathHelper.func_76128_c(box.field_72340_a + SHAPE_EPSILON);
        int maxX = MathHelper.func_76128_c(box.field_72336_d - SHAPE_EPSILON);
        int minY = MathHelper.func_76128_c(box.field_72338_b - SUPPORT_PROBE_DEPTH);
        int maxY = MathHelper.func_76128_c(box.field_72337_e - SHAPE_EPSILON);
        int minZ = MathHelper.func_76128_c(box.field_72339_c + SHAPE_EPSILON);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f - SHAPE_EPSILON);
        BlockPos.Mutable mutable = new BlockPos.Mutable();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                {
                    mutable.func_181079_c(x, y, z);
                    // Every cell must also pass func_175667_e; no build-height limit applies here.
                    if (!world.func_175723_af().func_177746_a(mutable) || !world.func_175667_e(mutable))
                        return false;
                }
        return true;
    }

    /**
     * Scans only cells the box occupies, since the bottom edge is pulled in rather than extended;
     * feet at 64.0 scan from Y 64, so callers pass supportProbe separately to reach Y 63. Any cell
     * failing the fluid-state emptiness test fails the box.
     */
    private static boolean hasNoFluid(ServerWorld world, AxisAlignedBB box)
    {
        int minX = MathHelper.func_76128_c(box.field_72340_a + SHAPE_EPSILON);
        int maxX = MathHelper.func_76128_c(box.field_72336_d - SHAPE_EPSILON);
        int minY = MathHelper.func_76128_c(box.field_72338_b + SHAPE_EPSILON);
        int maxY = MathHelper.func_76128_c(box.field_72337_e - SHAPE_EPSILON);
        int minZ = MathHelper.func_76128_c(box.field_72339_c + SHAPE_EPSILON);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f - SHAPE_EPSILON);

        BlockPos.Mutable mutable = new BlockPos.Mutable();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                {
                    mutable.func_181079_c(x, y, z);
                    if (!world.func_204610_c(mutable).func_206888_e())
                        return false;
                }
        return true;
    }

    /**
     * True when every collision shape returned for the box is empty; the entity argument may be
     * null.
     */
    private static boolean hasNoBlockCollisions(ServerWorld world,
            @Nullable Entity entity, AxisAlignedBB box)
    {
        return world.func_226666_b_(entity, box).allMatch(VoxelShape::func_197766_b);
    }

    /**
     * One non-empty collision shape touching the probe is enough; unlike
     * hasStableMissionBlockSupport, neither its height nor its size is checked.
     */
    private static boolean hasBlockSupport(ServerWorld world,
            @Nullable Entity entity, AxisAlignedBB box)
    {
        return world.func_226666_b_(entity, supportProbe(box)).anyMatch(shape -> !shape.func_197766_b());
    }

    /**
     * A slab 0.05 tall directly below the feet, inset 0.04 per side; a 0.6-wide box gives a
     * 0.52-wide probe whose top equals the feet height.
     */
    private static AxisAlignedBB supportProbe(AxisAlignedBB box)
    {
        return new AxisAlignedBB(
                box.field_72340_a + SUPPORT_PROBE_INSET,
                box.field_72338_b - SUPPORT_PROBE_DEPTH,
                box.field_72339_c + SUPPORT_PROBE_INSET,
                box.field_72336_d - SUPPORT_PROBE_INSET,
                box.field_72338_b,
                box.field_72334_f - SUPPORT_PROBE_INSET);
    }
}
