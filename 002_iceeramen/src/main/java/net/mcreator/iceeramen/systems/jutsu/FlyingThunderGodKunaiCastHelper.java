/*
 * Runs the server-side Flying Thunder God Kunai: casting a homing kunai, steering it each tick,
 * resolving its swept collisions, and teleporting the owner beside whoever it hits. A cast calls
 * spawn, which picks a view-priority target through findViewPriorityTarget. The projectile then
 * calls tickHoming and resolveSweptCollision as it flies, and resolveHit when it strikes. Owner
 * authorization is re-checked while steering and at impact, so losing the technique's unlocks or
 * dying makes the kunai vanish or end harmlessly. NPC-cast kunai share this steering and sweep but
 * hand their hits to NamikazeNpcFlyingThunderGod.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class FlyingThunderGodKunaiCastHelper {
   /**
    * Doubles as the registry key checked in isOwnerStillAuthorized and as the id for the damage
    * source, so it must match the registered requirement.
    */
   public static final String REQUIREMENT_ID = "namikaze_flying_thunder_god_kunai";
   public static final double CHAKRA_COST = 100.0;
   /**
    * At 20 ticks per second this is a 60-second cooldown.
    */
   public static final int COOLDOWN_TICKS = 1_200;
   public static final float HIT_DAMAGE = 30.0F;
   public static final int FULL_STUN_TICKS = 10;
   public static final float PROJECTILE_SPEED = 2.6F;
   public static final int MAX_LIFE_TICKS = 100;
   /**
    * Used three ways: the length of the view-lock ray, the basis of its search radius, and the
    * greatest distance at which a homing target is kept.
    */
   public static final double HOMING_RANGE = 64.0;
   public static final double VIEW_LOCK_MAX_ANGLE_DEGREES = 45.0;
   /**
    * Widens both the entity search box and each candidate's intersection test, so a near miss
    * within 0.7 blocks still counts as a hit.
    */
   public static final double KUNAI_HIT_LEEWAY_BLOCKS = 0.7;

   /**
    * Labels this technique in the hard-control interception and full-stun calls made in
    * resolveHit.
    */
   private static final String CONTROL_SOURCE = REQUIREMENT_ID;
   private static final ResourceLocation THROW_SOUND = new ResourceLocation("iceeramen", "namikaze_kunai_throw");

   private FlyingThunderGodKunaiCastHelper() {
   }

   /**
    * Returns true only once a kunai is in the world, chakra is spent and the cooldown is set;
    * every earlier exit returns false.
    */
   public static boolean cast(JutsuCastContext context) {
      context = JutsuCastContext.require(context, "Flying Thunder God Kunai cast", REQUIREMENT_ID);
      ServerPlayerEntity player = context.getPlayer();
      if (DeepForestEmergenceCastHelper.isCastingAnchored(player)
         || !player.func_70089_S()
         || player.field_70128_L
         || !(player.field_70170_p instanceof ServerWorld)
         || FlyingThunderGodKunaiProjectile.TYPE == null) {
         // These are state failures rather than player mistakes, so the usual failure message is
         // hidden; a chakra shortfall below keeps its message.
         context.suppressFailureMessage();
         return false;
      }
      // The cooldown starts only after the projectile is launched.
      if (!JutsuCombatService.hasMoveChakra(player, CHAKRA_COST, "Flying Thunder God Kunai affordability")) {
         return false;
      }
      // Spawning comes before spending so a failed spawn costs nothing.
      FlyingThunderGodKunaiProjectile projectile = spawn((ServerWorld)player.field_70170_p, player);
      if (projectile == null) {
         return false;
      }
      // Affordability was checked just above on the same thread, so a failed spend here breaks an
      // expected rule; the kunai is removed before throwing so no free projectile is left behind.
      if (!context.spendChakra(CHAKRA_COST)) {
         projectile.func_70106_y();
         throw new IllegalStateException("Flying Thunder God Kunai chakra changed after an authoritative same-thread affordability check.");
      }
      JutsuCombatService.setModernCooldownFixed(player, context.getSlot(), context.getRequirement(), COOLDOWN_TICKS);
      return true;
   }

   @Nullable
   static FlyingThunderGodKunaiProjectile spawn(ServerWorld world, LivingEntity owner) {
      if (world == null || owner == null || world.field_72995_K || owner.field_70170_p != world || !owner.func_70089_S() || owner.field_70128_L) {
         return null;
      }
      // A zero look vector would normalize to nothing, so it falls back to +Z.
      Vector3d direction = LightningBallCastHelper.safeNormalize(owner.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
      Vector3d eye = owner.func_174824_e(1.0F);
      // Starts the kunai 0.72 blocks ahead of the eye and 0.12 blocks lower, so it appears in
      // front of the thrower's face rather than inside the head.
      Vector3d origin = eye.func_178787_e(direction.func_186678_a(0.72)).func_72441_c(0.0, -0.12, 0.0);

      FlyingThunderGodKunaiProjectile projectile = new FlyingThunderGodKunaiProjectile(FlyingThunderGodKunaiProjectile.TYPE, world);
      projectile.configure(owner);
      projectile.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
      projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, PROJECTILE_SPEED, 0.0F);
      projectile.orientToward(direction, true);
      // The target is chosen once, at launch; later ticks only keep or drop it.
      projectile.setHomingTarget(findViewPriorityTarget(projectile, owner, eye, direction));

      // If the world refuses the entity it is removed and no sound plays.
      if (!world.func_217376_c(projectile)) {
         projectile.func_70106_y();
         return null;
      }
      playThrowSound(world, owner);
      return projectile;
   }

   /**
    * Called every tick; it changes motion only on the server, and only while the owner is still
    * authorized and the target is still valid.
    */
   static void tickHoming(FlyingThunderGodKunaiProjectile projectile) {
      if (projectile == null || projectile.field_70170_p.field_72995_K || !(projectile.field_70170_p instanceof ServerWorld)) {
         return;
      }
      LivingEntity owner = liveAuthorizedOwner(projectile);
      // A dead, missing or no-longer-authorized owner ends the kunai at once.
      if (owner == null) {
         projectile.func_70106_y();
         return;
      }

      LivingEntity target = resolveTarget((ServerWorld)projectile.field_70170_p, projectile.getHomingTargetUuid());
      // An invalid or out-of-range target is dropped for good; the kunai keeps flying straight
      // along its current motion.
      if (!isUsableHomingTarget(projectile, owner, target)) {
         projectile.setHomingTarget(null);
         projectile.orientToward(projectile.func_213322_ci(), false);
         return;
      }

      Vector3d targetBodyVelocity = projectile.sampleTargetVelocity(target);
      // Aims at 55% of the target's height, for example 0.99 blocks above the feet of a
      // 1.8-block-tall target.
      Vector3d aim = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0);
      Vector3d homing = NamikazeKunaiHomingGeometry.trackingMotion(projectile.func_213303_ch(),
         projectile.func_213322_ci(), aim, targetBodyVelocity);
      // Keep the last direction when the tracking motion is near zero.
      if (homing.func_189985_c() > 1.0E-8) {
         projectile.func_213317_d(homing);
         projectile.orientToward(homing, false);
         // Flags the changed motion so it is sent to clients.
         projectile.field_70133_I = true;
      }
   }

   /**
    * Sweeps the segment from the current position to position plus motion and returns true when
    * the kunai is finished, either dead or with its impact claimed. Returns false when it should
    * keep moving this tick.
    */
   static boolean resolveSweptCollision(FlyingThunderGodKunaiProjectile projectile) {
      if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K || projectile.field_70128_L) {
         // On the client, or once already dead, nothing is swept; the result only reports whether
         // the kunai is finished.
         return projectile != null && (projectile.field_70128_L || projectile.hasResolvedImpact());
      }
      if (projectile.hasResolvedImpact()) {
         return true;
      }

      Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      // Only a live server player or a live NPC caster may score hits; otherwise the tick passes
      // with no collision.
      if (!(owner instanceof ServerPlayerEntity) && !NamikazeNpcFlyingThunderGod.isLiveCaster(projectile, owner)) {
         return false;
      }

      Vector3d start = projectile.func_213303_ch();
      Vector3d velocity = projectile.func_213322_ci();
      if (velocity == null || velocity.func_189985_c() < 1.0E-8) {
         return false;
      }

      Vector3d end = start.func_178787_e(velocity);
      BlockRayTraceResult block = projectile.field_70170_p.func_217299_a(new RayTraceContext(
         start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, projectile));
      // With no block in the way the fraction is infinite, so every entity along the segment
      // counts as coming before a block.
      double blockFraction = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK
         ? NamikazeKunaiSweepGeometry.fractionAlongSegment(start, end, block.func_216347_e())
         : Double.POSITIVE_INFINITY;

      AxisAlignedBB sweptBounds = new AxisAlignedBB(start, end).func_186662_g(KUNAI_HIT_LEEWAY_BLOCKS);
      // NPC-cast kunai ignore everyone except their locked target.
      List<LivingEntity> candidates = projectile.field_70170_p.func_175647_a(LivingEntity.class, sweptBounds,
         candidate -> isUsableTarget(owner, candidate)
            && (!projectile.isNpcCast() || NamikazeNpcFlyingThunderGod.isLockedTarget(projectile, candidate)));

      LivingEntity best = null;
      double bestFraction = Double.POSITIVE_INFINITY;
      for (LivingEntity candidate : candidates) {
         double fraction = NamikazeKunaiSweepGeometry.firstIntersectionFraction(
            start, end, candidate.func_174813_aQ(), KUNAI_HIT_LEEWAY_BLOCKS);
         if (!NamikazeKunaiSweepGeometry.entityIsBeforeBlock(fraction, blockFraction)) {
            continue;
         }
         Vector3d impactPoint = NamikazeKunaiSweepGeometry.pointAt(start, end, fraction);
         // The leeway can put a contact point on the far side of a wall; a block between that
         // point and the target's center rejects the hit.
         if (!hasClearExpandedContact(projectile, candidate, impactPoint)) {
            continue;
         }
         // Ties in fraction are broken by entity id and then UUID, so the same candidates always
         // yield the same target.
         if (best == null || NamikazeKunaiSweepGeometry.compareImpactOrder(
            fraction, candidate.func_145782_y(), candidate.func_110124_au(),
            bestFraction, best.func_145782_y(), best.func_110124_au()) < 0) {
            best = candidate;
            bestFraction = fraction;
         }
      }

      if (best != null) {
         resolveHit(projectile, best);
         // resolveHit may return early without claiming the impact, so the result is read back
         // from the projectile rather than assumed true.
         return projectile.field_70128_L || projectile.hasResolvedImpact();
      }
      if (block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK) {
         // Block impact is used only when no entity was hit first.
         return projectile.resolveSweptBlockImpact();
      }
      return false;
   }

   /**
    * Casts a ray from the swept contact point to the target's bounding-box center and passes only
    * when no block collider lies between them; fluids are ignored.
    */
   private static boolean hasClearExpandedContact(FlyingThunderGodKunaiProjectile projectile,
                                                  LivingEntity target, Vector3d contactPoint) {
      AxisAlignedBB box = target.func_174813_aQ();
      Vector3d center = new Vector3d(
         (box.field_72340_a + box.field_72336_d) * 0.5,
         (box.field_72338_b + box.field_72337_e) * 0.5,
         (box.field_72339_c + box.field_72334_f) * 0.5);
      BlockRayTraceResult blocker = projectile.field_70170_p.func_217299_a(new RayTraceContext(
         contactPoint, center, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, projectile));
      return blocker == null || blocker.func_216346_c() != RayTraceResult.Type.BLOCK;
   }

   @Nullable
   static LivingEntity findViewPriorityTarget(Entity projectile, LivingEntity owner, Vector3d eye, Vector3d direction) {
      if (projectile == null || owner == null || projectile.field_70170_p == null || eye == null || direction == null) {
         return null;
      }
      Vector3d unit = ChidoriTechniqueSupport.safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
      Vector3d end = eye.func_178787_e(unit.func_186678_a(HOMING_RANGE));
      BlockRayTraceResult block = projectile.field_70170_p.func_217299_a(new RayTraceContext(
         eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
      // A block along the view ray caps how far a lock can reach; infinity means nothing caps it.
      double explicitBlocker = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK
         ? NamikazeKunaiSweepGeometry.fractionAlongSegment(eye, end, block.func_216347_e())
         : Double.POSITIVE_INFINITY;

      // sin(45°) × 64 ≈ 45.25 blocks of widening, so the box holds every entity that could fall
      // inside the 45-degree cone out to full range.
      double searchRadius = java.lang.Math.sin(java.lang.Math.toRadians(VIEW_LOCK_MAX_ANGLE_DEGREES)) * HOMING_RANGE;
      AxisAlignedBB bounds = new AxisAlignedBB(eye, end).func_186662_g(searchRadius);
      List<LivingEntity> candidates = projectile.field_70170_p.func_175647_a(LivingEntity.class, bounds,
         target -> isUsableTarget(owner, target));

      LivingEntity bestDirect = null;
      NamikazeKunaiTargetingGeometry.LockScore bestDirectScore = null;
      for (LivingEntity candidate : candidates) {
         Vector3d aim = candidate.func_174824_e(1.0F);
         NamikazeKunaiTargetingGeometry.LockScore score = NamikazeKunaiTargetingGeometry.score(
            eye, end, unit, candidate.func_174813_aQ(), aim, VIEW_LOCK_MAX_ANGLE_DEGREES,
            explicitBlocker, false, candidate.func_145782_y(), candidate.func_110124_au());
         if (score.getKind() == NamikazeKunaiTargetingGeometry.LockKind.DIRECT
            && (bestDirectScore == null || score.compareTo(bestDirectScore) < 0)) {
            bestDirect = candidate;
            bestDirectScore = score;
         }
      }
      if (bestDirect != null) {
         return bestDirect;
      }

      // Without a direct lock, fall back to the best assisted lock, scored with each candidate's line of sight.
      LivingEntity bestAssisted = null;
      NamikazeKunaiTargetingGeometry.LockScore bestAssistedScore = null;
      for (LivingEntity candidate : candidates) {
         Vector3d aim = candidate.func_174824_e(1.0F);
         // The assisted pass ray-traces from the thrower's eye to each candidate's eye before
         // scoring.
         boolean hasDirectLine = hasClearTargetingLine(owner, eye, aim);
         NamikazeKunaiTargetingGeometry.LockScore score = NamikazeKunaiTargetingGeometry.score(
            eye, end, unit, candidate.func_174813_aQ(), aim, VIEW_LOCK_MAX_ANGLE_DEGREES,
            explicitBlocker, hasDirectLine, candidate.func_145782_y(), candidate.func_110124_au());
         if (score.getKind() == NamikazeKunaiTargetingGeometry.LockKind.ASSISTED
            && (bestAssistedScore == null || score.compareTo(bestAssistedScore) < 0)) {
            bestAssisted = candidate;
            bestAssistedScore = score;
         }
      }
      return bestAssisted;
   }

   private static boolean hasClearTargetingLine(LivingEntity owner, Vector3d from, Vector3d to) {
      if (owner == null || owner.field_70170_p == null || from == null || to == null) {
         return false;
      }
      BlockRayTraceResult blocker = owner.field_70170_p.func_217299_a(new RayTraceContext(
         from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
      return blocker == null || blocker.func_216346_c() != RayTraceResult.Type.BLOCK;
   }

   /**
    * Thin delegate kept beside the other steering helpers.
    */
   static Vector3d steerDirection(Vector3d current, Vector3d toward) {
      return NamikazeKunaiHomingGeometry.steerDirection(current, toward);
   }
   /**
    * Ends the kunai in every path past the claim: the owner teleports beside the target, deals
    * damage, may stun, and may prime a follow-up. Repeated calls after the first claim do nothing.
    */
   static void resolveHit(FlyingThunderGodKunaiProjectile projectile, LivingEntity target) {
      if (projectile == null || target == null || projectile.field_70170_p.field_72995_K
         || !(projectile.field_70170_p instanceof ServerWorld)) {
         return;
      }
      // Claiming first means a second hit in the same or a later tick cannot deal damage twice.
      if (!projectile.claimImpact()) {
         return;
      }
      if (projectile.isNpcCast()) {
         NamikazeNpcFlyingThunderGod.resolveHit(projectile, target);
         return;
      }
      Entity rawOwner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      if (!(rawOwner instanceof ServerPlayerEntity)
         || !isOwnerStillAuthorized((ServerPlayerEntity)rawOwner)
         || !isUsableTarget(rawOwner, target)) {
         // An owner who lost the technique, or a target that became invalid in flight, ends the
         // kunai with no effect.
         projectile.func_70106_y();
         return;
      }
      ServerPlayerEntity owner = (ServerPlayerEntity)rawOwner;

      // The landing spot is computed before interception, but the teleport happens only if the
      // control attempt is not consumed.
      Vector3d targetPositionAtHit = NamikazeTeleportation.findSafeAdjacent(owner, target);

      YamatoWoodClonePassiveSystem.HardControlInterception control =
         YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner, target, CONTROL_SOURCE);
      if (control.consumesControlAttempt()) {
         projectile.func_70106_y();
         return;
      }

      // Teleport beside the target first, then apply the kunai damage.
      boolean teleported = targetPositionAtHit != null && NamikazeTeleportation.teleport(owner, targetPositionAtHit);
      DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
      // Health and absorption are saved before the attack so didLivingDamageLand can tell whether
      // it actually removed any.
      float originalHealth = target.func_110143_aJ();
      float originalAbsorption = target.func_110139_bj();
      boolean attackResult = ShinobiDamageFeedbackAttribution.attack(owner, target, source, HIT_DAMAGE);
      boolean sourceAccepted = YamatoWoodClonePassiveSystem.didLivingDamageLand(originalHealth, originalAbsorption, target);
      // Combines the attack's own result with the observed health or absorption drop to decide
      // whether the hit counts.
      boolean hitLanded = WoodArmPullGeometry.wasDamageAccepted(attackResult, sourceAccepted);
      // The stun applies only to a hit that landed on a target still alive afterwards.
      if (hitLanded && target.func_70089_S() && !target.field_70128_L) {
         CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(owner, target, FULL_STUN_TICKS,
            target.func_213303_ch(), CONTROL_SOURCE, source);
      }
      // Owner and target are checked again after the damage before the follow-up is offered; the
      // follow-up receives whether the hit landed.
      if (teleported && isOwnerStillAuthorized(owner) && isUsableTarget(owner, target)) {
         NamikazePrimedHandFollowUp.tryActivateAfterTeleport(owner, target, hitLanded);
      }
      projectile.func_70106_y();
   }

   @Nullable
   private static LivingEntity resolveTarget(ServerWorld world, @Nullable UUID targetId) {
      // Looks the target up by UUID in this server world; no id, a missing entity or a non-living
      // entity yields null.
      Entity entity = world == null || targetId == null ? null : world.func_217461_a(targetId);
      return entity instanceof LivingEntity ? (LivingEntity)entity : null;
   }

   /**
    * A target must be alive, not a spectator, in the owner's world, and pass both the
    * hostile-target and legal-impact rules; a null owner or target fails.
    */
   static boolean isUsableTarget(Entity owner, @Nullable LivingEntity target) {
      return owner != null
         && target != null
         && target.func_70089_S()
         && !target.field_70128_L
         && !target.func_175149_v()
         && owner.field_70170_p == target.field_70170_p
         && JutsuRadialCombat.canAffectHostileTarget(owner, target)
         && YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
   }

   private static boolean isUsableHomingTarget(FlyingThunderGodKunaiProjectile projectile, Entity owner, @Nullable LivingEntity target) {
      return projectile != null
         && isUsableTarget(owner, target)
         && projectile.func_213303_ch().func_72436_e(target.func_213303_ch()) <= HOMING_RANGE * HOMING_RANGE;
   }

   @Nullable
   static LivingEntity liveAuthorizedOwner(FlyingThunderGodKunaiProjectile projectile) {
      Entity rawOwner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
      if (rawOwner instanceof ServerPlayerEntity) {
         return isOwnerStillAuthorized((ServerPlayerEntity)rawOwner) ? (LivingEntity)rawOwner : null;
      }
      return NamikazeNpcFlyingThunderGod.isLiveCaster(projectile, rawOwner) ? (LivingEntity)rawOwner : null;
   }

   /**
    * Needs a live server player with a network connection. Copy authority alone is enough;
    * otherwise every use unlock must be held, and a null unlock or id fails. An unregistered
    * requirement always fails.
    */
   static boolean isOwnerStillAuthorized(ServerPlayerEntity owner) {
      if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
         || !owner.func_70089_S() || owner.field_70128_L || owner.field_71135_a == null) {
         return false;
      }
      JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
      if (requirement == null) {
         return false;
      }
      if (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)) {
         return true;
      }
      for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
         if (unlock == null || unlock.getId() == null || !JutsuRequirementHelper.hasUnlock(owner, unlock.getId())) {
            return false;
         }
      }
      return true;
   }

   static void playThrowSound(ServerWorld world, LivingEntity owner) {
      // Plays nothing when the sound is not registered; the pitch varies from 0.96 up to but not
      // including 1.04.
      SoundEvent sound = IceeramenModElements.sounds.get(THROW_SOUND);
      if (sound != null) {
         world.func_184148_a((PlayerEntity)null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(),
            sound, SoundCategory.PLAYERS, 0.9F, 0.96F + world.field_73012_v.nextFloat() * 0.08F);
      }
   }
}
