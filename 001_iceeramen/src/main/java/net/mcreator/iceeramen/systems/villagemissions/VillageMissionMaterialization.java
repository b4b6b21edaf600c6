/*
 * Tracks the spawn lifecycle of one mission actor requirement by changing a MissionActorState in
 * place. canAttempt gates on lifecycle and the retry tick. beginAttempt reserves a retry window
 * and returns the generation a spawn must carry, and admit or the reject and reschedule methods
 * then close the attempt. markMissing raises the generation so entities from earlier spawns fail
 * acceptsLoaded, matchesCanonical and admit. recordDeath moves the bound active actor to DEAD,
 * after which beginAttempt and admit throw while the other mutators return without change.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

/**
 * Pure materialization state machine for mission actors.
 */
public final class VillageMissionMaterialization {
	/**
	 * Cap used only for scheduler deferrals, so a deferred spawn is retried within five ticks
	 * however large the requested delay is.
	 */
	private static final long MAX_SCHEDULER_RETRY_TICKS = 5L;
	private static final String SCHEDULER_DEFERRED_REASON = "spawn_scheduler_deferred";

	private VillageMissionMaterialization() {}

	/**
	 * True only for a live, non-active actor whose retry tick has been reached. For example,
	 * nextSpawnAttemptTick 100 blocks tick 99 and allows tick 100; a null state is never
	 * attemptable.
	 */
	public static boolean canAttempt(VillageMissionInstance.MissionActorState state, boolean killed, long tick) {
		return state != null && !killed && state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE && tick >= state.nextSpawnAttemptTick;
	}

	public static int beginAttempt(VillageMissionInstance.MissionActorState state, long tick, long retryTicks) {
		if (state == null) throw new IllegalArgumentException("Materialization attempt requires state.");
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
			throw new IllegalStateException("Cannot spawn an admitted or dead mission requirement.");
		// A generation of zero or below is raised to 1, so the returned value is positive and can
		// pass admit's stale check.
		if (state.generation <= 0) state.generation = 1;
		// Stops at Integer.MAX_VALUE instead of wrapping negative.
		if (state.spawnAttempts < Integer.MAX_VALUE) state.spawnAttempts++;
		// Reserves the retry window up front, so a spawn that never reports back is tried again
		// later; tick 200 with retryTicks 0 gives a next try at tick 201.
		state.nextSpawnAttemptTick = tick + Math.max(1L, retryTicks);
		state.lastSpawnFailure = "";
		return state.generation;
	}

	/**
	 * Records the failure text only; the retry tick set by beginAttempt stays as it is.
	 */
	public static void rejectAttempt(VillageMissionInstance.MissionActorState state, String reason) {
		if (state == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) return;
		state.lastSpawnFailure = reason == null ? "" : reason;
	}

	public static void deferSchedulerAttempt(VillageMissionInstance.MissionActorState state,
			long tick, long retryTicks) {
		if (!isRetryable(state)) return;
		// Gives back the attempt counted by beginAttempt, so a scheduler deferral does not count
		// as a spawn try.
		if (state.spawnAttempts > 0) state.spawnAttempts--;
		// Clamps the delay to between 1 and 5 ticks: retryTicks 40 becomes 5, and 0 becomes 1.
		long bounded = Math.min(MAX_SCHEDULER_RETRY_TICKS, Math.max(1L, retryTicks));
		rescheduleRejectedAttempt(state, tick, bounded, SCHEDULER_DEFERRED_REASON);
	}

	/**
	 * Replaces the retry delay reserved by beginAttempt with a new delay of at least one tick,
	 * so a rejected spawn is not retried on every server tick.
	 */
	public static void rescheduleRejectedAttempt(VillageMissionInstance.MissionActorState state,
			long tick, long retryTicks, String reason) {
		if (!isRetryable(state)) return;
		long bounded = Math.max(1L, retryTicks);
		state.nextSpawnAttemptTick = saturatedAdd(tick, bounded);
		state.lastSpawnFailure = reason == null ? "" : reason;
	}

