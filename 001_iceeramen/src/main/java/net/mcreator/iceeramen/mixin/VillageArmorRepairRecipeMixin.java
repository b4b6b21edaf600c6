/*
 * Keeps the vanilla crafting recipe that repairs items by combining two of them from accepting any
 * grid that holds a VillageArmorItem. Both the match check and the result builder are intercepted
 * at their start and share one slot scan. When the scan finds such armor, they return no match or
 * an empty stack, so the rest of the vanilla repair logic never runs for that grid.
 */
package net.mcreator.iceeramen.mixin;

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
	private void iceeramen$rejectVillageArmorMatch(CraftingInventory inventory, World world, CallbackInfoReturnable<Boolean> callback) {
		if (containsVillageArmor(inventory))
			callback.setReturnValue(Boolean.FALSE);
	}

	@Inject(method = "getCraftingResult", at = @At("HEAD"), cancellable = true)
	private void iceeramen$rejectVillageArmorResult(CraftingInventory inventory, CallbackInfoReturnable<ItemStack> callback) {
		if (containsVillageArmor(inventory))
			callback.setReturnValue(ItemStack.field_190927_a);
	}

	/**
	 * Scans every slot index up to the grid's size and stops at the first non-empty
	 * VillageArmorItem stack. A null inventory counts as no armor, so both hooks fall through to
	 * vanilla.
	 */
	private static boolean containsVillageArmor(CraftingInventory inventory) {
		if (inventory == null) return false;
		for (int slot = 0; slot < inventory.func_70302_i_(); ++slot) {
			ItemStack stack = inventory.func_70301_a(slot);
			if (!stack.func_190926_b() && stack.func_77973_b() instanceof VillageArmorItem)
				return true;
		}
		return false;
	}
}
