/*
 * Advances a pasture's raid state machine from its last processed tick to a given game tick,
 * applies damage during a vulnerable window, and turns a destroyed raid into tier loss, removal,
 * or scheduled automatic reconstruction. tick walks a cursor through IDLE, CAPTURING, VULNERABLE
 * and RECOVERING, with each case moving the cursor to the tick where its phase changes, so one
 * call can cross several transitions; ticks covered by raid phases are added to the production
 * state's paused count. applyDamage lowers health only for the capturing village inside the
 * window, and resolveDestruction must then be called with the raid generation set at capture
 * completion. CapturePresence is a per-call snapshot of who stands near the pasture, and the three
 * result classes report outcomes. All state lives in the PastureDomainState passed in, and
 * mutating paths bump its revision and re-validate it.
 */
package net.mcreator.iceeramen.systems.pasture;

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

/**
 * Deterministic state-transition engine for pasture capture, one-tier damage,
 * repair-window recovery, destruction, and automatic repair.
 *
 * <p>The engine catches up by explicit elapsed ticks instead of keeping
 * independent timers.
 */
public final class PastureRaidEngine {

	/**
	 * Static-only engine; never instantiated.
	 */
	private PastureRaidEngine() {
	}

	public static RaidTickResult tick(PastureDomainState state, long currentGameTick, CapturePresence presence) {
		// Clamps the configured grace to at least one tick so a zero or negative config value
		// still passes the positive-timeout check in the full overload.
		return tick(state, currentGameTick, presence,
				Math.max(1, FacilityDefenseConfig.inactiveDefenderGraceTicks()),
				FacilityDefenseConfig.fallbackAutoRepairHealthFraction(),
				FacilityDefenseConfig.fallbackAutoRepairProtectionTicks());
	}

	/**
	 * Overload with an explicit abandoned-capture timeout. The public method uses
	 * {@link FacilityDefenseConfig#inactiveDefenderGraceTicks()} through the three-argument form.
	 */
	static RaidTickResult tick(PastureDomainState state, long currentGameTick, CapturePresence presence,
							   long maximumAbandonedCaptureTicks) {
		return tick(state, currentGameTick, presence, maximumAbandonedCaptureTicks,
				FacilityDefenseConfig.fallbackAutoRepairHealthFraction(),
				FacilityDefenseConfig.fallbackAutoRepairProtectionTicks());
	}

