/*
 * Builds a per-cell map of terrain samples for a flush ink surface, calling the sampler only for
 * cells that are new or whose surface height changed and reusing the previous column otherwise.
 * The snapshot also records which x-z columns hold a cell, so exposedEdges can tell which sides of
 * a patch border empty ground.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSurface;

/** Reuses support-terrain samples while a flush pool's surface columns are unchanged. */
public final class SaiInkPoolTerrainCache {
    private SaiInkPoolTerrainCache() { }

    public static <T extends SaiInkPoolMeshMath.Rect> Snapshot<T> update(Snapshot<T> previous,
            Collection<SaiInkFlushSurface.Cell> cells,
            Function<SaiInkFlushSurface.Cell, List<T>> sampleTerrain) {
        Map<Long, Column<T>> current = new LinkedHashMap<>();
        Set<Long> occupied = new HashSet<>();
        for (SaiInkFlushSurface.Cell cell : cells) {
            long key = cell.key();
            Column<T> column = previous == null ? null : previous.byCell.get(key);
            // A column is reused only under the same key and the same surfaceY; any other case
            // samples afresh.
            if (column == null || column.surfaceY != cell.surfaceY) {
                column = new Column<>(cell, sampleTerrain.apply(cell));
            }
            current.put(key, column);
            // occupied packs x and z itself, independent of cell.key().
            occupied.add(columnKey(cell.x, cell.z));
        }
        return new Snapshot<>(current, occupied);
    }

    public static final class Column<T extends SaiInkPoolMeshMath.Rect> {
        public final int x, z; public final double surfaceY; public final List<T> support;
        private Column(SaiInkFlushSurface.Cell cell, List<T> support) {
            x = cell.x; z = cell.z; surfaceY = cell.surfaceY;
            // Copies the sampler's list, so later changes to that list do not reach the cache.
            this.support = Collections.unmodifiableList(new ArrayList<>(support));
        }
    }

    public static final class Snapshot<T extends SaiInkPoolMeshMath.Rect> {
        private final Map<Long, Column<T>> byCell; private final Set<Long> occupied;
        private Snapshot(Map<Long, Column<T>> byCell, Set<Long> occupied) {
            this.byCell = Collections.unmodifiableMap(byCell); this.occupied = occupied;
        }
        public Collection<Column<T>> columns() { return byCell.values(); }
        public Column<T> column(long key) { return byCell.get(key); }
        /**
         * Sets a side bit (west 1, south 2, east 4, north 8) only when the patch reaches that side
         * of its column, the column is not on a 16-block boundary there, and the next column holds
         * no cell. x & 15 also works for negatives: -16 gives 0 and -1 gives 15.
         */
        public int exposedEdges(Column<T> source, SaiInkPoolMeshMath.Rect patch) {
            int exposed = 0, x = source.x, z = source.z;
            if (patch.x0 == x && (x & 15) != 0 && !occupied.contains(columnKey(x - 1, z))) exposed |= 1;
            if (patch.x1 == x + 1 && (x & 15) != 15 && !occupied.contains(columnKey(x + 1, z))) exposed |= 4;
            if (patch.z0 == z && (z & 15) != 0 && !occupied.contains(columnKey(x, z - 1))) exposed |= 8;
            if (patch.z1 == z + 1 && (z & 15) != 15 && !occupied.contains(columnKey(x, z + 1))) exposed |= 2;
            return exposed;
        }
    }

    private static long columnKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
