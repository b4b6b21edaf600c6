package net.mcreator.iceeramen.systems.story;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {

    /**
     * This is per-world state that is never saved. It is lost on server stop and must be rebuilt
     * from the world.
     */
    private static final class CaptainRuntimeState {
        @Nullable
        private UUID captainUuid;
        private final Set<UUID> minionUuids = new HashSet<>();
        /**
         * Long.MIN_VALUE starts these ticks below any real game tick. Subtracting from it
         * overflows, so compare these values instead of taking differences.
         */
        private long lastLifecycleTick = Long.MIN_VALUE;
        private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextMinionReconcileTick = Long.MIN_VALUE;
    }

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

    /**
     * These strings are persisted in player NBT under STAGE_KEY.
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

    public static final String ENCOUNTER_INVESTIGATION = "jonin_investigation";
    public static final String ENCOUNTER_RESCUE_COMRADE = "jonin_rescue_comrade";
    public static final String ENCOUNTER_RESCUE_GUARD = "jonin_rescue_guard";
    public static final String ENCOUNTER_RESCUE_TRACKER = "jonin_rescue_tracker";
    public static final String ENCOUNTER_ELITE_CAPTAIN = "jonin_elite_captain";
    public static final String ENCOUNTER_ELITE_MINION = "jonin_elite_minion";
    public static final String ENCOUNTER_LEADERSHIP_TRAINEE = "jonin_leadership_trainee";
    public static final String ENCOUNTER_LEADERSHIP_AMBUSH = "jonin_leadership_ambush";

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

    public static final double CAMP_X = -597;
    public static final double CAMP_Y = 48;
    public static final double CAMP_Z = -1270;

    public static final double CAVE_X = -648;
    public static final double CAVE_Y = 53;
    public static final double CAVE_Z = -1234;

    public static final double RESCUE_X = -1501;
    public static final double RESCUE_Y = 51;
    public static final double RESCUE_Z = 30;

    public static final double CAPTAIN_X = -1782;
    public static final double CAPTAIN_Y = 44;
    public static final double CAPTAIN_Z = -729;

    public static final double PORT_X = -66;
    public static final double PORT_Y = 38;
    public static final double PORT_Z = 2583;

    private static final String ROOT_KEY = "story";
    private static final String JONIN_KEY = "jonin_trial";
    private static final String DATA_VERSION_KEY = "data_version";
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
    private static final String CAPTAIN_SUBSTITUTION_UNTIL_KEY = "jonin_captain_substitution_until";
    private static final String CAPTAIN_PHASED_KEY = "jonin_captain_phase_two";
    private static final String CAPTAIN_AREA_REACHED_KEY = "jonin_captain_area_reached";
    private static final String CAPTAIN_TARGET_EVALUATED_TICK_KEY = "jonin_captain_target_evaluated_tick";
    private static final String CAPTAIN_TARGET_SWITCH_AT_KEY = "jonin_captain_target_switch_at";
    private static final String CAPTAIN_TARGET_STARTED_AT_KEY = "jonin_captain_target_started_at";
    private static final String CAPTAIN_TARGET_UUID_KEY = "jonin_captain_target_uuid";
    private static final String NPC_ROLE_KEY = "iceeramen_jonin_role";
    private static final String TRAINEE_SLOT_KEY = "jonin_trainee_slot";

    private static final int REQUIRED_LEVEL = 25;
    /**
     * Raising this reruns initializeTrialData for every player on their next ensureInitialized
     * call.
     */
    private static final int DATA_VERSION = 1;
    private static final int STORY_NOTIFICATION_COLOR = -1590174;
    private static final int STORY_COMPLETE_NOTIFICATION_COLOR = -10958738;
    private static final int STORY_FAIL_NOTIFICATION_COLOR = -42422;
    private static final int RESCUE_RESTART_DELAY_TICKS = 100;
    private static final int RESCUE_TOTAL_COMRADES = 10;
    private static final int RESCUE_REQUIRED_FREED = 2;
    private static final int RESCUE_REQUIRED_RETURNED = 2;
    private static final int RESCUE_MIN_COMRADES_TO_START = 10;
    private static final int RESCUE_MIN_GUARDS_TO_START = 1;
    private static final int RESCUE_SCENE_RETRY_DELAY_TICKS = 40;
    private static final int RESCUE_LOCATION_VERSION = 1;
    private static final int RESCUE_TRACKER_CAP = 3;
    /**
     * This pairs by index with RESCUE_ESCORT_AMBUSH_WAVES, so both arrays must keep the same
     * length. Three thresholds with waves of 2, 2 and 3 give 7 ambushers in total.
     */
    private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = new double[]{0.25, 0.50, 0.75};
    private static final int[] RESCUE_ESCORT_AMBUSH_WAVES = new int[]{2, 2, 3};
    private static final int LEADERSHIP_TRAINEE_COUNT = 3;
    private static final int LEADERSHIP_REQUIRED_ALIVE = 2;
    private static final int LEADERSHIP_TARGET_KILLS = 12;
    private static final int LEADERSHIP_TRAINEE_SUBSTITUTION_COOLDOWN_TICKS = 360;
    private static final int LEADERSHIP_TRAINEE_CHAKRA_JUMP_COOLDOWN_TICKS = 45;
    private static final int LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS = 20;
    private static final double LEADERSHIP_TRAINEE_OUT_OF_COMBAT_REGEN_SCALE = 0.45D;
    private static final double LEADERSHIP_TRAINEE_IN_COMBAT_REGEN_SCALE = 0.12D;
    private static final double LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE = 30.0D;
    private static final int LEADERSHIP_AMBUSH_MAX_ACTIVE = 3;
    private static final int LEADERSHIP_AMBUSH_KILLS_PER_ESCALATION = 4;

    private static final double INVESTIGATION_RADIUS = 4;
    private static final double INJURED_SHINOBI_RADIUS = 8;
    private static final double RESCUE_START_RADIUS = 82;
    private static final double RETURN_RADIUS = 44;
    private static final double CAPTAIN_TRIGGER_RADIUS = 96;
    private static final double CAPTAIN_SEARCH_RADIUS = 128;
    private static final int CAPTAIN_FALLBACK_SCAN_INTERVAL_TICKS = 20;
    private static final int CAPTAIN_MINION_RECONCILE_INTERVAL_TICKS = 100;
    private static final double OWNED_STORY_NPC_QUERY_RADIUS = 192.0D;
    private static final int CAPTAIN_TARGET_SWITCH_MIN_TICKS = 80;
    private static final int CAPTAIN_TARGET_SWITCH_RANDOM_TICKS = 60;
    private static final int CAPTAIN_TARGET_MAX_HOLD_TICKS = 220;
    private static final int CAPTAIN_RECENT_DAMAGE_TICKS = 220;
    private static final int CAPTAIN_EXTERNAL_AGGRO_TICKS = 600;
    private static final double PORT_AMBUSH_MIN_DISTANCE = 100;
    private static final double PORT_AMBUSH_MAX_DISTANCE = 500;

    /**
     * The trap positions are offsets from the rescue site and move with it. For example, the first
     * trap is at (-1490, 51, 35).
     */
    private static final double[][] RESCUE_TRAPS = new double[][]{
            {RESCUE_X + 11, RESCUE_Y, RESCUE_Z + 5},
            {RESCUE_X - 11, RESCUE_Y, RESCUE_Z - 3},
            {RESCUE_X + 1, RESCUE_Y, RESCUE_Z + 13}
    };
    private static final String COMMAND_FOLLOW = "FOLLOW";
    private static final String COMMAND_ATTACK = "ATTACK";
    private static final String COMMAND_RETREAT = "RETREAT";
    private static final String TRAINEE_SUBSTITUTION_UNTIL_KEY = "jonin_trainee_substitution_until";
    private static final String TRAINEE_CHAKRA_JUMP_UNTIL_KEY = "jonin_trainee_chakra_jump_until";
    private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");

    /**
     * Every clue uses radius 4 except the last one. That clue sits on the cave coordinates and
     * uses INJURED_SHINOBI_RADIUS, which is 8.
     */
    private static final ClueDefinition[] CLUES = new ClueDefinition[]{
            new ClueDefinition("broken_kunai", "Broken Kunai", -592.0, 48.0, -1267.0, 4.0,
                    "A broken Leaf kunai is buried near the campfire. The fight started here."),
            new ClueDefinition("chakra_residue", "Chakra Residue", -609.0, 48.0, -1283.0, 4.0,
                    "The chakra residue is too deliberate for bandits. Skilled missing-nin were here."),
            new ClueDefinition("destroyed_camp", "Destroyed Camp", -599.0, 48.0, -1258.0, 4.0,
                    "The camp was destroyed fast. Someone wanted prisoners, not supplies."),
            new ClueDefinition("enemy_footprints", "Enemy Footprints", -619.0, 49.0, -1252.0, 4.0,
                    "Footprints leave the road and angle toward the mountain, like the attackers carried captives."),
            new ClueDefinition("scroll_fragments", "Scroll Fragments", -638.0, 51.0, -1241.0, 4.0,
                    "The fragments mention a cave entrance nearby. A survivor may still be hidden inside."),
            new ClueDefinition("injured_shinobi", "Injured Leaf Shinobi", CAVE_X, CAVE_Y, CAVE_Z,
                    INJURED_SHINOBI_RADIUS,
                    "The injured shinobi says his comrades were taken to a remote village.")
    };

    private static final ItemDefinition[] ITEMS = new ItemDefinition[]{
            new ItemDefinition("mission_intel_report", "Mission Intel Report", 1.0),
            new ItemDefinition("rescue_commendation", "Rescue Commendation", 1.0),
            new ItemDefinition("jonin_combat_proof", "Jonin Combat Proof", 1.0),
            new ItemDefinition("forbidden_scroll_fragment", "Forbidden Scroll Fragment", 0.15),
            new ItemDefinition("rare_jutsu_scroll", "Rare Jutsu Scroll", 0.05),
            new ItemDefinition("leadership_token", "Leadership Token", 1.0),
            new ItemDefinition("sensei_qualification_mark", "Sensei Qualification Mark", 1.0)
    };
    /**
     * The drops are picked by position in ITEMS, namely combat proof (1.0), scroll fragment (0.15)
     * and rare jutsu scroll (0.05). Reordering ITEMS silently changes the elite drops.
     */
    private static final ItemDefinition[] ELITE_DROPS = new ItemDefinition[]{
            ITEMS[2], ITEMS[3], ITEMS[4]
    };
    /**
     * These maps are keyed by captain UUID and then attacker UUID. They are static and unsaved,
     * and they are emptied only in onServerStopped.
     */
    private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
    private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();
    /**
     * The weak keys let a ServerWorld that is no longer referenced drop its entry without an
     * explicit removal.
     */
    private static final Map<ServerWorld, CaptainRuntimeState> CAPTAIN_RUNTIME = new WeakHashMap<>();
    private static final String[] RESCUE_GUARD_TEMPLATES = new String[]{
            TEMPLATE_RESCUE_GUARD,
            TEMPLATE_RESCUE_GUARD_MEIZU,
            TEMPLATE_RESCUE_GUARD_NARA,
            TEMPLATE_RESCUE_GUARD_WATER,
            TEMPLATE_RESCUE_GUARD_FIRE
    };
    private static final String[] RESCUE_TRACKER_TEMPLATES = new String[]{
            TEMPLATE_RESCUE_TRACKER,
            TEMPLATE_RESCUE_TRACKER_WIND,
            TEMPLATE_RESCUE_TRACKER_ABURAME
    };
    private static final String[] LEADERSHIP_TRAINEE_SKINS = new String[]{
            "textures/entity/shinobi_imported/leaf1.png",
            "textures/entity/shinobi_imported/leaf2.png",
            "textures/entity/shinobi_imported/leaf3.png",
            "textures/entity/shinobi_imported/femaleleaf1.png",
            "textures/entity/shinobi_imported/femaleleaf2.png",
            "textures/entity/shinobi_imported/femaleleaf3.png"
    };
    private static final String[] LEADERSHIP_AMBUSH_TEMPLATES = new String[]{
            TEMPLATE_AMBUSH_CONTROLLER,
            TEMPLATE_AMBUSH_KG_USER,
            TEMPLATE_AMBUSH_STRIKER
    };


    private JoninTrialStorySystem() {
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        CAPTAIN_RUNTIME.clear();
        CAPTAIN_DAMAGE.clear();
        CAPTAIN_DAMAGE_TICKS.clear();
    }


    public static void ensureInitialized(ServerPlayerEntity player) {
        // Nothing is read or written unless the player and its world are present and the world
        // check passes, so calling this with a player who is not fully set up is a no-op.
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        // Any save whose stored data_version is below DATA_VERSION counts as changed. A missing
        // key reads as 0, so a fresh player with DATA_VERSION 1 always gets initialized once.
        boolean changed = trial.func_74762_e(DATA_VERSION_KEY) < DATA_VERSION;
        // The && skips initialization entirely when the version is already current, so the rescue
        // cleanup below can only fire during a version upgrade.
        boolean rescueLocationChanged = changed && initializeTrialData(trial);
        if (rescueLocationChanged) {
            cleanupOwnedRescueNpcs(player);
            player.func_146105_b(new StringTextComponent("The captured-comrades rescue site has moved. Follow the updated mission marker to restart the extraction."), false);
        }

        String currentStage = trial.func_74779_i(STAGE_KEY);
        String desiredStage;
        // A stored rank of "JONIN" forces COMPLETE whatever stage is saved. The eligibility
        // promotion only lifts LOCKED to INVESTIGATION_READY and never moves a player back to
        // LOCKED.
        if ("JONIN".equals(root.func_74779_i(RANK_KEY))) {
            desiredStage = STAGE_COMPLETE;
        } else {
            desiredStage = normalizeStage(currentStage);
            if (isEligible(player) && STAGE_LOCKED.equals(desiredStage)) {
                desiredStage = STAGE_INVESTIGATION_READY;
            }
        }

        // Stage values are compared as the literal strings stored in NBT, so renaming any STAGE_
        // constant value would strand existing saves on an unrecognised stage.
        if (!desiredStage.equals(currentStage)) {
            setStage(trial, desiredStage);
            changed = true;
        }

        // The trial compound is written back under JONIN_KEY only after a version upgrade or a
        // stage change. A call that changes nothing leaves the root untouched.
        if (changed) {
            root.func_218657_a(JONIN_KEY, trial);
        }
    }

    /**
     * This returns false for null or already-current data. It only fills in keys that are missing,
     * so item counts and squad commands already in the save are kept.
     */
    static boolean initializeTrialData(CompoundNBT trial) {
        if (trial == null || trial.func_74762_e(DATA_VERSION_KEY) >= DATA_VERSION) {
            return false;
        }
        // Each ITEMS key is also an NBT key inside the trial compound and starts at 0. A new item
        // key must not match any other trial key, such as "stage".
        for (ItemDefinition item : ITEMS) {
            if (!trial.func_74764_b(item.key)) {
                trial.func_74768_a(item.key, 0);
            }
        }
        if (!trial.func_74764_b(SQUAD_COMMAND_KEY)) {
            trial.func_74778_a(SQUAD_COMMAND_KEY, COMMAND_FOLLOW);
        }
        boolean rescueLocationChanged = migrateRescueLocationState(trial);
        // The version is stamped only after the migration returns. If the migration throws, the
        // next call sees the old version and retries.
        trial.func_74768_a(DATA_VERSION_KEY, DATA_VERSION);
        // This reports only whether the rescue location moved, not whether anything else was
        // filled in.
        return rescueLocationChanged;
    }

}
