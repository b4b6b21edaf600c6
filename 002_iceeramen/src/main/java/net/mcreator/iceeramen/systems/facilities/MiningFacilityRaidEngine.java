/*
 * Runs a mining facility's raid lifecycle on a shared MiningFacilityDomainState. tick replays the
 * game time since the last processed tick through the IDLE, CAPTURING, VULNERABLE and RECOVERING
 * phases, using one CapturePresence snapshot for the whole span. applyDamage lowers health only
 * inside the vulnerable window and only for the capturing village. resolveDestruction then settles
 * a zero-health raid once per raid generation and leaves the facility awaiting repair. The repair
 * and scheduling methods bring it back to operational, guarded by the awaiting-repair generation
 * and, on the fallback path, a stored deadline. Each public entry validates the state first, and
 * each change bumps the revision and validates again.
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

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.config.StormsteelFacilityConfig;

/** Timed village-capture and authoritative extraction-facility destruction state machine. */
public final class MiningFacilityRaidEngine {
    /**
     * Passing -1 as the contested-capture limit turns the timeout off, so a contest can freeze a
     * capture for any length of time. Any other limit of zero or below is rejected by the
     * overload.
     */
    private static final long NO_CONTESTED_CAPTURE_TIMEOUT = -1L;

    /**
     * Has only static members, so it is never instantiated.
     */
    private MiningFacilityRaidEngine() {
    }

    /** NPC-managed facilities use the configured contested-capture limit, others the inactive-defender grace period. */
    public static RaidTickResult tick(MiningFacilityDomainState state, long currentGameTick,
            CapturePresence capturePresence) {
        requireState(state);
        long maximumContestedCaptureTicks;
        if (MiningFacilityOwnership.isNpcManaged(state))
            maximumContestedCaptureTicks = StormsteelFacilityConfig.getMaximumContestedCaptureTicks();
        else
            maximumContestedCaptureTicks = Math.max(1, FacilityDefenseConfig.inactiveDefenderGraceTicks());
        return tick(state, currentGameTick, capturePresence, maximumContestedCaptureTicks);
    }

