package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * The black panther's pose as a self-posing skeleton: a ten-point spine, a neck
 * and head, four two-bone legs solved by analytic IK, and an eight-link tail, all
 * built from a small set of shape parameters per frame.
 */
public final class DaruiBlackPantherPose {

    /**
     * SPINE must equal the number of SPINE_REST rows; LEGS must match the LEG_ROOT rows and the
     * fixed indices in legs() and spread().
     */
    public static final int SPINE = 10;
    public static final int TAIL = 8;
    public static final int LEGS = 4;

    /**
     * The relaxed spine, authored with the nose at +Z: { z, y, rx, ry } per
     * segment. Row 0 is the rump, row 9 the front end.
     */
    static final double[][] SPINE_REST = {
            {-2.80, 1.30,  0.06,  0.06},
            {-2.64, 1.34,  0.32,  0.36},
            {-2.32, 1.37,  0.47,  0.50},
            {-1.86, 1.35,  0.43,  0.45},
            {-1.30, 1.31,  0.36,  0.39},
            {-0.74, 1.34,  0.45,  0.49},
            {-0.20, 1.36,  0.57,  0.56},
            { 0.20, 1.30,  0.53,  0.55},
            { 0.48, 1.24,  0.37,  0.42},
            { 0.62, 1.22,  0.07,  0.07},
    };

    /** Named points along the spine's Z extent. */
    static final double RUMP_Z = -2.80;
    /**
     * RUMP_Z and CHEST_Z match the first and last z in SPINE_REST; bend's 3.42 is their difference
     * and must change with them.
     */
    static final double CHEST_Z = 0.62;
    static final double WAIST_Z = -1.30;

    /** Leg root positions, fore pair then hind pair. */
    static final double[][] LEG_ROOT = { // { x, y, z }
            { -0.3, 1.04, -0.10 }, {  0.3, 1.04, -0.10 },
            { -0.31, 1.16, -2.30 }, { 0.31, 1.16, -2.30 },
    };

    /** Bone lengths of the fore and hind legs. */
    public static final double FRONT_UPPER = 0.58;
    public static final double FRONT_LOWER = 0.52;
    public static final double FRONT_PASTERN = 0.20;
    public static final double HIND_UPPER = 0.62;
    public static final double HIND_LOWER = 0.60;
    public static final double HIND_FOOT = 0.42;

    /** Length of one tail link. */
    public static final double TAIL_SEGMENT = 0.36;

    /** Fraction of a gallop cycle a paw spends planted. */
    public static final double STANCE_FRACTION = 0.34;

    /** Half the paw's fore-aft travel during a gallop stride. */
    public static final double STANCE_REACH = 0.9180000000000001;

    /** The ages at which the forming body steps up in size, and the sizes it steps to. */
    static final int[] FORM_TICKS = { 2, 4, 6, 8 };
    /**
     * One size per entry of FORM_TICKS, at the same index.
     */
    static final float[] FORM_SCALE = { 0.45f, 0.70f, 0.90f, 1.00f };

    public static final double CROUCH_SIDE_OFFSET = 0.55;

    /** Beat codes describing which phase of the animation a frame belongs to. */
    public static final int BEAT_FORMING = 0, BEAT_STALK = 1, BEAT_COIL = 2, BEAT_SPRING = 3,
            BEAT_GALLOP = 4, BEAT_POUNCE = 5, BEAT_SLAM = 6;

    private DaruiBlackPantherPose() {
    }

