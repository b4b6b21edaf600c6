/*
 * Registers nine story templates for the exam and selection scenes: seven village genin made by
 * genin, and two selection characters built inline. Each goes to the caller's consumer in the same
 * order as IDS, and every one gets weight 0.0 and inactiveForSpawning. The public constants hold
 * the exact id strings passed to the builders and listed in IDS.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Exam genin of each village plus the selection squadmate and student.
 * None of these templates are active for spawning.
 */
public final class ExamStoryTemplates {
    /**
     * Prefix joined to each skin file name, so "leaf3.png" becomes
     * "textures/entity/shinobi_imported/leaf3.png".
     */
    private static final String SKIN_ROOT    = "textures/entity/shinobi_imported/";

    public static final String GENIN_LEAF    = "story_exam_genin_leaf";
    public static final String GENIN_SAND    = "story_exam_genin_sand";
    public static final String GENIN_STONE   = "story_exam_genin_stone";
    public static final String GENIN_CLOUD   = "story_exam_genin_cloud";
    public static final String GENIN_MIST    = "story_exam_genin_mist";
    public static final String GENIN_RAIN    = "story_exam_genin_rain";
    public static final String GENIN_SOUND   = "story_exam_genin_sound";
    public static final String SQUADMATE     = "story_selection_squadmate";
    public static final String STUDENT       = "story_selection_student";

    /**
     * Read-only view of all nine constants; because of unmodifiableList, calling add or set on it
     * throws UnsupportedOperationException.
     */
    public static final List<String> IDS = Collections.unmodifiableList(Arrays.asList(
            GENIN_LEAF, GENIN_SAND, GENIN_STONE, GENIN_CLOUD, GENIN_MIST, GENIN_RAIN, GENIN_SOUND,
            SQUADMATE, STUDENT));

    private ExamStoryTemplates() {
    }

    /**
     * Adds the seven genin first, in the village order leaf, sand, stone, cloud, mist, rain,
     * sound, and then the squadmate and the student.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        add.accept(genin(GENIN_LEAF, "Leaf Genin", "leaf3.png", "leaf", 44, 5.2, 0.31, "melee", "fire_phoenix_flower", "fire_great_fireball"));
        add.accept(genin(GENIN_SAND, "Sand Genin", "sand1.png", "sand", 43, 5.1, 0.31, "melee", "wind_release_vacuum_wave", "wind_release_breakthrough"));
        add.accept(genin(GENIN_STONE, "Stone Genin", "stone1.png", "stone", 50, 5.1, 0.28, "melee", "earth_release_earth_spikes", "earth_release_rock_armor"));
        add.accept(genin(GENIN_CLOUD, "Cloud Genin", "cloud1.png", "cloud", 45, 5.5, 0.32, "melee", "lightning_release_lightning_ball", "lightning_release_static_force"));
        add.accept(genin(GENIN_MIST, "Mist Genin", "mist1.png", "mist", 46, 5.0, 0.30, "melee", "water_release_shark_bullet", "water_release_water_dragon"));
        // Rain is the only genin with three techniques after melee, one of them npc_senbon_shower.
        add.accept(genin(GENIN_RAIN, "Rain Genin", "rain_shinobi.png", "rain", 44, 5.2, 0.30, "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "npc_senbon_shower"));
        add.accept(genin(GENIN_SOUND, "Sound Genin", "sound_shinobi.png", "sound", 42, 5.4, 0.32, "melee", "wind_release_vacuum_wave", "wind_release_breakthrough"));
        // Built inline rather than through genin: it is rank B, sets three natures and no village,
        // and prefers 3.0 to 10.0 with retreat 1.5. Its speed of 0.31 is written both in stats and
        // in the profile builder, so a change to one has to be repeated in the other.
        add.accept(ShinobiNpcTemplate.builder(SQUADMATE, "Squadmate", ShinobiRankTier.B, SKIN_ROOT + "leaf2.png")
                .archetype("story_selection_squad")
                .nature("fire", "earth", "wind")
                .loadout("melee", "fire_phoenix_flower", "earth_release_earth_spikes", "wind_release_vacuum_wave")
                .stats(60, 5.8, 0.31)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BALANCED, 0.31).preferredRange(3.0, 10.0).retreatInside(1.5).build())
                .weight(0.0)
                .inactiveForSpawning()
                .build());
        // Display name is "Genin", while the id is the STUDENT constant. Like the exam genin it is
        // rank C, but it sets natures fire and water, has no village, and prefers 2.0 to 8.0; its
        // 0.31 speed is again repeated in stats and profile.
        add.accept(ShinobiNpcTemplate.builder(STUDENT, "Genin", ShinobiRankTier.C, SKIN_ROOT + "leaf1.png")
                .archetype("story_selection_student")
                .nature("fire", "water")
                .loadout("melee", "fire_phoenix_flower", "water_release_shark_bullet")
                .stats(48, 4.6, 0.31)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BALANCED, 0.31).preferredRange(2.0, 8.0).retreatInside(1.5).build())
                .weight(0.0)
                .inactiveForSpawning()
                .build());
    }

    /** One rank C exam genin from the given village. */
    private static ShinobiNpcTemplate genin(String id, String name, String skin, String village,
            double health, double attack, double speed, String... techniques) {
        // Sets rank C, archetype story_exam_genin and a BALANCED profile at 2.0 to 9.0 with
        // retreat 1.0 for all seven genin; only the skin, village, stats and loadout vary. The
        // profile reuses the stats speed, for example 0.28 for the stone genin. No nature is set
        // here.
        return ShinobiNpcTemplate.builder(id, name, ShinobiRankTier.C, SKIN_ROOT + skin)
                .archetype("story_exam_genin")
                .village(village)
                .loadout(techniques)
                .stats(health, attack, speed)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BALANCED, speed).preferredRange(2.0, 9.0).retreatInside(1.0).build())
                .weight(0.0)
                .inactiveForSpawning()
                .build();
    }
}