	/**
	 * Advances one raid aggregate using an explicit fallback repair profile.
	 * A pending automatic repair completes on the first update at or after its due time.
	 */
	static RaidTickResult tick(PastureDomainState state, long currentGameTick, CapturePresence presence,
							   long maximumAbandonedCaptureTicks, double automaticRepairHealthFraction,
							   long automaticRepairProtectionTicks) {
		requireState(state);
		requireTick(currentGameTick);
		if (presence == null)
			throw new IllegalArgumentException("Pasture capture presence is required.");
		if (maximumAbandonedCaptureTicks <= 0L)
			throw new IllegalArgumentException("Pasture abandoned-capture timeout must be positive.");
		// The repair fraction must lie in (0, 1]; a zero protection window is allowed.
		if (!Double.isFinite(automaticRepairHealthFraction) || automaticRepairHealthFraction <= 0.0D
				|| automaticRepairHealthFraction > 1.0D || automaticRepairProtectionTicks < 0L)
			throw new IllegalArgumentException("Pasture fallback auto-repair tuning is invalid.");

		PastureRaidState raid = state.getRaidState();
		// previous is the tick already accounted for; healthBefore is kept so the result can
		// report repaired health.
		long previous = raid.getLastProcessedGameTick();
		double healthBefore = state.getHealth();
		List<RaidEvent> events = new ArrayList<>();

		// A resolved tier-one destruction is terminal; nothing advances.
		if (state.isResolvedTierOneDestruction())
			return new RaidTickResult(0L, healthBefore, healthBefore, false, events);

		// The clock went backwards, so the reconstruction deadline is shifted to keep the same
		// remaining wait. Example: deadline 1000, previous 800, current 100 gives remaining 200
		// and a new deadline of 300. No ticks elapse and the result is flagged as rebased.
		if (currentGameTick < previous) {
			if (state.isAutoReconstructing()) {
				long remaining = Math.max(0L, state.getAutomaticReconstructionUntilGameTick() - previous);
				state.rebaseAutomaticReconstructionDeadline(Math.addExact(currentGameTick, remaining));
			}
			raid.setLastProcessedGameTick(currentGameTick);
			state.incrementRevision();
			state.validate();
			return new RaidTickResult(0L, healthBefore, healthBefore, true, events);
		}

		// While automatic reconstruction is still waiting, the whole interval counts as paused
		// production and no raid phase advances. Example: previous 500, current 700, deadline 1000
		// records 200 paused ticks.
		long automaticRepairPausedTicks = 0L;
		if (state.isAutoReconstructing()) {
			long deadline = state.getAutomaticReconstructionUntilGameTick();
			if (currentGameTick < deadline) {
				automaticRepairPausedTicks = currentGameTick - previous;
				state.getProductionState().recordRaidPausedTicks(automaticRepairPausedTicks);
				raid.setLastProcessedGameTick(currentGameTick);
				if (currentGameTick != previous)
					state.incrementRevision();
				state.validate();
				return new RaidTickResult(currentGameTick - previous, healthBefore, state.getHealth(), false, events);
			}
			// The deadline has passed: reconstruction completes at this tick with protection
			// starting now, and every tick since previous counts as paused. Because the cursor is
			// then pushed to currentGameTick, the phase loop does not run in this call.
			long protectionUntil = Math.addExact(currentGameTick, automaticRepairProtectionTicks);
			automaticRepairPausedTicks = Math.max(0L, currentGameTick - previous);
			state.completeAutomaticReconstruction(automaticRepairHealthFraction, protectionUntil, currentGameTick);
			events.add(RaidEvent.RECONSTRUCTION_COMPLETED);
		}

		// With no elapsed time the state changes only if reconstruction just completed, so only
		// then is the revision bumped.
		if (currentGameTick == previous) {
			if (!events.isEmpty()) {
				state.incrementRevision();
				state.validate();
			}
			return new RaidTickResult(0L, healthBefore, state.getHealth(), false, events);
		}

		long cursor = previous;
		long pausedTicks = automaticRepairPausedTicks;
		if (automaticRepairPausedTicks > 0L)
			cursor = Math.addExact(cursor, automaticRepairPausedTicks);
		// Counts passes that do not move the cursor; it is reset whenever a pass advances, so the
		// exception fires only after 12 consecutive passes without progress, such as a phase
		// flip-flopping at one tick.
		int transitions = 0;
		while (cursor < currentGameTick) {
			if (++transitions > 12)
				throw new IllegalStateException("Pasture raid transition safety bound exceeded.");
			long passStart = cursor;
			switch (raid.getPhase()) {
			case IDLE -> {
				// Inside the protection window nothing can start; the cursor jumps to the window
				// end or to currentGameTick, whichever comes first.
				if (cursor < raid.getProtectionUntilGameTick()) {
					cursor = Math.min(currentGameTick, raid.getProtectionUntilGameTick());
					break;
				}
				// A capture starts only with exactly one channeling village, no owner defender and
				// no other hostile village; otherwise the rest of the interval is skipped, because
				// presence is treated as constant for the whole call.
				String candidate = presence.soleUncontestedChannelingVillage();
				if (candidate == null) {
					cursor = currentGameTick;
					break;
				}
				// The phase changes without moving the cursor, so the next pass runs CAPTURING
				// from the same tick.
				raid.setPhase(PastureRaidPhase.CAPTURING);
				raid.setLockedCaptureVillage(candidate);
				raid.setCaptureInitiator(presence.getChannelingPlayer(candidate));
				raid.setCaptureProgressTicks(0L);
				raid.setAbandonedCaptureTicks(0L);
				events.add(RaidEvent.CAPTURE_STARTED);
			}
			case CAPTURING -> {
				long captureStart = cursor;
				cursor = advanceCapture(raid, cursor, currentGameTick, presence, maximumAbandonedCaptureTicks, events);
				// Time spent capturing, up to the tick advanceCapture returns, pauses production.
				pausedTicks = Math.addExact(pausedTicks, cursor - captureStart);
			}
			case VULNERABLE -> {
				// The damage window is still open at the target tick, so the remaining interval is
				// paused and the raid stays vulnerable.
				if (currentGameTick < raid.getPhaseEndsAtGameTick()) {
					pausedTicks = Math.addExact(pausedTicks, currentGameTick - cursor);
					cursor = currentGameTick;
					break;
				}
				// The window ended without a resolved destruction, so the raid is repelled:
				// recovery lasts 2400 ticks from the window end and damage contributions are
				// discarded. The max guards against an end tick already behind the cursor.
				long vulnerableEnd = Math.max(cursor, raid.getPhaseEndsAtGameTick());
				pausedTicks = Math.addExact(pausedTicks, vulnerableEnd - cursor);
				cursor = vulnerableEnd;
				raid.setPhase(PastureRaidPhase.RECOVERING);
				raid.setPhaseEndsAtGameTick(Math.addExact(cursor, 2400L));
				state.getLootContributions().clear();
				events.add(RaidEvent.RAID_REPELLED);
			}
			case RECOVERING -> {
				long recoveryEnd = raid.getPhaseEndsAtGameTick();
				long segmentEnd = Math.min(currentGameTick, recoveryEnd);
				pausedTicks = Math.addExact(pausedTicks, Math.max(0L, segmentEnd - cursor));
				// Repairs 2% of maximum health per 20 ticks. Example: maximum 500 gives 0.5 per
				// tick, so 1000 ticks of recovery would add 500, capped at maximum.
				if (segmentEnd > cursor && state.getHealth() < state.getMaximumHealth()) {
					double repairPerTick = state.getMaximumHealth() * 0.02D / 20.0D;
					state.setHealth(Math.min(state.getMaximumHealth(), state.getHealth() + (segmentEnd - cursor) * repairPerTick));
				}
				cursor = Math.max(cursor, segmentEnd);
				// Only when the recovery end is actually reached does the raid end; a partial
				// segment leaves it RECOVERING for the next call.
				if (cursor >= recoveryEnd) {
					raid.resetActiveRaid();
					events.add(RaidEvent.RECOVERY_COMPLETED);
				}
			}
			default -> throw new IllegalStateException("Unsupported pasture raid phase.");
			}
			if (cursor > passStart)
				transitions = 0;
		}
		// Paused ticks are recorded once for the whole interval, after all phase passes.
		state.getProductionState().recordRaidPausedTicks(pausedTicks);
		raid.setLastProcessedGameTick(currentGameTick);
		state.incrementRevision();
		state.validate();
		return new RaidTickResult(currentGameTick - previous, healthBefore, state.getHealth(), false, events);
	}

