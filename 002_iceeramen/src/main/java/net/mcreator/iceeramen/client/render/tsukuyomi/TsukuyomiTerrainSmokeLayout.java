/*
 * Builds deterministic smoke puff descriptions for one Tsukuyomi field: a boundary ring, nine
 * tendrils crawling outward, and dense groups around each of three cross bases. Each puff method
 * hashes the seed with its ordinal through mix. It slices that hash into 16-bit windows with unit
 * to get jitter, size, alpha and hover, then combines these with easing driven by ageTicks, so the
 * same inputs always yield the same Puff. Color comes from colorVariant, and retraction fading
 * runs through retractionPresence. The class holds no state; callers request each ordinal in range
 * and draw the returned offsets relative to their own anchor.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

/**
 * Pure deterministic descriptions of one Tsukuyomi's boundary crawler and cross
 * bases.  The renderer owns drawing; this class owns the slow organic order,
 * color selection, and retraction fade.
 */
public final class TsukuyomiTerrainSmokeLayout
{
    public static final int BOUNDARY_PUFF_COUNT = 64;
    public static final int CRAWL_TENDRIL_COUNT = 9;
    public static final int CRAWL_STEPS_PER_TENDRIL = 7;
    /**
     * Nine tendrils times seven steps; crawlPuff splits the ordinal back into tendril and step.
     */
    public static final int CRAWL_PUFF_COUNT = 63;
    public static final int CROSS_BASE_PUFF_COUNT = 12;
    /**
     * Equals the sum of all puff kinds: 64 boundary plus 63 crawl plus 3 crosses times 12 base
     * puffs gives 163.
     */
    public static final int MAX_DIRECT_PUFFS = 163;
    public static final double BOUNDARY_HALF_THICKNESS = 0.16D;

    /**
     * Color variant codes returned by colorVariant and stored in each Puff.
     */
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_CRIMSON = 1;
    public static final int COLOR_BRIGHT_RED = 2;

    private TsukuyomiTerrainSmokeLayout()
    {
    }

    /** Emergence can never show a cross whose shared lifecycle clock has ended. */
    public static float crossPresence(float emergence, int visualTicks)
    {
        float raised = clamp(emergence, 0F, 1F);
        if (visualTicks == -1)
        {
            return raised;        // no retraction clock running
        }
        if (visualTicks <= 0)
        {
            return 0F;            // shared clock already ended
        }
        // For positive ticks the emergence is scaled by the retraction curve; for example,
        // emergence 1 with 10 ticks left gives smoothstep(0.5) = 0.5.
        return raised * retractionPresence(visualTicks);
    }

    /** A one-second (20 tick) retraction with a smooth terminal slope. */
    public static float retractionPresence(int remainingTicks)
    {
        // Twenty or more ticks give full presence; at 5 ticks the normalized value is 0.25, and
        // smoothstep turns it into 0.15625.
        float normalized = clamp(remainingTicks / 20.0F, 0.0F, 1.0F);
        return smoothstep(normalized);
    }

    /**
     * Places ordinals evenly around a 7.5-block ring in 64 slots about 5.6 degrees apart, jitters
     * the radius within plus or minus 0.16 and drifts the angle slowly with age; terminalPresence
     * in 0..1 both fades alpha and shrinks the ring, and ordinals outside 0..63 throw.
     */
    public static Puff boundaryPuff(long seed, float ageTicks, int ordinal,
                                    float terminalPresence)
    {
        requireOrdinal(ordinal, BOUNDARY_PUFF_COUNT, "boundary");
        // Multiplying the ordinal by a large odd constant spreads neighbouring ordinals apart
        // before mixing, so each puff reads unrelated hash windows.
        long state = mix(seed ^ ordinal * 0x9E3779B97F4A7C15L);
        double base = Math.PI * 2D * ordinal / BOUNDARY_PUFF_COUNT;
        double phaseJitter = (unit(state) - .5D) * .065D;
        double drift = Math.sin(ageTicks * .032D
                + unit(state >>> 11) * Math.PI * 2D) * .018D;
        double thicknessOffset = (unit(state >>> 23) - .5D)
                * BOUNDARY_HALF_THICKNESS * 2D;
        float safePresence = clamp(terminalPresence, 0F, 1F);
        // The ring pulls inward as the terminal presence fades.
        double retractionSpread = .34D + .66D * safePresence;
        double radius = (7.5D + thicknessOffset)
                * retractionSpread;
        double angle = base + phaseJitter + drift;
        // Boundary smoke stays invisible until tick 24 and reaches full emergence at tick 50.
        float emergence = smoothstep(clamp((ageTicks - 24F) / 26F, 0F, 1F));
        float size = .74F + (float)unit(state >>> 37) * .58F;
        float alpha = (.34F + (float)unit(state >>> 48) * .30F)
                * emergence * safePresence;
        double hover = .055D + unit(mix(state ^ 0x52494E47L)) * .18D;
        int color = colorVariant(seed, ordinal, state);
        // Steps through eight frames, one roughly every 4.2 ticks, offset per ordinal and by the
        // low three seed bits so puffs do not animate in unison; floorMod keeps the result in 0..7
        // even for a negative sum.
        int frame = Math.floorMod((int)Math.floor(ageTicks * .24F)
                + ordinal * 3 + (int)(seed & 7L), 8);
        float rotation = (float)Math.toDegrees(angle) + ageTicks * .16F;
        return new Puff(Math.cos(angle) * radius, hover, Math.sin(angle) * radius,
                        size, alpha, color, frame, rotation);
    }

