/*
 * Connects player and server lifecycle events to the exam service: a login reconciles that
 * player's exam state, a logout clears their state by UUID, and server shutdown clears every
 * session so none outlives the server.
 */
package net.mcreator.iceeramen.systems.exams;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LoreChuninExamEvents {
    private LoreChuninExamEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        PlayerEntity player = event.getPlayer();
        if (player instanceof ServerPlayerEntity)
            LoreChuninExamService.reconcilePlayer((ServerPlayerEntity) player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PlayerEntity player = event.getPlayer();
        // Clearing needs only the UUID, so the logout handler does not require a server player.
        if (player != null)
            LoreChuninExamService.clearPlayer(player.func_110124_au());
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        LoreChuninExamService.clearAllSessions();
    }
}
