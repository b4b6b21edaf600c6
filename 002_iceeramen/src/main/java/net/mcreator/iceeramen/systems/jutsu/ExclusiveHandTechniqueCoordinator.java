/*
 * Clears the way for a new hand technique on the server. For each of six held or channeled
 * techniques, it checks the incoming requirement id and ends that technique through its own helper
 * unless the ids match. The checks are independent, so the helpers for all non-matching ids run in
 * the order written.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Ends every held or hand-channeled exclusive technique except the one about
 * to be used.
 */
public final class ExclusiveHandTechniqueCoordinator {
    private ExclusiveHandTechniqueCoordinator() {}

    public static void replaceFor(ServerPlayerEntity player, String nextRequirementId) {
        // Any null player, null world or client-side world is rejected before any helper runs.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Exclusive hand technique replacement requires a server player.");
        }
        // Ids are compared with equals on the literal, so a null or unlisted id ends all six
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
        if (!"naruto_uzumaki_rasengan".equals(nextRequirementId)) {
            UzumakiJutsuCastHelper.forceEndRasengan(player);
        }
        if (!"naruto_uzumaki_rasenshuriken".equals(nextRequirementId)) {
            UzumakiRasenshuriken.cancelHeld(player);
        }
        if (!"hyuga_air_palm".equals(nextRequirementId)) {
            HyugaJutsuCastHelper.stopAirPalmStance(player);
        }
    }
}
