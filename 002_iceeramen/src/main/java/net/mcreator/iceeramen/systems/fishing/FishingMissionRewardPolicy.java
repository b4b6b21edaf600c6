/*
 * Builds bait rewards for fishing missions. Each mission rank maps to a RankTable holding a unit
 * range and a weight row over the five bait kinds that sums to one million. roll picks a unit
 * count uniformly in that range, passes it through scaledUnitCount, then draws one weighted bait
 * per unit and wraps the tally in an immutable Reward. The tables are built and checked once when
 * the class loads, so a bad row fails initialization rather than a later roll. minimumUnits,
 * maximumUnits, chance and preview read the same tables to describe a reward without rolling.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;

/** Weighted bait caches rolled per mission rank. */
public final class FishingMissionRewardPolicy {
	public static final int ONBOARDING_BASIC_BAIT_COUNT = 12;
	/**
	 * Every weight row must sum to this, so a weight divided by it is a per-unit probability; e.g.
	 * D's 880_000 for BASIC is an 88% chance.
	 */
	private static final int WEIGHT_TOTAL = 1_000_000;
	private static final Map<MissionRank, RankTable> TABLES = createTables();

	private FishingMissionRewardPolicy() {
	}

	/**
	 * Declaration order matters: ordinal indexes each RankTable weight row, RankTable.roll walks
	 * kinds in this order, and the rarity check treats later kinds as higher tiers.
	 */
	public enum BaitKind {
		BASIC("basic_bait", "Basic Bait"),
		SCENTED("scented_bait", "Scented Bait"),
		CHAKRA("chakra_bait", "Chakra Bait"),
		MASTER("master_bait", "Master Bait"),
		SAGE("sage_bait", "Sage Bait");

		private final String itemPath;
		private final String displayName;

		BaitKind(String itemPath, String displayName) {
			this.itemPath = itemPath;
			this.displayName = displayName;
		}

		public String itemPath() {
			return itemPath;
		}

		public String displayName() {
			return displayName;
		}

		/**
		 * Linear match on the item path; a null or unknown path returns null rather than throwing.
		 */
		public static BaitKind fromItemPath(String itemPath) {
			if (itemPath == null)
				return null;
			for (BaitKind kind : values())
				if (kind.itemPath.equals(itemPath))
					return kind;
			return null;
		}
	}

	/**
	 * Fixed grant of twelve BASIC bait with every other kind at zero; no randomness is involved.
	 */
	public static Reward onboardingReward() {
		EnumMap<BaitKind, Integer> counts = emptyCounts();
		counts.put(BaitKind.BASIC, ONBOARDING_BASIC_BAIT_COUNT);
		return new Reward(counts);
	}

	public static Reward roll(MissionRank rank, int priorSameDefinitionCompletions, Random random) {
		if (rank == null)
			throw new IllegalArgumentException("A fishing bait reward requires a mission rank.");
		if (priorSameDefinitionCompletions < 0)
			throw new IllegalArgumentException("Prior mission completions cannot be negative.");
		if (random == null)
			throw new IllegalArgumentException("A fishing bait reward requires a random source.");

		RankTable table = requireTable(rank);
		// Uniform over the inclusive range: for rank C (8 to 11), nextInt(4) yields 0-3, giving
		// 8-11 units.
		int baseUnits = table.minimumUnits + random.nextInt(table.maximumUnits - table.minimumUnits + 1);
		// With repeatFactor fixed at 1, this returns baseUnits unchanged, so repeat completions do
		// not shrink the cache.
		int units = scaledUnitCount(baseUnits, priorSameDefinitionCompletions);
		EnumMap<BaitKind, Integer> counts = emptyCounts();

		// Each unit is an independent draw; e.g. a rank D value of 900_000 passes BASIC's boundary
		// of 880_000 and lands in SCENTED, whose boundary is 980_000.
		for (int unit = 0; unit < units; unit++) {
			BaitKind kind = table.roll(random.nextInt(WEIGHT_TOTAL));
			// get never returns null here because emptyCounts seeds every kind with zero.
			counts.put(kind, counts.get(kind) + 1);
		}

		return new Reward(counts);
	}

	/** Repeats never lower the bait grant. */
	public static double repeatFactor(int priorSameDefinitionCompletions) {
		if (priorSameDefinitionCompletions < 0)
			throw new IllegalArgumentException("Prior mission completions cannot be negative.");
		// Constant 1 for any non-negative count; negative counts still throw, matching the
		// validation in retiredRepeatFactor.
		return 1D;
	}

