/*
 * Builds six templates and passes them to the caller's consumer in the order TEMPLATE_IDS lists:
 * two noncombat Sand characters, three combat ones and a noncombat stone-village trader.
 * PENDING_SKINS gives the skin file for the five ids whose textures are imported separately.
 * register reads the map for those five and names the trader's skin directly. Membership in this
 * class does not follow the village field: Ruka is set to mist and the trader to stone.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.profile;
import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.skin;
import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.story;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Sand story templates, including the magnet kekkei genkai (the Third
 * Kazekage's iron sand).
 */
public final class LaunchStoryTemplatesKgSand {

	public static final String MAKI = "story_maki";
	public static final String PAKURA = "story_pakura";
	public static final String RUKA = "story_ruka";
	public static final String SASORI_SLEEPER = "story_sasori_sleeper";
	public static final String THIRD_KAZEKAGE = "story_third_kazekage";
	public static final String IWA_TRADER = "story_iwa_trader";

	/** Skin file names for templates whose textures are imported separately. */
	public static final Map<String, String> PENDING_SKINS;
	static {
		// Insertion order is kept. THIRD_KAZEKAGE maps to third_kazekage_edo.png, so its file name
		// does not follow the id; IWA_TRADER has no entry.
		Map<String, String> pending = new LinkedHashMap<>();
		pending.put(MAKI, "maki.png");
		pending.put(PAKURA, "pakura.png");
		pending.put(RUKA, "ruka.png");
		pending.put(SASORI_SLEEPER, "sasori_sleeper.png");
		pending.put(THIRD_KAZEKAGE, "third_kazekage_edo.png");
		// Read-only view over a local map nothing else references, so the entries are fixed after
		// class initialisation.
		PENDING_SKINS = Collections.unmodifiableMap(pending);
	}

	/**
	 * Same order as register adds them; keep the list and register in step.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			MAKI, PAKURA, RUKA, SASORI_SLEEPER, THIRD_KAZEKAGE, IWA_TRADER));

	private LaunchStoryTemplatesKgSand() {
	}

	/**
	 * Every call returns the same shared read-only list.
	 */
	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Noncombat Sand characters, all weight 0.
		add.accept(ShinobiNpcTemplate.builder(MAKI, "Maki", ShinobiRankTier.B, skin(PENDING_SKINS.get(MAKI)))
				.archetype("story_noncombat").village("sand")
				.nature("wind")
				.noLoadout().stats(80, 0.1, 0.30).weight(0.0).inactiveForSpawning()
				.build());
		// S rank with a scorch kg tag, yet still built like Maki with noLoadout, weight 0 and
		// inactiveForSpawning, and with no combat profile.
		add.accept(ShinobiNpcTemplate.builder(PAKURA, "Pakura", ShinobiRankTier.S, skin(PENDING_SKINS.get(PAKURA)))
				.archetype("story_noncombat").village("sand")
				.nature("fire", "wind").kg("scorch")
				.noLoadout().stats(90, 0.1, 0.30).weight(0.0).inactiveForSpawning()
				.build());

		// Filed with Sand but set to the mist village. The profile's second argument, 0.33,
		// repeats the third stats value, as in each combat template here.
		add.accept(story(RUKA, "Ruka", ShinobiRankTier.A, PENDING_SKINS.get(RUKA))
				.archetype("story_mist_envoy").village("mist")
				.nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(96, 7.0, 0.33)
				.combatProfile(profile(NpcCombatProfile.Style.BALANCED, 0.33, 4, 11, 3))
				.build());

		// HIT_AND_RUN profile mixing wind and earth techniques, with no kg tag.
		add.accept(story(SASORI_SLEEPER, "Sleeper Agent", ShinobiRankTier.A, PENDING_SKINS.get(SASORI_SLEEPER))
				.archetype("story_sleeper_agent").village("sand")
				.nature("wind", "earth")
				.loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough",
						"earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(104, 7.6, 0.36)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.36, 5, 13, 4))
				.build());

		// The only kg-tagged combat template in this class. Its third stats value, 0.27, is the
		// lowest of the three combat templates here and is repeated in the profile.
		add.accept(story(THIRD_KAZEKAGE, "Third Kazekage", ShinobiRankTier.S, PENDING_SKINS.get(THIRD_KAZEKAGE))
				.archetype("story_iron_sand_kage").village("sand")
				.nature("wind", "earth").kg("magnet")
				.loadout("melee", "magnet_black_iron", "magnet_iron_sand_gathering_assault",
						"wind_release_breakthrough")
				.stats(206, 10.6, 0.27)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.27, 9, 17, 7))
				.build());

		// Weight-0 Iwa local, never spawned.
		add.accept(ShinobiNpcTemplate.builder(IWA_TRADER, "Iwa Trader", ShinobiRankTier.C,
				skin("ferryman.png"))
				.archetype("story_noncombat").village("stone")
				.noLoadout().stats(90, 0.1, 0.26).weight(0.0).inactiveForSpawning()
				.build());
	}
}
