/*
 * Loads Seed Market offer definitions from datapack JSON, validates them, and binds them against
 * the live item registry and the published server item tags to produce an immutable Snapshot that
 * callers read without locking. The Loader reload listener parses every JSON file under
 * seed_market/offers and passes the map to CatalogState.stageDefinitions, which validates the
 * definitions but keeps the previous snapshot. The later tag-update event calls bindPublishedTags,
 * which accepts only the tag source captured in addReloadListener and then runs bind to decide
 * which offers are purchasable and which CompatibilityState applies. CatalogState serializes every
 * change through synchronized methods and publishes through volatile fields, so each reader sees a
 * whole snapshot. The required order is listener registration, then data reload, then tag
 * publication; a tag event with no attached source, or with no staged or active definitions, is
 * rejected.
 */
package net.mcreator.iceeramen.systems.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.DataPackRegistries;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.tags.ITag;
import net.minecraft.tags.ITagCollection;
import net.minecraft.tags.ITagCollectionSupplier;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server data-driven Seed Market catalog.
 *
 * <p>Published tags are the catalog authority. Vanilla plantables are accepted
 * only with their corresponding crop tag, and all other optional integrations
 * require {@code #forge:seeds}, preserving compatibility without a direct
 * crop-mod dependency. Callers receive immutable compiled snapshots
 * and stable revision identifiers.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SeedMarketCatalog {

    /** Optional crop integration mod id and item namespace. */
    public static final String INTEGRATION_MOD_ID = "pamhc2crops";
    /** Common tag that identifies the crop-mod planting seeds. */
    public static final ResourceLocation SEEDS_TAG_ID =
            new ResourceLocation("forge", "seeds");
    /** Vanilla carrot crop-planting tag. */
    public static final ResourceLocation CARROT_CROP_TAG_ID =
            new ResourceLocation("forge", "crops/carrot");
    /** Vanilla potato crop-planting tag. */
    public static final ResourceLocation POTATO_CROP_TAG_ID =
            new ResourceLocation("forge", "crops/potato");

    /** Recognizable but permanently unregistered curry-leaf entry. */
    public static final ResourceLocation EXCLUDED_CURRY_LEAF =
            new ResourceLocation(INTEGRATION_MOD_ID, "curryleafseeditem");
    /** Existing vanilla potato item accepted after tag verification. */
    public static final ResourceLocation VANILLA_POTATO =
            new ResourceLocation("minecraft", "potato");
    /** Existing vanilla carrot item accepted after tag verification. */
    public static final ResourceLocation VANILLA_CARROT =
            new ResourceLocation("minecraft", "carrot");
    /** Existing vanilla melon-seeds item. */
    public static final ResourceLocation VANILLA_MELON_SEEDS =
            new ResourceLocation("minecraft", "melon_seeds");
    /** Existing vanilla beetroot-seeds item. */
    public static final ResourceLocation VANILLA_BEETROOT_SEEDS =
            new ResourceLocation("minecraft", "beetroot_seeds");

    /** Maximum stable offer id length. */
    public static final int MAX_OFFER_ID_LENGTH = 64;
    /** Maximum displayed category length. */
    public static final int MAX_CATEGORY_LENGTH = 32;

    /**
     * Resource folder scanned by Loader; Loader strips this prefix plus one slash from each path
     * to form the offer's resource key.
     */
    private static final String OFFERS_FOLDER = "seed_market/offers";
    /**
     * Five characters; Loader cuts this many characters from the end of each path.
     */
    private static final int JSON_EXTENSION_LENGTH = ".json".length();
    /**
     * Cap on entries per diagnostic map; putDiagnostic drops new keys once the map holds 128
     * entries but still overwrites existing keys.
     */
    private static final int MAX_DIAGNOSTICS = 128;
    private static final int MAX_DIAGNOSTIC_KEY_LENGTH = 160;
    private static final int MAX_DIAGNOSTIC_MESSAGE_LENGTH = 256;
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Offer ids must start with a lowercase letter or digit and may then contain underscores, dots
     * and hyphens; "wheat.pack-2" matches, "_wheat" and "Wheat" do not. requiredString separately
     * caps the length at MAX_OFFER_ID_LENGTH.
     */
    private static final Pattern OFFER_ID =
            Pattern.compile("[a-z0-9][a-z0-9_.-]*");
    /**
     * Same shape as OFFER_ID but without dots, so "roots_2" matches and "roots.2" does not.
     */
    private static final Pattern CATEGORY =
            Pattern.compile("[a-z0-9][a-z0-9_-]*");
    /**
     * These four ids pass isSupportedOfferItemId directly; every other accepted id must come from
     * the INTEGRATION_MOD_ID rule.
     */
    private static final Set<ResourceLocation> VANILLA_PLANTABLES =
            immutableIds(
                    VANILLA_POTATO,
                    VANILLA_CARROT,
                    VANILLA_MELON_SEEDS,
                    VANILLA_BEETROOT_SEEDS);
    /**
     * Orders by sort value, then item id text, then offer id, so both the compiled lists and the
     * revision hash do not depend on the order in which resources arrived.
     */
    private static final Comparator<SeedMarketOffer> OFFER_ORDER =
            Comparator.comparingInt(SeedMarketOffer::getSortOrder)
                    .thenComparing(offer -> offer.getItemId().toString())
                    .thenComparing(SeedMarketOffer::getId);
    /**
     * Built with no tag source, so every tag query on it reports the tag as absent; it is used
     * only for item lookups through resolveItem.
     */
    private static final RuntimeRegistryAccess REGISTRY_ONLY =
            new RuntimeRegistryAccess(null);
    /**
     * The one shared state holder; the static event handlers and accessors all read and write
     * through it.
     */
    private static final CatalogState STATE = new CatalogState();

    /** Current market compatibility state exposed to screens and logs. */
    public enum CompatibilityState {
        /** The configured integration mod is absent and no configured item resolves. */
        MOD_NOT_LOADED,
        /** Definitions are valid but published tags are not yet bound. */
        WAITING_FOR_TAGS,
        /** The integration exposes no registered configured seed item. */
        NO_REGISTERED_SEEDS,
        /** At least one configured item is absent from the registry. */
        MISSING_REGISTRY_ITEMS,
        /** A required planting tag is missing or omits a registered configured item. */
        SEED_TAG_INCOMPLETE,
        /** Definitions are invalid or a pack count exceeds the item's registered maximum stack size. */
        CATALOG_INVALID,
        /** At least one enabled offer is authoritatively bound. */
        AVAILABLE
    }

    private SeedMarketCatalog() {
    }

    /**
     * Captures the datapack registries' tag source before the Loader runs, so that a later tags
     * event can be matched against that exact source. Attaching also discards staged definitions
     * and validation errors from any earlier reload.
     */
    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        DataPackRegistries registries = event.getDataPackRegistries();
        // The method reference is stored, not called; bindPublishedTags calls it when the tags
        // event arrives.
        STATE.attachServerTagSupplier(registries::func_244358_d);
        event.addListener(new Loader());
    }

    /**
     * Binds the staged or active definitions to the newly published tags. On rejection it logs the
     * recorded reason and leaves the current snapshot untouched. On success it hands the new
     * snapshot to SeedMarketService before logging a summary line and each diagnostic.
     */
    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent.CustomTagTypes event) {
        if (!STATE.bindPublishedTags(event.getTagManager())) {
            IceeramenMod.LOGGER.warn(
                    "Seed Market ignored a tag publication: {}",
                    STATE.lastBindRejection());
            return;
        }
        // Reads the snapshot once so that the service and every log line below describe the same
        // catalog.
        Snapshot active = STATE.snapshot();
        SeedMarketService.prepareCatalog(active);
        String summary = "Seed Market compatibility {}: {} purchasable offer(s) "
                + "from {} definition(s), revision {}.";
        // MOD_NOT_LOADED is logged at info level, the same as AVAILABLE; every other state is
        // logged at warn.
        if (active.getCompatibilityState() == CompatibilityState.MOD_NOT_LOADED) {
            IceeramenMod.LOGGER.info(summary,
                    active.getCompatibilityState(),
                    active.getEnabledOffers().size(),
                    STATE.activeDefinitionCount(),
                    active.getRevision());
        } else if (active.getCompatibilityState() == CompatibilityState.AVAILABLE) {
            IceeramenMod.LOGGER.info(summary,
                    active.getCompatibilityState(),
                    active.getEnabledOffers().size(),
                    STATE.activeDefinitionCount(),
                    active.getRevision());
        } else {
            IceeramenMod.LOGGER.warn(summary,
                    active.getCompatibilityState(),
                    active.getEnabledOffers().size(),
                    STATE.activeDefinitionCount(),
                    active.getRevision());
        }
        // The diagnostics follow the same level rule: info for MOD_NOT_LOADED, warn for any other
        // state, including AVAILABLE with leftover diagnostics.
        for (Map.Entry<String, String> diagnostic
                : active.getCompatibilityDiagnostics().entrySet()) {
            if (active.getCompatibilityState() == CompatibilityState.MOD_NOT_LOADED) {
                IceeramenMod.LOGGER.info("Seed Market diagnostic {}: {}",
                        diagnostic.getKey(), diagnostic.getValue());
            } else {
                IceeramenMod.LOGGER.warn("Seed Market diagnostic {}: {}",
                        diagnostic.getKey(), diagnostic.getValue());
            }
        }
    }

    /**
     * A volatile read with no lock. Each static helper below calls it again, so a caller that
     * needs several values consistent with one another should take one Snapshot and read from it.
     */
    public static Snapshot snapshot() {
        return STATE.snapshot();
    }

    public static String revision() {
        return snapshot().getRevision();
    }

    public static boolean isIntegrationAvailable() {
        return snapshot().isIntegrationAvailable();
    }

    public static List<SeedMarketOffer> allOffers() {
        return snapshot().getAllOffers();
    }

    public static List<SeedMarketOffer> enabledOffers() {
        return snapshot().getEnabledOffers();
    }

    public static SeedMarketOffer findEnabled(String offerId) {
        return snapshot().findEnabled(offerId);
    }

    /**
     * Comes from the state rather than the snapshot; after a rejected reload it lists the errors
     * while the snapshot may still hold the previously bound offers.
     */
    public static Map<String, String> validationErrors() {
        return STATE.validationErrors();
    }

    public static CompatibilityState compatibilityState() {
        return snapshot().getCompatibilityState();
    }

    public static Map<String, String> compatibilityDiagnostics() {
        return snapshot().getCompatibilityDiagnostics();
    }

    /**
     * Returns the state to WAITING_FOR_TAGS with no definitions and no tag source, so tag events
     * are rejected until addReloadListener attaches a source again.
     */
    static void clearRuntime() {
        STATE.clearRuntime();
    }

    public static List<ResourceLocation> compatibleSeedItemIds() {
        return snapshot().getCompatibleSeedItemIds();
    }

    /**
     * Registry-only lookup: a null id, the field_190931_a item, or an id whose lookup yields an
     * item registered under a different key all return null.
     */
    public static Item resolveItem(ResourceLocation itemId) {
        return REGISTRY_ONLY.resolve(itemId);
    }

    /**
     * An id is supported when it is non-null, is not the excluded curry-leaf id, and is either one
     * of the four vanilla plantables or an INTEGRATION_MOD_ID id ending in "seeditem". For
     * example, an INTEGRATION_MOD_ID id "tomatoseeditem" is accepted, while "tomatoitem" and
     * minecraft:wheat_seeds are rejected.
     */
    public static boolean isSupportedOfferItemId(ResourceLocation itemId) {
        if (itemId == null || EXCLUDED_CURRY_LEAF.equals(itemId)) {
            return false;
        }
        if (VANILLA_PLANTABLES.contains(itemId)) {
            return true;
        }
        // Its func_110624_b part must equal INTEGRATION_MOD_ID, and its func_110623_a part must
        // end with "seeditem".
        return INTEGRATION_MOD_ID.equals(itemId.func_110624_b())
                && itemId.func_110623_a().endsWith("seeditem");
    }

    /**
     * Builds the purchasable stack only for an offer that is the same instance held in the current
     * snapshot. An offer object kept from an older snapshot therefore yields the empty result,
     * even if its id and fields are unchanged. The item must also still appear in the compatible
     * seed list and must still resolve with a func_77639_j value of at least the pack count.
     */
    public static ItemStack createCurrentOutput(SeedMarketOffer offer) {
        Snapshot current = snapshot();
        if (offer == null
                || current.findEnabled(offer.getId()) != offer
                || !current.getCompatibleSeedItemIds().contains(offer.getItemId())) {
            return ItemStack.field_190927_a;
        }
        Item item = resolveItem(offer.getItemId());
        if (item == null || offer.getCount() > item.func_77639_j()) {
            return ItemStack.field_190927_a;
        }
        return new ItemStack(item, offer.getCount());
    }

    /**
     * Produces the revision string: the offers are copied and sorted by OFFER_ORDER, each one adds
     * a pipe-separated line of all seven fields ending in a newline, and the SHA-256 result is
     * written as 64 lowercase hex characters. Changing any one field, such as the price, changes
     * the revision; the compatibility state is not part of the hash.
     */
    static String hashOffers(Collection<SeedMarketOffer> offers) {
        List<SeedMarketOffer> ordered = new ArrayList<>(offers);
        Collections.sort(ordered, OFFER_ORDER);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (SeedMarketOffer offer : ordered) {
                String line = offer.getId() + "|" + offer.getItemId() + "|"
                        + offer.getCount() + "|" + offer.getRyoPrice() + "|"
                        + offer.getCategory() + "|" + offer.getSortOrder() + "|"
                        + offer.isEnabled() + "\n";
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // The mask turns a signed byte such as -1 into 255, which prints as "ff".
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Validation and binding in one call: if any definition is invalid, it returns a result with a
     * null snapshot that holds only the errors; otherwise the result of bind is returned as is.
     */
    static CompileResult compile(Map<ResourceLocation, JsonElement> resources,
                                 RegistryAccess registry) {
        DefinitionResult definitions = compileDefinitions(resources);
        if (!definitions.isValid()) {
            return CompileResult.invalid(definitions.errors);
        }
        return bind(definitions.offers, registry);
    }

    /**
     * Turns the raw resources into a sorted offer list or an error map, never both. Resources are
     * processed in key-text order, so error order and which of two duplicates is reported do not
     * vary between runs. A single bad resource makes the whole set invalid; a null or empty map
     * yields a valid, empty list.
     */
    private static DefinitionResult compileDefinitions(
            Map<ResourceLocation, JsonElement> resources) {
        LinkedHashMap<String, String> errors = new LinkedHashMap<>();
        LinkedHashMap<String, SeedMarketOffer> offersById = new LinkedHashMap<>();
        Set<ResourceLocation> offeredItems = new HashSet<>();
        List<Map.Entry<ResourceLocation, JsonElement>> orderedResources =
                new ArrayList<>(resources == null
                        ? Collections.emptyList() : resources.entrySet());
        orderedResources.sort(
                Comparator.comparing(entry -> entry.getKey().toString()));
        for (Map.Entry<ResourceLocation, JsonElement> entry : orderedResources) {
            String source = entry.getKey().toString();
            // Each parse failure is recorded under its source key and the loop continues, so one
            // reload reports every bad file, up to the diagnostic cap.
            try {
                // The Loader's failure sentinel is a JSON string rather than an object, so it is
                // rejected here and the whole set fails.
                if (entry.getValue() == null
                        || !entry.getValue().isJsonObject()) {
                    throw new IllegalArgumentException(
                            "offer resource must contain one JSON object");
                }
                SeedMarketOffer offer = parse(entry.getValue().getAsJsonObject());
                // The later source in key order is reported as the duplicate; the earlier one
                // stays in offersById.
                if (offersById.containsKey(offer.getId())) {
                    throw new IllegalArgumentException("duplicate id " + offer.getId());
                }
                // Set.add returns false when the item is already present, so two offers selling
                // the same item are rejected even if their ids differ.
                if (!offeredItems.add(offer.getItemId())) {
                    throw new IllegalArgumentException(
                            "duplicate output item " + offer.getItemId());
                }
                offersById.put(offer.getId(), offer);
            } catch (RuntimeException exception) {
                putDiagnostic(errors, source, concise(exception));
            }
        }
        if (!errors.isEmpty()) {
            return DefinitionResult.invalid(errors);
        }
        // The valid list is sorted by OFFER_ORDER, and bind keeps this order in allOffers and
        // enabledOffers.
        List<SeedMarketOffer> orderedOffers = new ArrayList<>(offersById.values());
        Collections.sort(orderedOffers, OFFER_ORDER);
        return DefinitionResult.valid(orderedOffers);
    }

    /**
     * Runs three passes over the definitions. The first collects, for each planting tag required
     * by an enabled offer, the supported items that the tag lists. The second counts enabled
     * integration offers whose items resolve. The third classifies each offer. Disabled offers are
     * carried through unchanged; an enabled offer is bound only if its item resolves, its required
     * tag lists it, and its pack count fits the item's maximum stack size.
     */
    private static CompileResult bind(List<SeedMarketOffer> definitions,
                                      RegistryAccess registry) {
        LinkedHashMap<String, String> diagnostics = new LinkedHashMap<>();
        // With no registry the definitions cannot be checked, so the result is a valid empty
        // snapshot in WAITING_FOR_TAGS rather than a failure.
        if (registry == null) {
            putDiagnostic(diagnostics, "integration",
                    "waiting for the server datapack tags to be published");
            return CompileResult.valid(
                    Snapshot.empty(CompatibilityState.WAITING_FOR_TAGS, diagnostics),
                    diagnostics);
        }

        boolean modReportedLoaded = registry.isIntegrationLoaded();
        boolean allRequiredTagsPublished = true;
        Map<ResourceLocation, Set<ResourceLocation>> compatibleByTag =
                new LinkedHashMap<>();
        LinkedHashSet<ResourceLocation> compatibleItems = new LinkedHashSet<>();
        for (SeedMarketOffer offer : definitions) {
            if (!offer.isEnabled()) {
                continue;
            }
            ResourceLocation requiredTag = requiredPlantingTag(offer.getItemId());
            // Each tag is queried at most once; later offers that need the same tag reuse the
            // cached set.
            if (compatibleByTag.containsKey(requiredTag)) {
                continue;
            }
            // An unpublished tag is cached as an empty set, so every offer that needs it later
            // counts as omitted from the tag, and the state cannot become AVAILABLE.
            if (!registry.hasItemTag(requiredTag)) {
                allRequiredTagsPublished = false;
                compatibleByTag.put(requiredTag, Collections.emptySet());
                putDiagnostic(diagnostics, "tag:" + requiredTag,
                        "published server datapack tags do not define "
                                + requiredTag);
                continue;
            }
            // Tag members go through compatiblePlantables, so an entry such as
            // minecraft:wheat_seeds in #forge:seeds never reaches compatibleSeeds.
            Set<ResourceLocation> taggedItems = new HashSet<>(
                    compatiblePlantables(registry.itemIdsInTag(requiredTag)));
            compatibleByTag.put(requiredTag, taggedItems);
            compatibleItems.addAll(taggedItems);
        }
        // The union of every supported item in the queried tags, sorted by text; it can include
        // items that no offer sells.
        List<ResourceLocation> compatibleSeeds =
                new ArrayList<>(compatibleItems);
        compatibleSeeds.sort(Comparator.comparing(ResourceLocation::toString));
        List<SeedMarketOffer> boundOffers = new ArrayList<>();
        int resolvedItems = 0;
        int missingItems = 0;
        int omittedFromTag = 0;
        int invalidPackSizes = 0;
        int registeredIntegrationItems = 0;
        // This count must be complete before the third pass, because integrationDefinitelyAbsent
        // decides whether missing integration items produce diagnostics.
        for (SeedMarketOffer offer : definitions) {
            if (offer.isEnabled()
                    && INTEGRATION_MOD_ID.equals(offer.getItemId().func_110624_b())
                    && registry.hasItem(offer.getItemId())) {
                registeredIntegrationItems++;
            }
        }
        // True only when ModList does not report the mod and none of its configured items resolve.
        boolean integrationDefinitelyAbsent = !modReportedLoaded
                && registeredIntegrationItems == 0;

        // Offer enablement determines runtime purchasability. Disabled staged
        // items therefore cannot block authoritative binding of enabled items.
        for (SeedMarketOffer offer : definitions) {
            // Disabled offers stay in the snapshot for listing, but Snapshot leaves them out of
            // enabledOffers and enabledById.
            if (!offer.isEnabled()) {
                boundOffers.add(offer);
                continue;
            }
            String errorKey = "offer:" + offer.getId();
            // Every missing item is counted, but when the integration is definitely absent, its
            // items add no per-offer diagnostic; missing vanilla items are still reported.
            if (!registry.hasItem(offer.getItemId())) {
                missingItems++;
                if (integrationDefinitelyAbsent
                        && INTEGRATION_MOD_ID.equals(
                                offer.getItemId().func_110624_b())) {
                    continue;
                }
                putDiagnostic(diagnostics, errorKey,
                        "missing registered item " + offer.getItemId());
                continue;
            }
            resolvedItems++;
            ResourceLocation requiredTag =
                    requiredPlantingTag(offer.getItemId());
            Set<ResourceLocation> taggedItems =
                    compatibleByTag.get(requiredTag);
            // The first pass stored a set for every enabled offer's tag, so an offer reaches the
            // else branch when that tag was unpublished (an empty set) or does not list the item.
            if (taggedItems != null && taggedItems.contains(offer.getItemId())) {
                int maximum = registry.maxStackSize(offer.getItemId());
                // A maximum of 0 means the item no longer resolves. For example, a count of 64
                // with a maximum of 64 binds, while 65 is reported.
                if (maximum > 0 && offer.getCount() <= maximum) {
                    boundOffers.add(offer);
                } else {
                    invalidPackSizes++;
                    putDiagnostic(diagnostics, errorKey,
                            "pack count " + offer.getCount()
                                    + " exceeds registered maximum stack size "
                                    + maximum);
                }
            } else {
                omittedFromTag++;
                putDiagnostic(diagnostics, errorKey,
                        "registered item is not in " + requiredTag
                                + ": " + offer.getItemId());
            }
        }

        // A mixed catalog: integration items are absent but vanilla offers resolved, so one
        // summary line stands in for the suppressed per-offer messages.
        if (integrationDefinitelyAbsent && missingItems > 0 && resolvedItems > 0) {
            putDiagnostic(diagnostics, "integration",
                    "mod " + INTEGRATION_MOD_ID + " is not loaded; verified "
                            + "vanilla planting offers remain");
        }
        CompatibilityState compatibility;
        // The branches are checked in order, so the first match wins. For example, one oversized
        // pack plus one missing item gives CATALOG_INVALID, not MISSING_REGISTRY_ITEMS. When every
        // offer is disabled, resolvedItems is 0, which gives MOD_NOT_LOADED if ModList does not
        // report the mod and NO_REGISTERED_SEEDS if it does.
        if (!modReportedLoaded && resolvedItems == 0) {
            // Drops every tag and per-offer diagnostic gathered above, leaving only the not-loaded
            // message.
            diagnostics.clear();
            compatibility = CompatibilityState.MOD_NOT_LOADED;
            putDiagnostic(diagnostics, "integration",
                    "mod " + INTEGRATION_MOD_ID
                            + " is not loaded and no configured seed items resolve");
        } else if (resolvedItems == 0) {
            compatibility = CompatibilityState.NO_REGISTERED_SEEDS;
            putDiagnostic(diagnostics, "registry:" + INTEGRATION_MOD_ID,
                    "none of the configured seed items are registered");
        } else if (invalidPackSizes > 0) {
            compatibility = CompatibilityState.CATALOG_INVALID;
        } else if (missingItems > 0) {
            compatibility = CompatibilityState.MISSING_REGISTRY_ITEMS;
        } else if (!allRequiredTagsPublished || omittedFromTag > 0) {
            compatibility = CompatibilityState.SEED_TAG_INCOMPLETE;
        } else {
            compatibility = CompatibilityState.AVAILABLE;
        }
        // Items counted in registeredIntegrationItems also count in resolvedItems, so this note
        // never accompanies MOD_NOT_LOADED; it records that resolved items were trusted over
        // ModList.
        if (!modReportedLoaded && registeredIntegrationItems > 0) {
            putDiagnostic(diagnostics, "integration",
                    "configured seed items resolve although ModList does not "
                            + "report " + INTEGRATION_MOD_ID
                            + "; registry truth was used");
        }
        // The revision is hashed from all definitions, while the listing uses only the bound
        // offers. Registry or tag changes alone therefore alter availability and state but not the
        // revision.
        return CompileResult.valid(Snapshot.bound(definitions, boundOffers,
                compatibleSeeds, compatibility, diagnostics), diagnostics);
    }

    /**
     * Every field is required: id, item, count, ryo, category, sort and enabled. Other keys are
     * never read. The first failing check throws, and compileDefinitions records its message under
     * the source key.
     */
    private static SeedMarketOffer parse(JsonObject json) {
        String id = requiredString(json, "id", MAX_OFFER_ID_LENGTH);
        if (!OFFER_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("invalid offer id '" + id + "'");
        }
        // Item text is capped at 128 characters before ResourceLocation parsing.
        String itemText = requiredString(json, "item", 128);
        ResourceLocation itemId;
        try {
            // Any RuntimeException from the constructor is replaced with a message that quotes the
            // offending text.
            itemId = new ResourceLocation(itemText);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    "invalid item ResourceLocation '" + itemText + "'");
        }
        // isSupportedOfferItemId would also reject this id; checking it first gives the more
        // specific message.
        if (EXCLUDED_CURRY_LEAF.equals(itemId)) {
            throw new IllegalArgumentException(
                    "unregistered curry-leaf seed is excluded");
        }
        if (!isSupportedOfferItemId(itemId)) {
            throw new IllegalArgumentException(
                    "item is not a supported Seed Market planting item: " + itemId);
        }
        int count = requiredPositiveInt(json, "count");
        long ryoPrice = requiredPositiveLong(json, "ryo");
        String category = requiredString(json, "category", MAX_CATEGORY_LENGTH);
        if (!CATEGORY.matcher(category).matches()) {
            throw new IllegalArgumentException("invalid category '" + category + "'");
        }
        int sortOrder = requiredNonNegativeInt(json, "sort");
        boolean enabled = requiredBoolean(json, "enabled");
        return new SeedMarketOffer(id, itemId, count, ryoPrice, category,
                sortOrder, enabled);
    }

    /**
     * Accepts only JSON string primitives, so "id": 5 fails even though Gson could read it as a
     * string. It then rejects an empty value, a value longer than the limit, and any leading or
     * trailing character that String.trim removes.
     */
    private static String requiredString(JsonObject json, String field,
                                         int maximumLength) {
        JsonElement element = json.get(field);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(
                    "missing or non-string field '" + field + "'");
        }
        String value = element.getAsString();
        if (value.isEmpty() || value.length() > maximumLength
                || !value.equals(value.trim())) {
            throw new IllegalArgumentException(
                    "field '" + field + "' has invalid length or whitespace");
        }
        return value;
    }

    /**
     * The range is 1 to 2147483647. Comparing as BigInteger first means a value such as 3000000000
     * is rejected instead of wrapping when converted to int.
     */
    private static int requiredPositiveInt(JsonObject json, String field) {
        BigInteger value = requiredInteger(json, field);
        if (value.signum() <= 0
                || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            throw new IllegalArgumentException(
                    "field '" + field + "' must be a positive 32-bit integer");
        }
        return value.intValue();
    }

    /**
     * Same as requiredPositiveInt except that 0 is allowed, so "sort": 0 is valid.
     */
    private static int requiredNonNegativeInt(JsonObject json, String field) {
        BigInteger value = requiredInteger(json, field);
        if (value.signum() < 0
                || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            throw new IllegalArgumentException(
                    "field '" + field + "' must be a nonnegative 32-bit integer");
        }
        return value.intValue();
    }

    /**
     * Allows up to Long.MAX_VALUE; 0 and negative prices are rejected.
     */
    private static long requiredPositiveLong(JsonObject json, String field) {
        BigInteger value = requiredInteger(json, field);
        if (value.signum() <= 0
                || value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            throw new IllegalArgumentException(
                    "field '" + field + "' must be a positive 64-bit integer");
        }
        return value.longValue();
    }

    /**
     * The value must be a JSON number whose text is an optional minus sign followed by digits.
     * Text such as 1.5 or 1e3 fails the pattern, and a quoted "5" fails the isNumber check.
     */
    private static BigInteger requiredInteger(JsonObject json, String field) {
        JsonElement element = json.get(field);
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException(
                    "missing numeric field '" + field + "'");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            throw new IllegalArgumentException(
                    "field '" + field + "' must be an integer");
        }
        String text = primitive.getAsString();
        if (!text.matches("-?[0-9]+")) {
            throw new IllegalArgumentException(
                    "field '" + field + "' must be an integer");
        }
        try {
            return new BigInteger(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "field '" + field + "' is outside the supported range");
        }
    }

    /**
     * Only true JSON booleans pass; the string "true" is rejected.
     */
    private static boolean requiredBoolean(JsonObject json, String field) {
        JsonElement element = json.get(field);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(
                    "missing or non-boolean field '" + field + "'");
        }
        return element.getAsBoolean();
    }

    /**
     * Vanilla carrot and potato must each appear in their own crop tag; every other item,
     * including the two vanilla seed items, is checked against #forge:seeds.
     */
    private static ResourceLocation requiredPlantingTag(ResourceLocation itemId) {
        if (VANILLA_CARROT.equals(itemId)) {
            return CARROT_CROP_TAG_ID;
        }
        if (VANILLA_POTATO.equals(itemId)) {
            return POTATO_CROP_TAG_ID;
        }
        return SEEDS_TAG_ID;
    }

    /**
     * Keeps only supported ids, removes duplicates, and sorts by text; a null collection yields an
     * empty list.
     */
    private static List<ResourceLocation> compatiblePlantables(
            Collection<ResourceLocation> candidates) {
        Set<ResourceLocation> filtered = new LinkedHashSet<>();
        if (candidates != null) {
            for (ResourceLocation candidate : candidates) {
                if (isSupportedOfferItemId(candidate)) {
                    filtered.add(candidate);
                }
            }
        }
        List<ResourceLocation> ordered = new ArrayList<>(filtered);
        ordered.sort(Comparator.comparing(ResourceLocation::toString));
        return ordered;
    }

    /**
     * Keeps argument order and returns a read-only view, so the constant set cannot be changed
     * after class initialization.
     */
    private static Set<ResourceLocation> immutableIds(ResourceLocation... values) {
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        Collections.addAll(result, values);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so an
     * error entry is never left with an empty message.
     */
    private static String concise(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName() : message;
    }

    /**
     * The cap is checked before truncation. At 128 entries, a new key is dropped while an existing
     * key still receives the newer message.
     */
    private static void putDiagnostic(Map<String, String> diagnostics,
                                      String key, String message) {
        if (diagnostics.size() >= MAX_DIAGNOSTICS
                && !diagnostics.containsKey(key)) {
            return;
        }
        diagnostics.put(truncate(key, MAX_DIAGNOSTIC_KEY_LENGTH),
                truncate(message, MAX_DIAGNOSTIC_MESSAGE_LENGTH));
    }

    /**
     * A null value becomes "unknown"; longer values are cut to the limit, for example a
     * 300-character message is kept to its first 256 characters.
     */
    private static String truncate(String value, int maximumLength) {
        if (value == null) {
            return "unknown";
        }
        return value.length() <= maximumLength
                ? value : value.substring(0, maximumLength);
    }

    /**
     * Decouples bind from the live registries so that it can run against any source of item and
     * tag answers. The default methods describe a source that knows only #forge:seeds, through
     * hasSeedTag and seedItemIds. With those defaults the carrot and potato crop tags report as
     * absent, so an implementation that needs them overrides hasItemTag and itemIdsInTag.
     */
    interface RegistryAccess {
        boolean isIntegrationLoaded();

        boolean hasItem(ResourceLocation itemId);

        Collection<ResourceLocation> seedItemIds();

        int maxStackSize(ResourceLocation itemId);

        default boolean hasSeedTag() {
            return true;
        }

        default boolean hasItemTag(ResourceLocation tagId) {
            return SEEDS_TAG_ID.equals(tagId) && hasSeedTag();
        }

        default Collection<ResourceLocation> itemIdsInTag(
                ResourceLocation tagId) {
            return SEEDS_TAG_ID.equals(tagId)
                    ? seedItemIds() : Collections.emptyList();
        }
    }

    /**
     * A null offer list marks the result as invalid; both inputs are copied into read-only views
     * so later changes to the caller's maps cannot leak in.
     */
    private static final class DefinitionResult {
        private final List<SeedMarketOffer> offers;
        private final Map<String, String> errors;

        private DefinitionResult(List<SeedMarketOffer> offers,
                                 Map<String, String> errors) {
            this.offers = offers == null ? null
                    : Collections.unmodifiableList(new ArrayList<>(offers));
            this.errors = Collections.unmodifiableMap(
                    new LinkedHashMap<>(errors));
        }

        private static DefinitionResult valid(List<SeedMarketOffer> offers) {
            return new DefinitionResult(offers, Collections.emptyMap());
        }

        private static DefinitionResult invalid(Map<String, String> errors) {
            return new DefinitionResult(null, errors);
        }

        private boolean isValid() {
            return offers != null;
        }
    }

    /**
     * Holds the staged and active definitions plus the published snapshot. snapshot and
     * validationErrors are volatile so they can be read without the lock; every other field is
     * read and written only inside synchronized methods.
     */
    static final class CatalogState {
        private volatile Snapshot snapshot = Snapshot.empty(
                CompatibilityState.WAITING_FOR_TAGS,
                Collections.singletonMap("integration",
                        "waiting for the server datapack tags to be published"));
        private volatile Map<String, String> validationErrors =
                Collections.emptyMap();
        /**
         * The definitions behind the current snapshot; replaced only after a successful bind or
         * reload.
         */
        private List<SeedMarketOffer> activeDefinitions =
                Collections.emptyList();
        /**
         * Definitions validated by the latest reload and waiting for a tag publication; null when
         * none are pending.
         */
        private List<SeedMarketOffer> stagedDefinitions;
        private boolean hasActiveDefinitions;
        /**
         * Set when the latest reload failed validation, so that the next bind, which falls back to
         * the active definitions, still reports CATALOG_INVALID with those errors.
         */
        private boolean latestDefinitionsInvalid;
        /**
         * Tag source from the current server datapack registries; a tags event is bound only if it
         * carries this exact instance.
         */
        private Supplier<ITagCollectionSupplier> serverTagSupplier;
        /**
         * Explains the most recent refused tag event for the warning logged by tagsUpdated; an
         * empty string after a successful bind.
         */
        private String lastBindRejection =
                "no tag publication was attempted";

        /**
         * Starts a new reload cycle: pending definitions and old validation errors are discarded.
         * If definitions are already active, the current snapshot is kept, so offers stay listed
         * until the new tags are bound.
         */
        synchronized void attachServerTagSupplier(
                Supplier<ITagCollectionSupplier> supplier) {
            serverTagSupplier = supplier;
            stagedDefinitions = null;
            latestDefinitionsInvalid = false;
            lastBindRejection = "waiting for a server tag publication";
            validationErrors = Collections.emptyMap();
            Map<String, String> waiting = Collections.singletonMap(
                    "integration",
                    "waiting for the server datapack tags to be published");
            if (!hasActiveDefinitions) {
                snapshot = Snapshot.empty(CompatibilityState.WAITING_FOR_TAGS,
                        waiting);
            }
        }

        /**
         * Resets every field to its initial value, including the waiting snapshot.
         */
        synchronized void clearRuntime() {
            serverTagSupplier = null;
            activeDefinitions = Collections.emptyList();
            stagedDefinitions = null;
            hasActiveDefinitions = false;
            latestDefinitionsInvalid = false;
            lastBindRejection = "no tag publication was attempted";
            validationErrors = Collections.emptyMap();
            snapshot = Snapshot.empty(CompatibilityState.WAITING_FOR_TAGS,
                    Collections.singletonMap("integration",
                            "waiting for the server datapack tags to be published"));
        }

        /**
         * An invalid set keeps the current offers and revision but relabels the snapshot as
         * CATALOG_INVALID with the errors, and leaves nothing staged, so the next bind reuses the
         * active definitions. A valid set is staged, and the snapshot is replaced by a waiting one
         * only when nothing is active yet.
         */
        synchronized boolean stageDefinitions(
                Map<ResourceLocation, JsonElement> resources) {
            DefinitionResult definitions =
                    SeedMarketCatalog.compileDefinitions(resources);
            if (!definitions.isValid()) {
                latestDefinitionsInvalid = true;
                stagedDefinitions = null;
                validationErrors = definitions.errors;
                snapshot = snapshot.withCompatibility(
                        CompatibilityState.CATALOG_INVALID,
                        definitions.errors);
                return false;
            }
            latestDefinitionsInvalid = false;
            stagedDefinitions = definitions.offers;
            validationErrors = Collections.emptyMap();
            // Built through putDiagnostic so the message passes the same truncation as every other
            // diagnostic.
            LinkedHashMap<String, String> waiting = new LinkedHashMap<>();
            putDiagnostic(waiting, "integration",
                    "waiting for the server datapack tags to be published");
            if (!hasActiveDefinitions) {
                snapshot = Snapshot.empty(CompatibilityState.WAITING_FOR_TAGS,
                        waiting);
            }
            return true;
        }

        /**
         * Binds only when the published tag source is the same instance that the attached supplier
         * returns right now. Any other instance, a null argument, a missing supplier, or a
         * supplier that throws is refused, and the reason is recorded without changing the
         * snapshot.
         */
        synchronized boolean bindPublishedTags(
                ITagCollectionSupplier publishedTags) {
            if (publishedTags == null) {
                lastBindRejection = "published tag supplier was null";
                return false;
            }
            if (serverTagSupplier == null) {
                lastBindRejection =
                        "no server DataPackRegistries tag source is attached";
                return false;
            }
            ITagCollectionSupplier currentServerTags;
            try {
                currentServerTags = serverTagSupplier.get();
            } catch (RuntimeException exception) {
                lastBindRejection =
                        "current server datapack tag supplier was unavailable";
                return false;
            }
            if (publishedTags != currentServerTags) {
                lastBindRejection =
                        "tag supplier did not match the current server datapack source";
                return false;
            }
            return bindPublishedTags(new RuntimeRegistryAccess(publishedTags));
        }

        /**
         * Prefers staged definitions and falls back to the active ones. Staged definitions are
         * promoted to active only after the bind succeeds, so a refused bind leaves them pending
         * for the next tags event.
         */
        synchronized boolean bindPublishedTags(RegistryAccess registry) {
            List<SeedMarketOffer> definitions = stagedDefinitions;
            if (definitions == null) {
                if (!hasActiveDefinitions) {
                    lastBindRejection =
                            "no structurally valid offer definitions are available";
                    return false;
                }
                definitions = activeDefinitions;
            }
            CompileResult bound = SeedMarketCatalog.bind(definitions, registry);
            if (!bound.isValid()) {
                lastBindRejection = "runtime catalog binding failed";
                return false;
            }
            if (stagedDefinitions != null) {
                activeDefinitions = stagedDefinitions;
                hasActiveDefinitions = true;
                stagedDefinitions = null;
            }
            // A rejected reload left the previous definitions active; the freshly bound snapshot
            // is relabeled CATALOG_INVALID, with validation errors listed before the binding
            // diagnostics.
            if (latestDefinitionsInvalid) {
                Map<String, String> combined = mergeDiagnostics(
                        validationErrors, bound.errors);
                snapshot = bound.snapshot.withCompatibility(
                        CompatibilityState.CATALOG_INVALID, combined);
            } else {
                validationErrors = Collections.emptyMap();
                snapshot = bound.snapshot;
            }
            lastBindRejection = "";
            return true;
        }

        /**
         * Validates and binds in one step against the given registry, without waiting for a tags
         * event. On success it replaces the active definitions and snapshot outright; on invalid
         * definitions it relabels the current snapshot as CATALOG_INVALID but leaves any staged
         * definitions in place.
         */
        synchronized boolean reload(Map<ResourceLocation, JsonElement> resources,
                                    RegistryAccess registry) {
            DefinitionResult definitions =
                    SeedMarketCatalog.compileDefinitions(resources);
            if (!definitions.isValid()) {
                latestDefinitionsInvalid = true;
                validationErrors = definitions.errors;
                snapshot = snapshot.withCompatibility(
                        CompatibilityState.CATALOG_INVALID, definitions.errors);
                return false;
            }
            CompileResult compiled =
                    SeedMarketCatalog.bind(definitions.offers, registry);
            if (!compiled.isValid()) {
                return false;
            }
            activeDefinitions = definitions.offers;
            hasActiveDefinitions = true;
            stagedDefinitions = null;
            latestDefinitionsInvalid = false;
            validationErrors = Collections.emptyMap();
            snapshot = compiled.snapshot;
            return true;
        }

        /**
         * Not synchronized; the volatile field lets readers see the latest complete snapshot
         * without taking the lock.
         */
        Snapshot snapshot() {
            return snapshot;
        }

        Map<String, String> validationErrors() {
            return validationErrors;
        }

        /**
         * Reports 0 until some bind or reload has succeeded, even while valid definitions are
         * staged.
         */
        synchronized int activeDefinitionCount() {
            return hasActiveDefinitions ? activeDefinitions.size() : 0;
        }

        synchronized String lastBindRejection() {
            return lastBindRejection;
        }
    }

    /**
     * Entries from the first map are inserted first. A key repeated in the second map overwrites
     * the value but keeps its original position, and the 128-entry cap applies to the combined
     * map.
     */
    private static Map<String, String> mergeDiagnostics(
            Map<String, String> first, Map<String, String> second) {
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        if (first != null) {
            for (Map.Entry<String, String> entry : first.entrySet()) {
                putDiagnostic(merged, entry.getKey(), entry.getValue());
            }
        }
        if (second != null) {
            for (Map.Entry<String, String> entry : second.entrySet()) {
                putDiagnostic(merged, entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(merged);
    }

    /**
     * A null snapshot marks the result as invalid; errors are copied into a read-only map.
     */
    static final class CompileResult {
        private final Snapshot snapshot;
        private final Map<String, String> errors;

        private CompileResult(Snapshot snapshot,
                              Map<String, String> errors) {
            this.snapshot = snapshot;
            this.errors = Collections.unmodifiableMap(
                    new LinkedHashMap<>(errors));
        }

        static CompileResult valid(Snapshot snapshot,
                                   Map<String, String> errors) {
            return new CompileResult(snapshot, errors);
        }

        static CompileResult invalid(Map<String, String> errors) {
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

    /** Immutable atomically published catalog snapshot. */
    public static final class Snapshot {
        private final boolean integrationAvailable;
        private final CompatibilityState compatibilityState;
        private final Map<String, String> compatibilityDiagnostics;
        private final List<SeedMarketOffer> allOffers;
        private final List<SeedMarketOffer> enabledOffers;
        private final Map<String, SeedMarketOffer> enabledById;
        private final List<ResourceLocation> compatibleSeedItemIds;
        private final String revision;

        /**
         * Derives enabledOffers and enabledById from the offer list in its given order;
         * compileDefinitions has already rejected duplicate ids, so no entry in enabledById is
         * overwritten.
         */
        private Snapshot(boolean integrationAvailable,
                         List<SeedMarketOffer> offers,
                          List<ResourceLocation> compatibleSeedItemIds,
                          CompatibilityState compatibilityState,
                          Map<String, String> compatibilityDiagnostics,
                          String revision) {
            this.integrationAvailable = integrationAvailable;
            this.compatibilityState = compatibilityState;
            this.compatibilityDiagnostics = Collections.unmodifiableMap(
                    new LinkedHashMap<>(compatibilityDiagnostics));
            this.allOffers = Collections.unmodifiableList(
                    new ArrayList<>(offers));
            List<SeedMarketOffer> enabled = new ArrayList<>();
            LinkedHashMap<String, SeedMarketOffer> byId =
                    new LinkedHashMap<>();
            for (SeedMarketOffer offer : offers) {
                if (offer.isEnabled()) {
                    enabled.add(offer);
                    byId.put(offer.getId(), offer);
                }
            }
            this.enabledOffers = Collections.unmodifiableList(enabled);
            this.enabledById = Collections.unmodifiableMap(byId);
            this.compatibleSeedItemIds = Collections.unmodifiableList(
                    new ArrayList<>(compatibleSeedItemIds));
            this.revision = revision;
        }

        /**
         * Holds no offers, and its revision is the hash of an empty list, so every empty snapshot
         * has the same revision whatever its state.
         */
        private static Snapshot empty(CompatibilityState state,
                                      Map<String, String> diagnostics) {
            return new Snapshot(false, Collections.emptyList(),
                    Collections.emptyList(), state, diagnostics,
                    hashOffers(Collections.emptyList()));
        }

        /**
         * integrationAvailable becomes true as soon as one enabled offer is bound. The revision
         * comes from all canonical definitions, including offers that failed to bind.
         */
        private static Snapshot bound(List<SeedMarketOffer> canonicalDefinitions,
                                      List<SeedMarketOffer> offers,
                                      List<ResourceLocation> compatibleSeedItemIds,
                                      CompatibilityState state,
                                      Map<String, String> diagnostics) {
            boolean available = false;
            for (SeedMarketOffer offer : offers) {
                if (offer.isEnabled()) {
                    available = true;
                    break;
                }
            }
            return new Snapshot(available, offers, compatibleSeedItemIds,
                    state, diagnostics,
                    hashOffers(canonicalDefinitions));
        }

        /**
         * Keeps the offers, availability, compatible ids and revision, changing only the state and
         * diagnostics. A CATALOG_INVALID snapshot made this way can therefore still list enabled
         * offers.
         */
        private Snapshot withCompatibility(CompatibilityState state,
                                           Map<String, String> diagnostics) {
            return new Snapshot(integrationAvailable, allOffers,
                    compatibleSeedItemIds, state, diagnostics, revision);
        }

        public boolean isIntegrationAvailable() {
            return integrationAvailable;
        }

        public CompatibilityState getCompatibilityState() {
            return compatibilityState;
        }

        public Map<String, String> getCompatibilityDiagnostics() {
            return compatibilityDiagnostics;
        }

        public List<SeedMarketOffer> getAllOffers() {
            return allOffers;
        }

        public List<SeedMarketOffer> getEnabledOffers() {
            return enabledOffers;
        }

        /**
         * Ids longer than MAX_OFFER_ID_LENGTH can never have been stored, so they return null
         * before the map lookup.
         */
        public SeedMarketOffer findEnabled(String offerId) {
            if (offerId == null
                    || offerId.length() > MAX_OFFER_ID_LENGTH) {
                return null;
            }
            return enabledById.get(offerId);
        }

        public List<ResourceLocation> getCompatibleSeedItemIds() {
            return compatibleSeedItemIds;
        }

        public String getRevision() {
            return revision;
        }
    }

    /**
     * Live implementation: item answers come from the Forge item registry and tag answers from the
     * given tag source, which may be null.
     */
    private static final class RuntimeRegistryAccess
            implements RegistryAccess {
        private final ITagCollectionSupplier tagSupplier;

        private RuntimeRegistryAccess(ITagCollectionSupplier tagSupplier) {
            this.tagSupplier = tagSupplier;
        }

        /**
         * Reports false when ModList is unavailable, either null or throwing
         * IllegalStateException, instead of failing the bind.
         */
        @Override
        public boolean isIntegrationLoaded() {
            try {
                ModList modList = ModList.get();
                return modList != null && modList.isLoaded(INTEGRATION_MOD_ID);
            } catch (IllegalStateException exception) {
                return false;
            }
        }

        /**
         * Treats the field_190931_a item as absent, in addition to unknown ids.
         */
        private Item resolve(ResourceLocation itemId) {
            if (itemId == null) {
                return null;
            }
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item == null || item == Items.field_190931_a) {
                return null;
            }
            // Reject lookups that resolve to an item registered under another id.
            ResourceLocation registeredId = ForgeRegistries.ITEMS.getKey(item);
            return itemId.equals(registeredId) ? item : null;
        }

        @Override
        public boolean hasItem(ResourceLocation itemId) {
            return resolve(itemId) != null;
        }

        @Override
        public Collection<ResourceLocation> seedItemIds() {
            return itemIdsInTag(SEEDS_TAG_ID);
        }

        /**
         * Lists registry keys of the items returned by func_230236_b_ for the tag, skipping
         * members with no key; an unknown tag yields an empty list.
         */
        @Override
        public Collection<ResourceLocation> itemIdsInTag(ResourceLocation tagId) {
            ITag<Item> tag = itemTag(tagId);
            if (tag == null) {
                return Collections.emptyList();
            }
            List<ResourceLocation> result = new ArrayList<>();
            for (Item item : tag.func_230236_b_()) {
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                if (itemId != null) {
                    result.add(itemId);
                }
            }
            return result;
        }

        @Override
        public boolean hasSeedTag() {
            return hasItemTag(SEEDS_TAG_ID);
        }

        @Override
        public boolean hasItemTag(ResourceLocation tagId) {
            return itemTag(tagId) != null;
        }

        /**
         * Returns null when there is no tag source or no item tag collection, so hasItemTag
         * reports false.
         */
        private ITag<Item> itemTag(ResourceLocation tagId) {
            if (tagSupplier == null) {
                return null;
            }
            ITagCollection<Item> itemTags = tagSupplier.func_241836_b();
            return itemTags == null ? null : itemTags.func_199910_a(tagId);
        }

        /**
         * Returns 0 for an unresolved item, which bind reports as an invalid pack size.
         */
        @Override
        public int maxStackSize(ResourceLocation itemId) {
            Item item = resolve(itemId);
            return item == null ? 0 : item.func_77639_j();
        }
    }

    /**
     * Reload listener that gathers every offer file under OFFERS_FOLDER; any file that cannot be
     * read makes the whole candidate set fail validation.
     */
    private static final class Loader extends JsonReloadListener {
        private Loader() {
            super(GSON, OFFERS_FOLDER);
        }

        /**
         * Builds the resource map itself instead of relying on the base class. Each .json file's
         * key keeps its namespace, and its path loses the folder prefix and the extension. For
         * example, seed_market/offers/tomato.json in namespace iceeramen becomes iceeramen:tomato,
         * and seed_market/offers/veg/tomato.json becomes veg/tomato.
         */
        @Override
        protected Map<ResourceLocation, JsonElement> func_212854_a_(
                IResourceManager manager, IProfiler profiler) {
            Map<ResourceLocation, JsonElement> resources = new LinkedHashMap<>();
            int prefixLength = OFFERS_FOLDER.length() + 1;
            for (ResourceLocation source : manager.func_199003_a(
                    OFFERS_FOLDER, name -> name.endsWith(".json"))) {
                String path = source.func_110623_a();
                // prefixLength is 19, the 18-character folder plus its slash; the cut at the end
                // removes the five characters of ".json".
                ResourceLocation preparedId = new ResourceLocation(
                        source.func_110624_b(),
                        path.substring(prefixLength, path.length()
                                - JSON_EXTENSION_LENGTH));
                // Any failure stores the sentinel under the file's key rather than skipping the
                // file, so compileDefinitions sees a non-object and rejects the whole set, keeping
                // the previous catalog.
                try (IResource resource = manager.func_199002_a(source);
                     InputStream input = resource.func_199027_b();
                     Reader reader = new BufferedReader(new InputStreamReader(
                             input, StandardCharsets.UTF_8))) {
                    JsonElement parsed = JSONUtils.func_193839_a(
                            GSON, reader, JsonElement.class);
                    // A null parse result, such as from an empty file, is handled the same way as
                    // a parse error.
                    if (parsed == null) {
                        resources.put(preparedId, parseFailureSentinel());
                        IceeramenMod.LOGGER.warn(
                                "Seed Market offer {} is null or empty; rejecting the complete candidate catalog.",
                                source);
                        continue;
                    }
                    // A non-null return means the key was already present; the earlier entry is
                    // replaced with the sentinel, so the duplicate also fails validation.
                    if (resources.put(preparedId, parsed) != null) {
                        resources.put(preparedId, parseFailureSentinel());
                        IceeramenMod.LOGGER.warn(
                                "Seed Market offer id {} is duplicated; rejecting the complete candidate catalog.",
                                preparedId);
                    }
                } catch (IllegalArgumentException | IOException
                         | JsonParseException exception) {
                    resources.put(preparedId, parseFailureSentinel());
                    IceeramenMod.LOGGER.warn(
                            "Seed Market could not parse offer {} ({}); rejecting the complete candidate catalog.",
                            source, exception.getMessage() == null
                                    ? exception.getClass().getSimpleName()
                                    : exception.getMessage());
                }
            }
            return resources;
        }

        /**
         * Any non-object value would trigger rejection; a new primitive is built on each call.
         */
        private static JsonElement parseFailureSentinel() {
            return new JsonPrimitive("__seed_market_parse_failure__");
        }

        /**
         * Stages the definitions without binding; on rejection it logs the count and each error
         * while the previous snapshot stays in place.
         */
        protected void apply(Map<ResourceLocation, JsonElement> resources,
                             IResourceManager manager,
                             IProfiler profiler) {
            // Staging keeps the previous snapshot until the tag event binds
            // the newly valid definitions.
            boolean staged = STATE.stageDefinitions(resources);
            if (!staged) {
                Map<String, String> errors = STATE.validationErrors();
                IceeramenMod.LOGGER.warn(
                        "Seed Market reload rejected with {} validation error(s); retaining the previous valid catalog.",
                        errors.size());
                for (Map.Entry<String, String> error : errors.entrySet()) {
                    IceeramenMod.LOGGER.warn(
                            "Seed Market content {} rejected: {}",
                            error.getKey(), error.getValue());
                }
                return;
            }
            IceeramenMod.LOGGER.info(
                    "Validated Seed Market offer definitions; waiting for the server datapack tags to be published.");
        }

        /**
         * The reload framework calls this override, which only delegates to apply.
         */
        @Override
        protected void func_212853_a_(Map<ResourceLocation, JsonElement> resources,
                                      IResourceManager manager,
                                      IProfiler profiler) {
            apply(resources, manager, profiler);
        }
    }
}
