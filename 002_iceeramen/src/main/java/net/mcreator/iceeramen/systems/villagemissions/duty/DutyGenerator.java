/*
 * Builds generated Duty mission definitions as JSON from archetypes, rotation sites and factions,
 * and validates each one through VillageMissionDefinition.parse. generate walks villages, ranks
 * and id-sorted archetypes and asks candidates for ranked anchor sites. It hands each site to add,
 * which extends it to a chain, picks a faction, builds the JSON via build and objective, and
 * parses the result. Three pieces of mutable state are threaded through every add call: the
 * lowercased title set, the archetype|anchor pair set and the per-site use counts. Earlier
 * postings therefore steer later titles and candidate order. Ties in ordering and choice are
 * broken with a SHA-256-derived hash rather than Object.hashCode.
 */
package net.mcreator.iceeramen.systems.villagemissions.duty;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.util.ResourceLocation;

/**
 * Expands archetypes over rotation sites into concrete, coordinate-bearing
 * Duty JSON. The output goes through {@link VillageMissionDefinition#parse}
 * (the same parser a hand-written definition uses), so any error here is
 * reported as a validation failure of the generator.
 *
 * PLACEMENT:
 *  1. Travel-band legality is a HARD constraint: D <=1300, C <=1800,
 *     B 500-3000, A 900-4500, higher ranks 1200-6500 blocks from the giving
 *     village. Band desirability reorders candidates per rank -- D/C prefer
 *     home sites, B the middle band, the higher ranks far sites.
 *  2. Candidates are ordered by (desirability, use-count capped at 2,
 *     hash(village|rank|archetype|site)); up to PER_SLOT postings are made
 *     per village, rank and archetype.
 *  3. Harvest pass: any rotation site left with zero postings after step 2
 *     receives one posting from the nearest village that can legally reach it.
 *
 * An archetype is used at most once per anchor site.
 *
 * Generated Duties carry generated=true, eras from the chosen faction and
 * location=anchor id; the time limit is the archetype base plus travel time,
 * rounded up to whole minutes. Route coordinates are overworld coordinates on
 * rotation sites.
 */
public final class DutyGenerator {
    public static final int VERSION = 1;
    /**
     * Caps accepted postings per village, rank and archetype in the first pass. It is also the
     * modulus for the harvest index, which faction() reduces mod 3, so with a value of 3 a
     * harvested site can land on any of the three faction orders.
     */
    public static final int PER_SLOT = 3;

    /**
     * Speeds that turn horizontal route length into seconds: 300 ordinary blocks add 100 s, while
     * 300 escort blocks at the lower speed add 200 s.
     */
    private static final double TRAVEL_BLOCKS_PER_SECOND = 3.0;
    private static final double ESCORT_BLOCKS_PER_SECOND = 1.5;

    /**
     * Per-village origin coordinates indexed by VillageId ordinal. build measures travel from the
     * village's entry, and Substitution derives {direction} from it; only the x and z components
     * are read.
     */
    private static final int[][] WARPS = {
            {-916, 43, -358}, {-2630, 37, 140}, {-2280, 80, -2668},
            {2342, 24, -2845}, {3531, 46, -2226}, {-2114, 48, -851}};

    private DutyGenerator() {
    }

    /**
     * One accepted posting: the emitted JSON, its parsed definition, the archetype and faction
     * ids, and the chain's site ids in route order.
     */
    public static final class Generated {
        public final JsonObject json;
        public final VillageMissionDefinition definition;
        public final String archetype;
        public final String faction;
        public final List<String> sites;

        Generated(JsonObject json, VillageMissionDefinition definition, String archetype,
                  String faction, List<String> sites) {
            this.json = json;
            this.definition = definition;
            this.archetype = archetype;
            this.faction = faction;
            this.sites = sites;
        }
    }

