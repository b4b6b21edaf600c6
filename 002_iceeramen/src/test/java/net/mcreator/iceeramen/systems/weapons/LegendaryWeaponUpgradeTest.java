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
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

class LegendaryWeaponUpgradeTest {
	private static ItemStack stack(ResourceLocation id, int count) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(id), count);
	}

	@Test
	void committedMaterialsAndThirtyKillsRaiseTheTier() throws Exception {
		LaunchedMod.launcher();
		assertSame(LegendaryWeaponRecipeRegistry.SERIALIZER,
				ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation("iceeramen", "legendary_weapon_upgrade")));
		ItemStack weapon = stack(new ResourceLocation("iceeramen", "kubikiribocho"), 1);
		CraftingInventory grid = new CraftingInventory(null, 3, 3);
		grid.func_70299_a(0, weapon);
		int slot = 1;
		for (LegendaryWeaponRegistry.MaterialRequirement requirement
				: LegendaryWeaponRegistry.find(weapon).getRequirements(LegendaryWeaponTier.TIER_ONE))
			grid.func_70299_a(slot++, stack(requirement.getItemId(), requirement.getCount()));
		// The host calls the recipe through its plain-inventory form.
		@SuppressWarnings("unchecked")
		IRecipe<IInventory> recipe = (IRecipe<IInventory>) (IRecipe<?>) new LegendaryWeaponUpgradeRecipe(
				new ResourceLocation("iceeramen", "legendary_weapon_upgrade"));
		assertTrue(recipe.func_77569_a(grid, null));
		ItemStack committed = recipe.func_77572_b(grid);
		assertTrue(LegendaryWeaponProgression.readState(committed).areMaterialsCommitted());
		for (int kill = 1; kill < LegendaryWeaponTier.TIER_ONE.getKillRequirement(); kill++)
			assertEquals(LegendaryWeaponProgression.KillOutcome.PROGRESSED, LegendaryWeaponProgression.recordQualifyingKill(committed));
		assertEquals(LegendaryWeaponProgression.KillOutcome.TIER_ADVANCED, LegendaryWeaponProgression.recordQualifyingKill(committed));
		assertEquals(LegendaryWeaponTier.TIER_TWO, LegendaryWeaponProgression.readState(committed).getTier());
		assertEquals(1.1, LegendaryWeaponProgression.getDamageMultiplier(committed), 1e-9);

		grid.func_70299_a(slot, new ItemStack(Items.field_151044_h));
		assertFalse(recipe.func_77569_a(grid, null));
	}
}
