/*
 * Runs the store that sells products for CC: a fixed catalog of products, each with set bundle
 * sizes and prices, plus the purchase and delivery paths built on it. A purchase request goes to
 * buy, which checks each gate in turn and then hands off to BossDropEconomyService. Enhanced
 * products become a purchase intent there. Every other product is charged with a callback that
 * calls grantProduct to credit the matching owning service. Ledger deliveries arrive through
 * deliverLedgerProduct and reach the same grantProduct switch. putSnapshot serialises the catalog,
 * owned counts and odds into NBT for the player's menu.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;

/**
 * Only static methods and the immutable PRODUCTS table, so the catalog is shared by every caller
 * and every player.
 */
public final class ShinobiCcShopService {
	/**
	 * Product ids are the keys used by the catalog lookup, the grant switch, the owned-count
	 * switch and the odds switch; changing one means changing it in each of those places.
	 */
	public static final String PRODUCT_CLAN_REROLL = "clan_reroll";
	public static final String PRODUCT_SAGE_MODE_REROLL = "sage_mode_reroll";
	public static final String PRODUCT_SQUAD_REROLL = "squad_reroll";
	public static final String PRODUCT_UNIDENTIFIED_DNA = "unidentified_dna";
	public static final String PRODUCT_LEGENDARY_SWORD = "legendary_sword";
	public static final String PRODUCT_XP_BOOST = "xp_boost";
	public static final String PRODUCT_STAT_RESET = "stat_reset";
	public static final String PRODUCT_ENHANCED_DNA = "enhanced_dna";
	public static final String PRODUCT_ENHANCED_CLAN_REROLL = "enhanced_clan_reroll";
	public static final String PRODUCT_CHAKRA_COLOR_REROLL = "chakra_color_reroll";
	public static final String PRODUCT_SUSANOO_COLOR_REROLL = "susanoo_color_reroll";
	public static final String PRODUCT_TAILED_BEAST_TOKEN = "tailed_beast_token";
	public static final String PRODUCT_HALLOWEEN_OUTFIT_ROLL = "halloween_outfit_roll";
	public static final String PRODUCT_HALLOWEEN_WEAPON_ROLL = "halloween_weapon_roll";

	/**
	 * The chakra and susanoo catalog entries are built from these price and label constants, so
	 * the public values and the listed one-unit bundle cannot drift apart.
	 */
	public static final int CHAKRA_COLOR_REROLL_PRICE = 100;
	public static final int SUSANOO_COLOR_REROLL_PRICE = 150;
	public static final String CHAKRA_COLOR_REROLL_DISPLAY_NAME = "Chakra Color Reroll";
	public static final String CHAKRA_COLOR_REROLL_RESOURCE_LABEL = "Chakra Color Reroll Credit";
	public static final String CHAKRA_COLOR_REROLL_DESCRIPTION = "Reroll the stored base Chakra color.";
	public static final String SUSANOO_COLOR_REROLL_DISPLAY_NAME = "Susanoo Color Reroll";
	public static final String SUSANOO_COLOR_REROLL_RESOURCE_LABEL = "Susanoo Color Reroll Credit";
	public static final String SUSANOO_COLOR_REROLL_DESCRIPTION =
			"Reroll the vibrant Susanoo appearance color after Stage 1.";
	public static final String SAGE_MODE_DISPLAY_NAME = "Sage Modes";
	public static final String SAGE_MODE_RESOURCE_LABEL = "Sage Credits";
	public static final String SAGE_MODE_DESCRIPTION = "Buy Sage Credits and open Sage Mode card batches.";

