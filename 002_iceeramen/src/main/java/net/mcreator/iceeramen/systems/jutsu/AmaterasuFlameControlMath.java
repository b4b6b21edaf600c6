/*
 * Pure per-tick math for a steered point, timing checks and a horizontal pull, with no shared
 * state between calls. Three steering models (accelerated, braking, critically damped) each return
 * a MotionStep holding the next position and the velocity that moved it. They are built on
 * approachVector, capMagnitude and isFinite. Every public method checks its inputs for finite
 * values and falls back to a stopped, unchanged or null result rather than throwing. pullMotion
 * scales its push with pullImpulseForDistance; the tick helpers measure elapsed game time from a
 * start tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure math helpers for Amaterasu flame control movement, timing and pulling.
 */
public final class AmaterasuFlameControlMath {
    private AmaterasuFlameControlMath() {
    }

    /**
     * Completes once at least fadeDuration ticks have passed since vanishTick, and never if the
     * duration is negative. For example, with vanish 100 and fade 20, now 119 gives false and 120
     * gives true; a zero duration completes at vanishTick itself.
     */
    public static boolean isVisualFadeComplete(long vanishTick, long now, int fadeDuration) {
        return fadeDuration >= 0 && now >= vanishTick && now - vanishTick >= fadeDuration;
    }

    /**
     * Returns null on invalid input, so callers must check. A target within range is returned as
     * the same instance; comparing squared lengths avoids a square root. Otherwise the result lies
     * on the origin-target line at exactly range, so origin (0,0,0), target (10,0,0) and range 4
     * give (4,0,0). The division is safe because length exceeds range > 0.
     */
    public static Vector3d clampTargetToRange(Vector3d origin, Vector3d target, double range) {
        if (!isFinite(origin) || !isFinite(target) || !Double.isFinite(range) || range <= 0.0D) {
            return null;
        }

        Vector3d offset = target.func_178788_d(origin);
        if (offset.func_189985_c() <= range * range) {
            return target;
        }

        double length = offset.func_72433_c();
        return origin.func_178787_e(offset.func_186678_a(range / length));
    }

    /**
     * Moves at most maximumDelta toward target and lands exactly on it when closer. Invalid input
     * returns current unchanged, which may be null. For example, current 0, target 10 and delta 3
     * give 3.
     */
    public static Vector3d steeringStep(Vector3d current, Vector3d target, double maximumDelta) {
        if (!isFinite(current) || !isFinite(target) || !Double.isFinite(maximumDelta) || maximumDelta <= 0.0D) {
            return current;
        }

        Vector3d delta = target.func_178788_d(current);
        double length = delta.func_72433_c();
        if (length <= maximumDelta) {
            return target;
        }

        return current.func_178787_e(delta.func_186678_a(maximumDelta / length));
    }

    /**
     * One tick of velocity steering: a desired speed is picked, then velocity changes by at most
     * acceleration or deceleration and position advances by the new velocity. A non-finite current
     * is replaced by the origin, and any invalid parameter yields a stop there.
     */
    public static MotionStep acceleratedSteeringStep(Vector3d current, Vector3d velocity, Vector3d target,
            double maximumSpeed, double acceleration, double deceleration, double arrivalRadius, double stopEpsilon) {
        Vector3d safeCurrent = isFinite(current) ? current : Vector3d.field_186680_a;

        if (!isFinite(target) || !Double.isFinite(maximumSpeed) || !Double.isFinite(acceleration)
                || !Double.isFinite(deceleration) || !Double.isFinite(arrivalRadius) || !Double.isFinite(stopEpsilon)
                || maximumSpeed <= 0.0D || acceleration <= 0.0D || deceleration <= 0.0D
                || arrivalRadius <= 0.0D || stopEpsilon < 0.0D) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        // An incoming velocity above maximumSpeed is cut down to it, and a non-finite one counts
        // as zero.
        Vector3d safeVelocity = isFinite(velocity) ? capMagnitude(velocity, maximumSpeed) : Vector3d.field_186680_a;
        Vector3d desiredOffset = target.func_178788_d(safeCurrent);
        double distanceSquared = desiredOffset.func_189985_c();
        if (!Double.isFinite(distanceSquared)) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }
        // Within 1e-8 of the target, velocity only bleeds toward zero by deceleration. Because the
        // point still moves by that velocity, it can drift off target; a later call steers it
        // back.
        if (distanceSquared <= 1.0E-16D) {
            Vector3d stopped = approachVector(safeVelocity, Vector3d.field_186680_a, deceleration);
            if (stopped.func_189985_c() <= stopEpsilon * stopEpsilon) {
                return new MotionStep(safeCurrent, Vector3d.field_186680_a);
            }
            return new MotionStep(safeCurrent.func_178787_e(stopped), stopped);
        }

