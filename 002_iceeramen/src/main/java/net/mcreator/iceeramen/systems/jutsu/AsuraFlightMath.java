/*
 * Static vector helpers for flight: a box test along a segment, a steering step that caps the turn
 * per call, and random aim jitter inside a narrow cone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;
import java.util.Random;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class AsuraFlightMath {
    private AsuraFlightMath() {
    }

    /**
     * Returns from itself when the box check on it passes; otherwise returns the segment query's
     * result, which may be empty.
     */
    public static Optional<Vector3d> sweep(AxisAlignedBB bounds, Vector3d from, Vector3d to) {
        return bounds.func_72318_a(from) ? Optional.of(from) : bounds.func_216365_b(from, to);
    }

    // Turns the velocity toward the direction by at most maxTurnDegrees, keeping the given speed.
    public static Vector3d steer(Vector3d velocity, Vector3d direction, double maxTurnDegrees, double speed) {
        // A near-zero direction keeps the current heading and only applies the new speed.
        if (direction.func_189985_c() < 1.0E-10)
            return velocity.func_72432_b().func_186678_a(speed);
        direction = direction.func_72432_b();
        velocity = velocity.func_72432_b();
        if (velocity.func_189985_c() < 1.0E-10)
            return direction.func_186678_a(speed);
        // The dot product is clamped so that rounding beyond ±1 cannot make acos return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, velocity.func_72430_b(direction)));
        double angle = Math.acos(dot);
        double max = Math.toRadians(maxTurnDegrees);
        if (angle <= max)
            return direction.func_186678_a(speed);
        Vector3d tangent = direction
                .func_178788_d(velocity.func_186678_a(dot));
        // A zero tangent means the direction points opposite the velocity, so a perpendicular is
        // built from the up axis instead, or from the x axis when the velocity is nearly vertical.
        if (tangent.func_189985_c() < 1.0E-10) {
            tangent = velocity.func_72431_c(Math.abs(velocity.field_72448_b) < 0.9 ? new Vector3d(0.0, 1.0, 0.0)
                    : new Vector3d(1.0, 0.0, 0.0));
        }
        // Example: velocity (1,0,0), direction (0,1,0) and a 30 degree limit give a 90 degree gap,
        // which is over the limit, so the result is (0.866, 0.5, 0) times speed.
        return velocity.func_186678_a(Math.cos(max)).func_178787_e(tangent.func_72432_b().func_186678_a(Math.sin(max)))
                .func_72432_b().func_186678_a(speed);
    }

    // Random unit direction within a 6 degree cone around the given direction.
    public static Vector3d spread(Vector3d direction, Random random) {
        direction = direction.func_72432_b();
        Vector3d axis = direction.func_72431_c(Math.abs(direction.field_72448_b) < 0.9 ? new Vector3d(0.0, 1.0, 0.0)
                : new Vector3d(1.0, 0.0, 0.0)).func_72432_b();
        Vector3d side = axis.func_72431_c(direction).func_72432_b();
        double limit = 1.0 - Math.cos(Math.toRadians(6.0));
        // A cosine drawn uniformly between cos 6° and 1 spreads samples evenly over the cone's
        // cap, and a draw of 0 returns the direction itself.
        double cosine = 1.0 - random.nextDouble() * limit;
        double sine = Math.sqrt(1.0 - cosine * cosine);
        double angle = random.nextDouble() * Math.PI * 2.0;
        return direction.func_186678_a(cosine).func_178787_e(axis.func_186678_a(sine * Math.cos(angle)))
                .func_178787_e(side.func_186678_a(sine * Math.sin(angle)));
    }
}
