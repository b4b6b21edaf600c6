/*
 * Builds the fixed catalogue of NPC templates, keyed by id, and serves lookups and weighted random
 * picks from it. A static initializer registers every template through add, which validates each
 * one and rejects duplicate ids. Helper families generate whole batches: escorts, the forest pool,
 * Night of Tragedy, enhanced clan waves and bosses, KG world bosses, Stormsteel and facility
 * defenders, story clones and couriers. The launch story catalogues feed in their templates
 * through the same add callback. Order matters because clone builders copy templates that must
 * already exist, and a final set of validators fails class initialization if a reserved roster is
 * missing, misconfigured or names unknown jutsu.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.LinkedHashMap;
import java.util.Map;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveDefinition;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinition;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry;
import net.mcreator.iceeramen.systems.progression.SusanooType;

/**
 * Has no instances; all state is static and filled from the static initializer. An exception
 * thrown by any add or validate call below therefore surfaces as a failure to initialize this
 * class, not as a later lookup error.
 */
public final class ShinobiNpcTemplateRegistry {
	/**
	 * Profile codes for the Night of Tragedy roster. Each value is the index of its id in
	 * NIGHT_OF_TRAGEDY_TEMPLATE_IDS, so the constants and that array must keep the same order; for
	 * example code 3 resolves to itachi_night_uchiha_mangekyo_sasuke.
	 */
	public static final int NIGHT_PROFILE_BASE_FIRE = 0;
	public static final int NIGHT_PROFILE_BASE_WATER = 1;
	public static final int NIGHT_PROFILE_BASE_LIGHTNING = 2;
	public static final int NIGHT_PROFILE_MANGEKYO_SASUKE = 3;
	public static final int NIGHT_PROFILE_MANGEKYO_ITACHI = 4;
	public static final int NIGHT_PROFILE_SASUKE_TECHNIQUE = 5;
	public static final int NIGHT_PROFILE_VETERAN_WATER = 6;
	public static final int NIGHT_PROFILE_VETERAN_LIGHTNING = 7;
	public static final int NIGHT_PROFILE_VETERAN_DUAL = 8;

	/**
	 * Folder every template skin must live under. skin() puts this text in front of a file name,
	 * and validateTemplate rejects any skin path that does not start with the same text.
	 */
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";
	/**
	 * Night of Tragedy ids indexed by profile code. nightUchiha registers each template under the
	 * id found here, and nightOfTragedyTemplateId rejects codes outside 0 to 8, the array length
	 * minus one.
	 */
	private static final String[] NIGHT_OF_TRAGEDY_TEMPLATE_IDS = {
			"itachi_night_uchiha_base_fire",
			"itachi_night_uchiha_base_water",
			"itachi_night_uchiha_base_lightning",
			"itachi_night_uchiha_mangekyo_sasuke",
			"itachi_night_uchiha_mangekyo_itachi",
			"itachi_night_uchiha_sasuke_technique",
			"itachi_night_uchiha_veteran_water",
			"itachi_night_uchiha_veteran_lightning",
			"itachi_night_uchiha_veteran_dual"
	};
	/**
	 * Skin pool for Night of Tragedy roster members; nightOfTragedySkinPath wraps any index into
	 * these six entries.
	 */
	private static final String[] NIGHT_OF_TRAGEDY_SKINS = {
			SKIN_ROOT + "leaf1.png",
			SKIN_ROOT + "leaf2.png",
			SKIN_ROOT + "leaf3.png",
			SKIN_ROOT + "femaleleaf1.png",
			SKIN_ROOT + "femaleleaf2.png",
			SKIN_ROOT + "femaleleaf3.png"
	};
	/**
	 * Text shared by the front of every id in ENHANCED_CLAN_BOSS_TEMPLATE_IDS; the two enhanced
	 * clan boss builders form their ids by putting the same text before a short suffix such as
	 * haku.
	 */
	private static final String ENHANCED_CLAN_BOSS_PREFIX = "enhanced_clan_boss_";
	/**
	 * Fixed roster of enhanced clan boss ids. Each boss builder refuses an id not listed here,
	 * addStoryCloneTemplates clones every entry, and validateEnhancedClanEncounterTemplates checks
	 * every phase of every entry, so an id listed here but never built stops class initialization
	 * with an unknown-template error.
	 */
	private static final String[] ENHANCED_CLAN_BOSS_TEMPLATE_IDS = {
			"enhanced_clan_boss_haku",
			"enhanced_clan_boss_itachi",
			"enhanced_clan_boss_kimimaro",
			"enhanced_clan_boss_pakura",
			"enhanced_clan_boss_han",
			"enhanced_clan_boss_mu",
			"enhanced_clan_boss_shikaku",
			"enhanced_clan_boss_shino",
			"enhanced_clan_boss_kushina",
			"enhanced_clan_boss_sasuke",
			"enhanced_clan_boss_zabuza",
			"enhanced_clan_boss_roshi",
			"enhanced_clan_boss_neji",
			"enhanced_clan_boss_obito",
			"enhanced_clan_boss_shisui",
			"enhanced_clan_boss_toneri",
			"enhanced_clan_boss_madara",
			"enhanced_clan_boss_yamato",
			"enhanced_clan_boss_tsuchigumo"
	};
	/**
	 * Id of the wave keeper template; addEnhancedClanWaveTemplates registers it and the encounter
	 * check and validator match the same literal text.
	 */
	public static final String ENHANCED_CLAN_WAVE_KEEPER_TEMPLATE_ID = "enhanced_clan_wave_keeper";
	/**
	 * The five wave pools are copied out of EnhancedClanWaveDefinition while static fields
	 * initialize, which happens before the static block because the fields come first in the
	 * source. The registration methods index them by position (five nature, five kg, five clan,
	 * five elite, six bodyguard), and the validator requires every pool id to be registered, so
	 * each pool must line up with those builders.
	 */
	private static final String[] ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS =
			EnhancedClanWaveDefinition.naturePool().toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS =
			EnhancedClanWaveDefinition.kekkeiPool().toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS =
			EnhancedClanWaveDefinition.clanPool().toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS =
			EnhancedClanWaveDefinition.elitePool().toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS =
			EnhancedClanWaveDefinition.bodyguardTemplateIds().toArray(new String[0]);
	/**
	 * KG world boss ids; addKgWorldBoss only accepts ids listed here, each entry also gets a story
	 * clone, and facility boss entry 2 copies kg_world_boss_pakura.
	 */
	private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = {
			"kg_world_boss_onoki",
			"kg_world_boss_mu",
			"kg_world_boss_roshi",
			"kg_world_boss_haku",
			"kg_world_boss_pakura",
			"kg_world_boss_mei"
	};
	/**
	 * Stormsteel defender ids ordered by defense tier: tier N is entry N-1, so tier 1 is the
	 * nature guard and tier 7 the dust commander. addFacilityDefenseTemplates copies these entries
	 * by position, so reordering changes which prototype each facility template inherits.
	 */
	private static final String[] STORMSTEEL_DEFENDER_TEMPLATE_IDS = {
			"stormsteel_rain_nature_guard",
			"stormsteel_rain_elemental_guard",
			"stormsteel_rain_clan_tactician",
			"stormsteel_rain_boilstorm_guard",
			"stormsteel_rain_ice_elite",
			"stormsteel_rain_sage_guard",
			"stormsteel_rain_dust_commander"
	};
	/**
	 * Facility guard ids by guard tier, tier N being entry N-1. addFacilityDefenseTemplates pairs
	 * entry i with Stormsteel defender i and with the i-th display name, so this array's length is
	 * bounded by the six names and the seven defenders.
	 */
	private static final String[] FACILITY_DEFENSE_GUARD_TEMPLATE_IDS = {
			"facility_defense_guard_nature",
			"facility_defense_guard_elemental",
			"facility_defense_guard_clan",
			"facility_defense_guard_boiling",
			"facility_defense_guard_ice",
			"facility_defense_guard_sage"
	};
	/**
	 * Facility boss ids. addFacilityDefenseTemplates fills each position with a chosen prototype,
	 * and validation demands a boss bar and at least three phases for each of them.
	 */
	private static final String[] FACILITY_DEFENSE_BOSS_TEMPLATE_IDS = {
			"facility_defense_boss_haku",
			"facility_defense_boss_mei",
			"facility_defense_boss_pakura",
			"facility_defense_boss_dust",
			"facility_defense_boss_sage"
	};
	/**
	 * Reserve templates handed out when a requested facility or Stormsteel defender fails loadout
	 * validation at spawn time; both reserves must themselves pass requireValid during
	 * initialization and again whenever a spawn is resolved.
	 */
	public static final String FACILITY_DEFENSE_SAFE_FALLBACK_TEMPLATE_ID = "facility_defense_guard_safe_fallback";
	public static final String STORMSTEEL_SAFE_FALLBACK_TEMPLATE_ID = "stormsteel_rain_safe_fallback";
	/**
	 * Shared empty array passed wherever a builder argument should be empty: signature moves, kgs,
	 * clans or modes.
	 */
	private static final String[] NO_MOVES = new String[0];
	/**
	 * All registered templates by id. LinkedHashMap keeps registration order, which is the order
	 * all(), ids(), activeIds() and ambientForTier produce, and therefore the order in which
	 * weighted walks its running total.
	 */
	private static final Map<String, ShinobiNpcTemplate> TEMPLATES = new LinkedHashMap<>();
	/**
	 * Forest of Death weights keyed by template id, filled only by addForest. These weights, not
	 * the templates' own spawn weights, drive forest selection, which is why every forest template
	 * is registered with weight 0 and stays out of ambient spawning.
	 */
	private static final Map<String, Double> FOREST_WEIGHTS = new LinkedHashMap<>();
	/**
	 * Village of each forest template, under the same keys as FOREST_WEIGHTS; a blank village is
	 * stored as rogue.
	 */
	private static final Map<String, String> FOREST_VILLAGES = new LinkedHashMap<>();
	/**
	 * Maps each story clone id to the id of the template it was copied from. cloneStoryTemplate
	 * adds an entry only after add succeeds, so every key here is a registered template.
	 */
	private static final Map<String, String> STORY_CLONE_SOURCES = new LinkedHashMap<>();
	/**
	 * Prefix put before a source id to form its clone id; cloneStoryTemplate and storyCloneIdFor
	 * use the same text, so tazuna_bridge_haku becomes story_tazuna_bridge_haku.
	 */
	public static final String STORY_CLONE_PREFIX = "story_";
	/**
	 * Story fight sources cloned with keepJutsuOnly false. Each id must already be registered when
	 * addStoryCloneTemplates runs near the end of the static block.
	 */
	private static final String[] STORY_FIGHT_CLONE_SOURCE_IDS = {
			"tazuna_bridge_zabuza",
			"tazuna_bridge_haku",
			"iruka_sensei",
			"chunin_finals_naruto",
			"chunin_finals_neji",
			"mission_rain_storm_elite",
			"leaf_mentor_kurenai",
			"konoha_crush_kabuto"
	};
	/**
	 * Courier ids; addStoryCourierTemplates builds one template per position 0 to 5. Several share
	 * the story_ prefix with clones, but clone queries consult STORY_CLONE_SOURCES rather than the
	 * id text, so couriers are never reported as clones.
	 */
	private static final String[] STORY_COURIER_TEMPLATE_IDS = {
			"story_courier_leaf_anbu",
			"story_baki",
			"story_akatsuchi",
			"story_darui",
			"story_ao",
			"story_rain_officer"
	};

