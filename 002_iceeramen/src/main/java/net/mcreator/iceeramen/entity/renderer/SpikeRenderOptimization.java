/*
 * Keeps client-side caches of where the ground-hugging pieces of an entity's layout should sit, so
 * repeated per-frame calls can reuse earlier block scans. resolveAnchor keeps one ResolvedLayout
 * per entity, whose anchor array fills one slot at a time. Each slot is filled by trying pullback
 * factors through findGroundOffset, which reads a shared column cache whose entries expire after
 * 20 ticks. Both caches are access-ordered LinkedHashMaps capped at 256 entries, and
 * prepareWorldCache clears them together whenever the world object or dimension changes.
 * layoutStrideForDistanceSquared and shouldRenderLayoutIndex thin out distant layouts.
 */
package net.mcreator.iceeramen.entity.renderer;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SpikeRenderOptimization {
    /**
     * Upper bounds for the two LRU maps below; once a map holds one more entry than this, its
     * least recently used entry is evicted.
     */
    static final int GROUND_ANCHOR_CACHE_CAPACITY = 256;
    static final int RESOLVED_LAYOUT_CAPACITY = 256;

    /**
     * Lifetime of a cached column scan, and also the length of the cycle used to stagger layout
     * rebuilds.
     */
    private static final long GROUND_ANCHOR_CACHE_TTL_TICKS = 20L;
    /**
     * Sentinel surface value for a column with no support, so misses are cached as well and are
     * not rescanned every frame.
     */
    private static final int MISSING_SURFACE_Y = Integer.MIN_VALUE;
    /**
     * Thresholds of 24 and 48 blocks, kept squared so callers can compare squared distances
     * without taking a square root.
     */
    private static final double FULL_LAYOUT_DISTANCE_SQ = 24.0D * 24.0D;
    private static final double HALF_LAYOUT_DISTANCE_SQ = 48.0D * 48.0D;

    /**
     * The true access-order flag makes get() refresh an entry's recency, so removeEldestEntry
     * drops the least recently read column rather than the oldest inserted one.
     */
    private static final Map<GroundKey, GroundSurfaceEntry> GROUND_SURFACE_CACHE =
            new LinkedHashMap<GroundKey, GroundSurfaceEntry>(GROUND_ANCHOR_CACHE_CAPACITY + 1, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<GroundKey, GroundSurfaceEntry> eldest) {
                    return size() > GROUND_ANCHOR_CACHE_CAPACITY;
                }
            };
    /**
     * Identity sentinel for a slot that was tried and found no ground, so a null slot still means
     * not tried; it is turned into null before being returned.
     */
    private static final GroundAnchor MISSING_ANCHOR = new GroundAnchor(0.0F, 0.0F, Float.NaN, 0, 0);
    /**
     * Holds one layout per entity, with the same LRU eviction as the column cache.
     */
    private static final Map<Entity, ResolvedLayout> RESOLVED_LAYOUTS =
            new LinkedHashMap<Entity, ResolvedLayout>(RESOLVED_LAYOUT_CAPACITY + 1, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Entity, ResolvedLayout> eldest) {
                    return size() > RESOLVED_LAYOUT_CAPACITY;
                }
            };
    /**
     * Weak reference, so remembering the last world does not keep it reachable; it is compared by
     * identity in prepareWorldCache.
     */
    private static WeakReference<World> activeWorld = new WeakReference<>(null);
    private static ResourceLocation activeDimension;

    private SpikeRenderOptimization() {
    }

    /**
     * Example: a distance of 30 blocks gives 900, which is above 576 and at most 2304, so the
     * stride is 2. NaN, infinite or negative input falls back to the coarsest stride, 4.
     */
    static int layoutStrideForDistanceSquared(double distanceSquared) {
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
            return 4;
        }
        if (distanceSquared <= FULL_LAYOUT_DISTANCE_SQ) {
            return 1;
        }
        return distanceSquared <= HALF_LAYOUT_DISTANCE_SQ ? 2 : 4;
    }

    /**
     * The seed shifts which indices survive. Example: stride 2 and seed 3 give an offset of 1, so
     * index 1 is kept ((1+1) mod 2 = 0) and index 0 is skipped. A stride of 1 or less keeps every
     * index and avoids floorMod by zero.
     */
    static boolean shouldRenderLayoutIndex(int index, int stride, int seed) {
        if (index < 0) {
            return false;
        }
        if (stride <= 1) {
            return true;
        }
        return Math.floorMod(index + Math.floorMod(seed, stride), stride) == 0;
    }

    /**
     * Returns null for invalid arguments or when no ground was found. Otherwise it returns the
     * cached or newly built anchor for the given slot.
     */
    static GroundAnchor resolveAnchor(Entity entity, int layoutSize, int index, int seed, Vector3d origin,
                                      float dx, float dz, float[] pullbacks, boolean fixedPlane) {
        if (entity == null || entity.field_70170_p == null || origin == null || pullbacks == null
                || layoutSize <= 0 || index < 0 || index >= layoutSize) {
            return null;
        }

        long gameTime = entity.field_70170_p.func_82737_E();
        ResolvedLayout layout = RESOLVED_LAYOUTS.get(entity);
        // A layout is reused only for the same world, size, seed and plane mode, a bit-identical
        // origin, and a game time inside [builtTick, nextRefreshTick). Otherwise a layout with all
        // slots empty replaces it.
        if (layout == null || !layout.matches(entity.field_70170_p, layoutSize, seed, origin, fixedPlane, gameTime)) {
            // Called before put, because a world switch clears RESOLVED_LAYOUTS and would
            // otherwise throw away the layout that was just stored.
            prepareWorldCache(entity.field_70170_p);
            layout = new ResolvedLayout(entity.field_70170_p, layoutSize, seed, origin, fixedPlane,
                    entity.func_145782_y(), gameTime);
            RESOLVED_LAYOUTS.put(entity, layout);
        }

        // Each slot is resolved at most once per layout, so the block scans below run only on a
        // slot's first request.
        GroundAnchor cached = layout.anchors[index];
        if (cached != null) {
            return cached == MISSING_ANCHOR ? null : cached;
        }

        GroundAnchor resolved = null;
        if (!fixedPlane) {
            // Pullbacks are tried in array order, and the first one that finds ground wins.
            // Example: with dx 2 and pullback 0.5, the probe is 1 block out. An empty array leaves
            // the slot missing.
            for (float pullback : pullbacks) {
                float adjustedX = dx * pullback;
                float adjustedZ = dz * pullback;
                Float groundY = findGroundOffset(entity.field_70170_p, origin, adjustedX, adjustedZ);
                if (groundY != null) {
                    // The visual index is index - 1 clamped at 0, so slots 0 and 1 get identical
                    // noise values.
                    resolved = new GroundAnchor(adjustedX, adjustedZ, groundY, seed, Math.max(0, index - 1));
                    break;
                }
            }
        } else {
            // Fixed-plane layouts skip the block scan entirely and sit at a ground offset of 0 at
            // the full offset.
            resolved = new GroundAnchor(dx, dz, 0.0F, seed, Math.max(0, index - 1));
        }

        // Storing the sentinel on a miss stops later frames from rescanning a slot whose ground
        // was not found.
        layout.anchors[index] = resolved == null ? MISSING_ANCHOR : resolved;
        return resolved;
    }

    /**
     * Returns the height of the first supported space in the offset column, relative to the
     * origin's Y, or null if the origin is invalid or no support is found.
     */
    static Float findGroundOffset(World world, Vector3d origin, float dx, float dz) {
        if (world == null || origin == null || !Double.isFinite(origin.field_72450_a)
                || !Double.isFinite(origin.field_72448_b) || !Double.isFinite(origin.field_72449_c)) {
            return null;
        }

        prepareWorldCache(world);
        // The block column is taken by flooring origin plus offset, and the scan runs from
        // floor(y+3) down to floor(y-6). Example: an origin Y of 64.5 scans from 67 down to 58.
        int baseX = MathHelper.func_76128_c(origin.field_72450_a + dx);
        int baseZ = MathHelper.func_76128_c(origin.field_72449_c + dz);
        int top = MathHelper.func_76128_c(origin.field_72448_b + 3.0D);
        int bottom = MathHelper.func_76128_c(origin.field_72448_b - 6.0D);
        // Top and bottom are part of the key, so the same column scanned from different heights is
        // cached separately.
        GroundKey key = new GroundKey(baseX, baseZ, top, bottom);
        long gameTime = world.func_82737_E();
        GroundSurfaceEntry entry = GROUND_SURFACE_CACHE.get(key);
        // An entry is rescanned once it is 20 or more ticks old, or when the game time is earlier
        // than its sample tick.
        if (entry == null || entry.isExpired(gameTime)) {
            entry = new GroundSurfaceEntry(scanSurfaceY(world, baseX, baseZ, top, bottom), gameTime);
            GROUND_SURFACE_CACHE.put(key, entry);
        }

        int surfaceY = entry.surfaceY;
        // Example: a surface at 64 with an origin Y of 64.5 gives -0.5.
        return surfaceY == MISSING_SURFACE_Y ? null : (float) (surfaceY - origin.field_72448_b);
    }

    /**
     * Wipes both caches when the world instance or its dimension key differs from the last one
     * seen, because block positions are meaningless across worlds.
     */
    private static void prepareWorldCache(World world) {
        ResourceLocation dimension = world.func_234923_W_().func_240901_a_();
        boolean worldChanged = activeWorld.get() != world || !Objects.equals(activeDimension, dimension);
        if (worldChanged) {
            GROUND_SURFACE_CACHE.clear();
            RESOLVED_LAYOUTS.clear();
            activeWorld = new WeakReference<>(world);
            activeDimension = dimension;
        }
    }

    /**
     * Gives a tick in (gameTime, gameTime+20] whose phase within the 20-tick cycle is entityId mod
     * 20, so rebuilds of different entities fall on different ticks. Example: at time 47 with id
     * 5, cycleStart is 40 and the candidate 45 is already past, giving 65; id 9 gives 49.
     */
    static long nextStaggeredRefreshTick(long gameTime, int entityId) {
        long cycleStart = gameTime - Math.floorMod(gameTime, GROUND_ANCHOR_CACHE_TTL_TICKS);
        long candidate = cycleStart + Math.floorMod(entityId, (int) GROUND_ANCHOR_CACHE_TTL_TICKS);
        return candidate <= gameTime ? candidate + GROUND_ANCHOR_CACHE_TTL_TICKS : candidate;
    }

    /**
     * Scans from the top down, so the highest supported Y wins. The returned Y is that of the
     * empty space, one above the floor block.
     */
    private static int scanSurfaceY(World world, int baseX, int baseZ, int top, int bottom) {
        for (int y = top; y >= bottom; y--) {
            BlockPos floor = new BlockPos(baseX, y - 1, baseZ);
            BlockPos space = new BlockPos(baseX, y, baseZ);
            if (isValidSpikeSupport(world, floor, space)) {
                return y;
            }
        }
        return MISSING_SURFACE_Y;
    }

    /**
     * Both blocks must be loaded and the floor must not be air. Then the floor needs a non-empty
     * collision shape and the space above it an empty one.
     */
    private static boolean isValidSpikeSupport(World world, BlockPos floor, BlockPos space) {
        if (!world.func_175667_e(floor) || !world.func_175667_e(space) || world.func_175623_d(floor)) {
            return false;
        }
        BlockState floorState = world.func_180495_p(floor);
        BlockState spaceState = world.func_180495_p(space);
        return !floorState.func_196952_d(world, floor).func_197766_b()
                && spaceState.func_196952_d(world, space).func_197766_b();
    }

    /**
     * Value key for the column cache; equals and hashCode cover all four fields, so two scans
     * match only on identical column and range.
     */
    private static final class GroundKey {
        private final int x;
        private final int z;
        private final int top;
        private final int bottom;

        private GroundKey(int x, int z, int top, int bottom) {
            this.x = x;
            this.z = z;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof GroundKey)) {
                return false;
            }
            GroundKey key = (GroundKey) other;
            return x == key.x && z == key.z && top == key.top && bottom == key.bottom;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + z;
            result = 31 * result + top;
            return 31 * result + bottom;
        }
    }

    /**
     * A scan result paired with the tick it was taken, which is used for the 20-tick expiry.
     */
    private static final class GroundSurfaceEntry {
        private final int surfaceY;
        private final long sampledTick;

        private GroundSurfaceEntry(int surfaceY, long sampledTick) {
            this.surfaceY = surfaceY;
            this.sampledTick = sampledTick;
        }

        private boolean isExpired(long gameTime) {
            return gameTime < sampledTick || gameTime - sampledTick >= GROUND_ANCHOR_CACHE_TTL_TICKS;
        }
    }

    /**
     * A slot's final horizontal offset and ground height, plus eight noise values in [0, 1]. Each
     * value is hashed from the seed and visual index with its own salt, so a rebuilt layout gets
     * the same values again.
     */
    static final class GroundAnchor {
        final float dx;
        final float dz;
        final float groundY;
        final float sizeClass;
        final float widthNoise;
        final float heightNoise;
        final float yawNoise;
        final float earthYawNoise;
        final float delayNoise;
        final float earthDelayNoise;
        final float secondaryDelayNoise;

        private GroundAnchor(float dx, float dz, float groundY, int seed, int visualIndex) {
            this.dx = dx;
            this.dz = dz;
            this.groundY = groundY;
            this.sizeClass = deterministic01(seed, visualIndex, 0x79);
            this.widthNoise = deterministic01(seed, visualIndex, 0x97);
            this.heightNoise = deterministic01(seed, visualIndex, 0xA3);
            this.yawNoise = deterministic01(seed, visualIndex, 0xB5);
            this.earthYawNoise = deterministic01(seed, visualIndex, 0x53);
            this.delayNoise = deterministic01(seed, visualIndex, 0xE5);
            this.earthDelayNoise = deterministic01(seed, visualIndex, 0x7F);
            this.secondaryDelayNoise = deterministic01(seed, visualIndex, 0x8B);
        }
    }

    // Hashes seed, index and salt into a stable value in [0, 1].
    private static float deterministic01(int seed, int index, int salt) {
        int hash = seed;
        hash ^= index * 0x165667B1;
        hash = Integer.rotateLeft(hash, 13);
        hash ^= salt * 0x27D4EB2F;
        hash *= 1274126177;
        // Folding the high half into the low bits before masking lets the upper bits of the
        // product affect the result.
        hash ^= hash >> 16;
        // Keeps the low 24 bits and divides by 2^24 - 1, so both 0 and 1 can be reached; a float
        // holds every 24-bit integer exactly.
        return (hash & 0x00FFFFFF) / 16_777_215.0F;
    }

    /**
     * Per-entity snapshot of the inputs an anchor set was built for. The origin is stored as raw
     * double bits, so any movement at all, even -0.0 against 0.0, forces a rebuild.
     */
    private static final class ResolvedLayout {
        private final World world;
        private final int layoutSize;
        private final int seed;
        private final long originX;
        private final long originY;
        private final long originZ;
        private final boolean fixedPlane;
        private final long builtTick;
        private final long nextRefreshTick;
        private final GroundAnchor[] anchors;

        private ResolvedLayout(World world, int layoutSize, int seed, Vector3d origin, boolean fixedPlane, int entityId, long gameTime) {
            this.world = world;
            this.layoutSize = layoutSize;
            this.seed = seed;
            this.originX = Double.doubleToLongBits(origin.field_72450_a);
            this.originY = Double.doubleToLongBits(origin.field_72448_b);
            this.originZ = Double.doubleToLongBits(origin.field_72449_c);
            this.fixedPlane = fixedPlane;
            this.builtTick = gameTime;
            this.nextRefreshTick = nextStaggeredRefreshTick(gameTime, entityId);
            // One slot per layout index, all null at first, meaning not yet resolved.
            this.anchors = new GroundAnchor[layoutSize];
        }

        private boolean matches(World world, int layoutSize, int seed, Vector3d origin, boolean fixedPlane, long gameTime) {
            return this.world == world
                    && this.layoutSize == layoutSize
                    && this.seed == seed
                    && this.fixedPlane == fixedPlane
                    && gameTime >= builtTick
                    && gameTime < nextRefreshTick
                    && originX == Double.doubleToLongBits(origin.field_72450_a)
                    && originY == Double.doubleToLongBits(origin.field_72448_b)
                    && originZ == Double.doubleToLongBits(origin.field_72449_c);
        }
    }
}
