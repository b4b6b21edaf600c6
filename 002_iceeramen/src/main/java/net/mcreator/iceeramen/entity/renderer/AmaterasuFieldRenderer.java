/*
 * Registers a renderer for the Amaterasu field entity that draws no model of its own, so the
 * entity stays invisible apart from what the base entity renderer adds, such as a name tag when
 * one applies. The handler binds it to the field entity type during model registration.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AmaterasuFieldRenderer {

    public static final class ModelRegisterHandler {

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void registerModels(net.minecraftforge.client.event.ModelRegistryEvent event) {
            net.minecraftforge.fml.client.registry.RenderingRegistry.registerEntityRenderingHandler(
                    net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AMATERASU_FIELD,
                    manager -> new Empty(manager)
            );
        }
    }

    private static final class Empty
            extends net.minecraft.client.renderer.entity.EntityRenderer<net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AmaterasuFieldEntity> {

        private Empty(net.minecraft.client.renderer.entity.EntityRendererManager manager) {
            super(manager);
        }

        @Override
        public net.minecraft.util.ResourceLocation func_110775_a(net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AmaterasuFieldEntity entity) {
            // Required by the base renderer; nothing in this class draws with the returned bow
            // texture.
            return new net.minecraft.util.ResourceLocation("iceeramen", "textures/entities/susanoo_weapon_bow.png");
        }
    }
}
