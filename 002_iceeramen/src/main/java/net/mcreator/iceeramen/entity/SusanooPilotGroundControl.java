/*
 * Turns the pilot's current motion plus movement input into new motion and leaves the vertical
 * part unchanged. With no input, horizontal speed keeps 35%. With input, motion splits into a part
 * along the input direction, kept whole when it points forward and cut to 25% when it points
 * backward, and a sideways part cut to 35%. Horizontal parts below 0.0001 are zeroed last.
 */
package net.mcreator.iceeramen.entity;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Ground grip for the Susanoo pilot: damps horizontal motion that does not follow the
 * current movement input, working only on plain values and a Vector3d.
 */
final class SusanooPilotGroundControl {
    static final double RELEASE_RETENTION = 0.35;
    static final double LATERAL_RETENTION = 0.35;
    static final double REVERSAL_RETENTION = 0.25;
    private static final double INPUT_EPSILON_SQ = 1.0E-6;
    private static final double MOTION_DEAD_ZONE = 0.0001;

    private SusanooPilotGroundControl() {
    }

    static Vector3d applyGrip(Vector3d motion, float strafe, float forward, float yawDegrees) {
        if (motion == null) {
            throw new IllegalArgumentException("Susanoo ground grip requires motion.");
        }
        // Input of length 0.001 or less (squared 1e-6) counts as released.
        double inputLengthSq = (double) strafe * strafe + (double) forward * forward;
        if (inputLengthSq <= INPUT_EPSILON_SQ) {
            return withHorizontalDeadZone(new Vector3d(motion.field_72450_a * RELEASE_RETENTION,
                    motion.field_72448_b, motion.field_72449_c * RELEASE_RETENTION));
        }

        // Only input longer than 1 is scaled down: diagonal (1, 1) becomes length 1, while 0.5
        // stays 0.5.
        double inverseLength = inputLengthSq > 1.0 ? 1.0 / Math.sqrt(inputLengthSq) : 1.0;
        double localStrafe = strafe * inverseLength;
        double localForward = forward * inverseLength;
        float yawRadians = yawDegrees * ((float) Math.PI / 180.0F);
        double sin = MathHelper.func_76126_a(yawRadians);
        double cos = MathHelper.func_76134_b(yawRadians);
        // Turns the input by yaw into world X/Z: yaw 0 with forward 1 gives (0, 1), and yaw 90
        // gives (-1, 0).
        double desiredX = localStrafe * cos - localForward * sin;
        double desiredZ = localForward * cos + localStrafe * sin;
        double desiredLength = Math.sqrt(desiredX * desiredX + desiredZ * desiredZ);
        if (desiredLength <= 1.0E-9) {
            return withHorizontalDeadZone(new Vector3d(motion.field_72450_a * RELEASE_RETENTION,
                    motion.field_72448_b, motion.field_72449_c * RELEASE_RETENTION));
        }
        desiredX /= desiredLength;
        desiredZ /= desiredLength;

        // Dot product with the unit direction. Motion (0.4, 0.3) with direction (0, 1) gives
        // parallel 0.3 and lateral (0.4, 0), so the result is (0.14, 0.3).
        double parallel = motion.field_72450_a * desiredX + motion.field_72449_c * desiredZ;
        double lateralX = motion.field_72450_a - parallel * desiredX;
        double lateralZ = motion.field_72449_c - parallel * desiredZ;
        if (parallel < 0.0) {
            parallel *= REVERSAL_RETENTION;
        }

        return withHorizontalDeadZone(new Vector3d(
                parallel * desiredX + lateralX * LATERAL_RETENTION,
                motion.field_72448_b,
                parallel * desiredZ + lateralZ * LATERAL_RETENTION));
    }

    private static Vector3d withHorizontalDeadZone(Vector3d motion) {
        double x = Math.abs(motion.field_72450_a) < MOTION_DEAD_ZONE ? 0.0 : motion.field_72450_a;
        double z = Math.abs(motion.field_72449_c) < MOTION_DEAD_ZONE ? 0.0 : motion.field_72449_c;
        // The same instance is returned when no component was zeroed.
        return x == motion.field_72450_a && z == motion.field_72449_c
                ? motion
                : new Vector3d(x, motion.field_72448_b, z);
    }
}