        double distance = Math.sqrt(distanceSquared);
        Vector3d direction = desiredOffset.func_186678_a(1.0D / distance);
        double brakeRadius = arrivalRadius;
        // Slows inside arrivalRadius by the square root of the distance fraction. With
        // maximumSpeed 1, radius 4 and distance 1, this gives 0.5; at or beyond the radius it
        // gives full speed.
        double arrivalSpeed = maximumSpeed * Math.sqrt(MathHelper.func_151237_a(distance / brakeRadius, 0.0D, 1.0D));
        // Also limited to the speed that per-tick deceleration can still stop within the remaining
        // distance, so the point does not overshoot.
        double stoppingSpeed = maximumDiscreteStoppingSpeed(distance, deceleration, maximumSpeed);
        double desiredSpeed = Math.min(maximumSpeed, Math.min(arrivalSpeed, stoppingSpeed));
        Vector3d desiredVelocity = direction.func_186678_a(desiredSpeed);

        double currentSpeed = safeVelocity.func_72433_c();
        // Braking is chosen when moving faster than desired or against the desired direction
        // (negative dot product), and then the deceleration limit applies.
        boolean braking = currentSpeed > desiredSpeed || safeVelocity.func_72430_b(desiredVelocity) < 0.0D;
        double maximumVelocityDelta = braking ? deceleration : acceleration;

        // Snap onto the target when it can be reached within a single velocity change.
        if (distance <= deceleration
                && desiredOffset.func_178788_d(safeVelocity).func_72433_c() <= maximumVelocityDelta + 1.0E-10D) {
            // Velocity equals the whole offset, so position stays equal to the old position plus
            // velocity. The distance test uses deceleration even when not braking.
            return new MotionStep(target, desiredOffset);
        }

