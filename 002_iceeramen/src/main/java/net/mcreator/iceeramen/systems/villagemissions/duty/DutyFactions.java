package net.mcreator.iceeramen.systems.villagemissions.duty;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;

/**
 * Named NPC factions that populate duty contracts. A faction names who a contract is about,
 * where it stands (eras x regions), its selection weight and an ordered member list. Every
 * member is a roster template id.
 *
 * <p>Members whose roster template is missing or disabled for spawning are skipped when the
 * usable templates are collected, so a faction degrades to its surviving members.</p>
 */
public final class DutyFactions {
    /** The five tactical roles. */
    public static final List<String> ROLES = Collections.unmodifiableList(Arrays.asList("leader", "striker",
            "support", "sensor", "ranged"));
    /** The wildcard region value for faction coverage. */
    public static final String ANY = "any";

    private DutyFactions() {}

    private static volatile Registry current = Registry.EMPTY;
    private static volatile Registry staged;

    /** The staged registry if one is set, else the last published one. */
    public static Registry current() {
        // The field is read once into a local, so a concurrent stage(null) can't change the value
        // between the null check and the return. While something is staged, it hides the published
        // registry from every reader.
        Registry stage = staged;
        return stage != null ? stage : current;
    }

    public static void stage(@Nullable Registry registry) {
        staged = registry;
    }

    public static void publish(Registry registry) {
        // A null registry publishes EMPTY, so current is never null and readers need no null
        // check. stage(null) clears the staged registry instead.
        current = registry == null ? Registry.EMPTY : registry;
    }

    /**
     * One squad member: a roster template plus its eligibility filters.
     */
    public static final class Member {
        /** A roster ShinobiNpcTemplate id. */
        public final String templateId;
        /** leader|striker|support|sensor|ranged. */
        public final String role;
        /** Village names this member fits; empty = any village. */
        public final Set<String> against;
        /** Region keys this member fits; empty = any region. */
        public final Set<String> regions;

        Member(String templateId, String role, Set<String> against, Set<String> regions) {
            this.templateId = templateId;
            this.role = role;
            this.against = Collections.unmodifiableSet(against);
            this.regions = Collections.unmodifiableSet(regions);
        }

        /** True when this member may stand in a mission of {@code village} in {@code region}. */
        boolean usableFor(String village, String region) {
            // keys() stores against entries uppercased, so the village passed here must be in that
            // case to match.
            if (!against.isEmpty() && !against.contains(village)) {
                return false;
            }
            // Member regions are stored lowercased. Unlike faction coverage, ANY has no wildcard
            // meaning here; only an empty set matches every region.
            return regions.isEmpty() || regions.contains(region);
        }

        /** The roster template if it exists and is not disabled for spawning, else null. */
        @Nullable
        ShinobiNpcTemplate template() {
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
            return template != null && template.isActiveForSpawning() ? template : null;
        }
    }

    /** One named faction file. */
    public static final class Faction {
        public final String id;
        public final String name;
        /** Singular display noun ("hunter ninja") and plural ("hunter ninjas"). */
        public final String noun;
        public final String plural;
        /** Ordered by {@link DutyEra#sorted}. */
        public final List<DutyEra> eras;
        /** Region keys, or {@link #ANY}. */
        public final Set<String> regions;
        /** Selection weight when several factions qualify. */
        public final int weight;
        /** DutyThemes tags this faction fits. */
        public final List<String> themes;
        public final List<Member> members;
        /** Era -> one text line for that era. */
        public final Map<DutyEra, String> eraLines;

        Faction(String id, String name, String noun, String plural, List<DutyEra> eras, Set<String> regions,
                int weight, List<String> themes, List<Member> members, Map<DutyEra, String> eraLines) {
            this.id = id;
            this.name = name;
            this.noun = noun;
            this.plural = plural;
            this.eras = DutyEra.sorted(eras);
            this.regions = Collections.unmodifiableSet(regions);
            this.weight = weight;
            this.themes = themes;
            this.members = Collections.unmodifiableList(members);
            this.eraLines = Collections.unmodifiableMap(eraLines);
        }

        /** True when this faction stands anywhere in {@code region}. */
        public boolean coversRegion(String region) {
            // ANY covers even a null or empty region. Otherwise the region must be non-empty and
            // lowercase to match the stored keys.
            return regions.contains(ANY) || region != null && !region.isEmpty() && regions.contains(region);
        }

        /**
         * The usable member templates for a mission/tier, deduped in declaration order.
         */
        public List<ShinobiNpcTemplate> templates(ShinobiRankTier tier, String village, String region) {
            List<ShinobiNpcTemplate> out = new ArrayList<>();
            for (Member member : members) {
                if (!member.usableFor(village, region)) {
                    continue;
                }
                ShinobiNpcTemplate template = member.template();
                // The tier must match exactly; a member of another tier is never used as a
                // substitute.
                if (template == null || template.getTier() != tier) {
                    continue;
                }
                // A template is kept only the first time it appears, so member order decides the
                // roster order.
                if (!out.contains(template)) {
                    out.add(template);
                }
            }
            return out;
        }

