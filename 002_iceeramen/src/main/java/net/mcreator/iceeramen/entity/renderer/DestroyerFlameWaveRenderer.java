package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * The Destroyer Flame wave has no body: the wave spawns its own flame, ember and smoke particles on
 * the client, so it gets the renderer that draws nothing and casts no shadow.
 */
@OnlyIn(Dist.CLIENT)
public class DestroyerFlameWaveRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, IceJutsuEntityRenderer.NoopRender::new);
		}
	}
}
