/*
 * Holds a fixed roster of five hourly Sage boss definitions, keyed by template id and filled once
 * in a static block that fails class initialisation on a duplicate id or a wrong count. Lookups go
 * through find, which the other query methods build on: require throws on an unknown id,
 * ownsTemplate tests for presence, and rewardUnlockFor returns the definition's reward unlock id
 * or null.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class HourlySageBossDefinitionRegistry {
    public static final String IMPERFECT_TOAD_TEMPLATE = "hourly_sage_imperfect_toad";
    public static final String PERFECT_TOAD_TEMPLATE = "hourly_sage_perfect_toad";
    public static final String SNAKE_TEMPLATE = "hourly_sage_snake";
    public static final String HASHIRAMA_TEMPLATE = "hourly_sage_hashirama";
    public static final String DRAGON_TEMPLATE = "hourly_sage_dragon";

    /**
     * Insertion-ordered, so definitions and templateIds list entries in registration order;
     * written only during static initialisation.
     */
    private static final Map<String, HourlySageBossDefinition> DEFINITIONS = new LinkedHashMap<String, HourlySageBossDefinition>();

    static {
        add(new HourlySageBossDefinition(
                IMPERFECT_TOAD_TEMPLATE, "Wandering Toad Hermit", "iceeramen:imperfect_toad_unlock",
                "great_toad_sage.png", "melee", "body_flicker", "fire_great_fireball",
                "wind_release_breakthrough", "fire_phoenix_flower", "asuma_saru_ash_pile_burning",
                "naruto_uzumaki_rasengan", "sage_art_frog_call"));
        add(new HourlySageBossDefinition(
                PERFECT_TOAD_TEMPLATE, "Perfect Toad Sage", "iceeramen:toad_sage_mode_unlock",
                "naruto_sage.png", "melee", "body_flicker", "naruto_uzumaki_rasengan",
                "wind_release_breakthrough", "wind_release_vacuum_wave", "rasenshuriken"));
        add(new HourlySageBossDefinition(
                SNAKE_TEMPLATE, "White Snake Sage", "iceeramen:snake_sage_mode_unlock",
                "kabuto1.png", "melee", "body_flicker", "poison_snake", "snake_bind",
                "water_release_water_dragon", "water_release_shark_bullet",
                "earth_release_earth_spikes", "earth_release_rock_armor"));
        add(new HourlySageBossDefinition(
                HASHIRAMA_TEMPLATE, "Hashirama Sage", "iceeramen:hashirama_sage_mode_unlock",
                "hashiramasagemode.png", "melee", "body_flicker", "earth_release_rock_armor",
                "water_release_water_dragon", "senju_wood_dragon", "wood_arm_extension",
                "deep_forest_emergence", "earth_release_earth_spikes"));
        add(new HourlySageBossDefinition(
                DRAGON_TEMPLATE, "Dragon Sage Ascendant", "iceeramen:become_the_dragon",
                "dark_naruto.png", "melee", "body_flicker", "wind_release_vacuum_wave",
                "lightning_release_static_force", "fire_destroyer_flame",
                "wind_release_breakthrough", "lightning_release_lightning_ball", "fire_great_fireball"));
        // Adding or removing an entry needs this count changed too; a duplicate id would already
        // have thrown in add, so reaching here with five means five distinct ids.
        if (DEFINITIONS.size() != 5) throw new IllegalStateException("Hourly Sage boss roster must contain exactly five entries.");
    }

    private HourlySageBossDefinitionRegistry() {}

    /**
     * Returns a fresh copy wrapped as unmodifiable, so callers cannot change the roster through
     * it.
     */
    public static List<HourlySageBossDefinition> definitions() {
        return Collections.unmodifiableList(new ArrayList<HourlySageBossDefinition>(DEFINITIONS.values()));
    }

    public static List<String> templateIds() {
        return Collections.unmodifiableList(new ArrayList<String>(DEFINITIONS.keySet()));
    }

    /**
     * A null id returns null instead of reaching the map lookup; unknown ids also return null.
     */
    @Nullable public static HourlySageBossDefinition find(String templateId) {
        return templateId == null ? null : DEFINITIONS.get(templateId);
    }

    /**
     * Throws IllegalArgumentException for null as well as unknown ids, since find maps both to
     * null.
     */
    public static HourlySageBossDefinition require(String templateId) {
        HourlySageBossDefinition definition = find(templateId);
        if (definition == null) throw new IllegalArgumentException("Unknown hourly Sage boss template: " + templateId + ".");
        return definition;
    }

    public static boolean ownsTemplate(String templateId) {
        return find(templateId) != null;
    }

    /**
     * Null means the template is not in this roster; for a known template the definition's own
     * unlock value is returned as is.
     */
    @Nullable public static String rewardUnlockFor(String templateId) {
        HourlySageBossDefinition definition = find(templateId);
        return definition == null ? null : definition.getRewardUnlockId();
    }

    /**
     * Map.put returns the earlier value for the key, so a non-null result means the id was already
     * registered; the new entry has replaced it by then, but the exception aborts class
     * initialisation.
     */
    private static void add(HourlySageBossDefinition definition) {
        if (DEFINITIONS.put(definition.getTemplateId(), definition) != null) {
            throw new IllegalStateException("Duplicate hourly Sage boss template " + definition.getTemplateId() + ".");
        }
    }
}
