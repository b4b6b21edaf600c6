package net.mcreator.iceeramen.systems.jutsu;

public final class ExplosionBlastTimeline {
    /**
     * The first two ticks map one-to-one onto beats 0 and 1 for every style (see beat), so each
     * impact beat always lasts exactly one tick.
     */
    public static final int IMPACT_WHITE_BEAT = 0;
    public static final int IMPACT_INVERT_BEAT = 1;
    public static final int FIRE_START_BEAT = 2;
    public static final int SMOKE_START_BEAT = 8;
    public static final int SMOKE_LIT_END_BEAT = 16;
    public static final int STYLE_VARIANT_COUNT = 8;
    public static final int FLASH_VARIANT_BASE = 16;
    /**
     * 40 ticks, so flash variants run from 17 to 56.
     */
    public static final int MAX_FLASH_TICKS = 2 * 20;
    public static final float MIN_FLASH_ALPHA = 0.05F;

    /**
     * Cached because values() returns a fresh array on every call.
     */
    private static final ExplosionBlastProfile.Style[] STYLES = ExplosionBlastProfile.Style.values();

    private ExplosionBlastTimeline() {
    }

    /* ====================================================================== */
    /* Style → scalar envelope                                                 */
    /* ====================================================================== */

    /** Whether the style is one of the two largest blasts (C3, C4_BURST). */
    public static boolean bigBlast(ExplosionBlastProfile.Style style) {
        return style == ExplosionBlastProfile.Style.C3 || style == ExplosionBlastProfile.Style.C4_BURST;
    }

    public static ExplosionBlastProfile.Style style(int ordinal) {
        // Out-of-range ordinals, negatives included, fall back to C1_SPIDER rather than throwing.
        return ordinal >= 0 && ordinal < STYLES.length ? STYLES[ordinal] : ExplosionBlastProfile.Style.C1_SPIDER;
    }

    /** Radius (blocks) of the centre fire core at full scale. */
    public static float fireRadius(ExplosionBlastProfile.Style style) {
        switch (style) {
            case C1_SPIDER:
                return 1.05F;
            case C1_BIRD:
                return 1.30F;
            case C2_MISSILE:
                return 2.00F;
            case C2_MINE:
                return 1.75F;
            case C2_DIVE:
                return 3.40F;
            case C3:
                return 9.50F;
            case C4_BURST:
                return 7.00F;
            case C4_KATSU:
            default:
                return 1.10F;
        }
    }

    /** Cap (blocks) on how far the ground anchor may drop while fire settles. */
    public static float maxGroundDrop(ExplosionBlastProfile.Style style) {
        switch (style) {
            case C1_SPIDER:
            case C2_MINE:
                return 1.6F;
            case C1_BIRD:
                return 1.2F;
            case C2_MISSILE:
                return 2.5F;
            case C2_DIVE:
                return 4.0F;
            case C3:
                return 8.0F;
            case C4_BURST:
                return 16.0F;
            case C4_KATSU:
            default:
                return 0.0F;
        }
    }

    public static int durationTicks(ExplosionBlastProfile.Style style) {
        switch (style) {
            case C1_SPIDER:
            case C1_BIRD:
                return 36;
            case C2_MISSILE:
            case C2_MINE:
                return 60;
            case C2_DIVE:
                return 84;
            case C3:
                return 130;
            case C4_BURST:
                return 110;
            case C4_KATSU:
            default:
                return 34;
        }
    }

    /** The big blasts plus C2_DIVE. */
    public static boolean massive(ExplosionBlastProfile.Style style) {
        return bigBlast(style) || style == ExplosionBlastProfile.Style.C2_DIVE;
    }

    /** Culling distance: big blasts stay in frame from farther out. */
    public static double renderDistance(ExplosionBlastProfile.Style style) {
        return bigBlast(style) ? 256.0 : massive(style) ? 160.0 : 112.0;
    }

