/*
 * Checks in bulk the jutsu whose ids fall between A and H. TestCaster.failedActs plays the ACTS
 * table and matches the REFUSED table, and TestCaster.failedNpcCasts runs the NPC loadouts. Each
 * of these returns the entries that failed, so each test passes only on an empty list. An ACTS
 * entry is space-separated: for example, "sage_dragon sage_dragon_summon
 * iceeramen:sage_dragon_summon_unlock iceeramen:summoning_contract_dragon" presses sage_dragon
 * before the checked sage_dragon_summon, and the two namespaced words are the unlocks taken first.
 * REFUSED alternates an id and its expected refusal text, so its length stays even;
 * rinnegan_bazooka_arm pairs with "Rinnegan must be active". TestCaster's own code decides what
 * counts as a failure, including spending chakra, starting a cooldown, spawning or switching on.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every cast of the jutsu A–H pressed from its slot key as the client sends it (TestCaster.acts). */
class JutsuAToHSlotKeysTest {
	/** The casts pressed in turn (the last one is checked) and the unlocks the caster takes first. */
	private static final String[] ACTS = { "fire_great_fireball", "fire_destroyer_flame", "earth_release_earth_spikes",
			"namikaze_flying_thunder_god_kunai", "explosion_c1_spiders", "explosion_c1_birds", "explosion_c2_dragon", "explosion_c3",
			"explosion_c4_karura", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect", "hyuga_byakugan_activate",
			"byakugan", "hyuga_air_palm", "hyuga_revolving_heaven", "deep_forest_emergence", "academy_clone_technique",
			"sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "rinnegan rinnegan_chibaku_tensei",
			"rinnegan rinnegan_tengai_shinsei", "rinnegan rinnegan_flaming_arrow_warhead", "rinnegan rinnegan_bazooka_arm",
			"rinnegan rinnegan_multi_headed_dog_summon", "rinnegan rinnegan_giant_panda_summon", "rinnegan rinnegan_giant_rhino_summon",
			"rinnegan rinnegan_chameleon_summon", "rinnegan rinnegan_drill_beaked_bird_summon",
			"tenseigan tenseigan_chakra_mode tenseigan_golden_wheel_rebirth", "eternal_mangekyo_sharingan sasuke_uchiha_amaterasu_flame_control",
			"sage_perfect_toad sage_gamabunta_summon iceeramen:sage_gamabunta_summon_unlock iceeramen:summoning_contract_gamabunta",
			"sage_imperfect_toad sage_gamakichi_summon iceeramen:sage_gamakichi_summon_unlock iceeramen:summoning_contract_gamakichi",
			"sage_dragon sage_dragon_summon iceeramen:sage_dragon_summon_unlock iceeramen:summoning_contract_dragon" };
	/** Casts refused by their own checks: the id (with the casts before it), then the words of its refusal. */
	private static final String[] REFUSED = { "rinnegan_bazooka_arm", "Rinnegan must be active", "sasuke_uchiha_flame_control",
			"Could not cast Inferno Sword", "akimichi_human_boulder", "only be activated while sprinting", "hyuga_sixty_four_palms",
			"no enemy in sight within 4 blocks", "sage_dragon_summon", "requires Dragon Summoning Contract",
			"sasuke_uchiha_amatersu_fireball", "requires Amaterasu Fireball", "clay_release_c1_birds", "requires Clay DNA",
			"clay_release_c1_spiders", "requires Clay DNA", "clay_release_c2_dragon", "requires Clay DNA", "chinoike_blood_dragon",
			"requires Chinoike", "chinoike_exploding_human", "requires Chinoike", "crystal_release_shuriken_wild_dance",
			"requires Crystal DNA", "crystal_release_crimson_fruit", "requires Crystal DNA", "black_lightning_thunder_cloud_inner_wave",
			"requires Black Lightning DNA", "black_lightning_lightning_bolt", "requires Black Lightning DNA",
			"asuma_saru_flint_yagura", "requires Asuma Sarutobi", "asuma_saru_ash_pile_burning", "requires Asuma Sarutobi" };
	/** The NPC loadouts whose casts are in these files and need no fight encounter. */
	private static final String[] NPC = { "fire_great_fireball", "fire_destroyer_flame", "asuma_saru_ash_pile_burning",
			"sasuke_uchiha_amatersu_fireball", "earth_release_earth_spikes", "shino_aburame_chakra_drain_insect",
			"shino_aburame_kikaichu_sphere", "hyuga_air_palm", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear",
			"clay_release_c1_birds", "clay_release_c1_spiders", "clay_release_c2_dragon", "explosion_c1_spiders", "explosion_c1_birds",
			"explosion_c2_dragon", "explosion_c3", "explosion_c4_karura", "akimichi_multi_size_technique", "akimichi_human_boulder",
			"deep_forest_emergence", "npc_four_legs", "npc_senbon_shower", "npc_explosive_tag", "npc_bee_bomb", "npc_sand_coffin",
			"npc_hero_water", "npc_laser_circus" };

	/**
	 * Comparing against List.of() means that when it fails, JUnit prints the actual list, which
	 * names every act that failed in one report instead of stopping at the first.
	 */
	@Test
	void everyCastSpendsItsChakraStartsItsCooldownOrSpawnsOrTurnsOnOrAnswersItsOwnRefusal() throws Exception {
		// Both tables go to failedActs in one call, so a cast listed in ACTS and a refusal listed
		// in REFUSED are checked in the same run.
		assertEquals(List.of(), TestCaster.failedActs(ACTS, REFUSED));
	}

	/**
	 * Each loadout in NPC is cast at a player placed eight blocks ahead. The table mixes ids
	 * shared with player casts, such as explosion_c3, with NPC-only ids such as npc_bee_bomb.
	 */
	@Test
	void everyNpcLoadoutOfTheseFilesCastsAtAPlayerEightBlocksAhead() throws Exception {
		// An empty result is required here as well, so one failing loadout fails the whole test
		// and is named in the report.
		assertEquals(List.of(), TestCaster.failedNpcCasts(NPC));
	}
}
