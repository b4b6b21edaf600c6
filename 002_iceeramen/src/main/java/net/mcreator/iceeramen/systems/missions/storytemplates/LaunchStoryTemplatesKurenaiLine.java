/*
 * Registers one B-rank story template for a rogue illusionist and exposes its id through
 * templateIds. It reuses the story builder and the profile helper from LaunchStoryTemplatesOther
 * instead of defining its own.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** Story template for the rogue illusionist encounter. */
public final class LaunchStoryTemplatesKurenaiLine {
    public static final String ROGUE_ILLUSIONIST = "story_rogue_illusionist";
    /**
     * An immutable one-element list, so templateIds can return it as is.
     */
    private static final List<String> TEMPLATE_IDS =
            Collections.singletonList(ROGUE_ILLUSIONIST);

    private LaunchStoryTemplatesKurenaiLine() {}

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    public static void register(Consumer<ShinobiNpcTemplate> add) {
        // No village is set here, unlike the KgStone templates. As there, 0.31 goes to both stats
        // and the profile helper; the last three numbers are read by
        // LaunchStoryTemplatesOther.profile.
        add.accept(LaunchStoryTemplatesOther.story(ROGUE_ILLUSIONIST,
                "Rogue Illusionist", ShinobiRankTier.B, "grassshinobi.png")
                .archetype("story_rogue_genjutsu")
                .nature("fire")
                .loadout("melee", "npc_false_surroundings",
                        "fire_great_fireball", "npc_hell_viewing", "npc_smoke_bomb")
                .stats(104.0, 7.0, 0.31)
                .combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.CONTROLLER, 0.31, 6.0, 14.0, 4.0))
                .build());
    }
}
