/*
 * Runs the Great Fireball jutsu on the server, from the cast through to the impact. A player cast
 * spends chakra and spawns a charging projectile. It then starts the cooldown, plays a launch
 * sound and sends a mouth-ignition burst. An NPC cast aims the projectile at a target with spread,
 * and routes its sound to a mission's private viewer when there is one. When the projectile hits,
 * the impact methods find the live owner and scale the radius by the upgrade tier that
 * configureProjectile stored on the projectile. They then burn and push the direct target and deal
 * area damage with falloff. The impact visuals and sounds spawn only if that area damage is
 * neither absorbed nor suppressed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.entity.FireStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class GreatFireballCastHelper {
	public static final String REQUIREMENT_ID = "fire_great_fireball";
	public static final double CHAKRA_COST = 55.0D;
	/**
	 * At twenty server ticks per second, 200 ticks is a ten-second cooldown.
	 */
	public static final int COOLDOWN_TICKS = 10 * 20;
	public static final float DIRECT_DAMAGE = 10.0F;
	public static final float AOE_DAMAGE = 7.0F;
	/**
	 * This is the base radius at the lowest tier; impactRadiusAtTier scales it up for upgraded
	 * casts.
	 */
	public static final double IMPACT_AOE_RADIUS = 5.0D;
	public static final double BLOCK_AOE_RADIUS = 5.0D;
	public static final int BURN_SECONDS = 6;
	public static final double IMPACT_KNOCKBACK = 0.90D;
	/**
	 * This floor keeps even a target at the edge of the blast taking 35% of the full push.
	 */
	public static final double IMPACT_KNOCKBACK_MIN_FALLOFF = 0.35D;
	public static final double IMPACT_KNOCKBACK_UPWARD = 0.18D;
	public static final int IMPACT_VFX_DURATION = 56;
	public static final int CHARGE_TICKS = 12;
	public static final int MAX_LIFE_TICKS = 44;
	public static final float PROJECTILE_SPEED = 1.35F;
	public static final float PROJECTILE_HITBOX_SIZE = 2.35F;
	public static final float ORB_RADIUS = 1.45F;
	public static final float CORE_RADIUS = 0.62F;
	public static final float OUTER_GLOW_RADIUS = 2.05F;
	public static final float STREAM_LENGTH = 2.4F;
	public static final double CHARGE_FORWARD_OFFSET = 1.05D;
	public static final double RELEASE_FORWARD_OFFSET = 1.75D;

	/**
	 * UP and FORWARD are fallback directions for safeNormalize when a given vector has no usable
	 * length.
	 */
	private static final Vector3d UP = new Vector3d(0.0D, 1.0D, 0.0D);
	private static final Vector3d FORWARD = new Vector3d(0.0D, 0.0D, 1.0D);

	private GreatFireballCastHelper() {
	}

	/**
	 * Chakra is spent before anything spawns, so a failed spend returns false with no projectile,
	 * no cooldown and no sound.
	 */
	public static boolean cast(JutsuCastContext context) {
		var castContext = JutsuCastContext.require(context, "Great Fireball cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(CHAKRA_COST))
			return false;

		// Zero knockback is passed because pushing targets is left to applyExplosionKnockback at
		// impact.
		var projectile = spawnProjectile(player.field_70170_p, player, player.func_70681_au().nextInt(),
				PROJECTILE_SPEED, DIRECT_DAMAGE, 0);
		castContext.setCooldown(COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.95F,
				0.78F + player.func_70681_au().nextFloat() * 0.18F);
		// The projectile must exist first, because the ignition burst is sized by the upgrade
		// scale it captured while being configured.
		spawnMouthIgnition((ServerWorld) player.field_70170_p, player, projectile.getGreatFireballUpgradeScale());
		return true;
	}

	public static GreatFireballProjectiles.GreatFireballProjectile spawnProjectile(World world, LivingEntity shooter,
			int visualSeed, float speed, float damage, int knockback) {
		// A player shot has no target and zero inaccuracy, so the charge is aimed by the shooter
		// alone.
		return spawnProjectile(world, shooter, null, visualSeed, speed, damage, knockback, 0.0F);
	}

	public static GreatFireballProjectiles.GreatFireballProjectile spawnProjectile(World world, LivingEntity shooter,
			LivingEntity target, int visualSeed, float speed, float damage, int knockback, float inaccuracy) {
		var projectile = new GreatFireballProjectiles.GreatFireballProjectile(GreatFireballProjectiles.GREAT_FIREBALL,
				shooter, world);
		// The projectile is configured and charged before it is added to the world, so it enters
		// already owned, tiered and aimed.
		configureProjectile(projectile, shooter, visualSeed, damage, knockback);
		projectile.prepareGreatFireballCharge(shooter, target, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Removes only the projectiles that this player is still charging; fired fireballs and other
	 * casters' charges are left alone. The matching entities are copied into an array before
	 * removal, so nothing is removed while the world's entity stream is still being walked.
	 */
	public static void cancelChargingProjectile(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Great Fireball charge cancellation requires a server player.");
		Entity[] loaded = player.func_71121_q().getEntities()
				.filter(candidate -> candidate instanceof GreatFireballProjectiles.GreatFireballProjectile)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			if (entity instanceof GreatFireballProjectiles.GreatFireballProjectile projectile) {
				if (projectile.func_70089_S() && isOwnedChargingProjectile(player.func_110124_au(),
						projectile.getChargeCasterUuid(), projectile.isCharging()))
					projectile.func_70106_y();
			}
		}
	}

	static boolean isOwnedChargingProjectile(UUID ownerId, UUID chargeCasterId, boolean charging) {
		// This is false whenever the projectile is not charging or the owner id is null. A null
		// caster id with a non-null owner also fails, through equals.
		return charging && ownerId != null && ownerId.equals(chargeCasterId);
	}

	/**
	 * This returns false only for null arguments or a client-side world; otherwise it always fires
	 * and returns true. The 6.0 inaccuracy spreads NPC shots, unlike the exact player shot.
	 */
	public static boolean castNpc(LivingEntity npc, LivingEntity target) {
		if (npc == null || target == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return false;
		spawnProjectile(npc.field_70170_p, npc, target, npc.func_70681_au().nextInt(), PROJECTILE_SPEED, DIRECT_DAMAGE,
				0, 6.0F);
		var privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(npc);
		float pitch = 0.85F + npc.func_70681_au().nextFloat() * 0.2F;
		// With a private viewer, only that player gets the sound packet. A private source with no
		// viewer plays no sound at all. Every other NPC plays the sound to everyone nearby.
		if (privateViewer != null)
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
					SoundEvents.field_187616_bj, SoundCategory.PLAYERS, npc.func_226277_ct_(),
					npc.func_226280_cw_(), npc.func_226281_cx_(), 0.9F, pitch));
		else if (!ClanMissionSystem.isItachiNightPrivateSource(npc))
			npc.field_70170_p.func_184148_a((PlayerEntity) null, npc.func_226277_ct_(), npc.func_226280_cw_(),
					npc.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.9F, pitch);
		return true;
	}

	public static void configureProjectile(GreatFireballProjectiles.GreatFireballProjectile projectile, Entity shooter,
			int visualSeed, float damage, int knockback) {
		projectile.func_212361_a(shooter);
		// The upgrade tier is captured from the shooter here and read back from the projectile at
		// impact through impactRadiusForSource.
		projectile.setGreatFireballUpgradeTier(
				NatureJutsuCastUpgradeData.capture(projectile, shooter, REQUIREMENT_ID));
		projectile.setAuthoredDirectDamage(damage);
		projectile.func_70240_a(knockback);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.setGreatFireballVisual(visualSeed);
	}

	public static void applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget,
			Vector3d impactDirection) {
		// These shorter overloads pass directDamageLanded as false, so a living direct target gets
		// no burn or push from them.
		applyEntityImpact(world, x, y, z, owner, directTarget, impactDirection, null, false);
	}

	public static void applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget,
			Vector3d impactDirection, Entity source) {
		applyEntityImpact(world, x, y, z, owner, directTarget, impactDirection, source, false);
	}

	/**
	 * Resolves the live owner; if the owner is gone, nothing happens at all. This method does not
	 * apply the hit damage itself. It only burns and pushes a living target whose hit the caller
	 * reports as landed. Any other entity is simply set alight. The direct target is then left out
	 * of the area pass so it is not hit twice.
	 */
	public static void applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget,
			Vector3d impactDirection, Entity source, boolean directDamageLanded) {
		owner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (owner == null)
			return;
		double impactRadius = impactRadiusForSource(source);
		try (JutsuEffectContext.Scope direct = JutsuEffectContext.enterDirect(REQUIREMENT_ID,
				source == null ? UUID.randomUUID() : source.func_110124_au(), owner)) {
			if (directTarget instanceof LivingEntity directLiving) {
				if (directDamageLanded && ClanMissionSystem.canAffect(owner, directLiving)) {
					JutsuNaturalDamageTracker.ignite(directLiving, owner, "iceeramen_great_fireball", BURN_SECONDS);
					applyExplosionKnockback(directLiving, x, y, z, impactRadius);
				}
			} else if (directTarget != null) {
				directTarget.func_70015_d(BURN_SECONDS);
			}
		}

		if (applyAreaDamage(world, x, y, z, owner, directTarget, impactRadius, source))
			spawnImpact(world, x, y, z, impactDirection, 1.0F, impactRadius, true, owner, source);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner,
			Vector3d impactDirection) {
		applyBlockImpact(world, x, y, z, owner, impactDirection, null);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner,
			Vector3d impactDirection, Entity source) {
		owner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (owner == null)
			return;
		double impactRadius = impactRadiusForSource(source);
		// A block hit has no direct target, so every entity in range takes area damage. It spawns
		// a smaller, 0.88-scale, non-direct impact visual.
		if (applyAreaDamage(world, x, y, z, owner, null, impactRadius, source))
			spawnImpact(world, x, y, z, impactDirection, 0.88F, impactRadius, false, owner, source);
	}

	/**
	 * Returns false on a non-server world, when the sphere is absorbed, or when a target is
	 * suppressed. The suppression return comes partway through the loop, so targets already
	 * processed keep their damage. Callers skip the impact visual on false.
	 */
	private static boolean applyAreaDamage(World world, double x, double y, double z, Entity owner, Entity directTarget,
			double radius, Entity castEntity) {
		if (!(world instanceof ServerWorld))
			return false;
		// The query box is a cube; the squared-distance check below trims it to a sphere.
		AxisAlignedBB area = new AxisAlignedBB(x - radius, y - radius, z - radius, x + radius, y + radius,
				z + radius);
		Vector3d impactCenter = new Vector3d(x, y, z);
		try (JutsuEffectContext.Scope spherical = JutsuEffectContext.enterSphere((ServerWorld) world,
				REQUIREMENT_ID, castEntity == null ? owner : castEntity, impactCenter, radius)) {
			if (JutsuEffectContext.current().tryAbsorb())
				return false;
			DamageSource source = fireDamage(owner);
			for (LivingEntity target : MultipartCombatTargets.livingEntities(world, area,
					candidate -> candidate != owner && candidate != directTarget && candidate.func_70089_S()
							&& !candidate.func_175149_v() && !ShinobiPartyRelations
									.shouldBlockVillagePvpProtectionAndNotify(owner, candidate))) {
				double distanceSq = MultipartCombatTargets.targetDistanceSquared(target, impactCenter);
				if (distanceSq <= radius * radius && ClanMissionSystem.canAffect(owner, target)
						&& JutsuRadialCombat.hasAreaLineOfEffect(world, impactCenter, target)) {
					if (JutsuEffectContext.isCurrentAreaSuppressed(target))
						return false;
					// Damage drops by up to 45% toward the edge. With a radius of 5 and a distance
					// of 2.5, it is 1 − 0.225 = 0.775, giving 5.425 before tier scaling. Inside
					// the radius the lowest value is 0.55, so the 0.45 floor is never reached.
					float falloff = (float) Math.max(0.45D, 1.0D - Math.sqrt(distanceSq) / radius * 0.45D);
					boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target, source,
							NatureJutsuCastUpgradeData.scaleDamage(castEntity, REQUIREMENT_ID, AOE_DAMAGE * falloff));
					// Burning and knockback follow only a hit that actually dealt damage.
					if (damaged) {
						JutsuNaturalDamageTracker.ignite(target, owner, "iceeramen_great_fireball", BURN_SECONDS);
						applyExplosionKnockback(target, x, y, z, radius);
					}
				}
			}
			return true;
		}
	}

	/**
	 * This overload uses the base radius and the direct-impact variant, and passes no owner or
	 * source.
	 */
	public static void spawnImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
		spawnImpact(world, x, y, z, impactDirection, scale, IMPACT_AOE_RADIUS, true, null, null);
	}

	private static void spawnImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale,
			double impactRadius, boolean directImpact, Entity owner, Entity source) {
		if (!(world instanceof ServerWorld))
			return;
		var serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d sprayDirection = safeNormalize(impactDirection, UP);
		int impactSeed = random.nextInt();
		// The visual is sized to the radius relative to the base. A 0.88 block impact with a 5.75
		// radius gives 0.88 × 1.15 = 1.012.
		float visualScale = scale * (float) (impactRadius / IMPACT_AOE_RADIUS);
		int visualVariant = directImpact ? 1 : 0;
		// The effect entity is built before the audience is chosen. Each branch below decides
		// whether it is actually added to the world.
		FireStyleVfxEntity.CustomEntity vfx = FireStyleVfxEntity.create(serverWorld, 0, new Vector3d(x, y, z),
				new Vector3d(x + sprayDirection.field_72450_a, y + sprayDirection.field_72448_b,
						z + sprayDirection.field_72449_c),
				(float) impactRadius, IMPACT_VFX_DURATION, impactSeed);

		// Private mission sources only show the impact to their single viewer
		if (ClanMissionSystem.isItachiNightPrivateSource(source)) {
			var viewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(source);
			// Metadata must be inherited and the entity added before the burst and sounds go to
			// the viewer; otherwise that viewer sees and hears nothing.
			if (viewer != null && ClanMissionSystem.inheritItachiNightJutsuMetadata(vfx, source)
					&& serverWorld.func_217376_c(vfx)) {
				JutsuVisualBurstNetwork.sendTo(viewer, 6, new Vector3d(x, y, z), sprayDirection, visualScale,
						visualVariant, impactSeed);
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187539_bB,
						SoundCategory.PLAYERS, x, y, z, 0.86F * scale, 1.02F + random.nextFloat() * 0.12F));
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187616_bj,
						SoundCategory.PLAYERS, x, y + 0.5D, z, 0.72F * scale, 0.72F + random.nextFloat() * 0.18F));
			}
		} else if (owner instanceof ShinobiNpcEntity.CustomEntity
				&& (ClanMissionSystem.isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) owner)
						|| ClanMissionSystem.isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) owner))) {
			var viewer = ClanMissionSystem.getHuntPrivateViewer(owner);
			UUID attemptId = viewer == null ? null
					: ClanMissionSystem.getHuntJutsuAttemptId((ShinobiNpcEntity.CustomEntity) owner, viewer);
			// The effect is registered to the hunt attempt before it is added. If adding fails, it
			// is unregistered, so the registry keeps no entity that is not in the world.
			if (viewer != null && attemptId != null && ClanMissionSystem.registerHuntJutsuEntity(
					(ShinobiNpcEntity.CustomEntity) owner, viewer, vfx, attemptId)) {
				if (serverWorld.func_217376_c(vfx)) {
					JutsuVisualBurstNetwork.sendTo(viewer, 6, new Vector3d(x, y, z), sprayDirection, visualScale,
							visualVariant, impactSeed);
					viewer.field_71135_a.func_147359_a(
							new SPlaySoundEffectPacket(SoundEvents.field_187539_bB, SoundCategory.PLAYERS, x, y, z,
									0.86F * scale, 1.02F + random.nextFloat() * 0.12F));
					viewer.field_71135_a
							.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187616_bj,
									SoundCategory.PLAYERS, x, y + 0.5D, z, 0.72F * scale,
									0.72F + random.nextFloat() * 0.18F));
				} else {
					ClanMissionSystem.unregisterHuntJutsuEntity(vfx);
				}
			}
		} else {
			// Public impacts send the burst to players within 96 blocks and play both sounds to
			// everyone nearby.
			serverWorld.func_217376_c(vfx);
			JutsuVisualBurstNetwork.send(serverWorld, 6, new Vector3d(x, y, z), sprayDirection, visualScale,
					visualVariant, impactSeed, 96.0D);
			serverWorld.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187539_bB,
					SoundCategory.PLAYERS, 0.86F * scale, 1.02F + random.nextFloat() * 0.12F);
			serverWorld.func_184148_a((PlayerEntity) null, x, y + 0.5D, z, SoundEvents.field_187616_bj,
					SoundCategory.PLAYERS, 0.72F * scale, 0.72F + random.nextFloat() * 0.18F);
		}
	}

	/**
	 * Pushes outward from the blast on the horizontal plane, with a small upward lift. With a
	 * radius of 5 and a distance of 2, the falloff is 0.6, giving a horizontal push of 0.54 and a
	 * lift of 0.108. The 0.35 floor applies beyond 3.25 blocks.
	 */
	private static void applyExplosionKnockback(LivingEntity target, double x, double y, double z, double radius) {
		Vector3d away = target.func_213303_ch().func_178788_d(new Vector3d(x, y, z));
		away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
		// A target almost straight above or below the center has no horizontal offset. Its
		// coordinates are tried again here, and safeNormalize falls back to +Z if that offset is
		// still zero.
		if (away.func_189985_c() < 1.0E-6D)
			away = new Vector3d(target.func_226277_ct_() - x, 0.0D, target.func_226281_cx_() - z);
		double distance = Math
				.sqrt(Math.max(0.0D, MultipartCombatTargets.targetDistanceSquared(target, new Vector3d(x, y, z))));
		// The radius is floored at 0.1 so a zero radius cannot divide by zero.
		double falloff = Math.max(IMPACT_KNOCKBACK_MIN_FALLOFF, 1.0D - distance / Math.max(0.1D, radius));
		Vector3d push = safeNormalize(away, FORWARD).func_186678_a(IMPACT_KNOCKBACK * falloff);
		target.func_70024_g(push.field_72450_a, IMPACT_KNOCKBACK_UPWARD * falloff, push.field_72449_c);
		target.field_70133_I = true;
	}

	private static void spawnMouthIgnition(ServerWorld world, LivingEntity shooter, float upgradeScale) {
		// The ignition point is 0.7 blocks along the look direction, scaled by its horizontal
		// parts, and 0.12 below the shooter's eye height. It is sent as burst type 7 to players
		// within 64 blocks.
		Vector3d look = safeNormalize(shooter.func_70040_Z(), FORWARD);
		double x = shooter.func_226277_ct_() + look.field_72450_a * 0.7D;
		double y = shooter.func_226280_cw_() - 0.12D;
		double z = shooter.func_226281_cx_() + look.field_72449_c * 0.7D;
		JutsuVisualBurstNetwork.send(world, 7, new Vector3d(x, y, z), look, upgradeScale, 0, world.field_73012_v.nextInt(),
				64.0D);
	}

	/**
	 * Rejects non-finite and non-positive speeds, and also any scaled speed too large for a float.
	 * For example, 1.35 with a scale of 1.15 gives 1.5525.
	 */
	static float projectileSpeedAtTier(float authoredSpeed, NatureJutsuUpgradeTier tier) {
		if (!Float.isFinite(authoredSpeed) || authoredSpeed <= 0.0F)
			throw new IllegalArgumentException(
					"Great Fireball authored speed must be finite and positive: " + authoredSpeed);
		double projected = authoredSpeed * NatureJutsuUpgradeEffects.additiveFifteenPercentScale(tier);
		if (!Double.isFinite(projected) || projected > Float.MAX_VALUE)
			throw new IllegalArgumentException("Great Fireball projected speed exceeds the float range: " + projected);
		return (float) projected;
	}

	static double impactRadiusAtTier(NatureJutsuUpgradeTier tier) {
		return IMPACT_AOE_RADIUS * NatureJutsuUpgradeEffects.additiveFifteenPercentScale(tier);
	}

	private static double impactRadiusForSource(Entity source) {
		// The tier comes from the projectile that captured it in configureProjectile, not from the
		// owner's current state.
		return impactRadiusAtTier(NatureJutsuCastUpgradeData.getCapturedTier(source, REQUIREMENT_ID));
	}

	private static DamageSource fireDamage(Entity owner) {
		return ElementalJutsuDamage.greatFireball(owner);
	}

	/**
	 * A vector with a squared length under 1.0E-6 counts as zero. Then the fallback is normalized
	 * instead, and FORWARD is returned if the fallback is also missing or zero.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D) {
			if (fallback == null || fallback.func_189985_c() < 1.0E-6D)
				return FORWARD;
			return fallback.func_72432_b();
		}
		return value.func_72432_b();
	}
}
