/*
 * Inspects the grid again on every match and result call, so matches and the crafted output always
 * reflect the grid's current contents. When the inspection is not ready, the result is an empty
 * stack. Item consumption is handled by a separate consumption plan, and the methods taking
 * IInventory forward to the CraftingInventory ones.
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

/**
 * Special crafting recipe that upgrades a starter katana with its tier
 * materials. Grid validation is delegated to
 * {@link StarterKatanaCrafting#inspect(net.minecraft.inventory.CraftingInventory)}.
 */
public final class StarterKatanaUpgradeRecipe extends SpecialRecipe
		implements ExactCountCraftingRecipe {
	public StarterKatanaUpgradeRecipe(ResourceLocation recipeId) {
		super(recipeId);
	}

	public boolean matches(CraftingInventory inventory, World world) {
		return StarterKatanaCrafting.inspect(inventory).isReady();
	}

	public ItemStack getCraftingResult(CraftingInventory inventory) {
		StarterKatanaCrafting.Inspection inspection = StarterKatanaCrafting.inspect(inventory);
		return inspection.isReady()
				? StarterKatanaProgression.createMaterialCommitmentResult(inspection.getKatana())
				: ItemStack.field_190927_a;
	}

	@Override
	@Nullable
	public StarterKatanaCrafting.ConsumptionPlan createMatchingTransaction(
			CraftingInventory inventory, ItemStack displayedOutput) {
		return StarterKatanaCrafting.createMatchingConsumptionPlan(inventory, displayedOutput);
	}

	/**
	 * Returns one empty stack per grid slot, so crafting leaves no container items behind.
	 */
	public NonNullList<ItemStack> getRemainingItems(CraftingInventory inventory) {
		// Nothing is left behind in the grid.
		return NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
	}

	/**
	 * Any grid of at least three slots fits: 3x1 and 2x2 pass, 1x2 does not.
	 */
	public boolean func_194133_a(int width, int height) {
		return width * height >= 3;
	}

	public IRecipeSerializer<?> func_199559_b() {
		return StarterKatanaRecipeRegistry.SERIALIZER;
	}

	/**
	 * These overloads cast their IInventory argument, so they must only ever receive a
	 * CraftingInventory.
	 */
	public NonNullList func_179532_b(IInventory inventory) {
		return getRemainingItems((CraftingInventory) inventory);
	}

	public ItemStack func_77572_b(IInventory inventory) {
		return getCraftingResult((CraftingInventory) inventory);
	}

	public boolean func_77569_a(IInventory inventory, World world) {
		return matches((CraftingInventory) inventory, world);
	}
}
