/*
 * Loads JSON files from the village_missions/harvest_mappings data folder, each linking a Seed
 * Market offer id to a planting item and a harvest item, and publishes them as an immutable
 * Snapshot. On each reload, Loader compiles all files together: a valid result replaces the
 * volatile snapshot and clears validationErrors, while any failure keeps the previous snapshot and
 * records one "catalog" error. The static lookups all delegate to whatever snapshot is current,
 * and its compatibility checks consult live SeedMarketCatalog state on every call. After tags
 * update, either the compatible output count or each diagnostic is logged. SHA-256 revisions and
 * fingerprints let callers detect changes to the mappings or to compatibility.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.market.SeedMarketCatalog;
import net.mcreator.iceeramen.systems.market.SeedMarketOffer;
import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionHarvestCatalog {
	/**
	 * Cap on the total across all files, checked after each insert: the 128th mapping is accepted,
	 * the 129th fails the whole compile.
	 */
	public static final int MAX_MAPPINGS = 128;
	private static final String FOLDER = "village_missions/harvest_mappings";
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * First character must be a lowercase letter or digit, then lowercase letters, digits, '_',
	 * '.' or '-'; for example "wheat_seeds" passes, while "Wheat" and "_x" fail.
	 */
	private static final Pattern OFFER_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]*");
	/**
	 * Volatile so a reload swaps in a fully built snapshot that other threads see whole; it starts
	 * empty, so lookups before the first load return null or false.
	 */
	private static volatile Snapshot snapshot = Snapshot.empty();
	/**
	 * Either empty after a successful load or a single "catalog" entry after a rejected one.
	 */
	private static volatile Map<String, String> validationErrors = Collections.emptyMap();

	private VillageMissionHarvestCatalog() {
	}

	@SubscribeEvent
	public static void addReloadListener(AddReloadListenerEvent event) {
		// A new Loader is added each time listeners are collected, so every data reload recompiles
		// the folder.
		event.addListener(new Loader());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tagsUpdated(TagsUpdatedEvent.CustomTagTypes event) {
		// Empty means every enabled offer has a mapping with a matching planting item and a
		// registered harvest item.
		Map<String, String> diagnostics = compatibilityDiagnostics();
		if (diagnostics.isEmpty()) {
			IceeramenMod.LOGGER.info("Mission harvest bridge exposes {} compatible output(s).",
					compatibleHarvestItemIds().size());
		} else {
			IceeramenMod.LOGGER.warn("Mission harvest bridge disabled {} mapped candidate(s).", diagnostics.size());
			for (Map.Entry<String, String> diagnostic : diagnostics.entrySet())
				IceeramenMod.LOGGER.warn("Mission harvest mapping {}: {}", diagnostic.getKey(),
						diagnostic.getValue());
		}
	}

	/**
	 * Callers that hold the returned object keep a consistent view even if a later reload replaces
	 * the field.
	 */
	public static Snapshot snapshot() {
		return snapshot;
	}

	public static Collection<Mapping> allMappings() {
		return snapshot.getMappings();
	}

	public static Mapping findByOffer(String offerId) {
		return snapshot.findByOffer(offerId);
	}

	public static Mapping findByHarvest(ResourceLocation harvestItem) {
		return snapshot.findByHarvest(harvestItem);
	}

	public static boolean isCompatibleHarvest(ResourceLocation harvestItem) {
		return snapshot.isCompatibleHarvest(harvestItem);
	}

	public static List<ResourceLocation> compatibleHarvestItemIds() {
		return snapshot.getCompatibleHarvestItemIds();
	}

	public static String compatibilityFingerprint() {
		return snapshot.compatibilityFingerprint();
	}

	public static Map<String, String> compatibilityDiagnostics() {
		return snapshot.compatibilityDiagnostics();
	}

	public static Map<String, String> validationErrors() {
		return validationErrors;
	}

	/**
	 * Package-private so tests can compile resources without publishing the result into the static
	 * field.
	 */
	static Snapshot compileForTests(Map<ResourceLocation, JsonElement> resources) {
		return compile(resources);
	}

	/**
	 * Throws IllegalArgumentException at the first problem, so one bad file rejects the whole
	 * reload. Offer id, harvest item and planting item must each be unique across all files, which
	 * keeps both indexes one-to-one.
	 */
	private static Snapshot compile(Map<ResourceLocation, JsonElement> resources) {
		LinkedHashMap<String, Mapping> byOffer = new LinkedHashMap<>();
		LinkedHashMap<ResourceLocation, Mapping> byHarvest = new LinkedHashMap<>();
		Set<ResourceLocation> plantingItems = new LinkedHashSet<>();
		for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
			JsonObject root = requireObject(entry.getValue(), entry.getKey().toString());
			JsonArray mappings = root.getAsJsonArray("mappings");
			// A file whose "mappings" key is absent or holds an empty array is rejected outright.
			if (mappings == null || mappings.size() == 0)
				throw new IllegalArgumentException(entry.getKey() + " must contain a non-empty mappings array");
			for (int index = 0; index < mappings.size(); index++) {
				Mapping mapping = parseMapping(requireObject(mappings.get(index), entry.getKey() + "[" + index + "]"));
				// put returns the earlier value, so non-null means this offer id was already used
				// in this file or an earlier one; the maps are already changed, but the throw
				// discards them.
				if (byOffer.put(mapping.offerId, mapping) != null)
					throw new IllegalArgumentException("duplicate harvest mapping for offer " + mapping.offerId);
				if (byHarvest.put(mapping.harvestItem, mapping) != null)
					throw new IllegalArgumentException("duplicate harvest item mapping " + mapping.harvestItem);
				if (!plantingItems.add(mapping.plantingItem))
					throw new IllegalArgumentException("duplicate planting item mapping " + mapping.plantingItem);
				if (byOffer.size() > MAX_MAPPINGS)
					throw new IllegalArgumentException("harvest mapping count exceeds " + MAX_MAPPINGS);
			}
		}
		// Reached only when the folder holds no files at all, since each file must add at least
		// one mapping.
		if (byOffer.isEmpty())
			throw new IllegalArgumentException("no harvest mappings were loaded");
		return new Snapshot(byOffer, byHarvest, hashMappings(byOffer.values()));
	}

	private static Mapping parseMapping(JsonObject json) {
		Set<String> fields = new LinkedHashSet<>();
		for (Map.Entry<String, JsonElement> field : json.entrySet())
			fields.add(field.getKey());
		Set<String> expected = new LinkedHashSet<>();
		expected.add("offer");
		expected.add("plantingItem");
		expected.add("harvestItem");
		if (!fields.equals(expected))
			throw new IllegalArgumentException("harvest mapping fields must be exactly " + expected);
		// The 64-character cap here is why findByOffer can skip lookups for longer ids.
		String offerId = requiredString(json, "offer", 64);
		if (!OFFER_ID.matcher(offerId).matches())
			throw new IllegalArgumentException("invalid Seed Market offer id '" + offerId + "'");
		ResourceLocation plantingItem = requiredId(json, "plantingItem");
		ResourceLocation harvestItem = requiredId(json, "harvestItem");
		// Rejects the excluded curry leaf either by its planting item or by a harvest item whose
		// func_110624_b and func_110623_a values equal the two quoted strings.
		if (SeedMarketCatalog.EXCLUDED_CURRY_LEAF.equals(plantingItem)
				|| "pamhc2crops".equals(harvestItem.func_110624_b()) && "curryleafitem".equals(harvestItem.func_110623_a()))
			throw new IllegalArgumentException("curry leaf is excluded");
		if (!SeedMarketCatalog.isSupportedOfferItemId(plantingItem))
			throw new IllegalArgumentException("unsupported Seed Market planting item " + plantingItem);
		return new Mapping(offerId, plantingItem, harvestItem);
	}

	private static JsonObject requireObject(JsonElement element, String source) {
		if (element != null && element.isJsonObject())
			return element.getAsJsonObject();
		throw new IllegalArgumentException(source + " is not a JSON object");
	}

	/**
	 * Converts any constructor failure into IllegalArgumentException naming the field, so the
	 * recorded error points at the bad entry.
	 */
	private static ResourceLocation requiredId(JsonObject json, String field) {
		String value = requiredString(json, field, 128);
		try {
			return new ResourceLocation(value);
		} catch (RuntimeException exception) {
			throw new IllegalArgumentException("invalid " + field + " ResourceLocation '" + value + "'");
		}
	}

	/**
	 * Rejects numbers, booleans, null, arrays, empty strings, over-length values and padded
	 * values: " wheat" fails because trim changes it.
	 */
	private static String requiredString(JsonObject json, String field, int maximumLength) {
		JsonElement element = json.get(field);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
			throw new IllegalArgumentException("missing string field '" + field + "'");
		String value = element.getAsString();
		if (value.isEmpty() || value.length() > maximumLength || !value.equals(value.trim()))
			throw new IllegalArgumentException("invalid field '" + field + "'");
		return value;
	}

	/**
	 * Sorting by offer id makes the revision independent of file order; each mapping adds
	 * "offer|planting|harvest\n". An empty collection yields the digest of no input, which the
	 * empty snapshot uses.
	 */
	private static String hashMappings(Collection<Mapping> mappings) {
		List<Mapping> ordered = new ArrayList<>(mappings);
		ordered.sort(Comparator.comparing(Mapping::getOfferId));
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (Mapping mapping : ordered) {
				String line = mapping.offerId + "|" + mapping.plantingItem + "|" + mapping.harvestItem + "\n";
				digest.update(line.getBytes(StandardCharsets.UTF_8));
			}
			return hex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	/**
	 * Combines the mapping revision, the Seed Market revision and each compatible id in the given
	 * order, so the result changes when any of the three changes.
	 */
	private static String hashCompatibility(String mappingRevision, String seedRevision,
			Collection<ResourceLocation> compatible) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((mappingRevision + "|" + seedRevision + "\n").getBytes(StandardCharsets.UTF_8));
			for (ResourceLocation item : compatible)
				digest.update((item.toString() + "\n").getBytes(StandardCharsets.UTF_8));
			return hex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	/**
	 * Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than a longer string;
	 * a 32-byte SHA-256 digest gives 64 lowercase characters.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte value : bytes)
			result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
		return result.toString();
	}

	public static final class Mapping {
		private final String offerId;
		private final ResourceLocation plantingItem;
		private final ResourceLocation harvestItem;

		private Mapping(String offerId, ResourceLocation plantingItem, ResourceLocation harvestItem) {
			this.offerId = offerId;
			this.plantingItem = plantingItem;
			this.harvestItem = harvestItem;
		}

		public String getOfferId() {
			return offerId;
		}

		public ResourceLocation getPlantingItem() {
			return plantingItem;
		}

		public ResourceLocation getHarvestItem() {
			return harvestItem;
		}
	}

	/**
	 * Immutable view; the constructor copies the maps it is given, so later changes to compile's
	 * maps cannot reach it.
	 */
	public static final class Snapshot {
		private final Map<String, Mapping> byOffer;
		private final Map<ResourceLocation, Mapping> byHarvest;
		private final List<Mapping> mappings;
		private final String revision;

		private Snapshot(Map<String, Mapping> byOffer, Map<ResourceLocation, Mapping> byHarvest, String revision) {
			this.byOffer = Collections.unmodifiableMap(new LinkedHashMap<>(byOffer));
			this.byHarvest = Collections.unmodifiableMap(new LinkedHashMap<>(byHarvest));
			// List order follows byOffer insertion, meaning file order, whereas the revision hash
			// sorts by offer id.
			mappings = Collections.unmodifiableList(new ArrayList<>(byOffer.values()));
			this.revision = revision;
		}

		private static Snapshot empty() {
			return new Snapshot(Collections.emptyMap(), Collections.emptyMap(),
					VillageMissionHarvestCatalog.hashMappings(Collections.emptyList()));
		}

		public Collection<Mapping> getMappings() {
			return mappings;
		}

		public String getRevision() {
			return revision;
		}

		public Mapping findByOffer(String offerId) {
			return offerId == null || offerId.length() > 64 ? null : byOffer.get(offerId);
		}

		public Mapping findByHarvest(ResourceLocation harvestItem) {
			return harvestItem == null ? null : byHarvest.get(harvestItem);
		}

		/**
		 * Production wiring: the offer must be enabled in the Seed Market, its item id is the
		 * expected planting item, and the harvest item counts as registered when resolveItem finds
		 * it.
		 */
		public boolean isCompatibleHarvest(ResourceLocation harvestItem) {
			return isCompatibleHarvest(harvestItem, offerId -> {
				SeedMarketOffer offer = SeedMarketCatalog.findEnabled(offerId);
				return offer == null ? null : offer.getItemId();
			}, itemId -> SeedMarketCatalog.resolveItem(itemId) != null);
		}

		/**
		 * True only when a mapping exists for the harvest item, the enabled lookup returns exactly
		 * the mapped planting item (a disabled offer yields null, which fails equals) and the
		 * harvest test passes; null functions give false.
		 */
		boolean isCompatibleHarvest(ResourceLocation harvestItem, Function<String, ResourceLocation> enabledPlantingItem,
				Predicate<ResourceLocation> registeredHarvestItem) {
			if (enabledPlantingItem == null || registeredHarvestItem == null)
				return false;
			Mapping mapping = findByHarvest(harvestItem);
			if (mapping == null)
				return false;
			ResourceLocation plantingItem = enabledPlantingItem.apply(mapping.offerId);
			return mapping.plantingItem.equals(plantingItem) && registeredHarvestItem.test(mapping.harvestItem);
		}

		/**
		 * Each mapping is rechecked against current Seed Market state, and the result keeps the
		 * mappings order.
		 */
		public List<ResourceLocation> getCompatibleHarvestItemIds() {
			List<ResourceLocation> result = new ArrayList<>();
			for (Mapping mapping : mappings)
				if (isCompatibleHarvest(mapping.harvestItem))
					result.add(mapping.harvestItem);
			return Collections.unmodifiableList(result);
		}

		/**
		 * Recomputed on every call, so it also reflects offers being enabled, disabled or
		 * re-registered without a mapping reload.
		 */
		public String compatibilityFingerprint() {
			return hashCompatibility(revision, SeedMarketCatalog.revision(), getCompatibleHarvestItemIds());
		}

		/**
		 * Walks enabled offers rather than mappings, so a mapping whose offer is not enabled
		 * produces no entry; each offer gets at most one reason, and the first failing check wins.
		 */
		public Map<String, String> compatibilityDiagnostics() {
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			for (SeedMarketOffer offer : SeedMarketCatalog.enabledOffers()) {
				Mapping mapping = byOffer.get(offer.getId());
				if (mapping == null) {
					result.put(offer.getId(), "enabled Seed Market offer has no harvest mapping");
					continue;
				}
				if (!mapping.plantingItem.equals(offer.getItemId())) {
					result.put(offer.getId(), "harvest mapping planting item does not match offer");
					continue;
				}
				if (SeedMarketCatalog.resolveItem(mapping.harvestItem) == null)
					result.put(offer.getId(), "mapped harvest item is not registered: " + mapping.harvestItem);
			}
			return Collections.unmodifiableMap(result);
		}
	}

	private static final class Loader extends JsonReloadListener {
		private Loader() {
			super(GSON, FOLDER);
		}

		protected void apply(Map<ResourceLocation, JsonElement> resources, IResourceManager manager,
				IProfiler profiler) {
			try {
				// The snapshot is assigned only after compile returns, so a failure partway
				// through never exposes partial mappings.
				Snapshot next = compile(resources);
				snapshot = next;
				validationErrors = Collections.emptyMap();
				IceeramenMod.LOGGER.info("Loaded {} explicit mission harvest mappings at revision {}.",
						next.getMappings().size(), next.getRevision());
			} catch (RuntimeException exception) {
				LinkedHashMap<String, String> errors = new LinkedHashMap<>();
				String message = exception.getMessage();
				// Falls back to the exception's simple class name when there is no message, for
				// example a bare NullPointerException.
				errors.put("catalog", message == null ? exception.getClass().getSimpleName() : message);
				validationErrors = Collections.unmodifiableMap(errors);
				// Reports whether the earlier snapshot is still serving, which depends on whether
				// any load has succeeded before.
				IceeramenMod.LOGGER.warn("Mission harvest mapping reload rejected; {}.",
						snapshot.getMappings().isEmpty() ? "no mappings will be activated"
								: "retaining the previous valid mappings",
						exception);
			}
		}

		/**
		 * Overridden hook that hands the prepared resources to apply.
		 */
		@Override
		protected void func_212853_a_(Map<ResourceLocation, JsonElement> resources, IResourceManager manager,
				IProfiler profiler) {
			apply(resources, manager, profiler);
		}
	}
}
