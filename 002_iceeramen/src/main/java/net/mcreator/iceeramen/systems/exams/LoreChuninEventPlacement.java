/*
 * Finds spawn positions for an event in the ring around a fixed centre: a cluster of three
 * standing points for each team, then separate "heaven" and "earth" objective points. plan is
 * polled repeatedly. Each call tests at most eight random candidates and keeps its progress in a
 * per-world Work record until the plan is complete, the candidate budget runs out, or the
 * parameters change. Chunks around each candidate are held loaded by tickets keyed on the Work's
 * UUID, and clear releases them. safeNear, preloadNear and isSafeGroundPoint apply the same column
 * and flood-fill checks to single positions.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3i;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.server.TicketType;

public final class LoreChuninEventPlacement {
    /**
     * Keyed by the Work's UUID, so clear and finishCandidate release only that plan's tickets.
     */
    private static final TicketType<UUID> PLAN_TICKET =
            TicketType.func_219484_a("iceeramen_chunin_plan", UUID::compareTo);
    /**
     * Keyed by block position, with a lifespan of 100, so preloadNear never has to release these
     * tickets itself.
     */
    private static final TicketType<BlockPos> NEAR_TICKET =
            TicketType.func_223183_a("iceeramen_chunin_near", Vector3i::compareTo, 100);
    /**
     * Weak keys, so a stored planning state does not keep its world reachable. There is at most
     * one Work per world.
     */
    private static final Map<ServerWorld, Work> WORK = new WeakHashMap<>();

    /**
     * groundColumn scans feet levels from 73 down to 43 inclusive, which is 31 levels.
     */
    private static final int MIN_NATURAL_FEET_Y = 43;
    private static final int MAX_NATURAL_FEET_Y = 73;
    private static final int CANDIDATES_PER_TICK = 8;
    /**
     * Only fresh samples count as attempts. Once 12000 is reached, the loop body never runs and
     * plan keeps returning null until clear or a change of parameters.
     */
    private static final int MAX_CANDIDATES = 12000;
    /**
     * The four orthogonal moves used by the flood fill in accessible.
     */
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private LoreChuninEventPlacement() {
    }

    @Nullable
    public static Plan plan(ServerWorld world, int teamCount, int scrollPairCount) {
        if (world == null || teamCount < 1 || scrollPairCount < 1 || scrollPairCount > teamCount) {
            return null;
        }
        Work work = WORK.get(world);
        // Different team or pair counts discard the old Work and release its tickets. The new
        // random generator is seeded from the world's random source.
        if (work == null || work.teams != teamCount || work.scrollPairs != scrollPairCount) {
            clear(world);
            work = new Work(teamCount, scrollPairCount, world.field_73012_v.nextLong());
            WORK.put(world, work);
        }
        if (work.plan != null) {
            return work.plan;
        }
        for (int i = 0; i < CANDIDATES_PER_TICK && work.attempts < MAX_CANDIDATES; i++) {
            // All team clusters are placed before any scroll point. Team anchors stay 32 blocks
            // from other team centres. Scroll points stay 24 blocks from every teammate position.
            // Everything stays 16 blocks from existing scroll points.
            boolean wantTeam = work.teamPositions.size() < teamCount;
            // A pending candidate survives across calls. If its chunks were not loaded, it is
            // retried next call without spending another attempt.
            if (work.pending == null) {
                work.attempts++;
                work.pending = sample(work.random);
                // Cheap check on the raw sample, before any chunks are requested for a hopeless
                // candidate.
                if (!(wantTeam
                        ? separated(work.pending, work.teamCenters, 32.0)
                        : separated(work.pending, work.playerPositions, 24.0))
                        || !separated(work.pending, work.scrollCenters, 16.0)) {
                    work.pending = null;
                    continue;
                }
            }
            // Ends this call. The tickets that prepare just registered will load the chunks for a
            // later retry.
            if (!prepare(world, work, work.pending)) {
                return null;
            }
            // The ground point is centred at the floored column plus 0.5, so separation is checked
            // again on these final coordinates.
            Vector3d anchor = groundColumn(world,
                    MathHelper.func_76128_c(work.pending.field_72450_a),
                    MathHelper.func_76128_c(work.pending.field_72449_c));
            boolean accepted = false;
            if (anchor != null
                    && (wantTeam
                    ? separated(anchor, work.teamCenters, 32.0)
                    : separated(anchor, work.playerPositions, 24.0))
                    && separated(anchor, work.scrollCenters, 16.0)
                    && accessible(world, anchor)) {
                if (wantTeam) {
                    // A failed cluster leaves accepted false, which releases the candidate's
                    // tickets.
                    List<Vector3d> cluster = cluster(world, anchor);
                    if (cluster != null) {
                        work.teamPositions.add(cluster);
                        work.teamCenters.add(anchor);
                        work.playerPositions.addAll(cluster);
                        accepted = true;
                    }
                } else {
                    work.scrollCenters.add(anchor);
                    // The first scrollPairCount scroll points become heaven and the rest become
                    // earth. Completion waits for scrollPairCount earth points, so the plan holds
                    // exactly that many of each.
                    if (work.heavenPositions.size() < scrollPairCount) {
                        work.heavenPositions.add(anchor);
                    } else {
                        work.earthPositions.add(anchor);
                    }
                    accepted = true;
                }
            }
            // Runs for every candidate that reached this point and clears pending, so the next
            // iteration draws a new sample.
            finishCandidate(world, work, accepted);
            if (work.teamPositions.size() == teamCount && work.earthPositions.size() == scrollPairCount) {
                work.plan = new Plan(work.teamPositions, work.heavenPositions, work.earthPositions);
                return work.plan;
            }
        }
        return null;
    }

    /**
     * @param naturalGround when true the point must pass {@code LoreChuninEventGeometry.validSpawn}
     *                      and must be standing on natural ground blocks.
     */
    @Nullable
    public static Vector3d safeNear(ServerWorld world, Vector3d desired, boolean naturalGround) {
        if (world == null || desired == null || !Double.isFinite(desired.field_72450_a)
                || !Double.isFinite(desired.field_72448_b) || !Double.isFinite(desired.field_72449_c)
                || !preloadNear(world, desired)) {
            return null;
        }
        return findNear(world, desired, naturalGround, Collections.emptyList());
    }

    /**
     * Requests tickets first and then reports whether every full chunk in the area is available.
     * The result becomes true only on a later call, once loading finishes. An anchor outside the
     * world border gets no tickets.
     */
    public static boolean preloadNear(ServerWorld world, Vector3d desired) {
        if (world == null || desired == null || !Double.isFinite(desired.field_72450_a)
                || !Double.isFinite(desired.field_72448_b) || !Double.isFinite(desired.field_72449_c)) {
            return false;
        }
        BlockPos anchor = new BlockPos(desired);
        if (!world.func_175723_af().func_177746_a(anchor)) {
            return false;
        }
        // The 25-by-25 column covers findNear's 4-block rings plus the 6-block flood radius that
        // accessible uses around each tried point.
        AxisAlignedBB search = new AxisAlignedBB(desired.field_72450_a - 12.0, 0.0,
                desired.field_72449_c - 12.0, desired.field_72450_a + 13.0, 256.0,
                desired.field_72449_c + 13.0);
        for (ChunkPos chunk : chunks(search)) {
            world.func_72863_F().func_217228_a(NEAR_TICKET, chunk, 2, anchor);
        }
        return VillageMissionChunkSafety.areFullChunksAvailable(world, search);
    }

    /**
     * Checks that the given point is itself a valid standing position: the support is loaded,
     * the body collision volume is empty and the surrounding area is walkable.
     */
    public static boolean isSafeGroundPoint(ServerWorld world, Vector3d point, boolean naturalGround) {
        if (world == null || point == null
                || (naturalGround && !LoreChuninEventGeometry.validSpawn(point.field_72450_a, point.field_72449_c))
                || !preloadNear(world, point)) {
            return false;
        }
        // Feet Y is the ceiling of the point's Y. The recomputed standing point must match the
        // input within 0.001 blocks, so only an exact surface top, centred at +0.5 on X and Z,
        // passes.
        Vector3d standing = standing(world,
                MathHelper.func_76128_c(point.field_72450_a),
                MathHelper.func_76143_f(point.field_72448_b),
                MathHelper.func_76128_c(point.field_72449_c),
                naturalGround);
        return standing != null && standing.func_72436_e(point) < 1.0e-6
                && accessible(world, standing);
    }

    /**
     * The Work is removed before its tickets are released. Retained chunks are released too,
     * because every ticketed chunk is still in tickets.
     */
    public static void clear(ServerWorld world) {
        Work work = WORK.remove(world);
        if (world == null || work == null) {
            return;
        }
        for (ChunkPos chunk : work.tickets) {
            world.func_72863_F().func_217222_b(PLAN_TICKET, chunk, 2, work.ticketId);
        }
    }

    public static void clearAll() {
        // Copied first because clear removes entries from WORK during the loop.
        List<ServerWorld> worlds = new ArrayList<>(WORK.keySet());
        for (ServerWorld world : worlds) {
            clear(world);
        }
    }

    /**
     * Taking the square root over the squared radius range spreads samples evenly by area across
     * the 52–185 ring. A draw of 0.5 gives sqrt(2704 + 0.5 × 31521), about 135.9, not the midpoint
     * 118.5. The Y value of 47 only marks the point; groundColumn rescans heights.
     */
    static Vector3d sample(java.util.Random random) {
        double minRadius = 52.0;
        double maxRadius = 185.0;
        double radius = Math.sqrt(minRadius * minRadius
                + random.nextDouble() * (maxRadius * maxRadius - minRadius * minRadius));
        double angle = random.nextDouble() * Math.PI * 2.0;
        return new Vector3d(925.0 + Math.cos(angle) * radius, 47.0,
                4247.0 + Math.sin(angle) * radius);
    }

    /**
     * Compares horizontal distance only. The comparison is strict, so exactly the minimum distance
     * passes. An empty list always passes.
     */
    static boolean separated(Vector3d candidate, List<Vector3d> placed, double minimum) {
        for (Vector3d position : placed) {
            double dx = candidate.field_72450_a - position.field_72450_a;
            double dz = candidate.field_72449_c - position.field_72449_c;
            if (dx * dx + dz * dz < minimum * minimum) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the candidate's chunk set for finishCandidate. A chunk already ticketed is skipped,
     * so shared chunks carry a single ticket.
     */
    private static boolean prepare(ServerWorld world, Work work, Vector3d anchor) {
        AxisAlignedBB search = new AxisAlignedBB(anchor.field_72450_a - 12.0, 0.0,
                anchor.field_72449_c - 12.0, anchor.field_72450_a + 13.0, 256.0,
                anchor.field_72449_c + 13.0);
        work.pendingTickets = chunks(search);
        for (ChunkPos chunk : work.pendingTickets) {
            if (work.tickets.add(chunk)) {
                world.func_72863_F().func_217228_a(PLAN_TICKET, chunk, 2, work.ticketId);
            }
        }
        return VillageMissionChunkSafety.areFullChunksAvailable(world, search);
    }

    /**
     * Chunks of a rejected candidate are released unless an accepted candidate retained them.
     */
    private static void finishCandidate(ServerWorld world, Work work, boolean accepted) {
        if (accepted) {
            work.retained.addAll(work.pendingTickets);
        } else {
            for (ChunkPos chunk : work.pendingTickets) {
                if (!work.retained.contains(chunk)) {
                    world.func_72863_F().func_217222_b(PLAN_TICKET, chunk, 2, work.ticketId);
                    work.tickets.remove(chunk);
                }
            }
        }
        work.pendingTickets = Collections.emptySet();
        work.pending = null;
    }

    /**
     * Flooring then shifting right by 4 gives chunk indices, and negative values work too: -1 >> 4
     * is -1. For example, X from 913 to 938 gives chunks 57 to 58.
     */
    private static Set<ChunkPos> chunks(AxisAlignedBB area) {
        Set<ChunkPos> output = new HashSet<>();
        int minX = MathHelper.func_76128_c(area.field_72340_a) >> 4;
        int maxX = MathHelper.func_76128_c(area.field_72336_d) >> 4;
        int minZ = MathHelper.func_76128_c(area.field_72339_c) >> 4;
        int maxZ = MathHelper.func_76128_c(area.field_72334_f) >> 4;
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                output.add(new ChunkPos(x, z));
            }
        }
        return output;
    }

    @Nullable
    private static List<Vector3d> cluster(ServerWorld world, Vector3d anchor) {
        List<Vector3d> cluster = new ArrayList<>();
        double[][] offsets = {{-2.0, 0.0}, {1.0, -2.0}, {1.0, 2.0}};
        for (double[] offset : offsets) {
            Vector3d point = findNear(world, anchor.func_72441_c(offset[0], 0.0, offset[1]), true, cluster);
            if (point == null || point.func_72436_e(anchor) > 64.0
                    || Math.abs(point.field_72448_b - anchor.field_72448_b) > 3.0) {
                return null;
            }
            cluster.add(point);
        }
        return cluster;
    }

    @Nullable
    private static Vector3d findNear(ServerWorld world, Vector3d desired, boolean source,
                                     List<Vector3d> placed) {
        int centerX = MathHelper.func_76128_c(desired.field_72450_a);
        int centerZ = MathHelper.func_76128_c(desired.field_72449_c);
        for (int ring = 0; ring <= 4; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Skips inner cells that earlier rings already checked.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    Vector3d point = source
                            ? groundColumn(world, centerX + dx, centerZ + dz)
                            : authoredColumn(world, centerX + dx, centerZ + dz, desired.field_72448_b);
                    if (point != null && separated(point, placed, 1.6)
                            && (!source || LoreChuninEventGeometry.validSpawn(point.field_72450_a, point.field_72449_c))
                            && accessible(world, point)) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private static Vector3d groundColumn(ServerWorld world, int x, int z) {
        for (int feetY = MAX_NATURAL_FEET_Y; feetY >= MIN_NATURAL_FEET_Y; feetY--) {
            Vector3d point = standing(world, x, feetY, z, true);
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    @Nullable
    private static Vector3d authoredColumn(ServerWorld world, int x, int z, double desiredY) {
        int start = MathHelper.func_76128_c(desiredY);
        for (int offset = 0; offset <= 6; offset++) {
            Vector3d point = standing(world, x, start + offset, z, false);
            if (point != null) {
                return point;
            }
            if (offset > 0) {
                point = standing(world, x, start - offset, z, false);
                if (point != null) {
                    return point;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Vector3d standing(ServerWorld world, int x, int feetY, int z, boolean source) {
        BlockPos support = new BlockPos(x, feetY - 1, z);
        // Rejects supports below 0 and any spot where feet plus two would reach the world's height
        // limit.
        if (support.func_177956_o() < 0 || feetY + 2 >= world.func_217301_I()
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, support)) {
            return null;
        }
        BlockState supportState = world.func_180495_p(support);
        // Supports holding fluid are refused. When source is true, only natural ground is
        // accepted.
        if (!supportState.func_204520_s().func_206888_e() || (source && !naturalGround(supportState))) {
            return null;
        }
        VoxelShape shape = supportState.func_196952_d(world, support);
        // An empty collision shape offers nothing to stand on.
        if (shape.func_197766_b()) {
            return null;
        }
        double y = support.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
        AxisAlignedBB body = new AxisAlignedBB(x + 0.18, y + 0.002, z + 0.18,
                x + 0.82, y + 1.95, z + 0.82);
        if (!world.func_175723_af().func_177743_a(body)
                || !VillageMissionChunkSafety.areFullChunksAvailable(world, body.func_186662_g(1.0))
                || world.func_72953_d(body)
                || !world.func_226666_b_(null, body).allMatch(VoxelShape::func_197766_b)) {
            return null;
        }
        return new Vector3d(x + 0.5, y, z + 0.5);
    }

    private static boolean naturalGround(BlockState state) {
        // Accepts six fixed block types.
        return state.func_177230_c() == Blocks.field_196658_i
                || state.func_177230_c() == Blocks.field_150346_d
                || state.func_177230_c() == Blocks.field_196660_k
                || state.func_177230_c() == Blocks.field_196661_l
                || state.func_177230_c() == Blocks.field_185774_da
                || state.func_177230_c() == Blocks.field_150391_bh;
    }

    /**
     * Breadth-first fill over columns within 6 blocks (Chebyshev distance) of the origin, at most
     * 169 cells. Each step moves to a neighbour at feet level 0, +1 or -1 from the ceiling of the
     * current Y, with an actual rise or drop of at most one block. It succeeds once the reached
     * cells span at least 10 blocks on both X and Z and 48 cells are marked seen. Otherwise it
     * returns false when the queue empties.
     */
    private static boolean accessible(ServerWorld world, Vector3d anchor) {
        int originX = MathHelper.func_76128_c(anchor.field_72450_a);
        int originZ = MathHelper.func_76128_c(anchor.field_72449_c);
        ArrayDeque<Vector3d> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(anchor);
        seen.add(cell(originX, originZ));
        int minX = originX, maxX = originX, minZ = originZ, maxZ = originZ;
        while (!queue.isEmpty()) {
            Vector3d current = queue.removeFirst();
            int currentX = MathHelper.func_76128_c(current.field_72450_a);
            int currentZ = MathHelper.func_76128_c(current.field_72449_c);
            minX = Math.min(minX, currentX);
            maxX = Math.max(maxX, currentX);
            minZ = Math.min(minZ, currentZ);
            maxZ = Math.max(maxZ, currentZ);
            if (maxX - minX >= 10 && maxZ - minZ >= 10 && seen.size() >= 48) {
                return true;
            }
            for (int[] step : STEPS) {
                int nextX = currentX + step[0];
                int nextZ = currentZ + step[1];
                if (Math.max(Math.abs(nextX - originX), Math.abs(nextZ - originZ)) > 6
                        || seen.contains(cell(nextX, nextZ))) {
                    continue;
                }
                Vector3d next = null;
                for (int deltaY : new int[]{0, 1, -1}) {
                    next = standing(world, nextX,
                            MathHelper.func_76143_f(current.field_72448_b) + deltaY, nextZ, false);
                    if (next != null && Math.abs(next.field_72448_b - current.field_72448_b) <= 1.0) {
                        break;
                    }
                    next = null;
                }
                if (next != null) {
                    seen.add(cell(nextX, nextZ));
                    queue.addLast(next);
                }
            }
        }
        return false;
    }

    private static long cell(int x, int z) {
        // Packs X into the high 32 bits. Z is masked so that a negative Z, such as -1
        // (0xffffffff), does not sign-extend over X.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Holds unmodifiable copies, so callers cannot change the cached result or the Work lists
     * behind it.
     */
    public static final class Plan {
        public final List<List<Vector3d>> teamPositions;
        public final List<Vector3d> heavenPositions;
        public final List<Vector3d> earthPositions;

        private Plan(List<List<Vector3d>> teamPositions, List<Vector3d> heavenPositions,
                     List<Vector3d> earthPositions) {
            List<List<Vector3d>> teams = new ArrayList<>();
            for (List<Vector3d> team : teamPositions) {
                teams.add(Collections.unmodifiableList(new ArrayList<>(team)));
            }
            this.teamPositions = Collections.unmodifiableList(teams);
            this.heavenPositions = Collections.unmodifiableList(new ArrayList<>(heavenPositions));
            this.earthPositions = Collections.unmodifiableList(new ArrayList<>(earthPositions));
        }
    }

    /**
     * Progress of one planning run for one world. tickets lists every chunk currently ticketed.
     * retained lists the chunks of accepted candidates. playerPositions flattens all teammate
     * points for the scroll-spacing check.
     */
    private static final class Work {
        private final int teams;
        private final int scrollPairs;
        private final UUID ticketId = UUID.randomUUID();
        private final java.util.Random random;
        private final Set<ChunkPos> tickets = new HashSet<>();
        private final Set<ChunkPos> retained = new HashSet<>();
        private final List<List<Vector3d>> teamPositions = new ArrayList<>();
        private final List<Vector3d> teamCenters = new ArrayList<>();
        private final List<Vector3d> playerPositions = new ArrayList<>();
        private final List<Vector3d> scrollCenters = new ArrayList<>();
        private final List<Vector3d> heavenPositions = new ArrayList<>();
        private final List<Vector3d> earthPositions = new ArrayList<>();
        private Set<ChunkPos> pendingTickets = Collections.emptySet();
        private Vector3d pending;
        private int attempts;
        private Plan plan;

        private Work(int teams, int scrollPairs, long seed) {
            this.teams = teams;
            this.scrollPairs = scrollPairs;
            this.random = new java.util.Random(seed);
        }
    }
}
