/*
 * Registers a single B tier Hyuga story boss. It builds the template directly with
 * ShinobiNpcTemplate.builder and the same storyBoss, inactiveForSpawning and bossBar calls that
 * the Snow story helper applies.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesStolenEye {

    public static final String HYUGA_SHINOBI = "story_hyuga_shinobi";

    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    /**
     * Holds only HYUGA_SHINOBI, matching the one add.accept call in register.
     */
    private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(HYUGA_SHINOBI));

    private LaunchStoryTemplatesStolenEye() {
    }

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    /**
     * The skin path joins the relative SKIN_ROOT with hyuga_shinobi.png. The boss bar text is
     * written out separately from the display name, so renaming one means changing the other too.
     * The profile's 0.33 repeats the third stats value.
     */
    public static void register(Consumer<ShinobiNpcTemplate> add) {
        add.accept(ShinobiNpcTemplate.builder(HYUGA_SHINOBI, "Hyuga Shinobi", ShinobiRankTier.B,
                        SKIN_ROOT + "hyuga_shinobi.png")
                .archetype("story_gentle_fist")
                .village("leaf")
                .clan("hyuga")
                .loadout("melee", "hyuga_air_palm")
                .dojutsuVisual(ShinobiNpcDojutsuVisual.BYAKUGAN)
                .stats(86, 6.6, 0.33)
                .combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.33)
                        .preferredRange(2, 7)
                        .retreatInside(1.5)
                        .build())
                .storyBoss()
                .inactiveForSpawning()
                .bossBar("Hyuga Shinobi")
                .build());
    }
}
