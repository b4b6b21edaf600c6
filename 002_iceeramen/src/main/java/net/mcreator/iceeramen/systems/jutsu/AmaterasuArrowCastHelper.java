/*
 * Spawns an arrow projectile and the lingering damage field it leaves, and runs both each tick.
 * Every cast passes validateServerCast first; configureProjectile then sets owner, damage,
 * knockback and the DISALLOWED pickup status before the arrow is added to the world. In
 * tickProjectile the arrow draws a swept trail while field_72995_K is set and ends after
 * MAX_LIFE_TICKS while it is clear. On impact, applyImpact deals one radial hit and spawns an
 * AmaterasuFieldEntity, and tickField pulses that field's damage until FIELD_LIFE_TICKS or until
 * its owner is no longer found.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.particle.AmaterasuParticleEmitter;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class AmaterasuArrowCastHelper {
	public static final float PROJECTILE_SPEED = 4.0F;
	/**
	 * Zero, so the Susanoo arrow itself carries no arrow damage; its harm comes from the radial
	 * hit in applyImpact and the field pulses.
	 */
	public static final double PROJECTILE_DAMAGE = 0.0D;
	public static final int PROJECTILE_KNOCKBACK = 0;
	/**
	 * Compared against the projectile's field_70173_aa in tickProjectile, only while field_72995_K
	 * is clear.
	 */
	public static final int MAX_LIFE_TICKS = 40;
	/**
	 * Used as both radius arguments of applyGroundFieldDamage for the impact and each pulse, and
	 * as the full radius of the field particles.
	 */
	public static final double DAMAGE_RADIUS = 8.0D;
	public static final float IMPACT_DAMAGE = 20.0F;
	public static final int FIELD_LIFE_TICKS = 100;
	/**
	 * With FIELD_LIFE_TICKS of 100, pulses land at ticks 20, 40, 60, 80 and 100, because the pulse
	 * runs before the age check: five pulses of FIELD_DAMAGE, 20 in total.
	 */
	public static final int FIELD_PULSE_INTERVAL_TICKS = 20;
	public static final float FIELD_DAMAGE = 4.0F;

	private AmaterasuArrowCastHelper() {
	}

	/**
	 * The speed passed in is doubled (4 becomes 8), inaccuracy is fixed at 0, and the start point
	 * sits 0.1 below the caster's func_226280_cw_ value.
	 */
	public static AmaterasuProjectiles.AmaterasuArrowProjectile spawnFromLook(World world, LivingEntity caster, float speed, double damage, int knockback) {
		validateServerCast(world, caster);
		return spawn(world, caster, caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_(),
				caster.func_70040_Z(), speed * 2.0F, damage, knockback, 0.0F);
	}

	/**
	 * Uses the fixed PROJECTILE_ constants, not caller values, and sets the visual profile before
	 * the entity is added to the world.
	 */
	public static AmaterasuProjectiles.AmaterasuArrowProjectile spawnSusanooWeaponArrow(ServerWorld world,
			LivingEntity owner, Vector3d origin, Vector3d direction, int color, double visualScale, long visualSeed) {
		if (origin == null || direction == null)
			throw new IllegalArgumentException("Bow of Susanoo requires a muzzle and target direction.");
		validateServerCast(world, owner);
		// owner.func_70040_Z() is passed as the fallback for a direction that safeNormalize cannot
		// use.
		Vector3d motion = LightningBallCastHelper.safeNormalize(direction, owner.func_70040_Z());
		AmaterasuProjectiles.AmaterasuArrowProjectile projectile = new AmaterasuProjectiles.AmaterasuArrowProjectile(
				AmaterasuProjectiles.AMATERASU_ARROW, world);
		configureProjectile(projectile, owner, PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK);
		projectile.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		projectile.func_70186_c(motion.field_72450_a, motion.field_72448_b, motion.field_72449_c,
				PROJECTILE_SPEED, 0.0F);
		projectile.setVisualProfile(color, visualScale, visualSeed);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static AmaterasuProjectiles.AmaterasuArrowProjectile spawn(World world, Entity owner, double x, double y,
			double z, Vector3d direction, float speed, double damage, int knockback, float inaccuracy) {
		validateServerCast(world, owner);
		Vector3d motion = LightningBallCastHelper.safeNormalize(direction, owner.func_70040_Z());
		AmaterasuProjectiles.AmaterasuArrowProjectile projectile = new AmaterasuProjectiles.AmaterasuArrowProjectile(
				AmaterasuProjectiles.AMATERASU_ARROW, world);
		configureProjectile(projectile, owner, damage, knockback);
		projectile.func_70107_b(x, y, z);
		projectile.func_70186_c(motion.field_72450_a, motion.field_72448_b, motion.field_72449_c, speed,
				inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Throws on a null projectile.
	 */
	public static void configureProjectile(AmaterasuProjectiles.AmaterasuArrowProjectile projectile, Entity owner,
			double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Amaterasu Arrow projectile cannot be null.");
		projectile.func_212361_a(owner);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Returns silently for a null projectile, a null world, a set field_72995_K flag or no live
	 * owner. A world that is not a ServerWorld calls func_70106_y on the projectile without
	 * dealing damage.
	 */
	public static void applyImpact(AmaterasuProjectiles.AmaterasuArrowProjectile projectile, double x, double y, double z) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;
		if (!(projectile.field_70170_p instanceof ServerWorld)) { projectile.func_70106_y(); return; }
		ServerWorld world = (ServerWorld) projectile.field_70170_p;
		Vector3d center = new Vector3d(x, y, z);
		DamageSource source = ElementalJutsuDamage.forRequirement(
				"susanoo_weapon_stage_4", owner);
		JutsuRadialCombat.applyGroundFieldDamage(world, owner, center, DAMAGE_RADIUS, DAMAGE_RADIUS,
				source, IMPACT_DAMAGE, 0.0D, 0.0D);
		// The lingering field needs a LivingEntity owner, so other owners get only the single
		// impact hit.
		if (owner instanceof LivingEntity)
			spawnField(world, (LivingEntity) owner, center, projectile.getVisualSeed());
		// The visual seed is cast to int, so only its low 32 bits reach the camera shake.
		JutsuCameraShake.send(world, center, 32.0D, 0.9F, 10, (int) projectile.getVisualSeed());
		spawnImpactParticles(world, x, y, z);
		projectile.func_70106_y();
	}

	public static boolean isValidHostileTarget(Entity owner, LivingEntity candidate) {
		return JutsuRadialCombat.canAffectHostileTarget(owner, candidate);
	}

	/**
	 * Gravity flag and pickup status are set again on every tick, not only at spawn.
	 */
	public static void tickProjectile(AmaterasuProjectiles.AmaterasuArrowProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// When field_72995_K is clear and no live owner is found, this returns before the age
		// check.
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		spawnSweptTrail(projectile);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	public static void tickField(AmaterasuProjectiles.AmaterasuFieldEntity field) {
		if (field == null || field.field_70170_p == null)
			return;
		if (field.field_70170_p.field_72995_K) {
			spawnFieldParticles(field);
			return;
		}
		// From here on tickField runs only where field_72995_K is clear.
		if (!(field.field_70170_p instanceof ServerWorld)) { field.func_70106_y(); return; }
		ServerWorld world = (ServerWorld) field.field_70170_p;
		LivingEntity owner = JutsuOwnerLifecycle.findLiveLivingOwner(world, field.getOwnerUuid());
		if (owner == null) { field.func_70106_y(); return; }
		// The field_70173_aa > 0 test skips tick 0, so the first pulse comes one full interval
		// after spawn.
		if (field.field_70173_aa > 0 && field.field_70173_aa % FIELD_PULSE_INTERVAL_TICKS == 0) {
			DamageSource source = ElementalJutsuDamage.forRequirement(
					"susanoo_weapon_stage_4", owner);
			JutsuRadialCombat.applyGroundFieldDamage(world, owner, field.func_213303_ch(), DAMAGE_RADIUS,
					DAMAGE_RADIUS, source, FIELD_DAMAGE, 0.0D, 0.0D);
		}
		if (field.field_70173_aa >= FIELD_LIFE_TICKS) field.func_70106_y();
	}

	private static void spawnField(ServerWorld world, LivingEntity owner, Vector3d center, long seed) {
		AmaterasuProjectiles.AmaterasuFieldEntity field = new AmaterasuProjectiles.AmaterasuFieldEntity(
				AmaterasuProjectiles.AMATERASU_FIELD, world);
		field.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		field.configure(owner, seed);
		world.func_217376_c(field);
	}

	/**
	 * Lerps from the previous to the current position so fast arrows leave a continuous line. A
	 * 4-block move gives ceil(4 / 0.2) = 20 steps, so 21 points and 63 particles.
	 */
	private static void spawnSweptTrail(AmaterasuProjectiles.AmaterasuArrowProjectile projectile) {
		if (!projectile.field_70170_p.field_72995_K)
			return;
		Vector3d end = projectile.func_213303_ch();
		Vector3d start = new Vector3d(projectile.field_70169_q, projectile.field_70167_r, projectile.field_70166_s);
		Vector3d delta = end.func_178788_d(start);
		// Clamped to 1..48, which keeps a zero-length move drawable and caps a long one at 49
		// points.
		int steps = Math.max(1, Math.min(48, (int) Math.ceil(delta.func_72433_c() / 0.2D)));
		// A visual scale of 4 gives 0.16 * 2 = 0.32; scales below 1 count as 1, and the result
		// never exceeds 2.4.
		double spread = Math.min(2.4D, 0.16D * Math.sqrt(Math.max(1.0F, projectile.getVisualScale())));
		for (int i = 0; i <= steps; i++) {
			Vector3d point = start.func_178787_e(delta.func_186678_a((double) i / steps));
			for (int j = 0; j < 3; j++) {
				double x = (projectile.field_70170_p.field_73012_v.nextDouble() - 0.5D) * spread;
				double y = (projectile.field_70170_p.field_73012_v.nextDouble() - 0.5D) * spread;
				double z = (projectile.field_70170_p.field_73012_v.nextDouble() - 0.5D) * spread;
				AmaterasuParticleEmitter.spawn(projectile.field_70170_p, point.field_72450_a + x,
						point.field_72448_b + y, point.field_72449_c + z,
						new Vector3d(-delta.field_72450_a * 0.025D, 0.015D, -delta.field_72449_c * 0.025D),
						Math.min(3.0F, Math.max(1.0F, (float) Math.sqrt(projectile.getVisualScale()))));
			}
		}
	}

	private static void spawnFieldParticles(AmaterasuProjectiles.AmaterasuFieldEntity field) {
		// growth rises from 0 to 1 over the first 24 ticks, so the radius grows from 1.44 to 8. At
		// tick 12 growth is 0.5 and the radius is 8 * 0.59 = 4.72.
		double growth = Math.min(1.0D, field.field_70173_aa / 24.0D);
		double radius = DAMAGE_RADIUS * (0.18D + 0.82D * growth);
		for (int i = 0; i < 36; i++) {
			double angle = field.field_70170_p.field_73012_v.nextDouble() * Math.PI * 2.0D;
			// Taking the square root of a uniform value spreads the points evenly over the disc's
			// area instead of bunching them at the centre.
			double distance = Math.sqrt(field.field_70170_p.field_73012_v.nextDouble()) * radius;
			double height = field.field_70170_p.field_73012_v.nextDouble() * (1.5D + growth * 5.0D);
			double x = field.func_226277_ct_() + Math.cos(angle) * distance;
			double z = field.func_226281_cx_() + Math.sin(angle) * distance;
			AmaterasuParticleEmitter.spawn(field.field_70170_p, x, field.func_226278_cu_() + height, z,
					new Vector3d(Math.cos(angle) * 0.025D, 0.05D + growth * 0.025D, Math.sin(angle) * 0.025D),
					1.0F + (float) growth * 0.75F);
		}
	}

	private static void spawnImpactParticles(World world, double x, double y, double z) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		// Returns early outside a ServerWorld. The burst is sent with a random seed and a 96-block
		// reach.
		JutsuVisualBurstNetwork.send(serverWorld, 33,
				new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 8.0F, 3,
				serverWorld.field_73012_v.nextInt(), 96.0D);
		// Pitch is randomised between 0.62 and 0.74.
		serverWorld.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.9F,
				0.62F + serverWorld.field_73012_v.nextFloat() * 0.12F);
	}

	/**
	 * The entity type is checked first, so a missing AMATERASU_ARROW fails with
	 * IllegalStateException even when world or owner is also bad. A null world, a null owner or a
	 * set field_72995_K flag throws IllegalArgumentException.
	 */
	private static void validateServerCast(World world, Entity owner) {
		if (AmaterasuProjectiles.AMATERASU_ARROW == null)
			throw new IllegalStateException("Amaterasu Arrow projectile entity type is not registered.");
		if (world == null || owner == null || world.field_72995_K)
			throw new IllegalArgumentException("Amaterasu Arrow casts require a server world and owner.");
	}
}