	private static boolean isRetryable(VillageMissionInstance.MissionActorState state) {
		return state != null && state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE;
	}

	private static long saturatedAdd(long left, long right) {
		// Caps at Long.MAX_VALUE instead of wrapping; this relies on right being non-negative,
		// which the caller's max(1, ...) provides.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	public static void markMissing(VillageMissionInstance.MissionActorState state, long tick) {
		// Returns early while the actor is already MISSING, so the generation is raised once per
		// disappearance.
		if (state == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING) return;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.MISSING;
		state.entityId = null;
		// Raising the generation makes entities carrying the old one stale. If the increment wraps
		// past Integer.MAX_VALUE, the max resets it to 1.
		state.generation = Math.max(1, state.generation + 1);
		state.missingSinceTick = Math.max(0L, tick);
		// Only moves the retry tick earlier, so a missing actor can be respawned from the current
		// tick, and a retry that was already due stays due.
		state.nextSpawnAttemptTick = Math.min(state.nextSpawnAttemptTick, Math.max(0L, tick));
		state.missingChecks = 0;
		state.lastSpawnFailure = "missing";
	}

	public static void admit(VillageMissionInstance.MissionActorState state, UUID entityId, int generation, long tick) {
		if (state == null || entityId == null) throw new IllegalArgumentException("Admitted mission materialization requires state and entity id.");
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) throw new IllegalStateException("A dead mission requirement cannot be admitted.");
		// A lower generation belongs to a spawn started before a later markMissing, so it is
		// refused.
		if (generation < state.generation) throw new IllegalStateException("A stale mission materialization generation cannot be admitted.");
		state.generation = Math.max(1, generation);
		state.entityId = entityId;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.ACTIVE;
		state.materializedAtTick = Math.max(0L, tick);
		state.lastSeenTick = Math.max(0L, tick);
		state.missingSinceTick = 0L;
		state.missingChecks = 0;
		state.nextSpawnAttemptTick = 0L;
		state.lastSpawnFailure = "";
	}

	public static boolean acceptsLoaded(VillageMissionInstance.MissionActorState state, UUID entityId, int generation) {
		if (state == null || entityId == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) return false;
		// Negative generations count as 0, so they pass only while the state's own generation is 0
		// or less.
		int incoming = Math.max(0, generation);
		if (incoming < state.generation) return false;
		// An active actor accepts only its bound entity id; otherwise any id with a current or
		// newer generation is accepted.
		return state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| state.entityId == null || state.entityId.equals(entityId);
	}

	public static boolean matchesCanonical(VillageMissionInstance.MissionActorState state,
			UUID entityId, int generation) {
		if (state == null || entityId == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
			return false;
		// Generation 0 or below means the entity carries none. It matches only when the state has
		// no generation either, or when its id equals the stored one.
		if (generation <= 0) {
			return state.generation <= 0 || state.entityId != null && state.entityId.equals(entityId);
		}
		// With a real generation the match must be exact, unlike acceptsLoaded, which also accepts
		// newer values.
		if (generation != state.generation) return false;
		return state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| state.entityId == null || state.entityId.equals(entityId);
	}

	public static boolean recordDeath(VillageMissionInstance instance, VillageMissionInstance.MissionActorState state, String key, UUID entityId) {
		if (instance == null || state == null || key == null || key.isEmpty()) return false;
		// Only the death of the currently bound active entity counts; a stale or repeated report
		// returns false and changes nothing.
		if (state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.entityId == null || !state.entityId.equals(entityId)) return false;
		// The result of markActorKilled is what this method returns, after the state has been
		// moved to DEAD.
		boolean first = instance.markActorKilled(state.objectiveId, key);
		state.lifecycle = VillageMissionInstance.ActorLifecycle.DEAD;
		state.health = 0F;
		state.entityId = entityId;
		state.missingChecks = 0;
		state.nextSpawnAttemptTick = 0L;
		state.lastSpawnFailure = "";
		instance.actorHealth.put(key, 0F);
		// Drops the dead entity's entry from the instance's actors map.
		if (entityId != null) instance.actors.remove(entityId);
		return first;
	}
}
