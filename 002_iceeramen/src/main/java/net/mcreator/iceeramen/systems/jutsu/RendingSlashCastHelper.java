/*
 * Spawns Rending Slash projectiles on the server and keeps them up each tick. castNpc checks the
 * caster and target, then aims through spawnAtTarget with the NPC constants; spawnFromLook fires
 * along the caster's look vector instead. Both spawn paths validate the world and entity type
 * first, mark the projectile as a jutsu cast and apply configureProjectile. tickProjectile
 * reapplies settings, emits particles and removes the projectile after MAX_LIFE_TICKS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.particle.DeathWolfParticlesParticle;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class RendingSlashCastHelper {
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	/**
	 * Passed as the inaccuracy of NPC shots; spawnFromLook passes 0.
	 */
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * Age in ticks at which tickProjectile removes the projectile on the server.
	 */
	public static final int MAX_LIFE_TICKS = 100;

	private RendingSlashCastHelper() {
	}

	/**
	 * Returns false with no side effects when canCast fails. Otherwise it spawns the projectile
	 * and plays a sound pitched 0.74 plus up to 0.16.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187737_v,
				SoundCategory.PLAYERS, 0.78F, 0.74F + caster.func_70681_au().nextFloat() * 0.16F);
		return true;
	}

	public static RendingSlashProjectiles.RendingSlashProjectile spawnFromLook(World world, LivingEntity caster, Random random, float power, double damage,
			int knockback) {
		validateServerCast(world, caster);
		RendingSlashProjectiles.RendingSlashProjectile projectile =
				new RendingSlashProjectiles.RendingSlashProjectile(RendingSlashProjectiles.RENDING_SLASH, caster, world);
		projectile.setJutsuCastSource(true);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c,
				power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS,
				0.78F, 1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	public static RendingSlashProjectiles.RendingSlashProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target, float speed, double damage,
			int knockback, float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("Rending Slash target casts require a target.");
		RendingSlashProjectiles.RendingSlashProjectile projectile =
				new RendingSlashProjectiles.RendingSlashProjectile(RendingSlashProjectiles.RENDING_SLASH, caster, world);
		projectile.setJutsuCastSource(true);
		configureProjectile(projectile, damage, knockback);
		// Aims 1.1 below the target's y plus func_70047_e, and raises the vertical component by
		// 0.2 of the horizontal distance. For example, dx=3 and dz=4 give distance 5, which adds
		// 1.0.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ,
				speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Throws on null. Otherwise it sets damage and knockback from the arguments, forbids pickup
	 * and applies fixed flags through func_174810_b, func_70243_d and func_189654_d.
	 */
	public static void configureProjectile(RendingSlashProjectiles.RendingSlashProjectile projectile, double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Rending Slash projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	public static void tickProjectile(RendingSlashProjectiles.RendingSlashProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		// Reapplies these two settings on every call, so they hold even if changed after spawning.
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		JutsuClientParticleTrail.spawn(projectile, DeathWolfParticlesParticle.particle, 3, 0.1D, 0.08D);
		// Removal happens only on the server; the particle trail above is spawned on every call,
		// whatever the age.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		// The type check comes first, so an unregistered type raises IllegalStateException even
		// when the world and caster are valid.
		if (RendingSlashProjectiles.RENDING_SLASH == null)
			throw new IllegalStateException("Rending Slash projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Rending Slash casts require a server world and caster.");
	}

	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		// With these checks castNpc returns false instead of reaching spawnAtTarget's exception
		// for a null target or a client world.
		return caster != null && target != null && caster != target && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S()
				&& target.func_70089_S() && !target.func_175149_v();
	}
}
