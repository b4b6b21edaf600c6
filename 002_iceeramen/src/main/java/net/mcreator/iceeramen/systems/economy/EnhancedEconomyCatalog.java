/*
 * Holds the fixed balance tables for enhanced DNA rolls, clan implant rolls, purchasable bundles
 * and trade fees, all built once in the static initializer and exposed read-only. Every roll
 * weight and implant chance is out of BASIS_POINTS, and the initializer checks that each table
 * sums to exactly that, so a bad edit fails when the class loads. A roll draws one
 * nextInt(BASIS_POINTS) value and walks a table, subtracting weights until the value goes
 * negative; clan rolls then draw a second value to pick a variant. For base Rinnegan holders, part
 * of the mythic clan weight moves onto one entry per rollable Rinnegan path, and path boost stacks
 * move more. Trade fees and bundles are looked up by asset key or product id, throwing
 * IllegalArgumentException for anything unregistered.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;

/**
 * Fixed economy inputs for enhanced DNA, clan DNA, contracts, and credits.
 *
 * Roll tables return virtual asset keys only.
 */
public final class EnhancedEconomyCatalog {
	public static final int ROLL_TABLE_VERSION = 25;
	public static final int TRADE_PRICE_VERSION = 6;
	/**
	 * Shared denominator for roll weights, branch weights and implant chances: 10,000 is 100.00%,
	 * so a weight of 1,100 is an 11% share.
	 */
	public static final int BASIS_POINTS = 10_000;
	/**
	 * Integer percent of the total mythic clan weight given to each rollable Rinnegan path; with
	 * the mythic total of 200 this gives 4 weight per path.
	 */
	private static final int PATH_MYTHIC_SHARE_PERCENT = 2;
	/**
	 * Flat fees that getKnownTradeFee returns by asset kind or by exact key, before any per-entry
	 * fee lookup.
	 */
	public static final long ENHANCED_DNA_ROLL_TRADE_FEE = 1_500L;
	public static final long ENHANCED_CLAN_REROLL_TRADE_FEE = 2_500L;
	public static final long TAILED_BEAST_TOKEN_TRADE_FEE = 2_500L;
	public static final long MANGEKYO_SHARINGAN_EYE_DROP_TRADE_FEE = 50_000L;

	public enum Rarity {
		COMMON, UNCOMMON, RARE, EPIC, LEGENDARY, MYTHIC, UNIQUE
	}

	public enum ProductKind {
		SUMMONING_CONTRACT, ENHANCED_DNA, ENHANCED_CLAN_REROLL, TAILED_BEAST_TOKEN
	}

	/**
	 * One enhanced DNA outcome: its roll weight in the DNA table, its implant success chance in
	 * basis points and its trade fee.
	 */
	public static final class DnaEntry {
		private final VirtualAssetKey asset;
		private final int rollWeight;
		private final int implantChance;
		private final long tradeFee;
		private final Rarity rarity;

		private DnaEntry(VirtualAssetKey asset, int rollWeight, int implantChance, long tradeFee, Rarity rarity) {
			this.asset = asset;
			this.rollWeight = rollWeight;
			this.implantChance = implantChance;
			this.tradeFee = tradeFee;
			this.rarity = rarity;
		}

		public VirtualAssetKey getAsset() {
			return asset;
		}

		public int getRollWeight() {
			return rollWeight;
		}

		public int getImplantChance() {
			return implantChance;
		}

		public long getTradeFee() {
			return tradeFee;
		}

		public Rarity getRarity() {
			return rarity;
		}

		/**
		 * Only a full chance counts; the five element entries qualify, and rollImplantSuccess
		 * returns true for them without drawing a random value.
		 */
		public boolean isNature() {
			return implantChance == BASIS_POINTS;
		}
	}

	/**
	 * One outcome inside a clan: branchWeight is its share of the second draw in rollClanImplant,
	 * out of BASIS_POINTS.
	 */
	public static final class ImplantVariant {
		private final VirtualAssetKey asset;
		private final int branchWeight;
		private final long tradeFee;
		private final Rarity rarity;

		private ImplantVariant(VirtualAssetKey asset, int branchWeight, long tradeFee, Rarity rarity) {
			this.asset = asset;
			this.branchWeight = branchWeight;
			this.tradeFee = tradeFee;
			this.rarity = rarity;
		}

