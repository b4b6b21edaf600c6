/*
 * Sets IceeSpriteProjectileRenderer as the client-side renderer of
 * StormJutsuProjectiles.LASER_CIRCUS when ModelRegisterHandler handles the model registry event.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.StormJutsuProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class LaserCircusRenderer {

	public static class ModelRegisterHandler {

		/**
		 * Since registerModels is an instance method, an instance of ModelRegisterHandler must be
		 * registered on the event bus for it to run.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The factory creates a separate renderer per call, passing the render manager along
			// with a value taken from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(StormJutsuProjectiles.LASER_CIRCUS, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
