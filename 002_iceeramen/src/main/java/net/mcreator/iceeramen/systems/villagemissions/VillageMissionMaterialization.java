/*
 * Tracks the spawn lifecycle of one mission actor requirement stored in a MissionActorState. The
 * state moves from retrying (neither ACTIVE nor DEAD) through beginAttempt, then to ACTIVE through
 * admit, back to MISSING through markMissing, and ends at DEAD through recordDeath; most methods
 * refuse or do nothing once DEAD. The generation number ties each spawned entity to an attempt:
 * beginAttempt returns it, admit rejects an older one, and markMissing raises it so copies of a
 * lost entity fail acceptsLoaded and matchesCanonical. Retry timing lives in nextSpawnAttemptTick,
 * which canAttempt reads and the attempt, reject and reschedule methods write.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

public final class VillageMissionMaterialization {
	private static final long MAX_SCHEDULER_RETRY_TICKS = 5L;
	private static final String SCHEDULER_DEFERRED_REASON = "spawn_scheduler_deferred";

	private VillageMissionMaterialization() {
	}

	/**
	 * True only for a non-null, not-killed state that is neither ACTIVE nor DEAD and whose retry
	 * tick has arrived. Before testing, a retry tick more than 200 ticks ahead is pulled back to
	 * now: at gameTime 1000, a next tick of 1500 becomes 1000 and the call can pass, while 1150 is
	 * kept and the call returns false.
	 */
	public static boolean canAttempt(VillageMissionInstance.MissionActorState state, boolean killed, long gameTime) {
		// Defensively bound state restored from an unexpectedly advanced save without
		// suppressing a legitimate near-term retry backoff.
		if (state != null && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& state.nextSpawnAttemptTick > saturatedAdd(gameTime, 200L))
			state.nextSpawnAttemptTick = gameTime;
		return state != null && !killed && state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				&& gameTime >= state.nextSpawnAttemptTick;
	}

	/**
	 * Returns the generation the spawned entity must carry into admit. The generation is raised to
	 * at least 1, the attempt count stops at Integer.MAX_VALUE, and the next try is at least one
	 * tick later: gameTime 500 with retryTicks 0 schedules 501.
	 */
	public static int beginAttempt(VillageMissionInstance.MissionActorState state, long gameTime, long retryTicks) {
		if (state == null)
			throw new IllegalArgumentException("Materialization attempt requires state.");
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
			throw new IllegalStateException("Cannot spawn an admitted or dead mission requirement.");
		if (state.generation <= 0)
			state.generation = 1;
		if (state.spawnAttempts < Integer.MAX_VALUE)
			state.spawnAttempts++;
		state.nextSpawnAttemptTick = gameTime + Math.max(1L, retryTicks);
		state.lastSpawnFailure = "";
		return state.generation;
	}

	/**
	 * Only stores the reason, with null becoming empty; the retry schedule is untouched. Unlike
	 * the reschedule methods, this also writes to an ACTIVE state.
	 */
	public static void rejectAttempt(VillageMissionInstance.MissionActorState state, String reason) {
		if (state == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
			return;
		state.lastSpawnFailure = reason == null ? "" : reason;
	}

	/**
	 * Accumulates eligiblePendingTicks while the actor stays eligible and unspawned; an
	 * ineligible, ACTIVE or DEAD observation sets lastEligibilityTick to -1, so the next eligible
	 * call starts a new run.
	 */
	public static void observeEligibility(VillageMissionInstance.MissionActorState state, boolean eligible,
			long gameTime) {
		if (state == null)
			return;
		if (!eligible || state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			state.lastEligibilityTick = -1L;
			return;
		}
		long elapsed = gameTime - state.lastEligibilityTick;
		// First observation of a run seeds the total from spawnAttempts minus one, capped at 40,
		// and never lowers an existing total: 5 attempts give at least 4.
		if (state.lastEligibilityTick < 0L)
			state.eligiblePendingTicks = Math.max(state.eligiblePendingTicks,
					Math.min(40L, Math.max(0L, (long) state.spawnAttempts - 1L)));
		else if (elapsed > 0L)
			state.eligiblePendingTicks = saturatedAdd(state.eligiblePendingTicks, Math.min(40L, elapsed));
		state.lastEligibilityTick = gameTime;
	}

	public static void deferSchedulerAttempt(VillageMissionInstance.MissionActorState state, long gameTime,
			long retryTicks) {
		if (!isRetryable(state))
			return;
		// A deferred attempt does not count as a spawn attempt.
		if (state.spawnAttempts > 0)
			state.spawnAttempts--;
		// Clamps the delay to between 1 and MAX_SCHEDULER_RETRY_TICKS: 20 becomes 5 and 0 becomes
		// 1.
		long boundedRetry = Math.min(MAX_SCHEDULER_RETRY_TICKS, Math.max(1L, retryTicks));
		rescheduleRejectedAttempt(state, gameTime, boundedRetry, SCHEDULER_DEFERRED_REASON);
	}

	/**
	 * Schedules the next try at least one tick ahead, saturating at Long.MAX_VALUE, and records
	 * the reason; ACTIVE or DEAD states are left untouched.
	 */
	public static void rescheduleRejectedAttempt(VillageMissionInstance.MissionActorState state, long gameTime,
			long retryTicks, String reason) {
		if (!isRetryable(state))
			return;
		long delay = Math.max(1L, retryTicks);
		state.nextSpawnAttemptTick = saturatedAdd(gameTime, delay);
		state.lastSpawnFailure = reason == null ? "" : reason;
	}

	private static boolean isRetryable(VillageMissionInstance.MissionActorState state) {
		return state != null && state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE;
	}

	/**
	 * Comparing against Long.MAX_VALUE minus the increment avoids overflowing the sum:
	 * Long.MAX_VALUE - 1 plus 5 yields Long.MAX_VALUE. Each caller passes an increment of at least
	 * 1.
	 */
	private static long saturatedAdd(long value, long positiveIncrement) {
		return value > Long.MAX_VALUE - positiveIncrement ? Long.MAX_VALUE : value + positiveIncrement;
	}

	/**
	 * The early return while MISSING means repeated calls raise the generation once per loss and
	 * keep the first missingSinceTick.
	 */
	public static void markMissing(VillageMissionInstance.MissionActorState state, long gameTime) {
		if (state == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING)
			return;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.MISSING;
		state.entityId = null;
		// A fresh materialization generation rejects stale copies of the lost entity.
		state.generation = Math.max(1, state.generation + 1);
		// A negative gameTime is stored as 0.
		state.missingSinceTick = Math.max(0L, gameTime);
		// Allow a respawn attempt no later than now.
		state.nextSpawnAttemptTick = Math.min(state.nextSpawnAttemptTick, Math.max(0L, gameTime));
		state.missingChecks = 0;
		state.lastSpawnFailure = "missing";
		// Clearing the eligibility run makes observeEligibility seed afresh after the loss.
		state.eligiblePendingTicks = 0L;
		state.lastEligibilityTick = -1L;
	}

	/**
	 * Binds a spawned entity and marks the state ACTIVE. A generation equal to or newer than the
	 * state's is accepted and adopted (at least 1); an older one throws. Retry, missing and
	 * eligibility fields are cleared, so canAttempt stays false while ACTIVE.
	 */
	public static void admit(VillageMissionInstance.MissionActorState state, UUID entityId, int generation,
			long gameTime) {
		if (state == null || entityId == null)
			throw new IllegalArgumentException("Admitted mission materialization requires state and entity id.");
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
			throw new IllegalStateException("A dead mission requirement cannot be admitted.");
		if (generation < state.generation)
			throw new IllegalStateException("A stale mission materialization generation cannot be admitted.");
		state.generation = Math.max(1, generation);
		state.entityId = entityId;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.ACTIVE;
		state.materializedAtTick = Math.max(0L, gameTime);
		state.lastSeenTick = Math.max(0L, gameTime);
		state.missingSinceTick = 0L;
		state.missingChecks = 0;
		state.nextSpawnAttemptTick = 0L;
		state.lastSpawnFailure = "";
		state.eligiblePendingTicks = 0L;
		state.lastEligibilityTick = -1L;
	}

	/**
	 * Decides whether an entity loaded with a saved generation may stay bound. A negative
	 * generation counts as 0 and anything older than the state is refused: after markMissing
	 * raises generation 2 to 3, an entity carrying 2 returns false. While ACTIVE with a known id,
	 * only that id passes.
	 */
	public static boolean acceptsLoaded(VillageMissionInstance.MissionActorState state, UUID entityId, int generation) {
		if (state == null || entityId == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
			return false;
		int incoming = Math.max(0, generation);
		if (incoming < state.generation)
			return false;
		return state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.entityId == null
				|| state.entityId.equals(entityId);
	}

	/**
	 * Stricter than acceptsLoaded: a positive generation must equal the state's exactly.
	 */
	public static boolean matchesCanonical(VillageMissionInstance.MissionActorState state, UUID entityId,
			int generation) {
		if (state == null || entityId == null || state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
			return false;
		// An entity with no positive generation matches only if the state has none either, or its
		// id is the bound one.
		if (generation <= 0)
			return state.generation <= 0 || state.entityId != null && state.entityId.equals(entityId);
		if (generation != state.generation)
			return false;
		return state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.entityId == null
				|| state.entityId.equals(entityId);
	}

	/**
	 * Records the mission transition for the death of the admitted actor and
	 * removes its volatile actor record. Other side effects are left to the caller.
	 */
	public static boolean recordDeath(VillageMissionInstance instance,
			VillageMissionInstance.MissionActorState state, String key, UUID entityId) {
		if (instance == null || state == null || key == null || key.isEmpty())
			return false;
		// Only the currently bound ACTIVE entity counts; any other death returns false and changes
		// nothing.
		if (state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.entityId == null
				|| !state.entityId.equals(entityId))
			return false;
		// The result is whatever markActorKilled reports, passed through unchanged.
		boolean first = instance.markActorKilled(state.objectiveId, key);
		state.lifecycle = VillageMissionInstance.ActorLifecycle.DEAD;
		state.health = 0.0F;
		state.entityId = entityId;
		state.missingChecks = 0;
		state.nextSpawnAttemptTick = 0L;
		state.lastSpawnFailure = "";
		instance.actorHealth.put(key, 0.0F);
		if (entityId != null)
			instance.actors.remove(entityId);
		return first;
	}
}