        /** True when this faction exists in the era, covers the region and has at least one usable member. */
        public boolean eligible(DutyEra era, ShinobiRankTier tier, String village, String region) {
            // templates() queries the template registry on each call, so eligibility follows that
            // registry's state at call time.
            return eras.contains(era) && coversRegion(region) && !templates(tier, village, region).isEmpty();
        }
    }

    /**
     * The live faction set.
     */
    public static final class Registry {
        static final Registry EMPTY = new Registry(Collections.emptyMap());
        public final Map<String, Faction> factions;

        Registry(Map<String, Faction> factions) {
            this.factions = Collections.unmodifiableMap(new LinkedHashMap<>(factions));
        }

        public boolean isEmpty() {
            return factions.isEmpty();
        }

        @Nullable
        public Faction get(String id) {
            return factions.get(id);
        }

        public Collection<Faction> all() {
            return factions.values();
        }

        /** Factions eligible for the given era, tier, village and region, sorted by id. */
        public List<Faction> eligible(DutyEra era, ShinobiRankTier tier, String village, String region) {
            List<Faction> out = new ArrayList<>();
            for (Faction faction : factions.values()) {
                if (faction.eligible(era, tier, village, region)) {
                    out.add(faction);
                }
            }
            // Sorting by id makes the weighted pick independent of load order, so adding a file
            // only shifts picks in proportion to its weight.
            out.sort((a, b) -> a.id.compareTo(b.id));
            return out;
        }

        /**
         * The faction a mission takes: the first eligible id named in {@code mission.factions}
         * (order of preference), else a stable weighted pick from {missionId, era}. Null when
         * nothing is eligible.
         */
        @Nullable
        public Faction choose(VillageMissionDefinition mission, DutyEra era, ShinobiRankTier tier) {
            String village = mission.village.name();
            // Preferred ids that are unknown or not eligible are skipped without error. The first
            // eligible one wins regardless of weight.
            for (String preferred : mission.factions) {
                Faction faction = factions.get(preferred);
                if (faction != null && faction.eligible(era, tier, village, mission.region)) {
                    return faction;
                }
            }
            List<Faction> eligible = eligible(era, tier, village, mission.region);
            if (eligible.isEmpty()) {
                return null;
            }
            int total = 0;
            for (Faction faction : eligible) {
                // Math.max keeps every faction pickable even with a weight below 1. parse()
                // already rejects such weights.
                total += Math.max(1, faction.weight);
            }
            // floorMod keeps the roll in [0, total) even when hashCode is negative.
            // String.hashCode is fixed for a given string, so the same mission and era always pick
            // the same faction. Example: eligible a (weight 10) and b (weight 30) give a total of
            // 40. A roll of 0-9 picks a; a roll of 12 leaves 2 after a, then drops below zero at
            // b.
            int roll = Math.floorMod((mission.id.toString() + "|" + era.name()).hashCode(), total);
            for (Faction faction : eligible) {
                roll -= Math.max(1, faction.weight);
                if (roll < 0) {
                    return faction;
                }
            }
            // The loop above always returns, because roll < total and the weights sum to total.
            // This line only gives the method a return on every path.
            return eligible.get(eligible.size() - 1);
        }
    }

    /**
     * The opposition roster for a Duty mission, using its first era: the chosen faction's usable
     * members, or an empty list when no faction is eligible. Null when the mission is null, has
     * no eras, or no factions are loaded.
     */
    @Nullable
    public static List<ShinobiNpcTemplate> pool(VillageMissionDefinition mission, ShinobiRankTier tier) {
        Registry registry = current();
        // A null result means no faction roster applies at all. An empty list means factions are
        // loaded but none is eligible for this mission. Only the first era is used.
        if (mission == null || mission.eras.isEmpty() || registry.isEmpty()) {
            return null;
        }
        DutyEra era = mission.eras.get(0);
        Faction faction = registry.choose(mission, era, tier);
        return faction == null ? Collections.emptyList() : faction.templates(tier, mission.village.name(), mission.region);
    }

