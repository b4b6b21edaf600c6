/*
 * Builds a bent torso between a root point and a neck point as 49 cross-sections, each with a
 * center, a right axis rolled about the facing direction, and a width scale. The centerline is the
 * straight root-to-neck line lifted in world Y by a sine arc. Each section's roll comes from the
 * cross product of the facing direction with the local tangent, measured against the right and up
 * axes. Sections are walked from the neck back to the root so each roll stays within a quarter
 * turn of the one before, and the neck roll is unwrapped against an Orientation kept between
 * calls. sectionsInto writes flat rows into a reusable Workspace, sections allocates Section
 * objects, and vertex places points across a section.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Pure camera-facing torso warp. */
public final class SaiInkTigerWarpMath {
    /**
     * Index 0 is the root and index SEGMENTS the neck, so every per-section table holds SEGMENTS +
     * 1 = 49 entries.
     */
    public static final int SEGMENTS = 48;
    /** Cached torso profile, one entry per section. */
    private static final double[] SIN = new double[SEGMENTS + 1];
    /**
     * PLUS and MINUS sit 0.01 either side of each section, clamped to [0, 1], so at index 0 and at
     * the neck the tangent is a one-sided difference.
     */
    private static final double[] PLUS = new double[SEGMENTS + 1];
    private static final double[] MINUS = new double[SEGMENTS + 1];
    private static final double[] SIN_PLUS = new double[SEGMENTS + 1];
    private static final double[] SIN_MINUS = new double[SEGMENTS + 1];
    /**
     * The roll is multiplied by 1 - BLEND, so wherever BLEND reaches 1 the section keeps the
     * unrotated right axis.
     */
    private static final double[] BLEND = new double[SEGMENTS + 1];
    private static final double[] WIDTH = new double[SEGMENTS + 1];

    static {
        for (int index = 0; index <= SEGMENTS; index++) {
            double along = index / (double) SEGMENTS;
            SIN[index] = Math.sin(Math.PI * along);
            PLUS[index] = Math.min(1, along + 0.01);
            MINUS[index] = Math.max(0, along - 0.01);
            SIN_PLUS[index] = Math.sin(Math.PI * PLUS[index]);
            SIN_MINUS[index] = Math.sin(Math.PI * MINUS[index]);
            BLEND[index] = SaiInkRenderMath.smooth((float) ((along - 0.72) / 0.28));
            WIDTH[index] = bodyWidthScale(along);
        }
    }

    /** Rendering-owned scratch arrays and unwrapping state. */
    public static final class Workspace {
        /**
         * Seven doubles per section: center x, y, z, rolled right axis x, y, z, then width scale;
         * section i starts at i * 7.
         */
        public final double[] rows = new double[(SEGMENTS + 1) * 7];
        public final double[] edges = new double[(SEGMENTS + 1) * 6];
        /**
         * Holds the neck roll across calls so it changes continuously from one rebuild to the
         * next.
         */
        public final Orientation orientation = new Orientation();
    }

