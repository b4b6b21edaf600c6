/*
 * Keeps one ink rectangle per bit-identical set of bounds and height. When the previous result has
 * a match, it returns that earlier object. The output is sorted by height and bounds, so its order
 * repeats.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Deduplicates ink rectangles with identical bounds and returns them in a stable order. */
public final class SaiInkPoolUnionMath {
    /**
     * Orders by y, then x0, z0, x1, z1; canonical makes -0.0 and 0.0 compare equal, in line with
     * Key.
     */
    private static final Comparator<SaiInkPoolMeshMath.Rect> ORDER =
        Comparator.comparingDouble((SaiInkPoolMeshMath.Rect r) -> canonical(r.y))
            .thenComparingDouble(r -> canonical(r.x0)).thenComparingDouble(r -> canonical(r.z0))
            .thenComparingDouble(r -> canonical(r.x1)).thenComparingDouble(r -> canonical(r.z1));

    private SaiInkPoolUnionMath() { }

    public static <T extends SaiInkPoolMeshMath.Rect> List<T> merge(
            Collection<T> source, Collection<T> previous) {
        // Null or empty input gives an immutable empty list, even when previous has entries.
        if (source == null || source.isEmpty()) return Collections.emptyList();
        Map<Key, T> retained = new HashMap<>();
        // If previous holds duplicates, its first instance for each key wins.
        if (previous != null) for (T rectangle : previous) retained.putIfAbsent(new Key(rectangle), rectangle);
        Map<Key, T> merged = new HashMap<>();
        for (T rectangle : source) {
            Key key = new Key(rectangle);
            // Prefer the previously retained instance for identical bounds, else the first source one.
            merged.putIfAbsent(key, retained.getOrDefault(key, rectangle));
        }
        // HashMap order is arbitrary; this sort alone makes the output order stable.
        List<T> result = new ArrayList<>(merged.values());
        result.sort(ORDER);
        return result;
    }

    private static double canonical(double value) {
        // Collapse +0.0 and -0.0 while preserving every other double's exact identity.
        return value == 0.0D ? 0.0D : value;
    }

    /**
     * doubleToLongBits also maps every NaN to one bit pattern, so NaN bounds match each other in
     * Key.
     */
    private static long bits(double value) {
        return Double.doubleToLongBits(canonical(value));
    }

    private static final class Key {
        private final long x0, z0, x1, z1, y;

        Key(SaiInkPoolMeshMath.Rect rectangle) {
            x0 = bits(rectangle.x0); z0 = bits(rectangle.z0); x1 = bits(rectangle.x1);
            z1 = bits(rectangle.z1); y = bits(rectangle.y);
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return x0 == key.x0 && z0 == key.z0 && x1 == key.x1 && z1 == key.z1 && y == key.y;
        }

        @Override public int hashCode() {
            int result = Long.hashCode(y); result = 31 * result + Long.hashCode(x0);
            result = 31 * result + Long.hashCode(z0); result = 31 * result + Long.hashCode(x1);
            return 31 * result + Long.hashCode(z1);
        }
    }
}
