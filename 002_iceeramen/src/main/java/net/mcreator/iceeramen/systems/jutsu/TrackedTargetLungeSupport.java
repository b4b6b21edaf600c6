package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Shared target-intercept velocity planning for tracked lunge jutsus.
 */
public final class TrackedTargetLungeSupport {
    /** Default lunge length in ticks. */
    public static final int STANDARD_LUNGE_TICKS = 6;

    private static final double EPSILON = 1.0E-8D;

    private TrackedTargetLungeSupport() {
    }

    /**
     * Plans one step toward a clear standoff from the target bounds, rather than toward the target center. The
     * standoff is measured along the mover-to-target horizontal approach direction between both bounds' projected
     * horizontal radii. The remaining ticks split the total distance, so fewer ticks give a larger step.
     */
    public static Vector3d stepTowardContact(AxisAlignedBB moverBounds, AxisAlignedBB targetBounds,
            int remainingTicks, double standoff) {
        // Arguments are checked up front so that bad input throws instead of producing NaN or an
        // infinite step.
        if (moverBounds == null || targetBounds == null) {
            throw new IllegalArgumentException("Tracked lunge planning requires mover and target bounds.");
        }
        if (remainingTicks <= 0) {
            throw new IllegalArgumentException("Tracked lunge remaining ticks must be positive: " + remainingTicks + ".");
        }
        if (!Double.isFinite(standoff) || standoff < 0.0D) {
            throw new IllegalArgumentException("Tracked lunge standoff must be finite and non-negative: " + standoff + ".");
        }
        Vector3d moverCenter = center(moverBounds);
        Vector3d targetCenter = center(targetBounds);
        Vector3d horizontal = new Vector3d(
                targetCenter.field_72450_a - moverCenter.field_72450_a,
                0.0D,
                targetCenter.field_72449_c - moverCenter.field_72449_c);
        // When the centers coincide horizontally, the direction falls back to +Z so that a zero
        // vector is not normalized.
        Vector3d direction = horizontal.func_189985_c() > EPSILON
                ? horizontal.func_72432_b()
                : new Vector3d(0.0D, 0.0D, 1.0D);
        // For two 0.6-wide boxes approached along X, the separation is 0.3 + 0.3 + standoff.
        double separation = projectedHorizontalRadius(moverBounds, direction)
                + projectedHorizontalRadius(targetBounds, direction)
                + standoff;
        double moverHeight = moverBounds.field_72337_e - moverBounds.field_72338_b;
        // The destination center puts the mover's feet level with the target's bottom.
        Vector3d destinationCenter = new Vector3d(
                targetCenter.field_72450_a - direction.field_72450_a * separation,
                targetBounds.field_72338_b + moverHeight * 0.5D,
                targetCenter.field_72449_c - direction.field_72449_c * separation);
        // Remaining offset divided evenly by the remaining ticks. With 6 blocks and 3 ticks left
        // the step is 2, so recomputing each tick lands on the last tick.
        return destinationCenter.func_178788_d(moverCenter).func_186678_a(1.0D / remainingTicks);
    }

    /** Projects the bounds' horizontal rectangle support onto the unit approach direction. */
    static double projectedHorizontalRadius(AxisAlignedBB bounds, Vector3d horizontalDirection) {
        Vector3d direction = new Vector3d(horizontalDirection.field_72450_a, 0.0D, horizontalDirection.field_72449_c);
        // Re-normalizes the direction so callers may pass any horizontal vector. A degenerate
        // vector falls back to +Z, as in stepTowardContact.
        if (direction.func_189985_c() <= EPSILON) {
            direction = new Vector3d(0.0D, 0.0D, 1.0D);
        } else {
            direction = direction.func_72432_b();
        }
        double halfX = (bounds.field_72336_d - bounds.field_72340_a) * 0.5D;
        double halfZ = (bounds.field_72334_f - bounds.field_72339_c) * 0.5D;
        // Support of the rectangle along the direction. A 1×1 box approached diagonally gives
        // about 0.707.
        return Math.abs(direction.field_72450_a) * halfX + Math.abs(direction.field_72449_c) * halfZ;
    }

    private static Vector3d center(AxisAlignedBB bounds) {
        return new Vector3d(
                (bounds.field_72340_a + bounds.field_72336_d) * 0.5D,
                (bounds.field_72338_b + bounds.field_72337_e) * 0.5D,
                (bounds.field_72339_c + bounds.field_72334_f) * 0.5D);
    }
}
