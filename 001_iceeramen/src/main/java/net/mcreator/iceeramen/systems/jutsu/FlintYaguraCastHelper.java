/*
 * Casts the Flint Yagura jutsu on the server. cast checks the requirement through
 * JutsuCastContext, pays chakra, fires one projectile from the caster's look direction and then
 * sets the cooldown. If the payment fails, nothing spawns and no cooldown is set. spawnFromLook
 * builds, configures, launches and adds the projectile, then plays a launch sound. The projectile
 * class calls tickProjectile each tick and applyEntityImpact on entity hits, and both share the
 * no-gravity, no-pickup settings applied by configureProjectile.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.jutsu.FlintYaguraProjectiles.FlintYaguraProjectile;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side cast logic for the Flint Yagura projectile.
 */
public final class FlintYaguraCastHelper {
	/**
	 * Key that cast hands to JutsuCastContext.require along with the cast label.
	 */
	public static final String REQUIREMENT_ID = "asuma_saru_flint_yagura";
	public static final double CHAKRA_COST = 30.0D;
	public static final int COOLDOWN_TICKS = 75;

	public static final float PROJECTILE_SPEED = 1.0F;
	public static final double PROJECTILE_DAMAGE = 10.0D;
	public static final int PROJECTILE_KNOCKBACK = 0;
	/**
	 * Age at which tickProjectile removes the projectile on the server; at 20 ticks per second,
	 * 200 ticks is 10 seconds.
	 */
	public static final int MAX_LIFE_TICKS = 200;

	private FlintYaguraCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Flint Yagura cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Chakra is spent before anything spawns, so a failed payment returns false with no
		// projectile and no cooldown.
		if (!castContext.spendChakra(CHAKRA_COST))
			return false;
		spawnFromLook(player.field_70170_p, player, player.func_70681_au(), PROJECTILE_SPEED, PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK);
		// The cooldown is set only after spawnFromLook has returned a spawned projectile.
		castContext.setCooldown(COOLDOWN_TICKS);
		return true;
	}

	public static FlintYaguraProjectile spawnFromLook(World world, LivingEntity caster, Random random, float power, double damage, int knockback) {
		// Throws before any entity is built if the projectile type is missing or the world is
		// client-side.
		validateServerCast(world, caster);

		FlintYaguraProjectile projectile = new FlintYaguraProjectile(FlintYaguraProjectiles.FLINT_YAGURA, caster, world);
		configureProjectile(projectile, caster, damage, knockback);
		// The caster's look vector sets the direction and power is doubled for speed, so
		// PROJECTILE_SPEED 1.0 launches at 2.0. The final 0 adds no spread.
		projectile.func_70186_c(caster.func_70676_i(1).field_72450_a, caster.func_70676_i(1).field_72448_b, caster.func_70676_i(1).field_72449_c, power * 2, 0);
		world.func_217376_c(projectile);
		// A null player sends the sound to everyone nearby. With power 1.0 and r in [0, 1),
		// 1/(0.5r+1) falls in (0.667, 1]; adding 0.5 gives a pitch between about 1.17 and 1.5.
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F,
				1 / (random.nextFloat() * 0.5f + 1) + (power / 2));
		return projectile;
	}

	public static void applyEntityImpact(FlintYaguraProjectile projectile, Entity directTarget) {
		// Returns early on the client or without a world, so flames and removal happen once, on
		// the server.
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;
		spawnImpactFlames(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_());
		// Removal on the first entity hit means one projectile never reaches a second target.
		projectile.func_70106_y();
	}

	public static void tickProjectile(FlintYaguraProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		// Gravity and pickup settings are applied again each tick, as well as at spawn.
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197631_x, 3, 0.08D, 0.012D);
		// Lifetime removal happens only on the server side.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	/**
	 * Applies the caster, damage and knockback passed in, plus two fixed flags and the same
	 * no-gravity and no-pickup settings that tickProjectile repeats.
	 */
	private static void configureProjectile(FlintYaguraProjectile projectile, Entity caster, double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Flint Yagura projectile cannot be null.");
		projectile.func_212361_a(caster);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	private static void spawnImpactFlames(World world, double x, double y, double z) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		// Sends one burst at the impact point, pointing straight up, with a seed drawn from the
		// server world's random source so each impact differs.
		JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1F, 5, serverWorld.field_73012_v.nextInt(), 96D);
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		if (FlintYaguraProjectiles.FLINT_YAGURA == null)
			throw new IllegalStateException("Flint Yagura projectile entity type is not registered.");
		// A client-side world is rejected here, as is a null world or caster.
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Flint Yagura casts require a server world and caster.");
	}
}
