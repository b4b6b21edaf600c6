/*
 * Tells whether an entity is a shinobi NPC acting as the witness of an unfinished fight encounter.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;

public final class NpcWitnessScenes {
   private NpcWitnessScenes() {
   }

   /**
    * Any non-NPC, NPC with no encounter, or finished encounter gives false.
    */
   public static boolean isLiveActor(@Nullable Entity entity) {
      if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
         return false;
      } else {
         NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter((ShinobiNpcEntity.CustomEntity)entity);
         return encounter != null && !encounter.isFinished() && NpcFightRuntime.isWitness(encounter);
      }
   }
}
