package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure, dependency-free geometry/timeline math for Quick Beheading Dance: the fan-sweep
 * collision, the travel pacing, the funnel timeline and the ground rules. All times are in
 * server ticks, all distances in blocks, all angles in radians.
 */
public final class QuickBeheadingDanceMath {
    private QuickBeheadingDanceMath() {
    }

    /** NPC-AI jutsu id. */
    public static final String NPC_JUTSU_ID = "npc_quick_beheading_dance";

    // ----- Cast timeline (ticks from the start of windup) -----
    public static final int WINDUP_TICKS = 30;
    public static final int BITE_TICK = 4;
    public static final int FAN_OPEN_TICK = 6;
    public static final int SMEAR_TICK = 10;
    public static final int FORM_TICK = 10;
    /** Start tick of the kamatari's appearance clip. */
    public static final int KAMATARI_APPEAR_TICK = BITE_TICK + 12;
    public static final int APPEAR_CLIP_TICKS = 12;
    public static final int VANISH_CLIP_TICKS = 9;
    /** One slash every SLASH_PERIOD ticks, starting at WINDUP. */
    public static final int SLASH_PERIOD_TICKS = 7;
    public static final int GROW_TICKS = 6;
    public static final int ACCEL_TICKS = 4;
    public static final int FADE_TICKS = 14;
    public static final int DEBRIS_TAIL_TICKS = 12;
    public static final int BREAK_TICKS = 10;

    // ----- Travel / range -----
    /** Maximum lane length (blocks). */
    public static final double MAX_LANE = 40.0;
    /** Half-width of the cut corridor (blocks). */
    public static final double HALF_WIDTH = 2.0;
    /** Forward offset where the cutting head starts, clear of the caster. */
    public static final double START_OFFSET = 1.8;
    /** Cloud cannot hit targets closer than this along the lane. */
    public static final double MIN_HIT_ALONG = 1.0;
    /** Cruise speed in blocks per tick, reached after ACCEL_TICKS. */
    public static final double SPEED = 1.15;
    /** Staging band: keep at least this far from the target... */
    public static final double CAST_MIN_RANGE = 6.0;
    /** ...and close only until the target is within this distance. */
    public static final double CAST_MAX_RANGE = 36.0;
    /** Maximum height difference to the target for a cast. */
    public static final double CAST_MAX_HEIGHT = 4.0;
    /** The lane's ground profile must not climb more than this between neighbouring samples. */
    public static final double MAX_STEP_UP = 2.6;
    /** Maximum drop between neighbouring ground samples. */
    public static final double MAX_STEP_DOWN = 6.0;
    /** Minimum lane length. */
    public static final double MIN_LANE = 8.0;

    // ----- Geometry -----
    public static final double FUNNEL_HEIGHT = 9.0;
    public static final double BASE_RADIUS = 0.6;
    public static final double TOP_RADIUS = 3.0;
    public static final double WINDUP_SCALE = 0.42;
    /** Max outward sway at full height; scales with h^2 so the base stays planted. */
    public static final double SWAY = 0.55;
    public static final double HIT_BELOW = 1.0;
    /** How high Kamatari-suke rides above the ground and how far out along the funnel. */
    public static final double RIDE_HEIGHT = 0.72;
    public static final double RIDE_RADIUS = 1.55;
    /** One full orbital lap every RIDE_TURN_TICKS ticks. */
    public static final double RIDE_TURN_TICKS = 18.0;

    // ----- Damage / fallback -----
    public static final float BASE_DAMAGE = 18.0f;
    public static final double FLING_ALONG = 1.25;
    public static final double FLING_OUT = 0.45;
    public static final double FLING_UP = 0.95;
    /** Share of max health that interrupts the cast. */
    public static final float INTERRUPT_HEALTH_SHARE = 0.08f;

    public static final int COOLDOWN_TICKS = 1200;
    public static final int RECOVERY_TICKS = 42;
    public static final int DEFAULT_USES = 1;
    public static final int MAX_USES = 3;

