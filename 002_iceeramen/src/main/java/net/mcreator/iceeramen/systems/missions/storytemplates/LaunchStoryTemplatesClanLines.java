/*
 * Registers twelve story characters. Each one starts from a builder returned by
 * LaunchStoryTemplatesOther.story and gets its combat profile from
 * LaunchStoryTemplatesOther.profile. Every entry sets archetype, loadout, stats and combat
 * profile, while village, nature and clan are set only on the entries that call them. In every
 * entry, the speed passed to profile is the same literal as the third stats value, so the two have
 * to be edited together. templateIds exposes the ids in the same order that register adds them.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesClanLines {
    public static final String MINATO = "story_minato";
    public static final String SOUND_LAB_GUARD = "story_sound_lab_guard";
    public static final String RELIC_THIEF = "story_relic_thief";
    public static final String KUSA_GUARD = "story_kusa_guard";
    public static final String KUSA_CAPTAIN = "story_kusa_captain";
    public static final String ROGUE_INSTRUCTOR = "story_rogue_instructor";
    public static final String KAKUZU = "story_kakuzu";
    public static final String MAGAKI_BANDIT = "story_magaki_bandit";
    public static final String MAGAKI_CAPTAIN = "story_magaki_captain";
    public static final String UZUSHIO_SCAVENGER = "story_uzushio_scavenger";
    public static final String ZETSU = "story_zetsu";
    public static final String MADARA = "story_madara";

    /**
     * Private read-only list of the twelve constants, reachable only through templateIds. It is
     * kept in register order by hand, so a new template needs its constant added here as well.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
            MINATO, SOUND_LAB_GUARD, RELIC_THIEF, KUSA_GUARD,
            KUSA_CAPTAIN, ROGUE_INSTRUCTOR, KAKUZU, MAGAKI_BANDIT,
            MAGAKI_CAPTAIN, UZUSHIO_SCAVENGER, ZETSU, MADARA));

    private LaunchStoryTemplatesClanLines() {}

    /**
     * Returns the field itself, so every caller gets the same unmodifiable instance and none can
     * change it.
     */
    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /**
     * No entry here calls weight or inactiveForSpawning, so those settings stay as the builder
     * from story starts them. Each entry is built and accepted at once, so the consumer receives
     * the templates one by one in TEMPLATE_IDS order.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        // At 0.40 this is the highest speed in the file, used both in stats and for the DUELIST
        // profile.
        add.accept(LaunchStoryTemplatesOther.story(MINATO, "Minato Namikaze", ShinobiRankTier.S, "minato.png")
                .archetype("story_yellow_flash")
                .village("leaf")
                .nature("wind", "fire", "lightning")
                .clan("namikaze")
                .loadout("melee", "npc_flying_thunder_god", "naruto_uzumaki_rasengan")
                .stats(196, 10.8, 0.40)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.DUELIST, 0.40, 2.0, 9.0, 1.5
                ))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(SOUND_LAB_GUARD, "Sound Shinobi", ShinobiRankTier.C, "sound_shinobi.png")
                .archetype("story_sound_guard")
                .village("sound")
                .nature("wind")
                .loadout("melee", "wind_release_vacuum_wave")
                .stats(44, 5.2, 0.32)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.BALANCED, 0.32, 2.0, 9.0, 2.0
                ))
                .build());
        // The senju_wood clan set here is also given to ZETSU and MADARA, and village "sound" is
        // shared with SOUND_LAB_GUARD.
        add.accept(LaunchStoryTemplatesOther.story(RELIC_THIEF, "Grafted Relic Thief", ShinobiRankTier.A, "the_shadow.png")
                .archetype("story_cell_graft")
                .village("sound")
                .nature("earth")
                .clan("senju_wood")
                .loadout("melee", "wood_arm_extension", "earth_release_earth_spikes")
                .stats(98, 7.6, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.CONTROLLER, 0.31, 4.0, 12.0, 3.0
                ))
                .build());
        // No village is set here; in this file only MINATO, SOUND_LAB_GUARD, RELIC_THIEF and
        // KAKUZU call village.
        add.accept(LaunchStoryTemplatesOther.story(KUSA_GUARD, "Kusa Guard", ShinobiRankTier.C, "grassshinobi.png")
                .archetype("story_kusa_guard")
                .nature("earth", "wind")
                .loadout("melee", "earth_release_earth_spikes", "wind_release_vacuum_wave")
                .stats(42, 4.8, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.BRAWLER, 0.31, 1.0, 6.0, 0.0
                ))
                .build());
        // JUGGERNAUT profile with 1.0 to 6.0 and a retreat of 0.0, the same spacing numbers as the
        // Kusa guard above but with a different style.
        add.accept(LaunchStoryTemplatesOther.story(KUSA_CAPTAIN, "Kusa Guard Captain", ShinobiRankTier.B, "grassshinobisarmored.png")
                .archetype("story_kusa_captain")
                .nature("earth")
                .loadout("melee", "earth_release_rock_armor", "earth_release_earth_spikes")
                .stats(76.0, 6.4, 0.29)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.JUGGERNAUT, 0.29, 1.0, 6.0, 0.0
                ))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(ROGUE_INSTRUCTOR, "Rogue Instructor", ShinobiRankTier.C, "leaf1.png")
                .archetype("story_rogue_instructor")
                .nature("fire", "wind")
                .loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
                .stats(62, 5.2, 0.33)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.HIT_AND_RUN, 0.33, 3.0, 10.0, 2.5
                ))
                .build());
        // Five natures and four techniques after melee; its 5.0 and 14.0 are the largest range
        // arguments passed to profile in this file.
        add.accept(LaunchStoryTemplatesOther.story(KAKUZU, "Kakuzu", ShinobiRankTier.S, "kakuzu.png")
                .archetype("story_akatsuki_bounty")
                .village("waterfall")
                .nature("earth", "fire", "wind", "lightning", "water")
                .loadout("melee", "earth_release_rock_armor", "fire_great_fireball",
                        "wind_release_vacuum_wave", "lightning_release_lightning_ball")
                .stats(222, 10.6, 0.29)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.ARTILLERY, 0.29, 5.0, 14.0, 3.5
                ))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(MAGAKI_BANDIT, "Magaki Bandit", ShinobiRankTier.C, "bandit5.png")
                .archetype("story_magaki_bandit")
                .nature("earth", "fire")
                .loadout("melee", "earth_release_earth_spikes", "fire_phoenix_flower")
                .stats(42, 4.9, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.BRAWLER, 0.31, 1.0, 7.0, 0.0
                ))
                .build());
        // One of only two entries, with UZUSHIO_SCAVENGER, whose loadout includes
        // npc_explosive_tag.
        add.accept(LaunchStoryTemplatesOther.story(MAGAKI_CAPTAIN, "Magaki Captain", ShinobiRankTier.B, "assassin1.png")
                .archetype("story_magaki_captain")
                .nature("wind", "earth")
                .loadout("melee", "wind_release_breakthrough", "earth_release_rock_armor", "npc_explosive_tag")
                .stats(84.0, 6.8, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.DUELIST, 0.31, 2.0, 8.0, 1.5
                ))
                .build());
        add.accept(LaunchStoryTemplatesOther.story(UZUSHIO_SCAVENGER, "Ruin Scavenger", ShinobiRankTier.C, "bandit6.png")
                .archetype("story_ruin_scavenger")
                .nature("water")
                .loadout("melee", "water_release_shark_bullet", "npc_explosive_tag")
                .stats(40, 4.6, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.KITER, 0.31, 4.0, 12.0, 3.0
                ))
                .build());
        // The only entry in this file with no nature call; it sets a clan and loadout but no
        // village.
        add.accept(LaunchStoryTemplatesOther.story(ZETSU, "Zetsu", ShinobiRankTier.A, "zetsu.png")
                .archetype("story_zetsu")
                .clan("senju_wood")
                .loadout("melee", "wood_arm_extension")
                .stats(112, 7.0, 0.30)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.HIT_AND_RUN, 0.30, 2.0, 9.0, 2.0
                ))
                .build());
        // Highest health (268) and attack (12.4) in this file, and the only entry given two clans,
        // uchiha and senju_wood.
        add.accept(LaunchStoryTemplatesOther.story(MADARA, "Madara Uchiha", ShinobiRankTier.S, "edo_madara.png")
                .archetype("story_ghost_of_the_uchiha")
                .nature("fire", "wind", "lightning", "earth", "water")
                .clan("uchiha", "senju_wood")
                .loadout("melee", "fire_destroyer_flame", "fire_great_fireball",
                        "deep_forest_emergence", "wood_arm_extension")
                .stats(268, 12.4, 0.36)
                .combatProfile(LaunchStoryTemplatesOther.profile(
                        NpcCombatProfile.Style.DUELIST, 0.36, 2.0, 10.0, 2.0
                ))
                .build());
    }
}
