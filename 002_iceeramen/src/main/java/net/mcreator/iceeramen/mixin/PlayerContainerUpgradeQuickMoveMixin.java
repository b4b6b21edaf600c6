/*
 * Gives the upgrade quick-move logic first claim on shift-clicks in the player's inventory
 * container, falling back to the vanilla transfer when it declines.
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
    @Shadow(aliases = "field_75181_e")
    @Final
    private CraftingInventory field_75181_e;

    @Inject(method = "transferStackInSlot", at = @At("HEAD"), cancellable = true)
    private void iceeramen$quickMoveUpgradeMaterial(
            PlayerEntity player,
            int sourceSlotIndex,
            CallbackInfoReturnable<ItemStack> callback
    ) {
        // The container, its crafting grid and four fixed slot indices are passed as bounds; the
        // indices follow the player container's slot layout and must change with it.
        ItemStack result = WeaponUpgradeQuickMove.tryTransfer(
                (Container) (Object) this,
                field_75181_e,
                player,
                sourceSlotIndex,
                9,
                45,
                1,
                5
        );
        // Null means not handled; any non-null stack, even an empty one, replaces the vanilla
        // result and skips its body.
        if (result != null)
            callback.setReturnValue(result);
    }
}
