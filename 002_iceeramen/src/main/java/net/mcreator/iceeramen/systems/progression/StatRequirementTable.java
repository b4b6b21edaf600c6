/*
 * Loads the stat gate table from a classpath JSON resource on first use and serves it through
 * static getters. parse turns the JSON into an immutable Data snapshot: hard gates per requirement
 * id, lane requirements per weapon, the nature forge lane with its per-tier ladder, and the soft
 * penalty floor. Every stat name is normalized and checked against ShinobiBuildSystem, and every
 * value must lie in 0..60. A malformed table therefore throws at first access instead of yielding
 * partial gates. softMultiplier turns a shortfall against a requirement into a scale between the
 * floor and one.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stat gates as data rather than code.
 *
 *  Hard gates, weapon requirements and the forge quality ladder are read from
 *  {@code data/iceeramen/stat_requirements.json} through this table.
 *
 *  Soft penalties scale by stat/requirement and floor out at
 *  {@code soft_penalty_floor}, so a fully unmet soft gate never drops a move to 0%. */
public final class StatRequirementTable {
    public static final String RESOURCE = "data/iceeramen/stat_requirements.json";

    /** Lane and minimum value a weapon needs. */
    public static final class WeaponRequirement {
        /**
         * When built by parse, lane is already normalized and known to be a build stat.
         */
        private final String lane;
        private final int requirement;

        WeaponRequirement(String lane, int requirement) {
            this.lane = lane;
            this.requirement = requirement;
        }

        public String lane() {
            return lane;
        }

        public int requirement() {
            return requirement;
        }
    }

    /**
     * parse builds this snapshot in full before it is published through the volatile field, so
     * readers never see a half-built table.
     */
    private static final class Data {
        final Map<String, Map<String, Integer>> hard;
        final Map<String, WeaponRequirement> weapons;
        final String forgeLane;
        final int[] forgeRequirementByTier;
        final double softFloor;

        Data(Map<String, Map<String, Integer>> hard, Map<String, WeaponRequirement> weapons, String forgeLane,
                int[] forgeRequirementByTier, double softFloor) {
            this.hard = hard;
            this.weapons = weapons;
            this.forgeLane = forgeLane;
            this.forgeRequirementByTier = forgeRequirementByTier;
            this.softFloor = softFloor;
        }
    }

    /**
     * Stays null until the first getter runs. It is volatile so that the lazy load in data()
     * publishes a fully constructed Data.
     */
    private static volatile Data data;

    private StatRequirementTable() {}

    /**
     * Uses double-checked locking. The unlocked read is the fast path, and the second read under
     * the class lock stops two threads from both loading. If load throws, nothing is stored and
     * the next call tries again.
     */
    private static Data data() {
        Data loaded = data;
        if (loaded == null) {
            synchronized (StatRequirementTable.class) {
                loaded = data;
                if (loaded == null) {
                    loaded = load();
                    data = loaded;
                }
            }
        }
        return loaded;
    }

