/*
 * Reloads story data from resource packs, checks it, and publishes the result as one immutable
 * snapshot. On each reload, the Loader reads every JSON file on a background thread, then on the
 * game thread it applies text and calls build, which turns each parse or validation failure into a
 * line in rejected instead of throwing. After parsing, build keeps removing one arc at a time
 * while any arc has a duplicate mission id, a dependency on a mission no accepted arc has, or a
 * dependency cycle. Readers get the current snapshot through snapshot() or mission(), which read
 * the volatile field that apply replaces.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes to the Forge event bus for this mod id, which is how the static addReloadListener
 * receives AddReloadListenerEvent.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleRegistry {
    /**
     * Each arc document is keyed by its path under this folder without ".json", so
     * "chronicle/arcs/intro.json" becomes "intro".
     */
    public static final String ARC_FOLDER = "chronicle/arcs";

    /** Per-arc speaker declarations live in this folder as {@code <arc>.json}. */
    public static final String SPEAKER_FOLDER = "chronicle/speakers";
    /**
     * Sites and anchors are parsed together; a file that is absent or unreadable arrives in build
     * as null.
     */
    static final ResourceLocation SITES = new ResourceLocation("iceeramen", "chronicle/sites.json");
    static final ResourceLocation ANCHORS = new ResourceLocation("iceeramen", "chronicle/anchors.json");
    /**
     * Global speaker file; build merges it with the per-arc files from SPEAKER_FOLDER.
     */
    static final ResourceLocation SPEAKERS = new ResourceLocation("iceeramen", "chronicle/speakers.json");

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Volatile so a thread calling snapshot() sees the whole snapshot that apply installs; it
     * starts empty, so lookups before the first reload return null.
     */
    private static volatile Snapshot active = new Snapshot(ChronicleSites.EMPTY, ChronicleSpeakers.EMPTY, Collections.emptyMap(), Collections.emptyList());

    private ChronicleRegistry() {
    }

    /**
     * One reload's accepted data plus the reasons anything was disabled; every collection is an
     * unmodifiable copy.
     */
    public static final class Snapshot {
        public final ChronicleSites sites;
        public final ChronicleSpeakers speakers;
        public final Map<String, ChronicleArc> arcs;
        /**
         * Flat index of every mission across all arcs; build removes duplicate ids first, and
         * otherwise a later arc's mission would replace an earlier one here.
         */
        public final Map<String, ChronicleMission> missions;
        public final List<String> rejected;

        Snapshot(ChronicleSites sites, ChronicleSpeakers speakers, Map<String, ChronicleArc> arcs, List<String> rejected) {
            this.sites = sites;
            this.speakers = speakers;
            // Copying keeps later changes to build's working map out of the snapshot and keeps
            // parse order.
            this.arcs = Collections.unmodifiableMap(new LinkedHashMap<>(arcs));
            Map<String, ChronicleMission> byId = new LinkedHashMap<>();
            for (ChronicleArc arc : arcs.values()) {
                for (ChronicleMission mission : arc.missions) byId.put(mission.id, mission);
            }
            this.missions = Collections.unmodifiableMap(byId);
            this.rejected = Collections.unmodifiableList(new ArrayList<>(rejected));
        }

        /**
         * A null id returns null without touching the map.
         */
        @Nullable public ChronicleMission mission(@Nullable String id) {
            return id == null ? null : missions.get(id);
        }
    }

    public static Snapshot snapshot() {
        return active;
    }

    @Nullable public static ChronicleMission mission(@Nullable String id) {
        return active.mission(id);
    }

    /**
     * Same as the full build, with no per-arc speaker files.
     */
    public static Snapshot build(@Nullable JsonElement sitesJson, @Nullable JsonElement anchorsJson, @Nullable JsonElement speakersJson, Map<String, JsonElement> arcDocuments) {
        return build(sitesJson, anchorsJson, speakersJson, Collections.emptyMap(), arcDocuments);
    }

    /**
     * A sites or speakers file that fails to parse is recorded and replaced by EMPTY, so arcs are
     * still validated against an empty set instead of the whole reload failing.
     */
    public static Snapshot build(@Nullable JsonElement sitesJson, @Nullable JsonElement anchorsJson, @Nullable JsonElement speakersJson, Map<String, JsonElement> speakerFiles, Map<String, JsonElement> arcDocuments) {
        List<String> rejected = new ArrayList<>();
        ChronicleSites sites;
        try {
            sites = ChronicleSites.parse(sitesJson, anchorsJson);
        } catch (RuntimeException invalid) {
            rejected.add("sites: " + invalid.getMessage());
            sites = ChronicleSites.EMPTY;
        }
        ChronicleSpeakers speakers;
        try {
            speakers = ChronicleSpeakers.parse(speakersJson);
        } catch (RuntimeException invalid) {
            rejected.add("speakers: " + invalid.getMessage());
            speakers = ChronicleSpeakers.EMPTY;
        }
        // Per-arc speaker files are added to the cast before any arc is checked, and merge reports
        // its own problems into rejected.
        speakers = ChronicleSpeakers.merge(speakers, speakerFiles, rejected);

        Map<String, ChronicleArc> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> document : arcDocuments.entrySet()) {
            // A null value is a file that read() could not parse.
            if (document.getValue() == null) {
                rejected.add(document.getKey() + ": unreadable JSON");
                continue;
            }
            try {
                ChronicleArc arc = ChronicleArc.parse(document.getValue(), document.getKey());
                // Problems local to one arc (sites, hooks, templates, speakers) are gathered in
                // full and reported as one line for that document.
                List<String> errors = violations(arc, sites, speakers);
                if (!errors.isEmpty()) {
                    rejected.add(document.getKey() + ": " + errors);
                    continue;
                }
                // Arcs are keyed by the id parsed from the document, not the file name; a later
                // document with the same arc id replaces the earlier entry.
                parsed.put(arc.id, arc);
            } catch (RuntimeException invalid) {
                rejected.add(document.getKey() + ": " + invalid.getMessage());
            }
        }

        // Dangling or duplicate mission ids disable just the offending arc. Iterate because
        // removal can orphan a later reference.
        boolean changed = true;
        // Each pass removes at most one arc and starts over. Example: A{m1}, B{m1, m2}, C{m3 after
        // m2}; pass one drops B for duplicating m1, pass two drops C because m2 is now unknown,
        // pass three changes nothing.
        while (changed) {
            changed = false;
            // Rebuilt each pass from the remaining arcs; in a duplicate, the arc seen first keeps
            // the mission.
            Map<String, String> owner = new LinkedHashMap<>();
            outer:
            for (ChronicleArc arc : new ArrayList<>(parsed.values())) {
                for (ChronicleMission mission : arc.missions) {
                    String other = owner.put(mission.id, arc.id);
                    if (other != null) {
                        rejected.add(arc.id + ": mission " + mission.id + " is also in " + other);
                        parsed.remove(arc.id);
                        changed = true;
                        break outer;
                    }
                }
            }
            // The dangling check needs owner to hold every remaining mission, which is only true
            // after a pass with no duplicates.
            if (changed) continue;
            for (ChronicleArc arc : new ArrayList<>(parsed.values())) {
                for (ChronicleMission mission : arc.missions) {
                    for (String after : mission.after) {
                        if (!owner.containsKey(after)) {
                            rejected.add(arc.id + ": " + mission.id + " comes after unknown mission " + after);
                            parsed.remove(arc.id);
                            changed = true;
                            break;
                        }
                    }
                    if (changed) break;
                }
                if (changed) break;
            }
            if (changed) continue;
            // A dependency cycle disables the arc named at the start of the reported message.
            String cycle = findCycle(parsed.values());
            if (cycle != null) {
                // findCycle starts its message with the arc id and a colon, so the text before the
                // first colon names the arc to remove.
                String arcId = cycle.substring(0, cycle.indexOf(':'));
                rejected.add(cycle);
                parsed.remove(arcId);
                changed = true;
            }
        }

        return new Snapshot(sites, speakers, parsed, rejected);
    }

    /**
     * Checks one arc against sites, speakers, hooks and NPC templates and returns every problem
     * found; an empty list means the arc passes.
     */
    static List<String> violations(ChronicleArc arc, ChronicleSites sites, ChronicleSpeakers speakers) {
        List<String> errors = new ArrayList<>();
        for (ChronicleMission mission : arc.missions) {
            for (ChronicleMission.Step step : mission.steps) {
                String where = mission.id + "." + step.id;
                // A null at or to means the step has no site; only a named site that does not
                // resolve is an error.
                if (step.at != null && sites.resolve(step.at) == null) {
                    errors.add(where + ": unknown site " + step.at);
                }
                if (step.to != null && sites.resolve(step.to) == null) {
                    errors.add(where + ": unknown site " + step.to);
                }
                if (step.actor != null && step.actor.template != null) {
                    checkTemplate(step.actor.template, where + ".actor", errors);
                }
                for (String ref : step.route) {
                    if (sites.resolve(ref) == null) errors.add(where + ": unknown route site " + ref);
                }
                // Hook steps must name a registered hook, and the hook's own validate checks the
                // step's params.
                if (step.type == ChronicleMission.StepType.HOOK) {
                    ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
                    if (hook == null) {
                        errors.add(where + ": unknown hook " + step.hook + " (registered: " + ChronicleHooks.ids() + ")");
                    } else {
                        for (String problem : hook.validate(step.params)) {
                            errors.add(where + ".params: " + problem);
                        }
                    }
                }
                if (step.template != null) {
                    checkTemplate(step.template, where + ".template", errors);
                }
                if (step.ambush != null) checkTemplate(step.ambush.template, where + ".ambush", errors);
                // Each speaker must be known to the merged cast; an unknown one is reported once per step.
                for (String speaker : step.speakers) {
                    String missing = where + ": unknown speaker " + speaker + " (add it to " + SPEAKER_FOLDER + "/<arc>.json)";
                    // Listing a speaker twice in one step gives one error, but the same speaker in
                    // two steps gives two, since where differs.
                    if (!speakers.has(speaker) && !errors.contains(missing)) errors.add(missing);
                }
            }
        }
        return errors;
    }

    /** Rejects unknown NPC templates and site-reserved ones that have a story clone to use instead. */
    private static void checkTemplate(String template, String where, List<String> errors) {
        // Returning early skips the clone lookup for a template that does not exist.
        if (ShinobiNpcTemplateRegistry.find(template) == null) {
            errors.add(where + ": unknown NPC template " + template);
            return;
        }
        // A non-null clone id marks the template as site-reserved, which is rejected in favour of
        // the clone.
        String clone = ShinobiNpcTemplateRegistry.storyCloneIdFor(template);
        if (clone != null) {
            errors.add(where + ": " + template + " is site-reserved; use its story clone " + clone);
        }
    }

    /**
     * Runs a depth-first walk over after links from each mission in order and reports the arc of
     * the first start mission whose walk reaches a cycle, or null if none does.
     */
    @Nullable private static String findCycle(Collection<ChronicleArc> arcs) {
        Map<String, ChronicleMission> byId = new LinkedHashMap<>();
        for (ChronicleArc arc : arcs) {
            for (ChronicleMission mission : arc.missions) byId.put(mission.id, mission);
        }
        Set<String> done = new HashSet<>();
        for (ChronicleMission start : byId.values()) {
            // path holds the missions on the current walk and is fresh for each start; done is
            // shared, so missions already proven free of cycles are skipped.
            Set<String> path = new HashSet<>();
            if (cycleFrom(start, byId, path, done)) {
                return start.arc + ": mission " + start.id + " depends on itself";
            }
        }
        return null;
    }

    private static boolean cycleFrom(ChronicleMission mission, Map<String, ChronicleMission> byId, Set<String> path, Set<String> done) {
        if (done.contains(mission.id)) return false;
        // Meeting a mission already on the current path means an after link loops back.
        if (!path.add(mission.id)) return true;
        for (String after : mission.after) {
            ChronicleMission previous = byId.get(after);
            // Ids missing from byId are skipped; build has already removed arcs with unknown
            // dependencies before this is called.
            if (previous != null && cycleFrom(previous, byId, path, done)) return true;
        }
        // Taking the mission off the path on the way back lets two branches that share a
        // dependency, as in m1 after m2 and m3, both after m4, reach m4 without a false cycle.
        path.remove(mission.id);
        done.add(mission.id);
        return false;
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        // Each reload registers a new Loader.
        if (event != null) event.addListener(new Loader());
    }

    private static final class Loader implements IFutureReloadListener {
        @Override
        public CompletableFuture<Void> func_215226_a(IFutureReloadListener.IStage stage, IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
            // The stage call is the reload barrier: preparation finishes on the background
            // executor before apply runs on the game executor.
            return CompletableFuture.supplyAsync(() -> prepare(manager), backgroundExecutor).thenCompose(stage::func_216872_a).thenAcceptAsync(Loader::apply, gameExecutor);
        }

        /**
         * Returns values by position: 0 sites, 1 anchors, 2 speakers, 3 arcs, 4 text, 5 speaker
         * files; apply casts by these same indexes, so the two must change together.
         */
        private static Object[] prepare(IResourceManager manager) {
            Map<String, JsonElement> arcs = new LinkedHashMap<>();
            // The prefix skips the folder and its slash, and 5 is the length of ".json":
            // "chronicle/arcs/intro.json" has prefix 15 and yields "intro".
            int prefix = ARC_FOLDER.length() + 1;
            for (ResourceLocation source : manager.func_199003_a(ARC_FOLDER, name -> name.endsWith(".json"))) {
                String path = source.func_110623_a();
                // Skips names with nothing between the folder and ".json".
                if (path.length() <= prefix + 5) continue;
                // Keys use only the path, so equal paths in two namespaces share one key and the
                // one listed later wins.
                arcs.put(path.substring(prefix, path.length() - 5), read(manager, source));
            }
            Map<String, JsonElement> texts = new LinkedHashMap<>();
            int textPrefix = "chronicle/text".length() + 1;
            for (ResourceLocation source : manager.func_199003_a("chronicle/text", name -> name.endsWith(".json"))) {
                String path = source.func_110623_a();
                if (path.length() <= textPrefix + 5) continue;
                texts.put(path.substring(textPrefix, path.length() - 5), read(manager, source));
            }
            Map<String, JsonElement> speakerFiles = new LinkedHashMap<>();
            int speakerPrefix = SPEAKER_FOLDER.length() + 1;
            for (ResourceLocation source : manager.func_199003_a(SPEAKER_FOLDER, name -> name.endsWith(".json"))) {
                String path = source.func_110623_a();
                if (path.length() <= speakerPrefix + 5) continue;
                speakerFiles.put(path.substring(speakerPrefix, path.length() - 5), read(manager, source));
            }
            return new Object[]{read(manager, SITES), read(manager, ANCHORS), read(manager, SPEAKERS), arcs, texts, speakerFiles};
        }

        @Nullable private static JsonElement read(IResourceManager manager, ResourceLocation source) {
            // A missing file returns null without a log line; a file that fails to read or parse
            // is logged and also returns null.
            if (!manager.func_219533_b(source)) return null;
            try (IResource resource = manager.func_199002_a(source);
                 Reader reader = new BufferedReader(new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8))) {
                return JSONUtils.func_193839_a(GSON, reader, JsonElement.class);
            } catch (Exception unreadable) {
                IceeramenMod.LOGGER.warn("Chronicle data {} could not be read: {}", source, unreadable.getMessage());
                return null;
            }
        }

        /**
         * Runs on the game executor, so replacing the text and the snapshot happens on the game
         * thread.
         */
        private static void apply(Object[] prepared) {
            // Text is applied on its own before the snapshot is built; its problems are only logged.
            for (String problem : ChronicleText.apply((Map<String, JsonElement>) prepared[4])) {
                IceeramenMod.LOGGER.warn("Chronicle text: {}", problem);
            }
            Snapshot snapshot = build(
                    (JsonElement) prepared[0], (JsonElement) prepared[1], (JsonElement) prepared[2],
                    (Map<String, JsonElement>) prepared[5], (Map<String, JsonElement>) prepared[3]);
            // One assignment publishes the new data; callers still holding the old snapshot keep a
            // consistent view of it.
            active = snapshot;
            for (String line : snapshot.rejected) IceeramenMod.LOGGER.warn("Chronicle data disabled: {}", line);
            // sites is printed through its toString.
            IceeramenMod.LOGGER.info("Loaded {} Chronicle arc(s) with {} mission(s) and {}; {} disabled.",
                    snapshot.arcs.size(), snapshot.missions.size(), snapshot.sites, snapshot.rejected.size());
        }
    }
}