    public static void sectionsInto(Vector3d root, Vector3d neck, Vector3d facing, Vector3d width,
                                    Workspace workspace) {
        // Zero-length or non-finite inputs fall back to world +Z, +X and +Y, so the frame is
        // always built from unit vectors.
        Vector3d front = unit(facing, new Vector3d(0, 0, 1));
        Vector3d right = unit(width, new Vector3d(1, 0, 0));
        Vector3d unitUp = unit(front.func_72431_c(right), new Vector3d(0, 1, 0));
        double dx = neck.field_72450_a - root.field_72450_a;
        double dy = neck.field_72448_b - root.field_72448_b;
        double dz = neck.field_72449_c - root.field_72449_c;
        // Arc height grows with the root-to-neck distance and is capped: a distance of 10 gives
        // 1.4, while 30 would give 4.2 and is clamped to 2.8.
        double arc = Math.min(2.8, root.func_72438_d(neck) * 0.14);
        // Seeds the fallback roll with the stored neck angle, used when the neck tangent is
        // parallel to front.
        double roll = workspace.orientation.angle;
        double[] rows = workspace.rows;
        // Neck first, so its roll is fixed before each later section is compared with its
        // neighbour.
        for (int index = SEGMENTS; index >= 0; index--) {
            double along = index / (double) SEGMENTS;
            // Tangent is the difference of the centerline points at PLUS and MINUS; only the Y
            // component picks up the arc term.
            double tx = root.field_72450_a + dx * PLUS[index] - (root.field_72450_a + dx * MINUS[index]);
            double ty = root.field_72448_b + dy * PLUS[index] + arc * SIN_PLUS[index]
                    - (root.field_72448_b + dy * MINUS[index] + arc * SIN_MINUS[index]);
            double tz = root.field_72449_c + dz * PLUS[index] - (root.field_72449_c + dz * MINUS[index]);
            // side, up and forward are the x, y and z components of front × tangent.
            double side = front.field_72448_b * tz - front.field_72449_c * ty;
            double up = front.field_72449_c * tx - front.field_72450_a * tz;
            double forward = front.field_72450_a * ty - front.field_72448_b * tx;
            double candidate = roll;
            double length = side * side + up * up + forward * forward;
            // When the tangent is nearly parallel to front the cross product vanishes and the
            // previous roll is reused instead of an undefined atan2.
            if (length >= 1e-12) {
                double sideOffset = side * unitUp.field_72450_a + up * unitUp.field_72448_b + forward * unitUp.field_72449_c;
                double sideDistance = side * right.field_72450_a + up * right.field_72448_b + forward * right.field_72449_c;
                // Angle of the cross vector in the right/up plane: 0 along right, π/2 along up.
                candidate = Math.atan2(sideOffset, sideDistance);
                if (index == SEGMENTS) {
                    // Only the neck is unwrapped against the stored angle, and that call also
                    // updates it.
                    candidate = workspace.orientation.unwrap(candidate);
                } else {
                    // Half turns are added or removed until the step from the previous section is
                    // within ±π/2; a previous roll of 0.1 and a candidate of 2.9 becomes 2.9 - π ≈
                    // -0.24.
                    while (candidate - roll > Math.PI / 2) {
                        candidate -= Math.PI;
                    }
                    while (candidate - roll < -Math.PI / 2) {
                        candidate += Math.PI;
                    }
                }
            }
            double straighten = candidate * (1 - BLEND[index]);
            double cosine = Math.cos(straighten);
            double sine = Math.sin(straighten);
            int cursor = index * 7;
            // Center is root + along·(neck - root), lifted in world Y by arc·sin(π·along), largest
            // at mid-body.
            rows[cursor] = root.field_72450_a + dx * along;
            rows[cursor + 1] = root.field_72448_b + dy * along + arc * SIN[index];
            rows[cursor + 2] = root.field_72449_c + dz * along;
            rows[cursor + 3] = right.field_72450_a * cosine + unitUp.field_72450_a * sine;
            rows[cursor + 4] = right.field_72448_b * cosine + unitUp.field_72448_b * sine;
            rows[cursor + 5] = right.field_72449_c * cosine + unitUp.field_72449_c * sine;
            rows[cursor + 6] = WIDTH[index];
            // The unblended candidate, not the straightened angle, is what the next section is
            // compared against.
            roll = candidate;
        }
        // End rows are overwritten so the root lands exactly on root with zero width and the neck
        // exactly on neck with the unrolled right axis and width 1.
        rows[0] = root.field_72450_a;
        rows[1] = root.field_72448_b;
        rows[2] = root.field_72449_c;
        rows[6] = 0;
        int end = SEGMENTS * 7;
        rows[end] = neck.field_72450_a;
        rows[end + 1] = neck.field_72448_b;
        rows[end + 2] = neck.field_72449_c;
        rows[end + 3] = right.field_72450_a;
        rows[end + 4] = right.field_72448_b;
        rows[end + 5] = right.field_72449_c;
        rows[end + 6] = 1;
    }

    private SaiInkTigerWarpMath() {
    }

    public static final class Section {
        public final Vector3d center;
        public final Vector3d right;
        public final double widthScale;

        private Section(Vector3d center, Vector3d right, double widthScale) {
            this.center = center;
            this.right = right;
            this.widthScale = widthScale;
        }
    }

    /** Unwrapping state carried between rebuilds. */
    public static final class Orientation {
        /**
         * Last angle handed out by unwrap; both section builders read it as the starting fallback
         * roll.
         */
        private double angle;
        private boolean initialized;

        /**
         * The first call accepts the candidate as is; later calls shift it by whole turns to
         * within ±π of the stored angle, so a stored 3.0 and a candidate of -3.0 yield -3.0 + 2π ≈
         * 3.28, which is then stored.
         */
        private double unwrap(double candidate) {
            if (this.initialized) {
                while (candidate - this.angle > Math.PI) {
                    candidate -= Math.PI * 2;
                }
                while (candidate - this.angle < -Math.PI) {
                    candidate += Math.PI * 2;
                }
            }
            this.initialized = true;
            this.angle = candidate;
            return candidate;
        }
    }

    /** Builds section frames from the neck back to the root. */
    public static Section[] sections(Vector3d root, Vector3d neck, Vector3d facing, Vector3d width) {
        // A fresh Orientation means the neck roll is used unshifted and nothing is kept after the
        // call.
        Orientation fresh = new Orientation();
        return sections(root, neck, facing, width, fresh);
    }

