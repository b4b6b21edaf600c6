package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;

import net.mcreator.iceeramen.systems.bosses.EmsUchihaBossDefinition;
import net.mcreator.iceeramen.systems.missions.storytemplates.DutyFactionTemplates;
import net.mcreator.iceeramen.systems.missions.storytemplates.ExamStoryTemplates;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesClanLines;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesCommonClans;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesDisposable;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesEternalGenin;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesInuzukaLine;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKgCloud;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKgExplosion;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKgMist;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKgSand;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKgStone;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesKurenaiLine;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesLeafSand;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesLeeLine;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesMoon;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesPower;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesSnow;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesStolenEye;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesUchiha;
import net.mcreator.iceeramen.systems.missions.storytemplates.StoryTemplatesTayuya;

/**
 * Registry of shinobi NPC templates. Every template is registered from the static initializer
 * below, which runs once, when the class is first initialized. Other threads block until it
 * finishes, so code outside the class never sees a partly filled registry. add and the helpers run
 * during that initialization, so any static state they touch must be set up by declarations that
 * come before this block in textual order; otherwise it still holds its default value. If any add
 * or validate call throws, initialization fails with ExceptionInInitializerError, and every later
 * use of the class fails with NoClassDefFoundError.
 */
public final class ShinobiNpcTemplateRegistry {

