package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Timing and geometry of the senbon-shower umbrella jutsu: the held rig, the
 * canopy opening and spin, the toss, the hover grip and the rain field.
 */
public final class AmeSenbonShowerMath {

    /**
     * Constants and pure functions only; nothing here keeps state. Every "age" is ticks since the
     * cast, and every "endAt" is the release tick, where a negative value means not released.
     */
    private AmeSenbonShowerMath() {
    }

    // ---- Planner ----
    public static final String NPC_JUTSU_ID = "npc_senbon_shower";
    public static final double CAST_MIN_RANGE = 4.0;
    public static final double CAST_MAX_RANGE = 18.0;
    public static final int COOLDOWN_TICKS = 220;
    public static final int DEFAULT_UMBRELLAS = 1;
    public static final int MAX_UMBRELLAS = 4;

    // ---- Timeline ----
    public static final int SNAP_TICK = 3;
    public static final int OPEN_START_TICK = 2;
    public static final int OPEN_TICKS = 6;
    public static final int TOSS_TICK = 14;
    public static final int TOSS_FLIGHT_TICKS = 14;
    public static final int SPINUP_TICKS = 8; // toss landing → first rain
    /**
     * 14 + 14 + 8 = 36. Moving the toss, its flight or the spin-up shifts the rain, the pulses,
     * the spin ramp and the shadow ramp together.
     */
    public static final int RAIN_START_TICK = TOSS_TICK + TOSS_FLIGHT_TICKS + SPINUP_TICKS; // 36
    /** Rain length in ticks (two seconds). */
    public static final int RAIN_TICKS = 40;
    public static final int RAIN_END_TICK = RAIN_START_TICK + RAIN_TICKS; // 76
    /** Damage pulses every this many ticks while raining. */
    public static final int PULSE_INTERVAL = 5;
    /**
     * 40 / 5 = 8 pulses, at ticks 36, 41, …, 71. Integer division drops any remainder if
     * RAIN_TICKS stops being a multiple of PULSE_INTERVAL.
     */
    public static final int PULSES = RAIN_TICKS / PULSE_INTERVAL;
    public static final int RETURN_TICKS = 14;
    /**
     * Equals RAIN_END_TICK 76 + RETURN_TICKS 14.
     */
    public static final int END_TICK = 90;
    /**
     * 110 ticks. This also bounds the summing loop in spinAngle.
     */
    public static final int MAX_LIFETIME_TICKS = END_TICK + 20;

    // ---- Rain field ----
    /** Anchored over the combatants; damage reaches this far to each side. */
    public static final double RADIUS = 4.0;
    /**
     * Grip height of the hovering canopy above the rain spot; the open canopy
     * must not break a block roof.
     */
    public static final double HOVER_GRIP_HEIGHT = 5.4;
    public static final double MIN_HOVER_GRIP_HEIGHT = 3.0;
    public static final double CANOPY_HEADROOM = 1.7; // grip → rim when open
    /**
     * 3.0 + 1.7 = 4.7, so hoverGripHeight never returns a height below MIN_HOVER_GRIP_HEIGHT.
     */
    public static final double MIN_OPEN_AIR = 4.7; // headroom needed to ceiling
    /** At most this many blocks ahead. */
    public static final double MAX_LEAD = 3.0;

    /** Per-pulse hit. */
    public static final float PULSE_DAMAGE = 1.5f;
    /**
     * 8 pulses × 1.5 = 12, exactly this cap.
     */
    public static final float MAX_DAMAGE = 12.0f;

    // ---- Umbrella animation rig ----
    public static final double BOX_SPACING = 6.4;
    public static final int RIBS = 16;
    public static final double RIB_LENGTH = 1.05;
    public static final double CROWN_ABOVE_GRIP = 1.05;
    public static final double HANDLE_BELOW_GRIP = 0.25;
    public static final float CLOSED_RIB_DEGREES = 7f;
    public static final float OPEN_RIB_DEGREES = 74f;
    public static final float HELD_SCALE = 1.0f;
    public static final float HOVER_SCALE = 1.25f;

