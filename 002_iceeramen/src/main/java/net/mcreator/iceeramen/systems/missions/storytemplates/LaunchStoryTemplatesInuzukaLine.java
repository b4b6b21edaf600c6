/*
 * Registers four rogue story templates, trackers and river rogues with no village set, and passes
 * each to the caller's consumer in the order templateIds lists them. Three start from
 * LaunchStoryTemplatesOther.story. The plain rogue tracker bypasses story and is built straight
 * from ShinobiNpcTemplate.builder, with a skin path from LaunchStoryTemplatesOther.skin and its
 * weight and spawning flags set directly. Every combat profile comes from
 * LaunchStoryTemplatesOther.profile.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesInuzukaLine {
	public static final String ROGUE_TRACKER = "story_rogue_tracker";
	public static final String ROGUE_TRACKER_CAPTAIN = "story_rogue_tracker_captain";
	public static final String RIVER_ROGUE_ELDER = "story_river_rogue_elder";
	public static final String RIVER_ROGUE_YOUNGER = "story_river_rogue_younger";

	/**
	 * This list is shared, unmodifiable and maintained by hand, so an id added to register must be
	 * added here too.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(ROGUE_TRACKER,
			ROGUE_TRACKER_CAPTAIN, RIVER_ROGUE_ELDER, RIVER_ROGUE_YOUNGER));
	private LaunchStoryTemplatesInuzukaLine() {}
	public static List<String> templateIds() {return TEMPLATE_IDS;}

	/**
	 * Each third stats value repeats its profile speed: 0.33, 0.33, 0.31 and 0.34. nature takes
	 * one or more element names, for example earth and wind.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// The rogue tracker has zero weight and is kept out of random spawning.
		add.accept(ShinobiNpcTemplate.builder(ROGUE_TRACKER, "Rogue Tracker", ShinobiRankTier.C,
				LaunchStoryTemplatesOther.skin("assassin1.png")).archetype("story_rogue_tracker").nature("wind")
				.loadout("melee", "npc_smoke_bomb", "wind_release_vacuum_wave").stats(48, 5.0, 0.33).weight(0.0).inactiveForSpawning()
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.33, 2.0, 9.0, 2.5)).build());
		add.accept(LaunchStoryTemplatesOther.story(ROGUE_TRACKER_CAPTAIN, "Tracker Captain", ShinobiRankTier.B, "bandit4.png")
				.archetype("story_rogue_tracker_captain").nature("earth", "wind")
				.loadout("melee", "npc_smoke_bomb", "earth_release_earth_spikes", "wind_release_vacuum_wave")
				.stats(88, 6.8, 0.33).combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.33, 3.0, 11.0, 2.5)).build());
		// The elder uses the ALTERNATING style and has the farthest preferred range in this file,
		// 4.0 to 12.0. The younger river rogue below is a close brawler at 1.0 to 5.0 with no
		// retreat distance.
		add.accept(LaunchStoryTemplatesOther.story(RIVER_ROGUE_ELDER, "Elder River Rogue", ShinobiRankTier.A, "bandit6.png")
				.archetype("story_river_rogue").nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(118, 8.2, 0.31).combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.ALTERNATING, 0.31, 4.0, 12.0, 3.0)).build());
		add.accept(LaunchStoryTemplatesOther.story(RIVER_ROGUE_YOUNGER, "Younger River Rogue", ShinobiRankTier.A, "assassin2.png")
				.archetype("story_river_rogue").nature("earth", "wind")
				.loadout("melee", "earth_release_rock_armor", "earth_release_earth_spikes", "wind_release_vacuum_wave")
				.stats(104, 7.8, 0.34).combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.BRAWLER, 0.34, 1.0, 5.0, 0.0)).build());
	}
}
