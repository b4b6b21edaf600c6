/*
 * Advances a pasture's production clock to a given game tick and handles wheat deposits,
 * withdrawals and output collection on a PastureDomainState. reconcile turns elapsed ticks into
 * eligible ticks after raid pauses and domain stops, then caps them by remaining storage and by
 * funded time. It pays for that time through consumeOperatingTicks and converts work into stored
 * leather or wool. Each change bumps the state revision and re-validates, and wheat changes also
 * bump the upkeep revision. The public methods that take a state validate it first, and the
 * management calls throw while the state locks management.
 */
package net.mcreator.iceeramen.systems.pasture;

/**
 * Advances pasture production over elapsed game ticks, committing wheat to fund operating
 * time. Raid pauses, auto-reconstruction and tier-one destruction stop production for the
 * elapsed interval.
 */
public final class PastureProductionEngine {
	private PastureProductionEngine() {
	}

	public static AdvanceResult reconcile(PastureDomainState state, long currentGameTick) {
		requireState(state);
		if (currentGameTick < 0L) {
			throw new IllegalArgumentException("Pasture game tick cannot be negative.");
		}
		PastureProductionState production = state.getProductionState();
		PastureOperationalStatus before = PastureOperationalStatus.resolve(state);
		long previous = production.getLastProcessedGameTick();
		// Same tick: nothing changes, so there is no revision bump and the status before equals
		// the status after.
		if (currentGameTick == previous) {
			return AdvanceResult.empty(before);
		}
		// A tick earlier than the last processed one rebases the clock instead of producing, and
		// leaves wheat and output untouched.
		if (currentGameTick < previous) {
			production.rebaseProcessingClock(currentGameTick);
			state.incrementRevision();
			state.validate();
			return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0L, 0, true, before,
					PastureOperationalStatus.resolve(state));
		}

		long elapsed = currentGameTick - previous;
		// The clock moves to currentGameTick even when nothing is produced, so stopped or paused
		// intervals are forfeited, not carried forward.
		production.setLastProcessedGameTick(currentGameTick);
		// Raid-paused ticks are taken out of this interval, and the pause is consumed even when
		// the domain stops production below.
		long paused = production.consumeRaidPausedTicks(elapsed);
		long eligible = elapsed - paused;
		boolean domainStopsProduction = state.isAutoReconstructing() || state.isResolvedTierOneDestruction()
				|| state.getRaidState().getPhase().pausesProduction();
		if (domainStopsProduction) {
			eligible = 0L;
		}

