package net.mcreator.iceeramen.systems.missions;

import java.util.LinkedHashMap;
import java.util.Map;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveDefinition;

/**
 * Static holder of NPC template ids, skin paths and lookup maps, grouped by the mission or
 * encounter that uses them.
 */
public final class ShinobiNpcTemplateRegistry {
	/**
	 * Each value equals the index of the same-named id in NIGHT_OF_TRAGEDY_TEMPLATE_IDS, from 0
	 * for base_fire to 8 for veteran_dual, so both lists must keep the same order.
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

	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";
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
	private static final String[] NIGHT_OF_TRAGEDY_SKINS = {
			SKIN_ROOT + "leaf1.png",
			SKIN_ROOT + "leaf2.png",
			SKIN_ROOT + "leaf3.png",
			SKIN_ROOT + "femaleleaf1.png",
			SKIN_ROOT + "femaleleaf2.png",
			SKIN_ROOT + "femaleleaf3.png"
	};
	/**
	 * Every id in ENHANCED_CLAN_BOSS_TEMPLATE_IDS begins with this prefix, so new boss ids should
	 * keep it.
	 */
	private static final String ENHANCED_CLAN_BOSS_PREFIX = "enhanced_clan_boss_";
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
	public static final String ENHANCED_CLAN_WAVE_KEEPER_TEMPLATE_ID = "enhanced_clan_wave_keeper";
	/**
	 * These pools are copied into arrays once, when this class initializes, so later changes to
	 * the source collections do not show here.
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
	private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = {
			"kg_world_boss_onoki",
			"kg_world_boss_mu",
			"kg_world_boss_roshi",
			"kg_world_boss_haku",
			"kg_world_boss_pakura",
			"kg_world_boss_mei"
	};
	private static final String[] STORMSTEEL_DEFENDER_TEMPLATE_IDS = {
			"stormsteel_rain_nature_guard",
			"stormsteel_rain_elemental_guard",
			"stormsteel_rain_clan_tactician",
			"stormsteel_rain_boilstorm_guard",
			"stormsteel_rain_ice_elite",
			"stormsteel_rain_sage_guard",
			"stormsteel_rain_dust_commander"
	};
	private static final String[] FACILITY_DEFENSE_GUARD_TEMPLATE_IDS = {
			"facility_defense_guard_nature",
			"facility_defense_guard_elemental",
			"facility_defense_guard_clan",
			"facility_defense_guard_boiling",
			"facility_defense_guard_ice",
			"facility_defense_guard_sage"
	};
	private static final String[] FACILITY_DEFENSE_BOSS_TEMPLATE_IDS = {
			"facility_defense_boss_haku",
			"facility_defense_boss_mei",
			"facility_defense_boss_pakura",
			"facility_defense_boss_dust",
			"facility_defense_boss_sage"
	};
	public static final String FACILITY_DEFENSE_SAFE_FALLBACK_TEMPLATE_ID = "facility_defense_guard_safe_fallback";
	public static final String STORMSTEEL_SAFE_FALLBACK_TEMPLATE_ID = "stormsteel_rain_safe_fallback";
	/**
	 * One shared zero-length array is enough for templates without moves, because an empty array
	 * has no elements to overwrite.
	 */
	private static final String[] NO_MOVES = new String[0];
	/**
	 * LinkedHashMap keeps insertion order, so iterating these maps follows the order in which
	 * entries were added.
	 */
	private static final Map<String, ShinobiNpcTemplate> TEMPLATES = new LinkedHashMap<>();
	private static final Map<String, Double> FOREST_WEIGHTS = new LinkedHashMap<>();
	private static final Map<String, String> FOREST_VILLAGES = new LinkedHashMap<>();
	private static final Map<String, String> STORY_CLONE_SOURCES = new LinkedHashMap<>();
	/**
	 * The courier ids below also begin with this prefix, so the prefix alone does not tell a story
	 * clone from a courier.
	 */
	public static final String STORY_CLONE_PREFIX = "story_";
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
	private static final String[] STORY_COURIER_TEMPLATE_IDS = {
			"story_courier_leaf_anbu",
			"story_baki",
			"story_akatsuchi",
			"story_darui",
			"story_ao",
			"story_rain_officer"
	};

}
