/*
 * Connects server events to CreativeStructureRemovalService. It processes due requests at the end
 * of each server tick and drops a player's pending request on logout, death or dimension change.
 * It empties the queue once the server has stopped.
 */
package net.mcreator.iceeramen.systems.structures;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CreativeStructureRemovalRuntimeEvents {
   private CreativeStructureRemovalRuntimeEvents() {
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         // getCurrentServer can return null. tick returns early on null.
         CreativeStructureRemovalService.tick(ServerLifecycleHooks.getCurrentServer());
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         CreativeStructureRemovalService.cancelPlayer(event.getPlayer().func_110124_au());
      }
   }

   @SubscribeEvent
   public static void onDeath(LivingDeathEvent event) {
      // LivingDeathEvent fires for every living entity, but only server players can have queued
      // requests.
      if (event.getEntityLiving() instanceof ServerPlayerEntity) {
         CreativeStructureRemovalService.cancelPlayer(event.getEntityLiving().func_110124_au());
      }
   }

   @SubscribeEvent
   public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         CreativeStructureRemovalService.cancelPlayer(event.getPlayer().func_110124_au());
      }
   }

   @SubscribeEvent
   public static void onServerStopped(FMLServerStoppedEvent event) {
      // The queue is a static map, so clearing it keeps requests from carrying into a later server
      // started in the same JVM.
      CreativeStructureRemovalService.clear();
   }
}
