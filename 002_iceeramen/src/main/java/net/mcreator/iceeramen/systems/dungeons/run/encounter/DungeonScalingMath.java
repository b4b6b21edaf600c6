package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;

/**
 * Pure population/room-scaling formulas for dungeons, kept free of Minecraft
 * types so the math itself can be tested on its own.
 *
 * <ol>
 *   <li><b>dungeonPower = storyEp + buildTerm</b>. buildTerm (0..10) weights
 *       the effective stat sum and the armor score 6:4.</li>
 *   <li><b>enemyLevel</b> = max(floor, partyPower + offset), clamped to
 *       1..100, where partyPower = max(floor, strongest member). The offset
 *       is 15 / 24 / 35 by difficulty.</li>
 *   <li><b>overflow</b> = how far (partyPower + offset) goes past level 100;
 *       every overflow point adds health and damage.</li>
 *   <li><b>Health/damage multipliers</b> = elite tier and NIGHTMARE stat ×
 *       level overflow × a party term (+10% damage per extra member; +15%
 *       health per extra member, +70% on the boss).</li>
 *   <li><b>enemyCount</b> = the wave's base count × (1 + the difficulty's
 *       rate per extra member), rounded up.</li>
 * </ol>
 *
 * <p>{@link #aliveCap} bounds the living total of a room: the solo cap
 * (NORMAL 3 / HARD 4 / NIGHTMARE 5) widened one slot per extra member, never
 * above {@link #ALIVE_CAP_MAX}.
 *
 * <p>All methods pure (no Minecraft types); inputs are plain ints/doubles
 * and {@link DungeonNetwork.Difficulty}.
 */
public final class DungeonScalingMath {

    /**
     * Holds only static formulas; it is never instantiated.
     */
    private DungeonScalingMath() {}

    /**
     * Which enemy kind is being sized: an ordinary minion wave, an elite add,
     * or the room boss. An elite add sits one elite tier above the
     * difficulty's base tier; a boss gets a steeper per-member health term.
     */
    public enum Role { WAVE, ELITE_ADD, BOSS }

    /** Levels added on top of party power, by difficulty. */
    static final int[] LEVEL_OFFSET = {15, 24, 35};
    // Lowest enemy level, by difficulty.
    static final int[] LEVEL_FLOOR  = {66, 76, 88};

    // Base elite tier per difficulty; elite adds sit one tier higher,
    // capped at MAX_ELITE_TIER. ELITE_HEALTH is the health factor per tier.
    static final int[] ELITE_TIER = {1, 2, 3};
    /**
     * Indexed directly by the elite tier, so it needs MAX_ELITE_TIER + 1 entries. With ELITE_TIER
     * starting at 1, a NORMAL wave reads 1.15.
     */
    static final double[] ELITE_HEALTH = {1.00, 1.15, 1.30, 1.50};
    static final int MAX_ELITE_TIER = 3;
    // Extra health and damage on NIGHTMARE.
    static final double NIGHTMARE_STAT = 1.30;

    // Level overflow: once the level reaches 100 it cannot grow, so every
    // overflow point hardens health and damage instead.
    static final double OVERFLOW_HEALTH_PER_POINT = 0.020;
    /**
     * Damage hardens at half the health rate. Example: NIGHTMARE at party power 80 gives 80 + 35 =
     * 115, so overflow is 15, health is ×1.30 and damage is ×1.15.
     */
    static final double OVERFLOW_DAMAGE_PER_POINT = 0.010;

    /** Wave-size rate per extra party member, by difficulty. */
    static final double[] COUNT_PER_EXTRA_MEMBER = {0.50, 0.60, 0.75};

    // Boss health grows faster per extra member than wave health.
    static final double BOSS_HEALTH_PER_EXTRA_MEMBER = 0.70;
    /**
     * Example for a party of 4 (3 extra members): wave health ×1.45, boss health ×3.10, damage
     * ×1.30.
     */
    static final double WAVE_HEALTH_PER_EXTRA_MEMBER = 0.15;
    static final double DAMAGE_PER_EXTRA_MEMBER = 0.10;

    /**
     * Simultaneous living enemies for a solo player, by difficulty; widened
     * one slot per extra member up to {@link #ALIVE_CAP_MAX}.
     */
    static final int[] ALIVE_CAP_SOLO = {3, 4, 5};
    /** The absolute simultaneous-body ceiling the cap can widen to. */
    static final int ALIVE_CAP_MAX = 8;
    /** The maximum party size the scaling formulas assume; larger sizes
     *  clamp here in the member terms. */
    public static final int MAX_PARTY = 6;

    /** The build term's ceiling on the dungeonPower scale. */
    public static final int BUILD_TERM_MAX = 10;
    // Build term split: up to 6 points from stats (full at 120) and up to 4
    // from armor (full at 48).
    static final double BUILD_STATS_SHARE = 6.0;
    /**
     * Example: a stat sum of 60 gives 3 of 6 points, and armor 48 gives the full 4, so the build
     * term is 7.
     */
    static final double BUILD_ARMOR_SHARE = 4.0;
    static final double BUILD_STATS_FULL = 120.0;
    static final double BUILD_ARMOR_FULL = 48.0;

