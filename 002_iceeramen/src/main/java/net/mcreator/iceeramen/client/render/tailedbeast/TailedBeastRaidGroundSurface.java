/*
 * Answers SurfaceSampler height queries from collision boxes read around each sampled block,
 * keeping them in a per-world cache so later frames reuse earlier reads. A bound instance re-reads
 * a column when it is missing, at least CACHE_TICKS old, or stamped later than the world's current
 * time, but only while its read budget lasts; otherwise it uses the cached boxes, or returns the
 * nominal height when none exist.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

final class TailedBeastRaidGroundSurface
        implements TailedBeastRaidGroundMesh.SurfaceSampler {
    static final int VERTICAL_RANGE = 12;
    static final int MAX_COLUMNS_PER_FRAME = 768;
    static final int MAX_CACHED_COLUMNS = 8_192;
    static final int CACHE_TICKS = 10;
    /**
     * Weak keys let a world's cache be dropped once nothing else holds the world; every instance
     * bound to one world shares its cache.
     */
    private static final Map<World, ColumnCache> WORLDS = new WeakHashMap<>();

    private final World world;
    private final ColumnCache cache;
    final Vector3d renderOrigin;
    private final BlockPos.Mutable keyPosition = new BlockPos.Mutable();
    /**
     * Counted down per instance, so each bind call starts with a fresh budget of 768 reads.
     */
    private int remaining = MAX_COLUMNS_PER_FRAME;

    private TailedBeastRaidGroundSurface(World world, Vector3d renderOrigin) {
        this.world = world;
        this.renderOrigin = renderOrigin;
        this.cache = WORLDS.computeIfAbsent(world, ignored -> new ColumnCache());
    }

    static TailedBeastRaidGroundSurface bind(World world, Vector3d renderOrigin) {
        return new TailedBeastRaidGroundSurface(world, renderOrigin);
    }

    @Override
    public double surfaceY(double worldX, double nominalY, double worldZ) {
        int x = MathHelper.func_76128_c(worldX);
        int y = MathHelper.func_76128_c(nominalY);
        int z = MathHelper.func_76128_c(worldZ);
        // The key packs X, Y and Z, so one column sampled at different nominal heights is cached
        // as separate entries.
        long key = keyPosition.func_181079_c(x, y, z).func_218275_a();
        long now = world.func_82737_E();
        Column column = cache.columns.get(key);
        // The now < column.tick test forces a re-read when world time has gone backwards, which
        // would otherwise keep the entry fresh.
        if ((column == null || now - column.tick >= CACHE_TICKS || now < column.tick)
                && remaining > 0) {
            remaining--;
            column = readColumn(x, y, z, now);
            cache.columns.put(key, column);
        }
        // Null here means no cached column and no budget left.
        return column == null ? nominalY : closestSurface(
                column.boxes, worldX, nominalY, worldZ);
    }

    private Column readColumn(int x, int nominalY, int z, long tick) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        BlockPos.Mutable position = new BlockPos.Mutable(x, nominalY, z);
        if (world.func_175667_e(position)) {
            // Example: nominalY 64 scans blocks 51 to 77. When the gate check above fails, the
            // column is stored with no boxes and samples as nominalY until it is re-read.
            int minY = Math.max(0, nominalY - VERTICAL_RANGE - 1);
            int maxY = Math.min(world.func_217301_I() - 1,
                    nominalY + VERTICAL_RANGE + 1);
            for (int y = minY; y <= maxY; y++) {
                position.func_181079_c(x, y, z);
                VoxelShape shape = world.func_180495_p(position)
                        .func_196952_d(world, position);
                for (AxisAlignedBB box : shape.func_197756_d()) {
                    // Shape boxes are block-local; offsetting by x, y and z puts them in world
                    // space for closestSurface.
                    boxes.add(box.func_72317_d(x, y, z));
                }
            }
        }
        return new Column(tick, boxes);
    }

    /**
     * Picks the top face nearest nominalY among boxes covering (x, z) and within VERTICAL_RANGE,
     * skipping buried tops; with no candidate it returns nominalY, and on ties the first box found
     * wins.
     */
    static double closestSurface(List<AxisAlignedBB> boxes,
                                 double x,
                                 double nominalY,
                                 double z) {
        double result = nominalY;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : boxes) {
            if (!containsColumn(box, x, z)) continue;
            double top = box.field_72337_e;
            double distance = Math.abs(top - nominalY);
            if (distance > VERTICAL_RANGE || distance >= bestDistance) continue;
            // Skip tops that are covered by another box in the same column.
            boolean buried = false;
            for (AxisAlignedBB cover : boxes) {
                if (!containsColumn(cover, x, z)) continue;
                // Example: blocks at 63 and 64 give boxes [63,64] and [64,65]; top 64 is buried
                // because the upper box spans 64.025, while top 65 is kept. A box never buries
                // itself, since its maxY equals top.
                if (cover.field_72338_b < top + 0.025D
                        && cover.field_72337_e > top + 0.025D) {
                    buried = true;
                    break;
                }
            }
            if (!buried) {
                result = top;
                bestDistance = distance;
            }
        }
        return result;
    }

    private static boolean containsColumn(AxisAlignedBB box, double x, double z) {
        // Edges are inclusive, so a point on a shared edge is covered by the boxes on both sides.
        return x >= box.field_72340_a && x <= box.field_72336_d
                && z >= box.field_72339_c && z <= box.field_72334_f;
    }

    private static final class ColumnCache {
        /**
         * Access order plus removeEldestEntry makes this a least-recently-used cache capped at
         * MAX_CACHED_COLUMNS entries.
         */
        final Map<Long, Column> columns = new LinkedHashMap<Long, Column>(
                256, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Column> eldest) {
                return size() > MAX_CACHED_COLUMNS;
            }
        };
    }

    private static final class Column {
        final long tick;
        final List<AxisAlignedBB> boxes;

        Column(long tick, List<AxisAlignedBB> boxes) {
            this.tick = tick;
            this.boxes = boxes;
        }
    }
}