    /* ====================================================================== */
    /* The animation clock (beats)                                             */
    /* ====================================================================== */

    /**
     * Maps a tick age to the blast clock. The first two ticks are beats 0 and
     * 1; after that C1 advances 4 beats per 3 ticks, C2_DIVE 10 beats per 13
     * ticks and C3/C4_BURST one beat per 2 ticks, while the other styles run
     * one beat per tick.
     */
    public static int beat(ExplosionBlastProfile.Style style, int age) {
        // Ages 0 and 1 map straight to beats, and negative ages clamp to beat 0.
        if (age < 2) {
            return Math.max(0, age);
        }
        int after = age - 2;
        switch (style) {
            case C1_SPIDER:
            case C1_BIRD:
                // Integer division truncates after the multiply. Age 5 gives 2 + 3*4/3 = 6, and
                // age 6 gives 2 + 16/3 = 7.
                return 2 + after * 4 / 3;
            case C2_DIVE:
                return 2 + after * 10 / 13;
            case C3:
            case C4_BURST:
                // Age 7 gives 2 + 5/2 = 4. C3's 130-tick life ends at beat 66.
                return 2 + after / 2;
            case C4_KATSU:
            default:
                return age;
        }
    }

    /** Continuous twin of {@link #beat}. */
    public static float beatAt(ExplosionBlastProfile.Style style, float age) {
        // Written as a negated comparison so a NaN age also yields beat 0.
        if (!(age > 0.0F)) {
            return 0.0F;
        }
        if (age < 2.0F) {
            return age;
        }
        float after = age - 2.0F;
        switch (style) {
            case C1_SPIDER:
            case C1_BIRD:
                return 2.0F + after * 4.0F / 3.0F;
            case C2_DIVE:
                return 2.0F + after * 10.0F / 13.0F;
            case C3:
            case C4_BURST:
                return 2.0F + after / 2.0F;
            case C4_KATSU:
            default:
                return age;
        }
    }

    /** Monotone cubic Hermite track over beats; clamps outside the key range. */
    static final class Track {
        private final float[] x;
        private final float[] y;
        private final float[] m;

