/*
 * Runs a mining facility's raid state machine (idle, capturing, vulnerable, recovering) against
 * game-tick time, plus the damage, destruction and repair steps that surround it. tick walks a
 * cursor from the last processed tick up to the current tick. Each phase either uses up part of
 * that span or changes phase at an exact tick, and the ticks spent outside IDLE are added up and
 * credited to the production state as paused. applyDamage lowers health only during the capturing
 * village's vulnerable window and records who dealt it. resolveDestruction snapshots that loot,
 * drops the tier and parks the facility awaiting repair, and repairToFullHealth brings it back.
 * Raid and repair generation numbers let destruction and repair calls detect repeats or stale
 * requests.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Authoritative facility capture, vulnerability windows, loot snapshots, recovery clock, and tier destruction.
 */
public final class MiningFacilityRaidEngine {
    /**
     * Static-only holder; all state lives in the MiningFacilityDomainState passed to each method.
     */
    private MiningFacilityRaidEngine() {
    }

    /**
     * Advances the raid clock to currentGameTick using one presence snapshot for the whole span.
     * It returns elapsed ticks, health before and after, a rebase flag and the events raised in
     * order. A null presence throws before anything is touched.
     */
    public static RaidTickResult tick(MiningFacilityDomainState state, long currentGameTick, CapturePresence presence) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (presence == null) {
            throw new IllegalArgumentException("Facility capture presence is required.");
        }
        MiningFacilityRaidState raid = state.getRaidState();
        long previousTick = raid.getLastProcessedGameTick();
        double healthBefore = state.getHealth();
        // While awaiting repair no phase work runs, but the clock still moves so that repair does
        // not replay the downtime. If the clock went backwards, elapsed is clamped to 0 and the
        // result is flagged as rebased. This path does not bump the revision.
        if (state.isAwaitingRepair()) {
            raid.setLastProcessedGameTick(currentGameTick);
            return new RaidTickResult(Math.max(0L, currentGameTick - previousTick),
                    healthBefore, healthBefore, currentGameTick < previousTick, Collections.<RaidEvent>emptyList());
        }
        // A repeated tick is a no-op and leaves the revision unchanged.
        if (currentGameTick == previousTick) {
            return new RaidTickResult(0L, healthBefore, healthBefore, false, Collections.<RaidEvent>emptyList());
        }
        // The game clock moved backwards, so the raid clock is rebased to the new tick and nothing
        // is replayed. The revision still changes because lastProcessedGameTick did.
        if (currentGameTick < previousTick) {
            raid.setLastProcessedGameTick(currentGameTick);
            state.incrementRevision();
            state.validate();
            return new RaidTickResult(0L, healthBefore, healthBefore, true,
                    Collections.<RaidEvent>emptyList());
        }
        // Fast path: an idle facility with no single uncontested channeler cannot start a capture,
        // so only the clock advances and no production pause is recorded.
        if (raid.getPhase() == MiningFacilityRaidPhase.IDLE && presence.soleUncontestedChannelingVillage() == null) {
            raid.setLastProcessedGameTick(currentGameTick);
            return new RaidTickResult(currentGameTick - previousTick, healthBefore, healthBefore, false,
                    Collections.<RaidEvent>emptyList());
        }

