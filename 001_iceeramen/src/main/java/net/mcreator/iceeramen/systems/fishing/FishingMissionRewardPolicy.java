/*
 * Builds fishing-mission bait rewards, either as a fixed onboarding grant or as a random roll
 * driven by mission rank. Each rank has a table with a unit range and one weight per bait kind,
 * and the weights in a row total one million. roll picks a base unit count in that range and
 * shrinks it by how often the same mission definition was already completed. It then draws one
 * bait kind per unit. The tables are built and checked once at class load, and the min/max helpers
 * and preview apply the same scaling that roll does.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;

public final class FishingMissionRewardPolicy {
	public static final int ONBOARDING_BASIC_BAIT_COUNT = 12;
	/**
	 * Every weight row must sum to this, so a uniform draw in [0, WEIGHT_TOTAL) lands on exactly
	 * one bait kind; chance() divides by the same million.
	 */
	private static final int WEIGHT_TOTAL = 1_000_000;
	/**
	 * Built during class initialisation; a malformed row throws here, so the class fails to load.
	 */
	private static final Map<MissionRank, RankTable> TABLES = createTables();

	private FishingMissionRewardPolicy() {
	}

	public enum BaitKind {
		/**
		 * Declaration order matters: ordinals index every weight row, and the rarity check starts
		 * at SCENTED's ordinal, so reordering or adding kinds changes what each table column
		 * means.
		 */
		BASIC("basic_bait", "Basic Bait"), SCENTED("scented_bait", "Scented Bait"), CHAKRA("chakra_bait",
				"Chakra Bait"), MASTER("master_bait",
						"Master Bait"), SAGE("sage_bait", "Sage Bait");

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
		 * Returns null both for a null path and for an unknown one, after a linear scan of the
		 * kinds.
		 */
		public static BaitKind fromItemPath(String itemPath) {
			if (itemPath == null) {
				return null;
			}
			for (BaitKind kind : values()) {
				if (kind.itemPath.equals(itemPath)) {
					return kind;
				}
			}
			return null;
		}
	}

	public static Reward onboardingReward() {
		EnumMap<BaitKind, Integer> counts = emptyCounts();
		counts.put(BaitKind.BASIC, ONBOARDING_BASIC_BAIT_COUNT);
		return new Reward(counts);
	}

	/**
	 * Example, rank D with one prior completion: nextInt(4) adds 0..3 to 6, so a base of 9 becomes
	 * round(9 * 0.65) = round(5.85) = 6 units. A unit draw of 950_000 passes the BASIC boundary
	 * 880_000 and stops under 980_000, giving SCENTED.
	 */
	public static Reward roll(MissionRank rank, int priorSameDefinitionCompletions, Random random) {
		if (rank == null) {
			throw new IllegalArgumentException("A fishing bait reward requires a mission rank.");
		}
		if (priorSameDefinitionCompletions < 0) {
			throw new IllegalArgumentException("Prior mission completions cannot be negative.");
		}
		if (random == null) {
			throw new IllegalArgumentException("A fishing bait reward requires a random source.");
		}
		RankTable table = requireTable(rank);
		// The +1 makes maximumUnits reachable, because nextInt excludes its bound.
		int baseUnits = table.minimumUnits
				+ random.nextInt(table.maximumUnits - table.minimumUnits + 1);
		int units = scaledUnitCount(baseUnits, priorSameDefinitionCompletions);
		EnumMap<BaitKind, Integer> counts = emptyCounts();
		for (int unit = 0; unit < units; unit++) {
			// Each unit is an independent draw, so a reward can mix several bait kinds.
			BaitKind kind = table.roll(random.nextInt(WEIGHT_TOTAL));
			counts.put(kind, counts.get(kind) + 1);
		}
		return new Reward(counts);
	}

	/**
	 * Step curve per repeat of the same definition; the third and later repeats stay at 0.15 and
	 * never reach zero.
	 */
	public static double repeatFactor(int priorSameDefinitionCompletions) {
		if (priorSameDefinitionCompletions < 0) {
			throw new IllegalArgumentException("Prior mission completions cannot be negative.");
		}
		if (priorSameDefinitionCompletions == 0) {
			return 1.0;
		}
		if (priorSameDefinitionCompletions == 1) {
			return 0.65;
		}
		if (priorSameDefinitionCompletions == 2) {
			return 0.35;
		}
		return 0.15;
	}

	public static int scaledUnitCount(int baseUnits, int priorSameDefinitionCompletions) {
		if (baseUnits <= 0) {
			throw new IllegalArgumentException("Base bait units must be positive.");
		}
		// The floor of 1 keeps rolls non-empty, which Reward requires: base 3 at 0.15 gives
		// round(0.45) = 0, raised to 1.
		return Math.max(1, (int) Math.round(baseUnits * repeatFactor(priorSameDefinitionCompletions)));
	}

	/**
	 * Rounding and the floor never decrease as the input grows, so scaling the table bounds gives
	 * exactly the range roll can produce.
	 */
	public static int minimumUnits(MissionRank rank, int priorSameDefinitionCompletions) {
		return scaledUnitCount(requireTable(rank).minimumUnits, priorSameDefinitionCompletions);
	}

	public static int maximumUnits(MissionRank rank, int priorSameDefinitionCompletions) {
		return scaledUnitCount(requireTable(rank).maximumUnits, priorSameDefinitionCompletions);
	}

	/**
	 * Probability for a single unit draw, not for the whole reward; for rank D, SAGE is 100 /
	 * 1_000_000 = 0.0001.
	 */
	public static double chance(MissionRank rank, BaitKind bait) {
		if (bait == null) {
			throw new IllegalArgumentException("A bait kind is required.");
		}
		return requireTable(rank).weights[bait.ordinal()] / 1_000_000.0D;
	}

	/**
	 * Collapses to one number when the bounds meet; for rank D after three or more completions, 6
	 * and 9 both scale to 1, giving "1 randomized bait cache".
	 */
	public static String preview(MissionRank rank, int priorSameDefinitionCompletions) {
		int minimum = minimumUnits(rank, priorSameDefinitionCompletions);
		int maximum = maximumUnits(rank, priorSameDefinitionCompletions);
		String units = minimum == maximum ? Integer.toString(minimum) : minimum + "-" + maximum;
		return units + " randomized bait cache";
	}

	/**
	 * Null ranks and ranks without a table both raise IllegalArgumentException rather than
	 * returning null.
	 */
	private static RankTable requireTable(MissionRank rank) {
		if (rank == null) {
			throw new IllegalArgumentException("A fishing bait reward requires a mission rank.");
		}
		RankTable table = TABLES.get(rank);
		if (table == null) {
			throw new IllegalArgumentException("Unsupported fishing bait mission rank " + rank + ".");
		}
		return table;
	}

	/**
	 * Presets every kind to zero, so roll can add 1 to counts.get(kind) without unboxing null.
	 */
	private static EnumMap<BaitKind, Integer> emptyCounts() {
		EnumMap<BaitKind, Integer> counts = new EnumMap<>(BaitKind.class);
		for (BaitKind kind : BaitKind.values()) {
			counts.put(kind, 0);
		}
		return counts;
	}

	private static Map<MissionRank, RankTable> createTables() {
		EnumMap<MissionRank, RankTable> tables = new EnumMap<>(MissionRank.class);
		tables.put(MissionRank.D, new RankTable(6, 9, 880_000, 100_000, 18_000, 1_900, 100));
		tables.put(MissionRank.C, new RankTable(8, 11, 680_000, 240_000, 65_000, 14_000, 1_000));
		tables.put(MissionRank.B, new RankTable(10, 13, 500_000, 300_000, 150_000, 45_000, 5_000));
		tables.put(MissionRank.A, new RankTable(12, 16, 380_000, 290_000, 210_000, 105_000, 15_000));
		tables.put(MissionRank.S, new RankTable(15, 20, 300_000, 270_000, 230_000, 160_000, 40_000));
		validateMonotonicRarity(tables);
		return Collections.unmodifiableMap(tables);
	}

	/**
	 * For each tier from SCENTED upward, sums that tier and all rarer ones for each rank in
	 * MissionRank declaration order and requires the sums never to drop. At the SCENTED threshold
	 * the sums are D 120_000, C 320_000, B 500_000, A 620_000, S 700_000. BASIC is skipped because
	 * its sum is always the full million, and previous starts at -1 so the first rank always
	 * passes.
	 */
	private static void validateMonotonicRarity(Map<MissionRank, RankTable> tables) {
		MissionRank[] ranks = MissionRank.values();
		for (int threshold = BaitKind.SCENTED.ordinal(); threshold < BaitKind.values().length;
				threshold++) {
			int previous = -1;
			for (MissionRank rank : ranks) {
				RankTable table = tables.get(rank);
				int atLeastThreshold = 0;
				for (int tier = threshold; tier < table.weights.length; tier++) {
					atLeastThreshold += table.weights[tier];
				}
				if (atLeastThreshold < previous) {
					throw new IllegalArgumentException(
							"Higher mission ranks must not reduce cumulative higher-tier bait odds.");
				}
				previous = atLeastThreshold;
			}
		}
	}

	private static final class RankTable {
		private final int minimumUnits;
		private final int maximumUnits;
		private final int[] weights;

		/**
		 * Rejects a non-positive minimum, an inverted range, a wrong row length, negative weights,
		 * and rows not totalling WEIGHT_TOTAL; cloning keeps the varargs array from being shared.
		 */
		private RankTable(int minimumUnits, int maximumUnits, int... weights) {
			if (minimumUnits <= 0 || maximumUnits < minimumUnits) {
				throw new IllegalArgumentException("Fishing bait unit range is invalid.");
			}
			if (weights == null || weights.length != BaitKind.values().length) {
				throw new IllegalArgumentException("Fishing bait weight row has the wrong size.");
			}
			int total = 0;
			this.weights = weights.clone();
			for (int weight : this.weights) {
				if (weight < 0) {
					throw new IllegalArgumentException("Fishing bait weights cannot be negative.");
				}
				total += weight;
			}
			if (total != WEIGHT_TOTAL) {
				throw new IllegalArgumentException("Fishing bait weight row must total " + WEIGHT_TOTAL + ".");
			}
			this.minimumUnits = minimumUnits;
			this.maximumUnits = maximumUnits;
		}

		/**
		 * Walks cumulative boundaries; for rank C, values 0..679_999 give BASIC and
		 * 680_000..919_999 give SCENTED. A zero weight leaves the boundary unchanged, so that kind
		 * is never chosen. Because rows sum to WEIGHT_TOTAL, the final throw cannot be reached for
		 * in-range values.
		 */
		private BaitKind roll(int value) {
			if (value < 0 || value >= WEIGHT_TOTAL) {
				throw new IllegalArgumentException("Fishing bait roll is outside its weight range.");
			}
			int boundary = 0;
			for (BaitKind kind : BaitKind.values()) {
				boundary += weights[kind.ordinal()];
				if (value < boundary) {
					return kind;
				}
			}
			throw new IllegalStateException("Fishing bait weight row did not resolve a roll.");
		}
	}

	public static final class Reward {
		private final Map<BaitKind, Integer> counts;
		private final int totalUnits;

		/**
		 * Copies into a map with every kind present, treating a null map or missing entries as
		 * zero, then rejects negative counts and an all-zero total; totalUnits is cached from the
		 * same pass.
		 */
		private Reward(Map<BaitKind, Integer> counts) {
			EnumMap<BaitKind, Integer> copy = emptyCounts();
			int total = 0;
			for (BaitKind kind : BaitKind.values()) {
				Integer count = counts == null ? null : counts.get(kind);
				int value = count == null ? 0 : count;
				if (value < 0) {
					throw new IllegalArgumentException("Fishing bait counts cannot be negative.");
				}
				copy.put(kind, value);
				total += value;
			}
			if (total <= 0) {
				throw new IllegalArgumentException("A fishing bait reward cannot be empty.");
			}
			this.counts = Collections.unmodifiableMap(copy);
			this.totalUnits = total;
		}

		public int count(BaitKind kind) {
			if (kind == null) {
				throw new IllegalArgumentException("A bait kind is required.");
			}
			// Never unboxes null because the constructor fills in every kind.
			return counts.get(kind);
		}

		public int totalUnits() {
			return totalUnits;
		}

		/**
		 * Unmodifiable, so callers cannot change a reward after it is built.
		 */
		public Map<BaitKind, Integer> counts() {
			return counts;
		}
	}
}
