/*
 * Special crafting recipe for legendary weapon upgrades that leaves every decision to
 * LegendaryWeaponCrafting. A grid matches only when its inspection is ready. The result is the
 * weapon with materials committed by LegendaryWeaponProgression.
 */
package net.mcreator.iceeramen.systems.weapons;

import javax.annotation.Nullable;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipeSerializer;
import net.minecraft.item.crafting.SpecialRecipe;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public final class LegendaryWeaponUpgradeRecipe extends SpecialRecipe implements ExactCountCraftingRecipe {
	public LegendaryWeaponUpgradeRecipe(ResourceLocation recipeId) {
		super(recipeId);
	}

	@Override
	public boolean func_77569_a(CraftingInventory inventory, World world) {
		return LegendaryWeaponCrafting.inspect(inventory).isReady();
	}

	@Override
	public ItemStack func_77572_b(CraftingInventory inventory) {
		LegendaryWeaponCrafting.Inspection inspection = LegendaryWeaponCrafting.inspect(inventory);
		return inspection.isReady() ? LegendaryWeaponProgression.createMaterialCommitmentResult(inspection.getWeapon())
				: ItemStack.field_190927_a;
	}

	/**
	 * Supplies the exact consumption plan built for this grid and the output currently shown; this
	 * may be null.
	 */
	@Override
	@Nullable
	public LegendaryWeaponCrafting.ConsumptionPlan createMatchingTransaction(CraftingInventory inventory,
			ItemStack displayedOutput) {
		return LegendaryWeaponCrafting.createMatchingConsumptionPlan(inventory, displayedOutput);
	}

	@Override
	public NonNullList<ItemStack> func_179532_b(CraftingInventory inventory) {
		// Returns an empty stack for every slot, so no container item is handed back to the grid.
		return NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
	}

	@Override
	public boolean func_194133_a(int width, int height) {
		// Needs at least four slots: a 2x2 grid fits, while 1x3 does not.
		return width * height >= 4;
	}

	@Override
	public IRecipeSerializer<?> func_199559_b() {
		return LegendaryWeaponRecipeRegistry.SERIALIZER;
	}

}
