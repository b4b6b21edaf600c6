/*
 * Cancels all client rendering of a fully concealed player: the body through both the player and
 * the generic living pre-render events, and the local player's first-person hand. Each handler
 * runs at highest priority and asks shouldFullyHide. That check needs a non-null player who is not
 * pinned by the Tsukuyomi render policy and is present in the concealment state.
 */
package net.mcreator.iceeramen.client.render;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class CompleteInvisibilityPlayerRenderHandler {
    private CompleteInvisibilityPlayerRenderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PlayerEntity player = event.getPlayer();
        if (shouldFullyHide(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Players that reach the generic living event are cancelled here too, so the body stays
        // hidden whichever of the two events fires.
        if (event.getEntity() instanceof PlayerEntity && shouldFullyHide((PlayerEntity) event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // The hand check uses the local client player, which is null before a world is joined;
        // shouldFullyHide then returns false.
        if (minecraft != null && shouldFullyHide(minecraft.field_71439_g)) {
            event.setCanceled(true);
        }
    }

    static boolean shouldFullyHide(PlayerEntity player) {
        // A pinned player is drawn even while concealed, because the pin check comes before the
        // concealment lookup.
        return player != null
                && !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)
                && CrowConcealmentClientState.isFullyConcealed(player);
    }
}
