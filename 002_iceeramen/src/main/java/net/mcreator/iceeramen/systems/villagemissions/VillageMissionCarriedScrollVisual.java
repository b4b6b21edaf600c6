/*
 * Tracks and broadcasts a status that marks a player as carrying a mission scroll;
 * shouldDisplayFor limits it to DELIVER objectives. set changes the StatusController state only
 * when it differs from the requested value, then sends the visual through IceeMenuNetwork. sendTo
 * pushes one carrier's state to another viewer.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class VillageMissionCarriedScrollVisual {
   public static final String STATUS_ID = "village_mission_carried_scroll";

   private static final String SOURCE_ID = "village_mission_visual";

   private VillageMissionCarriedScrollVisual() {
   }

   public static boolean shouldDisplayFor(VillageMissionDefinition.Objective objective) {
      return objective != null && objective.type == VillageMissionTypes.ObjectiveType.DELIVER;
   }

   public static boolean isActive(Entity entity) {
      return entity != null && StatusController.isActive(entity, STATUS_ID);
   }

   static void set(ServerPlayerEntity player, boolean active, boolean forceSync) {
      // Does nothing for a null player, a null field_70170_p, or a player whose field_70170_p has
      // field_72995_K set.
      if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
         return;
      }
      boolean current = isActive(player);
      if (active != current) {
         if (active) {
            StatusController.activate(player, STATUS_ID, -1, 0, SOURCE_ID);
         } else {
            StatusController.clear(player, STATUS_ID);
         }
      }
      // A packet goes out on a real change or when forceSync is set, so calling set(player, true,
      // false) twice in a row sends only once.
      if (forceSync || active != current) {
         IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, active, 0);
      }
   }

   static void sendTo(ServerPlayerEntity viewer, ServerPlayerEntity carrier, boolean active) {
      if (viewer == null || carrier == null) {
         return;
      }
      IceeMenuNetwork.sendStatusVisualTo(viewer, carrier, STATUS_ID, active, 0);
   }
}
