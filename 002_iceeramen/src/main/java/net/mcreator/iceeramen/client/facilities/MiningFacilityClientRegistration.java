/*
 * Registers client-side renderers for mining facility content during client setup on the mod event
 * bus. The damage receiver renderer is registered immediately, while the tile renderer binding and
 * MiningFacilityClientBootstrap.register are queued through enqueueWork.
 * attachFacilityItemRenderer installs the item renderer on item properties.
 */
package net.mcreator.iceeramen.client.facilities;

import net.mcreator.iceeramen.client.render.facilities.MiningFacilityDamageReceiverRenderer;
import net.mcreator.iceeramen.client.render.facilities.MiningFacilityItemRenderer;
import net.mcreator.iceeramen.client.render.facilities.MiningFacilityTileRenderer;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityContent;
import net.minecraft.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MiningFacilityClientRegistration {
    private MiningFacilityClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        RenderingRegistry.registerEntityRenderingHandler(
                MiningFacilityContent.DAMAGE_RECEIVER, MiningFacilityDamageReceiverRenderer::new);
        // enqueueWork defers the task to run on the main thread once setup has finished.
        event.enqueueWork(MiningFacilityClientRegistration::bindDeferredClientComponents);
    }

    /**
     * Rejects null properties; the nested suppliers resolve MiningFacilityItemRenderer.INSTANCE
     * only when the renderer is first requested.
     */
    public static void attachFacilityItemRenderer(Item.Properties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Mining facility item properties are required.");
        }
        properties.setISTER(() -> () -> MiningFacilityItemRenderer.INSTANCE);
    }

    private static void bindDeferredClientComponents() {
        // A null FACILITY_TILE skips only the tile renderer; the bootstrap is still registered.
        if (MiningFacilityContent.FACILITY_TILE != null) {
            ClientRegistry.bindTileEntityRenderer(
                    MiningFacilityContent.FACILITY_TILE, MiningFacilityTileRenderer::new);
        }
        MiningFacilityClientBootstrap.register();
    }
}
