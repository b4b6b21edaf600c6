/*
 * Launches Amaterasu fireball projectiles and resolves their area impact. Player casts go through
 * cast, which checks the requirement id, spends chakra, fires along the look vector and then
 * starts the cooldown. NPC casts go through castNpc, which aims at a target with spread. Both
 * spawn paths share validateServerCast and configureProjectile. applyImpact is called with an
 * impact point; it damages and ignites eligible entities inside a radius scaled by the owner's
 * size multiplier, then sends a visual burst and a sound, which may go to a single private viewer.
 * tickProjectile keeps each flying projectile configured and removes it on the server when it
 * expires.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared launch, NPC aiming and radial impact logic for the Itachi and
 * Sasuke Amatersu Fireball jutsu.
 */
public final class AmaterasuFireballCastHelper {
	/**
	 * Either id is accepted by cast, but applyImpact always uses the Sasuke id for suppression
	 * checks, the effect scope and the damage source.
	 */
	public static final String ITACHI_REQUIREMENT_ID = "itachi_amatersu_fireball";
	public static final String SASUKE_REQUIREMENT_ID = "sasuke_uchiha_amatersu_fireball";
	/**
	 * spawnFromLook doubles this speed and uses zero inaccuracy, so player shots leave at 2.0, the
	 * same speed as NPC shots.
	 */
	public static final float PLAYER_PROJECTILE_SPEED = 1.0F;
	public static final double PLAYER_PROJECTILE_DAMAGE = 15.0D;
	public static final int PLAYER_PROJECTILE_KNOCKBACK = 5;
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 12.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 0;
	/**
	 * NPC shots use this as the spread; player shots get none.
	 */
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * This is the half-width of a cube, not a sphere, so an entity near a corner can be up to
	 * about 1.73 times this distance away and still be hit.
	 */
	public static final double IMPACT_RADIUS = 2.5D;
	public static final float IMPACT_DAMAGE = 5.0F;
	public static final int BURN_SECONDS = 25;
	/**
	 * Counted against the projectile's age in ticks; at 200 the server removes it in
	 * tickProjectile.
	 */
	public static final int MAX_LIFE_TICKS = 200;

	private AmaterasuFireballCastHelper() {
	}

