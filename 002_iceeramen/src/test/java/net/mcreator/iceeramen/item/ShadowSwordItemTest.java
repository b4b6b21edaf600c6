/*
 * Checks the shadow sword on the server. Using it with enough chakra charges its effective cost
 * once and puts the atomic sword in the main hand; after enough ticks the atomic sword is gone and
 * the shadow sword is back. With chakra one short of the cost, the sword stays as it is and no
 * chakra is spent. Each test makes its own second player at a separate x position, and the field
 * keeps that player so it is logged out after the test.
 */
package net.mcreator.iceeramen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.fishing.FishingItems;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

class ShadowSwordItemTest {
	/**
	 * The player the running test created, kept so the after-each hook can log it out even when an
	 * assertion fails.
	 */
	private ServerPlayerEntity wielder;

	@AfterEach
	void wielderLeaves() {
		// Null when a test fails before its player is created, and then there is nobody to log
		// out.
		if (wielder != null)
			StandInTerrain.logout(wielder);
	}

	/**
	 * Advances the server one tick per pass, letting the swap and its timer run without a client.
	 */
	private static void tick(int ticks) throws Exception {
		for (int i = 0; i < ticks; i++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
	}

	@Test
	void theRegisteredShadowSwordBecomesTheAtomicSwordForItsTimeAndComesBack() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		wielder = StandInTerrain.secondPlayer(world, "Shadow", 3000, 64, 0);
		assertSame(ShadowSwordItem.block, ForgeRegistries.ITEMS.getValue(ShadowSwordItem.block.getRegistryName()));
		// The weapons tab the element makes is the one the mod's other items take.
		assertSame(ShinobiWeaponsTabElement.tab, FishingItems.BASIC_BAIT.func_77640_w());
		JutsuCombatService.setRawChakra(wielder, 1500, 1500, "test");
		// The effective price of a 1000-chakra move for this player. The assertions compare
		// against it, so they hold whatever modifiers the service applies.
		double cost = JutsuCombatService.getEffectiveMoveChakraCost(wielder, 1000);
		wielder.func_184611_a(Hand.MAIN_HAND, new ItemStack(ShadowSwordItem.block));
		ShadowSwordItem.block.func_77659_a(world, wielder, Hand.MAIN_HAND);
		// Only one charge is taken: with 1500 held, what remains is 1500 minus that cost, within
		// 1e-6.
		assertEquals(1500 - cost, JutsuCombatService.getRawChakra(wielder, "test"), 1e-6);
		tick(5);
		assertSame(AtomicSwordItem.block, wielder.func_184614_ca().func_77973_b());
		// 700 ticks is longer than the atomic form lasts, so the inventory then holds no atomic
		// sword and one shadow sword.
		tick(700);
		assertEquals(0, wielder.field_71071_by.func_213901_a(AtomicSwordItem.block));
		assertEquals(1, wielder.field_71071_by.func_213901_a(ShadowSwordItem.block));
	}

	@Test
	void withTooLittleChakraTheShadowSwordStaysAsItIs() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		wielder = StandInTerrain.secondPlayer(world, "Shade", 3100, 64, 0);
		// One below the effective cost, the largest amount that is still too little.
		double shortOf = JutsuCombatService.getEffectiveMoveChakraCost(wielder, 1000) - 1;
		JutsuCombatService.setRawChakra(wielder, shortOf, 1500, "test");
		wielder.func_184611_a(Hand.MAIN_HAND, new ItemStack(ShadowSwordItem.block));
		ShadowSwordItem.block.func_77659_a(world, wielder, Hand.MAIN_HAND);
		tick(5);
		assertSame(ShadowSwordItem.block, wielder.func_184614_ca().func_77973_b());
		// The refused use leaves the chakra as it was, not even partly charged.
		assertEquals(shortOf, JutsuCombatService.getRawChakra(wielder, "test"), 1e-6);
	}
}
