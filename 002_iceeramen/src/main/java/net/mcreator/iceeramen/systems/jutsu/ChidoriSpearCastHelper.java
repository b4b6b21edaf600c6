/*
 * Builds Chidori Spear projectiles on the server, either along the caster's look or toward a
 * target, and applies shared settings to each. castNpc instead checks both entities and hands NPC
 * casts to ChidoriSpearJutsuCastHelper.startNpcSpear. Both spawn methods first call
 * validateServerCast, which throws when the entity type is unregistered, the world or caster is
 * null, or the world's field_72995_K flag is set. Each then calls configureProjectile, aims the
 * projectile, adds it to the world and returns it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

/** Validated spawn helpers for Chidori Spear projectiles. */
public final class ChidoriSpearCastHelper {
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 5;
	public static final float NPC_INACCURACY = 12.0F;
	public static final int SLOWNESS_TICKS = 120;
	public static final int SLOWNESS_AMPLIFIER = 10;

	private ChidoriSpearCastHelper() {
	}

	/** Starts an NPC Chidori Spear at the target when both can take part. */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		// Invalid participants return false here instead of throwing, unlike the spawn methods.
		if (!canCast(caster, target))
			return false;
		return ChidoriSpearJutsuCastHelper.startNpcSpear(caster, target, 5.0F, 145, 116);
	}

	/** Spawn a registered Chidori Spear from the caster's current look. */
	public static ChidoriSpearProjectiles.ChidoriSpearProjectile spawnFromLook(World world,
			LivingEntity caster, Random random, float power, double damage, int knockback) {
		validateServerCast(world, caster);
		ChidoriSpearProjectiles.ChidoriSpearProjectile projectile = new ChidoriSpearProjectiles.ChidoriSpearProjectile(
				ChidoriSpearProjectiles.CHIDORI_SPEAR, caster, world);
		// The look vector is fetched once per component and passed with power doubled (power 1.5
		// gives 3.0) and 0F as the last argument.
		projectile.func_70186_c(caster.func_70676_i(1F).field_72450_a,
				caster.func_70676_i(1F).field_72448_b, caster.func_70676_i(1F).field_72449_c, power * 2F, 0F);
		// The same configuration is shared with spawnAtTarget, so damage, knockback and pickup
		// rules match on both paths.
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		return projectile;
	}

	/** Spawns a Chidori Spear aimed at the target with a slight upward arc. */
	public static ChidoriSpearProjectiles.ChidoriSpearProjectile spawnAtTarget(World world,
			LivingEntity caster, LivingEntity target, float speed, double damage,
			int knockback, float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("Chidori Spear target casts require a target.");
		ChidoriSpearProjectiles.ChidoriSpearProjectile projectile = new ChidoriSpearProjectiles.ChidoriSpearProjectile(
				ChidoriSpearProjectiles.CHIDORI_SPEAR, caster, world);
		// Configuration is applied before aiming, and the vertical aim below is taken relative to
		// the projectile's current func_226278_cu_.
		configureProjectile(projectile, damage, knockback);
		// The aim height is the target's func_226278_cu_ plus func_70047_e, lowered by 1.1.
		double desiredY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double dx = target.func_226277_ct_() - caster.func_226277_ct_();
		double dz = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(dx,
				desiredY - projectile.func_226278_cu_()
						+ (double) MathHelper.func_76133_a(dx * dx + dz * dz) * 0.2D,
				dz, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(
			ChidoriSpearProjectiles.ChidoriSpearProjectile projectile, double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Chidori Spear projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		// Set as DISALLOWED, so the projectile cannot be picked up as an item.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/** Intentionally does nothing. */
	public static void applyHit(World world, double x, double y, double z, Entity source, Entity target) {
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		// A null entity type means registration has not run, so construction would fail anyway.
		if (ChidoriSpearProjectiles.CHIDORI_SPEAR == null)
			throw new IllegalStateException("Chidori Spear projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException(
					"Chidori Spear casts require a server world and caster.");
	}

	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		// Rejects self-targeting, a caster whose world is missing or has field_72995_K set, failed
		// func_70089_S checks and a target for which func_175149_v is true.
		return caster != null && target != null && caster != target
				&& caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
				&& caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
	}
}