	/**
	 * Returns the tick up to which capture was handled; this is earlier than current when the
	 * phase changes mid-interval, so the caller's loop continues from that tick.
	 */
	private static long advanceCapture(PastureRaidState raid, long cursor, long current,
									   CapturePresence presence, long maximumAbandonedCaptureTicks,
									   List<RaidEvent> events) {
		String locked = raid.getLockedCaptureVillage();
		long elapsed = current - cursor;
		boolean ownerDefenderBlocks = presence.hasOwnerDefender();
		boolean competingVillageBlocks = presence.hasCompetingVillage(locked);
		boolean lockedVillagePresent = presence.isVillagePresent(locked);

		// A competing village, or the owner defender while the locked village is present,
		// pauses capture. The abandonment timer runs only while the locked village is absent.
		if (competingVillageBlocks || (ownerDefenderBlocks && lockedVillagePresent)) {
			// The locked village is present but blocked: progress is frozen and the abandonment
			// count is cleared.
			if (lockedVillagePresent) {
				if (raid.getAbandonedCaptureTicks() != 0L)
					raid.setAbandonedCaptureTicks(0L);
				return current;
			}
			// The locked village is absent: abandonment accumulates until the timeout. Example:
			// timeout 200, accumulated 150, elapsed 100 gives remaining 50, so the capture resets
			// at cursor + 50.
			long remaining = maximumAbandonedCaptureTicks - raid.getAbandonedCaptureTicks();
			if (remaining <= elapsed) {
				long resetAt = remaining <= 0L ? cursor : Math.addExact(cursor, remaining);
				raid.resetActiveRaid();
				events.add(RaidEvent.CAPTURE_RESET);
				return resetAt;
			}
			raid.setAbandonedCaptureTicks(Math.addExact(raid.getAbandonedCaptureTicks(), elapsed));
			return current;
		}
		// Nothing blocks, so any earlier abandonment no longer counts.
		if (raid.getAbandonedCaptureTicks() != 0L)
			raid.setAbandonedCaptureTicks(0L);

		if (presence.isVillageChanneling(locked)) {
			// A capture needs 300 channeled ticks. Example: progress 250 and elapsed 100 gives
			// needed 50, so capture completes at cursor + 50 and the vulnerable window ends 1800
			// ticks later.
			long needed = 300L - raid.getCaptureProgressTicks();
			if (elapsed < needed) {
				raid.setCaptureProgressTicks(raid.getCaptureProgressTicks() + elapsed);
				return current;
			}
			long capturedAt = Math.addExact(cursor, needed);
			raid.setCaptureProgressTicks(300L);
			raid.setAbandonedCaptureTicks(0L);
			raid.setCapturingVillage(locked);
			raid.setLockedCaptureVillage(null);
			raid.setPhase(PastureRaidPhase.VULNERABLE);
			raid.setPhaseEndsAtGameTick(Math.addExact(capturedAt, 1800L));
			// The new raid generation is the value resolveDestruction must later be given for this
			// raid.
			raid.incrementRaidGeneration();
			events.add(RaidEvent.CAPTURE_COMPLETED);
			return capturedAt;
		}

		// Without a channeler, progress drains two ticks per elapsed tick until the attempt resets.
		if (raid.getCaptureProgressTicks() == 0L) {
			raid.resetActiveRaid();
			events.add(RaidEvent.CAPTURE_RESET);
			return cursor;
		}
		// Example: progress 7 drains to zero in ceil(7 / 2) = 4 ticks; with elapsed 3 the progress
		// becomes 7 - 6 = 1.
		long ticksToZero = ceilDivide(raid.getCaptureProgressTicks(), 2L);
		if (elapsed < ticksToZero) {
			raid.setCaptureProgressTicks(Math.max(0L, raid.getCaptureProgressTicks() - elapsed * 2L));
			return current;
		}
		long resetAt = Math.addExact(cursor, ticksToZero);
		raid.resetActiveRaid();
		events.add(RaidEvent.CAPTURE_RESET);
		return resetAt;
	}