    /**
     * Returns postings in creation order: the first pass by village enum order, rank enum order
     * and archetype id, then the harvest postings. takenTitles is only read; parse failures are
     * recorded in errors keyed by generated:<id>.
     */
    public static List<Generated> generate(Collection<DutyArchetypes.Archetype> archetypes,
                                           DutySites.Registry sites,
                                           DutyFactions.Registry factions,
                                           Set<String> takenTitles,
                                           Map<String, String> errors) {
        List<DutyArchetypes.Archetype> ordered = new ArrayList<>(archetypes);
        // Sorting by id makes the iteration order, and therefore which archetype claims a site
        // first, independent of the incoming collection's order.
        ordered.sort(Comparator.comparing(archetype -> archetype.id));
        List<DutySites.Site> rotation = sites.inRotation();
        // Titles are kept lowercased so build's uniqueness check is case-insensitive against both
        // pre-existing and newly generated titles.
        Set<String> titles = new HashSet<>();
        for (String title : takenTitles) {
            titles.add(title.toLowerCase(Locale.ROOT));
        }
        // Keys are "archetypeId|anchorSiteId" and are shared across all villages and ranks, so a
        // second village cannot reuse the same archetype at the same anchor.
        Set<String> usedPairs = new HashSet<>();
        // Counts every site in each accepted chain, not just the anchor. candidates reads it to
        // push heavily used sites later, and the harvest pass reads it to find sites nobody
        // touched.
        Map<String, Integer> siteUse = new HashMap<>();
        List<Generated> out = new ArrayList<>();
        for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values()) {
            for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
                for (DutyArchetypes.Archetype archetype : ordered) {
                    if (!archetype.ranks.contains(rank)) {
                        continue;
                    }
                    // Only accepted postings count, so a rejected candidate does not use up a slot
                    // and the loop simply tries the next site.
                    int made = 0;
                    for (DutySites.Site first : candidates(rotation, village, rank, archetype, siteUse)) {
                        if (made >= PER_SLOT) {
                            break;
                        }
                        // made is passed as the faction index, so the first accepted posting in a
                        // slot tries early factions first, the second backbone factions, and the
                        // third late factions.
                        if (add(out, village, rank, archetype, first, made, rotation, factions,
                                titles, usedPairs, siteUse, errors)) {
                            made++;
                        }
                    }
                }
            }
        }
        /* Harvest pass: for each rotation site still without a posting, walk
         * the villages by distance, then every rank whose travel band reaches
         * the site, then the archetypes by id, and keep the FIRST posting that
         * add() accepts. add() still enforces pair uniqueness and chain
         * legality, so a site nobody can legally reach simply stays empty. */
        for (DutySites.Site site : rotation) {
            // A site that appears only as a later chain member of a first-pass posting counts as
            // covered and is not harvested.
            if (siteUse.containsKey(site.id)) {
                continue;
            }
            List<VillageMissionTypes.VillageId> villages = new ArrayList<>(Arrays.asList(
                    VillageMissionTypes.VillageId.values()));
            // List.sort is stable, so villages at equal distance keep their enum order.
            villages.sort(Comparator.comparingInt(v -> site.distance(v.name())));
            // Gives the harvested posting a site-dependent index in 0..2, which selects which
            // faction group faction() tries first.
            int index = Math.floorMod(hash(site.id), PER_SLOT);
            harvest:
            for (VillageMissionTypes.VillageId village : villages) {
                for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
                    // The band check is repeated here because this pass bypasses candidates.
                    if (!inBand(rank, site.distance(village.name()))) {
                        continue;
                    }
                    for (DutyArchetypes.Archetype archetype : ordered) {
                        if (!archetype.ranks.contains(rank)) {
                            continue;
                        }
                        if (!archetype.siteTags.isEmpty() && !matchesAny(site, archetype.siteTags)) {
                            continue;
                        }
                        // The unused site becomes the anchor of the new posting; the first
                        // acceptance ends the search for this site.
                        if (add(out, village, rank, archetype, site, index, rotation, factions, titles,
                                usedPairs, siteUse, errors)) {
                            break harvest;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Attempts one posting anchored at first. It returns false without touching titles, usedPairs
     * or siteUse when the pair is taken or when chain, faction or build yields null. The shared
     * state changes only after parse succeeds.
     */
    private static boolean add(List<Generated> out, VillageMissionTypes.VillageId village,
                               VillageMissionTypes.MissionRank rank,
                               DutyArchetypes.Archetype archetype,
                               DutySites.Site first, int index,
                               List<DutySites.Site> rotation,
                               DutyFactions.Registry factions,
                               Set<String> titles, Set<String> usedPairs,
                               Map<String, Integer> siteUse,
                               Map<String, String> errors) {
        // Checked before any chain or JSON work, because this is the cheapest rejection.
        if (usedPairs.contains(archetype.id + "|" + first.id)) {
            return false;
        }
        List<DutySites.Site> chain = chain(rotation, first, archetype);
        if (chain == null) {
            return false;
        }
        DutyFactions.Faction faction = faction(factions, village, rank, archetype, first, index);
        if (faction == null) {
            return false;
        }
        JsonObject json = build(village, rank, archetype, chain, faction, titles);
        if (json == null) {
            return false;
        }
        // build forms the id as iceeramen:duty_<village>_<rank>_<archetype>_<anchor>, so it is
        // distinct for every village, rank and pair.
        String id = json.get("id").getAsString();
        try {
            VillageMissionDefinition definition = VillageMissionDefinition.parse(new ResourceLocation(id), json);
            List<String> siteIds = new ArrayList<>();
            for (DutySites.Site site : chain) {
                siteIds.add(site.id);
            }
            out.add(new Generated(json, definition, archetype.id, faction.id, siteIds));
            // Records the parsed title so later build calls skip this variant.
            titles.add(definition.title.toLowerCase(Locale.ROOT));
            usedPairs.add(archetype.id + "|" + first.id);
            for (String siteId : siteIds) {
                siteUse.merge(siteId, 1, Integer::sum);
            }
            return true;
        } catch (RuntimeException failure) {
            // Falls back to toString when the exception has no message. A later failure with the
            // same id replaces the earlier entry.
            errors.put("generated:" + id, failure.getMessage() == null ? failure.toString() : failure.getMessage());
            return false;
        }
    }

    /**
     * Keeps the rotation sites whose distance fits the rank's band and which carry any of the
     * archetype's site tags, then sorts them by band preference, capped use count and hash.
     * Example for rank B with all uses at 0: a middle-band site sorts before a home-band site.
     * Within one band, a site used once precedes one used twice, while uses of 2 and 5 tie and
     * fall to the hash.
     */
    static List<DutySites.Site> candidates(List<DutySites.Site> rotation,
                                           VillageMissionTypes.VillageId village,
                                           VillageMissionTypes.MissionRank rank,
                                           DutyArchetypes.Archetype archetype,
                                           Map<String, Integer> siteUse) {
        List<DutySites.Site> out = new ArrayList<>();
        String key = village.name();
        for (DutySites.Site site : rotation) {
            int distance = site.distance(key);
            if (!inBand(rank, distance)) {
                continue;
            }
            // An empty siteTags list means any site in the band qualifies.
            if (!archetype.siteTags.isEmpty() && !matchesAny(site, archetype.siteTags)) {
                continue;
            }
            out.add(site);
        }
        // The hash key includes village, rank and archetype, so each slot sees its own stable
        // shuffle of equally preferred sites. Longs compare by natural order.
        out.sort(Comparator.comparingInt((DutySites.Site site) -> bandOrder(rank, site.band(key)))
                .thenComparingInt(candidate -> Math.min(2, siteUse.getOrDefault(candidate.id, 0)))
                .thenComparing(candidate -> hash(key + "|" + rank + "|" + archetype.id + "|" + candidate.id)));
        return out;
    }

    /**
     * Bounds are inclusive, and the default branch covers every rank after A. At distance 400 only
     * D and C qualify; at distance 1300 every rank does.
     */
    static boolean inBand(VillageMissionTypes.MissionRank rank, int distance) {
        switch (rank) {
            case D:
                return distance <= 1300;
            case C:
                return distance <= 1800;
            case B:
                return distance >= 500 && distance <= 3000;
            case A:
                return distance >= 900 && distance <= 4500;
            default:
                return distance >= 1200 && distance <= 6500;
        }
    }

    /** Lower sorts first. These are preferences layered on a still-hashed order. */
    private static int bandOrder(VillageMissionTypes.MissionRank rank, String band) {
        // A band string other than "home" or "far", including null, is treated as the middle band.
        boolean home = "home".equals(band);
        boolean far = "far".equals(band);
        switch (rank) {
            case D:
            case C:
                return home ? 0 : far ? 2 : 1;
            case B:
                return home ? 1 : far ? 2 : 0;
            default:
                return far ? 0 : home ? 2 : 1;
        }
    }

    /**
     * An empty tag list yields false, which is why callers test isEmpty first. In chain an empty
     * nextSiteTags list simply gives no bonus.
     */
    private static boolean matchesAny(DutySites.Site site, List<String> tags) {
        for (String tag : tags) {
            if (site.tags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greedily extends the anchor to siteCount sites. Each step appends the unused rotation site
     * whose horizontal gap from the last appended site lies in [minGap, maxGap] and is closest to
     * the middle of that range. A site carrying a next tag gets 400 off its score, and ties go to
     * the lower id. Example with a range of 200..600 and a middle of 400: a gap of 350 scores 50,
     * while a tagged gap of 500 scores 100-400=-300 and wins. The method returns null when some
     * step finds no site; later sites are not band-checked.
     */
    static List<DutySites.Site> chain(List<DutySites.Site> rotation, DutySites.Site first,
                                      DutyArchetypes.Archetype archetype) {
        List<DutySites.Site> chain = new ArrayList<>();
        chain.add(first);
        while (chain.size() < archetype.siteCount) {
            DutySites.Site last = chain.get(chain.size() - 1);
            DutySites.Site best = null;
            double bestScore = Double.MAX_VALUE;
            double middle = (archetype.minGap + archetype.maxGap) / 2.0;
            for (DutySites.Site site : rotation) {
                // Excludes sites already in the chain so no site repeats within one posting.
                if (chain.contains(site)) {
                    continue;
                }
                double gap = horizontal(last.nav, site.nav);
                if (gap < archetype.minGap || gap > archetype.maxGap) {
                    continue;
                }
                double score = Math.abs(gap - middle)
                        - (matchesAny(site, archetype.nextSiteTags) ? 400.0 : 0.0);
                if (score < bestScore
                        || (score == bestScore && best != null && site.id.compareTo(best.id) < 0)) {
                    best = site;
                    bestScore = score;
                }
            }
            if (best == null) {
                return null;
            }
            chain.add(best);
        }
        return chain;
    }

    /**
     * Keeps the factions that cover the anchor's zone and have templates for this tier and village
     * there. Each is sorted into one of three groups: backbone when it lists every era, early when
     * its first listed era is at or before II, and late otherwise. index mod 3 fixes the group
     * order, and the first non-empty group supplies group.get(pick % size). Example: pick 737 in a
     * group of 3 selects the third faction by id. The method returns null only when all three
     * groups are empty.
     */
    static DutyFactions.Faction faction(DutyFactions.Registry factions,
                                        VillageMissionTypes.VillageId village,
                                        VillageMissionTypes.MissionRank rank,
                                        DutyArchetypes.Archetype archetype,
                                        DutySites.Site site, int index) {
        ShinobiRankTier tier = ShinobiRankTier.byName(rank.name());
        List<DutyFactions.Faction> early = new ArrayList<>();
        List<DutyFactions.Faction> backbone = new ArrayList<>();
        List<DutyFactions.Faction> late = new ArrayList<>();
        for (DutyFactions.Faction faction : factions.all()) {
            if (!faction.coversRegion(site.zone)
                    || faction.templates(tier, village.name(), site.zone).isEmpty()) {
                continue;
            }
            if (faction.eras.size() == DutyEra.values().length) {
                backbone.add(faction);
            } else if (faction.eras.get(0).ordinal() <= DutyEra.II.ordinal()) {
                early.add(faction);
            } else {
                late.add(faction);
            }
        }
        early.sort(Comparator.comparing(f -> f.id));
        backbone.sort(Comparator.comparing(f -> f.id));
        late.sort(Comparator.comparing(f -> f.id));
        // The key omits index, so within one slot the index changes only which group is consulted,
        // not the pick value. hash is non-negative, and the result lies in 0..999.
        int pick = (int) Math.floorMod(hash(village + "|" + rank + "|" + archetype.id + "|" + site.id), 1000L);
        List<List<DutyFactions.Faction>> order = new ArrayList<>();
        switch (index % 3) {
            case 0:
                order.add(early);
                order.add(backbone);
                order.add(late);
                break;
            case 1:
                order.add(backbone);
                order.add(early);
                order.add(late);
                break;
            default:
                order.add(late);
                order.add(early);
                order.add(backbone);
                break;
        }
        for (List<DutyFactions.Faction> group : order) {
            if (!group.isEmpty()) {
                return group.get(pick % group.size());
            }
        }
        return null;
    }

    /**
     * Returns null when the faction has no opposition templates for the anchor's zone, or when
     * every title variant is taken or longer than 80 characters. Otherwise it fills the top-level
     * fields, builds every objective, and derives the time limit from route length.
     */
    static JsonObject build(VillageMissionTypes.VillageId village,
                            VillageMissionTypes.MissionRank rank,
                            DutyArchetypes.Archetype archetype,
                            List<DutySites.Site> chain, DutyFactions.Faction faction,
                            Set<String> titles) {
        ShinobiRankTier tier = ShinobiRankTier.byName(rank.name());
        DutySites.Site first = chain.get(0);
        List<ShinobiNpcTemplate> opposition = faction.templates(tier, village.name(), first.zone);
        if (opposition.isEmpty()) {
            return null;
        }
        String id = "iceeramen:duty_" + village.name().toLowerCase(Locale.ROOT)
                + "_" + rank.name().toLowerCase(Locale.ROOT) + "_" + archetype.id + "_" + first.id;
        Substitution words = new Substitution(village, chain, faction);
        String title = null;
        // Title search starts at a hashed variant and wraps around. With 4 titles and variant 3 it
        // tries 3, 0, 1, 2 and keeps the first acceptable substituted title.
        int variant = Math.floorMod(hash(id), archetype.titles.size());
        for (int i = 0; i < archetype.titles.size() && title == null; i++) {
            String candidate = words.apply(archetype.titles.get((variant + i) % archetype.titles.size()));
            if (!titles.contains(candidate.toLowerCase(Locale.ROOT)) && candidate.length() <= 80) {
                title = candidate;
            }
        }
        if (title == null) {
            return null;
        }
        String briefing = words.apply(archetype.briefings.get(
                Math.floorMod(hash(id + "|b"), archetype.briefings.size())));
        // Truncating to 509 characters and appending "..." gives exactly 512 characters.
        if (briefing.length() > 512) {
            briefing = briefing.substring(0, 509) + "...";
        }
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", 1);
        json.addProperty("revision", 1);
        json.addProperty("id", id);
        json.addProperty("village", village.name());
        json.addProperty("rank", rank.name());
        json.addProperty("category", archetype.category.name());
        // Only D-rank duties are solo; every other rank is posted for a party.
        json.addProperty("scope", rank == VillageMissionTypes.MissionRank.D ? "SOLO" : "PARTY");
        json.addProperty("title", title);
        json.addProperty("briefing", briefing);
        json.addProperty("cooldownSeconds", 0);
        json.addProperty("weight", 10);
        json.addProperty("loreSeries", "duty_" + archetype.id);
        json.addProperty("location", first.id);
        json.addProperty("generated", true);
        json.addProperty("region", first.zone);
        JsonArray objectives = new JsonArray();
        double travel = 0.0;
        double escortTravel = 0.0;
        // Travel is measured horizontally from the village origin through every route point, in
        // objective order. It accumulates across objectives, so each objective's first leg starts
        // where the previous one ended.
        int[] previous = WARPS[village.ordinal()];
        for (JsonElement element : archetype.objectives) {
            JsonObject template = element.getAsJsonObject();
            JsonObject objective = objective(template, rank, chain, words, opposition, village);
            objectives.add(objective);
            for (JsonElement point : objective.getAsJsonArray("route")) {
                JsonObject p = point.getAsJsonObject();
                int[] here = {p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("z").getAsInt()};
                double leg = Math.hypot(here[0] - previous[0], here[2] - previous[2]);
                // A leg is billed to the objective that contains its end point, so the leg leading
                // into an escort is charged at escort speed.
                if ("ESCORT".equals(objective.get("type").getAsString())) {
                    escortTravel += leg;
                } else {
                    travel += leg;
                }
                previous = here;
            }
        }
        json.add("objectives", objectives);
        int base = archetype.baseSeconds.containsKey(rank)
                ? archetype.baseSeconds.get(rank) : defaultSeconds(rank);
        // Example: base 900, 1500 ordinary blocks (500 s) and 300 escort blocks (200 s) give 1600.
        // That rounds up to 1620, 27 minutes. The ceiling applies to the combined travel sum, and
        // the 10800 cap is itself a whole number of minutes.
        int seconds = base + (int) Math.ceil(travel / TRAVEL_BLOCKS_PER_SECOND
                + escortTravel / ESCORT_BLOCKS_PER_SECOND);
        seconds = Math.min(10800,
                ((seconds + 59) / 60) * 60); // round up to whole minutes
        json.addProperty("timeLimitSeconds", seconds);
        // strings writes each era via String.valueOf.
        json.add("eras", strings(faction.eras));
        json.add("themes", strings(themes(village, archetype, chain, faction)));
        json.add("factions", strings(Collections.singletonList(faction.id)));
        List<String> siteIds = new ArrayList<>();
        for (DutySites.Site site : chain) {
            siteIds.add(site.id);
        }
        json.add("sites", strings(siteIds));
        return json;
    }

    /**
     * Fallback bases are 15, 20, 25 and 30 minutes for D to A and 35 minutes for every higher
     * rank.
     */
    private static int defaultSeconds(VillageMissionTypes.MissionRank rank) {
        switch (rank) {
            case D:
                return 900;
            case C:
                return 1200;
            case B:
                return 1500;
            case A:
                return 1800;
            default:
                return 2100;
        }
    }

    /**
     * Turns one archetype objective template into a concrete objective. Point references are
     * resolved against the chain, and type-specific fields and default radii are filled in. An
     * unrecognised type name makes valueOf throw IllegalArgumentException.
     */
    private static JsonObject objective(JsonObject template, VillageMissionTypes.MissionRank rank,
                                        List<DutySites.Site> chain, Substitution words,
                                        List<ShinobiNpcTemplate> opposition,
                                        VillageMissionTypes.VillageId village) {
        VillageMissionTypes.ObjectiveType type = VillageMissionTypes.ObjectiveType.valueOf(
                template.get("type").getAsString().toUpperCase(Locale.ROOT));
        JsonObject objective = new JsonObject();
        objective.addProperty("id", template.get("id").getAsString());
        objective.addProperty("type", type.name());
        objective.addProperty("label", words.apply(template.get("label").getAsString()));
        JsonArray route = new JsonArray();
        if (template.has("route")) {
            for (JsonElement ref : template.getAsJsonArray("route")) {
                // Only the first point a reference resolves to is used, so a spawns reference
                // contributes just its first spawn to the route.
                route.add(point(resolve(ref.getAsString(), chain).get(0)));
            }
        } else {
            route.add(point(resolve(template.get("at").getAsString(), chain).get(0)));
        }
        // Without an explicit target, the count equals the number of route points.
        int target = template.has("target")
                ? rankValue(template.get("target"), rank) : route.size();
        objective.addProperty("target", target);
        if (type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || type == VillageMissionTypes.ObjectiveType.DEFEND) {
            // Combat objectives always use the first opposition template. Spawn points default to
            // every spawn of the anchor site ("0:spawns").
            objective.addProperty("template", opposition.get(0).getId());
            JsonArray spawns = new JsonArray();
            for (int[] spawn : resolve(template.has("spawns") ? template.get("spawns").getAsString() : "0:spawns",
                    chain)) {
                spawns.add(point(spawn));
            }
            objective.add("spawnPoints", spawns);
        }
        if (type == VillageMissionTypes.ObjectiveType.ESCORT) {
            // escort template id is per village: mission_escort_<village>_<escort>
            JsonElement kind = template.get("escort");
            // The escort kind is either a plain string or an object keyed by rank name.
            String escort = kind.isJsonPrimitive() ? kind.getAsString()
                    : kind.getAsJsonObject().get(rank.name()).getAsString();
            objective.addProperty("template", "mission_escort_"
                    + village.name().toLowerCase(Locale.ROOT) + "_" + escort);
            objective.addProperty("actorKey", template.has("actor")
                    ? template.get("actor").getAsString() : "client");
        }
        if (template.has("retain")) {
            objective.addProperty("retainActor", template.get("retain").getAsBoolean());
        }
        if (template.has("protect")) {
            objective.addProperty("protectActor", template.get("protect").getAsString());
        }
        if (type == VillageMissionTypes.ObjectiveType.INTERACT || type == VillageMissionTypes.ObjectiveType.DELIVER) {
            // Default actions are CONTACT for DELIVER and TAKE for INTERACT. interactionKind is
            // CONTACT only for the CONTACT action and CACHE for every other action.
            String action = template.has("action") ? template.get("action").getAsString()
                    : (type == VillageMissionTypes.ObjectiveType.DELIVER ? "CONTACT" : "TAKE");
            objective.addProperty("interactionAction", action);
            objective.addProperty("interactionVisual", template.has("visual")
                    ? template.get("visual").getAsString() : "NONE");
            objective.addProperty("interactionKind", "CONTACT".equals(action) ? "CONTACT" : "CACHE");
            if ("HOLD_INSPECT".equals(action)) {
                // 40 ticks is two seconds at Minecraft's standard 20 ticks per second.
                objective.addProperty("holdTicks", 40);
            }
        }
        double radius = template.has("radius") ? template.get("radius").getAsDouble()
                : defaultRadius(type);
        objective.addProperty("radius", radius);
        // The default activation radius is the radius plus 4, but never below 10: radius 12 gives
        // 16, radius 5 gives 10.
        objective.addProperty("activationRadius", template.has("activation")
                ? template.get("activation").getAsDouble() : Math.max(10.0, radius + 4.0));
        objective.addProperty("coordinateStatus", "CONFIRMED");
        // The default navigation label is the anchor site's name, through the {site0} token.
        objective.addProperty("navigationLabel", words.apply(template.has("nav")
                ? template.get("nav").getAsString() : "{site0}"));
        objective.add("route", route);
        return objective;
    }

    private static double defaultRadius(VillageMissionTypes.ObjectiveType type) {
        switch (type) {
            case ELIMINATE:
            case DEFEND:
                return 12.0;
            case INTERACT:
                return 7.0;
            case ESCORT:
                return 5.0;
            case CAPTURE:
                return 10.0;
            default:
                return 8.0;
        }
    }

    /**
     * A plain number applies to every rank. A per-rank object must name this rank, or
     * IllegalArgumentException is thrown.
     */
    private static int rankValue(JsonElement element, VillageMissionTypes.MissionRank rank) {
        if (element.isJsonPrimitive()) {
            return element.getAsInt();
        }
        JsonObject byRank = element.getAsJsonObject();
        if (!byRank.has(rank.name())) {
            throw new IllegalArgumentException("Duty archetype target has no value for rank " + rank);
        }
        return byRank.get(rank.name()).getAsInt();
    }

    /** Resolves an archetype point id such as {@code 0:nav}, {@code 2:prop:1} or {@code 1:spawns}. */
    static List<int[]> resolve(String ref, List<DutySites.Site> chain) {
        String[] parts = ref.split(":");
        int index = Integer.parseInt(parts[0]);
        // The leading number indexes the chain, so a reference beyond a short chain throws instead
        // of wrapping.
        if (index < 0 || index >= chain.size()) {
            throw new IllegalArgumentException("Duty point " + ref + " names site " + index
                    + " of " + chain.size());
        }
        DutySites.Site site = chain.get(index);
        List<int[]> out = new ArrayList<>();
        switch (parts[1]) {
            case "nav":
                out.add(site.nav);
                break;
            case "prop":
                // The prop index wraps modulo the site's prop count: "2:prop:5" on a site with 3
                // props selects prop 2.
                out.add(site.props.get(Integer.parseInt(parts[2]) % site.props.size()));
                break;
            case "spawns": {
                // The optional third part limits the spawn count: "1:spawns:2" yields the first
                // two spawns, and a limit above the list size yields them all.
                int limit = parts.length > 2 ? Integer.parseInt(parts[2]) : site.spawns.size();
                for (int i = 0; i < Math.min(limit, site.spawns.size()); i++) {
                    out.add(site.spawns.get(i));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Duty point " + ref + " uses unknown anchor " + parts[1]);
        }
        return out;
    }

    /**
     * Every generated point is stamped as an overworld coordinate taken from a duty site.
     */
    private static JsonObject point(int[] xyz) {
        JsonObject point = new JsonObject();
        point.addProperty("x", xyz[0]);
        point.addProperty("y", xyz[1]);
        point.addProperty("z", xyz[2]);
        point.addProperty("dimension", "minecraft:overworld");
        point.addProperty("coordinateSource", "DUTY_SITE");
        return point;
    }

    private static JsonArray strings(Collection<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(new JsonPrimitive(String.valueOf(value)));
        }
        return array;
    }

    /**
     * Collects archetype themes, then faction themes, then themes induced from each chain site's
     * place tags, then compositional themes. The LinkedHashSet keeps that insertion order and
     * drops duplicates, and the final set passes through DutyThemes.require.
     */
    static List<String> themes(VillageMissionTypes.VillageId village,
                               DutyArchetypes.Archetype archetype, List<DutySites.Site> chain,
                               DutyFactions.Faction faction) {
        Set<String> themes = new LinkedHashSet<>(archetype.themes);
        themes.addAll(faction.themes);
        /* Place-derived theme induction: a site's place tag implies a
         * gameplay theme, so the archetype need not declare every
         * site-local theme itself. */
        for (DutySites.Site site : chain) {
            for (String tag : site.tags) {
                String theme = placeTheme(tag);
                if (theme != null) {
                    themes.add(theme);
                }
            }
            if (site.tags.contains("neutral")) {
                themes.add("neutral_lands");
            }
        }
        // Harbor and island imply coastal, so a harbor-only chain still gains the coastal theme
        // and qualifies for the coastal combinations below.
        boolean coastal = themes.contains("coastal") || themes.contains("harbor")
                || themes.contains("island");
        if (coastal) {
            themes.add("coastal");
        }
        /* Compositional themes derived from kind and place combinations. */
        if (themes.contains("escort") && coastal) {
            themes.add("coastal_escort");
        }
        if (themes.contains("patrol") && (themes.contains("border")
                || themes.contains("outpost") || themes.contains("road") || coastal)) {
            themes.add("border_scouting");
        }
        // Only the anchor's zone is checked, not the zones of later chain sites.
        if (village == VillageMissionTypes.VillageId.LEAF && themes.contains("patrol")
                && "land_of_fire_north".equals(chain.get(0).zone)) {
            themes.add("north_border");
        }
        if (village == VillageMissionTypes.VillageId.SAND && themes.contains("desert")) {
            if (themes.contains("patrol")) {
                themes.add("desert_patrol");
            }
            if (themes.contains("escort")) {
                themes.add("desert_caravan");
            }
        }
        if ((themes.contains("mine") || themes.contains("quarry")) && themes.contains("raid")) {
            themes.add("quarry_mines");
        }
        if (themes.contains("grove") && themes.contains("patrol")) {
            themes.add("grove_patrol");
        }
        if (themes.contains("harbor") && themes.contains("saboteurs")) {
            themes.add("harbor_saboteurs");
        }
        return DutyThemes.require(themes, "Generated Duty");
    }

    /** Maps place tags to theme ids. */
    private static String placeTheme(String tag) {
        // Tags not listed here yield null and add no theme. Several tags collapse to one theme;
        // for example cave, cavern and underground all map to underground.
        switch (tag) {
            case "coast": return "coastal";
            case "harbor":
            case "port": return "harbor";
            case "island": return "island";
            case "desert": return "desert";
            case "mesa": return "mesa";
            case "road": return "road";
            case "bridge": return "bridge";
            case "grove": return "grove";
            case "forest": return "forest";
            case "mountain": return "mountain";
            case "highlands": return "highlands";
            case "snow": return "snow";
            case "underground":
            case "cave":
            case "cavern": return "underground";
            case "mine": return "mine";
            case "quarry": return "quarry";
            case "ruin": return "ruins";
            case "shrine":
            case "temple": return "shrine";
            case "settlement":
            case "farm": return "settlement";
            case "outpost":
            case "tower":
            case "fortress": return "outpost";
            case "waterfall": return "waterfall";
            case "lake": return "lake";
            default: return null;
        }
    }

    /**
     * Ignores height: (0, y, 0) to (300, y, 400) is 500 whatever the y values.
     */
    static double horizontal(int[] a, int[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    /** SHA-256-derived 63-bit deterministic hash: stable across JVM runs. */
    static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            // Packs the first 8 digest bytes big-endian. Masking off the sign bit keeps the value
            // non-negative, so the % and floorMod uses elsewhere stay in range.
            long value = 0L;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (digest[i] & 0xFFL);
            }
            return value & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Expands {token} placeholders in titles, briefings and labels, in a fixed token order. */
    static final class Substitution {
        /**
         * Replacement pairs are applied in list order: three site tokens, then village, faction
         * words and direction.
         */
        private final String[][] pairs;

        Substitution(VillageMissionTypes.VillageId village, List<DutySites.Site> chain,
                     DutyFactions.Faction faction) {
            List<String[]> list = new ArrayList<>();
            // Chains shorter than three sites repeat their last site, so in a one-site chain
            // {site0}, {site1} and {site2} all become the anchor's name.
            for (int i = 0; i < 3; i++) {
                list.add(new String[]{"{site" + i + "}", chain.get(Math.min(i, chain.size() - 1)).name});
            }
            list.add(new String[]{"{village}", village.displayName()});
            list.add(new String[]{"{noun}", faction.noun});
            list.add(new String[]{"{plural}", faction.plural});
            list.add(new String[]{"{Plural}", capitalise(faction.plural)});
            list.add(new String[]{"{faction}", faction.name});
            list.add(new String[]{"{direction}", direction(WARPS[village.ordinal()], chain.get(0).nav)});
            pairs = list.toArray(new String[0][]);
        }

        /**
         * Each pair replaces every occurrence in the output of the previous pair, so text inserted
         * by an earlier token can still be expanded by a later one.
         */
        String apply(String text) {
            String out = text;
            for (String[] pair : pairs) {
                out = out.replace(pair[0], pair[1]);
            }
            return out;
        }

        private static String capitalise(String text) {
            return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }

        /**
         * Buckets the horizontal bearing from origin to anchor into eight 45-degree sectors.
         * Positive z is south, so dx=0, dz=100 gives 90°, sector 2, "south". dx=-100, dz=-100
         * gives -135°, which rounds to -3 and floorMods to 5, "north-west".
         */
        private static String direction(int[] from, int[] to) {
            double dx = to[0] - from[0];
            double dz = to[2] - from[2];
            double angle = Math.toDegrees(Math.atan2(dz, dx));
            String[] names = {"east", "south-east", "south", "south-west", "west", "north-west",
                    "north", "north-east"};
            int index = (int) Math.floorMod(Math.round(angle / 45.0), 8L);
            return names[index];
        }
    }
}
