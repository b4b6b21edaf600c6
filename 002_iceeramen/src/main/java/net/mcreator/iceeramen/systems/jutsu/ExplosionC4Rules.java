package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Pure timing, phase and stacking rules for C4 Karura.
 */
public final class ExplosionC4Rules {
	private ExplosionC4Rules() {}

	/**
	 * Rise length in ticks. The walk window and the rise easing both count from it.
	 */
	public static final int RISE_TICKS = 10;
	/** Shared visual scale of the clone model. */
	public static final float MODEL_SCALE = 3.0f;
	public static final double WALK_SPEED = 0.25;
	/** Horizontal distance to the target at which the walk stops. */
	public static final double STOP_DISTANCE = 6.0;
	public static final double STEP_UP = 5.0;
	public static final double STEP_DOWN = 12.0;
	public static final int WALK_CYCLE_TICKS = 40;

	public static final double SURGE_TWO_SECONDS = 2.5;
	public static final double SURGE_THREE_SECONDS = 3.7;
	public static final double SHIVER_SECONDS = 3.95;

	/** Explosion ball center above the marked ground. */
	public static final double BALL_CENTER_HEIGHT = 10.5;
	/** Extra lift applied to the haze center. */
	public static final double HAZE_CENTER_LIFT = 1.0;

	public enum ClonePhase {
		RISE, WALK, INFLATE, BURST
	}

	/** Without a recorded inflate start the clone inflates once the walk window has run out. */
	public static ClonePhase clonePhase(int cloneAge, int inflateAgeStart) {
		// Rise is checked first, so a recorded inflate start cannot cut the rise short.
		if (cloneAge < RISE_TICKS) {
			return ClonePhase.RISE;
		}
		// A negative start means none was recorded. With 10 rise and 60 walk ticks, the clone
		// inflates from age 70.
		if (inflateAgeStart < 0) {
			return cloneAge >= RISE_TICKS + ExplosionRelease.C4_WALK_TICKS ? ClonePhase.INFLATE : ClonePhase.WALK;
		}
		// With a start at age 50, the burst begins at age 134 (50 + 84), inclusive.
		return cloneAge >= inflateAgeStart + ExplosionRelease.C4_INFLATE_TICKS ? ClonePhase.BURST : ClonePhase.INFLATE;
	}

	/** The walk ends on direct contact, when the walk window runs out, or inside the stop distance. */
	public static boolean walkEnds(int cloneAge, double horizontalDistanceToTarget, boolean hasDirectContact) {
		// Any one condition ends the walk. Without contact or closeness, it ends at age 70.
		return hasDirectContact || cloneAge >= RISE_TICKS + ExplosionRelease.C4_WALK_TICKS
				|| horizontalDistanceToTarget <= STOP_DISTANCE;
	}

	/** Cubic ease-out over the RISE_TICKS window, clamped to [0, 1]. */
	public static float riseProgress(float cloneAgePlusPartialTick) {
		// Clamping keeps ages outside the window in range. At age 5, t is 0.5 and progress is
		// 0.875.
		float t = Math.max(0F, Math.min(1F, cloneAgePlusPartialTick / RISE_TICKS));
		float inverse = 1F - t;
		return 1F - inverse * inverse * inverse;
	}

	public static boolean isStackTick(int hazeAge) {
		// Age 0 never stacks. Every 15 ticks up to 120 gives ticks 15 to 120, which is eight
		// stacks, exactly the cap.
		return hazeAge > 0 && hazeAge <= ExplosionRelease.C4_HAZE_TICKS
				&& hazeAge % ExplosionRelease.C4_STACK_INTERVAL_TICKS == 0;
	}

	public static float katsuDamage(int stacks) {
		// Counts are clamped to 0..8, so damage tops out at 416 (8 × 52).
		return Math.max(0, Math.min(ExplosionRelease.C4_MAX_STACKS, stacks)) * ExplosionRelease.C4_DAMAGE_PER_STACK;
	}

