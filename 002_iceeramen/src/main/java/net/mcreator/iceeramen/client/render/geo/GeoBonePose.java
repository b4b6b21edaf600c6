/*
 * Holds one validated bone transform as nine floats: three for position, three for rotation stored
 * in degrees, and three for scale. Every factory ends in the private constructor through
 * ofPixelsDegrees, so the finiteness and positive-scale checks apply to all of them, including the
 * radians path after its conversion. The single-channel factories fill the other channels with
 * identity values. The identity pose itself is one shared instance.
 */
package net.mcreator.iceeramen.client.render.geo;

/** Immutable translation, rotation and scale for one Geo bone; positions in model pixels, rotations in degrees. */
public final class GeoBonePose {
    /**
     * Shared by every identity() call, which works because all fields are final and no method
     * changes them.
     */
    private static final GeoBonePose IDENTITY = new GeoBonePose(0, 0, 0, 0, 0, 0, 1, 1, 1);
    private final float positionX, positionY, positionZ, rotationX, rotationY, rotationZ, scaleX, scaleY, scaleZ;

    private GeoBonePose(float positionX, float positionY, float positionZ,
                        float rotationX, float rotationY, float rotationZ,
                        float scaleX, float scaleY, float scaleZ) {
        // Groups are checked in the order position, rotation, scale, so a pose that is bad in
        // several groups reports position first; NaN and both infinities fail.
        requireFinite(positionX, positionY, positionZ, "position");
        requireFinite(rotationX, rotationY, rotationZ, "rotation");
        requireFinite(scaleX, scaleY, scaleZ, "scale");
        // Zero counts as invalid, so scale(0, 1, 1) throws, as does any negative component.
        if (scaleX <= 0 || scaleY <= 0 || scaleZ <= 0) {
            throw new IllegalArgumentException("Geo bone pose scale components must be positive.");
        }
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.rotationZ = rotationZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public static GeoBonePose identity() {
        return IDENTITY;
    }

    /**
     * Rotation and scale are left at identity, so the pose only moves the bone.
     */
    public static GeoBonePose positionPixels(float x, float y, float z) {
        return ofPixelsDegrees(x, y, z, 0, 0, 0, 1, 1, 1);
    }

    public static GeoBonePose rotationDegrees(float rx, float ry, float rz) {
        return ofPixelsDegrees(0, 0, 0, rx, ry, rz, 1, 1, 1);
    }

    /**
     * Values are converted before they are validated, so a finite but huge radian input such as
     * 3e38 becomes an infinite float after the degree cast and is rejected; Math.PI on X is stored
     * as 180.
     */
    public static GeoBonePose rotationRadians(float rx, float ry, float rz) {
        return ofPixelsRadians(0, 0, 0, rx, ry, rz, 1, 1, 1);
    }

    public static GeoBonePose scale(float x, float y, float z) {
        return ofPixelsDegrees(0, 0, 0, 0, 0, 0, x, y, z);
    }

    public static GeoBonePose ofPixelsDegrees(float positionX, float positionY, float positionZ,
                                              float rotationX, float rotationY, float rotationZ,
                                              float scaleX, float scaleY, float scaleZ) {
        return new GeoBonePose(positionX, positionY, positionZ, rotationX, rotationY, rotationZ,
                scaleX, scaleY, scaleZ);
    }

    public static GeoBonePose ofPixelsRadians(float positionX, float positionY, float positionZ,
                                              float rotationXRadians, float rotationYRadians,
                                              float rotationZRadians,
                                              float scaleX, float scaleY, float scaleZ) {
        return ofPixelsDegrees(positionX, positionY, positionZ,
                (float) Math.toDegrees(rotationXRadians),
                (float) Math.toDegrees(rotationYRadians),
                (float) Math.toDegrees(rotationZRadians), scaleX, scaleY, scaleZ);
    }

    public float getPositionX() { return positionX; }
    public float getPositionY() { return positionY; }
    public float getPositionZ() { return positionZ; }
    public float getRotationXDegrees() { return rotationX; }
    public float getRotationYDegrees() { return rotationY; }
    public float getRotationZDegrees() { return rotationZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    /**
     * Axis 0 selects X and 1 selects Y; any other value, including a negative or 3, falls through
     * to Z, so callers must keep the axis in 0 to 2 themselves.
     */
    float position(int axis) { return axis == 0 ? positionX : axis == 1 ? positionY : positionZ; }
    float rotationDegrees(int axis) { return axis == 0 ? rotationX : axis == 1 ? rotationY : rotationZ; }
    float scale(int axis) { return axis == 0 ? scaleX : axis == 1 ? scaleY : scaleZ; }

    private static void requireFinite(float a, float b, float c, String label) {
        if (!Float.isFinite(a) || !Float.isFinite(b) || !Float.isFinite(c)) {
            throw new IllegalArgumentException("Geo bone pose " + label + " components must be finite.");
        }
    }
}
