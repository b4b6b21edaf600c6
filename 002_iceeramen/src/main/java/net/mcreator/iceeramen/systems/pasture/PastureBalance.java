/*
 * Holds the fixed balance numbers for pastures: time constants, capture and recovery settings, and
 * per-tier stats and upgrade costs. The static block fills two EnumMaps, wraps them read-only and
 * runs validate before the class is usable. A missing tier, a duplicate or a non-monotonic row
 * therefore fails class initialisation instead of surfacing during play. Callers read rows through
 * stats, allTierStats and the upgrade lookups. TierStats and UpgradeCost check their own arguments
 * when built and cannot change afterwards.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Central balance table for pasture tiers, upgrades, capture and recovery timings.
 */
public final class PastureBalance {
    public static final long TICKS_PER_SECOND = 20L;
    /**
     * 60 seconds at 20 ticks per second, which is 1200 ticks.
     */
    public static final long BASE_PRODUCTION_INTERVAL_TICKS = 60L * TICKS_PER_SECOND;
    /**
     * Work units equal to one baseline rate; getProductionMultiplier divides by this value.
     */
    public static final int PRODUCTION_WORK_SCALE = 4;
    public static final String WHEAT_ITEM_ID = "minecraft:wheat";
    public static final String LEATHER_ITEM_ID = "minecraft:leather";
    public static final String WOOL_ITEM_ID = "minecraft:white_wool";

    public static final double CAPTURE_RADIUS_BLOCKS = 6.0D;
    public static final long CAPTURE_DURATION_TICKS = 15L * TICKS_PER_SECOND;
    public static final int CAPTURE_DECAY_MULTIPLIER = 2;
    public static final long VULNERABLE_DURATION_TICKS = 90L * TICKS_PER_SECOND;
    public static final long RECOVERY_DURATION_TICKS = 120L * TICKS_PER_SECOND;
    public static final double RECOVERY_HEALTH_FRACTION_PER_SECOND = 0.02D;
    /**
     * Ten minutes: 10 × 20 × 60 = 12,000 ticks.
     */
    public static final long DOWNGRADE_PROTECTION_TICKS = 10L * TICKS_PER_SECOND * 60L;
    /**
     * Integer divisor that raidBountyPerProduct applies to output capacity.
     */
    public static final int RAID_BOUNTY_CAPACITY_DIVISOR = 16;

    private static final Map<PastureTier, TierStats> STATS;
    private static final Map<PastureTier, UpgradeCost> UPGRADES;
    private static final List<TierStats> ALL_STATS;
    static {
        EnumMap<PastureTier, TierStats> stats = new EnumMap<>(PastureTier.class);
        put(stats, new TierStats(PastureTier.TIER_I, 1_000, 64, 4, 2, 0, 16, 600L * TICKS_PER_SECOND));
        put(stats, new TierStats(PastureTier.TIER_II, 1_500, 128, 6, 3, 0, 32, 450L * TICKS_PER_SECOND));
        put(stats, new TierStats(PastureTier.TIER_III, 2_200, 256, 9, 3, 3, 64, 300L * TICKS_PER_SECOND));
        put(stats, new TierStats(PastureTier.TIER_IV, 3_200, 512, 13, 4, 4, 128, 180L * TICKS_PER_SECOND));
        STATS = Collections.unmodifiableMap(stats);
        // EnumMap yields values in enum declaration order, so this list follows PastureTier order.
        ALL_STATS = Collections.unmodifiableList(new ArrayList<>(stats.values()));

        // Keyed by source tier. No row is added for TIER_IV.
        EnumMap<PastureTier, UpgradeCost> upgrades = new EnumMap<>(PastureTier.class);
        upgrades.put(PastureTier.TIER_I, new UpgradeCost(PastureTier.TIER_I, 64));
        upgrades.put(PastureTier.TIER_II, new UpgradeCost(PastureTier.TIER_II, 128));
        upgrades.put(PastureTier.TIER_III, new UpgradeCost(PastureTier.TIER_III, 256));
        UPGRADES = Collections.unmodifiableMap(upgrades);
        // Must run after STATS and UPGRADES are assigned, since it reads both.
        validate();
    }

    private PastureBalance() {
    }

    public static TierStats stats(PastureTier tier) {
        if (tier == null) throw new IllegalArgumentException("Pasture tier is required.");
        TierStats result = STATS.get(tier);
        // Reached only for a tier with no row, which the size check in validate rules out for the
        // four tiers added above.
        if (result == null) throw new IllegalArgumentException("No pasture balance for " + tier + '.');
        return result;
    }

    public static List<TierStats> allTierStats() {
        return ALL_STATS;
    }

    public static long raidBountyPerProduct(PastureTier defeatedTier) {
        return stats(defeatedTier).getOutputCapacity() / RAID_BOUNTY_CAPACITY_DIVISOR;
    }

    /**
     * 1200 × 4 = 4800 work units. Divided by tier I's 4 work per tick that is 1200 ticks; by tier
     * IV's 13 it is about 369.2 ticks.
     */
    public static long productionWorkThreshold() {
        return BASE_PRODUCTION_INTERVAL_TICKS * PRODUCTION_WORK_SCALE;
    }

    /**
     * Returns null for any tier without an entry, including TIER_IV.
     */
    public static UpgradeCost findUpgradeCost(PastureTier tier) {
        return UPGRADES.get(tier);
    }

