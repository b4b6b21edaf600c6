/*
 * Builds Deidara-line combat templates plus one noncombat Sand villager and hands each one to the
 * consumer the caller supplies, in a fixed order. The id constants are used in three places:
 * PENDING_SKINS gives the skin file for three of the variants, TEMPLATE_IDS lists every registered
 * id, and register reads both. A new template therefore needs an id constant, an entry in the list
 * and, if its skin is imported separately, an entry in the map. Each register call builds new
 * template objects through build().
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
 * Story templates for the explosion kekkei genkai (Deidara line) plus a
 * Sand civilian.
 */
public final class LaunchStoryTemplatesKgExplosion {

	public static final String DEIDARA = "story_deidara";
	public static final String DEIDARA_IWA = "story_deidara_iwa";
	public static final String DEIDARA_EDO = "story_deidara_edo";
	public static final String DISCIPLE = "story_deidara_disciple";
	public static final String SUNA_CIVILIAN = "story_suna_civilian";

	/** Skin file names for templates whose textures are imported separately. */
	public static final Map<String, String> PENDING_SKINS;
	static {
		// LinkedHashMap keeps insertion order, so iterating PENDING_SKINS yields DEIDARA_IWA,
		// DEIDARA_EDO, then DISCIPLE. DEIDARA and SUNA_CIVILIAN have no entry because register
		// passes their skin names directly.
		Map<String, String> pending = new LinkedHashMap<>();
		pending.put(DEIDARA_IWA, "deidara_iwa.png");
		pending.put(DEIDARA_EDO, "deidara_edo.png");
		pending.put(DISCIPLE, "deidara_disciple.png");
		// The wrapper makes put and remove throw UnsupportedOperationException, and the local map
		// is never exposed, so the entries are fixed once the class is initialised.
		PENDING_SKINS = Collections.unmodifiableMap(pending);
	}

	/**
	 * Lists the ids in the same order register adds them; keep the two in step when adding or
	 * removing a template.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			DEIDARA, DEIDARA_IWA, DEIDARA_EDO, DISCIPLE, SUNA_CIVILIAN));

	private LaunchStoryTemplatesKgExplosion() {
	}

	/**
	 * Every call returns the same shared read-only list.
	 */
	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Full S-rank kit. The profile's second argument, 0.34, repeats the third stats value, and
		// every combat template in this class keeps that pairing.
		add.accept(story(DEIDARA, "Deidara", ShinobiRankTier.S, "deidara.png")
				.archetype("story_clay_artist").village("stone")
				.nature("earth", "lightning").kg("explosion")
				.loadout("melee",
						"explosion_c1_spiders", "explosion_c1_birds",
						"explosion_c2_dragon", "explosion_c3", "explosion_c4_karura")
				.stats(196, 10.6, 0.34)
				.combatProfile(profile(NpcCombatProfile.Style.ARTILLERY, 0.34, 10, 22, 6))
				.build());

		// PENDING_SKINS.get cannot return null here because the static block put this key. This
		// A-rank variant carries only the two C1 techniques and smaller stats and profile numbers.
		add.accept(story(DEIDARA_IWA, "Deidara", ShinobiRankTier.A, PENDING_SKINS.get(DEIDARA_IWA))
				.archetype("story_clay_artist").village("stone")
				.nature("earth", "lightning").kg("explosion")
				.loadout("melee", "explosion_c1_spiders", "explosion_c1_birds")
				.stats(120, 8.4, 0.34)
				.combatProfile(profile(NpcCombatProfile.Style.ARTILLERY, 0.34, 8, 18, 5))
				.build());

		add.accept(story(DEIDARA_EDO, "Deidara (Reanimated)", ShinobiRankTier.S, PENDING_SKINS.get(DEIDARA_EDO))
				.archetype("story_clay_artist").village("stone")
				.nature("earth", "lightning").kg("explosion")
				.loadout("melee",
						"explosion_c1_spiders", "explosion_c1_birds",
						"explosion_c2_dragon", "explosion_c3", "explosion_c4_karura")
				.stats(214, 11.0, 0.35)
				.combatProfile(profile(NpcCombatProfile.Style.ARTILLERY, 0.35, 10, 22, 6))
				.build());

		// Swaps the C3 and C4 entries for two npc_ techniques and uses the story_explosion_corps
		// archetype instead of story_clay_artist.
		add.accept(story(DISCIPLE, "Deidara's Disciple", ShinobiRankTier.A, PENDING_SKINS.get(DISCIPLE))
				.archetype("story_explosion_corps").village("stone")
				.nature("earth", "lightning").kg("explosion")
				.loadout("melee",
						"explosion_c1_spiders", "explosion_c1_birds",
						"explosion_c2_dragon", "npc_explosive_tag", "npc_landmine_fist")
				.stats(132, 8.8, 0.34)
				.combatProfile(profile(NpcCombatProfile.Style.ARTILLERY, 0.34, 7, 16, 4))
				.build());

		// Noncombat civilian; weight 0 keeps it out of the spawn pool.
		add.accept(ShinobiNpcTemplate.builder(SUNA_CIVILIAN, "Sand Villager", ShinobiRankTier.C,
				skin("femalesand1.png"))
				.archetype("story_noncombat").village("sand")
				.noLoadout().stats(70, 0.1, 0.26).weight(0.0).inactiveForSpawning()
				.build());
	}
}
