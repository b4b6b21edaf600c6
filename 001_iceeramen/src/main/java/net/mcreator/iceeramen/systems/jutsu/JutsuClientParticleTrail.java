/*
 * Spawns a short burst of particles around an entity, taking every offset and velocity from a hash
 * of the anchor's state, the particle index and a per-axis salt instead of from a random
 * generator. The same anchor state therefore reproduces the same trail. spawn is the single entry
 * point and calls signedNoise six times for each particle.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Small deterministic client-side particle trails for jutsu entities.
 */
public final class JutsuClientParticleTrail {
    private JutsuClientParticleTrail() {
    }

    public static void spawn(Entity anchor, IParticleData particle, int requestedCount,
                             double spread, double drift) {
        // Returns silently when the anchor, its world or the particle is null, or when the world
        // flag tested here is false.
        if (anchor == null || anchor.field_70170_p == null || !anchor.field_70170_p.field_72995_K
                || particle == null) {
            return;
        }

        // The count is clamped to 1..8: zero or a negative request spawns one particle, and 20
        // spawns eight.
        int count = Math.max(1, Math.min(8, requestedCount));
        // Particles drift slightly opposite to the anchor's motion.
        Vector3d motion = anchor.func_213322_ci().func_186678_a(-0.06D);
        // The seed changes whenever either anchor value changes, so consecutive calls differ while
        // identical inputs repeat exactly.
        long baseSeed = ((long) anchor.func_145782_y() << 32) ^ (anchor.field_70173_aa * -7046029254386353131L);
        for (int index = 0; index < count; index++) {
            // Salts 1 to 6 give each offset axis and each velocity axis its own independent noise
            // value.
            double offsetX = signedNoise(baseSeed, index, 1) * spread;
            double offsetY = signedNoise(baseSeed, index, 2) * spread;
            double offsetZ = signedNoise(baseSeed, index, 3) * spread;
            double velocityX = motion.field_72450_a + signedNoise(baseSeed, index, 4) * drift;
            double velocityY = motion.field_72448_b + signedNoise(baseSeed, index, 5) * drift;
            double velocityZ = motion.field_72449_c + signedNoise(baseSeed, index, 6) * drift;
            anchor.field_70170_p.func_195594_a(particle,
                    anchor.func_226277_ct_() + offsetX,
                    anchor.func_226278_cu_() + offsetY,
                    anchor.func_226281_cx_() + offsetZ,
                    velocityX, velocityY, velocityZ);
        }
    }

    private static double signedNoise(long seed, int index, int salt) {
        long value = seed ^ (index * 7146057691288625177L) ^ (salt * -7723592293110705685L);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // The low 24 bits span 0 to 16777215, and dividing by 8388607.5 maps them to 0..2.
        // Subtracting 1 gives [-1, 1], so spread and drift act as maximum magnitudes.
        return (((value & 0xFFFFFFL) / 8388607.5D) - 1.0D);
    }
}
