/*
 * Builds two Leaf story-boss NPC templates and hands each finished one to a caller-supplied
 * consumer, while templateIds lists the same ids in registration order. Each template starts from
 * story, which joins the skin root to a file name and chains storyBoss, inactiveForSpawning and a
 * boss bar titled with the display name. profile packs a style, speed, preferred range and retreat
 * distance into an NpcCombatProfile.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesCommonClans {
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	public static final String SHIKAMARU = "story_shikamaru";
	public static final String CHOJI = "story_choji";
	/**
	 * This list is kept by hand alongside register, so a new template needs its id added in both
	 * places. The wrapper makes add, remove or set throw UnsupportedOperationException.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(SHIKAMARU, CHOJI));

	private LaunchStoryTemplatesCommonClans() {
	}

	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * In both templates the third stats value repeats the profile speed, 0.30 for Shikamaru and
	 * 0.27 for Choji.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(SHIKAMARU, "Shikamaru Nara", ShinobiRankTier.C, "shikamaru_kid.png")
				.archetype("story_shadow_tactician").village("leaf").clan("nara")
				.loadout("melee", "nara_shadow_possession", "nara_shadow_strangle")
				.stats(98, 5.6, 0.30)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.30, 5.0, 13.0, 3.5))
				.build());

		add.accept(story(CHOJI, "Choji Akimichi", ShinobiRankTier.C, "choji.png")
				.archetype("story_akimichi_expansion").village("leaf").clan("akimichi")
				.loadout("melee", "akimichi_multi_size_technique", "akimichi_human_boulder")
				.stats(132, 6.6, 0.27)
				.combatProfile(profile(NpcCombatProfile.Style.JUGGERNAUT, 0.27, 1.0, 6.0, 0.0))
				.build());
	}

	/**
	 * This helper is package-private, so other classes in this package can reuse it. For example,
	 * "choji.png" becomes textures/entity/shinobi_imported/choji.png.
	 */
	static ShinobiNpcTemplate.Builder story(String id, String displayName, ShinobiRankTier tier, String skinFile) {
		return ShinobiNpcTemplate.builder(id, displayName, tier, SKIN_ROOT + skinFile)
				.storyBoss().inactiveForSpawning().bossBar(displayName);
	}

	static NpcCombatProfile profile(NpcCombatProfile.Style style, double speed,
			double minimumRange, double maximumRange, double retreatInside) {
		return NpcCombatProfile.builder(style, speed)
				.preferredRange(minimumRange, maximumRange)
				.retreatInside(retreatInside)
				.build();
	}
}
