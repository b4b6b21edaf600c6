/*
 * Ties armor forge sessions to the player and server lifecycle. Logging out cancels the player's
 * session, while death or a dimension change terminates it with a message naming the cause.
 * ArmorForgeService.tick runs once per server tick, in the end phase, and the service's runtime
 * state is cleared after the server stops.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class ArmorForgeSessionEvents {
   private ArmorForgeSessionEvents() {
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         // Logout uses cancelPlayer rather than terminatePlayerSession, so no closing message is
         // passed.
         ArmorForgeService.cancelPlayer((ServerPlayerEntity)event.getPlayer());
      }

   }

   @SubscribeEvent
   public static void onDeath(LivingDeathEvent event) {
      if (event.getEntityLiving() instanceof ServerPlayerEntity) {
         ArmorForgeService.terminatePlayerSession((ServerPlayerEntity)event.getEntityLiving(), "The Armor Forge closed when you died.");
      }

   }

   @SubscribeEvent
   public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         ArmorForgeService.terminatePlayerSession((ServerPlayerEntity)event.getPlayer(), "The Armor Forge closed when you changed dimensions.");
      }

   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Server tick events fire in both the START and END phases; filtering to END keeps the
      // service tick to once per tick, after the tick's own work.
      if (event.phase == TickEvent.Phase.END) {
         ArmorForgeService.tick(ServerLifecycleHooks.getCurrentServer());
      }

   }

   @SubscribeEvent
   public static void onServerStopped(FMLServerStoppedEvent event) {
      // Runs once the server has fully stopped, after its last tick event, so no tick reaches the
      // service while it is cleared.
      ArmorForgeService.clearRuntime();
   }
}
