/*
 * Registers IceeSpriteProjectileRenderer for the thunder cloud inner wave entity type on the model
 * registry event, and hands it the client's item renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.BlackLightningProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ThunderCloudInnerWaveRenderer {
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The item renderer is looked up inside the factory lambda, so it is fetched each time
            // the renderer manager builds this renderer rather than when the event fires.
            RenderingRegistry.registerEntityRenderingHandler(BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE,
                    renderManager -> new IceeSpriteProjectileRenderer<>(renderManager,
                            Minecraft.func_71410_x().func_175599_af()));
        }
    }
}
