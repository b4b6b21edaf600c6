package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveDefinition;

public final class ShinobiNpcTemplateRegistry {
    /**
     * These arrays are snapshots taken when this class is initialized. Later changes to the
     * definition's pools are not reflected here.
     */
    private static final String[] ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS = EnhancedClanWaveDefinition.naturePool()
            .toArray(new String[0]);

    private static final String[] ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS = EnhancedClanWaveDefinition.kekkeiPool()
            .toArray(new String[0]);

    private static final String[] ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS = EnhancedClanWaveDefinition.clanPool()
            .toArray(new String[0]);

    private static final String[] ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS = EnhancedClanWaveDefinition.elitePool()
            .toArray(new String[0]);

    private static final String[] ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS = EnhancedClanWaveDefinition.bodyguardTemplateIds()
            .toArray(new String[0]);

    private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = {"kg_world_boss_onoki", "kg_world_boss_mu",
            "kg_world_boss_roshi", "kg_world_boss_haku", "kg_world_boss_pakura", "kg_world_boss_mei"};

    private static final String[] FACILITY_DEFENSE_GUARD_TEMPLATE_IDS = {"facility_defense_guard_nature",
            "facility_defense_guard_elemental", "facility_defense_guard_clan", "facility_defense_guard_boiling",
            "facility_defense_guard_ice", "facility_defense_guard_sage"};

    private static final String[] FACILITY_DEFENSE_BOSS_TEMPLATE_IDS = {"facility_defense_boss_haku",
            "facility_defense_boss_mei", "facility_defense_boss_pakura", "facility_defense_boss_dust",
            "facility_defense_boss_sage"};

    private static final Map<String, ShinobiNpcTemplate> TEMPLATES = new LinkedHashMap<>();

    private static final Map<String, Double> FOREST_WEIGHTS = new LinkedHashMap<>();

    private static final Map<String, String> FOREST_VILLAGES = new LinkedHashMap<>();

    private static final Map<String, String> STORY_CLONE_SOURCES = new LinkedHashMap<>();

    private ShinobiNpcTemplateRegistry() {}

    /**
     * Blank ids throw, while an unknown id returns null. The lookup uses the id exactly as given,
     * untrimmed.
     */
    public static ShinobiNpcTemplate find(String id) {
        if (id == null || id.trim().isEmpty())
            throw new IllegalArgumentException("NPC template id is required.");
        return TEMPLATES.get(id);
    }

    public static ShinobiNpcTemplate get(String id) {
        return require(id, "NPC template lookup");
    }

    public static int nightOfTragedyProfileCount() {
        return NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length;
    }

