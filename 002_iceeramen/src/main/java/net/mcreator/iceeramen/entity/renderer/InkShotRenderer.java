/*
 * Assigns IceeSpriteProjectileRenderer to InkShotProjectiles.INK_SHOT on the client once the model
 * registry event reaches ModelRegisterHandler.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.InkShotProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class InkShotRenderer {

	public static class ModelRegisterHandler {

		/**
		 * The subscriber is non-static, so an instance of ModelRegisterHandler has to be
		 * registered with the event bus for this registration to happen.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each call of the factory creates its own renderer from the supplied render manager
			// and a value fetched from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(InkShotProjectiles.INK_SHOT, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
