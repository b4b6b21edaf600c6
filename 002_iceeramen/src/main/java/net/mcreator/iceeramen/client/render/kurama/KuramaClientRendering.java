/*
 * Registers client-side renderers for the Kurama boss, the tailed beast bomb and the boss VFX
 * entity when ModelRegistryEvent fires on the client mod bus.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.mcreator.iceeramen.entity.kurama.KuramaBossEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class KuramaClientRendering {
    /**
     * Private so the class only serves as a holder for the static event handler.
     */
    private KuramaClientRendering() {
    }

    @SubscribeEvent
    public static void onModelRegistry(ModelRegistryEvent event) {
        // Each registration passes a constructor reference, so a renderer is built from the entity
        // renderer manager.
        RenderingRegistry.registerEntityRenderingHandler(
                KuramaBossEntities.KURAMA_BOSS, KuramaBossRenderer::new);
        RenderingRegistry.registerEntityRenderingHandler(KuramaBossEntities.TAILED_BEAST_BOMB,
                TailedBeastBombRenderer::new);
        RenderingRegistry.registerEntityRenderingHandler(KuramaBossEntities.KURAMA_BOSS_VFX,
                KuramaBossVfxRenderer::new);
    }
}
