/*
 * Hides the floating name tag above any living entity that the identity service reports as masked,
 * by denying the nameplate render event on the client.
 */
package net.mcreator.iceeramen.client.render;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AnbuIdentityClientEvents {
	private AnbuIdentityClientEvents() {}

	@SubscribeEvent
	public static void onRenderNameplate(RenderNameplateEvent event) {
		// Entities that are not living, or not masked, keep the default result, so the usual name
		// tag rules still apply to them.
		if (event.getEntity() instanceof LivingEntity && AnbuIdentityService.isMasked((LivingEntity) event.getEntity())) {
			event.setResult(Event.Result.DENY);
		}
	}
}