    /**
     * 2 + 22 = 24, the tick of the last HOLD_KEYS row.
     */
    public static final int RIG_END_TICK = OPEN_START_TICK + 22; // last held-rig key

    /** {tick, rig[1], rig[2], rig[3], rig[4]} — held dome posture keyframes. */
    private static final float[][] HOLD_KEYS = {
            {0, 0, 6, 10, 5},
            {5, -4, 14, 160, 18},
            {12, -6, 12, 168, 14},
            {14, -10, 8, 178, 4},
            {17, 6, 10, 122, 10},
            {24, 0, 6, 10, 5},
    };

    /** Held rig at {@code age} ticks: {strength, palmForward, palmRight, palmUp, tilt, rotY}. */
    public static float[] holdRig(float age) {
        float[] rig = new float[6];
        float[] a = HOLD_KEYS[0];
        float[] b = HOLD_KEYS[HOLD_KEYS.length - 1];
        // The first segment containing age wins. At a shared key tick both neighbours give the
        // same pose. Ages before 0 keep the first and last rows, and the clamp pins them to the
        // first row.
        for (int i = 0; i + 1 < HOLD_KEYS.length; i++) {
            if (age >= HOLD_KEYS[i][0] && age <= HOLD_KEYS[i + 1][0]) {
                a = HOLD_KEYS[i];
                b = HOLD_KEYS[i + 1];
                break;
            }
        }
        // Guards a zero span if two rows share a tick.
        float span = Math.max(0.001f, b[0] - a[0]);
        float t = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - a[0]) / span, 0.0f, 1.0f));
        // Past tick 24 the final pose holds. That pose equals the tick-0 row.
        if (age >= HOLD_KEYS[HOLD_KEYS.length - 1][0]) {
            t = 1.0f;
        }
        rig[1] = a[1] + (b[1] - a[1]) * t;
        rig[2] = a[2] + (b[2] - a[2]) * t;
        rig[3] = a[3] + (b[3] - a[3]) * t;
        rig[4] = a[4] + (b[4] - a[4]) * t;

        // strength leash: brought in, held, let go
        float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 4.0f, 0.0f, 1.0f));
        float out = 1.0f - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 19.0f) / 5.0f, 0.0f, 1.0f));
        // Strength rises over ticks 0–4 and falls over ticks 19–24. The smaller of the two wins.
        // rig[5] is always 1.
        rig[0] = Math.min(in, out);
        rig[5] = 1.0f;
        return rig;
    }

    /** The closed dome's resting point: w-forward, u-up, r-right of the right palm. */
    public static double[] heldGrip(float age) {
        // Age is capped at TOSS_TICK, so the grip freezes at the tick-14 pose once the umbrella
        // leaves the hand.
        double[] p = RockLeeTaijutsuMath.rigGrip(holdRig(Math.min(age, TOSS_TICK)), 1);
        return new double[]{p[0], p[1], p[2]};
    }

    /** How far the ribs spread during the brief in-hand open. */
    public static float openInHand(float age) {
        return RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - OPEN_START_TICK) / (float) OPEN_TICKS,
                0.0f, 1.0f));
    }

    /**
     * How far the ribs spread: 0 closed in hand, opening to the full spread
     * by {@link #OPEN_START_TICK}+{@link #OPEN_TICKS}, held for the rain, then
     * closing after {@code endAt}.
     */
    public static float openAt(float age, int endAt) {
        // After release, the rig closes over 8 ticks from full spread down to 0.15 open, never
        // fully shut.
        if (endAt >= 0 && age > endAt) {
            float t = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - endAt) / 8.0f, 0.0f, 1.0f));
            return 1.0f - t * 0.85f;
        }
        return openInHand(age);
    }

    /** Rib tilt from the pole, degrees. */
    public static float ribDegrees(float open) {
        return CLOSED_RIB_DEGREES
                + (OPEN_RIB_DEGREES - CLOSED_RIB_DEGREES) * MathHelper.func_76131_a(open, 0.0f, 1.0f);
    }

    /** Canopy rim radius at an openness. */
    public static double rimRadius(float open) {
        // Open at 1: 1.05 × sin 74° ≈ 1.01. Closed: 1.05 × sin 7° ≈ 0.13.
        return RIB_LENGTH * Math.sin(Math.toRadians(ribDegrees(open)));
    }

    /** How far the canopy rim drops below the crown, at an openness. */
    public static double rimHeight(float open) {
        // Fully open, the rim sits 1.05 × (1 − cos 74°) ≈ 0.76 below the crown.
        return RIB_LENGTH - RIB_LENGTH * Math.cos(Math.toRadians(ribDegrees(open)));
    }

    /**
     * Canopy spin, degrees per tick: still before the open, slow during the held
     * open, fast through the toss, a climb to top speed until the rain starts,
     * and a steady rate once it closes.
     */
    public static float spinRate(float age, int endAt) {
        if (endAt >= 0 && age > endAt) {
            return 18f;
        }
        if (age < TOSS_TICK) {
            return age < OPEN_START_TICK ? 0f : 4f;
        }
        if (age < TOSS_TICK + TOSS_FLIGHT_TICKS) {
            return 22f;
        }
        if (age < RAIN_START_TICK) {
            // Ramps linearly from 22 at tick 28 to 42 at tick 36.
            return 22f + 20f * (age - TOSS_TICK - TOSS_FLIGHT_TICKS) / SPINUP_TICKS;
        }
        return 42f;
    }

    /**
     * Canopy angle at {@code age}: integral of {@link #spinRate}, so the curve is
     * smooth (no snap) and deterministic for every visible instance.
     */
    public static float spinAngle(float age, int endAt) {
        float angle = 0f;
        int whole = (int) Math.floor(Math.max(0f, age));
        // Sums whole ticks, then adds the current tick's fraction, so the angle is continuous
        // between frames. Example with no release, age 20: 12 × 4 + 6 × 22 = 180.
        for (int i = 0; i < whole && i < MAX_LIFETIME_TICKS; i++) {
            angle += spinRate(i, endAt);
        }
        angle += spinRate(whole, endAt) * (Math.max(0f, age) - whole);
        // Age is floored at 0, so the remainder stays in [0, 360).
        return angle % 360f;
    }

    // ---- Umbrellas ----

    /**
     * Grip points for {@code count} umbrellas (1..4), centred on the target and
     * spaced {@link #BOX_SPACING} apart so canopies never overlap.
     */
    public static Vector3d[] layout(Vector3d centreGrip, float yawDegrees, int count) {
        // Out-of-range counts are clamped to 1..4, so grips[0] always exists.
        int n = MathHelper.func_76125_a(count, 1, MAX_UMBRELLAS);
        Vector3d[] grips = new Vector3d[n];
        double rad = Math.toRadians(yawDegrees);
        Vector3d facing = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
        // At yaw 0, facing is (0, 0, 1) and this vector is (1, 0, 0). Slots are the centre, ±this
        // offset, then one ahead.
        Vector3d right = new Vector3d(facing.field_72449_c, 0, -facing.field_72450_a);
        grips[0] = centreGrip;
        if (n > 1) {
            grips[1] = centreGrip.func_178787_e(right.func_186678_a(BOX_SPACING));
        }
        if (n > 2) {
            grips[2] = centreGrip.func_178788_d(right.func_186678_a(BOX_SPACING));
        }
        if (n > 3) {
            grips[3] = centreGrip.func_178787_e(facing.func_186678_a(BOX_SPACING));
        }
        return grips;
    }

    /**
     * Where the rain is anchored: the target's velocity-led feet point, clamped
     * to {@link #MAX_LEAD}.
     */
    public static Vector3d spot(Vector3d targetFeet, Vector3d targetMotion) {
        // Eleven ticks of horizontal motion; vertical motion is ignored. Example: 0.2 per tick
        // gives 2.2 blocks ahead, while 0.4 gives 4.4, clamped to 3.
        double lead = 11.0;
        Vector3d off = new Vector3d(targetMotion.field_72450_a * lead, 0, targetMotion.field_72449_c * lead);
        double len = off.func_72433_c();
        // A zero-length offset skips the division.
        if (len > MAX_LEAD) {
            off = off.func_186678_a(MAX_LEAD / len);
        }
        return targetFeet.func_178787_e(off);
    }

    /**
     * Ceiling grip: HOVER_GRIP_HEIGHT above, lowered to keep CANOPY_HEADROOM
     * under the roof. Returns -1 when there is less than MIN_OPEN_AIR of open air.
     */
    public static double hoverGripHeight(double openAir) {
        // Examples: open air 10 → 5.4, 6 → 4.3, 4.7 → 3.0, 4.6 → -1.
        if (openAir < MIN_OPEN_AIR) {
            return -1;
        }
        return Math.min(HOVER_GRIP_HEIGHT, openAir - CANOPY_HEADROOM);
    }

    /** Toss arc hand → hovering canopy, rising toward the ceiling then dropping. */
    public static Vector3d toss(Vector3d start, Vector3d end, double t) {
        double p = MathHelper.func_151237_a(t, 0.0, 1.0);
        // Ease-out: fast off the hand, slowing into the hover. The control point sits 2.0 above
        // the higher end.
        double eased = 1.0 - (1.0 - p) * (1.0 - p);
        Vector3d mid = start.func_178787_e(end).func_186678_a(0.5);
        Vector3d control = new Vector3d(mid.field_72450_a, Math.max(start.field_72448_b, end.field_72448_b) + 2.0,
                mid.field_72449_c);
        return MizukiFumaShurikenMath.bezier(start, control, end, eased);
    }

    /** Return arc hovering canopy → right hand (a tidy hand-back). */
    public static Vector3d back(Vector3d start, Vector3d end, double t) {
        double p = MathHelper.func_151237_a(t, 0.0, 1.0);
        // Ease in and out, with a lower 0.8 lift for the short hand-back.
        double eased = p * p * (3.0 - 2.0 * p);
        Vector3d mid = start.func_178787_e(end).func_186678_a(0.5);
        Vector3d control = new Vector3d(mid.field_72450_a, Math.max(start.field_72448_b, end.field_72448_b) + 0.8,
                mid.field_72449_c);
        return MizukiFumaShurikenMath.bezier(start, control, end, eased);
    }

    // ---- Rain field ----

    public static boolean isPulseTick(int age) {
        // Integer ages only. Fractional render ages never pulse.
        return age >= RAIN_START_TICK && age < RAIN_END_TICK
                && (age - RAIN_START_TICK) % PULSE_INTERVAL == 0;
    }

    /** Rain is on from RAIN_START_TICK until RAIN_END_TICK or the release, whichever comes first. */
    public static boolean isRaining(float age, int endAt) {
        return age >= RAIN_START_TICK && age < RAIN_END_TICK && (endAt < 0 || age < endAt);
    }

    /**
     * Horizontal distance only; height is not checked. The target's radius widens reach, and a
     * negative radius counts as 0. Example: radius 0.3 → reach 4.3, so dx = dz = 3 (18 ≤ 18.49) is
     * hit.
     */
    public static boolean underRain(double dx, double dz, double targetRadius) {
        double reach = RADIUS + Math.max(0, targetRadius);
        return dx * dx + dz * dz <= reach * reach;
    }

    /**
     * Ground shadow strength at {@code age}: 0 until the toss, growing to 0.45
     * over the flight, to full through the spin-up, then faded after
     * {@code endAt}.
     */
    public static float shadowAt(float age, int endAt) {
        if (age < TOSS_TICK) {
            return 0f;
        }
        float s;
        if (age < TOSS_TICK + TOSS_FLIGHT_TICKS) {
            // Example: tick 21 gives 0.45 × 7 / 14 = 0.225.
            s = 0.45f * (age - TOSS_TICK) / TOSS_FLIGHT_TICKS;
        } else if (age < RAIN_START_TICK) {
            s = 0.45f + 0.55f * (age - TOSS_TICK - TOSS_FLIGHT_TICKS) / SPINUP_TICKS;
        } else {
            s = 1f;
        }
        if (endAt >= 0 && age > endAt) {
            // Fades to zero within 6 ticks of release.
            s *= 1f - MathHelper.func_76131_a((age - endAt) / 6f, 0f, 1f);
        }
        return MathHelper.func_76131_a(s, 0f, 1f);
    }
}
