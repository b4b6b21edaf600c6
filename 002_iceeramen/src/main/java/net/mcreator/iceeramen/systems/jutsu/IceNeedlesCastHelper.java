/*
 * Launches ice needle projectiles and applies their on-hit slow. castNpc gates on canCast, then
 * spawnAtTarget aims at the target; spawnFromLook fires along the caster's view. Both spawn paths
 * validate the server world and go through configureProjectile. The projectile's own hit handling
 * calls applyHit with whether its damage landed, and tickProjectile draws the trail and enforces
 * the lifetime each tick.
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class IceNeedlesCastHelper {

	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	/**
	 * Zero knockback, so NPC needle shots deal damage without pushing the target.
	 */
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	public static final float NPC_INACCURACY = 12.0F;
	public static final int SLOWNESS_TICKS = 200;
	public static final int SLOWNESS_AMPLIFIER = 3;
	/**
	 * Needles live 100 ticks, which is 5 seconds at 20 ticks per second, before tickProjectile
	 * removes them on the server.
	 */
	public static final int MAX_LIFE_TICKS = 100;

	private IceNeedlesCastHelper() {}

	/**
	 * Returns false and spawns nothing when canCast fails. The sound pitch ranges from 1.32 to
	 * just under 1.50, higher and quieter than the dragon cast.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
				NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(),
				caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.78F,
				1.32F + caster.func_70681_au().nextFloat() * 0.18F);
		return true;
	}

	/**
	 * Throws through validateServerCast on a client world or a null caster. It fires along the
	 * look vector at power * 2 with no spread; with power 1 the pitch works out to about 1.17 to
	 * 1.5.
	 */
	public static IceNeedlesProjectiles.IceNeedlesProjectile spawnFromLook(World world, LivingEntity caster, Random random,
			float power, double damage, int knockback) {
		validateServerCast(world, caster);
		IceNeedlesProjectiles.IceNeedlesProjectile projectile = new IceNeedlesProjectiles.IceNeedlesProjectile(
				IceNeedlesProjectiles.ICE_NEEDLES, caster, world);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
				caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
				caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.85F,
				1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	/**
	 * Aims 1.1 blocks below eye level and adds 0.2 blocks of lift per block of horizontal
	 * distance; a target 10 blocks away gets 2.0 blocks of extra lift.
	 */
	public static IceNeedlesProjectiles.IceNeedlesProjectile spawnAtTarget(World world, LivingEntity caster,
			LivingEntity target, float speed, double damage, int knockback, float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("Ice Needles target casts require a target.");
		IceNeedlesProjectiles.IceNeedlesProjectile projectile = new IceNeedlesProjectiles.IceNeedlesProjectile(
				IceNeedlesProjectiles.ICE_NEEDLES, caster, world);
		configureProjectile(projectile, damage, knockback);
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(deltaX,
				targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
				deltaZ, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Rejects null, then makes the needle silent, non-critical, gravity-free and impossible to
	 * pick up, with the given damage and knockback.
	 */
	public static void configureProjectile(IceNeedlesProjectiles.IceNeedlesProjectile projectile, double damage,
			int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Ice Needles projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Passes false, so this overload never applies the slow.
	 */
	public static void applyHit(Entity target) {
		applyHit(target, false);
	}

	/**
	 * The slow is applied only when the needle's own damage landed on a living target in a server
	 * world; a blocked or zero-damage hit leaves the target unchanged.
	 */
	public static void applyHit(Entity target, boolean directDamageLanded) {
		if (directDamageLanded && target instanceof LivingEntity && target.field_70170_p != null
				&& !target.field_70170_p.field_72995_K) {
			StatusController.applyMovementSlow((LivingEntity) target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, "ice_needles");
		}
	}

	/**
	 * Unlike the dragon tick, this runs no owner check, so a needle keeps flying and aging after
	 * its owner is gone. It spawns one trail particle per call.
	 */
	public static void tickProjectile(IceNeedlesProjectiles.IceNeedlesProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, IceParticleParticle.particle, 1, 0.18D, 0.04D);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		if (IceNeedlesProjectiles.ICE_NEEDLES == null)
			throw new IllegalStateException("Ice Needles projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Ice Needles casts require a server world and caster.");
	}

	/**
	 * Rejects null or identical entities, client worlds, dead caster or target, and spectator
	 * targets; no party or village checks take part.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target && caster.field_70170_p != null
				&& !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
				&& !target.func_175149_v();
	}
}
