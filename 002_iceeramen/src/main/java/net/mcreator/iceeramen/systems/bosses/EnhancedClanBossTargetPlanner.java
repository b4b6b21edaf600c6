/*
 * Picks which reachable player an enhanced clan boss attacks next, from a list of Candidate
 * snapshots supplied as an argument. The full selectTarget overload drops unreachable entries and,
 * while its penalty window runs, the previously abandoned target. It then either picks the
 * best-scoring candidate outright or weighs the best alternative against the held target through
 * the thresholds of a RotationProfile. Candidate.score drives every comparison, and the comparator
 * in best breaks ties so that equal inputs always give the same answer. The class keeps no state:
 * hold start, action count and penalty expiry all arrive as arguments.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pure target selection for enhanced clan bosses, scoring candidates by proximity, damage dealt,
 * recent threat and line of sight, and rotating away from a held target according to a profile.
 */
public final class EnhancedClanBossTargetPlanner {

    /**
     * A candidate at surface distance 64 or more earns no proximity score, and each unit closer
     * adds DISTANCE_WEIGHT, so distance 14 contributes 50 × 0.24 = 12.
     */
    public static final double ARENA_SURFACE_DISTANCE = 64.0D;
    public static final double DISTANCE_WEIGHT = 0.24D;
    public static final double CUMULATIVE_DAMAGE_WEIGHT = 0.35D;
    public static final double NO_LINE_OF_SIGHT_PENALTY = 12.0D;
    /**
     * Before any action or hold threshold is reached, the early ratio requires an alternative to
     * beat the held target by strictly more than 25%. After that, the sustained ratio lets it win
     * once it scores at least 65% of the held target.
     */
    public static final double EARLY_SWITCH_RATIO = 1.25D;
    public static final double SUSTAINED_SWITCH_RATIO = 0.65D;
    /**
     * Two completed offensive actions or 160 held ticks move the decision to the sustained ratio.
     * Three actions or 240 ticks switch regardless of score.
     */
    public static final int SUSTAINED_ACTIONS = 2;
    public static final int FORCED_ACTIONS = 3;
    public static final long SUSTAINED_HOLD_TICKS = 8L * 20L;
    public static final long FORCED_HOLD_TICKS = 12L * 20L;
    /**
     * A window of 60 ticks, exposed through getPreviousTargetPenaltyTicks. selectTarget itself
     * only reads the expiry tick passed in as previousPenaltyUntil.
     */
    public static final long PREVIOUS_TARGET_PENALTY_TICKS = 3L * 20L;

    /**
     * This profile has no minimum hold. Its kiting hold is Long.MAX_VALUE, so the kiting branch
     * can fire only when the held time equals that maximum.
     */
    public static final RotationProfile DEFAULT_ROTATION_PROFILE =
            new RotationProfile(
                    0L,
                    EARLY_SWITCH_RATIO,
                    SUSTAINED_SWITCH_RATIO,
                    SUSTAINED_ACTIONS,
                    FORCED_ACTIONS,
                    SUSTAINED_HOLD_TICKS,
                    FORCED_HOLD_TICKS,
                    PREVIOUS_TARGET_PENALTY_TICKS,
                    Long.MAX_VALUE,
                    SUSTAINED_SWITCH_RATIO);

    /**
     * A faster rotation: it holds at least 40 ticks and goes sustained after one action or 80
     * ticks. It forces a switch after two actions or 140 ticks, and drops a kiting target after 60
     * ticks once an alternative reaches 45% of its score.
     */
    public static final RotationProfile EMS_ROTATION_PROFILE =
            new RotationProfile(40L, 1.15D, 0.55D, 1, 2, 80L, 140L, 100L, 60L, 0.45D);


    private EnhancedClanBossTargetPlanner() {
    }

