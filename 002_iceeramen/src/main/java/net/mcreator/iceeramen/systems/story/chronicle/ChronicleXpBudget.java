package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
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

/**
 * Where the levels a completed story mission pays come from — one data-pack file for the whole rhythm.
 *
 * <p>A mission's levels are looked up by mission id, then by arc, then by kind and act, then by kind and
 * {@link #ANY_ACT}; a non-TEST mission with none of these pays nothing. TEST arcs, and every mission while the
 * budget is the {@link #FALLBACK}, keep the {@code xp_levels} written in their arc files.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleXpBudget {

    public static final ResourceLocation FILE = new ResourceLocation("iceeramen", "chronicle/xp_budget.json");

    /**
     * parse rejects any other schema, which disables the whole budget.
     */
    public static final int SCHEMA = 1;

    /** Upper bound on any one budgeted value, in levels. */
    public static final double MAX_SHARE = 5.0;

    /** The act key that applies to every act of a kind. */
    public static final String ANY_ACT = "*";

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Used when the budget is absent or invalid: the arc files' own values win.
     */
    static final ChronicleXpBudget FALLBACK = new ChronicleXpBudget(new EnumMap<>(ChronicleArc.Kind.class), Collections.emptyMap(), Collections.emptyMap(), true);

    /**
     * Written only from the game-thread step of a reload. It is volatile so lookups on other
     * threads see the new budget.
     */
    private static volatile ChronicleXpBudget active = FALLBACK;

    /** Kind to act (or {@link #ANY_ACT}) to levels. */
    private final Map<ChronicleArc.Kind, Map<String, Double>> kinds;
    private final Map<String, Double> arcs;
    private final Map<String, Double> missions;
    private final boolean fallback;

    private ChronicleXpBudget(Map<ChronicleArc.Kind, Map<String, Double>> kinds, Map<String, Double> arcs, Map<String, Double> missions, boolean fallback) {
        this.kinds = kinds;
        this.arcs = arcs;
        this.missions = missions;
        this.fallback = fallback;
    }

    /** The budget in force: {@link #FALLBACK} until the first reload, and when the file is missing or invalid. */
    public static ChronicleXpBudget active() {
        return active;
    }

    /** {@link #levels} on the active budget. */
    public static double levelsFor(ChronicleMission mission) {
        return active.levels(mission);
    }

    /** Whether the arc files' own values are paying. */
    public boolean isFallback() {
        return fallback;
    }

    /**
     * The levels {@code mission} pays: the budgeted value, or the arc file's own {@code xp_levels} where the budget
     * does not apply; 0 for no mission.
     */
    public double levels(ChronicleMission mission) {
        if (mission == null)
            return 0.0;
        Double resolved = resolve(mission);
        // resolve returns null only for TEST missions or the fallback budget. Every other mission
        // gets a number, 0.0 when nothing matches.
        return resolved != null ? resolved : mission.rewards.xpLevels;
    }

    /** A short description of what decided {@code mission}'s number. */
    public String source(ChronicleMission mission) {
        // Mirrors resolve's order of precedence. Both must change together or the reported source
        // will not match the paid value.
        if (mission.kind == ChronicleArc.Kind.TEST || fallback)
            return "arc file";
        if (missions.containsKey(mission.id))
            return "mission " + mission.id;
        if (arcs.containsKey(mission.arc))
            return "arc " + mission.arc;
        Map<String, Double> acts = kinds.get(mission.kind);
        if (acts != null) {
            if (mission.act != null && acts.containsKey(mission.act))
                return mission.kind.name() + "/" + mission.act;
            if (acts.containsKey(ANY_ACT))
                return mission.kind.name() + "/" + ANY_ACT;
        }
        return "none (0)";
    }

    private @Nullable Double resolve(ChronicleMission mission) {
        if (mission.kind == ChronicleArc.Kind.TEST || fallback)
            return null;
        Double value = missions.get(mission.id);
        if (value != null)
            return value;
        value = arcs.get(mission.arc);
        if (value != null)
            return value;
        Map<String, Double> acts = kinds.get(mission.kind);
        if (acts != null) {
            // The specific act first, then the catch-all.
            if (mission.act != null)
                value = acts.get(mission.act);
            if (value == null)
                value = acts.get(ANY_ACT);
        }
        // Nothing budgeted for this mission: it pays nothing.
        return value != null ? value : (Double) 0.0;
    }

    public Map<ChronicleArc.Kind, Map<String, Double>> kinds() {
        // Read-only views of the live maps. The per-kind maps inside are already unmodifiable.
        return Collections.unmodifiableMap(kinds);
    }

    public Map<String, Double> arcs() {
        return Collections.unmodifiableMap(arcs);
    }

    public Map<String, Double> missions() {
        return Collections.unmodifiableMap(missions);
    }

    /**
     * No element, meaning no file or an unreadable one, gives the fallback. Structural errors
     * throw, and Loader.apply turns them into the fallback too.
     */
    public static ChronicleXpBudget parse(@Nullable JsonElement element) {
        if (element == null)
            return FALLBACK;
        String where = "xp_budget";
        JsonObject root = ChronicleJson.object(element, where);
        ChronicleJson.onlyKeys(root, ChronicleJson.keys("schema", "notes", "kinds", "arcs", "missions"), where);
        int schema = ChronicleJson.integer(root, "schema", 0, 0, 99, where);
        // A missing or different schema rejects the file outright.
        if (schema != SCHEMA)
            throw new ChronicleJson.DataException(where + ".schema", "must be " + SCHEMA);
        // Notes are only checked for shape and are not kept.
        if (ChronicleJson.has(root, "notes"))
            ChronicleJson.strings(root, "notes", where);
        Map<ChronicleArc.Kind, Map<String, Double>> kinds = new EnumMap<>(ChronicleArc.Kind.class);
        if (ChronicleJson.has(root, "kinds")) {
            JsonObject kindsBlock = ChronicleJson.object(root.get("kinds"), where + ".kinds");
            for (Map.Entry<String, JsonElement> entry : kindsBlock.entrySet()) {
                String at = where + ".kinds." + entry.getKey();
                ChronicleArc.Kind kind = ChronicleJson.enumOf(entry.getKey(), ChronicleArc.Kind.class, at);
                // TEST arcs are never budgeted; they keep their own rewards.
                if (kind == ChronicleArc.Kind.TEST)
                    throw new ChronicleJson.DataException(at, "TEST arcs keep their own rewards.xp_levels");
                JsonObject block = ChronicleJson.object(entry.getValue(), at);
                Map<String, Double> act = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> cell : block.entrySet()) {
                    String chapter = cell.getKey();
                    // matches() needs the whole key to match, so "VI" or "IIV" is rejected.
                    if (!ANY_ACT.equals(chapter) && !chapter.matches("P|I|II|III|IV|V|L"))
                        throw new ChronicleJson.DataException(at + "." + chapter, "act must be P, I, II, III, IV, V, L or *");
                    act.put(chapter, share(block, chapter, at));
                }
                kinds.put(kind, Collections.unmodifiableMap(act));
            }
        }
        // A valid file is never fallback, even with every block empty. In that case every non-TEST
        // mission pays 0.
        return new ChronicleXpBudget(kinds, ids(root, "arcs", where), ids(root, "missions", where), false);
    }

    private static Map<String, Double> ids(JsonObject root, String key, String where) {
        Map<String, Double> out = new LinkedHashMap<>();
        if (!ChronicleJson.has(root, key))
            return out;
        JsonObject block = ChronicleJson.object(root.get(key), where + "." + key);
        for (Map.Entry<String, JsonElement> entry : block.entrySet()) {
            String id = entry.getKey();
            // The whole id must match. Something like "a:b" or a name with spaces rejects the
            // file.
            if (!id.matches("[A-Za-z0-9_.\\-]+"))
                throw new ChronicleJson.DataException(where + "." + key + "." + id,
                        "ids use letters, digits, '_', '.' or '-'");
            out.put(id, share(block, id, where + "." + key));
        }
        return out;
    }

    /**
     * Every budgeted value must lie between 0 and MAX_SHARE levels.
     */
    private static double share(JsonObject block, String name, String where) {
        return ChronicleJson.number(block, name, 0.0, 0.0, MAX_SHARE, where);
    }

    @Override
    public String toString() {
        return fallback ? "xp budget: arc-file fallback"
                : String.format(Locale.ROOT, "xp budget: %d kind(s), %d arc and %d mission override(s)",
                kinds.size(), arcs.size(), missions.size());
    }

    /**
     * Registers the budget loader on the server resource reload.
     */
    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        if (event != null)
            event.addListener(new Loader());
    }

    /**
     * Reads the budget file off-thread and swaps it into {@link #active} on the game thread.
     * A broken file leaves the arc files paying their own numbers.
     */
    private static final class Loader implements IFutureReloadListener {

        @Override
        public CompletableFuture<Void> func_215226_a(IFutureReloadListener.IStage stage, IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
            // Reading runs on the background executor and waits at the reload barrier. Only then
            // is the budget swapped on the game thread, so active never changes mid-preparation.
            return CompletableFuture.supplyAsync(() -> read(manager), backgroundExecutor).thenCompose(stage::func_216872_a).thenAcceptAsync(Loader::apply, gameExecutor);
        }

        private static @Nullable JsonElement read(IResourceManager manager) {
            if (!manager.func_219533_b(FILE))
                return null; // no budget file: the arc files pay their own levels
            try (IResource resource = manager.func_199002_a(FILE);
                    InputStream in = resource.func_199027_b();
                    Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Malformed JSON throws here and is logged. The null result then makes parse
                // return the fallback.
                return JSONUtils.func_193839_a(GSON, reader, JsonElement.class);
            } catch (Exception unreadable) {
                IceeramenMod.LOGGER.warn("Chronicle XP budget {} could not be read: {}", FILE, unreadable.getMessage());
                return null;
            }
        }

        private static void apply(@Nullable JsonElement json) {
            ChronicleXpBudget budget;
            try {
                budget = parse(json);
            } catch (RuntimeException invalid) {
                IceeramenMod.LOGGER.warn("Chronicle XP budget disabled ({}); story missions pay their arc files' xp_levels.", invalid.getMessage());
                budget = FALLBACK;
            }
            active = budget;
            IceeramenMod.LOGGER.info("Loaded the Chronicle {}.", budget);
        }
    }
}
