/*
 * Links WeaponAbilityProjectiles.KIBA_BLADE_PROJECTILE to IceeSpriteProjectileRenderer on the
 * client side once the model registry event reaches ModelRegisterHandler.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class KibaBladeProjectileRenderer {

	public static class ModelRegisterHandler {

		/**
		 * The handler method is non-static, so it only fires when an instance of
		 * ModelRegisterHandler, rather than the class, is subscribed.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each factory invocation constructs its own renderer from the supplied render manager
			// plus a value fetched from the Minecraft client.
			RenderingRegistry.registerEntityRenderingHandler(WeaponAbilityProjectiles.KIBA_BLADE_PROJECTILE, renderManager -> {
				return new IceeSpriteProjectileRenderer<>(renderManager, Minecraft.func_71410_x().func_175599_af());
			});
		}

	}

}