    /** A frame of shape intent, turned into a skeleton by solve(). */
    public static final class Params {
        /** Whole-body rise along world Y. */
        public double lift;
        /** Body pitch in radians. */
        public double pitch;
        /** How far the front and rear of the body drop. */
        public double crouchFront, crouchRear;
        /** Hump of the spine between rump and chest. */
        public double arch;
        /** Spine length as a fraction of its rest length, about the waist. */
        public double stretch = 1.0;
        /** Head pitch relative to the body, radians. */
        public double headPitch;
        /** Jaw opening, radians. */
        public double gape;
        /** Tail carriage: base rise, wave amplitude, side sway and wave phase. */
        public double tailRise, tailWave, tailSway, tailPhase;
        /** Claw extension, 0 to 1. */
        public double claws;
        /** Paw offset along Z from the leg root, blocks. */
        public final double[] pawZ = new double[LEGS];
        /** Paw height above the ground, blocks. */
        public final double[] pawY = new double[LEGS];
        /** Paw splay outward along X, blocks. */
        public final double[] pawX = new double[LEGS];
        /** Growth fraction of full size. */
        public float scale = 1f;
        /** Lateral offset of the whole body, blocks. */
        public double side;
        /** Beat code of this frame. */
        public int beat;
    }

    /** The solved skeleton: every joint position produced by solve(). */
    public static final class Skeleton {
        /** 0 rump to 9 front. */
        public final double[][] spine = new double[SPINE][3];
        /** Per-segment radii of the spine. */
        public final double[] spineRx = new double[SPINE], spineRy = new double[SPINE];
        public final double[] neckBase = new double[3], neckTop = new double[3];
        public final double[] head = new double[3];
        public double headPitch, gape;
        /** { root, knee, ankle, paw } per leg. */
        public final double[][][] legs = new double[LEGS][4][3];
        /** Tail points from base to tip. */
        public final double[][] tail = new double[TAIL][3];
        public double pitch, claws;
        public float scale;
        public int beat;
    }

    /** The pose at an age: crouching until the run starts, then the run. */
    public static Params at(int age, int runTick, int pounceTick, int endTick) {
        // A negative endTick means no end; otherwise the pose holds at endTick.
        int t = endTick >= 0 ? Math.min(age, endTick) : age;
        // A negative runTick keeps the crouch forever.
        if (runTick < 0 || t < runTick) {
            return crouch(t);
        }
        return run(t - runTick, pounceTick);
    }

    /** The forming size at an age: a discrete step schedule rather than a ramp. */
    public static float formScale(int t) {
        // Keeps the last step reached, so FORM_TICKS must be ascending. Tick 5 gives 0.70, and
        // before tick 2 the scale is 0.
        float scale = 0f;
        for (int i = 0; i < FORM_TICKS.length; i++) {
            if (t >= FORM_TICKS[i]) {
                scale = FORM_SCALE[i];
            }
        }
        return scale;
    }

    // ---------------------------------------------------------------------------------------
    // The keyframes.
    // ---------------------------------------------------------------------------------------

    /** Forming and stalking low to the ground, coiling from tick 9 on. */
    static Params crouch(int t) {
        // Params start at stretch 1 and scale 1; the run keyframes never set scale, so the run is
        // always full size.
        Params p = new Params();
        boolean coil = t >= 9;
        // With these ticks the beat is forming before tick 8, stalk at tick 8 only, and coil from
        // tick 9.
        p.beat = t < FORM_TICKS[FORM_TICKS.length - 1] ? BEAT_FORMING : (coil ? BEAT_COIL : BEAT_STALK);
        p.scale = formScale(t);
        p.side = CROUCH_SIDE_OFFSET;
        p.crouchFront = coil ? 0.66 : 0.52;
        p.crouchRear = coil ? 0.30 : 0.24;
        p.arch = coil ? 0.16 : 0.06;
        p.stretch = coil ? 0.95 : 1.0;
        p.pitch = Math.toRadians(coil ? -6 : -4);
        p.headPitch = Math.toRadians(coil ? -14 : -10);
        p.gape = Math.toRadians(coil ? 48 : (t / 2 % 2 == 0 ? 26 : 34)); // jaw alternates every two ticks
        p.tailRise = Math.toRadians(-12);
        p.tailWave = Math.toRadians(14);
        p.tailSway = Math.toRadians(coil ? 34 : 24);
        p.tailPhase = t * 1.1;
        for (int leg = 0; leg < LEGS; leg++) {
            boolean front = leg < 2;
            p.pawZ[leg] = front ? (coil ? 0.42 : 0.36) : (coil ? 0.52 : 0.34);
            p.pawY[leg] = 0;
            p.pawX[leg] = front ? 0.04 : 0.08;
        }
        return p;
    }

