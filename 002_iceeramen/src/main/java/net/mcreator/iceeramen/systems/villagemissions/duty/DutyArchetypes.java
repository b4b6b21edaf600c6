/*
 * Validates one duty template JSON object and builds an Archetype from it. parse checks fields in
 * a fixed order (schema, id, ranks, category, sites and gap, themes, titles and briefings,
 * objectives, then per-rank seconds) and stops with a runtime exception at the first bad value, so
 * callers get either a complete archetype or an exception. The ranks read early are reused later
 * to check per-rank escort kinds. The helpers array, text and strings handle required arrays,
 * optional strings with fallbacks and read-only string lists.
 */
package net.mcreator.iceeramen.systems.villagemissions.duty;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;

/**
 * Duty objective archetypes: the reusable shape of a board mission --
 * which objective kinds it uses, what it is called, which ranks it serves,
 * and how its sites chain together. Archetypes are parsed from JSON
 * template files.
 */
public final class DutyArchetypes {

    /** Objective types an archetype may use. */
    public static final List<VillageMissionTypes.ObjectiveType> ALLOWED_TYPES =
            Collections.unmodifiableList(Arrays.asList(
                    VillageMissionTypes.ObjectiveType.ELIMINATE,
                    VillageMissionTypes.ObjectiveType.REACH,
                    VillageMissionTypes.ObjectiveType.INTERACT,
                    VillageMissionTypes.ObjectiveType.ESCORT,
                    VillageMissionTypes.ObjectiveType.DEFEND,
                    VillageMissionTypes.ObjectiveType.CAPTURE,
                    VillageMissionTypes.ObjectiveType.DELIVER));

    /** Escort sub-kinds an objective's "escort" field may name. */
    public static final List<String> ESCORT_KINDS = Collections.unmodifiableList(Arrays.asList(
            "civilian", "messenger", "engineer", "medic", "shinobi"));

    /** One immutable archetype definition. */
    public static final class Archetype {
        /** Registry key (defaults to the JSON file name). */
        public final String id;
        /**
         * Display name; parse falls back to the id when the template has no "name".
         */
        public final String name;
        /** Ranks this archetype is valid at. */
        public final Set<VillageMissionTypes.MissionRank> ranks;
        /**
         * Template's "category", or ELIMINATION when absent.
         */
        public final VillageMissionTypes.MissionCategory category;
        /** Site tag pool for the mission's primary site. */
        public final List<String> siteTags;
        /** Site tag pool for the following sites of a multi-site mission. */
        public final List<String> nextSiteTags;
        /** 1-3 sites. */
        public final int siteCount;
        /** Inter-site gap range (zero when siteCount == 1). */
        public final int minGap;
        /**
         * Upper gap bound; parse keeps it between minGap and 1500 for multi-site archetypes.
         */
        public final int maxGap;
        /**
         * Theme list as returned by DutyThemes.require.
         */
        public final List<String> themes;
        /**
         * Never empty: parse rejects templates without titles or briefings.
         */
        public final List<String> titles;
        public final List<String> briefings;
        /** Raw objective skeletons. */
        public final JsonArray objectives;
        /** Per-rank base duration in seconds. */
        public final Map<VillageMissionTypes.MissionRank, Integer> baseSeconds;

        /**
         * Package-private, so archetypes are normally built through parse.
         */
        Archetype(String id, String name, Set<VillageMissionTypes.MissionRank> ranks,
                  VillageMissionTypes.MissionCategory category,
                  List<String> siteTags, List<String> nextSiteTags, int siteCount,
                  int minGap, int maxGap, List<String> themes,
                  List<String> titles, List<String> briefings, JsonArray objectives,
                  Map<VillageMissionTypes.MissionRank, Integer> baseSeconds) {
            this.id = id;
            this.name = name;
            // Only ranks and baseSeconds are wrapped as read-only views; the other collections,
            // including the objectives JsonArray, are kept as passed in.
            this.ranks = Collections.unmodifiableSet(ranks);
            this.category = category;
            this.siteTags = siteTags;
            this.nextSiteTags = nextSiteTags;
            this.siteCount = siteCount;
            this.minGap = minGap;
            this.maxGap = maxGap;
            this.themes = themes;
            this.titles = titles;
            this.briefings = briefings;
            this.objectives = objectives;
            this.baseSeconds = Collections.unmodifiableMap(baseSeconds);
        }
    }

    private DutyArchetypes() {}