	/**
	 * Checks run in a fixed order, so the first failing condition names the rejection. Health
	 * reaching zero does not change the phase; the caller must follow up with resolveDestruction.
	 */
	public static DamageResult applyDamage(PastureDomainState state, String attackerVillageId,
										   UUID responsiblePlayerId, double requestedDamage,
										   long currentGameTick) {
		requireState(state);
		requireTick(currentGameTick);
		if (!Double.isFinite(requestedDamage) || requestedDamage <= 0.0D)
			throw new IllegalArgumentException("Pasture damage must be finite and positive.");
		PastureRaidState raid = state.getRaidState();
		if (raid.getPhase() != PastureRaidPhase.VULNERABLE)
			return DamageResult.rejected(DamageRejection.NOT_VULNERABLE, state.getHealth());
		// The window end is exclusive, and this check uses the given tick even if tick has not yet
		// moved the phase on.
		if (currentGameTick >= raid.getPhaseEndsAtGameTick())
			return DamageResult.rejected(DamageRejection.WINDOW_EXPIRED, state.getHealth());
		if (attackerVillageId == null || !attackerVillageId.equals(raid.getCapturingVillage()))
			return DamageResult.rejected(DamageRejection.WRONG_VILLAGE, state.getHealth());
		if (state.getHealth() <= 0.0D)
			return DamageResult.rejected(DamageRejection.ALREADY_DESTROYED, 0.0D);

		// Damage is capped at remaining health, so contributions never exceed the health actually
		// removed.
		double applied = Math.min(requestedDamage, state.getHealth());
		state.setHealth(state.getHealth() - applied);
		if (responsiblePlayerId != null)
			state.getLootContributions().record(responsiblePlayerId, applied);
		state.incrementRevision();
		state.validate();
		return DamageResult.accepted(applied, state.getHealth());
	}

