/*
 * Loads village mission definitions from JSON data files on each resource reload and adds
 * generated Duty missions to them. It then validates the combined catalog and only afterwards
 * swaps it into the volatile static fields that every reader uses. The reload builds fresh maps
 * and runs per-definition checks, a board-depth check per village and rank, and an era-coverage
 * check. If any error is found, the previous catalog stays in place and only the error map is
 * published. Readers call get, all, forVillage and catalogHash against whichever snapshot is
 * current. forVillage also re-checks item registry and harvest compatibility at call time. The
 * public catalog hash mixes a SHA-256 of the sorted definition fields with the harvest catalog
 * fingerprint, so it changes when either the content or the compatibility changes.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyContent;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEra;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyFactions;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyGenerator;
import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The annotation lets Forge find the static addReloadListener handler, so a fresh Loader is
 * attached to every resource (re)load.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionContent {
    /**
     * Default Gson settings, handed to the JsonReloadListener base class that parses each mission
     * file.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Replaced as a whole by reference, never mutated in place, so a reader sees either the old or
     * the new catalog and never a half-built one. It starts empty, so before the first accepted
     * reload get returns null and forVillage returns an empty list.
     */
    private static volatile Map<ResourceLocation, VillageMissionDefinition> definitions = Collections.emptyMap();
    /**
     * Holds the errors from the latest reload attempt, whether that attempt was accepted or
     * rejected. It is empty until the first reload runs.
     */
    private static volatile Map<String, String> validationErrors = Collections.emptyMap();
    /**
     * Covers only the definition fields; the public catalogHash() hashes this again together with
     * the harvest fingerprint. It starts as the digest of an empty catalog so that it is never
     * null.
     */
    private static volatile String catalogHash = hashCatalog(Collections.emptyList());

    private VillageMissionContent() {}

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        // Each reload gets a new Loader that keeps no state between reloads; every result lands in
        // the static fields above.
        event.addListener(new Loader());
    }

    public static VillageMissionDefinition get(String id) {
        // Null or blank ids return null before any ResourceLocation is built.
        if (id == null || id.trim().isEmpty()) return null;
        // An id with characters ResourceLocation rejects throws a RuntimeException, which becomes
        // a null lookup here. An id without a namespace, such as "foo", is read as minecraft:foo.
        try { return definitions.get(new ResourceLocation(id)); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * The view belongs to the snapshot that was current when the method was called. A later reload
     * swaps the field but does not change a collection already handed out.
     */
    public static Collection<VillageMissionDefinition> all() { return definitions.values(); }

    public static List<VillageMissionDefinition> forVillage(VillageMissionTypes.VillageId village, boolean includeEvents) {
        List<VillageMissionDefinition> out = new ArrayList<>();
        for (VillageMissionDefinition definition : definitions.values()) {
            // Disabled missions and missions for other villages are dropped first. Live events are
            // then kept only when includeEvents is true.
            if (!definition.enabled || definition.village != village) continue;
            if (!includeEvents && definition.liveEvent) continue;
            // Compatibility is checked at call time, so a mission whose items are not registered
            // in this game instance never reaches the board even though it passed reload
            // validation.
            if (isCurrentlyCompatible(definition)) out.add(definition);
        }
        // Sorts by the rank enum's declaration order and then by id text, so the list order does
        // not depend on file load order.
        out.sort(Comparator.comparing((VillageMissionDefinition definition) -> definition.rank).thenComparing(definition -> definition.id.toString()));
        return out;
    }

    public static Map<String, String> validationErrors() { return validationErrors; }

    public static String catalogHash() {
        // Recomputed on every call, so the value changes when the harvest compatibility
        // fingerprint changes, even without a reload.
        return hashText(catalogHash + "|" + VillageMissionHarvestCatalog.compatibilityFingerprint());
    }

    public static boolean isCurrentlyCompatible(VillageMissionDefinition definition) {
        // A null definition counts as incompatible; a definition with no item requirements counts
        // as compatible.
        if (definition == null) return false;
        for (VillageMissionDefinition.Objective objective : definition.objectives) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                // Any requested item that is absent from the item registry rejects the whole
                // definition.
                if (!ForgeRegistries.ITEMS.containsKey(requirement.itemId)) return false;
                // Items that the harvest catalog maps, or that come from the pamhc2crops
                // namespace, must also pass the harvest catalog's own compatibility test. Other
                // items only need to be registered.
                boolean mappedHarvest = VillageMissionHarvestCatalog.findByHarvest(requirement.itemId) != null;
                if ((mappedHarvest || "pamhc2crops".equals(requirement.itemId.func_110624_b()))
                        && !VillageMissionHarvestCatalog.isCompatibleHarvest(requirement.itemId)) return false;
            }
        }
        return true;
    }

    /** Returns false when any requested item comes from the pamhc2crops namespace. */
    public static boolean isPamIndependent(VillageMissionDefinition definition) {
        // Null counts as not independent, which keeps it out of the procurement count in
        // validateBoardDepth.
        if (definition == null) return false;
        for (VillageMissionDefinition.Objective objective : definition.objectives) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                if ("pamhc2crops".equals(requirement.itemId.func_110624_b())) return false;
            }
        }
        return true;
    }

    /**
     * Package-private so that other code in this package can hash a candidate catalog the same
     * way.
     */
    static String hashCatalog(Collection<VillageMissionDefinition> values) {
        List<VillageMissionDefinition> ordered = new ArrayList<>(values);
        // Sorting by id text makes the digest independent of map iteration order, so the same
        // content always gives the same hash.
        ordered.sort(Comparator.comparing(value -> value.id.toString()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (VillageMissionDefinition definition : ordered) {
                StringBuilder line = new StringBuilder();
                // Each definition becomes one '|'-joined line of the fields that affect offering.
                // Changing any of them, including revision, changes the hash.
                line.append(definition.id).append('|').append(definition.revision).append('|')
                        .append(definition.enabled).append('|').append(definition.liveEvent).append('|')
                        .append(definition.village.name()).append('|').append(definition.rank.name()).append('|')
                        .append(definition.minimumLevel).append('|').append(definition.minimumStanding).append('|')
                        .append(definition.loreSeries).append('|').append(definition.prerequisiteFlag);
                line.append('|').append(definition.offerFamily.name());
                // These collections are appended through their toString output, so their element
                // order feeds into the hash.
                line.append('|').append(definition.eras)
                        .append('|').append(definition.themes)
                        .append('|').append(definition.factions)
                        .append('|').append(definition.sites)
                        .append('|').append(definition.region)
                        .append('|').append(definition.generated);
                // Objectives and their item requirements are appended in declaration order, so
                // reordering them changes the hash even if the content is the same.
                for (VillageMissionDefinition.Objective objective : definition.objectives) {
                    line.append('|').append(objective.id).append(':').append(objective.type.name());
                    for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                        line.append(':').append(requirement.itemId).append('=').append(requirement.amount);
                    }
                }
                // The newline ends each definition's line, so two definitions are always kept
                // apart in the digested text.
                line.append('\n');
                digest.update(line.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder(64);
            // Masking with 0xff turns each byte into 0–255 before formatting, so every byte gives
            // exactly two lowercase digits. For example, byte -1 becomes 255 and then "ff", and 32
            // bytes give 64 characters.
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String hashText(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Null input is hashed as the empty string rather than throwing.
            digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte part : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Audit/admin summary of catalog depth and objective coordinate status. */
    public static String coordinateAuditSummary() {
        // Every counter covers enabled definitions only. baseline and procurement count the
        // ungated, non-event offers of each family.
        int baseline = 0;
        int procurement = 0;
        int confirmed = 0;
        int provisional = 0;
        int missing = 0;
        int unsafe = 0;
        for (VillageMissionDefinition definition : definitions.values()) {
            if (!definition.enabled) continue;
            if (!definition.liveEvent && definition.prerequisiteFlag.isEmpty()) {
                if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.STANDARD) baseline++;
                else if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT) procurement++;
            }
            for (VillageMissionDefinition.Objective objective : definition.objectives) {
                // These seven objective types need a place in the world to be playable.
                boolean requiresLocation = objective.type == VillageMissionTypes.ObjectiveType.REACH
                        || objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                        || objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                        || objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
                        || objective.type == VillageMissionTypes.ObjectiveType.DELIVER
                        || objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                        || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
                // A route, a spawn point or an actor all count as location data.
                boolean hasLocation = !objective.route.isEmpty() || !objective.spawnPoints.isEmpty()
                        || !objective.actors.isEmpty();
                // Objectives that neither need nor have a location are left out. A listed type
                // with no data counts as missing; any objective that has data counts as confirmed
                // or provisional by its coordinate status.
                if (!requiresLocation && !hasLocation) continue;
                if (!hasLocation) missing++;
                else if (objective.coordinateStatus == VillageMissionTypes.CoordinateStatus.CONFIRMED) confirmed++;
                else provisional++;
            }
        }
        // unsafe counts the latest reload's error messages that contain "coordinate", "unsafe" or
        // "unloaded" anywhere, so it reflects a rejected reload even while an older catalog is
        // still live.
        for (String error : validationErrors.values()) {
            if (error.contains("coordinate") || error.contains("unsafe") || error.contains("unloaded")) unsafe++;
        }
        // Produces one line such as "catalog=<hash>, baseline=10, procurement=3, confirmed=...,
        // provisional=..., missing=..., unsafe=0".
        return "catalog=" + catalogHash()
                + ", baseline=" + baseline + ", procurement=" + procurement
                + ", confirmed=" + confirmed + ", provisional=" + provisional
                + ", missing=" + missing + ", unsafe=" + unsafe;
    }

    static void validateNpcRequirements(
            VillageMissionDefinition definition,
            VillageMissionDefinition.Objective objective,
            List<VillageMissionSpawnRoster.Requirement> requirements) {
        // Null arguments and disabled definitions are skipped without checking.
        if (definition == null || objective == null || !definition.enabled) return;
        // A null roster is treated as an error and not as "no NPCs needed". An empty list passes.
        if (requirements == null) {
            throw new IllegalArgumentException("Mission " + definition.id + " objective "
                    + objective.id + " has no materialization roster.");
        }
        // Stops at the first failing requirement with an IllegalArgumentException.
        // validateDefinitions turns that message into the definition's error text.
        for (VillageMissionSpawnRoster.Requirement requirement : requirements) {
            if (requirement == null) {
                throw new IllegalArgumentException("Mission " + definition.id + " objective "
                        + objective.id + " has a null materialization requirement.");
            }
            // Props are not NPCs, so they need no template.
            if (requirement.kind == VillageMissionSpawnRoster.Kind.OBJECTIVE_PROP) continue;
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(requirement.templateId);
            if (template == null) {
                throw new IllegalArgumentException("Mission " + definition.id + " objective "
                        + objective.id + " requirement " + requirement.key + " (" + requirement.kind
                        + ") references unknown NPC template " + requirement.templateId + ".");
            }
            // A template that exists but is not active for spawning is still rejected, so a
            // mission cannot point at an NPC it could never spawn.
            if (!template.isActiveForSpawning()) {
                throw new IllegalArgumentException("Mission " + definition.id + " objective "
                        + objective.id + " requirement " + requirement.key + " (" + requirement.kind
                        + ") references NPC template " + requirement.templateId
                        + " disabled for mission spawning.");
            }
        }
    }

    /** Validates every Era bucket for each standard village/rank catalog slice. */
    static boolean validateEraCoverage(
            Map<ResourceLocation, VillageMissionDefinition> catalog,
            Map<String, String> errors) {
        // Forwards to the loader's check so that package code can apply the same era rule to any
        // catalog map. Like the original, it adds entries to errors as a side effect.
        return Loader.validateEraCoverage(catalog, errors);
    }

    /**
     * JsonReloadListener hands apply every JSON resource under the village_missions/missions data
     * folder, keyed by resource location.
     */
    private static final class Loader extends JsonReloadListener {
        private Loader() { super(GSON, "village_missions/missions"); }
        @Override
        protected void apply(Map<ResourceLocation, JsonElement> resources, IResourceManager manager, IProfiler profiler) {
            // Insertion-ordered maps keep definitions and errors in file order, which also sets
            // the order of the warning logs.
            Map<ResourceLocation, VillageMissionDefinition> next = new LinkedHashMap<>();
            Map<String, String> errors = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
                try {
                    // A root that is not a JSON object throws here and becomes a single error for
                    // the whole file.
                    JsonObject root = entry.getValue().getAsJsonObject();
                    // A file may hold either a "missions" array or a single mission object. Array
                    // entries are parsed one by one, so one bad entry does not hide the others.
                    if (root.has("missions")) {
                        JsonArray array = root.getAsJsonArray("missions");
                        for (int index = 0; index < array.size(); index++) {
                            parseOne(entry.getKey(), index, array.get(index).getAsJsonObject(), next, errors);
                        }
                    } else parseOne(entry.getKey(), -1, root, next, errors);
                } catch (RuntimeException exception) {
                    // A broken file adds one error and does not stop the loop, but any error later
                    // rejects the whole reload.
                    errors.put(entry.getKey().toString(), concise(exception));
                }
            }
            // Duty content is read through the same resource manager, and its problems go into the
            // same error map.
            DutyContent.Bundle duty = DutyContent.load(manager, errors);
            List<DutyGenerator.Generated> generated = Collections.emptyList();
            // Factions stay staged only while generation and validation run; the finally block
            // clears them on success, on early return and on exceptions.
            DutyFactions.stage(duty.factions);
            try {
                generated = addGenerated(next, duty, errors);
                validateDefinitions(next, errors);
                boolean baselineValid = validateBoardDepth(next, errors);
                boolean erasValid = validateEraCoverage(next, errors);
                // One error anywhere, even a parse error in a single file, rejects the entire
                // reload. The error map is published so admins can see why, but definitions is
                // left untouched.
                if (!baselineValid || !erasValid || !errors.isEmpty()) {
                    validationErrors = Collections.unmodifiableMap(errors);
                    IceeramenMod.LOGGER.warn("Village mission reload rejected with {} validation error(s); {}.",
                            errors.size(), definitions.isEmpty()
                            ? "no catalog will be activated" : "retaining the previous valid catalog");
                    for (Map.Entry<String, String> error : errors.entrySet()) {
                        IceeramenMod.LOGGER.warn("Village mission content {} rejected: {}",
                                error.getKey(), error.getValue());
                    }
                    // Returning inside the try still runs the finally block, and
                    // DutyContent.publish is not called for the rejected content.
                    return;
                }
            } finally {
                DutyFactions.stage(null);
            }
            // This point is reached only with an empty error map, so the published
            // validationErrors below is empty.
            DutyContent.publish(duty.withGenerated(generated));
            definitions = Collections.unmodifiableMap(next);
            // Hashes next and not definitions because the field now refers to the same content.
            catalogHash = hashCatalog(next.values());
            validationErrors = Collections.unmodifiableMap(errors);
            IceeramenMod.LOGGER.info("Loaded {} village mission definitions ({} generated Duties) with catalog hash {}.",
                    next.size(), generated.size(), catalogHash());
        }

        private static List<DutyGenerator.Generated> addGenerated(Map<ResourceLocation,
                VillageMissionDefinition> next, DutyContent.Bundle duty, Map<String, String> errors) {
            // Titles of the file missions are passed to the generator; this set is separate from
            // the duplicate-title check in validateDefinitions.
            Set<String> titles = new HashSet<>();
            for (VillageMissionDefinition definition : next.values()) {
                titles.add(definition.title);
                // The generated flag is reserved for generated Duties, so a file that sets it is
                // reported. putIfAbsent keeps any earlier message for that id.
                if (definition.generated) {
                    errors.putIfAbsent(definition.id.toString(), "mission files cannot set generated");
                }
            }
            List<DutyGenerator.Generated> generated = DutyGenerator.generate(
                    duty.archetypes, duty.sites, duty.factions, titles, errors);
            for (DutyGenerator.Generated generatedDuty : generated) {
                // On an id clash the file mission stays in the catalog and the generated Duty is
                // dropped with an error, which rejects the reload.
                if (next.putIfAbsent(generatedDuty.definition.id, generatedDuty.definition) != null) {
                    errors.putIfAbsent(generatedDuty.definition.id.toString(),
                            "generated Duty id collides with a mission file");
                }
            }
            return generated;
        }

        static boolean validateEraCoverage(Map<ResourceLocation, VillageMissionDefinition> next,
                Map<String, String> errors) {
            // Every village × rank × era slice is checked, including generated STANDARD missions.
            // Each slice with fewer than three matching offers adds its own error.
            boolean valid = true;
            for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values()) {
                for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
                    for (DutyEra era : DutyEra.values()) {
                        int offers = 0;
                        for (VillageMissionDefinition definition : next.values()) {
                            // A definition counts only if it is enabled, not a live event,
                            // ungated, STANDARD, matches the slice, and reports itself as
                            // belonging to the era.
                            if (definition.enabled && !definition.liveEvent
                                    && definition.village == village && definition.rank == rank
                                    && definition.prerequisiteFlag.isEmpty()
                                    && definition.offerFamily
                                            == VillageMissionTypes.MissionOfferFamily.STANDARD
                                    && definition.inEra(era)) offers++;
                        }
                        // For example, two matching offers give "needs at least 3 STANDARD offers
                        // in era X; found 2" under a key such as catalog:<village>:<rank>:era:X.
                        // The village and rank are lower-cased but the era name is not.
                        if (offers < 3) {
                            errors.put("catalog:" + village.name().toLowerCase(Locale.ROOT)
                                            + ':' + rank.name().toLowerCase(Locale.ROOT)
                                            + ":era:" + era.name(),
                                    "needs at least 3 STANDARD offers in era " + era.name()
                                            + "; found " + offers);
                            valid = false;
                        }
                    }
                }
            }
            return valid;
        }

        private static boolean validateBoardDepth(Map<ResourceLocation,
                VillageMissionDefinition> next, Map<String, String> errors) {
            // Unlike era coverage, this check counts only hand-written STANDARD missions. It needs
            // exactly ten per village and rank, so both nine and eleven fail.
            boolean valid = true;
            for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values()) {
                for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
                    int standard = 0;
                    int pamIndependentProcurement = 0;
                    for (VillageMissionDefinition definition : next.values()) {
                        // Uses the same eligibility as era coverage: enabled, not an event,
                        // matching village and rank, and no prerequisite flag.
                        if (!definition.enabled || definition.liveEvent
                                || definition.village != village || definition.rank != rank
                                || !definition.prerequisiteFlag.isEmpty()) continue;
                        // Because of the else-if, a generated STANDARD mission counts toward
                        // neither total.
                        if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.STANDARD
                                && !definition.generated) {
                            standard++;
                        } else if (definition.offerFamily
                                == VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                                && VillageMissionContent.isPamIndependent(definition)
                                && hasResolvedExactItems(definition)) {
                            pamIndependentProcurement++;
                        }
                    }
                    String key = "catalog:" + village.name().toLowerCase(Locale.ROOT)
                            + ':' + rank.name().toLowerCase(Locale.ROOT);
                    if (standard != 10) {
                        errors.put(key + ":standard",
                                "requires exactly 10 enabled ungated ordinary STANDARD missions; found "
                                        + standard);
                        valid = false;
                    }
                    // A shortfall in either count adds its own keyed error, so one slice can
                    // report two problems.
                    if (pamIndependentProcurement < 3) {
                        errors.put(key + ":procurement",
                                "requires at least 3 compatible Pam-independent PROCUREMENT missions; found "
                                        + pamIndependentProcurement);
                        valid = false;
                    }
                }
            }
            return valid;
        }

        private static void validateDefinitions(Map<ResourceLocation, VillageMissionDefinition> next,
                Map<String, String> errors) {
            // Titles are compared lower-cased, so "Patrol" and "patrol" collide. The definition
            // that comes later in iteration order is the one reported.
            Set<String> titles = new HashSet<>();
            for (VillageMissionDefinition definition : next.values()) {
                String key = definition.id.toString();
                // Errors use putIfAbsent per id, so only the first problem found for a definition
                // is shown and later ones appear once it is fixed.
                if (!titles.add(definition.title.toLowerCase(Locale.ROOT))) {
                    errors.putIfAbsent(key, "duplicate in-game title '" + definition.title + "'");
                }
                try {
                    // Generated Duties are validated too, since addGenerated has already merged
                    // them into next.
                    VillageMissionEncounterProfile.validate(definition);
                } catch (RuntimeException exception) {
                    errors.putIfAbsent(key, concise(exception));
                }
                if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT) {
                    for (VillageMissionDefinition.Objective objective : definition.objectives) {
                        for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                            String namespace = requirement.itemId.func_110624_b();
                            // Only minecraft and iceeramen items must resolve at reload time.
                            // Items from other namespaces may be absent and are filtered later by
                            // isCurrentlyCompatible.
                            if (("minecraft".equals(namespace) || "iceeramen".equals(namespace))
                                    && !ForgeRegistries.ITEMS.containsKey(requirement.itemId)) {
                                errors.putIfAbsent(key, "requires unresolved built-in item "
                                        + requirement.itemId);
                            }
                        }
                    }
                }
                for (VillageMissionDefinition.Objective objective : definition.objectives) {
                    try {
                        // Failures while building the roster and failures in the template checks
                        // are both caught here and recorded as the definition's error.
                        List<VillageMissionSpawnRoster.Requirement> requirements =
                                VillageMissionSpawnRoster.potentialRequirements(definition, objective);
                        VillageMissionContent.validateNpcRequirements(
                                definition, objective, requirements);
                    } catch (RuntimeException exception) {
                        errors.putIfAbsent(key, concise(exception));
                    }
                    // Only the three types in requiresTemplate need the objective's own template
                    // to exist.
                    if (requiresTemplate(objective.type)
                            && ShinobiNpcTemplateRegistry.find(objective.templateId) == null) {
                        errors.putIfAbsent(key, "objective " + objective.id
                                + " references unknown NPC template " + objective.templateId);
                    }
                    // Actor keys must be unique within an objective; the same key may appear in
                    // different objectives.
                    Set<String> actorKeys = new HashSet<>();
                    for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
                        if (!actorKeys.add(actor.key)) {
                            errors.putIfAbsent(key, "objective " + objective.id
                                    + " repeats actor key " + actor.key);
                        }
                        if (ShinobiNpcTemplateRegistry.find(actor.templateId) == null) {
                            errors.putIfAbsent(key, "objective " + objective.id
                                    + " references unknown NPC template " + actor.templateId);
                        }
                        for (VillageMissionDefinition.Point point : actor.spawnPoints) {
                            validateRuntimeDimension(definition, objective, point,
                                    "actor " + actor.key, errors);
                        }
                    }
                    // Route points and objective spawn points go through the same runtime
                    // coordinate check as actor spawn points.
                    for (VillageMissionDefinition.Point point : objective.route) {
                        validateRuntimeDimension(definition, objective, point, "route", errors);
                    }
                    for (VillageMissionDefinition.Point point : objective.spawnPoints) {
                        validateRuntimeDimension(definition, objective, point, "spawn point", errors);
                    }
                }
            }
        }

        private static boolean requiresTemplate(VillageMissionTypes.ObjectiveType type) {
            // Other objective types may leave templateId unresolved without an error.
            return type == VillageMissionTypes.ObjectiveType.ELIMINATE
                    || type == VillageMissionTypes.ObjectiveType.DEFEND
                    || type == VillageMissionTypes.ObjectiveType.ESCORT;
        }

        private static boolean hasResolvedExactItems(VillageMissionDefinition definition) {
            // A definition with no requirements passes; one unregistered item fails it.
            for (VillageMissionDefinition.Objective objective : definition.objectives) {
                for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                    if (!ForgeRegistries.ITEMS.containsKey(requirement.itemId)) return false;
                }
            }
            return true;
        }

        private static void validateRuntimeDimension(VillageMissionDefinition definition,
                VillageMissionDefinition.Objective objective, VillageMissionDefinition.Point point,
                String source, Map<String, String> errors) {
            // Points the spawn roster accepts add nothing; everything else, including null, is
            // reported.
            if (VillageMissionSpawnRoster.isSupportedRuntimePoint(point)) return;
            // A null point prints as "<null>", so the message still names which route, spawn point
            // or actor it came from.
            String coordinate = point == null ? "<null>"
                    : point.dimension + " (" + point.x + ", " + point.y + ", " + point.z + ")";
            errors.putIfAbsent(definition.id.toString(), "objective " + objective.id + " "
                    + source + " uses unsupported runtime coordinate " + coordinate
                    + "; village mission points must be finite, inside the overworld build height "
                    + "and hard horizontal border");
        }

        private static void parseOne(ResourceLocation file, int index, JsonObject json,
                Map<ResourceLocation, VillageMissionDefinition> next, Map<String, String> errors) {
            // The error key is the file id, with "#index" added for array entries so that each
            // entry's error is kept apart.
            String source = index < 0 ? file.toString() : file + "#" + index;
            try {
                // For array entries the fallback id is the file id with "_" and the index
                // appended; for example, entry 2 of iceeramen:board becomes iceeramen:board_2. A
                // single-mission file uses the file id.
                ResourceLocation fallback = index < 0 ? file
                        : new ResourceLocation(file.func_110624_b(), file.func_110623_a() + "_" + index);
                VillageMissionDefinition definition = VillageMissionDefinition.parse(fallback, json);
                // On a duplicate id the first definition stays in the map and the later one
                // becomes an error under its own source key.
                VillageMissionDefinition previous = next.putIfAbsent(definition.id, definition);
                if (previous != null) {
                    throw new IllegalArgumentException("duplicate id " + definition.id);
                }
            } catch (RuntimeException exception) {
                errors.put(source, concise(exception));
            }
        }

        private static String concise(RuntimeException exception) {
            String message = exception.getMessage();
            // Exceptions with a null or blank message are reported by simple class name, such as
            // "NullPointerException", so no error entry is ever empty.
            return message == null || message.trim().isEmpty()
                    ? exception.getClass().getSimpleName() : message;
        }
    }
}
