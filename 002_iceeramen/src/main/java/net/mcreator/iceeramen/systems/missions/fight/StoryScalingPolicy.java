package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Map-boss power model: scales an encounter's enemy from the owner's power
 * relative to the challenge rating, and labels the resulting difficulty.
 */
public final class StoryScalingPolicy {

    public static final double DEFAULT_SCALE_UP = 0.60;
    public static final double DEFAULT_SCALE_DOWN = 0.25;

    /** Cap on the real players counted for a team. */
    public static final int MAX_TEAM_PLAYERS = 4;
    public static final int MAX_ADDS_PER_WAVE = 6;
    public static final double INSTANCE_RADIUS = 64.0;
    public static final int SYNC_MARGIN = 5;
    public static final double OWNER_MIN_DAMAGE_SHARE = 0.20;

    static final double HEALTH_PER_POWER = 0.045;
    static final double DAMAGE_PER_POWER = 0.022;
    static final double MIN_SYNC_SCALE = 0.20;
    /**
     * Indexed directly by elite tier, so it must keep exactly four entries, one for each tier 0-3.
     */
    private static final double[] ELITE_HEALTH = { 1.00, 1.15, 1.30, 1.50 };
    public static final double LEGEND_STAT_MULTIPLIER = 1.30;
    public static final double MIN_SPEED_SCALE = 0.85;
    public static final double MAX_SPEED_SCALE = 1.15;

    private StoryScalingPolicy() {}

    public enum Mode {
        SHINOBI,
        LEGEND;

        /** A retired mode name. */
        public static final String RETIRED_HERO = "hero";

