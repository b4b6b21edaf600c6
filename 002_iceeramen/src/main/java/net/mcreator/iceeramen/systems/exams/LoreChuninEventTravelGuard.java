/*
 * Cancels dimension travel for any server player that
 * LoreChuninEventService.isDimensionTravelAllowed rejects, and leaves other entities untouched.
 * HIGHEST priority runs it ahead of lower-priority handlers.
 */
package net.mcreator.iceeramen.systems.exams;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LoreChuninEventTravelGuard {
	private LoreChuninEventTravelGuard() {}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTravel(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity
				&& !LoreChuninEventService.isDimensionTravelAllowed((ServerPlayerEntity) event.getEntity()))
			event.setCanceled(true);
	}
}
