/*
 * Hooks shift-click transfers in the player inventory container and lets
 * WeaponUpgradeQuickMove.tryTransfer handle the move before vanilla does. A non-null result
 * becomes the method's return value and vanilla is skipped. A null result lets vanilla transfer
 * the stack as usual.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.WeaponUpgradeQuickMove;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerContainer.class)
public abstract class PlayerContainerUpgradeQuickMoveMixin {
	/**
	 * The container's crafting grid, shadowed so it can be passed to the transfer helper.
	 */
	@Shadow @Final private CraftingInventory field_75181_e;

	@Inject(method = "transferStackInSlot", at = @At("HEAD"), cancellable = true)
	private void iceeramen$quickMoveUpgradeMaterial(
			PlayerEntity player, int sourceSlotIndex, CallbackInfoReturnable<ItemStack> callback) {
		ItemStack result = WeaponUpgradeQuickMove.tryTransfer(
				(Container)(Object)this,
				this.field_75181_e,
				player,
				sourceSlotIndex,
				9,
				45,
				1,
				5);
		// Null means the helper declined, so vanilla transferStackInSlot runs normally.
		if (result != null) callback.setReturnValue(result);
	}
}
