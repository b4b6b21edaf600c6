package net.mcreator.iceeramen.systems.clanmissions;
import net.minecraft.util.math.BlockPos;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerBossInfo;
import java.util.Iterator;
import java.util.Random;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.story.chronicle.UchihaLegacyPaths;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import java.util.function.BooleanSupplier;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.minecraft.entity.LivingEntity;
import java.util.HashSet;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.world.BossInfo;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.ai.attributes.Attributes;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.jutsu.JutsuNaturalDamageTracker;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionWorldData.FatedBrothersAttempt;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionWorldData.HuntForItachiAttempt;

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

    private static final class DialogueSession {
        private final UUID playerId;
        private final UUID sourceId;
        private final String dimensionId;
        private final String dialogueId;
        private final long expiresAtTick;
        /**
         * The only mutable field, starting at the first page.
         */
        private int pageIndex;

        private DialogueSession(UUID playerId, UUID sourceId, String dimensionId, String dialogueId, long expiresAtTick) {
            this.playerId = playerId;
            this.sourceId = sourceId;
            this.dimensionId = dimensionId;
            this.dialogueId = dialogueId;
            this.expiresAtTick = expiresAtTick;
            this.pageIndex = 0;
        }
    }

    private static final class ItachiNightCastContext {
        private final UUID ownerId;
        private final UUID attemptId;

        private ItachiNightCastContext(UUID ownerId, UUID attemptId) {
            // Both ids are required. A context with a null id is rejected at construction.
            if (ownerId == null || attemptId == null) {
                throw new IllegalArgumentException("Night of Tragedy cast context requires owner and attempt ids.");
            }
            this.ownerId = ownerId;
            this.attemptId = attemptId;
        }
    }

    /**
     * Spawn distance range is 6 to 24. The nearby search tries 64 times before 32 fallback
     * attempts.
     */
    private static final int ITACHI_DISTRICT_SPAWN_MIN_DISTANCE = 6;

    private static final int ITACHI_DISTRICT_SPAWN_MAX_DISTANCE = 24;

    private static final int ITACHI_DISTRICT_NEARBY_SPAWN_ATTEMPTS = 64;

    private static final int ITACHI_DISTRICT_FALLBACK_SPAWN_ATTEMPTS = 32;

    /**
     * Kirin needs at least 10 kills and is cast at most twice, with the gap below between casts.
     */
    private static final int ITACHI_DISTRICT_KIRIN_MIN_KILLS = 10;

    private static final int ITACHI_DISTRICT_KIRIN_MAX_CASTS = 2;

    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    private static final long ITACHI_DISTRICT_KIRIN_GAP_TICKS = 6000L;

    /**
     * 0.1 is 10 percent.
     */
    private static final float KAKASHI_MIN_CONTRIBUTION = 0.1F;

    private static final double KAKASHI_PASS_CHANCE = 0.1D;

    private static final int PRISONER_SPAWN_INTERVAL = 10;

    private static final int PRISONER_WAVE_GAP = 60;

    /**
     * The primary prisoner band is Y 46 to 50 inclusive if used as bounds. The ground scan goes no
     * lower than Y 0.
     */
    private static final int PRISONER_PRIMARY_MIN_Y = 46;

    private static final int PRISONER_PRIMARY_MAX_Y = 50;

    private static final int PRISONER_GROUND_SCAN_MIN_Y = 0;

    private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");

    private static final ResourceLocation KUSANAGI_SWORD_ID = new ResourceLocation("iceeramen", "kusanagi_sword");

    /**
     * Created once and reused for every Shisui mission fall.
     */
    private static final DamageSource SHISUI_MISSION_FALL_DAMAGE =
            (new DamageSource("iceeramen_shisui_mission_fall"))
                    .func_76348_h();

    private static final int ACCENT_COLOR = -4631041;

    /**
     * Plain HashMaps held statically, shared by every player for the life of the process.
     */
    private static final Map<UUID, ServerBossInfo> KAKASHI_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, Set<UUID>> KAKASHI_BOSS_VIEWERS = new HashMap<>();

    private static final Map<UUID, SeveringBossBars> SEVERING_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> SURPASSING_SERPENT_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> HUNT_ITACHI_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> FATED_BROTHERS_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, DialogueSession> DIALOGUE_SESSIONS = new HashMap<>();

    /**
     * Per-thread, so a cast context set on one thread is not seen by another.
     */
    private static final ThreadLocal<ItachiNightCastContext> ITACHI_NIGHT_CAST_CONTEXT = new ThreadLocal<>();

    /**
     * These flags are static, so each is a single value for the whole process, shared across all
     * players.
     */
    private static boolean SEVERING_RUNTIME_RECONCILED;

    private static boolean SURPASSING_SERPENT_RUNTIME_RECONCILED;

    private static boolean HUNT_FOR_ITACHI_RUNTIME_RECONCILED;

    private static boolean FATED_BROTHERS_RUNTIME_RECONCILED;

    private static boolean ITACHI_ANBU_RUNTIME_RECONCILED;

    private static boolean ITACHI_NIGHT_RUNTIME_RECONCILED;

    private ClanMissionSystem() {}

    public static void handleMissionAction(ServerPlayerEntity player, int action, String missionId) {
        if (player == null || missionId == null) return;
        CompoundNBT root = playerRoot(player);
        boolean changed = false;
        // action 3 selects a path; missionId then carries the path id
        if (action == 3) {
            // Re-selecting the current path leaves changed false, so no revision bump, save, reset
            // or snapshot happens.
            if (isAvailablePath(player, missionId) && !missionId.equals(root.func_74779_i("selected_path_id"))) {
                root.func_74778_a("selected_path_id", missionId);
                root.func_74778_a("tracked_clan_mission_id", "");
                changed = true;
            }
        } else if (isKnownMission(missionId) && missionBelongsToSelectedPath(root, missionId)) {
            if (action == 0) {
                changed = acceptMission(player, root, missionId);
            } else if (action == 1) {
                CompoundNBT mission = mission(root, missionId);
                // Only an active mission whose requirements are met can be tracked. Tracking the
                // already tracked mission counts as no change.
                if (hasMissionRequirements(player, missionId) &&
                        "active".equals(mission.func_74779_i("state")) &&
                        !missionId.equals(root.func_74779_i("tracked_clan_mission_id"))) {
                    root.func_74778_a("tracked_clan_mission_id", missionId);
                    changed = true;
                }
            } else if (action == 2 && missionId.equals(root.func_74779_i("tracked_clan_mission_id"))) {
                root.func_74778_a("tracked_clan_mission_id", "");
                changed = true;
            }
        }
        // Revision bump, save and snapshot request happen only when something changed. Teardown
        // runs after the save.
        if (changed) {
            bumpRevision(root);
            savePlayerRoot(player, root);
            // Resets run only when the selected path actually changed. They cover both paths' live
            // attempts, because the tracked mission was just cleared.
            if (action == 3) {
                detachKakashiParticipant(player);
                resetSeveringBondsAttempt(player, false);
                resetSurpassingSerpentAttempt(player, false);
                resetHuntForItachiAttempt(player, false);
                resetFatedBrothersAttempt(player, false);
                resetItachiAnbuAttempt(player, false);
                resetItachiShisuiAttempt(player);
                resetItachiNightAttempt(player);
            }
            // Untracking tears down the live attempt of the listed missions. Other missions, such
            // as the Mangekyo awakening, keep their attempt state.
            if (action == 2 && "iceeramen:sasuke_chidori_training".equals(missionId)) {
                detachKakashiParticipant(player);
            } else if (action == 2 && "iceeramen:sasuke_severing_bonds".equals(missionId)) {
                interruptSeveringBondsAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_surpassing_the_serpent".equals(missionId)) {
                interruptSurpassingSerpentAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_hunt_for_itachi".equals(missionId)) {
                interruptHuntForItachiAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_fated_brothers".equals(missionId)) {
                interruptFatedBrothersAttempt(player);
            } else if (action == 2 && "iceeramen:itachi_shackling_stakes_mission".equals(missionId)) {
                resetItachiAnbuAttempt(player, false);
            } else if (action == 2 && "iceeramen:itachi_night_of_tragedy".equals(missionId)) {
                resetItachiNightAttempt(player);
            }
            requestSnapshot(player, "clan mission action");
        }
    }

    public static boolean forceCompleteForCommand(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId)) return false;
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        if (path == null || !isPathEligible(player, path.getId())) return false;
        CompoundNBT root = playerRoot(player);
        // Switching path here clears tracking but does not run the attempt resets that action 3
        // runs in handleMissionAction.
        if (!path.getId().equals(selectedPathId(player, root))) {
            root.func_74778_a("selected_path_id", path.getId());
            root.func_74778_a("tracked_clan_mission_id", "");
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if ("iceeramen:sasuke_chidori_training".equals(missionId))
            return completeChidoriTraining(player, false);
        if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId))
            return completeOrochimaruInvitationAndStartMastery(player, false);
        if ("iceeramen:sasuke_chidori_current_mastery".equals(missionId))
            return completeChidoriCurrentMastery(player, false);
        if ("iceeramen:sasuke_severing_bonds".equals(missionId))
            return completeSeveringBonds(player, false);
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId))
            return completeSurpassingSerpent(player, false);
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId))
            return completeHuntForItachi(player, false);
        if ("iceeramen:sasuke_fated_brothers".equals(missionId))
            return completeFatedBrothers(player, false);
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId))
            return completeItachiShacklingMission(player, false);
        if ("iceeramen:itachi_mangekyo_awakening".equals(missionId))
            return completeItachiMangekyoMission(player, false);
        // Every known mission not matched by a branch above falls through to the Night of Tragedy
        // completion.
        return completeItachiNightMission(player, false);
    }

    public static String nextSinglePlayerBossTemplate(ServerPlayerEntity player) {
        net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config =
                net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
        if (player == null ||
                !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(player) ||
                !config.enabled.get().booleanValue() ||
                !config.progressionBossesEnabled.get().booleanValue()) return "";
        CompoundNBT root = playerRoot(player);
        String pathId = selectedPathId(player, root);
        if (!isPathEligible(player, pathId)) return "";
        String[] order = "iceeramen:itachi_uchiha".equals(pathId)
                ? ITACHI_MISSION_ORDER : SASUKE_MISSION_ORDER;
        String missionId = "";
        for (String candidate : order) {
            if (!isComplete(root, candidate)) {
                missionId = candidate;
                break;
            }
        }
        // An empty result covers several cases: every mission is complete, requirements are unmet,
        // or the next mission has no boss template.
        if (!missionId.isEmpty() && hasMissionRequirements(player, missionId)) {
            return singlePlayerBossTemplateForMission(missionId);
        }
        return "";
    }

    public static boolean completeSinglePlayerBossKill(ServerPlayerEntity player, net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc) {
        net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config =
                net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
        if (player == null || npc == null ||
                !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(player) ||
                !config.enabled.get().booleanValue() || !config.progressionBossesEnabled.get().booleanValue() ||
                !net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers.isBoss(npc) ||
                !net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers
                        .belongsTo(npc, player)) return false;
        String missionId = singlePlayerMissionForBossTemplate(npc.getTemplateId());
        // The boss must carry the profile "clan_path_" plus the mission id, for example
        // "clan_path_iceeramen:sasuke_fated_brothers". Otherwise the kill counts for nothing.
        if (missionId.isEmpty() ||
                !("clan_path_" + missionId).equals(
                        net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers
                                .bossProfile(npc))) return false;
        // Goes through the command path, so a kill can also switch the selected path to the
        // mission's own path.
        return forceCompleteForCommand(player, missionId);
    }

    /**
     * Must stay the exact inverse of singlePlayerMissionForBossTemplate. Missions without a
     * template here get no single-player boss.
     */
    private static String singlePlayerBossTemplateForMission(String missionId) {
        if ("iceeramen:sasuke_chidori_training".equals(missionId))
            return "sasuke_chidori_training_kakashi";
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId))
            return "sasuke_surpassing_serpent_orochimaru";
        if ("iceeramen:sasuke_severing_bonds".equals(missionId))
            return "sasuke_severing_bonds_naruto";
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId))
            return "sasuke_hunt_itachi_serious";
        if ("iceeramen:sasuke_fated_brothers".equals(missionId))
            return "sasuke_fated_brothers_itachi";
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId))
            return "itachi_anbu_blade_leader";
        if ("iceeramen:itachi_night_of_tragedy".equals(missionId))
            return "itachi_night_uchiha_mangekyo_sasuke";
        return "";
    }

    private static String singlePlayerMissionForBossTemplate(String templateId) {
        if ("sasuke_chidori_training_kakashi".equals(templateId))
            return "iceeramen:sasuke_chidori_training";
        if ("sasuke_surpassing_serpent_orochimaru".equals(templateId))
            return "iceeramen:sasuke_surpassing_the_serpent";
        if ("sasuke_severing_bonds_naruto".equals(templateId))
            return "iceeramen:sasuke_severing_bonds";
        if ("sasuke_hunt_itachi_serious".equals(templateId))
            return "iceeramen:sasuke_hunt_for_itachi";
        if ("sasuke_fated_brothers_itachi".equals(templateId))
            return "iceeramen:sasuke_fated_brothers";
        if ("itachi_anbu_blade_leader".equals(templateId))
            return "iceeramen:itachi_shackling_stakes_mission";
        if ("itachi_night_uchiha_mangekyo_sasuke".equals(templateId))
            return "iceeramen:itachi_night_of_tragedy";
        return "";
    }

    public static boolean isPathEligibleForCommand(ServerPlayerEntity player, String pathId) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null && isPathEligible(player, pathId);
    }

    public static boolean forceCompletePathForCommand(ServerPlayerEntity player, String pathId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.get(pathId);
        if (player == null || path == null || !isPathEligible(player, pathId)) return false;
        boolean changed = false;
        for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
            // The Shisui wait is forced ready before the awakening is force-completed in the same
            // pass.
            if ("iceeramen:itachi_mangekyo_awakening".equals(definition.getId())) {
                forceItachiShisuiWaitReadyForCommand(player);
            }
            // Re-read on every iteration because forceCompleteForCommand saves its own copy of the
            // root.
            CompoundNBT root = playerRoot(player);
            if (!"complete".equals(mission(root, definition.getId()).func_74779_i("state"))) {
                // Stops at the first failure. Missions completed earlier in the loop stay
                // complete.
                if (!forceCompleteForCommand(player, definition.getId())) return false;
                changed = true;
            }
        }
        // True if anything was completed or the path was already complete. False only when nothing
        // changed and the path is still incomplete.
        return changed || isPathComplete(playerRoot(player), path);
    }

    public static boolean resetPathForCommand(ServerPlayerEntity player, String pathId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.get(pathId);
        // Uses the chapter-ignoring check so a path can still be reset when chapter gating would
        // lock it.
        if (player == null || path == null || !isPathEligibleIgnoringChapters(player, pathId)) return false;
        // Live attempts and the contact actor are torn down before the mission entries they read
        // are removed.
        if ("iceeramen:sasuke_uchiha".equals(pathId)) {
            detachKakashiParticipant(player);
            resetSeveringBondsAttempt(player, false);
            resetSurpassingSerpentAttempt(player, false);
            resetHuntForItachiAttempt(player, false);
            resetFatedBrothersAttempt(player, false);
            CompoundNBT invitation = mission(playerRoot(player),
                    "iceeramen:sasuke_orochimaru_invitation");
            removeContactActor(player, invitation);
        } else if ("iceeramen:itachi_uchiha".equals(pathId)) {
            resetItachiAnbuAttempt(player, false);
            resetItachiShisuiAttempt(player);
            resetItachiNightAttempt(player);
        }
        clearDialogueSessions(player);
        CompoundNBT root = playerRoot(player);
        CompoundNBT missions = root.func_74775_l("missions");
        boolean changed = false;
        for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
            if (missions.func_74764_b(definition.getId())) {
                missions.func_82580_o(definition.getId());
                changed = true;
            }
        }
        root.func_218657_a("missions", missions);
        // Tracking is cleared only when the reset path is the selected one.
        if (pathId.equals(root.func_74779_i("selected_path_id"))) {
            root.func_74778_a("tracked_clan_mission_id", "");
        }
        bumpRevision(root);
        savePlayerRoot(player, root);
        // Progress is pushed at once, and a snapshot is also requested.
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "clan mission path operator reset");
        // Returns false when no mission entries existed, even though the revision was still bumped
        // and saved.
        return changed;
    }

    public static boolean forceSeveringBondsRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_severing_bonds")) return false;
        resetSeveringBondsAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_severing_bonds");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Severing Bonds operator retry");
        return true;
    }

    public static boolean forceSurpassingSerpentRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_surpassing_the_serpent")) return false;
        resetSurpassingSerpentAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // The retry restarts the serpent fight at the confront stage.
        serpent.func_74778_a("stage", "confront");
        putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_surpassing_the_serpent");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Surpassing the Serpent operator retry");
        return true;
    }

    public static boolean forceHuntForItachiRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_hunt_for_itachi")) return false;
        resetHuntForItachiAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        String stage = hunt.func_74779_i("stage");
        // Only an empty or "retry" stage is rebuilt from the flags. For example, with
        // deidara_complete true and easy_itachi_complete false the stage becomes "seek_itachi".
        // Any other stage is kept.
        if (stage.isEmpty() || "retry".equals(stage)) {
            stage = hunt.func_74767_n("itachi_dialogue_complete") ? "itachi_phase_one"
                    : hunt.func_74767_n("easy_itachi_complete") ? "itachi_reveal"
                    : hunt.func_74767_n("deidara_complete") ? "seek_itachi" : "seek_deidara";
            hunt.func_74778_a("stage", stage);
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        }
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Hunt for Itachi operator retry");
        return true;
    }

    public static boolean forceFatedBrothersRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_fated_brothers")) return false;
        resetFatedBrothersAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        // The retry returns to the ground stage and clears the rooftop transfer flag, so the
        // transfer can happen again.
        fated.func_74778_a("stage", "fated_ground");
        fated.func_74757_a("fated_rooftop_transfer", false);
        putMission(root, "iceeramen:sasuke_fated_brothers", fated);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_fated_brothers");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Fated Brothers operator retry");
        return true;
    }

    public static boolean forceItachiAnbuRetryForCommand(ServerPlayerEntity player) {
        // An ANBU retry is allowed only during the root_ambush stage.
        if (player == null || !isActiveAtStage(player,
                "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
            return false;
        // If clearing the attempt fails, nothing is tracked, saved or sent.
        if (!clearItachiAnbuAttemptForCommand(player)) return false;
        CompoundNBT root = playerRoot(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Itachi ANBU operator retry");
        return true;
    }

    public static boolean forceItachiShisuiRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:itachi_mangekyo_awakening"))
            return false;
        CompoundNBT root = playerRoot(player);
        CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
        // A Shisui retry is allowed only at the cliff or fall stage. Any other stage returns false
        // without changes.
        if (!"shisui_cliff".equals(finale.func_74779_i("stage")) &&
                !"shisui_fall".equals(finale.func_74779_i("stage"))) return false;
        resetItachiShisuiAttempt(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_mangekyo_awakening");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Shisui's Last Will operator retry");
        return true;
    }

	/**
	 * This operator command only works while the night mission is active at uchiha_district. It
	 * resets the attempt, tracks the mission, and pushes progress to the client.
	 */
	public static boolean forceItachiNightRetryForCommand(ServerPlayerEntity player) {
		if (player == null || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district"))
			return false;
		resetItachiNightAttempt(player);
		CompoundNBT root = playerRoot(player);
		root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
		bumpRevision(root);
		savePlayerRoot(player, root);
		ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		requestSnapshot(player, "Night of Tragedy operator retry");
		return true;
	}

	public static boolean forceItachiShisuiWaitReadyForCommand(ServerPlayerEntity player) {
		if (player == null || !isPathEligible(player, "iceeramen:itachi_uchiha"))
			return false;
		CompoundNBT root = playerRoot(player);
		CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		if (!"complete".equals(first.func_74779_i("state")) || first.func_74767_n("wait_ready"))
			return false;
		first.func_74757_a("wait_started", true);
		first.func_74778_a("stage", "wait_for_shisui");
		// Elapsed time is set to 143999 rather than marking wait_ready directly. tickItachiWait
		// then decides whether the wait finishes, and the result is read back from the mission
		// afterwards.
		first.func_74772_a("wait_elapsed_ticks", Math.max(0L, 143999L));
		putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
		tickItachiWait(player, root);
		boolean ready = mission(root, "iceeramen:itachi_shackling_stakes_mission").func_74767_n("wait_ready");
		if (ready)
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		return ready;
	}

	public static boolean forceOrochimaruInvitationWaitReadyForCommand(ServerPlayerEntity player) {
		if (player == null || !hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation"))
			return false;
		CompoundNBT root = playerRoot(player);
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (!"active".equals(invitation.func_74779_i("state"))
				|| !"waiting".equals(invitation.func_74779_i("stage")))
			return false;
		long target = invitationWaitTarget(player, invitation);
		// This is one tick short of the target, so the next tick performs the contact transition.
		// With a target of 0, max keeps the elapsed time from going to -1.
		invitation.func_74772_a("wait_elapsed_ticks", Math.max(0L, target - 1L));
		putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
		// The root is saved before the tick, so the shortened wait persists even if the tick does
		// not reach contact.
		savePlayerRoot(player, root);
		tickOrochimaruInvitation(player, root);
		boolean contacted =
				"contact".equals(mission(root, "iceeramen:sasuke_orochimaru_invitation").func_74779_i("stage"));
		if (contacted)
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		return contacted;
	}

	private static boolean acceptMission(ServerPlayerEntity player, CompoundNBT root, String missionId) {
		if (!hasMissionRequirements(player, missionId) || !missionBelongsToSelectedPath(root, missionId))
			return false;
		CompoundNBT target = mission(root, missionId);
		// A mission can only be accepted while it has no state, so accepting it a second time
		// returns false.
		if (!target.func_74779_i("state").isEmpty())
			return false;
		if ("iceeramen:sasuke_chidori_training".equals(missionId)) {
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "training");
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId)) {
			if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation"))
				return false;
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "waiting");
			// Tag type 99 matches any numeric tag. An existing target or elapsed time is kept
			// rather than resampled or reset.
			if (!target.func_150297_b("wait_target_ticks", TAG_ANY_NUMERIC))
				target.func_74772_a("wait_target_ticks",
						sampleInvitationWaitTicks(player.func_70681_au()));
			if (!target.func_150297_b("wait_elapsed_ticks", TAG_ANY_NUMERIC))
				target.func_74772_a("wait_elapsed_ticks", 0L);
		} else if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId)) {
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "fugaku_briefing");
		} else {
			return false;
		}
		putMission(root, missionId, target);
		root.func_74778_a("tracked_clan_mission_id", missionId);
		return true;
	}

	public static long sampleInvitationWaitTicks(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Invitation wait sampling requires a random source.");
		int range = 360001;
		// nextInt(360001) gives 0 to 360000, so the wait is 216000 to 576000 ticks inclusive. At
		// 20 ticks per second that is 3 to 8 hours.
		return INVITATION_WAIT_MIN_TICKS + random.nextInt(range);
	}

	/**
	 * -1 stands for "no page reported" and is passed on to validation.
	 */
	public static void handleDialogueChoice(ServerPlayerEntity player, UUID sessionId, String choiceId) {
		handleDialogueChoice(player, sessionId, choiceId, -1);
	}

	public static void handleDialogueChoice(ServerPlayerEntity player, UUID sessionId, String choiceId,
			int reportedPageIndex) {
		if (player == null || sessionId == null || choiceId == null)
			return;
		DialogueSession session = DIALOGUE_SESSIONS.get(sessionId);
		// A player who does not own the session is ignored, and the session stays open for its
		// owner.
		if (session == null || !player.func_110124_au().equals(session.playerId))
			return;
		// The session is removed before it is validated, so every choice, valid or not, uses it
		// up. A repeated or replayed choice finds no session, and the dialogue has to be opened
		// again by interacting.
		DIALOGUE_SESSIONS.remove(sessionId);
		if (!isValidDialogueSession(player, session, choiceId, reportedPageIndex))
			return;
		CompoundNBT root = playerRoot(player);
		if ("iceeramen:itachi_fugaku_briefing_dialogue".equals(session.dialogueId)) {
			if ("meet_hokage".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing")) {
				setMissionStage(root, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing");
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Itachi received the Hokage's summons");
			}
		} else if ("iceeramen:itachi_hokage_briefing_dialogue".equals(session.dialogueId)) {
			if ("accept_anbu_mission".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")) {
				setMissionStage(root, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Itachi ANBU assignment accepted");
			}
		} else if ("iceeramen:itachi_shisui_report_dialogue".equals(session.dialogueId)) {
			if ("confide_in_shisui".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report"))
				completeItachiShacklingMission(player, true);
		} else if ("iceeramen:itachi_shisui_last_will_dialogue".equals(session.dialogueId)) {
			// "not_yet" leaves the mission unchanged. The consumed session means Shisui must be
			// spoken to again.
			if ("not_yet".equals(choiceId))
				return;
			if ("protect_them_both".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff")) {
				CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
				finale.func_74757_a("eye_handoff_received", true);
				finale.func_74778_a("stage", "shisui_fall");
				putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
				bumpRevision(root);
				savePlayerRoot(player, root);
				beginItachiShisuiFall(player, session.sourceId);
				requestSnapshot(player, "Shisui entrusted his remaining eye");
			}
		} else if ("iceeramen:itachi_hiruzen_crisis_briefing_dialogue".equals(session.dialogueId)) {
			if ("buy_time".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing")) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				night.func_74778_a("stage", "danzo_ultimatum");
				// The recorded Danzo actor is cleared on entering the ultimatum stage, so no
				// earlier actor id carries over.
				night.func_82580_o("danzo_actor_id");
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Hiruzen's crisis briefing complete");
			}
		} else if ("iceeramen:itachi_danzo_ultimatum_dialogue".equals(session.dialogueId)) {
			if ("protect_sasuke".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum")
					&& isCurrentItachiDanzoActor(player,
							(ShinobiNpcEntity.CustomEntity) player.func_71121_q().func_217461_a(session.sourceId))) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				// The actor is removed and the night roster is set up before the stage changes to
				// uchiha_district. Both operate on the same mission tag that is stored afterwards.
				removeItachiDanzoActor(player, night);
				initializeItachiNightRoster(player, night);
				night.func_74778_a("stage", "uchiha_district");
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Danzo's ultimatum accepted");
			}
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(session.dialogueId)) {
			if (!"continue".equals(choiceId))
				return;
			CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
			if ("active".equals(invitation.func_74779_i("state"))
					&& "contact".equals(invitation.func_74779_i("stage"))) {
				invitation.func_74778_a("stage", "travel");
				// The contact actor is removed once the invitation moves on to travel.
				removeContactActor(player, invitation);
				putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_orochimaru_invitation");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Orochimaru invitation continued");
			}
		} else if ("iceeramen:sasuke_orochimaru_sound_base".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if (!"accept_training".equals(choiceId))
				return;
			CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
			CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
			if (hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")
					&& "active".equals(invitation.func_74779_i("state"))
					&& "travel".equals(invitation.func_74779_i("stage"))
					&& mastery.func_74779_i("state").isEmpty())
				completeOrochimaruInvitationAndStartMastery(player, true);
		} else if ("iceeramen:sasuke_deidara_encounter_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if (!"continue".equals(choiceId))
				return;
			advanceHuntFromDeidara(player, session.sourceId);
		} else if ("iceeramen:sasuke_itachi_confrontation_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if ("face_itachi".equals(choiceId))
				beginHuntSeriousCombat(player, session.sourceId);
		} else if ("iceeramen:sasuke_surpassing_serpent_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if ("confront".equals(choiceId))
				beginSurpassingSerpentCombat(player, session.sourceId);
		}
	}

	public static void handleDialoguePageAdvance(ServerPlayerEntity player, UUID sessionId,
			int requestedPageIndex) {
		if (player == null || sessionId == null || requestedPageIndex < 1)
			return;
		DialogueSession session = DIALOGUE_SESSIONS.get(sessionId);
		if (session == null || !player.func_110124_au().equals(session.playerId))
			return;
		ClanMissionDialogueRegistry.DialogueDefinition definition =
				ClanMissionDialogueRegistry.get(session.dialogueId);
		if (definition == null || requestedPageIndex >= definition.getPageCount()
				|| !isDialogueSessionContextValid(player, session))
			return;
		// A page request that repeats or skips a page is ignored, and so is any index at or beyond
		// the page count. Pages only advance one at a time from 0. Unlike a choice, a rejected
		// advance does not consume the session.
		if (requestedPageIndex <= session.pageIndex)
			return;
		if (requestedPageIndex != session.pageIndex + 1)
			return;
		session.pageIndex = requestedPageIndex;
	}

	public static boolean interact(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
		// 64.0 is compared as a squared distance, which is 8 blocks. The same limit is used to
		// start the Surpassing Serpent fight.
		if (player == null || npc == null || !npc.func_70089_S()
				|| player.func_70068_e(npc) > STANDARD_DIALOGUE_DISTANCE_SQ)
			return false;
		// Any recognised mission NPC returns true even when no dialogue opens. Only an
		// unrecognised NPC, or one that is dead or out of range, returns false.
		if (isContactOrochimaru(npc)) {
			if (!isCurrentContactActor(player, npc))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_orochimaru_invitation");
			return true;
		}
		if (isItachiFugaku(npc)) {
			if (!isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing"))
				return true;
			openDialogue(player, npc, "iceeramen:itachi_fugaku_briefing_dialogue");
			return true;
		}
		if (isItachiHiruzen(npc)) {
			boolean anbuBriefing = isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission",
					"hokage_briefing");
			boolean crisisBriefing =
					isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
			// When both stages could apply, the crisis briefing takes precedence.
			if (!anbuBriefing && !crisisBriefing)
				return true;
			npc.func_70671_ap().func_75651_a(player, 90.0F, 90.0F);
			openDialogue(player, npc,
					crisisBriefing ? "iceeramen:itachi_hiruzen_crisis_briefing_dialogue"
							: "iceeramen:itachi_hokage_briefing_dialogue");
			return true;
		}
		if (isItachiDanzo(npc)) {
			if (!isCurrentItachiDanzoActor(player, npc)
					|| !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum"))
				return true;
			npc.func_70671_ap().func_75651_a(player, 90.0F, 90.0F);
			openDialogue(player, npc, "iceeramen:itachi_danzo_ultimatum_dialogue");
			return true;
		}
		if (isItachiShisui(npc)) {
			if (!isCurrentItachiShisuiActor(player, npc))
				return true;
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
					currentItachiShisuiAttempt(player, npc);
			// Shisui only talks in phase 0. Role 1 opens the report dialogue and role 2 opens the
			// last-will dialogue, each only at its matching stage.
			if (attempt == null || attempt.getPhase() != 0)
				return true;
			if (attempt.getRole() == 1
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report"))
				openDialogue(player, npc, "iceeramen:itachi_shisui_report_dialogue");
			else if (attempt.getRole() == 2
					&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff"))
				openDialogue(player, npc, "iceeramen:itachi_shisui_last_will_dialogue");
			return true;
		}
		if (isBaseOrochimaru(npc)) {
			if (!isEligible(player)
					|| !isActiveAtStage(player, "iceeramen:sasuke_orochimaru_invitation", "travel"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_orochimaru_sound_base");
			return true;
		}
		if (isSurpassingSerpentOrochimaru(npc)) {
			if (!isCurrentSurpassingSerpentActor(player, npc)
					|| !isSurpassingSerpentAwaitingDialogue(player))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_surpassing_serpent_dialogue");
			return true;
		}
		if (isHuntDeidaraContact(npc)) {
			if (!isCurrentHuntActor(player, npc) || !isHuntAtStage(player, "deidara_contact"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_deidara_encounter_dialogue");
			return true;
		}
		if (isHuntItachiContact(npc)) {
			if (!isCurrentHuntActor(player, npc) || !isHuntAtStage(player, "itachi_reveal"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_itachi_confrontation_dialogue");
			return true;
		}
		return false;
	}

	private static void openDialogue(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity source, String dialogueId) {
		// A player keeps at most one open dialogue session.
		Iterator<Map.Entry<UUID, DialogueSession>> iterator = DIALOGUE_SESSIONS.entrySet().iterator();
		while (iterator.hasNext())
			if (player.func_110124_au().equals(iterator.next().getValue().playerId))
				iterator.remove();
		UUID token = UUID.randomUUID();
		// The session expires 6000 ticks, about 5 minutes, after the player's world game time when
		// it opened.
		long expires = player.func_71121_q().func_82737_E() + 6000L;
		// The session is keyed by a random token rather than the player id, so only the token sent
		// to this player's client can answer it. The source NPC and dimension are recorded for
		// later context checks.
		DIALOGUE_SESSIONS.put(token,
				new DialogueSession(player.func_110124_au(), source.func_110124_au(),
						player.field_70170_p.func_234923_W_().func_240901_a_().toString(),
						dialogueId, expires));
		ClanMissionNetwork.openDialogue(player, token, dialogueId);
	}

	private static void beginSurpassingSerpentCombat(ServerPlayerEntity player, UUID actorId) {
		if (player == null || actorId == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		// The Surpassing Serpent attempt is stored in overworld data, and the player must actually
		// be in that overworld instance.
		if (overworld == null || player.field_70170_p != overworld)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				data.getSurpassingSerpentAttempt(player.func_110124_au());
		// Combat starts only from phase 0, and only with the actor recorded for this attempt. A
		// stale or different NPC id is ignored.
		if (attempt == null || !attempt.isActive() || attempt.getPhase() != 0
				|| !actorId.equals(attempt.getActorId()))
			return;
		ShinobiNpcEntity.CustomEntity actor = loadedSurpassingSerpentActor(overworld, attempt);
		if (actor == null || player.func_70068_e(actor) > STANDARD_DIALOGUE_DISTANCE_SQ)
			return;
		// The phase and start tick are set first. The actor then loses invulnerability, is healed
		// to full, and targets the player before the data is marked dirty and the client is
		// updated.
		attempt.setPhase(1, overworld.func_82737_E());
		actor.func_184224_h(false);
		actor.func_70606_j(actor.func_110138_aP());
		actor.func_70624_b(player);
		data.markSurpassingSerpentDirty();
		sendSurpassingSerpentProgress(player, 0, "phase_one");
		updateSurpassingSerpentBossBar(player, actor, attempt);
	}

	private static boolean isSurpassingSerpentAwaitingDialogue(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		// Awaiting dialogue means phase 0 and not transitioning. Combat active, checked below,
		// needs phase above 0, so the two are never both true.
		return attempt != null && attempt.isActive() && attempt.getPhase() == 0
				&& !attempt.isTransitioning();
	}

	private static boolean isSurpassingSerpentCombatActive(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		// A resolved roll ends the active combat even while the attempt stays active.
		return attempt != null && attempt.isActive() && attempt.getPhase() > 0
				&& !attempt.isTransitioning() && !attempt.isRollResolved();
	}

	/**
	 * Only a roll that has resolved and succeeded grants the proof and completes the mission.
	 * Unresolved or failed rolls leave state untouched.
	 */
	private static void reconcileSurpassingSerpentRoll(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		// Mission world data is always read from the overworld, whatever dimension the player is
		// in.
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
			ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		if (attempt == null || !attempt.isRollResolved() || !attempt.didRollSucceed()) {
			return;
		}

		awardSurpassingSerpentProof(player);
		completeSurpassingSerpent(player, true);
	}

	private static boolean isValidDialogueSession(ServerPlayerEntity player,
			@Nullable DialogueSession session, String choiceId, int reportedPageIndex) {
		if (!isDialogueSessionContextValid(player, session)) {
			return false;
		}
		ClanMissionDialogueRegistry.DialogueDefinition definition =
			ClanMissionDialogueRegistry.get(session.dialogueId);
		if (definition == null || !definition.hasChoice(choiceId)) {
			return false;
		}
		// A choice is accepted only on the last page. With 3 pages, finalPageIndex is 2, and both
		// the reported page and the server-tracked page must equal 2.
		int finalPageIndex = definition.getPageCount() - 1;
		// A negative reported page is tolerated only for a single-page dialogue, where it is
		// treated as page 0.
		if (reportedPageIndex < 0) {
			if (definition.getPageCount() != 1) {
				return false;
			}
			reportedPageIndex = 0;
		}
		if (reportedPageIndex != finalPageIndex
				|| session.pageIndex != finalPageIndex) {
			return false;
		}
		// hasChoice checks the whole dialogue. This check further requires the choice to belong to
		// the final page.
		return definition.getChoicesForPage(reportedPageIndex).stream()
			.anyMatch(choice -> choice.getId().equals(choiceId));
	}

	private static boolean isDialogueSessionContextValid(ServerPlayerEntity player,
			@Nullable DialogueSession session) {
		// The session is still valid on the tick equal to expiresAtTick and expires only after it.
		if (player == null || session == null
				|| !player.func_110124_au().equals(session.playerId)
				|| player.func_71121_q().func_82737_E() > session.expiresAtTick) {
			return false;
		}
		if (!session.dimensionId.equals(player.field_70170_p.func_234923_W_().func_240901_a_().toString())) {
			return false;
		}
		ClanMissionDialogueRegistry.DialogueDefinition definition =
			ClanMissionDialogueRegistry.get(session.dialogueId);
		// The stored page must lie in [0, pageCount). This guards later page lookups against a
		// definition whose page count has changed.
		if (definition == null || session.pageIndex < 0
				|| session.pageIndex >= definition.getPageCount()) {
			return false;
		}
		// The source is looked up by UUID in the player's current world. It must still be a living
		// ShinobiNpc custom entity within the per-dialogue range.
		Entity source = player.func_71121_q().func_217461_a(session.sourceId);
		if (!(source instanceof ShinobiNpcEntity.CustomEntity) || !source.func_70089_S()
				|| player.func_70068_e(source) > dialogueSessionDistanceSq(session.dialogueId)) {
			return false;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) source;
		// Each dialogue id has its own actor and stage check. Any id not handled below is
		// rejected.
		if ("iceeramen:sasuke_orochimaru_invitation".equals(session.dialogueId)) {
			return isCurrentContactActor(player, npc);
		}
		if ("iceeramen:sasuke_orochimaru_sound_base".equals(session.dialogueId)) {
			return isBaseOrochimaru(npc);
		}
		if ("iceeramen:sasuke_surpassing_serpent_dialogue".equals(session.dialogueId)) {
			return isCurrentSurpassingSerpentActor(player, npc)
				&& isSurpassingSerpentAwaitingDialogue(player);
		}
		if ("iceeramen:sasuke_deidara_encounter_dialogue".equals(session.dialogueId)) {
			return isHuntDeidaraContact(npc) && isCurrentHuntActor(player, npc)
				&& isHuntAtStage(player, "deidara_contact");
		}
		if ("iceeramen:itachi_fugaku_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiFugaku(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		}
		if ("iceeramen:itachi_hokage_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiHiruzen(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing");
		}
		if ("iceeramen:itachi_hiruzen_crisis_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiHiruzen(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
		}
		if ("iceeramen:itachi_danzo_ultimatum_dialogue".equals(session.dialogueId)) {
			return isItachiDanzo(npc) && isCurrentItachiDanzoActor(player, npc)
				&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum");
		}
		if ("iceeramen:itachi_shisui_report_dialogue".equals(session.dialogueId)) {
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
				currentItachiShisuiAttempt(player, npc);
			return attempt != null && attempt.getRole() == 1
				&& attempt.getPhase() == 0
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report");
		}
		if ("iceeramen:itachi_shisui_last_will_dialogue".equals(session.dialogueId)) {
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
				currentItachiShisuiAttempt(player, npc);
			return attempt != null && attempt.getRole() == 2
				&& attempt.getPhase() == 0
				&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff");
		}
		if ("iceeramen:sasuke_itachi_confrontation_dialogue".equals(session.dialogueId)) {
			return isHuntItachiContact(npc) && isCurrentHuntActor(player, npc)
				&& isHuntAtStage(player, "itachi_reveal");
		}
		return false;
	}

	/**
	 * Returns a squared distance to compare against distanceSq. 24 blocks gives 576 and 32 gives
	 * 1024. The default of 64.0 is 8 blocks squared, not 64 blocks.
	 */
	private static double dialogueSessionDistanceSq(String dialogueId) {
		if ("iceeramen:sasuke_orochimaru_invitation".equals(dialogueId)) {
			return 24.0 * 24.0;
		}
		if ("iceeramen:itachi_shisui_last_will_dialogue".equals(dialogueId)) {
			return 32.0 * 32.0;
		}
		return STANDARD_DIALOGUE_DISTANCE_SQ;
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT state = playerRoot(player);
		CompoundNBT snapshot = new CompoundNBT();
		String selectedPathId = selectedPathId(player, state);
		ClanMissionPathDefinition selectedPath = ClanMissionPathRegistry.require(selectedPathId);
		boolean eligible = isPathEligible(player, selectedPathId);
		String selectedMissionId = activeMissionId(state, selectedPath);
		// An active mission takes precedence. The path counts as complete only when nothing in it
		// is active and every mission is complete.
		boolean pathComplete = selectedMissionId.isEmpty() && isPathComplete(state, selectedPath);
		// The first unfinished mission is offered only to eligible players. Ineligible players get
		// the locked text instead.
		if (selectedMissionId.isEmpty() && eligible && !pathComplete) {
			selectedMissionId = firstUnfinishedMissionId(state, selectedPath);
		}

		// Itachi's next mission stays hidden until the previous one flags it as ready.
		boolean itachiWaiting = "iceeramen:itachi_uchiha".equals(selectedPathId)
			&& isComplete(state, "iceeramen:itachi_shackling_stakes_mission")
			&& !mission(state, "iceeramen:itachi_shackling_stakes_mission").func_74767_n("wait_ready")
			&& "iceeramen:itachi_mangekyo_awakening".equals(selectedMissionId);
		if (itachiWaiting) {
			selectedMissionId = "";
		}

		String rawTrackedMissionId = state.func_74779_i("tracked_clan_mission_id");
		// A stored tracked id is shown only when it is the selected mission and still active.
		// Otherwise the snapshot and tracker treat nothing as tracked.
		String visibleTrackedMissionId = !selectedMissionId.isEmpty()
			&& selectedMissionId.equals(rawTrackedMissionId)
			&& "active".equals(mission(state, selectedMissionId).func_74779_i("state"))
				? selectedMissionId
				: "";

		snapshot.func_74768_a("version", 4);
		snapshot.func_74778_a("path_id", selectedPathId);
		// Both keys carry the same path id.
		snapshot.func_74778_a("selected_path_id", selectedPathId);
		snapshot.func_74778_a("path_title", selectedPath.getTitle());
		snapshot.func_74778_a("path_tier", selectedPath.getTrackerTier());

		ListNBT availablePaths = new ListNBT();
		for (ClanMissionPathDefinition path : ClanMissionPathRegistry.all()) {
			if (!isAvailablePath(player, path.getId())) {
				continue;
			}
			CompoundNBT available = new CompoundNBT();
			available.func_74778_a("id", path.getId());
			available.func_74778_a("title", path.getTitle());
			available.func_74778_a("tier", path.getTrackerTier());
			available.func_74757_a("selected", path.getId().equals(selectedPathId));
			availablePaths.add(available);
		}
		snapshot.func_218657_a("available_paths", availablePaths);

		snapshot.func_74757_a("eligible", eligible);
		snapshot.func_74778_a("lock_reason", eligibilityFailure(player, selectedPathId));
		snapshot.func_74778_a("tracked_mission_id", visibleTrackedMissionId);
		// A missing key reads as 0, and negative stored values are clamped to 0.
		snapshot.func_74772_a("progress_revision",
			Math.max(0L, state.func_74763_f("progress_revision")));
		snapshot.func_74757_a("path_complete", pathComplete);

		ListNBT entries = new ListNBT();
		// The snapshot lists at most one mission entry, the selected one.
		if (!selectedMissionId.isEmpty()) {
			entries.add(createEntry(player, state, selectedMissionId,
				missionOrder(selectedMissionId)));
		}
		snapshot.func_218657_a("entries", entries);
		snapshot.func_74778_a("empty_state_text", selectedMissionId.isEmpty()
			? (pathComplete ? selectedPath.getCompleteText()
				: itachiWaiting ? "Shisui is investigating. Continue your training while you wait."
					: emptyStateTextForLockedPath(player, selectedPath))
			: "");
		snapshot.func_218657_a("tracker",
			createTracker(player, state, visibleTrackedMissionId, selectedPath));
		return snapshot;
	}

	/**
	 * Returns the first active mission in path order, or "" if none is active.
	 */
	private static String activeMissionId(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if ("active".equals(mission(root, id).func_74779_i("state"))) {
				return id;
			}
		}
		return "";
	}

	/**
	 * Returns "" when every mission on the path is complete.
	 */
	private static String firstUnfinishedMissionId(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if (!isComplete(root, id)) {
				return id;
			}
		}
		return "";
	}

	private static boolean isPathComplete(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if (!isComplete(root, id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Throws for ids absent from the registry. Callers pass ids taken from path definitions.
	 */
	private static int missionOrder(String id) {
		ClanMissionPathDefinition.MissionDefinition mission = ClanMissionPathRegistry.mission(id);
		if (mission == null) {
			throw new IllegalArgumentException("Unknown clan mission id: " + id + ".");
		}
		return mission.getOrder();
	}

	private static String emptyStateTextForLockedPath(ServerPlayerEntity player, ClanMissionPathDefinition path) {
		String failure = eligibilityFailure(player, path.getId());
		return failure.isEmpty() ? path.getLockedText() : failure;
	}

	private static CompoundNBT createEntry(ServerPlayerEntity player, CompoundNBT root, String id, int order) {
		CompoundNBT saved = mission(root, id);
		String state = saved.func_74779_i("state");
		boolean missionEligible = hasMissionRequirements(player, id);
		boolean complete = "complete".equals(state);
		boolean active = "active".equals(state);
		// Only these three ids can ever show AVAILABLE. Any other mission that has never started
		// stays LOCKED until something else sets its state.
		boolean available = missionEligible && state.isEmpty()
			&& ("iceeramen:sasuke_chidori_training".equals(id)
				|| "iceeramen:sasuke_orochimaru_invitation".equals(id)
				|| "iceeramen:itachi_shackling_stakes_mission".equals(id));

		CompoundNBT entry = new CompoundNBT();
		entry.func_74778_a("id", id);
		entry.func_74768_a("order", order);
		entry.func_74778_a("title", missionTitle(id));
		entry.func_74778_a("description", missionDescription(id, saved));
		// Status precedence is: complete, then active (PAUSED if requirements are now missing),
		// then available, then locked.
		entry.func_74778_a("status", complete ? "COMPLETE" : active ? (missionEligible ? "ACTIVE" : "PAUSED") : available ? "AVAILABLE" : "LOCKED");
		entry.func_74778_a("prerequisites", missionPrerequisites(id));
		entry.func_74778_a("reward", missionReward(id));
		JutsuRequirement rewardRequirement = missionRewardRequirement(id);
		entry.func_74757_a("placeholder", rewardRequirement != null && rewardRequirement.isPlaceholder());
		entry.func_74778_a("reward_status", entry.func_74767_n("placeholder") ? "Not yet castable" : "");
		int progress = missionProgress(player, id, saved, complete);
		int target = missionTarget(id);
		entry.func_74768_a("progress", progress);
		entry.func_74768_a("target", target);
		entry.func_74772_a("progress_revision",
			Math.max(0L, root.func_74763_f("progress_revision")));
		entry.func_74757_a("can_accept", available && !"iceeramen:sasuke_chidori_current_mastery".equals(id));
		// can_track and can_untrack never both hold. A paused mission cannot be tracked but can
		// still be untracked.
		entry.func_74757_a("can_track", active && missionEligible
			&& !id.equals(root.func_74779_i("tracked_clan_mission_id")));
		entry.func_74757_a("can_untrack", active && id.equals(root.func_74779_i("tracked_clan_mission_id")));
		appendRetryMetadata(player, id, entry);
		return entry;
	}

	/**
	 * For completed missions this returns the value of missionTarget, so the bar shows full.
	 * Chidori mastery is the exception and always reports the stored kill count clamped to
	 * 0..1000.
	 */
	private static int missionProgress(ServerPlayerEntity player, String id, CompoundNBT saved, boolean complete) {
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			return MathHelper.func_76125_a(saved.func_74762_e("prisoner_kills"), 0, PRISONER_KILL_TARGET);
		}
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			return complete ? SEVERING_BONDS_TARGET : severingBondsProgress(player);
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			if (complete) {
				return SURPASSING_SERPENT_TARGET;
			}
			String stage = saved.func_74779_i("stage");
			// Stages "transition" and "phase_two" count as the first of two steps. Any other stage
			// counts as 0.
			return "transition".equals(stage) || "phase_two".equals(stage) ? 1 : 0;
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			return complete ? HUNT_FOR_ITACHI_TARGET : 0;
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			return complete ? FATED_BROTHERS_TARGET : 0;
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			return complete ? ITACHI_ANBU_TARGET : itachiAnbuProgress(player);
		}
		if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
			return complete ? 1 : 0;
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			return complete ? ITACHI_NIGHT_TARGET : itachiNightProgress(saved);
		}
		return complete ? 1 : 0;
	}

	/**
	 * These targets must agree with missionProgress and with the inline target table in
	 * createTracker.
	 */
	private static int missionTarget(String id) {
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			return PRISONER_KILL_TARGET;
		}
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			return SEVERING_BONDS_TARGET;
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			return SURPASSING_SERPENT_TARGET;
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			return ITACHI_ANBU_TARGET;
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			return ITACHI_NIGHT_TARGET;
		}
		return 1;
	}

	/**
	 * Returns 0 when there is no attempt. Otherwise the stored progress is clamped to 0..3.
	 */
	private static int severingBondsProgress(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return 0;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return 0;
		}
		ClanMissionWorldData.SeveringBondsAttempt attempt =
			ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
		return attempt == null ? 0 : MathHelper.func_76125_a(attempt.getProgress(), 0, SEVERING_BONDS_TARGET);
	}

	private static int itachiAnbuProgress(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return 0;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return 0;
		}
		ClanMissionWorldData.ItachiAnbuAttempt attempt =
			ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
		return attempt == null ? 0 : MathHelper.func_76125_a(attempt.getProgress(), 0, ITACHI_ANBU_TARGET);
	}

	private static int itachiNightProgress(CompoundNBT saved) {
		if (saved == null) {
			return 0;
		}
		// One bit per defeated target, limited to the lowest 50 bits.
		long mask = saved.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
		// For example, a mask with bits 0, 1 and 3 set counts 3 of 50 targets. Bits above 49 are
		// dropped by the mask before counting.
		return MathHelper.func_76125_a(Long.bitCount(mask), 0, ITACHI_NIGHT_TARGET);
	}

	private static CompoundNBT createTracker(ServerPlayerEntity player, CompoundNBT root,
			String visibleTrackedMissionId, ClanMissionPathDefinition path) {
		CompoundNBT tracker = new CompoundNBT();
		String trackedId = visibleTrackedMissionId;
		// An unknown id yields an empty compound, whose state reads as "", so the tracker is
		// inactive.
		CompoundNBT saved = isKnownMission(trackedId)
			? mission(root, trackedId) : new CompoundNBT();
		boolean active = isKnownMission(trackedId)
			&& "active".equals(saved.func_74779_i("state"));
		boolean missionEligible = active && hasMissionRequirements(player, trackedId);
		tracker.func_74757_a("active", active);
		// Retry fields are written before the active check, so an inactive tracker still carries
		// them.
		appendRetryMetadata(player, trackedId, tracker);
		if (!active) {
			return tracker;
		}

		tracker.func_74778_a("category_label", "CLAN MISSION");
		tracker.func_74778_a("id", trackedId);
		tracker.func_74778_a("title", missionTitle(trackedId));
		tracker.func_74778_a("tier", path.getTrackerTier());
		tracker.func_74778_a("stage_label", trackerStage(trackedId, saved));
		tracker.func_74778_a("description", missionDescription(trackedId, saved));
		// The tracker is only built for active missions, so complete is passed as false. Missions
		// not listed here, such as the Mangekyo one, show progress 0.
		int progress = "iceeramen:sasuke_chidori_current_mastery".equals(trackedId)
			? MathHelper.func_76125_a(saved.func_74762_e("prisoner_kills"), 0, PRISONER_KILL_TARGET)
			: "iceeramen:sasuke_severing_bonds".equals(trackedId)
				? severingBondsProgress(player)
				: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId)
					? missionProgress(player, trackedId, saved, false)
					: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId)
						? missionProgress(player, trackedId, saved, false)
						: "iceeramen:sasuke_fated_brothers".equals(trackedId)
							? missionProgress(player, trackedId, saved, false)
					: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId)
				? itachiAnbuProgress(player)
				: "iceeramen:itachi_night_of_tragedy".equals(trackedId)
					? itachiNightProgress(saved) : 0;
		// This target table must match missionTarget for the ids it lists. Every other id gets 0
		// here rather than 1, so the progress text below skips "progress / target" and falls
		// through to the stage-based strings.
		int target = "iceeramen:sasuke_chidori_current_mastery".equals(trackedId) ? PRISONER_KILL_TARGET
			: "iceeramen:sasuke_severing_bonds".equals(trackedId) ? SEVERING_BONDS_TARGET
			: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId) ? SURPASSING_SERPENT_TARGET
			: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId) ? HUNT_FOR_ITACHI_TARGET
			: "iceeramen:sasuke_fated_brothers".equals(trackedId) ? FATED_BROTHERS_TARGET
			: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId) ? ITACHI_ANBU_TARGET
			: "iceeramen:itachi_night_of_tragedy".equals(trackedId) ? ITACHI_NIGHT_TARGET : 0;
		tracker.func_74768_a("progress", progress);
		tracker.func_74768_a("target", target);
		String progressText = "iceeramen:sasuke_severing_bonds".equals(trackedId)
			? severingBondsProgressText(player, progress)
			: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId)
				? surpassingSerpentProgressText(saved)
				: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId)
					? huntForItachiProgressText(saved)
					: "iceeramen:sasuke_fated_brothers".equals(trackedId)
						? fatedBrothersProgressText(player, saved)
					: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId)
				? itachiAnbuProgressText(player, saved, progress)
				: "iceeramen:itachi_mangekyo_awakening".equals(trackedId)
					? "Witness Shisui's final choice"
					: "iceeramen:itachi_night_of_tragedy".equals(trackedId)
						? itachiNightProgressText(saved, progress)
						: target > 0 ? progress + " / " + target
							: "iceeramen:sasuke_chidori_training".equals(trackedId) ? "Training pass pending"
								: "contact".equals(saved.func_74779_i("stage")) ? "Orochimaru has arrived"
									: "travel".equals(saved.func_74779_i("stage")) ? "Travel to the Sound Base"
										: "Wait for Orochimaru to contact you.";
		tracker.func_74778_a("progress_text", progressText);
		tracker.func_74778_a("ready_text", "");
		// This warning is shown only when the tracked mission is active but its path requirements
		// are no longer met.
		tracker.func_74778_a("warning_text", missionEligible
			? "" : path.getTitle() + " path requirements are missing. Progress is paused.");
		tracker.func_74778_a("accent", "gold");
		tracker.func_74757_a("complete_ready", false);
		tracker.func_74757_a("auto_ready", false);
		addNavigation(player, tracker, trackedId, saved, missionEligible);
		return tracker;
	}

	private static void appendRetryMetadata(ServerPlayerEntity player, String missionId, CompoundNBT target) {
		long deadline = clanBossRetryDeadline(player, missionId);
		// Only a positive deadline marks a retry as active. Otherwise the tick is written as 0 and
		// the label as empty.
		boolean active = deadline > 0L;
		target.func_74757_a("retry_active", active);
		target.func_74772_a("retry_deadline_tick", active ? deadline : 0L);
		target.func_74778_a("retry_label", active ? clanBossRetryLabel(missionId) : "");
	}

	/**
	 * Returns the tick when a failed clan boss encounter may be retried, or 0 when nothing is
	 * pending. Negative stored ticks are clamped to 0. A missing server, overworld or mission, or
	 * a mission that is not "active", also gives 0.
	 */
	private static long clanBossRetryDeadline(@Nullable ServerPlayerEntity player, String id) {
		if (player == null || player.func_184102_h() == null
				|| !isKnownMission(id)) return 0L;
		CompoundNBT saved = mission(playerRoot(player), id);
		if (!"active".equals(saved.func_74779_i("state"))) return 0L;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return 0L;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		// Only while Kakashi is absent (no stored id) does his respawn tick count; while he is
		// present there is nothing to wait for.
		if ("iceeramen:sasuke_chidori_training".equals(id)) return data.getKakashiId() == null
				? Math.max(0L, data.getKakashiRespawnTick()) : 0L;
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			ClanMissionWorldData.SeveringBondsAttempt attempt = data
					.getSeveringBondsAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			ClanMissionWorldData.HuntForItachiAttempt attempt = data
					.getHuntForItachiAttempt(player.func_110124_au());
			// Hunt for Itachi reports a deadline only in the "retry" stage, even when an inactive
			// attempt exists in another stage.
			return attempt == null || attempt.isActive() || !"retry".equals(saved
					.func_74779_i("stage")) ? 0L : Math.max(0L,
					attempt.getRetryTick());
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			ClanMissionWorldData.FatedBrothersAttempt attempt = data
					.getFatedBrothersAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		// The ANBU deadline applies only during "root_ambush"; other stages of this mission fall
		// through to 0.
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)
				&& "root_ambush".equals(saved.func_74779_i("stage"))) {
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data
					.getItachiAnbuAttempt(player.func_110124_au());
			return attempt == null || attempt.isActive()
					? 0L : Math.max(0L, attempt.getRetryTick());
		}
		return 0L;
	}

	/**
	 * The fallback label covers any mission with no dedicated retry wording.
	 */
	private static String clanBossRetryLabel(String id) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Kakashi respawns";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Team 7 regroups";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) return "Orochimaru respawns";
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id) || "iceeramen:sasuke_fated_brothers".equals(id))
			return "Itachi respawns";
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Masked operatives regroup";
		return "Encounter retries";
	}

	private static String severingBondsProgressText(@Nullable ServerPlayerEntity player, int progress) {
		if (player != null && player.func_184102_h() != null) {
			ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
			if (overworld != null) {
				ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData
						.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
				// Regrouping is shown only after the attempt ended and while its retry tick is
				// still later than the overworld game time. Once that tick passes, the plain count
				// returns.
				if (attempt != null && !attempt.isActive()
						&& attempt.getRetryTick() > overworld.func_82737_E())
					return progress + " / " + SEVERING_BONDS_TARGET + " - Team 7 is regrouping.";
			}
		}
		return progress + " / " + SEVERING_BONDS_TARGET;
	}

	private static String itachiAnbuProgressText(@Nullable ServerPlayerEntity player,
			CompoundNBT saved, int progress) {
		// The "shisui_report" stage replaces the counter entirely, even if a retry is still
		// pending.
		if ("shisui_report".equals(saved.func_74779_i("stage")))
			return "Report the Root ambush to Shisui";
		if (player != null && player.func_184102_h() != null) {
			ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
			ClanMissionWorldData.ItachiAnbuAttempt attempt = overworld == null ? null
					: ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
			// The null check on attempt guards overworld too, since attempt is null whenever
			// overworld is.
			if (attempt != null && !attempt.isActive()
					&& attempt.getRetryTick() > overworld.func_82737_E()) {
				return progress + " / " + ITACHI_ANBU_TARGET + " - The masked operatives are regrouping.";
			}
		}
		return progress + " / " + ITACHI_ANBU_TARGET;
	}

	private static String itachiNightProgressText(CompoundNBT saved, int progress) {
		String stage = saved.func_74779_i("stage");
		if ("hiruzen_crisis_briefing".equals(stage)) return "Speak with Hiruzen about the coup";
		if ("danzo_ultimatum".equals(stage)) return "Hear Danzo's ultimatum";
		// Night of Tragedy counts against a fixed total of 50 outside its two briefing stages.
		return progress + " / " + ITACHI_NIGHT_TARGET + " Uchiha defeated";
	}

	private static void addNavigation(ServerPlayerEntity player, CompoundNBT data, String id,
			CompoundNBT saved, boolean unlocked) {
		// All three flags are cleared first so that none of the early returns leave flags from an
		// earlier mission or stage in the data tag.
		data.func_74757_a("navigation_active", false);
		data.func_74757_a("navigation_bounds_active", false);
		data.func_74757_a("navigation_cylindrical_arrival", false);
		// A locked mission, or a live encounter for this player, gets no marker even though the
		// flags were just reset.
		if (!unlocked || shouldSuspendClanNavigation(player, id)) return;
		BlockPos target = null; String label = ""; int radius = 8;
		boolean cylindricalArrival = false;
		if ("iceeramen:sasuke_chidori_training".equals(id)) {
			target = KAKASHI_POS; label = "Kakashi's Training Ground"; radius = 20;
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(id) && "travel".equals(saved.func_74779_i("stage"))) {
			target = SOUND_BASE_POS; label = "Sound Base"; radius = 8;
		} else if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			target = PRISONER_YARD_POS; label = "Orochimaru's Prisoner Yard"; radius = 96;
		} else if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			target = severingNavigationTarget(player); label = "Sound Base Outskirts"; radius = 20;
		} else if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			target = surpassingSerpentNavigationTarget(player); label = "Orochimaru's Chamber"; radius = 20;
		} else if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage)) {
				target = HUNT_DEIDARA_POS; label = "Deidara's Trail"; radius = 20;
			} else if ("seek_itachi".equals(stage)) {
				target = HUNT_ITACHI_TRAIL_POS; label = "Itachi's Trail"; radius = 20;
			} else {
				target = huntItachiNavigationTarget(player); label = "Itachi's Trail"; radius = 20;
			}
		} else if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			String stage = saved.func_74779_i("stage");
			// "retry" is the only stage whose target depends on attempt state and not on the stage
			// alone.
			boolean rooftop = "fated_rooftop".equals(stage)
					|| "fated_transfer".equals(stage) || ("retry".equals(stage)
							&& isFatedBrothersRooftopReplay(player));
			target = rooftop ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
			label = rooftop ? "Uchiha Hideout Rooftop" : "Itachi's Trail";
			radius = 20;
		} else if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("fugaku_briefing".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, false);
				label = "Uchiha District"; radius = 8;
			} else if ("hokage_briefing".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, true);
				label = "Hokage Office"; radius = 8;
			} else if ("root_ambush".equals(stage)) {
				target = ITACHI_ANBU_POS; label = "ANBU Mission Site";
				radius = 12; cylindricalArrival = true;
			} else if ("shisui_report".equals(stage)) {
				target = ITACHI_SHISUI_REPORT_POS; label = "Shisui's Meeting Place"; radius = 8;
			}
		} else if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
			target = ITACHI_SHISUI_CLIFF_POS; label = "Shisui's Cliff"; radius = 8;
		} else if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("hiruzen_crisis_briefing".equals(stage) || "danzo_ultimatum".equals(stage)) {
				target = itachiSharedContactNavigationTarget(player, true);
				label = "Hokage Office"; radius = 8;
			} else if ("uchiha_district".equals(stage)) {
				target = ITACHI_UCHIHA_DISTRICT_POS;
				label = "Uchiha District"; radius = 8;
				// Bounding box of the Uchiha district
				data.func_74757_a("navigation_bounds_active", true);
				data.func_74768_a("navigation_min_x", ITACHI_DISTRICT_MIN_X);
				data.func_74768_a("navigation_max_x", ITACHI_DISTRICT_MAX_X);
				data.func_74768_a("navigation_min_z", ITACHI_DISTRICT_MIN_Z);
				data.func_74768_a("navigation_max_z", ITACHI_DISTRICT_MAX_Z);
			}
		}
		if (target == null) return;
		data.func_74757_a("navigation_active", true);
		data.func_74778_a("navigation_label", label);
		data.func_74778_a("navigation_dimension", "minecraft:overworld");
		// Cylindrical arrival stores navigation_x/y/z as doubles, with X and Z moved to the block
		// centre (-1381 becomes -1380.5). The other branch stores the same keys as ints, so a
		// reader must accept both tag types.
		if (cylindricalArrival) {
			data.func_74757_a("navigation_cylindrical_arrival", true);
			data.func_74768_a("navigation_vertical_tolerance", 8);
			data.func_74780_a("navigation_x", target.func_177958_n() + 0.5D);
			data.func_74780_a("navigation_y", target.func_177956_o());
			data.func_74780_a("navigation_z", target.func_177952_p() + 0.5D);
		} else {
			data.func_74768_a("navigation_x", target.func_177958_n());
			data.func_74768_a("navigation_y", target.func_177956_o());
			data.func_74768_a("navigation_z", target.func_177952_p());
		}
		data.func_74768_a("navigation_radius", radius);
	}

	/**
	 * Navigation pauses while this player's encounter for the mission is active. The check applies
	 * only when the player is in the overworld instance itself (reference comparison), so in any
	 * other dimension it never suspends.
	 */
	private static boolean shouldSuspendClanNavigation(ServerPlayerEntity player, String id) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld) return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			ClanMissionWorldData.SeveringBondsAttempt attempt = data
					.getSeveringBondsAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			ClanMissionWorldData.HuntForItachiAttempt attempt = data
					.getHuntForItachiAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			ClanMissionWorldData.FatedBrothersAttempt attempt = data
					.getFatedBrothersAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data
					.getItachiAnbuAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			ClanMissionWorldData.ItachiNightAttempt attempt = data
					.getItachiNightAttempt(player.func_110124_au());
			return attempt != null && attempt.isActive();
		}
		return false;
	}

	/**
	 * True only for a rooftop replay whose roll did not succeed. addNavigation relies on this to
	 * point "retry" back to the rooftop instead of the trail.
	 */
	private static boolean isFatedBrothersRooftopReplay(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h()
				.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData
				.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		return attempt != null && attempt.isRooftopReplay()
				&& !attempt.didRollSucceed();
	}

	/**
	 * Falls back to the authored position when the server or overworld is missing or resolution
	 * returns null.
	 */
	private static BlockPos severingNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return SEVERING_BONDS_POS;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveSeveringSpawnPosition(overworld, SEVERING_BONDS_POS);
		return resolved == null ? SEVERING_BONDS_POS : resolved;
	}

	private static BlockPos surpassingSerpentNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return SURPASSING_SERPENT_POS;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveAuthoredColumnSpawn(overworld, SURPASSING_SERPENT_POS);
		return resolved == null ? SURPASSING_SERPENT_POS : resolved;
	}

	private static BlockPos huntItachiNavigationTarget(
			@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return HUNT_ITACHI_TRAIL_POS;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		BlockPos resolved = overworld == null ? null
				: resolveAuthoredColumnSpawn(overworld, HUNT_ITACHI_POS);
		// The fallback is the trail marker, not HUNT_ITACHI_POS, so a failed resolution points at
		// the trail.
		return resolved == null ? HUNT_ITACHI_TRAIL_POS : resolved;
	}
	
	/**
	 * Hiruzen's office always uses its authored position. Fugaku's keeps X and Z and takes the Y
	 * stored in world data once one has been resolved.
	 */
	private static BlockPos itachiSharedContactNavigationTarget(
			@Nullable ServerPlayerEntity player, boolean hiruzen) {
		BlockPos authored = hiruzen ? ITACHI_HIRUZEN_POS : ITACHI_FUGAKU_POS;
		if (hiruzen) return authored;
		if (player == null || player.func_184102_h() == null) return authored;
		ServerWorld overworld = player.func_184102_h().func_71218_a(
				World.field_234918_g_);
		if (overworld == null) return authored;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		if (!data.hasResolvedFugakuY()) return authored;
		int y = data.getResolvedFugakuY();
		return new BlockPos(authored.func_177958_n(), y, authored.func_177952_p());
	
	}

	private static String missionTitle(String id) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Kakashi's Chidori Training";
		if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) return "Orochimaru's Invitation";
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "Chidori Current Mastery";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Severing Bonds";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) return "Surpassing the Serpent";
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Shadows Within the ANBU";
		if ("iceeramen:itachi_mangekyo_awakening".equals(id)) return "Shisui's Last Will";
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) return "Night of Tragedy";
		if ("iceeramen:sasuke_fated_brothers".equals(id)) return "Fated Brothers";
		// Any id not listed above, including unknown ones, is titled "Hunt for Itachi".
		return "Hunt for Itachi";
	}

	private static String missionDescription(String id, CompoundNBT saved) {
		if ("iceeramen:sasuke_chidori_training".equals(id)) return "Defeat Kakashi and unlock Chidori.";
		if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("contact".equals(stage)) return "Orochimaru has found you. Speak with him.";
			if ("travel".equals(stage)) return "Seek Orochimaru at the Sound Base.";
			return "Wait for Orochimaru to contact you.";
		}
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "Defeat Orochimaru's prisoners to master Chidori Current.";
		if ("iceeramen:sasuke_severing_bonds".equals(id)) return "Survive Team 7's assault and defeat Naruto, Sakura, and Sai.";
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id))
			return "Orochimaru's failing vessel can no longer contain him. He intends to claim your body as his next. Return to the deepest chamber of the Sound Base and end the master you have surpassed.";
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			String stage = saved.func_74779_i("stage");
			return "fated_rooftop".equals(stage) || "fated_transfer".equals(stage)
					? "Confront Itachi beneath the final shape of his power."
					: "Face Itachi again and carry your battle to its final ground.";
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("fugaku_briefing".equals(stage)) return "Speak with Fugaku about the Hokage's summons.";
			if ("hokage_briefing".equals(stage)) return "Report to Hiruzen in the Hokage Office.";
			if ("root_ambush".equals(stage)) return "Travel to your first ANBU assignment and survive the masked ambush.";
			return "Tell Shisui that a force inside the village may be moving against the Uchiha.";
		}
		if ("iceeramen:itachi_mangekyo_awakening".equals(id))
			return "shisui_fall".equals(saved.func_74779_i("stage"))
					? "Remain at the cliff and witness Shisui's final choice."
					: "Meet Shisui after his investigation.";
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			String stage = saved.func_74779_i("stage");
			if ("hiruzen_crisis_briefing".equals(stage))
				return "Return to Hiruzen and report the crisis surrounding the Uchiha coup.";
			if ("danzo_ultimatum".equals(stage))
				return "Hear the choice Danzo has prepared for you.";
			return "Defeat the Uchiha shinobi defending the district.";
		}
		// Every id not matched above is read with Hunt for Itachi stages. An unknown stage gets
		// the generic resume text.
		String stage = saved.func_74779_i("stage");
		if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage))
			return "Search the Akatsuki's trail for any sign of Itachi.";
		if ("seek_itachi".equals(stage) || "itachi_shadow".equals(stage))
			return "Follow the trail Deidara revealed and find Itachi.";
		if ("itachi_reveal".equals(stage)) return "Speak with Itachi's true apparition.";
		if ("itachi_phase_one".equals(stage) || "itachi_transition".equals(stage)
				|| "itachi_phase_two".equals(stage))
			return "See through Itachi's fire and illusion.";
		return "Resume your hunt for Itachi.";
	}

    /**
     * Chidori training and any unlisted id get only the base Sasuke path requirements.
     */
    private static String missionPrerequisites(String id) {
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            return "Itachi Uchiha, Itachi Base Sharingan, and Crow Genjutsu";
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return "Complete Shadows Within the ANBU and wait two eligible online hours";
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            return "Complete Shisui's Last Will and awaken Itachi Mangekyo Sharingan";
        }
        final String path = "Sasuke Uchiha, Sharingan, and Sharingan Genjutsu";
        if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
            return path + "; complete Kakashi's Chidori Training";
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
            return path + "; accept Orochimaru's training at the Sound Base";
        }
        if ("iceeramen:sasuke_severing_bonds".equals(id)) {
            return path + "; complete Chidori Current Mastery";
        }
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
            return path + "; complete Severing Bonds and unlock Chidori Spear";
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return path + "; surpass Orochimaru and unlock Kirin";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return path + "; complete Hunt for Itachi and unlock Kirin";
        }
        return path;
    }

    /**
     * The three Itachi ids return fixed text before the registry lookup. Hunt for Itachi and Fated
     * Brothers show an empty reward. Any id with no reward requirement, including the invitation
     * and unknown ids, gets the Orochimaru access text.
     */
    private static String missionReward(String id) {
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return "";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return "";
        }
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Shackling Stakes";
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) return "Itachi Mangekyo Sharingan";
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) return "Amaterasu";
        JutsuRequirement reward = missionRewardRequirement(id);
        if (reward != null)
            return reward.getDisplayName() + (reward.isPlaceholder() ? " (Not yet castable)" : "");
        return "Access to Orochimaru's training";
    }

    /**
     * Null means the mission grants no jutsu, and callers fall back to fixed text.
     */
    private static JutsuRequirement missionRewardRequirement(String id) {
        if ("iceeramen:sasuke_chidori_training".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori");
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori_current");
        }
        if ("iceeramen:sasuke_severing_bonds".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori_spear");
        }
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_kirin");
        }
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_shackling_stakes");
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_ms");
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_amatersu_fireball");
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return null;
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return null;
        }
        return null;
    }

    /**
     * saved must not be null. A missing stage reads as "", so each mission shows its last listed
     * label. Ids not matched above, such as surpassing_the_serpent, use the Orochimaru fight
     * labels.
     */
    private static String trackerStage(String id, CompoundNBT saved) {
        if ("iceeramen:sasuke_chidori_training".equals(id)) return "TRAIN WITH KAKASHI";
        if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
            if ("contact".equals(saved.func_74779_i("stage"))) return "SPEAK WITH OROCHIMARU";
            if ("travel".equals(saved.func_74779_i("stage"))) return "FIND THE SOUND BASE";
            return "AWAIT THE INVITATION";
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "PRISONERS DEFEATED";
        if ("iceeramen:sasuke_severing_bonds".equals(id)) return "TEAM 7 DEFEATED";
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            String stage = saved.func_74779_i("stage");
            if ("fugaku_briefing".equals(stage)) return "SPEAK WITH FUGAKU";
            if ("hokage_briefing".equals(stage)) return "REPORT TO THE HOKAGE";
            if ("shisui_report".equals(stage)) return "REPORT TO SHISUI";
            return "MASKED OPERATIVES DEFEATED";
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return "shisui_fall".equals(saved.func_74779_i("stage")) ? "WITNESS SHISUI'S FALL"
                    : "SHISUI'S LAST WILL";
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            String stage = saved.func_74779_i("stage");
            if ("hiruzen_crisis_briefing".equals(stage)) return "SPEAK WITH HIRUZEN";
            if ("danzo_ultimatum".equals(stage)) return "HEAR DANZO'S ULTIMATUM";
            return "UCHIHA DEFEATED";
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            String huntStage = saved.func_74779_i("stage");
            if ("seek_deidara".equals(huntStage)) return "SEARCH FOR ITACHI";
            if ("deidara_contact".equals(huntStage)) return "CONFRONT DEIDARA";
            if ("seek_itachi".equals(huntStage)) return "FOLLOW ITACHI'S TRAIL";
            if ("itachi_shadow".equals(huntStage)) return "BREAK THE SHADOW";
            if ("itachi_reveal".equals(huntStage)) return "SPEAK WITH ITACHI";
            if ("itachi_phase_one".equals(huntStage)) return "TRIAL BY FIRE";
            if ("itachi_transition".equals(huntStage)) return "CROW ILLUSION";
            if ("itachi_phase_two".equals(huntStage)) return "SHACKLING ILLUSION";
            return "REGATHER YOUR STRENGTH";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            String fatedStage = saved.func_74779_i("stage");
            if ("fated_transfer".equals(fatedStage)) return "ASCEND TO THE ROOFTOP";
            if ("fated_rooftop".equals(fatedStage)) return "FINAL RESOLVE";
            if ("retry".equals(fatedStage)) return "REGATHER YOUR STRENGTH";
            return "FACE ITACHI AGAIN";
        }
        String stage = saved.func_74779_i("stage");
        if ("phase_one".equals(stage)) return "FAILING VESSEL";
        if ("transition".equals(stage)) return "BODY SHEDDING";
        if ("phase_two".equals(stage)) return "DESPERATE REBIRTH";
        if ("retry".equals(stage)) return "OROCHIMARU IS RECOVERING";
        return "CONFRONT OROCHIMARU";
    }

    /**
     * This can rewrite and save selected_path_id as a side effect through selectedPathId.
     */
    public static boolean isEligible(ServerPlayerEntity player) {
        if (player == null) return false;
        CompoundNBT root = playerRoot(player);
        return isPathEligible(player, selectedPathId(player, root));
    }

    private static boolean isPathEligible(ServerPlayerEntity player, String pathId) {
        return player != null && !UchihaLegacyPaths.legacyPathClosed(player, pathId)
                && isPathEligibleIgnoringChapters(player, pathId);
    }

    private static boolean isPathEligibleIgnoringChapters(ServerPlayerEntity player,
            String pathId) {
        // Only the Itachi and Sasuke path ids can pass. Any other path id returns false.
        if (player == null || !ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                || !ShinobiUnlockService.hasUnlock(player, pathId))
            return false;
        if ("iceeramen:itachi_uchiha".equals(pathId)) {
            return JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan_itachi")
                    && JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_itachi_crow_genjutsu");
        }
        return "iceeramen:sasuke_uchiha".equals(pathId)
                && JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan")
                && JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_sasuke_genjutsu");
    }

    private static boolean isAvailablePath(ServerPlayerEntity player, String pathId) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                && ShinobiUnlockService.hasUnlock(player, pathId);
    }

    /**
     * Takes the Uchiha unlock as a parameter so that a caller checking both paths looks it up
     * once.
     */
    private static boolean isAvailablePath(ServerPlayerEntity player, String pathId,
            boolean uchihaUnlocked) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null && uchihaUnlocked
                && ShinobiUnlockService.hasUnlock(player, pathId);
    }

    /**
     * Checks run in the same order as isPathEligible, so the first unmet rule is reported. An
     * empty string means nothing is missing. Any path other than Itachi is reported as the Sasuke
     * path.
     */
    private static String eligibilityFailure(ServerPlayerEntity player, String pathId) {
        if (player == null) return "Player data is unavailable.";
        if (UchihaLegacyPaths.legacyPathClosed(player, pathId))
            return UchihaLegacyPaths.closedText(pathId);
        if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha"))
            return "Requires the Uchiha clan.";
        if (!ShinobiUnlockService.hasUnlock(player, pathId)) {
            return "iceeramen:itachi_uchiha".equals(pathId)
                    ? "Requires the Itachi Uchiha clan path."
                    : "Requires the Sasuke Uchiha clan path.";
        }
        if ("iceeramen:itachi_uchiha".equals(pathId)) {
            if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan_itachi"))
                return "Requires Itachi Base Sharingan.";
            if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_itachi_crow_genjutsu"))
                return "Requires Crow Genjutsu.";
            return "";
        }
        if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan"))
            return "Requires Sharingan.";
        if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_sasuke_genjutsu"))
            return "Requires Sharingan Genjutsu.";
        return "";
    }

    /**
     * True only when the mission is the tracked one and its state is active. An active mission
     * that is not tracked returns false.
     */
    public static boolean isActiveTracked(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId) || !hasMissionRequirements(player, missionId))
            return false;
        CompoundNBT root = playerRoot(player);
        return missionId.equals(root.func_74779_i("tracked_clan_mission_id"))
                && "active".equals(mission(root, missionId).func_74779_i("state"));
    }

    private static boolean isActiveMission(ServerPlayerEntity player, String missionId) {
        return player != null && isKnownMission(missionId)
                && hasMissionRequirements(player, missionId)
                && "active".equals(mission(playerRoot(player), missionId).func_74779_i("state"));
    }

    /**
     * stage must not be null. The known-mission check happens inside hasMissionRequirements.
     */
    private static boolean isActiveAtStage(ServerPlayerEntity player, String missionId,
            String stage) {
        if (player == null || !hasMissionRequirements(player, missionId)) return false;
        CompoundNBT saved = mission(playerRoot(player), missionId);
        return "active".equals(saved.func_74779_i("state")) && stage.equals(saved.func_74779_i("stage"));
    }

    private static boolean isKnownMission(String id) {
        return ClanMissionPathRegistry.mission(id) != null;
    }

    /**
     * Also requires the mission to belong to the currently selected path and that path to be
     * eligible. A mission from the other path is therefore never available, even if it is already
     * complete.
     */
    private static boolean hasMissionRequirements(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId)) return false;
        CompoundNBT root = playerRoot(player);
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        if (path == null || !path.getId().equals(selectedPathId(player, root))
                || !isPathEligible(player, path.getId()))
            return false;
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId)) return true;
        if ("iceeramen:itachi_mangekyo_awakening".equals(missionId)) {
            // Mangekyo awakening needs the first mission both complete and flagged wait_ready.
            // Completion alone is not enough.
            CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
            return isComplete(root, "iceeramen:itachi_shackling_stakes_mission")
                    && first.func_74767_n("wait_ready");
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(missionId)) {
            return isComplete(root, "iceeramen:itachi_mangekyo_awakening")
                    && JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms");
        }
        // Sasuke missions unlock in a chain: each needs the previous one complete
        if ("iceeramen:sasuke_chidori_training".equals(missionId)) return true;
        // From here on the checks add up. Reaching a later mission id means every earlier Sasuke
        // mission is complete and every earlier jutsu node is unlocked. An id that matches none of
        // the branches ends false at the last return.
        if (!isComplete(root, "iceeramen:sasuke_chidori_training")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori"))
            return false;
        if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_orochimaru_invitation")) return false;
        if ("iceeramen:sasuke_chidori_current_mastery".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_chidori_current_mastery")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player,
                        "sasuke_uchiha_chidori_current"))
            return false;
        if ("iceeramen:sasuke_severing_bonds".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_severing_bonds")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player,
                        "sasuke_uchiha_chidori_spear"))
            return false;
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_surpassing_the_serpent")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin"))
            return false;
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId)) return true;
        return "iceeramen:sasuke_fated_brothers".equals(missionId)
                && isComplete(root, "iceeramen:sasuke_hunt_for_itachi");
    }

    /**
     * Reads the raw saved path id without the fallback and re-save done by selectedPathId.
     */
    private static boolean missionBelongsToSelectedPath(CompoundNBT root, String missionId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        return path != null && path.getId().equals(root.func_74779_i("selected_path_id"));
    }

    /**
     * Keeps the saved path while it is registered and still available. It is also kept when
     * neither path is available, so a player who loses both unlocks keeps their old choice.
     * Otherwise the fallback is saved, but only when it differs, so repeated calls do not rewrite
     * the data.
     */
    private static String selectedPathId(ServerPlayerEntity player, CompoundNBT root) {
        String selected = root.func_74779_i("selected_path_id");
        boolean uchiha = player != null
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha");
        boolean anyAvailable = isAvailablePath(player, "iceeramen:sasuke_uchiha",
                uchiha)
                || isAvailablePath(player, "iceeramen:itachi_uchiha", uchiha);
        if (ClanMissionPathRegistry.get(selected) != null
                && (isAvailablePath(player, selected, uchiha) || !anyAvailable))
            return selected;
        String fallback = defaultPathId(player, root);
        if (!fallback.equals(selected)) {
            root.func_74778_a("selected_path_id", fallback);
            savePlayerRoot(player, root);
        }
        return fallback;
    }

    /**
     * When exactly one path is available, that one is chosen. When both or neither are, saved
     * mission entries decide. Itachi wins only if some Itachi mission entry exists and no Sasuke
     * entry does. For example, with both paths unlocked and only a shackling stakes entry saved,
     * the result is Itachi. Every other case falls to Sasuke.
     */
    private static String defaultPathId(ServerPlayerEntity player, CompoundNBT root) {
        boolean sasuke = isAvailablePath(player, "iceeramen:sasuke_uchiha");
        boolean itachi = isAvailablePath(player, "iceeramen:itachi_uchiha");
        if (itachi && !sasuke) return "iceeramen:itachi_uchiha";
        if (sasuke && !itachi) return "iceeramen:sasuke_uchiha";
        CompoundNBT missions = root.func_74775_l("missions");
        boolean itachiProgress = missions.func_150297_b("iceeramen:itachi_shackling_stakes_mission",
                TAG_COMPOUND)
                || missions.func_150297_b("iceeramen:itachi_mangekyo_awakening", TAG_COMPOUND)
                || missions.func_150297_b("iceeramen:itachi_night_of_tragedy", TAG_COMPOUND);
        boolean sasukeProgress = false;
        for (String id : SASUKE_MISSION_ORDER) sasukeProgress |= missions.func_150297_b(id, TAG_COMPOUND);
        return itachiProgress && !sasukeProgress ? "iceeramen:itachi_uchiha"
                : "iceeramen:sasuke_uchiha";
    }

    private static boolean isComplete(CompoundNBT root, String id) {
        return "complete".equals(mission(root, id).func_74779_i("state"));
    }

    // Tag type ids: 8 = string, 10 = compound, 99 = any number
    private static CompoundNBT playerRoot(ServerPlayerEntity player) {
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        if (build.func_74764_b("clan_missions") && !build.func_150297_b("clan_missions", TAG_COMPOUND))
            throw new IllegalStateException(
                    "Saved clan mission state must be a compound tag.");
        CompoundNBT root = build.func_150297_b("clan_missions", TAG_COMPOUND)
                ? build.func_74775_l("clan_missions")
                : new CompoundNBT();
        // Type 99 accepts any numeric tag, so a version saved as a byte or a short still reads.
        int version = root.func_150297_b("version", TAG_ANY_NUMERIC) ? root.func_74762_e("version") : 0;
        if (version < 0 || version > PLAYER_SCHEMA_VERSION)
            throw new IllegalStateException("Saved clan mission schema " + version
                    + " is newer than supported schema " + PLAYER_SCHEMA_VERSION + ".");
        boolean changed = false;
        if (version < PLAYER_SCHEMA_VERSION) {
            root.func_74768_a("version", PLAYER_SCHEMA_VERSION);
            changed = true;
        }
        if (!root.func_74764_b("tracked_clan_mission_id")) {
            root.func_74778_a("tracked_clan_mission_id", "");
            changed = true;
        } else if (!root.func_150297_b("tracked_clan_mission_id", TAG_STRING))
            throw new IllegalStateException(
                    "Tracked clan mission id must be a string.");
        if (!root.func_74764_b("progress_revision")) {
            root.func_74772_a("progress_revision", 0L);
            // progress_revision must be numeric and non-negative. bumpRevision also clamps, but a
            // negative saved value throws here first.
            changed = true;
        } else if (!root.func_150297_b("progress_revision", TAG_ANY_NUMERIC)
                || root.func_74763_f("progress_revision") < 0L)
            throw new IllegalStateException(
                    "Clan mission progress revision must be non-negative.");
        if (!root.func_74764_b("missions")) {
            root.func_218657_a("missions", new CompoundNBT());
            changed = true;
        } else if (!root.func_150297_b("missions", TAG_COMPOUND))
            throw new IllegalStateException(
                    "Clan mission entries must be a compound tag.");
        if (!root.func_74764_b("selected_path_id")) {
            root.func_74778_a("selected_path_id", defaultPathId(player, root));
            changed = true;
        } else {
            if (!root.func_150297_b("selected_path_id", TAG_STRING))
                throw new IllegalStateException(
                        "Selected clan mission path id must be a string.");
            // A string naming an unregistered path throws rather than being reset to the default.
            if (ClanMissionPathRegistry.get(
                    root.func_74779_i("selected_path_id")) == null)
                throw new IllegalStateException("Unknown saved clan mission path id "
                        + root.func_74779_i("selected_path_id") + ".");
        }
        // The compound is written back only when a default was filled in or no clan_missions tag
        // existed yet. A fresh compound from a missing tag is not attached to build until this
        // put.
        if (changed || !build.func_74764_b("clan_missions")) build.func_218657_a("clan_missions", root);
        return root;
    }

    private static void savePlayerRoot(ServerPlayerEntity player, CompoundNBT root) {
        ShinobiBuildSystem.getData(player).func_218657_a("clan_missions", root);
    }

    /**
     * A missing entry gives a new empty compound that is not stored in root. Edits to it are kept
     * only through putMission. An empty compound reads its state as "", so it is neither active
     * nor complete.
     */
    private static CompoundNBT mission(CompoundNBT root, String id) {
        CompoundNBT missions = root.func_74775_l("missions");
        if (missions.func_74764_b(id) && !missions.func_150297_b(id, TAG_COMPOUND))
            throw new IllegalStateException("Saved clan mission " + id
                    + " must be a compound tag.");
        return missions.func_150297_b(id, TAG_COMPOUND) ? missions.func_74775_l(id) : new CompoundNBT();
    }

    private static void putMission(CompoundNBT root, String id, CompoundNBT saved) {
        CompoundNBT missions = root.func_74775_l("missions");
        missions.func_218657_a(id, saved);
        // The missions compound is put back into root because getCompound returns a detached empty
        // compound when the key is missing.
        root.func_218657_a("missions", missions);
    }

    // Wraps back to 1 instead of overflowing
    private static long bumpRevision(CompoundNBT root) {
        // Clamps a negative revision to 0, so the result is always at least 1. For example, 0
        // becomes 1 and 41 becomes 42.
        long current = Math.max(0L, root.func_74763_f("progress_revision"));
        long next = current == Long.MAX_VALUE ? 1L : current + 1L;
        root.func_74772_a("progress_revision", next);
        return next;
    }

    private static void requestSnapshot(ServerPlayerEntity player, String reason) {
        // The chunk source update runs only for a non-null player without field_70128_L set. The
        // scheduler request below is made in every case, including a null player.
        if (player != null && !player.field_70128_L) {
            player.func_71121_q().func_72863_F().func_217221_a(player);
        }
        IceeMenuSnapshotScheduler.request(player, false, reason);
    }

    private static void requestCoalescedSnapshotWithTrackingRefresh(ServerPlayerEntity player,
            String reason) {
        IceeMenuSnapshotScheduler.requestWithPlayerTrackingRefresh(player, reason);
    }
	/**
	 * Order matters here. Saved attempts are reset first, then missions are activated, then rolls
	 * are reconciled. A snapshot is always requested, even when nothing changed.
	 */
	public static void onLifecycleSync(ServerPlayerEntity player) {
		if (player == null)
			return;
		reconcileHuntAttemptOnLifecycle(player);
		reconcileFatedBrothersAttemptOnLifecycle(player);
		reconcileItachiAttemptsOnLifecycle(player);
		CompoundNBT root = playerRoot(player);
		// Each activation is combined with |= rather than ||, so every one of them runs even after
		// an earlier one succeeds.
		boolean activated = activateSeveringBondsIfReady(player, root, true);
		activated |= activateSurpassingSerpentIfReady(player, root, true);
		activated |= activateHuntForItachiIfReady(player, root, true);
		activated |= activateFatedBrothersIfReady(player, root, true);
		// The last argument is true only when no mission is tracked at this point. It is read
		// after the four activations above have run, so moving this call changes what it sees.
		activated |= activateItachiNightIfReady(player, root, root.func_74779_i("tracked_clan_mission_id").isEmpty());
		// One revision bump and one save cover all the activations above.
		if (activated) {
			bumpRevision(root);
			savePlayerRoot(player, root);
		}
		// These roll checks take only the player, so the save above has to come first for them to
		// see a new activation.
		reconcileSurpassingSerpentRoll(player);
		reconcileFatedBrothersRoll(player);
		reconcileItachiAnbuRoll(player);
		requestSnapshot(player, "clan mission lifecycle");
	}
	private static void reconcileItachiAttemptsOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.ItachiAnbuAttempt ambush = data.getItachiAnbuAttempt(player.func_110124_au());
		// An ambush that is still running is reset with a retry tick based on when it was
		// interrupted. An inactive one with a pending retry and no resolved roll only has its
		// runtime cleared, with no retry.
		if (ambush != null && ambush.isActive()) {
			resetItachiAnbuAttempt(overworld, data, ambush,
				itachiAnbuRetryTickForInterruption(ambush, overworld.func_82737_E()), player, false);
		} else if (ambush != null && ambush.getRetryTick() > 0L && !ambush.isRollResolved()) {
			ambush.clearRuntime(0L, false, false);
			data.markItachiAnbuDirty();
		}
		ClanMissionWorldData.ItachiShisuiAttempt shisui = data.getItachiShisuiAttempt(player.func_110124_au());
		if (shisui != null && shisui.isActive()) {
			resetItachiShisuiAttempt(overworld, data, shisui);
		}
	}
	private static void reconcileHuntAttemptOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null)
			return;
		// Any saved attempt is returned to its checkpoint on lifecycle sync.
		resetHuntForItachiAttempt(overworld, data, attempt, 0L, player, false);
	}
	private static void reconcileFatedBrothersAttemptOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
		if (attempt == null)
			return;
		// A succeeded roll only awards the proof. The attempt itself is left as it is.
		if (attempt.didRollSucceed()) {
			awardFatedBrothersProof(player);
			return;
		}
		if (attempt.isActive()) {
			resetFatedBrothersAttempt(overworld, data, attempt,
				fatedBrothersRetryTickForInterruption(attempt, overworld.func_82737_E()), player, false);
		} else if (attempt.getRetryTick() > 0L && !attempt.hasRollReceipt()) {
			resetFatedBrothersAttempt(overworld, data, attempt, 0L, player, false);
		}
	}
	/**
	 * Bars are hidden before the maps are cleared, and the reconciled flags are reset so the next
	 * server start reconciles again.
	 */
	public static void onServerStopped() {
		for (ServerBossInfo bar : KAKASHI_BOSS_BARS.values()) {
			bar.func_186758_d(false);
		}
		KAKASHI_BOSS_BARS.clear();
		KAKASHI_BOSS_VIEWERS.clear();
		for (SeveringBossBars bars : SEVERING_BOSS_BARS.values()) {
			bars.hide();
		}
		SEVERING_BOSS_BARS.clear();
		for (ServerBossInfo bar : SURPASSING_SERPENT_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		SURPASSING_SERPENT_BOSS_BARS.clear();
		for (ServerBossInfo bar : HUNT_ITACHI_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		HUNT_ITACHI_BOSS_BARS.clear();
		for (ServerBossInfo bar : FATED_BROTHERS_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		FATED_BROTHERS_BOSS_BARS.clear();
		SEVERING_RUNTIME_RECONCILED = false;
		SURPASSING_SERPENT_RUNTIME_RECONCILED = false;
		HUNT_FOR_ITACHI_RUNTIME_RECONCILED = false;
		FATED_BROTHERS_RUNTIME_RECONCILED = false;
		ITACHI_ANBU_RUNTIME_RECONCILED = false;
		ITACHI_NIGHT_RUNTIME_RECONCILED = false;
		DIALOGUE_SESSIONS.clear();
	}
	public static void onPlayerTick(ServerPlayerEntity player) {
		if (player == null)
			return;
		CompoundNBT root = playerRoot(player);
		boolean activatedSevering = activateSeveringBondsIfReady(player, root, true);
		boolean activatedSerpent = activateSurpassingSerpentIfReady(player, root, true);
		boolean activatedHunt = activateHuntForItachiIfReady(player, root, true);
		boolean activatedFated = activateFatedBrothersIfReady(player, root, true);
		boolean activatedNight = activateItachiNightIfReady(player, root,
			root.func_74779_i("tracked_clan_mission_id").isEmpty());
		// The snapshot reason names one mission, in this priority: Night, Fated, Hunt, Serpent,
		// Severing.
		if (activatedSevering || activatedSerpent || activatedHunt || activatedFated || activatedNight) {
			bumpRevision(root);
			savePlayerRoot(player, root);
			requestSnapshot(player, activatedNight
				? "Night of Tragedy activated"
				: activatedFated ? "Fated Brothers activated"
					: activatedHunt ? "Hunt for Itachi activated"
					: activatedSerpent ? "Surpassing the Serpent activated" : "Severing Bonds activated");
		}
		// Severing completes only when it is active, the proof is awarded and the requirements
		// still hold. This is checked every tick.
		CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
		if ("active".equals(severing.func_74779_i("state"))
			&& severing.func_74767_n("proof_awarded")
			&& hasMissionRequirements(player, "iceeramen:sasuke_severing_bonds")) {
			completeSeveringBonds(player, true);
		}
		CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
		if ("active".equals(serpent.func_74779_i("state"))
			&& serpent.func_74767_n("proof_awarded")
			&& hasMissionRequirements(player, "iceeramen:sasuke_surpassing_the_serpent")) {
			completeSurpassingSerpent(player, true);
		}
		reconcileItachiAnbuRoll(player);
		reconcileFatedBrothersRoll(player);
		tickItachiWait(player, root);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		// Night completes once progress reaches 50 or the receipt is already set. The receipt is
		// saved before completion, so a later tick still completes the mission even if progress
		// has dropped.
		if ("active".equals(night.func_74779_i("state"))
			&& (night.func_74767_n("reward_receipt") || itachiNightProgress(night) >= ITACHI_NIGHT_TARGET)) {
			if (!night.func_74767_n("reward_receipt")) {
				night.func_74757_a("reward_receipt", true);
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				savePlayerRoot(player, root);
			}
			completeItachiNightMission(player, false);
			// Completion takes only the player, so the local root is reloaded before the
			// invitation tick uses it.
			root = playerRoot(player);
		}
		tickOrochimaruInvitation(player, root);
	}
	private static void tickOrochimaruInvitation(ServerPlayerEntity player, CompoundNBT root) {
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (!"active".equals(invitation.func_74779_i("state")))
			return;
		// If the requirements are lost, the contact actor is removed and its id forgotten, while
		// the stage stays as it is.
		if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")) {
			if (invitation.func_186855_b("contact_actor_id")) {
				removeContactActor(player, invitation);
				putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
				savePlayerRoot(player, root);
			}
			return;
		}
		String stage = invitation.func_74779_i("stage");
		if ("waiting".equals(stage)) {
			long target = invitationWaitTarget(player, invitation);
			// Each tick adds one. elapsed equals target only from the tick the wait finishes, and
			// after that the stage is no longer "waiting".
			long elapsed = advanceWaitTimer(invitation.func_74763_f("wait_elapsed_ticks"), target);
			invitation.func_74772_a("wait_elapsed_ticks", elapsed);
			if (elapsed == target) {
				invitation.func_74778_a("stage", "contact");
				invitation.func_82580_o("contact_actor_id");
				bumpRevision(root);
				requestSnapshot(player, "Orochimaru invitation arrived");
			}
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
			// The stage is re-read so a contact that arrives on this tick is handled on the same
			// tick.
			stage = invitation.func_74779_i("stage");
		}
		if ("contact".equals(stage) && player.func_70089_S()) {
			ensureContactActor(player, root, invitation);
		}
	}
	/**
	 * The first call samples a target and stores it. A stored target must be 216000 to 576000
	 * ticks, which is three to eight hours at 20 ticks per second. Anything else throws rather
	 * than being clamped.
	 */
	private static long invitationWaitTarget(ServerPlayerEntity player, CompoundNBT invitation) {
		if (!invitation.func_150297_b("wait_target_ticks", TAG_ANY_NUMERIC)) {
			long target = sampleInvitationWaitTicks(player.func_70681_au());
			invitation.func_74772_a("wait_target_ticks", target);
			return target;
		}
		long target = invitation.func_74763_f("wait_target_ticks");
		if (target >= 20L * 60L * 60L * 3L && target <= 20L * 60L * 60L * 8L)
			return target;
		throw new IllegalStateException("Saved Orochimaru invitation threshold is outside the supported three-to-eight-hour range: " + target + ".");
	}
	/**
	 * Advance a persisted wait by one tick, clamped to its saved target.
	 */
	static long advanceWaitTimer(long elapsed, long target) {
		if (target <= 0L)
			throw new IllegalArgumentException("Delayed contact wait target must be positive.");
		long clamped = Math.max(0L, Math.min(target, elapsed));
		return clamped < target ? clamped + 1L : target;
	}
	/**
	 * Counting only happens while the first mission is complete, not yet ready, and the player is
	 * eligible for the path. It pauses while the player is ineligible.
	 */
	private static void tickItachiWait(ServerPlayerEntity player, CompoundNBT root) {
		CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		if (!"complete".equals(first.func_74779_i("state")) || first.func_74767_n("wait_ready")
			|| !isPathEligible(player, "iceeramen:itachi_uchiha"))
			return;
		if (!first.func_74767_n("wait_started")) {
			first.func_74757_a("wait_started", true);
			first.func_74772_a("wait_elapsed_ticks", 0L);
			first.func_74778_a("stage", "wait_for_shisui");
			sendStoryMessage(player, "Shisui needs two eligible online hours to investigate the Root ambush.");
		}
		// 144000 ticks is two hours at 20 ticks per second, matching the message above.
		long elapsed = advanceWaitTimer(first.func_74763_f("wait_elapsed_ticks"), ITACHI_SHISUI_WAIT_TICKS);
		first.func_74772_a("wait_elapsed_ticks", elapsed);
		// Progress is saved on every tick while the wait runs.
		if (elapsed != ITACHI_SHISUI_WAIT_TICKS) {
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
			savePlayerRoot(player, root);
			return;
		}
		first.func_74757_a("wait_ready", true);
		if (!first.func_74767_n("ready_notified")) {
			first.func_74757_a("ready_notified", true);
			sendStoryMessage(player, "Shisui's investigation is complete. Meet him at the cliff west of the village.");
		}
		CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
		// The finale is opened only when it has no state yet, so a running or finished finale is
		// never overwritten.
		if (finale.func_74779_i("state").isEmpty()) {
			finale.func_74778_a("state", "active");
			finale.func_74778_a("stage", "shisui_cliff");
			putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
		}
		// When the wait ends, the path is selected and the finale is tracked without asking.
		root.func_74778_a("selected_path_id", "iceeramen:itachi_uchiha");
		root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_mangekyo_awakening");
		bumpRevision(root);
		requestSnapshot(player, "Shisui's final mission is ready");
		putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
		savePlayerRoot(player, root);
	}
	private static void sendStoryMessage(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.func_145747_a(new StringTextComponent(message), player.func_110124_au());
		}
	}
	/**
	 * The four Sasuke attempts are interrupted, while the Itachi attempts are reset.
	 */
	public static void onPlayerUnavailable(ServerPlayerEntity player) {
		if (player == null)
			return;
		interruptSeveringBondsAttempt(player);
		interruptSurpassingSerpentAttempt(player);
		interruptHuntForItachiAttempt(player);
		interruptFatedBrothersAttempt(player);
		resetItachiAnbuAttempt(player, false);
		resetItachiShisuiAttempt(player);
		resetItachiNightAttempt(player);
		cleanupUnavailablePlayerState(player);
	}
	private static void cleanupUnavailablePlayerState(ServerPlayerEntity player) {
		detachKakashiParticipant(player);
		CompoundNBT root = playerRoot(player);
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (invitation.func_186855_b("contact_actor_id")) {
			removeContactActor(player, invitation);
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
		}
		clearDialogueSessions(player);
	}
	/**
	 * Every attempt is reset, and then each active mission's client view is rolled back to match.
	 */
	public static void onPlayerDeath(ServerPlayerEntity player) {
		if (player == null)
			return;
		resetSeveringBondsAttempt(player, false);
		resetSurpassingSerpentAttempt(player, false);
		resetHuntForItachiAttempt(player, false);
		resetFatedBrothersAttempt(player, false);
		resetItachiAnbuAttempt(player, false);
		resetItachiShisuiAttempt(player);
		resetItachiNightAttempt(player);
		if (isActiveMission(player, "iceeramen:sasuke_severing_bonds")) {
			sendSeveringResetSnapshot(player);
		}
		if (isActiveMission(player, "iceeramen:sasuke_surpassing_the_serpent")) {
			sendSurpassingSerpentProgress(player, 0, "confront");
		}
		if (isActiveMission(player, "iceeramen:sasuke_hunt_for_itachi")) {
			restoreHuntCheckpointStage(player, true);
		}
		if (isActiveMission(player, "iceeramen:sasuke_fated_brothers")) {
			restoreFatedBrothersReplayStage(player, true);
		}
		if (isActiveMission(player, "iceeramen:itachi_shackling_stakes_mission")
			|| isActiveMission(player, "iceeramen:itachi_mangekyo_awakening")
			|| isActiveMission(player, "iceeramen:itachi_night_of_tragedy")) {
			// The attempts were reset above; push a fresh snapshot so the client drops stale progress.
			CompoundNBT root = playerRoot(player);
			bumpRevision(root);
			savePlayerRoot(player, root);
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		}
		cleanupUnavailablePlayerState(player);
	}
	/**
	 * A saved actor is reused only if it is loaded, is a contact Orochimaru, and is owned by this
	 * player. Anything else under that id is discarded.
	 */
	private static void ensureContactActor(ServerPlayerEntity player, CompoundNBT root, CompoundNBT invitation) {
		ShinobiNpcEntity.CustomEntity actor = null;
		if (invitation.func_186855_b("contact_actor_id")) {
			Entity saved = findLoadedEntity(player.func_184102_h(), invitation.func_186857_a("contact_actor_id"));
			if (saved instanceof ShinobiNpcEntity.CustomEntity
				&& isContactOrochimaru((ShinobiNpcEntity.CustomEntity)saved)
				&& player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity)saved).getOwnerUUID())) {
				actor = (ShinobiNpcEntity.CustomEntity)saved;
			} else {
				if (saved != null)
					saved.func_70106_y();
				invitation.func_82580_o("contact_actor_id");
			}
		}
		// 24 * 24 = 576 is a squared distance. An actor more than 24 blocks away or in another
		// world is replaced.
		if (actor != null && (actor.field_70170_p != player.field_70170_p || actor.func_70068_e(player) > 24.0 * 24.0)) {
			actor.func_70106_y();
			actor = null;
			invitation.func_82580_o("contact_actor_id");
		}
		if (actor == null) {
			actor = spawnContactActor(player);
			if (actor != null) {
				invitation.func_186854_a("contact_actor_id", actor.func_110124_au());
			}
			// The mission is saved even when spawning fails, so the removed id is persisted.
			// Contact is retried on later ticks.
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
			if (actor != null) {
				// Dialogue opens only when a new actor is spawned.
				openDialogue(player, actor, "iceeramen:sasuke_orochimaru_invitation");
			}
		}
		if (actor == null)
			return;
		// Other contact copies owned by this player, within 64 blocks horizontally and 32
		// vertically, are removed.
		removeStaleContactActorsAround(player, actor.func_110124_au());
		actor.func_70624_b(null);
		actor.func_70604_c(null);
		double distanceSq = actor.func_70068_e(player);
		// The actor follows beyond 3.5 blocks (12.25 squared) and stops inside that range.
		if (distanceSq > 3.5 * 3.5) {
			actor.func_70661_as().func_75497_a(player, 1.08);
		} else {
			actor.func_70661_as().func_75499_g();
		}
	}
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnContactActor(ServerPlayerEntity player) {
		ServerWorld world = player.func_71121_q();
		Vector3d horizontalLook = player.func_70040_Z().func_216372_d(1.0, 0.0, 1.0);
		// When looking almost straight up or down, the flattened look is near zero, so +Z is used
		// instead.
		if (horizontalLook.func_189985_c() < 0.0001)
			horizontalLook = new Vector3d(0.0, 0.0, 1.0);
		horizontalLook = horizontalLook.func_72432_b();
		double distance = 10.0 + player.func_70681_au().nextDouble() * 4.0;
		BlockPos preferred = new BlockPos(
			player.func_226277_ct_() - horizontalLook.field_72450_a * distance,
			player.func_226278_cu_(),
			player.func_226281_cx_() - horizontalLook.field_72449_c * distance);
		BlockPos spawn = findNearbySafePosition(world, preferred, player.func_233580_cy_());
		if (spawn == null)
			return null;
		ShinobiNpcEntity.CustomEntity npc = createNpc(
			world, "sasuke_orochimaru_contact", 70, player, "clan_mission_orochimaru_contact", spawn, false);
		if (npc == null)
			return null;
		npc.func_184224_h(true);
		npc.func_189654_d(true);
		npc.func_110163_bv();
		npc.setEncounterTeamId(player.func_110124_au().toString());
		return npc;
	}
	private static void removeContactActor(ServerPlayerEntity player, CompoundNBT invitation) {
		if (invitation.func_186855_b("contact_actor_id")) {
			Entity actor = findLoadedEntity(player.func_184102_h(), invitation.func_186857_a("contact_actor_id"));
			if (actor != null)
				actor.func_70106_y();
			invitation.func_82580_o("contact_actor_id");
		}
	}
	private static void clearDialogueSessions(ServerPlayerEntity player) {
		// Removes every session that belongs to this player.
		DIALOGUE_SESSIONS.entrySet().removeIf(entry -> player.func_110124_au().equals(entry.getValue().playerId));
	}
	private static void removeStaleContactActorsAround(ServerPlayerEntity player, UUID currentId) {
		AxisAlignedBB bounds = player.func_174813_aQ().func_72314_b(64.0, 32.0, 64.0);
		for (ShinobiNpcEntity.CustomEntity npc : player.func_71121_q().func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
			candidate -> isContactOrochimaru(candidate) && player.func_110124_au().equals(candidate.getOwnerUUID()))) {
			if (!currentId.equals(npc.func_110124_au()))
				npc.func_70106_y();
		}
	}
	@Nullable
	private static Entity findLoadedEntity(@Nullable MinecraftServer server, UUID id) {
		if (server == null || id == null)
			return null;
		for (ServerWorld world : server.func_212370_w()) {
			Entity entity = world.func_217461_a(id);
			if (entity != null)
				return entity;
		}
		return null;
	}
	private static final double SHARED_CONTACT_HOME_RADIUS = 32d;
	private static final double SHARED_CONTACT_WAKE_RADIUS = 96d;

	@Nullable
	private static BlockPos findNearbySafePosition(ServerWorld world, BlockPos preferred, BlockPos fallback) {
		// Up to 24 columns are tried, 9 heights each, so at most 216 positions are checked. The
		// first attempt is the preferred column itself; later ones pick a random column within 4
		// blocks on X and Z (nextInt(9) - 4 gives -4..4).
		for (int attempt = 0; attempt < 24; attempt++) {
			int dx = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
			int dz = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
			BlockPos column = preferred.func_177982_a(dx, 0, dz);
			for (int dy = 0; dy <= 8; dy++) {
				// Heights alternate outward, upward first: dy 0..8 gives offsets 0, +1, -1, +2,
				// -2, +3, -3, +4, -4.
				int offset = dy == 0 ? 0 : ((dy + 1) / 2) * (dy % 2 == 1 ? 1 : -1);
				BlockPos pos = column.func_177982_a(0, offset, 0);
				if (isSafeStandingPosition(world, pos))
					return pos;
			}
		}
		// Last resort: this accepts a position only if it is loaded and both the block and the one
		// above have no collision shape.
		if (world.isAreaLoaded(preferred, 0) && world.func_180495_p(preferred).func_196952_d(world, preferred).func_197766_b()
				&& world.func_180495_p(preferred.func_177984_a()).func_196952_d(world, preferred.func_177984_a()).func_197766_b())
			return preferred;
		if (world.isAreaLoaded(fallback, 0) && world.func_180495_p(fallback).func_196952_d(world, fallback).func_197766_b()
				&& world.func_180495_p(fallback.func_177984_a()).func_196952_d(world, fallback.func_177984_a()).func_197766_b())
			return fallback;
		return null;
	}

	public static void onWorldTick(ServerWorld world) {
		if (world == null)
			return;
		cleanupStaleItachiAnbuProjectiles(world);
		cleanupStaleItachiNightEffects(world);
		// The cleanup passes above run in every dimension; mission ticking below runs only in the
		// overworld.
		if (!World.field_234918_g_.equals(world.func_234923_W_()))
			return;
		for (ServerPlayerEntity online : world.func_73046_m().func_184103_al().func_181057_v())
			onPlayerTick(online);
		expireDialogueSessions(world.func_82737_E());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		tickKakashi(world, data);
		tickSoundBaseOrochimaru(world, data);
		tickPrisonerPool(world, data);
		tickSeveringBonds(world, data);
		tickSurpassingSerpent(world, data);
		tickHuntForItachi(world, data);
		tickFatedBrothers(world, data);
		tickItachiSharedContacts(world, data);
		tickItachiAnbu(world, data);
		tickItachiShisui(world, data);
		tickItachiNight(world, data);
		cleanupStaleItachiPrivateActors(world, data);
	}

	private static void cleanupStaleItachiAnbuProjectiles(ServerWorld world) {
		// Runs once every 20 game ticks.
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<Entity> stale = new ArrayList<Entity>();
		world.getEntities().forEach(nearby -> {
			if (isItachiAnbuProjectile(nearby) && getItachiAnbuPrivateViewer(nearby) == null)
				stale.add(nearby);
		});
		for (Entity entity : stale)
			entity.func_70106_y();
	}

	private static void cleanupStaleItachiNightEffects(ServerWorld world) {
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<Entity> stale = new ArrayList<Entity>();
		world.getEntities().forEach(nearby -> {
			if (isItachiNightEffect(nearby) && getItachiNightPrivateViewer(nearby) == null)
				stale.add(nearby);
		});
		for (Entity entity : stale)
			entity.func_70106_y();

		// In the overworld, drop tracked effect ids whose entities are no longer loaded.
		ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
		// Night attempt data is read from the overworld, so this pass runs only when ticking the
		// overworld itself.
		if (overworld == null || world != overworld)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		boolean dirty = false;
		for (ClanMissionWorldData.ItachiNightAttempt attempt : data.getItachiNightAttempts()) {
			for (UUID effectId : attempt.getActiveEffectIds()) {
				if (findLoadedEntity(world.func_73046_m(), effectId) == null) {
					attempt.removeActiveEffectId(effectId);
					dirty = true;
				}
			}
		}
		// The data is marked dirty only when an id was actually dropped.
		if (dirty)
			data.markItachiNightDirty();
	}

	/**
	 * An actor is kept only while its owner is online and it still matches that owner's current
	 * attempt. Anything else found on the 20-tick scan is removed.
	 */
	private static void cleanupStaleItachiPrivateActors(ServerWorld world, ClanMissionWorldData data) {
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<ShinobiNpcEntity.CustomEntity> stale = new ArrayList<ShinobiNpcEntity.CustomEntity>();
		world.getEntities().forEach(entity -> {
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
				return;
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
			if (isItachiAnbuActor(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiAnbuAttempt attempt = ownerId == null ? null : data.getItachiAnbuAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || !matchesItachiAnbuAttemptActor(attempt, actor))
					stale.add(actor);
			} else if (isItachiShisui(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiShisuiAttempt attempt = ownerId == null ? null : data.getItachiShisuiAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
						|| !actor.func_110124_au().equals(attempt.getActorId()) || !actor.belongsToMission(attempt.getAttemptId()))
					stale.add(actor);
			} else if (isItachiDanzo(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || !isCurrentItachiDanzoActor(owner, actor)
						|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum"))
					stale.add(actor);
			} else if (isItachiNightActor(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiNightAttempt attempt = ownerId == null ? null : data.getItachiNightAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				// A missing roster index reads as 0.
				int rosterIndex = actor.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index");
				if (owner == null || attempt == null || !matchesItachiNightActor(attempt, actor, rosterIndex)
						|| attempt.findActorSlot(actor.func_110124_au()) < 0)
					stale.add(actor);
			}
		});
		for (ShinobiNpcEntity.CustomEntity actor : stale) {
			// Night actors have their Amaterasu cancelled before removal.
			if (isItachiNightActor(actor))
				ItachiAmaterasuSystem.cancelNpc(actor);
			actor.func_70106_y();
		}
	}

	private static void expireDialogueSessions(long gameTime) {
		// Strictly greater, so a session still lives during its expiresAtTick tick.
		DIALOGUE_SESSIONS.entrySet().removeIf(entry -> gameTime > entry.getValue().expiresAtTick);
	}

	private static void tickItachiSharedContacts(ServerWorld world, ClanMissionWorldData data) {
		// Integer.MIN_VALUE stands for "no resolved Y", so the first resolution also counts as a
		// change.
		int previousFugakuY = data.hasResolvedFugakuY() ? data.getResolvedFugakuY() : Integer.MIN_VALUE;
		BlockPos fugakuHome = resolveSharedContactHome(world, data, ITACHI_FUGAKU_POS, false);
		boolean fugakuChanged = previousFugakuY != (data.hasResolvedFugakuY() ? data.getResolvedFugakuY() : Integer.MIN_VALUE);
		boolean fugakuRequired = hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		UUID savedFugakuId = data.getFugakuId();
		ShinobiNpcEntity.CustomEntity fugaku = reconcileUniqueActor(world, savedFugakuId, fugakuHome, SHARED_CONTACT_HOME_RADIUS,
				"itachi_fugaku_contact", "clan_mission_itachi_fugaku");
		// A saved id is forgotten only when the home area is loaded. While it is unloaded, the
		// actor may still exist in an unloaded chunk, so the id is kept.
		if (!fugakuRequired) {
			if (fugaku != null) {
				fugaku.func_70106_y();
				data.setFugakuId(null);
			} else if (world.isAreaLoaded(fugakuHome, 1)) {
				data.setFugakuId(null);
			}
		} else {
			// An actor found near home that differs from the saved one is adopted. Marking it
			// changed pushes fresh snapshots to players at the stage.
			if (fugaku != null && !fugaku.func_110124_au().equals(savedFugakuId)) {
				data.setFugakuId(fugaku.func_110124_au());
				fugakuChanged = true;
			} else if (fugaku == null && savedFugakuId != null && world.isAreaLoaded(fugakuHome, 1)) {
				data.setFugakuId(null);
			}
			ServerPlayerEntity fugakuPlayer = nearestPlayerAtStage(world, fugakuHome, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing", SHARED_CONTACT_WAKE_RADIUS);
			// A new actor spawns only when a player at the stage is within 96 blocks and the home
			// area is loaded.
			if (fugaku == null && fugakuPlayer != null && world.isAreaLoaded(fugakuHome, 1)) {
				fugaku = createNpc(world, "itachi_fugaku_contact", 70, null, "clan_mission_itachi_fugaku", fugakuHome, true);
				if (fugaku != null) {
					data.setFugakuId(fugaku.func_110124_au());
					fugakuChanged = true;
				}
			}
			pinSharedContact(fugaku, fugakuHome, 180f, false);
		}
		int previousHiruzenY = data.hasResolvedHiruzenY() ? data.getResolvedHiruzenY() : Integer.MIN_VALUE;
		BlockPos hiruzenHome = resolveSharedContactHome(world, data, ITACHI_HIRUZEN_POS, true);
		boolean hiruzenChanged = previousHiruzenY != (data.hasResolvedHiruzenY() ? data.getResolvedHiruzenY() : Integer.MIN_VALUE);
		boolean hiruzenRequired = hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
				|| hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
		UUID savedHiruzenId = data.getHiruzenId();
		ShinobiNpcEntity.CustomEntity hiruzen = reconcileUniqueActor(world, savedHiruzenId, hiruzenHome, SHARED_CONTACT_HOME_RADIUS,
				"itachi_hiruzen_contact", "clan_mission_itachi_hiruzen");
		if (!hiruzenRequired) {
			if (hiruzen != null) {
				hiruzen.func_70106_y();
				data.setHiruzenId(null);
			} else if (world.isAreaLoaded(hiruzenHome, 1)) {
				data.setHiruzenId(null);
			}
		} else {
			if (hiruzen != null && !hiruzen.func_110124_au().equals(savedHiruzenId)) {
				data.setHiruzenId(hiruzen.func_110124_au());
				hiruzenChanged = true;
			} else if (hiruzen == null && savedHiruzenId != null && world.isAreaLoaded(hiruzenHome, 1)) {
				data.setHiruzenId(null);
			}
			ServerPlayerEntity hiruzenPlayer = nearestHiruzenPlayer(world, hiruzenHome, SHARED_CONTACT_WAKE_RADIUS);
			if (hiruzen == null && hiruzenPlayer != null && world.isAreaLoaded(hiruzenHome, 1)) {
				hiruzen = createNpc(world, "itachi_hiruzen_contact", 70, null, "clan_mission_itachi_hiruzen", hiruzenHome, true);
				if (hiruzen != null) {
					data.setHiruzenId(hiruzen.func_110124_au());
					hiruzenChanged = true;
				}
			}
			// While a player is near, the yaw is left alone, so facing that player is not
			// overwritten.
			pinSharedContact(hiruzen, hiruzenHome, 0f, hiruzenPlayer != null);
			if (hiruzen != null && hiruzenPlayer != null)
				faceActorToward(hiruzen, hiruzenPlayer);
		}

		// Snapshots are refreshed only for a contact whose id or home Y changed on this tick.
		if (fugakuChanged || hiruzenChanged)
			refreshItachiSharedContactSnapshots(world, fugakuChanged, hiruzenChanged);
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			// A Danzo actor exists per player, only during danzo_ultimatum and within 96 blocks of
			// the authored Hiruzen position. Every other player has theirs removed.
			if (player.field_70170_p == world && player.func_70089_S() && !player.func_175149_v()
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum")) {
				if (squaredDistance(player, ITACHI_HIRUZEN_POS) <= 96d * 96d)
					ensureItachiDanzoActor(world, player);
				else
					removeItachiDanzoActor(player);
			} else {
				removeItachiDanzoActor(player);
			}
		}
	}

	private static BlockPos resolveSharedContactHome(ServerWorld world, ClanMissionWorldData data, BlockPos authored, boolean hiruzen) {
		// The Hiruzen home never moves. Storing its authored Y makes the changed flag fire only
		// the first time it is recorded.
		if (hiruzen) {
			data.setResolvedHiruzenY(authored.func_177956_o());
			return authored;
		}
		// The Fugaku Y is re-resolved whenever the area is loaded. Otherwise, or when no spawn is
		// found in the column, the last saved Y is used, or the authored Y if none was saved.
		boolean hasSavedY = data.hasResolvedFugakuY();
		int savedY = hasSavedY ? data.getResolvedFugakuY() : authored.func_177956_o();
		BlockPos saved = new BlockPos(authored.func_177958_n(), savedY, authored.func_177952_p());
		if (!world.isAreaLoaded(authored, 1))
			return saved;
		BlockPos resolved = resolveAuthoredColumnSpawn(world, authored);
		if (resolved == null)
			return saved;
		data.setResolvedFugakuY(resolved.func_177956_o());
		return resolved;
	}

	private static void refreshItachiSharedContactSnapshots(ServerWorld world, boolean refreshFugaku, boolean refreshHiruzen) {
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			boolean relevant = refreshFugaku && isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
			relevant |= refreshHiruzen && (isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing"));
			if (!relevant)
				continue;
			CompoundNBT root = playerRoot(player);
			// The revision is bumped and saved before the snapshot is built and sent.
			bumpRevision(root);
			savePlayerRoot(player, root);
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
			requestSnapshot(player, "Clan briefing contact reconciled");
		}
	}

	@Nullable
	private static ServerPlayerEntity nearestHiruzenPlayer(ServerWorld world, BlockPos home, double radius) {
		ServerPlayerEntity best = null;
		// Distances are compared squared, e.g. a radius of 96 allows 9216. A player exactly on the
		// radius counts, and on a tie the later player wins.
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!player.func_70089_S() || player.func_175149_v())
				continue;
			boolean validStage = isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
			if (!validStage)
				continue;
			double distance = squaredDistance(player, home);
			if (distance <= bestDistance) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static void ensureItachiDanzoActor(ServerWorld world, ServerPlayerEntity owner) {
		CompoundNBT root = playerRoot(owner);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		ShinobiNpcEntity.CustomEntity actor = null;
		// The saved Danzo is reused only if it is loaded, is a Danzo, and is owned by this player.
		// Otherwise it is removed and its id forgotten.
		if (night.func_186855_b("danzo_actor_id")) {
			Entity loaded = findLoadedEntity(world.func_73046_m(), night.func_186857_a("danzo_actor_id"));
			if (loaded instanceof ShinobiNpcEntity.CustomEntity && isItachiDanzo((ShinobiNpcEntity.CustomEntity) loaded)
					&& owner.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) loaded).getOwnerUUID()))
				actor = (ShinobiNpcEntity.CustomEntity) loaded;
			else {
				if (loaded != null)
					loaded.func_70106_y();
				night.func_82580_o("danzo_actor_id");
			}
		}
		if (actor == null && world.isAreaLoaded(ITACHI_HIRUZEN_POS, 1)) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("itachi_danzo_contact");
			ShinobiNpcEntity.CustomEntity candidate = ShinobiNpcEntity.createForTemplate(world, "itachi_danzo_contact");
			// The +0.5 offsets centre the actor on the block.
			candidate.func_70012_b(ITACHI_HIRUZEN_POS.func_177958_n() + 0.5d, ITACHI_HIRUZEN_POS.func_177956_o(),
					ITACHI_HIRUZEN_POS.func_177952_p() + 0.5d, 0f, 0f);
			candidate.configure(template, 70, owner, "clan_mission_itachi_danzo");
			// The id is recorded only for a candidate that fits without block collision. If the
			// spawn then fails, the id is cleared again.
			if (hasNoBlockCollision(world, candidate)) {
				night.func_186854_a("danzo_actor_id", candidate.func_110124_au());
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				savePlayerRoot(owner, root);
			}
			if (night.func_186855_b("danzo_actor_id") && world.func_217376_c(candidate))
				actor = candidate;
			else
				night.func_82580_o("danzo_actor_id");
		}
		if (actor != null) {
			// The actor is made persistent, AI-less, weightless and invulnerable, with targets,
			// path and motion cleared, so it stays put.
			actor.func_110163_bv();
			actor.func_94061_f(true);
			actor.func_189654_d(true);
			actor.func_184224_h(true);
			actor.func_70624_b(null);
			actor.func_70604_c(null);
			actor.func_70661_as().func_75499_g();
			actor.func_213317_d(Vector3d.field_186680_a);
			// When placement succeeds, the placed position is re-applied through a teleport so the
			// move is sent on.
			if (ShinobiNpcSpawnSafety.placeForSpawn(world, actor, ITACHI_HIRUZEN_POS, true, false))
				actor.func_70634_a(actor.func_226277_ct_(), actor.func_226278_cu_(), actor.func_226281_cx_());
			// The encounter team is the owner's UUID string, so each player's Danzo is on its own
			// team.
			actor.setEncounterTeamId(owner.func_110124_au().toString());
			faceActorToward(actor, owner);
		}
		// Always written back, so a newly set or cleared id reaches the saved player data.
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		savePlayerRoot(owner, root);
	}

	private static void removeItachiDanzoActor(ServerPlayerEntity owner) {
		if (owner == null)
			return;
		CompoundNBT root = playerRoot(owner);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		// No write happens when no Danzo id is saved.
		if (!night.func_186855_b("danzo_actor_id"))
			return;
		removeItachiDanzoActor(owner, night);
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		savePlayerRoot(owner, root);
	}

	private static void removeItachiDanzoActor(ServerPlayerEntity owner, CompoundNBT night) {
		if (owner == null || night == null || !night.func_186855_b("danzo_actor_id"))
			return;
		Entity actor = findLoadedEntity(owner.func_184102_h(), night.func_186857_a("danzo_actor_id"));
		if (actor != null)
			actor.func_70106_y();
		night.func_82580_o("danzo_actor_id");
	}

	private static boolean hasEligibleOnlinePlayerAtStage(@Nullable MinecraftServer server, String missionId, String stage) {
		if (server == null)
			return false;
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			if (isActiveAtStage(player, missionId, stage))
				return true;
		}
		return false;
	}

	private static void pinSharedContact(@Nullable ShinobiNpcEntity.CustomEntity actor, BlockPos position, float yaw, boolean preserveLook) {
		if (actor == null)
			return;
		actor.func_110163_bv();
		actor.func_94061_f(true);
		actor.func_189654_d(true);
		actor.func_184224_h(true);
		actor.func_70624_b(null);
		actor.func_70604_c(null);
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		// The actor is teleported home only when it drifts more than 0.1 blocks (squared distance
		// 0.01), not on every tick.
		if (actor.func_70092_e(position.func_177958_n() + 0.5d, position.func_177956_o(), position.func_177952_p() + 0.5d) > 0.01d)
			actor.func_70634_a(position.func_177958_n() + 0.5d, position.func_177956_o(), position.func_177952_p() + 0.5d);
		if (!preserveLook)
			setActorYaw(actor, yaw);
	}
	private static void tickItachiAnbu(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		if (!ITACHI_ANBU_RUNTIME_RECONCILED) {
			ITACHI_ANBU_RUNTIME_RECONCILED = true;
			for (ClanMissionWorldData.ItachiAnbuAttempt attempt : data.getItachiAnbuAttempts()) {
				if (!attempt.isActive())
					continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						false);
			}
		}
		// Iterates a copy so that attempts added or removed by resets or coordinator ticks inside
		// the loop do not disturb the iteration.
		for (ClanMissionWorldData.ItachiAnbuAttempt attempt : new ArrayList<>(data.getItachiAnbuAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// An owner who is offline has the attempt reset without passing the player, and with
			// the final flag false.
			if (owner == null) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), null,
						false);
				continue;
			}
			// 9216 is 96 squared, so the owner must stay within 96 blocks of the anchor while on
			// the root_ambush stage.
			boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
					&& squaredDistance(owner, ITACHI_ANBU_POS) <= 9216.0D;
			if (!valid) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			ShinobiNpcEntity.CustomEntity blade = loadedItachiAnbuActor(world, attempt, attempt.getBladeId());
			ShinobiNpcEntity.CustomEntity flanker = loadedItachiAnbuActor(world, attempt, attempt.getFlankerId());
			ShinobiNpcEntity.CustomEntity support = loadedItachiAnbuActor(world, attempt, attempt.getSupportId());
			// Dead-mask bits are 1 for blade, 2 for flanker and 4 for support. An actor that
			// cannot be found and whose bit is unset was not recorded as dead, so the attempt is
			// reset. Each && pair binds before the ||.
			if ((attempt.getDeadMask() & ITACHI_ANBU_BLADE_MASK) == 0 && blade == null || (attempt.getDeadMask() & ITACHI_ANBU_FLANKER_MASK) == 0 && flanker == null
					|| (attempt.getDeadMask() & ITACHI_ANBU_SUPPORT_MASK) == 0 && support == null) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			// Dead actors are null here, and tooFarFromAnchor never flags null, so only living
			// actors more than 64 blocks away force a reset.
			if (tooFarFromAnchor(blade, ITACHI_ANBU_POS, ITACHI_ANBU_LEASH_RADIUS) || tooFarFromAnchor(flanker, ITACHI_ANBU_POS, ITACHI_ANBU_LEASH_RADIUS)
					|| tooFarFromAnchor(support, ITACHI_ANBU_POS, ITACHI_ANBU_LEASH_RADIUS)) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			// The coordinator only ticks when the mirror assault does not handle this tick.
			if (!tickClanMissionMirrorAssault(owner, blade, flanker, support))
				ItachiAnbuAmbushCoordinator.tick(world, owner, data, attempt, blade, flanker, support);
		}
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:itachi_shackling_stakes_mission")
					|| !isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
				continue;
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
			boolean arrived = isWithinItachiAnbuArrivalRange(player);
			// An arrival latch is only set when no attempt is active and no successful roll is
			// recorded.
			if (arrived && (attempt == null || !attempt.isActive())
					&& (attempt == null || !attempt.isRollResolved() || !attempt.didRollSucceed())) {
				if (attempt == null)
					attempt = data.getOrCreateItachiAnbuAttempt(player.func_110124_au());
				// The latch is set only while none is pending, so standing in range does not keep
				// pushing the 100-tick window forward.
				if (!isItachiAnbuArrivalPending(attempt, now) && attempt.latchArrivalUntil(now + ITACHI_ANBU_ARRIVAL_GRACE_TICKS))
					data.markItachiAnbuDirty();
			}
			if (attempt == null)
				continue;
			// A successful roll never respawns the ambush. It only clears the latch and
			// reconciles.
			if (attempt.isRollResolved() && attempt.didRollSucceed()) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				reconcileItachiAnbuRoll(player);
				continue;
			}
			if (attempt.isActive())
				continue;
			// An expired latch, or leaving the 96-block radius, clears the latch, so the player
			// must arrive again.
			if (!isItachiAnbuArrivalPending(attempt, now)) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				continue;
			}
			if (squaredDistance(player, ITACHI_ANBU_POS) > 9216.0D) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				continue;
			}
			if (!shouldStartItachiAnbuAttempt(attempt, now))
				continue;
			spawnItachiAnbuAttempt(world, data, player, attempt);
		}
	}

	private static void spawnItachiAnbuAttempt(ServerWorld world, ClanMissionWorldData data,
			ServerPlayerEntity owner, ClanMissionWorldData.ItachiAnbuAttempt attempt) {
		if (!world.isAreaLoaded(ITACHI_ANBU_POS, 2))
			return;
		BlockPos[] positions = resolveItachiAnbuSpawnPositions(world);
		if (positions == null)
			return;
		// Owner level plus 4, clamped to 70..100. Level 50 gives 70, 80 gives 84, and 98 gives
		// 100.
		int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
		UUID attemptId = UUID.randomUUID();
		// The order here sets spawn position, role name and actor ID slot: blade, flanker,
		// support.
		String[] templates = {"itachi_anbu_blade_leader", "itachi_anbu_flanker", "itachi_anbu_ranged_support"};
		// Saved before begin() overwrites them, so a failed world add can restore both.
		long previousRetryTick = attempt.getRetryTick();
		long previousArrivalPendingUntilTick = attempt.getArrivalPendingUntilTick();
		List<ShinobiNpcEntity.CustomEntity> actors = new ArrayList<>();
		for (int index = 0; index < templates.length; index++) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templates[index]);
			ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templates[index]);
			actor.func_70012_b(positions[index].func_177958_n() + 0.5D, positions[index].func_177956_o(),
					positions[index].func_177952_p() + 0.5D, 180.0F, 0.0F);
			actor.configure(template, level, owner, "clan_mission_itachi_anbu_ambush");
			actor.setMissionContext(attemptId, "iceeramen:itachi_shackling_stakes_mission", itachiAnbuRoleName(index),
					"iceeramen:itachi_shackling_stakes_mission:" + owner.func_110124_au() + ":" + attemptId);
			actor.func_110163_bv();
			actor.func_98053_h(false);
			actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
			actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
			Item sword = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
			// Thrown before any actor is added to the world.
			if (sword == null)
				throw new IllegalStateException(
						"Itachi ANBU ambush requires registered item " + ITACHI_KATANA_ID + ".");
			actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(sword));
			setActorYaw(actor, 180.0F);
			// All or nothing: one blocked spawn drops the actors staged so far. The attempt is
			// left untouched, so it can retry while the latch is pending.
			if (!hasNoBlockCollision(world, actor)) {
				for (ShinobiNpcEntity.CustomEntity staged : actors)
					staged.func_70106_y();
				return;
			}
			actors.add(actor);
		}
		// The attempt is begun and marked dirty before any actor enters the world. If an add fails
		// below, every actor is removed and the attempt is reset.
		attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
		attempt.setActorIds(actors.get(0).func_110124_au(), actors.get(1).func_110124_au(),
				actors.get(2).func_110124_au());
		data.markItachiAnbuDirty();
		List<ShinobiNpcEntity.CustomEntity> added = new ArrayList<>();
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			if (!world.func_217376_c(actor)) {
				for (ShinobiNpcEntity.CustomEntity spawned : added)
					spawned.func_70106_y();
				for (ShinobiNpcEntity.CustomEntity staged : actors) {
					if (!added.contains(staged))
						staged.func_70106_y();
				}
				// Keeps an earlier retry tick when one existed, rather than computing a new
				// interruption delay.
				resetItachiAnbuAttempt(world, data, attempt,
						previousRetryTick > 0L ? previousRetryTick
								: itachiAnbuRetryTickForInterruption(attempt, world.func_82737_E()),
						owner, false);
				// The old arrival window is restored only if it has not yet passed, so the player
				// need not re-arrive.
				if (previousArrivalPendingUntilTick >= world.func_82737_E()
						&& attempt.latchArrivalUntil(previousArrivalPendingUntilTick))
					data.markItachiAnbuDirty();
				return;
			}
			added.add(actor);
		}
		sendItachiAnbuSnapshot(owner, "Itachi ANBU ambush ready");
	}

	@Nullable
	private static BlockPos[] resolveItachiAnbuSpawnPositions(ServerWorld world) {
		// Blade 4 blocks toward -Z, flanker at +4 X and +3 Z, support at -4 X and +3 Z.
		BlockPos[] authored = {ITACHI_ANBU_POS.func_177982_a(0, 0, -4), ITACHI_ANBU_POS.func_177982_a(4, 0, 3),
				ITACHI_ANBU_POS.func_177982_a(-4, 0, 3)};
		BlockPos[] positions = new BlockPos[authored.length];
		for (int index = 0; index < authored.length; index++) {
			positions[index] = resolveItachiAnbuSpawnY(world, authored[index]);
			// One unresolvable position aborts the whole spawn.
			if (positions[index] == null)
				return null;
		}
		return positions;
	}

	@Nullable
	private static BlockPos resolveItachiAnbuSpawnY(ServerWorld world, BlockPos authored) {
		// Returns null instead of probing blocks in unloaded chunks.
		if (world == null || authored == null || !world.isAreaLoaded(authored, 0))
			return null;
		// Seventeen candidates covering offsets -8..+8. At equal distance the higher offset is
		// tried first.
		for (int dy = 0; dy <= 16; dy++) {
			// Alternates above and below the authored height: 0, +1, -1, +2, -2, ...
			int offset = dy == 0 ? 0 : ((dy + 1) / 2) * (dy % 2 == 1 ? 1 : -1);
			BlockPos candidate = authored.func_177982_a(0, offset, 0);
			if (isSafeStandingPosition(world, candidate))
				return candidate;
		}
		return null;
	}

	private static String itachiAnbuRoleName(int index) {
		// Any index other than 0 or 1 maps to ranged_support.
		return index == 0 ? "blade_leader" : index == 1 ? "flanker" : "ranged_support";
	}

	private static boolean tooFarFromAnchor(@Nullable Entity actor, BlockPos anchor, int radius) {
		// Compares squared distances. A radius of 64 gives 4096.
		return actor != null && squaredDistance(actor, anchor) > (double) radius * radius;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedItachiAnbuActor(ServerWorld world,
			ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable UUID actorId) {
		if (actorId == null)
			return null;
		Entity entity = world.func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		// Only a living actor of the current attempt, owned by the attempt owner, counts. Actors
		// left from earlier attempts return null.
		return npc.func_70089_S() && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(attempt.getOwnerId())
				&& attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId()) && isItachiAnbuActor(npc)
				? npc : null;
	}

	private static void tickItachiShisui(ServerWorld world, ClanMissionWorldData data) {
		for (ClanMissionWorldData.ItachiShisuiAttempt attempt : new ArrayList<>(data.getItachiShisuiAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// Unlike the ANBU attempts, an offline owner leaves the attempt untouched.
			if (owner == null)
				continue;
			BlockPos anchor = attempt.getRole() == 1 ? ITACHI_SHISUI_REPORT_POS : ITACHI_SHISUI_CLIFF_POS;
			String missionId = attempt.getRole() == 1 ? "iceeramen:itachi_shackling_stakes_mission"
					: "iceeramen:itachi_mangekyo_awakening";
			String stage = attempt.getRole() == 1 ? "shisui_report"
					: attempt.getPhase() == 1 ? "shisui_fall" : "shisui_cliff";
			// 1024 is 32 squared, so the owner must stay within 32 blocks of the role's anchor.
			boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, missionId) && isActiveAtStage(owner, missionId, stage)
					&& squaredDistance(owner, anchor) <= 1024.0D;
			ShinobiNpcEntity.CustomEntity actor = loadedItachiShisuiActor(world, attempt);
			if (!valid || actor == null) {
				resetItachiShisuiAttempt(world, data, attempt);
				continue;
			}
			if (attempt.getPhase() == 0) {
				// Re-applied every tick during phase 0 to keep the actor frozen in place: no AI,
				// no gravity, invulnerable, motion zeroed.
				actor.func_94061_f(true);
				actor.func_189654_d(true);
				actor.func_184224_h(true);
				actor.func_213317_d(Vector3d.field_186680_a);
				if (attempt.getRole() == 2) {
					setActorYaw(actor, 90.0F);
				} else {
					faceActorToward(actor, owner);
				}
			} else {
				tickItachiShisuiFall(world, data, owner, attempt, actor);
			}
		}
		for (ServerPlayerEntity owner : world.func_217369_A()) {
			if (!owner.func_70089_S() || owner.func_175149_v())
				continue;
			CompoundNBT root = playerRoot(owner);
			String roleStage;
			int role;
			BlockPos anchor;
			String missionId;
			// The report stage takes precedence when both missions qualify.
			if (isActiveTracked(owner, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "shisui_report")) {
				roleStage = "shisui_report";
				role = 1;
				anchor = ITACHI_SHISUI_REPORT_POS;
				missionId = "iceeramen:itachi_shackling_stakes_mission";
			} else if (isActiveTracked(owner, "iceeramen:itachi_mangekyo_awakening") && (isActiveAtStage(owner,
					"iceeramen:itachi_mangekyo_awakening", "shisui_cliff")
					|| isActiveAtStage(owner, "iceeramen:itachi_mangekyo_awakening", "shisui_fall"))) {
				// Passes the actual stage through, so a player already on shisui_fall gets an
				// actor that starts falling at once.
				roleStage = mission(root, "iceeramen:itachi_mangekyo_awakening").func_74779_i("stage");
				role = 2;
				anchor = ITACHI_SHISUI_CLIFF_POS;
				missionId = "iceeramen:itachi_mangekyo_awakening";
			} else {
				continue;
			}
			// Creates an attempt record for every eligible player, even one still out of start
			// range.
			ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getOrCreateItachiShisuiAttempt(owner.func_110124_au());
			if (attempt.isActive() || !isWithinStartRange(owner, anchor, 12))
				continue;
			spawnItachiShisuiActor(world, data, owner, attempt, role, anchor, missionId,
					"shisui_fall".equals(roleStage));
		}
	}

	private static void spawnItachiShisuiActor(ServerWorld world, ClanMissionWorldData data,
			ServerPlayerEntity owner, ClanMissionWorldData.ItachiShisuiAttempt attempt, int role, BlockPos position,
			String missionId, boolean startFallImmediately) {
		if (!world.isAreaLoaded(position, 1))
			return;
		UUID attemptId = UUID.randomUUID();
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("itachi_shisui_contact");
		ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, "itachi_shisui_contact");
		float yaw = role == 2 ? 90.0F : 180.0F;
		actor.func_70012_b(position.func_177958_n() + 0.5D, position.func_177956_o(), position.func_177952_p() + 0.5D,
				yaw, 0.0F);
		// Level is fixed at 70 whatever the player's level.
		actor.configure(template, 70, owner, "clan_mission_itachi_shisui");
		actor.setMissionContext(attemptId, missionId, role == 1 ? "report" : "cliff",
				missionId + ":" + owner.func_110124_au() + ":" + attemptId);
		actor.func_110163_bv();
		actor.func_98053_h(false);
		actor.func_94061_f(true);
		actor.func_189654_d(true);
		actor.func_184224_h(true);
		actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
		actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
		setActorYaw(actor, yaw);
		// Returns before begin(), so the attempt stays inactive and is retried on a later tick.
		if (!hasNoBlockCollision(world, actor))
			return;
		attempt.begin(attemptId, role, world.func_82737_E());
		attempt.setActorId(actor.func_110124_au());
		data.markItachiShisuiDirty();
		// Undoes the runtime state begun above when the world rejects the actor.
		if (!world.func_217376_c(actor)) {
			attempt.clearRuntime();
			data.markItachiShisuiDirty();
			return;
		}
		if (role == 1)
			faceActorToward(actor, owner);
		if (startFallImmediately) {
			startItachiShisuiFall(world, data, attempt, actor);
		} else if (role == 2) {
			openDialogue(owner, actor, "iceeramen:itachi_shisui_last_will_dialogue");
		}
	}

	private static void beginItachiShisuiFall(ServerPlayerEntity owner, UUID actorId) {
		// Requires the owner to be in its own server world. Only a role 2 attempt still in phase 0
		// can start falling.
		if (owner == null || actorId == null || owner.func_184102_h() == null || owner.field_70170_p != owner.func_71121_q())
			return;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = currentItachiShisuiAttempt(owner, actorId);
		if (attempt == null || attempt.getRole() != 2 || attempt.getPhase() != 0)
			return;
		Entity entity = owner.func_71121_q().func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return;
		startItachiShisuiFall(owner.func_71121_q(), ClanMissionWorldData.get(owner.func_71121_q()), attempt,
				(ShinobiNpcEntity.CustomEntity) entity);
	}

	private static void startItachiShisuiFall(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.ItachiShisuiAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
		// The drop X is scanned from the cliff anchor, not from the actor's position.
		double targetX = scanItachiShisuiDropX(world, ITACHI_SHISUI_CLIFF_POS);
		attempt.beginFall(world.func_82737_E(), actor.func_226278_cu_(), targetX);
		data.markItachiShisuiDirty();
		actor.getPersistentData().func_74780_a("iceeramen_shisui_last_x", actor.func_226277_ct_());
		actor.getPersistentData().func_74780_a("iceeramen_shisui_last_y", actor.func_226278_cu_());
		// Gravity is restored for the fall, while the actor stays invulnerable.
		actor.func_189654_d(false);
		actor.func_184224_h(true);
		setActorYaw(actor, 90.0F);
		EpicFightNpcAnimationBridge.playStepBackward(actor);
	}

	/**
	 * Scans +X from 2 to 12 blocks for the first column whose 8 blocks below are loaded and have
	 * empty collision, and returns its block centre. From x -1546, a clear offset of 2 gives
	 * -1543.5. With no clear column the result is start + 12.5, giving -1533.5.
	 */
	static double scanItachiShisuiDropX(ServerWorld world, BlockPos start) {
		if (world == null || start == null)
			return start == null ? 0.0D : start.func_177958_n() + 12.5D;
		for (int offset = 2; offset <= 12; offset++) {
			BlockPos edge = start.func_177982_a(offset, 0, 0);
			boolean clear = true;
			for (int depth = 1; depth <= 8; depth++) {
				BlockPos below = edge.func_177979_c(depth);
				// An unloaded block counts as not clear.
				if (!world.isAreaLoaded(below, 0) || !world.func_180495_p(below).func_196952_d(world, below)
						.func_197766_b()) {
					clear = false;
					break;
				}
			}
			if (clear)
				return edge.func_177958_n() + 0.5D;
		}
		return start.func_177958_n() + 12.5D;
	}

   /**
    * Drives the scripted fall of the Shisui actor. Its AI and pathing are off and gravity stays
    * on. It is pushed east until it reaches the target X, and it is killed once it is 8 blocks
    * below the attempt's start height.
    */
   private static void tickItachiShisuiFall(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner, ClanMissionWorldData.ItachiShisuiAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
      actor.func_94061_f(true);
      actor.func_189654_d(false);
      // The actor stays invulnerable for the whole scene, so nothing else ends it early.
      // Invulnerability is lifted only for the fatal hit below.
      actor.func_184224_h(true);
      actor.func_70661_as().func_75499_g();
      setActorYaw(actor, 90.0F);
      double fall = attempt.getStartY() - actor.func_226278_cu_();
      // Fall is measured from the attempt's start Y. For example, a start of 40 with the actor at
      // 31.5 gives 8.5, and the actor is killed.
      if (fall >= 8.0) {
         actor.func_184224_h(false);
         // The flag is written before the damage call, so it is already set while that hit is
         // processed.
         actor.getPersistentData().func_74757_a("iceeramen_shisui_fatal_damage", true);
         // The damage is at least 1000, or four times max health if that is larger, so it always
         // exceeds max health. For example, a max health of 300 gives 1200.
         actor.func_70097_a(SHISUI_MISSION_FALL_DAMAGE, Math.max(1000.0F, actor.func_110138_aP() * 4.0F));
         return;
      }
      // The last position lives in the actor's own NBT. On the first tick neither key exists, so
      // the current position is used and that tick counts as no progress.
      CompoundNBT npcData = actor.getPersistentData();
      double previousX = npcData.func_150297_b("iceeramen_shisui_last_x", TAG_ANY_NUMERIC)
              ? npcData.func_74769_h("iceeramen_shisui_last_x")
              : actor.func_226277_ct_();
      double previousY = npcData.func_150297_b("iceeramen_shisui_last_y", TAG_ANY_NUMERIC)
              ? npcData.func_74769_h("iceeramen_shisui_last_y")
              : actor.func_226278_cu_();
      // Counting stops at 200. The counter then stays there, so the unstick step below repeats
      // every tick.
      if (attempt.getStalledTicks() < 200) {
         // Progress means moving east, or dropping, by more than 0.01 since the last tick.
         boolean movedEast = actor.func_226277_ct_() > previousX + 0.01;
         boolean fell = actor.func_226278_cu_() < previousY - 0.01;
         if (movedEast || fell) {
            attempt.clearStalledTicks();
         } else {
            attempt.incrementStalledTicks();
         }
      }
      npcData.func_74780_a("iceeramen_shisui_last_x", actor.func_226277_ct_());
      npcData.func_74780_a("iceeramen_shisui_last_y", actor.func_226278_cu_());
      // While the actor is west of the target, eastward speed is held at 0.18 or more per tick and
      // Z motion is cut to a quarter. Vertical motion is left to gravity.
      if (actor.func_226277_ct_() < attempt.getTargetX()) {
         net.minecraft.util.math.vector.Vector3d motion = actor.func_213322_ci();
         actor.func_213293_j(Math.max(0.18, motion.field_72450_a), motion.field_72448_b, motion.field_72449_c * 0.25);
         actor.field_70133_I = true;
      }
      // After 200 stalled ticks (10 seconds), the actor is moved to at least the target X and one
      // block lower, then pushed down.
      if (attempt.getStalledTicks() >= 200) {
         actor.func_70634_a(Math.max(actor.func_226277_ct_(), attempt.getTargetX()), actor.func_226278_cu_() - 1.0,
                 actor.func_226281_cx_());
         actor.func_213293_j(0.12, -0.7, 0.0);
         actor.field_70133_I = true;
      }
      // Marked dirty every tick because the stall counter and motion may have changed.
      data.markItachiShisuiDirty();
   }

   /**
    * Works on overworld data. An inactive attempt only has its arrival latch cleared. An active
    * one is reset and keeps a retry time if its roll failed.
    */
   private static void resetItachiAnbuAttempt(ServerPlayerEntity player, boolean notifyPlayer) {
      if (player != null && player.func_184102_h() != null) {
         ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
         if (world == null) {
            return;
         }
         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
         if (attempt == null) {
            return;
         }
         if (!attempt.isActive()) {
            if (attempt.clearArrivalLatch()) {
               data.markItachiAnbuDirty();
            }
            return;
         }
         long retryTick = itachiAnbuRetryTickForInterruption(attempt, world.func_82737_E());
         resetItachiAnbuAttempt(world, data, attempt, retryTick, player, notifyPlayer);
      }
   }

   /**
    * Returns 0 (no wait) when there is no attempt, the roll is unresolved, or the roll succeeded.
    * A failed roll keeps its existing retry tick, or else waits 2400 ticks; for example, at tick
    * 10000 the retry is 12400.
    */
   static long itachiAnbuRetryTickForInterruption(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, long currentTick) {
      if (attempt == null || !attempt.isRollResolved() || attempt.didRollSucceed()) {
         return 0L;
      }
      return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : currentTick + ITACHI_ANBU_RETRY_TICKS;
   }

   /**
    * Returns false when the server or world is missing or the roll already succeeded, and true
    * otherwise. An active attempt is reset first so its entities are removed. Runtime is then
    * cleared with no retry and both roll flags off.
    */
   private static boolean clearItachiAnbuAttemptForCommand(ServerPlayerEntity player) {
      if (player == null || player.func_184102_h() == null) {
         return false;
      }
      ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
      if (world == null) {
         return false;
      }
      ClanMissionWorldData data = ClanMissionWorldData.get(world);
      ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
      if (attempt == null) {
         return true;
      }
      if (attempt.didRollSucceed()) {
         return false;
      }
      if (attempt.isActive()) {
         resetItachiAnbuAttempt(world, data, attempt, 0L, player, false);
      }
      attempt.clearRuntime(0L, false, false);
      data.markItachiAnbuDirty();
      return true;
   }

   /**
    * Removes the attempt's three actors and every ANBU projectile in any world tagged with this
    * attempt's id. Projectiles are collected first and removed afterwards, so entities are not
    * removed while the world's entities are being iterated.
    */
   private static void resetItachiAnbuAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiAnbuAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean notifyPlayer) {
      UUID attemptId = attempt.getAttemptId();
      removeEntity(world.func_73046_m(), attempt.getBladeId());
      removeEntity(world.func_73046_m(), attempt.getFlankerId());
      removeEntity(world.func_73046_m(), attempt.getSupportId());
      if (attemptId != null) {
         for (ServerWorld candidateWorld : world.func_73046_m().func_212370_w()) {
            List<Entity> projectiles = new ArrayList<>();
            candidateWorld.getEntities().forEach(entity -> {
               if (isItachiAnbuProjectile(entity)
                       && attemptId.equals(
                               entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_attempt")
                       )) {
                  projectiles.add(entity);
               }
            });
            projectiles.forEach(Entity::func_70106_y);
         }
      }
      boolean resolved = attempt.isRollResolved();
      boolean succeeded = attempt.didRollSucceed();
      // A successful roll always gets retry 0, whatever retryTick says. The resolved and succeeded
      // flags are carried over.
      attempt.clearRuntime(succeeded ? 0L : retryTick, resolved, succeeded);
      data.markItachiAnbuDirty();
      if (notifyPlayer && owner != null) {
         sendItachiAnbuSnapshot(owner, "Itachi ANBU ambush reset");
      }
   }

   private static void sendItachiAnbuSnapshot(ServerPlayerEntity player, String message) {
      if (player == null) {
         return;
      }
      // The revision is bumped and saved before the snapshot is built, so the progress that is
      // sent carries the new revision.
      CompoundNBT root = playerRoot(player);
      bumpRevision(root);
      savePlayerRoot(player, root);
      ClanMissionNetwork.sendProgress(player, createSnapshot(player));
      requestSnapshot(player, message);
   }

   private static void resetItachiShisuiAttempt(ServerPlayerEntity player) {
      if (player != null && player.func_184102_h() != null) {
         ServerWorld world = player.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
         if (world == null) {
            return;
         }
         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getItachiShisuiAttempt(player.func_110124_au());
         if (attempt != null) {
            resetItachiShisuiAttempt(world, data, attempt);
         }
      }
   }

   private static void resetItachiShisuiAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiShisuiAttempt attempt) {
      removeEntity(world.func_73046_m(), attempt.getActorId());
      attempt.clearRuntime();
      data.markItachiShisuiDirty();
   }

   private static void tickItachiNight(ServerWorld world, ClanMissionWorldData data) {
      long now = world.func_82737_E();
      // The flag is static, so this reset of leftover active attempts runs once per process, not
      // once per world or per loaded save.
      if (!ITACHI_NIGHT_RUNTIME_RECONCILED) {
         ITACHI_NIGHT_RUNTIME_RECONCILED = true;
         // Iterates a copy so that resets can change the stored attempts without affecting the
         // loop.
         for (ClanMissionWorldData.ItachiNightAttempt stale : new ArrayList<>(data.getItachiNightAttempts())) {
            if (stale.isActive()) {
               resetItachiNightAttempt(world, data, stale);
            }
         }
      }
      for (ClanMissionWorldData.ItachiNightAttempt attempt : new ArrayList<>(data.getItachiNightAttempts())) {
         if (!attempt.isActive()) {
            continue;
         }
         ServerPlayerEntity owner = world.func_73046_m()
                 .func_184103_al()
                 .func_177451_a(attempt.getOwnerId());
         // The owner must be online, in this world, alive, not spectating, and at the
         // uchiha_district stage. Otherwise the attempt is reset at once.
         boolean ownerValid = owner != null
                 && owner.field_70170_p == world
                 && owner.func_70089_S()
                 && !owner.func_175149_v()
                 && isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
                 && isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
         if (!ownerValid) {
            resetItachiNightAttempt(world, data, attempt);
            continue;
         }
         // Outside the 24-block margin, a 100-tick grace starts. Coming back clears it. For
         // example, leaving at tick 5000 resets the attempt at 5100 or later.
         if (!isWithinItachiDistrictMargin(owner, ITACHI_DISTRICT_LEAVE_MARGIN)) {
            if (!attempt.isLeaveGraceActive()) {
               attempt.beginLeaveGrace(now);
               data.markItachiNightDirty();
            } else if (now - attempt.getLeaveStartedTick() >= 100L) {
               resetItachiNightAttempt(world, data, attempt);
            }
            continue;
         }
         if (attempt.isLeaveGraceActive()) {
            attempt.clearLeaveGrace();
            data.markItachiNightDirty();
         }
         tickActiveItachiNightAttempt(world, data, owner, attempt, now);
      }
      // Starting an attempt needs the district test itself, not the 24-block margin used above to
      // keep one running.
      for (ServerPlayerEntity player : world.func_217369_A()) {
         if (!player.func_70089_S()
                 || player.func_175149_v()
                 || !isInsideItachiDistrict(player)
                 || !isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")
                 || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
            continue;
         }
         CompoundNBT playerRoot = playerRoot(player);
         CompoundNBT night = mission(playerRoot, "iceeramen:itachi_night_of_tragedy");
         initializeItachiNightRoster(player, night);
         putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
         savePlayerRoot(player, playerRoot);
         // At 50 progress, the reward receipt is saved before completion and no attempt is
         // started.
         if (itachiNightProgress(night) >= ITACHI_NIGHT_TARGET) {
            night.func_74757_a("reward_receipt", true);
            putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
            savePlayerRoot(player, playerRoot);
            completeItachiNightMission(player, true);
            continue;
         }
         ClanMissionWorldData.ItachiNightAttempt attempt = data.getOrCreateItachiNightAttempt(
                 player.func_110124_au());
         // Active attempts were already ticked in the loop above, so this avoids ticking them
         // twice.
         if (attempt.isActive()) {
            continue;
         }
         // The fixed level and Kirin state come from the mission NBT, so a restarted attempt
         // continues from them.
         attempt.begin(UUID.randomUUID(), night.func_74762_e("fixed_level"), now);
         attempt.setKirinState(night.func_74762_e("kirin_casts"), night.func_74763_f("next_kirin_tick"));
         data.markItachiNightDirty();
         tickActiveItachiNightAttempt(world, data, player, attempt, now);
      }
   }

   private static void tickActiveItachiNightAttempt(ServerWorld world, ClanMissionWorldData data,
                                                     ServerPlayerEntity owner, ClanMissionWorldData.ItachiNightAttempt attempt, long now) {
      CompoundNBT playerRoot = playerRoot(owner);
      CompoundNBT night = mission(playerRoot, "iceeramen:itachi_night_of_tragedy");
      initializeItachiNightRoster(owner, night);
      byte[] roster = night.func_74770_j("roster_profile_codes");
      // Only bits 0–49 are read, one defeated flag per roster index.
      long defeated = night.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
      boolean changed = false;
      for (int slot = 0; slot < 3; ++slot) {
         UUID actorId = attempt.getActorId(slot);
         if (actorId == null) {
            continue;
         }
         int rosterIndex = attempt.getRosterIndex(slot);
         // A slot whose roster index is out of range or already defeated is freed and its entity
         // removed.
         if (rosterIndex < 0 || rosterIndex >= roster.length || (defeated & 1L << rosterIndex) != 0L) {
            removeEntity(world.func_73046_m(), actorId);
            attempt.clearActorSlot(slot);
            changed = true;
            continue;
         }
         Entity entity = world.func_217461_a(actorId);
         ShinobiNpcEntity.CustomEntity actor = entity instanceof ShinobiNpcEntity.CustomEntity
                 ? (ShinobiNpcEntity.CustomEntity) entity
                 : null;
         // A missing, unloaded or mismatched entity is dropped, and the same slot and roster index
         // are respawned when refill is due. A failed respawn delays refill by 20 ticks.
         if (!matchesItachiNightActor(attempt, actor, rosterIndex)) {
            if (actor != null && isItachiNightActor(actor)) {
               ItachiAmaterasuSystem.cancelNpc(actor);
            }
            if (entity != null) {
               entity.func_70106_y();
            }
            if (isInsideItachiDistrict(owner) && now >= attempt.getNextRefillTick()) {
               ShinobiNpcEntity.CustomEntity replacement = spawnItachiNightActor(world, owner, attempt, roster,
                       night.func_74763_f("roster_seed"), slot, rosterIndex, now);
               if (replacement == null) {
                  attempt.setNextRefillTick(now + 20L);
                  changed = true;
               } else {
                  changed = true;
               }
            }
            continue;
         }
         ShinobiNpcEntity.CustomEntity liveActor = actor;
         // These are reapplied every tick: no loot pickup, a main-hand drop chance of 0, and the
         // owner as target.
         liveActor.func_98053_h(false);
         liveActor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
         if (liveActor.func_70638_az() != owner) {
            liveActor.func_70624_b(owner);
         }
         // The opener stays pending until it succeeds. A failing opener is retried every tick
         // after its due tick.
         if (!attempt.isOpenerResolved(slot) && now >= attempt.getOpenerDueTick(slot)) {
            if (tryItachiNightElementalOpener(liveActor, owner, attempt, slot, roster[rosterIndex])) {
               attempt.markOpenerResolved(slot);
               changed = true;
            }
         }
      }
      // The refill tick is checked only once, so several slots can fill in one tick. The first
      // failed spawn stops refilling for 20 ticks.
      if (isInsideItachiDistrict(owner) && now >= attempt.getNextRefillTick()) {
         while (attempt.getActiveActorCount() < 3) {
            int slot = attempt.getFirstEmptyActorSlot();
            int rosterIndex = nextItachiNightRosterIndex(roster, defeated, attempt);
            if (slot < 0 || rosterIndex < 0) {
               break;
            }
            ShinobiNpcEntity.CustomEntity spawned = spawnItachiNightActor(world, owner, attempt, roster,
                    night.func_74763_f("roster_seed"), slot, rosterIndex, now);
            if (spawned == null) {
               attempt.setNextRefillTick(now + 20L);
               changed = true;
               break;
            }
            changed = true;
         }
      }
      if (changed) {
         data.markItachiNightDirty();
      }
      // Mission NBT is written back every tick because the roster may have been initialized here.
      putMission(playerRoot, "iceeramen:itachi_night_of_tragedy", night);
      savePlayerRoot(owner, playerRoot);
   }

   /**
    * Picks the lowest roster index that is neither defeated nor held by a slot. If any slot holds
    * an elite, elites are skipped, so only one elite is out at a time.
    */
   private static int nextItachiNightRosterIndex(byte[] roster, long defeated,
                                                  ClanMissionWorldData.ItachiNightAttempt attempt) {
      boolean eliteAlive = false;
      for (int slot = 0; slot < 3; ++slot) {
         int index = attempt.getRosterIndex(slot);
         if (index >= 0 && index < roster.length && isItachiNightElite(roster[index])) {
            eliteAlive = true;
            break;
         }
      }
      for (int index = 0; index < roster.length; ++index) {
         if ((defeated & 1L << index) == 0L
                 && !attempt.isRosterIndexActive(index)
                 && (!eliteAlive || !isItachiNightElite(roster[index]))) {
            return index;
         }
      }
      return -1;
   }

   private static boolean isItachiNightElite(byte profile) {
      return profile == NIGHT_PROFILE_MANGEKYO_SASUKE || profile == NIGHT_PROFILE_MANGEKYO_ITACHI || profile == NIGHT_PROFILE_SASUKE_TECHNIQUE;
   }

   /**
    * Returns null without spawning when the attempt id is missing, the index is bad, no spot is
    * found, the spot collides, or the world refuses the entity. On refusal the slot is cleared
    * again.
    */
   @Nullable
   private static ShinobiNpcEntity.CustomEntity spawnItachiNightActor(ServerWorld world,
                                                                       ServerPlayerEntity owner, ClanMissionWorldData.ItachiNightAttempt attempt, byte[] roster,
                                                                       long seed, int slot, int rosterIndex, long now) {
      UUID attemptId = attempt.getAttemptId();
      if (attemptId == null || rosterIndex < 0 || rosterIndex >= roster.length) {
         return null;
      }
      BlockPos base = findItachiDistrictSpawn(world, owner, seed, rosterIndex, now);
      if (base == null) {
         return null;
      }
      byte profile = roster[rosterIndex];
      String templateId = ShinobiNpcTemplateRegistry.nightOfTragedyTemplateId(profile);
      ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(
              templateId);
      ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
      actor.func_70012_b(base.func_177958_n() + 0.5, base.func_177956_o(), base.func_177952_p() + 0.5, 0.0F,
              0.0F);
      actor.configure(template, attempt.getFixedLevel(), owner, "clan_mission_itachi_night_of_tragedy");
      actor.setMissionContext(attemptId, "iceeramen:itachi_night_of_tragedy",
              "roster_" + rosterIndex, "iceeramen:itachi_night_of_tragedy:" + owner.func_110124_au()
                      + ':' + attemptId);
      actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
      actor.getPersistentData().func_74768_a("iceeramen_itachi_night_roster_index", rosterIndex);
      actor.getPersistentData().func_74757_a("iceeramen_itachi_night_expect_signature", false);
      // The skin index is 0–5. For example, a seed folding to 10 with index 2 gives (10 + 62) mod
      // 6 = 0.
      int skinIndex = Math.floorMod((int) (seed ^ seed >>> 32) + rosterIndex * 31, 6);
      actor.setSkinPath(ShinobiNpcTemplateRegistry.nightOfTragedySkinPath(skinIndex));
      actor.func_110163_bv();
      actor.func_98053_h(false);
      actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
      // Profiles 3 and 4 require the katana. A missing registration throws instead of spawning the
      // actor unarmed.
      if (roster[rosterIndex] == NIGHT_PROFILE_MANGEKYO_SASUKE || roster[rosterIndex] == NIGHT_PROFILE_MANGEKYO_ITACHI) {
         Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
         if (katana == null) {
            throw new IllegalStateException("Night of Tragedy Mangekyo elite requires " + ITACHI_KATANA_ID + ".");
         }
         actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
      }
      // The opener is due 20–24 ticks plus 7 per slot after spawning; slot 2, for example, gives
      // 34–38. The cast cooldown is set 2 ticks past that.
      int openerDelay = 20 + slot * 7 + actor.func_70681_au().nextInt(5);
      actor.setCastCooldown(openerDelay + 2);
      actor.func_70624_b(owner);
      if (!hasNoBlockCollision(world, actor)) {
         return null;
      }
      attempt.setActorSlot(slot, actor.func_110124_au(), rosterIndex, now + openerDelay);
      attempt.setNextRefillTick(now + 40L);
      if (!world.func_217376_c(actor)) {
         attempt.clearActorSlot(slot);
         return null;
      }
      return actor;
   }

   /**
    * Tries 96 columns. The first 64 are within 24 blocks of the owner, clamped to the district box
    * (X −1337..−1264, Z −887..−736). The last 32 are anywhere in that box.
    */
   @Nullable
   private static BlockPos findItachiDistrictSpawn(ServerWorld world, ServerPlayerEntity owner, long seed,
                                                    int rosterIndex, long now) {
      Random random = new Random(seed ^ rosterIndex * 341873128712L ^ now);
      int width = 74;
      int depth = 152;
      int minX = Math.max(ITACHI_DISTRICT_MIN_X, MathHelper.func_76128_c(owner.func_226277_ct_() - 24.0));
      int maxX = Math.min(ITACHI_DISTRICT_MAX_X, MathHelper.func_76128_c(owner.func_226277_ct_() + 24.0));
      int minZ = Math.max(ITACHI_DISTRICT_MIN_Z, MathHelper.func_76128_c(owner.func_226281_cx_() - 24.0));
      int maxZ = Math.min(ITACHI_DISTRICT_MAX_Z, MathHelper.func_76128_c(owner.func_226281_cx_() + 24.0));
      int topY = ITACHI_DISTRICT_AUTHORED_Y;
      for (int attempt = 0; attempt < 96; ++attempt) {
         boolean local = attempt < ITACHI_DISTRICT_NEARBY_SPAWN_ATTEMPTS;
         int x = local ? minX + random.nextInt(maxX - minX + 1) : ITACHI_DISTRICT_MIN_X + random.nextInt(width);
         int z = local ? minZ + random.nextInt(maxZ - minZ + 1) : ITACHI_DISTRICT_MIN_Z + random.nextInt(depth);
         if (local
                 && !isPreferredItachiDistrictSpawnColumn(owner.func_226277_ct_(), owner.func_226281_cx_(), x, z)) {
            continue;
         }
         // Search alternately above and below the authored floor height, moving outward.
         for (int offset = 0; offset <= 24; ++offset) {
            // Offsets run 0, +1, −1, +2, −2 … +12, −12, which covers Y 27–51.
            int lift = offset == 0 ? 0 : (offset + 1) / 2 * (offset % 2 == 1 ? 1 : -1);
            BlockPos candidate = new BlockPos(x, topY + lift, z);
            if (!world.isAreaLoaded(candidate, 1) || !isSafeStandingPosition(world, candidate)) continue;
            double gridX = owner.func_226277_ct_() - ((double) x + 0.5);
            double gridZ = owner.func_226281_cx_() - ((double) z + 0.5);
            // Spots less than 6 blocks horizontally from the owner are rejected.
            if (gridX * gridX + gridZ * gridZ < 36.0) continue;
            return candidate;
         }
         // The heightmap fallback is tried only when the searched band gave nothing.
         BlockPos authoredColumn = new BlockPos(x, topY, z);
         if (world.isAreaLoaded(authoredColumn, 1)) {
            int surfaceY = world.func_201676_a(
                    net.minecraft.world.gen.Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (isItachiDistrictSurfaceFallbackY(surfaceY)) {
               BlockPos surfaceCandidate = new BlockPos(x, surfaceY, z);
               if (isSafeStandingPosition(world, surfaceCandidate)) {
                  return surfaceCandidate;
               }
            }
         }
      }
      return null;
   }

   /**
    * Accepts 1 to 26 inclusive, which lies below the searched band starting at 27.
    */
   static boolean isItachiDistrictSurfaceFallbackY(int surfaceY) {
      return surfaceY >= 1 && surfaceY < 27;
   }

   static boolean isPreferredItachiDistrictSpawnColumn(double centerX, double centerZ, int blockX, int blockZ) {
      // The box spans blocks X -1337..-1264 and Z -887..-736. Inside it, a column qualifies only
      // when its block centre is 6 to 24 blocks from the given centre (squared 36..576). For
      // example, a block whose centre is 10 blocks east gives 100 and qualifies; a block whose
      // centre is 3 blocks away gives 9 and does not.
      return blockX >= ITACHI_DISTRICT_MIN_X && blockX <= ITACHI_DISTRICT_MAX_X && blockZ >= ITACHI_DISTRICT_MIN_Z && blockZ <= ITACHI_DISTRICT_MAX_Z
         ? ((centerX - ((double)blockX + 0.5D)) * (centerX - ((double)blockX + 0.5D))
               + (centerZ - ((double)blockZ + 0.5D)) * (centerZ - ((double)blockZ + 0.5D)))
            >= 36.0D
            && ((centerX - ((double)blockX + 0.5D)) * (centerX - ((double)blockX + 0.5D))
                  + (centerZ - ((double)blockZ + 0.5D)) * (centerZ - ((double)blockZ + 0.5D)))
               <= 576.0D
         : false;
   }

   private static boolean isInsideItachiDistrict(Entity entity) {
      // Entity coordinates use exclusive upper bounds (< -1263, < -735), so the whole of the last
      // block column counts, matching the inclusive block range above.
      return entity != null && entity.func_226277_ct_() >= -1337.0D && entity.func_226277_ct_() < -1263.0D
         && entity.func_226281_cx_() >= -887.0D
         && entity.func_226281_cx_() < -735.0D;
   }

   private static boolean isWithinItachiDistrictMargin(Entity entity, int margin) {
      // Widens the district box by margin on every side; a negative margin shrinks it.
      return entity != null && entity.func_226277_ct_() >= (double)(ITACHI_DISTRICT_MIN_X - margin) && entity.func_226277_ct_() < -1263.0D + margin
         ? entity.func_226281_cx_() >= (double)(ITACHI_DISTRICT_MIN_Z - margin) && entity.func_226281_cx_() < -735.0D + margin
         : false;
   }

   private static boolean matchesItachiNightActor(
      ClanMissionWorldData.ItachiNightAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity entity, int rosterIndex
   ) {
      // An actor matches only if it is alive, owned by the attempt's player, bound to this attempt
      // id and saved with the same roster index.
      return attempt == null
         ? false
         : attempt.isActive()
            && attempt.getAttemptId() != null
            && entity != null
            && entity.func_70089_S()
            && isItachiNightActor(entity)
            && attempt.getOwnerId().equals(entity.getOwnerUUID())
            && entity.belongsToMission(attempt.getAttemptId())
            && entity.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index") == rosterIndex;
   }

   private static boolean tryItachiNightElementalOpener(
      ShinobiNpcEntity.CustomEntity actor, ServerPlayerEntity player, ClanMissionWorldData.ItachiNightAttempt attempt, int rosterIndex, byte role
   ) {
      String jutsuId;
      // Roles 1, 4 and 6 open with shark bullet; roles 2, 5 and 7 with lightning ball. Role 8 uses
      // shark bullet on even roster indexes and phoenix flower on odd ones, and every other role
      // uses phoenix flower.
      if (role != NIGHT_PROFILE_BASE_WATER && role != NIGHT_PROFILE_MANGEKYO_ITACHI && role != NIGHT_PROFILE_VETERAN_WATER) {
         if (role != NIGHT_PROFILE_BASE_LIGHTNING && role != NIGHT_PROFILE_SASUKE_TECHNIQUE && role != NIGHT_PROFILE_VETERAN_LIGHTNING) {
            jutsuId = role == NIGHT_PROFILE_VETERAN_DUAL && rosterIndex % 2 == 0 ? "water_release_shark_bullet" : "fire_phoenix_flower";
         } else {
            jutsuId = "lightning_release_lightning_ball";
         }
      } else {
         jutsuId = "water_release_shark_bullet";
      }

      NpcJutsuDefinition opener = NpcJutsuRegistry.require(jutsuId, "Night of Tragedy elemental opener");
      // Cooldowns and the cast record are applied only when the cast succeeds.
      if (!reserveItachiNightJutsu(actor, opener, opener.getRecoveryTicks())) {
         return false;
      } else if (NpcJutsuCaster.cast(actor, player, opener)) {
         actor.setJutsuCooldown(opener.getId(), opener.getCooldownTicks());
         actor.setCastCooldown(opener.getRecoveryTicks());
         recordItachiNightJutsuCast(actor, opener);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The Danzo actor is removed even when no attempt is active. Attempt state is read from the
    * overworld's saved data.
    */
   private static void resetItachiNightAttempt(ServerPlayerEntity player) {
      if (player != null && player.func_184102_h() != null) {
         removeItachiDanzoActor(player);
         ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
         if (world == null) {
            return;
         }

         ClanMissionWorldData data = ClanMissionWorldData.get(world);
         ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(player.func_110124_au());
         if (attempt == null || !attempt.isActive()) {
            return;
         }

         resetItachiNightAttempt(world, data, attempt);
      }
   }

   /**
    * Owner-bound statuses are cleared first, and only while the owner is online. The three actor
    * slots and the tracked effects are removed next. Every loaded world is then scanned for
    * effects tagged with this attempt. Runtime state is reset last and marked dirty so the cleared
    * attempt is saved.
    */
   private static void resetItachiNightAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.ItachiNightAttempt attempt) {
      if (attempt == null) {
         return;
      }

      UUID attemptId = attempt.getAttemptId();
      ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
      if (owner != null && attemptId != null && ShacklingStakesStatusSystem.isPrivateMissionSession(owner, attemptId)) {
         ShacklingStakesStatusSystem.clear(owner);
      }

      if (owner != null && attemptId != null) {
         InfernoSwordFlameControlSystem.clearItachiNightAttempt(owner, attemptId);
      }

      for(int slot = 0; slot < 3; ++slot) {
         removeEntity(world.func_73046_m(), attempt.getActorId(slot));
      }

      for(UUID effectId : attempt.getActiveEffectIds()) {
         removeEntity(world.func_73046_m(), effectId);
      }

      if (attemptId != null) {
         for(ServerWorld runtimeWorld : world.func_73046_m().func_212370_w()) {
            // Matches are collected before removal so the world's entity list is not changed while
            // it is being iterated.
            List<Entity> stale = new ArrayList<>();
            runtimeWorld.getEntities().forEach(candidate -> {
               if (isItachiNightEffect(candidate) && attemptId.equals(candidate.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"))) {
                  stale.add(candidate);
               }
            });

            for(Entity candidate : stale) {
               candidate.func_70106_y();
            }
         }
      }

      attempt.clearRuntime();
      data.markItachiNightDirty();
   }

   private static void removeEntity(MinecraftServer server, @Nullable UUID id) {
      Entity entity = id == null ? null : findLoadedEntity(server, id);
      // Amaterasu is cancelled before the actor is removed, so it is not left running on a dead
      // NPC.
      if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)entity)) {
         ItachiAmaterasuSystem.cancelNpc((ShinobiNpcEntity.CustomEntity)entity);
      }

      if (entity != null) {
         entity.func_70106_y();
      }
   }

   public static void markItachiAnbuProjectile(Entity projectile, ClanMissionWorldData.ItachiAnbuAttempt attempt) {
      // Without an attempt id nothing is tagged, so untagged projectiles are never attributed to
      // an attempt.
      if (projectile != null && attempt != null && attempt.getAttemptId() != null) {
         projectile.getPersistentData().func_74757_a("iceeramen_itachi_anbu_projectile", true);
         projectile.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_attempt", attempt.getAttemptId());
         projectile.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_owner", attempt.getOwnerId());
      }
   }

   public static boolean markItachiAnbuJutsuEntity(@Nullable Entity effect, @Nullable LivingEntity caster) {
      if (effect != null && caster instanceof ShinobiNpcEntity.CustomEntity && caster.field_70170_p instanceof ServerWorld) {
         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)caster;
         if (!isItachiAnbuActor(npc)) {
            return false;
         } else if (npc.getOwnerUUID() == null) {
            return false;
         } else {
            ServerWorld world = (ServerWorld)caster.field_70170_p;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(npc.getOwnerUUID());
            ClanMissionWorldData.ItachiAnbuAttempt attempt = currentItachiAnbuAttempt(player, npc);
            // Effects are tagged only while the attempt's roll is still unresolved.
            if (attempt == null || attempt.isRollResolved()) {
               return false;
            } else {
               markItachiAnbuProjectile(effect, attempt);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Copies the source's tags to a spawned child so that the attempt and owner can still be traced
    * through it.
    */
   public static boolean inheritItachiAnbuJutsuMetadata(@Nullable Entity child, @Nullable Entity source) {
      if (child != null && isItachiAnbuProjectile(source)) {
         CompoundNBT sourceData = source.getPersistentData();
         child.getPersistentData().func_74757_a("iceeramen_itachi_anbu_projectile", true);
         child.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_attempt", sourceData.func_186857_a("iceeramen_itachi_anbu_source_attempt"));
         child.getPersistentData().func_186854_a("iceeramen_itachi_anbu_source_owner", sourceData.func_186857_a("iceeramen_itachi_anbu_source_owner"));
         return true;
      } else {
         return false;
      }
   }

   public static boolean isItachiNightNpcTrapJutsu(@Nullable String capabilityId) {
      return "uchiha_sasuke_genjutsu".equals(capabilityId)
         || "itachi_shackling_stakes".equals(capabilityId)
         || "sasuke_uchiha_chidori_current".equals(capabilityId);
   }

   /**
    * Read-only check: it never moves the deadline. Traps from non-private sources are always
    * allowed. Private-source traps may only hit that source's own viewer, and only while the trap
    * window is open.
    */
   public static boolean canApplyItachiNightNpcTrap(@Nullable Entity source, @Nullable LivingEntity target) {
      if (!isItachiNightPrivateSource(source)) {
         return true;
      } else if (!(target instanceof ServerPlayerEntity)) {
         return false;
      } else {
         ServerPlayerEntity actor = getItachiNightPrivateViewerForSource(source);
         if (actor != null && actor == target) {
            ServerWorld world = actor.func_184102_h().func_71218_a(World.field_234918_g_);
            if (world == null) {
               return false;
            } else {
               CompoundNBT night = mission(playerRoot(actor), "iceeramen:itachi_night_of_tragedy");
               return isItachiNightNpcTrapReady(night, world.func_82737_E());
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Same rules as the check above, but it also consumes the window, and player data is saved only
    * when the application succeeded.
    */
   public static boolean tryApplyItachiNightNpcTrap(@Nullable Entity source, @Nullable LivingEntity target, BooleanSupplier application) {
      if (application == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap application cannot be null.");
      } else if (!isItachiNightPrivateSource(source)) {
         return application.getAsBoolean();
      } else if (!(target instanceof ServerPlayerEntity)) {
         return false;
      } else {
         ServerPlayerEntity actor = getItachiNightPrivateViewerForSource(source);
         if (actor != null && actor == target) {
            ServerWorld world = actor.func_184102_h().func_71218_a(World.field_234918_g_);
            if (world == null) {
               return false;
            } else {
               CompoundNBT root = playerRoot(actor);
               CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
               if (!tryApplyItachiNightNpcTrapWindow(night, world.func_82737_E(), application)) {
                  return false;
               } else {
                  putMission(root, "iceeramen:itachi_night_of_tragedy", night);
                  savePlayerRoot(actor, root);
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   static boolean tryApplyItachiNightNpcTrapWindow(CompoundNBT night, long gameTime, BooleanSupplier application) {
      if (night == null || application == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap window requires saved state and an application.");
      } else if (!isItachiNightNpcTrapReady(night, gameTime)) {
         return false;
      } else {
         boolean hadDeadline = night.func_74764_b("npc_trap_next_allowed_tick");
         long previousDeadline = hadDeadline ? night.func_74763_f("npc_trap_next_allowed_tick") : 0L;
         // The deadline is written before the application runs, so any trap attempt made during
         // the application finds the window closed. If the application returns false or throws,
         // the finally block puts the old deadline back (or removes it) and any exception still
         // propagates.
         night.func_74772_a("npc_trap_next_allowed_tick", itachiNightNpcTrapDeadline(gameTime));
         boolean succeeded = false;

         boolean result;
         try {
            succeeded = application.getAsBoolean();
            result = succeeded;
         } finally {
            // Restore the previous deadline when the trap was not applied.
            if (!succeeded) {
               if (hadDeadline) {
                  night.func_74772_a("npc_trap_next_allowed_tick", previousDeadline);
               } else {
                  night.func_82580_o("npc_trap_next_allowed_tick");
               }
            }
         }

         return result;
      }
   }

   /**
    * A missing deadline means ready. Tag type 99 accepts any numeric NBT type, so a deadline
    * stored as an int still reads as a long. A non-numeric or negative saved deadline is treated
    * as corrupt state and throws rather than reading as ready.
    */
   static boolean isItachiNightNpcTrapReady(CompoundNBT night, long gameTime) {
      if (night == null) {
         throw new IllegalArgumentException("Itachi Night NPC trap readiness requires saved state.");
      } else if (gameTime < 0L) {
         throw new IllegalArgumentException("Itachi Night NPC trap game time cannot be negative: " + gameTime);
      } else if (!night.func_74764_b("npc_trap_next_allowed_tick")) {
         return true;
      } else if (!night.func_150297_b("npc_trap_next_allowed_tick", TAG_ANY_NUMERIC)) {
         throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be numeric.");
      } else {
         long allowed = night.func_74763_f("npc_trap_next_allowed_tick");
         if (allowed < 0L) {
            throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be non-negative.");
         } else {
            return gameTime >= allowed;
         }
      }
   }

   /**
    * Each applied trap closes the window for 1200 ticks, e.g. game time 100 gives 1300. The
    * threshold is Long.MAX_VALUE minus 1200, so any larger time returns Long.MAX_VALUE.
    */
   static long itachiNightNpcTrapDeadline(long gameTime) {
      if (gameTime < 0L) {
         throw new IllegalArgumentException("Itachi Night NPC trap game time cannot be negative: " + gameTime);
      } else {
         // Saturate at Long.MAX_VALUE instead of overflowing.
         return gameTime > 9223372036854774607L ? Long.MAX_VALUE : gameTime + 1200L;
      }
   }

   /**
    * Returns 0 for null state or no deadline. Unlike the readiness check, it does not reject a
    * negative saved value.
    */
   static long getItachiNightNpcTrapNextAllowedTick(CompoundNBT night) {
      if (night != null && night.func_74764_b("npc_trap_next_allowed_tick")) {
         if (!night.func_150297_b("npc_trap_next_allowed_tick", TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Saved Itachi Night NPC trap deadline must be numeric.");
         } else {
            return night.func_74763_f("npc_trap_next_allowed_tick");
         }
      } else {
         return 0L;
      }
   }

   /**
    * Non-Itachi-Night actors are never restricted. A Night actor may cast only after its opener is
    * resolved, and then it alternates. After an elemental cast it must use a non-elemental
    * signature, and after that an elemental one. With no flag saved, an elemental jutsu is
    * required.
    */
   public static boolean isItachiNightJutsuAllowed(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition) {
      if (!isItachiNightActor(actor)) {
         return true;
      } else if (definition == null || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
         return false;
      } else {
         ServerPlayerEntity player = actor.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt == null) {
            return false;
         } else {
            int index = attempt.findActorSlot(actor.func_110124_au());
            if (index >= 0 && attempt.isOpenerResolved(index)) {
               if (isItachiNightNpcTrapJutsu(definition.getId()) && !canApplyItachiNightNpcTrap(actor, player)) {
                  return false;
               } else {
                  boolean elemental = isItachiNightElemental(definition);
                  boolean expectSignature = actor.getPersistentData().func_74767_n("iceeramen_itachi_night_expect_signature");
                  return expectSignature ? !elemental : elemental;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Reserves a commit window on the attempt before casting. Major jutsu block other majors for at
    * least 45 ticks. Other non-melee jutsu block ranged casts for at least 20, e.g. cooldownTicks
    * 10 gives 20 and a major gives 45. Melee reserves nothing.
    */
   public static boolean reserveItachiNightJutsu(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition, int cooldownTicks) {
      if (!isItachiNightActor(actor)) {
         return true;
      } else if (definition == null || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
         return false;
      } else {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt != null && player != null && player.func_70089_S()) {
            if (!isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")) {
               return false;
            } else if (!isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
               return false;
            } else {
               long worldTime = world.func_82737_E();
               int duration = Math.max(20, cooldownTicks);
               if (definition.isMajor()) {
                  if (attempt.isMajorCommitted(worldTime)) {
                     return false;
                  }

                  if ("sasuke_uchiha_kirin".equals(definition.getId())) {
                     CompoundNBT night = mission(playerRoot(player), "iceeramen:itachi_night_of_tragedy");
                     // Kirin needs mission progress of at least 10, fewer than 2 prior casts and
                     // the per-attempt wait to have passed.
                     if (itachiNightProgress(night) < ITACHI_DISTRICT_KIRIN_MIN_KILLS || attempt.getKirinCastCount() >= ITACHI_DISTRICT_KIRIN_MAX_CASTS || worldTime < attempt.getNextKirinTick()) {
                        return false;
                     }
                  }

                  attempt.setMajorCommitUntilTick(worldTime + (long)Math.max(45, duration));
               } else if (!"melee".equals(definition.getId())) {
                  if (attempt.isRangedCommitted(worldTime)) {
                     return false;
                  }

                  attempt.setRangedCommitUntilTick(worldTime + (long)duration);
               }

               ClanMissionWorldData.get(world).markItachiNightDirty();
               return true;
            }
         } else {
            return false;
         }
      }
   }

   public static void recordItachiNightJutsuCast(ShinobiNpcEntity.CustomEntity actor, NpcJutsuDefinition definition) {
      if (isItachiNightActor(actor) && definition != null && actor.field_70170_p instanceof ServerWorld && actor.getOwnerUUID() != null) {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt == null) {
            return;
         }

         actor.getPersistentData().func_74757_a("iceeramen_itachi_night_expect_signature", isItachiNightElemental(definition));
         if ("sasuke_uchiha_kirin".equals(definition.getId())) {
            long now = world.func_82737_E();
            // The count is capped at 2, and the next Kirin is allowed 6000 ticks later. Both
            // values are copied into the player's mission data below, as well as the world
            // attempt.
            attempt.setKirinState(Math.min(ITACHI_DISTRICT_KIRIN_MAX_CASTS, attempt.getKirinCastCount() + 1), now + ITACHI_DISTRICT_KIRIN_GAP_TICKS);
            ClanMissionWorldData.get(world).markItachiNightDirty();
            if (player != null) {
               CompoundNBT root = playerRoot(player);
               CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
               night.func_74768_a("kirin_casts", attempt.getKirinCastCount());
               night.func_74772_a("next_kirin_tick", attempt.getNextKirinTick());
               putMission(root, "iceeramen:itachi_night_of_tragedy", night);
               savePlayerRoot(player, root);
            }
         }
      }
   }

   /**
    * Elemental means the id starts with fire_, water_release_ or lightning_release_. A null
    * definition is never elemental.
    */
   private static boolean isItachiNightElemental(NpcJutsuDefinition definition) {
      if (definition == null) {
         return false;
      } else {
         String id = definition.getId();
         return id.startsWith("fire_") || id.startsWith("water_release_") || id.startsWith("lightning_release_");
      }
   }

   /**
    * Sets the thread's cast context from the actor's current attempt. Returns false and leaves any
    * existing context untouched if there is none.
    */
   public static boolean beginItachiNightJutsuCast(ShinobiNpcEntity.CustomEntity actor) {
      if (isItachiNightActor(actor) && actor.field_70170_p instanceof ServerWorld && actor.getOwnerUUID() != null) {
         ServerWorld world = (ServerWorld)actor.field_70170_p;
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
         ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, actor);
         if (attempt != null && attempt.getAttemptId() != null) {
            ITACHI_NIGHT_CAST_CONTEXT.set(
               new ClanMissionSystem.ItachiNightCastContext(attempt.getOwnerId(), attempt.getAttemptId())
            );
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean beginItachiNightJutsuCastFromSource(@Nullable Entity source) {
      if (source != null && source.field_70170_p instanceof ServerWorld) {
         ClanMissionSystem.ItachiNightCastContext context = itachiNightContextFromSource(source);
         return context != null && resumeItachiNightJutsuCast((ServerWorld)source.field_70170_p, context.ownerId, context.attemptId);
      } else {
         return false;
      }
   }

   public static void endItachiNightJutsuCast() {
      ITACHI_NIGHT_CAST_CONTEXT.remove();
   }

   @Nullable
   public static UUID getActiveItachiNightCastOwnerId() {
      ClanMissionSystem.ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
      return context == null ? null : context.ownerId;
   }

   @Nullable
   public static UUID getActiveItachiNightCastAttemptId() {
      ClanMissionSystem.ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
      return context == null ? null : context.attemptId;
   }

   /**
    * A context is restored only in the overworld, for a living owner in that same world whose
    * tracked mission is at the uchiha_district stage. The attempt id must equal the owner's active
    * attempt.
    */
   public static boolean resumeItachiNightJutsuCast(@Nullable ServerWorld world, @Nullable UUID ownerId, @Nullable UUID attemptId) {
      if (world != null && ownerId != null && attemptId != null && world.func_73046_m() != null) {
         ServerWorld worldData = world.func_73046_m().func_71218_a(World.field_234918_g_);
         ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
         if (worldData != null
            && world == worldData
            && player != null
            && player.field_70170_p == world
            && player.func_70089_S()
            && isActiveTracked(player, "iceeramen:itachi_night_of_tragedy")
            && isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
            ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(worldData).getItachiNightAttempt(ownerId);
            if (attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId())) {
               ITACHI_NIGHT_CAST_CONTEXT.set(new ClanMissionSystem.ItachiNightCastContext(ownerId, attemptId));
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

	public static boolean registerItachiNightSpawnedEffect(@Nullable Entity effect) {
		// Client-side copies, players and the Itachi actors themselves are never tagged. Only
		// effects spawned on the server can become private.
		if (effect == null || effect.field_70170_p.field_72995_K || effect instanceof ServerPlayerEntity
				|| effect instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)effect))
			return false;
		MinecraftServer server = effect.func_184102_h();
		if (server == null)
			return false;
		// The context is looked up in order: the thread-local cast context, then the projectile's
		// shooter chain, then tags already on the entity. The first non-null source wins.
		ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
		if (context == null && effect instanceof ProjectileEntity)
			context = itachiNightContextFromSource(((ProjectileEntity)effect).func_234616_v_());
		// This fallback lets an already tagged effect register again. The attempt check below
		// still rejects it if that attempt has ended or been replaced.
		if (context == null && isItachiNightEffect(effect))
			context = new ItachiNightCastContext(effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner"),
					effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"));
		if (context == null)
			return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(context.ownerId);
		// Effects from an inactive or superseded attempt are left untagged and untracked.
		if (attempt == null || !attempt.isActive() || !context.attemptId.equals(attempt.getAttemptId()))
			return false;
		effect.getPersistentData().func_74757_a("iceeramen_itachi_night_private_effect", true);
		effect.getPersistentData().func_186854_a("iceeramen_itachi_night_source_owner", context.ownerId);
		effect.getPersistentData().func_186854_a("iceeramen_itachi_night_source_attempt", context.attemptId);
		// The effect is recorded on the attempt, and the data is marked dirty so the change is
		// saved.
		attempt.addActiveEffectId(effect.func_110124_au());
		data.markItachiNightDirty();
		return true;
	}

	@Nullable
	private static ItachiNightCastContext itachiNightContextFromSource(@Nullable Entity source) {
		if (source == null || source.func_184102_h() == null)
			return null;
		if (isItachiNightEffect(source)) {
			return new ItachiNightCastContext(source.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner"),
					source.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"));
		}
		if (source instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)source)) {
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity)source;
			ServerPlayerEntity owner = actor.getOwnerUUID() == null ? null
					: source.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
			ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner, actor);
			// A null attempt id gives no context, because the context constructor rejects null
			// ids.
			return attempt == null || attempt.getAttemptId() == null ? null
					: new ItachiNightCastContext(attempt.getOwnerId(), attempt.getAttemptId());
		}
		if (source instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity)source).func_234616_v_();
			// This skips a projectile that reports itself as its own shooter, which would
			// otherwise recurse forever. A chain of projectiles is followed until a non-projectile
			// or null is reached.
			if (shooter != source)
				return itachiNightContextFromSource(shooter);
		}
		return null;
	}

	public static boolean inheritItachiNightJutsuMetadata(@Nullable Entity child, @Nullable Entity parent) {
		if (child == null)
			return false;
		ItachiNightCastContext context = itachiNightContextFromSource(parent);
		if (context == null)
			return false;
		// The tags are written before registering so that registration can fall back on them. If
		// the attempt is no longer active, this returns false but the tags stay on the child.
		child.getPersistentData().func_74757_a("iceeramen_itachi_night_private_effect", true);
		child.getPersistentData().func_186854_a("iceeramen_itachi_night_source_owner", context.ownerId);
		child.getPersistentData().func_186854_a("iceeramen_itachi_night_source_attempt", context.attemptId);
		return registerItachiNightSpawnedEffect(child);
	}

	/**
	 * Two public effects can coalesce with each other. A private effect coalesces only with
	 * another private effect of the same owner and attempt. A mix of public and private never
	 * coalesces.
	 */
	public static boolean canCoalesceItachiNightJutsuEffect(@Nullable Entity candidate, @Nullable Entity parent) {
		boolean parentPrivate = isItachiNightEffect(parent);
		boolean candidatePrivate = isItachiNightEffect(candidate);
		if (!parentPrivate)
			return !candidatePrivate;
		if (!candidatePrivate)
			return false;
		// Both effects are private at this point, so neither is null and both id tags are present.
		CompoundNBT parentData = parent.getPersistentData();
		CompoundNBT candidateData = candidate.getPersistentData();
		return parentData.func_186857_a("iceeramen_itachi_night_source_owner")
					.equals(candidateData.func_186857_a("iceeramen_itachi_night_source_owner"))
				&& parentData.func_186857_a("iceeramen_itachi_night_source_attempt")
					.equals(candidateData.func_186857_a("iceeramen_itachi_night_source_attempt"));
	}

	public static boolean isItachiNightEffect(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_74767_n("iceeramen_itachi_night_private_effect")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_night_source_owner")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_night_source_attempt");
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightActorPrivateViewer(@Nullable LivingEntity caster) {
		if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || caster.func_184102_h() == null)
			return null;
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity)caster;
		if (!isItachiNightActor(actor) || actor.getOwnerUUID() == null)
			return null;
		ServerPlayerEntity owner = caster.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
		// The owner is the viewer only while online in the actor's world, this is the current
		// actor, and the mission is tracked at the uchiha_district stage.
		return owner != null && owner.field_70170_p == caster.field_70170_p && isCurrentItachiNightActor(owner, actor)
				&& isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
				&& isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district")
				? owner : null;
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightPrivateViewerForSource(@Nullable Entity source) {
		if (isItachiNightEffect(source))
			return getItachiNightPrivateViewer(source);
		return source instanceof LivingEntity ? getItachiNightActorPrivateViewer((LivingEntity)source) : null;
	}

	public static boolean isItachiNightPrivateSource(@Nullable Entity source) {
		return isItachiNightEffect(source) || source instanceof ShinobiNpcEntity.CustomEntity
				&& isItachiNightActor((ShinobiNpcEntity.CustomEntity)source);
	}

	@Nullable
	public static UUID getItachiNightActorAttemptId(@Nullable LivingEntity caster) {
		ServerPlayerEntity owner = getItachiNightActorPrivateViewer(caster);
		if (owner == null || !(caster instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner,
				(ShinobiNpcEntity.CustomEntity)caster);
		return attempt == null ? null : attempt.getAttemptId();
	}

	public static boolean isValidItachiNightJutsuCast(@Nullable ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity owner, @Nullable UUID attemptId) {
		if (actor == null || owner == null || attemptId == null || owner.field_70170_p != actor.field_70170_p
				|| !isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
				|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district"))
			return false;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner, actor);
		return attempt != null && attemptId.equals(attempt.getAttemptId());
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightPrivateViewer(@Nullable Entity effect) {
		if (!isItachiNightEffect(effect) || effect.func_184102_h() == null)
			return null;
		UUID ownerId = effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner");
		UUID attemptId = effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt");
		ServerWorld overworld = effect.func_184102_h().func_71218_a(World.field_234918_g_);
		ServerPlayerEntity owner = effect.func_184102_h().func_184103_al().func_177451_a(ownerId);
		if (overworld == null || owner == null)
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(overworld).getItachiNightAttempt(ownerId);
		return attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId()) ? owner : null;
	}

	/**
	 * Public effects may hit anything. A private effect whose owner is gone, in another world or
	 * past the stage is removed and hits nothing. Otherwise it hits only its owner.
	 */
	public static boolean canItachiNightEffectImpact(@Nullable Entity effect, @Nullable Entity hit) {
		if (!isItachiNightEffect(effect))
			return true;
		ServerPlayerEntity owner = getItachiNightPrivateViewer(effect);
		if (owner == null || owner.field_70170_p != effect.field_70170_p
				|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
			effect.func_70106_y();
			return false;
		}
		return hit == owner;
	}

	private static void setActorYaw(ShinobiNpcEntity.CustomEntity actor, float yaw) {
		actor.field_70177_z = yaw;
		actor.field_70761_aq = yaw;
		actor.field_70759_as = yaw;
	}

	private static void tickKakashi(ServerWorld world, ClanMissionWorldData data) {
		UUID previousId = data.getKakashiId();
		// The stored id is kept in step with the actor returned here. If none is found, the old
		// bar is hidden and the id cleared.
		ShinobiNpcEntity.CustomEntity kakashi = reconcileUniqueActor(world, previousId, KAKASHI_POS, 96.0,
				"sasuke_chidori_training_kakashi", "clan_mission_kakashi_training");
		if (kakashi == null && previousId != null) {
			hideKakashiBossBar(previousId);
			data.setKakashiId(null);
		}
		if (kakashi != null && !kakashi.func_110124_au().equals(data.getKakashiId()))
			data.setKakashiId(kakashi.func_110124_au());
		// With no living participant within 96 blocks, the actor is removed. A new one spawns only
		// once a participant comes within 20 blocks.
		if (kakashi != null && !hasLivingKakashiParticipant(world, null)) {
			removeKakashiActor(data, kakashi);
			kakashi = null;
		}
		ServerPlayerEntity trigger = nearestParticipant(world, KAKASHI_POS, "iceeramen:sasuke_chidori_training", 20.0);
		// A respawn tick of 0 means no wait. Spawning also requires the position to be loaded.
		if (kakashi == null && trigger != null && world.func_82737_E() >= data.getKakashiRespawnTick() && world.isAreaLoaded(KAKASHI_POS, 1)) {
			// A non-zero respawn tick marks this spawn as a retry after a cleared fight. Active
			// participants are told once it succeeds.
			boolean clearedRetry = data.getKakashiRespawnTick() > 0L;
			int highest = ProgressionSystem.getLevel(trigger);
			for (ServerPlayerEntity participant : world.func_217369_A()) {
				if (participant.func_70089_S() && !participant.func_175149_v()
						&& isActiveTracked(participant, "iceeramen:sasuke_chidori_training")
						&& squaredDistance(participant, KAKASHI_POS) <= 96.0 * 96.0)
					highest = Math.max(highest, ProgressionSystem.getLevel(participant));
			}
			// The level is the highest nearby participant level plus 4, clamped to 70..100. For
			// example, 60 gives 70, 80 gives 84 and 99 gives 100.
			int level = Math.min(100, Math.max(70, highest + 4));
			kakashi = createNpc(world, "sasuke_chidori_training_kakashi", level, null, "clan_mission_kakashi_training", KAKASHI_POS, true);
			if (kakashi != null) {
				kakashi.func_110163_bv();
				kakashi.setEncounterTeamId("iceeramen:sasuke_chidori_training");
				data.setKakashiId(kakashi.func_110124_au());
				// This is reset so the next spawn is not reported as a retry.
				data.setKakashiRespawnTick(0L);
				if (clearedRetry)
					broadcastKakashiRetrySnapshot(world, "Kakashi training retry ready");
			}
		}
		if (kakashi == null)
			return;
		// If the actor is more than 64 blocks from its post, its path is cleared, its motion
		// zeroed, and it is moved back to the block centre.
		if (squaredDistance(kakashi, KAKASHI_POS) > 64.0 * 64.0) {
			kakashi.func_70661_as().func_75499_g();
			kakashi.func_213317_d(Vector3d.field_186680_a);
			kakashi.func_70634_a(KAKASHI_POS.func_177958_n() + 0.5, KAKASHI_POS.func_177956_o(), KAKASHI_POS.func_177952_p() + 0.5);
		}
		LivingEntity target = nearestKakashiTarget(world, kakashi, 96.0);
		// The target may be null, which clears it. It is only set when it changes.
		if (kakashi.func_70638_az() != target)
			kakashi.func_70624_b(target);
		updateKakashiBossBar(world, kakashi);
	}

	private static boolean hasLivingKakashiParticipant(ServerWorld world, @Nullable UUID excludedPlayerId) {
		if (world == null)
			return false;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (excludedPlayerId != null && excludedPlayerId.equals(player.func_110124_au()))
				continue;
			if (isLivingKakashiParticipant(player, world, KAKASHI_POS))
				return true;
		}
		return false;
	}

	private static boolean isLivingKakashiParticipant(@Nullable ServerPlayerEntity player, ServerWorld world,
			BlockPos encounterPos) {
		return player != null && player.field_70170_p == world && player.func_70089_S() && !player.func_175149_v()
				&& isActiveTracked(player, "iceeramen:sasuke_chidori_training")
				&& squaredDistance(player, encounterPos) <= 96.0 * 96.0;
	}

	private static boolean isLivingKakashiParticipant(@Nullable ServerPlayerEntity player, ServerWorld world,
			Entity kakashi) {
		return player != null && kakashi != null && player.field_70170_p == world && player.func_70089_S()
				&& !player.func_175149_v() && isActiveTracked(player, "iceeramen:sasuke_chidori_training")
				&& player.func_70068_e(kakashi) <= 96.0 * 96.0;
	}

	private static void detachKakashiParticipant(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		UUID actorId = data.getKakashiId();
		// Reconciling here makes the detach act on the current actor even between ticks.
		ShinobiNpcEntity.CustomEntity kakashi = reconcileUniqueActor(overworld, actorId, KAKASHI_POS, 96.0,
				"sasuke_chidori_training_kakashi", "clan_mission_kakashi_training");
		if (kakashi != null) {
			if (!kakashi.func_110124_au().equals(actorId))
				data.setKakashiId(kakashi.func_110124_au());
			// The player's entry in the damage ledger is dropped, and the ledger is written back
			// under the same key.
			CompoundNBT ledger = kakashi.getPersistentData().func_74775_l("clan_mission_damage");
			ledger.func_82580_o(player.func_110124_au().toString());
			kakashi.getPersistentData().func_218657_a("clan_mission_damage", ledger);
		}
		detachKakashiBossViewer(player);
		// The leaving player is excluded because they may still pass the participant check at this
		// moment.
		if (kakashi != null && !hasLivingKakashiParticipant(overworld, player.func_110124_au()))
			removeKakashiActor(data, kakashi);
	}

	private static void detachKakashiBossViewer(ServerPlayerEntity player) {
		// The player is removed from every actor's viewer set, not only the current one.
		for (Map.Entry<UUID, Set<UUID>> entry : KAKASHI_BOSS_VIEWERS.entrySet()) {
			if (!entry.getValue().remove(player.func_110124_au()))
				continue;
			ServerBossInfo bar = KAKASHI_BOSS_BARS.get(entry.getKey());
			if (bar != null)
				bar.func_186761_b(player);
		}
	}

	private static void removeKakashiActor(ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity kakashi) {
		if (data == null || kakashi == null)
			return;
		hideKakashiBossBar(kakashi.func_110124_au());
		if (kakashi.func_110124_au().equals(data.getKakashiId()))
			data.setKakashiId(null);
		kakashi.func_70106_y();
	}

	private static void broadcastKakashiRetrySnapshot(ServerWorld world, String reason) {
		if (world == null)
			return;
		for (ServerPlayerEntity participant : world.func_73046_m().func_184103_al().func_181057_v()) {
			CompoundNBT root = playerRoot(participant);
			if (!"active".equals(mission(root, "iceeramen:sasuke_chidori_training").func_74779_i("state")))
				continue;
			bumpRevision(root);
			savePlayerRoot(participant, root);
			ClanMissionNetwork.sendProgress(participant, createSnapshot(participant));
			requestSnapshot(participant, reason);
		}
	}

	private static void updateKakashiBossBar(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi) {
		ServerBossInfo bar = KAKASHI_BOSS_BARS.get(kakashi.func_110124_au());
		if (bar == null) {
			bar = new ServerBossInfo(new StringTextComponent("Kakashi's Chidori Training"), BossInfo.Color.PURPLE,
					BossInfo.Overlay.PROGRESS);
			KAKASHI_BOSS_BARS.put(kakashi.func_110124_au(), bar);
		}
		Set<UUID> previousViewers = KAKASHI_BOSS_VIEWERS.computeIfAbsent(kakashi.func_110124_au(), ignored -> new HashSet<>());
		Set<UUID> currentViewers = new HashSet<>();
		bar.func_186758_d(true);
		// Progress is health divided by max health, with max health floored at 1 to avoid dividing
		// by zero. For example, 150 of 300 gives 0.5.
		bar.func_186735_a(MathHelper.func_76131_a(kakashi.func_110143_aJ() / Math.max(1.0F, kakashi.func_110138_aP()), 0.0F, 1.0F));
		for (ServerPlayerEntity player : world.func_217369_A()) {
			boolean show = player.func_70089_S() && !player.func_175149_v()
					&& isActiveTracked(player, "iceeramen:sasuke_chidori_training")
					&& player.func_70068_e(kakashi) <= 96.0 * 96.0;
			if (show) {
				currentViewers.add(player.func_110124_au());
				if (!previousViewers.contains(player.func_110124_au()))
					bar.func_186760_a(player);
			}
		}
		// Viewers who no longer qualify are taken off the bar. Offline viewers cannot be looked up
		// and are simply dropped from the set.
		for (UUID viewerId : new HashSet<>(previousViewers)) {
			if (currentViewers.contains(viewerId))
				continue;
			ServerPlayerEntity viewer = world.func_73046_m().func_184103_al().func_177451_a(viewerId);
			if (viewer != null)
				bar.func_186761_b(viewer);
		}
		// The set is refilled in place so that the map keeps the same instance.
		previousViewers.clear();
		previousViewers.addAll(currentViewers);
	}

	private static void hideKakashiBossBar(UUID actorId) {
		ServerBossInfo bar = KAKASHI_BOSS_BARS.remove(actorId);
		Set<UUID> viewers = KAKASHI_BOSS_VIEWERS.remove(actorId);
		if (bar != null && viewers != null) {
			for (UUID viewerId : viewers) {
				// The bar's player list is copied because players are removed from it during the
				// loop.
				for (ServerPlayerEntity online : new ArrayList<>(bar.func_186757_c()))
					if (viewerId.equals(online.func_110124_au())) bar.func_186761_b(online);
			}
		}
		// The bar is hidden even when no viewer set was recorded.
		if (bar != null) bar.func_186758_d(false);
	}

	private static void tickSoundBaseOrochimaru(ServerWorld world, ClanMissionWorldData data) {
		ShinobiNpcEntity.CustomEntity actor = reconcileUniqueActor(world, data.getSoundBaseOrochimaruId(),
				SOUND_BASE_POS, 48D, "sasuke_orochimaru_sound_base", "clan_mission_orochimaru_base");
		// Clear a stale id so a later arrival can spawn a new boss. Adopt the id of any matching
		// actor found nearby.
		if (actor == null && data.getSoundBaseOrochimaruId() != null) {
			data.setSoundBaseOrochimaruId(null);
		}
		if (actor != null && !actor.func_110124_au().equals(data.getSoundBaseOrochimaruId())) {
			data.setSoundBaseOrochimaruId(actor.func_110124_au());
		}

		ServerPlayerEntity arrival = nearestPlayerAtStage(world, SOUND_BASE_POS,
				"iceeramen:sasuke_orochimaru_invitation", "travel", 96D);
		// The boss appears only when a player at the "travel" stage is within 96 blocks and the
		// post is loaded.
		if (actor == null && arrival != null && world.isAreaLoaded(SOUND_BASE_POS, 1)) {
			actor = createNpc(world, "sasuke_orochimaru_sound_base", 70, null, "clan_mission_orochimaru_base",
					SOUND_BASE_POS, false);
			if (actor != null) {
				actor.func_94061_f(true);
				actor.func_184224_h(true);
				actor.func_110163_bv();
				actor.field_70177_z = 90F;
				actor.field_70761_aq = 90F;
				actor.field_70759_as = 90F;
				actor.setEncounterTeamId("iceeramen:sasuke_orochimaru_invitation");
				data.setSoundBaseOrochimaruId(actor.func_110124_au());
			}
		}

		// Keep the boss pinned at its post: no target, no movement, fixed facing.
		if (actor != null) {
			actor.func_70624_b(null);
			actor.func_70604_c(null);
			actor.func_70661_as().func_75499_g();
			actor.func_189654_d(true);
			actor.func_213317_d(Vector3d.field_186680_a);
			// Teleport only after drifting more than 0.1 blocks (0.01 squared), not on every tick.
			if (actor.func_70092_e(SOUND_BASE_POS.func_177958_n() + 0.5, SOUND_BASE_POS.func_177956_o(),
					SOUND_BASE_POS.func_177952_p() + 0.5) > 0.01D) {
				actor.func_70634_a(SOUND_BASE_POS.func_177958_n() + 0.5, SOUND_BASE_POS.func_177956_o(), SOUND_BASE_POS.func_177952_p() + 0.5);
			}
			actor.field_70177_z = 90F;
			actor.field_70761_aq = 90F;
			actor.field_70759_as = 90F;
		}
	}

	private static void tickPrisonerPool(ServerWorld world, ClanMissionWorldData data) {
		List<ServerPlayerEntity> trackers = activePrisonerTrackersNear(world);
		long now = world.func_82737_E();
		if (trackers.isEmpty()) {
			// Pending wave state means a player just left, so recorded prisoners are cleared now
			// rather than on the 20-tick throttle.
			boolean immediateCleanup = data.getPrisonersScheduled() > 0 || data.getNextPrisonerSpawnTick() > 0L
					|| data.getNextPrisonerWaveTick() > 0L;
			if (immediateCleanup || now % 20L == 0L) {
				for (java.util.UUID actorId : data.getPrisonerActorIds()) {
					Entity entity = world.func_217461_a(actorId);
					// Ids are forgotten only when the entity was found and discarded. Unloaded
					// prisoners stay recorded so they can be discarded once loaded.
					if (entity != null)
						entity.func_70106_y();
					if (entity != null)
						data.removePrisonerActor(actorId);
				}
			}
			if (now % 100L == 0L && world.isAreaLoaded(PRISONER_YARD_POS, 1)) {
				for (ShinobiNpcEntity.CustomEntity prisoner : actorsNear(world, PRISONER_YARD_POS, 128D,
						"sasuke_sound_prisoner", "clan_mission_sound_prisoner")) {
					data.removePrisonerActor(prisoner.func_110124_au());
					prisoner.func_70106_y();
				}
			}
			// Reset the scheduler so the next tracker starts a fresh wave.
			data.resetPrisonerScheduler();
			return;
		}

		List<ShinobiNpcEntity.CustomEntity> prisoners = actorsNear(world, PRISONER_YARD_POS, 128D,
				"sasuke_sound_prisoner", "clan_mission_sound_prisoner");
		// This avoids adding a prisoner twice when it is found both by the area scan and through
		// the recorded ids.
		Set<java.util.UUID> loadedIds = new HashSet<>();
		for (ShinobiNpcEntity.CustomEntity prisoner : prisoners) {
			loadedIds.add(prisoner.func_110124_au());
			data.addPrisonerActor(prisoner.func_110124_au());
		}
		for (java.util.UUID actorId : data.getPrisonerActorIds()) {
			Entity entity = world.func_217461_a(actorId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& matchesActor((ShinobiNpcEntity.CustomEntity) entity, "sasuke_sound_prisoner",
							"clan_mission_sound_prisoner")) {
				if (loadedIds.add(actorId))
					prisoners.add((ShinobiNpcEntity.CustomEntity) entity);
			} else if (entity != null || world.isAreaLoaded(PRISONER_YARD_POS, 128)) {
				data.removePrisonerActor(actorId);
			}
		}
		// Keep at most 20 prisoners. Any beyond index 19 are discarded and forgotten.
		if (prisoners.size() > 20) {
			for (int index = 20; index < prisoners.size(); index++) {
				data.removePrisonerActor(prisoners.get(index).func_110124_au());
				prisoners.get(index).func_70106_y();
			}
			prisoners = new ArrayList<>(prisoners.subList(0, 20));
		}

		Iterator<ShinobiNpcEntity.CustomEntity> prisonerIterator = prisoners.iterator();
		while (prisonerIterator.hasNext()) {
			ShinobiNpcEntity.CustomEntity prisoner = prisonerIterator.next();
			double dx = prisoner.func_226277_ct_() - (PRISONER_YARD_POS.func_177958_n() + 0.5D);
			double dz = prisoner.func_226281_cx_() - (PRISONER_YARD_POS.func_177952_p() + 0.5D);
			// A prisoner is out of bounds if it is more than 35 blocks horizontally from the yard
			// centre or outside the vertical envelope. If no return spot exists, it is removed and
			// the scheduled count is lowered (never below 0) so the wave can refill.
			if (dx * dx + dz * dz > 35D * 35D || !isWithinPrisonerSpawnVerticalEnvelope(prisoner)) {
				BlockPos returnPos = findPrisonerSpawn(world);
				if (returnPos == null) {
					data.removePrisonerActor(prisoner.func_110124_au());
					data.setPrisonersScheduled(Math.max(0, data.getPrisonersScheduled() - 1));
					prisoner.func_70106_y();
					prisonerIterator.remove();
					continue;
				}
				prisoner.func_70661_as().func_75499_g();
				prisoner.func_213317_d(Vector3d.field_186680_a);
				prisoner.func_70634_a(returnPos.func_177958_n() + 0.5D, returnPos.func_177956_o(), returnPos.func_177952_p() + 0.5D);
			}
			// Max health and current health are forced to 1 every tick, so any hit kills.
			prisoner.func_110148_a(Attributes.field_233818_a_).func_111128_a(1D);
			if (prisoner.func_110143_aJ() > 1F) {
				prisoner.func_70606_j(1F);
			}
			ServerPlayerEntity target = nearestEligibleTracker(trackers, prisoner);
			if (prisoner.func_70638_az() != target) {
				prisoner.func_70624_b(target);
			}
		}

		// Once 20 have spawned, nothing more spawns until every recorded prisoner is gone. After
		// the delay the count resets and spawning resumes at once.
		if (data.getPrisonersScheduled() >= PRISONERS_PER_WAVE) {
			if (data.getPrisonerActorIds().isEmpty()) {
				if (data.getNextPrisonerWaveTick() == 0L) {
					data.setNextPrisonerWaveTick(now + 60L); // 3 秒波次间隔
				} else if (now >= data.getNextPrisonerWaveTick()) {
					data.setPrisonersScheduled(0);
					data.setNextPrisonerWaveTick(0L);
					data.setNextPrisonerSpawnTick(now);
				}
			}
			return;
		}
		// One spawn per 10 ticks. A full wave of 20 starting at tick t places its last prisoner at
		// t+190.
		if (data.getPrisonerActorIds().size() >= 20 || now < data.getNextPrisonerSpawnTick())
			return;
		BlockPos spawn = findPrisonerSpawn(world);
		if (spawn == null) {
			// Retry on the next tick when no spawn spot is found.
			data.setNextPrisonerSpawnTick(now + 1L);
			return;
		}
		ShinobiNpcEntity.CustomEntity prisoner = createNpc(world, "sasuke_sound_prisoner", 1, null,
				"clan_mission_sound_prisoner", spawn, false);
		if (prisoner == null) {
			data.setNextPrisonerSpawnTick(now + 1L);
			return;
		}
		prisoner.func_110148_a(Attributes.field_233818_a_).func_111128_a(1D);
		prisoner.func_70606_j(1F);
		prisoner.func_110163_bv();
		prisoner.func_98053_h(false);
		prisoner.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		prisoner.setEncounterTeamId("iceeramen:sasuke_chidori_current_mastery");
		if (world.field_73012_v.nextBoolean()) {
			Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
			if (katana == null)
				throw new IllegalStateException("Sound prisoner loadout requires registered item "
						+ ITACHI_KATANA_ID + ".");
			prisoner.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
		}
		data.addPrisonerActor(prisoner.func_110124_au());
		data.setPrisonersScheduled(data.getPrisonersScheduled() + 1);
		data.setNextPrisonerSpawnTick(now + 10L);
	}

	private static void tickSeveringBonds(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		// This runs on the first tick of the runtime. Every attempt still marked active from saved
		// data is reset, because its actors cannot be matched to a live fight. The owner is
		// notified only if online.
		if (!SEVERING_RUNTIME_RECONCILED) {
			SEVERING_RUNTIME_RECONCILED = true;
			// This loop and the per-tick loop iterate over copies, so the loop is unaffected if a
			// reset changes the stored attempts.
			for (ClanMissionWorldData.SeveringBondsAttempt attempt : new ArrayList<>(data.getSeveringBondsAttempts())) {
				if (!attempt.isActive())
					continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
				resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, now), owner,
						owner != null);
			}
		}
		if (now % 20L == 0L && world.isAreaLoaded(SEVERING_BONDS_POS, 1)) {
			cleanupStaleSeveringActors(world, data);
		}
		for (ClanMissionWorldData.SeveringBondsAttempt attempt : new ArrayList<>(data.getSeveringBondsAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// An attempt stays valid only while its owner is online, in this world, alive,
			// tracking the mission and within 96 blocks. Any failure resets it with a retry tick.
			boolean valid = owner != null && owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, "iceeramen:sasuke_severing_bonds")
					&& squaredDistance(owner, SEVERING_BONDS_POS) <= 96D * 96D;
			if (!valid) {
				resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			tickActiveSeveringBondsAttempt(world, data, attempt, owner);
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:sasuke_severing_bonds"))
				continue;
			ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(player.func_110124_au());
			if (attempt != null && attempt.isActive())
				continue;
			// A player with no earlier attempt has retry tick 0 and can start immediately.
			long retryTick = attempt == null ? 0L : attempt.getRetryTick();
			if (now < retryTick || !isWithinSeveringStartRange(player))
				continue;
			spawnSeveringBondsAttempt(world, data, player);
		}
	}

	private static void cleanupStaleSeveringActors(ServerWorld world, ClanMissionWorldData data) {
		// The box extends 128 blocks horizontally and 64 vertically.
		AxisAlignedBB bounds = new AxisAlignedBB(SEVERING_BONDS_POS).func_72314_b(128D, 64D, 128D);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
				ClanMissionSystem::isSeveringBondsActor)) {
			java.util.UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
			// An actor survives cleanup only if its owner's attempt is active, the actor carries
			// that attempt id, and it is one of that attempt's cores or clones.
			boolean current = attempt != null && attempt.isActive() && attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& (actor.func_110124_au().equals(attempt.getNarutoId()) || actor.func_110124_au().equals(attempt.getSakuraId())
							|| actor.func_110124_au().equals(attempt.getSaiId())
							|| attempt.getCloneIds().contains(actor.func_110124_au()));
			if (!current)
				actor.func_70106_y();
		}
	}

	private static void tickActiveSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, ServerPlayerEntity owner) {
		ShinobiNpcEntity.CustomEntity naruto = loadedSeveringCore(world, attempt, attempt.getNarutoId(),
				"sasuke_severing_bonds_naruto", 1);
		ShinobiNpcEntity.CustomEntity sakura = loadedSeveringCore(world, attempt, attempt.getSakuraId(),
				"sasuke_severing_bonds_sakura", 2);
		ShinobiNpcEntity.CustomEntity sai = loadedSeveringCore(world, attempt, attempt.getSaiId(),
				"sasuke_severing_bonds_sai", 4);
		// Dead-mask bits are 1 for Naruto, 2 for Sakura and 4 for Sai. A null core is expected
		// once its bit is set. A null core whose bit is clear means the fight lost a live role, so
		// the attempt resets.
		boolean missingLiveRole = ((attempt.getDeadMask() & SEVERING_NARUTO_MASK) == 0 && naruto == null)
				|| ((attempt.getDeadMask() & SEVERING_SAKURA_MASK) == 0 && sakura == null)
				|| ((attempt.getDeadMask() & SEVERING_SAI_MASK) == 0 && sai == null);
		if (missingLiveRole) {
			resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, world.func_82737_E()), owner, true);
			return;
		}

		leashSeveringActor(naruto, SEVERING_NARUTO_POS);
		leashSeveringActor(sakura, SEVERING_SAKURA_POS);
		leashSeveringActor(sai, SEVERING_SAI_POS);

		List<ShinobiNpcEntity.CustomEntity> clones = new ArrayList<>();
		// Iterate over a copy because failing clones are removed from the attempt inside the loop.
		for (java.util.UUID id : new ArrayList<>(attempt.getCloneIds())) {
		Entity entity = world.func_217461_a(id);
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& isSeveringBondsClone((ShinobiNpcEntity.CustomEntity) entity) && entity.func_70089_S()
				&& attempt.getAttemptId() != null && ((ShinobiNpcEntity.CustomEntity) entity).belongsToMission(attempt.getAttemptId()))
			clones.add((ShinobiNpcEntity.CustomEntity) entity);
		else {
			if (entity != null) entity.func_70106_y();
			attempt.removeCloneId(id);
			data.markSeveringBondsDirty();
		}
		}
		pruneSeveringSaiJutsuEntities(world, data, attempt);
			boolean mirrorAssault = tickClanMissionMirrorAssault(owner, naruto, sakura, sai);
			// The |= does not short-circuit, so clone mirror assaults still tick after a core one
			// returns true. The coordinator runs only when neither did.
			mirrorAssault |= tickClanMissionMirrorAssault(owner, clones);
			if (!mirrorAssault)
				SeveringBondsCoordinator.tick(world, owner, data, attempt, naruto, sakura, sai, clones);
			updateSeveringBossBars(owner, attempt, naruto, sakura, sai);
	}

	/**
	 * Returns null for a dead role, a null id, an unloaded or dead entity, or any template,
	 * encounter, attempt or owner mismatch.
	 */
	private static @Nullable ShinobiNpcEntity.CustomEntity loadedSeveringCore(ServerWorld world,
			ClanMissionWorldData.SeveringBondsAttempt attempt, @Nullable java.util.UUID actorId, String templateId,
			int deadMask) {
		if ((attempt.getDeadMask() & deadMask) != 0 || actorId == null)
			return null;
		Entity entity = world.func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S())
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		return templateId.equals(npc.getTemplateId())
				&& "clan_mission_severing_bonds".equals(npc.getEncounterType())
				&& attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& attempt.getOwnerId().equals(npc.getOwnerUUID())
				? npc
				: null;
	}

	private static void leashSeveringActor(@Nullable ShinobiNpcEntity.CustomEntity actor, BlockPos returnPos) {
		if (actor == null)
			return;
		BlockPos home = severingHome(actor, returnPos);
		// Actors within 64 blocks of home are left alone. Rooted actors are never teleported.
		if (squaredDistance(actor, home) <= 64D * 64D)
			return;
		if (CombatControlStatusSystem.isMovementRooted(actor))
			return;
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	private static void spawnSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner) {
		if (!world.isAreaLoaded(SEVERING_BONDS_POS, 1))
			return;
		BlockPos narutoSpawn = resolveSeveringSpawnPosition(world, SEVERING_NARUTO_POS);
		BlockPos sakuraSpawn = resolveSeveringSpawnPosition(world, SEVERING_SAKURA_POS);
		BlockPos saiSpawn = resolveSeveringSpawnPosition(world, SEVERING_SAI_POS);
		if (narutoSpawn == null || sakuraSpawn == null || saiSpawn == null)
			return;
		// Owner level plus 4, clamped to 70..100. For example, 50 gives 70, 80 gives 84 and 98
		// gives 100.
		int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
		java.util.UUID attemptId = java.util.UUID.randomUUID();
		// Sources are flagged before the cores spawn, so only entities that existed before the
		// attempt are marked.
		markPreexistingSeveringSources(world, owner);
		String teamId = "iceeramen:sasuke_severing_bonds:" + owner.func_110124_au() + ":" + attemptId;
		ShinobiNpcEntity.CustomEntity naruto = createPrivateSeveringNpc(world, "sasuke_severing_bonds_naruto", level,
				owner, narutoSpawn);
		ShinobiNpcEntity.CustomEntity sakura = createPrivateSeveringNpc(world, "sasuke_severing_bonds_sakura", level,
				owner, sakuraSpawn);
		ShinobiNpcEntity.CustomEntity sai = createPrivateSeveringNpc(world, "sasuke_severing_bonds_sai", level,
				owner, saiSpawn);
		// All three cores spawn or none do. A partial spawn is discarded and retried on a later
		// tick.
		if (naruto == null || sakura == null || sai == null) {
			if (naruto != null)
				naruto.func_70106_y();
			if (sakura != null)
				sakura.func_70106_y();
			if (sai != null)
				sai.func_70106_y();
			return;
		}
		configureSeveringCore(naruto, attemptId, "naruto", teamId, narutoSpawn);
		configureSeveringCore(sakura, attemptId, "sakura", teamId, sakuraSpawn);
		configureSeveringCore(sai, attemptId, "sai", teamId, saiSpawn);
		Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
		// Discard the cores before throwing so none remain without a recorded attempt.
		if (katana == null) {
			naruto.func_70106_y();
			sakura.func_70106_y();
			sai.func_70106_y();
			throw new IllegalStateException("Severing Bonds Sai requires registered item " + ITACHI_KATANA_ID + ".");
		}
		sai.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
		sai.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		// The attempt is recorded only after all three cores exist. The player's earlier record is
		// reused.
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getOrCreateSeveringBondsAttempt(owner.func_110124_au());
		attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
		attempt.setCoreActorIds(naruto.func_110124_au(), sakura.func_110124_au(), sai.func_110124_au());
		data.markSeveringBondsDirty();
		ShinobiSquadSystem.recallForClanMission(owner);
		sendSeveringProgress(owner, 0);
		updateSeveringBossBars(owner, attempt, naruto, sakura, sai);
	}

	private static void markPreexistingSeveringSources(ServerWorld world, ServerPlayerEntity owner) {
		if (world == null || owner == null) return;
		world.getEntities().forEach(entity -> {
			// The owner, other players and Severing Bonds actors are never flagged.
			if (entity == null || entity == owner || entity instanceof ServerPlayerEntity
					|| isSeveringBondsActor(clanNpc(entity))) return;
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			// Flag entities the owner is already responsible for when the attempt starts.
			if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
				entity.getPersistentData().func_74757_a("iceeramen_severing_preexisting_source", true);
			}
		});
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createPrivateSeveringNpc(ServerWorld world,
			String templateId, int level, ServerPlayerEntity owner, BlockPos pos) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity
				.func_200721_a(world);
		if (npc == null) return null;
		npc.configure(template, level, owner, "clan_mission_severing_bonds");
		// Placement can fail, and the NPC is then never added to the world.
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, false)) return null;
		// Yaw, body and head are set alike so the NPC faces east (-90) on spawn.
		npc.field_70177_z = -90.0F;
		npc.field_70761_aq = -90.0F;
		npc.field_70759_as = -90.0F;
		return world.func_217376_c(npc) ? npc : null;
	}

	private static void configureSeveringCore(ShinobiNpcEntity.CustomEntity actor, UUID attemptId,
			String role, String teamId, BlockPos home) {
		actor.setMissionContext(attemptId, "iceeramen:sasuke_severing_bonds", role, teamId);
		// Home is saved on the entity so severingHome can recover it from the entity alone.
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_x", home.func_177958_n());
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_y", home.func_177956_o());
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_z", home.func_177952_p());
		// Keeps the actor from despawning or picking up items, and it never drops its main-hand
		// item.
		actor.func_110163_bv();
		actor.func_98053_h(false);
		actor.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		actor.field_70177_z = -90F;
		actor.field_70761_aq = -90F;
		actor.field_70759_as = -90F;
	}

	@Nullable
	private static BlockPos resolveSeveringSpawnPosition(ServerWorld world, BlockPos authored) {
		if (world == null || authored == null || !world.isAreaLoaded(authored, 0)) return null;
		if (isSafeStandingPosition(world, authored)) return authored;
		// Search bound is the larger gap to the bottom or to the height limit. With y = 65 and a
		// limit of 256 it is max(65, 191) = 191 steps. Candidates stay within 1 <= y < limit - 1.
		int maxOffset = Math.max(authored.func_177956_o(),
				world.func_217301_I() - authored.func_177956_o());
		// Search alternately below and above the authored position for a safe spot.
		for (int offset = 1; offset <= maxOffset; ++offset) {
			int downY = authored.func_177956_o() - offset;
			if (downY >= 1) {
				BlockPos down = new BlockPos(authored.func_177958_n(), downY, authored.func_177952_p());
				if (isSafeStandingPosition(world, down)) return down;
			}
			int upY = authored.func_177956_o() + offset;
			if (upY < world.func_217301_I() - 1) {
				BlockPos up = new BlockPos(authored.func_177958_n(), upY, authored.func_177952_p());
				if (isSafeStandingPosition(world, up)) return up;
			}
		}
		return null;
	}

	private static BlockPos severingHome(ShinobiNpcEntity.CustomEntity actor, BlockPos fallback) {
		CompoundNBT data = actor.getPersistentData();
		// Type 99 matches any numeric NBT tag. All three home coordinates must be present or the
		// fallback is used.
		if (data.func_150297_b("iceeramen_severing_home_x", TAG_ANY_NUMERIC)
				&& data.func_150297_b("iceeramen_severing_home_y", TAG_ANY_NUMERIC)
				&& data.func_150297_b("iceeramen_severing_home_z", TAG_ANY_NUMERIC))
			return new BlockPos(data.func_74762_e("iceeramen_severing_home_x"),
					data.func_74762_e("iceeramen_severing_home_y"),
					data.func_74762_e("iceeramen_severing_home_z"));
		return fallback;
	}

	private static boolean isWithinSeveringStartRange(Entity entity) {
		if (entity == null) return false;
		// Horizontal check is from the block centre, radius 20 (400 = 20 squared). The vertical
		// tolerance of 96 is measured from the block's y, not its centre.
		double dx = entity.func_226277_ct_() - (SEVERING_BONDS_POS.func_177958_n() + 0.5);
		double dz = entity.func_226281_cx_() - (SEVERING_BONDS_POS.func_177952_p() + 0.5);
		double dy = Math.abs(entity.func_226278_cu_() - SEVERING_BONDS_POS.func_177956_o());
		return dx * dx + dz * dz <= 400D && dy <= 96D;
	}

	private static void interruptSeveringBondsAttempt(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data
				.getSeveringBondsAttempt(player.func_110124_au());
		if (attempt == null || !attempt.isActive()) return;
		resetSeveringBondsAttempt(overworld, data, attempt,
				severingRetryTickForInterruption(attempt, overworld.func_82737_E()), player, false);
	}

	/**
	 * Retry tick for an interrupted attempt: 0 when the roll is unresolved, so the caller deletes
	 * the attempt; otherwise the stored retry tick, or now + 2400 (two minutes at 20 ticks per
	 * second) when none is set.
	 */
	static long severingRetryTickForInterruption(@Nullable ClanMissionWorldData.SeveringBondsAttempt attempt,
			long now) {
		if (attempt == null || !attempt.isRollResolved()) return 0L;
		return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : now + SEVERING_RETRY_TICKS;
	}

	private static void resetSeveringBondsAttempt(ServerPlayerEntity player, boolean retry) {
		if (player == null || player.func_184102_h() == null) return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data
				.getSeveringBondsAttempt(player.func_110124_au());
		if (attempt == null) {
			hideSeveringBossBars(player.func_110124_au());
			return;
		}
		// A retry request on an inactive attempt only hides the bars, leaving any stored retry
		// state intact.
		if (retry && !attempt.isActive()) {
			hideSeveringBossBars(player.func_110124_au());
			return;
		}
		// Retry schedules now + 2400 ticks. Otherwise 0, which deletes the attempt.
		long retryTick = retry ? overworld.func_82737_E() + SEVERING_RETRY_TICKS : 0L;
		resetSeveringBondsAttempt(overworld, data, attempt, retryTick, player, retry);
	}

	/**
	 * Teardown order: tracked ids first, then an area sweep for any owner-matched actor the ids
	 * missed, then boss bars, then the saved record. A positive retryTick keeps the attempt with
	 * cleared runtime; 0 deletes it.
	 */
	private static void resetSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, long retryTick,
			@Nullable ServerPlayerEntity owner, boolean sendReset) {
		removeLoadedEntity(world.func_73046_m(), attempt.getNarutoId());
		removeLoadedEntity(world.func_73046_m(), attempt.getSakuraId());
		removeLoadedEntity(world.func_73046_m(), attempt.getSaiId());
		for (UUID id : attempt.getCloneIds())
			removeSeveringCloneEntity(world.func_73046_m(), id, owner);
		removeSeveringSaiJutsuEntities(world.func_73046_m(), attempt);
		// Sweep runs only when the arena is loaded. It covers 128 blocks horizontally and 64
		// vertically around it.
		if (world.isAreaLoaded(SEVERING_BONDS_POS, 1)) {
			AxisAlignedBB bounds = new AxisAlignedBB(SEVERING_BONDS_POS).func_72314_b(128D, 64D,
					128D);
			for (ShinobiNpcEntity.CustomEntity actor : world
					.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> isSeveringBondsActor(npc)
							&& attempt.getOwnerId().equals(npc.getOwnerUUID())))
				actor.func_70106_y();
		}
		hideSeveringBossBars(attempt.getOwnerId());
		if (retryTick > 0L) {
			attempt.clearRuntime(retryTick);
			data.markSeveringBondsDirty();
		} else {
			data.removeSeveringBondsAttempt(attempt.getOwnerId());
		}
		if (sendReset && owner != null) sendSeveringResetSnapshot(owner);
	}

	private static void removeLoadedEntity(MinecraftServer server, @Nullable UUID actorId) {
		if (server == null || actorId == null) return;
		Entity entity = findLoadedEntity(server, actorId);
		if (entity != null) entity.func_70106_y();
	}

	private static void removeSeveringCloneEntity(MinecraftServer server, @Nullable UUID actorId,
			@Nullable ServerPlayerEntity owner) {
		if (server == null || actorId == null) return;
		Entity entity = findLoadedEntity(server, actorId);
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& entity.field_70170_p instanceof ServerWorld)
			SeveringBondsCoordinator.poofClone((ServerWorld) entity.field_70170_p, owner,
					(ShinobiNpcEntity.CustomEntity) entity);
		if (entity != null) entity.func_70106_y();
	}

	private static void removeSeveringSaiJutsuEntities(MinecraftServer server,
			ClanMissionWorldData.SeveringBondsAttempt attempt) {
		if (server == null || attempt == null) return;
		// Iterates a copy because ids are removed while looping. Ids are dropped even when the
		// entity is not loaded.
		for (UUID entityId : new ArrayList<>(attempt.getSaiJutsuEntityIds())) {
			Entity entity = findLoadedEntity(server, entityId);
			if (entity != null) entity.func_70106_y();
			attempt.removeSaiJutsuEntityId(entityId);
		}
	}

	private static void pruneSeveringSaiJutsuEntities(ServerWorld world,
			ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt) {
		boolean changed = false;
		// Forgets ids whose entity is gone or dead and removes entities no longer current. Data is
		// marked dirty only when something changed.
		for (UUID entityId : new ArrayList<>(attempt.getSaiJutsuEntityIds())) {
			Entity entity = world.func_217461_a(entityId);
			if (entity == null || entity.field_70128_L) {
				attempt.removeSaiJutsuEntityId(entityId);
				changed = true;
				continue;
			}
			if (!isCurrentSeveringSaiJutsuEntity(entity)) {
				entity.func_70106_y();
				attempt.removeSaiJutsuEntityId(entityId);
				changed = true;
			}
		}
		if (changed) data.markSeveringBondsDirty();
	}

	private static void sendSeveringProgress(ServerPlayerEntity player, int progress) {
		if (player == null) return;
		CompoundNBT root = playerRoot(player);
		// The revision is bumped and saved before sending so the update carries the new value.
		long revision = bumpRevision(root);
		savePlayerRoot(player, root);
		CompoundNBT update = new CompoundNBT();
		update.func_74778_a("id", "iceeramen:sasuke_severing_bonds");
		// Progress is clamped to 0..3 against a fixed target of 3.
		update.func_74768_a("progress", MathHelper.func_76125_a(progress, 0, SEVERING_BONDS_TARGET));
		update.func_74768_a("target", SEVERING_BONDS_TARGET);
		update.func_74778_a("progress_text",
				MathHelper.func_76125_a(progress, 0, SEVERING_BONDS_TARGET) + " / " + SEVERING_BONDS_TARGET);
		update.func_74778_a("status", "ACTIVE");
		appendRetryMetadata(player, "iceeramen:sasuke_severing_bonds", update);
		update.func_74772_a("progress_revision", revision);
		ClanMissionNetwork.sendProgress(player, update);
		requestSnapshot(player, "Severing Bonds progress");
	}

	private static void sendSeveringResetSnapshot(ServerPlayerEntity player) {
		if (player == null) return;
		CompoundNBT root = playerRoot(player);
		bumpRevision(root);
		savePlayerRoot(player, root);
		ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		requestSnapshot(player, "Severing Bonds reset");
	}

	private static void updateSeveringBossBars(ServerPlayerEntity owner,
			ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity naruto,
			@Nullable ShinobiNpcEntity.CustomEntity sakura,
			@Nullable ShinobiNpcEntity.CustomEntity sai) {
		if (owner == null || attempt == null || !attempt.isActive()) {
			return;
		}
		SeveringBossBars bars = SEVERING_BOSS_BARS.get(owner.func_110124_au());
		if (bars == null) {
			bars = new SeveringBossBars(owner);
			SEVERING_BOSS_BARS.put(owner.func_110124_au(), bars);
		}
		bars.update(naruto, sakura, sai);
	}

	private static void hideSeveringBossBars(UUID ownerId) {
		SeveringBossBars bars = SEVERING_BOSS_BARS.remove(ownerId);
		if (bars != null) bars.hide();
	}

	private static void tickSurpassingSerpent(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		// Once per runtime: settle attempts that were still marked active from before.
		if (!SURPASSING_SERPENT_RUNTIME_RECONCILED) {
			SURPASSING_SERPENT_RUNTIME_RECONCILED = true;
			// Copied because resetting an attempt can remove it from the live collection.
			for (ClanMissionWorldData.SurpassingSerpentAttempt attempt : new ArrayList<>(data.getSurpassingSerpentAttempts())) {
				if (!attempt.isActive()) continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
						.func_177451_a(attempt.getOwnerId());
				if (attempt.isRollResolved() && attempt.didRollSucceed()) {
					removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
					attempt.setActorId(null);
					data.markSurpassingSerpentDirty();
					if (owner != null) reconcileSurpassingSerpentRoll(owner);
				} else if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner,
							owner != null);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, owner != null);
				}
			}
		}
		// Stale-actor sweep runs once a second (every 20 ticks) and only while the arena is
		// loaded.
		if (now % 20L == 0L && world.isAreaLoaded(SURPASSING_SERPENT_POS, 1))
			cleanupStaleSurpassingSerpentActors(world, data);
		for (ClanMissionWorldData.SurpassingSerpentAttempt attempt : new ArrayList<>(data.getSurpassingSerpentAttempts())) {
			if (!attempt.isActive() || (attempt.isRollResolved() && attempt.didRollSucceed()))
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
					.func_177451_a(attempt.getOwnerId());
			// An attempt survives only while its owner is online in this world, alive, not
			// spectating, tracking the mission and within 96 blocks of the arena.
			boolean valid = owner != null && owner.field_70170_p == world && owner.func_70089_S()
					&& !owner.func_175149_v() && isActiveTracked(owner,
					"iceeramen:sasuke_surpassing_the_serpent")
					&& squaredDistance(owner, SURPASSING_SERPENT_POS) <= 96D * 96D;
			if (!valid) {
				if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner,
							owner != null);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, owner != null);
				}
				continue;
			}
			// A missing or mismatched actor is handled like an invalid owner, but with the owner
			// known to be present.
			ShinobiNpcEntity.CustomEntity actor = loadedSurpassingSerpentActor(world, attempt);
			if (actor == null) {
				if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner, true);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, true);
				}
				continue;
			}
			leashSurpassingSerpentActor(actor, attempt);
			// Phase 0 holds the actor invulnerable, targetless and motionless with no boss bar
			// shown.
			if (attempt.getPhase() == 0) {
				actor.func_184224_h(true);
				actor.func_70624_b(null);
				actor.func_70661_as().func_75499_g();
				actor.func_213317_d(Vector3d.field_186680_a);
				hideSurpassingSerpentBossBar(owner.func_110124_au());
				continue;
			}
			// While transitioning the actor is held invulnerable and still. The coordinator may
			// advance the phase, and the phase-two progress goes out once, only on the tick the
			// phase first crosses to 2 with the transition finished.
			if (attempt.isTransitioning()) {
				actor.func_184224_h(true);
				actor.func_70624_b(null);
				actor.func_70661_as().func_75499_g();
				actor.func_213317_d(Vector3d.field_186680_a);
				int previousPhase = attempt.getPhase();
				SurpassingSerpentCoordinator.tick(world, owner, data, attempt, actor);
				updateSurpassingSerpentBossBar(owner, actor, attempt);
				if (previousPhase < 2 && attempt.getPhase() >= 2
						&& !attempt.isTransitioning()) {
					actor.func_184224_h(false);
					sendSurpassingSerpentProgress(owner, 1, "phase_two");
				}
				continue;
			}
			actor.func_184224_h(false);
			updateSurpassingSerpentBossBar(owner, actor, attempt);
			// When the mirror assault handles the tick, the coordinator is skipped for it.
			if (tickClanMissionMirrorAssault(owner, actor)) continue;
			SurpassingSerpentCoordinator.tick(world, owner, data, attempt, actor);
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al()
				.func_181057_v()) {
			if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
				continue;
			reconcileSurpassingSerpentRoll(player);
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			if (attempt != null && attempt.isActive()) continue;
			long retryTick = attempt == null ? 0L : attempt.getRetryTick();
			// A retryTick of 0 never blocks, since world time is not negative.
			if (now < retryTick) {
				setSurpassingSerpentStage(player, "retry", false);
				continue;
			}
			// An expired retry flips the stage from "retry" to "confront" only if the player was
			// still shown "retry", then clears the retry so a new attempt can spawn below.
			if (attempt != null && retryTick > 0L && now >= retryTick) {
				boolean publishTransition = "retry".equals(surpassingSerpentStage(player));
				if (publishTransition) setSurpassingSerpentStage(player, "confront", true);
				if (attempt.consumeExpiredRetry(now)) data.markSurpassingSerpentDirty();
			}
			if (!isWithinSurpassingSerpentStartRange(player)) continue;
			spawnSurpassingSerpentAttempt(world, data, player);
		}
	}

	private static void cleanupStaleSurpassingSerpentActors(ServerWorld world,
			ClanMissionWorldData data) {
		AxisAlignedBB bounds = new AxisAlignedBB(SURPASSING_SERPENT_POS)
				.func_72314_b(128D, 64D, 128D);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(
				ShinobiNpcEntity.CustomEntity.class, bounds,
				ClanMissionSystem::isSurpassingSerpentOrochimaru)) {
			UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(ownerId);
			// An Orochimaru actor is kept only if it is the exact actor of its owner's active
			// attempt. Orphans from earlier attempts are removed.
			boolean current = attempt != null && attempt.isActive()
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& actor.func_110124_au().equals(attempt.getActorId());
			if (!current) actor.func_70106_y();
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedSurpassingSerpentActor(ServerWorld world,
			ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
		if (world == null || attempt == null || attempt.getActorId() == null
				|| attempt.getAttemptId() == null) return null;
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return null;
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		return actor.func_70089_S() && isSurpassingSerpentOrochimaru(actor)
				&& attempt.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(attempt.getAttemptId()) ? actor : null;
	}

	private static void leashSurpassingSerpentActor(ShinobiNpcEntity.CustomEntity actor,
			ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
		if (actor == null || attempt == null || !attempt.hasResolvedHome()) return;
		BlockPos home = new BlockPos(attempt.getHomeX(), attempt.getHomeY(), attempt.getHomeZ());
		// Actors within 64 blocks of home, or rooted by a jutsu, are left alone. Otherwise they
		// are stopped and moved to the home block centre.
		if (squaredDistance(actor, home) <= 64D * 64D || CombatControlStatusSystem.isMovementRooted(actor))
			return;
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(),
				home.func_177952_p() + 0.5D);
	}

    private static void spawnSurpassingSerpentAttempt(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner) {
        if (!world.isAreaLoaded(SURPASSING_SERPENT_POS, 1))
            return;
        BlockPos spawn = resolveAuthoredColumnSpawn(world, SURPASSING_SERPENT_POS);
        if (spawn == null) {
            return;
        }
        // Boss level is the owner's level plus 4, clamped to 70..100. Level 10 gives 70, level 80
        // gives 84, and level 99 gives 100.
        int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
        UUID attemptId = UUID.randomUUID();
        // Runs before the actor spawns. It flags every non-player entity the owner is responsible
        // for as already present when this attempt started. Serpent Orochimaru actors are never
        // flagged.
        markPreexistingSurpassingSerpentSources(world, owner);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("sasuke_surpassing_serpent_orochimaru");
        ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.entity.func_200721_a(world);
        if (actor == null) {
            return;
        }
        actor.func_70012_b(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 45.0f, 0.0f);
        actor.configure(template, level, owner, "clan_mission_surpassing_serpent");
        actor.setMissionContext(attemptId, "iceeramen:sasuke_surpassing_the_serpent", "orochimaru", "iceeramen:sasuke_surpassing_the_serpent:" + owner.func_110124_au()
                + ":" + attemptId);
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_x", spawn.func_177958_n());
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_y", spawn.func_177956_o());
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_z", spawn.func_177952_p());
        actor.func_110163_bv();
        actor.func_184224_h(true);
        actor.func_174810_b(true);
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0f);
        actor.field_70177_z = 45.0f;
        actor.field_70761_aq = 45.0f;
        actor.field_70759_as = 45.0f;
        Item kusanagi = ForgeRegistries.ITEMS.getValue(KUSANAGI_SWORD_ID);
        if (kusanagi == null) {
            // A missing sword item throws instead of quietly skipping. No attempt record has been
            // written yet, and the actor has not been added to the world.
            throw new IllegalStateException("Surpassing the Serpent requires registered item " + KUSANAGI_SWORD_ID + ".");
        }
        actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(kusanagi));
        // If placement fails, return before any attempt data exists, so nothing has to be rolled
        // back.
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, actor, spawn, true, false)) {
            return;
        }
        setActorYaw(actor, 45.0f);
        // The attempt record is written and marked dirty before the actor joins the world. If the
        // join fails, the record is removed again, so no attempt is left pointing at an actor that
        // never spawned.
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getOrCreateSurpassingSerpentAttempt(owner.func_110124_au());
        attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
        attempt.setActorId(actor.func_110124_au());
        attempt.setResolvedHome(spawn.func_177958_n(), spawn.func_177956_o(), spawn.func_177952_p());
        data.markSurpassingSerpentDirty();
        if (!world.func_217376_c(actor)) {
            data.removeSurpassingSerpentAttempt(owner.func_110124_au());
            return;
        }
        // The squad is recalled and the stage moves to "confront" only once the actor is actually
        // in the world.
        ShinobiSquadSystem.recallForClanMission(owner);
        setSurpassingSerpentStage(owner, "confront", true);
    }

    private static void markPreexistingSurpassingSerpentSources(ServerWorld world, ServerPlayerEntity owner) {
        if (world == null || owner == null) {
            return;
        }
        world.getEntities().forEach(entity -> {
            if (entity == null || entity == owner || entity instanceof ServerPlayerEntity
                    || isSurpassingSerpentOrochimaru(clanNpc(entity))) {
                return;
            }
            ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
            if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
                entity.getPersistentData().func_74757_a("iceeramen_serpent_preexisting_source", true);
            }
        });
    }

    /**
     * Returns the exact authored boss spawn when it is already safe, otherwise the nearest safe
     * standing block in the same vertical column.
     */
    @Nullable
    private static BlockPos resolveAuthoredColumnSpawn(ServerWorld world, BlockPos authored) {
        if (world == null || authored == null || !world.isAreaLoaded(authored, 0)) {
            return null;
        }
        if (ClanMissionSystem.isSafeStandingPosition(world, authored)) {
            return authored;
        }
        // Searches the whole column outward from the authored block, one step at a time. Each step
        // tries below before above, so the nearest safe block wins and a tie goes to the lower
        // block. With y 33 and a build height of 256, maxOffset is max(33, 223) = 223. Down probes
        // stop at y 1 (offset 32), and up probes run to y 254.
        int maxOffset = Math.max(authored.func_177956_o(), world.func_217301_I() - authored.func_177956_o());
        for (int offset = 1; offset <= maxOffset; ++offset) {
            int downY = authored.func_177956_o() - offset;
            if (downY >= 1) {
                BlockPos down = new BlockPos(authored.func_177958_n(), downY, authored.func_177952_p());
                if (ClanMissionSystem.isSafeStandingPosition(world, down)) {
                    return down;
                }
            }
            int upY = authored.func_177956_o() + offset;
            if (upY < world.func_217301_I() - 1) {
                BlockPos up = new BlockPos(authored.func_177958_n(), upY, authored.func_177952_p());
                if (ClanMissionSystem.isSafeStandingPosition(world, up)) {
                    return up;
                }
            }
        }
        return null;
    }

    private static boolean isWithinSurpassingSerpentStartRange(Entity entity) {
        if (entity == null) {
            return false;
        }
        double dx = entity.func_226277_ct_() - (SURPASSING_SERPENT_POS.func_177958_n() + 0.5);
        double dz = entity.func_226281_cx_() - (SURPASSING_SERPENT_POS.func_177952_p() + 0.5);
        // The range is a 20-block horizontal radius (400 = 20 squared) around the block centre,
        // and within 96 blocks of the authored y.
        return dx * dx + dz * dz <= 400.0
                && Math.abs(entity.func_226278_cu_() - SURPASSING_SERPENT_POS.func_177956_o()) <= 96.0;
    }

    private static void updateSurpassingSerpentBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor, ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        // Phase 0 is the dialogue part, and it shows no bar. A bar is created lazily, once per
        // owner, and only that owner is added as a viewer.
        if (owner == null || actor == null || attempt == null || attempt.getPhase() <= 0) {
            return;
        }
        ServerBossInfo bar = SURPASSING_SERPENT_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Orochimaru - Failing Vessel"), BossInfo.Color.PURPLE, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            SURPASSING_SERPENT_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        // The transition look takes priority over the phase number.
        if (attempt.isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Shedding Body"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (attempt.getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Desperate Rebirth"));
            bar.func_186745_a(BossInfo.Color.RED);
        } else {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Failing Vessel"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        }
        // Progress is health over max health, clamped to 0..1; 150 of 300 shows 0.5. The max(1,
        // ...) prevents dividing by zero.
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0f, actor.func_110138_aP()), 0.0f, 1.0f));
        bar.func_186758_d(true);
    }

    private static void hideSurpassingSerpentBossBar(UUID ownerId) {
        ServerBossInfo bar = SURPASSING_SERPENT_BOSS_BARS.remove(ownerId);
        ClanMissionSystem.hideBossBar(bar);
    }

    private static void hideBossBar(@Nullable ServerBossInfo bar) {
        if (bar == null) {
            return;
        }
        // Iterates over a copy, because removing a viewer changes the bar's own player collection.
        for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
            bar.func_186761_b(viewer);
        }
        bar.func_186758_d(false);
    }

    private static void interruptSurpassingSerpentAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        // Attempt data always lives in the overworld's saved data, whatever dimension the player
        // is in.
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        if (attempt == null || !attempt.isActive()) {
            return;
        }
        // Order matters. A won roll is reconciled rather than reset. A pre-combat dialogue attempt
        // is cleared without a delay. Anything else is reset, and gets a retry delay only if its
        // roll was lost.
        if (attempt.didRollSucceed()) {
            ClanMissionSystem.reconcileSurpassingSerpentRoll(player);
            return;
        }
        if (ClanMissionSystem.isSurpassingSerpentDialogueAttempt(attempt)) {
            ClanMissionSystem.recoverSurpassingSerpentDialogueAttempt(overworld, data, attempt, player, false);
            return;
        }
        long retryTick = ClanMissionSystem.surpassingSerpentRetryTickForInterruption(attempt, overworld.func_82737_E());
        ClanMissionSystem.resetSurpassingSerpentAttempt(overworld, data, attempt, retryTick, player, false);
    }

    /**
     * Returns the retry tick for an attempt whose roll was resolved and lost, keeping an already
     * stored retry tick; any other attempt gets 0 (no retry delay).
     */
    static long surpassingSerpentRetryTickForInterruption(@Nullable ClanMissionWorldData.SurpassingSerpentAttempt attempt, long now) {
        if (attempt == null || !attempt.isRollResolved() || attempt.didRollSucceed()) {
            return 0L;
        }
        // 2400 ticks is two minutes at 20 ticks per second, so now = 10000 gives 12400. An
        // existing retry tick is kept, so repeated interruptions never push the retry further out.
        return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : now + SURPASSING_SERPENT_RETRY_TICKS;
    }

    private static void resetSurpassingSerpentAttempt(ServerPlayerEntity player, boolean retry) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        // With no attempt, the boss bar is still hidden, so a bar is never left on screen after
        // its record is gone.
        if (attempt == null) {
            hideSurpassingSerpentBossBar(player.func_110124_au());
            return;
        }
        // A retry request against an inactive attempt does nothing, so an existing cooldown is not
        // overwritten.
        if (retry && !attempt.isActive()) {
            return;
        }
        long retryTick = retry ? overworld.func_82737_E() + SURPASSING_SERPENT_RETRY_TICKS : 0L;
        ClanMissionSystem.resetSurpassingSerpentAttempt(overworld, data, attempt, retryTick, player, retry);
    }

    private static boolean recoverSurpassingSerpentDialogueAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return false;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        if (!ClanMissionSystem.isSurpassingSerpentDialogueAttempt(attempt)) {
            return false;
        }
        ClanMissionSystem.recoverSurpassingSerpentDialogueAttempt(overworld, data, attempt, player, false);
        return true;
    }

    private static void resetSurpassingSerpentAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.SurpassingSerpentAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
        ClanMissionSystem.removeSurpassingSerpentAttemptActors(world, attempt);
        ClanMissionSystem.hideSurpassingSerpentBossBar(attempt.getOwnerId());
        // A positive retry tick keeps the record with its cooldown and shows "retry". A zero tick
        // deletes the record, and the mission goes back to "confront".
        if (retryTick > 0L) {
            attempt.clearRuntime(retryTick);
            data.markSurpassingSerpentDirty();
        } else {
            data.removeSurpassingSerpentAttempt(attempt.getOwnerId());
        }
        if (owner != null) {
            clearDialogueSessions(owner);
            ClanMissionSystem.setSurpassingSerpentStage(owner, retryTick > 0L ? "retry" : "confront", sendReset);
        }
    }

    private static boolean isSurpassingSerpentDialogueAttempt(ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        return attempt != null && attempt.isActive() && attempt.getPhase() == 0 && !attempt.isTransitioning() && !attempt.isRollResolved();
    }

    /**
     * Clears a pre-combat attempt without setting a retry delay and returns the mission to the
     * "confront" stage.
     */
    private static void recoverSurpassingSerpentDialogueAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.SurpassingSerpentAttempt attempt, @Nullable ServerPlayerEntity owner, boolean sendReset) {
        ClanMissionSystem.removeSurpassingSerpentAttemptActors(world, attempt);
        ClanMissionSystem.hideSurpassingSerpentBossBar(attempt.getOwnerId());
        // Unlike a reset, the record is kept and only its runtime is cleared, with no retry delay.
        attempt.clearRuntime(0L);
        data.markSurpassingSerpentDirty();
        if (owner != null) {
            clearDialogueSessions(owner);
            ClanMissionSystem.setSurpassingSerpentStage(owner, "confront", sendReset);
        }
    }

    private static void removeSurpassingSerpentAttemptActors(ServerWorld world, ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        // The actor is removed first by its stored id. Then any loaded copies within 128 blocks
        // horizontally and 64 vertically are removed too. A copy is removed only if it matches
        // both the owner and this attempt's id, so actors from other owners or other attempts are
        // left alone.
        removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
        if (world.isAreaLoaded(SURPASSING_SERPENT_POS, 1)) {
            AxisAlignedBB bounds = new AxisAlignedBB(SURPASSING_SERPENT_POS).func_72314_b(128.0, 64.0, 128.0);
            for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
                    npc -> isSurpassingSerpentOrochimaru(npc) && attempt.getOwnerId().equals(npc.getOwnerUUID())
                            && attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId()))) {
                actor.func_70106_y();
            }
        }
    }

    private static void setSurpassingSerpentStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        if (player == null) {
            return;
        }
        CompoundNBT root = ClanMissionSystem.playerRoot(player);
        CompoundNBT serpent = ClanMissionSystem.mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // Stages are only written while the mission state is "active".
        if (!"active".equals(serpent.func_74779_i("state"))) {
            return;
        }
        // An unchanged stage is not rewritten and does not bump the revision. At most, a snapshot
        // is requested.
        if (stage.equals(serpent.func_74779_i("stage"))) {
            if (sendSnapshot) {
                ClanMissionSystem.requestCoalescedSnapshotWithTrackingRefresh(player, "Surpassing the Serpent stage");
            }
            return;
        }
        serpent.func_74778_a("stage", stage);
        ClanMissionSystem.putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        ClanMissionSystem.bumpRevision(root);
        ClanMissionSystem.savePlayerRoot(player, root);
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, ClanMissionSystem.createSnapshot(player));
            ClanMissionSystem.requestCoalescedSnapshotWithTrackingRefresh(player, "Surpassing the Serpent stage");
        }
    }

    private static String surpassingSerpentStage(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }
        CompoundNBT saved = ClanMissionSystem.mission(ClanMissionSystem.playerRoot(player), "iceeramen:sasuke_surpassing_the_serpent");
        // An inactive mission reads as the empty stage.
        return "active".equals(saved.func_74779_i("state")) ? saved.func_74779_i("stage") : "";
    }

    private static void sendSurpassingSerpentProgress(ServerPlayerEntity player, int progress, String stage) {
        if (player == null) {
            return;
        }
        CompoundNBT root = ClanMissionSystem.playerRoot(player);
        CompoundNBT serpent = ClanMissionSystem.mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // This writes the stage without checking the mission state, unlike
        // setSurpassingSerpentStage.
        serpent.func_74778_a("stage", stage);
        ClanMissionSystem.putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        long revision = ClanMissionSystem.bumpRevision(root);
        ClanMissionSystem.savePlayerRoot(player, root);
        CompoundNBT update = new CompoundNBT();
        update.func_74778_a("id", "iceeramen:sasuke_surpassing_the_serpent");
        // Progress is clamped to the two phases, so values outside 0..2 never reach the client.
        update.func_74768_a("progress", MathHelper.func_76125_a(progress, 0, 2));
        update.func_74768_a("target", 2);
        update.func_74778_a("progress_text", ClanMissionSystem.surpassingSerpentProgressText(serpent));
        update.func_74778_a("status", "ACTIVE");
        ClanMissionSystem.appendRetryMetadata(player, "iceeramen:sasuke_surpassing_the_serpent", update);
        // The update carries the revision from the save just made.
        update.func_74772_a("progress_revision", revision);
        ClanMissionNetwork.sendProgress(player, update);
        ClanMissionSystem.requestSnapshot(player, "Surpassing the Serpent progress");
    }

    private static String surpassingSerpentProgressText(CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("phase_one".equals(stage)) {
            return "Phase 1 / 2 - Failing Vessel";
        }
        if ("transition".equals(stage)) {
            return "Orochimaru is shedding his failing body.";
        }
        if ("phase_two".equals(stage)) {
            return "Phase 2 / 2 - Desperate Rebirth";
        }
        if ("retry".equals(stage)) {
            return "Orochimaru is recovering. Prepare to try again.";
        }
        // Any stage not listed, including the empty one, falls back to the opening prompt.
        return "Confront Orochimaru in his chamber.";
    }

    private static String huntForItachiProgressText(CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("seek_deidara".equals(stage)) {
            return "Search for a lead on Itachi.";
        }
        if ("deidara_contact".equals(stage)) {
            return "Speak with Deidara.";
        }
        if ("seek_itachi".equals(stage)) {
            return "Follow Itachi's trail.";
        }
        if ("itachi_shadow".equals(stage)) {
            return "Defeat Itachi Uchiha.";
        }
        if ("itachi_reveal".equals(stage)) {
            return "Speak with Itachi Uchiha.";
        }
        if ("itachi_phase_one".equals(stage)) {
            return "Face Itachi's trial by fire.";
        }
        if ("itachi_transition".equals(stage)) {
            return "The crows are gathering.";
        }
        if ("itachi_phase_two".equals(stage)) {
            return "Break Itachi's shackling illusion.";
        }
        if ("retry".equals(stage)) {
            return "Itachi is waiting. Regather your strength.";
        }
        // Any stage not listed falls back to the generic hunt prompt.
        return "Hunt for Itachi.";
    }

    private static String fatedBrothersProgressText(ServerPlayerEntity player, CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("fated_transfer".equals(stage)) {
            return "The final battlefield awaits above.";
        }
        if ("fated_rooftop".equals(stage)) {
            return "Defeat Itachi beneath his Susanoo.";
        }
        if ("retry".equals(stage)) {
            return "Itachi is waiting. Regather your strength.";
        }
        return "Defeat Itachi and pursue him to the rooftop.";
    }

    private static void tickFatedBrothers(ServerWorld world, ClanMissionWorldData data) {
        long now = world.func_82737_E();
        // On the first tick, any attempt saved as active has its runtime state torn down. Offline
        // owners only lose entities and the boss bar, and get a retry tick. Online owners go
        // through the full reset with feedback.
        if (!FATED_BROTHERS_RUNTIME_RECONCILED) {
            FATED_BROTHERS_RUNTIME_RECONCILED = true;
            // This iterates a copy because resets inside the loop may change the stored attempts.
            for (ClanMissionWorldData.FatedBrothersAttempt active : new ArrayList<>(data.getFatedBrothersAttempts())) {
                if (!active.isActive()) {
                    continue;
                }
                ServerPlayerEntity activeOwner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
                if (activeOwner == null) {
                    removeFatedBrothersAttemptEntities(world, active);
                    hideFatedBrothersBossBar(active.getOwnerId());
                    active.setRetryTick(fatedBrothersRetryTickForInterruption(active, now));
                    data.markFatedBrothersDirty();
                } else {
                    resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now),
                            activeOwner, true);
                }
            }
        }
        // Stale actors are swept every 20 ticks rather than every tick.
        if (now % 20L == 0L) {
            cleanupStaleFatedBrothersActors(world, data);
        }
        for (ClanMissionWorldData.FatedBrothersAttempt active : new ArrayList<>(data.getFatedBrothersAttempts())) {
            if (!active.isActive()) {
                continue;
            }
            ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
            // While the owner is offline the attempt is left active and untouched, so it resumes
            // when they return.
            if (owner == null) {
                continue;
            }
            // Checkpoint 1 waits for the rooftop handoff. The player counts as in range near
            // either the ground spot or the rooftop spot, and the transfer is completed on the
            // first tick the rooftop positions are safe.
            if (active.getCheckpoint() == 1) {
                // The distance check is squared, so a 96-block radius compares against 9216.
                boolean nearGround = squaredDistance(owner, HUNT_ITACHI_POS) <= 96.0D * 96.0D;
                boolean nearRooftop = squaredDistance(owner, FATED_BROTHERS_PLAYER_POS) <= 96.0D * 96.0D;
                boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                        && isActiveTracked(owner, "iceeramen:sasuke_fated_brothers")
                        && hasMissionRequirements(owner, "iceeramen:sasuke_fated_brothers")
                        && (nearGround || nearRooftop);
                if (!valid) {
                    resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                    continue;
                }
                if (areFatedBrothersRooftopPositionsSafe(world)) {
                    completeFatedRooftopTransfer(world, data, owner, active);
                }
                continue;
            }
            // Checkpoint 2 is anchored to the rooftop, and every other checkpoint to the ground
            // clearing.
            BlockPos anchor = active.getCheckpoint() == 2 ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
            boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                    && isActiveTracked(owner, "iceeramen:sasuke_fated_brothers")
                    && hasMissionRequirements(owner, "iceeramen:sasuke_fated_brothers")
                    && squaredDistance(owner, anchor) <= 96.0D * 96.0D;
            if (!valid) {
                resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                continue;
            }
            // If the actor is unloaded or gone while the attempt is active, the attempt is reset
            // rather than respawned in place.
            ShinobiNpcEntity.CustomEntity actor = loadedFatedBrothersActor(world, active);
            if (actor == null) {
                resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                continue;
            }
            ClanMissionWorldData.HuntForItachiAttempt combat = active.getCombat();
            leashFatedBrothersActor(actor, anchor);
            actor.func_184224_h(combat.isTransitioning());
            // During a transition the actor has no target and is held still. Otherwise it targets
            // the owner.
            actor.func_70624_b(combat.isTransitioning() ? null : owner);
            if (combat.isTransitioning()) {
                actor.func_70661_as().func_75499_g();
                actor.func_213317_d(Vector3d.field_186680_a);
                HuntForItachiCoordinator.tick(world, owner, data, combat, actor);
                // When the transition ends, combat moves to phase 2 and the stage returns to
                // "fated_ground".
                if (now >= combat.getTransitionUntilTick()) {
                    combat.finishTransition(2, now);
                    data.markFatedBrothersDirty();
                    actor.func_184224_h(false);
                    setFatedStage(owner, "fated_ground", true);
                }
            } else if (!tickClanMissionMirrorAssault(owner, actor)) {
                HuntForItachiCoordinator.tick(world, owner, data, combat, actor);
            }
            updateFatedBrothersBossBar(owner, actor, active);
        }
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
                    || !isActiveTracked(player, "iceeramen:sasuke_fated_brothers")) {
                continue;
            }
            ClanMissionWorldData.FatedBrothersAttempt sequence =
                    data.getOrCreateFatedBrothersAttempt(player.func_110124_au());
            // A succeeded roll is handled on every tick while the mission stays tracked, before
            // any active or retry checks.
            if (sequence.didRollSucceed()) {
                awardFatedBrothersProof(player);
                continue;
            }
            if (sequence.isActive()) {
                continue;
            }
            if (sequence.getRetryTick() > now) {
                setFatedStage(player, "retry", false);
                continue;
            }
            // When the retry time has passed, the retry is cleared and the stage restored once.
            // The same tick then falls through to the spawn attempt.
            if (sequence.getRetryTick() > 0L) {
                sequence.clearRetry();
                data.markFatedBrothersDirty();
                setFatedStage(player, sequence.isRooftopReplay() ? "fated_rooftop" : "fated_ground", true);
            }
            BlockPos replayAnchor = sequence.isRooftopReplay() ? FATED_BROTHERS_PLAYER_POS : HUNT_ITACHI_POS;
            // Nothing spawns until the player is within 20 blocks of the replay anchor.
            if (isWithinStartRange(player, replayAnchor, FATED_BROTHERS_TRIGGER_RADIUS)) {
                if (sequence.isRooftopReplay()) {
                    spawnFatedBrothersReplay(world, data, player, sequence);
                } else {
                    spawnFatedBrothersActor(world, data, player, sequence, false);
                }
            }
        }
    }

    private static void spawnFatedBrothersReplay(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity player,
            ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (world == null || data == null || player == null || sequence == null
                || sequence.isActive() || !sequence.isRooftopReplay() || !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // With no fixed level, the player level plus 4 is clamped to 70..100. For example, level
        // 50 gives 70, level 80 gives 84, and level 99 gives 100.
        int level = sequence.getReplayFixedLevel() > 0 ? sequence.getReplayFixedLevel()
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        // completeFatedRooftopTransfer returns early unless the checkpoint is 1 and a transfer is
        // pending. Both calls here must therefore come before it.
        sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        sequence.prepareRooftopTransfer();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_transfer", true);
        completeFatedRooftopTransfer(world, data, player, sequence);
    }

    private static void spawnFatedBrothersActor(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity player,
            ClanMissionWorldData.FatedBrothersAttempt sequence, boolean rooftop) {
        BlockPos authored = rooftop ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
        if (!world.isAreaLoaded(authored, 1) || rooftop && !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // The rooftop actor needs the exact authored spot or nothing. The ground actor may be
        // placed at a position resolved in the authored column.
        BlockPos actorPosition = rooftop
                ? isExactRooftopSpaceClear(world, authored) ? authored : null
                : resolveAuthoredColumnSpawn(world, authored);
        if (actorPosition == null) {
            return;
        }
        int level = sequence.getFixedLevel() > 0 ? sequence.getFixedLevel()
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        // Only the ground path starts a new sequence. The rooftop path reuses the one prepared by
        // the transfer and calls beginRooftop only after the actor is added.
        if (!rooftop) {
            sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        }
        String templateId = rooftop ? "sasuke_fated_brothers_itachi" : "sasuke_hunt_itachi_serious";
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        markPreexistingHuntSources(world, player);
        ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
        // A rooftop failure leaves the pending transfer as is, so the checkpoint-1 branch of the
        // tick can try the handoff again. A ground failure resets with a retry delay.
        if (actor == null) {
            if (!rooftop) {
                resetFatedBrothersAttempt(world, data, sequence,
                        fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), player, true);
            }
            return;
        }
        // The same yaw is applied to position, body and head so the actor faces it from its first
        // tick.
        float authoredYaw = 180.0F;
        actor.func_70012_b(actorPosition.func_177958_n() + 0.5D, actorPosition.func_177956_o(),
                actorPosition.func_177952_p() + 0.5D, authoredYaw, 0.0F);
        actor.configure(template, level, player, "clan_mission_fated_brothers");
        actor.setMissionContext(sequence.getSequenceId(), "iceeramen:sasuke_fated_brothers",
                rooftop ? "itachi_rooftop" : "itachi_ground",
                "iceeramen:sasuke_fated_brothers:" + player.func_110124_au() + ":" + sequence.getSequenceId());
        actor.func_110163_bv();
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
        actor.func_174810_b(true);
        actor.field_70177_z = authoredYaw;
        actor.field_70761_aq = authoredYaw;
        actor.field_70759_as = authoredYaw;
        Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
        // A missing katana registration throws instead of scheduling a retry.
        if (katana == null) {
            throw new IllegalStateException("Fated Brothers requires registered item " + ITACHI_KATANA_ID + ".");
        }
        actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
        // If the collision check or the add fails, the actor is never tracked. For the ground path
        // the attempt is reset.
        if (!hasNoBlockCollision(world, actor) || !world.func_217376_c(actor)) {
            if (!rooftop) {
                resetFatedBrothersAttempt(world, data, sequence,
                        fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), player, true);
            }
            return;
        }
        if (rooftop) {
            sequence.beginRooftop(world.func_82737_E(), world.field_73012_v.nextInt());
        }
        ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
        // The actor id is recorded only after the actor is in the world.
        combat.setActorId(actor.func_110124_au());
        data.markFatedBrothersDirty();
        ShinobiSquadSystem.recallForClanMission(player);
        setFatedStage(player, rooftop ? "fated_rooftop" : "fated_ground", true);
    }

    private static void beginSeamlessFatedRooftopHandoff(ServerPlayerEntity player, int fixedLevel) {
        if (player == null || player.func_184102_h() == null || player.field_70170_p != player.func_71121_q()
                || !isActiveTracked(player, "iceeramen:sasuke_fated_brothers")) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        // The handoff runs only in the single dimension compared here. Elsewhere it does nothing.
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt sequence = data.getOrCreateFatedBrothersAttempt(player.func_110124_au());
        if (sequence.isActive()) {
            // An attempt already running is reset with no retry delay and no feedback, so the new
            // handoff replaces it.
            resetFatedBrothersAttempt(world, data, sequence, 0L, player, false);
        }
        // Unlike the spawn paths, a supplied fixed level is clamped to 1..100 here, so 150 becomes
        // 100.
        int level = fixedLevel > 0 ? MathHelper.func_76125_a(fixedLevel, 1, 100)
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        sequence.prepareRooftopTransfer();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_transfer", true);
        // If the rooftop is not yet safe, the transfer stays pending and the tick completes it
        // later.
        if (areFatedBrothersRooftopPositionsSafe(world)) {
            completeFatedRooftopTransfer(world, data, player, sequence);
        }
    }

    private static void completeFatedRooftopTransfer(ServerWorld world, ClanMissionWorldData data,
            ServerPlayerEntity player, ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (world == null || data == null || player == null || sequence == null
                || sequence.getCheckpoint() != 1 || !sequence.isTransferPending()
                || !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // The player is restored and moved to the rooftop before the actor spawn, whose safety
        // checks use the rooftop positions.
        restorePlayerForFatedHandoff(player);
        // The player is centred on the block with +0.5 on X and Z.
        player.field_71135_a.func_147364_a(FATED_BROTHERS_PLAYER_POS.func_177958_n() + 0.5D,
                FATED_BROTHERS_PLAYER_POS.func_177956_o(), FATED_BROTHERS_PLAYER_POS.func_177952_p() + 0.5D, 0.0F, 0.0F);
        player.func_213317_d(Vector3d.field_186680_a);
        player.field_70133_I = true;
        player.field_70143_R = 0.0F;
        spawnFatedBrothersActor(world, data, player, sequence, true);
    }

    /**
     * Restores health, puts out fire, refills chakra and clears temporary cooldowns before the rooftop fight.
     */
    private static void restorePlayerForFatedHandoff(ServerPlayerEntity player) {
        player.func_70606_j(player.func_110138_aP());
        player.func_70066_B();
        JutsuCombatService.refillPlayerRawChakra(player, "Fated Brothers rooftop handoff");
        JutsuCombatService.clearTemporaryCooldownsIfPresent(player);
    }

    private static void tickHuntForItachi(ServerWorld world, ClanMissionWorldData data) {
        long now = world.func_82737_E();
        // Same one-time reconcile as Fated Brothers, but hunt attempts always reset with no retry
        // delay.
        if (!HUNT_FOR_ITACHI_RUNTIME_RECONCILED) {
            HUNT_FOR_ITACHI_RUNTIME_RECONCILED = true;
            for (ClanMissionWorldData.HuntForItachiAttempt active : new ArrayList<>(data.getHuntForItachiAttempts())) {
                if (!active.isActive()) {
                    continue;
                }
                ServerPlayerEntity activeOwner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
                if (activeOwner == null) {
                    // Dialogue-role attempts go through the full reset even when the owner is
                    // offline.
                    if (isHuntDialogueRole(active.getRole())) {
                        resetHuntForItachiAttempt(world, data, active, 0L, null, false);
                    } else {
                        removeHuntAttemptEntities(world, active);
                        hideHuntBossBar(active.getOwnerId());
                        active.setRetryTick(0L);
                        data.markHuntForItachiDirty();
                    }
                } else if (isHuntDialogueRole(active.getRole())) {
                    resetHuntForItachiAttempt(world, data, active, 0L, activeOwner, true);
                } else {
                    resetHuntForItachiAttempt(world, data, active, 0L, activeOwner, true);
                }
            }
        }
        if (now % 20L == 0L) {
            cleanupStaleHuntActors(world, data);
        }
        for (ClanMissionWorldData.HuntForItachiAttempt active : new ArrayList<>(data.getHuntForItachiAttempts())) {
            if (!active.isActive()) {
                continue;
            }
            ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
            if (owner == null) {
                continue;
            }
            // Each role has its own anchor, and the 96-block leash is measured from it.
            BlockPos anchor = huntAnchorForRole(active.getRole(), active);
            boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                    && isActiveTracked(owner, "iceeramen:sasuke_hunt_for_itachi")
                    && hasMissionRequirements(owner, "iceeramen:sasuke_hunt_for_itachi")
                    && squaredDistance(owner, anchor) <= 96.0D * 96.0D;
            if (!valid) {
                resetHuntForItachiAttempt(world, data, active, 0L, owner, owner != null);
                continue;
            }
            ShinobiNpcEntity.CustomEntity actor = loadedHuntActor(world, active);
            if (actor == null) {
                resetHuntForItachiAttempt(world, data, active, 0L, owner, true);
                continue;
            }
            leashHuntActor(actor, anchor);
            // Dialogue roles keep the actor still, untargeted and facing the owner. They skip
            // combat and the boss bar.
            if (isHuntDialogueRole(active.getRole())) {
                actor.func_184224_h(true);
                actor.func_70624_b(null);
                actor.func_70604_c(null);
                actor.func_70661_as().func_75499_g();
                actor.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                faceActorToward(actor, owner);
                continue;
            }
            actor.func_184224_h(active.isTransitioning());
            actor.func_70624_b(active.isTransitioning() ? null : owner);
            // Role 2 fights without a phase transition. Only role 4 has the transition into phase
            // two and shows the boss bar.
            if (active.getRole() == 2) {
                if (!tickClanMissionMirrorAssault(owner, actor)) {
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                }
            } else if (active.getRole() == 4) {
                if (active.isTransitioning()) {
                    actor.func_70661_as().func_75499_g();
                    actor.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                    if (now >= active.getTransitionUntilTick()) {
                        active.finishTransition(2, now);
                        data.markHuntForItachiDirty();
                        actor.func_184224_h(false);
                        sendHuntProgress(owner, "itachi_phase_two");
                    }
                } else if (!tickClanMissionMirrorAssault(owner, actor)) {
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                }
                updateHuntBossBar(owner, actor, active);
            }
        }

        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
                    || !isActiveTracked(player, "iceeramen:sasuke_hunt_for_itachi")) {
                continue;
            }
            ClanMissionWorldData.HuntForItachiAttempt hunt =
                    data.getOrCreateHuntForItachiAttempt(player.func_110124_au());
            // A checkpoint sync from the player's saved progress consumes the tick.
            if (syncHuntCheckpointFromPlayer(player, hunt, data) || hunt.isActive()) {
                continue;
            }
            if (hunt.getRetryTick() > now) {
                CompoundNBT progress = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
                // During the retry wait, the "itachi_reveal" stage is kept instead of being
                // overwritten with "retry".
                if (!"itachi_reveal".equals(progress.func_74779_i("stage"))) {
                    setHuntStage(player, "retry", false);
                }
                continue;
            }
            if (hunt.getRetryTick() > 0L) {
                hunt.clearRuntime(0L);
                data.markHuntForItachiDirty();
                restoreHuntCheckpointStage(player, true);
            }
            // Spawning depends on the stored mission stage, not on the attempt's last role.
            spawnCurrentHuntCheckpoint(world, data, player, hunt);
        }
    }

    private static void spawnCurrentHuntCheckpoint(ServerWorld world, ClanMissionWorldData data,
            ServerPlayerEntity player, ClanMissionWorldData.HuntForItachiAttempt attempt) {
        CompoundNBT hunt = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
        String stage = hunt.func_74779_i("stage");
        // Stages map to roles as follows. Deidara stages give role 1, trail stages role 2, the
        // reveal role 3, and the fight stages role 4. Each needs the player within 20 blocks
        // horizontally of its anchor.
        if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_DEIDARA_POS, HUNT_TRIGGER_RADIUS)) {
                spawnHuntActor(world, data, player, attempt, 1);
            }
        } else if ("seek_itachi".equals(stage) || "itachi_shadow".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_TRAIL_POS, HUNT_TRIGGER_RADIUS)) {
                spawnHuntActor(world, data, player, attempt, 2);
            }
        } else if ("itachi_reveal".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_POS, HUNT_TRIGGER_RADIUS)) {
                spawnHuntActor(world, data, player, attempt, 3);
            }
        } else if ("itachi_phase_one".equals(stage) || "itachi_phase_two".equals(stage)
                || "retry".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_POS, HUNT_TRIGGER_RADIUS)) {
                spawnHuntActor(world, data, player, attempt, 4);
            }
        }
    }

    private static void spawnHuntActor(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner,
            ClanMissionWorldData.HuntForItachiAttempt attempt, int role) {
        // Roles 1 to 4 run in story order; the persisted checkpoints are 1 after role 1 and 3
        // after role 3, and role 4 opens the boss fight. If the target area is not loaded,
        // spawning is skipped rather than forcing chunks in, and nothing on the attempt changes.
        BlockPos authored = role == 1 ? HUNT_DEIDARA_POS : HUNT_ITACHI_POS;
        if (!world.isAreaLoaded(authored, 1)) {
            return;
        }
        // A stored home Y is reused only while that spot still passes the standing check;
        // otherwise the column under the authored X/Z is searched again. If both fail, no actor
        // spawns.
        BlockPos persisted = attempt.hasResolvedHomeForRole(role)
                ? new BlockPos(authored.func_177958_n(), attempt.getResolvedHomeY(), authored.func_177952_p())
                : null;
        BlockPos spawn = persisted != null && isSafeStandingPosition(world, persisted) ? persisted
                : resolveAuthoredColumnSpawn(world, authored);
        if (spawn == null) {
            return;
        }
        String templateId = huntTemplateForRole(role);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        // Role 2 scales down from the owner: level clamped to 55..100, so owner 40 gives 55 and
        // owner 80 gives 75. Role 4 scales up: clamped to 70..100, so owner 98 gives 100. Every
        // other role is fixed at 70.
        int level = role == 2 ? Math.min(100, Math.max(55, ProgressionSystem.getLevel(owner) - 5))
                : role == 4 ? Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4)) : 70;
        UUID attemptId = UUID.randomUUID();
        // Runs before the new actor exists, so the new actor is not among the sources it marks.
        markPreexistingHuntSources(world, owner);
        ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
        float yaw = role == 1 ? 0.0F : 180.0F;
        actor.func_70012_b(spawn.func_177958_n() + 0.5D, spawn.func_177956_o(), spawn.func_177952_p() + 0.5D, yaw, 0.0F);
        actor.configure(template, level, owner, "clan_mission_hunt_for_itachi");
        actor.setMissionContext(attemptId, "iceeramen:sasuke_hunt_for_itachi", huntRoleName(role),
                "iceeramen:sasuke_hunt_for_itachi:" + owner.func_110124_au() + ":" + attemptId);
        actor.func_110163_bv();
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
        actor.func_174810_b(true);
        actor.field_70177_z = yaw;
        actor.field_70761_aq = yaw;
        actor.field_70759_as = yaw;
        if (role == 1) {
            faceActorToward(actor, owner);
        }
        if (isHuntDialogueRole(role)) {
            actor.func_94061_f(true);
            actor.func_184224_h(true);
        }
        if (role == 4) {
            Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
            if (katana == null) {
                // A missing katana is a setup error, not a runtime one, so it stops the spawn
                // instead of handing Itachi an empty hand.
                throw new IllegalStateException("Hunt for Itachi requires registered item " + ITACHI_KATANA_ID + ".");
            }
            actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
        }
        // If placement fails, the attempt has not been begun yet, so returning leaves nothing to
        // roll back.
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, actor, spawn, true, false)) {
            return;
        }
        setActorYaw(actor, yaw);
        // The attempt is begun and saved before the actor is added to the world. That way a
        // rejected add can be undone by clearing the runtime, and the attempt is dirtied a second
        // time for that.
        attempt.begin(attemptId, role, level, world.func_82737_E(), world.field_73012_v.nextInt());
        attempt.setActorId(actor.func_110124_au());
        attempt.setResolvedHome(role, spawn.func_177956_o());
        if (role == 4) {
            // The final fight always starts in phase 1.
            attempt.setPhase(1, world.func_82737_E());
        }
        data.markHuntForItachiDirty();
        if (!world.func_217376_c(actor)) {
            attempt.clearRuntime(0L);
            data.markHuntForItachiDirty();
            return;
        }
        // Squad members are recalled only once the actor is actually in the world.
        ShinobiSquadSystem.recallForClanMission(owner);
        if (role == 1) {
            setHuntStage(owner, "deidara_contact", true);
        } else if (role == 2) {
            setHuntStage(owner, "itachi_shadow", true);
        } else if (role == 3) {
            setHuntStage(owner, "itachi_reveal", true);
        } else {
            setHuntStage(owner, "itachi_phase_one", true);
        }
    }

    private static void advanceHuntFromDeidara(ServerPlayerEntity player, UUID actorId) {
        ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, actorId);
        // Only an attempt whose current actor is Deidara may advance, so a stale or different
        // actor id does nothing.
        if (attempt == null || attempt.getRole() != 1) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        // The attempt's entities are removed before the checkpoint moves, so no old actor outlives
        // the step it belonged to.
        removeHuntAttemptEntities(world, attempt);
        attempt.advanceCheckpoint(1);
        attempt.clearRuntime(0L);
        data.markHuntForItachiDirty();
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        hunt.func_74757_a("deidara_complete", true);
        hunt.func_74778_a("stage", "seek_itachi");
        putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        requestSnapshot(player, "Deidara lead accepted");
    }

    private static void beginHuntSeriousCombat(ServerPlayerEntity player, UUID actorId) {
        ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, actorId);
        if (attempt == null || attempt.getRole() != 3) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        removeHuntAttemptEntities(world, attempt);
        // Checkpoint 3 implies all three earlier flags, so each is set here even if an earlier one
        // was never written.
        attempt.advanceCheckpoint(3);
        attempt.clearRuntime(0L);
        data.markHuntForItachiDirty();
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        hunt.func_74757_a("deidara_complete", true);
        hunt.func_74757_a("easy_itachi_complete", true);
        hunt.func_74757_a("itachi_dialogue_complete", true);
        hunt.func_74778_a("stage", "itachi_phase_one");
        putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        // The stage snapshot goes out before the role 4 spawn, which then sets the same stage
        // again.
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Itachi confrontation accepted");
        spawnHuntActor(world, data, player, attempt, 4);
    }

    private static boolean syncHuntCheckpointFromPlayer(ServerPlayerEntity player,
            ClanMissionWorldData.HuntForItachiAttempt attempt, ClanMissionWorldData data) {
        CompoundNBT hunt = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
        int expected = huntCheckpointFromPlayer(hunt);
        String stage = hunt.func_74779_i("stage");
        // A combat stage can only be reached after the dialogue, so it counts as checkpoint 3 even
        // if the flag is missing.
        if (huntStageProvesDialogueComplete(stage)) {
            expected = Math.max(expected, 3);
        }
        if ("complete".equals(hunt.func_74779_i("state"))) {
            expected = 4;
        }
        // The checkpoint only ever advances; the player data cannot lower it.
        if (attempt.getCheckpoint() < expected) {
            attempt.advanceCheckpoint(expected);
            data.markHuntForItachiDirty();
        }
        // Checkpoint 4 on a still active mission means the fight was won but not credited. The
        // completion result is returned instead of the usual false.
        if (attempt.getCheckpoint() >= 4 && "active".equals(hunt.func_74779_i("state"))) {
            return completeHuntForItachi(player, true);
        }
        int checkpoint = Math.max(expected, attempt.getCheckpoint());
        // The root is read again after the possible advance. Flags are only ever set to true here,
        // never cleared.
        CompoundNBT root = playerRoot(player);
        CompoundNBT reconciled = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        boolean changed = false;
        if (checkpoint >= 1 && !reconciled.func_74767_n("deidara_complete")) {
            reconciled.func_74757_a("deidara_complete", true);
            changed = true;
        }
        if (checkpoint >= 2 && !reconciled.func_74767_n("easy_itachi_complete")) {
            reconciled.func_74757_a("easy_itachi_complete", true);
            changed = true;
        }
        if (checkpoint >= 3 && !reconciled.func_74767_n("itachi_dialogue_complete")) {
            reconciled.func_74757_a("itachi_dialogue_complete", true);
            changed = true;
        }
        // The stage is rewritten only when no actor is live and no retry is pending, so an
        // encounter in progress keeps its own stage.
        if (!attempt.isActive() && attempt.getRetryTick() == 0L) {
            String restoredStage = huntStageForCheckpoint(checkpoint);
            if (!restoredStage.equals(reconciled.func_74779_i("stage"))) {
                reconciled.func_74778_a("stage", restoredStage);
                changed = true;
            }
        }
        if (changed) {
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", reconciled);
            bumpRevision(root);
            savePlayerRoot(player, root);
            requestSnapshot(player, "Hunt for Itachi checkpoint reconciliation");
        }
        return false;
    }

    /**
     * The highest flag wins: a set dialogue flag gives 3 even when the earlier flags are absent.
     * Null gives 0.
     */
    static int huntCheckpointFromPlayer(CompoundNBT hunt) {
        if (hunt == null) {
            return 0;
        }
        if (hunt.func_74767_n("itachi_dialogue_complete")) {
            return 3;
        }
        if (hunt.func_74767_n("easy_itachi_complete")) {
            return 2;
        }
        if (hunt.func_74767_n("deidara_complete")) {
            return 1;
        }
        return 0;
    }

    static boolean huntStageProvesDialogueComplete(String stage) {
        return "itachi_phase_one".equals(stage) || "itachi_transition".equals(stage)
                || "itachi_phase_two".equals(stage);
    }

    /**
     * Checkpoint 4 and above still maps to the phase one stage; zero and negatives map to the
     * first stage.
     */
    static String huntStageForCheckpoint(int checkpoint) {
        if (checkpoint >= 3) {
            return "itachi_phase_one";
        }
        if (checkpoint >= 2) {
            return "itachi_reveal";
        }
        if (checkpoint >= 1) {
            return "seek_itachi";
        }
        return "seek_deidara";
    }

    private static void restoreHuntCheckpointStage(ServerPlayerEntity player, boolean sendSnapshot) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        ClanMissionWorldData.HuntForItachiAttempt attempt = overworld == null ? null
                : ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        if (!"active".equals(hunt.func_74779_i("state"))) {
            return;
        }
        // The player flags and the world attempt may disagree, so the further of the two is used.
        int checkpoint = Math.max(huntCheckpointFromPlayer(hunt), attempt == null ? 0 : attempt.getCheckpoint());
        setHuntStage(player, huntStageForCheckpoint(checkpoint), sendSnapshot);
    }

    private static void setHuntStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        if (!"active".equals(hunt.func_74779_i("state"))) {
            return;
        }
        // Revision and save happen only on a real change, but a snapshot can still be sent when
        // nothing changed.
        if (!stage.equals(hunt.func_74779_i("stage"))) {
            hunt.func_74778_a("stage", stage);
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, createSnapshot(player));
            requestSnapshot(player, "Hunt for Itachi stage");
        }
    }

    private static void sendHuntProgress(ServerPlayerEntity player, String stage) {
        setHuntStage(player, stage, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT update = new CompoundNBT();
        update.func_74778_a("id", "iceeramen:sasuke_hunt_for_itachi");
        // Progress is always shown as 0 of 1. The text carries the real state, and a negative
        // stored revision is sent as 0.
        update.func_74768_a("progress", 0);
        update.func_74768_a("target", 1);
        update.func_74778_a("progress_text",
                huntForItachiProgressText(mission(root, "iceeramen:sasuke_hunt_for_itachi")));
        update.func_74778_a("status", "ACTIVE");
        appendRetryMetadata(player, "iceeramen:sasuke_hunt_for_itachi", update);
        update.func_74772_a("progress_revision", Math.max(0L, root.func_74763_f("progress_revision")));
        ClanMissionNetwork.sendProgress(player, update);
        requestSnapshot(player, "Hunt for Itachi progress");
    }

    private static void updateHuntBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor,
            ClanMissionWorldData.HuntForItachiAttempt attempt) {
        if (owner == null || actor == null || attempt == null || attempt.getRole() != 4) {
            return;
        }
        // Bars are held per owner in a static map, so they last only while the server runs and
        // must be removed through hideHuntBossBar.
        ServerBossInfo bar = HUNT_ITACHI_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Itachi Uchiha - Trial by Fire"),
                    BossInfo.Color.RED, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            HUNT_ITACHI_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        if (attempt.isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Crow Illusion"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (attempt.getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Shackling Illusion"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        } else {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Trial by Fire"));
            bar.func_186745_a(BossInfo.Color.RED);
        }
        // The fill is health over max health, with max held to at least 1 to avoid dividing by
        // zero: 30 of 120 gives 0.25, always clamped to 0..1.
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()),
                0.0F, 1.0F));
        bar.func_186758_d(true);
    }

    private static void hideHuntBossBar(UUID ownerId) {
        hideBossBar(HUNT_ITACHI_BOSS_BARS.remove(ownerId));
    }

    private static void updateFatedBrothersBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor,
            ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (owner == null || actor == null || sequence == null) {
            return;
        }
        ServerBossInfo bar = FATED_BROTHERS_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Itachi Uchiha - Final Resolve"),
                    BossInfo.Color.RED, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            FATED_BROTHERS_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        // At fated checkpoint 2 the bar always reads Final Resolve, whatever phase the combat
        // object reports.
        if (sequence.getCheckpoint() == 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Final Resolve"));
            bar.func_186745_a(BossInfo.Color.RED);
        } else if (sequence.getCombat().isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Crow Illusion"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (sequence.getCombat().getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Shackling Illusion"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        } else {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Trial by Fire"));
            bar.func_186745_a(BossInfo.Color.RED);
        }
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()),
                0.0F, 1.0F));
        bar.func_186758_d(true);
    }

    private static void hideFatedBrothersBossBar(UUID ownerId) {
        hideBossBar(FATED_BROTHERS_BOSS_BARS.remove(ownerId));
    }

    private static void setFatedStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        if (player == null) {
            return;
        }
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        if (!"active".equals(fated.func_74779_i("state"))) {
            return;
        }
        if (!stage.equals(fated.func_74779_i("stage"))) {
            fated.func_74778_a("stage", stage);
            // The transfer flag follows the stage exactly: it is true only for fated_transfer and
            // is reset to false on any other stage.
            fated.func_74757_a("fated_rooftop_transfer", "fated_transfer".equals(stage));
            putMission(root, "iceeramen:sasuke_fated_brothers", fated);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, createSnapshot(player));
            requestSnapshot(player, "Fated Brothers stage");
        }
    }

    private static void interruptFatedBrothersAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
        if (attempt == null) {
            hideFatedBrothersBossBar(player.func_110124_au());
            return;
        }
        // A successful roll is credited even when interrupted. An unsuccessful active attempt is
        // reset, and an inactive one is left alone.
        if (attempt.didRollSucceed()) {
            awardFatedBrothersProof(player);
        } else if (attempt.isActive()) {
            resetFatedBrothersAttempt(world, data, attempt,
                    fatedBrothersRetryTickForInterruption(attempt, world.func_82737_E()), player, false);
        }
    }

    // Only a failed roll leaves a retry cooldown behind; anything else resets immediately.
    static long fatedBrothersRetryTickForInterruption(
            @Nullable ClanMissionWorldData.FatedBrothersAttempt attempt, long now) {
        // An existing retry tick is kept, so repeated interruptions do not push the cooldown
        // further out. Otherwise it is now plus 2400, so now 1000 gives 3400, and a negative now
        // counts as 0.
        if (attempt != null && attempt.hasRollReceipt() && !attempt.didRollSucceed()) {
            return attempt.getRetryTick() > 0L
                    ? attempt.getRetryTick()
                    : Math.max(0L, now) + FATED_BROTHERS_RETRY_TICKS;
        }
        return 0L;
    }

    private static boolean areFatedBrothersRooftopPositionsSafe(ServerWorld world) {
        return world != null
                && world.isAreaLoaded(FATED_BROTHERS_PLAYER_POS, 1)
                && world.isAreaLoaded(FATED_BROTHERS_ITACHI_POS, 1)
                && isExactRooftopSpaceClear(world, FATED_BROTHERS_PLAYER_POS)
                && isExactRooftopSpaceClear(world, FATED_BROTHERS_ITACHI_POS);
    }

    private static boolean isExactRooftopSpaceClear(ServerWorld world, BlockPos pos) {
        // Radius 0 loading is checked first so the block reads never reach an unloaded area. Both
        // the position and the block above it must be clear.
        return world != null && pos != null && world.isAreaLoaded(pos, 0)
                && world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b()
                && world.func_180495_p(pos.func_177984_a()).func_196952_d(world, pos.func_177984_a()).func_197766_b();
    }

    private static void resetFatedBrothersAttempt(ServerPlayerEntity player, boolean sendSnapshot) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
        if (attempt == null) {
            hideFatedBrothersBossBar(player.func_110124_au());
            return;
        }
        // A manual reset leaves no cooldown (retry tick 0) and forces the ground sequence to
        // replay before the stage goes back to fated_ground.
        resetFatedBrothersAttempt(world, data, attempt, 0L, player, false);
        attempt.forceGroundReplay();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_ground", sendSnapshot);
    }

	/**
	 * Removes this run's entities, boss bar, statuses and dialogue, then sets the stage from the
	 * retry tick. A positive retryTick means "retry"; zero goes back to the rooftop or ground
	 * replay stage.
	 */
	private static void resetFatedBrothersAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.FatedBrothersAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
		// The ids are read before anything is torn down, so the shackling and fire cleanup below
		// target this attempt's actor and combat run.
		UUID actorId = attempt.getCombat().getActorId();
		UUID combatAttemptId = attempt.getCombat().getAttemptId();
		removeFatedBrothersAttemptEntities(world, attempt);
		hideFatedBrothersBossBar(attempt.getOwnerId());
		if (owner != null) {
			clearHuntShacklingStatus(owner, combatAttemptId);
			JutsuNaturalDamageTracker.clearFireFromOwner(owner, actorId);
		}
		attempt.clearRuntime(retryTick);
		data.markFatedBrothersDirty();
		if (owner != null) {
			clearDialogueSessions(owner);
			setFatedStage(owner, retryTick > 0L ? "retry" : (attempt.isRooftopReplay() ? "fated_rooftop" : "fated_ground"), sendReset);
		}
	}

	private static void restoreFatedBrothersReplayStage(ServerPlayerEntity player, boolean sendSnapshot) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData.get(world).getFatedBrothersAttempt(player.func_110124_au());
		if (attempt == null) {
			return;
		}
		// The player stays in "retry" only while the retry tick is strictly after the current game
		// time. On the exact tick the replay stage is restored.
		String stage = attempt.getRetryTick() > world.func_82737_E() ? "retry" : (attempt.isRooftopReplay() ? "fated_rooftop" : "fated_ground");
		setFatedStage(player, stage, sendSnapshot);
	}

	private static void removeFatedBrothersAttemptEntities(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence) {
		if (world == null || sequence == null) {
			return;
		}
		ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
		removeLoadedEntity(world.func_73046_m(), combat.getActorId());
		// The loop iterates over a copy because removeActiveProjectileId changes the same
		// collection during the loop.
		for (UUID projectileId : new ArrayList<>(combat.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			combat.removeActiveProjectileId(projectileId);
		}
		// Both fight areas are swept because the actor can belong to either checkpoint's arena.
		// Growing the box adds the extents on every side, so 144 gives a box about 289 blocks
		// across.
		removeFatedBrothersActorsAt(world, sequence, HUNT_ITACHI_POS, 144.0D, 96.0D);
		removeFatedBrothersActorsAt(world, sequence, FATED_BROTHERS_ITACHI_POS, 64.0D, 64.0D);
	}

	private static void removeFatedBrothersAttemptJutsuEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt combat) {
		if (world == null || combat == null) {
			return;
		}
		for (UUID projectileId : new ArrayList<>(combat.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			combat.removeActiveProjectileId(projectileId);
		}
	}

	private static void removeFatedBrothersActorsAt(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence, BlockPos center, double horizontal, double vertical) {
		// The search only runs when the area is loaded. Actors in unloaded chunks are left for a
		// later cleanup pass.
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(horizontal, vertical, horizontal);
		// Removal needs a matching owner and mission tag. A null sequence id removes nothing.
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> isFatedBrothersActor(npc)
				&& sequence.getOwnerId().equals(npc.getOwnerUUID())
				&& sequence.getSequenceId() != null
				&& npc.belongsToMission(sequence.getSequenceId()))) {
			actor.func_70106_y();
		}
	}

	private static void cleanupStaleFatedBrothersActors(ServerWorld world, ClanMissionWorldData data) {
		cleanupStaleFatedBrothersActorsAt(world, data, HUNT_ITACHI_POS, 144.0D, 96.0D);
		cleanupStaleFatedBrothersActorsAt(world, data, FATED_BROTHERS_ITACHI_POS, 64.0D, 64.0D);
	}

	private static void cleanupStaleFatedBrothersActorsAt(ServerWorld world, ClanMissionWorldData data, BlockPos center, double horizontal, double vertical) {
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(horizontal, vertical, horizontal);
		// This sweeps actors from any player, not only one attempt. Any actor without a live match
		// is discarded.
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, ClanMissionSystem::isFatedBrothersActor)) {
			ClanMissionWorldData.FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(actor.getOwnerUUID());
			ClanMissionWorldData.HuntForItachiAttempt combat = sequence == null ? null : sequence.getCombat();
			// An actor counts as current only if it is the exact recorded actor UUID, tagged with
			// the current combat attempt, and both sequence and combat are active. Leftovers from
			// earlier runs fail this and are removed.
			boolean current = sequence != null
					&& sequence.isActive()
					&& combat != null
					&& combat.isActive()
					&& combat.getAttemptId() != null
					&& actor.belongsToMission(combat.getAttemptId())
					&& actor.func_110124_au().equals(combat.getActorId());
			if (!current) {
				actor.func_70106_y();
			}
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedFatedBrothersActor(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence) {
		if (world == null || sequence == null || !sequence.isActive()) {
			return null;
		}
		ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
		if (combat.getActorId() == null || combat.getAttemptId() == null) {
			return null;
		}
		Entity entity = world.func_217461_a(combat.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		// Checkpoint 2 is the rooftop duel with its own template. Every other checkpoint expects
		// the serious hunt template.
		String expectedTemplate = sequence.getCheckpoint() == 2 ? "sasuke_fated_brothers_itachi" : "sasuke_hunt_itachi_serious";
		return actor.func_70089_S()
				&& isFatedBrothersActor(actor)
				&& expectedTemplate.equals(actor.getTemplateId())
				&& sequence.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(combat.getAttemptId())
				? actor
				: null;
	}

	private static void leashFatedBrothersActor(ShinobiNpcEntity.CustomEntity actor, BlockPos home) {
		// 4096 is 64 squared, so the actor is only pulled back once it is more than 64 blocks from
		// home. Rooted actors are left in place.
		if (actor == null || home == null || squaredDistance(actor, home) <= 4096.0D || CombatControlStatusSystem.isMovementRooted(actor)) {
			return;
		}
		// The path and velocity are cleared first so the actor does not keep walking or drifting
		// after the teleport to the block centre.
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	private static void interruptHuntForItachiAttempt(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null) {
			hideHuntBossBar(player.func_110124_au());
			return;
		}
		// An interruption uses retry tick 0 and sends no reset, so the player returns to their
		// checkpoint stage with no cooldown.
		resetHuntForItachiAttempt(world, data, attempt, 0L, player, false);
	}

	private static void resetHuntForItachiAttempt(ServerPlayerEntity player, boolean retry) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null) {
			hideHuntBossBar(player.func_110124_au());
			return;
		}
		// A retry request for an attempt that is not active is ignored, so a second death cannot
		// restart the cooldown.
		if (retry && !attempt.isActive()) {
			return;
		}
		boolean dialogue = isHuntDialogueRole(attempt.getRole());
		// 2400 ticks is two minutes at 20 ticks per second. Dialogue roles (1 and 3) never get a
		// cooldown, because their retryTick is 0.
		long retryTick = retry && !dialogue ? world.func_82737_E() + HUNT_FOR_ITACHI_RETRY_TICKS : 0L;
		resetHuntForItachiAttempt(world, data, attempt, retryTick, player, retry);
	}

	private static void resetHuntForItachiAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.HuntForItachiAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
		removeHuntAttemptEntities(world, attempt);
		hideHuntBossBar(attempt.getOwnerId());
		if (owner != null) {
			clearHuntShacklingStatus(owner, attempt.getAttemptId());
			JutsuNaturalDamageTracker.clearFireFromOwner(owner, attempt.getActorId());
		}
		attempt.clearRuntime(retryTick);
		data.markHuntForItachiDirty();
		if (owner != null) {
			clearDialogueSessions(owner);
			if (retryTick > 0L) {
				setHuntStage(owner, "retry", sendReset);
			} else {
				restoreHuntCheckpointStage(owner, sendReset);
			}
		}
	}

	private static void removeHuntAttemptEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null) {
			return;
		}
		removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
		removeHuntAttemptJutsuEntities(world, attempt);
		if (world.isAreaLoaded(HUNT_ITACHI_POS, 1)) {
			// The Itachi area is searched 128 blocks out horizontally and 96 vertically. The
			// Deidara area below is searched 64 blocks out on all axes.
			AxisAlignedBB bounds = new AxisAlignedBB(HUNT_ITACHI_POS).func_72314_b(128.0D, 96.0D, 128.0D);
			for (ShinobiNpcEntity.CustomEntity npc : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, actor -> isHuntForItachiActor(actor)
					&& attempt.getOwnerId().equals(actor.getOwnerUUID())
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId()))) {
				npc.func_70106_y();
			}
		}
		if (world.isAreaLoaded(HUNT_DEIDARA_POS, 1)) {
			AxisAlignedBB bounds = new AxisAlignedBB(HUNT_DEIDARA_POS).func_72314_b(64.0D, 64.0D, 64.0D);
			for (ShinobiNpcEntity.CustomEntity npc : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, actor -> isHuntForItachiActor(actor)
					&& attempt.getOwnerId().equals(actor.getOwnerUUID())
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId()))) {
				npc.func_70106_y();
			}
		}
	}

	private static void removeHuntAttemptJutsuEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null) {
			return;
		}
		for (UUID projectileId : new ArrayList<>(attempt.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			attempt.removeActiveProjectileId(projectileId);
		}
	}

	private static void cleanupStaleHuntActors(ServerWorld world, ClanMissionWorldData data) {
		cleanupStaleHuntActorsAt(world, data, HUNT_DEIDARA_POS, 72.0D);
		// The stale sweep radii are wider than the reset radii (72 and 144 against 64 and 128).
		// Every box uses 96 vertically.
		cleanupStaleHuntActorsAt(world, data, HUNT_ITACHI_POS, 144.0D);
	}

	private static void cleanupStaleHuntActorsAt(ServerWorld world, ClanMissionWorldData data, BlockPos center, double radius) {
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(radius, 96.0D, radius);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, ClanMissionSystem::isHuntForItachiActor)) {
			UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(ownerId);
			// As in the rooftop sweep, only the recorded actor carrying the current attempt tag
			// survives. An owner with no attempt, or an inactive attempt, loses all their hunt
			// actors.
			boolean current = attempt != null
					&& attempt.isActive()
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& actor.func_110124_au().equals(attempt.getActorId());
			if (!current) {
				actor.func_70106_y();
			}
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedHuntActor(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null || attempt.getActorId() == null || attempt.getAttemptId() == null) {
			return null;
		}
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		return actor.func_70089_S()
				&& isHuntForItachiActor(actor)
				&& huntTemplateForRole(attempt.getRole()).equals(actor.getTemplateId())
				&& attempt.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(attempt.getAttemptId())
				? actor
				: null;
	}

	private static void leashHuntActor(ShinobiNpcEntity.CustomEntity actor, BlockPos home) {
		if (actor == null || home == null || squaredDistance(actor, home) <= 4096.0D || CombatControlStatusSystem.isMovementRooted(actor)) {
			return;
		}
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	/**
	 * Role 1 is anchored at the Deidara position and every other role at the Itachi position. A
	 * resolved home replaces only the Y coordinate, never X or Z.
	 */
	private static BlockPos huntAnchorForRole(int role, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		BlockPos authored = role == 1 ? HUNT_DEIDARA_POS : HUNT_ITACHI_POS;
		return attempt != null && attempt.hasResolvedHomeForRole(role)
				? new BlockPos(authored.func_177958_n(), attempt.getResolvedHomeY(), authored.func_177952_p())
				: authored;
	}

	/**
	 * Roles 1 to 4 each have a template. Any other role gets an empty template id.
	 */
	private static String huntTemplateForRole(int role) {
		if (role == 1) {
			return "sasuke_hunt_deidara_contact";
		}
		if (role == 2) {
			return "sasuke_hunt_itachi_shadow";
		}
		if (role == 3) {
			return "sasuke_hunt_itachi_contact";
		}
		if (role == 4) {
			return "sasuke_hunt_itachi_serious";
		}
		return "";
	}

	/**
	 * Any role other than 1, 2 or 3 is named itachi_serious, including invalid ones.
	 */
	private static String huntRoleName(int role) {
		if (role == 1) {
			return "deidara_contact";
		}
		if (role == 2) {
			return "itachi_shadow";
		}
		if (role == 3) {
			return "itachi_contact";
		}
		return "itachi_serious";
	}

	private static boolean isHuntDialogueRole(int role) {
		return role == 1
				|| role == 3;
	}

	private static boolean isWithinHorizontalStartRange(Entity entity, BlockPos pos, int radius) {
		if (entity == null || pos == null) {
			return false;
		}
		// The distance is horizontal and taken from the block centre. The vertical tolerance is a
		// fixed 96 blocks from the anchor's Y, whatever the radius.
		double dx = entity.func_226277_ct_() - (pos.func_177958_n() + 0.5D);
		double dz = entity.func_226281_cx_() - (pos.func_177952_p() + 0.5D);
		return dx * dx + dz * dz <= (double) radius * radius
				&& Math.abs(entity.func_226278_cu_() - pos.func_177956_o()) <= 96.0D;
	}

	/**
	 * `|=` does not short-circuit, so every actor is ticked even after one reports it handled the
	 * assault.
	 */
	private static boolean tickClanMissionMirrorAssault(ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity... actors) {
		if (owner == null || actors == null) {
			return false;
		}
		boolean handled = false;
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			handled |= ShinobiNpcCombatBrain.tickDemonicIceMirrorsAssaultForTarget(actor, owner);
		}
		return handled;
	}

	private static boolean tickClanMissionMirrorAssault(ServerPlayerEntity owner, @Nullable List<ShinobiNpcEntity.CustomEntity> actors) {
		if (owner == null || actors == null) {
			return false;
		}
		boolean handled = false;
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			handled |= ShinobiNpcCombatBrain.tickDemonicIceMirrorsAssaultForTarget(actor, owner);
		}
		return handled;
	}

	private static boolean isWithinStartRange(Entity entity, BlockPos pos, int radius) {
		return entity != null && pos != null && squaredDistance(entity, pos) <= (double) radius * radius;
	}

	private static boolean isWithinItachiAnbuArrivalRange(Entity entity) {
		return entity != null && isWithinItachiAnbuArrivalRange(
				entity.func_226277_ct_(),
				entity.func_226278_cu_(),
				entity.func_226281_cx_());
	}

	static boolean isWithinItachiAnbuArrivalRange(double x, double y, double z) {
		// NaN or infinite coordinates never count as arrived.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return false;
		}
		double dx = x - (ITACHI_ANBU_POS.func_177958_n() + 0.5D);
		double dz = z - (ITACHI_ANBU_POS.func_177952_p() + 0.5D);
		// The range is 12 blocks horizontally from the block centre, and the floored Y must be
		// within 8 of the anchor Y. For example, y = 54.9 floors to 54, which is 7 from 47, so it
		// is accepted.
		return dx * dx + dz * dz <= 12.0D * 12.0D
				&& Math.abs(MathHelper.func_76128_c(y) - ITACHI_ANBU_POS.func_177956_o()) <= ITACHI_ANBU_ARRIVAL_VERTICAL_TOLERANCE;
	}

	static boolean isItachiAnbuArrivalPending(
			@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt,
			long now) {
		// A deadline of 0 means nothing is pending. A deadline equal to the current tick still
		// counts as pending. A negative time is clamped to 0.
		return attempt != null
				&& attempt.getArrivalPendingUntilTick() > 0L
				&& attempt.getArrivalPendingUntilTick() >= Math.max(0L, now);
	}

	static boolean shouldStartItachiAnbuAttempt(
			@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt,
			long now) {
		// A new attempt starts only when none is running, the previous roll is unresolved or
		// failed, and the retry tick has been reached.
		return attempt != null
				&& !attempt.isActive()
				&& (!attempt.isRollResolved() || !attempt.didRollSucceed())
				&& attempt.getRetryTick() <= Math.max(0L, now);
	}

	private static boolean hasNoBlockCollision(ServerWorld world, Entity entity) {
		// Shinobi NPCs must pass the spawn-safety collision check before the generic empty-shape
		// test.
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& !ShinobiNpcSpawnSafety.normalizeBlockCollision(world, (ShinobiNpcEntity.CustomEntity) entity, false)) {
			return false;
		}
		return world != null
				&& entity != null
				&& world.func_226666_b_(entity, entity.func_174813_aQ()).allMatch(shape -> shape.func_197766_b());
	}

	private static void faceActorToward(ShinobiNpcEntity.CustomEntity actor, LivingEntity target) {
		if (actor == null || target == null) {
			return;
		}
		double dx = target.func_226277_ct_() - actor.func_226277_ct_();
		double dz = target.func_226281_cx_() - actor.func_226281_cx_();
		// atan2 gives the angle from +X; subtracting 90 turns it into the yaw convention used by
		// the three fields below. For example, a target straight along +Z gives 90 - 90 = 0.
		float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 180.0D / Math.PI) - 90.0F;
		// Body, head and facing yaw are all set to the same value so the model turns at once.
		actor.field_70177_z = yaw;
		actor.field_70761_aq = yaw;
		actor.field_70759_as = yaw;
	}

	/**
	 * This tags every existing entity attributed to the owner with a persistent flag. Players and
	 * this class's own hunt or rooftop actors are skipped.
	 */
	private static void markPreexistingHuntSources(ServerWorld world, ServerPlayerEntity owner) {
		world.getEntities().forEach(entity -> {
			ShinobiNpcEntity.CustomEntity clanActor = clanNpc(entity);
			if (entity == null || entity == owner || entity instanceof ServerPlayerEntity || isHuntForItachiActor(clanActor) || isFatedBrothersActor(clanActor)) {
				return;
			}
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
				entity.getPersistentData().func_74757_a("iceeramen_hunt_preexisting_source", true);
			}
		});
	}

	@Nullable private static BlockPos findPrisonerSpawn(ServerWorld world) {
		// Spawns are picked in a ring 6 to 30 blocks from the yard centre.
		for (int attempt = 0; attempt < 48; attempt++) {
			double angle = world.field_73012_v.nextDouble() * Math.PI * 2.0D;
			// Squaring the radius range keeps spawns evenly spread over the ring's area instead of
			// bunching near the centre. 36 + 0 × 864 gives radius 6, and 36 + 1 × 864 = 900 gives
			// radius 30.
			double radius = Math.sqrt(36.0D + world.field_73012_v.nextDouble() * 864.0D);
			int x = PRISONER_YARD_POS.func_177958_n() + MathHelper.func_76128_c(Math.cos(angle) * radius);
			int z = PRISONER_YARD_POS.func_177952_p() + MathHelper.func_76128_c(Math.sin(angle) * radius);
			int dx = x - PRISONER_YARD_POS.func_177958_n();
			int dz = z - PRISONER_YARD_POS.func_177952_p();
			int horizontalDistanceSq = dx * dx + dz * dz;
			// Flooring the offsets can push a point just outside the 6 to 30 ring, so the squared
			// distance is checked again on whole blocks.
			if (horizontalDistanceSq < 36 || horizontalDistanceSq > 900)
				continue;
			BlockPos spawn = findPrisonerSpawnInAuthoredColumn(world, x, z);
			if (spawn != null)
				return spawn;
		}
		return null;
	}

	@Nullable private static BlockPos findPrisonerSpawnInAuthoredColumn(ServerWorld world, int x, int z) {
		// Probe the authored floor band first, then scan downward by explicit coordinates.
		for (int y = PRISONER_PRIMARY_MIN_Y; y <= PRISONER_PRIMARY_MAX_Y; y++) {
			BlockPos pos = new BlockPos(x, y, z);
			if (isSafeStandingPosition(world, pos))
				return pos;
		}
		for (int y = 45; y >= 0; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			if (isSafeStandingPosition(world, pos))
				return pos;
		}
		return null;
	}

	private static boolean isWithinPrisonerSpawnVerticalEnvelope(ShinobiNpcEntity.CustomEntity prisoner) {
		// Spawn probes reach at most y 50, so 54 allows a few blocks above the highest probe.
		return prisoner.func_226278_cu_() >= 0.0D && prisoner.func_226278_cu_() <= 54.0D;
	}

	private static boolean isSafeStandingPosition(ServerWorld world, BlockPos pos) {
		// A radius of 0 checks only the target position's chunk. Unloaded positions always fail.
		if (world == null || pos == null || !world.isAreaLoaded(pos, 0))
			return false;
		return ShinobiNpcSpawnSafety.canStandAt(world, pos);
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity createNpc(ServerWorld world, String templateId, int level, @Nullable ServerPlayerEntity owner, String encounter,
			BlockPos pos, boolean requireExact) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
		if (npc == null)
			return null;
		npc.configure(template, level, owner, encounter);
		// Returns null when any step fails, so callers never receive an NPC that is unplaced or
		// not in the world.
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true) || !world.func_226669_j_(npc))
			return null;
		return world.func_217376_c(npc) ? npc : null;
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity reconcileUniqueActor(ServerWorld world, @Nullable UUID savedId, BlockPos anchor, double radius, String templateId,
			String encounter) {
		ShinobiNpcEntity.CustomEntity selected = null;
		if (savedId != null) {
			Entity entity = world.func_217461_a(savedId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity && matchesActor((ShinobiNpcEntity.CustomEntity) entity, templateId, encounter))
				selected = (ShinobiNpcEntity.CustomEntity) entity;
		}
		// Existing actors are discovered only in their loaded, immediate neighborhood.
		if (!world.isAreaLoaded(anchor, 1))
			return selected;
		// The first living match is kept. Every other copy is removed, and a duplicate training
		// Kakashi has its boss bar hidden first.
		for (ShinobiNpcEntity.CustomEntity match : actorsNear(world, anchor, radius, templateId, encounter)) {
			if (selected == null)
				selected = match;
			else if (selected != match) {
				if (isTrainingKakashi(match))
					hideKakashiBossBar(match.func_110124_au());
				match.func_70106_y();
			}
		}
		return selected;
	}

	private static List<ShinobiNpcEntity.CustomEntity> actorsNear(ServerWorld world, BlockPos center, double radius, String templateId, String encounter) {
		// The search box is a cube around the block, not a sphere, so corners reach farther than
		// the radius.
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(radius, radius, radius);
		return world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> matchesActor(npc, templateId, encounter));
	}

	private static boolean matchesActor(ShinobiNpcEntity.CustomEntity npc, String templateId, String encounter) {
		// Dead actors never match, so they are neither reused nor counted as duplicates.
		return npc != null && npc.func_70089_S() && templateId.equals(npc.getTemplateId()) && encounter.equals(npc.getEncounterType());
	}

	@Nullable private static ServerPlayerEntity nearestParticipant(ServerWorld world, BlockPos pos, String missionId, double radius) {
		ServerPlayerEntity best = null;
		// Starting at radius squared leaves out anyone beyond the radius. Because the test is <=,
		// a later player at equal distance replaces an earlier one.
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			double distance = squaredDistance(player, pos);
			if (player.func_70089_S() && !player.func_175149_v() && distance <= bestDistance && isActiveTracked(player, missionId)) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Nullable private static LivingEntity nearestKakashiTarget(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi, double radius) {
		LivingEntity best = null;
		double bestDistance = radius * radius;
		AxisAlignedBB bounds = kakashi.func_174813_aQ().func_72314_b(radius, radius, radius);
		for (LivingEntity candidate : world.func_175647_a(LivingEntity.class, bounds,
				target -> target != kakashi && target.func_70089_S() && !target.func_175149_v())) {
			// Non-player candidates count only through the player responsible for them, and only
			// if that player is a living participant.
			ServerPlayerEntity owner = candidate instanceof ServerPlayerEntity ? (ServerPlayerEntity) candidate
					: ShinobiPartyRelations.resolveResponsiblePlayer(candidate, world);
			if (!isLivingKakashiParticipant(owner, world, kakashi))
				continue;
			double distance = candidate.func_70068_e(kakashi);
			// Strict < keeps the first candidate on ties, unlike the player searches.
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Nullable private static ServerPlayerEntity nearestPlayerAtStage(ServerWorld world, BlockPos pos, String missionId, String stage, double radius) {
		ServerPlayerEntity best = null;
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			double distance = squaredDistance(player, pos);
			if (player.func_70089_S() && !player.func_175149_v() && distance <= bestDistance && isActiveAtStage(player, missionId, stage)) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static List<ServerPlayerEntity> activePrisonerTrackersNear(ServerWorld world) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A())
			if (player.func_70089_S() && !player.func_175149_v() && isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery")
					&& isWithinPrisonerYardRange(player))
				result.add(player);
		return result;
	}

	@Nullable private static ServerPlayerEntity nearestEligibleTracker(List<ServerPlayerEntity> trackers, Entity actor) {
		ServerPlayerEntity best = null;
		// No range limit applies here, and an empty list gives null.
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : trackers) {
			double distance = player.func_70068_e(actor);
			if (distance < bestDistance) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static double squaredDistance(Entity entity, BlockPos pos) {
		// Adding 0.5 measures to the centre of the block.
		return entity.func_70092_e(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D);
	}

	private static boolean isWithinPrisonerYardRange(Entity entity) {
		return entity != null && isWithinPrisonerYardRange(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_());
	}

	static boolean isWithinPrisonerYardRange(double x, double y, double z) {
		double dx = x - (PRISONER_YARD_POS.func_177958_n() + 0.5D);
		double dz = z - (PRISONER_YARD_POS.func_177952_p() + 0.5D);
		// Forms a cylinder around the yard centre: 96 blocks horizontally and 64 blocks up or
		// down.
		return dx * dx + dz * dz <= 96.0D * 96.0D && Math.abs(y - (PRISONER_YARD_POS.func_177956_o() + 0.5D)) <= 64.0D;
	}

	/**
	 * Returns false only for non-clan actors or non-server worlds. In the chain below, the first
	 * matching actor type wins.
	 */
	public static boolean onClanActorDeath(ShinobiNpcEntity.CustomEntity npc, @Nullable ServerPlayerEntity responsiblePlayer) {
		if (!isClanMissionActor(npc) || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		// Death events are counted once per actor UUID. A repeat still returns true so the caller
		// treats the actor as handled.
		if (!data.markActorDeathProcessed(npc.func_110124_au()))
			return true;
		if (isPrisoner(npc))
			data.removePrisonerActor(npc.func_110124_au());
		if (isTrainingKakashi(npc)) {
			completeKakashiAttempt(world, npc);
		} else if (isPrisoner(npc)) {
			creditPrisonerKill(responsiblePlayer, npc);
		} else if (isSeveringBondsClone(npc)) {
			removeSeveringClone(data, npc);
		} else if (isSeveringBondsCore(npc)) {
			completeSeveringCoreDeath(world, data, npc, responsiblePlayer);
		} else if (isSurpassingSerpentOrochimaru(npc)) {
			completeSurpassingSerpentDeath(world, data, npc, responsiblePlayer);
		} else if (isHuntCombatItachi(npc)) {
			completeHuntItachiDeath(world, data, npc, responsiblePlayer);
		} else if (isFatedBrothersActor(npc)) {
			completeFatedBrothersDeath(world, data, npc, responsiblePlayer);
		} else if (isItachiAnbuActor(npc)) {
			completeItachiAnbuDeath(world, data, npc, responsiblePlayer);
		} else if (isItachiShisui(npc)) {
			completeItachiShisuiDeath(world, data, npc);
		} else if (isItachiNightActor(npc)) {
			completeItachiNightActorDeath(world, data, npc, responsiblePlayer);
		}
		return true;
	}

	private static void completeItachiNightActorDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity responsiblePlayer) {
		// Only kills by the actor's owning player count.
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au()))
			return;
		ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null || !actor.belongsToMission(attempt.getAttemptId()))
			return;
		int slot = attempt.findActorSlot(actor.func_110124_au());
		if (slot < 0)
			return;
		int rosterIndex = attempt.getRosterIndex(slot);
		// The slot's roster index must match the index stored on the entity, so a slot that has
		// been reassigned can't credit a different Uchiha.
		if (rosterIndex < 0 || rosterIndex >= 50 || actor.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index") != rosterIndex)
			return;
		CompoundNBT root = playerRoot(responsiblePlayer);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		if (!"active".equals(night.func_74779_i("state")) || !"uchiha_district".equals(night.func_74779_i("stage")))
			return;
		long bit = 1L << rosterIndex;
		// Only the low 50 bits are kept, one per roster index from 0 to 49, so any stray higher
		// bit can't inflate the count. The mission completes when all 50 bits are set.
		long defeated = night.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
		// A roster index that is already defeated is never credited twice.
		if ((defeated & bit) != 0L)
			return;
		defeated |= bit;
		night.func_74772_a("defeated_mask", defeated);
		boolean complete = Long.bitCount(defeated) >= ITACHI_NIGHT_TARGET;
		if (complete)
			night.func_74757_a("reward_receipt", true);
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		bumpRevision(root);
		savePlayerRoot(responsiblePlayer, root);
		attempt.clearActorSlot(slot);
		// The freed slot is refilled 40 ticks later (two seconds at 20 ticks per second).
		attempt.setNextRefillTick(world.func_82737_E() + 40L);
		data.markItachiNightDirty();
		ClanMissionNetwork.sendProgress(responsiblePlayer, createSnapshot(responsiblePlayer));
		requestSnapshot(responsiblePlayer, "Night of Tragedy Uchiha defeated");
		if (complete)
			completeItachiNightMission(responsiblePlayer, true);
	}

	private static void completeItachiAnbuDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity responsiblePlayer) {
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au()))
			return;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null || !actor.belongsToMission(attempt.getAttemptId()))
			return;
		int mask = itachiAnbuRoleMask(actor);
		// A mask of 0 means the actor is not an ANBU role. Roles already marked dead are ignored,
		// so each role counts once.
		if (mask == 0 || !matchesItachiAnbuRoleActor(attempt, actor, mask) || (attempt.getDeadMask() & mask) != 0)
			return;
		attempt.setDeadMask(attempt.getDeadMask() | mask);
		data.markItachiAnbuDirty();
		sendItachiAnbuSnapshot(responsiblePlayer, "Itachi ANBU operative defeated");
		// The roll is resolved even when the player doesn't qualify, so an unqualified kill uses
		// up the attempt's only roll as a failure.
		if (attempt.getProgress() >= ITACHI_ANBU_TARGET && !attempt.isRollResolved()) {
			// The drop is rolled once, only for a living player at the ambush stage near the site.
			boolean qualified = responsiblePlayer.func_70089_S() && responsiblePlayer.field_70170_p == world
					&& isActiveTracked(responsiblePlayer, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(responsiblePlayer, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
					&& squaredDistance(responsiblePlayer, ITACHI_ANBU_POS) <= 96.0D * 96.0D;
			boolean success = qualified && passesItachiAnbuDrop(responsiblePlayer.func_70681_au());
			attempt.resolveRoll(success);
			data.markItachiAnbuDirty();
			if (success) {
				awardItachiAnbuProof(responsiblePlayer);
				resetItachiAnbuAttempt(world, data, attempt, 0L, responsiblePlayer, false);
			} else {
				// A failed roll restarts after 2400 ticks (two minutes at 20 ticks per second). A
				// success restarts with no delay.
				resetItachiAnbuAttempt(world, data, attempt, world.func_82737_E() + ITACHI_ANBU_RETRY_TICKS, responsiblePlayer, true);
			}
		}
	}

	private static void completeItachiShisuiDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor) {
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null)
			return;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
		ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getItachiShisuiAttempt(ownerId);
		// Only the role 2, phase 1 actor whose UUID is recorded on the attempt can finish this
		// step.
		if (owner == null || attempt == null || !attempt.isActive() || attempt.getRole() != 2 || attempt.getPhase() != 1
				|| !actor.func_110124_au().equals(attempt.getActorId()) || attempt.getAttemptId() == null
				|| !actor.belongsToMission(attempt.getAttemptId()))
			return;
		// Credit requires the owner near the cliff, a fall of at least eight blocks and the flagged fatal damage.
		boolean witnessed = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
				&& isActiveTracked(owner, "iceeramen:itachi_mangekyo_awakening")
				&& isActiveAtStage(owner, "iceeramen:itachi_mangekyo_awakening", "shisui_fall")
				&& squaredDistance(owner, ITACHI_SHISUI_CLIFF_POS) <= 32.0D * 32.0D
				&& attempt.getStartY() - actor.func_226278_cu_() >= 8.0D
				&& actor.getPersistentData().func_74767_n("iceeramen_shisui_fatal_damage");
		// Any failed condition resets the whole attempt instead of leaving it half done.
		if (!witnessed) {
			resetItachiShisuiAttempt(world, data, attempt);
			return;
		}
		attempt.clearRuntime();
		data.markItachiShisuiDirty();
		completeItachiMangekyoMission(owner, true);
	}

	private static int itachiAnbuRoleMask(ShinobiNpcEntity.CustomEntity actor) {
		if (actor == null)
			return 0;
		if ("itachi_anbu_blade_leader".equals(actor.getTemplateId()))
			return ITACHI_ANBU_BLADE_MASK;
		if ("itachi_anbu_flanker".equals(actor.getTemplateId()))
			return ITACHI_ANBU_FLANKER_MASK;
		if ("itachi_anbu_ranged_support".equals(actor.getTemplateId()))
			return ITACHI_ANBU_SUPPORT_MASK;
		return 0;
	}

	private static boolean matchesItachiAnbuRoleActor(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, ShinobiNpcEntity.CustomEntity actor, int roleMask) {
		if (attempt == null || actor == null)
			return false;
		// Masks 1, 2 and 4 map to blade, flanker and support. Any other mask gives null and never
		// matches.
		UUID expected = roleMask == ITACHI_ANBU_BLADE_MASK ? attempt.getBladeId() : roleMask == ITACHI_ANBU_FLANKER_MASK ? attempt.getFlankerId() : roleMask == ITACHI_ANBU_SUPPORT_MASK ? attempt.getSupportId() : null;
		return expected != null && expected.equals(actor.func_110124_au());
	}

	private static boolean matchesItachiAnbuAttemptActor(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null && actor != null && actor.getOwnerUUID() != null
				&& actor.getOwnerUUID().equals(attempt.getOwnerId()) && actor.belongsToMission(attempt.getAttemptId())
				&& matchesItachiAnbuRoleActor(attempt, actor, itachiAnbuRoleMask(actor));
	}

	static boolean passesItachiAnbuDrop(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Itachi ANBU drop roll requires a random source.");
		// Gives a 10% chance per roll.
		return random.nextDouble() < ITACHI_ANBU_DROP_CHANCE;
	}

	private static void reconcileItachiAnbuRoll(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		// Attempts are stored in the overworld's data whatever dimension the player is in.
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
		// A resolved successful roll is restored without rolling again.
		if (attempt != null && attempt.isRollResolved() && attempt.didRollSucceed())
			awardItachiAnbuProof(player);
	}

	private static void awardItachiAnbuProof(ServerPlayerEntity player) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT mission = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		// Returns early only when the proof, the notification and the unlocked node are all in
		// place.
		if (mission.func_74767_n("proof_awarded") && mission.func_74767_n("drop_notified")
				&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_shackling_stakes"))
			return;
		if (!mission.func_74767_n("proof_awarded")) {
			mission.func_74757_a("proof_awarded", true);
			mission.func_74778_a("stage", "shisui_report");
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", mission);
			root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
			bumpRevision(root);
			savePlayerRoot(player, root);
		}
		// If the node can't be unlocked, the notification is held back so a later call retries.
		// The proof flag is already saved.
		if (!ensureMissionNodeUnlocked(player, "itachi_shackling_stakes"))
			return;
		// The flag is saved before sending, so the notification goes out only once.
		if (!mission.func_74767_n("drop_notified")) {
			mission.func_74757_a("drop_notified", true);
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", mission);
			savePlayerRoot(player, root);
			IceeMenuNetwork.sendDropNotification(player, "Shackling Stakes", "Masked ANBU", "CLAN MISSION", -4631041, 1);
		}
		requestSnapshot(player, "Shackling Stakes proof awarded");
	}

    private static void completeHuntItachiDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(ownerId);
        // The death-processed mark comes last in this guard, so a death is only recorded once
        // every other check has passed. A repeated death event for the same actor then fails here
        // and is ignored.
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())
                || !actor.func_110124_au().equals(attempt.getActorId())
                || !attempt.markActorDeathProcessed(actor.func_110124_au())) return;
        data.markHuntForItachiDirty();
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_hunt_for_itachi")
                && squaredDistance(responsiblePlayer, HUNT_ITACHI_POS) <= 96.0D * 96.0D;
        if (!qualified) {
            // When the player does not qualify, the attempt is reset with a retry 2400 ticks past
            // the current world time.
            resetHuntForItachiAttempt(
                    world, data, attempt, world.func_82737_E() + HUNT_FOR_ITACHI_RETRY_TICKS, responsiblePlayer, true);
            return;
        }
        // Role 2 is the shadow fight. Winning it marks both the Deidara and easy Itachi steps done
        // and moves the stage to "itachi_reveal".
        if (attempt.getRole() == 2) {
            HuntForItachiCoordinator.crowDissolve(responsiblePlayer, actor);
            attempt.advanceCheckpoint(2);
            removeHuntAttemptEntities(world, attempt);
            JutsuNaturalDamageTracker.clearFireFromOwner(
                    responsiblePlayer, actor.func_110124_au());
            // The runtime is cleared with a short 20-tick delay before the next step.
            attempt.clearRuntime(world.func_82737_E() + 20L);
            data.markHuntForItachiDirty();
            CompoundNBT root = playerRoot(responsiblePlayer);
            CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
            hunt.func_74757_a("deidara_complete", true);
            hunt.func_74757_a("easy_itachi_complete", true);
            hunt.func_74778_a("stage", "itachi_reveal");
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
            bumpRevision(root);
            savePlayerRoot(responsiblePlayer, root);
            ClanMissionNetwork.sendProgress(responsiblePlayer, createSnapshot(responsiblePlayer));
            requestSnapshot(responsiblePlayer, "Itachi shadow defeated");
        } else if (attempt.getRole() == 4
                && attempt.getPhase() >= 2 && !attempt.isTransitioning()) {
            // The level is read before the checkpoint advances, so the rooftop handoff uses the
            // level of the fight just won.
            int defeatedLevel = attempt.getFixedLevel();
            attempt.advanceCheckpoint(4);
            data.markHuntForItachiDirty();
            // The rooftop handoff starts only if the hunt completion actually succeeded.
            if (completeHuntForItachi(responsiblePlayer, true)) {
                beginSeamlessFatedRooftopHandoff(responsiblePlayer, defeatedLevel);
            }
        }
    }

    private static void completeFatedBrothersDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(ownerId);
        if (sequence == null || !sequence.isActive() || sequence.getSequenceId() == null) return;
        ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
        if (!combat.isActive() || combat.getAttemptId() == null || !actor.belongsToMission(combat.getAttemptId())
                || !actor.func_110124_au().equals(combat.getActorId())
                || !combat.markActorDeathProcessed(actor.func_110124_au())) return;
        data.markFatedBrothersDirty();
        // Checkpoint 2 means the fight has moved to the rooftop. Any other checkpoint is still
        // measured against the hunt arena.
        BlockPos anchor = sequence.getCheckpoint() == 2
                ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_fated_brothers")
                && squaredDistance(responsiblePlayer, anchor) <= 96.0D * 96.0D;
        // A death that comes while the fight is transitioning or before phase 2 counts as an
        // interruption, not a win, and the attempt is reset.
        if (!qualified || combat.isTransitioning() || combat.getPhase() < 2) {
            resetFatedBrothersAttempt(world, data, sequence,
                    fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), responsiblePlayer, true);
            return;
        }
        if (sequence.getCheckpoint() == 0) {
            UUID combatAttemptId = combat.getAttemptId();
            UUID actorId = combat.getActorId();
            removeFatedBrothersAttemptEntities(world, sequence);
            clearHuntShacklingStatus(responsiblePlayer, combatAttemptId);
            JutsuNaturalDamageTracker.clearFireFromOwner(responsiblePlayer, actorId);
            sequence.prepareRooftopTransfer();
            data.markFatedBrothersDirty();
            setFatedStage(responsiblePlayer, "fated_transfer", true);
            // The rooftop transfer finishes immediately only when the rooftop positions are safe.
            // Otherwise the sequence stays prepared, with the stage set to "fated_transfer".
            if (areFatedBrothersRooftopPositionsSafe(world)) {
                completeFatedRooftopTransfer(world, data, responsiblePlayer, sequence);
            }
        } else if (sequence.getCheckpoint() == 2
                && !sequence.hasRollReceipt()) {
            UUID receiptId = sequence.getSequenceId();
            boolean success = passesFatedBrothersDrop(responsiblePlayer.func_70681_au());
            sequence.resolveRoll(receiptId, success);
            data.markFatedBrothersDirty();
            if (success) {
                awardFatedBrothersProof(responsiblePlayer);
            } else {
                resetFatedBrothersAttempt(
                        world, data, sequence, world.func_82737_E() + FATED_BROTHERS_RETRY_TICKS, responsiblePlayer, true);
            }
        }
    }

    static boolean passesFatedBrothersDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Fated Brothers drop roll requires a random source.");
        // This gives a 1 in 5 (20%) chance of success. A null source throws instead of being
        // treated as a failed roll.
        return random.nextDouble() < 1.0D / 5.0D;
    }

    private static void awardFatedBrothersProof(ServerPlayerEntity player) {
        if (player == null) return;
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        // The proof is written only while the mission is active or complete. Any other state
        // leaves the player data untouched.
        if (!"active".equals(fated.func_74779_i("state")) && !"complete".equals(fated.func_74779_i("state")))
            return;
        if (!fated.func_74767_n("proof_awarded")) {
            fated.func_74757_a("proof_awarded", true);
            putMission(root, "iceeramen:sasuke_fated_brothers", fated);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        // Completion runs even when the proof was already awarded, so a repeated call can still
        // finish a completion that did not happen before.
        completeFatedBrothers(player, true);
    }

    /**
     * Grants the proof when the stored attempt shows a successful roll. This covers a roll that
     * succeeded but whose award did not finish. Attempt data is always read from the overworld.
     */
    private static void reconcileFatedBrothersRoll(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) return;
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) return;
        ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData.get(overworld)
                .getFatedBrothersAttempt(player.func_110124_au());
        if (attempt != null && attempt.didRollSucceed()) awardFatedBrothersProof(player);
    }

    /**
     * The clone is removed from the attempt's id list and the entity is discarded, even when there
     * is no owner or the world is not a server world.
     */
    private static void removeSeveringClone(ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity clone) {
        UUID ownerId = clone.getOwnerUUID();
        if (clone.field_70170_p instanceof ServerWorld && ownerId != null) {
            ServerPlayerEntity owner = ((ServerWorld) clone.field_70170_p).func_73046_m()
                    .func_184103_al().func_177451_a(ownerId);
            SeveringBondsCoordinator.poofClone(
                    (ServerWorld) clone.field_70170_p, owner, clone);
        }
        ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
        if (attempt != null) {
            attempt.removeCloneId(clone.func_110124_au());
            data.markSeveringBondsDirty();
        }
        clone.func_70106_y();
    }

    private static void completeSeveringCoreDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null
                || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())) return;
        int roleMask = severingRoleMask(actor);
        // Each severing role is one bit, so a role whose bit is already set in the dead mask is a
        // repeated death and is ignored.
        if (roleMask == 0 || (attempt.getDeadMask() & roleMask) != 0) return;
        attempt.setDeadMask(attempt.getDeadMask() | roleMask);
        if (roleMask == SEVERING_NARUTO_MASK) {
            // The first loop only removes the clone entities. The second loop walks a copy of the
            // id list because removeCloneId edits the list being read.
            for (UUID cloneId : attempt.getCloneIds())
                removeSeveringCloneEntity(world.func_73046_m(), cloneId, responsiblePlayer);
            for (UUID cloneId : new ArrayList<>(attempt.getCloneIds()))
                attempt.removeCloneId(cloneId);
        } else if (roleMask == SEVERING_SAI_MASK) {
            removeSeveringSaiJutsuEntities(world.func_73046_m(), attempt);
        }
        data.markSeveringBondsDirty();
        int progress = attempt.getProgress();
        sendSeveringProgress(responsiblePlayer, progress);
        // The roll is marked resolved before it is made, so a later death in the same attempt
        // cannot roll again. This holds whether the roll then wins or fails.
        if (progress >= SEVERING_BONDS_TARGET && !attempt.isRollResolved()) {
            attempt.setRollResolved(true);
            data.markSeveringBondsDirty();
            boolean qualified = responsiblePlayer.func_70089_S()
                    && responsiblePlayer.field_70170_p == world
                    && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_severing_bonds")
                    && squaredDistance(responsiblePlayer, SEVERING_BONDS_POS) <= 96.0D * 96.0D;
            if (qualified && passesSeveringBondsDrop(responsiblePlayer.func_70681_au())) {
                awardSeveringBondsProof(responsiblePlayer);
                completeSeveringBonds(responsiblePlayer, true);
            } else {
                resetSeveringBondsAttempt(
                        world, data, attempt, world.func_82737_E() + SEVERING_RETRY_TICKS, responsiblePlayer, true);
            }
        }
    }

    private static int severingRoleMask(ShinobiNpcEntity.CustomEntity actor) {
        if (actor == null) return 0;
        if ("sasuke_severing_bonds_naruto".equals(actor.getTemplateId()))
            return SEVERING_NARUTO_MASK;
        if ("sasuke_severing_bonds_sakura".equals(actor.getTemplateId()))
            return SEVERING_SAKURA_MASK;
        if ("sasuke_severing_bonds_sai".equals(actor.getTemplateId()))
            return SEVERING_SAI_MASK;
        return 0;
    }

    static boolean passesSeveringBondsDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Severing Bonds drop roll requires a random source.");
        // This gives a 1 in 10 (10%) chance of success.
        return random.nextDouble() < 1.0D / 10.0D;
    }

    private static void awardSeveringBondsProof(ServerPlayerEntity player) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
        if (severing.func_74767_n("proof_awarded")) return;
        severing.func_74757_a("proof_awarded", true);
        putMission(root, "iceeramen:sasuke_severing_bonds", severing);
        bumpRevision(root);
        savePlayerRoot(player, root);
    }

    private static void completeSurpassingSerpentDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null
                || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(ownerId);
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())
                || !actor.func_110124_au().equals(attempt.getActorId())
                || attempt.getPhase() < 2 || attempt.isTransitioning()
                || attempt.isRollResolved()) return;
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_surpassing_the_serpent")
                && squaredDistance(responsiblePlayer, SURPASSING_SERPENT_POS) <= 96.0D * 96.0D;
        // An unqualified player still gets a recorded result, a failed one. The attempt therefore
        // cannot roll again and goes straight to reset.
        boolean success = qualified && passesSurpassingSerpentDrop(responsiblePlayer.func_70681_au());
        attempt.setRollResult(success);
        data.markSurpassingSerpentDirty();
        sendSurpassingSerpentProgress(responsiblePlayer, 2, "phase_two");
        if (success) {
            awardSurpassingSerpentProof(responsiblePlayer);
            completeSurpassingSerpent(responsiblePlayer, true);
        } else {
            resetSurpassingSerpentAttempt(
                    world, data, attempt, world.func_82737_E() + SURPASSING_SERPENT_RETRY_TICKS, responsiblePlayer, true);
        }
    }

    static boolean passesSurpassingSerpentDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Surpassing the Serpent drop roll requires a random source.");
        // This gives a 1 in 10 (10%) chance of success.
        return random.nextDouble() < 1.0D / 10.0D;
    }

    private static void awardSurpassingSerpentProof(ServerPlayerEntity player) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        if (serpent.func_74767_n("proof_awarded")) return;
        serpent.func_74757_a("proof_awarded", true);
        putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        bumpRevision(root);
        savePlayerRoot(player, root);
    }

    private static void completeKakashiAttempt(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi) {
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        // The stored Kakashi id is cleared only if it still names this Kakashi. The respawn delay
        // is set either way.
        if (kakashi.func_110124_au().equals(data.getKakashiId())) data.setKakashiId(null);
        data.setKakashiRespawnTick(world.func_82737_E() + KAKASHI_RESPAWN_TICKS);
        hideKakashiBossBar(kakashi.func_110124_au());

        CompoundNBT ledger = kakashi.getPersistentData().func_74775_l("clan_mission_damage");
        float threshold = Math.max(0.0f, kakashi.func_110138_aP() * KAKASHI_MIN_CONTRIBUTION);
        // Only living participants who dealt at least 10% of Kakashi's max health get a drop roll.
        for (String key : new java.util.HashSet<>(ledger.func_150296_c())) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
            if (!isLivingKakashiParticipant(player, world, kakashi)) continue;
            // The 0.0001 margin stops float rounding from rejecting a player who dealt exactly the
            // threshold. For example, with 200 max health the threshold is 20.0, and 19.99995
            // damage still qualifies.
            if (ledger.func_74760_g(key) + 0.0001f < threshold) continue;
            // Each qualifying participant rolls independently, with a 10% chance.
            if (player.func_70681_au().nextDouble() < KAKASHI_PASS_CHANCE) {
                completeChidoriTraining(player);
            }
        }
        broadcastKakashiRetrySnapshot(world, "Kakashi training retry started");
    }

    private static boolean completeChidoriTraining(ServerPlayerEntity player) {
        return completeChidoriTraining(player, true);
    }

    private static boolean completeChidoriTraining(ServerPlayerEntity player, boolean requireActiveMission) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT training = mission(root, "iceeramen:sasuke_chidori_training");
        boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(
                player, "sasuke_uchiha_chidori");
        if (requireActiveMission && !"active".equals(training.func_74779_i("state"))) return false;
        // A mission that is complete but whose Chidori node is still locked is not rejected. It
        // runs again so the node can be granted.
        if ("complete".equals(training.func_74779_i("state")) && rewardUnlocked) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_chidori_training")
                || !ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori")) return false;
        training.func_74778_a("state", "complete");
        training.func_74778_a("stage", "complete");
        putMission(root, "iceeramen:sasuke_chidori_training", training);
        // Tracking is cleared only if the player was tracking this mission.
        if ("iceeramen:sasuke_chidori_training".equals(root.func_74779_i("tracked_clan_mission_id")))
            root.func_74778_a("tracked_clan_mission_id", "");
        bumpRevision(root);
        savePlayerRoot(player, root);
        IceeMenuNetwork.sendDropNotification(player, "Chidori", "Kakashi",
                "CLAN MISSION", -4631041, 0x01);
        requestSnapshot(player, "Kakashi training complete");
        return true;
    }

    /** Completes the Orochimaru invitation and starts Chidori Current mastery. */
    private static boolean completeOrochimaruInvitationAndStartMastery(
            ServerPlayerEntity player, boolean requireTravelStage) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
        CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
        // Returns false if the invitation is already complete or the mastery mission has any
        // state. This means mastery is never started twice.
        if ("complete".equals(invitation.func_74779_i("state"))
                || !mastery.func_74779_i("state").isEmpty()) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")) return false;
        if (requireTravelStage && (!"active".equals(invitation.func_74779_i("state"))
                || !"travel".equals(invitation.func_74779_i("stage")))) return false;

        removeContactActor(player, invitation);
        clearDialogueSessions(player);
        invitation.func_74778_a("state", "complete");
        invitation.func_74778_a("stage", "complete");
        mastery.func_74778_a("state", "active");
        mastery.func_74778_a("stage", "mastery");
        // Any existing kill count is kept but clamped to the range 0 to 1000.
        mastery.func_74768_a("prisoner_kills",
                MathHelper.func_76125_a(mastery.func_74762_e("prisoner_kills"),
                        0, PRISONER_KILL_TARGET));
        putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
        putMission(root, "iceeramen:sasuke_chidori_current_mastery", mastery);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_chidori_current_mastery");
        bumpRevision(root);
        savePlayerRoot(player, root);
        requestSnapshot(player, "Chidori Current training accepted");
        return true;
    }

    private static boolean completeChidoriCurrentMastery(
            ServerPlayerEntity player, boolean requireActiveMission) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
        boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(
                player, "sasuke_uchiha_chidori_current");
        if (requireActiveMission && !"active".equals(mastery.func_74779_i("state"))) return false;
        if ("complete".equals(mastery.func_74779_i("state")) && rewardUnlocked) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_chidori_current_mastery")
                || !ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori_current")) return false;
        // The kill count is forced to its 1000 cap so the completed mission shows full progress.
        mastery.func_74768_a("prisoner_kills", PRISONER_KILL_TARGET);
        mastery.func_74778_a("state", "complete");
        mastery.func_74778_a("stage", "complete");
        putMission(root, "iceeramen:sasuke_chidori_current_mastery", mastery);
        // Severing Bonds is activated on the same root before the save, so a single revision bump
        // and save covers both missions.
        activateSeveringBondsIfReady(player, root, true);
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        IceeMenuNetwork.sendDropNotification(player, "Chidori Current",
                "Orochimaru", "CLAN MISSION", -4631041, 0x01);
        requestSnapshot(player, "Chidori Current mastery complete");
        return true;
    }

    /**
     * Starts Severing Bonds only from an empty state, so it never restarts a mission in progress
     * or already finished. It neither bumps the revision nor saves; the caller must do both.
     */
    private static boolean activateSeveringBondsIfReady(
            ServerPlayerEntity player, CompoundNBT root, boolean track) {
        if (player == null || root == null || !isEligible(player)
                || !isComplete(root, "iceeramen:sasuke_chidori_current_mastery")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(
                        player, "sasuke_uchiha_chidori_current")) return false;
        CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
        if (!severing.func_74779_i("state").isEmpty()) return false;
        severing.func_74778_a("state", "active");
        severing.func_74778_a("stage", "assault");
        putMission(root, "iceeramen:sasuke_severing_bonds", severing);
        if (track) root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_severing_bonds");
        return true;
    }

	private static boolean completeSeveringBonds(ServerPlayerEntity player, boolean requireActiveMission) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
		boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori_spear");
		// A complete mission whose reward node is still locked passes this guard, so a rerun can
		// grant the missing node without the mission being restarted.
		if ((!requireActiveMission || "active".equals(severing.func_74779_i("state")))
				&& (!requireActiveMission || severing.func_74767_n("proof_awarded"))
				&& (!"complete".equals(severing.func_74779_i("state")) || !rewardUnlocked)) {
			if (hasMissionRequirements(player, "iceeramen:sasuke_severing_bonds")
					&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori_spear")) {
				severing.func_74778_a("state", "complete");
				severing.func_74778_a("stage", "complete");
				putMission(root, "iceeramen:sasuke_severing_bonds", severing);
				// The next mission is activated on the same root before the single save. Tracking
				// is cleared only when nothing new was activated, because activation retargets
				// tracking itself.
				boolean activatedNext = activateSurpassingSerpentIfReady(player, root, true);
				if (!activatedNext && "iceeramen:sasuke_severing_bonds".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				// The revision is bumped before saving so the stored root and the snapshot sent
				// next carry the new value.
				bumpRevision(root);
				savePlayerRoot(player, root);
				// The attempt is reset only after the completed state is saved.
				resetSeveringBondsAttempt(player, false);
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				IceeMenuNetwork.sendDropNotification(player, "Proof of Severed Bonds", "Team 7", "CLAN MISSION", -4631041, 1);
				requestSnapshot(player, "Severing Bonds complete");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean activateSurpassingSerpentIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_severing_bonds")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori_spear")) {
				CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
				// Only a mission with no state is activated, so an in-progress or finished mission
				// is never restarted or reset.
				if (!serpent.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					serpent.func_74778_a("state", "active");
					serpent.func_74778_a("stage", "confront");
					serpent.func_74757_a("proof_awarded", false);
					putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_surpassing_the_serpent");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeSurpassingSerpent(ServerPlayerEntity player, boolean requireActiveMission) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
		boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin");
		if ((!requireActiveMission || "active".equals(serpent.func_74779_i("state")))
				&& (!requireActiveMission || serpent.func_74767_n("proof_awarded"))
				&& (!"complete".equals(serpent.func_74779_i("state")) || !rewardUnlocked)) {
			if (hasMissionRequirements(player, "iceeramen:sasuke_surpassing_the_serpent")
					&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				serpent.func_74778_a("state", "complete");
				serpent.func_74778_a("stage", "complete");
				serpent.func_74757_a("proof_awarded", true);
				putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
				boolean activatedNext = activateHuntForItachiIfReady(player, root, true);
				if (!activatedNext && "iceeramen:sasuke_surpassing_the_serpent".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				bumpRevision(root);
				savePlayerRoot(player, root);
				resetSurpassingSerpentAttempt(player, false);
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				IceeMenuNetwork.sendDropNotification(player, "Proof of the Fallen Master", "Orochimaru", "CLAN MISSION", -4631041, 1);
				requestSnapshot(player, "Surpassing the Serpent complete");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean activateHuntForItachiIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_surpassing_the_serpent")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
				if (!hunt.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					hunt.func_74778_a("state", "active");
					hunt.func_74778_a("stage", "seek_deidara");
					hunt.func_74757_a("deidara_complete", false);
					hunt.func_74757_a("easy_itachi_complete", false);
					hunt.func_74757_a("itachi_dialogue_complete", false);
					putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeHuntForItachi(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
			// Unlike the other steps, a completed Hunt for Itachi is never rerun, and no jutsu
			// node is granted here.
			if ((!requireActiveMission || "active".equals(hunt.func_74779_i("state")))
					&& !"complete".equals(hunt.func_74779_i("state"))) {
				if (!hasMissionRequirements(player, "iceeramen:sasuke_hunt_for_itachi")) {
					return false;
				} else {
					hunt.func_74778_a("state", "complete");
					hunt.func_74778_a("stage", "complete");
					// All sub-steps are set true so a forced completion leaves the same flags as
					// one played through.
					hunt.func_74757_a("deidara_complete", true);
					hunt.func_74757_a("easy_itachi_complete", true);
					hunt.func_74757_a("itachi_dialogue_complete", true);
					putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
					boolean activatedNext = activateFatedBrothersIfReady(player, root, true);
					if (!activatedNext && "iceeramen:sasuke_hunt_for_itachi".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetHuntForItachiAttempt(player, false);
					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Hunt for Itachi complete");
					return true;
				}
			} else {
				return false;
			}
		}
	}

	private static boolean activateFatedBrothersIfReady(ServerPlayerEntity player, CompoundNBT root, boolean track) {
		if (player != null && root != null) {
			if (isEligible(player) && isComplete(root, "iceeramen:sasuke_hunt_for_itachi")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin")) {
				CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
				if (!fated.func_74779_i("state").isEmpty()) {
					return false;
				} else {
					fated.func_74778_a("state", "active");
					fated.func_74778_a("stage", "fated_ground");
					fated.func_74757_a("fated_rooftop_transfer", false);
					fated.func_74757_a("proof_awarded", false);
					fated.func_74757_a("drop_notified", false);
					putMission(root, "iceeramen:sasuke_fated_brothers", fated);
					if (track) {
						root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_fated_brothers");
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean completeFatedBrothers(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
			// The && binds tighter than ||, so with requireActiveMission set the mission must be
			// both active and carrying proof_awarded; without it, any state passes.
			if (!requireActiveMission || "active".equals(fated.func_74779_i("state")) && fated.func_74767_n("proof_awarded")) {
				boolean mangekyo = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_ms");
				boolean flameControl = JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_flame_control");
				// An already finished mission with both rewards only retries the one-shot drop
				// notice and reports false, so callers do not treat it as a new completion.
				if ("complete".equals(fated.func_74779_i("state")) && mangekyo && flameControl) {
					notifyFatedBrothersDrop(player, root, fated);
					return false;
				} else if (hasMissionRequirements(player, "iceeramen:sasuke_fated_brothers")
						&& ensureMissionNodeUnlocked(player, "sasuke_ms")
						&& ensureMissionNodeUnlocked(player, "sasuke_uchiha_flame_control")) {
					fated.func_74778_a("state", "complete");
					fated.func_74778_a("stage", "complete");
					fated.func_74757_a("proof_awarded", true);
					putMission(root, "iceeramen:sasuke_fated_brothers", fated);
					if ("iceeramen:sasuke_fated_brothers".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetFatedBrothersAttempt(player, false);
					notifyFatedBrothersDrop(player, root, fated);
					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Fated Brothers complete");
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private static void notifyFatedBrothersDrop(ServerPlayerEntity player, CompoundNBT root, CompoundNBT fated) {
		// The drop_notified flag makes this one-shot; it saves the root itself, because it is also
		// called where no other save follows.
		if (player != null && root != null && fated != null && !fated.func_74767_n("drop_notified")) {
			fated.func_74757_a("drop_notified", true);
			putMission(root, "iceeramen:sasuke_fated_brothers", fated);
			savePlayerRoot(player, root);
			IceeMenuNetwork.sendDropNotification(player, "Proof of Fated Brothers", "Itachi Uchiha", "CLAN MISSION", -4631041, 1);
		}
	}

	private static boolean completeItachiShacklingMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT story = mission(root, "iceeramen:itachi_shackling_stakes_mission");
			// With requireActiveMission set, the mission must be active, at shisui_report and
			// carry proof_awarded. The ternary then refuses a mission that is already complete
			// with the node unlocked; otherwise requirements must hold and the node must unlock.
			if ((!requireActiveMission || "active".equals(story.func_74779_i("state"))
					&& "shisui_report".equals(story.func_74779_i("stage"))
					&& story.func_74767_n("proof_awarded"))
					&& ("complete".equals(story.func_74779_i("state"))
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_shackling_stakes")
							? false
							: hasMissionRequirements(player, "iceeramen:itachi_shackling_stakes_mission")
									&& ensureMissionNodeUnlocked(player, "itachi_shackling_stakes"))) {
				story.func_74778_a("state", "complete");
				// The state is complete while the stage moves on to the Shisui wait.
				story.func_74778_a("stage", "wait_for_shisui");
				story.func_74757_a("proof_awarded", true);
				// The wait clock starts only once, so rerunning completion does not zero the
				// elapsed ticks.
				if (!story.func_74767_n("wait_started")) {
					story.func_74757_a("wait_started", true);
					story.func_74772_a("wait_elapsed_ticks", 0L);
				}

				putMission(root, "iceeramen:itachi_shackling_stakes_mission", story);
				if ("iceeramen:itachi_shackling_stakes_mission".equals(root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("tracked_clan_mission_id", "");
				}

				bumpRevision(root);
				savePlayerRoot(player, root);
				resetItachiShisuiAttempt(player);
				sendStoryMessage(player, "Shisui will investigate the masked operatives. He needs two eligible online hours.");
				ClanMissionNetwork.sendProgress(player, createSnapshot(player));
				requestSnapshot(player, "Itachi ANBU mission complete; Shisui wait started");
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean completeItachiMangekyoMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
			if (!requireActiveMission || "active".equals(finale.func_74779_i("state"))
					&& "shisui_fall".equals(finale.func_74779_i("stage"))
					&& finale.func_74767_n("eye_handoff_received")) {
				boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms");
				if (!"complete".equals(finale.func_74779_i("state")) || !rewardUnlocked) {
					if (hasMissionRequirements(player, "iceeramen:itachi_mangekyo_awakening")
							&& ensureMissionNodeUnlocked(player, "itachi_ms")) {
						finale.func_74778_a("state", "complete");
						finale.func_74778_a("stage", "complete");
						finale.func_74757_a("eye_handoff_received", true);
						// Captured before the flag is set, so the message, sound and drop notice
						// fire only on the first completion.
						boolean notify = !finale.func_74767_n("awakening_notified");
						finale.func_74757_a("awakening_notified", true);
						putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
						if ("iceeramen:itachi_mangekyo_awakening".equals(root.func_74779_i("tracked_clan_mission_id"))) {
							root.func_74778_a("tracked_clan_mission_id", "");
						}

						// Runs after the tracked id may have been cleared above, so a newly
						// activated Night of Tragedy can take over tracking when the finale was
						// the tracked mission.
						boolean nightActivated = activateItachiNightIfReady(player, root, true);
						bumpRevision(root);
						savePlayerRoot(player, root);
						resetItachiShisuiAttempt(player);
						if (notify) {
							sendStoryMessage(player, "Shisui's death awakens your Mangekyo Sharingan.");
							player.field_71135_a.func_147359_a(
									new SPlaySoundEffectPacket(
											SoundEvents.field_193784_dd,
											SoundCategory.PLAYERS,
											player.func_226277_ct_(),
											player.func_226280_cw_(),
											player.func_226281_cx_(),
											0.9F,
											0.65F
									)
							);
							IceeMenuNetwork.sendDropNotification(player, "Itachi Mangekyo Sharingan", "Shisui's Last Will", "CLAN MISSION", -4631041, 1);
						}

						ClanMissionNetwork.sendProgress(player, createSnapshot(player));
						requestSnapshot(
								player,
								nightActivated ? "Itachi Mangekyo awakening complete; Night of Tragedy activated" : "Itachi Mangekyo awakening complete"
						);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private static boolean activateItachiNightIfReady(ServerPlayerEntity player, CompoundNBT root, boolean trackWhenFree) {
		if (player != null && root != null) {
			if (isPathEligible(player, "iceeramen:itachi_uchiha")
					&& isComplete(root, "iceeramen:itachi_mangekyo_awakening")
					&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms")) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				boolean changed = false;
				boolean newlyActivated = false;
				if (night.func_74779_i("state").isEmpty()) {
					night.func_74778_a("state", "active");
					night.func_74778_a("stage", "hiruzen_crisis_briefing");
					night.func_74772_a("defeated_mask", 0L);
					night.func_74768_a("kirin_casts", 0);
					night.func_74772_a("next_kirin_tick", 0L);
					// If Amaterasu is already unlocked, the reward notice is pre-marked so
					// completion will not announce it again.
					if (JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_amatersu_fireball")) {
						night.func_74757_a("reward_notified", true);
					}

					if (!night.func_74767_n("activation_notified")) {
						night.func_74757_a("activation_notified", true);
						sendStoryMessage(player, "Shisui is gone. Report the Uchiha crisis to Hiruzen at the Hokage's office.");
					}

					putMission(root, "iceeramen:itachi_night_of_tragedy", night);
					changed = true;
					newlyActivated = true;
				}

				// Tracking moves to this mission only on the call that activated it, and only when
				// nothing else is tracked; selected_path_id is switched to the Itachi path with
				// it.
				if ("active".equals(night.func_74779_i("state"))
						&& shouldAutoTrackItachiNight(newlyActivated, trackWhenFree, root.func_74779_i("tracked_clan_mission_id"))) {
					root.func_74778_a("selected_path_id", "iceeramen:itachi_uchiha");
					root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
					changed = true;
				}

				return changed;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Pure decision with no side effects. A null or empty tracked id both count as nothing
	 * tracked.
	 */
	static boolean shouldAutoTrackItachiNight(boolean newlyActivated, boolean trackWhenFree, @Nullable String trackedMissionId) {
		return newlyActivated && trackWhenFree && (trackedMissionId == null || trackedMissionId.isEmpty());
	}

	private static boolean completeItachiNightMission(ServerPlayerEntity player, boolean requireActiveMission) {
		if (player == null) {
			return false;
		} else {
			CompoundNBT root = playerRoot(player);
			CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
			if (!requireActiveMission
					|| "active".equals(night.func_74779_i("state"))
							&& "uchiha_district".equals(night.func_74779_i("stage"))
							&& itachiNightProgress(night) >= ITACHI_NIGHT_TARGET) {
				if ("complete".equals(night.func_74779_i("state"))
						&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_amatersu_fireball")) {
					return false;
				} else if (!hasMissionRequirements(player, "iceeramen:itachi_night_of_tragedy")) {
					return false;
				} else {
					// Mark all 50 roster slots as defeated.
					night.func_74772_a("defeated_mask", 1125899906842623L);
					night.func_74757_a("reward_receipt", true);
					// If the unlock fails, the method returns before putMission and savePlayerRoot
					// run here.
					if (!ensureMissionNodeUnlocked(player, "itachi_amatersu_fireball")) {
						return false;
					}
					// Both flags are read before being set, so each message goes out at most once
					// across repeated completions.
					boolean notifyReward = !night.func_74767_n("reward_notified");
					boolean notifyStory = !night.func_74767_n("completion_notified");
					night.func_74757_a("reward_notified", true);
					night.func_74757_a("completion_notified", true);
					night.func_74778_a("state", "complete");
					night.func_74778_a("stage", "complete");
					removeItachiDanzoActor(player, night);
					putMission(root, "iceeramen:itachi_night_of_tragedy", night);
					if ("iceeramen:itachi_night_of_tragedy".equals(root.func_74779_i("tracked_clan_mission_id"))) {
						root.func_74778_a("tracked_clan_mission_id", "");
					}

					bumpRevision(root);
					savePlayerRoot(player, root);
					resetItachiNightAttempt(player);
					if (notifyStory) {
						sendStoryMessage(player, "The Uchiha district falls silent. Your Mangekyo answers with black flame.");
					}

					if (notifyReward) {
						IceeMenuNetwork.sendDropNotification(player, "Amaterasu", "Night of Tragedy", "CLAN MISSION", -4631041, 1);
					}

					ClanMissionNetwork.sendProgress(player, createSnapshot(player));
					requestSnapshot(player, "Night of Tragedy complete");
					return true;
				}
			} else {
				return false;
			}
		}
	}


	private static void initializeItachiNightRoster(ServerPlayerEntity player, CompoundNBT night) {
		if (player != null && night != null) {
			// An existing roster is validated and kept, never regenerated. Type id 99 matches any
			// numeric NBT tag, so fixed_level may be stored as any number type.
			if (night.func_74764_b("roster_profile_codes")) {
				validateItachiNightRoster(night.func_74770_j("roster_profile_codes"));
				if (!night.func_150297_b("fixed_level", TAG_ANY_NUMERIC)) {
					throw new IllegalStateException("Night of Tragedy roster is missing its fixed encounter level.");
				}

			} else {
				long seed = player.func_70681_au().nextLong();
				byte[] roster = new byte[50];
				int cursor = 0;

				// The group sizes 15+10+10+3+2+5+2+2+1 fill exactly 50 slots; changing any count
				// without resizing the array overflows or leaves zero-coded slots.
				for (int i = 0; i < 15; i++) {
					roster[cursor++] = NIGHT_PROFILE_BASE_FIRE;
				}

				for (int i = 0; i < 10; i++) {
					roster[cursor++] = NIGHT_PROFILE_BASE_WATER;
				}

				for (int i = 0; i < 10; i++) {
					roster[cursor++] = NIGHT_PROFILE_BASE_LIGHTNING;
				}

				for (int i = 0; i < 3; i++) {
					roster[cursor++] = NIGHT_PROFILE_MANGEKYO_SASUKE;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = NIGHT_PROFILE_MANGEKYO_ITACHI;
				}

				for (int i = 0; i < 5; i++) {
					roster[cursor++] = NIGHT_PROFILE_SASUKE_TECHNIQUE;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = NIGHT_PROFILE_VETERAN_WATER;
				}

				for (int i = 0; i < 2; i++) {
					roster[cursor++] = NIGHT_PROFILE_VETERAN_LIGHTNING;
				}

				roster[cursor++] = NIGHT_PROFILE_VETERAN_DUAL;

				// Seeded Fisher-Yates shuffle so the roster order can be reproduced from roster_seed.
				Random shuffled = new Random(seed);

				for (int i = roster.length - 1; i > 0; i--) {
					// The bound i + 1 includes i itself, so an element may stay in place as
					// Fisher-Yates requires.
					int swap = shuffled.nextInt(i + 1);
					byte value = roster[i];
					roster[i] = roster[swap];
					roster[swap] = value;
				}

				validateItachiNightRoster(roster);
				night.func_74773_a("roster_profile_codes", roster);
				// The seed is stored next to the shuffled roster so the same order can be rebuilt.
				night.func_74772_a("roster_seed", seed);
				// Keeps only the low 50 bits, one per roster slot; 0x3ffffffffffff is 2^50 - 1.
				night.func_74772_a("defeated_mask", night.func_74763_f("defeated_mask") & 0x3ffffffffffffL);
				// Level plus 4, clamped to 70..100: level 30 gives 70, level 80 gives 84, level 99
				// gives 100.
				night.func_74768_a("fixed_level", Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4)));
				// Carried-over cast counts are clamped to 0..2, and a negative next_kirin_tick
				// becomes 0.
				night.func_74768_a("kirin_casts", MathHelper.func_76125_a(night.func_74762_e("kirin_casts"), 0, 2));
				night.func_74772_a("next_kirin_tick", Math.max(0L, night.func_74763_f("next_kirin_tick")));
			}
		}
	}

/**
 * The persisted roster must hold exactly 50 profiles, each 0..8, in fixed quotas that sum to 50
 * (15+10+10+3+2+5+2+2+1). Any deviation throws instead of spawning a partial cast.
 */
private static void validateItachiNightRoster(byte[] locationIndexes) {
    if (locationIndexes == null || locationIndexes.length != 50) {
        throw new IllegalStateException("Night of Tragedy roster must contain exactly 50 persisted profiles.");
    }
    int[] counts = new int[9];
    for (byte profile : locationIndexes) {
        // Checked before counting so a negative or oversized byte cannot index outside counts.
        if (profile < 0 || profile > 8) {
            throw new IllegalStateException("Night of Tragedy roster contains unknown profile " + profile + ".");
        }
        counts[profile]++;
    }
    if (counts[0] != 15
            || counts[1] != 10
            || counts[2] != 10
            || counts[3] != 3
            || counts[4] != 2
            || counts[5] != 5
            || counts[6] != 2
            || counts[7] != 2
            || counts[8] != 1) {
        throw new IllegalStateException("Night of Tragedy roster does not match its guaranteed profile quotas.");
    }
}

private static void setMissionStage(CompoundNBT missionRoot, String missionId, String stage) {
    CompoundNBT mission = mission(missionRoot, missionId);
    mission.func_74778_a("stage", stage);
    putMission(missionRoot, missionId, mission);
}

/**
 * Completion is only attempted when the node is not already unlocked.
 */
private static boolean ensureMissionNodeUnlocked(ServerPlayerEntity player, String nodeId) {
    return JutsuTreeSystem.isRequirementNodeUnlocked(player, nodeId)
            || JutsuTreeSystem.completeMissionNode(player, nodeId);
}

/**
 * Kills only count in the player's own world, inside the yard range, while the mastery is active.
 * The 1000th kill completes the mission instead of storing the count or sending progress.
 */
private static void creditPrisonerKill(@Nullable ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity victim) {
    if (player == null || player.field_70170_p != victim.field_70170_p
            || !isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery")) return;
    if (!isWithinPrisonerYardRange(player)) return;

    CompoundNBT root = playerRoot(player);
    CompoundNBT progress = mission(root, "iceeramen:sasuke_chidori_current_mastery");
    if (!"active".equals(progress.func_74779_i("state"))) return;
    // Clamping keeps a corrupt stored count inside 0..1000. A stored count of 1000 or more ends
    // here without credit.
    int current = MathHelper.func_76125_a(progress.func_74762_e("prisoner_kills"), 0, PRISONER_KILL_TARGET);
    if (current >= PRISONER_KILL_TARGET) return;
    current++;
    if (current >= PRISONER_KILL_TARGET) {
        completeChidoriCurrentMastery(player, true);
        return;
    }

    progress.func_74768_a("prisoner_kills", current);
    putMission(root, "iceeramen:sasuke_chidori_current_mastery", progress);
    // The revision is bumped in the same root before saving, so the payload carries the revision
    // that was persisted.
    long revision = bumpRevision(root);
    savePlayerRoot(player, root);

    CompoundNBT payload = new CompoundNBT();
    payload.func_74778_a("id", "iceeramen:sasuke_chidori_current_mastery");
    payload.func_74768_a("progress", current);
    payload.func_74768_a("target", PRISONER_KILL_TARGET);
    payload.func_74778_a("progress_text", current + " / " + PRISONER_KILL_TARGET);
    payload.func_74778_a("status", "ACTIVE");
    payload.func_74772_a("progress_revision", revision);
    ClanMissionNetwork.sendProgress(player, payload);
}

/**
 * Credits damage to a training Kakashi per player UUID. The true source is resolved first and the
 * direct source only as a fallback.
 */
public static void recordClanDamage(LivingEntity victim, @Nullable Entity trueSource, @Nullable Entity directSource, float amount) {
    if (!(victim instanceof ShinobiNpcEntity.CustomEntity) || !(victim.field_70170_p instanceof ServerWorld) || amount <= 0.0F) return;
    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
    if (!isTrainingKakashi(npc)) return;
    ServerWorld world = (ServerWorld) victim.field_70170_p;
    ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, world);
    if (player == null) player = ShinobiPartyRelations.resolveResponsiblePlayer(directSource, world);
    if (!isLivingKakashiParticipant(player, world, npc)) return;
    CompoundNBT data = npc.getPersistentData();
    CompoundNBT contributions = data.func_74775_l("clan_mission_damage");
    String key = player.func_110124_au().toString();
    float previous = Math.max(0.0F, contributions.func_74760_g(key));
    float credited = creditedHealthDamage(npc.func_110143_aJ(), amount);
    // Running totals never exceed max health, and a negative stored total counts as 0.
    contributions.func_74776_a(key, Math.min(npc.func_110138_aP(), previous + credited));
    data.func_218657_a("clan_mission_damage", contributions);
}

/**
 * Only damage the current health can absorb is credited: health 5 with a 12 hit credits 5.
 * Non-finite input and negative amounts credit 0.
 */
static float creditedHealthDamage(float health, float amount) {
    if (!Float.isFinite(health) || !Float.isFinite(amount)) return 0.0F;
    return Math.max(0.0F, Math.min(health, amount));
}

public static boolean canDamage(@Nullable Entity trueSource, @Nullable Entity directSource, LivingEntity target) {
    // Null or client-side targets are outside mission rules and are always allowed.
    if (target == null || !(target.field_70170_p instanceof ServerWorld)) return true;
    ServerWorld world = (ServerWorld) target.field_70170_p;

    // The direct source is checked before the true source. An effect whose private viewer is gone
    // is removed and deals nothing.
    Entity nightEffect = isItachiNightEffect(directSource)
            ? directSource : isItachiNightEffect(trueSource) ? trueSource : null;
    if (nightEffect != null) {
        ServerPlayerEntity owner = getItachiNightPrivateViewer(nightEffect);
        if (owner == null) {
            nightEffect.func_70106_y();
            return false;
        }
        return target == owner && owner.field_70170_p == world
                && isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
    }

    Entity anbuEffect = isItachiAnbuProjectile(directSource)
            ? directSource : isItachiAnbuProjectile(trueSource) ? trueSource : null;
    if (anbuEffect != null) {
        ServerPlayerEntity owner = getItachiAnbuPrivateViewer(anbuEffect);
        if (owner == null) {
            anbuEffect.func_70106_y();
            return false;
        }
        return target == owner && owner.field_70170_p == world
                && isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
    }

    ShinobiNpcEntity.CustomEntity targetNpc =
            target instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) target : null;
    ShinobiNpcEntity.CustomEntity sourceClan = resolveClanNpcSource(trueSource);
    if (sourceClan == null) sourceClan = resolveClanNpcSource(directSource);
    if (sharesMissionEncounter(targetNpc, sourceClan)) return false;

    if (target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target)) {
        ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) target;
        // This check must stay above the blanket immunity below. It is the only way a flagged
        // Shisui can take damage.
        if (isItachiShisui(actor) && actor.getPersistentData().func_74767_n("iceeramen_shisui_fatal_damage")) return true;
        // These story actors never take damage through this path.
        if (isContactOrochimaru(actor) || isBaseOrochimaru(actor) || isHuntDialogueActor(actor)
                || isItachiFugaku(actor) || isItachiHiruzen(actor) || isItachiDanzo(actor) || isItachiShisui(actor)) return false;
        ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(trueSource, world);
        if (attacker == null) attacker = ShinobiPartyRelations.resolveResponsiblePlayer(directSource, world);
        // Mission actors refuse any hit with no responsible player behind it.
        if (attacker == null) return false;
        if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(attacker, world, actor);
        if (isPrisoner(actor)) return isActiveTracked(attacker, "iceeramen:sasuke_chidori_current_mastery") && isWithinPrisonerYardRange(attacker);
        if (isSeveringBondsActor(actor)) return isAuthorizedSeveringSource(actor, attacker, trueSource, directSource);
        if (isSurpassingSerpentOrochimaru(actor)) return isAuthorizedSurpassingSerpentSource(actor, attacker, trueSource, directSource);
        if (isHuntCombatItachi(actor)) return isAuthorizedHuntSource(actor, attacker, trueSource, directSource);
        if (isFatedBrothersActor(actor)) return isAuthorizedFatedBrothersSource(actor, attacker, trueSource, directSource);
        if (isItachiAnbuActor(actor)) return isAuthorizedItachiAnbuSource(actor, attacker, trueSource, directSource);
        if (isItachiNightActor(actor)) return isAuthorizedItachiNightSource(actor, attacker, trueSource, directSource);
    }

    // When the attacker is a mission actor, it may only hurt the player who owns its encounter.
    // Sources that are not mission actors are unrestricted.
    ShinobiNpcEntity.CustomEntity actor = resolveClanNpcSource(trueSource);
    if (actor == null) actor = resolveClanNpcSource(directSource);
    if (actor == null) return true;
    ServerPlayerEntity receivingPlayer = target instanceof ServerPlayerEntity ? (ServerPlayerEntity) target
            : ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
    if (receivingPlayer == null) return false;
    if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(receivingPlayer, world, actor);
    if (isPrisoner(actor)) return isActiveTracked(receivingPlayer, "iceeramen:sasuke_chidori_current_mastery");
    // Unlike the branches below, this one does not require the target itself to be a player.
    // Anything resolving to the owner counts, except squad NPCs.
    if (isSeveringBondsActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentSeveringActor(receivingPlayer, actor)
                && isActiveTracked(receivingPlayer, "iceeramen:sasuke_severing_bonds")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isSurpassingSerpentOrochimaru(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentSurpassingSerpentActor(receivingPlayer, actor)
                && isSurpassingSerpentCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isHuntCombatItachi(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentHuntActor(receivingPlayer, actor) && isHuntCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isFatedBrothersActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentFatedBrothersActor(receivingPlayer, actor)
                && isFatedBrothersCombatActive(receivingPlayer)
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isItachiAnbuActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentItachiAnbuActor(receivingPlayer, actor)
                && isActiveAtStage(receivingPlayer, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    if (isItachiNightActor(actor)) {
        UUID expectedOwner = actor.getOwnerUUID();
        return target instanceof ServerPlayerEntity && expectedOwner != null
                && expectedOwner.equals(receivingPlayer.func_110124_au())
                && isCurrentItachiNightActor(receivingPlayer, actor)
                && isActiveAtStage(receivingPlayer, "iceeramen:itachi_night_of_tragedy", "uchiha_district")
                && !ShinobiSquadSystem.isSquadNpc(target);
    }
    // Mission actors of no listed kind deal no damage.
    return false;
}

/**
 * Story casts are mutually immune while they belong to the same owned encounter
 * of the same private mission.
 */
private static boolean sharesMissionEncounter(@Nullable ShinobiNpcEntity.CustomEntity first,
        @Nullable ShinobiNpcEntity.CustomEntity second) {
    // Only Anbu-with-Anbu or Night-with-Night pairs can share an encounter. An empty instance id
    // or a missing owner never counts as shared.
    boolean sameEncounterClass = (isItachiAnbuActor(first) && isItachiAnbuActor(second))
            || (isItachiNightActor(first) && isItachiNightActor(second));
    if (!sameEncounterClass) return false;
    String instance = first.getMissionInstanceId();
    return !instance.isEmpty() && instance.equals(second.getMissionInstanceId())
            && first.getOwnerUUID() != null
            && first.getOwnerUUID().equals(second.getOwnerUUID());
}

/**
 * Non-mission actors may target anything. Mission actors never target entities outside a server
 * world or with no responsible player.
 */
public static boolean canTarget(ShinobiNpcEntity.CustomEntity actor, LivingEntity target) {
    if (actor == null || target == null || !isClanMissionActor(actor)) return true;
    if (!(target.field_70170_p instanceof ServerWorld)) return false;
    ServerPlayerEntity player = target instanceof ServerPlayerEntity ? (ServerPlayerEntity) target
            : ShinobiPartyRelations.resolveResponsiblePlayer(target, (ServerWorld) target.field_70170_p);
    if (player == null) return false;
    if (isTrainingKakashi(actor)) return isLivingKakashiParticipant(player, (ServerWorld) target.field_70170_p, actor);
    if (isPrisoner(actor)) {
        return isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery") && isWithinPrisonerYardRange(player);
    }
    if (isSeveringBondsActor(actor)) {
        return target instanceof ServerPlayerEntity
                && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isActiveTracked(player, "iceeramen:sasuke_severing_bonds");
    }
    if (isSurpassingSerpentOrochimaru(actor)) {
        return target instanceof ServerPlayerEntity
                && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isSurpassingSerpentCombatActive(player)
                && isCurrentSurpassingSerpentActor(player, actor);
    }
    if (isHuntCombatItachi(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isHuntCombatActive(player) && isCurrentHuntActor(player, actor);
    }
    if (isFatedBrothersActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isFatedBrothersCombatActive(player)
                && isCurrentFatedBrothersActor(player, actor);
    }
    if (isItachiAnbuActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isCurrentItachiAnbuActor(player, actor)
                && isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
    }
    if (isItachiNightActor(actor)) {
        return target instanceof ServerPlayerEntity && actor.getOwnerUUID() != null
                && actor.getOwnerUUID().equals(player.func_110124_au())
                && isCurrentItachiNightActor(player, actor)
                && isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
    }
    return false;
}

/**
 * Projectiles are judged with their shooter as the true source and themselves as the direct
 * source. Any other entity is treated as its own true source.
 */
public static boolean canAffect(@Nullable Entity jutsuEntity, LivingEntity target) {
    if (isItachiNightEffect(jutsuEntity)) {
        ServerPlayerEntity owner = getItachiNightPrivateViewer(jutsuEntity);
        return owner != null && target == owner;
    }
    if (isHuntJutsuEntity(jutsuEntity)) {
        ServerPlayerEntity owner = getHuntPrivateViewer(jutsuEntity);
        return owner != null && target == owner && isCurrentHuntJutsuEntity(jutsuEntity);
    }
    if (jutsuEntity instanceof ProjectileEntity) {
        Entity owner = ((ProjectileEntity) jutsuEntity).func_234616_v_();
        return canDamage(owner, jutsuEntity, target);
    }
    return canDamage(jutsuEntity, null, target);
}

public static float normalizeFinalDamage(LivingEntity target, @Nullable Entity trueSource, @Nullable Entity directSource, float amount) {
    return normalizeFinalDamage(target, trueSource, directSource, amount, false);
}

/**
 * A null source passes null entities and lets isSoulRemoval decide the flag.
 */
public static float normalizeFinalDamage(LivingEntity target, DamageSource source, float amount) {
    return normalizeFinalDamage(target, source == null ? null : source.func_76346_g(),
            source == null ? null : source.func_76364_f(), amount,
            ElementalJutsuDamage.isSoulRemoval(source));
}

/**
 * Order matters. The attacker's cap runs first, then the target's floors and phase clamps. A
 * capped 1.0 hit on a prisoner with 20 health and 4 absorption still becomes 24.
 */
private static float normalizeFinalDamage(LivingEntity target, @Nullable Entity trueSource, @Nullable Entity directSource, float amount,
        boolean soulRemoval) {
    amount = normalizeClanMissionSourceDamage(trueSource, directSource, amount);
    // Zero or negative amounts are returned unchanged and skip every floor below.
    if (amount <= 0.0F) return amount;
    // Prisoners and severing clones fall to any single hit, absorption included.
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isPrisoner((ShinobiNpcEntity.CustomEntity) target)) {
        amount = Math.max(amount, target.func_110143_aJ() + target.func_110139_bj());
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isSeveringBondsClone((ShinobiNpcEntity.CustomEntity) target)) {
        amount = Math.max(amount, target.func_110143_aJ() + target.func_110139_bj());
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) target)) {
        amount = normalizeSurpassingSerpentPhaseDamage((ShinobiNpcEntity.CustomEntity) target, amount);
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isHuntSeriousItachi((ShinobiNpcEntity.CustomEntity) target)) {
        amount = normalizeHuntItachiPhaseDamage((ShinobiNpcEntity.CustomEntity) target, amount);
    }
    if (target instanceof ShinobiNpcEntity.CustomEntity
            && isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) target)) {
        ShinobiNpcEntity.CustomEntity actor =
                (ShinobiNpcEntity.CustomEntity) target;
        amount = normalizeFatedBrothersPhaseDamage(actor, amount);
        // The final Itachi takes 40 % less damage unless the hit removes souls.
        if (!soulRemoval
                && "sasuke_fated_brothers_itachi".equals(actor.getTemplateId())) {
            // This applies after the phase clamp, so a clamped 30 lands as 18.
            amount *= 0.60F;
        }
    }
    return amount;
}

public static float normalizeClanMissionSourceDamage(@Nullable Entity trueSource,
        @Nullable Entity directSource, float amount) {
    if (amount <= 0.0F) return amount;
    ShinobiNpcEntity.CustomEntity actor = clanNpc(trueSource);
    if (actor == null) actor = clanNpc(directSource);
    return capClanMissionSourceDamage(amount,
            actor != null && isPrisoner(actor),
            actor != null && isSeveringBondsClone(actor));
}

/**
 * Prisoners deal at most 1.0 and clones at most 2.0. With both flags set the prisoner cap wins: 7
 * becomes 1, then stays 1.
 */
static float capClanMissionSourceDamage(float amount, boolean prisoner, boolean clone) {
    if (amount <= 0.0F) return amount;
    if (prisoner) amount = Math.min(1.0F, amount);
    if (clone) amount = Math.min(2.0F, amount);
    return amount;
}

/**
 * Fated Brothers phase gate. No attempt for this actor, including an offline owner, makes it
 * immune (0). Checkpoint 2 and phases other than 1 pass hits through unchanged, and an ongoing
 * transition blocks all damage.
 */
private static float normalizeFatedBrothersPhaseDamage(
        ShinobiNpcEntity.CustomEntity actor, float amount) {
    if (actor == null || amount <= 0.0F
            || !(actor.field_70170_p instanceof ServerWorld)
            || actor.getOwnerUUID() == null) {
        return amount;
    }
    ServerWorld world = (ServerWorld) actor.field_70170_p;
    // The owner is looked up among online players by UUID.
    ServerPlayerEntity player = world.func_73046_m()
            .func_184103_al().func_177451_a(actor.getOwnerUUID());
    ClanMissionWorldData.FatedBrothersAttempt sequence = player == null
            ? null : currentFatedBrothersAttempt(player, actor);
    if (sequence == null) return 0.0F;
    // The final checkpoint is not held back by the first-phase break.
    if (sequence.getCheckpoint() == 2) return amount;
    ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
    if (combat.isTransitioning()) return 0.0F;
    if (combat.getPhase() != 1) return amount;
    // Phase one ends at half health; the hit that reaches it starts the transition.
    float breakThreshold =
            actor.func_110138_aP() * 0.5F;
    // Worked example: max 200, health 130 gives threshold 100 and ceiling 30. A 25 hit passes. A
    // 40 hit is cut to 30, leaving exactly 100, and starts the transition.
    float ceiling = Math.max(0.0F, actor.func_110143_aJ() - breakThreshold);
    // The 0.0001 margin lets a hit that falls a hair short of the ceiling through float rounding
    // still trigger the break.
    if (amount + 0.0001F < ceiling) return amount;

    // Attempt jutsu entities, the attack target, the path and the active action are all cleared
    // before the stage changes, so nothing from phase one carries into the transition.
    removeFatedBrothersAttemptJutsuEntities(world, combat);
    // The transition ends 30 game ticks after the current world time.
    combat.beginTransition(world.func_82737_E() + 30L);
    ClanMissionWorldData.get(world).markFatedBrothersDirty();
    actor.func_70624_b(null);
    actor.func_70661_as().func_75499_g();
    HuntForItachiCoordinator.cancelActiveAction(actor, combat);
    setFatedStage(player, "fated_ground", true);
    return Math.min(amount, ceiling);
}

	/**
	 * Caps damage in phase 1 so that a hit that would carry the actor to half its max health or
	 * below stops exactly at half and starts the phase transition. Example: max 100 and health 70
	 * give threshold 50 and allowed 20, so a hit of 35 returns 20. If the owner is offline or
	 * there is no current attempt, the actor takes no damage at all.
	 */
	private static float normalizeHuntItachiPhaseDamage(ShinobiNpcEntity.CustomEntity actor, float amount) {
		if (actor == null || amount <= 0.0F || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
			return amount;
		}
		ServerWorld world = (ServerWorld) actor.field_70170_p;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = owner == null ? null : currentHuntAttempt(owner, actor);
		if (attempt == null) {
			return 0.0F;
		}
		// No damage gets through while a transition is pending.
		if (attempt.isTransitioning()) {
			return 0.0F;
		}
		if (attempt.getPhase() != 1) {
			return amount;
		}
		float threshold = actor.func_110138_aP() * 0.5F;
		float allowed = Math.max(0.0F, actor.func_110143_aJ() - threshold);
		// The 0.0001 margin makes a hit that lands within rounding of the threshold also start the
		// transition, rather than leaving the actor a sliver above half.
		if (amount + 0.0001F < allowed) {
			return amount;
		}
		// Jutsu entities are cleared and the target and path dropped before the transition, so
		// nothing from phase 1 keeps acting during the 30-tick pause.
		removeHuntAttemptJutsuEntities(world, attempt);
		attempt.beginTransition(world.func_82737_E() + 30L);
		data.markHuntForItachiDirty();
		actor.func_70624_b(null);
		actor.func_70661_as().func_75499_g();
		HuntForItachiCoordinator.cancelActiveAction(actor, attempt);
		sendHuntProgress(owner, "itachi_transition");
		return Math.min(amount, allowed);
	}

	private static float normalizeSurpassingSerpentPhaseDamage(ShinobiNpcEntity.CustomEntity actor, float amount) {
		if (actor == null || amount <= 0.0F || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
			return amount;
		}
		ServerWorld world = (ServerWorld) actor.field_70170_p;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = owner == null ? null : currentSurpassingSerpentAttempt(owner, actor);
		// Unlike the hunt, a missing attempt lets damage through unchanged here; only a pending
		// transition zeroes it.
		if (attempt == null || attempt.getPhase() != 1 || attempt.isTransitioning()) {
			return attempt != null && attempt.isTransitioning() ? 0.0F : amount;
		}
		float threshold = actor.func_110138_aP() * 0.5F;
		float allowed = Math.max(0.0F, actor.func_110143_aJ() - threshold);
		if (amount + 0.0001F < allowed) {
			return amount;
		}
		// This transition pauses for 40 ticks; the hunt uses 30.
		attempt.beginTransition(world.func_82737_E() + 40L);
		data.markSurpassingSerpentDirty();
		actor.func_70624_b(null);
		actor.func_70661_as().func_75499_g();
		sendSurpassingSerpentProgress(owner, 1, "transition");
		return Math.min(amount, allowed);
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity clanNpc(@Nullable Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) entity) ? (ShinobiNpcEntity.CustomEntity) entity : null;
	}
	@Nullable private static ShinobiNpcEntity.CustomEntity resolveClanNpcSource(@Nullable Entity entity) {
		ShinobiNpcEntity.CustomEntity direct = clanNpc(entity);
		if (direct != null) {
			return direct;
		}
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// A projectile that reports itself as its shooter was already rejected by clanNpc, so
			// it is not checked again.
			if (shooter != entity) {
				return clanNpc(shooter);
			}
		}
		return null;
	}

	/**
	 * Checks if a given shinobi npc is one of the actors involved in the clan missions
	 */
	public static boolean isClanMissionActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && (isTrainingKakashi(npc) || isContactOrochimaru(npc) || isBaseOrochimaru(npc) || isPrisoner(npc) || isSeveringBondsActor(npc)
				|| isSurpassingSerpentOrochimaru(npc) || isHuntForItachiActor(npc) || isFatedBrothersActor(npc)
				|| isItachiFugaku(npc) || isItachiHiruzen(npc) || isItachiDanzo(npc) || isItachiAnbuActor(npc) || isItachiShisui(npc) || isItachiNightActor(npc));
	}

	/**
	 * Checks whether the entity, or the shooter of a projectile, is a clan mission actor that gets no generic rewards
	 */
	public static boolean suppressesGenericRewards(@Nullable Entity entity) {
		return resolveClanNpcSource(entity) != null;
	}
	/**
	 * A LivingEntity argument resolves to this overload, which checks only the target itself and
	 * never looks at a projectile's shooter.
	 */
	public static boolean suppressesGenericRewards(@Nullable LivingEntity target) { return target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target); }
	/**
	 * True if the target is a mission actor, or if either source is one directly or through a
	 * projectile.
	 */
	public static boolean handlesDamageInteraction(@Nullable Entity trueSource, @Nullable Entity immediateSource, @Nullable LivingEntity target) {
		if (target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target)) {
			return true;
		}
		return resolveClanNpcSource(trueSource) != null || resolveClanNpcSource(immediateSource) != null;
	}

	/**
	 * Checks for clan mission actors whose behaviour is controlled externally
	 */
	public static boolean isExternallyControlled(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && (isContactOrochimaru(npc) || isBaseOrochimaru(npc) || isHuntDialogueActor(npc)
				|| isItachiFugaku(npc) || isItachiHiruzen(npc) || isItachiDanzo(npc) || isItachiShisui(npc));
	}
	public static boolean isNpcGoalControlled(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isExternallyControlled(npc) || isSeveringBondsActor(npc)
				|| isSurpassingSerpentOrochimaru(npc) || isHuntCombatItachi(npc) || isFatedBrothersActor(npc) || isItachiAnbuActor(npc);
	}
	/**
	 * Returns true when collision should be skipped. Actors with no owner ignore everything. A
	 * player collides only if it is the owner. Other mission actors are always ignored. Any other
	 * entity collides only when its responsible player is the owner.
	 */
	public static boolean shouldIgnoreSeveringCollision(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable Entity other) {
		if (!isSeveringBondsActor(npc) && !isSurpassingSerpentOrochimaru(npc)
				&& !isHuntForItachiActor(npc) && !isFatedBrothersActor(npc)
				&& !isItachiAnbuActor(npc) && !isItachiNightActor(npc)
				&& !isItachiShisui(npc)
				&& !isItachiFugaku(npc) && !isItachiHiruzen(npc) && !isItachiDanzo(npc) || other == null
				|| npc.field_70170_p != other.field_70170_p || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		java.util.UUID ownerId = npc.getOwnerUUID();
		if (ownerId == null) {
			return true;
		}
		if (other instanceof ServerPlayerEntity) {
			return !ownerId.equals(other.func_110124_au());
		}
		if (other instanceof ShinobiNpcEntity.CustomEntity && (isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) other)
				|| isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) other)
				|| isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) other)
				|| isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiAnbuActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiNightActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiShisui((ShinobiNpcEntity.CustomEntity) other))) {
			return true;
		}
		// Entities from a disallowed permanent source are ignored regardless of owner.
		if (isDisallowedPermanentSource(other)) {
			return true;
		}
		ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(other, (ServerWorld) npc.field_70170_p);
		return responsible == null || !ownerId.equals(responsible.func_110124_au());
	}

	/**
	 * Determines if given entity should be tracked by player
	 */
	public static boolean canTrack(ServerPlayerEntity viewer, Entity entity) {
		// Private effects are tracked only by their owning player; a null viewer or offline owner
		// hides them.
		if (isItachiNightEffect(entity)) {
			ServerPlayerEntity owner = getItachiNightPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (isItachiAnbuProjectile(entity)) {
			ServerPlayerEntity owner = getItachiAnbuPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (isHuntJutsuEntity(entity)) {
			ServerPlayerEntity owner = getHuntPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (hasSeveringSaiJutsuMetadata(entity)) {
			ServerPlayerEntity owner = getSeveringSaiPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		// A Rasengan cast by a severing actor shares that actor's visibility rule.
		if (entity instanceof UzumakiJutsuEntities.RasenganEntity) {
			LivingEntity effectOwner = ((UzumakiJutsuEntities.RasenganEntity) entity).getOwnerLiving();
			if (effectOwner instanceof ShinobiNpcEntity.CustomEntity && isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) effectOwner)) {
				ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) effectOwner;
				return viewer != null && actor.getOwnerUUID() != null && actor.getOwnerUUID().equals(viewer.func_110124_au()) && isCurrentSeveringActor(viewer, actor);
			}
		}
		// Entities that are not shinobi NPCs and carry no private tags are visible to everyone.
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return true;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		if (isContactOrochimaru(npc)) {
			return isCurrentContactActor(viewer, npc);
		}
		if (isItachiFugaku(npc)) {
			return viewer != null && isActiveAtStage(viewer, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		}
		if (isItachiHiruzen(npc)) {
			return viewer != null && (isActiveAtStage(viewer, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing"));
		}
		if (isItachiDanzo(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiDanzoActor(viewer, npc) && isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum");
		}
		if (isSeveringBondsActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentSeveringActor(viewer, npc);
		}
		if (isSurpassingSerpentOrochimaru(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentSurpassingSerpentActor(viewer, npc);
		}
		if (isHuntForItachiActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentHuntActor(viewer, npc);
		}
		if (isFatedBrothersActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentFatedBrothersActor(viewer, npc);
		}
		if (isItachiAnbuActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiAnbuActor(viewer, npc);
		}
		if (isItachiShisui(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au()) && isCurrentItachiShisuiActor(viewer, npc);
		}
		if (isItachiNightActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiNightActor(viewer, npc) && isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
		}
		// Shinobi NPCs outside every mission category are visible to everyone.
		return true;
	}
	// -------------------------------------------------------------------------
	// Hunt for Itachi private combat
	// -------------------------------------------------------------------------

	@Nullable
	public static java.util.UUID getHuntJutsuAttemptId(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentPrivateItachiCombatAttempt(owner, itachi);
		return attempt != null && isValidHuntItachiJutsuCast(itachi, owner, attempt.getAttemptId()) ? attempt.getAttemptId() : null;
	}

	/**
	 * Valid only when both are alive, the owner is not spectating, they share a world, Itachi is
	 * neither rooted nor silenced, the mission is tracked, the owner is within 96 blocks of the
	 * anchor, and the current attempt matches the expected id and is not transitioning.
	 */
	public static boolean isValidHuntItachiJutsuCast(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner, @Nullable java.util.UUID expectedAttemptId) {
		if (itachi == null || owner == null || expectedAttemptId == null || !itachi.func_70089_S() || !owner.func_70089_S() || owner.func_175149_v()
				|| itachi.field_70170_p != owner.field_70170_p || !(itachi.field_70170_p instanceof ServerWorld)
				|| (!isHuntCombatItachi(itachi) && !isFatedBrothersActor(itachi)) || CombatControlStatusSystem.isMovementRooted(itachi)
				|| CombatControlStatusSystem.isJutsuSilenced(itachi)) {
			return false;
		}
		String missionId = privateItachiMissionId(itachi);
		BlockPos anchor = HUNT_ITACHI_POS;
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			ClanMissionWorldData.FatedBrothersAttempt sequence = currentFatedBrothersAttempt(owner, itachi);
			if (sequence == null) {
				return false;
			}
			// Fated brothers checkpoint 2 fights at the upper position, so range is measured from
			// there.
			anchor = sequence.getCheckpoint() == 2 ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
		}
		// Squared distance avoids a square root; 96 * 96 = 9216.
		if (!isActiveTracked(owner, missionId) || squaredDistance(owner, anchor) > 96.0 * 96.0) {
			return false;
		}
		// The attempt is fetched again so that an id from an earlier attempt is rejected.
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentPrivateItachiCombatAttempt(owner, itachi);
		return attempt != null && expectedAttemptId.equals(attempt.getAttemptId()) && !attempt.isTransitioning();
	}

	/**
	 * Tags the entity in persistent data so later checks can link it to its attempt and owner.
	 * Attempt data always lives in the overworld, whatever dimension the fight is in.
	 */
	public static boolean registerHuntJutsuEntity(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner, Entity entity, java.util.UUID expectedAttemptId) {
		if (entity == null || entity.field_70170_p != itachi.field_70170_p || !isValidHuntItachiJutsuCast(itachi, owner, expectedAttemptId)) {
			return false;
		}
		ServerWorld overworld = owner.func_184102_h() == null ? null : owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return false;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		String missionId = privateItachiMissionId(itachi);
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(data, owner.func_110124_au(), missionId);
		if (attempt == null || !expectedAttemptId.equals(attempt.getAttemptId())) {
			return false;
		}
		entity.getPersistentData().func_186854_a("iceeramen_hunt_source_attempt", expectedAttemptId);
		entity.getPersistentData().func_186854_a("iceeramen_hunt_source_owner", owner.func_110124_au());
		entity.getPersistentData().func_74778_a("iceeramen_hunt_source_mission", missionId);
		entity.getPersistentData().func_74757_a("iceeramen_hunt_private_effect", true);
		// Listing the entity on the attempt is what lets isCurrentHuntJutsuEntity accept it.
		attempt.addActiveProjectileId(entity.func_110124_au());
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			data.markFatedBrothersDirty();
		} else {
			data.markHuntForItachiDirty();
		}
		return true;
	}

	/**
	 * Marks data dirty only when the entity was actually listed on the attempt.
	 */
	public static void unregisterHuntJutsuEntity(Entity entity) {
		if (!isHuntJutsuEntity(entity) || entity.func_184102_h() == null) {
			return;
		}
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner");
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		String missionId = entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission");
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(data, ownerId, missionId);
		if (attempt != null && attempt.getActiveProjectileIds().contains(entity.func_110124_au())) {
			attempt.removeActiveProjectileId(entity.func_110124_au());
			if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
				data.markFatedBrothersDirty();
			} else {
				data.markHuntForItachiDirty();
			}
		}
	}

	/**
	 * All four tags must be present, and the mission must be one of the two Itachi fights.
	 */
	public static boolean isHuntJutsuEntity(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_186855_b("iceeramen_hunt_source_attempt") && entity.getPersistentData().func_186855_b("iceeramen_hunt_source_owner")
				&& ("iceeramen:sasuke_hunt_for_itachi".equals(entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission")) || "iceeramen:sasuke_fated_brothers".equals(entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission"))) && entity.getPersistentData().func_74767_n("iceeramen_hunt_private_effect");
	}

	/**
	 * Records the attempt on the player only when a current hunt entity hits its own owner.
	 */
	public static void markHuntShacklingStatus(@Nullable Entity source, @Nullable LivingEntity target) {
		if (!isCurrentHuntJutsuEntity(source) || !(target instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity owner = getHuntPrivateViewer(source);
		if (owner == null || owner != target) {
			return;
		}
		target.getPersistentData().func_186854_a("iceeramen_hunt_shackling_attempt", source.getPersistentData().func_186857_a("iceeramen_hunt_source_attempt"));
	}

	/**
	 * Clears shackling only if it belongs to this attempt, either through the player marker or
	 * through a private shackling session; shackling from other sources is left alone.
	 */
	private static void clearHuntShacklingStatus(ServerPlayerEntity owner, @Nullable java.util.UUID attemptId) {
		if (owner == null || attemptId == null) {
			return;
		}
		boolean legacyMarked = owner.getPersistentData().func_186855_b("iceeramen_hunt_shackling_attempt")
				&& attemptId.equals(owner.getPersistentData().func_186857_a("iceeramen_hunt_shackling_attempt"));
		if (!legacyMarked && !ShacklingStakesStatusSystem.isPrivateMissionSession(owner, attemptId)) {
			return;
		}
		ShacklingStakesStatusSystem.clear(owner);
		owner.getPersistentData().func_82580_o("iceeramen_hunt_shackling_attempt");
	}

	/**
	 * Current means: the owner is online in the same dimension and still tracks the mission, and
	 * the attempt is active, not transitioning, has the same id and still lists this entity.
	 */
	public static boolean isCurrentHuntJutsuEntity(@Nullable Entity entity) {
		if (!isHuntJutsuEntity(entity) || entity.func_184102_h() == null || !(entity.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner");
		java.util.UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_attempt");
		String missionId = entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (owner == null || overworld == null || owner.field_70170_p != entity.field_70170_p || !isActiveTracked(owner, missionId)) {
			return false;
		}
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(ClanMissionWorldData.get(overworld), ownerId, missionId);
		if (attempt == null || !attempt.isActive() || attempt.isTransitioning() || !attemptId.equals(attempt.getAttemptId()) || !attempt.getActiveProjectileIds().contains(entity.func_110124_au())) {
			return false;
		}
		// A non-projectile, or a shooter that is not a shinobi NPC, passes; an NPC shooter must be
		// the owner's current private Itachi actor.
		Entity shooter = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		return !(shooter instanceof ShinobiNpcEntity.CustomEntity) || isCurrentPrivateItachiActor(owner, (ShinobiNpcEntity.CustomEntity) shooter);
	}

	@Nullable
	public static ServerPlayerEntity getHuntPrivateViewer(@Nullable Entity entity) {
		if (entity == null || entity.func_184102_h() == null) return null;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && (isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) entity) || isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) entity))) {
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
			UUID ownerId = actor.getOwnerUUID();
			ServerPlayerEntity owner = ownerId == null ? null : entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
			// Hunt and Fated Brothers actors are visible only to their online owner, and only
			// while they are that owner's current actor.
			return (owner != null && isCurrentPrivateItachiActor(owner, actor)) ? owner : null;
		}
		if (!isCurrentHuntJutsuEntity(entity)) return null;
		// Hunt jutsu entities resolve their viewer from the owner id stored in their data.
		return entity.func_184102_h().func_184103_al().func_177451_a(entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner"));
	}

	@Nullable
	public static UUID getSeveringSaiJutsuAttemptId(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner) {
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(owner, sai);
		return attempt == null || !isValidSeveringSaiJutsuCast(sai, owner, attempt.getAttemptId()) ? null : attempt.getAttemptId();
	}

	public static boolean isValidSeveringSaiJutsuCast(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner, @Nullable UUID expectedAttemptId) {
		// A dead or spectating owner, a Sai in another world, a non-core Sai, or a Sai that is
		// rooted or silenced can never cast.
		if (sai == null || owner == null || expectedAttemptId == null || !sai.func_70089_S() || !owner.func_70089_S() || owner.func_175149_v()
				|| sai.field_70170_p != owner.field_70170_p || !(sai.field_70170_p instanceof ServerWorld)
				|| !"sasuke_severing_bonds_sai".equals(sai.getTemplateId())
				|| !isSeveringBondsCore(sai) || CombatControlStatusSystem.isMovementRooted(sai) || CombatControlStatusSystem.isJutsuSilenced(sai)) {
			return false;
		}
		// The 96-block radius is compared squared (9216) so no square root is needed.
		if (!isActiveTracked(owner, "iceeramen:sasuke_severing_bonds") || squaredDistance(owner, SEVERING_BONDS_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(owner, sai);
		// bit 4 of the dead mask must be clear for the cast to count
		return attempt != null && expectedAttemptId.equals(attempt.getAttemptId()) && sai.func_110124_au().equals(attempt.getSaiId())
				&& (attempt.getDeadMask() & SEVERING_SAI_MASK) == 0;
	}

	public static boolean registerSeveringSaiJutsuEntity(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner, Entity entity, UUID expectedAttemptId) {
		if (entity == null || entity.field_70170_p != sai.field_70170_p || !isValidSeveringSaiJutsuCast(sai, owner, expectedAttemptId)) return false;
		// Attempt data always lives in the overworld's saved data, whatever world the player is
		// in.
		ServerWorld overworld = owner.func_184102_h() == null ? null : owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(owner.func_110124_au());
		// The stored attempt is read again so the caller's id must still match it before the
		// entity is tagged.
		if (attempt == null || !expectedAttemptId.equals(attempt.getAttemptId())) return false;
		entity.getPersistentData().func_186854_a("iceeramen_severing_source_attempt", expectedAttemptId);
		entity.getPersistentData().func_186854_a("iceeramen_severing_source_owner", owner.func_110124_au());
		attempt.addSaiJutsuEntityId(entity.func_110124_au());
		// Without marking dirty, the added id would not be saved with the world data.
		data.markSeveringBondsDirty();
		return true;
	}

	public static void unregisterSeveringSaiJutsuEntity(Entity entity) {
		// Entities lacking either tag are ignored. Ids the attempt does not track cause no write.
		if (entity == null || !hasSeveringSaiJutsuMetadata(entity) || entity.func_184102_h() == null) return;
		UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner");
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
		if (attempt != null && attempt.getSaiJutsuEntityIds().contains(entity.func_110124_au())) {
			attempt.removeSaiJutsuEntityId(entity.func_110124_au());
			data.markSeveringBondsDirty();
		}
	}

	public static boolean isCurrentSeveringSaiJutsuEntity(Entity entity) {
		if (!hasSeveringSaiJutsuMetadata(entity) || entity.func_184102_h() == null || !(entity.field_70170_p instanceof ServerWorld)) return false;
		UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner");
		UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_attempt");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (owner == null || overworld == null || owner.field_70170_p != entity.field_70170_p
				|| !isActiveTracked(owner, "iceeramen:sasuke_severing_bonds")) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || !attemptId.equals(attempt.getAttemptId())
				|| !attempt.getSaiJutsuEntityIds().contains(entity.func_110124_au()) || attempt.getSaiId() == null) return false;
		// Only a projectile whose shooter is the attempt's Sai can be current. Tagged
		// non-projectiles always fail here.
		Entity shooter = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		if (!(shooter instanceof ShinobiNpcEntity.CustomEntity) || !attempt.getSaiId().equals(shooter.func_110124_au())) return false;
		ShinobiNpcEntity.CustomEntity sai = (ShinobiNpcEntity.CustomEntity) shooter;
		return sai.func_70089_S() && sai.belongsToMission(attemptId) && "sasuke_severing_bonds_sai".equals(sai.getTemplateId())
				&& squaredDistance(owner, SEVERING_BONDS_POS) <= 96.0D * 96.0D;
	}

	/**
	 * Only the tags are checked, not whether the attempt is still live.
	 */
	public static boolean isSeveringSaiJutsuEntity(@Nullable Entity entity) {
		return hasSeveringSaiJutsuMetadata(entity);
	}

	public static boolean isCurrentSeveringSaiJutsuCharge(Entity entity) {
		if (!isCurrentSeveringSaiJutsuEntity(entity)) return false;
		// This cast cannot fail, because the current check above already required a projectile.
		Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
		return shooter instanceof ShinobiNpcEntity.CustomEntity && !CombatControlStatusSystem.isMovementRooted(shooter)
				&& !CombatControlStatusSystem.isJutsuSilenced(shooter);
	}

	@Nullable
	public static ServerPlayerEntity getSeveringSaiPrivateViewer(Entity entity) {
		if (entity == null || entity.func_184102_h() == null) return null;
		if (hasSeveringSaiJutsuMetadata(entity)) {
			// A tagged entity shows to its owner only while it is still current. Stale tagged
			// entities show to nobody.
			if (!isCurrentSeveringSaiJutsuEntity(entity)) return null;
			return entity.func_184102_h().func_184103_al().func_177451_a(entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner"));
		}
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !"sasuke_severing_bonds_sai".equals(((ShinobiNpcEntity.CustomEntity) entity).getTemplateId())) return null;
		ShinobiNpcEntity.CustomEntity sai = (ShinobiNpcEntity.CustomEntity) entity;
		UUID ownerId = sai.getOwnerUUID();
		ServerPlayerEntity owner = ownerId == null ? null : entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		// An untagged Sai shows only to its online owner while that owner has a matching attempt.
		return owner != null && currentSeveringAttempt(owner, sai) != null ? owner : null;
	}

	private static boolean hasSeveringSaiJutsuMetadata(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_186855_b("iceeramen_severing_source_attempt") && entity.getPersistentData().func_186855_b("iceeramen_severing_source_owner");
	}

	private static boolean isCurrentContactActor(@Nullable ServerPlayerEntity player, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (player == null || npc == null || !isContactOrochimaru(npc) || !player.func_110124_au().equals(npc.getOwnerUUID()) || !isActiveAtStage(player, "iceeramen:sasuke_orochimaru_invitation", "contact"))
			return false;
		CompoundNBT invitation = mission(playerRoot(player), "iceeramen:sasuke_orochimaru_invitation");
		// The NPC must be the exact contact actor recorded in the mission data. Without that key,
		// nothing matches.
		return invitation.func_186855_b("contact_actor_id") && npc.func_110124_au().equals(invitation.func_186857_a("contact_actor_id"));
	}

	public static boolean isPrisoner(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_sound_prisoner".equals(npc.getTemplateId()) && "clan_mission_sound_prisoner".equals(npc.getEncounterType());
	}

	public static boolean isSeveringBondsCore(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !"clan_mission_severing_bonds".equals(npc.getEncounterType())) return false;
		String template = npc.getTemplateId();
		return "sasuke_severing_bonds_naruto".equals(template) || "sasuke_severing_bonds_sakura".equals(template) || "sasuke_severing_bonds_sai".equals(template);
	}

	public static boolean isSeveringBondsClone(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_severing_bonds_naruto_clone".equals(npc.getTemplateId()) && "clan_mission_severing_bonds_clone".equals(npc.getEncounterType());
	}

	public static boolean isSeveringBondsActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isSeveringBondsCore(npc) || isSeveringBondsClone(npc);
	}

	public static boolean isSurpassingSerpentOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_surpassing_serpent_orochimaru".equals(npc.getTemplateId()) && "clan_mission_surpassing_serpent".equals(npc.getEncounterType());
	}

	/**
	 * The restriction follows the attempt's active flag only, not the player's position or world.
	 */
	public static boolean isSeveringBondsRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive();
	}

	public static boolean isSurpassingSerpentRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive();
	}

	public static boolean isHuntForItachiRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
		ClanMissionWorldData.FatedBrothersAttempt fated = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		// Either an active Hunt for Itachi attempt or an active Fated Brothers attempt restricts
		// the player.
		return attempt != null && attempt.isActive() || fated != null && fated.isActive();
	}

	private static boolean isAuthorizedSurpassingSerpentSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null || !npc.getOwnerUUID().equals(player.func_110124_au()) || !isSurpassingSerpentCombatActive(player) || player.field_70170_p != npc.field_70170_p || squaredDistance(player, SURPASSING_SERPENT_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = currentSurpassingSerpentAttempt(player, npc);
		// While the attempt is transitioning, no damage is authorized.
		if (attempt == null || attempt.isTransitioning()) return false;
		// Damage that resolves to a clan NPC through either source is refused here. Severing Bonds
		// refuses only its own actors, so other clan NPCs still reach its attempt checks.
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null) directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null) return false;
		// Only the immediate source gets the direct-attribution allowance. A projectile with no
		// other shooter, or a non-projectile with no responsible player, counts only when the
		// hit's true source is the owner.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToSurpassingSerpentAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false)
				&& belongsToSurpassingSerpentAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, directlyAttributedToPlayer);
	}

	private static boolean belongsToSurpassingSerpentAttempt(@Nullable Entity entity, ClanMissionWorldData.SurpassingSerpentAttempt attempt, ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		// Players and absent sources always pass this check. Whether the hit is tied to the owner
		// is decided by the caller's other conditions.
		if (entity == null || entity instanceof ServerPlayerEntity) return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) entity)) return false;
		CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_serpent_source_attempt")) return attempt.getAttemptId() != null && attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_serpent_source_attempt"));
		// Sources flagged as preexisting, or any source while the attempt has no id, are never
		// bound.
		if (sourceData.func_74767_n("iceeramen_serpent_preexisting_source") || attempt.getAttemptId() == null) return false;
		// entities that existed before the attempt started cannot be bound to it
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		// The attempt's own age plus two ticks of slack is the oldest an unstamped entity may be.
		// Example: an attempt that started 100 ticks ago accepts an entity aged 102 and refuses
		// one aged 103. The clamp above keeps the age at zero or more if the world time is behind
		// the recorded start tick.
		if (entity.field_70173_aa > attemptAge + 2L) return false;
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// A shooter must itself belong to the attempt, checked without the direct allowance.
			// Skipping a projectile that is its own shooter keeps the recursion finite.
			if (shooter != null && shooter != entity) {
				if (!belongsToSurpassingSerpentAttempt(shooter, attempt, world, owner, false)) return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			// For a non-projectile, any responsible player must be the owner. With no responsible
			// player, the entity counts only under direct attribution.
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au())) return false;
			if (responsible == null && !directlyAttributedToPlayer) return false;
		}
		// Stamping the attempt id means later hits take the fast path above and skip the age test.
		// An entity kept from an earlier attempt carries a different id and is refused there.
		sourceData.func_186854_a("iceeramen_serpent_source_attempt", attempt.getAttemptId());
		return true;
	}

	private static boolean isAuthorizedSeveringSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null || !npc.getOwnerUUID().equals(player.func_110124_au())) return false;
		if (!isActiveTracked(player, "iceeramen:sasuke_severing_bonds") || player.field_70170_p != npc.field_70170_p || squaredDistance(player, SEVERING_BONDS_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(player, npc);
		if (attempt == null) return false;
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null) directClanSource = resolveClanNpcSource(immediateSource);
		if (isSeveringBondsActor(directClanSource)) return false;
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToSeveringAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false)
				&& belongsToSeveringAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, directlyAttributedToPlayer);
	}

	private static boolean isAuthorizedItachiAnbuSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID()==null || !npc.getOwnerUUID().equals(player.func_110124_au()) || player.field_70170_p != npc.field_70170_p || !isActiveTracked(player, "iceeramen:itachi_shackling_stakes_mission") || !isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush") || squaredDistance(player, ITACHI_ANBU_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = currentItachiAnbuAttempt(player, npc);
		// Once the roll is resolved, further damage no longer counts.
		if (attempt == null || attempt.isRollResolved()) return false;
		ShinobiNpcEntity.CustomEntity clan = resolveClanNpcSource(trueSource); if (clan == null) clan = resolveClanNpcSource(immediateSource); if (clan != null) return false;
		boolean direct = trueSource == player; return belongsToItachiAnbuAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false) && belongsToItachiAnbuAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, direct);
	}

	private static boolean isAuthorizedItachiNightSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		// The player must stay within a 24-block margin of the district while at this stage.
		if (npc == null || player == null || npc.getOwnerUUID()==null || !npc.getOwnerUUID().equals(player.func_110124_au()) || player.field_70170_p != npc.field_70170_p || !isActiveTracked(player, "iceeramen:itachi_night_of_tragedy") || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district") || !isWithinItachiDistrictMargin(player, 24)) return false;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, npc); if (attempt == null) return false;
		ShinobiNpcEntity.CustomEntity clan = resolveClanNpcSource(trueSource); if (clan == null) clan = resolveClanNpcSource(immediateSource); if (clan != null) return false;
		boolean direct = trueSource == player; return belongsToItachiNightAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false) && belongsToItachiNightAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, direct);
	}

	/**
	 * Decides whether a damage source counts toward this player's night attempt. The first
	 * accepted non-player source is stamped with the attempt and owner ids, so later calls read
	 * the stamp instead of re-deriving it.
	 */
	private static boolean belongsToItachiNightAttempt(@Nullable Entity entity, ClanMissionWorldData.ItachiNightAttempt attempt,
			ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		// A null source has no attacker to check, so it is accepted.
		if (entity == null)
			return true;
		if (entity instanceof ServerPlayerEntity)
			return owner.func_110124_au().equals(entity.func_110124_au());
		// The mission's own actors never count as a source, even when they carry a stamp.
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity) entity))
			return false;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		// A stamped source is judged only by its stamp. It must match the current attempt id, and
		// the owner too when an owner was stamped. A stale stamp from an earlier attempt always
		// fails.
		if (sourceData.func_186855_b("iceeramen_itachi_night_source_attempt"))
			return attempt.getAttemptId() != null
					&& attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_itachi_night_source_attempt"))
					&& (!sourceData.func_186855_b("iceeramen_itachi_night_source_owner")
							|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_itachi_night_source_owner")));
		if (attempt.getAttemptId() == null)
			return false;
		boolean ownedCombatant = entity instanceof ShadowCloneEntity || ShinobiSquadSystem.isSquadNpc(entity);
		// Clamped at 0 so a start tick later than the world time cannot give a negative age. For
		// example, a start at 1000 and a world time of 1050 give an age of 50, so a source with
		// field_70173_aa of 53 is rejected and 52 is accepted. Shadow clones and squad NPCs skip
		// this check.
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (!ownedCombatant && entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			// A projectile is judged by its shooter, and the shooter is never treated as direct. A
			// projectile with no shooter, or one that is its own shooter, counts only when the
			// caller marked it as direct.
			if (shooter != null && shooter != entity) {
				if (!belongsToItachiNightAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible == null || !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
		}
		// The stamp is written only after every check has passed, so a rejected source stays
		// unstamped and is re-evaluated on its next hit.
		sourceData.func_186854_a("iceeramen_itachi_night_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_itachi_night_source_owner", owner.func_110124_au());
		return true;
	}

	/**
	 * Same rules as the night variant, with one difference: any player is accepted here, not just
	 * the owner.
	 */
	private static boolean belongsToItachiAnbuAttempt(@Nullable Entity entity, ClanMissionWorldData.ItachiAnbuAttempt attempt, ServerWorld world,
			ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiAnbuActor((ShinobiNpcEntity.CustomEntity) entity))
			return false;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_itachi_anbu_source_attempt"))
			return attempt.getAttemptId() != null && attempt.getAttemptId()
					.equals(sourceData.func_186857_a("iceeramen_itachi_anbu_source_attempt"))
					&& (!sourceData.func_186855_b("iceeramen_itachi_anbu_source_owner")
					|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_itachi_anbu_source_owner")));
		if (attempt.getAttemptId() == null)
			return false;
		boolean ownedCombatant = entity instanceof ShadowCloneEntity || ShinobiSquadSystem.isSquadNpc(entity);
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (!ownedCombatant && entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			if (shooter != null && shooter != entity) {
				if (!belongsToItachiAnbuAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible == null || !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
		}
		sourceData.func_186854_a("iceeramen_itachi_anbu_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_itachi_anbu_source_owner", owner.func_110124_au());
		return true;
	}

	private static boolean isCurrentItachiAnbuActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiAnbuAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiAnbuAttempt currentItachiAnbuAttempt(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Only the owner's own NPC qualifies, and only in the world returned for
		// World.field_234918_g_, where ClanMissionWorldData is kept.
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		java.util.UUID id = npc.func_110124_au();
		return id.equals(attempt.getBladeId()) || id.equals(attempt.getFlankerId())
				|| id.equals(attempt.getSupportId()) ? attempt : null;
	}

	private static boolean isCurrentItachiNightActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiNightAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiNightAttempt currentItachiNightAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID())
				|| !isItachiNightActor(npc))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(overworld).getItachiNightAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		// A negative slot means the NPC holds no actor slot. It must also match the roster entry
		// for that slot, not just be listed.
		int slot = attempt.findActorSlot(npc.func_110124_au());
		return slot >= 0 && matchesItachiNightActor(attempt, npc, attempt.getRosterIndex(slot))
				? attempt : null;
	}

	private static boolean isCurrentItachiDanzoActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || !isItachiDanzo(npc) || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return false;
		// Unlike the other actors, Danzo is checked against the player's own mission data, not
		// ClanMissionWorldData.
		net.minecraft.nbt.CompoundNBT night = mission(playerRoot(owner), "iceeramen:itachi_night_of_tragedy");
		return night.func_186855_b("danzo_actor_id")
				&& npc.func_110124_au().equals(night.func_186857_a("danzo_actor_id"));
	}

	private static boolean isCurrentItachiShisuiActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiShisuiAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiShisuiAttempt currentItachiShisuiAttempt(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = ClanMissionWorldData.get(overworld).getItachiShisuiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Lookup by id for when only the actor's UUID is known. The owner must be in the overworld,
	 * and unlike the entity overload, the attempt id and mission membership are not checked.
	 */
	@Nullable
	private static ClanMissionWorldData.ItachiShisuiAttempt currentItachiShisuiAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable java.util.UUID actorId) {
		if (owner == null || actorId == null || owner.func_184102_h() == null)
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || owner.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = ClanMissionWorldData.get(overworld)
				.getItachiShisuiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && actorId.equals(attempt.getActorId())
				? attempt : null;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedItachiShisuiActor(ServerWorld world, ClanMissionWorldData.ItachiShisuiAttempt attempt) {
		if (attempt == null || attempt.getActorId() == null)
			return null;
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		// The loaded entity must be alive and still belong to the attempt's owner and mission.
		// Otherwise it is ignored even though the id matches.
		return npc.func_70089_S() && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(attempt.getOwnerId())
				&& attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId())
				&& isItachiShisui(npc) ? npc : null;
	}

	public static boolean isItachiAnbuProjectile(@Nullable Entity entity) {
		// All three tags are required. This guarantees that getItachiAnbuPrivateViewer finds both
		// ids present.
		return entity != null && entity.getPersistentData().func_74767_n("iceeramen_itachi_anbu_projectile")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_anbu_source_attempt")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_anbu_source_owner");
	}

	@Nullable
	public static ServerPlayerEntity getItachiAnbuPrivateViewer(@Nullable Entity entity) {
		if (!isItachiAnbuProjectile(entity) || entity.func_184102_h() == null)
			return null;
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_owner");
		java.util.UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_attempt");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (owner == null || overworld == null)
			return null;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(ownerId);
		// The owner is returned only while the stamped attempt is still the active one. A
		// projectile from an earlier attempt gets null.
		return attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId()) ? owner : null;
	}

	public static boolean canItachiAnbuProjectileImpact(@Nullable Entity projectile, @Nullable Entity hit) {
		// Projectiles without the Anbu tags are not restricted here.
		if (!isItachiAnbuProjectile(projectile))
			return true;
		ServerPlayerEntity owner = getItachiAnbuPrivateViewer(projectile);
		// If the owner cannot be resolved, func_70106_y is called on the projectile and the impact
		// is refused.
		if (owner == null) {
			projectile.func_70106_y();
			return false;
		}
		// During root_ambush, in the owner's world, the projectile may hit only its owner.
		if (projectile.field_70170_p == owner.field_70170_p
				&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
			return hit == owner;
		projectile.func_70106_y();
		return false;
	}

	/**
	 * Unlike the Itachi variants, the mission's actors count as valid sources, and no owner id is
	 * stamped. Shadow clones and squad NPCs get no exemption from the age check.
	 */
	private static boolean belongsToSeveringAttempt(@Nullable Entity entity, ClanMissionWorldData.SeveringBondsAttempt attempt,
			ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) entity))
			return true;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_severing_source_attempt"))
			return attempt.getAttemptId() != null && attempt.getAttemptId()
					.equals(sourceData.func_186857_a("iceeramen_severing_source_attempt"));
		// Sources marked as preexisting are always rejected, even if they are fresh.
		if (sourceData.func_74767_n("iceeramen_severing_preexisting_source") || attempt.getAttemptId() == null)
			return false;
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			if (shooter != null && shooter != entity) {
				if (!belongsToSeveringAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			// A source with no responsible player is still accepted when it is directly
			// attributed. A different responsible player always rejects it.
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
			if (responsible == null && !directlyAttributedToPlayer)
				return false;
		}
		sourceData.func_186854_a("iceeramen_severing_source_attempt", attempt.getAttemptId());
		return true;
	}

	/**
	 * Returns true for sources that may never contribute, whatever their stamps say.
	 */
	private static boolean isDisallowedPermanentSource(@Nullable Entity entity) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return false;
		// Checked before the squad and MobEntity tests, so shadow clones are always allowed.
		if (entity instanceof ShadowCloneEntity)
			return false;
		if (ShinobiSquadSystem.isSquadNpc(entity))
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && !isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) entity))
			return true;
		if (entity instanceof net.minecraft.entity.MobEntity)
			return true;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			// A projectile takes on its shooter's status. A self-shooting projectile is allowed.
			return shooter != entity && isDisallowedPermanentSource(shooter);
		}
		return false;
	}

	private static boolean isCurrentSeveringActor(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
		return currentSeveringAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.SeveringBondsAttempt currentSeveringAttempt(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
		// Unlike the other lookups, the NPC's world is not compared with the overworld here.
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null)
			return null;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		java.util.UUID actorId = npc.func_110124_au();
		// Any listed clone id also counts as a Severing Bonds actor.
		return actorId.equals(attempt.getNarutoId()) || actorId.equals(attempt.getSakuraId())
				|| actorId.equals(attempt.getSaiId()) || attempt.getCloneIds().contains(actorId)
				? attempt : null;
	}

	private static boolean isCurrentSurpassingSerpentActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentSurpassingSerpentAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.SurpassingSerpentAttempt currentSurpassingSerpentAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = ClanMissionWorldData.get(overworld)
				.getSurpassingSerpentAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	private static boolean isAuthorizedHuntSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player,
			@Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null
				|| !npc.getOwnerUUID().equals(player.func_110124_au()) || !isHuntCombatActive(player)
				|| player.field_70170_p != npc.field_70170_p || squaredDistance(player, HUNT_ITACHI_POS) > 96.0d * 96.0d)
			return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, npc);
		if (attempt == null || attempt.isTransitioning())
			return false;
		// Any hit traced to a clan NPC, through either source, is refused outright.
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null)
			directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null)
			return false;
		// Only the immediate source can be direct, and only when the true source is the player
		// itself. The true source is always checked as indirect.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToHuntAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player,
				false, "iceeramen:sasuke_hunt_for_itachi")
				&& belongsToHuntAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player,
				directlyAttributedToPlayer, "iceeramen:sasuke_hunt_for_itachi");
	}

	/**
	 * Decides whether damage to a Fated Brothers NPC counts toward the owner's attempt. The NPC
	 * must belong to this player's live Fated Brothers sequence, combat must be running, and both
	 * must share a world within 96 blocks of the anchor. Every non-player source must also be tied
	 * to the current attempt.
	 */
	private static boolean isAuthorizedFatedBrothersSource(ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		FatedBrothersAttempt sequence = currentFatedBrothersAttempt(player, npc);
		// At checkpoint 2 the fight is measured from the Fated Brothers position. Every other
		// checkpoint uses the Hunt for Itachi position, so moving either constant changes the
		// allowed arena.
		BlockPos anchor = sequence != null && sequence.getCheckpoint() == 2
				? FATED_BROTHERS_ITACHI_POS
				: HUNT_ITACHI_POS;
		// Comparing squared distances skips a square root: 96 * 96 = 9216, so a player 97 blocks
		// away (9409) is rejected.
		if (npc == null || player == null || npc.getOwnerUUID() == null || sequence == null
				|| !npc.getOwnerUUID().equals(player.func_110124_au()) || !isFatedBrothersCombatActive(player)
				|| player.field_70170_p != npc.field_70170_p || squaredDistance(player, anchor) > 96.0D * 96.0D)
			return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = sequence.getCombat();
		if (attempt.isTransitioning())
			return false;
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null)
			directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null) // damage sourced from clan NPCs is never authorized
			return false;
		// Only the immediate source may lean on the player being the true source. The true source
		// itself is always checked without that allowance.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToHuntAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false,
						"iceeramen:sasuke_fated_brothers")
				&& belongsToHuntAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player,
						directlyAttributedToPlayer, "iceeramen:sasuke_fated_brothers");
	}

	/**
	 * Returns true for null or player sources and never for Hunt or Fated Brothers actors. An
	 * entity already tagged is judged only by the stored attempt id and, if present, the stored
	 * owner. Untagged entities must be younger than the attempt and tied to the owner, and on
	 * success they are tagged so later hits take the tagged path.
	 */
	private static boolean belongsToHuntAttempt(@Nullable Entity entity, HuntForItachiAttempt attempt, ServerWorld world,
			ServerPlayerEntity owner, boolean directlyAttributedToPlayer, String missionId) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && (isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) entity)
				|| isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) entity)))
			return false;
		CompoundNBT sourceData = entity.getPersistentData();
		// Once tagged, the age, shooter and party checks below are not run again for this entity.
		if (sourceData.func_186855_b("iceeramen_hunt_source_attempt"))
			return attempt.getAttemptId() != null
					&& attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_hunt_source_attempt")) && (!sourceData.func_186855_b("iceeramen_hunt_source_owner")
							|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_hunt_source_owner")));
		if (sourceData.func_74767_n("iceeramen_hunt_preexisting_source") || attempt.getAttemptId() == null)
			return false;
		// Math.max keeps the age at zero if the recorded start tick is ahead of the world clock.
		// Example: started at 1000, now 1100, age 100, so an entity with tick count 102 passes and
		// 103 is rejected.
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (entity.field_70173_aa > attemptAge + 2L)
			return false; // entities that existed before the attempt started are not trusted
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// Excluding a self-shooter stops the recursion from looping on the same projectile.
			// The shooter is checked without the direct-attribution allowance.
			if (shooter != null && shooter != entity) {
				if (!belongsToHuntAttempt(shooter, attempt, world, owner, false, missionId))
					return false;
			} else if (!directlyAttributedToPlayer)
				return false;
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
			// An entity no player is responsible for passes only when the hit is attributed
			// straight to the owner.
			if (responsible == null && !directlyAttributedToPlayer)
				return false;
		}
		// The mission id is stored alongside the attempt and owner, but the tagged check above
		// reads only attempt and owner.
		sourceData.func_186854_a("iceeramen_hunt_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_hunt_source_owner", owner.func_110124_au());
		sourceData.func_74778_a("iceeramen_hunt_source_mission", missionId);
		return true;
	}

	private static boolean isHuntAtStage(@Nullable ServerPlayerEntity player, String stage) {
		return player != null && isActiveAtStage(player, "iceeramen:sasuke_hunt_for_itachi", stage);
	}

	/**
	 * Hunt combat counts only for roles 2 and 4, in the overworld, and not while the attempt is
	 * transitioning.
	 */
	private static boolean isHuntCombatActive(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_hunt_for_itachi"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive() && (attempt.getRole() == 2
				|| attempt.getRole() == 4) && !attempt.isTransitioning();
	}

	private static boolean isFatedBrothersCombatActive(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_fated_brothers"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		FatedBrothersAttempt sequence = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		return sequence != null && sequence.isActive() && sequence.getCombat().isActive()
				&& !sequence.getCombat().isTransitioning();
	}

	private static boolean isCurrentFatedBrothersActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentFatedBrothersAttempt(owner, npc) != null;
	}

	@Nullable
	private static FatedBrothersAttempt currentFatedBrothersAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Requires the NPC itself to be in the overworld. The owner's own world is not checked
		// here.
		if (owner == null || npc == null || owner.func_184102_h() == null || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()) || !isFatedBrothersActor(npc))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		FatedBrothersAttempt sequence = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(owner.func_110124_au());
		HuntForItachiAttempt combat = sequence == null ? null : sequence.getCombat();
		// The NPC must carry the combat attempt id and be the recorded actor. An NPC left over
		// from an earlier attempt fails both.
		return sequence != null && sequence.isActive() && combat != null && combat.isActive()
				&& combat.getAttemptId() != null && npc.belongsToMission(combat.getAttemptId())
				&& npc.func_110124_au().equals(combat.getActorId()) ? sequence : null;
	}

	@Nullable
	private static HuntForItachiAttempt currentPrivateItachiCombatAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Fated Brothers actors resolve through their sequence's combat. Anything else, including
		// null, falls through to the Hunt lookup.
		if (isFatedBrothersActor(npc)) {
			FatedBrothersAttempt sequence = currentFatedBrothersAttempt(owner, npc);
			return sequence == null ? null : sequence.getCombat();
		}
		return currentHuntAttempt(owner, npc);
	}

	private static boolean isCurrentPrivateItachiActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentPrivateItachiCombatAttempt(owner, npc) != null;
	}

	/**
	 * Any NPC that is not a Fated Brothers actor, including null, maps to the Hunt mission id.
	 */
	private static String privateItachiMissionId(@Nullable ShinobiNpcEntity.CustomEntity actor) {
		return isFatedBrothersActor(actor) ? "iceeramen:sasuke_fated_brothers" : "iceeramen:sasuke_hunt_for_itachi";
	}

	@Nullable
	private static HuntForItachiAttempt privateItachiCombatAttempt(ClanMissionWorldData data, UUID ownerId,
			String missionId) {
		if (data == null || ownerId == null)
			return null;
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(ownerId);
			return sequence == null ? null : sequence.getCombat();
		}
		// Mission ids other than the two known ones yield null.
		return "iceeramen:sasuke_hunt_for_itachi".equals(missionId) ? data.getHuntForItachiAttempt(ownerId) : null;
	}

	private static boolean isCurrentHuntActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentHuntAttempt(owner, npc) != null;
	}

	@Nullable
	private static HuntForItachiAttempt currentHuntAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Unlike the NPC overload, this checks the owner's world and matches only the actor id,
	 * without the attempt id.
	 */
	@Nullable
	private static HuntForItachiAttempt currentHuntAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable UUID actorId) {
		if (owner == null || actorId == null || owner.func_184102_h() == null)
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || owner.field_70170_p != overworld)
			return null;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && actorId.equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Template and encounter type must both match, so the same template spawned for another
	 * encounter is not treated as this actor.
	 */
	public static boolean isHuntDeidaraContact(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_deidara_contact".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntItachiShadow(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_shadow".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntItachiContact(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_contact".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntSeriousItachi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_serious".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntDialogueActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntDeidaraContact(npc) || isHuntItachiContact(npc);
	}

	public static boolean isHuntCombatItachi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntItachiShadow(npc) || isHuntSeriousItachi(npc);
	}

	public static boolean isHuntForItachiActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntDialogueActor(npc) || isHuntCombatItachi(npc);
	}

	public static boolean isFatedBrothersActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Accepts the serious Hunt Itachi template too. The encounter type is what separates it
		// from the Hunt actor.
		return npc != null && "clan_mission_fated_brothers".equals(npc.getEncounterType()) && (
				"sasuke_hunt_itachi_serious".equals(npc.getTemplateId())
						|| "sasuke_fated_brothers_itachi".equals(npc.getTemplateId()));
	}

	public static boolean isItachiFugaku(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_fugaku_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_fugaku".equals(npc.getEncounterType());
	}

	public static boolean isItachiHiruzen(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_hiruzen_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_hiruzen".equals(npc.getEncounterType());
	}

	public static boolean isItachiDanzo(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_danzo_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_danzo".equals(npc.getEncounterType());
	}

	public static boolean isItachiAnbuActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "clan_mission_itachi_anbu_ambush".equals(npc.getEncounterType()) && (
				"itachi_anbu_blade_leader".equals(npc.getTemplateId())
						|| "itachi_anbu_flanker".equals(npc.getTemplateId())
						|| "itachi_anbu_ranged_support".equals(npc.getTemplateId()));
	}

	public static boolean isItachiShisui(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_shisui_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_shisui".equals(npc.getEncounterType());
	}

	public static boolean isItachiNightActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "clan_mission_itachi_night_of_tragedy".equals(npc.getEncounterType())
				&& ShinobiNpcTemplateRegistry.isNightOfTragedyTemplate(npc.getTemplateId());
	}

	public static boolean isTrainingKakashi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_chidori_training_kakashi".equals(npc.getTemplateId())
				&& "clan_mission_kakashi_training".equals(npc.getEncounterType());
	}

	private static boolean isContactOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_orochimaru_contact".equals(npc.getTemplateId())
				&& "clan_mission_orochimaru_contact".equals(npc.getEncounterType());
	}

	private static boolean isBaseOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_orochimaru_sound_base".equals(npc.getTemplateId())
				&& "clan_mission_orochimaru_base".equals(npc.getEncounterType());
	}

	/**
	 * Three bars tied to a single owner. Each is created visible with that owner already added.
	 */
	private static final class SeveringBossBars {
		private final ServerBossInfo naruto;
		private final ServerBossInfo sakura;
		private final ServerBossInfo sai;

		private SeveringBossBars(ServerPlayerEntity owner) {
			naruto = create("Naruto Uzumaki", BossInfo.Color.YELLOW, owner);
			sakura = create("Sakura Haruno", BossInfo.Color.RED, owner);
			sai = create("Sai", BossInfo.Color.WHITE, owner);
		}

		private static ServerBossInfo create(String name, BossInfo.Color color, ServerPlayerEntity owner) {
			ServerBossInfo bar = new ServerBossInfo(new StringTextComponent(name), color, BossInfo.Overlay.PROGRESS);
			bar.func_186760_a(owner);
			bar.func_186758_d(true);
			return bar;
		}

		private void update(@Nullable LivingEntity narutoActor, @Nullable LivingEntity sakuraActor,
				@Nullable LivingEntity saiActor) {
			update(naruto, narutoActor);
			update(sakura, sakuraActor);
			update(sai, saiActor);
		}

		private static void update(ServerBossInfo bar, @Nullable LivingEntity actor) {
			// A missing or dead actor shows an empty bar. Dividing by at least 1 avoids division
			// by zero when max health is 0, and the clamp keeps the fraction in 0 to 1.
			bar.func_186735_a(actor == null || !actor.func_70089_S() ? 0.0F
					: MathHelper
							.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()), 0.0F, 1.0F));
			// Visibility is set again on every update so a bar hidden earlier reappears.
			bar.func_186758_d(true);
		}

		private void hide() {
			hide(naruto);
			hide(sakura);
			hide(sai);
		}

		private static void hide(ServerBossInfo bar) {
			// Iterates over a copy because removing players changes the bar's own collection.
			for (ServerPlayerEntity player : new ArrayList<>(bar.func_186757_c()))
				bar.func_186761_b(player);
			bar.func_186758_d(false);
		}
	}
}
