/*
 * Gates trace recording for one Wood Dragon cast. A trace is enabled only when the system property
 * names the owner's UUID. shouldRecord then admits ordinary events against a budget of 96, spaces
 * movement events at least 10 ticks apart and lets exactly one terminal event through.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

/**
 * Keeps an explicit player-owned Wood Dragon trace bounded and evenly sampled.
 * A future event of any kind after the one terminal row cannot re-open the trace.
 */
final class WoodDragonCastTrace {
    static final String OWNER_PROPERTY = "iceeramen.woodDragonTraceOwner";
    static final int ORDINARY_EVENT_BUDGET = 96;
    static final int MOVEMENT_SAMPLE_INTERVAL_TICKS = 10;

    enum EventKind {
        DETAIL,
        MOVEMENT,
        TERMINAL
    }

    private final boolean enabled;
    private int ordinaryEvents;
    private long lastMovementTick = -1L;
    private boolean terminalRecorded;

    WoodDragonCastTrace(boolean enabled) {
        this.enabled = enabled;
    }

    static boolean isEnabledFor(UUID ownerId) {
        try {
            return ownerMatches(System.getProperty(OWNER_PROPERTY), ownerId);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    static boolean ownerMatches(String configuredOwner, UUID ownerId) {
        if (configuredOwner == null || ownerId == null) {
            return false;
        }
        String candidate = configuredOwner.trim();
        // A canonical UUID string has 36 characters; the round-trip check then rejects
        // 36-character strings in any other layout that UUID.fromString accepts, while ignoring
        // hex case.
        if (candidate.length() != 36) {
            return false;
        }
        try {
            UUID parsed = UUID.fromString(candidate);
            return parsed.toString().equalsIgnoreCase(candidate)
                    && parsed.equals(ownerId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean shouldRecord(EventKind kind, long tick) {
        // A negative tick or a null kind is refused without closing the trace.
        if (!enabled || terminalRecorded || kind == null || tick < 0L) {
            return false;
        }
        // The terminal event bypasses the budget, so it is admitted even after 96 ordinary events.
        if (kind == EventKind.TERMINAL) {
            terminalRecorded = true;
            return true;
        }
        if (ordinaryEvents >= ORDINARY_EVENT_BUDGET) {
            return false;
        }
        if (kind == EventKind.MOVEMENT) {
            // A tick earlier than the last sample is refused. With the last movement at 100, tick
            // 105 is refused and 110 is accepted. A refused movement event uses no budget.
            if (lastMovementTick >= 0L
                    && (tick < lastMovementTick
                    || tick - lastMovementTick < MOVEMENT_SAMPLE_INTERVAL_TICKS)) {
                return false;
            }
            lastMovementTick = tick;
        }
        ordinaryEvents++;
        return true;
    }
}