    /**
     * Uses the default profile and treats the current target as not kiting.
     */
    @Nullable
    public static UUID selectTarget(
            List<Candidate> candidates,
            @Nullable UUID currentTarget,
            long currentTargetSince,
            int completedOffensiveActions,
            @Nullable UUID previousTarget,
            long previousPenaltyUntil,
            long now) {
        return selectTarget(candidates, currentTarget, currentTargetSince, completedOffensiveActions,
                previousTarget, previousPenaltyUntil, now, DEFAULT_ROTATION_PROFILE, false);
    }

    @Nullable
    public static UUID selectTarget(
            List<Candidate> candidates,
            @Nullable UUID currentTarget,
            long currentTargetSince,
            int completedOffensiveActions,
            @Nullable UUID previousTarget,
            long previousPenaltyUntil,
            long now,
            RotationProfile profile) {
        return selectTarget(candidates, currentTarget, currentTargetSince, completedOffensiveActions,
                previousTarget, previousPenaltyUntil, now, profile, false);
    }

    /**
     * Returns null only when no reachable candidate exists; otherwise the result is always the id
     * of one of the reachable candidates.
     */
    @Nullable
    public static UUID selectTarget(
            List<Candidate> candidates,
            @Nullable UUID currentTarget,
            long currentTargetSince,
            int completedOffensiveActions,
            @Nullable UUID previousTarget,
            long previousPenaltyUntil,
            long now,
            RotationProfile profile,
            boolean currentTargetKiting) {
        // A null profile falls back to the default instead of failing.
        RotationProfile effectiveProfile = profile == null
                ? DEFAULT_ROTATION_PROFILE : profile;
        List<Candidate> reachable = sanitize(candidates);
        if (reachable.isEmpty()) {
            return null;
        }

        // The current target is looked up among reachable candidates only. A held target that
        // became unreachable or left the list therefore counts as no target, and the best
        // selectable candidate is picked fresh.
        Candidate current = find(reachable, currentTarget);
        // With one reachable candidate, that candidate wins even if it is the penalized previous
        // target.
        if (reachable.size() == 1) {
            return reachable.get(0).playerId;
        }

        // While now is before previousPenaltyUntil, the previous target is removed from
        // consideration. If removing it would leave nothing, the full list is kept.
        List<Candidate> selectable = applyPreviousTargetPenalty(
                reachable, previousTarget, previousPenaltyUntil, now);
        if (selectable.isEmpty()) {
            selectable = reachable;
        }
        if (current == null) {
            return best(selectable).playerId;
        }

        // The held target still competes here even if it is also the penalized previous target,
        // because current came from the unfiltered list. The penalty only excludes it from the
        // alternatives.
        List<Candidate> alternatives = new ArrayList<>();
        for (Candidate candidate : selectable) {
            if (!candidate.playerId.equals(current.playerId)) {
                alternatives.add(candidate);
            }
        }
        // This is reached when every other reachable candidate is the penalized previous target,
        // for example two candidates where the non-held one is penalized.
        if (alternatives.isEmpty()) {
            return current.playerId;
        }
        Candidate alternative = best(alternatives);
        double currentScore = current.score();
        double alternativeScore = alternative.score();
        // A negative start tick counts as 0, a start after now gives zero held ticks, and a
        // negative action count counts as 0.
        long heldTicks = Math.max(0L, now - Math.max(0L, currentTargetSince));
        int actions = Math.max(0, completedOffensiveActions);

        // The rules run from strongest to weakest: the minimum hold keeps the target whatever the
        // scores, then the forced limits switch whatever the scores. The constructor's ordering of
        // thresholds means each later rule only applies below the earlier limits.
        if (heldTicks < effectiveProfile.minimumHoldTicks) {
            return current.playerId;
        }
        if (actions >= effectiveProfile.forcedActions
                || heldTicks >= effectiveProfile.forcedHoldTicks) {
            return alternative.playerId;
        }
        // Kiting is tested before the sustained rule, so its own ratio can apply even when the
        // sustained thresholds are not met.
        if (currentTargetKiting
                && heldTicks >= effectiveProfile.kitingHoldTicks
                && alternativeScore >= currentScore * effectiveProfile.kitingSwitchRatio) {
            return alternative.playerId;
        }
        // Example: held score 20 and best alternative 24. With the default ratios the sustained
        // rule switches because 24 ≥ 13, while the early rule keeps the target because 24 is not
        // above 25.
        if (actions >= effectiveProfile.sustainedActions
                || heldTicks >= effectiveProfile.sustainedHoldTicks) {
            return alternativeScore >= currentScore * effectiveProfile.sustainedSwitchRatio
                    ? alternative.playerId : current.playerId;
        }
        // The comparison is strict: an alternative scoring exactly earlySwitchRatio times the held
        // score does not take over.
        return alternativeScore > currentScore * effectiveProfile.earlySwitchRatio
                ? alternative.playerId : current.playerId;
    }

