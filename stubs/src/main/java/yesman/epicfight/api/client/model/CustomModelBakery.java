// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.model.CustomModelBakery, only the members the mod calls.
package yesman.epicfight.api.client.model;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;

/** Turns vanilla armor models into animated ones; the stand-in bakes no geometry, so there is no result. */
public class CustomModelBakery {
	public static ClientModel bakeBipedCustomArmorModel(BipedModel<?> model, ArmorItem armorItem, EquipmentSlotType slot, boolean debuggingMode) {
		return null;
	}
}
