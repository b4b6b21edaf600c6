package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.DoorBlock;
import net.minecraft.block.FenceBlock;
import net.minecraft.block.FenceGateBlock;
import net.minecraft.block.LeavesBlock;
import net.minecraft.block.TrapDoorBlock;
import net.minecraft.block.WallBlock;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.server.ServerWorld;

/**
 * Finds floor positions around a center where story actors can be placed:
 * standable ground with solid support, not in a doorway, spaced apart from
 * earlier placements and, when a walk map is present, reachable on foot.
 */
public final class StoryActorPlacement {

    private StoryActorPlacement() {
    }

    /** Vertical window searched for a floor on the later passes. */
    public static final int VERTICAL_SCAN = 10;
    /** Optional listener that receives every reported placement problem. */
    @Nullable
    public static volatile Consumer<String> diagnostics;
    /**
     * Caps the walk-map radius. The focus may be at most this minus maxRadius blocks from the
     * search centre.
     */
    public static final int MAX_REACH_RADIUS = 56;
    /**
     * Node budget passed to the walk-map build.
     */
    public static final int MAX_REACH_NODES = 40000;
    public static final double SAME_SPACE_SLACK = 6.0;

    public static void report(String problem) {
        IceeramenMod.LOGGER.warn("Story placement: {}", problem);
        // The volatile field is read once, so a listener cleared concurrently cannot be null at
        // the call.
        Consumer<String> listener = diagnostics;
        if (listener != null) {
            listener.accept(problem);
        }
    }

    /**
     * Whether the mob's own navigator finds a path to the target. The mob is
     * treated as on the ground while the path is computed. A complete path
     * counts; otherwise the path's last node must lie within the given
     * distance of the target.
     */
    public static boolean mobCanReach(MobEntity mob, Entity target, double within) {
        // Mobs and targets in different worlds never count as reachable.
        if (mob == null || target == null || mob.field_70170_p != target.field_70170_p) return false;
        boolean wasOnGround = mob.func_233570_aj_();
        // The on-ground flag is forced only for the path query and is restored in finally, even if
        // pathing throws.
        mob.func_230245_c_(true);
        Path path;
        try {
            path = mob.func_70661_as().func_75494_a(target, 0);
        } finally {
            mob.func_230245_c_(wasOnGround);
        }
        if (path == null) return false;
        if (path.func_224771_h()) return true;
        PathPoint end = path.func_75870_c();
        if (end == null) return false;
        // Path nodes are block corners, so 0.5 centres x and z. Example: end (10, 64, 20) and
        // target (10.5, 64, 23.5) give 3² = 9, which is within 3.
        double dx = end.field_75839_a + 0.5 - target.func_226277_ct_();
        double dy = end.field_75837_b - target.func_226278_cu_();
        double dz = end.field_75838_c + 0.5 - target.func_226281_cx_();
        return dx * dx + dy * dy + dz * dz <= within * within;
    }

    /** Parameters of a placement search, including the positions already taken. */
    public static final class Search {

        /**
         * At radius 0 a single sample is taken at the centre column.
         */
        public int minRadius;
        public int maxRadius = 8;
        /**
         * A spacing of 0 puts no limit on distance from taken positions.
         */
        public double spacing;
        public final List<BlockPos> taken = new ArrayList<>();

        /** A point nobody may be placed within `avoidRadius` of, whatever the spacing. */
        @Nullable
        public Vector3d avoid;
        /**
         * Zero disables the avoid point even when one is set.
         */
        public double avoidRadius;
        @Nullable
        public StoryWalkMap reach;
        /** Whether placements should be indoors (true) or outdoors (false); null for no preference. */
        @Nullable
        public Boolean indoors;
        /** First-pass acceptance: walk <= ratio × straight + SAME_SPACE_SLACK blocks. */
        public double sameSpaceRatio = 1.6;
        /**
         * Zero or less means no walk limit.
         */
        public double maxWalk;

        /** Try between these radii only. */
        public Search radius(int min, int max) {
            this.minRadius = min;
            this.maxRadius = max;
            return this;
        }

        /** Adopt an already computed walk map. */
        public Search withReach(@Nullable StoryWalkMap map) {
            this.reach = map;
            // Passing null also clears the indoor/outdoor preference.
            this.indoors = map == null ? null : map.originIndoors;
            return this;
        }

        /**
         * Builds a walk map from the player's position so that only positions the
         * player can walk to are accepted. Leaves the search unchanged when the
         * area is too far away or no map can be built.
         */
        public Search reachFrom(ServerWorld level, Entity focus, BlockPos likeMe) {
            return reachFrom(level, focus, likeMe, null);
        }