	/** Former repeat decay curve. */
	static double retiredRepeatFactor(int priorSameDefinitionCompletions) {
		if (priorSameDefinitionCompletions < 0)
			throw new IllegalArgumentException("Prior mission completions cannot be negative.");
		// Steps down by completions: 0 gives 1, 1 gives 0.65, 2 gives 0.35, and 3 or more gives
		// 0.15.
		return priorSameDefinitionCompletions == 0 ? 1D
				: priorSameDefinitionCompletions == 1 ? 0.65D
						: priorSameDefinitionCompletions == 2 ? 0.35D : 0.15D;
	}

	public static int scaledUnitCount(int baseUnits, int priorSameDefinitionCompletions) {
		if (baseUnits <= 0)
			throw new IllegalArgumentException("Base bait units must be positive.");
		// Rounds to nearest and floors at one unit, so a scaled grant is never empty; e.g. 6 units
		// at 0.15 rounds 0.9 to 1.
		return Math.max(1, (int) Math.round(baseUnits * repeatFactor(priorSameDefinitionCompletions)));
	}

	public static int minimumUnits(MissionRank rank, int priorSameDefinitionCompletions) {
		return scaledUnitCount(requireTable(rank).minimumUnits, priorSameDefinitionCompletions);
	}

	/**
	 * Lower of {@link #minimumUnits} and the minimum under the retired decay
	 * curve.
	 */
	public static int deliverableMinimumUnits(MissionRank rank, int priorSameDefinitionCompletions) {
		// Mirrors scaledUnitCount with the retired factor; for rank D after two completions,
		// round(6 * 0.35) = 2, so the result is min(6, 2) = 2.
		int retired = Math.max(1,
				(int) Math.round(requireTable(rank).minimumUnits * retiredRepeatFactor(priorSameDefinitionCompletions)));
		return Math.min(minimumUnits(rank, priorSameDefinitionCompletions), retired);
	}

	public static int maximumUnits(MissionRank rank, int priorSameDefinitionCompletions) {
		return scaledUnitCount(requireTable(rank).maximumUnits, priorSameDefinitionCompletions);
	}

	public static double chance(MissionRank rank, BaitKind bait) {
		if (bait == null)
			throw new IllegalArgumentException("A bait kind is required.");
		// Per-unit probability for a single draw, e.g. SAGE at rank S is 40_000 / 1_000_000 =
		// 0.04.
		return requireTable(rank).weights[bait.ordinal()] / 1_000_000D;
	}

	public static String preview(MissionRank rank, int priorSameDefinitionCompletions) {
		int minimum = minimumUnits(rank, priorSameDefinitionCompletions);
		int maximum = maximumUnits(rank, priorSameDefinitionCompletions);
		// Collapses the range to one number when both ends match; rank B gives "10-13 randomized
		// bait cache".
		String units = minimum == maximum ? Integer.toString(minimum) : minimum + "-" + maximum;
		return units + " randomized bait cache";
	}

	private static RankTable requireTable(MissionRank rank) {
		if (rank == null)
			throw new IllegalArgumentException("A fishing bait reward requires a mission rank.");
		RankTable table = TABLES.get(rank);
		// Only ranks entered in createTables resolve; any other rank throws here.
		if (table == null)
			throw new IllegalArgumentException("Unsupported fishing bait mission rank " + rank + ".");
		return table;
	}

	/**
	 * Every kind gets an explicit zero, so lookups and unboxing never see a missing key.
	 */
	private static EnumMap<BaitKind, Integer> emptyCounts() {
		EnumMap<BaitKind, Integer> counts = new EnumMap<>(BaitKind.class);
		for (BaitKind kind : BaitKind.values())
			counts.put(kind, 0);
		return counts;
	}

	private static Map<MissionRank, RankTable> createTables() {
		EnumMap<MissionRank, RankTable> tables = new EnumMap<>(MissionRank.class);
		// Each row is minimum units, maximum units, then weights in BaitKind order: BASIC,
		// SCENTED, CHAKRA, MASTER, SAGE.
		tables.put(MissionRank.D, new RankTable(6, 9, 880_000, 100_000, 18_000, 1_900, 100));
		tables.put(MissionRank.C, new RankTable(8, 11, 680_000, 240_000, 65_000, 14_000, 1_000));
		tables.put(MissionRank.B, new RankTable(10, 13, 500_000, 300_000, 150_000, 45_000, 5_000));
		tables.put(MissionRank.A, new RankTable(12, 16, 380_000, 290_000, 210_000, 105_000, 15_000));
		tables.put(MissionRank.S, new RankTable(15, 20, 300_000, 270_000, 230_000, 160_000, 40_000));
		// Runs after every row is built so ranks can be compared side by side.
		validateMonotonicRarity(tables);
		return Collections.unmodifiableMap(tables);
	}