        List<RaidEvent> events = new ArrayList<>();
        long cursor = previousTick;
        // Sums the ticks spent in CAPTURING, VULNERABLE and RECOVERING during this call; IDLE time
        // is never added.
        long productionPausedTicks = 0L;
        // Each pass either moves the cursor forward or changes phase, so twelve passes at one
        // cursor position covers every chain of transitions that can happen at a single tick.
        int transitionGuard = 0;
        long guardCursor = cursor;
        while (cursor < currentGameTick) {
            if (cursor != guardCursor) {
                guardCursor = cursor;
                transitionGuard = 0;
            }
            if (++transitionGuard > 12) {
                throw new IllegalStateException("Facility raid transition loop exceeded its safety bound.");
            }
            switch (raid.getPhase()) {
                case IDLE:
                    // Inside post-destruction protection the cursor jumps to the protection end,
                    // or to now if that comes first. Example: cursor 100, protection until 500,
                    // now 1000 gives cursor 500, and the next pass checks for a channeler.
                    if (cursor < raid.getProtectionUntilGameTick()) {
                        cursor = Math.min(currentGameTick, raid.getProtectionUntilGameTick());
                        break;
                    }
                    // Presence is sampled at currentGameTick but applied from the current cursor
                    // onward, so a capture may begin partway through the span.
                    String candidate = presence.soleUncontestedChannelingVillage();
                    if (candidate == null) {
                        cursor = currentGameTick;
                        break;
                    }
                    // Starting a capture does not move the cursor; the next pass runs CAPTURING
                    // from this same tick.
                    raid.setPhase(MiningFacilityRaidPhase.CAPTURING);
                    raid.setLockedCaptureVillage(candidate);
                    raid.setCaptureInitiator(presence.getChannelingPlayer(candidate));
                    raid.setCaptureProgressTicks(0L);
                    events.add(RaidEvent.CAPTURE_STARTED);
                    break;
                case CAPTURING: {
                    long captureStart = cursor;
                    cursor = advanceCapture(raid, cursor, currentGameTick, presence, events);
                    // addExact throws ArithmeticException instead of silently wrapping the pause
                    // total.
                    productionPausedTicks = Math.addExact(productionPausedTicks, cursor - captureStart);
                    break;
                }
                case VULNERABLE:
                    // The window is still open at now, so the whole remaining span counts as
                    // paused and the phase stays VULNERABLE.
                    if (currentGameTick < raid.getPhaseEndsAtGameTick()) {
                        productionPausedTicks = Math.addExact(productionPausedTicks, currentGameTick - cursor);
                        cursor = currentGameTick;
                        break;
                    }
                    // The max keeps the cursor from moving backwards if the window ended before
                    // the cursor.
                    long vulnerableEnd = Math.max(cursor, raid.getPhaseEndsAtGameTick());
                    productionPausedTicks = Math.addExact(productionPausedTicks, vulnerableEnd - cursor);
                    cursor = vulnerableEnd;
                    raid.setPhase(MiningFacilityRaidPhase.RECOVERING);
                    // Recovery lasts 1200 ticks counted from the end of the vulnerable window, not
                    // from now.
                    raid.setPhaseEndsAtGameTick(Math.addExact(cursor, 1200L));
                    // A repelled raid leaves no loot, so damage credited during the window is
                    // discarded.
                    state.getLootContributions().clear();
                    events.add(RaidEvent.RAID_REPELLED);
                    break;
                case RECOVERING:
                    long recoveryEnd = raid.getPhaseEndsAtGameTick();
                    long segmentEnd = Math.min(currentGameTick, recoveryEnd);
                    productionPausedTicks = Math.addExact(productionPausedTicks, Math.max(0L, segmentEnd - cursor));
                    // Repair is applied only across the part of the span that falls before
                    // recovery ends, and only while below maximum health.
                    if (segmentEnd > cursor && state.getHealth() < state.getMaximumHealth()) {
                        // 2% of maximum health per second, spread over 20 ticks
                        double repairPerTick = state.getMaximumHealth() * 0.02 / 20.0;
                        state.setHealth(Math.min(state.getMaximumHealth(),
                                state.getHealth() + (segmentEnd - cursor) * repairPerTick));
                    }
                    // The max stops the cursor from moving backwards when recoveryEnd is already
                    // behind it.
                    cursor = Math.max(cursor, segmentEnd);
                    // Once the recovery end is reached the active raid is reset. Any leftover span
                    // is handled on later passes under whatever phase the reset leaves.
                    if (cursor >= recoveryEnd) {
                        raid.resetActiveRaid();
                        events.add(RaidEvent.RECOVERY_COMPLETED);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unsupported facility raid phase: " + raid.getPhase() + ".");
            }
        }
        // The pause total is handed to production once per call, after the whole span is walked.
        state.getProductionState().recordRaidPausedTicks(productionPausedTicks);
        raid.setLastProcessedGameTick(currentGameTick);
        state.incrementRevision();
        state.validate();
        return new RaidTickResult(currentGameTick - previousTick, healthBefore, state.getHealth(),
                false, events);
    }

