/*
 * Pure vector and yaw math for moving and presenting Kirin; it touches no world or entity, so it
 * can run on either side. Each public method validates its inputs and throws
 * IllegalArgumentException on non-finite vectors or angles or out-of-range parameters, rather than
 * producing NaN positions. The position helpers step toward a target by a capped, eased or snapped
 * amount. The yaw helpers turn along the shortest arc through wrapDegrees.
 * attackPresentationPosition combines smoothstep and lerp to time a slam between two tick marks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Side-free Kirin motion helpers that keep control samples and values untouched. */
public final class KirinMotion {
    /**
     * Distances at or below this count as already arrived, which also avoids dividing by a
     * near-zero length.
     */
    private static final double EPSILON = 1.0E-12D;

    private KirinMotion() {
    }

    /** Moves by a capped fraction of the remaining displacement for smooth chase behaviour. */
    public static Vector3d easedCappedStep(Vector3d current, Vector3d target, double easing, double maximumStep,
            double hardResetDistance) {
        requireVector(current, "current");
        requireVector(target, "target");
        requireUnitInterval(easing, "easing");
        requirePositive(maximumStep, "maximum step");
        requirePositive(hardResetDistance, "hard reset distance");
        Vector3d delta = target.func_178788_d(current);
        double distance = delta.func_72433_c();
        // Beyond the reset distance the target is returned outright. Example: current (0,0,0),
        // target (10,0,0), easing 0.5, maximum step 2, reset 20 gives distance 10 and step min(5,
        // 2) = 2, so the result is (2,0,0).
        if (distance > hardResetDistance)
            return target;
        if (distance <= EPSILON)
            return current;
        double step = Math.min(distance * easing, maximumStep);
        return current.func_178787_e(delta.func_186678_a(step / distance));
    }

    /** Blends close positions and snaps straight to the target beyond the reset distance. */
    public static Vector3d easedStep(Vector3d current, Vector3d target, double easing,
            double hardResetDistance) {
        requireVector(current, "current");
        requireVector(target, "target");
        requireUnitInterval(easing, "easing");
        requirePositive(hardResetDistance, "hard reset distance");
        // Comparing squared lengths avoids a square root. Easing 0 keeps the current position and
        // easing 1 reaches the target.
        if (current.func_72436_e(target) > hardResetDistance * hardResetDistance)
            return target;
        return lerp(current, target, easing);
    }

    /** Turns towards a yaw by a bounded amount, wrapping across north correctly. */
    public static float approachDegrees(float current, float target, float maximumChange) {
        if (!Float.isFinite(current) || !Float.isFinite(target) || !Float.isFinite(maximumChange)
                || maximumChange <= 0.0F) {
            throw new IllegalArgumentException(
                    "Kirin yaw approach requires finite angles and a positive limit.");
        }
        // Example: current 350 and target 10 give a raw −340, which wraps to +20; with a limit of
        // 5 the result is 355. The sum is not wrapped again, so the returned yaw can leave the
        // −180..180 range.
        float delta = wrapDegrees(target - current);
        return current + clamp(delta, -maximumChange, maximumChange);
    }

    /** Moves rendered yaw towards a target by a fraction of the shortest rotation arc. */
    public static float easeDegrees(float current, float target, float easing) {
        requireUnitInterval(easing, "yaw easing");
        if (!Float.isFinite(current) || !Float.isFinite(target)) {
            throw new IllegalArgumentException("Kirin yaw easing requires finite angles.");
        }
        return current + wrapDegrees(target - current) * easing;
    }

    /**
     * Same shortest-arc rule as easeDegrees, with progress limited to [0, 1], so the result lies
     * between start and start plus the wrapped difference.
     */
    public static float interpolateDegrees(float start, float end, float progress) {
        requireUnitInterval(progress, "yaw interpolation progress");
        if (!Float.isFinite(start) || !Float.isFinite(end)) {
            throw new IllegalArgumentException("Kirin yaw interpolation requires finite angles.");
        }
        return start + wrapDegrees(end - start) * progress;
    }

    /** A C1 eased progress curve preventing visible presentation jerks. */
    public static Vector3d smoothstep(Vector3d start, Vector3d end, double progress) {
        requireVector(start, "start");
        requireVector(end, "end");
        if (!Double.isFinite(progress))
            throw new IllegalArgumentException("Kirin smoothstep progress must be finite.");
        double clamped = clamp(progress, 0.0D, 1.0D);
        // The curve 3t² − 2t³ has zero slope at both ends; for example, t = 0.25 gives 0.15625.
        // Progress is clamped first, so values outside [0, 1] hold at the end points.
        double eased = clamped * clamped * (3.0D - 2.0D * clamped);
        return lerp(start, end, eased);
    }

    /** Uses the smoothed position before the slam, then eases from the anchor to the strike point. */
    public static Vector3d attackPresentationPosition(Vector3d smoothedPosition, Vector3d anchor,
            Vector3d strike, float phaseTicks, int slamStartTick, int impactTick) {
        requireVector(smoothedPosition, "smoothed presentation");
        requireVector(anchor, "slam anchor");
        requireVector(strike, "strike point");
        // Requires slamStartTick ≥ 0 and impactTick strictly greater than it, which also keeps the
        // later division's denominator nonzero.
        if (!Float.isFinite(phaseTicks) || slamStartTick < 0 || impactTick <= slamStartTick) {
            throw new IllegalArgumentException(
                    "Kirin attack presentation requires a finite phase and ordered slam ticks.");
        }
        if (phaseTicks < slamStartTick)
            return smoothedPosition;
        if (phaseTicks >= impactTick)
            return strike;
        // Example: slam at 10, impact at 20 and phase 15 give progress 0.5, and smoothstep returns
        // the midpoint between anchor and strike.
        double progress = (phaseTicks - (double) slamStartTick) / (impactTick - slamStartTick);
        return smoothstep(anchor, strike, progress);
    }

    public static Vector3d lerp(Vector3d start, Vector3d end, double progress) {
        requireVector(start, "start");
        requireVector(end, "end");
        if (!Double.isFinite(progress))
            throw new IllegalArgumentException("Kirin interpolation progress must be finite.");
        // Progress is not clamped here, so values outside [0, 1] extrapolate beyond the end
        // points.
        return start.func_178787_e(end.func_178788_d(start).func_186678_a(progress));
    }

    private static float wrapDegrees(float angle) {
        // Java's % keeps the sign of the dividend, so the value first lies in (−360, 360) and is
        // then folded into [−180, 180). Example: 190 becomes −170 and −190 becomes 170.
        float wrapped = angle % 360.0F;
        if (wrapped >= 180.0F)
            wrapped -= 360.0F;
        if (wrapped < -180.0F)
            wrapped += 360.0F;
        return wrapped;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void requireVector(Vector3d vector, String label) {
        if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
                || !Double.isFinite(vector.field_72449_c)) {
            throw new IllegalArgumentException("Kirin " + label + " vector must be finite.");
        }
    }

    private static void requirePositive(double value, String label) {
        if (!Double.isFinite(value) || value <= 0.0D)
            throw new IllegalArgumentException("Kirin " + label + " must be finite and positive.");
    }

    private static void requireUnitInterval(double value, String label) {
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Kirin " + label + " must be within [0, 1].");
        }
    }
}
