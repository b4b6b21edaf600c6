/*
 * Builds one in-memory catalogue of every shinobi NPC template when the class is initialized, then
 * answers lookups and random spawn picks from it. The static block registers each template through
 * add, which checks the id, name, tier and skin path and refuses duplicate ids. The block ends by
 * checking every loadout entry against NpcJutsuRegistry, so a bad entry stops class loading
 * instead of failing at spawn time. Fixed roster arrays pin the ids of the Night of Tragedy,
 * enhanced clan boss and KG world boss groups, and two side maps give Forest of Death templates
 * their own weight and village. Random picks subtract weights in registration order from a single
 * nextDouble draw taken from a Random the caller must supply.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinition;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry;

/**
 * Holds only static state and static methods, and the private constructor stops instances from
 * being made. Java runs the static initializer to completion before another class's first static
 * call here returns, so every map is full before any public method reads it.
 */
public final class ShinobiNpcTemplateRegistry {
   /**
    * Each profile code is also an index into NIGHT_OF_TRAGEDY_TEMPLATE_IDS, and nightUchiha turns
    * the code into its id through nightOfTragedyTemplateId. The constants, the array order and the
    * registration calls must therefore stay aligned. For example, NIGHT_PROFILE_MANGEKYO_ITACHI is
    * 4, which selects the fifth entry, itachi_night_uchiha_mangekyo_itachi.
    */
   public static final int NIGHT_PROFILE_BASE_FIRE = 0;
   public static final int NIGHT_PROFILE_BASE_WATER = 1;
   public static final int NIGHT_PROFILE_BASE_LIGHTNING = 2;
   /**
    * Codes 3 and 4 are the two that isNightOfTragedyMangekyoTemplate accepts, and they are also
    * the only S-tier profiles registered in addNightOfTragedyTemplates.
    */
   public static final int NIGHT_PROFILE_MANGEKYO_SASUKE = 3;
   public static final int NIGHT_PROFILE_MANGEKYO_ITACHI = 4;
   public static final int NIGHT_PROFILE_SASUKE_TECHNIQUE = 5;
   public static final int NIGHT_PROFILE_VETERAN_WATER = 6;
   public static final int NIGHT_PROFILE_VETERAN_LIGHTNING = 7;
   public static final int NIGHT_PROFILE_VETERAN_DUAL = 8;
   /**
    * Same prefix that skin() prepends and that validateTemplate requires; the Night of Tragedy
    * skin strings below write it out in full instead of building on this constant.
    */
   private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";
   /**
    * Order matters here: profile code N maps to entry N, nightOfTragedyProfileCount reports this
    * length of nine, and nightOfTragedyTemplateId rejects any code outside zero to eight.
    */
   private static final String[] NIGHT_OF_TRAGEDY_TEMPLATE_IDS = new String[]{
      "itachi_night_uchiha_base_fire",
      "itachi_night_uchiha_base_water",
      "itachi_night_uchiha_base_lightning",
      "itachi_night_uchiha_mangekyo_sasuke",
      "itachi_night_uchiha_mangekyo_itachi",
      "itachi_night_uchiha_sasuke_technique",
      "itachi_night_uchiha_veteran_water",
      "itachi_night_uchiha_veteran_lightning",
      "itachi_night_uchiha_veteran_dual"
   };
   /**
    * Six skins for Night of Tragedy rosters. nightOfTragedySkinPath picks one with a wrapped index
    * that is independent of the profile code, so any integer roster index resolves to a skin.
    */
   private static final String[] NIGHT_OF_TRAGEDY_SKINS = new String[]{
      "textures/entity/shinobi_imported/leaf1.png",
      "textures/entity/shinobi_imported/leaf2.png",
      "textures/entity/shinobi_imported/leaf3.png",
      "textures/entity/shinobi_imported/femaleleaf1.png",
      "textures/entity/shinobi_imported/femaleleaf2.png",
      "textures/entity/shinobi_imported/femaleleaf3.png"
   };
   /**
    * addEnhancedClanBoss builds each template id by adding a short suffix to this prefix, so every
    * entry in ENHANCED_CLAN_BOSS_TEMPLATE_IDS has to begin with it to pass the roster check.
    */
   private static final String ENHANCED_CLAN_BOSS_PREFIX = "enhanced_clan_boss_";
   /**
    * Fixed roster of fifteen ids. addEnhancedClanBoss refuses any id not listed here, and
    * enhancedClanBossIds and isEnhancedClanBossTemplate answer from this array alone, not from the
    * TEMPLATES map.
    */
   private static final String[] ENHANCED_CLAN_BOSS_TEMPLATE_IDS = new String[]{
      "enhanced_clan_boss_haku",
      "enhanced_clan_boss_itachi",
      "enhanced_clan_boss_kimimaro",
      "enhanced_clan_boss_pakura",
      "enhanced_clan_boss_han",
      "enhanced_clan_boss_mu",
      "enhanced_clan_boss_shikaku",
      "enhanced_clan_boss_shino",
      "enhanced_clan_boss_kushina",
      "enhanced_clan_boss_sasuke",
      "enhanced_clan_boss_zabuza",
      "enhanced_clan_boss_roshi",
      "enhanced_clan_boss_neji",
      "enhanced_clan_boss_obito",
      "enhanced_clan_boss_shisui"
   };
   /**
    * Fixed roster of six KG world boss ids. addKgWorldBoss checks each id against this list before
    * registering it, and kgWorldBossIds and isKgWorldBossTemplate read the array rather than the
    * registered map.
    */
   private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = new String[]{
      "kg_world_boss_onoki",
      "kg_world_boss_mu",
      "kg_world_boss_roshi",
      "kg_world_boss_haku",
      "kg_world_boss_pakura",
      "kg_world_boss_mei"
   };
   /**
    * Shared empty array passed as the signature moves of every phase that adds none, which keeps
    * enhancedPhase calls on a single argument shape.
    */
   private static final String[] NO_MOVES = new String[0];
   /**
    * Maps template id to template. LinkedHashMap keeps registration order, and all, ids,
    * activeIds, ambientForTier and the weighted pickers iterate in that order. Moving a
    * registration in the static block therefore changes which template a given random draw lands
    * on.
    */
   private static final Map<String, ShinobiNpcTemplate> TEMPLATES = new LinkedHashMap<>();
   /**
    * Forest of Death weights keyed by template id. Only addForest fills this map, and it clamps
    * each value to zero or more. weightedForest and randomForestVillage use these values in place
    * of the template's own spawn weight.
    */
   private static final Map<String, Double> FOREST_WEIGHTS = new LinkedHashMap<>();
   /**
    * Village for each Forest of Death template id, written in the same addForest call as
    * FOREST_WEIGHTS so the two maps hold the same keys. A null or blank village is stored as
    * rogue.
    */
   private static final Map<String, String> FOREST_VILLAGES = new LinkedHashMap<>();

   private ShinobiNpcTemplateRegistry() {
   }

