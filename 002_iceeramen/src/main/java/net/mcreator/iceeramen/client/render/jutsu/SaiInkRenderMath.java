package net.mcreator.iceeramen.client.render.jutsu;

/**
 * Timeline in ticks: the paper opens over 0–10, lions emerge over 8–14, release is at 14, and the
 * paper shrinks over 14–16 and is gone at 16.
 */
public final class SaiInkRenderMath {
    public static final float OPEN_TICKS = 10f;
    public static final float EMERGENCE_TICK = 8f;
    public static final float RELEASE_TICK = 14f;
    public static final float CLEAR_TICK = 16f;
    public static final int ATLAS_COLUMNS = 2;
    public static final int ATLAS_ROWS = 2;
    public static final int GAIT_FRAMES = 4;
    public static final float FIRST_PERSON_SCROLL_SCALE = 0.80F;

    private static final double TAU = Math.PI * 2.0;
    // Half a degree either side of straight behind counts as an exact rear view.
    private static final double REAR_MIRROR_DEADBAND = Math.tan(Math.toRadians(0.5));

    private SaiInkRenderMath() {
    }

    public static float clamp01(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    public static float smooth(float v) {
        float t = clamp01(v);
        // Smoothstep 3t² − 2t³, with zero slope at both ends; 0.25 maps to 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    public static float opening(float age) {
        return smooth(age / OPEN_TICKS);
    }

    public static float emergence(float age) {
        // The six-tick ramp ends exactly at RELEASE_TICK (8 + 6 = 14).
        return smooth((age - EMERGENCE_TICK) / 6.0F);
    }

    public static boolean hasScroll(float age) {
        return age >= 0.0F && age < CLEAR_TICK;
    }

    /** The lions are held in the open scroll from emergence until release. */
    public static boolean hasHeldLions(float age) {
        return age >= EMERGENCE_TICK && age < RELEASE_TICK;
    }

    /** Hold the fully open paper until release, then shrink it smoothly. */
    public static float scrollScale(float age) {
        // The two-tick shrink reaches zero exactly at CLEAR_TICK (14 + 2 = 16).
        return age < RELEASE_TICK ? 1.0F : 1.0F - smooth((age - RELEASE_TICK) / 2.0F);
    }

    /** Gallop phase with a small per-lion offset. */
    public static float gallopPhase(float flightAge, int variant) {
        return flightAge * 0.62F + Math.floorMod(variant, GAIT_FRAMES) * 0.83F;
    }

    /** Running frame, advancing every two ticks through top-left, top-right, bottom-left, bottom-right. */
    public static int runningFrame(float flightAge, int variant) {
        // floorMod keeps negative variants and ages in 0..3; flightAge 5 with variant 3 gives (2 +
        // 3) mod 4 = 1.
        return Math.floorMod((int) Math.floor(flightAge / 2.0F) + variant, GAIT_FRAMES);
    }

    /** Picks one of four views from the angle between facing and camera, in 45-degree steps. */
    public static int directionView(double forwardX, double forwardZ, double toCameraX, double toCameraZ) {
        double cross = forwardX * toCameraZ - forwardZ * toCameraX;
        double dot = forwardX * toCameraX + forwardZ * toCameraZ;
        double angle = Math.atan2(cross, dot);
        // Rounds |angle| to the nearest 45° step, so 0 means facing the camera and 3 covers 112.5°
        // and beyond. Exactly 180° would round to 4 and is capped. Example: 100° gives floor(2.72)
        // = 2.
        return Math.min(3, (int) Math.floor(Math.abs(angle) / (TAU / 8.0) + 0.5));
    }

    /** Exact rear views are symmetric, so their camera side does not matter. */
    public static boolean mirrorView(int view, double forwardX, double forwardZ,
                                     double toCameraX, double toCameraZ) {
        if (view == 0) return false;
        double cross = forwardX * toCameraZ - forwardZ * toCameraX;
        double dot = forwardX * toCameraX + forwardZ * toCameraZ;
        // Near exact rear the sign of cross flips with tiny camera moves, so inside the deadband
        // the view is never mirrored.
        if (view == 3 && dot < 0.0 && Math.abs(cross) <= -dot * REAR_MIRROR_DEADBAND) {
            return false;
        }
        boolean towardLeft = cross < 0.0;
        // View 2 mirrors when cross is negative; views 1 and 3 mirror when it is zero or positive.
        return view == 2 ? towardLeft : !towardLeft;
    }

    /** A small UV inset keeps adjacent atlas cells from bleeding. */
    public static float frameU0(int frame) {
        return (Math.floorMod(frame, ATLAS_COLUMNS) + 0.002F) / ATLAS_COLUMNS;
    }

    public static float frameU1(int frame) {
        return (Math.floorMod(frame, ATLAS_COLUMNS) + 0.998F) / ATLAS_COLUMNS;
    }

    public static float frameV0(int frame) {
        // Integer division maps frames 0, 1, 2, 3 to rows 0, 0, 1, 1; frame 3 gives v0 = (1 +
        // 0.002) / 2 = 0.501.
        return (Math.floorMod(frame, GAIT_FRAMES) / ATLAS_COLUMNS + 0.002F) / ATLAS_ROWS;
    }

    public static float frameV1(int frame) {
        return (Math.floorMod(frame, GAIT_FRAMES) / ATLAS_COLUMNS + 0.998F) / ATLAS_ROWS;
    }

    /** Arched paper depth across the sheet, deepening with distance down and scaled by opening. */
    public static float paperDepth(float x, float z, float opening) {
        float s = clamp01(x);
        // sin(πs) is zero at both edges. The centre depth at z = 1 with full opening is 0.072 +
        // 0.020 = 0.092. z is not clamped.
        return (float) (Math.sin(Math.PI * s) * (0.072 + 0.020 * z * z) * clamp01(opening));
    }
}
