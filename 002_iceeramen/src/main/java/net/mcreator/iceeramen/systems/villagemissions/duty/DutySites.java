/*
 * Loads the sites document into an immutable registry of sites keyed by id, in the order the JSON
 * lists them. parse checks the schema, each id, the band values and every anchor point. It throws
 * IllegalArgumentException naming the site at the first bad entry, so one malformed site rejects
 * the whole file. Each Site keeps its anchors as [x, y, z] int arrays and answers per-village band
 * and distance lookups with fallbacks. Registry.inRotation hands out only the sites whose status
 * is "have".
 */
package net.mcreator.iceeramen.systems.villagemissions.duty;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The site roster: authored anchor points for spawns and props, per-village bands and
 * distances, and tags. Only sites whose status is "have" are in rotation.
 */
public final class DutySites {
    private DutySites() {}

    /** One site: anchor points, per-village bands and distances, and its tags. */
    public static final class Site {
        public final String id;
        public final String name;
        public final String zone;
        public final String type;
        public final String access;
        public final Set<String> tags;
        public final String village;
        public final Map<String, String> bands;
        public final Map<String, Integer> distances;
        /**
         * Single [x, y, z] anchor; parse requires it for every site, whatever its status.
         */
        public final int[] nav;
        /**
         * Each entry is [x, y, z] with y in 1..254; both lists may be empty for sites that are not
         * in rotation.
         */
        public final List<int[]> spawns;
        public final List<int[]> props;
        public final boolean covered;
        public final String status;

        Site(String id, String name, String zone, String type, String access, Set<String> tags, String village,
                Map<String, String> bands, Map<String, Integer> distances, int[] nav, List<int[]> spawns,
                List<int[]> props, boolean covered, String status) {
            this.id = id;
            this.name = name;
            this.zone = zone;
            this.type = type;
            this.access = access;
            this.tags = Collections.unmodifiableSet(tags);
            this.village = village;
            this.bands = Collections.unmodifiableMap(bands);
            this.distances = Collections.unmodifiableMap(distances);
            this.nav = nav;
            this.spawns = Collections.unmodifiableList(spawns);
            this.props = Collections.unmodifiableList(props);
            this.covered = covered;
            this.status = status;
        }

        /** Only sites with status "have" are in rotation. */
        public boolean inRotation() {
            return "have".equals(status);
        }

        /**
         * A village missing from bands falls back to "far". Keys are matched exactly as authored,
         * with no case folding.
         */
        public String band(String village) {
            String band = bands.get(village);
            return band == null ? "far" : band;
        }

        /**
         * A village with no authored distance gets 99999, so it sorts after any smaller authored
         * distance.
         */
        public int distance(String village) {
            Integer distance = distances.get(village);
            return distance == null ? 99999 : distance;
        }
    }

    public static final class Registry {
        static final Registry EMPTY = new Registry(Collections.emptyMap());
        public final Map<String, Site> sites;

        Registry(Map<String, Site> sites) {
            this.sites = Collections.unmodifiableMap(new LinkedHashMap<>(sites));
        }

        @Nullable
        public Site get(String id) {
            return sites.get(id);
        }

        public Collection<Site> all() {
            return sites.values();
        }

        /**
         * Builds a new list on each call, in registry order, so callers may change it without
         * touching the registry.
         */
        public List<Site> inRotation() {
            List<Site> out = new ArrayList<>();
            for (Site site : sites.values()) {
                if (site.inRotation()) {
                    out.add(site);
                }
            }
            return out;
        }
    }