    // ----- Arm-lane animation -----
    public static final int RIG_RIGHT_ONLY = 0x05;
    /**
     * Must equal the tick of the last RIG_KEYS row, which is 42.
     */
    public static final int RIG_END_TICK = RECOVERY_TICKS;
    /** Keyframes: { animTick, then nine rig channel values }. */
    private static final float[][] RIG_KEYS = {
            {0, 0f, 8, 10f, 8f, 8, 10f, 8f, 0, 0},
            {4, 4f, 6, 48f, 20f, 10, 112f, 128f, 18f, 28f},
            {8, 4f, 6, 52f, 22f, 12, 114f, 132f, 20f, 30f},
            {10, 4f, 40, 30f, 0f, 18, 80f, 20f, 0, 82f},
            {18, 4f, 44, 28f, 0f, 14, 90f, 16f, 0, 70f},
            {22, -10f, 26, 168f, 54f, 14, 150f, 50f, 10f, 30f},
            {28, -12f, 28, 172f, 60f, 16, 156f, 56f, 10f, 32f},
            {30, 20f, 12, 36f, 6f, 10, 40f, 10f, 14f, 36f},
            {34, 24f, 10, 24f, 4f, 8, 28f, 6f, 10f, 28f},
            {42, 0f, 8, 10f, 8f, 8, 10f, 8f, 0, 0}
    };

    // ----- Pure functions -----

    /** Ticks the cutting head needs to cover the lane: acceleration, then cruise. */
    public static int runTicks(double length) {
        // The acceleration ramp covers half the distance cruise would in ACCEL_TICKS, so it costs
        // ACCEL_TICKS / 2 extra ticks. Example: length 40 gives d = 38.2, and 38.2 / 1.15 + 2 =
        // 35.2, which rounds up to 36. Runs are never shorter than 5 ticks.
        double d = Math.max(0, Math.min(MAX_LANE, length) - START_OFFSET);
        return Math.max(5, (int) Math.ceil((d / SPEED) + ACCEL_TICKS / 2.0));
    }

    /** Tick at which the head arrives over the lane's far end. */
    public static int arrivalTick(double length) {
        return WINDUP_TICKS + runTicks(length);
    }

    /** The cloud's total lifetime: run, then fade and debris tail. */
    public static int lifetime(double length) {
        // Example: a 40-block lane arrives at 30 + 36 = 66 and lives until 66 + 14 + 12 = 92.
        return arrivalTick(length) + FADE_TICKS + DEBRIS_TAIL_TICKS;
    }

    /** The caster's vanish clip starts the moment the head arrives. */
    public static int kamatariVanishTick(double length) {
        return arrivalTick(length);
    }

    /** The tick the caster is hidden again (one tick past the vanish clip). */
    public static int kamatariGoneTick(double length) {
        return arrivalTick(length) + VANISH_CLIP_TICKS + 1;
    }

    /** Position along the lane; exactly START_OFFSET during windup, then accelerating to SPEED
     *  per tick, clamped to the lane end. */
    public static double along(double age, double length) {
        // The end is floored at START_OFFSET, so a lane shorter than the offset leaves the head at
        // the start and never moves it backwards.
        double end = Math.max(START_OFFSET, Math.min(MAX_LANE, length));
        if (age <= WINDUP_TICKS) {
            return START_OFFSET;
        }
        double t = age - WINDUP_TICKS;
        // The quadratic ramp reaches SPEED at t = ACCEL_TICKS and meets the cruise line there. At
        // t = 4 both branches give 2.3 blocks.
        double covered = t < ACCEL_TICKS ? SPEED * t * t / (2.0 * ACCEL_TICKS)
                : SPEED * (t - ACCEL_TICKS / 2.0);
        return Math.min(end, START_OFFSET + covered);
    }

    /** Funnel scale at age: grows from FORM_TICK to WINDUP_TICKS up to WINDUP_SCALE, then swells
     *  to full over GROW_TICKS. */
    public static double funnelScale(double age) {
        // Both branches give WINDUP_SCALE at WINDUP_TICKS, so there is no jump. smooth() clamps,
        // so the scale holds at 1.0 after GROW_TICKS.
        if (age < FORM_TICK) {
            return 0.0;
        }
        if (age <= WINDUP_TICKS) {
            double k = (age - FORM_TICK) / (double) (WINDUP_TICKS - FORM_TICK);
            return WINDUP_SCALE * smooth(k);
        }
        double k = (age - WINDUP_TICKS) / (double) GROW_TICKS;
        return WINDUP_SCALE + (1.0 - WINDUP_SCALE) * smooth(k);
    }