    /** The run: spring, then gallop, with the pounce taking over around its tick. */
    static Params run(int r, int pounceTick) {
        // Integer.MIN_VALUE when there is no pounce, so neither pounce branch can match.
        int pw = pounceTick >= 0 ? r - pounceTick : Integer.MIN_VALUE;
        Params p;
        // Pounce keyframes win from three ticks before impact through impact; after impact the
        // spring or gallop resumes.
        if (pw >= -3 && pw <= 0) {
            p = pounce(pw);
        } else if (pw == -4 && r >= 4) {
            // The brace only replaces a gallop tick, never one of the four spring keyframes.
            p = pounce(pw);             // the brace, only once past the spring
        } else if (r < 4) {
            p = spring(r);
        } else {
            p = gallop(r - 4);
        }
        // Ease out of the crouch's side offset over the first ticks.
        p.side = r == 0 ? 0.35 : (r == 1 ? 0.15 : 0.0);
        return p;
    }

    /** The four spring keyframes leaving the crouch. */
    static Params spring(int r) {
        Params p = new Params();
        p.beat = BEAT_SPRING;
        p.tailPhase = r * 1.3;
        p.tailRise = Math.toRadians(6);
        p.tailWave = Math.toRadians(18);
        p.tailSway = Math.toRadians(10);
        switch (r) {
            case 0 -> { // load
                set(p, 0.15, 34, -0.10, 1.06, 6, 62);
                legs(p, 0.95, 1.75, 0.95, 1.7, -0.45, 0.0, -0.40, 0.0);
            }
            case 1 -> { // drive
                set(p, 1.00, 20, -0.20, 1.10, 0, 58);
                legs(p, 1.30, 1.45, 1.20, 1.35, -1.15, 0.75, -1.05, 0.70);
            }
            case 2 -> { // unfold
                set(p, 1.15, 4, -0.22, 1.10, -4, 54);
                legs(p, 1.35, 0.80, 1.25, 0.70, -1.20, 1.05, -1.15, 1.00);
            }
            default -> { // reach out for the landing
                set(p, 0.45, -8, 0.04, 1.02, -6, 44);
                legs(p, 0.85, 0.05, 0.70, 0.10, -0.30, 0.75, -0.20, 0.80);
            }
        }
        return p;
    }

    /** The pounce keyframes, by ticks relative to impact: brace at -4, take-off at -3, impact at 0. */
    static Params pounce(int pw) {
        Params p = new Params();
        p.beat = pw == 0 ? BEAT_SLAM : BEAT_POUNCE;
        p.tailPhase = pw * 1.4;
        p.tailRise = Math.toRadians(10);
        p.tailWave = Math.toRadians(22);
        p.tailSway = Math.toRadians(12);
        switch (pw) {
            case -4 -> { // the brace
                set(p, 0.00, -4, 0.26, 0.92, -14, 40);
                // Set after set(), which leaves crouch untouched; keyframes that do not set it
                // have no crouch.
                p.crouchFront = 0.28;
                p.crouchRear = 0.12;
                legs(p, 0.20, 0.0, 0.25, 0.0, 0.62, 0.0, 0.70, 0.0);
            }
            case -3 -> { // take-off
                set(p, 0.60, 28, -0.14, 1.08, 8, 72);
                legs(p, 1.05, 1.90, 1.00, 1.85, -0.60, 0.0, -0.55, 0.0);
                spread(p, 0.38);
                p.claws = 1.0;
            }
            case -2 -> { // full reach
                set(p, 1.55, 14, -0.20, 1.10, 4, 78);
                legs(p, 1.55, 2.30, 1.50, 2.25, -1.20, 1.45, -1.15, 1.40);
                spread(p, 0.48);
                p.claws = 1.0;
            }
            case -1 -> { // coming down, claws forward
                set(p, 1.00, -12, -0.10, 1.08, -10, 78);
                legs(p, 1.65, 0.55, 1.60, 0.50, -1.00, 1.65, -0.95, 1.60);
                spread(p, 0.48);
                p.claws = 1.0;
            }
            // run only calls this from -4 to 0, so the default case is only impact.
            default -> { // pw == 0: impact
                set(p, 0.04, -16, 0.10, 1.00, -20, 16);
                p.crouchFront = 0.34;
                p.crouchRear = 0.06;
                legs(p, 1.10, 0.0, 1.05, 0.0, -0.20, 0.30, -0.15, 0.35);
                spread(p, 0.50);
                p.claws = 0.6;
            }
        }
        return p;
    }

