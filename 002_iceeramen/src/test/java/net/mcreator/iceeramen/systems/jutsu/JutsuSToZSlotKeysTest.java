/*
 * Checks the jutsu S–Z in a single pass. TestCaster.failedActs plays every ACTS entry from its
 * slot key and matches every REFUSED entry against its refusal text, and the one test requires the
 * returned failure list to be empty. Unlike the A–H and I–R files, this one has no NPC loadout
 * table.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every cast of the jutsu S–Z pressed from its slot key as the client sends it (TestCaster.acts). */
class JutsuSToZSlotKeysTest {
	/** The casts pressed in turn (the last one is checked) and the unlocks the caster takes first. */
	private static final String[] ACTS = { "sage_imperfect_toad", "sage_perfect_toad", "sage_snake", "sage_hashirama", "sage_dragon",
			"sage_imperfect_toad sage_art_frog_call", "sage_hashirama sage_wood_golem_summon iceeramen:summoning_contract_wood_golem",
			"lightning_release_static_force", "water_release_shark_bullet", "water_release_water_dragon", "wind_release_vacuum_wave",
			"wind_release_breakthrough", "tsuchigumo_fury", "tsuchigumo_fury tsuchigumo_creation_of_heaven_and_earth",
			"scorch_extremely_steaming_murder", "scorch_extremely_steaming_murder scorch_great_steaming_blast", "storm_laser_circus",
			"storm_black_panther", "tenseigan", "tenseigan tenseigan_chakra_mode tenseigan_rebirth_barrage",
			"tenseigan tenseigan_chakra_mode tenseigan_silver_wheel_rebirth", "rinnegan rinnegan_soul_removal", "wood_arm_extension",
			"senju_wood_dragon", "wood_locking_wall", "base_sharingan", "sasuke_ms", "itachi_ms", "uchiha_obito_mangekyo",
			"uchiha_kakashi_mangekyo", "uchiha_kakashi_obito_mangekyo", "eternal_mangekyo_sharingan", "itachi_ms uchiha_itachi_crow_genjutsu",
			"itachi_ms itachi_sharingan_coercion", "itachi_ms itachi_crow_clone", "uchiha_sasuke_genjutsu", "itachi_ms itachi_shackling_stakes",
			"itachi_ms susanoo iceeramen:susanoo_awakened iceeramen:susanoo_stage_1_unlock", "red_hair_uzumaki_sealing_chains",
			"naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasenshuriken", "naruto_uzumaki_rasengan", "sai_super_beast_scroll_lion",
			"sai_ink_flush", "tenten_weapon_scroll", "tenten_twin_rising_dragons", "tayuya_clan_phantom_sound_chains", "tayuya_clan_summon_doki",
			"tayuya_clan_summon_doki tayuya_clan_melody_club", "tayuya_clan_summon_doki tayuya_clan_melody_claw",
			"tayuya_clan_summon_doki tayuya_clan_melody_needle",
			"s_06_p_naruto_six_path_cycle iceeramen:so_6_p_naruto iceeramen:six_paths_cycle_unlock",
			"s_06_p_naruto_super_tb_rasenshurikens iceeramen:so_6_p_naruto iceeramen:super_tailed_beast_rasen_unlock",
			"s_06_p_obito_truth_seeking_blast iceeramen:so_6_p_obito iceeramen:truth_seeking_blast_unlock",
			"s_06_p_obito_truth_seeking_shield iceeramen:so_6_p_obito iceeramen:truth_seeking_shield_unlock" };
	/** Casts refused by their own checks: the id (with the casts before it), then the words of its refusal. */
	private static final String[] REFUSED = { "storm_release_laser_circus", "requires Storm DNA", "storm_release_black_hunting",
			"requires Storm DNA", "namikaze_teleportation_seal", "seal.aim_owned", "base_sharingan_itachi", "not available for combat-bar",
			"base_sharingan_obito", "not available for combat-bar", "uchiha_obito_sharingan", "not available for combat-bar",
			"uchiha_kakashi_sharingan", "not available for combat-bar", "eternal_mangekyo_sharingan itachi_tsukuyomi", "Look at loaded ground",
			"tailed_beast_stage_1", "server lore", "tailed_beast_stage_2", "server lore", "tailed_beast_stage_3", "server lore",
			"tailed_beast_mode", "server lore", "tayuya_clan_revolt_of_the_demon_world", "Cursed Seal Stage 2 set" };

	/**
	 * REFUSED mixes missing-DNA checks with other kinds of refusal. tailed_beast_stage_1 through
	 * tailed_beast_mode each expect text containing "server lore". base_sharingan_itachi,
	 * base_sharingan_obito, uchiha_obito_sharingan and uchiha_kakashi_sharingan each expect "not
	 * available for combat-bar". The tayuya revolt cast expects "Cursed Seal Stage 2 set".
	 */
	@Test
	void everyCastSpendsItsChakraStartsItsCooldownOrSpawnsOrTurnsOnOrAnswersItsOwnRefusal() throws Exception {
		// Within an entry, order matters: "tsuchigumo_fury
		// tsuchigumo_creation_of_heaven_and_earth" presses fury before the checked cast.
		// "itachi_ms susanoo iceeramen:susanoo_awakened iceeramen:susanoo_stage_1_unlock" takes
		// two unlocks as well.
		assertEquals(List.of(), TestCaster.failedActs(ACTS, REFUSED));
	}
}
