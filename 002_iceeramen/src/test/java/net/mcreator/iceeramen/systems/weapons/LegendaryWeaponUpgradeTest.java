/*
 * Checks the legendary weapon upgrade path from crafting grid to tier advance. The recipe
 * serializer must be the one registered under legendary_weapon_upgrade. A grid holding the weapon
 * and its tier-one materials matches that recipe, and the result has its materials committed.
 * Qualifying kills then raise the weapon to tier two with a 1.1 damage multiplier, and an extra
 * item in the grid stops the match.
 */
package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class LegendaryWeaponUpgradeTest {
	/**
	 * Looks the item up by registry id and makes a stack of the given count.
	 */
	private static ItemStack stack(ResourceLocation id, int count) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(id), count);
	}

	@Test
	void theGridFindsTheUpgradeRecipeAndCommittedMaterialsAndThirtyKillsRaiseTheTier() throws Exception {
		LaunchedMod.launcher();
		assertSame(LegendaryWeaponRecipeRegistry.SERIALIZER,
				ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation("iceeramen", "legendary_weapon_upgrade")));
		ItemStack weapon = stack(new ResourceLocation("iceeramen", "kubikiribocho"), 1);
		CraftingInventory grid = new CraftingInventory(null, 3, 3);
		grid.func_70299_a(0, weapon);
		// The weapon sits in slot 0; each tier-one requirement fills the next slot from 1 onward,
		// with its full count in one stack.
		int slot = 1;
		for (LegendaryWeaponRegistry.MaterialRequirement requirement
				: LegendaryWeaponRegistry.find(weapon).getRequirements(LegendaryWeaponTier.TIER_ONE))
			grid.func_70299_a(slot++, stack(requirement.getItemId(), requirement.getCount()));
		// The grid finds the recipe its shipped file names; the host takes the result through its plain-inventory form.
		World world = LaunchedMod.launcher().getPlayer().field_70170_p;
		// Finds the first crafting recipe that matches the grid; get() throws if none does.
		ICraftingRecipe recipe = world.func_199532_z().func_215371_a(IRecipeType.field_222149_a, grid, world).get();
		assertEquals(new ResourceLocation("iceeramen", "legendary_weapon_upgrade"), recipe.func_199560_c());
		ItemStack committed = recipe.func_77572_b((IInventory) grid);
		assertTrue(LegendaryWeaponProgression.readState(committed).areMaterialsCommitted());
		// With a kill requirement of N, kills 1 to N−1 each report PROGRESSED, and the N-th kill
		// reports TIER_ADVANCED.
		for (int kill = 1; kill < LegendaryWeaponTier.TIER_ONE.getKillRequirement(); kill++)
			assertEquals(LegendaryWeaponProgression.KillOutcome.PROGRESSED, LegendaryWeaponProgression.recordQualifyingKill(committed));
		assertEquals(LegendaryWeaponProgression.KillOutcome.TIER_ADVANCED, LegendaryWeaponProgression.recordQualifyingKill(committed));
		assertEquals(LegendaryWeaponTier.TIER_TWO, LegendaryWeaponProgression.readState(committed).getTier());
		assertEquals(1.1, LegendaryWeaponProgression.getDamageMultiplier(committed), 1e-9);

		// An extra item in the first free slot after the materials makes the grid match no recipe.
		grid.func_70299_a(slot, new ItemStack(Items.field_151044_h));
		assertFalse(world.func_199532_z().func_215371_a(IRecipeType.field_222149_a, grid, world).isPresent());
	}
}