    /** The gallop at stride tick g: body bound, pitch and arch follow the leg cycle. */
    static Params gallop(int g) {
        Params p = new Params();
        p.beat = BEAT_GALLOP;
        // Leg 0's phase drives the body's bound, pitch and arch.
        double phi = DaruiBlackPantherMath.legPhase(g, 0);
        double wave = Math.cos(2 * Math.PI * (phi - 0.47));
        p.lift = DaruiBlackPantherMath.bound(g) * GALLOP_BOUND_SCALE;
        p.pitch = Math.toRadians(7) * Math.sin(2 * Math.PI * (phi - 0.45));
        p.arch = 0.18 * wave;
        p.stretch = 1.0 - 0.06 * wave;
        // The head counters part of the body pitch
        p.headPitch = -0.6 * p.pitch - Math.toRadians(4);
        p.gape = Math.toRadians(g % 2 == 0 ? 40 : 48);
        p.tailRise = Math.toRadians(4);
        p.tailWave = Math.toRadians(20);
        p.tailSway = Math.toRadians(8);
        p.tailPhase = g * 1.05;
        for (int leg = 0; leg < LEGS; leg++) {
            boolean front = leg < 2;
            double phase = DaruiBlackPantherMath.legPhase(g, leg);
            double center = front ? 0.15 : 0.05;
            if (phase < STANCE_FRACTION) {
                // planted: the paw sweeps back linearly
                p.pawZ[leg] = center + STANCE_REACH - 2 * STANCE_REACH * phase / STANCE_FRACTION;
                p.pawY[leg] = 0;
            } else {
                // swing: the paw eases forward in an arc
                double s = (phase - STANCE_FRACTION) / (1 - STANCE_FRACTION);
                p.pawZ[leg] = center - STANCE_REACH + 2 * STANCE_REACH * (0.5 - 0.5 * Math.cos(Math.PI * s));
                // The swing arc peaks mid-swing at 0.55 for fore paws and 0.48 for hind paws.
                p.pawY[leg] = (front ? 0.55 : 0.48) * Math.sin(Math.PI * s);
            }
            p.pawX[leg] = 0.02;
        }
        return p;
    }

    /**
     * Angles are passed in degrees; crouch is left for the caller to set.
     */
    private static void set(Params p, double lift, double pitchDegrees, double arch, double stretch,
                            double headPitchDegrees, double gapeDegrees) {
        p.lift = lift;
        p.pitch = Math.toRadians(pitchDegrees);
        p.arch = arch;
        p.stretch = stretch;
        p.headPitch = Math.toRadians(headPitchDegrees);
        p.gape = Math.toRadians(gapeDegrees);
    }

    /**
     * Z values are offsets from the leg root, Y values heights above the ground. Indices 0 and 1
     * are the fore legs, 2 and 3 the hind legs.
     */
    private static void legs(Params p, double flz, double fly, double frz, double fry, double hlz, double hly,
                             double hrz, double hry) {
        p.pawZ[0] = flz;
        p.pawY[0] = fly;
        p.pawZ[1] = frz;
        p.pawY[1] = fry;
        p.pawZ[2] = hlz;
        p.pawY[2] = hly;
        p.pawZ[3] = hrz;
        p.pawY[3] = hry;
    }

    /**
     * Only the fore paws spread; the hind paws stay at 0.08.
     */
    private static void spread(Params p, double front) {
        p.pawX[0] = front;
        p.pawX[1] = front;
        p.pawX[2] = 0.08;
        p.pawX[3] = 0.08;
    }

