/*
 * Grants the Rinnegan unlock and completes its acquisition node for players holding the Uchiha
 * unlock and either Senju wood-branch unlock. The plain Senju id does not count toward this.
 * Reconciliation reports true when any step changed something.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Reconciles compound clan progression into single-purpose gates.
 *
 * <p>Uchiha combined with either Senju wood branch grants the {@code rinnegan_unlock} and completes
 * the Rinnegan acquisition node. Rinnegan paths are reconciled in every case.</p>
 */
public final class HybridClanProgressionService {
	public static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
	public static final String SENJU_UNLOCK_ID = "iceeramen:senju";
	public static final String YAMATO_SENJU_UNLOCK_ID = "iceeramen:senju_wood_branch";
	public static final String HASHIRAMA_SENJU_UNLOCK_ID = "iceeramen:senju_hashirama_wood_branch";
	public static final String RINNEGAN_UNLOCK_ID = "iceeramen:rinnegan_unlock";

	private HybridClanProgressionService() {
	}

	public static boolean isRinneganEligible(ServerPlayerEntity player) {
		if (player == null) return false;
		return ShinobiUnlockService.hasUnlock(player, UCHIHA_UNLOCK_ID)
				&& (ShinobiUnlockService.hasUnlock(player, YAMATO_SENJU_UNLOCK_ID)
						|| ShinobiUnlockService.hasUnlock(player, HASHIRAMA_SENJU_UNLOCK_ID));
	}

	public static boolean reconcile(ServerPlayerEntity player) {
		// Unlike the eligibility check, which answers false for null, reconciliation rejects a
		// null player outright.
		if (player == null) throw new IllegalArgumentException("Hybrid clan reconciliation requires a server player.");
		if (!isRinneganEligible(player)) return RinneganPathProgression.reconcile(player);
		// Each step is stored in a local before combining, so all three always run and the ||
		// cannot skip a later step once an earlier one reported a change.
		boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, RINNEGAN_UNLOCK_ID);
		boolean treeCompleted = JutsuTreeSystem.completeAcquisitionNode(player, "rinnegan");
		boolean pathsReconciled = RinneganPathProgression.reconcile(player);
		return newlyGranted || treeCompleted || pathsReconciled;
	}
}