    /**
     * Spends time in CAPTURING and returns the new cursor. That is currentGameTick when the span
     * ends mid-capture or is blocked, otherwise the exact tick at which capture completed or
     * progress drained to zero, so the loop can go on from there.
     */
    private static long advanceCapture(MiningFacilityRaidState raid, long cursor, long currentGameTick,
                                       CapturePresence presence, List<RaidEvent> events) {
        String lockedVillage = raid.getLockedCaptureVillage();
        long elapsed = currentGameTick - cursor;
        // An owner defender or any other hostile village freezes progress: it neither grows nor
        // drains, and the rest of the span is consumed.
        if (presence.hasOwnerDefender() || presence.hasCompetingVillage(lockedVillage)) {
            return currentGameTick;
        }
        if (presence.isVillageChanneling(lockedVillage)) {
            // Capture needs 300 ticks of channeling. Example: progress 250 and elapsed 100 give
            // needed 50, so capture completes at cursor + 50 and the window runs to cursor + 50 +
            // 1800.
            long needed = 300L - raid.getCaptureProgressTicks();
            if (elapsed < needed) {
                raid.setCaptureProgressTicks(raid.getCaptureProgressTicks() + elapsed);
                return currentGameTick;
            }
            long capturedAt = Math.addExact(cursor, needed);
            raid.setCaptureProgressTicks(300L);
            // The lock becomes the capturing village, which is the only village applyDamage
            // accepts.
            raid.setCapturingVillage(lockedVillage);
            raid.setLockedCaptureVillage(null);
            raid.setPhase(MiningFacilityRaidPhase.VULNERABLE);
            raid.setPhaseEndsAtGameTick(Math.addExact(capturedAt, 1800L));
            // The new generation is the value resolveDestruction must be called with for this
            // raid.
            raid.incrementRaidGeneration();
            events.add(RaidEvent.CAPTURE_COMPLETED);
            return capturedAt;
        }
        // Without a channeler, progress drains at twice the capture rate
        long ticksToZero = ceilDivide(raid.getCaptureProgressTicks(), 2L);
        if (elapsed < ticksToZero) {
            raid.setCaptureProgressTicks(Math.max(0L, raid.getCaptureProgressTicks() - elapsed * 2L));
            return currentGameTick;
        }
        long resetAt = Math.addExact(cursor, ticksToZero);
        raid.resetActiveRaid();
        events.add(RaidEvent.CAPTURE_RESET);
        return resetAt;
    }

