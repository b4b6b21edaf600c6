package net.mcreator.iceeramen.systems.jutsu;

/**
 * Beat-based timing and shape keys for Explosive Note Tag detonation visuals.
 */
public final class ExplosiveTagBlastTimeline {
    public static final int KIND_TAG = 0;
    public static final int KIND_VEST = 1;
    public static final int KIND_BEE = 2;

    public static final int IMPACT_WHITE_BEAT = 0;
    public static final int IMPACT_INVERT_BEAT = 1;
    public static final int FIRE_START_BEAT = 2;
    public static final int FIRE_HOT_END_BEAT = 4;
    public static final int FIRE_END_BEAT = 18;
    public static final int SMOKE_START_BEAT = 8;
    public static final int SMOKE_LIT_END_BEAT = 16;
    public static final int SMOKE_HOLD_END_BEAT = 28;
    public static final int SMOKE_END_BEAT = 40;
    public static final int SCORCH_FADE_START_BEAT = 44;
    public static final int SCORCH_END_BEAT = 60;
    public static final int ANTICIPATION_TICKS = 3;

    private ExplosiveTagBlastTimeline() {}

    /**
     * Any unknown kind gets the plain tag length. At these durations the tag ends at beat 60, the
     * vest at beat 62 and the bee at beat 42.
     */
    public static int durationTicks(int kind) {
        return switch (kind) {
            case KIND_VEST -> 80;
            case KIND_BEE -> 32;
            default -> 60;
        };
    }

    /**
     * Maps age in ticks to a beat. The first two beats are shared; after them the vest runs
     * slower and the bee faster than a plain tag.
     */
    public static int beat(int kind, int age) {
        // Ages below the fire start map to themselves, and a negative age clamps to beat 0.
        if (age < FIRE_START_BEAT) {
            return Math.max(0, age);
        } else {
            int fireAge = age - FIRE_START_BEAT;
            // Integer division floors the scaled age. The vest at age 15 gives 2 + 13 * 10 / 13 =
            // 12; the bee at age 5 gives 2 + 3 * 4 / 3 = 6.
            return kind == KIND_VEST
                ? FIRE_START_BEAT + fireAge * 10 / 13
                : kind == KIND_BEE ? FIRE_START_BEAT + fireAge * 4 / 3 : age;
        }
    }

    public static boolean grounded(int kind) {
        return kind != KIND_BEE;
    }

    /** Fireball as a fraction of the final dome radius. */
    public static float fireScale(int beat) {
        if (beat <= 0) {
            return 0.55F;
        } else if (beat == 1) {
            return 0.78F;
        }
        // Pairs of beats after ignition share a key. For example, beat 7 gives (7 - 2) / 2 = 2,
        // which is 1.07.
        return switch ((beat - FIRE_START_BEAT) / 2) {
            case 0 -> 0.84F;   // beats 2–3
            case 1 -> 1.0F;    // beats 4–5
            case 2, 3 -> 1.07F; // beats 6–9
            case 4 -> 0.92F;   // beats 10–11
            case 5 -> 0.7F;    // beats 12–13
            case 6 -> 0.45F;   // beats 14–15
            case 7 -> 0.2F;    // beats 16–17
            default -> 0.0F;
        };
    }

    /** Satellite scale keys per beat. */
    public static float satelliteScale(int beat) {
        return beat < FIRE_START_BEAT ? 0.0F
            : beat < FIRE_HOT_END_BEAT ? 0.7F
            : beat < 10 ? 1.0F
            : beat < 12 ? 0.65F
            : beat < 14 ? 0.3F : 0;
    }

    /** 0 bright core, 1 warm body, 2 dim/cool edge. */
    public static int firePalette(int beat) {
        return beat < FIRE_HOT_END_BEAT ? 0 : beat < 10 ? 1 : 2;
    }

    /** Per-layer radial nudge expressed in final-radius units. Negative means tucked inward. */
    public static float fireBias(int beat) {
        if (beat < FIRE_HOT_END_BEAT) {
            return 0.08F;
        } else if (beat < 6) {
            return 0.06F;
        } else if (beat < 8) {
            return 0.0F;
        }
        return beat < 10 ? -0.05F : -0.02F;
    }

    /** Shape index; after ignition it advances every second beat. */
    public static int shapeStep(int beat) {
        // A negative beat is returned unchanged. Beat 9 gives 2 + 7 / 2 = 5.
        return beat < FIRE_START_BEAT ? beat : FIRE_START_BEAT + (beat - FIRE_START_BEAT) / 2;
    }

