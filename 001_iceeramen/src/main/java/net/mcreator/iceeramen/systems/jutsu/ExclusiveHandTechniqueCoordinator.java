/*
 * Before a hand technique is cast, ends each of six other hand techniques on a server player by
 * calling its helper's consume or stop method, skipping only the one named by nextRequirementId.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class ExclusiveHandTechniqueCoordinator {
	private ExclusiveHandTechniqueCoordinator() {
	}

	public static void replaceFor(ServerPlayerEntity player, String nextRequirementId) {
		// Requires a non-null player whose world is non-null and has field_72995_K false;
		// otherwise it throws.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Exclusive hand technique replacement requires a server player.");
		}
		// Each check compares against one exact id, so a null or unrecognized id ends all six
		// techniques.
		if (!"sasuke_uchiha_chidori".equals(nextRequirementId)) {
			ChidoriJutsuCastHelper.consumeForReplacement(player);
		}
		if (!"sasuke_uchiha_chidori_current".equals(nextRequirementId)) {
			ChidoriCurrentJutsuCastHelper.consumeForReplacement(player);
		}
		if (!"sasuke_uchiha_chidori_spear".equals(nextRequirementId)) {
			ChidoriSpearJutsuCastHelper.consumeForReplacement(player);
		}
		if (!"sasuke_uchiha_kirin".equals(nextRequirementId)) {
			KirinCastHelper.consumeForReplacement(player);
		}
		if (!"naruto_uzumaki_rasengan".equals(nextRequirementId)) {
			UzumakiJutsuCastHelper.forceEndRasengan(player);
		}
		if (!"hyuga_air_palm".equals(nextRequirementId)) {
			HyugaJutsuCastHelper.stopAirPalmStance(player);
		}
	}
}
