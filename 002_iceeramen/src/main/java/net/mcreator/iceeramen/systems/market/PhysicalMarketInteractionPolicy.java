/*
 * Static checks for a market interaction: a tick-based rate limit, and a test that a ray from the
 * eye reaches a target box within a visible distance. Both return false on null or unusable input
 * instead of throwing.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class PhysicalMarketInteractionPolicy {
    private static final double MIN_LOOK_LENGTH_SQ = 1.0E-6D;
    private static final double BLOCK_DISTANCE_EPSILON_SQ = 1.0E-7D;

    private PhysicalMarketInteractionPolicy() {
    }

    /**
     * Limiting applies only with a previous tick and a positive interval. For example, now 105,
     * last 100 and interval 10 give 5 < 10, so the call is limited; a now earlier than last also
     * counts as limited.
     */
    static boolean isRateLimited(long nowTick, @Nullable Long lastTick, long minimumIntervalTicks) {
        return lastTick != null
                && minimumIntervalTicks > 0L
                && (nowTick < lastTick || nowTick - lastTick.longValue() < minimumIntervalTicks);
    }

    static boolean rayReachesTarget(Vector3d eye, Vector3d look, double maximumDistance,
                                    AxisAlignedBB targetBounds, double visibleDistanceSq) {
        if (eye == null || look == null || targetBounds == null) {
            return false;
        }
        if (!isFinite(eye) || !isFinite(look) || !Double.isFinite(maximumDistance) || maximumDistance <= 0.0D) {
            return false;
        }
        if (!Double.isFinite(visibleDistanceSq) || visibleDistanceSq < 0.0D || look.func_189985_c() < MIN_LOOK_LENGTH_SQ) {
            return false;
        }

        // The ray ends maximumDistance along look from eye. An eye already inside targetBounds
        // counts as a hit at the eye itself, and the earlier look-length check keeps near-zero
        // look vectors out of this step.
        Vector3d end = eye.func_178787_e(look.func_72432_b().func_186678_a(maximumDistance));
        Optional<Vector3d> intersection = targetBounds.func_72318_a(eye)
                ? Optional.of(eye)
                : targetBounds.func_216365_b(eye, end);
        if (!intersection.isPresent()) {
            return false;
        }

        double targetDistanceSq = eye.func_72436_e(intersection.get());
        // The 1e-7 slack lets a hit at the visible limit pass despite rounding; for example,
        // 9.00000001 against 9.0 passes.
        return targetDistanceSq <= visibleDistanceSq + BLOCK_DISTANCE_EPSILON_SQ;
    }

    private static boolean isFinite(Vector3d vector) {
        return Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }
}
