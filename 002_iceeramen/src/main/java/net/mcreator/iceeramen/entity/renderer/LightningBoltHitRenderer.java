/*
 * Registers a sprite projectile renderer for the lightning bolt hit projectile during model
 * registration.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.BlackLightningProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class LightningBoltHitRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Because the method is not static, it fires only for a registered handler instance;
			// each built renderer gets the client's item renderer at build time.
			RenderingRegistry.registerEntityRenderingHandler(BlackLightningProjectiles.LIGHTNING_BOLT_HIT,
					renderManager -> new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af()));
		}
	}
}
