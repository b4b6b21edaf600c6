/*
 * Spawns short trails of client-side particles around an entity. Each particle drifts opposite to
 * the entity's motion plus a small random offset. Positions and drift come from deterministic
 * noise seeded by entity id and tick count. The same entity on the same tick therefore gets
 * identical offsets from both methods.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.particle.AmaterasuParticleEmitter;
import net.minecraft.entity.Entity;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.math.vector.Vector3d;

public final class JutsuClientParticleTrail {
	private JutsuClientParticleTrail() {
	}

	public static void spawn(Entity anchor, IParticleData particle, int requestedCount, double spread, double drift) {
		// Runs only in a client-side world and does nothing otherwise.
		if (anchor == null || anchor.field_70170_p == null || !anchor.field_70170_p.field_72995_K || particle == null)
			return;
		// Clamped to 1..8 particles per call.
		int count = Math.max(1, Math.min(8, requestedCount));
		Vector3d backwardMotion = anchor.func_213322_ci().func_186678_a(-0.06);
		// The entity id fills the high bits and the tick count is multiplied by a fixed constant.
		// Different entities and ticks thus get different seeds.
		long seed = ((long) anchor.func_145782_y() << 32) ^ ((long) anchor.field_70173_aa * 0x9E3779B97F4A7C15L);
		for (int index = 0; index < count; index++) {
			// Salts 1 to 3 give independent position offsets per axis, and salts 4 to 6 give
			// independent drift.
			double x = anchor.func_226277_ct_() + signedNoise(seed, index, 1) * spread;
			double y = anchor.func_226278_cu_() + signedNoise(seed, index, 2) * spread;
			double z = anchor.func_226281_cx_() + signedNoise(seed, index, 3) * spread;
			double motionX = backwardMotion.field_72450_a + signedNoise(seed, index, 4) * drift;
			double motionY = backwardMotion.field_72448_b + signedNoise(seed, index, 5) * drift;
			double motionZ = backwardMotion.field_72449_c + signedNoise(seed, index, 6) * drift;
			anchor.field_70170_p.func_195594_a(particle, x, y, z, motionX, motionY, motionZ);
		}
	}

	public static void spawnAmaterasu(Entity anchor, int requestedCount, double spread, double drift, float visualScale) {
		if (anchor == null || anchor.field_70170_p == null || !anchor.field_70170_p.field_72995_K)
			return;
		// Same seeding and clamping as `spawn`, but each particle goes through the Amaterasu
		// emitter with a visual scale.
		int count = Math.max(1, Math.min(8, requestedCount));
		Vector3d backwardMotion = anchor.func_213322_ci().func_186678_a(-0.06);
		long seed = ((long) anchor.func_145782_y() << 32) ^ ((long) anchor.field_70173_aa * 0x9E3779B97F4A7C15L);
		for (int index = 0; index < count; index++) {
			double x = anchor.func_226277_ct_() + signedNoise(seed, index, 1) * spread;
			double y = anchor.func_226278_cu_() + signedNoise(seed, index, 2) * spread;
			double z = anchor.func_226281_cx_() + signedNoise(seed, index, 3) * spread;
			Vector3d motion = new Vector3d(backwardMotion.field_72450_a + signedNoise(seed, index, 4) * drift,
					backwardMotion.field_72448_b + signedNoise(seed, index, 5) * drift,
					backwardMotion.field_72449_c + signedNoise(seed, index, 6) * drift);
			AmaterasuParticleEmitter.spawn(anchor.field_70170_p, x, y, z, motion, visualScale);
		}
	}

	/** Deterministic noise in [-1, 1) from a seed, particle index and per-axis salt. */
	private static double signedNoise(long seed, int index, int salt) {
		// Mixes index and salt into the seed, then scrambles the bits with alternating xor-shifts
		// and multiplications.
		long value = seed ^ ((long) index * 7146057691288625177L) ^ ((long) salt * -7723592293110705685L);
		value ^= value >>> 30;
		value *= -4658895280553007687L;
		value ^= value >>> 27;
		value *= -7723592293110705685L;
		value ^= value >>> 31;
		// The low 24 bits are divided by 8388607.5 and shifted down by 1, so 0 maps to -1.0 and
		// mid-range values land near 0.
		return ((double) (value & 0xFFFFFFL) / 8388607.5D) - 1.0D;
	}
}
