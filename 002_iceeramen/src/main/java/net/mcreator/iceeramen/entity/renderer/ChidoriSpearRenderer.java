/*
 * Client-only registration: when a ModelRegistryEvent reaches a subscribed ModelRegisterHandler
 * instance, it binds the CHIDORI_SPEAR entity type to an IceeSpriteProjectileRenderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ChidoriSpearRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The factory is called with each render manager and passes the client's item renderer
			// into the new projectile renderer.
			RenderingRegistry.registerEntityRenderingHandler(ChidoriSpearProjectiles.CHIDORI_SPEAR, renderManager ->
					new IceeSpriteProjectileRenderer<>(
							renderManager,
							Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
