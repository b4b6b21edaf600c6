/*
 * Pure timing and geometry helpers for drawing the seal marks. They cover detecting the seal level
 * from a skin path and easing curves that turn transform age in ticks into 0..1 factors. They also
 * cover the radius of the expanding shock ring and a cached list of Strokes, which are sampled uv
 * polylines on texture strips. build uses a fixed-seed Random, so the stroke layout is identical
 * every time it is built. It runs two passes: the second makes level-two strokes offset by half a
 * step, starting earlier, growing faster and drawn thinner. Each Stroke stores normalized arc
 * length so a renderer can compare grown() against position along the path and ask halfWidth for
 * the width there.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class TayuyaCursedSealMath {
    /**
     * Equals the 20-tick level-1 transform length in TayuyaCursedSeal, so level-1 marks finish
     * spreading as that transform ends; TRANSFORM_TICKS equals the 50-tick level-2 length.
     */
    public static final int SPREAD_TICKS = 20;
    public static final int TRANSFORM_TICKS = 50;
    public static final float QUICK_SPREAD_TICKS = 9f;
    public static final float COVER_END = 17f;
    public static final float DARKEN_START = 14f;
    public static final float DARKEN_END = 34f;
    public static final float WIDEN = 1.7f;
    public static final float SHOCK_TRAVEL_TICKS = 11f;

    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int RIGHT_ARM = 2;
    public static final int LEFT_ARM = 3;
    public static final int RIGHT_LEG = 4;
    public static final int LEFT_LEG = 5;
    // Texture strips for head, body, arms and legs, indexed by the constants above.
    public static final int[][] STRIPS = {
            {0, 8, 32, 8, 32, 0}, {16, 20, 24, 12, 0, 16}, {40, 20, 16, 12, 0, 16},
            {32, 52, 16, 12, 16, 0}, {0, 20, 16, 12, 0, 16}, {16, 52, 16, 12, -16, 0}
    };
    /**
     * Number of points sampled along every stroke, main or barb.
     */
    public static final int SAMPLES = 24;

    private TayuyaCursedSealMath() {
    }

    public static int levelOfSkin(String path) {
        if (path == null) {
            return 0;
        }
        // Level 2 is tested first, so a path containing both markers reports 2; null or neither
        // gives 0.
        if (path.contains("tayuya_cs2")) {
            return 2;
        }
        return path.contains("tayuya_cs1") ? 1 : 0;
    }

    public static String baseSkinPath(String path) {
        // Example: "skins/tayuya_cs2.png" becomes "skins/tayuya.png"; a path without a marker
        // comes back unchanged.
        return path == null ? null
                : path.replace("tayuya_cs1", "tayuya").replace("tayuya_cs2", "tayuya");
    }

    public static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    /**
     * Hermite smoothstep: 0 at or below edge0, 1 at or above edge1. Example: smooth(0, 10, 5)
     * gives t 0.5 and returns 0.25 × 2 = 0.5.
     */
    public static float smooth(float edge0, float edge1, float x) {
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    // Level I marks spread fully over SPREAD_TICKS ticks of age.
    public static float levelOneSpread(float age) {
        // Example: age 10 gives 10 / 20 = 0.5.
        return clamp01(age / SPREAD_TICKS);
    }

    /** When level I came first, the base marks are already fully spread. */
    public static float levelTwoBaseSpread(float age, boolean hadLevelOne) {
        return hadLevelOne ? 1f : clamp01(age / QUICK_SPREAD_TICKS);
    }

    public static float levelTwoCover(float age) {
        return clamp01(age / COVER_END);
    }

    public static float levelTwoWiden(float age) {
        return smooth(2f, COVER_END, age);
    }

    public static float levelTwoDarken(float age) {
        return smooth(DARKEN_START, DARKEN_END, age);
    }

    /**
     * Fades in over the first 5 ticks, then between ages 36 and 50 settles to 1 − 0.55 = 0.45 of
     * full strength and stays there; negative ages give 0.
     */
    public static float auraStrength(float age) {
        if (age < 0f) {
            return 0f;
        }
        float in = smooth(0f, 5f, age);
        float settle = 1f - .55f * smooth(36f, 50f, age);
        return in * settle;
    }

    /**
     * Eases out cubically from 0.6 to radius over SHOCK_TRAVEL_TICKS. Example: radius 7 at age 5.5
     * gives t 0.5, eased 0.875 and 0.6 + 6.4 × 0.875 = 6.2.
     */
    public static float shockRadius(float age, float radius) {
        float t = clamp01(age / SHOCK_TRAVEL_TICKS);
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        return .6f + (radius - .6f) * eased;
    }

    /** One sampled uv path on a strip, with its growth timing and normalized arc length. */
    public static final class Stroke {
        public final int strip;
        public final double[] u;
        public final double[] v;
        public final double[] sigma;
        public final double width;
        public final float start;
        public final float duration;
        public final boolean levelTwo;

        Stroke(int strip, double[] u, double[] v, double width, float start, float duration,
               boolean levelTwo) {
            this.strip = strip;
            this.u = u;
            this.v = v;
            this.width = width;
            this.start = start;
            this.duration = duration;
            this.levelTwo = levelTwo;
            // sigma holds cumulative path length divided by the total, so sigma[0] is 0 and the
            // last entry is 1. Example: points (0,0), (3,0), (3,4) give 0, 3/7, 1. A zero-length
            // path sets every entry after the first to 1.
            sigma = new double[u.length];
            double total = 0;
            for (int i = 1; i < u.length; i++) {
                total += Math.hypot(u[i] - u[i - 1], v[i] - v[i - 1]);
                sigma[i] = total;
            }
            for (int i = 1; i < u.length; i++) {
                sigma[i] = total <= 0 ? 1 : sigma[i] / total;
            }
        }

        public float grown(float t) {
            // Ease-out quadratic: 0 before start, 1 from start + duration on, and faster early on.
            float g = clamp01((t - start) / duration);
            return 1f - (1f - g) * (1f - g);
        }

        public double halfWidth(double s, double grown, double widen) {
            // Points past the growing front, or on a stroke not yet started, have no width.
            if (grown <= 0 || s > grown) {
                return 0;
            }
            // root rises from 0.545 at s = 0 to 1 at s = 0.1, and taper falls to 0 at the far end.
            // tip fades the last stretch behind the front over a zone held between 0.08 and 0.3.
            // widen scales the result by up to 1 + WIDEN = 2.7.
            double root = Math.min(1, (s + .12) / .22);
            double taper = Math.pow(Math.max(0, 1 - s), .85);
            double zone = Math.max(.08, Math.min(.3, grown));
            double tip = Math.pow(Math.max(0, Math.min(1, (grown - s) / zone)), .7);
            return width * root * taper * tip * (1 + WIDEN * widen);
        }

        public double maxHalfWidth(double s) {
            // Same as halfWidth with the tip factor at 1 and widen at 1. It is therefore an upper
            // bound for any widen in 0..1, such as the values smooth returns.
            return width * Math.min(1, (s + .12) / .22) * Math.pow(Math.max(0, 1 - s), .85)
                    * (1 + WIDEN);
        }
    }

    private static List<Stroke> strokes;

    /**
     * Built once on first use and shared as an unmodifiable list; synchronization keeps concurrent
     * first calls from building twice.
     */
    public static synchronized List<Stroke> strokes() {
        if (strokes == null) {
            strokes = Collections.unmodifiableList(build());
        }
        return strokes;
    }

    private static List<Stroke> build() {
        Random random = new Random(128042474L);
        List<Stroke> out = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            boolean two = pass == 1;
            float t0 = 0f;
            // Pass 1 shifts every index-based offset by half a step, so level-two strokes sit
            // between the level-one strokes.
            double shift = two ? .5 : 0;
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 0; k < 3; k++) {
                    // Head strokes fan out from near u 28 to both sides, with side −1 and 1
                    // mirroring the horizontal direction.
                    double u0 = 28 + side * (.5 + .6 * (k + shift));
                    double v0 = 7.95 - .35 * (k + shift);
                    double du = side * (12.5 + 1.4 * (k + shift) + random.nextDouble() * 1.5);
                    double dv = -(.6 + .6 * (k + shift) + random.nextDouble() * .6);
                    add(out, random, HEAD, u0, v0, du, dv, .95 - .1 * k, t0 + .02f * k, .62f, two, true);
                }
            }
            // Two barbless strokes run mostly downward in v from the same start row.
            for (int k = 0; k < 2; k++) {
                double u0 = 27.2 + 1.6 * (k + shift);
                add(out, random, HEAD, u0, 7.95, (k == 0 ? -1 : 1) * .8, -4.6 - random.nextDouble(),
                        .8, t0 + .03f, .42f, two, false);
            }
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 0; k < 2; k++) {
                    double u0 = side < 0 ? 16.2 : 7.8;
                    double v0 = 7.2 - 1.3 * (k + shift);
                    add(out, random, HEAD, u0, v0, side * (2.4 + random.nextDouble() * .8), -(.8 + .7 * k),
                            .75, t0 + .32f + .06f * k, .4f, two, k == 0);
                }
            }
            // Even k goes to one side and odd k to the other, so k / 2 pairs the six body strokes
            // by row.
            for (int k = 0; k < 6; k++) {
                int side = k % 2 == 0 ? -1 : 1;
                double u0 = 20 + side * (.4 + .5 * (k / 2 + shift));
                double du = side * (2.5 + 2.6 * (k / 2) + random.nextDouble() * 1.5);
                double dv = 4 + 2.2 * (k / 2) + random.nextDouble() * 2;
                add(out, random, BODY, u0, .05, du, dv, 1, t0 + .06f + .03f * (k / 2), .5f, two, true);
            }
            // Each pass adds 34 main strokes from the head groups (6, 2 and 4), the body (6), the
            // arms (8) and the legs (8), plus barbs where requested.
            for (int arm = 0; arm < 2; arm++) {
                int strip = arm == 0 ? RIGHT_ARM : LEFT_ARM;
                for (int k = 0; k < 4; k++) {
                    double u0 = 2 + 4 * (k + shift) + (random.nextDouble() - .5) * 1;
                    double dv = 7.5 + random.nextDouble() * 3;
                    double du = (arm == 0 ? 1.0 : -1.0) * (3.5 + random.nextDouble() * 2);
                    add(out, random, strip, u0, .05, du, dv, .95, t0 + .22f + .035f * k, .55f, two, true);
                }
            }
            for (int leg = 0; leg < 2; leg++) {
                int strip = leg == 0 ? RIGHT_LEG : LEFT_LEG;
                for (int k = 0; k < 4; k++) {
                    double u0 = 2 + 4 * (k + shift) + (random.nextDouble() - .5) * 1;
                    double dv = 7 + random.nextDouble() * 3.5;
                    double du = (leg == 0 ? -1.0 : 1.0) * (3 + random.nextDouble() * 2);
                    add(out, random, strip, u0, .05, du, dv, .9, t0 + .42f + .03f * k, .5f, two, true);
                }
            }
        }
        return out;
    }

    private static void add(List<Stroke> out, Random random, int strip, double u0, double v0,
                            double du, double dv, double width, float start, float duration,
                            boolean two, boolean barb) {
        double phase = random.nextDouble() * Math.PI * 2;
        double sway = .35 + random.nextDouble() * .45;
        double length = Math.hypot(du, dv);
        // (nu, nv) is the unit normal of (du, dv). A zero-length direction gets no normal, so the
        // bend has no effect.
        double nu = length <= 0 ? 0 : -dv / length;
        double nv = length <= 0 ? 0 : du / length;
        double[] u = new double[SAMPLES];
        double[] v = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double s = i / (double) (SAMPLES - 1);
            // The bend is zero at s = 0, so every stroke starts exactly at (u0, v0), and it grows
            // toward the tip.
            double bend = sway * Math.sin(phase + s * 5.2) * s * (.4 + s);
            u[i] = u0 + du * s + nu * bend;
            v[i] = v0 + dv * s + nv * bend;
        }
        // Level-two strokes start at 0.6 of the given time, grow in 0.55 of the duration and are
        // 0.8 as wide.
        float st = two ? start * .6f : start;
        float dur = two ? duration * .55f : duration;
        Stroke main = new Stroke(strip, u, v, (two ? .8 : 1) * width, st, dur, two);
        out.add(main);
        if (!barb) {
            return;
        }
        // The barb roots between 42% and 62% of the samples, which is index 10 to 14 for 24
        // samples.
        int at = (int) Math.round((.42 + random.nextDouble() * .2) * (SAMPLES - 1));
        // The tangent is a central difference around the root, clamped at the array ends.
        double tu = u[Math.min(SAMPLES - 1, at + 1)] - u[Math.max(0, at - 1)];
        double tv = v[Math.min(SAMPLES - 1, at + 1)] - v[Math.max(0, at - 1)];
        double tl = Math.hypot(tu, tv);
        if (tl <= 1e-6) {
            return;
        }
        tu /= tl;
        tv /= tl;
        // The barb turns 38 to 52 degrees to a random side and is 26–36% as long as the main
        // stroke.
        double turn = (random.nextBoolean() ? 1 : -1) * Math.toRadians(38 + random.nextDouble() * 14);
        double bu = tu * Math.cos(turn) - tv * Math.sin(turn);
        double bv = tu * Math.sin(turn) + tv * Math.cos(turn);
        double blen = length * (.26 + random.nextDouble() * .1);
        double[] cu = new double[SAMPLES];
        double[] cv = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double s = i / (double) (SAMPLES - 1);
            // The barb direction blends 35% back toward the main tangent by its tip, so it curves
            // along the stroke.
            double cu0 = bu * (1 - .35 * s) + tu * .35 * s;
            double cv0 = bv * (1 - .35 * s) + tv * .35 * s;
            cu[i] = u[at] + cu0 * blen * s;
            cv[i] = v[at] + cv0 * blen * s;
        }
        double sAt = main.sigma[at];
        // The barb starts after sigma[at] of the main stroke's duration. It is 0.62 as wide and
        // grows in 0.4 of the main duration.
        out.add(new Stroke(strip, cu, cv, main.width * .62, st + dur * (float) sAt, dur * .4f, two));
    }
}
