/*
 * Helpers for picking which facility an interaction targets. compare gives a total, null-tolerant
 * order for ranking candidates, and rayIntersection finds where a look segment meets a facility
 * box. The two methods are independent and hold no state.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Orders facility interaction candidates and intersects rays with facility bounds.
 */
public final class MiningFacilityInteractionTargeting {

    private MiningFacilityInteractionTargeting() {}

    /**
     * Deterministic candidate order: direct hits first, then by distance (non-finite or
     * negative distances last), then by root, then by facility id; nulls sort last.
     */
    public static int compare(boolean leftDirectHit, double leftDistanceSquared, BlockPos leftRoot,
            UUID leftFacilityId, boolean rightDirectHit, double rightDistanceSquared,
            BlockPos rightRoot, UUID rightFacilityId) {
        // A direct hit wins outright, so distance is consulted only between two hits or two
        // misses.
        if (leftDirectHit != rightDirectHit) return leftDirectHit ? -1 : 1;
        // NaN, infinite and negative distances all map to +infinity, so they tie with one another
        // and sort after every valid distance.
        int distance = Double.compare(finiteDistance(leftDistanceSquared),
                finiteDistance(rightDistanceSquared));
        if (distance != 0) return distance;
        int root = compareRoots(leftRoot, rightRoot);
        if (root != 0) return root;
        // Identical references, including both null, tie; otherwise a null id sorts last.
        if (leftFacilityId == rightFacilityId) return 0;
        if (leftFacilityId == null) return 1;
        if (rightFacilityId == null) return -1;
        return leftFacilityId.compareTo(rightFacilityId);
    }

    /**
     * Ray entry point, or, when the start already lies inside the bounds, the point where
     * the ray leaves them.
     */
    public static Vector3d rayIntersection(AxisAlignedBB bounds, Vector3d start, Vector3d end) {
        if (bounds == null || start == null || end == null)
            return null;
        // The box's own trace gives the entry point. If it finds nothing and the start is outside
        // the box, the null result stands.
        Vector3d entry = bounds.func_216365_b(start, end).orElse(null);
        if (entry != null || !bounds.func_72318_a(start))
            return entry;

        // The start is inside the box. For each axis, work out the fraction t of the segment at
        // which the ray reaches the face it travels toward, or +infinity if it barely moves on
        // that axis. Example: box 0..1, start (0.5, 0.5, 0.5) and end (2.5, 0.5, 0.5) give ray (2,
        // 0, 0) and t = 0.25, so the exit is (1, 0.5, 0.5).
        Vector3d ray = end.func_178788_d(start);
        double exitScale = Double.POSITIVE_INFINITY;
        exitScale = nearerExit(exitScale, ray.field_72450_a > 1.0E-8D
                ? (bounds.field_72336_d - start.field_72450_a) / ray.field_72450_a
                : ray.field_72450_a < -1.0E-8D
                        ? (bounds.field_72340_a - start.field_72450_a) / ray.field_72450_a
                        : Double.POSITIVE_INFINITY);
        exitScale = nearerExit(exitScale, ray.field_72448_b > 1.0E-8D
                ? (bounds.field_72337_e - start.field_72448_b) / ray.field_72448_b
                : ray.field_72448_b < -1.0E-8D
                        ? (bounds.field_72338_b - start.field_72448_b) / ray.field_72448_b
                        : Double.POSITIVE_INFINITY);
        exitScale = nearerExit(exitScale, ray.field_72449_c > 1.0E-8D
                ? (bounds.field_72334_f - start.field_72449_c) / ray.field_72449_c
                : ray.field_72449_c < -1.0E-8D
                        ? (bounds.field_72339_c - start.field_72449_c) / ray.field_72449_c
                        : Double.POSITIVE_INFINITY);
        // The smallest t that falls within the segment gives the exit point.
        if (Double.isFinite(exitScale) && exitScale <= 1.0D)
            return start.func_178787_e(ray.func_186678_a(exitScale));

        // No exit within the segment: use its end unless the ray has no length.
        return ray.func_189985_c() > 1.0E-8D ? end : null;
    }

    /**
     * Ignores t at or near zero, so a start lying on a face does not report itself as the exit.
     */
    private static double nearerExit(double current, double candidate) {
        return candidate > 1.0E-8D && candidate < current ? candidate : current;
    }

    private static double finiteDistance(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : Double.POSITIVE_INFINITY;
    }

    /**
     * Orders by X, then Y, then Z, with nulls last.
     */
    private static int compareRoots(BlockPos left, BlockPos right) {
        if (left == right) return 0;
        if (left == null) return 1;
        if (right == null) return -1;
        int x = Integer.compare(left.func_177958_n(), right.func_177958_n());
        if (x != 0) return x;
        int y = Integer.compare(left.func_177956_o(), right.func_177956_o());
        return y != 0 ? y : Integer.compare(left.func_177952_p(), right.func_177952_p());
    }
}
