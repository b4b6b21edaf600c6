/*
 * Spawns smoke and fire particles for the Asura projectile's trail, its impact and the bazooka
 * muzzle flash, all through ChakraChargeSmokeParticle. Each spawn is skipped when no world or
 * player exists or when the point is more than 96 blocks from the player. All spawns share a
 * static budget of 1024 per game tick, which resets when the tick or the world instance changes.
 * Before each particle is created, its scale, motion and lifetime are set through static setters
 * on ChakraChargeSmokeParticle, and they are reset afterwards.
 */
package net.mcreator.iceeramen.client.render.asura;

import java.util.Random;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.AsuraProjectile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AsuraParticles {
	/**
	 * Together these three fields hold the budget state: which tick and which world instance the
	 * emitted count belongs to.
	 */
	private static long budgetTick;
	private static int worldIdentity;
	private static int emitted;
	private static final Random RANDOM = new Random();

	private AsuraParticles() {}

	/**
	 * Spreads particles along the segment from start to the projectile's current position, each
	 * with a random offset inside its slice, drifting slightly backwards along the travel
	 * direction. Every third particle is fire.
	 */
	public static void trail(AsuraProjectile projectile, Vector3d start) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null
				|| mc.field_71439_g.func_70068_e(projectile) > 96 * 96) return;
		Vector3d end = projectile.func_213303_ch();
		Vector3d travel = end.func_178788_d(start);
		// The count is sixteen per block travelled, kept between 12 and 48. A 2-block step gives
		// ceil(32) = 32, and a 0.5-block step gives 8, which is raised to 12.
		int count = Math.min(48, Math.max(12, (int) Math.ceil(travel.func_72433_c() * 16.0)));
		// Past 48 blocks the count is divided by three, so 32 becomes 10 and 12 becomes 4.
		if (mc.field_71439_g.func_70068_e(projectile) > 48 * 48) count /= 3;
		for (int i = 0; i < count; ++i) {
			double t = (i + RANDOM.nextDouble()) / count;
			spawn(start.func_178787_e(travel.func_186678_a(t)).func_178787_e(jitter(0.24)),
					travel.func_72432_b().func_186678_a(-0.05).func_178787_e(jitter(0.036)), i % 3 == 0, false);
		}
	}

	/**
	 * A fist projectile gets 288 larger, faster particles and any other gets 128. Half of them are
	 * fire, and all use the impact scale.
	 */
	public static void impact(AsuraProjectile projectile) {
		for (int i = 0; i < (projectile.isFist() ? 288 : 128); ++i) {
			spawn(projectile.func_213303_ch().func_178787_e(jitter(projectile.isFist() ? 1.1 : 0.5)),
					jitter(projectile.isFist() ? 0.44 : 0.24), i % 2 == 0, true);
		}
	}

	/**
	 * Uses the caller's Random so the burst follows that sequence. It adds one vanilla particle at
	 * the point and then 192 fire particles pushed along direction at 0.15 to 0.35 times its
	 * length.
	 */
	public static void bazookaMuzzle(Vector3d point, Vector3d direction, Random random) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null
				|| mc.field_71439_g.func_213303_ch().func_72436_e(point) > 96 * 96) return;
		mc.field_71441_e.func_195594_a(ParticleTypes.field_218419_B, point.field_72450_a, point.field_72448_b,
				point.field_72449_c, 0.0, 0.0, 0.0);
		for (int i = 0; i < 192; ++i) {
			spawn(point.func_178787_e(jitter(0.7, random)),
					direction.func_186678_a(0.15 + random.nextDouble() * 0.2).func_178787_e(jitter(0.25, random)),
					true, true, random);
		}
	}

	private static Vector3d jitter(double size) {
		return jitter(size, RANDOM);
	}

	/**
	 * Each axis is uniform in minus half of size to plus half of size, so size is the edge of the
	 * cube.
	 */
	private static Vector3d jitter(double size, Random random) {
		return new Vector3d((random.nextDouble() - 0.5) * size,
				(random.nextDouble() - 0.5) * size,
				(random.nextDouble() - 0.5) * size);
	}

	private static void spawn(Vector3d point, Vector3d motion, boolean fire, boolean impact) {
		spawn(point, motion, fire, impact, RANDOM);
	}

	/**
	 * The distance check comes before the budget, so points that are too far away do not use up
	 * the budget.
	 */
	private static void spawn(Vector3d point, Vector3d motion, boolean fire, boolean impact, Random random) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null
				|| mc.field_71439_g.func_213303_ch().func_72436_e(point) > 96 * 96) return;
		// Per-tick particle budget, reset on a new tick or a different world
		if (budgetTick != mc.field_71441_e.func_82737_E() || worldIdentity != System.identityHashCode(mc.field_71441_e)) {
			budgetTick = mc.field_71441_e.func_82737_E();
			worldIdentity = System.identityHashCode(mc.field_71441_e);
			emitted = 0;
		}
		// The counter still increases after the limit is reached, but the reset on the next tick
		// clears it.
		if (emitted++ >= 1024) return;
		// Impact particles get scale 1.3 and the others 0.5, each varied by a factor from 0.8 to
		// 1.2. Fire rises by 0.016 per tick and smoke by 0.044. Fire lives 6 to 10 ticks and smoke
		// 18 to 26.
		ChakraChargeSmokeParticle.setNextScale((impact ? 1.3F : 0.5F) * (0.8F + random.nextFloat() * 0.4F));
		ChakraChargeSmokeParticle.setNextMotion(motion.func_72441_c(0.0, fire ? 0.016 : 0.044, 0.0));
		ChakraChargeSmokeParticle.setNextLifetimeCap(fire ? 6 + random.nextInt(5) : 18 + random.nextInt(9));
		try {
			Particle particle = mc.field_71452_i.func_199280_a(fire ? ChakraChargeSmokeParticle.redParticle : ChakraChargeSmokeParticle.blackParticle,
					point.field_72450_a, point.field_72448_b, point.field_72449_c, 0.0, 0.0, 0.0);
			if (particle != null) {
				// Fire keeps red at 1.0 and picks green 0.08, 0.42 or 0.88. Blue is 0.1 only with
				// the 0.88 green and 0.025 otherwise.
				if (fire) {
					int color = random.nextInt(3);
					particle.func_70538_b(1.0F, color == 0 ? 0.08F : color == 1 ? 0.42F : 0.88F,
							color == 2 ? 0.1F : 0.025F);
				} else {
					float gray = random.nextBoolean() ? 0.19F : 0.43F;
					particle.func_70538_b(gray, gray, gray);
				}
			}
		} finally {
			ChakraChargeSmokeParticle.setNextScale(1.0F);
			ChakraChargeSmokeParticle.setNextMotion(null);
			ChakraChargeSmokeParticle.setNextLifetimeCap(null);
		}
	}
}
