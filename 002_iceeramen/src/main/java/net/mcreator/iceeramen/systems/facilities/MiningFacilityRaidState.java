/*
 * Mutable raid and capture record for one mining facility. It holds the phase, the village ids
 * involved, capture progress capped at 300 ticks, the end of the current phase window, the
 * protection expiry, generation counters and a processing-tick cursor. Package-private setters let
 * same-package code drive phase transitions, and validate checks each phase's field invariants
 * after changes. restore rebuilds a record from stored values, and copy uses it to produce an
 * independent snapshot.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

public final class MiningFacilityRaidState {
    /**
     * A new record starts IDLE with phaseEndsAtGameTick -1 and lastResolvedRaidGeneration -1.
     * Those are the values validate requires, or allows as the minimum, for a fresh record whose
     * raid generation is 0.
     */
    private MiningFacilityRaidPhase phase = MiningFacilityRaidPhase.IDLE;
    private String lockedCaptureVillage;
    private String capturingVillage;
    private long captureProgressTicks;
    private long contestedCaptureTicks;
    private UUID captureInitiator;
    private long phaseEndsAtGameTick = -1L;
    private long protectionUntilGameTick;
    private long raidGeneration;
    private long lastResolvedRaidGeneration = -1L;
    private long lastProcessedGameTick;

    private MiningFacilityRaidState(long initialGameTick) {
        // Negative ticks are rejected here, so both create and restore refuse a negative
        // processing cursor.
        if (initialGameTick < 0L) {
            throw new IllegalArgumentException("Initial raid game tick cannot be negative.");
        }
        this.lastProcessedGameTick = initialGameTick;
    }

    public static MiningFacilityRaidState create(long initialGameTick) {
        return new MiningFacilityRaidState(initialGameTick);
    }

    static MiningFacilityRaidState restore(MiningFacilityRaidPhase phase, String lockedCaptureVillage,
            String capturingVillage, long captureProgressTicks, long contestedCaptureTicks,
            UUID captureInitiator, long phaseEndsAtGameTick, long protectionUntilGameTick,
            long raidGeneration, long lastResolvedRaidGeneration, long lastProcessedGameTick) {
        // restore assigns every field without validating the combination; validate is a separate
        // call.
        MiningFacilityRaidState state = new MiningFacilityRaidState(lastProcessedGameTick);
        state.phase = phase;
        state.lockedCaptureVillage = lockedCaptureVillage;
        state.capturingVillage = capturingVillage;
        state.captureProgressTicks = captureProgressTicks;
        state.contestedCaptureTicks = contestedCaptureTicks;
        state.captureInitiator = captureInitiator;
        state.phaseEndsAtGameTick = phaseEndsAtGameTick;
        state.protectionUntilGameTick = protectionUntilGameTick;
        state.raidGeneration = raidGeneration;
        state.lastResolvedRaidGeneration = lastResolvedRaidGeneration;
        return state;
    }

    public MiningFacilityRaidPhase getPhase() { return phase; }
    public String getLockedCaptureVillage() { return lockedCaptureVillage; }
    public String getCapturingVillage() { return capturingVillage; }
    public long getCaptureProgressTicks() { return captureProgressTicks; }
    public long getContestedCaptureTicks() { return contestedCaptureTicks; }
    public double getCaptureProgressFraction() {
        // Example: 150 progress ticks give 0.5. The result is capped at 1.0.
        return Math.min(1.0D, captureProgressTicks / 300.0D);
    }
    public UUID getCaptureInitiator() { return captureInitiator; }
    public long getPhaseEndsAtGameTick() { return phaseEndsAtGameTick; }
    public long getProtectionUntilGameTick() { return protectionUntilGameTick; }
    public long getRaidGeneration() { return raidGeneration; }
    public long getLastResolvedRaidGeneration() { return lastResolvedRaidGeneration; }
    public long getLastProcessedGameTick() { return lastProcessedGameTick; }

    public boolean isProtectedAt(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("Facility protection game tick cannot be negative.");
        }
        // RECOVERING is protected at any tick. Otherwise protection lasts until
        // protectionUntilGameTick, exclusive.
        return phase == MiningFacilityRaidPhase.RECOVERING || gameTick < protectionUntilGameTick;
    }

    public boolean canAcceptDamageFrom(String villageId, long gameTick) {
        // Damage is accepted only during VULNERABLE, before the phase end tick (exclusive), and
        // only from exactly the capturing village.
        return villageId != null && phase == MiningFacilityRaidPhase.VULNERABLE
                && gameTick >= 0L && gameTick < phaseEndsAtGameTick
                && villageId.equals(capturingVillage);
    }

    public MiningFacilityRaidState copy() {
        // String and UUID are immutable, so sharing them leaves the copy independent of later
        // setter calls on this record.
        return restore(phase, lockedCaptureVillage, capturingVillage, captureProgressTicks,
                contestedCaptureTicks, captureInitiator, phaseEndsAtGameTick, protectionUntilGameTick,
                raidGeneration, lastResolvedRaidGeneration, lastProcessedGameTick);
    }

    public void validate() {
        if (phase == null) {
            throw new IllegalStateException("Facility raid phase is required.");
        }
        requireVillageOrNull(lockedCaptureVillage, "capture lock");
        requireVillageOrNull(capturingVillage, "capturing village");
        // Progress must stay within 0 to 300 ticks in every phase.
        if (captureProgressTicks < 0L
                || captureProgressTicks > 300L) {
            throw new IllegalStateException("Facility capture progress is outside its configured duration.");
        }
        if (contestedCaptureTicks < 0L || protectionUntilGameTick < 0L || raidGeneration < 0L
                || lastResolvedRaidGeneration < -1L || lastResolvedRaidGeneration > raidGeneration
                || lastProcessedGameTick < 0L) {
            throw new IllegalStateException("Facility raid cursors and generations are invalid.");
        }
        switch (phase) {
            case IDLE:
                // IDLE keeps no capture data. Protection expiry, generations and the cursor may
                // still hold values.
                if (lockedCaptureVillage != null || capturingVillage != null || captureProgressTicks != 0L
                        || captureInitiator != null || contestedCaptureTicks != 0L
                        || phaseEndsAtGameTick != -1L) {
                    throw new IllegalStateException("Idle facility raid state retains active capture data.");
                }
                break;
            case CAPTURING:
                // CAPTURING needs a locked village and an initiator, with no capturing village
                // yet, progress below 300 and no phase deadline.
                if (lockedCaptureVillage == null || capturingVillage != null
                        || captureProgressTicks < 0L
                        || captureProgressTicks >= 300L
                        || captureInitiator == null || phaseEndsAtGameTick != -1L) {
                    throw new IllegalStateException("Capturing facility raid state is incomplete.");
                }
                break;
            case VULNERABLE:
            case RECOVERING:
                // VULNERABLE and RECOVERING need a capturing village instead of a lock, progress
                // exactly 300, no contested ticks, an initiator and a phase end tick.
                if (lockedCaptureVillage != null || capturingVillage == null
                        || captureProgressTicks != 300L
                        || contestedCaptureTicks != 0L
                        || captureInitiator == null || phaseEndsAtGameTick < 0L) {
                    throw new IllegalStateException("Active facility raid phase is incomplete.");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported facility raid phase: " + phase + ".");
        }
    }

    void setPhase(MiningFacilityRaidPhase phase) { this.phase = phase; }
    void setLockedCaptureVillage(String value) { this.lockedCaptureVillage = value; }
    void setCapturingVillage(String value) { this.capturingVillage = value; }
    void setCaptureProgressTicks(long value) { this.captureProgressTicks = value; }
    void setContestedCaptureTicks(long value) { this.contestedCaptureTicks = value; }
    void setCaptureInitiator(UUID value) { this.captureInitiator = value; }
    void setPhaseEndsAtGameTick(long value) { this.phaseEndsAtGameTick = value; }
    void setProtectionUntilGameTick(long value) { this.protectionUntilGameTick = value; }
    /**
     * addExact throws ArithmeticException on overflow instead of wrapping to a negative
     * generation.
     */
    void incrementRaidGeneration() { this.raidGeneration = Math.addExact(raidGeneration, 1L); }
    void setLastResolvedRaidGeneration(long value) { this.lastResolvedRaidGeneration = value; }
    void setLastProcessedGameTick(long value) { this.lastProcessedGameTick = value; }

    /**
     * Clears every field that IDLE validation requires to be empty. Protection expiry, generations
     * and the processing cursor are kept.
     */
    void resetActiveRaid() {
        this.phase = MiningFacilityRaidPhase.IDLE;
        this.lockedCaptureVillage = null;
        this.capturingVillage = null;
        this.captureProgressTicks = 0L;
        this.contestedCaptureTicks = 0L;
        this.captureInitiator = null;
        this.phaseEndsAtGameTick = -1L;
    }

    private static void requireVillageOrNull(String value, String field) {
        // A village id must be non-empty, at most 64 characters, and free of leading or trailing
        // whitespace.
        if (value != null && (value.isEmpty() || value.length() > 64 || !value.equals(value.trim()))) {
            throw new IllegalStateException("Facility " + field + " id is invalid.");
        }
    }
}
