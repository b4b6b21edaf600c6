/*
 * Holds at most a fixed number of player projections, keyed by UUID, each remembering the client
 * entity id it was stored under. Lookups and removals succeed only when both the UUID and the
 * entity id match, so an old id can neither read nor delete a newer entry. The map is
 * access-ordered with an eviction hook, which makes it a least-recently-used cache.
 */
package net.mcreator.iceeramen.client.render.village;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.integration.VillageIndicatorProjection;

/** Single-owner bounded cache keyed by UUID and validated by client entity id. */
final class VillageIndicatorProjectionCache {
    private final Map<UUID, Entry> entries;

    VillageIndicatorProjectionCache(int maximumEntries) {
        // A capacity of zero or below throws here, so the eviction check always compares against
        // at least one.
        if (maximumEntries <= 0) {
            throw new IllegalArgumentException("Village indicator cache capacity must be positive.");
        }

        // The `true` access-order flag makes `get` and `put` move an entry to the end, so the
        // eldest entry is the least recently used. After each `put`, `removeEldestEntry` drops it
        // once the size passes the cap; with a cap of 512, the 513th distinct UUID evicts the
        // stalest one.
        entries = new LinkedHashMap<UUID, Entry>(32, 0.75F, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<UUID, Entry> eldest) {
                return size() > maximumEntries;
            }
        };
    }

    void accept(int entityId, UUID playerId, VillageIndicatorProjection projection) {
        if (entityId <= 0 || isZero(playerId) || projection == null) {
            return;
        }
        // NONE is never stored: it deletes the entry only if it holds this same entity id.
        if (projection == VillageIndicatorProjection.NONE) {
            remove(entityId, playerId);
        } else {
            // Overwrites any entry for this UUID, even one stored under a different entity id.
            entries.put(playerId, new Entry(entityId, projection));
        }
    }

    /** Returns a projection only for an exact UUID and entity-id pairing. */
    @Nullable
    VillageIndicatorProjection projectionFor(int entityId, UUID playerId) {
        if (entityId <= 0 || isZero(playerId)) {
            return null;
        }
        Entry entry = entries.get(playerId);
        // `get` has already refreshed the entry's access order, even when the id then fails to
        // match.
        return entry != null && entry.entityId == entityId ? entry.projection : null;
    }

    /** Deletes a stale mapping for the entity id without disturbing a newer one. */
    void remove(int entityId, UUID playerId) {
        if (entityId <= 0 || isZero(playerId)) {
            return;
        }
        Entry entry = entries.get(playerId);
        if (entry != null && entry.entityId == entityId) {
            entries.remove(playerId);
        }
    }

    void clear() {
        entries.clear();
    }

    int size() {
        return entries.size();
    }

    private static boolean isZero(UUID playerId) {
        return playerId == null
                || (playerId.getMostSignificantBits() == 0L
                && playerId.getLeastSignificantBits() == 0L);
    }

    /**
     * Immutable pair of entity id and projection stored for each UUID.
     */
    private static final class Entry {
        private final int entityId;
        private final VillageIndicatorProjection projection;

        private Entry(int entityId, VillageIndicatorProjection projection) {
            this.entityId = entityId;
            this.projection = projection;
        }
    }
}
