/*
 * Casts two wind techniques and runs them step by step: a piercing Vacuum Wave projectile, and a
 * Breakthrough cone held in front of the caster by a controller entity that never moves. Player
 * casts spend chakra and then spawn the entity, while NPC casts only check that caster and target
 * are alive and share a world before spawning an entity aimed at the target. The two tick methods
 * draw particles when the entity's world is client-side and otherwise handle block collision,
 * damage, knockback and projectile reflection. A player's running Breakthrough is tracked by its
 * entity id in the player's persistent data, and a second cast is refused until that id is cleared
 * or points at a controller that is gone or fading.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members, and the private constructor below stops it from being instantiated.
 */
public final class WindReleaseCastHelper {
   /**
    * Requirement ids are repeated as string literals at their call sites, so renaming one here
    * does not update those calls.
    */
   public static final String VACUUM_WAVE_REQUIREMENT_ID = "wind_release_vacuum_wave";
   public static final String BREAKTHROUGH_REQUIREMENT_ID = "wind_release_breakthrough";
   public static final double VACUUM_WAVE_CHAKRA_COST = 45.0;
   public static final int VACUUM_WAVE_COOLDOWN_TICKS = 60;
   public static final float VACUUM_WAVE_DAMAGE = 14.0F;
   public static final int VACUUM_WAVE_KNOCKBACK = 1;
   /**
    * spawnVacuumWaveAtTarget and castVacuumWave pass 3.25F, 14.0F and 1 directly, equal to speed,
    * damage and knockback here; tickVacuumWave uses 30.0, 46 and 2 for range, life and pierces,
    * and applyVacuumWaveHits uses 1.35 for the hit radius.
    */
   public static final float VACUUM_WAVE_SPEED = 3.25F;
   public static final double VACUUM_WAVE_RANGE = 30.0;
   public static final int VACUUM_WAVE_MAX_LIFE_TICKS = 46;
   public static final int VACUUM_WAVE_MAX_PIERCES = 2;
   public static final double VACUUM_WAVE_HIT_RADIUS = 1.35;
   public static final double BREAKTHROUGH_CHAKRA_COST = 65.0;
   public static final int BREAKTHROUGH_COOLDOWN_TICKS = 90;
   public static final float BREAKTHROUGH_DAMAGE = 5.0F;
   public static final float BREAKTHROUGH_PULSE_DAMAGE = 1.0F;
   /**
    * applyBreakthroughPressure pulses each target at most once per 10 ticks for 1.0 damage, the
    * same values as these two constants.
    */
   public static final int BREAKTHROUGH_PULSE_INTERVAL_TICKS = 10;
   public static final double BREAKTHROUGH_RANGE = 14.0;
   public static final int BREAKTHROUGH_DURATION_TICKS = 24;
   public static final int BREAKTHROUGH_VISUAL_RAMP_TICKS = 12;
   public static final int BREAKTHROUGH_MAX_CHANNEL_TICKS = 100;
   public static final int BREAKTHROUGH_NPC_CHANNEL_TICKS = 50;
   public static final int BREAKTHROUGH_FADE_TICKS = 5;
   /**
    * isPointInsideBreakthrough widens the hit cone from 0.72 at the origin to 0.72 + 3.43 = 4.15
    * at the active range, matching these two radii.
    */
   public static final double BREAKTHROUGH_START_RADIUS = 0.72;
   public static final double BREAKTHROUGH_END_RADIUS = 4.15;
   public static final double BREAKTHROUGH_VORTEX_THROAT_RADIUS = 0.48;
   /**
    * breakthroughVortexConeRadius grows the visual radius from 0.48 to 0.48 + 8.77 = 9.25 and
    * raises its parameter to the power 1.25 before easing, matching these constants; the result is
    * then scaled by 0.72 to 1.0 with progress.
    */
   public static final double BREAKTHROUGH_VORTEX_END_RADIUS = 9.25;
   public static final double BREAKTHROUGH_VORTEX_CONE_POWER = 1.25;
   public static final double BREAKTHROUGH_VORTEX_THROAT_FORWARD_TIGHTNESS = 0.18;
   /**
    * reflectProjectile multiplies a projectile's speed by 1.12 and clamps it to [0.85, 3.6]: speed
    * 2.0 becomes 2.24, speed 0.5 is raised to 0.85, and speed 4.0 is capped at 3.6.
    */
   private static final double BREAKTHROUGH_PROJECTILE_REFLECT_MIN_SPEED = 0.85;
   private static final double BREAKTHROUGH_PROJECTILE_REFLECT_MAX_SPEED = 3.6;
   private static final double BREAKTHROUGH_PROJECTILE_REFLECT_BOOST = 1.12;
   /**
    * Persistent-data key that holds the entity id of a player's running Breakthrough controller;
    * the methods below write the literal string rather than this field.
    */
   private static final String ACTIVE_BREAKTHROUGH_ENTITY_KEY = "iceeramen_active_breakthrough_entity";
   /**
    * Tag type that getStoredActiveEntityId passes as the literal 99 when it checks that the stored
    * id is numeric.
    */
   private static final int TAG_ANY_NUMERIC = 99;
   /**
    * The same value appears inline wherever the methods below compute angles around a full circle.
    */
   private static final double TWO_PI = 6.283185307179586;

   private WindReleaseCastHelper() {
   }

