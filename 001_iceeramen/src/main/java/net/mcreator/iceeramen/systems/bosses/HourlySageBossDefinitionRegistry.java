/*
 * Holds the fixed roster of hourly Sage boss definitions keyed by template id, built once in a
 * static initializer. Lookup helpers turn a null or unknown id into null, require turns it into an
 * exception, and the listing methods return unmodifiable snapshots so callers cannot change the
 * roster. Registration rejects duplicate ids, and class initialization fails if the roster does
 * not hold exactly five entries.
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
     * LinkedHashMap keeps registration order, so definitions and templateIds list the bosses in
     * the order they are added below.
     */
    private static final Map<String, HourlySageBossDefinition> DEFINITIONS =
            new LinkedHashMap<String, HourlySageBossDefinition>();

    static {
        // Arguments are template id, display name, reward unlock id, skin file, then the loadout
        // moves; the two toad entries carry four moves and the other three carry five.
        add(new HourlySageBossDefinition(IMPERFECT_TOAD_TEMPLATE, "Wandering Toad Hermit",
                "iceeramen:imperfect_toad_unlock", "great_toad_sage.png", "melee", "body_flicker",
                "fire_great_fireball", "wind_release_breakthrough"));
        add(new HourlySageBossDefinition(PERFECT_TOAD_TEMPLATE, "Perfect Toad Sage",
                "iceeramen:toad_sage_mode_unlock", "naruto_sage.png", "melee", "body_flicker",
                "naruto_uzumaki_rasengan", "wind_release_breakthrough"));
        add(new HourlySageBossDefinition(SNAKE_TEMPLATE, "White Snake Sage",
                "iceeramen:snake_sage_mode_unlock", "kabuto1.png", "melee", "body_flicker",
                "poison_snake", "snake_bind", "water_release_water_dragon"));
        add(new HourlySageBossDefinition(HASHIRAMA_TEMPLATE, "Hashirama Sage",
                "iceeramen:hashirama_sage_mode_unlock", "hashiramasagemode.png", "melee", "body_flicker",
                "earth_release_rock_armor", "water_release_water_dragon", "senju_wood_dragon"));
        add(new HourlySageBossDefinition(DRAGON_TEMPLATE, "Dragon Sage Ascendant",
                "iceeramen:become_the_dragon", "dark_naruto.png", "melee", "body_flicker",
                "wind_release_vacuum_wave", "lightning_release_static_force", "fire_destroyer_flame"));
        // Throwing inside the static initializer makes class initialization fail, so a roster of
        // the wrong size stops every use of the registry.
        if (DEFINITIONS.size() != 5) {
            throw new IllegalStateException("Hourly Sage boss roster must contain exactly five entries.");
        }
    }

    private HourlySageBossDefinitionRegistry() {
    }

    public static List<HourlySageBossDefinition> definitions() {
        // Copies the values on each call, so the returned list does not track the map.
        return Collections.unmodifiableList(new ArrayList<HourlySageBossDefinition>(DEFINITIONS.values()));
    }

    public static List<String> templateIds() {
        return Collections.unmodifiableList(new ArrayList<String>(DEFINITIONS.keySet()));
    }

    @Nullable
    public static HourlySageBossDefinition find(String templateId) {
        // A null id yields null without touching the map.
        return templateId == null ? null : DEFINITIONS.get(templateId);
    }

    public static HourlySageBossDefinition require(String templateId) {
        HourlySageBossDefinition definition = find(templateId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown hourly Sage boss template: " + templateId + ".");
        }
        return definition;
    }

    /**
     * Reports the same result as a non-null find, so ownership means membership in the fixed
     * roster.
     */
    public static boolean ownsTemplate(String templateId) {
        return find(templateId) != null;
    }

    @Nullable
    public static String rewardUnlockFor(String templateId) {
        HourlySageBossDefinition definition = find(templateId);
        return definition == null ? null : definition.getRewardUnlockId();
    }

    private static void add(HourlySageBossDefinition definition) {
        // put returns the previous value for the key, so a non-null result means the id was
        // already registered; the new entry has already replaced the old one when the exception is
        // thrown.
        if (DEFINITIONS.put(definition.getTemplateId(), definition) != null) {
            throw new IllegalStateException(
                    "Duplicate hourly Sage boss template " + definition.getTemplateId() + ".");
        }
    }
}