    // ─── dungeonPower ───────────────────────────────────────────────

    /** The build term, 0..BUILD_TERM_MAX: the effective stat sum and the
     *  armor score, each normalized to its full value and weighted 6:4. */
    public static int buildTerm(double effectiveStatsSum, double armorScore) {
        // Values past their full amount cap at 1, and negative or NaN values count as 0.
        double stats = clamp01(effectiveStatsSum / BUILD_STATS_FULL) * BUILD_STATS_SHARE;
        double armor = clamp01(armorScore / BUILD_ARMOR_FULL) * BUILD_ARMOR_SHARE;
        // Math.round rounds .5 upward, so a stat sum of 10 (0.5 points) still earns 1.
        return (int) Math.max(0L, Math.min((long) BUILD_TERM_MAX, Math.round(stats + armor)));
    }

    /** dungeonPower: story EP (at least 1) plus the build term clamped to
     *  0..BUILD_TERM_MAX. */
    public static int dungeonPower(int storyEp, int buildTerm) {
        // Both terms are clamped here as well, so callers may pass raw values. A storyEp of 0 or
        // less counts as 1.
        return Math.max(1, storyEp) + Math.max(0, Math.min(BUILD_TERM_MAX, buildTerm));
    }

    /** The floor (at least 1) or the strongest member's power, whichever is
     *  higher; a weak member never drags the party below the floor. */
    public static int partyPower(int floor, int... memberPowers) {
        // A null or empty member list returns the floor. Members weaker than the floor are
        // ignored.
        int best = Math.max(1, floor);
        if (memberPowers != null) for (int p : memberPowers) best = Math.max(best, p);
        return best;
    }

    // ─── level ──────────────────────────────────────────────────────

    private static int difficultyIndex(DungeonNetwork.Difficulty difficulty) {
        // All per-difficulty arrays are indexed by the enum ordinal and hold three entries. A null
        // difficulty reads as the first (NORMAL) column.
        return difficulty == null ? 0 : difficulty.ordinal();
    }

    /**
     * Sizes of 0 or less give 0 extra members. Sizes above MAX_PARTY count as MAX_PARTY, so 9
     * players give 5.
     */
    private static int extraMembers(int partySize) {
        return Math.max(0, Math.min(MAX_PARTY, partySize) - 1);
    }

    /** The recommended enemy level, 1..100. */
    public static int enemyLevel(int partyPower, DungeonNetwork.Difficulty difficulty) {
        // Example: HARD at power 40 gives 40 + 24 = 64, which is below the floor, so the level is
        // 76. NIGHTMARE at power 70 gives 105, which caps at 100.
        int target = Math.max(levelFloor(difficulty), partyPower + levelOffset(difficulty));
        return Math.max(1, Math.min(100, target));
    }

    public static int levelOffset(DungeonNetwork.Difficulty d) {
        return LEVEL_OFFSET[difficultyIndex(d)];
    }

    public static int levelFloor(DungeonNetwork.Difficulty d) {
        return LEVEL_FLOOR[difficultyIndex(d)];
    }

    /** Recommended level past 100. This hardens the crowd above the numeric
     *  maximum level. */
    public static int overflow(int partyPower, DungeonNetwork.Difficulty difficulty) {
        // Measured from power + offset, not from the floor, so the floor alone never creates
        // overflow.
        return Math.max(0, partyPower + levelOffset(difficulty) - 100);
    }

    /**
     * Example: NORMAL waves are tier 1 and NORMAL elite adds tier 2. A NIGHTMARE add would reach 4
     * but caps at 3, its base tier. Bosses get no bump.
     */
    public static int eliteTier(DungeonNetwork.Difficulty difficulty, Role role) {
        int tier = ELITE_TIER[difficultyIndex(difficulty)] + (role == Role.ELITE_ADD ? 1 : 0);
        return Math.min(MAX_ELITE_TIER, tier);
    }

    /** The enemy health multiplier for a role: the elite tier's health as
     *  the base, times the NIGHTMARE stat, times the level overflow, times a
     *  party term that is steeper for bosses. */
    public static double healthMultiplier(int partyPower, int partySize,
                                          DungeonNetwork.Difficulty difficulty, Role role) {
        double hp = ELITE_HEALTH[eliteTier(difficulty, role)];
        if (difficulty == DungeonNetwork.Difficulty.NIGHTMARE) hp *= NIGHTMARE_STAT;
        // Worked example: a NIGHTMARE boss at power 80 with 3 players gives 1.50 × 1.30 × 1.30 ×
        // (1 + 0.70 × 2) = 6.084.
        hp *= 1.0 + OVERFLOW_HEALTH_PER_POINT * overflow(partyPower, difficulty);
        double perMember = role == Role.BOSS
                ? BOSS_HEALTH_PER_EXTRA_MEMBER : WAVE_HEALTH_PER_EXTRA_MEMBER;
        return hp * (1.0 + perMember * extraMembers(partySize));
    }

