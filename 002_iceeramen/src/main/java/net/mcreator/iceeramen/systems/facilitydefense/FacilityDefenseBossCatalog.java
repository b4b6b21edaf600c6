/*
 * Keeps the catalog of facility-defense boss contracts that game code looks up by ID, starting
 * from five built-in contracts and replacing them only when a data-pack reload passes every check.
 * During a reload, Loader reads each JSON document on the background executor, keeping it or a
 * failure marker. It then runs parse on every entry on the game executor, collects all errors, and
 * publishes a new Snapshot only if none occurred. The volatile active field is the only shared
 * state; readers hold whichever snapshot was current when they read it.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcProgressionLoadoutValidator;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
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
 * Facility-defense boss catalog loaded from data packs. A reload is validated as a whole and
 * then swapped in as one immutable snapshot; no public mutator exists.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FacilityDefenseBossCatalog
{
    public static final int SCHEMA_VERSION = 1;
    /**
     * These five IDs are the built-in contracts, and every accepted reload must define all of
     * them.
     */
    public static final String HAKU = "haku", MEI = "mei", PAKURA = "pakura", DUST = "dust", SAGE = "sage";
    /**
     * Counted against raw documents before parsing, so 33 files reject the reload even if some
     * would fail anyway.
     */
    public static final int MAX_DEFINITIONS = 32;
    public static final int MAX_DISPLAY_NAME_LENGTH = 64;

    private static final String CATALOG_FOLDER = "facility_defense/bosses";
    private static final int JSON_EXTENSION_LENGTH = ".json".length();
    /**
     * Whitelist of keys a document may carry; any other key fails that document and therefore the
     * whole reload, so a misspelled key cannot be silently ignored.
     */
    private static final Set<String> FIELDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "schema_version", "enabled", "id", "display_name", "template_id", "cost_multiplier")));
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Replaced wholesale by one assignment in Loader.apply; find and enabledDefinitions each read
     * it separately, so callers needing several lookups from one revision should hold the result
     * of snapshot().
     */
    private static volatile Snapshot active = builtInSnapshot();

    private FacilityDefenseBossCatalog() { }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event)
    {
        if (event != null)
        {
            event.addListener(new Loader());
        }
    }

    public static Snapshot snapshot() { return active; }

    @Nullable
    public static Definition find(String bossId) { return active.find(bossId); }

    /**
     * Treats a disabled contract the same as a missing one; a null ID yields a message containing
     * "null" rather than a NullPointerException.
     */
    public static Definition require(String bossId)
    {
        Definition definition = find(bossId);
        if (definition == null || !definition.isEnabled())
        {
            throw new IllegalArgumentException("Unknown or disabled facility-defense boss contract: "
                    + String.valueOf(bossId) + ".");
        }
        return definition;
    }

    public static Collection<Definition> enabledDefinitions() { return active.enabledDefinitions(); }

    /** Built-in defaults, active until a valid data-pack reload replaces them. */
    private static Snapshot builtInSnapshot()
    {
        // Insertion order here (haku, mei, pakura, dust, sage) feeds revision, so reordering these
        // calls changes the built-in revision hash.
        LinkedHashMap<String, Definition> definitions = new LinkedHashMap<String, Definition>();
        addDefault(definitions, HAKU, "Haku, Frostbound Commander", "facility_defense_boss_haku", 1.00D);
        addDefault(definitions, MEI, "Mei, Boiling-Mist Warden", "facility_defense_boss_mei", 1.05D);
        addDefault(definitions, PAKURA, "Pakura, Scorchfront Commander", "facility_defense_boss_pakura", 1.10D);
        addDefault(definitions, DUST, "Mu, Particle Bastion", "facility_defense_boss_dust", 1.25D);
        addDefault(definitions, SAGE, "Fukasaku, Sage Watchkeeper", "facility_defense_boss_sage", 1.15D);
        return new Snapshot(definitions, revision(definitions));
    }

    private static void addDefault(Map<String, Definition> definitions, String id, String display,
            String templateId, double costMultiplier)
    {
        // Built-ins get three fixed phase labels and skip the template checks that parse applies
        // to data-pack documents.
        definitions.put(id, new Definition(id, display, templateId, costMultiplier, true,
                Arrays.asList("Phase I", "Phase II", "Phase III")));
    }

    private static Definition parse(ResourceLocation source, JsonElement element)
    {
        // Failure markers from Loader.prepare are JSON strings, so they stop here and turn into an
        // error for that resource.
        if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("document must be an object");
        JsonObject json = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : json.entrySet())
        {
            if (!FIELDS.contains(field.getKey()))
            {
                throw new IllegalArgumentException("unknown field " + field.getKey());
            }
        }
        // A non-numeric value makes getAsInt throw, which apply catches as a RuntimeException like
        // any other document error.
        int schema = requiredInt(json, "schema_version");
        if (schema != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported schema " + schema);
        String id = FacilityDefenseState.requireBossId(requiredString(json, "id", 48));
        // The key's path has already lost the folder prefix and ".json", but may keep subfolders;
        // only the last segment must equal the ID, e.g. "sub/haku" yields "haku".
        String expectedPath = source.func_110623_a();
        int slash = expectedPath.lastIndexOf('/');
        if (slash >= 0) expectedPath = expectedPath.substring(slash + 1);
        if (!id.equals(expectedPath)) throw new IllegalArgumentException("document ID does not match resource path");
        String display = requiredString(json, "display_name", MAX_DISPLAY_NAME_LENGTH);
        // The display name must not contain the delimiters that revision writes between fields.
        if (!isWireSafeDisplayName(display))
        {
            throw new IllegalArgumentException("display_name contains a reserved delimiter or control character");
        }
        String templateId = requiredString(json, "template_id", 96);
        double costMultiplier = requiredDouble(json, "cost_multiplier");
        // Rejects NaN and infinities as well as values outside [0.25, 8]; e.g. 0.2 fails and 8.0
        // passes.
        if (!Double.isFinite(costMultiplier) || costMultiplier < 0.25D || costMultiplier > 8.0D)
        {
            throw new IllegalArgumentException("cost_multiplier must be within [0.25, 8]");
        }
        // A missing "enabled" key means enabled; a disabled document still counts toward the
        // required built-in IDs in apply.
        boolean enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        // The template must exist, be registered as a facility boss template, be a boss with a
        // boss bar, have at least three combat phases and pass the progression loadout check.
        if (template == null || !ShinobiNpcTemplateRegistry.isFacilityDefenseBossTemplate(templateId)
                || !template.isBoss() || !template.hasBossBar()
                || template.getCombatPhases().size() < 3
                || !NpcProgressionLoadoutValidator.isValid(template))
        {
            throw new IllegalArgumentException("template is not a progression-valid phased facility boss");
        }
        List<String> phases = new ArrayList<String>();
        // Phase labels are copied from the template in its phase order, unlike the fixed labels of
        // the built-ins.
        for (NpcCombatPhase phase : template.getCombatPhases()) phases.add(phase.getDisplayName());
        return new Definition(id, display, templateId, costMultiplier, enabled, phases);
    }

    /**
     * Accepts any JSON primitive, so a number is read as its text; rejects blank values, values
     * with leading or trailing whitespace such as " haku", and values longer than maximumLength.
     */
    private static String requiredString(JsonObject json, String key, int maximumLength)
    {
        if (!json.has(key) || !json.get(key).isJsonPrimitive())
        {
            throw new IllegalArgumentException("missing string " + key);
        }
        String value = json.get(key).getAsString();
        if (value == null || value.trim().isEmpty() || !value.equals(value.trim()) || value.length() > maximumLength)
        {
            throw new IllegalArgumentException("invalid string " + key);
        }
        return value;
    }

    /**
     * Rejects '|' and every ISO control character, including '\n'; those are the separators
     * revision uses, so one name cannot shift the field boundaries of the canonical text.
     */
    static boolean isWireSafeDisplayName(String value)
    {
        if (value == null || value.indexOf('|') >= 0)
        {
            return false;
        }
        for (int index = 0; index < value.length(); index++)
        {
            if (Character.isISOControl(value.charAt(index)))
            {
                return false;
            }
        }
        return true;
    }

    private static int requiredInt(JsonObject json, String key)
    {
        if (!json.has(key)) throw new IllegalArgumentException("missing " + key);
        return json.get(key).getAsInt();
    }

    private static double requiredDouble(JsonObject json, String key)
    {
        if (!json.has(key)) throw new IllegalArgumentException("missing " + key);
        return json.get(key).getAsDouble();
    }

    /**
     * Hashes one '|'-separated line per definition with SHA-256 and returns 64 lowercase hex
     * characters; phase names are not part of the hash, and a multiplier of 1.0 is written as
     * "1.0".
     */
    private static String revision(Map<String, Definition> definitions)
    {
        StringBuilder canonical = new StringBuilder();
        for (Definition value : definitions.values())
        {
            canonical.append(value.id).append('|').append(value.displayName).append('|').append(value.templateId)
                    .append('|').append(value.costMultiplier).append('|').append(value.enabled).append('\n');
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Masking with 0xFF keeps negative bytes from printing as sign-extended values, so
            // each byte gives exactly two hex digits.
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return result.toString();
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    /** Immutable catalog contract. */
    public static final class Definition
    {
        private final String id;
        private final String displayName;
        private final String templateId;
        private final double costMultiplier;
        private final boolean enabled;
        private final List<String> phaseDisplayNames;

        private Definition(String id, String displayName, String templateId, double costMultiplier,
                boolean enabled, List<String> phaseDisplayNames)
        {
            this.id = id;
            this.displayName = displayName;
            this.templateId = templateId;
            this.costMultiplier = costMultiplier;
            this.enabled = enabled;
            // The phase list is copied before wrapping, so later changes to the caller's list do
            // not reach the definition.
            this.phaseDisplayNames = Collections.unmodifiableList(new ArrayList<String>(phaseDisplayNames));
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public String getTemplateId() { return templateId; }
        public double getCostMultiplier() { return costMultiplier; }
        public boolean isEnabled() { return enabled; }
        public List<String> getPhaseDisplayNames() { return phaseDisplayNames; }
    }

    /** An immutable catalog revision. */
    public static final class Snapshot
    {
        private final Map<String, Definition> definitions;
        private final String revision;

        private Snapshot(Map<String, Definition> definitions, String revision)
        {
            // The map is copied with its iteration order kept, which apply relies on to expose
            // contracts sorted by ID.
            this.definitions = Collections.unmodifiableMap(new LinkedHashMap<String, Definition>(definitions));
            this.revision = revision;
        }

        @Nullable
        public Definition find(String id)
        {
            // Lookups trim and lowercase the argument, so " HAKU " finds "haku"; keys are stored
            // exactly as parsed, so only lowercase, untrimmed-safe IDs are reachable this way.
            return id == null ? null : definitions.get(id.trim().toLowerCase(Locale.ROOT));
        }

        public Collection<Definition> enabledDefinitions()
        {
            List<Definition> result = new ArrayList<Definition>();
            // Follows the snapshot's key order and leaves out disabled contracts.
            for (Definition definition : definitions.values()) if (definition.enabled) result.add(definition);
            return Collections.unmodifiableList(result);
        }

        public Map<String, Definition> getDefinitions() { return definitions; }
        public String getRevision() { return revision; }
    }

    private static final class Loader implements IFutureReloadListener
    {
        @Override
        public CompletableFuture<Void> func_215226_a(IFutureReloadListener.IStage stage,
                IResourceManager manager, IProfiler preparationsProfiler, IProfiler reloadProfiler,
                Executor backgroundExecutor, Executor gameExecutor)
        {
            // Reading runs on the background executor; the prepared map passes through the reload
            // stage and apply then runs on the game executor, so active is only replaced there.
            return CompletableFuture.supplyAsync(() -> prepare(manager), backgroundExecutor)
                    .thenCompose(stage::func_216872_a)
                    .thenAcceptAsync(Loader::apply, gameExecutor);
        }

        private static Map<ResourceLocation, JsonElement> prepare(IResourceManager manager)
        {
            Map<ResourceLocation, JsonElement> result = new LinkedHashMap<ResourceLocation, JsonElement>();
            // The +1 covers the slash after the folder name; with
            // "facility_defense/bosses/haku.json" (33 characters) the key becomes substring(24,
            // 28), which is "haku".
            int prefixLength = CATALOG_FOLDER.length() + 1;
            for (ResourceLocation source : manager.func_199003_a(CATALOG_FOLDER, name -> name.endsWith(".json")))
            {
                String path = source.func_110623_a();
                // Skips a bare "facility_defense/bosses/.json", which would leave an empty name.
                if (path.length() <= prefixLength + JSON_EXTENSION_LENGTH) continue;
                ResourceLocation id = new ResourceLocation(source.func_110624_b(),
                        path.substring(prefixLength, path.length() - JSON_EXTENSION_LENGTH));
                try (IResource resource = manager.func_199002_a(source);
                     InputStream input = resource.func_199027_b();
                     Reader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)))
                {
                    JsonElement parsed = JSONUtils.func_193839_a(GSON, reader, JsonElement.class);
                    // A null parse result, or a second document landing on the same key, is stored
                    // as the failure marker so that apply rejects the whole reload.
                    if (parsed == null || result.put(id, parsed) != null) result.put(id, parseFailure());
                }
                catch (IllegalArgumentException | IOException | JsonParseException exception)
                {
                    // Reading continues after a failure so that every document still gets an
                    // entry; the marker alone is enough to make apply reject the reload.
                    result.put(id, parseFailure());
                    IceeramenMod.LOGGER.warn("Facility-defense boss catalog could not parse {}; the candidate reload will be rejected.", source);
                }
            }
            return result;
        }

        /**
         * The marker is a JSON string rather than an object, which parse always rejects.
         */
        private static JsonElement parseFailure() { return new JsonPrimitive("__facility_defense_parse_failure__"); }

        private static void apply(Map<ResourceLocation, JsonElement> resources)
        {
            // An empty reload keeps the current snapshot instead of leaving the catalog without
            // contracts.
            if (resources == null || resources.isEmpty())
            {
                IceeramenMod.LOGGER.warn("Facility-defense boss catalog reload contained no documents; retaining revision {}.", active.getRevision());
                return;
            }
            if (resources.size() > MAX_DEFINITIONS)
            {
                IceeramenMod.LOGGER.warn("Facility-defense boss catalog reload exceeded {} documents; retaining revision {}.", MAX_DEFINITIONS, active.getRevision());
                return;
            }
            LinkedHashMap<String, Definition> candidate = new LinkedHashMap<String, Definition>();
            List<String> errors = new ArrayList<String>();
            // Every document is parsed even after an error, so one log line reports all problems
            // at once.
            for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet())
            {
                try
                {
                    Definition definition = parse(entry.getKey(), entry.getValue());
                    // Two documents from different namespaces or subfolders whose file names give
                    // the same ID collide here and are reported as duplicates.
                    if (candidate.put(definition.id, definition) != null)
                    {
                        throw new IllegalArgumentException("duplicate boss ID");
                    }
                }
                catch (RuntimeException exception)
                {
                    errors.add(entry.getKey() + ": " + exception.getMessage());
                }
            }
            Set<String> required = new LinkedHashSet<String>(Arrays.asList(HAKU, MEI, PAKURA, DUST, SAGE));
            // Only key presence is checked, so a required contract may be present but disabled.
            if (!candidate.keySet().containsAll(required))
            {
                errors.add("catalog must contain built-in contracts " + required);
            }
            if (!errors.isEmpty())
            {
                IceeramenMod.LOGGER.warn("Facility-defense boss catalog reload rejected with {} error(s): {}; retaining revision {}.", errors.size(), errors, active.getRevision());
                return;
            }
            LinkedHashMap<String, Definition> ordered = new LinkedHashMap<String, Definition>();
            List<String> orderedIds = new ArrayList<String>(candidate.keySet());
            // Sorting makes both the iteration order and the revision hash independent of resource
            // listing order; the five defaults become dust, haku, mei, pakura, sage.
            Collections.sort(orderedIds);
            for (String id : orderedIds) ordered.put(id, candidate.get(id));
            // This single volatile write publishes the whole validated catalog at once; readers
            // see either the old snapshot or the new one, never a mix.
            active = new Snapshot(ordered, revision(ordered));
            IceeramenMod.LOGGER.info("Activated facility-defense boss catalog revision {} with {} contracts.", active.getRevision(), candidate.size());
        }
    }
}
