/*
 * Launches C1 Birds clay projectiles and resolves their blast. A player cast goes through
 * JutsuCastContext: it spends chakra, spawns a projectile along the look direction and then sets a
 * cooldown. An NPC cast skips chakra and cooldown and instead aims at a living target with spread.
 * Both paths share validateServerCast and configureProjectile. applyImpact runs the radial blast
 * and a visual burst only while the owner is still live, and tickProjectile removes projectiles on
 * the server once they reach MAX_LIFE_TICKS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class C1BirdsCastHelper {
	public static final String REQUIREMENT_ID = "clay_release_c1_birds";
	public static final double CHAKRA_COST = 100.0D;
	public static final int COOLDOWN_TICKS = 60;
	public static final float COMBAT_PROJECTILE_POWER = 1.0F;
	public static final double COMBAT_PROJECTILE_DAMAGE = 5.0D;
	public static final int COMBAT_PROJECTILE_KNOCKBACK = 0;
	/**
	 * spawnFromLook doubles its velocity, so COMBAT_PROJECTILE_POWER 1.0 gives speed 2.0, the same
	 * as this direct NPC speed.
	 */
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	/**
	 * Only NPC casts use spread; the player path passes an inaccuracy of 0.
	 */
	public static final float NPC_INACCURACY = 12.0F;
	public static final double BLAST_RADIUS = 3.5D;
	public static final float BLAST_DAMAGE = 5.0F;
	public static final float EXPLOSION_STRENGTH = 1.0F;
	public static final int MAX_LIFE_TICKS = 200;

	private C1BirdsCastHelper() {
	}

	/**
	 * If spendChakra fails, it returns false with no projectile and no cooldown. The cooldown is
	 * set only after the spawn returns.
	 */
	public static boolean cast(JutsuCastContext castContext) {
		JutsuCastContext context = JutsuCastContext.require(castContext, "C1 Birds cast", REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		if (!context.spendChakra(CHAKRA_COST))
			return false;
		spawnFromLook(player.field_70170_p, player, player.func_70681_au(), COMBAT_PROJECTILE_POWER, COMBAT_PROJECTILE_DAMAGE, COMBAT_PROJECTILE_KNOCKBACK);
		context.setCooldown(COOLDOWN_TICKS);
		return true;
	}

	/**
	 * It returns false rather than throwing when canCast fails. The sound pitch ranges from 0.92
	 * to just under 1.08.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK,
				NPC_INACCURACY);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
				SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.75F, 0.92F + caster.func_70681_au().nextFloat() * 0.16F);
		return true;
	}

	/**
	 * The sound pitch is 1/(r*0.5+1)+velocity/2. With velocity 1.0 and r from 0 to 1, it falls
	 * from 1.5 to about 1.17.
	 */
	public static C1BirdsProjectiles.C1BirdsProjectile spawnFromLook(World world, LivingEntity caster, Random random, float velocity,
			double damage, int knockback) {
		validateServerCast(world, caster);
		C1BirdsProjectiles.C1BirdsProjectile projectile = new C1BirdsProjectiles.C1BirdsProjectile(C1BirdsProjectiles.C1_BIRDS, caster,
				world);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a,
				caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, velocity * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(),
				SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.75F, 1.0F / (random.nextFloat() * 0.5F + 1.0F) + (velocity / 2.0F));
		return projectile;
	}

	/**
	 * The projectile is configured before aiming, and the vertical aim is measured from the
	 * projectile's own spawn height.
	 */
	public static C1BirdsProjectiles.C1BirdsProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target, float velocity,
			double damage, int knockback, float inaccuracy) {
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("C1 Birds target casts require a target.");
		C1BirdsProjectiles.C1BirdsProjectile projectile = new C1BirdsProjectiles.C1BirdsProjectile(C1BirdsProjectiles.C1_BIRDS, caster,
				world);
		configureProjectile(projectile, damage, knockback);
		// Aim slightly below the target's eyes.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double x = target.func_226277_ct_() - caster.func_226277_ct_();
		double z = target.func_226281_cx_() - caster.func_226281_cx_();
		double y = targetY - projectile.func_226278_cu_();
		// The added lift grows with horizontal distance: a target 10 blocks away gets
		// sqrt(100)*0.2 = 2 extra units of vertical direction.
		projectile.func_70186_c(x, y + MathHelper.func_76133_a(x * x + z * z) * 0.2D, z, velocity, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(C1BirdsProjectiles.C1BirdsProjectile projectile, double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("C1 Birds projectile cannot be null.");
		// Pickup is disallowed along with the damage and knockback values, so a landed bird cannot
		// be collected.
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * It returns silently on a client world, a non-server world or an owner that is no longer
	 * live.
	 */
	public static void applyImpact(World world, double x, double y, double z, Entity owner) {
		if (world == null || world.field_72995_K)
			return;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		// Casting to int truncates toward zero, so x = -2.7 becomes -2 for the composed explosion,
		// while damage is centred on the exact coordinates.
		Vector3d impactPos = new Vector3d((int) x, (int) y, (int) z);
		JutsuRadialCombat.applyComposed(
				serverWorld,
				null,
				impactPos,
				EXPLOSION_STRENGTH,
				liveOwner,
				new Vector3d(x, y, z),
				BLAST_RADIUS,
				DamageSource.field_76377_j,
				BLAST_DAMAGE,
				true,
				null);
		JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1.6F, 1,
				serverWorld.field_73012_v.nextInt(), 96.0D);
	}

	/**
	 * It reapplies the flag that configureProjectile set on every call. On the server, the age
	 * check runs only while a live owner is found.
	 */
	public static void tickProjectile(C1BirdsProjectiles.C1BirdsProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		projectile.func_189654_d(true);
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * The entity type is checked first, and failures throw instead of returning false as canCast
	 * does.
	 */
	private static void validateServerCast(World world, LivingEntity caster) {
		if (C1BirdsProjectiles.C1_BIRDS == null)
			throw new IllegalStateException("C1 Birds projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("C1 Birds casts require a server world and caster.");
	}

	/**
	 * All conditions must hold: both entities are present and distinct, the caster is in a
	 * non-client world, both pass func_70089_S, and the target fails func_175149_v.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
				&& caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
	}
}
