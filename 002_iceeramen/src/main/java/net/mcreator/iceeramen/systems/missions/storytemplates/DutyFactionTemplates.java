/*
 * Builds the twenty duty-faction enemy templates and passes each one to a consumer supplied by the
 * caller. register calls squad once per enemy with a skin file, a role word, three stats and a
 * technique list. squad turns the role into an archetype string and, through profile and range,
 * into a combat profile. That profile's spacing depends only on the role, while its speed comes
 * from the stats. IDS is a separate literal list kept in the same order as the register calls, so
 * a new template needs an entry in both places.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class DutyFactionTemplates {
    /**
     * Prefix joined to each bare skin file name in squad, so "bandit4.png" becomes
     * "textures/entity/shinobi_imported/bandit4.png".
     */
    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    /** Template ids registered by {@link #register}. */
    public static final List<String> IDS = Collections.unmodifiableList(Arrays.asList(
            "duty_bandit_lookout", "duty_bandit_thug", "duty_smuggler", "duty_ronin",
            "duty_bandit_chief", "duty_ronin_blademaster", "duty_bandit_mercenary",
            "duty_outlaw_warlord", "duty_ronin_master", "duty_suna_border_chunin",
            "duty_leaf_border_chunin", "duty_iwa_border_jonin", "duty_suna_border_jonin",
            "duty_mist_hunter_nin", "duty_bloody_mist_hardliner", "duty_mist_hunter_captain",
            "duty_ame_lookout", "duty_ame_enforcer", "duty_akatsuki_informant", "duty_akatsuki_enforcer"));

    private DutyFactionTemplates() {
    }

    /**
     * Builds and accepts one template per line, in IDS order, so the consumer receives them one at
     * a time. Every role argument here is leader, striker, ranged or sensor, and every loadout
     * starts with "melee" followed by one to four techniques. squad builds the profile eagerly, so
     * an unknown role throws from profile partway through, after the earlier templates have
     * already been accepted.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        // Example: rank D, 18 health, 2.8 attack, 0.29 speed, and role "ranged", which gives
        // archetype "duty_ranged" and a KITER profile preferring 6.0 to 13.0 with retreatInside
        // 4.0 at speed 0.29.
        add.accept(squad("duty_bandit_lookout", "Bandit Lookout", ShinobiRankTier.D, "bandit4.png", "ranged", 18, 2.8, 0.29, "melee", "wind_release_vacuum_wave"));
        add.accept(squad("duty_bandit_thug", "Bandit Thug", ShinobiRankTier.C, "bandit2.png", "striker", 38, 4.8, 0.29, "melee", "earth_release_earth_spikes", "fire_phoenix_flower"));
        add.accept(squad("duty_smuggler", "Smuggler", ShinobiRankTier.C, "bandit6.png", "ranged", 34, 4.5, 0.31, "melee", "water_release_shark_bullet", "wind_release_vacuum_wave"));
        add.accept(squad("duty_ronin", "Ronin", ShinobiRankTier.B, "bandit5.png", "striker", 60, 6.4, 0.32, "melee", "wind_release_breakthrough", "fire_phoenix_flower"));
        add.accept(squad("duty_bandit_chief", "Bandit Chief", ShinobiRankTier.B, "bandit7.png", "leader", 66, 6.2, 0.29, "melee", "earth_release_rock_armor", "earth_release_earth_spikes", "fire_great_fireball"));
        add.accept(squad("duty_ronin_blademaster", "Ronin Blademaster", ShinobiRankTier.A, "assassin1.png", "leader", 96, 8.3, 0.33, "melee", "wind_release_breakthrough", "fire_great_fireball"));
        add.accept(squad("duty_bandit_mercenary", "Mercenary Sharpshooter", ShinobiRankTier.A, "bandit8.png", "ranged", 88, 8.0, 0.32, "melee", "water_release_shark_bullet", "lightning_release_lightning_ball", "wind_release_vacuum_wave"));
        // Rank S health in this list runs from 195 to 210, about double the 88 to 100 used at rank
        // A.
        add.accept(squad("duty_outlaw_warlord", "Outlaw Warlord", ShinobiRankTier.S, "assassin2.png", "leader", 210, 10.8, 0.32, "melee", "earth_release_rock_armor", "fire_destroyer_flame", "wind_release_breakthrough"));
        add.accept(squad("duty_ronin_master", "Ronin Sword Master", ShinobiRankTier.S, "bandit3.png", "striker", 195, 10.6, 0.34, "melee", "wind_release_breakthrough", "lightning_release_static_force", "lightning_release_lightning_ball"));
        add.accept(squad("duty_suna_border_chunin", "Sand Border Chunin", ShinobiRankTier.B, "sand2.png", "striker", 56, 6.0, 0.31, "melee", "wind_release_vacuum_wave", "wind_release_breakthrough", "earth_release_earth_spikes"));
        add.accept(squad("duty_leaf_border_chunin", "Leaf Border Chunin", ShinobiRankTier.B, "leaf3.png", "striker", 56, 6.0, 0.31, "melee", "fire_great_fireball", "fire_phoenix_flower"));
        add.accept(squad("duty_iwa_border_jonin", "Stone Border Jonin", ShinobiRankTier.A, "stone2.png", "leader", 100, 8.2, 0.29, "melee", "earth_release_earth_spikes", "earth_release_rock_armor", "fire_great_fireball"));
        add.accept(squad("duty_suna_border_jonin", "Sand Border Jonin", ShinobiRankTier.A, "sand3.png", "leader", 94, 8.2, 0.32, "melee", "wind_release_breakthrough", "wind_release_vacuum_wave", "earth_release_rock_armor"));
        add.accept(squad("duty_mist_hunter_nin", "Mist Hunter-nin", ShinobiRankTier.B, "mist1.png", "sensor", 58, 6.2, 0.33, "melee", "water_release_shark_bullet", "water_release_water_dragon"));
        add.accept(squad("duty_bloody_mist_hardliner", "Bloody Mist Hardliner", ShinobiRankTier.A, "mist_swordsman.png", "striker", 98, 8.4, 0.31, "melee", "water_release_water_dragon", "water_release_shark_bullet"));
        // Uses the same mist_swordsman.png skin as the hardliner above; the two differ in id,
        // rank, role and stats.
        add.accept(squad("duty_mist_hunter_captain", "Hunter Division Captain", ShinobiRankTier.S, "mist_swordsman.png", "leader", 200, 10.8, 0.32, "melee", "water_release_water_dragon", "water_release_shark_bullet", "wind_release_vacuum_wave"));
        add.accept(squad("duty_ame_lookout", "Rain Lookout", ShinobiRankTier.D, "rain_shinobi.png", "sensor", 20, 3.2, 0.29, "melee", "water_release_shark_bullet"));
        add.accept(squad("duty_ame_enforcer", "Rain Enforcer", ShinobiRankTier.B, "rain_clan_leader.png", "striker", 60, 6.2, 0.31, "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "npc_senbon_shower"));
        add.accept(squad("duty_akatsuki_informant", "Akatsuki Informant", ShinobiRankTier.B, "the_shadow.png", "sensor", 58, 6.2, 0.33, "melee", "wind_release_vacuum_wave", "water_release_shark_bullet"));
        add.accept(squad("duty_akatsuki_enforcer", "Akatsuki Enforcer", ShinobiRankTier.S, "akatsukiguard.png", "leader", 205, 10.8, 0.32, "melee", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "wind_release_breakthrough"));
    }

    /**
     * Joins the skin to SKIN_ROOT and makes the archetype "duty_" + role. speed is used twice,
     * once in stats and once as the profile's movement speed, so the two always match. Weight is
     * set to 0.0 for every entry, and inactiveForSpawning is not called here, unlike the exam
     * templates.
     */
    private static ShinobiNpcTemplate squad(String id, String name, ShinobiRankTier tier, String skin,
            String role, double health, double attack, double speed, String... techniques) {
        return ShinobiNpcTemplate.builder(id, name, tier, SKIN_ROOT + skin)
                .archetype("duty_" + role)
                .loadout(techniques)
                .stats(health, attack, speed)
                .combatProfile(profile(role, speed))
                .weight(0.0)
                .build();
    }

    /** Shared movement/spacing per role; identity comes from stats and loadout. */
    static NpcCombatProfile profile(String role, double speed) {
        // Maps a role to a style and spacing and passes speed through unchanged. The first two
        // numbers are the preferred minimum and maximum range and the third is the retreatInside
        // distance; for example, "leader" gives BALANCED with 2.0 to 9.0 and retreat 1.5. Any
        // other role string throws IllegalArgumentException with the role in the message.
        return switch (role) {
            case "leader" -> range(NpcCombatProfile.Style.BALANCED, speed, 2.0, 9.0, 1.5);
            // Striker is the only role whose retreat distance is 0.0.
            case "striker" -> range(NpcCombatProfile.Style.BRAWLER, speed, 1.0, 5.0, 0.0);
            case "ranged" -> range(NpcCombatProfile.Style.KITER, speed, 6.0, 13.0, 4.0);
            case "sensor" -> range(NpcCombatProfile.Style.HIT_AND_RUN, speed, 4.0, 11.0, 3.0);
            case "support" -> range(NpcCombatProfile.Style.CONTROLLER, speed, 4.0, 12.0, 3.0);
            default -> throw new IllegalArgumentException("Unknown Duty squad role " + role + ".");
        };
    }

    /**
     * Thin wrapper over NpcCombatProfile.builder that applies the preferred range, then the
     * retreat distance, and builds the result.
     */
    private static NpcCombatProfile range(NpcCombatProfile.Style style, double speed,
            double minimum, double maximum, double retreatInside) {
        return NpcCombatProfile.builder(style, speed)
                .preferredRange(minimum, maximum)
                .retreatInside(retreatInside)
                .build();
    }
}
