/*
 * Casts the Ash Pile Burning projectile for players and NPCs and runs its behaviour on each tick.
 * A player cast needs a cast context with the requirement id, pays chakra, fires along the look
 * direction, then starts the cooldown. An NPC cast checks the caster and target, fires toward the
 * target with an upward arc and spread, and plays a sound. Both spawn paths pass through
 * validateServerCast and configureProjectile. The projectile calls tickProjectile after its own
 * tick: the client draws trails, the server explodes at tick 40 through the live owner, and the
 * projectile is discarded at tick 60.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class AshPileBurningCastHelper {
	public static final String REQUIREMENT_ID = "asuma_saru_ash_pile_burning";
	public static final double CHAKRA_COST = 30.0D;
	public static final int COOLDOWN_TICKS = 200;
	public static final float PLAYER_PROJECTILE_SPEED = 1.0F;
	public static final double PLAYER_PROJECTILE_DAMAGE = 10.0D;
	public static final int PLAYER_PROJECTILE_KNOCKBACK = 0;
	public static final float NPC_PROJECTILE_SPEED = 0.6F;
	public static final double NPC_PROJECTILE_DAMAGE = 10.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * These three tick constants are compared against the projectile's age in ticks, and that age
	 * restarts when a rift relocates the projectile.
	 */
	public static final int FLAME_TICK = 30;
	public static final int EXPLOSION_TICK = 40;
	public static final int MAX_LIFE_TICKS = 60;

	private AshPileBurningCastHelper() {}

	/**
	 * Chakra is spent before anything spawns. If it cannot be paid, no projectile appears and no
	 * cooldown starts, and the cooldown is set only after the spawn call returns.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Ash Pile Burning cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(CHAKRA_COST)) {
			return false;
		}
		// The player speed of 1.0 is doubled inside spawnFromLook, giving a launch velocity of 2.0
		// with no spread.
		spawnFromLook(player.field_70170_p, player, player.func_70681_au(), PLAYER_PROJECTILE_SPEED, PLAYER_PROJECTILE_DAMAGE,
				PLAYER_PROJECTILE_KNOCKBACK);
		castContext.setCooldown(COOLDOWN_TICKS);
		return true;
	}

	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target)) {
			return false;
		}
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
				NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		// The pitch varies randomly between 0.82 and 0.94, at the caster's eye height.
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187616_bj,
				SoundCategory.PLAYERS, 0.78F, 0.82F + caster.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	public static AshPileBurningProjectiles.AshPileBurningProjectile spawnFromLook(World world,
			LivingEntity caster, Random random, float power, double damage, int knockback) {
		// Throws rather than returning null, so callers must only call it on the server with a
		// caster and with the entity type registered.
		validateServerCast(world, caster);
		AshPileBurningProjectiles.AshPileBurningProjectile projectile =
				new AshPileBurningProjectiles.AshPileBurningProjectile(AshPileBurningProjectiles.ASH_PILE_BURNING,
				caster, world);
		// Fires along the caster's look vector at power times two, with zero inaccuracy.
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, power * 2.0F,
				0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), SoundEvents.field_187616_bj,
				SoundCategory.PLAYERS, 0.85F,
			1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	public static AshPileBurningProjectiles.AshPileBurningProjectile spawnAtTarget(World world,
			LivingEntity caster, LivingEntity target, float speed, double damage, int knockback,
			float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null) {
			throw new IllegalArgumentException("Ash Pile Burning target casts require a target.");
		}
		AshPileBurningProjectiles.AshPileBurningProjectile projectile =
				new AshPileBurningProjectiles.AshPileBurningProjectile(AshPileBurningProjectiles.ASH_PILE_BURNING,
				caster, world);
		// Damage and flags are set before the aim is calculated, unlike spawnFromLook, which aims
		// first.
		configureProjectile(projectile, damage, knockback);
		// Aims 1.1 below the target's eye height.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		// Adds 0.2 of the horizontal distance to the vertical part of the aim, arcing the shot
		// upward. A target 10 blocks away horizontally adds 2.0. The speed and inaccuracy passed
		// in are used as given.
		projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
			deltaZ, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(
			AshPileBurningProjectiles.AshPileBurningProjectile projectile, double damage, int knockback) {
		if (projectile == null) {
			throw new IllegalArgumentException("Ash Pile Burning projectile cannot be null.");
		}
		// Makes the projectile silent and critical, sets its damage and knockback, turns off
		// gravity, and disallows pickup.
		projectile.func_174810_b(true);
		projectile.func_70243_d(true);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	public static void tickProjectile(AshPileBurningProjectiles.AshPileBurningProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null) {
			return;
		}
		// Gravity is switched off again on every tick so it cannot come back after the projectile
		// was configured.
		projectile.func_189654_d(true);
		if (projectile.field_70170_p.field_72995_K) {
			JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197601_L, 8, 0.55D, 0.025D);
			// The denser flame burst is drawn only on the single tick where the age equals 30.
			if (projectile.field_70173_aa == FLAME_TICK) {
				JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197631_x, 8, 0.50D, 0.04D);
			}
		}
		// The owner is looked up only on the server. Without a live owner the server skips the
		// rest of the tick, so no explosion happens on that tick.
		Entity liveOwner = projectile.field_70170_p.field_72995_K
				? null : JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (!projectile.field_70170_p.field_72995_K && liveOwner == null) {
			return;
		}
		if (projectile.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) projectile.field_70170_p;
			double x = projectile.func_226277_ct_();
			double y = projectile.func_226278_cu_();
			double z = projectile.func_226281_cx_();
			// The radius-3.0 explosion fires only on the exact tick where the age equals 40, and
			// the live owner is passed as the attacker.
			if (projectile.field_70173_aa == EXPLOSION_TICK) {
				JutsuRadialCombat.applyExplosion(world, liveOwner, new Vector3d(x, y, z), 3.0F);
			}
		}
		// Removal happens on the server once the age reaches 60 or more.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * An unregistered entity type throws IllegalStateException; a missing world or caster, or a
	 * client world, throws IllegalArgumentException.
	 */
	private static void validateServerCast(World world, LivingEntity caster) {
		if (AshPileBurningProjectiles.ASH_PILE_BURNING == null) {
			throw new IllegalStateException("Ash Pile Burning projectile entity type is not registered.");
		}
		if (world == null || caster == null || world.field_72995_K) {
			throw new IllegalArgumentException("Ash Pile Burning casts require a server world and caster.");
		}
	}

	/**
	 * Rejects a caster targeting itself, a dead caster or target, a client-side caster, and a
	 * spectator target.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target && caster.field_70170_p != null
				&& !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
	}
}
