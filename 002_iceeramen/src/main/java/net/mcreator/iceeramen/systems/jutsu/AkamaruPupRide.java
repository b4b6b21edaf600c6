package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * The side-independent math behind the pup's ride: head look frames, where the pup stands beside the rider, where
 * the rider's hand is, and the timing and arc of the hop.
 */
public final class AkamaruPupRide {
    private AkamaruPupRide() {
    }

    /** The point the head turns and tilts about, in model units (sixteenths of a block at scale 1). */
    public static final double[] HEAD_PIVOT = {0.0D, 24.0D, 0.0D};

    /** The top of the head, in model units: the origin of the head's look frame before it turns. */
    public static final double[] HEAD_TOP = {0.0D, 32.0D, 0.0D};

    /** The widest the head will turn to either side of the body, in degrees. */
    public static final float MAX_HEAD_TURN = 85.0F;

    /** Hop timing, in seconds: take-off and touchdown. */
    public static final double HOP_TAKE_OFF = 5.0D / 20.0D;
    public static final double HOP_TOUCHDOWN = 10.0D / 20.0D;

    /** When the hop settles into the ride, in seconds. */
    public static final double HOP_INTO_RIDE = 11.0D / 20.0D;

    public static final double HOP_HOLD_AT = 0.35D;

    /** Where the pup stands beside the player, in blocks: ahead and to the right. */
    public static final double BESIDE_FORWARD = 0.95D;
    public static final double BESIDE_RIGHT = 0.75D;

    /** Where the player's hand is, in blocks at model scale 1: to the right, up and ahead. */
    public static final double HAND_RIGHT = 0.38D;
    public static final double HAND_UP = 1.15D;
    public static final double HAND_FORWARD = 0.30D;

    /**
     * Applies a look to a head frame: tilts it by {@code pitch} about the frame's own right axis, then turns it by
     * {@code turn} about the frame's up axis, both around the {@code neck} point. The turn is clamped to
     * {@link #MAX_HEAD_TURN} and the pitch to 90 degrees either way.
     *
     * @param neck  the point the head turns about
     * @param rest  the head frame with no look applied: origin, forward, up
     * @param turn  the head's turn against the body, degrees
     * @param pitch the head's pitch, degrees
     */
    public static double[] look(double[] neck, double[] rest, float turn, float pitch) {
        double[] origin = {rest[0], rest[1], rest[2]};
        double[] forward = {rest[3], rest[4], rest[5]};
        double[] up = {rest[6], rest[7], rest[8]};
        double[] side = normalize(cross(forward, up));

        // Both angles are clamped before the radians conversion, so pitch stays within ±90 and
        // turn within ±85 degrees whatever the caller passes.
        double pitchRad = -Math.toRadians(MathHelper.func_76131_a(pitch, -90.0F, 90.0F));
        double yawRad = -Math.toRadians(MathHelper.func_76131_a(turn, -MAX_HEAD_TURN, MAX_HEAD_TURN));

        // Pitch goes first, about the untouched side axis, then the turn about the rest up axis.
        // The turn therefore stays about the body's up at any pitch; swapping the two would pitch
        // about an axis that has not turned.
        origin = rotateAbout(origin, neck, side, pitchRad);
        // Direction vectors rotate about the origin (null pivot); only the frame origin swings
        // about the neck.
        forward = rotateAbout(forward, null, side, pitchRad);
        double[] tiltedUp = rotateAbout(up, null, side, pitchRad);

        origin = rotateAbout(origin, neck, up, yawRad);
        forward = rotateAbout(forward, null, up, yawRad);
        tiltedUp = rotateAbout(tiltedUp, null, up, yawRad);

        // Directions are turned back into points so frame() can renormalize and re-square the axes
        // after the two rotations.
        return frame(origin, new double[]{origin[0] + forward[0], origin[1] + forward[1], origin[2] + forward[2]},
                new double[]{origin[0] + tiltedUp[0], origin[1] + tiltedUp[1], origin[2] + tiltedUp[2]});
    }

    /** Orthonormal frame from an origin, a forward point and an up point (up orthogonalized against forward). */
    public static double[] frame(double[] origin, double[] forward, double[] up) {
        // Gram-Schmidt: up loses its component along forward, so the two axes come out
        // perpendicular. The result is nine values: origin, forward, up.
        double[] f = normalize(sub(forward, origin));
        double[] u = sub(up, origin);
        u = sub(u, scale(f, dot(u, f)));
        u = normalize(u);
        return new double[]{origin[0], origin[1], origin[2], f[0], f[1], f[2], u[0], u[1], u[2]};
    }

    /**
     * The head frame of a biped standing with its feet at the given point: the head starts at {@link #HEAD_TOP}
     * facing along the body yaw, then looks with the head yaw and pitch about {@link #HEAD_PIVOT}, both scaled by
     * the model scale.
     */
    public static double[] bipedHeadFrame(double feetX, double feetY, double feetZ, float bodyYaw, float headYaw,
            float headPitch, double scale) {
        // Model units over 16 give blocks. At scale 1 the pivot is 1.5 blocks above the feet and
        // the top is 2.0; at scale 0.5 they are 0.75 and 1.0.
        double[] head = {feetX, feetY + HEAD_PIVOT[1] / 16.0D * scale, feetZ};
        double[] top = {feetX, feetY + HEAD_TOP[1] / 16.0D * scale, feetZ};
        double[] forward = forward(bodyYaw);
        double[] frame = {top[0], top[1], top[2], forward[0], forward[1], forward[2], 0.0D, 1.0D, 0.0D};
        // The head yaw is made relative to the body and wrapped into -180..180 before the clamp.
        // For example, body 170 and head -170 give -340, which wraps to 20.
        return look(head, frame, MathHelper.func_76142_g(headYaw - bodyYaw), headPitch);
    }