   /**
    * Steps run in this order: chakra, spawn, cooldown, sound, muzzle burst. When chakra is short
    * the method returns false before anything is spawned or put on cooldown.
    */
   public static boolean castVacuumWave(JutsuCastContext context) {
      // Chakra cost and cooldown come from the resolved requirement, not from
      // VACUUM_WAVE_CHAKRA_COST or VACUUM_WAVE_COOLDOWN_TICKS.
      JutsuCastContext castContext = JutsuCastContext.require(context, "Wind Vacuum Wave cast", "wind_release_vacuum_wave");
      ServerPlayerEntity player = castContext.getPlayer();
      if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
         return false;
      } else {
         // A null target makes spawnVacuumWave fire along the player's look vector, and inaccuracy
         // 0 keeps the player's shot exact, unlike the 4.0 given to NPC shots.
         spawnVacuumWave(player.field_70170_p, player, null, player.func_70681_au().nextInt(), 3.25F, 14.0F, 1, 0.0F);
         castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
         player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.86F, 1.62F + player.func_70681_au().nextFloat() * 0.18F);
         // The muzzle burst uses a new random seed, so it is not tied to the seed given to the
         // projectile on the spawn line.
         spawnVacuumMuzzle((ServerWorld)player.field_70170_p, player, player.func_70040_Z(), player.func_70681_au().nextInt());
         return true;
      }
   }

   /**
    * The combat-bar cast allows up to 100 active ticks, the BREAKTHROUGH_MAX_CHANNEL_TICKS value,
    * instead of the 24-tick default overload.
    */
   public static boolean castBreakthroughCombatBar(Entity entity) {
      return castBreakthroughPlayer(entity, 100);
   }

   /**
    * Returns false on a non-player or client-side entity, when a Breakthrough is already running,
    * or when chakra is short. No cooldown is set here, so the only limit on recasting is the
    * active-controller check.
    */
   private static boolean castBreakthroughPlayer(Entity entity, int maxActiveTicks) {
      if (entity instanceof ServerPlayerEntity && !entity.field_70170_p.field_72995_K) {
         ServerPlayerEntity player = (ServerPlayerEntity)entity;
         // getActiveBreakthrough also deletes a stale stored id, so a dead or fading controller
         // does not block this cast.
         if (getActiveBreakthrough(player) != null) {
            return false;
         } else if (!spendChakra(player, 65.0)) {
            return false;
         } else {
            BreakthroughProjectiles.BreakthroughController controller = spawnBreakthrough(player.field_70170_p, player, null, player.func_70681_au().nextInt(), maxActiveTicks);
            if (controller == null) {
               return false;
            } else {
               // The id is stored after the controller has entered the world, so that later casts
               // and stopBreakthroughChannel can find it through getActiveBreakthrough.
               setStoredActiveEntityId(player, "iceeramen_active_breakthrough_entity", controller.func_145782_y(), "Wind Breakthrough active state");
               player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187524_aN, SoundCategory.PLAYERS, 0.72F, 1.36F + player.func_70681_au().nextFloat() * 0.18F);
               spawnBreakthroughMuzzle((ServerWorld)player.field_70170_p, player, player.func_70040_Z(), player.func_70681_au().nextInt());
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Asks a live, non-fading controller to stop, then removes the stored id either way, so calling
    * this with nothing running only clears the key.
    */
   public static void stopBreakthroughChannel(Entity entity) {
      if (entity instanceof ServerPlayerEntity && !entity.field_70170_p.field_72995_K) {
         ServerPlayerEntity player = (ServerPlayerEntity)entity;
         BreakthroughProjectiles.BreakthroughController active = getActiveBreakthrough(player);
         if (active != null) {
            active.requestBreakthroughStop();
         }

         player.getPersistentData().func_82580_o("iceeramen_active_breakthrough_entity");
      }
   }

   /**
    * Returns the controller only while the stored id still resolves to a live, non-fading
    * BreakthroughController; in every other case the key is removed and null is returned.
    */
   private static BreakthroughProjectiles.BreakthroughController getActiveBreakthrough(ServerPlayerEntity player) {
      int entityId = getStoredActiveEntityId(player, "iceeramen_active_breakthrough_entity", "Wind Breakthrough active lookup");
      // Zero is the "nothing stored" value from getStoredActiveEntityId; setStoredActiveEntityId
      // rejects it, so zero can never be a real stored id.
      if (entityId == 0) {
         return null;
      } else {
         // An id can resolve to no entity or to an entity of another type; the instanceof check
         // below treats both as stale.
         Entity entity = player.field_70170_p.func_73045_a(entityId);
         // A fading controller counts as finished here, so a new cast can start while the old cone
         // is still fading out.
         if (entity instanceof BreakthroughProjectiles.BreakthroughController && entity.func_70089_S()
            && !((BreakthroughProjectiles.BreakthroughController)entity).isBreakthroughFading()) {
            return (BreakthroughProjectiles.BreakthroughController)entity;
         } else {
            player.getPersistentData().func_82580_o("iceeramen_active_breakthrough_entity");
            return null;
         }
      }
   }

   /**
    * Returns 0 when the key is absent and throws when the key holds a non-numeric tag or a value
    * of zero or less, so corrupted data fails loudly instead of being treated as "none".
    */
   private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
      requireServerPlayer(player, source);
      CompoundNBT data = player.getPersistentData();
      if (!data.func_74764_b(key)) {
         return 0;
      } else if (!data.func_150297_b(key, 99)) {
         throw new IllegalStateException(source + " must store a numeric entity id.");
      } else {
         int entityId = data.func_74762_e(key);
         if (entityId <= 0) {
            throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
         } else {
            return entityId;
         }
      }
   }

   /**
    * Rejects ids of zero or less so that the value 0 stays free to mean "no active entity" in
    * getStoredActiveEntityId.
    */
   private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
      requireServerPlayer(player, source);
      if (entityId <= 0) {
         throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
      } else {
         player.getPersistentData().func_74768_a(key, entityId);
      }
   }

   /**
    * Shared guard for both persistent-data helpers; a null player, a null world or a client-side
    * world all throw the same exception, tagged with the caller's source text.
    */
   private static void requireServerPlayer(ServerPlayerEntity player, String source) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
         throw new IllegalArgumentException(source + " requires a server player with a world.");
      }
   }

   /**
    * NPC casts cost no chakra and set no cooldown; they use the aimed variant, which adds 4.0
    * inaccuracy. Spawn failures throw rather than return null, so the null check only covers a
    * normal return.
    */
   public static boolean castVacuumWaveNpc(LivingEntity caster, LivingEntity target) {
      if (!canNpcCastWindRelease(caster, target)) {
         return false;
      } else {
         return spawnVacuumWaveAtTarget(caster.field_70170_p, caster, target, caster.func_70681_au().nextInt()) != null;
      }
   }

   /**
    * NPC Breakthroughs run for 50 ticks (BREAKTHROUGH_NPC_CHANNEL_TICKS) and are not recorded in
    * persistent data, so each NPC cast creates its own controller with no single-instance check.
    */
   public static boolean castBreakthroughNpc(LivingEntity caster, LivingEntity target) {
      if (!canNpcCastWindRelease(caster, target)) {
         return false;
      } else {
         return spawnBreakthrough(caster.field_70170_p, caster, target, caster.func_70681_au().nextInt(), 50) != null;
      }
   }

   /**
    * Beyond what the spawn methods check, this also requires a live target in the caster's world,
    * and it returns false instead of throwing, so NPC code can call it freely.
    */
   private static boolean canNpcCastWindRelease(LivingEntity caster, LivingEntity target) {
      return caster != null
         && target != null
         && caster.field_70170_p != null
         && !caster.field_70170_p.field_72995_K
         && caster.func_70089_S()
         && !caster.field_70128_L
         && target.func_70089_S()
         && !target.field_70128_L
         && target.field_70170_p == caster.field_70170_p;
   }

   /**
    * Checks world, shooter and parameters and throws on any failure, so it never returns null. It
    * then aims from the mouth origin, either along the look vector or toward a point 0.55 of
    * target.func_213302_cg() above the target's position.
    */
   public static VacuumWaveProjectiles.VacuumWaveProjectile spawnVacuumWave(
      World world, LivingEntity shooter, LivingEntity target, int visualSeed, float speed, float damage, int knockback, float inaccuracy
   ) {
      World serverWorld = requireVacuumWaveServerWorld(world);
      LivingEntity safeShooter = requireVacuumWaveShooter(shooter, serverWorld);
      validateVacuumWaveProjectileParameters(speed, damage, knockback, inaccuracy);
      Vector3d start = getMouthOrigin(safeShooter);
      Vector3d direction = target == null
         ? safeShooter.func_70040_Z()
         : target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55F, 0.0).func_178788_d(start);
      // A target whose aim point coincides with the start gives a near-zero vector; safeNormalize
      // then falls back to the shooter's look direction.
      direction = safeNormalize(direction, safeShooter.func_70040_Z());
      // The registration check runs just before construction, so a missing entity type throws
      // before anything touches the world.
      VacuumWaveProjectiles.VacuumWaveProjectile projectile = new VacuumWaveProjectiles.VacuumWaveProjectile(validateVacuumWaveRegistration(), safeShooter, serverWorld);
      // Configuration runs before prepareVacuumWave, and adding to the world comes last, so the
      // projectile is fully set up before it first ticks.
      configureVacuumWave(projectile, safeShooter, visualSeed, damage, knockback);
      projectile.prepareVacuumWave(safeShooter, target, start, direction, speed, inaccuracy);
      serverWorld.func_217376_c(projectile);
      return projectile;
   }

   /**
    * Fixed NPC-style parameters: speed 3.25, damage 14, knockback 1 and inaccuracy 4.0.
    */
   public static VacuumWaveProjectiles.VacuumWaveProjectile spawnVacuumWaveAtTarget(World world, LivingEntity shooter, LivingEntity target, int visualSeed) {
      return spawnVacuumWave(world, shooter, target, visualSeed, 3.25F, 14.0F, 1, 4.0F);
   }

   /**
    * Passes the shooter, damage and knockback into the projectile, sets its boolean flags, forbids
    * pickup and stores the visual seed. tickVacuumWave reapplies the pickup status and two of
    * these flags on every call.
    */
   public static void configureVacuumWave(VacuumWaveProjectiles.VacuumWaveProjectile projectile, Entity shooter, int visualSeed, float damage, int knockback) {
      projectile.func_212361_a(shooter);
      projectile.func_70239_b(damage);
      projectile.func_70240_a(knockback);
      projectile.func_174810_b(true);
      projectile.func_70243_d(false);
      projectile.func_189654_d(true);
      projectile.func_203045_n(true);
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      projectile.setVacuumWaveVisual(visualSeed);
   }

   /**
    * Throws when the entity type field is null or has no registry name, which stops spawning
    * before the type is ready.
    */
   private static EntityType<VacuumWaveProjectiles.VacuumWaveProjectile> validateVacuumWaveRegistration() {
      if (VacuumWaveProjectiles.VACUUM_WAVE == null || VacuumWaveProjectiles.VACUUM_WAVE.getRegistryName() == null) {
         throw new IllegalStateException("Vacuum Wave projectile entity type is not registered.");
      } else {
         return VacuumWaveProjectiles.VACUUM_WAVE;
      }
   }

   /**
    * Null worlds are an argument error, while client-side worlds are a state error; both stop the
    * spawn before anything is built.
    */
   private static World requireVacuumWaveServerWorld(World world) {
      if (world == null) {
         throw new IllegalArgumentException("Vacuum Wave projectile spawn requires a world.");
      } else if (world.field_72995_K) {
         throw new IllegalStateException("Vacuum Wave projectile spawn requires server-side execution.");
      } else {
         return world;
      }
   }

   /**
    * The shooter must be non-null, in the same world object and alive; a shooter from another
    * dimension throws instead of spawning across worlds.
    */
   private static LivingEntity requireVacuumWaveShooter(LivingEntity shooter, World world) {
      if (shooter == null) {
         throw new IllegalArgumentException("Vacuum Wave projectile spawn requires a shooter.");
      } else if (shooter.field_70170_p != world) {
         throw new IllegalStateException("Vacuum Wave projectile spawn requires the shooter and projectile world to match.");
      } else if (!shooter.func_70089_S()) {
         throw new IllegalStateException("Vacuum Wave projectile spawn requires a live shooter.");
      } else {
         return shooter;
      }
   }

   /**
    * Speed must be finite and above zero, while damage, knockback and inaccuracy may be zero. For
    * example, damage 0.0F passes, but speed 0.0F or a NaN inaccuracy throws.
    */
   private static void validateVacuumWaveProjectileParameters(float speed, float damage, int knockback, float inaccuracy) {
      if (!Float.isFinite(speed) || speed <= 0.0F) {
         throw new IllegalArgumentException("Vacuum Wave projectile speed must be positive and finite: " + speed);
      } else if (!Float.isFinite(damage) || damage < 0.0F) {
         throw new IllegalArgumentException("Vacuum Wave projectile damage must be non-negative and finite: " + damage);
      } else if (knockback < 0) {
         throw new IllegalArgumentException("Vacuum Wave projectile knockback must be non-negative: " + knockback);
      } else if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
         throw new IllegalArgumentException("Vacuum Wave projectile inaccuracy must be non-negative and finite: " + inaccuracy);
      }
   }

   /**
    * Mirrors validateVacuumWaveRegistration for the Breakthrough controller type.
    */
   private static EntityType<BreakthroughProjectiles.BreakthroughController> validateBreakthroughRegistration() {
      if (BreakthroughProjectiles.BREAKTHROUGH == null || BreakthroughProjectiles.BREAKTHROUGH.getRegistryName() == null) {
         throw new IllegalStateException("Breakthrough controller entity type is not registered.");
      } else {
         return BreakthroughProjectiles.BREAKTHROUGH;
      }
   }

   /**
    * Default overload with 24 active ticks, the BREAKTHROUGH_DURATION_TICKS value.
    */
   public static BreakthroughProjectiles.BreakthroughController spawnBreakthrough(World world, LivingEntity caster, LivingEntity target, int visualSeed) {
      return spawnBreakthrough(world, caster, target, visualSeed, 24);
   }

   /**
    * Places the cone origin 0.18 beyond the mouth origin and aims it at the target or along the
    * look vector. It clips the range against blocks, builds and configures the controller, and
    * adds it to the world, throwing on any failed check.
    */
   public static BreakthroughProjectiles.BreakthroughController spawnBreakthrough(World world, LivingEntity caster, LivingEntity target, int visualSeed, int maxActiveTicks) {
      World serverWorld = requireBreakthroughServerWorld(world);
      LivingEntity safeCaster = requireBreakthroughCaster(caster, serverWorld);
      // The look vector is normalized with a +Z fallback so that a zero look vector still gives a
      // defined 0.18 offset.
      Vector3d origin = getMouthOrigin(safeCaster).func_178787_e(safeNormalize(safeCaster.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.18));
      // Breakthrough aims at 0.5 of target.func_213302_cg(), slightly lower than the 0.55 used by
      // the Vacuum Wave.
      Vector3d direction = target == null
         ? safeCaster.func_70040_Z()
         : target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5F, 0.0).func_178788_d(origin);
      direction = safeNormalize(direction, safeCaster.func_70040_Z());
      // clipRange returns exactly 14.0 when no block is hit and otherwise the distance to the hit,
      // never below 0.85.
      float clippedRange = (float)clipRange(serverWorld, safeCaster, origin, direction, 14.0);
      BreakthroughProjectiles.BreakthroughController controller = new BreakthroughProjectiles.BreakthroughController(validateBreakthroughRegistration(), safeCaster, serverWorld);
      configureBreakthrough(controller, safeCaster, visualSeed);
      controller.prepareBreakthrough(safeCaster, target, origin, direction, clippedRange, maxActiveTicks);
      serverWorld.func_217376_c(controller);
      // Because an unobstructed trace returns exactly 14.0, only a range clipped by a block at
      // least about 0.35 short of full reach falls below this threshold and gets an impact burst.
      if (clippedRange < 13.650000005960464) {
         Vector3d end = origin.func_178787_e(direction.func_186678_a(clippedRange));
         // The burst faces back toward the caster (direction times -1) at scale 0.72, at the point
         // where the beam met the block.
         spawnBreakthroughImpact(serverWorld, end.field_72450_a, end.field_72448_b, end.field_72449_c, direction.func_186678_a(-1.0), 0.72F);
      }

      return controller;
   }

   private static World requireBreakthroughServerWorld(World world) {
      if (world == null) {
         throw new IllegalArgumentException("Breakthrough spawn requires a world.");
      } else if (world.field_72995_K) {
         throw new IllegalStateException("Breakthrough spawn requires server-side execution.");
      } else {
         return world;
      }
   }

   private static LivingEntity requireBreakthroughCaster(LivingEntity caster, World world) {
      if (caster == null) {
         throw new IllegalArgumentException("Breakthrough spawn requires a caster.");
      } else if (caster.field_70170_p != world) {
         throw new IllegalStateException("Breakthrough spawn requires the caster and controller world to match.");
      } else if (!caster.func_70089_S()) {
         throw new IllegalStateException("Breakthrough spawn requires a live caster.");
      } else {
         return caster;
      }
   }

   /**
    * Stores 5.0 damage (BREAKTHROUGH_DAMAGE) and zero knockback on the controller; the pressure
    * pulses in applyBreakthroughPressure deal their own 1.0 damage and do not read this value.
    */
   public static void configureBreakthrough(BreakthroughProjectiles.BreakthroughController controller, Entity caster, int visualSeed) {
      controller.func_212361_a(caster);
      controller.func_70239_b(5.0);
      controller.func_70240_a(0);
      controller.func_174810_b(true);
      controller.func_70243_d(false);
      controller.func_189654_d(true);
      controller.func_203045_n(true);
      controller.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      controller.setBreakthroughVisual(visualSeed);
   }

   /**
    * On the client it only draws the trail. On the server it advances the flight counter, stops at
    * the first block along the swept segment, then applies entity hits and removes the wave once
    * it is out of range, out of time or landed.
    */
   public static void tickVacuumWave(VacuumWaveProjectiles.VacuumWaveProjectile projectile) {
      // These settings are reapplied on every call, so anything that changes them between ticks is
      // overwritten.
      projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      projectile.func_189654_d(true);
      projectile.func_203045_n(true);
      if (projectile.field_70170_p.field_72995_K) {
         spawnVacuumClientTrail(projectile);
      } else {
         LivingEntity owner = projectile.getVacuumWaveCaster();
         // A wave whose caster can no longer be resolved is removed at once without dealing
         // damage.
         if (owner == null) {
            projectile.func_70106_y();
         } else {
            // flightTicks is incremented only in this server branch.
            projectile.flightTicks++;
            // The swept segment runs from the point in field_70169_q/r/s to the current position,
            // so fast movement between ticks is still checked along its whole path.
            Vector3d start = new Vector3d(projectile.field_70169_q, projectile.field_70167_r, projectile.field_70166_s);
            Vector3d end = projectile.func_213303_ch();
            Vector3d direction = safeNormalize(projectile.getWindDirection(), projectile.func_213322_ci());
            // The trace extends 0.45 past the current position along the wind direction, so a wall
            // just ahead stops the wave this tick. Fluids are ignored, so water does not stop it.
            BlockRayTraceResult blockHit = projectile.field_70170_p
               .func_217299_a(
                  new RayTraceContext(
                     start,
                     end.func_178787_e(direction.func_186678_a(0.45)),
                     RayTraceContext.BlockMode.COLLIDER,
                     RayTraceContext.FluidMode.NONE,
                     projectile
                  )
               );
            // On a block hit the wave spawns a 0.9-scale impact facing back and is removed; entity
            // hits are skipped for that tick.
            if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
               Vector3d hit = blockHit.func_216347_e();
               spawnVacuumImpact(projectile.field_70170_p, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c, direction.func_186678_a(-1.0), 0.9F);
               projectile.func_70106_y();
            } else {
               // Entity hits are resolved before the range and lifetime checks, so targets touched
               // on the final tick still take damage.
               applyVacuumWaveHits(projectile, owner, start, end, direction);
               // Removal happens once the wave is more than 30 blocks from its origin, after 46
               // flight ticks, or when it reports landing in the ground, whichever comes first.
               if (projectile.getOrigin().func_72438_d(projectile.func_213303_ch()) > 30.0
                  || projectile.flightTicks > 46
                  || projectile.hasLandedInGround()) {
                  projectile.func_70106_y();
               }
            }
         }
      }
   }

   /**
    * Velocity is zeroed on every call, so the controller stays in place and only its stored aim
    * changes. The client advances its own counters for visuals, while the server either counts
    * down the fade or runs one step of pressure.
    */
   public static void tickBreakthrough(BreakthroughProjectiles.BreakthroughController controller) {
      controller.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
      controller.func_189654_d(true);
      controller.func_203045_n(true);
      controller.func_213293_j(0.0, 0.0, 0.0);
      if (controller.field_70170_p.field_72995_K) {
         // The client increments fadeTicks or lifeTicks itself so the visuals can progress
         // independently of the server's counters.
         if (controller.isBreakthroughFading()) {
            controller.fadeTicks++;
         } else {
            controller.lifeTicks++;
         }

         spawnBreakthroughClientTrail(controller);
      } else if (controller.isBreakthroughFading()) {
         // A fading controller is removed on the tick where fadeTicks first exceeds 5; starting
         // from 0, that is the sixth fading tick.
         controller.fadeTicks++;
         if (controller.fadeTicks > 5) {
            controller.func_70106_y();
         }
      } else {
         // Aim is recomputed before the life check, so the cone follows the caster's head and a
         // moving target on every active tick.
         LivingEntity caster = refreshBreakthroughAim(controller);
         // With a limit of 24, pressure is applied while lifeTicks goes from 1 to 24; on the next
         // tick the check fails and a stop is requested. A dead or missing caster requests a stop
         // immediately.
         if (caster != null && caster.func_70089_S() && controller.lifeTicks < controller.getMaxActiveTicks()) {
            controller.lifeTicks++;
            applyBreakthroughPressure(controller, caster);
         } else {
            controller.requestBreakthroughStop();
         }
      }
   }

   /**
    * Returns null without touching the controller when the caster is missing or dead. Otherwise it
    * rebuilds origin, direction and clipped range the same way spawnBreakthrough does, tracking
    * the target only while it is alive.
    */
   private static LivingEntity refreshBreakthroughAim(BreakthroughProjectiles.BreakthroughController controller) {
      LivingEntity caster = controller.getBreakthroughCaster();
      if (caster != null && caster.func_70089_S()) {
         Vector3d origin = getMouthOrigin(caster)
            .func_178787_e(safeNormalize(caster.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.18));
         LivingEntity target = controller.getBreakthroughTarget();
         Vector3d direction = target != null && target.func_70089_S()
            ? target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5F, 0.0).func_178788_d(origin)
            : caster.func_70040_Z();
         direction = safeNormalize(direction, caster.func_70040_Z());
         float clippedRange = (float)clipRange(controller.field_70170_p, caster, origin, direction, 14.0);
         controller.updateBreakthroughAim(origin, direction, clippedRange);
         return caster;
      } else {
         return null;
      }
   }

   /**
    * Collects living entities in the segment's bounding box grown by 2.2. It then keeps those
    * whose center lies within 1.35 plus half of func_213311_cf() of the swept segment; for
    * example, a value of 0.6 gives a reach of 1.65.
    */
   private static void applyVacuumWaveHits(VacuumWaveProjectiles.VacuumWaveProjectile projectile, LivingEntity owner, Vector3d start, Vector3d end, Vector3d direction) {
      AxisAlignedBB bounds = new AxisAlignedBB(
            Math.min(start.field_72450_a, end.field_72450_a),
            Math.min(start.field_72448_b, end.field_72448_b),
            Math.min(start.field_72449_c, end.field_72449_c),
            Math.max(start.field_72450_a, end.field_72450_a),
            Math.max(start.field_72448_b, end.field_72448_b),
            Math.max(start.field_72449_c, end.field_72449_c)
         )
         .func_186662_g(2.2);

      // The filter drops invalid targets and entities already recorded by markHit, so one wave
      // damages each entity at most once.
      for (LivingEntity target : projectile.field_70170_p
         .func_175647_a(
            LivingEntity.class,
            bounds,
            candidate -> isValidTarget(owner, candidate)
               && !projectile.hasHit(candidate)
               && distanceToSegment(candidate.func_213303_ch().func_72441_c(0.0, candidate.func_213302_cg() * 0.5F, 0.0), start, end)
                  <= 1.35 + candidate.func_213311_cf() * 0.5F
         )) {
         // markHit and knockback run only when the damage call reports success, so an entity that
         // rejected the hit can be struck again on a later tick.
         if (attackBypassingLocalIFrames(target, ElementalJutsuDamage.forRequirement("wind_release_vacuum_wave", owner), 14.0F)) {
            projectile.markHit(target);
            // Push is 0.28 along the wind plus 0.055 upward, added to the target's motion rather
            // than replacing it.
            Vector3d push = direction.func_186678_a(0.28).func_72441_c(0.0, 0.055, 0.0);
            target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
            target.field_70133_I = true;
            spawnVacuumImpact(
               projectile.field_70170_p,
               target.func_226277_ct_(),
               target.func_226278_cu_() + target.func_213302_cg() * 0.55F,
               target.func_226281_cx_(),
               direction.func_186678_a(-1.0),
               1.0F
            );
            // The wave is removed once getPierceHits reaches 2, and the return skips any remaining
            // candidates from this tick's list.
            if (projectile.getPierceHits() >= 2) {
               projectile.func_70106_y();
               return;
            }
         }
      }
   }

   /**
    * The active reach grows with visual progress from 35% to 100% of the clipped range, never
    * below 1. For example, range 14 at progress 0.5 gives 14 × 0.675 = 9.45, and the search box
    * then spans 9.45 + 4.15 + 1 horizontally and ±4.5 vertically.
    */
   private static void applyBreakthroughPressure(BreakthroughProjectiles.BreakthroughController controller, LivingEntity caster) {
      Vector3d origin = controller.getOrigin();
      Vector3d direction = controller.getWindDirection();
      float ageProgress = controller.getVisualProgress(0.0F);
      double activeRange = Math.max(1.0, controller.getBreakthroughRange() * (0.35 + ageProgress * 0.65));
      double search = activeRange + 4.15 + 1.0;
      AxisAlignedBB bounds = new AxisAlignedBB(
         origin.field_72450_a - search,
         origin.field_72448_b - 4.5,
         origin.field_72449_c - search,
         origin.field_72450_a + search,
         origin.field_72448_b + 4.5,
         origin.field_72449_c + search
      );
      // If JutsuOwnerLifecycle finds no live owner, the cone stops and no damage, push or
      // reflection happens this tick.
      Entity owner = JutsuOwnerLifecycle.getLiveOwner(controller.field_70170_p, caster);
      if (owner == null) {
         controller.requestBreakthroughStop();
      } else {
         for (LivingEntity target : controller.getLivingCandidates(bounds)) {
            // Candidates are checked again against world, box, target validity and the cone shape,
            // so getLivingCandidates may return a loose set.
            if (target.field_70170_p == controller.field_70170_p
               && bounds.func_72326_a(target.func_174813_aQ())
               && isValidTarget(owner, target)
               && isInsideBreakthrough(origin, direction, activeRange, target)) {
               Vector3d center = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5F, 0.0);
               // forward is the target center's distance along the wind, clamped at zero, and
               // rangeFactor falls from 1 at the origin to 0 at the active range; forward 4.725
               // with range 9.45 gives 0.5.
               double forward = Math.max(0.0, center.func_178788_d(origin).func_72430_b(direction));
               double rangeFactor = Math.max(0.0, 1.0 - forward / Math.max(1.0, activeRange));
               // shouldPulseTarget limits damage to once per 10 ticks per target, while push is
               // applied on every tick the target stays inside.
               if (controller.shouldPulseTarget(target, 10)) {
                  attackBypassingLocalIFrames(target, ElementalJutsuDamage.forRequirement("wind_release_breakthrough", owner), 1.0F);
               }

               // Push runs from 0.18 along and 0.045 up at the far edge to 0.56 along and 0.165 up
               // at the origin; rangeFactor 0.5 gives 0.37 along and 0.105 up.
               Vector3d push = direction.func_186678_a(0.18 + 0.38 * rangeFactor).func_72441_c(0.0, 0.045 + 0.12 * rangeFactor, 0.0);
               target.func_70066_B();
               target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
               target.field_70133_I = true;
            }
         }

         // Projectiles are handled after living targets, using the same bounds, active range and
         // owner.
         disruptProjectiles(controller, origin, direction, activeRange, bounds, owner);
      }
   }

   /**
    * Projectiles are tested as a point at their mid-height center, padded by the larger of
    * func_213311_cf() and func_213302_cg(), so long or tall projectiles are caught near the cone's
    * edge.
    */
   private static void disruptProjectiles(
      BreakthroughProjectiles.BreakthroughController controller, Vector3d origin, Vector3d direction, double activeRange, AxisAlignedBB bounds, Entity caster
   ) {
      for (ProjectileEntity projectile : controller.getProjectileCandidates(bounds)) {
         if (projectile.field_70170_p == controller.field_70170_p
            && bounds.func_72326_a(projectile.func_174813_aQ())
            && isReflectableProjectile(projectile, controller, caster)) {
            Vector3d center = projectile.func_213303_ch().func_72441_c(0.0, projectile.func_213302_cg() * 0.5F, 0.0);
            float collisionPadding = Math.max(projectile.func_213311_cf(), projectile.func_213302_cg());
            if (isPointInsideBreakthrough(origin, direction, activeRange, center, collisionPadding)) {
               reflectProjectile(controller, projectile, caster, center, direction);
            }
         }
      }
   }

   /**
    * Skips the controller itself, any other Breakthrough controller, Great Fireball and Water
    * Dragon projectiles while they are charging, and projectiles owned by the caster. Projectiles
    * with no owner are always reflectable.
    */
   private static boolean isReflectableProjectile(ProjectileEntity projectile, BreakthroughProjectiles.BreakthroughController controller, Entity caster) {
      if (projectile == null || projectile == controller || !projectile.func_70089_S()) {
         return false;
      } else if (projectile instanceof BreakthroughProjectiles.BreakthroughController) {
         return false;
      } else if (projectile instanceof GreatFireballProjectiles.GreatFireballProjectile
         && ((GreatFireballProjectiles.GreatFireballProjectile)projectile).isCharging()) {
         return false;
      } else if (projectile instanceof WaterDragonProjectiles.WaterDragonProjectile
         && ((WaterDragonProjectiles.WaterDragonProjectile)projectile).isCharging()) {
         return false;
      } else {
         Entity projectileOwner = projectile.func_234616_v_();
         // A null caster or a null projectile owner makes the projectile reflectable; otherwise
         // identity and UUID equality in sameEntity decide.
         return caster == null || projectileOwner == null || !sameEntity(caster, projectileOwner);
      }
   }

   /**
    * Sends the projectile toward its original owner's center, or along the wind if that owner is
    * missing or dead, at the boosted and clamped speed. Ownership then passes to the caster.
    */
   private static void reflectProjectile(BreakthroughProjectiles.BreakthroughController controller, ProjectileEntity projectile, Entity caster, Vector3d projectileCenter, Vector3d windDirection) {
      // The original owner must be read before the ownership change below, or the reflection would
      // aim back at the caster.
      Entity originalOwner = projectile.func_234616_v_();
      Vector3d fallback = safeNormalize(windDirection, new Vector3d(0.0, 0.0, 1.0));
      Vector3d target = getEntityCenter(originalOwner);
      Vector3d reflectDirection = target == null ? fallback : safeNormalize(target.func_178788_d(projectileCenter), fallback);
      // Speed is taken from the current motion length; a 1.5-speed arrow leaves at 1.68 and a
      // nearly stopped one at 0.85.
      double currentSpeed = projectile.func_213322_ci().func_72433_c();
      double reflectedSpeed = MathHelper.func_151237_a(currentSpeed * 1.12, 0.85, 3.6);
      Vector3d reflectedMotion = reflectDirection.func_186678_a(reflectedSpeed);
      if (caster != null) {
         projectile.func_212361_a(caster);
      }

      // Arrows get pickup disallowed and two flags set; other projectiles get only the first of
      // those flags.
      if (projectile instanceof AbstractArrowEntity) {
         AbstractArrowEntity arrow = (AbstractArrowEntity)projectile;
         arrow.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
         arrow.func_189654_d(true);
         arrow.func_203045_n(false);
      } else {
         projectile.func_189654_d(true);
      }

      projectile.func_213317_d(reflectedMotion);
      // Both flags are set after the new motion, along with the velocity, so the reflected motion
      // takes effect this tick.
      projectile.field_70160_al = true;
      projectile.field_70133_I = true;
      spawnProjectileReflectionCue(controller.field_70170_p, projectileCenter, reflectDirection);
   }

   /**
    * Reference equality is checked first; otherwise two different objects match when their
    * func_110124_au() values are equal.
    */
   private static boolean sameEntity(Entity first, Entity second) {
      return first == second || first.func_110124_au().equals(second.func_110124_au());
   }

   /**
    * Returns null for a missing or dead entity, which makes reflectProjectile use the wind
    * direction instead.
    */
   private static Vector3d getEntityCenter(Entity entity) {
      return entity != null && entity.func_70089_S()
         ? entity.func_213303_ch().func_72441_c(0.0, entity.func_213302_cg() * 0.55F, 0.0)
         : null;
   }

   /**
    * Runs only on a ServerWorld. It sends a kind-5 visual burst and plays a quieter,
    * higher-pitched version of the Vacuum Wave sound.
    */
   private static void spawnProjectileReflectionCue(World world, Vector3d center, Vector3d direction) {
      if (world instanceof ServerWorld) {
         ServerWorld serverWorld = (ServerWorld)world;
         Random random = serverWorld.field_73012_v;
         Vector3d normalized = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
         JutsuVisualBurstNetwork.send(serverWorld, 5, center, normalized, 1.0F, 0, random.nextInt(), 64.0);
         serverWorld.func_184148_a(
            null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.52F, 1.62F + random.nextFloat() * 0.18F
         );
      }
   }

   /**
    * Tests a single point at 0.52 of the target's func_213302_cg() height, with func_213311_cf()
    * as padding, against the same cone used for projectiles.
    */
   private static boolean isInsideBreakthrough(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
      return isPointInsideBreakthrough(
         origin, direction, range, target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.52F, 0.0), target.func_213311_cf()
      );
   }

   /**
    * The cone accepts points from 0.35 behind the origin to the range plus the padding. Its radius
    * widens linearly from 0.72 to 4.15 across the range, plus half the padding; with range 10,
    * forward 5, side 2 and width 0.6, the radius is 2.435 + 0.3 = 2.735 and 2² = 4 ≤ 7.48, so the
    * point is inside.
    */
   private static boolean isPointInsideBreakthrough(Vector3d origin, Vector3d direction, double range, Vector3d point, float width) {
      Vector3d offset = point.func_178788_d(origin);
      double forward = offset.func_72430_b(direction);
      if (forward < -0.35 || forward > range + width) {
         return false;
      } else {
         // Perpendicular distance squared by Pythagoras, which assumes a unit-length direction;
         // clamping at zero absorbs rounding that could make it slightly negative.
         double sideSq = Math.max(0.0, offset.func_189985_c() - forward * forward);
         // Dividing by at least 1 keeps ranges below 1 from inflating progress, and progress is
         // capped at 1 so points past the range use the full end radius.
         double progress = Math.max(0.0, Math.min(1.0, forward / Math.max(1.0, range)));
         double radius = 0.72 + 3.4300000000000006 * progress;
         return sideSq <= (radius + width * 0.5) * (radius + width * 0.5);
      }
   }

   /**
    * Runs only on a ServerWorld. It sends a kind-1 burst and plays a sound whose volume scales
    * with scale, and a zero direction falls back to straight up.
    */
   public static void spawnVacuumImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
      if (world instanceof ServerWorld) {
         ServerWorld serverWorld = (ServerWorld)world;
         Random random = serverWorld.field_73012_v;
         Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0, 1.0, 0.0));
         Vector3d center = new Vector3d(x, y, z);
         JutsuVisualBurstNetwork.send(serverWorld, 1, center, direction, scale, 0, random.nextInt(), 96.0);
         serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.62F * scale, 1.42F + random.nextFloat() * 0.24F);
      }
   }

   /**
    * Same pattern as spawnVacuumImpact, with burst kind 2 and the Breakthrough sound at a lower
    * pitch range.
    */
   public static void spawnBreakthroughImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
      if (world instanceof ServerWorld) {
         ServerWorld serverWorld = (ServerWorld)world;
         Random random = serverWorld.field_73012_v;
         Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0, 1.0, 0.0));
         JutsuVisualBurstNetwork.send(serverWorld, 2, new Vector3d(x, y, z), direction, scale, 0, random.nextInt(), 96.0);
         serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187524_aN, SoundCategory.PLAYERS, 0.58F * scale, 1.0F + random.nextFloat() * 0.18F);
      }
   }

   /**
    * Kind-3 burst at the mouth origin, falling back to the caster's look direction when
    * castDirection is zero.
    */
   private static void spawnVacuumMuzzle(ServerWorld world, LivingEntity caster, Vector3d castDirection, int seed) {
      Vector3d origin = getMouthOrigin(caster);
      Vector3d direction = safeNormalize(castDirection, caster.func_70040_Z());
      JutsuVisualBurstNetwork.send(world, 3, origin, direction, 1.0F, 0, seed, 64.0);
   }

   /**
    * Kind-4 burst; otherwise identical to spawnVacuumMuzzle.
    */
   private static void spawnBreakthroughMuzzle(ServerWorld world, LivingEntity caster, Vector3d castDirection, int seed) {
      Vector3d origin = getMouthOrigin(caster);
      Vector3d direction = safeNormalize(castDirection, caster.func_70040_Z());
      JutsuVisualBurstNetwork.send(world, 4, origin, direction, 1.0F, 0, seed, 64.0);
   }

   /**
    * Builds a frame (direction, right, up) at a head point 0.26 ahead of the projectile, then
    * emits core, rings and three smoke groups. Each particle is gated by JutsuVisualBudget using a
    * key of seed × 31 plus a fixed offset per group (0, 64, 128, 192, 256 and up), so the keys
    * stay apart.
    */
   private static void spawnVacuumClientTrail(VacuumWaveProjectiles.VacuumWaveProjectile projectile) {
      Vector3d direction = safeNormalize(projectile.getWindDirection(), projectile.func_213322_ci());
      // right is horizontal and perpendicular to the direction, and up is their cross product, so
      // the three axes are perpendicular for any direction that is not vertical.
      Vector3d right = right(direction);
      Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
      // Only the low 6 bits of the seed shift the phase; seed & 63 = 10 adds 0.71 rad, so waves
      // spawned with different seeds swirl out of step.
      double phase = projectile.flightTicks * 0.64 + (projectile.getVisualSeed() & 63) * 0.071;
      Vector3d head = projectile.func_213303_ch().func_178787_e(direction.func_186678_a(0.26));
      Random random = projectile.field_70170_p.field_73012_v;
      emitVacuumCoreLine(projectile, head, direction, right, up, phase, random);
      emitVacuumMachRings(projectile, head, direction, right, up, phase, random);

      // Twenty particles form an arc from -2.25 to 2.25 rad around the head. The ends are pulled
      // back further: i = 0 sits 0.10 behind, i = 10 about 0.024.
      for (int i = 0; i < 20; i++) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(projectile.field_70170_p, head, projectile.getVisualSeed() * 31 + i)) {
            double normalized = i / 19.0;
            double angle = -2.25 + normalized * 4.5 + Math.sin(phase + i * 0.53) * 0.08;
            double edge = Math.abs(normalized - 0.5) * 2.0;
            Vector3d offset = right.func_186678_a(Math.sin(angle) * 0.56)
               .func_178787_e(up.func_186678_a(Math.cos(angle) * 0.3))
               .func_178788_d(direction.func_186678_a(0.02 + edge * 0.08));
            Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5) * 0.035).func_178787_e(up.func_186678_a((random.nextDouble() - 0.5) * 0.03));
            Vector3d position = head.func_178787_e(offset).func_178787_e(jitter);
            Vector3d velocity = direction.func_186678_a(0.075 + random.nextDouble() * 0.11)
               .func_178787_e(offset.func_186678_a(0.012))
               .func_178787_e(jitter.func_186678_a(0.08));
            projectile.field_70170_p
               .func_195594_a(
                  randomWindSmoke(random, 76, 130, 0.62F, 1.45F, 8, 15, 0, 0.0F, 0.0025F),
                  position.field_72450_a,
                  position.field_72448_b,
                  position.field_72449_c,
                  velocity.field_72450_a,
                  velocity.field_72448_b,
                  velocity.field_72449_c
               );
         }
      }

      // Eighteen particles fill a thin tube 0.08 to 1.23 behind the head, 0.09 to 0.27 from the
      // axis, squashed to 0.72 vertically.
      for (int i = 0; i < 18; i++) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(projectile.field_70170_p, head, projectile.getVisualSeed() * 31 + 64 + i)) {
            double t = 0.08 + random.nextDouble() * 1.15;
            double angle = phase * 1.36 + i * 1.37 + random.nextDouble() * 0.46;
            double radius = 0.09 + random.nextDouble() * 0.18;
            Vector3d offset = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.72));
            Vector3d position = head.func_178788_d(direction.func_186678_a(t)).func_178787_e(offset);
            Vector3d velocity = direction.func_186678_a(0.05 + random.nextDouble() * 0.1).func_178787_e(offset.func_186678_a(0.018));
            projectile.field_70170_p
               .func_195594_a(
                  randomWindSmoke(random, 56, 110, 0.46F, 1.05F, 8, 16, 0, 0.0F, 0.0025F),
                  position.field_72450_a,
                  position.field_72448_b,
                  position.field_72449_c,
                  velocity.field_72450_a,
                  velocity.field_72448_b,
                  velocity.field_72449_c
               );
         }
      }

      // Twenty-four particles spread 0.32 to 2.52 behind the head. taper shrinks their spread with
      // distance, hitting its 0.12 floor once t passes about 2.32; at t = 1, taper is 0.62.
      for (int i = 0; i < 24; i++) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(projectile.field_70170_p, head, projectile.getVisualSeed() * 31 + 128 + i)) {
            double t = 0.32 + random.nextDouble() * 2.2;
            double taper = Math.max(0.12, 1.0 - t * 0.38);
            double angle = phase * 1.18 + i * 1.71 + random.nextDouble() * 0.7;
            Vector3d offset = right.func_186678_a(Math.cos(angle) * (0.08 + t * 0.1) * taper)
               .func_178787_e(up.func_186678_a(Math.sin(angle) * (0.055 + t * 0.065) * taper));
            Vector3d position = head.func_178788_d(direction.func_186678_a(t)).func_178787_e(offset);
            Vector3d velocity = direction.func_186678_a(0.032 + random.nextDouble() * 0.085).func_178787_e(offset.func_186678_a(0.014));
            projectile.field_70170_p
               .func_195594_a(
                  randomWindSmoke(random, 36, 82, 0.38F, 0.95F, 10, 20, 0, 0.0F, 0.0032F),
                  position.field_72450_a,
                  position.field_72448_b,
                  position.field_72449_c,
                  velocity.field_72450_a,
                  velocity.field_72448_b,
                  velocity.field_72449_c
               );
         }
      }
   }

   /**
    * Eighteen particles spaced evenly from the head to 1.72 back; their spiral radius is 0.055 at
    * both ends and peaks at 0.135 in the middle.
    */
   private static void emitVacuumCoreLine(
      VacuumWaveProjectiles.VacuumWaveProjectile projectile, Vector3d head, Vector3d direction, Vector3d right, Vector3d up, double phase, Random random
   ) {
      for (int i = 0; i < 18; i++) {
         if (JutsuVisualBudget.tryConsumeFidelityCritical(projectile.field_70170_p, head, projectile.getVisualSeed() * 31 + 192 + i)) {
            double t = i / 17.0;
            double back = t * 1.72;
            double angle = phase * 1.8 + i * 2.13;
            double radius = 0.055 + 0.08 * Math.sin(t * 3.141592653589793);
            Vector3d offset = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.65));
            Vector3d position = head.func_178788_d(direction.func_186678_a(back)).func_178787_e(offset);
            Vector3d velocity = direction.func_186678_a(0.09 + random.nextDouble() * 0.08).func_178787_e(offset.func_186678_a(0.02));
            projectile.field_70170_p
               .func_195594_a(
                  randomWindSmoke(random, 104, 168, 0.18F, 0.46F, 7, 13, 0, 0.0F, 0.0014F),
                  position.field_72450_a,
                  position.field_72448_b,
                  position.field_72449_c,
                  velocity.field_72450_a,
                  velocity.field_72448_b,
                  velocity.field_72449_c
               );
         }
      }
   }

   /**
    * Three elliptical rings of 30, 40 and 50 particles with radii 1.4, 2.1 and 2.8, placed 0.28
    * ahead, level with, and 0.28 behind the head. Budget keys step by 64 per ring, so no ring's
    * keys collide with the next.
    */
   private static void emitVacuumMachRings(
      VacuumWaveProjectiles.VacuumWaveProjectile projectile, Vector3d head, Vector3d direction, Vector3d right, Vector3d up, double phase, Random random
   ) {
      for (int ring = 0; ring < 3; ring++) {
         int count = 30 + ring * 10;
         double radius = 1.4 + ring * 0.7;
         double forwardOffset = 0.28 - ring * 0.28;

         for (int i = 0; i < count; i++) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(projectile.field_70170_p, head, projectile.getVisualSeed() * 31 + 256 + ring * 64 + i)) {
               double angle = i * 6.283185307179586 / count + phase * (1.35 + ring * 0.18);
               Vector3d radial = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.76));
               Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5) * 0.035).func_178787_e(up.func_186678_a((random.nextDouble() - 0.5) * 0.035));
               Vector3d position = head.func_178787_e(direction.func_186678_a(forwardOffset)).func_178787_e(radial).func_178787_e(jitter);
               Vector3d velocity = direction.func_186678_a(0.09 + random.nextDouble() * 0.065).func_178787_e(radial.func_186678_a(0.012)).func_178787_e(jitter.func_186678_a(0.08));
               projectile.field_70170_p
                  .func_195594_a(
                     randomWindSmoke(random, 46, 90, 0.24F, 0.58F, 7, 13, 0, 0.0F, 0.0018F),
                     position.field_72450_a,
                     position.field_72448_b,
                     position.field_72449_c,
                     velocity.field_72450_a,
                     velocity.field_72448_b,
                     velocity.field_72449_c
                  );
            }
         }
      }
   }

   /**
    * Skips drawing once fadeAlpha is 0.035 or less. Otherwise it draws 14 vortex lanes of 34
    * samples plus the rib bands, starting from a nozzle 0.74 ahead of the origin and reaching 28%
    * to 100% of the range as progress grows.
    */
   private static void spawnBreakthroughClientTrail(BreakthroughProjectiles.BreakthroughController controller) {
      Vector3d origin = controller.getOrigin();
      Vector3d direction = controller.getWindDirection();
      Vector3d right = right(direction);
      Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
      float progress = controller.getVisualProgress(0.0F);
      float fadeAlpha = controller.getFadeAlpha(0.0F);
      if (!(fadeAlpha <= 0.035F)) {
         double range = controller.getBreakthroughRange() * (0.28 + progress * 0.72);
         int seed = controller.getVisualSeed();
         double age = controller.getLifeAge(0.0F);
         double agePhase = age * 1.12 + (seed & 127) * 0.041;
         Random random = controller.field_70170_p.field_73012_v;
         Vector3d nozzle = origin.func_178787_e(direction.func_186678_a(0.74));
         // Alpha bounds scale with fade: at fadeAlpha 1 the range is 76 to 138; at 0.2 the floors
         // take over and give 18 to 27.
         int minAlpha = Math.max(18, (int)(76.0F * fadeAlpha));
         int maxAlpha = Math.max(minAlpha + 1, (int)(138.0F * fadeAlpha));
         int bands = 14;
         int samplesPerBand = 34;

         for (int lane = 0; lane < bands; lane++) {
            emitBreakthroughVortexLane(
               controller,
               nozzle,
               direction,
               right,
               up,
               range,
               progress,
               fadeAlpha,
               seed,
               agePhase,
               random,
               lane,
               bands,
               samplesPerBand,
               minAlpha,
               maxAlpha
            );
         }

         emitBreakthroughRibBands(controller, nozzle, direction, right, up, range, progress, fadeAlpha, seed, agePhase, random);
      }
   }

   /**
    * Lanes 0 to 7 are primary: they spin forward, are slightly wider and get halo ropes. Lanes 8
    * to 13 spin the other way, are narrower and dimmer, with minimum alpha at 72% and maximum at
    * 76%. Lane phases are spaced evenly around the circle with at most ±0.035 rad of fixed noise.
    */
   private static void emitBreakthroughVortexLane(
      BreakthroughProjectiles.BreakthroughController controller,
      Vector3d nozzle,
      Vector3d direction,
      Vector3d right,
      Vector3d up,
      double range,
      float progress,
      float fadeAlpha,
      int seed,
      double agePhase,
      Random random,
      int lane,
      int bands,
      int samplesPerBand,
      int minAlpha,
      int maxAlpha
   ) {
      boolean primary = lane < 8;
      double lanePhase = lane * 6.283185307179586 / bands + deterministicNoise(seed, lane, 0, 1) * 0.035;
      double spinDirection = primary ? 1.0 : -1.0;
      double laneWidth = primary ? 1.03 + (lane % 3) * 0.035 : 0.9 + (lane % 3) * 0.03;
      int laneMinAlpha = primary ? minAlpha : Math.max(4, (int)(minAlpha * 0.72));
      int laneMaxAlpha = primary ? maxAlpha : Math.max(laneMinAlpha + 1, (int)(maxAlpha * 0.76));

      for (int sample = 0; sample < samplesPerBand; sample++) {
         // Lanes are 67 keys apart with 34 samples each, so their keys do not overlap. Halos add
         // 12000, puffs add 24000 and the rib bands start at 36000.
         int particleKey = seed * 31 + lane * 67 + sample;
         if (JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, nozzle, particleKey)) {
            // Both ends are clamped away from 0 and 1; for sample 0, t0 = 0.25 / 34 ≈ 0.007
            // becomes 0.025 and t1 ≈ 0.035 stays.
            double t0 = Math.max(0.025, Math.min(0.985, (sample + 0.25) / samplesPerBand));
            double t1 = Math.max(0.035, Math.min(0.995, (sample + 1.18) / samplesPerBand));
            VortexSample start = breakthroughVortexSample(
               nozzle, direction, right, up, range, progress, seed, agePhase, lane, sample, t0, primary, spinDirection, lanePhase, laneWidth
            );
            VortexSample end = breakthroughVortexSample(
               nozzle, direction, right, up, range, progress, seed, agePhase, lane, sample + 1, t1, primary, spinDirection, lanePhase, laneWidth
            );
            // Each rope sits at the midpoint of two neighbouring vortex samples and points along
            // their segment; when the segment length is zero the start sample's velocity gives the
            // axis instead.
            Vector3d center = start.position.func_178787_e(end.position).func_186678_a(0.5);
            Vector3d segment = end.position.func_178788_d(start.position);
            double segmentLength = segment.func_72433_c();
            Vector3d segmentAxis = safeNormalize(segment, start.velocity);
            Vector3d ropeVelocity = segmentAxis.func_186678_a(0.24 + t0 * 0.18).func_178787_e(start.velocity.func_186678_a(0.2));
            // Rope length is 1.55 times the segment, clamped to 0.58–1.38 for primary lanes and
            // 0.48–1.12 for secondary ones.
            float ropeLength = (float)MathHelper.func_151237_a(segmentLength * 1.55, primary ? 0.58 : 0.48, primary ? 1.38 : 1.12);
            float coreWidth = primary ? 0.24F : 0.17F;
            float haloWidth = primary ? 0.44F : 0.3F;
            int ageTicks = 7 + random.nextInt(4) + (int)(t0 * 3.0);
            controller.field_70170_p
               .func_195594_a(
                  randomWindRope(
                     random,
                     laneMinAlpha,
                     laneMaxAlpha,
                     coreWidth * 0.82F,
                     coreWidth * 1.12F,
                     ropeLength * 0.88F,
                     ropeLength * 1.12F,
                     ageTicks,
                     ageTicks + 3,
                     0,
                     0.0F,
                     0.0012F
                  ),
                  center.field_72450_a,
                  center.field_72448_b,
                  center.field_72449_c,
                  ropeVelocity.field_72450_a,
                  ropeVelocity.field_72448_b,
                  ropeVelocity.field_72449_c
               );
            // Halo ropes are drawn only for primary lanes and use their own budget key, so they
            // can be dropped while the core rope stays.
            if (primary && JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, center, particleKey + 12000)) {
               controller.field_70170_p
                  .func_195594_a(
                     randomWindRope(
                        random,
                        Math.max(8, (int)(laneMinAlpha * 0.48)),
                        Math.max(9, (int)(laneMaxAlpha * 0.55)),
                        haloWidth * 0.82F,
                        haloWidth * 1.08F,
                        ropeLength * 0.78F,
                        ropeLength,
                        ageTicks,
                        ageTicks + 2,
                        0,
                        0.0F,
                        0.001F
                     ),
                     center.field_72450_a,
                     center.field_72448_b,
                     center.field_72449_c,
                     ropeVelocity.field_72450_a * 0.92,
                     ropeVelocity.field_72448_b * 0.92,
                     ropeVelocity.field_72449_c * 0.92
                  );
            }

            // Puffs are emitted only on even samples and offset by fixed noise, so they stay in
            // the same place relative to the lane from tick to tick.
            if ((sample & 1) == 0 && JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, center, particleKey + 24000)) {
               Vector3d puffOffset = start.tangent
                  .func_186678_a(deterministicNoise(seed, lane, sample, 9) * 0.035)
                  .func_178787_e(start.radial.func_186678_a(deterministicNoise(seed, lane, sample, 10) * 0.006));
               Vector3d puffPosition = center.func_178787_e(puffOffset);
               controller.field_70170_p
                  .func_195594_a(
                     randomWindSmoke(
                        random,
                        Math.max(5, (int)(laneMinAlpha * 0.32)),
                        Math.max(6, (int)(laneMaxAlpha * 0.42)),
                        0.06F,
                        primary ? 0.14F : 0.12F,
                        6,
                        10,
                        0,
                        0.0F,
                        0.0011F
                     ),
                     puffPosition.field_72450_a,
                     puffPosition.field_72448_b,
                     puffPosition.field_72449_c,
                     ropeVelocity.field_72450_a * 0.86,
                     ropeVelocity.field_72448_b * 0.86,
                     ropeVelocity.field_72449_c * 0.86
                  );
            }
         }
      }
   }

   /**
    * Ten rings of 64 short ropes are placed at t = 0.045 to 0.945 along the cone. Even rings twist
    * one way and odd rings the other, and each ring winds 8.5 full turns over the range.
    */
   private static void emitBreakthroughRibBands(
      BreakthroughProjectiles.BreakthroughController controller,
      Vector3d nozzle,
      Vector3d direction,
      Vector3d right,
      Vector3d up,
      double range,
      float progress,
      float fadeAlpha,
      int seed,
      double agePhase,
      Random random
   ) {
      int ringCount = 10;
      int points = 64;

      for (int ring = 0; ring < ringCount; ring++) {
         double t = (ring + 0.45) / ringCount;
         // The cone radius wobbles by up to 4% along its length and over time.
         double radius = breakthroughVortexConeRadius(t, progress) * (0.96 + 0.04 * Math.sin(t * 3.141592653589793 * 9.0 + agePhase * 0.12));
         double twist = agePhase * ((ring & 1) == 0 ? 1.0 : -1.0) + t * 6.283185307179586 * 8.5;

         for (int i = 0; i < points; i++) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(controller.field_70170_p, nozzle, seed * 31 + 36000 + ring * points + i)) {
               double angle = twist + i * 6.283185307179586 / points;
               double nextAngle = twist + (i + 1) * 6.283185307179586 / points;
               Vector3d radial = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.82));
               Vector3d nextRadial = right.func_186678_a(Math.cos(nextAngle) * radius).func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius * 0.82));
               Vector3d tangent = safeNormalize(nextRadial.func_178788_d(radial), right);
               Vector3d position = nozzle.func_178787_e(direction.func_186678_a(range * t)).func_178787_e(radial.func_178787_e(nextRadial).func_186678_a(0.5));
               Vector3d velocity = direction.func_186678_a(0.34 + t * 0.26)
                  .func_178787_e(tangent.func_186678_a(0.1))
                  .func_178787_e(radial.func_186678_a(-0.014));
               // Each rope spans the gap between two neighbouring ring points, lengthened by 1.35
               // and clamped to 0.28–0.82.
               float segmentLength = (float)MathHelper.func_151237_a(radial.func_72438_d(nextRadial) * 1.35, 0.28, 0.82);
               controller.field_70170_p
                  .func_195594_a(
                     randomWindRope(
                        random,
                        Math.max(7, (int)(28.0F * fadeAlpha)),
                        Math.max(8, (int)(70.0F * fadeAlpha)),
                        0.09F,
                        0.17F,
                        segmentLength * 0.88F,
                        segmentLength * 1.12F,
                        6,
                        10,
                        0,
                        0.0F,
                        0.0011F
                     ),
                     position.field_72450_a,
                     position.field_72448_b,
                     position.field_72449_c,
                     velocity.field_72450_a,
                     velocity.field_72448_b,
                     velocity.field_72449_c
                  );
            }
         }
      }
   }

   /**
    * Returns a point on one lane's spiral at fraction t along the cone, with its velocity, radial
    * offset and tangent. The radius is the cone radius times a ±6% rib ripple, widened by the lane
    * width more as t grows.
    */
   private static WindReleaseCastHelper.VortexSample breakthroughVortexSample(
      Vector3d nozzle,
      Vector3d direction,
      Vector3d right,
      Vector3d up,
      double range,
      float progress,
      int seed,
      double agePhase,
      int lane,
      int sample,
      double t,
      boolean primary,
      double spinDirection,
      double lanePhase,
      double laneWidth
   ) {
      double ribWeight = 0.94 + 0.06 * Math.sin(t * 3.141592653589793 * 8.8 + lanePhase);
      double laneWidthInfluence = 0.28 + 0.72 * smoothstep(t);
      double coneRadius = breakthroughVortexConeRadius(t, progress);
      // With laneWidth 1.03 the factor is 1.0084 near the nozzle (influence 0.28) and 1.03 at the
      // far end (influence 1).
      double radius = coneRadius * ribWeight * (1.0 + (laneWidth - 1.0) * laneWidthInfluence);
      // The spiral winds 8.9 full turns from nozzle to end, shifted by age and lane phase;
      // spinDirection mirrors the secondary lanes.
      double angle = lanePhase + spinDirection * (agePhase + t * 6.283185307179586 * 8.9) + Math.sin(agePhase * 0.17 + lane) * 0.08;
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      Vector3d radial = right.func_186678_a(cos * radius).func_178787_e(up.func_186678_a(sin * radius * 0.82));
      // The tangent is the derivative of the radial ellipse with the same 0.82 vertical squash, so
      // velocity follows the spiral; a degenerate result falls back to right.
      Vector3d tangent = safeNormalize(right.func_186678_a(-sin * spinDirection).func_178787_e(up.func_186678_a(cos * 0.82 * spinDirection)), right);
      // Jitter comes from deterministicNoise and not from random, so each sample keeps its offset
      // from tick to tick.
      Vector3d jitter = right.func_186678_a(deterministicNoise(seed, lane, sample, 3) * 0.004)
         .func_178787_e(up.func_186678_a(deterministicNoise(seed, lane, sample, 4) * 0.004))
         .func_178787_e(direction.func_186678_a(deterministicNoise(seed, lane, sample, 5) * 0.008));
      Vector3d position = nozzle.func_178787_e(direction.func_186678_a(range * t)).func_178787_e(radial).func_178787_e(jitter);
      Vector3d velocity = direction.func_186678_a(0.48 + t * 0.42)
         .func_178787_e(tangent.func_186678_a(primary ? 0.34 : 0.27))
         .func_178787_e(radial.func_186678_a(-0.026))
         .func_178787_e(jitter.func_186678_a(0.05));
      return new WindReleaseCastHelper.VortexSample(position, velocity, radial, tangent);
   }

   /**
    * The radius holds at the throat for the first 9.9% of the length and then eases outward. At t
    * = 0.5, coneT = 0.445, raised to 1.25 gives 0.363, smoothstep gives 0.300, and the radius is
    * 0.48 + 8.77 × 0.300 ≈ 3.11 at full progress or 2.24 at progress 0.
    */
   private static double breakthroughVortexConeRadius(double t, float progress) {
      double clampedT = MathHelper.func_151237_a(t, 0.0, 1.0);
      double throatHold = 0.099;
      double coneT = MathHelper.func_151237_a((clampedT - throatHold) / Math.max(0.001, 1.0 - throatHold), 0.0, 1.0);
      double eased = smoothstep(Math.pow(coneT, 1.25));
      double radius = 0.48 + 8.77 * eased;
      return radius * (0.72 + progress * 0.28);
   }

   /**
    * Clamps to [0, 1] before the cubic, so inputs outside the range give exactly 0 or 1; 0.5 maps
    * to 0.5 and 0.25 to about 0.156.
    */
   private static double smoothstep(double value) {
      double x = MathHelper.func_151237_a(value, 0.0, 1.0);
      return x * x * (3.0 - 2.0 * x);
   }

   /**
    * The square root of a uniform number spreads points evenly over a disk perpendicular to the
    * direction instead of bunching them at the center, and forwardJitter adds an offset of up to
    * half its value along the direction.
    */
   static Vector3d randomImpactOffset(Random random, Vector3d direction, double radius, double forwardJitter) {
      Vector3d base = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
      Vector3d right = right(base);
      Vector3d up = safeNormalize(right.func_72431_c(base), new Vector3d(0.0, 1.0, 0.0));
      double angle = random.nextDouble() * 6.283185307179586;
      double disk = Math.sqrt(random.nextDouble()) * radius;
      return right.func_186678_a(Math.cos(angle) * disk)
         .func_178787_e(up.func_186678_a(Math.sin(angle) * disk))
         .func_178787_e(base.func_186678_a((random.nextDouble() - 0.5) * forwardJitter));
   }

   // Hash-based noise in [-1, 1], stable for the same inputs across ticks.
   private static double deterministicNoise(int seed, int lane, int sample, int salt) {
      // Multiplying the int inputs by long constants widens them to long before the XOR mix, so
      // large seeds do not overflow into int.
      long value = seed * 341873128712L ^ lane * 132897987541L ^ sample * 42317861L ^ salt * 73428767L;
      value ^= value >> 13;
      value *= 1274126177L;
      value ^= value >> 16;
      // The mask keeps 0..65535; dividing by 32767.5 and subtracting 1 maps 0 to -1.0 and 65535 to
      // exactly 1.0.
      return (value & 65535L) / 32767.5 - 1.0;
   }

   /**
    * Alpha is drawn from min to max inclusive and clamped to 0..255; for 76 and 130 there are 55
    * possible values. A max below the min still yields one value, and equal scale bounds get a
    * 0.01 spread.
    */
   static WindAirSmokeParticle.Data randomWindSmoke(
      Random random, int minAlpha, int maxAlpha, float minScale, float maxScale, int minAge, int maxAge, int brightness, float minFloatSpeed, float maxFloatSpeed
   ) {
      int alphaRange = Math.max(1, maxAlpha - minAlpha + 1);
      int alpha = Math.max(0, Math.min(255, minAlpha + random.nextInt(alphaRange)));
      float scale = minScale + random.nextFloat() * Math.max(0.01F, maxScale - minScale);
      int age = minAge + random.nextInt(Math.max(1, maxAge - minAge + 1));
      float floatSpeed = minFloatSpeed + random.nextFloat() * Math.max(0.0F, maxFloatSpeed - minFloatSpeed);
      // Alpha goes into the top byte above the low 24 bits, which are all set, giving the colour
      // value passed to the particle.
      return WindAirSmokeParticle.smoke(alpha << 24 | 16777215, scale, age, brightness, floatSpeed);
   }

   /**
    * Same sampling rules as randomWindSmoke, with the width and length ranges drawn separately.
    */
   static WindAirRopeParticle.Data randomWindRope(
      Random random,
      int minAlpha,
      int maxAlpha,
      float minWidth,
      float maxWidth,
      float minLength,
      float maxLength,
      int minAge,
      int maxAge,
      int brightness,
      float minFloatSpeed,
      float maxFloatSpeed
   ) {
      int alphaRange = Math.max(1, maxAlpha - minAlpha + 1);
      int alpha = Math.max(0, Math.min(255, minAlpha + random.nextInt(alphaRange)));
      float width = minWidth + random.nextFloat() * Math.max(0.01F, maxWidth - minWidth);
      float length = minLength + random.nextFloat() * Math.max(0.01F, maxLength - minLength);
      int age = minAge + random.nextInt(Math.max(1, maxAge - minAge + 1));
      float floatSpeed = minFloatSpeed + random.nextFloat() * Math.max(0.0F, maxFloatSpeed - minFloatSpeed);
      return WindAirRopeParticle.rope(alpha << 24 | 16777215, width, length, age, brightness, floatSpeed);
   }

   /**
    * Adds upwardBias to the direction, offsets it by a random point in a disk of radius
    * coneRadius, renormalizes, and scales to minSpeed plus up to speedJitter.
    */
   static Vector3d randomConeVelocity(Random random, Vector3d direction, double minSpeed, double speedJitter, double coneRadius, double upwardBias) {
      Vector3d base = safeNormalize(direction.func_72441_c(0.0, upwardBias, 0.0), new Vector3d(0.0, 1.0, 0.0));
      Vector3d right = right(base);
      Vector3d up = safeNormalize(right.func_72431_c(base), new Vector3d(0.0, 1.0, 0.0));
      double angle = random.nextDouble() * 6.283185307179586;
      double radius = Math.sqrt(random.nextDouble()) * coneRadius;
      return safeNormalize(
            base.func_178787_e(right.func_186678_a(Math.cos(angle) * radius)).func_178787_e(up.func_186678_a(Math.sin(angle) * radius)), base
         )
         .func_186678_a(minSpeed + random.nextDouble() * speedJitter);
   }

   /**
    * The start point is func_70047_e() minus 0.12 above the entity's position, pushed 0.68 along
    * the normalized look vector.
    */
   public static Vector3d getMouthOrigin(LivingEntity caster) {
      Vector3d look = safeNormalize(caster.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
      return caster.func_213303_ch().func_72441_c(0.0, caster.func_70047_e() - 0.12, 0.0).func_178787_e(look.func_186678_a(0.68));
   }

   /**
    * Returns maxRange exactly when the trace hits no block, otherwise the distance to the hit
    * point but never less than 0.85; spawnBreakthrough relies on that exact value.
    */
   public static double clipRange(World world, Entity caster, Vector3d origin, Vector3d direction, double maxRange) {
      BlockRayTraceResult result = world.func_217299_a(
         new RayTraceContext(origin, origin.func_178787_e(direction.func_186678_a(maxRange)), RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster)
      );
      return result != null && result.func_216346_c() == RayTraceResult.Type.BLOCK ? Math.max(0.85, origin.func_72438_d(result.func_216347_e())) : maxRange;
   }

   /**
    * Returns the horizontal perpendicular (-z, 0, x); for (0, 0, 1) that is (-1, 0, 0). Straight
    * up or down gives a zero vector, which falls back to +X.
    */
   public static Vector3d right(Vector3d direction) {
      return safeNormalize(new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a), new Vector3d(1.0, 0.0, 0.0));
   }

   /**
    * Vectors with squared length below 1.0E-6 (length under 0.001) count as zero. The method tries
    * the fallback next and finally returns +Z, so it never returns null.
    */
   public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
      if (value != null && !(value.func_189985_c() < 1.0E-6)) {
         return value.func_72432_b();
      } else if (fallback != null && !(fallback.func_189985_c() < 1.0E-6)) {
         return fallback.func_72432_b();
      } else {
         return new Vector3d(0.0, 0.0, 1.0);
      }
   }

   /**
    * Rejects null, dead or func_175149_v() targets, the owner itself, and any target for which
    * owner.func_184191_r(target) is true; with a null owner only the first checks apply.
    */
   private static boolean isValidTarget(Entity owner, LivingEntity target) {
      return target != null
         && target.func_70089_S()
         && !target.func_175149_v()
         && target != owner
         && (owner == null || !owner.func_184191_r(target));
   }

   /**
    * Projects the point onto the segment, clamps to its ends, and falls back to point distance
    * when the segment is shorter than 0.001. For a = (0,0,0), b = (4,0,0) and point (6,1,0), t
    * clamps to 1 and the distance is about 1.41.
    */
   private static double distanceToSegment(Vector3d point, Vector3d a, Vector3d b) {
      Vector3d ab = b.func_178788_d(a);
      double lengthSq = ab.func_189985_c();
      if (lengthSq < 1.0E-6) {
         return point.func_72438_d(a);
      } else {
         double t = Math.max(0.0, Math.min(1.0, point.func_178788_d(a).func_72430_b(ab) / lengthSq));
         return point.func_72438_d(a.func_178787_e(ab.func_186678_a(t)));
      }
   }

   // Clears the target's hurt cooldown for this hit and restores it if the hit was rejected.
   private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source, float damage) {
      int previousHurtResistantTime = target.field_70172_ad;
      target.field_70172_ad = 0;
      boolean hit = target.func_70097_a(source, damage);
      if (!hit) {
         target.field_70172_ad = previousHurtResistantTime;
      }

      return hit;
   }

   /**
    * Builds a damage source through ElementalJutsuDamage.wind for the given owner.
    */
   private static DamageSource windDamage(Entity owner) {
      return ElementalJutsuDamage.wind(owner);
   }

   /**
    * Breakthrough's chakra cost goes through the combat service's throttled spend, labelled
    * "breakthrough upkeep".
    */
   private static boolean spendChakra(ServerPlayerEntity player, double cost) {
      return JutsuCombatService.spendModernChakraThrottled(player, cost, "breakthrough upkeep");
   }

   /**
    * Records entity ids rather than entity references. add returns false for null or an id already
    * present, and contains returns false for null.
    */
   public static final class HitMemory {
      private final Set<Integer> ids = new HashSet<>();

      public boolean add(Entity entity) {
         return entity != null && this.ids.add(entity.func_145782_y());
      }

      public boolean contains(Entity entity) {
         return entity != null && this.ids.contains(entity.func_145782_y());
      }

      public int size() {
         return this.ids.size();
      }
   }

   /**
    * Stores the last pulse tick for each entity id. The first request always pulses; with interval
    * 10 and a pulse at tick 0, ticks 1–9 are refused and tick 10 pulses and becomes the new mark.
    */
   public static final class PulseMemory {
      private final Map<Integer, Integer> lastPulseTicks = new HashMap<>();

      public boolean shouldPulse(Entity entity, int currentTick, int intervalTicks) {
         if (entity == null) {
            return false;
         } else {
            int id = entity.func_145782_y();
            Integer lastTick = this.lastPulseTicks.get(id);
            // A current tick earlier than the stored one gives a negative difference, which is
            // also refused until the interval has passed.
            if (lastTick != null && currentTick - lastTick < intervalTicks) {
               return false;
            } else {
               this.lastPulseTicks.put(id, currentTick);
               return true;
            }
         }
      }
   }

   /**
    * Immutable result of breakthroughVortexSample; emitBreakthroughVortexLane reads position and
    * velocity for ropes, and tangent and radial for puff offsets.
    */
   private static final class VortexSample {
      private final Vector3d position;
      private final Vector3d velocity;
      private final Vector3d radial;
      private final Vector3d tangent;

      private VortexSample(Vector3d position, Vector3d velocity, Vector3d radial, Vector3d tangent) {
         this.position = position;
         this.velocity = velocity;
         this.radial = radial;
         this.tangent = tangent;
      }
   }
}
