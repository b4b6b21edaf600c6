package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
    /**
     * Heights alternate outward from the start, up before down, so nearer levels are tried first,
     * out to ±4.
     */
    private static final int[] NATURAL_HAZARD_RECOVERY_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4};
    private static final int[] DERIVED_MISSION_SEED_Y_OFFSETS = {0, 1, -1};
    /**
     * Access-ordered LinkedHashMap used as an LRU cache that holds at most 512 entries. get()
     * reorders entries, so reads must hold the map's lock as well as writes.
     */
    private static final Map<String, BlockPos> SAFE_POSITION_CACHE = new LinkedHashMap<String, BlockPos>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BlockPos> eldest) {
            return size() > 512;
        }
    };
    /**
     * Same LRU shape as the safe-position cache. Keys include a one-second time bucket, so keys
     * from past seconds are never read again and leave only by eviction past 512.
     */
    private static final Map<String, List<BlockPos>> DERIVED_MISSION_POSITION_CACHE = new LinkedHashMap<String, List<BlockPos>>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<BlockPos>> eldest) {
            return size() > 512;
        }
    };

    private static int compareMissionPositionByResolvedLayer(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos left, BlockPos right,
            BlockPos preferred, double intendedStandingY) {
        Vector3d leftStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, left);
        Vector3d rightStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, right);
        // An unresolvable position falls back to its block y so it can still be ordered.
        double leftY = leftStanding == null ? left.func_177956_o() : leftStanding.field_72448_b;
        double rightY = rightStanding == null ? right.func_177956_o() : rightStanding.field_72448_b;
        return compareMissionCandidateOrder(left, leftY, right, rightY, preferred, intendedStandingY);
    }

    static int compareMissionCandidateOrder(BlockPos left, double leftStandingY,
            BlockPos right, double rightStandingY, BlockPos preferred, double intendedStandingY) {
        // Ranking uses closeness to the intended standing height, not the block's own y. For
        // example, standing at 64.5 against an intended 64 beats standing at 63.0.
        int layerComparison = Double.compare(
                Math.abs(leftStandingY - intendedStandingY),
                Math.abs(rightStandingY - intendedStandingY));
        return layerComparison != 0
                ? layerComparison : compareMissionHorizontalTie(left, right, preferred);
    }

    /**
     * Breaking ties by x, z, then y keeps sorting independent of input order.
     */
    private static int compareMissionHorizontalTie(BlockPos left, BlockPos right, BlockPos preferred) {
        long leftDistance = horizontalDistanceSq(left, preferred);
        long rightDistance = horizontalDistanceSq(right, preferred);
        if (leftDistance != rightDistance) {
            return Long.compare(leftDistance, rightDistance);
        }
        if (left.func_177958_n() != right.func_177958_n()) {
            return Integer.compare(left.func_177958_n(), right.func_177958_n());
        }
        if (left.func_177952_p() != right.func_177952_p()) {
            return Integer.compare(left.func_177952_p(), right.func_177952_p());
        }
        return Integer.compare(left.func_177956_o(), right.func_177956_o());
    }

    private static double resolvedMissionStandingY(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position, BlockPos anchor) {
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, position);
        return resolved == null ? anchor.func_177956_o() : resolved.field_72448_b;
    }

    /**
     * The identity hash keeps distinct world instances apart even when they share a dimension key.
     * Probe size is rounded to thousandths, e.g. a width of 0.6F becomes 600, so float noise does
     * not split keys.
     */
    private static String strictMissionTerrainSearchKey(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, int radius, String searchIdentity) {
        return System.identityHashCode(world) + ":"
                + world.func_234923_W_().func_240901_a_() + ":"
                + normalizedMissionText(searchIdentity) + ":"
                + radius + ":"
                + probe.getTemplateId() + ":"
                + Math.round(probe.func_213311_cf() * 1000.0F) + "x"
                + Math.round(probe.func_213302_cg() * 1000.0F);
    }

    private static String missionTerrainSearchIdentity(MissionActorSpawnRequest request, String stage) {
        return missionTerrainActorSearchIdentity(request)
                + ":" + normalizedMissionText(stage);
    }

    /**
     * materializationGeneration gives each new generation of the same actor its own search key.
     */
    private static String missionTerrainActorSearchIdentity(MissionActorSpawnRequest request) {
        return request.missionInstanceId
                + ":" + request.objectiveId
                + ":" + request.actorKey
                + ":" + request.materializationGeneration;
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, int horizontalRadius,
            int maximumVerticalDelta, int searchLimit, Predicate<BlockPos> seedable,
            Predicate<BlockPos> usable) {
        List<BlockPos> reachable = new ArrayList<>();
        // This overload rejects an anchor that fails seedable, then delegates. If the anchor then
        // fails usable, a side neighbour can still become the seed.
        if (anchor == null || usable == null || seedable == null
                || horizontalRadius < 0 || maximumVerticalDelta < 0 || searchLimit <= 0
                || !seedable.test(anchor)) {
            return reachable;
        }
        return connectedMissionLayer(anchor, anchor, horizontalRadius,
                maximumVerticalDelta, searchLimit, usable, (from, to) -> true);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, BlockPos preferredPosition,
            int horizontalRadius, int maximumVerticalDelta, int searchLimit,
            Predicate<BlockPos> usable) {
        return connectedMissionLayer(anchor, preferredPosition, horizontalRadius, maximumVerticalDelta,
                searchLimit, usable, (from, to) -> true);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor,
            BlockPos preferredPosition, int horizontalRadius, int maximumVerticalDelta,
            int searchLimit, Predicate<BlockPos> usable, BiPredicate<BlockPos, BlockPos> traversable) {
        List<BlockPos> reachable = new ArrayList<>();
        if (anchor == null || preferredPosition == null || usable == null || traversable == null
                || horizontalRadius < 0 || maximumVerticalDelta < 0 || searchLimit <= 0) {
            return reachable;
        }

        final int horizontalRadiusCap = 8;
        // The radius is capped at 8 whatever the caller passes.
        int radius = Math.min(horizontalRadiusCap, horizontalRadius);
        BlockPos seed = selectMissionLayerSeed(anchor, preferredPosition,
                maximumVerticalDelta, usable);
        if (seed == null) {
            return reachable;
        }

        List<BlockPos> frontier = new ArrayList<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        frontier.add(seed);
        visited.add(seed);
        reachable.add(seed);

        // searchLimit bounds visited, which grows only with accepted blocks. Rejected candidates
        // are not marked and may be tested again from another neighbour.
        for (int cursor = 0; cursor < frontier.size() && visited.size() < searchLimit; cursor++) {
            BlockPos current = frontier.get(cursor);
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                        continue;
                    }
                    for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = current.func_177982_a(offsetX, offsetY, offsetZ);
                        // Bounds are measured from the anchor, not from the current block, so the
                        // walk stays inside a box of side 2 × radius + 1 (17 at the cap).
                        if (Math.abs(candidate.func_177958_n() - anchor.func_177958_n()) > radius
                                || Math.abs(candidate.func_177952_p() - anchor.func_177952_p()) > radius
                                || Math.abs(candidate.func_177956_o() - anchor.func_177956_o()) > maximumVerticalDelta
                                || visited.contains(candidate)
                                || !usable.test(candidate)
                                || !traversable.test(current, candidate)) {
                            continue;
                        }
                        // Checking again inside the neighbour loop stops one expansion from
                        // pushing visited past searchLimit.
                        if (visited.size() >= searchLimit) {
                            return reachable;
                        }
                        visited.add(candidate);
                        BlockPos accepted = candidate.func_185334_h();
                        frontier.add(accepted);
                        reachable.add(accepted);
                        break;
                    }
                }
            }
        }
        return reachable;
    }

    private static BlockPos selectMissionLayerSeed(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
            BlockPos anchor, BlockPos preferredPosition, int maximumVerticalDelta, double intendedStandingY,
            Predicate<BlockPos> usable) {
        // A usable anchor is kept as is. Otherwise each of the four side neighbours offers its
        // first usable level within maximumVerticalDelta, so a delta of 0 tries only the same
        // level.
        if (usable.test(anchor)) {
            return anchor.func_185334_h();
        }
        List<BlockPos> adjacent = new ArrayList<>();
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                    continue;
                }
                for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                    if (Math.abs(offsetY) > maximumVerticalDelta) {
                        continue;
                    }
                    BlockPos candidate = anchor.func_177982_a(offsetX, offsetY, offsetZ);
                    if (usable.test(candidate)) {
                        adjacent.add(candidate.func_185334_h());
                        break;
                    }
                }
            }
        }
        if (adjacent.isEmpty()) {
            return null;
        }
        // Both standing positions are resolved on every comparison; there are at most four
        // candidates.
        Collections.sort(adjacent, (left, right) -> compareMissionPositionByResolvedLayer(
                world, probe, left, right, preferredPosition, intendedStandingY));
        return adjacent.get(0);
    }

    private static BlockPos selectMissionLayerSeed(BlockPos anchor, BlockPos preferredPosition,
            int maximumVerticalDelta, Predicate<BlockPos> usable) {
        if (usable.test(anchor)) {
            return anchor.func_185334_h();
        }
        List<BlockPos> adjacent = new ArrayList<>();
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                    continue;
                }
                for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                    if (Math.abs(offsetY) > maximumVerticalDelta) {
                        continue;
                    }
                    BlockPos candidate = anchor.func_177982_a(offsetX, offsetY, offsetZ);
                    if (usable.test(candidate)) {
                        adjacent.add(candidate.func_185334_h());
                        break;
                    }
                }
            }
        }
        if (adjacent.isEmpty()) {
            return null;
        }
        Collections.sort(adjacent, (left, right) -> compareDerivedMissionPosition(
                left, right, preferredPosition, anchor));
        return adjacent.get(0);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, int horizontalRadius,
            int maximumVerticalDelta, int searchLimit, Predicate<BlockPos> usable) {
        return connectedMissionLayer(anchor, anchor, horizontalRadius, maximumVerticalDelta,
                searchLimit, usable, (from, to) -> true);
    }

    private static boolean isMissionLayerRepairSeed(ServerWorld world, BlockPos position,
            Predicate<BlockPos> usable) {
        // Usable and the block-state read run only when the position is inside the border and the
        // chunks for it and the two positions derived from it are fully available.
        if (world == null || position == null || usable == null
                || !world.func_175723_af().func_177746_a(position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position.func_177984_a())
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position.func_177977_b())) {
            return false;
        }
        if (usable.test(position)) {
            return true;
        }
        BlockState feet = world.func_180495_p(position);
        return feet.func_204520_s().func_206888_e();
    }

    private static List<BlockPos> derivedMissionSpawnPositions(ServerWorld world, BlockPos anchor,
            BlockPos preferredPosition, int horizontalRadius) {
        List<BlockPos> out = new ArrayList<>();
        if (world == null || anchor == null || preferredPosition == null) {
            return out;
        }
        final int horizontalRadiusCap = 8;
        // The radius is clamped to 1..8, so 0 or a negative value still searches one block around
        // the anchor.
        int maximumRadius = Math.max(1, Math.min(horizontalRadiusCap, horizontalRadius));
        String key = derivedMissionPositionCacheKey(world, anchor, preferredPosition, horizontalRadius);
        // Reachability is recomputed on every call, even on a cache hit, because cached positions
        // must still connect to the anchor now.
        List<BlockPos> reachable = connectedMissionTerrain(world, anchor, maximumRadius);
        Set<BlockPos> reachableNow = new LinkedHashSet<>(reachable);
        synchronized (DERIVED_MISSION_POSITION_CACHE) {
            List<BlockPos> cached = DERIVED_MISSION_POSITION_CACHE.get(key);
            // A cached list is reused only after filtering against the fresh reachable set and a
            // new safety check. If nothing survives, the key is dropped and the list is rebuilt.
            if (cached != null) {
                List<BlockPos> valid = new ArrayList<>();
                for (BlockPos position : cached) {
                    if (reachableNow.contains(position) && isMissionSpawnPosSafe(world, position)) {
                        valid.add(position);
                    }
                }
                if (!valid.isEmpty()) {
                    return valid;
                }
                DERIVED_MISSION_POSITION_CACHE.remove(key);
            }
        }

        if (!reachable.isEmpty()) {
            Collections.sort(reachable, (left, right) -> compareDerivedMissionPosition(left, right, preferredPosition, anchor));
            // Trimming keeps the sorted order, so the first entry is the best candidate.
            out.addAll(reachable.subList(0, Math.min(867, reachable.size())));
        }
        // Empty results are not cached, so a failed search runs again on the next call.
        if (!out.isEmpty()) {
            synchronized (DERIVED_MISSION_POSITION_CACHE) {
                DERIVED_MISSION_POSITION_CACHE.put(key, out);
            }
        }
        return out;
    }

    private static List<BlockPos> connectedMissionTerrain(ServerWorld world, BlockPos anchor, int horizontalRadius) {
        List<BlockPos> reachable = new ArrayList<>();
        if (world == null || anchor == null) {
            return reachable;
        }
        final int horizontalRadiusCap = 8;
        int maximumRadius = Math.max(1, Math.min(horizontalRadiusCap, horizontalRadius));
        BlockPos seed = findDerivedMissionSeed(world, anchor);
        if (seed == null) {
            return reachable;
        }

        Set<BlockPos> visited = new LinkedHashSet<>();
        reachable.add(seed);
        visited.add(seed);
        // The size test runs once per dequeued block, and one block can add up to four neighbours.
        // The list can therefore end with up to 870 entries, which the caller trims to 867.
        for (int cursor = 0; cursor < reachable.size() && reachable.size() < 867; cursor++) {
            BlockPos current = reachable.get(cursor);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) != 1) {
                        continue;
                    }
                    // Each horizontal neighbour keeps only its first passing level, tried as same
                    // level, then one up, then one down. A flat step is therefore preferred over a
                    // climb.
                    for (int dy : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = current.func_177982_a(dx, dy, dz);
                        // visited is marked before the border, chunk and safety tests. A block
                        // rejected from one neighbour is never tested again from another, which
                        // holds only while those tests depend on the position alone.
                        if (Math.abs(candidate.func_177958_n() - anchor.func_177958_n()) > maximumRadius
                                || Math.abs(candidate.func_177952_p() - anchor.func_177952_p()) > maximumRadius
                                || Math.abs(candidate.func_177956_o() - anchor.func_177956_o()) > 3
                                || !visited.add(candidate)
                                || !world.func_175723_af().func_177746_a(candidate)
                                || !VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                || !isMissionSpawnPosSafe(world, candidate)) {
                            continue;
                        }
                        reachable.add(candidate);
                        break;
                    }
                }
            }
        }
        return reachable;
    }

    private static BlockPos findDerivedMissionSeed(ServerWorld world, BlockPos anchor) {
        // Rings 0 to 2 cover at most 25 columns × 3 levels. The first safe block in scan order is
        // returned, so within a ring lower x then lower z wins, not the nearest block.
        for (int ring = 0; ring <= 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    for (int dy : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = anchor.func_177982_a(dx, dy, dz);
                        if (world.func_175723_af().func_177746_a(candidate)
                                && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                && isMissionSpawnPosSafe(world, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Vertical distance from the anchor outranks horizontal distance. A block one level up at the
     * preferred spot ranks after a same-level block three columns away. Remaining ties fall to x,
     * z, then y, so the order is total.
     */
    static int compareDerivedMissionPosition(BlockPos left, BlockPos right,
            BlockPos preferred, BlockPos anchor) {
        int leftY = Math.abs(left.func_177956_o() - anchor.func_177956_o());
        int rightY = Math.abs(right.func_177956_o() - anchor.func_177956_o());
        if (leftY != rightY) {
            return Integer.compare(leftY, rightY);
        }
        long leftDistance = horizontalDistanceSq(left, preferred);
        long rightDistance = horizontalDistanceSq(right, preferred);
        if (leftDistance != rightDistance) {
            return Long.compare(leftDistance, rightDistance);
        }
        if (left.func_177958_n() != right.func_177958_n()) {
            return Integer.compare(left.func_177958_n(), right.func_177958_n());
        }
        if (left.func_177952_p() != right.func_177952_p()) {
            return Integer.compare(left.func_177952_p(), right.func_177952_p());
        }
        return Integer.compare(left.func_177956_o(), right.func_177956_o());
    }

    private static int compareResolvedMissionPosition(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos left, BlockPos right,
            BlockPos preferred, BlockPos anchor) {
        Vector3d leftStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, left);
        Vector3d rightStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, right);
        double leftY = leftStanding == null ? left.func_177956_o() : leftStanding.field_72448_b;
        double rightY = rightStanding == null ? right.func_177956_o() : rightStanding.field_72448_b;
        // Resolved standing height is compared against the anchor's block y, and block order is
        // used only on an exact tie.
        int layerComparison = Double.compare(
                Math.abs(leftY - anchor.func_177956_o()),
                Math.abs(rightY - anchor.func_177956_o()));
        if (layerComparison != 0) {
            return layerComparison;
        }
        return compareDerivedMissionPosition(left, right, preferred, anchor);
    }

    /**
     * Differences are widened to long before squaring so large coordinates cannot overflow int.
     */
    private static long horizontalDistanceSq(BlockPos position, BlockPos target) {
        long x = position.func_177958_n() - target.func_177958_n();
        long z = position.func_177952_p() - target.func_177952_p();
        return x * x + z * z;
    }

    private static String derivedMissionPositionCacheKey(ServerWorld world, BlockPos anchor, BlockPos preferredPosition,
                int horizontalRadius) {
        // Entries expire once per second of game time.
        long timeBucket = world.func_82737_E() / 20L;
        // The radius is clamped as the search clamps it, so 8 and 20 share a key. Example bucket:
        // game time 1219 gives 60, 1220 gives 61.
        return System.identityHashCode(world) + ":"
                + world.func_234923_W_().func_240901_a_().toString() + ":"
                + anchor.func_177958_n() + "," + anchor.func_177956_o() + "," + anchor.func_177952_p() + ":"
                + preferredPosition.func_177958_n() + "," + preferredPosition.func_177956_o() + "," + preferredPosition.func_177952_p() + ":"
                + Math.max(1, Math.min(8, horizontalRadius)) + ":" + timeBucket;
    }

    public static BlockPos findSafeMissionPosition(ServerWorld world, BlockPos requestedPosition, int horizontalRadius) {
        if (world == null || requestedPosition == null) {
            return null;
        }
        // Unlike the derived-position key, this key has no time bucket or world identity hash, so
        // an entry lasts until it is evicted or overwritten.
        String key = safePositionCacheKey(world, requestedPosition, horizontalRadius);
        synchronized (SAFE_POSITION_CACHE) {
            BlockPos cached = SAFE_POSITION_CACHE.get(key);
            // A cached position is returned only while still safe. A stale entry is not removed
            // but is overwritten when a new position is found.
            if (cached != null && isMissionSpawnPosSafe(world, cached)) {
                return cached;
            }
        }
        List<BlockPos> candidates = safeMissionPositions(world, requestedPosition, horizontalRadius);
        // The requested position is added first when safe, so it wins even when the surroundings
        // are searched. Otherwise the nearest ring wins; within a ring, lower x, then lower z,
        // then height-offset order decides.
        BlockPos selected = candidates.isEmpty() ? null : candidates.get(0);
        if (selected != null) {
            synchronized (SAFE_POSITION_CACHE) {
                SAFE_POSITION_CACHE.put(key, selected);
            }
        }
        return selected;
    }

    private static List<BlockPos> safeMissionPositions(ServerWorld world, BlockPos requestedPosition,
            int horizontalRadius) {
        List<BlockPos> out = new ArrayList<>();
        if (world == null || requestedPosition == null) {
            return out;
        }
        // The radius is clamped to 0..6. Even 0 still checks the requested column at nine heights.
        int maximumRadius = Math.max(0, Math.min(6, horizontalRadius));
        Set<BlockPos> visited = new LinkedHashSet<>();
        // The requested position is recorded in visited here, so ring 0 at offset 0 skips it
        // later.
        if (world.func_175723_af().func_177746_a(requestedPosition)
                && VillageMissionChunkSafety.isFullChunkAvailable(world, requestedPosition)
                && visited.add(requestedPosition) && isMissionSpawnPosSafe(world, requestedPosition)) {
            out.add(requestedPosition);
        }
        // Only search the surroundings when water or trees affect the requested spot.
        if (!isWaterOrTreeAffected(world, requestedPosition)) {
            return out;
        }
        // Ring r visits only its 8r perimeter columns, or the centre alone at r = 0. At radius 6
        // that is 169 columns × 9 heights, at most 1521 safety checks.
        for (int ring = 0; ring <= maximumRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = requestedPosition.func_177958_n() + dx;
                    int z = requestedPosition.func_177952_p() + dz;
                    for (int dy : NATURAL_HAZARD_RECOVERY_Y_OFFSETS) {
                        BlockPos candidate = new BlockPos(x, requestedPosition.func_177956_o() + dy, z);
                        if (world.func_175723_af().func_177746_a(candidate)
                                && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                && visited.add(candidate) && isMissionSpawnPosSafe(world, candidate)) {
                            out.add(candidate);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static String safePositionCacheKey(ServerWorld world, BlockPos requestedPosition, int horizontalRadius) {
        int radius = Math.max(0, Math.min(6, horizontalRadius));
        return world.func_234923_W_().func_240901_a_().toString() + ":"
                + requestedPosition.func_177958_n() + "," + requestedPosition.func_177956_o() + ","
                + requestedPosition.func_177952_p() + ":" + radius;
    }
}
