package net.mcreator.iceeramen.systems.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

class FishingJobTest {
	@Test
	void missionRewardsStageBaitAndDeliverIt() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		UUID first = UUID.randomUUID();
		int mark = LaunchedMod.output().length();
		assertTrue(FishingMissionRewardService.prepareReward(player.func_184102_h(), data, first, player.func_110124_au(),
				"fishing_test", VillageMissionTypes.MissionRank.D, VillageMissionTypes.Outcome.SUCCESS, 0, true, 1L));
		assertTrue(FishingMissionRewardService.prepareReward(player.func_184102_h(), data, UUID.randomUUID(), player.func_110124_au(),
				"fishing_test", VillageMissionTypes.MissionRank.C, VillageMissionTypes.Outcome.SUCCESS, 1, true, 2L));
		assertFalse(FishingMissionRewardService.prepareReward(player.func_184102_h(), data, UUID.randomUUID(), player.func_110124_au(),
				"fishing_test", VillageMissionTypes.MissionRank.D, VillageMissionTypes.Outcome.FAILURE, 0, false, 3L));
		FishingMissionRewardService.reconcilePending(player, data);
		System.out.println("OUT " + LaunchedMod.output().substring(mark));
		System.out.println("BASIC " + player.field_71071_by.func_213901_a(ForgeRegistries.ITEMS.getValue(FishingBaitTier.BASIC.registryId())));
	}
}
