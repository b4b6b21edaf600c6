/*
 * Builds client-only smoke particles for the clay clone: a short rising clay puff around its feet,
 * and an ash ball with a ground ring for the burst. Both methods seed a Random from their
 * arguments, so the same inputs give the same pattern, and each particle first asks the visual
 * budget before it is added.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/** Client-side smoke for the C4 clay clone and its burst. */
public final class ExplosionC4Effects {
	/**
	 * RGB colours with no alpha; each particle sets alpha in the top byte.
	 */
	private static final int[] CLAY = {0xC6B99B, 0xB2A483, 0x9A8D72, 0x857A63};
	private static final int[] ASH = {0x4C4B49, 0x5D5B57, 0x3D3C3B, 0x6B6863};

	private ExplosionC4Effects() {
	}

	public static void clayPuff(World world, Vector3d feet, int seed, int age) {
		// Does nothing on a server world or with null input.
		if (world == null || !world.field_72995_K || feet == null) return;
		Random random = new Random(seed * 31L + age);
		// Early rise ticks (age up to 2) get 14 particles and later ticks get 6.
		int count = age <= 2 ? 14 : 6;
		for (int i = 0; i < count; i++) {
			double angle = random.nextDouble() * Math.PI * 2D;
			// The spread widens with age. At age 4 the radius is 1 to 4.6 and the height 0.2 to
			// 3.6 above the feet.
			double radius = 1D + random.nextDouble() * (2D + age * 0.4D);
			Vector3d at = feet.func_72441_c(Math.cos(angle) * radius,
					0.2D + random.nextDouble() * (1D + age * 0.6D), Math.sin(angle) * radius);
			// A skipped particle has already drawn its angle, radius and height but not its colour
			// or velocity, so skips shift the random values that later particles get.
			if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 17 + age * 64 + i)) continue;
			// Alpha stays between 90 and 149.
			int alpha = 90 + random.nextInt(60);
			int color = (alpha << 24) | CLAY[random.nextInt(CLAY.length)];
			float scale = 9F + random.nextFloat() * 9F;
			Vector3d velocity = new Vector3d(Math.cos(angle) * 0.06D,
					0.03D + random.nextDouble() * 0.05D, Math.sin(angle) * 0.06D);
			world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(color, scale,
					26 + random.nextInt(18), 0, 0.001F + random.nextFloat() * 0.003F),
					at.field_72450_a, at.field_72448_b, at.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
	}

	public static void burstPuff(World world, Vector3d ground, int seed) {
		if (world == null || !world.field_72995_K || ground == null) return;
		Random random = new Random(seed * 131L + 7L);
		// The ball centre sits 10.5 above the ground, the same offset the clone uses for its burst
		// presentation.
		Vector3d ball = ground.func_72441_c(0D, 10.5D, 0D);
		for (int i = 0; i < 50; i++) {
			// Gaussian components give a random direction; the 0.8 vertical scale flattens the
			// ball a little.
			Vector3d direction = new Vector3d(random.nextGaussian(), random.nextGaussian() * 0.8D,
					random.nextGaussian());
			// Near-zero vectors are skipped before normalizing, so no direction comes out
			// undefined.
			if (direction.func_189985_c() < 1.0E-4D) continue;
			direction = direction.func_72432_b();
			// The 0.6 power pushes points outward. A draw of 0.5 lands about 4.6 of the 7 blocks
			// out, not 3.5.
			double radius = Math.pow(random.nextDouble(), 0.6D) * 7.0D;
			Vector3d at = ball.func_178787_e(direction.func_186678_a(radius));
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, at, seed * 13 + 9000 + i)) continue;
			int alpha = 80 + random.nextInt(70);
			int color = (alpha << 24) | ASH[random.nextInt(ASH.length)];
			float scale = 12F + random.nextFloat() * 10F;
			// Particles drift outward at 0.10 to 0.24 with a 0.05 downward bias.
			Vector3d velocity = direction.func_186678_a(0.10D + random.nextDouble() * 0.14D)
					.func_72441_c(0D, -0.05D, 0D);
			world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(color, scale,
					38 + random.nextInt(26), 0, -0.004F + random.nextFloat() * 0.004F),
					at.field_72450_a, at.field_72448_b, at.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
		for (int i = 0; i < 26; i++) {
			// Angles are spread evenly around the circle, each with up to 0.2 radians of jitter,
			// and the radius runs from 3 to 9 blocks.
			double angle = Math.PI * 2D * i / 26D + random.nextDouble() * 0.2D;
			double radius = 3D + random.nextDouble() * 6D;
			Vector3d at = ground.func_72441_c(Math.cos(angle) * radius,
					0.4D + random.nextDouble() * 1.6D, Math.sin(angle) * radius);
			if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 13 + 9200 + i)) continue;
			// The shift binds tighter than the OR, so alpha 60 to 99 lands in the top byte.
			int color = (60 + random.nextInt(40)) << 24 | ASH[random.nextInt(ASH.length)];
			Vector3d velocity = new Vector3d(Math.cos(angle) * 0.14D, 0.01D,
					Math.sin(angle) * 0.14D);
			world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(color,
					10F + random.nextFloat() * 10F, 40 + random.nextInt(24), 0, 0.0005F),
					at.field_72450_a, at.field_72448_b, at.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
	}
}
