/*
 * Registers IceeSpriteProjectileRenderer as the client renderer for KamuiProjectiles.HATAKE_KAMUI,
 * triggered by the model registry event on ModelRegisterHandler.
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
public class KakashiKamuiRenderer {

	public static class ModelRegisterHandler {

		/**
		 * Because this subscriber is not static, the event bus must hold an instance of
		 * ModelRegisterHandler for it to be called.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// A fresh renderer is made per factory call from the given render manager and a value
			// obtained from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(KamuiProjectiles.HATAKE_KAMUI, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