    /** Parses one template file; throws on any content error. */
    public static Archetype parse(String fileId, JsonObject json) {
        // Prefix shared by every error message, so a failure names its template.
        String where = "Duty archetype " + fileId;
        // A missing "schema" counts as 1; any other number is rejected.
        int schema = json.has("schema") ? json.get("schema").getAsInt() : 1;
        if (schema != 1) {
            throw new IllegalArgumentException(where + " has unsupported schema " + schema);
        }
        // The id defaults to the file name. For example, a file named Bandit-Raid is rejected
        // because of its uppercase letters and hyphen.
        String id = text(json, "id", fileId);
        if (!id.matches("[a-z0-9_]{1,32}")) {
            throw new IllegalArgumentException(where + " has invalid id " + id);
        }
        // LinkedHashSet drops repeated ranks and keeps file order. Rank names match
        // case-insensitively, and an unknown name makes valueOf throw.
        Set<VillageMissionTypes.MissionRank> ranks = new LinkedHashSet<>();
        for (JsonElement e : array(json, "ranks", where)) {
            ranks.add(VillageMissionTypes.MissionRank.valueOf(e.getAsString().toUpperCase(Locale.ROOT)));
        }
        if (ranks.isEmpty()) throw new IllegalArgumentException(where + " lists no ranks");
        VillageMissionTypes.MissionCategory category = VillageMissionTypes.MissionCategory.valueOf(
                text(json, "category", "ELIMINATION").toUpperCase(Locale.ROOT));

        // A missing "sites" means one site. Only multi-site archetypes read "gap".
        int siteCount = json.has("sites") ? json.get("sites").getAsInt() : 1;
        if (siteCount < 1 || siteCount > 3) {
            throw new IllegalArgumentException(where + " uses 1-3 sites");
        }
        int minGap = 0;
        int maxGap = 0;
        if (siteCount > 1) {
            // The first two entries are min and max. An array with fewer than two entries throws
            // out of get. For example, [60, 200] passes, while [30, 200] fails the min >= 40 rule.
            JsonArray gap = array(json, "gap", where);
            minGap = gap.get(0).getAsInt();
            maxGap = gap.get(1).getAsInt();
            if (minGap < 40 || maxGap < minGap || maxGap > 1500) {
                throw new IllegalArgumentException(where + " gap must be 40 <= min <= max <= 1500");
            }
        }

        List<String> themes = new ArrayList<>();
        if (json.has("themes")) {
            for (JsonElement e : json.getAsJsonArray("themes")) themes.add(e.getAsString());
        }
        // The result of require replaces the raw list, so the Archetype stores what DutyThemes
        // returns.
        themes = DutyThemes.require(themes, where);

        List<String> titles = strings(array(json, "titles", where));
        List<String> briefings = strings(array(json, "briefings", where));
        if (titles.isEmpty() || briefings.isEmpty()) {
            throw new IllegalArgumentException(where + " needs titles and briefings");
        }

        JsonArray objectives = array(json, "objectives", where);
        // Each entry must be a JSON object with a "type".
        if (objectives.size() < 1 || objectives.size() > 8) {
            throw new IllegalArgumentException(where + " needs 1-8 objectives");
        }
        for (JsonElement raw : objectives) {
            JsonObject o = raw.getAsJsonObject();
            VillageMissionTypes.ObjectiveType type = VillageMissionTypes.ObjectiveType.valueOf(
                    text(o, "type", "").toUpperCase(Locale.ROOT));
            if (!ALLOWED_TYPES.contains(type)) {
                throw new IllegalArgumentException(where + " uses objective type " + type
                        + " (Step B allows only " + ALLOWED_TYPES + ")");
            }
            if (type == VillageMissionTypes.ObjectiveType.ESCORT) {
                // Either one kind for all ranks, or an object with a kind per listed rank.
                JsonElement escort = o.get("escort");
                List<String> kinds = new ArrayList<>();
                // A plain string gives one kind for every rank.
                if (escort != null && escort.isJsonPrimitive()) {
                    kinds.add(escort.getAsString());
                } else if (escort != null && escort.isJsonObject()) {
                    // Object form: every rank the archetype lists needs a key equal to its enum
                    // name. Keys for unlisted ranks are ignored.
                    for (VillageMissionTypes.MissionRank r : ranks) {
                        if (!escort.getAsJsonObject().has(r.name())) {
                            throw new IllegalArgumentException(where + " escort kind has no "
                                    + r + " entry");
                        }
                        kinds.add(escort.getAsJsonObject().get(r.name()).getAsString());
                    }
                }
                // An absent, null or array-valued "escort" leaves kinds empty and fails here, as
                // does any kind not in ESCORT_KINDS.
                if (kinds.isEmpty() || !ESCORT_KINDS.containsAll(kinds)) {
                    throw new IllegalArgumentException(where + " escort objective needs escort"
                            + " kinds from " + ESCORT_KINDS);
                }
            }
        }

        Map<VillageMissionTypes.MissionRank, Integer> baseSeconds = new EnumMap<>(VillageMissionTypes.MissionRank.class);
        // Optional. Keys must match rank enum names exactly, because they are not upper-cased like
        // "ranks". Ranks without an entry stay out of the map.
        if (json.has("seconds")) {
            for (Map.Entry<String, JsonElement> e
                    : json.getAsJsonObject("seconds").entrySet()) {
                baseSeconds.put(VillageMissionTypes.MissionRank.valueOf(e.getKey()), e.getValue().getAsInt());
            }
        }

        // An absent "site_tags" or "next_site_tags" becomes an empty list through strings.
        return new Archetype(id, text(json, "name", id), ranks, category,
                strings(json.getAsJsonArray("site_tags")),
                strings(json.getAsJsonArray("next_site_tags")),
                siteCount, minGap, maxGap, themes, titles, briefings, objectives,
                baseSeconds);
    }

    /**
     * Accepts null and returns an empty read-only list; each element must be readable as a string.
     */
    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsString());
        return Collections.unmodifiableList(out);
    }

    private static JsonArray array(JsonObject json, String key, String where) {
        // Rejects both a missing key and a key whose value is not an array.
        if (!json.has(key) || !json.get(key).isJsonArray()) {
            throw new IllegalArgumentException(where + " requires an array " + key);
        }
        return json.getAsJsonArray(key);
    }

    private static String text(JsonObject json, String key, String fallback) {
        // Only the key's presence is checked; a present non-string value goes to getAsString.
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }
}