    /** The enemy damage multiplier: the NIGHTMARE stat, level overflow and a
     *  modest party term. */
    public static double damageMultiplier(int partyPower, int partySize,
                                          DungeonNetwork.Difficulty difficulty, Role role) {
        // No elite-tier factor here. The same NIGHTMARE case with 3 players gives 1.30 × 1.15 ×
        // 1.20 = 1.794.
        double dmg = difficulty == DungeonNetwork.Difficulty.NIGHTMARE ? NIGHTMARE_STAT : 1.0;
        dmg *= 1.0 + OVERFLOW_DAMAGE_PER_POINT * overflow(partyPower, difficulty);
        return dmg * (1.0 + DAMAGE_PER_EXTRA_MEMBER * extraMembers(partySize));
    }

    // ─── wave size ──────────────────────────────────────────────────

    /** A wave's enemy count: the base count grown by the difficulty's rate
     *  per extra member, rounded up (with a small tolerance for float error). */
    public static int enemyCount(int baseCount, int partySize, DungeonNetwork.Difficulty difficulty) {
        // A non-positive base count gives 0 however large the party.
        if (baseCount <= 0) return 0;
        double scaled = baseCount * (1.0 + COUNT_PER_EXTRA_MEMBER[difficultyIndex(difficulty)] * extraMembers(partySize));
        // The epsilon stops a product such as 2 × 4.0 = 8.0 (HARD, 6 players) from rounding up to
        // 9 through float error. A true fraction still rounds up: 3 × 1.5 = 4.5 becomes 5.
        return (int) Math.ceil(scaled - 1e-9);
    }

    /** The hard ceiling on simultaneous living enemies. */
    public static int aliveCap(int partySize, DungeonNetwork.Difficulty difficulty) {
        // Example: NIGHTMARE with 6 players gives 5 + 5 = 10, which is held to 8.
        return Math.min(ALIVE_CAP_MAX, ALIVE_CAP_SOLO[difficultyIndex(difficulty)] + extraMembers(partySize));
    }

    // ─── health ─────────────────────────────────────────────────────

    /** Target max health: base health grown 4.5% per level, times the
     *  multiplier, at least 1. */
    public static double desiredHealth(double healthBase, int level, double multiplier) {
        // Example: base 20 at level 100 gives 20 × 5.5 = 110 before the multiplier.
        return Math.max(1.0, healthBase * (1.0 + 0.045 * level) * multiplier);
    }

    /** The health actually stored, limited by the cap. */
    public static double storedHealth(double desired, double cap) {
        // The cap is applied last, so a cap below 1 wins over the 1.0 floor.
        return Math.min(cap, Math.max(1.0, desired));
    }

    /** Ratio of stored to desired health, for scaling incoming damage when
     *  the cap cuts the stored pool. */
    public static double incomingFactor(double desired, double cap) {
        // Example: desired 400 with cap 100 gives 0.25. The factor is 1.0 whenever the cap is not
        // below desired. The denominator of at least 1 keeps the division defined.
        return storedHealth(desired, cap) / Math.max(1.0, desired);
    }

    private static double clamp01(double v) {
        // NaN is checked first because Math.max and Math.min would pass NaN through.
        return Double.isNaN(v) ? 0.0 : Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Normalizes its inputs once: null becomes NORMAL, power is at least 1, and size is clamped to
     * 1..MAX_PARTY. Level and overflow are fixed at construction.
     */
    public static final class Snapshot {
        public final DungeonNetwork.Difficulty difficulty;
        public final int partyPower;
        public final int partySize;
        public final int level;
        /** Recommended levels above 100: pure crowd hardening. */
        public final int overflow;

        public Snapshot(DungeonNetwork.Difficulty difficulty, int partyPower, int partySize) {
            this.difficulty = difficulty == null ? DungeonNetwork.Difficulty.NORMAL : difficulty;
            this.partyPower = Math.max(1, partyPower);
            this.partySize = Math.max(1, Math.min(MAX_PARTY, partySize));
            this.level = DungeonScalingMath.enemyLevel(this.partyPower, this.difficulty);
            this.overflow = DungeonScalingMath.overflow(this.partyPower, this.difficulty);
        }

        public int eliteTier(Role role) { return DungeonScalingMath.eliteTier(difficulty, role); }
        public double health(Role role) {
            return DungeonScalingMath.healthMultiplier(partyPower, partySize, difficulty, role);
        }

        public double damage(Role role) {
            return DungeonScalingMath.damageMultiplier(partyPower, partySize, difficulty, role);
        }

        public int count(int baseCount) {
            return DungeonScalingMath.enemyCount(baseCount, partySize, difficulty);
        }

        /** The hard ceiling on simultaneous bodies at this party/difficulty. */
        public int aliveCap() {
            return DungeonScalingMath.aliveCap(partySize, difficulty);
        }

        @Override
        public String toString() {
            // Example: "HARD power 90 x3 -> Lv. 100 (+14)".
            return difficulty + " power " + partyPower + " x" + partySize
                    + " -> Lv. " + level + (overflow > 0 ? " (+" + overflow + ")" : "");
        }
    }
}
