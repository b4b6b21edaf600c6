/*
 * Describes one bone split at the horizontal plane y = splitY around a pivot, in one of two
 * exclusive modes: a GeoBonePose for the lower part, or absolute matrices for the upper and lower
 * parts. Each private constructor checks its inputs and leaves the other mode's fields null, so
 * hasAbsoluteMatrices tells a reader which getters return non-null values. In matrix mode the
 * normal matrices are derived once at construction. Matrices are copied both on the way in and on
 * the way out, so callers cannot alter the stored pose.
 */
package net.mcreator.iceeramen.client.render.geo;

import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

/**
 * Pose for a bone split at a horizontal seam, given either as a pose for the lower part
 * or as absolute matrices for the upper and lower parts.
 */
public final class GeoBoneSegmentPose {
    private final float pivotX, pivotY, pivotZ, splitY;
    private final GeoBonePose lowerPose;
    private final Matrix4f upperMatrix;
    private final Matrix3f upperNormalMatrix;
    private final Matrix4f lowerMatrix;
    private final Matrix3f lowerNormalMatrix;

    private GeoBoneSegmentPose(float pivotX, float pivotY, float pivotZ, float splitY,
                                GeoBonePose lowerPose) {
        // Both constructors share this check, so infinite or NaN pivots or seam heights throw
        // before any field is set.
        if (!Float.isFinite(pivotX) || !Float.isFinite(pivotY) || !Float.isFinite(pivotZ)
                || !Float.isFinite(splitY)) {
            throw new IllegalArgumentException("Geo bone segment pivots and split coordinate must be finite.");
        }
        if (lowerPose == null) {
            throw new IllegalArgumentException("Geo bone segment requires a lower pose.");
        }
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.splitY = splitY;
        this.lowerPose = lowerPose;
        // Null matrices mark pose mode, and hasAbsoluteMatrices depends on upperMatrix staying
        // null here.
        this.upperMatrix = null;
        this.upperNormalMatrix = null;
        this.lowerMatrix = null;
        this.lowerNormalMatrix = null;
    }

    private GeoBoneSegmentPose(float pivotX, float pivotY, float pivotZ, float splitY,
                                Matrix4f upperMatrix, Matrix4f lowerMatrix) {
        if (!Float.isFinite(pivotX) || !Float.isFinite(pivotY) || !Float.isFinite(pivotZ)
                || !Float.isFinite(splitY)) {
            throw new IllegalArgumentException("Geo bone segment pivots and split coordinate must be finite.");
        }
        if (upperMatrix == null || lowerMatrix == null) {
            throw new IllegalArgumentException("Geo matrix segment requires upper and lower matrices.");
        }
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.splitY = splitY;
        // getLowerPose returns null in this mode, so readers should check hasAbsoluteMatrices
        // before using it.
        this.lowerPose = null;
        // Copying before deriving the normal matrix ties the normal to the stored copy rather than
        // to an argument the caller may still change.
        this.upperMatrix = new Matrix4f(upperMatrix);
        this.upperNormalMatrix = normalMatrix(this.upperMatrix);
        this.lowerMatrix = new Matrix4f(lowerMatrix);
        this.lowerNormalMatrix = normalMatrix(this.lowerMatrix);
    }

    public static GeoBoneSegmentPose atHorizontalSeam(float pivotX, float pivotY, float pivotZ,
                                                      float splitY, GeoBonePose lowerPose) {
        return new GeoBoneSegmentPose(pivotX, pivotY, pivotZ, splitY, lowerPose);
    }

    public static GeoBoneSegmentPose atHorizontalSeamMatrices(
            float pivotX, float pivotY, float pivotZ, float splitY,
            Matrix4f upperMatrix, Matrix4f lowerMatrix) {
        return new GeoBoneSegmentPose(pivotX, pivotY, pivotZ, splitY, upperMatrix, lowerMatrix);
    }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getSplitY() { return splitY; }
    public GeoBonePose getLowerPose() { return lowerPose; }
    /**
     * Only upperMatrix is tested because the matrix constructor rejects a null for either matrix,
     * so both are set or neither is.
     */
    boolean hasAbsoluteMatrices() { return upperMatrix != null; }
    Matrix4f upperMatrix() { return upperMatrix == null ? null : new Matrix4f(upperMatrix); }
    Matrix3f upperNormalMatrix() {
        return upperNormalMatrix == null ? null : new Matrix3f(upperNormalMatrix);
    }
    Matrix4f lowerMatrix() { return lowerMatrix == null ? null : new Matrix4f(lowerMatrix); }
    Matrix3f lowerNormalMatrix() {
        return lowerNormalMatrix == null ? null : new Matrix3f(lowerNormalMatrix);
    }

    /** Inverse transpose of the upper-left 3x3, or the plain 3x3 when it cannot be inverted. */
    private static Matrix3f normalMatrix(Matrix4f matrix) {
        Matrix3f upperLeft = new Matrix3f(matrix);
        // normal is a separate copy so that, when inversion fails, the else branch can fall back
        // to upperLeft, which was never touched.
        Matrix3f normal = new Matrix3f(upperLeft);
        if (normal.func_226123_f_()) normal.func_226110_a_();
        else normal = upperLeft;
        return normal;
    }
}
