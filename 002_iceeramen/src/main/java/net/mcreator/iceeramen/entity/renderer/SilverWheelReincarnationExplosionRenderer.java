/*
 * Registers the client renderer for the silver wheel reincarnation explosion projectile entity
 * type during model registration, drawing it with IceeSpriteProjectileRenderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.SilverWheelReincarnationExplosionProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class SilverWheelReincarnationExplosionRenderer {

    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The factory looks up the game's item renderer each time it builds a renderer, so the
            // client Minecraft instance must exist by then.
            RenderingRegistry.registerEntityRenderingHandler(
                    SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION,
                    renderManager -> new IceeSpriteProjectileRenderer<>(
                            renderManager,
                            Minecraft.func_71410_x().func_175599_af()
                    )
            );
        }
    }
}