	/**
	 * Catalog order is the order products appear in the snapshot. Within a product, getBundle
	 * returns the first bundle whose amount matches, so each amount should appear once. There are
	 * 14 products and 59 bundles in total. The two color rerolls are the only direct-action
	 * entries and each has a single bundle of 1.
	 */
	private static final Product[] PRODUCTS = new Product[] { new Product(
			"summoning_contract", "Summoning Contracts", "Contracts",
			"Buy tradable contracts. Consume to roll a permanent summon requirement.",
			new Bundle(1, 5000), new Bundle(5, 25000), new Bundle(10, 50000)),
			new Product(PRODUCT_CLAN_REROLL, "Clan Reroll Credits", "Clan Credits",
					"Buy clan reroll credits and open clan card batches.", new Bundle(1, 300), new Bundle(5, 1300),
					new Bundle(10, 2400), new Bundle(25, 5400), new Bundle(50, 10000), new Bundle(100, 18000),
					new Bundle(150, 24000)),
			new Product(PRODUCT_SAGE_MODE_REROLL, SAGE_MODE_DISPLAY_NAME, SAGE_MODE_RESOURCE_LABEL,
					SAGE_MODE_DESCRIPTION, new Bundle(1, 3500), new Bundle(5, 17500), new Bundle(10, 35000)),
			new Product(PRODUCT_SQUAD_REROLL, "Squad Rerolls", "Squad Rerolls",
					"Buy squad rerolls to scout permanent squad candidates.", new Bundle(1, 300), new Bundle(5, 1300),
					new Bundle(10, 2400), new Bundle(25, 5400), new Bundle(50, 10000), new Bundle(100, 18000),
					new Bundle(150, 24000)),
			new Product(PRODUCT_UNIDENTIFIED_DNA, "Unidentified DNA", "DNA Samples",
					"Buy unidentified DNA and identify queued samples.", new Bundle(1, 120), new Bundle(10, 1000),
					new Bundle(25, 2200), new Bundle(75, 5600), new Bundle(150, 10000), new Bundle(350, 20000)),
			new Product(PRODUCT_LEGENDARY_SWORD, "Legendary Sword Rerolls", "Sword Credits",
					"Buy legendary sword credits and open sword card batches.", new Bundle(1, 700), new Bundle(5, 3000),
					new Bundle(10, 5600), new Bundle(20, 10000), new Bundle(50, 22000)),
			new Product(PRODUCT_XP_BOOST, "2x XP Boosts", "Boosts",
					"Buy 20 minute 2x XP activations.", new Bundle(1, 120), new Bundle(5, 500), new Bundle(12, 1000),
					new Bundle(30, 2200), new Bundle(80, 5000)),
			new Product(PRODUCT_STAT_RESET, "Stat Reset Tokens", "Reset Tokens",
					"Buy reset tokens for confirmed stat allocations.",
					new Bundle(1, 250), new Bundle(5, 1000), new Bundle(15, 2500)),
			new Product(PRODUCT_ENHANCED_DNA, "Enhanced DNA", "Roll Credits",
					"Buy tradable enhanced DNA roll credits. Review and open 1-20 at a time in the Boss Vault.",
					new Bundle(1, 800), new Bundle(5, 3800), new Bundle(10, 7200), new Bundle(20, 13200),
					new Bundle(33, 20000)),
			new Product(PRODUCT_ENHANCED_CLAN_REROLL, "Enhanced Clan Rerolls", "Tradable Credits",
					"Buy tradable enhanced clan credits. Review and open 1-20 at a time for exact clan-and-branch implants.",
					new Bundle(1, 1200), new Bundle(5, 5700), new Bundle(10, 10800), new Bundle(20, 19200),
					new Bundle(28, 24000)),
			new Product(PRODUCT_CHAKRA_COLOR_REROLL, CHAKRA_COLOR_REROLL_DISPLAY_NAME,
					CHAKRA_COLOR_REROLL_RESOURCE_LABEL, CHAKRA_COLOR_REROLL_DESCRIPTION, true,
					new Bundle(1, CHAKRA_COLOR_REROLL_PRICE)),
			new Product(PRODUCT_SUSANOO_COLOR_REROLL, SUSANOO_COLOR_REROLL_DISPLAY_NAME,
					SUSANOO_COLOR_REROLL_RESOURCE_LABEL, SUSANOO_COLOR_REROLL_DESCRIPTION, true,
					new Bundle(1, SUSANOO_COLOR_REROLL_PRICE)),
			new Product(PRODUCT_HALLOWEEN_OUTFIT_ROLL, "Halloween Outfit Rolls", "Outfit Rolls",
					"Limited time. Roll a Halloween shinobi outfit: headgear, top and pants. A repeat gives another copy.",
					new Bundle(1, 700), new Bundle(5, 3000), new Bundle(10, 5600), new Bundle(20, 10000)),
			new Product(PRODUCT_HALLOWEEN_WEAPON_ROLL, "Halloween Weapon Rolls", "Weapon Rolls",
					"Limited time. Roll one of 14 Halloween weapons, Common to Mythic. A repeat gives another copy.",
					new Bundle(1, 1000), new Bundle(5, 5000), new Bundle(10, 10000), new Bundle(20, 20000)) };