    /** Ray length per beat; the rays are gone from beat 6 on. */
    public static float rayLength(int beat) {
        return beat <= 0 ? 0.8F : beat < 2 ? 1.0F : beat < 4 ? 1.0F : beat < 6 ? 0.62F : 0;
    }

    public static float rayWidth(int beat) {
        return beat <= 0 ? 1.0F : beat == 1 ? 0.9F : beat < 4 ? 0.85F : beat < 6 ? 0.5F : 0;
    }

    /** Shockwave radius as a fraction of its full size; -1 means no ring. */
    private static final float[] RING_RADIUS = {
        -1, 0.30F, 0.55F, 0.74F, 0.87F, 0.95F, 1.0F, 1.0F
    };
    private static final float[] RING_WIDTH = {
        0, 0.10F, 0.08F, 0.065F, 0.05F, 0.04F, 0.03F, 0.018F
    };

    /**
     * The beat indexes the table directly. Out-of-range beats read as "no ring".
     */
    public static float ringRadius(int beat) {
        return beat < 0 || beat >= RING_RADIUS.length ? -1 : RING_RADIUS[beat];
    }

    public static float ringWidth(int beat) {
        return beat < 0 || beat >= RING_WIDTH.length ? 0 : RING_WIDTH[beat];
    }

    /** Low ground dust pillar scale per beat. */
    public static float dustScale(int beat) {
        return beat < 3 ? 0.0F
            : beat < 5 ? 0.6F
            : beat < 8 ? 0.9F
            : beat < 10 ? 1.0F
            : beat < 12 ? 0.6F
            : beat < 14 ? 0.25F : 0.0F;
    }

    public static float dustRadius(int beat) {
        float ring = ringRadius(beat);
        // With no ring (beat 0, beat 8 on, or a negative beat), the full-size radius is used. Beat
        // 3 gives 0.8 * 0.74 = 0.592.
        return 0.8F * (ring > 0.0F ? ring : 1.0F);
    }

    public static float smokeScale(int beat, int lobe) {
        if (beat < SMOKE_START_BEAT) {
            return 0.0F;
        } else if (beat < 10) {
            return 0.45F;
        } else if (beat < 12) {
            return 0.7F;
        } else if (beat < 14) {
            return 0.85F;
        } else if (beat < 18) {
            return 0.95F;
        }
        // Lobes start shrinking two beats apart: lobe 0 at beat 28, lobe 1 at 30, lobe 2 at 32.
        // floorMod keeps a negative lobe in 0..2.
        int shrinkStart = SMOKE_HOLD_END_BEAT + Math.floorMod(lobe, 3) * 2;
        if (beat < shrinkStart) {
            return 1.05F;
        }
        // Each step lasts two beats and goes 0.82, 0.57, 0.32, then 0. So lobe 2 is gone by beat
        // 38.
        int step = (beat - shrinkStart) / 2;
        return step >= 3 ? 0 : 0.82F - 0.25F * step;
    }

    /** Whether the smoke is still lit by the fire. */
    public static boolean smokeLit(int beat) {
        return beat < SMOKE_LIT_END_BEAT;
    }

    public static int smokeRiseTicks(int beat) {
        // Rounds down to an even tick count. For example, beat 13 gives 5 / 2 * 2 = 4.
        return beat <= SMOKE_START_BEAT ? 0 : (beat - SMOKE_START_BEAT) / 2 * 2;
    }

    public static int smokeShapeStep(int beat) {
        return beat / 4;
    }

    public static float scorchAlpha(int beat) {
        if (beat < FIRE_START_BEAT || beat >= SCORCH_END_BEAT) {
            return 0.0F;
        } else if (beat < SCORCH_FADE_START_BEAT) {
            return 1.0F;
        }
        // Beats 44 to 51 give 0.66 and beats 52 to 59 give 0.33.
        return beat < 52 ? 0.66F : 0.33F;
    }

    /**
     * Goes 0.25, 0.5, 0.75, 1.0 as ticksLeft falls from 3 to 0. A negative value stays at 1.0.
     */
    public static float anticipation(int ticksLeft) {
        return ticksLeft > ANTICIPATION_TICKS
            ? 0.0F : (ANTICIPATION_TICKS + 1 - Math.max(0, ticksLeft)) / (float) (ANTICIPATION_TICKS + 1);
    }
}