		public VirtualAssetKey getAsset() {
			return asset;
		}

		public int getBranchWeight() {
			return branchWeight;
		}

		public long getTradeFee() {
			return tradeFee;
		}

		public Rarity getRarity() {
			return rarity;
		}
	}

	/**
	 * A clan row in a clan roll table; rollWeight is its share of the first draw, and its variants
	 * split the second draw.
	 */
	public static final class ClanEntry {
		private final String clanId;
		private final int rollWeight;
		private final Rarity rarity;
		private final List<ImplantVariant> variants;

		private ClanEntry(String clanId, int rollWeight, Rarity rarity, List<ImplantVariant> variants) {
			this.clanId = clanId;
			this.rollWeight = rollWeight;
			this.rarity = rarity;
			// The copy is validated on every construction, including the reweighted copies made
			// for Rinnegan tables, so variants not summing to 10,000 throw here.
			this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
			requireWeightTotal(this.variants);
		}

		public String getClanId() {
			return clanId;
		}

		public int getRollWeight() {
			return rollWeight;
		}

		public Rarity getRarity() {
			return rarity;
		}

		public List<ImplantVariant> getVariants() {
			return variants;
		}
	}

	public static final class Bundle {
		private final ProductKind kind;
		private final int quantity;
		private final long ccPrice;

		private Bundle(ProductKind kind, int quantity, long ccPrice) {
			this.kind = kind;
			this.quantity = quantity;
			this.ccPrice = ccPrice;
		}

		public ProductKind getKind() {
			return kind;
		}

		public int getQuantity() {
			return quantity;
		}

		public long getCcPrice() {
			return ccPrice;
		}

		/**
		 * The id doubles as the key in the bundle maps, so two bundles of the same kind and
		 * quantity would share a key and the later one would replace the earlier in addBundles.
		 */
		public String getProductId() {
			switch (kind) {
				case SUMMONING_CONTRACT:
					return "summoning_contract_" + quantity;
				case ENHANCED_DNA:
					return "enhanced_dna_" + quantity;
				case ENHANCED_CLAN_REROLL:
					return "enhanced_clan_reroll_" + quantity;
				case TAILED_BEAST_TOKEN:
					return "tailed_beast_token_" + quantity;
				default:
					throw new IllegalStateException("Unsupported economy product kind: " + kind + ".");
			}
		}
	}

	private static final List<DnaEntry> DNA_ENTRIES;
	private static final List<ClanEntry> CLAN_ENTRIES;
	private static final List<ClanEntry> RINNEGAN_CLAN_ENTRIES;
	private static final Map<VirtualAssetKey, DnaEntry> DNA_BY_ASSET;
	private static final Map<VirtualAssetKey, ImplantVariant> IMPLANT_BY_ASSET;
	/**
	 * Bundles sold through getBundle; KNOWN_BUNDLES holds these plus the tailed beast token bundle
	 * and is reachable only through package-private lookups.
	 */
	private static final Map<String, Bundle> BUNDLES;
	private static final Map<String, Bundle> KNOWN_BUNDLES;

