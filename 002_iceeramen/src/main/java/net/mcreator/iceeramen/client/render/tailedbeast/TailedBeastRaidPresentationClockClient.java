/*
 * Drives the shared TailedBeastRaidPresentationClock on the client: at the end of each client tick
 * it follows the client's current world, clearing clock state for a world it leaves and ticking
 * the one it holds. World unload and logout also clear the tracked world.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidPresentationClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen",
        value = Dist.CLIENT)
public final class TailedBeastRaidPresentationClockClient {
    /**
     * The world the clock was last tracked for; null before the first world and after unload or
     * logout.
     */
    private static ClientWorld activeWorld;

    private TailedBeastRaidPresentationClockClient() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void client(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Runs on any change, including the first world appearing, so clear can be handed null
        // here and in logout.
        if (activeWorld != minecraft.field_71441_e) {
            TailedBeastRaidPresentationClock.clear(activeWorld);
            activeWorld = minecraft.field_71441_e;
        }
        // Ticking is skipped while func_147113_T() is true, though the world stays tracked.
        if (activeWorld != null && !minecraft.func_147113_T()) {
            TailedBeastRaidPresentationClock.tickClient(activeWorld);
        }
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        if (event.getWorld() == activeWorld) {
            TailedBeastRaidPresentationClock.clear(activeWorld);
            activeWorld = null;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        TailedBeastRaidPresentationClock.clear(activeWorld);
        activeWorld = null;
    }
}