    /** Unwind progress 0..1: over BREAK_TICKS from brokenAt if broken, else over FADE_TICKS from
     *  arrival. */
    public static double unwind(double age, double length, int brokenAt) {
        // A negative brokenAt means the cast was not broken.
        if (brokenAt >= 0) {
            return clamp01((age - brokenAt) / (BREAK_TICKS + 0.0));
        }
        double arrive = arrivalTick(length);
        return clamp01((age - arrive) / (FADE_TICKS + 0.0));
    }

    /** Self-rotation of the cutting head around its own axis (rad) at age. */
    public static double spin(double age) {
        return age * 0.42;
    }

    /** Radius of the funnel cross-section at parameter h in 0..1 (0 = base, 1 = top). */
    public static double radiusAt(double h) {
        double k = clamp01(h);
        // The exponent keeps the lower funnel narrow. Example: h = 0.5 gives about 0.6 + 2.4 *
        // 0.366 = 1.48 blocks.
        return BASE_RADIUS + (TOP_RADIUS - BASE_RADIUS) * Math.pow(k, 1.45);
    }

    /** Sway offsets { seg1, seg2 } at height h: the base stays planted, higher parts sway more. */
    public static double[] sway(double h, double age) {
        double k = clamp01(h);
        // The amplitude is 0 at h = 0 and SWAY at h = 1, so the base never moves.
        double amp = SWAY * k * k;
        double seg1 = Math.sin(age * 0.23 + k * 2.1) * amp;
        double seg2 = Math.cos(age * 0.17 + k * 1.7) * amp * 0.6;
        return new double[] { seg1, seg2 };
    }

    /** Lane-aligned coordinates of an offset: { along-lane, cross-lane, up }
     *  where along = dx*dirX + dz*dirZ and cross = dx*(-dirZ) + dz*dirX for unit {dirX,dirZ}. */
    public static double[] laneFrame(double dirX, double dirZ, double dx, double dy, double dz) {
        // dirX and dirZ must be a unit vector, or along and across come out scaled. readLane
        // normalises them.
        double along = dx * dirX + dz * dirZ;
        double across = dx * (-dirZ) + dz * dirX;
        return new double[] { along, across, dy };
    }

    /** True when an offset (already expressed in lane-aligned coordinates) lies inside the fan's
     *  swept volume between fromAlong and toAlong, padded by a scale-dependent reach. */
    public static boolean inSweep(double along, double across, double up, double halfWidth,
            double fromAlong, double toAlong, double scale) {
        // Targets at or behind the caster's first block are never hit.
        if (along < MIN_HIT_ALONG) {
            return false;
        }
        // The pad, like the height below, uses the scale floored at 0.5, so even the small windup
        // funnel reaches at least 1 block. The min/max lets fromAlong and toAlong come in either
        // order.
        double runBack = HALF_WIDTH * Math.max(0.5, scale);
        boolean onRun = !(along < Math.min(fromAlong, toAlong) - runBack)
                && !(along > Math.max(fromAlong, toAlong) + runBack);
        if (!onRun) {
            return false;
        }
        // halfWidth is the target's own half-width, added to the corridor's.
        if (Math.abs(across) > HALF_WIDTH + halfWidth) {
            return false;
        }
        double fullHeight = FUNNEL_HEIGHT * Math.max(0.5, scale);
        // Targets may stand up to HIT_BELOW blocks below the lane surface.
        return up >= -HIT_BELOW && up <= fullHeight;
    }