    public static Section[] sections(Vector3d root, Vector3d neck, Vector3d facing, Vector3d width,
                                     Orientation orientation) {
        // Same frame rules as sectionsInto, but centers and tangents come from
        // SaiInkFlushVisualMath.torsoPoint, with along ± 0.010 passed unclamped, and each section
        // is a new object.
        Section[] result = new Section[SEGMENTS + 1];
        Vector3d front = unit(facing, new Vector3d(0, 0, 1));
        Vector3d startRight = unit(width, new Vector3d(1, 0, 0));
        Vector3d unitUp = unit(front.func_72431_c(startRight), new Vector3d(0, 1, 0));
        double previousAngle = orientation.angle;
        for (int segment = SEGMENTS; segment >= 0; segment--) {
            double along = segment / (double) SEGMENTS;
            Vector3d center = SaiInkFlushVisualMath.torsoPoint(root, neck, along);
            Vector3d tangent = SaiInkFlushVisualMath.torsoPoint(root, neck, along + 0.010)
                    .func_178788_d(SaiInkFlushVisualMath.torsoPoint(root, neck, along - 0.010));
            Vector3d side = front.func_72431_c(tangent);
            double angle = previousAngle;
            if (side.func_189985_c() >= 1e-12) {
                angle = Math.atan2(side.func_72430_b(unitUp), side.func_72430_b(startRight));
                if (segment == SEGMENTS) {
                    angle = orientation.unwrap(angle);
                } else {
                    // Keep each step within a quarter turn of the previously built section.
                    while (angle - previousAngle > Math.PI / 2) {
                        angle -= Math.PI;
                    }
                    while (angle - previousAngle < -Math.PI / 2) {
                        angle += Math.PI;
                    }
                }
            }
            double intact = SaiInkRenderMath.smooth((float) ((along - 0.72) / 0.28));
            double blendedAngle = angle * (1 - intact);
            Vector3d sectionRight = startRight.func_186678_a(Math.cos(blendedAngle))
                    .func_178787_e(unitUp.func_186678_a(Math.sin(blendedAngle)));
            result[segment] = new Section(center, sectionRight, bodyWidthScale(along));
            previousAngle = angle;
        }
        // The root keeps the right axis computed for it but moves exactly to root with zero width;
        // the neck gets the unrolled right axis and width 1.
        result[0] = new Section(root, result[0].right, 0.0);
        result[SEGMENTS] = new Section(neck, startRight, 1.0);
        return result;
    }

    /** Linear v between the two ends, with the position clamped to [0, 1]. */
    public static double bodyV(double shoulderV, double handV, double coreProfile) {
        // shoulderV 0.2, handV 0.8 and coreProfile 0.5 give 0.5; a coreProfile of 1.4 clamps to 1
        // and gives 0.8.
        return shoulderV + (handV - shoulderV) * Math.max(0.0, Math.min(1.0, coreProfile));
    }

    /** Width profile: zero at the root, widening over the first 12% and bulging mid-body. */
    public static double bodyWidthScale(double neckProfile) {
        double along = Math.max(0.0, Math.min(1.0, neckProfile));
        // The sine term runs from 1 at both ends to 5 at along 0.5 and multiplies the ramp.
        return SaiInkRenderMath.smooth((float) (along / 0.12))
                * (1.0 + 4.0 * Math.sin(Math.PI * along));
    }

    /**
     * Fraction of the painted half width that stays visible at the given depth; zero when the depth is
     * invalid or too near.
     */
    public static double sectionVisibility(double near, double x, double y, double contentHalfWidth) {
        // A depth that is NaN, infinite or at most 0.25 hides the section entirely.
        if (!Double.isFinite(near) || near <= 0.25) {
            return 0.0;
        }
        if (!Double.isFinite(contentHalfWidth) || contentHalfWidth <= 1.0e-5) {
            return 1.0;
        }
        double remaining = SaiInkFlushVisualMath.reactionHalfHeight(near, x, y, 1.0, contentHalfWidth);
        // Ratio of the half height left at this depth to the painted half width, capped at 1.
        return Math.min(1.0, remaining / contentHalfWidth);
    }

    public static Vector3d vertex(Section section, double u, double widthExtent, double visibility) {
        return vertex(section, u, 0.5, widthExtent, visibility);
    }

    /** Point across the section at u, measured from sourceCenter along the section's right axis. */
    public static Vector3d vertex(Section section, double u, double sourceCenter, double widthExtent, double visibility) {
        // u 1, sourceCenter 0.5, widthExtent 2, widthScale 1 and visibility 1 give an offset of +1
        // along right; u 0 gives -1; visibility outside [0, 1] is clamped first.
        double halfWidth = (u - sourceCenter) * widthExtent * section.widthScale * Math.max(0.0, Math.min(1.0, visibility));
        return section.center.func_178787_e(section.right.func_186678_a(halfWidth));
    }

    private static Vector3d unit(Vector3d vector, Vector3d fallback) {
        double length = vector.func_189985_c();
        // NaN or infinite squared lengths fail isFinite and get the fallback, as do vectors
        // shorter than about 1e-6.
        return Double.isFinite(length) && length > 1e-12 ? vector.func_186678_a(1 / Math.sqrt(length)) : fallback;
    }
}
