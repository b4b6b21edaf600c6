/*
 * Gives KamuiProjectiles.OBITO_KAMUI the IceeSpriteProjectileRenderer on the client when
 * ModelRegisterHandler receives the model registry event.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.KamuiProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class KamuiRenderer {

	public static class ModelRegisterHandler {

		/**
		 * This is an instance method, so registration happens only if an instance of
		 * ModelRegisterHandler is registered on the event bus.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The factory returns a new renderer on every call, built from the render manager and
			// a value taken from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(KamuiProjectiles.OBITO_KAMUI, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
