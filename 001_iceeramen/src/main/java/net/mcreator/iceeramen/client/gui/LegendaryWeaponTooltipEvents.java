/*
 * Client-only tooltip hook that passes each tooltip event's item stack and tooltip list to
 * LegendaryWeaponProgression.appendTooltip.
 */
package net.mcreator.iceeramen.client.gui;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LegendaryWeaponTooltipEvents {
	private LegendaryWeaponTooltipEvents() {
	}

	@SubscribeEvent
	public static void onItemTooltip(ItemTooltipEvent event) {
		// A null event returns early, so its stack and list are never read.
		if (event == null)
			return;
		LegendaryWeaponProgression.appendTooltip(event.getItemStack(), event.getToolTip());
	}
}
