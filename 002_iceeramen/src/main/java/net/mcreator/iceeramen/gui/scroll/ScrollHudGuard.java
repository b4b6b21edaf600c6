package net.mcreator.iceeramen.gui.scroll;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The scroll GUI is fullscreen and fully handmade, so vanilla's HUD overlay is cancelled while a
 * {@link ScrollScreen} is open.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class ScrollHudGuard {

    @SubscribeEvent
    public static void onOverlay(RenderGameOverlayEvent.Pre event) {
        // Only the ALL pass is cancelled; cancelling it skips the whole overlay, so the
        // per-element events need no handling.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        // Checked every frame, so the HUD comes back as soon as the screen closes.
        if (Minecraft.func_71410_x().field_71462_r instanceof ScrollScreen)
            event.setCanceled(true);
    }

    private ScrollHudGuard() {}
}