    /** Solve one frame into a skeleton: spine, neck, head, four legs and the tail. */
    public static Skeleton solve(Params p) {
        Skeleton s = new Skeleton();
        s.pitch = p.pitch;
        s.claws = p.claws;
        s.scale = p.scale;
        s.beat = p.beat;
        s.gape = p.gape;
        // Non-negative pitch turns the body about the hips, negative pitch about the chest.
        double pivotY, pivotZ;
        // The pivot is taken from the bent spine rows 2 and 7, so the pitch turns the body as
        // already crouched and arched.
        if (p.pitch >= 0) {
            double[] hip = bend(p, 0, SPINE_REST[2][1], SPINE_REST[2][0]);
            pivotY = hip[1];
            pivotZ = hip[2];
        } else {
            double[] chest = bend(p, 0, SPINE_REST[7][1], SPINE_REST[7][0]);
            pivotY = chest[1];
            pivotZ = chest[2];
        }
        double cos = Math.cos(p.pitch);
        double sin = Math.sin(p.pitch);
        for (int i = 0; i < SPINE; i++) {
            double[] b = bend(p, 0, SPINE_REST[i][1], SPINE_REST[i][0]);
            place(s.spine[i], b, pivotY, pivotZ, cos, sin, p.lift);
            // A deep front crouch widens the body and flattens it.
            double fold = Math.max(0, p.crouchFront - 0.3);
            s.spineRx[i] = SPINE_REST[i][2] * (1 + 0.12 * fold);
            s.spineRy[i] = SPINE_REST[i][3] * (1 - 0.10 * fold);
        }
        // Neck: a fixed-length bone from its base, then the head one step further along the head pitch.
        place(s.neckBase, bend(p, 0, 1.56, 0.3), pivotY, pivotZ, cos, sin, p.lift);
        // The neck is a 0.56 bone at 32 degrees above the body pitch, taking half the head pitch;
        // it is not rotated by place.
        double neckPitch = p.pitch + Math.toRadians(32) + p.headPitch * 0.5;
        s.neckTop[0] = s.neckBase[0];
        s.neckTop[1] = s.neckBase[1] + 0.56 * Math.sin(neckPitch);
        s.neckTop[2] = s.neckBase[2] + 0.56 * Math.cos(neckPitch);
        s.headPitch = p.pitch + p.headPitch;
        s.head[0] = s.neckTop[0];
        s.head[1] = s.neckTop[1] + 0.22 * Math.sin(s.headPitch) + 0.06;
        s.head[2] = s.neckTop[2] + 0.22 * Math.cos(s.headPitch);
        // Legs: the root follows the body, the paw is placed relative to the rest root.
        for (int leg = 0; leg < LEGS; leg++) {
            double[] root = LEG_ROOT[leg];
            double[] r = new double[3];
            place(r, bend(p, root[0], root[1], root[2]), pivotY, pivotZ, cos, sin, p.lift);
            r[0] = root[0];
            double bendSign = root[0] < 0 ? -1 : 1;
            // The paw is placed from the rest root, not the moved one, so crouch, lift and pitch
            // do not drag the paws; the IK stretches or folds the leg instead. Y is a height above
            // the ground, clamped at 0, and X splays away from the body centre by the root's side.
            double[] paw = { root[0] + bendSign * p.pawX[leg], Math.max(0, p.pawY[leg]), root[2] + p.pawZ[leg] };
            solveLeg(s.legs[leg], r, paw, leg < 2);
        }
        // Tail: point 0 sits on the rump, each further link steps along a travelling wave.
        double[] root = bend(p, 0, 1.6, -2.7);
        place(s.tail[0], root, pivotY, pivotZ, cos, sin, p.lift);
        for (int i = 1; i < TAIL; i++) {
            double k = i - 1;
            // The body pitch is subtracted so the tail keeps its carriage in world space.
            double pitch = p.tailRise - Math.toRadians(18) + k * Math.toRadians(7)
                    + p.tailWave * Math.sin(p.tailPhase - k * 0.8) - p.pitch;
            double yaw = p.tailSway * Math.sin(p.tailPhase * 0.7 - k * 0.6);
            double dx = Math.sin(yaw) * Math.cos(pitch);
            double dy = Math.sin(pitch);
            double dz = -Math.cos(yaw) * Math.cos(pitch);
            double[] prev = s.tail[i - 1];
            // (dx, dy, dz) is a unit vector, so every link is exactly TAIL_SEGMENT long, and the
            // tail grows toward -Z.
            s.tail[i] = new double[] { prev[0] + TAIL_SEGMENT * dx, prev[1] + TAIL_SEGMENT * dy, prev[2] + TAIL_SEGMENT * dz };
        }
        finish(s, p);
        return s;
    }