    /**
     * Applies damage from a village to the facility. Rejections are checked in order, change
     * nothing and report current health. A non-finite or non-positive amount throws rather than
     * being rejected.
     */
    public static DamageResult applyDamage(MiningFacilityDomainState state, String attackerVillageId,
                                           UUID responsiblePlayerId, double requestedDamage, long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (!Double.isFinite(requestedDamage) || requestedDamage <= 0.0D) {
            throw new IllegalArgumentException("Facility damage must be finite and positive.");
        }
        MiningFacilityRaidState raid = state.getRaidState();
        if (state.isAwaitingRepair()) {
            return DamageResult.rejected(DamageRejection.AWAITING_REPAIR, state.getHealth());
        }
        if (raid.getPhase() != MiningFacilityRaidPhase.VULNERABLE) {
            return DamageResult.rejected(DamageRejection.NOT_VULNERABLE, state.getHealth());
        }
        // The window end is exclusive: damage at exactly phaseEndsAtGameTick is refused even if
        // tick has not yet run the transition.
        if (currentGameTick >= raid.getPhaseEndsAtGameTick()) {
            return DamageResult.rejected(DamageRejection.WINDOW_EXPIRED, state.getHealth());
        }
        // Only the village that completed the capture may damage the facility; a null attacker
        // counts as wrong.
        if (attackerVillageId == null || !attackerVillageId.equals(raid.getCapturingVillage())) {
            return DamageResult.rejected(DamageRejection.WRONG_VILLAGE, state.getHealth());
        }
        if (state.getHealth() <= 0.0D) {
            return DamageResult.rejected(DamageRejection.ALREADY_DESTROYED, 0.0D);
        }
        // Damage is clamped to remaining health, so credited contributions never exceed health
        // lost. Example: health 30 and request 50 apply 30 and leave 0, so isDestroyed is true.
        double applied = Math.min(requestedDamage, state.getHealth());
        state.setHealth(state.getHealth() - applied);
        // Damage without a responsible player still lowers health but credits nobody for loot.
        if (responsiblePlayerId != null) {
            state.getLootContributions().record(responsiblePlayerId, applied);
        }
        state.incrementRevision();
        state.validate();
        return DamageResult.accepted(applied, state.getHealth());
    }

    /**
     * Settles a destroyed raid once per raid generation. A repeat call with the last resolved
     * generation returns a replay with no loot instead of throwing or applying twice.
     */
    public static DestructionResult resolveDestruction(MiningFacilityDomainState state, long expectedRaidGeneration,
                                                       long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (expectedRaidGeneration < 0L) {
            throw new IllegalArgumentException("Expected facility raid generation cannot be negative.");
        }
        MiningFacilityRaidState raid = state.getRaidState();
        if (raid.getLastResolvedRaidGeneration() == expectedRaidGeneration) {
            return DestructionResult.replay(expectedRaidGeneration, state.getTier());
        }
        // Otherwise the facility must be vulnerable, at zero health and at exactly the expected
        // generation, or the call throws and nothing changes.
        if (raid.getPhase() != MiningFacilityRaidPhase.VULNERABLE
                || raid.getRaidGeneration() != expectedRaidGeneration || state.getHealth() > 0.0D) {
            throw new IllegalStateException("Facility destruction does not match an unresolved destroyed raid.");
        }
        // Loot values are captured before production and contributions are cleared below. The
        // contributions are passed on as a copy taken by copy().
        MiningFacilityTier sourceTier = state.getTier();
        long stolenOutput = state.getProductionState().getStoredOutput();
        int stolenFuel = state.getProductionState().getUncommittedChakraOre();
        MiningFacilityLootContributions contributions = state.getLootContributions().copy();
        UUID captureInitiator = raid.getCaptureInitiator();
        state.getProductionState().clearForRaidDestruction(currentGameTick);
        raid.setLastResolvedRaidGeneration(expectedRaidGeneration);
        state.getLootContributions().clear();

        MiningFacilityTier remainingTier = sourceTier;
        // The facility drops one tier when a lower one exists and otherwise keeps its tier; this
        // path always reports removed as false.
        if (sourceTier.hasPreviousTier()) {
            remainingTier = sourceTier.previousTier();
            state.setTier(remainingTier);
        }
        state.setHealth(0.0D);
        state.setLifecycleState(MiningFacilityLifecycleState.AWAITING_REPAIR);
        raid.resetActiveRaid();
        // A 6000-tick protection window starts now; tick's IDLE branch will not start a capture
        // before it ends.
        raid.setProtectionUntilGameTick(Math.addExact(currentGameTick, 6000L));
        // Pinning the raid clock here means the next tick will not replay time spent before
        // destruction.
        raid.setLastProcessedGameTick(currentGameTick);
        state.incrementRevision();
        state.validate();
        return DestructionResult.applied(expectedRaidGeneration, sourceTier, remainingTier, false,
                stolenOutput, stolenFuel, captureInitiator, contributions);
    }

