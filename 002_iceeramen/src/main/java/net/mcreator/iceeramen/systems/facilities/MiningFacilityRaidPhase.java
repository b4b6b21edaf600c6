package net.mcreator.iceeramen.systems.facilities;

/** Raid automaton phases owned by one mining facility. */
public enum MiningFacilityRaidPhase {
    IDLE,
    CAPTURING,
    VULNERABLE,
    RECOVERING;

    /**
     * Capture and vulnerability lock management; recovery does not.
     */
    public boolean locksManagement() {
        return this == CAPTURING || this == VULNERABLE;
    }

    public boolean pausesProduction() {
        return this != IDLE;
    }
}
