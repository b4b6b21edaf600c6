/*
 * Gives the Rinnegan unlock to players who hold both the Uchiha and Senju unlocks, and completes
 * the "rinnegan" acquisition node in the jutsu tree. isRinneganEligible is the gate that reconcile
 * checks first.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class HybridClanProgressionService {
	public static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
	public static final String SENJU_UNLOCK_ID = "iceeramen:senju";
	public static final String RINNEGAN_UNLOCK_ID = "iceeramen:rinnegan_unlock";

	private HybridClanProgressionService() {
	}

	public static boolean isRinneganEligible(ServerPlayerEntity player) {
		if (player == null)
			return false;
		return ShinobiUnlockService.hasUnlock(player, UCHIHA_UNLOCK_ID)
				&& ShinobiUnlockService.hasUnlock(player, SENJU_UNLOCK_ID);
	}

	/**
	 * Both grant calls run even when the first reports nothing new. The result is true if either
	 * one changed something. A null player throws here, while isRinneganEligible just returns
	 * false.
	 */
	public static boolean reconcile(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Hybrid clan reconciliation requires a server player.");
		if (!isRinneganEligible(player))
			return false;
		boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, RINNEGAN_UNLOCK_ID);
		boolean treeCompleted = JutsuTreeSystem.completeAcquisitionNode(player, "rinnegan");
		return newlyGranted || treeCompleted;
	}
}
