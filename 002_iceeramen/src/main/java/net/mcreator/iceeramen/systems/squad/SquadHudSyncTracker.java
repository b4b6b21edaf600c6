package net.mcreator.iceeramen.systems.squad;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Player-scoped coalescing tracker for squad HUD updates.
 *
 * <p>All mutating and querying methods are synchronized.</p>
 */
public final class SquadHudSyncTracker {
    /**
     * Resend interval in game ticks for an unchanged active state.
     */
    public static final int DEFAULT_HEARTBEAT_TICKS = 40;

    private final int heartbeatTicks;
    private final Map<UUID, Entry> entries = new HashMap<>();

    public SquadHudSyncTracker() {
        this(DEFAULT_HEARTBEAT_TICKS);
    }

    public SquadHudSyncTracker(int heartbeatTicks) {
        if (heartbeatTicks <= 0) {
            throw new IllegalArgumentException(
                    "Squad HUD heartbeat must be positive."
            );
        }
        this.heartbeatTicks = heartbeatTicks;
    }

    /**
     * Decides whether the current player snapshot should be sent immediately.
     * Changes in the same tick as the last send are kept as the newest
     * pending snapshot instead of being sent right away.
     */
    public synchronized boolean shouldSend(UUID playerId,
                                           long gameTick,
                                           SquadHudSyncState state,
                                           boolean forceFullRefresh) {
        // Unlike remove and hasPending, a null id here throws instead of being ignored.
        if (playerId == null || state == null) {
            throw new IllegalArgumentException(
                    "Squad HUD sync requires player id and state."
            );
        }

        Entry entry = this.entries.get(playerId);
        // The first snapshot for a player is always sent and becomes the baseline.
        if (entry == null) {
            this.entries.put(playerId, new Entry(state, gameTick));
            return true;
        }

        // A lower tick than the last send resets the player's watermark.
        if (gameTick < entry.lastSentTick) {
            entry.recordSent(state, gameTick);
            return true;
        }

        // At most one send per player per tick. Later calls in that tick return false, even when
        // forced.
        if (gameTick == entry.lastSentTick) {
            // Within the same tick only remember the newest change; a forced
            // request stays pending until the next tick.
            if (forceFullRefresh || !state.equals(entry.lastSentState)) {
                entry.pending = state;
                entry.pendingForce |= forceFullRefresh;
            }
            return false;
        }

        // A force held back from the send tick carries over to this call. A pending state without
        // force is dropped, because the state passed now replaces it and is compared with the last
        // sent one.
        boolean hadPending = entry.pendingForce;
        entry.pending = null;
        entry.pendingForce = false;

        boolean changed = !state.equals(entry.lastSentState);
        // Only active states get heartbeats. For example, a last send at tick 100 with the default
        // 40 resends an unchanged state from tick 140.
        boolean heartbeatDue = state.isActive()
                && gameTick - entry.lastSentTick >= this.heartbeatTicks;
        if (!(forceFullRefresh || hadPending || changed || heartbeatDue)) {
            return false;
        }

        entry.recordSent(state, gameTick);
        return true;
    }

    public synchronized void remove(UUID playerId) {
        if (playerId != null) {
            this.entries.remove(playerId);
        }
    }

    public synchronized void clear() {
        this.entries.clear();
    }

    public synchronized int size() {
        return this.entries.size();
    }

    public synchronized boolean hasPending(UUID playerId) {
        Entry entry = playerId == null ? null : this.entries.get(playerId);
        return entry != null && (entry.pending != null || entry.pendingForce);
    }

    /**
     * Not synchronized; the field is final and set once in the constructor.
     */
    public int getHeartbeatTicks() {
        return this.heartbeatTicks;
    }

    private static final class Entry {
        private SquadHudSyncState lastSentState;
        private long lastSentTick;
        private SquadHudSyncState pending;
        private boolean pendingForce;

        private Entry(SquadHudSyncState state, long gameTick) {
            recordSent(state, gameTick);
        }

        /**
         * Each send clears any pending state and force flag.
         */
        private void recordSent(SquadHudSyncState state, long gameTick) {
            this.lastSentState = state;
            this.lastSentTick = gameTick;
            this.pending = null;
            this.pendingForce = false;
        }
    }
}
