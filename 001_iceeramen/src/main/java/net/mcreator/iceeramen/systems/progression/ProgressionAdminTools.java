/*
 * Puts a server player into a fully unlocked state: level 100, maximum stats, every tree node and
 * every known unlock except tailed-beast ones. It then refreshes derived stats and chakra and
 * sends a menu snapshot.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class ProgressionAdminTools {
    private static final int UNLOCK_ALL_LEVEL = 100;

    private ProgressionAdminTools() {}

    /**
     * The level is set before build points are computed, and allocations are reset before points
     * are set and stats capped. Returns how many unlock grants succeeded.
     */
    public static int unlockAll(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Admin unlock all requires a server player.");
        }

        ProgressionSystem.setLevel(player, UNLOCK_ALL_LEVEL);
        ShinobiBuildSystem.resetStatAllocations(player);
        ShinobiBuildSystem.setEarnedBuildPoints(player,
                ShinobiBuildSystem.getEarnedPointsForLevel(UNLOCK_ALL_LEVEL));
        ShinobiBuildSystem.setAllStatsToCap(player);
        JutsuTreeSystem.setAvailableJutsuPoints(player, 108.0);
        JutsuTreeSystem.unlockAllNodes(player);
        JutsuCombatService.clearTemporaryCooldowns(player);

        // Tailed-beast unlocks skipped during granting are handed to reconcileLoreAuthority right
        // after. Chakra is refilled both before and after applyDerivedStats.
        int granted = grantAllRegisteredUnlocks(player);
        TailedBeastCollectionService.reconcileLoreAuthority(player);
        JutsuCombatService.refillPlayerRawChakra(player, "admin unlock all");
        ShinobiBuildSystem.applyDerivedStats(player);
        JutsuCombatService.refillPlayerRawChakra(player, "admin unlock all");
        IceeMenuNetwork.sendSnapshot(player, false);
        return granted;
    }

    private static int grantAllRegisteredUnlocks(ServerPlayerEntity player) {
        int granted = 0;
        // Registers known unlocks first so that UnlockStore.getKnownUnlocks lists them. Only
        // grants for which RewardGrantService returns true are counted.
        ShinobiUnlockService.registerKnownUnlocks();
        for (String unlockId : UnlockStore.getKnownUnlocks()) {
            if (TailedBeastCollectionService.isTailedBeastUnlockId(unlockId)) {
                continue;
            }
            if (RewardGrantService.grantUnlock(player, unlockId)) {
                granted++;
            }
        }
        return granted;
    }
}
