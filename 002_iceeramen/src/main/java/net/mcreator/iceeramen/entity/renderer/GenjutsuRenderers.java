/*
 * Registers the client renderers for the two genjutsu entity types during model registration,
 * pairing each entity type with its renderer constructor.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.GenjutsuJutsuEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class GenjutsuRenderers {
    private GenjutsuRenderers() {
    }

    /**
     * The handler is an instance method, so an instance of this class must be registered on an
     * event bus for it to run.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(GenjutsuJutsuEntities.TREE_BINDING, TreeBindingRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(GenjutsuJutsuEntities.TEMPLE_OF_NIRVANA, TempleOfNirvanaRenderer::new);
        }
    }
}