        /**
         * @param spaceOf the position whose indoor/outdoor space placements should
         *                share; null uses the walk map's origin.
         */
        public Search reachFrom(ServerWorld level, Entity focus, BlockPos likeMe,
                                @Nullable BlockPos spaceOf) {
            if (level == null || focus == null || likeMe == null
                    || focus.field_70170_p != level) return this;
            double apart = Math.sqrt(focus.func_233580_cy_().func_177951_i(likeMe));
            // Example: apart 20 and maxRadius 8 give a radius of ceil(20) + 8 + 8 = 36, clamped to
            // 16..56. An apart value above 48 leaves the search unchanged.
            if (apart > MAX_REACH_RADIUS - maxRadius) return this;
            int radius = MathHelper.func_76125_a(
                    MathHelper.func_76143_f(apart) + maxRadius + 8, 16, MAX_REACH_RADIUS);
            StoryWalkMap map = StoryWalkMap.build(level, focus.func_233580_cy_(), radius, MAX_REACH_NODES);
            if (map == null) {
                return this;
            }
            this.reach = map;
            // Indoors means the block above spaceOf has no sky access.
            this.indoors = spaceOf == null
                    ? map.originIndoors
                    : !level.func_226660_f_(spaceOf.func_177984_a());
            return this;
        }
    }

