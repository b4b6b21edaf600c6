/*
 * Turns a numeric effect kind, with a point, a direction, a scale and an entity id, into a
 * client-side visual. It either builds the particle bursts here or hands off to pose, fade, tint,
 * debris and skin helpers. Each particle method builds a local frame from the direction and asks
 * JutsuVisualBudget before each spawn, using a key of entityId * 31 plus a per-effect offset and
 * the loop index. The chakra smoke relies on static next-particle settings that are set just
 * before a spawn and reset right after it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.client.render.armor.SnowChakraArmourLook;
import net.mcreator.iceeramen.client.render.jutsu.ChoreWorkPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.StorySleepPose;
import net.mcreator.iceeramen.client.render.jutsu.StoryTravelFade;
import net.mcreator.iceeramen.entity.renderer.HoneyMeltFx;
import net.mcreator.iceeramen.entity.renderer.HoneyWaxSkin;
import net.mcreator.iceeramen.entity.renderer.MoonDulledScreenTint;
import net.mcreator.iceeramen.entity.renderer.MoonStoneDebris;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class StoryKitVisualsClient {
	/**
	 * RGB without alpha. The wisps OR a random alpha into the top byte, so alpha 18 gives
	 * 0x12E6F2FF.
	 */
	private static final int AIR = 0xE6F2FF;

	private StoryKitVisualsClient() {
	}

	/**
	 * Scale is clamped only for kinds 1, 4, 11 and 12, each to its own range, and passed raw to
	 * the other kinds. An unknown kind does nothing.
	 */
	static void spawn(ClientWorld level, Vector3d point, Vector3d dir, float scale, int kind, int entityId, Random rng) {
		switch (kind) {
			case 0 -> snap(level, point, dir, entityId);
			case 1 -> fanGust(level, point, dir, MathHelper.func_76131_a(scale, 0.3f, 2f), entityId, rng);
			case 2 -> StorySleepPose.sleep(level, entityId, scale);
			case 3 -> StorySleepPose.wake(level, entityId);
			case 4 -> drillImpact(level, point, dir, MathHelper.func_76131_a(scale, 0.3f, 1.6f), entityId, rng);
			case 5 -> unleashedChakra(level, point, dir, rng);
			case 6 -> StoryTravelFade.begin(scale);
			case 7 -> ChoreWorkPoseClientState.work(level, entityId, scale);
			case 8 -> ChoreWorkPoseClientState.end(level, entityId);
			case 9 -> armourAbsorb(level, point, dir, entityId, rng);
			case 10 -> armourBreak(level, point, dir, entityId, rng);
			case 11 -> MoonStoneDebris.spawn(level, point, dir,
					MathHelper.func_76131_a(scale, 0.2f, 3f), entityId, false);
			case 12 -> MoonStoneDebris.spawn(level, point, dir,
					MathHelper.func_76131_a(scale, 0.3f, 4f), entityId, true);
			case 13 -> MoonDulledScreenTint.set(scale);
			case 14 -> HoneyMeltFx.spawn(level, point, dir, scale, entityId);
			// Scale is multiplied by 20 and rounded, so 1.5 becomes 30.
			case 15 -> HoneyWaxSkin.mark(level, entityId, Math.round(scale * 20f));
			default -> {
			}
		}
	}

	/** Snaps the entity to the given feet position and facing, without interpolation. */
	private static void snap(ClientWorld level, Vector3d point, Vector3d dir, int entityId) {
		// Nothing is moved when the id is not loaded in this client world.
		Entity entity = level.func_73045_a(entityId);
		if (entity == null)
			return;
		// The yaw comes from atan2(z, x) in degrees minus 90. A direction of (0,0,1) gives 90 - 90
		// = 0.
		float yaw = (float) (MathHelper.func_181159_b(dir.field_72449_c, dir.field_72450_a) * (180f / Math.PI)) - 90f;
		entity.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		// The previous and last-tick positions are set to the same point as the current one, so
		// interpolation between ticks has nothing to blend and the entity jumps rather than
		// slides.
		entity.field_70169_q = point.field_72450_a;
		entity.field_70167_r = point.field_72448_b;
		entity.field_70166_s = point.field_72449_c;
		entity.field_70142_S = point.field_72450_a;
		entity.field_70137_T = point.field_72448_b;
		entity.field_70136_U = point.field_72449_c;
		entity.field_70177_z = yaw;
		entity.field_70126_B = yaw;
		if (entity instanceof LivingEntity living) {
			// Passes zero steps along with the point and yaw, keeping the current pitch.
			living.func_180426_a(point.field_72450_a, point.field_72448_b, point.field_72449_c, yaw, living.field_70125_A, 0, true);
			// The head and body yaw and their previous values are overwritten too, so the model
			// faces the new way at once instead of turning into it.
			living.field_70759_as = yaw;
			living.field_70758_at = yaw;
			living.field_70761_aq = yaw;
			living.field_70760_ar = yaw;
		}
	}

	/** Small clutch of dark-blue chakra smoke in front of both sides of the caster. */
	private static void unleashedChakra(ClientWorld level, Vector3d pos, Vector3d dir, Random r) {
		Vector3d f = WindReleaseCastHelper.safeNormalize(dir, new Vector3d(0, 0, 1));
		// The side axis is the horizontal perpendicular (-z, 0, x) of the forward axis, with
		// (1,0,0) given as the fallback.
		Vector3d s = WindReleaseCastHelper.safeNormalize(new Vector3d(-f.field_72449_c, 0, f.field_72450_a), new Vector3d(1, 0, 0));
		BasicParticleType part = ChakraChargeSmokeParticle.particleFor(ChakraColor.DARK_BLUE);
		// Three puffs stepping forward from each side.
		for (int side = -1; side <= 1; side += 2) {
			// Anchors sit 0.4 to the left and right, and the three puffs land 0.32, 0.70 and 1.08
			// ahead of each anchor.
			Vector3d anchor = pos.func_178787_e(s.func_186678_a(side * 0.4));
			for (int i = 0; i < 3; i++) {
				Vector3d drift = anchor.func_178787_e(f.func_186678_a(0.32 + i * 0.38));
				level.func_195594_a(part,
					drift.field_72450_a + r.nextGaussian() * 0.14, drift.field_72448_b + r.nextGaussian() * 0.14,
					drift.field_72449_c + r.nextGaussian() * 0.14,
					r.nextGaussian() * 0.005, r.nextGaussian() * 0.005, r.nextGaussian() * 0.005);
			}
		}
	}

	/**
	 * Budgeted inward flow of purple chakra from the contact point towards the chest,
	 * with short lifetime caps and reduced scale, plus a few still motes at the chest.
	 */
	private static void armourAbsorb(ClientWorld level, Vector3d origin, Vector3d chestOffset, int entityId, Random r) {
		BasicParticleType chakra = ChakraChargeSmokeParticle.particleFor(ChakraColor.PURPLE);
		Vector3d chest = origin.func_178787_e(chestOffset);
		for (int i = 0; i < 12; i++) {
			// Keys 200..211 are used for this stream and 230..232 for the chest motes. A mote
			// whose budget check fails is skipped, not retried.
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, origin, entityId * 31 + 200 + i))
				continue;
			double u = r.nextDouble();
			// The start point is jittered around the contact point and then pushed up to 35% of
			// the way along the chest offset.
			Vector3d p = origin.func_72441_c(r.nextGaussian() * 0.22, r.nextGaussian() * 0.22, r.nextGaussian() * 0.22)
				.func_178787_e(chestOffset.func_186678_a(u * 0.35));
			// Aim each mote at the chest so it arrives within its lifetime.
			int life = 7 + r.nextInt(3);
			Vector3d dir = SnowChakraArmourAnchor.streamVelocity(chest.func_178788_d(p), life);
			// These settings must be made before the spawn call to reach this particle. They are
			// reset right after it, to no motion, no cap and scale 1, so that later spawns of the
			// same type are not affected.
			ChakraChargeSmokeParticle.setNextMotion(dir);
			ChakraChargeSmokeParticle.setNextLifetimeCap(life);
			ChakraChargeSmokeParticle.setNextScale(0.6F);
			level.func_195594_a(chakra, p.field_72450_a, p.field_72448_b, p.field_72449_c,
				dir.field_72450_a, dir.field_72448_b, dir.field_72449_c);
			ChakraChargeSmokeParticle.setNextMotion(null);
			ChakraChargeSmokeParticle.setNextLifetimeCap(null);
			ChakraChargeSmokeParticle.setNextScale(1F);
		}
		// A few motionless motes at the chest.
		for (int i = 0; i < 3; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, chest, entityId * 31 + 230 + i))
				continue;
			// Zero motion is set explicitly, so these motes stay put at the chest.
			ChakraChargeSmokeParticle.setNextMotion(Vector3d.field_186680_a);
			ChakraChargeSmokeParticle.setNextLifetimeCap(8);
			ChakraChargeSmokeParticle.setNextScale(0.5F);
			level.func_195594_a(chakra, chest.field_72450_a + r.nextGaussian() * 0.05, chest.field_72448_b + r.nextGaussian() * 0.05,
				chest.field_72449_c + r.nextGaussian() * 0.05, 0, 0, 0);
			ChakraChargeSmokeParticle.setNextMotion(null);
			ChakraChargeSmokeParticle.setNextLifetimeCap(null);
			ChakraChargeSmokeParticle.setNextScale(1F);
		}
	}

	/** The breaking burst: a purple and black ring of chakra around the chest. */
	private static void armourBreak(ClientWorld level, Vector3d src, Vector3d dir, int entityId, Random r) {
		// Tell the armour renderer the shell is broken.
		SnowChakraArmourLook.markBroken(level, src);
		BasicParticleType purple = ChakraChargeSmokeParticle.particleFor(ChakraColor.PURPLE);
		BasicParticleType dark = ChakraChargeSmokeParticle.particleFor(ChakraColor.BLACK);
		// The ring has 28 slots. The test i % 3 == 0 makes 10 of them black and 18 purple.
		int n = 28;
		for (int i = 0; i < n; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, src, entityId * 31 + 300 + i))
				continue;
			// Each angle is its slot plus up to half a slot of jitter, which keeps the ring even
			// without perfect spacing.
			double a = (Math.PI * 2 * (i + r.nextDouble() * 0.5)) / n;
			// The horizontal direction is a unit circle with a vertical tilt of up to ±0.175.
			// Particles start 0.3 out and move at 0.32 to 0.44.
			Vector3d out = new Vector3d(Math.cos(a), (r.nextDouble() - 0.5) * 0.35, Math.sin(a));
			Vector3d vel = out.func_186678_a(0.32 + r.nextDouble() * 0.12);
			level.func_195594_a(i % 3 == 0 ? dark : purple,
				src.field_72450_a + out.field_72450_a * 0.3, src.field_72448_b + out.field_72448_b * 0.3,
				src.field_72449_c + out.field_72449_c * 0.3, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	/** Wide gust fan: wind ropes spread over 110 degrees with small air wisps. */
	private static void fanGust(ClientWorld level, Vector3d src, Vector3d dir, float k, int entityId, Random r) {
		Vector3d f = WindReleaseCastHelper.safeNormalize(dir, new Vector3d(0, 0, 1));
		Vector3d s = WindReleaseCastHelper.right(f);
		// The cross product of the side and forward axes gives the frame's up axis, which is used
		// only for scatter across the fan.
		Vector3d u = WindReleaseCastHelper.safeNormalize(s.func_72431_c(f), new Vector3d(0, 1, 0));

		// With k clamped to at least 0.3 by spawn, the count is at least round(7.8) = 8. k = 1
		// gives 26 ropes and k = 2 gives 52.
		int ropes = Math.max(6, Math.round(26 * k));
		for (int i = 0; i < ropes; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, src, entityId * 31 + 100 + i))
				continue;
			// Angles span -55° to +55°. Each rope takes slot i plus up to 0.6 of a slot, and a
			// slot is 110/26 ≈ 4.2° at k = 1.
			double fan = Math.toRadians(-55 + 110 * (i + r.nextDouble() * 0.6) / ropes);
			// Rotates the forward axis toward the side axis by the fan angle, giving a unit vector
			// in the horizontal frame.
			Vector3d out = f.func_186678_a(Math.cos(fan)).func_178787_e(s.func_186678_a(Math.sin(fan)));
			Vector3d side = u.func_186678_a((r.nextDouble() - 0.5) * 0.8 * k);
			Vector3d pos = src.func_178787_e(out.func_186678_a((0.20 + r.nextDouble() * 0.35) * k)).func_178787_e(side);
			Vector3d vel = out.func_186678_a((0.45 + r.nextDouble() * 0.20) * k).func_178787_e(side.func_186678_a(0.05));

			// A rope is never thinner than 0.04, the least width the particle takes.
			level.func_195594_a(WindReleaseCastHelper.randomWindRope(r, 0x40, 0x70, Math.max(0.04f, 0.06f * k), 0.11f * k, 0.7f * k, 1.3f * k, 4, 7, 0, 0, 0),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}

		// k = 0.3 gives round(1.8) = 2 wisps and k = 1 gives 6.
		int wisps = Math.max(2, Math.round(6 * k));
		for (int i = 0; i < wisps; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, src, entityId * 31 + 160 + i))
				continue;
			// Wisps spread within ±45°, narrower than the ropes.
			double fan = Math.toRadians((r.nextDouble() - 0.5) * 90);
			Vector3d out = f.func_186678_a(Math.cos(fan)).func_178787_e(s.func_186678_a(Math.sin(fan)));
			Vector3d pos = src.func_178787_e(out.func_186678_a((0.5 + r.nextDouble() * 0.6) * k))
					.func_178787_e(u.func_186678_a((r.nextDouble() - 0.5) * 0.6 * k));
			Vector3d vel = out.func_186678_a((0.16 + r.nextDouble() * 0.10) * k);
			int alpha = 18 + r.nextInt(18);
			level.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | AIR, (0.24f + r.nextFloat() * 0.26f) * k,
					6 + r.nextInt(4), 0, 0), pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	/** Drill impact: pressure ring, radiating wind ropes, ground-scrape dust and air wisps. */
	private static void drillImpact(ClientWorld level, Vector3d src, Vector3d dir, float k, int entityId, Random r) {
		// The direction falls back to straight down.
		Vector3d down = WindReleaseCastHelper.safeNormalize(dir, new Vector3d(0, -1, 0));
		// A single pressure ring, drifting slowly along the direction at 0.032 per tick.
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, src, entityId * 31 + 200)) {
			level.func_195594_a(WindPressureRingParticle.particle, src.field_72450_a, src.field_72448_b, src.field_72449_c,
					down.field_72450_a * 0.032, down.field_72448_b * 0.032, down.field_72449_c * 0.032);
		}

		// Only the horizontal part of the direction sets the forward axis, so a straight-down
		// direction falls back to +Z.
		Vector3d horiz = new Vector3d(down.field_72450_a, 0, down.field_72449_c);
		Vector3d f = WindReleaseCastHelper.safeNormalize(horiz, new Vector3d(0, 0, 1));
		Vector3d s = WindReleaseCastHelper.right(f);
		// k = 1 gives 14 ropes. k = 0.3 rounds to 4, so the floor of 5 applies.
		int n = Math.max(5, Math.round(14 * k));
		for (int i = 0; i < n; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, src, entityId * 31 + 210 + i))
				continue;
			double a = (Math.PI * 2 * (i + r.nextDouble() * 0.5)) / n;
			// The absolute value of sin keeps each rope in the upper half of the side/up plane,
			// forming an arch over the impact. The result is normalized before use.
			Vector3d out = s.func_186678_a(Math.cos(a)).func_178787_e(new Vector3d(0, 1, 0).func_186678_a(Math.abs(Math.sin(a)))).func_72432_b();
			Vector3d pos = src.func_178787_e(out.func_186678_a(0.35 * k));
			// A small forward push of 0.08 * k is added to the outward speed.
			Vector3d vel = out.func_186678_a((0.22 + r.nextDouble() * 0.12) * k).func_178787_e(f.func_186678_a(0.08 * k));

			// As in fanGust, no thinner than the particle's least width.
			level.func_195594_a(WindReleaseCastHelper.randomWindRope(r, 0x30, 0x58, Math.max(0.04f, 0.05f * k), 0.09f * k, 0.6f * k, 1.1f * k, 5, 8, 0, 0, 0),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}

		// The dust count is 10 + round(8k), so 18 at k = 1.
		for (int i = 0, dustN = 10 + Math.round(8 * k); i < dustN; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, src, entityId * 31 + 260 + i))
				continue;
			// Dust spreads ±0.7π, about ±126° around the forward axis.
			double a = (r.nextDouble() - 0.5) * Math.PI * 1.4;
			Vector3d out = f.func_186678_a(Math.cos(a)).func_178787_e(s.func_186678_a(Math.sin(a)));
			Vector3d vel = out.func_186678_a(0.05 + r.nextDouble() * 0.06).func_72441_c(0, 0.012 + r.nextDouble() * 0.02, 0);
			// Dust spawns 0.35 below the impact point, with a small upward kick.
			level.func_195594_a(WindDustScrapeParticle.particle, src.field_72450_a, src.field_72448_b - 0.35, src.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}

		// k = 1 gives 5 wisps. The floor keeps at least 2.
		for (int i = 0, wispN = Math.max(2, Math.round(5 * k)); i < wispN; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, src, entityId * 31 + 300 + i))
				continue;
			// Offsets fill a box whose vertical part is only upward. Each wisp moves outward at
			// 0.18 of its offset.
			Vector3d out = new Vector3d(r.nextDouble() - 0.5, r.nextDouble() * 0.5, r.nextDouble() - 0.5).func_186678_a(0.6 * k);
			Vector3d vel = out.func_186678_a(0.18);
			int alpha = 16 + r.nextInt(16);
			level.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | AIR, (0.35f + r.nextFloat() * 0.35f) * k, 7 + r.nextInt(4), 0, 0),
					src.field_72450_a + out.field_72450_a, src.field_72448_b + out.field_72448_b, src.field_72449_c + out.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}
}
