/*
 * Gives shift-clicks in the crafting table a first chance to route weapon-upgrade materials.
 * WeaponUpgradeQuickMove.tryTransfer receives the container, its crafting grid, the player and the
 * clicked slot. A non-null stack it returns becomes the transfer result, while null leaves the
 * vanilla quick-move in charge.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.WeaponUpgradeQuickMove;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.WorkbenchContainer;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorkbenchContainer.class)
public abstract class WorkbenchContainerUpgradeQuickMoveMixin {
	/**
	 * The workbench's own crafting grid, shadowed so the helper works on the same inventory the
	 * container owns.
	 */
	@Shadow
	@Final
	private CraftingInventory field_75162_e;

	@Inject(method = "transferStackInSlot", at = @At("HEAD"), cancellable = true)
	private void iceeramen$quickMoveUpgradeMaterial(PlayerEntity player, int sourceSlotIndex, CallbackInfoReturnable<ItemStack> callback) {
		ItemStack result = WeaponUpgradeQuickMove.tryTransfer((Container) (Object) this,
				field_75162_e,
				player,
				sourceSlotIndex,
				10,
				46,
				1,
				10
		);
		if (result != null)
			callback.setReturnValue(result);
	}
}
