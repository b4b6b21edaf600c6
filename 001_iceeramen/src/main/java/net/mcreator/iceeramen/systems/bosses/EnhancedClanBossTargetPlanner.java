/*
 * Chooses which player a boss should target from scored candidates, weighing loyalty to the
 * current target against pressure to rotate. selectTarget drops unreachable candidates, may
 * exclude a recently dropped target while its penalty lasts, and then compares the current
 * target's score with the best alternative under thresholds that loosen the longer the current
 * target is held or attacked. The class keeps no state: the current target, when it was picked,
 * the action count, and the previous target with its penalty expiry all come from the caller on
 * each call.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public final class EnhancedClanBossTargetPlanner {
    /**
     * A surface distance of ARENA_SURFACE_DISTANCE or more gives zero proximity; at distance 14
     * proximity adds (64-14)*0.24 = 12, exactly offsetting the line-of-sight penalty.
     */
    public static final double ARENA_SURFACE_DISTANCE = 64.0D;
    public static final double DISTANCE_WEIGHT = 0.24D;
    public static final double CUMULATIVE_DAMAGE_WEIGHT = 0.35D;
    public static final double NO_LINE_OF_SIGHT_PENALTY = 12.0D;
    /**
     * The early window needs an alternative strictly above 1.25x the current score; after 2
     * actions or 160 ticks, 0.65x is enough; after 3 actions or 240 ticks the switch is forced.
     */
    public static final double EARLY_SWITCH_RATIO = 1.25D;
    public static final double SUSTAINED_SWITCH_RATIO = 0.65D;
    public static final int SUSTAINED_ACTIONS = 2;
    public static final int FORCED_ACTIONS = 3;
    public static final long SUSTAINED_HOLD_TICKS = 160L;
    public static final long FORCED_HOLD_TICKS = 240L;
    public static final long PREVIOUS_TARGET_PENALTY_TICKS = 60L;

    private EnhancedClanBossTargetPlanner() {
    }

    @Nullable
    public static UUID selectTarget(List<Candidate> candidates,
                                    @Nullable UUID currentTarget,
                                    long currentTargetSince,
                                    int completedOffensiveActions,
                                    @Nullable UUID previousTarget,
                                    long previousPenaltyExpiresAt,
                                    long currentTick) {
        List<Candidate> reachable = sanitize(candidates);
        if (reachable.isEmpty()) {
            return null;
        }

        // The current target is looked up among all reachable candidates, so it is still found if
        // it is also the penalized previous target.
        Candidate current = find(reachable, currentTarget);
        // A lone reachable candidate is returned even if it is the penalized previous target.
        if (reachable.size() == 1) {
            return reachable.get(0).playerId;
        }

        List<Candidate> available = applyPreviousTargetPenalty(
                reachable, previousTarget, previousPenaltyExpiresAt, currentTick);
        if (available.isEmpty()) {
            available = reachable;
        }

        // No current target, or one that is no longer reachable, means a fresh pick from the
        // available candidates.
        if (current == null) {
            return best(available).playerId;
        }

        List<Candidate> alternatives = new ArrayList<Candidate>();
        for (Candidate candidate : available) {
            if (!candidate.playerId.equals(current.playerId)) {
                alternatives.add(candidate);
            }
        }
        // Empty when the current target is the only available candidate, so it is kept.
        if (alternatives.isEmpty()) {
            return current.playerId;
        }

        Candidate alternative = best(alternatives);
        double currentScore = current.score();
        double alternativeScore = alternative.score();
        // A negative start is clamped to 0 and a start in the future gives age 0, so age is never
        // negative.
        long targetAge = Math.max(0L, currentTick - Math.max(0L, currentTargetSince));
        int actions = Math.max(0, completedOffensiveActions);

        // Forced rotation: the best alternative wins whatever its score, even one far below the
        // current target.
        if (actions >= FORCED_ACTIONS || targetAge >= FORCED_HOLD_TICKS) {
            return alternative.playerId;
        }

        // Example: current score 20 and alternative 13 gives 13 >= 20*0.65 = 13, so the boss
        // switches.
        if (actions >= SUSTAINED_ACTIONS || targetAge >= SUSTAINED_HOLD_TICKS) {
            return alternativeScore >= currentScore * SUSTAINED_SWITCH_RATIO
                    ? alternative.playerId : current.playerId;
        }

        // Example: with current score 20 the alternative must exceed 25; exactly 25 keeps the
        // current target.
        return alternativeScore > currentScore * EARLY_SWITCH_RATIO
                ? alternative.playerId : current.playerId;
    }

    /**
     * Overload without a previous target: passing null means the penalty filter never removes
     * anyone.
     */
    @Nullable
    public static UUID selectTarget(List<Candidate> candidates,
                                    @Nullable UUID currentTarget,
                                    long currentTargetSince,
                                    int completedOffensiveActions,
                                    long currentTick) {
        return selectTarget(candidates, currentTarget, currentTargetSince,
                completedOffensiveActions, null, 0L, currentTick);
    }

    /**
     * Drops nulls and unreachable candidates into a new list, leaving the caller's list untouched.
     */
    private static List<Candidate> sanitize(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<Candidate> result = new ArrayList<Candidate>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.reachable) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static List<Candidate> applyPreviousTargetPenalty(List<Candidate> candidates,
                                                              @Nullable UUID previousTarget,
                                                              long previousPenaltyExpiresAt,
                                                              long currentTick) {
        // The penalty applies only while currentTick is before the expiry and more than one
        // candidate remains.
        if (previousTarget == null || currentTick >= previousPenaltyExpiresAt
                || candidates.size() <= 1) {
            return new ArrayList<Candidate>(candidates);
        }
        List<Candidate> available = new ArrayList<Candidate>();
        for (Candidate candidate : candidates) {
            if (!previousTarget.equals(candidate.playerId)) {
                available.add(candidate);
            }
        }
        // If every candidate shares the previous target's id, the unfiltered list is returned so
        // the result is never empty for non-empty input.
        return available.isEmpty() ? new ArrayList<Candidate>(candidates) : available;
    }

    @Nullable
    private static Candidate find(List<Candidate> candidates, @Nullable UUID playerId) {
        if (playerId == null) {
            return null;
        }
        for (Candidate candidate : candidates) {
            if (playerId.equals(candidate.playerId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Sorts a copy by descending score; ties go to the smallest lastTargetedTick (targeted longest
     * ago), then to the UUID string order, so the pick is deterministic. The list must be
     * non-empty.
     */
    private static Candidate best(List<Candidate> candidates) {
        List<Candidate> sorted = new ArrayList<Candidate>(candidates);
        Collections.sort(sorted, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate left, Candidate right) {
                int score = Double.compare(right.score(), left.score());
                if (score != 0) {
                    return score;
                }
                int oldestTarget = Long.compare(left.lastTargetedTick, right.lastTargetedTick);
                if (oldestTarget != 0) {
                    return oldestTarget;
                }
                return left.playerId.toString().compareTo(right.playerId.toString());
            }
        });
        return sorted.get(0);
    }

    public static final class Candidate {
        private final UUID playerId;
        private final double surfaceDistance;
        private final double cumulativeDamage;
        private final double recentThreat;
        private final boolean lineOfSight;
        private final boolean reachable;
        private final long lastTargetedTick;

        /**
         * Rejects a null id and negative or non-finite pressure values; a negative
         * lastTargetedTick is clamped to 0 rather than rejected.
         */
        public Candidate(UUID playerId,
                         double surfaceDistance,
                         double cumulativeDamage,
                         double recentThreat,
                         boolean lineOfSight,
                         boolean reachable,
                         long lastTargetedTick) {
            if (playerId == null) {
                throw new IllegalArgumentException(
                        "Boss target candidate requires a player UUID.");
            }
            if (!Double.isFinite(surfaceDistance) || surfaceDistance < 0.0D
                    || !Double.isFinite(cumulativeDamage) || cumulativeDamage < 0.0D
                    || !Double.isFinite(recentThreat) || recentThreat < 0.0D) {
                throw new IllegalArgumentException(
                        "Boss target pressure values must be finite and non-negative.");
            }
            this.playerId = playerId;
            this.surfaceDistance = surfaceDistance;
            this.cumulativeDamage = cumulativeDamage;
            this.recentThreat = recentThreat;
            this.lineOfSight = lineOfSight;
            this.reachable = reachable;
            this.lastTargetedTick = Math.max(0L, lastTargetedTick);
        }

        /**
         * Example: distance 10, damage 20, threat 3, no line of sight gives 54*0.24 + 20*0.35 + 3
         * - 12 = 12.96 + 7 + 3 - 12 = 10.96. A score can be negative.
         */
        public double score() {
            double proximity = Math.max(0.0D, ARENA_SURFACE_DISTANCE - this.surfaceDistance);
            return proximity * DISTANCE_WEIGHT
                    + this.cumulativeDamage * CUMULATIVE_DAMAGE_WEIGHT
                    + this.recentThreat
                    - (this.lineOfSight ? 0.0D : NO_LINE_OF_SIGHT_PENALTY);
        }

        public UUID getPlayerId() {
            return this.playerId;
        }

        public double getSurfaceDistance() {
            return this.surfaceDistance;
        }

        public double getCumulativeDamage() {
            return this.cumulativeDamage;
        }

        public double getRecentThreat() {
            return this.recentThreat;
        }

        public boolean hasLineOfSight() {
            return this.lineOfSight;
        }

        public boolean isReachable() {
            return this.reachable;
        }

        public long getLastTargetedTick() {
            return this.lastTargetedTick;
        }
    }
}
