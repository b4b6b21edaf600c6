/*
 * Stateless rules for combo building, gap-closer streaks, barrage timing, distance gating of
 * attacks, down-weighting of recent attack families, phase thresholds and target choice. Target
 * choice ranks Candidate snapshots by starvation and score. It then holds the current target
 * briefly and demands a margin before switching, so near-tied players do not cause flip-flopping
 * and long-ignored nearby players still get picked.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Pure rules behind target sticking, unchained movement and bomb fairness. */
public final class TailedBeastRaidRules {
	/**
	 * Shared tuning values; within this class only the bomb timing, starvation and target-hold
	 * values are read.
	 */
	public static final int SCAN_TICKS = 5, REPATH_TICKS = 20, WIPE_TICKS = 600, RELOAD_RECOVERY_TICKS = 80,
		TRANSITION_TICKS = 72, ROOT_TICKS = 20, ROOT_COOLDOWN_TICKS = 200;
	public static final int STARVATION_TICKS = 400, TARGET_HOLD_TICKS = 40, TARGET_MAX_HOLD_TICKS = 140;
	public static final double STARVATION_REACH = 48;
	public static final double CROWD_RADIUS = 10.0;
	public static final int GAP_CLOSER_STREAK = 2, GAP_CLOSER_LOCK_TICKS = 80;
	public static final int FAILED_START_BACKOFF_TICKS = 40, BLOCKED_RUSH_BACKOFF_TICKS = 120, IDLE_RETARGET_TICKS = 100;
	public static final int STUCK_TICKS = 60;
	public static final int FIRST_BOMB_TICK = 80, BOMB_SPACING_TICKS = 40;

	public static final double MOVEMENT_SUBSTEP = 0.4;

	public static boolean gapCloser(TailedBeastRaidAttack attack) {
		return attack.rush() || attack == TailedBeastRaidAttack.LEAP;
	}

	/** A combo never repeats an attack, never adds a bomb and holds at most two gap closers. */
	public static boolean comboMayAdd(List<TailedBeastRaidAttack> sequence, TailedBeastRaidAttack next) {
		if (next.bomb() || sequence.contains(next)) return false;
		if (!gapCloser(next)) return true;
		int closers = 0;
		for (TailedBeastRaidAttack performed : sequence) if (gapCloser(performed)) closers++;
		// With LEAP already in the sequence a second gap closer is accepted and a third refused.
		return closers < 2;
	}

	/** Counts consecutive sequences made only of gap closers. */
	public static int gapCloserStreak(int previous, List<TailedBeastRaidAttack> sequence) {
		// An empty sequence leaves the streak unchanged; a single non-closer resets it to 0.
		if (sequence.isEmpty()) return previous;
		for (TailedBeastRaidAttack performed : sequence) if (!gapCloser(performed)) return 0;
		return previous + 1;
	}

	private TailedBeastRaidRules() {}

	public static int releaseTick(int shot) {
		if (shot < 0 || shot > 4) throw new IllegalArgumentException("Invalid barrage shot");
		// Shots 0 to 4 release at ticks 80, 120, 160, 200 and 240.
		return FIRST_BOMB_TICK + shot * BOMB_SPACING_TICKS;
	}

	public static boolean releasesAt(int age, int shot) {
		return age == releaseTick(shot);
	}

	public static boolean attackAllowed(TailedBeastRaidProfile profile, TailedBeastRaidAttack attack,
			double horizontalDistance, double verticalDistance) {
		if (verticalDistance > profile.maximumTargetHeight(attack)) return false;
		// Above a height gap of 4 the reach becomes the straight-line distance: horizontal 10 and
		// vertical 5 give about 11.2, too close for a bomb (12) but enough for a leap (8).
		double occupiedReach = verticalDistance > 4 ? Math.hypot(horizontalDistance, verticalDistance) : horizontalDistance;
		// Horizontal close-range families are free of unrelated vertical error; anti-air reach is spherical.
		return attack.bomb() ? occupiedReach >= 12 : attack.rush() ? horizontalDistance >= 6
			: attack == TailedBeastRaidAttack.LEAP ? occupiedReach >= 8 : horizontalDistance <= 18;
	}

	public static double familyWeight(Iterable<String> recent, String functionId) {
		int exposures = 0;
		for (String entry : recent) if (entry.equals(functionId)) exposures++;
		// Each earlier use multiplies by 0.45, floored at 0.1: 1, 0.45, 0.2025, then 0.1 from
		// three uses on.
		return Math.max(0.1, Math.pow(0.45, exposures));
	}