    /** Parses one faction file; throws with the field named on any malformed input. */
    public static Faction parse(String fileId, JsonObject json) {
        String context = "Duty faction " + fileId;
        int schema = json.has("schema") ? json.get("schema").getAsInt() : 1;
        if (schema != 1) {
            throw new IllegalArgumentException(context + " has unsupported schema " + schema);
        }
        String id = text(json, "id", fileId);
        if (!id.matches("[a-z0-9_]{1,48}")) {
            throw new IllegalArgumentException(context + " has invalid id " + id);
        }
        String name = required(json, "name", context);
        List<DutyEra> eras = new ArrayList<>();
        for (var element : array(json, "eras", context)) {
            eras.add(DutyEra.require(element.getAsString(), context));
        }
        if (eras.isEmpty()) {
            throw new IllegalArgumentException(context + " lists no eras");
        }
        // A missing regions array yields an empty set and is rejected here, so regions is required
        // in every faction file.
        Set<String> regions = keys(json.getAsJsonArray("regions"), context, "regions");
        if (regions.isEmpty()) {
            throw new IllegalArgumentException(context + " lists no regions (use \"any\")");
        }
        // Weight defaults to 10 and is limited to 1-1000.
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 10;
        if (weight < 1 || weight > 1000) {
            throw new IllegalArgumentException(context + " weight is outside 1-1000");
        }
        List<String> themeIn = new ArrayList<>();
        if (json.has("themes")) {
            for (var element : json.getAsJsonArray("themes")) {
                themeIn.add(element.getAsString());
            }
        }
        // An unknown theme fails at load rather than silently excluding the faction later.
        List<String> themes = DutyThemes.require(themeIn, context);
        List<Member> members = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (var element : array(json, "members", context)) {
            JsonObject row = element.getAsJsonObject();
            String template = required(row, "template", context);
            // The role is lowercased before the check, so "Leader" is accepted and stored as
            // "leader".
            String role = required(row, "role", context).toLowerCase(Locale.ROOT);
            if (!ROLES.contains(role)) {
                throw new IllegalArgumentException(context + " member " + template + " has unknown role " + role);
            }
            // Template ids are compared as trimmed strings, case-sensitively; the same template
            // may appear in several factions.
            if (!seen.add(template)) {
                throw new IllegalArgumentException(context + " repeats member " + template);
            }
            // Omitted against or regions arrays become empty sets, which means any village or any
            // region.
            members.add(new Member(template, role, keys(row.getAsJsonArray("against"), context, "against"),
                    keys(row.getAsJsonArray("regions"), context, "regions")));
        }
        if (members.isEmpty()) {
            throw new IllegalArgumentException(context + " has no members");
        }
        Map<DutyEra, String> eraLines = new LinkedHashMap<>();
        if (json.has("era_lines")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("era_lines").entrySet()) {
                DutyEra era = DutyEra.require(entry.getKey(), context);
                String line = entry.getValue().getAsString().trim();
                // Era lines are trimmed first and must then be 1-200 characters long.
                if (line.isEmpty() || line.length() > 200) {
                    throw new IllegalArgumentException(context + " era line for " + era + " is empty or too long");
                }
                eraLines.put(era, line);
            }
        }
        // noun and plural fall back to "hostile" and "hostiles" and are not trimmed.
        return new Faction(id, name, text(json, "noun", "hostile"), text(json, "plural", "hostiles"), eras,
                regions, weight, themes, members, eraLines);
    }

    /**
     * Assembles a registry and records an error for duplicate ids and for members that are
     * unregistered, disabled for spawning, or boss templates. Every faction is still kept.
     */
    public static Registry build(Collection<Faction> factions, Map<String, String> errors) {
        Map<String, Faction> byId = new LinkedHashMap<>();
        for (Faction faction : factions) {
            // A repeated id replaces the earlier faction but keeps the first one's position in the
            // map.
            if (byId.put(faction.id, faction) != null) {
                // Errors are keyed per faction with putIfAbsent, so only the first problem found
                // for a faction is recorded.
                errors.putIfAbsent("faction:" + faction.id, "duplicate faction id");
            }
            for (Member member : faction.members) {
                // This check runs only at build time. templates() repeats the registry lookup at
                // use, so a template disabled later drops out there.
                ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(member.templateId);
                if (template == null) {
                    errors.putIfAbsent("faction:" + faction.id,
                            "member " + member.templateId + " is not a registered NPC template");
                } else if (!template.isActiveForSpawning()) {
                    errors.putIfAbsent("faction:" + faction.id,
                            "member " + member.templateId + " is disabled for mission spawning");
                } else if (template.isBoss()) {
                    errors.putIfAbsent("faction:" + faction.id,
                            "member " + member.templateId + " is a boss template, not a squad member");
                }
            }
        }
        return new Registry(byId);
    }

    private static JsonArray array(JsonObject json, String key, String context) {
        if (!json.has(key) || !json.get(key).isJsonArray()) {
            throw new IllegalArgumentException(context + " requires an array " + key);
        }
        return json.getAsJsonArray(key);
    }

    private static Set<String> keys(@Nullable JsonArray array, String context, String field) {
        Set<String> out = new LinkedHashSet<>();
        if (array == null) {
            return out;
        }
        for (var element : array) {
            String value = element.getAsString().trim();
            // The pattern is checked before case folding, so mixed-case input is accepted and then
            // normalized.
            if (!value.matches("[A-Za-z0-9_]{1,48}")) {
                throw new IllegalArgumentException(context + " has invalid " + field + " entry " + value);
            }
            // member `against` entries are village names; everything else is a lowercase key.
            out.add("against".equals(field) ? value.toUpperCase(Locale.ROOT) : value.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static String required(JsonObject json, String key, String context) {
        // text() does not trim, so a value of only spaces counts as missing here.
        String value = text(json, key, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(context + " requires " + key);
        }
        return value;
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }
}
