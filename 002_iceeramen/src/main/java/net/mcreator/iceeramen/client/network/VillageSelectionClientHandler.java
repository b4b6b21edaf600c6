/*
 * Drives the client side of village selection. openSelectionScreen stores the server context and
 * shows VillagePickScreen, and result routes the server's verdict to that screen. While the
 * context carries "Forced", the gui and tick handlers keep the pick screen in front. The handlers
 * are registered on the first openSelectionScreen call; only a successful result or logout clears
 * the shared context. A "ROGUE" reason can leave ScrollHubScreen up for a fixed hold before the
 * tick handler takes over.
 */
package net.mcreator.iceeramen.client.network;

import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.firstjoin.VillagePickScreen;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.DeathScreen;
import net.minecraft.client.gui.screen.DisconnectedScreen;
import net.minecraft.client.gui.screen.DownloadTerrainScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class VillageSelectionClientHandler {
    private static final VillageSelectionClientHandler INSTANCE = new VillageSelectionClientHandler();
    /**
     * Latest selection payload; when it is non-null and "Forced" is true, the player is locked
     * into picking a village.
     */
    private static CompoundNBT context;
    private static boolean registered;
    /**
     * Wall-clock ms until which tick leaves ScrollHubScreen alone; 0 means no hold.
     */
    private static long holdUntil;

    private VillageSelectionClientHandler() {
    }

    public static boolean isLocked() {
        return context != null && context.func_74767_n("Forced");
    }

    public static void openSelectionScreen(CompoundNBT data) {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(INSTANCE);
            registered = true;
        }
        // Context is stored before the field_71439_g check, so a forced payload that arrives while
        // that check fails still locks, and tick opens the screen later.
        context = data.func_74737_b();
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null || !minecraft.field_71439_g.func_70089_S())
            return;
        // A matching token means the server refreshed the pick already shown, so that screen is
        // updated in place rather than rebuilt.
        if (minecraft.field_71462_r instanceof VillagePickScreen
                && ((VillagePickScreen) minecraft.field_71462_r).token().equals(data.func_186857_a("Token"))) {
            ((VillagePickScreen) minecraft.field_71462_r).updateContext(data);
        } else if ("ROGUE".equals(data.func_74779_i("Reason")) && minecraft.field_71462_r instanceof ScrollHubScreen
                && ((ScrollHubScreen) minecraft.field_71462_r).playBetrayal()) {
            // keep the hub screen open for a while before the tick handler forces the pick screen
            holdUntil = System.currentTimeMillis() + 2271L;
        } else {
            minecraft.func_147108_a(new VillagePickScreen(data));
        }
    }

    public static void result(UUID token, boolean success, String notice) {
        // Results for another token, or arriving after context was cleared, are ignored.
        if (context == null || !token.equals(context.func_186857_a("Token")))
            return;
        Minecraft mc = Minecraft.func_71410_x();
        if (success) {
            // Clearing context unlocks isLocked, which stops the gui and tick handlers forcing the
            // screen. A failure keeps the lock so the player can retry.
            context = null;
            if (mc.field_71462_r instanceof VillagePickScreen)
                ((VillagePickScreen) mc.field_71462_r).succeeded(notice);
        } else if (mc.field_71462_r instanceof VillagePickScreen) {
            ((VillagePickScreen) mc.field_71462_r).failed(notice);
        }
    }

    /**
     * Death, terrain-loading and disconnect screens are never replaced, so the lock cannot block
     * respawn or connection screens.
     */
    private static boolean transition(Screen screen) {
        return screen instanceof DeathScreen || screen instanceof DownloadTerrainScreen || screen instanceof DisconnectedScreen;
    }

    /**
     * LOWEST priority lets every other handler pick its screen first; this one then overrides the
     * choice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void gui(GuiOpenEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (isLocked() && mc.field_71439_g != null && mc.field_71439_g.func_70089_S() && !transition(event.getGui())
                && !(event.getGui() instanceof VillagePickScreen)) {
            // Reuses the pick screen that is already showing, so its state survives.
            event.setGui(mc.field_71462_r instanceof VillagePickScreen ? mc.field_71462_r
                    : new VillagePickScreen(context));
            // Undoes a cancel set by an earlier handler, so the forced pick screen still opens.
            event.setCanceled(false);
        }
    }

    @SubscribeEvent
    public void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || !isLocked())
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // During the hold the hub stays. Example: holdUntil = now + 2271 keeps it for about 2.3 s,
        // after which the next tick forces the pick screen.
        if (System.currentTimeMillis() < holdUntil && mc.field_71462_r instanceof ScrollHubScreen)
            return;
        if (mc.field_71439_g != null && mc.field_71439_g.func_70089_S() && !transition(mc.field_71462_r)
                && !(mc.field_71462_r instanceof VillagePickScreen))
            mc.func_147108_a(new VillagePickScreen(context));
    }

    @SubscribeEvent
    public void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        context = null;
        holdUntil = 0L;
    }
}
