/*
 * Holds one serializer for StarterKatanaUpgradeRecipe and registers it under
 * iceeramen:starter_katana_upgrade when Forge fires the recipe-serializer registry event on the
 * mod bus; the recipe returns this same instance as its serializer.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.minecraft.item.crafting.IRecipeSerializer;
import net.minecraft.item.crafting.SpecialRecipeSerializer;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the starter-katana crafting serializer on the mod event bus. */
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StarterKatanaRecipeRegistry {
	public static final SpecialRecipeSerializer<StarterKatanaUpgradeRecipe> SERIALIZER =
			new SpecialRecipeSerializer<>(StarterKatanaUpgradeRecipe::new);

	private StarterKatanaRecipeRegistry() {
	}

	@SubscribeEvent
	public static void registerSerializers(RegistryEvent.Register<IRecipeSerializer<?>> event) {
		// The name is set just before registering because a Forge registry needs a registry name
		// on each entry.
		SERIALIZER.setRegistryName("iceeramen", "starter_katana_upgrade");
		event.getRegistry().register(SERIALIZER);
	}
}