	static {
		// Utility and mission-specific characters that should never naturally roam.
		add(ShinobiNpcTemplate.builder("tutorial_academy_spar", "Tutorial Sparring Shinobi", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("tutorial").loadout("melee").stats(48, 2.0, 0.24).weight(0).build());
		// The 0.10 and 0.01 in this stats call match the noncombat contacts further down. The
		// first value of 200 stands well above theirs.
		add(ShinobiNpcTemplate.builder("village_mission_coordinator", "Mission Coordinator", ShinobiRankTier.D, skin("leaf2.png"))
				.archetype("mission_coordinator").noLoadout().stats(200, 0.10, 0.01).weight(0).build());
		add(ShinobiNpcTemplate.builder("village_mission_contact", "Mission Contact", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("mission_contact").noLoadout().stats(80, 0.10, 0.25).weight(0).build());
		addMissionEscortTemplates();
		// In every missionEnemyProfile call in this file, the second argument equals the third
		// stats value (0.34 here). The third argument is below the fourth (2.0 < 7.0), and the
		// last is below the third or zero (1.5 here). Keep these in step when tuning either the
		// stats or the profile.
		add(ShinobiNpcTemplate.builder("mission_cloud_storm_elite", "Cloud Storm Elite", ShinobiRankTier.A, skin("cloud2.png"))
				.archetype("mission_lightning_elite").village("cloud")
				.loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force", "wind_release_breakthrough")
				.stats(104, 8.8, 0.34).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.DUELIST, 0.34, 2.0, 7.0, 1.5)).build());
		// Unlike the cloud counterpart above, this elite sets no combatProfile.
		add(ShinobiNpcTemplate.builder("mission_rain_storm_elite", "Rain Storm Elite", ShinobiRankTier.A, skin("rain_shinobi.png"))
				.archetype("mission_water_wind_elite").village("rain")
				.loadout("melee", "water_release_water_dragon", "water_release_shark_bullet", "wind_release_vacuum_wave")
				.stats(106, 8.6, 0.33).weight(0).build());
		// The escort itself uses weight(0) and no loadout. The bridge fighters below are set with
		// storyBoss() and never call weight().
		add(ShinobiNpcTemplate.builder("tazuna_bridge_builder", "Tazuna", ShinobiRankTier.D, skin("tazuna.png"))
				.archetype("mission_escort").noLoadout().stats(80, 0.10, 0.28).weight(0).build());
		add(ShinobiNpcTemplate.builder("tazuna_bridge_haku", "Haku", ShinobiRankTier.A, skin("haku.png"))
				.archetype("mission_story_ice").loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				.stats(90, 7.5, 0.35).storyBoss().build());
		add(ShinobiNpcTemplate.builder("tazuna_bridge_zabuza", "Zabuza Momochi", ShinobiRankTier.A, skin("zabuza.png"))
				.archetype("mission_story_water").loadout("melee", "water_release_water_dragon", "water_release_shark_bullet")
				.stats(120, 9.0, 0.30).storyBoss().build());

		// At 8, this is the largest natural weight in this file. Bandit and the three JUGGERNAUT
		// entries (sand_bandit, fod_stone_genin, stone_chunin) are the profiles that pass 0.0 as
		// the last argument.
		add(ShinobiNpcTemplate.builder("bandit", "Bandit", ShinobiRankTier.D, skin("bandit1.png"))
				.archetype("starter_nature").loadout("melee", "fire_phoenix_flower", "earth_release_earth_spikes", "wind_release_vacuum_wave")
				.stats(18, 3.0, 0.27).weight(8).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BRAWLER, 0.27, 1.0, 5.0, 0.0)).build());
		add(ShinobiNpcTemplate.builder("academy_deserter", "Academy Deserter", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("basic").loadout("melee", "wind_release_vacuum_wave", "fire_phoenix_flower")
				.stats(20, 3.5, 0.28).weight(5).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BALANCED, 0.28, 2.0, 8.0, 1.0)).build());
		add(ShinobiNpcTemplate.builder("sand_bandit", "Sand Bandit", ShinobiRankTier.D, skin("sandbandit1.png"))
				.archetype("earth").loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(22, 3.0, 0.26).weight(4).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.26, 1.0, 6.0, 0.0)).build());
		add(ShinobiNpcTemplate.builder("iruka_sensei", "Iruka Sensei", ShinobiRankTier.D, skin("iruka.png"))
				.archetype("academy_teacher").nature("water", "lightning")
				.loadout("melee", "water_release_shark_bullet", "lightning_release_lightning_ball", "lightning_release_static_force", "water_release_water_dragon")
				.stats(70, 4.5, 0.29).weight(0).build());
		// This clone shares its skin with chunin_finals_naruto below but has its own id, with a
		// first stats value of 18 against 118.
		add(ShinobiNpcTemplate.builder("chunin_finals_shadow_clone", "Naruto Shadow Clone", ShinobiRankTier.C, skin("naruto_chunin_finals.png"))
				.archetype("finals_clone").loadout("melee").stats(18, 2.4, 0.34).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("chunin_finals_naruto", "Naruto Uzumaki", ShinobiRankTier.B, skin("naruto_chunin_finals.png"))
				.archetype("chunin_finals_naruto").loadout("melee", "body_flicker", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan")
				.stats(118, 7.1, 0.35).storyBoss().build());
		add(ShinobiNpcTemplate.builder("chunin_finals_sasuke", "Sasuke Uchiha", ShinobiRankTier.B, skin("sasuke_chunin_finals.png"))
				.archetype("chunin_finals_sasuke").loadout("melee", "body_flicker", "uchiha_sasuke_genjutsu", "fire_great_fireball", "fire_phoenix_flower")
				.stats(126, 7.6, 0.34).storyBoss().build());
		add(ShinobiNpcTemplate.builder("chunin_finals_neji", "Neji Hyuga", ShinobiRankTier.B, skin("neji_chunin_finals.png"))
				.archetype("chunin_finals_hyuga").loadout("melee", "body_flicker", "byakugan", "hyuga_air_palm")
				.stats(136, 8.0, 0.36).storyBoss().build());
		// weight(0) and inactiveForSpawning() are set independently. The jonin story and forest
		// entries use only weight(0), while inuzuka_specialist keeps weight 2 with
		// inactiveForSpawning. Changing one does not change the other.
		add(ShinobiNpcTemplate.builder("leaf_mentor_kurenai", "Kurenai Yuhi", ShinobiRankTier.A, skin("kurenai.png"))
				.archetype("mentor_genjutsu").village("leaf").loadout("melee")
				.stats(96, 6.0, 0.31).weight(0).inactiveForSpawning().build());

		add(ShinobiNpcTemplate.builder("konoha_crush_kabuto", "Kabuto Yakushi", ShinobiRankTier.A, skin("kabuto1.png"))
				.archetype("medic_genjutsu").loadout("melee")
				.stats(118, 7.0, 0.33).weight(0).inactiveForSpawning().build());
		// The profile is built directly here rather than through missionEnemyProfile. Its 0.34 is
		// therefore set on its own and does not follow the 0.33 in the stats call. The preferred
		// range is 3.0 to 10.0 with retreatInside at 2.5. This is the only entry in this file that
		// sets bossBar.
		add(ShinobiNpcTemplate.builder("story_mizuki", "Mizuki", ShinobiRankTier.C, skin("mizuki.png"))
				.archetype("story_academy_traitor").nature("earth")
				.loadout("melee", "npc_fuma_shuriken")
				.stats(60, 5.0, 0.33)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.HIT_AND_RUN, 0.34)
						.preferredRange(3.0, 10.0).retreatInside(2.5).build())
				.storyBoss().inactiveForSpawning().bossBar("Mizuki").build());

		// Jonin story operatives. These templates carry no spawn weight.
		add(ShinobiNpcTemplate.builder("jonin_injured_leaf_shinobi", "Injured Leaf Shinobi", ShinobiRankTier.D, skin("leaf2.png"))
				.archetype("story_noncombat").noLoadout().stats(16, 0.10, 0.27).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_leaf_comrade", "Captured Leaf Comrade", ShinobiRankTier.C, skin("leaf3.png"))
				.archetype("jonin_rescue_ally").loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
				.stats(38, 4.2, 0.42).weight(0).build());
		// Several guard variants share the jonin_rescue_guard archetype and reuse the gozu and
		// meizu skins. Only this first guard sets a combat profile.
		add(ShinobiNpcTemplate.builder("jonin_rescue_guard", "Missing-Nin Guard", ShinobiRankTier.B, skin("gozu.png"))
				.archetype("jonin_rescue_guard").loadout("melee", "wind_release_vacuum_wave", "nara_shadow_possession")
				.stats(68, 6.4, 0.32).weight(0)
				.combatProfile(missionEnemyProfile(NpcCombatProfile.Style.CONTROLLER, 0.32, 3.0, 9.0, 2.0)).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_guard_meizu", "Missing-Nin Guard", ShinobiRankTier.B, skin("meizu.png"))
				.archetype("jonin_rescue_guard").loadout("melee", "wind_release_breakthrough", "nara_shadow_possession")
				.stats(68, 6.4, 0.32).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_guard_nara", "Missing-Nin Tactician", ShinobiRankTier.B, skin("gozu.png"))
				.archetype("jonin_rescue_guard").loadout("melee", "nara_shadow_possession", "nara_shadow_strangle")
				.stats(66, 6.1, 0.31).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_guard_water", "Missing-Nin Water Guard", ShinobiRankTier.B, skin("meizu.png"))
				.archetype("jonin_rescue_guard").loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(70, 6.5, 0.31).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_guard_fire", "Missing-Nin Fire Guard", ShinobiRankTier.B, skin("gozu.png"))
				.archetype("jonin_rescue_guard").loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(70, 6.6, 0.32).weight(0).build());
		// As with the guards, only the first tracker sets a combat profile. Its wind and swarm
		// variants leave it unset.
		add(ShinobiNpcTemplate.builder("jonin_rescue_tracker", "Missing-Nin Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
				.archetype("jonin_rescue_tracker").loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave")
				.stats(62, 6.2, 0.33).weight(0)
				.combatProfile(missionEnemyProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.33, 4.0, 11.0, 3.0)).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_tracker_wind", "Missing-Nin Wind Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
				.archetype("jonin_rescue_tracker").loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough")
				.stats(62, 6.1, 0.34).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_rescue_tracker_aburame", "Missing-Nin Swarm Tracker", ShinobiRankTier.B, skin("grassshinobi.png"))
				.archetype("jonin_rescue_tracker").loadout("melee", "shino_aburame_kikaichu_sphere", "wind_release_vacuum_wave")
				.stats(64, 6.0, 0.32).weight(0).build());
		// visualScale takes a float, hence the f suffix on 1.45. At eight entries, this loadout is
		// the longest in this file.
		add(ShinobiNpcTemplate.builder("jonin_missing_nin_captain", "Missing-Nin Captain", ShinobiRankTier.S, skin("grassshinobisarmored.png"))
				.archetype("jonin_elite_captain").loadout("melee", "nara_shadow_possession", "shino_aburame_kikaichu_sphere",
						"lava_release_quicklime_congealing", "lava_release_scorching_stream_rock",
						"water_release_water_dragon", "lightning_release_lightning_ball", "lightning_release_static_force")
				.stats(245, 11.2, 0.34).visualScale(1.45f).storyBoss().build());
		add(ShinobiNpcTemplate.builder("jonin_captain_minion", "Captain's Minion", ShinobiRankTier.B, skin("bandit1.png"))
				.archetype("jonin_elite_minion").loadout("melee", "fire_great_fireball", "water_release_shark_bullet")
				.stats(58, 6.0, 0.33).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_trial_trainee", "Temporary Genin Trainee", ShinobiRankTier.C, skin("leaf1.png"))
				.archetype("jonin_trial_trainee").loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
				.stats(64, 4.7, 0.31).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_ambush_striker", "Ambush Striker", ShinobiRankTier.A, skin("akatsukiguard.png"))
				.archetype("jonin_ambush_striker").loadout("melee", "sasuke_uchiha_chidori", "fire_destroyer_flame")
				.stats(82, 7.2, 0.35).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_ambush_controller", "Ambush Controller", ShinobiRankTier.A, skin("shikamaru_kid.png"))
				.archetype("jonin_ambush_controller").loadout("melee", "nara_shadow_possession", "nara_shadow_strangle", "shino_aburame_kikaichu_sphere")
				.stats(78, 6.6, 0.31).weight(0).build());
		add(ShinobiNpcTemplate.builder("jonin_ambush_kg_user", "Ambush Kekkei User", ShinobiRankTier.A, skin("dodai.png"))
				.archetype("jonin_ambush_kg").loadout("melee", "lava_release_quicklime_congealing", "scorch_extremely_steaming_murder", "water_release_water_dragon")
				.stats(88, 7.0, 0.32).weight(0).build());
		// Forest combat pool, each entry with its village and forest weight.
		addForest(ShinobiNpcTemplate.builder("fod_leaf_genin", "Leaf Genin", ShinobiRankTier.C, skin("leaf3.png"))
				.archetype("forest_leaf").loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(44, 5.2, 0.31).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BALANCED, 0.31, 2.0, 9.0, 1.0)).build(), "leaf", 10);
		// Together with fod_leaf_genin above, the forest entries keep weight(0) on the template
		// and pass a village and a separate forest weight to addForest. The forest weights in this
		// block add up to 86 (10 + 5×9 + 8 + 3×7 + 1.1 + 0.9). Leaf entries account for 24 of that
		// total and the two rare entries for 2.0.
		addForest(ShinobiNpcTemplate.builder("fod_sound_genin", "Sound Genin", ShinobiRankTier.C, skin("sound_shinobi.png"))
				.archetype("forest_sound").loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough", "body_flicker")
				.stats(42, 5.4, 0.32).weight(0).build(), "sound", 9);
		addForest(ShinobiNpcTemplate.builder("fod_mist_genin", "Mist Genin", ShinobiRankTier.C, skin("mist1.png"))
				.archetype("forest_mist").loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(46, 5.0, 0.30).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.30, 3.0, 10.0, 2.0)).build(), "mist", 9);
		addForest(ShinobiNpcTemplate.builder("fod_cloud_genin", "Cloud Genin", ShinobiRankTier.C, skin("cloud1.png"))
				.archetype("forest_cloud").loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force")
				.stats(45, 5.5, 0.32).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.DUELIST, 0.32, 2.0, 7.0, 1.0)).build(), "cloud", 9);
		addForest(ShinobiNpcTemplate.builder("fod_stone_genin", "Stone Genin", ShinobiRankTier.C, skin("stone1.png"))
				.archetype("forest_stone").loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(50, 5.1, 0.28).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.28, 1.0, 7.0, 0.0)).build(), "stone", 9);
		addForest(ShinobiNpcTemplate.builder("fod_sand_genin", "Sand Genin", ShinobiRankTier.C, skin("sand_shinobi.png"))
				.archetype("forest_sand").loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough", "earth_release_earth_spikes")
				.stats(43, 5.1, 0.31).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.KITER, 0.31, 4.0, 11.0, 2.5)).build(), "sand", 9);
		addForest(ShinobiNpcTemplate.builder("fod_rain_genin", "Rain Genin", ShinobiRankTier.C, skin("rain_shinobi.png"))
				.archetype("forest_rain").loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "npc_senbon_shower")
				.stats(44, 5.2, 0.30).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.KITER, 0.30, 5.0, 12.0, 3.0)).build(), "rain", 8);
		addForest(ShinobiNpcTemplate.builder("fod_nara_genin", "Leaf Nara Genin", ShinobiRankTier.C, skin("shikamaru_kid.png"))
				.archetype("forest_nara").loadout("melee", "nara_shadow_possession", "nara_shadow_strangle", "body_flicker")
				.stats(42, 5.0, 0.30).weight(0).build(), "leaf", 7);
		addForest(ShinobiNpcTemplate.builder("fod_aburame_genin", "Leaf Aburame Genin", ShinobiRankTier.C, skin("shino.png"))
				.archetype("forest_aburame").loadout("melee", "shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere")
				.stats(45, 5.0, 0.29).weight(0).build(), "leaf", 7);
		addForest(ShinobiNpcTemplate.builder("fod_iburi_genin", "Grass Iburi Genin", ShinobiRankTier.C, skin("grassshinobi.png"))
				.archetype("forest_iburi").loadout("melee", "iburi_smoke_form", "iburi_smoke_fist", "body_flicker")
				.stats(46, 5.3, 0.32).weight(0).build(), "grass", 7);
		// Forest weights may be fractional: 1.1 here and 0.9 on the lava entry below. Mist
		// therefore totals 10.1 across the pool and stone totals 9.9.
		addForest(ShinobiNpcTemplate.builder("fod_ice_genin", "Rare Ice Genin", ShinobiRankTier.C, skin("haku.png"))
				.archetype("forest_ice").loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				.stats(50, 5.6, 0.33).weight(0).build(), "mist", 1.1);
		addForest(ShinobiNpcTemplate.builder("fod_lava_genin", "Rare Lava Genin", ShinobiRankTier.C, skin("dodai.png"))
				.archetype("forest_lava").loadout("melee", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing", "earth_release_earth_spikes")
				.stats(54, 5.7, 0.29).weight(0).build(), "stone", 0.9);

		// Together with bandit (8), academy_deserter (5) and sand_bandit (4), the positive weights
		// in this file sum to 69.6. That figure includes fractional values such as 1.7 and 1.4,
		// and the 2 on inuzuka_specialist, which is also marked inactiveForSpawning.
		add(ShinobiNpcTemplate.builder("rogue_scout", "Rogue Scout", ShinobiRankTier.C, skin("rain_shinobi.png"))
				.archetype("ranged").loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave")
				.stats(32, 4.5, 0.30).weight(5).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.KITER, 0.30, 6.0, 13.0, 4.0)).build());
		add(ShinobiNpcTemplate.builder("leaf_genin", "Leaf Genin", ShinobiRankTier.C, skin("leaf2.png"))
				.archetype("balanced").loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(34, 4.5, 0.30).weight(5).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BALANCED, 0.30, 2.0, 9.0, 1.0)).build());
		add(ShinobiNpcTemplate.builder("mist_scout", "Mist Scout", ShinobiRankTier.C, skin("mist1.png"))
				.archetype("water").loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(36, 4.0, 0.29).weight(4).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.29, 4.0, 11.0, 3.0)).build());
		add(ShinobiNpcTemplate.builder("wind_chunin", "Wind Chunin", ShinobiRankTier.C, skin("temari.png"))
				.archetype("wind").loadout("melee", "wind_release_vacuum_wave", "wind_release_breakthrough")
				.stats(40, 5.0, 0.31).weight(3).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.KITER, 0.31, 5.0, 12.0, 3.5)).build());
		add(ShinobiNpcTemplate.builder("cloud_chunin", "Cloud Chunin", ShinobiRankTier.B, skin("cloud2.png"))
				.archetype("lightning").loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force")
				.stats(52, 6.0, 0.32).weight(4).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.DUELIST, 0.32, 2.0, 7.0, 1.5)).build());
		add(ShinobiNpcTemplate.builder("stone_chunin", "Stone Chunin", ShinobiRankTier.B, skin("stone_chunin.png"))
				.archetype("earth").loadout("earth_release_earth_spikes", "earth_release_rock_armor", "melee")
				.stats(58, 5.5, 0.27).weight(4).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.27, 1.0, 7.0, 0.0)).build());
		// This entry keeps weight 2 while marked inactiveForSpawning, and adds commandSpawnAllowed
		// on top. The obito, kakashi, deidara, hidan, orochimaru and pain boss entries use the
		// same flag pairing.
		add(ShinobiNpcTemplate.builder("inuzuka_specialist", "Inuzuka Specialist", ShinobiRankTier.B, skin("kiba.png"))
				.archetype("clan").loadout("inuzuka_four_legs_technique", "inuzuka_fang_over_fang", "body_flicker", "melee")
				.stats(54, 6.5, 0.33).weight(2).inactiveForSpawning().commandSpawnAllowed().build());
		add(ShinobiNpcTemplate.builder("kaguya_specialist", "Kaguya Specialist", ShinobiRankTier.B, skin("kimimaro.png"))
				.archetype("clan").loadout("kaguya_finger_bullets", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark", "melee")
				.stats(64, 6.5, 0.28).weight(2).build());
		add(ShinobiNpcTemplate.builder("nara_tactician", "Nara Tactician", ShinobiRankTier.B, skin("shikamaru_kid.png"))
				.archetype("nara").loadout("nara_shadow_possession", "nara_shadow_strangle", "body_flicker")
				.stats(50, 5.2, 0.29).weight(2).build());
		add(ShinobiNpcTemplate.builder("aburame_handler", "Aburame Handler", ShinobiRankTier.B, skin("shino.png"))
				.archetype("aburame").loadout("shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere", "melee")
				.stats(54, 5.5, 0.28).weight(2).build());
		add(ShinobiNpcTemplate.builder("hyuga_guard", "Hyuga Guard", ShinobiRankTier.B, skin("neji.png"))
				.archetype("hyuga").loadout("hyuga_air_palm", "melee", "body_flicker")
				.stats(58, 6.5, 0.32).weight(2).build());
		add(ShinobiNpcTemplate.builder("iburi_smoke_user", "Iburi Smoke User", ShinobiRankTier.B, skin("grassshinobi.png"))
				.archetype("iburi").loadout("iburi_smoke_form", "iburi_smoke_fist", "melee")
				.stats(56, 6.0, 0.31).weight(1.7).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.31, 3.0, 10.0, 2.0)).build());
		add(ShinobiNpcTemplate.builder("jonin_fire_user", "Jonin Fire User", ShinobiRankTier.A, skin("asuma.png"))
				.archetype("fire").loadout("melee", "fire_great_fireball", "fire_destroyer_flame", "fire_phoenix_flower")
				.stats(86, 8.0, 0.31).weight(3).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.ARTILLERY, 0.31, 5.0, 14.0, 3.5)).build());
		add(ShinobiNpcTemplate.builder("jonin_water_user", "Jonin Water User", ShinobiRankTier.A, skin("zabuza.png"))
				.archetype("water").loadout("melee", "water_release_water_dragon", "water_release_shark_bullet")
				.stats(92, 8.0, 0.30).weight(3).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.CONTROLLER, 0.30, 4.0, 12.0, 3.0)).build());
		add(ShinobiNpcTemplate.builder("elite_ice_user", "Elite Ice User", ShinobiRankTier.A, skin("haku.png"))
				.archetype("ice").loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				.stats(82, 7.5, 0.34).weight(2).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.CONTROLLER, 0.34, 4.0, 12.0, 3.0)).build());
		add(ShinobiNpcTemplate.builder("akatsuki_guard", "Akatsuki Guard", ShinobiRankTier.A, skin("akatsukiguard.png"))
				.archetype("elite").loadout("melee", "fire_great_fireball", "lightning_release_lightning_ball", "wind_release_vacuum_wave")
				.stats(96, 8.5, 0.31).weight(2).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BALANCED, 0.31, 3.0, 10.0, 2.0)).build());
		add(ShinobiNpcTemplate.builder("dust_release_specialist", "Dust Release Specialist", ShinobiRankTier.A, skin("stone3.png"))
				.archetype("dust").loadout("melee", "dust_primitive_world_cylinder", "dust_primitive_world_cube",
						"dust_primitive_world_drill", "earth_release_earth_spikes")
				.stats(104, 8.5, 0.28).weight(1).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.ARTILLERY, 0.28, 7.0, 16.0, 5.0)).build());
		add(ShinobiNpcTemplate.builder("lava_specialist", "Lava Specialist", ShinobiRankTier.A, skin("dodai.png"))
				.archetype("lava").loadout("lava_release_scorching_stream_rock", "lava_release_quicklime_congealing",
						"earth_release_earth_spikes", "fire_great_fireball", "body_flicker")
				.stats(98, 8.0, 0.29).weight(1.4).build());
		add(ShinobiNpcTemplate.builder("boil_specialist", "Boil Specialist", ShinobiRankTier.A, skin("mizukage.png"))
				.archetype("boil").loadout("boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon", "fire_great_fireball")
				.stats(102, 8.0, 0.30).weight(1.3).build());
		add(ShinobiNpcTemplate.builder("scorch_specialist", "Scorch Specialist", ShinobiRankTier.A, skin("pakura_edo.png"))
				.archetype("scorch").loadout("melee", "scorch_extremely_steaming_murder", "scorch_great_steaming_blast",
						"wind_release_vacuum_wave", "fire_phoenix_flower")
				.stats(96, 8.2, 0.31).weight(1.2).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.ATTRITION, 0.31, 5.0, 13.0, 3.5)).build());
		add(ShinobiNpcTemplate.builder("uzumaki_elite", "Uzumaki Elite", ShinobiRankTier.A, skin("kushina.png"))
				.archetype("uzumaki").loadout("red_hair_uzumaki_sealing_chains")
				.stats(110, 8.0, 0.31).weight(1.0).build());

		// Clan scouts, kept out of natural spawning.
		for (ShinobiNpcTemplate template : Arrays.asList(
				ShinobiNpcTemplate.builder("c_nara_scout", "Nara Scout", ShinobiRankTier.C, skin("shikamaru_kid.png")).archetype("nara").clan("nara").village("leaf").loadout("nara_shadow_possession", "melee").stats(38, 4.7, 0.29).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("c_aburame_scout", "Aburame Scout", ShinobiRankTier.C, skin("shino.png")).archetype("aburame").clan("aburame").village("leaf").loadout("shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere", "melee").stats(40, 4.5, 0.28).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("c_hyuga_scout", "Hyuga Scout", ShinobiRankTier.C, skin("neji.png")).archetype("hyuga").clan("hyuga").village("leaf").loadout("byakugan", "hyuga_air_palm", "melee").stats(42, 5.0, 0.31).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("c_iburi_scout", "Iburi Scout", ShinobiRankTier.C, skin("grassshinobi.png")).archetype("iburi").clan("iburi").village("grass").loadout("iburi_smoke_fist", "melee").stats(40, 4.9, 0.31).weight(0).inactiveForSpawning().build()
		)) add(template);

		// Kekkei Genkai trackers.
		for (ShinobiNpcTemplate template : Arrays.asList(
				ShinobiNpcTemplate.builder("ice_tracker", "Ice Tracker", ShinobiRankTier.B, skin("haku.png"))
						.archetype("ice").nature("water", "wind").kg("ice").village("mist")
						.loadout("ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors", "body_flicker")
						.stats(60, 6.0, 0.33).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("lava_tracker", "Lava Tracker", ShinobiRankTier.B, skin("dodai.png"))
						.archetype("lava").nature("fire", "earth").kg("lava").village("stone")
						.loadout("melee", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing", "earth_release_earth_spikes", "fire_great_fireball")
						.stats(66, 6.2, 0.28).weight(0).inactiveForSpawning().combatProfile(missionEnemyProfile(NpcCombatProfile.Style.ARTILLERY, 0.28, 5.0, 13.0, 3.5)).build(),
				ShinobiNpcTemplate.builder("boil_tracker", "Boil Tracker", ShinobiRankTier.B, skin("mizukage.png"))
						.archetype("boil").nature("fire", "water").kg("boil").village("mist")
						.loadout("boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon", "fire_great_fireball")
						.stats(62, 6.1, 0.29).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("scorch_tracker", "Scorch Tracker", ShinobiRankTier.B, skin("pakura_edo.png"))
						.archetype("scorch").nature("fire", "wind").kg("scorch").village("sand")
						.loadout("melee", "scorch_extremely_steaming_murder", "scorch_great_steaming_blast", "wind_release_vacuum_wave", "fire_phoenix_flower")
						.stats(60, 6.2, 0.31).weight(0).inactiveForSpawning().combatProfile(missionEnemyProfile(NpcCombatProfile.Style.ATTRITION, 0.31, 5.0, 12.0, 3.0)).build(),
				ShinobiNpcTemplate.builder("dust_tracker", "Dust Tracker", ShinobiRankTier.B, skin("stone3.png"))
						.archetype("dust").nature("fire", "wind", "earth").kg("dust").village("stone")
						.loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill", "earth_release_earth_spikes", "body_flicker")
						.stats(68, 6.4, 0.27).weight(0).inactiveForSpawning().build()
		)) add(template);

		// A first stats value of 1 recurs on clones, the prisoner and the contacts below. The
		// contacts mostly pair it with 0.10 and 0.01.
		add(ShinobiNpcTemplate.builder("shadow_clone", "Shadow Clone", ShinobiRankTier.D, skin("narutoshippuden.png"))
				.archetype("shadow_clone").noLoadout().stats(1, 1.0, 0.32).weight(0).inactiveForSpawning().build());
		// This entry shares the 48, 5.0, 0.31 stats with squad_balanced_genin below but has no
		// loadout. Like inuzuka_specialist, it sets commandSpawnAllowed with inactiveForSpawning.
		add(ShinobiNpcTemplate.builder("squad_generated_member", "Squad Member", ShinobiRankTier.C, skin("leaf2.png"))
				.archetype("permanent_squad").noLoadout().stats(48, 5.0, 0.31).weight(0).inactiveForSpawning().commandSpawnAllowed().build());

		// Squad member templates.
		for (ShinobiNpcTemplate template : Arrays.asList(
				ShinobiNpcTemplate.builder("squad_balanced_genin", "Balanced Genin", ShinobiRankTier.C, skin("leaf2.png"))
						.archetype("vanguard").village("leaf").loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave").stats(48, 5.0, 0.31).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_fire_striker", "Fire Striker", ShinobiRankTier.C, skin("asuma.png"))
						.archetype("striker").nature("fire").village("leaf").loadout("melee", "fire_phoenix_flower", "fire_great_fireball").stats(44, 5.4, 0.32).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_water_pressure", "Water Pressure", ShinobiRankTier.C, skin("mist1.png"))
						.archetype("backline_caster").nature("water").village("mist").loadout("melee", "water_release_shark_bullet", "water_release_water_dragon").stats(48, 5.0, 0.29).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_wind_scout", "Wind Scout", ShinobiRankTier.C, skin("temari.png"))
						.archetype("scout").nature("wind").village("sand").loadout("wind_release_vacuum_wave", "wind_release_breakthrough", "body_flicker").stats(42, 4.8, 0.34).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_lightning_skirmisher", "Lightning Skirmisher", ShinobiRankTier.C, skin("cloud1.png"))
						.archetype("striker").nature("lightning").village("cloud").loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force", "body_flicker").stats(46, 5.4, 0.33).weight(0).inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_control_trainee", "Control Trainee", ShinobiRankTier.C, skin("shikamaru_kid.png"))
						.archetype("controller").clan("nara").village("leaf").loadout("melee", "nara_shadow_possession", "nara_shadow_strangle").stats(44, 4.6, 0.29).weight(0).inactiveForSpawning().build(),
				// Squad token bosses.
				ShinobiNpcTemplate.builder("squad_token_cinder_gale", "Cinder Gale Uzumaki", ShinobiRankTier.S, skin("kushina.png"))
						.archetype("squad_token_boss").loadout("red_hair_uzumaki_sealing_chains", "naruto_uzumaki_rasengan", "wind_release_breakthrough", "body_flicker")
						.stats(260, 11.5, 0.33).storyBoss().inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_token_storm_mist", "Storm-Mist Iburi", ShinobiRankTier.S, skin("grassshinobi.png"))
						.archetype("squad_token_boss").loadout("iburi_smoke_fist", "water_release_water_dragon", "wind_release_vacuum_wave", "body_flicker")
						.stats(250, 11.0, 0.34).storyBoss().inactiveForSpawning().build(),
				ShinobiNpcTemplate.builder("squad_token_bone_lava_warden", "Bone-Lava Warden", ShinobiRankTier.S, skin("kimimaro.png"))
						.archetype("squad_token_boss").loadout("kaguya_finger_bullets", "lava_release_scorching_stream_rock", "earth_release_earth_spikes", "melee")
						.stats(285, 12.0, 0.29).storyBoss().inactiveForSpawning().build()
		)) add(template);

		// Boss templates
		add(ShinobiNpcTemplate.builder("sasuke_boss", "Sasuke", ShinobiRankTier.S, skin("sasukeshippuden.png"))
				.archetype("boss_lightning").loadout("fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "uchiha_sasuke_genjutsu", "body_flicker")
				.stats(175, 11.0, 0.35).storyBoss().build());
		add(ShinobiNpcTemplate.builder("itachi_boss", "Itachi", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("boss_genjutsu").loadout("fire_phoenix_flower", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "body_flicker")
				.stats(180, 11.0, 0.34).storyBoss().build());
		// The three Masked ANBU entries share a display name and differ in id, skin, kekkei genkai
		// and loadout. Each kg is paired with the same nature pair as the matching tracker above:
		// ice with water and wind, scorch with fire and wind, lava with fire and earth.
		add(ShinobiNpcTemplate.builder("itachi_anbu_blade_leader", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_blade_leader.png"))
				.archetype("clan_mission_root_blade_leader").nature("water", "wind").kg("ice").village("leaf")
				.loadout("melee", "ice_shattering_ice_spear").stats(88, 7.2, 0.33).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_anbu_flanker", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_flanker.png"))
				.archetype("clan_mission_root_flanker").nature("fire", "wind").kg("scorch").village("leaf")
				.loadout("melee", "body_flicker", "scorch_extremely_steaming_murder").stats(82, 6.8, 0.35).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_anbu_ranged_support", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_ranged_support.png"))
				.archetype("clan_mission_root_ranged_support").nature("fire", "earth").kg("lava").village("leaf")
				.loadout("melee", "lava_release_scorching_stream_rock").stats(78, 6.4, 0.31).weight(0).inactiveForSpawning().build());
		// The contact entries are noncombat records: no loadout, weight(0) and
		// inactiveForSpawning. Several share a display name with a fighting entry under another
		// id.
		add(ShinobiNpcTemplate.builder("itachi_fugaku_contact", "Fugaku Uchiha", ShinobiRankTier.A, skin("fugaku_uchiha.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_hiruzen_contact", "Hiruzen Sarutobi", ShinobiRankTier.S, skin("hiruzen.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_danzo_contact", "Danzo Shimura", ShinobiRankTier.S, skin("danzo.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_shisui_contact", "Shisui Uchiha", ShinobiRankTier.S, skin("shisui_uchiha.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		addNightOfTragedyTemplates();
		// boss(...) takes a namespaced id string, while the loadout entries in this file are bare
		// names.
		add(ShinobiNpcTemplate.builder("obito_boss", "Obito", ShinobiRankTier.S, skin("tobi.png"))
				.archetype("boss_space_time").loadout("fire_great_fireball", "fire_destroyer_flame", "body_flicker", "pain_push", "susanoo_pressure")
				.stats(190, 10.5, 0.34).boss("iceeramen:obito_ms_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		// The storyBoss trainer copy that follows reuses these stats (170, 10.5, 0.35) under its
		// own id. It swaps in a different loadout and has no boss drop.
		add(ShinobiNpcTemplate.builder("kakashi_boss", "Kakashi", ShinobiRankTier.S, skin("kakashi.png"))
				.archetype("boss_copy").loadout("sasuke_uchiha_chidori", "chidori_spear", "water_release_water_dragon", "earth_release_earth_spikes", "body_flicker")
				.stats(170, 10.5, 0.35).boss("iceeramen:one_eyed_ms_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		// Story copy of Kakashi used as a trainer in Sasuke's clan missions.
		add(ShinobiNpcTemplate.builder("sasuke_chidori_training_kakashi", "Kakashi", ShinobiRankTier.S, skin("kakashi.png"))
				.archetype("clan_mission_trainer").loadout("melee", "body_flicker", "fire_phoenix_flower",
						"earth_release_earth_spikes", "water_release_water_dragon")
				.stats(170, 10.5, 0.35).storyBoss().inactiveForSpawning().build());
		// Orochimaru contact and mentor records for Sasuke's clan missions.
		add(ShinobiNpcTemplate.builder("sasuke_orochimaru_contact", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
				.archetype("clan_mission_contact")
				.noLoadout().stats(1, 0.10, 0.32).weight(0).inactiveForSpawning().build());
		// This is a second noncombat Orochimaru record beside the contact above. It uses a
		// different archetype and 0.01 as the third stats value.
		add(ShinobiNpcTemplate.builder("sasuke_orochimaru_sound_base", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
				.archetype("clan_mission_mentor").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_sound_prisoner", "Sound Prisoner", ShinobiRankTier.D, skin("sound_shinobi.png"))
				.archetype("clan_mission_prisoner").loadout("melee").stats(1, 1.0, 0.30).weight(0).inactiveForSpawning().build());
		// The Team Seven entries are storyBoss at tier S. Their first stats values (88, 76, 80)
		// are well below the S-tier bosses further down (165 to 240).
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_naruto", "Naruto Uzumaki", ShinobiRankTier.S, skin("narutoshippuden.png"))
				.archetype("clan_mission_team_seven_naruto").loadout("melee", "body_flicker", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan")
				.stats(88, 5.4, 0.35).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sakura", "Sakura Haruno", ShinobiRankTier.S, skin("sakurashippuden.png"))
				.archetype("clan_mission_team_seven_sakura").loadout("melee", "body_flicker")
				.stats(76, 5.8, 0.34).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sai", "Sai", ShinobiRankTier.S, skin("sai.png"))
				.archetype("clan_mission_team_seven_sai").loadout("melee", "body_flicker", "fire_phoenix_flower", "water_release_water_dragon")
				.stats(80, 2.8, 0.36).storyBoss().inactiveForSpawning().build());
		// Like the other clones here, this one has a first stats value of 1, weight(0) and
		// inactiveForSpawning.
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_naruto_clone", "Naruto Shadow Clone", ShinobiRankTier.S, skin("narutoshippuden.png"))
				.archetype("clan_mission_team_seven_clone").loadout("melee").stats(1, 2.0, 0.35).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_surpassing_serpent_orochimaru", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
				.archetype("clan_mission_orochimaru_boss")
				.loadout("melee").stats(205, 4.8, 0.33).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_hunt_deidara_contact", "Deidara", ShinobiRankTier.S, skin("deidara.png"))
				.archetype("clan_mission_contact").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_shadow", "Itachi Uchiha", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("clan_mission_itachi_shadow").loadout("melee", "fire_great_fireball")
				.stats(52, 3.2, 0.33).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_contact", "Itachi Uchiha", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("clan_mission_contact").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_hunt_itachi_serious", "Itachi Uchiha", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("clan_mission_itachi_serious").loadout("melee", "fire_phoenix_flower", "fire_great_fireball",
						"fire_destroyer_flame", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes")
				.stats(180, 6.2, 0.36).storyBoss().inactiveForSpawning().build());
		// This is the only reservedMoves call in this file, and it uses a namespaced id like the
		// boss drops. The stats match sasuke_hunt_itachi_serious above (180, 6.2, 0.36).
		add(ShinobiNpcTemplate.builder("sasuke_fated_brothers_itachi", "Itachi Uchiha", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("clan_mission_fated_brothers_itachi")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "itachi_shackling_stakes")
				.reservedMoves("iceeramen:itachi_amaterasu")
				.stats(180, 6.2, 0.36).storyBoss().inactiveForSpawning().build());
		// Kisame, Kakuzu and Tsuchikage set boss(...) without inactiveForSpawning or
		// commandSpawnAllowed. The other boss(...) entries in this file carry both flags.
		add(ShinobiNpcTemplate.builder("kisame_boss", "Kisame", ShinobiRankTier.S, skin("kisame1.png"))
				.archetype("boss_water").loadout("water_release_water_dragon", "water_release_shark_bullet", "mist_slow", "samehada_drain", "melee")
				.stats(220, 10.5, 0.30).boss("iceeramen:kisame_boss_drop").build());
		add(ShinobiNpcTemplate.builder("deidara_boss", "Deidara", ShinobiRankTier.S, skin("deidara.png"))
				.archetype("boss_explosion").loadout("clay_release_c1_birds", "clay_release_c1_spiders", "clay_release_c2_dragon", "clay_explosion", "body_flicker")
				.stats(165, 11.5, 0.33).boss("iceeramen:deidara_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		add(ShinobiNpcTemplate.builder("hidan_boss", "Hidan", ShinobiRankTier.S, skin("hidan.png"))
				.archetype("boss_melee").loadout("melee", "ritual_bleed", "body_flicker", "earth_release_rock_armor")
				.stats(210, 10.0, 0.31).boss("iceeramen:hidan_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		add(ShinobiNpcTemplate.builder("kakuzu_boss", "Kakuzu", ShinobiRankTier.S, skin("kakuzu.png"))
				.archetype("boss_nature").loadout("fire_great_fireball", "wind_release_breakthrough", "lightning_release_lightning_ball", "lightning_release_static_force", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(230, 10.5, 0.29).boss("iceeramen:kakuzu_boss_drop").build());
		add(ShinobiNpcTemplate.builder("orochimaru_boss", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
				.archetype("boss_snake").loadout("poison_snake", "snake_bind", "body_flicker", "senju_wood_dragon")
				.stats(205, 10.5, 0.32).boss("iceeramen:one_eyed_ms_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		// Both Pain bodies share the archetype and stats of pain_boss below. They have no loadout
		// and no boss(...) call.
		add(ShinobiNpcTemplate.builder("pain_world_body", "Seven Paths of Pain", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").noLoadout().stats(240, 12.0, 0.31).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("pain_encounter_body", "Pain Path", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").noLoadout().stats(240, 12.0, 0.31).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("pain_boss", "Pain", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").loadout("pain_push", "pain_pull", "black_rods", "body_flicker")
				.stats(240, 12.0, 0.31).boss("iceeramen:pain_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		add(ShinobiNpcTemplate.builder("tsuchikage_boss", "Tsuchikage", ShinobiRankTier.S, skin("tsuchikage.png"))
				.archetype("boss_dust").loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill", "earth_release_rock_armor", "body_flicker")
				.stats(215, 11.0, 0.29).boss("iceeramen:tsuchikage_boss_drop").build());
		// Among these helpers, the stormsteel, facility, clone and courier batches each have a
		// matching validate call at the end of the initializer. That call runs only after the
		// catalogue registrations as well.
		addEnhancedClanWaveTemplates();
		addEnhancedClanBossTemplates();
		addKgWorldBossTemplates();
		// This template is built outside this file but registered through add like the rest, so it
		// is in place before validation.
		add(EmsUchihaBossDefinition.createTemplate());
		addHourlySageBossTemplates();
		addStormsteelDefenderTemplates();
		addFacilityDefenseTemplates();
		addStoryCloneTemplates();
		addStoryCourierTemplates();
		// Launch story catalogues register their templates through the add callback.
		LaunchStoryTemplatesLeafSand.register(ShinobiNpcTemplateRegistry::add);
		// Like the call above it, each catalogue receives the method reference
		// ShinobiNpcTemplateRegistry::add and registers through it while this initializer is still
		// running. Catalogue entries therefore go through exactly the same add as the entries
		// written out here. A new catalogue needs its register call placed before the validation
		// calls.
		LaunchStoryTemplatesOther.register(ShinobiNpcTemplateRegistry::add);
		DutyFactionTemplates.register(ShinobiNpcTemplateRegistry::add);
		ExamStoryTemplates.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesClanLines.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesUchiha.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesPower.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesCommonClans.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesInuzukaLine.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesLeeLine.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKurenaiLine.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKgStone.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKgMist.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKgExplosion.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKgSand.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesKgCloud.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesSnow.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesMoon.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesEternalGenin.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesStolenEye.register(ShinobiNpcTemplateRegistry::add);
		StoryTemplatesTayuya.register(ShinobiNpcTemplateRegistry::add);
		LaunchStoryTemplatesDisposable.register(ShinobiNpcTemplateRegistry::add);

		// Each validate call runs after the last registration above, so whatever it inspects
		// already includes the helper batches, EmsUchihaBossDefinition and every catalogue
		// callback. A template registered below this point, or a validate call moved above a
		// registration, would not be covered by that pass.
		validateTemplateLoadouts();
		validateEnhancedClanEncounterTemplates();
		validateStormsteelDefenderLoadouts();
		validateFacilityDefenseTemplates();
		validateStoryCloneTemplates();
		validateStoryCourierTemplates();
	}

}