    /** Scale the finished skeleton about a fixed origin and apply the side offset. */
    private static void finish(Skeleton s, Params p) {
        // Every point scales about (-0.6, 1.0, -0.4) and the side offset is added after scaling,
        // so it is not shrunk. At scale 0 (before tick 2) the whole body collapses to that point
        // plus the side offset.
        double scale = p.scale, midX = -0.6, midY = 1.0, midZ = -0.4;
        for (double[] v : allPoints(s)) {
            v[0] = midX + (v[0] - midX) * scale + p.side;
            v[1] = midY + (v[1] - midY) * scale;
            v[2] = midZ + (v[2] - midZ) * scale;
        }
        for (int i = 0; i < SPINE; i++) {
            s.spineRx[i] *= scale;
            s.spineRy[i] *= scale;
        }
    }

    private static double[][] allPoints(Skeleton s) {
        // Holds 10 + 3 + 16 + 8 = 37 points and must list every point of Skeleton exactly once:
        // finish moves each array in place, so a missing point stays unscaled and a repeated one
        // is scaled twice.
        double[][] all = new double[SPINE + 3 + LEGS * 4 + TAIL][];
        int k = 0;
        for (double[] v : s.spine) {
            all[k++] = v;
        }
        all[k++] = s.neckBase;
        all[k++] = s.neckTop;
        all[k++] = s.head;
        for (double[][] leg : s.legs) {
            for (double[] v : leg) {
                all[k++] = v;
            }
        }
        for (double[] v : s.tail) {
            all[k++] = v;
        }
        return all;
    }

    /** A rest point moved by the crouch, arch and stretch of the frame. */
    static double[] bend(Params p, double x, double y, double z) {
        // f runs from 0 at the rump (z -2.80) to 1 at the chest (z 0.62), since 3.42 is CHEST_Z -
        // RUMP_Z, and it is clamped to that range. The drop blends from crouchRear to crouchFront,
        // and the arch peaks at f 0.5 (z -1.09). f is taken from the unstretched z.
        double f = MathHelper.func_151237_a((z - RUMP_Z) / 3.42, 0.0, 1.0);
        // Stretch scales Z about the waist, so z -1.30 never moves; with stretch 1.10, z 0.62
        // becomes -1.30 + 1.92 * 1.10 = 0.812.
        double nz = WAIST_Z + (z - WAIST_Z) * p.stretch;
        double ny = y - (p.crouchRear + (p.crouchFront - p.crouchRear) * f) + p.arch * Math.sin(Math.PI * f);
        return new double[] { x, ny, nz };
    }

    /** Rotate a bent point about the pivot by the body pitch and raise it by the lift. */
    private static void place(double[] out, double[] b, double pivotY, double pivotZ, double cos, double sin,
                              double lift) {
        // Rotates in the Y-Z plane about the pivot, so a positive pitch raises points ahead (+Z)
        // of it; X is untouched and the lift is added after the rotation.
        double dy = b[1] - pivotY;
        double dz = b[2] - pivotZ;
        out[0] = b[0];
        out[1] = pivotY + dz * sin + dy * cos + lift;
        out[2] = pivotZ + dz * cos - dy * sin;
    }

