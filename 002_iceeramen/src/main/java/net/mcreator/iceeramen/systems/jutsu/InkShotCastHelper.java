/*
 * Builds, launches and maintains ink shot projectiles on the server side of the jutsu system.
 * castNpc checks that caster and target are usable, then fires through spawnAtTarget and plays a
 * sound, while spawnFromLook fires along the vector from caster.func_70676_i(1.0F) instead. Both
 * spawn paths run validateServerCast first and share configureProjectile, so every spawned shot
 * gets the same flags, damage, knockback and DISALLOWED pickup. The projectile entity calls
 * tickProjectile every tick and applyEntityImpact after each entity hit, and that hit path is
 * where the status effects are applied.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class InkShotCastHelper
{
	/**
	 * Fixed values used only by castNpc; an inaccuracy of 12.0F spreads the heading, whereas
	 * spawnFromLook always shoots with an inaccuracy of 0.
	 */
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 10.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * Age limit compared in tickProjectile against field_70173_aa; the shot is removed on the
	 * server once that counter reaches 100.
	 */
	public static final int MAX_LIFE_TICKS = 100;

	private InkShotCastHelper()
	{
	}

	public static boolean castNpc(LivingEntity caster, LivingEntity target)
	{
		// canCast rejects a null, identical or failing caster or target and a client-side world,
		// so those cases return false here instead of throwing inside spawnAtTarget.
		if (!canCast(caster, target))
			return false;

		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
				NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		// Pitch is 0.76 plus a random float times 0.18, so it ranges from 0.76 up to just under
		// 0.94.
		caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(),
				caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.7F,
				0.76F + caster.func_70681_au().nextFloat() * 0.18F);
		return true;
	}

	public static InkShotProjectiles.InkShotProjectile spawnFromLook(World world, LivingEntity caster, Random random,
			float power, double damage, int knockback)
	{
		validateServerCast(world, caster);
		InkShotProjectiles.InkShotProjectile projectile = new InkShotProjectiles.InkShotProjectile(
				InkShotProjectiles.INK_SHOT, caster, world);
		// The same vector is fetched three times for its x, y and z parts; the speed argument is
		// power doubled, so power 1.5 gives 3.0.
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
				caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		// Pitch example: power 1.0 with a random value of 0 gives 1.0 + 0.5 = 1.5, and a value
		// near 1 gives about 0.667 + 0.5 = 1.167, so higher power raises the pitch.
		world.func_184148_a(null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(),
				SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.7F,
				1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	public static InkShotProjectiles.InkShotProjectile spawnAtTarget(World world, LivingEntity caster,
			LivingEntity target, float speed, double damage, int knockback, float inaccuracy)
	{
		validateServerCast(world, caster);
		// Checked after validateServerCast, so an unregistered type or a client world is reported
		// before a missing target.
		if (target == null)
			throw new IllegalArgumentException("Ink Shot target casts require a target.");

		InkShotProjectiles.InkShotProjectile projectile = new InkShotProjectiles.InkShotProjectile(
				InkShotProjectiles.INK_SHOT, caster, world);
		configureProjectile(projectile, damage, knockback);
		// The aim height is target Y plus func_70047_e, minus 1.1, and the vertical part is
		// measured from the projectile's Y, not the caster's. Example: caster at x 0, z 0 and
		// target at x 6, z 8 are 10 apart horizontally, so 10 * 0.2 = 2.0 is added to the vertical
		// component.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		// Aim slightly upward, scaled by horizontal distance
		projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_() + MathHelper
				.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(InkShotProjectiles.InkShotProjectile projectile, double damage, int knockback)
	{
		// A null projectile fails with an exception rather than being skipped silently.
		if (projectile == null)
			throw new IllegalArgumentException("Ink Shot projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	public static void applyEntityImpact(Entity target)
	{
		// Passes false, so the guard in the two-argument form returns without applying any status.
		applyEntityImpact(target, false);
	}

	public static void applyEntityImpact(Entity target, boolean directDamageLanded)
	{
		// Effects apply only after a direct damage hit on a living target whose world is non-null
		// and has field_72995_K false; every other case returns silently.
		if (!directDamageLanded || !(target instanceof LivingEntity) || target.field_70170_p == null
				|| target.field_70170_p.field_72995_K)
			return;
		LivingEntity livingTarget = (LivingEntity) target;
		// Both effects share the duration 200 and the source string ink_shot, with 4 passed for
		// the slow and 3 for the blindness.
		StatusController.applyMovementSlow(livingTarget, 200, 4, "ink_shot");
		StatusController.applyBlindness(livingTarget, 200, 3, "ink_shot");
	}

	public static void tickProjectile(InkShotProjectiles.InkShotProjectile projectile)
	{
		if (projectile == null || projectile.field_70170_p == null)
			return;

		// Set again on each tick, which also covers shots created through the packet constructor,
		// where configureProjectile is never called.
		projectile.func_189654_d(true);
		// Two trail particle types are requested each tick with counts 4 and 3; only the removal
		// below is limited to the server.
		JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_203219_V, 4, 0.3D, 0.08D);
		JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_205167_W, 3, 0.26D, 0.1D);

		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	private static void validateServerCast(World world, LivingEntity caster)
	{
		// Stops a null INK_SHOT before it reaches the projectile constructor.
		if (InkShotProjectiles.INK_SHOT == null)
			throw new IllegalStateException("Ink Shot projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Ink Shot casts require a server world and caster.");
	}

	private static boolean canCast(LivingEntity caster, LivingEntity target)
	{
		// All conditions must hold: both non-null and distinct, a non-null world with
		// field_72995_K false, both passing func_70089_S, and the target failing func_175149_v.
		return caster != null && target != null && caster != target && caster.field_70170_p != null
				&& !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
				&& !target.func_175149_v();
	}
}
