package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * Pure math for the Moon Release poison mist cloud. No rendering types are used here.
 * Deterministic: the same seed, index and age always produce the same values. Ages are float
 * ticks, so callers may pass partial ticks for smooth interpolation.
 */
public final class MoonPoisonMistMath {

    private MoonPoisonMistMath() {}

    /** Field puffs per shell: bank / body / crown / ground curl. */
    public static final int[] LAYER_PUFFS = { 26, 18, 12, 18 };
    public static final int LAYER_BANK = 0, LAYER_BODY = 1, LAYER_CROWN = 2, LAYER_CURL = 3;
    /**
     * 26 + 18 + 12 + 18 = 74, so puffs 0..25 are bank, 26..43 body, 44..55 crown and 56..73 curl.
     */
    public static final int PUFF_COUNT = LAYER_PUFFS[0] + LAYER_PUFFS[1] + LAYER_PUFFS[2] + LAYER_PUFFS[3];

    /** Base alpha per shell at full bloom (before the per-puff jitter). */
    static final float[] LAYER_ALPHA = { 0.16f, 0.13f, 0.10f, 0.15f };
    /** How hard each shell fades during the drain; larger values fade out sooner. */
    static final float[] LAYER_DRAIN = { 1.0f, 1.3f, 1.9f, 1.55f };

    /** Puffs and duration of the opening burst. */
    public static final int BURST_PUFFS = 16;
    public static final int BURST_TICKS = 16;

    /** Rising wisps before the bloom, and the cycle length of each wisp in ticks. */
    public static final int HISS_WISPS = 6, HISS_PERIOD = 14;

    /** Small twinkling speckles inside the mist. */
    public static final int GLINTS = 14;

    /** Number of values written per particle into the output array. */
    public static final int FIELDS = 8;        // x y z size alpha roll variant tintMix

    // Palette.
    public static final int VIOLET = 0x8A58D2;      // 9066706
    public static final int MIST_LILAC = 0xBC92F2;  // 12358386
    public static final int SICKLY = 0xA587C8;      // 10848200

    public static final int X = 0, Y = 1, Z = 2, SIZE = 3, ALPHA = 4, ROLL = 5, VARIANT = 6, TINT_MIX = 7;