    /**
     * A null or blank id throws IllegalArgumentException. A well-formed id that was never
     * registered returns null, so callers that need a template should go through get or require.
     */
    public static ShinobiNpcTemplate find(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("NPC template id is required.");
        }
        return TEMPLATES.get(id);
    }

    /**
     * Delegates to require with a fixed source label, so an unknown id surfaces as
     * IllegalStateException beginning with "NPC template lookup".
     */
    public static ShinobiNpcTemplate get(String id) {
        return require(id, "NPC template lookup");
    }

   /**
    * Returns the roster length, nine, which makes zero to eight the valid range for
    * nightOfTragedyTemplateId.
    */
   public static int nightOfTragedyProfileCount() {
      return NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length;
   }

    /**
     * Copies the roster before wrapping it unmodifiable, so callers can neither change the
     * returned list nor reach the private array through it.
     */
    public static List<String> enhancedClanBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(
                ENHANCED_CLAN_BOSS_TEMPLATE_IDS,
                ENHANCED_CLAN_BOSS_TEMPLATE_IDS.length)));
    }

    /**
     * Null and blank ids give false here, where find would throw. Matching is exact and
     * case-sensitive against the fifteen roster ids, and it does not check whether the template
     * was registered.
     */
    public static boolean isEnhancedClanBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return false;
        }
        for (String candidate : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
            if (candidate.equals(templateId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same defensive copy as enhancedClanBossIds, over the six KG world boss ids.
     */
    public static List<String> kgWorldBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(
                KG_WORLD_BOSS_TEMPLATE_IDS,
                KG_WORLD_BOSS_TEMPLATE_IDS.length)));
    }

    /**
     * Exact, case-sensitive roster match; a null or blank id returns false rather than throwing.
     */
    public static boolean isKgWorldBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return false;
        }
        for (String candidate : KG_WORLD_BOSS_TEMPLATE_IDS) {
            if (candidate.equals(templateId)) {
                return true;
            }
        }
        return false;
    }

   /**
    * Codes outside zero to eight throw IllegalArgumentException. The upper bound in the message is
    * computed from the array length, so it follows any change to the roster size.
    */
   public static String nightOfTragedyTemplateId(int profileCode) {
      if (profileCode < 0 || profileCode >= NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length) {
         throw new IllegalArgumentException(
            "Night of Tragedy NPC profile code must be between 0 and "
               + (NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length - 1)
               + ": "
               + profileCode
               + "."
         );
      }
      return NIGHT_OF_TRAGEDY_TEMPLATE_IDS[profileCode];
   }

   /**
    * Math.floorMod keeps the index in range for any int, including negatives. Index 7 gives 7 mod
    * 6 = 1, which is leaf2.png; index -1 gives 5, which is femaleleaf3.png.
    */
   public static String nightOfTragedySkinPath(int rosterSkinIndex) {
      return NIGHT_OF_TRAGEDY_SKINS[Math.floorMod(rosterSkinIndex, NIGHT_OF_TRAGEDY_SKINS.length)];
   }

   /**
    * Checks roster membership only, with the same null and blank handling as the other roster
    * tests.
    */
   public static boolean isNightOfTragedyTemplate(String templateId) {
      if (templateId == null || templateId.trim().isEmpty()) {
         return false;
      }
      for (String candidate : NIGHT_OF_TRAGEDY_TEMPLATE_IDS) {
         if (candidate.equals(templateId)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Both calls pass in-range constants, so neither can throw. A null templateId compares unequal
    * to both ids and yields false.
    */
   public static boolean isNightOfTragedyMangekyoTemplate(String templateId) {
      return nightOfTragedyTemplateId(NIGHT_PROFILE_MANGEKYO_SASUKE).equals(templateId)
         || nightOfTragedyTemplateId(NIGHT_PROFILE_MANGEKYO_ITACHI).equals(templateId);
   }

    /**
     * Goes through find, so a blank id still throws IllegalArgumentException first. Only a
     * well-formed unknown id reaches the IllegalStateException, whose message starts with the
     * caller's source label so the failing lookup site can be found.
     */
    public static ShinobiNpcTemplate require(String id, String source) {
        ShinobiNpcTemplate template = find(id);
        if (template == null) {
            throw new IllegalStateException(source + " references unknown NPC template " + id + ".");
        }
        return template;
    }

    /**
     * Read-only view backed by TEMPLATES, iterated in registration order.
     */
    public static Collection<ShinobiNpcTemplate> all() {
        return Collections.unmodifiableCollection(TEMPLATES.values());
    }

    /**
     * A template qualifies only if it is active for spawning, is not a boss, has exactly this tier
     * and has a spawn weight above zero. Templates registered with weight(0.0), such as the
     * mission, Forest of Death and squad entries, stay out of every ambient pool this way. A new
     * list is built on each call and may be empty.
     */
    public static List<ShinobiNpcTemplate> ambientForTier(ShinobiRankTier tier) {
        List<ShinobiNpcTemplate> result = new ArrayList();

        for (ShinobiNpcTemplate template : TEMPLATES.values()) {
            if (template.isActiveForSpawning() && !template.isBoss() && template.getTier() == tier && template.getSpawnWeight() > 0.0) {
                result.add(template);
            }
        }

        return result;
    }

    /**
     * Draws from one tier only, the one ShinobiRankTier.forLevel returns for the level. If that
     * tier has no qualifying template, weighted throws IllegalStateException.
     */
    public static ShinobiNpcTemplate randomAmbientForLevel(int shinobiLevel, Random random) {
        requireRandom(random, "ambient NPC template selection");
        List<ShinobiNpcTemplate> candidates = ambientForTier(ShinobiRankTier.forLevel(shinobiLevel));
        return weighted(candidates, random);
    }

    /**
     * Unlike randomAmbientForLevel, this can pick from every tier whose ordinal is at or below the
     * level's tier. It picks in two stages: first a tier by its fixed natural weight, then a
     * template inside that tier's pool by spawn weight.
     */
    public static ShinobiNpcTemplate randomNaturalAmbientForLevel(int shinobiLevel, Random random) {
        requireRandom(random, "natural NPC template selection");
        ShinobiRankTier highest = ShinobiRankTier.forLevel(shinobiLevel);
        ShinobiRankTier[] tiers = ShinobiRankTier.values();
        // orderedPools and orderedTierWeights are parallel lists: entry i of one is the pool that
        // entry i of the other weights, and both are filled in the same branch so their indexes
        // stay matched.
        List<List<ShinobiNpcTemplate>> orderedPools = new ArrayList();
        List<Double> orderedTierWeights = new ArrayList();
        double totalTierWeight = 0.0;

        // Visits tiers in enum declaration order up to and including highest. The second condition
        // only bounds the index against the values array.
        for (int ordinal = 0; ordinal <= highest.ordinal() && ordinal < tiers.length; ordinal++) {
            double tierWeight = naturalTierWeight(tiers[ordinal]);
            // A tier with zero natural weight is skipped before its pool is built. Every tier
            // other than D, C, B and A has zero weight.
            if (!(tierWeight <= 0.0)) {
                List<ShinobiNpcTemplate> candidates = new ArrayList();

                for (ShinobiNpcTemplate template : ambientForTier(tiers[ordinal])) {
                    if (canSpawnNaturally(template)) {
                        candidates.add(template);
                    }
                }

                // An empty pool is dropped together with its weight, so a tier with no candidates
                // can never be drawn and the remaining tiers share the total.
                if (!candidates.isEmpty()) {
                    orderedPools.add(candidates);
                    orderedTierWeights.add(tierWeight);
                    totalTierWeight += tierWeight;
                }
            }
        }

        // Example: if the kept pools are D, C and B with weights 28, 22 and 16, the total is 66. A
        // draw of 0.5 puts the cursor at 33. Subtracting 28 leaves 5, and subtracting 22 leaves
        // -17, so the C pool is used.
        if (totalTierWeight > 0.0) {
            double cursor = random.nextDouble() * totalTierWeight;

            for (int i = 0; i < orderedPools.size(); i++) {
                cursor -= orderedTierWeights.get(i);
                if (cursor <= 0.0) {
                    return weighted(orderedPools.get(i), random);
                }
            }

            // Reached only if floating-point rounding leaves the cursor just above zero after
            // every subtraction; the last pool then takes the remainder.
            return weighted(orderedPools.get(orderedPools.size() - 1), random);
        } else {
            // Raised when every tier up to highest was skipped, either for zero weight or for an
            // empty pool, so nothing can be drawn for this level.
            throw new IllegalStateException(
                "No natural NPC templates are available for level " + shinobiLevel + " and tier " + highest + "."
            );
        }
    }

    /**
     * Lists Forest of Death templates that are registered and active, in FOREST_WEIGHTS key order,
     * which is the order of the addForest calls.
     */
    public static List<ShinobiNpcTemplate> forestOfDeathTemplates() {
        List<ShinobiNpcTemplate> result = new ArrayList();

        for (String id : FOREST_WEIGHTS.keySet()) {
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning()) {
                result.add(template);
            }
        }

        return result;
    }

    /**
     * Picks among all Forest of Death templates by their FOREST_WEIGHTS values, whatever their
     * village.
     */
    public static ShinobiNpcTemplate randomForestOfDeath(Random random) {
        requireRandom(random, "Forest of Death NPC template selection");
        return weightedForest(forestOfDeathTemplates(), random);
    }

   /**
    * Adds up Forest weights per village, counting only templates that are registered and active,
    * and then draws one village from those sums. If all twelve Forest templates are active, the
    * sums are leaf 24, sound 9, mist 10.1, cloud 9, stone 9.9, sand 9, rain 8 and grass 7, for a
    * total of 86.
    */
   public static String randomForestVillage(Random random) {
      requireRandom(random, "Forest of Death village selection");
      Map<String, Double> weights = new LinkedHashMap<>();
      double total = 0.0;
      for (Map.Entry<String, Double> entry : FOREST_WEIGHTS.entrySet()) {
         String village = FOREST_VILLAGES.get(entry.getKey());
         ShinobiNpcTemplate template = find(entry.getKey());
         if (village != null && !village.isEmpty() && template != null && template.isActiveForSpawning()) {
            // Weights are already clamped when stored by addForest; clamping again keeps a village
            // sum from shrinking if a negative value were ever present.
            double weight = Math.max(0.0, entry.getValue());
            // Merges all of a village's templates into one entry, which keeps the position where
            // that village first appeared. Leaf collects 10, 7 and 7 from its genin, Nara and
            // Aburame templates.
            weights.put(village, weights.containsKey(village) ? weights.get(village) + weight : weight);
            total += weight;
         }
      }
      // When nothing is eligible, the method returns leaf instead of throwing, unlike the template
      // pickers.
      if (total <= 0.0 || weights.isEmpty()) {
         return "leaf";
      }
      // Example with the sums above: a draw of 0.5 gives a cursor of 43. After leaf it is 19,
      // after sound 10, and after mist's 10.1 it is -0.1, so mist is returned.
      double cursor = random.nextDouble() * total;
      for (Map.Entry<String, Double> entry : weights.entrySet()) {
         cursor -= Math.max(0.0, entry.getValue());
         if (cursor <= 0.0) {
            return entry.getKey();
         }
      }
      // Rounding fallback. It returns the first village inserted, whereas the template pickers
      // fall back to their last candidate.
      return weights.keySet().iterator().next();
   }

   /**
    * Keeps only Forest templates whose stored village equals the argument exactly and
    * case-sensitively. A null or unknown village, or one whose templates are all inactive, falls
    * back to a draw over every Forest template. For leaf, the pool is the leaf, Nara and Aburame
    * genin, weighted 10, 7 and 7 out of 24.
    */
   public static ShinobiNpcTemplate randomForestOfDeathForVillage(String village, Random random) {
      requireRandom(random, "Forest of Death village NPC template selection");
      List<ShinobiNpcTemplate> matches = new ArrayList<>();
      for (String id : FOREST_WEIGHTS.keySet()) {
         if (village != null && village.equals(FOREST_VILLAGES.get(id))) {
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning()) {
               matches.add(template);
            }
         }
      }
      return matches.isEmpty() ? randomForestOfDeath(random) : weightedForest(matches, random);
   }

    /**
     * Membership is checked by id in FOREST_WEIGHTS, so only templates registered through
     * addForest count; null returns false.
     */
    public static boolean isForestOfDeathTemplate(ShinobiNpcTemplate template) {
        return template != null && FOREST_WEIGHTS.containsKey(template.getId());
    }

    /**
     * Fixed tier shares for natural spawns: D 28, C 22, B 16 and A 10. Every other tier, S
     * included, gets 0, which keeps it out of randomNaturalAmbientForLevel even when the level
     * reaches it.
     */
    private static double naturalTierWeight(ShinobiRankTier tier) {
        if (tier == ShinobiRankTier.D) {
            return 28.0;
        } else if (tier == ShinobiRankTier.C) {
            return 22.0;
        } else if (tier == ShinobiRankTier.B) {
            return 16.0;
        } else {
            return tier == ShinobiRankTier.A ? 10.0 : 0.0;
        }
    }

    /**
     * Accepts a non-null template that is active for spawning. ambientForTier has already applied
     * the same active check to everything passed in here.
     */
    private static boolean canSpawnNaturally(ShinobiNpcTemplate template) {
        return template != null && template.isActiveForSpawning();
    }

    /**
     * Public weighted pick that uses each template's own spawn weight. Null and inactive entries
     * are dropped first. An empty list, an all-inactive list or a zero total throws
     * IllegalStateException, and requireSelectionWeight throws for a NaN, infinite or negative
     * weight.
     */
    public static ShinobiNpcTemplate weighted(List<ShinobiNpcTemplate> candidates, Random random) {
        requireRandom(random, "weighted NPC template selection");
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalStateException("Cannot choose an NPC template from an empty candidate list.");
        }
        List<ShinobiNpcTemplate> activeCandidates = new ArrayList<>();
        for (ShinobiNpcTemplate candidate : candidates) {
            if (candidate != null && candidate.isActiveForSpawning()) {
                activeCandidates.add(candidate);
            }
        }
        if (activeCandidates.isEmpty()) {
            throw new IllegalStateException("Cannot choose an NPC template because every candidate is inactive.");
        }
        double total = 0.0;
        for (ShinobiNpcTemplate candidate : activeCandidates) {
            // Weights are validated while summing, so a bad weight fails before any random number
            // is drawn.
            total += requireSelectionWeight(candidate);
        }
        if (total <= 0.0) {
            throw new IllegalStateException(
                    "Cannot choose an NPC template because all candidate spawn weights are zero.");
        }

        // Example: active weights 8, 5 and 4 give a total of 17. A draw of 0.6 puts the cursor at
        // 10.2. Subtracting 8 leaves 2.2, and subtracting 5 leaves -2.8, so the second candidate
        // wins. A zero-weight candidate never lowers the cursor.
        double cursor = random.nextDouble() * total;

        for (ShinobiNpcTemplate candidate : activeCandidates) {
            cursor -= requireSelectionWeight(candidate);
            if (cursor <= 0.0) {
                return candidate;
            }
        }

        // Reached only when rounding leaves the cursor just above zero; the last active candidate
        // takes that remainder.
        return activeCandidates.get(activeCandidates.size() - 1);
    }

    /**
     * Same cumulative draw as weighted, but each weight is looked up in FOREST_WEIGHTS by id. Ids
     * missing from the map count as zero, and values are clamped to zero or more. Null and
     * inactive entries are skipped in both passes, so the two loops see the same candidates in the
     * same order.
     */
    private static ShinobiNpcTemplate weightedForest(
            List<ShinobiNpcTemplate> candidates,
            Random random
    ) {
        requireRandom(random, "weighted Forest of Death NPC template selection");
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template from an empty candidate list.");
        }
        double total = 0.0;
        for (ShinobiNpcTemplate candidate : candidates) {
            if (candidate != null && candidate.isActiveForSpawning()) {
                total += Math.max(
                        0.0,
                        FOREST_WEIGHTS.containsKey(candidate.getId())
                                ? FOREST_WEIGHTS.get(candidate.getId())
                                : 0.0);
            }
        }
        // A pool whose ids all have zero or missing Forest weights throws here, even if their own
        // spawn weights are positive.
        if (total <= 0.0) {
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template because all candidate weights are zero.");
        }
        double cursor = random.nextDouble() * total;
        // selected ends as the last active candidate visited and becomes the result if rounding
        // leaves the cursor above zero.
        ShinobiNpcTemplate selected = null;
        for (ShinobiNpcTemplate candidate : candidates) {
            if (candidate == null || !candidate.isActiveForSpawning()) {
                continue;
            }
            selected = candidate;
            cursor -= Math.max(0.0, FOREST_WEIGHTS.containsKey(candidate.getId())
                    ? FOREST_WEIGHTS.get(candidate.getId())
                    : 0.0);
            if (cursor <= 0.0) {
                return candidate;
            }
        }
        if (selected != null) {
            return selected;
        }
        throw new IllegalStateException(
                "Cannot choose a Forest of Death NPC template because every candidate is inactive.");
    }

    /**
     * Every public random pick requires an explicit Random and throws IllegalArgumentException
     * with the caller's context when it is null, rather than creating one.
     */
    private static void requireRandom(Random random, String selectionContext) {
        if (random == null) {
            throw new IllegalArgumentException(selectionContext + " requires an explicit random source.");
        }
    }

    /**
     * Rejects NaN, infinite and negative weights with IllegalStateException naming the template.
     * Zero is allowed and simply gives that template no share.
     */
    private static double requireSelectionWeight(ShinobiNpcTemplate template) {
        double weight = template.getSpawnWeight();
        if (Double.isNaN(weight) || Double.isInfinite(weight) || weight < 0.0) {
            throw new IllegalStateException(
                "NPC template " + template.getId() + " has invalid spawn weight " + weight + "."
            );
        }
        return weight;
    }

    /**
     * Returns a new mutable list of every id in registration order; changing it does not affect
     * the registry.
     */
    public static List<String> ids() {
        return new ArrayList(TEMPLATES.keySet());
    }

    /**
     * Ids of templates active for spawning, in registration order, in a new list on each call.
     */
    public static List<String> activeIds() {
        List<String> result = new ArrayList();

        for (ShinobiNpcTemplate template : TEMPLATES.values()) {
            if (template.isActiveForSpawning()) {
                result.add(template.getId());
            }
        }

        return result;
    }

    /**
     * Runs once, after every template is registered. Each loadout id must be non-blank and known
     * to NpcJutsuRegistry.find; otherwise the exception escapes the static initializer and class
     * initialization fails with ExceptionInInitializerError.
     */
    private static void validateTemplateLoadouts() {
        for (ShinobiNpcTemplate template : TEMPLATES.values()) {
            if (template != null) {
                for (String loadoutId : template.getLoadout()) {
                    if (loadoutId == null || loadoutId.trim().isEmpty()) {
                        throw new IllegalStateException("NPC template " + template.getId() + " has an empty jutsu loadout id.");
                    }
                    if (NpcJutsuRegistry.find(loadoutId) == null) {
                        throw new IllegalStateException(
                            "NPC template " + template.getId() + " references missing NPC jutsu " + loadoutId
                        );
                    }
                }
            }
        }
    }

    /**
     * Single entry point for registration. Validation runs before the duplicate check, so an
     * invalid template is reported as invalid even if its id is already taken. A duplicate id
     * throws IllegalStateException instead of overwriting the earlier template.
     */
    private static void add(ShinobiNpcTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("Cannot register a null NPC template.");
        }
        validateTemplate(template);
        if (TEMPLATES.containsKey(template.getId())) {
            throw new IllegalStateException(
                "Duplicate NPC template id registered: " + template.getId() + "."
            );
        }
        TEMPLATES.put(template.getId(), template);
    }

    /**
     * Registers five escort roles for each of six villages, thirty templates in all, with ids such
     * as mission_escort_sand_medic. The three arrays are parallel and indexed together, so they
     * must keep the same length and order.
     */
    private static void addMissionEscortTemplates() {
        String[] villages = new String[]{"leaf", "sand", "stone", "cloud", "mist", "rain"};
        String[] display = new String[]{"Leaf", "Sand", "Stone", "Cloud", "Mist", "Rain"};
        String[] skins = new String[]{"leaf2.png", "sand_shinobi.png", "stone1.png", "cloud1.png", "mist1.png", "rain_shinobi.png"};
        for (int index = 0; index < villages.length; index++) {
            String village = villages[index];
            String name = display[index];
            String skin = skins[index];
            // Roles are registered village by village, civilian first. The civilian is tier D with
            // 30 health, medic, messenger and engineer are tier C, and the protected shinobi is
            // tier B with 68 health; the last argument is movement speed.
            addMissionEscortTemplate(village, "civilian", name + " Civilian", ShinobiRankTier.D, skin, 30.0, 0.25);
            addMissionEscortTemplate(village, "medic", name + " Field Medic", ShinobiRankTier.C, skin, 42.0, 0.27);
            addMissionEscortTemplate(village, "messenger", name + " Messenger", ShinobiRankTier.C, skin, 36.0, 0.30);
            addMissionEscortTemplate(village, "engineer", name + " Engineer", ShinobiRankTier.C, skin, 48.0, 0.26);
            addMissionEscortTemplate(village, "shinobi", name + " Protected Shinobi", ShinobiRankTier.B, skin, 68.0, 0.29);
        }
     }

   /**
    * Registers one S-tier template for each HourlySageBossDefinition, using the definition's
    * template id, display name, skin name and loadout with shared stats and combat settings. All
    * of them are inactive for spawning, and an id that clashes with an earlier template throws in
    * add.
    */
   private static void addHourlySageBossTemplates() {
      for (HourlySageBossDefinition definition : HourlySageBossDefinitionRegistry.definitions()) {
         // stats gives 450 health, 14 attack and 0.34 movement, the same speed passed to the
         // combat profile builder.
         add(ShinobiNpcTemplate.builder(definition.getTemplateId(), definition.getDisplayName(), ShinobiRankTier.S, skin(definition.getSkinName()))
            .archetype("hourly_sage_world_boss")
            .loadout(definition.getLoadout())
            .stats(450.0, 14.0, 0.34)
            .combatProfile(
               NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.34)
                  .preferredRange(3.0, 14.0)
                  .retreatInside(2.0)
                  .meleeWindow(34, 48)
                  .rangedWindow(42, 60)
                  .hopCooldown(28, 40)
                  .signatureMoveWeightMultiplier(1.5)
                  .build()
            )
            .scales(1.35F, 1.20F)
            .storyBoss()
            .bossBar(definition.getDisplayName())
            .inactiveForSpawning()
            .build());
      }
   }

   /**
    * Registers the fifteen roster bosses. Each has a combat profile and three phases with health
    * thresholds 1.0, 0.70 and 0.35. Phases two and three scale recovery by 0.92 and 0.85 and
    * cooldown by 0.96 and 0.92. In every call here, phase three's loadout repeats all earlier
    * entries and adds more, and addEnhancedClanBoss copies it to the template, so
    * validateTemplateLoadouts checks the whole move set.
    */
   private static void addEnhancedClanBossTemplates() {
      // combatProfile takes the style, movement speed, preferred minimum and maximum range,
      // retreat range, melee window minimum and maximum, and hop cooldown minimum and maximum.
      // Haku is a KITER at 0.35 holding 9 to 13, switches to the BYAKUGAN visual from phase two,
      // and adds ice mirrors and chakra drain insect as phase three signatures.
      addEnhancedClanBoss("haku",
         "Haku — Frost-Eye Entomancer",
         combatProfile(NpcCombatProfile.Style.KITER, 0.35, 9.0, 13.0, 6.0, 36, 46, 32, 44),
         enhancedPhase(1, 1.0, 1.0, 1.0, "haku.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "ice_sword", "ice_shattering_ice_spear"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "haku.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES,
            "melee", "ice_sword", "ice_shattering_ice_spear",
            "byakugan", "hyuga_air_palm", "shino_aburame_kikaichu_sphere"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "haku.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, moves("ice_demonic_ice_mirrors", "shino_aburame_chakra_drain_insect"),
            "melee", "ice_sword", "ice_shattering_ice_spear", "byakugan", "hyuga_air_palm",
            "shino_aburame_kikaichu_sphere", "ice_demonic_ice_mirrors",
            "shino_aburame_chakra_drain_insect"));

      // Itachi is an ARTILLERY profile holding 12 to 18. The skin changes at phase two, and phase
      // three switches to the ITACHI_MANGEKYO visual with three signature moves.
      addEnhancedClanBoss("itachi",
         "Itachi — Inferno Crow",
         combatProfile(NpcCombatProfile.Style.ARTILLERY, 0.33, 12.0, 18.0, 8.0, 22, 30, 26, 36),
         enhancedPhase(1, 1.0, 1.0, 1.0, "itachi_raid_phase1.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "fire_phoenix_flower", "fire_great_fireball"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "itachi_raid_phase2.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "fire_phoenix_flower", "fire_great_fireball",
            "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "itachi_raid_phase2.png",
            ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, moves("fire_destroyer_flame", "itachi_shackling_stakes", "itachi_amatersu_fireball"),
            "melee", "fire_phoenix_flower", "fire_great_fireball", "lava_release_quicklime_congealing",
            "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu", "fire_destroyer_flame",
            "itachi_shackling_stakes", "itachi_amatersu_fireball"));

      // Kimimaro is a JUGGERNAUT holding 2 to 5, with the group's longest melee window, 76 to 92.
      // He is the only boss here with a different skin in each of the three phases.
      addEnhancedClanBoss("kimimaro",
         "Kimimaro — Bone-Magma Juggernaut",
         combatProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.31, 2.0, 5.0, 2.2, 76, 92, 48, 64),
         enhancedPhase(1, 1.0, 1.0, 1.0, "kimimaro_stage1.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "kaguya_finger_bullets"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "kimimaro_stage2.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "kaguya_finger_bullets", "kaguya_bone_armor", "lava_release_quicklime_congealing"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "kimimaro_stage3.png",
            ShinobiNpcDojutsuVisual.NONE, moves("kaguya_bone_armor_curse_mark", "lava_release_scorching_stream_rock"),
            "melee", "kaguya_finger_bullets", "kaguya_bone_armor", "lava_release_quicklime_congealing",
            "kaguya_bone_armor_curse_mark", "lava_release_scorching_stream_rock"));

      // Pakura is a CONTROLLER at 0.34 holding 8 to 13, with no dojutsu visual in any phase.
      addEnhancedClanBoss("pakura",
         "Pakura — Scorch-Shadow Executioner",
         combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.34, 8.0, 13.0, 5.5, 28, 38, 30, 42),
         enhancedPhase(1, 1.0, 1.0, 1.0, "pakura_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "wind_release_vacuum_wave", "nara_shadow_possession"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "pakura_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle",
            "scorch_extremely_steaming_murder"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "pakura_edo.png",
            ShinobiNpcDojutsuVisual.NONE, moves("wind_release_breakthrough", "fire_destroyer_flame"),
            "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle",
            "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_destroyer_flame"));

      // Han is a HIT_AND_RUN profile at 0.36 holding 4 to 9, with boil and water signatures added
      // in phase three.
      addEnhancedClanBoss("han",
         "Han — Boiling Smoke Assassin",
         combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.36, 4.0, 9.0, 3.5, 48, 62, 26, 38),
         enhancedPhase(1, 1.0, 1.0, 1.0, "han_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "water_release_shark_bullet", "iburi_smoke_fist"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "han_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "water_release_shark_bullet", "iburi_smoke_fist", "iburi_smoke_form",
            "boil_skilled_mist"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "han_edo.png",
            ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"),
            "melee", "water_release_shark_bullet", "iburi_smoke_fist", "iburi_smoke_form",
            "boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon"));

      // Mū uses dustProfile, so his ARTILLERY profile is also flagged as a dust specialist. He
      // switches to BYAKUGAN from phase two and has a single phase three signature.
      addEnhancedClanBoss("mu",
         "Mū — Particle-Fist Sentinel",
         dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.31, 13.0, 20.0, 9.0, 20, 28, 22, 32),
         enhancedPhase(1, 1.0, 1.0, 1.0, "mu_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "earth_release_rock_armor", "dust_primitive_world_cube"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "mu_edo.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES,
            "melee", "earth_release_rock_armor", "dust_primitive_world_cube",
            "byakugan", "hyuga_air_palm", "dust_primitive_world_cylinder"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "mu_edo.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, moves("dust_primitive_world_drill"),
            "melee", "earth_release_rock_armor", "dust_primitive_world_cube",
            "byakugan", "hyuga_air_palm", "dust_primitive_world_cylinder",
            "dust_primitive_world_drill"));

      // Shikaku is a CONTROLLER holding 7 to 12, with ice signature moves added in phase three.
      addEnhancedClanBoss("shikaku",
         "Shikaku — Frozen Shadow Jailer",
         combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.32, 7.0, 12.0, 5.5, 28, 38, 28, 40),
         enhancedPhase(1, 1.0, 1.0, 1.0, "shikaku.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "nara_shadow_possession", "water_release_water_dragon"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "shikaku.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle",
            "ice_shattering_ice_spear"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "shikaku.png",
            ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors", "ice_sword"),
            "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle",
            "ice_shattering_ice_spear", "ice_demonic_ice_mirrors", "ice_sword"));

      // Shino uses the ATTRITION style at 0.33 holding 10 to 15, with no dojutsu visual in any
      // phase.
      addEnhancedClanBoss("shino",
         "Shino — Corrosive Swarm Keeper",
         combatProfile(NpcCombatProfile.Style.ATTRITION, 0.33, 10.0, 15.0, 7.0, 22, 30, 24, 34),
         enhancedPhase(1, 1.0, 1.0, 1.0, "shino.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "shino.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere",
            "shino_aburame_chakra_drain_insect", "boil_skilled_mist"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "shino.png",
            ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"),
            "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere",
            "shino_aburame_chakra_drain_insect", "boil_skilled_mist", "boil_steam_explosion",
            "water_release_water_dragon"));

      // Kushina is a BRAWLER at 0.36 holding 3 to 8, with a 62 to 78 melee window.
      addEnhancedClanBoss("kushina",
         "Kushina — Scorch-Chain Brawler",
         combatProfile(NpcCombatProfile.Style.BRAWLER, 0.36, 3.0, 8.0, 3.0, 62, 78, 38, 52),
         enhancedPhase(1, 1.0, 1.0, 1.0, "kushina.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "kushina.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower",
            "scorch_extremely_steaming_murder", "wind_release_vacuum_wave"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "kushina.png",
            ShinobiNpcDojutsuVisual.NONE, moves("naruto_uzumaki_rasengan", "wind_release_breakthrough"),
            "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower",
            "scorch_extremely_steaming_murder", "wind_release_vacuum_wave", "naruto_uzumaki_rasengan",
            "wind_release_breakthrough"));

      // Built inline because Sasuke needs both a ranged window of 80 to 100 and the dust
      // specialist flag. combatProfile sets neither, and dustProfile sets no ranged window.
      NpcCombatProfile sasukeProfile = NpcCombatProfile.builder(NpcCombatProfile.Style.ALTERNATING, 0.37)
         .preferredRange(12.0, 18.0).retreatInside(6.0).meleeWindow(40, 50).rangedWindow(80, 100)
         .hopCooldown(24, 34).dustSpecialist().build();
      // Phase three switches the visual to SASUKE_MANGEKYO and adds kirin and the dust drill as
      // signatures.
      addEnhancedClanBoss("sasuke",
         "Sasuke — Particle Stormblade",
         sasukeProfile,
         enhancedPhase(1, 1.0, 1.0, 1.0, "sasukeshippuden.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "sasukeshippuden.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current",
            "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "sasukeshippuden.png",
            ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, moves("sasuke_uchiha_kirin", "dust_primitive_world_drill"),
            "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current",
            "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube", "sasuke_uchiha_kirin",
            "dust_primitive_world_drill"));

      // Zabuza is a BRAWLER holding 4 to 9, with ice and bone signatures in phase three.
      addEnhancedClanBoss("zabuza",
         "Zabuza — Frozen Bone Lancer",
         combatProfile(NpcCombatProfile.Style.BRAWLER, 0.34, 4.0, 9.0, 4.0, 54, 68, 34, 48),
         enhancedPhase(1, 1.0, 1.0, 1.0, "zabuza.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "ice_sword", "kaguya_finger_bullets"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "zabuza.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "ice_sword", "kaguya_finger_bullets", "kaguya_bone_armor",
            "ice_shattering_ice_spear"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "zabuza.png",
            ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors", "kaguya_bone_armor_curse_mark"),
            "melee", "ice_sword", "kaguya_finger_bullets", "kaguya_bone_armor",
            "ice_shattering_ice_spear", "ice_demonic_ice_mirrors", "kaguya_bone_armor_curse_mark"));

      // Rōshi is a CONTROLLER at 0.31 holding 9 to 15, with shadow and fire signatures in phase
      // three.
      addEnhancedClanBoss("roshi",
         "Rōshi — Magma Shadow Strategist",
         combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.31, 9.0, 15.0, 6.0, 30, 40, 30, 42),
         enhancedPhase(1, 1.0, 1.0, 1.0, "roshi_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "fire_great_fireball", "lava_release_quicklime_congealing"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "roshi_edo.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "fire_great_fireball", "lava_release_quicklime_congealing",
            "nara_shadow_possession", "lava_release_scorching_stream_rock"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "roshi_edo.png",
            ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_strangle", "fire_destroyer_flame"),
            "melee", "fire_great_fireball", "lava_release_quicklime_congealing",
            "nara_shadow_possession", "lava_release_scorching_stream_rock",
            "nara_shadow_strangle", "fire_destroyer_flame"));

      // Neji is a DUELIST holding 2.5 to 7 and is the only boss here that shows BYAKUGAN in all
      // three phases.
      addEnhancedClanBoss("neji",
         "Neji — Boil Gentle-Fist Duelist",
         combatProfile(NpcCombatProfile.Style.DUELIST, 0.37, 2.5, 7.0, 2.8, 68, 84, 42, 56),
         enhancedPhase(1, 1.0, 1.0, 1.0, "neji.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES,
            "melee", "byakugan", "hyuga_air_palm"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "neji.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES,
            "melee", "byakugan", "hyuga_air_palm", "boil_steam_explosion",
            "water_release_shark_bullet"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "neji.png",
            ShinobiNpcDojutsuVisual.BYAKUGAN, moves("boil_skilled_mist", "water_release_water_dragon"),
            "melee", "byakugan", "hyuga_air_palm", "boil_steam_explosion",
            "water_release_shark_bullet", "boil_skilled_mist", "water_release_water_dragon"));

      // Obito is the fastest of the group at 0.38, uses the tobi skin throughout, and gains
      // BASE_SHARINGAN from phase two.
      addEnhancedClanBoss("obito",
         "Obito — Scorch Smoke Phantom",
         combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.38, 5.0, 10.0, 4.0, 38, 50, 20, 30),
         enhancedPhase(1, 1.0, 1.0, 1.0, "tobi.png",
            ShinobiNpcDojutsuVisual.NONE, NO_MOVES,
            "melee", "body_flicker", "iburi_smoke_fist", "wind_release_vacuum_wave"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "tobi.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "body_flicker", "iburi_smoke_fist", "wind_release_vacuum_wave",
            "iburi_smoke_form", "scorch_extremely_steaming_murder"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "tobi.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("fire_great_fireball", "wind_release_breakthrough"),
            "melee", "body_flicker", "iburi_smoke_fist", "wind_release_vacuum_wave",
            "iburi_smoke_form", "scorch_extremely_steaming_murder", "fire_great_fireball",
            "wind_release_breakthrough"));

      // Shisui uses dustProfile like Mū, retreats inside 10, and has the shortest hop cooldown of
      // the group, 18 to 28.
      addEnhancedClanBoss("shisui",
         "Shisui — Particle Crow Annihilator",
         dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.36, 13.0, 20.0, 10.0, 18, 26, 18, 28),
         enhancedPhase(1, 1.0, 1.0, 1.0, "shisui_uchiha.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "body_flicker", "fire_great_fireball", "uchiha_itachi_crow_genjutsu"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "shisui_uchiha.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES,
            "melee", "body_flicker", "fire_great_fireball", "uchiha_itachi_crow_genjutsu",
            "itachi_shackling_stakes", "dust_primitive_world_cube"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "shisui_uchiha.png",
            ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("itachi_amatersu_fireball", "dust_primitive_world_cylinder"),
            "melee", "body_flicker", "fire_great_fireball", "uchiha_itachi_crow_genjutsu",
            "itachi_shackling_stakes", "dust_primitive_world_cube", "itachi_amatersu_fireball",
            "dust_primitive_world_cylinder"));
   }

   /**
    * Registers the six KG world bosses. Each declares its natures and a kg id and uses
    * kgCombatProfile, which adds a ranged window and a signature move weight multiplier, plus
    * optional dust and aerial settings. Every phase here names its own signature move.
    */
   private static void addKgWorldBossTemplates() {
      // Aerial profile for Ōnoki. Only Ōnoki and Mū get one, and both also pass true for
      // dustSpecialist.
      NpcAerialCombatProfile onokiAerial = NpcAerialCombatProfile.builder(5.0)
         .duration(60, 90).cooldown(180, 240).phaseCooldownScales(0.85, 0.70).build();
      // kgCombatProfile takes the style, speed, preferred range, retreat range, melee window,
      // ranged window, hop cooldown, signature multiplier, dust flag and aerial profile. Ōnoki
      // holds 13 to 20 with a 70 to 90 ranged window and a multiplier of 2.0.
      NpcCombatProfile onokiProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY,
         0.31, 13.0, 20.0, 9.0, 20, 28, 70, 90, 24, 34, 2.0, true, onokiAerial);
      // Natures earth, wind and fire with kg dust; each phase adds a different dust signature.
      addKgWorldBoss("kg_world_boss_onoki", "Ōnoki — Third Tsuchikage",
         onokiProfile, new String[] {"earth", "wind", "fire"}, "dust",
         enhancedPhase(1, 1.0, 1.0, 1.0, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_cube"), "melee", "earth_release_rock_armor",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_cylinder"), "melee", "earth_release_rock_armor",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube",
            "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball",
            "dust_primitive_world_cylinder"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_drill"), "melee", "earth_release_rock_armor",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube",
            "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball",
            "dust_primitive_world_cylinder", "fire_destroyer_flame", "dust_primitive_world_drill"));

      // Mū's aerial window is longer than Ōnoki's, 80 to 110 against 60 to 90, and its cooldown is
      // shorter, 140 to 200 against 180 to 240.
      NpcAerialCombatProfile muAerial = NpcAerialCombatProfile.builder(5.0)
         .duration(80, 110).cooldown(140, 200).phaseCooldownScales(0.85, 0.70).build();
      // Mū holds 14 to 22 with a 76 to 100 ranged window and a multiplier of 2.2.
      NpcCombatProfile muProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY,
         0.34, 14.0, 22.0, 10.0, 14, 22, 76, 100, 18, 28, 2.2, true, muAerial);
      addKgWorldBoss("kg_world_boss_mu", "Mū — Second Tsuchikage",
         muProfile, new String[] {"earth", "wind", "fire"}, "dust",
         enhancedPhase(1, 1.0, 1.0, 1.0, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_cube"), "melee", "earth_release_earth_spikes",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_drill"), "melee", "earth_release_earth_spikes",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube",
            "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball",
            "dust_primitive_world_drill"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("dust_primitive_world_cylinder"), "melee", "earth_release_earth_spikes",
            "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube",
            "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball",
            "dust_primitive_world_drill", "fire_destroyer_flame",
            "dust_primitive_world_cylinder"));

      // Rōshi and every KG boss after him pass false and null, so kgCombatProfile sets neither the
      // dust flag nor an aerial profile for them. Rōshi is a BRAWLER with a 1.9 multiplier.
      NpcCombatProfile roshiProfile = kgCombatProfile(NpcCombatProfile.Style.BRAWLER,
         0.33, 5.0, 11.0, 4.0, 52, 68, 34, 48, 32, 44, 1.9, false, null);
      // Natures fire and earth with kg lava; phases two and three name the same signature move.
      addKgWorldBoss("kg_world_boss_roshi", "Rōshi — Lava Release Jinchūriki",
         roshiProfile, new String[] {"fire", "earth"}, "lava",
         enhancedPhase(1, 1.0, 1.0, 1.0, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("lava_release_quicklime_congealing"), "melee", "fire_phoenix_flower",
            "earth_release_earth_spikes", "lava_release_quicklime_congealing"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower",
            "earth_release_earth_spikes", "lava_release_quicklime_congealing",
            "fire_great_fireball", "earth_release_rock_armor",
            "lava_release_scorching_stream_rock"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower",
            "earth_release_earth_spikes", "lava_release_quicklime_congealing",
            "fire_great_fireball", "earth_release_rock_armor", "lava_release_scorching_stream_rock",
            "fire_destroyer_flame"));

      // Haku's KG profile is a KITER holding 9 to 15 with a 50 to 66 ranged window.
      NpcCombatProfile hakuProfile = kgCombatProfile(NpcCombatProfile.Style.KITER,
         0.36, 9.0, 15.0, 6.0, 26, 36, 50, 66, 20, 30, 2.0, false, null);
      // Natures water and wind with kg ice, adding ice spear and then ice mirrors as signatures.
      addKgWorldBoss("kg_world_boss_haku", "Haku — Ice Mirror Prodigy",
         hakuProfile, new String[] {"water", "wind"}, "ice",
         enhancedPhase(1, 1.0, 1.0, 1.0, "haku.png", ShinobiNpcDojutsuVisual.NONE,
            moves("ice_sword"), "melee", "ice_sword", "water_release_shark_bullet",
            "wind_release_vacuum_wave"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "haku.png", ShinobiNpcDojutsuVisual.NONE,
            moves("ice_shattering_ice_spear"), "melee", "ice_sword",
            "water_release_shark_bullet", "wind_release_vacuum_wave",
            "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "haku.png", ShinobiNpcDojutsuVisual.NONE,
            moves("ice_demonic_ice_mirrors"), "melee", "ice_sword",
            "water_release_shark_bullet", "wind_release_vacuum_wave",
            "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough",
            "ice_demonic_ice_mirrors"));

      // Pakura's KG profile is a CONTROLLER holding 10 to 17 with a 2.2 multiplier.
      NpcCombatProfile pakuraProfile = kgCombatProfile(NpcCombatProfile.Style.CONTROLLER,
         0.34, 10.0, 17.0, 7.0, 20, 28, 58, 78, 24, 34, 2.2, false, null);
      // Natures wind and fire with kg scorch; phase three adds the great steaming blast as both
      // signature and loadout entry.
      addKgWorldBoss("kg_world_boss_pakura", "Pakura — Scorch Release Hero",
         pakuraProfile, new String[] {"wind", "fire"}, "scorch",
         enhancedPhase(1, 1.0, 1.0, 1.0, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave",
            "fire_phoenix_flower", "scorch_extremely_steaming_murder"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave",
            "fire_phoenix_flower", "scorch_extremely_steaming_murder",
            "wind_release_breakthrough", "fire_great_fireball"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE,
            moves("scorch_great_steaming_blast"), "melee", "wind_release_vacuum_wave",
            "fire_phoenix_flower", "scorch_extremely_steaming_murder",
            "wind_release_breakthrough", "fire_great_fireball", "fire_destroyer_flame",
            "scorch_great_steaming_blast"));

      // Mei's profile uses the ATTRITION style, holding 8 to 14 with a 50 to 68 ranged window.
      NpcCombatProfile meiProfile = kgCombatProfile(NpcCombatProfile.Style.ATTRITION,
         0.33, 8.0, 14.0, 6.0, 30, 42, 50, 68, 28, 40, 2.0, false, null);
      // Natures water and fire with kg boil; phases two and three share the skilled mist
      // signature.
      addKgWorldBoss("kg_world_boss_mei", "Mei Terumī — Fifth Mizukage",
         meiProfile, new String[] {"water", "fire"}, "boil",
         enhancedPhase(1, 1.0, 1.0, 1.0, "mizukage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("boil_steam_explosion"), "melee", "boil_steam_explosion",
            "water_release_shark_bullet", "fire_phoenix_flower"),
         enhancedPhase(2, 0.70, 0.92, 0.96, "mizukage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("boil_skilled_mist"), "melee", "boil_steam_explosion",
            "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist",
            "water_release_water_dragon", "fire_great_fireball"),
         enhancedPhase(3, 0.35, 0.85, 0.92, "mizukage.png", ShinobiNpcDojutsuVisual.NONE,
            moves("boil_skilled_mist"), "melee", "boil_steam_explosion",
            "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist",
            "water_release_water_dragon", "fire_great_fireball", "fire_destroyer_flame"));
   }

   /**
    * Registers a KG world boss after the roster check. The template takes phase one's skin, phase
    * three's loadout, 700 health and 10 attack with the profile's own movement speed, and 1.45
    * scales. Its template-level dojutsu visual is always NONE, and it is inactive for spawning.
    */
   private static void addKgWorldBoss(
      String id,
      String displayName,
      NpcCombatProfile profile,
      String[] natureArray,
      String kgId,
      NpcCombatPhase phaseOne,
      NpcCombatPhase phaseTwo,
      NpcCombatPhase phaseThree
   ) {
      // Ties each registered id to the roster, so kgWorldBossIds and isKgWorldBossTemplate always
      // cover it. An id outside the roster stops class loading.
      if (!java.util.Arrays.asList(KG_WORLD_BOSS_TEMPLATE_IDS).contains(id)) {
         throw new IllegalStateException("KG world boss template " + id + " is absent from its stable roster.");
      }
      // Phase three's loadout lists every earlier phase's entries in the calls above, so the
      // template loadout that validateTemplateLoadouts checks covers all phases.
      String[] loadout = phaseThree.getLoadout().toArray(new String[0]);
      add(ShinobiNpcTemplate.builder(id, displayName, ShinobiRankTier.S, phaseOne.getSkinPath())
         .archetype("kg_world_boss")
         .nature(natureArray)
         .kg(kgId)
         .loadout(loadout)
         .stats(700.0, 10.0, profile.getMovementSpeed())
         .dojutsuVisual(ShinobiNpcDojutsuVisual.NONE)
         .combatProfile(profile)
         .combatPhases(phaseOne, phaseTwo, phaseThree)
         .scales(1.45F, 1.45F)
         .storyBoss()
         .bossBar(displayName)
         .inactiveForSpawning()
         .build());
   }

   /**
    * Applies every numeric setting, then adds the two optional ones only when requested. A null
    * aerial profile leaves the builder's aerial setting untouched.
    */
   private static NpcCombatProfile kgCombatProfile(
      NpcCombatProfile.Style style,
      double movementSpeed,
      double preferredMinimumRange,
      double preferredMaximumRange,
      double retreatInsideRange,
      int meleeWindowMinimum,
      int meleeWindowMaximum,
      int rangedWindowMinimum,
      int rangedWindowMaximum,
      int hopCooldownMinimum,
      int hopCooldownMaximum,
      double signatureWeight,
      boolean dustSpecialist,
      NpcAerialCombatProfile aerialProfile
   ) {
      NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, movementSpeed)
         .preferredRange(preferredMinimumRange, preferredMaximumRange)
         .retreatInside(retreatInsideRange)
         .meleeWindow(meleeWindowMinimum, meleeWindowMaximum)
         .rangedWindow(rangedWindowMinimum, rangedWindowMaximum)
         .hopCooldown(hopCooldownMinimum, hopCooldownMaximum)
         .signatureMoveWeightMultiplier(signatureWeight);
      if (dustSpecialist) {
         builder.dustSpecialist();
      }
      if (aerialProfile != null) {
         builder.aerialProfile(aerialProfile);
      }
      return builder.build();
   }

    /**
     * Same shape as addKgWorldBoss, except that the template's dojutsu visual comes from phase one
     * and no nature or kg is set. The id is the prefix plus idSuffix and must appear in the
     * roster.
     */
    private static void addEnhancedClanBoss(
            String idSuffix,
            String displayName,
            NpcCombatProfile profile,
            NpcCombatPhase phaseOne,
            NpcCombatPhase phaseTwo,
            NpcCombatPhase phaseThree
    ) {
        // For example, the suffix haku becomes enhanced_clan_boss_haku, which the roster check
        // below must find.
        String templateId = ENHANCED_CLAN_BOSS_PREFIX + idSuffix;
        if (!java.util.Arrays.asList(ENHANCED_CLAN_BOSS_TEMPLATE_IDS).contains(templateId)) {
            throw new IllegalStateException("Enhanced clan boss template " + templateId + " is absent from its stable roster.");
        }
        // The template loadout is the final phase's list; phases one and two keep their own
        // smaller lists.
        String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
        add(ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath())
                .archetype("enhanced_clan_world_boss")
                .loadout(finalLoadout)
                .stats(700.0, 10.0, profile.getMovementSpeed())
                .dojutsuVisual(phaseOne.getDojutsuVisual())
                .combatProfile(profile)
                .combatPhases(phaseOne, phaseTwo, phaseThree)
                .scales(1.45F, 1.45F)
                .storyBoss()
                .bossBar(displayName)
                .inactiveForSpawning()
                .build());
    }

   /**
    * Builds a profile with range, retreat, melee window and hop cooldown only. It sets no ranged
    * window, signature multiplier, dust flag or aerial profile.
    */
   private static NpcCombatProfile combatProfile(
      NpcCombatProfile.Style style,
      double movementSpeed,
      double preferredMinimumRange,
      double preferredMaximumRange,
      double retreatInsideRange,
      int meleeWindowMinimum,
      int meleeWindowMaximum,
      int hopCooldownMinimum,
      int hopCooldownMaximum
   ) {
      return NpcCombatProfile.builder(style, movementSpeed)
         .preferredRange(preferredMinimumRange, preferredMaximumRange)
         .retreatInside(retreatInsideRange)
         .meleeWindow(meleeWindowMinimum, meleeWindowMaximum)
         .hopCooldown(hopCooldownMinimum, hopCooldownMaximum)
         .build();
   }

   /**
    * Same settings as combatProfile, plus the dust specialist flag.
    */
   private static NpcCombatProfile dustProfile(
      NpcCombatProfile.Style style,
      double movementSpeed,
      double preferredMinimumRange,
      double preferredMaximumRange,
      double retreatInsideRange,
      int meleeWindowMinimum,
      int meleeWindowMaximum,
      int hopCooldownMinimum,
      int hopCooldownMaximum
   ) {
      return NpcCombatProfile.builder(style, movementSpeed)
         .preferredRange(preferredMinimumRange, preferredMaximumRange)
         .retreatInside(retreatInsideRange)
         .meleeWindow(meleeWindowMinimum, meleeWindowMaximum)
         .hopCooldown(hopCooldownMinimum, hopCooldownMaximum)
         .dustSpecialist()
         .build();
   }

    /**
     * Builds one boss phase named "Phase" plus its roman numeral and routes skinName through
     * skin(), so phase skin paths carry the shared prefix. The loadout varargs come last, which is
     * why signature moves arrive as a ready array from moves or NO_MOVES.
     */
    private static NpcCombatPhase enhancedPhase(
            int number,
            double healthThreshold,
            double recoveryScale,
            double cooldownScale,
            String skinName,
            ShinobiNpcDojutsuVisual dojutsuVisual,
            String[] signatureMoves,
            String... loadout
    ) {
        return NpcCombatPhase.builder(number, "Phase " + romanPhase(number), healthThreshold)
                .loadout(loadout)
                .signatureMoves(signatureMoves)
                .timing(recoveryScale, cooldownScale)
                .visual(skin(skinName), dojutsuVisual)
                .build();
    }

    /**
     * Only phases one to three have names. Any other number throws IllegalArgumentException, so
     * enhancedPhase cannot build a fourth phase.
     */
    private static String romanPhase(int number) {
        if (number == 1) {
            return "I";
        } else if (number == 2) {
            return "II";
        } else if (number == 3) {
            return "III";
        } else {
            throw new IllegalArgumentException("Enhanced clan boss phase must be between one and three.");
        }
    }

    /**
     * Returns its varargs array unchanged, which lets a signature move list be written inline
     * before enhancedPhase's trailing loadout varargs.
     */
    private static String[] moves(String... moveIds) {
        return moveIds;
    }

    /**
     * Registers the nine Night of Tragedy Uchiha in profile code order. Each call's numbers are
     * health, attack and speed, followed by the loadout. Base profiles are tier B with 24 to 28
     * health, Mangekyo elites are tier S with 48, and the technique elite and veterans are tier A.
     */
    private static void addNightOfTragedyTemplates() {
        add(nightUchiha(NIGHT_PROFILE_BASE_FIRE, "Uchiha Shinobi", ShinobiRankTier.B, "leaf1.png", "night_uchiha_base_fire", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 24.0, 3.2, 0.32, new String[]{"fire_phoenix_flower", "fire_great_fireball", "uchiha_sasuke_genjutsu", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_BASE_WATER, "Uchiha Shinobi", ShinobiRankTier.B, "femaleleaf1.png", "night_uchiha_base_water", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 27.0, 3.5, 0.31, new String[]{"fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "uchiha_sasuke_genjutsu", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_BASE_LIGHTNING, "Uchiha Shinobi", ShinobiRankTier.B, "leaf2.png", "night_uchiha_base_lightning", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 28.0, 3.7, 0.34, new String[]{"fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "uchiha_sasuke_genjutsu", "melee"}));
        // Only the two Mangekyo profiles carry Mangekyo visuals; Sasuke's elite gets
        // SASUKE_MANGEKYO and Itachi's gets ITACHI_MANGEKYO below.
        add(nightUchiha(NIGHT_PROFILE_MANGEKYO_SASUKE, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "femaleleaf2.png", "night_uchiha_mangekyo_sasuke", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, 48.0, 5.2, 0.35, new String[]{"fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "sasuke_uchiha_flame_control", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_MANGEKYO_ITACHI, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "leaf3.png", "night_uchiha_mangekyo_itachi", ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, 48.0, 5.2, 0.35, new String[]{"fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "itachi_amatersu_fireball", "sasuke_uchiha_flame_control", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_SASUKE_TECHNIQUE, "Uchiha Lightning Elite", ShinobiRankTier.A, "femaleleaf3.png", "night_uchiha_sasuke_technique", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 38.0, 4.6, 0.34, new String[]{"fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin", "melee"}));
        // The three veterans have no dojutsu visual and share 34 health, 4.2 attack and 0.32
        // speed, and differ only in skin and loadout.
        add(nightUchiha(NIGHT_PROFILE_VETERAN_WATER, "Uchiha Veteran", ShinobiRankTier.A, "leaf1.png", "night_uchiha_veteran_water", ShinobiNpcDojutsuVisual.NONE, 34.0, 4.2, 0.32, new String[]{"fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_VETERAN_LIGHTNING, "Uchiha Veteran", ShinobiRankTier.A, "leaf2.png", "night_uchiha_veteran_lightning", ShinobiNpcDojutsuVisual.NONE, 34.0, 4.2, 0.32, new String[]{"fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "melee"}));
        add(nightUchiha(NIGHT_PROFILE_VETERAN_DUAL, "Uchiha Veteran", ShinobiRankTier.A, "leaf3.png", "night_uchiha_veteran_dual", ShinobiNpcDojutsuVisual.NONE, 34.0, 4.2, 0.32, new String[]{"fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "lightning_release_lightning_ball", "melee"}));
     }

   /**
    * The id comes from the profile code, so an out-of-range code throws before building. Every
    * template here is clan uchiha, village leaf, weight 0 and inactive, so no ambient or natural
    * pick can return it.
    */
   private static ShinobiNpcTemplate nightUchiha(
      int profileCode,
      String displayName,
      ShinobiRankTier tier,
      String skinName,
      String archetype,
      ShinobiNpcDojutsuVisual visual,
      double maxHealth,
      double attackDamage,
      double movementSpeed,
      String... loadout
   ) {
       return ShinobiNpcTemplate.builder(nightOfTragedyTemplateId(profileCode), displayName, tier, skin(skinName))
            .archetype(archetype)
            .clan("uchiha")
            .village("leaf")
            .loadout(loadout)
            .dojutsuVisual(visual)
            .stats(maxHealth, attackDamage, movementSpeed)
            .weight(0.0)
            .inactiveForSpawning()
            .build();
   }

    /**
     * The id is built as mission_escort_ plus village, an underscore and the role. Attack is fixed
     * at 0.1 and weight at 0, which keeps escorts out of ambient pools; they are not marked
     * inactiveForSpawning.
     */
    private static void addMissionEscortTemplate(
            String village,
            String role,
            String displayName,
            ShinobiRankTier tier,
            String skinName,
            double maxHealth,
            double movementSpeed
    ) {
        add(ShinobiNpcTemplate.builder("mission_escort_" + village + "_" + role, displayName, tier, skin(skinName))
                .archetype("mission_escort")
                .village(village)
                .noLoadout()
                .stats(maxHealth, 0.1, movementSpeed)
                .weight(0.0)
                .build());
    }

    /**
     * add runs first, so a rejected or duplicate template leaves both Forest maps untouched. A
     * negative weight is stored as 0, and the village is trimmed, with a null or blank village
     * stored as rogue.
     */
    private static void addForest(ShinobiNpcTemplate template, String village, double weight) {
        add(template);
        FOREST_WEIGHTS.put(template.getId(), Math.max(0.0, weight));
        FOREST_VILLAGES.put(
                template.getId(),
                village == null || village.trim().isEmpty() ? "rogue" : village.trim());
    }

    /**
     * Requires a non-blank id and display name, a tier and a non-blank skin path. The path must
     * sit under the shared texture prefix and end in .png.
     */
    private static void validateTemplate(ShinobiNpcTemplate template) {
        if (template.getId() == null || template.getId().trim().isEmpty()) {
            throw new IllegalStateException("NPC template is missing an id.");
        }
        if (template.getDisplayName() == null || template.getDisplayName().trim().isEmpty()) {
            throw new IllegalStateException("NPC template " + template.getId() + " is missing a display name.");
        }
        if (template.getTier() == null) {
            throw new IllegalStateException("NPC template " + template.getId() + " is missing a rank tier.");
        }
        String skin = template.getSkinPath();
        if (skin == null || skin.trim().isEmpty()) {
            throw new IllegalStateException("NPC template " + template.getId() + " is missing a skin path.");
        }
        // Backslashes become forward slashes only for this check; the template keeps its original
        // string. For example, textures\entity\shinobi_imported\leaf1.png passes.
        String normalized = skin.trim().replace('\\', '/');
        if (!normalized.startsWith("textures/entity/shinobi_imported/")
            || !normalized.endsWith(".png")) {
            throw new IllegalStateException(
                "NPC template " + template.getId() + " has invalid skin path " + skin + "."
            );
        }
    }

    /**
     * Appends the file name to the prefix unchanged. A null or blank name throws
     * IllegalArgumentException, so every builder call below fails early on an empty skin.
     */
    private static String skin(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("NPC skin name is empty.");
        }
        return "textures/entity/shinobi_imported/" + fileName;
    }

    static {
        // Registration order from here on is the iteration order of TEMPLATES. The tutorial
        // sparring partner has weight 0 and only the melee loadout.
        add(ShinobiNpcTemplate.builder("tutorial_academy_spar", "Tutorial Sparring Shinobi",
                        ShinobiRankTier.D, skin("leaf1.png"))
                .archetype("tutorial")
                .loadout("melee")
                .stats(48.0, 2.0, 0.24)
                .weight(0.0)
                .build());

        // The coordinator and contact have no loadout, 0.1 attack and weight 0; the coordinator's
        // 0.01 speed leaves it close to stationary.
        add(ShinobiNpcTemplate.builder("village_mission_coordinator", "Mission Coordinator",
                        ShinobiRankTier.D, skin("leaf2.png"))
                .archetype("mission_coordinator")
                .noLoadout()
                .stats(200.0, 0.1, 0.01)
                .weight(0.0)
                .build());

        add(ShinobiNpcTemplate.builder("village_mission_contact", "Mission Contact",
                        ShinobiRankTier.D, skin("leaf1.png"))
                .archetype("mission_contact")
                .noLoadout()
                .stats(80.0, 0.1, 0.25)
                .weight(0.0)
                .build());

        // The thirty escort templates are inserted at this point in the order.
        addMissionEscortTemplates();

        // Mission elites are tier A with a village set and weight 0, so they stay out of ambient
        // picks.
        add(ShinobiNpcTemplate.builder("mission_cloud_storm_elite", "Cloud Storm Elite",
                        ShinobiRankTier.A, skin("cloud2.png"))
                .archetype("mission_lightning_elite")
                .village("cloud")
                .loadout("melee", "lightning_release_lightning_ball",
                        "lightning_release_static_force", "wind_release_breakthrough",
                        "body_flicker")
                .stats(104.0, 8.8, 0.34)
                .weight(0.0)
                .build());

        add(ShinobiNpcTemplate.builder("mission_rain_storm_elite", "Rain Storm Elite",
                        ShinobiRankTier.A, skin("rain_shinobi.png"))
                .archetype("mission_water_wind_elite")
                .village("rain")
                .loadout("melee", "water_release_water_dragon",
                        "water_release_shark_bullet", "wind_release_vacuum_wave",
                        "mist_slow", "body_flicker")
                .stats(106.0, 8.6, 0.33)
                .weight(0.0)
                .build());

        // Tazuna shares the mission_escort archetype with the generated escorts but has no village
        // and a custom skin.
        add(ShinobiNpcTemplate.builder("tazuna_bridge_builder", "Tazuna", ShinobiRankTier.D,
                        skin("tazuna.png"))
                .archetype("mission_escort")
                .noLoadout()
                .stats(80.0, 0.1, 0.28)
                .weight(0.0)
                .build());

        // The bridge story bosses call storyBoss and jutsuOnly and set no weight, so their spawn
        // eligibility depends on the builder's defaults and on how ambientForTier's isBoss check
        // treats them.
        add(ShinobiNpcTemplate.builder("tazuna_bridge_haku", "Haku", ShinobiRankTier.A,
                        skin("haku.png"))
                .archetype("mission_story_ice")
                .loadout("ice_shattering_ice_spear", "ice_sword",
                        "ice_demonic_ice_mirrors", "body_flicker")
                .stats(90.0, 7.5, 0.35)
                .storyBoss()
                .jutsuOnly()
                .build());

        add(ShinobiNpcTemplate.builder("tazuna_bridge_zabuza", "Zabuza Momochi",
                        ShinobiRankTier.A, skin("zabuza.png"))
                .archetype("mission_story_water")
                .loadout("water_release_water_dragon", "water_release_shark_bullet",
                        "mist_slow", "body_flicker")
                .stats(120.0, 9.0, 0.30)
                .storyBoss()
                .jutsuOnly()
                .build());

        // Bandit, deserter and sand bandit are the only D-tier templates with a positive weight.
        // If they are active, the D pool totals 17: a draw of 0.5 gives 8.5, which leaves 0.5
        // after bandit and -4.5 after the deserter, who is chosen.
        add(ShinobiNpcTemplate.builder("bandit", "Bandit", ShinobiRankTier.D,
                        skin("bandit1.png"))
                .archetype("starter_nature")
                .loadout("melee", "fire_phoenix_flower",
                        "earth_release_earth_spikes", "wind_release_vacuum_wave")
                .stats(18.0, 3.0, 0.27)
                .weight(8.0)
                .build());

        add(ShinobiNpcTemplate.builder("academy_deserter", "Academy Deserter",
                        ShinobiRankTier.D, skin("leaf1.png"))
                .archetype("basic")
                .loadout("melee", "wind_release_vacuum_wave", "fire_phoenix_flower")
                .stats(20.0, 3.5, 0.28)
                .weight(5.0)
                .build());

        add(ShinobiNpcTemplate.builder("sand_bandit", "Sand Bandit", ShinobiRankTier.D,
                        skin("sandbandit1.png"))
                .archetype("earth")
                .loadout("melee", "earth_release_earth_spikes",
                        "earth_release_rock_armor")
                .stats(22.0, 3.0, 0.26)
                .weight(4.0)
                .build());

        // Iruka declares the water and lightning natures and has weight 0, so he stays out of
        // ambient picks.
        add(ShinobiNpcTemplate.builder("iruka_sensei", "Iruka Sensei", ShinobiRankTier.D,
                        skin("iruka.png"))
                .archetype("academy_teacher")
                .nature("water", "lightning")
                .loadout("melee", "water_release_shark_bullet",
                        "lightning_release_lightning_ball",
                        "lightning_release_static_force",
                        "water_release_water_dragon")
                .stats(70.0, 4.5, 0.29)
                .weight(0.0)
                .build());

        // The finals clone is inactive with weight 0; the three finals opponents after it are
        // story bosses with no weight call.
        add(ShinobiNpcTemplate.builder("chunin_finals_shadow_clone", "Naruto Shadow Clone",
                        ShinobiRankTier.C, skin("naruto_chunin_finals.png"))
                .archetype("finals_clone")
                .loadout("melee")
                .stats(18.0, 2.4, 0.34)
                .weight(0.0)
                .inactiveForSpawning()
                .build());

        add(ShinobiNpcTemplate.builder("chunin_finals_naruto", "Naruto Uzumaki", ShinobiRankTier.B,
                        skin("naruto_chunin_finals.png"))
                .archetype("chunin_finals_naruto")
                .loadout("melee", "body_flicker",
                        "naruto_uzumaki_multi_shadow_clone",
                        "naruto_uzumaki_rasengan")
                .stats(118.0, 7.1, 0.35)
                .storyBoss()
                .build());

        add(ShinobiNpcTemplate.builder("chunin_finals_sasuke", "Sasuke Uchiha", ShinobiRankTier.B,
                        skin("sasuke_chunin_finals.png"))
                .archetype("chunin_finals_sasuke")
                .loadout("melee", "body_flicker", "uchiha_sasuke_genjutsu",
                        "fire_great_fireball", "fire_phoenix_flower")
                .stats(126.0, 7.6, 0.34)
                .storyBoss()
                .build());

        add(ShinobiNpcTemplate.builder("chunin_finals_neji", "Neji Hyuga", ShinobiRankTier.B,
                        skin("neji_chunin_finals.png"))
                .archetype("chunin_finals_hyuga")
                .loadout("melee", "body_flicker", "byakugan",
                        "hyuga_air_palm")
                .stats(136.0, 8.0, 0.36)
                .storyBoss()
                .build());

        // Jonin mission roster: noncombatant, ally, guards, trackers, captain and ambush units,
        // each with weight 0 except the captain, who sets none and is a story boss.
        add(ShinobiNpcTemplate.builder("jonin_injured_leaf_shinobi",
                        "Injured Leaf Shinobi", ShinobiRankTier.D, skin("leaf2.png"))
                .archetype("story_noncombat")
                .noLoadout()
                .stats(16.0, 0.1, 0.27)
                .weight(0.0)
                .build());

        add(ShinobiNpcTemplate.builder("jonin_rescue_leaf_comrade",
                        "Captured Leaf Comrade", ShinobiRankTier.C, skin("leaf3.png"))
                .archetype("jonin_rescue_ally")
                .loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
                .stats(38.0, 4.2, 0.42)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_guard",
                        "Missing-Nin Guard", ShinobiRankTier.B, skin("gozu.png"))
                .archetype("jonin_rescue_guard")
                .loadout("melee", "wind_release_vacuum_wave", "nara_shadow_possession")
                .stats(68.0, 6.4, 0.32)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_guard_meizu",
                        "Missing-Nin Guard", ShinobiRankTier.B, skin("meizu.png"))
                .archetype("jonin_rescue_guard")
                .loadout("melee", "wind_release_breakthrough",
                        "nara_shadow_possession")
                .stats(68.0, 6.4, 0.32)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_guard_nara",
                        "Missing-Nin Tactician", ShinobiRankTier.B, skin("gozu.png"))
                .archetype("jonin_rescue_guard")
                .loadout("melee", "nara_shadow_possession", "nara_shadow_strangle")
                .stats(66.0, 6.1, 0.31)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_guard_water",
                        "Missing-Nin Water Guard", ShinobiRankTier.B, skin("meizu.png"))
                .archetype("jonin_rescue_guard")
                .loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
                .stats(70.0, 6.5, 0.31)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_guard_fire",
                        "Missing-Nin Fire Guard", ShinobiRankTier.B, skin("gozu.png"))
                .archetype("jonin_rescue_guard")
                .loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
                .stats(70.0, 6.6, 0.32)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_tracker",
                        "Missing-Nin Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
                .archetype("jonin_rescue_tracker")
                .loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave")
                .stats(62.0, 6.2, 0.33)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_tracker_wind",
                        "Missing-Nin Wind Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
                .archetype("jonin_rescue_tracker")
                .loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough")
                .stats(62.0, 6.1, 0.34)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_rescue_tracker_aburame",
                        "Missing-Nin Swarm Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
                .archetype("jonin_rescue_tracker")
                .loadout("melee", "shino_aburame_kikaichu_sphere", "wind_release_vacuum_wave")
                .stats(64.0, 6.0, 0.32)
                .weight(0.0)
                .build());
        // The only jonin mission entry with visualScale, enlarged to 1.45.
        add(ShinobiNpcTemplate.builder("jonin_missing_nin_captain",
                        "Missing-Nin Captain", ShinobiRankTier.S,
                        skin("grassshinobisarmored.png"))
                .archetype("jonin_elite_captain")
                .loadout("melee", "nara_shadow_possession",
                        "shino_aburame_kikaichu_sphere",
                        "lava_release_quicklime_congealing",
                        "lava_release_scorching_stream_rock",
                        "water_release_water_dragon", "lightning_release_lightning_ball",
                        "lightning_release_static_force")
                .stats(245.0, 11.2, 0.34)
                .visualScale(1.45F)
                .storyBoss()
                .build());
        add(ShinobiNpcTemplate.builder("jonin_captain_minion",
                        "Captain's Minion", ShinobiRankTier.B, skin("bandit1.png"))
                .archetype("jonin_elite_minion")
                .loadout("melee", "fire_great_fireball", "water_release_shark_bullet")
                .stats(58.0, 6.0, 0.33)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_trial_trainee",
                        "Temporary Genin Trainee", ShinobiRankTier.C, skin("leaf1.png"))
                .archetype("jonin_trial_trainee")
                .loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
                .stats(64.0, 4.7, 0.31)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_ambush_striker",
                        "Ambush Striker", ShinobiRankTier.A, skin("akatsukiguard.png"))
                .archetype("jonin_ambush_striker")
                .loadout("melee", "sasuke_uchiha_chidori",
                        "fire_destroyer_flame")
                .stats(82.0, 7.2, 0.35)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_ambush_controller",
                        "Ambush Controller", ShinobiRankTier.A, skin("shikamaru_kid.png"))
                .archetype("jonin_ambush_controller")
                .loadout("melee", "nara_shadow_possession",
                        "nara_shadow_strangle", "shino_aburame_kikaichu_sphere")
                .stats(78.0, 6.6, 0.31)
                .weight(0.0)
                .build());
        add(ShinobiNpcTemplate.builder("jonin_ambush_kg_user",
                        "Ambush Kekkei User", ShinobiRankTier.A, skin("dodai.png"))
                .archetype("jonin_ambush_kg")
                .loadout("melee", "lava_release_quicklime_congealing",
                        "scorch_extremely_steaming_murder",
                        "water_release_water_dragon")
                .stats(88.0, 7.0, 0.32)
                .weight(0.0)
                .build());

       // Forest of Death genin keep weight(0.0) so ambientForTier ignores them. Their Forest
       // weight is the third addForest argument and is stored apart from the spawn weight.
       addForest(ShinobiNpcTemplate.builder("fod_leaf_genin", "Leaf Genin", ShinobiRankTier.C, skin("leaf3.png"))
          .archetype("forest_leaf")
          .loadout("melee", "fire_phoenix_flower", "fire_great_fireball", "body_flicker")
          .stats(44.0, 5.2, 0.31)
          .weight(0.0)
          .build(), "leaf", 10.0);
       addForest(ShinobiNpcTemplate.builder("fod_sound_genin", "Sound Genin", ShinobiRankTier.C, skin("sound_shinobi.png"))
          .archetype("forest_sound")
          .loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough", "body_flicker")
          .stats(42.0, 5.4, 0.32)
          .weight(0.0)
          .build(), "sound", 9.0);
       addForest(ShinobiNpcTemplate.builder("fod_mist_genin", "Mist Genin", ShinobiRankTier.C, skin("mist1.png"))
          .archetype("forest_mist")
          .loadout("melee", "water_release_shark_bullet", "mist_slow", "water_release_water_dragon")
          .stats(46.0, 5.0, 0.30)
          .weight(0.0)
          .build(), "mist", 9.0);
       addForest(ShinobiNpcTemplate.builder("fod_cloud_genin", "Cloud Genin", ShinobiRankTier.C, skin("cloud1.png"))
          .archetype("forest_cloud")
          .loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force", "body_flicker")
          .stats(45.0, 5.5, 0.32)
          .weight(0.0)
          .build(), "cloud", 9.0);
       addForest(ShinobiNpcTemplate.builder("fod_stone_genin", "Stone Genin", ShinobiRankTier.C, skin("stone1.png"))
          .archetype("forest_stone")
          .loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor", "body_flicker")
          .stats(50.0, 5.1, 0.28)
          .weight(0.0)
          .build(), "stone", 9.0);
       addForest(ShinobiNpcTemplate.builder("fod_sand_genin", "Sand Genin", ShinobiRankTier.C, skin("sand_shinobi.png"))
          .archetype("forest_sand")
          .loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough", "earth_release_earth_spikes")
          .stats(43.0, 5.1, 0.31)
          .weight(0.0)
          .build(), "sand", 9.0);
       // Rain is the only Forest village with a single template of weight 8.
       addForest(ShinobiNpcTemplate.builder("fod_rain_genin", "Rain Genin", ShinobiRankTier.C, skin("rain_shinobi.png"))
          .archetype("forest_rain")
          .loadout("melee", "water_release_shark_bullet", "poison_snake", "wind_release_vacuum_wave")
          .stats(44.0, 5.2, 0.30)
          .weight(0.0)
          .build(), "rain", 8.0);
       // Nara and Aburame add 7 each to leaf's village sum on top of the leaf genin's 10.
       addForest(ShinobiNpcTemplate.builder("fod_nara_genin", "Leaf Nara Genin", ShinobiRankTier.C, skin("shikamaru_kid.png"))
          .archetype("forest_nara")
          .loadout("melee", "nara_shadow_possession", "nara_shadow_strangle", "body_flicker")
          .stats(42.0, 5.0, 0.30)
          .weight(0.0)
          .build(), "leaf", 7.0);
       addForest(ShinobiNpcTemplate.builder("fod_aburame_genin", "Leaf Aburame Genin", ShinobiRankTier.C, skin("shino.png"))
          .archetype("forest_aburame")
          .loadout("melee", "shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere")
          .stats(45.0, 5.0, 0.29)
          .weight(0.0)
          .build(), "leaf", 7.0);
       addForest(ShinobiNpcTemplate.builder("fod_iburi_genin", "Grass Iburi Genin", ShinobiRankTier.C, skin("grassshinobi.png"))
          .archetype("forest_iburi")
          .loadout("melee", "iburi_smoke_form", "iburi_smoke_fist", "body_flicker")
          .stats(46.0, 5.3, 0.32)
          .weight(0.0)
          .build(), "grass", 7.0);
       // Rare entries: the ice genin adds 1.1 to mist and the lava genin adds 0.9 to stone, giving
       // those villages 10.1 and 9.9.
       addForest(ShinobiNpcTemplate.builder("fod_ice_genin", "Rare Ice Genin", ShinobiRankTier.C, skin("haku.png"))
          .archetype("forest_ice")
          .loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
          .stats(50.0, 5.6, 0.33)
          .weight(0.0)
          .build(), "mist", 1.1);
       addForest(ShinobiNpcTemplate.builder("fod_lava_genin", "Rare Lava Genin", ShinobiRankTier.C, skin("dodai.png"))
          .archetype("forest_lava")
          .loadout("melee", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing", "earth_release_earth_spikes")
          .stats(54.0, 5.7, 0.29)
          .weight(0.0)
          .build(), "stone", 0.9);

        // Start of the weighted C and higher ambient roster. Rogue scout, leaf genin, mist scout
        // and wind chunin are the only C templates with positive weight, totalling 17.
        add(ShinobiNpcTemplate.builder("rogue_scout", "Rogue Scout", ShinobiRankTier.C,
                        skin("rain_shinobi.png"))
                .archetype("ranged")
                .loadout("water_release_shark_bullet", "wind_release_vacuum_wave", "body_flicker")
                .stats(32.0, 4.5, 0.30)
                .weight(5.0)
                .build());

        add(ShinobiNpcTemplate.builder("leaf_genin", "Leaf Genin", ShinobiRankTier.C,
                        skin("leaf2.png"))
                .archetype("balanced")
                .loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
                .stats(34.0, 4.5, 0.30)
                .weight(5.0)
                .build());

        add(ShinobiNpcTemplate.builder("mist_scout", "Mist Scout", ShinobiRankTier.C,
                        skin("mist1.png"))
                .archetype("water")
                .loadout("melee", "water_release_shark_bullet",
                        "water_release_water_dragon", "mist_slow")
                .stats(36.0, 4.0, 0.29)
                .weight(4.0)
                .build());

        add(ShinobiNpcTemplate.builder("wind_chunin", "Wind Chunin", ShinobiRankTier.C,
                        skin("temari.png"))
                .archetype("wind")
                .loadout("wind_release_vacuum_wave", "wind_release_breakthrough",
                        "body_flicker")
                .stats(40.0, 5.0, 0.31)
                .weight(3.0)
                .build());

        // B-tier ambient entries with weights from 4 down to 1.7.
        add(ShinobiNpcTemplate.builder("cloud_chunin", "Cloud Chunin", ShinobiRankTier.B,
                        skin("cloud2.png"))
                .archetype("lightning")
                .loadout("melee", "lightning_release_lightning_ball",
                        "lightning_release_static_force", "body_flicker")
                .stats(52.0, 6.0, 0.32)
                .weight(4.0)
                .build());

        add(ShinobiNpcTemplate.builder("stone_chunin", "Stone Chunin", ShinobiRankTier.B,
                        skin("stone_chunin.png"))
                .archetype("earth")
                .loadout("earth_release_earth_spikes", "earth_release_rock_armor",
                        "melee")
                .stats(58.0, 5.5, 0.27)
                .weight(4.0)
                .build());

        // Inuzuka has weight 2 but is inactive, so ambientForTier skips it; it also allows command
        // spawning.
        add(ShinobiNpcTemplate.builder("inuzuka_specialist", "Inuzuka Specialist",
                        ShinobiRankTier.B, skin("kiba.png"))
                .archetype("clan")
                .loadout("inuzuka_four_legs_technique", "inuzuka_fang_over_fang",
                        "body_flicker", "melee")
                .stats(54.0, 6.5, 0.33)
                .weight(2.0)
                .inactiveForSpawning()
                .commandSpawnAllowed()
                .build());

        add(ShinobiNpcTemplate.builder("kaguya_specialist", "Kaguya Specialist",
                        ShinobiRankTier.B, skin("kimimaro.png"))
                .archetype("clan")
                .loadout("kaguya_finger_bullets", "kaguya_bone_armor",
                        "kaguya_bone_armor_curse_mark", "melee")
                .stats(64.0, 6.5, 0.28)
                .weight(2.0)
                .build());

        add(ShinobiNpcTemplate.builder("nara_tactician", "Nara Tactician", ShinobiRankTier.B,
                        skin("shikamaru_kid.png"))
                .archetype("nara")
                .loadout("nara_shadow_possession", "nara_shadow_strangle",
                        "body_flicker")
                .stats(50.0, 5.2, 0.29)
                .weight(2.0)
                .build());

        add(ShinobiNpcTemplate.builder("aburame_handler", "Aburame Handler", ShinobiRankTier.B,
                        skin("shino.png"))
                .archetype("aburame")
                .loadout("shino_aburame_chakra_drain_insect",
                        "shino_aburame_kikaichu_sphere", "melee")
                .stats(54.0, 5.5, 0.28)
                .weight(2.0)
                .build());

        add(ShinobiNpcTemplate.builder("hyuga_guard", "Hyuga Guard", ShinobiRankTier.B,
                        skin("neji.png"))
                .archetype("hyuga")
                .loadout("hyuga_air_palm", "melee", "body_flicker")
                .stats(58.0, 6.5, 0.32)
                .weight(2.0)
                .build());

       add(ShinobiNpcTemplate.builder("iburi_smoke_user", "Iburi Smoke User", ShinobiRankTier.B,
             skin("grassshinobi.png"))
          .archetype("iburi")
          .loadout("iburi_smoke_form", "iburi_smoke_fist", "melee", "body_flicker")
          .stats(56.0, 6.0, 0.31)
          .weight(1.7)
          .build());

        // A-tier ambient entries; the kekkei genkai-themed specialists below use weights between
        // 1.0 and 1.4.
        add(ShinobiNpcTemplate.builder("jonin_fire_user", "Jonin Fire User", ShinobiRankTier.A,
                        skin("asuma.png"))
                .archetype("fire")
                .loadout("fire_great_fireball", "fire_destroyer_flame",
                        "asuma_saru_ash_pile_burning", "body_flicker")
                .stats(86.0, 8.0, 0.31)
                .weight(3.0)
                .build());

        add(ShinobiNpcTemplate.builder("jonin_water_user", "Jonin Water User", ShinobiRankTier.A,
                        skin("zabuza.png"))
                .archetype("water")
                .loadout("water_release_water_dragon", "water_release_shark_bullet",
                        "mist_slow", "melee")
                .stats(92.0, 8.0, 0.30)
                .weight(3.0)
                .build());

        add(ShinobiNpcTemplate.builder("elite_ice_user", "Elite Ice User", ShinobiRankTier.A,
                        skin("haku.png"))
                .archetype("ice")
                .loadout("ice_shattering_ice_spear", "ice_sword",
                        "ice_demonic_ice_mirrors", "body_flicker")
                .stats(82.0, 7.5, 0.34)
                .weight(2.0)
                .build());

        add(ShinobiNpcTemplate.builder("akatsuki_guard", "Akatsuki Guard", ShinobiRankTier.A,
                        skin("akatsukiguard.png"))
                .archetype("elite")
                .loadout("fire_great_fireball", "lightning_release_lightning_ball",
                        "wind_release_vacuum_wave", "body_flicker")
                .stats(96.0, 8.5, 0.31)
                .weight(2.0)
                .build());

       add(ShinobiNpcTemplate.builder("dust_release_specialist", "Dust Release Specialist", ShinobiRankTier.A,
             skin("stone3.png"))
          .archetype("dust")
          .loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube",
             "dust_primitive_world_drill", "earth_release_earth_spikes", "body_flicker")
          .stats(104.0, 8.5, 0.28)
          .weight(1.0)
          .build());

       add(ShinobiNpcTemplate.builder("lava_specialist", "Lava Specialist", ShinobiRankTier.A,
             skin("dodai.png"))
          .archetype("lava")
          .loadout("lava_release_scorching_stream_rock", "lava_release_quicklime_congealing",
             "earth_release_earth_spikes", "fire_great_fireball", "body_flicker")
          .stats(98.0, 8.0, 0.29)
          .weight(1.4)
          .build());

       add(ShinobiNpcTemplate.builder("boil_specialist", "Boil Specialist", ShinobiRankTier.A,
             skin("mizukage.png"))
          .archetype("boil")
          .loadout("boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon", "fire_great_fireball")
          .stats(102.0, 8.0, 0.30)
          .weight(1.3)
          .build());

       add(ShinobiNpcTemplate.builder("scorch_specialist", "Scorch Specialist", ShinobiRankTier.A,
             skin("pakura_edo.png"))
          .archetype("scorch")
          .loadout("scorch_extremely_steaming_murder", "scorch_great_steaming_blast",
             "wind_release_vacuum_wave", "fire_phoenix_flower")
          .stats(96.0, 8.2, 0.31)
          .weight(1.2)
          .build());

       add(ShinobiNpcTemplate.builder("uzumaki_elite", "Uzumaki Elite", ShinobiRankTier.A,
             skin("kushina.png"))
          .archetype("uzumaki")
          .loadout("red_hair_uzumaki_sealing_chains")
          .stats(110.0, 8.0, 0.31)
          .weight(1.0)
          .build());

       // The c_ scouts set clan and village but are inactive with weight 0, so the random pickers
       // never return them.
       add(ShinobiNpcTemplate.builder("c_nara_scout", "Nara Scout", ShinobiRankTier.C,
             skin("shikamaru_kid.png"))
          .archetype("nara")
          .clan("nara")
          .village("leaf")
          .loadout("nara_shadow_possession", "melee")
          .stats(38.0, 4.7, 0.29)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("c_aburame_scout", "Aburame Scout", ShinobiRankTier.C,
             skin("shino.png"))
          .archetype("aburame")
          .clan("aburame")
          .village("leaf")
          .loadout("shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere", "melee")
          .stats(40.0, 4.5, 0.28)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("c_hyuga_scout", "Hyuga Scout", ShinobiRankTier.C,
             skin("neji.png"))
          .archetype("hyuga")
          .clan("hyuga")
          .village("leaf")
          .loadout("byakugan", "hyuga_air_palm", "melee")
          .stats(42.0, 5.0, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("c_iburi_scout", "Iburi Scout", ShinobiRankTier.C,
             skin("grassshinobi.png"))
          .archetype("iburi")
          .clan("iburi")
          .village("grass")
          .loadout("iburi_smoke_fist", "melee")
          .stats(40.0, 4.9, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       // Trackers declare natures, a kg id and a village; all five are inactive with weight 0.
       add(ShinobiNpcTemplate.builder("ice_tracker", "Ice Tracker", ShinobiRankTier.B,
             skin("haku.png"))
          .archetype("ice")
          .nature("water", "wind")
          .kg("ice")
          .village("mist")
          .loadout("ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors", "body_flicker")
          .stats(60.0, 6.0, 0.33)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("lava_tracker", "Lava Tracker", ShinobiRankTier.B,
             skin("dodai.png"))
          .archetype("lava")
          .nature("fire", "earth")
          .kg("lava")
          .village("stone")
          .loadout("lava_release_scorching_stream_rock", "lava_release_quicklime_congealing",
             "earth_release_earth_spikes", "fire_great_fireball", "body_flicker")
          .stats(66.0, 6.2, 0.28)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("boil_tracker", "Boil Tracker", ShinobiRankTier.B,
             skin("mizukage.png"))
          .archetype("boil")
          .nature("fire", "water")
          .kg("boil")
          .village("mist")
          .loadout("boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon", "fire_great_fireball")
          .stats(62.0, 6.1, 0.29)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("scorch_tracker", "Scorch Tracker", ShinobiRankTier.B,
             skin("pakura_edo.png"))
          .archetype("scorch")
          .nature("fire", "wind")
          .kg("scorch")
          .village("sand")
          .loadout("scorch_extremely_steaming_murder", "scorch_great_steaming_blast",
             "wind_release_vacuum_wave", "fire_phoenix_flower")
          .stats(60.0, 6.2, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("dust_tracker", "Dust Tracker", ShinobiRankTier.B,
             skin("stone3.png"))
          .archetype("dust")
          .nature("fire", "wind", "earth")
          .kg("dust")
          .village("stone")
          .loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube",
             "dust_primitive_world_drill", "earth_release_earth_spikes", "body_flicker")
          .stats(68.0, 6.4, 0.27)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

        // The shadow clone has 1 health, 1 attack and no loadout.
        add(ShinobiNpcTemplate.builder("shadow_clone", "Shadow Clone", ShinobiRankTier.D,
                        skin("narutoshippuden.png"))
                .archetype("shadow_clone")
                .noLoadout()
                .stats(1.0, 1.0, 0.32)
                .weight(0.0)
                .inactiveForSpawning()
                .build());

       // The generated squad member has no loadout and is inactive, but it allows command
       // spawning.
       add(ShinobiNpcTemplate.builder("squad_generated_member", "Squad Member", ShinobiRankTier.C,
          skin("leaf2.png"))
          .archetype("permanent_squad")
          .noLoadout()
          .stats(48.0, 5.0, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       // Squad role templates are tier C, inactive and weight 0, each with a nature or clan and a
       // village.
       add(ShinobiNpcTemplate.builder("squad_balanced_genin", "Balanced Genin", ShinobiRankTier.C,
             skin("leaf2.png"))
          .archetype("vanguard")
          .village("leaf")
          .loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
          .stats(48.0, 5.0, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_fire_striker", "Fire Striker", ShinobiRankTier.C,
             skin("asuma.png"))
          .archetype("striker")
          .nature("fire")
          .village("leaf")
          .loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
          .stats(44.0, 5.4, 0.32)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_water_pressure", "Water Pressure", ShinobiRankTier.C,
             skin("mist1.png"))
          .archetype("backline_caster")
          .nature("water")
          .village("mist")
          .loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
          .stats(48.0, 5.0, 0.29)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_wind_scout", "Wind Scout", ShinobiRankTier.C,
             skin("temari.png"))
          .archetype("scout")
          .nature("wind")
          .village("sand")
          .loadout("wind_release_vacuum_wave", "wind_release_breakthrough", "body_flicker")
          .stats(42.0, 4.8, 0.34)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_lightning_skirmisher", "Lightning Skirmisher", ShinobiRankTier.C,
             skin("cloud1.png"))
          .archetype("striker")
          .nature("lightning")
          .village("cloud")
          .loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force", "body_flicker")
          .stats(46.0, 5.4, 0.33)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_control_trainee", "Control Trainee", ShinobiRankTier.C,
             skin("shikamaru_kid.png"))
          .archetype("controller")
          .clan("nara")
          .village("leaf")
          .loadout("melee", "nara_shadow_possession", "nara_shadow_strangle")
          .stats(44.0, 4.6, 0.29)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       // Squad token bosses are tier S story bosses, inactive, with 250 to 285 health.
       add(ShinobiNpcTemplate.builder("squad_token_cinder_gale", "Cinder Gale Uzumaki", ShinobiRankTier.S,
             skin("kushina.png"))
          .archetype("squad_token_boss")
          .loadout("red_hair_uzumaki_sealing_chains", "naruto_uzumaki_rasengan", "wind_release_breakthrough", "body_flicker")
          .stats(260.0, 11.5, 0.33)
          .storyBoss()
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_token_storm_mist", "Storm-Mist Iburi", ShinobiRankTier.S,
             skin("grassshinobi.png"))
          .archetype("squad_token_boss")
          .loadout("iburi_smoke_fist", "water_release_water_dragon", "wind_release_vacuum_wave", "body_flicker")
          .stats(250.0, 11.0, 0.34)
          .storyBoss()
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("squad_token_bone_lava_warden", "Bone-Lava Warden", ShinobiRankTier.S,
             skin("kimimaro.png"))
          .archetype("squad_token_boss")
          .loadout("kaguya_finger_bullets", "lava_release_scorching_stream_rock", "earth_release_earth_spikes", "melee")
          .stats(285.0, 12.0, 0.29)
          .storyBoss()
          .inactiveForSpawning()
          .build());

        // The Sasuke and Itachi bosses are story bosses with no weight or inactive call, so their
        // eligibility rests on the builder's defaults.
        add(ShinobiNpcTemplate.builder("sasuke_boss", "Sasuke", ShinobiRankTier.S,
                        skin("sasukeshippuden.png"))
                .archetype("boss_lightning")
                .loadout("fire_great_fireball", "lightning_release_lightning_ball",
                        "lightning_release_static_force", "uchiha_sasuke_genjutsu",
                        "body_flicker")
                .stats(175.0, 11.0, 0.35)
                .storyBoss()
                .build());

       add(ShinobiNpcTemplate.builder("itachi_boss", "Itachi", ShinobiRankTier.S, skin("itachi1.png"))
          .archetype("boss_genjutsu")
          .loadout("fire_phoenix_flower", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "body_flicker")
          .stats(180.0, 11.0, 0.34)
          .storyBoss()
          .build());

       // The three masked ANBU share a display name and differ by id, skin, natures and kg id; all
       // are inactive.
       add(ShinobiNpcTemplate.builder("itachi_anbu_blade_leader", "Masked ANBU", ShinobiRankTier.A,
             skin("itachi_anbu_blade_leader.png"))
          .archetype("clan_mission_root_blade_leader")
          .nature("water", "wind")
          .kg("ice")
          .village("leaf")
          .loadout("melee", "ice_shattering_ice_spear")
          .stats(88.0, 7.2, 0.33)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("itachi_anbu_flanker", "Masked ANBU", ShinobiRankTier.A,
             skin("itachi_anbu_flanker.png"))
          .archetype("clan_mission_root_flanker")
          .nature("fire", "wind")
          .kg("scorch")
          .village("leaf")
          .loadout("melee", "body_flicker", "scorch_extremely_steaming_murder")
          .stats(82.0, 6.8, 0.35)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("itachi_anbu_ranged_support", "Masked ANBU", ShinobiRankTier.A,
             skin("itachi_anbu_ranged_support.png"))
          .archetype("clan_mission_root_ranged_support")
          .nature("fire", "earth")
          .kg("lava")
          .village("leaf")
          .loadout("melee", "lava_release_scorching_stream_rock")
          .stats(78.0, 6.4, 0.31)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       // Clan mission contacts have 1 health, no loadout and near-zero speed.
       add(ShinobiNpcTemplate.builder("itachi_fugaku_contact", "Fugaku Uchiha", ShinobiRankTier.A, skin("fugaku_uchiha.png"))
          .archetype("clan_mission_contact")
          .village("leaf")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("itachi_hiruzen_contact", "Hiruzen Sarutobi", ShinobiRankTier.S, skin("hiruzen.png"))
          .archetype("clan_mission_contact")
          .village("leaf")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("itachi_danzo_contact", "Danzo Shimura", ShinobiRankTier.S, skin("danzo.png"))
          .archetype("clan_mission_contact")
          .village("leaf")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("itachi_shisui_contact", "Shisui Uchiha", ShinobiRankTier.S, skin("shisui_uchiha.png"))
          .archetype("clan_mission_contact")
          .village("leaf")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       // The nine Night of Tragedy templates are inserted at this point in the order.
       addNightOfTragedyTemplates();

       // The Obito boss takes a namespaced boss(...) id and is inactive but allows command
       // spawning.
       add(ShinobiNpcTemplate.builder("obito_boss", "Obito", ShinobiRankTier.S, skin("tobi.png"))
          .archetype("boss_space_time")
          .loadout("fire_great_fireball", "fire_destroyer_flame", "body_flicker", "pain_push", "susanoo_pressure")
          .stats(190.0, 10.5, 0.34)
          .boss("iceeramen:obito_ms_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       // The Kakashi boss passes the same boss(...) id as orochimaru_boss further down.
       add(ShinobiNpcTemplate.builder("kakashi_boss", "Kakashi", ShinobiRankTier.S, skin("kakashi.png"))
          .archetype("boss_copy")
          .loadout("sasuke_uchiha_chidori", "chidori_spear", "water_release_water_dragon", "earth_release_earth_spikes", "body_flicker")
          .stats(170.0, 10.5, 0.35)
          .boss("iceeramen:one_eyed_ms_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

        // The chidori training Kakashi reuses the Kakashi skin and stats with a different loadout,
        // as a story boss.
        add(ShinobiNpcTemplate.builder("sasuke_chidori_training_kakashi", "Kakashi",
                        ShinobiRankTier.S, skin("kakashi.png"))
                .archetype("clan_mission_trainer")
                .loadout("melee", "body_flicker", "fire_phoenix_flower",
                        "earth_release_earth_spikes", "water_release_water_dragon")
                .stats(170.0, 10.5, 0.35)
                .storyBoss()
                .inactiveForSpawning()
                .build());

       add(ShinobiNpcTemplate.builder("sasuke_orochimaru_contact", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
          .archetype("clan_mission_contact")
          .noLoadout()
          .stats(1.0, 0.1, 0.32)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("sasuke_orochimaru_sound_base", "Orochimaru", ShinobiRankTier.S,
             skin("orochimaru.png"))
          .archetype("clan_mission_mentor")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("sasuke_sound_prisoner",
             "Sound Prisoner", ShinobiRankTier.D, skin("sound_shinobi.png"))
          .archetype("clan_mission_prisoner")
          .loadout("melee")
          .stats(1.0, 1.0, 0.30)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

        add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_naruto",
                        "Naruto Uzumaki", ShinobiRankTier.S,
                        skin("narutoshippuden.png"))
                .archetype("clan_mission_team_seven_naruto")
                .loadout("melee", "body_flicker", "naruto_uzumaki_multi_shadow_clone",
                        "naruto_uzumaki_rasengan")
                .stats(88.0, 5.4, 0.35)
                .storyBoss()
                .inactiveForSpawning()
                .build());

        add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sakura",
                        "Sakura Haruno", ShinobiRankTier.S,
                        skin("sakurashippuden.png"))
                .archetype("clan_mission_team_seven_sakura")
                .loadout("melee", "body_flicker")
                .stats(76.0, 5.8, 0.34)
                .storyBoss()
                .inactiveForSpawning()
                .build());

        add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sai",
                        "Sai", ShinobiRankTier.S, skin("sai.png"))
                .archetype("clan_mission_team_seven_sai")
                .loadout("melee", "body_flicker", "fire_phoenix_flower",
                        "water_release_water_dragon")
                .stats(80.0, 2.8, 0.36)
                .storyBoss()
                .inactiveForSpawning()
                .build());

        // The clone has 1 health and melee only, with weight 0.
        add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_naruto_clone",
                        "Naruto Shadow Clone", ShinobiRankTier.S,
                        skin("narutoshippuden.png"))
                .archetype("clan_mission_team_seven_clone")
                .loadout("melee")
                .stats(1.0, 2.0, 0.35)
                .weight(0.0)
                .inactiveForSpawning()
                .build());

       add(ShinobiNpcTemplate.builder("sasuke_surpassing_serpent_orochimaru", "Orochimaru", ShinobiRankTier.S,
             skin("orochimaru.png"))
          .archetype("clan_mission_orochimaru_boss")
          .loadout("melee")
          .stats(205.0, 4.8, 0.33)
          .storyBoss()
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("sasuke_hunt_deidara_contact", "Deidara", ShinobiRankTier.S,
             skin("deidara.png"))
          .archetype("clan_mission_contact")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_shadow", "Itachi Uchiha", ShinobiRankTier.S,
             skin("itachi1.png"))
          .archetype("clan_mission_itachi_shadow")
          .loadout("melee", "fire_great_fireball")
          .stats(52.0, 3.2, 0.33)
          .storyBoss()
          .inactiveForSpawning()
          .build());

       add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_contact", "Itachi Uchiha", ShinobiRankTier.S,
             skin("itachi1.png"))
          .archetype("clan_mission_contact")
          .noLoadout()
          .stats(1.0, 0.1, 0.01)
          .weight(0.0)
          .inactiveForSpawning()
          .build());

        add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_serious", "Itachi Uchiha",
                        ShinobiRankTier.S, skin("itachi1.png"))
                .archetype("clan_mission_itachi_serious")
                .loadout("melee", "fire_phoenix_flower", "fire_great_fireball",
                        "fire_destroyer_flame", "uchiha_itachi_crow_genjutsu",
                        "itachi_shackling_stakes")
                .stats(180.0, 6.2, 0.36)
                .storyBoss()
                .inactiveForSpawning()
                .build());

        // The fated brothers Itachi also declares a reserved move beside his loadout.
        add(ShinobiNpcTemplate.builder("sasuke_fated_brothers_itachi", "Itachi Uchiha",
                        ShinobiRankTier.S, skin("itachi1.png"))
                .archetype("clan_mission_fated_brothers_itachi")
                .loadout("melee", "fire_phoenix_flower", "fire_great_fireball",
                        "fire_destroyer_flame", "itachi_shackling_stakes")
                .reservedMoves("iceeramen:itachi_amaterasu")
                .stats(180.0, 6.2, 0.36)
                .storyBoss()
                .inactiveForSpawning()
                .build());

       // Kisame, Kakuzu and the Tsuchikage boss pass boss(...) without inactiveForSpawning, unlike
       // the other boss(...) entries around them.
       add(ShinobiNpcTemplate.builder("kisame_boss", "Kisame", ShinobiRankTier.S, skin("kisame1.png"))
          .archetype("boss_water")
          .loadout("water_release_water_dragon", "water_release_shark_bullet", "mist_slow", "samehada_drain", "melee")
          .stats(220.0, 10.5, 0.30)
          .boss("iceeramen:kisame_boss_drop")
          .build());

       add(ShinobiNpcTemplate.builder("deidara_boss", "Deidara", ShinobiRankTier.S, skin("deidara.png"))
          .archetype("boss_explosion")
          .loadout("clay_release_c1_birds", "clay_release_c1_spiders", "clay_release_c2_dragon", "clay_explosion", "body_flicker")
          .stats(165.0, 11.5, 0.33)
          .boss("iceeramen:deidara_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       add(ShinobiNpcTemplate.builder("hidan_boss", "Hidan", ShinobiRankTier.S, skin("hidan.png"))
          .archetype("boss_melee")
          .loadout("melee", "ritual_bleed", "body_flicker", "earth_release_rock_armor")
          .stats(210.0, 10.0, 0.31)
          .boss("iceeramen:hidan_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       add(ShinobiNpcTemplate.builder("kakuzu_boss", "Kakuzu", ShinobiRankTier.S, skin("kakuzu.png"))
          .archetype("boss_nature")
          .loadout("fire_great_fireball", "wind_release_breakthrough", "lightning_release_lightning_ball", "lightning_release_static_force", "earth_release_earth_spikes", "earth_release_rock_armor")
          .stats(230.0, 10.5, 0.29)
          .boss("iceeramen:kakuzu_boss_drop")
          .build());

       add(ShinobiNpcTemplate.builder("orochimaru_boss", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
          .archetype("boss_snake")
          .loadout("poison_snake", "snake_bind", "body_flicker", "senju_wood_dragon")
          .stats(205.0, 10.5, 0.32)
          .boss("iceeramen:one_eyed_ms_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       add(ShinobiNpcTemplate.builder("pain_boss", "Pain", ShinobiRankTier.S, skin("pain_leader.png"))
          .archetype("boss_rinnegan")
          .loadout("pain_push", "pain_pull", "black_rods", "body_flicker")
          .stats(240.0, 12.0, 0.31)
          .boss("iceeramen:pain_boss_drop")
          .inactiveForSpawning()
          .commandSpawnAllowed()
          .build());

       add(ShinobiNpcTemplate.builder("tsuchikage_boss", "Tsuchikage", ShinobiRankTier.S, skin("tsuchikage.png"))
          .archetype("boss_dust")
          .loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill", "earth_release_rock_armor", "body_flicker")
          .stats(215.0, 11.0, 0.29)
          .boss("iceeramen:tsuchikage_boss_drop")
          .build());

        // The roster-driven groups are added last, after every hand-written entry. The hourly sage
        // group reads HourlySageBossDefinitionRegistry at this point.
        addEnhancedClanBossTemplates();
        addKgWorldBossTemplates();
        addHourlySageBossTemplates();

        // Must stay the last step so that it sees every registered template, including the
        // generated groups.
        validateTemplateLoadouts();
    }
}
