/*
 * Keeps, for each pasture id, the set of player ids added to it, so callers can ask whether a
 * pasture has any players and how many.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class PastureHostileSessionIndex {
    private final Map<UUID, Set<UUID>> playersByPasture = new HashMap<>();

    void add(UUID pastureId, UUID playerId) {
        // Null ids are ignored silently instead of throwing.
        if (pastureId == null || playerId == null) {
            return;
        }
        Set<UUID> players = playersByPasture.get(pastureId);
        if (players == null) {
            players = new LinkedHashSet<>();
            playersByPasture.put(pastureId, players);
        }
        // Adding the same player twice stores it once, so count reports distinct players.
        players.add(playerId);
    }

    void remove(UUID pastureId, UUID playerId) {
        if (pastureId == null || playerId == null) {
            return;
        }
        Set<UUID> players = playersByPasture.get(pastureId);
        if (players == null) {
            return;
        }
        players.remove(playerId);
        // Empty sets are dropped, so the map holds only pastures that have players.
        if (players.isEmpty()) {
            playersByPasture.remove(pastureId);
        }
    }

    boolean has(UUID pastureId) {
        Set<UUID> players = pastureId == null ? null : playersByPasture.get(pastureId);
        return players != null && !players.isEmpty();
    }

    int count(UUID pastureId) {
        Set<UUID> players = pastureId == null ? null : playersByPasture.get(pastureId);
        return players == null ? 0 : players.size();
    }

    void clear() {
        playersByPasture.clear();
    }
}
