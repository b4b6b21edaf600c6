/*
 * Checks that a 2-by-2 crafting grid holding the starter katana and five firewood matches the
 * starter_katana_upgrade recipe, that the crafted result carries progression state with materials
 * committed, and that one more item in the grid leaves no recipe matched.
 */
package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.crafting.ICraftingRecipe;
import net.minecraft.item.crafting.IRecipeType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistries;

class StarterKatanaUpgradeTest {
	@Test
	void theCraftingGridFindsTheUpgradeRecipeItsFileNames() throws Exception {
		World world = LaunchedMod.launcher().getPlayer().field_70170_p;
		// Two by two gives slots 0 to 3; the container argument is null because no menu sits
		// behind this grid.
		CraftingInventory grid = new CraftingInventory(null, 2, 2);
		grid.func_70299_a(0, new ItemStack(ForgeRegistries.ITEMS.getValue(StarterKatanaProgression.STARTER_KATANA_ID)));
		grid.func_70299_a(1, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "firewood")), 5));
		// The crafting-type lookup returns an empty Optional when nothing matches, so get() below
		// throws if the recipe was not found.
		Optional<ICraftingRecipe> recipe = world.func_199532_z().func_215371_a(IRecipeType.field_222149_a, grid, world);
		assertEquals(new ResourceLocation("iceeramen", "starter_katana_upgrade"), recipe.get().func_199560_c());
		// The host takes the result through the recipe's plain-inventory form.
		assertTrue(StarterKatanaProgression.readState(recipe.get().func_77572_b((IInventory) grid)).areMaterialsCommitted());

		// Slot 2 gets a stray vanilla item beside the katana and firewood, and the lookup must
		// then find nothing.
		grid.func_70299_a(2, new ItemStack(Items.field_151044_h));
		assertFalse(world.func_199532_z().func_215371_a(IRecipeType.field_222149_a, grid, world).isPresent());
	}
}