    /** Length of the walkable leading ground run (in blocks) along a lane. {@code ground[i]} is the
     *  surface Y at along=i blocks, NaN for void. Void samples are skipped; the run ends at the
     *  first step up beyond MAX_STEP_UP from the last valid sample. 0 if the first sample is void.
     *  Capped at MAX_LANE. */
    public static double laneLength(double[] ground) {
        if (ground == null || ground.length == 0) {
            return 0;
        }
        double top = ground[0];
        if (Double.isNaN(top)) {
            return 0;
        }
        // Void samples are skipped without updating top, so the next valid sample is compared with
        // the last valid one. Only climbs end the run; drops are not checked here.
        for (int i = 1; i < ground.length; i++) {
            double g = ground[i];
            if (Double.isNaN(g)) {
                continue;
            }
            if (g - top > MAX_STEP_UP) {
                // Stops 0.6 short of the blocking sample. Example: {64, 64, 68} returns 1.4.
                return Math.min(MAX_LANE, i - 0.6);
            }
            top = g;
        }
        // Samples sit at along = 0..n-1, so n samples span n - 1 blocks.
        return Math.min(MAX_LANE, ground.length - 1);
    }

    /** Linearly interpolated walkable Y at a fractional along, over a sampled ground profile. */
    public static double groundAt(double[] ground, double along) {
        if (ground == null || ground.length == 0) {
            return 0;
        }
        // along is clamped to the profile. Void samples borrow the nearest earlier valid Y, or 0
        // if there is none.
        double x = Math.max(0, Math.min(ground.length - 1, along));
        int i = (int) Math.floor(x);
        int j = Math.min(ground.length - 1, i + 1);
        double gi = valid(ground, i);
        double gj = valid(ground, j);
        return gi + (gj - gi) * (x - i);
    }

    /** Nearest non-void sample at or before index, 0 if none. */
    private static double valid(double[] ground, int index) {
        for (int k = index; k >= 0; k--) {
            if (!Double.isNaN(ground[k])) {
                return ground[k];
            }
        }
        return 0;
    }

    /** Caster power scaling. */
    public static float damage(float levelScale) {
        // A levelScale below 1 never lowers damage below BASE_DAMAGE.
        return BASE_DAMAGE * Math.max(1.0f, levelScale);
    }

    /** Knockback vector for a struck target: along the travel direction, pushed toward its side of
     *  the lane and lifted. */
    public static double[] fling(double dirX, double dirZ, double across) {
        // across == 0 counts as the positive side.
        double side = across >= 0 ? 1.0 : -1.0;
        // (-dirZ, dirX) is the same cross axis that laneFrame uses, so a positive across pushes
        // outward.
        double ax = -dirZ;
        double az = dirX;
        return new double[] {
                dirX * FLING_ALONG + ax * side * FLING_OUT,
                FLING_UP,
                dirZ * FLING_ALONG + az * side * FLING_OUT };
    }

    /** Clamp a scripted usesPerCast double to 1..3; NaN falls back to DEFAULT_USES. */
    public static int uses(double scripted) {
        if (Double.isNaN(scripted)) {
            return DEFAULT_USES;
        }
        // Rounds half up, then clamps: 2.5 becomes 3 and 0.4 becomes 1.
        return Math.max(DEFAULT_USES, Math.min(MAX_USES, (int) Math.round(scripted)));
    }

    /** Ride angle around the funnel at the given age (seed spreads the start angle). */
    public static double rideAngle(double age, int seed) {
        // The low 8 bits of seed pick a start angle in 0..2π. The angle then advances one full lap
        // per RIDE_TURN_TICKS.
        return ((seed & 0xFF) / 255.0) * Math.PI * 2.0 + age * Math.PI * 2.0 / RIDE_TURN_TICKS;
    }

    /** Which Kamatari-suke clip is playing at the given cast age. */
    public static String kamatariClip(double age, double length) {
        // "appear" covers everything before tick 28, so "ride" only plays from 28 until
        // WINDUP_TICKS. The vanish tick is at least 35, so it never cuts into this.
        if (age < 28.0) {
            return "appear";
        }
        if (age >= kamatariVanishTick(length)) {
            return "vanish";
        }
        if (age >= WINDUP_TICKS) {
            return "slash";
        }
        return "ride";
    }

    /** Seconds into the current clip (for syncing the entity's animation to the cast). */
    public static double kamatariClipSeconds(double age, double length) {
        String clip = kamatariClip(age, length);
        double start;
        switch (clip) {
            case "appear":
                start = KAMATARI_APPEAR_TICK;
                break;
            case "vanish":
                start = kamatariVanishTick(length);
                break;
            case "slash":
                start = WINDUP_TICKS;
                break;
            default:
                // "ride" uses the same tick 28 as its start.
                start = 28.0;
                break;
        }
        // Divides by 20 ticks per second. Before KAMATARI_APPEAR_TICK the result is clamped to 0.
        return Math.max(0, age - start) / 20.0;
    }

