/*
 * Hooks IceeSpriteProjectileRenderer up as the client-side renderer for
 * ThrownWeaponProjectiles.INFINITE_SHURIKEN when the model registry event fires on
 * ModelRegisterHandler.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.weapons.ThrownWeaponProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class InfiniteShurikenRenderer {

	public static class ModelRegisterHandler {

		/**
		 * registerModels is an instance method, so it runs only if an instance of
		 * ModelRegisterHandler, not the class, is registered on the event bus.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The factory builds a new renderer each time it is called, passing the render manager
			// it receives plus a second argument taken from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(ThrownWeaponProjectiles.INFINITE_SHURIKEN, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
