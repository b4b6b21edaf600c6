/*
 * Registers a client renderer for the exploding human projectile, reusing the shared sprite
 * projectile renderer rather than a dedicated model.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.ChinoikeProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ExplodingHumanRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The game's item renderer is passed to IceeSpriteProjectileRenderer, which draws this
			// projectile type.
			RenderingRegistry.registerEntityRenderingHandler(ChinoikeProjectiles.EXPLODING_HUMAN, renderManager ->
					new IceeSpriteProjectileRenderer<>(renderManager,
							Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
