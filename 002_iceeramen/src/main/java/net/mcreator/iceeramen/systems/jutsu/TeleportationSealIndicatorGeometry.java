/*
 * Places a Teleportation Seal marker's indicator above the marker, decides whether a viewer may
 * see and select it, and scores how well a look ray hits it. indicatorPosition lifts the marker by
 * heightOffset, and isSelectableState gates on owner, dimension, setup and expiry. score turns a
 * ray into a RayScore whose ordering puts hits first, then the nearest entry point, then the ray
 * passing closest to the centre, then the marker id, so the smallest score after sorting is the
 * best candidate.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Owner-relative placement, visibility and ray selection for Teleportation Seal markers.
 */
public final class TeleportationSealIndicatorGeometry {
    public static final double GROUND_INDICATOR_HEIGHT = 1.25D;
    public static final double ATTACHED_INDICATOR_HEIGHT = 0.9D;
    public static final double SELECTION_RADIUS = 0.45D;

    /**
     * Squared-length floor below which a ray direction counts as zero length, since normalising it
     * would divide by a near-zero length.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-8D;

    private TeleportationSealIndicatorGeometry() {
    }

    public static double heightOffset(boolean playerAttached) {
        return playerAttached ? ATTACHED_INDICATOR_HEIGHT : GROUND_INDICATOR_HEIGHT;
    }

    public static Vector3d indicatorPosition(Vector3d markerPosition, boolean playerAttached) {
        // A null or NaN/infinite marker position throws here rather than yielding a NaN indicator
        // position.
        if (!isFinite(markerPosition)) {
            throw new IllegalArgumentException("Teleportation Seal indicator requires a finite marker position.");
        }
        return markerPosition.func_72441_c(0.0D, heightOffset(playerAttached), 0.0D);
    }

    public static boolean isVisibleToOwner(UUID viewerId, UUID ownerId) {
        // A null viewer is never visible, and a null owner fails too because a non-null UUID never
        // equals null.
        return viewerId != null && viewerId.equals(ownerId);
    }

    static boolean isSelectableState(
            UUID viewerId,
            UUID ownerId,
            boolean sameDimension,
            boolean configured,
            boolean consumed,
            boolean removed,
            long now,
            long expiryTick) {
        // Every condition must hold; expiryTick is exclusive, so a marker expiring at tick 100 is
        // selectable at tick 99 but not at tick 100.
        return isVisibleToOwner(viewerId, ownerId)
                && sameDimension
                && configured
                && !consumed
                && !removed
                && now < expiryTick;
    }

    /**
     * Scores a ray against a sphere of {@link #SELECTION_RADIUS} around the indicator. Invalid
     * input, markers behind the ray start and rays passing outside the sphere are misses.
     */
    static RayScore score(
            Vector3d rayStart,
            Vector3d rayDirection,
            Vector3d indicatorPosition,
            UUID markerId) {
        if (!isFinite(rayStart)
                || !isFinite(rayDirection)
                || !isFinite(indicatorPosition)
                || markerId == null) {
            return RayScore.miss(markerId);
        }

        double directionLengthSquared = rayDirection.func_189985_c();
        if (!Double.isFinite(directionLengthSquared)
                || directionLengthSquared < MIN_DIRECTION_LENGTH_SQUARED) {
            return RayScore.miss(markerId);
        }

        // Normalise once so distances along the ray are in world units.
        Vector3d direction = rayDirection.func_186678_a(1.0D / Math.sqrt(directionLengthSquared));
        Vector3d fromEye = indicatorPosition.func_178788_d(rayStart);
        if (!isFinite(fromEye)) {
            return RayScore.miss(markerId);
        }

        // Projection of the eye-to-indicator vector on the unit direction; a ray along +x with the
        // indicator at x = -2 gives -2, which is behind the start and a miss.
        double alongRay = fromEye.func_72430_b(direction);
        if (!Double.isFinite(alongRay) || alongRay < 0.0D) {
            return RayScore.miss(markerId);
        }

        // The cross product with a unit direction has the length of the perpendicular distance
        // from the centre to the ray line; an indicator 3 ahead and 0.3 sideways gives 0.09,
        // within the radius squared of 0.2025.
        double perpendicularSquared = fromEye.func_72431_c(direction).func_189985_c();
        double radiusSquared = SELECTION_RADIUS * SELECTION_RADIUS;
        if (!Double.isFinite(perpendicularSquared) || perpendicularSquared > radiusSquared) {
            return RayScore.miss(markerId);
        }

        // Half the chord cut through the sphere, used to step back from the closest approach to
        // where the ray enters; for the example above sqrt(0.1125) is about 0.335, so entry is
        // about 2.665, clamped to 0 when the ray starts inside the sphere.
        double halfChord = Math.sqrt(Math.max(0.0D, radiusSquared - perpendicularSquared));
        return RayScore.hit(Math.max(0.0D, alongRay - halfChord), perpendicularSquared, markerId);
    }

    private static boolean isFinite(Vector3d value) {
        return value != null
                && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }

    static final class RayScore implements Comparable<RayScore> {
        private final boolean hit;
        private final double entryDistance;
        private final double perpendicularSquared;
        private final UUID markerId;

        private RayScore(
                boolean hit,
                double entryDistance,
                double perpendicularSquared,
                UUID markerId) {
            this.hit = hit;
            this.entryDistance = entryDistance;
            this.perpendicularSquared = perpendicularSquared;
            this.markerId = markerId;
        }

        static RayScore hit(
                double entryDistance,
                double perpendicularSquared,
                UUID markerId) {
            return new RayScore(true, entryDistance, perpendicularSquared, markerId);
        }

        static RayScore miss(UUID markerId) {
            // Infinite distances keep a miss behind any hit even when only the distance fields are
            // compared.
            return new RayScore(
                    false,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY,
                    markerId);
        }

        boolean isHit() {
            return hit;
        }

        double getEntryDistance() {
            return entryDistance;
        }

        double getPerpendicularSquared() {
            return perpendicularSquared;
        }

        @Override
        public int compareTo(RayScore other) {
            // A null score sorts after this one.
            if (other == null) {
                return -1;
            }
            // Any hit sorts before any miss, whatever its distances.
            if (hit != other.hit) {
                return hit ? -1 : 1;
            }

            int byEntry = Double.compare(entryDistance, other.entryDistance);
            if (byEntry != 0) {
                return byEntry;
            }

            int byAlignment = Double.compare(perpendicularSquared, other.perpendicularSquared);
            if (byAlignment != 0) {
                return byAlignment;
            }

            // Null marker ids sort last, so ties still resolve to a fixed order.
            if (markerId == null) {
                return other.markerId == null ? 0 : 1;
            }
            if (other.markerId == null) {
                return -1;
            }
            return markerId.compareTo(other.markerId);
        }
    }
}
