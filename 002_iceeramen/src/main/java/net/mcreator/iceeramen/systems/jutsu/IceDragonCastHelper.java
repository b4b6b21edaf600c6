/*
 * Launches the ice dragon projectile and resolves its impacts on the server. NPC casts first pass
 * canCast, then spawnAtTarget aims a shot at the target; spawnFromLook fires along the caster's
 * view instead. Both go through validateServerCast and configureProjectile, so every dragon
 * spawned here is silent, gravity-free and cannot be picked up. applyEntityImpact damages,
 * extinguishes and slows living entities in a cube around a point, while applyBlockImpact only
 * extinguishes and slows. tickProjectile keeps the trail and lifetime going each tick, and the
 * impact paths send a networked visual burst when they finish.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.particle.IceParticleParticle;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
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

	/**
	 * Shared key for the suppression checks, the elemental damage source and the effect contexts,
	 * so all of them treat this jutsu as one effect.
	 */
	public static final String REQUIREMENT_ID = "ice_release_ice_dragon";
	public static final float NPC_PROJECTILE_SPEED = 2.0F;
	public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
	public static final int NPC_PROJECTILE_KNOCKBACK = 5;
	public static final float NPC_INACCURACY = 12.0F;
	/**
	 * Half-widths of axis-aligned cubes, not sphere radii for the entity search: 4.0 gives an
	 * 8-block cube around the impact point.
	 */
	public static final double ENTITY_IMPACT_RADIUS = 4.0D;
	public static final double BLOCK_IMPACT_RADIUS = 5.0D;
	public static final float ENTITY_IMPACT_DAMAGE = 10.0F;
	public static final int ENTITY_SLOWNESS_TICKS = 160;
	public static final int ENTITY_SLOWNESS_AMPLIFIER = 5;
	public static final int BLOCK_SLOWNESS_TICKS = 200;
	public static final int BLOCK_SLOWNESS_AMPLIFIER = 3;
	/**
	 * Age limit in ticks, checked by tickProjectile; at the standard 20 ticks per second this is 6
	 * seconds.
	 */
	public static final int MAX_LIFE_TICKS = 120;

	private IceDragonCastHelper() {}

	/**
	 * Returns false without spawning anything when canCast rejects the pair. On success it plays
	 * the sound at the caster's eye height with a pitch from 0.74 to just under 0.86.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (!canCast(caster, target))
			return false;
		spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
				NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(),
				caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
				0.74F + caster.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	/**
	 * Throws through validateServerCast on a client world or a null caster. The shot follows the
	 * look vector at power * 2 with zero inaccuracy. For the sound pitch with power 1, the random
	 * term gives 1 / (1.0 to 1.5), which is about 0.67 to 1.0, plus 0.5, so the pitch falls
	 * between about 1.17 and 1.5.
	 */
	public static IceDragonProjectiles.IceDragonProjectile spawnFromLook(World world, LivingEntity caster, Random random,
			float power, double damage, int knockback) {
		validateServerCast(world, caster);
		IceDragonProjectiles.IceDragonProjectile projectile = new IceDragonProjectiles.IceDragonProjectile(
				IceDragonProjectiles.ICE_DRAGON, caster, world);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
				caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
				caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
				1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	public static IceDragonProjectiles.IceDragonProjectile spawnAtTarget(World world, LivingEntity caster,
			LivingEntity target, float speed, double damage, int knockback, float inaccuracy) {
		// The registration and server checks run before the target check, so a client-side call
		// throws IllegalStateException or the server-world error first.
		validateServerCast(world, caster);
		if (target == null)
			throw new IllegalArgumentException("Ice Dragon target casts require a target.");
		IceDragonProjectiles.IceDragonProjectile projectile = new IceDragonProjectiles.IceDragonProjectile(
				IceDragonProjectiles.ICE_DRAGON, caster, world);
		configureProjectile(projectile, damage, knockback);
		// Aims 1.1 blocks below the target's eye level rather than at its feet.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		// The vertical component adds a fifth of the horizontal distance to arc the shot. For
		// example, deltaX 3 and deltaZ 4 give a distance of 5, which adds 1.0 block of lift.
		projectile.func_70186_c(deltaX,
				targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
				deltaZ, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Throws on null and otherwise overwrites damage, knockback, gravity, criticality, sound and
	 * pickup on the given projectile. Both spawn paths rely on it for a uniform setup.
	 */
	public static void configureProjectile(IceDragonProjectiles.IceDragonProjectile projectile, double damage,
			int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Ice Dragon projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Returns without any effect on a client or null world, when the owner is no longer live, or
	 * when the area is suppressed for this jutsu. The owner itself is always excluded from the
	 * search.
	 */
	public static void applyEntityImpact(World world, double x, double y, double z, Entity directTarget, Entity owner) {
		if (world == null || world.field_72995_K)
			return;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		Vector3d impactCenter = new Vector3d(x, y, z);
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, impactCenter, REQUIREMENT_ID, liveOwner))
			return;
		AxisAlignedBB bounds = new AxisAlignedBB(x - ENTITY_IMPACT_RADIUS, y - ENTITY_IMPACT_RADIUS,
				z - ENTITY_IMPACT_RADIUS, x + ENTITY_IMPACT_RADIUS, y + ENTITY_IMPACT_RADIUS, z + ENTITY_IMPACT_RADIUS);
		JutsuEffectContext.Context areaContext = JutsuEffectContext.sphere((ServerWorld) world, liveOwner,
				ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, liveOwner), impactCenter, ENTITY_IMPACT_RADIUS);
		// If the area effect is absorbed, the loop still runs but skips every entity except
		// directTarget, so only the struck entity can still be hurt.
		boolean areaAbsorbed = areaContext.tryAbsorb();
		for (Entity target : world.func_175647_a(Entity.class, bounds,
				candidate -> candidate != null && candidate.func_70089_S() && candidate != liveOwner)) {
			if (areaAbsorbed && target != directTarget)
				continue;
			if (target instanceof LivingEntity) {
				if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) world, (LivingEntity) target,
						liveOwner))
					continue;
				if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(liveOwner, (LivingEntity) target))
					continue;
				// Only splash targets need line of effect from the impact center; the directly hit
				// entity skips this check.
				if (target != directTarget
						&& !JutsuRadialCombat.hasAreaLineOfEffect(world, impactCenter, (LivingEntity) target))
					continue;
				// The direct target is damaged under a direct scope tied to the area's effect id,
				// and the others under the area scope. Try-with-resources closes the scope even if
				// the damage call throws.
				try (JutsuEffectContext.Scope ignored = target == directTarget
						? JutsuEffectContext.enterDirect(REQUIREMENT_ID, areaContext.getEffectId(), liveOwner)
						: JutsuEffectContext.enter(areaContext)) {
					boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, liveOwner),
							ENTITY_IMPACT_DAMAGE);
					// Only a hit that actually dealt damage extinguishes and slows the target, so
					// immune or cancelled hits leave it unchanged.
					if (damaged) {
						target.func_70066_B();
						StatusController.applyMovementSlow((LivingEntity) target, ENTITY_SLOWNESS_TICKS,
								ENTITY_SLOWNESS_AMPLIFIER, "ice_dragon_entity_impact");
					}
				}
				continue;
			}
			// Non-living entities are only extinguished, never damaged
			if (!DeepForestAreaControlSystem.isPointSuppressed((ServerWorld) world, target.func_213303_ch(),
					REQUIREMENT_ID, null, liveOwner))
				target.func_70066_B();
		}
		// A non-living direct target is extinguished here even if it lies outside the search cube
		// or was skipped by the absorb rule.
		if (directTarget != null && !(directTarget instanceof LivingEntity)
				&& !DeepForestAreaControlSystem.isPointSuppressed((ServerWorld) world, directTarget.func_213303_ch(),
						REQUIREMENT_ID, null, liveOwner))
			directTarget.func_70066_B();
		// A spread of 4.0 passes the clamp in spawnImpactParticles unchanged, giving a burst scale
		// of 4.
		spawnImpactParticles(world, x, y, z, 180, ENTITY_IMPACT_RADIUS);
	}

	/**
	 * Deals no damage. It extinguishes every eligible entity in a 10-block cube and slows only the
	 * living ones, using the same early returns as applyEntityImpact.
	 */
	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner) {
		if (world == null || world.field_72995_K)
			return;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		Vector3d impactCenter = new Vector3d(x, y, z);
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, impactCenter, REQUIREMENT_ID, liveOwner))
			return;
		AxisAlignedBB bounds = new AxisAlignedBB(x - BLOCK_IMPACT_RADIUS, y - BLOCK_IMPACT_RADIUS,
				z - BLOCK_IMPACT_RADIUS, x + BLOCK_IMPACT_RADIUS, y + BLOCK_IMPACT_RADIUS, z + BLOCK_IMPACT_RADIUS);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) world, REQUIREMENT_ID,
				liveOwner, bounds, impactCenter)) {
			// An absorbed area returns inside the try, so nothing is affected and no particles are
			// sent, but the scope is still closed.
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			for (Entity target : world.func_175647_a(Entity.class, bounds,
					candidate -> candidate != null && candidate.func_70089_S() && candidate != liveOwner)) {
				// Because && binds tighter than ||, this skips living targets that are
				// target-suppressed, non-living ones whose position is point-suppressed, and any
				// target the wall check blocks.
				if (target instanceof LivingEntity && DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) world,
						(LivingEntity) target, liveOwner)
						|| !(target instanceof LivingEntity) && DeepForestAreaControlSystem.isPointSuppressed(
								(ServerWorld) world, target.func_213303_ch(), REQUIREMENT_ID, null, liveOwner)
						|| YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(liveOwner, target)) {
					continue;
				}
				// Targets under village PvP protection are still extinguished but are never
				// slowed.
				if (target instanceof LivingEntity && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(
						liveOwner, (LivingEntity) target)) {
					target.func_70066_B();
					continue;
				}
				target.func_70066_B();
				if (target instanceof LivingEntity)
					StatusController.applyMovementSlow((LivingEntity) target, BLOCK_SLOWNESS_TICKS,
							BLOCK_SLOWNESS_AMPLIFIER, "ice_dragon_block_impact");
			}
			// The burst uses a spread of 5.0 - 2.0 = 3.0, so the visual is smaller than the
			// affected cube.
			spawnImpactParticles(world, x, y, z, 140, BLOCK_IMPACT_RADIUS - 2.0D);
		}
	}

	/**
	 * On the server, a projectile whose owner is gone returns before the trail and the age check.
	 * The client always draws the trail because it skips the owner lookup.
	 */
	public static void tickProjectile(IceDragonProjectiles.IceDragonProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		if (!projectile.field_70170_p.field_72995_K
				&& JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		// Re-sets no-gravity every tick, so the flight stays straight even if something else
		// changed the flag.
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, IceParticleParticle.particle, 6, 0.34D, 0.06D);
		// Removal happens only on the server; clients drop the entity when the server removes it.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	/**
	 * Does nothing outside a ServerWorld. The spread is clamped to the range 0.05 to 16.0, and the
	 * random seed is XORed with count so the two impact kinds give different bursts.
	 */
	private static void spawnImpactParticles(World world, double x, double y, double z, int count, double spread) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			float scale = (float) Math.max(0.05D, Math.min(16.0D, spread));
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale,
					21, serverWorld.field_73012_v.nextInt() ^ count, 96.0D);
		}
	}

	/**
	 * Checks entity registration before the arguments, so an unregistered type raises
	 * IllegalStateException even for valid input.
	 */
	private static void validateServerCast(World world, LivingEntity caster) {
		if (IceDragonProjectiles.ICE_DRAGON == null)
			throw new IllegalStateException("Ice Dragon projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Ice Dragon casts require a server world and caster.");
	}

	/**
	 * Rejects null or identical entities, client worlds, dead caster or target, and spectator
	 * targets. The village PvP check is last because it may notify, so it only runs once every
	 * other condition holds.
	 */
	private static boolean canCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster != target && caster.field_70170_p != null
				&& !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
				&& !target.func_175149_v()
				&& !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(caster, target);
	}
}
