/*
 * Lets SusanooAttackHands substitute the stack a player reports for any equipment slot. A non-null
 * view replaces the stored item for that read, and null falls through to the vanilla lookup.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.SusanooAttackHands;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntitySusanooAttackHandsMixin {
	@Inject(method = "getItemStackFromSlot", at = @At("HEAD"), cancellable = true)
	private void iceeramen$susanooAttackHands(final EquipmentSlotType slot, final CallbackInfoReturnable<ItemStack> callback) {
		final ItemStack view = SusanooAttackHands.view((PlayerEntity) (Object) this, slot);
		if (view != null)
			callback.setReturnValue(view);
	}
}