	static {
		// Utility and mission-specific characters that should never naturally roam.
		add(ShinobiNpcTemplate.builder("tutorial_academy_spar", "Tutorial Sparring Shinobi", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("tutorial").loadout("melee").stats(48, 2.0, 0.24).weight(0).build());
		// Service NPCs: no loadout, attack 0.10 and weight 0, so ambientForTier never returns them
		// and they are reachable only by id. stats takes health, attack and speed in that order,
		// as cloneStoryTemplate shows by copying getHealthBase, getAttackBase and getSpeed back
		// into it.
		add(ShinobiNpcTemplate.builder("village_mission_coordinator", "Mission Coordinator", ShinobiRankTier.D, skin("leaf2.png"))
				.archetype("mission_coordinator").noLoadout().stats(200, 0.10, 0.01).weight(0).build());
		add(ShinobiNpcTemplate.builder("village_mission_contact", "Mission Contact", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("mission_contact").noLoadout().stats(80, 0.10, 0.25).weight(0).build());
		// Adds thirty escort templates, six villages times five roles, with ids of the form
		// mission_escort_<village>_<role>.
		addMissionEscortTemplates();
		// Mission enemies with weight 0. missionEnemyProfile passes the template speed again as
		// the profile speed, here 0.34, with preferred range 2 to 7 and retreat inside 1.5.
		add(ShinobiNpcTemplate.builder("mission_cloud_storm_elite", "Cloud Storm Elite", ShinobiRankTier.A, skin("cloud2.png"))
				.archetype("mission_lightning_elite").village("cloud")
				.loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force", "wind_release_breakthrough")
				.stats(104, 8.8, 0.34).weight(0).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.DUELIST, 0.34, 2.0, 7.0, 1.5)).build());
		// Also listed in STORY_FIGHT_CLONE_SOURCE_IDS, so it must be registered before
		// addStoryCloneTemplates copies it into story_mission_rain_storm_elite.
		add(ShinobiNpcTemplate.builder("mission_rain_storm_elite", "Rain Storm Elite", ShinobiRankTier.A, skin("rain_shinobi.png"))
				.archetype("mission_water_wind_elite").village("rain")
				.loadout("melee", "water_release_water_dragon", "water_release_shark_bullet", "wind_release_vacuum_wave")
				.stats(106, 8.6, 0.33).weight(0).build());
		// Escort-style story figure with no loadout and weight 0, built directly instead of
		// through addMissionEscortTemplate so its id carries no village.
		add(ShinobiNpcTemplate.builder("tazuna_bridge_builder", "Tazuna", ShinobiRankTier.D, skin("tazuna.png"))
				.archetype("mission_escort").noLoadout().stats(80, 0.10, 0.28).weight(0).build());
		// Both bridge fighters are story bosses and story fight clone sources; their clones copy
		// loadout, stats and phases but drop any jutsu-only flag.
		add(ShinobiNpcTemplate.builder("tazuna_bridge_haku", "Haku", ShinobiRankTier.A, skin("haku.png"))
				.archetype("mission_story_ice").loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				.stats(90, 7.5, 0.35).storyBoss().build());
		add(ShinobiNpcTemplate.builder("tazuna_bridge_zabuza", "Zabuza Momochi", ShinobiRankTier.A, skin("zabuza.png"))
				.archetype("mission_story_water").loadout("melee", "water_release_water_dragon", "water_release_shark_bullet")
				.stats(120, 9.0, 0.30).storyBoss().build());

		// First entries with a positive weight, which makes them candidates for ambient picks in
		// tier D. If bandit (8), academy_deserter (5) and sand_bandit (4) were the only eligible D
		// templates, the total would be 17; a draw of 0.6 gives pick 10.2, bandit leaves 2.2,
		// academy_deserter leaves -2.8, so academy_deserter is chosen.
		add(ShinobiNpcTemplate.builder("bandit", "Bandit", ShinobiRankTier.D, skin("bandit1.png"))
				.archetype("starter_nature").loadout("melee", "fire_phoenix_flower", "earth_release_earth_spikes", "wind_release_vacuum_wave")
				.stats(18, 3.0, 0.27).weight(8).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BRAWLER, 0.27, 1.0, 5.0, 0.0)).build());
		add(ShinobiNpcTemplate.builder("academy_deserter", "Academy Deserter", ShinobiRankTier.D, skin("leaf1.png"))
				.archetype("basic").loadout("melee", "wind_release_vacuum_wave", "fire_phoenix_flower")
				.stats(20, 3.5, 0.28).weight(5).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.BALANCED, 0.28, 2.0, 8.0, 1.0)).build());
		add(ShinobiNpcTemplate.builder("sand_bandit", "Sand Bandit", ShinobiRankTier.D, skin("sandbandit1.png"))
				.archetype("earth").loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(22, 3.0, 0.26).weight(4).combatProfile(missionEnemyProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.26, 1.0, 6.0, 0.0)).build());
		// Weight 0 and a story fight clone source. nature records its elements apart from the
		// loadout; the clone copies both.
		add(ShinobiNpcTemplate.builder("iruka_sensei", "Iruka Sensei", ShinobiRankTier.D, skin("iruka.png"))
				.archetype("academy_teacher").nature("water", "lightning")
				.loadout("melee", "water_release_shark_bullet", "lightning_release_lightning_ball", "lightning_release_static_force", "water_release_water_dragon")
				.stats(70, 4.5, 0.29).weight(0).build());
		// inactiveForSpawning keeps this clone out of ambientForTier, weighted and both forest
		// pickers, all of which skip inactive templates.
		add(ShinobiNpcTemplate.builder("chunin_finals_shadow_clone", "Naruto Shadow Clone", ShinobiRankTier.C, skin("naruto_chunin_finals.png"))
				.archetype("finals_clone").loadout("melee").stats(18, 2.4, 0.34).weight(0).inactiveForSpawning().build());
		// Story bosses for the finals fights; chunin_finals_naruto and chunin_finals_neji are also
		// copied into story_ clones later in the block.
		add(ShinobiNpcTemplate.builder("chunin_finals_naruto", "Naruto Uzumaki", ShinobiRankTier.B, skin("naruto_chunin_finals.png"))
				.archetype("chunin_finals_naruto").loadout("melee", "body_flicker", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan")
				.stats(118, 7.1, 0.35).storyBoss().build());
		add(ShinobiNpcTemplate.builder("chunin_finals_sasuke", "Sasuke Uchiha", ShinobiRankTier.B, skin("sasuke_chunin_finals.png"))
				.archetype("chunin_finals_sasuke").loadout("melee", "body_flicker", "uchiha_sasuke_genjutsu", "fire_great_fireball", "fire_phoenix_flower")
				.stats(126, 7.6, 0.34).storyBoss().build());
		add(ShinobiNpcTemplate.builder("chunin_finals_neji", "Neji Hyuga", ShinobiRankTier.B, skin("neji_chunin_finals.png"))
				.archetype("chunin_finals_hyuga").loadout("melee", "body_flicker", "byakugan", "hyuga_air_palm")
				.stats(136, 8.0, 0.36).storyBoss().build());
		// Inactive and weight 0, used only by id; also a story fight clone source.
		add(ShinobiNpcTemplate.builder("leaf_mentor_kurenai", "Kurenai Yuhi", ShinobiRankTier.A, skin("kurenai.png"))
				.archetype("mentor_genjutsu").village("leaf").loadout("melee")
				.stats(96, 6.0, 0.31).weight(0).inactiveForSpawning().build());

		// Inactive and weight 0; also a story fight clone source, so the clone
		// story_konoha_crush_kabuto shares its melee-only loadout.
		add(ShinobiNpcTemplate.builder("konoha_crush_kabuto", "Kabuto Yakushi", ShinobiRankTier.A, skin("kabuto1.png"))
				.archetype("medic_genjutsu").loadout("melee")
				.stats(118, 7.0, 0.33).weight(0).inactiveForSpawning().build());
		// Its profile is built inline rather than through missionEnemyProfile: hit-and-run at
		// speed 0.34, preferred range 3 to 10 and retreat inside 2.5. bossBar shows the plain
		// name.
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
		// Jonin mission ally with a small loadout and weight 0, so it only appears where a mission
		// requests it by id.
		add(ShinobiNpcTemplate.builder("jonin_rescue_leaf_comrade", "Captured Leaf Comrade", ShinobiRankTier.C, skin("leaf3.png"))
				.archetype("jonin_rescue_ally").loadout("melee", "fire_phoenix_flower", "wind_release_vacuum_wave")
				.stats(38, 4.2, 0.42).weight(0).build());
		// Only the first guard and the first tracker variant get an explicit combat profile; the
		// other variants share an archetype but differ by loadout and skin.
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
		// The only jonin template with a visual scale; 1.45 matches the scale the world bosses
		// below use.
		add(ShinobiNpcTemplate.builder("jonin_missing_nin_captain", "Missing-Nin Captain", ShinobiRankTier.S, skin("grassshinobisarmored.png"))
				.archetype("jonin_elite_captain").loadout("melee", "nara_shadow_possession", "shino_aburame_kikaichu_sphere",
						"lava_release_quicklime_congealing", "lava_release_scorching_stream_rock",
						"water_release_water_dragon", "lightning_release_lightning_ball", "lightning_release_static_force")
				.stats(245, 11.2, 0.34).visualScale(1.45f).storyBoss().build());
		// Minions and trainees carry weight 0 like the other jonin operatives.
		add(ShinobiNpcTemplate.builder("jonin_captain_minion", "Captain's Minion", ShinobiRankTier.B, skin("bandit1.png"))
				.archetype("jonin_elite_minion").loadout("melee", "fire_great_fireball", "water_release_shark_bullet")
				.stats(58, 6.0, 0.33).weight(0).build());
		// Trial trainee with a C-rank stat line and weight 0; reachable only by id.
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
		// Forest entries get spawn weight 0 and their real weight through addForest's last
		// argument. Leaf totals 24 across fod_leaf_genin (10), fod_nara_genin (7) and
		// fod_aburame_genin (7), which randomForestVillage sums per village.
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
		// Rare entries use fractional forest weights. Within mist the ice genin is picked with
		// probability 1.1 / (9 + 1.1), about 11 percent, when both mist entries are active.
		addForest(ShinobiNpcTemplate.builder("fod_ice_genin", "Rare Ice Genin", ShinobiRankTier.C, skin("haku.png"))
				.archetype("forest_ice").loadout("melee", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				.stats(50, 5.6, 0.33).weight(0).build(), "mist", 1.1);
		// Within stone the lava genin gets 0.9 of a 9.9 total, about 9 percent.
		addForest(ShinobiNpcTemplate.builder("fod_lava_genin", "Rare Lava Genin", ShinobiRankTier.C, skin("dodai.png"))
				.archetype("forest_lava").loadout("melee", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing", "earth_release_earth_spikes")
				.stats(54, 5.7, 0.29).weight(0).build(), "stone", 0.9);

		// Ambient pool entries with positive weights, grouped by tier in ambientForTier. If
		// rogue_scout (5), leaf_genin (5), mist_scout (4) and wind_chunin (3) were the only
		// eligible C templates, leaf_genin would be picked with probability 5/17.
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
		// Weight 2 has no effect on ambient or natural picks, because ambientForTier and weighted
		// both skip inactive templates.
		add(ShinobiNpcTemplate.builder("inuzuka_specialist", "Inuzuka Specialist", ShinobiRankTier.B, skin("kiba.png"))
				.archetype("clan").loadout("inuzuka_four_legs_technique", "inuzuka_fang_over_fang", "body_flicker", "melee")
				.stats(54, 6.5, 0.33).weight(2).inactiveForSpawning().commandSpawnAllowed().build());
		// Active B-rank clan templates with weight 2 each; they join the B ambient pool.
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
		// A-rank ambient entries; missionEnemyProfile arguments are style, speed, preferred
		// minimum, preferred maximum and retreat distance, here artillery with range 5 to 14.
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
		// Fractional and small weights such as 1, 1.4 and 1.2 make these specialists rarer than
		// the weight 3 jonin in the same tier.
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
		// Weight 1.0 with a single-entry loadout; validateTemplateLoadouts still requires that
		// entry to exist in NpcJutsuRegistry.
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

		// Health 1, no loadout, inactive and weight 0.
		add(ShinobiNpcTemplate.builder("shadow_clone", "Shadow Clone", ShinobiRankTier.D, skin("narutoshippuden.png"))
				.archetype("shadow_clone").noLoadout().stats(1, 1.0, 0.32).weight(0).inactiveForSpawning().build());
		// Generic squad member: no loadout, inactive and weight 0, but commandSpawnAllowed is set.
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
		// Active story bosses without a reward item; they have no weight call.
		add(ShinobiNpcTemplate.builder("itachi_boss", "Itachi", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("boss_genjutsu").loadout("fire_phoenix_flower", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "body_flicker")
				.stats(180, 11.0, 0.34).storyBoss().build());
		// Three masked ANBU share a display name and differ by archetype, kg and skin; each
		// loadout pairs melee with one move of its kg.
		add(ShinobiNpcTemplate.builder("itachi_anbu_blade_leader", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_blade_leader.png"))
				.archetype("clan_mission_root_blade_leader").nature("water", "wind").kg("ice").village("leaf")
				.loadout("melee", "ice_shattering_ice_spear").stats(88, 7.2, 0.33).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_anbu_flanker", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_flanker.png"))
				.archetype("clan_mission_root_flanker").nature("fire", "wind").kg("scorch").village("leaf")
				.loadout("melee", "body_flicker", "scorch_extremely_steaming_murder").stats(82, 6.8, 0.35).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_anbu_ranged_support", "Masked ANBU", ShinobiRankTier.A, skin("itachi_anbu_ranged_support.png"))
				.archetype("clan_mission_root_ranged_support").nature("fire", "earth").kg("lava").village("leaf")
				.loadout("melee", "lava_release_scorching_stream_rock").stats(78, 6.4, 0.31).weight(0).inactiveForSpawning().build());
		// Contacts carry no loadout and minimal stats: health 1, attack 0.10, speed 0.01.
		add(ShinobiNpcTemplate.builder("itachi_fugaku_contact", "Fugaku Uchiha", ShinobiRankTier.A, skin("fugaku_uchiha.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_hiruzen_contact", "Hiruzen Sarutobi", ShinobiRankTier.S, skin("hiruzen.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_danzo_contact", "Danzo Shimura", ShinobiRankTier.S, skin("danzo.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("itachi_shisui_contact", "Shisui Uchiha", ShinobiRankTier.S, skin("shisui_uchiha.png"))
				.archetype("clan_mission_contact").village("leaf").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		// Night of Tragedy templates are added here; nightUchiha takes each id from
		// NIGHT_OF_TRAGEDY_TEMPLATE_IDS by profile code.
		addNightOfTragedyTemplates();
		// boss takes a reward item id; this boss is inactive for spawning but allowed by command.
		add(ShinobiNpcTemplate.builder("obito_boss", "Obito", ShinobiRankTier.S, skin("tobi.png"))
				.archetype("boss_space_time").loadout("fire_great_fireball", "fire_destroyer_flame", "body_flicker", "pain_push", "susanoo_pressure")
				.stats(190, 10.5, 0.34).boss("iceeramen:obito_ms_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		// Kakashi as a rewarding boss; a second Kakashi below is a separate story trainer with its
		// own id.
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
		// Mentor and prisoner records with health 1 and weight 0.
		add(ShinobiNpcTemplate.builder("sasuke_orochimaru_sound_base", "Orochimaru", ShinobiRankTier.S, skin("orochimaru.png"))
				.archetype("clan_mission_mentor").noLoadout().stats(1, 0.10, 0.01).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_sound_prisoner", "Sound Prisoner", ShinobiRankTier.D, skin("sound_shinobi.png"))
				.archetype("clan_mission_prisoner").loadout("melee").stats(1, 1.0, 0.30).weight(0).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_naruto", "Naruto Uzumaki", ShinobiRankTier.S, skin("narutoshippuden.png"))
				.archetype("clan_mission_team_seven_naruto").loadout("melee", "body_flicker", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan")
				.stats(88, 5.4, 0.35).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sakura", "Sakura Haruno", ShinobiRankTier.S, skin("sakurashippuden.png"))
				.archetype("clan_mission_team_seven_sakura").loadout("melee", "body_flicker")
				.stats(76, 5.8, 0.34).storyBoss().inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("sasuke_severing_bonds_sai", "Sai", ShinobiRankTier.S, skin("sai.png"))
				.archetype("clan_mission_team_seven_sai").loadout("melee", "body_flicker", "fire_phoenix_flower", "water_release_water_dragon")
				.stats(80, 2.8, 0.36).storyBoss().inactiveForSpawning().build());
		// Clone partner for the severing-bonds fight: health 1, melee only.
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
		// reservedMoves holds a move kept apart from the loadout; cloneStoryTemplate copies
		// reserved moves when a template is cloned.
		add(ShinobiNpcTemplate.builder("sasuke_fated_brothers_itachi", "Itachi Uchiha", ShinobiRankTier.S, skin("itachi1.png"))
				.archetype("clan_mission_fated_brothers_itachi")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "itachi_shackling_stakes")
				.reservedMoves("iceeramen:itachi_amaterasu")
				.stats(180, 6.2, 0.36).storyBoss().inactiveForSpawning().build());
		// kisame_boss is not marked inactive; its reward id is passed to boss.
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
		// Pain bodies with no loadout, inactive; only pain_boss carries moves and a reward.
		add(ShinobiNpcTemplate.builder("pain_world_body", "Seven Paths of Pain", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").noLoadout().stats(240, 12.0, 0.31).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("pain_encounter_body", "Pain Path", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").noLoadout().stats(240, 12.0, 0.31).inactiveForSpawning().build());
		add(ShinobiNpcTemplate.builder("pain_boss", "Pain", ShinobiRankTier.S, skin("pain_leader.png"))
				.archetype("boss_rinnegan").loadout("pain_push", "pain_pull", "black_rods", "body_flicker")
				.stats(240, 12.0, 0.31).boss("iceeramen:pain_boss_drop").inactiveForSpawning().commandSpawnAllowed().build());
		// Last hand-written boss; everything after this point is generated by helper methods or
		// supplied by catalogues.
		add(ShinobiNpcTemplate.builder("tsuchikage_boss", "Tsuchikage", ShinobiRankTier.S, skin("tsuchikage.png"))
				.archetype("boss_dust").loadout("dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill", "earth_release_rock_armor", "body_flicker")
				.stats(215, 11.0, 0.29).boss("iceeramen:tsuchikage_boss_drop").build());
		// Helpers run in dependency order. KG world bosses and enhanced clan bosses must exist
		// before addFacilityDefenseTemplates, which copies kg_world_boss_pakura, and before
		// addStoryCloneTemplates, which clones both rosters. Stormsteel defenders must precede the
		// facility templates copied from them.
		addEnhancedClanWaveTemplates();
		addEnhancedClanBossTemplates();
		addKgWorldBossTemplates();
		// EmsUchihaBossDefinition builds its own template, which still passes through add like
		// every other.
		add(EmsUchihaBossDefinition.createTemplate());
		addHourlySageBossTemplates();
		addStormsteelDefenderTemplates();
		addFacilityDefenseTemplates();
		// Clones and couriers come after every source they copy or could collide with; add rejects
		// any courier or clone id that repeats an existing one.
		addStoryCloneTemplates();
		addStoryCourierTemplates();
		// Launch story catalogues register their templates through the add callback.
		LaunchStoryTemplatesLeafSand.register(ShinobiNpcTemplateRegistry::add);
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

		// Validators run only after every catalogue has registered, because they look templates up
		// by id and must see the complete catalogue.
		validateTemplateLoadouts();
		validateEnhancedClanEncounterTemplates();
		validateStormsteelDefenderLoadouts();
		validateFacilityDefenseTemplates();
		validateStoryCloneTemplates();
		validateStoryCourierTemplates();
	}

    /**
     * Private so the class cannot be instantiated.
     */
    private ShinobiNpcTemplateRegistry() {}

    /**
     * Returns null for an unknown id but throws IllegalArgumentException for null or blank ids. No
     * trimming happens before the lookup, so " bandit" returns null.
     */
    public static ShinobiNpcTemplate find(String id) {
        if (id == null || id.trim().isEmpty())
            throw new IllegalArgumentException("NPC template id is required.");
        return TEMPLATES.get(id);
    }

    /**
     * Same as require with a fixed source label: unknown ids throw IllegalStateException and blank
     * ids IllegalArgumentException from find.
     */
    public static ShinobiNpcTemplate get(String id) {
        return require(id, "NPC template lookup");
    }

    /**
     * Returns 9, the number of profile codes; valid codes run from 0 to this count minus one.
     */
    public static int nightOfTragedyProfileCount() {
        return NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length;
    }

    public static List<String> enhancedClanBossIds() {
        // Copies the array before wrapping it, so callers cannot reach the roster through the
        // returned list.
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(ENHANCED_CLAN_BOSS_TEMPLATE_IDS, ENHANCED_CLAN_BOSS_TEMPLATE_IDS.length)));
    }

    /**
     * Exact, case-sensitive match against the boss roster; null or blank ids return false without
     * scanning.
     */
    public static boolean isEnhancedClanBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
            if (id.equals(templateId))
                return true;
        }
        return false;
    }

    /**
     * Each pool getter returns a read-only copy of the array captured from
     * EnhancedClanWaveDefinition during class initialization.
     */
    public static List<String> enhancedClanWaveNatureTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveKgTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveClanTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveEliteTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS);
    }

    public static List<String> enhancedClanWaveBodyguardTemplateIds() {
        return immutableIdList(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS);
    }

    /**
     * Concatenates the five pools in the fixed order nature, kg, clan, elite, bodyguard; the
     * keeper is not included. With the 5, 5, 5, 5 and 6 entries indexed by the builders below, the
     * list would hold 26 ids.
     */
    public static List<String> enhancedClanWaveCombatantTemplateIds() {
        List<String> ids = new ArrayList<>();
        appendIds(ids, ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS);
        appendIds(ids, ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS);
        return Collections.unmodifiableList(ids);
    }

    public static int enhancedClanWaveBodyguardPairCount() {
        return EnhancedClanWaveDefinition.bodyguardPairs().size();
    }

    /**
     * Asks EnhancedClanWaveDefinition for the pair belonging to the rotation and returns its two
     * template ids, first then second, in a read-only list.
     */
    public static List<String> enhancedClanWaveBodyguardPairForRotation(int rotation) {
        EnhancedClanWaveDefinition.BodyguardPair pair = EnhancedClanWaveDefinition.selectBodyguardPair(rotation);
        return Collections.unmodifiableList(Arrays.asList(pair.getFirstTemplateId(), pair.getSecondTemplateId()));
    }

    /**
     * True for the keeper, any enhanced clan boss, or any id in one of the five wave pools; null
     * and blank ids return false.
     */
    public static boolean isEnhancedClanEncounterTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        return "enhanced_clan_wave_keeper".equals(templateId) || isEnhancedClanBossTemplate(templateId)
                || contains(ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS, templateId)
                || contains(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS, templateId);
    }

    public static List<String> stormsteelDefenderIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(STORMSTEEL_DEFENDER_TEMPLATE_IDS, STORMSTEEL_DEFENDER_TEMPLATE_IDS.length)));
    }

    /**
     * Maps a one-based tier to its defender id: tier 1 gives stormsteel_rain_nature_guard and tier
     * 7 stormsteel_rain_dust_commander, while 0 or 8 throw IllegalArgumentException naming the
     * valid range.
     */
    public static String stormsteelDefenderIdForTier(int defenseTier) {
        if (defenseTier < 1 || defenseTier > STORMSTEEL_DEFENDER_TEMPLATE_IDS.length)
            throw new IllegalArgumentException("Stormsteel defense tier must be between 1 and " + STORMSTEEL_DEFENDER_TEMPLATE_IDS.length + '.');
        return STORMSTEEL_DEFENDER_TEMPLATE_IDS[defenseTier - 1];
    }

    /**
     * Inverse of stormsteelDefenderIdForTier: stormsteel_rain_ice_elite gives 5. Unknown, null or
     * blank ids give 0, which doubles as the not-a-defender result; the Stormsteel fallback is not
     * in the array and also gives 0.
     */
    public static int stormsteelDefenderTier(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return 0;
        for (int index = 0; index < STORMSTEEL_DEFENDER_TEMPLATE_IDS.length; index++)
            if (STORMSTEEL_DEFENDER_TEMPLATE_IDS[index].equals(templateId))
                return index + 1;
        return 0;
    }

    /**
     * A defender is any id with a nonzero tier, so the Stormsteel fallback does not count.
     */
    public static boolean isStormsteelDefenderTemplate(String templateId) {
        return stormsteelDefenderTier(templateId) > 0;
    }

    public static List<String> facilityDefenseGuardIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS, FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length)));
    }

    public static List<String> facilityDefenseBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS, FACILITY_DEFENSE_BOSS_TEMPLATE_IDS.length)));
    }

    /**
     * One-based like the Stormsteel version: tiers 1 to 6 map to entries 0 to 5, anything else
     * throws.
     */
    public static String facilityDefenseGuardIdForTier(int guardTier) {
        if (guardTier < 1 || guardTier > FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length)
            throw new IllegalArgumentException("Facility-defense guard tier must be between 1 and " + FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length + '.');
        return FACILITY_DEFENSE_GUARD_TEMPLATE_IDS[guardTier - 1];
    }

    public static boolean isFacilityDefenseGuardTemplate(String templateId) {
        return contains(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS, templateId);
    }

    public static boolean isFacilityDefenseBossTemplate(String templateId) {
        return contains(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS, templateId);
    }

    /**
     * Unlike the two checks it combines, this also accepts the facility fallback id.
     */
    public static boolean isFacilityDefenseTemplate(String templateId) {
        return "facility_defense_guard_safe_fallback".equals(templateId)
                || isFacilityDefenseGuardTemplate(templateId)
                || isFacilityDefenseBossTemplate(templateId);
    }

    /**
     * Accepts only guard or boss ids; the fallback id itself is refused with
     * IllegalArgumentException. Both templates must be registered, the fallback must pass
     * requireValid, and the requested template is returned when isValid accepts it, otherwise the
     * fallback. A template that fails the loadout check therefore spawns as the reserve guard.
     */
    public static ShinobiNpcTemplate facilityDefenseSpawnTemplateOrFallback(String templateId) {
        if (!isFacilityDefenseGuardTemplate(templateId) && !isFacilityDefenseBossTemplate(templateId))
            throw new IllegalArgumentException("Facility-defense spawn resolution requires a reserved template ID: "
                    + String.valueOf(templateId) + '.');
        ShinobiNpcTemplate requested = require(templateId, "Facility-defense roster");
        ShinobiNpcTemplate fallback = require(
                "facility_defense_guard_safe_fallback",
                "Facility-defense safe fallback"
        );
        // The fallback is checked first, so a broken fallback throws even when the requested
        // template is valid.
        NpcProgressionLoadoutValidator.requireValid(fallback, "Facility-defense safe fallback");
        return NpcProgressionLoadoutValidator.isValid(requested) ? requested : fallback;
    }

    /**
     * Same resolution for Stormsteel defenders; any id outside the seven-tier roster, including
     * the Stormsteel fallback id, is refused before lookup.
     */
    public static ShinobiNpcTemplate stormsteelSpawnTemplateOrFallback(String templateId) {
        if (!isStormsteelDefenderTemplate(templateId)) {
            throw new IllegalArgumentException("Stormsteel spawn resolution requires a reserved defender id: "
                    + String.valueOf(templateId) + '.');
        }
        return validStormsteelTemplateOrFallback(
                require(templateId, "Stormsteel facility defense roster"),
                require(
                        "stormsteel_rain_safe_fallback",
                        "Stormsteel facility safe fallback"
                )
        );
    }

    /**
     * Package-private core of the Stormsteel resolution: the fallback must pass requireValid or an
     * exception propagates, after which the requested template wins whenever isValid accepts it.
     */
    static ShinobiNpcTemplate validStormsteelTemplateOrFallback(
            ShinobiNpcTemplate requested,
            ShinobiNpcTemplate fallback
    ) {
        NpcProgressionLoadoutValidator.requireValid(fallback, "Stormsteel facility safe fallback");
        return NpcProgressionLoadoutValidator.isValid(requested) ? requested : fallback;
    }

    /**
     * Clone ids in registration order: KG world bosses, then enhanced clan bosses, then story
     * fight sources, returned as a fresh read-only list.
     */
    public static List<String> storyCloneIds() {
        return Collections.unmodifiableList(new ArrayList<>(STORY_CLONE_SOURCES.keySet()));
    }

    /**
     * Consults the clone map, not TEMPLATES, so story_-prefixed couriers and story_mizuki are not
     * treated as clones.
     */
    public static boolean isStoryCloneTemplate(String templateId) {
        return templateId != null && STORY_CLONE_SOURCES.containsKey(templateId);
    }

    /**
     * Returns the source id a clone was copied from, or null for null input or any id that is not
     * a clone.
     */
    public static String storyCloneSource(String templateId) {
        return templateId == null ? null : STORY_CLONE_SOURCES.get(templateId);
    }

    /**
     * Returns the clone id only if that clone was registered: kg_world_boss_haku gives
     * story_kg_world_boss_haku, while bandit gives null because it was never cloned. A null
     * argument forms the text story_null, which matches nothing.
     */
    public static String storyCloneIdFor(String sourceTemplateId) {
        String expected = "story_" + sourceTemplateId;
        return STORY_CLONE_SOURCES.containsKey(expected) ? expected : null;
    }

    public static List<String> kgWorldBossIds() {
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(KG_WORLD_BOSS_TEMPLATE_IDS, KG_WORLD_BOSS_TEMPLATE_IDS.length)));
    }

    /**
     * Exact match against the KG world boss roster; null and blank ids return false.
     */
    public static boolean isKgWorldBossTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty())
            return false;
        for (String id : KG_WORLD_BOSS_TEMPLATE_IDS) {
            if (id.equals(templateId))
                return true;
        }
        return false;
    }

    /**
     * Profile codes 0 to 8 map to ids by array position; anything else throws with the valid range
     * and the offending code in the message.
     */
    public static String nightOfTragedyTemplateId(int profileCode) {
        if (profileCode < 0 || profileCode >= NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length) {
            throw new IllegalArgumentException("Night of Tragedy NPC profile code must be between 0 and "
                    + (NIGHT_OF_TRAGEDY_TEMPLATE_IDS.length - 1) + ": " + profileCode + '.');
        }
        return NIGHT_OF_TRAGEDY_TEMPLATE_IDS[profileCode];
    }

    /**
     * floorMod keeps any int in range: with six skins, index 7 gives entry 1 (leaf2.png) and index
     * -1 gives entry 5 (femaleleaf3.png).
     */
    public static String nightOfTragedySkinPath(int rosterSkinIndex) {
        return NIGHT_OF_TRAGEDY_SKINS[Math.floorMod(rosterSkinIndex, NIGHT_OF_TRAGEDY_SKINS.length)];
    }

    public static boolean isNightOfTragedyTemplate(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return false;
        }
        for (String id : NIGHT_OF_TRAGEDY_TEMPLATE_IDS) {
            if (id.equals(templateId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mangekyo profiles are codes 3 and 4; comparing the looked-up ids with equals makes null
     * input simply false.
     */
    public static boolean isNightOfTragedyMangekyoTemplate(String templateId) {
        return nightOfTragedyTemplateId(NIGHT_PROFILE_MANGEKYO_SASUKE).equals(templateId)
                || nightOfTragedyTemplateId(NIGHT_PROFILE_MANGEKYO_ITACHI).equals(templateId);
    }

    /**
     * Turns a null from find into IllegalStateException naming the caller's source label, which is
     * how the registration and validation steps report a missing dependency with context.
     */
    public static ShinobiNpcTemplate require(String id, String source) {
        ShinobiNpcTemplate template = find(id);
        if (template == null)
            throw new IllegalStateException(source + " references unknown NPC template " + id + '.');
        return template;
    }

    /**
     * Read-only view over the live map values, iterated in registration order.
     */
    public static Collection<ShinobiNpcTemplate> all() {
        return Collections.unmodifiableCollection(TEMPLATES.values());
    }

    /**
     * Keeps templates that are active, not bosses, of exactly the given tier and with a positive
     * spawn weight. The result keeps registration order and may be empty.
     */
    public static List<ShinobiNpcTemplate> ambientForTier(ShinobiRankTier tier) {
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (ShinobiNpcTemplate template : TEMPLATES.values()) {
            if (template.isActiveForSpawning()
                    && !template.isBoss()
                    && template.getTier() == tier
                    && template.getSpawnWeight() > 0)
                result.add(template);
        }
        return result;
    }

    /**
     * Uses only the single tier the level maps to; weighted throws if that tier has no eligible
     * template.
     */
    public static ShinobiNpcTemplate randomAmbientForLevel(int level, Random random) {
        requireRandom(random, "ambient NPC template selection");
        return weighted(ambientForTier(ShinobiRankTier.forLevel(level)), random);
    }

    /**
     * Natural spawning may reach any tier from the first ordinal up to the level's tier, each tier
     * carrying a fixed route weight. The method first draws a tier by route weight, then draws a
     * template inside it by spawn weight. It throws only when every reachable tier is empty or
     * weighted 0.
     */
    public static ShinobiNpcTemplate randomNaturalAmbientForLevel(int level, Random random) {
        requireRandom(random, "natural NPC template selection");
        ShinobiRankTier maximum = ShinobiRankTier.forLevel(level);
        ShinobiRankTier[] tiers = ShinobiRankTier.values();
        List<List<ShinobiNpcTemplate>> pools = new ArrayList<>();
        List<Double> routeWeights = new ArrayList<>();
        double totalWeight = 0;
        // Walks tiers up to and including the level's tier, so higher tiers never appear; the
        // second bound guards the array length.
        for (int index = 0; index <= maximum.ordinal() && index < tiers.length; index++) {
            double routeWeight = naturalTierWeight(tiers[index]);
            // A tier with route weight 0, such as S, is skipped before its pool is even built.
            if (routeWeight <= 0)
                continue;
            List<ShinobiNpcTemplate> pool = new ArrayList<>();
            for (ShinobiNpcTemplate template : ambientForTier(tiers[index])) {
                if (canSpawnNaturally(template))
                    pool.add(template);
            }
            // A tier with no eligible template adds neither a pool nor its weight, so the
            // remaining tiers share the probability between them.
            if (!pool.isEmpty()) {
                pools.add(pool);
                routeWeights.add(routeWeight);
                totalWeight += routeWeight;
            }
        }
        if (totalWeight > 0) {
            // If the reachable pools are D and C only, the total is 28 + 22 = 50; a draw of 0.6
            // gives pick 30, subtracting 28 leaves 2, subtracting 22 leaves -20, so the C pool is
            // used.
            double pick = random.nextDouble() * totalWeight;
            for (int index = 0; index < pools.size(); index++) {
                pick -= routeWeights.get(index);
                if (pick <= 0)
                    return weighted(pools.get(index), random);
            }
            // Reached when rounding leaves pick slightly above zero after the last subtraction;
            // the last pool is used.
            return weighted(pools.get(pools.size() - 1), random);
        }
        throw new IllegalStateException("No natural NPC templates are available for level "
                + level + " and tier " + maximum + '.');
    }

    /**
     * Forest templates in FOREST_WEIGHTS order, which is their registration order, keeping only
     * those registered and active.
     */
    public static List<ShinobiNpcTemplate> forestOfDeathTemplates() {
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (String id : FOREST_WEIGHTS.keySet()) {
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning())
                result.add(template);
        }
        return result;
    }

    public static ShinobiNpcTemplate randomForestOfDeath(Random random) {
        requireRandom(random, "Forest of Death NPC template selection");
        return weightedForest(forestOfDeathTemplates(), random);
    }

    /**
     * Sums forest weight per village and draws a village by that sum. Entries without a village,
     * or whose template is missing or inactive, are left out; when nothing usable remains, leaf is
     * returned instead of an exception.
     */
    public static String randomForestVillage(Random random) {
        requireRandom(random, "Forest of Death village selection");
        Map<String, Double> villageWeights = new LinkedHashMap<>();
        double total = 0;
        for (Map.Entry<String, Double> entry : FOREST_WEIGHTS.entrySet()) {
            String village = FOREST_VILLAGES.get(entry.getKey());
            ShinobiNpcTemplate template = find(entry.getKey());
            if (village == null || village.isEmpty()
                    || template == null || !template.isActiveForSpawning())
                continue;
            // Negative weights count as 0; addForest already clamps them, so this guards the sum a
            // second time.
            double weight = Math.max(0, entry.getValue());
            villageWeights.put(village, villageWeights.containsKey(village)
                    ? villageWeights.get(village) + weight : weight);
            total += weight;
        }
        if (total <= 0 || villageWeights.isEmpty()) {
            return "leaf";
        }
        // Villages are tried in the order they first appeared. With every forest template active
        // the sums are leaf 24, sound 9, mist 10.1, cloud 9, stone 9.9, sand 9, rain 8 and grass
        // 7, total 86; a draw of 0.3 gives pick 25.8, leaf leaves 1.8, sound leaves -7.2, so sound
        // is returned.
        double pick = random.nextDouble() * total;
        for (Map.Entry<String, Double> entry : villageWeights.entrySet()) {
            pick -= Math.max(0, entry.getValue());
            if (pick <= 0)
                return entry.getKey();
        }
        // Rounding fallback: returns the first village in insertion order.
        return villageWeights.keySet().iterator().next();
    }

    /**
     * Narrows the forest pool to one village and draws by forest weight. A null or unknown
     * village, or one with no active template, falls back to the whole forest pool instead of
     * failing.
     */
    public static ShinobiNpcTemplate randomForestOfDeathForVillage(String village, Random random) {
        requireRandom(random, "Forest of Death village NPC template selection");
        List<ShinobiNpcTemplate> result = new ArrayList<>();
        for (String id : FOREST_WEIGHTS.keySet()) {
            if (village == null || !village.equals(FOREST_VILLAGES.get(id)))
                continue;
            ShinobiNpcTemplate template = find(id);
            if (template != null && template.isActiveForSpawning())
                result.add(template);
        }
        return result.isEmpty() ? randomForestOfDeath(random) : weightedForest(result, random);
    }

    /**
     * Membership is decided by the id being in FOREST_WEIGHTS, so a null template returns false.
     */
    public static boolean isForestOfDeathTemplate(ShinobiNpcTemplate template) {
        return template != null && FOREST_WEIGHTS.containsKey(template.getId());
    }

    /**
     * Route weights for natural spawning: D 28, C 22, B 16, A 10. Any other tier, including S,
     * gets 0 and is never drawn by randomNaturalAmbientForLevel.
     */
    private static double naturalTierWeight(ShinobiRankTier tier) {
        if (tier == ShinobiRankTier.D) {
            return 28.0;
        }
        if (tier == ShinobiRankTier.C) {
            return 22.0;
        }
        if (tier == ShinobiRankTier.B) {
            return 16.0;
        }
        if (tier == ShinobiRankTier.A) {
            return 10.0;
        }
        return 0.0;
    }

    /**
     * Repeats the activity check so natural pools hold only spawnable templates, even though
     * ambientForTier applies it already.
     */
    private static boolean canSpawnNaturally(ShinobiNpcTemplate template) {
        return template != null && template.isActiveForSpawning();
    }

    /**
     * Draws from active, non-null candidates by cumulative spawn weight in list order. Null or
     * empty input, an all-inactive list, a zero total, or any NaN, infinite or negative weight
     * throws IllegalStateException. With weights 5, 5, 4, 3 (total 17), a draw of 0.55 gives pick
     * 9.35; the first subtraction leaves 4.35, the second -0.65, so the second candidate is
     * returned.
     */
    public static ShinobiNpcTemplate weighted(List<ShinobiNpcTemplate> templates, Random random) {
        requireRandom(random, "weighted NPC template selection");
        if (templates == null || templates.isEmpty())
            throw new IllegalStateException("Cannot choose an NPC template from an empty candidate list.");
        List<ShinobiNpcTemplate> validCandidates = new ArrayList<>();
        for (ShinobiNpcTemplate candidate : templates) {
            if (candidate != null && candidate.isActiveForSpawning())
                validCandidates.add(candidate);
        }
        if (validCandidates.isEmpty()) {
            throw new IllegalStateException("Cannot choose an NPC template because every candidate is inactive.");
        }
        double total = 0;
        // The total is taken over the filtered list, so inactive entries neither add weight nor
        // can be returned.
        for (ShinobiNpcTemplate template : validCandidates)
            total += requireSelectionWeight(template);
        if (total <= 0)
            throw new IllegalStateException("Cannot choose an NPC template because all candidate spawn weights are zero.");
        // A uniform draw in [0, total); a candidate is returned once the running remainder reaches
        // zero or less.
        double pick = random.nextDouble() * total;
        for (ShinobiNpcTemplate template : validCandidates) {
            pick -= requireSelectionWeight(template);
            if (pick <= 0)
                return template;
        }
        // Reached when rounding leaves pick slightly above zero; the last valid candidate is
        // returned.
        return validCandidates.get(validCandidates.size() - 1);
    }

    /**
     * Same cumulative draw, weighted by FOREST_WEIGHTS instead of spawn weight. A template that is
     * not a forest entry counts as weight 0, so mixing one in changes nothing unless every weight
     * is zero, which throws. Null and inactive entries are skipped in both passes so both loops
     * see the same sequence.
     */
    private static ShinobiNpcTemplate weightedForest(List<ShinobiNpcTemplate> templates, Random random) {
        requireRandom(random, "weighted Forest of Death NPC template selection");
        if (templates == null || templates.isEmpty())
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template from an empty candidate list.");
        double total = 0;
        for (ShinobiNpcTemplate template : templates) {
            if (template == null || !template.isActiveForSpawning())
                continue;
            total += Math.max(0, FOREST_WEIGHTS.containsKey(template.getId())
                    ? FOREST_WEIGHTS.get(template.getId()) : 0);
        }
        if (total <= 0)
            throw new IllegalStateException("Cannot choose a Forest of Death NPC template because all candidate weights are zero.");
        double pick = random.nextDouble() * total;
        // Tracks the last active candidate so rounding that leaves pick positive still returns a
        // template.
        ShinobiNpcTemplate lastActiveCandidate = null;
        for (ShinobiNpcTemplate template : templates) {
            if (template == null || !template.isActiveForSpawning())
                continue;
            lastActiveCandidate = template;
            pick -= Math.max(0, FOREST_WEIGHTS.containsKey(template.getId())
                    ? FOREST_WEIGHTS.get(template.getId()) : 0);
            if (pick <= 0)
                return template;
        }
        if (lastActiveCandidate != null)
            return lastActiveCandidate;
        throw new IllegalStateException("Cannot choose a Forest of Death NPC template because every candidate is inactive.");
    }

	/**
	 * There is no default random source; a null one throws IllegalArgumentException naming the
	 * operation.
	 */
	private static void requireRandom(Random random, String operation) {
		if (random == null)
			throw new IllegalArgumentException(operation + " requires an explicit random source.");
	}

	/**
	 * Zero is accepted and only adds nothing to the total; NaN, infinite or negative weights throw
	 * with the template id, since they would break the running total.
	 */
	private static double requireSelectionWeight(ShinobiNpcTemplate template) {
		double weight = template.getSpawnWeight();
		if (Double.isNaN(weight) || Double.isInfinite(weight) || weight < 0.0) {
			throw new IllegalStateException("NPC template " + template.getId() + " has invalid spawn weight " + weight + '.');
		}
		return weight;
	}

	/**
	 * Fresh mutable list of every id in registration order; changing it does not touch the
	 * registry.
	 */
	public static List<String> ids() {
		return new ArrayList<>(TEMPLATES.keySet());
	}

	/**
	 * Active ids regardless of weight or boss status, so zero-weight templates never marked
	 * inactive, such as escorts, are included.
	 */
	public static List<String> activeIds() {
		List<String> result = new ArrayList<>();
		for (ShinobiNpcTemplate template : TEMPLATES.values()) {
			if (template.isActiveForSpawning())
				result.add(template.getId());
		}
		return result;
	}

	/**
	 * Checks that every loadout entry is a non-blank id known to NpcJutsuRegistry. Stormsteel
	 * defenders are skipped because stormsteelSpawnTemplateOrFallback judges their loadouts at
	 * spawn time and substitutes the reserve; templates copied from them under other ids, such as
	 * facility guards, are still checked here.
	 */
	private static void validateTemplateLoadouts() {
		for (ShinobiNpcTemplate template : TEMPLATES.values()) {
			if (template == null || isStormsteelDefenderTemplate(template.getId())) {
				continue;
			}
			for (String jutsuId : template.getLoadout()) {
				if (jutsuId == null || jutsuId.trim().isEmpty()) {
					throw new IllegalStateException("NPC template " + template.getId() + " has an empty jutsu loadout id.");
				}
				if (NpcJutsuRegistry.find(jutsuId) == null) {
					throw new IllegalStateException("NPC template " + template.getId() + " references missing NPC jutsu " + jutsuId);
				}
			}
		}
	}

	/**
	 * Two checks. The keeper and every wave combatant must be inactive, weigh exactly 0 and pass
	 * requireValid. Each enhanced clan boss phase may list only melee or actions that
	 * isNpcExecutable accepts; the check works per phase rather than on the combined template
	 * loadout.
	 */
	private static void validateEnhancedClanEncounterTemplates() {
		ArrayList<String> encounterTemplates = new ArrayList<>();
		encounterTemplates.add("enhanced_clan_wave_keeper");
		encounterTemplates.addAll(enhancedClanWaveCombatantTemplateIds());
		for (String id : encounterTemplates) {
			// require raises IllegalStateException when a pool id was never registered, which
			// catches pool entries without a matching builder.
			ShinobiNpcTemplate template = require(id, "Enhanced clan encounter template validation");
			if (template.isActiveForSpawning() || template.getSpawnWeight() != 0.0) {
				throw new IllegalStateException("Enhanced clan encounter template " + id
						+ " must remain reserved and inactive.");
			}
			NpcProgressionLoadoutValidator.requireValid(template, "Enhanced clan encounter template " + id);
		}
		for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = require(id, "Enhanced clan boss template validation");
			for (NpcCombatPhase phase : template.getCombatPhases()) {
				for (String loadoutId : phase.getLoadout()) {
					// melee is accepted without asking the validator, so it never has to be
					// declared executable.
					if ("melee".equals(loadoutId) || NpcProgressionLoadoutValidator.isNpcExecutable(loadoutId)) {
						continue;
					}
					throw new IllegalStateException("Enhanced clan boss template " + id
							+ " phase " + phase.getPhaseNumber()
							+ " references inactive or non-executable action " + loadoutId + '.');
				}
			}
		}
	}

	/**
	 * Single entry point into TEMPLATES. Validation runs before the duplicate test, so a malformed
	 * template with a repeated id reports the malformation. Null throws IllegalArgumentException;
	 * a repeated id throws IllegalStateException and the first registration is kept.
	 */
	private static void add(ShinobiNpcTemplate template) {
		if (template == null)
			throw new IllegalArgumentException("Cannot register a null NPC template.");
		validateTemplate(template);
		if (TEMPLATES.containsKey(template.getId())) {
			throw new IllegalStateException("Duplicate NPC template id registered: " + template.getId() + '.');
		}
		TEMPLATES.put(template.getId(), template);
	}

	/**
	 * Creates one escort per village and role, for example mission_escort_sand_medic named Sand
	 * Field Medic, rank C, health 42, speed 0.27. The three arrays are read by the same index and
	 * must keep equal length and order.
	 */
	private static void addMissionEscortTemplates() {
		String[] villages = {"leaf", "sand", "stone", "cloud", "mist", "rain"};
		String[] names = {"Leaf", "Sand", "Stone", "Cloud", "Mist", "Rain"};
		String[] skins = {"leaf2.png", "sand_shinobi.png", "stone1.png", "cloud1.png", "mist1.png", "rain_shinobi.png"};
		for (int i = 0; i < villages.length; i++) {
			String village = villages[i];
			String village_name = names[i];
			String skin = skins[i];
			// Role decides tier, health and speed; the village only changes the id, the name
			// prefix and the skin.
			addMissionEscortTemplate(village, "civilian", village_name + " Civilian", ShinobiRankTier.D, skin, 30.0, 0.250);
			addMissionEscortTemplate(village, "medic", village_name + " Field Medic", ShinobiRankTier.C, skin, 42.0, 0.270);
			addMissionEscortTemplate(village, "messenger", village_name + " Messenger", ShinobiRankTier.C, skin, 36.0, 0.300);
			addMissionEscortTemplate(village, "engineer", village_name + " Engineer", ShinobiRankTier.C, skin, 48.0, 0.260);
			addMissionEscortTemplate(village, "shinobi", village_name + " Protected Shinobi", ShinobiRankTier.B, skin, 68.0, 0.290);
		}
	}

	/**
	 * One S-rank boss per HourlySageBossDefinition, taking id, name, skin and loadout from the
	 * definition. Everything else is shared: health 1024, attack 18, speed 0.408, a duelist
	 * profile at the same speed, scales 1.35 and 1.20, a boss bar and inactive spawning. Two
	 * definitions with the same id would fail in add.
	 */
	private static void addHourlySageBossTemplates() {
		for (HourlySageBossDefinition definition : HourlySageBossDefinitionRegistry.definitions()) {
			add(ShinobiNpcTemplate.builder(definition.getTemplateId(), definition.getDisplayName(),
					ShinobiRankTier.S, skin(definition.getSkinName()))
							.archetype("hourly_sage_world_boss")
							.loadout(definition.getLoadout())
							.stats(1024.0, 18.0, 0.408)
							.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.408)
									.preferredRange(3.0, 14.0).retreatInside(2.0).meleeWindow(34, 48).rangedWindow(42, 60)
									.hopCooldown(28, 40).signatureMoveWeightMultiplier(1.5).build())
							.scales(1.35F, 1.20F)
							.storyBoss()
							.bossBar(definition.getDisplayName())
							.inactiveForSpawning()
							.build());
		}
	}

	/**
	 * Only presence is enforced for the seven defenders, since their loadouts are left to the
	 * spawn-time fallback; the reserve alone must pass requireValid here.
	 */
	private static void validateStormsteelDefenderLoadouts() {
		for (String templateId : STORMSTEEL_DEFENDER_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = TEMPLATES.get(templateId);
			if (template == null) {
				throw new IllegalStateException("Missing reserved Stormsteel defender template " + templateId + '.');
			}
		}
		NpcProgressionLoadoutValidator.requireValid(TEMPLATES.get("stormsteel_rain_safe_fallback"),
				"Stormsteel facility safe fallback");
	}

	/**
	 * Guards and bosses must each be present, active, zero-weight, bosses and have at least three
	 * phases. Bosses also need a boss bar, which cloneFacilityDefenseTemplate adds only for heavy
	 * bosses. The facility fallback is checked only with requireValid.
	 */
	private static void validateFacilityDefenseTemplates() {
		for (String templateId : FACILITY_DEFENSE_GUARD_TEMPLATE_IDS) {
			requireFacilityDefenseTemplate(templateId);
		}
		for (String templateId : FACILITY_DEFENSE_BOSS_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = requireFacilityDefenseTemplate(templateId);
			if (!template.hasBossBar() || template.getCombatPhases().size() < 3) {
				throw new IllegalStateException("Facility-defense boss template " + templateId
						+ " requires a boss bar and at least three phases.");
			}
		}
		NpcProgressionLoadoutValidator.requireValid(require(
				"facility_defense_guard_safe_fallback", "Facility-defense safe fallback"),
				"Facility-defense safe fallback");
	}

	/**
	 * Facility actors must stay active for spawning while weighing 0; the zero weight keeps them
	 * out of ambientForTier, whose filter needs a positive weight.
	 */
	private static ShinobiNpcTemplate requireFacilityDefenseTemplate(String templateId) {
		ShinobiNpcTemplate template = TEMPLATES.get(templateId);
		if (template == null) {
			throw new IllegalStateException("Missing reserved facility-defense template " + templateId + '.');
		}
		if (!template.isActiveForSpawning() || template.getSpawnWeight() != 0.0
				|| !template.isBoss() || template.getCombatPhases().size() < 3) {
			throw new IllegalStateException("Facility-defense template " + templateId
					+ " is not an active, zero-weight, phased service actor.");
		}
		return template;
	}

	/**
	 * Copies prototypes into facility templates. The fallback copies the Stormsteel reserve, guard
	 * i copies Stormsteel defender i (guard tier 1 copies the tier 1 nature guard), and each boss
	 * copies a chosen prototype. The Stormsteel templates and kg_world_boss_pakura must already be
	 * registered.
	 */
	private static void addFacilityDefenseTemplates() {
		cloneFacilityDefenseTemplate("facility_defense_guard_safe_fallback",
				"Facility Guard Reserve", "stormsteel_rain_safe_fallback",
				"facility_defense_safe_fallback", false);
		String[] names = {
				"Hired Nature Guard", "Hired Elemental Guard", "Hired Clan Tactician",
				"Hired Boil Warden", "Hired Ice Vanguard", "Hired Sage Sentinel"
		};
		for (int i = 0; i < FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length; i++) {
			cloneFacilityDefenseTemplate(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS[i], names[i],
					STORMSTEEL_DEFENDER_TEMPLATE_IDS[i], "facility_defense_guard", false);
		}
		// Boss prototypes: entry 0 copies defender index 4 (ice elite), 1 copies index 3
		// (boilstorm guard), 2 copies kg_world_boss_pakura, 3 copies index 6 (dust commander), 4
		// copies index 5 (sage guard).
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[0],
				"Haku, Frostbound Commander", STORMSTEEL_DEFENDER_TEMPLATE_IDS[4],
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[1],
				"Mei, Boiling-Mist Warden", STORMSTEEL_DEFENDER_TEMPLATE_IDS[3],
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[2],
				"Pakura, Scorchfront Commander", "kg_world_boss_pakura",
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[3],
				"Mu, Particle Bastion", STORMSTEEL_DEFENDER_TEMPLATE_IDS[6],
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[4],
				"Fukasaku, Sage Watchkeeper", STORMSTEEL_DEFENDER_TEMPLATE_IDS[5],
				"facility_defense_boss", true);
	}

	/**
	 * Builds a new template from a registered source: tier, skin, loadout, stats, profile, phases
	 * and scales are copied, weight is forced to 0 and storyBoss is set. No inactiveForSpawning
	 * call is made, which matches the active-actor rule in requireFacilityDefenseTemplate.
	 * Natures, kgs, clans and modes are set only when the source has some.
	 */
	private static void cloneFacilityDefenseTemplate(String templateId, String displayName,
			String sourceId, String archetype, boolean heavyBoss) {
		ShinobiNpcTemplate source = require(sourceId, "Facility-defense template prototype");
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(templateId,
				displayName, source.getTier(), source.getSkinPath())
				.archetype(archetype)
				.loadout(source.getLoadout().toArray(new String[source.getLoadout().size()]))
				.stats(source.getHealthBase(), source.getAttackBase(), source.getSpeed())
				.weight(0.0)
				.combatProfile(source.getCombatProfile())
				.combatPhases(source.getCombatPhases().toArray(
						new NpcCombatPhase[source.getCombatPhases().size()]))
				.scales(source.getVisualScale(), source.getCollisionScale())
				.storyBoss();
		if (!source.getNatures().isEmpty()) {
			builder.nature(source.getNatures().toArray(new String[source.getNatures().size()]));
		}
		if (!source.getKgs().isEmpty()) {
			builder.kg(source.getKgs().toArray(new String[source.getKgs().size()]));
		}
		if (!source.getClans().isEmpty()) {
			builder.clan(source.getClans().toArray(new String[source.getClans().size()]));
		}
		if (!source.getModes().isEmpty()) {
			builder.mode(source.getModes().toArray(new String[source.getModes().size()]));
		}
		// Source progression stats are copied first; for heavy bosses chakra and genjutsu are then
		// set to 100 after them.
		for (Map.Entry<String, Integer> stat : source.getProgressionStats().entrySet()) {
			builder.progressionStat(stat.getKey(), stat.getValue());
		}
		if (heavyBoss) {
			builder.progressionStat("chakra", 100)
					.progressionStat("genjutsu", 100)
					.bossBar(displayName);
		}
		add(builder.build());
	}

	/**
	 * Clones every KG world boss and enhanced clan boss keeping their jutsu-only flag, then each
	 * story fight source with that flag dropped.
	 */
	private static void addStoryCloneTemplates() {
		for (String id : KG_WORLD_BOSS_TEMPLATE_IDS) {
			cloneStoryTemplate(id);
		}
		for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
			cloneStoryTemplate(id);
		}
		for (String id : STORY_FIGHT_CLONE_SOURCE_IDS) {
			cloneStoryTemplate(id, false);
		}
	}

	public static List<String> storyFightCloneSourceIds() {
		return Collections.unmodifiableList(Arrays.asList(STORY_FIGHT_CLONE_SOURCE_IDS));
	}

	/**
	 * Boss-roster overload: keeps the jutsu-only flag.
	 */
	private static void cloneStoryTemplate(String sourceId) {
		cloneStoryTemplate(sourceId, true);
	}

	/**
	 * Copies a registered template into an inactive, zero-weight story boss named from the
	 * source's short name, with a matching boss bar. Loadout, stats, profile, phases, scales,
	 * dojutsu, reserved moves, natures, kgs, clans, modes and progression stats are copied.
	 * jutsuOnly carries over only when the source has it and keepJutsuOnly is true.
	 */
	private static void cloneStoryTemplate(String sourceId, boolean keepJutsuOnly) {
		ShinobiNpcTemplate source = require(sourceId, "Story clone prototype");
		String cloneId = "story_" + source.getId();
		String displayName = storyCloneDisplayName(source.getDisplayName());
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(cloneId, displayName,
				source.getTier(), source.getSkinPath())
				.archetype(source.getArchetype())
				.village(source.getVillage())
				.loadout(source.getLoadout().toArray(new String[source.getLoadout().size()]))
				.stats(source.getHealthBase(), source.getAttackBase(), source.getSpeed())
				.weight(0.0)
				.combatProfile(source.getCombatProfile())
				.combatPhases(source.getCombatPhases().toArray(
						new NpcCombatPhase[source.getCombatPhases().size()]))
				.scales(source.getVisualScale(), source.getCollisionScale())
				.dojutsuVisual(source.getDojutsuVisual())
				.storyBoss()
				.inactiveForSpawning()
				.bossBar(displayName);
		if (!source.getReservedMoves().isEmpty()) {
			builder.reservedMoves(source.getReservedMoves().toArray(new String[source.getReservedMoves().size()]));
		}
		if (source.isJutsuOnly() && keepJutsuOnly)
			builder.jutsuOnly();
		if (!source.getNatures().isEmpty())
			builder.nature(source.getNatures().toArray(new String[source.getNatures().size()]));
		if (!source.getKgs().isEmpty())
			builder.kg(source.getKgs().toArray(new String[source.getKgs().size()]));
		if (!source.getClans().isEmpty())
			builder.clan(source.getClans().toArray(new String[source.getClans().size()]));
		if (!source.getModes().isEmpty())
			builder.mode(source.getModes().toArray(new String[source.getModes().size()]));
		for (Map.Entry<String, Integer> stat : source.getProgressionStats().entrySet()) {
			builder.progressionStat(stat.getKey(), stat.getValue());
		}
		add(builder.build());
		// Recorded only after add succeeds, so a rejected clone never appears in the clone map.
		STORY_CLONE_SOURCES.put(cloneId, source.getId());
	}

	/**
	 * Keeps the text before the first spaced dash: "Haku — Frost-Eye Entomancer" becomes "Haku".
	 * Names without the separator, or starting with it at index 0, are only trimmed; a null name
	 * throws NullPointerException.
	 */
	static String storyCloneDisplayName(String sourceDisplayName) {
		int separator = sourceDisplayName.indexOf(" — ");
		return separator > 0 ? sourceDisplayName.substring(0, separator).trim() : sourceDisplayName.trim();
	}

	/**
	 * Each clone must stay inactive, weigh 0, be a boss, hold a loadout equal to its source's and
	 * the same number of phases; phases are compared only by count, not content.
	 */
	private static void validateStoryCloneTemplates() {
		for (Map.Entry<String, String> clone : STORY_CLONE_SOURCES.entrySet()) {
			ShinobiNpcTemplate cloned = require(clone.getKey(), "Story clone validation");
			ShinobiNpcTemplate source = require(clone.getValue(), "Story clone source validation");
			if (cloned.isActiveForSpawning() || cloned.getSpawnWeight() != 0.0 || !cloned.isBoss()
					|| !cloned.getLoadout().equals(source.getLoadout())
					|| cloned.getCombatPhases().size() != source.getCombatPhases().size()) {
				throw new IllegalStateException("Story clone " + clone.getKey()
						+ " must stay inactive, zero-weight and kit-identical to " + clone.getValue() + '.');
			}
		}
	}

	public static List<String> storyCourierIds() {
		return immutableIdList(STORY_COURIER_TEMPLATE_IDS);
	}

	public static boolean isStoryCourierTemplate(String templateId) {
		return contains(STORY_COURIER_TEMPLATE_IDS, templateId);
	}

	/**
	 * Six couriers built by position from STORY_COURIER_TEMPLATE_IDS. Each gets a village,
	 * natures, a loadout, stats and a profile whose speed equals the template speed.
	 */
	private static void addStoryCourierTemplates() {
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[0], "ANBU Courier",
				ShinobiRankTier.A, skin("anbu_courier.png"))
				.archetype("story_anbu_courier").village("leaf").nature("fire")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(84.0, 7.4, 0.340)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.340, 3.0, 10.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[1], "Baki",
				ShinobiRankTier.A, skin("baki.png"))
				.archetype("story_wind_duelist").village("sand").nature("wind")
				.loadout("melee", "wind_release_vacuum_wave")
				.stats(112.0, 8.4, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.DUELIST, 0.330, 2.0, 6.0, 2.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[2], "Akatsuchi",
				ShinobiRankTier.A, skin("akatsuchi.png"))
				.archetype("story_earth_bodyguard").village("stone").nature("earth")
				.loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(132.0, 7.0, 0.290)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BRAWLER, 0.290, 1.0, 5.0, 1.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[3], "Darui",
				ShinobiRankTier.A, skin("darui.png"))
				.archetype("story_storm_bodyguard").village("cloud").nature("lightning", "water")
				.loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force",
						"water_release_shark_bullet", "water_release_water_dragon")
				.stats(118.0, 9.0, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BALANCED, 0.330, 3.0, 12.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[4], "Ao",
				ShinobiRankTier.A, skin("ao.png"))
				.archetype("story_hunter_sensor").village("mist").nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(120.0, 8.2, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BALANCED, 0.330, 3.0, 9.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[5], "Rain Officer",
				ShinobiRankTier.C, skin("rain_officer.png"))
				.archetype("story_rain_officer").village("rain").nature("water", "wind")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon", "wind_release_vacuum_wave")
				.stats(72.0, 6.4, 0.320)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.KITER, 0.320, 6.0, 16.0, 4.5))
				.build());
	}

	/**
	 * Common start for couriers: storyBoss, inactive and a boss bar with the display name; callers
	 * add the rest before build.
	 */
	private static ShinobiNpcTemplate.Builder storyCourier(String id, String displayName,
			ShinobiRankTier tier, String skin) {
		return ShinobiNpcTemplate.builder(id, displayName, tier, skin)
				.storyBoss()
				.inactiveForSpawning()
				.bossBar(displayName);
	}

	/**
	 * Profile with only style, speed, preferred range and retreat distance; no melee, ranged or
	 * hop windows are set.
	 */
	private static NpcCombatProfile missionEnemyProfile(NpcCombatProfile.Style style, double speed,
			double optimumMinimum, double optimumMaximum, double retreatInside) {
		return NpcCombatProfile.builder(style, speed)
				.preferredRange(optimumMinimum, optimumMaximum)
				.retreatInside(retreatInside)
				.build();
	}

	/**
	 * Same three settings as missionEnemyProfile, kept under a courier name for the courier
	 * builders.
	 */
	private static NpcCombatProfile storyCourierProfile(NpcCombatProfile.Style style, double speed,
			double optimumMinimum, double optimumMaximum, double retreatInside) {
		return NpcCombatProfile.builder(style, speed)
				.preferredRange(optimumMinimum, optimumMaximum)
				.retreatInside(retreatInside)
				.build();
	}

	/**
	 * Couriers must be inactive, weigh 0, be bosses, give no reward unlock, name a village and
	 * have a loadout; requireValid then checks the template against progression rules.
	 */
	private static void validateStoryCourierTemplates() {
		for (String id : STORY_COURIER_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = require(id, "Story courier validation");
			if (template.isActiveForSpawning() || template.getSpawnWeight() != 0.0 || !template.isBoss()
					|| !template.getBossRewardUnlock().isEmpty() || template.getVillage().isEmpty()
					|| template.getLoadout().isEmpty()) {
				throw new IllegalStateException("Story courier " + id
						+ " must stay an inactive, zero-weight, rewardless story template with a village and a loadout.");
			}
			NpcProgressionLoadoutValidator.requireValid(template, "Story courier " + id);
		}
	}

	/**
	 * Registers the Stormsteel reserve and seven tiered defenders. All share the rain village,
	 * weight 0, storyBoss and three phases from enhancedPhase with activation ratios 1.0, 0.7 and
	 * 0.35. Each phase loadout extends the previous one and the template loadout equals the third
	 * phase's. Health and chakra rise with tier, from 58 and 25 at tier 1 to 520 and 100 at tier
	 * 7.
	 */
	private static void addStormsteelDefenderTemplates() {
		add(ShinobiNpcTemplate.builder(
				"stormsteel_rain_safe_fallback",
				"Stormsteel Rain Reserve",
				ShinobiRankTier.C,
				skin("rain_shinobi.png")
		).archetype("stormsteel_safe_fallback")
				.village("rain")
				.loadout("melee")
				.progressionStat("chakra", 25)
				.stats(58.0, 5.4, 0.31)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.BALANCED, 0.31, 3.0, 8.0, 2.5, 34, 48, 28, 42, 30, 44, 1.55, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee"),
						enhancedPhase(2, 0.7, 0.95, 0.97, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee"),
						enhancedPhase(3, 0.35, 0.9, 0.94, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee")
				)
				.storyBoss()
				.build());

		// Tier 1 defender; each phase's signature move also appears in that phase's cumulative
		// loadout.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[0],
				"Stormsteel Rain Sentry",
				ShinobiRankTier.C,
				skin("rain_shinobi.png")
		).archetype("stormsteel_nature_guard")
				.village("rain")
				.nature("water")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"water_release_water_dragon"
				)
				.progressionStat("chakra", 25)
				.stats(58.0, 5.4, 0.31)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.BALANCED, 0.31, 4.0, 12.0, 3.0, 42, 58, 30, 44, 34, 48, 1.55, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_shark_bullet"), "melee", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.95, 0.97, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon"),
						enhancedPhase(3, 0.35, 0.9, 0.94, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon")
				)
				.storyBoss()
				.build());

		// Tier 2 uses the alternating style with three natures; its phases unlock the lightning,
		// then water and wind, then static force moves in turn.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[1],
				"Stormsteel Tempest Guard",
				ShinobiRankTier.B,
				skin("rain_shinobi.png")
		).archetype("stormsteel_elemental_guard")
				.village("rain")
				.nature("water", "wind", "lightning")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"wind_release_vacuum_wave",
						"lightning_release_lightning_ball",
						"water_release_water_dragon",
						"wind_release_breakthrough",
						"lightning_release_static_force"
				)
				.progressionStat("chakra", 40)
				.stats(84.0, 6.8, 0.34)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ALTERNATING, 0.34, 6.0, 15.0, 4.5, 34, 48, 28, 42, 28, 42, 1.7, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("lightning_release_lightning_ball"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon", "wind_release_breakthrough"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball", "water_release_water_dragon", "wind_release_breakthrough"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("lightning_release_static_force"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball", "water_release_water_dragon", "wind_release_breakthrough", "lightning_release_static_force")
				)
				.storyBoss()
				.build());

		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[2],
				"Stormsteel Shadow Tactician",
				ShinobiRankTier.A,
				skin("rain_clan_leader.png")
		).archetype("stormsteel_clan_tactician")
				.village("rain")
				.nature("water")
				.clan("nara")
				.loadout(
						"melee",
						"nara_shadow_possession",
						"water_release_shark_bullet",
						"nara_shadow_strangle",
						"water_release_water_dragon"
				)
				.progressionStat("genjutsu", 60)
				.progressionStat("chakra", 45)
				.stats(118.0, 7.5, 0.32)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.CONTROLLER, 0.32, 7.0, 14.0, 5.0, 32, 44, 28, 40, 30, 44, 1.9, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_possession"), "melee", "nara_shadow_possession", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_strangle"), "melee", "nara_shadow_possession", "water_release_shark_bullet", "nara_shadow_strangle"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "nara_shadow_possession", "water_release_shark_bullet", "nara_shadow_strangle", "water_release_water_dragon")
				)
				.storyBoss()
				.build());

		// Tier 4 is the first defender with a kg; its boil moves appear only from phase two on.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[3],
				"Stormsteel Boil Warden",
				ShinobiRankTier.A,
				skin("hanzo.png")
		).archetype("stormsteel_kg_boilstorm")
				.village("rain")
				.nature("fire", "water")
				.kg("boil")
				.loadout(
						"melee",
						"fire_phoenix_flower",
						"water_release_shark_bullet",
						"fire_great_fireball",
						"water_release_water_dragon",
						"fire_destroyer_flame",
						"boil_skilled_mist",
						"boil_steam_explosion"
				)
				.progressionStat("chakra", 65)
				.stats(152.0, 8.4, 0.33)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ATTRITION, 0.33, 7.0, 15.0, 5.0, 38, 52, 28, 42, 30, 44, 2.0, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("fire_great_fireball"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball", "water_release_water_dragon", "fire_destroyer_flame", "boil_skilled_mist"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball", "water_release_water_dragon", "fire_destroyer_flame", "boil_skilled_mist", "boil_steam_explosion")
				)
				.storyBoss()
				.build());

		// Tier 5 is S rank; its ranged window (48 to 64) is wider than its melee window (28 to
		// 38).
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[4],
				"Stormsteel Ice Vanguard",
				ShinobiRankTier.S,
				skin("painpreta.png")
		).archetype("stormsteel_kg_ice_elite")
				.village("rain")
				.nature("water", "wind")
				.kg("ice")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"wind_release_vacuum_wave",
						"water_release_water_dragon",
						"wind_release_breakthrough",
						"ice_shattering_ice_spear",
						"ice_sword",
						"ice_demonic_ice_mirrors"
				)
				.progressionStat("chakra", 80)
				.stats(205.0, 9.2, 0.36)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.KITER, 0.36, 9.0, 15.0, 6.0, 28, 38, 48, 64, 22, 34, 2.15, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_shattering_ice_spear"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough", "ice_shattering_ice_spear"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_sword", "ice_demonic_ice_mirrors"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				)
				.storyBoss()
				.build());

		// Tier 6 adds a mode and genjutsu 75 next to chakra 90.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[5],
				"Stormsteel Sage Sentinel",
				ShinobiRankTier.S,
				skin("great_toad_sage.png")
		).archetype("stormsteel_sage_guard")
				.village("rain")
				.nature("water")
				.mode("sage_imperfect_toad")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon", "sage_art_frog_call")
				.progressionStat("chakra", 90)
				.progressionStat("genjutsu", 75)
				.stats(265.0, 10.0, 0.35)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.CONTROLLER, 0.35, 6.0, 12.0, 4.0, 30, 42, 44, 60, 24, 36, 2.25, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_shark_bullet"), "melee", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("sage_art_frog_call"), "melee", "water_release_shark_bullet", "water_release_water_dragon", "sage_art_frog_call")
				)
				.storyBoss()
				.build());

		// Tier 7 is the only defender built with the dust flag, larger scales and a boss bar;
		// health 520 is roughly double the tier 6 value of 265.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[6],
				"Stormsteel Particle Commander",
				ShinobiRankTier.S,
				skin("rain_clan_leader.png")
		).archetype("stormsteel_boss_dust_commander")
				.village("rain")
				.nature("fire", "wind", "earth")
				.kg("dust")
				.loadout(
						"melee",
						"fire_phoenix_flower",
						"wind_release_vacuum_wave",
						"earth_release_earth_spikes",
						"fire_great_fireball",
						"wind_release_breakthrough",
						"earth_release_rock_armor",
						"fire_destroyer_flame",
						"dust_primitive_world_cylinder",
						"dust_primitive_world_cube",
						"dust_primitive_world_drill"
				)
				.progressionStat("chakra", 100)
				.stats(520.0, 11.5, 0.34)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ARTILLERY, 0.34, 13.0, 20.0, 9.0, 20, 28, 66, 86, 22, 32, 2.4, true))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("earth_release_earth_spikes"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball", "wind_release_breakthrough", "earth_release_rock_armor", "fire_destroyer_flame", "dust_primitive_world_cylinder"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube", "dust_primitive_world_drill"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball", "wind_release_breakthrough", "earth_release_rock_armor", "fire_destroyer_flame", "dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill")
				)
				.scales(1.35F, 1.2F)
				.storyBoss()
				.bossBar("Stormsteel Particle Commander")
				.build());
	}

	/**
	 * Assembles a full profile: style and speed, preferred range, retreat distance, then melee,
	 * ranged and hop windows as minimum and maximum pairs, a signature move weight multiplier and
	 * the dust flag.
	 */
	private static NpcCombatProfile stormsteelProfile(
			NpcCombatProfile.Style style,
			double speed,
			double preferredMin,
			double preferredMax,
			double retreatInside,
			int meleeMin,
			int meleeMax,
			int rangedMin,
			int rangedMax,
			int hopMin,
			int hopMax,
			double signatureWeight,
			boolean dustSpecialist
	) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed)
				.preferredRange(preferredMin, preferredMax)
				.retreatInside(retreatInside)
				.meleeWindow(meleeMin, meleeMax)
				.rangedWindow(rangedMin, rangedMax)
				.hopCooldown(hopMin, hopMax)
				.signatureMoveWeightMultiplier(signatureWeight);
		if (dustSpecialist)
			builder.dustSpecialist();
		return builder.build();
	}

	/**
	 * Linear exact-match scan; a null candidate returns false and null array entries never match.
	 */
	private static boolean contains(String[] values, String candidate) {
		if (candidate == null)
			return false;
		for (String value : values) {
			if (candidate.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Copies before wrapping, so the returned list and the array stay independent.
	 */
	private static List<String> immutableIdList(String[] values) {
		return java.util.Collections.unmodifiableList(java.util.Arrays.asList(java.util.Arrays.copyOf(values, values.length)));
	}

	/**
	 * Appends the array's ids in order, duplicates included.
	 */
	private static void appendIds(List<String> destination, String[] source) {
		destination.addAll(java.util.Arrays.asList(source));
	}

	/**
	 * Keeper first, then the five pool families, all through addEnhancedClanWaveTemplate with one
	 * phase each. The keeper is A rank with forge tier 0, fire nature and a two-move loadout.
	 */
	private static void addEnhancedClanWaveTemplates() {
		addEnhancedClanWaveTemplate(
				"enhanced_clan_wave_keeper",
				"Clan Trial Keeper",
				ShinobiRankTier.A,
				"grassshinobisarmored.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BALANCED, 0.34, 6.0, 13.0, 4.5, 34, 46, 34, 48, 22, 32, 1.6, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"fire"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("fire_phoenix_flower"),
				"melee",
				"fire_phoenix_flower"
		);
		addEnhancedClanWaveNatureTemplates();
		addEnhancedClanWaveKgTemplates();
		addEnhancedClanWaveClanTemplates();
		addEnhancedClanWaveEliteTemplates();
		addEnhancedClanWaveBodyguardTemplates();
	}

	/**
	 * Five A-rank nature keepers with forge tier 0 and one nature each; their pool positions must
	 * match these builders.
	 */
	private static void addEnhancedClanWaveNatureTemplates() {
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[0],
				"Fire Release Keeper",
				ShinobiRankTier.A,
				"leaf1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.35, 9.0, 18.0, 6.0, 24, 34, 42, 58, 20, 29, 1.8, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"fire"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("fire_great_fireball", "fire_destroyer_flame"),
				"melee",
				"fire_phoenix_flower",
				"fire_great_fireball",
				"fire_destroyer_flame"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[1],
				"Water Release Keeper",
				ShinobiRankTier.A,
				"mist1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.36, 8.0, 17.0, 6.0, 24, 34, 44, 60, 18, 27, 1.8, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"water"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("water_release_water_dragon"),
				"melee",
				"water_release_shark_bullet",
				"water_release_water_dragon"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[2],
				"Earth Release Keeper",
				ShinobiRankTier.A,
				"stone1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.33, 5.0, 12.0, 4.0, 46, 60, 30, 44, 24, 34, 1.7, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"earth"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("earth_release_earth_spikes"),
				"melee",
				"earth_release_earth_spikes",
				"earth_release_rock_armor"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[3],
				"Lightning Release Keeper",
				ShinobiRankTier.A,
				"cloud1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.38, 6.0, 14.0, 4.5, 30, 42, 36, 50, 16, 24, 1.9, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"lightning"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("lightning_release_static_force"),
				"melee",
				"lightning_release_lightning_ball",
				"lightning_release_static_force"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[4],
				"Wind Release Keeper",
				ShinobiRankTier.A,
				"sand_shinobi.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.37, 8.0, 18.0, 6.0, 26, 36, 42, 58, 17, 26, 1.9, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"wind"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("wind_release_breakthrough"),
				"melee",
				"wind_release_vacuum_wave",
				"wind_release_breakthrough"
		);
	}

	/**
	 * S-rank kg specialists with forge tier 1, two natures and one kg each; each loadout covers
	 * both natures' moves plus the kg's own.
	 */
	private static void addEnhancedClanWaveKgTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[0], "Ice Release Specialist", ShinobiRankTier.S,
				"haku.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.38, 9.0, 18.0, 6.5, 24, 34, 46, 62, 16, 25, 2.0,
						false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "water", "wind" }, new String[] { "ice" }, NO_MOVES,
				NO_MOVES,
				moves("ice_shattering_ice_spear", "ice_demonic_ice_mirrors"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[1], "Lava Release Specialist", ShinobiRankTier.S,
				"roshi_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.35, 5.0, 13.0, 4.0, 44, 58, 34, 48, 21, 31,
						2.0, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "earth" }, new String[] { "lava" }, NO_MOVES,
				NO_MOVES,
				moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "earth_release_earth_spikes", "earth_release_rock_armor",
				"lava_release_scorching_stream_rock", "lava_release_quicklime_congealing");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[2], "Scorch Release Specialist",
				ShinobiRankTier.S, "pakura_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 8.0, 17.0, 5.5, 28, 40, 42, 58, 18, 27,
						2.1, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "wind" }, new String[] { "scorch" }, NO_MOVES,
				NO_MOVES,
				moves("scorch_extremely_steaming_murder"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"scorch_extremely_steaming_murder", "scorch_great_steaming_blast");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[3], "Boil Release Specialist", ShinobiRankTier.S,
				"mizukage.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ATTRITION, 0.35, 8.0, 16.0, 5.5, 30, 42, 42, 58, 20, 30,
						2.0, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "water" }, new String[] { "boil" }, NO_MOVES,
				NO_MOVES,
				moves("boil_skilled_mist"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "water_release_shark_bullet", "water_release_water_dragon", "boil_skilled_mist",
				"boil_steam_explosion");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[4], "Magnet Release Specialist",
				ShinobiRankTier.S, "dodai.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 8.0, 17.0, 5.5, 28, 40, 42, 58, 18, 27,
						2.1, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind", "earth" }, new String[] { "magnet" }, NO_MOVES,
				NO_MOVES,
				moves("magnet_black_iron"), "melee", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "magnet_black_iron",
				"magnet_iron_sand_gathering_assault");
	}

	/**
	 * Clan specialists with forge tier 0 and only a clan set; the hyuga entry is the only one with
	 * a dojutsu visual.
	 */
	private static void addEnhancedClanWaveClanTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[0], "Nara Shadow Specialist",
				ShinobiRankTier.S, "shikaku.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 7.0, 15.0, 5.5, 26, 38, 42, 58, 17, 26,
						2.1, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "nara" }, NO_MOVES,
				moves("nara_shadow_strangle"), "melee", "nara_shadow_possession", "nara_shadow_strangle");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[1], "Aburame Swarm Specialist",
				ShinobiRankTier.S, "shino.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ATTRITION, 0.35, 9.0, 17.0, 6.5, 24, 34, 44, 60, 19, 28,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "aburame" }, NO_MOVES,
				moves("shino_aburame_kikaichu_sphere"), "melee", "shino_aburame_chakra_drain_insect",
				"shino_aburame_kikaichu_sphere");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[2], "Kaguya Bone Specialist",
				ShinobiRankTier.S, "kimimaro_stage2.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.35, 4.0, 12.0, 3.5, 48, 64, 34, 48, 22, 32,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "kaguya" }, NO_MOVES,
				moves("kaguya_finger_bullets"), "melee", "kaguya_finger_bullets");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[3], "Hyuga Air-Palm Specialist",
				ShinobiRankTier.S, "neji.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.DUELIST, 0.39, 5.0, 13.0, 4.0, 42, 56, 34, 48, 15, 23,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, NO_MOVES, new String[] { "hyuga" }, NO_MOVES,
				moves("hyuga_air_palm"), "melee", "hyuga_air_palm");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[4], "Tsuchigumo Seal Specialist",
				ShinobiRankTier.S, "rain_clan_leader.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 7.0, 16.0, 5.0, 28, 40, 42, 58, 18, 27,
						2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "tsuchigumo" }, NO_MOVES,
				moves("tsuchigumo_creation_of_heaven_and_earth"), "melee", "tsuchigumo_fury",
				"tsuchigumo_creation_of_heaven_and_earth");
	}

	/**
	 * Elite templates combine clans or a kg; the dust elite alone uses forge tier 2 and the dust
	 * flag, and the iburi elite alone sets a mode.
	 */
	private static void addEnhancedClanWaveEliteTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[0], "Uchiha Storm Elite", ShinobiRankTier.S,
				"sasukeshippuden.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ALTERNATING, 0.40, 7.0, 17.0, 5.5, 36, 48, 40, 56, 14,
						22, 2.2, false),
				0, ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, new String[] { "fire", "lightning" }, NO_MOVES,
				new String[] { "uchiha", "uchiha_sasuke" }, NO_MOVES,
				moves("sasuke_uchiha_kirin", "sasuke_uchiha_flame_control"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori",
				"sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin",
				"sasuke_uchiha_flame_control");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[1], "Yamato Wood Elite", ShinobiRankTier.S,
				"yamato.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.38, 6.0, 15.0, 4.5, 34, 46, 40, 56, 16, 24,
						2.1, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "water", "earth" }, NO_MOVES,
				new String[] { "senju", "senju_wood" }, NO_MOVES,
				moves("wood_arm_extension", "water_release_water_dragon"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "earth_release_earth_spikes", "earth_release_rock_armor",
				"wood_arm_extension");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[2], "Uzumaki Spiral Elite", ShinobiRankTier.S,
				"narutoshippuden.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.40, 4.0, 13.0, 3.5, 44, 58, 34, 48, 14, 22,
						2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind" }, NO_MOVES,
				new String[] { "uzumaki", "uzumaki_rasengan" }, NO_MOVES,
				moves("naruto_uzumaki_rasengan", "wind_release_breakthrough"), "melee", "wind_release_vacuum_wave",
				"wind_release_breakthrough", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[3], "Dust Release Elite", ShinobiRankTier.S,
				"mu_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.37, 11.0, 21.0, 8.0, 20, 30, 48, 66, 16,
						24, 2.3, true),
				2, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "wind", "earth" }, new String[] { "dust" },
				NO_MOVES, NO_MOVES,
				moves("dust_primitive_world_cylinder", "dust_primitive_world_drill"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "dust_primitive_world_cylinder",
				"dust_primitive_world_cube", "dust_primitive_world_drill");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[4], "Iburi Smoke Elite", ShinobiRankTier.S,
				"grassshinobi.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.41, 6.0, 15.0, 4.5, 30, 42, 38, 54, 13,
						21, 2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind" }, NO_MOVES, new String[] { "iburi" },
				new String[] { "iburi_smoke_form" }, moves("iburi_smoke_fist", "wind_release_breakthrough"), "melee",
				"wind_release_vacuum_wave", "wind_release_breakthrough", "iburi_smoke_fist");
	}

	/**
	 * Three shared profiles serve six bodyguards: controller for entries 0, 2 and 3, brawler for
	 * 1, artillery for 4 and 5. All use forge tier 3 and pair a kg with a clan.
	 */
	private static void addEnhancedClanWaveBodyguardTemplates() {
		NpcCombatProfile controllerProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.40, 8.0,
				18.0, 6.0, 28, 40, 42, 58, 14, 22, 2.3, false);
		NpcCombatProfile brawlerProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.41, 5.0, 14.0, 4.0,
				42, 56, 34, 48, 13, 21, 2.3, false);
		NpcCombatProfile artilleryProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.39, 10.0, 21.0,
				7.5, 20, 30, 48, 66, 15, 23, 2.4, false);

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[0], "Ice-Hyuga Clan Guard",
				ShinobiRankTier.S, "hizashi_edo.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.BYAKUGAN,
				new String[] { "water", "wind" }, new String[] { "ice" }, new String[] { "hyuga" }, NO_MOVES,
				moves("ice_demonic_ice_mirrors", "hyuga_air_palm"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors", "hyuga_air_palm");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[1], "Lava-Uzumaki Clan Guard",
				ShinobiRankTier.S, "kushina.png", brawlerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "earth" }, new String[] { "lava" }, new String[] { "uzumaki", "uzumaki_rasengan" },
				NO_MOVES, moves("lava_release_scorching_stream_rock", "naruto_uzumaki_rasengan"), "melee",
				"fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "earth_release_earth_spikes",
				"earth_release_rock_armor", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing",
				"naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[2], "Scorch-Nara Clan Guard",
				ShinobiRankTier.S, "pakura_edo.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "wind" }, new String[] { "scorch" }, new String[] { "nara" }, NO_MOVES,
				moves("scorch_great_steaming_blast", "nara_shadow_strangle"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"scorch_extremely_steaming_murder", "scorch_great_steaming_blast", "nara_shadow_possession",
				"nara_shadow_strangle");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[3], "Boil-Aburame Clan Guard",
				ShinobiRankTier.S, "shino.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "water" }, new String[] { "boil" }, new String[] { "aburame" }, NO_MOVES,
				moves("boil_skilled_mist", "shino_aburame_kikaichu_sphere"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "water_release_shark_bullet",
				"water_release_water_dragon", "boil_skilled_mist", "boil_steam_explosion",
				"shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[4], "Magnet-Uchiha Clan Guard",
				ShinobiRankTier.S, "fugaku_uchiha.png", artilleryProfile, 3, ShinobiNpcDojutsuVisual.BASE_SHARINGAN,
				new String[] { "wind", "earth" }, new String[] { "magnet" }, new String[] { "uchiha", "uchiha_sasuke" },
				NO_MOVES, moves("magnet_black_iron", "uchiha_sasuke_genjutsu"), "melee", "wind_release_vacuum_wave",
				"wind_release_breakthrough", "earth_release_earth_spikes", "earth_release_rock_armor",
				"magnet_black_iron", "magnet_iron_sand_gathering_assault", "uchiha_sasuke_genjutsu");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[5], "Dust-Kaguya Clan Guard",
				ShinobiRankTier.S, "kimimaro_stage3.png", artilleryProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "wind", "earth" }, new String[] { "dust" }, new String[] { "kaguya" }, NO_MOVES,
				moves("dust_primitive_world_drill", "kaguya_finger_bullets"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "dust_primitive_world_cylinder",
				"dust_primitive_world_cube", "dust_primitive_world_drill", "kaguya_finger_bullets");
	}

	/**
	 * Builds one single-phase wave actor. The phase, named Encounter Phase, starts at ratio 1.0
	 * with neutral timing 1.0, the full loadout, the template skin and the given forge tier.
	 * Health and attack come from the tier, speed from the profile; weight 0, inactive spawning
	 * and six progression stats at 100 follow. Empty arrays pass straight through to nature, kg,
	 * clan and mode.
	 */
	private static void addEnhancedClanWaveTemplate(String templateId, String displayName, ShinobiRankTier tier,
			String skinName, NpcCombatProfile profile, int kekkeiForgeTier, ShinobiNpcDojutsuVisual visual,
			String[] natures, String[] kgs, String[] clans, String[] modes, String[] signatureMoves,
			String... loadout) {
		NpcCombatPhase phase = NpcCombatPhase.builder(1, "Encounter Phase", 1.0).loadout(loadout)
				.signatureMoves(signatureMoves).timing(1.0, 1.0).visual(skin(skinName), visual)
				.kekkeiForgeTier(kekkeiForgeTier).build();
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate
				.builder(templateId, displayName, tier, skin(skinName)).archetype("enhanced_clan_wave_actor")
				.nature(natures).kg(kgs).clan(clans).mode(modes).loadout(loadout)
				.stats(enhancedClanWaveHealth(tier), enhancedClanWaveAttack(tier), profile.getMovementSpeed())
				.weight(0.0).dojutsuVisual(visual).combatProfile(profile).combatPhases(phase).inactiveForSpawning();
		// Maximum stats are set before build, so validateEnhancedClanEncounterTemplates later
		// checks the loadout against them.
		addMaximumProgressionStats(builder);
		add(builder.build());
	}

	/**
	 * Same parameter layout as stormsteelProfile; also used for the bosses registered through
	 * addProgressionEnhancedClanBoss.
	 */
	private static NpcCombatProfile enhancedClanWaveProfile(NpcCombatProfile.Style style, double speed,
			double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum,
			int rangedMinimum, int rangedMaximum, int hopMinimum, int hopMaximum, double signatureWeight,
			boolean dustSpecialist) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed)
				.preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside)
				.meleeWindow(meleeMinimum, meleeMaximum)
				.rangedWindow(rangedMinimum, rangedMaximum).hopCooldown(hopMinimum, hopMaximum)
				.signatureMoveWeightMultiplier(signatureWeight);
		if (dustSpecialist) {
			builder.dustSpecialist();
		}
		return builder.build();
	}

	/**
	 * S gives 150, A 92, anything else 68; the calls above use only S and A.
	 */
	private static double enhancedClanWaveHealth(ShinobiRankTier tier) {
		if (tier == ShinobiRankTier.S) {
			return 150.0;
		}
		if (tier == ShinobiRankTier.A) {
			return 92.0;
		}
		return 68.0;
	}

	/**
	 * S gives 9.0, A 7.0, anything else 5.5.
	 */
	private static double enhancedClanWaveAttack(ShinobiRankTier tier) {
		if (tier == ShinobiRankTier.S) {
			return 9.0;
		}
		if (tier == ShinobiRankTier.A) {
			return 7.0;
		}
		return 5.5;
	}

	/**
	 * Sets strength, agility, fortitude, chakra, genjutsu and medical to 100 on the builder; used
	 * for wave actors and progression bosses.
	 */
	private static void addMaximumProgressionStats(ShinobiNpcTemplate.Builder builder) {
		builder.progressionStat("strength", 100).progressionStat("agility", 100)
				.progressionStat("fortitude", 100).progressionStat("chakra", 100)
				.progressionStat("genjutsu", 100).progressionStat("medical", 100);
	}

    // Registers the enhanced clan bosses, one call per boss, each with three escalating phases.
    private static void addEnhancedClanBossTemplates() {
        // Each boss follows the same phase pattern: ratios 1.0, 0.70 and 0.35, recovery 1.0, 0.92,
        // 0.85 and cooldown 1.0, 0.96, 0.92. Phase three's loadout becomes the template loadout,
        // and phase one's skin and dojutsu become the template's. combatProfile's last four ints
        // are the melee window then the hop cooldown.
        addEnhancedClanBoss("haku", "Haku — Frost-Eye Entomancer",
                combatProfile(NpcCombatProfile.Style.KITER, 0.35D, 9.0D, 13.0D, 6.0D, 36, 46, 32, 44),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "haku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "ice_shattering_ice_spear"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "haku.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "ice_sword", "ice_shattering_ice_spear", "hyuga_air_palm", "shino_aburame_kikaichu_sphere"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "haku.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("ice_demonic_ice_mirrors", "shino_aburame_chakra_drain_insect"), "melee", "ice_sword", "ice_shattering_ice_spear", "hyuga_air_palm", "shino_aburame_kikaichu_sphere", "ice_demonic_ice_mirrors", "shino_aburame_chakra_drain_insect"));
        addEnhancedClanBoss("itachi", "Itachi — Inferno Crow",
                combatProfile(NpcCombatProfile.Style.ARTILLERY, 0.33D, 12.0D, 18.0D, 8.0D, 22, 30, 26, 36),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "itachi_raid_phase1.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_phoenix_flower", "fire_great_fireball"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "itachi_raid_phase2.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_phoenix_flower", "fire_great_fireball", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "itachi_raid_phase2.png", ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, moves("fire_destroyer_flame", "itachi_shackling_stakes", "itachi_amatersu_fireball"), "melee", "fire_phoenix_flower", "fire_great_fireball", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu", "fire_destroyer_flame", "itachi_shackling_stakes", "itachi_amatersu_fireball"));
        addEnhancedClanBoss("kimimaro", "Kimimaro — Bone-Magma Juggernaut",
                combatProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.31D, 2.0D, 5.0D, 2.2D, 76, 92, 48, 64),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "kimimaro_stage1.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "kaguya_finger_bullets"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "kimimaro_stage2.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "kaguya_finger_bullets", "lava_release_quicklime_congealing"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "kimimaro_stage3.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "kaguya_finger_bullets", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock"));
        addEnhancedClanBoss("pakura", "Pakura — Scorch-Shadow Executioner",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.34D, 8.0D, 13.0D, 5.5D, 28, 38, 30, 42),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "wind_release_vacuum_wave", "nara_shadow_possession"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle", "scorch_extremely_steaming_murder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("wind_release_breakthrough", "fire_destroyer_flame"), "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_destroyer_flame"));
        addEnhancedClanBoss("han", "Han — Boiling Smoke Assassin",
                combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.36D, 4.0D, 9.0D, 3.5D, 48, 62, 26, 38),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "iburi_smoke_fist"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "iburi_smoke_fist", "boil_skilled_mist"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"), "melee", "water_release_shark_bullet", "iburi_smoke_fist", "boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon"));
        // dustProfile matches combatProfile but also sets the dust flag.
        addEnhancedClanBoss("mu", "Mū — Particle-Fist Sentinel",
                dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.31D, 13.0D, 20.0D, 9.0D, 20, 28, 22, 32),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "earth_release_rock_armor", "dust_primitive_world_cube"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mu_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "earth_release_rock_armor", "dust_primitive_world_cube", "hyuga_air_palm", "dust_primitive_world_cylinder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mu_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("dust_primitive_world_drill"), "melee", "earth_release_rock_armor", "dust_primitive_world_cube", "hyuga_air_palm", "dust_primitive_world_cylinder", "dust_primitive_world_drill"));
        addEnhancedClanBoss("shikaku", "Shikaku — Frozen Shadow Jailer",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.32D, 7.0D, 12.0D, 5.5D, 28, 38, 28, 40),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "nara_shadow_possession", "water_release_water_dragon"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle", "ice_shattering_ice_spear"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors", "ice_sword"), "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle", "ice_shattering_ice_spear", "ice_demonic_ice_mirrors", "ice_sword"));
        addEnhancedClanBoss("shino", "Shino — Corrosive Swarm Keeper",
                combatProfile(NpcCombatProfile.Style.ATTRITION, 0.33D, 10.0D, 15.0D, 7.0D, 22, 30, 24, 34),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shino.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shino.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect", "boil_skilled_mist"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shino.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"), "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect", "boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon"));
        addEnhancedClanBoss("kushina", "Kushina — Scorch-Chain Brawler",
                combatProfile(NpcCombatProfile.Style.BRAWLER, 0.36D, 3.0D, 8.0D, 3.0D, 62, 78, 38, 52),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_vacuum_wave"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, moves("naruto_uzumaki_rasengan", "wind_release_breakthrough"), "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_vacuum_wave", "naruto_uzumaki_rasengan", "wind_release_breakthrough"));
        // Built inline because it needs a ranged window and the dust flag together, which neither
        // combatProfile nor dustProfile provides.
        NpcCombatProfile sasukeProfile = NpcCombatProfile.builder(NpcCombatProfile.Style.ALTERNATING, 0.37D)
                .preferredRange(12.0D, 18.0D).retreatInside(6.0D).meleeWindow(40, 50).rangedWindow(80, 100).hopCooldown(24, 34).dustSpecialist()
                .build();
        addEnhancedClanBoss("sasuke", "Sasuke — Particle Stormblade", sasukeProfile,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, moves("sasuke_uchiha_kirin", "dust_primitive_world_drill"), "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube", "sasuke_uchiha_kirin", "dust_primitive_world_drill"));
        addEnhancedClanBoss("zabuza", "Zabuza — Frozen Bone Lancer",
                combatProfile(NpcCombatProfile.Style.BRAWLER, 0.34D, 4.0D, 9.0D, 4.0D, 54, 68, 34, 48),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "kaguya_finger_bullets"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "kaguya_finger_bullets", "ice_shattering_ice_spear"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors"), "melee", "ice_sword", "kaguya_finger_bullets", "ice_shattering_ice_spear", "ice_demonic_ice_mirrors"));
        addEnhancedClanBoss("roshi", "Rōshi — Magma Shadow Strategist",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.31D, 9.0D, 15.0D, 6.0D, 30, 40, 30, 42),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "fire_great_fireball", "lava_release_quicklime_congealing"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "fire_great_fireball", "lava_release_quicklime_congealing", "nara_shadow_possession", "lava_release_scorching_stream_rock"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_strangle", "fire_destroyer_flame"), "melee", "fire_great_fireball", "lava_release_quicklime_congealing", "nara_shadow_possession", "lava_release_scorching_stream_rock", "nara_shadow_strangle", "fire_destroyer_flame"));
        addEnhancedClanBoss("neji", "Neji — Boil Gentle-Fist Duelist",
                combatProfile(NpcCombatProfile.Style.DUELIST, 0.37D, 2.5D, 7.0D, 2.8D, 68, 84, 42, 56),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "hyuga_air_palm"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "hyuga_air_palm", "boil_steam_explosion", "water_release_shark_bullet"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("boil_skilled_mist", "water_release_water_dragon"), "melee", "hyuga_air_palm", "boil_steam_explosion", "water_release_shark_bullet", "boil_skilled_mist", "water_release_water_dragon"));
        addEnhancedClanBoss("obito", "Obito — Scorch Smoke Phantom",
                combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.38D, 5.0D, 10.0D, 4.0D, 38, 50, 20, 30),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "tobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "iburi_smoke_fist", "wind_release_vacuum_wave"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "tobi.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "iburi_smoke_fist", "wind_release_vacuum_wave", "scorch_extremely_steaming_murder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "tobi.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("fire_great_fireball", "wind_release_breakthrough"), "melee", "iburi_smoke_fist", "wind_release_vacuum_wave", "scorch_extremely_steaming_murder", "fire_great_fireball", "wind_release_breakthrough"));
        addEnhancedClanBoss("shisui", "Shisui — Particle Crow Annihilator",
                dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.36D, 13.0D, 20.0D, 10.0D, 18, 26, 18, 28),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes", "dust_primitive_world_cube"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("itachi_amatersu_fireball", "dust_primitive_world_cylinder"), "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes", "dust_primitive_world_cube", "itachi_amatersu_fireball", "dust_primitive_world_cylinder"));
        // These four bosses go through addProgressionEnhancedClanBoss, which also sets natures,
        // kgs, clans, modes and maximum stats and runs requireValid before add; all their phases
        // name signature moves.
        addProgressionEnhancedClanBoss("toneri", "Toneri — Tenseigan Rebirth Sovereign",
                enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.38D, 10.0D, 20.0D, 7.0D, 22, 32, 48, 66, 16, 24, 2.4D, false), NO_MOVES, NO_MOVES, new String[]{"hyuga", "tenseigan"}, new String[]{"tenseigan_chakra_mode"},
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("hyuga_air_palm"), "melee", "hyuga_air_palm"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("tenseigan_rebirth_barrage"), "melee", "hyuga_air_palm", "tenseigan_rebirth_barrage"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("tenseigan_silver_wheel_rebirth", "tenseigan_golden_wheel_rebirth"), "melee", "hyuga_air_palm", "tenseigan_rebirth_barrage", "tenseigan_silver_wheel_rebirth", "tenseigan_golden_wheel_rebirth"));
        NpcCombatProfile madaraProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.ALTERNATING, 0.39D, 7.0D, 18.0D, 5.5D, 36, 48, 42, 58, 15, 23, 2.4D, false);
        // RGB value passed unchanged to both Susanoo phases.
        int madaraSusanooColor = 6964968;
        // Phases two and three add a MADARA-type Susanoo at stages 2 and 4 through
        // enhancedSusanooPhase; phase one is a plain phase.
        addProgressionEnhancedClanBoss("madara", "Madara — Eternal Susanoo Warlord", madaraProfile, new String[]{"fire", "lightning"}, NO_MOVES, new String[]{"uchiha", "uchiha_sasuke", "uchiha_susanoo", "uchiha_susanoo_weapon"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "edo_madara.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("fire_destroyer_flame", "uchiha_sasuke_genjutsu"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu"),
                enhancedSusanooPhase(2, 0.70D, 0.92D, 0.96D, "edo_madara.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, SusanooType.MADARA, 2, madaraSusanooColor, moves("sasuke_uchiha_chidori_current"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current"),
                enhancedSusanooPhase(3, 0.35D, 0.85D, 0.92D, "edo_madara.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, SusanooType.MADARA, 4, madaraSusanooColor, moves("sasuke_uchiha_kirin", "sasuke_uchiha_flame_control", "susanoo_weapon_stage_4"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin", "sasuke_uchiha_flame_control", "susanoo_weapon_stage_4"));
        addProgressionEnhancedClanBoss("yamato", "Yamato — Wood Release Warden", enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36D, 6.0D, 15.0D, 4.5D, 34, 46, 40, 56, 17, 26, 2.2D, false), new String[]{"water", "earth"}, NO_MOVES, new String[]{"senju", "senju_wood"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("wood_arm_extension"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension", "water_release_water_dragon"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("wood_arm_extension", "earth_release_rock_armor"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension", "water_release_water_dragon", "earth_release_rock_armor"));
        addProgressionEnhancedClanBoss("tsuchigumo", "Tsuchigumo — Heaven-and-Earth Seal Master", enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.37D, 7.0D, 17.0D, 5.5D, 28, 40, 44, 60, 16, 25, 2.4D, false), new String[]{"wind", "fire"}, NO_MOVES, new String[]{"tsuchigumo"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_fury"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_creation_of_heaven_and_earth", "wind_release_breakthrough"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury", "wind_release_breakthrough", "tsuchigumo_creation_of_heaven_and_earth"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_creation_of_heaven_and_earth", "fire_destroyer_flame"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury", "wind_release_breakthrough", "tsuchigumo_creation_of_heaven_and_earth", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame"));
    }

	/**
	 * Six KG world bosses. The two dust bosses get aerial profiles and the dust flag; the others
	 * pass null for aerial.
	 */
	private static void addKgWorldBossTemplates() {
		// Aerial settings: duration 60 to 90 and cooldown 180 to 240, with phase cooldown scales
		// 0.85 and 0.70.
		NpcAerialCombatProfile onokiAerial = NpcAerialCombatProfile.builder(5.0).duration(60, 90).cooldown(180, 240).phaseCooldownScales(0.85D, 0.70D).build();
		NpcCombatProfile onokiProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY, 0.310D, 13.0D, 20.0D, 9.0D, 20, 28, 70, 90, 24, 34, 2.0D, true, onokiAerial);
		addKgWorldBoss("kg_world_boss_onoki", "Ōnoki — Third Tsuchikage", onokiProfile, new String[] {"earth", "wind", "fire"}, "dust", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_cylinder"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_drill"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_cylinder", "fire_destroyer_flame", "dust_primitive_world_drill"));
		NpcAerialCombatProfile muAerial = NpcAerialCombatProfile.builder(5.0).duration(80, 110).cooldown(140, 200).phaseCooldownScales(0.85D, 0.70D).build();
		NpcCombatProfile muProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY, 0.340D, 14.0D, 22.0D, 10.0D, 14, 22, 76, 100, 18, 28, 2.2D, true, muAerial);
		addKgWorldBoss("kg_world_boss_mu", "Mū — Second Tsuchikage", muProfile, new String[] {"earth", "wind", "fire"}, "dust", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_drill"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_drill"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_drill", "fire_destroyer_flame", "dust_primitive_world_cylinder"));
		NpcCombatProfile roshiProfile = kgCombatProfile(NpcCombatProfile.Style.BRAWLER, 0.330D, 5.0D, 11.0D, 4.0D, 52, 68, 34, 48, 32, 44, 1.9D, false, null);
		addKgWorldBoss("kg_world_boss_roshi", "Rōshi — Lava Release Jinchūriki", roshiProfile, new String[] {"fire", "earth"}, "lava", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_quicklime_congealing"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing", "fire_great_fireball", "earth_release_rock_armor", "lava_release_scorching_stream_rock"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing", "fire_great_fireball", "earth_release_rock_armor", "lava_release_scorching_stream_rock", "fire_destroyer_flame"));
		NpcCombatProfile hakuProfile = kgCombatProfile(NpcCombatProfile.Style.KITER, 0.360D, 9.0D, 15.0D, 6.0D, 26, 36, 50, 66, 20, 30, 2.0D, false, null);
		addKgWorldBoss("kg_world_boss_haku", "Haku — Ice Mirror Prodigy", hakuProfile, new String[] {"water", "wind"}, "ice", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_sword"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_shattering_ice_spear"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave", "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave", "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough", "ice_demonic_ice_mirrors"));
		NpcCombatProfile pakuraProfile = kgCombatProfile(NpcCombatProfile.Style.CONTROLLER, 0.340D, 10.0D, 17.0D, 7.0D, 20, 28, 58, 78, 24, 34, 2.2D, false, null);
		addKgWorldBoss("kg_world_boss_pakura", "Pakura — Scorch Release Hero", pakuraProfile, new String[] {"wind", "fire"}, "scorch", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_great_fireball"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_great_steaming_blast"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_great_fireball", "fire_destroyer_flame", "scorch_great_steaming_blast"));
		NpcCombatProfile meiProfile = kgCombatProfile(NpcCombatProfile.Style.ATTRITION, 0.330D, 8.0D, 14.0D, 6.0D, 30, 42, 50, 68, 28, 40, 2.0D, false, null);
		addKgWorldBoss("kg_world_boss_mei", "Mei Terumī — Fifth Mizukage", meiProfile, new String[] {"water", "fire"}, "boil", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist", "water_release_water_dragon", "fire_great_fireball"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist", "water_release_water_dragon", "fire_great_fireball", "fire_destroyer_flame"));
	}

	/**
	 * Rejects ids outside the roster, then builds an S-rank template with health 700 and attack
	 * 10, speed from the profile, loadout from phase three and skin from phase one. Dojutsu is
	 * fixed to NONE and a single kg is set.
	 */
	private static void addKgWorldBoss(String templateId, String displayName, NpcCombatProfile profile, String[] natures, String kg, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		if (!Arrays.asList(KG_WORLD_BOSS_TEMPLATE_IDS).contains(templateId))
			throw new IllegalStateException("KG world boss template " + templateId + " is absent from its stable roster.");
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		add(ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("kg_world_boss").nature(natures).kg(kg).loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(ShinobiNpcDojutsuVisual.NONE).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning().build());
	}

	/**
	 * Same as enhancedClanWaveProfile plus an optional aerial profile; null leaves aerial unset.
	 */
	private static NpcCombatProfile kgCombatProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int rangedMinimum, int rangedMaximum, int hopMinimum, int hopMaximum, double signatureWeight, boolean dustSpecialist, NpcAerialCombatProfile aerial) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).rangedWindow(rangedMinimum, rangedMaximum).hopCooldown(hopMinimum, hopMaximum).signatureMoveWeightMultiplier(signatureWeight);
		if (dustSpecialist)
			builder.dustSpecialist();
		if (aerial != null)
			builder.aerialProfile(aerial);
		return builder.build();
	}

	/**
	 * Forms the id as enhanced_clan_boss_ plus the suffix, so haku gives enhanced_clan_boss_haku,
	 * which must appear in the roster or IllegalStateException stops initialization.
	 */
	private static void addEnhancedClanBoss(String idSuffix, String displayName, NpcCombatProfile profile, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		String templateId = "enhanced_clan_boss_" + idSuffix;
		if (!Arrays.asList(ENHANCED_CLAN_BOSS_TEMPLATE_IDS).contains(templateId))
			throw new IllegalStateException("Enhanced clan boss template " + templateId + " is absent from its stable roster.");
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		add(ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("enhanced_clan_world_boss").loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(phaseOne.getDojutsuVisual()).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning().build());
	}

	/**
	 * Like addEnhancedClanBoss, but the template also carries natures, kgs, clans, modes and
	 * maximum stats, and it must pass requireValid before add, so a failure names this boss's id.
	 */
	private static void addProgressionEnhancedClanBoss(String idSuffix, String displayName, NpcCombatProfile profile, String[] natures, String[] kgs, String[] clans, String[] modes, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		String templateId = "enhanced_clan_boss_" + idSuffix;
		if (!contains(ENHANCED_CLAN_BOSS_TEMPLATE_IDS, templateId))
			throw new IllegalStateException("Enhanced clan boss template " + templateId + " is absent from its stable roster.");
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("enhanced_clan_world_boss").nature(natures).kg(kgs).clan(clans).mode(modes).loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(phaseOne.getDojutsuVisual()).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning();
		addMaximumProgressionStats(builder);
		ShinobiNpcTemplate template = builder.build();
		NpcProgressionLoadoutValidator.requireValid(template, "Enhanced clan boss template " + templateId);
		add(template);
	}

	/**
	 * Profile for the simpler bosses: preferred range, retreat, melee window and hop cooldown;
	 * ranged window and signature weight are not set.
	 */
	private static NpcCombatProfile combatProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int hopMinimum, int hopMaximum) {
		return NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).hopCooldown(hopMinimum, hopMaximum).build();
	}

	/**
	 * combatProfile with the dust flag added.
	 */
	private static NpcCombatProfile dustProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int hopMinimum, int hopMaximum) {
		return NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).hopCooldown(hopMinimum, hopMaximum).dustSpecialist().build();
	}

	/**
	 * Names the phase Phase plus a Roman numeral, so phaseNumber must be 1 to 3; the forge tier
	 * equals the phase number and the skin name is expanded through skin().
	 */
	private static NpcCombatPhase enhancedPhase(int phaseNumber, double activationHealthRatio, double recoveryScale, double cooldownScale, String skinName, ShinobiNpcDojutsuVisual visual, String[] signatureMoves, String... cumulativeLoadout) {
		return NpcCombatPhase.builder(phaseNumber, "Phase " + romanPhase(phaseNumber), activationHealthRatio).loadout(cumulativeLoadout).signatureMoves(signatureMoves).timing(recoveryScale, cooldownScale).visual(skin(skinName), visual).kekkeiForgeTier(phaseNumber).build();
	}

	/**
	 * enhancedPhase with a Susanoo stage, type and colour added to the phase.
	 */
	private static NpcCombatPhase enhancedSusanooPhase(int phaseNumber, double activationHealthRatio, double recoveryScale, double cooldownScale, String skinName, ShinobiNpcDojutsuVisual visual, SusanooType susanooType, int susanooStage, int susanooColorRgb, String[] signatureMoves, String... cumulativeLoadout) {
		return NpcCombatPhase.builder(phaseNumber, "Phase " + romanPhase(phaseNumber), activationHealthRatio).loadout(cumulativeLoadout).signatureMoves(signatureMoves).timing(recoveryScale, cooldownScale).visual(skin(skinName), visual).susanoo(susanooStage, susanooType, susanooColorRgb).kekkeiForgeTier(phaseNumber).build();
	}

	/**
	 * Only 1, 2 and 3 are supported; any other number throws, which caps every phase built through
	 * these helpers at three.
	 */
	private static String romanPhase(int phaseNumber) {
		if (phaseNumber == 1)
			return "I";
		if (phaseNumber == 2)
			return "II";
		if (phaseNumber == 3)
			return "III";
		throw new IllegalArgumentException("Enhanced clan boss phase must be between one and three.");
	}

	/**
	 * Returns its own varargs array, so a move list can be written before the trailing varargs
	 * loadout, where Java requires an array.
	 */
	private static String[] moves(String... moveIds) {
		return moveIds;
	}

	/**
	 * Nine templates, one per profile code. Base profiles are B rank with the BASE_SHARINGAN
	 * visual, mangekyo profiles S rank with health 48, the technique profile A rank, and veterans
	 * A rank with no dojutsu and identical stats 34, 4.2, 0.32.
	 */
	private static void addNightOfTragedyTemplates() {
		add(nightUchiha(NIGHT_PROFILE_BASE_FIRE, "Uchiha Shinobi", ShinobiRankTier.B, "leaf1.png", "night_uchiha_base_fire", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 24.0D, 3.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(NIGHT_PROFILE_BASE_WATER, "Uchiha Shinobi", ShinobiRankTier.B, "femaleleaf1.png", "night_uchiha_base_water", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 27.0D, 3.5D, 0.31D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(NIGHT_PROFILE_BASE_LIGHTNING, "Uchiha Shinobi", ShinobiRankTier.B, "leaf2.png", "night_uchiha_base_lightning", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 28.0D, 3.7D, 0.34D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(NIGHT_PROFILE_MANGEKYO_SASUKE, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "femaleleaf2.png", "night_uchiha_mangekyo_sasuke", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, 48.0D, 5.2D, 0.35D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "sasuke_uchiha_flame_control", "melee"));
		add(nightUchiha(NIGHT_PROFILE_MANGEKYO_ITACHI, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "leaf3.png", "night_uchiha_mangekyo_itachi", ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, 48.0D, 5.2D, 0.35D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "itachi_amatersu_fireball", "sasuke_uchiha_flame_control", "melee"));
		add(nightUchiha(NIGHT_PROFILE_SASUKE_TECHNIQUE, "Uchiha Lightning Elite", ShinobiRankTier.A, "femaleleaf3.png", "night_uchiha_sasuke_technique", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 38.0D, 4.6D, 0.34D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin", "melee"));
		add(nightUchiha(NIGHT_PROFILE_VETERAN_WATER, "Uchiha Veteran", ShinobiRankTier.A, "leaf1.png", "night_uchiha_veteran_water", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "melee"));
		add(nightUchiha(NIGHT_PROFILE_VETERAN_LIGHTNING, "Uchiha Veteran", ShinobiRankTier.A, "leaf2.png", "night_uchiha_veteran_lightning", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "melee"));
		add(nightUchiha(NIGHT_PROFILE_VETERAN_DUAL, "Uchiha Veteran", ShinobiRankTier.A, "leaf3.png", "night_uchiha_veteran_dual", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "lightning_release_lightning_ball", "melee"));
	}

	/**
	 * Builds a Night of Tragedy template: id from the profile code, clan uchiha, village leaf,
	 * weight 0 and inactive. The skins used by these calls all come from the same six files as
	 * NIGHT_OF_TRAGEDY_SKINS.
	 */
	private static ShinobiNpcTemplate nightUchiha(int profileCode, String displayName, ShinobiRankTier tier,
			String skinName, String archetype, ShinobiNpcDojutsuVisual dojutsuVisual, double health, double attack,
			double speed, String... loadout) {
		return ShinobiNpcTemplate.builder(nightOfTragedyTemplateId(profileCode), displayName, tier, skin(skinName))
				.archetype(archetype).clan("uchiha").village("leaf").loadout(loadout)
				.dojutsuVisual(dojutsuVisual).stats(health, attack, speed).weight(0.0).inactiveForSpawning().build();
	}

	/**
	 * Escort id is mission_escort_ + village + _ + role. Attack is fixed at 0.1, there is no
	 * loadout, and weight 0 without an inactive flag keeps the template active yet outside ambient
	 * picks.
	 */
	private static void addMissionEscortTemplate(String village, String role, String displayName, ShinobiRankTier tier,
			String skinName, double health, double speed) {
		add(ShinobiNpcTemplate.builder("mission_escort_" + village + "_" + role, displayName, tier, skin(skinName))
				.archetype("mission_escort").village(village).noLoadout().stats(health, 0.1, speed).weight(0.0).build());
	}

	/**
	 * add runs first, so a rejected template leaves no forest entry. The weight is then stored
	 * with negatives clamped to 0, and the village with blanks turned into rogue and other values
	 * trimmed.
	 */
	private static void addForest(ShinobiNpcTemplate template, String village, double forestWeight) {
		add(template);
		FOREST_WEIGHTS.put(template.getId(), Math.max(0.0, forestWeight));
		FOREST_VILLAGES.put(template.getId(),
				village == null || village.trim().isEmpty() ? "rogue" : village.trim());
	}

	/**
	 * Checks id, display name, tier and skin. Backslashes become forward slashes and surrounding
	 * spaces are trimmed before testing the root prefix and the .png suffix, so
	 * textures\entity\shinobi_imported\x.png passes. The template keeps its original path; only
	 * the check uses the normalized form.
	 */
	private static void validateTemplate(ShinobiNpcTemplate template) {
		if (template.getId() == null || template.getId().trim().isEmpty()) {
			throw new IllegalStateException("NPC template is missing an id.");
		}
		if (template.getDisplayName() == null || template.getDisplayName().trim().isEmpty()) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a display name.");
		}
		if (template.getTier() == null) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a rank tier.");
		}
		String skinPath = template.getSkinPath();
		if (skinPath == null || skinPath.trim().isEmpty()) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a skin path.");
		}
		String normalizedSkin = skinPath.trim().replace('\\', '/');
		if (!normalizedSkin.startsWith("textures/entity/shinobi_imported/") || !normalizedSkin.endsWith(".png")) {
			throw new IllegalStateException("NPC template " + template.getId() + " has invalid skin path " + skinPath
					+ ".");
		}
	}

	/**
	 * Puts the skin root in front of the name; null or blank names throw. The name itself is not
	 * checked here, and validateTemplate later rejects results that do not end in .png.
	 */
	private static String skin(String name) {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("NPC skin name is empty.");
		}
		return "textures/entity/shinobi_imported/" + name;
	}
}