    /**
     * Restores a facility awaiting repair to full health and operation. Returns false without
     * changing anything when the facility is not awaiting repair or the generation does not match,
     * which filters out stale or repeated repair requests.
     */
    public static boolean repairToFullHealth(MiningFacilityDomainState state, long expectedAwaitingRepairGeneration,
                                             long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (expectedAwaitingRepairGeneration < 0L) {
            throw new IllegalArgumentException("Expected facility repair generation cannot be negative.");
        }
        if (!state.isAwaitingRepair() || state.getAwaitingRepairGeneration() != expectedAwaitingRepairGeneration) {
            return false;
        }
        state.setHealth(state.getMaximumHealth());
        state.setLifecycleState(MiningFacilityLifecycleState.OPERATIONAL);
        // Both the raid clock and the production clock restart at the repair tick, so the downtime
        // is not processed after repair.
        state.getRaidState().setLastProcessedGameTick(currentGameTick);
        state.getProductionState().rebaseProcessingClock(currentGameTick);
        state.incrementRevision();
        state.validate();
        return true;
    }

    private static void requireState(MiningFacilityDomainState state) {
        if (state == null) {
            throw new IllegalArgumentException("Mining facility state is required.");
        }
        // State is validated on entry as well as after each mutation, so a method never starts
        // from an invalid state.
        state.validate();
    }

