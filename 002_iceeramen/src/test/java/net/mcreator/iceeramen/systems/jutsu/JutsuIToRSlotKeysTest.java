/*
 * Covers the jutsu I–R through TestCaster. failedActs plays the ACTS and REFUSED tables and
 * failedNpcCasts runs the NPC loadouts, and each test requires an empty failure list. A third test
 * builds a stale saved reference by hand: it writes a living bandit's id under
 * iceeramen_active_skilled_mist in the player's persistent data, then presses skilled mist. It
 * requires exactly one mist channel nearby, so a leftover id that now belongs to another entity
 * must not stop a new channel from forming.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;

/** Every cast of the jutsu I–R pressed from its slot key as the client sends it (TestCaster.acts), and their NPC loadouts. */
class JutsuIToRSlotKeysTest {
	/** The casts pressed in turn (the last one is checked) and the unlocks the caster takes first. */
	private static final String[] ACTS = { "fire_phoenix_flower", "lightning_release_lightning_ball", "boil_steam_explosion",
			"boil_skilled_mist", "dust_primitive_world_cube", "dust_primitive_world_cylinder", "dust_primitive_world_drill",
			"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors", "lava_release_scorching_stream_rock",
			"lava_release_quicklime_congealing", "earth_release_sandwich", "water_release_colliding_wave", "magnet_black_iron",
			"magnet_iron_sand_gathering_assault", "nara_shadow_possession", "nara_shadow_strangle", "iburi_smoke_form",
			"iburi_smoke_form iburi_smoke_fist", "rinnegan", "rinnegan rinnegan_demon_statue_chains", "rinnegan rinnegan_gedo_mazo_summon",
			"rinnegan rinnegan_king_of_hell_repair", "rinnegan rinnegan_king_of_hell_interrogate", "rinnegan rinnegan_six_paths_technique",
			"rinnegan rinnegan_chakra_absorption", "rinnegan rinnegan_universal_pull", "rinnegan rinnegan_almighty_push",
			"uchiha_obito_mangekyo uchiha_obito_kamui_intangibility",
			"uchiha_obito_mangekyo uchiha_obito_kamui_teleportation", "uchiha_kakashi_mangekyo uchiha_kakashi_kamui",
			"itachi_ms itachi_amatersu_fireball", "kaguya_finger_bullets", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark",
			"kaguya_otsutsuki_ash_killing_bone iceeramen:kaguya_otsutsuki iceeramen:all_killing_ash_bones_unlock",
			"kaguya_otsutsuki_yomotsu_hirasaka iceeramen:kaguya_otsutsuki iceeramen:yomotsu_hirasaka_unlock",
			"kaguya_otsutsuki_rabbit_hair_needle iceeramen:kaguya_otsutsuki iceeramen:rabbit_hair_needle_unlock", "sasuke_uchiha_kirin",
			"kurenai_false_surroundings", "kurenai_tree_binding_death", "inuzuka_clan_summon_akamaru",
			"inuzuka_clan_summon_akamaru inuzuka_clan_akamaru_soldier_pill", "inuzuka_clan_summon_akamaru inuzuka_clan_beast_human_clone",
			"inuzuka_clan_fang_over_fang", "inuzuka_clan_four_legs", "lee_clan_leaf_hurricane", "lee_clan_weights_off",
			"lee_clan_front_lotus", "lee_clan_eight_gates", "lee_clan_eight_gates lee_clan_eight_gates lee_clan_eight_gates lee_clan_reverse_lotus",
			"sage_snake sage_manda_summon iceeramen:snake_sage_mode_unlock iceeramen:sage_manda_summon_unlock iceeramen:summoning_contract_manda" };
	/** Casts refused by their own checks: the id, then the words of its refusal. */
	private static final String[] REFUSED = { "mud_release_mudslide", "requires Mud DNA", "mud_release_bedrock_coffin", "requires Mud DNA",
			"obito_kamui", "requires Obito Uchiha", "hatake_kamui", "requires Hatake", "night_guy", "requires Lee clan",
			"uchiha_kakashi_copy", "needs your Sharingan active" };
	/** The NPC loadouts whose casts are in these files and need no fight encounter. */
	private static final String[] NPC = { "fire_phoenix_flower", "itachi_amatersu_fireball", "tailed_beast_stage_1",
			"npc_tree_binding_death", "npc_false_surroundings", "npc_temple_of_nirvana", "npc_hell_viewing", "npc_dustless_cover",
			"npc_smoke_bomb", "npc_weights_off", "npc_eighth_gate", "npc_fuma_shuriken", "npc_lightning_banquet", "npc_fangs_of_lightning",
			"npc_bell_senbon", "npc_bell_genjutsu", "npc_thousand_bee_stings", "npc_flying_thunder_god", "npc_water_whip",
			"lightning_release_lightning_ball", "boil_steam_explosion", "boil_skilled_mist", "dust_primitive_world_cube",
			"dust_primitive_world_cylinder", "dust_primitive_world_drill", "magnet_black_iron", "magnet_iron_sand_gathering_assault",
			"kaguya_finger_bullets", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark", "sasuke_uchiha_kirin", "pain_push", "pain_pull" };

	/**
	 * Some ACTS entries repeat a cast: "lee_clan_eight_gates lee_clan_eight_gates
	 * lee_clan_eight_gates lee_clan_reverse_lotus" presses the gates three times before reverse
	 * lotus is checked. REFUSED pairs such as mud_release_mudslide with "requires Mud DNA" expect
	 * that text instead of a successful cast.
	 */
	@Test
	void everyCastSpendsItsChakraStartsItsCooldownOrSpawnsOrAnswersItsOwnRefusal() throws Exception {
		assertEquals(List.of(), TestCaster.failedActs(ACTS, REFUSED));
	}

	/**
	 * The NPC table mixes ids shared with player casts, such as fire_phoenix_flower, with NPC-only
	 * ids such as pain_push and npc_water_whip.
	 */
	@Test
	void everyNpcLoadoutOfTheseFilesCastsAtAPlayerEightBlocksAhead() throws Exception {
		assertEquals(List.of(), TestCaster.failedNpcCasts(NPC));
	}

	@Test
	void aSkilledMistIdSavedByAnEarlierRunDoesNotBlockTheCast() throws Exception {
		// The caster joins before the try, so the finally block runs leave only for a caster that
		// actually joined.
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			// The player's saved data still names the channel of an earlier run, whose id this run gave a bandit.
			ShinobiNpcEntity.CustomEntity bandit = caster.npcAhead("bandit", 8.0D);
			// The key is written straight into the persistent tag without any cast. The only
			// channel that can exist afterwards is therefore one the press below creates.
			caster.getPersistentData().func_74768_a("iceeramen_active_skilled_mist", bandit.func_145782_y());
			// The press comes only after 30 ordinary ticks with the stale key in place.
			caster.tick(30);
			caster.press(1, KekkeiJutsuCastHelper.SKILLED_MIST_REQUIREMENT_ID, 10);
			// Exactly one is required: zero would mean the stale id blocked the cast, and more
			// than one would mean a channel besides the new one.
			assertEquals(1, caster.near(KekkeiJutsuEntities.MistChannelEntity.class).size());
		} finally {
			caster.leave();
		}
	}
}