		long operating = 0L;
		long leatherProduced = 0L;
		long woolProduced = 0L;
		int committedWheat = 0;
		// Production needs eligible time, a primary species and at least one free output slot.
		if (eligible > 0L && state.getPrimarySpecies() != null && production.hasAvailableOutputSlot(state)) {
			PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
			long remainingSlots = 0L;
			long maximumUsefulTicks = 0L;
			// First pass sizes the run: for each active species, work to fill its free slots minus
			// its carried remainder, in ticks rounded up, and the species needing the most ticks
			// sets the bound; e.g. threshold 100, 10 work per tick, 2 free slots and remainder 30
			// give 170 work and 17 ticks.
			for (PastureSpecies species : PastureSpecies.values()) {
				if (!state.isSpeciesActive(species)) {
					continue;
				}
				remainingSlots = stats.getOutputCapacity() - production.getStored(species);
				if (remainingSlots > 0L) {
					long requiredWork = Math.subtractExact(
							Math.multiplyExact(remainingSlots, PastureBalance.productionWorkThreshold()),
							production.getWorkRemainder(species));
					maximumUsefulTicks = Math.max(maximumUsefulTicks,
							ceilDivide(requiredWork, stats.getProductionWorkPerTick()));
				}
			}
			// Operating time is the least of eligible, useful and funded time, so wheat is not
			// spent on ticks that could produce nothing.
			operating = Math.min(eligible, Math.min(maximumUsefulTicks, estimatedOperatingTicks(state)));
			if (operating > 0L) {
				// Funding is paid before output is credited, so if consumeOperatingTicks throws,
				// no stored count has changed.
				committedWheat = consumeOperatingTicks(state, operating);
				for (PastureSpecies species : PastureSpecies.values()) {
					if (!state.isSpeciesActive(species)) {
						continue;
					}
					remainingSlots = stats.getOutputCapacity() - production.getStored(species);
					if (remainingSlots <= 0L) {
						continue;
					}
					long requiredWork = Math.subtractExact(
							Math.multiplyExact(remainingSlots, PastureBalance.productionWorkThreshold()),
							production.getWorkRemainder(species));
					// Each species runs only the ticks it needs, so a nearly full species stops
					// while another keeps working; continuing the example with 12 operating ticks,
					// work is 30 + 120 = 150.
					long trackTicks = Math.min(operating, ceilDivide(requiredWork, stats.getProductionWorkPerTick()));
					long work = Math.addExact(production.getWorkRemainder(species),
							Math.multiplyExact(trackTicks, stats.getProductionWorkPerTick()));
					// Only whole units are stored; in the example one unit is produced and the
					// leftover 50 work carries into the next reconcile.
					long produced = Math.min(remainingSlots, work / PastureBalance.productionWorkThreshold());
					production.setWorkRemainder(species,
							work - produced * PastureBalance.productionWorkThreshold());
					production.setStored(species, production.getStored(species) + produced);
					// Any species other than COW is reported as wool.
					if (species == PastureSpecies.COW) {
						leatherProduced = produced;
					} else {
						woolProduced = produced;
					}
				}
			}
		}
		// Every forward advance bumps the revision, even one that produced nothing, because the
		// clock cursor moved.
		state.incrementRevision();
		state.validate();
		return new AdvanceResult(elapsed, eligible, paused, operating, leatherProduced, woolProduced,
				committedWheat, false, before, PastureOperationalStatus.resolve(state));
	}

	public static int depositWheat(PastureDomainState state, int offeredAmount) {
		requireState(state);
		requirePositive(offeredAmount, "offered wheat");
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		int capacity = PastureBalance.stats(state.getTier()).getWheatCapacity();
		// The accepted amount is limited by the tier's free wheat capacity; when it is not
		// positive nothing changes and that value is returned as is.
		int accepted = Math.min(offeredAmount, capacity - production.getUncommittedWheat());
		if (accepted > 0) {
			production.setUncommittedWheat(production.getUncommittedWheat() + accepted);
			production.incrementUpkeepRevision();
			state.incrementRevision();
			state.validate();
		}
		return accepted;
	}

	// Alias of depositWheat; wheat is the pasture's fuel.
	public static int depositFuel(PastureDomainState state, int offeredAmount) {
		return depositWheat(state, offeredAmount);
	}

	public static int withdrawUncommittedWheat(PastureDomainState state, int requestedAmount) {
		requireState(state);
		requirePositive(requestedAmount, "requested wheat");
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		// Only uncommitted wheat can come back; wheat already turned into funded ticks stays
		// spent.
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
		if (species == null || requestedAmount <= 0L) {
			throw new IllegalArgumentException("Pasture collection request is invalid.");
		}
		requireManagementAvailable(state);
		PastureProductionState production = state.getProductionState();
		// A request larger than the store returns what is stored; an empty store returns 0 with no
		// revision bump.
		long collected = Math.min(requestedAmount, production.getStored(species));
		if (collected > 0L) {
			production.setStored(species, production.getStored(species) - collected);
			state.incrementRevision();
			state.validate();
		}
		return collected;
	}

	/**
	 * Funded ticks plus uncommitted wheat times the tier's ticks per wheat; e.g. 5 funded, 3 wheat
	 * and 10 ticks each give 35, and overflow throws ArithmeticException.
	 */
	public static long estimatedOperatingTicks(PastureDomainState state) {
		requireState(state);
		PastureProductionState production = state.getProductionState();
		return Math.addExact(production.getFundedOperatingTicks(),
				Math.multiplyExact(production.getUncommittedWheat(),
						PastureBalance.stats(state.getTier()).getWheatOperatingTicks()));
	}

	private static int consumeOperatingTicks(PastureDomainState state, long operatingTicks) {
		PastureProductionState production = state.getProductionState();
		long funded = production.getFundedOperatingTicks();
		// Leftover funded ticks are spent before any wheat is committed.
		if (funded >= operatingTicks) {
			production.setFundedOperatingTicks(funded - operatingTicks);
			production.incrementUpkeepRevision();
			return 0;
		}
		long remaining = operatingTicks - funded;
		long interval = PastureBalance.stats(state.getTier()).getWheatOperatingTicks();
		// Wheat covers the shortfall rounded up, and the surplus becomes funded time: 5 funded, 26
		// ticks and 10 per wheat give a shortfall of 21, 3 wheat, 30 ticks bought and 9 left
		// funded.
		long committed = ceilDivide(remaining, interval);
		if (committed > production.getUncommittedWheat()) {
			throw new IllegalStateException("Pasture attempted to consume unfunded time.");
		}
		long newlyFunded = Math.multiplyExact(committed, interval);
		// The int casts hold because committed was just checked not to exceed the int count of
		// uncommitted wheat.
		production.setUncommittedWheat(production.getUncommittedWheat() - (int) committed);
		production.setFundedOperatingTicks(newlyFunded - remaining);
		production.incrementUpkeepRevision();
		return (int) committed;
	}

	private static long ceilDivide(long numerator, long denominator) {
		if (numerator <= 0L || denominator <= 0L) {
			throw new IllegalArgumentException("Pasture division requires positive values.");
		}
		// Rounds up in integer arithmetic: 170 over 10 gives 1 + 169/10 = 17, and 171 gives 18.
		return 1L + ((numerator - 1L) / denominator);
	}

	private static void requireState(PastureDomainState state) {
		if (state == null) {
			throw new IllegalArgumentException("Pasture state is required.");
		}
		state.validate();
	}

	private static void requirePositive(int value, String label) {
		if (value <= 0) {
			throw new IllegalArgumentException("Pasture " + label + " must be positive.");
		}
	}

	private static void requireManagementAvailable(PastureDomainState state) {
		if (state.locksManagement()) {
			throw new IllegalStateException("Pasture management is locked while the pasture is unavailable.");
		}
	}

	/**
	 * Immutable summary of one reconcile call; counts are zero on a same-tick call or a rebase,
	 * and the status is resolved before and after the change.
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

		public long getProducedLeather() {
			return producedLeather;
		}

		public long getProducedWool() {
			return producedWool;
		}

		public long getProducedUnits() {
			return producedLeather + producedWool;
		}

		public int getCommittedWheat() {
			return committedWheat;
		}

		public int getCommittedFuel() {
			return committedWheat;
		}

		public boolean isClockRebased() {
			return clockRebased;
		}

		public PastureOperationalStatus getStatusBefore() {
			return statusBefore;
		}

		public PastureOperationalStatus getStatusAfter() {
			return statusAfter;
		}

		/**
		 * Judged only by the status after the call, so it is also true when storage was already
		 * full before.
		 */
		public boolean reachedCapacity() {
			return statusAfter == PastureOperationalStatus.STORAGE_FULL;
		}

		/**
		 * True only on the transition into NO_WHEAT during this call, not when the pasture was
		 * already out of wheat.
		 */
		public boolean ranOutOfWheat() {
			return statusBefore != PastureOperationalStatus.NO_WHEAT
					&& statusAfter == PastureOperationalStatus.NO_WHEAT;
		}
	}
}
