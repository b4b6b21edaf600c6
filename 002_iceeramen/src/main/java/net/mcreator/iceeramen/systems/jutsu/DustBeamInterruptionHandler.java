/*
 * Passes each living-damage event's entity and amount to
 * KekkeiJutsuCastHelper.recordActiveBeamDamage, skipping events with no entity. Lowest priority
 * means every other subscriber has already had its chance to change the amount.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DustBeamInterruptionHandler {
	private DustBeamInterruptionHandler() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null || event.getEntityLiving() == null) {
			return;
		}
		KekkeiJutsuCastHelper.recordActiveBeamDamage(
				event.getEntityLiving(), event.getAmount());
	}
}
