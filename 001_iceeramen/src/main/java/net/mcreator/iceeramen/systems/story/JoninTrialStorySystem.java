/*
 * Runs a per-player, multi-stage story trial whose state lives in the player's build data under
 * "story" → "jonin_trial". The trial has four phases: clue investigation, a rescue with escort
 * ambushes, a shared captain hunt for drop credit, and a leadership trial that commands trainees
 * through an ambush. Each public entry point calls ensureInitialized, reads and normalizes the
 * stage string, acts, writes the trial compound back and pushes a menu snapshot. Story NPCs are
 * spawned with the player as owner and tagged with an encounter type, then found again by box
 * scans around the player. Captain damage credit lives in two static maps keyed by the captain's
 * UUID.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {

    /**
     * Stage values stored as plain strings in the trial compound. The phases run roughly in
     * declaration order. normalizeStage turns any value not in this list (including an empty or
     * null read) into LOCKED, so a new stage must be added there as well or it will read back as
     * LOCKED.
     */
    public static final String STAGE_LOCKED = "LOCKED";
    public static final String STAGE_INVESTIGATION_READY = "INVESTIGATION_READY";
    public static final String STAGE_INVESTIGATION_ACTIVE = "INVESTIGATION_ACTIVE";
    public static final String STAGE_INVESTIGATION_REPORT_READY = "INVESTIGATION_REPORT_READY";
    public static final String STAGE_RESCUE_READY = "RESCUE_READY";
    public static final String STAGE_RESCUE_TRAVEL = "RESCUE_TRAVEL";
    public static final String STAGE_RESCUE_ACTIVE = "RESCUE_ACTIVE";
    public static final String STAGE_RESCUE_RETURN = "RESCUE_RETURN";
    public static final String STAGE_ELITE_READY = "ELITE_READY";
    public static final String STAGE_ELITE_HUNT = "ELITE_HUNT";
    public static final String STAGE_ELITE_TURN_IN_READY = "ELITE_TURN_IN_READY";
    public static final String STAGE_LEADERSHIP_READY = "LEADERSHIP_READY";
    public static final String STAGE_LEADERSHIP_TRAVEL = "LEADERSHIP_TRAVEL";
    public static final String STAGE_LEADERSHIP_AMBUSH_ACTIVE = "LEADERSHIP_AMBUSH_ACTIVE";
    public static final String STAGE_LEADERSHIP_REPORT_READY = "LEADERSHIP_REPORT_READY";
    public static final String STAGE_COMPLETE = "COMPLETE";

    /**
     * Encounter types written onto every spawned story NPC. isJoninEncounterType must list all of
     * them, because ownership scans, cleanup and shouldOverrideNpcInteraction decide whether an
     * NPC is part of the story from this value alone.
     */
    public static final String ENCOUNTER_INVESTIGATION = "jonin_investigation";
    public static final String ENCOUNTER_RESCUE_COMRADE = "jonin_rescue_comrade";
    public static final String ENCOUNTER_RESCUE_GUARD = "jonin_rescue_guard";
    public static final String ENCOUNTER_RESCUE_TRACKER = "jonin_rescue_tracker";
    public static final String ENCOUNTER_ELITE_CAPTAIN = "jonin_elite_captain";
    public static final String ENCOUNTER_ELITE_MINION = "jonin_elite_minion";
    public static final String ENCOUNTER_LEADERSHIP_TRAINEE = "jonin_leadership_trainee";
    public static final String ENCOUNTER_LEADERSHIP_AMBUSH = "jonin_leadership_ambush";

    /**
     * Template ids resolved through ShinobiNpcTemplateRegistry. canSpawnStoryNpc only accepts ids
     * that isStoryTemplateId lists, so a template added here must also be added there.
     */
    public static final String TEMPLATE_INJURED_SHINOBI = "jonin_injured_leaf_shinobi";
    public static final String TEMPLATE_RESCUE_COMRADE = "jonin_rescue_leaf_comrade";
    public static final String TEMPLATE_RESCUE_GUARD = "jonin_rescue_guard";
    public static final String TEMPLATE_RESCUE_GUARD_MEIZU = "jonin_rescue_guard_meizu";
    public static final String TEMPLATE_RESCUE_GUARD_NARA = "jonin_rescue_guard_nara";
    public static final String TEMPLATE_RESCUE_GUARD_WATER = "jonin_rescue_guard_water";
    public static final String TEMPLATE_RESCUE_GUARD_FIRE = "jonin_rescue_guard_fire";
    public static final String TEMPLATE_RESCUE_TRACKER = "jonin_rescue_tracker";
    public static final String TEMPLATE_RESCUE_TRACKER_WIND = "jonin_rescue_tracker_wind";
    public static final String TEMPLATE_RESCUE_TRACKER_ABURAME = "jonin_rescue_tracker_aburame";
    public static final String TEMPLATE_CAPTAIN = "jonin_missing_nin_captain";
    public static final String TEMPLATE_CAPTAIN_MINION = "jonin_captain_minion";
    public static final String TEMPLATE_TRAINEE = "jonin_trial_trainee";
    public static final String TEMPLATE_AMBUSH_STRIKER = "jonin_ambush_striker";
    public static final String TEMPLATE_AMBUSH_CONTROLLER = "jonin_ambush_controller";
    public static final String TEMPLATE_AMBUSH_KG_USER = "jonin_ambush_kg_user";

    /**
     * Fixed world coordinates for each destination. Only the X and Z values take part in distance
     * checks, because distanceSq ignores height; the Y values are only used as spawn height hints.
     */
    public static final double CAMP_X = -597.0D;
    public static final double CAMP_Y = 48.0D;
    public static final double CAMP_Z = -1270.0D;
    public static final double CAVE_X = -648.0D;
    public static final double CAVE_Y = 53.0D;
    public static final double CAVE_Z = -1234.0D;
    public static final double RESCUE_X = -1501.0D;
    public static final double RESCUE_Y = 51.0D;
    public static final double RESCUE_Z = 30.0D;
    public static final double CAPTAIN_X = -1782.0D;
    public static final double CAPTAIN_Y = 44.0D;
    public static final double CAPTAIN_Z = -729.0D;
    public static final double PORT_X = -66.0D;
    public static final double PORT_Y = 38.0D;
    public static final double PORT_Z = 2583.0D;

    /**
     * NBT keys inside the trial compound. The root compound holds the rank under RANK_KEY, and the
     * trial compound holds everything else.
     */
    private static final String ROOT_KEY = "story";
    private static final String JONIN_KEY = "jonin_trial";
    private static final String RANK_KEY = "story_rank";
    private static final String STAGE_KEY = "stage";
    private static final String CLUE_INDEX_KEY = "clue_index";
    private static final String RESCUE_SCENE_KEY = "rescue_scene_spawned";
    private static final String RESCUE_FREED_KEY = "rescue_freed";
    private static final String RESCUE_ALIVE_KEY = "rescue_alive";
    private static final String RESCUE_RESTART_AT_KEY = "rescue_restart_at";
    private static final String RESCUE_SCENE_RETRY_AT_KEY = "rescue_scene_retry_at";
    private static final String RESCUE_ESCORT_AMBUSH_MASK_KEY = "rescue_escort_ambush_mask";
    private static final String RESCUE_ESCORT_AMBUSH_TOTAL_KEY = "rescue_escort_ambush_total";
    private static final String RESCUE_LOCATION_VERSION_KEY = "rescue_location_version";
    private static final String LEADERSHIP_SPAWNED_KEY = "leadership_spawned";
    private static final String SQUAD_COMMAND_KEY = "squad_command";
    private static final String AMBUSH_STARTED_KEY = "ambush_started";
    private static final String AMBUSH_KILLS_KEY = "ambush_kills";
    private static final String AMBUSH_SPAWN_INDEX_KEY = "ambush_spawn_index";
    private static final String AMBUSH_TEMPLATE_OFFSET_KEY = "ambush_template_offset";
    private static final String NEXT_AMBUSH_WAVE_TICK_KEY = "next_ambush_wave_tick";
    /**
     * These captain keys are written to the captain entity's own persistent data, not to any
     * player's trial. All players who meet the shared captain therefore see the same substitution
     * cooldown, phase flag and target schedule.
     */
    private static final String CAPTAIN_SUBSTITUTION_UNTIL_KEY = "jonin_captain_substitution_until";
    private static final String CAPTAIN_PHASED_KEY = "jonin_captain_phase_two";
    private static final String CAPTAIN_AREA_REACHED_KEY = "jonin_captain_area_reached";
    private static final String CAPTAIN_TARGET_EVALUATED_TICK_KEY = "jonin_captain_target_evaluated_tick";
    private static final String CAPTAIN_TARGET_SWITCH_AT_KEY = "jonin_captain_target_switch_at";
    private static final String CAPTAIN_TARGET_STARTED_AT_KEY = "jonin_captain_target_started_at";
    private static final String CAPTAIN_TARGET_UUID_KEY = "jonin_captain_target_uuid";
    /**
     * Role tag written onto each spawned NPC's persistent data for identification; this class
     * never reads it back.
     */
    private static final String NPC_ROLE_KEY = "iceeramen_jonin_role";
    private static final String TRAINEE_SLOT_KEY = "jonin_trainee_slot";

    /**
     * Eligibility needs both this level and a stored rank of "CHUNIN" (see isEligible).
     */
    private static final int REQUIRED_LEVEL = 25;
    /**
     * Colour values passed through to IceeMenuNetwork.sendDropNotification for normal, completion
     * and failure notices.
     */
    private static final int STORY_NOTIFICATION_COLOR = -1590174;
    private static final int STORY_COMPLETE_NOTIFICATION_COLOR = -10958738;
    private static final int STORY_FAIL_NOTIFICATION_COLOR = -42422;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second, which matches the "Regrouping for 5 seconds"
     * text that failRescue sends.
     */
    private static final int RESCUE_RESTART_DELAY_TICKS = 100;
    /**
     * RESCUE_MIN_COMRADES_TO_START equals the total, so a scene only counts as ready when all ten
     * comrades actually spawn; otherwise tickRescueTravel clears the scene and retries.
     * RESCUE_REQUIRED_FREED is used as the minimum number of living comrades, and
     * RESCUE_REQUIRED_RETURNED is only reported in the snapshot.
     */
    private static final int RESCUE_TOTAL_COMRADES = 10;
    private static final int RESCUE_REQUIRED_FREED = 2;
    private static final int RESCUE_REQUIRED_RETURNED = 2;
    private static final int RESCUE_MIN_COMRADES_TO_START = RESCUE_TOTAL_COMRADES;
    private static final int RESCUE_MIN_GUARDS_TO_START = 1;
    /**
     * Delay before respawning a rescue scene that failed to place all its NPCs, so a blocked site
     * is not retried every tick.
     */
    private static final int RESCUE_SCENE_RETRY_DELAY_TICKS = 40;
    /**
     * Current layout version of the rescue site. migrateRescueLocationState compares the saved
     * value with this one and resets an in-progress fight when the saved value is older.
     */
    private static final int RESCUE_LOCATION_VERSION = 1;
    /**
     * Caps how many escort trackers may be alive before a new wave spawns. Against the wave sizes
     * 2, 2 and 3, the last wave only fits when no tracker is alive (0 + 3 = 3). With one tracker
     * still alive, 1 + 3 = 4 exceeds the cap and the wave waits.
     */
    private static final int RESCUE_TRACKER_CAP = 3;
    /**
     * Escort checkpoints as fractions of the straight route from the rescue site to the cave, with
     * the wave size at the same index. Each checkpoint fires once, in order.
     */
    private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = {0.25D, 0.50D, 0.75D};
    private static final int[] RESCUE_ESCORT_AMBUSH_WAVES = {2, 2, 3};
    /**
     * Leadership tuning. There are three trainees, at least two must stay alive, and twelve ambush
     * kills finish the fight. The number of ambushers allowed at once grows by one for every four
     * kills, up to three.
     */
    private static final int LEADERSHIP_TRAINEE_COUNT = 3;
    private static final int LEADERSHIP_REQUIRED_ALIVE = 2;
    private static final int LEADERSHIP_TARGET_KILLS = 12;
    /**
     * Per-trainee cooldowns in ticks. 360 ticks (18 seconds) between retreat substitutions and 45
     * ticks between retreat chakra jumps.
     */
    private static final int LEADERSHIP_TRAINEE_SUBSTITUTION_COOLDOWN_TICKS = 360;
    private static final int LEADERSHIP_TRAINEE_CHAKRA_JUMP_COOLDOWN_TICKS = 45;
    /**
     * Trainees regenerate once every 20 ticks, using the configured regen percentages scaled down
     * to 45% out of combat and 12% in combat. A live enemy within 30 blocks counts as combat.
     */
    private static final int LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS = 20;
    private static final double LEADERSHIP_TRAINEE_OUT_OF_COMBAT_REGEN_SCALE = 0.45D;
    private static final double LEADERSHIP_TRAINEE_IN_COMBAT_REGEN_SCALE = 0.12D;
    private static final double LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE = 30.0D;
    private static final int LEADERSHIP_SQUAD_HEALTH_SYNC_INTERVAL_TICKS = 5;
    private static final int LEADERSHIP_AMBUSH_MAX_ACTIVE = 3;
    private static final int LEADERSHIP_AMBUSH_KILLS_PER_ESCALATION = 4;
    /**
     * Horizontal radii in blocks. Each is compared against a squared distance, so the checks
     * square the radius first, e.g. 82 × 82 = 6724 for starting the rescue.
     */
    private static final double INVESTIGATION_RADIUS = 4.0D;
    private static final double INJURED_SHINOBI_RADIUS = 8.0D;
    private static final double RESCUE_START_RADIUS = 82.0D;
    private static final double RETURN_RADIUS = 44.0D;
    private static final double CAPTAIN_TRIGGER_RADIUS = 96.0D;
    private static final double CAPTAIN_SEARCH_RADIUS = 128.0D;
    private static final int CAPTAIN_TARGET_SWITCH_MIN_TICKS = 80;
    private static final int CAPTAIN_TARGET_SWITCH_RANDOM_TICKS = 60;
    private static final int CAPTAIN_TARGET_MAX_HOLD_TICKS = 220;
    private static final int CAPTAIN_RECENT_DAMAGE_TICKS = 220;
    private static final int CAPTAIN_EXTERNAL_AGGRO_TICKS = 600;
    /**
     * The ambush triggers once the player's horizontal distance to the port falls between 100 and
     * 500 blocks. A player starting 600 blocks away triggers it on the way in, and one who starts
     * at 300 triggers it on the first tick.
     */
    private static final double PORT_AMBUSH_MIN_DISTANCE = 100.0D;
    private static final double PORT_AMBUSH_MAX_DISTANCE = 500.0D;
    /**
     * Trap centres near the rescue site. Each trap's cooldown is stored in the trial under
     * "rescue_trap_<index>_until", so reordering this array moves cooldowns between traps.
     */
    private static final double[][] RESCUE_TRAPS = {
            {-1490.0D, 51.0D, 35.0D},
            {-1512.0D, 51.0D, 27.0D},
            {-1500.0D, 51.0D, 43.0D}
    };

    /**
     * Squad orders. normalizeCommand treats anything other than ATTACK or RETREAT as FOLLOW.
     */
    private static final String COMMAND_FOLLOW = "FOLLOW";
    private static final String COMMAND_ATTACK = "ATTACK";
    private static final String COMMAND_RETREAT = "RETREAT";

    /**
     * Per-trainee cooldown deadlines stored as game-time longs in each trainee's persistent data.
     */
    private static final String TRAINEE_SUBSTITUTION_UNTIL_KEY = "jonin_trainee_substitution_until";
    private static final String TRAINEE_CHAKRA_JUMP_UNTIL_KEY = "jonin_trainee_chakra_jump_until";
    /**
     * Looked up in the mod's sound map when a substitution plays; a built-in sound is used if it
     * is not registered.
     */
    private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");

    /**
     * Ordered clue trail; the trial stores the current position as clue_index. The last entry sits
     * at the cave coordinates with an 8-block radius. It is never searched: reaching index 5
     * switches the stage to the injured-shinobi report instead.
     */
    private static final ClueDefinition[] CLUES = {
            new ClueDefinition("broken_kunai", "Broken Kunai", -592.0D, 48.0D, -1267.0D, 4.0D, "A broken Leaf kunai is buried near the campfire. The fight started here."),
            new ClueDefinition("chakra_residue", "Chakra Residue", -609.0D, 48.0D, -1283.0D, 4.0D, "The chakra residue is too deliberate for bandits. Skilled missing-nin were here."),
            new ClueDefinition("destroyed_camp", "Destroyed Camp", -599.0D, 48.0D, -1258.0D, 4.0D, "The camp was destroyed fast. Someone wanted prisoners, not supplies."),
            new ClueDefinition("enemy_footprints", "Enemy Footprints", -619.0D, 49.0D, -1252.0D, 4.0D, "Footprints leave the road and angle toward the mountain, like the attackers carried captives."),
            new ClueDefinition("scroll_fragments", "Scroll Fragments", -638.0D, 51.0D, -1241.0D, 4.0D, "The fragments mention a cave entrance nearby. A survivor may still be hidden inside."),
            new ClueDefinition("injured_shinobi", "Injured Leaf Shinobi", -648.0D, 53.0D, -1234.0D, 8.0D, "The injured shinobi says his comrades were taken to a remote village.")
    };

    /**
     * Story items are stored as 0 or 1 ints under their keys; getItemCount clamps any other value
     * into that range. The chance field only matters for ELITE_DROPS rolls on a captain kill;
     * every other grant is certain.
     */
    private static final ItemDefinition[] ITEMS = {
            new ItemDefinition("mission_intel_report", "Mission Intel Report", 1.0D),
            new ItemDefinition("rescue_commendation", "Rescue Commendation", 1.0D),
            new ItemDefinition("jonin_combat_proof", "Jonin Combat Proof", 1.0D),
            new ItemDefinition("forbidden_scroll_fragment", "Forbidden Scroll Fragment", 0.15D),
            new ItemDefinition("rare_jutsu_scroll", "Rare Jutsu Scroll", 0.05D),
            new ItemDefinition("leadership_token", "Leadership Token", 1.0D),
            new ItemDefinition("sensei_qualification_mark", "Sensei Qualification Mark", 1.0D)
    };

    /**
     * Picks entries 2, 3 and 4 of ITEMS by position, so inserting or reordering entries in ITEMS
     * changes which items the captain drops.
     */
    private static final ItemDefinition[] ELITE_DROPS = {
            ITEMS[2], ITEMS[3], ITEMS[4]
    };

    /**
     * Per-captain maps from player UUID to damage dealt and to the game time of that player's last
     * hit. They live only in memory and are not saved. completeCaptainKill and
     * cleanupSharedCaptainIfUnused remove a captain's entries.
     */
    private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
    private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();
    /**
     * Guard templates are assigned in a rotation that starts at a random offset, so each of the
     * five guard slots gets a different template.
     */
    private static final String[] RESCUE_GUARD_TEMPLATES = {
            TEMPLATE_RESCUE_GUARD,
            TEMPLATE_RESCUE_GUARD_MEIZU,
            TEMPLATE_RESCUE_GUARD_NARA,
            TEMPLATE_RESCUE_GUARD_WATER,
            TEMPLATE_RESCUE_GUARD_FIRE
    };
    /**
     * Each tracker picks one of these templates independently at random, so repeats within a wave
     * are possible.
     */
    private static final String[] RESCUE_TRACKER_TEMPLATES = {
            TEMPLATE_RESCUE_TRACKER,
            TEMPLATE_RESCUE_TRACKER_WIND,
            TEMPLATE_RESCUE_TRACKER_ABURAME
    };

    /**
     * Texture paths assigned to trainees in rotation from a random start, so the three trainees of
     * one trial always get three different skins.
     */
    private static final String[] LEADERSHIP_TRAINEE_SKINS = {
            "textures/entity/shinobi_imported/leaf1.png",
            "textures/entity/shinobi_imported/leaf2.png",
            "textures/entity/shinobi_imported/leaf3.png",
            "textures/entity/shinobi_imported/femaleleaf1.png",
            "textures/entity/shinobi_imported/femaleleaf2.png",
            "textures/entity/shinobi_imported/femaleleaf3.png"
    };
    /**
     * Ambush templates cycled in order from a random per-trial offset, so consecutive attackers
     * differ in kind.
     */
    private static final String[] LEADERSHIP_AMBUSH_TEMPLATES = {
            TEMPLATE_AMBUSH_CONTROLLER,
            TEMPLATE_AMBUSH_KG_USER,
            TEMPLATE_AMBUSH_STRIKER
    };

    private JoninTrialStorySystem() {
    }

    /**
     * Idempotent setup run at the start of nearly every entry point. It seeds missing item
     * counters with 0 and the squad order with FOLLOW, and runs the rescue-site migration. A
     * stored rank of "JONIN" forces COMPLETE. Otherwise an eligible player in LOCKED moves to
     * INVESTIGATION_READY. It never moves a player back to LOCKED.
     */
    public static void ensureInitialized(ServerPlayerEntity player) {
        // Works only on the server side, where the trial data is authoritative.
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);

        for (ItemDefinition item : ITEMS) {
            if (!trial.func_74764_b(item.key)) trial.func_74768_a(item.key, 0);
        }
        if (!trial.func_74764_b(SQUAD_COMMAND_KEY)) trial.func_74778_a(SQUAD_COMMAND_KEY, COMMAND_FOLLOW);
        // The migration returns true only when it reset a rescue fight that was in progress. The
        // comrades, guards and trackers from the old site must then be removed, or the player
        // would count them at the new site.
        if (migrateRescueLocationState(trial)) {
            cleanupOwnedRescueNpcs(player);
            player.func_146105_b(new StringTextComponent(
                    "The captured-comrades rescue site has moved. Follow the updated mission marker to restart the extraction."
            ), false);
        }

        // The rank outranks the stored stage. A player promoted through reportLeadership, or by
        // any other path that writes the rank, is pinned to COMPLETE on every call.
        if ("JONIN".equals(root.func_74779_i(RANK_KEY))) {
            setStage(trial, STAGE_COMPLETE);
            root.func_218657_a(JONIN_KEY, trial);
            return;
        }

        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        // Ineligible players keep whatever stage they already have, so a player who falls below
        // the level or rank requirement mid-trial is not locked out of their progress.
        if (!isEligible(player)) {
            if (STAGE_LOCKED.equals(stage)) setStage(trial, STAGE_LOCKED);
            else setStage(trial, stage);
            root.func_218657_a(JONIN_KEY, trial);
            return;
        }

        // First unlock. A new or locked eligible player is moved to the first real stage.
        if (STAGE_LOCKED.equals(stage)) stage = STAGE_INVESTIGATION_READY;
        setStage(trial, stage);
        root.func_218657_a(JONIN_KEY, trial);
    }

    /**
     * Builds the NBT the story menu reads. Each flag is derived from the normalized stage plus
     * live world checks, such as nearness to the current clue and trainee counts within the
     * 192-block scan box. An entry is added for every ITEMS key with its count and a fixed cap of
     * 1. A null player gets an empty compound.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        CompoundNBT snapshot = new CompoundNBT();
        if (player == null) return snapshot;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        int clueIndex = getClueIndex(trial);
        boolean allEliteDrops = hasAllEliteDrops(trial);
        int traineesAlive = countOwnedNpcs(player, ENCOUNTER_LEADERSHIP_TRAINEE);
        int rescueRestartTicks = getRescueRestartRemainingTicks(player, trial);

        snapshot.func_74778_a("stage", stage);
        snapshot.func_74778_a("stage_label", stageLabel(stage));
        snapshot.func_74778_a("status", statusText(player, trial, stage));
        snapshot.func_74768_a("required_level", REQUIRED_LEVEL);
        snapshot.func_74768_a("player_level", ProgressionSystem.getLevel(player));
        snapshot.func_74757_a("eligible", isEligible(player));
        snapshot.func_74757_a("complete", STAGE_COMPLETE.equals(stage));
        snapshot.func_74757_a("can_start_investigation", STAGE_INVESTIGATION_READY.equals(stage));
        snapshot.func_74757_a("can_search_clue", STAGE_INVESTIGATION_ACTIVE.equals(stage) && isNearCurrentClue(player, trial));
        // The injured-shinobi talk action uses the last clue's 8-block radius around the cave, not
        // the current clue index.
        snapshot.func_74757_a("can_talk_injured", STAGE_INVESTIGATION_REPORT_READY.equals(stage) && isNearClue(player, CLUES[CLUES.length - 1]));
        // Labels the action "Talk" once the trail reaches the last clue, e.g. index 5 of 6, and
        // "Search" before that.
        snapshot.func_74778_a("investigation_action_label", clueIndex >= CLUES.length - 1 ? "Talk" : "Search");
        snapshot.func_74778_a("current_clue_label", currentClue(trial).label);
        snapshot.func_74768_a(CLUE_INDEX_KEY, clueIndex);
        snapshot.func_74768_a("clue_count", CLUES.length);
        snapshot.func_74757_a("can_start_rescue", STAGE_RESCUE_READY.equals(stage));
        snapshot.func_74757_a("rescue_travel", STAGE_RESCUE_TRAVEL.equals(stage));
        snapshot.func_74757_a("rescue_active", STAGE_RESCUE_ACTIVE.equals(stage) || STAGE_RESCUE_RETURN.equals(stage));
        snapshot.func_74768_a(RESCUE_FREED_KEY, Math.max(0, trial.func_74762_e(RESCUE_FREED_KEY)));
        snapshot.func_74768_a(RESCUE_ALIVE_KEY, Math.max(0, trial.func_74762_e(RESCUE_ALIVE_KEY)));
        snapshot.func_74768_a("rescue_total_comrades", RESCUE_TOTAL_COMRADES);
        snapshot.func_74768_a("rescue_required_freed", RESCUE_REQUIRED_FREED);
        snapshot.func_74768_a("rescue_required_returned", RESCUE_REQUIRED_RETURNED);
        snapshot.func_74768_a("rescue_escort_ambushes_done", rescueEscortAmbushesDone(trial));
        snapshot.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
        snapshot.func_74757_a("rescue_regrouping", STAGE_RESCUE_TRAVEL.equals(stage) && rescueRestartTicks > 0);
        // Rounds remaining ticks up to whole seconds: 100 ticks gives (100 + 19) / 20 = 5, 21
        // ticks gives 2, and 0 gives 0.
        snapshot.func_74768_a("rescue_restart_seconds", Math.max(0, (rescueRestartTicks + 19) / 20));
        snapshot.func_74757_a("can_start_elite", STAGE_ELITE_READY.equals(stage));
        snapshot.func_74757_a("elite_hunt", STAGE_ELITE_HUNT.equals(stage));
        // Turn-in is offered from either the hunt or the turn-in-ready stage once all three elite
        // items are held, matching the checks in turnInEliteDrops.
        snapshot.func_74757_a("can_turn_in_elite", (STAGE_ELITE_HUNT.equals(stage) || STAGE_ELITE_TURN_IN_READY.equals(stage)) && allEliteDrops);
        snapshot.func_74757_a("all_elite_items_ready", allEliteDrops);
        snapshot.func_74757_a("can_start_leadership", STAGE_LEADERSHIP_READY.equals(stage));
        snapshot.func_74757_a("leadership_travel", STAGE_LEADERSHIP_TRAVEL.equals(stage));
        snapshot.func_74757_a("leadership_active", STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage));
        snapshot.func_74757_a("can_report_kage", STAGE_LEADERSHIP_REPORT_READY.equals(stage));
        snapshot.func_74757_a("squad_active", STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage));
        snapshot.func_74778_a(SQUAD_COMMAND_KEY, normalizeCommand(trial.func_74779_i(SQUAD_COMMAND_KEY)));
        snapshot.func_74768_a("trainees_alive", traineesAlive);
        snapshot.func_74768_a("trainees_required_alive", LEADERSHIP_REQUIRED_ALIVE);
        addLeadershipTraineeHealthSnapshot(player, snapshot);
        snapshot.func_74768_a("ambush_kills", Math.max(0, trial.func_74762_e(AMBUSH_KILLS_KEY)));
        snapshot.func_74768_a("ambush_target_kills", LEADERSHIP_TARGET_KILLS);
        addTravelSnapshot(player, trial, stage, snapshot);

        // One entry per story item with id, label, count, owned flag and cap. The cap is always 1
        // because counts are clamped to 0 or 1.
        CompoundNBT items = new CompoundNBT();
        for (ItemDefinition item : ITEMS) {
            CompoundNBT entry = new CompoundNBT();
            int count = getItemCount(trial, item);
            entry.func_74778_a("id", item.key);
            entry.func_74778_a("label", item.label);
            entry.func_74768_a("count", count);
            entry.func_74757_a("owned", count > 0);
            entry.func_74768_a("cap", 1);
            items.func_218657_a(item.key, entry);
        }
        snapshot.func_218657_a("items", items);
        ListNBT itemIds = new ListNBT();
        snapshot.func_218657_a("item_ids", itemIds);
        return snapshot;
    }

    public static void onLifecycleSync(ServerPlayerEntity player) {
        ensureInitialized(player);
    }

    /**
     * Unlocking here needs an upward crossing of REQUIRED_LEVEL (24 to 25 qualifies, 25 to 26 does
     * not), a stored stage that still reads LOCKED, and full eligibility including the CHUNIN
     * rank.
     */
    public static void onLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (oldLevel < REQUIRED_LEVEL && newLevel >= REQUIRED_LEVEL && STAGE_LOCKED.equals(normalizeStage(trial.func_74779_i(STAGE_KEY))) && isEligible(player)) {
            setStage(trial, STAGE_INVESTIGATION_READY);
            root.func_218657_a(JONIN_KEY, trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Per-tick dispatch on the stored stage. Only active stages do work; READY, TURN_IN_READY,
     * REPORT_READY and COMPLETE wait for a menu action.
     */
    public static void onPlayerTick(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (STAGE_INVESTIGATION_ACTIVE.equals(stage)) tickInvestigation(player, root, trial);
        else if (STAGE_INVESTIGATION_REPORT_READY.equals(stage)) {
            ensureInjuredShinobi(player);
            if (isNearClue(player, CLUES[CLUES.length - 1])) talkToInjuredShinobi(player, root, trial);
        } else if (STAGE_RESCUE_TRAVEL.equals(stage)) tickRescueTravel(player, root, trial);
        else if (STAGE_RESCUE_ACTIVE.equals(stage) || STAGE_RESCUE_RETURN.equals(stage)) tickRescue(player, root, trial, stage);
        else if (STAGE_ELITE_HUNT.equals(stage)) tickEliteHunt(player, root, trial);
        else if (STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) tickLeadership(player, root, trial, stage);
    }

    /**
     * Accepts only from INVESTIGATION_READY with current eligibility. Otherwise it tells the
     * player it is not ready and resends the snapshot so the menu drops a stale button.
     */
    public static void startInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!STAGE_INVESTIGATION_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY))) || !isEligible(player)) {
            player.func_146105_b(new StringTextComponent("Jonin Trials are not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, STAGE_INVESTIGATION_ACTIVE);
        // Restarts the trail at the first clue even if an earlier run left a higher index.
        trial.func_74768_a(CLUE_INDEX_KEY, 0);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Jonin Trial started. A Leaf patrol missed its check-in after reporting missing-nin movement. Investigate the destroyed camp and follow the evidence."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Manual clue action from the menu. In the report stage it acts as the talk action; in the
     * active stage it advances only when the player is within the current clue's radius, and
     * otherwise names the clue to track. tickInvestigation advances the same way on arrival.
     */
    public static void searchInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (STAGE_INVESTIGATION_REPORT_READY.equals(stage)) {
            talkToInjuredShinobi(player, root, trial);
            return;
        }
        if (!STAGE_INVESTIGATION_ACTIVE.equals(stage)) {
            player.func_146105_b(new StringTextComponent("There is no active investigation clue to search."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        ClueDefinition clue = currentClue(trial);
        if (!isNearClue(player, clue)) {
            player.func_146105_b(new StringTextComponent("Track the next clue: " + clue.label + "."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        advanceInvestigationClue(player, root, trial, clue);
    }

    /**
     * Shows the reached clue's text and moves the index forward, clamped to the last clue. From
     * index 3 the next is 4 and the stage stays active; from index 4 the next is 5, the last, so
     * the stage moves to the report and the injured shinobi is spawned. Five clue arrivals
     * therefore lead to the cave.
     */
    private static void advanceInvestigationClue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, ClueDefinition clue) {
        if (player == null || root == null || trial == null || clue == null) return;
        player.func_146105_b(new StringTextComponent(clue.discoveryText), false);
        int next = Math.min(CLUES.length - 1, getClueIndex(trial) + 1);
        trial.func_74768_a(CLUE_INDEX_KEY, next);
        if (next >= CLUES.length - 1) {
            setStage(trial, STAGE_INVESTIGATION_REPORT_READY);
            ensureInjuredShinobi(player);
            player.func_146105_b(new StringTextComponent("The trail points to a hidden cave in the mountain. Find the injured Leaf shinobi."), false);
        }
        root.func_218657_a(JONIN_KEY, trial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Only accepted from RESCUE_READY. It clears the player's leftover story NPCs and resets every
     * rescue counter and timer. Nothing spawns yet: tickRescueTravel builds the scene once the
     * player enters the rescue radius.
     */
    public static void startRescue(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!STAGE_RESCUE_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
            player.func_146105_b(new StringTextComponent("The rescue mission is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        cleanupOwnedJoninNpcs(player);
        setStage(trial, STAGE_RESCUE_TRAVEL);
        trial.func_74757_a(RESCUE_SCENE_KEY, false);
        trial.func_82580_o(RESCUE_RESTART_AT_KEY);
        trial.func_82580_o(RESCUE_SCENE_RETRY_AT_KEY);
        trial.func_74768_a(RESCUE_FREED_KEY, 0);
        trial.func_74768_a(RESCUE_ALIVE_KEY, 0);
        resetRescueEscortAmbushes(trial);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Rescue mission accepted. The injured shinobi marked the village where his comrades were taken. Reach it and the extraction begins automatically."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Resets the area-reached flag so the travel HUD shows the captain marker again until the
     * player next gets within the trigger radius.
     */
    public static void startEliteHunt(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!STAGE_ELITE_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
            player.func_146105_b(new StringTextComponent("The Missing-Nin captain hunt is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, STAGE_ELITE_HUNT);
        trial.func_74757_a(CAPTAIN_AREA_REACHED_KEY, false);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Track the Missing-Nin captain in the Grass village. Deal at least 10% of his health for drop credit."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Spends the three elite items by zeroing their counters, then opens the leadership stage. It
     * is allowed from the hunt stage too, because drops can complete during a kill before the hunt
     * tick switches the stage.
     */
    public static void turnInEliteDrops(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (!STAGE_ELITE_HUNT.equals(stage) && !STAGE_ELITE_TURN_IN_READY.equals(stage)) {
            player.func_146105_b(new StringTextComponent("The captain proof turn-in is not active."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (!hasAllEliteDrops(trial)) {
            player.func_146105_b(new StringTextComponent("Recover the Jonin Combat Proof, Forbidden Scroll Fragment, and Rare Jutsu Scroll first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        for (ItemDefinition item : ELITE_DROPS) trial.func_74768_a(item.key, 0);
        setStage(trial, STAGE_LEADERSHIP_READY);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Combat proof accepted. Your final Jonin leadership trial is ready."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Only accepted from LEADERSHIP_READY. It clears old story NPCs, marks the trainees as
     * spawned, zeroes kills, rerolls the ambush template offset and resets the order to FOLLOW
     * before spawning three trainees around the player's current position.
     */
    public static void startLeadershipTrial(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!STAGE_LEADERSHIP_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
            player.func_146105_b(new StringTextComponent("The leadership trial is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        cleanupOwnedJoninNpcs(player);
        setStage(trial, STAGE_LEADERSHIP_TRAVEL);
        // Set before the spawn so tickLeadership does not respawn the squad on the next tick.
        // tickLeadership still respawns it if no trainee is found in range.
        trial.func_74757_a(LEADERSHIP_SPAWNED_KEY, true);
        trial.func_74757_a(AMBUSH_STARTED_KEY, false);
        trial.func_74768_a(AMBUSH_KILLS_KEY, 0);
        resetLeadershipAmbushTemplateSequence(player, trial);
        trial.func_74778_a(SQUAD_COMMAND_KEY, COMMAND_FOLLOW);
        root.func_218657_a(JONIN_KEY, trial);
        spawnLeadershipTrainees(player);
        player.func_146105_b(new StringTextComponent("Temporary trainees assigned. Lead them toward the port town and keep at least two alive."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Ignored outside the two active leadership stages. The order is normalized before storing, so
     * an unknown string becomes FOLLOW. The HUD is pushed immediately instead of waiting for the
     * 5-tick sync, so the new order shows at once.
     */
    public static void setSquadCommand(ServerPlayerEntity player, String command) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (!STAGE_LEADERSHIP_TRAVEL.equals(stage) && !STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) return;
        String normalized = normalizeCommand(command);
        trial.func_74778_a(SQUAD_COMMAND_KEY, normalized);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Squad command: " + commandLabel(normalized) + "."), true);
        IceeMenuNetwork.sendSquadHudHealth(
                player,
                createLeadershipSquadHudSnapshot(player, trial, stage, collectLeadershipTrainees(player))
        );
    }

    /**
     * Lets other systems tell whether squad orders currently go to the trial trainees.
     */
    public static boolean isLeadershipSquadCommandActive(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return false;
        ensureInitialized(player);
        String stage = normalizeStage(getTrial(getStoryRoot(player)).func_74779_i(STAGE_KEY));
        return STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage);
    }

    /**
     * Final promotion. grantItem skips items already held, so the two items granted when the
     * ambush cleared are not granted twice. The rank is set to "JONIN", which also pins COMPLETE
     * in ensureInitialized from then on. Story NPCs are cleared and the initial squad is handed
     * over.
     */
    public static void reportLeadership(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!STAGE_LEADERSHIP_REPORT_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
            player.func_146105_b(new StringTextComponent("There is no completed leadership trial to report yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
        grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
        root.func_74778_a(RANK_KEY, "JONIN");
        setStage(trial, STAGE_COMPLETE);
        root.func_218657_a(JONIN_KEY, trial);
        cleanupOwnedJoninNpcs(player);
        ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
        player.func_146105_b(new StringTextComponent("Jonin Trials complete. Rank promoted to Jonin."), false);
        IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Kage Report", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Death undoes only the phase in progress. The rescue restarts after the regroup delay and the
     * leadership trial returns to READY. In the captain hunt only the area flag resets; damage
     * credit and drops already earned are kept.
     */
    public static void onPlayerDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (STAGE_RESCUE_ACTIVE.equals(stage) || STAGE_RESCUE_RETURN.equals(stage)) {
            failRescue(player, root, trial, "Rescue failed. Regroup and try the extraction again.");
        } else if (STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) {
            failLeadership(player, root, trial, "Leadership trial failed. Your trainees have been withdrawn.");
        } else if (STAGE_ELITE_HUNT.equals(stage)) {
            trial.func_74757_a(CAPTAIN_AREA_REACHED_KEY, false);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("You lost the Missing-Nin captain's trail. Return to the Grass village to re-engage."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * The captain kill is resolved from damage records, whoever landed the last blow. An ambusher
     * kill is credited to the ambusher's owner, not to the killer parameter, and only while the
     * ambush stage is active. The count is capped at 12, so extra kills cannot push it past the
     * target.
     */
    public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) return;
        if (isEliteCaptain(npc)) {
            completeCaptainKill(npc);
            return;
        }
        if (isLeadershipEnemy(npc)) {
            ServerPlayerEntity owner = ownerOf(npc);
            if (owner == null) return;
            CompoundNBT root = getStoryRoot(owner);
            CompoundNBT trial = getTrial(root);
            if (STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
                trial.func_74768_a(AMBUSH_KILLS_KEY, Math.min(LEADERSHIP_TARGET_KILLS, trial.func_74762_e(AMBUSH_KILLS_KEY) + 1));
                root.func_218657_a(JONIN_KEY, trial);
                IceeMenuNetwork.sendSnapshot(owner, false);
            }
        }
    }

    /**
     * Lets the spawner suppress ambient spawns during the rescue and leadership phases, and during
     * the hunt while the player is within 96 blocks of the captain. The player is not initialized
     * here, so a player with no trial data reads as LOCKED and is not blocked.
     */
    public static boolean shouldBlockAmbientSpawns(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return false;
        String stage = normalizeStage(getTrial(getStoryRoot(player)).func_74779_i(STAGE_KEY));
        return STAGE_RESCUE_TRAVEL.equals(stage)
                || STAGE_RESCUE_ACTIVE.equals(stage)
                || STAGE_RESCUE_RETURN.equals(stage)
                || isEliteCaptainAreaActive(player, stage)
                || STAGE_LEADERSHIP_TRAVEL.equals(stage)
                || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage);
    }

    /**
     * Both the encounter type and the template id must belong to this trial; the player argument
     * is only checked for null.
     */
    public static boolean canSpawnStoryNpc(ServerPlayerEntity player, ShinobiNpcTemplate template, String encounterType) {
        if (player == null || template == null || encounterType == null) return false;
        return isJoninEncounterType(encounterType) && isStoryTemplateId(template.getId());
    }

    public static boolean isStoryNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && isJoninEncounterType(npc.getEncounterType());
    }

    /**
     * The allied story roles are the injured shinobi, rescue comrades and leadership trainees.
     * Guards, trackers, the captain, minions and ambushers are not allies.
     */
    public static boolean isJoninAlly(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && (ENCOUNTER_INVESTIGATION.equals(npc.getEncounterType())
                || ENCOUNTER_RESCUE_COMRADE.equals(npc.getEncounterType())
                || ENCOUNTER_LEADERSHIP_TRAINEE.equals(npc.getEncounterType()));
    }

    /**
     * Tri-state relation check used by the wider NPC system. It returns null when neither side is
     * a story NPC, leaving the decision to other code. For squad NPCs it returns true if either
     * side is a story ally. It returns true for same-team pairs and false for opposed rescue and
     * leadership pairs. A player-controlled source against a story ally, or a story ally against a
     * player, yields true. Otherwise it returns true for NPC-to-NPC pairs and false when one side
     * is not an NPC.
     */
    @Nullable
    public static Boolean shouldOverrideNpcInteraction(Entity source, Entity target) {
        ShinobiNpcEntity.CustomEntity sourceNpc = source instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) source : null;
        ShinobiNpcEntity.CustomEntity targetNpc = target instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) target : null;
        if (sourceNpc == null && targetNpc == null) return null;
        boolean sourceJonin = isStoryNpc(sourceNpc);
        boolean targetJonin = isStoryNpc(targetNpc);
        if (!sourceJonin && !targetJonin) return null;

        if (sourceNpc != null && targetNpc != null
                && (ShinobiSquadSystem.isSquadNpc(sourceNpc) || ShinobiSquadSystem.isSquadNpc(targetNpc))) {
            return isJoninAlly(sourceNpc) || isJoninAlly(targetNpc);
        }

        if (sourceNpc != null && targetNpc != null) {
            String sourceTeam = sourceNpc.getEncounterTeamId();
            String targetTeam = targetNpc.getEncounterTeamId();
            // An empty or null team id never matches, so NPCs without a team do not count as the
            // same team.
            if (sourceTeam != null && !sourceTeam.isEmpty() && sourceTeam.equals(targetTeam)) {
                return true;
            }
            if (isOpposedJoninPair(sourceNpc, targetNpc)) {
                return false;
            }
        }

        if (targetNpc != null && isJoninAlly(targetNpc) && isPlayerControlledSource(source, targetNpc)) {
            return true;
        }
        if (sourceNpc != null && isJoninAlly(sourceNpc) && target instanceof PlayerEntity) {
            return true;
        }
        return sourceNpc != null && targetNpc != null;
    }

    /**
     * Skips one whole phase per call, granting that phase's reward and stopping at the next
     * phase's READY stage. The last phase promotes to Jonin directly. For example, RESCUE_TRAVEL
     * goes straight to ELITE_READY with the commendation. It returns false for LOCKED and
     * COMPLETE, which have nothing to skip.
     */
    public static boolean debugAdvanceActiveStory(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return false;
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        if (STAGE_LOCKED.equals(stage) || STAGE_COMPLETE.equals(stage)) return false;

        if (STAGE_INVESTIGATION_READY.equals(stage)
                || STAGE_INVESTIGATION_ACTIVE.equals(stage)
                || STAGE_INVESTIGATION_REPORT_READY.equals(stage)) {
            trial.func_74768_a(CLUE_INDEX_KEY, CLUES.length - 1);
            grantItem(player, trial, getItem("mission_intel_report"), "Story Command");
            setStage(trial, STAGE_RESCUE_READY);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("Story command: Investigation complete. Rescue mission unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        // Any rescue sub-stage, including an active fight, is treated as finished: the spawned
        // scene is removed and the freed and alive counts are set to the required two.
        if (STAGE_RESCUE_READY.equals(stage)
                || STAGE_RESCUE_TRAVEL.equals(stage)
                || STAGE_RESCUE_ACTIVE.equals(stage)
                || STAGE_RESCUE_RETURN.equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a(RESCUE_SCENE_KEY, false);
            trial.func_74768_a(RESCUE_FREED_KEY, RESCUE_REQUIRED_FREED);
            trial.func_74768_a(RESCUE_ALIVE_KEY, RESCUE_REQUIRED_FREED);
            resetRescueEscortAmbushes(trial);
            grantItem(player, trial, getItem("rescue_commendation"), "Story Command");
            setStage(trial, STAGE_ELITE_READY);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("Story command: Rescue mission complete. Missing-Nin captain hunt unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        if (STAGE_ELITE_READY.equals(stage) || STAGE_ELITE_HUNT.equals(stage) || STAGE_ELITE_TURN_IN_READY.equals(stage)) {
            for (ItemDefinition item : ELITE_DROPS) trial.func_74768_a(item.key, 0);
            setStage(trial, STAGE_LEADERSHIP_READY);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("Story command: Missing-Nin captain proof accepted. Leadership trial unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        if (STAGE_LEADERSHIP_READY.equals(stage)
                || STAGE_LEADERSHIP_TRAVEL.equals(stage)
                || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)
                || STAGE_LEADERSHIP_REPORT_READY.equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a(LEADERSHIP_SPAWNED_KEY, false);
            trial.func_74757_a(AMBUSH_STARTED_KEY, false);
            trial.func_74768_a(AMBUSH_KILLS_KEY, LEADERSHIP_TARGET_KILLS);
            grantItem(player, trial, getItem("leadership_token"), "Story Command");
            grantItem(player, trial, getItem("sensei_qualification_mark"), "Story Command");
            root.func_74778_a(RANK_KEY, "JONIN");
            setStage(trial, STAGE_COMPLETE);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("Story command: Jonin Trials complete. Rank promoted to Jonin."), false);
            ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
            IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Story Command", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }
        return false;
    }

    /**
     * Removes the whole trial compound; the next ensureInitialized rebuilds it from LOCKED. The
     * stored rank is not touched, so a player already ranked JONIN lands straight back in
     * COMPLETE. The shared captain is removed only if no other hunt-stage player is near it.
     */
    public static void resetStoryDataForCommand(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        cleanupOwnedJoninNpcs(player);
        CompoundNBT root = getStoryRoot(player);
        root.func_82580_o(JONIN_KEY);
        if (player.field_70170_p instanceof ServerWorld) cleanupSharedCaptainIfUnused((ServerWorld) player.field_70170_p);
    }

    /**
     * Runs at HIGH priority so the damage amount can be zeroed before later handlers act on it. It
     * marks the responsible player as engaged when a tactical story enemy is hit, gives a
     * retreating trainee the first chance to substitute, and then lets the captain dodge.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
        if (!(npc.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        if (StoryNpcTacticalCoordinator.isTacticalJoninEnemy(npc)) {
            ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), world);
            if (responsible != null) StoryNpcTacticalCoordinator.markPlayerEngaged(responsible);
        }
        if (tryRetreatingTraineeSubstitution(npc, event)) return;
        if (!isEliteCaptain(npc)) return;
        CompoundNBT data = npc.getPersistentData();
        long now = world.func_82737_E();
        if (data.func_74763_f(CAPTAIN_SUBSTITUTION_UNTIL_KEY) > now) return;
        // Roughly an 18% chance per hit once the cooldown has expired; a draw above 0.18 lets the
        // hit through.
        if (npc.func_70681_au().nextDouble() > 0.18D) return;
        // nextInt(80) yields 0 to 79, so the next dodge becomes possible 170 to 249 ticks later.
        data.func_74772_a(CAPTAIN_SUBSTITUTION_UNTIL_KEY, now + 170L + npc.func_70681_au().nextInt(80));
        event.setAmount(0.0F);
        // Random horizontal jump of up to 5 blocks on each axis; height is kept, so the captain
        // may land inside terrain or in the air.
        Vector3d offset = new Vector3d((npc.func_70681_au().nextDouble() - 0.5D) * 10.0D, 0.0D, (npc.func_70681_au().nextDouble() - 0.5D) * 10.0D);
        npc.func_70107_b(npc.func_226277_ct_() + offset.field_72450_a, npc.func_226278_cu_(), npc.func_226281_cx_() + offset.field_72449_c);
        world.func_195598_a(ParticleTypes.field_197613_f, npc.func_226277_ct_(), npc.func_226278_cu_() + 0.9D, npc.func_226281_cx_(), 18, 0.35D, 0.45D, 0.35D, 0.04D);
        world.func_184133_a(null, npc.func_233580_cy_(), SoundEvents.field_187534_aX, SoundCategory.HOSTILE, 0.7F, 1.4F);
    }

    /**
     * Runs at LOWEST priority so the recorded amount is the final damage after other handlers
     * changed it. Every responsible player gets a last-hit time, which drives aggro checks even
     * outside the hunt, but only players in a hunt stage build up damage toward drop credit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
        if (!isEliteCaptain(npc) || event.getAmount() <= 0.0F) return;
        ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), (ServerWorld) target.field_70170_p);
        if (responsible == null) return;
        UUID playerId = responsible.func_110124_au();

        Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(npc.func_110124_au());
        if (damageTicks == null) {
            damageTicks = new HashMap<>();
            CAPTAIN_DAMAGE_TICKS.put(npc.func_110124_au(), damageTicks);
        }
        damageTicks.put(playerId, target.field_70170_p.func_82737_E());

        if (!isEliteCandidate(responsible)) return;
        Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(npc.func_110124_au());
        if (damage == null) {
            damage = new HashMap<>();
            CAPTAIN_DAMAGE.put(npc.func_110124_au(), damage);
        }
        // Sums damage per player across the captain's lifetime; the total is compared with 10% of
        // max health on death.
        damage.put(playerId, damage.containsKey(playerId) ? damage.get(playerId) + event.getAmount() : event.getAmount());
    }

    /**
     * Arrival alone advances the trail, at most one clue per tick, because the next clue's radius
     * is only checked on a later tick.
     */
    private static void tickInvestigation(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        ClueDefinition clue = currentClue(trial);
        if (!isNearClue(player, clue)) return;
        advanceInvestigationClue(player, root, trial, clue);
    }

    /**
     * Requires the player to be within 8 blocks of the cave. It grants the intel report (skipped
     * if already held) and unlocks the rescue.
     */
    private static void talkToInjuredShinobi(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        if (!isNearClue(player, CLUES[CLUES.length - 1])) {
            player.func_146105_b(new StringTextComponent("Find the injured Leaf shinobi in the hidden cave first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("mission_intel_report"), "Injured Leaf Shinobi");
        setStage(trial, STAGE_RESCUE_READY);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("The shinobi reports that his comrades were taken. Rescue mission unlocked."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * The scene builds only when three gates pass: the player is inside the 82-block radius, the
     * regroup delay after a failure has elapsed, and the retry delay after a bad spawn has
     * elapsed. A scene that does not place all ten comrades and at least one guard is removed
     * again, and another try waits 40 ticks.
     */
    private static void tickRescueTravel(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        boolean insideRescueArea = distanceSq(player, RESCUE_X, RESCUE_Z) <= RESCUE_START_RADIUS * RESCUE_START_RADIUS;
        if (!insideRescueArea) return;
        if (getRescueRestartRemainingTicks(player, trial) > 0) return;
        if (getRescueSceneRetryRemainingTicks(player, trial) > 0) return;

        // Clears leftovers first, so a retry never stacks a second scene on top of a partial one.
        cleanupOwnedJoninNpcs(player);
        trial.func_82580_o(RESCUE_RESTART_AT_KEY);
        trial.func_82580_o(RESCUE_SCENE_RETRY_AT_KEY);
        trial.func_74768_a(RESCUE_FREED_KEY, 0);
        trial.func_74768_a(RESCUE_ALIVE_KEY, 0);
        resetRescueEscortAmbushes(trial);

        RescueSceneSpawnResult scene = spawnRescueScene(player);
        if (!scene.isReady()) {
            cleanupOwnedJoninNpcs(player);
            setStage(trial, STAGE_RESCUE_TRAVEL);
            trial.func_74757_a(RESCUE_SCENE_KEY, false);
            trial.func_74772_a(
                    RESCUE_SCENE_RETRY_AT_KEY,
                    player.field_70170_p.func_82737_E() + RESCUE_SCENE_RETRY_DELAY_TICKS
            );
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent(
                    "The rescue meetup is not clear enough for all ten comrades yet. Hold position while the extraction regroups."
            ), true);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        setStage(trial, STAGE_RESCUE_ACTIVE);
        trial.func_74757_a(RESCUE_SCENE_KEY, true);
        trial.func_82580_o(RESCUE_SCENE_RETRY_AT_KEY);
        // Alive starts at the number of comrades actually spawned, which isReady has just required
        // to be ten.
        trial.func_74768_a(RESCUE_ALIVE_KEY, scene.comrades);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent("Rescue target found. Free the captured Leaf comrades, keep at least two alive, and prepare to escort them home."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Recounts the rescue each tick. Alive is the live comrade count and freed is its high-water
     * mark. The fight fails below two comrades. With no guards or trackers left during the fight
     * it switches to the escort, and on the escort it checks ambush checkpoints and arrival. Only
     * NPCs within 192 blocks of the player are counted, so comrades left further behind count as
     * lost.
     */
    private static void tickRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage) {
        int comrades = countOwnedNpcs(player, ENCOUNTER_RESCUE_COMRADE);
        int guards = countOwnedNpcs(player, ENCOUNTER_RESCUE_GUARD)
                + countOwnedNpcs(player, ENCOUNTER_RESCUE_TRACKER);
        trial.func_74768_a(RESCUE_ALIVE_KEY, comrades);
        trial.func_74768_a(RESCUE_FREED_KEY, Math.max(trial.func_74762_e(RESCUE_FREED_KEY), comrades));
        tickRescueNpcBehavior(player);
        // Traps are only live during the fight at the site, not on the escort home.
        if (STAGE_RESCUE_ACTIVE.equals(stage)) tickRescueTraps(player, trial);
        if (comrades < RESCUE_REQUIRED_FREED) {
            failRescue(player, root, trial, "Too many comrades fell. Rescue failed.");
            return;
        }
        if (STAGE_RESCUE_ACTIVE.equals(stage) && guards <= 0 && comrades >= RESCUE_REQUIRED_FREED) {
            setStage(trial, STAGE_RESCUE_RETURN);
            resetRescueEscortAmbushes(trial);
            root.func_218657_a(JONIN_KEY, trial);
            player.func_146105_b(new StringTextComponent("Comrades secured. Escort at least two back to the injured shinobi's cave."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (STAGE_RESCUE_RETURN.equals(stage)) {
            // At most one ambush wave is triggered per tick. The arrival check below runs in the
            // same tick, so reaching the cave finishes the escort even while trackers are still
            // alive.
            if (triggerRescueEscortAmbushIfNeeded(player, trial)) {
                root.func_218657_a(JONIN_KEY, trial);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
            // Arrival means within 44 horizontal blocks of the cave point; a player 40 blocks out
            // completes, one at 50 does not.
            if (distanceSq(player, CAVE_X, CAVE_Z) <= RETURN_RADIUS * RETURN_RADIUS) {
                grantItem(player, trial, getItem("rescue_commendation"), "Rescued Leaf Comrades");
                setStage(trial, STAGE_ELITE_READY);
                root.func_218657_a(JONIN_KEY, trial);
                cleanupOwnedJoninNpcs(player);
                player.func_146105_b(new StringTextComponent("Rescue complete. The Kage assigns you a Missing-Nin captain hunt."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    /**
     * Only runs within 96 blocks of the captain point. There is one captain for all players: it is
     * found by a fixed box search and spawned only when none is alive. At or below half health it
     * enters a second phase once, with the flag stored on the captain, which spawns three minions.
     * Holding all elite drops moves the player to the turn-in stage.
     */
    private static void tickEliteHunt(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        if (distanceSq(player, CAPTAIN_X, CAPTAIN_Z) > CAPTAIN_TRIGGER_RADIUS * CAPTAIN_TRIGGER_RADIUS) return;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        boolean snapshotDirty = false;
        if (!trial.func_74767_n(CAPTAIN_AREA_REACHED_KEY)) {
            trial.func_74757_a(CAPTAIN_AREA_REACHED_KEY, true);
            snapshotDirty = true;
        }
        ShinobiNpcEntity.CustomEntity captain = findCaptain((ServerWorld) player.field_70170_p);
        if (captain == null) {
            captain = spawnCaptain((ServerWorld) player.field_70170_p, player);
            if (captain != null) {
                player.func_146105_b(new StringTextComponent("The Missing-Nin captain has appeared."), false);
            }
        }
        // Targeting runs even when the captain is null; tickCaptainTargeting returns at once in
        // that case.
        tickCaptainTargeting((ServerWorld) player.field_70170_p, captain);
        if (captain != null
                && captain.func_70089_S()
                && captain.func_110143_aJ() <= captain.func_110138_aP() * 0.50F
                && !captain.getPersistentData().func_74767_n(CAPTAIN_PHASED_KEY)) {
            captain.getPersistentData().func_74757_a(CAPTAIN_PHASED_KEY, true);
            captain.setCastCooldown(4);
            spawnCaptainMinions((ServerWorld) player.field_70170_p, captain);
            ((ServerWorld) player.field_70170_p).func_195598_a(ParticleTypes.field_197601_L, captain.func_226277_ct_(), captain.func_226278_cu_() + 1.0D, captain.func_226281_cx_(), 32, 0.8D, 0.55D, 0.8D, 0.05D);
        }
        if (hasAllEliteDrops(trial) && !STAGE_ELITE_TURN_IN_READY.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))) {
            setStage(trial, STAGE_ELITE_TURN_IN_READY);
            snapshotDirty = true;
        }
        if (snapshotDirty) {
            root.func_218657_a(JONIN_KEY, trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Keeps a squad present, drives squad and ambusher behaviour, fails the trial below two
     * trainees, syncs the HUD, then either starts the ambush on entering the port band or manages
     * waves. Trainees are counted in a 192-block box but collected in a 144-block box, so one
     * between those distances keeps the squad from respawning while not counting toward the two
     * required.
     */
    private static void tickLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage) {
        // When no trainee is found in range, all owned story NPCs are cleared and a fresh three
        // are spawned, so one lost trainee does not trigger this but losing all of them does.
        if (!trial.func_74767_n(LEADERSHIP_SPAWNED_KEY) || countOwnedNpcs(player, ENCOUNTER_LEADERSHIP_TRAINEE) <= 0) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a(LEADERSHIP_SPAWNED_KEY, true);
            root.func_218657_a(JONIN_KEY, trial);
            spawnLeadershipTrainees(player);
        }
        tickLeadershipNpcBehavior(player, trial);
        List<ShinobiNpcEntity.CustomEntity> trainees = collectLeadershipTrainees(player);
        if (trainees.size() < LEADERSHIP_REQUIRED_ALIVE) {
            failLeadership(player, root, trial, "Too many trainees were defeated. Leadership trial failed.");
            return;
        }
        syncLeadershipSquadHud(player, trial, stage, trainees);

        double portDistance = Math.sqrt(distanceSq(player, PORT_X, PORT_Z));
        if (STAGE_LEADERSHIP_TRAVEL.equals(stage) && portDistance >= PORT_AMBUSH_MIN_DISTANCE && portDistance <= PORT_AMBUSH_MAX_DISTANCE) {
            setStage(trial, STAGE_LEADERSHIP_AMBUSH_ACTIVE);
            trial.func_74757_a(AMBUSH_STARTED_KEY, true);
            // Zero lets the wave timer pass on the next tick; this tick already spawns the first
            // wave at the starting cap of 1.
            trial.func_74772_a(NEXT_AMBUSH_WAVE_TICK_KEY, 0L);
            root.func_218657_a(JONIN_KEY, trial);
            spawnAmbushWave(player, leadershipAmbushActiveCap(0));
            player.func_146105_b(new StringTextComponent("Ambush! Protect your trainees and defeat the attackers."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        } else if (STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) {
            int kills = Math.max(0, trial.func_74762_e(AMBUSH_KILLS_KEY));
            int enemies = countOwnedNpcs(player, ENCOUNTER_LEADERSHIP_AMBUSH);
            // Finishing needs both the kill target and no ambusher alive within range, so the last
            // attackers must be defeated before the rewards.
            if (kills >= LEADERSHIP_TARGET_KILLS && enemies <= 0) {
                grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
                grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
                setStage(trial, STAGE_LEADERSHIP_REPORT_READY);
                root.func_218657_a(JONIN_KEY, trial);
                cleanupOwnedJoninNpcs(player);
                player.func_146105_b(new StringTextComponent("Ambush cleared. Report the leadership trial to your Kage in the Story tab."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
                return;
            }
            // Example: at 5 kills the cap is 2, so with 1 attacker alive and the timer due, one
            // more spawns (min(2 − 1, 12 − 5) = 1) and the next wave waits 180 ticks.
            int activeCap = leadershipAmbushActiveCap(kills);
            if (kills < LEADERSHIP_TARGET_KILLS
                    && enemies < activeCap
                    && player.field_70170_p.func_82737_E() >= trial.func_74763_f(NEXT_AMBUSH_WAVE_TICK_KEY)) {
                spawnAmbushWave(player, Math.min(activeCap - enemies, LEADERSHIP_TARGET_KILLS - kills));
                trial.func_74772_a(NEXT_AMBUSH_WAVE_TICK_KEY, player.field_70170_p.func_82737_E() + 180L);
                root.func_218657_a(JONIN_KEY, trial);
            }
        }
    }

    /**
     * Throttles HUD pushes to every fifth tick of the player's lifetime, e.g. ticks 100 and 105
     * send but 101 to 104 do not.
     */
    private static void syncLeadershipSquadHud(
            ServerPlayerEntity player,
            CompoundNBT trial,
            String stage,
            List<ShinobiNpcEntity.CustomEntity> trainees
    ) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return;
        if (player.field_70173_aa % LEADERSHIP_SQUAD_HEALTH_SYNC_INTERVAL_TICKS != 0) return;
        if (STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) {
            IceeMenuNetwork.sendSquadHudHealth(
                    player,
                    createLeadershipSquadHudSnapshot(player, trial, stage, trainees)
            );
        }
    }

    /**
     * Sends the player back to rescue travel with a restart time 100 ticks ahead. A player still
     * inside the rescue radius sees the scene rebuilt once that time passes. When the player has
     * no world the restart time is 0, which is already past, so there is no delay.
     */
    private static void failRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        cleanupOwnedJoninNpcs(player);
        setStage(trial, STAGE_RESCUE_TRAVEL);
        trial.func_74757_a(RESCUE_SCENE_KEY, false);
        trial.func_82580_o(RESCUE_SCENE_RETRY_AT_KEY);
        trial.func_74772_a(
                RESCUE_RESTART_AT_KEY,
                player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E() + RESCUE_RESTART_DELAY_TICKS
        );
        trial.func_74768_a(RESCUE_FREED_KEY, 0);
        trial.func_74768_a(RESCUE_ALIVE_KEY, 0);
        resetRescueEscortAmbushes(trial);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent(
                message + " Regrouping for 5 seconds before the extraction restarts."
        ), false);
        IceeMenuNetwork.sendDropNotification(player, "Rescue Failed", "Regroup 5s", "Story", STORY_FAIL_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Sends the player back to LEADERSHIP_READY, so the trial has to be started again from the
     * menu. Trainees, kills and the ambush template offset are all reset.
     */
    private static void failLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        cleanupOwnedJoninNpcs(player);
        setStage(trial, STAGE_LEADERSHIP_READY);
        trial.func_74757_a(LEADERSHIP_SPAWNED_KEY, false);
        trial.func_74757_a(AMBUSH_STARTED_KEY, false);
        trial.func_74768_a(AMBUSH_KILLS_KEY, 0);
        resetLeadershipAmbushTemplateSequence(player, trial);
        root.func_218657_a(JONIN_KEY, trial);
        player.func_146105_b(new StringTextComponent(message), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Spawns ten comrades and five guards around the rescue point and counts how many actually
     * spawned. Levels start from the player's level with a floor of 25; comrades are 4 lower with
     * a floor of 18, so a level-30 player gets level-26 comrades and level-30 guards. Team ids
     * include the player's UUID, so two players' scenes form separate teams.
     */
    private static RescueSceneSpawnResult spawnRescueScene(ServerPlayerEntity player) {
        if (!(player.field_70170_p instanceof ServerWorld)) return RescueSceneSpawnResult.EMPTY;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String allyTeam = "jonin_rescue_leaf_" + player.func_110124_au();
        String guardTeam = "jonin_rescue_missing_" + player.func_110124_au();
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        RescueSceneSpawnResult result = new RescueSceneSpawnResult();

        // One fixed offset per comrade; the modulo only matters if the comrade total is raised
        // above the ten entries.
        double[][] comradeOffsets = {
                {-24.0D, -14.0D}, {-18.0D, 11.0D}, {-10.0D, -23.0D},
                {-4.0D, 18.0D}, {5.0D, -17.0D}, {12.0D, 21.0D},
                {18.0D, -8.0D}, {24.0D, 8.0D}, {-29.0D, 3.0D},
                {30.0D, -19.0D}
        };
        for (int i = 0; i < RESCUE_TOTAL_COMRADES; i++) {
            double[] offset = comradeOffsets[i % comradeOffsets.length];
            ShinobiNpcEntity.CustomEntity comrade = spawnRescueNpcWithFallback(
                    world,
                    player,
                    TEMPLATE_RESCUE_COMRADE,
                    Math.max(18, level - 4),
                    ENCOUNTER_RESCUE_COMRADE,
                    RESCUE_X + offset[0],
                    RESCUE_Y,
                    RESCUE_Z + offset[1],
                    allyTeam,
                    i,
                    5.0D
            );
            if (comrade != null) {
                comrade.getPersistentData().func_74778_a(NPC_ROLE_KEY, "rescue_comrade");
                result.comrades++;
            }
        }

        double[][] guardOffsets = {
                {-24.0D, 18.0D}, {-12.0D, 25.0D}, {4.0D, 22.0D},
                {18.0D, 15.0D}, {25.0D, -2.0D}
        };
        // Random starting template, e.g. an offset of 3 gives guard 0 template index 3 and guard 2
        // index (2 + 3) mod 5 = 0.
        int guardTemplateOffset = player.func_70681_au().nextInt(RESCUE_GUARD_TEMPLATES.length);
        for (int i = 0; i < guardOffsets.length; i++) {
            double[] offset = guardOffsets[i];
            String templateId = RESCUE_GUARD_TEMPLATES[Math.floorMod(
                    i + guardTemplateOffset,
                    RESCUE_GUARD_TEMPLATES.length
            )];
            ShinobiNpcEntity.CustomEntity guard = spawnRescueNpcWithFallback(
                    world,
                    player,
                    templateId,
                    level,
                    ENCOUNTER_RESCUE_GUARD,
                    RESCUE_X + offset[0],
                    RESCUE_Y,
                    RESCUE_Z + offset[1],
                    guardTeam,
                    RESCUE_TOTAL_COMRADES + i,
                    15.0D
            );
            if (guard != null) {
                guard.getPersistentData().func_74778_a(NPC_ROLE_KEY, "rescue_guard");
                // The first two guards attack the player as soon as the scene spawns; the others
                // are left to their own targeting and the tactical coordinator.
                if (i < 2) guard.func_70624_b(player);
                result.guards++;
            }
        }
        return result;
    }

    /**
     * Tries three spots in turn, each with spawnNpcNear's own 16 jittered attempts. First the
     * requested spot, then a ring around the player, then a wider ring around the rescue point.
     * Ring positions step around the circle by a fixed angle per index, so successive indices
     * spread out. Example for comrade index 3 with fallback 5: the player ring radius is 5 + 3 ×
     * 2.5 = 12.5, and the rescue ring radius is 5 + 8 + 3 × 2 = 19.
     */
    private static ShinobiNpcEntity.CustomEntity spawnRescueNpcWithFallback(ServerWorld world,
                                                                            ServerPlayerEntity player,
                                                                            String templateId,
                                                                            int level,
                                                                            String encounterType,
                                                                            double x,
                                                                            double y,
                                                                            double z,
                                                                            String teamId,
                                                                            int index,
                                                                            double fallbackRadius) {
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear(
                world,
                player,
                templateId,
                level,
                encounterType,
                x,
                y,
                z,
                teamId
        );
        if (npc != null) return npc;

        double angle = index * 2.399963229728653D;
        double playerRadius = fallbackRadius + (index % 4) * 2.5D;
        npc = spawnNpcNear(
                world,
                player,
                templateId,
                level,
                encounterType,
                player.func_226277_ct_() + Math.cos(angle) * playerRadius,
                player.func_226278_cu_(),
                player.func_226281_cx_() + Math.sin(angle) * playerRadius,
                teamId
        );
        if (npc != null) return npc;

        double rescueRadius = fallbackRadius + 8.0D + (index % 5) * 2.0D;
        return spawnNpcNear(
                world,
                player,
                templateId,
                level,
                encounterType,
                RESCUE_X + Math.cos(angle) * rescueRadius,
                y,
                RESCUE_Z + Math.sin(angle) * rescueRadius,
                teamId
        );
    }

    /**
     * Checkpoints are handled in order and each fires once. Done bits are skipped, and the first
     * unreached threshold stops the loop, so a later checkpoint cannot fire before an earlier one.
     * A wave is held back while it would push live trackers above the cap. The bit is set only if
     * at least one tracker spawned. Example: progress 0.6 with mask 0b001 fires checkpoint 2,
     * spawns 2 trackers if at most one is alive, and stores 0b011.
     */
    private static boolean triggerRescueEscortAmbushIfNeeded(ServerPlayerEntity player, CompoundNBT trial) {
        if (!(player.field_70170_p instanceof ServerWorld) || trial == null) return false;
        int mask = trial.func_74762_e(RESCUE_ESCORT_AMBUSH_MASK_KEY);
        double progress = rescueEscortRouteProgress(player);
        for (int i = 0; i < RESCUE_ESCORT_AMBUSH_PROGRESS.length; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0) continue;
            if (progress < RESCUE_ESCORT_AMBUSH_PROGRESS[i]) return false;
            int activeTrackers = countOwnedNpcs(player, ENCOUNTER_RESCUE_TRACKER);
            int waveSize = RESCUE_ESCORT_AMBUSH_WAVES[Math.min(i, RESCUE_ESCORT_AMBUSH_WAVES.length - 1)];
            if (activeTrackers + waveSize > RESCUE_TRACKER_CAP) return false;
            int spawned = spawnRescueTrackerWave(player, waveSize, i + 1);
            if (spawned <= 0) return false;
            trial.func_74768_a(RESCUE_ESCORT_AMBUSH_MASK_KEY, mask | bit);
            trial.func_74768_a(RESCUE_ESCORT_AMBUSH_TOTAL_KEY, RESCUE_ESCORT_AMBUSH_PROGRESS.length);
            player.func_146105_b(new StringTextComponent(
                    "Missing-nin trackers found the escort route. Ambush " + (i + 1) + "/" + RESCUE_ESCORT_AMBUSH_PROGRESS.length + "!"
            ), false);
            return true;
        }
        return false;
    }

    /**
     * Spawns trackers near the player through the shared encounter spawner and sets each on the
     * player. It returns how many actually appeared, which can be fewer than requested. Each
     * checkpoint gets its own team id suffix.
     */
    private static int spawnRescueTrackerWave(ServerPlayerEntity player, int count, int checkpointIndex) {
        if (!(player.field_70170_p instanceof ServerWorld) || count <= 0) return 0;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String team = "jonin_rescue_trackers_" + player.func_110124_au() + "_" + checkpointIndex;
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            String templateId = RESCUE_TRACKER_TEMPLATES[player.func_70681_au().nextInt(RESCUE_TRACKER_TEMPLATES.length)];
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
            ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(
                    world,
                    player,
                    template,
                    level,
                    ENCOUNTER_RESCUE_TRACKER
            );
            if (npc == null) continue;
            npc.setEncounterTeamId(team);
            npc.getPersistentData().func_74778_a(NPC_ROLE_KEY, "rescue_tracker");
            npc.func_70624_b(player);
            spawned++;
        }
        return spawned;
    }

    /**
     * The captain is spawned with no owner, so per-player cleanups and owned counts never touch
     * it. Its level is the player's plus 4, with a floor of 30. The first player to trigger it
     * becomes the initial target, and the first re-evaluation is scheduled 40 to 100 ticks later.
     */
    private static ShinobiNpcEntity.CustomEntity spawnCaptain(ServerWorld world, ServerPlayerEntity player) {
        ShinobiNpcEntity.CustomEntity captain = spawnNpcNear(world, null, TEMPLATE_CAPTAIN, Math.max(30, ProgressionSystem.getLevel(player) + 4), ENCOUNTER_ELITE_CAPTAIN, CAPTAIN_X, CAPTAIN_Y, CAPTAIN_Z, ENCOUNTER_ELITE_CAPTAIN);
        if (captain != null) {
            captain.func_70624_b(player);
            captain.getPersistentData().func_74778_a(NPC_ROLE_KEY, "elite_captain");
            captain.getPersistentData().func_74778_a(CAPTAIN_TARGET_UUID_KEY, player.func_110124_au().toString());
            captain.getPersistentData().func_74772_a(CAPTAIN_TARGET_STARTED_AT_KEY, world.func_82737_E());
            scheduleCaptainTargetSwitch(captain, world.func_82737_E(), 40);
        }
        return captain;
    }

    /**
     * Three minions spawn in a row 3 blocks apart, 4 blocks in front of the captain on Z. They
     * start on the captain's current target, and retargetCaptainMinions keeps them in step
     * afterwards.
     */
    private static void spawnCaptainMinions(ServerWorld world, ShinobiNpcEntity.CustomEntity captain) {
        if (world == null || captain == null) return;
        for (int i = 0; i < 3; i++) {
            ShinobiNpcEntity.CustomEntity minion = spawnNpcNear(world, null, TEMPLATE_CAPTAIN_MINION, Math.max(24, captain.getNpcLevel() - 4), ENCOUNTER_ELITE_MINION, captain.func_226277_ct_() + (i - 1) * 3.0D, captain.func_226278_cu_(), captain.func_226281_cx_() + 4.0D, "jonin_elite_minions");
            if (minion != null) {
                minion.getPersistentData().func_74778_a(NPC_ROLE_KEY, "elite_minion");
                minion.func_70624_b(captain.func_70638_az());
            }
        }
    }

    /**
     * Re-evaluates the shared captain's target at most once per game tick, even when several
     * hunting players tick it, using the evaluated-tick stamp. A valid current target is kept
     * until the scheduled switch time. After that, every valid player is scored and the winner
     * becomes the target, with minions following. With no valid players the captain and its
     * minions drop their targets.
     */
    private static void tickCaptainTargeting(ServerWorld world, ShinobiNpcEntity.CustomEntity captain) {
        if (world == null || captain == null || !captain.func_70089_S() || !isEliteCaptain(captain)) return;
        CompoundNBT data = captain.getPersistentData();
        long now = world.func_82737_E();
        if (data.func_74763_f(CAPTAIN_TARGET_EVALUATED_TICK_KEY) == now) return;
        data.func_74772_a(CAPTAIN_TARGET_EVALUATED_TICK_KEY, now);

        LivingEntity current = captain.func_70638_az();
        ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
        boolean currentValid = isValidCaptainTarget(currentPlayer, captain);
        if (currentValid && now < data.func_74763_f(CAPTAIN_TARGET_SWITCH_AT_KEY)) {
            retargetCaptainMinions(world, captain, currentPlayer, false);
            return;
        }

        List<ServerPlayerEntity> candidates = collectCaptainTargets(world, captain);
        if (candidates.isEmpty()) {
            captain.func_70624_b(null);
            retargetCaptainMinions(world, captain, null, true);
            scheduleCaptainTargetSwitch(captain, now, CAPTAIN_TARGET_SWITCH_MIN_TICKS);
            return;
        }

        ServerPlayerEntity selected = selectCaptainTarget(captain, candidates, currentPlayer, now);
        if (selected == null) return;
        boolean changed = currentPlayer == null || !selected.func_110124_au().equals(currentPlayer.func_110124_au());
        captain.func_70624_b(selected);
        if (changed) {
            // Clearing the current path stops the captain walking toward the old target before it
            // moves to the new one.
            captain.func_70661_as().func_75499_g();
            data.func_74778_a(CAPTAIN_TARGET_UUID_KEY, selected.func_110124_au().toString());
            data.func_74772_a(CAPTAIN_TARGET_STARTED_AT_KEY, now);
        }
        retargetCaptainMinions(world, captain, selected, true);
        scheduleCaptainTargetSwitch(captain, now, CAPTAIN_TARGET_SWITCH_MIN_TICKS);
    }

    /**
     * Considers every online player on the server, filtered by isValidCaptainTarget, so players in
     * other dimensions or far away drop out.
     */
    private static List<ServerPlayerEntity> collectCaptainTargets(ServerWorld world,
                                                                  ShinobiNpcEntity.CustomEntity captain) {
        List<ServerPlayerEntity> candidates = new ArrayList<>();
        if (world == null || captain == null || world.func_73046_m() == null) return candidates;
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (isValidCaptainTarget(player, captain)) candidates.add(player);
        }
        return candidates;
    }

    /**
     * Scores each candidate and returns the highest. Closeness gives up to 36 (36 − 0.32 ×
     * distance, 0 beyond 112.5 blocks). Share of max health dealt × 130 gives up to 42. A hit in
     * the last 220 ticks gives up to 36, decaying linearly. The current target gets +10, or −48
     * once held 220+ ticks with rivals present, when every rival gets +16. Random noise adds 0 to
     * 10. Example: 25 blocks away (28), 10% damage (13), hit 110 ticks ago (18) scores 59 plus
     * noise.
     */
    @Nullable
    private static ServerPlayerEntity selectCaptainTarget(ShinobiNpcEntity.CustomEntity captain,
                                                          List<ServerPlayerEntity> candidates,
                                                          @Nullable ServerPlayerEntity current,
                                                          long now) {
        if (captain == null || candidates == null || candidates.isEmpty()) return null;
        Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(captain.func_110124_au());
        Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
        long heldTicks = Math.max(0L, now - captain.getPersistentData().func_74763_f(CAPTAIN_TARGET_STARTED_AT_KEY));
        boolean shouldPushOffCurrent = current != null
                && candidates.size() > 1
                && heldTicks >= CAPTAIN_TARGET_MAX_HOLD_TICKS;
        ServerPlayerEntity best = null;
        double bestScore = -Double.MAX_VALUE;
        for (ServerPlayerEntity candidate : candidates) {
            UUID id = candidate.func_110124_au();
            double distance = Math.sqrt(candidate.func_70068_e(captain));
            double score = Math.max(0.0D, 36.0D - distance * 0.32D);
            if (damage != null) score += Math.min(42.0D, damage.containsKey(id) ? damage.get(id) / Math.max(1.0F, captain.func_110138_aP()) * 130.0D : 0.0D);
            if (damageTicks != null && damageTicks.containsKey(id)) {
                long age = Math.max(0L, now - damageTicks.get(id));
                if (age <= CAPTAIN_RECENT_DAMAGE_TICKS) {
                    score += 36.0D * (1.0D - age / (double) CAPTAIN_RECENT_DAMAGE_TICKS);
                }
            }
            if (current != null && id.equals(current.func_110124_au())) score += shouldPushOffCurrent ? -48.0D : 10.0D;
            else if (shouldPushOffCurrent) score += 16.0D;
            score += captain.func_70681_au().nextDouble() * 10.0D;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Minions within 128 blocks of the captain follow its choice. A null target clears them all,
     * force reassigns every minion and resets its path, and otherwise only minions without a valid
     * captain target are moved onto the new target.
     */
    private static void retargetCaptainMinions(ServerWorld world,
                                               ShinobiNpcEntity.CustomEntity captain,
                                               @Nullable ServerPlayerEntity target,
                                               boolean force) {
        if (world == null || captain == null) return;
        AxisAlignedBB box = new AxisAlignedBB(captain.func_233580_cy_()).func_186662_g(CAPTAIN_SEARCH_RADIUS);
        for (ShinobiNpcEntity.CustomEntity minion : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (!minion.func_70089_S()
                    || !TEMPLATE_CAPTAIN_MINION.equals(minion.getTemplateId())
                    || !ENCOUNTER_ELITE_MINION.equals(minion.getEncounterType())) {
                continue;
            }
            LivingEntity current = minion.func_70638_az();
            ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
            if (target == null) {
                minion.func_70624_b(null);
            } else if (force || !isValidCaptainTarget(currentPlayer, captain)) {
                minion.func_70624_b(target);
                minion.func_70661_as().func_75499_g();
            }
        }
    }

    /**
     * Next switch time is now + max(1, minimum) + 0 to 60 ticks, e.g. 80 to 140 ticks after an
     * evaluation.
     */
    private static void scheduleCaptainTargetSwitch(ShinobiNpcEntity.CustomEntity captain, long now, int minimumTicks) {
        if (captain == null) return;
        int base = Math.max(1, minimumTicks);
        captain.getPersistentData().func_74772_a(
                CAPTAIN_TARGET_SWITCH_AT_KEY,
                now + base + captain.func_70681_au().nextInt(CAPTAIN_TARGET_SWITCH_RANDOM_TICKS + 1)
        );
    }

    /**
     * Spawns three trainees 2 blocks behind the player's look direction and spread sideways at −2,
     * 0 and +2 blocks. Each stores a slot from 1 to 3 for HUD ordering. Their level is the
     * player's minus 3, with a floor of 22.
     */
    private static void spawnLeadershipTrainees(ServerPlayerEntity player) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String team = "jonin_trainees_" + player.func_110124_au();
        int level = Math.max(22, ProgressionSystem.getLevel(player) - 3);
        // The random offset rotates the skin list, e.g. offset 4 gives skins 4, 5 and 0.
        int skinOffset = LEADERSHIP_TRAINEE_SKINS.length <= 0
                ? 0
                : player.func_70681_au().nextInt(LEADERSHIP_TRAINEE_SKINS.length);
        for (int i = 0; i < LEADERSHIP_TRAINEE_COUNT; i++) {
            Vector3d look = player.func_70040_Z();
            double sideX = -look.field_72449_c;
            double sideZ = look.field_72450_a;
            ShinobiNpcEntity.CustomEntity trainee = spawnNpcNear(world, player, TEMPLATE_TRAINEE, level, ENCOUNTER_LEADERSHIP_TRAINEE, player.func_226277_ct_() - look.field_72450_a * 2.0D + sideX * (i - 1) * 2.0D, player.func_226278_cu_(), player.func_226281_cx_() - look.field_72449_c * 2.0D + sideZ * (i - 1) * 2.0D, team);
            if (trainee != null) {
                trainee.getPersistentData().func_74778_a(NPC_ROLE_KEY, "leadership_trainee");
                trainee.getPersistentData().func_74768_a(TRAINEE_SLOT_KEY, i + 1);
                trainee.setSkinPath(LEADERSHIP_TRAINEE_SKINS[(skinOffset + i) % LEADERSHIP_TRAINEE_SKINS.length]);
            }
        }
    }

    /**
     * Spawns up to the requested number of ambushers, limited by the room left under the 3-active
     * cap. Templates follow the stored sequence plus the trial's random offset. The sequence only
     * advances on a successful spawn, so a failed spawn retries the same template. Example: offset
     * 2 and sequence 0 give striker, then controller, then the third template.
     */
    private static void spawnAmbushWave(ServerPlayerEntity player, int requested) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        int room = Math.max(0, LEADERSHIP_AMBUSH_MAX_ACTIVE - countOwnedNpcs(player, ENCOUNTER_LEADERSHIP_AMBUSH));
        int count = Math.min(Math.max(0, requested), room);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String team = "jonin_ambush_" + player.func_110124_au();
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        int sequence = Math.max(0, trial.func_74762_e(AMBUSH_SPAWN_INDEX_KEY));
        int offset = getLeadershipAmbushTemplateOffset(player, trial);
        boolean sequenceChanged = false;
        for (int i = 0; i < count; i++) {
            String templateId = LEADERSHIP_AMBUSH_TEMPLATES[Math.floorMod(offset + sequence, LEADERSHIP_AMBUSH_TEMPLATES.length)];
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
            ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(world, player, template, level, ENCOUNTER_LEADERSHIP_AMBUSH);
            if (npc == null) continue;
            sequence++;
            sequenceChanged = true;
            npc.setEncounterTeamId(team);
            npc.getPersistentData().func_74778_a(NPC_ROLE_KEY, "leadership_ambush");
            LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
            // The tactical coordinator's choice wins; otherwise the ambusher goes for a trainee
            // when the player is far away, or for the player.
            npc.func_70624_b(target == null ? bestLeadershipTarget(player, npc) : target);
        }
        if (sequenceChanged) {
            trial.func_74768_a(AMBUSH_SPAWN_INDEX_KEY, sequence);
            root.func_218657_a(JONIN_KEY, trial);
        }
    }

    /**
     * Active ambusher cap from kills: 0 to 3 kills allow 1, 4 to 7 allow 2, and 8 or more allow 3.
     */
    private static int leadershipAmbushActiveCap(int kills) {
        return Math.max(1, Math.min(
                LEADERSHIP_AMBUSH_MAX_ACTIVE,
                1 + Math.max(0, kills) / LEADERSHIP_AMBUSH_KILLS_PER_ESCALATION
        ));
    }

    /**
     * Restarts the ambush template rotation at a random template, so each attempt opens with a
     * different attacker type.
     */
    private static void resetLeadershipAmbushTemplateSequence(ServerPlayerEntity player, CompoundNBT trial) {
        if (trial == null) return;
        trial.func_74768_a(AMBUSH_SPAWN_INDEX_KEY, 0);
        trial.func_74768_a(
                AMBUSH_TEMPLATE_OFFSET_KEY,
                player == null ? 0 : player.func_70681_au().nextInt(Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length))
        );
    }

    /**
     * Creates the offset on first use for trial data saved without it. The result is wrapped into
     * range, so a stored out-of-range value still picks a valid template.
     */
    private static int getLeadershipAmbushTemplateOffset(ServerPlayerEntity player, CompoundNBT trial) {
        if (trial == null) return 0;
        if (!trial.func_74764_b(AMBUSH_TEMPLATE_OFFSET_KEY)) resetLeadershipAmbushTemplateSequence(player, trial);
        return Math.floorMod(trial.func_74762_e(AMBUSH_TEMPLATE_OFFSET_KEY), Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length));
    }

    /**
     * Drives the player's own rescue NPCs within 128 blocks. Comrades target the nearest guard or
     * tracker within 32 blocks (clearing the target when none is near). They follow the player
     * once more than 4 blocks away, faster beyond 18 blocks, and climbing or water-walking takes
     * over movement when it applies. Guards and trackers take both their target and their movement
     * from the tactical coordinator.
     */
    private static void tickRescueNpcBehavior(ServerPlayerEntity player) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(128.0D);
        for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld) player.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (!player.func_110124_au().equals(npc.getOwnerUUID()) || !isStoryNpc(npc)) continue;
            if (ENCOUNTER_RESCUE_COMRADE.equals(npc.getEncounterType())) {
                LivingEntity enemy = nearestOwnedEnemy(player, npc, ENCOUNTER_RESCUE_GUARD, ENCOUNTER_RESCUE_TRACKER, 32.0D);
                npc.func_70624_b(enemy);
                double distanceSq = npc.func_70068_e(player);
                double speed = distanceSq > 324.0D ? 1.72D : 1.46D;
                if (distanceSq > 16.0D && !applyStoryAllyMobility(npc, player, speed)) {
                    npc.func_70661_as().func_75497_a(player, speed);
                }
            } else if (ENCOUNTER_RESCUE_TRACKER.equals(npc.getEncounterType())) {
                LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
                npc.func_70624_b(target);
                if (target != null) StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
            } else if (ENCOUNTER_RESCUE_GUARD.equals(npc.getEncounterType())) {
                LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
                npc.func_70624_b(target);
                if (target != null) StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
            }
        }
    }

    /**
     * Each trap ready to fire hits the player for 3 and each owned comrade for 5 inside its 4.4 ×
     * 4 × 4.4 box. The trap then rearms 100 ticks later. A trap that hits nothing stays armed and
     * is checked again next tick.
     */
    private static void tickRescueTraps(ServerPlayerEntity player, CompoundNBT trial) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = world.func_82737_E();
        for (int i = 0; i < RESCUE_TRAPS.length; i++) {
            String key = "rescue_trap_" + i + "_until";
            if (trial.func_74763_f(key) > now) continue;
            double x = RESCUE_TRAPS[i][0];
            double y = RESCUE_TRAPS[i][1];
            double z = RESCUE_TRAPS[i][2];
            AxisAlignedBB box = new AxisAlignedBB(x - 2.2D, y - 1.0D, z - 2.2D, x + 2.2D, y + 3.0D, z + 2.2D);
            boolean triggered = false;
            for (LivingEntity target : world.func_175647_a(LivingEntity.class, box, entity ->
                    entity == player
                            || (entity instanceof ShinobiNpcEntity.CustomEntity
                            && player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID())
                            && ENCOUNTER_RESCUE_COMRADE.equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType())))) {
                if (!target.func_70089_S()) continue;
                target.func_70097_a(DamageSource.field_76376_m, target == player ? 3.0F : 5.0F);
                triggered = true;
            }
            if (!triggered) continue;
            trial.func_74772_a(key, now + 100L);
            world.func_195598_a(ParticleTypes.field_197601_L, x, y + 0.2D, z, 22, 1.1D, 0.08D, 1.1D, 0.035D);
            world.func_184133_a(null, new BlockPos(x, y, z), SoundEvents.field_187907_gg, SoundCategory.HOSTILE, 0.65F, 0.8F);
            player.func_146105_b(new StringTextComponent("Trap triggered! Keep your rescued comrades clear of the marked paths."), true);
        }
    }

    /**
     * Drives the player's trainees and ambushers within 144 blocks. Every trainee follows the
     * stored squad order. Ambushers take the coordinator's target, fall back to
     * bestLeadershipTarget, and move only when a target exists.
     */
    private static void tickLeadershipNpcBehavior(ServerPlayerEntity player, CompoundNBT trial) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        String command = normalizeCommand(trial.func_74779_i(SQUAD_COMMAND_KEY));
        AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(144.0D);
        for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld) player.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (!player.func_110124_au().equals(npc.getOwnerUUID()) || !isStoryNpc(npc)) continue;
            if (ENCOUNTER_LEADERSHIP_TRAINEE.equals(npc.getEncounterType())) {
                tickTraineeCommand(player, trial, command, npc);
            } else if (ENCOUNTER_LEADERSHIP_AMBUSH.equals(npc.getEncounterType())) {
                LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
                if (target == null) target = bestLeadershipTarget(player, npc);
                npc.func_70624_b(target);
                if (target != null) StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
            }
        }
    }

    /**
     * Regen runs first for every order. RETREAT drops the target, rushes to the leader and may
     * chakra-jump. ATTACK chases the nearest ambusher within 34 blocks. FOLLOW engages enemies
     * within 18 blocks but only moves to fight within 14. Otherwise it regroups on the player,
     * pathing directly only beyond 7 blocks. Squared thresholds: 324 = 18², 196 = 14², 49 = 7².
     */
    private static void tickTraineeCommand(ServerPlayerEntity player,
                                           CompoundNBT trial,
                                           String command,
                                           ShinobiNpcEntity.CustomEntity npc) {
        LivingEntity enemy = nearestOwnedEnemy(player, npc, ENCOUNTER_LEADERSHIP_AMBUSH, "", 34.0D);
        tickTraineeHealthRegen(npc, enemy);
        if (COMMAND_RETREAT.equals(command)) {
            npc.func_70624_b(null);
            if (!applyStoryAllyMobility(npc, player, 1.72D)) {
                npc.func_70661_as().func_75497_a(player, 1.72D);
            }
            tryRetreatChakraJumpToLeader(player, npc);
            return;
        }
        if (COMMAND_ATTACK.equals(command)) {
            npc.func_70624_b(enemy);
            if (enemy != null) {
                if (applyStoryAllyMobility(npc, enemy, 1.18D)) return;
                // When the spacing controller does not handle the move, plain pathing is used,
                // faster when the enemy is beyond 14 blocks.
                if (!NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.18D)) {
                    npc.func_70661_as().func_75497_a(enemy, npc.func_70068_e(enemy) > 196.0D ? 1.36D : 1.16D);
                }
            }
            return;
        }
        npc.func_70624_b(enemy != null && npc.func_70068_e(enemy) <= 324.0D ? enemy : null);
        if (enemy != null && npc.func_70068_e(enemy) <= 196.0D) {
            if (applyStoryAllyMobility(npc, enemy, 1.08D)) return;
        }
        if (enemy != null && npc.func_70068_e(enemy) <= 196.0D
                && NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.08D)) {
            return;
        }
        double regroupSpeed = npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D;
        if (applyStoryAllyMobility(npc, player, regroupSpeed)) return;
        if (NpcTacticalSpacingController.applyRegroupMovement(npc, player, regroupSpeed)) return;
        if (npc.func_70068_e(player) > 49.0D) npc.func_70661_as().func_75497_a(player, regroupSpeed);
    }

    /**
     * Lets climbing, then water walking, take over movement toward a living target. A true result
     * means one of them handled this tick, and callers skip their own pathing.
     */
    private static boolean applyStoryAllyMobility(ShinobiNpcEntity.CustomEntity npc,
                                                  @Nullable LivingEntity target,
                                                  double speed) {
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()) return false;
        if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, speed)) return true;
        return ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, speed);
    }

    /**
     * Heals every 20 ticks while below max health, by max health × configured percent per second ×
     * the trial scale / 100. Example: 40 max health, 2%/s out of combat → 2 × 0.45 = 0.9% → 0.36
     * health per heal. The heal is capped at the missing health.
     */
    private static void tickTraineeHealthRegen(ShinobiNpcEntity.CustomEntity npc,
                                               @Nullable LivingEntity nearestEnemy) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d() || !npc.func_70089_S()) return;
        if (npc.field_70173_aa % LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS != 0) return;
        if (npc.func_110143_aJ() >= npc.func_110138_aP()) return;

        boolean inCombat = isTraineeInCombat(npc, nearestEnemy);
        double percentPerSecond = inCombat
                ? IceeRamenConfig.getInCombatHealthRegenPercentPerSecond() * LEADERSHIP_TRAINEE_IN_COMBAT_REGEN_SCALE
                : IceeRamenConfig.getOutOfCombatHealthRegenPercentPerSecond() * LEADERSHIP_TRAINEE_OUT_OF_COMBAT_REGEN_SCALE;
        double amount = npc.func_110138_aP() * percentPerSecond / 100.0D;
        if (amount > 0.0D) {
            npc.func_70691_i((float) Math.min(amount, npc.func_110138_aP() - npc.func_110143_aJ()));
        }
    }

    /**
     * A trainee counts as fighting when it was hurt recently, has a living attack target, has a
     * living ambusher within 30 blocks, or has a living entity that last attacked it.
     */
    private static boolean isTraineeInCombat(ShinobiNpcEntity.CustomEntity npc,
                                             @Nullable LivingEntity nearestEnemy) {
        if (npc == null) return false;
        if (npc.field_70737_aN > 0 || (npc.func_70638_az() != null && npc.func_70638_az().func_70089_S())) return true;
        if (nearestEnemy != null
                && nearestEnemy.func_70089_S()
                && npc.func_70068_e(nearestEnemy) <= LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE * LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE) {
            return true;
        }
        return npc.func_70643_av() != null && npc.func_70643_av().func_70089_S();
    }

    /**
     * While the squad order is RETREAT, a damaged trainee can cancel the hit and teleport behind
     * its leader, leaving a log and particles at its old spot. The ability then cools down for 360
     * ticks. The trainee's motion is reset to a small upward push, its fall distance and path are
     * cleared, and it drops its target so it stops turning back to fight. It returns false,
     * letting the hit land, when no clear destination is found.
     */
    private static boolean tryRetreatingTraineeSubstitution(ShinobiNpcEntity.CustomEntity npc,
                                                            LivingHurtEvent event) {
        if (npc == null || event == null || event.getAmount() <= 0.0F) return false;
        if (!ENCOUNTER_LEADERSHIP_TRAINEE.equals(npc.getEncounterType()) || !(npc.field_70170_p instanceof ServerWorld)) return false;
        ServerPlayerEntity leader = ownerOf(npc);
        if (leader == null || !isLeadershipRetreatActive(leader)) return false;

        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f(TRAINEE_SUBSTITUTION_UNTIL_KEY) > now) return false;

        Vector3d destination = findRetreatSubstitutionDestination(world, leader, npc);
        if (destination == null) return false;

        Vector3d original = npc.func_213303_ch();
        data.func_74772_a(TRAINEE_SUBSTITUTION_UNTIL_KEY, now + LEADERSHIP_TRAINEE_SUBSTITUTION_COOLDOWN_TICKS);
        event.setAmount(0.0F);
        spawnTraineeSubstitutionVisuals(world, original, true);
        npc.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
        npc.func_213293_j(0.0D, Math.max(0.12D, npc.func_213322_ci().field_72448_b), 0.0D);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        npc.func_70661_as().func_75499_g();
        npc.func_70624_b(null);
        spawnTraineeSubstitutionVisuals(world, destination, false);
        return true;
    }

    /**
     * Reads the leader's trial directly, without initializing it, because this is called from
     * inside the hurt event.
     */
    private static boolean isLeadershipRetreatActive(ServerPlayerEntity leader) {
        if (leader == null || leader.field_70170_p == null || leader.field_70170_p.func_201670_d()) return false;
        CompoundNBT trial = getTrial(getStoryRoot(leader));
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        return (STAGE_LEADERSHIP_TRAVEL.equals(stage) || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage))
                && COMMAND_RETREAT.equals(normalizeCommand(trial.func_74779_i(SQUAD_COMMAND_KEY)));
    }

    /**
     * Makes up to 16 random tries 2 to 5 blocks behind the leader and up to 2.75 blocks sideways.
     * The leader's height is the starting point for the spawn-height search, and the NPC's
     * bounding box moved to the spot must be free of collisions. It returns the block centre of
     * the first fit, or null.
     */
    @Nullable
    private static Vector3d findRetreatSubstitutionDestination(ServerWorld world,
                                                               ServerPlayerEntity leader,
                                                               ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || leader == null || npc == null) return null;
        Vector3d look = flattenedDirection(leader.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
        for (int attempt = 0; attempt < 16; attempt++) {
            double behind = 2.0D + world.field_73012_v.nextDouble() * 3.0D;
            double sideOffset = (world.field_73012_v.nextDouble() - 0.5D) * 5.5D;
            Vector3d candidate = leader.func_213303_ch()
                    .func_178788_d(look.func_186678_a(behind))
                    .func_178787_e(side.func_186678_a(sideOffset));
            BlockPos pos = findSpawnPos(world, new BlockPos(
                    MathHelper.func_76128_c(candidate.field_72450_a),
                    MathHelper.func_76128_c(leader.func_226278_cu_()),
                    MathHelper.func_76128_c(candidate.field_72449_c)
            ));
            if (pos == null) continue;
            Vector3d destination = new Vector3d(pos.func_177958_n() + 0.5D, pos.func_177956_o(), pos.func_177952_p() + 0.5D);
            AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(
                    destination.field_72450_a - npc.func_226277_ct_(),
                    destination.field_72448_b - npc.func_226278_cu_(),
                    destination.field_72449_c - npc.func_226281_cx_()
            );
            if (world.func_226665_a__(npc, shifted)) return destination;
        }
        return null;
    }

    /**
     * The departure effect drops a log 4 blocks above the old position with heavier particles; the
     * arrival effect uses fewer particles and no log. The mod sound is used when registered, and a
     * built-in sound otherwise.
     */
    private static void spawnTraineeSubstitutionVisuals(ServerWorld world, Vector3d position, boolean spawnLog) {
        if (world == null || position == null) return;
        if (spawnLog) {
            SubstitutionJutsuSystem.SubstitutionLogEntity log = new SubstitutionJutsuSystem.SubstitutionLogEntity(SubstitutionJutsuSystem.SUBSTITUTION_LOG, world);
            log.func_70107_b(position.field_72450_a, position.field_72448_b + 4.0D, position.field_72449_c);
            world.func_217376_c(log);
        }
        world.func_195598_a(ParticleTypes.field_197613_f, position.field_72450_a, position.field_72448_b + 0.9D, position.field_72449_c, spawnLog ? 32 : 18, 0.42D, 0.55D, 0.42D, 0.055D);
        SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        world.func_184148_a(null, position.field_72450_a, position.field_72448_b, position.field_72449_c, sound == null ? SoundEvents.field_187534_aX : sound, SoundCategory.PLAYERS, 0.72F, 1.0F);
    }

    /**
     * Once the trainee is 13 or more blocks away and the cooldown allows, it launches toward the
     * leader. The horizontal push is 1.55, or 1.95 beyond 26 blocks, plus 18% of its current
     * horizontal motion. The vertical push is 0.66 plus 12% of any upward motion. It is skipped
     * when the trainee is directly above or below the leader.
     */
    private static void tryRetreatChakraJumpToLeader(ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
        if (leader == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) return;
        double distanceSq = npc.func_70068_e(leader);
        if (distanceSq < 13.0D * 13.0D) return;

        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f(TRAINEE_CHAKRA_JUMP_UNTIL_KEY) > now) return;

        Vector3d direction = new Vector3d(leader.func_226277_ct_() - npc.func_226277_ct_(), 0.0D, leader.func_226281_cx_() - npc.func_226281_cx_());
        if (direction.func_189985_c() < 0.00001D) return;
        Vector3d normalized = direction.func_72432_b();
        Vector3d current = npc.func_213322_ci();
        double push = distanceSq > 26.0D * 26.0D ? 1.95D : 1.55D;
        npc.func_213293_j(
                current.field_72450_a * 0.18D + normalized.field_72450_a * push,
                0.66D + Math.max(0.0D, current.field_72448_b) * 0.12D,
                current.field_72449_c * 0.18D + normalized.field_72449_c * push
        );
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        data.func_74772_a(TRAINEE_CHAKRA_JUMP_UNTIL_KEY, now + LEADERSHIP_TRAINEE_CHAKRA_JUMP_COOLDOWN_TICKS);
        world.func_195598_a(ParticleTypes.field_197613_f, npc.func_226277_ct_(), npc.func_226278_cu_() + 0.15D, npc.func_226281_cx_(), 8, 0.25D, 0.05D, 0.25D, 0.025D);
    }

    /**
     * Drops the vertical part and normalizes. A near-zero result, such as looking straight up,
     * uses the fallback, and a missing or zero fallback gives +Z.
     */
    private static Vector3d flattenedDirection(@Nullable Vector3d direction, Vector3d fallback) {
        Vector3d flat = direction == null ? Vector3d.field_186680_a : new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
        if (flat.func_189985_c() < 0.00001D) {
            if (fallback == null || fallback.func_189985_c() < 0.00001D) return new Vector3d(0.0D, 0.0D, 1.0D);
            return fallback.func_72432_b();
        }
        return flat.func_72432_b();
    }

    /**
     * Ambushers go for a trainee within 28 blocks only when they are more than 20 blocks from the
     * player; otherwise they go for the player.
     */
    @Nullable
    private static LivingEntity bestLeadershipTarget(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        LivingEntity trainee = nearestOwnedEnemy(player, npc, ENCOUNTER_LEADERSHIP_TRAINEE, "", 28.0D);
        return trainee != null && npc.func_70068_e(player) > 20.0D * 20.0D ? trainee : player;
    }

    /**
     * Returns the closest living NPC owned by this player whose encounter type matches one of the
     * two given types, within the range; an empty or null second type is ignored. The box scan is
     * inflated by the range and then narrowed by squared distance, so corners of the box outside
     * the range are excluded.
     */
    @Nullable
    private static LivingEntity nearestOwnedEnemy(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity source, String firstEncounter, String secondEncounter, double range) {
        if (owner == null || source == null || !(source.field_70170_p instanceof ServerWorld)) return null;
        LivingEntity best = null;
        double bestDistance = range * range;
        for (ShinobiNpcEntity.CustomEntity candidate : ((ServerWorld) source.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, source.func_174813_aQ().func_186662_g(range))) {
            if (candidate == source || !candidate.func_70089_S() || !owner.func_110124_au().equals(candidate.getOwnerUUID())) continue;
            String encounter = candidate.getEncounterType();
            if (!firstEncounter.equals(encounter) && (secondEncounter == null || secondEncounter.isEmpty() || !secondEncounter.equals(encounter))) continue;
            double distance = source.func_70068_e(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Up to 16 attempts. The first uses the exact position and later ones jitter X and Z by up to
     * 4 blocks, each snapped to a standable height by findSpawnPos. The NPC is configured with the
     * template, level, owner and encounter type. The injured shinobi gets two extra entity flags.
     * It succeeds only if placement, the entity collision check and adding to the world all pass;
     * it returns null when the template id is unknown.
     */
    private static ShinobiNpcEntity.CustomEntity spawnNpcNear(ServerWorld world, @Nullable ServerPlayerEntity owner, String templateId, int level, String encounterType, double x, double y, double z, String teamId) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        if (world == null || template == null) return null;
        BlockPos base = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
        for (int attempt = 0; attempt < 16; attempt++) {
            int dx = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            int dz = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            BlockPos pos = findSpawnPos(world, base.func_177982_a(dx, 0, dz));
            if (pos == null) continue;
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
            if (npc == null) continue;
            npc.configure(template, level, owner, encounterType);
            npc.setEncounterTeamId(teamId);
            if (ENCOUNTER_INVESTIGATION.equals(encounterType)) {
                npc.func_94061_f(true);
                npc.func_184224_h(true);
            }
            if (ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true) && world.func_226669_j_(npc) && world.func_217376_c(npc)) return npc;
        }
        return null;
    }

    /**
     * Tries the requested height, then ±1, ±2, ±3 and ±5 blocks, and finally the surface from the
     * heightmap. The last offset, surfaceY − preferredY, lands exactly on the surface. A base Y of
     * 0 or less starts from the surface instead.
     */
    @Nullable
    private static BlockPos findSpawnPos(ServerWorld world, BlockPos base) {
        if (world == null || base == null) return null;
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, base.func_177958_n(), base.func_177952_p());
        int preferredY = base.func_177956_o() > 0 ? base.func_177956_o() : surfaceY;
        int[] offsets = new int[] {0, 1, -1, 2, -2, 3, -3, 5, -5, surfaceY - preferredY};
        for (int offset : offsets) {
            BlockPos pos = new BlockPos(base.func_177958_n(), preferredY + offset, base.func_177952_p());
            if (isSpawnPosSafe(world, pos)) return pos;
        }
        return null;
    }

    private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
        return ShinobiNpcSpawnSafety.canStandAt(world, pos);
    }

    /**
     * Keeps one injured shinobi present, spawning one only when none is found within 192 blocks
     * and the player is within 96 blocks of the cave. Its level is 1.
     */
    private static void ensureInjuredShinobi(ServerPlayerEntity player) {
        if (!(player.field_70170_p instanceof ServerWorld) || countOwnedNpcs(player, ENCOUNTER_INVESTIGATION) > 0) return;
        if (distanceSq(player, CAVE_X, CAVE_Z) > 96.0D * 96.0D) return;
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear((ServerWorld) player.field_70170_p, player, TEMPLATE_INJURED_SHINOBI, 1, ENCOUNTER_INVESTIGATION, CAVE_X, CAVE_Y, CAVE_Z, "jonin_injured_" + player.func_110124_au());
        if (npc != null) npc.getPersistentData().func_74778_a(NPC_ROLE_KEY, "injured_shinobi");
    }

    /**
     * Removes every story NPC the player owns within 192 blocks. The shared captain and its
     * minions have no owner and are left alone. NPCs beyond the box stay in the world.
     */
    private static void cleanupOwnedJoninNpcs(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D))) {
            if (player.func_110124_au().equals(npc.getOwnerUUID()) && isStoryNpc(npc)) npc.func_70106_y();
        }
    }

    /**
     * Counts only living NPCs that this player owns, within 192 blocks, with exactly the given
     * encounter type.
     */
    private static int countOwnedNpcs(ServerPlayerEntity player, String encounterType) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return 0;
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld) player.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D))) {
            if (npc.func_70089_S() && player.func_110124_au().equals(npc.getOwnerUUID()) && encounterType.equals(npc.getEncounterType())) count++;
        }
        return count;
    }

    /**
     * The box spans 128 blocks on each side of the captain point on X and Z (−1782 ± 128 and −729
     * ± 128), and heights −4 to 140. It returns the first living captain found.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findCaptain(ServerWorld world) {
        if (world == null) return null;
        AxisAlignedBB box = new AxisAlignedBB(-1910.0D, -4.0D, -857.0D, -1654.0D, 140.0D, -601.0D);
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (npc.func_70089_S() && isEliteCaptain(npc)) return npc;
        }
        return null;
    }

    /**
     * Leaves the captain alone while any hunt-stage player is within 128 blocks of its point.
     * Otherwise it removes the captain with its damage records, and then every minion in the same
     * box.
     */
    private static void cleanupSharedCaptainIfUnused(ServerWorld world) {
        if (world == null || world.func_73046_m() == null) return;
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (isEliteCandidate(player) && distanceSq(player, CAPTAIN_X, CAPTAIN_Z) <= CAPTAIN_SEARCH_RADIUS * CAPTAIN_SEARCH_RADIUS) return;
        }
        ShinobiNpcEntity.CustomEntity captain = findCaptain(world);
        if (captain != null) {
            CAPTAIN_DAMAGE.remove(captain.func_110124_au());
            CAPTAIN_DAMAGE_TICKS.remove(captain.func_110124_au());
            captain.func_70106_y();
        }
        AxisAlignedBB box = new AxisAlignedBB(-1910.0D, -4.0D, -857.0D, -1654.0D, 140.0D, -601.0D);
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (TEMPLATE_CAPTAIN_MINION.equals(npc.getTemplateId()) && ENCOUNTER_ELITE_MINION.equals(npc.getEncounterType())) npc.func_70106_y();
        }
    }

    /**
     * Pays out drops once per captain death. Its damage records are removed first, so the next
     * captain starts with fresh credit. Each online hunt-stage player with at least 10% of max
     * health dealt (40 of 400) rolls every elite item not yet held: the proof always drops, the
     * fragment at 15% and the scroll at 5%. Holding all three moves that player to turn-in.
     */
    private static void completeCaptainKill(ShinobiNpcEntity.CustomEntity npc) {
        if (!(npc.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        Map<UUID, Float> damage = CAPTAIN_DAMAGE.remove(npc.func_110124_au());
        CAPTAIN_DAMAGE_TICKS.remove(npc.func_110124_au());
        if (damage == null || damage.isEmpty()) return;
        float required = npc.func_110138_aP() * 0.10F;
        for (Map.Entry<UUID, Float> entry : damage.entrySet()) {
            if (entry.getValue() == null || entry.getValue() < required) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
            if (player == null || !isEliteCandidate(player)) continue;
            CompoundNBT root = getStoryRoot(player);
            CompoundNBT trial = getTrial(root);
            boolean changed = false;
            for (ItemDefinition item : ELITE_DROPS) {
                if (getItemCount(trial, item) <= 0 && player.func_70681_au().nextDouble() <= item.chance) {
                    trial.func_74768_a(item.key, 1);
                    changed = true;
                    IceeMenuNetwork.sendDropNotification(player, item.label, "Missing-Nin Captain", "Story", STORY_NOTIFICATION_COLOR, 1);
                }
            }
            if (hasAllEliteDrops(trial)) {
                setStage(trial, STAGE_ELITE_TURN_IN_READY);
                changed = true;
            }
            if (changed) {
                root.func_218657_a(JONIN_KEY, trial);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    /**
     * Grants at most one of each item; an item already held is skipped with no notification.
     */
    private static void grantItem(ServerPlayerEntity player, CompoundNBT trial, ItemDefinition item, String sourceName) {
        if (player == null || trial == null || item == null || getItemCount(trial, item) > 0) return;
        trial.func_74768_a(item.key, 1);
        IceeMenuNetwork.sendDropNotification(player, item.label, sourceName, "Story", STORY_NOTIFICATION_COLOR, 1);
    }

    private static boolean isEliteCandidate(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) return false;
        CompoundNBT trial = getTrial(getStoryRoot(player));
        String stage = normalizeStage(trial.func_74779_i(STAGE_KEY));
        return STAGE_ELITE_HUNT.equals(stage) || STAGE_ELITE_TURN_IN_READY.equals(stage);
    }

    /**
     * A player is a valid captain target when in the captain's world, alive, and passing the two
     * player-mode checks. They must be within 128 blocks of both the captain point and the
     * captain. They must also be in the hunt stage, or have hit this captain in the last 600
     * ticks, so bystanders who attack it draw aggro too.
     */
    private static boolean isValidCaptainTarget(@Nullable ServerPlayerEntity player,
                                                ShinobiNpcEntity.CustomEntity captain) {
        if (player == null
                || captain == null
                || player.field_70170_p != captain.field_70170_p
                || !player.func_70089_S()
                || player.func_184812_l_()
                || player.func_175149_v()) {
            return false;
        }
        if (distanceSq(player, CAPTAIN_X, CAPTAIN_Z) > CAPTAIN_SEARCH_RADIUS * CAPTAIN_SEARCH_RADIUS) return false;
        if (player.func_70068_e(captain) > CAPTAIN_SEARCH_RADIUS * CAPTAIN_SEARCH_RADIUS) return false;
        CompoundNBT trial = getTrial(getStoryRoot(player));
        return STAGE_ELITE_HUNT.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)))
                || hasRecentCaptainAggro(player, captain);
    }

    /**
     * 600 ticks is 30 seconds since the player's last recorded hit on this captain.
     */
    private static boolean hasRecentCaptainAggro(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity captain) {
        if (player == null || captain == null || captain.field_70170_p == null) return false;
        Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
        if (damageTicks == null) return false;
        Long lastDamageTick = damageTicks.get(player.func_110124_au());
        return lastDamageTick != null
                && captain.field_70170_p.func_82737_E() - lastDamageTick <= CAPTAIN_EXTERNAL_AGGRO_TICKS;
    }

    /**
     * Asks the party relations code first about the true source, such as a shooter, and then about
     * the direct source, such as a projectile.
     */
    @Nullable
    private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
        if (source == null || world == null) return null;
        ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
        if (player == null) player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
        return player;
    }

    /**
     * Resolves the owner among online players only; an offline owner gives null.
     */
    @Nullable
    private static ServerPlayerEntity ownerOf(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) return null;
        UUID ownerId = npc.getOwnerUUID();
        return ownerId == null ? null : ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
    }

    /**
     * The template id and encounter type must both match, so a captain-template NPC spawned under
     * another encounter type does not count.
     */
    private static boolean isEliteCaptain(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && TEMPLATE_CAPTAIN.equals(npc.getTemplateId()) && ENCOUNTER_ELITE_CAPTAIN.equals(npc.getEncounterType());
    }

    private static boolean isEliteCaptainAreaActive(ServerPlayerEntity player, String stage) {
        return player != null
                && STAGE_ELITE_HUNT.equals(stage)
                && distanceSq(player, CAPTAIN_X, CAPTAIN_Z) <= CAPTAIN_TRIGGER_RADIUS * CAPTAIN_TRIGGER_RADIUS;
    }

    private static boolean isLeadershipEnemy(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && ENCOUNTER_LEADERSHIP_AMBUSH.equals(npc.getEncounterType());
    }

    /**
     * Opposed pairs: a rescue comrade against a guard or tracker, or a trainee against an
     * ambusher, in either direction.
     */
    private static boolean isOpposedJoninPair(ShinobiNpcEntity.CustomEntity source, ShinobiNpcEntity.CustomEntity target) {
        String sourceEncounter = source.getEncounterType();
        String targetEncounter = target.getEncounterType();
        if ((ENCOUNTER_RESCUE_COMRADE.equals(sourceEncounter)
                && (ENCOUNTER_RESCUE_GUARD.equals(targetEncounter) || ENCOUNTER_RESCUE_TRACKER.equals(targetEncounter)))
                || (ENCOUNTER_RESCUE_COMRADE.equals(targetEncounter)
                && (ENCOUNTER_RESCUE_GUARD.equals(sourceEncounter) || ENCOUNTER_RESCUE_TRACKER.equals(sourceEncounter)))) {
            return true;
        }
        return (ENCOUNTER_LEADERSHIP_TRAINEE.equals(sourceEncounter) && ENCOUNTER_LEADERSHIP_AMBUSH.equals(targetEncounter))
                || (ENCOUNTER_LEADERSHIP_TRAINEE.equals(targetEncounter) && ENCOUNTER_LEADERSHIP_AMBUSH.equals(sourceEncounter));
    }

    /**
     * Counts a player, or anything the party relations code traces back to a player, as
     * player-controlled.
     */
    private static boolean isPlayerControlledSource(Entity source, Entity context) {
        if (source instanceof PlayerEntity) return true;
        World world = context == null ? null : context.field_70170_p;
        if (!(world instanceof ServerWorld) || source == null) return false;
        return ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) world) != null;
    }

    private static boolean isJoninEncounterType(String encounterType) {
        return ENCOUNTER_INVESTIGATION.equals(encounterType)
                || ENCOUNTER_RESCUE_COMRADE.equals(encounterType)
                || ENCOUNTER_RESCUE_GUARD.equals(encounterType)
                || ENCOUNTER_RESCUE_TRACKER.equals(encounterType)
                || ENCOUNTER_ELITE_CAPTAIN.equals(encounterType)
                || ENCOUNTER_ELITE_MINION.equals(encounterType)
                || ENCOUNTER_LEADERSHIP_TRAINEE.equals(encounterType)
                || ENCOUNTER_LEADERSHIP_AMBUSH.equals(encounterType);
    }

    private static boolean isStoryTemplateId(String id) {
        return TEMPLATE_INJURED_SHINOBI.equals(id)
                || TEMPLATE_RESCUE_COMRADE.equals(id)
                || TEMPLATE_RESCUE_GUARD.equals(id)
                || TEMPLATE_RESCUE_GUARD_MEIZU.equals(id)
                || TEMPLATE_RESCUE_GUARD_NARA.equals(id)
                || TEMPLATE_RESCUE_GUARD_WATER.equals(id)
                || TEMPLATE_RESCUE_GUARD_FIRE.equals(id)
                || TEMPLATE_RESCUE_TRACKER.equals(id)
                || TEMPLATE_RESCUE_TRACKER_WIND.equals(id)
                || TEMPLATE_RESCUE_TRACKER_ABURAME.equals(id)
                || TEMPLATE_CAPTAIN.equals(id)
                || TEMPLATE_CAPTAIN_MINION.equals(id)
                || TEMPLATE_TRAINEE.equals(id)
                || TEMPLATE_AMBUSH_STRIKER.equals(id)
                || TEMPLATE_AMBUSH_CONTROLLER.equals(id)
                || TEMPLATE_AMBUSH_KG_USER.equals(id);
    }

    /**
     * Eligibility needs both the required level and a stored rank of exactly "CHUNIN"; a JONIN or
     * missing rank fails.
     */
    private static boolean isEligible(ServerPlayerEntity player) {
        return player != null
                && ProgressionSystem.getLevel(player) >= REQUIRED_LEVEL
                && "CHUNIN".equals(getStoryRoot(player).func_74779_i(RANK_KEY));
    }

    /**
     * Ticks left until the rescue may restart, or 0 when no restart time is stored or it has
     * passed.
     */
    private static int getRescueRestartRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
        if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b(RESCUE_RESTART_AT_KEY)) return 0;
        return Math.max(0, (int) (trial.func_74763_f(RESCUE_RESTART_AT_KEY) - player.field_70170_p.func_82737_E()));
    }

    /**
     * Removes only the player's comrades, guards and trackers within 192 blocks, leaving other
     * story NPCs.
     */
    private static void cleanupOwnedRescueNpcs(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D))) {
            if (!player.func_110124_au().equals(npc.getOwnerUUID())) continue;
            if (ENCOUNTER_RESCUE_COMRADE.equals(npc.getEncounterType())
                    || ENCOUNTER_RESCUE_GUARD.equals(npc.getEncounterType())
                    || ENCOUNTER_RESCUE_TRACKER.equals(npc.getEncounterType())) {
                npc.func_70106_y();
            }
        }
    }

    /**
     * Ticks left before the next scene spawn attempt, or 0 when none is pending.
     */
    private static int getRescueSceneRetryRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
        if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b(RESCUE_SCENE_RETRY_AT_KEY)) return 0;
        return Math.max(0, (int) (trial.func_74763_f(RESCUE_SCENE_RETRY_AT_KEY) - player.field_70170_p.func_82737_E()));
    }

    private static boolean hasAllEliteDrops(CompoundNBT trial) {
        for (ItemDefinition item : ELITE_DROPS) if (getItemCount(trial, item) <= 0) return false;
        return true;
    }

    /**
     * Clamps the stored counter to 0 or 1, so corrupt or larger values still read as held or not
     * held.
     */
    private static int getItemCount(CompoundNBT trial, ItemDefinition item) {
        return trial == null || item == null ? 0 : Math.max(0, Math.min(1, trial.func_74762_e(item.key)));
    }

    /**
     * Returns null for an unknown key; grantItem then does nothing.
     */
    private static ItemDefinition getItem(String key) {
        for (ItemDefinition item : ITEMS) if (item.key.equals(key)) return item;
        return null;
    }

    private static boolean isNearCurrentClue(ServerPlayerEntity player, CompoundNBT trial) {
        return isNearClue(player, currentClue(trial));
    }

    /**
     * Only overworld entities can be near a clue. The radius is at least 1 block, and the check
     * compares horizontal distance only, so height is ignored.
     */
    private static boolean isNearClue(Entity entity, ClueDefinition clue) {
        double radius = clue == null ? INVESTIGATION_RADIUS : Math.max(1.0D, clue.radius);
        return entity != null
                && clue != null
                && World.field_234918_g_.equals(entity.field_70170_p.func_234923_W_())
                && distanceSq(entity, clue.x, clue.z) <= radius * radius;
    }

    /**
     * Clamps the stored index into the array, so a bad saved index still yields a valid clue.
     */
    private static ClueDefinition currentClue(CompoundNBT trial) {
        return CLUES[Math.max(0, Math.min(CLUES.length - 1, getClueIndex(trial)))];
    }

    private static int getClueIndex(CompoundNBT trial) {
        return trial == null ? 0 : Math.max(0, Math.min(CLUES.length - 1, trial.func_74762_e(CLUE_INDEX_KEY)));
    }

    /**
     * A null entity yields Double.MAX_VALUE, which fails every radius check.
     */
    private static double distanceSq(Entity entity, double x, double z) {
        if (entity == null) return Double.MAX_VALUE;
        return squared(entity.func_226277_ct_() - x, entity.func_226281_cx_() - z);
    }

    private static void resetRescueEscortAmbushes(CompoundNBT trial) {
        if (trial == null) return;
        trial.func_74768_a(RESCUE_ESCORT_AMBUSH_MASK_KEY, 0);
        trial.func_74768_a(RESCUE_ESCORT_AMBUSH_TOTAL_KEY, RESCUE_ESCORT_AMBUSH_PROGRESS.length);
    }

    /**
     * Upgrades saved rescue state to the current site version and returns true when a rescue fight
     * in progress was reset. A missing version reads as 0 and is migrated. A non-numeric tag, a
     * negative version or one newer than this code throws. Only RESCUE_ACTIVE is reset, back to
     * travel with cleared counters, ambush bits and trap cooldowns. Other stages only get the new
     * version stamped.
     */
    static boolean migrateRescueLocationState(CompoundNBT trial) {
        if (trial == null) {
            throw new IllegalArgumentException("Rescue location migration requires trial data.");
        }
        // The type check against the numeric tag code rejects a version saved as some other tag
        // type before it is read as an int.
        if (trial.func_74764_b(RESCUE_LOCATION_VERSION_KEY) && !trial.func_150297_b(RESCUE_LOCATION_VERSION_KEY, 99)) {
            throw new IllegalStateException("Saved rescue location version must be numeric.");
        }
        int storedVersion = trial.func_74762_e(RESCUE_LOCATION_VERSION_KEY);
        if (storedVersion < 0 || storedVersion > RESCUE_LOCATION_VERSION) {
            throw new IllegalStateException("Unsupported rescue location version: " + storedVersion + ".");
        }
        if (storedVersion == RESCUE_LOCATION_VERSION) return false;

        boolean restartActiveEncounter = STAGE_RESCUE_ACTIVE.equals(normalizeStage(trial.func_74779_i(STAGE_KEY)));
        if (restartActiveEncounter) {
            setStage(trial, STAGE_RESCUE_TRAVEL);
            trial.func_74757_a(RESCUE_SCENE_KEY, false);
            trial.func_82580_o(RESCUE_RESTART_AT_KEY);
            trial.func_82580_o(RESCUE_SCENE_RETRY_AT_KEY);
            trial.func_74768_a(RESCUE_FREED_KEY, 0);
            trial.func_74768_a(RESCUE_ALIVE_KEY, 0);
            resetRescueEscortAmbushes(trial);
            for (int i = 0; i < RESCUE_TRAPS.length; i++) {
                trial.func_82580_o("rescue_trap_" + i + "_until");
            }
        }
        trial.func_74768_a(RESCUE_LOCATION_VERSION_KEY, RESCUE_LOCATION_VERSION);
        return restartActiveEncounter;
    }

    /**
     * Counts the set checkpoint bits, masked to the checkpoint count. With three checkpoints the
     * mask limit is 0b111, so mask 0b101 gives 2. The 30 cap keeps the shift within an int.
     */
    private static int rescueEscortAmbushesDone(CompoundNBT trial) {
        if (trial == null) return 0;
        int total = Math.max(0, Math.min(30, RESCUE_ESCORT_AMBUSH_PROGRESS.length));
        int maskLimit = total <= 0 ? 0 : (1 << total) - 1;
        return Integer.bitCount(trial.func_74762_e(RESCUE_ESCORT_AMBUSH_MASK_KEY) & maskLimit);
    }

    private static double rescueEscortRouteProgress(Entity entity) {
        if (entity == null) return 0.0D;
        return rescueEscortRouteProgress(entity.func_226277_ct_(), entity.func_226281_cx_());
    }

    /**
     * Projects the position onto the straight line from the rescue point to the cave, clamped to 0
     * to 1. The route vector is (853, −1264), with a squared length of 2,325,305. The rescue point
     * gives 0, the cave 1, and the midpoint (−1074.5, −602) gives 0.5. Moving sideways off the
     * line does not change the value.
     */
    static double rescueEscortRouteProgress(double x, double z) {
        double routeX = CAVE_X - RESCUE_X;
        double routeZ = CAVE_Z - RESCUE_Z;
        double routeLengthSq = squared(routeX, routeZ);
        if (routeLengthSq <= 0.001D) return 0.0D;
        double playerX = x - RESCUE_X;
        double playerZ = z - RESCUE_Z;
        return MathHelper.func_151237_a((playerX * routeX + playerZ * routeZ) / routeLengthSq, 0.0D, 1.0D);
    }

    private static double squared(double x, double z) {
        return x * x + z * z;
    }

    /**
     * Writes an empty health list when there is no server world, so the menu always finds the key.
     */
    private static void addLeadershipTraineeHealthSnapshot(ServerPlayerEntity player, CompoundNBT snapshot) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || snapshot == null) {
            if (snapshot != null) snapshot.func_218657_a("trainee_health", new ListNBT());
            return;
        }
        addLeadershipTraineeHealthSnapshot(snapshot, collectLeadershipTrainees(player));
    }

    /**
     * Builds the squad HUD payload. Outside the two active leadership stages it reports zero alive
     * and an empty health list.
     */
    private static CompoundNBT createLeadershipSquadHudSnapshot(
            ServerPlayerEntity player,
            CompoundNBT trial,
            String stage,
            List<ShinobiNpcEntity.CustomEntity> trainees
    ) {
        CompoundNBT hud = new CompoundNBT();
        boolean active = STAGE_LEADERSHIP_TRAVEL.equals(stage)
                || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage);
        hud.func_74757_a("temporary_trial", true);
        hud.func_74757_a("squad_active", active);
        hud.func_74778_a(
                SQUAD_COMMAND_KEY,
                normalizeCommand(trial == null ? "" : trial.func_74779_i(SQUAD_COMMAND_KEY))
        );
        hud.func_74768_a("trainees_alive", active ? safeTraineeListSize(trainees) : 0);
        hud.func_74768_a("trainees_required_alive", LEADERSHIP_REQUIRED_ALIVE);
        if (active) {
            addLeadershipTraineeHealthSnapshot(hud, trainees);
        } else {
            hud.func_218657_a("trainee_health", new ListNBT());
        }
        return hud;
    }

    /**
     * Produces one health entry per slot 1 to 3. Trainees are sorted by stored slot, then entity
     * id. A missing, out-of-range or duplicate slot is moved to the first free slot, and a trainee
     * that finds no free slot is dropped. Free slots are then filled with dead entries. Filled
     * slots come first and the dead fillers after, e.g. live slots 1 and 3 give entries 1, 3, then
     * a dead 2.
     */
    private static void addLeadershipTraineeHealthSnapshot(
            CompoundNBT snapshot,
            List<ShinobiNpcEntity.CustomEntity> trainees
    ) {
        ListNBT entries = new ListNBT();
        if (snapshot == null) return;
        List<ShinobiNpcEntity.CustomEntity> sortedTrainees = trainees == null
                ? new ArrayList<>()
                : new ArrayList<>(trainees);
        Collections.sort(sortedTrainees, new Comparator<ShinobiNpcEntity.CustomEntity>() {
            @Override
            public int compare(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
                int firstSlot = first.getPersistentData().func_74762_e(TRAINEE_SLOT_KEY);
                int secondSlot = second.getPersistentData().func_74762_e(TRAINEE_SLOT_KEY);
                if (firstSlot != secondSlot) return firstSlot - secondSlot;
                return first.func_145782_y() - second.func_145782_y();
            }
        });

        boolean[] usedSlots = new boolean[LEADERSHIP_TRAINEE_COUNT + 1];
        for (ShinobiNpcEntity.CustomEntity trainee : sortedTrainees) {
            int slot = trainee.getPersistentData().func_74762_e(TRAINEE_SLOT_KEY);
            if (slot <= 0 || slot > LEADERSHIP_TRAINEE_COUNT || usedSlots[slot]) {
                slot = firstOpenTraineeSlot(usedSlots);
            }
            if (slot <= 0 || slot > LEADERSHIP_TRAINEE_COUNT) continue;
            usedSlots[slot] = true;
            entries.add(traineeHealthEntry(
                    slot,
                    trainee.func_70089_S(),
                    trainee.func_110143_aJ(),
                    trainee.func_110138_aP()
            ));
        }
        for (int slot = 1; slot <= LEADERSHIP_TRAINEE_COUNT; slot++) {
            if (!usedSlots[slot]) entries.add(traineeHealthEntry(slot, false, 0.0F, 1.0F));
        }
        snapshot.func_218657_a("trainee_health", entries);
    }

    /**
     * Collects the player's living trainees within 144 blocks; this box is smaller than the 192
     * used by countOwnedNpcs.
     */
    private static List<ShinobiNpcEntity.CustomEntity> collectLeadershipTrainees(ServerPlayerEntity player) {
        List<ShinobiNpcEntity.CustomEntity> trainees = new ArrayList<>();
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return trainees;
        AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(144.0D);
        for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld) player.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (!npc.func_70089_S()
                    || !player.func_110124_au().equals(npc.getOwnerUUID())
                    || !ENCOUNTER_LEADERSHIP_TRAINEE.equals(npc.getEncounterType())) {
                continue;
            }
            trainees.add(npc);
        }
        return trainees;
    }

    private static int safeTraineeListSize(List<ShinobiNpcEntity.CustomEntity> trainees) {
        return trainees == null ? 0 : trainees.size();
    }

    /**
     * Returns the lowest unused slot from 1 upward, or −1 when all are taken.
     */
    private static int firstOpenTraineeSlot(boolean[] usedSlots) {
        if (usedSlots == null) return -1;
        for (int slot = 1; slot < usedSlots.length; slot++) {
            if (!usedSlots[slot]) return slot;
        }
        return -1;
    }

    /**
     * Max health is floored at 1 to avoid dividing by zero. Health is clamped to 0 to max, and to
     * 0 for a dead slot. The percent is rounded, e.g. 13.5 of 40 gives 33.75, which rounds to 34.
     */
    private static CompoundNBT traineeHealthEntry(int slot, boolean alive, float health, float maxHealth) {
        CompoundNBT entry = new CompoundNBT();
        float safeMax = Math.max(1.0F, maxHealth);
        float safeHealth = alive ? Math.max(0.0F, Math.min(safeMax, health)) : 0.0F;
        entry.func_74768_a("slot", Math.max(1, slot));
        entry.func_74778_a("label", "T" + Math.max(1, slot));
        entry.func_74757_a("alive", alive);
        entry.func_74776_a("health", safeHealth);
        entry.func_74776_a("max_health", safeMax);
        entry.func_74768_a("percent", Math.max(0, Math.min(100, Math.round((safeHealth / safeMax) * 100.0F))));
        return entry;
    }

    /**
     * Picks the travel HUD target for the stage. During the hunt the marker shows only until the
     * player first gets within the captain trigger radius. The distance is horizontal and is 0
     * when no marker is active.
     */
    private static void addTravelSnapshot(ServerPlayerEntity player, CompoundNBT trial, String stage, CompoundNBT snapshot) {
        double targetX = 0.0D;
        double targetZ = 0.0D;
        String label = "";
        boolean active = false;
        if (STAGE_INVESTIGATION_ACTIVE.equals(stage)) {
            ClueDefinition clue = currentClue(trial);
            targetX = clue.x;
            targetZ = clue.z;
            label = clue.label;
            active = true;
        } else if (STAGE_INVESTIGATION_REPORT_READY.equals(stage)) {
            targetX = CAVE_X;
            targetZ = CAVE_Z;
            label = "Hidden Cave";
            active = true;
        } else if (STAGE_RESCUE_TRAVEL.equals(stage)) {
            targetX = RESCUE_X;
            targetZ = RESCUE_Z;
            label = "Captured Comrades";
            active = true;
        } else if (STAGE_RESCUE_RETURN.equals(stage)) {
            targetX = CAVE_X;
            targetZ = CAVE_Z;
            label = "Return to Cave";
            active = true;
        } else if (STAGE_ELITE_HUNT.equals(stage) && !trial.func_74767_n(CAPTAIN_AREA_REACHED_KEY)) {
            targetX = CAPTAIN_X;
            targetZ = CAPTAIN_Z;
            label = "Missing-Nin Captain";
            active = true;
        } else if (STAGE_LEADERSHIP_TRAVEL.equals(stage)) {
            targetX = PORT_X;
            targetZ = PORT_Z;
            label = "Port Town Route";
            active = true;
        }
        snapshot.func_74757_a("travel_hud", active);
        snapshot.func_74778_a("travel_label", label);
        snapshot.func_74780_a("target_x", targetX);
        snapshot.func_74780_a("target_z", targetZ);
        snapshot.func_74780_a("target_distance", player == null || !active ? 0.0D : Math.sqrt(distanceSq(player, targetX, targetZ)));
    }

    /**
     * When the key is missing, the compound read back is not yet stored, so it is put under the
     * key; otherwise writes to it would never reach the player's data.
     */
    private static CompoundNBT getStoryRoot(ServerPlayerEntity player) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT root = data.func_74775_l(ROOT_KEY);
        if (!data.func_74764_b(ROOT_KEY)) data.func_218657_a(ROOT_KEY, root);
        return root;
    }

    /**
     * Attaches the trial compound the same way, and gives a new trial the LOCKED stage.
     */
    private static CompoundNBT getTrial(CompoundNBT root) {
        CompoundNBT trial = root.func_74775_l(JONIN_KEY);
        if (!root.func_74764_b(JONIN_KEY)) root.func_218657_a(JONIN_KEY, trial);
        if (!trial.func_74764_b(STAGE_KEY)) trial.func_74778_a(STAGE_KEY, STAGE_LOCKED);
        return trial;
    }

    private static void setStage(CompoundNBT trial, String stage) {
        if (trial != null) trial.func_74778_a(STAGE_KEY, normalizeStage(stage));
    }

    /**
     * Whitelist of the fifteen real stages; anything else, including a null or empty read, becomes
     * LOCKED.
     */
    private static String normalizeStage(String stage) {
        return STAGE_INVESTIGATION_READY.equals(stage)
                || STAGE_INVESTIGATION_ACTIVE.equals(stage)
                || STAGE_INVESTIGATION_REPORT_READY.equals(stage)
                || STAGE_RESCUE_READY.equals(stage)
                || STAGE_RESCUE_TRAVEL.equals(stage)
                || STAGE_RESCUE_ACTIVE.equals(stage)
                || STAGE_RESCUE_RETURN.equals(stage)
                || STAGE_ELITE_READY.equals(stage)
                || STAGE_ELITE_HUNT.equals(stage)
                || STAGE_ELITE_TURN_IN_READY.equals(stage)
                || STAGE_LEADERSHIP_READY.equals(stage)
                || STAGE_LEADERSHIP_TRAVEL.equals(stage)
                || STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)
                || STAGE_LEADERSHIP_REPORT_READY.equals(stage)
                || STAGE_COMPLETE.equals(stage)
                ? stage
                : STAGE_LOCKED;
    }

    private static String normalizeCommand(String command) {
        return COMMAND_ATTACK.equals(command) || COMMAND_RETREAT.equals(command) ? command : COMMAND_FOLLOW;
    }

    private static String commandLabel(String command) {
        if (COMMAND_ATTACK.equals(command)) return "Attack";
        if (COMMAND_RETREAT.equals(command)) return "Retreat";
        return "Follow";
    }

    private static String stageLabel(String stage) {
        if (STAGE_INVESTIGATION_READY.equals(stage)) return "Investigation Ready";
        if (STAGE_INVESTIGATION_ACTIVE.equals(stage)) return "Investigation";
        if (STAGE_INVESTIGATION_REPORT_READY.equals(stage)) return "Hidden Survivor";
        if (STAGE_RESCUE_READY.equals(stage)) return "Rescue Ready";
        if (STAGE_RESCUE_TRAVEL.equals(stage)) return "Travel to Rescue";
        if (STAGE_RESCUE_ACTIVE.equals(stage)) return "Rescue Fight";
        if (STAGE_RESCUE_RETURN.equals(stage)) return "Escort Return";
        if (STAGE_ELITE_READY.equals(stage)) return "Captain Hunt Ready";
        if (STAGE_ELITE_HUNT.equals(stage)) return "Captain Hunt";
        if (STAGE_ELITE_TURN_IN_READY.equals(stage)) return "Combat Proof Ready";
        if (STAGE_LEADERSHIP_READY.equals(stage)) return "Leadership Ready";
        if (STAGE_LEADERSHIP_TRAVEL.equals(stage)) return "Lead Trainees";
        if (STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage)) return "Ambush";
        if (STAGE_LEADERSHIP_REPORT_READY.equals(stage)) return "Report to Kage";
        if (STAGE_COMPLETE.equals(stage)) return "Complete";
        return "Locked";
    }

    /**
     * Menu status line for the stage. In LOCKED it names the missing requirement, the rank first
     * and then the level. During rescue travel it shows the failure countdown, rounded up to whole
     * seconds, before the scene retry notice.
     */
    private static String statusText(ServerPlayerEntity player, CompoundNBT trial, String stage) {
        if (STAGE_LOCKED.equals(stage)) {
            if (!"CHUNIN".equals(getStoryRoot(player).func_74779_i(RANK_KEY)))
                return "Become a Chunin before attempting the Jonin Trials.";
            return "Reach level 25 to begin the Jonin Trials.";
        }
        if (STAGE_INVESTIGATION_READY.equals(stage))
            return "A Leaf patrol vanished after reporting missing-nin movement. Accept the investigation and follow the physical evidence.";
        if (STAGE_INVESTIGATION_ACTIVE.equals(stage))
            return "Follow the trail to the next clue: " + currentClue(trial).label + ". Reaching it records the evidence automatically.";
        if (STAGE_INVESTIGATION_REPORT_READY.equals(stage))
            return "The trail points to a hidden mountain cave. Reach the survivor to receive the intel report.";
        if (STAGE_RESCUE_READY.equals(stage))
            return "The survivor's comrades were taken alive. Start the rescue route and prepare for an extraction, not just a fight.";
        if (STAGE_RESCUE_TRAVEL.equals(stage)) {
            int restartSeconds = Math.max(0, (getRescueRestartRemainingTicks(player, trial) + 19) / 20);
            if (restartSeconds > 0) {
                return "Rescue failed. Regrouping before the extraction restarts in " + restartSeconds + "s.";
            }
            int retrySeconds = Math.max(0, (getRescueSceneRetryRemainingTicks(player, trial) + 19) / 20);
            if (retrySeconds > 0) {
                return "Preparing the rescue meetup. Hold position while the extraction regroups.";
            }
            return "Travel to the village holding the captured Leaf comrades.";
        }
        if (STAGE_RESCUE_ACTIVE.equals(stage))
            return "Defeat the guards and keep at least 2 comrades alive.";
        if (STAGE_RESCUE_RETURN.equals(stage))
            return "Escort the rescued comrades back to the injured shinobi's cave.";
        if (STAGE_ELITE_READY.equals(stage))
            return "Begin the Missing-Nin captain hunt in the Grass village.";
        if (STAGE_ELITE_HUNT.equals(stage))
            return "Farm the captain for combat proof drops. Deal 10%+ damage for credit.";
        if (STAGE_ELITE_TURN_IN_READY.equals(stage))
            return "Turn in the captain proof drops to unlock the leadership trial.";
        if (STAGE_LEADERSHIP_READY.equals(stage))
            return "Start the leadership trial and command temporary trainees.";
        if (STAGE_LEADERSHIP_TRAVEL.equals(stage))
            return "Lead your trainees toward the port town. Use G to command them.";
        if (STAGE_LEADERSHIP_AMBUSH_ACTIVE.equals(stage))
            return "Survive the ambush, defeat attackers, and keep at least two trainees alive.";
        if (STAGE_LEADERSHIP_REPORT_READY.equals(stage))
            return "Report the ambush to your Kage from the Story tab.";
        if (STAGE_COMPLETE.equals(stage))
            return "Jonin rank achieved. Genin squad access will come in a future update.";
        return "Jonin Trial state syncing.";
    }

    /**
     * Immutable clue entry with a position and arrival radius. Only x, z, radius, label and the
     * discovery text are used by the trail logic.
     */
    private static final class ClueDefinition {
        private final String id;
        private final String label;
        private final double x;
        private final double y;
        private final double z;
        private final double radius;
        private final String discoveryText;

        private ClueDefinition(String id, String label, double x, double y, double z, double radius, String discoveryText) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.discoveryText = discoveryText;
        }
    }

    /**
     * Counts of comrades and guards that actually spawned in one scene attempt. EMPTY is the
     * shared zero result for a world that is not a server world; it is never modified, so isReady
     * is always false for it.
     */
    private static final class RescueSceneSpawnResult {
        private static final RescueSceneSpawnResult EMPTY = new RescueSceneSpawnResult();

        private int comrades;
        private int guards;

        private boolean isReady() {
            return comrades >= RESCUE_MIN_COMRADES_TO_START
                    && guards >= RESCUE_MIN_GUARDS_TO_START;
        }
    }

    /**
     * Immutable story item entry with its NBT key, display label and drop chance.
     */
    private static final class ItemDefinition {
        private final String key;
        private final String label;
        private final double chance;

        private ItemDefinition(String key, String label, double chance) {
            this.key = key;
            this.label = label;
            this.chance = chance;
        }
    }
}
