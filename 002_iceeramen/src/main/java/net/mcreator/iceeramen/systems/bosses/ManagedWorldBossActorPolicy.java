/*
 * Combines several boss subsystems into two yes/no checks: whether an NPC should get no generic
 * rewards, and whether a source/target pair is exempt from village mission isolation. Each method
 * asks the subsystems in turn and stops at the first one that answers true.
 */
package net.mcreator.iceeramen.systems.bosses;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.minecraft.entity.Entity;

/** Decides which managed boss actors skip generic NPC rewards and village mission isolation. */
public final class ManagedWorldBossActorPolicy {
   private ManagedWorldBossActorPolicy() {
   }

   /**
    * True when any subsystem claims the entity, or when its template id is a dedicated wave
    * combatant or the wave keeper. The null guards protect only the two template-id checks; the
    * other calls receive the possibly-null entity as is.
    */
   public static boolean suppressesGenericNpcRewards(@Nullable ShinobiNpcEntity.CustomEntity entity) {
      return EnhancedClanBossSystem.suppressesGenericNpcRewards(entity)
         || EnhancedClanWaveEncounterSystem.isWaveActor(entity)
         || entity != null && EnhancedClanWaveEncounterSystem.isDedicatedCombatantTemplate(entity.getTemplateId())
         || entity != null && "enhanced_clan_wave_keeper".equals(entity.getTemplateId())
         || HourlySageBossSystem.suppressesGenericNpcRewards(entity)
         || FacilityDefenseActorControl.isDefender(entity);
   }

   /**
    * One subsystem agreeing is enough; the order only decides which checks run before the first
    * true result.
    */
   public static boolean bypassesVillageMissionIsolation(@Nullable Entity source, @Nullable Entity target) {
      return EnhancedClanBossSystem.bypassesVillageMissionIsolation(source, target)
         || EnhancedClanWaveEncounterSystem.bypassesVillageMissionIsolation(source, target)
         || HourlySageBossSystem.bypassesVillageMissionIsolation(source, target);
   }
}