        // The result is capped again after the change. A speed at or below stopEpsilon ends the
        // motion in place, not at the target.
        Vector3d nextVelocity = approachVector(safeVelocity, desiredVelocity, maximumVelocityDelta);
        nextVelocity = capMagnitude(nextVelocity, maximumSpeed);
        double nextSpeed = nextVelocity.func_72433_c();
        if (!Double.isFinite(nextSpeed) || nextSpeed <= stopEpsilon) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        Vector3d nextPosition = safeCurrent.func_178787_e(nextVelocity);
        return isFinite(nextPosition)
                ? new MotionStep(nextPosition, nextVelocity)
                : new MotionStep(safeCurrent, Vector3d.field_186680_a);
    }

    // Binary search for the highest speed that can still brake to a stop within the given distance.
    private static double maximumDiscreteStoppingSpeed(double distance, double deceleration, double maximumSpeed) {
        // Twenty-four halvings of [0, maximumSpeed] give precision maximumSpeed / 2^24. low always
        // satisfies the distance because speed 0 covers 0, so the result never needs more room
        // than given. For example, deceleration 0.1 and distance 0.6 converge near 0.3 (0.3 + 0.2
        // + 0.1).
        double low = 0.0D;
        double high = maximumSpeed;
        for (int iteration = 0; iteration < 24; ++iteration) {
            double middle = (low + high) * 0.5D;
            if (discreteStoppingDistance(middle, deceleration) <= distance) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    // Distance covered when the speed drops by a fixed amount each tick until it reaches zero.
    private static double discreteStoppingDistance(double speed, double deceleration) {
        // Counts the first tick at full speed, so speed 0.25 with deceleration 0.1 gives 0.25 +
        // 0.15 + 0.05 = 0.45. The guard stops after 1024 ticks, so very small decelerations
        // undercount.
        double distance = 0.0D;
        double remaining = speed;
        int guard = 0;
        while (remaining > 0.0D && guard++ < 1024) {
            distance += remaining;
            remaining = Math.max(0.0D, remaining - deceleration);
        }
        return distance;
    }

    /**
     * Caps the velocity, then shortens it by deceleration along its own direction. For example,
     * length 0.5 with deceleration 0.2 moves the point 0.3. A result within stopEpsilon stops in
     * place; a non-finite current becomes the origin.
     */
    public static MotionStep brakingStep(Vector3d current, Vector3d velocity, double maximumSpeed,
            double deceleration, double stopEpsilon) {
        Vector3d safeCurrent = isFinite(current) ? current : Vector3d.field_186680_a;
        if (!isFinite(velocity) || !Double.isFinite(maximumSpeed) || !Double.isFinite(deceleration)
                || !Double.isFinite(stopEpsilon) || maximumSpeed <= 0.0D || deceleration <= 0.0D
                || stopEpsilon < 0.0D) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        Vector3d nextVelocity = capMagnitude(velocity, maximumSpeed);
        nextVelocity = approachVector(nextVelocity, Vector3d.field_186680_a, deceleration);
        if (nextVelocity.func_189985_c() <= stopEpsilon * stopEpsilon) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        Vector3d nextPosition = safeCurrent.func_178787_e(nextVelocity);
        return isFinite(nextPosition)
                ? new MotionStep(nextPosition, nextVelocity)
                : new MotionStep(safeCurrent, Vector3d.field_186680_a);
    }

    /**
     * Spring-damper step with an implicit time step of one tick. omega is 2 / smoothTime, with
     * smoothTime floored at 0.25 here only, so omega is at most 8. For example, smoothTime 2 gives
     * omega 1 and exponential 1 / 2.715 ≈ 0.368.
     */
    public static MotionStep criticallyDampedStep(Vector3d current, Vector3d target, Vector3d velocity,
            double smoothTime, double maximumSpeed) {
        Vector3d safeCurrent = isFinite(current) ? current : Vector3d.field_186680_a;
        if (!isFinite(target) || !isFinite(velocity) || !Double.isFinite(smoothTime)
                || !Double.isFinite(maximumSpeed) || smoothTime <= 0.0D || maximumSpeed <= 0.0D) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        double omega = 2.0D / Math.max(0.25D, smoothTime);
        double x = omega;
        // Polynomial approximation of exp(-x) for a one-tick step.
        double exponential = 1.0D / (1.0D + x + 0.48D * x * x + 0.235D * x * x * x);

        // Displacement from the target, capped at maximumSpeed × smoothTime using the unfloored
        // smoothTime. clampedTarget equals target unless the cap applied.
        Vector3d change = safeCurrent.func_178788_d(target);
        double maximumChange = maximumSpeed * smoothTime;
        change = capMagnitude(change, maximumChange);
        Vector3d clampedTarget = safeCurrent.func_178788_d(change);

        // temporary is the velocity plus the spring term. Both the next velocity and the position
        // offset are scaled by the decay factor, so they shrink together.
        Vector3d temporary = velocity.func_178787_e(change.func_186678_a(omega));
        Vector3d nextVelocity = velocity.func_178788_d(temporary.func_186678_a(omega)).func_186678_a(exponential);
        Vector3d next = clampedTarget.func_178787_e(change.func_178787_e(temporary).func_186678_a(exponential));

        if (!isFinite(next) || !isFinite(nextVelocity)) {
            return new MotionStep(safeCurrent, Vector3d.field_186680_a);
        }

        // Prevent overshooting past the target.
        Vector3d originalOffset = target.func_178788_d(safeCurrent);
        // A positive dot product means next lies beyond the target along the original approach.
        // The point then snaps onto the target with zero velocity; the final velocity is capped in
        // every case.
        Vector3d resolvedOffset = next.func_178788_d(target);
        if (originalOffset.func_72430_b(resolvedOffset) > 0.0D) {
            next = target;
            nextVelocity = Vector3d.field_186680_a;
        }

        return new MotionStep(next, capMagnitude(nextVelocity, maximumSpeed));
    }

    /**
     * Linear progress from 0 to 1 over maturationTicks. For example, start 100, 40 ticks and game
     * time 120 give 0.5. A negative start or a time at or before start gives 0.
     */
    public static double formationProgress(long startTick, long gameTime, int maturationTicks) {
        if (startTick < 0L || gameTime <= startTick || maturationTicks <= 0) {
            return 0.0D;
        }

        double elapsed = gameTime - startTick;
        return MathHelper.func_151237_a(elapsed / maturationTicks, 0.0D, 1.0D);
    }

    /**
     * Fires on the first tick after start, then every interval ticks while still maturing. With
     * interval 10 and 40 ticks, elapsed 1, 11, 21 and 31 pulse; 41 does not.
     */
    public static boolean isDamagePulse(long startTick, long gameTime, int interval, int maturationTicks) {
        if (startTick < 0L || gameTime <= startTick || interval <= 0 || maturationTicks <= 0) {
            return false;
        }

        long elapsed = gameTime - startTick;
        return elapsed < maturationTicks && (elapsed - 1L) % interval == 0L;
    }

    /**
     * Gives outerImpulse at distance 0, falling to innerImpulse at influenceRadius and beyond. The
     * square root makes most of the drop happen near the center: with 0.11, 0.19 and a quarter
     * radius, 0.11 + 0.08 × 0.5 = 0.15. Requires outerImpulse ≥ innerImpulse, otherwise 0.
     */
    public static double pullImpulseForDistance(double horizontalDistance, double influenceRadius,
            double innerImpulse, double outerImpulse) {
        if (!Double.isFinite(horizontalDistance) || !Double.isFinite(influenceRadius)
                || !Double.isFinite(innerImpulse) || !Double.isFinite(outerImpulse)
                || influenceRadius <= 0.0D || innerImpulse < 0.0D || outerImpulse < innerImpulse) {
            return 0.0D;
        }

        double normalized = MathHelper.func_151237_a(horizontalDistance / influenceRadius, 0.0D, 1.0D);
        return innerImpulse + (outerImpulse - innerImpulse) * (1.0D - Math.sqrt(normalized));
    }

    /**
     * The box must overlap the vertical span [y, y + height], where merely touching an end counts
     * as outside. Then the box's nearest horizontal point to the axis must lie within radius.
     */
    public static boolean isInsideCylinder(AxisAlignedBB bounds, Vector3d center, double radius, double height) {
        if (bounds == null || !isFinite(center) || !Double.isFinite(radius) || !Double.isFinite(height)
                || radius <= 0.0D || height <= 0.0D) {
            return false;
        }
        if (bounds.field_72337_e <= center.field_72448_b || bounds.field_72338_b >= center.field_72448_b + height) {
            return false;
        }

        double closestX = MathHelper.func_151237_a(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
        double closestZ = MathHelper.func_151237_a(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
        double dx = closestX - center.field_72450_a;
        double dz = closestZ - center.field_72449_c;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Uses only the horizontal part of horizontalOffset and pushes along it. Motion is returned
     * unchanged within 0.45 of the axis or beyond radius + 0.5. Between the radius and that
     * margin, the clamped distance gives the weakest impulse, 0.11.
     */
    public static Vector3d pullMotion(Vector3d currentMotion, Vector3d horizontalOffset,
            double influenceRadius, boolean grounded, double knockbackResistance) {
        if (!isFinite(currentMotion) || !isFinite(horizontalOffset) || !Double.isFinite(influenceRadius)
                || influenceRadius <= 0.0D || !Double.isFinite(knockbackResistance)) {
            return currentMotion;
        }

        Vector3d inward = new Vector3d(horizontalOffset.field_72450_a, 0.0D, horizontalOffset.field_72449_c);
        double distance = inward.func_72433_c();
        if (!Double.isFinite(distance) || distance <= 0.45D || distance > influenceRadius + 0.50D) {
            return currentMotion;
        }

        Vector3d direction = inward.func_186678_a(1.0D / distance);
        double radialVelocity = currentMotion.func_72430_b(direction);
        if (!Double.isFinite(radialVelocity)) {
            return currentMotion;
        }
        double impulse = pullImpulseForDistance(distance, influenceRadius, 0.11D, 0.19D);
        // Full resistance removes at most 20% of the impulse; entities off the ground keep only
        // 11% of it.
        impulse *= 1.0D - 0.20D * MathHelper.func_151237_a(knockbackResistance, 0.0D, 1.0D);
        if (!grounded) {
            impulse *= 0.11D;
        }
        // Limit the inward speed so the pull never exceeds the cap.
        impulse = Math.min(impulse, Math.max(0.0D, 0.15D - radialVelocity));
        // A radial speed already at 0.15 or more leaves the motion untouched. For example, a
        // radial speed of 0.1 admits at most 0.05 more.
        if (impulse <= 0.0D) {
            return currentMotion;
        }

        Vector3d next = currentMotion.func_178787_e(direction.func_186678_a(impulse));
        return isFinite(next) ? next : currentMotion;
    }

    /**
     * Point on a horizontal circle of the given radius around center, raised by height. Angle is
     * in radians from +X toward +Z. Invalid input returns center, which may be null.
     */
    public static Vector3d uprightVortexPoint(Vector3d center, double height, double radius, double angle) {
        if (!isFinite(center) || !Double.isFinite(height) || !Double.isFinite(radius) || !Double.isFinite(angle)) {
            return center;
        }
        return center.func_72441_c(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    /**
     * Snaps to target when within 1e-8 or when the difference is not finite; otherwise moves by at
     * most maximumDelta.
     */
    private static Vector3d approachVector(Vector3d current, Vector3d target, double maximumDelta) {
        Vector3d delta = target.func_178788_d(current);
        double lengthSq = delta.func_189985_c();
        if (!Double.isFinite(lengthSq) || lengthSq <= 1.0E-16D) {
            return target;
        }

        double length = Math.sqrt(lengthSq);
        return length <= maximumDelta ? target : current.func_178787_e(delta.func_186678_a(maximumDelta / length));
    }

    /**
     * Invalid vectors or maximums yield the zero vector rather than the input, so a non-positive
     * maximum zeroes the result.
     */
    private static Vector3d capMagnitude(Vector3d vector, double maximum) {
        if (!isFinite(vector) || !Double.isFinite(maximum) || maximum <= 0.0D) {
            return Vector3d.field_186680_a;
        }

        double lengthSq = vector.func_189985_c();
        if (lengthSq <= maximum * maximum) {
            return vector;
        }

        return vector.func_186678_a(maximum / Math.sqrt(lengthSq));
    }

    /**
     * Null counts as not finite, which routes null inputs into each caller's fallback.
     */
    private static boolean isFinite(Vector3d vector) {
        return vector != null
                && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }

    /**
     * Immutable result pair built only inside this class. velocity is the displacement just
     * applied, so callers can feed it back into the next step.
     */
    public static final class MotionStep {
        private final Vector3d position;
        private final Vector3d velocity;

        private MotionStep(Vector3d position, Vector3d velocity) {
            this.position = position;
            this.velocity = velocity;
        }

        public Vector3d getPosition() {
            return this.position;
        }

        public Vector3d getVelocity() {
            return this.velocity;
        }
    }
}
