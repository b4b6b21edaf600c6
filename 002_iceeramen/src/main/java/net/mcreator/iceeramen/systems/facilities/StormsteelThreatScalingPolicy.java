/*
 * Turns a set of attacker snapshots into a defense plan: guard count, NPC level, health and damage
 * multipliers, a threat tier and boss eligibility. evaluate scores each distinct attacker,
 * combines the scores with group synergy, role diversity and facility pressure, smooths the result
 * against the previous score, and picks a tier with hysteresis. Context carries the previous score
 * and tier, so callers must feed each plan's score and tier back in for smoothing and hysteresis
 * to apply. Tracker does this feedback itself: it keeps recently seen attackers across ticks,
 * drops them after a grace period, and stores the last plan so a wave can lock it.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.StormsteelFacilityConfig;

public final class StormsteelThreatScalingPolicy {
    /**
     * Tier range used by resolveTier, tierFor and the Context clamps; the climb and descend loops
     * never leave 1..7.
     */
    public static final int MINIMUM_TIER = 1;
    public static final int MAXIMUM_TIER = 7;

    /**
     * Caps applied by the AttackerSnapshot constructor, so a single raw input cannot push an
     * attacker score past what these bounds allow.
     */
    public static final int MAX_INPUT_LEVEL = 100;
    public static final int MAX_INPUT_RANK = 6;
    public static final double MAX_INPUT_EFFECTIVE_STATS = 1000.0D;
    public static final double MAX_INPUT_EQUIPMENT_SCORE = 100.0D;
    public static final int MAX_INPUT_NATURES = 5;
    public static final int MAX_INPUT_ACTIVE_JUTSU = 12;
    public static final double MAX_INPUT_RECENT_DAMAGE = 1000.0D;

    private StormsteelThreatScalingPolicy() {}

    /**
     * A null context falls back to an initial context with default config, so there is no previous
     * observation and smoothing is skipped. Strategic pressure is only added when at least one
     * attacker survives selection. With no attackers the tier is still resolved from the smoothed
     * score, but the plan carries zero guards, the minimum level and multipliers, and no boss.
     */
    public static DefensePlan evaluate(List<AttackerSnapshot> attackers, Context context) {
        Context safeContext = context == null ? Context.initial(StormsteelFacilityConfig.Snapshot.defaults()) : context;
        StormsteelFacilityConfig.Snapshot config = safeContext.getConfig();
        StormsteelFacilityConfig.PolicyTuning tuning = config.getPolicyTuning();
        List<ScoredAttacker> selected = selectAttackers(attackers, tuning);
        double observed = calculateObservedScore(selected, tuning);
        if (!selected.isEmpty()) {
            observed = clamp(observed + calculateStrategicPressure(safeContext, tuning), 0.0D, tuning.getMaxThreatScore());
        }
        // The smoothed score, not the raw observed one, drives tier, guards, level and
        // multipliers, so a sudden spike or drop moves the plan gradually.
        double smoothed = safeContext.hasPreviousObservation() ? smooth(safeContext.getPreviousThreatScore(), observed, tuning) : observed;
        int tier = resolveTier(smoothed, safeContext, tuning);
        if (selected.isEmpty()) {
            return new DefensePlan(observed, smoothed, tier, 0, tuning.getMinimumNpcLevel(),
                    tuning.getMinimumHealthMultiplier(), tuning.getMinimumDamageMultiplier(),
                    false, 0, safeContext.getWaveNumber(), Collections.emptyList());
        }

        // One extra guard per full step of smoothed threat; for example minimum 2, smoothed 45 and
        // 20 per guard gives 2 + floor(2.25) = 4.
        int guardCount = tuning.getMinimumGuards()
                + (int) Math.floor(smoothed / tuning.getThreatPerAdditionalGuard());
        // Raising the floor to 1 means a plan with attackers always has at least one guard, while
        // the config's defender cap bounds the top.
        guardCount = clamp(guardCount, 1, config.getMaxDefenders());
        int totalLevel = 0;
        List<UUID> attackerIds = new ArrayList<UUID>(selected.size());
        for (ScoredAttacker attacker : selected) {
            totalLevel += attacker.snapshot.getLevel();
            attackerIds.add(attacker.snapshot.getAttackerId());
        }
        // The average is rounded half up through Math.round, so levels 10 and 11 give 10.5 and
        // then 11.
        int averageLevel = Math.round((float) totalLevel / (float) selected.size());
        // Higher tiers add a fixed level offset per tier on top of the attackers' average, and the
        // result stays within the configured NPC level range.
        int npcLevel = clamp(averageLevel + tier * tuning.getNpcTierLevelOffset(),
                tuning.getMinimumNpcLevel(), tuning.getMaximumNpcLevel());
        // Position of the smoothed score within 0..max threat; for example 25 of a 100 maximum
        // gives 0.25, so health multipliers of 1.0 to 2.0 become 1.25.
        double normalized = clamp(smoothed / tuning.getMaxThreatScore(), 0.0D, 1.0D);
        double healthMultiplier = interpolate(tuning.getMinimumHealthMultiplier(),
                tuning.getMaximumHealthMultiplier(), normalized);
        double damageMultiplier = interpolate(tuning.getMinimumDamageMultiplier(),
                tuning.getMaximumDamageMultiplier(), normalized);
        // All four conditions must hold: the caller allows a boss, and tier, smoothed score and
        // wave number each reach their configured minimum.
        boolean bossEligible = safeContext.isBossAvailable()
                && tier >= tuning.getBossMinimumTier()
                && smoothed >= tuning.getBossMinimumThreatScore()
                && safeContext.getWaveNumber() >= tuning.getBossMinimumWave();
        return new DefensePlan(observed, smoothed, tier, guardCount, npcLevel, healthMultiplier,
                damageMultiplier, bossEligible, selected.size(), safeContext.getWaveNumber(), attackerIds);
    }

    /**
     * Uses the default tuning, so it ignores any loaded config values.
     */
    public static double smooth(double previousThreatScore, double observedThreatScore) {
        return smooth(previousThreatScore, observedThreatScore, StormsteelFacilityConfig.PolicyTuning.defaults());
    }

    public static double smooth(double previousThreatScore,
                               double observedThreatScore,
                               StormsteelFacilityConfig.Snapshot config) {
        // A null config falls back to the defaults rather than failing.
        StormsteelFacilityConfig.Snapshot safe = config == null ? StormsteelFacilityConfig.Snapshot.defaults() : config;
        return smooth(previousThreatScore, observedThreatScore, safe.getPolicyTuning());
    }

    private static double smooth(double previousThreatScore,
                                 double observedThreatScore,
                                 StormsteelFacilityConfig.PolicyTuning tuning) {
        double maximum = tuning.getMaxThreatScore();
        // Both inputs are made finite and clamped to 0..max first, so NaN or infinity counts as
        // zero and cannot leak into the result.
        double previous = clamp(finiteOr(previousThreatScore, 0.0D), 0.0D, maximum);
        double observed = clamp(finiteOr(observedThreatScore, 0.0D), 0.0D, maximum);
        // Rising and falling threat use separate rates; for example previous 40 and observed 60
        // with rise alpha 0.5 gives 50, while observed 20 with fall alpha 0.25 gives 40 - 5 = 35.
        double alpha = observed >= previous ? tuning.getSmoothingRiseAlpha() : tuning.getSmoothingFallAlpha();
        return clamp(previous + ((observed - previous) * alpha), 0.0D, maximum);
    }

    private static List<ScoredAttacker> selectAttackers(List<AttackerSnapshot> attackers,
                                                        StormsteelFacilityConfig.PolicyTuning tuning) {
        // Returns an empty list for null or empty input; callers rely on that result being
        // non-null.
        if (attackers == null || attackers.isEmpty()) {
            return Collections.emptyList();
        }

        Map<UUID, ScoredAttacker> byId = new HashMap<UUID, ScoredAttacker>();
        for (AttackerSnapshot attacker : attackers) {
            // Entries without an id are dropped here, which lets the comparator and the id map
            // assume every id is non-null.
            if (attacker == null || attacker.getAttackerId() == null) {
                continue;
            }
            ScoredAttacker candidate = new ScoredAttacker(attacker, calculateAttackerScore(attacker, tuning));
            ScoredAttacker existing = byId.get(attacker.getAttackerId());
            // When an id appears more than once, the highest score wins; on equal scores the first
            // one seen is kept, because only a strictly greater score replaces it.
            if (existing == null || candidate.score > existing.score) {
                byId.put(attacker.getAttackerId(), candidate);
            }
        }

        List<ScoredAttacker> selected = new ArrayList<ScoredAttacker>(byId.values());
        // The ordering is total (score, then id text), so the result does not depend on HashMap
        // iteration order and the same input always keeps the same attackers after truncation.
        Collections.sort(selected, SCORED_ATTACKER_ORDER);
        // Keeps only the top-scoring attackers up to the tracking cap, copying the sublist so
        // later changes do not go through the sorted list.
        if (selected.size() > tuning.getMaxTrackedAttackers()) {
            selected = new ArrayList<ScoredAttacker>(selected.subList(0, tuning.getMaxTrackedAttackers()));
        }
        return selected;
    }

    private static double calculateAttackerScore(AttackerSnapshot attacker,
                                                 StormsteelFacilityConfig.PolicyTuning tuning) {
        // A linear sum of weighted inputs and flat bonuses; inputs are already capped by the
        // snapshot constructor, and the total is clamped to 0..max threat.
        double score = tuning.getBaseAttackerThreat();
        score += attacker.getLevel() * tuning.getLevelWeight();
        score += attacker.getRank() * tuning.getRankWeight();
        score += attacker.getEffectiveStats() * tuning.getEffectiveStatsWeight();
        score += attacker.getEquipmentScore() * tuning.getEquipmentWeight();
        score += attacker.getNatureCount() * tuning.getNatureWeight();
        score += attacker.hasClan() ? tuning.getClanBonus() : 0.0D;
        score += attacker.hasKekkeiGenkai() ? tuning.getKekkeiGenkaiBonus() : 0.0D;
        score += attacker.hasSageMode() ? tuning.getSageModeBonus() : 0.0D;
        score += attacker.hasActiveMode() ? tuning.getActiveModeBonus() : 0.0D;
        score += attacker.getActiveJutsuCount() * tuning.getActiveJutsuWeight();
        score += attacker.getRecentFacilityDamage() * tuning.getFacilityDamageWeight();
        score += attacker.getRecentDefenderDamage() * tuning.getDefenderDamageWeight();
        return clamp(score, 0.0D, tuning.getMaxThreatScore());
    }

    private static double calculateObservedScore(List<ScoredAttacker> attackers,
                                                 StormsteelFacilityConfig.PolicyTuning tuning) {
        if (attackers.isEmpty()) {
            return 0.0D;
        }
        double sum = 0.0D;
        Set<CombatRole> roles = EnumSet.noneOf(CombatRole.class);
        for (ScoredAttacker attacker : attackers) {
            sum += attacker.score;
            // UNKNOWN roles count toward the score sum but not toward role diversity.
            if (attacker.snapshot.getCombatRole() != CombatRole.UNKNOWN) {
                roles.add(attacker.snapshot.getCombatRole());
            }
        }
        // Each attacker after the first adds the synergy factor, capped by the group limit; for
        // example scores 10, 20 and 30 with synergy 0.1 give 60 × 1.2 = 72, and two distinct roles
        // with a bonus of 5 make 77.
        double multiplier = 1.0D + tuning.getExtraAttackerSynergy() * (attackers.size() - 1);
        multiplier = Math.min(multiplier, tuning.getMaxGroupMultiplier());
        // The first distinct role earns nothing, so one role or none gives zero diversity.
        double diversity = Math.max(0, roles.size() - 1) * tuning.getRoleDiversityBonus();
        return clamp(sum * multiplier + diversity, 0.0D, tuning.getMaxThreatScore());
    }

    private static double calculateStrategicPressure(Context context,
                                                     StormsteelFacilityConfig.PolicyTuning tuning) {
        // Facility tier 1 adds nothing; each tier above it adds one weight step.
        double facilityTierPressure = Math.max(0, context.getFacilityTier() - 1) * tuning.getFacilityTierWeight();
        // Full health (ratio 1.0) adds no pressure, and a destroyed facility (0.0) adds the whole
        // weight.
        double healthPressure = (1.0D - context.getFacilityHealthRatio()) * tuning.getMissingHealthWeight();
        // 1200 ticks per minute
        double elapsedMinutes = context.getAttackDurationTicks() / 1200.0D;
        // Duration pressure grows linearly with minutes under attack until it reaches the
        // configured bonus cap; for example 6000 ticks is 5 minutes.
        double durationPressure = Math.min(tuning.getMaximumAttackDurationBonus(),
                elapsedMinutes * tuning.getAttackDurationWeightPerMinute());
        // Pressure is not clamped here; evaluate clamps it together with the observed score.
        return facilityTierPressure + healthPressure + durationPressure;
    }

    private static int resolveTier(double smoothedThreatScore,
                                   Context context,
                                   StormsteelFacilityConfig.PolicyTuning tuning) {
        // Thresholds are read as ascending entries: index i is the score needed to enter tier i +
        // 2. The climb loop reads up to index MAXIMUM_TIER - 2, so the array needs at least six
        // entries.
        double[] thresholds = tuning.getTierThresholds();
        if (!context.hasPreviousObservation()) {
            return tierFor(smoothedThreatScore, thresholds);
        }
        // With history, the walk starts from the previous tier and moves at most as far as the
        // score justifies, one tier per step.
        int tier = clamp(context.getPreviousTier(), MINIMUM_TIER, MAXIMUM_TIER);
        double hysteresis = tuning.getTierHysteresis();
        // To climb, the score must pass the next threshold by the hysteresis margin; for example
        // thresholds 10 and 20 with hysteresis 2 keep tier 2 until the score reaches 22.
        while (tier < MAXIMUM_TIER && smoothedThreatScore >= thresholds[tier - 1] + hysteresis) {
            tier++;
        }
        // To drop, the score must fall below the current tier's own entry threshold minus the
        // margin; in the same example tier 2 holds until the score goes under 8. The gap between 8
        // and 22 stops the tier from flapping near a boundary.
        while (tier > MINIMUM_TIER && smoothedThreatScore < thresholds[tier - 2] - hysteresis) {
            tier--;
        }
        return tier;
    }

    private static int tierFor(double threatScore, double[] thresholds) {
        int tier = MINIMUM_TIER;
        // Counts thresholds reached in order and stops at the first one missed; for example
        // thresholds 10, 20, 30 and score 25 give tier 3.
        for (double threshold : thresholds) {
            if (threatScore < threshold) {
                break;
            }
            tier++;
        }
        return clamp(tier, MINIMUM_TIER, MAXIMUM_TIER);
    }

    /**
     * Linear blend where position 0 gives minimum and 1 gives maximum; evaluate always passes a
     * position clamped to 0..1.
     */
    private static double interpolate(double minimum, double maximum, double position) {
        return minimum + (maximum - minimum) * position;
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
    }

    /**
     * If minimum exceeds maximum, the outer max makes the result minimum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * UNKNOWN is the default for snapshots without a role and is excluded from the diversity
     * bonus.
     */
    public enum CombatRole {
        UNKNOWN,
        FRONTLINE,
        DAMAGE,
        SUPPORT,
        CONTROL,
        FACILITY_ATTACKER
    }

    /**
     * Pairs a snapshot with its score, computed once so that sorting and duplicate checks do not
     * recompute it.
     */
    private static final class ScoredAttacker {
        private final AttackerSnapshot snapshot;
        private final double score;

        private ScoredAttacker(AttackerSnapshot snapshot, double score) {
            this.snapshot = snapshot;
            this.score = score;
        }
    }

    /**
     * Highest score first; ties are broken by ascending id text so that truncation to the tracking
     * cap is deterministic. Ids must be non-null, which selectAttackers ensures.
     */
    private static final Comparator<ScoredAttacker> SCORED_ATTACKER_ORDER = new Comparator<ScoredAttacker>() {
        @Override
        public int compare(ScoredAttacker left, ScoredAttacker right) {
            int byScore = Double.compare(right.score, left.score);
            return byScore != 0 ? byScore : left.snapshot.getAttackerId().toString().compareTo(
                    right.snapshot.getAttackerId().toString());
        }
    };

    public static final class AttackerSnapshot {
        private final UUID attackerId;
        private final int level;
        private final int rank;
        private final double effectiveStats;
        private final double equipmentScore;
        private final int natureCount;
        private final boolean clan;
        private final boolean kekkeiGenkai;
        private final boolean sageMode;
        private final boolean activeMode;
        private final int activeJutsuCount;
        private final double recentFacilityDamage;
        private final double recentDefenderDamage;
        private final CombatRole combatRole;

        /**
         * Every numeric input is clamped to 0..its MAX_INPUT cap, and non-finite doubles become 0
         * first. The id is stored unchecked, so a null id is allowed here and only filtered out
         * later.
         */
        private AttackerSnapshot(Builder builder) {
            this.attackerId = builder.attackerId;
            this.level = clamp(builder.level, 0, MAX_INPUT_LEVEL);
            this.rank = clamp(builder.rank, 0, MAX_INPUT_RANK);
            this.effectiveStats = clamp(finiteOr(builder.effectiveStats, 0.0D),
                    0.0D, MAX_INPUT_EFFECTIVE_STATS);
            this.equipmentScore = clamp(finiteOr(builder.equipmentScore, 0.0D),
                    0.0D, MAX_INPUT_EQUIPMENT_SCORE);
            this.natureCount = clamp(builder.natureCount, 0, MAX_INPUT_NATURES);
            this.clan = builder.clan;
            this.kekkeiGenkai = builder.kekkeiGenkai;
            this.sageMode = builder.sageMode;
            this.activeMode = builder.activeMode;
            this.activeJutsuCount = clamp(builder.activeJutsuCount, 0, MAX_INPUT_ACTIVE_JUTSU);
            this.recentFacilityDamage = clamp(finiteOr(builder.recentFacilityDamage, 0.0D),
                    0.0D, MAX_INPUT_RECENT_DAMAGE);
            this.recentDefenderDamage = clamp(finiteOr(builder.recentDefenderDamage, 0.0D),
                    0.0D, MAX_INPUT_RECENT_DAMAGE);
            // A null role becomes UNKNOWN, so getCombatRole never returns null.
            this.combatRole = builder.combatRole == null ? CombatRole.UNKNOWN : builder.combatRole;
        }

        public static Builder builder(UUID attackerId) {
            return new Builder(attackerId);
        }

        public UUID getAttackerId() { return attackerId; }
        public int getLevel() { return level; }
        public int getRank() { return rank; }
        public double getEffectiveStats() { return effectiveStats; }
        public double getEquipmentScore() { return equipmentScore; }
        public int getNatureCount() { return natureCount; }
        public boolean hasClan() { return clan; }
        public boolean hasKekkeiGenkai() { return kekkeiGenkai; }
        public boolean hasSageMode() { return sageMode; }
        public boolean hasActiveMode() { return activeMode; }
        public int getActiveJutsuCount() { return activeJutsuCount; }
        public double getRecentFacilityDamage() { return recentFacilityDamage; }
        public double getRecentDefenderDamage() { return recentDefenderDamage; }
        public CombatRole getCombatRole() { return combatRole; }

        public static final class Builder {
            private final UUID attackerId;
            private int level;
            private int rank;
            private double effectiveStats;
            private double equipmentScore;
            private int natureCount;
            private boolean clan;
            private boolean kekkeiGenkai;
            private boolean sageMode;
            private boolean activeMode;
            private int activeJutsuCount;
            private double recentFacilityDamage;
            private double recentDefenderDamage;
            /**
             * Unset fields stay at Java defaults (0, false) apart from the role, which starts as
             * UNKNOWN.
             */
            private CombatRole combatRole = CombatRole.UNKNOWN;

            private Builder(UUID attackerId) {
                this.attackerId = attackerId;
            }

            public Builder level(int level) { this.level = level; return this; }
            public Builder rank(int rank) { this.rank = rank; return this; }
            public Builder effectiveStats(double effectiveStats) { this.effectiveStats = effectiveStats; return this; }
            public Builder equipmentScore(double equipmentScore) { this.equipmentScore = equipmentScore; return this; }
            public Builder natureCount(int natureCount) { this.natureCount = natureCount; return this; }
            public Builder clan(boolean clan) { this.clan = clan; return this; }
            public Builder kekkeiGenkai(boolean kekkeiGenkai) { this.kekkeiGenkai = kekkeiGenkai; return this; }
            public Builder sageMode(boolean sageMode) { this.sageMode = sageMode; return this; }
            public Builder activeMode(boolean activeMode) { this.activeMode = activeMode; return this; }
            public Builder activeJutsuCount(int activeJutsuCount) { this.activeJutsuCount = activeJutsuCount; return this; }
            public Builder recentFacilityDamage(double recentFacilityDamage) { this.recentFacilityDamage = recentFacilityDamage; return this; }
            public Builder recentDefenderDamage(double recentDefenderDamage) { this.recentDefenderDamage = recentDefenderDamage; return this; }
            public Builder combatRole(CombatRole combatRole) { this.combatRole = combatRole; return this; }
            public AttackerSnapshot build() { return new AttackerSnapshot(this); }
        }
    }

    public static final class Context {
        private final StormsteelFacilityConfig.Snapshot config;
        private final boolean previousObservation;
        private final double previousThreatScore;
        private final int previousTier;
        private final int waveNumber;
        private final boolean bossAvailable;
        private final int facilityTier;
        private final double facilityHealthRatio;
        private final long attackDurationTicks;

        /**
         * A null config is replaced by the defaults before the previous score is clamped, because
         * that clamp uses this config's maximum threat.
         */
        private Context(Builder builder) {
            this.config = builder.config == null ? StormsteelFacilityConfig.Snapshot.defaults() : builder.config;
            this.previousObservation = builder.previousObservation;
            // previousObservation is set only through previous(), so a clamped score is still
            // treated as history when the flag is set.
            this.previousThreatScore = clamp(finiteOr(builder.previousThreatScore, 0.0D),
                    0.0D, this.config.getPolicyTuning().getMaxThreatScore());
            this.previousTier = clamp(builder.previousTier, MINIMUM_TIER, MAXIMUM_TIER);
            // Wave numbers below 1 become 1.
            this.waveNumber = Math.max(1, builder.waveNumber);
            this.bossAvailable = builder.bossAvailable;
            this.facilityTier = clamp(builder.facilityTier, MINIMUM_TIER, MAXIMUM_TIER);
            // A non-finite health ratio counts as full health, so it adds no pressure rather than
            // the maximum.
            this.facilityHealthRatio = clamp(finiteOr(builder.facilityHealthRatio, 1.0D), 0.0D, 1.0D);
            // Negative durations become zero and add no duration pressure.
            this.attackDurationTicks = Math.max(0L, builder.attackDurationTicks);
        }

        /**
         * A context with no previous observation, wave 1, boss allowed, facility tier 1, full
         * health and zero duration.
         */
        public static Context initial(StormsteelFacilityConfig.Snapshot config) {
            return builder(config).build();
        }

        public static Builder builder(StormsteelFacilityConfig.Snapshot config) {
            return new Builder(config);
        }

        public StormsteelFacilityConfig.Snapshot getConfig() { return config; }
        public boolean hasPreviousObservation() { return previousObservation; }
        public double getPreviousThreatScore() { return previousThreatScore; }
        public int getPreviousTier() { return previousTier; }
        public int getWaveNumber() { return waveNumber; }
        public boolean isBossAvailable() { return bossAvailable; }
        public int getFacilityTier() { return facilityTier; }
        public double getFacilityHealthRatio() { return facilityHealthRatio; }
        public long getAttackDurationTicks() { return attackDurationTicks; }

        public static final class Builder {
            private final StormsteelFacilityConfig.Snapshot config;
            private boolean previousObservation;
            private double previousThreatScore;
            private int previousTier = MINIMUM_TIER;
            private int waveNumber = 1;
            /**
             * Boss spawns default to allowed; evaluate still requires the tier, score and wave
             * minimums.
             */
            private boolean bossAvailable = true;
            private int facilityTier = MINIMUM_TIER;
            private double facilityHealthRatio = 1.0D;
            private long attackDurationTicks;

            private Builder(StormsteelFacilityConfig.Snapshot config) {
                this.config = config;
            }

            /**
             * Records history for smoothing and hysteresis; without this call evaluate uses the
             * observed score as-is and picks the tier directly from the thresholds.
             */
            public Builder previous(double score, int tier) {
                this.previousObservation = true;
                this.previousThreatScore = score;
                this.previousTier = tier;
                return this;
            }

            public Builder waveNumber(int waveNumber) { this.waveNumber = waveNumber; return this; }
            public Builder bossAvailable(boolean bossAvailable) { this.bossAvailable = bossAvailable; return this; }
            public Builder facilityTier(int facilityTier) { this.facilityTier = facilityTier; return this; }
            public Builder facilityHealthRatio(double facilityHealthRatio) { this.facilityHealthRatio = facilityHealthRatio; return this; }
            public Builder attackDurationTicks(long attackDurationTicks) { this.attackDurationTicks = attackDurationTicks; return this; }
            public Context build() { return new Context(this); }
        }
    }

    public static final class DefensePlan {
        private final double observedThreatScore;
        private final double threatScore;
        private final int tier;
        private final int guardCount;
        private final int npcLevel;
        private final double healthMultiplier;
        private final double damageMultiplier;
        private final boolean bossEligible;
        private final int attackerCount;
        private final int waveNumber;
        private final List<UUID> attackerIds;

        private DefensePlan(double observedThreatScore,
                            double threatScore,
                            int tier,
                            int guardCount,
                            int npcLevel,
                            double healthMultiplier,
                            double damageMultiplier,
                            boolean bossEligible,
                            int attackerCount,
                            int waveNumber,
                            List<UUID> attackerIds) {
            this.observedThreatScore = observedThreatScore;
            this.threatScore = threatScore;
            this.tier = tier;
            this.guardCount = guardCount;
            this.npcLevel = npcLevel;
            this.healthMultiplier = healthMultiplier;
            this.damageMultiplier = damageMultiplier;
            this.bossEligible = bossEligible;
            this.attackerCount = attackerCount;
            this.waveNumber = waveNumber;
            // Copies the ids into an unmodifiable list, so later changes to the caller's list do
            // not show up in the plan.
            this.attackerIds = Collections.unmodifiableList(new ArrayList<UUID>(attackerIds));
        }

        public double getObservedThreatScore() { return observedThreatScore; }
        public double getThreatScore() { return threatScore; }
        /**
         * Same value as getThreatScore: the smoothed score, not the observed one.
         */
        public double getScore() { return threatScore; }
        public int getTier() { return tier; }
        public int getGuardCount() { return guardCount; }
        public int getNpcLevel() { return npcLevel; }
        public double getHealthMultiplier() { return healthMultiplier; }
        public double getDamageMultiplier() { return damageMultiplier; }
        public boolean isBossEligible() { return bossEligible; }
        public int getAttackerCount() { return attackerCount; }
        public int getWaveNumber() { return waveNumber; }
        public List<UUID> getAttackerIds() { return attackerIds; }
    }

    /**
     * Holds the state shared across ticks: attackers keyed by id in insertion order, the highest
     * tick seen, and the last plan. The last plan supplies the previous score and tier for the
     * next observe. All public methods are synchronized on the tracker.
     */
    public static final class Tracker {
        private final StormsteelFacilityConfig.Snapshot config;
        private final Map<UUID, TrackedAttacker> tracked = new LinkedHashMap<UUID, TrackedAttacker>();
        private long currentTick;
        private boolean initialized;
        private DefensePlan currentPlan;

        public Tracker(StormsteelFacilityConfig.Snapshot config) {
            this.config = config == null ? StormsteelFacilityConfig.Snapshot.defaults() : config;
        }

        /**
         * Same as the four-argument form with boss spawns allowed.
         */
        public synchronized DefensePlan observe(long tick, List<AttackerSnapshot> attackers, int waveNumber) {
            return observe(tick, attackers, waveNumber, true);
        }

        /**
         * The context built here sets only wave and boss availability, so facility tier, health
         * and duration keep their builder defaults and add no strategic pressure.
         */
        public synchronized DefensePlan observe(long tick,
                                                List<AttackerSnapshot> attackers,
                                                int waveNumber,
                                                boolean bossAvailable) {
            // The first call takes the tick as given (floored at 0); later calls never move the
            // clock backwards, so an older tick is treated as the current one.
            this.currentTick = initialized ? Math.max(this.currentTick, tick) : Math.max(0L, tick);
            this.initialized = true;
            StormsteelFacilityConfig.PolicyTuning tuning = config.getPolicyTuning();
            // Incoming attackers are de-duplicated and capped the same way evaluate does before
            // they are merged into the tracked set.
            List<ScoredAttacker> incoming = selectAttackers(attackers, tuning);
            // Re-putting a known id refreshes its snapshot, score and last-seen tick;
            // LinkedHashMap keeps the entry at its original insertion position.
            for (ScoredAttacker scored : incoming) {
                tracked.put(scored.snapshot.getAttackerId(),
                        new TrackedAttacker(scored.snapshot, currentTick, scored.score));
            }
            long grace = tuning.getAttackerLeaveGraceTicks();
            Iterator<Map.Entry<UUID, TrackedAttacker>> iterator = tracked.entrySet().iterator();
            while (iterator.hasNext()) {
                TrackedAttacker attacker = iterator.next().getValue();
                // An attacker is kept while the gap equals the grace and dropped once it exceeds
                // it; for example with grace 40, one last seen at 100 survives at 140 and is
                // removed at 141.
                if (currentTick - attacker.lastSeenTick > grace) {
                    iterator.remove();
                }
            }
            // Expiry runs before trimming, so the cap only ranks attackers still inside the grace
            // window.
            trimTracked(tuning.getMaxTrackedAttackers());

            // Attackers missing from this tick but still inside the grace window are evaluated
            // with their last snapshot, so a briefly absent attacker still counts toward the
            // threat.
            List<AttackerSnapshot> stable = new ArrayList<AttackerSnapshot>(tracked.size());
            for (TrackedAttacker attacker : tracked.values()) {
                stable.add(attacker.snapshot);
            }
            Context.Builder context = Context.builder(config)
                    .waveNumber(waveNumber)
                    .bossAvailable(bossAvailable);
            // The first plan after construction or clear has no history, so its score is
            // unsmoothed and its tier comes straight from the thresholds.
            if (currentPlan != null) {
                context.previous(currentPlan.getThreatScore(), currentPlan.getTier());
            }
            currentPlan = evaluate(stable, context.build());
            return currentPlan;
        }

        /**
         * Without an observed plan, a plan for no attackers under an initial context is built on
         * the spot, and it is not stored as the current plan. The tick recorded is the tracker's
         * clock, which is 0 before any observe.
         */
        public synchronized WaveSnapshot lockWave(long generation) {
            DefensePlan plan = currentPlan;
            if (plan == null) {
                plan = evaluate(Collections.<AttackerSnapshot>emptyList(), Context.initial(config));
            }
            return new WaveSnapshot(generation, currentTick, plan);
        }

        public synchronized DefensePlan getCurrentPlan() { return currentPlan; }

        /**
         * After clearing, the next observe accepts any tick and evaluates without history.
         */
        public synchronized void clear() {
            tracked.clear();
            currentPlan = null;
            currentTick = 0L;
            initialized = false;
        }

        /**
         * Uses the same order as SCORED_ATTACKER_ORDER (score descending, then id text), so the
         * attackers kept match the ones evaluate would keep.
         */
        private void trimTracked(int maximum) {
            if (tracked.size() <= maximum) {
                return;
            }
            List<TrackedAttacker> ranked = new ArrayList<TrackedAttacker>(tracked.values());
            Collections.sort(ranked, new Comparator<TrackedAttacker>() {
                @Override public int compare(TrackedAttacker left, TrackedAttacker right) {
                    int byScore = Double.compare(right.score, left.score);
                    return byScore != 0 ? byScore : left.snapshot.getAttackerId().toString()
                            .compareTo(right.snapshot.getAttackerId().toString());
                }
            });
            // Survivors are collected first and then removed from the live map, so the remaining
            // entries keep their insertion order.
            Map<UUID, TrackedAttacker> retained = new HashMap<UUID, TrackedAttacker>();
            // The bound also uses the list size, so a cap larger than the list cannot index past
            // its end.
            for (int i = 0; i < Math.min(maximum, ranked.size()); i++) {
                TrackedAttacker attacker = ranked.get(i);
                retained.put(attacker.snapshot.getAttackerId(), attacker);
            }
            Iterator<UUID> iterator = tracked.keySet().iterator();
            while (iterator.hasNext()) {
                if (!retained.containsKey(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Pairs a plan with the caller's generation value and the tick it was taken at, so a wave
     * keeps using this plan after the tracker moves on.
     */
    public static final class WaveSnapshot {
        private final long generation;
        private final long lockedAtTick;
        private final DefensePlan defensePlan;

        private WaveSnapshot(long generation, long lockedAtTick, DefensePlan defensePlan) {
            this.generation = generation;
            this.lockedAtTick = lockedAtTick;
            this.defensePlan = defensePlan;
        }

        public long getGeneration() { return generation; }
        public long getLockedAtTick() { return lockedAtTick; }
        public DefensePlan getDefensePlan() { return defensePlan; }
    }

    private static final class TrackedAttacker {
        private final AttackerSnapshot snapshot;
        /**
         * Compared with the tracker's clock for grace expiry; it is refreshed each time the id
         * shows up in an observe call.
         */
        private final long lastSeenTick;
        private final double score;

        private TrackedAttacker(AttackerSnapshot snapshot, long lastSeenTick, double score) {
            this.snapshot = snapshot;
            this.lastSeenTick = lastSeenTick;
            this.score = score;
        }
    }
}
