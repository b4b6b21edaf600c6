/*
 * Binds the Amaterasu flame control entity to a renderer with no model, so the entity itself is
 * not drawn. Only base entity renderer behaviour, such as a name tag when one applies, remains.
 * Registration happens in the model registry event through the handler's instance method.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AmaterasuFlameControlRenderer {

    public static final class ModelRegisterHandler {

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void registerModels(net.minecraftforge.client.event.ModelRegistryEvent event) {
            net.minecraftforge.fml.client.registry.RenderingRegistry.registerEntityRenderingHandler(
                    net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem.ENTITY_TYPE,
                    manager -> new Empty(manager)
            );
        }
    }

    private static final class Empty
            extends net.minecraft.client.renderer.entity.EntityRenderer<net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem.AmaterasuFlameControlEntity> {

        private Empty(net.minecraft.client.renderer.entity.EntityRendererManager manager) {
            super(manager);
        }

        @Override
        public net.minecraft.util.ResourceLocation func_110775_a(net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem.AmaterasuFlameControlEntity entity) {
            // This satisfies the abstract texture lookup; the renderer has no drawing code of its
            // own that binds the returned texture.
            return new net.minecraft.util.ResourceLocation("iceeramen", "textures/entities/susanoo_weapon_bow.png");
        }
    }
}
