/*
 * Runs a per-player, multi-stage story trial: an investigation, a rescue and escort, a hunt for a
 * shared captain, and a leadership ambush. Progress lives in a "jonin_trial" compound inside the
 * player's story data. Each public entry point (menu action, lifecycle hook, death or kill
 * callback, Forge hurt or damage event) loads that compound, checks the normalized stage, changes
 * it, stores it back and usually pushes a menu snapshot. onPlayerTick sends each active stage to a
 * tick helper that spawns, steers and removes the player's own story NPCs, which it finds through
 * one lazily cached OwnedStoryNpcs scan per call. The captain is shared by every player in a
 * world: a weak per-world CaptainRuntimeState and two static damage maps track the captain, its
 * minions and who has earned drop credit, and all three are cleared when the server stops.
 */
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
import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.SquadOperationHook;
import net.minecraft.nbt.ListNBT;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.particles.ParticleTypes;
import java.util.ArrayList;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.gen.Heightmap;
import java.util.Iterator;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.world.World;
import java.util.Collections;
import java.util.Comparator;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcWorldIndex;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {

    /**
     * Per-world runtime for the shared captain, held only in memory. The Long.MIN_VALUE defaults
     * make the first comparison against world time pass, so the first lifecycle tick, fallback
     * scan and minion reconcile all run at once.
     */
    private static final class CaptainRuntimeState {
        /**
         * UUID of the captain last found or spawned; findCaptain clears it when the lookup no
         * longer yields a living captain, and completeCaptainKill clears it when that captain
         * dies.
         */
        @Nullable
        private UUID captainUuid;
        /**
         * Minions spawned in phase two or picked up by the periodic reconcile;
         * resolveCaptainMinions removes entries that are dead, no longer minions, or more than 128
         * blocks from the captain.
         */
        private final Set<UUID> minionUuids = new HashSet<>();
        /**
         * Stops the lifecycle from running more than once in the same world tick when several
         * hunting players are in the area.
         */
        private long lastLifecycleTick = Long.MIN_VALUE;
        /**
         * Set only when findCaptain really performs an area scan; the lifecycle spawns a new
         * captain only when this equals the current tick, meaning a scan just ran and found
         * nothing.
         */
        private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
        /**
         * Earliest tick for the next area scan; findCaptain pushes it 20 ticks ahead after each
         * scan, and it goes back to Long.MIN_VALUE whenever the cached captain is lost.
         */
        private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
        /**
         * Earliest tick for the next sweep that adopts minions in range that are not yet tracked;
         * each sweep pushes it 100 ticks ahead.
         */
        private long nextMinionReconcileTick = Long.MIN_VALUE;
    }

    /**
     * One investigation checkpoint. Proximity uses only x and z, because distanceSq ignores
     * height, and isNearClue raises a radius below 1 to 1.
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
     * A trial reward. key is the trial NBT key that holds a count read as 0 or 1. chance is used
     * only when captain drops are rolled; grantItem ignores it.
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

    /**
     * Stage values stored in the trial compound. The usual path runs LOCKED, INVESTIGATION_READY,
     * INVESTIGATION_ACTIVE, INVESTIGATION_REPORT_READY, RESCUE_READY, RESCUE_TRAVEL,
     * RESCUE_ACTIVE, RESCUE_RETURN, ELITE_READY, ELITE_HUNT, ELITE_TURN_IN_READY,
     * LEADERSHIP_READY, LEADERSHIP_TRAVEL, LEADERSHIP_AMBUSH_ACTIVE, LEADERSHIP_REPORT_READY,
     * COMPLETE. A failed rescue drops back to RESCUE_TRAVEL and a failed leadership trial to
     * LEADERSHIP_READY. The methods below compare against literal strings, so a value changed here
     * must also be changed in those literals and in normalizeStage.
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
     * Encounter types stamped on spawned NPCs. isJoninEncounterType accepts exactly these eight,
     * and that decides which NPCs count as story NPCs for ownership scans, interaction overrides
     * and cleanup.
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
     * Template ids resolved through ShinobiNpcTemplateRegistry; canSpawnStoryNpc accepts only the
     * ids listed again in isStoryTemplateId, so a new template must be added there as well.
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
     * Fixed world anchors for the stages. Distance checks use only X and Z; where an anchor is a
     * spawn point, its Y is passed as the preferred height to findSpawnPos.
     */
    public static final double CAMP_X = -597;
    public static final double CAMP_Y = 48;
    public static final double CAMP_Z = -1270;

    public static final double CAVE_X = -648;
    public static final double CAVE_Y = 53;
    public static final double CAVE_Z = -1234;

    /**
     * Centre of the rescue scene. Comrade, guard and trap positions are offsets from it, and the
     * escort route in rescueEscortRouteProgress starts here and ends at the cave.
     */
    public static final double RESCUE_X = -1501;
    public static final double RESCUE_Y = 51;
    public static final double RESCUE_Z = 30;

    /**
     * Captain spawn point. captainSearchBox is centred on it with a half-width of 128, and the
     * hunt area uses a 96-block horizontal radius around it.
     */
    public static final double CAPTAIN_X = -1782;
    public static final double CAPTAIN_Y = 44;
    public static final double CAPTAIN_Z = -729;

    /**
     * The leadership ambush begins when the player is between 100 and 500 blocks horizontally from
     * this point.
     */
    public static final double PORT_X = -66;
    public static final double PORT_Y = 38;
    public static final double PORT_Z = 2583;

    /**
     * NBT key names. Most methods below write the same keys as literal strings, so a renamed
     * constant does not rename the stored key on its own.
     */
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
    /**
     * Written to each spawned story NPC's persistent data with a short role name such as
     * "rescue_guard".
     */
    private static final String NPC_ROLE_KEY = "iceeramen_jonin_role";
    /**
     * Trainee slot number from 1 to 3, assigned at spawn and used to order the squad HUD and the
     * health list in the snapshot.
     */
    private static final String TRAINEE_SLOT_KEY = "jonin_trainee_slot";

    private static final int REQUIRED_LEVEL = 25;
    /**
     * initializeTrialData runs only while a player's stored version is below this value, so
     * raising it makes every player's trial run initialization and the rescue migration once more.
     */
    private static final int DATA_VERSION = 1;
    private static final int STORY_NOTIFICATION_COLOR = -1590174;
    private static final int STORY_COMPLETE_NOTIFICATION_COLOR = -10958738;
    private static final int STORY_FAIL_NOTIFICATION_COLOR = -42422;
    /**
     * 100 ticks, which at 20 ticks per second is the 5 seconds named in the failure message;
     * failRescue writes the same delay as a literal.
     */
    private static final int RESCUE_RESTART_DELAY_TICKS = 100;
    private static final int RESCUE_TOTAL_COMRADES = 10;
    private static final int RESCUE_REQUIRED_FREED = 2;
    private static final int RESCUE_REQUIRED_RETURNED = 2;
    /**
     * Equals RESCUE_TOTAL_COMRADES, so a rescue scene starts only if all ten comrades spawned;
     * otherwise the scene is torn down and retried.
     */
    private static final int RESCUE_MIN_COMRADES_TO_START = 10;
    private static final int RESCUE_MIN_GUARDS_TO_START = 1;
    /**
     * Ticks to wait after a partial scene before the next spawn attempt, 2 seconds.
     */
    private static final int RESCUE_SCENE_RETRY_DELAY_TICKS = 40;
    /**
     * Stored per player as rescue_location_version; migrateRescueLocationState accepts stored
     * values from 0 up to this number.
     */
    private static final int RESCUE_LOCATION_VERSION = 1;
    /**
     * An escort ambush waits while the trackers already alive plus the new wave would exceed this
     * cap.
     */
    private static final int RESCUE_TRACKER_CAP = 3;
    /**
     * Route fractions that trigger escort ambushes, paired by index with the wave sizes below: at
     * 25% and 50% of the route two trackers spawn, at 75% three. With a cap of 3, the last wave
     * can start only when no tracker is alive.
     */
    private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = new double[]{0.25, 0.50, 0.75};
    private static final int[] RESCUE_ESCORT_AMBUSH_WAVES = new int[]{2, 2, 3};
    private static final int LEADERSHIP_TRAINEE_COUNT = 3;
    private static final int LEADERSHIP_REQUIRED_ALIVE = 2;
    private static final int LEADERSHIP_TARGET_KILLS = 12;
    /**
     * 360 ticks is an 18-second cooldown between retreat substitutions for one trainee.
     */
    private static final int LEADERSHIP_TRAINEE_SUBSTITUTION_COOLDOWN_TICKS = 360;
    /**
     * 45 ticks between retreat chakra jumps for one trainee.
     */
    private static final int LEADERSHIP_TRAINEE_CHAKRA_JUMP_COOLDOWN_TICKS = 45;
    private static final int LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS = 20;
    /**
     * Multipliers applied to the configured percent-per-second regen, for trainees outside and
     * inside combat.
     */
    private static final double LEADERSHIP_TRAINEE_OUT_OF_COMBAT_REGEN_SCALE = 0.45D;
    private static final double LEADERSHIP_TRAINEE_IN_COMBAT_REGEN_SCALE = 0.12D;
    /**
     * A trainee whose nearest ambusher is within this many blocks counts as in combat.
     */
    private static final double LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE = 30.0D;
    private static final int LEADERSHIP_AMBUSH_MAX_ACTIVE = 3;
    /**
     * The number of ambushers allowed at once grows by one for every 4 kills, from 1 up to
     * LEADERSHIP_AMBUSH_MAX_ACTIVE.
     */
    private static final int LEADERSHIP_AMBUSH_KILLS_PER_ESCALATION = 4;

    private static final double INVESTIGATION_RADIUS = 4;
    private static final double INJURED_SHINOBI_RADIUS = 8;
    private static final double RESCUE_START_RADIUS = 82;
    private static final double RETURN_RADIUS = 44;
    private static final double CAPTAIN_TRIGGER_RADIUS = 96;
    private static final double CAPTAIN_SEARCH_RADIUS = 128;
    private static final int CAPTAIN_FALLBACK_SCAN_INTERVAL_TICKS = 20;
    private static final int CAPTAIN_MINION_RECONCILE_INTERVAL_TICKS = 100;
    /**
     * Radius of the box around the owner that OwnedStoryNpcs and cleanupOwnedRescueNpcs search for
     * the owner's story NPCs.
     */
    private static final double OWNED_STORY_NPC_QUERY_RADIUS = 192.0D;
    /**
     * The captain holds a target at least 80 ticks plus a random 0 to 60; after 220 ticks on one
     * player the scoring pushes it toward someone else.
     */
    private static final int CAPTAIN_TARGET_SWITCH_MIN_TICKS = 80;
    private static final int CAPTAIN_TARGET_SWITCH_RANDOM_TICKS = 60;
    private static final int CAPTAIN_TARGET_MAX_HOLD_TICKS = 220;
    private static final int CAPTAIN_RECENT_DAMAGE_TICKS = 220;
    /**
     * A player who is not in ELITE_HUNT stays a valid captain target for 600 ticks after last
     * hitting it.
     */
    private static final int CAPTAIN_EXTERNAL_AGGRO_TICKS = 600;
    private static final double PORT_AMBUSH_MIN_DISTANCE = 100;
    private static final double PORT_AMBUSH_MAX_DISTANCE = 500;

    /**
     * Three trap centres near the rescue site. Each trap's cooldown is stored under
     * "rescue_trap_<index>_until", so adding or reordering rows changes which stored cooldown
     * applies.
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
     * Clues are visited in this order. The last entry is the injured shinobi at the cave; when
     * clue_index reaches CLUES.length - 1, which is 5, the stage becomes
     * INVESTIGATION_REPORT_READY. That last entry uses the larger radius of 8.
     */
    private static final ClueDefinition[] CLUES = new ClueDefinition[]{
            new ClueDefinition("broken_kunai", "Broken Kunai", -592.0, 48.0, -1267.0, INVESTIGATION_RADIUS,
                    "A broken Leaf kunai is buried near the campfire. The fight started here."),
            new ClueDefinition("chakra_residue", "Chakra Residue", -609.0, 48.0, -1283.0, INVESTIGATION_RADIUS,
                    "The chakra residue is too deliberate for bandits. Skilled missing-nin were here."),
            new ClueDefinition("destroyed_camp", "Destroyed Camp", -599.0, 48.0, -1258.0, INVESTIGATION_RADIUS,
                    "The camp was destroyed fast. Someone wanted prisoners, not supplies."),
            new ClueDefinition("enemy_footprints", "Enemy Footprints", -619.0, 49.0, -1252.0, INVESTIGATION_RADIUS,
                    "Footprints leave the road and angle toward the mountain, like the attackers carried captives."),
            new ClueDefinition("scroll_fragments", "Scroll Fragments", -638.0, 51.0, -1241.0, INVESTIGATION_RADIUS,
                    "The fragments mention a cave entrance nearby. A survivor may still be hidden inside."),
            new ClueDefinition("injured_shinobi", "Injured Leaf Shinobi", CAVE_X, CAVE_Y, CAVE_Z,
                    INJURED_SHINOBI_RADIUS,
                    "The injured shinobi says his comrades were taken to a remote village.")
    };

    /**
     * Every reward is stored as a count read as 0 or 1. Entries with chance 1.0 are granted
     * directly; the chance matters only for the captain drops.
     */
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
     * Indices 2, 3 and 4 of ITEMS: combat proof (always), scroll fragment (15%) and rare scroll
     * (5%). All three must be owned to turn in, and each credited kill rolls only the ones still
     * missing.
     */
    private static final ItemDefinition[] ELITE_DROPS = new ItemDefinition[]{
            ITEMS[2], ITEMS[3], ITEMS[4]
    };
    /**
     * Captain UUID to player UUID to damage added up over the fight. Only players in an elite
     * stage when they hit are added; completeCaptainKill uses it for drop credit and
     * selectCaptainTarget for scoring.
     */
    private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
    /**
     * Captain UUID to player UUID to the world tick of that player's last damaging hit, recorded
     * for any responsible player. It feeds the target-recency score and the 600-tick aggro check.
     */
    private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();
    /**
     * Weak keys let an unloaded world's state be collected; onServerStopped and
     * cleanupSharedCaptainIfUnused also remove entries directly.
     */
    private static final Map<ServerWorld, CaptainRuntimeState> CAPTAIN_RUNTIME = new WeakHashMap<>();
    /**
     * Guard templates are handed out in this order, starting from a random offset for each scene.
     */
    private static final String[] RESCUE_GUARD_TEMPLATES = new String[]{
            TEMPLATE_RESCUE_GUARD,
            TEMPLATE_RESCUE_GUARD_MEIZU,
            TEMPLATE_RESCUE_GUARD_NARA,
            TEMPLATE_RESCUE_GUARD_WATER,
            TEMPLATE_RESCUE_GUARD_FIRE
    };
    /**
     * Each tracker picks one of these at random.
     */
    private static final String[] RESCUE_TRACKER_TEMPLATES = new String[]{
            TEMPLATE_RESCUE_TRACKER,
            TEMPLATE_RESCUE_TRACKER_WIND,
            TEMPLATE_RESCUE_TRACKER_ABURAME
    };
    /**
     * Trainee skins are assigned one after another from a random starting index, wrapping at the
     * end.
     */
    private static final String[] LEADERSHIP_TRAINEE_SKINS = new String[]{
            "textures/entity/shinobi_imported/leaf1.png",
            "textures/entity/shinobi_imported/leaf2.png",
            "textures/entity/shinobi_imported/leaf3.png",
            "textures/entity/shinobi_imported/femaleleaf1.png",
            "textures/entity/shinobi_imported/femaleleaf2.png",
            "textures/entity/shinobi_imported/femaleleaf3.png"
    };
    /**
     * Ambusher templates repeat in this order, starting at a random offset kept in the trial data.
     */
    private static final String[] LEADERSHIP_AMBUSH_TEMPLATES = new String[]{
            TEMPLATE_AMBUSH_CONTROLLER,
            TEMPLATE_AMBUSH_KG_USER,
            TEMPLATE_AMBUSH_STRIKER
    };


    private JoninTrialStorySystem() {
    }

    /**
     * Clears the static captain state when the server stops; these maps are static, so entries
     * would otherwise outlive the server in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        CAPTAIN_RUNTIME.clear();
        CAPTAIN_DAMAGE.clear();
        CAPTAIN_DAMAGE_TICKS.clear();
    }


    /**
     * Safe to call every tick. It runs data initialization once per DATA_VERSION and then works
     * out the stage: a JONIN story rank forces COMPLETE; otherwise an unknown stage becomes
     * LOCKED, and LOCKED becomes INVESTIGATION_READY once isEligible passes. The trial is written
     * back only when something changed.
     */
    public static void ensureInitialized(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        // True whenever the stored version is below DATA_VERSION, so initialization runs only on
        // first use or after a version bump.
        boolean changed = trial.func_74762_e(DATA_VERSION_KEY) < DATA_VERSION;
        // The && means initializeTrialData is called only when the version is behind.
        boolean rescueLocationChanged = changed && initializeTrialData(trial);
        // The migration moved an active rescue back to travel, so any rescue NPCs still standing
        // at the old scene are removed and the player is told to restart.
        if (rescueLocationChanged) {
            cleanupOwnedRescueNpcs(player);
            player.func_146105_b(new StringTextComponent("The captured-comrades rescue site has moved. Follow the updated mission marker to restart the extraction."), false);
        }

        String currentStage = trial.func_74779_i(STAGE_KEY);
        String desiredStage;
        // Once the rank is JONIN the stage is forced to COMPLETE, whatever was stored.
        if ("JONIN".equals(root.func_74779_i(RANK_KEY))) {
            desiredStage = STAGE_COMPLETE;
        } else {
            desiredStage = normalizeStage(currentStage);
            if (isEligible(player) && STAGE_LOCKED.equals(desiredStage)) {
                desiredStage = STAGE_INVESTIGATION_READY;
            }
        }

        if (!desiredStage.equals(currentStage)) {
            setStage(trial, desiredStage);
            changed = true;
        }

        // The trial compound is stored back only when its version or stage changed.
        if (changed) {
            root.func_218657_a(JONIN_KEY, trial);
        }
    }

    /**
     * Adds a zero count for each item key and a FOLLOW squad command only where those keys are
     * missing, so existing progress survives. It then runs the rescue location migration and
     * stamps DATA_VERSION. Returns whether the migration restarted an active rescue; null or
     * already-current data returns false untouched. Exceptions from the migration are not caught
     * here.
     */
    static boolean initializeTrialData(CompoundNBT trial) {
        if (trial == null || trial.func_74762_e(DATA_VERSION_KEY) >= DATA_VERSION) {
            return false;
        }
        for (ItemDefinition item : ITEMS) {
            if (!trial.func_74764_b(item.key)) {
                trial.func_74768_a(item.key, 0);
            }
        }
        if (!trial.func_74764_b(SQUAD_COMMAND_KEY)) {
            trial.func_74778_a(SQUAD_COMMAND_KEY, COMMAND_FOLLOW);
        }
        boolean rescueLocationChanged = migrateRescueLocationState(trial);
        trial.func_74768_a(DATA_VERSION_KEY, DATA_VERSION);
        return rescueLocationChanged;
    }

    /**
     * Builds the NBT the menu shows from the trial data and the NPCs around the player.
     * ensureInitialized runs first, so the stage read here has already been worked out. One
     * OwnedStoryNpcs scan serves both the trainee count and the trainee health list.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        CompoundNBT root = new CompoundNBT();
        if (player == null)
            return root;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        int currentClue = getClueIndex(trial);
        boolean allElite = hasAllEliteDrops(trial);

        OwnedStoryNpcs ownedNpcs = new OwnedStoryNpcs(player);
        // Counts living owned trainees within 192 blocks, while collectLeadershipTrainees keeps
        // only those within 144, so trainees_alive can be larger than the number of live rows in
        // trainee_health.
        int aliveTrainees = countOwnedNpcs(ownedNpcs, "jonin_leadership_trainee");
        List<ShinobiNpcEntity.CustomEntity> leadershipTrainees = collectLeadershipTrainees(ownedNpcs);
        int rescueRestartTicks = getRescueRestartRemainingTicks(player, trial);

        root.func_74778_a("stage", stage);
        root.func_74778_a("stage_label", stageLabel(stage));
        root.func_74778_a("status", statusText(player, trial, stage));
        root.func_74768_a("required_level", REQUIRED_LEVEL);
        root.func_74768_a("player_level", ProgressionSystem.getLevel(player));
        root.func_74757_a("eligible", isEligible(player));
        root.func_74757_a("complete", "COMPLETE".equals(stage));

        root.func_74757_a("can_start_investigation", "INVESTIGATION_READY".equals(stage));
        // The search button shows only during an active investigation while the player stands
        // inside the current clue's radius.
        boolean nearClue = "INVESTIGATION_ACTIVE".equals(stage) && isNearCurrentClue(player, trial);
        root.func_74757_a("can_search_clue", nearClue);
        root.func_74757_a("can_talk_injured",
                "INVESTIGATION_REPORT_READY".equals(stage) && isNearClue(player, CLUES[CLUES.length - 1]));
        // Once the index points at the last clue, the injured shinobi, the action reads "Talk"
        // instead of "Search".
        root.func_74778_a("investigation_action_label", currentClue >= CLUES.length - 1 ? "Talk" : "Search");
        root.func_74778_a("current_clue_label", currentClue(trial).label);
        root.func_74768_a("clue_index", currentClue);
        root.func_74768_a("clue_count", CLUES.length);

        root.func_74757_a("can_start_rescue", "RESCUE_READY".equals(stage));
        root.func_74757_a("rescue_travel", "RESCUE_TRAVEL".equals(stage));
        root.func_74757_a("rescue_active", "RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage));
        // Math.max keeps negative stored counts out of the menu.
        root.func_74768_a("rescue_freed", Math.max(0, trial.func_74762_e("rescue_freed")));
        root.func_74768_a("rescue_alive", Math.max(0, trial.func_74762_e("rescue_alive")));
        root.func_74768_a("rescue_total_comrades", RESCUE_TOTAL_COMRADES);
        root.func_74768_a("rescue_required_freed", RESCUE_REQUIRED_FREED);
        root.func_74768_a("rescue_required_returned", RESCUE_REQUIRED_RETURNED);
        root.func_74768_a("rescue_escort_ambushes_done", rescueEscortAmbushesDone(trial));
        root.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
        root.func_74757_a("rescue_regrouping", "RESCUE_TRAVEL".equals(stage) && rescueRestartTicks > 0);
        // Adding 19 before dividing by 20 rounds the remaining ticks up to whole seconds: 100
        // ticks show 5, 21 ticks show 2, 0 shows 0.
        root.func_74768_a("rescue_restart_seconds", Math.max(0, (rescueRestartTicks + 19) / 20));

        root.func_74757_a("can_start_elite", "ELITE_READY".equals(stage));
        root.func_74757_a("elite_hunt", "ELITE_HUNT".equals(stage));
        // Turn-in shows during the hunt or after it, but only once all three captain drops are
        // owned.
        root.func_74757_a("can_turn_in_elite", ("ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) && allElite);
        root.func_74757_a("all_elite_items_ready", allElite);

        root.func_74757_a("can_start_leadership", "LEADERSHIP_READY".equals(stage));
        root.func_74757_a("leadership_travel", "LEADERSHIP_TRAVEL".equals(stage));
        root.func_74757_a("leadership_active", "LEADERSHIP_AMBUSH_ACTIVE".equals(stage));
        root.func_74757_a("can_report_kage", "LEADERSHIP_REPORT_READY".equals(stage));
        // A commanding chronicle squad takes over the squad HUD; otherwise the trial's own
        // leadership squad is shown.
        boolean leaderSquadLive = SquadOperationHook.isCommanding(player);
        // The squad panel shows for a chronicle squad or for either leadership stage; the command
        // shown comes from the same source.
        root.func_74757_a("squad_active", leaderSquadLive
                || "LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage));
        root.func_74778_a("squad_command", leaderSquadLive
                ? SquadOperationHook.command(player) : normalizeCommand(trial.func_74779_i("squad_command")));
        root.func_74768_a("trainees_alive", aliveTrainees);
        root.func_74768_a("trainees_required_alive", LEADERSHIP_REQUIRED_ALIVE);
        addLeadershipTraineeHealthSnapshot(root, leadershipTrainees);
        root.func_74768_a("ambush_kills", Math.max(0, trial.func_74762_e("ambush_kills")));
        root.func_74768_a("ambush_target_kills", LEADERSHIP_TARGET_KILLS);
        addTravelSnapshot(player, trial, stage, root);

        // One entry per reward, keyed by its item key. The count is clamped to 0 or 1 by
        // getItemCount, so cap is always 1.
        CompoundNBT items = new CompoundNBT();
        for (ItemDefinition item : ITEMS) {
            CompoundNBT itemNbt = new CompoundNBT();
            int count = getItemCount(trial, item);
            itemNbt.func_74778_a("id", item.key);
            itemNbt.func_74778_a("label", item.label);
            itemNbt.func_74768_a("count", count);
            itemNbt.func_74757_a("owned", count > 0);
            itemNbt.func_74768_a("cap", 1);
            items.func_218657_a(item.key, itemNbt);
        }
        root.func_218657_a("items", items);
        ListNBT itemIds = new ListNBT();
        root.func_218657_a("item_ids", itemIds);
        return root;
    }

    /**
     * Only brings the stored trial data up to date; it sends nothing to the client.
     */
    public static void onLifecycleSync(ServerPlayerEntity player) {
        ensureInitialized(player);
    }

    /**
     * Moves a LOCKED trial to INVESTIGATION_READY and pushes a snapshot when the level crosses 25
     * upward and the player is eligible. ensureInitialized, called first, performs the same
     * promotion whenever isEligible already reports the new level.
     */
    public static void onLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (oldLevel < REQUIRED_LEVEL && newLevel >= REQUIRED_LEVEL
                && "LOCKED".equals(normalizeStage(trial.func_74779_i("stage")))
                && isEligible(player)) {
            setStage(trial, "INVESTIGATION_READY");
            story.func_218657_a("jonin_trial", trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Called every server tick for each player. Stages with no per-tick work give an empty
     * diagnostic context and return before a diagnostics scope is opened. The other stages each
     * run their own tick helper, and the NPC-driven branches build a fresh OwnedStoryNpcs so each
     * tick scans ownership at most once.
     */
    public static void onPlayerTick(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        String diagnosticContext = joninTickDiagnosticContext(stage);
        if (diagnosticContext.isEmpty()) return;
        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin("progression.player_tick.jonin_active", 1L, diagnosticContext)) {
        if ("INVESTIGATION_ACTIVE".equals(stage)) {
            tickInvestigation(player, story, trial);
        } else if ("INVESTIGATION_REPORT_READY".equals(stage)) {
            OwnedStoryNpcs ownedNpcs = new OwnedStoryNpcs(player);
            // Keeps one injured shinobi at the cave while the player is within 96 blocks of it,
            // and standing within 8 blocks of the cave completes the talk without pressing a
            // button.
            ensureInjuredShinobi(player, ownedNpcs);
            if (isNearClue(player, CLUES[CLUES.length - 1])) {
                talkToInjuredShinobi(player, story, trial);
            }
        } else if ("RESCUE_TRAVEL".equals(stage)) {
            tickRescueTravel(player, story, trial, new OwnedStoryNpcs(player));
        } else if ("RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) {
            tickRescue(player, story, trial, stage, new OwnedStoryNpcs(player));
        } else if ("ELITE_HUNT".equals(stage)) {
            tickEliteHunt(player, story, trial);
        } else if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            tickLeadership(player, story, trial, stage, new OwnedStoryNpcs(player));
        }
        }
    }

    /**
     * Maps a stage to the label used for tick diagnostics; an empty string tells onPlayerTick
     * there is nothing to tick.
     */
    private static String joninTickDiagnosticContext(String stage) {
        if ("INVESTIGATION_ACTIVE".equals(stage) || "INVESTIGATION_REPORT_READY".equals(stage)) return "investigation";
        if ("RESCUE_TRAVEL".equals(stage) || "RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) return "rescue";
        if ("ELITE_HUNT".equals(stage)) return "elite_hunt";
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "leadership";
        return "";
    }

    /**
     * Accepted only from INVESTIGATION_READY while the player is still eligible. It starts the
     * clue chain at index 0; any other state gets a message and a menu refresh instead.
     */
    public static void startInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"INVESTIGATION_READY".equals(normalizeStage(trial.func_74779_i("stage"))) || !isEligible(player)) {
            player.func_146105_b(new StringTextComponent("Jonin Trials are not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "INVESTIGATION_ACTIVE");
        trial.func_74768_a("clue_index", 0);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Jonin Trial started. A Leaf patrol missed its check-in after reporting missing-nin movement. Investigate the destroyed camp and follow the evidence."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * The manual twin of tickInvestigation. In the report-ready stage it acts as talking to the
     * survivor; in the active stage it records the current clue only when the player is within
     * that clue's radius, and otherwise names the clue to track.
     */
    public static void searchInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if ("INVESTIGATION_REPORT_READY".equals(stage)) {
            talkToInjuredShinobi(player, story, trial);
            return;
        }
        if (!"INVESTIGATION_ACTIVE".equals(stage)) {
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
        advanceInvestigationClue(player, story, trial, clue);
    }

    /**
     * Shows the discovery text, then moves clue_index one step, capped at the last clue. For
     * example, finding clue 4 (scroll fragments) sets the index to 5, switches to
     * INVESTIGATION_REPORT_READY and tries to spawn the survivor, which happens only if the player
     * is within 96 blocks of the cave.
     */
    private static void advanceInvestigationClue(ServerPlayerEntity player, CompoundNBT story, CompoundNBT trial, ClueDefinition clue) {
        if (player == null || story == null || trial == null || clue == null)
            return;
        player.func_146105_b(new StringTextComponent(clue.discoveryText), false);
        int next = Math.min(CLUES.length - 1, getClueIndex(trial) + 1);
        trial.func_74768_a("clue_index", next);
        if (next >= CLUES.length - 1) {
            setStage(trial, "INVESTIGATION_REPORT_READY");
            ensureInjuredShinobi(player);
            player.func_146105_b(new StringTextComponent("The trail points to a hidden cave in the mountain. Find the injured Leaf shinobi."), false);
        }
        story.func_218657_a("jonin_trial", trial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Accepted only from RESCUE_READY. It removes every owned story NPC and resets the rescue
     * counters, delays and escort checkpoints; the scene itself spawns later in tickRescueTravel
     * once the player is within 82 blocks of the rescue site.
     */
    public static void startRescue(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"RESCUE_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The rescue mission is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        cleanupOwnedJoninNpcs(player);
        setStage(trial, "RESCUE_TRAVEL");
        trial.func_74757_a("rescue_scene_spawned", false);
        trial.func_82580_o("rescue_restart_at");
        trial.func_82580_o("rescue_scene_retry_at");
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Rescue mission accepted. The injured shinobi marked the village where his comrades were taken. Reach it and the extraction begins automatically."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Clearing the area flag puts the captain waypoint back on the travel HUD until the player is
     * within 96 blocks of the captain point.
     */
    public static void startEliteHunt(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"ELITE_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The Missing-Nin captain hunt is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "ELITE_HUNT");
        trial.func_74757_a("jonin_captain_area_reached", false);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Track the Missing-Nin captain in the Grass village. Deal at least 10% of his health for drop credit."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Accepted during the hunt or the turn-in stage once all three captain drops are owned. The
     * three drop counts are set back to 0, which consumes them, before the stage moves to
     * LEADERSHIP_READY.
     */
    public static void turnInEliteDrops(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if (!"ELITE_HUNT".equals(stage) && !"ELITE_TURN_IN_READY".equals(stage)) {
            player.func_146105_b(new StringTextComponent("The captain proof turn-in is not active."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (!hasAllEliteDrops(trial)) {
            player.func_146105_b(new StringTextComponent("Recover the Jonin Combat Proof, Forbidden Scroll Fragment, and Rare Jutsu Scroll first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        for (ItemDefinition item : ELITE_DROPS) {
            trial.func_74768_a(item.key, 0);
        }
        setStage(trial, "LEADERSHIP_READY");
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Combat proof accepted. Your final Jonin leadership trial is ready."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Accepted only from LEADERSHIP_READY. Owned story NPCs are removed first so the new squad
     * starts alone. leadership_spawned is set before the trainees spawn so tickLeadership does not
     * spawn a second set, and a new random ambush template offset is chosen.
     */
    public static void startLeadershipTrial(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"LEADERSHIP_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The leadership trial is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        cleanupOwnedJoninNpcs(player);
        setStage(trial, "LEADERSHIP_TRAVEL");
        trial.func_74757_a("leadership_spawned", true);
        trial.func_74757_a("ambush_started", false);
        trial.func_74768_a("ambush_kills", 0);
        resetLeadershipAmbushTemplateSequence(player, trial);
        trial.func_74778_a("squad_command", "FOLLOW");
        story.func_218657_a("jonin_trial", trial);
        // This overload builds a fresh ownership scan, which no longer includes the NPCs cleaned
        // up above.
        spawnLeadershipTrainees(player);
        player.func_146105_b(new StringTextComponent("Temporary trainees assigned. Lead them toward the port town and keep at least two alive."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * A commanding chronicle squad receives the command first. Otherwise the command is applied
     * only during the two leadership stages, anything other than ATTACK or RETREAT is stored as
     * FOLLOW, and the squad HUD is sent with force set.
     */
    public static void setSquadCommand(ServerPlayerEntity player, String command) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        // A commanding chronicle squad handles the command first; otherwise fall through below.
        if (SquadOperationHook.onSquadCommand(player, command)) return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if (!"LEADERSHIP_TRAVEL".equals(stage) && !"LEADERSHIP_AMBUSH_ACTIVE".equals(stage))
            return;
        String normalized = normalizeCommand(command);
        trial.func_74778_a("squad_command", normalized);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Squad command: " + commandLabel(normalized) + "."), true);
        syncLeadershipSquadHud(player, trial, stage, collectLeadershipTrainees(player), true);
    }

    /**
     * Whether the player is currently commanding a squad, either a chronicle squad or the
     * Jonin trial's leadership squad.
     */
    public static boolean isLeadershipSquadCommandActive(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return false;
        // The chronicle check comes before ensureInitialized, so a player commanding a chronicle
        // squad gets true without the trial data being touched.
        if (SquadOperationHook.isCommanding(player)) return true;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        return "LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
    }

    /**
     * Counts of comrades and guards that really spawned. EMPTY is one shared instance with zero
     * counts, returned when the player is not in a ServerWorld; spawnRescueScene increments only
     * the fresh instance it creates, so EMPTY stays at zero.
     */
    private static final class RescueSceneSpawnResult {
        private static final RescueSceneSpawnResult EMPTY = new RescueSceneSpawnResult();
        private int comrades;
        private int guards;

        /**
         * Needs all ten comrades and at least one guard.
         */
        private boolean isReady() {
            return comrades >= RESCUE_MIN_COMRADES_TO_START && guards >= RESCUE_MIN_GUARDS_TO_START;
        }
    }

    /**
     * The final step, accepted only from LEADERSHIP_REPORT_READY. grantItem does nothing for
     * rewards already owned, and both were normally granted when the ambush was cleared, so this
     * seldom sends a second notification. It then sets the JONIN rank, which makes
     * ensureInitialized keep COMPLETE from now on, removes the squad and grants the starting
     * squad.
     */
    public static void reportLeadership(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!"LEADERSHIP_REPORT_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("There is no completed leadership trial to report yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
        grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
        root.func_74778_a("story_rank", "JONIN");
        setStage(trial, "COMPLETE");
        root.func_218657_a("jonin_trial", trial);
        cleanupOwnedJoninNpcs(player);
        ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
        player.func_146105_b(new StringTextComponent("Jonin Trials complete. Rank promoted to Jonin."), false);
        IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Kage Report", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Grants the two leadership rewards from another source without changing stage or rank and
     * without calling ensureInitialized. Returns true only when at least one of the two was
     * missing beforehand, and only then is a snapshot pushed.
     */
    public static boolean grantChroniclePromotionMarks(ServerPlayerEntity player, String sourceName) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        ItemDefinition token = getItem("leadership_token");
        ItemDefinition mark = getItem("sensei_qualification_mark");
        boolean granted = getItemCount(trial, token) <= 0 || getItemCount(trial, mark) <= 0;
        grantItem(player, trial, token, sourceName);
        grantItem(player, trial, mark, sourceName);
        root.func_218657_a("jonin_trial", trial);
        if (granted) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return granted;
    }

    /**
     * Rescue stages fail into a timed restart and leadership stages send the trainees away and
     * return to LEADERSHIP_READY. A death in the hunt only clears the area flag so the waypoint
     * reappears; death in any other stage changes nothing.
     */
    public static void onPlayerDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if ("RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) {
            failRescue(player, root, trial, "Rescue failed. Regroup and try the extraction again.");
            return;
        }
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            failLeadership(player, root, trial, "Leadership trial failed. Your trainees have been withdrawn.");
            return;
        }
        if ("ELITE_HUNT".equals(stage)) {
            trial.func_74757_a("jonin_captain_area_reached", false);
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("You lost the Missing-Nin captain's trail. Return to the Grass village to re-engage."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * A captain kill is settled through the damage map, not by who struck last. An ambusher kill
     * is credited to the NPC's owner, not the killer, only during LEADERSHIP_AMBUSH_ACTIVE, and
     * the count stops at 12.
     */
    public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }
        if (isEliteCaptain(npc)) {
            completeCaptainKill(npc);
            return;
        }
        if (isLeadershipEnemy(npc)) {
            ServerPlayerEntity owner = ownerOf(npc);
            if (owner == null) {
                return;
            }
            CompoundNBT root = getStoryRoot(owner);
            CompoundNBT trial = getTrial(root);
            if ("LEADERSHIP_AMBUSH_ACTIVE".equals(normalizeStage(trial.func_74779_i("stage")))) {
                trial.func_74768_a("ambush_kills", Math.min(LEADERSHIP_TARGET_KILLS, trial.func_74762_e("ambush_kills") + 1));
                root.func_218657_a("jonin_trial", trial);
                IceeMenuNetwork.sendSnapshot(owner, false);
            }
        }
    }

    /**
     * Reports whether ambient spawns should be held back: during every rescue and leadership stage
     * that has live content, and during the hunt only while the player is within 96 blocks of the
     * captain point.
     */
    public static boolean shouldBlockAmbientSpawns(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        String stage = normalizeStage(getTrial(getStoryRoot(player)).func_74779_i("stage"));
        return "RESCUE_TRAVEL".equals(stage)
                || "RESCUE_ACTIVE".equals(stage)
                || "RESCUE_RETURN".equals(stage)
                || isEliteCaptainAreaActive(player, stage)
                || "LEADERSHIP_TRAVEL".equals(stage)
                || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
    }

    /**
     * Accepts a spawn only when both the encounter type and the template id belong to this trial;
     * the player is only null-checked.
     */
    public static boolean canSpawnStoryNpc(ServerPlayerEntity player, ShinobiNpcTemplate template, String encounterType) {
        if (player == null || template == null || encounterType == null) {
            return false;
        }
        return isJoninEncounterType(encounterType) && isStoryTemplateId(template.getId());
    }

    public static boolean isStoryNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && isJoninEncounterType(npc.getEncounterType());
    }

    /**
     * The three encounter types on the player's side: the injured shinobi, rescued comrades and
     * trainees.
     */
    public static boolean isJoninAlly(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && ("jonin_investigation".equals(npc.getEncounterType())
                || "jonin_rescue_comrade".equals(npc.getEncounterType())
                || "jonin_leadership_trainee".equals(npc.getEncounterType()));
    }

    /**
     * Tri-state answer: null gives no opinion when neither side is a story NPC. Otherwise the
     * checks run in order and the first match decides: squad NPC pairs, same team, opposed pairs,
     * a player-controlled source hitting an ally, an ally facing a player, any other NPC pair, and
     * finally FALSE.
     */
    public static Boolean shouldOverrideNpcInteraction(Entity source, Entity target) {
        ShinobiNpcEntity.CustomEntity sourceNpc = source instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) source : null;
        ShinobiNpcEntity.CustomEntity targetNpc = target instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) target : null;
        if (sourceNpc == null && targetNpc == null) {
            return null;
        }
        boolean sourceJonin = isStoryNpc(sourceNpc);
        boolean targetJonin = isStoryNpc(targetNpc);
        if (!sourceJonin && !targetJonin) {
            return null;
        }
        // When either NPC is a squad NPC, the answer is TRUE if either side is a trial ally and
        // FALSE otherwise, before teams are compared.
        if (sourceNpc != null && targetNpc != null
                && (ShinobiSquadSystem.isSquadNpc(sourceNpc) || ShinobiSquadSystem.isSquadNpc(targetNpc))) {
            return isJoninAlly(sourceNpc) || isJoninAlly(targetNpc) ? Boolean.TRUE : Boolean.FALSE;
        }
        // A shared non-empty team id returns TRUE; for example, all comrades of one player share
        // "jonin_rescue_leaf_<player uuid>". An empty id never matches.
        if (sourceNpc != null && targetNpc != null) {
            String sourceTeam = sourceNpc.getEncounterTeamId();
            String targetTeam = targetNpc.getEncounterTeamId();
            if (sourceTeam != null && !sourceTeam.isEmpty() && sourceTeam.equals(targetTeam)) {
                return Boolean.TRUE;
            }
            // Comrade against guard or tracker, and trainee against ambusher, return FALSE; this
            // is checked after the team test, so teammates are never treated as opposed.
            if (isOpposedJoninPair(sourceNpc, targetNpc)) {
                return Boolean.FALSE;
            }
        }
        if (targetNpc != null && isJoninAlly(targetNpc) && isPlayerControlledSource(source, targetNpc)) {
            return Boolean.TRUE;
        }
        if (sourceNpc != null && isJoninAlly(sourceNpc) && target instanceof PlayerEntity) {
            return Boolean.TRUE;
        }
        // Any other pair of NPCs in which at least one is a story NPC, for example a guard and a
        // tracker, gets TRUE.
        if (sourceNpc != null && targetNpc != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Skips the whole chapter the player is in, grants that chapter's reward and unlocks the next
     * chapter's start. LOCKED and COMPLETE return false. The leadership branch completes the trial
     * outright with rank, squad and notification.
     */
    public static boolean debugAdvanceActiveStory(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if ("LOCKED".equals(stage) || "COMPLETE".equals(stage)) {
            return false;
        }
        if ("INVESTIGATION_READY".equals(stage)
                || "INVESTIGATION_ACTIVE".equals(stage)
                || "INVESTIGATION_REPORT_READY".equals(stage)) {
            trial.func_74768_a("clue_index", CLUES.length - 1);
            grantItem(player, trial, getItem("mission_intel_report"), "Story Command");
            setStage(trial, "RESCUE_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Investigation complete. Rescue mission unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("RESCUE_READY".equals(stage)
                || "RESCUE_TRAVEL".equals(stage)
                || "RESCUE_ACTIVE".equals(stage)
                || "RESCUE_RETURN".equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a("rescue_scene_spawned", false);
            trial.func_74768_a("rescue_freed", RESCUE_REQUIRED_FREED);
            // Two freed and two alive meet the rescue requirement recorded for the skipped
            // chapter.
            trial.func_74768_a("rescue_alive", 2);
            resetRescueEscortAmbushes(trial);
            grantItem(player, trial, getItem("rescue_commendation"), "Story Command");
            setStage(trial, "ELITE_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Rescue mission complete. Missing-Nin captain hunt unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("ELITE_READY".equals(stage) || "ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) {
            for (ItemDefinition item : ELITE_DROPS) {
                trial.func_74768_a(item.key, 0);
            }
            setStage(trial, "LEADERSHIP_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Missing-Nin captain proof accepted. Leadership trial unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("LEADERSHIP_READY".equals(stage)
                || "LEADERSHIP_TRAVEL".equals(stage)
                || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)
                || "LEADERSHIP_REPORT_READY".equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a("leadership_spawned", false);
            trial.func_74757_a("ambush_started", false);
            trial.func_74768_a("ambush_kills", LEADERSHIP_TARGET_KILLS);
            grantItem(player, trial, getItem("leadership_token"), "Story Command");
            grantItem(player, trial, getItem("sensei_qualification_mark"), "Story Command");
            root.func_74778_a("story_rank", "JONIN");
            setStage(trial, "COMPLETE");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Jonin Trials complete. Rank promoted to Jonin."), false);
            ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
            IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Story Command", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes owned story NPCs and deletes the whole trial compound; the next getTrial recreates
     * it with stage LOCKED and ensureInitialized then runs initialization again. Because this
     * player's stage is gone, they no longer keep the shared captain alive in the check that
     * follows.
     */
    public static void resetStoryDataForCommand(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        cleanupOwnedJoninNpcs(player);
        CompoundNBT root = getStoryRoot(player);
        root.func_82580_o("jonin_trial");
        if (player.field_70170_p instanceof ServerWorld) {
            cleanupSharedCaptainIfUnused((ServerWorld) player.field_70170_p);
        }
    }

    /**
     * Runs at HIGH priority. It marks the responsible player as engaged for tactical enemies, then
     * lets a retreating trainee dodge with a substitution. Otherwise the captain may dodge. A
     * dodge sets the damage amount to zero, and onLivingDamage ignores non-positive amounts, so a
     * dodged hit earns no drop credit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        if (StoryNpcTacticalCoordinator.isTacticalJoninEnemy(npc)) {
            ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), world);
            if (responsible != null) {
                StoryNpcTacticalCoordinator.markPlayerEngaged(responsible);
            }
        }
        if (tryRetreatingTraineeSubstitution(npc, event)) {
            return;
        }
        if (!isEliteCaptain(npc)) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        long now = world.func_82737_E();
        // The captain occasionally dodges a hit with a substitution, then waits out a cooldown.
        if (data.func_74763_f("jonin_captain_substitution_until") > now || npc.func_70681_au().nextDouble() > 0.18) {
            return;
        }
        // Next captain dodge is possible after 170 to 249 ticks.
        data.func_74772_a("jonin_captain_substitution_until", now + 170L + npc.func_70681_au().nextInt(80));
        event.setAmount(0.0F);
        // Moves the captain up to 5 blocks in X and Z with height unchanged, then shows smoke and
        // plays a sound at the new spot.
        Vector3d offset = new Vector3d(
                (npc.func_70681_au().nextDouble() - 0.5) * 10.0,
                0.0,
                (npc.func_70681_au().nextDouble() - 0.5) * 10.0);
        npc.func_70107_b(npc.func_226277_ct_() + offset.field_72450_a, npc.func_226278_cu_(), npc.func_226281_cx_() + offset.field_72449_c);
        NpcPathingStandard.smoke(world, npc.func_213303_ch(), false);
        world.func_184133_a(null, npc.func_233580_cy_(), SoundEvents.field_187534_aX, SoundCategory.HOSTILE, 0.7F, 1.4F);
    }

    /**
     * Runs at LOWEST priority so it sees the damage left after other handlers. The last-hit tick
     * is recorded for any responsible player, which drives aggro and target scoring, while damage
     * credit is added only for players in an elite stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld) || !isEliteCaptain((ShinobiNpcEntity.CustomEntity) target) || event.getAmount() <= 0.0F) {
            return;
        }
        ShinobiNpcEntity.CustomEntity captain = (ShinobiNpcEntity.CustomEntity) target;
        ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), (ServerWorld) target.field_70170_p);
        if (responsible == null) {
            return;
        }
        final UUID playerId = responsible.func_110124_au();
        Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
        if (damageTicks == null) {
            damageTicks = new HashMap<>();
            CAPTAIN_DAMAGE_TICKS.put(captain.func_110124_au(), damageTicks);
        }
        damageTicks.put(playerId, target.field_70170_p.func_82737_E());
        if (!isEliteCandidate(responsible)) {
            return;
        }
        Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(captain.func_110124_au());
        if (damage == null) {
            damage = new HashMap<>();
            CAPTAIN_DAMAGE.put(captain.func_110124_au(), damage);
        }
        // Adds this hit to the player's running total; the first hit creates the entry.
        damage.put(playerId, damage.containsKey(playerId) ? damage.get(playerId) + event.getAmount() : event.getAmount());
    }

    /**
     * Records at most one clue per tick, and only when the player is inside the current clue's
     * radius.
     */
    private static void tickInvestigation(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        ClueDefinition clue = currentClue(trial);
        if (isNearClue(player, clue)) {
            advanceInvestigationClue(player, root, trial, clue);
        }
    }

    /**
     * Requires a position within 8 blocks of the cave, grants the intel report once and unlocks
     * the rescue.
     */
    private static void talkToInjuredShinobi(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        if (!isNearClue(player, CLUES[CLUES.length - 1])) {
            player.func_146105_b(new StringTextComponent("Find the injured Leaf shinobi in the hidden cave first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("mission_intel_report"), "Injured Leaf Shinobi");
        setStage(trial, "RESCUE_READY");
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("The shinobi reports that his comrades were taken. Rescue mission unlocked."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Spawns the rescue scene once the player is within 82 blocks of the site and neither the
     * failure delay nor the retry delay is running. The existing scene state is wiped first. If
     * the scene is incomplete, everything spawned is removed again and another attempt is booked
     * 40 ticks later.
     */
    private static void tickRescueTravel(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, OwnedStoryNpcs ownedNpcs) {
        // 6724 = 82 blocks squared around the rescue site.
        boolean insideRescueArea = distanceSq(player, RESCUE_X, RESCUE_Z) <= 6724.0;
        if (!insideRescueArea) {
            return;
        }
        if (getRescueRestartRemainingTicks(player, trial) > 0) {
            return;
        }
        if (getRescueSceneRetryRemainingTicks(player, trial) > 0) {
            return;
        }
        // Cleanup also empties the shared ownership cache, so the counts below see only NPCs added
        // by spawnRescueScene in this call.
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        trial.func_82580_o("rescue_restart_at");
        trial.func_82580_o("rescue_scene_retry_at");
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        RescueSceneSpawnResult scene = spawnRescueScene(player, ownedNpcs);
        if (!scene.isReady()) {
            cleanupOwnedJoninNpcs(player, ownedNpcs);
            setStage(trial, "RESCUE_TRAVEL");
            trial.func_74757_a("rescue_scene_spawned", false);
            trial.func_74772_a("rescue_scene_retry_at", player.field_70170_p.func_82737_E() + 40L);
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("The rescue meetup is not clear enough for all ten comrades yet. Hold position while the extraction regroups."), true);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "RESCUE_ACTIVE");
        trial.func_74757_a("rescue_scene_spawned", true);
        trial.func_82580_o("rescue_scene_retry_at");
        // The alive count starts at the number of comrades that actually spawned.
        trial.func_74768_a("rescue_alive", scene.comrades);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Rescue target found. Free the captured Leaf comrades, keep at least two alive, and prepare to escort them home."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Each tick it stores the live comrade count, drives NPC movement and, while fighting, the
     * traps. It fails with fewer than 2 comrades, moves to the escort once no guard or tracker is
     * alive, and during the escort fires route ambushes and completes when the player is within 44
     * blocks of the cave.
     */
    private static void tickRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage,
                                   OwnedStoryNpcs ownedNpcs) {
        int comrades = countOwnedNpcs(ownedNpcs, "jonin_rescue_comrade");
        // Trackers count as guards, so a tracker still alive also keeps RESCUE_ACTIVE from moving
        // on.
        int guards = countOwnedNpcs(ownedNpcs, "jonin_rescue_guard") + countOwnedNpcs(ownedNpcs, "jonin_rescue_tracker");
        trial.func_74768_a("rescue_alive", comrades);
        // The freed count only goes up: the highest live comrade count seen.
        trial.func_74768_a("rescue_freed", Math.max(trial.func_74762_e("rescue_freed"), comrades));

        tickRescueNpcBehavior(player, ownedNpcs);
        if ("RESCUE_ACTIVE".equals(stage)) {
            tickRescueTraps(player, trial);
        }

        // Checked after behaviour and traps so that comrades killed by traps this tick are already
        // out of the count.
        if (comrades < 2) {
            failRescue(player, root, trial, "Too many comrades fell. Rescue failed.", ownedNpcs);
            return;
        }

        if ("RESCUE_ACTIVE".equals(stage) && guards <= 0 && comrades >= 2) {
            setStage(trial, "RESCUE_RETURN");
            resetRescueEscortAmbushes(trial);
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Comrades secured. Escort at least two back to the injured shinobi's cave."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        if ("RESCUE_RETURN".equals(stage)) {
            if (triggerRescueEscortAmbushIfNeeded(player, trial, ownedNpcs)) {
                root.func_218657_a("jonin_trial", trial);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
            // 44 squared is 1936; only the player's horizontal distance to the cave matters, not
            // where the comrades are.
            if (distanceSq(player, CAVE_X, CAVE_Z) <= RETURN_RADIUS * RETURN_RADIUS) {
                grantItem(player, trial, getItem("rescue_commendation"), "Rescued Leaf Comrades");
                setStage(trial, "ELITE_READY");
                root.func_218657_a("jonin_trial", trial);
                // NPCs are removed after the commendation is granted and the stage saved.
                cleanupOwnedJoninNpcs(player, ownedNpcs);
                player.func_146105_b(new StringTextComponent("Rescue complete. The Kage assigns you a Missing-Nin captain hunt."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    /**
     * Does nothing until the player is within 96 blocks of the captain point. Every hunting player
     * in the area calls the shared captain lifecycle, which itself runs only once per world tick.
     * It also moves the player to the turn-in stage as soon as all three drops are owned.
     */
    private static void tickEliteHunt(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        if (distanceSq(player, CAPTAIN_X, CAPTAIN_Z) > CAPTAIN_TRIGGER_RADIUS * CAPTAIN_TRIGGER_RADIUS || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        boolean snapshotDirty = false;
        if (!trial.func_74767_n("jonin_captain_area_reached")) {
            trial.func_74757_a("jonin_captain_area_reached", true);
            snapshotDirty = true;
        }
        tickSharedCaptainLifecycle((ServerWorld) player.field_70170_p, player);
        if (hasAllEliteDrops(trial) && !"ELITE_TURN_IN_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            setStage(trial, "ELITE_TURN_IN_READY");
            snapshotDirty = true;
        }
        if (snapshotDirty) {
            root.func_218657_a("jonin_trial", trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Respawns trainees when the spawned flag is off or none are alive, then steers the squad and
     * fails the trial if fewer than 2 trainees remain within 144 blocks. During travel the ambush
     * begins when the player is 100 to 500 blocks from the port; closer or farther does nothing.
     * During the ambush it either completes or schedules the next wave.
     */
    private static void tickLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage,
                                       OwnedStoryNpcs ownedNpcs) {
        if (!trial.func_74767_n("leadership_spawned") || countOwnedNpcs(ownedNpcs, "jonin_leadership_trainee") <= 0) {
            cleanupOwnedJoninNpcs(player, ownedNpcs);
            trial.func_74757_a("leadership_spawned", true);
            root.func_218657_a("jonin_trial", trial);
            spawnLeadershipTrainees(player, ownedNpcs);
        }

        List<ShinobiNpcEntity.CustomEntity> trainees = tickLeadershipNpcBehavior(player, trial, ownedNpcs);
        if (trainees.size() < LEADERSHIP_REQUIRED_ALIVE) {
            failLeadership(player, root, trial, "Too many trainees were defeated. Leadership trial failed.", ownedNpcs);
            return;
        }
        syncLeadershipSquadHud(player, trial, stage, trainees, false);

        // Horizontal distance; for example a player 450 blocks from the port triggers the ambush,
        // one at 600 does not.
        double portDistance = Math.sqrt(distanceSq(player, PORT_X, PORT_Z));
        if ("LEADERSHIP_TRAVEL".equals(stage) && portDistance >= PORT_AMBUSH_MIN_DISTANCE && portDistance <= PORT_AMBUSH_MAX_DISTANCE) {
            setStage(trial, "LEADERSHIP_AMBUSH_ACTIVE");
            trial.func_74757_a("ambush_started", true);
            trial.func_74772_a("next_ambush_wave_tick", 0L);
            root.func_218657_a("jonin_trial", trial);
            // Zero kills so far, so the first wave is capped at one ambusher.
            spawnAmbushWave(player, leadershipAmbushActiveCap(0), ownedNpcs);
            player.func_146105_b(new StringTextComponent("Ambush! Protect your trainees and defeat the attackers."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            int kills = Math.max(0, trial.func_74762_e("ambush_kills"));
            int enemies = countOwnedNpcs(ownedNpcs, "jonin_leadership_ambush");
            // Completion needs 12 counted kills and no ambusher left alive within 192 blocks of
            // the player.
            if (kills >= LEADERSHIP_TARGET_KILLS && enemies <= 0) {
                grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
                grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
                setStage(trial, "LEADERSHIP_REPORT_READY");
                root.func_218657_a("jonin_trial", trial);
                cleanupOwnedJoninNpcs(player, ownedNpcs);
                player.func_146105_b(new StringTextComponent("Ambush cleared. Report the leadership trial to your Kage in the Story tab."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
                return;
            }

            // Worked cap: kills 0 to 3 allow 1 ambusher, 4 to 7 allow 2, 8 or more allow 3. The
            // wave size is the smaller of the free room and the kills still needed; with 10 kills,
            // cap 3 and 1 ambusher alive it asks for 2. Waves are at least 180 ticks apart.
            int activeCap = leadershipAmbushActiveCap(kills);
            if (kills < LEADERSHIP_TARGET_KILLS && enemies < activeCap && player.field_70170_p.func_82737_E() >= trial.func_74763_f("next_ambush_wave_tick")) {
                spawnAmbushWave(player, Math.min(activeCap - enemies, LEADERSHIP_TARGET_KILLS - kills), ownedNpcs);
                trial.func_74772_a("next_ambush_wave_tick", player.field_70170_p.func_82737_E() + 180L);
                root.func_218657_a("jonin_trial", trial);
            }
        }
    }

    /**
     * Sends the squad HUD only during the two leadership stages; force is true only when called
     * after a command change.
     */
    private static void syncLeadershipSquadHud(ServerPlayerEntity player, CompoundNBT trial, String stage,
                                               List<ShinobiNpcEntity.CustomEntity> trainees, boolean force) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            IceeMenuNetwork.sendSquadHudState(player, createLeadershipSquadHudState(trial, stage, trainees), force);
        }
    }

    /**
     * Convenience overload that builds its own ownership scan.
     */
    private static void failRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        failRescue(player, root, trial, message, new OwnedStoryNpcs(player));
    }

    /**
     * Removes the scene, returns to RESCUE_TRAVEL and books the restart 100 ticks ahead, after
     * which the scene respawns once the player is within 82 blocks. Without a world the restart
     * tick is 0, which means no wait.
     */
    private static void failRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message,
                                   OwnedStoryNpcs ownedNpcs) {
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        setStage(trial, "RESCUE_TRAVEL");
        trial.func_74757_a("rescue_scene_spawned", false);
        trial.func_82580_o("rescue_scene_retry_at");
        trial.func_74772_a("rescue_restart_at", player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E() + 100L);
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent(message + " Regrouping for 5 seconds before the extraction restarts."), false);
        IceeMenuNetwork.sendDropNotification(player, "Rescue Failed", "Regroup 5s", "Story", STORY_FAIL_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Convenience overload that builds its own ownership scan.
     */
    private static void failLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        failLeadership(player, root, trial, message, new OwnedStoryNpcs(player));
    }

    /**
     * Removes the squad and ambushers and sends the player back to LEADERSHIP_READY, so the trial
     * must be started again from the menu; ambush kills, the spawned flag and the template
     * sequence are reset.
     */
    private static void failLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message,
                                       OwnedStoryNpcs ownedNpcs) {
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        setStage(trial, "LEADERSHIP_READY");
        trial.func_74757_a("leadership_spawned", false);
        trial.func_74757_a("ambush_started", false);
        trial.func_74768_a("ambush_kills", 0);
        resetLeadershipAmbushTemplateSequence(player, trial);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent(message), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Spawns ten comrades at fixed offsets and five guards with rotating templates. Each group
     * gets a team id built from the player's UUID, and the player's level is raised to at least 25
     * for scaling. Comrades use fallback indices 0 to 9 and guards 10 to 14, so their fallback
     * angles do not coincide. Only the first two guards are pointed at the player at once.
     */
    private static RescueSceneSpawnResult spawnRescueScene(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return RescueSceneSpawnResult.EMPTY;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String allyTeam = "jonin_rescue_leaf_" + player.func_110124_au();
        String guardTeam = "jonin_rescue_missing_" + player.func_110124_au();
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        RescueSceneSpawnResult result = new RescueSceneSpawnResult();
        double[][] comradeOffsets = new double[][] {
                { -24.0D, -14.0D },
                { -18.0D, 11.0D },
                { -10.0D, -23.0D },
                { -4.0D, 18.0D },
                { 5.0D, -17.0D },
                { 12.0D, 21.0D },
                { 18.0D, -8.0D },
                { 24.0D, 8.0D },
                { -29.0D, 3.0D },
                { 30.0D, -19.0D }
        };
        for (int i = 0; i < RESCUE_TOTAL_COMRADES; i++) {
            // There are exactly ten offsets for ten comrades, so the modulo changes nothing unless
            // the total grows.
            double[] offset = comradeOffsets[i % comradeOffsets.length];
            // Comrades are four levels below the scaled level but never below 18.
            ShinobiNpcEntity.CustomEntity comrade = spawnRescueNpcWithFallback(world, player, "jonin_rescue_leaf_comrade",
                    Math.max(18, level - 4), "jonin_rescue_comrade", RESCUE_X + offset[0],
                    RESCUE_Y, RESCUE_Z + offset[1], allyTeam, i, 5.0D);
            if (comrade != null) {
                comrade.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_comrade");
                ownedNpcs.add(comrade);
                result.comrades++;
            }
        }
        double[][] guardOffsets = new double[][] {
                { -24.0D, 18.0D }, { -12.0D, 25.0D }, { 4.0D, 22.0D }, { 18.0D, 15.0D }, { 25.0D, -2.0D }
        };
        // Example: offset 3 gives guards the templates at indices 3, 4, 0, 1 and 2 of
        // RESCUE_GUARD_TEMPLATES.
        int guardTemplateOffset = player.func_70681_au().nextInt(RESCUE_GUARD_TEMPLATES.length);
        for (int i = 0; i < guardOffsets.length; i++) {
            double[] offset = guardOffsets[i];
            String templateId = RESCUE_GUARD_TEMPLATES[Math.floorMod(i + guardTemplateOffset,
                    RESCUE_GUARD_TEMPLATES.length)];
            ShinobiNpcEntity.CustomEntity guard = spawnRescueNpcWithFallback(world, player, templateId,
                    level, "jonin_rescue_guard", RESCUE_X + offset[0], RESCUE_Y, RESCUE_Z + offset[1],
                    guardTeam, 10 + i, 15.0D);
            if (guard != null) {
                guard.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_guard");
                ownedNpcs.add(guard);
                if (i < 2) {
                    guard.func_70624_b(player);
                }
                result.guards++;
            }
        }
        return result;
    }

    /**
     * Tries three placements in order: the requested point, a ring around the player, and a wider
     * ring around the rescue centre. Each placement itself tries 16 times inside spawnNpcNear.
     * Returns null only when all three fail.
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
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear(world, player, templateId, level, encounterType, x, y, z, teamId);
        if (npc != null) {
            return npc;
        }
        // Golden-angle spread so fallback spawns don't stack on each other
        double angle = index * 2.399963229728653D;
        // Example: index 3 with fallbackRadius 5 gives an angle of about 7.2 radians, a player
        // ring of 5 + 3 × 2.5 = 12.5 blocks and a rescue ring of 5 + 8 + 3 × 2 = 19 blocks.
        double playerRadius = fallbackRadius + (index % 4) * 2.5D;
        npc = spawnNpcNear(world, player, templateId, level, encounterType,
                player.func_226277_ct_() + Math.cos(angle) * playerRadius,
                player.func_226278_cu_(),
                player.func_226281_cx_() + Math.sin(angle) * playerRadius,
                teamId);
        if (npc != null) {
            return npc;
        }
        double rescueRadius = fallbackRadius + 8.0D + (index % 5) * 2.0D;
        return spawnNpcNear(world, player, templateId, level, encounterType,
                RESCUE_X + Math.cos(angle) * rescueRadius,
                y,
                RESCUE_Z + Math.sin(angle) * rescueRadius,
                teamId);
    }

    /**
     * Looks at checkpoints in order and fires the first one not yet marked whose route fraction
     * has been reached, at most one per call. If the tracker cap blocks it or nothing spawns, it
     * returns false without marking the checkpoint and later checkpoints are not tried, so it
     * retries the same one next tick. Example: progress 0.6 with an empty mask fires the 25%
     * ambush now and the 50% ambush on a later tick.
     */
    private static boolean triggerRescueEscortAmbushIfNeeded(ServerPlayerEntity player, CompoundNBT trial,
                                                             OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld) || trial == null) {
            return false;
        }
        int mask = trial.func_74762_e("rescue_escort_ambush_mask");
        double progress = rescueEscortRouteProgress(player);
        for (int i = 0; i < RESCUE_ESCORT_AMBUSH_PROGRESS.length; i++) {
            int bit = 1 << i;
            if ((mask & bit) == 0 && !(progress < RESCUE_ESCORT_AMBUSH_PROGRESS[i])) {
                int activeTrackers = countOwnedNpcs(ownedNpcs, "jonin_rescue_tracker");
                int waveSize = RESCUE_ESCORT_AMBUSH_WAVES[Math.min(i, RESCUE_ESCORT_AMBUSH_WAVES.length - 1)];
                // Example: 2 trackers alive plus a wave of 2 makes 4, above the cap of 3, so the
                // ambush waits.
                if (activeTrackers + waveSize > RESCUE_TRACKER_CAP) {
                    return false;
                }
                int spawned = spawnRescueTrackerWave(player, waveSize, i + 1, ownedNpcs);
                if (spawned <= 0) {
                    return false;
                }
                // The checkpoint is marked only once at least one tracker spawned.
                trial.func_74768_a("rescue_escort_ambush_mask", mask | bit);
                trial.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
                player.func_146105_b(new StringTextComponent("Missing-nin trackers found the escort route. Ambush "
                        + (i + 1) + "/" + RESCUE_ESCORT_AMBUSH_PROGRESS.length + "!"), false);
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns up to count trackers through ShinobiEncounterSpawner with a random template each, and
     * gives them a team id that includes the checkpoint number so separate waves are not
     * teammates. Returns how many actually spawned, which may be fewer than asked.
     */
    private static int spawnRescueTrackerWave(ServerPlayerEntity player, int count, int checkpointIndex,
                                              OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld) || count <= 0) {
            return 0;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String team = "jonin_rescue_trackers_" + player.func_110124_au() + "_" + checkpointIndex;
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            String templateId = RESCUE_TRACKER_TEMPLATES[player.func_70681_au().nextInt(RESCUE_TRACKER_TEMPLATES.length)];
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
            ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(world, player, template, level, "jonin_rescue_tracker");
            if (npc != null) {
                npc.setEncounterTeamId(team);
                npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_tracker");
                npc.func_70624_b(player);
                ownedNpcs.add(npc);
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Passes a null owner, so the captain belongs to no player and OwnedStoryNpcs scans never
     * include it or its minions. Its level is the player's plus 4, at least 30. It starts on the
     * player who triggered the spawn, and its first target review is booked 40 to 100 ticks later.
     */
    private static ShinobiNpcEntity.CustomEntity spawnCaptain(ServerWorld world, ServerPlayerEntity player) {
        ShinobiNpcEntity.CustomEntity captain = spawnNpcNear(world, null, "jonin_missing_nin_captain",
                Math.max(30, ProgressionSystem.getLevel(player) + 4), "jonin_elite_captain",
                CAPTAIN_X, CAPTAIN_Y, CAPTAIN_Z, "jonin_elite_captain");
        if (captain != null) {
            captain.func_70624_b(player);
            captain.getPersistentData().func_74778_a("iceeramen_jonin_role", "elite_captain");
            captain.getPersistentData().func_74778_a("jonin_captain_target_uuid", player.func_110124_au().toString());
            captain.getPersistentData().func_74772_a("jonin_captain_target_started_at", world.func_82737_E());
            scheduleCaptainTargetSwitch(captain, world.func_82737_E(), 40);
        }
        return captain;
    }

    /**
     * Spawns three unowned minions in a row at X − 3, X and X + 3 and 4 blocks south of the
     * captain, four levels below it but at least 24, each aimed at the captain's current target.
     */
    private static void spawnCaptainMinions(ServerWorld world, ShinobiNpcEntity.CustomEntity captain,
                                            CaptainRuntimeState runtime) {
        if (world == null || captain == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            ShinobiNpcEntity.CustomEntity minion = spawnNpcNear(world, null, "jonin_captain_minion",
                    Math.max(24, captain.getNpcLevel() - 4), "jonin_elite_minion",
                    captain.func_226277_ct_() + (i - 1) * 3.0D, captain.func_226278_cu_(), captain.func_226281_cx_() + 4.0D,
                    "jonin_elite_minions");
            if (minion != null) {
                minion.getPersistentData().func_74778_a("iceeramen_jonin_role", "elite_minion");
                minion.func_70624_b(captain.func_70638_az());
                runtime.minionUuids.add(minion.func_110124_au());
            }
        }
    }

    /**
     * Runs once per world tick no matter how many players call it. It finds the captain, spawns
     * one only when a fallback scan ran this tick and found none (so at most one spawn every 20
     * ticks), updates targeting, and once triggers phase two at half health or below: the flag is
     * saved on the captain, its cast cooldown is cut to 4 and three minions spawn.
     */
    private static void tickSharedCaptainLifecycle(ServerWorld world, ServerPlayerEntity initiatingPlayer) {
        if (world == null || initiatingPlayer == null) {
            return;
        }
        CaptainRuntimeState runtime = captainRuntime(world);
        long now = world.func_82737_E();
        if (!shouldRunSharedCaptainLifecycle(runtime.lastLifecycleTick, now)) {
            return;
        }
        runtime.lastLifecycleTick = now;

        ShinobiNpcEntity.CustomEntity captain = findCaptain(world, runtime, false);
        if (captain == null && runtime.lastCaptainFallbackScanTick == now) {
            captain = spawnCaptain(world, initiatingPlayer);
            if (captain != null) {
                runtime.captainUuid = captain.func_110124_au();
                runtime.nextCaptainFallbackScanTick = now + 20L;
                initiatingPlayer.func_146105_b(new StringTextComponent("The Missing-Nin captain has appeared."), false);
            }
        }

        tickCaptainTargeting(world, captain, runtime);
        // Second phase at half health: faster casting and a squad of minions
        if (captain != null && captain.func_70089_S() && captain.func_110143_aJ() <= captain.func_110138_aP() * 0.5F
                && !captain.getPersistentData().func_74767_n("jonin_captain_phase_two")) {
            // The flag lives in the captain's persistent data, so phase two fires once per captain
            // even if the runtime state is rebuilt.
            captain.getPersistentData().func_74757_a("jonin_captain_phase_two", true);
            captain.setCastCooldown(4);
            spawnCaptainMinions(world, captain, runtime);
            runtime.nextMinionReconcileTick = now + 100L;
            world.func_195598_a(ParticleTypes.field_197601_L, captain.func_226277_ct_(), captain.func_226278_cu_() + 1.0D,
                    captain.func_226281_cx_(), 32, 0.8D, 0.55D, 0.8D, 0.05D);
        }
    }

	/**
	 * Works at most once per tick per captain via the evaluated-tick key. A valid current target
	 * is kept until the switch tick, and only minions without a valid target are redirected.
	 * Otherwise all valid players are scored. With no candidate, the captain and minions drop
	 * their targets. A change of target resets navigation and restarts the hold timer, and the
	 * next review is booked 80 to 140 ticks ahead.
	 */
	private static void tickCaptainTargeting(ServerWorld world, ShinobiNpcEntity.CustomEntity captain, CaptainRuntimeState runtime) {
		if (world == null || captain == null || !captain.func_70089_S() || !isEliteCaptain(captain)) {
			return;
		}
		CompoundNBT data = captain.getPersistentData();
		long now = world.func_82737_E();
		if (data.func_74763_f("jonin_captain_target_evaluated_tick") == now) {
			return;
		}
		data.func_74772_a("jonin_captain_target_evaluated_tick", now);
		LivingEntity current = captain.func_70638_az();
		ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
		boolean currentValid = isValidCaptainTarget(currentPlayer, captain);
		if (currentValid && now < data.func_74763_f("jonin_captain_target_switch_at")) {
			retargetCaptainMinions(world, captain, currentPlayer, false, runtime);
			return;
		}
		List<ServerPlayerEntity> candidates = collectCaptainTargets(world, captain);
		if (candidates.isEmpty()) {
			captain.func_70624_b(null);
			retargetCaptainMinions(world, captain, null, true, runtime);
			scheduleCaptainTargetSwitch(captain, now, CAPTAIN_TARGET_SWITCH_MIN_TICKS);
			return;
		}
		ServerPlayerEntity selected = selectCaptainTarget(captain, candidates, currentPlayer, now);
		if (selected == null) {
			return;
		}
		boolean changed = currentPlayer == null || !selected.func_110124_au().equals(currentPlayer.func_110124_au());
		captain.func_70624_b(selected);
		if (changed) {
			captain.func_70661_as().func_75499_g();
			data.func_74778_a("jonin_captain_target_uuid", selected.func_110124_au().toString());
			data.func_74772_a("jonin_captain_target_started_at", now);
		}
		retargetCaptainMinions(world, captain, selected, true, runtime);
		scheduleCaptainTargetSwitch(captain, now, CAPTAIN_TARGET_SWITCH_MIN_TICKS);
	}

	/**
	 * Checks every player on the server, not only those nearby; isValidCaptainTarget applies the
	 * world, distance and stage filters.
	 */
	private static List<ServerPlayerEntity> collectCaptainTargets(ServerWorld world, ShinobiNpcEntity.CustomEntity captain) {
		List<ServerPlayerEntity> candidates = new ArrayList<>();
		if (world == null || captain == null || world.func_73046_m() == null) {
			return candidates;
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (isValidCaptainTarget(player, captain)) {
				candidates.add(player);
			}
		}
		return candidates;
	}

	// Scores each candidate by proximity, damage dealt to the captain, recency of that damage and how long the current target has been held.
	private static ServerPlayerEntity selectCaptainTarget(ShinobiNpcEntity.CustomEntity captain, List<ServerPlayerEntity> candidates,
			@Nullable ServerPlayerEntity current, long now) {
		if (captain == null || candidates == null || candidates.isEmpty()) {
			return null;
		}
		// Score parts: closeness is 36 − 0.32 × distance, reaching 0 at 112.5 blocks, so 20 blocks
		// gives 29.6. Damage share is damage ÷ max health × 130, capped at 42; 20 damage on 200
		// max health gives 13, and the cap is hit at about 32% of max health. Recency is up to 36,
		// fading to 0 over 220 ticks; a hit 110 ticks ago adds 18.
		Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(captain.func_110124_au());
		Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
		long heldTicks = Math.max(0L, now - captain.getPersistentData().func_74763_f("jonin_captain_target_started_at"));
		// Pushing off needs a current target, another candidate and at least 220 ticks on the same
		// player.
		boolean shouldPushOffCurrent = current != null && candidates.size() > 1 && heldTicks >= 220L;
		ServerPlayerEntity best = null;
		double bestScore = -Double.MAX_VALUE;
		for (ServerPlayerEntity candidate : candidates) {
			UUID id = candidate.func_110124_au();
			double distance = Math.sqrt(candidate.func_70068_e(captain));
			double score = Math.max(0.0D, 36.0D - distance * 0.32D);
			if (damage != null) {
				score += Math.min(42.0D,
						damage.containsKey(id) ? damage.get(id).floatValue() / Math.max(1.0F, captain.func_110138_aP()) * 130.0D : 0.0D);
			}
			if (damageTicks != null && damageTicks.containsKey(id)) {
				long age = Math.max(0L, now - damageTicks.get(id).longValue());
				if (age <= 220L) {
					score += 36.0D * (1.0D - age / 220.0D);
				}
			}
			if (current != null && id.equals(current.func_110124_au())) {
				// Normally the current target gets +10 to keep it steady. When pushing off it gets
				// −48 and every other candidate +16, a 64-point swing toward switching.
				score += shouldPushOffCurrent ? -48.0D : 10.0D;
			} else if (shouldPushOffCurrent) {
				score += 16.0D;
			}
			// Up to 10 points of random jitter so near-equal candidates do not always resolve the
			// same way.
			score += captain.func_70681_au().nextDouble() * 10.0D;
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * A null target clears every minion's target. Otherwise, without force, a minion already on a
	 * valid captain target is left alone; with force, every minion is aimed at the target and its
	 * navigation is reset.
	 */
	private static void retargetCaptainMinions(ServerWorld world, ShinobiNpcEntity.CustomEntity captain, @Nullable ServerPlayerEntity target,
			boolean force, CaptainRuntimeState runtime) {
		if (world == null || captain == null || runtime == null) {
			return;
		}
		for (ShinobiNpcEntity.CustomEntity minion : resolveCaptainMinions(world, captain, runtime)) {
			LivingEntity current = minion.func_70638_az();
			ServerPlayerEntity currentPlayer = current instanceof ServerPlayerEntity ? (ServerPlayerEntity) current : null;
			if (target == null) {
				minion.func_70624_b(null);
				continue;
			}
			if (!force && isValidCaptainTarget(currentPlayer, captain)) {
				continue;
			}
			minion.func_70624_b(target);
			minion.func_70661_as().func_75499_g();
		}
	}

	/**
	 * The switch tick is now + max(1, minimumTicks) + 0 to 60; with 80 that is 80 to 140 ticks
	 * ahead.
	 */
	private static void scheduleCaptainTargetSwitch(ShinobiNpcEntity.CustomEntity captain, long now, int minimumTicks) {
		if (captain == null) {
			return;
		}
		int base = Math.max(1, minimumTicks);
		captain.getPersistentData().func_74772_a("jonin_captain_target_switch_at", now + base + captain.func_70681_au().nextInt(61));
	}

	/**
	 * Convenience overload that builds its own ownership scan.
	 */
	private static void spawnLeadershipTrainees(ServerPlayerEntity player) {
		spawnLeadershipTrainees(player, new OwnedStoryNpcs(player));
	}

	/**
	 * Places three trainees in a row 2 blocks behind the player, spread 2 blocks sideways along
	 * the vector perpendicular to the look direction (i − 1 gives −1, 0, +1). They are stored as
	 * slots 1 to 3 and get consecutive skins from a random start. Their level is three below the
	 * player's, at least 22. A failed spawn leaves that slot empty.
	 */
	private static void spawnLeadershipTrainees(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		String team = "jonin_trainees_" + player.func_110124_au();
		int level = Math.max(22, ProgressionSystem.getLevel(player) - 3);
		int skinOffset = LEADERSHIP_TRAINEE_SKINS.length <= 0 ? 0 : player.func_70681_au().nextInt(LEADERSHIP_TRAINEE_SKINS.length);
		for (int i = 0; i < LEADERSHIP_TRAINEE_COUNT; i++) {
			Vector3d look = player.func_70040_Z();
			double sideX = -look.field_72449_c;
			double sideZ = look.field_72450_a;
			ShinobiNpcEntity.CustomEntity trainee = spawnNpcNear(world, player, "jonin_trial_trainee", level, "jonin_leadership_trainee",
					player.func_226277_ct_() - look.field_72450_a * 2.0D + sideX * (i - 1) * 2.0D, player.func_226278_cu_(),
					player.func_226281_cx_() - look.field_72449_c * 2.0D + sideZ * (i - 1) * 2.0D, team);
			if (trainee != null) {
				trainee.getPersistentData().func_74778_a("iceeramen_jonin_role", "leadership_trainee");
				trainee.getPersistentData().func_74768_a("jonin_trainee_slot", i + 1);
				trainee.setSkinPath(LEADERSHIP_TRAINEE_SKINS[(skinOffset + i) % LEADERSHIP_TRAINEE_SKINS.length]);
				ownedNpcs.add(trainee);
			}
		}
	}

	/**
	 * Spawns up to requested ambushers, limited by the room left under 3 live owned ambushers. The
	 * template is (offset + sequence) mod 3, and the sequence advances only when a spawn succeeds,
	 * so a failed spawn retries the same template. Example: offset 2 spawns striker, then
	 * controller, then kg user. Each ambusher takes the coordinator's target, or
	 * bestLeadershipTarget when the coordinator has none.
	 */
	private static void spawnAmbushWave(ServerPlayerEntity player, int requested, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		int room = Math.max(0, LEADERSHIP_AMBUSH_MAX_ACTIVE - countOwnedNpcs(ownedNpcs, "jonin_leadership_ambush"));
		int count = Math.min(Math.max(0, requested), room);
		ServerWorld world = (ServerWorld) player.field_70170_p;
		String team = "jonin_ambush_" + player.func_110124_au();
		int level = Math.max(25, ProgressionSystem.getLevel(player));
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT trial = getTrial(root);
		int sequence = Math.max(0, trial.func_74762_e("ambush_spawn_index"));
		int offset = getLeadershipAmbushTemplateOffset(player, trial);
		boolean sequenceChanged = false;
		for (int i = 0; i < count; i++) {
			String templateId = LEADERSHIP_AMBUSH_TEMPLATES[Math.floorMod(offset + sequence, LEADERSHIP_AMBUSH_TEMPLATES.length)];
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
			ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(world, player, template, level, "jonin_leadership_ambush");
			if (npc != null) {
				sequence++;
				sequenceChanged = true;
				npc.setEncounterTeamId(team);
				npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "leadership_ambush");
				ownedNpcs.add(npc);
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target == null ? bestLeadershipTarget(player, npc, ownedNpcs) : target);
			}
		}
		// The sequence is saved only when at least one ambusher spawned.
		if (sequenceChanged) {
			trial.func_74768_a("ambush_spawn_index", sequence);
			root.func_218657_a("jonin_trial", trial);
		}
	}

	/**
	 * Example: 0 kills → 1, 4 → 2, 8 or more → 3; negative kills count as 0.
	 */
	private static int leadershipAmbushActiveCap(int kills) {
		return Math.max(1, Math.min(LEADERSHIP_AMBUSH_MAX_ACTIVE, 1 + Math.max(0, kills) / LEADERSHIP_AMBUSH_KILLS_PER_ESCALATION));
	}

	/**
	 * Starts the ambush template sequence over with a random offset from 0 to 2; with no player
	 * the offset is 0.
	 */
	private static void resetLeadershipAmbushTemplateSequence(ServerPlayerEntity player, CompoundNBT trial) {
		if (trial == null) {
			return;
		}
		trial.func_74768_a("ambush_spawn_index", 0);
		trial.func_74768_a("ambush_template_offset", player == null ? 0 : player.func_70681_au().nextInt(Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length)));
	}

	/**
	 * Creates the offset on first use if missing, and floorMod keeps any stored value, including a
	 * negative one, within the template array.
	 */
	private static int getLeadershipAmbushTemplateOffset(ServerPlayerEntity player, CompoundNBT trial) {
		if (trial == null) {
			return 0;
		}
		if (!trial.func_74764_b("ambush_template_offset")) {
			resetLeadershipAmbushTemplateSequence(player, trial);
		}
		return Math.floorMod(trial.func_74762_e("ambush_template_offset"), Math.max(1, LEADERSHIP_AMBUSH_TEMPLATES.length));
	}

	/**
	 * Acts only on owned NPCs within 128 blocks of the player. Comrades aim at the nearest guard
	 * or tracker within 32 blocks (or drop their target when none) and follow the player once more
	 * than 4 blocks away: 1.72 speed beyond 18 blocks, 1.46 otherwise, trying chakra climb or
	 * water walk before normal pathing. Guards and trackers are steered by the tactical
	 * coordinator.
	 */
	private static void tickRescueNpcBehavior(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(128.0D);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!box.func_72326_a(npc.func_174813_aQ())) {
				continue;
			}
			if ("jonin_rescue_comrade".equals(npc.getEncounterType())) {
				LivingEntity enemy = nearestOwnedEnemy(ownedNpcs, npc, "jonin_rescue_guard", "jonin_rescue_tracker", 32.0D);
				npc.func_70624_b(enemy);
				double distanceSq = npc.func_70068_e(player);
				// 324 is 18 squared and 16 is 4 squared.
				double speed = distanceSq > 324.0D ? 1.72D : 1.46D;
				if (distanceSq > 16.0D && !applyStoryAllyMobility(npc, player, speed)) {
					npc.func_70661_as().func_75497_a(player, speed);
				}
				continue;
			}
			if ("jonin_rescue_tracker".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			} else if ("jonin_rescue_guard".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			}
		}
	}

	/**
	 * Each trap off cooldown hits every living target inside its box at once: the player for 3 and
	 * each of the player's own comrades for 5. After firing it shows particles and a sound, warns
	 * the player and goes quiet for 100 ticks. The box spans 2.2 blocks each way horizontally,
	 * from 1 below to 3 above the trap centre.
	 */
	private static void tickRescueTraps(ServerPlayerEntity player, CompoundNBT trial) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		long now = world.func_82737_E();
		for (int i = 0; i < RESCUE_TRAPS.length; i++) {
			String key = "rescue_trap_" + i + "_until";
			if (trial.func_74763_f(key) > now) {
				continue;
			}
			double x = RESCUE_TRAPS[i][0];
			double y = RESCUE_TRAPS[i][1];
			double z = RESCUE_TRAPS[i][2];
			AxisAlignedBB box = new AxisAlignedBB(x - 2.2D, y - 1.0D, z - 2.2D, x + 2.2D, y + 3.0D, z + 2.2D);
			boolean triggered = false;
			for (LivingEntity target : world.func_175647_a(LivingEntity.class, box,
					entity -> entity == player || (entity instanceof ShinobiNpcEntity.CustomEntity
							&& player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID())
							&& "jonin_rescue_comrade".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType())))) {
				if (!target.func_70089_S()) {
					continue;
				}
				target.func_70097_a(DamageSource.field_76376_m, target == player ? 3.0F : 5.0F);
				triggered = true;
			}
			if (triggered) {
				trial.func_74772_a(key, now + 100L);
				world.func_195598_a(ParticleTypes.field_197601_L, x, y + 0.2D, z, 22, 1.1D, 0.08D, 1.1D, 0.035D);
				world.func_184133_a(null, new BlockPos(x, y, z), SoundEvents.field_187907_gg, SoundCategory.HOSTILE, 0.65F, 0.8F);
				player.func_146105_b(new StringTextComponent("Trap triggered! Keep your rescued comrades clear of the marked paths."), true);
			}
		}
	}

	/**
	 * Acts on owned NPCs within 144 blocks. Trainees run their command logic, ambushers use the
	 * coordinator's target or bestLeadershipTarget. Returns the trainees still alive after all of
	 * this; the final pass drops any that died during their own command tick.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> tickLeadershipNpcBehavior(ServerPlayerEntity player, CompoundNBT trial, OwnedStoryNpcs ownedNpcs) {
		List<ShinobiNpcEntity.CustomEntity> trainees = new ArrayList<>();
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return trainees;
		}
		String command = normalizeCommand(trial.func_74779_i("squad_command"));
		AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(144.0D);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!box.func_72326_a(npc.func_174813_aQ())) {
				continue;
			}
			if ("jonin_leadership_trainee".equals(npc.getEncounterType())) {
				if (npc.func_70089_S()) {
					trainees.add(npc);
				}
				tickTraineeCommand(player, trial, command, npc, ownedNpcs);
			} else if ("jonin_leadership_ambush".equals(npc.getEncounterType())) {
				LivingEntity target = StoryNpcTacticalCoordinator.selectJoninTarget(player, npc);
				if (target == null) {
					target = bestLeadershipTarget(player, npc, ownedNpcs);
				}
				npc.func_70624_b(target);
				if (target != null) {
					StoryNpcTacticalCoordinator.applyJoninMovement(player, npc, target);
				}
			}
		}
		for (int i = trainees.size() - 1; i >= 0; i--) {
			if (!trainees.get(i).func_70089_S()) {
				trainees.remove(i);
			}
		}
		return trainees;
	}

	/**
	 * Looks for the nearest ambusher within 34 blocks and applies regen first. RETREAT drops the
	 * target, runs to the player at 1.72 and may chakra-jump. ATTACK fights the enemy, trying
	 * climb or water walk, then tactical spacing, then pathing at 1.36 beyond 14 blocks or 1.16
	 * inside. FOLLOW (the default) targets enemies only within 18 blocks, fights only within 14,
	 * and otherwise regroups on the player.
	 */
	private static void tickTraineeCommand(ServerPlayerEntity player, CompoundNBT trial, String command, ShinobiNpcEntity.CustomEntity npc,
			OwnedStoryNpcs ownedNpcs) {
		// An empty second type means only ambushers are considered.
		LivingEntity enemy = nearestOwnedEnemy(ownedNpcs, npc, "jonin_leadership_ambush", "", 34.0D);
		tickTraineeHealthRegen(npc, enemy);
		if ("RETREAT".equals(command)) {
			npc.func_70624_b(null);
			if (!applyStoryAllyMobility(npc, player, 1.72D)) {
				npc.func_70661_as().func_75497_a(player, 1.72D);
			}
			tryRetreatChakraJumpToLeader(player, npc);
		} else if ("ATTACK".equals(command)) {
			npc.func_70624_b(enemy);
			if (enemy != null) {
				if (applyStoryAllyMobility(npc, enemy, 1.18D)) {
					return;
				}
				if (!NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.18D)) {
					npc.func_70661_as().func_75497_a(enemy, npc.func_70068_e(enemy) > 196.0D ? 1.36D : 1.16D);
				}
			}
		} else {
			npc.func_70624_b(enemy != null && npc.func_70068_e(enemy) <= 324.0D ? enemy : null);
			if (enemy != null && npc.func_70068_e(enemy) <= 196.0D && applyStoryAllyMobility(npc, enemy, 1.08D)) {
				return;
			}
			if (enemy != null && npc.func_70068_e(enemy) <= 196.0D && NpcTacticalSpacingController.applyCombatMovement(npc, enemy, 1.08D)) {
				return;
			}
			// 1.72 beyond 18 blocks from the player, 1.46 inside; direct pathing runs only beyond
			// 7 blocks (49), so trainees close by stay put when the other movers decline.
			double regroupSpeed = npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D;
			if (applyStoryAllyMobility(npc, player, regroupSpeed)) {
				return;
			}
			if (NpcTacticalSpacingController.applyRegroupMovement(npc, player, regroupSpeed)) {
				return;
			}
			if (npc.func_70068_e(player) > 49.0D) {
				npc.func_70661_as().func_75497_a(player, regroupSpeed);
			}
		}
	}

	/**
	 * Returns true when the climb or water-walk system took over movement this tick; climbing is
	 * tried first. The callers then skip their own pathing.
	 */
	private static boolean applyStoryAllyMobility(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed) {
		if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()) {
			return false;
		}
		if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, speed)) {
			return true;
		}
		return ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, speed);
	}

    /**
     * Heals once per LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS, that is once per second, using the
     * configured percent-per-second rates scaled by 0.12 in combat or 0.45 out of combat. Example:
     * 2% per second out of combat on 40 max health heals 40 × 2 × 0.45 ÷ 100 = 0.36. Healing never
     * goes past max health and is skipped at full health.
     */
    private static void tickTraineeHealthRegen(ShinobiNpcEntity.CustomEntity npc, LivingEntity nearestEnemy) {
        boolean inCombat;
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }
        if (!npc.func_70089_S() || npc.field_70173_aa % LEADERSHIP_TRAINEE_REGEN_INTERVAL_TICKS != 0 || npc.func_110143_aJ() >= npc.func_110138_aP()) {
            return;
        }
        if (isTraineeInCombat(npc, nearestEnemy)) {
            inCombat = true;
        } else {
            inCombat = false;
        }
        double percentPerSecond = inCombat ? IceeRamenConfig.getInCombatHealthRegenPercentPerSecond() * LEADERSHIP_TRAINEE_IN_COMBAT_REGEN_SCALE
                : IceeRamenConfig.getOutOfCombatHealthRegenPercentPerSecond() * LEADERSHIP_TRAINEE_OUT_OF_COMBAT_REGEN_SCALE;
        double amount = npc.func_110138_aP() * percentPerSecond / 100.0D;
        if (amount > 0.0D) {
            npc.func_70691_i((float) Math.min(amount, npc.func_110138_aP() - npc.func_110143_aJ()));
        }
    }

    /**
     * In combat if the NPC's field_70737_aN is above zero, it has a living target, the nearest
     * ambusher is within 30 blocks, or the entity from func_70643_av is alive.
     */
    private static boolean isTraineeInCombat(ShinobiNpcEntity.CustomEntity npc, LivingEntity nearestEnemy) {
        if (npc == null) {
            return false;
        }
        if (npc.field_70737_aN > 0) {
            return true;
        }
        if (npc.func_70638_az() != null && npc.func_70638_az().func_70089_S()) {
            return true;
        }
        if (nearestEnemy != null && nearestEnemy.func_70089_S() && npc.func_70068_e(nearestEnemy) <= LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE * LEADERSHIP_TRAINEE_COMBAT_SCAN_RANGE) {
            return true;
        }
        return npc.func_70643_av() != null && npc.func_70643_av().func_70089_S();
    }

    /**
     * Lets a trainee dodge a hit only while its owner's squad is on RETREAT during a leadership
     * stage and its 360-tick cooldown has passed. The damage is zeroed, a log and smoke are left
     * at the old spot, and the trainee teleports behind the leader with a small upward push and
     * cleared navigation and target. Returning true makes onLivingHurt skip the captain logic.
     */
    private static boolean tryRetreatingTraineeSubstitution(ShinobiNpcEntity.CustomEntity npc, LivingHurtEvent event) {
        if (npc == null || event == null || event.getAmount() <= 0.0F) {
            return false;
        }
        if (!"jonin_leadership_trainee".equals(npc.getEncounterType()) || !(npc.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerPlayerEntity leader = ownerOf(npc);
        if (leader == null || !isLeadershipRetreatActive(leader)) {
            return false;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f("jonin_trainee_substitution_until") > now) {
            return false;
        }
        Vector3d destination = findRetreatSubstitutionDestination(world, leader, npc);
        // With no clear spot found, the hit lands as normal and no cooldown is started.
        if (destination == null) {
            return false;
        }
        Vector3d original = npc.func_213303_ch();
        data.func_74772_a("jonin_trainee_substitution_until", now + 360L);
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

    private static boolean isLeadershipRetreatActive(ServerPlayerEntity leader) {
        if (leader == null || leader.field_70170_p == null || leader.field_70170_p.func_201670_d()) {
            return false;
        }
        CompoundNBT trial = getTrial(getStoryRoot(leader));
        String stage = normalizeStage(trial.func_74779_i("stage"));
        return ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage))
                && "RETREAT".equals(normalizeCommand(trial.func_74779_i("squad_command")));
    }

    /**
     * Makes up to 16 attempts at a point 2 to 5 blocks behind the leader's horizontal facing and
     * up to 2.75 blocks to either side. Each point is snapped to a standable height near the
     * leader's Y by findSpawnPos and accepted only when the NPC's box moved there passes
     * func_226665_a__. Returns null after 16 misses.
     */
    private static Vector3d findRetreatSubstitutionDestination(ServerWorld world, ServerPlayerEntity leader,
            ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || leader == null || npc == null) {
            return null;
        }
        Vector3d look = flattenedDirection(leader.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
        for (int attempt = 0; attempt < 16; attempt++) {
            double behind = 2.0D + world.field_73012_v.nextDouble() * 3.0D;
            double sideOffset = (world.field_73012_v.nextDouble() - 0.5D) * 5.5D;
            Vector3d candidate = leader.func_213303_ch().func_178788_d(look.func_186678_a(behind))
                    .func_178787_e(side.func_186678_a(sideOffset));
            BlockPos pos = findSpawnPos(world, new BlockPos(MathHelper.func_76128_c(candidate.field_72450_a),
                    MathHelper.func_76128_c(leader.func_226278_cu_()),
                    MathHelper.func_76128_c(candidate.field_72449_c)));
            if (pos != null) {
                Vector3d destination = new Vector3d(pos.func_177958_n() + 0.5D, pos.func_177956_o(),
                        pos.func_177952_p() + 0.5D);
                AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(destination.field_72450_a - npc.func_226277_ct_(),
                        destination.field_72448_b - npc.func_226278_cu_(), destination.field_72449_c - npc.func_226281_cx_());
                if (world.func_226665_a__(npc, shifted)) {
                    return destination;
                }
            }
        }
        return null;
    }

    /**
     * The falling log appears 4 blocks above the departure point only, while smoke and sound play
     * at both ends. The mod's substitution sound is used when registered, with a vanilla sound
     * otherwise.
     */
    private static void spawnTraineeSubstitutionVisuals(ServerWorld world, Vector3d position, boolean spawnLog) {
        if (world == null || position == null) {
            return;
        }
        if (spawnLog) {
            SubstitutionJutsuSystem.SubstitutionLogEntity log = new SubstitutionJutsuSystem.SubstitutionLogEntity(
                    SubstitutionJutsuSystem.SUBSTITUTION_LOG, world);
            log.func_70107_b(position.field_72450_a, position.field_72448_b + 4.0D, position.field_72449_c);
            world.func_217376_c(log);
        }
        NpcPathingStandard.smoke(world, position, false);
        SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        world.func_184148_a(null, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                sound == null ? SoundEvents.field_187534_aX : sound, SoundCategory.PLAYERS, 0.72F, 1.0F);
    }

    /**
     * Throws a retreating trainee toward the leader once it is 13 or more blocks away, at most
     * every 45 ticks. The horizontal push is 1.95 beyond 26 blocks and 1.55 inside, added to 18%
     * of the current horizontal velocity; the lift is 0.66 plus 12% of any upward velocity.
     * Example: a trainee 30 blocks east standing still gets about (−1.95, 0.66, 0).
     */
    private static void tryRetreatChakraJumpToLeader(ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
        if (leader == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) {
            return;
        }
        double distanceSq = npc.func_70068_e(leader);
        if (distanceSq < 13.0D * 13.0D) {
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f("jonin_trainee_chakra_jump_until") > now) {
            return;
        }
        Vector3d direction = new Vector3d(leader.func_226277_ct_() - npc.func_226277_ct_(), 0.0D,
                leader.func_226281_cx_() - npc.func_226281_cx_());
        // Skips the jump when trainee and leader share a column, where the direction could not be
        // normalized.
        if (direction.func_189985_c() < 1.0E-5D) {
            return;
        }
        Vector3d normalized = direction.func_72432_b();
        Vector3d current = npc.func_213322_ci();
        double push = distanceSq > 26.0D * 26.0D ? 1.95D : 1.55D;
        npc.func_213293_j(current.field_72450_a * 0.18D + normalized.field_72450_a * push,
                0.66D + Math.max(0.0D, current.field_72448_b) * 0.12D,
                current.field_72449_c * 0.18D + normalized.field_72449_c * push);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        data.func_74772_a("jonin_trainee_chakra_jump_until", now + 45L);
        JutsuVisualBurstNetwork.send(world, 14, npc.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
                0.45F, 0, world.field_73012_v.nextInt(), 64.0D);
    }

    /**
     * Drops the vertical part and normalizes. A near-zero or null direction falls back to the
     * normalized fallback, and to +Z when the fallback is also unusable.
     */
    private static Vector3d flattenedDirection(Vector3d direction, Vector3d fallback) {
        Vector3d flat = direction == null ? Vector3d.field_186680_a : new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
        if (flat.func_189985_c() < 1.0E-5D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-5D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
        }
        return flat.func_72432_b();
    }

    /**
     * An ambusher goes after a trainee within 28 blocks only when the player is more than 20
     * blocks (400 squared) away; otherwise it targets the player.
     */
    private static LivingEntity bestLeadershipTarget(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc,
            OwnedStoryNpcs ownedNpcs) {
        LivingEntity trainee = nearestOwnedEnemy(ownedNpcs, npc, "jonin_leadership_trainee", "", 28.0D);
        return trainee != null && npc.func_70068_e(player) > 400.0D ? trainee : player;
    }

    /**
     * Searches only the owner's cached story NPCs, never other entities, for the closest living
     * one of the given types within range, comparing squared distances. An empty or null second
     * type means only the first type matches. Returns null when none is in range.
     */
    private static LivingEntity nearestOwnedEnemy(OwnedStoryNpcs ownedNpcs, ShinobiNpcEntity.CustomEntity source,
            String firstEncounter, String secondEncounter, double range) {
        if (ownedNpcs == null || source == null || !(source.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        LivingEntity best = null;
        double bestDistance = range * range;
        AxisAlignedBB searchBox = source.func_174813_aQ().func_186662_g(range);
        for (ShinobiNpcEntity.CustomEntity candidate : ownedNpcs.all()) {
            if (candidate == source || !candidate.func_70089_S() || !searchBox.func_72326_a(candidate.func_174813_aQ())) {
                continue;
            }
            String encounter = candidate.getEncounterType();
            if (!firstEncounter.equals(encounter)
                    && (secondEncounter == null || secondEncounter.isEmpty() || !secondEncounter.equals(encounter))) {
                continue;
            }
            double distance = source.func_70068_e(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns null when the template is unknown. Otherwise makes up to 16 attempts: first at the
     * exact column, then with random shifts of up to 4 blocks in X and Z, each snapped to a safe
     * height. The injured shinobi gets func_94061_f and func_184224_h set. An attempt succeeds
     * only if safe placement, func_226669_j_ and adding the entity all pass; returns null after 16
     * failures.
     */
    private static ShinobiNpcEntity.CustomEntity spawnNpcNear(ServerWorld world, @Nullable ServerPlayerEntity owner,
            String templateId, int level, String encounterType, double x, double y, double z, String teamId) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        if (world == null || template == null) {
            return null;
        }
        BlockPos base = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
        for (int attempt = 0; attempt < 16; attempt++) {
            int dx = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            int dz = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
            BlockPos pos = findSpawnPos(world, base.func_177982_a(dx, 0, dz));
            if (pos == null) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
            if (npc == null) {
                continue;
            }
            npc.configure(template, level, owner, encounterType);
            npc.setEncounterTeamId(teamId);
            if ("jonin_investigation".equals(encounterType)) {
                npc.func_94061_f(true);
                npc.func_184224_h(true);
            }
            if (ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true) && world.func_226669_j_(npc) && world.func_217376_c(npc)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Uses the base Y as the preferred height when positive, otherwise the surface height, and
     * returns the first position ShinobiNpcSpawnSafety accepts.
     */
    private static BlockPos findSpawnPos(ServerWorld world, BlockPos base) {
        if (world == null || base == null) {
            return null;
        }
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, base.func_177958_n(), base.func_177952_p());
        int preferredY = base.func_177956_o() > 0 ? base.func_177956_o() : surfaceY;
        // Heights around the preferred Y first, the surface as the last resort.
        int[] offsets = {0, 1, -1, 2, -2, 3, -3, 5, -5, surfaceY - preferredY};
        // Example: base Y 51 with the surface at 60 tries 51, 52, 50, 53, 49, 54, 48, 56, 46 and
        // finally 60; null if none is safe.
        for (int offset : offsets) {
            BlockPos pos = new BlockPos(base.func_177958_n(), preferredY + offset, base.func_177952_p());
            if (isSpawnPosSafe(world, pos)) {
                return pos;
            }
        }
        return null;
    }

    private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
        return ShinobiNpcSpawnSafety.canStandAt(world, pos);
    }

    private static void ensureInjuredShinobi(ServerPlayerEntity player) {
        ensureInjuredShinobi(player, new OwnedStoryNpcs(player));
    }

    /**
     * Spawns one level-1 survivor at the cave only while the player is within 96 blocks (9216
     * squared) and no survivor owned by them is alive nearby.
     */
    private static void ensureInjuredShinobi(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld) || distanceSq(player, CAVE_X, CAVE_Z) > 9216.0D) {
            return;
        }
        if (countOwnedNpcs(ownedNpcs, "jonin_investigation") > 0) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear((ServerWorld) player.field_70170_p, player, "jonin_injured_leaf_shinobi", 1,
                "jonin_investigation", CAVE_X, CAVE_Y, CAVE_Z, "jonin_injured_" + player.func_110124_au());
        if (npc != null) {
            npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "injured_shinobi");
            ownedNpcs.add(npc);
        }
    }

    private static void cleanupOwnedJoninNpcs(ServerPlayerEntity player) {
        cleanupOwnedJoninNpcs(player, new OwnedStoryNpcs(player));
    }

    /**
     * Removes every owned story NPC in the cache, covering all eight encounter types within 192
     * blocks, then empties the cache. The cache stays built but empty, so later calls with the
     * same instance see only NPCs added afterward; this is what lets a scene spawn right after
     * cleanup in the same tick.
     */
    private static void cleanupOwnedJoninNpcs(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
            npc.func_70106_y();
        }
        ownedNpcs.clear();
    }

    /**
     * Counts only living NPCs of the exact encounter type among the owner's cached story NPCs;
     * null input counts as 0.
     */
    private static int countOwnedNpcs(OwnedStoryNpcs ownedNpcs, String encounterType) {
        if (ownedNpcs == null || encounterType == null) {
            return 0;
        }
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
            if (npc.func_70089_S() && encounterType.equals(npc.getEncounterType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates the runtime for a world on first use.
     */
    private static CaptainRuntimeState captainRuntime(ServerWorld world) {
        CaptainRuntimeState runtime = CAPTAIN_RUNTIME.get(world);
        if (runtime == null) {
            runtime = new CaptainRuntimeState();
            CAPTAIN_RUNTIME.put(world, runtime);
        }
        return runtime;
    }

    /**
     * Returns the cached captain when its UUID still resolves to a living elite captain. Otherwise
     * it forgets the UUID and makes an immediate scan possible, then scans the captain box at most
     * once per 20 ticks unless forced. The first living captain found is cached.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findCaptain(ServerWorld world, CaptainRuntimeState runtime,
            boolean forceFallbackScan) {
        if (world == null || runtime == null) {
            return null;
        }
        if (runtime.captainUuid != null) {
            Entity cached = world.func_217461_a(runtime.captainUuid);
            if (cached instanceof ShinobiNpcEntity.CustomEntity && cached.func_70089_S()
                    && isEliteCaptain((ShinobiNpcEntity.CustomEntity) cached)) {
                return (ShinobiNpcEntity.CustomEntity) cached;
            }
            runtime.captainUuid = null;
            runtime.nextCaptainFallbackScanTick = Long.MIN_VALUE;
        }
        long now = world.func_82737_E();
        if (!shouldRunCaptainFallbackScan(now, runtime.nextCaptainFallbackScanTick, forceFallbackScan)) {
            return null;
        }
        // Throttle the area scan used when the cached captain is gone.
        runtime.nextCaptainFallbackScanTick = now + 20L;
        runtime.lastCaptainFallbackScanTick = now;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical("jonin.elite_hunt.captain_fallback_scan",
                1L, "recovery_scan")) {
            for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, captainSearchBox())) {
                if (npc.func_70089_S() && isEliteCaptain(npc)) {
                    runtime.captainUuid = npc.func_110124_au();
                    return npc;
                }
            }
            return null;
        }
    }

    /**
     * The lifecycle runs only on a tick other than the last one it ran on.
     */
    static boolean shouldRunSharedCaptainLifecycle(long lastLifecycleTick, long now) {
        return lastLifecycleTick != now;
    }

    /**
     * The scan runs when forced or once the throttle tick is reached; a throttle at Long.MIN_VALUE
     * always allows it.
     */
    static boolean shouldRunCaptainFallbackScan(long now, long nextFallbackScanTick, boolean force) {
        return force || now >= nextFallbackScanTick;
    }

    /**
     * Centred on the captain point: (−1910 + −1654) ÷ 2 = −1782 and (−857 + −601) ÷ 2 = −729, each
     * 128 blocks wide to either side, from Y −4 to 140.
     */
    private static AxisAlignedBB captainSearchBox() {
        return new AxisAlignedBB(-1910.0D, -4.0D, -857.0D, -1654.0D, 140.0D, -601.0D);
    }

	/**
	 * Returns the tracked minions still alive and within 128 blocks of the captain, dropping the
	 * others from tracking. Every 100 ticks, once phase two has begun or minions are tracked, it
	 * also adopts untracked minions inside that box; the set's add returning false keeps
	 * already-tracked minions from being listed twice.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> resolveCaptainMinions(ServerWorld world,
			ShinobiNpcEntity.CustomEntity captain,
			CaptainRuntimeState runtime) {
		List<ShinobiNpcEntity.CustomEntity> resolved = new ArrayList<>();
		if (world == null || captain == null || runtime == null) {
			return resolved;
		}

		AxisAlignedBB activeBox = new AxisAlignedBB(captain.func_233580_cy_()).func_186662_g(128.0D);
		Iterator<UUID> minionIterator = runtime.minionUuids.iterator();
		while (minionIterator.hasNext()) {
			UUID minionUuid = minionIterator.next();
			Entity entity = world.func_217461_a(minionUuid);
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !isEliteMinion((ShinobiNpcEntity.CustomEntity) entity)) {
				minionIterator.remove();
				continue;
			}
			ShinobiNpcEntity.CustomEntity minion = (ShinobiNpcEntity.CustomEntity) entity;
			if (!activeBox.func_72326_a(minion.func_174813_aQ())) {
				minionIterator.remove();
				continue;
			}
			resolved.add(minion);
		}

		// Periodically pick up minions that are in range but not yet tracked.
		long now = world.func_82737_E();
		if (now >= runtime.nextMinionReconcileTick
				&& (captain.getPersistentData().func_74767_n("jonin_captain_phase_two") || !runtime.minionUuids.isEmpty())) {
			runtime.nextMinionReconcileTick = now + 100L;
			for (ShinobiNpcEntity.CustomEntity minion : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, activeBox)) {
				if (isEliteMinion(minion) && runtime.minionUuids.add(minion.func_110124_au())) {
					resolved.add(minion);
				}
			}
		}

		return resolved;
	}

	/**
	 * Both the template id and the encounter type must match, and the minion must be alive.
	 */
	private static boolean isEliteMinion(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& npc.func_70089_S()
				&& "jonin_captain_minion".equals(npc.getTemplateId())
				&& "jonin_elite_minion".equals(npc.getEncounterType());
	}

	/**
	 * Keeps the captain while any player in an elite stage is within 128 blocks (16384 squared) of
	 * the captain point. Otherwise a forced lookup finds it, its damage records are dropped, it is
	 * removed, every minion in the captain box is removed, and the world's runtime is discarded.
	 */
	private static void cleanupSharedCaptainIfUnused(ServerWorld world) {
		if (world == null || world.func_73046_m() == null) {
			return;
		}

		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (isEliteCandidate(player) && distanceSq(player, CAPTAIN_X, CAPTAIN_Z) <= 16384.0D) {
				return;
			}
		}

		CaptainRuntimeState runtime = captainRuntime(world);
		ShinobiNpcEntity.CustomEntity captain = findCaptain(world, runtime, true);
		if (captain != null) {
			CAPTAIN_DAMAGE.remove(captain.func_110124_au());
			CAPTAIN_DAMAGE_TICKS.remove(captain.func_110124_au());
			captain.func_70106_y();
		}
		for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, captainSearchBox())) {
			if (isEliteMinion(npc)) {
				npc.func_70106_y();
			}
		}
		CAPTAIN_RUNTIME.remove(world);
	}

	/**
	 * If this was the tracked captain, the runtime is reset so the next lifecycle tick scans and
	 * spawns a new one. Damage records are taken out of the maps either way. Each player whose
	 * total reaches a tenth of max health, who is online and still in an elite stage, rolls each
	 * captain drop they lack. Example: 300 max health needs 30 damage. A player who then owns all
	 * three moves to the turn-in stage.
	 */
	private static void completeCaptainKill(ShinobiNpcEntity.CustomEntity npc) {
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CaptainRuntimeState runtime = CAPTAIN_RUNTIME.get(world);
		if (runtime != null && npc.func_110124_au().equals(runtime.captainUuid)) {
			runtime.captainUuid = null;
			runtime.minionUuids.clear();
			runtime.nextCaptainFallbackScanTick = Long.MIN_VALUE;
			runtime.nextMinionReconcileTick = Long.MIN_VALUE;
		}

		Map<UUID, Float> damage = CAPTAIN_DAMAGE.remove(npc.func_110124_au());
		CAPTAIN_DAMAGE_TICKS.remove(npc.func_110124_au());
		if (damage == null || damage.isEmpty()) {
			return;
		}

		// Only players who dealt at least a tenth of the captain's max health roll for drops.
		float required = npc.func_110138_aP() * 0.1F;
		for (Map.Entry<UUID, Float> entry : damage.entrySet()) {
			if (entry.getValue() == null || entry.getValue() < required) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
			if (player == null || !isEliteCandidate(player)) {
				continue;
			}
			CompoundNBT root = getStoryRoot(player);
			CompoundNBT trial = getTrial(root);
			boolean changed = false;
			for (ItemDefinition item : ELITE_DROPS) {
				// A chance of 1.0 always passes since the random value never exceeds 1; owned
				// drops are not rolled again.
				if (getItemCount(trial, item) <= 0 && player.func_70681_au().nextDouble() <= item.chance) {
					trial.func_74768_a(item.key, 1);
					changed = true;
					IceeMenuNetwork.sendDropNotification(player, item.label, "Missing-Nin Captain", "Story", STORY_NOTIFICATION_COLOR, 1);
				}
			}
			if (hasAllEliteDrops(trial)) {
				setStage(trial, "ELITE_TURN_IN_READY");
				changed = true;
			}
			if (changed) {
				root.func_218657_a("jonin_trial", trial);
				IceeMenuNetwork.sendSnapshot(player, false);
			}
		}
	}

	/**
	 * Does nothing if the item is already owned or cannot be resolved, so calling it again sends
	 * no second notification.
	 */
	private static void grantItem(ServerPlayerEntity player, CompoundNBT trial, ItemDefinition item, String sourceName) {
		if (player == null || trial == null || item == null || getItemCount(trial, item) > 0) {
			return;
		}
		trial.func_74768_a(item.key, 1);
		IceeMenuNetwork.sendDropNotification(player, item.label, sourceName, "Story", STORY_NOTIFICATION_COLOR, 1);
	}

	/**
	 * True only in ELITE_HUNT or ELITE_TURN_IN_READY.
	 */
	private static boolean isEliteCandidate(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
			return false;
		}
		CompoundNBT trial = getTrial(getStoryRoot(player));
		String stage = normalizeStage(trial.func_74779_i("stage"));
		return "ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage);
	}

	/**
	 * The player must share the captain's world, be alive, and fail both func_184812_l_ and
	 * func_175149_v. They must also be within 128 blocks of the captain point and of the captain.
	 * Players in ELITE_HUNT qualify outright; anyone else, including those at turn-in, qualifies
	 * only within 600 ticks of last hitting the captain.
	 */
	private static boolean isValidCaptainTarget(@Nullable ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity captain) {
		if (player == null || captain == null || player.field_70170_p != captain.field_70170_p || !player.func_70089_S()
				|| player.func_184812_l_() || player.func_175149_v()) {
			return false;
		}
		double searchRadiusSq = 16384.0D;
		if (distanceSq(player, CAPTAIN_X, CAPTAIN_Z) > searchRadiusSq
				|| player.func_70068_e(captain) > searchRadiusSq) {
			return false;
		}
		CompoundNBT trial = getTrial(getStoryRoot(player));
		if ("ELITE_HUNT".equals(normalizeStage(trial.func_74779_i("stage")))) {
			return true;
		}
		return hasRecentCaptainAggro(player, captain);
	}

	private static boolean hasRecentCaptainAggro(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity captain) {
		if (player == null || captain == null || captain.field_70170_p == null) {
			return false;
		}
		Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
		if (damageTicks == null) {
			return false;
		}
		Long lastDamageTick = damageTicks.get(player.func_110124_au());
		return lastDamageTick != null
				&& captain.field_70170_p.func_82737_E() - lastDamageTick <= 600L;
	}

	/**
	 * Tries the damage source's func_76346_g entity first, then its func_76364_f entity, each
	 * through ShinobiPartyRelations.
	 */
	private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
		if (source == null || world == null) {
			return null;
		}
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		if (player == null) {
			player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
		}
		return player;
	}

	/**
	 * Returns null when the NPC has no owner or the owner is offline.
	 */
	private static ServerPlayerEntity ownerOf(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		UUID ownerId = npc.getOwnerUUID();
		return ownerId == null ? null : ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
	}

	/**
	 * Requires both the template id and the encounter type.
	 */
	private static boolean isEliteCaptain(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& "jonin_missing_nin_captain".equals(npc.getTemplateId())
				&& "jonin_elite_captain".equals(npc.getEncounterType());
	}

	private static boolean isEliteCaptainAreaActive(ServerPlayerEntity player, String stage) {
		return player != null
				&& "ELITE_HUNT".equals(stage)
				&& distanceSq(player, CAPTAIN_X, CAPTAIN_Z) <= CAPTAIN_TRIGGER_RADIUS * CAPTAIN_TRIGGER_RADIUS;
	}

	private static boolean isLeadershipEnemy(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "jonin_leadership_ambush".equals(npc.getEncounterType());
	}

	/**
	 * Opposed in either direction: a comrade against a guard or tracker, or a trainee against an
	 * ambusher.
	 */
	private static boolean isOpposedJoninPair(ShinobiNpcEntity.CustomEntity source, ShinobiNpcEntity.CustomEntity target) {
		String sourceEncounter = source.getEncounterType();
		String targetEncounter = target.getEncounterType();
		if (("jonin_rescue_comrade".equals(sourceEncounter)
				&& ("jonin_rescue_guard".equals(targetEncounter) || "jonin_rescue_tracker".equals(targetEncounter)))
				|| ("jonin_rescue_comrade".equals(targetEncounter)
						&& ("jonin_rescue_guard".equals(sourceEncounter) || "jonin_rescue_tracker".equals(sourceEncounter)))) {
			return true;
		}
		return ("jonin_leadership_trainee".equals(sourceEncounter) && "jonin_leadership_ambush".equals(targetEncounter))
				|| ("jonin_leadership_trainee".equals(targetEncounter) && "jonin_leadership_ambush".equals(sourceEncounter));
	}

	/**
	 * A player counts directly; any other entity counts when ShinobiPartyRelations can trace it
	 * back to a player in the target's server world.
	 */
	private static boolean isPlayerControlledSource(Entity source, Entity context) {
		if (source instanceof PlayerEntity) {
			return true;
		}
		World world = context == null ? null : context.field_70170_p;
		return world instanceof ServerWorld && source != null
				&& ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) world) != null;
	}

	private static boolean isJoninEncounterType(String encounterType) {
		return "jonin_investigation".equals(encounterType)
				|| "jonin_rescue_comrade".equals(encounterType)
				|| "jonin_rescue_guard".equals(encounterType)
				|| "jonin_rescue_tracker".equals(encounterType)
				|| "jonin_elite_captain".equals(encounterType)
				|| "jonin_elite_minion".equals(encounterType)
				|| "jonin_leadership_trainee".equals(encounterType)
				|| "jonin_leadership_ambush".equals(encounterType);
	}

	private static boolean isStoryTemplateId(String id) {
		return "jonin_injured_leaf_shinobi".equals(id)
				|| "jonin_rescue_leaf_comrade".equals(id)
				|| "jonin_rescue_guard".equals(id)
				|| "jonin_rescue_guard_meizu".equals(id)
				|| "jonin_rescue_guard_nara".equals(id)
				|| "jonin_rescue_guard_water".equals(id)
				|| "jonin_rescue_guard_fire".equals(id)
				|| "jonin_rescue_tracker".equals(id)
				|| "jonin_rescue_tracker_wind".equals(id)
				|| "jonin_rescue_tracker_aburame".equals(id)
				|| "jonin_missing_nin_captain".equals(id)
				|| "jonin_captain_minion".equals(id)
				|| "jonin_trial_trainee".equals(id)
				|| "jonin_ambush_striker".equals(id)
				|| "jonin_ambush_controller".equals(id)
				|| "jonin_ambush_kg_user".equals(id);
	}

	/**
	 * Needs level 25 or higher, the CHUNIN story rank, and StoryRankAuthority still offering the
	 * Jonin exam.
	 */
	private static boolean isEligible(ServerPlayerEntity player) {
		return player != null
				&& ProgressionSystem.getLevel(player) >= REQUIRED_LEVEL
				&& "CHUNIN".equals(getStoryRoot(player).func_74779_i("story_rank"))
				&& StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.JONIN);
	}

	/**
	 * Zero when no restart is booked or it has passed; the long difference is cast to int.
	 */
	private static int getRescueRestartRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
		if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b("rescue_restart_at")) {
			return 0;
		}
		return Math.max(0, (int) (trial.func_74763_f("rescue_restart_at") - player.field_70170_p.func_82737_E()));
	}

	/**
	 * Queries the world directly within 192 blocks rather than using the cache, and removes only
	 * this player's comrades, guards and trackers.
	 */
	private static void cleanupOwnedRescueNpcs(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
				new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(OWNED_STORY_NPC_QUERY_RADIUS))) {
			if (player.func_110124_au().equals(npc.getOwnerUUID()) && ("jonin_rescue_comrade".equals(npc.getEncounterType())
					|| "jonin_rescue_guard".equals(npc.getEncounterType()) || "jonin_rescue_tracker".equals(npc.getEncounterType()))) {
				npc.func_70106_y();
			}
		}
	}

	private static int getRescueSceneRetryRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
		if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b("rescue_scene_retry_at")) {
			return 0;
		}
		return Math.max(0, (int) (trial.func_74763_f("rescue_scene_retry_at") - player.field_70170_p.func_82737_E()));
	}

	/**
	 * All three captain drops must be owned; the other rewards do not matter.
	 */
	private static boolean hasAllEliteDrops(CompoundNBT trial) {
		for (ItemDefinition item : ELITE_DROPS) {
			if (getItemCount(trial, item) <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clamps the stored count to 0 or 1, so a stored 3 reads as 1 and −2 as 0.
	 */
	private static int getItemCount(CompoundNBT trial, ItemDefinition item) {
		return trial == null || item == null ? 0 : Math.max(0, Math.min(1, trial.func_74762_e(item.key)));
	}

	/**
	 * Returns null for an unknown key; grantItem ignores a null item.
	 */
	private static ItemDefinition getItem(String key) {
		for (ItemDefinition item : ITEMS) {
			if (item.key.equals(key)) {
				return item;
			}
		}
		return null;
	}

	private static boolean isNearCurrentClue(ServerPlayerEntity player, CompoundNBT trial) {
		return isNearClue(player, currentClue(trial));
	}

	/**
	 * Counts only in the World.field_234918_g_ dimension and only horizontally; a null clue always
	 * fails.
	 */
	private static boolean isNearClue(Entity entity, ClueDefinition clue) {
		double radius = clue == null ? INVESTIGATION_RADIUS : Math.max(1.0D, clue.radius);
		return entity != null && clue != null && World.field_234918_g_.equals(entity.field_70170_p.func_234923_W_()) && distanceSq(entity, clue.x, clue.z) <= radius * radius;
	}

	/**
	 * Clamps the stored index into the clue array, so a corrupt index cannot throw.
	 */
	private static ClueDefinition currentClue(CompoundNBT trial) {
		return CLUES[Math.max(0, Math.min(CLUES.length - 1, getClueIndex(trial)))];
	}

	private static int getClueIndex(CompoundNBT trial) {
		return trial == null ? 0 : Math.max(0, Math.min(CLUES.length - 1, trial.func_74762_e("clue_index")));
	}

	/**
	 * Squared horizontal distance; a null entity yields Double.MAX_VALUE so every radius test
	 * fails.
	 */
	private static double distanceSq(Entity entity, double x, double z) {
		if (entity == null) {
			return Double.MAX_VALUE;
		}
		return squared(entity.func_226277_ct_() - x, entity.func_226281_cx_() - z);
	}

	private static double squared(double x, double z) {
		return x * x + z * z;
	}

	/**
	 * Clears all escort checkpoints so every ambush can fire again.
	 */
	private static void resetRescueEscortAmbushes(CompoundNBT trial) {
		if (trial == null) {
			return;
		}
		trial.func_74768_a("rescue_escort_ambush_mask", 0);
		trial.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
	}

	/**
	 * Throws when the trial is null, when the version key exists but fails func_150297_b, or when
	 * the version is outside 0 to RESCUE_LOCATION_VERSION; none of these are caught on the way up
	 * through ensureInitialized. Current data returns false unchanged. Older data in RESCUE_ACTIVE
	 * goes back to RESCUE_TRAVEL with counters, delays, checkpoints and trap cooldowns cleared;
	 * other stages, including RESCUE_RETURN, keep their state. Either way the version is stamped.
	 */
	static boolean migrateRescueLocationState(CompoundNBT trial) {
		if (trial == null) {
			throw new IllegalArgumentException("Rescue location migration requires trial data.");
		}
		if (trial.func_74764_b("rescue_location_version") && !trial.func_150297_b("rescue_location_version", 99)) {
			throw new IllegalStateException("Saved rescue location version must be numeric.");
		}

		int storedVersion = trial.func_74762_e("rescue_location_version");
		if (storedVersion < 0 || storedVersion > RESCUE_LOCATION_VERSION) {
			throw new IllegalStateException(
					"Unsupported rescue location version: " + storedVersion + ".");
		}
		if (storedVersion == RESCUE_LOCATION_VERSION) {
			return false;
		}

		// Version 0 data: an active rescue is sent back to the travel stage with its scene state cleared.
		boolean restartActiveEncounter =
				"RESCUE_ACTIVE".equals(normalizeStage(trial.func_74779_i("stage")));
		if (restartActiveEncounter) {
			setStage(trial, "RESCUE_TRAVEL");
			trial.func_74757_a("rescue_scene_spawned", false);
			trial.func_82580_o("rescue_restart_at");
			trial.func_82580_o("rescue_scene_retry_at");
			trial.func_74768_a("rescue_freed", 0);
			trial.func_74768_a("rescue_alive", 0);
			resetRescueEscortAmbushes(trial);
			for (int i = 0; i < RESCUE_TRAPS.length; i++) {
				trial.func_82580_o("rescue_trap_" + i + "_until");
			}
		}
		trial.func_74768_a("rescue_location_version", RESCUE_LOCATION_VERSION);
		return restartActiveEncounter;
	}

	/**
	 * Counts marked checkpoints among the low bits only: with three checkpoints the limit is 7, so
	 * mask 5 (binary 101) gives 2 and higher bits are ignored.
	 */
	private static int rescueEscortAmbushesDone(CompoundNBT trial) {
		if (trial == null) {
			return 0;
		}
		int total = Math.max(0, Math.min(30, RESCUE_ESCORT_AMBUSH_PROGRESS.length));
		int maskLimit = total <= 0 ? 0 : (1 << total) - 1;
		return Integer.bitCount(trial.func_74762_e("rescue_escort_ambush_mask") & maskLimit);
	}

	private static double rescueEscortRouteProgress(Entity entity) {
		if (entity == null) {
			return 0.0D;
		}
		return rescueEscortRouteProgress(entity.func_226277_ct_(), entity.func_226281_cx_());
	}

	// Projects the position onto the escort route and clamps the result to [0, 1].
	static double rescueEscortRouteProgress(double x, double z) {
		// The route vector runs from the rescue site to the cave: −648 − (−1501) = 853 and −1234 −
		// 30 = −1264, and x + 1501 equals x − RESCUE_X. The rescue site therefore projects to 0
		// and the cave to 1. The midpoint (−1074.5, −602) gives 1162652.5 ÷ 2325305 = 0.5.
		double routeX = 853.0D;
		double routeZ = -1264.0D;
		double routeLengthSq = squared(routeX, routeZ);
		if (routeLengthSq <= 0.001D) {
			return 0.0D;
		}
		double playerX = x + 1501.0D;
		double playerZ = z - RESCUE_Z;
		return MathHelper.func_151237_a((playerX * routeX + playerZ * routeZ) / routeLengthSq, 0.0D, 1.0D);
	}

	/**
	 * Builds three HUD slots, each an empty dead trainee by default. Living trainees are sorted by
	 * stored slot and then by entity id; a trainee with a missing, out-of-range or duplicate slot
	 * takes the first free one. The alive count is reported only while a leadership stage is
	 * active.
	 */
	private static SquadHudSyncState createLeadershipSquadHudState(CompoundNBT trial, String stage,
			List<ShinobiNpcEntity.CustomEntity> trainees) {
		boolean active = "LEADERSHIP_TRAVEL".equals(stage)
				|| "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
		SquadHudSyncState.Slot[] slots = new SquadHudSyncState.Slot[3];
		for (int index = 0; index < slots.length; index++)
			slots[index] = SquadHudSyncState.Slot.trainee(false, 0.0f, 1.0f);
		int aliveCount = 0;
		if (active && trainees != null && !trainees.isEmpty()) {
			List<ShinobiNpcEntity.CustomEntity> sorted = new ArrayList<>(trainees);
			Collections.sort(sorted, new Comparator<ShinobiNpcEntity.CustomEntity>() {
				@Override
				public int compare(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
					int firstSlot = first.getPersistentData().func_74762_e("jonin_trainee_slot");
					int secondSlot = second.getPersistentData().func_74762_e("jonin_trainee_slot");
					if (firstSlot != secondSlot)
						return firstSlot - secondSlot;
					return first.func_145782_y() - second.func_145782_y();
				}
			});
			// index 0 is unused; slots are numbered 1 to 3
			boolean[] usedSlots = new boolean[4];
			for (ShinobiNpcEntity.CustomEntity trainee : sorted) {
				if (trainee == null || !trainee.func_70089_S())
					continue;
				int slot = trainee.getPersistentData().func_74762_e("jonin_trainee_slot");
				if (slot <= 0 || slot > 3 || usedSlots[slot])
					slot = firstOpenTraineeSlot(usedSlots);
				if (slot <= 0 || slot > 3)
					continue;
				usedSlots[slot] = true;
				float maxHealth = Math.max(1.0f, trainee.func_110138_aP());
				float health = Math.max(0.0f, Math.min(maxHealth, trainee.func_110143_aJ()));
				slots[slot - 1] = SquadHudSyncState.Slot.trainee(true, health, maxHealth);
				aliveCount++;
			}
		}
		return SquadHudSyncState.leadership(active, normalizeCommand(trial == null ? "" : trial.func_74779_i("squad_command")),
				active ? aliveCount : 0, LEADERSHIP_REQUIRED_ALIVE, slots);
	}

	/**
	 * Always yields exactly three entries, slots 1 to 3, using the same slot rules as the HUD.
	 * Slots with no trainee are filled with dead placeholders. An entry keeps a trainee's own
	 * alive flag, so one that died since it was collected shows as dead with 0 health.
	 */
	private static void addLeadershipTraineeHealthSnapshot(CompoundNBT snapshot, List<ShinobiNpcEntity.CustomEntity> trainees) {
		ListNBT entries = new ListNBT();
		if (snapshot == null)
			return;
		List<ShinobiNpcEntity.CustomEntity> sortedTrainees = trainees == null ? new ArrayList<>() : new ArrayList<>(trainees);
		Collections.sort(sortedTrainees, new Comparator<ShinobiNpcEntity.CustomEntity>() {
			@Override
			public int compare(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
				int firstSlot = first.getPersistentData().func_74762_e("jonin_trainee_slot");
				int secondSlot = second.getPersistentData().func_74762_e("jonin_trainee_slot");
				if (firstSlot != secondSlot)
					return firstSlot - secondSlot;
				return first.func_145782_y() - second.func_145782_y();
			}
		});
		boolean[] usedSlots = new boolean[4];
		for (ShinobiNpcEntity.CustomEntity trainee : sortedTrainees) {
			int slot = trainee.getPersistentData().func_74762_e("jonin_trainee_slot");
			if (slot <= 0 || slot > 3 || usedSlots[slot])
				slot = firstOpenTraineeSlot(usedSlots);
			if (slot <= 0 || slot > 3)
				continue;
			usedSlots[slot] = true;
			entries.add(traineeHealthEntry(slot, trainee.func_70089_S(), trainee.func_110143_aJ(), trainee.func_110138_aP()));
		}
		// empty slots are reported as dead placeholders
		for (int slot = 1; slot <= 3; slot++)
			if (!usedSlots[slot])
				entries.add(traineeHealthEntry(slot, false, 0.0f, 1.0f));
		snapshot.func_218657_a("trainee_health", entries);
	}

	private static List<ShinobiNpcEntity.CustomEntity> collectLeadershipTrainees(ServerPlayerEntity player) {
		return collectLeadershipTrainees(new OwnedStoryNpcs(player));
	}

	/**
	 * Keeps living trainees within 144 blocks of the owner, tighter than the 192-block ownership
	 * scan.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> collectLeadershipTrainees(OwnedStoryNpcs ownedNpcs) {
		List<ShinobiNpcEntity.CustomEntity> trainees = new ArrayList<>();
		if (ownedNpcs == null)
			return trainees;
		AxisAlignedBB box = ownedNpcs.aroundOwner(144.0);
		for (ShinobiNpcEntity.CustomEntity npc : ownedNpcs.all()) {
			if (!npc.func_70089_S() || box == null || !box.func_72326_a(npc.func_174813_aQ()))
				continue;
			if ("jonin_leadership_trainee".equals(npc.getEncounterType()))
				trainees.add(npc);
		}
		return trainees;
	}

	/**
	 * Returns the lowest free slot from 1 upward, or −1 when all are taken or the array is null.
	 */
	private static int firstOpenTraineeSlot(boolean[] usedSlots) {
		if (usedSlots == null)
			return -1;
		for (int slot = 1; slot < usedSlots.length; slot++) {
			if (!usedSlots[slot])
				return slot;
		}
		return -1;
	}

	/**
	 * Max health is at least 1, health is clamped into range and forced to 0 for dead trainees,
	 * and the percent is rounded; for example 13.5 of 40 gives 34. Slot and label never go below
	 * 1.
	 */
	private static CompoundNBT traineeHealthEntry(int slot, boolean alive, float health, float maxHealth) {
		CompoundNBT entry = new CompoundNBT();
		float safeMax = Math.max(1.0f, maxHealth);
		float safeHealth = alive ? Math.max(0.0f, Math.min(safeMax, health)) : 0.0f;
		entry.func_74768_a("slot", Math.max(1, slot));
		entry.func_74778_a("label", "T" + Math.max(1, slot));
		entry.func_74757_a("alive", alive);
		entry.func_74776_a("health", safeHealth);
		entry.func_74776_a("max_health", safeMax);
		entry.func_74768_a("percent", Math.max(0, Math.min(100, Math.round((safeHealth / safeMax) * 100.0f))));
		return entry;
	}

	/**
	 * Chooses the waypoint for the stage: the current clue, the cave, the rescue site, the cave
	 * again for the escort, the captain point until the area is reached, and the port during
	 * travel. Other stages report an inactive HUD with zero coordinates and distance. The distance
	 * is horizontal.
	 */
	private static void addTravelSnapshot(ServerPlayerEntity player, CompoundNBT trial, String stage, CompoundNBT snapshot) {
		double targetX = 0.0;
		double targetZ = 0.0;
		String label = "";
		boolean active = false;
		if ("INVESTIGATION_ACTIVE".equals(stage)) {
			ClueDefinition clue = currentClue(trial);
			targetX = clue.x;
			targetZ = clue.z;
			label = clue.label;
			active = true;
		} else if ("INVESTIGATION_REPORT_READY".equals(stage)) {
			targetX = CAVE_X;
			targetZ = CAVE_Z;
			label = "Hidden Cave";
			active = true;
		} else if ("RESCUE_TRAVEL".equals(stage)) {
			targetX = RESCUE_X;
			targetZ = RESCUE_Z;
			label = "Captured Comrades";
			active = true;
		} else if ("RESCUE_RETURN".equals(stage)) {
			targetX = CAVE_X;
			targetZ = CAVE_Z;
			label = "Return to Cave";
			active = true;
		} else if ("ELITE_HUNT".equals(stage) && !trial.func_74767_n("jonin_captain_area_reached")) {
			targetX = CAPTAIN_X;
			targetZ = CAPTAIN_Z;
			label = "Missing-Nin Captain";
			active = true;
		} else if ("LEADERSHIP_TRAVEL".equals(stage)) {
			targetX = PORT_X;
			targetZ = PORT_Z;
			label = "Port Town Route";
			active = true;
		}
		snapshot.func_74757_a("travel_hud", active);
		snapshot.func_74778_a("travel_label", label);
		snapshot.func_74780_a("target_x", targetX);
		snapshot.func_74780_a("target_z", targetZ);
		snapshot.func_74780_a("target_distance", player == null || !active ? 0.0 : Math.sqrt(distanceSq(player, targetX, targetZ)));
	}

	/**
	 * Gets the player's story compound from ShinobiBuildSystem; when the key is missing, the
	 * compound obtained is stored under "story" so later writes reach the player data.
	 */
	private static CompoundNBT getStoryRoot(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		CompoundNBT root = data.func_74775_l("story");
		if (!data.func_74764_b("story"))
			data.func_218657_a("story", root);
		return root;
	}

	/**
	 * Same pattern for the trial compound, which is also given stage LOCKED when none is stored.
	 */
	private static CompoundNBT getTrial(CompoundNBT root) {
		CompoundNBT trial = root.func_74775_l("jonin_trial");
		if (!root.func_74764_b("jonin_trial"))
			root.func_218657_a("jonin_trial", trial);
		if (!trial.func_74764_b("stage"))
			trial.func_74778_a("stage", "LOCKED");
		return trial;
	}

	/**
	 * Writes through normalizeStage, so an unknown stage is stored as LOCKED.
	 */
	private static void setStage(CompoundNBT trial, String stage) {
		if (trial != null) trial.func_74778_a("stage", normalizeStage(stage));
	}

	/**
	 * Anything not in the stage list, including null or empty, becomes LOCKED.
	 */
	private static String normalizeStage(String stage) {
		if (!"INVESTIGATION_READY".equals(stage) && !"INVESTIGATION_ACTIVE".equals(stage)
				&& !"INVESTIGATION_REPORT_READY".equals(stage) && !"RESCUE_READY".equals(stage)
				&& !"RESCUE_TRAVEL".equals(stage) && !"RESCUE_ACTIVE".equals(stage) && !"RESCUE_RETURN".equals(stage)
				&& !"ELITE_READY".equals(stage) && !"ELITE_HUNT".equals(stage) && !"ELITE_TURN_IN_READY".equals(stage)
				&& !"LEADERSHIP_READY".equals(stage) && !"LEADERSHIP_TRAVEL".equals(stage)
				&& !"LEADERSHIP_AMBUSH_ACTIVE".equals(stage) && !"LEADERSHIP_REPORT_READY".equals(stage)
				&& !"COMPLETE".equals(stage))
			return "LOCKED";
		return stage;
	}

	/**
	 * Null or any unknown command becomes FOLLOW.
	 */
	private static String normalizeCommand(String command) {
		return "ATTACK".equals(command) || "RETREAT".equals(command) ? command : "FOLLOW";
	}

	private static String commandLabel(String command) {
		if ("ATTACK".equals(command)) return "Attack";
		if ("RETREAT".equals(command)) return "Retreat";
		return "Follow";
	}

	private static String stageLabel(String stage) {
		if ("INVESTIGATION_READY".equals(stage)) return "Investigation Ready";
		if ("INVESTIGATION_ACTIVE".equals(stage)) return "Investigation";
		if ("INVESTIGATION_REPORT_READY".equals(stage)) return "Hidden Survivor";
		if ("RESCUE_READY".equals(stage)) return "Rescue Ready";
		if ("RESCUE_TRAVEL".equals(stage)) return "Travel to Rescue";
		if ("RESCUE_ACTIVE".equals(stage)) return "Rescue Fight";
		if ("RESCUE_RETURN".equals(stage)) return "Escort Return";
		if ("ELITE_READY".equals(stage)) return "Captain Hunt Ready";
		if ("ELITE_HUNT".equals(stage)) return "Captain Hunt";
		if ("ELITE_TURN_IN_READY".equals(stage)) return "Combat Proof Ready";
		if ("LEADERSHIP_READY".equals(stage)) return "Leadership Ready";
		if ("LEADERSHIP_TRAVEL".equals(stage)) return "Lead Trainees";
		if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "Ambush";
		if ("LEADERSHIP_REPORT_READY".equals(stage)) return "Report to Kage";
		if ("COMPLETE".equals(stage)) return "Complete";
		return "Locked";
	}

	/**
	 * For LOCKED it names the first unmet condition in this order: exam availability, Chunin rank,
	 * level. For RESCUE_TRAVEL the failure countdown takes priority over the scene-retry notice.
	 */
	private static String statusText(ServerPlayerEntity player, CompoundNBT trial, String stage) {
		if ("LOCKED".equals(stage)) {
			if (!StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.JONIN))
				return StoryRankAuthority.retiredText(StoryRankAuthority.LegacyExam.JONIN);
			if (!"CHUNIN".equals(getStoryRoot(player).func_74779_i("story_rank")))
				return "Become a Chunin before attempting the Jonin Trials.";
			return "Reach level 25 to begin the Jonin Trials.";
		}
		if ("INVESTIGATION_READY".equals(stage)) return "A Leaf patrol vanished after reporting missing-nin movement. Accept the investigation and follow the physical evidence.";
		if ("INVESTIGATION_ACTIVE".equals(stage)) return "Follow the trail to the next clue: " + currentClue(trial).label + ". Reaching it records the evidence automatically.";
		if ("INVESTIGATION_REPORT_READY".equals(stage)) return "The trail points to a hidden mountain cave. Reach the survivor to receive the intel report.";
		if ("RESCUE_READY".equals(stage)) return "The survivor's comrades were taken alive. Start the rescue route and prepare for an extraction, not just a fight.";
		if ("RESCUE_TRAVEL".equals(stage)) {
			// remaining ticks rounded up to whole seconds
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
		if ("RESCUE_ACTIVE".equals(stage)) return "Defeat the guards and keep at least 2 comrades alive.";
		if ("RESCUE_RETURN".equals(stage)) return "Escort the rescued comrades back to the injured shinobi's cave.";
		if ("ELITE_READY".equals(stage)) return "Begin the Missing-Nin captain hunt in the Grass village.";
		if ("ELITE_HUNT".equals(stage)) return "Farm the captain for combat proof drops. Deal 10%+ damage for credit.";
		if ("ELITE_TURN_IN_READY".equals(stage)) return "Turn in the captain proof drops to unlock the leadership trial.";
		if ("LEADERSHIP_READY".equals(stage)) return "Start the leadership trial and command temporary trainees.";
		if ("LEADERSHIP_TRAVEL".equals(stage)) return "Lead your trainees toward the port town. Use G to command them.";
		if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "Survive the ambush, defeat attackers, and keep at least two trainees alive.";
		if ("LEADERSHIP_REPORT_READY".equals(stage)) return "Report the ambush to your Kage from the Story tab.";
		if ("COMPLETE".equals(stage)) return "Jonin rank achieved. Your Genin squad is ready in Village \u203a Squad.";
		return "Jonin Trial state syncing.";
	}

	/**
	 * A cache, built for one call, of the owner's story NPCs within 192 blocks, filled on first
	 * use through ShinobiNpcWorldIndex. Spawners add new NPCs and cleanup empties it, so one
	 * instance stays accurate through a tick without another world query.
	 */
	private static final class OwnedStoryNpcs {
		private final ServerPlayerEntity owner;
		private List<ShinobiNpcEntity.CustomEntity> nearby;

		private OwnedStoryNpcs(ServerPlayerEntity owner) {
			this.owner = owner;
		}

		// lazily scans once and caches the owner's story NPCs
		private List<ShinobiNpcEntity.CustomEntity> all() {
			// Once built, the list is returned as is, even after clear(), so a second world scan
			// never happens for this instance.
			if (nearby != null)
				return nearby;
			nearby = new ArrayList<>();
			if (owner == null || !(owner.field_70170_p instanceof ServerWorld))
				return nearby;
			AxisAlignedBB box = aroundOwner(OWNED_STORY_NPC_QUERY_RADIUS);
			for (ShinobiNpcEntity.CustomEntity npc : ShinobiNpcWorldIndex.within((ServerWorld) owner.field_70170_p, box))
				if (owner.func_110124_au().equals(npc.getOwnerUUID()) && isStoryNpc(npc))
					nearby.add(npc);
			return nearby;
		}

		/**
		 * A box around the owner's block position grown by radius; null without an owner.
		 */
		@Nullable
		private AxisAlignedBB aroundOwner(double radius) {
			return owner == null ? null : new AxisAlignedBB(owner.func_233580_cy_()).func_186662_g(radius);
		}

		/**
		 * Accepts only NPCs owned by this owner that are story NPCs and not yet listed. Before the
		 * first all() call the list does not exist and the NPC is not added; the first scan will
		 * pick it up from the world instead.
		 */
		private void add(ShinobiNpcEntity.CustomEntity npc) {
			if (npc != null && nearby != null && owner != null && owner.func_110124_au().equals(npc.getOwnerUUID())
					&& isStoryNpc(npc) && !nearby.contains(npc))
				nearby.add(npc);
		}

		/**
		 * Empties the list but keeps it, so all() will not scan the world again for this instance.
		 */
		private void clear() {
			if (nearby != null)
				nearby.clear();
		}
	}
}
