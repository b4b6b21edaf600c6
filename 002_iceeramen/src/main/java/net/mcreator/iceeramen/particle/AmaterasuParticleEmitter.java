/*
 * Spawns client-side Amaterasu flame particles. It stages per-particle settings on
 * ChakraChargeSmokeParticle's static setters, makes one addParticle call, then resets those
 * setters. The spawn, spawnTrail and spawnOrbiting entry points differ only in the carrier,
 * lifetime cap and orbit they pass to spawnConfigured. OrbitConfiguration precomputes an orbit
 * from the carrier's anchor position and yaw.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public final class AmaterasuParticleEmitter {
	/**
	 * Multiplier on the clamped caller scale: a scale of 2 stages a visual scale of 3.
	 */
	public static final float JUTSU_SCALE = 1.5F;

	private AmaterasuParticleEmitter() {
	}

	@OnlyIn(Dist.CLIENT)
	public static void spawn(World world, double x, double y, double z, Vector3d velocity, float scale) {
		spawnConfigured(world, null, x, y, z, velocity, scale, null, null);
	}

	@OnlyIn(Dist.CLIENT)
	public static void spawn(World world, Entity target, double x, double y, double z, Vector3d velocity, float scale) {
		spawnConfigured(world, target, x, y, z, velocity, scale, null, null);
	}

	/**
	 * Spawns one flame particle bound to the carrier that orbits around the given center.
	 * If the orbit cannot be built, the particle is spawned without it.
	 */
	@OnlyIn(Dist.CLIENT)
	public static void spawnOrbiting(World world, Entity target, double x, double y, double z, Vector3d velocity, float scale, Vector3d center, double angularVelocity, double verticalVelocity, double radialDrift, double turbulence) {
		OrbitConfiguration orbit = OrbitConfiguration.create(target, x, y, z, center, angularVelocity, verticalVelocity, radialDrift, turbulence);
		spawnConfigured(world, target, x, y, z, velocity, scale, null, orbit);
	}

	@OnlyIn(Dist.CLIENT)
	private static void spawnConfigured(World world, Entity target, double x, double y, double z, Vector3d velocity, float scale, Integer maxOverride, OrbitConfiguration orbit) {
		// Only a client-side world spawns anything; a null world or a server world returns
		// silently.
		if (world == null || !world.field_72995_K)
			return;
		// A missing velocity becomes the zero vector, so a null motion is never staged during the
		// spawn.
		Vector3d safeVelocity = velocity == null ? Vector3d.field_186680_a : velocity;
		// The caller's scale is clamped to 0.05–5 before the 1.5 multiplier: 10 gives 7.5 and 0.01
		// gives 0.075.
		float visualScale = JUTSU_SCALE * MathHelper.func_76131_a(scale, 0.05F, 5.0F);
		try {
			ChakraChargeSmokeParticle.setNextScale(visualScale);
			ChakraChargeSmokeParticle.setNextMotion(safeVelocity);
			ChakraChargeSmokeParticle.setNextInfernoCarrier(target);
			ChakraChargeSmokeParticle.setNextLifetimeCap(maxOverride);
			// Cleared before the optional set, so no vortex is staged when the orbit is null,
			// there is no carrier, or the carrier is in another world.
			ChakraChargeSmokeParticle.clearNextVortex();
			if (orbit != null && target != null && target.field_70170_p == world) {
				ChakraChargeSmokeParticle.setNextVortex(target, orbit.centerOffsetX, orbit.centerOffsetY, orbit.centerOffsetZ, orbit.radius,
						orbit.angle, orbit.verticalOffset, orbit.angularVelocity, orbit.verticalVelocity, orbit.radialDrift, orbit.turbulence);
			}
			world.func_195594_a(AmaterasuFlameParticle.particle, x, y, z, 0.0, 0.0, 0.0);
		} finally {
			// Runs even if addParticle throws. It returns every staged value to neutral: scale 1,
			// no motion, carrier or lifetime cap, and no vortex.
			ChakraChargeSmokeParticle.setNextScale(1.0F);
			ChakraChargeSmokeParticle.setNextMotion(null);
			ChakraChargeSmokeParticle.setNextInfernoCarrier(null);
			ChakraChargeSmokeParticle.setNextLifetimeCap(null);
			ChakraChargeSmokeParticle.clearNextVortex();
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static void spawnTrail(World world, double x, double y, double z, Vector3d velocity, float scale, int maxAge) {
		// The trail lifetime cap is clamped to 1–40 ticks, so 100 becomes 40 and 0 becomes 1.
		spawnConfigured(world, null, x, y, z, velocity, scale, MathHelper.func_76125_a(maxAge, 1, 40), null);
	}

	/**
	 * Tries three sources in turn. First, the carrier's own anchor, if it implements
	 * ParticleTranslationAnchor and that anchor is finite. Next, its position if finite. Otherwise
	 * it returns null, as it does for a null carrier.
	 */
	private static Vector3d translationAnchor(Entity target) {
		if (target instanceof ParticleTranslationAnchor) {
			Vector3d anchor = ((ParticleTranslationAnchor) target).getParticleTranslationAnchor();
			if (isFinite(anchor))
				return anchor;
		}
		Vector3d position = target == null ? null : target.func_213303_ch();
		return isFinite(position) ? position : null;
	}

	private static boolean isFinite(Vector3d vector) {
		return vector != null
				&& Double.isFinite(vector.field_72450_a)
				&& Double.isFinite(vector.field_72448_b)
				&& Double.isFinite(vector.field_72449_c);
	}

	/**
	 * Orbit parameters for a carrier-bound particle. The orbit center is stored
	 * as an offset from the carrier's anchor, rotated into the carrier's body-yaw frame.
	 */
	private static final class OrbitConfiguration {
		private final double centerOffsetX;
		private final double centerOffsetY;
		private final double centerOffsetZ;
		private final double radius;
		private final double angle;
		private final double verticalOffset;
		private final double angularVelocity;
		private final double verticalVelocity;
		private final double radialDrift;
		private final double turbulence;

		private OrbitConfiguration(double centerOffsetX, double centerOffsetY,
				double centerOffsetZ, double radius, double angle,
				double verticalOffset, double angularVelocity,
				double verticalVelocity, double radialDrift,
				double turbulence) {
			this.centerOffsetX = centerOffsetX;
			this.centerOffsetY = centerOffsetY;
			this.centerOffsetZ = centerOffsetZ;
			this.radius = radius;
			this.angle = angle;
			this.verticalOffset = verticalOffset;
			this.angularVelocity = angularVelocity;
			this.verticalVelocity = verticalVelocity;
			this.radialDrift = radialDrift;
			this.turbulence = turbulence;
		}

		/**
		 * Returns null, so the particle spawns without an orbit, in any of these cases: the
		 * carrier has no finite anchor, any input is non-finite, turbulence is negative, the start
		 * point sits on the center's vertical axis, or the yaw is non-finite.
		 */
		private static OrbitConfiguration create(Entity target, double x, double y, double z, Vector3d center, double angularVelocity,
				double verticalVelocity, double radialDrift, double turbulence) {
			Vector3d anchor = translationAnchor(target);
			if (anchor == null || !isFinite(center)
					|| !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
					|| !Double.isFinite(angularVelocity) || !Double.isFinite(verticalVelocity) || !Double.isFinite(radialDrift) || !Double.isFinite(turbulence) || turbulence < 0.0)
				return null;
			// Radius and start angle are measured horizontally from the center: dx 3 and dz 4 give
			// radius 5 and angle atan2(4, 3), about 0.93 radians.
			double dx = x - center.field_72450_a;
			double dz = z - center.field_72449_c;
			double radius = Math.sqrt(dx * dx + dz * dz);
			// Living carriers use the body yaw; other entities use their plain yaw.
			float yaw = target instanceof LivingEntity
					? ((LivingEntity) target).field_70761_aq
					: target.field_70177_z;
			if (!Double.isFinite(radius) || radius <= 0.0 || !Float.isFinite(yaw))
				return null;
			// The world-space center offset is rotated by yaw minus 180 degrees into the carrier's
			// frame. At yaw 180 it is unchanged. At yaw 270 (cos 0, sin 1) an offset (wx, wz)
			// becomes (wz, -wx).
			double radians = Math.toRadians(yaw - 180.0F);
			double cosine = Math.cos(radians);
			double sine = Math.sin(radians);
			double worldCenterOffsetX = center.field_72450_a - anchor.field_72450_a;
			double worldCenterOffsetZ = center.field_72449_c - anchor.field_72449_c;
			double centerOffsetX = worldCenterOffsetX * cosine + worldCenterOffsetZ * sine;
			double centerOffsetZ = -worldCenterOffsetX * sine + worldCenterOffsetZ * cosine;
			// Vertical values are not rotated: the center's height above the anchor, and the start
			// point's height above the center.
			return new OrbitConfiguration(centerOffsetX, center.field_72448_b - anchor.field_72448_b, centerOffsetZ, radius, Math.atan2(dz, dx), y - center.field_72448_b, angularVelocity, verticalVelocity, radialDrift, turbulence);
		}
	}
}
