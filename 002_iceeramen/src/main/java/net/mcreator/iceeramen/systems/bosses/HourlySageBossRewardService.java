/*
 * Grants and checks the Sage-mode reward for an Hourly Sage boss template. The template's reward
 * unlock id is resolved to an acquisition definition, and that definition's requirement id goes to
 * the shared acquisition service. Both methods use the same two-step lookup, so a reward counts as
 * applied exactly when that service reports its requirement applied.
 */
package net.mcreator.iceeramen.systems.bosses;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.SageModeAcquisitionService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;

/** Applies server-approved Hourly Sage-mode rewards using the shared acquisition path. */
public final class HourlySageBossRewardService {
	private HourlySageBossRewardService() {
	}

	public static void grant(ServerPlayerEntity player, String templateId) {
		if (player == null)
			throw new IllegalArgumentException("Hourly Sage reward requires an online server player.");
		HourlySageBossDefinition definition = HourlySageBossDefinitionRegistry.require(templateId);
		SageModeAcquisitionService.AcquisitionResult result = SageModeAcquisitionService.acquire(player,
				SageModeAcquisitionService.requireDefinitionForUnlockId(definition.getRewardUnlockId())
						.getRequirementId());
		// The chat message goes out only on a first unlock, but the menu snapshot below is sent on
		// every grant, so a repeat grant still refreshes the client.
		if (result.isNewUnlock())
			ShinobiUnlockService.message(player, definition.getDisplayName() + " progression unlocked.");
		IceeMenuNetwork.sendSnapshot(player, false, "hourly Sage reward");
	}

	public static boolean isApplied(ServerPlayerEntity player, String templateId) {
		// A null player returns false before the template is looked up at all.
		if (player == null)
			return false;
		HourlySageBossDefinition definition = HourlySageBossDefinitionRegistry.require(templateId);
		return SageModeAcquisitionService.isApplied(player,
				SageModeAcquisitionService.requireDefinitionForUnlockId(definition.getRewardUnlockId())
						.getRequirementId());
	}
}
