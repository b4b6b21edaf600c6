/*
 * Routes crafting-output takes through a transaction from ExactCountCraftingSupport whenever that
 * class returns one for the current grid and result, and otherwise leaves vanilla consumption
 * untouched. On a shift-click the onCrafting hook applies the transaction first, fires the
 * crafting callbacks, sets a flag and cancels the vanilla step, and the onTake that follows only
 * clears the flag and refreshes the grid. On a plain take, onTake applies the transaction itself,
 * fires the callbacks and pushes the container contents to the client. The flag and the
 * crafted-amount counter field_75237_g are the state shared between the hooks.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Optional;

import net.mcreator.iceeramen.systems.weapons.ExactCountCraftingSupport;
import net.mcreator.iceeramen.systems.weapons.ExactCraftingTransaction;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.CraftingResultSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.ICraftingRecipe;
import net.minecraft.item.crafting.IRecipeType;
import net.minecraftforge.fml.hooks.BasicEventHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingResultSlot.class)
public abstract class CraftingResultSlotMixin {
    @Shadow
    @Final
    private CraftingInventory field_75239_a;
    @Shadow
    @Final
    private PlayerEntity field_75238_b;
    @Shadow
    private int field_75237_g;
    /**
     * Set only after a transaction was applied in onCrafting, and read and cleared by the next
     * onTake so the ingredients are not consumed a second time.
     */
    @Unique
    private boolean iceeramen$shiftTakeAlreadyHandled;

    @Inject(method = "onCrafting(Lnet/minecraft/item/ItemStack;I)V", at = @At("HEAD"), cancellable = true)
    private void iceeramen$deferShiftCraftingCallback(ItemStack output, int amount, CallbackInfo callback) {
        ExactCraftingTransaction plan = iceeramen$getMatchingUpgradePlan(output);
        if (plan == null) {
            return;
        }
        // If apply reports failure, the method returns before any state is touched, so vanilla
        // onCrafting and onTake still run normally.
        if (!plan.apply(field_75239_a)) {
            // The transaction could not be applied; leave the vanilla behaviour in place.
            return;
        }

        // Ingredients are already consumed here, so the following onTake() only refreshes the result.
        field_75237_g += amount;
        iceeramen$shiftTakeAlreadyHandled = true;
        // finishCrafting reads the amount just added and resets the counter to zero, so it cannot
        // be counted again later.
        iceeramen$finishCrafting(output);
        callback.cancel();
    }

    @Inject(method = "onTake", at = @At("HEAD"), cancellable = true)
    private void iceeramen$takeExactCountUpgrade(PlayerEntity player, ItemStack output,
            CallbackInfoReturnable<ItemStack> callback) {
        // A set flag means this take belongs to a shift-click that was already handled, so only
        // the grid refresh and client sync remain to be done.
        if (iceeramen$shiftTakeAlreadyHandled) {
            iceeramen$shiftTakeAlreadyHandled = false;
            iceeramen$refreshResultAfterShiftTake();
            callback.setReturnValue(output);
            return;
        }
        if (player == null || player.field_70170_p == null) {
            return;
        }

        ExactCraftingTransaction plan = iceeramen$getMatchingUpgradePlan(output);
        if (plan == null) {
            return;
        }
        if (!plan.apply(field_75239_a)) {
            return;
        }

        // Here field_75237_g holds only what vanilla collected before this take, so the callbacks
        // fire only when that count is above zero.
        iceeramen$finishCrafting(output);
        iceeramen$syncAuthoritativeSlots();
        callback.setReturnValue(output);
    }

    /**
     * Looks up the first crafting recipe that matches the grid in the player's world and asks
     * ExactCountCraftingSupport for a transaction for it; returns null when there is no player, no
     * world or no matching recipe.
     */
    @Unique
    private ExactCraftingTransaction iceeramen$getMatchingUpgradePlan(ItemStack output) {
        if (field_75238_b == null || field_75238_b.field_70170_p == null) {
            return null;
        }
        Optional<ICraftingRecipe> recipe = field_75238_b.field_70170_p.func_199532_z()
                .func_215371_a(IRecipeType.field_222149_a, field_75239_a, field_75238_b.field_70170_p);
        if (!recipe.isPresent()) {
            return null;
        }
        return ExactCountCraftingSupport.createMatchingTransaction(recipe.get(), field_75239_a, output);
    }

    @Unique
    private void iceeramen$finishCrafting(ItemStack output) {
        // With a count of zero neither the stack's crafting callback nor the Forge crafting event
        // fires, but the counter is still reset.
        if (field_75237_g > 0) {
            output.func_77980_a(field_75238_b.field_70170_p, field_75238_b, field_75237_g);
            BasicEventHooks.firePlayerCraftingEvent(field_75238_b, output, field_75239_a);
        }
        field_75237_g = 0;
    }

    @Unique
    private void iceeramen$refreshResultAfterShiftTake() {
        // Re-set the first grid slot so the crafting inventory notifies its container again.
        field_75239_a.func_70299_a(0, field_75239_a.func_70301_a(0));
        iceeramen$syncAuthoritativeSlots();
    }

    @Unique
    private void iceeramen$syncAuthoritativeSlots() {
        // Syncs only on the server side (field_72995_K false) and only while the player has an
        // open container.
        if (field_75238_b == null || field_75238_b.field_70170_p == null
                || field_75238_b.field_70170_p.field_72995_K || field_75238_b.field_71070_bA == null) {
            return;
        }
        // Push the server-side slot contents of the open container to the client.
        field_75238_b.field_71070_bA.func_75142_b();
    }
}
