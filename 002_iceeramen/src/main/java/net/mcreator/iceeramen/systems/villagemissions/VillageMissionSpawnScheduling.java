/*
 * Supports round-robin spawning over a roster of requirements. A caller can pass a stored cursor
 * to next, and after gives the index where the following search should start, just past the
 * requirement that was last used.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.List;
import java.util.function.Predicate;

/**
 * Selects the next eligible requirement from the roster, starting at a cursor
 * and wrapping around so every entry is eventually reached.
 */
public final class VillageMissionSpawnScheduling {
    private VillageMissionSpawnScheduling() {
    }

    public static VillageMissionSpawnRoster.Requirement next(
            List<VillageMissionSpawnRoster.Requirement> roster,
            int cursor,
            Predicate<VillageMissionSpawnRoster.Requirement> eligible) {
        if (roster == null || roster.isEmpty()) {
            return null;
        }
        // floorMod keeps a negative or oversized cursor in range: a cursor of -1 with 4 entries
        // starts at index 3.
        int start = Math.floorMod(cursor, roster.size());
        for (int offset = 0; offset < roster.size(); offset++) {
            VillageMissionSpawnRoster.Requirement requirement =
                    roster.get((start + offset) % roster.size());
            if (eligible.test(requirement)) {
                return requirement;
            }
        }
        // Returns null when no entry passes the predicate in a full lap.
        return null;
    }

    public static int after(List<VillageMissionSpawnRoster.Requirement> roster, String key) {
        for (int index = 0; index < roster.size(); index++) {
            if (roster.get(index).key.equals(key)) {
                // Wraps back to the start: the key at the last index of a 3-entry roster returns
                // 0. A missing key, or an empty roster, also gives 0.
                return (index + 1) % roster.size();
            }
        }
        return 0;
    }
}
