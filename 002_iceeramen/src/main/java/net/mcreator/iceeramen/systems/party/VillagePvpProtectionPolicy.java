/*
 * A pure rule for village PvP protection: block when either side has protection enabled and both
 * sides belong to the same non-null village.
 */
package net.mcreator.iceeramen.systems.party;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;

public final class VillagePvpProtectionPolicy {
    private VillagePvpProtectionPolicy() {}

    public static boolean shouldBlock(
            boolean attackerEnabled, @Nullable VillageMissionTypes.VillageId attackerVillage,
            boolean victimEnabled, @Nullable VillageMissionTypes.VillageId victimVillage) {
        // Example: attacker disabled, victim enabled, both in the same village gives true. Two
        // null villages give false because the attacker village must be non-null.
        return (attackerEnabled || victimEnabled)
                && attackerVillage != null
                && attackerVillage == victimVillage;
    }

    /** Parses both village ids before comparing them; an unparsed attacker village never protects. */
    static boolean shouldBlock(
            boolean attackerEnabled, String attackerVillage,
            boolean victimEnabled, String victimVillage) {
        // The parsed ids are compared by reference in the typed overload.
        return shouldBlock(
                attackerEnabled, VillageMissionTypes.VillageId.parse(attackerVillage),
                victimEnabled, VillageMissionTypes.VillageId.parse(victimVillage));
    }
}
