/*
 * Tracks one pasture's raid cycle as a phase plus related data: the village and player tied to a
 * capture, capture progress counted up to 300 ticks, phase and protection deadlines in game ticks,
 * and generation counters. Code outside the package can only read it. Package code moves it
 * between phases through the package-private setters and resetActiveRaid, and rebuilds it from
 * saved values with restore. validate checks that the fields agree with the current phase: only
 * CAPTURING keeps a locked village, and VULNERABLE and RECOVERING need a capturing village with
 * progress at exactly 300.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

public final class PastureRaidState {
    /**
     * Starts IDLE with null villages, zero progress and a -1 deadline, which is exactly what
     * validate demands of IDLE.
     */
    private PastureRaidPhase phase = PastureRaidPhase.IDLE;
    /**
     * Set only while CAPTURING, according to validate; it must be null in every other phase.
     */
    private String lockedCaptureVillage;
    /**
     * Set only in VULNERABLE and RECOVERING, and it is the one village canAcceptDamageFrom
     * accepts.
     */
    private String capturingVillage;
    /**
     * Ranges from 0 to 300; CAPTURING must stay below 300, and the later phases must hold exactly
     * 300.
     */
    private long captureProgressTicks;
    private UUID captureInitiator;
    /**
     * -1 means no deadline, which IDLE and CAPTURING require; the later phases need a value of 0
     * or more.
     */
    private long phaseEndsAtGameTick = -1L;
    /**
     * Starts at 0, so isProtectedAt is false for every valid tick until a later tick is stored,
     * unless the phase is RECOVERING.
     */
    private long protectionUntilGameTick;
    private long raidGeneration;
    /**
     * -1 means no generation has been resolved yet; validate keeps it between -1 and
     * raidGeneration.
     */
    private long lastResolvedRaidGeneration = -1L;
    private long lastProcessedGameTick;

    /**
     * restore also goes through here with the saved cursor, so a negative saved
     * lastProcessedGameTick fails at this point even before validate runs.
     */
    private PastureRaidState(long initialGameTick) {
        if (initialGameTick < 0L) {
            throw new IllegalArgumentException("Initial pasture raid tick cannot be negative.");
        }
        this.lastProcessedGameTick = initialGameTick;
    }

    public static PastureRaidState create(long initialGameTick) {
        return new PastureRaidState(initialGameTick);
    }

    /**
     * Copies the values as given, with no checks beyond the constructor's cursor check; validate
     * must be called to enforce the phase rules.
     */
    static PastureRaidState restore(PastureRaidPhase phase, String lockedCaptureVillage, String capturingVillage,
                                    long captureProgressTicks, UUID captureInitiator, long phaseEndsAtGameTick,
                                    long protectionUntilGameTick, long raidGeneration, long lastResolvedRaidGeneration,
                                    long lastProcessedGameTick) {
        PastureRaidState state = new PastureRaidState(lastProcessedGameTick);
        state.phase = phase;
        state.lockedCaptureVillage = lockedCaptureVillage;
        state.capturingVillage = capturingVillage;
        state.captureProgressTicks = captureProgressTicks;
        state.captureInitiator = captureInitiator;
        state.phaseEndsAtGameTick = phaseEndsAtGameTick;
        state.protectionUntilGameTick = protectionUntilGameTick;
        state.raidGeneration = raidGeneration;
        state.lastResolvedRaidGeneration = lastResolvedRaidGeneration;
        return state;
    }

    public PastureRaidPhase getPhase() {
        return this.phase;
    }

    public String getLockedCaptureVillage() {
        return this.lockedCaptureVillage;
    }

    public String getCapturingVillage() {
        return this.capturingVillage;
    }

    public long getCaptureProgressTicks() {
        return this.captureProgressTicks;
    }

    /**
     * Maps progress onto 0..1, for example 150 ticks gives 0.5, and min caps anything above 300 at
     * 1.0.
     */
    public double getCaptureProgressFraction() {
        return Math.min(1.0, (double) this.captureProgressTicks / 300.0);
    }

    public UUID getCaptureInitiator() {
        return this.captureInitiator;
    }

    public long getPhaseEndsAtGameTick() {
        return this.phaseEndsAtGameTick;
    }

    public long getProtectionUntilGameTick() {
        return this.protectionUntilGameTick;
    }

    public long getRaidGeneration() {
        return this.raidGeneration;
    }

    public long getLastResolvedRaidGeneration() {
        return this.lastResolvedRaidGeneration;
    }

    public long getLastProcessedGameTick() {
        return this.lastProcessedGameTick;
    }

    /**
     * RECOVERING counts as protected at any tick; otherwise the deadline is exclusive, so with
     * protection until 1000, tick 999 is protected and tick 1000 is not.
     */
    public boolean isProtectedAt(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("Pasture game tick cannot be negative.");
        }
        return this.phase == PastureRaidPhase.RECOVERING || gameTick < this.protectionUntilGameTick;
    }

    /**
     * Damage is accepted only from the capturing village, only while VULNERABLE and only before
     * phaseEndsAtGameTick, which is exclusive. A null village or negative tick gives false here
     * rather than an exception.
     */
    public boolean canAcceptDamageFrom(String villageId, long gameTick) {
        return villageId != null
                && this.phase == PastureRaidPhase.VULNERABLE
                && gameTick >= 0L
                && gameTick < this.phaseEndsAtGameTick
                && villageId.equals(this.capturingVillage);
    }

    /**
     * Builds an independent instance through restore; the Strings and UUID it shares cannot be
     * changed, so edits to the copy never reach this state.
     */
    public PastureRaidState copy() {
        return restore(this.phase, this.lockedCaptureVillage, this.capturingVillage, this.captureProgressTicks,
                this.captureInitiator, this.phaseEndsAtGameTick, this.protectionUntilGameTick, this.raidGeneration,
                this.lastResolvedRaidGeneration, this.lastProcessedGameTick);
    }

    /**
     * Throws IllegalStateException on the first broken rule; the shared bounds are checked before
     * the phase-specific ones.
     */
    public void validate() {
        if (this.phase == null) {
            throw new IllegalStateException("Pasture raid phase is required.");
        }
        requireOwner(this.lockedCaptureVillage);
        requireOwner(this.capturingVillage);
        // Bounds that hold in every phase. Progress stays in 0..300, and the resolved generation
        // may lag raidGeneration but never pass it. For example, generation 3 with lastResolved 4
        // fails.
        if (this.captureProgressTicks < 0L
                || this.captureProgressTicks > 300L
                || this.protectionUntilGameTick < 0L
                || this.raidGeneration < 0L
                || this.lastResolvedRaidGeneration < -1L
                || this.lastResolvedRaidGeneration > this.raidGeneration
                || this.lastProcessedGameTick < 0L) {
            throw new IllegalStateException("Pasture raid cursors are invalid.");
        }
        switch (this.phase) {
            case IDLE:
                if (this.lockedCaptureVillage != null || this.capturingVillage != null || this.captureProgressTicks != 0L
                        || this.captureInitiator != null || this.phaseEndsAtGameTick != -1L) {
                    throw new IllegalStateException("Idle pasture retains raid data.");
                }
                break;
            // Progress must stay strictly below 300 here, so reaching 300 has to go together with
            // leaving CAPTURING.
            case CAPTURING:
                if (this.lockedCaptureVillage == null || this.capturingVillage != null
                        || this.captureProgressTicks < 0L || this.captureProgressTicks >= 300L
                        || this.captureInitiator == null || this.phaseEndsAtGameTick != -1L) {
                    throw new IllegalStateException("Capturing pasture raid state is incomplete.");
                }
                break;
            // Both active phases share one rule set: the locked village has been cleared, the
            // capturing village and initiator are set, and a deadline exists.
            case VULNERABLE:
            case RECOVERING:
                if (this.lockedCaptureVillage != null || this.capturingVillage == null
                        || this.captureProgressTicks != 300L || this.captureInitiator == null
                        || this.phaseEndsAtGameTick < 0L) {
                    throw new IllegalStateException("Active pasture raid state is incomplete.");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported pasture raid phase.");
        }
    }

    void setPhase(PastureRaidPhase value) {
        this.phase = value;
    }

    void setLockedCaptureVillage(String value) {
        this.lockedCaptureVillage = value;
    }

    void setCapturingVillage(String value) {
        this.capturingVillage = value;
    }

    void setCaptureProgressTicks(long value) {
        this.captureProgressTicks = value;
    }

    void setCaptureInitiator(UUID value) {
        this.captureInitiator = value;
    }

    void setPhaseEndsAtGameTick(long value) {
        this.phaseEndsAtGameTick = value;
    }

    void setProtectionUntilGameTick(long value) {
        this.protectionUntilGameTick = value;
    }

    /**
     * addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
     * generation that validate would reject.
     */
    void incrementRaidGeneration() {
        this.raidGeneration = Math.addExact(this.raidGeneration, 1L);
    }

    void setLastResolvedRaidGeneration(long value) {
        this.lastResolvedRaidGeneration = value;
    }

    void setLastProcessedGameTick(long value) {
        this.lastProcessedGameTick = value;
    }

    /**
     * Clears only the per-raid fields. The protection deadline, both generation counters and the
     * processed-tick cursor are kept, so protection and resolution history outlast the reset.
     */
    void resetActiveRaid() {
        this.phase = PastureRaidPhase.IDLE;
        this.lockedCaptureVillage = null;
        this.capturingVillage = null;
        this.captureProgressTicks = 0L;
        this.captureInitiator = null;
        this.phaseEndsAtGameTick = -1L;
    }

    /**
     * Null passes. Otherwise a village id must be 1 to 64 characters with no leading or trailing
     * whitespace, so " v1" fails.
     */
    private static void requireOwner(String value) {
        if (value == null) {
            return;
        }
        if (value.isEmpty() || value.length() > 64 || !value.equals(value.trim())) {
            throw new IllegalStateException("Pasture raid village id is invalid.");
        }
    }
}
