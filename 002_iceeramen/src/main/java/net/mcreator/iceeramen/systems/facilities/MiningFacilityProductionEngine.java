/*
 * Advances a mining facility's production over elapsed game ticks and handles the fuel and output
 * transactions made on it. reconcile drives time: it compares the current tick with the production
 * clock, drops raid-paused ticks, caps the rest by free storage and by fuel-backed time, and turns
 * accumulated work into whole units while carrying the leftover. depositFuel,
 * withdrawUncommittedFuel and collectOutput change the same production state, each behind
 * validation and the management lock, and each bumps the state revision only when something
 * changed. Fuel is held as uncommitted Chakra Ore plus already-funded ticks, and
 * consumeOperatingTicks turns ore into funded ticks whole intervals at a time.
 */
package net.mcreator.iceeramen.systems.facilities;

/** Deterministic operation engine for physical mining structures. */
public final class MiningFacilityProductionEngine {
    private MiningFacilityProductionEngine() {}

    public static AdvanceResult reconcile(MiningFacilityDomainState state, long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        MiningFacilityProductionState production = state.getProductionState();
        MiningFacilityOperationalStatus statusBefore = MiningFacilityOperationalStatus.resolve(state);
        long previousGameTick = production.getLastProcessedGameTick();
        // A facility that is not operational produces nothing. Its clock is moved to the current
        // tick so the downtime is never later counted as production, and the gap is reported as
        // paused ticks. The state revision is not incremented on this path.
        if (!state.isOperational()) {
            if (currentGameTick == previousGameTick) {
                return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, false, statusBefore, statusBefore);
            }
            // clockRebased is reported only when the clock went backwards.
            production.rebaseProcessingClock(currentGameTick);
            MiningFacilityOperationalStatus statusAfter = MiningFacilityOperationalStatus.resolve(state);
            return new AdvanceResult(Math.max(0L, currentGameTick - previousGameTick),
                    0L, Math.max(0L, currentGameTick - previousGameTick), 0L, 0L, 0,
                    currentGameTick < previousGameTick, statusBefore, statusAfter);
        }
        if (currentGameTick == previousGameTick) {
            return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, false, statusBefore, statusBefore);
        }
        // The clock went backwards, so nothing is produced. The cursor is rebased and clockRebased
        // is reported as true.
        if (currentGameTick < previousGameTick) {
            production.rebaseProcessingClock(currentGameTick);
            state.incrementRevision();
            state.validate();
            MiningFacilityOperationalStatus statusAfter =
                    MiningFacilityOperationalStatus.resolve(state);
            return new AdvanceResult(0L, 0L, 0L, 0L, 0L, 0, true,
                    statusBefore, statusAfter);
        }

        long elapsedTicks = currentGameTick - previousGameTick;
        // The cursor moves forward before anything else, so elapsed ticks are consumed even when
        // nothing gets produced.
        production.setLastProcessedGameTick(currentGameTick);
        // Ticks that the raid bookkeeping marks as paused are taken out of the elapsed span and
        // never produce.
        long pausedTicks = production.consumeRaidPausedTicks(elapsedTicks);
        long eligibleTicks = elapsedTicks - pausedTicks;
        MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(state.getTier());
        // Free storage slots; zero or less skips production entirely.
        long slots = stats.getOutputCapacity() - production.getStoredOutput();
        long operatingTicks = 0L;
        long producedUnits = 0L;
        int committedFuel = 0;

        if (eligibleTicks > 0L && slots > 0L) {
            long threshold = MiningFacilityBalance.productionWorkThreshold(state.getResource());
            // Work needed to fill the free slots is slots × threshold minus the carried remainder.
            // For example, 3 slots, threshold 100 and remainder 40 need 260 work; at 30 work per
            // tick, ceilDivide gives 9 ticks. The remainder must stay below slots × threshold, or
            // ceilDivide throws. The exact-math calls throw ArithmeticException on overflow.
            long workRequiredToFill = Math.subtractExact(
                    Math.multiplyExact(slots, threshold), production.getProductionWorkRemainder());
            long ticksUntilFull = ceilDivide(workRequiredToFill,
                    stats.getProductionWorkPerTick());
            long availableTicks = eligibleTicks;
            if (state.getResource().requiresChakraUpkeep()) {
                // Upkeep resources can run only as long as funded ticks plus uncommitted ore
                // allow. For other resources the estimate is Long.MAX_VALUE, which leaves
                // eligibleTicks unchanged.
                availableTicks = Math.min(availableTicks, estimatedOperatingTicks(state));
            }
            operatingTicks = Math.min(availableTicks, ticksUntilFull);
            if (operatingTicks > 0L) {
                if (state.getResource().requiresChakraUpkeep()) {
                    // Fuel is charged only for ticks that actually operate, not for paused ticks
                    // or ticks after storage fills.
                    committedFuel = consumeOperatingTicks(state, operatingTicks);
                }
                long work = Math.addExact(production.getProductionWorkRemainder(),
                        Math.multiplyExact(operatingTicks, stats.getProductionWorkPerTick()));
                // Continuing the example: 9 ticks give work 40 + 270 = 310, so 3 units are
                // produced and a remainder of 10 is carried. The min with slots keeps output
                // within capacity.
                producedUnits = Math.min(slots, work / threshold);
                production.setProductionWorkRemainder(work - producedUnits * threshold);
                production.setStoredOutput(production.getStoredOutput() + producedUnits);
            }
        }
        // Revision and validation run only when production ran, so a plain clock advance leaves
        // the revision unchanged.
        if (operatingTicks > 0L) {
            state.incrementRevision();
            state.validate();
        }
        MiningFacilityOperationalStatus statusAfter = MiningFacilityOperationalStatus.resolve(state);
        return new AdvanceResult(elapsedTicks, eligibleTicks, pausedTicks,
                operatingTicks, producedUnits, committedFuel, false,
                statusBefore, statusAfter);
    }

    public static int depositFuel(MiningFacilityDomainState state, int offeredAmount) {
        requireState(state);
        requirePositive(offeredAmount, "offered Chakra Ore");
        requireFuelFacility(state);
        requireManagementAvailable(state);
        MiningFacilityProductionState production = state.getProductionState();
        int capacity = MiningFacilityBalance.stats(state.getTier()).getUpkeepCapacity();
        // Deposits are capped by free upkeep capacity, which counts uncommitted ore only. With
        // capacity 64, 60 stored and 10 offered, 4 are accepted. When storage is already full the
        // result is 0 and nothing changes.
        int accepted = Math.min(offeredAmount, capacity - production.getUncommittedChakraOre());
        if (accepted > 0) {
            production.setUncommittedChakraOre(
                    production.getUncommittedChakraOre() + accepted);
            // The upkeep revision is a separate counter that tracks fuel changes, in addition to
            // the general state revision.
            production.incrementUpkeepRevision();
            state.incrementRevision();
            state.validate();
        }
        return accepted;
    }

    public static int withdrawUncommittedFuel(MiningFacilityDomainState state, int requestedAmount) {
        requireState(state);
        requirePositive(requestedAmount, "requested Chakra Ore");
        requireFuelFacility(state);
        requireManagementAvailable(state);
        MiningFacilityProductionState production = state.getProductionState();
        // Only uncommitted ore can be withdrawn. Ticks already funded are never refunded.
        int withdrawn = Math.min(requestedAmount, production.getUncommittedChakraOre());
        if (withdrawn > 0) {
            production.setUncommittedChakraOre(
                    production.getUncommittedChakraOre() - withdrawn);
            production.incrementUpkeepRevision();
            state.incrementRevision();
            state.validate();
        }
        return withdrawn;
    }

    public static long collectOutput(MiningFacilityDomainState state, long requestedAmount) {
        requireState(state);
        // Checked here because requirePositive only accepts an int.
        if (requestedAmount <= 0L) {
            throw new IllegalArgumentException("Requested facility output must be positive.");
        }
        requireManagementAvailable(state);
        MiningFacilityProductionState production = state.getProductionState();
        // Partial collection is allowed: asking for more than is stored returns whatever is there.
        long collected = Math.min(requestedAmount, production.getStoredOutput());
        if (collected > 0L) {
            production.setStoredOutput(production.getStoredOutput() - collected);
            state.incrementRevision();
            state.validate();
        }
        return collected;
    }

    public static long estimatedOperatingTicks(MiningFacilityDomainState state) {
        requireState(state);
        if (!state.getResource().requiresChakraUpkeep()) return Long.MAX_VALUE;
        MiningFacilityProductionState production = state.getProductionState();
        // Example: 50 funded ticks plus 3 ore at a 200-tick interval give 50 + 600 = 650 operating
        // ticks.
        long uncommittedDuration = Math.multiplyExact(
                production.getUncommittedChakraOre(),
                MiningFacilityBalance.stats(state.getTier()).getUpkeepIntervalTicks());
        return Math.addExact(production.getFundedOperatingTicks(), uncommittedDuration);
    }

    private static int consumeOperatingTicks(MiningFacilityDomainState state, long operatingTicks) {
        MiningFacilityProductionState production = state.getProductionState();
        long funded = production.getFundedOperatingTicks();
        long remaining = operatingTicks;
        // Already-funded ticks cover the whole run, so no ore is committed and 0 is returned.
        if (funded >= remaining) {
            production.setFundedOperatingTicks(funded - remaining);
            production.incrementUpkeepRevision();
            return 0;
        }
        remaining -= funded;
        long interval = MiningFacilityBalance.stats(state.getTier()).getUpkeepIntervalTicks();
        // Ore is committed in whole intervals, and the surplus stays as funded ticks. Example: 500
        // operating ticks with 50 funded leave 450. At interval 200 that commits 3 ore, funds 600
        // ticks and leaves 150 funded.
        long committed = ceilDivide(remaining, interval);
        if (committed > production.getUncommittedChakraOre()) {
            // reconcile already caps operatingTicks by estimatedOperatingTicks, so reaching this
            // point means the fuel bookkeeping disagrees with that estimate.
            throw new IllegalStateException("Facility attempted to consume unfunded operating time.");
        }
        long newlyFundedTicks = Math.multiplyExact(committed, interval);
        production.setUncommittedChakraOre(
                production.getUncommittedChakraOre() - (int) committed);
        production.setFundedOperatingTicks(newlyFundedTicks - remaining);
        production.incrementUpkeepRevision();
        return (int) committed;
    }

    private static long ceilDivide(long positiveNumerator, long positiveDenominator) {
        if (positiveNumerator <= 0L || positiveDenominator <= 0L) {
            throw new IllegalArgumentException("Facility ceil division requires positive values.");
        }
        // Ceiling division without floating point: 7/3 gives 1 + 6/3 = 3, and 6/3 gives 1 + 5/3 =
        // 2.
        return 1L + (positiveNumerator - 1L) / positiveDenominator;
    }

    private static void requireState(MiningFacilityDomainState state) {
        if (state == null) throw new IllegalArgumentException("Mining facility state is required.");
        // Every public operation validates the state on entry, so each one starts from a
        // consistent record.
        state.validate();
    }

    private static void requireGameTick(long value) {
        if (value < 0L) throw new IllegalArgumentException("Facility game tick cannot be negative.");
    }

    private static void requirePositive(int value, String label) {
        if (value <= 0) throw new IllegalArgumentException("Facility " + label + " must be positive.");
    }

    private static void requireFuelFacility(MiningFacilityDomainState state) {
        if (!state.getResource().requiresChakraUpkeep()) {
            // Thrown for resources with no Chakra upkeep; fuel operations make sense only for
            // upkeep resources.
            throw new IllegalStateException("Chakra mining facilities are self-sustaining.");
        }
    }

    private static void requireManagementAvailable(MiningFacilityDomainState state) {
        if (!state.isOperational()) {
            throw new IllegalStateException("A disabled facility must finish recovery before it can be managed.");
        }
        // The current raid phase decides whether management is locked. Fuel and output changes are
        // refused while it is locked.
        if (state.getRaidState().getPhase().locksManagement()) {
            throw new IllegalStateException("Facility management is locked during capture or vulnerability.");
        }
    }

    /**
     * Immutable summary of one reconcile call. It reports the tick breakdown, units produced, ore
     * committed, whether the clock was rebased, and the status before and after.
     */
    public static final class AdvanceResult {
        private final long elapsedTicks;
        private final long eligibleTicks;
        private final long raidPausedTicks;
        private final long operatingTicks;
        private final long producedUnits;
        private final int committedFuel;
        private final boolean clockRebased;
        private final MiningFacilityOperationalStatus statusBefore;
        private final MiningFacilityOperationalStatus statusAfter;

        private AdvanceResult(long elapsedTicks, long eligibleTicks, long raidPausedTicks,
                              long operatingTicks, long producedUnits, int committedFuel,
                              boolean clockRebased,
                              MiningFacilityOperationalStatus statusBefore,
                              MiningFacilityOperationalStatus statusAfter) {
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

        public long getElapsedTicks() { return elapsedTicks; }
        public long getEligibleTicks() { return eligibleTicks; }
        public long getRaidPausedTicks() { return raidPausedTicks; }
        public long getOperatingTicks() { return operatingTicks; }
        public long getProducedUnits() { return producedUnits; }
        public int getCommittedFuel() { return committedFuel; }
        public boolean isClockRebased() { return clockRebased; }
        public MiningFacilityOperationalStatus getStatusBefore() { return statusBefore; }
        public MiningFacilityOperationalStatus getStatusAfter() { return statusAfter; }
        /**
         * Depends only on the final status, so it is also true when storage was already full
         * before the call.
         */
        public boolean reachedCapacity() {
            return statusAfter == MiningFacilityOperationalStatus.STORAGE_FULL;
        }
        public boolean ranOutOfFuel() {
            // True only on a transition into NO_CHAKRA, not when the facility was already out of
            // Chakra.
            return statusBefore != MiningFacilityOperationalStatus.NO_CHAKRA
                    && statusAfter == MiningFacilityOperationalStatus.NO_CHAKRA;
        }
    }
}