	/** Keeps one hit within one phase and prevents it from crossing a threshold. */
	public static float clampToPhase(TailedBeastRaidProfile profile, int phase, float authoritativeHealth,
			float maximumHealth, float rawDamage) {
		if (!Float.isFinite(rawDamage) || rawDamage <= 0 || authoritativeHealth <= 0) return 0;
		double[] thresholds = profile.phaseThresholds();
		// phase is 1-based and uses thresholds[phase - 1]; past the last threshold the floor is 0.
		// With max 1000, threshold 0.5, phase 1 and health 520, a 100 hit is cut to 20.
		float nextThreshold = phase <= thresholds.length ? (float) (maximumHealth * thresholds[phase - 1]) : 0;
		return Math.max(0, Math.min(rawDamage, authoritativeHealth - nextThreshold));
	}

	/** Derives the phase from the current health. */
	public static int phaseForHealth(TailedBeastRaidProfile profile, float health, float maximumHealth) {
		int phase = 1;
		// Each threshold the health is at or below adds one, so thresholds 0.66 and 0.33 give
		// phase 2 at half health.
		for (double threshold : profile.phaseThresholds()) if (health <= (float) (maximumHealth * threshold)) phase++;
		return phase;
	}

	/** Immutable per-player facts used for target selection. */
	public static final class Candidate {
		public final UUID id; public final double threat, distance; public final long lastTargeted; public final int crowd;
		public Candidate(UUID id, double threat, double distance, long lastTargeted) { this(id, threat, distance, lastTargeted, 0); }
		public Candidate(UUID id, double threat, double distance, long lastTargeted, int crowd) {
			this.id = id; this.threat = Math.max(0, threat); this.distance = Math.max(0, distance);
			this.lastTargeted = lastTargeted; this.crowd = Math.max(0, crowd);
		}
	}

	/** A candidate in reach that has not been targeted for a long time takes priority. */
	static boolean starving(Candidate candidate, long now) {
		return now - candidate.lastTargeted >= STARVATION_TICKS && candidate.distance
			<= STARVATION_REACH;
	}

	public static UUID selectTarget(List<Candidate> candidates, UUID current, long currentSelectedAt,
			long now) { return selectTarget(candidates, current, currentSelectedAt, now, 0); }

	/** A bounded commitment plus a lock against near-tied target oscillation. */
	public static UUID selectTarget(List<Candidate> candidates, UUID current, long currentSelectedAt,
			long now, int actionIndex) {
		if (candidates.isEmpty()) return null;
		// Inside the 40-tick hold the current target is kept as long as it is still a candidate.
		boolean lock = current != null && now - currentSelectedAt < TARGET_HOLD_TICKS;
		if (lock) for (Candidate candidate : candidates) if (candidate.id.equals(current)) return current;
		List<Candidate> ranked = new ArrayList<>(candidates);
		// Starving candidates come first, longest-starved first, then higher score, then older
		// lastTargeted, and id text as a stable final tie-break.
		ranked.sort(Comparator
			.comparingInt((Candidate candidate) -> starving(candidate, now) ? 0 : 1)
			.thenComparingLong(candidate -> starving(candidate, now) ? candidate.lastTargeted : 0)
			.thenComparingDouble(candidate -> -score(candidate))
			.thenComparingLong(candidate -> candidate.lastTargeted)
			.thenComparing(candidate -> candidate.id.toString()));
		Candidate best = null, next = null;
		for (Candidate candidate : ranked)
			if (candidate.id.equals(current)) best = candidate; else if (next == null) next = candidate;
		if (best == null) return ranked.get(0).id;
		if (next == null) return best.id;
		// Forced switches: a starving rival, actionIndex 2 or more, or a hold of 140 ticks.
		if (starving(next, now) || actionIndex >= 2 || now - currentSelectedAt >= TARGET_MAX_HOLD_TICKS) return next.id;
		// The opener needs a stronger case to switch; after it, a rival over 0.55 of the score takes over.
		double margin = actionIndex < 1 && now - currentSelectedAt < 80 ? 1.15 : 0.55;
		// With the current target scoring 10, a rival at 7 loses under the opener's 11.5 bar but
		// wins against 5.5 afterwards.
		return score(next) > score(best) * margin ? next.id : best.id;
	}

	static double score(Candidate candidate) {
		// Threat 50, distance 14 and crowd 1 score about 4.16 + 12 + 4 = 20.2; distance adds only
		// inside 64.
		return 6 * Math.log1p(candidate.threat / 50) + Math.max(0, 64 - candidate.distance) * 0.24 + candidate.crowd * 4;
	}
}