    /**
     * Find a floor within minRadius..maxRadius of center that accept approves
     * and that keeps its distance from taken positions, or null.
     */
    @Nullable
    public static BlockPos find(ServerWorld level, BlockPos center, Search search,
                                 Random random, Predicate<BlockPos> accept) {
        // With a walk map, only the reachable search runs; the plain passes are skipped.
        if (search.reach != null) {
            return findReachable(level, center, search, random, accept);
        }
        // Pass 0 scans ±3 blocks, later passes the full vertical window; the
        // first two passes enforce sky access or the indoor/outdoor preference,
        // the last pass takes any space.
        for (int pass = 0; pass < 3; pass++) {
            boolean exposeToSky = pass < 2;
            int maxDy = pass == 0 ? 3 : VERTICAL_SCAN;
            // Radii step by 1 up to 6, then by 2. For min 0 and max 9 that is 0 to 6, then 8; the
            // odd maximum 9 is never tried.
            for (int radius = search.minRadius; radius <= search.maxRadius; radius += radius < 6 ? 1 : 2) {
                // Roughly one sample per 1.5 blocks of circumference, never fewer than 8. Radius 8
                // gives ceil(33.5) = 34.
                int samples = radius == 0 ? 1 : Math.max(8,
                        MathHelper.func_76143_f(2 * Math.PI * radius / 1.5));
                // The random starting angle spreads repeated searches across different bearings.
                double start = random.nextDouble() * Math.PI * 2.0;
                for (int i = 0; i < samples; i++) {
                    double angle = start + i * (Math.PI * 2.0 / samples);
                    int x = center.func_177958_n() + MathHelper.func_76128_c(Math.cos(angle) * radius + 0.5);
                    int z = center.func_177952_p() + MathHelper.func_76128_c(Math.sin(angle) * radius + 0.5);
                    // Spacing is tested on the column centre before any floor scan and uses x and
                    // z only, so height differences never separate placements.
                    if (!farEnough(search, x + 0.5, z + 0.5)) continue;
                    BlockPos floor = search.indoors == null
                            ? floorNear(level, x, center.func_177956_o(), z, exposeToSky, maxDy)
                            : floorNear(level, x, center.func_177956_o(), z, maxDy,
                            feet -> !exposeToSky || search.indoors != level.func_226660_f_(feet.func_177984_a()));
                    if (floor != null && accept.test(floor)) {
                        // The accepted floor is added to the Search, so later finds with the same
                        // Search keep their distance from it.
                        search.taken.add(floor);
                        return floor;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ring search restricted to floors on the walk map, honouring the maximum
     * walk, the indoor/outdoor preference and, on the first pass, the
     * same-space ratio.
     */
    @Nullable
    private static BlockPos findReachable(ServerWorld level, BlockPos center, Search search, Random rng, Predicate<BlockPos> accept) {
        StoryWalkMap reach = search.reach;
        for (int pass = 0; pass < 3; pass++) {
            final int which = pass;
            int maxDy = pass == 0 ? 3 : VERTICAL_SCAN;
            Predicate<BlockPos> rule = feet -> {
                double walk = reach.walkBlocks(feet);
                // A negative walk means the floor is not on the walk map.
                if (walk < 0.0) return false;
                if (search.maxWalk > 0.0 && walk > search.maxWalk) return false;
                // Indoor/outdoor preference applies on the first two passes only.
                if (which < 2 && search.indoors != null
                        && search.indoors == level.func_226660_f_(feet.func_177984_a())) return false;
                // First pass: the walk must not be much longer than the straight
                // distance, so the floor lies in the same space as the origin.
                if (which == 0) {
                    double straight = Math.sqrt(feet.func_177951_i(reach.origin));
                    if (walk > straight * search.sameSpaceRatio + SAME_SPACE_SLACK) return false;
                }
                return true;
            };
            for (int radius = search.minRadius; radius <= search.maxRadius; radius += radius < 6 ? 1 : 2) {
                int samples = radius == 0 ? 1 : Math.max(8,
                        MathHelper.func_76143_f(2 * Math.PI * radius / 1.5));
                double start = rng.nextDouble() * Math.PI * 2.0;
                for (int i = 0; i < samples; i++) {
                    double angle = start + i * (Math.PI * 2.0 / samples);
                    int x = center.func_177958_n() + MathHelper.func_76128_c(Math.cos(angle) * radius + 0.5);
                    int z = center.func_177952_p() + MathHelper.func_76128_c(Math.sin(angle) * radius + 0.5);
                    if (!farEnough(search, x + 0.5, z + 0.5)) continue;
                    BlockPos floor = floorNear(level, x, center.func_177956_o(), z, maxDy, rule);
                    if (floor != null && accept.test(floor)) {
                        search.taken.add(floor);
                        return floor;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A standable floor with good support that is not a doorway. Walks out from
     * `y` alternating down and up to maxDy, so the nearest floor wins.
     */
    @Nullable
    public static BlockPos floorNear(ServerWorld level, int x, int y, int z, int maxDy, Predicate<BlockPos> rule) {
        // maxDy 3 gives 7 probes, from dy = -3 to +3.
        for (int step = 0; step <= maxDy * 2; step++) {
            // Offsets 0, -1, +1, -2, +2 … out to ±maxDy.
            int dy = ((step + 1) / 2) * (step % 2 == 0 ? -1 : 1);
            // y is clamped to 1..254, so near those limits several steps probe the same block.
            BlockPos feet = new BlockPos(x, MathHelper.func_76125_a(y + dy, 1, 254), z);
            if (ShinobiNpcSpawnSafety.canStandAt(level, feet)
                    && goodSupport(level.func_180495_p(feet.func_177977_b()))
                    && !isDoorway(level, feet) && rule.test(feet)) return feet;
        }
        return null;
    }

    /** Same floor walk, optionally requiring sky access above the position. */
    @Nullable
    public static BlockPos floorNear(ServerWorld level, int x, int y, int z, boolean exposed, int maxDy) {
        for (int step = 0; step <= maxDy * 2; step++) {
            int dy = ((step + 1) / 2) * (step % 2 == 0 ? -1 : 1);
            BlockPos feet = new BlockPos(x, MathHelper.func_76125_a(y + dy, 1, 254), z);
            if (ShinobiNpcSpawnSafety.canStandAt(level, feet)
                    && goodSupport(level.func_180495_p(feet.func_177977_b()))
                    && !isDoorway(level, feet)
                    && (!exposed || level.func_226660_f_(feet.func_177984_a()))) return feet;
        }
        return null;
    }

    /** A door, trapdoor or fence gate at feet or head height. */
    public static boolean isDoorway(IBlockReader level, BlockPos feet) {
        // Both the feet block and the head block are checked.
        return isDoorwayBlock(level.func_180495_p(feet))
                || isDoorwayBlock(level.func_180495_p(feet.func_177984_a()));
    }

    public static boolean isDoorwayBlock(BlockState state) {
        Block block = state.func_177230_c();
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock;
    }

    /** Leaves, fences, fence gates and walls are not accepted as support. */
    public static boolean goodSupport(BlockState below) {
        // Fence gates are rejected as support as well as being doorways.
        return !(below.func_177230_c() instanceof LeavesBlock)
                && !(below.func_177230_c() instanceof FenceBlock)
                && !(below.func_177230_c() instanceof FenceGateBlock)
                && !(below.func_177230_c() instanceof WallBlock);
    }

    private static boolean farEnough(Search search, double px, double pz) {
        if (search.avoid != null) {
            double adx = px - search.avoid.field_72450_a;
            double adz = pz - search.avoid.field_72449_c;
            // Only horizontal distance counts for the avoid point.
            if (adx * adx + adz * adz < search.avoidRadius * search.avoidRadius) return false;
        }
        for (BlockPos other : search.taken) {
            double dx = px - (other.func_177958_n() + 0.5);
            double dz = pz - (other.func_177952_p() + 0.5);
            if (dx * dx + dz * dz < search.spacing * search.spacing) return false;
        }
        return true;
    }

}