    /**
     * Smoothstep 3c² - 2c³ with zero slope at both ends; for example c = 0.5 gives 0.5 and c =
     * 0.25 gives 0.15625.
     */
    public static float smooth(float t) {
        float c = MathHelper.func_76131_a(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    // ---- timeline (per-age pure functions; same inputs -> same frame) ----

    /**
     * Bloom scalar: smoothstep from 0.3 to 1.0 over the 18 ticks after age 45, then held.
     */
    public static float growth(float age) {
        // Before age 45 this is 0.3, so radii start at 30%; at age 54 it is 0.3 + 0.7 * 0.5 =
        // 0.65.
        return 0.30f + 0.70f * smooth((age - 45f) / 18f);
    }

    /** Drain progress: 0 until age 215, rising linearly to 1 at age 245. */
    public static float drain(float age) {
        // For example, age 230 gives 0.5.
        return MathHelper.func_76131_a((age - 215f) / 30f, 0f, 1f);
    }

    /**
     * Alpha multiplier for a given layer at the given age: fades in after age 45, fades out with the
     * drain scaled by {@link #LAYER_DRAIN}. {@code disperseAge >= 0} adds a 16-tick fade-out.
     */
    public static float layerFade(int layer, float age, int disperseAge) {
        // Age 245 is where the drain reaches 1, so nothing can be visible past it.
        if (age < 45f || age > 245f) return 0f;
        float in = MathHelper.func_76131_a((age - 45f) / 12f, 0f, 1f);   // gentle fade-in
        // A shell reaches zero once drain * LAYER_DRAIN >= 1. The crown (1.9) vanishes at drain ≈
        // 0.53 (age ≈ 231), while the bank lasts until 245.
        float fade = in * MathHelper.func_76131_a(1f - drain(age) * LAYER_DRAIN[layer], 0f, 1f);
        // A negative disperseAge means no dispersal. Eight ticks after disperseAge the fade is
        // halved.
        if (disperseAge >= 0 && age > disperseAge)
            fade *= MathHelper.func_76131_a(1f - (age - disperseAge) / 16f, 0f, 1f);
        return fade;
    }

    /** Which shell puff {@code i} belongs to (contiguous by LAYER_PUFFS). */
    public static int layerOf(int i) {
        int base = 0;
        for (int layer = 0; layer < LAYER_PUFFS.length; layer++) {
            base += LAYER_PUFFS[layer];
            if (i < base) return layer;
        }
        // Indices of PUFF_COUNT or more fall into the curl shell, and negative indices fall into
        // the bank.
        return LAYER_CURL;
    }

    private static float frac(float v) {
        // This uses floor, so negative inputs also land in [0, 1); for example, -0.25 gives 0.75.
        return v - (float) Math.floor(v);
    }

    // ---- the layered field ----

    /**
     * Position, size, alpha and tint of field puff {@code i} at the given age. Returns false when the
     * puff is invisible.
     */
    public static boolean puff(int seed, int i, float time, int disperseAge, float[] out) {
        int layer = layerOf(i);
        float lf = layerFade(layer, time, disperseAge);
        // Invisible puffs return before any noise is computed.
        if (lf <= 0.003f) return false;

        float t = time - 45f;
        float grow = growth(time);

        // The noise is deterministic, so reusing a salt here would make two channels of a puff
        // identical.
        double n0 = MoonMercenaryMath.noise(seed, i, 101);
        double n1 = MoonMercenaryMath.noise(seed, i, 103);
        double n2 = MoonMercenaryMath.noise(seed, i, 107);
        double n3 = MoonMercenaryMath.noise(seed, i, 109);
        double n4 = MoonMercenaryMath.noise(seed, i, 113);
        double n5 = MoonMercenaryMath.noise(seed, i, 127);
        double n6 = MoonMercenaryMath.noise(seed, i, 131);

        float alpha = LAYER_ALPHA[layer] * (0.75f + 0.25f * (float) n6);
        double a, r, y, s;
        // Per-puff breathing phase driving small radius, height and size oscillations.
        double phase = t * (0.045 + n4 * 0.030) + n5 * Math.PI * 2.0;
        switch (layer) {
            case LAYER_BANK -> {            // low, wide bank
                a = n0 * Math.PI * 2.0 + t * 0.0021;
                r = Math.sqrt(n1) * 4.3 * grow + Math.cos(phase) * 0.30;
                y = 0.35 + n2 * 0.65 + Math.sin(phase) * 0.18;
                s = (1.45 + n3 * 0.60) * (1.0 + 0.07 * Math.sin(phase * 0.8 + 1.0));
            }
            case LAYER_BODY -> {            // main body, turning the other way
                a = n0 * Math.PI * 2.0 - t * 0.0016;
                r = Math.sqrt(n1) * 3.8 * grow + Math.cos(phase) * 0.26;
                y = 1.2 + n2 * 1.0 + Math.sin(phase) * 0.20;
                s = (1.05 + n3 * 0.50) * (1.0 + 0.08 * Math.sin(phase * 0.8 + 2.0));
            }
            case LAYER_CROWN -> {          // crown puffs rise in a loop, fading in and out each cycle
                float period = 46f + (float) n4 * 20f;
                // The n5 offset staggers puffs so they don't all restart their loop on the same
                // tick.
                float u = frac((t + (float) n5 * period) / period);
                a = n0 * Math.PI * 2.0 + t * 0.0030;
                r = Math.sqrt(n1) * 3.2 * grow;
                y = 2.1 + n2 * 0.6 + u * 1.0;
                s = (0.75 + n3 * 0.35) * (0.8 + 0.5 * u);
                // sin(πu) is zero at u = 0 and u = 1, which hides the jump from the top of the
                // loop back to the bottom.
                alpha *= MathHelper.func_76126_a(3.1415927f * u);
            }
            default -> {                   // ground curl: evenly spaced around the outer edge, looping outward
                // This is the position within the curl shell: puffs 56..73 become 0..17.
                int idx = i - (LAYER_PUFFS[LAYER_BANK] + LAYER_PUFFS[LAYER_BODY] + LAYER_PUFFS[LAYER_CROWN]);
                float period = 40f + (float) n4 * 16f;
                float u = frac((t + (float) n5 * period) / period);
                // Curl puffs are spaced 2π/18 (20°) apart, with the jitter moving each at most 0.7
                // of a slot.
                a = 2.0 * Math.PI * (idx + n0 * 0.7) / LAYER_PUFFS[LAYER_CURL] + t * 0.0020;
                r = (4.3 + n1 * 0.3 + u * 0.7) * grow;
                y = 0.25 + n2 * 0.4 + Math.sin(Math.PI * u) * 0.45;
                s = 0.70 + n3 * 0.35;
                alpha *= MathHelper.func_76126_a(3.1415927f * u);  // fades to nothing at each cycle seam
            }
        }
        // At grow 0.3 the size is scaled by 0.685; at grow 1 it is unscaled.
        s *= 0.55 + 0.45 * grow;          // young mist is smaller

        out[X] = (float) (Math.cos(a) * r);
        out[Y] = (float) y;
        out[Z] = (float) (Math.sin(a) * r);
        out[SIZE] = (float) s;
        out[ALPHA] = alpha * lf;
        // Even and odd puffs spin in opposite directions.
        out[ROLL] = (float) (n2 * Math.PI * 2.0 + t * 0.004 * (i % 2 == 0 ? 1.0 : -1.0));
        // Sprite variant (0..7), fixed per puff.
        out[VARIANT] = ((int) (n3 * 8.0)) & 7;
        // Core -> hull tint: density proxy by radius, slow ripple, per-puff dither.
        double dens = 1.0 - MathHelper.func_151237_a(r / 5.0, 0.0, 1.0);
        out[TINT_MIX] = (float) MathHelper.func_151237_a(
                dens * (0.35 + 0.55 * n6) + 0.12 * Math.sin(t * 0.05 + i), 0.0, 1.0);
        // This is checked again after the final multiply because the crown and curl sine factors
        // can still zero the alpha.
        return out[ALPHA] > 0.002f;
    }

    // ---- opening burst ----

    /** Ring of puffs expanding outward over {@link #BURST_TICKS} ticks from age 45. */
    public static boolean burstPuff(int seed, int k, float time, float[] out) {
        // b covers [0, 1) for ages 45 to 61; outside that range the burst is off.
        float b = (time - 45f) / BURST_TICKS;
        if (b < 0f || b >= 1f) return false;
        double n0 = MoonMercenaryMath.noise(seed, k, 201);
        double n1 = MoonMercenaryMath.noise(seed, k, 203);
        // For example, b = 0.5 gives 0.75.
        float eased = 1f - (1f - b) * (1f - b);   // ease-out: fast start, slowing down
        double a = 2.0 * Math.PI * (k + n0 * 0.6) / BURST_PUFFS;
        // The radius grows from 0.3 to 4.1.
        double r = 0.3 + eased * 3.8;
        out[X] = (float) (Math.cos(a) * r);
        out[Y] = (float) (0.3 + eased * 0.6 + n1 * 0.3);   // lifted as it expands
        out[Z] = (float) (Math.sin(a) * r);
        out[SIZE] = 0.45f + eased * 1.10f;
        // The extra factor ramps alpha in over the first 1.5 ticks so the burst does not pop in.
        // The (1-b) term reaches zero at the end.
        out[ALPHA] = 0.34f * (float) Math.pow(1f - b, 1.2)
                * MathHelper.func_76131_a((time - 45f) / 1.5f, 0f, 1f);
        out[ROLL] = (float) (n1 * Math.PI * 2.0 + b * 1.2);
        out[VARIANT] = k & 7;
        out[TINT_MIX] = 0.5f;
        return true;
    }

    // ---- hiss wisps ----

    /** Small rising wisps between age 15 and 46, before the mist blooms. */
    public static boolean hissWisp(int seed, int w, float time, float[] out) {
        float landed = 15f;
        float h = time - landed;
        // Wisps are active from age 15 until age 46, the tick after the burst starts.
        if (h < 0f || time >= 46f) return false;

        double n0 = MoonMercenaryMath.noise(seed, w, 301);
        // The extra wisp index is a single low puff that swells just before the bloom.
        if (w == HISS_WISPS) {
            // This swells from 0 at age 39 to full size at age 45.
            float s = MathHelper.func_76131_a((time - 39f) / 6f, 0f, 1f);
            if (s <= 0f) return false;
            out[X] = 0f;
            out[Y] = 0.12f + 0.20f * s;
            out[Z] = 0f;
            out[SIZE] = 0.15f + 0.35f * s;
            out[ALPHA] = 0.32f * s;
            out[ROLL] = time * 0.05f;
            out[VARIANT] = 1f;
            out[TINT_MIX] = 0.4f;
            return true;
        }
        // At h = 0 wisps 0..2 run, at h = 9 wisps 0..3 run, and from h = 27 all six run.
        if (w >= 3 + (int) (h / 9f)) return false;   // one more wisp becomes active every 9 ticks

        // Each wisp starts 14/6 ≈ 2.33 ticks after the previous one.
        float u = (h - w * HISS_PERIOD / (float) HISS_WISPS) / HISS_PERIOD;
        // This is checked before frac so a wisp stays hidden until its first start rather than
        // wrapping into a late cycle.
        if (u < 0f) return false;
        u = frac(u);
        out[X] = (float) (Math.sin(u * 5.0 + w * 1.7) * 0.12 * u + (n0 - 0.5) * 0.1);
        out[Y] = 0.05f + u * 1.1f;
        out[Z] = (float) (Math.cos(u * 4.0 + w * 2.3) * 0.12 * u);
        out[SIZE] = 0.12f + u * 0.3f;
        // The alpha is zero at both ends of the rise; the (1 - 0.3u) factor dims the upper part.
        out[ALPHA] = 0.5f * MathHelper.func_76126_a(3.1415927f * u) * (1f - u * 0.3f);
        out[ROLL] = (float) (n0 * 6.0 + u * 1.5);
        out[VARIANT] = w & 7;
        out[TINT_MIX] = 0.55f;
        return out[ALPHA] > 0.002f;
    }

    // ---- glints ----

    /**
     * Tiny twinkling speckles scattered through the bloomed mist; each has its own twinkle phase and
     * fades with the body layer.
     */
    public static boolean glint(int seed, int k, float time, int disperseAge, float[] out) {
        float fade = layerFade(LAYER_BODY, time, disperseAge);   // tracks the mist through the drain
        if (fade <= 0.01f) return false;
        double n0 = MoonMercenaryMath.noise(seed, k, 401);
        double n1 = MoonMercenaryMath.noise(seed, k, 403);
        double n2 = MoonMercenaryMath.noise(seed, k, 407);
        // The twinkle period is 2π / 0.21 ≈ 30 ticks.
        float twinkle = MathHelper.func_76126_a(time * 0.21f + (float) n2 * 20f);
        // The fourth power below is even, so without this return the dark half would shine as
        // brightly as the bright half.
        if (twinkle <= 0f) return false;           // dark half of each twinkle cycle
        double a = n0 * Math.PI * 2.0 + time * 0.004;   // slow orbital drift
        double r = Math.sqrt(n1) * 4.4 * growth(time);
        out[X] = (float) (Math.cos(a) * r);
        out[Y] = (float) (0.30 + n2 * 2.60 + Math.sin(time * 0.05 + k) * 0.15);  // bobbing
        out[Z] = (float) (Math.sin(a) * r);
        out[SIZE] = 0.055f;
        // Fourth power keeps each glint dark for most of its bright half-cycle.
        out[ALPHA] = 0.90f * twinkle * twinkle * twinkle * twinkle * fade;
        out[ROLL] = 0f;
        out[VARIANT] = 0f;
        out[TINT_MIX] = 0f;
        return out[ALPHA] > 0.01f;
    }

    /** Linear lerp between two 0xRRGGBB colors. */
    public static int mix(int rgbA, int rgbB, float t) {
        // A t outside 0..1 gives exactly one endpoint. For example, halfway between VIOLET and
        // MIST_LILAC the red channel is round(138 + 50 * 0.5) = 163.
        float c = MathHelper.func_76131_a(t, 0.0f, 1.0f);
        int r = Math.round(((rgbA >> 16) & 0xff) + (((rgbB >> 16) & 0xff) - ((rgbA >> 16) & 0xff)) * c);
        int g = Math.round(((rgbA >> 8) & 0xff) + (((rgbB >> 8) & 0xff) - ((rgbA >> 8) & 0xff)) * c);
        int b = Math.round((rgbA & 0xff) + ((rgbB & 0xff) - (rgbA & 0xff)) * c);
        return (r << 16) | (g << 8) | b;
    }
}