	static {
		// Weights sum to 5 × 1,100 + 2,530 + 600 + 600 + 300 + 100 + 200 + 100 + 70 = 10,000, and
		// list order fixes which roll values map to which entry.
		List<DnaEntry> dna = new ArrayList<>();
		dna.add(dna("fire", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("water", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("earth", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("lightning", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("wind", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("boil", 2_530, 7_500, 1_000L, Rarity.UNCOMMON));
		dna.add(dna("lava", 600, 7_500, 3_000L, Rarity.RARE));
		dna.add(dna("ice", 600, 7_500, 3_000L, Rarity.RARE));
		dna.add(dna("scorch", 300, 7_500, 7_500L, Rarity.LEGENDARY));
		dna.add(dna("dust", 100, 7_500, 15_000L, Rarity.MYTHIC));
		dna.add(dna("magnet", 200, 7_500, 7_500L, Rarity.LEGENDARY));
		dna.add(dna("storm", 100, 7_500, 15_000L, Rarity.MYTHIC));
		dna.add(dna("explosion", 70, 7_500, 25_000L, Rarity.UNIQUE));
		// Validation runs before the list is wrapped, so an unbalanced table stops class loading
		// instead of producing skewed rolls.
		requireDnaWeightTotal(dna);
		DNA_ENTRIES = Collections.unmodifiableList(dna);

		// Clan weights sum to 10,000; the four mythic rows (uchiha, senju, namikaze, lee) have 50
		// each, 200 in total, which the Rinnegan tables redistribute.
		List<ClanEntry> clans = new ArrayList<>();
		clans.add(clan("nara", 969, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("nara"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("aburame", 969, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("aburame", "shino"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("iburi", 969, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("iburi"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("akimichi", 267, Rarity.EPIC,
				variant(VirtualAssetKey.clanImplant("akimichi"), BASIS_POINTS, 1_000L, Rarity.EPIC)));
		clans.add(clan("kaguya", 1_713, Rarity.UNCOMMON,
				variant(VirtualAssetKey.clanImplant("kaguya"), BASIS_POINTS, 2_500L, Rarity.UNCOMMON)));
		clans.add(clan("hyuga", 600, Rarity.RARE,
				variant(VirtualAssetKey.clanImplant("hyuga"), BASIS_POINTS, 6_000L, Rarity.RARE)));
		// Uzumaki's branch split is 7,500 / 2,500, so once the clan is rolled red_hair comes up
		// 75% of the time.
		clans.add(clan("uzumaki", 250, Rarity.LEGENDARY,
				variant(VirtualAssetKey.clanImplant("uzumaki", "red_hair"), 7_500, 10_000L, Rarity.LEGENDARY),
				variant(VirtualAssetKey.clanImplant("uzumaki", "naruto"), 2_500, 14_000L, Rarity.LEGENDARY)));
		clans.add(clan("tsuchigumo", 250, Rarity.LEGENDARY,
				variant(VirtualAssetKey.clanImplant("tsuchigumo", "tsuchigumo"), BASIS_POINTS, 10_000L, Rarity.LEGENDARY)));
		clans.add(clan("uchiha", 50, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("uchiha", "sasuke"), 4_000, 22_000L, Rarity.MYTHIC),
				variant(VirtualAssetKey.clanImplant("uchiha", "itachi"), 2_000, 30_000L, Rarity.MYTHIC),
				variant(VirtualAssetKey.clanImplant("uchiha", "obito"), 2_000, 22_000L, Rarity.MYTHIC),
				variant(VirtualAssetKey.clanImplant("uchiha", "kakashi"), 2_000, 22_000L, Rarity.MYTHIC)));
		clans.add(clan("senju", 50, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("senju", "wood"), 5_000, 22_000L, Rarity.MYTHIC),
				variant(VirtualAssetKey.clanImplant("senju", "hashirama_wood"), 5_000, 22_000L, Rarity.MYTHIC)));
		clans.add(clan("namikaze", 50, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("namikaze", "namikaze"), BASIS_POINTS, 22_000L, Rarity.MYTHIC)));
		clans.add(clan("sai", 267, Rarity.EPIC,
				variant(VirtualAssetKey.clanImplant("sai"), BASIS_POINTS, 1_000L, Rarity.EPIC)));
		clans.add(clan("kurenai", 1_712, Rarity.UNCOMMON,
				variant(VirtualAssetKey.clanImplant("kurenai"), BASIS_POINTS, 2_500L, Rarity.UNCOMMON)));
		clans.add(clan("inuzuka", 600, Rarity.RARE,
				variant(VirtualAssetKey.clanImplant("inuzuka"), BASIS_POINTS, 6_000L, Rarity.RARE)));
		clans.add(clan("lee", 50, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("lee"), BASIS_POINTS, 22_000L, Rarity.MYTHIC)));
		clans.add(clan("tenten", 968, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("tenten"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("tayuya", 266, Rarity.EPIC,
				variant(VirtualAssetKey.clanImplant("tayuya"), BASIS_POINTS, 1_000L, Rarity.EPIC)));
		requireClanWeightTotal(clans);
		CLAN_ENTRIES = Collections.unmodifiableList(clans);

		// Builds the base Rinnegan table: non-mythic rows are kept as is, the mythic rows shrink
		// to free weight, and one row per rollable path is appended, keeping the 10,000 total.
		List<ClanEntry> rinneganClans = new ArrayList<>();
		int mythicWeight = 0;
		for (ClanEntry entry : clans) {
			if (entry.rarity == Rarity.MYTHIC) {
				mythicWeight += entry.rollWeight;
			}
		}
		// Integer math: 200 × 2 / 100 = 4 per path; with five paths, remainingWeight would be 200
		// − 20 = 180.
		int pathWeight = mythicWeight * PATH_MYTHIC_SHARE_PERCENT / 100;
		int remainingWeight = mythicWeight - pathWeight * RinneganPathProgression.getRollablePaths().size();
		int cumulativeWeight = 0;
		int previousScaledWeight = 0;
		for (ClanEntry entry : clans) {
			if (entry.rarity != Rarity.MYTHIC) {
				rinneganClans.add(entry);
				continue;
			}
			cumulativeWeight += entry.rollWeight;
			// Rounding the running total and taking differences keeps the mythic rows summing to
			// remainingWeight exactly; with 180 left the running totals 50, 100, 150, 200 scale to
			// 45, 90, 135, 180, giving 45 each.
			int scaledWeight = (int)Math.round(
					(double)cumulativeWeight * remainingWeight / mythicWeight);
			// A scaled weight that rounds to 0 would be rejected by requireClanWeightTotal below,
			// since every row needs weight above zero.
			rinneganClans.add(new ClanEntry(entry.clanId, scaledWeight - previousScaledWeight, entry.rarity,
					entry.variants));
			previousScaledWeight = scaledWeight;
		}
		// Path rows go after every clan row, so they sit at the end of the roll walk; each has one
		// variant with a 22,000 trade fee.
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
			rinneganClans.add(clan(path.getId(), pathWeight, Rarity.MYTHIC,
					variant(VirtualAssetKey.clanImplant(path.getId()), BASIS_POINTS, 22_000L, Rarity.MYTHIC)));
		}
		requireClanWeightTotal(rinneganClans);
		RINNEGAN_CLAN_ENTRIES = Collections.unmodifiableList(rinneganClans);

		Map<VirtualAssetKey, DnaEntry> dnaLookup = new LinkedHashMap<>();
		for (DnaEntry entry : DNA_ENTRIES) {
			dnaLookup.put(entry.asset, entry);
		}
		DNA_BY_ASSET = Collections.unmodifiableMap(dnaLookup);

		Map<VirtualAssetKey, ImplantVariant> implantLookup = new LinkedHashMap<>();
		// Built from the Rinnegan table because its mythic rows reuse the same variant lists as
		// the base table and it adds the path implants, so every clan implant gets a fee lookup.
		for (ClanEntry clan : RINNEGAN_CLAN_ENTRIES) {
			for (ImplantVariant variant : clan.variants) {
				implantLookup.put(variant.asset, variant);
			}
		}
		IMPLANT_BY_ASSET = Collections.unmodifiableMap(implantLookup);

		// Quantities and prices are parallel arrays; addBundles turns each pair into a bundle
		// keyed by its product id.
		Map<String, Bundle> purchasableBundles = new LinkedHashMap<>();
		addBundles(purchasableBundles, ProductKind.ENHANCED_DNA, new int[] { 1, 5, 10, 20, 33 },
				new long[] { 800L, 3_800L, 7_200L, 13_200L, 20_000L });
		addBundles(purchasableBundles, ProductKind.ENHANCED_CLAN_REROLL, new int[] { 1, 5, 10, 20, 28 },
				new long[] { 1_200L, 5_700L, 10_800L, 19_200L, 24_000L });
		addBundles(purchasableBundles, ProductKind.SUMMONING_CONTRACT, new int[] { 1, 5, 10 },
				new long[] { 5_000L, 25_000L, 50_000L });
		BUNDLES = Collections.unmodifiableMap(purchasableBundles);
		// Starts from a copy of the purchasable bundles, so adding the token bundle here leaves
		// BUNDLES unchanged.
		Map<String, Bundle> knownBundles = new LinkedHashMap<>(purchasableBundles);
		addBundles(knownBundles, ProductKind.TAILED_BEAST_TOKEN, new int[] { 1 },
				new long[] { 5_000L });
		KNOWN_BUNDLES = Collections.unmodifiableMap(knownBundles);
	}

	private EnhancedEconomyCatalog() {
	}

	public static List<DnaEntry> getDnaEntries() {
		return DNA_ENTRIES;
	}

	public static List<ClanEntry> getClanEntries() {
		return CLAN_ENTRIES;
	}

	/**
	 * Builds a fresh table on each call with stacks above zero; otherwise it falls back to one of
	 * the two prebuilt tables.
	 */
	public static List<ClanEntry> getClanEntries(boolean hasBaseRinnegan, int stacks) {
		if (!hasBaseRinnegan || stacks <= 0) {
			return getClanEntries(hasBaseRinnegan);
		}
		// Stacks above 3 give the same weights as 3.
		stacks = Math.min(3, stacks);
		int mythic = 0;
		for (ClanEntry entry : CLAN_ENTRIES) {
			if (entry.rarity == Rarity.MYTHIC) {
				mythic += entry.rollWeight;
			}
		}
		// Each path gets 4 × (1 + stacks): 8, 12 or 16 for 1, 2 or 3 stacks, with the mythic clans
		// scaled down to the remainder as in the initializer.
		int pathWeight = mythic * PATH_MYTHIC_SHARE_PERCENT / 100 * (1 + stacks);
		int remainder = mythic - pathWeight * RinneganPathProgression.getRollablePaths().size();
		int cumulative = 0;
		int previous = 0;
		List<ClanEntry> result = new ArrayList<>();
		for (ClanEntry entry : CLAN_ENTRIES) {
			if (entry.rarity != Rarity.MYTHIC) {
				result.add(entry);
				continue;
			}
			cumulative += entry.rollWeight;
			int scaled = (int)Math.round((double)cumulative * remainder / mythic);
			result.add(new ClanEntry(entry.clanId, scaled - previous, entry.rarity, entry.variants));
			previous = scaled;
		}
		// Path rows are taken from the Rinnegan table by isPathClan, while the remainder above
		// uses the count of rollable paths; the weight check below throws if the total is not
		// 10,000.
		for (ClanEntry entry : RINNEGAN_CLAN_ENTRIES) {
			if (RinneganPathProgression.isPathClan(entry.clanId)) {
				result.add(new ClanEntry(entry.clanId, pathWeight, entry.rarity, entry.variants));
			}
		}
		requireClanWeightTotal(result);
		return Collections.unmodifiableList(result);
	}

	public static List<ClanEntry> getClanEntries(boolean hasBaseRinnegan) {
		return hasBaseRinnegan ? RINNEGAN_CLAN_ENTRIES : CLAN_ENTRIES;
	}

	public static Map<String, Bundle> getBundles() {
		return BUNDLES;
	}

	/**
	 * Only purchasable bundles resolve here; the tailed beast token id throws just like an unknown
	 * id.
	 */
	public static Bundle getBundle(String productId) {
		Bundle bundle = BUNDLES.get(productId);
		if (bundle == null) {
			throw new IllegalArgumentException("Unknown enhanced economy product: " + productId + ".");
		}
		return bundle;
	}

	static Bundle getKnownBundle(String productId) {
		Bundle bundle = KNOWN_BUNDLES.get(productId);
		if (bundle == null) {
			throw new IllegalArgumentException("Unknown enhanced economy product: " + productId + ".");
		}
		return bundle;
	}

	/**
	 * Unknown ids throw from getKnownBundle before any price is compared.
	 */
	static boolean isKnownPurchasePrice(String productId, long price) {
		if (getKnownBundle(productId).getCcPrice() == price) {
			return true;
		}
		// Besides the catalog price, each clan reroll bundle also accepts one second fixed price;
		// any other product accepts only its catalog price.
		switch (productId) {
			case "enhanced_clan_reroll_1":
				return price == 2_000L;
			case "enhanced_clan_reroll_5":
				return price == 9_500L;
			case "enhanced_clan_reroll_10":
				return price == 18_000L;
			case "enhanced_clan_reroll_20":
				return price == 32_000L;
			case "enhanced_clan_reroll_28":
				return price == 40_000L;
			default:
				return false;
		}
	}

	public static DnaEntry getDnaEntry(VirtualAssetKey key) {
		DnaEntry entry = DNA_BY_ASSET.get(key);
		if (entry == null) {
			throw new IllegalArgumentException("Asset is not registered enhanced DNA: " + key + ".");
		}
		return entry;
	}

	public static ImplantVariant getImplantVariant(VirtualAssetKey key) {
		ImplantVariant variant = IMPLANT_BY_ASSET.get(key);
		if (variant == null) {
			throw new IllegalArgumentException("Asset is not a registered clan implant: " + key + ".");
		}
		return variant;
	}

	/**
	 * Rejects tailed beast tokens here, while getKnownTradeFee still prices them.
	 */
	public static long getTradeFee(VirtualAssetKey key) {
		if (key == null) {
			throw new IllegalArgumentException("Trade fee requires an asset.");
		}
		if (key.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
			throw new IllegalArgumentException("Tailed Beast Tokens are retired and cannot be traded.");
		}
		return getKnownTradeFee(key);
	}

	/**
	 * Checks run in order: credit and token kinds, then exact keys for contracts, path history and
	 * eye drops, then DNA and implant table lookups, which throw for unregistered keys.
	 */
	static long getKnownTradeFee(VirtualAssetKey key) {
		if (key == null) {
			throw new IllegalArgumentException("Trade fee requires an asset.");
		}
		if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT) {
			return ENHANCED_DNA_ROLL_TRADE_FEE;
		}
		if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT) {
			return ENHANCED_CLAN_REROLL_TRADE_FEE;
		}
		if (key.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
			return TAILED_BEAST_TOKEN_TRADE_FEE;
		}
		if (VirtualAssetKey.summoningContract().equals(key)) {
			return 30_000L;
		}
		if (VirtualAssetKey.rinneganPathHistory().equals(key)) {
			return 50_000L;
		}
		if (VirtualAssetKey.mangekyoSharinganEyeDrop().equals(key)) {
			return MANGEKYO_SHARINGAN_EYE_DROP_TRADE_FEE;
		}
		if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
			return getDnaEntry(key).tradeFee;
		}
		if (key.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
			return getImplantVariant(key).tradeFee;
		}
		throw new IllegalArgumentException("Asset is not tradable: " + key + ".");
	}

	/**
	 * Example: a roll of 5,600 passes the five elements (5,500), leaving 100, which goes negative
	 * on boil; a roll of 9,999 lands on explosion, whose 70 cover 9,930 to 9,999.
	 */
	public static VirtualAssetKey rollEnhancedDna(Random random) {
		if (random == null) {
			throw new IllegalArgumentException("Enhanced DNA roll requires a random source.");
		}
		// nextInt gives 0 to 9,999, and the weights sum to 10,000, so the walk always ends inside
		// the table.
		int roll = random.nextInt(BASIS_POINTS);
		for (DnaEntry entry : DNA_ENTRIES) {
			roll -= entry.rollWeight;
			if (roll < 0) {
				return entry.asset;
			}
		}
		throw new IllegalStateException("Enhanced DNA table did not resolve.");
	}

	public static VirtualAssetKey rollClanImplant(Random random) {
		return rollClanImplant(random, false);
	}

	public static VirtualAssetKey rollClanImplant(Random random, boolean hasBaseRinnegan) {
		return rollClanImplant(random, hasBaseRinnegan, 0);
	}

	/**
	 * Two draws in a fixed order, clan then branch, so a seeded Random gives repeatable results
	 * only if callers keep that order.
	 */
	public static VirtualAssetKey rollClanImplant(Random random, boolean hasBaseRinnegan, int pathBoostStacks) {
		if (random == null) {
			throw new IllegalArgumentException("Enhanced clan roll requires a random source.");
		}
		int roll = random.nextInt(BASIS_POINTS);
		ClanEntry selected = null;
		// With pathBoostStacks at zero or below, or without a base Rinnegan, this picks one of the
		// two prebuilt tables.
		for (ClanEntry clan : getClanEntries(hasBaseRinnegan, pathBoostStacks)) {
			roll -= clan.rollWeight;
			if (roll < 0) {
				selected = clan;
				break;
			}
		}
		if (selected == null) {
			throw new IllegalStateException("Enhanced clan table did not resolve.");
		}
		// Example for uchiha: branchRoll 4,500 minus sasuke's 4,000 leaves 500, and minus itachi's
		// 2,000 goes negative, so itachi is returned.
		int branchRoll = random.nextInt(BASIS_POINTS);
		for (ImplantVariant variant : selected.variants) {
			branchRoll -= variant.branchWeight;
			if (branchRoll < 0) {
				return variant.asset;
			}
		}
		throw new IllegalStateException("Enhanced clan branch table did not resolve.");
	}

	/**
	 * Throws for keys that are not enhanced DNA, before the random source is checked.
	 */
	public static boolean rollImplantSuccess(VirtualAssetKey enhancedDna, Random random) {
		DnaEntry entry = getDnaEntry(enhancedDna);
		// Full-chance entries succeed without a draw, so a null random is accepted for them.
		if (entry.implantChance == BASIS_POINTS) {
			return true;
		}
		if (random == null) {
			throw new IllegalArgumentException("KG implantation requires a random source.");
		}
		// With an implant chance of 7,500, values 0 to 7,499 succeed, a 75% chance.
		return random.nextInt(BASIS_POINTS) < entry.implantChance;
	}

	private static DnaEntry dna(String result, int rollWeight, int implantChance, long fee, Rarity rarity) {
		return new DnaEntry(VirtualAssetKey.enhancedDna(result), rollWeight, implantChance, fee, rarity);
	}

	private static ImplantVariant variant(VirtualAssetKey asset, int branchWeight, long fee, Rarity rarity) {
		return new ImplantVariant(asset, branchWeight, fee, rarity);
	}

	private static ClanEntry clan(String clanId, int rollWeight, Rarity rarity, ImplantVariant... variants) {
		List<ImplantVariant> values = new ArrayList<>();
		Collections.addAll(values, variants);
		return new ClanEntry(clanId, rollWeight, rarity, values);
	}

	/**
	 * The arrays must be the same length, and each bundle is stored under its product id,
	 * replacing any bundle already stored under that id.
	 */
	private static void addBundles(Map<String, Bundle> target, ProductKind kind, int[] quantities, long[] prices) {
		if (quantities.length != prices.length) {
			throw new IllegalStateException("Bundle quantity/price mismatch.");
		}
		for (int i = 0; i < quantities.length; i++) {
			Bundle bundle = new Bundle(kind, quantities[i], prices[i]);
			target.put(bundle.getProductId(), bundle);
		}
	}

	private static void requireDnaWeightTotal(List<DnaEntry> entries) {
		int total = 0;
		for (DnaEntry entry : entries) {
			// addExact throws ArithmeticException on int overflow, so a huge weight cannot wrap
			// around to a passing total.
			total = Math.addExact(total, entry.rollWeight);
			// Each weight must be positive and each implant chance must lie in 1 to 10,000.
			if (entry.rollWeight <= 0 || entry.implantChance <= 0 || entry.implantChance > BASIS_POINTS) {
				throw new IllegalStateException("Invalid enhanced DNA balance entry.");
			}
		}
		if (total != BASIS_POINTS) {
			throw new IllegalStateException("Enhanced DNA weights total " + total
					+ ", expected " + BASIS_POINTS + ".");
		}
	}

	/**
	 * Used for the base, Rinnegan and stack-boosted tables; a zero or negative row, or a total off
	 * 10,000, throws IllegalStateException.
	 */
	private static void requireClanWeightTotal(List<ClanEntry> entries) {
		int total = 0;
		for (ClanEntry entry : entries) {
			total = Math.addExact(total, entry.rollWeight);
			if (entry.rollWeight <= 0) {
				throw new IllegalStateException("Invalid enhanced clan balance entry.");
			}
		}
		if (total != BASIS_POINTS) {
			throw new IllegalStateException("Enhanced clan weights total " + total
					+ ", expected " + BASIS_POINTS + ".");
		}
	}

	/**
	 * Called from the ClanEntry constructor, so every clan row, including reweighted copies, has
	 * branch weights that are positive and sum to 10,000.
	 */
	private static void requireWeightTotal(List<ImplantVariant> entries) {
		int total = 0;
		for (ImplantVariant entry : entries) {
			total = Math.addExact(total, entry.branchWeight);
			if (entry.branchWeight <= 0) {
				throw new IllegalStateException("Invalid enhanced clan branch entry.");
			}
		}
		if (total != BASIS_POINTS) {
			throw new IllegalStateException("Enhanced clan branch weights total " + total
					+ ", expected " + BASIS_POINTS + ".");
		}
	}
}