    /** One of nine uneven tendrils growing from the center to the edge. */
    public static Puff crawlPuff(long seed, float ageTicks, int ordinal)
    {
        requireOrdinal(ordinal, CRAWL_PUFF_COUNT, "crawl");
        // Ordinal 20, for example, is tendril 2, step 6, the outermost step.
        int tendril = ordinal / CRAWL_STEPS_PER_TENDRIL;
        int step = ordinal % CRAWL_STEPS_PER_TENDRIL;
        long tendrilSeed = mix(seed + tendril * 7146057691288625177L);
        long state = mix(tendrilSeed ^ step * -7723592293110705685L);
        double stepFraction = step / (double)(CRAWL_STEPS_PER_TENDRIL - 1);
        // The field spreads over the first 50 ticks, and a step shows once fieldSpread nears its
        // stepFraction. At age 25 fieldSpread is 0.5, so step 3 (fraction 0.5) has reach 0.82,
        // while step 6 (fraction 1) clamps to 0.
        float fieldSpread = smoothstep(clamp(ageTicks / 50F, 0F, 1F));
        float reach = clamp((fieldSpread - (float)stepFraction) * 8F + .82F,
                            0F, 1F);
        // Crawl smoke starts fading at tick 45 and is gone by tick 63, regardless of any
        // retraction clock.
        float endingFade = 1F - smoothstep(clamp((ageTicks - 50F + 5F)
                / 18F, 0F, 1F));
        // Each tendril's root angle sits near one of nine evenly spaced directions, shifted by up
        // to 0.29 of a slot either way.
        double root = (tendril + (unit(tendrilSeed) - .5D) * .58D)
                * (Math.PI * 2D) / CRAWL_TENDRIL_COUNT;
        double wander = Math.sin(stepFraction * Math.PI * 1.65D
                + unit(tendrilSeed >>> 17) * Math.PI * 2D) * .22D;
        // From step 4 onward tendrils bend, even tendrils one way and odd ones the other, adding
        // 0.035 radians per step, so step 6 bends by 0.105.
        double fork = step >= 4
                ? (((tendril & 1) == 0) ? 1D : -1D) * (step - 3) * .035D
                : 0D;
        double angle = root + wander + fork + (unit(state >>> 25) - .5D) * .075D;
        // Radius grows linearly to the 7.5-block edge; the sine factor keeps the jitter zero at
        // the center and at the edge, and largest midway.
        double radius = 7.5D * stepFraction
                + (unit(state >>> 39) - .5D) * .18D
                * Math.sin(stepFraction * Math.PI);
        float size = .70F + (float)unit(state >>> 47) * .72F;
        float alpha = (.28F + (float)unit(state >>> 5) * .38F)
                * smoothstep(reach) * endingFade;
        double hover = .045D + unit(mix(state ^ 0x435241574CL)) * .19D;
        // The seed is salted so crawl colors differ from boundary colors for the same ordinal.
        int color = colorVariant(seed ^ 0x435241574CL, ordinal, state);
        int frame = Math.floorMod((int)Math.floor(ageTicks * .31F)
                + ordinal * 5, 8);
        float rotation = (float)Math.toDegrees(angle) - ageTicks * .21F;
        return new Puff(Math.cos(angle) * radius, hover, Math.sin(angle) * radius,
                        size, alpha, color, frame, rotation);
    }

