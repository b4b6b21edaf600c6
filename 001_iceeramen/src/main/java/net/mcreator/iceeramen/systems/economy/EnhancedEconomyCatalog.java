/*
 * Holds the fixed balance tables of the enhanced economy: weighted DNA results, clans with
 * weighted implant variants, and CC-priced bundles. The static initializer builds each list and
 * checks that every weight table totals BASIS_POINTS; a bad table throws and class initialization
 * fails. It then derives lookup maps by asset key and bundle maps by product id. Rolls draw a
 * number in [0, 10000) and walk a list subtracting weights, so list order sets each entry's range.
 * Public lookups see only purchasable bundles and tradable assets, while the package-private
 * getKnownBundle and getKnownTradeFee also accept tailed beast tokens.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.systems.economy.VirtualAssetKey.Kind;

/**
 * Code-owned catalog for virtual enhanced-economy assets.
 *
 * <p>
 * Roll and branch weights are expressed in basis points and must each total
 * {@link #BASIS_POINTS}. Magnet participates in random rolls and trades;
 * Tailed Beast Tokens cannot be rolled or traded.
 */
public final class EnhancedEconomyCatalog {
	public static final int ROLL_TABLE_VERSION = 3;
	public static final int TRADE_PRICE_VERSION = 3;
	/**
	 * Roll weights, branch weights and implant chances are all out of this total, so 7_500 means
	 * 75%.
	 */
	public static final int BASIS_POINTS = 10_000;
	public static final long ENHANCED_DNA_ROLL_TRADE_FEE = 1_500L;
	public static final long ENHANCED_CLAN_REROLL_TRADE_FEE = 2_500L;
	public static final long TAILED_BEAST_TOKEN_TRADE_FEE = 2_500L;

	public enum Rarity {
		COMMON, UNCOMMON, RARE, LEGENDARY, MYTHIC
	}

	public enum ProductKind {
		ENHANCED_DNA, ENHANCED_CLAN_REROLL, TAILED_BEAST_TOKEN
	}

	/**
	 * One row of the DNA roll table, built only through dna() and checked by
	 * requireDnaWeightTotal.
	 */
	public static final class DnaEntry {
		private final VirtualAssetKey asset;
		private final int rollWeight;
		/**
		 * Success odds in basis points, valid from 1 to BASIS_POINTS. A full BASIS_POINTS means
		 * implantation always succeeds.
		 */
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
		 * In the shown table this is true for exactly the five entries with a 10_000 implant
		 * chance: fire, water, earth, lightning and wind.
		 */
		public boolean isNature() {
			return implantChance == BASIS_POINTS;
		}
	}