    private static Data load() {
        // The resource is resolved through the class loader, so the path has no leading slash. A
        // missing resource throws rather than falling back to empty gates.
        InputStream stream = StatRequirementTable.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (stream == null)
            throw new IllegalStateException("Missing stat requirement table " + RESOURCE + ".");
        // try-with-resources closes the reader and, with it, the stream. The JSON is read as UTF-8
        // and must have an object at its root.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return parse(new JsonParser().parse(reader).getAsJsonObject());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + RESOURCE + ".", exception);
        }
    }

    static Data parse(JsonObject root) {
        // This default is kept when the rules block or its key is absent.
        double floor = 0.55;
        if (root.has("rules") && root.getAsJsonObject("rules").has("soft_penalty_floor"))
            floor = root.getAsJsonObject("rules").get("soft_penalty_floor").getAsDouble();
        // The range test is negated so that NaN, which fails both comparisons, is rejected as
        // well.
        if (!(floor >= 0 && floor <= 1))
            throw new IllegalStateException("soft_penalty_floor must be in 0..1: " + floor);

        Map<String, Map<String, Integer>> hard = new LinkedHashMap<>();
        // Each hard entry must carry a req object. LinkedHashMap keeps the JSON order, so gates
        // are listed in file order.
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("hard").entrySet()) {
            JsonObject req = entry.getValue().getAsJsonObject().getAsJsonObject("req");
            Map<String, Integer> gates = new LinkedHashMap<>();
            // Keys are normalized before insertion. Two spellings that normalize to the same stat
            // collapse into one entry, and the later value wins.
            for (Map.Entry<String, JsonElement> stat : req.entrySet())
                gates.put(requireStat(stat.getKey(), entry.getKey()),
                        requireValue(stat.getValue().getAsInt(), entry.getKey()));
            // An entry with an empty req throws, instead of becoming a gate that is always met.
            if (gates.isEmpty())
                throw new IllegalStateException("Stat requirement " + entry.getKey() + " has no stats.");
            hard.put(entry.getKey(), Collections.unmodifiableMap(gates));
        }

        Map<String, WeaponRequirement> weapons = new LinkedHashMap<>();
        // soft_weapons is optional. Without it, weapon() returns null for every item path.
        if (root.has("soft_weapons")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("soft_weapons").entrySet()) {
                JsonObject weapon = entry.getValue().getAsJsonObject();
                weapons.put(entry.getKey(), new WeaponRequirement(
                        requireStat(weapon.get("lane").getAsString(), entry.getKey()),
                        requireValue(weapon.get("req").getAsInt(), entry.getKey())));
            }
        }

        // The defaults are lane chakra and a six-slot ladder of zeros, so no forge tier needs
        // anything when the section is absent.
        String forgeLane = "chakra";
        int[] forge = {0, 0, 0, 0, 0, 0};
        if (root.has("soft_nature_forge")) {
            JsonObject nature = root.getAsJsonObject("soft_nature_forge");
            forgeLane = requireStat(nature.get("lane").getAsString(), "soft_nature_forge");
            List<Integer> tiers = new ArrayList<>();
            for (JsonElement tier : nature.getAsJsonArray("req_by_tier"))
                tiers.add(requireValue(tier.getAsInt(), "soft_nature_forge"));
            // A present section replaces the default ladder outright, using its own length. An
            // empty req_by_tier yields an empty ladder, which forgeRequirement treats as no
            // requirement.
            forge = new int[tiers.size()];
            for (int i = 0; i < forge.length; i++) forge[i] = tiers.get(i);
        }
        return new Data(Collections.unmodifiableMap(hard), Collections.unmodifiableMap(weapons), forgeLane,
                forge, floor);
    }

    private static String requireStat(String stat, String owner) {
        // Normalization comes first, so the stored key is the canonical form that isBuildStat
        // checks.
        String normalized = ShinobiBuildSystem.normalizeStat(stat);
        if (!ShinobiBuildSystem.isBuildStat(normalized))
            throw new IllegalStateException("Stat requirement " + owner + " uses unknown stat " + stat + ".");
        return normalized;
    }

    private static int requireValue(int value, String owner) {
        // Accepts 0 through 60 inclusive. Anything else throws and names the owning entry.
        if (value < 0 || value > 60)
            throw new IllegalStateException("Stat requirement " + owner + " is out of range: " + value + ".");
        return value;
    }

    /** Requirement id to its hard gates. */
    public static Map<String, Map<String, Integer>> hardGates() {
        return data().hard;
    }

    public static Map<String, Integer> hardGate(String requirementId) {
        // Null is returned both for a null id and for an id with no hard gate.
        return requirementId == null ? null : data().hard.get(requirementId);
    }

    /** Apply a requirement's hard gate, if it has one. */
    static JutsuRequirement applyHardGate(JutsuRequirement requirement) {
        Map<String, Integer> gates = hardGate(requirement.getId());
        // A requirement without a table entry is returned unchanged.
        return gates == null ? requirement : requirement.withStatRequirements(gates);
    }

    public static Map<String, WeaponRequirement> weapons() {
        return data().weapons;
    }

    public static WeaponRequirement weapon(String itemPath) {
        return itemPath == null ? null : data().weapons.get(itemPath);
    }

    public static String forgeLane() {
        return data().forgeLane;
    }

    /** Stat needed for forge tier {@code tier}. Tier 0 or below needs nothing; tiers past the
     *  end of the ladder use its last value. */
    public static int forgeRequirement(int tier) {
        int[] byTier = data().forgeRequirementByTier;
        if (tier <= 0 || byTier.length == 0) return 0;
        // The tier indexes the ladder directly and is clamped to the last slot, so slot 0 is read
        // only from a one-slot ladder. With the ladder [0, 10, 20, 30, 40, 50], tier 3 needs 30
        // and tier 9 needs 50.
        return byTier[Math.min(tier, byTier.length - 1)];
    }

    public static double softPenaltyFloor() {
        return data().softFloor;
    }

    /** Multiplier for a move whose lane {@code stat} sits short of {@code requirement}. One at
     *  the gate, the configured floor at zero, linear in between. */
    public static double softMultiplier(double stat, int requirement) {
        // An ungated or met requirement returns full strength. Otherwise, with floor 0.55 and
        // requirement 40, a stat of 20 gives 0.55 + 0.45 * 20 / 40 = 0.775. A negative stat is
        // clamped to zero and gives exactly the floor.
        if (requirement <= 0 || stat >= requirement) return 1.0;
        double floor = softPenaltyFloor();
        return floor + (1.0 - floor) * Math.max(0.0, stat) / requirement;
    }
}
