/*
 * Spawns the client-side particles for one tick of a fan jutsu effect entity, with a pattern
 * chosen by its kind. Kind 0 only registers the owner's pose state, kind 1 is a single fan burst,
 * kinds 2 and 3 add blade fronts that advance with age, kind 4 is a tornado and kind 5 is an
 * all-around burst with a ground ring. tick computes origin, forward and a horizontal right vector
 * once, and each helper builds directions as forward times cos plus right times sin of an angle.
 * Each spawn's budget key mixes the entity seed with a helper offset and loop index, and a refused
 * key is skipped, not retried.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Client-only visuals for Temari's fan jutsu. Everything here is derived from the fx entity's own
// synced position/state plus a shared seed; every particle goes through the visual budget.
@OnlyIn(Dist.CLIENT)
final class TemariFanFxClient {
	private TemariFanFxClient() {
	}

	/**
	 * RGB colour for the smoke wisps; an alpha value is OR-ed into the top byte at the spawn site.
	 */
	private static final int AIR = 0xE8F1FF;

	static void tick(TemariFanFx.FxEntity fx) {
		// Nothing is drawn unless the entity's world is a ClientWorld.
		if (!(fx.field_70170_p instanceof ClientWorld)) return;
		ClientWorld world = (ClientWorld) fx.field_70170_p;
		int kind = fx.kind();
		if (kind == 0) {
			// Kind 0 spawns no particles and returns before any vectors are computed.
			StoryNpcPoseClientState.register(fx.ownerId, fx);
			return;
		}

		Random random = world.field_73012_v;
		int age = fx.field_70173_aa;
		Vector3d origin = fx.func_213303_ch();
		Vector3d forward = StoryKitVisuals.facing(fx.yaw());
		// Forward turned 90 degrees in the horizontal plane, (x, z) to (-z, x); forward (0, 0, 1)
		// gives right (-1, 0, 0), so every arc stays level.
		Vector3d right = new Vector3d(-forward.field_72449_c, 0.0, forward.field_72450_a);
		switch (kind) {
			case 1:
				// Fires on ages 0 and 1; the scale follows reach, so reach 13 gives scale 2.
				if (age <= 1) {
					fan(world, origin, forward, right, 55.0, fx.reach() / 6.5F, 22, fx.seed(), random, 0.55);
				}
				break;
			case 2:
			case 3: {
				boolean full = kind == 3;
				int sickles = full ? 3 : 1;
				// Kind 3 sends three staggered blades across a wider arc; kind 2 sends a single one.
				double arc = full ? 38.0 : 28.0;
				// The opening burst and one pressure ring 1.2 blocks ahead happen only at age 1.
				if (age == 1) {
					fan(world, origin, forward, right, arc, full ? 1.4F : 1.1F, full ? 26 : 18, fx.seed(), random, 0.75);
					ring(world, origin.func_178787_e(forward.func_186678_a(1.2)), forward, fx.seed());
				}
				for (int s = 0; s < sickles; s++) {
					// A blade draws only while its front lies between 0.5 and reach; adding s * 97
					// + age to the seed gives each blade and tick its own budget keys.
					double front = TemariSickleWeaselMath.frontAt(age, s);
					if (front < 0.5 || front > fx.reach()) continue;
					frontParticles(world, origin, forward, right, front, arc, full, fx.seed() + s * 97 + age, random);
				}
				break;
			}
			case 4:
				tornado(world, fx, origin, age, random);
				break;
			case 5:
				if (age <= 1) {
					// With 180 degrees the fan covers a full circle, lifted 1 block; dustRing
					// distance 9 gives an outward speed of 9 / 30 = 0.3.
					fan(world, origin.func_72441_c(0.0, 1.0, 0.0), forward, right, 180.0, 1.8F, 40, fx.seed(), random, 0.9);
					ring(world, origin.func_72441_c(0.0, 0.4, 0.0), new Vector3d(0, 1, 0), fx.seed());
					dustRing(world, origin, 9.0, 30, fx.seed(), random);
				}
				break;
			default:
				break;
		}
	}

	/** Wind ropes fanned across an arc of +/- degrees around forward, plus a few soft smoke wisps. */
	private static void fan(ClientWorld world, Vector3d origin, Vector3d forward, Vector3d right,
			double degrees, float scale, int bursts, int seed, Random random, double speed) {
		Vector3d up = new Vector3d(0.0, 1.0, 0.0);
		for (int b = 0; b < bursts; b++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 100 + b)) continue;
			// Bursts are spread evenly across the arc with up to 0.6 of a slot of jitter; with
			// degrees 55 and 22 bursts, b = 11 with no jitter gives -55 + 110 * 11 / 22 = 0
			// degrees.
			double angle = Math.toRadians(-degrees + 2.0 * degrees * (b + random.nextDouble() * 0.6) / bursts);
			Vector3d dir = forward.func_186678_a(Math.cos(angle)).func_178787_e(right.func_186678_a(Math.sin(angle)));
			// Vertical offset within plus or minus 0.45 * scale; 4 percent of it is also added as
			// vertical velocity.
			double lift = (random.nextDouble() - 0.5) * 0.9 * scale;
			Vector3d pos = origin.func_178787_e(dir.func_186678_a((0.3 + random.nextDouble() * 0.4) * scale))
					.func_178787_e(up.func_186678_a(lift));
			Vector3d vel = dir.func_186678_a((speed + random.nextDouble() * 0.25) * scale)
					.func_178787_e(up.func_186678_a(lift * 0.04));
			world.func_195594_a(rope(random, 72, 120, 0.06F * scale, 0.12F * scale, 0.8F * scale, 1.5F * scale,
				5, 9, 0, 0.0F, 0.0F), pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
				vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
		// A few soft wisps so the leading edge reads as moving air.
		int wisps = Math.max(2, Math.round(5.0F * scale));
		// At least 2 wisps; scale 1.4 gives round(7.0) = 7.
		for (int w = 0; w < wisps; w++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 180 + w)) continue;
			double angle = Math.toRadians((random.nextDouble() - 0.5) * 2.0 * degrees * 0.8);
			Vector3d dir = forward.func_186678_a(Math.cos(angle)).func_178787_e(right.func_186678_a(Math.sin(angle)));
			Vector3d pos = origin.func_178787_e(dir.func_186678_a((0.6 + random.nextDouble() * 0.8) * scale));
			Vector3d vel = dir.func_186678_a((0.15 + random.nextDouble() * 0.1) * scale);
			// Alpha 16 to 33 keeps the wisps faint.
			int alpha = 16 + random.nextInt(18);
			world.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | AIR,
					Math.max(0.08F, (0.3F + random.nextFloat() * 0.3F) * scale),
					7 + random.nextInt(4), 0, 0.0F),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	/** Blade ropes riding the leading edge of the cone at distance front, plus ground dust below it. */
	private static void frontParticles(ClientWorld world, Vector3d origin, Vector3d forward, Vector3d right,
			double front, double arc, boolean full, int seed, Random random) {
		int razors = full ? 7 : 5;
		for (int r = 0; r < razors; r++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 400 + r)) continue;
			// Angles are uniform within plus or minus arc, not spaced evenly like the fan.
			double angle = Math.toRadians((random.nextDouble() * 2.0 - 1.0) * arc);
			Vector3d dir = forward.func_186678_a(Math.cos(angle)).func_178787_e(right.func_186678_a(Math.sin(angle)));
			Vector3d pos = origin.func_178787_e(dir.func_186678_a(front))
					.func_72441_c(0.0, (random.nextDouble() - 0.4) * (full ? 1.6 : 1.0), 0.0);
			Vector3d vel = dir.func_186678_a(0.55 + random.nextDouble() * 0.3);
			world.func_195594_a(rope(random, 64, 108, 0.07F, 0.12F, 0.9F, 1.6F, 4, 7, 0, 0.0F, 0.0F),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
		// Ground dust along the front edge.
		int dust = full ? 5 : 3;
		// Dust spawns at floorY + 0.1, which is 0.95 below the origin, whatever the front
		// distance.
		double floorY = origin.field_72448_b - 1.05;
		for (int d = 0; d < dust; d++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 460 + d)) continue;
			double angle = Math.toRadians((random.nextDouble() * 2.0 - 1.0) * arc);
			Vector3d dir = forward.func_186678_a(Math.cos(angle)).func_178787_e(right.func_186678_a(Math.sin(angle)));
			Vector3d pos = origin.func_178787_e(dir.func_186678_a(front));
			Vector3d vel = dir.func_186678_a(0.08 + random.nextDouble() * 0.06)
					.func_72441_c(0.0, 0.015 + random.nextDouble() * 0.02, 0.0);
			world.func_195594_a(WindDustScrapeParticle.particle, pos.field_72450_a, floorY + 0.1, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void ring(ClientWorld world, Vector3d at, Vector3d normal, int seed) {
		// One ring per call; if its single key is refused, nothing is spawned.
		if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, at, seed * 31 + 500)) return;
		// The ring drifts slowly along its normal, at 0.032 times the normal vector.
		world.func_195594_a(WindPressureRingParticle.particle, at.field_72450_a, at.field_72448_b, at.field_72449_c,
				normal.field_72450_a * 0.032, normal.field_72448_b * 0.032, normal.field_72449_c * 0.032);
	}

	/**
	 * Spawns count dust puffs on a small ring of radius 0.8 to 1.4 around the origin; distance
	 * sets only their outward speed, as distance / 30.
	 */
	private static void dustRing(ClientWorld world, Vector3d origin, double distance, int count, int seed, Random random) {
		for (int d = 0; d < count; d++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 520 + d)) continue;
			// Each puff gets its own angle slot with jitter inside it; count 30 gives 12-degree
			// slots.
			double angle = Math.PI * 2.0 * (d + random.nextDouble()) / count;
			Vector3d dir = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
			Vector3d pos = origin.func_178787_e(dir.func_186678_a(0.8 + random.nextDouble() * 0.6));
			Vector3d vel = dir.func_186678_a(distance / 30.0).func_72441_c(0.0, 0.02, 0.0);
			world.func_195594_a(WindDustScrapeParticle.particle, pos.field_72450_a, pos.field_72448_b + 0.05, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	/**
	 * Spawns a funnel of rope wisps and swirling base dust whose density follows the age-based
	 * strength, and a ground ring every 12 ticks.
	 */
	private static void tornado(ClientWorld world, TemariFanFx.FxEntity fx, Vector3d origin, int age, Random random) {
		float strength = TemariSickleWeaselMath.tornadoStrength(age);
		// A strength of 0.05 or less skips the whole tick, ring included.
		if (strength <= 0.05F) return;
		// Strength 1 gives 6 wisps and 0.5 gives 3.
		int wisps = Math.round(6.0F * strength);
		for (int w = 0; w < wisps; w++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, fx.seed() * 31 + 600 + age * 7 + w)) continue;
			double height = random.nextDouble() * 4.6;
			// Radius grows with height from 0.6 at the base to 2.0 at the top of 4.6, giving the
			// funnel shape.
			double radius = 0.6 + 1.4 * (height / 4.6);
			double angle = random.nextDouble() * Math.PI * 2.0;
			Vector3d radial = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
			Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0, radial.field_72450_a);
			Vector3d pos = origin.func_178787_e(radial.func_186678_a(radius)).func_72441_c(0.0, height, 0.0);
			// Wisps spin along the tangent at 0.42, rise at 0.08 and carry the entity's own
			// motion, so they stay with a moving tornado.
			Vector3d vel = tangent.func_186678_a(0.42).func_72441_c(0.0, 0.08, 0.0).func_178787_e(fx.func_213322_ci());
			world.func_195594_a(rope(random, 64, 112, 0.06F, 0.11F, 0.8F, 1.4F, 5, 8, 0, 0.0F, 0.0F),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
		// Ground-skimming dust swirling around the base.
		for (int d = 0; d < 3; d++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, fx.seed() * 31 + 660 + age * 3 + d)) continue;
			double angle = random.nextDouble() * Math.PI * 2.0;
			Vector3d radial = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
			Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0, radial.field_72450_a);
			Vector3d pos = origin.func_178787_e(radial.func_186678_a(1.0 + random.nextDouble() * 0.8));
			// The slight inward radial pull keeps the base dust circling rather than flying off.
			Vector3d vel = tangent.func_186678_a(0.18).func_178787_e(radial.func_186678_a(-0.04))
					.func_72441_c(0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
			world.func_195594_a(WindDustScrapeParticle.particle, pos.field_72450_a, pos.field_72448_b + 0.05, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
		// Rings appear at ages 3, 15, 27 and so on.
		if (age % 12 == 3) {
			ring(world, origin.func_72441_c(0.0, 0.3, 0.0), new Vector3d(0, 1, 0), fx.seed() + age);
		}
	}

	private static WindAirRopeParticle.Data rope(Random random, int minAlpha, int maxAlpha, float minWidth,
			float maxWidth, float minLength, float maxLength, int minAge, int maxAge, int brightness,
			float minFloat, float maxFloat) {
		// Width is clamped to 0.045 to 1.9 and length to 0.2 to 4.4, and each maximum is raised to
		// at least its minimum so the range never inverts; fan at scale 0.3 asks for widths 0.018
		// to 0.036 and gets 0.045 to 0.045.
		float width0 = MathHelper.func_76131_a(minWidth, 0.045F, 1.9F);
		float width1 = MathHelper.func_76131_a(Math.max(maxWidth, width0), 0.045F, 1.9F);
		float length0 = MathHelper.func_76131_a(minLength, 0.2F, 4.4F);
		float length1 = MathHelper.func_76131_a(Math.max(maxLength, length0), 0.2F, 4.4F);
		return WindReleaseCastHelper.randomWindRope(random, minAlpha, maxAlpha, width0, width1, length0,
				length1, minAge, maxAge, brightness, minFloat, maxFloat);
	}

}