    /** One of twelve dense smoke groups around a cross base. */
    public static Puff crossBasePuff(long seed, float ageTicks, int crossIndex,
                                     int ordinal, int visualTicks)
    {
        // Only three crosses, indices 0 to 2, are accepted.
        requireOrdinal(crossIndex, 3, "cross");
        requireOrdinal(ordinal, CROSS_BASE_PUFF_COUNT,
                       "cross-base");
        long state = mix(seed ^ (crossIndex + 1L) * 1374496517L
                ^ ordinal * 0x9E3779B97F4A7C15L);
        double angle = Math.PI * 2D * ordinal / CROSS_BASE_PUFF_COUNT
                + (unit(state) - .5D) * .42D;
        double radius = .18D + unit(state >>> 17) * .78D;
        // A positive visualTicks means a retraction clock is running; -1 or 0 select the pre-field
        // branch instead.
        boolean retractionOwned = visualTicks > 0;
        // While retracting the base smoke swells and settles; otherwise it
        // thins out as the field emerges.
        float prefieldEmergence = 1F - smoothstep(
                clamp(ageTicks / 68F, 0F, 1F));
        // The sine is 0 at both ends of retraction and peaks midway. With 10 ticks left presence
        // is 1.0, with 20 or more it is 0.28, and it falls back toward 0.28 near the last tick.
        float crossTerminalShape = (float)Math.sin(Math.PI
                * retractionPresence(visualTicks));
        // Without retraction, presence fades from 1 at age 0 to 0 at age 68.
        float presence = retractionOwned
                ? crossTerminalShape * .72F + .28F
                : prefieldEmergence;
        // Retracting puffs are drawn slightly larger.
        float size = (.68F + (float)unit(state >>> 31) * .70F)
                * (retractionOwned ? 1.08F : 1F);
        float alpha = (.34F + (float)unit(state >>> 43) * .42F) * presence;
        double hover = .040D + unit(mix(state)) * .24D;
        int color = colorVariant(seed ^ crossIndex, ordinal, state);
        int frame = Math.floorMod((int)Math.floor(ageTicks * .36F)
                + crossIndex * 2 + ordinal, 8);
        float rotation = (float)Math.toDegrees(angle) + ageTicks * .28F;
        return new Puff(Math.cos(angle) * radius, hover, Math.sin(angle) * radius,
                        size, alpha, color, frame, rotation);
    }

    /**
     * Picks a color from (ordinal + low three seed bits) mod 7: residue 0 is bright red, and
     * residues 5 and 6 are black when the hash window is at most 0.74. Everything else is crimson;
     * for example, ordinal 12 with seed bits 3 gives 15 mod 7 = 1, which is crimson.
     */
    private static int colorVariant(long seed, int ordinal, long state)
    {
        int base = Math.floorMod(ordinal + (int)(seed & 7L), 7);
        if (base == 0)
        {
            return COLOR_BRIGHT_RED;
        }
        // Most of the higher groups are dark, creating layered foreground smoke.
        if (base > 4 && unit(state >>> 29) <= .74D)
        {
            return COLOR_BLACK;
        }
        return COLOR_CRIMSON;
    }

    /**
     * Guards each public puff method so ordinals beyond the fixed counts fail immediately instead
     * of producing extra puffs.
     */
    private static void requireOrdinal(int ordinal, int count, String label)
    {
        if (ordinal < 0 || ordinal >= count)
        {
            throw new IllegalArgumentException(
                    "Tsukuyomi " + label + " ordinal is out of range: " + ordinal);
        }
    }

    private static float clamp(float value, float minimum, float maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Cubic ease 3t² − 2t³ on the clamped input; 0.5 maps to 0.5 and 0.25 to 0.15625.
     */
    private static float smoothstep(float value)
    {
        float clamped = clamp(value, 0F, 1F);
        return clamped * clamped * (3F - 2F * clamped);
    }

    /**
     * The MurmurHash3 64-bit finalizer: alternating xor-shifts and multiplies let every input bit
     * affect every output bit.
     */
    private static long mix(long value)
    {
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        return value ^ (value >>> 33);
    }

    /**
     * Reads only the low 16 bits and maps them to 0..1 inclusive, so callers shift the hash first
     * to read different bit windows.
     */
    private static double unit(long value)
    {
        return ((int)(value & 0xFFFFL)) / 65535D;
    }

    /** Immutable smoke puff, with offsets relative to its anchor. */
    public static final class Puff
    {
        private final double offsetX;
        private final double height;
        private final double offsetZ;
        private final float size;
        private final float alpha;
        /**
         * colorVariant holds one of the COLOR_ codes, and frame is always in 0..7.
         */
        private final int colorVariant;
        private final int frame;
        private final float rotationDegrees;

        private Puff(double offsetX, double height, double offsetZ, float size,
                     float alpha, int colorVariant, int frame,
                     float rotationDegrees)
        {
            this.offsetX = offsetX;
            this.height = height;
            this.offsetZ = offsetZ;
            this.size = size;
            this.alpha = alpha;
            this.colorVariant = colorVariant;
            this.frame = frame;
            this.rotationDegrees = rotationDegrees;
        }

        public double getOffsetX()
        {
            return offsetX;
        }

        public double getHeight()
        {
            return height;
        }

        public double getOffsetZ()
        {
            return offsetZ;
        }

        public float getSize()
        {
            return size;
        }

        public float getAlpha()
        {
            return alpha;
        }

        public int getColorVariant()
        {
            return colorVariant;
        }

        public int getFrame()
        {
            return frame;
        }

        public float getRotationDegrees()
        {
            return rotationDegrees;
        }
    }
}
