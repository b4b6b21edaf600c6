/*
 * Builds the cross-section of a camera-facing ribbon. viewSide picks a sideways direction from a
 * camera-space point and tangent, coreRadius gives a pulsing width, and section places four points
 * across the ribbon at that width. Each method falls back to a default through unit when given a
 * zero, non-finite or null vector.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Cross-section construction for a camera-facing ink ribbon. */
public final class SaiInkStreamOutlineMath {
    public static final int SEGMENTS = 24;
    private static final Vector3d RIGHT = new Vector3d(1, 0, 0);

    private SaiInkStreamOutlineMath() {
    }

    /** Side is perpendicular to the tangent as seen on screen, keeping the previous side's orientation. */
    public static Vector3d viewSide(Vector3d point, Vector3d tangent, Vector3d previous) {
        // The point is taken as camera-relative with depth along −z. tangentX and tangentY are the
        // derivative of its perspective projection (x/depth, y/depth) scaled by depth², which
        // gives the on-screen tangent direction.
        double depth = -point.field_72449_c;
        double tangentX = tangent.field_72450_a * depth + point.field_72450_a * tangent.field_72449_c;
        double tangentY = tangent.field_72448_b * depth + point.field_72448_b * tangent.field_72449_c;
        double length = tangentX * tangentX + tangentY * tangentY;
        // length is squared. A tangent aimed at the camera projects to nothing, so the previous
        // side, or +x, is used instead.
        Vector3d side = length > 1.0E-18 && Double.isFinite(length)
                ? new Vector3d(-tangentY, tangentX, 0.0).func_186678_a(1.0 / Math.sqrt(length))
                : unit(previous, RIGHT);
        // Flipping to agree with the previous side stops consecutive sections from swapping left
        // and right, which would twist the ribbon.
        if (previous != null && side.func_72430_b(previous) < 0.0) {
            side = side.func_186678_a(-1.0);
        }
        return side;
    }

    /** Radius pulsing with a wave that travels along the stream. */
    public static double coreRadius(double baseRadius, float age, double along) {
        if (!Double.isFinite(baseRadius) || baseRadius <= 0.0 || !Float.isFinite(age)) {
            return 0.0;
        }
        // The result lies between 0.72 and 1.0 of the base; for example, age 0 and along 0 give
        // 0.86 × base. Crests move toward larger along as age grows.
        return baseRadius * (0.86 + Math.sin(age * 1.05 - along * 17.0) * 0.14);
    }

    public static Section section(Vector3d center, Vector3d side, double coreRadius) {
        // Negative or non-finite radii collapse all four points onto center. The aura points sit
        // 26% further out than the core points.
        double radius = Double.isFinite(coreRadius) ? Math.max(0.0, coreRadius) : 0.0;
        Vector3d outward = unit(side, RIGHT).func_186678_a(radius);
        Vector3d aura = outward.func_186678_a(1.26);
        return new Section(
                center.func_178788_d(aura),
                center.func_178788_d(outward),
                center.func_178787_e(outward),
                center.func_178787_e(aura)
        );
    }

    public static Vector3d unit(Vector3d vector, Vector3d fallback) {
        double length = vector == null ? 0.0 : vector.func_189985_c();
        // The fallback is returned as given, without being normalised.
        return length > 1.0E-18 && Double.isFinite(length) ? vector.func_186678_a(1.0 / Math.sqrt(length)) : fallback;
    }

    public static final class Section {
        public final Vector3d outerLeft;
        public final Vector3d coreLeft;
        public final Vector3d coreRight;
        public final Vector3d outerRight;

        private Section(Vector3d outerLeft, Vector3d coreLeft, Vector3d coreRight, Vector3d outerRight) {
            this.outerLeft = outerLeft;
            this.coreLeft = coreLeft;
            this.coreRight = coreRight;
            this.outerRight = outerRight;
        }
    }
}
