/*
 * Loads duty factions, archetype templates and the site registry into an immutable Bundle, from
 * either a resource manager or a folder on disk, and holds the published Bundle in one volatile
 * field. Both loaders read files in sorted order and record each failing file in the caller's
 * errors map instead of stopping. They return bundles with an empty generated list; withGenerated
 * later swaps in generated missions. publish replaces the snapshot and then passes its factions to
 * DutyFactions.
 */
package net.mcreator.iceeramen.systems.villagemissions.duty;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * Loads and publishes duty content: factions, sites and archetype templates.
 *
 * <p>Content is read either through an {@code IResourceManager} or straight
 * from a data root on disk. Publication swaps a single snapshot pointer.
 */
public final class DutyContent {
    /** Resource folder for faction definitions. */
    public static final String FACTIONS = "village_missions/factions";
    /** Resource folder for archetype templates. */
    public static final String TEMPLATES = "village_missions/templates";
    /** The site registry file. */
    public static final ResourceLocation SITES = new ResourceLocation("iceeramen",
            "village_missions/sites.json");

    /** One self-consistent snapshot: factions + sites + archetypes + generated missions. */
    public static final class Bundle {
        /**
         * Built by DutyFactions.build from the successfully parsed factions.
         */
        public final DutyFactions.Registry factions;
        public final DutySites.Registry sites;
        public final List<DutyArchetypes.Archetype> archetypes;
        public final List<DutyGenerator.Generated> generated;

        public Bundle(DutyFactions.Registry factions, DutySites.Registry sites,
                      List<DutyArchetypes.Archetype> archetypes,
                      List<DutyGenerator.Generated> generated) {
            this.factions = factions;
            this.sites = sites;
            // Defensive copies, so later changes to the caller's lists do not reach the snapshot.
            this.archetypes = Collections.unmodifiableList(new ArrayList<>(archetypes));
            this.generated = Collections.unmodifiableList(new ArrayList<>(generated));
        }

        /** Copy with the generated set swapped. */
        public Bundle withGenerated(List<DutyGenerator.Generated> generated) {
            // Reuses the same faction and site registries, and builds new copies of the archetype
            // and generated lists.
            return new Bundle(factions, sites, archetypes, generated);
        }
    }

    /**
     * Starts as an empty bundle, so current() has a value before the first publish. volatile makes
     * a published bundle visible to other threads.
     */
    private static volatile Bundle current = new Bundle(DutyFactions.Registry.EMPTY,
            DutySites.Registry.EMPTY, Collections.<DutyArchetypes.Archetype>emptyList(),
            Collections.<DutyGenerator.Generated>emptyList());

    private DutyContent() {}

    /** Current snapshot. */
    public static Bundle current() {
        return current;
    }

    /** Swaps the snapshot and publishes its factions. */
    public static void publish(Bundle bundle) {
        // The pointer changes first, and the bundle's factions are handed to DutyFactions.publish
        // afterwards.
        current = bundle;
        DutyFactions.publish(bundle.factions);
    }

    /**
     * Loads factions, sites and archetypes from a resource manager. Parse
     * failures are recorded under their source id in {@code errors}; a
     * failing sites file loads as empty.
     */
    public static Bundle load(IResourceManager manager, Map<String, String> errors) {
        List<DutyFactions.Faction> factions = new ArrayList<>();
        // Only resources whose names end in .json are read, in sorted order. A failing file is
        // recorded under its full location string and skipped, and the remaining files still load.
        for (ResourceLocation id : sorted(manager.func_199003_a(FACTIONS, file -> file.endsWith(".json")))) {
            try {
                factions.add(DutyFactions.parse(fileId(id), read(manager, id)));
            } catch (RuntimeException | IOException e) {
                errors.put(id.toString(), message(e));
            }
        }

        List<DutyArchetypes.Archetype> archetypes = new ArrayList<>();
        for (ResourceLocation id : sorted(manager.func_199003_a(TEMPLATES, file -> file.endsWith(".json")))) {
            try {
                archetypes.add(DutyArchetypes.parse(fileId(id), read(manager, id)));
            } catch (RuntimeException | IOException e) {
                errors.put(id.toString(), message(e));
            }
        }

        DutySites.Registry sites = DutySites.Registry.EMPTY;
        try {
            // When this check is false, sites stay EMPTY and no error is recorded.
            if (manager.func_219533_b(SITES)) {
                sites = DutySites.parse(read(manager, SITES));
            }
        } catch (RuntimeException | IOException e) {
            // Parse or read failures of the sites file leave sites EMPTY.
            errors.put(SITES.toString(), message(e));
        }

        return new Bundle(DutyFactions.build(factions, errors), sites, archetypes,
                Collections.<DutyGenerator.Generated>emptyList());
    }

    /** Same loads from a data root on disk. */
    public static Bundle loadFolder(Path dataRoot, Map<String, String> errors) throws IOException {
        List<DutyFactions.Faction> factions = new ArrayList<>();
        // A missing folder yields no files. Only RuntimeException is caught per file, so an
        // IOException while reading any file ends the whole load.
        for (Path file : jsonFiles(dataRoot.resolve(FACTIONS))) {
            try {
                factions.add(DutyFactions.parse(stem(file), parse(file)));
            } catch (RuntimeException e) {
                errors.put(file.toString(), message(e));
            }
        }

        List<DutyArchetypes.Archetype> archetypes = new ArrayList<>();
        for (Path file : jsonFiles(dataRoot.resolve(TEMPLATES))) {
            try {
                archetypes.add(DutyArchetypes.parse(stem(file), parse(file)));
            } catch (RuntimeException e) {
                errors.put(file.toString(), message(e));
            }
        }

        Path sitesFile = dataRoot.resolve("village_missions/sites.json");
        // A sites parse failure here is not caught and goes to the caller. A missing file gives
        // EMPTY.
        DutySites.Registry sites = Files.isRegularFile(sitesFile)
                ? DutySites.parse(parse(sitesFile)) : DutySites.Registry.EMPTY;

        return new Bundle(DutyFactions.build(factions, errors), sites, archetypes,
                Collections.<DutyGenerator.Generated>emptyList());
    }

    private static List<Path> jsonFiles(Path folder) throws IOException {
        // Returns an empty list instead of throwing when the folder does not exist.
        if (!Files.isDirectory(folder)) return Collections.emptyList();
        try (Stream<Path> stream = Files.list(folder)) {
            // Sorted by Path order, so reloads see files in the same sequence.
            return stream.filter(file -> file.toString().endsWith(".json"))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static JsonObject parse(Path file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        // Safe to strip blindly, because jsonFiles only returns names ending in .json.
        return name.substring(0, name.length() - ".json".length());
    }

    /** Deterministic file order so reloads enumerate identically. */
    private static List<ResourceLocation> sorted(Collection<ResourceLocation> locations) {
        List<ResourceLocation> out = new ArrayList<>(locations);
        out.sort((a, b) -> a.toString().compareTo(b.toString()));
        return out;
    }

    private static String fileId(ResourceLocation location) {
        String path = location.func_110623_a();
        // For the path village_missions/templates/raid.json, this gives raid.json and then raid.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    private static JsonObject read(IResourceManager manager, ResourceLocation location)
            throws IOException {
        // try-with-resources closes both the reader and the resource, even when parsing throws.
        try (IResource resource = manager.func_199002_a(location);
             Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
            // A top-level value that is not a JSON object makes getAsJsonObject throw.
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static String message(Exception e) {
        // Errors without a message are recorded by class name, for example NullPointerException.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
