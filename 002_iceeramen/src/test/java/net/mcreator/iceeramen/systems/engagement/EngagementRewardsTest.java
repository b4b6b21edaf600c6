/*
 * Reads the rewards snapshot a client would receive and finds entitlements by milestone. A
 * claim-all must take the daily login reward while the DAILY_150 reward stays locked. Claiming the
 * login reward again by its id must answer already_claimed. Each action carries a new random UUID
 * and the revision of the snapshot it acts on.
 */
package net.mcreator.iceeramen.systems.engagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

class EngagementRewardsTest {
	/**
	 * Returns the entitlement compound whose milestone matches, or a new empty compound when none
	 * does, so lookups never give null.
	 */
	private static CompoundNBT entitlement(CompoundNBT snapshot, String milestone) {
		ListNBT entitlements = snapshot.func_150295_c("entitlements", 10);
		for (int i = 0; i < entitlements.size(); i++)
			if (milestone.equals(entitlements.func_150305_b(i).func_74779_i("milestone")))
				return entitlements.func_150305_b(i);
		return new CompoundNBT();
	}

	@Test
	void theLoginRewardIsOpenAtLoginAndAClaimTakesItOnceWhilePlaytimeRewardsStayLocked() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		CompoundNBT before = EngagementRewardsService.createClientSnapshot(player);
		assertEquals("available", entitlement(before, EngagementRewardsService.DAILY_LOGIN).func_74779_i("state"));
		assertEquals("locked", entitlement(before, EngagementRewardsService.DAILY_150).func_74779_i("state"));
		// The rewards tab's claim-all and claim, as the client's EngagementRewardActionC2SPacket hands them on.
		CompoundNBT after = EngagementRewardsService.handleAction(player, EngagementRewardsService.ACTION_CLAIM_ALL, "",
				UUID.randomUUID(), before.func_74763_f("revision")).getSnapshot();
		CompoundNBT login = entitlement(after, EngagementRewardsService.DAILY_LOGIN);
		assertEquals("claimed", login.func_74779_i("state"));
		assertEquals("locked", entitlement(after, EngagementRewardsService.DAILY_150).func_74779_i("state"));
		// The claim uses the revision from the snapshot returned after the claim-all, not the
		// first one, so this refusal comes from the claim state itself.
		assertEquals("already_claimed", EngagementRewardsService.handleAction(player, EngagementRewardsService.ACTION_CLAIM_ONE,
				login.func_74779_i("id"), UUID.randomUUID(), after.func_74763_f("revision")).getCode());
	}
}
