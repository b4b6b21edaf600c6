package net.mcreator.iceeramen.systems.clanmissions;
import net.minecraft.util.math.BlockPos;

/**
 * Shared constants for the Sasuke and Itachi clan mission paths: ids, world positions, tuning
 * numbers and data keys. The class is final and shown with static constants only.
 */
public final class ClanMissionSystem {
	/**
	 * Path and mission ids carry the "iceeramen:" namespace. Template and encounter ids below do
	 * not, so keep each family in its own format.
	 */
	public static final String SASUKE_PATH_ID = "iceeramen:sasuke_uchiha";
	public static final String ITACHI_PATH_ID = "iceeramen:itachi_uchiha";
	public static final String CHIDORI_TRAINING_ID = "iceeramen:sasuke_chidori_training";
	public static final String OROCHIMARU_INVITATION_ID = "iceeramen:sasuke_orochimaru_invitation";
	public static final String CHIDORI_CURRENT_MASTERY_ID = "iceeramen:sasuke_chidori_current_mastery";
	public static final String SEVERING_BONDS_ID = "iceeramen:sasuke_severing_bonds";
	public static final String SURPASSING_SERPENT_ID = "iceeramen:sasuke_surpassing_the_serpent";
	public static final String HUNT_FOR_ITACHI_ID = "iceeramen:sasuke_hunt_for_itachi";
	public static final String FATED_BROTHERS_ID = "iceeramen:sasuke_fated_brothers";
	public static final String ITACHI_SHACKLING_STAKES_ID = "iceeramen:itachi_shackling_stakes_mission";
	public static final String ITACHI_MANGEKYO_AWAKENING_ID = "iceeramen:itachi_mangekyo_awakening";
	public static final String ITACHI_NIGHT_OF_TRAGEDY_ID = "iceeramen:itachi_night_of_tragedy";
	public static final String KAKASHI_TEMPLATE_ID = "sasuke_chidori_training_kakashi";
	public static final String OROCHIMARU_CONTACT_TEMPLATE_ID = "sasuke_orochimaru_contact";
	public static final String OROCHIMARU_BASE_TEMPLATE_ID = "sasuke_orochimaru_sound_base";
	public static final String PRISONER_TEMPLATE_ID = "sasuke_sound_prisoner";
	public static final String SEVERING_NARUTO_TEMPLATE_ID = "sasuke_severing_bonds_naruto";
	public static final String SEVERING_SAKURA_TEMPLATE_ID = "sasuke_severing_bonds_sakura";
	public static final String SEVERING_SAI_TEMPLATE_ID = "sasuke_severing_bonds_sai";
	public static final String SEVERING_NARUTO_CLONE_TEMPLATE_ID = "sasuke_severing_bonds_naruto_clone";
	public static final String SURPASSING_SERPENT_OROCHIMARU_TEMPLATE_ID = "sasuke_surpassing_serpent_orochimaru";
	public static final String HUNT_DEIDARA_CONTACT_TEMPLATE_ID = "sasuke_hunt_deidara_contact";
	public static final String HUNT_ITACHI_SHADOW_TEMPLATE_ID = "sasuke_hunt_itachi_shadow";
	public static final String HUNT_ITACHI_CONTACT_TEMPLATE_ID = "sasuke_hunt_itachi_contact";
	public static final String HUNT_ITACHI_SERIOUS_TEMPLATE_ID = "sasuke_hunt_itachi_serious";
	public static final String FATED_BROTHERS_ITACHI_TEMPLATE_ID = "sasuke_fated_brothers_itachi";
	/**
	 * Unlike the template ids around it, this move id is namespaced.
	 */
	public static final String FATED_BROTHERS_AMATERASU_RESERVED_MOVE_ID = "iceeramen:itachi_amaterasu";
	public static final String ITACHI_FUGAKU_TEMPLATE_ID = "itachi_fugaku_contact";
	public static final String ITACHI_HIRUZEN_TEMPLATE_ID = "itachi_hiruzen_contact";
	public static final String ITACHI_ANBU_BLADE_TEMPLATE_ID = "itachi_anbu_blade_leader";
	public static final String ITACHI_ANBU_FLANKER_TEMPLATE_ID = "itachi_anbu_flanker";
	public static final String ITACHI_ANBU_SUPPORT_TEMPLATE_ID = "itachi_anbu_ranged_support";
	public static final String ITACHI_SHISUI_TEMPLATE_ID = "itachi_shisui_contact";
	public static final String ITACHI_DANZO_TEMPLATE_ID = "itachi_danzo_contact";
	public static final String ITACHI_NIGHT_BASE_FIRE_TEMPLATE_ID = "itachi_night_uchiha_base_fire";
	public static final String ITACHI_NIGHT_BASE_WATER_TEMPLATE_ID = "itachi_night_uchiha_base_water";
	public static final String ITACHI_NIGHT_BASE_LIGHTNING_TEMPLATE_ID = "itachi_night_uchiha_base_lightning";
	public static final String ITACHI_NIGHT_MANGEKYO_SASUKE_TEMPLATE_ID = "itachi_night_uchiha_mangekyo_sasuke";
	public static final String ITACHI_NIGHT_MANGEKYO_ITACHI_TEMPLATE_ID = "itachi_night_uchiha_mangekyo_itachi";
	public static final String ITACHI_NIGHT_SASUKE_TECHNIQUE_TEMPLATE_ID = "itachi_night_uchiha_sasuke_technique";
	public static final String ITACHI_NIGHT_VETERAN_WATER_TEMPLATE_ID = "itachi_night_uchiha_veteran_water";
	public static final String ITACHI_NIGHT_VETERAN_LIGHTNING_TEMPLATE_ID = "itachi_night_uchiha_veteran_lightning";
	public static final String ITACHI_NIGHT_VETERAN_DUAL_TEMPLATE_ID = "itachi_night_uchiha_veteran_dual";
	public static final String KAKASHI_ENCOUNTER = "clan_mission_kakashi_training";
	public static final String OROCHIMARU_CONTACT_ENCOUNTER = "clan_mission_orochimaru_contact";
	public static final String OROCHIMARU_BASE_ENCOUNTER = "clan_mission_orochimaru_base";
	public static final String PRISONER_ENCOUNTER = "clan_mission_sound_prisoner";
	public static final String SEVERING_BONDS_ENCOUNTER = "clan_mission_severing_bonds";
	public static final String SEVERING_BONDS_CLONE_ENCOUNTER = "clan_mission_severing_bonds_clone";
	public static final String SURPASSING_SERPENT_ENCOUNTER = "clan_mission_surpassing_serpent";
	public static final String HUNT_FOR_ITACHI_ENCOUNTER = "clan_mission_hunt_for_itachi";
	public static final String FATED_BROTHERS_ENCOUNTER = "clan_mission_fated_brothers";
	public static final String ITACHI_FUGAKU_ENCOUNTER = "clan_mission_itachi_fugaku";
	public static final String ITACHI_HIRUZEN_ENCOUNTER = "clan_mission_itachi_hiruzen";
	public static final String ITACHI_ANBU_ENCOUNTER = "clan_mission_itachi_anbu_ambush";
	public static final String ITACHI_SHISUI_ENCOUNTER = "clan_mission_itachi_shisui";
	public static final String ITACHI_DANZO_ENCOUNTER = "clan_mission_itachi_danzo";
	public static final String ITACHI_NIGHT_OF_TRAGEDY_ENCOUNTER = "clan_mission_itachi_night_of_tragedy";
	public static final BlockPos KAKASHI_POS = new BlockPos(-1265, 52, -1318);
	public static final BlockPos SOUND_BASE_POS = new BlockPos(-976, 35, -1807);
	public static final BlockPos PRISONER_YARD_POS = new BlockPos(-1132, 48, -1833);
	public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
	/**
	 * This is the same BlockPos as SEVERING_BONDS_POS. Sakura and Sai stand 3 blocks to either
	 * side of it along z.
	 */
	public static final BlockPos SEVERING_NARUTO_POS = SEVERING_BONDS_POS;
	public static final BlockPos SEVERING_SAKURA_POS = new BlockPos(-950, 65, -2018);
	public static final BlockPos SEVERING_SAI_POS = new BlockPos(-950, 65, -2012);
	public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
	public static final BlockPos HUNT_DEIDARA_POS = new BlockPos(-1579, 52, -1830);
	/**
	 * The trail point lies 3 blocks along x and 41 blocks along z from HUNT_ITACHI_POS.
	 */
	public static final BlockPos HUNT_ITACHI_TRAIL_POS = new BlockPos(234, 93, -707);
	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
	/**
	 * The player and Itachi start at the same x and y, 13 blocks apart along z.
	 */
	public static final BlockPos FATED_BROTHERS_PLAYER_POS = new BlockPos(233, 177, -678);
	public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);
	public static final BlockPos ITACHI_FUGAKU_POS = new BlockPos(-1050, 52, -1003);
	public static final BlockPos ITACHI_HIRUZEN_POS = new BlockPos(-896, 55, -1068);
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);
	public static final BlockPos ITACHI_SHISUI_REPORT_POS = new BlockPos(-1380, 32, -822);
	public static final BlockPos ITACHI_SHISUI_CLIFF_POS = new BlockPos(-1546, 79, -371);
	public static final BlockPos ITACHI_UCHIHA_DISTRICT_POS = new BlockPos(-1301, 39, -812);
	public static final int PRISONERS_PER_WAVE = 20;
	/**
	 * 1000 kills at 20 prisoners per wave is 50 full waves.
	 */
	public static final int PRISONER_KILL_TARGET = 1000;
	/**
	 * At 20 ticks per second the minimum is 3 hours of game time (216000 / 20 = 10800 s) and the
	 * maximum is 8 hours (576000 ticks). The minimum must stay at or below the maximum.
	 */
	public static final long INVITATION_WAIT_MIN_TICKS = 216000L;
	public static final long INVITATION_WAIT_MAX_TICKS = 576000L;
	public static final int SEVERING_BONDS_TARGET = 3;
	/**
	 * These are single-bit flags, so the three can be OR'd into one int, and all three set gives 1
	 * | 2 | 4 = 7. SEVERING_BONDS_TARGET of 3 equals the number of flags, not that combined value.
	 */
	public static final int SEVERING_NARUTO_MASK = 1;
	public static final int SEVERING_SAKURA_MASK = 2;
	public static final int SEVERING_SAI_MASK = 4;
	public static final int SURPASSING_SERPENT_TARGET = 2;
	public static final int HUNT_FOR_ITACHI_TARGET = 1;
	public static final int FATED_BROTHERS_TARGET = 1;
	public static final int ITACHI_ANBU_TARGET = 3;
	/**
	 * These are single-bit flags like the severing ones, and all three set gives 7.
	 * ITACHI_ANBU_TARGET of 3 equals the number of flags.
	 */
	public static final int ITACHI_ANBU_BLADE_MASK = 1;
	public static final int ITACHI_ANBU_FLANKER_MASK = 2;
	public static final int ITACHI_ANBU_SUPPORT_MASK = 4;
	/**
	 * 144000 ticks is 2 hours at 20 ticks per second.
	 */
	public static final long ITACHI_SHISUI_WAIT_TICKS = 144000L;
	public static final int ITACHI_NIGHT_TARGET = 50;
	/**
	 * 1200 ticks is 60 seconds.
	 */
	public static final int ITACHI_NIGHT_NPC_TRAP_IMMUNITY_TICKS = 1200;
	/**
	 * These strings are lookup keys. Renaming one leaves any data written under the old name
	 * unreachable by the new name.
	 */
	private static final String PLAYER_DATA_KEY = "clan_missions";
	private static final String SELECTED_PATH_KEY = "selected_path_id";
	/**
	 * Keys from here to HUNT_SHACKLING_ATTEMPT_KEY carry the "iceeramen_" prefix, as do the two
	 * NIGHT_*_INDEX/SIGNATURE keys further down. The other keys do not.
	 */
	private static final String SEVERING_SOURCE_ATTEMPT_KEY = "iceeramen_severing_source_attempt";
	private static final String SEVERING_SOURCE_OWNER_KEY = "iceeramen_severing_source_owner";
	private static final String SEVERING_PREEXISTING_SOURCE_KEY = "iceeramen_severing_preexisting_source";
	private static final String SEVERING_HOME_X_KEY = "iceeramen_severing_home_x";
	private static final String SEVERING_HOME_Y_KEY = "iceeramen_severing_home_y";
	private static final String SEVERING_HOME_Z_KEY = "iceeramen_severing_home_z";
	private static final String SERPENT_SOURCE_ATTEMPT_KEY = "iceeramen_serpent_source_attempt";
	private static final String SERPENT_PREEXISTING_SOURCE_KEY = "iceeramen_serpent_preexisting_source";
	private static final String SERPENT_HOME_X_KEY = "iceeramen_serpent_home_x";
	private static final String SERPENT_HOME_Y_KEY = "iceeramen_serpent_home_y";
	private static final String SERPENT_HOME_Z_KEY = "iceeramen_serpent_home_z";
	private static final String HUNT_SOURCE_ATTEMPT_KEY = "iceeramen_hunt_source_attempt";
	private static final String HUNT_SOURCE_OWNER_KEY = "iceeramen_hunt_source_owner";
	private static final String HUNT_SOURCE_MISSION_KEY = "iceeramen_hunt_source_mission";
	private static final String HUNT_PRIVATE_EFFECT_KEY = "iceeramen_hunt_private_effect";
	private static final String HUNT_PREEXISTING_SOURCE_KEY = "iceeramen_hunt_preexisting_source";
	private static final String ITACHI_ANBU_SOURCE_ATTEMPT_KEY = "iceeramen_itachi_anbu_source_attempt";
	private static final String ITACHI_ANBU_SOURCE_OWNER_KEY = "iceeramen_itachi_anbu_source_owner";
	private static final String ITACHI_ANBU_PROJECTILE_KEY = "iceeramen_itachi_anbu_projectile";
	private static final String ITACHI_NIGHT_SOURCE_ATTEMPT_KEY = "iceeramen_itachi_night_source_attempt";
	private static final String ITACHI_NIGHT_SOURCE_OWNER_KEY = "iceeramen_itachi_night_source_owner";
	private static final String ITACHI_NIGHT_PRIVATE_EFFECT_KEY = "iceeramen_itachi_night_private_effect";
	private static final String SHISUI_FATAL_DAMAGE_KEY = "iceeramen_shisui_fatal_damage";
	private static final String SHISUI_LAST_X_KEY = "iceeramen_shisui_last_x";
	private static final String SHISUI_LAST_Y_KEY = "iceeramen_shisui_last_y";
	private static final String HUNT_SHACKLING_ATTEMPT_KEY = "iceeramen_hunt_shackling_attempt";
	private static final String FATED_TRANSFER_KEY = "fated_rooftop_transfer";
	private static final String MISSIONS_KEY = "missions";
	private static final String TRACKED_KEY = "tracked_clan_mission_id";
	private static final String REVISION_KEY = "progress_revision";
	private static final int PLAYER_SCHEMA_VERSION = 2;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;
	/**
	 * These are NBT tag type ids as used by contains(key, type). 8 is a string and 10 a compound,
	 * while 99 matches any numeric tag, so int, long and double values all pass one check.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final String STATE_ACTIVE = "active";
	private static final String STATE_COMPLETE = "complete";
	private static final String STAGE_WAITING = "waiting";
	private static final String STAGE_CONTACT = "contact";
	private static final String STAGE_TRAVEL = "travel";
	private static final String STAGE_CONFRONT = "confront";
	private static final String STAGE_PHASE_ONE = "phase_one";
	private static final String STAGE_TRANSITION = "transition";
	private static final String STAGE_PHASE_TWO = "phase_two";
	private static final String STAGE_RETRY = "retry";
	private static final String STAGE_SEEK_DEIDARA = "seek_deidara";
	private static final String STAGE_DEIDARA_CONTACT = "deidara_contact";
	private static final String STAGE_SEEK_ITACHI = "seek_itachi";
	private static final String STAGE_ITACHI_SHADOW = "itachi_shadow";
	private static final String STAGE_ITACHI_REVEAL = "itachi_reveal";
	private static final String STAGE_ITACHI_PHASE_ONE = "itachi_phase_one";
	private static final String STAGE_ITACHI_TRANSITION = "itachi_transition";
	private static final String STAGE_ITACHI_PHASE_TWO = "itachi_phase_two";
	private static final String STAGE_FATED_GROUND = "fated_ground";
	private static final String STAGE_FATED_TRANSFER = "fated_transfer";
	private static final String STAGE_FATED_ROOFTOP = "fated_rooftop";
	private static final String STAGE_FUGAKU_BRIEFING = "fugaku_briefing";
	private static final String STAGE_HOKAGE_BRIEFING = "hokage_briefing";
	private static final String STAGE_ROOT_AMBUSH = "root_ambush";
	private static final String STAGE_SHISUI_REPORT = "shisui_report";
	private static final String STAGE_WAIT_FOR_SHISUI = "wait_for_shisui";
	private static final String STAGE_SHISUI_CLIFF = "shisui_cliff";
	private static final String STAGE_SHISUI_FALL = "shisui_fall";
	private static final String STAGE_HIRUZEN_CRISIS_BRIEFING = "hiruzen_crisis_briefing";
	private static final String STAGE_DANZO_ULTIMATUM = "danzo_ultimatum";
	private static final String STAGE_UCHIHA_DISTRICT = "uchiha_district";
	/**
	 * This has the same literal as STATE_COMPLETE, so a stage value and a state value of
	 * "complete" compare equal as strings.
	 */
	private static final String STAGE_COMPLETE = "complete";
	private static final String NIGHT_ROSTER_KEY = "roster_profile_codes";
	private static final String NIGHT_ROSTER_SEED_KEY = "roster_seed";
	private static final String NIGHT_DEFEATED_MASK_KEY = "defeated_mask";
	private static final String NIGHT_FIXED_LEVEL_KEY = "fixed_level";
	private static final String NIGHT_KIRIN_CASTS_KEY = "kirin_casts";
	private static final String NIGHT_NEXT_KIRIN_TICK_KEY = "next_kirin_tick";
	private static final String NIGHT_REWARD_RECEIPT_KEY = "reward_receipt";
	private static final String NIGHT_REWARD_NOTIFIED_KEY = "reward_notified";
	private static final String NIGHT_NPC_TRAP_NEXT_ALLOWED_TICK_KEY = "npc_trap_next_allowed_tick";
	private static final String NIGHT_DANZO_ACTOR_KEY = "danzo_actor_id";
	private static final String NIGHT_ROSTER_INDEX_KEY = "iceeramen_itachi_night_roster_index";
	private static final String NIGHT_EXPECT_SIGNATURE_KEY = "iceeramen_itachi_night_expect_signature";
	/**
	 * Profile codes run from 0 to 8 with no gaps. They follow the same order as the nine
	 * ITACHI_NIGHT_*_TEMPLATE_ID constants: base fire, water and lightning, the two Mangekyo
	 * profiles, Sasuke technique, then the three veterans.
	 */
	private static final byte NIGHT_PROFILE_BASE_FIRE = 0;
	private static final byte NIGHT_PROFILE_BASE_WATER = 1;
	private static final byte NIGHT_PROFILE_BASE_LIGHTNING = 2;
	private static final byte NIGHT_PROFILE_MANGEKYO_SASUKE = 3;
	private static final byte NIGHT_PROFILE_MANGEKYO_ITACHI = 4;
	private static final byte NIGHT_PROFILE_SASUKE_TECHNIQUE = 5;
	private static final byte NIGHT_PROFILE_VETERAN_WATER = 6;
	private static final byte NIGHT_PROFILE_VETERAN_LIGHTNING = 7;
	private static final byte NIGHT_PROFILE_VETERAN_DUAL = 8;
	private static final String HUNT_DEIDARA_COMPLETE_KEY = "deidara_complete";
	private static final String HUNT_EASY_ITACHI_COMPLETE_KEY = "easy_itachi_complete";
	private static final String HUNT_ITACHI_DIALOGUE_COMPLETE_KEY = "itachi_dialogue_complete";
	private static final String CONTACT_ACTOR_KEY = "contact_actor_id";
	private static final String DAMAGE_LEDGER_KEY = "clan_mission_damage";
	private static final String RETRY_ACTIVE_KEY = "retry_active";
	private static final String RETRY_DEADLINE_KEY = "retry_deadline_tick";
	private static final String RETRY_LABEL_KEY = "retry_label";
	private static final String[] SASUKE_MISSION_ORDER = { CHIDORI_TRAINING_ID, OROCHIMARU_INVITATION_ID,
			CHIDORI_CURRENT_MASTERY_ID, SEVERING_BONDS_ID, SURPASSING_SERPENT_ID, HUNT_FOR_ITACHI_ID,
			FATED_BROTHERS_ID };
	private static final String[] ITACHI_MISSION_ORDER = { ITACHI_SHACKLING_STAKES_ID, ITACHI_MANGEKYO_AWAKENING_ID,
			ITACHI_NIGHT_OF_TRAGEDY_ID };
	private static final String PATH_COMPLETE_EMPTY_STATE_TEXT = "The next chapter of the Sasuke Uchiha path is not yet available.";
	private static final String PATH_LOCKED_EMPTY_STATE_FALLBACK = "Complete the Sasuke Uchiha path requirements to begin.";
	/**
	 * Each trigger radius is smaller than its leash radius of 64: 20 for most missions and 12 for
	 * the ANBU ambush. PARTICIPANT_RADIUS of 96 is larger than both.
	 */
	private static final int KAKASHI_TRIGGER_RADIUS = 20;
	private static final int KAKASHI_LEASH_RADIUS = 64;
	private static final int PARTICIPANT_RADIUS = 96;
	private static final int PRISONER_TRACKER_VERTICAL_TOLERANCE = 64;
	/**
	 * 2400 ticks is 2 minutes. The retry delays below share this value, but each mission has its
	 * own constant so one can be changed without the others.
	 */
	private static final long KAKASHI_RESPAWN_TICKS = 2400L;
	private static final long SEVERING_RETRY_TICKS = 2400L;
	private static final long SURPASSING_SERPENT_RETRY_TICKS = 2400L;
	private static final long HUNT_FOR_ITACHI_RETRY_TICKS = 2400L;
	private static final long FATED_BROTHERS_RETRY_TICKS = 2400L;
	private static final long ITACHI_ANBU_RETRY_TICKS = 2400L;
	/**
	 * Chances are fractions of 1: 0.1 is 10 percent and the Fated Brothers 0.2 is 20 percent.
	 */
	private static final double SEVERING_DROP_CHANCE = 0.1D;
	private static final double SURPASSING_SERPENT_DROP_CHANCE = 0.1D;
	private static final double ITACHI_ANBU_DROP_CHANCE = 0.1D;
	private static final double FATED_BROTHERS_DROP_CHANCE = 0.2D;
	private static final int SEVERING_TRIGGER_RADIUS = 20;
	private static final int SEVERING_LEASH_RADIUS = 64;
	private static final int SURPASSING_SERPENT_TRIGGER_RADIUS = 20;
	private static final int SURPASSING_SERPENT_LEASH_RADIUS = 64;
	private static final int HUNT_TRIGGER_RADIUS = 20;
	private static final int HUNT_LEASH_RADIUS = 64;
	private static final int FATED_BROTHERS_TRIGGER_RADIUS = 20;
	private static final int FATED_BROTHERS_LEASH_RADIUS = 64;
	private static final int ITACHI_ANBU_TRIGGER_RADIUS = 12;
	private static final int ITACHI_ANBU_LEASH_RADIUS = 64;
	private static final int ITACHI_ANBU_SPAWN_Y_SCAN = 8;
	private static final int ITACHI_ANBU_ARRIVAL_VERTICAL_TOLERANCE = 8;
	/**
	 * 100 ticks is 5 seconds.
	 */
	private static final long ITACHI_ANBU_ARRIVAL_GRACE_TICKS = 100L;
	private static final int ITACHI_SHISUI_SCENE_RADIUS = 32;
	/**
	 * These are squared distances: 64 is 8 blocks and 576 is 24 blocks. Write any new value as the
	 * square of the block distance.
	 */
	private static final double STANDARD_DIALOGUE_DISTANCE_SQ = 64.0D;
	private static final double OROCHIMARU_CONTACT_DIALOGUE_DISTANCE_SQ = 576.0D;
	/**
	 * The district box spans x -1337..-1264 and z -887..-736. ITACHI_UCHIHA_DISTRICT_POS (-1301,
	 * 39, -812) lies inside it, and its y matches ITACHI_DISTRICT_AUTHORED_Y, so moving the
	 * district means updating all of these together.
	 */
	private static final int ITACHI_DISTRICT_MIN_X = -1337;
	private static final int ITACHI_DISTRICT_MAX_X = -1264;
	private static final int ITACHI_DISTRICT_MIN_Z = -887;
	private static final int ITACHI_DISTRICT_MAX_Z = -736;
	private static final int ITACHI_DISTRICT_AUTHORED_Y = 39;
	private static final int ITACHI_DISTRICT_Y_SCAN = 12;
	private static final int ITACHI_DISTRICT_LEAVE_MARGIN = 24;
	/**
	 * The leave grace of 100 ticks is 5 seconds, and the refill interval of 40 ticks is 2 seconds.
	 */
	private static final int ITACHI_DISTRICT_LEAVE_GRACE_TICKS = 100;
	private static final int ITACHI_DISTRICT_MAX_ACTIVE = 3;
	private static final int ITACHI_DISTRICT_REFILL_TICKS = 40;
}
