/*
 * Vector math for the Chidori dash: it checks that a tick's movement stayed on the locked
 * direction and reached its planned distance, picks the dash direction from look and yaw, and
 * traces the dash segment against a target's padded bounds. The entry points treat null or
 * non-finite vectors as zero, or return empty or zero, instead of throwing. normalize falls back
 * to +Z for a zero or invalid direction.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Collision and direction math for the Chidori dash. */
final class ChidoriDashCollision {
    /**
     * Tolerances are in blocks; the lateral one is compared squared, 0.08 * 0.08 = 0.0064.
     */
    static final double LATERAL_TOLERANCE = 0.08D;
    static final double FORWARD_TOLERANCE = 0.08D;

    private ChidoriDashCollision() {
    }

    /**
     * Movement passes when it goes no more than 0.08 backwards along the direction and its
     * sideways part is within 0.08. For direction +Z, delta (0.05, 0, 1) leaves lateral 0.05 and
     * passes, while delta (0.1, 0, 1) fails.
     */
    static boolean followsLockedDirection(Vector3d lockedDirection, Vector3d actualDelta) {
        Vector3d direction = normalize(lockedDirection);
        Vector3d delta = finite(actualDelta) ? actualDelta : Vector3d.field_186680_a;
        double forward = delta.func_72430_b(direction);
        if (forward < -FORWARD_TOLERANCE) {
            return false;
        }
        // Backward movement within the tolerance subtracts nothing, so its whole vector counts as
        // lateral.
        Vector3d lateral = delta.func_178788_d(direction.func_186678_a(Math.max(0.0D, forward)));
        return lateral.func_189985_c() <= LATERAL_TOLERANCE * LATERAL_TOLERANCE;
    }

    static boolean stoppedShort(Vector3d lockedDirection, Vector3d actualDelta, double plannedDistance) {
        Vector3d direction = normalize(lockedDirection);
        Vector3d delta = finite(actualDelta) ? actualDelta : Vector3d.field_186680_a;
        double safePlanned = Double.isFinite(plannedDistance) ? Math.max(0.0D, plannedDistance) : 0.0D;
        // Short when forward progress plus 0.08 is below the plan: with a plan of 2, moving 1.95
        // is not short and moving 1.9 is. Non-finite or negative plans become 0, which is short
        // only for backward movement beyond 0.08.
        return delta.func_72430_b(direction) + FORWARD_TOLERANCE < safePlanned;
    }

    static Vector3d resolveDashDirection(Vector3d look, float headYaw, boolean onGround) {
        Vector3d safeLook = finite(look) ? look : Vector3d.field_186680_a;
        // The vertical part is limited to ±0.25 and kept non-negative on the ground, so a grounded
        // dash never points down.
        double upward = clamp(safeLook.field_72448_b, -0.25D, 0.25D);
        if (onGround && upward < 0.0D) {
            upward = 0.0D;
        }

        Vector3d horizontal = new Vector3d(safeLook.field_72450_a, 0.0D, safeLook.field_72449_c);
        // A near-vertical look loses its horizontal part, so yaw supplies it: yaw 90 gives (-1, 0,
        // about 0).
        if (horizontal.func_189985_c() < 1.0e-6D) {
            double yawRadians = headYaw * Math.PI / 180.0D;
            horizontal = new Vector3d(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        }
        // Scales the horizontal unit vector so the result has unit length: upward 0.25 gives a
        // horizontal length of sqrt(1 - 0.0625) ≈ 0.968.
        double horizontalScale = Math.sqrt(Math.max(0.0D, 1.0D - upward * upward));
        return horizontal.func_72432_b().func_186678_a(horizontalScale)
                .func_72441_c(0.0D, upward, 0.0D);
    }

    /**
     * Trace the segment against the target's inflated bounds. The reported
     * body contact is that hit clamped back onto the real bounds.
     */
    static Optional<Contact> traceTarget(Vector3d start, Vector3d end, AxisAlignedBB targetBounds,
                                         double horizontalExpansion, double verticalExpansion) {
        if (!finite(start) || !finite(end) || targetBounds == null) {
            return Optional.empty();
        }
        // Negative or non-finite expansions are treated as 0.
        double horizontal = Double.isFinite(horizontalExpansion) ? Math.max(0.0D, horizontalExpansion) : 0.0D;
        double vertical = Double.isFinite(verticalExpansion) ? Math.max(0.0D, verticalExpansion) : 0.0D;
        AxisAlignedBB expanded = targetBounds.func_72314_b(horizontal, vertical, horizontal);

        Vector3d expandedHit;
        // A segment that starts inside the padded box hits at its start, at distance 0.
        if (expanded.func_72318_a(start)) {
            expandedHit = start;
        } else {
            Optional<Vector3d> intercept = expanded.func_216365_b(start, end);
            if (intercept.isPresent()) {
                expandedHit = intercept.get();
            } else if (expanded.func_186662_g(1.0e-7D).func_72318_a(end)) {
                expandedHit = end;
            } else {
                return Optional.empty();
            }
        }
        Vector3d bodyContact = clampToBounds(expandedHit, targetBounds);
        // The distance is squared and measured from the start to the padded-box hit, not to the
        // body contact.
        return Optional.of(new Contact(expandedHit, bodyContact, start.func_72436_e(expandedHit)));
    }

    static Vector3d clampToBounds(Vector3d point, AxisAlignedBB bounds) {
        if (!finite(point) || bounds == null) {
            return Vector3d.field_186680_a;
        }
        return new Vector3d(
                clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
                clamp(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
                clamp(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
    }

    private static Vector3d normalize(Vector3d direction) {
        return finite(direction) && direction.func_189985_c() > 1.0e-10D
                ? direction.func_72432_b()
                : new Vector3d(0.0D, 0.0D, 1.0D);
    }

    private static boolean finite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Result of traceTarget: the padded-box hit, the nearest point on the real bounds, and the
     * squared distance from the segment start to the padded hit.
     */
    static final class Contact {
        final Vector3d expandedHit;
        final Vector3d bodyContact;
        final double distanceSquared;

        private Contact(Vector3d expandedHit, Vector3d bodyContact, double distanceSquared) {
            this.expandedHit = expandedHit;
            this.bodyContact = bodyContact;
            this.distanceSquared = distanceSquared;
        }
    }
}