	/**
	 * For each threshold from SCENTED upward, sums that tier's weight and every rarer one, and
	 * requires the sum not to fall as rank rises in MissionRank declaration order; for
	 * SCENTED-or-better the sums are D 120_000, C 320_000, B 500_000, A 620_000, S 700_000.
	 */
	private static void validateMonotonicRarity(Map<MissionRank, RankTable> tables) {
		MissionRank[] ranks = MissionRank.values();
		for (int threshold = BaitKind.SCENTED.ordinal(); threshold < BaitKind.values().length; threshold++) {
			int previous = -1;
			for (MissionRank rank : ranks) {
				RankTable table = tables.get(rank);
				int atLeastThreshold = 0;
				for (int tier = threshold; tier < table.weights.length; tier++)
					atLeastThreshold += table.weights[tier];
				if (atLeastThreshold < previous)
					throw new IllegalArgumentException("Higher mission ranks must not reduce cumulative higher-tier bait odds.");
				previous = atLeastThreshold;
			}
		}
	}

	private static final class RankTable {
		private final int minimumUnits;
		private final int maximumUnits;
		private final int[] weights;

		/**
		 * Requires a positive minimum no larger than the maximum, and one non-negative weight per
		 * kind totalling WEIGHT_TOTAL; the varargs array is cloned, so the caller's array cannot
		 * change the row.
		 */
		private RankTable(int minimumUnits, int maximumUnits, int... weights) {
			if (minimumUnits <= 0 || maximumUnits < minimumUnits)
				throw new IllegalArgumentException("Fishing bait unit range is invalid.");
			if (weights == null || weights.length != BaitKind.values().length)
				throw new IllegalArgumentException("Fishing bait weight row has the wrong size.");
			int total = 0;
			this.weights = weights.clone();
			for (int weight : this.weights) {
				if (weight < 0)
					throw new IllegalArgumentException("Fishing bait weights cannot be negative.");
				total += weight;
			}
			if (total != WEIGHT_TOTAL)
				throw new IllegalArgumentException("Fishing bait weight row must total " + WEIGHT_TOTAL + ".");
			this.minimumUnits = minimumUnits;
			this.maximumUnits = maximumUnits;
		}

		/**
		 * Maps a value in [0, WEIGHT_TOTAL) onto cumulative boundaries; because the weights sum to
		 * WEIGHT_TOTAL, the last boundary equals it and every valid value resolves.
		 */
		private BaitKind roll(int value) {
			if (value < 0 || value >= WEIGHT_TOTAL)
				throw new IllegalArgumentException("Fishing bait roll is outside its weight range.");
			int boundary = 0;
			for (BaitKind kind : BaitKind.values()) {
				boundary += weights[kind.ordinal()];
				if (value < boundary)
					return kind;
			}
			throw new IllegalStateException("Fishing bait weight row did not resolve a roll.");
		}
	}

	public static final class Reward {
		private final Map<BaitKind, Integer> counts;
		private final int totalUnits;

		/**
		 * Copies into a fresh map covering all kinds, treating a null map or a missing key as
		 * zero; negative counts and an all-zero total are rejected, so every Reward holds at least
		 * one unit.
		 */
		private Reward(Map<BaitKind, Integer> counts) {
			EnumMap<BaitKind, Integer> copy = emptyCounts();
			int total = 0;
			for (BaitKind kind : BaitKind.values()) {
				Integer count = counts == null ? null : counts.get(kind);
				int value = count == null ? 0 : count;
				if (value < 0)
					throw new IllegalArgumentException("Fishing bait counts cannot be negative.");
				copy.put(kind, value);
				total += value;
			}
			if (total <= 0)
				throw new IllegalArgumentException("A fishing bait reward cannot be empty.");
			this.counts = Collections.unmodifiableMap(copy);
			totalUnits = total;
		}

		public int count(BaitKind kind) {
			if (kind == null)
				throw new IllegalArgumentException("A bait kind is required.");
			// Never null, since the copy holds an entry for every kind.
			return counts.get(kind);
		}

		public int totalUnits() {
			return totalUnits;
		}

		/**
		 * Unmodifiable view, so callers cannot alter the reward through it.
		 */
		public Map<BaitKind, Integer> counts() {
			return counts;
		}
	}
}
