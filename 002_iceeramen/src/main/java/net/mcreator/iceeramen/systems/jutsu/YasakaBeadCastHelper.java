/*
 * Creates, steers and detonates the bead projectiles. spawnHeld builds a bead at an origin, marks
 * it held (motionless) and adds it to the world. spawn reuses spawnHeld, releases the bead, gives
 * it velocity and picks a first homing target. While the bead is in flight, tickHoming steers it
 * toward a target whose UUID is stored on the projectile. explode applies area damage, a visual
 * burst, camera shake and a sound, then removes the bead. Both spawn methods throw
 * IllegalArgumentException if world, owner, origin or direction is null, if field_72995_K is set,
 * or if YASAKA_BEAD is null.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.YasakaBeadProjectiles.YasakaBeadProjectile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class YasakaBeadCastHelper {
   /**
    * Used both as the launch speed and as the fixed speed that tickHoming resets the velocity to
    * every time it steers, so homing never speeds up or slows down a bead.
    */
   public static final float PROJECTILE_SPEED = 2.6F;
   public static final int MAX_LIFE_TICKS = 100;
   /**
    * The projectile's box is grown by this amount on every side, so candidates are searched in a
    * cube, not a sphere; corners reach about 110 blocks away.
    */
   public static final double HOMING_RANGE = 64.0D;
   /**
    * Scaled by the bead's stage scale, which applyVisualProfile limits to 1..3, so the blast
    * radius runs from 8 to 24.
    */
   public static final double BASE_AOE_RADIUS = 8.0D;
   public static final float IMPACT_DAMAGE = 20.0F;
   /**
    * Weight for the new aim direction, blended against 0.72 for the current heading in tickHoming.
    */
   private static final double HOMING_TURN = 0.28D;

   private YasakaBeadCastHelper() {
   }

   public static YasakaBeadProjectile spawn(
      ServerWorld world, LivingEntity owner, Vector3d origin, Vector3d direction, int packedRgb, double stageScale, long seed
   ) {
      if (world != null && owner != null && origin != null && direction != null && !world.field_72995_K && YasakaBeadProjectiles.YASAKA_BEAD != null) {
         // The owner's func_70040_Z vector is passed as the fallback argument in case the given
         // direction cannot be normalized.
         final Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, owner.func_70040_Z());
         final YasakaBeadProjectile projectile = spawnHeld(world, owner, origin, safeDirection, packedRgb, stageScale, seed);
         // Clearing the held flag does not zero motion, so the velocity set next is kept.
         projectile.setHeldVisual(false);
         projectile.func_70186_c(
            safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, PROJECTILE_SPEED, 0.0F
         );
         projectile.orientToward(safeDirection, true);
         // Must come after the velocity is set, because findBestTarget scores candidates against
         // the projectile's motion and falls back to the owner's look vector only when motion is
         // near zero.
         projectile.setHomingTarget(findBestTarget(projectile, owner, null));
         return projectile;
      } else {
         throw new IllegalArgumentException("Yasaka Beads require a registered server projectile and owner.");
      }
   }

   public static YasakaBeadProjectile spawnHeld(
      ServerWorld world, LivingEntity owner, Vector3d origin, Vector3d facing, int packedRgb, double stageScale, long seed
   ) {
      if (world != null && owner != null && origin != null && facing != null && !world.field_72995_K && YasakaBeadProjectiles.YASAKA_BEAD != null) {
         final Vector3d safeDirection = LightningBallCastHelper.safeNormalize(facing, owner.func_70040_Z());
         final YasakaBeadProjectile projectile = new YasakaBeadProjectile(YasakaBeadProjectiles.YASAKA_BEAD, world);
         // Configure runs before the entity is added, so color, scale and seed are already set
         // when its spawn data is written.
         projectile.configure(owner, packedRgb, stageScale, seed);
         projectile.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
         // Setting held also zeroes motion, so a held bead starts motionless at the origin.
         projectile.setHeldVisual(true);
         projectile.orientToward(safeDirection, true);
         world.func_217376_c(projectile);
         return projectile;
      } else {
         throw new IllegalArgumentException("Yasaka Beads require a registered server projectile and owner.");
      }
   }

   /**
    * Does nothing unless the bead has a live LivingEntity owner and the world is a ServerWorld
    * with field_72995_K clear. Homing stops when the target drops out, and the bead then just
    * keeps its rotation matched to its velocity.
    */
   public static void tickHoming(YasakaBeadProjectile projectile) {
      if (projectile != null && !projectile.field_70170_p.field_72995_K && projectile.field_70170_p instanceof ServerWorld) {
         Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
         if (owner instanceof LivingEntity) {
            ServerWorld world = (ServerWorld)projectile.field_70170_p;
            LivingEntity target = resolveTarget(world, projectile.getHomingTargetUuid());
            if (!isUsableTarget(owner, target)) {
               // A new target is searched only when field_70173_aa is a multiple of 5, so a lost
               // target costs at most one search every five ticks; in between, only the rotation
               // is refreshed.
               if (projectile.field_70173_aa % 5 != 0) {
                  projectile.orientToward(projectile.func_213322_ci(), false);
                  return;
               }

               target = findBestTarget(projectile, (LivingEntity)owner, null);
               projectile.setHomingTarget(target);
            }

            if (target == null) {
               projectile.orientToward(projectile.func_213322_ci(), false);
            } else {
               // Aims at 55% of the target's func_213302_cg height above its position, roughly
               // mid-body rather than the feet.
               Vector3d aim = target.func_213303_ch()
                  .func_72441_c(0.0D, (double)target.func_213302_cg() * 0.55D, 0.0D)
                  .func_178788_d(projectile.func_213303_ch());
               if (!(aim.func_189985_c() < 1.0E-8D)) {
                  Vector3d current = projectile.func_213322_ci();
                  // If the bead is nearly motionless, its current heading is taken as the aim
                  // itself, so the blend turns fully toward the target.
                  Vector3d currentDirection = current.func_189985_c() < 1.0E-8D ? aim.func_72432_b() : current.func_72432_b();
                  // Example: heading (1,0,0) and aim (0,0,1) give (0.72,0,0.28), normalized to
                  // about (0.932,0,0.362), a turn of about 21 degrees per tick. If the aim is
                  // exactly behind, the blend is 0.44 forward, so the heading never flips.
                  Vector3d steered = currentDirection.func_186678_a(0.72D).func_178787_e(aim.func_72432_b().func_186678_a(HOMING_TURN));
                  if (!(steered.func_189985_c() <= 1.0E-8D)) {
                     Vector3d heading = steered.func_72432_b();
                     projectile.func_213317_d(heading.func_186678_a((double)PROJECTILE_SPEED));
                     projectile.orientToward(heading, false);
                     projectile.field_70133_I = true;
                  }
               }
            }
         }
      }
   }

   /**
    * Lower scores win; score = distance + (1 - alignment) * 24. For example, a target 10 blocks
    * dead ahead scores 10, while one 4 blocks away at 90 degrees scores 28. Points more than about
    * 101 degrees off forward (alignment below -0.2) are skipped.
    */
   @Nullable
   private static LivingEntity findBestTarget(YasakaBeadProjectile projectile, LivingEntity owner, @Nullable LivingEntity excluded) {
      AxisAlignedBB search = projectile.func_174813_aQ().func_186662_g(HOMING_RANGE);
      List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(
         projectile.field_70170_p, search, candidate -> candidate != excluded && isUsableTarget(owner, candidate)
      );
      Vector3d forward = projectile.func_213322_ci();
      if (forward.func_189985_c() < 1.0E-8D) {
         forward = owner.func_70040_Z();
      }

      forward = LightningBallCastHelper.safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
      LivingEntity best = null;
      double bestScore = Double.POSITIVE_INFINITY;

      for (LivingEntity target : candidates) {
         // Every bounds box of a multi-part target is scored separately, so the target's
         // best-placed part decides its score.
         for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
            Vector3d offset = MultipartCombatTargets.surfacePoint(target, surface, 0.0D).func_178788_d(projectile.func_213303_ch());
            double distance = offset.func_72433_c();
            // A surface point at the bead's own position would divide by zero below, so that
            // target is returned at once.
            if (distance < 1.0E-6D) {
               return target;
            }

            double alignment = forward.func_72430_b(offset.func_186678_a(1.0D / distance));
            if (!(alignment < -0.2D)) {
               double score = distance + (1.0D - alignment) * 24.0D;
               if (score < bestScore) {
                  bestScore = score;
                  best = target;
               }
            }
         }
      }

      return best;
   }

   @Nullable
   private static LivingEntity resolveTarget(ServerWorld world, @Nullable UUID uuid) {
      // A null UUID, an entity that cannot be found, or a non-living entity all give null.
      Entity entity = uuid == null ? null : world.func_217461_a(uuid);
      return entity instanceof LivingEntity ? (LivingEntity)entity : null;
   }

   private static boolean isUsableTarget(Entity owner, @Nullable LivingEntity target) {
      return target != null && target.func_70089_S() && JutsuRadialCombat.canAffectHostileTarget(owner, target);
   }

   /**
    * A bead without a live owner is removed silently, with no damage or effects.
    */
   public static void explode(YasakaBeadProjectile projectile, Vector3d center) {
      if (projectile != null && center != null && !projectile.field_70170_p.field_72995_K && projectile.field_70170_p instanceof ServerWorld) {
         Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
         if (owner == null) {
            projectile.func_70106_y();
         } else {
            ServerWorld world = (ServerWorld)projectile.field_70170_p;
            // Example: stage scale 2 gives radius 16, the same value used for both radius
            // arguments below.
            double radius = BASE_AOE_RADIUS * (double)projectile.getStageScale();
            net.minecraft.util.DamageSource source = ElementalJutsuDamage.fromDamageType("iceeramen_yasaka_beads", owner);
            JutsuRadialCombat.applyGroundFieldDamage(
               world, owner, center, radius, radius, source, IMPACT_DAMAGE, 0.65D, 0.16D
            );
            int seed = (int)projectile.getVisualSeed();
            // At radius 16 the effect range is 88 (16 + 72); the range reaches its cap of 128 only
            // when the radius is 56 or more.
            JutsuVisualBurstNetwork.send(
               world, 39, center, new Vector3d(0.0D, 1.0D, 0.0D), (float)radius, 0, seed, Math.min(128.0D, radius + 72.0D)
            );
            JutsuCameraShake.send(
               world,
               center,
               radius + 24.0D,
               Math.min(1.6F, 0.85F + 0.2F * (projectile.getStageScale() - 1.0F)),
               12,
               seed
            );
            world.func_184148_a(
                  (PlayerEntity)null,
                  center.field_72450_a,
                  center.field_72448_b,
                  center.field_72449_c,
                  SoundEvents.field_187539_bB,
                  SoundCategory.PLAYERS,
                  1.15F,
                  0.78F + world.field_73012_v.nextFloat() * 0.08F
               );
            projectile.func_70106_y();
         }
      }
   }
}