	/**
	 * Returns false without starting a cooldown when there is not enough chakra. An unexpected
	 * requirement id throws instead.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Amaterasu Fireball cast");
		ServerPlayerEntity player = castContext.getPlayer();
		JutsuRequirement requirement = castContext.getRequirement();
		if (!ITACHI_REQUIREMENT_ID.equals(requirement.getId())
				&& !SASUKE_REQUIREMENT_ID.equals(requirement.getId()))
			throw new IllegalStateException("Amaterasu Fireball cast received requirement id " + requirement.getId() + ".");
		// Chakra is spent before the projectile spawns. The cooldown is set only after a
		// successful launch.
		if (!castContext.spendChakra(requirement.getChakraCost())) return false;
		spawnFromLook(player.field_70170_p, player, PLAYER_PROJECTILE_SPEED, PLAYER_PROJECTILE_DAMAGE,
				PLAYER_PROJECTILE_KNOCKBACK);
		castContext.setCooldown(requirement.getCooldownTicks());
		return true;
	}

	/**
	 * Returns false and spawns nothing if canCast rejects the caster and target pair.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target)) return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
				NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		// Sound routing: when a private viewer exists, only that player hears the launch. When the
		// caster is a private source with no viewer, nobody hears it. Otherwise the sound plays in
		// the world.
		ServerPlayerEntity privateViewer = ClanMissionSystem
				.getItachiNightPrivateViewerForSource(caster);
		float pitch = 0.72F + (caster.func_70681_au().nextFloat() * 0.12F);
		if (privateViewer != null) {
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
					SoundEvents.field_187616_bj, SoundCategory.PLAYERS, caster.func_226277_ct_(),
					caster.func_226280_cw_(), caster.func_226281_cx_(), 0.85F, pitch));
		} else if (!ClanMissionSystem.isItachiNightPrivateSource(caster)) {
			caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(),
					caster.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F, pitch);
		}
		return true;
	}

	/**
	 * Unlike spawnAtTarget, this method also plays the launch sound itself.
	 */
	public static AmaterasuProjectiles.AmaterasuFireballProjectile spawnFromLook(World world,
			LivingEntity caster, float speed, double damage, int knockback) {
		validateServerCast(world, caster);
		AmaterasuProjectiles.AmaterasuFireballProjectile projectile =
				new AmaterasuProjectiles.AmaterasuFireballProjectile(
						AmaterasuProjectiles.AMATERASU_FIREBALL, caster, world);
		configureProjectile(projectile, damage, knockback);
		// The same look vector is read three times, once for each axis. The speed is doubled here,
		// so 1.0 becomes 2.0.
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
				caster.func_70676_i(1.0F).field_72449_c, speed * 2.0F, 0.0F);
		world.func_217376_c(projectile);
		world.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
				SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F,
				0.72F + (caster.func_70681_au().nextFloat() * 0.12F));
		return projectile;
	}

	public static AmaterasuProjectiles.AmaterasuFireballProjectile spawnAtTarget(World world,
			LivingEntity caster, LivingEntity target, float speed, double damage, int knockback,
			float inaccuracy) {
		validateServerCast(world, caster);
		// A null target is rejected only after validateServerCast has passed.
		if (target == null)
			throw new IllegalArgumentException(
					"Amaterasu Fireball target casts require a server world, caster, and target.");
		AmaterasuProjectiles.AmaterasuFireballProjectile projectile =
				new AmaterasuProjectiles.AmaterasuFireballProjectile(
						AmaterasuProjectiles.AMATERASU_FIREBALL, caster, world);
		configureProjectile(projectile, damage, knockback);
		double dx = target.func_226277_ct_() - caster.func_226277_ct_();
		// Aims at eye height minus 1.1 above the feet; for an eye height of 1.62 that is 0.52
		// above the feet.
		double bodyYOffset = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double dz = target.func_226281_cx_() - caster.func_226281_cx_();
		// Aim slightly above the target, raising the arc with horizontal distance.
		double dy = bodyYOffset - projectile.func_226278_cu_() + MathHelper.func_76133_a(dx * dx + dz * dz) * 0.2D;
		// dx and dz are measured from the caster's position, but dy is measured from the
		// projectile's own Y.
		projectile.func_70186_c(dx, dy, dz, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Applied to both spawn paths before launch, so every fireball carries the given damage and
	 * knockback and can't be picked up.
	 */
	public static void configureProjectile(
			AmaterasuProjectiles.AmaterasuFireballProjectile projectile, double damage,
			int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Amaterasu Fireball projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Passes a null damageSource, so the live owner becomes the source and no private viewer is
	 * looked up.
	 */
	public static void applyImpact(World world, double x, double y, double z, Entity owner,
			int particleBursts, int particlesPerBurst) {
		applyImpact(world, x, y, z, owner, null, particleBursts, particlesPerBurst);
	}

	public static void applyImpact(World world, double x, double y, double z, Entity owner,
			Entity damageSource, int particleBursts, int particlesPerBurst) {
		if (!(world instanceof ServerWorld))
			return;
		// Nothing happens if the owner is no longer live; no damage, visuals or sound.
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null) return;
		Vector3d impactCenter = new Vector3d(x, y, z);
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, impactCenter,
				SASUKE_REQUIREMENT_ID, liveOwner))
			return;
		double sizeMultiplier =
				SusanooModeSystem.getActiveJutsuSizeMultiplier(liveOwner);
		// Example: a multiplier of 2 gives a radius of 5, so the box spans 10 blocks on each axis.
		double impactRadius = IMPACT_RADIUS * sizeMultiplier;
		AxisAlignedBB bounds = new AxisAlignedBB(x - impactRadius, y - impactRadius,
				z - impactRadius, x + impactRadius, y + impactRadius, z + impactRadius);
		// The scope is closed on every return below, including the early ones.
		try (JutsuEffectContext.Scope area = JutsuEffectContext.enterArea(
				(ServerWorld) world, SASUKE_REQUIREMENT_ID,
				damageSource == null ? liveOwner : damageSource, bounds, impactCenter)) {
			// An absorbed impact skips all damage, visuals and sound.
			if (JutsuEffectContext.current().tryAbsorb()) return;
			// The owner and any dead entity are never targets.
			for (Entity target : world.func_175647_a(Entity.class, bounds,
					entity -> entity != null && entity.func_70089_S() && entity != liveOwner)) {
				if (target instanceof LivingEntity) {
					LivingEntity livingTarget = (LivingEntity) target;
					// This returns from the whole method, not just this target, so the remaining
					// targets and the burst and sound are skipped.
					if (JutsuEffectContext.isCurrentAreaSuppressed(livingTarget)) return;
					// Living targets are skipped when area control suppresses them, when the
					// source can't affect them, or when nothing has line of effect from the
					// center. Non-living entities are checked only for point suppression.
					if (DeepForestAreaControlSystem.isTargetSuppressed(
							(ServerWorld) world, livingTarget, liveOwner)
							|| !ClanMissionSystem.canAffect(
									damageSource == null ? liveOwner : damageSource, livingTarget)
							|| !JutsuRadialCombat.hasAreaLineOfEffect(world, impactCenter, livingTarget))
					continue;
				} else if (DeepForestAreaControlSystem.isPointSuppressed(
						(ServerWorld) world, target.func_213303_ch(),
						SASUKE_REQUIREMENT_ID, null, liveOwner))
					continue;
				boolean damaged = target.func_70097_a(
						ElementalJutsuDamage.forRequirement(SASUKE_REQUIREMENT_ID, liveOwner),
						IMPACT_DAMAGE);
				// Ignition happens only when the hit was accepted. The burn source name and
				// BURN_SECONDS are passed through to the tracker.
				if (damaged)
					JutsuNaturalDamageTracker.ignite(target, liveOwner,
							"iceeramen_amaterasu_fireball", BURN_SECONDS);
			}
			if (world instanceof ServerWorld) {
				ServerWorld serverWorld = (ServerWorld) world;
				// Each count is clamped to at least 1. Example: 4 bursts of 20 at multiplier 1
				// give a scale of 80/80 = 1.0, and the result is kept between 0.3 and 12.
				int bursts = Math.max(1, particleBursts);
				int count = Math.max(1, particlesPerBurst);
				float visualScale = Math.max(0.3F, Math
						.min(12.0F, count * bursts / 80.0F * (float) sizeMultiplier));
				// One random seed is sent with the burst, so every receiver gets the same value.
				int seed = serverWorld.field_73012_v.nextInt();
				float pitch = 0.58F + (serverWorld.field_73012_v.nextFloat() * 0.1F);
				// Viewer lookup uses damageSource rather than the owner, so the four-argument
				// overload always takes a null source here.
				ServerPlayerEntity privateViewer =
						ClanMissionSystem.getItachiNightPrivateViewerForSource(damageSource);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer,
							33, new Vector3d(x, y, z),
							new Vector3d(0.0D, 1.0D, 0.0D), visualScale,
							17, seed);
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
							SoundEvents.field_187616_bj, SoundCategory.PLAYERS, x, y, z, 0.82F,
							pitch));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(damageSource)) {
					JutsuVisualBurstNetwork.send(serverWorld,
							33, new Vector3d(x, y, z),
							new Vector3d(0.0D, 1.0D, 0.0D), visualScale,
							17, seed,
							96.0D);
					serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187616_bj,
							SoundCategory.PLAYERS, 0.82F, pitch);
				}
			}
		}
	}

	/**
	 * The server removes the projectile once its age reaches MAX_LIFE_TICKS or its owner is no
	 * longer live. Otherwise, on either side, the no-gravity-style flag from configureProjectile
	 * is reapplied and a trail is spawned.
	 */
	public static void tickProjectile(
			AmaterasuProjectiles.AmaterasuFireballProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null) return;
		projectile.func_189654_d(true);
		if (!projectile.field_70170_p.field_72995_K
				&& (projectile.field_70173_aa >= MAX_LIFE_TICKS || JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)) {
			projectile.func_70106_y();
			return;
		}
		JutsuClientParticleTrail.spawnAmaterasu(projectile, 5, 0.32D, 0.09D, 1.0F);
	}

	/**
	 * Requires distinct, live, non-null entities, a server-side caster, and a target for which the
	 * func_175149_v check returns false.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target
				&& caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S()
				&& target.func_70089_S() && !target.func_175149_v();
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		// The registration check runs before the argument checks, so an unregistered entity type
		// is reported first.
		if (AmaterasuProjectiles.AMATERASU_FIREBALL == null)
			throw new IllegalStateException(
					"Amaterasu Fireball projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException(
					"Amaterasu Fireball casts require a server world and caster.");
	}
}
