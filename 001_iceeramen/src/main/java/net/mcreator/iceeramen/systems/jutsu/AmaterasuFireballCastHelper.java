/*
 * Spawns and drives the Amaterasu fireball. Player casts go through a jutsu context that charges
 * chakra and sets a cooldown, NPC casts aim at a target, and both build the projectile through
 * configureProjectile. The projectile entity calls back into applyImpact when it hits and into
 * tickProjectile on every tick. Impact damage, burning, particles and sound only happen while the
 * owner is still live, and ClanMissionSystem can limit who is hit or send the effects to one
 * private viewer instead of the whole world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.particle.AmaterasuParticleParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class AmaterasuFireballCastHelper {
   /**
    * The two requirement ids that cast accepts; cast compares against the same strings written out
    * as literals.
    */
   public static final String ITACHI_REQUIREMENT_ID = "itachi_amatersu_fireball";
   public static final String SASUKE_REQUIREMENT_ID = "sasuke_uchiha_amatersu_fireball";
   /**
    * cast and castNpc pass these tuning values as literals that equal the constants, so editing a
    * constant alone does not change what those paths do.
    */
   public static final float PLAYER_PROJECTILE_SPEED = 1.0F;
   public static final double PLAYER_PROJECTILE_DAMAGE = 15.0D;
   public static final int PLAYER_PROJECTILE_KNOCKBACK = 5;
   public static final float NPC_PROJECTILE_SPEED = 2.0F;
   public static final double NPC_PROJECTILE_DAMAGE = 12.0D;
   public static final int NPC_PROJECTILE_KNOCKBACK = 0;
   public static final float NPC_INACCURACY = 12.0F;
   /**
    * applyImpact and tickProjectile also use literals equal to these: a 2.5 block half-width, 5
    * damage, 25 seconds of fire and a 200 tick lifetime.
    */
   public static final double IMPACT_RADIUS = 2.5D;
   public static final float IMPACT_DAMAGE = 5.0F;
   public static final int BURN_SECONDS = 25;
   public static final int MAX_LIFE_TICKS = 200;

   private AmaterasuFireballCastHelper() {
   }

   /**
    * Throws if the context is missing or carries another jutsu's requirement. Returns false
    * without spawning anything when chakra cannot be paid, and sets the cooldown only after a
    * fireball has been spawned.
    */
   public static boolean cast(JutsuCastContext context) {
      JutsuCastContext resolvedContext = JutsuCastContext.require(context, "Amaterasu Fireball cast");
      ServerPlayerEntity player = resolvedContext.getPlayer();
      JutsuRequirement requirement = resolvedContext.getRequirement();
      if (!"itachi_amatersu_fireball".equals(requirement.getId()) && !"sasuke_uchiha_amatersu_fireball".equals(requirement.getId())) {
         throw new IllegalStateException("Amaterasu Fireball cast received requirement id " + requirement.getId() + ".");
      } else if (!resolvedContext.spendChakra(requirement.getChakraCost())) {
         return false;
      } else {
         spawnFromLook(player.field_70170_p, player, 1.0F, 15.0D, 5);
         resolvedContext.setCooldown(requirement.getCooldownTicks());
         return true;
      }
   }

   /**
    * Returns false instead of throwing when canCast rejects the pair, so AI callers can retry. On
    * success it spawns an arcing shot and plays the cast sound.
    */
   public static boolean castNpc(LivingEntity caster, LivingEntity target) {
      if (!canCast(caster, target)) {
         return false;
      } else {
         spawnAtTarget(caster.field_70170_p, caster, target, 2.0F, 12.0D, 0, 12.0F);
         ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(caster);
         // The random pitch falls between 0.72 and 0.84.
         float pitch = 0.72F + caster.func_70681_au().nextFloat() * 0.12F;
         // A private viewer hears the sound alone through a direct packet. A private source with
         // no viewer plays nothing, and any other caster plays the sound for the world.
         if (privateViewer != null) {
            privateViewer.field_71135_a.func_147359_a((IPacket)new SPlaySoundEffectPacket(SoundEvents.field_187616_bj, SoundCategory.PLAYERS, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), 0.85F, pitch));
         } else if (!ClanMissionSystem.isItachiNightPrivateSource(caster)) {
            caster.field_70170_p.func_184148_a((PlayerEntity)null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F, pitch);
         }

         return true;
      }
   }

   /**
    * Fires along the caster's look vector at twice the given velocity with no spread, adds the
    * entity to the world and plays the cast sound for the world. Throws unless the world is on the
    * server.
    */
   public static AmaterasuProjectiles.AmaterasuFireballProjectile spawnFromLook(World world, LivingEntity caster, float velocity, double damage, int knockback) {
      validateServerCast(world, caster);
      AmaterasuProjectiles.AmaterasuFireballProjectile fireball = new AmaterasuProjectiles.AmaterasuFireballProjectile(AmaterasuProjectiles.AMATERASU_FIREBALL, caster, world);
      configureProjectile(fireball, damage, knockback);
      fireball.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, velocity * 2.0F, 0.0F);
      world.func_217376_c(fireball);
      world.func_184148_a((PlayerEntity)null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F, 0.72F + caster.func_70681_au().nextFloat() * 0.12F);
      return fireball;
   }

   /**
    * Aims from the caster toward the target, using the given velocity and spread. Throws on a
    * client world, a missing caster or a null target.
    */
   public static AmaterasuProjectiles.AmaterasuFireballProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target, float velocity, double damage, int knockback, float inaccuracy) {
      validateServerCast(world, caster);
      if (target == null) {
         throw new IllegalArgumentException("Amaterasu Fireball target casts require a server world, caster, and target.");
      } else {
         AmaterasuProjectiles.AmaterasuFireballProjectile fireball = new AmaterasuProjectiles.AmaterasuFireballProjectile(AmaterasuProjectiles.AMATERASU_FIREBALL, caster, world);
         configureProjectile(fireball, damage, knockback);
         // Aims 1.1 below the target's eye height, and the vertical part adds 0.2 per block of
         // horizontal distance to arc the shot. For example, at 10 blocks away the aim rises by
         // 2.0.
         double targetY = target.func_226278_cu_() + (double)target.func_70047_e() - 1.1D;
         double dx = target.func_226277_ct_() - caster.func_226277_ct_();
         double dz = target.func_226281_cx_() - caster.func_226281_cx_();
         double horizontalDistance = (double)MathHelper.func_76133_a(dx * dx + dz * dz);
         fireball.func_70186_c(dx, targetY - fireball.func_226278_cu_() + horizontalDistance * 0.2D, dz, velocity, inaccuracy);
         world.func_217376_c(fireball);
         return fireball;
      }
   }

   /**
    * Makes the projectile silent, non-critical, gravity-free and impossible to pick up, with the
    * given damage and knockback.
    */
   public static void configureProjectile(AmaterasuProjectiles.AmaterasuFireballProjectile fireball, double damage, int knockback) {
      if (fireball == null) {
         throw new IllegalArgumentException("Amaterasu Fireball projectile cannot be null.");
      } else {
         fireball.func_174810_b(true);
         fireball.func_70243_d(false);
         fireball.func_70239_b(damage);
         fireball.func_70240_a(knockback);
         fireball.func_189654_d(true);
         fireball.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      }
   }

   public static void applyImpact(World world, double x, double y, double z, Entity owner, int particleBursts, int particlesPerBurst) {
      applyImpact(world, x, y, z, owner, (Entity)null, particleBursts, particlesPerBurst);
   }

   /**
    * Does nothing on the client or once the owner is no longer live. Otherwise it damages and
    * ignites every other live entity in a 5 block cube, then sends the particle burst and sound.
    */
   public static void applyImpact(World world, double x, double y, double z, Entity owner, Entity impactSource, int particleBursts, int particlesPerBurst) {
      if (world != null && !world.field_72995_K) {
         Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
         if (liveOwner == null) {
            return;
         }

         AxisAlignedBB area = new AxisAlignedBB(x - 2.5D, y - 2.5D, z - 2.5D, x + 2.5D, y + 2.5D, z + 2.5D);
         for (Entity target : world.func_175647_a(Entity.class, area, (candidate) -> {
            return candidate != null && candidate.func_70089_S() && candidate != liveOwner;
         })) {
            // Only living targets go through the clan check. The projectile, when present, is used
            // as the source, so non-living entities in range are always hit.
            if (target instanceof LivingEntity && !ClanMissionSystem.canAffect(impactSource != null ? impactSource : liveOwner, (LivingEntity)target)) {
               continue;
            }

            // Tags the fire with the owner so later burn damage can be credited to that owner.
            target.func_70097_a(ElementalJutsuDamage.fromDamageType("iceeramen_amaterasu_fireball", liveOwner), 5.0F);
            JutsuNaturalDamageTracker.tagFire(target, liveOwner, "iceeramen_amaterasu_fireball");
            target.func_70015_d(25);
         }

         if (world instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld)world;
            int bursts = Math.max(1, particleBursts);
            int count = Math.max(1, particlesPerBurst);
            // Scale is bursts × particles / 80, clamped to 0.3–4.0. For example, 20 × 6 gives 1.5,
            // and 25 × 20 gives 6.25, which is clamped to 4.0.
            float scale = Math.max(0.3F, Math.min(4.0F, (float)(count * bursts) / 80.0F));
            int variant = serverWorld.field_73012_v.nextInt();
            float pitch = 0.58F + serverWorld.field_73012_v.nextFloat() * 0.1F;
            ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(impactSource);
            // This uses the same routing as castNpc: a private viewer alone, or the whole world
            // within 96 blocks, or nothing for a private source that has no viewer.
            if (privateViewer != null) {
               JutsuVisualBurstNetwork.sendTo(privateViewer, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 17, variant);
               privateViewer.field_71135_a.func_147359_a((IPacket)new SPlaySoundEffectPacket(SoundEvents.field_187616_bj, SoundCategory.PLAYERS, x, y, z, 0.82F, pitch));
            } else if (!ClanMissionSystem.isItachiNightPrivateSource(impactSource)) {
               JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 17, variant, 96.0D);
               serverWorld.func_184148_a((PlayerEntity)null, x, y, z, SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.82F, pitch);
            }
            return;
         }
      }
   }

   /**
    * Gravity is turned off again on every tick. On the server, a fireball whose owner is gone
    * returns early, so it spawns no trail and skips the lifetime check.
    */
   public static void tickProjectile(AmaterasuProjectiles.AmaterasuFireballProjectile fireball) {
      if (fireball != null && fireball.field_70170_p != null) {
         fireball.func_189654_d(true);
         if (!fireball.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(fireball) == null) {
            return;
         }

         JutsuClientParticleTrail.spawn(fireball, AmaterasuParticleParticle.particle, 5, 0.32D, 0.09D);
         // After 200 ticks in flight the server removes the fireball even if it never hit
         // anything.
         if (!fireball.field_70170_p.field_72995_K && fireball.field_70173_aa >= 200) {
            fireball.func_70106_y();
         }
      }
   }

   /**
    * Requires two distinct, live, non-null entities, a server-side caster world, and a target that
    * is not a spectator.
    */
   private static boolean canCast(LivingEntity caster, LivingEntity target) {
      return caster != null && target != null && caster != target && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
   }

   /**
    * The entity type is checked first, so a missing registration is reported even when the other
    * arguments are valid.
    */
   private static void validateServerCast(World world, LivingEntity caster) {
      if (AmaterasuProjectiles.AMATERASU_FIREBALL == null) {
         throw new IllegalStateException("Amaterasu Fireball projectile entity type is not registered.");
      } else if (world == null || caster == null || world.field_72995_K) {
         throw new IllegalArgumentException("Amaterasu Fireball casts require a server world and caster.");
      }
   }
}
