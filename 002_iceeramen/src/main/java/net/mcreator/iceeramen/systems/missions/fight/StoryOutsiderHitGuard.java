/*
 * Cancels an attack on a non-player living target when the attacker resolves to an NPC attached to
 * a story fight and the target is outside that fight. storyAttacker finds the responsible NPC from
 * the damage source. blocks then lets hits on NPCs of the same encounter through. For any other
 * target it requires a responsible player on the encounter's allow list.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryOutsiderHitGuard {
   private StoryOutsiderHitGuard() {
   }

   @SubscribeEvent(
      priority = EventPriority.HIGH
   )
   public static void onAttack(LivingAttackEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (target != null && !(target instanceof PlayerEntity)) {
         if (target.field_70170_p instanceof ServerWorld) {
            if (!event.isCanceled()) {
               ServerWorld world = (ServerWorld)target.field_70170_p;
               ShinobiNpcEntity.CustomEntity attacker = storyAttacker(event.getSource(), world);
               // An NPC hitting itself is not checked, and an attached NPC with no encounter lets
               // the attack pass.
               if (attacker != null && attacker != target) {
                  NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(attacker);
                  if (encounter == null) {
                     return;
                  }

                  if (blocks(encounter, target, world)) {
                     event.setCanceled(true);
                  }

               }
            }
         }
      }
   }

   /**
    * A target in the same encounter is always hittable. Otherwise the attack is blocked when no
    * responsible player resolves for the target, or when that player's UUID is not allowed by the
    * encounter.
    */
   static boolean blocks(NpcFightRuntime.Encounter encounter, LivingEntity target, ServerWorld world) {
      if (target instanceof ShinobiNpcEntity.CustomEntity && NpcFightRuntime.encounter((ShinobiNpcEntity.CustomEntity)target) == encounter) {
         return false;
      } else {
         ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
         return responsible == null || !encounter.allows(responsible.func_110124_au());
      }
   }

   /**
    * Prefers the func_76346_g entity and falls back to func_76364_f. It maps that entity to its
    * responsible living entity, and returns it only if it is an attached shinobi NPC.
    */
   @Nullable
   private static ShinobiNpcEntity.CustomEntity storyAttacker(@Nullable DamageSource source, ServerWorld world) {
      if (source == null) {
         return null;
      } else {
         Entity entity = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
         LivingEntity living = entity == null ? null : ShinobiPartyRelations.resolveResponsibleLivingEntity(entity, world);
         return living instanceof ShinobiNpcEntity.CustomEntity && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity)living) ? (ShinobiNpcEntity.CustomEntity)living : null;
      }
   }
}
