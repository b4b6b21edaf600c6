/*
 * Keeps the production ledger for one pasture: stored leather and wool, partial work toward the
 * next unit of each, a wheat buffer, funded operating time, the last processed game tick, an
 * upkeep revision counter and raid-paused ticks waiting to be used. Other code can create a fresh
 * state, restore or copy one, and read it. Changes go through package-private setters, so only
 * code in this package can move it forward. restore checks only the tick, so validate is where
 * every other field is checked against the tier limits in PastureBalance and the pasture's
 * PastureDomainState.
 */
package net.mcreator.iceeramen.systems.pasture;

public final class PastureProductionState {
	private long storedLeather;
	private long storedWool;
	private long leatherWorkRemainder;
	private long woolWorkRemainder;
	private int uncommittedWheat;
	private long fundedOperatingTicks;
	private long lastProcessedGameTick;
	private long upkeepRevision;
	private long pendingRaidPausedTicks;

	private PastureProductionState(long initialGameTick) {
		if (initialGameTick < 0L)
			throw new IllegalArgumentException("Initial pasture game tick cannot be negative.");
		lastProcessedGameTick = initialGameTick;
	}

	public static PastureProductionState create(long initialGameTick) {
		return new PastureProductionState(initialGameTick);
	}

	/**
	 * Rebuilds a saved state field by field. Only lastProcessedGameTick is checked here, through
	 * the constructor, so out-of-range values pass until validate is called.
	 */
	static PastureProductionState restore(long storedLeather, long storedWool, long leatherWorkRemainder,
			long woolWorkRemainder, int uncommittedWheat, long fundedOperatingTicks, long lastProcessedGameTick,
			long upkeepRevision, long pendingRaidPausedTicks) {
		var state = new PastureProductionState(lastProcessedGameTick);
		state.storedLeather = storedLeather;
		state.storedWool = storedWool;
		state.leatherWorkRemainder = leatherWorkRemainder;
		state.woolWorkRemainder = woolWorkRemainder;
		state.uncommittedWheat = uncommittedWheat;
		state.fundedOperatingTicks = fundedOperatingTicks;
		state.upkeepRevision = upkeepRevision;
		state.pendingRaidPausedTicks = pendingRaidPausedTicks;
		return state;
	}

	public long getStoredLeather() {
		return storedLeather;
	}

	public long getStoredWool() {
		return storedWool;
	}

	public long getLeatherWorkRemainder() {
		return leatherWorkRemainder;
	}

	public long getWoolWorkRemainder() {
		return woolWorkRemainder;
	}

