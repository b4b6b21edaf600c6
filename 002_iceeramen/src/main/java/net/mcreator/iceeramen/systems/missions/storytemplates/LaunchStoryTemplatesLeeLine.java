/*
 * Registers a single template, Might Guy, by building it inline as a story boss that is inactive
 * for spawning and has a boss bar with his name.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Story template for Might Guy, registered as a story boss that is not spawned randomly.
 */
public final class LaunchStoryTemplatesLeeLine {
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	public static final String MIGHT_GUY = "story_might_guy";

	/**
	 * singletonList is immutable, so templateIds always returns the same one-element list.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.singletonList(MIGHT_GUY);

	private LaunchStoryTemplatesLeeLine() {
	}

	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// The skin path is joined directly without any blank-name check. The brawler profile
		// prefers a range of 1 to 3 with retreatInside 0, a melee window of 18 to 34 and a hop
		// cooldown of 22 to 38. Its speed, 0.39, repeats the third stats value.
		add.accept(ShinobiNpcTemplate.builder(MIGHT_GUY, "Might Guy", ShinobiRankTier.S,
						SKIN_ROOT + "might_guy.png")
				.storyBoss().inactiveForSpawning().bossBar("Might Guy")
				.archetype("story_strong_fist_master").village("leaf")
				.loadout("melee", "npc_leaf_hurricane", "npc_front_lotus", "npc_reverse_lotus")
				.stats(196.0D, 10.8D, 0.39D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.39D)
						.preferredRange(1.0D, 3.0D).retreatInside(0.0D)
						.meleeWindow(18, 34).hopCooldown(22, 38)
						.signatureMoveWeightMultiplier(2.5D).build())
				.build());
	}
}
