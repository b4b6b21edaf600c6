/*
 * Turns elapsed game ticks into stored leather and wool and into wheat use for a
 * PastureDomainState, and also guards wheat deposits, withdrawals and output collection. The
 * reconcile method first moves the processed tick to the current tick and takes out raid-paused
 * ticks. It then limits operating time by both the wheat-funded time and the longest time any
 * active, non-full species needs to fill its storage. It spends already funded ticks before it
 * commits whole wheat. Each path that changes state bumps the revision and revalidates, and every
 * management edit is refused while the raid phase locks management.
 */
package net.mcreator.iceeramen.systems.pasture;

/**
 * Settles elapsed pasture ticks into storage and wheat upkeep.
 *
 * <p>Raid-paused time advances the processing clock without crediting
 * production or consuming wheat.  Each active species keeps its own work
 * remainder; wheat is committed in whole units, each paying for a
 * tier-specific number of operating ticks.</p>
 */
public final class PastureProductionEngine {
	private PastureProductionEngine() {}

	/**
	 * Reconciles exactly to the supplied game tick.  A backward tick rebases the
	 * processing clock without producing output.
	 */
	public static AdvanceResult reconcile(PastureDomainState state, long currentGameTick) {
		// The state is validated on entry, so an already inconsistent state fails before any
		// change is made.
		requireState(state);
		if (currentGameTick < 0) throw new IllegalArgumentException("Pasture game tick cannot be negative.");

		PastureProductionState production = state.getProductionState();
		PastureOperationalStatus before = PastureOperationalStatus.resolve(state);
		long previous = production.getLastProcessedGameTick();
		// An unchanged tick returns at once without bumping the revision.
		if (currentGameTick == previous) return AdvanceResult.empty(before);
		// A backward tick only rebases the clock; all counts are zero and clockRebased is true.
		if (currentGameTick < previous) {
			production.rebaseProcessingClock(currentGameTick);
			state.incrementRevision();
			state.validate();
			return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0L, 0, true, before, PastureOperationalStatus.resolve(state));
		}

		long elapsed = currentGameTick - previous;
		production.setLastProcessedGameTick(currentGameTick); // Advance before work so no interval can be replayed.
		// Eligible time is the elapsed time minus whatever the production state reports as
		// raid-paused; with 100 elapsed and 30 paused, 70 remain.
		long paused = production.consumeRaidPausedTicks(elapsed);
		long eligible = elapsed - paused;
		// The clock was already advanced above, so ticks zeroed here by a pausing raid phase are
		// lost rather than carried into a later call.
		if (state.getRaidState().getPhase().pausesProduction()) eligible = 0L;

		long operating = 0L;
		long leatherProduced = 0L;
		long woolProduced = 0L;
		int committedWheat = 0;
		// With no primary species or no free output slot, nothing is produced, but the clock move
		// and the revision bump below still apply.
		if (eligible > 0L && state.getPrimarySpecies() != null && production.hasAvailableOutputSlot(state)) {
			PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
			// Settlement time is bounded by the active, non-full species that can use
			// it the longest; full species are skipped.
			long maximumUsefulTicks = 0L;
			for (PastureSpecies species : PastureSpecies.values()) {
				if (!state.isSpeciesActive(species)) continue;
				long slots = stats.getOutputCapacity() - production.getStored(species);
				if (slots <= 0L) continue;
				// Work needed to fill the free slots: with capacity 10, 7 stored, a threshold of
				// 100 and a remainder of 40, that is 3*100-40 = 260, and at 20 work per tick it
				// takes 13 ticks. The Exact calls throw ArithmeticException on overflow.
				long requiredWork = Math.subtractExact(Math.multiplyExact(slots, PastureBalance.productionWorkThreshold()),
						production.getWorkRemainder(species));
				maximumUsefulTicks = Math.max(maximumUsefulTicks,
						ceilDivide(requiredWork, stats.getProductionWorkPerTick()));
			}
			// Operating time is the smallest of eligible, useful and funded time; for example, 70
			// eligible, 13 useful and 50 funded gives 13.
			operating = Math.min(eligible, Math.min(maximumUsefulTicks, estimatedOperatingTicks(state)));
			if (operating > 0L) {
				// Wheat is paid before output is credited; because operating never exceeds
				// estimatedOperatingTicks, the funding guard in consumeOperatingTicks is not
				// reached from here.
				committedWheat = consumeOperatingTicks(state, operating);
				for (PastureSpecies species : PastureSpecies.values()) {
					if (!state.isSpeciesActive(species)) continue;
					long slots = stats.getOutputCapacity() - production.getStored(species);
					if (slots <= 0L) continue;
					long requiredWork = Math.subtractExact(Math.multiplyExact(slots, PastureBalance.productionWorkThreshold()),
							production.getWorkRemainder(species));
					// Each species gets only the ticks it can use, so a nearly full species does
					// not pile up extra remainder; in the example, 13 ticks give 40+260 = 300
					// work, 3 units and a remainder of 0.
					long trackTicks = Math.min(operating, ceilDivide(requiredWork, stats.getProductionWorkPerTick()));
					long work = Math.addExact(production.getWorkRemainder(species),
							Math.multiplyExact(trackTicks, stats.getProductionWorkPerTick()));
					// Capping at slots keeps storage at or below capacity.
					long produced = Math.min(slots, work / PastureBalance.productionWorkThreshold());
					production.setWorkRemainder(species, work - produced * PastureBalance.productionWorkThreshold());
					production.setStored(species, production.getStored(species) + produced);
					// COW output counts as leather; every other species counts as wool.
					if (species == PastureSpecies.COW) leatherProduced = produced;
					else woolProduced = produced;
				}
			}
		}