	public int getUncommittedWheat() {
		return uncommittedWheat;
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
	 * COW maps to leather. Any other non-null species maps to wool, and the same split holds for
	 * the remainder and setter methods.
	 */
	public long getStored(PastureSpecies species) {
		requireSpecies(species);
		return species == PastureSpecies.COW ? storedLeather : storedWool;
	}

	public long getWorkRemainder(PastureSpecies species) {
		requireSpecies(species);
		return species == PastureSpecies.COW ? leatherWorkRemainder : woolWorkRemainder;
	}

	/**
	 * Returns true at the first active species that holds less than the tier's output capacity.
	 * For example, with capacity 64, leather at 64 and active sheep holding 10 wool, the result is
	 * true. It returns false when the state or its primary species is null.
	 */
	public boolean hasAvailableOutputSlot(PastureDomainState state) {
		if (state == null || state.getPrimarySpecies() == null)
			return false;
		var capacity = PastureBalance.stats(state.getTier()).getOutputCapacity();
		for (var species : PastureSpecies.values())
			if (state.isSpeciesActive(species) && getStored(species) < capacity)
				return true;
		return false;
	}

	public PastureProductionState copy() {
		return restore(storedLeather, storedWool, leatherWorkRemainder, woolWorkRemainder, uncommittedWheat,
				fundedOperatingTicks, lastProcessedGameTick, upkeepRevision, pendingRaidPausedTicks);
	}

	public void validate(PastureDomainState state) {
		if (state == null)
			throw new IllegalStateException("Pasture production requires domain state.");
		var capacity = PastureBalance.stats(state.getTier()).getOutputCapacity();
		var threshold = PastureBalance.productionWorkThreshold();
		if (storedLeather < 0L || storedLeather > capacity || storedWool < 0L || storedWool > capacity)
			throw new IllegalStateException("Pasture output is outside its tier capacity.");
		// A remainder must be strictly below the work threshold. For example, a threshold of 100
		// allows remainders from 0 to 99.
		if (leatherWorkRemainder < 0L || leatherWorkRemainder >= threshold || woolWorkRemainder < 0L
				|| woolWorkRemainder >= threshold)
			throw new IllegalStateException("Pasture work remainder is outside its exact threshold.");
		int wheatCapacity = PastureBalance.stats(state.getTier()).getWheatCapacity();
		if (uncommittedWheat < 0 || uncommittedWheat > wheatCapacity)
			throw new IllegalStateException("Pasture wheat buffer is outside its tier capacity.");
		// Funded time is capped by the TIER_I wheat operating ticks, whatever the pasture's own
		// tier is.
		long maximumFunded = PastureBalance.stats(PastureTier.TIER_I).getWheatOperatingTicks();
		if (fundedOperatingTicks < 0L || fundedOperatingTicks > maximumFunded || lastProcessedGameTick < 0L
				|| upkeepRevision < 0L || pendingRaidPausedTicks < 0L)
			throw new IllegalStateException("Pasture production cursors are invalid.");
		// A pasture with no primary species must hold no output, no remainders and no funded time.
		// Its wheat buffer and clock cursors are not checked by this rule.
		if (state.getPrimarySpecies() == null && (storedLeather != 0L || storedWool != 0L || leatherWorkRemainder != 0L
				|| woolWorkRemainder != 0L || fundedOperatingTicks != 0L))
			throw new IllegalStateException("An unselected pasture cannot retain production or funded time.");
	}

	void setStored(PastureSpecies species, long value) {
		requireSpecies(species);
		if (species == PastureSpecies.COW)
			storedLeather = value;
		else
			storedWool = value;
	}

	void setWorkRemainder(PastureSpecies species, long value) {
		requireSpecies(species);
		if (species == PastureSpecies.COW)
			leatherWorkRemainder = value;
		else
			woolWorkRemainder = value;
	}

	void setUncommittedWheat(int value) {
		uncommittedWheat = value;
	}

	void setFundedOperatingTicks(long value) {
		fundedOperatingTicks = value;
	}

	void setLastProcessedGameTick(long value) {
		lastProcessedGameTick = value;
	}

	void incrementUpkeepRevision() {
		// addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
		// value, which validate would reject.
		upkeepRevision = Math.addExact(upkeepRevision, 1L);
	}

	void recordRaidPausedTicks(long ticks) {
		if (ticks < 0L)
			throw new IllegalArgumentException("Paused pasture ticks cannot be negative.");
		pendingRaidPausedTicks = Math.addExact(pendingRaidPausedTicks, ticks);
	}

	/**
	 * Takes up to maximum from the pending pool and returns the amount taken. For example, with 30
	 * pending and a maximum of 20, it returns 20 and leaves 10. A maximum of 0 returns 0 and
	 * changes nothing.
	 */
	long consumeRaidPausedTicks(long maximum) {
		if (maximum < 0L)
			throw new IllegalArgumentException("Maximum paused pasture ticks cannot be negative.");
		var consumed = Math.min(maximum, pendingRaidPausedTicks);
		pendingRaidPausedTicks -= consumed;
		return consumed;
	}

	/**
	 * Sets the clock directly and drops any pending raid pause. Only negative values are rejected,
	 * so the clock can be moved back to an earlier tick.
	 */
	void rebaseProcessingClock(long tick) {
		if (tick < 0L)
			throw new IllegalArgumentException("Pasture clock cannot be negative.");
		lastProcessedGameTick = tick;
		pendingRaidPausedTicks = 0L;
	}

	/**
	 * Zeros all stock, wheat and funded time but keeps lastProcessedGameTick. It also raises
	 * upkeepRevision, so the wipe shows up as a changed revision.
	 */
	void clearForRaid() {
		storedLeather = 0L;
		storedWool = 0L;
		leatherWorkRemainder = 0L;
		woolWorkRemainder = 0L;
		uncommittedWheat = 0;
		fundedOperatingTicks = 0L;
		pendingRaidPausedTicks = 0L;
		incrementUpkeepRevision();
	}

	private static void requireSpecies(PastureSpecies species) {
		if (species == null)
			throw new IllegalArgumentException("Pasture species is required.");
	}
}
