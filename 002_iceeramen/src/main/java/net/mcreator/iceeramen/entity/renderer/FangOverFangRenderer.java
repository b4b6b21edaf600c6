/*
 * When client model registration fires, this binds the FANG_OVER_FANG projectile type to a
 * factory. The factory builds an IceeSpriteProjectileRenderer, which draws the entity's item as a
 * camera-facing sprite using the game's shared item renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.FangOverFangProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class FangOverFangRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(FangOverFangProjectiles.FANG_OVER_FANG, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}
	}
}
