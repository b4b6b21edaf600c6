/*
 * Geometry checks for the Nara shadow path, a polyline over X and Z coordinates with a distance
 * value per node. A ray hit is projected onto the requested segment and rejected when it lies
 * behind the start, past the end or off the line. Generated and serialized segments are checked
 * against a sample spacing with small tolerances, and a path can be trimmed in place to a target
 * distance. Every check rejects non-finite input, and the trim and append checks measure chords at
 * float precision.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

final class NaraShadowPathGeometry {
    /**
     * Generated segments this short or shorter are treated as unusable.
     */
    private static final double MIN_USABLE_SEGMENT_LENGTH = 0.04D;
    /**
     * Smallest nonzero length or distance accepted anywhere here; it is also the slack allowed
     * past a requested end.
     */
    private static final double MIN_SERIALIZED_SEGMENT_LENGTH = 0.001D;
    /**
     * Extra length allowed above the sample spacing for a chord built from float coordinates.
     */
    private static final double PACKET_SEGMENT_TOLERANCE = 0.06D;
    private static final double RAY_POSITION_EPSILON = 0.001D;
    /**
     * Compared against the squared off-axis distance, so a hit may sit at most 0.01 from the
     * requested line.
     */
    private static final double MAX_RAY_OFF_AXIS = 0.01D;

    private NaraShadowPathGeometry() {
    }

    /**
     * Bounds a block ray trace to the exact requested shadow segment. Rays on the
     * opposite side of the start and collisions beyond the requested length are
     * therefore treated as if they did not touch that direction.
     */
    static Vector3d boundRayHitToRequestedSegment(Vector3d start, Vector3d intendedEnd,
            Vector3d rayHit) {
        // Example: start (0,0,0), intended end (4,0,0) and hit (2.5,0,0.005) give direction
        // (1,0,0), distance 2.5 and off-axis error 0.005, so (2.5,0,0) is returned; a hit at
        // (4.0005,0,0) is accepted and clamped to (4,0,0).
        if (!isFinite(start) || !isFinite(intendedEnd) || !isFinite(rayHit)) {
            return null;
        }
        Vector3d requestedDelta = intendedEnd.func_178788_d(start);
        double requestedLength = requestedDelta.func_72433_c();
        if (!Double.isFinite(requestedLength) || requestedLength <= MIN_SERIALIZED_SEGMENT_LENGTH) {
            return null;
        }
        Vector3d requestedDirection = requestedDelta.func_186678_a(1.0D / requestedLength);
        Vector3d hitDelta = rayHit.func_178788_d(start);
        // The dot product with the unit direction is how far along the segment the hit lies; zero
        // or negative means at or behind the start.
        double distanceAlongSegment = hitDelta.func_72430_b(requestedDirection);
        if (!Double.isFinite(distanceAlongSegment)
                || distanceAlongSegment <= MIN_SERIALIZED_SEGMENT_LENGTH
                || distanceAlongSegment > requestedLength + MIN_SERIALIZED_SEGMENT_LENGTH) {
            return null;
        }
        Vector3d offAxis = hitDelta.func_178788_d(requestedDirection
                .func_186678_a(distanceAlongSegment));
        if (!Double.isFinite(offAxis.func_189985_c())
                || offAxis.func_189985_c() > MAX_RAY_OFF_AXIS * MAX_RAY_OFF_AXIS) {
            return null;
        }
        // The result lies exactly on the requested line, so small sideways drift in the hit is
        // dropped.
        return start.func_178787_e(requestedDirection.func_186678_a(Math.min(
                distanceAlongSegment, requestedLength)));
    }

    /**
     * For requested length 0.5 and spacing 0.3, the actual length must lie in (0.04, 0.301].
     */
    static boolean isGeneratedSegmentWithinBounds(double actualLength, double requestedLength,
            double maximumSampleSpacing) {
        return Double.isFinite(actualLength)
                && Double.isFinite(requestedLength)
                && Double.isFinite(maximumSampleSpacing)
                && requestedLength > MIN_SERIALIZED_SEGMENT_LENGTH
                && maximumSampleSpacing > MIN_SERIALIZED_SEGMENT_LENGTH
                && actualLength > MIN_USABLE_SEGMENT_LENGTH
                && actualLength <= Math.min(requestedLength,
                maximumSampleSpacing) + MIN_SERIALIZED_SEGMENT_LENGTH;
    }

    /**
     * Returns the new point count and may overwrite the last kept node. Example: distances 0, 1, 2
     * at x 0, 1, 2 with target 1.5 skip the first segment, interpolate halfway along the second,
     * set node 2 to x 1.5 and distance 1.5, and return 3.
     */
    static int trimPathToDistance(double targetDistance, double[] pathX, double[] pathZ,
            double[] pathDistance, int pointCount, double maximumSampleSpacing) {
        if (!Double.isFinite(targetDistance)
                || !Double.isFinite(maximumSampleSpacing)
                || maximumSampleSpacing <= MIN_SERIALIZED_SEGMENT_LENGTH
                || pathX == null || pathZ == null || pathDistance == null
                || pointCount < 1 || pointCount > pathX.length
                || pointCount > pathZ.length || pointCount > pathDistance.length) {
            throw new IllegalArgumentException(
                    "Nara shadow path trim requires finite bounded path data.");
        }
        // A single point, or a target at or past the final distance, needs no trimming.
        if (pointCount <= 1 || targetDistance >= pathDistance[pointCount - 1]) {
            return pointCount;
        }

        // A negative target is clamped to zero.
        double safeTargetDistance = Math.max(0.0D, targetDistance);
        for (int index = 1; index < pointCount; index++) {
            double previousDistance = pathDistance[index - 1];
            double nextDistance = pathDistance[index];
            if (!Double.isFinite(previousDistance)
                    || !Double.isFinite(nextDistance)
                    || nextDistance <= previousDistance) {
                // Malformed distances: retain only the safe prefix.
                return Math.max(1, index);
            }
            if (safeTargetDistance > nextDistance) {
                continue;
            }

            double distanceFromPrevious = safeTargetDistance - previousDistance;
            double distanceToNext = nextDistance - safeTargetDistance;
            // Target within 0.001 of the previous node: keep nodes up to that one.
            if (distanceFromPrevious <= MIN_SERIALIZED_SEGMENT_LENGTH) {
                return index;
            }
            // Target within 0.001 of the next node: keep that node unchanged rather than write a
            // near-duplicate.
            if (distanceToNext <= MIN_SERIALIZED_SEGMENT_LENGTH) {
                return index + 1;
            }
            double interpolation = Math.max(0.0D, Math.min(1.0D,
                    distanceFromPrevious / (nextDistance - previousDistance)));
            double trimmedX = pathX[index - 1] + (pathX[index] - pathX[index - 1])
                    * interpolation;
            double trimmedZ = pathZ[index - 1] + (pathZ[index] - pathZ[index - 1])
                    * interpolation;
            // Both ends are cast to float before measuring, matching the float coordinates that
            // isSerializedAppendWithinBounds checks.
            double serializedDx = (double) (float) trimmedX - (float) pathX[index - 1];
            double serializedDz = (double) (float) trimmedZ - (float) pathZ[index - 1];
            double serializedLength = Math.sqrt(serializedDx * serializedDx
                    + serializedDz * serializedDz);
            if (!Double.isFinite(serializedLength)
                    || serializedLength <= MIN_SERIALIZED_SEGMENT_LENGTH
                    || serializedLength > maximumSampleSpacing + PACKET_SEGMENT_TOLERANCE) {
                // Keep the last representable node when the trimmed chord cannot be serialized.
                return index;
            }
            pathX[index] = trimmedX;
            pathZ[index] = trimmedZ;
            pathDistance[index] = safeTargetDistance;
            return index + 1;
        }
        return pointCount;
    }

    /**
     * firstPointIndex must be at least 1 and the batch must fit: with maximumPointCount 32 and
     * firstPointIndex 30, at most 2 entries are allowed. Spacing is compared only between
     * consecutive entries of this batch.
     */
    static boolean isSerializedAppendWithinBounds(int firstPointIndex, float[] relativeX,
            float[] relativeZ, int maximumPointCount, double maximumCoordinate,
            double maximumSampleSpacing) {
        if (relativeX == null || relativeZ == null || relativeX.length != relativeZ.length
                || firstPointIndex < 1 || maximumPointCount < 2
                || firstPointIndex >= maximumPointCount || relativeX.length < 1
                || relativeX.length > maximumPointCount - firstPointIndex
                || !Double.isFinite(maximumCoordinate)
                || !Double.isFinite(maximumSampleSpacing)
                || maximumCoordinate <= 0.0D
                || maximumSampleSpacing <= MIN_SERIALIZED_SEGMENT_LENGTH) {
            return false;
        }
        for (int index = 0; index < relativeX.length; index++) {
            float x = relativeX[index];
            float z = relativeZ[index];
            if (!Float.isFinite(x) || !Float.isFinite(z)
                    || Math.abs((double) x) > maximumCoordinate
                    || Math.abs((double) z) > maximumCoordinate) {
                return false;
            }
            if (index > 0) {
                double dx = (double) x - (double) relativeX[index - 1];
                double dz = (double) z - (double) relativeZ[index - 1];
                double segmentLength = Math.sqrt(dx * dx + dz * dz);
                if (!Double.isFinite(segmentLength)
                        || segmentLength <= MIN_SERIALIZED_SEGMENT_LENGTH
                        || segmentLength > maximumSampleSpacing + PACKET_SEGMENT_TOLERANCE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean isFinite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }
}