    /**
     * Takes the contested-capture limit as an argument. Returns the ticks elapsed, the health
     * before and after, whether the clock was rebased, and the events in the order they happened.
     */
    static RaidTickResult tick(MiningFacilityDomainState state, long currentGameTick,
            CapturePresence capturePresence, long maximumContestedCaptureTicks) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (capturePresence == null)
            throw new IllegalArgumentException("Facility capture presence is required.");
        if (maximumContestedCaptureTicks != NO_CONTESTED_CAPTURE_TIMEOUT && maximumContestedCaptureTicks <= 0L)
            throw new IllegalArgumentException("Maximum contested capture ticks must be positive or disabled.");
        // Read once and passed to advanceCapture as countEveryContest, which picks the
        // contested-timeout rules.
        boolean npcManaged = MiningFacilityOwnership.isNpcManaged(state);
        MiningFacilityRaidState raid = state.getRaidState();
        long previousTick = raid.getLastProcessedGameTick();
        double healthBefore = state.getHealth();
        // A facility that is not operational only follows the clock: nothing is simulated and the
        // revision is not bumped. If time moved backwards, elapsed is clamped to zero and
        // clockRebased reports it.
        if (!state.isOperational()) {
            raid.setLastProcessedGameTick(currentGameTick);
            return new RaidTickResult(Math.max(0, currentGameTick - previousTick), healthBefore, healthBefore,
                    currentGameTick < previousTick, Collections.<RaidEvent>emptyList());
        }
        // Nothing has passed since the last call. Even lastProcessed is left as it was.
        if (currentGameTick == previousTick)
            return new RaidTickResult(0, healthBefore, healthBefore, false, Collections.<RaidEvent>emptyList());
        // The clock moved backwards, for example previous 5000 and current 100. The raid clock is
        // rebased to 100 with no simulation. The revision is bumped because the stored tick
        // changed.
        if (currentGameTick < previousTick) {
            raid.setLastProcessedGameTick(currentGameTick);
            state.incrementRevision();
            state.validate();
            return new RaidTickResult(0, healthBefore, healthBefore, true, Collections.<RaidEvent>emptyList());
        }
        // Fast path when the raid is idle and no village could start a capture. The span is
        // consumed without a revision bump. The protection window is not checked here because
        // nothing could start anyway.
        if (raid.getPhase() == MiningFacilityRaidPhase.IDLE
                && capturePresence.soleUncontestedChannelingVillage() == null) {
            raid.setLastProcessedGameTick(currentGameTick);
            return new RaidTickResult(currentGameTick - previousTick, healthBefore, healthBefore, false,
                    Collections.<RaidEvent>emptyList());
        }
        List<RaidEvent> events = new ArrayList<>();
        // cursor is the simulated time inside the span. productionPausedTicks adds up every
        // stretch spent in CAPTURING, VULNERABLE or RECOVERING.
        long cursor = previousTick;
        long productionPausedTicks = 0L;
        int transitionGuard = 0;
        long guardCursor = cursor;
        // One presence snapshot is taken to hold for the whole span from the last processed tick
        // to now. Each pass either moves cursor forward or changes phase, and the phase may change
        // several times in one call. The guard stops the loop after 12 passes at one cursor
        // position.
        while (cursor < currentGameTick) {
            // The guard counter restarts each time cursor moves, so only passes that change phase
            // without moving time count toward the bound of 12.
            if (cursor != guardCursor) {
                guardCursor = cursor;
                transitionGuard = 0;
            }
            if (++transitionGuard > 12)
                throw new IllegalStateException("Facility raid transition loop exceeded its safety bound.");
            switch (raid.getPhase()) {
                case IDLE:
                    // While protected, time jumps to the end of protection, or to now if
                    // protection outlasts the span, and no capture can start.
                    if (cursor < raid.getProtectionUntilGameTick()) {
                        cursor = Math.min(currentGameTick, raid.getProtectionUntilGameTick());
                        break;
                    }
                    // Uses the same snapshot as the fast path. Starting a capture changes the
                    // phase but does not move cursor, so the next pass runs CAPTURING from this
                    // same tick.
                    String candidate = capturePresence.soleUncontestedChannelingVillage();
                    if (candidate == null) {
                        cursor = currentGameTick;
                        break;
                    }
                    raid.setPhase(MiningFacilityRaidPhase.CAPTURING);
                    raid.setLockedCaptureVillage(candidate);
                    // The candidate came from the channelers map, so it always has a channeling
                    // player to record as the initiator.
                    raid.setCaptureInitiator(capturePresence.getChannelingPlayer(candidate));
                    raid.setCaptureProgressTicks(0L);
                    raid.setContestedCaptureTicks(0L);
                    events.add(RaidEvent.CAPTURE_STARTED);
                    break;
                case CAPTURING: {
                    // Capture time counts as paused production, up to the tick where
                    // advanceCapture stopped. That tick can fall before now when a capture
                    // completes or resets partway through the span.
                    long captureStart = cursor;
                    cursor = advanceCapture(raid, cursor, currentGameTick, capturePresence,
                            maximumContestedCaptureTicks, npcManaged, events);
                    productionPausedTicks = Math.addExact(productionPausedTicks, cursor - captureStart);
                    break;
                }
                case VULNERABLE:
                    // The window is still open, so the whole remaining span is paused and the
                    // phase stays VULNERABLE.
                    if (currentGameTick < raid.getPhaseEndsAtGameTick()) {
                        productionPausedTicks = Math.addExact(productionPausedTicks, currentGameTick - cursor);
                        cursor = currentGameTick;
                        break;
                    } else {
                        // Math.max keeps paused ticks from going negative when the window end
                        // already lies behind cursor.
                        long vulnerableEnd = Math.max(cursor, raid.getPhaseEndsAtGameTick());
                        productionPausedTicks = Math.addExact(productionPausedTicks, vulnerableEnd - cursor);
                        cursor = vulnerableEnd;
                    }
                    // The window ran out while still VULNERABLE, so no destruction was resolved
                    // and the raid counts as repelled. Recovery ends 2400 ticks after the window
                    // closed, and loot contributions are dropped.
                    raid.setPhase(MiningFacilityRaidPhase.RECOVERING);
                    raid.setPhaseEndsAtGameTick(Math.addExact(cursor, 2400L));
                    state.getLootContributions().clear();
                    events.add(RaidEvent.RAID_REPELLED);
                    break;
                case RECOVERING: {
                    long recoveryEnd = raid.getPhaseEndsAtGameTick();
                    long segmentEnd = Math.min(currentGameTick, recoveryEnd);
                    // Recovery pauses production up to the earlier of now and the recovery end.
                    // The clamp covers an end that cursor has already passed.
                    productionPausedTicks = Math.addExact(productionPausedTicks, Math.max(0L, segmentEnd - cursor));
                    long repairSegmentStart = cursor;
                    if (MiningFacilityOwnership.isNpcManaged(state)) {
                        // NPC facilities find the recovery start by counting back 2400 ticks from
                        // the end, which is the same offset set when a raid is repelled, and
                        // repair only after the configured delay. Example: end 10000 gives start
                        // 7600; with a delay of 600, repair is allowed from 8200.
                        long recoveryStartedAt = Math.max(0L, recoveryEnd - 2400L);
                        long repairEligibleAt = Math.addExact(recoveryStartedAt,
                                StormsteelFacilityConfig.getRepairDelayAfterAttackTicks());
                        repairSegmentStart = Math.max(repairSegmentStart, repairEligibleAt);
                    }
                    // Repair covers only the part of this segment after the eligible tick, and it
                    // stops at maximum health.
                    if (segmentEnd > repairSegmentStart && state.getHealth() < state.getMaximumHealth()) {
                        double repairPerTick;
                        // Enabled NPC rate: max health times percent/100 times (1 + tier level ×
                        // 0.08), divided by the interval. Example: max 1000, 5 percent, level 2
                        // and interval 100 give 1000 × 0.05 × 1.16 / 100 = 0.58 per tick. The
                        // other path gives 2 percent of max every 20 ticks, so max 1000 gives 1
                        // per tick.
                        if (MiningFacilityOwnership.isNpcManaged(state) && StormsteelFacilityConfig.isEnabled()) {
                            double tierBonus = 1.0 + state.getTier().getLevel() * 0.08;
                            double repairFraction = StormsteelFacilityConfig.getRepairPercentOfMaxHealthPerCycle()
                                    / 100.0;
                            repairPerTick = state.getMaximumHealth() * repairFraction * tierBonus
                                    / StormsteelFacilityConfig.getRepairIntervalTicks();
                        } else {
                            double natural = state.getMaximumHealth() * 0.02;
                            repairPerTick = natural / 20.0;
                        }
                        state.setHealth(Math.min(state.getMaximumHealth(),
                                state.getHealth() + (segmentEnd - repairSegmentStart) * repairPerTick));
                    }
                    // Math.max keeps cursor from moving backwards when the recovery end is already
                    // behind it.
                    cursor = Math.max(cursor, segmentEnd);
                    // Once recovery is finished the raid is reset, and the loop goes on with any
                    // span left under the phase that the reset leaves.
                    if (cursor >= recoveryEnd) {
                        raid.resetActiveRaid();
                        events.add(RaidEvent.RECOVERY_COMPLETED);
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("Unsupported facility raid phase: " + raid.getPhase() + '.');
            }
        }
        // The paused total is recorded once, after the whole span has been simulated.
        state.getProductionState().recordRaidPausedTicks(productionPausedTicks);
        raid.setLastProcessedGameTick(currentGameTick);
        state.incrementRevision();
        state.validate();
        // Elapsed always covers the full span, however the phases split it.
        return new RaidTickResult(currentGameTick - previousTick, healthBefore, state.getHealth(), false, events);
    }

    /**
     * Simulates capture from cursor with one presence snapshot. It returns now when the whole span
     * was used with the phase unchanged. It returns an earlier tick when the capture completed or
     * reset there, so the caller's loop can go on from that tick in the new phase.
     */
    private static long advanceCapture(MiningFacilityRaidState raid, long cursor, long currentGameTick,
            CapturePresence capturePresence, long maximumContestedCaptureTicks, boolean countEveryContest,
            List<RaidEvent> events) {
        String lockedVillage = raid.getLockedCaptureVillage();
        long elapsed = currentGameTick - cursor;
        boolean ownerDefenderBlocks = capturePresence.hasOwnerDefender();
        boolean competingVillageBlocks = capturePresence.hasCompetingVillage(lockedVillage);
        boolean lockedVillagePresent = capturePresence.isVillagePresent(lockedVillage);
        // The capture is contested when another hostile village is present. It is also contested
        // when an owner defender is present and either the facility is NPC-managed or the locked
        // village is present. On a player-owned facility, a defender with the locked village
        // absent does not contest, and control falls through to the channeling check.
        if (competingVillageBlocks
                || (ownerDefenderBlocks && (countEveryContest || lockedVillagePresent))) {
            // For a player-owned facility whose locked village is present, a contest only freezes
            // progress and clears the contested counter. Only NPC facilities, or an absent locked
            // village, run the timeout.
            boolean timeoutAdvances = countEveryContest || !lockedVillagePresent;
            if (!timeoutAdvances) {
                if (raid.getContestedCaptureTicks() != 0L)
                    raid.setContestedCaptureTicks(0L);
                return currentGameTick;
            } else if (maximumContestedCaptureTicks != NO_CONTESTED_CAPTURE_TIMEOUT) {
                // Example: limit 200, contested 150 and elapsed 80 give remaining 50. The raid
                // resets at cursor + 50 and the loop goes on from there. With elapsed 30 instead,
                // the counter becomes 180 and the span is used up.
                long remaining = maximumContestedCaptureTicks - raid.getContestedCaptureTicks();
                if (remaining <= elapsed) {
                    long resetAt = remaining <= 0L ? cursor : Math.addExact(cursor, remaining);
                    raid.resetActiveRaid();
                    events.add(RaidEvent.CAPTURE_RESET);
                    return resetAt;
                }
                raid.setContestedCaptureTicks(Math.addExact(raid.getContestedCaptureTicks(), elapsed));
            }
            return currentGameTick;
        }
        // An uncontested span clears the contested counter on player-owned facilities. NPC
        // facilities keep adding to it across uncontested gaps.
        if (!countEveryContest && raid.getContestedCaptureTicks() != 0L)
            raid.setContestedCaptureTicks(0L);
        if (capturePresence.isVillageChanneling(lockedVillage)) {
            // Progress climbs one per tick toward 300. Example: progress 250 and elapsed 80 give
            // needed 50. The capture lands at cursor + 50, and the loop runs the remaining 30
            // ticks as VULNERABLE.
            long needed = 300L - raid.getCaptureProgressTicks();
            if (elapsed < needed) {
                raid.setCaptureProgressTicks(raid.getCaptureProgressTicks() + elapsed);
                return currentGameTick;
            }
            long capturedAt = Math.addExact(cursor, needed);
            raid.setCaptureProgressTicks(300L);
            raid.setContestedCaptureTicks(0L);
            raid.setCapturingVillage(lockedVillage);
            raid.setLockedCaptureVillage(null);
            raid.setPhase(MiningFacilityRaidPhase.VULNERABLE);
            // The damage window lasts 1800 ticks from the capture tick, not from the start of the
            // span.
            raid.setPhaseEndsAtGameTick(Math.addExact(capturedAt, 1800L));
            // The new generation identifies this raid. resolveDestruction must be given it, and it
            // guards against settling the raid twice.
            raid.incrementRaidGeneration();
            events.add(RaidEvent.CAPTURE_COMPLETED);
            return capturedAt;
        }
        // Not channeling and no progress: the capture resets at once, at cursor.
        if (raid.getCaptureProgressTicks() == 0L) {
            raid.resetActiveRaid();
            events.add(RaidEvent.CAPTURE_RESET);
            return cursor;
        }
        // Progress falls by two per tick, so it needs ceil(progress / 2) ticks to reach zero.
        // Example: progress 7 needs 4 ticks. Elapsed 3 leaves 1. Elapsed 4 resets the capture at
        // cursor + 4.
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
     * Checks run in a fixed order, and the first that fails sets the rejection. Damage is capped
     * at the remaining health: health 30 and a request of 50 apply 30 and leave 0, so isDestroyed
     * is true. Reaching zero does not change the phase; resolveDestruction settles that.
     */
    public static DamageResult applyDamage(MiningFacilityDomainState state, String attackerVillageId,
            UUID responsiblePlayerId, double requestedDamage, long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (!Double.isFinite(requestedDamage) || requestedDamage <= 0.0D)
            throw new IllegalArgumentException("Facility damage must be finite and positive.");
        MiningFacilityRaidState raid = state.getRaidState();
        if (!state.isOperational())
            return DamageResult.rejected(DamageRejection.AWAITING_REPAIR, state.getHealth());
        if (raid.getPhase() != MiningFacilityRaidPhase.VULNERABLE)
            return DamageResult.rejected(DamageRejection.NOT_VULNERABLE, state.getHealth());
        // The window end is exclusive, matching tick, which treats a tick at or past the end as
        // repelled.
        if (currentGameTick >= raid.getPhaseEndsAtGameTick())
            return DamageResult.rejected(DamageRejection.WINDOW_EXPIRED, state.getHealth());
        if (attackerVillageId == null || !attackerVillageId.equals(raid.getCapturingVillage()))
            return DamageResult.rejected(DamageRejection.WRONG_VILLAGE, state.getHealth());
        if (state.getHealth() <= 0.0D)
            return DamageResult.rejected(DamageRejection.ALREADY_DESTROYED, 0.0D);
        double applied = Math.min(requestedDamage, state.getHealth());
        state.setHealth(state.getHealth() - applied);
        // Loot is credited only when a responsible player is known. The credit is the damage
        // actually applied, not the damage requested.
        if (responsiblePlayerId != null)
            state.getLootContributions().record(responsiblePlayerId, applied);
        state.incrementRevision();
        state.validate();
        return DamageResult.accepted(applied, state.getHealth());
    }

    /**
     * Takes the fallback repair policy from FacilityDefenseConfig.
     */
    public static DestructionResult resolveDestruction(MiningFacilityDomainState state,
            long expectedRaidGeneration, long currentGameTick) {
        return resolveDestruction(state, expectedRaidGeneration, currentGameTick,
                FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
                FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
    }

    /** Resolves one raid destruction exactly once. Replay is safe. */
    public static DestructionResult resolveDestruction(MiningFacilityDomainState state,
            long expectedRaidGeneration, long currentGameTick, boolean fallbackAutoRepairEnabled,
            long fallbackAutoRepairDelayTicks) {
        requireState(state);
        requireGameTick(currentGameTick);
        // A negative generation is rejected here, before the replay check can match it.
        if (expectedRaidGeneration < 0L)
            throw new IllegalArgumentException("Expected facility raid generation cannot be negative.");
        // A delay of zero is allowed only when fallback repair is disabled.
        if (fallbackAutoRepairDelayTicks < 0L
                || (fallbackAutoRepairEnabled && fallbackAutoRepairDelayTicks == 0L))
            throw new IllegalArgumentException("Facility fallback repair delay must be positive when enabled.");
        MiningFacilityRaidState raid = state.getRaidState();
        // Checked before the state checks, so calling again for a generation that is already
        // resolved returns a replay with no loot instead of throwing or applying it twice.
        if (raid.getLastResolvedRaidGeneration() == expectedRaidGeneration)
            return DestructionResult.replay(expectedRaidGeneration, state.getTier());
        // Otherwise the call must match the current VULNERABLE raid of that generation at zero
        // health; any other case throws.
        if (raid.getPhase() != MiningFacilityRaidPhase.VULNERABLE
                || raid.getRaidGeneration() != expectedRaidGeneration || state.getHealth() > 0.0D)
            throw new IllegalStateException("Facility destruction does not match an unresolved destroyed raid.");

        // Loot is read before the production and contribution state is cleared. Contributions are
        // copied so the result keeps them after the clear.
        MiningFacilityTier sourceTier = state.getTier();
        long stolenOutput = state.getProductionState().getStoredOutput();
        int stolenFuel = state.getProductionState().getUncommittedChakraOre();
        MiningFacilityLootContributions contributions = state.getLootContributions().copy();
        UUID captureInitiator = raid.getCaptureInitiator();
        state.getProductionState().clearForRaidDestruction(currentGameTick);
        // Recording the generation here is what turns later calls with it into replays.
        raid.setLastResolvedRaidGeneration(expectedRaidGeneration);
        state.getLootContributions().clear();
        // NPC-managed facilities take no destruction penalty.
        if (!MiningFacilityOwnership.isNpcManaged(state))
            state.getDefenseState().applyDestructionPenalty();
        MiningFacilityTier remainingTier = sourceTier;
        // The tier drops one step when a lower tier exists. The lowest tier stays where it is.
        if (sourceTier.hasPreviousTier()) {
            remainingTier = sourceTier.previousTier();
            state.setTier(remainingTier);
        }
        state.setHealth(0.0D);
        state.setLifecycleState(MiningFacilityLifecycleState.AWAITING_REPAIR);
        // NPC-managed facilities never get the timed fallback repair.
        boolean fallbackAutoRepairScheduled = fallbackAutoRepairEnabled && !MiningFacilityOwnership.isNpcManaged(state);
        state.setReconstructionEndsAtGameTick(fallbackAutoRepairScheduled
                ? positiveDeadline(currentGameTick, fallbackAutoRepairDelayTicks) : 0L);
        state.getDefenseRuntimeState().closeAttempt();
        raid.resetActiveRaid();
        // Protection runs exactly 12000 ticks from destruction. legacyFallbackRepairDeadline
        // relies on that offset to infer the destruction tick.
        raid.setProtectionUntilGameTick(Math.addExact(currentGameTick, 12000L));
        // The raid clock moves to the destruction tick, so the next tick does not simulate the
        // span already covered.
        raid.setLastProcessedGameTick(currentGameTick);
        state.incrementRevision();
        state.validate();
        return DestructionResult.applied(expectedRaidGeneration, sourceTier, remainingTier, false,
                fallbackAutoRepairScheduled, stolenOutput, stolenFuel, captureInitiator, contributions);
    }

    /**
     * Restores full health only if the facility is still awaiting repair for the expected
     * generation. Otherwise it returns false and changes nothing. The raid clock is set to now and
     * the production state is rebased to the same tick.
     */
    public static boolean repairToFullHealth(MiningFacilityDomainState state,
            long expectedAwaitingRepairGeneration, long currentGameTick) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (expectedAwaitingRepairGeneration < 0L)
            throw new IllegalArgumentException("Expected facility repair generation cannot be negative.");
        if (!state.isAwaitingRepair()
                || state.getAwaitingRepairGeneration() != expectedAwaitingRepairGeneration)
            return false;
        state.setHealth(state.getMaximumHealth());
        state.setLifecycleState(MiningFacilityLifecycleState.OPERATIONAL);
        state.setReconstructionEndsAtGameTick(0L);
        state.getRaidState().setLastProcessedGameTick(currentGameTick);
        state.getProductionState().rebaseProcessingClock(currentGameTick);
        state.incrementRevision();
        state.validate();
        return true;
    }

    public static boolean completeFallbackRepair(MiningFacilityDomainState state,
            long expectedAwaitingRepairGeneration, long expectedDeadlineGameTick, long currentGameTick,
            double restoredHealthFraction, long protectionTicks) {
        requireState(state);
        requireGameTick(currentGameTick);
        // The health fraction must lie in (0, 1] and the protection length must not be negative.
        if (expectedAwaitingRepairGeneration < 0L || expectedDeadlineGameTick <= 0L
                || !Double.isFinite(restoredHealthFraction) || restoredHealthFraction <= 0.0D
                || restoredHealthFraction > 1.0D || protectionTicks < 0L)
            throw new IllegalArgumentException("Facility fallback repair completion policy is invalid.");
        // Completes only the exact schedule the caller expects, and only once its deadline is
        // reached. A reschedule or an earlier repair makes the call return false.
        if (!state.hasFallbackAutoRepairScheduled()
                || state.getAwaitingRepairGeneration() != expectedAwaitingRepairGeneration
                || state.getReconstructionEndsAtGameTick() != expectedDeadlineGameTick
                || currentGameTick < expectedDeadlineGameTick)
            return false;
        MiningFacilityRaidState raid = state.getRaidState();
        // Example: max 1000 and fraction 0.5 restore 500 health.
        state.setHealth(state.getMaximumHealth() * restoredHealthFraction);
        state.setLifecycleState(MiningFacilityLifecycleState.OPERATIONAL);
        state.setReconstructionEndsAtGameTick(0L);
        // Protection can be lengthened here but never shortened. The saturating add avoids
        // overflow for very long protection.
        raid.setProtectionUntilGameTick(Math.max(raid.getProtectionUntilGameTick(),
                saturatedAdd(currentGameTick, protectionTicks)));
        raid.setLastProcessedGameTick(currentGameTick);
        state.getProductionState().rebaseProcessingClock(currentGameTick);
        state.incrementRevision();
        state.validate();
        return true;
    }

    /** Sets the fallback repair deadline once for a player-owned facility awaiting repair. */
    public static boolean scheduleFallbackRepair(MiningFacilityDomainState state,
            long expectedAwaitingRepairGeneration, long deadlineGameTick) {
        requireState(state);
        if (expectedAwaitingRepairGeneration < 0L || deadlineGameTick <= 0L)
            throw new IllegalArgumentException("Facility fallback repair schedule identity is invalid.");
        // Returns false instead of overwriting a deadline that is already stored, so a facility
        // can be scheduled only once per repair.
        if (!state.isAwaitingRepair() || MiningFacilityOwnership.isNpcManaged(state)
                || state.getAwaitingRepairGeneration() != expectedAwaitingRepairGeneration
                || state.getReconstructionEndsAtGameTick() != 0L)
            return false;
        state.setReconstructionEndsAtGameTick(deadlineGameTick);
        state.incrementRevision();
        state.validate();
        return true;
    }

    /** Schedules a fallback repair for a player-owned facility awaiting repair that has none scheduled yet. */
    static boolean scheduleReceiptlessLegacyFallbackRepair(MiningFacilityDomainState state,
            long currentGameTick, long delayTicks) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (delayTicks <= 0L)
            throw new IllegalArgumentException("Facility receiptless fallback repair delay must be positive.");
        // Mirrors the guards in scheduleFallbackRepair, and stops early when a fallback repair is
        // already scheduled.
        if (!state.isAwaitingRepair() || MiningFacilityOwnership.isNpcManaged(state)
                || state.hasFallbackAutoRepairScheduled())
            return false;
        // Uses the facility's current awaiting-repair generation, so the inner identity check
        // always passes.
        return scheduleFallbackRepair(state, state.getAwaitingRepairGeneration(),
                legacyFallbackRepairDeadline(state, currentGameTick, delayTicks));
    }

    /** Infers the destruction tick from the post-destruction protection window when possible. */
    static long legacyFallbackRepairDeadline(MiningFacilityDomainState state,
            long currentGameTick, long delayTicks) {
        requireState(state);
        requireGameTick(currentGameTick);
        if (delayTicks <= 0L)
            throw new IllegalArgumentException("Facility legacy fallback repair delay must be positive.");
        long lastProcessed = state.getRaidState().getLastProcessedGameTick();
        // The default base is the later of now and the last processed tick.
        long baseTick = Math.max(currentGameTick, lastProcessed);
        long protectionUntil = state.getRaidState().getProtectionUntilGameTick();
        // The destruction tick is inferred as protection end minus 12000, the offset
        // resolveDestruction sets. It is used only when neither it nor the last processed tick
        // lies after now. Example: protection end 20000, now 15000 and delay 6000 give an inferred
        // 8000 and a deadline of 14000, which is already due.
        if (protectionUntil >= 12000L) {
            long inferredDestructionTick = protectionUntil - 12000L;
            if (inferredDestructionTick <= currentGameTick && lastProcessed <= currentGameTick)
                baseTick = inferredDestructionTick;
        }
        return positiveDeadline(baseTick, delayTicks);
    }

    private static void requireState(MiningFacilityDomainState state) {
        if (state == null)
            throw new IllegalArgumentException("Mining facility state is required.");
        // Validating on entry means each operation starts from a state that passes its own checks.
        state.validate();
    }

    private static void requireGameTick(long value) {
        if (value < 0L)
            throw new IllegalArgumentException("Facility game tick cannot be negative.");
    }

    private static long ceilDivide(long positiveNumerator, long positiveDenominator) {
        if (positiveNumerator <= 0L || positiveDenominator <= 0L)
            throw new IllegalArgumentException("Facility ceil division requires positive values.");
        // Example: 7 / 2 gives 1 + 6 / 2 = 4. Both inputs must be positive, which avoids the
        // rounding trouble of (n + d - 1) / d near Long.MAX_VALUE.
        return 1L + ((positiveNumerator - 1L) / positiveDenominator);
    }

    private static long positiveDeadline(long currentGameTick, long delayTicks) {
        // The result is never 0, which stands for no reconstruction deadline.
        long deadline = saturatedAdd(currentGameTick, delayTicks);
        return deadline > 0L ? deadline : 1L;
    }

    private static long saturatedAdd(long left, long right) {
        // For a non-negative right it caps at Long.MAX_VALUE instead of wrapping. Example: left =
        // MAX - 5 and right 10 give MAX.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Events appear in a tick result in the order the loop produced them, and one call can hold
     * several.
     */
    public enum RaidEvent {
        CAPTURE_STARTED, CAPTURE_RESET, CAPTURE_COMPLETED, RAID_REPELLED, RECOVERY_COMPLETED
    }

    /**
     * NONE is used only by accepted damage results.
     */
    public enum DamageRejection {
        NONE, NOT_VULNERABLE, WINDOW_EXPIRED, WRONG_VILLAGE, AWAITING_REPAIR, ALREADY_DESTROYED
    }

    public static final class CapturePresence {
        /**
         * A shared empty snapshot: no channelers, no hostile villages and no owner defender.
         */
        private static final CapturePresence NONE = new CapturePresence(Collections.<String, UUID>emptyMap(),
                Collections.<String>emptySet(), false);
        /**
         * Each channeling village maps to its channeling player. The constructor also adds every
         * channeler to both village sets.
         */
        private final Map<String, UUID> channelingPlayersByVillage;
        /**
         * Holds hostile villages, attempt villages and channelers together. hasCompetingVillage
         * scans it.
         */
        private final Set<String> presentHostileVillages;
        /**
         * Holds attempt villages and channelers. isVillagePresent checks it.
         */
        private final Set<String> presentAttemptVillages;
        private final boolean ownerDefender;
        /**
         * Used only by soleUncontestedChannelingVillage. It lets a defender block new captures
         * separately from contesting running ones.
         */
        private final boolean ownerDefenderBlocksStart;

        /**
         * Uses the hostile set as the attempt set, and lets the owner defender also block starts.
         */
        public CapturePresence(Map<String, UUID> channelingPlayersByVillage,
                Set<String> presentHostileVillages, boolean ownerDefender) {
            this(channelingPlayersByVillage, presentHostileVillages, presentHostileVillages, ownerDefender,
                    ownerDefender);
        }

        public CapturePresence(Map<String, UUID> channelingPlayersByVillage,
                Set<String> presentHostileVillages, boolean ownerDefender,
                boolean ownerDefenderBlocksStart) {
            this(channelingPlayersByVillage, presentHostileVillages, presentHostileVillages, ownerDefender,
                    ownerDefenderBlocksStart);
        }

        /**
         * Checks every village id and copies each input into insertion-ordered collections that
         * are wrapped as unmodifiable. A null collection, a bad id or a null channeler UUID
         * throws.
         */
        public CapturePresence(Map<String, UUID> channelingPlayersByVillage,
                Set<String> presentHostileVillages, Set<String> presentAttemptVillages,
                boolean ownerDefender, boolean ownerDefenderBlocksStart) {
            if (channelingPlayersByVillage == null || presentHostileVillages == null
                    || presentAttemptVillages == null)
                throw new IllegalArgumentException("Facility capture presence collections are required.");
            LinkedHashMap<String, UUID> channelers = new LinkedHashMap<>();
            LinkedHashSet<String> present = new LinkedHashSet<>();
            LinkedHashSet<String> attemptPresent = new LinkedHashSet<>();
            for (String village : presentHostileVillages) {
                validateVillage(village);
                present.add(village);
            }
            for (String village : presentAttemptVillages) {
                validateVillage(village);
                attemptPresent.add(village);
                present.add(village);
            }
            for (Map.Entry<String, UUID> entry : channelingPlayersByVillage.entrySet()) {
                validateVillage(entry.getKey());
                if (entry.getValue() == null)
                    throw new IllegalArgumentException("Facility capture channeler UUID is required.");
                channelers.put(entry.getKey(), entry.getValue());
                present.add(entry.getKey());
                attemptPresent.add(entry.getKey());
            }
            this.channelingPlayersByVillage = Collections.unmodifiableMap(channelers);
            this.presentHostileVillages = Collections.unmodifiableSet(present);
            this.presentAttemptVillages = Collections.unmodifiableSet(attemptPresent);
            this.ownerDefender = ownerDefender;
            this.ownerDefenderBlocksStart = ownerDefenderBlocksStart;
        }

        public static CapturePresence none() {
            return NONE;
        }

        /**
         * A snapshot with one channeling village and no defender. A null or malformed village id
         * or a null player fails in the constructor.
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

        /** True when the village is among the present attempt villages, channelers included. */
        public boolean isVillagePresent(String villageId) {
            return villageId != null && presentAttemptVillages.contains(villageId);
        }

        public UUID getChannelingPlayer(String villageId) {
            return channelingPlayersByVillage.get(villageId);
        }

        /**
         * True when any present hostile village other than the locked one exists. With a null
         * locked id, any present village counts.
         */
        public boolean hasCompetingVillage(String lockedVillageId) {
            for (String village : presentHostileVillages) {
                if (!village.equals(lockedVillageId))
                    return true;
            }
            return false;
        }

        /**
         * A capture may start only with exactly one channeler, no start-blocking defender, and no
         * other hostile village present. The channeler itself is in the hostile set but is skipped
         * by the equality check.
         */
        String soleUncontestedChannelingVillage() {
            if (ownerDefenderBlocksStart || channelingPlayersByVillage.size() != 1)
                return null;
            String village = channelingPlayersByVillage.keySet().iterator().next();
            return hasCompetingVillage(village) ? null : village;
        }

        private static void validateVillage(String value) {
            // An id must be non-empty, at most 64 characters, and free of leading or trailing
            // whitespace.
            if (value == null || value.isEmpty() || value.length() > 64 || !value.equals(value.trim()))
                throw new IllegalArgumentException("Facility capture village id is invalid.");
        }
    }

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
            // The events are copied, so later changes to the caller's list do not reach the
            // result.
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

        public double getRepairedHealth() {
            // Clamped at zero, so a result with no health gain reports zero.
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

    public static final class DamageResult {
        private final boolean accepted;
        private final DamageRejection rejection;
        private final double appliedDamage;
        private final double remainingHealth;

        private DamageResult(boolean accepted, DamageRejection rejection, double appliedDamage,
                double remainingHealth) {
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

        public boolean isDestroyed() {
            // A rejected ALREADY_DESTROYED result reports zero health but is not counted as
            // destroyed, because it was not accepted.
            return accepted && remainingHealth <= 0.0D;
        }
    }

    public static final class DestructionResult {
        private final boolean applied;
        private final boolean replay;
        private final long raidGeneration;
        private final MiningFacilityTier sourceTier;
        private final MiningFacilityTier remainingTier;
        /**
         * resolveDestruction and replay both pass false here.
         */
        private final boolean removed;
        private final boolean fallbackAutoRepairScheduled;
        private final long stolenOutput;
        /**
         * The uncommitted chakra ore read from production state just before it was cleared.
         */
        private final int stolenUncommittedFuel;
        private final UUID captureInitiator;
        private final MiningFacilityLootContributions contributions;

        private DestructionResult(boolean applied, boolean replay, long raidGeneration,
                MiningFacilityTier sourceTier, MiningFacilityTier remainingTier, boolean removed,
                boolean fallbackAutoRepairScheduled, long stolenOutput, int stolenUncommittedFuel,
                UUID captureInitiator, MiningFacilityLootContributions contributions) {
            this.applied = applied;
            this.replay = replay;
            this.raidGeneration = raidGeneration;
            this.sourceTier = sourceTier;
            this.remainingTier = remainingTier;
            this.removed = removed;
            this.fallbackAutoRepairScheduled = fallbackAutoRepairScheduled;
            this.stolenOutput = stolenOutput;
            this.stolenUncommittedFuel = stolenUncommittedFuel;
            this.captureInitiator = captureInitiator;
            this.contributions = contributions;
        }

        private static DestructionResult replay(long raidGeneration, MiningFacilityTier currentTier) {
            // A replay carries no loot, no initiator and empty contributions, and it reports the
            // current tier as both source and remaining tier.
            return new DestructionResult(false, true, raidGeneration, currentTier, currentTier, false,
                    false, 0L, 0, null, new MiningFacilityLootContributions());
        }

        private static DestructionResult applied(long raidGeneration, MiningFacilityTier sourceTier,
                MiningFacilityTier remainingTier, boolean removed, boolean fallbackAutoRepairScheduled,
                long stolenOutput, int stolenUncommittedFuel, UUID captureInitiator,
                MiningFacilityLootContributions contributions) {
            return new DestructionResult(true, false, raidGeneration, sourceTier, remainingTier, removed,
                    fallbackAutoRepairScheduled, stolenOutput, stolenUncommittedFuel, captureInitiator,
                    contributions);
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

        public boolean isFallbackAutoRepairScheduled() {
            return fallbackAutoRepairScheduled;
        }

        public long getStolenOutput() {
            return stolenOutput;
        }

        public int getStolenUncommittedFuel() {
            return stolenUncommittedFuel;
        }

        public UUID selectLootRecipient(Predicate<UUID> eligibility) {
            // The eligibility test and the capture initiator both go to the contribution copy
            // taken at destruction.
            return contributions.selectRecipient(eligibility, captureInitiator);
        }

        public Map<UUID, Double> getContributionSnapshot() {
            // Reads the contribution copy taken at destruction, not the live facility state, which
            // is cleared by then.
            return contributions.snapshot();
        }
    }
}
