/*
 * On client model registration, this registers a renderer factory for FLINT_YAGURA projectiles.
 * Each one is drawn by IceeSpriteProjectileRenderer as its item, turned to face the camera, at
 * default scale and normal lighting.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.FlintYaguraProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class FlintYaguraRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(FlintYaguraProjectiles.FLINT_YAGURA,
					renderManager -> new IceeSpriteProjectileRenderer<>(renderManager,
							Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
