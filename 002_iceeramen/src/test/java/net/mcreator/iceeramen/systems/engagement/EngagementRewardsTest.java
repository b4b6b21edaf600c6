package net.mcreator.iceeramen.systems.engagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

class EngagementRewardsTest {
	private static String state(CompoundNBT snapshot, String milestone) {
		ListNBT entitlements = snapshot.func_150295_c("entitlements", 10);
		for (int i = 0; i < entitlements.size(); i++)
			if (milestone.equals(entitlements.func_150305_b(i).func_74779_i("milestone")))
				return entitlements.func_150305_b(i).func_74779_i("state");
		return "none";
	}

	@Test
	void theLoginRewardIsOpenAtLoginAndAClaimTakesItWhilePlaytimeRewardsStayLocked() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		CompoundNBT before = EngagementRewardsService.createClientSnapshot(player);
		assertEquals("available", state(before, EngagementRewardsService.DAILY_LOGIN));
		assertEquals("locked", state(before, EngagementRewardsService.DAILY_150));
		// The rewards tab's claim-all, as the client's EngagementRewardActionC2SPacket hands it on.
		CompoundNBT after = EngagementRewardsService.handleAction(player, EngagementRewardsService.ACTION_CLAIM_ALL, "",
				UUID.randomUUID(), before.func_74763_f("revision")).getSnapshot();
		assertNotEquals("available", state(after, EngagementRewardsService.DAILY_LOGIN));
		assertEquals("locked", state(after, EngagementRewardsService.DAILY_150));
	}
}