		state.incrementRevision();
		state.validate();
		return new AdvanceResult(elapsed, eligible, paused, operating, leatherProduced, woolProduced, committedWheat,
				false, before, PastureOperationalStatus.resolve(state));
	}

	/** Wheat becomes uncommitted until a production interval actually consumes it. */
	public static int depositWheat(PastureDomainState state, int offeredAmount) {
		requireState(state);
		requirePositive(offeredAmount, "offered wheat");
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		int capacity = PastureBalance.stats(state.getTier()).getWheatCapacity();
		// Acceptance is limited to free wheat capacity: with capacity 64, 50 held and 20 offered,
		// 14 are accepted. When the store is full, 0 is returned and nothing changes.
		int accepted = Math.min(offeredAmount, capacity - production.getUncommittedWheat());
		if (accepted > 0) {
			production.setUncommittedWheat(production.getUncommittedWheat() + accepted);
			production.incrementUpkeepRevision();
			state.incrementRevision();
			state.validate();
		}
		return accepted;
	}

	/** Alias of {@link #depositWheat}. */
	public static int depositFuel(PastureDomainState state, int offeredAmount) {
		return depositWheat(state, offeredAmount);
	}

	public static int withdrawUncommittedWheat(PastureDomainState state, int requestedAmount) {
		requireState(state);
		requirePositive(requestedAmount, "requested wheat");
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		// Only uncommitted wheat can be withdrawn; ticks already funded stay spent.
		int withdrawn = Math.min(requestedAmount, production.getUncommittedWheat());
		if (withdrawn > 0) {
			production.setUncommittedWheat(production.getUncommittedWheat() - withdrawn);
			production.incrementUpkeepRevision();
			state.incrementRevision();
			state.validate();
		}
		return withdrawn;
	}

	public static int withdrawUncommittedFuel(PastureDomainState state, int requestedAmount) {
		return withdrawUncommittedWheat(state, requestedAmount);
	}

	public static long collectOutput(PastureDomainState state, PastureSpecies species, long requestedAmount) {
		requireState(state);
		// Bad arguments are rejected before the raid lock is checked.
		if (species == null || requestedAmount <= 0L) throw new IllegalArgumentException("Pasture collection request is invalid.");
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		// When nothing is stored, 0 is returned and the revision is not bumped.
		long collected = Math.min(requestedAmount, production.getStored(species));
		if (collected > 0L) {
			production.setStored(species, production.getStored(species) - collected);
			state.incrementRevision();
			state.validate();
		}
		return collected;
	}

	/** Time the currently deposited wheat can pay for without making another edit. */
	public static long estimatedOperatingTicks(PastureDomainState state) {
		requireState(state);
		PastureProductionState production = state.getProductionState();
		// Funded ticks plus uncommitted wheat times ticks per wheat: 30 funded and 2 wheat at 40
		// ticks each gives 110.
		return Math.addExact(production.getFundedOperatingTicks(),
				Math.multiplyExact(production.getUncommittedWheat(),
						PastureBalance.stats(state.getTier()).getWheatOperatingTicks()));
	}

	private static int consumeOperatingTicks(PastureDomainState state, long operatingTicks) {
		PastureProductionState production = state.getProductionState();
		long funded = production.getFundedOperatingTicks();
		long remaining = operatingTicks;
		// When leftover funding covers the whole interval, no wheat is committed and 0 is
		// returned.
		if (funded >= remaining) {
			production.setFundedOperatingTicks(funded - remaining);
			production.incrementUpkeepRevision();
			return 0;
		}

		remaining -= funded;
		long interval = PastureBalance.stats(state.getTier()).getWheatOperatingTicks();
		// Whole wheat units are committed and the unused part becomes funded time: 100 ticks
		// against 30 funded at 40 ticks per wheat leaves 70, commits 2 wheat (80 ticks) and keeps
		// 10 funded.
		long committed = ceilDivide(remaining, interval);
		if (committed > production.getUncommittedWheat())
			throw new IllegalStateException("Pasture attempted to consume unfunded time.");
		long newlyFunded = Math.multiplyExact(committed, interval);
		production.setUncommittedWheat(production.getUncommittedWheat() - (int) committed);
		production.setFundedOperatingTicks(newlyFunded - remaining);
		production.incrementUpkeepRevision();
		return (int) committed;
	}

	private static long ceilDivide(long numerator, long denominator) {
		if (numerator <= 0L || denominator <= 0L) throw new IllegalArgumentException("Pasture division requires positive values.");
		// Ceiling division for positive values only: 260 and 20 give 1+259/20 = 13.
		return 1L + (numerator - 1L) / denominator;
	}

	private static void requireState(PastureDomainState state) {
		if (state == null) throw new IllegalArgumentException("Pasture state is required.");
		state.validate();
	}

	private static void requirePositive(int value, String label) {
		if (value <= 0) throw new IllegalArgumentException("Pasture " + label + " must be positive.");
	}

	private static void requireManagementAvailable(PastureDomainState state) {
		// Management edits (deposit, withdraw and collect) throw while the raid phase locks
		// management; reconcile does not check this.
		if (state.getRaidState().getPhase().locksManagement())
			throw new IllegalStateException("Pasture management is locked during a raid.");
	}

	/**
	 * Immutable per-call report of what reconcile settled, with the operational status before and
	 * after.
	 */
	public static final class AdvanceResult {
		private final long elapsedTicks;
		private final long eligibleTicks;
		private final long raidPausedTicks;
		private final long operatingTicks;
		private final long producedLeather;
		private final long producedWool;
		private final int committedWheat;
		private final boolean clockRebased;
		private final PastureOperationalStatus statusBefore;
		private final PastureOperationalStatus statusAfter;

		private AdvanceResult(long elapsedTicks, long eligibleTicks, long raidPausedTicks, long operatingTicks,
				long producedLeather, long producedWool, int committedWheat, boolean clockRebased,
				PastureOperationalStatus statusBefore, PastureOperationalStatus statusAfter) {
			this.elapsedTicks = elapsedTicks;
			this.eligibleTicks = eligibleTicks;
			this.raidPausedTicks = raidPausedTicks;
			this.operatingTicks = operatingTicks;
			this.producedLeather = producedLeather;
			this.producedWool = producedWool;
			this.committedWheat = committedWheat;
			this.clockRebased = clockRebased;
			this.statusBefore = statusBefore;
			this.statusAfter = statusAfter;
		}

		private static AdvanceResult empty(PastureOperationalStatus status) {
			return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0L, 0, false, status, status);
		}

		public long getElapsedTicks() { return elapsedTicks; }
		public long getEligibleTicks() { return eligibleTicks; }
		public long getRaidPausedTicks() { return raidPausedTicks; }
		public long getOperatingTicks() { return operatingTicks; }
		public long getProducedLeather() { return producedLeather; }
		public long getProducedWool() { return producedWool; }
		public long getProducedUnits() { return producedLeather + producedWool; }
		public int getCommittedWheat() { return committedWheat; }
		/** Alias of {@link #getCommittedWheat()}. */
		public int getCommittedFuel() { return committedWheat; }
		public boolean isClockRebased() { return clockRebased; }
		public PastureOperationalStatus getStatusBefore() { return statusBefore; }
		public PastureOperationalStatus getStatusAfter() { return statusAfter; }
		public boolean reachedCapacity() { return statusAfter == PastureOperationalStatus.STORAGE_FULL; }
		/**
		 * True only when the status changes into NO_WHEAT during this call; if it was already
		 * NO_WHEAT before, this is false.
		 */
		public boolean ranOutOfWheat() { return statusBefore != PastureOperationalStatus.NO_WHEAT && statusAfter == PastureOperationalStatus.NO_WHEAT; }
	}
}
