/*
 * Tests fishing as a village mission reward and the rod's cast rule on the launched player, whose
 * mission saved data and inventory persist between tests. prepareReward stages bait per mission
 * instance, and reconcilePending later delivers it, printing to the launch output, which is read
 * from a saved mark. The second test checks the tiered fishing loot modifier is registered, then
 * empties the inventory so a rod has no bait, and puts every stack back afterwards.
 */
package net.mcreator.iceeramen.systems.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

class FishingJobTest {
	@Test
	void missionRewardsStageBaitOnceAndDeliverIt() throws Exception {
		// The shared launched player, so its saved data and inventory may already hold earlier
		// results.
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		UUID first = UUID.randomUUID();
		// Successful D and C missions each stage a reward.
		assertTrue(stage(player, data, first, VillageMissionTypes.MissionRank.D, VillageMissionTypes.Outcome.SUCCESS, true));
		assertTrue(stage(player, data, UUID.randomUUID(), VillageMissionTypes.MissionRank.C, VillageMissionTypes.Outcome.SUCCESS, true));
		// The same mission instance is staged once, and a failed mission stages nothing.
		assertFalse(stage(player, data, first, VillageMissionTypes.MissionRank.D, VillageMissionTypes.Outcome.SUCCESS, true));
		assertFalse(stage(player, data, UUID.randomUUID(), VillageMissionTypes.MissionRank.D, VillageMissionTypes.Outcome.FAILURE, false));
		// Only text printed after this mark is examined.
		int mark = LaunchedMod.output().length();
		FishingMissionRewardService.reconcilePending(player, data);
		String awarded = LaunchedMod.output().substring(mark);
		// The first staged reward is the fixed onboarding cache of 12 Basic Bait.
		assertTrue(awarded.contains("Mission bait awarded: 12 Basic Bait."), awarded);
		// Splitting and subtracting one counts occurrences: two awards for the two staged
		// successes.
		assertEquals(2, awarded.split("Mission bait awarded").length - 1, awarded);
		// At least 12, since the shared player may already hold bait.
		assertTrue(player.field_71071_by.func_213901_a(FishingItems.BASIC_BAIT) >= 12);
	}

	@Test
	void tieredLootIsRegisteredWithTheHostAndARodWithoutBaitDoesNotCast() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		assertNotNull(ForgeRegistries.LOOT_MODIFIER_SERIALIZERS.getValue(new ResourceLocation("iceeramen", "tiered_fishing")));
		// Removes every stack so the cast finds no bait; the finally block puts each one back in
		// its slot.
		ItemStack[] saved = new ItemStack[player.field_71071_by.func_70302_i_()];
		for (int slot = 0; slot < saved.length; slot++)
			saved[slot] = player.field_71071_by.func_70304_b(slot);
		try {
			player.func_184611_a(Hand.MAIN_HAND, new ItemStack(FishingItems.SHINOBI_FISHING_ROD));
			int mark = LaunchedMod.output().length();
			// The refusal is read from the launch output, not from a return value.
			FishingCastService.useRod(player.field_70170_p, player, Hand.MAIN_HAND, FishingRodTier.SHINOBI);
			assertTrue(LaunchedMod.output().substring(mark).contains("Fishing requires bait earned from village missions."));
		} finally {
			for (int slot = 0; slot < saved.length; slot++)
				player.field_71071_by.func_70299_a(slot, saved[slot]);
		}
	}

	/**
	 * Stages a reward for the player's own UUID under mission id fishing_test; the fixed 0 and 1L
	 * arguments are the same in every call.
	 */
	private static boolean stage(ServerPlayerEntity player, VillageMissionSavedData data, UUID instance,
			VillageMissionTypes.MissionRank rank, VillageMissionTypes.Outcome outcome, boolean completed) {
		return FishingMissionRewardService.prepareReward(player.func_184102_h(), data, instance, player.func_110124_au(),
				"fishing_test", rank, outcome, 0, completed, 1L);
	}
}
