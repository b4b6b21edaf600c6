/*
 * Each time a crafting grid marks itself dirty and ExactCountCraftingSupport says the grid needs a
 * count refresh, the mixin tells the grid's container that the crafting matrix changed, so the
 * result is recomputed. A reentrancy flag stops that notification from triggering itself again if
 * it marks the grid dirty once more.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.ExactCountCraftingSupport;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.Container;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingInventory.class)
public abstract class CraftingInventoryMixin {
    @Shadow
    @Final
    private Container field_70465_c;
    @Unique
    private boolean iceeramen$notifyingExactCountChange;

    @Inject(method = "markDirty", at = @At("HEAD"))
    private void iceeramen$notifyExactCountChange(CallbackInfo callback) {
        CraftingInventory inventory = (CraftingInventory) (Object) this;
        if (iceeramen$notifyingExactCountChange || !ExactCountCraftingSupport.requiresCountRefresh(inventory)) {
            return;
        }
        // The flag is cleared in finally, so an exception thrown by the container cannot leave
        // notifications switched off for good.
        iceeramen$notifyingExactCountChange = true;
        try {
            field_70465_c.func_75130_a(inventory);
        } finally {
            iceeramen$notifyingExactCountChange = false;
        }
    }
}