        public static Mode parse(String value) {
            if (value == null || value.trim().isEmpty())
                return SHINOBI;
            // valueOf throws IllegalArgumentException for any other name, the retired ones
            // included. Locale.ROOT keeps case mapping independent of the default locale.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }

        /** Whether a value is one of the retired mode names. */
        public static boolean isRetired(@Nullable String value) {
            if (value == null)
                return false;
            String word = value.trim().toLowerCase(Locale.ROOT);
            return RETIRED_HERO.equals(word) || "genin".equals(word);
        }

        /** The lower-case name that {@link #parse} accepts for this mode. */
        public String commandName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Lenient form of {@link #parse(String)}: yields {@link #SHINOBI} for
         *  unknown names instead of throwing. */
        public static Mode parseOrDefault(@Nullable String value) {
            // Only the unknown-name exception is caught, and blank or null input already maps to
            // SHINOBI in parse.
            try {
                return parse(value);
            } catch (IllegalArgumentException unknown) {
                return SHINOBI;
            }
        }

        public String displayName() {
            return this == LEGEND ? "Legend" : "Shinobi";
        }
    }

    public enum Label {
        EASY("Easy", "green"),
        FAIR("Fair", "yellow"),
        HARD("Hard", "gold"),
        DEADLY("Deadly", "red");

        public final String displayName;
        public final String color;

        Label(String displayName, String color) {
            this.displayName = displayName;
            this.color = color;
        }
    }

    /**
     * Per-map caps on pacing, elite tier, adds per wave and phase shift.
     */
    public static final class Caps {
        /**
         * Uses the widest values the constructor accepts, so it bounds nothing beyond the fixed
         * clamps in scale.
         */
        public static final Caps NONE = new Caps(0.60, 1.30, 3, MAX_ADDS_PER_WAVE, 0.10);

        public final double paceMin;
        public final double paceMax;
        public final int eliteMax;
        public final int addsMax;
        public final double phaseShiftMax;

        public Caps(double paceMin, double paceMax, int eliteMax, int addsMax, double phaseShiftMax) {
            if (!(paceMin >= 0.60 && paceMax <= 1.30 && paceMin <= paceMax))
                throw new IllegalArgumentException("Pace caps must satisfy 0.6 <= min <= max <= 1.3.");
            if (eliteMax < 0 || eliteMax > 3)
                throw new IllegalArgumentException("Elite cap must be 0-3.");
            if (addsMax < 1 || addsMax > MAX_ADDS_PER_WAVE)
                throw new IllegalArgumentException("Adds cap must be 1-" + MAX_ADDS_PER_WAVE + ".");
            if (!(phaseShiftMax >= 0.0 && phaseShiftMax <= 0.10))
                throw new IllegalArgumentException("Phase shift cap must be within [0, 0.1].");
            this.paceMin = paceMin;
            this.paceMax = paceMax;
            this.eliteMax = eliteMax;
            this.addsMax = addsMax;
            this.phaseShiftMax = phaseShiftMax;
        }

        double pace(double value) {
            return clamp(value, paceMin, paceMax);
        }
    }

    public static final class Challenge {
        public final int cr;
        public final double scaleUp;
        public final double scaleDown;
        public final int floorLevel;
        public final Caps caps;

        public Challenge(int cr, double scaleUp, double scaleDown, int floorLevel) {
            this(cr, scaleUp, scaleDown, floorLevel, Caps.NONE);
        }

        public Challenge(int cr, double scaleUp, double scaleDown, int floorLevel, @Nullable Caps caps) {
            if (cr < 1 || cr > 150)
                throw new IllegalArgumentException("Challenge rating must be 1-150.");
            // The negated test also rejects NaN factors.
            if (!(scaleUp >= 0 && scaleUp <= 1 && scaleDown >= 0 && scaleDown <= 1))
                throw new IllegalArgumentException("Scale factors must be within [0, 1].");
            this.cr = cr;
            this.scaleUp = scaleUp;
            this.scaleDown = scaleDown;
            // The floor level is clamped rather than rejected.
            this.floorLevel = Math.max(1, Math.min(100, floorLevel));
            // A null caps value falls back to NONE, so caps is never null afterwards.
            this.caps = caps == null ? Caps.NONE : caps;
        }

        public static Challenge of(int cr) {
            return new Challenge(cr, DEFAULT_SCALE_UP, DEFAULT_SCALE_DOWN, 1);
        }

        public boolean isWall() {
            // The constructor forbids negatives, so this is true only for a scaleDown of exactly
            // 0.
            return scaleDown <= 0.0;
        }
    }

    public static final class Team {
        public final int realPlayers;
        public final int npcSquadMembers;

        public Team(int realPlayers, int npcSquadMembers) {
            // Out-of-range counts are clamped rather than rejected. The largest health factor is
            // therefore 1 + 2.1 + 2.8 = 5.9.
            this.realPlayers = Math.max(1, Math.min(MAX_TEAM_PLAYERS, realPlayers));
            this.npcSquadMembers = Math.max(0, Math.min(8, npcSquadMembers));
        }

        public static Team solo() {
            return new Team(1, 0);
        }

        public double bossHealthFactor() {
            return 1.0 + 0.70 * (realPlayers - 1) + 0.35 * npcSquadMembers;
        }

        public double bossDamageFactor() {
            return 1.0 + 0.10 * (realPlayers - 1);
        }

        public double addFactor() {
            return 1.0 + 0.50 * (realPlayers - 1) + 0.25 * npcSquadMembers;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Team
                    && ((Team) other).realPlayers == realPlayers
                    && ((Team) other).npcSquadMembers == npcSquadMembers;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals, since both use only the two clamped counts.
            return realPlayers * 31 + npcSquadMembers;
        }

        @Override
        public String toString() {
            return realPlayers + (realPlayers == 1 ? " player" : " players")
                    + (npcSquadMembers > 0 ? " + " + npcSquadMembers + " squad NPC" : "");
        }
    }

    public static final class Result {
        public final double ownerPower;
        public final double enemyPower;
        public final int level;
        public final int eliteTier;
        public final double healthMultiplier;
        public final double damageMultiplier;
        public final double cooldownScale;
        public final double recoveryScale;
        public final double windupScale;
        public final double aggressionScale;
        /**
         * Boss movement scale derived from the same pace signal as cooldowns,
         * kept within {@link #MIN_SPEED_SCALE} and {@link #MAX_SPEED_SCALE}.
         */
        public final double speedScale;
        public final double phaseShift;
        public final double addCountMultiplier;
        /** Extra adds per wave, one from elite tier 2 up. */
        public final int extraAddsPerWave;
        /**
         * The full authored move kit: from elite tier 3, or always in Legend.
         */
        public final boolean fullKit;
        public final Label label;
        public final Mode mode;
        public final Team team;
        /** The map's adds ceiling, which {@link #addCount} never exceeds. */
        private final int addsCap;

        Result(double ownerPower, double enemyPower, int level, int eliteTier,
               double healthMultiplier, double damageMultiplier, double cooldownScale,
               double recoveryScale, double windupScale, double aggressionScale, double speedScale,
               double phaseShift, double addCountMultiplier, int extraAddsPerWave, boolean fullKit,
               Label label, Mode mode, Team team, int addsCap) {
            this.ownerPower = ownerPower;
            this.enemyPower = enemyPower;
            this.level = level;
            this.eliteTier = eliteTier;
            this.healthMultiplier = healthMultiplier;
            this.damageMultiplier = damageMultiplier;
            this.cooldownScale = cooldownScale;
            this.recoveryScale = recoveryScale;
            this.windupScale = windupScale;
            this.aggressionScale = aggressionScale;
            this.speedScale = speedScale;
            this.phaseShift = phaseShift;
            this.addCountMultiplier = addCountMultiplier;
            this.extraAddsPerWave = extraAddsPerWave;
            this.fullKit = fullKit;
            this.label = label;
            this.mode = mode;
            this.team = team;
            this.addsCap = addsCap;
        }

        /**
         * The size of one add wave for this encounter: the base count scaled by
         * {@link #addCountMultiplier}, plus the extra adds, bounded to the map's
         * adds cap. Always at least one when the base wave had any.
         */
        public int addCount(int baseCount) {
            if (baseCount <= 0)
                return 0;
            // Rounding up means any positive base scales to at least one add before the cap. For
            // base 4 with two players, ceil(4 × 1.5) + 1 = 7, which a cap of 6 cuts to 6.
            int scaled = (int) Math.ceil(baseCount * addCountMultiplier) + extraAddsPerWave;
            // Caps guarantees addsCap is at least 1, so this lower bound never conflicts with the
            // cap.
            return Math.max(1, Math.min(addsCap, scaled));
        }
    }

    public static double enemyPower(double ownerPower, Challenge challenge) {
        double gap = ownerPower - challenge.cr;
        // Owners above the CR pull the enemy up by scaleUp, and owners below pull it down by
        // scaleDown. For CR 50 with the defaults, owner 70 gives 62 and owner 30 gives 45.
        return challenge.cr + (gap >= 0.0
                ? challenge.scaleUp * gap
                : challenge.scaleDown * gap);
    }

    /**
     * Tiers are tested from highest down. Either a large gap over the CR or a high absolute power
     * is enough. For owner 110 at CR 100, the gap is only 10, but the power is over 108, so the
     * tier is 2.
     */
    public static int eliteTier(double ownerPower, int cr) {
        double gap = ownerPower - cr;
        if (gap >= 55.0 || ownerPower > 116.0)
            return 3;
        if (gap >= 40.0 || ownerPower > 108.0)
            return 2;
        if (gap >= 25.0 || ownerPower > 100.0)
            return 1;
        return 0;
    }

    /**
     * The power at which the ordinary health and damage curves together match
     * the Legend stat multipliers applied at {@code power}.
     */
    public static double legendPower(double power) {
        // The quadratic is the expanded product of the health and damage curves: (1 + 0.045p)(1 +
        // 0.022p) = 1 + 0.067p + 0.00099p². The slope and curvature literals must stay equal to
        // the sum and the product of HEALTH_PER_POWER and DAMAGE_PER_POWER.
        double capped = Math.max(0.0, power);
        double curvature = 0.00099;
        double slope = 0.067;
        // The target is always at least 1.69, so 1 - target is negative and the discriminant stays
        // positive. For power 0 the result is about 9.1.
        double target = (LEGEND_STAT_MULTIPLIER * LEGEND_STAT_MULTIPLIER)
                * (1.0 + HEALTH_PER_POWER * capped)
                * (1.0 + DAMAGE_PER_POWER * capped);
        // This takes the positive root, the only one that is a meaningful power.
        return (-slope + Math.sqrt(slope * slope - 4.0 * curvature * (1.0 - target)))
                / (2.0 * curvature);
    }

    /** The card power shown for a mode. */
    public static double cardPower(double power, @Nullable Mode mode) {
        return mode == Mode.LEGEND ? legendPower(power) : power;
    }

    public static Label label(double ownerPower, double enemyPower) {
        // An enemy exactly 5 above or 5 below the owner still counts as FAIR.
        double above = enemyPower - ownerPower;
        if (above > 12.0)
            return Label.DEADLY;
        if (above > 5.0)
            return Label.HARD;
        if (above >= -5.0)
            return Label.FAIR;
        return Label.EASY;
    }

    /**
     * Pins a boss to a fixed level, elite tier and stat multipliers while
     * keeping the pacing of {@code base}.
     */
    public static Result fixed(Result base, int level, int eliteTier, double healthMultiplier,
                               double damageMultiplier) {
        int lvl = Math.max(1, Math.min(100, level));
        int elite = Math.max(0, Math.min(3, eliteTier));
        // The fixed level doubles as enemy power, so the label compares the owner to the pinned
        // level. The given multipliers are used as they are.
        return new Result(base.ownerPower, lvl, lvl, elite, healthMultiplier, damageMultiplier,
                base.cooldownScale, base.recoveryScale, base.windupScale, base.aggressionScale,
                base.speedScale, base.phaseShift, base.addCountMultiplier, base.extraAddsPerWave,
                base.fullKit || elite >= 3, label(base.ownerPower, lvl), base.mode, base.team, base.addsCap);
    }

    public static Result scale(double ownerPower, Challenge challenge, Team team, Mode mode) {
        if (Double.isNaN(ownerPower)) ownerPower = 1.0;
        Mode resolvedMode = mode == null ? Mode.SHINOBI : mode;
        Team resolvedTeam = team == null ? Team.solo() : team;
        Caps caps = challenge.caps;

        // A zero scaleDown is the wall mode: every player below the CR faces
        // the same static enemy at that CR.
        double enemy = enemyPower(ownerPower, challenge);
        double delta = enemy - challenge.cr;
        // Math.round yields a long, hence the cast. The level always stays within [floorLevel,
        // 100], because floorLevel is itself clamped to 1-100.
        int level = (int) Math.max(challenge.floorLevel, Math.min(100, Math.round(enemy)));
        int elite = eliteTier(ownerPower, challenge.cr);
        if (resolvedMode == Mode.LEGEND)
            elite = Math.min(3, elite + 1);
        // The map's elite cap also bounds the Legend bump.
        elite = Math.min(caps.eliteMax, elite);

        // One power of delta moves pace by 1%. For delta 12, pace is 0.88, cooldown is 0.88 and
        // speed is 1.12.
        double pace = 1.0 - 0.01 * delta;
        double cooldown = caps.pace(clamp(pace, 0.60, 1.30));
        double recovery = clamp(pace, 0.70, 1.20);
        // This tier-3 limit applies before the map caps, so a map paceMin above 0.80 raises
        // recovery again.
        if (elite >= 3)
            recovery = Math.min(recovery, 0.80);
        recovery = caps.pace(recovery);
        double windup = caps.pace(clamp(pace, 0.70, 1.25));
        double aggression = caps.pace(clamp(pace, 0.75, 1.20));
        double speed = speedScale(pace, caps);
        // For delta 12 the shift is 0.06. From elite tier 2 it becomes 0.10.
        double shift = clamp(0.005 * delta, -0.10, 0.10);
        if (elite >= 2)
            shift = Math.min(0.10, shift + 0.05);
        // The map's phase shift cap bounds the shift in both directions.
        shift = clamp(shift, -caps.phaseShiftMax, caps.phaseShiftMax);

        // The elite value is always 0-3 here, which ELITE_HEALTH's four entries rely on. For 3
        // players and 2 squad NPCs, tier 1 health is 1.15 × 3.1 ≈ 3.57.
        double health = ELITE_HEALTH[elite] * resolvedTeam.bossHealthFactor();
        double damage = resolvedTeam.bossDamageFactor();
        double adds = resolvedTeam.addFactor();
        if (resolvedMode == Mode.LEGEND) {
            health *= LEGEND_STAT_MULTIPLIER;
            damage *= LEGEND_STAT_MULTIPLIER;
        }

        boolean fullKit = elite >= 3 || resolvedMode == Mode.LEGEND;
        return new Result(ownerPower, enemy, level, elite, health, damage, cooldown, recovery,
                windup, aggression, speed, shift, adds, elite >= 2 ? 1 : 0, fullKit,
                label(ownerPower, enemy), resolvedMode, resolvedTeam, caps.addsMax);
    }

    /**
     * Boss movement scale from a pace value: {@code 2 - pace} after the pace is
     * clamped to the speed band and the map's pace caps, so a faster-paced boss
     * also moves faster.
     */
    static double speedScale(double pace, @Nullable Caps caps) {
        // The NaN check is needed because Math.max and Math.min pass NaN through, which would make
        // the clamps below useless.
        if (Double.isNaN(pace))
            return 1.0;
        Caps resolved = caps == null ? Caps.NONE : caps;
        // The pace is clamped to the speed band first, then to the map's pace caps. The final
        // clamp keeps a narrow map band from pushing 2 - pace outside 0.85-1.15.
        return clamp(2.0 - resolved.pace(clamp(pace, MIN_SPEED_SCALE, MAX_SPEED_SCALE)), 0.85, 1.15);
    }

    /** Null-safe accessor; without fight scaling the speed is unchanged. */
    public static double speedScale(@Nullable Result scaling) {
        return scaling == null ? 1.0 : scaling.speedScale;
    }

    /**
     * Movement scale from the gap between an enemy's level and the recommended
     * level, one level being 1% of pace. Returns 1.0 when no recommended level
     * is set.
     */
    public static double levelSpeedScale(int enemyLevel, int recommendedLevel) {
        if (recommendedLevel <= 0)
            return 1.0;
        // An enemy 10 levels above the recommended level gives 0.90, which yields speed 1.10.
        double drivePoint = 1.0 - 0.01 * (double) (enemyLevel - recommendedLevel);
        return speedScale(drivePoint, Caps.NONE);
    }

    public static final class Rescale {
        public final double desiredHealth;
        public final double storedHealth;
        public final double incomingDivisor;
        public final double currentHealth;

        Rescale(double desiredHealth, double storedHealth, double incomingDivisor, double currentHealth) {
            this.desiredHealth = desiredHealth;
            this.storedHealth = storedHealth;
            this.incomingDivisor = incomingDivisor;
            this.currentHealth = currentHealth;
        }
    }

    /**
     * Applies a multiplier change to the boss's intended maximum health rather
     * than the attribute-capped maximum, so health held back by the cap is not
     * lost for later rescales.
     */
    public static Rescale rescaleHealth(double desiredHealth, double oldMultiplier, double newMultiplier,
                                        double healthRatio, double attributeCap) {
        // A non-positive old multiplier keeps the intended health unchanged instead of dividing by
        // it.
        double ratio = oldMultiplier <= 0.0 ? 1.0 : newMultiplier / oldMultiplier;
        double desired = Math.max(1.0, desiredHealth * ratio);
        // Only the stored value is bounded by the attribute cap, while desired keeps the full
        // amount. For intended 400 moved from ×1.0 to ×1.5 with cap 512, desired is 600 and stored
        // is 512. The divisor is about 0.853, and at half health the current value is 256.
        double stored = Math.min(attributeCap, desired);
        double share = clamp(healthRatio, 0.0, 1.0);
        // The current health keeps the same fraction of the new stored maximum, and it is at least
        // 1.
        return new Rescale(desired, stored, stored / desired, Math.max(1.0, stored * share));
    }

    public static final class Sync {
        public final int targetPower;
        public final double healthScale;
        public final double damageScale;

        Sync(int targetPower, double healthScale, double damageScale) {
            this.targetPower = targetPower;
            this.healthScale = healthScale;
            this.damageScale = damageScale;
        }
    }

    @Nullable
    public static Sync sync(int helperPower, int ownerPower) {
        // A helper may be up to SYNC_MARGIN above the owner before any scaling applies. A null
        // result means no scaling is needed.
        int target = Math.max(1, ownerPower + SYNC_MARGIN);
        if (helperPower <= target)
            return null;
        // Scales are ratios of the per-power curves. For helper 80 and owner 40, the target is 45,
        // health is 3.025 / 4.6 ≈ 0.66 and damage is 1.99 / 2.76 ≈ 0.72. Both are floored at
        // MIN_SYNC_SCALE.
        double health = (1.0 + HEALTH_PER_POWER * target) / (1.0 + HEALTH_PER_POWER * helperPower);
        double damage = (1.0 + DAMAGE_PER_POWER * target) / (1.0 + DAMAGE_PER_POWER * helperPower);
        return new Sync(target, clamp(health, MIN_SYNC_SCALE, 1.0),
                clamp(damage, MIN_SYNC_SCALE, 1.0));
    }

    /**
     * Whether the owner earned the win: always after an owner key action or
     * when no player damage was recorded, otherwise only with at least
     * {@link #OWNER_MIN_DAMAGE_SHARE} of all player damage.
     */
    public static boolean ownerEarnedWin(double ownerDamage, double allPlayerDamage, boolean ownerKeyAction) {
        if (ownerKeyAction)
            return true;
        if (allPlayerDamage <= 0.0)
            return true;
        // The small tolerance lets a share of exactly 20%, such as 20 of 100, pass despite
        // rounding.
        return ownerDamage >= OWNER_MIN_DAMAGE_SHARE * allPlayerDamage - 1.0e-9;
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
