/*
 * Registers three Sound-village story-boss templates and passes them to the caller's consumer in
 * the order Dosu, Zaku, Kin, which is also the order templateIds returns. Each one starts from the
 * private story helper, gets a loadout and stats, and is given a combat profile built inline with
 * the NpcCombatProfile builder.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** The Sound genin story templates. */
public final class LaunchStoryTemplatesDisposable {
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	/** Template ids. */
	public static final String DOSU = "story_dosu";
	public static final String ZAKU = "story_zaku";
	public static final String KIN = "story_kin";

	/** Every id this file registers. */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(DOSU, ZAKU, KIN));

	private LaunchStoryTemplatesDisposable() {
	}

	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * Calls add once per template. The preferred ranges widen from 3.0 to 5.0, then 6.0 to 10.0,
	 * then 12.0 to 16.0, with retreat distances of 0.0, 3.0 and 6.0. Each third stats value
	 * repeats its profile speed: 0.31, 0.32 and 0.33.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(DOSU, "Dosu Kinuta", ShinobiRankTier.C, "dosu.png")
				.archetype("story_sound_genin").village("sound").nature("wind")
				.loadout("melee", "npc_resonating_echo_drill")
				.stats(58, 5.6, 0.31)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.31)
						.preferredRange(3.0, 5.0).retreatInside(0.0).build())
				.build());
		add.accept(story(ZAKU, "Zaku Abumi", ShinobiRankTier.C, "zaku.png")
				.archetype("story_sound_genin").village("sound").nature("wind")
				.loadout("melee", "npc_decapitating_airwaves", "npc_extreme_decapitating_airwaves")
				.stats(54, 5.4, 0.32)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BALANCED, 0.32)
						.preferredRange(6.0, 10.0).retreatInside(3.0).build())
				.build());
		add.accept(story(KIN, "Kin Tsuchi", ShinobiRankTier.C, "kin.png")
				.archetype("story_sound_genin").village("sound")
				.loadout("melee", "npc_bell_senbon", "npc_bell_genjutsu")
				.stats(48, 5.0, 0.33)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.HIT_AND_RUN, 0.33)
						.preferredRange(12.0, 16.0).retreatInside(6.0).build())
				.build());
	}

	/** Starts a story boss template that is kept out of random spawning. */
	private static ShinobiNpcTemplate.Builder story(String id, String displayName, ShinobiRankTier tier, String skinFile) {
		// The skin path is SKIN_ROOT plus the file name, for example
		// textures/entity/shinobi_imported/kin.png, and the display name doubles as the boss-bar
		// title.
		return ShinobiNpcTemplate.builder(id, displayName, tier, SKIN_ROOT + skinFile)
				.storyBoss().inactiveForSpawning().bossBar(displayName);
	}
}
