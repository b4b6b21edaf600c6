/*
 * Registers a renderer for the shackling-stakes projectile during model registration and stores no
 * state of its own.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ShacklingStakesRenderer {

	public static class ModelRegisterHandler {

		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each stake uses the shared sprite projectile renderer, which gets the game's item
			// renderer from the client instance.
			RenderingRegistry.registerEntityRenderingHandler(ShacklingStakesProjectiles.SHACKLING_STAKES, renderManager -> new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
