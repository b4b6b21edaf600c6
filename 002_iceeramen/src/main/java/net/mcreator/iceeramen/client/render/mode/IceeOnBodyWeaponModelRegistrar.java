/*
 * During model registration on the mod event bus, hands every location from
 * IceeOnBodyWeaponRegistry.getSpecialModels to ModelLoader.addSpecialModel, so those models are
 * loaded and baked. After that the on-body layer can fetch them by location.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IceeOnBodyWeaponModelRegistrar {
	private IceeOnBodyWeaponModelRegistrar() {
	}

	@SubscribeEvent
	public static void registerModels(ModelRegistryEvent event) {
		for (ModelResourceLocation model : IceeOnBodyWeaponRegistry.getSpecialModels()) {
			ModelLoader.addSpecialModel(model);
		}
	}
}