	/**
	 * Crack overlay alpha: fades in over 0.45 s after a stage-dependent start
	 * and pulses once the shiver has begun.
	 */
	public static float crackAlpha(int stage, double inflateSeconds) {
		double start = stage <= 1 ? 2.35 : 3.5500000000000003;
		double ramp = 0.45;
		// Alpha stays zero up to and including the start. Halfway through the 0.45 s ramp it is
		// 0.5.
		if (inflateSeconds <= start) return 0F;
		double alpha = Math.min(1.0, (inflateSeconds - start) / ramp);
		if (inflateSeconds >= SHIVER_SECONDS) {
			// Once shivering, the ramped alpha is scaled to between 85% and 100% of itself.
			double pulse = Math.abs(Math.sin(inflateSeconds * 41.0));
			alpha = Math.min(1.0, alpha * (0.85 + 0.15 * pulse));
		}
		return (float) alpha;
	}

	public enum Recast {
		PASS, SWALLOW, DETONATE
	}

	/** Second press: a live haze detonates, a live clone swallows the press, otherwise it passes. */
	public static Recast recast(boolean hazeActive, boolean cloneAlive) {
		// The haze is checked first, so a live haze detonates even while a clone is alive.
		if (hazeActive) {
			return Recast.DETONATE;
		}
		return cloneAlive ? Recast.SWALLOW : Recast.PASS;
	}

	/**
	 * Per-holder katsu stacks, capped at the maximum stack count. Each entry
	 * also carries the holder's entity id for the sync payload.
	 */
	public static final class StackLedger {
		private static final class Entry {
			int entityId;
			int stacks;
			Entry(int entityId) { this.entityId = entityId; }
		}

		/**
		 * Insertion order fixes the order of leavers, drainAll, view and the sync payload.
		 */
		private final Map<UUID, Entry> entries = new LinkedHashMap<>();

		/** One tick of accrual; returns the post-tick stack count. */
		public int accrue(UUID holderId, int holderEntityId) {
			// Only accrue rejects a null id. The lookups return 0 or false for it.
			if (holderId == null) {
				throw new IllegalArgumentException("Stack holder id is required.");
			}
			Entry entry = entries.get(holderId);
			if (entry == null) {
				entry = new Entry(holderEntityId);
				entries.put(holderId, entry);
			}
			// Overwritten on every accrual, so the payload carries the latest entity id for that
			// holder.
			entry.entityId = holderEntityId;
			// Saturates at the cap. The first accrual yields 1.
			entry.stacks = Math.min(ExplosionRelease.C4_MAX_STACKS, entry.stacks + 1);
			return entry.stacks;
		}

		public int stacks(UUID holderId) {
			Entry entry = entries.get(holderId);
			return entry == null ? 0 : entry.stacks;
		}

		public boolean contains(UUID holderId) {
			return entries.containsKey(holderId);
		}

		/** Drops a holder; returns the stacks it had. */
		public int remove(UUID holderId) {
			Entry removed = entries.remove(holderId);
			return removed == null ? 0 : removed.stacks;
		}

		/** Holders for which the predicate no longer holds. */
		public List<UUID> leavers(Predicate<UUID> stillInHaze) {
			// Collected into a list so callers can remove leavers afterwards without changing the
			// map mid-iteration.
			List<UUID> escaped = new ArrayList<>();
			for (UUID entryId : entries.keySet()) {
				if (!stillInHaze.test(entryId)) {
					escaped.add(entryId);
				}
			}
			return escaped;
		}

		/** Returns every holder's stacks and clears the ledger. */
		public Map<UUID, Integer> drainAll() {
			Map<UUID, Integer> drained = new LinkedHashMap<>();
			for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
				drained.put(entry.getKey(), entry.getValue().stacks);
			}
			entries.clear();
			return drained;
		}

		public boolean isEmpty() {
			return entries.isEmpty();
		}

		public int size() {
			return entries.size();
		}

		/** (entityId, stacks) pairs for the sync payload. */
		public int[] syncPayload() {
			// Two ints per holder, so three holders give six ints.
			int[] payload = new int[entries.size() * 2];
			int index = 0;
			for (Entry entry : entries.values()) {
				payload[index++] = entry.entityId;
				payload[index++] = entry.stacks;
			}
			return payload;
		}

		public Map<UUID, Integer> view() {
			// A snapshot: later accruals do not show in the returned map.
			Map<UUID, Integer> view = new LinkedHashMap<>();
			for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
				view.put(entry.getKey(), entry.getValue().stacks);
			}
			return Collections.unmodifiableMap(view);
		}
	}
}
