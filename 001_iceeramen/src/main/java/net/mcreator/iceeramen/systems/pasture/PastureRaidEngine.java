/*
 * Runs a pasture's raid lifecycle as a phase machine over game ticks: idle, capturing, vulnerable,
 * recovering. tick walks a cursor from the last processed tick up to the current one, letting each
 * phase use up part of that span and hand over to the next, while it counts the non-idle ticks
 * that pause production. applyDamage lets only the capturing village hurt the pasture, and only
 * during the vulnerable window, and it records each player's damage for loot. resolveDestruction
 * needs health at zero; it takes the stored goods and drops the pasture one tier or removes it. A
 * raid generation number lets a repeated call replay instead of applying twice.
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

public final class PastureRaidEngine {
	/**
	 * Events are appended in the order they happen during a single tick call, so one result can
	 * hold several of them.
	 */
	public enum RaidEvent {CAPTURE_STARTED, CAPTURE_RESET, CAPTURE_COMPLETED, RAID_REPELLED, RECOVERY_COMPLETED}
	/**
	 * applyDamage tests these reasons in the order listed after NONE; NONE marks an accepted hit.
	 */
	public enum DamageRejection {NONE, NOT_VULNERABLE, WINDOW_EXPIRED, WRONG_VILLAGE, ALREADY_DESTROYED}

	/**
	 * Snapshot of who is around the pasture for one tick: the channeling player for each village,
	 * every hostile village present, and whether an owner is defending.
	 */
	public static final class CapturePresence {
		private static final CapturePresence NONE = new CapturePresence(Collections.emptyMap(), Collections.emptySet(), false);
		private final Map<String, UUID> channelers; private final Set<String> hostileVillages; private final boolean ownerDefender;
		public CapturePresence(Map<String, UUID> channelers, Set<String> hostileVillages, boolean ownerDefender) {
			// Both inputs are copied into insertion-ordered collections. Every channeling village
			// is also added to the hostile set, so a channeler always counts as present. A village
			// id must be non-empty, at most 64 characters long, and free of leading or trailing
			// whitespace.
			if (channelers == null || hostileVillages == null) throw new IllegalArgumentException("Pasture capture presence is required.");
			Map<String, UUID> players = new LinkedHashMap<>(); Set<String> villages = new LinkedHashSet<>();
			for (String village : hostileVillages) { validateVillage(village); villages.add(village); }
			for (Map.Entry<String, UUID> entry : channelers.entrySet()) { validateVillage(entry.getKey()); if (entry.getValue() == null) throw new IllegalArgumentException("Pasture capture channeler is required."); players.put(entry.getKey(), entry.getValue()); villages.add(entry.getKey()); }
			this.channelers = Collections.unmodifiableMap(players); this.hostileVillages = Collections.unmodifiableSet(villages); this.ownerDefender = ownerDefender;
		}
		public static CapturePresence none() { return NONE; }
		/**
		 * A null player is rejected by the constructor's channeler check.
		 */
		public static CapturePresence channeling(String village, UUID player) { Map<String, UUID> map = new LinkedHashMap<>(); map.put(village, player); return new CapturePresence(map, Collections.singleton(village), false); }
		public boolean hasOwnerDefender() { return ownerDefender; }
		public boolean isVillageChanneling(String village) { return channelers.containsKey(village); }
		public UUID getChannelingPlayer(String village) { return channelers.get(village); }
		/**
		 * Any hostile village other than the locked one counts. If locked is null, any hostile
		 * village at all returns true.
		 */
		public boolean hasCompetingVillage(String locked) { for (String village : hostileVillages) if (!village.equals(locked)) return true; return false; }
		/**
		 * A capture can start only with no defender, exactly one channeler and no other hostile
		 * village. For example, channelers {A} with hostile {A, B} returns null.
		 */
		String soleUncontestedChannelingVillage() { if (ownerDefender || channelers.size() != 1) return null; String village = channelers.keySet().iterator().next(); return hasCompetingVillage(village) ? null : village; }
		private static void validateVillage(String value) { if (value == null || value.isEmpty() || value.length() > 64 || !value.equals(value.trim())) throw new IllegalArgumentException("Pasture capture village id is invalid."); }
	}

	public static final class RaidTickResult {
		private final long elapsedTicks; private final double healthBefore; private final double healthAfter; private final boolean clockRebased; private final List<RaidEvent> events;
		private RaidTickResult(long elapsedTicks, double healthBefore, double healthAfter, boolean clockRebased, List<RaidEvent> events) { this.elapsedTicks = elapsedTicks; this.healthBefore = healthBefore; this.healthAfter = healthAfter; this.clockRebased = clockRebased; this.events = Collections.unmodifiableList(new ArrayList<>(events)); }
		public long getElapsedTicks() { return elapsedTicks; } public double getHealthBefore() { return healthBefore; } public double getHealthAfter() { return healthAfter; }
		/**
		 * Reports only a rise in health; a result where health did not rise gives zero.
		 */
		public double getRepairedHealth() { return Math.max(0.0D, healthAfter - healthBefore); } public boolean isClockRebased() { return clockRebased; }
		public List<RaidEvent> getEvents() { return events; } public boolean hasEvent(RaidEvent event) { return events.contains(event); }
	}

	public static final class DamageResult {
		private final boolean accepted; private final DamageRejection rejection; private final double appliedDamage; private final double remainingHealth;
		private DamageResult(boolean accepted, DamageRejection rejection, double appliedDamage, double remainingHealth) { this.accepted = accepted; this.rejection = rejection; this.appliedDamage = appliedDamage; this.remainingHealth = remainingHealth; }
		private static DamageResult accepted(double amount, double health) { return new DamageResult(true, DamageRejection.NONE, amount, health); }
		private static DamageResult rejected(DamageRejection reason, double health) { return new DamageResult(false, reason, 0.0D, health); }
		public boolean isAccepted() { return accepted; } public DamageRejection getRejection() { return rejection; }
		/**
		 * Needs acceptance, so an ALREADY_DESTROYED rejection reports false even though its
		 * remaining health is zero.
		 */
		public double getAppliedDamage() { return appliedDamage; } public double getRemainingHealth() { return remainingHealth; } public boolean isDestroyed() { return accepted && remainingHealth <= 0.0D; }
	}

	public static final class DestructionResult {
		private final boolean applied; private final boolean replay; private final long raidGeneration; private final PastureTier sourceTier; private final PastureTier remainingTier;
		private final boolean removed; private final long stolenLeather; private final long stolenWool; private final int stolenWheat; private final String capturingVillage;
		private final UUID captureInitiator; private final PastureLootContributions contributions;
		private DestructionResult(boolean applied, boolean replay, long generation, PastureTier source, PastureTier remaining, boolean removed, long leather, long wool, int wheat, String capturingVillage, UUID initiator, PastureLootContributions contributions) {
			this.applied = applied; this.replay = replay; this.raidGeneration = generation; this.sourceTier = source; this.remainingTier = remaining; this.removed = removed;
			this.stolenLeather = leather; this.stolenWool = wool; this.stolenWheat = wheat; this.capturingVillage = capturingVillage; this.captureInitiator = initiator; this.contributions = contributions;
		}
		/**
		 * A replay reports the current tier as both source and remaining, with no loot and no
		 * contributions.
		 */
		private static DestructionResult replay(long generation, PastureTier tier) { return new DestructionResult(false, true, generation, tier, tier, false, 0L, 0L, 0, null, null, new PastureLootContributions()); }
		private static DestructionResult applied(long generation, PastureTier source, PastureTier remaining, boolean removed, long leather, long wool, int wheat, String capturingVillage, UUID initiator, PastureLootContributions contributions) { return new DestructionResult(true, false, generation, source, remaining, removed, leather, wool, wheat, capturingVillage, initiator, contributions); }
		public boolean isApplied() { return applied; } public boolean isReplay() { return replay; } public long getRaidGeneration() { return raidGeneration; }
		public PastureTier getSourceTier() { return sourceTier; } public PastureTier getRemainingTier() { return remainingTier; } public boolean isRemoved() { return removed; }
		public long getStolenLeather() { return stolenLeather; } public long getStolenWool() { return stolenWool; }
		/**
		 * Both getters return the same uncommitted wheat count.
		 */
		public int getStolenUncommittedWheat() { return stolenWheat; } public int getStolenUncommittedFuel() { return stolenWheat; }
		public String getCapturingVillage() { return capturingVillage; }
		/**
		 * Delegates to the contributions copied at resolution, passing the capture initiator
		 * along.
		 */
		public UUID selectLootRecipient(Predicate<UUID> eligibility) { return contributions.selectRecipient(eligibility, captureInitiator); }
		public Map<UUID, Double> getContributionSnapshot() { return contributions.snapshot(); }
	}

	private PastureRaidEngine() {}

	public static RaidTickResult tick(PastureDomainState state, long currentGameTick, CapturePresence presence) {
		requireState(state); requireTick(currentGameTick); if (presence == null) throw new IllegalArgumentException("Pasture capture presence is required.");
		PastureRaidState raid = state.getRaidState(); long previous = raid.getLastProcessedGameTick(); double healthBefore = state.getHealth(); List<RaidEvent> events = new ArrayList<>();
		// The same tick as last time changes nothing, not even the revision.
		if (currentGameTick == previous) return new RaidTickResult(0L, healthBefore, healthBefore, false, events);
		// The clock went backwards, so the stored tick is rebased to the current one without
		// simulating any phase, and the result is flagged as rebased.
		if (currentGameTick < previous) { raid.setLastProcessedGameTick(currentGameTick); state.incrementRevision(); state.validate(); return new RaidTickResult(0L, healthBefore, healthBefore, true, events); }
		// The cursor marks how far the phases have been simulated. pausedTicks sums the ticks
		// spent in non-idle phases, and transitions counts loop passes.
		long cursor = previous; long pausedTicks = 0L; int transitions = 0;
		while (cursor < currentGameTick) {
			// Each pass either uses up the rest of the span or changes the phase. More than twelve
			// passes throws before the last processed tick is saved.
			if (++transitions > 12) throw new IllegalStateException("Pasture raid transition safety bound exceeded.");
			switch (raid.getPhase()) {
				case IDLE -> {
					// During protection no capture can start, so the cursor skips ahead to the end
					// of protection or to the current tick, whichever comes first.
					if (cursor < raid.getProtectionUntilGameTick()) { cursor = Math.min(currentGameTick, raid.getProtectionUntilGameTick()); continue; }
					String candidate = presence.soleUncontestedChannelingVillage();
					// Without a sole uncontested channeler, the pasture stays idle for the rest of
					// the span.
					if (candidate == null) { cursor = currentGameTick; continue; }
					// The cursor does not move, so the next pass handles CAPTURING from this same
					// tick.
					raid.setPhase(PastureRaidPhase.CAPTURING); raid.setLockedCaptureVillage(candidate); raid.setCaptureInitiator(presence.getChannelingPlayer(candidate)); raid.setCaptureProgressTicks(0L); events.add(RaidEvent.CAPTURE_STARTED);
				}
				// Every tick handled while capturing counts as paused, whether progress grew,
				// froze or decayed.
				case CAPTURING -> { long captureStart = cursor; cursor = advanceCapture(raid, cursor, currentGameTick, presence, events); pausedTicks = Math.addExact(pausedTicks, cursor - captureStart); }
				case VULNERABLE -> {
					// The window is still open at the current tick, so the whole remaining span is
					// paused and the loop ends.
					if (currentGameTick < raid.getPhaseEndsAtGameTick()) { pausedTicks = Math.addExact(pausedTicks, currentGameTick - cursor); cursor = currentGameTick; continue; }
					// The window has closed. The cursor moves to its end, and max keeps it from
					// going backwards. Recovery lasts 1200 ticks, and the loot contributions are
					// dropped because nobody destroyed the pasture.
					long vulnerableEnd = Math.max(cursor, raid.getPhaseEndsAtGameTick()); pausedTicks = Math.addExact(pausedTicks, vulnerableEnd - cursor); cursor = vulnerableEnd; raid.setPhase(PastureRaidPhase.RECOVERING); raid.setPhaseEndsAtGameTick(Math.addExact(cursor, 1200L)); state.getLootContributions().clear(); events.add(RaidEvent.RAID_REPELLED);
				}
				case RECOVERING -> {
					// Only the part of the span that falls before the recovery end is counted as
					// paused and repaired.
					long recoveryEnd = raid.getPhaseEndsAtGameTick(); long segmentEnd = Math.min(currentGameTick, recoveryEnd); pausedTicks = Math.addExact(pausedTicks, Math.max(0L, segmentEnd - cursor));
					// Repair is 2% of maximum health per 20 ticks. For example, with maximum 500
					// the rate is 0.5 per tick, so 100 ticks restore 50 health, capped at the
					// maximum.
					if (segmentEnd > cursor && state.getHealth() < state.getMaximumHealth()) { double repairPerTick = state.getMaximumHealth() * 0.02D / 20.0D; state.setHealth(Math.min(state.getMaximumHealth(), state.getHealth() + (segmentEnd - cursor) * repairPerTick)); }
					cursor = Math.max(cursor, segmentEnd); if (cursor >= recoveryEnd) { raid.resetActiveRaid(); events.add(RaidEvent.RECOVERY_COMPLETED); }
				}
				default -> throw new IllegalStateException("Unsupported pasture raid phase.");
			}
		}
		// Pause time goes to production, and the stored tick is advanced only after the whole span
		// has been simulated.
		state.getProductionState().recordRaidPausedTicks(pausedTicks); raid.setLastProcessedGameTick(currentGameTick); state.incrementRevision(); state.validate();
		return new RaidTickResult(currentGameTick - previous, healthBefore, state.getHealth(), false, events);
	}

	/**
	 * Returns the tick where capture handling stopped. That is either the current tick, when the
	 * whole span was used, or the earlier tick of a phase change, from which tick's loop carries
	 * on.
	 */
	private static long advanceCapture(PastureRaidState raid, long cursor, long current, CapturePresence presence, List<RaidEvent> events) {
		String locked = raid.getLockedCaptureVillage(); long elapsed = current - cursor;
		// A defending owner or a rival village freezes capture progress.
		if (presence.hasOwnerDefender() || presence.hasCompetingVillage(locked)) return current;
		if (presence.isVillageChanneling(locked)) {
			// A capture needs 300 ticks of progress. For example, with progress 250 and 100
			// elapsed ticks, needed is 50, the capture finishes at cursor + 50, and 50 ticks are
			// left for the vulnerable phase.
			long needed = 300L - raid.getCaptureProgressTicks();
			if (elapsed < needed) { raid.setCaptureProgressTicks(raid.getCaptureProgressTicks() + elapsed); return current; }
			// The locked village becomes the capturing village. The vulnerable window lasts 1800
			// ticks from the moment of capture, and the raid generation goes up so
			// resolveDestruction can match this raid.
			long capturedAt = Math.addExact(cursor, needed); raid.setCaptureProgressTicks(300L); raid.setCapturingVillage(locked); raid.setLockedCaptureVillage(null);
			raid.setPhase(PastureRaidPhase.VULNERABLE); raid.setPhaseEndsAtGameTick(Math.addExact(capturedAt, 1800L)); raid.incrementRaidGeneration(); events.add(RaidEvent.CAPTURE_COMPLETED); return capturedAt;
		}
		// Without channeling, progress decays at twice the capture rate.
		long ticksToZero = ceilDivide(raid.getCaptureProgressTicks(), 2L);
		// Partial decay removes two progress ticks per elapsed tick, and max keeps progress from
		// going below zero.
		if (elapsed < ticksToZero) { raid.setCaptureProgressTicks(Math.max(0L, raid.getCaptureProgressTicks() - elapsed * 2L)); return current; }
		// The reset happens at the tick where progress reaches zero, and that tick is returned so
		// the idle phase can check for a new capture from there.
		long resetAt = Math.addExact(cursor, ticksToZero); raid.resetActiveRaid(); events.add(RaidEvent.CAPTURE_RESET); return resetAt;
	}

	/**
	 * Rejections leave the state unchanged and do not bump the revision.
	 */
	public static DamageResult applyDamage(PastureDomainState state, String attackerVillageId, UUID responsiblePlayerId, double requestedDamage, long currentGameTick) {
		requireState(state); requireTick(currentGameTick); if (!Double.isFinite(requestedDamage) || requestedDamage <= 0.0D) throw new IllegalArgumentException("Pasture damage must be finite and positive.");
		PastureRaidState raid = state.getRaidState(); if (raid.getPhase() != PastureRaidPhase.VULNERABLE) return DamageResult.rejected(DamageRejection.NOT_VULNERABLE, state.getHealth());
		// The window's end tick is exclusive.
		if (currentGameTick >= raid.getPhaseEndsAtGameTick()) return DamageResult.rejected(DamageRejection.WINDOW_EXPIRED, state.getHealth());
		if (attackerVillageId == null || !attackerVillageId.equals(raid.getCapturingVillage())) return DamageResult.rejected(DamageRejection.WRONG_VILLAGE, state.getHealth());
		// A pasture at zero health is reported with zero remaining.
		if (state.getHealth() <= 0.0D) return DamageResult.rejected(DamageRejection.ALREADY_DESTROYED, 0.0D);
		// Damage is capped at the remaining health. For example, a request of 30 with 12 health
		// left applies 12. Damage is credited for loot only when a player is given.
		double applied = Math.min(requestedDamage, state.getHealth()); state.setHealth(state.getHealth() - applied); if (responsiblePlayerId != null) state.getLootContributions().record(responsiblePlayerId, applied);
		state.incrementRevision(); state.validate(); return DamageResult.accepted(applied, state.getHealth());
	}

	public static DestructionResult resolveDestruction(PastureDomainState state, long expectedRaidGeneration, long currentGameTick) {
		requireState(state); requireTick(currentGameTick); if (expectedRaidGeneration < 0L) throw new IllegalArgumentException("Pasture raid generation cannot be negative.");
		// This check runs before the phase check, so repeating a call after the phase has moved on
		// still returns a harmless replay.
		PastureRaidState raid = state.getRaidState(); if (raid.getLastResolvedRaidGeneration() == expectedRaidGeneration) return DestructionResult.replay(expectedRaidGeneration, state.getTier());
		// Destruction must match the current raid generation, in the vulnerable phase, at zero
		// health.
		if (raid.getPhase() != PastureRaidPhase.VULNERABLE || raid.getRaidGeneration() != expectedRaidGeneration || state.getHealth() > 0.0D) throw new IllegalStateException("Pasture destruction does not match an unresolved destroyed raid.");
		// Goods and contributions are captured here because the lines below clear them.
		PastureTier source = state.getTier(); PastureProductionState production = state.getProductionState(); long leather = production.getStoredLeather(); long wool = production.getStoredWool(); int wheat = production.getUncommittedWheat();
		UUID initiator = raid.getCaptureInitiator(); String capturingVillage = raid.getCapturingVillage(); PastureLootContributions contributions = state.getLootContributions().copy();
		// Production is emptied and its clock set to now. The resolved generation is recorded so
		// that later calls with it are replays.
		production.clearForRaid(); production.setLastProcessedGameTick(currentGameTick); raid.setLastResolvedRaidGeneration(expectedRaidGeneration); state.getLootContributions().clear();
		boolean removed = !source.hasPreviousTier(); PastureTier remaining = null;
		// A tier with no previous tier is removed at zero health. Otherwise the pasture drops one
		// tier at that tier's full health, recovers for 1200 ticks, and is protected for 6000
		// ticks, during which the idle phase starts no new capture.
		if (removed) { raid.resetActiveRaid(); state.setHealth(0.0D); }
		else { remaining = source.previousTier(); state.setTier(remaining); state.setHealth(PastureBalance.stats(remaining).getMaximumHealth()); raid.setPhase(PastureRaidPhase.RECOVERING); raid.setPhaseEndsAtGameTick(Math.addExact(currentGameTick, 1200L)); raid.setProtectionUntilGameTick(Math.addExact(currentGameTick, 6000L)); }
		raid.setLastProcessedGameTick(currentGameTick); state.incrementRevision(); state.validate();
		return DestructionResult.applied(expectedRaidGeneration, source, remaining, removed, leather, wool, wheat, capturingVillage, initiator, contributions);
	}

	/**
	 * The state is also validated before any method changes it.
	 */
	private static void requireState(PastureDomainState state) { if (state == null) throw new IllegalArgumentException("Pasture state is required."); state.validate(); }
	private static void requireTick(long tick) { if (tick < 0L) throw new IllegalArgumentException("Pasture tick cannot be negative."); }
	/**
	 * Rounds up. For example, 5 and 2 give 1 + 4 / 2 = 3. Values of zero or below throw.
	 */
	private static long ceilDivide(long numerator, long denominator) { if (numerator <= 0L || denominator <= 0L) throw new IllegalArgumentException("Pasture division requires positive values."); return 1L + (numerator - 1L) / denominator; }
}
