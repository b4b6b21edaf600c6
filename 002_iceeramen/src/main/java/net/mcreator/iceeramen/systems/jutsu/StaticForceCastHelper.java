/*
 * Performs a ground-centred lightning area attack for players (cast) and NPCs (castNpc), both of
 * which choose a centre and hand off to applyPulse. applyPulse wraps the effect in a
 * cylinder-shaped JutsuEffectContext scope; applyPulseInArea then spawns the visual and sounds,
 * fires one damage pulse at once and schedules six more through JutsuTaskScheduler, two ticks
 * apart. Each pulse hurts living entities in the cylinder with damage that falls off with
 * horizontal distance. One ImpactFieldState per cast is shared by every pulse of that cast, so
 * slow and knockback land only once per target.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class StaticForceCastHelper {
   public static final String REQUIREMENT_ID = "lightning_release_static_force";
   /**
    * Chakra is spent before any effect; if spending fails the cast returns false and no cooldown
    * is set.
    */
   public static final double CHAKRA_COST = 45.0;
   public static final int COOLDOWN_TICKS = 200;
   /**
    * Horizontal radius of the damage cylinder; castNpc's 92.16 threshold is this value squared.
    */
   public static final double RADIUS = 9.6;
   public static final float DAMAGE = 12.0F;
   public static final int SLOWNESS_TICKS = 16;
   public static final int SLOWNESS_AMPLIFIER = 0;
   public static final int VFX_DURATION = 40;
   /**
    * Half-height of the cylinder above and below the centre, used for the effect scope, the query
    * box and the ink-flush test.
    */
   private static final double IMPACT_VERTICAL_RANGE = 1.85;
   private static final double IMPACT_MIN_FALLOFF = 0.45;
   private static final int IMPACT_FIELD_INTERVAL_TICKS = 2;
   private static final int IMPACT_FIELD_DURATION_TICKS = 12;
   private static final int IMPACT_FIELD_PULSE_COUNT = 7;
   private static final float IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER = 2.0F;
   private static final double KNOCKBACK = 0.75;
   private static final double GROUND_VISUAL_Y_OFFSET = 0.08;

   private StaticForceCastHelper() {
   }

   /**
    * Total damage one target can take from a full field before tier scaling or falloff: 12 * 2 =
    * 24, split across the pulses by applyImpactFieldPulse.
    */
   public static float getFullFieldDamage() {
      return DAMAGE * IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER;
   }

   public static boolean cast(JutsuCastContext context) {
      // require validates the context against this requirement id; after that the caster must be
      // in a ServerWorld, otherwise the cast throws instead of returning false.
      JutsuCastContext castContext = JutsuCastContext.require(context, "Static Force cast", "lightning_release_static_force");
      ServerPlayerEntity player = castContext.getPlayer();
      if (!(player.field_70170_p instanceof ServerWorld)) {
         throw new IllegalStateException("Static Force cast requires a server world.");
      } else if (!castContext.spendChakra(CHAKRA_COST)) {
         return false;
      } else {
         applyPulse((ServerWorld)player.field_70170_p, player, player.func_213303_ch(), player.func_70040_Z(), player.func_70681_au().nextInt(), 1.0F);
         // The cooldown is set only after a successful chakra spend, so a failed spend leaves the
         // jutsu ready.
         castContext.setCooldown(COOLDOWN_TICKS);
         return true;
      }
   }

   public static boolean castNpc(ServerWorld world, LivingEntity npc, LivingEntity target) {
      if (world != null && npc != null) {
         Vector3d center = npc.func_213303_ch();
         // When the target is farther than RADIUS (squared 92.16), the centre is nudged toward it
         // by min(2.6, max(0, distance - 9.6 + 0.5)). For example, 11 blocks away gives a step of
         // 1.9; 20 blocks away gives 10.9, clamped to 2.6.
         if (target != null && target.func_70068_e(npc) > 92.16) {
            Vector3d towardTarget = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
            Vector3d step = LightningBallCastHelper.safeNormalize(towardTarget, npc.func_70040_Z()).func_186678_a(Math.min(2.6, Math.max(0.0, Math.sqrt(target.func_70068_e(npc)) - RADIUS + 0.5)));
            center = npc.func_213303_ch().func_178787_e(step);
         }

         // forward points from the shifted centre to the target, and is later flattened to drive
         // knockback and the visual's facing.
         Vector3d forward = target == null ? npc.func_70040_Z() : target.func_213303_ch().func_178788_d(center);
         if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, center, "lightning_release_static_force", npc)) {
            return false;
         } else {
            applyPulse(world, npc, center, forward, npc.func_70681_au().nextInt(), 1.0F);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Overload for callers without a direction: it uses the caster's look vector, or the zero
    * vector when caster is null, which the null check in the main overload then rejects.
    */
   public static void applyPulse(ServerWorld world, LivingEntity caster, Vector3d center, int visualSeed, float damageScale) {
      applyPulse(world, caster, center, caster == null ? Vector3d.field_186680_a : caster.func_70040_Z(), visualSeed, damageScale);
   }

   public static void applyPulse(ServerWorld world, LivingEntity caster, Vector3d center, Vector3d forward, int visualSeed, float damageScale) {
      if (world != null && caster != null && center != null) {
         // The scope is closed by try-with-resources; when tryAbsorb reports the pulse absorbed in
         // this context, nothing is spawned or damaged.
         try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterCylinder(world, "lightning_release_static_force", caster, center, RADIUS, IMPACT_VERTICAL_RANGE, IMPACT_VERTICAL_RANGE)) {
            if (!JutsuEffectContext.current().tryAbsorb()) {
               applyPulseInArea(world, caster, center, forward, visualSeed, damageScale);
            }
         }
      }
   }

   private static void applyPulseInArea(ServerWorld world, LivingEntity caster, Vector3d center, Vector3d forward, int visualSeed, float damageScale) {
      if (world != null && caster != null && center != null) {
         // Suppression is checked here as well as in castNpc, so every entry point, including
         // direct applyPulse calls, honours it.
         if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, center, "lightning_release_static_force", caster)) {
            return;
         }

         Vector3d flatForward = flattenForward(forward, caster.func_70040_Z());
         LightningStyleVfxEntity.spawn(world, 0, center.func_72441_c(0.0, GROUND_VISUAL_Y_OFFSET, 0.0), center.func_178787_e(flatForward), 9.6F, VFX_DURATION, visualSeed);
         // A single state object is created per cast and passed to both the immediate pulse and
         // the scheduled sequence.
         StaticForceCastHelper.ImpactFieldState state = new StaticForceCastHelper.ImpactFieldState();
         // Tier scaling happens once at cast time; later pulses reuse baseDamage and do not
         // recompute the tier.
         NatureJutsuUpgradeTier castTier = NatureJutsuUpgradeService.getEffectiveTier(caster, "lightning_release_static_force");
         float baseDamage = NatureJutsuUpgradeService.scaleDamage(DAMAGE * damageScale, castTier);
         applyImpactFieldPulse(world, caster, center, flatForward, RADIUS, baseDamage, state);
         // The first pulse fires immediately; the remaining ones are scheduled.
         int delayedPulses = 6;
         if (delayedPulses > 0) {
            new StaticForceCastHelper.ImpactFieldPulseSequence(center, flatForward, RADIUS, baseDamage, state, delayedPulses).start(world, caster.func_110124_au());
         }
         // A private-source caster's sounds go only to its private viewer as packets; if that
         // viewer is null, no sound plays at all. Other casters broadcast to nearby players
         // through the world.
         ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(caster);
         if (ClanMissionSystem.isItachiNightPrivateSource(caster)) {
            if (privateViewer != null) {
               privateViewer.field_71135_a.func_147359_a((IPacket<?>)(new SPlaySoundEffectPacket(SoundEvents.field_187539_bB, SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.22F, 1.02F)));
               privateViewer.field_71135_a.func_147359_a((IPacket<?>)(new SPlaySoundEffectPacket(SoundEvents.field_187752_dd, SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b + 1.0, center.field_72449_c, 0.48F, 0.74F)));
            }
         } else {
            world.func_184148_a((PlayerEntity)null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 0.22F, 1.02F);
            world.func_184148_a((PlayerEntity)null, center.field_72450_a, center.field_72448_b + 1.0, center.field_72449_c, SoundEvents.field_187752_dd, SoundCategory.PLAYERS, 0.48F, 0.74F);
         }
      }
   }

   private static void applyImpactFieldPulse(ServerWorld world, LivingEntity caster, Vector3d center, Vector3d forward, double radius, float baseDamage, StaticForceCastHelper.ImpactFieldState state) {
      // The owner is re-resolved on each pulse, so scheduled pulses stop silently once the caster
      // is no longer a live owner.
      LivingEntity liveCaster = JutsuOwnerLifecycle.getLiveLivingOwner(world, caster);
      if (liveCaster != null && center != null && state != null) {
         try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterCylinder(world, "lightning_release_static_force", liveCaster, center, radius, IMPACT_VERTICAL_RANGE, IMPACT_VERTICAL_RANGE)) {
            if (JutsuEffectContext.current().tryAbsorb()) {
               return;
            }

            DamageSource source = ElementalJutsuDamage.staticForce(liveCaster);
            // The box is a point inflated by radius horizontally and IMPACT_VERTICAL_RANGE
            // vertically; the horizontal distance check below trims its corners, which turns it
            // into a cylinder.
            AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a, center.field_72448_b, center.field_72449_c, center.field_72450_a, center.field_72448_b, center.field_72449_c).func_72314_b(radius, IMPACT_VERTICAL_RANGE, radius);
            double radiusSq = radius * radius;
            // Each pulse deals baseDamage * 2 / 7. With the base of 12 that is about 3.43 before
            // falloff, and the result is floored to 1 below.
            float pulseDamage = baseDamage * IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER / 7.0F;

            // The filter excludes the caster, dead entities, and those for which func_175149_v()
            // is true.
            for (LivingEntity target : MultipartCombatTargets.livingEntities(world, area, candidate -> candidate != liveCaster && candidate.func_70089_S() && !candidate.func_175149_v())) {
               if (ClanMissionSystem.canAffect(liveCaster, target)) {
                  double distanceSq = MultipartCombatTargets.horizontalDistanceSquared(target, center);
                  if (distanceSq <= radiusSq && JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
                     double falloff = landingFalloff(distanceSq, radius);
                     float damage = Math.max(1.0F, (float)((double)pulseDamage * falloff));
                     // Slow and knockback apply only on the first successful hit per target.
                     if (attackBypassingLocalIFrames(target, source, damage) && state.controlledTargets.add(target.func_110124_au())) {
                        StatusController.applyMovementSlow(target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, "lightning_release_static_force");
                        pushAwayFromPoint(liveCaster, target, center, forward, KNOCKBACK * (0.68 + falloff * 0.42));
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Pulses fall two ticks apart, so each hit resets the target's field_70172_ad to 0 to let it
    * land. If the attack is refused, the earlier value is restored so a failed hit does not strip
    * existing protection.
    */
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
    * Direction is taken horizontally away from the point. A target standing exactly on the centre
    * is pushed away from the caster instead, and if that is also degenerate the flattened fallback
    * direction is used.
    */
   private static void pushAwayFromPoint(LivingEntity caster, LivingEntity target, Vector3d point, Vector3d fallback, double strength) {
      Vector3d away = target.func_213303_ch().func_178788_d(point);
      away = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c);
      if (away.func_189985_c() < 1.0E-6) {
         away = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
         away = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c);
      }

      away = LightningBallCastHelper.safeNormalize(away, flattenForward(fallback, caster.func_70040_Z())).func_186678_a(strength);
      // A fixed 0.12 upward component is added on top of the horizontal push. With strength
      // KNOCKBACK * (0.68 + falloff * 0.42), the push is 0.825 at the centre and about 0.652 at
      // the rim.
      target.func_70024_g(away.field_72450_a, 0.12, away.field_72449_c);
      target.field_70133_I = true;
   }

   /**
    * Falloff drops linearly with horizontal distance. At 4.8 blocks with radius 9.6, the ratio is
    * 0.5 and the result is 1 - 0.275 = 0.725; at the rim the ratio is 1, giving exactly the 0.45
    * floor. A non-positive radius yields full strength.
    */
   private static double landingFalloff(double distanceSq, double radius) {
      if (radius <= 0.0) {
         return 1.0;
      } else {
         double ratio = Math.sqrt(distanceSq) / radius;
         return Math.max(IMPACT_MIN_FALLOFF, 1.0 - ratio * 0.55);
      }
   }

   private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
      if (a != null && b != null) {
         double dx = a.field_72450_a - b.field_72450_a;
         double dz = a.field_72449_c - b.field_72449_c;
         return dx * dx + dz * dz;
      } else {
         return Double.MAX_VALUE;
      }
   }

   /**
    * Drops the Y component and uses fallback when the primary is null or nearly vertical. A null
    * fallback becomes +Z, and a still-zero result normalises to +Z through safeNormalize.
    */
   private static Vector3d flattenForward(Vector3d primary, Vector3d fallback) {
      Vector3d flat = new Vector3d(primary == null ? 0.0 : primary.field_72450_a, 0.0, primary == null ? 0.0 : primary.field_72449_c);
      if (flat.func_189985_c() < 1.0E-6) {
         flat = new Vector3d(fallback == null ? 0.0 : fallback.field_72450_a, 0.0, fallback == null ? 1.0 : fallback.field_72449_c);
      }

      return LightningBallCastHelper.safeNormalize(flat, new Vector3d(0.0, 0.0, 1.0));
   }

   /**
    * Runs the remaining pulses after the immediate one. With remaining 6 and a two-tick interval,
    * they fire at ticks 2, 4, 6, 8, 10 and 12 after the cast.
    */
   private static final class ImpactFieldPulseSequence implements JutsuTaskScheduler.AreaTask {
      private final Vector3d center;
      private final Vector3d forward;
      private final double radius;
      private final float baseDamage;
      private final StaticForceCastHelper.ImpactFieldState state;
      private int remaining;

      private ImpactFieldPulseSequence(Vector3d center, Vector3d forward, double radius, float baseDamage, StaticForceCastHelper.ImpactFieldState state, int remaining) {
         this.center = center;
         this.forward = forward;
         this.radius = radius;
         this.baseDamage = baseDamage;
         this.state = state;
         this.remaining = remaining;
      }

      private void start(ServerWorld world, UUID ownerId) {
         JutsuTaskScheduler.schedule(world, ownerId, IMPACT_FIELD_INTERVAL_TICKS, this);
      }

      @Override
      public int run(ServerWorld world, Entity owner) {
         // Returning -1 ends the task; any other value is the delay in ticks before the next run.
         if (!(owner instanceof LivingEntity)) {
            return -1;
         } else {
            StaticForceCastHelper.applyImpactFieldPulse(world, (LivingEntity)owner, this.center, this.forward, this.radius, this.baseDamage, this.state);
            --this.remaining;
            return this.remaining <= 0 ? -1 : IMPACT_FIELD_INTERVAL_TICKS;
         }
      }

      @Override
      public String getAreaRequirementId() {
         return "lightning_release_static_force";
      }

      @Override
      public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
         // Bounds are a cube inflated by radius on every axis, so they are taller than the damage
         // cylinder.
         return new AxisAlignedBB(this.center, this.center).func_186662_g(this.radius);
      }

      @Override
      public Predicate<AxisAlignedBB> getInkFlushIntersection(ServerWorld world, Entity owner) {
         Vector3d pulseCenter = this.center;
         double pulseRadius = this.radius;
         // Centre and radius are copied to locals so the predicate tests candidates against the
         // same cylinder the pulses use.
         return candidate -> JutsuAreaIntersection.cylinder(pulseCenter, pulseRadius, pulseCenter.field_72448_b - IMPACT_VERTICAL_RANGE, pulseCenter.field_72448_b + IMPACT_VERTICAL_RANGE, candidate);
      }
   }

   private static final class ImpactFieldState {
      /**
       * UUIDs of targets that have already received slow and knockback in this cast; add returning
       * false marks a repeat hit.
       */
      private final Set<UUID> controlledTargets = new HashSet<>();
   }
}