        /**
         * Takes x,y pairs, and an odd trailing value is ignored. The x keys must be strictly
         * increasing, because each secant divides by the x gap.
         */
        Track(float... xy) {
            int n = xy.length / 2;
            this.x = new float[n];
            this.y = new float[n];
            for (int i = 0; i < n; i++) {
                this.x[i] = xy[i * 2];
                this.y[i] = xy[i * 2 + 1];
            }
            float[] d = new float[Math.max(1, n - 1)];
            for (int i = 0; i < n - 1; i++) {
                d[i] = (this.y[i + 1] - this.y[i]) / (this.x[i + 1] - this.x[i]);
            }
            this.m = new float[n];
            // Interior tangents average the neighbouring secants. They drop to zero at a local
            // peak or valley so the curve cannot overshoot there.
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    this.m[i] = n > 1 ? d[0] : 0.0F;
                } else if (i == n - 1) {
                    this.m[i] = d[n - 2];
                } else if (d[i - 1] * d[i] <= 0.0F) {
                    this.m[i] = 0.0F;
                } else {
                    this.m[i] = (d[i - 1] + d[i]) * 0.5F;
                }
            }
            // Flat segments pin both end tangents to zero. Any segment whose tangent ratios lie
            // outside a circle of radius 3 is scaled back onto it. Together these keep each
            // segment monotone between its keys.
            for (int i = 0; i < n - 1; i++) {
                if (d[i] == 0.0F) {
                    this.m[i] = 0.0F;
                    this.m[i + 1] = 0.0F;
                } else {
                    float a = this.m[i] / d[i];
                    float b = this.m[i + 1] / d[i];
                    float s = a * a + b * b;
                    if (s > 9.0F) {
                        float t = 3.0F / (float) Math.sqrt(s);
                        this.m[i] = t * a * d[i];
                        this.m[i + 1] = t * b * d[i];
                    }
                }
            }
        }

        float at(float t) {
            int n = x.length;
            // Before the first key, or for NaN, the first value is held. Past the last key the
            // last value is held.
            if (!(t > x[0])) {
                return y[0];
            }
            if (t >= x[n - 1]) {
                return y[n - 1];
            }
            // The loop stops before the last key because t is already below it.
            int i = 0;
            while (t >= x[i + 1]) {
                ++i;
            }
            float h = x[i + 1] - x[i];
            float s = (t - x[i]) / h;
            float s2 = s * s;
            float s3 = s2 * s;
            // Cubic Hermite basis with tangents scaled by the segment width h. At s = 0 and s = 1
            // it returns the key values exactly.
            return (2.0F * s3 - 3.0F * s2 + 1.0F) * y[i]
                    + (s3 - 2.0F * s2 + s) * h * m[i]
                    + (-2.0F * s3 + 3.0F * s2) * y[i + 1]
                    + (s3 - s2) * h * m[i + 1];
        }
    }

    /** Smoothstep response curve; {@code t} clamped to [0, 1]. */
    public static float smooth(float t) {
        // NaN counts as 0. Example: smooth(0.5) = 0.25 * 2 = 0.5.
        if (!(t > 0.0F)) {
            return 0.0F;
        }
        if (t >= 1.0F) {
            return 1.0F;
        }
        return t * t * (3.0F - 2.0F * t);
    }

    /* --- shared envelopes (multiples of R = fireRadius) ------------------ */

    // Centre fire core: ~86% by beat 2, just past R from b6 to b8, then burns
    // down to nothing by b18.
    private static final Track FIRE = new Track(
            0, .55F, 1, .80F, 2, .86F, 4, 1.00F, 6, 1.06F, 8, 1.06F, 10, .90F,
            12, .66F, 14, .40F, 16, .16F, 18, 0.00F);

    // C3 dome: full by b4, swells slightly from b8 to b12, gone by b24.
    private static final Track DOME = new Track(
            0, .50F, 1, .72F, 2, .85F, 3, .94F, 4, 1.00F, 7, 1.00F, 8, 1.04F,
            12, 1.04F, 14, .95F, 16, .80F, 18, .58F, 20, .34F, 22, .12F, 24, 0.00F);

    // Upward bias of the fire core, settling to zero by b8 (b14 for big blasts).
    private static final Track FIRE_BIAS = new Track(
            0, .12F, 3, .12F, 4, .10F, 6, .05F, 8, 0.00F);
    /**
     * Same shape as FIRE_BIAS, stretched so the bias lasts until b14.
     */
    private static final Track C3_FIRE_BIAS = new Track(
            0, .12F, 5, .12F, 6, .10F, 10, .05F, 14, 0.00F);

    // Light ray length: full from b1 to b3, gone by b6 (b8 for big blasts).
    private static final Track RAY = new Track(
            1, 1.0F, 3, 1.0F, 4, 0.6F, 6, 0.0F);
    private static final Track C3_RAY = new Track(
            1, 1.0F, 5, 1.0F, 6, 0.6F, 8, 0.0F);

    // Expanding ground ring, reach as fraction of R.
    private static final Track RING_RADIUS = new Track(
            1, .30F, 2, .55F, 3, .74F, 4, .87F, 5, .95F, 6, 1.00F, 8, 1.00F);
    /**
     * The ring is hidden from this beat on, the same beat RING_WIDTH reaches zero. Keep the two in
     * step.
     */
    private static final int RING_END = 8;
    private static final Track C3_RING_RADIUS = new Track(
            1, .16F, 2, .30F, 3, .43F, 4, .55F, 5, .65F, 6, .74F, 7, .82F,
            8, .88F, 9, .93F, 10, .97F, 11, 1.00F, 13, 1.00F);
    private static final Track C3_RING_WIDTH = new Track(
            1, .060F, 2, .055F, 3, .050F, 4, .045F, 5, .040F, 6, .036F, 7, .032F,
            8, .028F, 9, .024F, 10, .020F, 11, .016F, 12, .010F, 13, 0.000F);
    /**
     * Matches the beat where C3_RING_WIDTH reaches zero.
     */
    private static final int C3_RING_END = 13;
    private static final Track RING_WIDTH = new Track(
            1, .10F, 2, .080F, 3, .065F, 4, .050F, 5, .040F, 6, .030F, 7, .018F,
            8, 0.000F);

    /** Expanding air ring reach (fraction of R): out to 2.12R, fully faded by b4. */
    private static final Track AIR_RING_RADIUS = new Track(
            1, 1.20F, 2, 1.65F, 3, 1.95F, 4, 2.12F);
    private static final Track AIR_RING_WIDTH = new Track(
            1, .12F, 2, .08F, 3, .045F, 4, 0.0F);
    /**
     * Matches the beat where AIR_RING_WIDTH reaches zero.
     */
    private static final int AIR_RING_END = 4;

    /** Dust bulk scale over beats. */
    private static final Track DUST = new Track(
            2, 0.0F, 3, .60F, 5, .90F, 8, 1.00F, 10, .60F, 12, .25F, 14, 0.0F);
    /**
     * Big blasts hold full dust from b8 to b20 and clear by b30, while the rest clear by b14.
     */
    private static final Track C3_DUST = new Track(
            2, 0.0F, 3, .55F, 5, .85F, 8, 1.00F, 20, 1.00F, 22, .70F, 26, .40F, 30, 0.0F);

    /** Rolling smoke lobes (fraction of R), growing to 1.05R by b18. */
    private static final Track SMOKE_GROW = new Track(
            7, 0.0F, 8, .45F, 10, .70F, 12, .85F, 14, .95F, 18, 1.05F);
    // Lobe shrink, in beats relative to the lobe's shrink start.
    private static final Track SMOKE_SHRINK = new Track(
            -2, 1.05F, 0, .82F, 2, .57F, 4, .32F, 6, 0.0F);

    /** C4 fire ball: grows to 1.20 by b4, holds to b8, gone by b18. */
    private static final Track BURST_BALL = new Track(
            0, .95F, 1, 1.00F, 2, 1.08F, 3, 1.15F, 4, 1.20F, 8, 1.20F, 10, 1.08F,
            12, .82F, 14, .52F, 16, .22F, 18, 0.0F);
    /** C4 cloud scale: 0.40 → 0.75 → 0.95 → 1.05. */
    private static final Track BURST_CLOUD = new Track(
            3, 0.0F, 5, .40F, 8, .75F, 12, .95F, 18, 1.05F);
    /** C4 cloud spread, out to full by b32. */
    private static final Track BURST_SPREAD = new Track(
            3, 0.0F, 6, .35F, 10, .62F, 16, .82F, 24, .95F, 32, 1.00F);
    /** C4 crack length: full from b1 to b3, gone by b5. */
    private static final Track BURST_CRACK = new Track(
            0, .70F, 1, 1.00F, 3, 1.00F, 5, 0.0F);

    /** C4_KATSU shared puff scale envelope. */
    private static final Track KATSU = new Track(
            0, .45F, 1, .72F, 2, .90F, 4, 1.00F, 6, 1.00F, 8, .80F, 10, .55F,
            12, .30F, 14, 0.0F);

    /* --- per-style accessors --------------------------------------------- */

    /** Centre fire core scale for the given style at the given beat. */
    public static float fireScale(ExplosionBlastProfile.Style style, float beat) {
        // C4_KATSU has no fire core. C3 uses the dome and C4_BURST uses the burst ball instead of
        // FIRE.
        if (style == ExplosionBlastProfile.Style.C4_KATSU) {
            return 0.0F;
        }
        if (style == ExplosionBlastProfile.Style.C3) {
            return DOME.at(beat);
        }
        if (style == ExplosionBlastProfile.Style.C4_BURST) {
            return BURST_BALL.at(beat);
        }
        return FIRE.at(beat);
    }

    /** C3 dome scale. */
    static float domeScale(float beat) {
        return DOME.at(beat);
    }

    /** Fire-core palette stage (0, 1 or 2) as the blast ages. */
    public static int firePalette(ExplosionBlastProfile.Style style, int beat) {
        boolean c3 = bigBlast(style);
        // Big blasts stay in stage 0 until b6 and in stage 1 until b16. The rest switch at b4 and
        // b10.
        if (beat < (c3 ? 6 : 4)) {
            return 0;
        }
        return beat < (c3 ? 16 : 10) ? 1 : 2;
    }

    /** Upward bias of the fire core. */
    public static float fireBias(ExplosionBlastProfile.Style style, float beat) {
        return (bigBlast(style) ? C3_FIRE_BIAS : FIRE_BIAS).at(beat);
    }

    /**
     * Extra fire brightness after ignition: 0.32 at age 2, fading out over 1.5
     * ticks (2.5 for big blasts).
     */
    public static float fireFlashBoost(ExplosionBlastProfile.Style style, float age) {
        // Example: a big blast at age 3.25 has progress 0.5, so the boost is 0.32 * 0.5 = 0.16.
        if (age < FIRE_START_BEAT) {
            return 0.0F;
        }
        float progress = (age - FIRE_START_BEAT) / (bigBlast(style) ? 2.5F : 1.5F);
        return 0.32F * (1.0F - smooth(progress));
    }

    /** Shape-step index: follows the beat up to b2, then advances every second beat. */
    public static int shapeStep(int beat) {
        // Example: beat 7 gives 2 + 5/2 = 4.
        return beat < FIRE_START_BEAT ? beat : FIRE_START_BEAT + (beat - FIRE_START_BEAT) / 2;
    }

    /** Continuous twin of {@link #shapeStep(int)} for partial-tick interpolation. */
    public static float shapeStep(float beat) {
        // Negative beats clamp to 0. At beat 2 both branches give 2, so the step is continuous.
        return beat < (float) FIRE_START_BEAT ? Math.max(0.0F, beat)
                : FIRE_START_BEAT + (beat - FIRE_START_BEAT) / 2.0F;
    }

    /** Light-ray count at full length. */
    public static int rayCount(ExplosionBlastProfile.Style style) {
        switch (style) {
            case C1_SPIDER:
                return 8;
            case C1_BIRD:
                return 14;
            case C2_MISSILE:
                return 12;
            case C2_MINE:
                return 10;
            case C2_DIVE:
                return 15;
            case C3:
                return 20;
            case C4_BURST:
                return 18;
            case C4_KATSU:
            default:
                return 0;
        }
    }

    /** Light-ray length as a fraction of the blast radius at the given beat. */
    public static float rayLength(ExplosionBlastProfile.Style style, float beat) {
        if (rayCount(style) == 0) {
            return 0.0F;
        }
        // Before b1 the rays sit at 0.80, because the ray tracks only start at b1.
        if (beat < 1) {
            return 0.80F;
        }
        return (bigBlast(style) ? C3_RAY : RAY).at(beat);
    }

    /**
     * Width factor of one ray: 1 before b1, then 0.85 at full length down to
     * 0.5 at length 0.6 and on to 0.
     */
    public static float rayWidth(ExplosionBlastProfile.Style style, float beat) {
        float length = rayLength(style, beat);
        if (length <= 0.0F) {
            return 0.0F;
        }
        if (beat < 1) {
            return 1.0F;
        }
        // The two pieces meet at 0.5 when length is 0.6. Full length 1.0 gives 0.85, and length
        // 0.3 gives 0.25.
        if (length >= 0.6F) {
            return 0.5F + 0.35F * (length - 0.6F) / 0.4F;
        }
        return 0.5F * length / 0.6F;
    }

    /** Expanding ground ring reach in blast radii; negative when no ring shows. */
    public static float ringRadius(ExplosionBlastProfile.Style style, float beat) {
        // There is no ring before b1 or for C4_KATSU, and -1 signals that to callers.
        if (style == ExplosionBlastProfile.Style.C4_KATSU || beat < 1) {
            return -1.0F;
        }
        boolean c3 = bigBlast(style);
        if (beat >= (c3 ? C3_RING_END : RING_END)) {
            return -1.0F;
        }
        return (c3 ? C3_RING_RADIUS : RING_RADIUS).at(beat);
    }

    /** Ring line width in blast radii (0 = no ring in that frame). */
    public static float ringWidth(ExplosionBlastProfile.Style style, float beat) {
        // Width follows the radius window, so a hidden ring always has width 0.
        if (ringRadius(style, beat) < 0.0F) {
            return 0.0F;
        }
        return (bigBlast(style) ? C3_RING_WIDTH : RING_WIDTH).at(beat);
    }

    /** Expanding air ring reach in blast radii; negative when no ring shows. */
    public static float airRingRadius(float beat) {
        if (beat < 1 || beat >= AIR_RING_END) {
            return -1.0F;
        }
        return AIR_RING_RADIUS.at(beat);
    }

    /** Air ring width; 0 outside its window. */
    public static float airRingWidth(float beat) {
        if (beat < 1 || beat >= AIR_RING_END) {
            return 0.0F;
        }
        return AIR_RING_WIDTH.at(beat);
    }

    /** Dust bulk scale. */
    public static float dustScale(ExplosionBlastProfile.Style style, float beat) {
        if (style == ExplosionBlastProfile.Style.C4_KATSU) {
            return 0.0F;
        }
        float raw = (bigBlast(style) ? C3_DUST : DUST).at(beat);
        return Math.max(0.0F, raw);
    }

    /** Dust reach in blast radii (dust rides just inside the ring). */
    public static float dustRadius(ExplosionBlastProfile.Style style, float beat) {
        float ring = ringRadius(style, beat);
        float hold = bigBlast(style) ? 0.92F : 0.80F;
        // With no ring (before b1 or after it ends), dust holds at 0.80R, or at 0.92R for big
        // blasts.
        return hold * (ring > 0.0F ? ring : 1.0F);
    }

    /* --- rolling smoke --------------------------------------------------- */

    public static int smokeHoldEndBeat(ExplosionBlastProfile.Style style) {
        if (style == ExplosionBlastProfile.Style.C4_BURST) {
            return 30;
        }
        return style == ExplosionBlastProfile.Style.C3 ? 36 : 28;
    }

    /** The beat after which lobes are retired (grow + hold + shrink). */
    public static int smokeEndBeat(ExplosionBlastProfile.Style style) {
        // The last lobe starts shrinking 4 beats after the hold ends and is gone 6 beats later, so
        // +12 leaves 2 spare beats.
        return smokeHoldEndBeat(style) + 12;
    }

    public static float smokeFirstBeat() {
        return 7.0F;
    }

    /** Rolling-smoke lobe scale in blast radii. */
    public static float smokeScale(ExplosionBlastProfile.Style style, float beat, int lobe) {
        if (style == ExplosionBlastProfile.Style.C4_KATSU) {
            return 0.0F;
        }
        // C4_BURST smoke is born at b3 and the rest at b7.
        float start = style == ExplosionBlastProfile.Style.C4_BURST ? burstCloudFirstBeat() : smokeFirstBeat();
        if (beat <= start) {
            return 0.0F;
        }
        // floorMod keeps negative lobe indices in 0..2, which staggers lobe shrinks by 0, 2 or 4
        // beats.
        int shrinkStart = smokeHoldEndBeat(style) + Math.floorMod(lobe, 3) * 2;
        if (style == ExplosionBlastProfile.Style.C4_BURST) {
            // Hand-off happens 2 beats before shrinkStart, where SMOKE_SHRINK starts at 1.05, the
            // value both grow tracks end on. Example for C3 lobe 2: shrinkStart is 40, hand-off is
            // at b38, and the lobe is gone at b46.
            if (beat < shrinkStart - 2) {
                return BURST_CLOUD.at(beat);
            }
            return Math.max(0.0F, SMOKE_SHRINK.at(beat - shrinkStart));
        }
        if (beat < shrinkStart - 2) {
            return SMOKE_GROW.at(beat);
        }
        return Math.max(0.0F, SMOKE_SHRINK.at(beat - shrinkStart));
    }

    /** Whether smoke is drawn lit at this beat. */
    public static boolean smokeLit(int beat) {
        return beat < SMOKE_LIT_END_BEAT;
    }

    /** How far smoke rises above its burst origin (blast radii). */
    public static float smokeRise(float beat) {
        // One radius per beat after SMOKE_START_BEAT, and zero before it.
        return Math.max(0.0F, beat - SMOKE_START_BEAT);
    }

    /** Lobe-shape animation step (one step per four beats). */
    public static float smokeShapeStep(float beat) {
        return Math.max(0.0F, beat) / 4.0F;
    }

    /* --- C4 burst family -------------------------------------------------- */

    /** C4_BURST rolling-smoke birth beat. */
    public static float burstCloudFirstBeat() {
        return 3.0F;
    }

    public static float burstCloudSpread(float beat) {
        return BURST_SPREAD.at(beat);
    }

    public static float burstCrackLength(float beat) {
        // Hard cut at b5, the beat where the track also reaches zero.
        return beat >= 5.0F ? 0.0F : Math.max(0.0F, BURST_CRACK.at(beat));
    }

    /* --- C4_KATSU puff ---------------------------------------------------- */

    public static float katsuPuffScale(float beat) {
        return KATSU.at(beat);
    }

    /** Size multiplier of a flake over its life: shrinks from 1 to 0.1. */
    public static float katsuFlakeSize(float lifeFraction) {
        // Life fraction is clamped to [0, 1].
        float t = lifeFraction <= 0.0F ? 0.0F : (lifeFraction >= 1.0F ? 1.0F : lifeFraction);
        // The multiplier is 1 at t = 0, 0.685 at t = 0.5 and 0.1 at t = 1.
        return 1.0F - 0.9F * t * (0.4F + 0.6F * t);
    }

    /** Ground scorch-mark alpha at the given beat (0 = expired / invisible). */
    public static float scorchAlpha(ExplosionBlastProfile.Style style, float beat) {
        if (style == ExplosionBlastProfile.Style.C4_KATSU || style == ExplosionBlastProfile.Style.C4_BURST
                || beat < FIRE_START_BEAT) {
            return 0.0F;
        }
        // The scorch lasts the style's whole duration expressed in beats and fades over its last
        // quarter. Example for C3: end = beat(130) = 66, and the fade starts at b49.
        int end = beat(style, durationTicks(style));
        if (beat >= end) {
            return 0.0F;
        }
        int fadeStart = end * 3 / 4;
        if (beat < fadeStart) {
            return 1.0F;
        }
        float t = (beat - fadeStart) / (float) Math.max(1, end - fadeStart);
        return 1.0F - smooth(t);
    }

    /* ====================================================================== */
    /* Level of detail                                                         */
    /* ====================================================================== */

    /**
     * Camera-distance LOD tier for one blast: 0 = full, 1 = trimmed, 2 =
     * lightest. The quality tier sets a floor, and many blasts in one frame
     * force coarser tiers.
     */
    public static int lodTier(double distance, float radius, int configTier, int activeBlasts) {
        // Radii under 1.45 use the base thresholds of 22 and 44 blocks. Example: R = 9.5 gives a
        // scale of about 2.56, so tiers switch near 56 and 113 blocks.
        double r = Math.max(1.0D, (double) radius / 1.45D);
        // sqrt(R / 1.45) widens the distance thresholds for large blasts.
        double scale = Math.sqrt(r);
        int tier = distance / scale < 22.0D ? 0 : distance / scale < 44.0D ? 1 : 2;

        tier = Math.max(tier, configTier);
        // More than 8 blasts force tier 2, and 4 to 8 blasts force at least tier 1.
        if (activeBlasts > 8) {
            tier = 2;
        } else if (activeBlasts > 3) {
            tier = Math.max(tier, 1);
        }
        // The clamp keeps an out-of-range configTier inside 0..2.
        return Math.max(0, Math.min(2, tier));
    }

    /* ====================================================================== */
    /* Screen flash                                                            */
    /* ====================================================================== */

    /**
     * Flash alpha by camera distance: the peak up close, falling off
     * quadratically to zero at {@code reach}.
     */
    public static float flashAlphaAt(double distance, double reach, float peak) {
        // Negated comparisons also reject NaN inputs. Example: at half the reach, alpha is 0.75 *
        // peak, capped at 1.
        if (!(reach > 0.0D) || !(distance >= 0.0D) || distance >= reach || !(peak > 0.0F)) {
            return 0.0F;
        }
        double t = distance / reach;
        return (float) Math.min(1.0D, peak * (1.0D - t * t));
    }

    /** Ticks the flash holds at full alpha for a given effective duration. */
    public static float flashHoldTicks(int effectDurationTicks) {
        // A third of the duration, but at least one tick.
        return Math.max(1.0F, effectDurationTicks / 3.0F);
    }

    /** Flash envelope: flat peak through the hold, then a power-1.6 falloff. */
    public static float flashEnvelope(float ageTicks, int effectDurationTicks, float peakAlpha) {
        if (effectDurationTicks <= 0 || ageTicks < 0.0F || ageTicks >= effectDurationTicks) {
            return 0.0F;
        }
        float hold = flashHoldTicks(effectDurationTicks);
        if (ageTicks < hold) {
            return peakAlpha;
        }
        // Example: a duration of 30 holds for 10 ticks. At age 20, fall = 0.5 and alpha is about
        // 0.33 * peak.
        float fall = (ageTicks - hold) / Math.max(0.001F, effectDurationTicks - hold);
        if (fall >= 1.0F) {
            return 0.0F;
        }
        return peakAlpha * (float) Math.pow(1.0F - fall, 1.6D);
    }

    /** Encodes a flash duration as a variant above {@link #FLASH_VARIANT_BASE}. */
    public static int flashVariant(int effectDurationTicks) {
        // Duration is clamped to 1..40 ticks, so variants are 17..56 and never collide with style
        // variants 0..7. The base 16 itself is never produced.
        return FLASH_VARIANT_BASE + Math.max(1, Math.min(MAX_FLASH_TICKS, effectDurationTicks));
    }

    public static boolean isFlashVariant(int variant) {
        return variant > FLASH_VARIANT_BASE && variant <= FLASH_VARIANT_BASE + MAX_FLASH_TICKS;
    }

    /**
     * Example: flashTicks(17) = 1. Non-flash variants give 0.
     */
    public static int flashTicks(int variant) {
        return isFlashVariant(variant) ? variant - FLASH_VARIANT_BASE : 0;
    }

    public static boolean isValidVariant(int variant) {
        // Valid variants are the style ordinals 0..7 or 17..56. Values 8..16 are rejected.
        return (variant >= 0 && variant < STYLE_VARIANT_COUNT) || isFlashVariant(variant);
    }
}
