/*
 * Registers a single story boss template for Tayuya through the supplied consumer and exposes its
 * id as a one-element immutable list.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** Story/filler Tayuya NPC definitions. */
public final class StoryTemplatesTayuya {

    private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    public static final String TAYUYA = "story_tayuya";

    private static final List<String> TEMPLATE_IDS = Collections.singletonList(TAYUYA);

    private StoryTemplatesTayuya() {
    }

    public static List<String> templateIds() {
        return TEMPLATE_IDS;
    }

    public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Unlike the Uchiha set, the skin path is joined directly, without a blank-name check. The
		// controller profile keeps a preferred range of 12 to 20, retreats inside 5 and doubles
		// the signature move weight; its speed of 0.36 matches the third stats value.
		add.accept(ShinobiNpcTemplate.builder(TAYUYA, "Tayuya", ShinobiRankTier.A, SKIN_ROOT + "tayuya.png")
				.storyBoss().inactiveForSpawning().bossBar("Tayuya")
                .archetype("story_sound_four_genjutsu_flutist").village("sound")
                .loadout("melee", "npc_phantom_sound_chains",
                        "npc_flute_strike")
                .stats(128.0D, 8.0D, 0.36D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.CONTROLLER, 0.36D)
						.preferredRange(12.0D, 20.0D).retreatInside(5.0D)
                        .meleeWindow(24, 40).rangedWindow(26, 44).hopCooldown(30, 50)
						.signatureMoveWeightMultiplier(2.0D).build())
				.build());
    }
}
