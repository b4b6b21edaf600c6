/*
 * Subscribes on the Forge client event bus and hands every client tick event to
 * XaeroFastTravelClientBridge, which ignores all but the end phase.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class XaeroFastTravelClientEvents {
    private XaeroFastTravelClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        XaeroFastTravelClientBridge.onClientTick(event);
    }
}
