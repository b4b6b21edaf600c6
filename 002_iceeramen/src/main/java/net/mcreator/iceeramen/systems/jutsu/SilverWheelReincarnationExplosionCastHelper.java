/*
 * Spawns this jutsu's projectile on the server and keeps it in shape while it flies. NPC casts go
 * through castNpc, which checks canCast and returns false rather than throwing, then aims with
 * spawnAtTarget using the NPC_ constants and plays a sound. spawnFromLook instead fires along the
 * caster's func_70676_i(1.0F) vector. Both spawn methods call validateServerCast first and
 * configureProjectile before adding the entity to the world. tickProjectile, called from the
 * projectile's own tick, reapplies the same flags, spawns a particle trail and ends the projectile
 * once it reaches MAX_LIFE_TICKS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class SilverWheelReincarnationExplosionCastHelper {
	public static final float NPC_PROJECTILE_SPEED = 4.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 10.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 10;
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * Lifetime in ticks, checked by tickProjectile only where field_72995_K is false: 20 ticks,
	 * one second at the normal tick rate.
	 */
	public static final int MAX_LIFE_TICKS = 20;

	private SilverWheelReincarnationExplosionCastHelper() {
	}

	/**
	 * Returns false with no side effects when canCast rejects the pair; on success the projectile
	 * is already in the world when the sound plays.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
		 NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		// Volume is 0.9, and the pitch is 0.68 plus up to 0.12, so it falls from 0.68 to just
		// under 0.80.
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(),
		 caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
		 0.68F + caster.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	public static SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile spawnFromLook(
	 World world, LivingEntity caster, Random random, float power, double damage, int knockback) {
		validateServerCast(world, caster);
		SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile projectile =
		 new SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile(
		 SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION, caster, world);
		// Speed is power doubled with zero inaccuracy, so power 1.5 gives speed 3.0 along the look
		// vector.
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
		 caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		// random.nextFloat() lies in 0 to 1, so the first term runs from 1 down to about 0.67;
		// with power 1.0 the pitch is about 1.17 to 1.5.
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
		 caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
		 1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	public static SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile spawnAtTarget(
	 World world, LivingEntity caster, LivingEntity target, float speed, double damage, int knockback,
	 float inaccuracy) {
		validateServerCast(world, caster);
		// Unlike castNpc, a null target throws here, after the server check has passed.
		if (target == null)
			throw new IllegalArgumentException("Silver Wheel Reincarnation Explosion target casts require a target.");
		SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile projectile =
		 new SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile(
		 SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION, caster, world);
		configureProjectile(projectile, damage, knockback);
		// The aim height is 1.1 below func_226278_cu_ plus func_70047_e; for example 64.0 + 1.62 -
		// 1.1 gives 64.52.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		// The vertical component adds 0.2 times func_76133_a of the summed squared horizontal
		// offsets, so the launch rises with horizontal separation.
		projectile.func_70186_c(deltaX,
		 targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
		 deltaZ, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(
	 SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile projectile, double damage,
	 int knockback) {
		// Throws on null, whereas tickProjectile returns quietly.
		if (projectile == null)
			throw new IllegalArgumentException("Silver Wheel Reincarnation Explosion projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		// DISALLOWED stops the projectile from being picked up the way an arrow is.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	public static void tickProjectile(
	 SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		// These flags are reapplied on every tick, so a change made after spawning lasts at most
		// until the next tick.
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197613_f, 3, 0.12D, 0.04D);
		// The lifetime is enforced only where field_72995_K is false, the case that
		// validateServerCast treats as a server world.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		// Fails with IllegalStateException when the static type is null, before the world and
		// caster are checked.
		if (SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION == null)
			throw new IllegalStateException(
			 "Silver Wheel Reincarnation Explosion projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException(
			 "Silver Wheel Reincarnation Explosion casts require a server world and caster.");
	}

	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		// Rejects null or identical entities, a caster with no world or with field_72995_K set, a
		// pair where either func_70089_S is false, and a target whose func_175149_v is true.
		return caster != null && target != null && caster != target && caster.field_70170_p != null
		 && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
		 && !target.func_175149_v();
	}
}
