/*
 * Routes Forge game events to JutsuForgeService so a player's forge session ends with the player's
 * presence. Logout cancels it, while death and a dimension change terminate it with a reason
 * string. The end phase of each server tick advances the service, and a server stop clears its
 * runtime state. Events whose player or entity is not a ServerPlayerEntity are ignored.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuForgeSessionEvents {
    private JutsuForgeSessionEvents() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            JutsuForgeService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            JutsuForgeService.terminatePlayerSession((ServerPlayerEntity) event.getEntityLiving(), "death");
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            JutsuForgeService.terminatePlayerSession((ServerPlayerEntity) event.getPlayer(), "dimension_changed");
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is forwarded, so the service advances once per server tick instead of
        // twice.
        if (event.phase == TickEvent.Phase.END)
            JutsuForgeService.tick(ServerLifecycleHooks.getCurrentServer());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        JutsuForgeService.clearRuntime();
    }
}
