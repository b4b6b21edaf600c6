/*
 * Maps a pasture's domain state to one display status. Checks run in a fixed priority, and the
 * first match wins.
 */
package net.mcreator.iceeramen.systems.pasture;

/** Operating status of a pasture, derived from its domain state. */
public enum PastureOperationalStatus {
    READY("ready"),
    SPECIES_REQUIRED("species_required"),
    NO_WHEAT("no_wheat"),
    STORAGE_FULL("storage_full"),
    RAID_PAUSED("raid_paused"),
    RECOVERING("recovering"),
    RECONSTRUCTING("reconstructing"),
    DESTROYED("destroyed");

    private final String id;

    PastureOperationalStatus(String id) { this.id = id; }

    public String getId() { return id; }

    /**
     * A null state throws. Reconstruction and destruction outrank every raid or production
     * condition.
     */
    public static PastureOperationalStatus resolve(PastureDomainState state) {
        if (state == null) {
            throw new IllegalArgumentException("Pasture state is required.");
        }
        if (state.isAutoReconstructing()) return RECONSTRUCTING;
        if (state.isResolvedTierOneDestruction()) return DESTROYED;
        // RECOVERING is tested before the broader pausesProduction check, so a recovering pasture
        // reports RECOVERING.
        if (state.getRaidState().getPhase() == PastureRaidPhase.RECOVERING) return RECOVERING;
        if (state.getRaidState().getPhase().pausesProduction()) return RAID_PAUSED;
        if (state.getPrimarySpecies() == null) return SPECIES_REQUIRED;
        if (!state.getProductionState().hasAvailableOutputSlot(state)) return STORAGE_FULL;
        // NO_WHEAT needs both no funded ticks and no uncommitted wheat. For example, 0 ticks with
        // 3 wheat still counts as READY.
        if (state.getProductionState().getFundedOperatingTicks() <= 0L
                && state.getProductionState().getUncommittedWheat() <= 0)return NO_WHEAT;
        return READY;
    }
}
