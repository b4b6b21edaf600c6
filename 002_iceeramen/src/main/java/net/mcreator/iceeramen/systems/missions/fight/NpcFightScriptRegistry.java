/*
 * Loads NPC fight scripts from JSON resources under the chronicle/fights folder on each data
 * reload and publishes the accepted ones for lookup by character. The reload listener reads and
 * parses each file on the prepare executor into an ordered map of file id to JSON, with null for a
 * file that could not be read. The apply step then runs load on each entry in that order, collects
 * rejected files with their problems, and replaces the volatile active snapshot in one write. find
 * and resolve read whichever snapshot is active at the time of the call.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcFightScriptRegistry {
    public static final String FOLDER = "chronicle/fights";
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Starts empty, so lookups made before the first reload return null; volatile so a snapshot
     * swapped in by the reload is seen by threads that read it later.
     */
    private static volatile Snapshot active = new Snapshot(Collections.emptyMap(), Collections.emptyList());

    public static final class Snapshot {
        public final Map<String, NpcFightScript> scripts;
        public final List<String> rejected;

        Snapshot(Map<String, NpcFightScript> scripts, List<String> rejected) {
            // Both collections are copied before being wrapped, so later changes to the caller's
            // map or list do not reach a published snapshot.
            this.scripts = Collections.unmodifiableMap(new LinkedHashMap<>(scripts));
            this.rejected = Collections.unmodifiableList(new ArrayList<>(rejected));
        }
    }

    public static Snapshot snapshot() {
        return active;
    }

    /** The fight script shipped for a character, or null when that character has no fight. */
    @Nullable
    public static NpcFightScript find(String character) {
        return character == null ? null : active.scripts.get(character);
    }

    /** The resolved spec for a character's optional fight variant, or null when there is none. */
    @Nullable
    public static NpcFightSpec resolve(String character, @Nullable String variant) {
        NpcFightScript script = find(character);
        return script == null ? null : script.resolve(variant);
    }

    /**
     * Parse, validate and register one fight-script document into {@code into}. Runtime errors
     * are not thrown: a broken file yields its violations instead.
     */
    public static List<String> load(JsonElement element, String fileId, Map<String, NpcFightScript> into) {
        List<String> problems = new ArrayList<>();
        try {
            NpcFightScript script = NpcFightScript.parse(element, fileId);

            List<String> variants = new ArrayList<>();
            // Null stands for the base spec with no variant, so the base spec and every named
            // variant are each validated; a violation in any one rejects the whole script.
            variants.add(null);
            variants.addAll(script.getVariantIds());
            for (String variant : variants) {
                problems.addAll(NpcFightValidator.violations(script.resolve(variant)));
            }

            // The script is registered only when every resolved spec passed validation.
            if (problems.isEmpty()) {
                // On a character clash the earlier file's script is kept in into, and the later
                // one is not registered but returned as a problem.
                NpcFightScript previous = into.putIfAbsent(script.getCharacter(), script);
                if (previous != null) {
                    problems.add(fileId + ": duplicate character " + script.getCharacter());
                }
            }
        } catch (RuntimeException error) {
            // A parse or validation exception becomes a problem entry instead of propagating, so
            // one broken file cannot abort the rest of the reload.
            problems.add(error.getMessage());
        }
        return problems;
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        if (event == null)
            return;
        event.addListener(new Loader());
    }

    private static final class Loader implements IFutureReloadListener {
        @Override
        public CompletableFuture<Void> func_215226_a(IStage stage, IResourceManager manager, IProfiler prepareProfiler,
                IProfiler applyProfiler, Executor prepareExecutor, Executor applyExecutor) {
            // The prepare work runs off-thread, the stage barrier waits until every listener has
            // prepared, and only then does apply run on the apply executor.
            return CompletableFuture.supplyAsync(() -> prepare(manager), prepareExecutor).thenCompose(stage::func_216872_a)
                    .thenAcceptAsync(Loader::apply, applyExecutor);
        }

        private static Map<String, JsonElement> prepare(IResourceManager manager) {
            Map<String, JsonElement> found = new LinkedHashMap<>();
            int suffix = ".json".length();
            // Length of the folder prefix plus its trailing slash, which is stripped from each
            // resource path.
            int folder = FOLDER.length() + 1;
            for (ResourceLocation location : manager.func_199003_a(FOLDER, name -> name.endsWith(".json"))) {
                String path = location.func_110623_a();
                // Skips any path no longer than the prefix plus ".json", which would leave an
                // empty id.
                if (path.length() <= folder + suffix)
                    continue;
                // For example, "chronicle/fights/boss.json" has 26 characters, and substring(17,
                // 21) gives "boss"; a file in a subfolder keeps it, as in "sub/boss".
                String fileId = path.substring(folder, path.length() - suffix);
                try (IResource resource = manager.func_199002_a(location);
                        InputStream input = resource.func_199027_b();
                        Reader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    found.put(fileId, JSONUtils.func_193839_a(GSON, reader, JsonElement.class));
                } catch (Exception error) {
                    // A null entry keeps the unreadable file in the map, so apply reports it as
                    // rejected instead of dropping it without a trace.
                    found.put(fileId, null);
                    IceeramenMod.LOGGER.warn("Fight script {} could not be read: {}", location, error.getMessage());
                }
            }
            return found;
        }

        private static void apply(Map<String, JsonElement> prepared) {
            Map<String, NpcFightScript> scripts = new LinkedHashMap<>();
            List<String> rejected = new ArrayList<>();
            // The map keeps the order in which prepare added the files, and that order decides
            // which file keeps a character when two files name the same one.
            for (Map.Entry<String, JsonElement> entry : prepared.entrySet()) {
                List<String> problems = entry.getValue() == null ? Collections.singletonList(entry.getKey() + ": unreadable JSON")
                        : NpcFightScriptRegistry.load(entry.getValue(), entry.getKey(), scripts);
                if (!problems.isEmpty()) {
                    rejected.add(entry.getKey() + ": " + problems);
                    IceeramenMod.LOGGER.warn("Fight script {} disabled: {}", entry.getKey(), problems);
                }
            }
            // The new snapshot is built in full before this single assignment, so readers see
            // either the old set of scripts or the new one.
            active = new Snapshot(scripts, rejected);
            IceeramenMod.LOGGER.info("Loaded {} fight script(s); {} disabled.", scripts.size(), rejected.size());
        }
    }

    private NpcFightScriptRegistry() {
    }
}
