/*
 * Intercepts Epic Fight's armor model baking. When the biped model passed in is a
 * GeoArmorBipedModel, it returns a new GeoArmorClientModel wrapping that model, and the bakery's
 * own conversion is skipped. Any other model goes through the normal bake.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.armor.GeoArmorClientModel;
import net.mcreator.iceeramen.client.render.armor.model.GeoArmorBipedModel;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.client.model.ClientModel;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.CustomModelBakery", remap = false)
public abstract class EpicFightGeoArmorBakeryMixin {
	@Inject(method = "bakeBipedCustomArmorModel", at = @At("HEAD"), cancellable = true, remap = false)
	private static void iceeramen$geoArmor(BipedModel<?> model, ArmorItem item, EquipmentSlotType slot, boolean debug,
			CallbackInfoReturnable<ClientModel> callback) {
		// setReturnValue on the cancellable callback ends the static target method here; item,
		// slot and debug are not used for this wrapper.
		if (model instanceof GeoArmorBipedModel)
			callback.setReturnValue(new GeoArmorClientModel((GeoArmorBipedModel) model));
	}
}
