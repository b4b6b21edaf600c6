/*
 * Lets shift-clicks in the crafting table route weapon upgrade materials through
 * WeaponUpgradeQuickMove before vanilla handling. The hook hands over this container, its grid
 * field_75162_e, the player, the clicked slot and the constants 10, 46, 1 and 10. A non-null stack
 * becomes the return value and skips vanilla, while null lets vanilla transferStackInSlot run as
 * usual.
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

    @Shadow(aliases = "field_75162_e")
    @Final
    private CraftingInventory field_75162_e;

    @Inject(method = "transferStackInSlot", at = @At("HEAD"), cancellable = true)
    private void iceeramen$quickMoveUpgradeMaterial(PlayerEntity player, int sourceSlotIndex, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack result = WeaponUpgradeQuickMove.tryTransfer((Container) (Object) this, this.field_75162_e, player, sourceSlotIndex, 10, 46, 1, 10);
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