    /** Rotates a point about a pivot around an axis (a null pivot rotates it about the origin). */
    public static double[] rotateAbout(double[] point, double[] pivot, double[] axis, double angle) {
        double[] a = normalize(axis);
        // A new array on both paths, so the caller's point is never changed.
        double[] p = pivot == null ? point.clone() : sub(point, pivot);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[] cross = cross(a, p);
        double dot = dot(a, p) * (1.0D - cos);
        // Rotation about a unit axis: p cos + (a x p) sin + a (a.p)(1 - cos).
        double[] rotated = {p[0] * cos + cross[0] * sin + a[0] * dot, p[1] * cos + cross[1] * sin + a[1] * dot,
                p[2] * cos + cross[2] * sin + a[2] * dot};
        return pivot == null ? rotated
                : new double[]{rotated[0] + pivot[0], rotated[1] + pivot[1], rotated[2] + pivot[2]};
    }

    /** The yaw whose level forward direction points along {@code (dx, dz)}. */
    public static float yawOf(double dx, double dz) {
        // The inverse of forward(): (0, 1) gives 0 and (-1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Unit vector along {@code v}; a vector too short to have a direction gives straight up. */
    static double[] normalize(double[] v) {
        // Below 1e-9 the vector is treated as having no direction and straight up is returned,
        // which also covers a zero rotation axis.
        double len = Math.sqrt(dot(v, v));
        return len < 1.0e-9D ? new double[]{0.0D, 1.0D, 0.0D}
                : new double[]{v[0] / len, v[1] / len, v[2] / len};
    }

    /** The player's forward direction (level). */
    public static double[] forward(float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X.
        return new double[]{-Math.sin(rad), 0.0D, Math.cos(rad)};
    }

    /** The player's right (shoulderward) direction, level. */
    public static double[] right(float yaw) {
        double rad = Math.toRadians(yaw);
        // At yaw 0 right is -X; it is forward turned a quarter turn.
        return new double[]{-Math.cos(rad), 0.0D, -Math.sin(rad)};
    }

    /** Where the pup stands: beside the player's right, ahead of centre. */
    public static double[] beside(double feetX, double feetY, double feetZ, float yaw) {
        double[] f = forward(yaw);
        double[] r = right(yaw);
        // Not scaled, and Y stays at the feet. At yaw 0 this gives (x - 0.75, y, z + 0.95).
        return new double[]{feetX + f[0] * BESIDE_FORWARD + r[0] * BESIDE_RIGHT, feetY,
                feetZ + f[2] * BESIDE_FORWARD + r[2] * BESIDE_RIGHT};
    }

    /** Where the player's right hand is: to the right, raised, pushed a touch ahead, at the model's scale. */
    public static double[] hand(double feetX, double feetY, double feetZ, float yaw, double scale) {
        double[] f = forward(yaw);
        double[] r = right(yaw);
        // Every offset is scaled. At yaw 0 and scale 1 this gives (x - 0.38, y + 1.15, z + 0.30).
        return new double[]{
                feetX + scale * (f[0] * HAND_FORWARD + r[0] * HAND_RIGHT),
                feetY + scale * HAND_UP,
                feetZ + scale * (f[2] * HAND_FORWARD + r[2] * HAND_RIGHT)};
    }

    /** A point on the leap's arc at progress {@code t} (0..1) with a lift independent of the horizontal travel. */
    public static double[] arc(double[] from, double[] to, double t, double lift) {
        // t is clamped to 0..1. The lift term 4 * lift * t(1 - t) is zero at both ends and adds
        // exactly lift at t = 0.5, on top of the straight line.
        double clamped = MathHelper.func_151237_a(t, 0.0D, 1.0D);
        return new double[]{from[0] + (to[0] - from[0]) * clamped,
                from[1] + (to[1] - from[1]) * clamped + 4.0D * lift * clamped * (1.0D - clamped),
                from[2] + (to[2] - from[2]) * clamped};
    }

    /** The extra ticks a flight longer than the clip's own flight holds in the air, never negative. */
    public static int hopHoldTicks(int airTicks) {
        // The clip's own flight is round((0.5 - 0.25) * 20) = 5 ticks. airTicks 8 holds 3 extra
        // ticks; 5 or fewer hold none.
        return Math.max(0, airTicks - (int) Math.round((HOP_TOUCHDOWN - HOP_TAKE_OFF) * 20.0D));
    }

    /** The tick the hop leaves the ground on. */
    public static int hopTakeOffTick() {
        // 5 ticks.
        return (int) Math.round(HOP_TAKE_OFF * 20.0D);
    }

    /** The hop's progress through the flight: 0 at take-off and 1 once the given air ticks have passed. */
    public static double hopFlight(int tick, int airTicks) {
        // max(1, ...) keeps the divisor nonzero; ticks before take-off give a negative ratio that
        // clamps to 0.
        return MathHelper.func_151237_a((double) (tick - hopTakeOffTick()) / Math.max(1, airTicks), 0.0D, 1.0D);
    }

    /** The tick the hop settles into the ride, pushed back by any held flight. */
    public static int hopIntoRideTick(int airTicks) {
        // 11 ticks plus the hold, so airTicks 8 settles on tick 14.
        return (int) Math.round(HOP_INTO_RIDE * 20.0D) + hopHoldTicks(airTicks);
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] scale(double[] a, double s) {
        return new double[]{a[0] * s, a[1] * s, a[2] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
