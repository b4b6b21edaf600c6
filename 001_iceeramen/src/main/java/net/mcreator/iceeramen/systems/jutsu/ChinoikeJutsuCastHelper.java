/*
 * Casts two blood jutsu on the server and drives their projectiles from spawn to impact. Each cast
 * method checks the context, spends chakra, fires a projectile through the matching spawn method,
 * sets a cooldown and plays a sound. Blood Dragon also queues a follow-up volley. The projectile
 * classes call back into the tick and impact methods, which act only while a live owner exists. A
 * Blood Dragon impact applies a drowning status over an area. An Exploding Human hit roots the
 * target and queues timed damage pulses through JutsuTaskScheduler, which looks entities up again
 * by UUID on each run.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ChinoikeJutsuCastHelper {
   public static final String BLOOD_DRAGON_REQUIREMENT_ID = "chinoike_blood_dragon";
   public static final String EXPLODING_HUMAN_REQUIREMENT_ID = "chinoike_exploding_human";
   public static final double BLOOD_DRAGON_CHAKRA_COST = 50.0;
   public static final double EXPLODING_HUMAN_CHAKRA_COST = 50.0;
   public static final int BLOOD_DRAGON_COOLDOWN_TICKS = 75;
   public static final int EXPLODING_HUMAN_COOLDOWN_TICKS = 75;
   /**
    * Lifetime ceiling: the tick methods compare field_70173_aa against this same 200 value and
    * remove the projectile on the server once it is reached.
    */
   public static final int PROJECTILE_MAX_LIFE_TICKS = 200;
   public static final float PROJECTILE_SPEED = 2.0F;
   public static final float BLOOD_DRAGON_INITIAL_DAMAGE = 2.0F;
   public static final float BLOOD_DRAGON_VOLLEY_DAMAGE = 5.0F;
   public static final int BLOOD_DRAGON_VOLLEY_COUNT = 5;
   public static final int BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS = 5;
   /**
    * Half-width of the cube searched for drowning targets. An entity hit at radius 4 covers an
    * 8-block-wide box, and a block hit at radius 3 covers a 6-block-wide box.
    */
   public static final double BLOOD_DRAGON_ENTITY_RADIUS = 4.0;
   public static final double BLOOD_DRAGON_BLOCK_RADIUS = 3.0;
   public static final float EXPLODING_HUMAN_PROJECTILE_DAMAGE = 3.0F;
   /**
    * Initial root length on a direct hit. The five pulses come 10 ticks apart, so the last lands
    * at tick 50, inside these 100 ticks.
    */
   public static final int EXPLODING_HUMAN_ROOT_TICKS = 100;
   public static final int EXPLODING_HUMAN_PULSE_INTERVAL_TICKS = 10;
   /**
    * Source key passed to CombatControlStatusSystem for the initial root and for every pulse.
    */
   private static final String EXPLODING_HUMAN_CONTROL_SOURCE = "chinoike_exploding_human";
   // Damage of each successive pulse after an Exploding Human hit
   private static final float[] EXPLODING_HUMAN_PULSE_DAMAGE = new float[]{2.0F, 6.0F, 6.0F, 6.0F, 6.0F};


   private ChinoikeJutsuCastHelper() {
   }

   /**
    * When chakra cannot be spent, returns false with no projectile, no volley and no cooldown.
    * Otherwise fires one aimed 2-damage shot at once and queues five 5-damage follow-ups.
    */
   public static boolean castBloodDragon(JutsuCastContext context) {
      // The requirement id passed here equals BLOOD_DRAGON_REQUIREMENT_ID, and the returned
      // context is used for every later step.
      JutsuCastContext castContext = JutsuCastContext.require(context, "Blood Dragon cast", "chinoike_blood_dragon");
      ServerPlayerEntity player = castContext.getPlayer();
      // The 50.0 spent here matches BLOOD_DRAGON_CHAKRA_COST, and the 75 set below matches
      // BLOOD_DRAGON_COOLDOWN_TICKS.
      if (!castContext.spendChakra(50.0)) {
         return false;
      }

      // Initial shot: speed 2, no knockback and zero inaccuracy, aimed along the player's
      // func_70040_Z vector.
      spawnBloodDragonProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED, BLOOD_DRAGON_INITIAL_DAMAGE, 0, 0.0F);
      // The volley is keyed by the player's UUID, so each delayed run works on whatever caster
      // entity the scheduler hands it at that time.
      new DelayedBloodDragonVolley(BLOOD_DRAGON_VOLLEY_COUNT).start((ServerWorld)player.field_70170_p, player.func_110124_au());
      castContext.setCooldown(75);
      playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.78F, 0.92F);
      return true;
   }

   /**
    * Same flow as castBloodDragon, but with a single 3-damage projectile and no follow-up task;
    * all its effects come from the impact handler.
    */
   public static boolean castExplodingHuman(JutsuCastContext context) {
      JutsuCastContext castContext = JutsuCastContext.require(context, "Exploding Human cast", "chinoike_exploding_human");
      ServerPlayerEntity player = castContext.getPlayer();
      if (!castContext.spendChakra(50.0)) {
         return false;
      }

      spawnExplodingHumanProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED, 3.0F, 0, 0.0F);
      castContext.setCooldown(75);
      playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.72F, 0.7F);
      return true;
   }

   /**
    * Throws before spawning if the entity type is missing, or if the world or caster is null or
    * the world is client-side. Otherwise it configures, positions and launches the projectile,
    * adds it to the world and returns it.
    */
   public static ChinoikeProjectiles.BloodDragonProjectile spawnBloodDragonProjectile(World level, LivingEntity caster, Vector3d direction, float velocity, float damage, int knockbackStrength, float inaccuracy) {
      validateBloodDragonCast(level, caster);
      // The direction goes through WaterDragonCastHelper.safeNormalize, which also receives the
      // caster's current func_70040_Z vector.
      Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, caster.func_70040_Z());
      ChinoikeProjectiles.BloodDragonProjectile projectile = new ChinoikeProjectiles.BloodDragonProjectile(ChinoikeProjectiles.BLOOD_DRAGON, caster, level);
      // The caster is set as owner here; the impact and tick handlers look the owner up again and
      // do nothing without a live one.
      projectile.func_212361_a(caster);
      projectile.func_174810_b(true);
      projectile.func_70243_d(false);
      projectile.func_189654_d(true);
      projectile.func_70239_b(damage);
      projectile.func_70240_a(knockbackStrength);
      // Pickup is disallowed, so players can't pick the projectile up.
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      // The projectile starts at the caster's x and z, 0.1 below the func_226280_cw_ height,
      // before velocity is applied.
      projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
      // Speed and spread come from velocity and inaccuracy: the volley passes 1.2 and 1.0, and the
      // initial shots pass 2.0 and 0.
      projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, velocity, inaccuracy);
      level.func_217376_c(projectile);
      return projectile;
   }

   /**
    * Mirror of spawnBloodDragonProjectile; only the validation and the entity type differ.
    */
   public static ChinoikeProjectiles.ExplodingHumanProjectile spawnExplodingHumanProjectile(World level, LivingEntity caster, Vector3d direction, float velocity, float damage, int knockbackStrength, float inaccuracy) {
      validateExplodingHumanCast(level, caster);
      Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, caster.func_70040_Z());
      ChinoikeProjectiles.ExplodingHumanProjectile projectile = new ChinoikeProjectiles.ExplodingHumanProjectile(ChinoikeProjectiles.EXPLODING_HUMAN, caster, level);
      projectile.func_212361_a(caster);
      projectile.func_174810_b(true);
      projectile.func_70243_d(false);
      projectile.func_189654_d(true);
      projectile.func_70239_b(damage);
      projectile.func_70240_a(knockbackStrength);
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
      projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, velocity, inaccuracy);
      level.func_217376_c(projectile);
      return projectile;
   }

   /**
    * Server-only. With a null projectile or world, a client world, or no live owner, it returns
    * without removing the projectile.
    */
   public static void applyBloodDragonEntityImpact(ChinoikeProjectiles.BloodDragonProjectile projectile, Entity directHit) {
      if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
         return;
      }

      Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      if (owner == null) {
         return;
      }

      // Uses the 4-block entity radius with 180 particles, so the burst intensity is 180 / 32 =
      // 5.625.
      applyBloodDragonImpact(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), owner, directHit, BLOOD_DRAGON_ENTITY_RADIUS, 180, 3.0D, 4.0D, 3.0D);
      // Removal follows the area effect, ending the projectile after its first entity hit.
      projectile.func_70106_y();
   }

   /**
    * Block variant: centred on the given coordinates, with a 3-block radius, 120 particles
    * (intensity 3.75) and no direct-hit entity.
    */
   public static void applyBloodDragonBlockImpact(ChinoikeProjectiles.BloodDragonProjectile projectile, double x, double y, double z) {
      if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
         return;
      }

      Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      if (owner == null) {
         return;
      }

      applyBloodDragonImpact(projectile.field_70170_p, x, y, z, owner, null, BLOOD_DRAGON_BLOCK_RADIUS, 120, 3.0D, 3.0D, 3.0D);
      projectile.func_70106_y();
   }

   /**
    * Runs on both sides. Only the server checks the owner and enforces the lifetime, and
    * spawnBloodParticles sends nothing on clients.
    */
   public static void tickBloodDragonProjectile(ChinoikeProjectiles.BloodDragonProjectile projectile) {
      if (projectile == null || projectile.field_70170_p == null) {
         return;
      }

      // With no live owner, the server skips the rest of this tick, including the lifetime check.
      if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
         return;
      }

      // Re-applies on every tick the same flag and pickup status that were set at spawn.
      projectile.func_189654_d(true);
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      // Five particles give 5 / 32 ≈ 0.16, which is clamped up to the minimum intensity of 0.25.
      spawnBloodParticles(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 5, 0.5D, 0.5D, 0.5D);
      if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= 200) {
         projectile.func_70106_y();
      }
   }

   /**
    * Only a living direct hit that passes isValidTarget gets rooted and pulsed; any other
    * server-side hit with a live owner just removes the projectile.
    */
   public static void applyExplodingHumanEntityImpact(ChinoikeProjectiles.ExplodingHumanProjectile projectile, Entity directHit) {
      if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
         return;
      }

      Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      if (owner == null) {
         return;
      }

      if (directHit instanceof LivingEntity && isValidTarget(owner, (LivingEntity)directHit)) {
         LivingEntity target = (LivingEntity)directHit;
         // The root lasts 100 ticks and is anchored at the position returned by the target's
         // func_213303_ch.
         CombatControlStatusSystem.rootAndSilence(target, EXPLODING_HUMAN_ROOT_TICKS, target.func_213303_ch(), EXPLODING_HUMAN_CONTROL_SOURCE);
         spawnBloodParticles(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 60, 2.0D, 2.0D, 2.0D);
         // Pulses are scheduled under the owner's UUID and hold the target's UUID, which is looked
         // up again on each run.
         new DelayedExplodingHumanDamage(target.func_110124_au()).start((ServerWorld)projectile.field_70170_p, owner.func_110124_au());
      }

      projectile.func_70106_y();
   }

   /**
    * Same owner and lifetime handling as the Blood Dragon tick, but without trail particles.
    */
   public static void tickExplodingHumanProjectile(ChinoikeProjectiles.ExplodingHumanProjectile projectile) {
      if (projectile == null || projectile.field_70170_p == null) {
         return;
      }

      if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
         return;
      }

      projectile.func_189654_d(true);
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= 200) {
         projectile.func_70106_y();
      }
   }

   /**
    * Resolves the owner again through getLiveOwner, then drowns every living entity in the cube
    * that passes isValidTarget, so the owner is never affected. Particles spawn even when the cube
    * holds no target.
    */
   private static void applyBloodDragonImpact(World level, double x, double y, double z, Entity owner, Entity directHit, double radius, int particleCount, double particleSpreadX, double particleSpreadY, double particleSpreadZ) {
      if (level == null || level.field_72995_K) {
         return;
      }

      Entity sourceOwner = JutsuOwnerLifecycle.getLiveOwner(level, owner);
      if (sourceOwner == null) {
         return;
      }

      AxisAlignedBB area = new AxisAlignedBB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
      List<LivingEntity> targets = level.func_175647_a(LivingEntity.class, area, candidate -> isValidTarget(sourceOwner, candidate));
      for (LivingEntity target : targets) {
         WaterDrowningStatusSystem.apply(target, sourceOwner, "iceeramen_blood_dragon_drowning");
      }
      spawnBloodParticles(level, x, y, z, particleCount, particleSpreadX, particleSpreadY, particleSpreadZ);
   }

   /**
    * Does nothing for a null target or one failing func_70089_S. Otherwise it deals damage
    * credited to the owner, re-roots for Math.max(8, 20) = 20 ticks and bursts particles at the
    * target.
    */
   private static void spawnExplodingHumanPulse(ServerWorld level, Entity owner, LivingEntity target, float damage, int particleCount) {
      if (target == null || !target.func_70089_S()) {
         return;
      }

      double x = target.func_226277_ct_();
      // y is raised by half of func_213302_cg; a value of 1.8 lifts it by 0.9.
      double y = target.func_226278_cu_() + (double)(target.func_213302_cg() * 0.5F);
      double z = target.func_226281_cx_();
      // Passes the damage type id iceeramen_chinoike_exploding_human, and
      // ShinobiDamageFeedbackAttribution credits the hit to the owner.
      ShinobiDamageFeedbackAttribution.attack(owner, target, ElementalJutsuDamage.fromDamageType("iceeramen_chinoike_exploding_human", owner), damage);
      CombatControlStatusSystem.rootAndSilence(target, Math.max(8, 20), target.func_213303_ch(), EXPLODING_HUMAN_CONTROL_SOURCE);
      spawnBloodParticles(level, x, y, z, particleCount, 3.0D, 3.0D, 3.0D);
   }

   /**
    * Only a ServerWorld sends anything. particleCount does not count particles here; it only
    * scales the burst intensity.
    */
   private static void spawnBloodParticles(World level, double x, double y, double z, int particleCount, double offsetX, double offsetY, double offsetZ) {
      if (level instanceof ServerWorld) {
         ServerWorld server = (ServerWorld)level;
         // Burst scale follows the particle count, clamped to [0.25, 8]
         float intensity = Math.max(0.25F, Math.min(8.0F, (float)particleCount / 32.0F));
         // The seed mixes a random int with the hash of the summed spreads; spreads of 3, 3 and 3
         // hash the Double 9.0.
         JutsuVisualBurstNetwork.send(server, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), intensity, 19, server.field_73012_v.nextInt() ^ Double.valueOf(offsetX + offsetY + offsetZ).hashCode(), 96.0D);
      }
   }

   private static void playCastSound(World level, double x, double y, double z, float volume, float pitch) {
      if (level == null) {
         return;
      }

      // Passing a null player excludes no one from hearing the sound.
      level.func_184148_a((PlayerEntity)null, x, y, z, SoundEvents.field_187737_v, SoundCategory.PLAYERS, volume, pitch);
   }

   /**
    * Excludes null, the caster itself, any entity failing func_70089_S and any entity for which
    * func_175149_v holds.
    */
   private static boolean isValidTarget(Entity caster, LivingEntity target) {
      return target != null && target != caster && target.func_70089_S() && !target.func_175149_v();
   }

   /**
    * The type check comes first, so a missing registration is reported as IllegalStateException
    * even when the arguments are valid.
    */
   private static void validateBloodDragonCast(World level, LivingEntity caster) {
      if (ChinoikeProjectiles.BLOOD_DRAGON == null) {
         throw new IllegalStateException("Blood Dragon projectile entity type is not registered.");
      }

      if (level == null || caster == null || level.field_72995_K) {
         throw new IllegalArgumentException("Blood Dragon casts require a server world and caster.");
      }
   }

   private static void validateExplodingHumanCast(World level, LivingEntity caster) {
      if (ChinoikeProjectiles.EXPLODING_HUMAN == null) {
         throw new IllegalStateException("Exploding Human projectile entity type is not registered.");
      }

      if (level == null || caster == null || level.field_72995_K) {
         throw new IllegalArgumentException("Exploding Human casts require a server world and caster.");
      }
   }

   /**
    * Fires the delayed volley shots; remaining counts the shots still to fire.
    */
   private static final class DelayedBloodDragonVolley implements JutsuTaskScheduler.Task {
      private int remaining;

      private DelayedBloodDragonVolley(int amount) {
         remaining = amount;
      }

      /**
       * The first run is scheduled one interval, 5 ticks, after the cast.
       */
      private void start(ServerWorld level, UUID casterId) {
         JutsuTaskScheduler.schedule(level, casterId, BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS, this);
      }

      /**
       * Each run fires one shot along the caster's current look, with speed 1.2, damage 5,
       * knockback 1 and inaccuracy 1.0. It returns -1 for a non-living caster or after the last
       * shot, and 5 otherwise. Starting from 5, runs reduce remaining to 4, 3, 2, 1 and 0, and the
       * fifth run returns -1.
       */
      @Override
      public int run(ServerWorld level, Entity caster) {
         if (!(caster instanceof LivingEntity)) {
            return -1;
         }

         LivingEntity shooter = (LivingEntity)caster;
         spawnBloodDragonProjectile(level, shooter, shooter.func_70040_Z(), 1.2F, BLOOD_DRAGON_VOLLEY_DAMAGE, 1, 1.0F);
         remaining -= 1;
               return remaining <= 0 ? -1 : BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS;
      }
   }

   /**
    * Drives the pulses; stage indexes EXPLODING_HUMAN_PULSE_DAMAGE and sets the particle count.
    */
   private static final class DelayedExplodingHumanDamage implements JutsuTaskScheduler.Task {
      private final UUID targetId;
      private int stage;

      private DelayedExplodingHumanDamage(UUID targetId) {
         this.targetId = targetId;
      }

      private void start(ServerWorld level, UUID ownerId) {
         JutsuTaskScheduler.schedule(level, ownerId, EXPLODING_HUMAN_PULSE_INTERVAL_TICKS, this);
      }

      @Override
      public int run(ServerWorld level, Entity caster) {
         // A target that is gone or fails func_70089_S ends the sequence with -1.
         Entity entity = level.func_217461_a(targetId);
         if (!(entity instanceof LivingEntity) || !entity.func_70089_S()) {
            return -1;
         }

         // Counts rise 40, 70, 100, 130 and 160 across stages 0 to 4, giving intensities from 1.25
         // up to 5.0.
         int particleCount = 40 + stage * 30;
         spawnExplodingHumanPulse(level, caster, (LivingEntity)entity, EXPLODING_HUMAN_PULSE_DAMAGE[stage], particleCount);
         stage += 1;
               // stage reaches 5 after the fifth pulse, which matches the array length, so the
               // next run never reads past the end.
               return stage >= EXPLODING_HUMAN_PULSE_DAMAGE.length ? -1 : EXPLODING_HUMAN_PULSE_INTERVAL_TICKS;
      }
   }
}