    /** Most recent slash tick at age (one every SLASH_PERIOD ticks from WINDUP), or -1 outside
     *  the slash window. */
    public static int lastCutTick(double age, double length) {
        if (age < WINDUP_TICKS || age >= kamatariVanishTick(length)) {
            return -1;
        }
        // Example: age 45 gives k = floor(15 / 7) = 2, so the last cut was at tick 44.
        int k = (int) Math.floor((age - WINDUP_TICKS) / (double) SLASH_PERIOD_TICKS);
        return WINDUP_TICKS + k * SLASH_PERIOD_TICKS;
    }

    /** A packed cast rig sampled from the authored keyframes. It blends in over 3 ticks and out
     *  over the last 6 ticks; if brokenAt >= 0 it also fades out over 8 ticks from there.
     *  null outside 0..RIG_END_TICK or more than 8 ticks after brokenAt. */
    public static float[] castRig(float age, int brokenAt) {
        if (age < 0f || age > RIG_END_TICK) {
            return null;
        }
        if (brokenAt >= 0 && age > brokenAt + 8) {
            return null;
        }
        // Layout: [0] is opacity, [5] is always 0, [6] is always 1. [1..4] and [7..11] come from
        // key channels 1..4 and 5..9. Key column 0 is the tick.
        float[] rig = new float[12];
        // Interpolate the arm lane.
        float[] a = RIG_KEYS[0];
        float[] b = RIG_KEYS[RIG_KEYS.length - 1];
        // The first matching segment wins, so an age that lands exactly on a key uses the segment
        // ending at that key.
        for (int i = 0; i + 1 < RIG_KEYS.length; i++) {
            if (age >= RIG_KEYS[i][0] && age <= RIG_KEYS[i + 1][0]) {
                a = RIG_KEYS[i];
                b = RIG_KEYS[i + 1];
                break;
            }
        }
        // Guards against a zero-length segment between two keys with the same tick.
        float span = Math.max(0.001f, b[0] - a[0]);
        float k = (float) smooth((age - a[0]) / span);
        if (age >= RIG_KEYS[RIG_KEYS.length - 1][0]) {
            k = 1f;
        }
        rig[1] = a[1] + (b[1] - a[1]) * k;
        rig[2] = a[2] + (b[2] - a[2]) * k;
        rig[3] = a[3] + (b[3] - a[3]) * k;
        rig[4] = a[4] + (b[4] - a[4]) * k;
        rig[6] = 1f;
        rig[7] = a[5] + (b[5] - a[5]) * k;
        rig[8] = a[6] + (b[6] - a[6]) * k;
        rig[9] = a[7] + (b[7] - a[7]) * k;
        rig[10] = a[8] + (b[8] - a[8]) * k;
        rig[11] = a[9] + (b[9] - a[9]) * k;
        // Opacity: fade in over the first 3 ticks, out over the last 6.
        float opacity = (float) smooth(age / 3.0f);
        // Fades over the last 6 ticks. Example: age 39 gives (39 - 36) / 6 = 0.5, so out = 0.5.
        float out = 1f - (float) smooth((age - (RIG_END_TICK - 6)) / 6.0f);
        if (brokenAt >= 0) {
            out = Math.min(out, 1f - (float) smooth((age - brokenAt) / 8.0f));
        }
        rig[0] = Math.min(opacity, out);
        rig[RIG_RIGHT_ONLY] = 0f;
        return rig;
    }

    /**
     * Smootherstep 6k⁵ - 15k⁴ + 10k³: it has zero slope at 0 and 1, and smooth(0.5) = 0.5.
     */
    static double smooth(double x) {
        double k = clamp01(x);
        return k * k * k * (k * (k * 6.0 - 15.0) + 10.0);
    }

    static double clamp01(double x) {
        return x < 0.0 ? 0.0 : (x > 1.0 ? 1.0 : x);
    }
}
