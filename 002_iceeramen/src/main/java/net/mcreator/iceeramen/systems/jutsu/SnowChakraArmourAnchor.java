package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Geometry of Chakra Armour's chest anchor. Coordinates are model units
 * (1/16 of a block at base height) relative to the NPC position; model +z
 * is entity forward.
 */
public final class SnowChakraArmourAnchor {

    /** Crystal centre for doto skins, local model frame. */
    public static final double[] ORB = { 0.0, 20.7, 3.1 };
    /** Crystal centre for mizore skins, local model frame. */
    public static final double[] DISC = { 1.8, 16.7, 2.9 };
    /** Fallback anchor for every other skin, local model frame. */
    public static final double[] NODE = { 0.0, 20.8, 2.55 };

    /** Entity height the model units are scaled against. */
    public static final double BASE_HEIGHT = 1.8;
    /** Per-tick particle drag, horizontal and vertical. */
    public static final double DRAG_XZ = 0.82;
    /**
     * Drag is applied per tick to the velocity, giving the geometric series used in reach().
     */
    public static final double DRAG_Y = 0.91;

    private SnowChakraArmourAnchor() {
    }

    /** Local crystal centre for a skin file name, in model units. */
    public static double[] crystal(@Nullable String skinFile) {
        // A null skin file gets the generic anchor.
        if (skinFile == null) {
            return NODE;
        }
        if (skinFile.startsWith("doto")) {
            return ORB;
        }
        if (skinFile.startsWith("mizore")) {
            return DISC;
        }
        return NODE;
    }

    /**
     * Converts the skin's local model offset to a world offset, rotated by
     * the body yaw and scaled by entity height.
     */
    public static double[] offset(@Nullable String skinFile, float bodyYawDegrees, double entityHeight) {
        double[] p = crystal(skinFile);
        double yaw = Math.toRadians(bodyYawDegrees);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        // Scale from model units to blocks, proportional to height: at 1.8 tall one unit is 1/16
        // block.
        double s = entityHeight / BASE_HEIGHT / 16.0;
        // Rotates the local x (right) and z (forward) by body yaw. NODE at yaw 0 gives roughly (0,
        // 1.3, 0.16).
        return new double[] {
                (p[0] * rightX + p[2] * forwardX) * s,
                p[1] * s,
                (p[0] * rightZ + p[2] * forwardZ) * s
        };
    }

    /**
     * Start velocity that carries a drag-slowed particle across delta within
     * the given number of ticks.
     */
    public static Vector3d streamVelocity(Vector3d delta, int ticks) {
        return new Vector3d(delta.field_72450_a * reach(DRAG_XZ, ticks),
                delta.field_72448_b * reach(DRAG_Y, ticks),
                delta.field_72449_c * reach(DRAG_XZ, ticks));
    }

    /** Inverse of the distance a unit start speed covers over the ticks under the given drag. */
    static double reach(double drag, int ticks) {
        // A unit start speed covers 1 + d + ... + d^(n-1) = (1 - d^n)/(1 - d) over n ticks. This
        // returns the inverse: drag 0.82 over 2 ticks gives 0.18/0.3276, about 0.55. Ticks are
        // floored at 1 because 0 would make the divisor zero.
        return (1.0 - drag) / (1.0 - Math.pow(drag, Math.max(1, ticks)));
    }
}
