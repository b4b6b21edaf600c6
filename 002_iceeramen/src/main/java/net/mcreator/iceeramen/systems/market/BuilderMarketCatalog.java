/*
 * Loads Builder Market offers from data-pack JSON on each resource reload, checks every offer
 * against a fixed allowlist, an explicit deny list, the tier price table, the pack-count rules and
 * the live item registry, and publishes the result as an immutable Snapshot. Loader.prepare reads
 * every offer file on the background executor, and apply then runs on the game executor and calls
 * CatalogState.reload. That call goes to compile, which parses all documents first
 * (parseDefinitions, parseDocument, parseOffer) and only then binds the offers to the registry. A
 * candidate catalog is accepted as a whole or not at all; a rejected reload keeps the previous
 * offers and revision and attaches the new diagnostics. The static accessors read the current
 * snapshot, and the item and delivery helpers build ItemStacks only for offers that still belong
 * to that snapshot.
 */
package net.mcreator.iceeramen.systems.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The annotation registers the static addReloadListener handler, so every reload event gets a
 * fresh Loader.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BuilderMarketCatalog {
	/**
	 * Category names are lowercase tokens; parseOffer accepts one only when it is in CATEGORIES
	 * and also equals the category recorded in the BuilderMarketPolicy entry for that item.
	 */
	public static final String CATEGORY_TERRAIN = "terrain";
	public static final String CATEGORY_WOOD = "wood";
	public static final String CATEGORY_STONE_MASONRY = "stone_masonry";
	public static final String CATEGORY_COLORED_MATERIALS = "colored_materials";
	public static final String CATEGORY_GLASS = "glass";
	public static final String CATEGORY_SHAPES_TRIM = "shapes_trim";
	public static final String CATEGORY_PLANTS = "plants";
	public static final String CATEGORY_LIGHTING = "lighting";
	public static final String CATEGORY_UTILITY_FURNISHINGS = "utility_furnishings";
	public static final String CATEGORY_NETHER_END_AQUATIC_LUXURY = "nether_end_aquatic_luxury";
	public static final String CATEGORY_SHULKER_BOXES = "shulker_boxes";

	/**
	 * Tier names are the keys of TIER_PRICES, and the tier in an offer must equal its policy
	 * entry's tier.
	 */
	public static final String TIER_BASIC = "basic";
	public static final String TIER_COMMON = "common";
	public static final String TIER_REFINED = "refined";
	public static final String TIER_LUXURY = "luxury";
	public static final String TIER_PRESTIGE = "prestige";
	public static final String TIER_SHOWPIECE = "showpiece";
	public static final String TIER_SHULKER_BOX = "shulker_box";

	/**
	 * These are the only valid Ryo prices for one pack, chosen by tier. For example, an offer with
	 * tier refined must carry ryo 500, and 499 or 501 is rejected.
	 */
	public static final long BASIC_PRICE = 100L;
	public static final long COMMON_PRICE = 250L;
	public static final long REFINED_PRICE = 500L;
	public static final long LUXURY_PRICE = 1_000L;
	public static final long PRESTIGE_PRICE = 2_500L;
	public static final long SHOWPIECE_PRICE = 5_000L;
	public static final long SHULKER_BOX_PRICE = 25_000L;
	/**
	 * A shulker box is sold one per pack and every other item 64 per pack; isValidPackCount
	 * enforces these exact counts.
	 */
	public static final int NORMAL_PACK_COUNT = 64;
	public static final int SHULKER_PACK_COUNT = 1;
	/**
	 * A normal pack must fit this many empty slots. An item that stacks to 1 would need 64 slots,
	 * and 64 > 36, so bind rejects it.
	 */
	public static final int NORMAL_PLAYER_INVENTORY_SLOTS = 36;
	/**
	 * The policy's ITEM_IDS set must hold exactly this many ids, and the loaded catalog must cover
	 * the same set, so the 514 figure and the allowlist have to change together.
	 */
	public static final int AUDITED_OFFER_COUNT = 514;
	/**
	 * The cap applies across all documents combined; parseDefinitions throws when a 769th offer
	 * arrives.
	 */
	public static final int MAX_OFFERS = 768;
	/**
	 * requiredString checks these length caps before any pattern check, and findEnabled also
	 * refuses ids longer than MAX_OFFER_ID_LENGTH without a lookup.
	 */
	public static final int MAX_OFFER_ID_LENGTH = 96;
	public static final int MAX_CATEGORY_LENGTH = 40;
	public static final int MAX_TIER_LENGTH = 24;

	/**
	 * prepare lists .json files under this folder and strips it plus the following slash from each
	 * resource path.
	 */
	private static final String OFFERS_FOLDER = "builder_market/offers";
	private static final int JSON_EXTENSION_LENGTH = ".json".length();
	/**
	 * More than 64 offer documents rejects the whole catalog before any document is parsed.
	 */
	private static final int MAX_RESOURCE_DOCUMENTS = 64;
	/**
	 * Once 128 distinct diagnostic keys exist, new keys are dropped but existing keys can still be
	 * overwritten. Long keys and messages are cut to 180 and 300 characters.
	 */
	private static final int MAX_DIAGNOSTICS = 128;
	private static final int MAX_DIAGNOSTIC_KEY_LENGTH = 180;
	private static final int MAX_DIAGNOSTIC_MESSAGE_LENGTH = 300;
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * An offer id may contain dots and a category or tier token may not. Both must start with a
	 * lowercase letter or digit.
	 */
	private static final Pattern OFFER_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]*");
	private static final Pattern TOKEN = Pattern.compile("[a-z0-9][a-z0-9_-]*");
	/**
	 * A root object that has an offers field is a bundle and may hold nothing else. A root without
	 * it is read as one offer.
	 */
	private static final Set<String> ROOT_BUNDLE_FIELDS = immutableStrings("offers");
	private static final Set<String> OFFER_FIELDS = immutableStrings(
			"id", "item", "count", "ryo", "category", "tier", "sort", "enabled");
	private static final Set<String> CATEGORIES = immutableStrings(
			CATEGORY_TERRAIN, CATEGORY_WOOD, CATEGORY_STONE_MASONRY, CATEGORY_COLORED_MATERIALS,
			CATEGORY_GLASS, CATEGORY_SHAPES_TRIM, CATEGORY_PLANTS, CATEGORY_LIGHTING,
			CATEGORY_UTILITY_FURNISHINGS, CATEGORY_NETHER_END_AQUATIC_LUXURY, CATEGORY_SHULKER_BOXES);
	/**
	 * The price map keeps insertion order from basic to shulker_box and cannot be modified.
	 */
	private static final Map<String, Long> TIER_PRICES = buildTierPrices();
	/**
	 * Ids in this set take a pack count of 1, skip the 36-slot check and must report a maximum
	 * stack size of exactly one in bind.
	 */
	private static final Set<ResourceLocation> SHULKER_BOX_IDS = immutableMinecraftIds(
			"shulker_box", "white_shulker_box", "orange_shulker_box", "magenta_shulker_box",
			"light_blue_shulker_box", "yellow_shulker_box", "lime_shulker_box", "pink_shulker_box",
			"gray_shulker_box", "light_gray_shulker_box", "cyan_shulker_box", "purple_shulker_box",
			"blue_shulker_box", "brown_shulker_box", "green_shulker_box", "red_shulker_box",
			"black_shulker_box");

	/** Explicit exclusions in addition to compile-time absence from {@link BuilderMarketPolicy}. */
	private static final Set<ResourceLocation> DENIED_ITEM_IDS = immutableMinecraftIds(
			"lodestone", "respawn_anchor", "coal_ore", "iron_ore", "gold_ore", "nether_gold_ore",
			"lapis_ore", "redstone_ore", "diamond_ore", "emerald_ore", "nether_quartz_ore",
			"ancient_debris", "gilded_blackstone", "coal_block", "iron_block", "gold_block",
			"lapis_block", "redstone_block", "diamond_block", "emerald_block", "netherite_block",
			"bone_block", "hay_block", "dried_kelp_block", "slime_block", "honey_block",
			"honeycomb_block", "bedrock", "petrified_oak_slab", "end_portal_frame", "farmland",
			"grass_path", "infested_stone", "infested_cobblestone", "infested_stone_bricks",
			"infested_mossy_stone_bricks", "infested_cracked_stone_bricks",
			"infested_chiseled_stone_bricks", "player_head", "wither_skeleton_skull",
			"wither_rose", "end_crystal", "dragon_egg");
	/**
	 * Orders offers by sort value, then item id text, then offer id. Item ids are unique within a
	 * catalog, so the order is total, and both the snapshot lists and the revision hash come out
	 * the same whatever order the files were read in.
	 */
	private static final Comparator<BuilderMarketOffer> OFFER_ORDER = Comparator
			.comparingInt(BuilderMarketOffer::getSortOrder)
			.thenComparing(offer -> offer.getItemId().toString())
			.thenComparing(BuilderMarketOffer::getId);
	/**
	 * One registry adapter serves the reload-time binding in STATE as well as resolveItem at
	 * runtime.
	 */
	private static final RuntimeRegistryAccess RUNTIME_REGISTRY = new RuntimeRegistryAccess();
	/**
	 * Until the first accepted reload, the state holds an unavailable empty snapshot with a single
	 * waiting diagnostic.
	 */
	private static final CatalogState STATE = new CatalogState(RUNTIME_REGISTRY);

	private BuilderMarketCatalog() {
	}

	@SubscribeEvent
	public static void addReloadListener(AddReloadListenerEvent event) {
		// Each reload event gets its own Loader; the loader itself keeps no state.
		event.addListener(new Loader());
	}

	/**
	 * Every static accessor below reads the snapshot again, so two calls in a row can see
	 * different snapshots if a reload lands between them. Callers that need consistent reads
	 * should keep one Snapshot.
	 */
	public static Snapshot snapshot() {
		return STATE.snapshot();
	}

	public static String revision() {
		return snapshot().getRevision();
	}

	public static List<BuilderMarketOffer> allOffers() {
		return snapshot().getAllOffers();
	}

	public static List<BuilderMarketOffer> enabledOffers() {
		return snapshot().getEnabledOffers();
	}

	public static BuilderMarketOffer findEnabled(String offerId) {
		return snapshot().findEnabled(offerId);
	}

	/**
	 * Holds the diagnostics from the most recent reload attempt and is empty after a successful
	 * one.
	 */
	public static Map<String, String> validationErrors() {
		return STATE.validationErrors();
	}

	/**
	 * Resets the state to the same unavailable waiting snapshot it starts with and drops any
	 * stored errors.
	 */
	static void clearRuntime() {
		STATE.clear();
	}

	public static Set<ResourceLocation> auditedItemIds() {
		return BuilderMarketPolicy.ITEM_IDS;
	}

	public static List<ResourceLocation> orderedAuditedItemIds() {
		return BuilderMarketPolicy.orderedItemIds();
	}

	public static Set<ResourceLocation> deniedItemIds() {
		return DENIED_ITEM_IDS;
	}

	public static Set<ResourceLocation> shulkerBoxIds() {
		return SHULKER_BOX_IDS;
	}

	public static Set<String> categories() {
		return CATEGORIES;
	}

	public static Map<String, Long> tierPrices() {
		return TIER_PRICES;
	}

	/**
	 * Unknown tiers and null both map to -1, which parseOffer treats as an invalid price because
	 * it is not positive.
	 */
	public static long priceForTier(String tier) {
		Long price = TIER_PRICES.get(tier);
		return price == null ? -1L : price.longValue();
	}

	public static boolean isShulkerBoxId(ResourceLocation itemId) {
		return itemId != null && SHULKER_BOX_IDS.contains(itemId);
	}

	/**
	 * The check is purely static: a minecraft namespace, absent from the deny list and present in
	 * the audited allowlist. The live registry is not consulted here.
	 */
	public static boolean isSupportedOfferItemId(ResourceLocation itemId) {
		return itemId != null && "minecraft".equals(itemId.func_110624_b())
				&& !DENIED_ITEM_IDS.contains(itemId)
				&& BuilderMarketPolicy.ITEM_IDS.contains(itemId);
	}

	/**
	 * Applies the static gates first, then requires the runtime registry to find a matching block
	 * item in an allowed creative group; resolve then returns that Item, or null for any failure.
	 */
	public static Item resolveItem(ResourceLocation itemId) {
		return isSupportedOfferItemId(itemId) && RUNTIME_REGISTRY.isEligible(itemId)
				? RUNTIME_REGISTRY.resolve(itemId) : null;
	}

	public static Item resolveCurrentItem(BuilderMarketOffer offer) {
		Snapshot current = snapshot();
		// The check compares object identity, so an offer taken from an older snapshot, or one
		// that is now disabled or gone, yields null even when its fields are equal to the current
		// one.
		if (offer == null || current.findEnabled(offer.getId()) != offer)
			return null;
		return resolveItem(offer.getItemId());
	}

	public static ItemStack createCurrentTemplate(BuilderMarketOffer offer) {
		Item item = resolveCurrentItem(offer);
		// The template is a single item for display. An offer that is unresolved or no longer
		// current gives ItemStack.field_190927_a instead.
		return item == null ? ItemStack.field_190927_a : new ItemStack(item, 1);
	}

	/**
	 * Splits a pack into stacks no larger than the item's limit; for example, 64 of an item that
	 * stacks to 16 gives four stacks of 16. Any failed gate returns an empty list rather than a
	 * partial one.
	 */
	public static List<ItemStack> createFreshDeliveryStacks(ResourceLocation itemId, int totalCount) {
		Item item = resolveItem(itemId);
		if (item == null || !isValidPackCount(itemId, totalCount))
			return Collections.emptyList();
		// This is the same value RuntimeRegistryAccess.maxStackSize reports.
		int maximum = item.func_77639_j();
		// Shulker boxes skip the slot check because their pack count is already fixed at one.
		if (maximum <= 0 || (!isShulkerBoxId(itemId) && requiredSlots(totalCount, maximum) > NORMAL_PLAYER_INVENTORY_SLOTS))
			return Collections.emptyList();
		List<ItemStack> chunks = new ArrayList<>();
		// Each pass takes at most maximum units, so the last stack carries the remainder; 64 with
		// a limit of 16 ends after four passes with remaining at 0.
		for (int remaining = totalCount; remaining > 0;) {
			int chunkCount = Math.min(maximum, remaining);
			chunks.add(new ItemStack(item, chunkCount));
			remaining -= chunkCount;
		}
		return Collections.unmodifiableList(chunks);
	}

	/**
	 * Rechecks that the offer is still current before building its stacks, so a stale offer gets
	 * an empty list.
	 */
	public static List<ItemStack> createCurrentDeliveryStacks(BuilderMarketOffer offer) {
		if (resolveCurrentItem(offer) == null)
			return Collections.emptyList();
		return createFreshDeliveryStacks(offer.getItemId(), offer.getCount());
	}

	/**
	 * Ceiling division: 64 units with a limit of 16 gives (64 + 15) / 16 = 4 slots, and with a
	 * limit of 1 gives 64. Non-positive input returns Integer.MAX_VALUE so every caller's > 36
	 * check fails.
	 */
	static int requiredSlots(int totalCount, int maximumStackSize) {
		if (totalCount <= 0 || maximumStackSize <= 0)
			return Integer.MAX_VALUE;
		return (totalCount + maximumStackSize - 1) / maximumStackSize;
	}

	static boolean isValidPackCount(ResourceLocation itemId, int count) {
		return isShulkerBoxId(itemId) ? count == SHULKER_PACK_COUNT : count == NORMAL_PACK_COUNT;
	}

	/**
	 * Binding runs only if parsing produced no errors, and any error in either phase means no
	 * snapshot is returned.
	 */
	static CompileResult compile(Map<ResourceLocation, JsonElement> resources, RegistryAccess registry) {
		LinkedHashMap<String, String> errors = new LinkedHashMap<>();
		List<BuilderMarketOffer> definitions = parseDefinitions(resources, errors);
		if (!errors.isEmpty())
			return CompileResult.invalid(errors);
		bind(definitions, registry, errors);
		if (!errors.isEmpty())
			return CompileResult.invalid(errors);
		return CompileResult.valid(Snapshot.available(definitions));
	}

	private static List<BuilderMarketOffer> parseDefinitions(
			Map<ResourceLocation, JsonElement> resources, Map<String, String> errors) {
		// A null map is treated as empty and so reports that no offer resources were loaded.
		List<Map.Entry<ResourceLocation, JsonElement>> orderedResources = new ArrayList<>(
				resources == null ? Collections.emptyList() : resources.entrySet());
		// Sorting by resource id makes diagnostics and duplicate detection deterministic: the
		// alphabetically first document keeps an id, and a later one reports the duplicate.
		orderedResources.sort(Comparator.comparing(entry -> entry.getKey().toString()));
		if (orderedResources.isEmpty()) {
			putDiagnostic(errors, "catalog", "no offer resources were loaded");
			return Collections.emptyList();
		}
		if (orderedResources.size() > MAX_RESOURCE_DOCUMENTS) {
			putDiagnostic(errors, "catalog", "resource document count exceeds " + MAX_RESOURCE_DOCUMENTS);
			return Collections.emptyList();
		}
		LinkedHashMap<String, BuilderMarketOffer> byId = new LinkedHashMap<>();
		Set<ResourceLocation> itemIds = new HashSet<>();
		// The first error in a document stops the rest of that document but not the others, so one
		// reload can report a diagnostic for every faulty file.
		for (Map.Entry<ResourceLocation, JsonElement> resource : orderedResources) {
			String source = resource.getKey().toString();
			try {
				for (BuilderMarketOffer offer : parseDocument(resource.getValue())) {
					// The cap is checked before adding, so exactly MAX_OFFERS offers are allowed.
					if (byId.size() >= MAX_OFFERS)
						throw new IllegalArgumentException("offer count exceeds " + MAX_OFFERS);
					if (byId.containsKey(offer.getId()))
						throw new IllegalArgumentException("duplicate offer id " + offer.getId());
					// Each output item may appear in at most one offer across all documents.
					if (!itemIds.add(offer.getItemId()))
						throw new IllegalArgumentException("duplicate output item " + offer.getItemId());
					byId.put(offer.getId(), offer);
				}
			} catch (RuntimeException exception) {
				putDiagnostic(errors, source, concise(exception));
			}
		}
		// Any document error returns here, so audit and coverage diagnostics appear only for
		// catalogs that parsed cleanly.
		if (!errors.isEmpty())
			return Collections.emptyList();
		// Keep the checked-in allowlist visible in the reported count if the
		// policy itself ever regresses; parsing still fails closed below.
		if (BuilderMarketPolicy.ITEM_IDS.size() != AUDITED_OFFER_COUNT) {
			// The audit-count diagnostic is reported alongside the coverage diagnostics below
			// rather than replacing them.
			putDiagnostic(errors, "catalog:audit",
					"checked-in audit count must be " + AUDITED_OFFER_COUNT
							+ " but was " + BuilderMarketPolicy.ITEM_IDS.size());
		}
		// The catalog must cover the allowlist exactly: every audited item offered once and
		// nothing else. Both differences are reported in sorted, shortened form.
		Set<ResourceLocation> missing = new LinkedHashSet<>(BuilderMarketPolicy.ITEM_IDS);
		missing.removeAll(itemIds);
		Set<ResourceLocation> extra = new LinkedHashSet<>(itemIds);
		extra.removeAll(BuilderMarketPolicy.ITEM_IDS);
		if (!missing.isEmpty())
			putDiagnostic(errors, "catalog:missing", "missing audited offer(s): " + summarizeIds(missing));
		if (!extra.isEmpty())
			putDiagnostic(errors, "catalog:extra", "contains non-audited offer(s): " + summarizeIds(extra));
		// Offers leave here already in OFFER_ORDER even when diagnostics were added, because
		// compile discards the list if there are any errors.
		List<BuilderMarketOffer> result = new ArrayList<>(byId.values());
		Collections.sort(result, OFFER_ORDER);
		return result;
	}

	/**
	 * Accepts either a single offer object or a bundle object with a non-empty offers array.
	 * Anything else, including the loader's failure placeholder, throws.
	 */
	private static List<BuilderMarketOffer> parseDocument(JsonElement document) {
		if (document == null || !document.isJsonObject())
			throw new IllegalArgumentException("offer resource must contain a JSON object");
		JsonObject root = document.getAsJsonObject();
		if (!root.has("offers"))
			return Collections.singletonList(parseOffer(root));
		rejectUnknownFields(root, ROOT_BUNDLE_FIELDS, "bundle");
		JsonElement offersElement = root.get("offers");
		if (offersElement == null || !offersElement.isJsonArray())
			throw new IllegalArgumentException("bundle field 'offers' must be an array");
		JsonArray offers = offersElement.getAsJsonArray();
		// An empty bundle is an error rather than a document that contributes nothing.
		if (offers.size() == 0)
			throw new IllegalArgumentException("offer bundle must not be empty");
		List<BuilderMarketOffer> result = new ArrayList<>();
		for (int index = 0; index < offers.size(); index++) {
			JsonElement element = offers.get(index);
			// The error names the array index, so a faulty entry in a large bundle can be located.
			if (element == null || !element.isJsonObject())
				throw new IllegalArgumentException("offer bundle entry " + index + " must be an object");
			result.add(parseOffer(element.getAsJsonObject()));
		}
		return result;
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so each offer reports only its
	 * earliest problem.
	 */
	private static BuilderMarketOffer parseOffer(JsonObject json) {
		rejectUnknownFields(json, OFFER_FIELDS, "offer");
		String id = requiredString(json, "id", MAX_OFFER_ID_LENGTH);
		if (!OFFER_ID.matcher(id).matches())
			throw new IllegalArgumentException("invalid offer id '" + id + "'");
		// The item text is capped at 128 characters before it is parsed as a ResourceLocation.
		String itemText = requiredString(json, "item", 128);
		ResourceLocation itemId;
		try {
			// Constructor failures on malformed text become IllegalArgumentException, so the
			// per-document catch records them like any other content error.
			itemId = new ResourceLocation(itemText);
		} catch (RuntimeException exception) {
			throw new IllegalArgumentException("invalid item ResourceLocation '" + itemText + "'");
		}
		// Keep the wire ID itself constrained, not merely the resolved namespace
		// after default-namespace normalization.
		if (!itemText.equals(itemId.toString()) || !itemText.startsWith("minecraft:")
				|| !"minecraft".equals(itemId.func_110624_b())) {
			// For example, the text stone parses to minecraft:stone but fails the exact-text
			// comparison, so the namespace must be written out in the JSON.
			throw new IllegalArgumentException(
					"Builder Market outputs must use an exact minecraft: registry ID: " + itemId);
		}
		if (DENIED_ITEM_IDS.contains(itemId))
			throw new IllegalArgumentException("explicitly denied Builder Market output: " + itemId);
		// The policy entry fixes the category and tier each allowlisted item must declare.
		BuilderMarketPolicy.Entry policy = BuilderMarketPolicy.ENTRIES.get(itemId);
		if (policy == null)
			throw new IllegalArgumentException("item is not in the audited 1.16.5 Builder Market allowlist: " + itemId);
		// Offer ids are not free: each must be the func_110623_a value of its item id followed by
		// _pack, so an id can only name its own item.
		String expectedId = itemId.func_110623_a() + "_pack";
		if (!expectedId.equals(id))
			throw new IllegalArgumentException("stable offer id for " + itemId + " must be " + expectedId);
		int count = requiredPositiveInt(json, "count");
		if (!isValidPackCount(itemId, count))
			throw new IllegalArgumentException("pack count for " + itemId + " must be "
					+ (isShulkerBoxId(itemId) ? SHULKER_PACK_COUNT : NORMAL_PACK_COUNT));
		// The price is read here but only checked once the tier is known.
		long price = requiredPositiveLong(json, "ryo");
		String category = requiredToken(json, "category", MAX_CATEGORY_LENGTH);
		if (!CATEGORIES.contains(category) || !policy.category.equals(category))
			throw new IllegalArgumentException("category for " + itemId + " must be " + policy.category);
		String tier = requiredToken(json, "tier", MAX_TIER_LENGTH);
		if (!policy.tier.equals(tier))
			throw new IllegalArgumentException("tier for " + itemId + " must be " + policy.tier);
		// The price must equal the tier's table value; a luxury offer with ryo 999 is rejected
		// because it must be 1000.
		long expectedPrice = priceForTier(tier);
		if (expectedPrice <= 0L || price != expectedPrice)
			throw new IllegalArgumentException("Ryo price for tier " + tier + " must be " + expectedPrice);
		// Sort values range from 0 to 1,000,000 inclusive.
		int sortOrder = requiredNonNegativeInt(json, "sort");
		if (sortOrder > 1_000_000)
			throw new IllegalArgumentException("field 'sort' exceeds the Builder Market wire bound");
		boolean enabled = requiredBoolean(json, "enabled");
		return new BuilderMarketOffer(id, itemId, count, price, category, tier, sortOrder, enabled);
	}

	/**
	 * Each offer reports only the first registry check it fails, and the loop moves on, so every
	 * unusable offer in a catalog is listed at once.
	 */
	private static void bind(List<BuilderMarketOffer> definitions, RegistryAccess registry,
			Map<String, String> errors) {
		// Without a registry no offer can be checked, so one catalog-level diagnostic rejects the
		// whole candidate.
		if (registry == null) {
			putDiagnostic(errors, "registry", "item registry is unavailable");
			return;
		}
		for (BuilderMarketOffer offer : definitions) {
			ResourceLocation itemId = offer.getItemId();
			String key = "offer:" + offer.getId();
			if (!registry.hasItem(itemId)) {
				putDiagnostic(errors, key, "missing registered item " + itemId);
				continue;
			}
			if (!registry.isBlockItem(itemId)) {
				putDiagnostic(errors, key, "registered item is not a BlockItem");
				continue;
			}
			if (!registry.isAllowedCreativeTab(itemId)) {
				putDiagnostic(errors, key, "registered item is not in BUILDING_BLOCKS or DECORATIONS");
				continue;
			}
			int maximum = registry.maxStackSize(itemId);
			if (maximum <= 0) {
				putDiagnostic(errors, key, "registered stack size is invalid");
				continue;
			}
			// One shulker box per pack fits in one slot only if the registry keeps it unstackable.
			if (isShulkerBoxId(itemId) && maximum != 1) {
				putDiagnostic(errors, key, "shulker box maximum stack size must be one");
				continue;
			}
			// A limit of 16 needs 4 slots and passes; a limit of 1 needs 64 slots and fails.
			if (!isShulkerBoxId(itemId)
					&& requiredSlots(offer.getCount(), maximum) > NORMAL_PLAYER_INVENTORY_SLOTS) {
				putDiagnostic(errors, key, "64 units cannot fit in an empty normal player inventory");
			}
		}
	}

	/**
	 * Builds the snapshot revision as a SHA-256 hex string over one text line per offer in
	 * OFFER_ORDER. Any field change, including sort or enabled, changes it, and every empty
	 * snapshot gets the same revision.
	 */
	static String hashOffers(Collection<BuilderMarketOffer> offers) {
		List<BuilderMarketOffer> ordered = new ArrayList<>(offers == null ? Collections.emptyList() : offers);
		Collections.sort(ordered, OFFER_ORDER);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (BuilderMarketOffer offer : ordered) {
				// The fields are joined with pipes and each line ends with a newline, so
				// neighbouring offers cannot run into each other.
				String line = offer.getId() + '|' + offer.getItemId() + '|' + offer.getCount() + '|'
						+ offer.getRyoPrice() + '|' + offer.getCategory() + '|' + offer.getTier() + '|'
						+ offer.getSortOrder() + '|' + offer.isEnabled() + '\n';
				digest.update(line.getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder hex = new StringBuilder(64);
			for (byte value : digest.digest())
				hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException impossible) {
			// The checked exception is wrapped in an unchecked one, so callers need no catch
			// block.
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	private static String requiredToken(JsonObject json, String field, int maximumLength) {
		// Length and whitespace rules apply first, then the lowercase token pattern.
		String value = requiredString(json, field, maximumLength);
		if (!TOKEN.matcher(value).matches())
			throw new IllegalArgumentException("field '" + field + "' must be a lowercase identifier");
		return value;
	}

	/**
	 * The field must be a JSON string, so numbers and booleans are rejected even when their text
	 * would fit. Empty values and values with leading or trailing whitespace fail the equality
	 * with their trimmed form.
	 */
	private static String requiredString(JsonObject json, String field, int maximumLength) {
		JsonElement element = json.get(field);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
			throw new IllegalArgumentException("missing or non-string field '" + field + "'");
		String value = element.getAsString();
		if (value.isEmpty() || value.length() > maximumLength || !value.equals(value.trim()))
			throw new IllegalArgumentException("field '" + field + "' has invalid length or whitespace");
		return value;
	}

	private static int requiredPositiveInt(JsonObject json, String field) {
		// Zero, negatives and anything above Integer.MAX_VALUE are rejected before the narrowing
		// intValue call.
		BigInteger value = requiredInteger(json, field);
		if (value.signum() <= 0 || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0)
			throw new IllegalArgumentException("field '" + field + "' must be a positive 32-bit integer");
		return value.intValue();
	}

	private static int requiredNonNegativeInt(JsonObject json, String field) {
		// Unlike requiredPositiveInt, zero is accepted here.
		BigInteger value = requiredInteger(json, field);
		if (value.signum() < 0 || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0)
			throw new IllegalArgumentException("field '" + field + "' must be a nonnegative 32-bit integer");
		return value.intValue();
	}

	private static long requiredPositiveLong(JsonObject json, String field) {
		// The range is checked on the BigInteger, so a huge number is rejected instead of wrapping
		// around in longValue.
		BigInteger value = requiredInteger(json, field);
		if (value.signum() <= 0 || value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0)
			throw new IllegalArgumentException("field '" + field + "' must be a positive 64-bit integer");
		return value.longValue();
	}

	/**
	 * The field must be a JSON number whose text is plain digits with an optional minus sign, so
	 * values such as 64.0 or 6.4e1 fail. BigInteger holds any length, so range checks happen at
	 * the callers without overflow.
	 */
	private static BigInteger requiredInteger(JsonObject json, String field) {
		JsonElement element = json.get(field);
		if (element == null || !element.isJsonPrimitive())
			throw new IllegalArgumentException("missing numeric field '" + field + "'");
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (!primitive.isNumber())
			throw new IllegalArgumentException("field '" + field + "' must be an integer");
		String text = primitive.getAsString();
		if (!text.matches("-?[0-9]+"))
			throw new IllegalArgumentException("field '" + field + "' must be an integer");
		try {
			return new BigInteger(text);
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException("field '" + field + "' is outside the supported range");
		}
	}

	/**
	 * Only JSON true or false is accepted; the string "true" is rejected.
	 */
	private static boolean requiredBoolean(JsonObject json, String field) {
		JsonElement element = json.get(field);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
			throw new IllegalArgumentException("missing or non-boolean field '" + field + "'");
		return element.getAsBoolean();
	}

	/**
	 * The error names the first disallowed field in the object's entry order, which makes
	 * misspelled field names fail instead of being ignored.
	 */
	private static void rejectUnknownFields(JsonObject object, Set<String> allowed, String objectName) {
		for (Map.Entry<String, JsonElement> field : object.entrySet()) {
			if (!allowed.contains(field.getKey()))
				throw new IllegalArgumentException(objectName + " contains unknown field '" + field.getKey() + "'");
		}
	}

	/**
	 * The map cannot be modified after it is built, and iterating it yields the tiers from basic
	 * to shulker_box.
	 */
	private static Map<String, Long> buildTierPrices() {
		LinkedHashMap<String, Long> prices = new LinkedHashMap<>();
		prices.put(TIER_BASIC, BASIC_PRICE);
		prices.put(TIER_COMMON, COMMON_PRICE);
		prices.put(TIER_REFINED, REFINED_PRICE);
		prices.put(TIER_LUXURY, LUXURY_PRICE);
		prices.put(TIER_PRESTIGE, PRESTIGE_PRICE);
		prices.put(TIER_SHOWPIECE, SHOWPIECE_PRICE);
		prices.put(TIER_SHULKER_BOX, SHULKER_BOX_PRICE);
		return Collections.unmodifiableMap(prices);
	}

	private static Set<String> immutableStrings(String... values) {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		Collections.addAll(result, values);
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Every id is built in the minecraft namespace from a bare path, and the resulting set cannot
	 * be modified.
	 */
	private static Set<ResourceLocation> immutableMinecraftIds(String... paths) {
		LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
		for (String path : paths)
			result.add(new ResourceLocation("minecraft", path));
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Lists at most eight ids in sorted order and counts the rest; for example, 11 ids show eight
	 * names followed by (+3 more).
	 */
	private static String summarizeIds(Collection<ResourceLocation> ids) {
		List<String> ordered = new ArrayList<>();
		for (ResourceLocation id : ids)
			ordered.add(id.toString());
		Collections.sort(ordered);
		StringBuilder summary = new StringBuilder();
		int shown = Math.min(8, ordered.size());
		for (int index = 0; index < shown; index++) {
			if (index > 0)
				summary.append(", ");
			summary.append(ordered.get(index));
		}
		if (ordered.size() > shown)
			summary.append(" (+").append(ordered.size() - shown).append(" more)");
		return summary.toString();
	}

	/**
	 * Falls back to the exception's simple class name when the message is null or blank, so a
	 * diagnostic never has an empty message.
	 */
	private static String concise(RuntimeException exception) {
		String message = exception.getMessage();
		return message == null || message.trim().isEmpty() ? exception.getClass().getSimpleName() : message;
	}

	/**
	 * The key and message are stored truncated. When the map is full, only keys already present
	 * can be updated.
	 */
	private static void putDiagnostic(Map<String, String> diagnostics, String key, String message) {
		if (diagnostics.size() >= MAX_DIAGNOSTICS && !diagnostics.containsKey(key))
			return;
		diagnostics.put(truncate(key, MAX_DIAGNOSTIC_KEY_LENGTH),
				truncate(message, MAX_DIAGNOSTIC_MESSAGE_LENGTH));
	}

	private static String truncate(String value, int maximumLength) {
		// A null key or message is stored as unknown.
		if (value == null)
			return "unknown";
		return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
	}

	/**
	 * A result is valid exactly when it carries a snapshot; invalid results carry a copied,
	 * unmodifiable error map.
	 */
	static final class CompileResult {
		private final Snapshot snapshot;
		private final Map<String, String> errors;

		private CompileResult(Snapshot snapshot, Map<String, String> errors) {
			this.snapshot = snapshot;
			this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
		}

		private static CompileResult valid(Snapshot snapshot) {
			return new CompileResult(snapshot, Collections.emptyMap());
		}

		private static CompileResult invalid(Map<String, String> errors) {
			return new CompileResult(null, errors);
		}

		boolean isValid() {
			return snapshot != null;
		}

		Snapshot getSnapshot() {
			return snapshot;
		}

		Map<String, String> getErrors() {
			return errors;
		}
	}

	/**
	 * Writes go through synchronized methods, so reloads and clears never interleave. Readers use
	 * the volatile fields without locking.
	 */
	static final class CatalogState {
		private final RegistryAccess registry;
		/**
		 * The starting snapshot is unavailable and explains that no reload has been accepted yet.
		 */
		private volatile Snapshot snapshot = Snapshot.empty(Collections.singletonMap(
				"catalog", "waiting for the first valid Builder Market reload"));
		private volatile Map<String, String> errors = Collections.emptyMap();

		CatalogState(RegistryAccess registry) {
			this.registry = registry;
		}

		/**
		 * Returns whether the candidate was accepted. On rejection the previous offers, revision
		 * and availability stay in place, and the snapshot is rebuilt only to carry the new
		 * errors.
		 */
		synchronized boolean reload(Map<ResourceLocation, JsonElement> resources) {
			CompileResult compiled = BuilderMarketCatalog.compile(resources, registry);
			if (!compiled.isValid()) {
				// Errors are stored before the snapshot, so a reader that sees the rejected
				// snapshot also finds its errors in validationErrors.
				errors = compiled.getErrors();
				snapshot = snapshot.withValidationErrors(errors);
				return false;
			}
			// Accepting a catalog clears old diagnostics, and the new snapshot carries none.
			errors = Collections.emptyMap();
			snapshot = compiled.getSnapshot();
			return true;
		}

		synchronized void clear() {
			errors = Collections.emptyMap();
			snapshot = Snapshot.empty(Collections.singletonMap(
					"catalog", "waiting for the first valid Builder Market reload"));
		}

		Snapshot snapshot() {
			return snapshot;
		}

		Map<String, String> validationErrors() {
			return errors;
		}
	}

	/**
	 * Immutable view of one catalog. The enabled list and the id index are derived once in the
	 * constructor, so lookups need no further filtering.
	 */
	public static final class Snapshot {
		private final boolean available;
		private final List<BuilderMarketOffer> allOffers;
		private final List<BuilderMarketOffer> enabledOffers;
		private final Map<String, BuilderMarketOffer> enabledById;
		private final String revision;
		private final Map<String, String> validationErrors;

		private Snapshot(boolean available, List<BuilderMarketOffer> allOffers, String revision,
				Map<String, String> validationErrors) {
			this.available = available;
			this.allOffers = Collections.unmodifiableList(new ArrayList<>(allOffers));
			List<BuilderMarketOffer> enabled = new ArrayList<>();
			LinkedHashMap<String, BuilderMarketOffer> enabledById = new LinkedHashMap<>();
			// The enabled list keeps the order of allOffers, which is OFFER_ORDER for compiled
			// catalogs.
			for (BuilderMarketOffer offer : allOffers) {
				if (offer.isEnabled()) {
					enabled.add(offer);
					enabledById.put(offer.getId(), offer);
				}
			}
			this.enabledOffers = Collections.unmodifiableList(enabled);
			this.enabledById = Collections.unmodifiableMap(enabledById);
			this.revision = revision;
			this.validationErrors = Collections.unmodifiableMap(new LinkedHashMap<>(validationErrors));
		}

		private static Snapshot empty(Map<String, String> errors) {
			return new Snapshot(false, Collections.emptyList(), BuilderMarketCatalog.hashOffers(Collections.emptyList()), errors);
		}

		/**
		 * A valid catalog whose offers are all disabled is still published, but it reports itself
		 * as unavailable.
		 */
		private static Snapshot available(List<BuilderMarketOffer> offers) {
			boolean hasEnabledOffer = false;
			for (BuilderMarketOffer offer : offers) {
				if (offer.isEnabled()) {
					hasEnabledOffer = true;
					break;
				}
			}
			return new Snapshot(hasEnabledOffer, offers, BuilderMarketCatalog.hashOffers(offers), Collections.emptyMap());
		}

		/**
		 * Keeps the offers, revision and availability of this snapshot and replaces only the
		 * diagnostics.
		 */
		private Snapshot withValidationErrors(Map<String, String> errors) {
			return new Snapshot(available, allOffers, revision, errors);
		}

		public boolean isAvailable() {
			return available;
		}

		public List<BuilderMarketOffer> getAllOffers() {
			return allOffers;
		}

		public List<BuilderMarketOffer> getEnabledOffers() {
			return enabledOffers;
		}

		/**
		 * Null and over-long ids return null before the map is consulted.
		 */
		public BuilderMarketOffer findEnabled(String offerId) {
			if (offerId == null || offerId.length() > MAX_OFFER_ID_LENGTH)
				return null;
			return enabledById.get(offerId);
		}

		public String getRevision() {
			return revision;
		}

		public Map<String, String> getValidationErrors() {
			return validationErrors;
		}
	}

	/**
	 * compile checks items only through this interface, so binding can run against the live
	 * registry or any other implementation passed in.
	 */
	interface RegistryAccess {
		boolean hasItem(ResourceLocation itemId);

		boolean isBlockItem(ResourceLocation itemId);

		boolean isAllowedCreativeTab(ResourceLocation itemId);

		int maxStackSize(ResourceLocation itemId);
	}

	/**
	 * Every query resolves the item from ForgeRegistries again; nothing is cached between calls.
	 */
	private static final class RuntimeRegistryAccess implements RegistryAccess {
		/**
		 * A null id, a missing value and Items.field_190931_a all count as absent. The registry's
		 * key for the found item must also equal the requested id, so a lookup that lands on a
		 * different entry is treated as missing.
		 */
		private Item resolve(ResourceLocation itemId) {
			if (itemId == null)
				return null;
			Item item = ForgeRegistries.ITEMS.getValue(itemId);
			if (item == null || item == Items.field_190931_a)
				return null;
			ResourceLocation registeredId = ForgeRegistries.ITEMS.getKey(item);
			return itemId.equals(registeredId) ? item : null;
		}

		/**
		 * These are the same three gates bind applies, in the same order.
		 */
		private boolean isEligible(ResourceLocation itemId) {
			return hasItem(itemId) && isBlockItem(itemId) && isAllowedCreativeTab(itemId);
		}

		@Override
		public boolean hasItem(ResourceLocation itemId) {
			return resolve(itemId) != null;
		}

		@Override
		public boolean isBlockItem(ResourceLocation itemId) {
			return resolve(itemId) instanceof BlockItem;
		}

		@Override
		public boolean isAllowedCreativeTab(ResourceLocation itemId) {
			// The item passes only when its func_77640_w value is one of the two ItemGroup fields
			// compared here.
			Item item = resolve(itemId);
			return item != null && (item.func_77640_w() == ItemGroup.field_78030_b
					|| item.func_77640_w() == ItemGroup.field_78031_c);
		}

		@Override
		public int maxStackSize(ResourceLocation itemId) {
			Item item = resolve(itemId);
			// An unresolved item reports 0, which bind and createFreshDeliveryStacks both treat as
			// invalid.
			return item == null ? 0 : item.func_77639_j();
		}
	}

	private static final class Loader implements IFutureReloadListener {
		@Override
		public CompletableFuture<Void> func_215226_a(IStage stage, IResourceManager manager,
				IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor,
				Executor gameExecutor) {
			// prepare runs on the background executor and its map passes through
			// stage.func_216872_a. apply then runs on gameExecutor, so STATE changes and service
			// updates happen there.
			return CompletableFuture.supplyAsync(() -> prepare(manager), backgroundExecutor)
					.thenCompose(stage::func_216872_a)
					.thenAcceptAsync(BuilderMarketCatalog.Loader::apply, gameExecutor);
		}

		/**
		 * Reads every listed .json file in any namespace and keys each by its path with the folder
		 * and extension removed. For example, builder_market/offers/wood.json has prefixLength 22
		 * and a 5-character extension, leaving wood.
		 */
		private static Map<ResourceLocation, JsonElement> prepare(IResourceManager manager) {
			Map<ResourceLocation, JsonElement> resources = new LinkedHashMap<>();
			int prefixLength = OFFERS_FOLDER.length() + 1;
			for (ResourceLocation source : manager.func_199003_a(OFFERS_FOLDER, fileName -> fileName.endsWith(".json"))) {
				String path = source.func_110623_a();
				ResourceLocation preparedId = new ResourceLocation(source.func_110624_b(),
						path.substring(prefixLength, path.length() - JSON_EXTENSION_LENGTH));
				// try-with-resources closes the reader, the stream and the resource even when
				// parsing throws.
				try (IResource resource = manager.func_199002_a(source);
						InputStream input = resource.func_199027_b();
						Reader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
					JsonElement parsed = JSONUtils.func_193839_a(GSON, reader, JsonElement.class);
					// A null parse result, or a second source that maps to an id already stored,
					// is replaced by the failure placeholder, so the conflict rejects the catalog
					// instead of one source silently winning.
					if (parsed == null || resources.put(preparedId, parsed) != null)
						resources.put(preparedId, parseFailureSentinel());
				} catch (IllegalArgumentException | IOException | JsonParseException exception) {
					// A file that cannot be read or parsed stays in the map as a placeholder.
					// Because parseDocument rejects any non-object, one bad file rejects the whole
					// candidate catalog.
					resources.put(preparedId, parseFailureSentinel());
					IceeramenMod.LOGGER.warn(
							"Builder Market could not parse {}; the complete candidate catalog will be rejected.", source);
				}
			}
			return resources;
		}

		private static JsonElement parseFailureSentinel() {
			// The placeholder is a JSON string primitive, which parseDocument can never accept as
			// an offer document.
			return new JsonPrimitive("__builder_market_parse_failure__");
		}

		/**
		 * The service is handed the current snapshot after every attempt, whether it is the new
		 * one or the retained one, and then the outcome is logged, with one warning per diagnostic
		 * when the reload is rejected.
		 */
		private static void apply(Map<ResourceLocation, JsonElement> resources) {
			boolean loaded = STATE.reload(resources);
			BuilderMarketService.prepareCatalog(STATE.snapshot());
			if (loaded) {
				IceeramenMod.LOGGER.info("Builder Market loaded {} audited offer(s), revision {}.",
						STATE.snapshot().getAllOffers().size(), STATE.snapshot().getRevision());
				return;
			}
			IceeramenMod.LOGGER.warn("Builder Market reload rejected with {} validation error(s); retaining the previous safe catalog.",
					STATE.validationErrors().size());
			for (Map.Entry<String, String> error : STATE.validationErrors().entrySet())
				IceeramenMod.LOGGER.warn("Builder Market content {} rejected: {}", error.getKey(), error.getValue());
		}
	}
}
