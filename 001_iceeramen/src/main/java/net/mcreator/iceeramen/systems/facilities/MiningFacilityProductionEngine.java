/*
 * Advances a facility's production from its last processed game tick to the current one, and
 * handles fuel deposits, fuel withdrawals and output collection, all by changing the domain
 * state's production state in place. reconcile turns elapsed ticks into work after removing
 * raid-paused time, caps the run by free storage and, for upkeep resources, by fuel-funded time,
 * then stores whole units and carries leftover work to the next call. Each method checks the state
 * on entry through requireState, and each change it makes is followed by a revision bump and
 * another validate. AdvanceResult reports what one reconcile did, with the operational status
 * before and after.
 */
package net.mcreator.iceeramen.systems.facilities;

public final class MiningFacilityProductionEngine {
	private MiningFacilityProductionEngine() {}
	public static AdvanceResult reconcile(MiningFacilityDomainState state, long currentGameTick) {
		requireState(state);
		requireGameTick(currentGameTick);
		MiningFacilityProductionState production = state.getProductionState();
		MiningFacilityOperationalStatus statusBefore = MiningFacilityOperationalStatus.resolve(state);
		long previousGameTick = production.getLastProcessedGameTick();
		// While awaiting repair, the clock is moved forward without producing, so repair time
		// never becomes output; the gap is reported as both elapsed and paused, and clockRebased
		// is set only when the clock went backwards.
		if (state.isAwaitingRepair()) {
			if (currentGameTick == previousGameTick)
				return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, false, statusBefore, statusBefore);
			production.rebaseProcessingClock(currentGameTick);
			MiningFacilityOperationalStatus statusAfter = MiningFacilityOperationalStatus.resolve(state);
			return new AdvanceResult(Math.max(0L, currentGameTick - previousGameTick), 0L, Math.max(0L, currentGameTick - previousGameTick), 0L, 0L, 0,
					currentGameTick < previousGameTick, statusBefore, statusAfter);
		}
		if (currentGameTick == previousGameTick)
			return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, false, statusBefore, statusBefore);
		// The clock went backwards (for example last 500, now 200), so the cursor is reset to 200,
		// nothing is produced and pending raid pauses are dropped.
		if (currentGameTick < previousGameTick) {
			production.rebaseProcessingClock(currentGameTick);
			state.incrementRevision();
			state.validate();
			MiningFacilityOperationalStatus statusAfter = MiningFacilityOperationalStatus.resolve(state);
			return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, true, statusBefore, statusAfter);
		}
		long elapsedTicks = currentGameTick - previousGameTick;
		production.setLastProcessedGameTick(currentGameTick);
		// Pending raid pauses must fit inside this elapsed window or consumeRaidPausedTicks
		// throws.
		long pausedTicks = production.consumeRaidPausedTicks(elapsedTicks);
		long eligibleTicks = elapsedTicks - pausedTicks;
		MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(state.getTier());
		// Free output slots; zero or less means storage is full and no work is done.
		long slots = stats.getOutputCapacity() - production.getStoredOutput();
		long operatingTicks = 0L, producedUnits = 0L;
		int committedFuel = 0;
		if (eligibleTicks > 0L && slots > 0L) {
			long threshold = MiningFacilityBalance.productionWorkThreshold(state.getResource());
			// Work needed to fill every free slot, less work already carried: 3 slots at threshold
			// 100 with remainder 40 need 260, and at 30 work per tick ceilDivide gives 9 ticks.
			long workRequiredToFill = Math.subtractExact(Math.multiplyExact(slots, threshold), production.getProductionWorkRemainder());
			long ticksUntilFull = ceilDivide(workRequiredToFill, stats.getProductionWorkPerTick());
			long availableTicks = eligibleTicks;
			// Upkeep resources can run only as long as funded ticks plus uncommitted ore allow,
			// which keeps consumeOperatingTicks from running out of fuel.
			if (state.getResource().requiresChakraUpkeep())
				availableTicks = Math.min(availableTicks, estimatedOperatingTicks(state));
			operatingTicks = Math.min(availableTicks, ticksUntilFull);
			if (operatingTicks > 0L) {
				if (state.getResource().requiresChakraUpkeep())
					committedFuel = consumeOperatingTicks(state, operatingTicks);
				// Continuing the example, 9 ticks give 40 + 270 = 310 work, which makes min(3, 3)
				// = 3 units and leaves a remainder of 10.
				long work = Math.addExact(production.getProductionWorkRemainder(), Math.multiplyExact(operatingTicks, stats.getProductionWorkPerTick()));
				producedUnits = Math.min(slots, work / threshold);
				production.setProductionWorkRemainder(work - producedUnits * threshold);
				production.setStoredOutput(production.getStoredOutput() + producedUnits);
			}
		}
		// Revision moves only when the facility actually ran; an idle advance changes just the
		// tick cursor.
		if (operatingTicks > 0L) {
			state.incrementRevision();
			state.validate();
		}
		MiningFacilityOperationalStatus statusAfter = MiningFacilityOperationalStatus.resolve(state);
		return new AdvanceResult(elapsedTicks, eligibleTicks, pausedTicks, operatingTicks, producedUnits, committedFuel, false, statusBefore, statusAfter);
	}

	/**
	 * Accepts at most the free room in the ore buffer: capacity 64 holding 60 takes 4 of an offer
	 * of 10, and a full buffer takes 0. It throws for a non-positive offer, a non-upkeep resource,
	 * a facility awaiting repair, or a raid phase that locks management.
	 */
	public static int depositFuel(MiningFacilityDomainState state, int offeredAmount) {
		requireState(state);
		requirePositive(offeredAmount, "offered Chakra Ore");
		requireFuelFacility(state);
		requireManagementAvailable(state);
		MiningFacilityProductionState production = state.getProductionState();
		int capacity = MiningFacilityBalance.stats(state.getTier()).getUpkeepCapacity();
		int accepted = Math.min(offeredAmount, capacity - production.getUncommittedChakraOre());
		if (accepted > 0) {
			production.setUncommittedChakraOre(production.getUncommittedChakraOre() + accepted);
			production.incrementUpkeepRevision();
			state.incrementRevision();
			state.validate();
		}
		return accepted;
	}

	/**
	 * Only the uncommitted buffer can be withdrawn; ore already turned into funded ticks stays
	 * spent.
	 */
	public static int withdrawUncommittedFuel(MiningFacilityDomainState state, int requestedAmount) {
		requireState(state);
		requirePositive(requestedAmount, "requested Chakra Ore");
		requireFuelFacility(state);
		requireManagementAvailable(state);
		MiningFacilityProductionState production = state.getProductionState();
		int withdrawn = Math.min(requestedAmount, production.getUncommittedChakraOre());
		if (withdrawn > 0) {
			production.setUncommittedChakraOre(production.getUncommittedChakraOre() - withdrawn);
			production.incrementUpkeepRevision();
			state.incrementRevision();
			state.validate();
		}
		return withdrawn;
	}

	/**
	 * Takes up to the stored amount and returns what was actually removed, which is 0 when storage
	 * is empty, under the same repair and raid locks as fuel handling.
	 */
	public static long collectOutput(MiningFacilityDomainState state, long requestedAmount) {
		requireState(state);
		if (requestedAmount <= 0L)
			throw new IllegalArgumentException("Requested facility output must be positive.");
		requireManagementAvailable(state);
		MiningFacilityProductionState production = state.getProductionState();
		long collected = Math.min(requestedAmount, production.getStoredOutput());
		if (collected > 0L) {
			production.setStoredOutput(production.getStoredOutput() - collected);
			state.incrementRevision();
			state.validate();
		}
		return collected;
	}

	/**
	 * Funded ticks plus each uncommitted ore times the tier interval: 50 funded, 3 ore and
	 * interval 1200 give 3650, while non-upkeep resources return Long.MAX_VALUE.
	 */
	public static long estimatedOperatingTicks(MiningFacilityDomainState state) {
		requireState(state);
		if (!state.getResource().requiresChakraUpkeep())
			return Long.MAX_VALUE;
		MiningFacilityProductionState production = state.getProductionState();
		long uncommittedDuration = Math.multiplyExact(production.getUncommittedChakraOre(),
				MiningFacilityBalance.stats(state.getTier()).getUpkeepIntervalTicks());
		return Math.addExact(production.getFundedOperatingTicks(), uncommittedDuration);
	}

	/**
	 * Spends already-funded ticks first, then commits whole ores. With 50 funded, 1300 ticks to
	 * run and interval 1200, 1250 remain, ceil(1250 / 1200) = 2 ores are committed, 2400 ticks are
	 * funded and 1150 carry over; the method returns 2.
	 */
	private static int consumeOperatingTicks(MiningFacilityDomainState state, long operatingTicks) {
		MiningFacilityProductionState production = state.getProductionState();
		long funded = production.getFundedOperatingTicks();
		long remaining = operatingTicks;
		if (funded >= remaining) {
			production.setFundedOperatingTicks(funded - remaining);
			production.incrementUpkeepRevision();
			return 0;
		}
		remaining -= funded;
		long interval = MiningFacilityBalance.stats(state.getTier()).getUpkeepIntervalTicks();
		long committed = ceilDivide(remaining, interval);
		// reconcile caps operatingTicks by estimatedOperatingTicks, so this is reached only if
		// that cap is bypassed.
		if (committed > production.getUncommittedChakraOre())
			throw new IllegalStateException("Facility attempted to consume unfunded operating time.");
		long newlyFundedTicks = Math.multiplyExact(committed, interval);
		production.setUncommittedChakraOre(production.getUncommittedChakraOre() - (int) committed);
		production.setFundedOperatingTicks(newlyFundedTicks - remaining);
		production.incrementUpkeepRevision();
		return (int) committed;
	}

	private static long ceilDivide(long positiveNumerator, long positiveDenominator) {
		if (positiveNumerator <= 0L || positiveDenominator <= 0L)
			throw new IllegalArgumentException("Facility ceil division requires positive values.");
		// 1 + (n - 1) / d rounds up without forming n + d - 1, which could overflow; for 260 and
		// 30 it gives 1 + 8 = 9.
		return 1L + (positiveNumerator - 1L) / positiveDenominator;
	}

	private static void requireState(MiningFacilityDomainState state) {
		if (state == null)
			throw new IllegalArgumentException("Mining facility state is required.");
		state.validate();
	}

	private static void requireGameTick(long value) {
		if (value < 0L)
			throw new IllegalArgumentException("Facility game tick cannot be negative.");
	}

	private static void requirePositive(int value, String label) {
		if (value <= 0)
			throw new IllegalArgumentException("Facility " + label + " must be positive.");
	}

	private static void requireFuelFacility(MiningFacilityDomainState state) {
		if (!state.getResource().requiresChakraUpkeep())
			throw new IllegalStateException("Chakra mining facilities are self-sustaining.");
	}

	private static void requireManagementAvailable(MiningFacilityDomainState state) {
		if (state.isAwaitingRepair())
			throw new IllegalStateException("A disabled facility must be repaired before it can be managed.");
		// Raid phases that lock management block deposits, withdrawals and collection.
		if (state.getRaidState().getPhase().locksManagement())
			throw new IllegalStateException("Facility management is locked during capture or vulnerability.");
	}
	/**
	 * Immutable summary of one reconcile call; the counts are in ticks or units, and committedFuel
	 * is the number of ores consumed.
	 */
	public static final class AdvanceResult {
		private final long elapsedTicks, eligibleTicks, raidPausedTicks, operatingTicks, producedUnits;
		private final int committedFuel;
		private final boolean clockRebased;
		private final MiningFacilityOperationalStatus statusBefore, statusAfter;
		private AdvanceResult(long elapsedTicks, long eligibleTicks, long raidPausedTicks, long operatingTicks, long producedUnits,
				int committedFuel, boolean clockRebased, MiningFacilityOperationalStatus statusBefore, MiningFacilityOperationalStatus statusAfter) {
			this.elapsedTicks = elapsedTicks;
			this.eligibleTicks = eligibleTicks;
			this.raidPausedTicks = raidPausedTicks;
			this.operatingTicks = operatingTicks;
			this.producedUnits = producedUnits;
			this.committedFuel = committedFuel;
			this.clockRebased = clockRebased;
			this.statusBefore = statusBefore;
			this.statusAfter = statusAfter;
		}
		public long getElapsedTicks() {
			return elapsedTicks;
		}

		public long getEligibleTicks() {
			return eligibleTicks;
		}

		public long getRaidPausedTicks() {
			return raidPausedTicks;
		}

		public long getOperatingTicks() {
			return operatingTicks;
		}

		public long getProducedUnits() {
			return producedUnits;
		}

		public int getCommittedFuel() {
			return committedFuel;
		}

		public boolean isClockRebased() {
			return clockRebased;
		}

		public MiningFacilityOperationalStatus getStatusBefore() {
			return statusBefore;
		}

		public MiningFacilityOperationalStatus getStatusAfter() {
			return statusAfter;
		}

		/**
		 * Reads only the final status, so it is also true when storage was already full before the
		 * call.
		 */
		public boolean reachedCapacity() {
			return statusAfter == MiningFacilityOperationalStatus.STORAGE_FULL;
		}

		/**
		 * True only on a change into NO_CHAKRA, not when the facility was already out of fuel.
		 */
		public boolean ranOutOfFuel() {
			return statusBefore != MiningFacilityOperationalStatus.NO_CHAKRA
					&& statusAfter == MiningFacilityOperationalStatus.NO_CHAKRA;
		}
	}
}