	/**
	 * Whether automatic repair is scheduled comes from the config here; the next overload always
	 * schedules it.
	 */
	public static DestructionResult resolveDestruction(PastureDomainState state, long expectedRaidGeneration,
												       long currentGameTick) {
		return resolveDestruction(state, expectedRaidGeneration, currentGameTick,
				FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
				FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
	}

	public static DestructionResult resolveDestruction(PastureDomainState state, long expectedRaidGeneration,
												       long currentGameTick, long automaticRepairDelayTicks) {
		return resolveDestruction(state, expectedRaidGeneration, currentGameTick, true, automaticRepairDelayTicks);
	}

	/**
	 * The main resolver; the scheduling flag picks between automatic repair and the tier-drop or
	 * removal outcomes.
	 */
	static DestructionResult resolveDestruction(PastureDomainState state, long expectedRaidGeneration,
											    long currentGameTick, boolean scheduleAutomaticRepair,
											    long automaticRepairDelayTicks) {
		requireState(state);
		requireTick(currentGameTick);
		if (expectedRaidGeneration < 0L)
			throw new IllegalArgumentException("Pasture raid generation cannot be negative.");
		if (automaticRepairDelayTicks <= 0L)
			throw new IllegalArgumentException("Pasture fallback auto-repair delay must be positive.");
		PastureRaidState raid = state.getRaidState();
		// Idempotent by generation: a repeat call for an already resolved raid changes nothing and
		// returns a replay with the current tier, zero loot and empty contributions.
		if (raid.getLastResolvedRaidGeneration() == expectedRaidGeneration)
			return DestructionResult.replay(expectedRaidGeneration, state.getTier(), state.isAutoReconstructing());
		// Only a vulnerable raid of the expected generation with health at or below zero can be
		// resolved.
		if (raid.getPhase() != PastureRaidPhase.VULNERABLE
				|| raid.getRaidGeneration() != expectedRaidGeneration
				|| state.getHealth() > 0.0D)
			throw new IllegalStateException("Pasture destruction does not match an unresolved destroyed raid.");

		PastureTier source = state.getTier();
		PastureProductionState production = state.getProductionState();
		// Stocks, initiator and contributions are captured before the clears below, so the result
		// still carries the loot.
		long leather = production.getStoredLeather();
		long wool = production.getStoredWool();
		int wheat = production.getUncommittedWheat();
		UUID initiator = raid.getCaptureInitiator();
		String capturingVillage = raid.getCapturingVillage();
		PastureLootContributions contributions = state.getLootContributions().copy();

		production.clearForRaid();
		// The production clock is moved to the destruction tick, so later production catch-up
		// starts from here.
		production.setLastProcessedGameTick(currentGameTick);
		raid.setLastResolvedRaidGeneration(expectedRaidGeneration);
		state.getLootContributions().clear();
		state.getDefenseState().applyDestructionPenalty();
		boolean automaticRepairScheduled = scheduleAutomaticRepair;
		// Three outcomes: with automatic repair the pasture drops a tier if it can and waits at
		// zero health for the reconstruction deadline; a lowest tier without repair is removed;
		// otherwise it drops a tier at full health, recovers for 2400 ticks and is protected for
		// 12000. Example: destruction at tick 5000 gives recovery until 7400 and protection until
		// 17000.
		boolean removed = !source.hasPreviousTier() && !automaticRepairScheduled;
		PastureTier remaining = source.hasPreviousTier() ? source.previousTier() : source;
		if (automaticRepairScheduled) {
			if (remaining != source)
				state.setTier(remaining);
			raid.resetActiveRaid();
			state.setHealth(0.0D);
			state.beginAutomaticReconstruction(Math.addExact(currentGameTick, automaticRepairDelayTicks));
		} else if (removed) {
			raid.resetActiveRaid();
			state.setHealth(0.0D);
		} else {
			state.setTier(remaining);
			state.setHealth(PastureBalance.stats(remaining).getMaximumHealth());
			raid.setPhase(PastureRaidPhase.RECOVERING);
			raid.setPhaseEndsAtGameTick(Math.addExact(currentGameTick, 2400L));
			raid.setProtectionUntilGameTick(Math.addExact(currentGameTick, 12000L));
		}
		state.getDefenseRuntimeState().closeAttempt();
		// The raid clock is set to the destruction tick so the next tick call does not reprocess
		// the raid interval.
		raid.setLastProcessedGameTick(currentGameTick);
		state.incrementRevision();
		state.validate();
		return DestructionResult.applied(expectedRaidGeneration, source, remaining, removed,
				automaticRepairScheduled, leather, wool, wheat, capturingVillage, initiator, contributions);
	}

	/**
	 * Validates incoming state before any step, so a change never starts from a broken aggregate.
	 */
	private static void requireState(PastureDomainState state) {
		if (state == null)
			throw new IllegalArgumentException("Pasture state is required.");
		state.validate();
	}

	private static void requireTick(long tick) {
		if (tick < 0L)
			throw new IllegalArgumentException("Pasture tick cannot be negative.");
	}

	/**
	 * Computes 1 + (n - 1) / d instead of (n + d - 1) / d, which avoids overflow near
	 * Long.MAX_VALUE. Example: 7 and 2 give 1 + 3 = 4.
	 */
	private static long ceilDivide(long numerator, long denominator) {
		if (numerator <= 0L || denominator <= 0L)
			throw new IllegalArgumentException("Pasture division requires positive values.");
		return 1L + (numerator - 1L) / denominator;
	}

	public enum RaidEvent {
		CAPTURE_STARTED,
		CAPTURE_RESET,
		CAPTURE_COMPLETED,
		RAID_REPELLED,
		RECOVERY_COMPLETED,
		RECONSTRUCTION_COMPLETED
	}

	public enum DamageRejection {
		NONE,
		NOT_VULNERABLE,
		WINDOW_EXPIRED,
		WRONG_VILLAGE,
		ALREADY_DESTROYED
	}

	/**
	 * Immutable presence snapshot; the constructor folds channeling villages into the attempt and
	 * hostile sets, and attempt villages into the hostile set.
	 */
	public static final class CapturePresence {

		/**
		 * Shared empty instance with no channelers, no hostile villages and no owner defender.
		 */
		private static final CapturePresence NONE = new CapturePresence(Collections.emptyMap(),
				Collections.emptySet(), false);

		private final Map<String, UUID> channelers;
		private final Set<String> hostileVillages;
		private final Set<String> presentAttemptVillages;
		private final boolean ownerDefender;

		public CapturePresence(Map<String, UUID> channelers, Set<String> hostileVillages, boolean ownerDefender) {
			// Without a separate attempt set, every hostile village also counts as present for
			// abandonment checks.
			this(channelers, hostileVillages, hostileVillages, ownerDefender);
		}

		/**
		 * Attempt villages and channeling villages are also counted as hostile presence;
		 * channeling villages are also counted as present attempt villages.
		 */
		public CapturePresence(Map<String, UUID> channelers, Set<String> hostileVillages,
							   Set<String> presentAttemptVillages, boolean ownerDefender) {
			// Every village id is validated and each channeler must name a player; insertion order
			// is kept for iteration.
			if (channelers == null || hostileVillages == null || presentAttemptVillages == null)
				throw new IllegalArgumentException("Pasture capture presence is required.");
			LinkedHashMap<String, UUID> players = new LinkedHashMap<>();
			LinkedHashSet<String> villages = new LinkedHashSet<>();
			LinkedHashSet<String> attemptVillages = new LinkedHashSet<>();
			for (String village : hostileVillages) {
				validateVillage(village);
				villages.add(village);
			}
			for (String village : presentAttemptVillages) {
				validateVillage(village);
				attemptVillages.add(village);
				// An attempt village is also hostile presence.
				villages.add(village);
			}
			for (Map.Entry<String, UUID> entry : channelers.entrySet()) {
				validateVillage(entry.getKey());
				if (entry.getValue() == null) {
					throw new IllegalArgumentException("Pasture capture channeler is required.");
				}
				players.put(entry.getKey(), entry.getValue());
				villages.add(entry.getKey());
				attemptVillages.add(entry.getKey());
			}
			this.channelers = Collections.unmodifiableMap(players);
			this.hostileVillages = Collections.unmodifiableSet(villages);
			this.presentAttemptVillages = Collections.unmodifiableSet(attemptVillages);
			this.ownerDefender = ownerDefender;
		}

		public static CapturePresence none() {
			return NONE;
		}

		/**
		 * A single channeling village that is its own only hostile presence, so it qualifies to
		 * start a capture; a null player throws.
		 */
		public static CapturePresence channeling(String village, UUID player) {
			LinkedHashMap<String, UUID> map = new LinkedHashMap<>();
			map.put(village, player);
			return new CapturePresence(map, Collections.singleton(village), false);
		}

		public boolean hasOwnerDefender() {
			return ownerDefender;
		}

		public boolean isVillageChanneling(String village) {
			return channelers.containsKey(village);
		}

		/**
		 * Null-safe, so a raid with no locked village counts as absent.
		 */
		public boolean isVillagePresent(String village) {
			return village != null && presentAttemptVillages.contains(village);
		}

		public UUID getChannelingPlayer(String village) {
			return channelers.get(village);
		}

		/**
		 * True when any hostile village other than the given one is present; with a null argument
		 * any hostile village counts.
		 */
		public boolean hasCompetingVillage(String locked) {
			for (String village : hostileVillages) {
				if (!village.equals(locked))
					return true;
			}
			return false;
		}

		/**
		 * Used by tick in IDLE to choose the capture candidate; returns null when the owner
		 * defends, when the channeler count is not exactly one, or when another village is
		 * present.
		 */
		String soleUncontestedChannelingVillage() {
			if (ownerDefender || channelers.size() != 1)
				return null;
			String village = channelers.keySet().iterator().next();
			return hasCompetingVillage(village) ? null : village;
		}

		/**
		 * Ids must be non-empty, at most 64 characters and free of leading or trailing whitespace.
		 */
		private static void validateVillage(String value) {
			if (value == null || value.isEmpty() || value.length() > 64 || !value.equals(value.trim())) {
				throw new IllegalArgumentException("Pasture capture village id is invalid.");
			}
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
			// Events are copied into an unmodifiable list, so the engine's working list cannot
			// change the result afterwards.
			this.events = Collections.unmodifiableList(new ArrayList<>(events));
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
		 * Clamped at zero, so lost health never reads as negative repair.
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

	public static final class DamageResult {

		private final boolean accepted;
		private final DamageRejection rejection;
		private final double appliedDamage;
		private final double remainingHealth;

		private DamageResult(boolean accepted, DamageRejection rejection,
							 double appliedDamage, double remainingHealth) {
			this.accepted = accepted;
			this.rejection = rejection;
			this.appliedDamage = appliedDamage;
			this.remainingHealth = remainingHealth;
		}

		private static DamageResult accepted(double amount, double health) {
			return new DamageResult(true, DamageRejection.NONE, amount, health);
		}

		private static DamageResult rejected(DamageRejection reason, double health) {
			return new DamageResult(false, reason, 0.0D, health);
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
		 * Only an accepted hit that leaves health at or below zero signals destruction; rejected
		 * calls never do.
		 */
		public boolean isDestroyed() {
			return accepted && remainingHealth <= 0.0D;
		}
	}

	/**
	 * Either an applied destruction with loot, tiers and contributions, or a replay that only
	 * echoes the generation and current tier.
	 */
	public static final class DestructionResult {

		private final boolean applied;
		private final boolean replay;
		private final long raidGeneration;
		private final PastureTier sourceTier;
		private final PastureTier remainingTier;
		private final boolean removed;
		private final boolean automaticReconstructionScheduled;
		private final long stolenLeather;
		private final long stolenWool;
		private final int stolenWheat;
		private final String capturingVillage;
		private final UUID captureInitiator;
		private final PastureLootContributions contributions;

		private DestructionResult(boolean applied, boolean replay, long generation,
								  PastureTier source, PastureTier remaining, boolean removed,
								  boolean automaticReconstructionScheduled, long leather,
								  long wool, int wheat,
								  String capturingVillage, UUID initiator,
								  PastureLootContributions contributions) {
			this.applied = applied;
			this.replay = replay;
			this.raidGeneration = generation;
			this.sourceTier = source;
			this.remainingTier = remaining;
			this.removed = removed;
			this.automaticReconstructionScheduled = automaticReconstructionScheduled;
			this.stolenLeather = leather;
			this.stolenWool = wool;
			this.stolenWheat = wheat;
			this.capturingVillage = capturingVillage;
			this.captureInitiator = initiator;
			this.contributions = contributions;
		}

		private static DestructionResult replay(long generation, PastureTier tier, boolean reconstructing) {
			return new DestructionResult(false, true, generation, tier, tier, false, reconstructing, 0L, 0L, 0,
					null, null,
					new PastureLootContributions());
		}

		private static DestructionResult applied(long generation, PastureTier source, PastureTier remaining,
												 boolean removed, boolean reconstructing, long leather, long wool, int wheat,
												 String capturingVillage, UUID initiator,
												 PastureLootContributions contributions) {
			return new DestructionResult(true, false, generation, source, remaining, removed,
					reconstructing, leather, wool, wheat, capturingVillage, initiator, contributions);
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

		public PastureTier getSourceTier() {
			return sourceTier;
		}

		public PastureTier getRemainingTier() {
			return remainingTier;
		}

		public boolean isRemoved() {
			return removed;
		}

		public boolean isAutomaticReconstructionScheduled() {
			return automaticReconstructionScheduled;
		}

		public long getStolenLeather() {
			return stolenLeather;
		}

		public long getStolenWool() {
			return stolenWool;
		}

		public int getStolenUncommittedWheat() {
			return stolenWheat;
		}

		public int getStolenUncommittedFuel() {
			return stolenWheat;
		}

		public String getCapturingVillage() {
			return capturingVillage;
		}

		/**
		 * Hands the eligibility test and the capture initiator to the contribution record's
		 * selector; replays have no initiator.
		 */
		public UUID selectLootRecipient(Predicate<UUID> eligibility) {
			return contributions.selectRecipient(eligibility, captureInitiator);
		}

		public Map<UUID, Double> getContributionSnapshot() {
			return contributions.snapshot();
		}
	}
}