    /**
     * Throws for any tier without an entry; among non-null tiers in the table above, that is only
     * TIER_IV.
     */
    public static UpgradeCost requireUpgradeCost(PastureTier tier) {
        UpgradeCost value = findUpgradeCost(tier);
        if (value == null) throw new IllegalStateException("Tier IV pastures cannot be upgraded.");
        return value;
    }

    private static void put(Map<PastureTier, TierStats> map, TierStats value) {
        // Map.put returns the previous value, so a second row for the same tier is rejected.
        if (map.put(value.tier, value) != null) throw new IllegalStateException("Duplicate pasture tier balance.");
    }

    private static void validate() {
        // Expects exactly four tier rows and three upgrades.
        if (STATS.size() != 4 || UPGRADES.size() != 3) throw new IllegalStateException("Pasture balance table is incomplete.");
        TierStats previous = null;
        // Walks tiers in enum order. Each tier must strictly exceed the previous one in health,
        // output capacity, work per tick and wheat capacity. It must also have strictly fewer
        // wheat operating ticks, as in 12,000, 9,000, 6,000 and 3,600.
        for (PastureTier tier : PastureTier.values()) {
            TierStats current = stats(tier);
            if (previous != null && (current.maximumHealth <= previous.maximumHealth
                || current.outputCapacity <= previous.outputCapacity
                || current.productionWorkPerTick <= previous.productionWorkPerTick
                || current.wheatCapacity <= previous.wheatCapacity
                || current.wheatOperatingTicks >= previous.wheatOperatingTicks)) {
                throw new IllegalStateException("Pasture tier benefits/upkeep must scale monotonically.");
            }
            previous = current;
        }
    }

    /**
     * One tier's row. The secondary animal count may be zero, but every other number must be
     * positive.
     */
    public static final class TierStats {
        private final PastureTier tier;
        private final int maximumHealth;
        private final int outputCapacity;
        private final int productionWorkPerTick;
        private final int primaryAnimalCount;
        private final int secondaryAnimalCount;
        private final int wheatCapacity;
        private final long wheatOperatingTicks;

        private TierStats(PastureTier tier, int maximumHealth, int outputCapacity, int productionWorkPerTick,
                          int primaryAnimalCount, int secondaryAnimalCount, int wheatCapacity,
                          long wheatOperatingTicks) {
            if (tier == null || maximumHealth <= 0 || outputCapacity <= 0 || productionWorkPerTick <= 0
                || primaryAnimalCount <= 0 || secondaryAnimalCount < 0 || wheatCapacity <= 0
                || wheatOperatingTicks <= 0L) {
                throw new IllegalArgumentException("Pasture tier stats must be positive.");
            }
            this.tier = tier;
            this.maximumHealth = maximumHealth;
            this.outputCapacity = outputCapacity;
            this.productionWorkPerTick = productionWorkPerTick;
            this.primaryAnimalCount = primaryAnimalCount;
            this.secondaryAnimalCount = secondaryAnimalCount;
            this.wheatCapacity = wheatCapacity;
            this.wheatOperatingTicks = wheatOperatingTicks;
        }

        public PastureTier getTier() { return tier; }
        public int getMaximumHealth() { return maximumHealth; }
        public int getOutputCapacity() { return outputCapacity; }
        public int getProductionWorkPerTick() { return productionWorkPerTick; }
        /** Production work relative to the base work scale. */
        public double getProductionMultiplier() { return productionWorkPerTick / (double) PRODUCTION_WORK_SCALE; }
        public int getPrimaryAnimalCount() { return primaryAnimalCount; }
        public int getSecondaryAnimalCount() { return secondaryAnimalCount; }
        public int getWheatCapacity() { return wheatCapacity; }
        /**
         * Same value as getWheatCapacity under another name.
         */
        public int getUpkeepCapacity() { return wheatCapacity; }
        public long getWheatOperatingTicks() { return wheatOperatingTicks; }
        /**
         * Same value as getWheatOperatingTicks under another name.
         */
        public long getUpkeepIntervalTicks() { return wheatOperatingTicks; }
        public boolean supportsBothSpecies() { return secondaryAnimalCount > 0; }

        public int animalCount(PastureSpecies species, PastureSpecies primary) {
            if (species == null || primary == null) return 0;
            if (!supportsBothSpecies()) return species == primary ? primaryAnimalCount : 0;
            return species == primary ? primaryAnimalCount : secondaryAnimalCount;
        }
    }

    /**
     * Wheat price to move a pasture from sourceTier to the tier after it.
     */
    public static final class UpgradeCost {
        private final PastureTier sourceTier;
        private final PastureTier targetTier;
        private final int wheat;

        private UpgradeCost(PastureTier sourceTier, int wheat) {
            // Rejects source tiers for which hasNextTier is false, along with null tiers and
            // non-positive wheat.
            if (sourceTier == null || !sourceTier.hasNextTier() || wheat <= 0) {
                throw new IllegalArgumentException("Invalid pasture upgrade.");
            }
            this.sourceTier = sourceTier;
            // Derived from the source tier rather than passed in, so source and target cannot
            // disagree.
            this.targetTier = sourceTier.nextTier();
            this.wheat = wheat;
        }

        public PastureTier getSourceTier() { return sourceTier; }
        public PastureTier getTargetTier() { return targetTier; }
        public int getWheat() { return wheat; }
        /**
         * Same value as getWheat.
         */
        public int getWheatCost() { return wheat; }
    }
}