    private static void requireGameTick(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("Facility game tick cannot be negative.");
        }
    }

    /**
     * Ceiling division for positive values only; zero or negative input throws. Example: 7 and 2
     * give 1 + 6 / 2 = 4.
     */
    private static long ceilDivide(long positiveNumerator, long positiveDenominator) {
        if (positiveNumerator <= 0L || positiveDenominator <= 0L) {
            throw new IllegalArgumentException("Facility ceil division requires positive values.");
        }
        return 1L + (positiveNumerator - 1L) / positiveDenominator;
    }

    public enum RaidEvent { CAPTURE_STARTED, CAPTURE_RESET, CAPTURE_COMPLETED, RAID_REPELLED, RECOVERY_COMPLETED }

    public enum DamageRejection {
        NONE, NOT_VULNERABLE, WINDOW_EXPIRED, WRONG_VILLAGE, AWAITING_REPAIR, ALREADY_DESTROYED
    }

    /**
     * A snapshot of who is at the facility: channeling players keyed by village, hostile villages
     * present, and whether an owner defender is there. Every channeling village is also added to
     * the present set, so it counts as present when looking for competitors.
     */
    public static final class CapturePresence {
        /**
         * A shared empty snapshot with no channelers, no hostiles and no defender.
         */
        private static final CapturePresence NONE = new CapturePresence(Collections.<String, UUID>emptyMap(),
                Collections.<String>emptySet(), false);
        private final Map<String, UUID> channelingPlayersByVillage;
        private final Set<String> presentHostileVillages;
        private final boolean ownerDefender;

        public CapturePresence(Map<String, UUID> channelingPlayersByVillage, Set<String> presentHostileVillages,
                               boolean ownerDefender) {
            if (channelingPlayersByVillage == null || presentHostileVillages == null) {
                throw new IllegalArgumentException("Facility capture presence collections are required.");
            }
            // The inputs are copied into insertion-ordered collections and wrapped unmodifiable,
            // so later changes to the caller's map or set do not reach this snapshot.
            LinkedHashMap<String, UUID> channelers = new LinkedHashMap<>();
            LinkedHashSet<String> present = new LinkedHashSet<>();
            for (String village : presentHostileVillages) {
                validateVillage(village);
                present.add(village);
            }
            for (Map.Entry<String, UUID> entry : channelingPlayersByVillage.entrySet()) {
                validateVillage(entry.getKey());
                if (entry.getValue() == null) {
                    throw new IllegalArgumentException("Facility capture channeler UUID is required.");
                }
                channelers.put(entry.getKey(), entry.getValue());
                present.add(entry.getKey());
            }
            this.channelingPlayersByVillage = Collections.unmodifiableMap(channelers);
            this.presentHostileVillages = Collections.unmodifiableSet(present);
            this.ownerDefender = ownerDefender;
        }

        public static CapturePresence none() {
            return NONE;
        }

        /**
         * A single-channeler snapshot. A null player id or an invalid village id throws from the
         * constructor.
         */
        public static CapturePresence channeling(String villageId, UUID playerId) {
            LinkedHashMap<String, UUID> channelers = new LinkedHashMap<>();
            channelers.put(villageId, playerId);
            return new CapturePresence(channelers, Collections.singleton(villageId), false);
        }

        public boolean hasOwnerDefender() {
            return ownerDefender;
        }

        public boolean isVillageChanneling(String villageId) {
            return channelingPlayersByVillage.containsKey(villageId);
        }

        public UUID getChannelingPlayer(String villageId) {
            return channelingPlayersByVillage.get(villageId);
        }

        /**
         * True when any present village differs from the given one. With a null argument, any
         * present village counts as competing.
         */
        public boolean hasCompetingVillage(String lockedVillageId) {
            for (String village : presentHostileVillages) {
                if (!village.equals(lockedVillageId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the only channeling village, or null when an owner defends, when zero or several
         * villages channel, or when another hostile village is present.
         */
        String soleUncontestedChannelingVillage() {
            if (ownerDefender || channelingPlayersByVillage.size() != 1) {
                return null;
            }
            String village = channelingPlayersByVillage.keySet().iterator().next();
            return hasCompetingVillage(village) ? null : village;
        }

        private static void validateVillage(String value) {
            // Village ids must be non-empty, at most 64 characters and free of leading or trailing
            // whitespace.
            if (value == null || value.isEmpty() || value.length() > 64 || !value.equals(value.trim())) {
                throw new IllegalArgumentException("Facility capture village id is invalid.");
            }
        }
    }

    /**
     * An immutable summary of one tick call, including the events raised in order.
     */
    public static final class RaidTickResult {
        private final long elapsedTicks;
        private final double healthBefore;
        private final double healthAfter;
        private final boolean clockRebased;
        private final List<RaidEvent> events;

        private RaidTickResult(long elapsedTicks, double healthBefore, double healthAfter,
                               boolean clockRebased, List<RaidEvent> events) {
            this.elapsedTicks = elapsedTicks;
            this.healthBefore = healthBefore;
            this.healthAfter = healthAfter;
            this.clockRebased = clockRebased;
            // The events are copied, so the engine's working list cannot change a returned result.
            this.events = events.isEmpty() ? Collections.<RaidEvent>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(events));
        }

        public long getElapsedTicks() {
            return elapsedTicks;
        }

        public double getHealthBefore() {
            return healthBefore;
        }

        public double getHealthAfter() {
            return healthAfter;
        }

        /**
         * Only health gained is reported; a drop in health yields 0.
         */
        public double getRepairedHealth() {
            return Math.max(0.0D, healthAfter - healthBefore);
        }

        public boolean isClockRebased() {
            return clockRebased;
        }

        public List<RaidEvent> getEvents() {
            return events;
        }

        public boolean hasEvent(RaidEvent event) {
            return events.contains(event);
        }
    }

    /**
     * The outcome of one damage attempt. A rejected attempt carries 0 applied damage and the
     * reason, while an accepted one carries the reason NONE.
     */
    public static final class DamageResult {
        private final boolean accepted;
        private final DamageRejection rejection;
        private final double appliedDamage;
        private final double remainingHealth;

        private DamageResult(boolean accepted, DamageRejection rejection, double appliedDamage, double remainingHealth) {
            this.accepted = accepted;
            this.rejection = rejection;
            this.appliedDamage = appliedDamage;
            this.remainingHealth = remainingHealth;
        }

        private static DamageResult accepted(double damage, double remainingHealth) {
            return new DamageResult(true, DamageRejection.NONE, damage, remainingHealth);
        }

        private static DamageResult rejected(DamageRejection reason, double remainingHealth) {
            return new DamageResult(false, reason, 0.0D, remainingHealth);
        }

        public boolean isAccepted() {
            return accepted;
        }

        public DamageRejection getRejection() {
            return rejection;
        }

        public double getAppliedDamage() {
            return appliedDamage;
        }

        public double getRemainingHealth() {
            return remainingHealth;
        }

        /**
         * True only for accepted damage that left the facility at zero or less; a rejection with
         * ALREADY_DESTROYED still reports false.
         */
        public boolean isDestroyed() {
            return accepted && remainingHealth <= 0.0D;
        }
    }

    /**
     * The outcome of resolveDestruction: tier change, stolen production and the loot contributions
     * to distribute.
     */
    public static final class DestructionResult {
        private final boolean applied;
        private final boolean replay;
        private final long raidGeneration;
        private final MiningFacilityTier sourceTier;
        private final MiningFacilityTier remainingTier;
        private final boolean removed;
        private final long stolenOutput;
        private final int stolenUncommittedFuel;
        private final UUID captureInitiator;
        private final MiningFacilityLootContributions contributions;

        private DestructionResult(boolean applied, boolean replay, long raidGeneration,
                                  MiningFacilityTier sourceTier, MiningFacilityTier remainingTier, boolean removed,
                                  long stolenOutput, int stolenUncommittedFuel, UUID captureInitiator,
                                  MiningFacilityLootContributions contributions) {
            this.applied = applied;
            this.replay = replay;
            this.raidGeneration = raidGeneration;
            this.sourceTier = sourceTier;
            this.remainingTier = remainingTier;
            this.removed = removed;
            this.stolenOutput = stolenOutput;
            this.stolenUncommittedFuel = stolenUncommittedFuel;
            this.captureInitiator = captureInitiator;
            this.contributions = contributions;
        }

        /**
         * Replays carry zero loot and empty contributions, so handling a replay the same way as an
         * applied result cannot pay out twice.
         */
        private static DestructionResult replay(long raidGeneration, MiningFacilityTier currentTier) {
            return new DestructionResult(false, true, raidGeneration, currentTier, currentTier, false,
                    0L, 0, null, new MiningFacilityLootContributions());
        }

        private static DestructionResult applied(long raidGeneration, MiningFacilityTier sourceTier,
                                                 MiningFacilityTier remainingTier, boolean removed, long stolenOutput,
                                                 int stolenUncommittedFuel, UUID captureInitiator,
                                                 MiningFacilityLootContributions contributions) {
            return new DestructionResult(true, false, raidGeneration, sourceTier, remainingTier, removed,
                    stolenOutput, stolenUncommittedFuel, captureInitiator, contributions);
        }

        public boolean isApplied() {
            return applied;
        }

        public boolean isReplay() {
            return replay;
        }

        public long getRaidGeneration() {
            return raidGeneration;
        }

        public MiningFacilityTier getSourceTier() {
            return sourceTier;
        }

        public MiningFacilityTier getRemainingTier() {
            return remainingTier;
        }

        public boolean isRemoved() {
            return removed;
        }

        public long getStolenOutput() {
            return stolenOutput;
        }

        public int getStolenUncommittedFuel() {
            return stolenUncommittedFuel;
        }

        /**
         * Picks a loot recipient from the snapshotted contributions, passing the eligibility
         * filter and the capture initiator, which is null on a replay.
         */
        public UUID selectLootRecipient(Predicate<UUID> eligibility) {
            return contributions.selectRecipient(eligibility, captureInitiator);
        }

        /**
         * Exposes the contribution totals captured at destruction time, keyed by player.
         */
        public Map<UUID, Double> getContributionSnapshot() {
            return contributions.snapshot();
        }
    }
}
