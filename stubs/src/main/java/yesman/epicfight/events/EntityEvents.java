// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.events.EntityEvents, only the members the mod calls.
package yesman.epicfight.events;

import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.Hand;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Epic Fight's entity event handlers. */
public class EntityEvents {
	/** A hand's equipment change updates the held item capabilities of the entity's patch. */
	public static void equipChangeEvent(LivingEquipmentChangeEvent event) {
		LivingEntity entity = event.getEntityLiving();
		EquipmentSlotType slot = event.getSlot();
		if (entity == null || (slot != EquipmentSlotType.MAINHAND && slot != EquipmentSlotType.OFFHAND)) return;
		EntityPatch<?> patch = entity.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (patch instanceof LivingEntityPatch) {
			Hand hand = slot == EquipmentSlotType.MAINHAND ? Hand.MAIN_HAND : Hand.OFF_HAND;
			((LivingEntityPatch<?>) patch).updateHeldItem(EpicFightCapabilities.getItemStackCapability(event.getFrom()),
					EpicFightCapabilities.getItemStackCapability(event.getTo()), event.getFrom(), event.getTo(), hand);
		}
	}
}