	private ShinobiCcShopService() {
	}

	/**
	 * True only for ids present in PRODUCTS. The retired tailed beast token id is not a catalog
	 * product.
	 */
	public static boolean isCatalogProduct(String productId) {
		return getProduct(productId) != null;
	}

	/**
	 * Unknown ids return false rather than throwing, because getProduct returns null for them.
	 */
	public static boolean isDirectActionProduct(String productId) {
		Product product = getProduct(productId);
		return product != null && product.directAction;
	}

	public static int getCatalogProductCount() {
		return PRODUCTS.length;
	}

	/**
	 * Sums the bundle arrays of all products, which gives 59 for the current table.
	 */
	public static int getCatalogBundleCount() {
		int count = 0;
		for (Product product : PRODUCTS)
			count += product.bundles.length;
		return count;
	}

	public static int getApprovedBundleCount(String productId) {
		Product product = getProduct(productId);
		return product == null ? 0 : product.bundles.length;
	}

	/**
	 * Both amount and cost must match a listed bundle exactly. For example, clan_reroll with 5 and
	 * 1300 passes, while 5 and 1200 or 6 and any cost fails.
	 */
	public static boolean isApprovedBundle(String productId, int amount, int cost) {
		Product product = getProduct(productId);
		Bundle bundle = product == null ? null : product.getBundle(amount);
		return bundle != null && bundle.cost == cost;
	}

	/**
	 * A fixed-id form of getApprovedBundleCount for the sage product, which has 3 bundles.
	 */
	public static int getApprovedSageModeBundleCount() {
		Product product = getProduct(PRODUCT_SAGE_MODE_REROLL);
		return product == null ? 0 : product.bundles.length;
	}

	public static boolean isApprovedSageModeBundle(int amount, int cost) {
		Product product = getProduct(PRODUCT_SAGE_MODE_REROLL);
		Bundle bundle = product == null ? null : product.getBundle(amount);
		return bundle != null && bundle.cost == cost;
	}

	/**
	 * Does nothing when either argument is null. Otherwise writes a "cc_shop" compound holding the
	 * "products" list, plus whatever StoreColorRerollService adds to that same compound.
	 */
	public static void putSnapshot(ServerPlayerEntity player, CompoundNBT root) {
		if (player == null || root == null)
			return;
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_218657_a("products", createCatalogSnapshot(player));
		StoreColorRerollService.putSnapshot(player, snapshot);
		root.func_218657_a("cc_shop", snapshot);
	}

