/*
 * Fixed balance tables for mining facilities: stats for each tier, upgrade costs for each tier
 * that has a next tier, and repair costs for every tier. Each table is built once into an
 * unmodifiable EnumMap. The static block then runs validate, so a table that breaks the counts,
 * the order or the monotonic scaling makes class loading fail. Lookups pass through requireTier,
 * which turns a null tier into an IllegalArgumentException. stats and repairCost throw when an
 * entry is missing, while findUpgradeCost returns null. Production rates measure each tier's work
 * per tick against a resource's base interval multiplied by PRODUCTION_WORK_SCALE.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MiningFacilityBalance {
	/** One second at the 20 Hz Minecraft server tick rate. */
	public static final long TICKS_PER_SECOND = 20L;
	/** One hour expressed in server ticks. */
	public static final long TICKS_PER_HOUR = 3600L * TICKS_PER_SECOND;
	/**
	 * 60 seconds, which is 1,200 ticks.
	 */
	public static final long BASE_PRODUCTION_INTERVAL_TICKS = 60L * TICKS_PER_SECOND;
	/** Production work per tick that corresponds to a 1x production multiplier. */
	public static final int PRODUCTION_WORK_SCALE = 4;
	/**
	 * Durations below convert seconds to ticks: capture 300, vulnerable 1,800, recovery 2,400 and
	 * downgrade protection 12,000 ticks.
	 */
	public static final double CAPTURE_RADIUS_BLOCKS = 6.0D;
	public static final long CAPTURE_DURATION_TICKS = 15L * TICKS_PER_SECOND;
	public static final int CAPTURE_DECAY_MULTIPLIER = 2;
	public static final long VULNERABLE_DURATION_TICKS = 90L * TICKS_PER_SECOND;
	public static final long RECOVERY_DURATION_TICKS = 120L * TICKS_PER_SECOND;
	/**
	 * Recovery restores 2% of health per second.
	 */
	public static final double RECOVERY_HEALTH_FRACTION_PER_SECOND = 0.02D;
	public static final long DOWNGRADE_PROTECTION_TICKS = 600L * TICKS_PER_SECOND;
	/** The raid bounty is one eighth of the defeated tier's output capacity. */
	public static final int RAID_BOUNTY_CAPACITY_DIVISOR = 8;
	/**
	 * Item id strings used as keys in the upgrade and repair material maps.
	 */
	public static final String COAL_ITEM_ID = "minecraft:coal";
	public static final String IRON_INGOT_ITEM_ID = "minecraft:iron_ingot";
	public static final String GOLD_INGOT_ITEM_ID = "minecraft:gold_ingot";
	public static final String CHAKRA_ORE_ITEM_ID = "iceeramen:chakra_ore";

	/**
	 * Static fields initialize in textual order before the static block, so these maps exist when
	 * validate runs, and ALL_TIER_STATS must come after TIER_STATS.
	 */
	private static final Map<MiningFacilityTier, TierStats> TIER_STATS = statsMap();
	private static final Map<MiningFacilityTier, UpgradeCost> UPGRADE_COSTS = upgradeCostMap();
	private static final Map<MiningFacilityTier, RepairCost> REPAIR_COSTS = repairCostMap();
	/**
	 * EnumMap iterates in enum declaration order, so this list runs from the lowest tier to the
	 * highest.
	 */
	private static final List<TierStats> ALL_TIER_STATS = Collections
			.unmodifiableList(new ArrayList<TierStats>(TIER_STATS.values()));

	static {
		validate();
	}

	private MiningFacilityBalance() {
	}

	public static TierStats stats(MiningFacilityTier tier) {
		// Throws IllegalArgumentException for a tier that has no entry, after requireTier has
		// rejected null.
		TierStats result = TIER_STATS.get(requireTier(tier));
		if (result == null) {
			throw new IllegalArgumentException("No mining facility balance exists for " + tier + '.');
		}
		return result;
	}

	public static List<TierStats> allTierStats() {
		return ALL_TIER_STATS;
	}

	public static long raidBountyOutput(MiningFacilityTier defeatedTier) {
		return stats(defeatedTier).getOutputCapacity() / RAID_BOUNTY_CAPACITY_DIVISOR;
	}

	public static UpgradeCost findUpgradeCost(MiningFacilityTier currentTier) {
		// Returns null for a tier that has no upgrade entry, which validate ensures is only the
		// tier without a next tier.
		return UPGRADE_COSTS.get(requireTier(currentTier));
	}

	public static UpgradeCost requireUpgradeCost(MiningFacilityTier currentTier) {
		UpgradeCost result = findUpgradeCost(currentTier);
		if (result == null) {
			// Thrown whenever the map has no entry, which after validation means only the top
			// tier.
			throw new IllegalStateException("Tier IV mining facilities cannot be upgraded.");
		}
		return result;
	}

	public static RepairCost repairCost(MiningFacilityTier currentTier) {
		RepairCost result = REPAIR_COSTS.get(requireTier(currentTier));
		if (result == null) {
			throw new IllegalStateException("No mining facility repair cost exists for " + currentTier + '.');
		}
		return result;
	}

	/**
	 * Work that defines one produced quantity.
	 */
	public static long productionWorkThreshold(MiningFacilityResource resource) {
		if (resource == null) {
			throw new IllegalArgumentException("Mining facility resource is required.");
		}
		// multiplyExact throws ArithmeticException instead of wrapping on overflow; a 1,200-tick
		// interval gives a threshold of 4,800 work.
		return Math.multiplyExact(resource.getBaseProductionIntervalTicks(), PRODUCTION_WORK_SCALE);
	}

	public static double outputPerHour(MiningFacilityResource resource, MiningFacilityTier tier) {
		TierStats stats = stats(tier);
		return ((double) TICKS_PER_HOUR) * stats.productionWorkPerTick / productionWorkThreshold(resource);
	}

	private static Map<MiningFacilityTier, TierStats> statsMap() {
		EnumMap<MiningFacilityTier, TierStats> stats = new EnumMap<MiningFacilityTier, TierStats>(
				MiningFacilityTier.class);
		// Argument order is health, output capacity, work per tick, upkeep interval and upkeep
		// capacity; Tier I's upkeep is every 12,000 ticks with capacity 1,024 / 64 = 16.
		put(stats,
				new TierStats(MiningFacilityTier.TIER_I, 1_000, 64, 4, 10 * 20 * 60L, 1_024 / 64));
		// Upkeep intervals fall from 12,000 to 9,000, then 6,000 and 3,600 ticks, while upkeep
		// capacities double each tier: 16, 32, 64, 128.
		put(stats, new TierStats(MiningFacilityTier.TIER_II, 1_500, 128, 6, 9_000L, 2_048 / 64));
		put(stats, new TierStats(MiningFacilityTier.TIER_III, 2_200, 256, 9, 5 * 20 * 60L, 4_096 / 64));
		put(stats, new TierStats(MiningFacilityTier.TIER_IV, 3_200, 512, 13, 3 * 20 * 60L, 8_192 / 64));
		return Collections.unmodifiableMap(stats);
	}

	private static Map<MiningFacilityTier, UpgradeCost> upgradeCostMap() {
		EnumMap<MiningFacilityTier, UpgradeCost> upgrades = new EnumMap<MiningFacilityTier, UpgradeCost>(
				MiningFacilityTier.class);
		// Each cost takes nextTier() as its target, and Tier IV gets no entry, which validate
		// requires.
		upgrades.put(MiningFacilityTier.TIER_I, cost(MiningFacilityTier.TIER_I, 2_500L, material(COAL_ITEM_ID, 32),
				material(IRON_INGOT_ITEM_ID, 16)));
		upgrades.put(MiningFacilityTier.TIER_II,
				cost(MiningFacilityTier.TIER_II, 10_000L, material(COAL_ITEM_ID, 64), material(IRON_INGOT_ITEM_ID, 32),
						material(GOLD_INGOT_ITEM_ID, 16)));
		upgrades.put(MiningFacilityTier.TIER_III,
				cost(MiningFacilityTier.TIER_III, 30_000L, material(IRON_INGOT_ITEM_ID, 64),
						material(GOLD_INGOT_ITEM_ID, 32), material(CHAKRA_ORE_ITEM_ID, 16)));
		return Collections.unmodifiableMap(upgrades);
	}

	private static Map<MiningFacilityTier, RepairCost> repairCostMap() {
		EnumMap<MiningFacilityTier, RepairCost> repairs = new EnumMap<MiningFacilityTier, RepairCost>(
				MiningFacilityTier.class);
		repairs.put(MiningFacilityTier.TIER_I,
				repairCost(MiningFacilityTier.TIER_I, 500L, material(COAL_ITEM_ID, 8), material(IRON_INGOT_ITEM_ID, 4)));
		repairs.put(MiningFacilityTier.TIER_II,
				repairCost(MiningFacilityTier.TIER_II, 1_500L, material(COAL_ITEM_ID, 16),
						material(IRON_INGOT_ITEM_ID, 8), material(GOLD_INGOT_ITEM_ID, 4)));
		repairs.put(MiningFacilityTier.TIER_III,
				repairCost(MiningFacilityTier.TIER_III, 4_000L, material(IRON_INGOT_ITEM_ID, 24),
						material(GOLD_INGOT_ITEM_ID, 12), material(CHAKRA_ORE_ITEM_ID, 4)));
		repairs.put(MiningFacilityTier.TIER_IV,
				repairCost(MiningFacilityTier.TIER_IV, 9_000L, material(IRON_INGOT_ITEM_ID, 32),
						material(GOLD_INGOT_ITEM_ID, 16), material(CHAKRA_ORE_ITEM_ID, 8)));
		return Collections.unmodifiableMap(repairs);
	}

	private static void put(Map<MiningFacilityTier, TierStats> target, TierStats value) {
		// Map.put returns the previous value, so a second entry for the same tier throws instead
		// of silently replacing the first.
		if (target.put(value.tier, value) != null) {
			throw new IllegalStateException("Duplicate mining facility tier balance: " + value.tier + '.');
		}
	}

	/**
	 * A LinkedHashMap keeps materials in the order they are listed, and a repeated item id throws
	 * instead of overwriting the earlier quantity.
	 */
	private static UpgradeCost cost(MiningFacilityTier sourceTier, long ryoCost, MaterialCost... materials) {
		LinkedHashMap<String, Integer> quantities = new LinkedHashMap<String, Integer>();
		for (MaterialCost material : materials) {
			if (quantities.put(material.itemId, Integer.valueOf(material.quantity)) != null) {
				throw new IllegalStateException("Duplicate facility upgrade material: " + material.itemId + '.');
			}
		}
		return new UpgradeCost(sourceTier, sourceTier.nextTier(), ryoCost, quantities);
	}

	private static MaterialCost material(String itemId, int quantity) {
		return new MaterialCost(itemId, quantity);
	}

	/**
	 * Builds the materials in the same way as cost, but for a single tier with no target tier.
	 */
	private static RepairCost repairCost(MiningFacilityTier tier, long ryoCost, MaterialCost... materials) {
		LinkedHashMap<String, Integer> quantities = new LinkedHashMap<String, Integer>();
		for (MaterialCost material : materials) {
			if (quantities.put(material.itemId, Integer.valueOf(material.quantity)) != null) {
				throw new IllegalStateException("Duplicate facility repair material: " + material.itemId + '.');
			}
		}
		return new RepairCost(tier, ryoCost, quantities);
	}

	private static MiningFacilityTier requireTier(MiningFacilityTier tier) {
		if (tier == null) {
			throw new IllegalArgumentException("Mining facility tier is required.");
		}
		return tier;
	}

	private static void validate() {
		// The stats must cover every enum constant and also number exactly four, so adding a tier
		// fails here until the tables and these counts are updated together.
		if (TIER_STATS.size() != MiningFacilityTier.values().length || TIER_STATS.size() != 4) {
			throw new IllegalStateException("Mining facility balance must define exactly four tiers.");
		}
		if (UPGRADE_COSTS.size() != 3) {
			throw new IllegalStateException("Mining facility balance must define exactly three upgrades.");
		}
		if (REPAIR_COSTS.size() != MiningFacilityTier.values().length) {
			throw new IllegalStateException("Mining facility balance must define one repair cost per tier.");
		}

		TierStats previous = null;
		for (MiningFacilityTier tier : MiningFacilityTier.values()) {
			// stats throws if a tier is missing, and the tier stored in the stats must match the
			// key it is filed under.
			TierStats current = stats(tier);
			if (current.tier != tier) {
				throw new IllegalStateException("Mining facility tiers must use canonical order.");
			}
			// Each tier must strictly exceed the previous one in health, output,
			// production and upkeep capacity, and have a shorter upkeep interval.
			if (previous != null && (current.maximumHealth <= previous.maximumHealth
					|| current.outputCapacity <= previous.outputCapacity
					|| current.productionWorkPerTick <= previous.productionWorkPerTick
					|| current.upkeepCapacity <= previous.upkeepCapacity
					|| current.upkeepIntervalTicks >= previous.upkeepIntervalTicks)) {
				throw new IllegalStateException("Mining facility tier benefits and upkeep must scale monotonically.");
			}
			previous = current;
			// repairCost throws for a missing tier; the checks below also require a positive price
			// and at least one material.
			RepairCost repair = repairCost(tier);
			if (repair.tier != tier || repair.ryoCost <= 0L || repair.materials.isEmpty()) {
				throw new IllegalStateException("Mining facility repair cost is incomplete at " + tier + '.');
			}
		}

		// Tiers that have a next tier need an upgrade entry pointing exactly one step up; the last
		// tier must have none.
		for (MiningFacilityTier source : MiningFacilityTier.values()) {
			UpgradeCost upgrade = findUpgradeCost(source);
			if (source.hasNextTier()) {
				if (upgrade == null || upgrade.sourceTier != source || upgrade.targetTier != source.nextTier()) {
					throw new IllegalStateException("Mining facility upgrade path is incomplete at " + source + '.');
				}
			} else if (upgrade != null) {
				throw new IllegalStateException("Tier IV must not have an upgrade cost.");
			}
		}
	}

	/**
	 * Immutable stats for one tier; the constructor rejects a null tier or any value that is not
	 * positive.
	 */
	public static final class TierStats {
		private final MiningFacilityTier tier;
		private final int maximumHealth;
		private final int outputCapacity;
		private final int productionWorkPerTick;
		private final long upkeepIntervalTicks;
		private final int upkeepCapacity;

		private TierStats(MiningFacilityTier tier, int maximumHealth, int outputCapacity, int productionWorkPerTick,
				long upkeepIntervalTicks, int upkeepCapacity) {
			if (tier == null || maximumHealth <= 0 || outputCapacity <= 0 || productionWorkPerTick <= 0
					|| upkeepIntervalTicks <= 0L || upkeepCapacity <= 0) {
				throw new IllegalArgumentException("Mining facility tier stats must contain positive values.");
			}
			this.tier = tier;
			this.maximumHealth = maximumHealth;
			this.outputCapacity = outputCapacity;
			this.productionWorkPerTick = productionWorkPerTick;
			this.upkeepIntervalTicks = upkeepIntervalTicks;
			this.upkeepCapacity = upkeepCapacity;
		}

		public MiningFacilityTier getTier() {
			return tier;
		}

		public int getMaximumHealth() {
			return maximumHealth;
		}

		public int getOutputCapacity() {
			return outputCapacity;
		}

		public int getProductionWorkPerTick() {
			return productionWorkPerTick;
		}

		public double getProductionMultiplier() {
			return ((double) productionWorkPerTick) / PRODUCTION_WORK_SCALE;
		}

		public long getUpkeepIntervalTicks() {
			return upkeepIntervalTicks;
		}

		public int getUpkeepCapacity() {
			return upkeepCapacity;
		}
	}

	public static final class UpgradeCost {
		private final MiningFacilityTier sourceTier;
		private final MiningFacilityTier targetTier;
		private final long ryoCost;
		private final Map<String, Integer> materials;

		private UpgradeCost(MiningFacilityTier sourceTier, MiningFacilityTier targetTier, long ryoCost,
				Map<String, Integer> materials) {
			// The target tier's level must be exactly the source's level plus one, so an upgrade
			// can never skip a tier.
			if (sourceTier == null || targetTier == null || targetTier.getLevel() != sourceTier.getLevel() + 1
					|| ryoCost <= 0L || materials == null || materials.isEmpty()) {
				throw new IllegalArgumentException("Mining facility upgrade cost is invalid.");
			}
			// Copies the entries into a new map while checking that each key is non-empty and each
			// quantity positive, then stores the copy as unmodifiable, so later changes to the
			// argument map do not reach this cost.
			LinkedHashMap<String, Integer> copy = new LinkedHashMap<String, Integer>();
			for (Map.Entry<String, Integer> entry : materials.entrySet()) {
				if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null
						|| entry.getValue().intValue() <= 0) {
					throw new IllegalArgumentException("Mining facility upgrade materials must be positive.");
				}
				copy.put(entry.getKey(), entry.getValue());
			}
			this.sourceTier = sourceTier;
			this.targetTier = targetTier;
			this.ryoCost = ryoCost;
			this.materials = Collections.unmodifiableMap(copy);
		}

		public MiningFacilityTier getSourceTier() {
			return sourceTier;
		}

		public MiningFacilityTier getTargetTier() {
			return targetTier;
		}

		public long getRyoCost() {
			return ryoCost;
		}

		public Map<String, Integer> getMaterials() {
			return materials;
		}
	}

	public static final class RepairCost {
		private final MiningFacilityTier tier;
		private final long ryoCost;
		private final Map<String, Integer> materials;

		private RepairCost(MiningFacilityTier tier, long ryoCost, Map<String, Integer> materials) {
			// Unlike UpgradeCost, this checks no tier relation, only a positive price and
			// non-empty, positive materials.
			if (tier == null || ryoCost <= 0L || materials == null || materials.isEmpty()) {
				throw new IllegalArgumentException("Mining facility repair cost is invalid.");
			}
			LinkedHashMap<String, Integer> copy = new LinkedHashMap<String, Integer>();
			for (Map.Entry<String, Integer> entry : materials.entrySet()) {
				if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null
						|| entry.getValue().intValue() <= 0) {
					throw new IllegalArgumentException("Mining facility repair materials must be positive.");
				}
				copy.put(entry.getKey(), entry.getValue());
			}
			this.tier = tier;
			this.ryoCost = ryoCost;
			this.materials = Collections.unmodifiableMap(copy);
		}

		public MiningFacilityTier getTier() {
			return tier;
		}

		public long getRyoCost() {
			return ryoCost;
		}

		public Map<String, Integer> getMaterials() {
			return materials;
		}
	}

	/**
	 * Holds one item id and quantity only while a cost is built; the constructor rejects an empty
	 * id or a quantity that is not positive.
	 */
	private static final class MaterialCost {
		private final String itemId;
		private final int quantity;

		private MaterialCost(String itemId, int quantity) {
			if (itemId == null || itemId.isEmpty() || quantity <= 0) {
				throw new IllegalArgumentException("Facility material cost must be positive.");
			}
			this.itemId = itemId;
			this.quantity = quantity;
		}
	}
}
