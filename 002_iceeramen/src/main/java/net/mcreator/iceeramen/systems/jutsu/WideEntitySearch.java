package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entity searches for server worlds whose maximum entity radius exceeds 2 blocks.
 *
 * <p>Each search walks the chunk sections within 2 blocks of the box, as vanilla does, and merges
 * in entities from a per-world set of entities whose bounds reach past that window. The far hits
 * are inserted in chunk, section and list-index order so the result keeps the vanilla order.
 * Worlds that are not indexed fall back to the plain vanilla calls.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WideEntitySearch {

    private WideEntitySearch() {}

    /** Vanilla 2-block rule: entities within this many blocks of the box are guaranteed indexed. */
    static final double NEAR_RADIUS = 2.0;

    /** Per world, the entities whose bounds reach past the near window of their section. */
    private static final Map<World, FarSet> FAR_REACHING =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Entity[] NONE = new Entity[0];

    /** Prune-sweep cadence, in game ticks. */
    private static final long SWEEP_INTERVAL_TICKS = 40;

    /**
     * One-entry lookup cache for the last searched world. Volatile-published immutable pair: a
     * stale read can only re-look-up, never misattribute.
     */
    private static volatile LastLookup lastLookup;

    private static final class LastLookup {
        final World world;
        final FarSet set;

        LastLookup(World world, FarSet set) {
            this.world = world;
            this.set = set;
        }
    }

    /** Synchronized membership set with a volatile-published snapshot for the lock-free hot read. */
    private static final class FarSet {
        private final Set<Entity> members =
            Collections.newSetFromMap(new IdentityHashMap<>());
        private volatile Entity[] published = NONE;

        synchronized void add(Entity entity) {
            if (members.add(entity)) republish();
        }

        synchronized void remove(Entity entity) {
            if (members.remove(entity)) republish();
        }

        private void republish() {
            // Every change copies the whole set into a fresh array, so readers of published never
            // see it change. Empty sets share NONE so the length check stays cheap.
            this.published = members.isEmpty() ? NONE : members.toArray(NONE);
        }

        Entity[] snapshot() {
            return published;
        }
    }

    /**
     * Enlists a server-side entity that is added to a chunk and whose bounds reach past its
     * section's near window.
     */
    public static void onPlacementChanged(Entity entity) {
        // Entities failing any test here are never enlisted. A member that later stops reaching
        // past is only dropped by the sweep, a chunk unload or a search that meets it.
        if (!entity.field_70175_ag || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K || !reachesPastSection(entity)) {
            return;
        }
        FarSet set;
        // get-then-put must hold the map's own lock. Otherwise two threads could each create a
        // FarSet, and one of them would lose its entity when the other's put replaces it.
        synchronized (FAR_REACHING) {
            set = FAR_REACHING.get(entity.field_70170_p);
            if (set == null) {
                set = new FarSet();
                FAR_REACHING.put(entity.field_70170_p, set);
            }
        }
        set.add(entity);
    }

    /** Removes a server-side entity from its world's set. */
    public static void onUnlisted(Entity entity) {
        if (entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        // A single get needs no explicit lock on the synchronized map.
        FarSet set = FAR_REACHING.get(entity.field_70170_p);
        if (set != null) set.remove(entity);
    }

    /**
     * True when the entity's bounding box extends more than 2 blocks past its current chunk
     * section on any axis.
     */
    static boolean reachesPastSection(Entity entity) {
        AxisAlignedBB bb = entity.func_174813_aQ();
        double minX = entity.field_70176_ah * 16.0;
        double maxX = minX + 16.0;
        double minY = entity.field_70162_ai * 16.0;
        double maxY = minY + 16.0;
        double minZ = entity.field_70164_aj * 16.0;
        double maxZ = minZ + 16.0;
        // Each test is written as a negated comparison so that a NaN bound fails it and counts as
        // reaching past. Example: for a cell spanning x 32 to 48, the near window is 30 to 50, so
        // minX 29.5 reaches past and minX 30.0 does not.
        return !(bb.field_72340_a >= minX - NEAR_RADIUS)
            || !(bb.field_72336_d <= maxX + NEAR_RADIUS)
            || !(bb.field_72339_c >= minZ - NEAR_RADIUS)
            || !(bb.field_72334_f <= maxZ + NEAR_RADIUS)
            || !(bb.field_72338_b >= minY - NEAR_RADIUS)
            || !(bb.field_72337_e <= maxY + NEAR_RADIUS);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // The map is keyed by World; any other event world cannot be present, so it is skipped.
        if (!(event.getWorld() instanceof World)) return;
        FAR_REACHING.remove(event.getWorld());
        LastLookup last = lastLookup;
        // The map's weak keys do not cover this static field, so the cached pair is cleared here
        // to stop it holding the unloaded world.
        if (last != null && last.world == event.getWorld()) lastLookup = null;
    }

    /** Drops the members whose chunk is unloading. */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) return;
        FarSet set = FAR_REACHING.get((World) event.getWorld());
        if (set == null) return;
        ChunkPos pos = event.getChunk().func_76632_l();
        // Removing while iterating is fine: remove() publishes a new array, and this loop keeps
        // walking the old one.
        for (Entity entity : set.snapshot()) {
            if (entity.field_70176_ah == pos.field_77276_a
                    && entity.field_70164_aj == pos.field_77275_b) {
                set.remove(entity);
            }
        }
    }

    /**
     * The periodic prune: removes members that are no longer added to a chunk, moved to another
     * world, no longer reach past their section, or are not listed in their own chunk section.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)) return;
        // The sweep runs only when func_82737_E is a multiple of 40.
        if (event.world.func_82737_E() % SWEEP_INTERVAL_TICKS != 0) return;
        FarSet set = FAR_REACHING.get(event.world);
        Entity[] snapshot = set == null ? NONE : set.snapshot();
        if (snapshot.length == 0) return;

        ServerWorld world = (ServerWorld) event.world;
        try (IceeServerDiagnostics.Scope sweep =
            IceeServerDiagnostics.begin("entity_search.far_set_sweep", snapshot.length)) {
            for (Entity entity : snapshot) {
                if (!entity.field_70175_ag || entity.field_70170_p != world
                        || !reachesPastSection(entity) || !listedWhereItSays(world, entity)) {
                    set.remove(entity);
                }
            }
        }
    }

    /** True if the entity sits in its own current chunk section's list right now. */
    private static boolean listedWhereItSays(ServerWorld world, Entity entity) {
        Chunk chunk = world.func_72863_F().func_225313_a(entity.field_70176_ah, entity.field_70164_aj);
        if (chunk == null) return true; // unresolved, not absent — never prune through a miss here
        ClassInheritanceMultiMap<Entity>[] sections = chunk.func_177429_s();
        int cy = entity.field_70162_ai;
        // A section index outside the chunk's array counts as not listed, so the sweep drops the
        // member.
        if (cy < 0 || cy >= sections.length) return false;
        for (Entity listed : sections[cy]) {
            if (listed == entity) return true;
        }
        return false;
    }

    /**
     * Every entity of the type whose box intersects the box. Delegates to plain
     * {@code func_175647_a} when the world is not indexed.
     */
    public static <T extends Entity> List<T> within(World world, Class<? extends T> type,
                                                    AxisAlignedBB box, @Nullable Predicate<? super T> filter) {
        if (!isIndexed(world)) return world.func_175647_a(type, box, filter);
        return walkWithin((ServerWorld) world, type, box, filter, false);
    }

    /**
     * Every entity of the type in loaded chunks whose box intersects the box. Delegates to plain
     * {@code func_225316_b} when the world is not indexed.
     */
    public static <T extends Entity> List<T> withinLoaded(World world, Class<? extends T> type,
                                                          AxisAlignedBB box,
                                                          @Nullable Predicate<? super T> filter) {
        if (!isIndexed(world)) return world.func_225316_b(type, box, filter);
        return walkWithin((ServerWorld) world, type, box, filter, true);
    }

    /**
     * True when searches in this world go through the wide search: a server world with a running
     * server and a maximum entity radius above 2.
     */
    public static boolean handles(World world) {
        return isIndexed(world);
    }

    private static <T extends Entity> List<T> walkWithin(ServerWorld server, Class<? extends T> type,
                                                         AxisAlignedBB box,
                                                         @Nullable Predicate<? super T> filter,
                                                         boolean loadedOnly) {
        // With false, the upper column is ceil(max / 16) - 1. Example: a max of 32.0 gives column
        // 1, where the inclusive form gives 2. At 33.0 both forms give 2, so the two only differ
        // on exact multiples of 16.
        Window near = new Window(box, NEAR_RADIUS, false);
        Window full = new Window(box, server.getMaxEntityRadius(), false);
        List<Far> far = farCandidates(server, type, box, near, full, null);
        List<T> result = new ArrayList<>();
        for (int cx = near.minX; cx <= near.maxX; ++cx) {
            for (int cz = near.minZ; cz <= near.maxZ; ++cz) {
                Chunk chunk = loadedOnly
                    ? server.func_72863_F().func_225313_a(cx, cz)
                    : server.func_72863_F().func_217205_a(cx, cz, false);
                // Chunks the lookup does not return are skipped; loadedOnly decides which lookup
                // is used.
                if (chunk == null) continue;
                ClassInheritanceMultiMap<Entity>[] sections = chunk.func_177429_s();
                int last = sections.length - 1;
                // Section bounds are clamped to the chunk's array. Example: with 16 sections, a
                // window from -1 to 17 walks 0 to 15.
                int lo = MathHelper.func_76125_a(near.minSection, 0, last);
                int hi = MathHelper.func_76125_a(near.maxSection, 0, last);
                for (int cy = lo; cy <= hi; ++cy) {
                    if (sections[cy].isEmpty()) continue;
                    for (T candidate : sections[cy].func_219790_a(type)) {
                        if (candidate.func_174813_aQ().func_72326_a(box)
                                && (filter == null || filter.test(candidate))) {
                            result.add(candidate);
                        }
                    }
                }
            }
        }
        return merge(result, far, filter);
    }

    private static boolean isIndexed(World world) {
        // The instanceof test guards the casts, and the null test on func_73046_m guards the call
        // chained on it.
        return world instanceof ServerWorld && world.getMaxEntityRadius() > NEAR_RADIUS
            && ((ServerWorld) world).func_73046_m() != null
            && ((ServerWorld) world).func_73046_m().func_213162_bc();
    }

    /** Chunk window in both coordinate spaces (horizontal chunks, vertical sections). */
    private static final class Window {
        final int minX, maxX, minZ, maxZ, minSection, maxSection;

        /**
         * {@code columnHiInclusive} selects the horizontal upper bound: {@code floor(max / 16)}
         * when set, otherwise {@code ceil(max / 16) - 1}.
         */
        Window(AxisAlignedBB box, double radius, boolean columnHiInclusive) {
            this.minX = MathHelper.func_76128_c((box.field_72340_a - radius) / 16.0);
            this.minZ = MathHelper.func_76128_c((box.field_72339_c - radius) / 16.0);
            this.maxX = columnHiInclusive
                ? MathHelper.func_76128_c((box.field_72336_d + radius) / 16.0)
                : MathHelper.func_76143_f((box.field_72336_d + radius) / 16.0) - 1;
            this.maxZ = columnHiInclusive
                ? MathHelper.func_76128_c((box.field_72334_f + radius) / 16.0)
                : MathHelper.func_76143_f((box.field_72334_f + radius) / 16.0) - 1;
            // Vertical section range.
            this.minSection = MathHelper.func_76128_c((box.field_72338_b - radius) / 16.0);
            this.maxSection = MathHelper.func_76128_c((box.field_72337_e + radius) / 16.0);
        }

        boolean containsColumn(int cx, int cz) {
            return cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ;
        }

        boolean containsSection(int cy, int sectionCount) {
            return cy >= MathHelper.func_76125_a(minSection, 0, sectionCount - 1)
                && cy <= MathHelper.func_76125_a(maxSection, 0, sectionCount - 1);
        }
    }

    /** A collected survivor plus its vanilla ordering key (chunk, section, list index). */
    private static final class Far {
        final Entity entity;
        final int cx, cz, cy, index;

        Far(Entity entity, int cx, int cz, int cy, int index) {
            this.entity = entity;
            this.cx = cx;
            this.cz = cz;
            this.cy = cy;
            this.index = index;
        }
    }

    private static List<Far> farCandidates(ServerWorld world, Class<?> type, AxisAlignedBB box,
                                           Window near, Window full, @Nullable Entity except) {
        FarSet set = lookUp(world);
        Entity[] snapshot = set == null ? NONE : set.snapshot();
        if (snapshot.length == 0) return Collections.emptyList();
        List<Far> far = null;
        for (Entity entity : snapshot) {
            int cx = entity.field_70176_ah;
            int cz = entity.field_70164_aj;
            if (!full.containsColumn(cx, cz)) continue; // cheap primitive window first
            // Stale members (removed, moved to another world, no longer reaching) leave the set.
            if (!entity.field_70175_ag || entity.field_70170_p != world
                    || !reachesPastSection(entity)) {
                set.remove(entity);
                continue;
            }
            int cy = entity.field_70162_ai;
            // The type and except checks come after the cx and cz reads, so a pruned member never
            // reaches them.
            if (!type.isInstance(entity) || entity == except) continue;
            if (!entity.func_174813_aQ().func_72326_a(box)) continue;
            Chunk chunk = world.func_72863_F().func_225313_a(cx, cz);
            if (chunk == null) continue; // unloaded — not a vanilla result either
            ClassInheritanceMultiMap<Entity>[] sections = chunk.func_177429_s();
            if (cy < 0 || cy >= sections.length) continue;
            if (!full.containsSection(cy, sections.length)) continue;
            // An entity in a near column but a far section is still collected here; only the
            // column-and-section pair inside the near window is skipped.
            if (near.containsColumn(cx, cz) && near.containsSection(cy, sections.length)) {
                continue; // vanilla's 2-block window already delivers it, in native order
            }
            // Locate the entity in its section list: this verifies it is listed and gives the
            // list index merge() needs for ordering.
            int index = 0;
            boolean listed = false;
            for (Entity candidate : sections[cy]) {
                if (candidate == entity) { listed = true; break; }
                index++;
            }
            if (!listed) continue;
            // Far hits are rare, so the list is created lazily with a small capacity.
            if (far == null) far = new ArrayList<>(2);
            far.add(new Far(entity, cx, cz, cy, index));
        }
        if (far == null || far.isEmpty()) return Collections.emptyList();
        // This key order matches the walk order: cx in the outer loop, cz in the inner loop, then
        // ascending section. Within a section it follows the list index, so the merge can
        // interleave without re-sorting.
        far.sort((a, b) -> {
            if (a.cx != b.cx) return Integer.compare(a.cx, b.cx);
            if (a.cz != b.cz) return Integer.compare(a.cz, b.cz);
            if (a.cy != b.cy) return Integer.compare(a.cy, b.cy);
            return Integer.compare(a.index, b.index);
        });
        return far;
    }

    /** Cached set lookup for the world being searched; null while nothing can be in it. */
    @Nullable
    private static FarSet lookUp(World world) {
        // The volatile is read once into a local, so the world and set compared and returned
        // always come from the same pair.
        LastLookup last = lastLookup;
        if (last != null && last.world == world) return last.set;
        FarSet set = FAR_REACHING.get(world);
        // Only a non-null set is cached, so a world without a set keeps going to the map until one
        // exists.
        if (set != null) lastLookup = new LastLookup(world, set);
        return set;
    }

    private static <T extends Entity> List<T> merge(List<T> near, List<Far> far,
                                                    @Nullable Predicate<? super T> filter) {
        // With no far hits the near list itself is returned. excluding() then appends part
        // entities to it, which works because it is an ArrayList.
        if (far.isEmpty()) return near;
        List<T> merged = new ArrayList<>(near.size() + far.size());
        int n = 0;
        for (Far f : far) {
            @SuppressWarnings("unchecked")
            T entity = (T) f.entity;
            // Far hits are not filtered in farCandidates; the filter is applied here exactly once
            // per far entity.
            if (filter != null && !filter.test(entity)) continue;
            while (n < near.size() && before(near.get(n), f)) merged.add(near.get(n++));
            merged.add(entity);
        }
        while (n < near.size()) merged.add(near.get(n++));
        return merged;
    }

    private static boolean before(Entity entity, Far far) {
        if (entity.field_70176_ah != far.cx) return entity.field_70176_ah < far.cx;
        if (entity.field_70164_aj != far.cz) return entity.field_70164_aj < far.cz;
        return entity.field_70162_ai < far.cy;
    }

    /**
     * Every entity (except the given one) whose box intersects the box: the near-window result,
     * merged with the far hits, followed by the world's part entities that match. Delegates to
     * plain {@code func_175674_a} when the world is not indexed.
     */
    public static List<Entity> excluding(World world, @Nullable Entity except, AxisAlignedBB box,
                                         @Nullable Predicate<? super Entity> filter) {
        if (!isIndexed(world)) return world.func_175674_a(except, box, filter);
        ServerWorld server = (ServerWorld) world;
        // This search uses the inclusive upper column, floor(max / 16), unlike walkWithin. On
        // exact multiples of 16 it therefore scans one extra column on X and Z.
        Window near = new Window(box, NEAR_RADIUS, true);
        Window full = new Window(box, world.getMaxEntityRadius(), true);
        List<Far> far = farCandidates(server, Entity.class, box, near, full, except);
        List<Entity> near_result = new ArrayList<>();
        for (int cx = near.minX; cx <= near.maxX; ++cx) {
            for (int cz = near.minZ; cz <= near.maxZ; ++cz) {
                Chunk chunk = server.func_72863_F().func_217205_a(cx, cz, false);
                if (chunk == null) continue;
                ClassInheritanceMultiMap<Entity>[] sections = chunk.func_177429_s();
                int last = sections.length - 1;
                int lo = MathHelper.func_76125_a(near.minSection, 0, last);
                int hi = MathHelper.func_76125_a(near.maxSection, 0, last);
                for (int cy = lo; cy <= hi; ++cy) {
                    if (sections[cy].isEmpty()) continue;
                    List<Entity> members = sections[cy].func_241289_a_();
                    for (int i = 0, size = members.size(); i < size; ++i) {
                        Entity candidate = members.get(i);
                        if (!candidate.func_174813_aQ().func_72326_a(box)) continue;
                        if (candidate == except) continue;
                        if (filter == null || filter.test(candidate)) near_result.add(candidate);
                    }
                }
            }
        }
        List<Entity> all = merge(near_result, far, filter);
        // Part entities are not listed in chunk sections; add the matching ones separately.
        for (PartEntity<?> part : server.getPartEntities()) {
            if (part != except && part.func_174813_aQ().func_72326_a(box)
                    && (filter == null || filter.test(part))) {
                all.add(part);
            }
        }
        return all;
    }

    /**
     * True unless a collidable, non-spectator entity in the projectile's motion-expanded box
     * (grown by 1) shares the lowest riding entity of the projectile's owner.
     */
    public static boolean hasLeftOwner(ProjectileEntity projectile) {
        Entity owner = projectile.func_234616_v_();
        if (owner != null) {
            // The search box is the projectile's box expanded by its motion and then grown by 1 on
            // every side. The projectile itself is excluded.
            for (Entity entity : excluding(projectile.field_70170_p, projectile,
                    projectile.func_174813_aQ().func_216361_a(projectile.func_213322_ci()).func_186662_g(1.0),
                    candidate -> !candidate.func_175149_v() && candidate.func_70067_L())) {
                // The first hit whose func_184208_bv equals the owner's makes the result false;
                // with no owner, the result is always true.
                if (entity.func_184208_bv() == owner.func_184208_bv()) return false;
            }
        }
        return true;
    }

}
