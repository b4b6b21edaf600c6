/*
 * Holds the fixed pasture balance numbers: tick-based timers, item ids, one stats row per tier and
 * one wheat upgrade cost per upgradable tier. A static initializer fills EnumMaps, makes them
 * read-only and then runs validate, so a missing, duplicate or non-scaling row fails class loading
 * instead of showing up later. Callers read rows through stats or allTierStats and costs through
 * findUpgradeCost or requireUpgradeCost.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class PastureBalance {
	/**
	 * All durations below are in ticks at this rate: capture 15 s = 300, vulnerable 1800, recovery
	 * 1200, downgrade protection 5 min = 6000.
	 */
	public static final long TICKS_PER_SECOND = 20L;
	public static final long BASE_PRODUCTION_INTERVAL_TICKS = 1200L;
	public static final int PRODUCTION_WORK_SCALE = 4;
	public static final String WHEAT_ITEM_ID = "minecraft:wheat";
	public static final String LEATHER_ITEM_ID = "minecraft:leather";
	public static final String WOOL_ITEM_ID = "minecraft:white_wool";

	public static final double CAPTURE_RADIUS_BLOCKS = 6.0D;
	public static final long CAPTURE_DURATION_TICKS = 15L * TICKS_PER_SECOND;
	public static final int CAPTURE_DECAY_MULTIPLIER = 2;
	public static final long VULNERABLE_DURATION_TICKS = 90L * TICKS_PER_SECOND;
	public static final long RECOVERY_DURATION_TICKS = 60L * TICKS_PER_SECOND;
	public static final double RECOVERY_HEALTH_FRACTION_PER_SECOND = 0.02D;
	public static final long DOWNGRADE_PROTECTION_TICKS = 5L * 60L * TICKS_PER_SECOND;

	private static final Map<PastureTier, TierStats> STATS;
	private static final Map<PastureTier, UpgradeCost> UPGRADES;
	private static final List<TierStats> ALL_STATS;

	static {
		// Wheat operating ticks per row are 12000, 9000, 6000 and 3600; a secondary count of 0 in
		// the first two rows makes them single-species tiers.
		EnumMap<PastureTier, TierStats> stats = new EnumMap<>(PastureTier.class);
		put(stats, new TierStats(PastureTier.TIER_I, 500, 64, 4, 2, 0, 16, 10 * 60 * TICKS_PER_SECOND));
		put(stats, new TierStats(PastureTier.TIER_II, 750, 128, 6, 3, 0, 32, 7 * 60 * TICKS_PER_SECOND + 30L * TICKS_PER_SECOND));
		put(stats, new TierStats(PastureTier.TIER_III, 1100, 256, 9, 3, 3, 64, 5 * 60 * TICKS_PER_SECOND));
		put(stats, new TierStats(PastureTier.TIER_IV, 1600, 512, 13, 4, 4, 128, 3 * 60 * TICKS_PER_SECOND));
		// ALL_STATS copies the values in enum order, so it does not depend on the map afterwards.
		STATS = Collections.unmodifiableMap(stats);
		ALL_STATS = Collections.unmodifiableList(new ArrayList<>(stats.values()));

		// There is no TIER_IV entry, which is why findUpgradeCost returns null for it and validate
		// expects 3 costs.
		EnumMap<PastureTier, UpgradeCost> upgrades = new EnumMap<>(PastureTier.class);
		upgrades.put(PastureTier.TIER_I, new UpgradeCost(PastureTier.TIER_I, 64));
		upgrades.put(PastureTier.TIER_II, new UpgradeCost(PastureTier.TIER_II, 128));
		upgrades.put(PastureTier.TIER_III, new UpgradeCost(PastureTier.TIER_III, 256));
		UPGRADES = Collections.unmodifiableMap(upgrades);
		// Must run last because it reads UPGRADES and calls stats(); any earlier and it would meet
		// a null map during class loading.
		validate();
	}

	private PastureBalance() {
	}

	/**
	 * Throws for a null tier or a tier with no row, so validate fails at load if a row is missing.
	 */
	public static TierStats stats(PastureTier tier) {
		if (tier == null) {
			throw new IllegalArgumentException("Pasture tier is required.");
		}
		TierStats result = STATS.get(tier);
		if (result == null) {
			throw new IllegalArgumentException("No pasture balance for " + tier + ".");
		}
		return result;
	}

	public static List<TierStats> allTierStats() {
		return ALL_STATS;
	}

	// Work needed for one output at the base interval.
	public static long productionWorkThreshold() {
		// 1200 × 4 = 4800; at Tier I's 4 work per tick that takes 1200 ticks, and at Tier IV's 13
		// it takes about 370.
		return BASE_PRODUCTION_INTERVAL_TICKS * PRODUCTION_WORK_SCALE;
	}

	/**
	 * Returns null for any tier without an entry, including TIER_IV and a null tier, since
	 * EnumMap.get gives null for both.
	 */
	public static UpgradeCost findUpgradeCost(PastureTier tier) {
		return UPGRADES.get(tier);
	}

	public static UpgradeCost requireUpgradeCost(PastureTier tier) {
		UpgradeCost value = findUpgradeCost(tier);
		if (value == null) {
			throw new IllegalStateException("Tier IV pastures cannot be upgraded.");
		}
		return value;
	}

	private static void put(Map<PastureTier, TierStats> map, TierStats value) {
		// Map.put returns the earlier value, so a second row for the same tier is caught before
		// the map is frozen.
		if (map.put(value.tier, value) != null) {
			throw new IllegalStateException("Duplicate pasture tier balance.");
		}
	}

	private static void validate() {
		// The counts are fixed at four tiers and three upgrades, so changing PastureTier or the
		// tables means changing these numbers.
		if (STATS.size() != 4 || UPGRADES.size() != 3) {
			throw new IllegalStateException("Pasture balance table is incomplete.");
		}
		TierStats previous = null;
		// Compares each row with the one before it, in enum order. Health, output capacity, work
		// per tick and wheat capacity must strictly rise, and wheat operating ticks must strictly
		// fall; animal counts are not checked. For example, Tier II's 9000 must stay below Tier
		// I's 12000.
		for (PastureTier tier : PastureTier.values()) {
			TierStats current = stats(tier);
			if (previous != null && (
					current.maximumHealth <= previous.maximumHealth
					|| current.outputCapacity <= previous.outputCapacity
					|| current.productionWorkPerTick <= previous.productionWorkPerTick
					|| current.wheatCapacity <= previous.wheatCapacity
					|| current.wheatOperatingTicks >= previous.wheatOperatingTicks)) {
				throw new IllegalStateException("Pasture tier benefits/upkeep must scale monotonically.");
			}
			previous = current;
		}
	}

	public static final class TierStats {
		private final PastureTier tier;
		private final int maximumHealth;
		private final int outputCapacity;
		private final int productionWorkPerTick;
		private final int primaryAnimalCount;
		private final int secondaryAnimalCount;
		private final int wheatCapacity;
		private final long wheatOperatingTicks;

		private TierStats(
				PastureTier tier,
				int maximumHealth,
				int outputCapacity,
				int productionWorkPerTick,
				int primaryAnimalCount,
				int secondaryAnimalCount,
				int wheatCapacity,
				long wheatOperatingTicks) {
			// Only the secondary count may be zero, which marks a single-species tier.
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

		public PastureTier getTier() {
			return this.tier;
		}

		public int getMaximumHealth() {
			return this.maximumHealth;
		}

		public int getOutputCapacity() {
			return this.outputCapacity;
		}

		public int getProductionWorkPerTick() {
			return this.productionWorkPerTick;
		}

		public double getProductionMultiplier() {
			return this.productionWorkPerTick / (double) PRODUCTION_WORK_SCALE;
		}

		public int getPrimaryAnimalCount() {
			return this.primaryAnimalCount;
		}

		public int getSecondaryAnimalCount() {
			return this.secondaryAnimalCount;
		}

		public int getWheatCapacity() {
			return this.wheatCapacity;
		}

		public int getUpkeepCapacity() {
			return this.wheatCapacity;
		}

		public long getWheatOperatingTicks() {
			return this.wheatOperatingTicks;
		}

		public long getUpkeepIntervalTicks() {
			return this.wheatOperatingTicks;
		}

		public boolean supportsBothSpecies() {
			return this.secondaryAnimalCount > 0;
		}

		/**
		 * Returns 0 for a null argument. On single-species tiers only the primary species gets
		 * animals; on mixed tiers any non-primary species gets the secondary count. Tier II with
		 * SHEEP primary gives sheep 3 and cow 0; Tier III with COW primary gives 3 of each.
		 */
		public int animalCount(PastureSpecies species, PastureSpecies primary) {
			if (species == null || primary == null) {
				return 0;
			}
			if (!supportsBothSpecies()) {
				return species == primary ? this.primaryAnimalCount : 0;
			}
			return species == primary ? this.primaryAnimalCount : this.secondaryAnimalCount;
		}
	}

	public static final class UpgradeCost {
		private final PastureTier sourceTier;
		private final PastureTier targetTier;
		private final int wheat;

		/**
		 * The target is taken from sourceTier.nextTier() rather than passed in, so source and
		 * target cannot disagree.
		 */
		private UpgradeCost(PastureTier sourceTier, int wheat) {
			if (sourceTier == null || !sourceTier.hasNextTier() || wheat <= 0) {
				throw new IllegalArgumentException("Invalid pasture upgrade.");
			}
			this.sourceTier = sourceTier;
			this.targetTier = sourceTier.nextTier();
			this.wheat = wheat;
		}

		public PastureTier getSourceTier() {
			return this.sourceTier;
		}

		public PastureTier getTargetTier() {
			return this.targetTier;
		}

		public int getWheat() {
			return this.wheat;
		}

		public int getWheatCost() {
			return this.wheat;
		}
	}
}
