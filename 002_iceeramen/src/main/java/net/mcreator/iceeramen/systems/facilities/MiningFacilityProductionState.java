/*
 * Mutable production ledger for one facility: stored output, leftover work toward the next unit,
 * the uncommitted Chakra Ore buffer, ticks already paid for, the last processed tick, an upkeep
 * revision and raid-pause ticks still to be deducted. Setters are package-private, so changes go
 * through same-package code such as the production engine. validate checks the fields against a
 * resource and tier. recordRaidPausedTicks builds up pauses that the next reconcile drains through
 * consumeRaidPausedTicks, and rebaseProcessingClock resets the cursor and discards them.
 */
package net.mcreator.iceeramen.systems.facilities;

public final class MiningFacilityProductionState {
	private long storedOutput;
	private long productionWorkRemainder;
	private int uncommittedChakraOre;
	private long fundedOperatingTicks;
	private long lastProcessedGameTick;
	private long upkeepRevision;
	private long pendingRaidPausedTicks;

	/**
	 * Only the tick is checked here; restore assigns the other fields unchecked, so callers rely
	 * on validate to reject bad stored data.
	 */
	private MiningFacilityProductionState(long initialGameTick) {
		if (initialGameTick < 0L)
			throw new IllegalArgumentException("Initial facility game tick cannot be negative.");
		this.lastProcessedGameTick = initialGameTick;
	}

	public static MiningFacilityProductionState create(long initialGameTick) {
		return new MiningFacilityProductionState(initialGameTick);
	}

	static MiningFacilityProductionState restore(long storedOutput, long productionWorkRemainder,
			int uncommittedChakraOre, long fundedOperatingTicks, long lastProcessedGameTick, long upkeepRevision,
			long pendingRaidPausedTicks) {
		MiningFacilityProductionState state = new MiningFacilityProductionState(lastProcessedGameTick);
		state.storedOutput = storedOutput;
		state.productionWorkRemainder = productionWorkRemainder;
		state.uncommittedChakraOre = uncommittedChakraOre;
		state.fundedOperatingTicks = fundedOperatingTicks;
		state.upkeepRevision = upkeepRevision;
		state.pendingRaidPausedTicks = pendingRaidPausedTicks;
		return state;
	}

	/**
	 * Overload for data without pending pause ticks, which default to zero.
	 */
	static MiningFacilityProductionState restore(long storedOutput, long productionWorkRemainder,
			int uncommittedChakraOre, long fundedOperatingTicks, long lastProcessedGameTick, long upkeepRevision) {
		return restore(storedOutput, productionWorkRemainder, uncommittedChakraOre, fundedOperatingTicks,
				lastProcessedGameTick, upkeepRevision, 0L);
	}

	public long getStoredOutput() {
		return storedOutput;
	}

	public long getProductionWorkRemainder() {
		return productionWorkRemainder;
	}

	public int getUncommittedChakraOre() {
		return uncommittedChakraOre;
	}

	public long getFundedOperatingTicks() {
		return fundedOperatingTicks;
	}

	public long getLastProcessedGameTick() {
		return lastProcessedGameTick;
	}

	public long getUpkeepRevision() {
		return upkeepRevision;
	}

	public long getPendingRaidPausedTicks() {
		return pendingRaidPausedTicks;
	}

	/**
	 * Every field is a primitive, so the copy shares nothing with this instance.
	 */
	public MiningFacilityProductionState copy() {
		return restore(storedOutput, productionWorkRemainder, uncommittedChakraOre, fundedOperatingTicks,
				lastProcessedGameTick, upkeepRevision, pendingRaidPausedTicks);
	}

	public void validate(MiningFacilityResource resource, MiningFacilityTier tier) {
		if (resource == null || tier == null)
			throw new IllegalStateException("Facility production state requires a resource and tier.");
		MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(tier);
		long threshold = MiningFacilityBalance.productionWorkThreshold(resource);
		if (storedOutput < 0L || storedOutput > stats.getOutputCapacity())
			throw new IllegalStateException("Facility stored output is outside its tier capacity.");
		if (productionWorkRemainder < 0L || productionWorkRemainder >= threshold)
			throw new IllegalStateException("Facility production remainder is outside its exact work threshold.");
		if (uncommittedChakraOre < 0 || uncommittedChakraOre > stats.getUpkeepCapacity())
			throw new IllegalStateException("Facility Chakra Ore buffer is outside its tier capacity.");
		long maximumFundedTicks = MiningFacilityBalance.stats(MiningFacilityTier.TIER_I).getUpkeepIntervalTicks();
		if (fundedOperatingTicks < 0L || fundedOperatingTicks > maximumFundedTicks)
			throw new IllegalStateException("Facility funded operating time is outside its supported range.");
		// Resources without upkeep must keep ore, funded ticks and upkeep revision at zero.
		if (!resource.requiresChakraUpkeep()
				&& (uncommittedChakraOre != 0 || fundedOperatingTicks != 0L || upkeepRevision != 0L))
			throw new IllegalStateException("A Chakra facility cannot contain upkeep state.");
		if (lastProcessedGameTick < 0L || upkeepRevision < 0L || pendingRaidPausedTicks < 0L)
			throw new IllegalStateException("Facility production cursors and revisions cannot be negative.");
	}

	void setStoredOutput(long value) {
		storedOutput = value;
	}

	void setProductionWorkRemainder(long value) {
		productionWorkRemainder = value;
	}

	void setUncommittedChakraOre(int value) {
		uncommittedChakraOre = value;
	}

	void setFundedOperatingTicks(long value) {
		fundedOperatingTicks = value;
	}

	void setLastProcessedGameTick(long value) {
		lastProcessedGameTick = value;
	}

	void incrementUpkeepRevision() {
		// addExact throws on overflow instead of wrapping negative.
		upkeepRevision = Math.addExact(upkeepRevision, 1L);
	}

	void recordRaidPausedTicks(long ticks) {
		if (ticks < 0L)
			throw new IllegalArgumentException("Facility paused production ticks cannot be negative.");
		pendingRaidPausedTicks = Math.addExact(pendingRaidPausedTicks, ticks);
	}

	long consumeRaidPausedTicks(long elapsedTicks) {
		// Returns the whole pending pause and zeroes it, and throws when it exceeds the elapsed
		// window being reconciled.
		if (elapsedTicks < 0L || pendingRaidPausedTicks > elapsedTicks)
			throw new IllegalStateException("Facility paused production time is outside the reconciliation window.");
		long paused = pendingRaidPausedTicks;
		pendingRaidPausedTicks = 0L;
		return paused;
	}

	void rebaseProcessingClock(long currentGameTick) {
		if (currentGameTick < 0L)
			throw new IllegalArgumentException("Facility production clock cannot be negative.");
		// Dropping pending pauses keeps a pause recorded before the reset from being deducted from
		// time after it.
		lastProcessedGameTick = currentGameTick; pendingRaidPausedTicks = 0L;
	}

	void clearForRaidDestruction(long currentGameTick) {
		// The upkeep revision moves only if ore or funded time was actually cleared, and it stops
		// at Long.MAX_VALUE instead of throwing as incrementUpkeepRevision does.
		boolean upkeepChanged = uncommittedChakraOre != 0 || fundedOperatingTicks != 0L;
		storedOutput = 0L;
		productionWorkRemainder = 0L;
		uncommittedChakraOre = 0;
		fundedOperatingTicks = 0L;
		rebaseProcessingClock(currentGameTick);
		if (upkeepChanged && upkeepRevision < Long.MAX_VALUE)
			upkeepRevision += 1L;
	}
}