    public static List<String> enhancedClanBossIds() {
        // The array is copied before wrapping, so callers get a read-only list and cannot write
        // through to the registry's array.
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(ENHANCED_CLAN_BOSS_TEMPLATE_IDS, ENHANCED_CLAN_BOSS_TEMPLATE_IDS.length)));
    }

    public static boolean isEnhancedClanBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
            if (id.equals(templateId))
                return true;
        }
        return false;
    }

    public static List<String> enhancedClanWaveNatureTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveKgTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveClanTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveEliteTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveBodyguardTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS);
    }

    /**
     * Pools are joined in this order without removing duplicates, so an id present in two pools
     * appears twice.
     */
    public static List<String> enhancedClanWaveCombatantTemplateIds() {
        List<String> ids = new ArrayList<>();
        appendIds(ids, ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS);
        return Collections.unmodifiableList(ids);
    }

    public static int enhancedClanWaveBodyguardPairCount() {
        return EnhancedClanWaveDefinition.bodyguardPairs().size();
    }

    /**
     * The rotation is passed straight to the definition, which decides how it maps to a pair.
     */
    public static List<String> enhancedClanWaveBodyguardPairForRotation(int rotation) {
        EnhancedClanWaveDefinition.BodyguardPair pair = EnhancedClanWaveDefinition.selectBodyguardPair(rotation);
        return Collections.unmodifiableList(Arrays.asList(pair.getFirstTemplateId(), pair.getSecondTemplateId()));
    }

    public static boolean isEnhancedClanEncounterTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        // The wave keeper id counts as part of the encounter even though it is in none of the
        // pools.
        return "enhanced_clan_wave_keeper".equals(templateId) || isEnhancedClanBossTemplate(templateId)
                || contains(ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS, templateId);
    }

    public static List<String> stormsteelDefenderIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(STORMSTEEL_DEFENDER_TEMPLATE_IDS, STORMSTEEL_DEFENDER_TEMPLATE_IDS.length)));
    }

    /**
     * Tiers are 1-based: tier 1 maps to index 0.
     */
    public static String stormsteelDefenderIdForTier(int defenseTier) {
        if (defenseTier < 1 || defenseTier > STORMSTEEL_DEFENDER_TEMPLATE_IDS.length)
            throw new IllegalArgumentException("Stormsteel defense tier must be between 1 and " + STORMSTEEL_DEFENDER_TEMPLATE_IDS.length + '.');
        return STORMSTEEL_DEFENDER_TEMPLATE_IDS[defenseTier - 1];
    }

    /**
     * Returns the 1-based tier, or 0 when the id is blank or not a defender.
     * isStormsteelDefenderTemplate relies on that 0.
     */
    public static int stormsteelDefenderTier(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return 0;
        for (int index = 0; index < STORMSTEEL_DEFENDER_TEMPLATE_IDS.length; index++)
            if (STORMSTEEL_DEFENDER_TEMPLATE_IDS[index].equals(templateId))
                return index + 1;
        return 0;
    }

    public static boolean isStormsteelDefenderTemplate(String templateId) {
        return stormsteelDefenderTier(templateId) > 0;
    }

    public static List<String> facilityDefenseGuardIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS, FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length)));
    }

    public static List<String> facilityDefenseBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS, FACILITY_DEFENSE_BOSS_TEMPLATE_IDS.length)));
    }

    public static String facilityDefenseGuardIdForTier(int guardTier) {
        if (guardTier < 1 || guardTier > FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length)
            throw new IllegalArgumentException("Facility-defense guard tier must be between 1 and " + FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length + '.');
        return FACILITY_DEFENSE_GUARD_TEMPLATE_IDS[guardTier - 1];
    }

    public static boolean isFacilityDefenseGuardTemplate(String templateId) {
        return contains(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS, templateId);
    }

    public static boolean isFacilityDefenseBossTemplate(String templateId) {
        return contains(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS, templateId);
    }

    /**
     * Unlike the spawn resolver, this also accepts the safe-fallback template id.
     */
    public static boolean isFacilityDefenseTemplate(String templateId) {
        return "facility_defense_guard_safe_fallback".equals(templateId)
                || isFacilityDefenseGuardTemplate(templateId)
                || isFacilityDefenseBossTemplate(templateId);
    }

    /**
     * Only ids from the guard or boss lists are accepted. The safe-fallback id itself is rejected
     * here even though isFacilityDefenseTemplate accepts it.
     */
    public static ShinobiNpcTemplate facilityDefenseSpawnTemplateOrFallback(String templateId) {
        if (!isFacilityDefenseGuardTemplate(templateId) && !isFacilityDefenseBossTemplate(templateId))
            throw new IllegalArgumentException("Facility-defense spawn resolution requires a reserved template ID: "
                    + String.valueOf(templateId) + '.');
        ShinobiNpcTemplate requested = require(templateId, "Facility-defense roster");
        ShinobiNpcTemplate fallback = require(
                "facility_defense_guard_safe_fallback",
                "Facility-defense safe fallback"
        );
        // The fallback is checked before the requested template is used. A broken fallback
        // therefore fails every call, even when the requested template is valid.
        NpcProgressionLoadoutValidator.requireValid(fallback, "Facility-defense safe fallback");
        return NpcProgressionLoadoutValidator.isValid(requested) ? requested : fallback;
    }

    public static ShinobiNpcTemplate stormsteelSpawnTemplateOrFallback(String templateId) {
        if (!isStormsteelDefenderTemplate(templateId)) {
            throw new IllegalArgumentException("Stormsteel spawn resolution requires a reserved defender id: "
                    + String.valueOf(templateId) + '.');
        }
        return validStormsteelTemplateOrFallback(
                require(templateId, "Stormsteel facility defense roster"),
                require(
                        "stormsteel_rain_safe_fallback",
                        "Stormsteel facility safe fallback"
                )
        );
    }

    static ShinobiNpcTemplate validStormsteelTemplateOrFallback(
            ShinobiNpcTemplate requested,
            ShinobiNpcTemplate fallback
    ) {
        // The fallback must pass validation on every call, and the requested template is used only
        // if it passes too.
        NpcProgressionLoadoutValidator.requireValid(fallback, "Stormsteel facility safe fallback");
        return NpcProgressionLoadoutValidator.isValid(requested) ? requested : fallback;
    }

    public static List<String> storyCloneIds() {
        return Collections.unmodifiableList(new ArrayList<>(STORY_CLONE_SOURCES.keySet()));
    }

    public static boolean isStoryCloneTemplate(String templateId) {
        return templateId != null && STORY_CLONE_SOURCES.containsKey(templateId);
    }

    public static String storyCloneSource(String templateId) {
        return templateId == null ? null : STORY_CLONE_SOURCES.get(templateId);
    }

    public static String storyCloneIdFor(String sourceTemplateId) {
        // A clone id is the source id prefixed with "story_". Null is returned when no such clone
        // is registered.
        String expected = "story_" + sourceTemplateId;
        return STORY_CLONE_SOURCES.containsKey(expected) ? expected : null;
    }

    public static List<String> kgWorldBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(KG_WORLD_BOSS_TEMPLATE_IDS, KG_WORLD_BOSS_TEMPLATE_IDS.length)));
    }

    public static boolean isKgWorldBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        for (String id : KG_WORLD_BOSS_TEMPLATE_IDS) {
            if (id.equals(templateId))
                return true;
        }
        return false;
    }

    /**
     * Profile codes are 0-based and must be below nightOfTragedyProfileCount().
     */
    public static String nightOfTragedyTemplateId(int profileCode) {
        if (profileCode < 0 || profileCode >= NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length) {
            throw new IllegalArgumentException("Night of Tragedy NPC profile code must be between 0 and "
                    + (NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length - 1) + ": " + profileCode + '.');
        }
        return NIGHT_OF_TRAGEDY_TEMPLATE_IDS[profileCode];
    }

    public static String nightOfTragedySkinPath(int rosterSkinIndex) {
        // floorMod wraps any index, including negatives, into range. Example: with 4 skins, -1
        // selects the last one and 5 selects the second.
        return NIGHT_OF_TRAGEDY_SKINS[Math.floorMod(rosterSkinIndex, NIGHT_OF_TRAGEDY_SKINS.length)];
    }

    public static boolean isNightOfTragedyTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return false;
        }
        for (String id : NIGHT_OF_TRAGEDY_TEMPLATE_IDS) {
            if (id.equals(templateId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Profile codes 3 and 4 are treated as this group. The call throws if fewer than five profiles
     * exist.
     */
    public static boolean isNightOfTragedyMangekyoTemplate(String templateId) {
        return nightOfTragedyTemplateId(3).equals(templateId)
                || nightOfTragedyTemplateId(4).equals(templateId);
    }

    /**
     * Turns an unknown id into an IllegalStateException that names the caller's source. Blank ids
     * still throw IllegalArgumentException from find.
     */
    public static ShinobiNpcTemplate require(String id, String source) {
        ShinobiNpcTemplate template = find(id);
        if (template == null)
            throw new IllegalStateException(source + " references unknown NPC template " + id + '.');
        return template;
    }

    /**
     * This is a read-only view, not a copy. It reflects any later changes to the registry.
     */
    public static Collection<ShinobiNpcTemplate> all() {
        return Collections.unmodifiableCollection(TEMPLATES.values());
    }

    /**
     * Builds a new list on each call, in registry insertion order. Bosses, inactive templates and
     * templates with non-positive spawn weight are left out.
     */
    public static List<ShinobiNpcTemplate> ambientForTier(ShinobiRankTier tier) {
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (ShinobiNpcTemplate template : TEMPLATES.values()) {
            if (template.isActiveForSpawning()
                    && !template.isBoss()
                    && template.getTier() == tier
                    && template.getSpawnWeight() > 0)
                result.add(template);
        }
        return result;
    }

    public static ShinobiNpcTemplate randomAmbientForLevel(int level, Random random) {
        requireRandom(random, "ambient NPC template selection");
        return weighted(ambientForTier(ShinobiRankTier.forLevel(level)), random);
    }

    public static ShinobiNpcTemplate randomNaturalAmbientForLevel(int level, Random random) {
        requireRandom(random, "natural NPC template selection");
        ShinobiRankTier maximum = ShinobiRankTier.forLevel(level);
        ShinobiRankTier[] tiers = ShinobiRankTier.values();
        List<List<ShinobiNpcTemplate>> pools = new ArrayList<>();
        List<Double> routeWeights = new ArrayList<>();
        double totalWeight = 0;
        // Only tiers up to the level's own tier are considered. A tier with no route weight or no
        // natural candidate is dropped, so the remaining tiers share the whole roll.
        for (int index = 0; index <= maximum.ordinal() && index < tiers.length; index++) {
            double routeWeight = naturalTierWeight(tiers[index]);
            if (routeWeight <= 0)
                continue;
            List<ShinobiNpcTemplate> pool = new ArrayList<>();
            for (ShinobiNpcTemplate template : ambientForTier(tiers[index])) {
                // ambientForTier already keeps only active templates, so this check does not
                // narrow the pool further.
                if (canSpawnNaturally(template))
                    pool.add(template);
            }
            if (!pool.isEmpty()) {
                pools.add(pool);
                routeWeights.add(routeWeight);
                totalWeight += routeWeight;
            }
        }
        if (totalWeight > 0) {
            // Two-stage pick: first a rank tier by route weight, then a template within that
            // tier's pool. Example: if the level maps to B and D, C and B all have natural
            // candidates, the total is 28 + 22 + 16 = 66, so D is chosen with probability 28/66.
            double pick = random.nextDouble() * totalWeight;
            for (int index = 0; index < pools.size(); index++) {
                pick -= routeWeights.get(index);
                if (pick <= 0)
                    return weighted(pools.get(index), random);
            }
            // Reached only if floating-point rounding leaves the roll just above zero after the
            // last route weight is subtracted.
            return weighted(pools.get(pools.size() - 1), random);
        }
        throw new IllegalStateException("No natural NPC templates are available for level "
                + level + " and tier " + maximum + '.');
    }

    /**
     * Forest order follows FOREST_WEIGHTS insertion order. Ids with no registered template are
     * skipped rather than rejected.
     */
    public static List<ShinobiNpcTemplate> forestOfDeathTemplates() {
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (String id : FOREST_WEIGHTS.keySet()) {
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning())
                result.add(template);
        }
        return result;
    }

    public static ShinobiNpcTemplate randomForestOfDeath(Random random) {
        requireRandom(random, "Forest of Death NPC template selection");
        return weightedForest(forestOfDeathTemplates(), random);
    }

    public static String randomForestVillage(Random random) {
        requireRandom(random, "Forest of Death village selection");
        // Weights are summed per village, so a village with templates weighted 2 and 3 gets 5.
        // Insertion order is kept, so a seeded Random always gives the same village.
        Map<String, Double> villageWeights = new LinkedHashMap<>();
        double total = 0;
        for (Map.Entry<String, Double> entry : FOREST_WEIGHTS.entrySet()) {
            String village = FOREST_VILLAGES.get(entry.getKey());
            ShinobiNpcTemplate template = find(entry.getKey());
            if (village == null || village.isEmpty()
                    || template == null || !template.isActiveForSpawning())
                continue;
            double weight = Math.max(0, entry.getValue());
            villageWeights.put(village, villageWeights.containsKey(village)
                    ? villageWeights.get(village) + weight : weight);
            total += weight;
        }
        // Falls back to "leaf" when no active, village-tagged forest template has positive weight.
        if (total <= 0 || villageWeights.isEmpty()) {
            return "leaf";
        }
        double pick = random.nextDouble() * total;
        for (Map.Entry<String, Double> entry : villageWeights.entrySet()) {
            pick -= Math.max(0, entry.getValue());
            if (pick <= 0)
                return entry.getKey();
        }
        // Only reached through a rounding remainder. It returns the first village in insertion
        // order.
        return villageWeights.keySet().iterator().next();
    }

    public static ShinobiNpcTemplate randomForestOfDeathForVillage(String village, Random random) {
        requireRandom(random, "Forest of Death village NPC template selection");
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (String id : FOREST_WEIGHTS.keySet()) {
            if (village == null || !village.equals(FOREST_VILLAGES.get(id)))
                continue;
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning())
                result.add(template);
        }
        // A null village, or one with no active templates, falls back to a pick from the whole
        // forest pool.
        return result.isEmpty() ? randomForestOfDeath(random) : weightedForest(result, random);
    }

    public static boolean isForestOfDeathTemplate(ShinobiNpcTemplate template) {
        return template != null && FOREST_WEIGHTS.containsKey(template.getId());
    }

    /**
     * Lower ranks get more weight. Any tier not listed here scores 0 and never spawns naturally.
     */
    private static double naturalTierWeight(ShinobiRankTier tier) {
        if (tier == ShinobiRankTier.D) {
            return 28.0;
        }
        if (tier == ShinobiRankTier.C) {
            return 22.0;
        }
        if (tier == ShinobiRankTier.B) {
            return 16.0;
        }
        if (tier == ShinobiRankTier.A) {
            return 10.0;
        }
        return 0.0;
    }

    private static boolean canSpawnNaturally(ShinobiNpcTemplate template) {
        return template != null && template.isActiveForSpawning();
    }

    public static ShinobiNpcTemplate weighted(List<ShinobiNpcTemplate> templates, Random random) {
        requireRandom(random, "weighted NPC template selection");
        if (templates == null || templates.isEmpty())
            throw new IllegalStateException("Cannot choose an NPC template from an empty candidate list.");
        List<ShinobiNpcTemplate> validCandidates = new ArrayList<>();
        for (ShinobiNpcTemplate candidate : templates) {
            if (candidate != null && candidate.isActiveForSpawning())
                validCandidates.add(candidate);
        }
        if (validCandidates.isEmpty()) {
            throw new IllegalStateException("Cannot choose an NPC template because every candidate is inactive.");
        }
        double total = 0;
        for (ShinobiNpcTemplate template : validCandidates)
            total += requireSelectionWeight(template);
        if (total <= 0)
            throw new IllegalStateException("Cannot choose an NPC template because all candidate spawn weights are zero.");
        // The roll falls in [0, total). A candidate is chosen as soon as the running remainder
        // reaches zero or below. Example: weights 1 and 3 give total 4, and a roll of 1.0 picks
        // the first.
        double pick = random.nextDouble() * total;
        for (ShinobiNpcTemplate template : validCandidates) {
            pick -= requireSelectionWeight(template);
            if (pick <= 0)
                return template;
        }
        // Covers a rounding remainder left after the last subtraction. It is not a normal outcome.
        return validCandidates.get(validCandidates.size() - 1);
    }

    private static ShinobiNpcTemplate weightedForest(List<ShinobiNpcTemplate> templates, Random random) {
        requireRandom(random, "weighted Forest of Death NPC template selection");
        if (templates == null || templates.isEmpty())
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template from an empty candidate list.");
        double total = 0;
        for (ShinobiNpcTemplate template : templates) {
            if (template == null || !template.isActiveForSpawning())
                continue;
            // Templates without a forest weight count as 0, and negative weights are clamped to 0.
            // Such templates add nothing to the total and cannot be chosen by the roll itself.
            total += Math.max(0, FOREST_WEIGHTS.containsKey(template.getId())
                    ? FOREST_WEIGHTS.get(template.getId()) : 0);
        }
        if (total <= 0)
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template because all candidate weights are zero.");
        double pick = random.nextDouble() * total;
        ShinobiNpcTemplate lastActiveCandidate = null;
        for (ShinobiNpcTemplate template : templates) {
            if (template == null || !template.isActiveForSpawning())
                continue;
            lastActiveCandidate = template;
            pick -= Math.max(0, FOREST_WEIGHTS.containsKey(template.getId())
                    ? FOREST_WEIGHTS.get(template.getId()) : 0);
            if (pick <= 0)
                return template;
        }
        // The last active candidate covers a rounding remainder. It is taken whatever its weight.
        if (lastActiveCandidate != null)
            return lastActiveCandidate;
        throw new IllegalStateException("Cannot choose a Forest of Death NPC template because every candidate is inactive.");
    }
}
