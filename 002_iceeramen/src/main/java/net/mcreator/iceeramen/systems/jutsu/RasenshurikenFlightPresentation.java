/*
 * Smooths a flying object's path from occasional received positions and per-tick velocities. Call
 * reset to place it, receive when a position arrives, and tick once per game tick. Each tick moves
 * current by the velocity plus part of the pending correction, and keeps the last two positions
 * and steps. sample and motion then give a cubic Hermite curve between previous and current, and
 * its derivative, using the steps as tangents.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

public final class RasenshurikenFlightPresentation {
    private Vector3d previous = Vector3d.field_186680_a;
    private Vector3d current = Vector3d.field_186680_a;
    private Vector3d previousStep = Vector3d.field_186680_a;
    private Vector3d step = Vector3d.field_186680_a;
    private Vector3d correction = Vector3d.field_186680_a;
    private int correctionTicks;
    /**
     * Counts ticks since the last receive. tick zeroes the velocity once this passes 4, so motion
     * stops on the fifth tick without a packet.
     */
    private int ticksSincePacket;

    public void reset(Vector3d position) {
        previous = position;
        current = position;
        previousStep = Vector3d.field_186680_a;
        step = Vector3d.field_186680_a;
        correction = Vector3d.field_186680_a;
        correctionTicks = 0;
        ticksSincePacket = 0;
    }

    public void receive(Vector3d position) {
        if (!finite(position)) return;
        double error = position.func_72438_d(current);
        // Errors above 8 snap to the received position instead of blending, which leaves no step
        // and no correction.
        if (error > 8.0) {
            reset(position);
            return;
        }
        // Keep the current start point and spread the received error over the next two ticks.
        correction = position.func_178788_d(current);
        correctionTicks = 2;
        ticksSincePacket = 0;
    }

    public Vector3d tick(Vector3d velocity) {
        previous = current;
        previousStep = step;
        if (!finite(velocity)) velocity = Vector3d.field_186680_a;
        if (++ticksSincePacket > 4) velocity = Vector3d.field_186680_a;

        // Drains the correction at up to 0.45 per tick. An error of 3 gives 1.5, capped to 0.45,
        // which leaves 2.55. Once correctionTicks reaches zero the divisor stays 1, so the rest
        // keeps draining at the cap.
        Vector3d applied = limit(correction.func_186678_a(1.0 / Math.max(1, correctionTicks)), 0.45);
        correction = correction.func_178788_d(applied);
        if (correctionTicks > 0) correctionTicks--;

        step = limit(velocity.func_178787_e(applied), 2.35);
        // A step that points against the velocity loses its backward part. Velocity (0.2,0,0) with
        // applied (-0.45,0,0) gives step (-0.25,0,0), which is projected to zero.
        if (velocity.func_189985_c() > 1.0e-8 && step.func_72430_b(velocity) < 0.0) {
            Vector3d direction = velocity.func_72432_b();
            step = step.func_178788_d(direction.func_186678_a(step.func_72430_b(direction)));
        }
        current = current.func_178787_e(step);
        return current;
    }

    public Vector3d sample(float partialTicks) {
        // Clamping stops extrapolation outside the tick. At t=0 this returns previous, and at t=1
        // it returns current.
        double t = Math.max(0.0F, Math.min(1.0F, partialTicks));
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2.0 * t3 - 3.0 * t2 + 1.0;
        double h10 = t3 - 2.0 * t2 + t;
        double h01 = -2.0 * t3 + 3.0 * t2;
        double h11 = t3 - t2;
        return previous.func_186678_a(h00)
                .func_178787_e(previousStep.func_186678_a(h10))
                .func_178787_e(current.func_186678_a(h01))
                .func_178787_e(step.func_186678_a(h11));
    }

    /**
     * Derivative of sample's curve, which equals previousStep at t=0 and step at t=1.
     */
    public Vector3d motion(float partialTicks) {
        double t = Math.max(0.0F, Math.min(1.0F, partialTicks));
        double t2 = t * t;
        double h00 = 6.0 * t2 - 6.0 * t;
        double h10 = 3.0 * t2 - 4.0 * t + 1.0;
        double h01 = -h00;
        double h11 = 3.0 * t2 - 2.0 * t;
        return previous.func_186678_a(h00)
                .func_178787_e(previousStep.func_186678_a(h10))
                .func_178787_e(current.func_186678_a(h01))
                .func_178787_e(step.func_186678_a(h11));
    }

    private static Vector3d limit(Vector3d vector, double maximum) {
        double length = vector.func_72433_c();
        return length > maximum ? vector.func_186678_a(maximum / length) : vector;
    }

    /**
     * False for null or for any NaN or infinite coordinate. receive drops such positions, and tick
     * treats such velocities as zero.
     */
    static boolean finite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }
}