	/**
	 * branchWeight is this variant's share within its own clan, out of BASIS_POINTS, and is
	 * applied only after the clan is chosen.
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

	public static final class ClanEntry {
		private final String clanId;
		private final int rollWeight;
		private final Rarity rarity;
		private final List<ImplantVariant> variants;

		private ClanEntry(String clanId, int rollWeight, Rarity rarity, List<ImplantVariant> variants) {
			this.clanId = clanId;
			this.rollWeight = rollWeight;
			this.rarity = rarity;
			// Copies and freezes the list, then throws unless the variant weights total
			// BASIS_POINTS.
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

	/**
	 * A purchase of quantity units of one product kind for ccPrice.
	 */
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
		 * The product id is the kind prefix plus the quantity, e.g. ENHANCED_DNA with 5 gives
		 * "enhanced_dna_5". These ids are the keys of both bundle maps.
		 */
		public String getProductId() {
			switch (kind) {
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
	/**
	 * Keyed by VirtualAssetKey, so lookups depend on that class's equals and hashCode.
	 */
	private static final Map<VirtualAssetKey, DnaEntry> DNA_BY_ASSET;
	private static final Map<VirtualAssetKey, ImplantVariant> IMPLANT_BY_ASSET;
	private static final Map<String, Bundle> BUNDLES;
	/**
	 * A superset of BUNDLES that adds the tailed beast token bundle.
	 */
	private static final Map<String, Bundle> KNOWN_BUNDLES;

	static {
		List<DnaEntry> dna = new ArrayList<>();
		// List order sets cumulative roll ranges: fire 0–1099, water 1100–2199, earth 2200–3299,
		// lightning 3300–4399, wind 4400–5499, boil 5500–8099, lava 8100–8699, ice 8700–9299,
		// scorch 9300–9599, dust 9600–9799, magnet 9800–9999.
		dna.add(dna("fire", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("water", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("earth", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("lightning", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("wind", 1_100, BASIS_POINTS, 500L, Rarity.COMMON));
		dna.add(dna("boil", 2_600, 7_500, 1_000L, Rarity.UNCOMMON));
		dna.add(dna("lava", 600, 7_500, 3_000L, Rarity.RARE));
		dna.add(dna("ice", 600, 7_500, 3_000L, Rarity.RARE));
		dna.add(dna("scorch", 300, 7_500, 7_500L, Rarity.LEGENDARY));
		dna.add(dna("dust", 200, 7_500, 15_000L, Rarity.MYTHIC));
		dna.add(dna("magnet", 200, 7_500, 7_500L, Rarity.LEGENDARY));
		// The list is validated before it is published, so no unbalanced table ever becomes
		// visible.
		requireDnaWeightTotal(dna);
		DNA_ENTRIES = Collections.unmodifiableList(dna);

		List<ClanEntry> clans = new ArrayList<>();
		// The clan ranges by order are: nara 0–2249, aburame 2250–4499, iburi 4500–6749, kaguya
		// 6750–8499, hyuga 8500–9449, uzumaki 9450–9799, uchiha 9800–9899, senju 9900–9999.
		clans.add(clan("nara", 2_250, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("nara"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("aburame", 2_250, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("aburame", "shino"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("iburi", 2_250, Rarity.COMMON,
				variant(VirtualAssetKey.clanImplant("iburi"), BASIS_POINTS, 1_000L, Rarity.COMMON)));
		clans.add(clan("kaguya", 1_750, Rarity.UNCOMMON,
				variant(VirtualAssetKey.clanImplant("kaguya"), BASIS_POINTS, 2_500L, Rarity.UNCOMMON)));
		clans.add(clan("hyuga", 950, Rarity.RARE,
				variant(VirtualAssetKey.clanImplant("hyuga"), BASIS_POINTS, 6_000L, Rarity.RARE)));
		clans.add(clan("uzumaki", 350, Rarity.LEGENDARY,
				variant(VirtualAssetKey.clanImplant("uzumaki", "red_hair"), 7_500, 10_000L, Rarity.LEGENDARY),
				variant(VirtualAssetKey.clanImplant("uzumaki", "naruto"), 2_500, 14_000L, Rarity.LEGENDARY)));
		// 6_667 + 3_333 = 10_000, so the branch roll picks sasuke on 0–6666 and itachi on
		// 6667–9999.
		clans.add(clan("uchiha", 100, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("uchiha", "sasuke"), 6_667, 22_000L, Rarity.MYTHIC),
				variant(VirtualAssetKey.clanImplant("uchiha", "itachi"), 3_333, 30_000L, Rarity.MYTHIC)));
		clans.add(clan("senju", 100, Rarity.MYTHIC,
				variant(VirtualAssetKey.clanImplant("senju", "wood"), BASIS_POINTS, 22_000L, Rarity.MYTHIC)));
		requireClanWeightTotal(clans);
		CLAN_ENTRIES = Collections.unmodifiableList(clans);

		// put replaces earlier entries, so if two entries shared an asset key, the later one would
		// win.
		Map<VirtualAssetKey, DnaEntry> dnaLookup = new LinkedHashMap<>();
		for (DnaEntry entry : DNA_ENTRIES)
			dnaLookup.put(entry.asset, entry);
		DNA_BY_ASSET = Collections.unmodifiableMap(dnaLookup);

		Map<VirtualAssetKey, ImplantVariant> implantLookup = new LinkedHashMap<>();
		for (ClanEntry clan : CLAN_ENTRIES)
			for (ImplantVariant variant : clan.variants)
				implantLookup.put(variant.asset, variant);
		IMPLANT_BY_ASSET = Collections.unmodifiableMap(implantLookup);

		// Larger bundles cost less per unit, e.g. 5 DNA for 3_800 is 760 each versus 800 for one.
		Map<String, Bundle> purchasableBundles = new LinkedHashMap<>();
		addBundles(purchasableBundles, ProductKind.ENHANCED_DNA, new int[] { 1, 5, 10, 20, 33 },
				new long[] { 800L, 3_800L, 7_200L, 13_200L, 20_000L });
		addBundles(purchasableBundles, ProductKind.ENHANCED_CLAN_REROLL, new int[] { 1, 5, 10, 20, 28 },
				new long[] { 2_000L, 9_500L, 18_000L, 32_000L, 40_000L });
		BUNDLES = Collections.unmodifiableMap(purchasableBundles);

		// Starts from a copy of the purchasable bundles, so "tailed_beast_token_1" at 5_000 exists
		// only in KNOWN_BUNDLES.
		Map<String, Bundle> knownBundles = new LinkedHashMap<>(purchasableBundles);
		addBundles(knownBundles, ProductKind.TAILED_BEAST_TOKEN, new int[] { 1 }, new long[] { 5_000L });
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

	public static Map<String, Bundle> getBundles() {
		return BUNDLES;
	}

	/**
	 * Throws for the token bundle id too, because BUNDLES never holds it.
	 */
	public static Bundle getBundle(String productId) {
		Bundle bundle = BUNDLES.get(productId);
		if (bundle == null)
			throw new IllegalArgumentException("Unknown enhanced economy product: " + productId + ".");
		return bundle;
	}

	static Bundle getKnownBundle(String productId) {
		Bundle bundle = KNOWN_BUNDLES.get(productId);
		if (bundle == null)
			throw new IllegalArgumentException("Unknown enhanced economy product: " + productId + ".");
		return bundle;
	}

	public static DnaEntry getDnaEntry(VirtualAssetKey key) {
		DnaEntry entry = DNA_BY_ASSET.get(key);
		if (entry == null)
			throw new IllegalArgumentException("Asset is not registered enhanced DNA: " + key + ".");
		return entry;
	}

	public static ImplantVariant getImplantVariant(VirtualAssetKey key) {
		ImplantVariant variant = IMPLANT_BY_ASSET.get(key);
		if (variant == null)
			throw new IllegalArgumentException("Asset is not a registered clan implant: " + key + ".");
		return variant;
	}

	/**
	 * Rejects tokens first, then uses the same fee resolution as getKnownTradeFee.
	 */
	public static long getTradeFee(VirtualAssetKey key) {
		if (key == null)
			throw new IllegalArgumentException("Trade fee requires an asset.");
		if (key.getKind() == Kind.TAILED_BEAST_TOKEN)
			throw new IllegalArgumentException("Tailed Beast Tokens are retired and cannot be traded.");
		return getKnownTradeFee(key);
	}

	/**
	 * Credits and tokens pay flat fees, while DNA and implants pay their catalog row's fee. An
	 * unregistered DNA or implant key throws from that lookup, and any other kind throws here.
	 */
	static long getKnownTradeFee(VirtualAssetKey key) {
		if (key == null)
			throw new IllegalArgumentException("Trade fee requires an asset.");
		if (key.getKind() == Kind.ENHANCED_DNA_ROLL_CREDIT)
			return ENHANCED_DNA_ROLL_TRADE_FEE;
		if (key.getKind() == Kind.ENHANCED_CLAN_REROLL_CREDIT)
			return ENHANCED_CLAN_REROLL_TRADE_FEE;
		if (key.getKind() == Kind.TAILED_BEAST_TOKEN)
			return TAILED_BEAST_TOKEN_TRADE_FEE;
		if (key.getKind() == Kind.ENHANCED_DNA)
			return getDnaEntry(key).tradeFee;
		if (key.getKind() == Kind.CLAN_IMPLANT)
			return getImplantVariant(key).tradeFee;
		throw new IllegalArgumentException("Asset is not tradable: " + key + ".");
	}

	public static VirtualAssetKey rollEnhancedDna(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Enhanced DNA roll requires a random source.");
		// Each weight is subtracted in turn until the value drops below zero. For example, a draw
		// of 5600 falls to 100 after the five natures, then goes negative at boil, so boil is
		// returned.
		int roll = random.nextInt(BASIS_POINTS);
		for (DnaEntry entry : DNA_ENTRIES) {
			roll -= entry.rollWeight;
			if (roll < 0)
				return entry.asset;
		}
		// Cannot be reached while the weights total BASIS_POINTS, because every draw is below the
		// total.
		throw new IllegalStateException("Enhanced DNA table did not resolve.");
	}

	public static VirtualAssetKey rollClanImplant(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Enhanced clan roll requires a random source.");
		int roll = random.nextInt(BASIS_POINTS);
		ClanEntry selected = null;
		for (ClanEntry clan : CLAN_ENTRIES) {
			roll -= clan.rollWeight;
			if (roll < 0) {
				selected = clan;
				break;
			}
		}
		if (selected == null)
			throw new IllegalStateException("Enhanced clan table did not resolve.");
		// A second, independent draw picks the branch, and single-variant clans at BASIS_POINTS
		// always return their only variant.
		int branchRoll = random.nextInt(BASIS_POINTS);
		for (ImplantVariant variant : selected.variants) {
			branchRoll -= variant.branchWeight;
			if (branchRoll < 0)
				return variant.asset;
		}
		throw new IllegalStateException("Enhanced clan branch table did not resolve.");
	}

	/**
	 * The DNA must be registered or getDnaEntry throws. Entries at full chance return true without
	 * drawing, so random may be null for them.
	 */
	public static boolean rollImplantSuccess(VirtualAssetKey enhancedDna, Random random) {
		DnaEntry entry = getDnaEntry(enhancedDna);
		if (entry.implantChance == BASIS_POINTS)
			return true;
		if (random == null)
			throw new IllegalArgumentException("KG implantation requires a random source.");
		// With a 7_500 chance, draws 0–7499 succeed, which is 75%.
		return random.nextInt(BASIS_POINTS) < entry.implantChance;
	}

	private static DnaEntry dna(String result, int rollWeight, int implantChance, long fee, Rarity rarity) {
		return new DnaEntry(VirtualAssetKey.enhancedDna(result), rollWeight, implantChance, fee, rarity);
	}

	private static ImplantVariant variant(VirtualAssetKey asset, int branchWeight, long fee, Rarity rarity) {
		return new ImplantVariant(asset, branchWeight, fee, rarity);
	}

	/**
	 * Copies the varargs into a list; the ClanEntry constructor then checks that the branch
	 * weights total BASIS_POINTS.
	 */
	private static ClanEntry clan(String clanId, int rollWeight, Rarity rarity, ImplantVariant... variants) {
		List<ImplantVariant> values = new ArrayList<>();
		Collections.addAll(values, variants);
		return new ClanEntry(clanId, rollWeight, rarity, values);
	}

	/**
	 * Quantities and prices pair by index. A repeated product id overwrites the earlier bundle.
	 */
	private static void addBundles(Map<String, Bundle> target, ProductKind kind, int[] quantities, long[] prices) {
		if (quantities.length != prices.length)
			throw new IllegalStateException("Bundle quantity/price mismatch.");
		for (int i = 0; i < quantities.length; i++) {
			Bundle bundle = new Bundle(kind, quantities[i], prices[i]);
			target.put(bundle.getProductId(), bundle);
		}
	}

	/**
	 * addExact throws ArithmeticException on int overflow. Each entry needs a positive weight and
	 * an implant chance from 1 to BASIS_POINTS.
	 */
	private static void requireDnaWeightTotal(List<DnaEntry> entries) {
		int total = 0;
		for (DnaEntry entry : entries) {
			total = Math.addExact(total, entry.rollWeight);
			if (entry.rollWeight <= 0 || entry.implantChance <= 0 || entry.implantChance > BASIS_POINTS)
				throw new IllegalStateException("Invalid enhanced DNA balance entry.");
		}
		if (total != BASIS_POINTS)
			throw new IllegalStateException(
					"Enhanced DNA weights total " + total + ", expected " + BASIS_POINTS + ".");
	}

	/**
	 * Same total check for clan roll weights, which must each be positive.
	 */
	private static void requireClanWeightTotal(List<ClanEntry> entries) {
		int total = 0;
		for (ClanEntry entry : entries) {
			total = Math.addExact(total, entry.rollWeight);
			if (entry.rollWeight <= 0)
				throw new IllegalStateException("Invalid enhanced clan balance entry.");
		}
		if (total != BASIS_POINTS)
			throw new IllegalStateException(
					"Enhanced clan weights total " + total + ", expected " + BASIS_POINTS + ".");
	}

	/**
	 * Used by the ClanEntry constructor, so each clan's variants are checked as the clan is built.
	 */
	private static void requireWeightTotal(List<ImplantVariant> entries) {
		int total = 0;
		for (ImplantVariant entry : entries) {
			total = Math.addExact(total, entry.branchWeight);
			if (entry.branchWeight <= 0)
				throw new IllegalStateException("Invalid enhanced clan branch entry.");
		}
		if (total != BASIS_POINTS)
			throw new IllegalStateException("Enhanced clan branch weights total " + total + ", expected "
					+ BASIS_POINTS + ".");
	}
}
