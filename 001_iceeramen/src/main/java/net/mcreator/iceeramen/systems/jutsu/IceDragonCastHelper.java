/*
 * Spawns and configures ice dragon arrow-type projectiles and applies their impact effects on the
 * server. A cast either follows the caster's look or arcs toward a target, and both paths go
 * through configureProjectile, which makes the projectile silent, gravity-free and unpickable. An
 * impact on an entity or a block finds live entities in a cube around the point, extinguishes them
 * and slows the living ones; entity impacts also deal ice damage. Each impact then sends a
 * particle burst. tickProjectile keeps gravity off, draws a trail and removes the projectile after
 * 120 ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.particle.IceParticleParticle;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class IceDragonCastHelper {
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 5;
	public static final float NPC_INACCURACY = 12.0F;
	public static final double ENTITY_IMPACT_RADIUS = 4.0D;
	public static final double BLOCK_IMPACT_RADIUS = 5.0D;
	public static final float ENTITY_IMPACT_DAMAGE = 10.0F;
	public static final int ENTITY_SLOWNESS_TICKS = 160;
	public static final int ENTITY_SLOWNESS_AMPLIFIER = 5;
	public static final int BLOCK_SLOWNESS_TICKS = 200;
	public static final int BLOCK_SLOWNESS_AMPLIFIER = 3;
	public static final int MAX_LIFE_TICKS = 120;

	private IceDragonCastHelper() {
	}

	/**
	 * Returns false instead of throwing when canCast fails. Only on success does it spawn the
	 * projectile at speed 2 with 12 spread and play a sound with a slightly random pitch.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
				0.74F + caster.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	/**
	 * Shoots along the caster's look vector at twice the given velocity with no spread. Sound
	 * pitch rises with velocity; for example, velocity 1 gives a pitch above about 1.17 and up to
	 * 1.5.
	 */
	public static IceDragonProjectiles.IceDragonProjectile spawnFromLook(World world, LivingEntity caster, Random random, float velocity, double damage, int knockbackStrength) {
		validateServerCast(world, caster);
		IceDragonProjectiles.IceDragonProjectile projectile = new IceDragonProjectiles.IceDragonProjectile(IceDragonProjectiles.ICE_DRAGON, caster, world);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, velocity * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockbackStrength);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
				(1.0F / (random.nextFloat() * 0.5F + 1.0F)) + velocity / 2.0F);
		return projectile;
	}

	/**
	 * Throws on a missing target rather than returning false as castNpc does. Aims 1.1 below the
	 * target's eye height and adds 20% of the horizontal distance to the vertical component to arc
	 * the shot. For example, a target 10 blocks away adds 2 to that component.
	 */
	public static IceDragonProjectiles.IceDragonProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target, float velocity, double damage, int knockbackStrength, float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("Ice Dragon target casts require a target.");
		IceDragonProjectiles.IceDragonProjectile projectile = new IceDragonProjectiles.IceDragonProjectile(IceDragonProjectiles.ICE_DRAGON, caster, world);
		configureProjectile(projectile, damage, knockbackStrength);
		double y = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double dx = target.func_226277_ct_() - caster.func_226277_ct_();
		double dz = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(dx, y - projectile.func_226278_cu_() + MathHelper.func_76133_a(dx * dx + dz * dz) * 0.2D, dz, velocity, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Gravity is turned off here and again on every tick in tickProjectile.
	 */
	public static void configureProjectile(IceDragonProjectiles.IceDragonProjectile projectile, double damage, int knockbackStrength) {
		if (projectile == null)
			throw new IllegalArgumentException("Ice Dragon projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockbackStrength);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Does nothing unless the caster is still a live owner. The search is a cube of half-width 4,
	 * so its corners reach past a radius of 4. Every live entity found except the owner is
	 * extinguished; living ones also take 10 ice damage and 160 ticks of slowness at amplifier 5.
	 */
	public static void applyEntityImpact(World world, double x, double y, double z, Entity directHit, Entity caster) {
		if (world == null || world.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveOwner(world, caster);
		if (owner == null)
			return;
		AxisAlignedBB area = new AxisAlignedBB(x - ENTITY_IMPACT_RADIUS, y - ENTITY_IMPACT_RADIUS, z - ENTITY_IMPACT_RADIUS, x + ENTITY_IMPACT_RADIUS, y + ENTITY_IMPACT_RADIUS,
				z + ENTITY_IMPACT_RADIUS);
		for (Entity target : world.func_175647_a(Entity.class, area, entity -> entity != null && entity.func_70089_S() && entity != owner)) {
			target.func_70066_B();
			if (target instanceof LivingEntity livingTarget) {
				target.func_70097_a(ElementalJutsuDamage.ice(owner), ENTITY_IMPACT_DAMAGE);
				StatusController.applyMovementSlow(livingTarget, ENTITY_SLOWNESS_TICKS, ENTITY_SLOWNESS_AMPLIFIER, "ice_dragon_entity_impact");
			}
		}
		// The directly hit entity is extinguished even if it lies outside the cube or was excluded
		// as not alive.
		if (directHit != null)
			directHit.func_70066_B();
		spawnImpactParticles(world, x, y, z, 180, ENTITY_IMPACT_RADIUS);
	}

	/**
	 * Uses the same cube search with half-width 5 but deals no damage, applying only a longer,
	 * weaker slow. The particle burst uses 60% of the radius, which is 3.
	 */
	public static void applyBlockImpact(World world, double x, double y, double z, Entity caster) {
		if (world == null || world.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveOwner(world, caster);
		if (owner == null)
			return;
		AxisAlignedBB area = new AxisAlignedBB(x - BLOCK_IMPACT_RADIUS, y - BLOCK_IMPACT_RADIUS, z - BLOCK_IMPACT_RADIUS, x + BLOCK_IMPACT_RADIUS, y + BLOCK_IMPACT_RADIUS,
				z + BLOCK_IMPACT_RADIUS);
		for (Entity target : world.func_175647_a(Entity.class, area, entity -> entity != null && entity.func_70089_S() && entity != owner)) {
			target.func_70066_B();
			if (target instanceof LivingEntity livingTarget)
				StatusController.applyMovementSlow(livingTarget, BLOCK_SLOWNESS_TICKS, BLOCK_SLOWNESS_AMPLIFIER, "ice_dragon_block_impact");
		}
		spawnImpactParticles(world, x, y, z, 140, BLOCK_IMPACT_RADIUS * 0.6D);
	}

	/**
	 * On the server, a projectile whose owner is no longer live skips the trail and the age check,
	 * while clients still draw the trail. Removal at 120 ticks happens on the server only.
	 */
	public static void tickProjectile(IceDragonProjectiles.IceDragonProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, IceParticleParticle.particle, 6, 0.34D, 0.06D);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	/**
	 * Clamps the burst scale to the range 0.05 to 16. The seed mixes a random int with the
	 * particle count.
	 */
	private static void spawnImpactParticles(World world, double x, double y, double z, int count, double radius) {
		if (!(world instanceof ServerWorld serverWorld))
			return;
		float scale = (float) Math.max(0.05D, Math.min(16.0D, radius));
		JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 21,
				serverWorld.field_73012_v.nextInt() ^ count, 96.0D);
	}

	/**
	 * Throws IllegalStateException when the entity type is unset, and IllegalArgumentException for
	 * a client world or missing inputs.
	 */
	private static void validateServerCast(World world, LivingEntity caster) {
		if (IceDragonProjectiles.ICE_DRAGON == null)
			throw new IllegalStateException("Ice Dragon projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Ice Dragon casts require a server world and caster.");
	}

	/**
	 * Rejects self-targeting, client worlds, dead entities and spectator targets.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
				&& !target.func_175149_v();
	}
}
