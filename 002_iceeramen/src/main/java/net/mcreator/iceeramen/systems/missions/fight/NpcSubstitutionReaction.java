/*
 * Lets a boss, or an add when the fight spec allows, dodge a hit in a live server-side fight by
 * cancelling the damage and casting substitution to a ground spot near the attacker. onHurt
 * screens the hit by role, invulnerability, damage source and the triggers test. It then checks a
 * per-NPC world-time gate held in GATES, rolls the spec's chance, and asks destination for a
 * landing point. destination tries several angles around the attacker and uses groundAt, which
 * probes nearby heights until ShinobiNpcSpawnSafety reports a stable standing position.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcSubstitutionReaction {
   static final int REACTION_GATE_TICKS = 40;
   /**
    * Degree offsets from the direct away-from-attacker bearing, tried in this order, so the
    * straightest retreat wins and later tries alternate sides and widen to 90 degrees.
    */
   private static final double[] ANGLES = new double[]{0.0D, 30.0D, -30.0D, 60.0D, -60.0D, 90.0D, -90.0D};
   /**
    * Weak keys let an entry drop once its NPC is no longer referenced; each value is the world
    * game time from which the next substitution roll may happen.
    */
   private static final Map<ShinobiNpcEntity.CustomEntity, Long> GATES = new WeakHashMap();

   private NpcSubstitutionReaction() {
   }

   /**
    * Lowest priority runs after other listeners, so the isCanceled check below sees their
    * cancellations and skips hits already removed.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onHurt(LivingHurtEvent event) {
      if (!event.isCanceled() && event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity) {
         if (!event.getEntityLiving().field_70170_p.field_72995_K) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)event.getEntityLiving();
            NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
            if (encounter != null) {
               if (!encounter.isFinished()) {
                  if (encounter.spec.substitution != null) {
                     NpcFightSpec.SubstitutionSpec spec = encounter.spec.substitution;
                     NpcFightRuntime.Role role = NpcFightRuntime.role(npc);
                     // A boss always qualifies and an add qualifies only when spec.adds is set;
                     // any other role, including no role, leaves the hit alone.
                     if (role != NpcFightRuntime.Role.BOSS && (role != NpcFightRuntime.Role.ADD || !spec.adds)) {
                        return;
                     }

                     if (NpcPhaseDirector.isInvulnerable(npc)) {
                        return;
                     }

                     DamageSource source = event.getSource();
                     Entity attacker = source.func_76346_g();
                     // The landing point is placed around the attacker, so a hit with no
                     // attributing entity is skipped, as are the listed static source and sources
                     // for which func_151517_h holds.
                     if (source == DamageSource.field_76380_i || source.func_151517_h() || attacker == null) {
                        return;
                     }

                     if (!triggers(npc.func_110143_aJ(), npc.func_110138_aP(), event.getAmount(), spec)) {
                        return;
                     }

                     // The gate is stored before the chance roll, so a failed roll also blocks new
                     // rolls: a qualifying hit at time 1000 sets the gate to 1040, a hit at 1039
                     // returns, and one at 1040 rolls again.
                     long now = npc.field_70170_p.func_82737_E();
                     Long gate = GATES.get(npc);
                     if (gate == null || now >= gate) {
                        GATES.put(npc, now + 40L);
                        if (npc.func_70681_au().nextDouble() >= spec.chance) {
                           return;
                        }

                        Vector3d destination = destination(encounter, npc, attacker, spec);
                        // Damage is cancelled only when a landing point exists and the cast
                        // succeeds; otherwise the hit lands normally, though the gate window is
                        // still used up.
                        if (destination != null && SubstitutionJutsuSystem.tryCastNpc(npc, destination)) {
                           event.setCanceled(true);
                           NpcActionDirector.cancel(npc);
                           // Raises the cast cooldown to at least 20 ticks without shortening a
                           // longer one.
                           npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
                        }

                        return;
                     }

                     return;
                  }

               }
            }
         }
      }
   }

   /**
    * Fires when one hit alone reaches hitRatio of max health, or leaves health below belowHp of
    * max. With max 100, hitRatio 0.3 and belowHp 0.25, a 30 hit fires, and a 10 hit at 30 health
    * fires because 20 < 25. Zero max health or zero damage gives false.
    */
   static boolean triggers(float health, float maxHealth, float amount, NpcFightSpec.SubstitutionSpec spec) {
      if (maxHealth > 0.0F && amount > 0.0F) {
         if ((double)amount >= (double)maxHealth * spec.hitRatio) {
            return true;
         } else {
            return (double)(health - amount) < (double)maxHealth * spec.belowHp;
         }
      } else {
         return false;
      }
   }

   /**
    * Takes the horizontal bearing from attacker to NPC, or the NPC's yaw when the two nearly
    * coincide, and picks one random distance in the spec's range. It then tries each angle offset
    * at that distance around the attacker. The first grounded point within arenaRadius minus 2 of
    * the encounter anchor is returned; otherwise null, or null at once off a server world.
    */
   @Nullable
   private static Vector3d destination(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity npc, Entity attacker, NpcFightSpec.SubstitutionSpec spec) {
      if (!(npc.field_70170_p instanceof ServerWorld)) {
         return null;
      } else {
         ServerWorld world = (ServerWorld)npc.field_70170_p;
         Vector3d away = npc.func_213303_ch().func_178788_d(attacker.func_213303_ch());
         double base = away.field_72450_a * away.field_72450_a + away.field_72449_c * away.field_72449_c < 1.0E-4D ? Math.toRadians((double)npc.field_70177_z) : Math.atan2(away.field_72449_c, away.field_72450_a);
         double distance = spec.distanceMin + npc.func_70681_au().nextDouble() * (spec.distanceMax - spec.distanceMin);
         // The 2-block margin keeps the landing spot inside the arena edge instead of right on it.
         double arena = encounter.spec.arenaRadius - 2.0D;

         for(double offset : ANGLES) {
            double angle = base + Math.toRadians(offset);
            double x = attacker.func_226277_ct_() + Math.cos(angle) * distance;
            double z = attacker.func_226281_cx_() + Math.sin(angle) * distance;
            Vector3d ground = groundAt(world, x, npc.func_226278_cu_(), z);
            if (ground != null) {
               double dx = ground.field_72450_a - encounter.anchor.field_72450_a;
               double dz = ground.field_72449_c - encounter.anchor.field_72449_c;
               if (!(dx * dx + dz * dz > arena * arena)) {
                  return ground;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns the first stable standing position from up to eight probed heights at the given
    * column, or null when none resolve.
    */
   @Nullable
   public static Vector3d groundAt(ServerWorld world, double x, double baseY, double z) {
      BlockPos.Mutable pos = new BlockPos.Mutable();

      // Probe heights 0, +1, -1, +2, -2, +3, -3, then -4 around baseY.
      for(int step = 0; step <= 7; ++step) {
         // Worked trace: step 1 gives (2/2)*1 = +1, step 2 gives 1*-1 = -1, step 5 gives +3, and
         // step 7 is forced to -4.
         int dy = step == 7 ? -4 : (step + 1) / 2 * (step % 2 == 1 ? 1 : -1);
         pos.func_189532_c(x, baseY + (double)dy, z);
         Vector3d standing = ShinobiNpcSpawnSafety.resolveStableStandingPosition(world, pos);
         if (standing != null) {
            return standing;
         }
      }

      return null;
   }
}