    /**
     * No previous-target penalty applies: previousTarget is null and the expiry is 0.
     */
    @Nullable
    public static UUID selectTarget(
            List<Candidate> candidates,
            @Nullable UUID currentTarget,
            long currentTargetSince,
            int completedOffensiveActions,
            long now) {
        return selectTarget(candidates, currentTarget, currentTargetSince, completedOffensiveActions,
                null, 0L, now);
    }

    /**
     * Null entries and unreachable candidates are dropped; a null or empty input yields an empty
     * immutable list.
     */
    private static List<Candidate> sanitize(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<Candidate> result = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.reachable) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static List<Candidate> applyPreviousTargetPenalty(
            List<Candidate> candidates, @Nullable UUID previousTarget,
            long previousPenaltyUntil, long now) {
        // The penalty expiry is exclusive: when now equals previousPenaltyUntil, the previous
        // target is selectable again.
        if (previousTarget == null || now >= previousPenaltyUntil || candidates.size() <= 1) {
            return new ArrayList<>(candidates);
        }
        List<Candidate> result = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (!previousTarget.equals(candidate.playerId)) {
                result.add(candidate);
            }
        }
        return result.isEmpty() ? new ArrayList<>(candidates) : result;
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
     * Sorts a copy, leaving the caller's list order intact, and takes the first element. The list
     * must be non-empty.
     */
    private static Candidate best(List<Candidate> candidates) {
        List<Candidate> ordered = new ArrayList<>(candidates);
        Collections.sort(ordered, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate left, Candidate right) {
                int score = Double.compare(right.score(), left.score());
                if (score != 0) {
                    return score;
                }
                // On equal scores, the candidate with the smaller lastTargetedTick comes first.
                int targeted = Long.compare(left.lastTargetedTick, right.lastTargetedTick);
                if (targeted != 0) {
                    return targeted;
                }
                // The final tie-break on the UUID's string form keeps the result independent of
                // input order.
                return left.playerId.toString().compareTo(right.playerId.toString());
            }
        });
        return ordered.get(0);
    }


    public static final class RotationProfile {

        private final long minimumHoldTicks;
        private final double earlySwitchRatio;
        private final double sustainedSwitchRatio;
        private final int sustainedActions;
        private final int forcedActions;
        private final long sustainedHoldTicks;
        private final long forcedHoldTicks;
        private final long previousTargetPenaltyTicks;
        private final long kitingHoldTicks;
        private final double kitingSwitchRatio;

        public RotationProfile(
                long minimumHoldTicks,
                double earlySwitchRatio,
                double sustainedSwitchRatio,
                int sustainedActions,
                int forcedActions,
                long sustainedHoldTicks,
                long forcedHoldTicks,
                long previousTargetPenaltyTicks,
                long kitingHoldTicks,
                double kitingSwitchRatio) {
            // Rejects negative or non-finite values, and any ordering in which a later stage could
            // precede an earlier one. The required orderings are sustainedActions ≤ forcedActions,
            // minimumHoldTicks ≤ sustainedHoldTicks ≤ forcedHoldTicks, and kitingHoldTicks ≥
            // minimumHoldTicks. A ratio of 0 is allowed and makes the matching rule switch
            // whenever the alternative scores at least 0.
            if (minimumHoldTicks < 0L
                    || !Double.isFinite(earlySwitchRatio)
                    || earlySwitchRatio < 0.0D
                    || !Double.isFinite(sustainedSwitchRatio)
                    || sustainedSwitchRatio < 0.0D
                    || sustainedActions < 0
                    || forcedActions < sustainedActions
                    || sustainedHoldTicks < minimumHoldTicks
                    || forcedHoldTicks < sustainedHoldTicks
                    || previousTargetPenaltyTicks < 0L
                    || kitingHoldTicks < minimumHoldTicks
                    || !Double.isFinite(kitingSwitchRatio)
                    || kitingSwitchRatio < 0.0D) {
                throw new IllegalArgumentException("Invalid enhanced-boss target rotation profile.");
            }
            this.minimumHoldTicks = minimumHoldTicks;
            this.earlySwitchRatio = earlySwitchRatio;
            this.sustainedSwitchRatio = sustainedSwitchRatio;
            this.sustainedActions = sustainedActions;
            this.forcedActions = forcedActions;
            this.sustainedHoldTicks = sustainedHoldTicks;
            this.forcedHoldTicks = forcedHoldTicks;
            this.previousTargetPenaltyTicks = previousTargetPenaltyTicks;
            this.kitingHoldTicks = kitingHoldTicks;
            this.kitingSwitchRatio = kitingSwitchRatio;
        }

        public long getMinimumHoldTicks() {
            return minimumHoldTicks;
        }
        public double getEarlySwitchRatio() {
            return earlySwitchRatio;
        }
        public double getSustainedSwitchRatio() {
            return sustainedSwitchRatio;
        }
        public int getSustainedActions() {
            return sustainedActions;
        }
        public int getForcedActions() {
            return forcedActions;
        }
        public long getSustainedHoldTicks() {
            return sustainedHoldTicks;
        }
        public long getForcedHoldTicks() {
            return forcedHoldTicks;
        }
        public long getPreviousTargetPenaltyTicks() {
            return previousTargetPenaltyTicks;
        }
        public long getKitingHoldTicks() {
            return kitingHoldTicks;
        }
        public double getKitingSwitchRatio() {
            return kitingSwitchRatio;
        }
    }

    /**
     * An immutable snapshot of one player's standing, validated at construction and read by score
     * and the tie-breaks in best.
     */
    public static final class Candidate {

        private final UUID playerId;
        private final double surfaceDistance;
        private final double cumulativeDamage;
        private final double recentThreat;
        private final boolean lineOfSight;
        private final boolean reachable;
        private final long lastTargetedTick;

        public Candidate(
                UUID playerId,
                double surfaceDistance,
                double cumulativeDamage,
                double recentThreat,
                boolean lineOfSight,
                boolean reachable,
                long lastTargetedTick) {
            if (playerId == null) {
                throw new IllegalArgumentException("Boss target candidate requires a player UUID.");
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
            // Negative last-targeted ticks are stored as 0, which puts such candidates first in
            // score ties.
            this.lastTargetedTick = Math.max(0L, lastTargetedTick);
        }

        /**
         * Example: distance 14, damage 20, threat 5 with line of sight gives 12 + 7 + 5 = 24;
         * without line of sight it gives 12. A distant, unseen player with no damage or threat
         * scores −12.
         */
        public double score() {
            double proximity = Math.max(0.0D, ARENA_SURFACE_DISTANCE - surfaceDistance);
            double visibility = lineOfSight ? 0.0D : NO_LINE_OF_SIGHT_PENALTY;
            return proximity * DISTANCE_WEIGHT
                    + cumulativeDamage * CUMULATIVE_DAMAGE_WEIGHT
                    + recentThreat
                    - visibility;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public double getSurfaceDistance() {
            return surfaceDistance;
        }

        public double getCumulativeDamage() {
            return cumulativeDamage;
        }

        public double getRecentThreat() {
            return recentThreat;
        }

        public boolean hasLineOfSight() {
            return lineOfSight;
        }

        public boolean isReachable() {
            return reachable;
        }

        public long getLastTargetedTick() {
            return lastTargetedTick;
        }
    }
}