    /** Two-bone IK for one leg, with a fixed-length foot segment from the paw up to the ankle. */
    static void solveLeg(double[][] out, double[] root, double[] paw, boolean front) {
        double upper = front ? FRONT_UPPER : HIND_UPPER;
        double lower = front ? FRONT_LOWER : HIND_LOWER;
        double foot = front ? FRONT_PASTERN : HIND_FOOT;

        // Direction from the paw toward the root.
        double tx = root[0] - paw[0], ty = root[1] - paw[1], tz = root[2] - paw[2];
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);

        // The ankle sits above the paw, leaning partly toward the root.
        double ux = 0, uy = 1, uz = front ? -0.05 : -0.55;
        if (tl > 1.0e-6) {
            ux += 0.4 * tx / tl;
            uy += 0.4 * ty / tl;
            uz += 0.4 * tz / tl;
        }
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double[] low = { paw[0] + ux / ul * foot, paw[1] + uy / ul * foot, paw[2] + uz / ul * foot };

        double dx = low[0] - root[0], dy = low[1] - root[1], dz = low[2] - root[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Kept 0.001 short of full extension so the knee angle never reaches a fully straight leg.
        double reach = upper + lower - 0.001;
        double[] mid;
        if (dist < 1.0e-6) {
            // With the ankle on the root, the knee is put straight below the root.
            mid = new double[] { root[0], root[1] - upper, root[2] };
        } else {
            double nx = dx / dist, ny = dy / dist, nz = dz / dist;
            // Clamping the ankle distance to between |upper - lower| + 0.001 and reach keeps the
            // triangle solvable; for a fore leg that is 0.061 to 1.099. The cosA clamp only
            // absorbs rounding.
            double d = MathHelper.func_151237_a(dist, Math.abs(upper - lower) + 1.0e-3, reach);
            double cosA = MathHelper.func_151237_a((upper * upper + d * d - lower * lower) / (2 * upper * d), -1, 1);
            double sinA = Math.sqrt(1 - cosA * cosA);
            double hz = front ? -1 : 1;            // fore knees bend back, hind knees forward
            // Removes the part of the bend direction along the root-to-ankle line, leaving the
            // knee's outward direction; if the line runs along Z there is no such part, so the
            // bend direction itself is used.
            double dot = hz * nz;
            double bx = -dot * nx, by = -dot * ny, bz = hz - dot * nz;
            double bl = Math.sqrt(bx * bx + by * by + bz * bz);
            if (bl < 1.0e-6) {
                bx = 0;
                by = 0;
                bz = hz;
                bl = 1;
            }
            mid = new double[] {
                    root[0] + nx * upper * cosA + bx / bl * upper * sinA,
                    root[1] + ny * upper * cosA + by / bl * upper * sinA,
                    root[2] + nz * upper * cosA + bz / bl * upper * sinA
            };
            // The ankle is pulled to full reach along the same line and the paw is shifted by the
            // same offset, so the foot keeps its length but the paw may leave its requested spot
            // or the ground.
            if (dist > reach) {
                // Out of reach: pull the ankle to full reach and move the paw along with it.
                double[] end = { root[0] + nx * reach, root[1] + ny * reach, root[2] + nz * reach };
                paw = new double[] { paw[0] + end[0] - low[0], paw[1] + end[1] - low[1], paw[2] + end[2] - low[2] };
                low = end;
            }
        }
        // Copies keep every stored joint a separate array, which finish relies on when it
        // transforms each point once.
        out[0] = root.clone();
        out[1] = mid;
        out[2] = low;
        out[3] = paw.clone();
    }

    // ---------------------------------------------------------------------------------------
    // Reads on the finished skeleton.
    // ---------------------------------------------------------------------------------------

    /** Height of the top of the back at spine point 6. */
    public static double withersHeight(Skeleton s) {
        // Radii are already scaled by finish, so this is the scaled top of the back.
        return s.spine[6][1] + s.spineRy[6];
    }

    /** Height of the top of the head. */
    public static double headTop(Skeleton s) {
        // The 0.39 head height is scaled here because finish only scales points.
        return s.head[1] + 0.39 * s.scale;
    }

    public static double restLength() {
        return 4.67;
    }

    public static final double GALLOP_BOUND_SCALE = 1.8;
    public static final double HEAD_SCALE = 1.30;
}
