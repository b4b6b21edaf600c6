/*
 * Stops the vanilla repair recipe from combining mod armor in the crafting grid. Both hooks run at
 * the head of RepairItemRecipe and share one slot scan. When any slot holds a VillageArmorItem or
 * StoryOutfitArmorItem, matches is forced to false and getCraftingResult to
 * ItemStack.field_190927_a, so the recipe neither matches nor yields an item. Otherwise the
 * vanilla logic runs untouched.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.items.StoryOutfitArmorItem;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.RepairItemRecipe;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RepairItemRecipe.class)
public abstract class VillageArmorRepairRecipeMixin {

    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private void iceeramen$rejectVillageArmorMatch(CraftingInventory inventory, World world, CallbackInfoReturnable<Boolean> cir) {
        if (containsVillageArmor(inventory)) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }

    /**
     * Checked on its own, apart from matches, so a caller that asks for the result without
     * matching first still gets nothing for mod armor.
     */
    @Inject(method = "getCraftingResult", at = @At("HEAD"), cancellable = true)
    private void iceeramen$rejectVillageArmorResult(CraftingInventory inventory, CallbackInfoReturnable<ItemStack> cir) {
        if (containsVillageArmor(inventory)) {
            cir.setReturnValue(ItemStack.field_190927_a);
        }
    }

    /**
     * A null inventory counts as holding no armor, and stacks that func_190926_b flags are skipped
     * before their item is tested.
     */
    private static boolean containsVillageArmor(CraftingInventory inventory) {
        if (inventory == null) {
            return false;
        }
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (!stack.func_190926_b() && (stack.func_77973_b() instanceof VillageArmorItem || stack.func_77973_b() instanceof StoryOutfitArmorItem)) {
                return true;
            }
        }
        return false;
    }
}