	/**
	 * Returns false on every rejected request, and each rejection first messages the player and
	 * pushes a fresh menu snapshot so the client drops any optimistic state. When all checks pass,
	 * the result comes from BossDropEconomyService.
	 */
	public static boolean buy(ServerPlayerEntity player, String productId, int amount) {
		if (player == null)
			return false;
		// The try-with-resources closes the diagnostics scope on every return. A negative amount
		// is recorded as 0, and the product detail string is only built when diagnostics are
		// enabled.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("shop.purchase",
				Math.max(0, amount), IceeServerDiagnostics.isEnabled()
						? "product=" + (productId == null ? "null" : productId)
						: "")) {
			// Checked before the catalog lookup because this id is not in PRODUCTS, so it would
			// otherwise get the generic unknown-product reply.
			if (PRODUCT_TAILED_BEAST_TOKEN.equals(productId)) {
				message(player,
						"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			if (ShinobiTutorialSystem.isActive(player)) {
				message(player, "Store unlocks after the tutorial.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			Product product = getProduct(productId);
			if (product == null) {
				message(player, "Unknown CC product.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			// Color rerolls cannot be bought here. They are only delivered through
			// deliverLedgerProduct with a receipt key.
			if (product.directAction) {
				message(player, product.displayName + " requires the correlated Store reroll action.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop direct action rejected");
				return false;
			}
			// The Jonin gate is checked before bundle validation, so a non-Jonin sees the rank
			// message even when the amount is also invalid. createCatalogSnapshot hides this
			// product from the same players.
			if (PRODUCT_SQUAD_REROLL.equals(product.id) && !isJonin(player)) {
				message(player, "Squad Rerolls unlock after becoming a Jonin.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			// Only the amount picks the bundle, and the cost is always taken from the catalog,
			// never from the request.
			Bundle bundle = product.getBundle(amount);
			if (bundle == null) {
				message(player, "Invalid " + product.displayName + " bundle.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			// Both Halloween products are gated by the same sale window in
			// HalloweenOutfitSale.isOpen, evaluated at the current wall-clock time.
			if (PRODUCT_HALLOWEEN_OUTFIT_ROLL.equals(product.id)
					&& !HalloweenOutfitSale.isOpen(System.currentTimeMillis())) {
				message(player, "The Halloween Wardrobe is not on sale right now. Outfit rolls you already own can still be opened.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			if (PRODUCT_HALLOWEEN_WEAPON_ROLL.equals(product.id)
					&& !HalloweenOutfitSale.isOpen(System.currentTimeMillis())) {
				message(player, "The Halloween Armory is not on sale right now. Weapon rolls you already own can still be opened.");
				IceeMenuNetwork.sendSnapshot(player, false, "CC shop action");
				return false;
			}
			// Summoning contracts and the two enhanced products never reach grantProduct from
			// here. Their delivery is left to the economy service's intent flow.
			if (isEnhancedProduct(product.id))
				return BossDropEconomyService.issueEnhancedPurchaseIntent(player, product.id, bundle.amount,
						bundle.cost);
			// The grant runs as a callback, so crediting happens only if BossDropEconomyService
			// completes the charge. The resource label is passed along for that service's own use.
			return BossDropEconomyService.buyNormalProduct(player, product.id, bundle.amount, bundle.cost,
					() -> grantProduct(player, product.id, bundle.amount), product.resourceLabel);
		}
	}

	/**
	 * Builds one compound per visible product with display text, the direct-action flag, the
	 * player's owned count, the odds rows and every bundle's amount and cost. The Halloween
	 * entries also get sale-window fields.
	 */
	private static ListNBT createCatalogSnapshot(ServerPlayerEntity player) {
		ListNBT list = new ListNBT();
		for (Product product : PRODUCTS) {
			// Keeps the visible list in step with the Jonin gate in buy.
			if (PRODUCT_SQUAD_REROLL.equals(product.id) && !isJonin(player))
				continue;
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("id", product.id);
			tag.func_74778_a("display", product.displayName);
			tag.func_74778_a("resource_label", product.resourceLabel);
			tag.func_74778_a("description", product.description);
			tag.func_74757_a("direct_action", product.directAction);
			tag.func_74768_a("owned_count", getOwnedCount(player, product.id));
			tag.func_218657_a("rarity_odds", createRarityOddsSnapshot(player, product.id));
			if (PRODUCT_HALLOWEEN_OUTFIT_ROLL.equals(product.id))
				HalloweenOutfitSale.putSnapshot(tag, System.currentTimeMillis());
			else if (PRODUCT_HALLOWEEN_WEAPON_ROLL.equals(product.id))
				HalloweenOutfitSale.putWeaponSnapshot(tag, System.currentTimeMillis());
			ListNBT bundles = new ListNBT();
			for (Bundle bundle : product.bundles) {
				CompoundNBT bundleTag = new CompoundNBT();
				bundleTag.func_74768_a("amount", bundle.amount);
				bundleTag.func_74768_a("cost", bundle.cost);
				bundles.add(bundleTag);
			}
			tag.func_218657_a("bundles", bundles);
			list.add(tag);
		}
		return list;
	}

	private static ListNBT createRarityOddsSnapshot(String productId) {
		return createRarityOddsSnapshot(null, productId);
	}

	/**
	 * Chooses the odds source by product id. Products without odds, such as XP boosts and stat
	 * resets, get an empty list. Only the clan and enhanced clan odds depend on the player, so a
	 * null player is passed through unchanged for the others.
	 */
	private static ListNBT createRarityOddsSnapshot(ServerPlayerEntity player, String productId) {
		// Contract odds are one row per catalog entry, with that entry's own rarity and chance,
		// and are not grouped by rarity as the enhanced odds are.
		if ("summoning_contract".equals(productId)) {
			ListNBT rows = new ListNBT();
			for (SummoningContractCatalog.Entry entry : SummoningContractCatalog.ENTRIES) {
				CompoundNBT row = new CompoundNBT();
				row.func_74778_a("rarity", entry.roll().getRarity().getDisplayName());
				row.func_74780_a("chance_percent", entry.roll().getChancePercent());
				row.func_74778_a("contents", entry.name);
				rows.add(row);
			}
			return rows;
		}
		if (PRODUCT_CLAN_REROLL.equals(productId))
			return ShinobiRollService.createClanRarityOddsSnapshot(player);
		if (PRODUCT_SAGE_MODE_REROLL.equals(productId))
			return ShinobiRollService.createSageModeRarityOddsSnapshot();
		if (PRODUCT_UNIDENTIFIED_DNA.equals(productId))
			return ShinobiRollService.createDnaRarityOddsSnapshot();
		if (PRODUCT_LEGENDARY_SWORD.equals(productId))
			return ShinobiRollService.createSwordRarityOddsSnapshot();
		if (PRODUCT_HALLOWEEN_OUTFIT_ROLL.equals(productId))
			return ShinobiRollService.createOutfitRarityOddsSnapshot();
		if (PRODUCT_HALLOWEEN_WEAPON_ROLL.equals(productId))
			return ShinobiRollService.createHalloweenWeaponRarityOddsSnapshot();
		if (PRODUCT_ENHANCED_DNA.equals(productId))
			return createEnhancedDnaOddsSnapshot();
		// Enhanced clan odds change with whether the player has a base Rinnegan and with their
		// effective history stack count, since both are passed to the catalog's entry list.
		if (PRODUCT_ENHANCED_CLAN_REROLL.equals(productId))
			return createEnhancedClanOddsSnapshot(RinneganPathProgression.hasBaseRinnegan(player),
					BossDropEconomyService.effectiveRinneganHistoryStacks(player));
		return new ListNBT();
	}

	/**
	 * The purchase path passes an empty receipt key. Only the color-reroll services receive a key,
	 * and direct-action products never arrive here through buy.
	 */
	private static void grantProduct(ServerPlayerEntity player, String productId, int amount) {
		grantProduct(player, productId, amount, "");
	}

	/**
	 * Ids without a branch are silently ignored. That covers summoning_contract, the two enhanced
	 * products and the tailed beast token.
	 */
	private static void grantProduct(ServerPlayerEntity player, String productId, int amount, String receiptKey) {
		if (PRODUCT_CLAN_REROLL.equals(productId))
			ShinobiDnaService.addClanRollCredits(player, amount);
		else if (PRODUCT_SAGE_MODE_REROLL.equals(productId))
			ShinobiDnaService.addSageModeRollCredits(player, amount);
		else if (PRODUCT_SQUAD_REROLL.equals(productId))
			ShinobiSquadSystem.addSquadRerollsForLedgerDelivery(player, amount);
		else if (PRODUCT_UNIDENTIFIED_DNA.equals(productId))
			ShinobiDnaService.addUnidentifiedDna(player, amount);
		else if (PRODUCT_LEGENDARY_SWORD.equals(productId))
			ShinobiDnaService.addLegendaryWeaponRollCredits(player, amount);
		else if (PRODUCT_HALLOWEEN_OUTFIT_ROLL.equals(productId))
			ShinobiDnaService.addHalloweenOutfitRollCredits(player, amount);
		else if (PRODUCT_HALLOWEEN_WEAPON_ROLL.equals(productId))
			ShinobiDnaService.addHalloweenWeaponRollCredits(player, amount);
		else if (PRODUCT_XP_BOOST.equals(productId))
			XpBoostService.addBoostCount(player, amount);
		else if (PRODUCT_STAT_RESET.equals(productId))
			ShinobiBuildSystem.addStatResetTokens(player, amount);
		else if (PRODUCT_CHAKRA_COLOR_REROLL.equals(productId))
			ChakraColorService.addColorRerollCreditsForLedgerDelivery(player, amount, receiptKey);
		else if (PRODUCT_SUSANOO_COLOR_REROLL.equals(productId))
			UchihaSusanooProgression.addColorRerollCreditsForLedgerDelivery(player, amount, receiptKey);
	}

	public static boolean deliverLedgerProduct(ServerPlayerEntity player, String productId, int amount) {
		return deliverLedgerProduct(player, productId, amount, "");
	}

	/**
	 * Returns true once grantProduct has been called. It does not report whether the target
	 * service actually credited anything.
	 */
	public static boolean deliverLedgerProduct(ServerPlayerEntity player, String productId, int amount,
			String receiptKey) {
		Product product = getProduct(productId);
		// Rejects enhanced products, so this path cannot mint them, and rejects amounts outside 1
		// to 1,000,000. For example, 0, -5 and 1,000,001 all return false with no grant.
		if (player == null || product == null || isEnhancedProduct(productId) || amount <= 0 || amount > 1_000_000)
			return false;
		// Direct-action products are delivered one at a time and only against a receipt key
		if (product.directAction && (amount != 1 || receiptKey == null || receiptKey.trim().isEmpty()))
			return false;
		grantProduct(player, productId, amount, receiptKey);
		return true;
	}

	/**
	 * Reads each product's balance from the service that owns it and returns 0 for any
	 * unrecognised id.
	 */
	private static int getOwnedCount(ServerPlayerEntity player, String productId) {
		// The contract count comes from the virtual asset ledger and is narrowed to int.
		if ("summoning_contract".equals(productId))
			return (int) BossDropEconomyService.getAvailableAssetQuantity(player,
					VirtualAssetKey.summoningContract());
		if (PRODUCT_CLAN_REROLL.equals(productId))
			return ShinobiDnaService.getClanRollCredits(player);
		if (PRODUCT_SAGE_MODE_REROLL.equals(productId))
			return ShinobiDnaService.getSageModeRollCredits(player);
		if (PRODUCT_SQUAD_REROLL.equals(productId))
			return ShinobiSquadSystem.getSquadRerolls(player);
		if (PRODUCT_UNIDENTIFIED_DNA.equals(productId))
			return ShinobiDnaService.getUnidentifiedDna(player);
		if (PRODUCT_LEGENDARY_SWORD.equals(productId))
			return ShinobiDnaService.getLegendaryWeaponRollCredits(player);
		if (PRODUCT_HALLOWEEN_OUTFIT_ROLL.equals(productId))
			return ShinobiDnaService.getHalloweenOutfitRollCredits(player);
		if (PRODUCT_HALLOWEEN_WEAPON_ROLL.equals(productId))
			return ShinobiDnaService.getHalloweenWeaponRollCredits(player);
		if (PRODUCT_XP_BOOST.equals(productId))
			return XpBoostService.getBoostCount(player);
		if (PRODUCT_STAT_RESET.equals(productId))
			return ShinobiBuildSystem.getStatResetTokens(player);
		if (PRODUCT_ENHANCED_DNA.equals(productId))
			return BossDropEconomyService.getEnhancedDnaCount(player);
		if (PRODUCT_ENHANCED_CLAN_REROLL.equals(productId))
			return BossDropEconomyService.getEnhancedClanCreditCount(player);
		if (PRODUCT_CHAKRA_COLOR_REROLL.equals(productId))
			return ChakraColorService.getColorRerollCredits(player);
		if (PRODUCT_SUSANOO_COLOR_REROLL.equals(productId))
			return UchihaSusanooProgression.getColorRerollCredits(player);
		if (PRODUCT_TAILED_BEAST_TOKEN.equals(productId))
			return BossDropEconomyService.getTailedBeastTokenCount(player);
		return 0;
	}

	/**
	 * A linear scan over the 14-entry table with an exact, case-sensitive match. A null id returns
	 * null before the loop, so callers can treat null and unknown the same way.
	 */
	private static Product getProduct(String productId) {
		if (productId == null)
			return null;
		for (Product product : PRODUCTS) {
			if (product.id.equals(productId))
				return product;
		}
		return null;
	}

	/**
	 * A null player counts as not Jonin. Otherwise the check reads the rank string stored in the
	 * player's build data under the "story" compound.
	 */
	private static boolean isJonin(ServerPlayerEntity player) {
		if (player == null)
			return false;
		// Requires an exact, uppercase match with "JONIN". Any other rank string fails.
		CompoundNBT story = ShinobiBuildSystem.getData(player).func_74775_l("story");
		return "JONIN".equals(story.func_74779_i("story_rank"));
	}

	private static void message(ServerPlayerEntity player, String text) {
		player.func_146105_b(new StringTextComponent(text), false);
	}

	/**
	 * Defines which products route to the purchase-intent path in buy and which are refused by
	 * deliverLedgerProduct.
	 */
	public static boolean isEnhancedProduct(String productId) {
		return "summoning_contract".equals(productId) || PRODUCT_ENHANCED_DNA.equals(productId)
				|| PRODUCT_ENHANCED_CLAN_REROLL.equals(productId);
	}

	/**
	 * Groups DNA entries by rarity, summing their roll weights as basis points where 10000 means
	 * 100 percent. Each entry is listed with its own share, so a weight of 250 is shown as
	 * "2.50%".
	 */
	private static ListNBT createEnhancedDnaOddsSnapshot() {
		Map<EnhancedEconomyCatalog.Rarity, OddsRow> rows = new LinkedHashMap<>();
		for (EnhancedEconomyCatalog.DnaEntry entry : EnhancedEconomyCatalog.getDnaEntries()) {
			// LinkedHashMap keeps first-seen order, but oddsRows re-reads the map in enum order,
			// so output order follows Rarity.values().
			OddsRow row = rows.computeIfAbsent(entry.getRarity(), ignored -> new OddsRow());
			row.weight += entry.getRollWeight();
			row.add(displayId(entry.getAsset().getResultId()) + " " + formatBasisPoints(entry.getRollWeight()));
		}
		return oddsRows(rows);
	}

	private static ListNBT createEnhancedClanOddsSnapshot() {
		return createEnhancedClanOddsSnapshot(false);
	}

	private static ListNBT createEnhancedClanOddsSnapshot(boolean hasBaseRinnegan) {
		return createEnhancedClanOddsSnapshot(hasBaseRinnegan, 0);
	}

	/**
	 * Lists each clan entry under its rarity. An entry whose clan id matches a Rinnegan path shows
	 * that path's display name, and any other entry shows a title-cased id.
	 */
	private static ListNBT createEnhancedClanOddsSnapshot(boolean hasBaseRinnegan, int stacks) {
		Map<EnhancedEconomyCatalog.Rarity, OddsRow> rows = new LinkedHashMap<>();
		for (EnhancedEconomyCatalog.ClanEntry entry : EnhancedEconomyCatalog.getClanEntries(hasBaseRinnegan, stacks)) {
			OddsRow row = rows.computeIfAbsent(entry.getRarity(), ignored -> new OddsRow());
			row.weight += entry.getRollWeight();
			RinneganPathProgression.PathDefinition path = RinneganPathProgression.findPath(entry.getClanId());
			row.add(path == null ? displayId(entry.getClanId()) : path.getDisplayName());
			// A senju entry adds a second name, "Yamato", to the same rarity row without adding
			// any extra weight.
			if ("senju".equals(entry.getClanId()))
				row.add("Yamato");
		}
		return oddsRows(rows);
	}

	/**
	 * Emits one row per rarity in enum order and skips rarities with no entries or a total weight
	 * of zero or less. The chance is the weight sum divided by 100, so a summed 1250 becomes 12.5.
	 */
	private static ListNBT oddsRows(Map<EnhancedEconomyCatalog.Rarity, OddsRow> rows) {
		ListNBT list = new ListNBT();
		for (EnhancedEconomyCatalog.Rarity rarity : EnhancedEconomyCatalog.Rarity.values()) {
			OddsRow row = rows.get(rarity);
			if (row == null || row.weight <= 0)
				continue;
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("rarity", displayId(rarity.name()));
			tag.func_74780_a("chance_percent", row.weight / 100.0D);
			tag.func_74778_a("contents", row.contents.toString());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Title-cases an underscore id: "LEGENDARY" gives "Legendary" and "enhanced_dna" gives
	 * "Enhanced Dna". Null or empty input gives "".
	 */
	private static String displayId(String id) {
		if (id == null || id.isEmpty())
			return "";
		String[] parts = id.toLowerCase().split("_");
		StringBuilder value = new StringBuilder();
		for (String part : parts) {
			// Skips the empty pieces left by doubled, leading or trailing underscores, so "a__b_"
			// becomes "A B" with no extra spaces.
			if (part.isEmpty())
				continue;
			if (value.length() > 0)
				value.append(' ');
			value.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return value.toString();
	}

	/**
	 * Locale.ROOT pins the decimal point to '.', so 1234 always renders as "12.34%" whatever the
	 * server locale is.
	 */
	private static String formatBasisPoints(int basisPoints) {
		return String.format(Locale.ROOT, "%.2f%%", basisPoints / 100.0);
	}

	/**
	 * A per-rarity accumulator of the summed roll weight and a comma-joined list of names, used
	 * only while one odds snapshot is being built.
	 */
	private static final class OddsRow {
		private int weight;
		private final StringBuilder contents = new StringBuilder();

		private void add(String value) {
			if (contents.length() > 0)
				contents.append(", ");
			contents.append(value);
		}
	}

	/**
	 * A catalog entry. Products are never changed after construction, and the bundles array is the
	 * one passed in.
	 */
	private static final class Product {
		private final String id;
		private final String displayName;
		private final String resourceLabel;
		private final String description;
		/**
		 * Marks products that buy refuses and that deliverLedgerProduct accepts only one at a time
		 * against a non-blank receipt key.
		 */
		private final boolean directAction;
		private final Bundle[] bundles;

		private Product(String id, String displayName, String resourceLabel, String description, Bundle... bundles) {
			this(id, displayName, resourceLabel, description, false, bundles);
		}

		private Product(String id, String displayName, String resourceLabel, String description, boolean directAction,
				Bundle... bundles) {
			this.id = id;
			this.displayName = displayName;
			this.resourceLabel = resourceLabel;
			this.description = description;
			this.directAction = directAction;
			// A null varargs array becomes an empty one, so such a product lists no bundles and
			// every amount fails getBundle.
			this.bundles = bundles == null ? new Bundle[0] : bundles;
		}

		/**
		 * Returns null when no bundle has this amount. Both buy and isApprovedBundle treat that as
		 * an invalid request.
		 */
		private Bundle getBundle(int amount) {
			for (Bundle bundle : bundles) {
				if (bundle.amount == amount)
					return bundle;
			}
			return null;
		}
	}

	/**
	 * One priced quantity of a product.
	 */
	private static final class Bundle {
		private final int amount;
		private final int cost;

		private Bundle(int amount, int cost) {
			// Both values are raised to at least 1, so a table entry of 0 or less can never yield
			// a free or empty bundle. For example, new Bundle(0, -10) stores amount 1 and cost 1.
			this.amount = Math.max(1, amount);
			this.cost = Math.max(1, cost);
		}
	}
}