    public static Registry parse(JsonObject root) {
        // A missing schema counts as 1; any other number is rejected.
        int schema = root.has("schema") ? root.get("schema").getAsInt() : 1;
        if (schema != 1) {
            throw new IllegalArgumentException("Duty sites.json has unsupported schema " + schema);
        }
        Map<String, Site> sites = new LinkedHashMap<>();
        JsonObject all = root.getAsJsonObject("sites");
        if (all == null) {
            throw new IllegalArgumentException("Duty sites.json has no sites");
        }
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            String id = entry.getKey();
            String context = "Duty site " + id;
            // Ids are 1 to 64 lowercase letters, digits or underscores; the key itself becomes the
            // site id.
            if (!id.matches("[a-z0-9_]{1,64}")) {
                throw new IllegalArgumentException(context + " has an invalid id");
            }
            JsonObject json = entry.getValue().getAsJsonObject();
            Set<String> tags = new LinkedHashSet<>();
            if (json.has("tags")) {
                for (var tag : json.getAsJsonArray("tags")) {
                    // Tags are lowercased but not trimmed or checked against any vocabulary.
                    tags.add(tag.getAsString().toLowerCase(Locale.ROOT));
                }
            }
            Map<String, String> bands = new LinkedHashMap<>();
            if (json.has("bands")) {
                for (Map.Entry<String, JsonElement> band : json.getAsJsonObject("bands").entrySet()) {
                    String value = band.getValue().getAsString();
                    // Matching is case-sensitive, so only lowercase home, near and far pass; band
                    // keys (villages) are stored as written.
                    if (!value.equals("home") && !value.equals("near") && !value.equals("far")) {
                        throw new IllegalArgumentException(context + " has an invalid band " + value);
                    }
                    bands.put(band.getKey(), value);
                }
            }
            Map<String, Integer> distances = new LinkedHashMap<>();
            if (json.has("distances")) {
                for (Map.Entry<String, JsonElement> distance : json.getAsJsonObject("distances").entrySet()) {
                    distances.put(distance.getKey(), distance.getValue().getAsInt());
                }
            }
            // With no status the site is still loaded but reads as "unreviewed", so it never
            // enters rotation.
            String status = json.has("status") ? json.get("status").getAsString() : "unreviewed";
            // nav is parsed here, before the rotation check, so a missing or bad nav fails even an
            // unreviewed site; covered is false unless it is explicitly true.
            Site site = new Site(id, text(json, "name", id), text(json, "zone", ""), text(json, "type", ""),
                    text(json, "access", "surface"), tags, text(json, "village", ""), bands, distances,
                    point(json.getAsJsonArray("nav"), context + " nav"), points(json, "spawns", context),
                    points(json, "props", context), json.has("covered") && json.get("covered").getAsBoolean(), status);
            // The anchor minimum applies only to in-rotation sites. For example, a "have" site
            // with 3 spawns aborts the whole parse, while the same site with any other status
            // loads.
            if (site.inRotation() && (site.spawns.size() < 4 || site.props.size() < 2)) {
                // In-rotation sites need at least 4 spawn and 2 prop anchors.
                throw new IllegalArgumentException(context + " is in rotation with fewer than 4 spawn or 2 prop anchors");
            }
            sites.put(id, site);
        }
        return new Registry(sites);
    }

    /**
     * An absent key gives an empty list; each element must itself be a JSON array, and point then
     * checks it.
     */
    private static List<int[]> points(JsonObject json, String key, String context) {
        List<int[]> out = new ArrayList<>();
        if (!json.has(key)) {
            return out;
        }
        for (var element : json.getAsJsonArray(key)) {
            out.add(point(element.getAsJsonArray(), context + " " + key));
        }
        return out;
    }

    private static int[] point(@Nullable JsonArray array, String context) {
        // Exactly three values are required, and only y is range-checked (1 to 254 inclusive). For
        // example, [10, 0, 5] is rejected and [10, 1, 5] passes; x and z are unbounded.
        if (array == null || array.size() != 3) {
            throw new IllegalArgumentException(context + " needs [x, y, z]");
        }
        int y = array.get(1).getAsInt();
        if (y < 1 || y > 254) {
            throw new IllegalArgumentException(context + " is outside the build height");
        }
        return new int[]{array.get(0).getAsInt(), y, array.get(2).getAsInt()};
    }

    /**
     * The fallback is used only when the key is absent; a present empty string is returned as is.
     */
    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }
}
