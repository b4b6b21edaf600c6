/*
 * Computes a repeatable animation of 48 motes drawn into a growing sphere, purely from a seed, a
 * mote index and an age in ticks, so any side can compute the same frame without extra data.
 * arrival spreads the motes over ages 12 to 64, and start begins each flight 8 to 14 ticks
 * earlier. progress eases each mote's flight, and radius grows the sphere as motes arrive. mote
 * blends a point on an outer shell into the current sphere surface.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

public final class PlayerTailedBeastBombVisualPlan {
    public static final int MOTES = 48;

    private PlayerTailedBeastBombVisualPlan() {
    }

    /**
     * Every third mote, at indices 2, 5, 8 and so on, is red.
     */
    public static boolean red(int index) {
        return index % 3 == 2;
    }

    // Deterministic hash of (seed, index, salt) mapped to [0, 1).
    public static double random(long seed, int index, int salt) {
        // Only the low 24 bits are kept, so every result is a multiple of 1/16777216.
        long x = seed ^ index * -7046029254386353131L ^ salt;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x ^= (x >>> 31);
        return (x & 0xFFFFFFL) / 16777216.0D;
    }

    public static double arrival(long seed, int index) {
        // One seed-wide offset rotates the order. Because 17 and 48 share no factor, (index * 17 +
        // offset) % 48 gives each mote a distinct slot k, arriving at 12 + 52k/47: slot 0 at 12,
        // slot 47 at 64.
        return 12 + 52 * ((index * 17 + (int) (random(seed, 0, 71) * MOTES)) % MOTES) / 47.0D;
    }

    public static double start(long seed, int index) {
        // Start falls 8 to 14 ticks before arrival but never below 8. A mote arriving at 12 starts
        // at 8, which still leaves at least 4 ticks, so progress never divides by zero.
        return Math.max(8.0D, arrival(seed, index) - 8 - 6.0D * random(seed, index, 3));
    }

    public static double smooth(double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));
        // Smoothstep 3t² − 2t³ on t clamped to [0, 1].
        return t * t * (3.0D - 2.0D * t);
    }

    public static double progress(long seed, int index, double age) {
        // Returns 0 before the mote's start and 1 from its arrival on.
        return smooth((age - start(seed, index)) / (arrival(seed, index) - start(seed, index)));
    }

    public static double radius(long seed, double age) {
        return radius(seed, age, 0.85D);
    }

    public static double radius(long seed, double age, double maximum) {
        double absorbed = 0.0D;
        // Each mote adds 0 to 1 over the two ticks after its arrival. The radius therefore runs
        // from 0.1 up to maximum once all 48 are absorbed.
        for (int i = 0; i < MOTES; i++) absorbed += smooth((age - arrival(seed, i)) / 2.0D);
        return 0.1D + (maximum - 0.1D) * absorbed / MOTES;
    }

    public static Vector3d mote(long seed, int index, double age) {
        return mote(seed, index, age, 0.85D);
    }

    public static Vector3d mote(long seed, int index, double age, double maximum) {
        double p = progress(seed, index, age);
        double angle = random(seed, index, 4) * Math.PI * 2.0D + p * 2.4D;
        double y = random(seed, index, 5) * 2.0D - 1.0D;
        // The outer distance of 0.9 to 2.7 scales with maximum / 0.85 and blends into the current
        // radius as p goes to 1. y in [-1, 1] with horizontal = sqrt(1 − y²) puts the direction on
        // a unit sphere, and the angle turns up to 2.4 radians during flight.
        double span = (0.9D + random(seed, index, 6) * 1.8D) * (maximum / 0.85D) * (1.0D - p)
                + radius(seed, age, maximum) * p;
        double horizontal = Math.sqrt(1.0D - y * y);
        return new Vector3d(Math.cos(angle) * horizontal * span, y * span,
                Math.sin(angle) * horizontal * span);
    }
}
