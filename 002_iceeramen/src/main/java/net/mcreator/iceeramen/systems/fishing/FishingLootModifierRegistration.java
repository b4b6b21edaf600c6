/*
 * Registers the tiered-fishing loot modifier serializer on the mod event bus under the id
 * iceeramen:tiered_fishing. A global loot modifier JSON that names this id is read through
 * FishingLootModifier.Serializer.
 */
package net.mcreator.iceeramen.systems.fishing;

import net.minecraftforge.common.loot.GlobalLootModifierSerializer;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FishingLootModifierRegistration {
	private FishingLootModifierRegistration() {
	}

	@SubscribeEvent
	public static void register(RegistryEvent.Register<GlobalLootModifierSerializer<?>> event) {
		event.getRegistry().register(new FishingLootModifier.Serializer().setRegistryName("iceeramen", "tiered_fishing"));
	}
}
