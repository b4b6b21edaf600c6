/*
 * Builds the Epic Fight collider transform for Perfect Susanoo flight. residual turns the flight
 * quaternion into a rotation matrix whose translation makes the rotation turn about the profile's
 * pivot rather than the origin. compose combines that residual with the given heading through
 * mulFront and then scales it uniformly by the profile's collider scale. Null inputs throw
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.compat.epicfight;

import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Converts a flight quaternion into a rotation about the flight pivot and
 * composes it with the Epic Fight collider heading.
 */
final class PerfectSusanooEpicFlightMatrix {
    private PerfectSusanooEpicFlightMatrix() {}

    static OpenMatrix4f compose(OpenMatrix4f heading, PerfectSusanooFlightOrientation orientation,
                                SusanooPilotedRigProfile profile) {
        if (heading == null || orientation == null || profile == null) {
            throw new IllegalArgumentException("Perfect Susanoo Epic collider transform is incomplete.");
        }
        OpenMatrix4f flight = residual(orientation, profile);
        // The heading is combined with the flight residual before scaling, so the scale applies to
        // the already-rotated transform.
        heading = flight.mulFront(heading);
        float scale = (float) profile.getEpicColliderScale();
        return heading.scale(scale, scale, scale);
    }

    static OpenMatrix4f residual(PerfectSusanooFlightOrientation orientation,
                                 SusanooPilotedRigProfile profile) {
        if (orientation == null || profile == null) {
            throw new IllegalArgumentException("Perfect Susanoo Epic flight residual is incomplete.");
        }
        // These are the standard unit-quaternion rotation terms. For example, the quaternion
        // (0,0,0,1) gives the identity rotation and, below, a zero translation.
        float x = (float) orientation.getX();
        float y = (float) orientation.getY();
        float z = (float) orientation.getZ();
        float w = (float) orientation.getW();
        float xy = x * y;
        float xz = x * z;
        float xw = x * w;
        float yz = y * z;
        float yw = y * w;
        float zw = z * w;
        float xx2 = 2.0F * x * x;
        float yy2 = 2.0F * y * y;
        float zz2 = 2.0F * z * z;

        OpenMatrix4f matrix = new OpenMatrix4f();
        matrix.m00 = 1.0F - yy2 - zz2;
        matrix.m01 = 2.0F * (xy + zw);
        matrix.m02 = 2.0F * (xz - yw);
        matrix.m10 = 2.0F * (xy - zw);
        matrix.m11 = 1.0F - xx2 - zz2;
        matrix.m12 = 2.0F * (yz + xw);
        matrix.m20 = 2.0F * (xz + yw);
        matrix.m21 = 2.0F * (yz - xw);
        matrix.m22 = 1.0F - xx2 - yy2;

        // The translation is p minus R·p, so the pivot p maps to itself. For example, a half turn
        // about x (x=1, w=0) gives m11 = m22 = -1, sends the pivot (0,h,f) to (0,-h,-f) and yields
        // the translation (0,2h,2f).
        float pivotX = 0.0F;
        float pivotY = (float) profile.getFlightPivotHeight();
        float pivotZ = (float) profile.getFlightPivotForwardOffset();
        float rotatedX = matrix.m00 * pivotX + matrix.m10 * pivotY + matrix.m20 * pivotZ;
        float rotatedY = matrix.m01 * pivotX + matrix.m11 * pivotY + matrix.m21 * pivotZ;
        float rotatedZ = matrix.m02 * pivotX + matrix.m12 * pivotY + matrix.m22 * pivotZ;
        matrix.m30 = pivotX - rotatedX;
        matrix.m31 = pivotY - rotatedY;
        matrix.m32 = pivotZ - rotatedZ;
        return matrix;
    }

}
