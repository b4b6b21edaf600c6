/*
 * Compares a candidate with the current best and returns a negative number when the candidate
 * should replace it. Ties on hit kind and distance fall through to the packed root and then the
 * id, so two targets tie only when both root and id match.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

import net.minecraft.util.math.BlockPos;

/**
 * Total order for choosing between overlapping pasture interaction targets:
 * direct hits first, then the nearer one, then by packed root position and id.
 */
public final class PastureInteractionTargeting {
    private PastureInteractionTargeting() {
    }

    public static int compare(
            boolean directOnlyHitComparedToBest,
            double distanceSquaredComparedToBest,
            BlockPos rootComparedToBest,
            UUID idComparedToBest,
            boolean directOnlyHitForBest,
            double distanceSquaredForBest,
            BlockPos rootForBest,
            UUID idForBest) {
        if (directOnlyHitComparedToBest != directOnlyHitForBest) {
            // A direct hit outranks any distance. Example: a direct candidate at distance squared
            // 25 against a non-direct best at 4 returns -1.
            return directOnlyHitComparedToBest ? -1 : 1;
        }
        int byDistance = Double.compare(distanceSquaredComparedToBest, distanceSquaredForBest);
        if (byDistance != 0) {
            return byDistance;
        }
        int byPacked = Long.compare(rootComparedToBest.func_218275_a(), rootForBest.func_218275_a());
        if (byPacked != 0) {
            return byPacked;
        }
        // The id is compared as two signed longs, high bits first.
        int highId = Long.compare(idComparedToBest.getMostSignificantBits(), idForBest.getMostSignificantBits());
        if (highId != 0) {
            return highId;
        }
        return Long.compare(idComparedToBest.getLeastSignificantBits(), idForBest.getLeastSignificantBits());
    }
}
