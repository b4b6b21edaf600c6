// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.layer.WearableItemLayer, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.layer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;

import yesman.epicfight.api.client.model.ClientModel;

/** The patched armor layer; holds one default animated armor model per slot. */
public class WearableItemLayer {
	private static final Map<EquipmentSlotType, ClientModel> DEFAULT_ARMOR_MODELS = new HashMap<>();

	public static ClientModel getDefaultArmorModel(EquipmentSlotType slot) {
		return DEFAULT_ARMOR_MODELS.computeIfAbsent(slot, s -> new ClientModel(new ResourceLocation("epicfight", "armor/default")));
	}
}
