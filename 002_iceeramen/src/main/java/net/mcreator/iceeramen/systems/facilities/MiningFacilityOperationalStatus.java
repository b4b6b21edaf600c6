package net.mcreator.iceeramen.systems.facilities;

/**
 * Dominant operating reason for a mining facility.
 *
 * <p>{@code RECONSTRUCTING} is kept for older references; {@link #resolve} never returns it and
 * reports {@code AWAITING_REPAIR} instead.</p>
 */
public enum MiningFacilityOperationalStatus {
	RUNNING,
	NO_CHAKRA,
	STORAGE_FULL,
	RAID_PAUSED,
	RECOVERING,
	AWAITING_REPAIR,
	/** @deprecated never returned by {@link #resolve}; {@code AWAITING_REPAIR} is used instead. */
	@Deprecated
	RECONSTRUCTING;

	/**
	 * Resolves the status from the facility state, checking repair, raid phase, storage and chakra
	 * upkeep in that order.
	 */
	public static MiningFacilityOperationalStatus resolve(MiningFacilityDomainState state) {
		if (state == null)
			throw new IllegalArgumentException("Mining facility state is required.");
		// Repair is checked first, so a facility awaiting repair or automatic reconstruction
		// reports AWAITING_REPAIR even during a raid.
		if (state.isAwaitingRepair() || state.isAutomaticReconstructionPending())
			return AWAITING_REPAIR;

		MiningFacilityRaidPhase phase = state.getRaidState().getPhase();
		if (phase == MiningFacilityRaidPhase.CAPTURING || phase == MiningFacilityRaidPhase.VULNERABLE)
			return RAID_PAUSED;
		if (phase == MiningFacilityRaidPhase.RECOVERING)
			return RECOVERING;

		MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(state.getTier());
		MiningFacilityProductionState production = state.getProductionState();
		// Storage counts as full once stored output reaches capacity, so reaching exactly the
		// capacity already stops RUNNING.
		if (production.getStoredOutput() >= stats.getOutputCapacity())
			return STORAGE_FULL;

		// NO_CHAKRA needs all three conditions: upkeep required, no funded ticks left, and no
		// uncommitted chakra ore.
		if (state.getResource().requiresChakraUpkeep()
				&& production.getFundedOperatingTicks() == 0L
				&& production.getUncommittedChakraOre() == 0)
			return NO_CHAKRA;

		return RUNNING;
	}
}
