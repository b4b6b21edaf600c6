/*
 * Computes texture coordinates for barrier energy quads from a distance along the perimeter and a
 * height. The noise and layer factories each pick a nominal scale (repeats per block divided by
 * 3.5), per-tick scroll speeds and a seed derived from the lane. The constructor rounds the scale
 * so the texture tiles a whole number of times around the perimeter, and turns age plus a seeded
 * phase into wrapped U and V offsets, so different lanes start at different offsets.
 */
package net.mcreator.iceeramen.entity.renderer;

/** Seamless, scrolling UV mapping for a barrier energy layer. */
final class BarrierChakraField {
    static final float SUSANOO_NOISE_SCALE = 0.28F;
    static final float SUSANOO_LAYER_SCALE = 0.22F;
    static final float NOISE_U_PER_TICK = 0.00025F;
    static final float NOISE_V_PER_TICK = -0.00075F;
    static final float LAYER_U_PER_TICK = -0.00015F;
    static final float LAYER_V_PER_TICK = -0.001F;
    static final float BLOCKS_PER_UNIT = 3.5F;

    final float scale;
    final float uOffset;
    final float vOffset;

    private BarrierChakraField(float nominalScale, float perimeter, float age,
                               float uSpeed, float vSpeed, long seed) {
        this.scale = seamlessScale(nominalScale, perimeter);
        this.uOffset = scroll(age, uSpeed, phase(seed));
        // V uses an XORed copy of the seed, so U and V start at unrelated offsets.
        this.vOffset = scroll(age, vSpeed, phase(seed ^ 0xABC98388FB8FAC03L));
    }

    static BarrierChakraField noise(float perimeter, float age, int laneSeed) {
        return new BarrierChakraField(SUSANOO_NOISE_SCALE / BLOCKS_PER_UNIT, perimeter, age,
                NOISE_U_PER_TICK, NOISE_V_PER_TICK,
                laneSeed * -7046029254386353131L);
    }

    static BarrierChakraField layer(float perimeter, float age, int laneSeed) {
        return new BarrierChakraField(SUSANOO_LAYER_SCALE / BLOCKS_PER_UNIT, perimeter, age,
                LAYER_U_PER_TICK, LAYER_V_PER_TICK,
                laneSeed * -3335678366873096957L + 7146057691288625177L);
    }

    float u(float along) { return along * scale + uOffset; }
    float v(float height) { return height * scale + vOffset; }

    /** Adjusts the scale so that a whole number of texture repeats fits the perimeter. */
    static float seamlessScale(float nominalScale, float perimeter) {
        if (!(perimeter > 0.0F)) return nominalScale;
        // With perimeter 20 and noise scale 0.08, round(1.6) gives 2 repeats, so the scale becomes
        // 0.1. At least one repeat is kept, and a zero, negative or NaN perimeter returns the
        // nominal scale.
        return Math.max(1, Math.round(perimeter * nominalScale)) / perimeter;
    }

    /** Scrolled texture offset, wrapped into [0, 1). */
    static float scroll(float age, float unitsPerTick, float phase) {
        // Negative age counts as 0, and the sum is kept in double so the fraction stays precise at
        // large ages.
        double travelled = (double) Math.max(0.0F, age) * unitsPerTick + phase;
        float fraction = (float) (travelled - Math.floor(travelled));
        // The float cast of a fraction just below 1 can round up to 1.0, which this maps back to
        // 0.
        return fraction >= 1.0F ? 0.0F : fraction;
    }

    /** Mixes the seed into a pseudo-random starting offset in [0, 1). */
    static float phase(long seed) {
        long mixed = seed;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        // The top 53 bits, times 2^-53, give a value in [0, 1).
        return (float) ((mixed >>> 11) * 0x1.0p-53);
    }
}
